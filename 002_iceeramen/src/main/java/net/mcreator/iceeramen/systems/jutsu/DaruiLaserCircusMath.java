package net.mcreator.iceeramen.systems.jutsu;

import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;

/**
 * Shared math for the Darui laser circus: cast limits, beam timing, the seeded beam curve, hit
 * tests and the packing of beam stop data.
 */
public final class DaruiLaserCircusMath {

	/**
	 * Holds only static helpers and constants, so it is never instantiated.
	 */
	private DaruiLaserCircusMath() {
	}

	// ---- cast contract ------------------------------------------------------------------------

	public static final String NPC_JUTSU_ID = "npc_laser_circus";
	public static final double CAST_MIN_RANGE = 6;
	public static final double CAST_MAX_RANGE = 22;
	public static final int DEFAULT_BEAMS = 6;
	public static final int DEFAULT_PHASE_BEAMS = 3;
	public static final int MIN_BEAMS = 3;
	public static final int MAX_BEAMS = 9;

	// ---- beams --------------------------------------------------------------------------------

	/** Charge-up ticks before the first beam launches. */
	public static final int TELL_TICKS = 14;
	public static final int STAGGER_TICKS = 1;
	/** Head-to-tail body length, as a fraction of travel. */
	public static final float BEAM_LENGTH = 0.35f;
	/** Blocks per tick slewed toward the live target. */
	public static final double TRACK_SPEED = 0.6;
	/** Fraction of the flight over which a beam still steers before committing to its lock. */
	public static final float TRACK_SHARE = 0.6f;
	/** Hit capsule: segment-to-target distance vs HIT_RADIUS plus half the target width. */
	public static final double HIT_RADIUS = 0.25;
	public static final float DAMAGE_PER_BEAM = 1.5f;
	public static final int COOLDOWN_TICKS = 260;

	// ---- fan & stop data ----------------------------------------------------------------------

	/** Half-width of the launch fan, in degrees to each side of the aim line. */
	public static final float FAN_DEGREES = 70f;
	/** Hard head lifetime in ticks. */
	public static final int LIFETIME_TICKS = 47;

	/** Still in flight. */
	public static final int STOP_NONE = 0;
	/** Stopped by hitting a body. */
	public static final int STOP_BODY = 1;
	/** Stopped by a block. */
	public static final int STOP_BLOCK = 2;
	/** Landed at the end of its flight. */
	public static final int STOP_LANDED = 3;

	/**
	 * Three 30-bit words carry all stop heads: three beams per word, 10 bits of quantized head
	 * each.
	 */
	public static final int STOP_BEAMS_PER_WORD = 3;
	public static final int STOP_WORDS = 3;
	/**
	 * 30 / 3 = 10 bits per beam, so STOP_MASK is 1023, which holds the largest stored value of
	 * 1001.
	 */
	private static final int STOP_BITS = 30 / STOP_BEAMS_PER_WORD;
	private static final int STOP_MASK = (1 << STOP_BITS) - 1;

	// ---- counts & timing ----------------------------------------------------------------------

	/** Beam count grows with the phase, clamped to [MIN_BEAMS, MAX_BEAMS]. */
	public static int beamCount(int base, int phaseExtra, int phase) {
		// Phases 0 and 1 add nothing. For example base 6, extra 3, phase 2 gives 9, and phase 3
		// gives 12, clamped to 9.
		return MathHelper.func_76125_a(base + Math.max(0, phaseExtra) * Math.max(0, phase - 1), MIN_BEAMS, MAX_BEAMS);
	}

	/** Travel ticks grow with distance, clamped to 6..12. */
	public static int travelTicks(double distance) {
		// 6 blocks gives round(2.5) + 4 = 7. 22 blocks gives round(9.17) + 4 = 13, clamped to 12.
		// Distance 0 gives 4, raised to 6.
		return MathHelper.func_76125_a((int) Math.round(distance / 2.4) + 4, 6, 12);
	}

	public static int launchTick(int index) {
		return TELL_TICKS + index * STAGGER_TICKS;
	}

