/*
 * Runs two scripted Eighth Gate attacks for shinobi NPCs on the server: a five-punch combo that
 * throws air pillars, and a one-time flying kick followed by a collapse. A start method checks
 * that the NPC is free and spawns a BodyEntity pose carrier. It then stores the run's state in a
 * weak map keyed by the NPC and clears navigation. From then on the LivingUpdate handler advances
 * that state each tick through tickElephant or tickNight, which set the NPC's position directly,
 * until the matching end method removes the state, ends the carrier and releases the NPC. While a
 * run is active, other handlers cancel the NPC's ordinary attacks and its fall damage, and they
 * drop the stored state when the world unloads or the server stops. BodyEntity and FxEntity are
 * never saved and never collide; their synced data or spawn payload lets clients replay the poses
 * and effects.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.entity.renderer.MightGuyEighthGateRenderer;
import net.mcreator.iceeramen.systems.integration.EpicFightNpcAnimationBridge;
import net.mcreator.iceeramen.systems.missions.NpcJutsuCaster;
import net.mcreator.iceeramen.systems.missions.fight.NpcEncounterBossBars;
import net.mcreator.iceeramen.systems.missions.fight.NpcEncounterPrivacy;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightRuntime;
import net.mcreator.iceeramen.systems.missions.fight.NpcSubstitutionReaction;
import net.mcreator.iceeramen.systems.progression.ShinobiDamageFeedbackAttribution;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.IPacket;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.network.play.server.SEntityVelocityPacket;
import net.minecraft.util.DamageSource;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.SoundEvent;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.registry.IEntityAdditionalSpawnData;
import net.minecraftforge.fml.event.server.FMLServerStoppedEvent;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;

/**
 * Might Guy's Eighth Gate NPC techniques: Evening Elephant (five punches, each
 * sending an air pillar at the target) and Night Guy (a once-per-NPC flying kick
 * followed by the collapse through {@link MightGuyGates}).
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class MightGuyEighthGate {

	/**
	 * Only static members are used; no instance is ever created.
	 */
	private MightGuyEighthGate() {
	}

	/**
	 * These sound ids are looked up in sound(), which skips the sound without error when the id is
	 * not registered.
	 */
	private static final ResourceLocation PUSH_SOUND = new ResourceLocation("iceeramen",
			"rinnegan_almighty_push");
	private static final ResourceLocation SLAM_SOUND = new ResourceLocation("iceeramen",
			"magnet_hammer_slam");
	private static final ResourceLocation BOOM_SOUND = new ResourceLocation("iceeramen",
			"explosion_katsu_boom");
	private static final ResourceLocation STEAM_SOUND = new ResourceLocation("iceeramen",
			"tailed_beast_boil_surge");
	private static final ResourceLocation SIZZLE_SOUND = new ResourceLocation("iceeramen",
			"tailed_beast_boil_step");
	private static final ResourceLocation ROAR_SOUND = new ResourceLocation("iceeramen",
			"tailed_beast_raid_phase_roar");
	private static final ResourceLocation WARP_SOUND = new ResourceLocation("iceeramen",
			"kamui_warp");
	private static final ResourceLocation BLAST_SOUND = new ResourceLocation("iceeramen",
			"explosion_c3_blast");
	private static final ResourceLocation BURST_SOUND = new ResourceLocation("iceeramen",
			"rasenshuriken_explode");

	/**
	 * Ability ids used as keys for per-move parameters; minRange passes them to
	 * NpcFightRuntime.moveParam to read a "min_range" override.
	 */
	public static final String EVENING_ELEPHANT_ID = "npc_evening_elephant";
	public static final String NIGHT_GUY_ID = "npc_night_guy";

	/** Server-spawned pose carrier that follows the casting NPC. */
	public static final EntityType<BodyEntity> BODY = (EntityType<BodyEntity>) (Object) EntityType.Builder
			.<BodyEntity>func_220322_a(BodyEntity::new, EntityClassification.MISC)
			.setShouldReceiveVelocityUpdates(false)
			.setTrackingRange(64)
			.setUpdateInterval(3)
			.setCustomClientFactory(BodyEntity::new)
			.func_220321_a(0.2f, 0.2f)
			.func_206830_a("npc_eighth_gate_body")
			.setRegistryName("npc_eighth_gate_body");

	/** Server-spawned effect entity (pillars, kick-off puff, impact burst). */
	public static final EntityType<FxEntity> FX = (EntityType<FxEntity>) (Object) EntityType.Builder
			.<FxEntity>func_220322_a(FxEntity::new, EntityClassification.MISC)
			.setShouldReceiveVelocityUpdates(false)
			.setTrackingRange(64)
			.setUpdateInterval(3)
			.setCustomClientFactory(FxEntity::new)
			.func_220321_a(0.2f, 0.2f)
			.func_206830_a("npc_eighth_gate_fx")
			.setRegistryName("npc_eighth_gate_fx");

	/** State of a running Evening Elephant. */
	private static final class Elephant {
		/**
		 * Stored as a UUID and resolved again each tick, so the run keeps going toward lastTarget
		 * if the target disappears.
		 */
		final UUID target;
		/**
		 * World game time at the start; each tick computes elapsed as now minus this value.
		 */
		final long start;
		/**
		 * True when the NPC's AI was running at the start; release turns AI back on only in that
		 * case.
		 */
		final boolean restoreAi;
		@Nullable final BodyEntity body;
		/**
		 * Where the tick places the NPC; each tick moves this value and ignores wherever the NPC
		 * itself drifted.
		 */
		Vector3d pos;
		float yaw;
		/**
		 * Set at the start when the NPC is off the ground; cleared once the stepped position comes
		 * within 0.3 above a floor.
		 */
		boolean airborne;
		/**
		 * Dash mode. It switches on past 11 blocks of flat distance and off once the wanted step
		 * falls to 2.45 or less, which is about 8.95 blocks.
		 */
		boolean chasing;
		/**
		 * One slot per punch; a slot stays null until its pillar launches one tick before its
		 * punch tick.
		 */
		final Pillar[] pillars = new Pillar[5];
		/**
		 * Centre of the target at the last tick it resolved; used as the aim whenever the target
		 * is gone.
		 */
		Vector3d lastTarget;

		Elephant(UUID target, long start, boolean restoreAi, @Nullable BodyEntity body,
				 Vector3d pos, float yaw, Vector3d lastTarget) {
			this.target = target;
			this.start = start;
			this.restoreAi = restoreAi;
			this.body = body;
			this.pos = pos;
			this.yaw = yaw;
			this.lastTarget = lastTarget;
		}
	}

	/** One air pillar: launched just before its punch and landed at its impact tick. */
	private static final class Pillar {
		/**
		 * The fist point at launch; the pillar runs from here to 'to' along the unit vector 'dir'.
		 */
		Vector3d from;
		Vector3d to;
		Vector3d dir;
		/** Where the pillar meets a block or the floor; null when it ends in the air. */
		@Nullable Vector3d ground;
		/**
		 * Ensures each pillar deals damage and plays its effects once, even if its impact tick is
		 * seen again.
		 */
		boolean landed;
	}

	/** State of a running Night Guy. */
	private static final class NightKick {
		final UUID target;
		final long start;
		final boolean restoreAi;
		@Nullable final BodyEntity body;
		/**
		 * Authoritative position, handled the same way as in Elephant: the wind-up keeps it,
		 * flight advances it, and the recoil moves it back.
		 */
		Vector3d pos;
		float yaw;
		/** Position at kick-off; null until the launch. */
		Vector3d launch;
		/**
		 * Starts as +Z so footOf and the recoil have a direction before launch; the launch and
		 * each flight tick replace it.
		 */
		Vector3d dir = new Vector3d(0, 0, 1);
		/**
		 * Flight length in ticks planned from the launch distance; only the body carrier receives
		 * it, for the renderer.
		 */
		int plannedFlight;
		/** -1 until impact; then the age at impact. */
		int impactAge = -1;
		/** Position at impact; the recoil moves back from here. */
		Vector3d recoilFrom;
		/**
		 * Set only when impactNight found the foot close enough to the target; the extra player
		 * push one tick later relies on it.
		 */
		boolean hit;
		/**
		 * Same role as in Elephant: the aim used when the target cannot be resolved.
		 */
		Vector3d lastTarget;

		NightKick(UUID target, long start, boolean restoreAi, @Nullable BodyEntity body,
				  Vector3d pos, float yaw, Vector3d lastTarget) {
			this.target = target;
			this.start = start;
			this.restoreAi = restoreAi;
			this.body = body;
			this.pos = pos;
			this.yaw = yaw;
			this.lastTarget = lastTarget;
		}
	}

	/**
	 * Keyed weakly so an NPC that is unloaded without ending its run does not pin its state.
	 * free() refuses an NPC that is in either map, so an NPC never holds both a punch combo and a
	 * kick.
	 */
	private static final Map<ShinobiNpcEntity.CustomEntity, Elephant> ELEPHANTS = new WeakHashMap();
	private static final Map<ShinobiNpcEntity.CustomEntity, NightKick> KICKS = new WeakHashMap();
	/** Night Guy can be used once per NPC. */
	private static final Map<ShinobiNpcEntity.CustomEntity, Boolean> USED_NIGHT_GUY = new WeakHashMap();

	/** Game time until which fall damage stays cancelled after a release. */
	private static final Map<LivingEntity, Long> FALL_SAFE = new WeakHashMap();

	/**
	 * Null, or any entity that is not a CustomEntity, gives false because of the instanceof check.
	 */
	public static boolean isActing(@Nullable LivingEntity npc) {
		return npc instanceof ShinobiNpcEntity.CustomEntity
				&& (ELEPHANTS.containsKey(npc) || KICKS.containsKey(npc));
	}

	/** Whether one of these techniques currently drives this NPC's tick. */
	static boolean ownsTick(ShinobiNpcEntity.CustomEntity npc) {
		// Same test as isActing without the type check, for callers in this package that already
		// hold a CustomEntity.
		return ELEPHANTS.containsKey(npc) || KICKS.containsKey(npc);
	}

	public static boolean hasUsedNightGuy(@Nullable ShinobiNpcEntity.CustomEntity npc) {
		return npc != null && USED_NIGHT_GUY.containsKey(npc);
	}

	/** Whether the NPC may start a technique against the target right now. */
	private static boolean free(@Nullable ShinobiNpcEntity.CustomEntity npc,
								@Nullable LivingEntity target) {
		// The null and world checks come first, so every later call has non-null arguments. The
		// remaining checks refuse a dead NPC or target, a target in another world, an NPC already
		// acting or claimed by another scripted move set, an NPC that is riding or in water, and
		// an NPC that is rooted or silenced.
		return npc != null && target != null
				&& npc.field_70170_p instanceof ServerWorld
				&& npc.func_70089_S()
				&& target.func_70089_S()
				&& target != npc
				&& target.field_70170_p == npc.field_70170_p
				&& !isActing(npc)
				&& NpcFightRuntime.isAttached(npc)
				&& !StoryKitMoves.isScripted(npc)
				&& !RockLeeTaijutsu.isScripted(npc)
				&& !MightGuyTaijutsu.isScripted(npc)
				&& !npc.func_184218_aH()
				&& !npc.func_70090_H()
				&& !CombatControlStatusSystem.isMovementRooted(npc)
				&& !CombatControlStatusSystem.isJutsuSilenced(npc);
	}

	/** Flat distance in [min, max], height difference within the cap, and line of sight. */
	private static boolean inReach(ShinobiNpcEntity.CustomEntity npc,
								   LivingEntity target, double min, double max,
								   double verticalCap) {
		// Range is measured on the flat plane only, so height does not count toward it. For
		// example, a target 12 blocks east and 3 blocks up against min 4, max 20 and cap 8 passes
		// if the NPC can see it.
		double dx = target.func_226277_ct_() - npc.func_226277_ct_();
		double dz = target.func_226281_cx_() - npc.func_226281_cx_();
		double flat = Math.sqrt(dx * dx + dz * dz);
		return flat >= min && flat <= max
				&& Math.abs(target.func_226278_cu_() - npc.func_226278_cu_()) <= verticalCap
				&& npc.func_70685_l(target);
	}

	// ==================================================================
	// Evening Elephant
	// ==================================================================

	public static boolean canEveningElephant(
			@Nullable ShinobiNpcEntity.CustomEntity npc,
			@Nullable LivingEntity target) {
		// The gate must be open; the flat range runs from the move's minimum range (default 4) to
		// 20 blocks, with up to 8 blocks of height difference.
		return free(npc, target)
				&& MightGuyGates.isEighthGateOpen(npc)
				&& inReach(npc, target,
						minRange(npc, EVENING_ELEPHANT_ID, 4.0D),
						20.0D, 8.0D);
	}

	public static boolean castEveningElephant(ShinobiNpcEntity.CustomEntity npc,
											 LivingEntity target) {
		// start only repeats free(), so calling startEveningElephant directly skips the gate and
		// range checks.
		return canEveningElephant(npc, target) && startEveningElephant(npc, target);
	}

	public static boolean startEveningElephant(ShinobiNpcEntity.CustomEntity npc,
											  LivingEntity target) {
		if (!free(npc, target)) return false;
		// May be null when the world refuses the entity; every later use of s.body checks for null
		// first.
		BodyEntity body = BodyEntity.start(npc, BodyEntity.KIND_ELEPHANT);
		float yaw = RockLeeTaijutsu.yawToward(npc.func_213303_ch(), target.func_213303_ch());
		boolean restoreAi = !npc.func_175446_cd();
		// The state is registered before navigation is cleared, so isActing is true from here and
		// a second start is refused by free().
		Elephant elephant = new Elephant(target.func_110124_au(), npc.field_70170_p.func_82737_E(),
				restoreAi, body, npc.func_213303_ch(), yaw, centre(target));
		// An NPC that is already in the air lands through the airborne branch of the tick rather
		// than snapping to the floor.
		elephant.airborne = !npc.func_233570_aj_();
		ELEPHANTS.put(npc, elephant);
		EpicFightNpcAnimationBridge.cancelSynchronizedAnimation(npc);
		npc.func_70661_as().func_75499_g();
		// AI is turned off for the run only when it was on, which matches what restoreAi records.
		if (restoreAi) npc.func_94061_f(true);
		// A cooldown of at least 62 outlasts the 60-tick safety limit of the run.
		npc.setCastCooldown(Math.max(npc.getCastCooldown(), 62));
		NpcFightRuntime.bark(npc, "evening_elephant");

		Vector3d chest = npc.func_213303_ch().func_72441_c(0, 1.3D, 0);
		sound(npc, STEAM_SOUND, chest, 0.90F, 0.90F);
		RockLeeTaijutsu.burstAt(npc, 53, npc.func_213303_ch().func_72441_c(0, 0.10D, 0),
				Vector3d.field_186680_a, 1.20F, 6);
		return true;
	}

	/** Minimum range for the move, with the per-move "min_range" override applied. */
	private static double minRange(ShinobiNpcEntity.CustomEntity npc, String abilityId,
								  double base) {
		// The raw override and the base are both passed to the math helper, which decides the
		// final minimum.
		return MightGuyEighthGateMath.minRange(
				NpcFightRuntime.moveParam(npc, abilityId, "min_range", base),
				base);
	}

	private static void tickElephant(ShinobiNpcEntity.CustomEntity npc, Elephant s) {
		ServerWorld world = (ServerWorld) npc.field_70170_p;
		long now = world.func_82737_E();
		// Ticks since the start; the cast to int is enough for a run that lasts at most about 60
		// ticks.
		int elapsed = (int) (now - s.start);
		// 60 ticks is a backstop; a normal run ends at tick 56 below.
		if (!npc.func_70089_S() || npc.field_70128_L
				|| !NpcFightRuntime.isAttached(npc)
				|| elapsed > 60) {
			endElephant(npc, s);
			return;
		}

		LivingEntity target = resolve(world, s.target);
		if (target != null) s.lastTarget = centre(target);
		// Navigation is cleared on every tick so pathfinding cannot pull against the direct
		// placement.
		npc.func_70661_as().func_75499_g();

		// ---- closing in on the target while punches remain ----
		int phase = nextPunchIndex(elapsed);
		Vector3d pos = s.pos;
		Vector3d aim = s.lastTarget;
		double dx = aim.field_72450_a - pos.field_72450_a;
		double dz = aim.field_72449_c - pos.field_72449_c;
		double flat = Math.sqrt(dx * dx + dz * dz);
		// Facing is updated only with a meaningful horizontal gap. Otherwise the heading comes
		// from the current yaw; yaw 0 gives (0, 1), which points along +Z.
		if (flat > 0.001D) s.yaw = RockLeeTaijutsu.yawToward(pos, aim);
		double hx = flat > 0.001D ? dx / flat : -Math.sin(Math.toRadians(s.yaw));
		double hz = flat > 0.001D ? dz / flat : Math.cos(Math.toRadians(s.yaw));
		double stepH = 0D;
		double stepV = 0D;
		// The chase runs only with a live target, at least one punch left, and from tick 2 on.
		if (target != null && phase >= 0 && elapsed >= 2) {
			if (!s.chasing && flat > 11.0D) {
				s.chasing = true;
				// The kick-off puff fires once, on the tick the chase begins.
				kickOff(npc, pos, hx, hz);
			}
			if (s.chasing) {
				// The dash aims to stop 6.5 blocks short and moves at most 2.4 per tick. At flat
				// 14 the wanted step is 7.5 and it moves 2.4; at flat 8 the wanted step is 1.5 and
				// the chase switches off.
				double want = flat - 6.5D;
				stepH = MathHelper.func_151237_a(want, 0D, 2.4D);
				double wantY = target.func_226278_cu_() - pos.field_72448_b;
				// Height follows the target's feet by at most 0.9 per tick in either direction.
				stepV = MathHelper.func_151237_a(wantY, -0.90D, 0.90D);
				if (want <= 2.4499999999999997D) s.chasing = false;
			}
		}

		// ---- each punch's step carries the body forward while still out of reach ----
		for (int t = 0; t < 5; t++) {
			// The difference between this tick's and the previous tick's stepProgress is this
			// tick's share of a punch's forward step. It is added at 90% only while the body would
			// stay more than 3.5 blocks away after the steps already counted.
			double delta = MightGuyEighthGateMath.stepProgress(t, elapsed)
					- MightGuyEighthGateMath.stepProgress(t, elapsed - 1);
			if (delta > 0D && flat - stepH > 3.5D) {
				stepH += delta * 0.90D;
			}
		}
		Vector3d next = pos.func_72441_c(hx * stepH, stepV, hz * stepH);

		// The floor is looked up at the stepped position before the height is decided.
		Vector3d floor = NpcSubstitutionReaction.groundAt(world, next.field_72450_a, next.field_72448_b,
				next.field_72449_c);
		if (s.airborne || stepV > 0.05D) {
			// Airborne or rising: land only once at the floor, never sink below it.
			s.airborne = floor == null || next.field_72448_b > floor.field_72448_b + 0.30D;
			if (floor != null && next.field_72448_b < floor.field_72448_b) {
				next = new Vector3d(next.field_72450_a, floor.field_72448_b, next.field_72449_c);
			}
		} else if (floor != null && Math.abs(floor.field_72448_b - next.field_72448_b) <= 1.6D) {
			// Grounded: follow the floor within a small height difference.
			next = new Vector3d(next.field_72450_a, floor.field_72448_b, next.field_72449_c);
		}
		s.pos = next;
		// place sets the position, clears motion and sets all yaw fields on every tick.
		place(npc, s.pos, s.yaw);

		// ---- pillar launches and landings ----
		for (int t = 0; t < 5; t++) {
			// Each pillar launches one tick before its punch and lands at its own impact tick. The
			// null check and the landed flag keep each of these to once per pillar.
			int launch = MightGuyEighthGateMath.punchTick(t) - 1;
			if (elapsed == launch && s.pillars[t] == null) {
				launchPillar(npc, s, t, target);
			}
			if (elapsed == MightGuyEighthGateMath.impactTick(t)
					&& s.pillars[t] != null && !s.pillars[t].landed) {
				landPillar(npc, s, t, target);
			}
		}

		// ---- the line before the final punch ----
		if (elapsed == MightGuyEighthGateMath.punchTick(4) - 4) {
			NpcFightRuntime.bark(npc, "evening_elephant_last");
		}

		// Normal end at tick 56, ahead of the 60-tick backstop at the top.
		if (elapsed >= 56) {
			endElephant(npc, s);
		}
	}

	/** The next punch still ahead of the clock, or -1 once all five have thrown. */
	private static int nextPunchIndex(int elapsed) {
		// The caller only tests whether the result is -1 or not, that is, whether any punch is
		// still ahead.
		for (int t = 0; t < 5; t++) {
			if (elapsed < MightGuyEighthGateMath.punchTick(t)) return t;
		}
		return -1;
	}

	/** Kick-off puff and sounds when the chase starts. */
	private static void kickOff(ShinobiNpcEntity.CustomEntity npc, Vector3d feet,
								double hx, double hz) {
		// The puff sits 0.4 behind the feet and 0.2 up; the effect points forward and the burst
		// points backward, away from the dash.
		Vector3d foot = feet.func_72441_c(-hx * 0.4D, 0.20D, -hz * 0.4D);
		FxEntity.spawn(npc, FxEntity.KIND_KICKOFF, 0, foot, foot.func_72441_c(hx, 0, hz), 1.0F);
		RockLeeTaijutsu.burstAt(npc, 53, foot, new Vector3d(-hx, 0, -hz),
				1.10F, 4);
		RockLeeTaijutsu.sound(npc, SoundEvents.field_187524_aN, foot, 0.80F, 1.30F);
		RockLeeTaijutsu.sound(npc, SoundEvents.field_187730_dW, foot, 0.70F, 0.60F);
	}

	/** Throws pillar [index] from the fist toward the target's position led by its
	 * motion, capped at the first block hit, and spawns its FX. */
	private static void launchPillar(ShinobiNpcEntity.CustomEntity npc, Elephant s, int index,
									 @Nullable LivingEntity target) {
		ServerWorld world = (ServerWorld) npc.field_70170_p;
		int side = MightGuyEighthGateMath.punchSide(index);
		// The rig is sampled at the punch tick rather than the launch tick, so the pillar leaves
		// from where the fist will be when the punch lands.
		float[] rig = MightGuyEighthGateMath.eveningElephantRig(
				MightGuyEighthGateMath.punchTick(index));
		Vector3d fist = bodyPoint(s.pos, s.yaw, MightGuyEighthGateMath.hand(rig, side));

		Vector3d aim = s.lastTarget;
		// The aim leads a live target by two ticks of its horizontal motion and ignores vertical
		// motion. For example, 0.3 per tick east moves the aim 0.6 east.
		if (target != null) {
			Vector3d motion = target.func_213322_ci();
			aim = centre(target).func_72441_c(motion.field_72450_a * 2.0D, 0,
					motion.field_72449_c * 2.0D);
		}
		Vector3d dir = aim.func_178788_d(fist);
		// A fist that sits on the aim point falls back to the body's facing, with no pitch.
		if (dir.func_189985_c() < 1.0E-4D) dir = Vector3d.func_189986_a(0, s.yaw);
		dir = dir.func_72432_b();

		// The pillar reaches two blocks past the aim, so it passes through the target instead of
		// stopping at its centre.
		double reach = fist.func_72438_d(aim) + 2.0D;
		Vector3d end = fist.func_178787_e(dir.func_186678_a(reach));
		// A block hit more than one block from the fist ends the pillar there.
		BlockRayTraceResult ray = world.func_217299_a(new RayTraceContext(fist, end,
				RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, npc));
		Pillar pillar = new Pillar();
		pillar.from = fist;
		pillar.dir = dir;
		if (ray.func_216346_c() == RayTraceResult.Type.BLOCK
				&& ray.func_216347_e().func_72438_d(fist) > 1.0D) {
			end = ray.func_216347_e();
			pillar.ground = end;
		} else {
			// No block hit: the pillar still grounds when the floor lies close below its end.
			Vector3d floor = NpcSubstitutionReaction.groundAt(world, end.field_72450_a, end.field_72448_b,
					end.field_72449_c);
			// The floor counts when the end lies no more than radius plus 0.6 above it. With
			// radius 1.0, an end 1.5 above the floor grounds and one 2.0 above does not.
			if (floor != null && end.field_72448_b - floor.field_72448_b
					<= MightGuyEighthGateMath.pillarRadius(index) + 0.6D) {
				pillar.ground = new Vector3d(end.field_72450_a, floor.field_72448_b, end.field_72449_c);
			}
		}
		pillar.to = end;
		s.pillars[index] = pillar;

		// The FX carries the index and the radius as its size; FxEntity.spawn clamps the size to
		// the range 0.1 to 8.
		FxEntity.spawn(npc, FxEntity.KIND_PILLAR, index, fist, end,
				(float) MightGuyEighthGateMath.pillarRadius(index));
		// Pitch and volume rise with the punch index, so later punches sound heavier.
		float pitch = 0.75F + index * 0.1F;
		sound(npc, PUSH_SOUND, fist, 0.55F + index * 0.08F, pitch + 0.25F);
		RockLeeTaijutsu.sound(npc, SoundEvents.field_187727_dV, fist, 1.0F,
				0.60F + index * 0.06F);
		RockLeeTaijutsu.sound(npc, SoundEvents.field_187730_dW, fist, 0.60F, 0.55F);
	}

	/** The pillar lands: strikes and pushes every valid victim along its segment. */
	private static void landPillar(ShinobiNpcEntity.CustomEntity npc, Elephant s, int index,
								   @Nullable LivingEntity target) {
		ServerWorld world = (ServerWorld) npc.field_70170_p;
		Pillar pillar = s.pillars[index];
		// Marked as landed before any damage, so nothing in this method can land the same pillar
		// twice.
		pillar.landed = true;
		double radius = MightGuyEighthGateMath.pillarRadius(index);
		// Damage depends on the punch index and the caster's level scale.
		float damage = MightGuyEighthGateMath.pillarDamage(index, NpcJutsuCaster.levelScale(npc));

		// A coarse box around the segment, grown by radius plus one, collects candidates; the
		// exact segment distance then filters them.
		AxisAlignedBB box = new AxisAlignedBB(pillar.from, pillar.to).func_186662_g(radius + 1.0D);
		// Tracks entity ids, so an entity listed more than once is struck only once.
		Set<Integer> hit = new HashSet<>();
		for (LivingEntity victim : MultipartCombatTargets
				.livingEntities(world, box, living -> living != npc && living.func_70089_S())) {
			if (hit.contains(victim.func_145782_y())) continue;
			boolean isTarget = target != null && victim == target;
			// The hit radius is the pillar radius plus half the victim's width, plus one more
			// block for the target. With radius 1.2 and width 0.6 that is 1.5 for others and 2.5
			// for the target.
			double rad = radius + victim.func_213311_cf() * 0.5D
					+ (isTarget ? 1.0D : 0.0D);
			if (segmentDistance(pillar.from, pillar.to, victim) > rad) continue;
			// The target skips this canHit test, but strikePillar checks canHit again before
			// damage, so the target may only be pushed.
			if (!isTarget && !RockLeeTaijutsu.canHit(npc, victim)) continue;
			hit.add(victim.func_145782_y());
			strikePillar(npc, victim, index, damage, pillar.dir, isTarget);
		}
		// A target that was not struck but is near the pillar is still pushed.
		if (target != null && !hit.contains(target.func_145782_y())) {
			double range = segmentDistance(pillar.from, pillar.to, target);
			if (range <= radius + 2.5D) {
				push(target, pillar.dir, MightGuyEighthGateMath.knock(index),
						MightGuyEighthGateMath.lift(index));
			}
		}

		Vector3d end = pillar.to;
		if (pillar.ground != null) {
			// Strength grows with the index, and guard-breaking punches add 0.3. For example,
			// index 2 without a guard break gives 0.45 + 0.14 = 0.59.
			float strength = 0.45F + 0.07F * index
					+ (MightGuyEighthGateMath.breaksGuard(index) ? 0.30F : 0.0F);
			GroundBursts.Request
					.at(world, pillar.ground)
					.profile(0)
					.strength(strength).bias(pillar.dir).privacy(npc)
					.shake(20.0D, 0.70F + 0.15F * index, 8).spawn();
			sound(npc, SLAM_SOUND, pillar.ground,
					0.80F + 0.05F * index, 0.75F + 0.04F * index);
		} else {
			// No ground to burst on: only a camera shake at the endpoint.
			shake(npc, end, 18.0D, 0.60F + 0.12F * index, 7);
		}
		// The burst at the endpoint plays whether or not the pillar grounded.
		RockLeeTaijutsu.burstAt(npc, 53, end, pillar.dir,
				1.0F + 0.15F * index, 7);
		RockLeeTaijutsu.sound(npc, SoundEvents.field_187721_dT, end, 1.0F, 0.55F);
		if (MightGuyEighthGateMath.breaksGuard(index)) {
			sound(npc, BOOM_SOUND, end, 1.0F, 0.70F);
		}
	}

	/** One victim of one pillar: guard break on guard-breaking punches, the strike,
	 * and the push. */
	private static void strikePillar(ShinobiNpcEntity.CustomEntity npc,
									 LivingEntity victim, int index,
									 float damage, Vector3d dir, boolean isTarget) {
		// The centre is taken once and reused for the guard sound and the final burst.
		Vector3d centre = centre(victim);
		if (MightGuyEighthGateMath.breaksGuard(index)) {
			// Disables a raised shield, otherwise interrupts any item use.
			if (victim instanceof PlayerEntity && victim.func_184585_cz()) {
				((PlayerEntity) victim).func_190777_m(true);
				RockLeeTaijutsu.sound(npc, SoundEvents.field_187769_eM, centre, 1.0F, 0.80F);
				NpcFightRuntime.bark(npc, "guard");
			} else if (victim.func_184587_cr()) {
				victim.func_184602_cy();
			}
		}
		// Damage needs canHit, but the push below does not, so a victim that cannot be hurt can
		// still be knocked back.
		if (RockLeeTaijutsu.canHit(npc, victim)) {
			strike(npc, victim, damage);
		}
		// The target is always pushed; others are pushed unless they are absorbing with a defence,
		// and guard-breaking punches push them regardless.
		if (isTarget || !RockLeeTaijutsu.isAbsorbingDefence(victim)
				|| MightGuyEighthGateMath.breaksGuard(index)) {
			push(victim, dir, MightGuyEighthGateMath.knock(index),
					MightGuyEighthGateMath.lift(index));
		}
		RockLeeTaijutsu.burstAt(npc, 53, centre, dir, 1.20F, 9);
	}

	private static void endElephant(ShinobiNpcEntity.CustomEntity npc, Elephant s) {
		// The state is removed first so isActing is already false while the body ends and the NPC
		// is released.
		ELEPHANTS.remove(npc);
		if (s.body != null && s.body.func_70089_S()) {
			s.body.end();
		}
		release(npc, s.restoreAi);
		// The cooldown is kept at 12 or more after the run.
		npc.setCastCooldown(Math.max(npc.getCastCooldown(), 12));
	}

	// ==================================================================
	// Night Guy
	// ==================================================================

	public static boolean canNightGuy(
			@Nullable ShinobiNpcEntity.CustomEntity npc,
			@Nullable LivingEntity target) {
		// Same shape as Evening Elephant, plus the once-per-NPC check and a longer 24-block reach.
		return free(npc, target)
				&& MightGuyGates.isEighthGateOpen(npc)
				&& !hasUsedNightGuy(npc)
				&& inReach(npc, target,
						minRange(npc, NIGHT_GUY_ID, 4.0D),
						24.0D, 8.0D);
	}

	public static boolean castNightGuy(ShinobiNpcEntity.CustomEntity npc,
									   LivingEntity target) {
		return canNightGuy(npc, target) && startNightGuy(npc, target);
	}

	public static boolean startNightGuy(ShinobiNpcEntity.CustomEntity npc,
										LivingEntity target) {
		if (!free(npc, target)) return false;
		BodyEntity body = BodyEntity.start(npc, BodyEntity.KIND_NIGHT_GUY);
		float yaw = RockLeeTaijutsu.yawToward(npc.func_213303_ch(), target.func_213303_ch());
		boolean restoreAi = !npc.func_175446_cd();
		// Start from the floor when it is close below.
		Vector3d at = npc.func_213303_ch();
		Vector3d floor = NpcSubstitutionReaction.groundAt((ServerWorld) npc.field_70170_p,
				at.field_72450_a, at.field_72448_b, at.field_72449_c);
		if (floor != null && at.field_72448_b - floor.field_72448_b < 2.5D)
			at = new Vector3d(at.field_72450_a, floor.field_72448_b, at.field_72449_c);
		NightKick kick = new NightKick(target.func_110124_au(), npc.field_70170_p.func_82737_E(),
				restoreAi, body, at, yaw, centre(target));
		KICKS.put(npc, kick);
		// Counted as used at start, however the kick ends.
		USED_NIGHT_GUY.put(npc, Boolean.TRUE);
		EpicFightNpcAnimationBridge.cancelSynchronizedAnimation(npc);
		npc.func_70661_as().func_75499_g();
		if (restoreAi) npc.func_94061_f(true);
		// The cooldown covers the full move with the longest flight, 9 ticks, that flyNight allows
		// before it forces an impact, plus 10 ticks.
		npc.setCastCooldown(Math.max(npc.getCastCooldown(),
				MightGuyEighthGateMath.nightGuyTotalTicks(9) + 10));
		NpcFightRuntime.bark(npc, "night_guy");

		sound(npc, STEAM_SOUND, at.func_72441_c(0, 1.0D, 0), 1.0F, 0.70F);
		RockLeeTaijutsu.burstAt(npc, 53,
				at.func_72441_c(0, 0.10D, 0), Vector3d.field_186680_a, 1.60F, 6);
		return true;
	}

	private static void tickNight(ShinobiNpcEntity.CustomEntity npc, NightKick s) {
		ServerWorld world = (ServerWorld) npc.field_70170_p;
		long now = world.func_82737_E();
		// The run has four parts: wind-up for ticks 0 to 29, launch at 30, flight until impact,
		// then 10 recoil ticks, with a 90-tick backstop.
		int elapsed = (int) (now - s.start);
		if (!npc.func_70089_S() || npc.field_70128_L
				|| !NpcFightRuntime.isAttached(npc)
				|| elapsed > 90) {
			// Ending here passes landed as false; the collapse still follows if the launch already
			// happened.
			endNight(npc, s, false);
			return;
		}
		// Navigation is cleared each tick, as in the punch combo, so it cannot fight the
		// placement.
		npc.func_70661_as().func_75499_g();
		LivingEntity target = resolve(world, s.target);
		if (target != null) s.lastTarget = centre(target);
		int wind = 30;

		// ---- wind-up: stand in place, facing the target ----
		if (elapsed < wind) {
			Vector3d pos = s.pos;
			// Facing settles a few ticks before the launch.
			if (elapsed < wind - 4) s.yaw = RockLeeTaijutsu.yawToward(pos, s.lastTarget);
			place(npc, pos, s.yaw);
			// Roar and sizzle sounds play at fixed wind-up ticks (8, 14 and 20), which keeps the
			// timing the same on every cast.
			if (elapsed == 14) {
				sound(npc, ROAR_SOUND, pos.func_72441_c(0, 2.5D, 0), 0.55F, 0.75F);
			}
			if (elapsed == 8 || elapsed == 20) {
				sound(npc, SIZZLE_SOUND, pos.func_72441_c(0, 1.0D, 0), 0.70F, 0.80F);
			}
			return;
		}

		// ---- launch ----
		if (elapsed == wind) {
			// The launch point also tells endNight that the kick really started.
			s.launch = s.pos;
			Vector3d aim = kickAim(s.lastTarget, target, s.pos);
			Vector3d path = aim.func_178788_d(s.pos);
			// A zero-length path falls back to the facing yaw with no pitch.
			s.dir = path.func_189985_c() < 1.0E-4D ? Vector3d.func_189986_a(0, s.yaw)
					: path.func_72432_b();
			s.plannedFlight = MightGuyEighthGateMath.flightTicks(path.func_72433_c());
			// The renderer gets the launch tick, point, direction and planned flight here;
			// impact() later replaces the flight with the real number of ticks.
			if (s.body != null) s.body.launch(elapsed, s.launch, s.dir, s.plannedFlight);
			NpcFightRuntime.bark(npc, "night_guy_flow");
			sound(npc, WARP_SOUND, s.pos.func_72441_c(0, 1.0D, 0), 1.0F, 0.60F);
			RockLeeTaijutsu.sound(npc, SoundEvents.field_187539_bB, s.pos, 0.70F, 1.40F);
			RockLeeTaijutsu.burstAt(npc, 53, s.pos.func_72441_c(0, 0.6D, 0),
					s.dir.func_186678_a(-1.0D), 1.80F, 7);
			shake(npc, s.pos, 24.0D, 0.90F, 8);
		}

		// impactNight sets impactAge, so flight runs on the launch tick and every tick after it
		// until impact.
		if (s.impactAge < 0) {
			flyNight(npc, s, target, elapsed);
			return;
		}

		// ---- recoil: the body moves back from the impact point and settles ----
		int since = elapsed - s.impactAge;
		// Runs once, on the tick after impact, for a player that was hit and is moving slower than
		// 0.5 blocks per tick horizontally (squared speed below 0.25); that player is pushed
		// again.
		if (since == 1 && s.hit && target instanceof ServerPlayerEntity) {
			// Repeat the push for a hit player that barely moved.
			Vector3d motion = target.func_213322_ci();
			if (motion.field_72450_a * motion.field_72450_a + motion.field_72449_c * motion.field_72449_c < 0.25D) {
				push(target, s.dir, 2.60D, 0.75D);
			}
		}
		// Element 0 is the distance back along the flat kick direction and element 1 is added to
		// the height.
		double[] offset = MightGuyEighthGateMath.recoilOffset(since);
		Vector3d flat = new Vector3d(s.dir.field_72450_a, 0, s.dir.field_72449_c);
		flat = flat.func_189985_c() < 1.0E-6D ? Vector3d.field_186680_a : flat.func_72432_b();
		Vector3d at = s.recoilFrom.func_178788_d(flat.func_186678_a(offset[0]));
		// The floor is searched from the impact height, not from the recoiled position's height.
		Vector3d floor = NpcSubstitutionReaction.groundAt(world, at.field_72450_a, s.recoilFrom.field_72448_b,
				at.field_72449_c);
		// With no floor found, the descent targets 8 blocks below the current point.
		double groundY = floor == null ? at.field_72448_b - 8.0D : floor.field_72448_b;
		// Descend toward the floor (at most 12 blocks), never below it.
		float progress = MathHelper.func_76131_a(since / 10.0F, 0.0F, 1.0F);
		double drop = MathHelper.func_219803_d(
				RockLeeTaijutsuMath.smootherstep(progress),
				s.recoilFrom.field_72448_b, Math.max(groundY, s.recoilFrom.field_72448_b - 12.0D)) + offset[1];
		s.pos = new Vector3d(at.field_72450_a, Math.max(groundY, drop), at.field_72449_c);
		place(npc, s.pos, s.yaw);
		// Ten ticks after impact the recoil ends with landed set to true.
		if (since >= 10) {
			endNight(npc, s, true);
		}
	}

	/** The kick's end point: short of the target centre along the approach line,
	 * lowered to kicking-foot height. */
	private static Vector3d kickAim(Vector3d centre,
									@Nullable LivingEntity target, Vector3d from) {
		// Two numbers match footOf: the retreat includes footOf's 0.75 forward reach, and 0.82 is
		// its foot height. The foot then ends at the target's centre height, just short of its
		// side. With centre (10, 65, 0), start (0, 64, 0) and width 0.6, retreat is 1.15 and the
		// aim is (8.85, 64.18, 0).
		double dx = centre.field_72450_a - from.field_72450_a;
		double dz = centre.field_72449_c - from.field_72449_c;
		double flat = Math.max(0.001D, Math.sqrt(dx * dx + dz * dz));
		double retreat = 0.75D + (target == null ? 0.30D : target.func_213311_cf() * 0.5D + 0.1D);
		return new Vector3d(centre.field_72450_a - dx / flat * retreat,
				centre.field_72448_b - 0.82D, centre.field_72449_c - dz / flat * retreat);
	}

	/** Straight flight toward the aim, at most 3.2 blocks per tick. */
	private static void flyNight(ShinobiNpcEntity.CustomEntity npc, NightKick s,
								 @Nullable LivingEntity target, int elapsed) {
		// The aim is recomputed every tick, so the kick follows a target that moves during flight.
		Vector3d aim = kickAim(s.lastTarget, target, s.pos);
		Vector3d path = aim.func_178788_d(s.pos);
		double remaining = path.func_72433_c();
		Vector3d step = remaining <= 3.2D || remaining < 1.0E-4D
				? path : path.func_186678_a(3.2D / remaining);
		Vector3d before = s.pos;
		s.pos = s.pos.func_178787_e(step);
		// Facing and direction keep their previous values once the body sits on the aim.
		if (remaining > 0.001D) {
			s.yaw = RockLeeTaijutsu.yawToward(before, aim);
			s.dir = path.func_72432_b();
		}
		place(npc, s.pos, s.yaw);

		// The launch tick counts as flown 0, so a forced impact happens no later than tick 39.
		int flown = elapsed - 30;
		// The small margin above 3.2 treats a final full-length step as an arrival.
		boolean arrived = remaining <= 3.201D;
		// Contact is tested along the segment the foot swept this tick, so a 3.2-block step cannot
		// jump past the target.
		boolean contact = target != null
				&& segmentDistance(footOf(before, s.dir), footOf(s.pos, s.dir), target)
				<= 1.10D + target.func_213311_cf() * 0.5D;
		if (arrived || contact || flown >= 9) {
			impactNight(npc, s, target, elapsed);
		}
	}

	/** The kicking foot's world position for a body at [feet] facing [dir]. */
	private static Vector3d footOf(Vector3d feet, Vector3d dir) {
		Vector3d flat = new Vector3d(dir.field_72450_a, 0, dir.field_72449_c);
		flat = flat.func_189985_c() < 1.0E-6D ? Vector3d.field_186680_a : flat.func_72432_b();
		return feet.func_178787_e(flat.func_186678_a(0.75D)).func_72441_c(0, 0.82D, 0);
	}

	private static void impactNight(ShinobiNpcEntity.CustomEntity npc, NightKick s,
									@Nullable LivingEntity target, int elapsed) {
		ServerWorld world = (ServerWorld) npc.field_70170_p;
		// Setting impactAge moves the next tick into the recoil branch.
		s.impactAge = elapsed;
		s.recoilFrom = s.pos;
		Vector3d foot = footOf(s.pos, s.dir);
		// The target only counts as hit when the foot actually reaches it.
		boolean reached = target != null && target.func_70089_S()
				&& segmentDistance(foot.func_178788_d(s.dir.func_186678_a(1.0D)),
				foot.func_178787_e(s.dir.func_186678_a(1.50D)), target)
				<= 2.2D + target.func_213311_cf() * 0.5D;
		// On a hit, the impact point is the target's surface facing the kicker; on a miss, it is
		// the foot.
		Vector3d contact = reached ? centre(target).func_178788_d(
				s.dir.func_186678_a(target.func_213311_cf() * 0.5D)) : foot;
		if (s.body != null) s.body.impact(elapsed, contact);
		FxEntity.spawn(npc, FxEntity.KIND_IMPACT, 0, contact, contact.func_178787_e(s.dir), 1.0F);

		if (reached) {
			s.hit = true;
			// Players get a separate damage formula that also uses their maximum health.
			float damage = MightGuyEighthGateMath.nightGuyDamage(
					NpcJutsuCaster.levelScale(npc));
			if (target instanceof PlayerEntity) {
				damage = MightGuyEighthGateMath.nightGuyDamageOnPlayer(
						NpcJutsuCaster.levelScale(npc),
						target.func_110138_aP());
			}
			// Interrupts any item use before the strike.
			if (target.func_184587_cr()) target.func_184602_cy();
			if (RockLeeTaijutsu.canHit(npc, target)) {
				strike(npc, target, damage);
			}
			// The push applies even when canHit refused the damage.
			push(target, s.dir, 2.60D, 0.75D);
			// Splash along the kick line (a quarter of the damage).
			AxisAlignedBB box = new AxisAlignedBB(contact,
					contact.func_178787_e(s.dir.func_186678_a(8.0D))).func_186662_g(2.5D);
			for (LivingEntity other : MultipartCombatTargets
					.livingEntities(world, box, living -> living != npc && living != target
							&& living.func_70089_S())) {
				if (segmentDistance(contact, contact.func_178787_e(s.dir.func_186678_a(8.0D)), other)
						<= 1.60D + other.func_213311_cf() * 0.5D
						&& RockLeeTaijutsu.canHit(npc, other)) {
					strike(npc, other, damage * 0.25F);
					push(other, s.dir, 1.30D, 0.44999999999999996D);
				}
			}
		}
		// Ground burst when the impact is close above the floor.
		Vector3d floor = NpcSubstitutionReaction.groundAt(world, contact.field_72450_a, contact.field_72448_b,
				contact.field_72449_c);
		// The ground burst needs a floor less than 3 blocks below the impact point.
		if (floor != null && contact.field_72448_b - floor.field_72448_b < 3.0D) {
			GroundBursts.Request
					.at(world, floor).profile(0)
					.strength(1.50F).bias(s.dir).privacy(npc).spawn();
		}
		// Strength 2 is already the cap that shake() applies.
		shake(npc, contact, 48.0D, 2.0F, 18);
		sound(npc, BLAST_SOUND, contact, 1.0F, 0.80F);
		sound(npc, BURST_SOUND, contact, 0.90F, 0.60F);
		sound(npc, BOOM_SOUND, contact, 1.0F, 0.55F);
		RockLeeTaijutsu.sound(npc, SoundEvents.field_187721_dT, contact, 1.0F, 0.50F);
		RockLeeTaijutsu.burstAt(npc, 53, contact, s.dir, 2.40F, 7);
	}

	private static void endNight(ShinobiNpcEntity.CustomEntity npc, NightKick s, boolean landed) {
		KICKS.remove(npc);
		if (s.body != null && s.body.func_70089_S()) s.body.end();
		release(npc, s.restoreAi);
		// The collapse needs a live NPC and a kick that actually launched; a run cut short during
		// the wind-up skips it.
		if (npc.func_70089_S() && (landed || s.launch != null)) {
			MightGuyGates.collapse(npc, 100, 1.50F);
			sound(npc, SIZZLE_SOUND, npc.func_213303_ch().func_72441_c(0, 1.0D, 0), 0.90F, 0.60F);
		}
		// A cooldown of at least 100 applies however the kick ended.
		npc.setCastCooldown(Math.max(npc.getCastCooldown(), 100));
	}

	private static void release(ShinobiNpcEntity.CustomEntity npc, boolean restoreAi) {
		// Fall distance and motion are cleared, and 80 ticks of fall protection start, because the
		// run moved the NPC without normal physics.
		if (restoreAi && npc.func_70089_S()) npc.func_94061_f(false);
		npc.field_70143_R = 0.0F;
		npc.func_213317_d(Vector3d.field_186680_a);
		FALL_SAFE.put(npc, npc.field_70170_p.func_82737_E() + 80L);
	}

	// ==================================================================
	// Damage, displacement, shake, FX
	// ==================================================================

	/** Deals the technique's damage with hurt-resistance cleared so consecutive hits
	 * land; the previous value is restored when the hit does not land. */
	private static boolean strike(ShinobiNpcEntity.CustomEntity npc,
								  LivingEntity victim, float damage) {
		// The hurt resistance is saved so that an attack which does not land leaves the victim's
		// resistance as it was.
		int savedInvulnerability = victim.field_70172_ad;
		victim.field_70172_ad = 0;
		// The flag lets onLivingAttack tell this damage apart from the NPC's ordinary attacks; the
		// finally block clears it even if the attack throws.
		applyingStrike = true;
		boolean landed;
		try {
			landed = ShinobiDamageFeedbackAttribution.attack(npc, victim,
					DamageSource.func_76358_a(npc), damage);
		} finally {
			applyingStrike = false;
		}
		if (!landed) victim.field_70172_ad = savedInvulnerability;
		return landed;
	}

	/** Sets the victim's velocity along the flat direction plus lift, keeping a fifth
	 * of its horizontal motion, and syncs it to a player. With no horizontal direction
	 * only the lift applies. */
	static void push(LivingEntity victim, Vector3d dir,
					 double horizontal, double vertical) {
		// Only the flat part of dir is used. For motion (1, 0, 0), dir (0, 0.5, 1), horizontal 2.6
		// and vertical 0.75, the result is (0.2, 0.75, 2.6); any existing vertical motion is
		// dropped.
		Vector3d flat = new Vector3d(dir.field_72450_a, 0, dir.field_72449_c);
		flat = flat.func_189985_c() < 1.0E-6D ? Vector3d.field_186680_a : flat.func_72432_b();
		Vector3d carried = victim.func_213322_ci().func_216372_d(0.20D, 0.0D, 0.20D);
		victim.func_213317_d(carried.func_72441_c(flat.field_72450_a * horizontal, vertical,
				flat.field_72449_c * horizontal));
		victim.field_70133_I = true;
		victim.field_70160_al = true;
		// Players move on their own client, so the new velocity is also sent to them directly as a
		// velocity packet.
		if (victim instanceof ServerPlayerEntity
				&& ((ServerPlayerEntity) victim).field_71135_a != null) {
			((ServerPlayerEntity) victim).field_71135_a.func_147359_a(
					new SEntityVelocityPacket(victim));
		}
	}

	/** Shortest distance between the segment and the victim's vertical body segment. */
	static double segmentDistance(Vector3d from, Vector3d to,
								  LivingEntity victim) {
		// The body segment runs from 0.15 above the feet to 0.15 below the top, and never lower
		// than 0.15, so even very short entities get a segment.
		Vector3d feet = victim.func_213303_ch();
		return FangOverFangDrill.segmentDistance(from, to,
				feet.func_72441_c(0, 0.15D, 0),
				feet.func_72441_c(0, Math.max(0.15D, victim.func_213302_cg() - 0.15D), 0));
	}

	private static Vector3d centre(LivingEntity body) {
		return body.func_213303_ch().func_72441_c(0, body.func_213302_cg() * 0.5D, 0);
	}

	/** A body-local point (right/up/forward) rotated by [yaw]. */
	static Vector3d bodyPoint(Vector3d feet, float yaw, double[] local) {
		// At yaw 0 forward is (0, 0, 1) and right is (-1, 0, 0), so local {0.3, 1.2, 0.5} gives
		// feet + (-0.3, 1.2, 0.5).
		double r = Math.toRadians(yaw);
		double fx = -Math.sin(r);
		double fz = Math.cos(r);
		double rx = -fz;
		double rz = fx;
		return new Vector3d(feet.field_72450_a + rx * local[0] + fx * local[2],
				feet.field_72448_b + local[1],
				feet.field_72449_c + rz * local[0] + fz * local[2]);
	}

	/** Hard placement: position and facing are set directly, motion is cleared. */
	private static void place(ShinobiNpcEntity.CustomEntity npc, Vector3d at, float yaw) {
		// All three yaw fields are set together, so head and body face the same way on the same
		// tick.
		npc.func_70107_b(at.field_72450_a, at.field_72448_b, at.field_72449_c);
		npc.func_213317_d(Vector3d.field_186680_a);
		npc.field_70143_R = 0.0F;
		npc.field_70160_al = true;
		npc.field_70177_z = yaw;
		npc.field_70759_as = yaw;
		npc.field_70761_aq = yaw;
	}

	/** The living entity with this id in this world, or null when absent or dead. */
	@Nullable
	private static LivingEntity resolve(ServerWorld world, UUID id) {
		// Also requires the entity to be in this world, so a target that changed worlds counts as
		// gone.
		Entity entity = world.func_217461_a(id);
		return entity instanceof LivingEntity
				&& entity.func_70089_S() && entity.field_70170_p == world
				? (LivingEntity) entity : null;
	}

	/** Camera shake for the encounter's viewers, strength capped at 2. */
	private static void shake(ShinobiNpcEntity.CustomEntity npc, Vector3d at, double maxRange,
							  float strength, int ticks) {
		// One seed per call, combined with each viewer's id, so every viewer's shake differs while
		// staying tied to this event.
		int seed = npc.func_70681_au().nextInt();
		for (ServerPlayerEntity viewer : NpcEncounterBossBars.viewers(npc)) {
			JutsuCameraShake.sendTo(npc.field_70170_p, viewer, at, maxRange,
					Math.min(strength, 2.0F), ticks, seed ^ viewer.func_145782_y());
		}
	}

	/** Plays a mod sound by id; skipped when it is not registered. */
	private static void sound(LivingEntity npc, ResourceLocation id,
							  Vector3d at, float volume, float pitch) {
		// A missing registration makes the call do nothing, so a sound id missing from the mod's
		// registry does not break the technique.
		SoundEvent sound = IceeramenModElements.sounds.get(id);
		if (sound != null) {
			RockLeeTaijutsu.sound(npc, sound, at, volume, pitch);
		}
	}

	// ==================================================================
	// Lifecycle events
	// ==================================================================

	private static boolean applyingStrike;

	@SubscribeEvent
	public static void onLivingUpdate(LivingEvent.LivingUpdateEvent event) {
		LivingEntity entity = event.getEntityLiving();
		// Client entities leave before the weak maps are read: their keys purge on every read,
		// which the client thread must not race with the server thread's writes.
		if (entity == null || entity.field_70170_p == null || entity.field_70170_p.field_72995_K) return;
		// Skips the map lookups when nothing is running.
		if (ELEPHANTS.isEmpty() && KICKS.isEmpty()) return;
		Elephant elephant = ELEPHANTS.get(entity);
		if (elephant != null) {
			// The cast matches how the maps are filled: only CustomEntity keys are ever put. The
			// punch combo is checked first, and an NPC is never in both maps.
			tickElephant((ShinobiNpcEntity.CustomEntity) entity, elephant);
			return;
		}
		NightKick kick = KICKS.get(entity);
		if (kick != null) {
			tickNight((ShinobiNpcEntity.CustomEntity) entity, kick);
		}
	}

	/** Cancels any other attack whose immediate source is an acting NPC; the
	 * technique's own strike is exempt. */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onLivingAttack(LivingAttackEvent event) {
		// Registered at the highest priority so the cancel happens before other handlers react;
		// only the immediate source is checked.
		if ((ELEPHANTS.isEmpty() && KICKS.isEmpty()) || applyingStrike || event.getSource() == null) return;
		Entity immediate = event.getSource().func_76364_f();
		if (immediate instanceof ShinobiNpcEntity.CustomEntity
				&& (ELEPHANTS.containsKey(immediate) || KICKS.containsKey(immediate))) {
			event.setCanceled(true);
		}
	}

	/** No fall damage while acting or during the grace period after release. */
	@SubscribeEvent
	public static void onLivingFall(LivingFallEvent event) {
		LivingEntity entity = event.getEntityLiving();
		// Client entities are skipped for the same reason as in onLivingUpdate.
		if (entity == null || entity.field_70170_p == null || entity.field_70170_p.field_72995_K) return;
		if (ELEPHANTS.containsKey(entity) || KICKS.containsKey(entity)) {
			event.setCanceled(true);
			return;
		}
		Long until = FALL_SAFE.get(entity);
		// The grace period includes its last tick.
		if (until != null && entity.field_70170_p.func_82737_E() <= until) {
			event.setCanceled(true);
		}
	}

	@SubscribeEvent
	public static void onWorldUnload(WorldEvent.Unload event) {
		// Only the running states for this world are dropped; the once-per-NPC record and fall
		// protection stay, and bodies are not ended here.
		if (event.getWorld() == null || event.getWorld().func_201670_d()) return;
		ELEPHANTS.keySet().removeIf(npc -> npc.field_70170_p == event.getWorld());
		KICKS.keySet().removeIf(npc -> npc.field_70170_p == event.getWorld());
	}

	@SubscribeEvent
	public static void onServerStopped(FMLServerStoppedEvent event) {
		// A server stop clears all four maps, including the once-per-NPC record.
		ELEPHANTS.clear();
		KICKS.clear();
		USED_NIGHT_GUY.clear();
		FALL_SAFE.clear();
	}

	// ==================================================================
	// Body carrier
	// ==================================================================

	/**
	 * Pose carrier that follows its owner and drives the owner's pose while a
	 * technique plays. KIND_ELEPHANT covers the Evening Elephant; KIND_NIGHT_GUY
	 * carries the launch, flight and impact data the renderer replays.
	 */
	public static final class BodyEntity extends Entity implements IEntityAdditionalSpawnData,
			JutsuCollisionTransparent, NpcEncounterPrivacy.FollowsCasterPrivacy, StoryNpcPoseDriver {

		/**
		 * Kind values are clamped into this range on start and on spawn data, so any other number
		 * becomes one of the two kinds.
		 */
		public static final int KIND_ELEPHANT = 0;
		public static final int KIND_NIGHT_GUY = 1;

		/**
		 * A hard lifetime cap on the server, also used to clamp the age a client receives in spawn
		 * data.
		 */
		static final int MAX_LIFETIME = 400;
		static final DataParameter<Integer> OWNER_ID = EntityDataManager.func_187226_a(BodyEntity.class,
				DataSerializers.field_187192_b);
		static final DataParameter<Integer> KIND = EntityDataManager.func_187226_a(BodyEntity.class,
				DataSerializers.field_187192_b);
		/**
		 * The server copies its tick count here each tick; the client raises its own age to this
		 * value.
		 */
		static final DataParameter<Integer> SERVER_AGE = EntityDataManager.func_187226_a(BodyEntity.class,
				DataSerializers.field_187192_b);
		/**
		 * Stays -1 until end(); the tick then despawns the carrier after its linger time.
		 */
		static final DataParameter<Integer> END_TICK = EntityDataManager.func_187226_a(BodyEntity.class,
				DataSerializers.field_187192_b);
		static final DataParameter<Integer> LAUNCH_TICK = EntityDataManager.func_187226_a(BodyEntity.class,
				DataSerializers.field_187192_b);
		static final DataParameter<Integer> IMPACT_TICK = EntityDataManager.func_187226_a(BodyEntity.class,
				DataSerializers.field_187192_b);
		/**
		 * The default of 6 stands until launch(); the renderer reads it before any launch happens.
		 */
		static final DataParameter<Integer> FLIGHT = EntityDataManager.func_187226_a(BodyEntity.class,
				DataSerializers.field_187192_b);
		static final DataParameter<Float> LAUNCH_X = EntityDataManager.func_187226_a(BodyEntity.class,
				DataSerializers.field_187193_c);
		static final DataParameter<Float> LAUNCH_Y = EntityDataManager.func_187226_a(BodyEntity.class,
				DataSerializers.field_187193_c);
		static final DataParameter<Float> LAUNCH_Z = EntityDataManager.func_187226_a(BodyEntity.class,
				DataSerializers.field_187193_c);
		static final DataParameter<Float> DIR_X = EntityDataManager.func_187226_a(BodyEntity.class,
				DataSerializers.field_187193_c);
		static final DataParameter<Float> DIR_Y = EntityDataManager.func_187226_a(BodyEntity.class,
				DataSerializers.field_187193_c);
		static final DataParameter<Float> DIR_Z = EntityDataManager.func_187226_a(BodyEntity.class,
				DataSerializers.field_187193_c);
		static final DataParameter<Float> IMPACT_X = EntityDataManager.func_187226_a(BodyEntity.class,
				DataSerializers.field_187193_c);
		static final DataParameter<Float> IMPACT_Y = EntityDataManager.func_187226_a(BodyEntity.class,
				DataSerializers.field_187193_c);
		static final DataParameter<Float> IMPACT_Z = EntityDataManager.func_187226_a(BodyEntity.class,
				DataSerializers.field_187193_c);

		/**
		 * Client-side factory used when the spawn packet arrives; the payload is read later in
		 * readSpawnData.
		 */
		public BodyEntity(FMLPlayMessages.SpawnEntity packet, World world) {
			this(BODY, world);
		}

		public BodyEntity(EntityType<? extends BodyEntity> entityType, World world) {
			super(entityType, world);
			// Both constructors set the same flags, so client and server copies ignore physics
			// alike.
			this.field_70145_X = true;
			this.func_189654_d(true);
			this.field_70158_ak = true;
		}

		/** Server only: creates the carrier at the owner's centre and adds it to the world. */
		@Nullable
		static BodyEntity start(LivingEntity owner, int kind) {
			if (owner == null || owner.field_70170_p == null || owner.field_70170_p.field_72995_K) return null;
			BodyEntity body = new BodyEntity(BODY, owner.field_70170_p);
			body.field_70180_af.func_187227_b(OWNER_ID, owner.func_145782_y());
			body.field_70180_af.func_187227_b(KIND, MathHelper.func_76125_a(kind, KIND_ELEPHANT, KIND_NIGHT_GUY));
			// The carrier starts at the owner's centre, the same point the tick keeps it on.
			body.func_70107_b(owner.func_226277_ct_(),
					owner.func_226278_cu_() + owner.func_213302_cg() * 0.5D, owner.func_226281_cx_());
			// Returns null when the world does not add the entity; callers keep a null body.
			return owner.field_70170_p.func_217376_c(body) ? body : null;
		}

		@Override
		protected void func_70088_a() {
			this.field_70180_af.func_187214_a(OWNER_ID, -1);
			this.field_70180_af.func_187214_a(KIND, KIND_ELEPHANT);
			this.field_70180_af.func_187214_a(SERVER_AGE, 0);
			this.field_70180_af.func_187214_a(END_TICK, -1);
			this.field_70180_af.func_187214_a(LAUNCH_TICK, -1);
			this.field_70180_af.func_187214_a(IMPACT_TICK, -1);
			this.field_70180_af.func_187214_a(FLIGHT, 6);
			this.field_70180_af.func_187214_a(LAUNCH_X, 0.0F);
			this.field_70180_af.func_187214_a(LAUNCH_Y, 0.0F);
			this.field_70180_af.func_187214_a(LAUNCH_Z, 0.0F);
			this.field_70180_af.func_187214_a(DIR_X, 0.0F);
			this.field_70180_af.func_187214_a(DIR_Y, 0.0F);
			this.field_70180_af.func_187214_a(DIR_Z, 1.0F);
			this.field_70180_af.func_187214_a(IMPACT_X, 0.0F);
			this.field_70180_af.func_187214_a(IMPACT_Y, 0.0F);
			this.field_70180_af.func_187214_a(IMPACT_Z, 0.0F);
		}

		/** Records the launch point, direction and planned flight for the renderer. */
		void launch(int tick, Vector3d at, Vector3d dir, int flight) {
			// Stored as floats in synced data, so the client sees the launch point rounded to
			// float precision.
			this.field_70180_af.func_187227_b(LAUNCH_X, (float) at.field_72450_a);
			this.field_70180_af.func_187227_b(LAUNCH_Y, (float) at.field_72448_b);
			this.field_70180_af.func_187227_b(LAUNCH_Z, (float) at.field_72449_c);
			this.field_70180_af.func_187227_b(DIR_X, (float) dir.field_72450_a);
			this.field_70180_af.func_187227_b(DIR_Y, (float) dir.field_72448_b);
			this.field_70180_af.func_187227_b(DIR_Z, (float) dir.field_72449_c);
			this.field_70180_af.func_187227_b(FLIGHT, flight);
			this.field_70180_af.func_187227_b(LAUNCH_TICK, tick);
		}

		void impact(int tick, Vector3d at) {
			this.field_70180_af.func_187227_b(IMPACT_X, (float) at.field_72450_a);
			this.field_70180_af.func_187227_b(IMPACT_Y, (float) at.field_72448_b);
			this.field_70180_af.func_187227_b(IMPACT_Z, (float) at.field_72449_c);
			// The flight becomes the actual ticks from launch to impact.
			int launch = getLaunchTick();
			if (launch >= 0) {
				this.field_70180_af.func_187227_b(FLIGHT, Math.max(1, tick - launch));
			}
			this.field_70180_af.func_187227_b(IMPACT_TICK, tick);
		}

		void end() {
			// Only the first end is recorded and only on the server, so a later call cannot push
			// the fade out.
			if (!this.field_70170_p.field_72995_K && getEndTick() < 0) {
				this.field_70180_af.func_187227_b(END_TICK, this.field_70173_aa);
			}
		}

		public int getKind() {
			return this.field_70180_af.func_187225_a(KIND).intValue();
		}

		public int getOwnerId() {
			return this.field_70180_af.func_187225_a(OWNER_ID).intValue();
		}

		public int getEndTick() {
			return this.field_70180_af.func_187225_a(END_TICK).intValue();
		}

		public int getLaunchTick() {
			return this.field_70180_af.func_187225_a(LAUNCH_TICK).intValue();
		}

		public int getImpactTick() {
			return this.field_70180_af.func_187225_a(IMPACT_TICK).intValue();
		}

		public int getFlight() {
			return this.field_70180_af.func_187225_a(FLIGHT).intValue();
		}

		public Vector3d getLaunch() {
			return new Vector3d(this.field_70180_af.func_187225_a(LAUNCH_X).floatValue(),
					this.field_70180_af.func_187225_a(LAUNCH_Y).floatValue(),
					this.field_70180_af.func_187225_a(LAUNCH_Z).floatValue());
		}

		public Vector3d getDirection() {
			Vector3d dir = new Vector3d(this.field_70180_af.func_187225_a(DIR_X).floatValue(),
					this.field_70180_af.func_187225_a(DIR_Y).floatValue(),
					this.field_70180_af.func_187225_a(DIR_Z).floatValue());
			// A zero direction falls back to +Z, the same default as the synced data.
			return dir.func_189985_c() < 1.0E-6D ? new Vector3d(0, 0, 1) : dir.func_72432_b();
		}

		public Vector3d getImpact() {
			return new Vector3d(this.field_70180_af.func_187225_a(IMPACT_X).floatValue(),
					this.field_70180_af.func_187225_a(IMPACT_Y).floatValue(),
					this.field_70180_af.func_187225_a(IMPACT_Z).floatValue());
		}

		@Nullable
		public LivingEntity getOwnerEntity() {
			// The owner is found by numeric id in the carrier's own world and is null when it is
			// not loaded or not living.
			Entity entity = this.field_70170_p.func_73045_a(this.field_70180_af.func_187225_a(OWNER_ID).intValue());
			return entity instanceof LivingEntity
					? (LivingEntity) entity : null;
		}

		/** The owner's pose rig at [ageTicks]; null hands the pose back. */
		@Nullable
		@Override
		public float[] storyPoseRig(float ageTicks) {
			int end = getEndTick();
			float[] rig;
			if (getKind() == KIND_ELEPHANT) {
				// The punch combo pose ends at age 58, shortly after the combo's own tick-56 end.
				if (ageTicks > 58.0F) return null;
				rig = MightGuyEighthGateMath.eveningElephantRig(ageTicks);
			} else {
				// Without an impact past the planned flight, hold the last flight pose.
				int flight = getFlight();
				// The pose is released only when the age is past the full move plus 4 and more
				// than 6 ticks past the recorded end; either condition alone keeps it.
				if (ageTicks > MightGuyEighthGateMath.nightGuyTotalTicks(flight) + 4
						&& end >= 0 && ageTicks > end + 6) return null;
				// After the planned flight with no impact recorded, the pose holds the frame at
				// the end of the flight instead of going on into the recoil.
				boolean airborne = getImpactTick() < 0
						&& ageTicks > 30 + flight;
				rig = airborne ? MightGuyEighthGateMath.nightGuyRig(
						30 + flight, flight)
						: MightGuyEighthGateMath.nightGuyRig(ageTicks, flight);
			}
			if (end >= 0) {
				// Fade out over five ticks after the end.
				float out = 1.0F - RockLeeTaijutsuMath.smootherstep(MathHelper.func_76131_a(
								(ageTicks - end) / 5.0F, 0.0F, 1.0F));
				rig[0] = Math.min(rig[0], out);
			}
			// Returns null once the faded value is near zero, except during the first 4 ticks.
			return rig[0] <= 0.001F && ageTicks > 4.0F ? null : rig;
		}

		@Override
		public void func_70071_h_() {
			super.func_70071_h_();
			// Motion is cleared each tick so the carrier only moves by following its owner.
			this.func_213317_d(Vector3d.field_186680_a);
			LivingEntity owner = getOwnerEntity();
			// Follow the owner's centre every tick.
			if (owner != null) {
				this.func_70107_b(owner.func_226277_ct_(),
						owner.func_226278_cu_() + owner.func_213302_cg() * 0.5D, owner.func_226281_cx_());
			}
			if (this.field_70170_p.field_72995_K) {
				// The client never runs behind the server's age.
				this.field_70173_aa = Math.max(this.field_70173_aa,
						this.field_70180_af.func_187225_a(SERVER_AGE).intValue());
				if (owner != null) {
					// The renderer hook runs only on a physical client, and only while the owner
					// is known.
					DistExecutor.unsafeRunWhenOn(
							Dist.CLIENT,
							() -> () -> MightGuyEighthGateRenderer.tickClient(this));
				}
				return;
			}
			this.field_70180_af.func_187227_b(SERVER_AGE, this.field_70173_aa);
			int end = getEndTick();
			// After the end a Night Guy carrier lingers 160 ticks and a punch combo carrier 8. A
			// kick that ended at age 50 despawns after age 210.
			int linger = getKind() == KIND_NIGHT_GUY ? 160 : 8;
			// The carrier also despawns as soon as its owner is missing, dead, removed or in
			// another world, or once it passes the lifetime cap.
			if (owner == null || !owner.func_70089_S() || owner.field_70128_L
					|| owner.field_70170_p != this.field_70170_p || this.field_70173_aa > MAX_LIFETIME
					|| end >= 0 && this.field_70173_aa > end + linger) {
				this.func_70106_y();
			}
		}

		@Override
		public boolean func_70112_a(double distance) {
			// The argument is a squared distance, so this renders out to 160 blocks.
			return distance < 160.0D * 160.0D;
		}

		@Override
		@Nullable
		public Entity privacyCaster() {
			// Visibility follows the casting NPC's encounter privacy; other owners give null.
			LivingEntity owner = getOwnerEntity();
			return owner instanceof ShinobiNpcEntity.CustomEntity ? owner : null;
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
		protected void func_70037_a(CompoundNBT compound) {
			// A carrier loaded from disk removes itself, and the writeUnlessRemoved override below
			// keeps it from being saved at all.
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
			// Uses Forge's spawn packet so that writeSpawnData and readSpawnData carry the extra
			// payload.
			return NetworkHooks.getEntitySpawningPacket(this);
		}

		@Override
		public void writeSpawnData(PacketBuffer buffer) {
			// Writes owner, kind and age as varints; readSpawnData reads them back in the same
			// order.
			buffer.func_150787_b(this.field_70180_af.func_187225_a(OWNER_ID).intValue());
			buffer.func_150787_b(this.field_70180_af.func_187225_a(KIND).intValue());
			buffer.func_150787_b(this.field_70173_aa);
		}

		@Override
		public void readSpawnData(PacketBuffer buffer) {
			// The payload must be present and fully consumed; the kind and age are clamped in case
			// the values are out of range.
			StrictPacketValidator.requirePayload(buffer, "Eighth Gate body spawn data");
			this.field_70180_af.func_187227_b(OWNER_ID, buffer.func_150792_a());
			this.field_70180_af.func_187227_b(KIND, MathHelper.func_76125_a(buffer.func_150792_a(),
					KIND_ELEPHANT, KIND_NIGHT_GUY));
			this.field_70173_aa = MathHelper.func_76125_a(buffer.func_150792_a(), 0, MAX_LIFETIME);
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Eighth Gate body spawn data");
		}
	}

	/**
	 * Short-lived technique FX:
	 *   KIND_PILLAR   — a pillar between two points, sized and indexed per punch;
	 *   KIND_KICKOFF  — a kick-off puff at a foot position;
	 *   KIND_IMPACT   — the Night Guy impact burst.
	 * Spawned on the server; the owner id travels in the spawn data.
	 */
	public static final class FxEntity extends Entity implements IEntityAdditionalSpawnData,
			JutsuCollisionTransparent, NpcEncounterPrivacy.FollowsCasterPrivacy {

		public static final int KIND_PILLAR = 0;
		public static final int KIND_KICKOFF = 1;
		public static final int KIND_IMPACT = 2;

		/**
		 * A second cap over lifetime(), which is never more than 34 here.
		 */
		static final int MAX_LIFETIME = 60;

		/**
		 * These fields are not synced; they reach the client only in the spawn payload and stay
		 * fixed for the entity's life.
		 */
		private int kind;
		private int index;
		private int ownerId = -1;
		private float size = 1.0F;
		private Vector3d from = Vector3d.field_186680_a;
		private Vector3d to = Vector3d.field_186680_a;

		public FxEntity(FMLPlayMessages.SpawnEntity packet, World world) {
			this(FX, world);
		}

		public FxEntity(EntityType<? extends FxEntity> entityType, World world) {
			super(entityType, world);
			this.field_70145_X = true;
			this.func_189654_d(true);
			this.field_70158_ak = true;
		}

		@Nullable
		static FxEntity spawn(ShinobiNpcEntity.CustomEntity owner, int kind, int index,
							  Vector3d from, Vector3d to, float size) {
			if (owner == null || !(owner.field_70170_p instanceof ServerWorld)) return null;
			FxEntity fx = new FxEntity(FX, owner.field_70170_p);
			// Kind, index and size are clamped here as well as in readSpawnData, so both sides
			// agree on the ranges.
			fx.kind = MathHelper.func_76125_a(kind, KIND_PILLAR, KIND_IMPACT);
			fx.index = MathHelper.func_76125_a(index, 0, 4);
			fx.ownerId = owner.func_145782_y();
			fx.size = MathHelper.func_76131_a(size, 0.10F, 8.0F);
			fx.from = from;
			fx.to = to;
			// The entity sits at 'from'; the renderer uses from and to for the pillar's span.
			fx.func_70107_b(from.field_72450_a, from.field_72448_b, from.field_72449_c);
			return owner.field_70170_p.func_217376_c(fx) ? fx : null;
		}

		public int getKind() {
			return kind;
		}

		public int getIndex() {
			return index;
		}

		public float getSize() {
			return size;
		}

		public Vector3d getFrom() {
			return from;
		}

		public Vector3d getTo() {
			return to;
		}

		/** Ticks each effect kind stays alive. */
		public int lifetime() {
			// Any kind other than pillar or kick-off, which here means impact, lives 34 ticks.
			switch (kind) {
				case KIND_PILLAR:
					return 28;
				case KIND_KICKOFF:
					return 14;
				default:
					return 34;
			}
		}

		@Override
		protected void func_70088_a() {
		}

		@Override
		public void func_70071_h_() {
			super.func_70071_h_();
			this.func_213317_d(Vector3d.field_186680_a);
			// Removal happens on the server once the age passes the lifetime, so a pillar goes at
			// age 29.
			if (!this.field_70170_p.field_72995_K && (this.field_70173_aa > lifetime()
					|| this.field_70173_aa > MAX_LIFETIME)) {
				this.func_70106_y();
			}
		}

		@Override
		public boolean func_70112_a(double distance) {
			return distance < 160.0D * 160.0D;
		}

		@Override
		@Nullable
		public Entity privacyCaster() {
			Entity owner = this.field_70170_p.func_73045_a(ownerId);
			return owner instanceof ShinobiNpcEntity.CustomEntity ? owner : null;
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
			// Field order here must match readSpawnData exactly; the age goes last.
			buffer.func_150787_b(kind);
			buffer.func_150787_b(index);
			buffer.func_150787_b(ownerId);
			buffer.writeFloat(size);
			buffer.writeDouble(from.field_72450_a);
			buffer.writeDouble(from.field_72448_b);
			buffer.writeDouble(from.field_72449_c);
			buffer.writeDouble(to.field_72450_a);
			buffer.writeDouble(to.field_72448_b);
			buffer.writeDouble(to.field_72449_c);
			buffer.func_150787_b(this.field_70173_aa);
		}

		@Override
		public void readSpawnData(PacketBuffer buffer) {
			StrictPacketValidator.requirePayload(buffer, "Eighth Gate fx spawn data");
			// Out-of-range kind, index, size and age are clamped rather than rejected.
			kind = MathHelper.func_76125_a(buffer.func_150792_a(), KIND_PILLAR, KIND_IMPACT);
			index = MathHelper.func_76125_a(buffer.func_150792_a(), 0, 4);
			ownerId = buffer.func_150792_a();
			size = MathHelper.func_76131_a(buffer.readFloat(), 0.10F, 8.0F);
			from = new Vector3d(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
			to = new Vector3d(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
			this.field_70173_aa = MathHelper.func_76125_a(buffer.func_150792_a(), 0, MAX_LIFETIME);
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Eighth Gate fx spawn data");
		}
	}
}
