package net.mcreator.iceeramen.systems.jutsu;

import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;

/**
 * Pure math for Dosu's resonating echo drill: timings, the emission cone, vertigo
 * duration, the parry check, the wave shape and the arm pose rig. It touches no world
 * state, so the client and the server share it.
 */
public final class DosuEchoMath {
	private DosuEchoMath() {}

	/** Ability id. */
	public static final String DRILL_ID = "npc_resonating_echo_drill";

	/** Drill wave entity id. */
	public static final String DRILL_ENTITY_ID = "npc_echo_drill";

	/** Daze entity id. */
	public static final String DAZE_ENTITY_ID = "npc_echo_daze";

	// Cast phases (ticks).
	public static final int WINDUP_TICKS = 12;
	public static final int LOCK_TICKS = 3;
	public static final int RELEASE_HOLD_TICKS = 10;

	// Cast acquisition.
	public static final double CAST_MAX_RANGE = 5.0;
	public static final double CAST_MAX_HEIGHT = 2.5;

	// Emission cone.
	public static final double CONE_RANGE = 5.0;
	public static final double CONE_HALF_ANGLE_DEGREES = 32.0;
	public static final double BODY_SLACK = 0.45;

	public static final float DAMAGE = 3.0f;
	public static final int COOLDOWN_TICKS = 160;

	/** Share of max health a single hit must deal to interrupt the cast. */
	public static final float INTERRUPT_SHARE = 0.06f;

	// Vertigo.
	public static final int VERTIGO_TICKS = 80;
	public static final double SHELL_MULTIPLIER = 2.0;
	public static final double VERTIGO_SLOW = 0.20;
	public static final float SCREEN_FADE_IN_TICKS = 5f;
	public static final float SCREEN_FADE_OUT_TICKS = 20f;

	// Stacking charges: each one lengthens vertigo.
	/** Fractional stacking step per carried charge. */
	public static final double CHARGE_BONUS = 0.25;
	public static final int MAX_CHARGES = 2;
	/** Charges expire after this many ticks. */
	public static final int CHARGE_TTL_TICKS = 400;

	// Parry.
	public static final double PARRY_RANGE = 3.0;
	/** Half-angle around her forward vector. */
	public static final double PARRY_HALF_ARC_DEGREES = 65.0;
	/** Largest projectile width and height that can be parried. */
	public static final double PARRY_MAX_SIZE = 1.0;
	public static final int PARRY_REARM_TICKS = 8;
	public static final int PARRY_POSE_TICKS = 10;

	// Wave shape: the front travels over WAVE_TRAVEL_TICKS, drawn as WAVE_RINGS rings.
	public static final float WAVE_TRAVEL_TICKS = 7f;
	public static final int WAVE_RINGS = 5;
	public static final float WAVE_RING_GAP = 1.4f;

	// Wave colours.
	public static final int CORE = 0xB9C3CF;
	public static final int EDGE = 0xF6F9FC;
	public static final int RIM = 0x2B323B;
	public static final int DULL = 0x8E969F;
	public static final int DULL_SPARK = 0xAEB5BD;
	static final float[][] DRILL_KEYS = {
			// age, then four pose angles (degrees).
			{0f, 0f, 6f, 10f, 5f},
			{5f, -6f, 30f, 128f, 74f},
			{12f, -8f, 32f, 132f, 80f},
			{14f, 14f, 2f, 92f, 0f},
			{22f, 10f, 4f, 88f, 6f},
	};

	static final float[][] PARRY_KEYS = {
			{0f, 0f, 6f, 10f, 5f},
			{2f, -4f, -18f, 104f, 58f},
			{6f, -2f, -14f, 96f, 50f},
			{10f, 0f, 6f, 10f, 5f},
	};

	/** Fade-out ticks after the end age, shared by casts and parries. */
	public static final int BLEND_OUT_TICKS = 5;

	/** Vertigo duration: doubled by a broken shell, plus {@link #CHARGE_BONUS} per charge. */
	public static int vertigoTicks(boolean shellBroken, int spikeCharges) {
		// A broken shell with 2 charges gives 80 * 2 * 1.5 = 240. No shell and 1 charge gives 100.
		// More than MAX_CHARGES counts as 2.
		double duration = VERTIGO_TICKS
				* (shellBroken ? SHELL_MULTIPLIER : 1.0)
				* (1.0 + CHARGE_BONUS * clampCharges(spikeCharges));
		return (int) Math.round(duration);
	}