	/** Tick at which the first beam stops steering and commits to its lock. */
	public static int lockTick(int travel) {
		// Measured from the first beam's launch only. Travel 10 gives 14 + round(6.0) = 20.
		return TELL_TICKS + Math.round(travel * TRACK_SHARE);
	}

	/** Tick at which the last beam's head arrives. */
	public static int doneTick(int beams, int travel) {
		// Six beams with travel 10 end at 14 + 5 + 10 = 29.
		return launchTick(beams - 1) + travel;
	}

	// ---- trajectory ---------------------------------------------------------------------------

	/** Head progress along the flight: 0 before launch, 1 on arrival. */
	public static float head(float age, int index, int travel) {
		// The max(1, travel) guard keeps a zero travel from dividing by zero.
		return MathHelper.func_76131_a((age - launchTick(index)) / Math.max(1f, travel), 0f, 1f);
	}

	/** The tail trails the head; it stays at 0 while head <= BEAM_LENGTH. */
	public static float tail(float head) {
		return Math.max(0f, head - BEAM_LENGTH);
	}

	/** Steer the aim point one tick toward the live target (clamped slew). */
	public static Vector3d track(Vector3d aim, Vector3d target) {
		Vector3d delta = target.func_178788_d(aim);
		double length = Math.sqrt(delta.func_189985_c());
		// Snaps to the target when it is within one step. This avoids overshoot and the division
		// by a zero length below.
		if (length <= TRACK_SPEED) return target;
		return aim.func_178787_e(delta.func_186678_a(TRACK_SPEED / length));
	}

	// ---- launch geometry ----------------------------------------------------------------------

	/**
	 * Deterministic per-beam launch yaw offset and elevation derived from the seed: a fixed fan of
	 * ±FAN_DEGREES plus seeded scatter and a rising arc.
	 */
	public static float[] launch(int index, int beams, int seed) {
		// Spreads the beams evenly from -70 to +70 degrees. With 6 beams, index 2 sits at -70 +
		// 140 * 2 / 5 = -14. A single beam stays on the aim line.
		float spread = beams <= 1 ? 0f : -FAN_DEGREES + 2f * FAN_DEGREES * index / (beams - 1);
		// Even salts drive the yaw scatter, which falls in [-7, 7) degrees. Odd salts drive the
		// pitch, so the two never share a hash.
		float jitter = (hash01(seed, index * 2) - 0.5f) * 14f;
		float pitch = 10f + 26f * hash01(seed, index * 2 + 1); // always upward
		return new float[] {spread + jitter, pitch};
	}

	/**
	 * The shared cubic-Bezier curve point at progress {@code t} in [0,1] from {@code origin} to the
	 * aim point {@code aim}.
	 */
	public static Vector3d point(Vector3d origin, Vector3d aim, int index, int beams, int seed, double t) {
		Vector3d line = aim.func_178788_d(origin);
		// Floored at 1 so a near-zero line still bows out along the launch direction.
		double length = Math.max(1.0, Math.sqrt(line.func_189985_c()));
		// Yaw follows the same convention as dir below: yaw 0 points along +z, and +x sits at -90.
		float yaw = (float) Math.toDegrees(Math.atan2(-line.field_72450_a, line.field_72449_c)) + launch(index, beams, seed)[0];
		float pitch = launch(index, beams, seed)[1];
		double yawRad = Math.toRadians(yaw);
		double pitchRad = Math.toRadians(pitch);
		Vector3d dir = new Vector3d(
				-Math.sin(yawRad) * Math.cos(pitchRad),
				Math.sin(pitchRad),
				Math.cos(yawRad) * Math.cos(pitchRad));
		// The first control point leaves along the launch direction, at 45% of the line length.
		Vector3d p1 = origin.func_178787_e(dir.func_186678_a(length * 0.45));
		// The second control point sits 60% of the way from p1 to the aim. It is lifted by up to
		// 8% of the length at the 36-degree maximum pitch.
		Vector3d p2 = lerp(p1, aim, 0.6).func_72441_c(0, length * 0.08 * launch(index, beams, seed)[1] / 36.0, 0);
		// Bernstein form: t = 0 returns origin and t = 1 returns aim exactly.
		double u = 1 - t;
		return origin.func_186678_a(u * u * u)
				.func_178787_e(p1.func_186678_a(3 * u * u * t))
				.func_178787_e(p2.func_186678_a(3 * u * t * t))
				.func_178787_e(aim.func_186678_a(t * t * t));
	}

