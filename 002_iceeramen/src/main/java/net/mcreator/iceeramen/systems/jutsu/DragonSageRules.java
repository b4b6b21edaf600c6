/*
 * Holds the fixed numbers for the dragon sage summon: health, chakra cost and upkeep, speeds,
 * damage, cooldowns and the timing of the burst waves. The functions classify animation actions
 * and derive tick-based timing from the model's animation lengths. They also damp flight velocity
 * when there is no input and turn cooldown ticks into whole seconds.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.minecraft.util.math.vector.Vector3d;

/** Gameplay rules for the dragon sage summon. */
public final class DragonSageRules {
	public static final String ID = "sage_dragon_summon";
	public static final String UNLOCK = "iceeramen:sage_dragon_summon_unlock";

	public static final double HEALTH = 1500.0D;
	public static final double COST = 250.0D;
	public static final double UPKEEP_PER_TICK = 0.5D; // 10 chakra per second
	public static final double GROUND_SPEED = 0.80D;
	public static final double CAMERA_DISTANCE = 26.0D;
	public static final double PROJECTILE_SPEED = 2.0D;
	public static final double PROJECTILE_RANGE = 128.0D;
	public static final double PULL_RADIUS = 12.0D;
	/** Radius of the burst's immediate area, 16 blocks across. */
	public static final double BURST_RADIUS = 8.0D;
	public static final float BURST_VISUAL_RADIUS = 32.0F;
	public static final float MELEE_DAMAGE = 30.0F;
	public static final float IMPLOSION_DAMAGE = 100.0F;
	public static final int JP = 6;
	public static final int COOLDOWN = 6000;
	public static final int IMPLOSION_COOLDOWN = 1200;
	public static final int LEASH = 32;
	public static final double LAUNCH_VERTICAL_SPEED = 1.5D;

	public static final int BURST_TICK = 39;
	public static final int IMPLOSION_TICKS = 46;
	public static final int BURST_WAVES = 19;
	public static final int BURST_WAVE_TICKS = 6;
	/**
	 * The last wave starts at 39 + 18 * 3 = 93 and ends at tick 99, which is later than the
	 * 46-tick implosion, so the planet effect runs 99 ticks.
	 */
	public static final int BURST_WAVE_INTERVAL = 3;
	/** Lasts until both the implosion and the last burst wave have finished. */
	public static final int PLANET_EFFECT_TICKS = Math.max(
			IMPLOSION_TICKS,
			BURST_TICK + (BURST_WAVES - 1) * BURST_WAVE_INTERVAL + BURST_WAVE_TICKS);

	/** Resolves one tick of flight velocity; without input the motion decays towards a stop. */
	public static Vector3d flightVelocity(Vector3d current, Vector3d forward, float input,
			double multiplier, boolean groundLaunch, long elapsed) {
		// Any input with a magnitude above 0.01 counts as thrust, and coasting is handled only
		// when there is none.
		if (Math.abs(input) > 0.01F)
			return PerfectSusanooFlightMath.applyElytraThrust(current, forward, multiplier);
		// Within the first 40 ticks of a ground launch, upward speed keeps 92% per tick instead of
		// 75%, which stretches the climb. Horizontal speed always keeps 75%.
		double keptVertical = groundLaunch && elapsed < 40L && current.field_72448_b > 0.0D
				? current.field_72448_b * 0.92D : current.field_72448_b * 0.75D;
		Vector3d stopped = new Vector3d(current.field_72450_a * 0.75D, keptVertical, current.field_72449_c * 0.75D);
		// A squared speed below 1e-6 (under 0.001 blocks per tick) snaps to the zero vector so the
		// drift ends.
		return stopped.func_189985_c() < 1.0E-6D ? Vector3d.field_186680_a : stopped;
	}

	public static float steer(float current, float target) {
		return AnimalRules.approachAngle(current, target, 0.35F, 10.0F);
	}

	public static int cooldownSeconds(long ticks) {
		// This rounds up to whole seconds and clamps negatives: 0 ticks gives 0, 20 gives 1 and 21
		// gives 2.
		return (int) ((Math.max(0L, ticks) + 19L) / 20L);
	}

	/** Snaps tiny floating-point drift on each axis back to exactly zero. */
	public static Vector3d stableFlightStep(Vector3d step) {
		return new Vector3d(
				Math.abs(step.field_72450_a) < 1.0E-7D ? 0.0D : step.field_72450_a,
				Math.abs(step.field_72448_b) < 1.0E-7D ? 0.0D : step.field_72448_b,
				Math.abs(step.field_72449_c) < 1.0E-7D ? 0.0D : step.field_72449_c);
	}

	/** The flight skill animation plays at double speed. */
	public static double playback(String action) {
		return "flyskill".equals(action) ? 2.0D : 1.0D;
	}

	public static boolean mobile(String action) {
		return action.equals("waiting") || action.equals("walking") || action.equals("flapping") || action.equals("fall");
	}

	public static boolean melee(String action) {
		return action.equals("groundmelee") || action.equals("flymelee");
	}

	public static boolean skill(String action) {
		return action.equals("groundskill") || action.equals("flyskill");
	}

	/** Tick at which a skill releases, or -1 for actions without a release. */
	public static int release(String action) {
		return action.equals("groundskill") ? BURST_TICK : action.equals("flyskill") ? 61 : -1;
	}

	public static int duration(String action) {
		// Mobile actions loop and never time out. Other actions last their model length in ticks
		// divided by the playback rate and rounded up, so a 6-second flyskill lasts 60 ticks.
		return mobile(action) ? Integer.MAX_VALUE
				: (int) Math.ceil(DragonSageRig.MODEL.duration(action) * 20.0D / playback(action));
	}

	public static boolean contact(String action, int age) {
		// Both windows include their ends: 7 ticks for groundmelee and 11 for flymelee. Every
		// other action never makes contact.
		return action.equals("groundmelee") ? age >= 9 && age <= 15
				: action.equals("flymelee") && age >= 30 && age <= 40;
	}

	private DragonSageRules() {}
}
