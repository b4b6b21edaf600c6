package net.mcreator.iceeramen.systems.movement;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.entity.EmsUchihaSusanooHitboxEntity;
import net.mcreator.iceeramen.entity.PainPathEntity;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.entity.SusanooPilotEntity;
import net.mcreator.iceeramen.entity.YamatoWoodCloneEntity;
import net.mcreator.iceeramen.entity.kurama.KuramaBossEntity;
import net.mcreator.iceeramen.systems.bosses.EmsUchihaAttackPolicy;
import net.mcreator.iceeramen.systems.bosses.SageBossCombatRuntime;
import net.mcreator.iceeramen.systems.bosses.tailedbeast.TailedBeastRaidEntity;
import net.mcreator.iceeramen.systems.dungeons.run.isolation.DungeonIsolation;
import net.mcreator.iceeramen.systems.facilities.MiningFacilityDamageReceiverEntity;
import net.mcreator.iceeramen.systems.facilitydefense.FacilityDefenseActorControl;
import net.mcreator.iceeramen.systems.jutsu.AnimalSummonEntity;
import net.mcreator.iceeramen.systems.jutsu.ChibakuEntity;
import net.mcreator.iceeramen.systems.jutsu.CombatControlStatusSystem;
import net.mcreator.iceeramen.systems.jutsu.DokiEntity;
import net.mcreator.iceeramen.systems.jutsu.DragonSageEntity;
import net.mcreator.iceeramen.systems.jutsu.ExplosionC2DragonEntity;
import net.mcreator.iceeramen.systems.jutsu.GamabuntaEntity;
import net.mcreator.iceeramen.systems.jutsu.GamakichiEntity;
import net.mcreator.iceeramen.systems.jutsu.GedoMazoEntity;
import net.mcreator.iceeramen.systems.jutsu.HiddenMistEntities;
import net.mcreator.iceeramen.systems.jutsu.JutsuVisualBurstNetwork;
import net.mcreator.iceeramen.systems.jutsu.KamuiSpace;
import net.mcreator.iceeramen.systems.jutsu.KingOfHellEntity;
import net.mcreator.iceeramen.systems.jutsu.MandaEntity;
import net.mcreator.iceeramen.systems.jutsu.StoryKitMoves;
import net.mcreator.iceeramen.systems.jutsu.TayuyaHideAndPlay;
import net.mcreator.iceeramen.systems.jutsu.WaterPrisonEntities;
import net.mcreator.iceeramen.systems.jutsu.WoodGolemEntity;
import net.mcreator.iceeramen.systems.market.BuilderMerchantEntity;
import net.mcreator.iceeramen.systems.market.SeedMerchantEntity;
import net.mcreator.iceeramen.systems.missions.NpcCombatProfile;
import net.mcreator.iceeramen.systems.missions.NpcTacticalSpacingController;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcSpawnSafety;
import net.mcreator.iceeramen.systems.missions.fight.NpcActionDirector;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightRuntime;
import net.mcreator.iceeramen.systems.missions.fight.NpcGapCloser;
import net.mcreator.iceeramen.systems.pasture.PastureDamageReceiverEntity;
import net.mcreator.iceeramen.systems.story.chronicle.ChronicleActors;
import net.minecraft.block.BlockState;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.MobEntity;
import net.minecraft.entity.ai.attributes.AttributeModifier;
import net.minecraft.entity.ai.attributes.Attributes;
import net.minecraft.entity.ai.attributes.ModifiableAttributeInstance;
import net.minecraft.pathfinding.Path;
import net.minecraft.pathfinding.PathPoint;
import net.minecraft.util.Direction;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvent;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.shapes.VoxelShape;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;

/**
 * Standard for built-in NPC target movement. Every targeting NPC routes through here so the
 * behavior is uniform:
 *
 *   - progress toward the target is tracked: distance gained, own movement along a complete
 *     path, or holding at style range while the target is in sight;
 *   - while the target is over 24 blocks away or only reachable by a partial path, the follow
 *     range is raised to 64 blocks and the navigator range doubled; this is released once the
 *     target is close again on a complete path;
 *   - after a progress stall the NPC repaths, and after a longer stall it relocates toward the
 *     target with a smoke burst, on a cooldown.
 *
 * Types that move themselves opt out by class; authored movement opts out per NPC.
 */
public final class NpcPathingStandard {
	private NpcPathingStandard() {
	}

	/** Follow range installed while the engaged boost is active. */
	public static final double ENGAGED_FOLLOW_RANGE = 64.0D;
	/** Navigator range multiplier while the engaged boost is active. */
	public static final float ENGAGED_RANGE_MULTIPLIER = 2.0F;
	/**
	 * One fixed id is shared by all NPCs, so unboost can find and remove exactly the engaged
	 * modifier.
	 */
	private static final UUID ENGAGED_RANGE_ID = UUID.fromString("8c1f5d2e-7a43-4b6e-a2c9-5e0d13f7b6a1");
	private static final ResourceLocation SUBSTITUTION_SOUND = new ResourceLocation("iceeramen", "substitution");
	/** Boost when the target is farther than this, even when the route is not navigable. */
	static final double BOOST_DISTANCE = 24.0D;
	/** Release the boost within this distance, once the path is complete. */
	static final double UNBOOST_DISTANCE = 14.0D;
	/**
	 * Cadence, in ticks, of the boost decision in updateBudget.
	 */
	static final int RANGE_CHECK_TICKS = 20;
	/** A partial path held this long counts as unreachable. */
	static final int PARTIAL_TICKS = 20;
	/**
	 * Stall length, in ticks, before the NPC repaths toward the target.
	 */
	static final int REPATH_TICKS = 40;
	static final int REPATH_INTERVAL_TICKS = 20;
	/**
	 * Stall length, in ticks, before a relocation is attempted. The cooldown below follows a
	 * successful one.
	 */
	static final int RELOCATE_TICKS = 70;
	static final int RELOCATE_COOLDOWN_TICKS = 100;
	/**
	 * Holding range for confined NPCs; unconfined ones use HOLD_RANGE_OPEN.
	 */
	static final double HOLD_RANGE_CONFINED = 14.0D;
	static final double HOLD_RANGE_OPEN = 20.0D;
	static final double PROGRESS = 0.75D;
	static final double MOVED = 3.0D;
	static final double TARGET_MOVED = 4.0D;
	static final int SIGHT_CACHE_TICKS = 10;
	/** Unconfined NPCs do not relocate toward targets farther than this. */
	static final double OPEN_RELOCATE_MAX = 32.0D;
	static final double HOLD_RANGE_STYLE_SLACK = 4.0D;
	static final double HOLD_RANGE_MAX = 28.0D;