	private static Vector3d lerp(Vector3d a, Vector3d b, double t) {
		return a.func_178787_e(b.func_178788_d(a).func_186678_a(t));
	}

	// ---- hit & stop ---------------------------------------------------------------------------

	/** Hit capsule test: segment-to-target distance against HIT_RADIUS plus half the target width. */
	public static boolean struck(double distance, double width) {
		return distance <= HIT_RADIUS + width * 0.5;
	}

	/** Closest distance from {@code p} to the beam segment. */
	public static double segmentDistance(Vector3d a, Vector3d b, Vector3d p) {
		Vector3d ab = b.func_178788_d(a);
		double lengthSq = ab.func_189985_c();
		// A degenerate segment is treated as the point a. Otherwise the projection is clamped onto
		// the segment.
		double t = lengthSq < 1.0e-9 ? 0.0
				: MathHelper.func_151237_a(p.func_178788_d(a).func_72430_b(ab) / lengthSq, 0.0, 1.0);
		return Math.sqrt(a.func_178787_e(ab.func_186678_a(t)).func_72436_e(p));
	}

	/** Per-beam damage, scaled by the level (never below the base). */
	public static float damage(float levelScale) {
		// A levelScale below 1 never lowers the damage below 1.5.
		return DAMAGE_PER_BEAM * Math.max(1f, levelScale);
	}

	/** The muzzle halo radius at {@code age}, growing over the charge-up. */
	public static float haloRadius(float age) {
		// Quadratic ease that holds at 0.38 from age 14 on. Age 7 gives 0.12 + 0.26 * 0.25 =
		// 0.185.
		float t = MathHelper.func_76131_a(age / 14f, 0f, 1f);
		return 0.12f + 0.26f * t * t;
	}

	/**
	 * Head death times for packing. Beams are split into independent words; the quantized head
	 * is stored in 30/k bits and +1 so zero unambiguously means "still moving".
	 */
	public static int stopWord(int beam) {
		return beam / STOP_BEAMS_PER_WORD;
	}

	/**
	 * word is the current packed value, not the word index. Only this beam's 10 bits are replaced.
	 * q is 1..1001, so 0 stays reserved for "in flight".
	 */
	public static int packStopHead(int word, int beam, float head) {
		int shift = (beam % STOP_BEAMS_PER_WORD) * STOP_BITS;
		int q = MathHelper.func_76125_a(Math.round(MathHelper.func_76131_a(head, 0f, 1f) * 1000f), 0, 1000) + 1;
		return (word & ~(STOP_MASK << shift)) | (q << shift);
	}

	/** The head's death fraction, or -1 while still in flight. */
	public static float unpackStopHead(int word, int beam) {
		int q = (word >>> ((beam % STOP_BEAMS_PER_WORD) * STOP_BITS)) & STOP_MASK;
		// The min(1000, ...) keeps an out-of-range field within [0, 1].
		return q == 0 ? -1f : Math.min(1000, q - 1) / 1000f;
	}

	/** Stop kinds ride one 2-bit field per beam. */
	public static int packStopKind(int kinds, int beam, int kind) {
		// Two bits per beam: nine beams use 18 bits of the int. kind is masked to 0..3.
		int shift = beam * 2;
		return (kinds & ~(3 << shift)) | ((kind & 3) << shift);
	}

	public static int unpackStopKind(int kinds, int beam) {
		return (kinds >>> (beam * 2)) & 3;
	}

	static float hash01(int seed, int salt) {
		int h = seed * 0x9E3779B1 + salt * 0x85EBCA6B;
		h ^= h >>> 16;
		h *= 0x7FEB352D;
		h ^= h >>> 15;
		// Keeps 24 bits so the division by 2^24 is exact in float. The result lies in [0, 1).
		return (h & 0x00FFFFFF) / 16777216f;
	}
}