	public static int clampCharges(int charges) {
		return MathHelper.func_76125_a(charges, 0, MAX_CHARGES);
	}

	/** Adds one charge, capped at {@link #MAX_CHARGES}. */
	public static int addCharge(int charges) {
		return clampCharges(charges + 1);
	}

	public static boolean chargesLive(long chargedTick, long now) {
		// The check is inclusive: a difference of 400 ticks is still live and 401 is not. A now
		// earlier than the charge tick also counts as live.
		return now - chargedTick <= CHARGE_TTL_TICKS;
	}

	/** Only small projectiles can be parried. */
	public static boolean parryable(double blastWidth, double blastHeight) {
		return blastWidth <= PARRY_MAX_SIZE && blastHeight <= PARRY_MAX_SIZE;
	}

	/** True if the offset lies within the parry arc around the yaw; a zero offset counts as inside. */
	public static boolean inParryArc(float yaw, double dx, double dz) {
		// Under 0.001 blocks horizontally there is no direction, so the offset counts as inside.
		if (dx * dx + dz * dz < 1.0e-6)
			return true;
		// atan2 measures from +X; subtracting 90 gives yaw, where 0 faces +Z and 90 faces -X.
		double toward = Math.toDegrees(Math.atan2(dz, dx)) - 90.0;
		return Math.abs(MathHelper.func_76138_g(toward - yaw)) <= PARRY_HALF_ARC_DEGREES;
	}

    /**
     * Max health is floored at 1 before the share is taken: at 40 health a hit needs 2.4. A zero
     * or negative hit never interrupts.
     */
    public static boolean interrupts(float observedHit, float maxHealth) {
        return observedHit > 0f
                && observedHit >= Math.max(1f, maxHealth) * INTERRUPT_SHARE;
    }

	/** A finite forward cone, widened by {@link #BODY_SLACK}. */
	public static boolean inCone(Vector3d origin, Vector3d forward, Vector3d point) {
		Vector3d offset = point.func_178788_d(origin);
		// The forward vector must be unit length, since along is used as a distance in blocks.
		double along = offset.func_72430_b(forward);
		if (along < -BODY_SLACK || along > CONE_RANGE + BODY_SLACK)
			return false;
		// This is the distance from the axis by Pythagoras; max(0) absorbs rounding below zero.
		double offAxis = Math.sqrt(Math.max(0.0, offset.func_189985_c() - along * along));
		// tan 32° is about 0.625, so at 5 blocks the allowed radius is about 3.57. Points behind
		// the origin get only the slack.
		double allowed = Math.max(0.0, along) * Math.tan(Math.toRadians(CONE_HALF_ANGLE_DEGREES)) + BODY_SLACK;
		return offAxis <= allowed;
	}

	/** Ring period, shortening over the wind-up. */
	public static float ringPeriod(float windupAge) {
		// The period runs from 4 ticks at age 0 down to 1.8 at age 12.
		float t = MathHelper.func_76131_a(windupAge / WINDUP_TICKS, 0f, 1f);
		return 4f - 2.2f * t;
	}

	/** Eased leading edge: quick, with a visible start and stop. */
	public static double waveFront(float age) {
		float normalized = MathHelper.func_76131_a(age / WAVE_TRAVEL_TICKS, 0f, 1f);
		// At age 3.5 the normalized age is 0.5, and 5 * (1 - 0.5^2.2) gives about 3.91 blocks.
		return CONE_RANGE * (1.0 - Math.pow(1.0 - normalized, 2.2));
	}

	/** Width grows from the aperture rather than appearing at full size. */
	public static double waveRadius(double depth) {
		// The radius is 0.22 at the aperture and about 3.09 at depth 5.
		return 0.22 + Math.max(0.0, depth) * Math.tan(Math.toRadians(CONE_HALF_ANGLE_DEGREES)) * 0.92;
	}