	/** Confinement area a mob must stay within; the host decides containment. */
	public interface Bounds {
		boolean contains(double x, double y, double z);
	}

	/** Confines the mob: relocation spots outside the bounds are rejected ({@link #allowsSpot}),
	 *  the follow range and navigator range multiplier are set, and the engaged boost is skipped. */
	public static void confine(MobEntity mob, Bounds bounds, double followRange, float rangeMultiplier) {
		if (mob == null || bounds == null)
			return;
		State s = state(mob);
		s.bounds = bounds;
		s.confined = true;
		// This sets the base follow range directly, not a modifier, so unboost's modifier removal
		// does not touch it.
		if (mob.func_110148_a(Attributes.field_233819_b_) != null)
			mob.func_110148_a(Attributes.field_233819_b_).func_111128_a(followRange);
		mob.func_70661_as().func_226335_a_(rangeMultiplier);
	}

	// --- Climb authorization ------------------------------------------------
	//
	// Route traversal, authored climbs and authored movement always may climb. Everyone else
	// may climb only while a wall top toward the goal is reachable and the walked path is not
	// shorter. A climb that stalls, whose goal moves away or whose goal comes level with the
	// climb's start is dropped and followed by a rest period.

	/** A noted climb goal stays in use for this many ticks. */
	static final int GOAL_FRESH_TICKS = 10;
	/** How long an authored climb keeps the climb permit. */
	static final int AUTHORED_CLIMB_TICKS = 10;
	/** Cadence of the authored-movement check. */
	static final int AUTHORED_RECHECK_TICKS = 40;

	/** Drop the climb after this long without gaining height or closing in on the goal. */
	static final int CLIMB_STALL_TICKS = 10;
	/** Rest period after a stalled climb. */
	static final int CLIMB_REST_TICKS = 60;
	/** Rest period after a climb dropped because the goal moved or came level; also the top-check cadence. */
	static final int CLIMB_RECHECK_TICKS = 10;
	/** The goal must stay at least this far above the climb's start. */
	static final double CLIMB_GOAL_ABOVE_START = 1.0;
	/** From the ground, a wall farther than this horizontally is not climbed. */
	static final double CLIMB_WALL_REACH = 4.0;
	/** Within this distance and height of the goal no climb is needed. */
	static final double CLIMB_IN_REACH = 2.5;
	/** Highest wall top looked for above the feet. */
	static final int CLIMB_MAX_RISE = 12;
	static final int CLIMB_SCAN = 16;
	/** A ledge may lie at most this far horizontally from an attack goal. */
	static final double CLIMB_LEDGE_TO_GOAL = 16.0;
	/** A ledge may lie at most this far horizontally from a followed leader. */
	static final double CLIMB_LEDGE_TO_LEADER = 32.0;
	/** A climb face must point this much toward the goal. */
	static final double CLIMB_FACE_DOT = 0.7;
	static final int LEDGE_BELOW_GOAL = 1;
	static final int LEDGE_HEADROOM = 3;
	/** A complete walked path up to this many times the direct distance beats climbing. */
	static final double CLIMB_DETOUR = 1.5;

	private static final class State {
		@Nullable Bounds bounds;
		boolean confined;
		boolean route;
		/**
		 * Initial tick stamps far in the past force the first cadence checks to run at once.
		 * lastProgress of -1 means progress is not yet tracked.
		 */
		long authoredCheckedAt = -100L;
		boolean authored;
		long authoredClimbUntil = -1L;
		@Nullable WeakReference<LivingEntity> goal;
		long goalAt = -1000L;
		long climbCheckedAt = -1L;
		boolean climbAllowed;
		long topCheckedAt = -100L;
		boolean topReachable;
		// the climb in progress and its rest period
		boolean climbing;
		long climbStartAt;
		double climbStartY;
		Vector3d climbTargetRef = Vector3d.field_186680_a;
		long climbProgressAt;
		double climbBestY;
		double climbBestDist;
		long climbRestUntil;
		int climbDrops;
		/** Last top-reachability verdict, for diagnostics. */
		long verdictAt = -1L;
		boolean verdictFollower;
		double verdictUp;
		double verdictGoalDist;
		boolean verdictWall;
		boolean verdictPathShorter;
		/** 1=hang 2=goal-moved 3=goal-level, index into the diagnostic names. */
		int verdictDrop;
		@Nullable WeakReference<LivingEntity> target;
		Vector3d targetRef = Vector3d.field_186680_a;
		Vector3d anchor = Vector3d.field_186680_a;
		double best;
		long lastProgress = -1L;
		long nextRepath;
		long relocateReady;
		int relocations;
		// engaged boost and the time since the path to the target became partial
		boolean boosted;
		long rangeCheckedAt = -100L;
		long partialSince = -1L;
		// last tick this NPC was watched; a gap means tracking resumed and progress is rebased
		long watchedAt = -1L;
		// sight cache: the line-of-sight raycast runs at most every SIGHT_CACHE_TICKS
		long sightAt = -100L;
		boolean sight;
	}

	/**
	 * Entities are weak keys, so an entity's state disappears once the entity itself is no longer
	 * referenced.
	 */
	private static final Map<Entity, State> STATES = new WeakHashMap<>();

	@Nullable
	private static LivingEntity deref(@Nullable WeakReference<LivingEntity> ref) {
		return ref == null ? null : ref.get();
	}

	private static State state(Entity entity) {
		State s = STATES.get(entity);
		if (s == null) {
			s = new State();
			// Route traversal is read once, when the state is created. Later changes come only
			// through setRouteTraversal.
			s.route = entity instanceof LivingEntity && ChakraClimbSystem.isNpcRouteTraversalEnabled((LivingEntity) entity);
			STATES.put(entity, s);
		}
		return s;
	}

	/** Types that manage their own movement, by class (subclasses included). */
	static final Class<?>[] OPT_OUT_TYPES = {
			SusanooPilotEntity.class, EmsUchihaSusanooHitboxEntity.class,
			PainPathEntity.class,
			KuramaBossEntity.class, TailedBeastRaidEntity.class, DokiEntity.class, ChibakuEntity.class,
			GedoMazoEntity.class, KingOfHellEntity.class, WoodGolemEntity.class,
			GamakichiEntity.class, GamabuntaEntity.class, MandaEntity.class,
			DragonSageEntity.class,
			ExplosionC2DragonEntity.class, MiningFacilityDamageReceiverEntity.class, PastureDamageReceiverEntity.class,
			AnimalSummonEntity.class, YamatoWoodCloneEntity.class,
			BuilderMerchantEntity.class, SeedMerchantEntity.class };

