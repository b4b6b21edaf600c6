package net.mcreator.iceeramen.systems.jutsu;

import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.integration.EpicFightNpcAnimationBridge;
import net.mcreator.iceeramen.systems.missions.NpcCombatPhase;
import net.mcreator.iceeramen.systems.missions.NpcCombatProfile;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightArena;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightRuntime;
import net.mcreator.iceeramen.systems.missions.fight.NpcSubstitutionReaction;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Server-side retreat glide for NPCs whose scripted fight phase carries this kit. Nothing here
 * runs on the client.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class TemariFanGlide {

	/**
	 * hasKit only passes while the current scripted phase's loadout contains this exact string.
	 */
	public static final String ID = "npc_fan_glide";

	/* ── Tuning ────────────────────────────────────────────────────────── */

	// Yaw offsets (degrees) from the direction away from the target, tried in order.
	static final int[] TRY_ANGLES = {0, 30, -30, 55, -55, 85, -85, 120, -120};

	// Landing distances (blocks) tried for each angle, farthest first.
	static final double[] TRY_DISTANCES = {15.0, 12.5, 10.0, 9.0};

	/* ── Per-NPC state (server) ────────────────────────────────────────── */

	static final class State {
		/**
		 * World game time before which no new glide may start. start sets it 200 ticks ahead.
		 */
		long readyAt;
		/**
		 * Consecutive ticks spent inside the retreat range. It resets to 0 whenever the NPC is
		 * outside the range or has no valid target.
		 */
		int insideTicks;
		@Nullable Glide glide;
	}

	static final class Glide {
		final long start;
		final Vector3d from;
		final Vector3d to;
		final float yaw;
		/**
		 * Kept so finish can end the pose effect when the glide stops.
		 */
		@Nullable TemariFanFx.FxEntity pose;

		Glide(long start, Vector3d from, Vector3d to, float yaw) {
			this.start = start;
			this.from = from;
			this.to = to;
			this.yaw = yaw;
		}
	}

	/**
	 * Weak keys let an NPC's state be collected once nothing else references the entity.
	 */
	private static final Map<ShinobiNpcEntity.CustomEntity, State> STATES = new WeakHashMap<>();

	private TemariFanGlide() {
	}

	/**
	 * Creates the state on first use, so later lookups always get the same instance.
	 */
	private static State state(ShinobiNpcEntity.CustomEntity npc) {
		State s = STATES.get(npc);
		if (s == null) {
			s = new State();
			STATES.put(npc, s);
		}
		return s;
	}

	/* ── Public gates ──────────────────────────────────────────────────── */

	public static boolean hasKit(@Nullable ShinobiNpcEntity.CustomEntity npc) {
		// A dead or removed NPC, or one outside a live fight, never has the kit.
		if (npc == null || !npc.func_70089_S() || npc.field_70128_L
				|| !NpcFightRuntime.isFightLive(npc))
			return false;
		NpcCombatPhase phase = NpcFightRuntime.scriptedPhase(npc);
		return phase != null && phase.getLoadout().contains(ID);
	}

	/** A glide owns the NPC body until it lands. */
	public static boolean isGliding(@Nullable Entity entity) {
		if (!(entity instanceof ShinobiNpcEntity.CustomEntity))
			return false;
		State s = STATES.get(entity);
		return s != null && s.glide != null;
	}

	/** Used by TemariFanKit.ownsTick: the NPC's tick is owned while a glide is in progress. */
	public static boolean ownsTick(ShinobiNpcEntity.CustomEntity npc) {
		return isGliding(npc);
	}

	/** Landing point of the current glide, or null when not gliding. */
	@Nullable
	public static Vector3d landing(@Nullable ShinobiNpcEntity.CustomEntity npc) {
		State s = npc == null ? null : STATES.get(npc);
		return (s == null || s.glide == null) ? null : s.glide.to;
	}

	/* ── Decision / cast ───────────────────────────────────────────────── */

	/**
	 * Distance to the target below which the NPC wants to retreat: the profile's
	 * retreat range (at least 4, default 6), raised to the range floor minus one.
	 */
	static double retreatRange(ShinobiNpcEntity.CustomEntity npc) {
		NpcCombatProfile profile = NpcFightRuntime.profile(npc);
		double leash = profile == null ? 6.0 : Math.max(profile.getRetreatInsideRange(), 4.0);
		return Math.max(leash, TemariRangeReading.floor(npc, leash) - 1.0);
	}

	private static boolean ready(ShinobiNpcEntity.CustomEntity npc, State state) {
		// All of these must hold: cooldown elapsed, not already gliding or swinging, on the
		// ground, not stunned or rooted, and not riding.
		return npc.field_70170_p.func_82737_E() >= state.readyAt && !isGliding(npc)
				&& !TemariSickleWeasel.isSwinging(npc) && npc.func_233570_aj_()
				&& !CombatControlStatusSystem.isFullyStunned(npc)
				&& !CombatControlStatusSystem.isMovementRooted(npc) && !npc.func_184218_aH();
	}

	public static boolean canCast(@Nullable ShinobiNpcEntity.CustomEntity npc,
			@Nullable LivingEntity target) {
		if (!hasKit(npc) || target == null || !target.func_70089_S())
			return false;
		State state = state(npc);
		if (!ready(npc, state))
			return false;
		// Already outside the retreat range: no glide needed.
		if (npc.func_70068_e(target) > retreatRange(npc) * retreatRange(npc))
			return false;
		return findLanding(npc, target) != null;
	}

	public static boolean cast(@Nullable ShinobiNpcEntity.CustomEntity npc,
			@Nullable LivingEntity target) {
		if (!canCast(npc, target))
			return false;
		// The landing search runs again here, and the first candidate that passes is used.
		Vector3d landing = findLanding(npc, target);
		return landing != null && start(npc, landing);
	}

	/**
	 * A tested landing that is inside the combat arena, on solid ground within
	 * 4.5 blocks of the NPC's height, at least as far from the target as the NPC
	 * already is, and reachable along a clear glide path.
	 */
	@Nullable
	static Vector3d findLanding(ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
		// Returns null off the server, so client calls never start a glide.
		if (!(npc.field_70170_p instanceof ServerWorld))
			return null;
		ServerWorld world = (ServerWorld) npc.field_70170_p;
		float away = TemariSickleWeasel.yawTo(target, npc.func_213303_ch());
		// Angles closest to straight away are tried first, and each angle tries its farthest
		// distance first. At most 36 candidates are checked.
		for (int offset : TRY_ANGLES) {
			Vector3d dir = StoryKitVisuals.facing(away + offset);
			for (double distance : TRY_DISTANCES) {
				double x = npc.func_226277_ct_() + dir.field_72450_a * distance;
				double z = npc.func_226281_cx_() + dir.field_72449_c * distance;
				// Candidate must lie inside the fight arena with a 2-block margin.
				if (!NpcFightArena.contains(npc, x, z, 2.0))
					continue;
				Vector3d ground = NpcSubstitutionReaction.groundAt(world, x, npc.func_226278_cu_(), z);
				if (ground == null)
					continue;
				if (Math.abs(ground.field_72448_b - npc.func_226278_cu_()) > 4.5)
					continue; // height difference too large
				// Compares squared distances. A landing that would bring the NPC closer to the
				// target is rejected.
				if (target.func_213303_ch().func_72436_e(ground) < npc.func_70068_e(target))
					continue;
				if (!pathClear(world, npc, npc.func_213303_ch(), ground))
					continue;
				return ground;
			}
		}
		return null;
	}

	/**
	 * Swept collision along the glide path so the NPC never starts a flight
	 * through a wall.
	 */
	static boolean pathClear(ServerWorld world, ShinobiNpcEntity.CustomEntity npc, Vector3d from,
			Vector3d to) {
		// About two samples per block, never fewer than 8. A 15-block glide gives 30 samples, and
		// a 3-block glide gives 8.
		int samples = Math.max(8, (int) Math.ceil(from.func_72438_d(to) * 2.0));
		// Bounding box relative to the NPC's position, shrunk slightly.
		AxisAlignedBB body = npc.func_174813_aQ()
				.func_72317_d(-npc.func_226277_ct_(), -npc.func_226278_cu_(),
						-npc.func_226281_cx_())
				.func_186664_h(0.05);
		// Starts at 1, so the current position is never tested and the last sample is the landing
		// point itself.
		for (int i = 1; i <= samples; i++) {
			double[] point = TemariSickleWeaselMath.glidePoint(from.field_72450_a, from.field_72448_b,
					from.field_72449_c, to.field_72450_a, to.field_72448_b, to.field_72449_c,
					(double) i / samples);
			// Lift the final sample slightly so the landing block itself does not count as a collision.
			double swept = i == samples ? 0.02 : 0.0;
			// Fails on the first sample where the moved box would collide.
			if (!world.func_226665_a__(npc,
					body.func_72317_d(point[0], point[1] + swept, point[2])))
				return false;
		}
		return true;
	}

	static boolean start(ShinobiNpcEntity.CustomEntity npc, Vector3d landing) {
		State state = state(npc);
		long now = npc.field_70170_p.func_82737_E();
		Vector3d from = npc.func_213303_ch();
		float yaw = TemariSickleWeasel.yawTo(npc, landing);
		Glide glide = new Glide(now, from, landing, yaw);
		// The glide is stored before any effects spawn, so isGliding is already true for them.
		state.glide = glide;
		state.readyAt = now + 200L;
		state.insideTicks = 0;
		TemariWarFan.open(npc, 3);
		EpicFightNpcAnimationBridge.cancelSynchronizedAnimation(npc);
		glide.pose = TemariFanFx.spawn(npc, 0, from, yaw, 1.0F,
				4, 0);
		TemariFanFx.spawn(npc, 1, from.func_72441_c(0.0, 0.3, 0.0), yaw + 180.0F,
				3.0F, 0, 0);
		TemariSickleWeasel.sound(npc, TemariSickleWeasel.WIND_SOUND,
				from.func_72441_c(0.0, 0.5, 0.0), 0.9F, 1.5F);
		npc.func_70661_as().func_75499_g();
		// Gravity stays off until finish, so only the motion set each tick moves the NPC.
		npc.func_189654_d(true); // no gravity while gliding
		// Blocks other casts for at least 44 ticks, which is longer than the 40-tick flight.
		npc.setCastCooldown(Math.max(npc.getCastCooldown(), 44));
		NpcFightRuntime.bark(npc, "glide");
		return true;
	}

	private static void finish(ShinobiNpcEntity.CustomEntity npc, State state, boolean landed) {
		Glide glide = state.glide;
		// Cleared first so isGliding is false from here on, even if a later call here fails.
		state.glide = null;
		npc.func_189654_d(false);
		// Zeroing fall distance keeps the glide from adding fall damage.
		npc.field_70143_R = 0.0F;
		if (glide != null && glide.pose != null)
			glide.pose.end();
		// Landing effects apply only on a normal landing, not when the glide is cut short by death
		// or stun.
		if (landed && glide != null) {
			npc.func_213293_j(0.0, -0.05, 0.0);
			TemariFanFx.spawn(npc, 1, glide.to.func_72441_c(0.0, 0.25, 0.0),
					glide.yaw, 2.4F, 0, 0);
		}
		TemariWarFan.touch(npc);
	}

	/* ── Auto-engagement + flight ──────────────────────────────────────── */

	@SubscribeEvent
	public static void onLivingUpdate(LivingEvent.LivingUpdateEvent event) {
		if (!(event.getEntityLiving() instanceof ShinobiNpcEntity.CustomEntity))
			return;
		if (event.getEntityLiving().field_70170_p.field_72995_K)
			return;
		ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) event.getEntityLiving();
		State state = STATES.get(npc);
		// An active glide is ticked before the kit check, so it still finishes after the kit or
		// fight ends.
		if (state != null && state.glide != null) {
			tickGlide(npc, state, state.glide);
			return;
		}
		if (!hasKit(npc))
			return;
		if (state == null)
			state = state(npc);
		LivingEntity target = npc.func_70638_az();
		if (target == null || !target.func_70089_S() || target.field_70170_p != npc.field_70170_p) {
			state.insideTicks = 0;
			return;
		}
		double range = retreatRange(npc);
		boolean inside = npc.func_70068_e(target) < range * range;
		state.insideTicks = inside ? state.insideTicks + 1 : 0;
		if (!inside || !ready(npc, state))
			return;

		// Glide away once the NPC has stayed inside the retreat range for 24
		// ticks, or immediately when the ground behind it drops off.
		float away = TemariSickleWeasel.yawTo(target, npc.func_213303_ch());
		// Safe cast, because client worlds returned earlier.
		boolean ledge = dropBehind((ServerWorld) npc.field_70170_p, npc, away);
		if (state.insideTicks >= 24 || ledge) {
			Vector3d landing = findLanding(npc, target);
			if (landing != null)
				start(npc, landing);
		}
	}

	/**
	 * True when stepping along {@code awayYaw} reaches a drop of more than two
	 * blocks (or no floor at all) or a fluid.
	 */
	static boolean dropBehind(ServerWorld world, ShinobiNpcEntity.CustomEntity npc,
			float awayYaw) {
		Vector3d dir = StoryKitVisuals.facing(awayYaw);
		// Probes at 1.0, 1.75 and 2.5 blocks.
		for (double d = 1.0; d <= 2.5; d += 0.75) {
			double x = npc.func_226277_ct_() + dir.field_72450_a * d;
			double z = npc.func_226281_cx_() + dir.field_72449_c * d;
			double floor = TemariSickleWeasel.floorY(world, x, npc.func_226278_cu_(), z);
			// NaN means no floor was found.
			if (Double.isNaN(floor) || npc.func_226278_cu_() - floor > 2.0)
				return true;
			// Fluid is checked at the NPC's feet height.
			if (!world.func_204610_c(new BlockPos(x, npc.func_226278_cu_(), z)).func_206888_e())
				return true;
		}
		return false;
	}

	private static void tickGlide(ShinobiNpcEntity.CustomEntity npc, State state, Glide glide) {
		long age = npc.field_70170_p.func_82737_E() - glide.start;
		// A stun during the first two ticks does not end the glide.
		if (!npc.func_70089_S()
				|| (CombatControlStatusSystem.isFullyStunned(npc) && age > 2L)) {
			finish(npc, state, false);
			return;
		}
		// age 0 gives t = 0.025 and age 39 gives t = 1.0, so the flight takes 40 ticks.
		double t = MathHelper.func_151237_a((age + 1.0) / 40.0, 0.0, 1.0);
		double[] p = TemariSickleWeaselMath.glidePoint(glide.from.field_72450_a,
				glide.from.field_72448_b, glide.from.field_72449_c, glide.to.field_72450_a,
				glide.to.field_72448_b, glide.to.field_72449_c, t);
		// Motion is the full offset to this tick's path point, so one move step reaches it.
		Vector3d motion = new Vector3d(p[0] - npc.func_226277_ct_(), p[1] - npc.func_226278_cu_(),
				p[2] - npc.func_226281_cx_());
		// Drive the NPC along the glide path: stop navigation and set motion directly.
		npc.func_70661_as().func_75499_g();
		npc.func_213317_d(motion);
		// Marks the new velocity for sending to clients and flags the NPC as airborne.
		npc.field_70133_I = true;
		npc.field_70160_al = true;
		npc.field_70143_R = 0.0F;
		TemariSickleWeasel.face(npc, glide.yaw);
		TemariWarFan.touch(npc);
		if (t >= 1.0) {
			// Snaps to the exact landing point before finishing.
			npc.func_70107_b(glide.to.field_72450_a, glide.to.field_72448_b, glide.to.field_72449_c);
			finish(npc, state, true);
		}
	}
}