	/** Screen effect strength: fades in, then out before the end age. */
	public static float screenStrength(float age, float vertigoAge) {
		// With vertigoAge 80, the effect is full from age 5 to 60, then falls to 0 by 80.
		if (age < 0f || age >= vertigoAge)
			return 0f;
		float in = MathHelper.func_76131_a(age / SCREEN_FADE_IN_TICKS, 0f, 1f);
		float out = MathHelper.func_76131_a((vertigoAge - age) / SCREEN_FADE_OUT_TICKS, 0f, 1f);
		return Math.min(in, out);
	}

	/**
	 * @return the pose rig, or {@code null} once it has faded out after the end age.
	 */
	public static float[] drillRig(float age, float vertigoAge) {
		float[] rig = keyed(DRILL_KEYS, age, vertigoAge);
		// The tapping applies only between ages 4 and 12.
		if (rig != null && age > 4f && age < 12f) {
			// Tapping oscillation during the wind-up.
			float tap = (float) Math.max(0.0, Math.sin(age * 2.6));
			rig[4] += 7f * tap;
			rig[3] += 2.5f * tap;
		}
		return rig;
	}

	/** Parry pose, fading out after eight ticks. */
	public static float[] parryRig(float age) {
		return keyed(PARRY_KEYS, age, 8f);
	}

	/**
	 * Keys must be sorted by age. The rig holds the blend weight at 0, the four interpolated
	 * angles at 1 to 4, and 1 at 5. A negative vertigoAge means there is no fade-out.
	 */
	static float[] keyed(float[][] keys, float age, float vertigoAge) {
		// The fallback pair makes ages before the first key hold the first pose.
		float[] before = keys[0];
		float[] after = keys[keys.length - 1];
		for (int i = 0; i + 1 < keys.length; i++) {
			if (age >= keys[i][0] && age <= keys[i + 1][0]) {
				before = keys[i];
				after = keys[i + 1];
				break;
			}
		}
		// The floor avoids dividing by zero when two keys share an age.
		float span = Math.max(0.001f, after[0] - before[0]);
		float t = RockLeeTaijutsuMath.smootherstep(
				MathHelper.func_76131_a((age - before[0]) / span, 0f, 1f));
		// Past the last key the fallback pair would blend first to last, so the last pose is
		// forced.
		if (age >= keys[keys.length - 1][0])
			t = 1f;
		float[] rig = new float[6];
		rig[1] = before[1] + (after[1] - before[1]) * t;
		rig[2] = before[2] + (after[2] - before[2]) * t;
		rig[3] = before[3] + (after[3] - before[3]) * t;
		rig[4] = before[4] + (after[4] - before[4]) * t;
		float in = RockLeeTaijutsuMath.smootherstep(
				MathHelper.func_76131_a(age / 3f, 0f, 1f));
		// The pose blends in over 3 ticks and out over BLEND_OUT_TICKS after vertigoAge. With an
		// end age of 8, it is gone by age 13.
		float out = vertigoAge < 0f ? 1f : 1f - RockLeeTaijutsuMath.smootherstep(
				MathHelper.func_76131_a((age - vertigoAge) / BLEND_OUT_TICKS, 0f, 1f));
		rig[0] = Math.min(in, out);
		// The age > 3 guard stops age 0, whose weight is 0, from returning null before the pose
		// has faded in.
		if (rig[0] <= 0.001f && age > 3f)
			return null;
		rig[5] = 1f;
		return rig;
	}

	/** A point just past the right hand, along the shoulder-to-hand line. */
	public static double[] gauntlet(float[] rig) {
		double[] wrist = StoryKitPoseMath.rightHand(rig);
		double[] shoulder = StoryKitPoseMath.rightShoulder(rig);
		double dx = wrist[0] - shoulder[0];
		double dy = wrist[1] - shoulder[1];
		double dz = wrist[2] - shoulder[2];
		// The floor avoids dividing by zero when the hand and the shoulder coincide.
		double len = Math.max(0.001, Math.sqrt(dx * dx + dy * dy + dz * dz));
		// The point is 0.12 blocks beyond the wrist.
		return new double[]{
				wrist[0] + dx / len * 0.12,
				wrist[1] + dy / len * 0.12,
				wrist[2] + dz / len * 0.12};
	}

	/** The gauntlet point at the release key of the drill pose. */
	public static double[] releaseGauntlet() {
		// 14 is the release key in DRILL_KEYS. An end age of -1 disables the fade, so the rig is
		// never null here.
		float[] rig = drillRig(14f, -1f);
		return gauntlet(rig);
	}

}