	// The set above is fixed at class-load time, so whether a type opts out is computed once per
	// class and answered from a cache.
	private static final ClassValue<Boolean> CLASS_OPT_OUT = new ClassValue<Boolean>() {
		@Override
		protected Boolean computeValue(Class<?> type) {
			for (Class<?> c : OPT_OUT_TYPES)
				if (c.isAssignableFrom(type))
					return Boolean.TRUE;
			return Boolean.FALSE;
		}
	};

	/** Whether the entity's type manages its own movement. */
	public static boolean isOptedOutType(@Nullable Entity entity) {
		return entity != null && CLASS_OPT_OUT.get(entity.getClass());
	}

	/** Whether this standard governs the entity's movement: a mob that is not opted out by type
	 *  and not under authored movement. */
	public static boolean covers(@Nullable Entity entity) {
		if (!(entity instanceof MobEntity) || isOptedOutType(entity) || entity.field_70170_p == null)
			return false;
		State s = state(entity);
		// Any mob reaching this check gets state created, even if it never paths.
		return !authoredMovement((MobEntity) entity, s, entity.field_70170_p.func_82737_E());
	}

	/** Whether an NPC's movement is owned by a template or script (EMS templates, sage bosses,
	 *  clan mission goals, escorts, non-combat chronicle actors). Checked every
	 *  AUTHORED_RECHECK_TICKS per NPC. */
	private static boolean authoredMovement(MobEntity mob, State s, long now) {
		if (!(mob instanceof ShinobiNpcEntity.CustomEntity))
			return false;
		// The cached answer is reused for up to 40 ticks. A clock lower than the recorded check
		// forces a new check, and the initial -100 forces one on the first call.
		if (now - s.authoredCheckedAt < AUTHORED_RECHECK_TICKS && now >= s.authoredCheckedAt)
			return s.authored;
		s.authoredCheckedAt = now;
		ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) mob;
		s.authored = EmsUchihaAttackPolicy.isEmsTemplate(npc.getTemplateId()) || SageBossCombatRuntime.owns(npc)
				|| npc.isClanMissionGoalControlled() || npc.isEscortMovementControlled()
				|| ChronicleActors.isNonCombat(npc);
		return s.authored;
	}

	/** Whether the entity has been confined by {@link #confine}. */
	public static boolean isConfined(@Nullable Entity entity) {
		// The empty check skips the map lookup while no entity has state.
		State s = entity == null || STATES.isEmpty() ? null : STATES.get(entity);
		return s != null && s.confined;
	}

	/** Shared predicate for anti-cheese handling: neither confined nor opted out by type. */
	public static boolean antiCheeseAllowed(@Nullable Entity entity) {
		return entity != null && !isConfined(entity) && !isOptedOutType(entity);
	}

	/** Enables or disables route traversal, which always permits climbing. */
	static void setRouteTraversal(LivingEntity living, boolean route) {
		if (living == null || living.field_70170_p == null || living.field_70170_p.field_72995_K)
			return;
		State s = state(living);
		s.route = route;
		s.climbCheckedAt = -1L;
	}

	/** Records the goal a climb should head for; a new or stale goal invalidates this tick's
	 *  climb decision. */
	static void noteClimbGoal(LivingEntity living, @Nullable LivingEntity goal) {
		if (living == null || goal == null || living.field_70170_p == null || living.field_70170_p.field_72995_K)
			return;
		if (isOptedOutType(living))
			return;
		State s = state(living);
		long now = living.field_70170_p.func_82737_E();
		// A different goal, or a gap of more than one tick since the goal was last noted, clears
		// the cached climb decision for this tick.
		if (deref(s.goal) != goal || now - s.goalAt > 1L) {
			s.climbCheckedAt = -1L;
		}
		s.goal = new WeakReference<>(goal);
		s.goalAt = now;
	}

	/** Grants a short climb permit for an authored climb. */
	static void markAuthoredClimb(LivingEntity living) {
		if (living == null || living.field_70170_p == null || living.field_70170_p.field_72995_K)
			return;
		if (isOptedOutType(living))
			return;
		State s = state(living);
		s.authoredClimbUntil = living.field_70170_p.func_82737_E() + AUTHORED_CLIMB_TICKS;
		s.climbCheckedAt = -1L;
	}

	/** May this NPC climb right now? Non-mobs, client entities and opted-out types always may;
	 *  route traversal, authored climbs and authored movement may; everyone else only on a
	 *  positive climb verdict. Decided once per tick. */
	public static boolean mayClimb(LivingEntity living) {
		if (!(living instanceof MobEntity) || living.field_70170_p == null || living.field_70170_p.field_72995_K)
			return true;
		if (isOptedOutType(living))
			return true;
		State s = state(living);
		long now = living.field_70170_p.func_82737_E();
		// The decision is cached per tick. The setters reset climbCheckedAt to -1 so a change
		// takes effect within the same tick.
		if (s.climbCheckedAt == now)
			return s.climbAllowed;
		s.climbCheckedAt = now;
		MobEntity mob = (MobEntity) living;
		s.climbAllowed = s.route || now <= s.authoredClimbUntil || authoredMovement(mob, s, now) || climbVerdict(mob, s, now);
		return s.climbAllowed;
	}

	/** The goal the climb verdict reasons about: a freshly noted goal, else the attack target. */
	@Nullable
	private static LivingEntity climbGoal(MobEntity mob, State s, long now) {
		// A noted goal is used for up to 10 ticks and only while alive. After that the attack
		// target is used, which may be null.
		LivingEntity goal = deref(s.goal);
		if (goal != null && goal.func_70089_S() && now - s.goalAt <= GOAL_FRESH_TICKS)
			return goal;
		return mob.func_70638_az();
	}

	/** A goal other than the attack target is a followed leader. */
	private static boolean followerGoal(MobEntity mob, LivingEntity goal) {
		return goal != mob.func_70638_az();
	}

	/** The climb verdict: while on a wall, a climb that stalls, whose goal moves away or whose goal
	 *  comes level with the start is dropped with a rest period; otherwise climbing is allowed when
	 *  the goal is high enough above and a reachable wall top toward it exists, unless the walked
	 *  path is shorter. */
	private static boolean climbVerdict(MobEntity mob, State s, long now) {
		LivingEntity target = climbGoal(mob, s, now);
		// The mob counts as on the wall only while off the ground with chakra climbing active.
		// Leaving that state ends the tracked climb.
		boolean onWall = !mob.func_233570_aj_() && ChakraClimbSystem.isChakraClimbingActive(mob);
		if (!onWall)
			s.climbing = false;
		// During a rest period, with no goal, or with a goal in another world, the verdict is
		// always false.
		if (target != null && target.func_70089_S() && target.field_70170_p == mob.field_70170_p && now >= s.climbRestUntil) {
			double dist = mob.func_70032_d(target);
			// progress is measured only while on the wall
			if (onWall) {
				if (!s.climbing) {
					s.climbing = true;
					s.climbStartAt = now;
					s.climbStartY = mob.func_226278_cu_();
					s.climbProgressAt = now;
					s.climbBestY = mob.func_226278_cu_();
					s.climbBestDist = dist;
					s.climbTargetRef = target.func_213303_ch();
				} else if (mob.func_226278_cu_() > s.climbBestY + 0.4D
						|| dist < s.climbBestDist - PROGRESS) {
					s.climbBestY = Math.max(s.climbBestY, mob.func_226278_cu_());
					s.climbBestDist = Math.min(s.climbBestDist, dist);
					s.climbProgressAt = now;
				}
				boolean hanging = now - s.climbProgressAt >= CLIMB_STALL_TICKS;
				// the goal moved away from where it was when the climb started
				boolean moved = s.climbTargetRef.func_72436_e(target.func_213303_ch()) > TARGET_MOVED * TARGET_MOVED;
				// the goal is no longer above the climb's start
				boolean level = target.func_226278_cu_() - s.climbStartY < CLIMB_GOAL_ABOVE_START;
				if (hanging || moved || level) {
					s.climbing = false;
					s.topReachable = false;
					s.topCheckedAt = now;
					// A stall rests 60 ticks, while a moved or level goal rests only 10. Clearing
					// topReachable makes the next verdict after the rest run the wall scan again.
					s.climbRestUntil = now + (hanging ? CLIMB_REST_TICKS : CLIMB_RECHECK_TICKS);
					s.climbDrops++;
					s.verdictDrop = hanging ? 1 : moved ? 2 : 3;
					return false;
				}
			}
			double up = target.func_226278_cu_() - mob.func_226278_cu_();
			// On a wall the climb may continue unless the goal is more than a block below. From
			// the ground the goal must be at least 1.35 above the feet before climbing is
			// considered.
			if (onWall ? up < -CLIMB_GOAL_ABOVE_START : up < 1.35)
				return false;
			// close and low enough: no climb needed
			if (!onWall && dist <= CLIMB_IN_REACH && up < CLIMB_IN_REACH)
				return false;
			// a running climb with a reachable top keeps its permit
			if (onWall && s.climbing && s.topReachable)
				return true;
			// the wall and path checks run on a cadence
			if (now - s.topCheckedAt >= CLIMB_RECHECK_TICKS) {
				s.topCheckedAt = now;
				boolean follower = followerGoal(mob, target);
				boolean wall = wallTopTowards(mob, target, onWall, follower ? CLIMB_LEDGE_TO_LEADER : CLIMB_LEDGE_TO_GOAL);
				boolean shorter = wall && pathIsShorter(mob, target);
				s.topReachable = wall && !shorter;
				s.verdictAt = now;
				s.verdictFollower = follower;
				s.verdictUp = up;
				s.verdictGoalDist = dist;
				s.verdictWall = wall;
				s.verdictPathShorter = shorter;
				s.verdictDrop = 0;
			}
			return s.topReachable;
		}
		return false;
	}

	/** Diagnostic summary of the last climb verdict and the last drop reason. */
	public static String climbVerdictInfo(@Nullable Entity entity) {
		State s = entity == null ? null : STATES.get(entity);
		if (s == null || s.verdictAt < 0L)
			return "verdict none";
		// verdictDrop indexes this array, 0 for none through 3 for goal-level.
		String[] drops = {"none", "hang", "goal-moved", "goal-level"};
		return String.format("verdict %s up %.1f dist %.1f wall %d path-shorter %d (age %d t) last-drop %s",
			s.verdictFollower ? "leader" : "attack", s.verdictUp, s.verdictGoalDist,
			s.verdictWall ? 1 : 0, s.verdictPathShorter ? 1 : 0,
			entity.field_70170_p.func_82737_E() - s.verdictAt, drops[s.verdictDrop]);
	}

        static boolean wallTopTowards(MobEntity mob, LivingEntity target, boolean onWall) {
                return wallTopTowards(mob, target, onWall, CLIMB_LEDGE_TO_GOAL);
        }

        /** Scans toward the target in half-block steps for a wall whose top the mob can stand on,
         *  with room to climb up along the face. */
        static boolean wallTopTowards(MobEntity mob, LivingEntity target, boolean onWall, double clearance) {
		World world = mob.field_70170_p;
		double dx = target.func_226277_ct_() - mob.func_226277_ct_();
		double dz = target.func_226281_cx_() - mob.func_226281_cx_();
		double flat = Math.sqrt(dx * dx + dz * dz);
		if (flat < 0.5D)
			return false;
		dx /= flat;
		dz /= flat;
		// Adding 0.01 keeps feet that rest a hair below a block top in that block instead of the
		// one beneath.
		int feet = MathHelper.func_76128_c(mob.func_226278_cu_() + 0.01D);
		int goalFeet = MathHelper.func_76128_c(target.func_226278_cu_() + 0.01D);
		// highest ledge considered: limited rise, and no more than two blocks above the goal's feet
		int maxTop = Math.min(feet + CLIMB_MAX_RISE, goalFeet + 2);
		int body = Math.max(2, MathHelper.func_76123_f(mob.func_213302_cg()));
		// Taking a thousandth off the half width keeps a mob that exactly fills a block from also
		// sampling the neighbouring columns.
		double half = mob.func_213311_cf() / 2.0D - 1.0E-3D;
		BlockPos.Mutable pos = new BlockPos.Mutable();
		// last open step before the wall: the face the climb goes up from
		double prevX = mob.func_226277_ct_();
		double prevZ = mob.func_226281_cx_();
		// Steps are half a block, capped at 32 (16 blocks). A horizontal distance of 5 gives 10
		// steps.
		int steps = Math.min(32, (int) Math.ceil(flat * 2.0D));
		for (int k = 1; k <= steps; k++) {
			double cx = mob.func_226277_ct_() + dx * k * 0.5D;
			double cz = mob.func_226281_cx_() + dz * k * 0.5D;
			int x0 = MathHelper.func_76128_c(cx - half);
			int x1 = MathHelper.func_76128_c(cx + half);
			int z0 = MathHelper.func_76128_c(cz - half);
			int z1 = MathHelper.func_76128_c(cz + half);
			if (!columnsOpen(world, pos, x0, x1, z0, z1, feet, feet + body - 1, false)) {
				// If the step is obstructed but no cell in the body rows holds a solid-material
				// block, the obstruction is something other than a climbable wall, so there is
				// nothing to climb.
				if (columnsOpen(world, pos, x0, x1, z0, z1, feet, feet + body - 1, true))
					return false; // the obstruction is not a solid wall face
				if (!onWall && k * 0.5D > CLIMB_WALL_REACH)
					return false;
				// The wall must lie within the given clearance of the goal horizontally: 16 blocks
				// for an attack goal, 32 for a followed leader.
				if (flat - k * 0.5D > clearance)
					return false;
				// On a wall a ledge may start at the current feet level. From the ground it starts
				// one above.
				int crown = onWall ? feet : feet + 1;
				for (int top = crown; top <= maxTop; top++) {
					if (columnsOpen(world, pos, x0, x1, z0, z1, top - 1, top - 1, true))
						continue; // no solid floor under this level
					if (tallTop(world, pos, x0, x1, z0, z1, top - 1))
						continue; // a fence or wall is not a floor
					if (columnsOpen(world, pos, x0, x1, z0, z1, top, top + body - 1, false)) {
						if (!onWall && top < feet + 2)
							return false; // from the ground the ledge must be at least two blocks up
						if (top < goalFeet - LEDGE_BELOW_GOAL && !columnsOpen(world, pos, x0, x1, z0, z1, top, top + Math.max(body, LEDGE_HEADROOM) - 1, false))
							return false; // a ledge below the goal needs extra headroom
						int fx0 = MathHelper.func_76128_c(prevX - half);
						int fx1 = MathHelper.func_76128_c(prevX + half);
						int fz0 = MathHelper.func_76128_c(prevZ - half);
						int fz1 = MathHelper.func_76128_c(prevZ + half);
						// the space along the face up to the ledge must be free
						return columnsOpen(world, pos, fx0, fx1, fz0, fz1, feet + body, top + body - 1, false);
					}
				}
				return false;
			}
			// Within the first block of steps while on a wall, a solid floor under the feet means
			// the mob already stands at the top, so the wall counts as reached.
			if (onWall && k <= 2 && !columnsOpen(world, pos, x0, x1, z0, z1, feet - 1, feet - 1, true))
				return true; // already over solid ground next to the wall
			prevX = cx;
			prevZ = cz;
		}
		return false;
	}

	/** Whether every cell in the box is free: of solid blocks when {@code floor}, of any collision otherwise. */
	private static boolean columnsOpen(World world, BlockPos.Mutable pos, int x0, int x1, int z0, int z1, int from, int to, boolean floor) {
		for (int y = from; y <= to; y++)
			for (int x = x0; x <= x1; x++)
				for (int z = z0; z <= z1; z++) {
					pos.func_181079_c(x, y, z);
					if (floor ? solid(world, pos) : blocked(world, pos))
						return false;
				}
		return true;
	}

	/** Whether any cell in the layer has a collision shape taller than a block (fences, walls). */
	private static boolean tallTop(World world, BlockPos.Mutable pos, int x0, int x1, int z0, int z1, int y) {
		for (int x = x0; x <= x1; x++)
			for (int z = z0; z <= z1; z++) {
				pos.func_181079_c(x, y, z);
				if (world.func_175667_e(pos)) {
					VoxelShape shape = world.func_180495_p(pos).func_196952_d(world, pos);
					// A collision shape taller than 1.001 blocks, such as a fence or wall, cannot
					// be stood on as a floor.
					if (!shape.func_197766_b() && shape.func_197758_c(Direction.Axis.Y) > 1.0D + 1.0E-3D)
						return true;
				}
			}
		return false;
	}

	/** True when the cell is loaded and has a collision shape. */
	static boolean blocked(World world, BlockPos pos) {
		// Unloaded cells count as free here and as non-solid in solid(), so the scan treats
		// unloaded terrain as open.
		return world.func_175667_e(pos) && !world.func_180495_p(pos).func_196952_d(world, pos).func_197766_b();
	}

	/** True when the cell is loaded, not air, of a solid material and has a collision shape. */
	static boolean solid(World world, BlockPos pos) {
		if (!world.func_175667_e(pos))
			return false;
		BlockState state = world.func_180495_p(pos);
		return !state.isAir(world, pos) && state.func_185904_a().func_76220_a()
				&& !state.func_196952_d(world, pos).func_197766_b();
	}

	/** Whether a climb face in direction (dirX, dirZ) points toward the climb goal. Always true for
	 *  route traversal, authored climbs, authored movement, no goal or a goal right above. */
	public static boolean acceptsClimbFace(LivingEntity living, double dirX, double dirZ) {
		if (!(living instanceof MobEntity) || living.field_70170_p == null || living.field_70170_p.field_72995_K)
			return true;
		if (isOptedOutType(living))
			return true;
		// An NPC never seen by this standard has no state, and its climb faces are not restricted.
		State s = STATES.get(living);
		if (s == null) {
			return true;
		}
		long now = living.field_70170_p.func_82737_E();
		// The authored flag is read from the cache without a new check, so it may be up to
		// AUTHORED_RECHECK_TICKS old.
		if (s.route || (now <= s.authoredClimbUntil) || s.authored)
			return true;
		LivingEntity goal = climbGoal((MobEntity) living, s, now);
		if (goal == null)
			return true;
		double tx = goal.func_226277_ct_() - living.func_226277_ct_();
		double tz = goal.func_226281_cx_() - living.func_226281_cx_();
		double len = Math.sqrt(tx * tx + tz * tz);
		// dirX and dirZ must be a unit vector for 0.7 to act as a cosine. A goal within one block
		// horizontally accepts any face.
		return len < 1.0D || (tx * dirX + tz * dirZ) / len >= CLIMB_FACE_DOT;
	}

	/** Whether the current path is complete and its remaining nodes are at most CLIMB_DETOUR
	 *  times the direct distance, so walking beats climbing. */
	private static boolean pathIsShorter(MobEntity mob, LivingEntity target) {
		Path path = mob.func_70661_as().func_75505_d();
		// The path is read before this check, but it is used only after completePath has confirmed
		// that a path exists.
		if (!completePath(mob, target))
			return false;
		// Remaining nodes are the node count minus the current index. At a direct distance of 10,
		// up to 15 remaining nodes still count as shorter than climbing.
		int extra = path.func_75874_d() - path.func_75873_e();
		return extra <= mob.func_70032_d(target) * CLIMB_DETOUR;
	}

	/** How often the NPC's climb was dropped (diagnostic). */
	public static int climbDrops(@Nullable Entity entity) {
		State s = entity == null ? null : STATES.get(entity);
		return s == null ? 0 : s.climbDrops;
	}

	/** How often the NPC was relocated (diagnostic). */
	public static int relocations(@Nullable Entity entity) {
		State s = entity == null ? null : STATES.get(entity);
		return s == null ? 0 : s.relocations;
	}

	/** Per-tick progress watch for an NPC chasing its target. Returns true when the NPC was
	 *  relocated this tick. */
	public static boolean tick(ShinobiNpcEntity.CustomEntity npc, @Nullable LivingEntity target) {
		if (npc == null || !(npc.field_70170_p instanceof ServerWorld) || isOptedOutType(npc))
			return false;
		State s = state(npc);
		long now = npc.field_70170_p.func_82737_E();
		if (target == null || !target.func_70089_S() || target.field_70170_p != npc.field_70170_p || authoredMovement(npc, s, now)) {
			s.target = null;
			if (s.boosted)
				unboost(npc, s);
			return false;
		}
		double dist = npc.func_70032_d(target);
		boolean complete = completePath(npc, target);
		// confined NPCs keep the range their host set
		if (!s.confined)
			updateBudget(npc, s, target, dist, complete, now);
		// A call that does not follow the previous tick means watching paused, for example while
		// authored movement or a missing target returned early. The old best distance and anchor
		// are stale then, so tracking starts over instead of counting the gap as a stall.
		boolean resumed = s.watchedAt != now - 1L;
		s.watchedAt = now;
		if (deref(s.target) != target || s.lastProgress < 0L || resumed) {
			rebase(s, npc, target, dist, now);
			return false;
		}
		// while the NPC cannot act, the time does not count toward the stall
		if (!canAct(npc)) {
			// tick runs once per game tick, so pushing lastProgress forward one tick per call
			// holds now - lastProgress constant. Time spent rooted, winding up, leaping, riding or
			// scripted therefore never adds to the stall that leads to a repath or relocation.
			s.lastProgress++;
			return false;
		}
		// a target that moved far resets the best distance
		if (s.targetRef.func_72436_e(target.func_213303_ch()) > TARGET_MOVED * TARGET_MOVED) {
			s.targetRef = target.func_213303_ch();
			s.best = dist;
		}
		// The NPC is advancing when within 4 blocks, when it beats its best distance by more than
		// 0.75 (3.0 * 0.25, the PROGRESS value), or when it has moved more than 3 blocks from the
		// last progress anchor on a complete path. Comparing squared lengths with 3 * 3 avoids a
		// square root.
		boolean advancing = dist <= 4.0D || dist < s.best - 3.0D * 0.25D
				|| (s.anchor.func_72436_e(npc.func_213303_ch()) > MOVED * MOVED && complete);
		// closing in, moving along a complete path, or holding at range in sight counts as progress
		if (advancing || holding(npc, s, target, dist, now)) {
			s.best = Math.min(s.best, dist);
			s.lastProgress = now;
			s.anchor = npc.func_213303_ch();
			return false;
		}
		long stuck = now - s.lastProgress;
		// Relocation is tested first and needs a 70-tick stall and an expired cooldown. While the
		// cooldown runs, the else branch still repaths every REPATH_INTERVAL_TICKS once the stall
		// reaches 40 ticks.
		if (stuck >= RELOCATE_TICKS && now >= s.relocateReady) {
			if (relocate(npc, s, target, dist)) {
				s.relocations++;
				s.relocateReady = now + RELOCATE_COOLDOWN_TICKS;
				// The distance is read again after the move, so the new baseline is measured from
				// the spot the NPC landed on.
				rebase(s, npc, target, npc.func_70032_d(target), now);
				return true;
			}
			// When no spot is found, the next attempt waits only the repath interval, not the full
			// relocation cooldown.
			s.relocateReady = now + REPATH_INTERVAL_TICKS; // no spot found: back off
		} else if (stuck >= REPATH_TICKS && now >= s.nextRepath) {
			s.nextRepath = now + REPATH_INTERVAL_TICKS;
			Path path = npc.func_70661_as().func_75494_a(target, 1);
			// A path of one node would not move the NPC, so only longer paths replace the current
			// one, at speed 1.15.
			if (path != null && path.func_75874_d() > 1)
				npc.func_70661_as().func_75484_a(path, 1.15D);
		}
		return false;
	}

	private static boolean holding(ShinobiNpcEntity.CustomEntity npc, State s, LivingEntity target, double dist,
			long now) {
		double range = s.confined ? HOLD_RANGE_CONFINED : HOLD_RANGE_OPEN;
		if (dist > range)
			range = styleHoldRange(npc, range);
		// Holding counts only when the height difference is under 3 blocks and the target is in
		// sight.
		if (dist > range || Math.abs(target.func_226278_cu_() - npc.func_226278_cu_()) >= 3.0D)
			return false;
		// The sight raycast is cached for 10 ticks. A clock lower than the cached tick forces a
		// new raycast.
		if (now - s.sightAt >= SIGHT_CACHE_TICKS || now < s.sightAt) {
			s.sightAt = now;
			s.sight = npc.func_70685_l(target);
		}
		return s.sight;
	}

	private static double styleHoldRange(ShinobiNpcEntity.CustomEntity npc, double base) {
		NpcCombatProfile profile = npc.getTemplate() == null ? null : npc.getTemplate().getCombatProfile();
		if (profile == null)
			return base;
		NpcCombatProfile.Style style = profile.getStyle();
		if (style != NpcCombatProfile.Style.KITER && style != NpcCombatProfile.Style.ARTILLERY)
			return base;
		// Kiters and artillery hold out to their preferred maximum range plus 4, capped at 28 and
		// never below the base. A preferred maximum of 18 gives 22, and 30 gives 28.
		return Math.max(base, Math.min(HOLD_RANGE_MAX, profile.getPreferredMaxRange() + HOLD_RANGE_STYLE_SLACK));
	}

	private static void updateBudget(MobEntity mob, State s, LivingEntity target, double dist, boolean complete, long now) {
		if (complete || mob.func_70661_as().func_75500_f())
			s.partialSince = -1L;
		else if (s.partialSince < 0L)
			s.partialSince = now;
		// The now >= rangeCheckedAt test forces a new check when the world clock is lower than the
		// recorded tick. Without it the cached decision could stand until the clock catches up.
		if (now - s.rangeCheckedAt < RANGE_CHECK_TICKS && now >= s.rangeCheckedAt)
			return;
		s.rangeCheckedAt = now;
		// The partial timer is updated on every call, but the boost is decided only every
		// RANGE_CHECK_TICKS. A path that has been partial since tick 100 counts as unreachable
		// from tick 120 on.
		boolean unreachable = s.partialSince >= 0L && now - s.partialSince >= PARTIAL_TICKS;
		// Boosting above 24 blocks and releasing only within 14 blocks on a complete path leaves a
		// band where neither happens, so the boost does not flip on and off near one distance.
		if (!s.boosted && (dist > BOOST_DISTANCE || unreachable)) {
			ModifiableAttributeInstance range = mob.func_110148_a(Attributes.field_233819_b_);
			// raise the follow range to ENGAGED_FOLLOW_RANGE with a single modifier
			if (range != null && range.func_111127_a(ENGAGED_RANGE_ID) == null && range.func_111125_b() < ENGAGED_FOLLOW_RANGE)
				range.func_233767_b_(new AttributeModifier(ENGAGED_RANGE_ID, "NPC engaged path range",
						ENGAGED_FOLLOW_RANGE - range.func_111125_b(), AttributeModifier.Operation.ADDITION));
			mob.func_70661_as().func_226335_a_(ENGAGED_RANGE_MULTIPLIER);
			s.boosted = true;
		} else if (s.boosted && dist <= UNBOOST_DISTANCE && complete)
			unboost(mob, s);
	}

	/** Removes the engaged follow-range modifier and resets the navigator range multiplier. */
	private static void unboost(MobEntity mob, State s) {
		ModifiableAttributeInstance range = mob.func_110148_a(Attributes.field_233819_b_);
		if (range != null && range.func_111127_a(ENGAGED_RANGE_ID) != null)
			range.func_188479_b(ENGAGED_RANGE_ID);
		// The multiplier is set back to exactly 1.0, regardless of what it was before the boost.
		mob.func_70661_as().func_226335_a_(1.0F);
		s.boosted = false;
	}

	/** Whether the engaged boost is active. */
	public static boolean isBoosted(@Nullable Entity entity) {
		State s = entity == null ? null : STATES.get(entity);
		return s != null && s.boosted;
	}

	/** Whether the current path ends within three blocks of the target. */
	private static boolean completePath(MobEntity mob, LivingEntity target) {
		Path path = mob.func_70661_as().func_75505_d();
		// A missing or finished path has no end to measure, so it never counts as complete.
		PathPoint end = path == null || path.func_75879_b() ? null : path.func_75870_c();
		if (end == null)
			return false;
		// Path nodes are block coordinates, so 0.5 is added to compare the centre of the end block
		// with the target. The path counts as complete when its end lies within 3 blocks, since 9
		// is 3 squared.
		double dx = end.field_75839_a + 0.5D - target.func_226277_ct_();
		double dy = end.field_75837_b - target.func_226278_cu_();
		double dz = end.field_75838_c + 0.5D - target.func_226281_cx_();
		return dx * dx + dy * dy + dz * dz <= 9.0D;
	}

	private static void rebase(State s, MobEntity npc, LivingEntity target, double dist, long now) {
		s.target = new WeakReference<>(target);
		s.targetRef = target.func_213303_ch();
		s.anchor = npc.func_213303_ch();
		s.best = dist;
		s.lastProgress = now;
	}

	private static boolean canAct(ShinobiNpcEntity.CustomEntity npc) {
		return !npc.func_184218_aH() && !CombatControlStatusSystem.isMovementRooted(npc) && !NpcActionDirector.isWindingUp(npc)
				&& !NpcGapCloser.isLeaping(npc) && !HiddenMistEntities.isVanished(npc)
				&& !WaterPrisonEntities.isHolding(npc) && !TayuyaHideAndPlay.ownsMovement(npc)
				&& !StoryKitMoves.isScripted(npc) && !NpcTacticalSpacingController.isAerialMovementActive(npc);
	}

	public static boolean relocationReady(MobEntity mob) {
		if (mob == null || mob.field_70170_p == null)
			return false;
		// Reading the cooldown creates state for this mob if it has none.
		return mob.field_70170_p.func_82737_E() >= state(mob).relocateReady;
	}

	public static void noteRelocated(MobEntity mob, @Nullable LivingEntity target) {
		if (mob == null || mob.field_70170_p == null)
			return;
		State s = state(mob);
		long now = mob.field_70170_p.func_82737_E();
		s.relocations++;
		// An outside relocation shares the same cooldown and counter. With a target it also
		// restarts progress tracking from the new position.
		s.relocateReady = now + RELOCATE_COOLDOWN_TICKS;
		if (target != null)
			rebase(s, mob, target, mob.func_70032_d(target), now);
	}

	/** Whether this mob may be repositioned at all: not riding, not opted out, not in Kamui space
	 *  and not a facility defender. */
	public static boolean mayRelocate(MobEntity mob) {
		return mob != null && !mob.func_184218_aH() && !isOptedOutType(mob)
				&& !KamuiSpace.isInKamui(mob) && !FacilityDefenseActorControl.isDefender(mob);
	}

	/** Whether the spot is inside the mob's confinement bounds and, for NPCs in an arena fight,
	 *  inside the arena radius less a margin. */
	public static boolean allowsSpot(MobEntity mob, Vector3d spot) {
		State s = STATES.get(mob);
		if (s != null && s.bounds != null && !s.bounds.contains(spot.field_72450_a, spot.field_72448_b, spot.field_72449_c))
			return false;
		if (mob instanceof ShinobiNpcEntity.CustomEntity) {
			ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) mob;
			double radius = NpcFightRuntime.arenaRadius(npc);
			Vector3d center = radius > 0.0D ? NpcFightRuntime.arenaCenter(npc) : null;
			if (center != null) {
				double dx = spot.field_72450_a - center.field_72450_a;
				double dz = spot.field_72449_c - center.field_72449_c;
				// The radius less a 1.5-block margin, but never under 2. A radius of 10 allows
				// 8.5, and a radius of 3 allows 2. Only horizontal distance is checked.
				double reach = Math.max(2.0D, radius - 1.5D);
				if (dx * dx + dz * dz > reach * reach)
					return false;
			}
		}
		return true;
	}

	private static boolean relocate(ShinobiNpcEntity.CustomEntity npc, State s, LivingEntity target, double dist) {
		if (!mayRelocate(npc))
			return false;
		// Unconfined NPCs relocate only within 32 blocks. Confined ones have no distance limit,
		// since their spots are already held inside the bounds.
		if (!s.confined && dist > OPEN_RELOCATE_MAX)
			return false;
		ServerWorld world = (ServerWorld) npc.field_70170_p;
		Vector3d to = alongPath(world, npc, target);
		if (to == null)
			to = besideTarget(world, npc, target, 3, 6);
		if (to == null)
			return false;
		moveWithSmoke(world, npc, to, target);
		return true;
	}

	/** Teleports the mob to the destination facing the target, with a smoke burst at both ends
	 *  (sound only at the start, and not for confined mobs), emitted within the mob's dungeon scope. */
	public static void moveWithSmoke(ServerWorld world, MobEntity npc, Vector3d to, @Nullable LivingEntity target) {
		Vector3d from = npc.func_213303_ch();
		boolean confined = isConfined(npc);
		// Both smoke bursts are emitted inside the mob's dungeon isolation scope. The sound plays
		// only at the departure point and only for unconfined mobs.
		try (DungeonIsolation.Scope ignored = DungeonIsolation.emitAs(npc)) {
		smoke(world, from, !confined);
		// The navigation is stopped and the motion zeroed before the teleport, so the old path and
		// velocity do not carry on from the new spot. The fall distance is also cleared so the
		// jump does not count as a fall.
		npc.func_70661_as().func_75499_g();
		npc.func_213317_d(Vector3d.field_186680_a);
		npc.func_70634_a(to.field_72450_a, to.field_72448_b, to.field_72449_c);
		npc.field_70143_R = 0.0F;
		npc.field_70133_I = true;
		if (target != null) {
			float yaw = (float) (MathHelper.func_181159_b(target.func_226281_cx_() - to.field_72449_c,
					target.func_226277_ct_() - to.field_72450_a) * (180.0D / Math.PI)) - 90.0F;
			npc.field_70177_z = yaw;
			npc.field_70759_as = yaw;
			npc.field_70761_aq = yaw;
		}
		smoke(world, to, false);
		}
	}

	/** The farthest standable node among the next ten of a fresh path that ends near the target
	 *  and is at least two blocks closer to the target than the NPC. */
	@Nullable
	private static Vector3d alongPath(ServerWorld world, MobEntity npc, LivingEntity target) {
		Path path = npc.func_70661_as().func_75494_a(target, 1);
		if (path == null || path.func_75874_d() < 2)
			return null;
		PathPoint end = path.func_75870_c();
		// Only a path ending within 3 blocks of the target is used, so a partial path cannot carry
		// the NPC somewhere off route.
		if (end == null || target.func_213303_ch().func_72438_d(new Vector3d(end.field_75839_a + 0.5D, end.field_75837_b, end.field_75838_c + 0.5D)) > 3.0D)
			return null;
		double before = npc.func_70032_d(target);
		int first = path.func_75873_e() + 1;
		// The search runs from the node ten past the current one back toward the next node, so the
		// farthest qualifying node wins. The spot must end up at least two blocks closer to the
		// target than the NPC is now.
		for (int i = Math.min(path.func_75874_d() - 1, path.func_75873_e() + 10); i >= first; i--) {
			PathPoint node = path.func_75877_a(i);
			Vector3d column = stand(world, npc, new BlockPos(node.field_75839_a, node.field_75837_b, node.field_75838_c));
			if (column != null && column.func_72438_d(target.func_213303_ch()) <= before - 2.0D)
				return column;
		}
		return null;
	}

	/** A standable spot on rings around the target at about its height, in clear view of the
	 *  target's eyes, closest to the NPC; the innermost ring with any spot wins. */
	@Nullable
	public static Vector3d besideTarget(ServerWorld world, MobEntity npc, LivingEntity target, int minRadius, int maxRadius) {
		Vector3d eye = target.func_174824_e(1.0F);
		Vector3d best = null;
		double bestMove = Double.MAX_VALUE;
		for (int radius = minRadius; radius <= maxRadius; radius++) {
			// Twelve points 30 degrees apart on each ring, each tried at the target's height, one
			// above and one below.
			for (int angle = 0; angle < 360; angle += 30) {
				double x = target.func_226277_ct_() + Math.cos(Math.toRadians(angle)) * radius;
				double z = target.func_226281_cx_() + Math.sin(Math.toRadians(angle)) * radius;
				// allow a small altitude difference; the standing check settles the exact foot height
				for (int dy : new int[] {0, 1, -1}) {
					Vector3d at = stand(world, npc, new BlockPos(x, target.func_226278_cu_() + dy, z));
					if (at == null || Math.abs(at.field_72448_b - target.func_226278_cu_()) > 1.5D)
						continue;
					// The ray runs from the target's eyes to 1.2 above the spot's feet. Only spots
					// with no block collider in between are kept.
					RayTraceResult hit = world.func_217299_a(new RayTraceContext(eye, at.func_72441_c(0.0D, 1.2D, 0.0D),
							RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, target));
					if (hit.func_216346_c() != RayTraceResult.Type.MISS)
						continue;
					double move = at.func_72436_e(npc.func_213303_ch());
					if (move < bestMove) {
						bestMove = move;
						best = at;
					}
				}
			}
			// The first ring with any valid spot is returned, so a closer ring always beats a
			// farther one, even when the farther spot is nearer the NPC.
			if (best != null)
				return best;
		}
		return null;
	}

	/** Stable feet position near the given block that the mob may use and its whole collision
	 *  box fits at, or null. */
	@Nullable
	public static Vector3d stand(ServerWorld world, MobEntity npc, BlockPos at) {
		Vector3d feet = ShinobiNpcSpawnSafety.resolveStableStandingPosition(world, at);
		// the resolved position must stay within 1.5 blocks of the requested height
		if (feet == null || Math.abs(feet.field_72448_b - at.func_177956_o()) > 1.5D || !allowsSpot(npc, feet))
			return null;
		AxisAlignedBB box = npc.func_174813_aQ().func_72317_d(feet.field_72450_a - npc.func_226277_ct_(),
				feet.field_72448_b - npc.func_226278_cu_(), feet.field_72449_c - npc.func_226281_cx_());
		// The spot is accepted only if the mob's current box, shifted to the resolved feet,
		// collides with nothing.
		return world.func_226665_a__(npc, box) ? feet : null;
	}

	/** Smoke burst at the position, with an optional substitution sound. */
	public static void smoke(ServerWorld world, Vector3d at, boolean sound) {
		JutsuVisualBurstNetwork.send(world, 14, at, new Vector3d(0.0D, 1.0D, 0.0D),
				1.0F, 0, world.field_73012_v.nextInt(), 96.0D);
		if (sound) {
			SoundEvent event = IceeramenModElements.sounds.get(SUBSTITUTION_SOUND);
			if (event != null)
				world.func_184148_a(null, at.field_72450_a, at.field_72448_b + 0.7D, at.field_72449_c, event,
						SoundCategory.HOSTILE, 0.6F, 1.0F);
		}
	}

	/** Whether no block lies between the two entities at 0.6 blocks above their feet. */
	public static boolean clearLane(Entity from, Entity to) {
		Vector3d a = from.func_213303_ch().func_72441_c(0.0D, 0.6D, 0.0D);
		Vector3d b = to.func_213303_ch().func_72441_c(0.0D, 0.6D, 0.0D);
		return from.field_70170_p.func_217299_a(new RayTraceContext(a, b, RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, from))
				.func_216346_c() == RayTraceResult.Type.MISS;
	}
}
