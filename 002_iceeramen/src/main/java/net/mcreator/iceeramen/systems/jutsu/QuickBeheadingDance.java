/*
 * Runs an NPC jutsu: the caster winds up, summons a Kamatari, and sends a cutting lane along the
 * ground toward a target. canCastNpc and castNpc gate and start NPC casts, and castScripted starts
 * casts for scripted callers. Both routes go through spawn, which samples terrain with
 * groundProfile and surface and then adds a LaneEntity to the world. The static LIVE map ties each
 * caster to its current lane, and USES counts NPC casts. Lanes drop their own LIVE entry on
 * arrival, on a break or on removal, and world unload and server stop clear both maps. The server
 * drives the lane's age, clients clamp to that synced age, and KamatariEntity follows a point the
 * lane derives from the same age.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.entity.renderer.QuickBeheadingDanceRenderer;
import net.mcreator.iceeramen.systems.missions.NpcJutsuCaster;
import net.mcreator.iceeramen.systems.missions.fight.NpcEncounterPrivacy;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightRuntime;
import net.mcreator.iceeramen.systems.progression.ShinobiDamageFeedbackAttribution;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.block.BambooBlock;
import net.minecraft.block.BlockState;
import net.minecraft.block.HugeMushroomBlock;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.ai.attributes.Attributes;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.IPacket;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.network.play.server.SPlaySoundEffectPacket;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.DamageSource;
import net.minecraft.util.Direction;
import net.minecraft.util.Hand;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvent;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.shapes.VoxelShape;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.registry.IEntityAdditionalSpawnData;
import net.minecraftforge.fml.event.server.FMLServerStoppedEvent;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;

/** NPC jutsu: a wind-funnel cutting lane ridden by a summoned Kamatari. */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class QuickBeheadingDance {
	public static final String NPC_JUTSU_ID = "npc_quick_beheading_dance";
	public static final String KAMATARI_ID = "npc_kamatari";
	/**
	 * Maps each caster to its most recent lane. Weak keys let a caster with no other references
	 * fall out of the map. isCasting and castScripted read this entry to allow only one live,
	 * unfinished lane per caster.
	 */
	private static final Map<LivingEntity, LaneEntity> LIVE = new WeakHashMap<>();
	/**
	 * Holds the casts each NPC has spent. castNpc adds one, breakSummon gives one back, and
	 * usesLeft subtracts this count from the tuned budget. Scripted casts never add to it.
	 */
	private static final Map<LivingEntity, Integer> USES = new WeakHashMap<>();
	/**
	 * Base radius for sounds and bursts around the lane's midpoint. viewerPlayers widens it by
	 * half the lane length.
	 */
	static final double VIEW_RADIUS = 72.0;

	/**
	 * Lane carrier type, tracked to 96 blocks with no velocity updates. Clients place its effects
	 * from the synced age, not from motion.
	 */
	public static final EntityType<LaneEntity> LANE = (EntityType<LaneEntity>) EntityType.Builder
			.<LaneEntity>func_220322_a(LaneEntity::new, EntityClassification.MISC)
			.setShouldReceiveVelocityUpdates(false).setTrackingRange(96).setUpdateInterval(3)
			.setCustomClientFactory(LaneEntity::new).func_220321_a(0.2F, 0.2F)
			.func_206830_a(NPC_JUTSU_ID).setRegistryName(NPC_JUTSU_ID);

	/**
	 * Kamatari type, updated every 2 ticks. Both sides recompute its position each tick from the
	 * lane age.
	 */
	public static final EntityType<KamatariEntity> KAMATARI = (EntityType<KamatariEntity>) EntityType.Builder
			.<KamatariEntity>func_220322_a(KamatariEntity::new, EntityClassification.MISC)
			.setShouldReceiveVelocityUpdates(false).setTrackingRange(96).setUpdateInterval(2)
			.setCustomClientFactory(KamatariEntity::new).func_220321_a(0.6F, 0.6F)
			.func_206830_a(KAMATARI_ID).setRegistryName(KAMATARI_ID);

	private QuickBeheadingDance() {
	}

	/**
	 * Every early gate must pass first: a live NPC and target in the same server world, no script,
	 * no active lane, no root, silence or full stun, a live fight with phases, and a use left.
	 * After that come the health, distance and height checks. Last, a sampled lane must be long
	 * enough to pass the target.
	 */
	public static boolean canCastNpc(@Nullable ShinobiNpcEntity.CustomEntity npc, @Nullable LivingEntity target) {
		if (npc == null || target == null || !(npc.field_70170_p instanceof ServerWorld) || !npc.func_70089_S()
				|| !target.func_70089_S() || target.field_70170_p != npc.field_70170_p || !npc.func_233570_aj_()
				|| npc.func_184218_aH() || StoryKitMoves.isScripted(npc) || isCasting(npc)
				|| CombatControlStatusSystem.isMovementRooted(npc) || CombatControlStatusSystem.isJutsuSilenced(npc)
				|| CombatControlStatusSystem.isFullyStunned(npc) || !NpcFightRuntime.isFightLive(npc)
				|| NpcFightRuntime.phases(npc) == null || usesLeft(npc) <= 0)
			return false;
		// Below-HP gate (default 1.0 = always castable; tunable per fight).
		double belowHp = NpcFightRuntime.moveParam(npc, NPC_JUTSU_ID, "below_hp", 1.0D);
		// Health gate. With below_hp 0.5 and max health 40, the NPC casts only at 20 health or
		// less; the 0.001 allows for float error. The default of 1.0 never blocks.
		if (npc.func_110143_aJ() > npc.func_110138_aP() * belowHp + 1.0E-3F)
			return false;
		double dx = target.func_226277_ct_() - npc.func_226277_ct_();
		double dz = target.func_226281_cx_() - npc.func_226281_cx_();
		double flat = Math.sqrt(dx * dx + dz * dz);
		// The target must be 6 to 36 blocks away on the flat and within 4 blocks of height.
		if (flat < 6.0 || flat > 36.0 || Math.abs(target.func_226278_cu_() - npc.func_226278_cu_()) > 4.0
				|| !npc.func_70685_l(target))
			return false;
		// The lane toward the target must be long enough before the NPC commits.
		double[] ground = groundProfile((ServerWorld) npc.field_70170_p, npc.func_213303_ch(), dx / flat, dz / flat);
		// flat is at least 6 by this point, so dx/flat and dz/flat form a unit heading with no
		// division by zero. A target 20 blocks away needs a lane of at least 21 blocks; a target 6
		// blocks away still needs 8.
		return QuickBeheadingDanceMath.laneLength(ground) >= Math.max(8.0, flat + 1.0);
	}

	/**
	 * Rechecks every gate and spawns an interruptible lane aimed at the target, with damage scaled
	 * to the NPC's level. The use is charged only after the lane exists, so a failed spawn costs
	 * nothing.
	 */
	public static boolean castNpc(ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
		if (!canCastNpc(npc, target))
			return false;
		// Horizontal only; spawn normalizes it.
		Vector3d dir = new Vector3d(target.func_226277_ct_() - npc.func_226277_ct_(), 0.0,
				target.func_226281_cx_() - npc.func_226281_cx_());
		float levelScale = NpcJutsuCaster.levelScale(npc);
		LaneEntity lane = spawn((ServerWorld) npc.field_70170_p, npc, dir, target, null,
				QuickBeheadingDanceMath.damage(levelScale), null, true);
		if (lane == null)
			return false;
		USES.put(npc, USES.getOrDefault(npc, 0) + 1);
		npc.func_70661_as().func_75499_g();
		// Keeps a longer cooldown that is already set: 60 stays 60, while 10 becomes 42.
		npc.setCastCooldown(Math.max(npc.getCastCooldown(), 42));
		NpcFightRuntime.bark(npc, "kamatari");
		return true;
	}

	/** Remaining casts this fight: the tunable `uses` budget minus casts already spent. */
	public static int usesLeft(ShinobiNpcEntity.CustomEntity npc) {
		// With a budget of 2 and one cast spent, 1 is left. canCastNpc refuses at 0 or below, and
		// a refund from breakSummon raises the result again.
		return QuickBeheadingDanceMath.uses(NpcFightRuntime.moveParam(npc, NPC_JUTSU_ID, "uses", 1.0D))
				- USES.getOrDefault(npc, 0);
	}

	@Nullable
	public static LaneEntity castScripted(ServerWorld world, LivingEntity caster, @Nullable Vector3d laneDirection,
			@Nullable LivingEntity target, Predicate<Entity> canHit) {
		// Uses damage 18 and no explicit viewers, so who can see and hear the lane follows the
		// caster's privacy.
		return castScripted(world, caster, laneDirection, target, canHit, 18.0F, null);
	}

	/**
	 * Scripted spawn path: same lane and Kamatari, but no cooldown, no per-fight
	 * use budget and no interruption; damage and viewers come from the caller.
	 */
	@Nullable
	public static LaneEntity castScripted(ServerWorld world, LivingEntity caster, @Nullable Vector3d laneDirection,
			@Nullable LivingEntity target, Predicate<Entity> canHit, float damage,
			@Nullable Set<UUID> viewers) {
		// A scripted lane must have a hit filter. NPC lanes pass null and fall back to legalHit in
		// legal.
		if (world == null || caster == null || caster.field_70170_p != world || !caster.func_70089_S()
				|| canHit == null)
			return null;
		// Picks the direction in order: the given one flattened onto the ground plane, then the
		// line toward the target, then the caster's yaw. A straight-up direction flattens to near
		// zero and drops through to the next choice.
		Vector3d dir = laneDirection == null ? Vector3d.field_186680_a
				: new Vector3d(laneDirection.field_72450_a, 0.0, laneDirection.field_72449_c);
		if (dir.func_189985_c() < 1.0E-6 && target != null)
			dir = new Vector3d(target.func_226277_ct_() - caster.func_226277_ct_(), 0.0,
					target.func_226281_cx_() - caster.func_226281_cx_());
		if (dir.func_189985_c() < 1.0E-6)
			dir = StoryKitSlashMath.facing(caster.field_70177_z, 0.0F);
		// A lane that has finished but still lingers in the world does not block a new cast.
		LaneEntity live = LIVE.get(caster);
		if (live != null && live.func_70089_S() && !live.isFinished())
			return null;
		// Negative damage is clamped to 0, which cut treats as a landed hit without dealing any
		// damage. Viewers are copied into an unmodifiable ordered set, so later changes to the
		// caller's set do not reach the lane.
		return spawn(world, caster, dir, target, canHit, Math.max(0.0F, damage),
				viewers == null ? null : Collections.unmodifiableSet(new LinkedHashSet<>(viewers)),
				false);
	}

	/** True while the caster's lane is alive and has not finished. */
	public static boolean isCasting(@Nullable LivingEntity caster) {
		LaneEntity lane = caster == null ? null : LIVE.get(caster);
		return lane != null && lane.func_70089_S() && !lane.isFinished();
	}

	/**
	 * NPC AI tick hook: the jutsu owns the body while its lane is alive, unbroken
	 * and in its first 36 ticks.
	 */
	static boolean ownsTick(ShinobiNpcEntity.CustomEntity npc) {
		LaneEntity lane = npc == null ? null : LIVE.get(npc);
		if (lane == null || !lane.func_70089_S() || lane.brokenAt() >= 0)
			return false;
		// Ticks 0 to 29 are the wind-up and tick 30 is the release. Through tick 36 the jutsu
		// still holds the body; from tick 37 it gives it up.
		if (lane.field_70173_aa > 36)
			return false; // past release: motion belongs back to navigation
		// A carried war fan opens during the wind-up and smears as the lane lifts off.
		if (TemariWarFan.carries(npc)) {
			// These steps run again on every owned tick: the fan opens from tick 6 and smears from
			// tick 10.
			if (lane.field_70173_aa >= 6)
				TemariWarFan.open(npc, 3);
			if (lane.field_70173_aa >= 10)
				TemariWarFan.smear(npc);
			TemariWarFan.touch(npc);
		}
		// Freeze horizontal motion and allow no upward drift.
		npc.func_213293_j(0.0, Math.min(0.0, npc.func_213322_ci().field_72448_b), 0.0);
		return true;
	}

	@Nullable
	private static LaneEntity spawn(ServerWorld world, LivingEntity caster, Vector3d direction,
			@Nullable LivingEntity target, @Nullable Predicate<Entity> canHit, float damage,
			@Nullable Set<UUID> viewers, boolean interruptible) {
		// Normalized here, so the lane's dirX and dirZ are a unit vector that funnelPoint and
		// cutStep scale by distances in blocks.
		Vector3d dir = direction.func_72432_b();
		double[] ground = groundProfile(world, caster.func_213303_ch(), dir.field_72450_a, dir.field_72449_c);
		double length = QuickBeheadingDanceMath.laneLength(ground);
		// Scripted casts get no earlier length check, so they can fail here and return null.
		if (length < 3.8)
			return null; // too short to cut; NPC casts check the lane beforehand
		LaneEntity lane = new LaneEntity(LANE, world);
		lane.owner = caster;
		lane.ownerId = caster.func_145782_y();
		lane.dirX = (float) dir.field_72450_a;
		lane.dirZ = (float) dir.field_72449_c;
		lane.length = (float) length;
		// Heights are stored relative to the caster's Y, which is also the lane's spawn Y. NaN
		// samples stay NaN.
		lane.ground = toRelative(ground, caster.func_226278_cu_());
		// Sent to clients in the spawn data; the release burst, hit bursts, smoke and rideAngle
		// read it.
		lane.seed = caster.func_70681_au().nextInt();
		lane.damage = damage;
		lane.canHit = canHit;
		lane.viewers = viewers;
		lane.interruptible = interruptible;
		// Baseline for the 8% damage interrupt during the wind-up.
		lane.startHealth = caster.func_110143_aJ();
		lane.targetId = target == null ? null : target.func_110124_au();
		lane.func_70107_b(caster.func_226277_ct_(), caster.func_226278_cu_(), caster.func_226281_cx_());
		lane.field_70177_z = RockLeeTaijutsu.yawToward(Vector3d.field_186680_a, dir);
		// If the world refuses the lane, nothing goes into LIVE and the caller sees null.
		if (!world.func_217376_c(lane))
			return null;
		// From here on, isCasting is true for this caster and castScripted refuses another lane.
		LIVE.put(caster, lane);
		// Turn the caster down the lane right away.
		face(caster, lane.field_70177_z);
		// Opening spin sound at the base of the funnel.
		lane.play("fang_over_fang_spin", lane.funnelPoint(0.0, 0.40), 0.7F, 0.75F);
		return lane;
	}

	/** Snaps yaw, head and body rotation to the given yaw. */
	private static void face(LivingEntity caster, float yaw) {
		caster.field_70177_z = yaw;
		caster.field_70759_as = yaw;
		caster.field_70761_aq = yaw;
	}

	/**
	 * One sample per block of lane distance, covering distances 0 through 40.
	 */
	private static final int PROFILE = 41;

	/**
	 * Each sample searches down from the last height that was found, so the lane follows slopes
	 * step by step. A NaN sample leaves that starting height unchanged for the next column.
	 */
	static double[] groundProfile(ServerWorld world, Vector3d start, double dirX, double dirZ) {
		double[] ground = new double[PROFILE];
		double last = start.field_72448_b;
		for (int i = 0; i < PROFILE; i++) {
			double x = start.field_72450_a + dirX * i;
			double z = start.field_72449_c + dirZ * i;
			double g = surface(world, x, last, z);
			if (Double.isInfinite(g)) {
				// Low overhang over the lane: the lane ends one sample before,
				// and the sentinel ceiling keeps the funnel landing sane.
				ground[i] = last + 2.6 + 1.0;
				// Samples after a blocked one are set to NaN. Example: if the last height was 64,
				// the blocked sample becomes 67.6 and everything after it is NaN.
				for (int k = i + 1; k < PROFILE; k++)
					ground[k] = Double.NaN;
				break;
			}
			ground[i] = g;
			if (!Double.isNaN(g))
				last = g;
		}
		return ground;
	}

	/** Terrain top near column (x,z) at/below from; NaN = no ground found, inf = blocked. */
	private static double surface(ServerWorld world, double x, double from, double z) {
		// Starts in the block that holds from + 0.05, which is the cell just above ground sitting
		// at 64.0. The descent moves down one block before its first check.
		BlockPos.Mutable pos = new BlockPos.Mutable(MathHelper.func_76128_c(x),
				MathHelper.func_76128_c(from + 0.05), MathHelper.func_76128_c(z));
		// climb is 3. If the start cell and the three cells above it are all solid, the column
		// returns infinity. A step 3 blocks high is climbed.
		int climb = (int) Math.ceil(2.6);
		int up = 0;
		while (blocksFunnel(world, pos)) {
			if (++up > climb)
				return Double.POSITIVE_INFINITY;
			pos.func_189536_c(Direction.UP);
		}
		// Searches down through the climbed cells plus 6 more. A column with no ground within that
		// reach returns NaN.
		int depth = up + (int) Math.ceil(6.0);
		for (int down = 0; down <= depth; down++) {
			pos.func_189536_c(Direction.DOWN);
			if (pos.func_177956_o() < 0)
				return Double.NaN; // void
			// Blocks that cutsThrough accepts are passed over as if empty.
			if (cutsThrough(world.func_180495_p(pos)))
				continue;
			VoxelShape shape = world.func_180495_p(pos).func_196952_d(world, pos);
			// With an empty collision shape, a fluid gives ground at its surface height. With no
			// fluid either, the search keeps descending.
			if (shape.func_197766_b()) {
				if (world.func_204610_c(pos).func_206888_e())
					continue; // no block and no fluid: keep descending
				return pos.func_177956_o() + world.func_204610_c(pos).func_215679_a(world, pos);
			}
			// A shape half a block tall in block 63 gives a top of 63.5.
			double top = pos.func_177956_o() + shape.func_197758_c(Direction.Axis.Y);
			// Ground more than 2.7 above the search start counts as a wall. From 64, a top of 66.8
			// is blocked but 66.6 is not.
			if (top > from + 2.6 + 0.1)
				return Double.POSITIVE_INFINITY;
			return top;
		}
		return Double.NaN;
	}

	/** A solid block the lane cannot cut through. */
	private static boolean blocksFunnel(ServerWorld world, BlockPos pos) {
		BlockState state = world.func_180495_p(pos);
		return !cutsThrough(state) && !state.func_196952_d(world, pos).func_197766_b();
	}

	/** Blocks the lane cuts through instead of stopping at. */
	public static boolean cutsThrough(BlockState state) {
		// Mushroom and bamboo blocks are matched by class, the rest by four block tags.
		return state.func_235714_a_(BlockTags.field_200031_h) || state.func_235714_a_(BlockTags.field_206952_E)
				|| state.func_235714_a_(BlockTags.field_226149_I_)
				|| state.func_235714_a_(BlockTags.field_200030_g)
				|| state.func_177230_c() instanceof HugeMushroomBlock
				|| state.func_177230_c() instanceof BambooBlock;
	}

	private static float[] toRelative(double[] ground, double startY) {
		float[] out = new float[ground.length];
		for (int i = 0; i < ground.length; i++)
			out[i] = Double.isNaN(ground[i]) ? Float.NaN : (float) (ground[i] - startY);
		return out;
	}

	static SoundEvent sound(String name) {
		// play skips the sound when this lookup gives null.
		return IceeramenModElements.sounds.get(new ResourceLocation("iceeramen", name));
	}

	@SubscribeEvent
	public static void onWorldUnload(WorldEvent.Unload event) {
		if (event.getWorld() == null || event.getWorld().func_201670_d())
			return;
		// Removes any entry whose entity is in the unloading world from both maps.
		LIVE.keySet().removeIf(entity -> entity.field_70170_p == event.getWorld());
		USES.keySet().removeIf(entity -> entity.field_70170_p == event.getWorld());
	}

	@SubscribeEvent
	public static void onServerStopped(FMLServerStoppedEvent event) {
		// Clears all entries in every world when the server stops.
		LIVE.clear();
		USES.clear();
	}

	/**
	 * Server-driven lane carrier; its age is mirrored to clients, which compute
	 * the rendered poses from it.
	 */
	public static final class LaneEntity extends Entity
			implements IEntityAdditionalSpawnData, JutsuCollisionTransparent,
			NpcEncounterPrivacy.FollowsCasterPrivacy, NpcEncounterPrivacy.PrivateToViewers,
			StoryNpcPoseDriver {
		/**
		 * The server writes its age here every tick. A client keeps its own age between this value
		 * and MAX_LEAD_TICKS ahead of it.
		 */
		static final DataParameter<Integer> SERVER_AGE = EntityDataManager
				.func_187226_a(LaneEntity.class, DataSerializers.field_187192_b);
		/**
		 * The age at which the wind-up broke, or -1 while intact. It is synced so clients and
		 * storyPoseRig see the break.
		 */
		static final DataParameter<Integer> BROKEN_AT = EntityDataManager
				.func_187226_a(LaneEntity.class, DataSerializers.field_187192_b);
		static final int MAX_LEAD_TICKS = 2;

		/**
		 * The caster's entity id, sent in the spawn data so clients can look the owner up. -1
		 * means there is none.
		 */
		int ownerId = -1;
		float dirX;
		float dirZ = 1.0F;
		float length = 40.0F;
		/** Terrain above spawn-Y in blocks, sample i = lane distance i. */
		float[] ground = new float[0];
		int seed;
		@Nullable
		LivingEntity owner;
		@Nullable
		Predicate<Entity> canHit;
		/** Explicit viewers for scripted casts; null defers to the caster's privacy. */
		@Nullable
		Set<UUID> viewers;
		/** Target the lane was cast at. */
		@Nullable
		UUID targetId;
		float damage;
		/** False for scripted casts: stuns and damage cannot break the wind-up. */
		boolean interruptible;
		/** Caster health at cast time, for the damage interrupt. */
		float startHealth;
		@Nullable
		KamatariEntity kamatari;

		/**
		 * UUIDs the lane has already cut; each body is damaged at most once per lane.
		 */
		private final Set<UUID> hit = new HashSet<>();
		/**
		 * These flags keep the release burst and the arrival effects to one run each.
		 */
		private boolean released;
		private boolean arrived;
		/** Double copy of the ground profile for the lane math. */
		@Nullable
		private double[] groundCache;

		public LaneEntity(FMLPlayMessages.SpawnEntity packet, World world) {
			this(LANE, world);
		}

		public LaneEntity(EntityType<? extends LaneEntity> type, World world) {
			super(type, world);
			this.field_70145_X = true;
			this.func_189654_d(true);
			this.field_70158_ak = true;
		}

		public boolean isFinished() {
			// Finished once broken, once the age reaches the arrival tick for this length, or once
			// removed.
			return brokenAt() >= 0 || field_70173_aa >= QuickBeheadingDanceMath.arrivalTick(length)
					|| field_70128_L;
		}

		public boolean wasHit(@Nullable Entity entity) {
			return entity != null && hit.contains(entity.func_110124_au());
		}

		public Set<UUID> hitIds() {
			// A read-only view that still shows hits added later.
			return Collections.unmodifiableSet(hit);
		}

		public boolean isBroken() {
			return brokenAt() >= 0;
		}

		public int brokenAt() {
			return field_70180_af.func_187225_a(BROKEN_AT);
		}

		public float laneLength() {
			return length;
		}

		public float dirX() {
			return dirX;
		}

		public float dirZ() {
			return dirZ;
		}

		public int seed() {
			return seed;
		}

		public int ownerId() {
			return ownerId;
		}

		public double groundAt(double along) {
			double[] g = groundCache;
			// Built the first time it is needed and rebuilt when the float profile's length
			// differs.
			if (g == null || g.length != ground.length) {
				g = new double[ground.length];
				for (int i = 0; i < g.length; i++)
					g[i] = ground[i];
				groundCache = g;
			}
			return QuickBeheadingDanceMath.groundAt(g, along);
		}

		public float[] groundProfile() {
			return ground;
		}

		/** World position on the funnel at relative height h01 for the given lane age. */
		public Vector3d funnelPoint(double age, double h01) {
			// The centre moves down the lane with age. Sway offsets shrink with the funnel scale,
			// which is floored at 0.42, and h01 maps to at most 9 blocks times that scale above
			// the local ground.
			double along = QuickBeheadingDanceMath.along(age, length);
			double scale = Math.max(0.42, QuickBeheadingDanceMath.funnelScale(age));
			double[] sway = QuickBeheadingDanceMath.sway(h01, age);
			double right = sway[0] * scale;
			double fwd = along + sway[1] * scale;
			double y = groundAt(along)
					+ h01 * 9.0 * scale;
			// Converts lane coordinates to world ones: forward is (dirX, dirZ) and right is
			// (-dirZ, dirX). For a lane heading +Z, right points toward -X.
			return new Vector3d(
					func_226277_ct_() + dirX * fwd - dirZ * right,
					func_226278_cu_() + y,
					func_226281_cx_() + dirZ * fwd + dirX * right);
		}

		/** Kamatari position: rides the funnel, then circles it after release. */
		public Vector3d kamatariPoint(double age) {
			double scale = Math.max(0.42, QuickBeheadingDanceMath.funnelScale(age));
			// 0 before release, ramping to 1 over the following 6 ticks.
			double ride = MathHelper.func_151237_a((age - 30.0) / 6.0, 0.0, 1.0);
			// h01 drops from 1.0 at release to 0.72 six ticks later. At age 33, ride is 0.5 and
			// h01 is 0.86.
			double h01 = 0.72 + 0.28 * (1.0 - ride);
			Vector3d centre = funnelPoint(age, h01);
			// The radius is zero while ride is zero, so before release the Kamatari sits on the
			// funnel centre line.
			double r = QuickBeheadingDanceMath.radiusAt(h01) * scale * 1.55 * ride;
			double phi = QuickBeheadingDanceMath.rideAngle(age, seed);
			double a = Math.sin(phi) * r;
			double rt = Math.cos(phi) * r;
			// Uses the same lane frame as funnelPoint: the sine part goes forward and the cosine
			// part goes right.
			return centre.func_72441_c(dirX * a - dirZ * rt, 0.0,
					dirZ * a + dirX * rt);
		}

		@Nullable
		public LivingEntity ownerLiving() {
			// owner is set only in spawn, on the server. Other sides look the owner up by the
			// synced id and get null if it cannot be found.
			if (owner != null)
				return owner;
			Entity entity = ownerId < 0 ? null
					: this.field_70170_p.func_73045_a(ownerId);
			return entity instanceof LivingEntity ? (LivingEntity) entity : null;
		}

		@Override
		@Nullable
		public float[] storyPoseRig(float age) {
			return QuickBeheadingDanceMath.castRig(age, brokenAt());
		}

		@Override
		protected void func_70088_a() {
			// Age starts at 0 and the break marker at -1, meaning intact.
			this.field_70180_af.func_187214_a(SERVER_AGE, Integer.valueOf(0));
			this.field_70180_af.func_187214_a(BROKEN_AT, Integer.valueOf(-1));
		}

		@Override
		public void func_70071_h_() {
			super.func_70071_h_();
			this.func_213317_d(Vector3d.field_186680_a); // pure carrier: never falls
			if (this.field_70170_p.field_72995_K) {
				int server = this.field_70180_af.func_187225_a(SERVER_AGE);
				// The client never falls behind the server and runs at most two ticks ahead of it.
				// With a server age of 20, a local 25 clamps to 22 and a local 18 jumps to 20.
				this.field_70173_aa = MathHelper.func_76125_a(this.field_70173_aa, server,
						server + MAX_LEAD_TICKS);
				DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
						() -> () -> QuickBeheadingDanceRenderer.tickClient(this));
				return;
			}
			// Published every server tick for the clamp above.
			this.field_70180_af.func_187227_b(SERVER_AGE, this.field_70173_aa);

			LivingEntity caster = owner;
			int age = this.field_70173_aa;
			int broken = brokenAt();

			// A broken lane lingers briefly, then despawns.
			if (broken >= 0) {
				// A broken lane lingers 12 ticks: broken at 14, it is removed at age 27.
				if (age > broken + 10 + MAX_LEAD_TICKS)
					this.func_70106_y();
				return;
			}
			if (age > QuickBeheadingDanceMath.lifetime(length)) {
				this.func_70106_y();
				return;
			}

			boolean casterGone = caster == null || !caster.func_70089_S() || caster.field_70128_L
					|| caster.field_70170_p != this.field_70170_p;

			// Wind-up, ages 0 to 29; nothing can be cut yet.
			if (age < 30) {
				// Wind-up: the caster faces down the lane. Death, stun, silence
				// or a heavy hit breaks the summon.
				if (casterGone || interrupted(caster)) {
					breakSummon();
					return;
				}
				// Re-snapped every wind-up tick, so outside turning cannot hold.
				face(caster, this.field_70177_z);
				if (caster instanceof ShinobiNpcEntity.CustomEntity)
					((ShinobiNpcEntity.CustomEntity) caster).func_70661_as().func_75499_g();
				// The Kamatari appears at tick 16. A break before then leaves none to dismiss.
				if (age == 16)
					summonKamatari();
				return;
			}

			// Release frame: one forward burst.
			if (!released) {
				released = true;
				release(caster);
			}
			if (!arrived) {
				cutStep(age, caster);
				// The spin sound plays at ages 36, 48, 60 and so on: six ticks after release, then
				// every 12.
				if ((age - 30) % 12 == 6)
					this.play("fang_over_fang_spin", this.funnelPoint(age, 0.30),
							1.0F, 0.85F + this.field_70146_Z.nextFloat() * 0.10F);
				// On arrival the impact and shake run once and LIVE is cleared, so the caster can
				// cast again while this entity waits out its lifetime.
				if (age >= QuickBeheadingDanceMath.arrivalTick(length)) {
					arrived = true;
					Vector3d end = this.funnelPoint(age, 0.20);
					this.play("fang_over_fang_impact", end, 1.1F, 0.80F);
					DaruiBlackPanther.shake(this, end, 16.0, 0.35F, 6);
					// Cleared only while the map still points at this lane, so a newer lane's
					// entry survives.
					if (caster != null && LIVE.get(caster) == this)
						LIVE.remove(caster);
				}
			}
		}

		/** Stun or silence always; otherwise losing 8% of max health since the cast. */
		private boolean interrupted(LivingEntity caster) {
			// Scripted lanes ignore stun, silence and damage. A caster that dies or leaves the
			// world still breaks them.
			if (!interruptible)
				return false;
			if (CombatControlStatusSystem.isFullyStunned(caster)
					|| CombatControlStatusSystem.isJutsuSilenced(caster))
				return true;
			// With max health 50 the threshold is 4: cast at 30 health, it breaks at 26 or below.
			return startHealth - caster.func_110143_aJ()
					>= caster.func_110138_aP() * 0.08F;
		}

		/** Wind-up break: the Kamatari leaves and the spent use is refunded. */
		private void breakSummon() {
			// Setting this makes isFinished true, and from the next tick the lane takes the linger
			// branch.
			this.field_70180_af.func_187227_b(BROKEN_AT, this.field_70173_aa);
			LivingEntity caster = owner;
			if (kamatari != null && kamatari.func_70089_S())
				kamatari.leave();
			this.play("fang_over_fang_impact", this.funnelPoint(this.field_70173_aa, 0.3),
					0.6F, 1.4F);
			if (caster != null) {
				if (LIVE.get(caster) == this)
					LIVE.remove(caster);
				// Gives back one use and never goes below zero.
				Integer used = USES.get(caster);
				if (used != null && used > 0)
					USES.put(caster, used - 1);
				if (caster instanceof ShinobiNpcEntity.CustomEntity)
					NpcFightRuntime.bark((ShinobiNpcEntity.CustomEntity) caster,
							"kamatari_broken");
			}
		}

		private void summonKamatari() {
			KamatariEntity weasel = new KamatariEntity(KAMATARI, this.field_70170_p);
			weasel.lane = this;
			weasel.laneId = this.func_145782_y();
			weasel.laneLength = this.length;
			// Copied so a client that cannot find the lane can still derive the Kamatari's pose.
			weasel.laneAgeAtSpawn = this.field_70173_aa;
			Vector3d at = kamatariPoint(this.field_70173_aa);
			weasel.func_70107_b(at.field_72450_a, at.field_72448_b, at.field_72449_c);
			// If the world refuses it, kamatari stays null and no smoke or sound plays.
			if (!this.field_70170_p.func_217376_c(weasel))
				return;
			kamatari = weasel;
			smoke(at.func_72441_c(0.0, -0.4, 0.0));
			this.play("animal_summon_poof", at, 1.2F, 1.15F);
		}

		private void release(@Nullable LivingEntity caster) {
			Vector3d dir = new Vector3d(dirX, 0.0, dirZ);
			// The burst starts 0.9 blocks ahead at 60% of the caster's height, or 1.1 blocks up
			// when there is no caster.
			Vector3d front = this.func_213303_ch().func_178787_e(dir.func_186678_a(0.90))
					.func_72441_c(0.0, caster == null ? 1.1 : caster.func_213302_cg() * 0.6, 0.0);
			if (caster != null)
				caster.func_184609_a(Hand.MAIN_HAND); // arm swing on release
			for (ServerPlayerEntity viewer : viewerPlayers())
				JutsuVisualBurstNetwork.sendTo(viewer, 57,
						front, dir, 1.7F, 1, seed);
			this.play("fang_over_fang_launch", front, 1.3F, 0.80F);
			DaruiBlackPanther.shake(this, front, 18.0, 0.40F, 6);
		}

		/** Damage bodies swept between the previous and the current tick. */
		private void cutStep(int age, @Nullable LivingEntity caster) {
			// Sweeps from last tick's lane distance to this tick's, so each tick covers the
			// stretch travelled since the one before.
			double from = QuickBeheadingDanceMath.along(age - 1, length);
			double to = QuickBeheadingDanceMath.along(age, length);
			double scale = QuickBeheadingDanceMath.funnelScale(age);
			double reach = 3.5;
			Vector3d a = this.func_213303_ch().func_72441_c(dirX * from, 0.0, dirZ * from);
			Vector3d b = this.func_213303_ch().func_72441_c(dirX * to, 0.0, dirZ * to);
			// The vertical band runs from 2 below the lower ground to 10 above the higher ground:
			// 9 for the funnel height plus 1.
			double low = Math.min(groundAt(from), groundAt(to))
					- 1.0 - 1.0;
			double high = Math.max(groundAt(from), groundAt(to))
					+ 9.0 + 1.0;
			// The box spans both ends of the step and grows 3.5 blocks each way horizontally. It
			// is only a coarse filter; inSweep makes the exact test.
			AxisAlignedBB box = new AxisAlignedBB(a.field_72450_a, this.func_226278_cu_() + low,
					a.field_72449_c, b.field_72450_a, this.func_226278_cu_() + high,
					b.field_72449_c).func_72314_b(reach, 0.0, reach);
			// The caster, bodies that fail the liveness check, and UUIDs already hit are filtered
			// out before the exact test.
			for (LivingEntity body : this.field_70170_p.func_175647_a(
					LivingEntity.class, box,
					candidate -> candidate != caster && candidate.func_70089_S()
							&& !hit.contains(candidate.func_110124_au()))) {
				double[] frame = QuickBeheadingDanceMath.laneFrame(dirX, dirZ,
						body.func_226277_ct_() - this.func_226277_ct_(),
						body.func_226278_cu_() - this.func_226278_cu_(),
						body.func_226281_cx_() - this.func_226281_cx_());
				// Height is measured above the lane's ground at the body's distance along the
				// lane.
				double up = frame[2] - groundAt(frame[0]);
				if (!QuickBeheadingDanceMath.inSweep(frame[0], frame[1], up,
						body.func_213311_cf() * 0.5, from, to, scale))
					continue;
				if (!legal(caster, body))
					continue;
				// Marked before cut runs, so a body whose damage is refused does not get a second
				// try.
				hit.add(body.func_110124_au());
				cut(caster, body, frame[1]);
			}
		}

		private boolean legal(@Nullable LivingEntity caster, LivingEntity body) {
			if (canHit != null)
				try {
					// A filter that throws counts as no hit, so the tick goes on.
					return canHit.test(body);
				} catch (RuntimeException error) {
					return false;
				}
			// With no filter and no caster, nothing can be hit.
			return caster != null && YugitoMouseHairball.legalHit(caster, body);
		}

		private void cut(@Nullable LivingEntity caster, LivingEntity body, double across) {
			// A lane with no caster names itself as the attacker.
			Entity attacker = caster != null ? caster : this;
			DamageSource source = ElementalJutsuDamage.wind(attacker);
			int previous = body.field_70172_ad;
			// This counter is zeroed so the cut can land right after another hit, then restored if
			// the hit does not land.
			body.field_70172_ad = 0;
			// Damage of 0 counts as landed, which gives the fling and effects without any hit.
			boolean landed = damage <= 0.0F
					|| (caster != null
							? ShinobiDamageFeedbackAttribution.attack(caster, body, source, damage)
							: body.func_70097_a(source, damage));
			if (!landed) {
				body.field_70172_ad = previous;
				return;
			}
			double[] fling = QuickBeheadingDanceMath.fling(dirX, dirZ, across);
			// The attribute is clamped to the range 0 to 1 and inverted: 0.25 leaves 75% of the
			// fling, and 1 or more cancels it.
			double resist = 1.0 - MathHelper.func_151237_a(
					body.func_233637_b_(Attributes.field_233820_c_), 0.0, 1.0);
			if (resist > 0.0) {
				// Keeps any stronger upward speed the body already has.
				body.func_213293_j(fling[0] * resist,
						Math.max(body.func_213322_ci().field_72448_b, fling[1] * resist),
						fling[2] * resist);
				body.field_70133_I = true;
				body.field_70160_al = true;
			}
			Vector3d center = body.func_213303_ch()
					.func_72441_c(0.0, body.func_213302_cg() * 0.5, 0.0);
			Vector3d dir = new Vector3d(fling[0], fling[1], fling[2]);
			for (ServerPlayerEntity viewer : viewerPlayers()) {
				JutsuVisualBurstNetwork.sendTo(viewer, 53,
						body.func_213303_ch(), new Vector3d(0, 1, 0), 1.0F, 4,
						seed ^ body.func_145782_y());
				// Second burst follows the fling direction.
				JutsuVisualBurstNetwork.sendTo(viewer, 53,
						center, dir, 1.0F, 9,
						seed ^ body.func_145782_y() * 31);
			}
			// The pitch varies from 0.90 to 1.05.
			this.play("fang_over_fang_hit", center, 1.1F, 0.90F + this.field_70146_Z.nextFloat() * 0.15F);
			// Bark when a player is cut.
			if (caster instanceof ShinobiNpcEntity.CustomEntity
					&& body instanceof ServerPlayerEntity)
				NpcFightRuntime.bark((ShinobiNpcEntity.CustomEntity) caster, "kamatari_hit");
		}

		void smoke(Vector3d at) {
			for (ServerPlayerEntity viewer : viewerPlayers())
				JutsuVisualBurstNetwork.sendTo(viewer, 14,
						at, new Vector3d(0, 1, 0), 1.0F, 0, seed ^ 0x2a);
		}

		void play(String name, Vector3d at, float volume,
				float pitch) {
			SoundEvent event = QuickBeheadingDance.sound(name);
			if (event == null || at == null)
				return;
			// Only viewerPlayers hear it, so players outside the radius or the encounter's privacy
			// get no packet.
			for (ServerPlayerEntity viewer : viewerPlayers())
				viewer.field_71135_a.func_147359_a(new SPlaySoundEffectPacket(
						event, SoundCategory.HOSTILE, at.field_72450_a, at.field_72448_b, at.field_72449_c,
						volume, pitch));
		}

		List<ServerPlayerEntity> viewerPlayers() {
			if (!(this.field_70170_p instanceof ServerWorld))
				return Collections.emptyList();
			Vector3d mid = this.func_213303_ch().func_72441_c(dirX * length * 0.5, 0.0,
					dirZ * length * 0.5);
			// For a 30-block lane, players within 87 blocks of the point 15 blocks down the lane
			// are included.
			double r = VIEW_RADIUS + length * 0.5;
			return ((ServerWorld) this.field_70170_p).func_217490_a(player -> player.func_195048_a(mid) <= r * r
					&& NpcEncounterPrivacy.canTrack(player, this));
		}

		@Override
		@Nullable
		public Entity privacyCaster() {
			LivingEntity caster = owner;
			// Only an NPC caster passes its privacy on to the lane; any other caster gives null.
			return caster instanceof ShinobiNpcEntity.CustomEntity ? caster : null;
		}

		@Override
		@Nullable
		public Set<UUID> privateViewers() {
			// Explicit scripted viewers take priority over the caster's privacy.
			if (viewers != null)
				return viewers;
			Entity caster = privacyCaster();
			return caster instanceof ShinobiNpcEntity.CustomEntity
					&& NpcEncounterPrivacy.isPrivate(caster)
							? NpcEncounterPrivacy.viewers((ShinobiNpcEntity.CustomEntity) caster) : null;
		}

		@Override
		public boolean func_70097_a(DamageSource source, float amount) {
			// The lane refuses all damage.
			return false;
		}

		@Override
		public boolean func_70067_L() {
			return false;
		}

		@Override
		public boolean func_70104_M() {
			return false;
		}

		@Override
		public boolean func_70112_a(double distance) {
			return distance < 16384.0;
		}

		@Override
		protected void func_70037_a(CompoundNBT compound) {
			// A lane loaded from saved data removes itself at once.
			this.func_70106_y();
		}

		@Override
		protected void func_213281_b(CompoundNBT compound) {
		}

		@Override
		public boolean func_184198_c(CompoundNBT compound) {
			return false;
		}

		@Override
		public void onRemovedFromWorld() {
			// Drops the caster's entry once this lane leaves the world by any path.
			if (owner != null && LIVE.get(owner) == this)
				LIVE.remove(owner);
			super.onRemovedFromWorld();
		}

		@Override
		public IPacket<?> func_213297_N() {
			return NetworkHooks.getEntitySpawningPacket(this);
		}

		@Override
		public void writeSpawnData(PacketBuffer buffer) {
			// Sends the current age, so a client that starts tracking mid-cast begins at the
			// server's age.
			QuickBeheadingDanceWire.writeLane(buffer, ownerId, dirX, dirZ, length, ground,
					seed, field_70173_aa);
		}

		@Override
		public void readSpawnData(PacketBuffer buffer) {
			QuickBeheadingDanceWire.SpawnData data = QuickBeheadingDanceWire.readLane(buffer);
			ownerId = data.ownerId;
			dirX = data.dirX;
			dirZ = data.dirZ;
			length = data.length;
			ground = data.ground;
			seed = data.seed;
			// The age is capped at the lifetime. SERVER_AGE is seeded here so the first client
			// tick does not clamp the age back toward 0.
			field_70173_aa = Math.min(data.age, QuickBeheadingDanceMath.lifetime(data.length));
			field_70180_af.func_187227_b(SERVER_AGE, field_70173_aa);
		}
	}

	/**
	 * The summoned Kamatari. Its position is computed from the lane's age, so a
	 * late-joining client lands on the same point.
	 */
	public static final class KamatariEntity extends Entity
			implements IEntityAdditionalSpawnData, JutsuCollisionTransparent,
			NpcEncounterPrivacy.FollowsCasterPrivacy {
		/**
		 * The lane's entity id, resolved through laneEntity when the reference is missing; -1
		 * means no lane.
		 */
		int laneId = -1;
		float laneLength = 40.0F;
		/** Lane age at spawn, so a late-joining client computes the same pose. */
		int laneAgeAtSpawn = 16;
		@Nullable
		LaneEntity lane;
		/** Age at which leave() ran; -1 until then. */
		private int leaveAt = -1;

		public KamatariEntity(FMLPlayMessages.SpawnEntity packet, World world) {
			this(KAMATARI, world);
		}

		public KamatariEntity(EntityType<? extends KamatariEntity> type, World world) {
			super(type, world);
			this.field_70145_X = true;
			this.func_189654_d(true);
			this.field_70158_ak = true;
		}

		@Nullable
		public LaneEntity laneEntity() {
			if (lane != null)
				return lane;
			Entity entity = laneId < 0 ? null
					: this.field_70170_p.func_73045_a(laneId);
			return entity instanceof LaneEntity ? (LaneEntity) entity : null;
		}

		/** Lane age driving the pose; falls back to own age when the lane is missing. */
		public double laneAge(float partial) {
			LaneEntity lane = laneEntity();
			if (lane != null)
				return lane.field_70173_aa + partial;
			// With no lane found, spawn age 16 plus its own age 10 gives 26.
			return laneAgeAtSpawn + this.field_70173_aa + partial;
		}

		public float laneLength() {
			return laneLength;
		}

		/** Smoke puff, then despawn (once). */
		void leave() {
			// Guards against a second run, so only one smoke puff is sent.
			if (leaveAt >= 0)
				return;
			this.leaveAt = this.field_70173_aa;
			LaneEntity lane = laneEntity();
			if (lane != null)
				lane.smoke(this.func_213303_ch());
			this.func_70106_y();
		}

		@Override
		protected void func_70088_a() {
		}

		@Override
		public void func_70071_h_() {
			super.func_70071_h_();
			this.func_213317_d(Vector3d.field_186680_a);
			// Follow the lane's Kamatari point on both sides; the server removes
			// the entity once the lane is gone or broken.
			LaneEntity lane = laneEntity();
			double age = laneAge(0.0F);
			if (lane != null) {
				// Both sides take the position from the lane, so a client and the server agree for
				// the same lane age.
				Vector3d at = lane.kamatariPoint(age);
				this.func_70107_b(at.field_72450_a, at.field_72448_b, at.field_72449_c);
			}
			if (this.field_70170_p.field_72995_K)
				return;
			// The server removes the Kamatari as soon as its lane is gone or broken.
			if (lane == null || !lane.func_70089_S() || lane.brokenAt() >= 0) {
				this.func_70106_y();
				return;
			}
			// One smoke puff shortly after the vanish tick.
			int laneAge = (int) age;
			int fadeStart = QuickBeheadingDanceMath.kamatariVanishTick(laneLength);
			// Only one integer age equals fadeStart + 6, so this smoke and sound play once.
			if (laneAge == fadeStart + 6) {
				lane.smoke(this.func_213303_ch());
				lane.play("animal_summon_poof", this.func_213303_ch(), 1.0F, 1.3F);
			}
			if (laneAge >= QuickBeheadingDanceMath.kamatariGoneTick(laneLength))
				this.func_70106_y();
		}

		@Override
		@Nullable
		public Entity privacyCaster() {
			// Privacy goes through the lane, which in turn follows the NPC caster.
			return laneEntity();
		}

		@Override
		public boolean func_70097_a(DamageSource source, float amount) {
			return false;
		}

		@Override
		public boolean func_70067_L() {
			return false;
		}

		@Override
		public boolean func_70104_M() {
			return false;
		}

		@Override
		public boolean func_70112_a(double distance) {
			return distance < 16384.0;
		}

		@Override
		protected void func_70037_a(CompoundNBT compound) {
			this.func_70106_y();
		}

		@Override
		protected void func_213281_b(CompoundNBT compound) {
		}

		@Override
		public boolean func_184198_c(CompoundNBT compound) {
			return false;
		}

		@Override
		public IPacket<?> func_213297_N() {
			return NetworkHooks.getEntitySpawningPacket(this);
		}

		@Override
		public void writeSpawnData(PacketBuffer buffer) {
			buffer.func_150787_b(laneId);
			buffer.writeFloat(laneLength);
			buffer.func_150787_b(laneAgeAtSpawn);
			// Own age, never negative, so the client can continue counting from it.
			buffer.func_150787_b(Math.max(0, this.field_70173_aa));
		}

		@Override
		public void readSpawnData(PacketBuffer buffer) {
			StrictPacketValidator.requirePayload(buffer, "Kamatari spawn data");
			int laneId = buffer.func_150792_a();
			float length = buffer.readFloat();
			int laneAge = buffer.func_150792_a();
			int age = buffer.func_150792_a();
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Kamatari spawn data");
			// Rejects a length that is non-finite, negative or above 40 (with float slack), and
			// any negative age, by throwing.
			if (!Float.isFinite(length) || length < 0.0F
					|| length > 40.0 + 1.0E-3F || laneAge < 0 || age < 0)
				throw new IllegalArgumentException("Invalid Kamatari spawn data");
			this.laneId = laneId;
			this.laneLength = length;
			this.laneAgeAtSpawn = laneAge;
			// Capped at the lifetime for the received length, as the lane does in its own
			// readSpawnData.
			this.field_70173_aa = Math.min(age, QuickBeheadingDanceMath.lifetime(length));
		}
	}
}
