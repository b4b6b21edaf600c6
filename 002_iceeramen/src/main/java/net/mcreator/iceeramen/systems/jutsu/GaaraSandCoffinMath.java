/*
 * Stateless static arithmetic for a sand-trap attack: steering, step and catch tests for a stream
 * crossing terrain, damage fractions and hit caps, and per-stage values for a climbing shell, a
 * screen overlay and an arm pose. The stage numbers declared here are the keys that shellShare and
 * screenTint switch on, so callers pass the same ints to both. Each method depends only on its
 * arguments and these constants. NaN, negative health and null vectors map to fixed fallbacks
 * instead of throwing.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;

public final class GaaraSandCoffinMath {
	public static final String COFFIN_ID = "npc_sand_coffin";
	public static final String FUNERAL_ID = "npc_sand_waterfall_funeral";
	public static final String CONTROL_SOURCE = "npc_sand_coffin";

	public static final double MIN_RANGE = 4.0D;
	public static final double MAX_RANGE = 18.0D;
	public static final int COOLDOWN_TICKS = 180;
	public static final int RECOVERY_TICKS = 14;

	public static final int TELL_TICKS = 6;
	public static final double STREAM_SPEED = 0.60D;
	public static final double MAX_TURN_DEGREES = 7.0D;
	public static final double HOMING_CONE_DEGREES = 80.0D;
	/**
	 * Feeds maxStreamTicks: 26 / 0.60 = 43.33, which rounds up to 44 ticks.
	 */
	public static final double MAX_PATH = 26.0D;
	public static final double MAX_CLIMB = 2.0D;
	public static final double MAX_DROP = 4.0D;
	/**
	 * catches compares this squared, so the horizontal test is dx² + dz² ≤ 0.9025.
	 */
	public static final double CATCH_RADIUS = 0.95D;
	public static final double AIRBORNE_CLEARANCE = 0.90D;
	public static final int LOS_LOST_TICKS = 6;

	public static final int SECOND_TENDRIL_DELAY_TICKS = 20;
	public static final int LEG_TICKS = 20;
	public static final int BODY_TICKS = 50;
	public static final int HARD_TRAP_TICKS = 70;
	public static final int LEG_CLIMB_TICKS = 6;
	public static final int BODY_CLIMB_TICKS = 8;
	/**
	 * These are the shellShare endpoints: the legs climb from 0 to 0.45, and the body stage climbs
	 * on from 0.45 to 0.83.
	 */
	public static final double LEG_SHARE = 0.45D;
	public static final double BODY_SHARE = 0.83D;

	public static final int FUNERAL_DELAY_TICKS = 20;
	public static final int FUNERAL_COOLDOWN_TICKS = 100;
	public static final int FUNERAL_RECOVERY_TICKS = 20;
	public static final double FUNERAL_FRACTION = 0.45D;

	public static final double MIN_FRACTION = 0.15D;
	public static final double MAX_FRACTION = 0.60D;
	public static final int BURST_TICKS = 16;
	public static final int LIMB_TICKS = 160;
	public static final int LIMB_SLOW_AMPLIFIER = 2;
	public static final double LIMB_FRACTION = 0.10D;
	public static final double MAX_LIMB_FRACTION = 0.25D;
	public static final double LIMB_CHANCE = 0.30D;
	public static final int SPEND_TICKS = 12;

	/**
	 * Stage ids run 0..7 in order, and STAGE_COUNT is one past the last; SPENT and unknown values
	 * give no shell and no tint.
	 */
	public static final int STAGE_STREAM = 0;
	public static final int STAGE_LEGS = 1;
	public static final int STAGE_BODY = 2;
	public static final int STAGE_BURST = 3;
	public static final int STAGE_LIMB = 4;
	public static final int STAGE_SPENT = 5;
	public static final int STAGE_ESCAPED = 6;
	public static final int STAGE_RELEASED = 7;
	public static final int STAGE_COUNT = 8;

	private GaaraSandCoffinMath() {
	}

	/** Ticks to cross a length at the stream speed. */
	public static int travelTicks(final double length) {
		// Negative lengths count as zero and partial ticks round up, so a length of 1.0 takes
		// ceil(1.667) = 2 ticks.
		return (int) Math.ceil(Math.max(0.0D, length) / STREAM_SPEED);
	}

	public static int maxStreamTicks() {
		return travelTicks(MAX_PATH);
	}

	/** One tick of soft homing: turn the heading by at most a few degrees toward the mark. */
	public static Vector3d steer(final Vector3d heading, final Vector3d toTarget) {
		// Both vectors are flattened to x-z and normalized. A null or vertical heading falls back
		// to +Z, and a missing target falls back to the heading, which then yields no turn.
		Vector3d current = flat(heading, new Vector3d(0.0D, 0.0D, 1.0D));
		Vector3d goal = flat(toTarget, current);
		// The 2D cross product's sign tells which way the goal lies, so the rotation below turns
		// toward it rather than away.
		double signed = current.field_72450_a * goal.field_72449_c - current.field_72449_c * goal.field_72450_a;
		double cos = MathHelper.func_151237_a(current.field_72450_a * goal.field_72450_a + current.field_72449_c * goal.field_72449_c, -1.0D, 1.0D);
		double between = Math.toDegrees(Math.acos(cos));
		// Goals more than 80 degrees off the heading are ignored, and an already aligned heading
		// is returned unchanged.
		if (between > HOMING_CONE_DEGREES || between < 1.0e-6D) {
			return current;
		}
		// Example: a goal 30 degrees away turns the heading 7 degrees this tick; a goal 3 degrees
		// away turns the full 3 and lands on it.
		double turn = Math.toRadians(Math.min(between, MAX_TURN_DEGREES)) * Math.signum(signed);
		double cosT = Math.cos(turn);
		double sinT = Math.sin(turn);
		return new Vector3d(current.field_72450_a * cosT - current.field_72449_c * sinT, 0.0D,
				current.field_72450_a * sinT + current.field_72449_c * cosT).func_72432_b();
	}

	/** A tendril moves to another column no more than 2 up or 4 down. */
	public static boolean canStep(final double fromFloor, final double toFloor) {
		if (Double.isNaN(toFloor) || Double.isNaN(fromFloor)) {
			return false;
		}
		// The 1e-6 slack lets exact limits pass: floor 64 to 66 is allowed, but 64 to 59, a drop
		// of 5, is not. NaN on either side refuses the step.
		return toFloor - fromFloor <= MAX_CLIMB + 1.0e-6D && fromFloor - toFloor <= MAX_DROP + 1.0e-6D;
	}

	/** True when the horizontal offset is within the catch radius and the feet are close to the floor height. */
	public static boolean catches(final double dx, final double dz, final double feetY, final double floorY) {
		// The feet may be up to 0.9 above the floor or up to 1.2 below it, so the vertical window
		// is lopsided.
		return dx * dx + dz * dz <= CATCH_RADIUS * CATCH_RADIUS && feetY - floorY <= AIRBORNE_CLEARANCE
				&& floorY - feetY <= AIRBORNE_CLEARANCE + 0.3D;
	}

	public static double clampFraction(final double requested) {
		// NaN picks the funeral default of 0.45; any other value is held within 0.15..0.60.
		if (Double.isNaN(requested)) {
			return FUNERAL_FRACTION;
		}
		return MathHelper.func_151237_a(requested, MIN_FRACTION, MAX_FRACTION);
	}

	public static float funeralDamage(final float maxHealth, final double fraction) {
		// Example: 20 max health at fraction 0.45 deals 9, and negative max health deals 0.
		return (float) (Math.max(0.0F, maxHealth) * clampFraction(fraction));
	}

	public static float limbDamage(final float maxHealth, final double fraction) {
		// NaN uses 0.10, and other values are held to 0..0.25, so 20 max health at 0.10 gives 2.
		double safe = Double.isNaN(fraction) ? LIMB_FRACTION : MathHelper.func_151237_a(fraction, 0.0D, MAX_LIMB_FRACTION);
		return (float) (Math.max(0.0F, maxHealth) * safe);
	}

	/** Caps a hit at the max fraction of max health; at full health it also leaves at least one point. */
	public static float clampHit(final float requested, final float currentHealth, final float maxHealth) {
		// Written as !(requested > 0) so that NaN requests also return 0.
		if (!(requested > 0.0F) || maxHealth <= 0.0F) {
			return 0.0F;
		}
		float ceiling = (float) (maxHealth * MAX_FRACTION);
		// Health within 0.1% of max counts as full. Example: max 20, current 20, request 15 gives
		// min(12, 19) = 12; at max 1 the ceiling becomes min(0.6, 0) = 0.
		if (currentHealth >= maxHealth * 0.999F) {
			ceiling = Math.min(ceiling, Math.max(0.0F, currentHealth - 1.0F));
		}
		return Math.min(requested, ceiling);
	}

	/** Height share the shell has climbed to in a stage; zero outside the leg and body stages. */
	public static double shellShare(final int stage, final float ticksInStage) {
		switch (stage) {
		case STAGE_LEGS:
			// The legs reach 0.45 after 6 ticks; at 3 ticks, ease(0.5) = 0.5 gives 0.225.
			return LEG_SHARE * ease(ticksInStage / LEG_CLIMB_TICKS);
		case STAGE_BODY:
		case STAGE_BURST:
			// The body eases from 0.45 to 0.83 over 8 ticks; the burst stage holds the top at 0.83
			// whatever the tick count.
			return LEG_SHARE + (BODY_SHARE - LEG_SHARE) * ease(stage == STAGE_BURST ? 1.0F : ticksInStage / BODY_CLIMB_TICKS);
		default:
			return 0.0D;
		}
	}

	/** Profile radius at a normalized height, scaled against a baseline width of 0.6. */
	public static double profileRadius(final double share, final double bodyWidth) {
		// Widths below 0.3 are treated as 0.3 (scale 0.5), and a width of 1.2 doubles every
		// radius.
		double scale = Math.max(0.5D, bodyWidth / 0.6D);
		double base;
		// Height bands: 0.52 narrowing to 0.40 at the base, 0.40 up to 0.42, widening to 0.58 by
		// 0.55, 0.58 up to 0.74, then tapering to 0.34 at 0.83 and staying there above.
		if (share < 0.06D) {
			base = MathHelper.func_219803_d(share / 0.06D, 0.52D, 0.40D);
		} else if (share < 0.42D) {
			base = 0.40D;
		} else if (share < 0.55D) {
			base = MathHelper.func_219803_d((share - 0.42D) / 0.13D, 0.40D, 0.58D);
		} else if (share < 0.74D) {
			base = 0.58D;
		} else {
			base = MathHelper.func_219803_d(MathHelper.func_151237_a((share - 0.74D) / 0.09D, 0.0D, 1.0D), 0.58D, 0.34D);
		}
		return base * scale;
	}

	public static double squeeze(final float ticksSinceClench) {
		// No clench or zero time means no squeeze; the factor eases to 0.88 over 20 ticks, for
		// example 0.94 at tick 10.
		if (ticksSinceClench <= 0.0F) {
			return 1.0D;
		}
		return 1.0D - 0.12D * ease(ticksSinceClench / 20.0F);
	}

	/**
	 * Which variant a caught victim gets. Deterministic from a seed + chance.
	 */
	public static boolean limbCrushChosen(final int seed, final double chance) {
		double d = Double.isNaN(chance) ? LIMB_CHANCE : MathHelper.func_151237_a(chance, 0.0D, 1.0D);
		// The seed is multiplied and bit-mixed, then bits 8..23 give a roll in [0, 1) with 65536
		// steps, so the same seed always gets the same answer.
		int mixed = seed * -1640531527;
		mixed ^= mixed >>> 15;
		double roll = ((mixed >>> 8) & 0xFFFF) / 65536.0D;
		// Chance is held to 0..1, with NaN meaning 0.30. A chance of 0 never chooses, and 1 always
		// does because the roll stays below 1.
		return roll < d;
	}

	/** Smoothstep ease-in-out over 0..1. */
	public static double ease(final float t) {
		// t is clamped first, so values outside 0..1 give 0 or 1; for example, t = 0.25 gives
		// 0.0625 × 2.5 = 0.15625.
		double x = MathHelper.func_76131_a(t, 0.0F, 1.0F);
		return x * x * (3.0D - 2.0D * x);
	}

	/**
	 * Overlay strengths for a stage: {full dim, lower ring, red wash}, each within 0..1.
	 */
	public static float[] screenTint(final int stage, final float held, final float duration) {
		// held is the tick count in the current stage. duration is a separate timer that only the
		// body stage reads, and a negative duration leaves its wash at 0.
		float dim = 0.0F;
		float ring = 0.0F;
		float wash = 0.0F;
		switch (stage) {
		case STAGE_STREAM:
			break;
		case STAGE_LEGS:
			ring = (float) ease(held / 6.0F);
			break;
		case STAGE_BODY:
			ring = 1.0F;
			dim = (float) ease(held / 8.0F);
			if (duration >= 0.0F) {
				// Example: held 4 and duration 10 give a dim of 0.5 and a wash of 0.9 × 0.5 =
				// 0.45.
				wash = 0.9F * (float) ease(duration / 20.0F);
			}
			break;
		case STAGE_BURST:
			// Burst fades out linearly: dim and ring over 6 ticks, and the red wash over 12.
			dim = Math.max(0.0F, 1.0F - held / 6.0F);
			ring = dim;
			wash = Math.max(0.0F, 1.0F - held / 12.0F);
			break;
		case STAGE_LIMB:
			ring = 0.5F * Math.max(0.0F, 1.0F - held / 40.0F);
			// The ring fades from 0.5 over 40 ticks, while the wash fades from 0.3 over the whole
			// 160-tick limb stage.
			wash = 0.3F * Math.max(0.0F, 1.0F - held / (float) LIMB_TICKS);
			break;
		case STAGE_ESCAPED:
		case STAGE_RELEASED:
			ring = 0.6F * Math.max(0.0F, 1.0F - held / 8.0F);
			dim = ring;
			break;
		case STAGE_SPENT:
		default:
			break;
		}
		// The final clamp holds negative held values in range, since those would push the linear
		// fades above 1.
		return new float[] {
				MathHelper.func_76131_a(dim, 0.0F, 1.0F),
				MathHelper.func_76131_a(ring, 0.0F, 1.0F),
				MathHelper.func_76131_a(wash, 0.0F, 1.0F) };
	}

	/**
	 * The arm rig: {weight, aim x, aim y, clench, grip-close, veil}. Returns null once the arm has faded out.
	 */
	public static float[] rig(final float age, final float clench, final float releaseAge) {
		// A negative clench keeps these resting values, and veil stays 1 in every case.
		float aimX = 4.0F;
		float aimY = 8.0F;
		float clenchPct = 86.0F;
		float gripPct = 4.0F;
		float veil = 1.0F;
		if (clench >= 0.0F) {
			float ramp = (float) ease(clench / 12.0F);
			float tight = (float) ease((clench - BURST_TICKS) / 4.0F);
			// The grip ramps over 12 ticks, and a second ease starting at BURST_TICKS (16) pulls
			// it back. At clench 12 this gives clench 132, grip 34, aimX 0, aimY 6; by clench 20
			// it gives 92, 8, 12 and 6.
			clenchPct = 86.0F + 46.0F * ramp - 40.0F * tight;
			gripPct = 4.0F + 30.0F * ramp - 26.0F * tight;
			aimX = 4.0F - 4.0F * ramp + 12.0F * tight;
			aimY = 8.0F - 2.0F * ramp;
		}
		float in = (float) ease(age / 6.0F);
		// A negative releaseAge means not released; once released, the weight falls to 0 over 5
		// ticks.
		float out = releaseAge >= 0.0F ? 1.0F - (float) ease(releaseAge / 5.0F) : 1.0F;
		float weight = Math.min(in, out);
		// The age check stops the first ticks, whose fade-in weight is still near 0, from being
		// read as faded out.
		if (weight <= 1.0e-3F && age > 6.0F) {
			return null;
		}
		return new float[] { weight, aimX, aimY, clenchPct, gripPct, veil };
	}

	/** Where the gourd's mouth sits, from the feet, for a given body yaw. */
	public static Vector3d gourdMouth(final Vector3d feet, final float bodyYaw) {
		// Forward is (-sin, cos) of the yaw, and right is that vector turned a quarter. At yaw 0,
		// forward is +Z and right is +X, so the mouth sits at feet + (0.28, 1.65, -0.36).
		float radians = bodyYaw * ((float) Math.PI / 180.0F);
		double forwardX = -MathHelper.func_76126_a(radians);
		double forwardZ = MathHelper.func_76134_b(radians);
		double rightX = forwardZ;
		double rightZ = -forwardX;
		return new Vector3d(
				feet.field_72450_a + rightX * 0.28D - forwardX * 0.36D,
				feet.field_72448_b + 1.65D,
				feet.field_72449_c + rightZ * 0.28D - forwardZ * 0.36D);
	}

	/**
	 * Drops y and normalizes. Null input, or a horizontal length squared below 1e-10, returns the
	 * fallback as given.
	 */
	private static Vector3d flat(final Vector3d value, final Vector3d fallback) {
		if (value == null) {
			return fallback;
		}
		Vector3d flat = new Vector3d(value.field_72450_a, 0.0D, value.field_72449_c);
		return flat.func_189985_c() < 1.0e-10D ? fallback : flat.func_72432_b();
	}
}
