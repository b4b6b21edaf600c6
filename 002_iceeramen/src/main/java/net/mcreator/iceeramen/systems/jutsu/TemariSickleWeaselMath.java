package net.mcreator.iceeramen.systems.jutsu;

/**
 * Numbers and pure math for Temari's sickle weasel swings, cyclone glide, range reading and
 * pose layer: timings, reaches, arcs, damage scaling, wave travel and pose key frames.
 */
public final class TemariSickleWeaselMath {
	private TemariSickleWeaselMath() {
	}

	/* ──────────────────────────── Sickle Weasel ──────────────────────────── */

	public static final float MELEE_BASE = 3.2F;

	public static final int SWING_GUST = 0;
	public static final int SWING_CONE = 1;
	public static final int SWING_FULL = 2;
	public static final int SWING_TORNADO = 3;
	public static final int SWING_CLUB = 4;
	public static final int SWING_SNAP = 5;
	public static final int SWING_COUNT = 6;

	// Timing profiles per swing: release tick, total ticks and moons.
	static final int[] RELEASE = {5, 10, 14, 17, 7, 6};
	static final int[] TOTAL = {12, 22, 36, 37, 14, 16};
	static final int[] MOONS = {1, 2, 3, 3, 0, 3};

	// Gust — short, wide push in front of her
	public static final double GUST_TRIGGER_RANGE = 6.0D;
	public static final double GUST_REACH = 6.5D;
	public static final double GUST_HALF_ARC_DEGREES = 55.0D;
	public static final double GUST_PUSH_SPEED = 0.95D;
	public static final double GUST_PUSH_LIFT = 0.32D;
	public static final int GUST_COOLDOWN_TICKS = 50;

	// Club — close-range strike
	public static final int CLUB_WINDOW_TICKS = 80;
	public static final double CLUB_RANGE = 3.6D;
	public static final float CLUB_DAMAGE_MULTIPLIER = 1.25F;
	public static final double CLUB_PUSH_SPEED = 0.7D;
	public static final double CLUB_PUSH_LIFT = 0.25D;

	// Cone — one sweeping wave
	public static final double CONE_MIN_RANGE = 6.0D;
	public static final double CONE_REACH = 20.0D;
	public static final double CONE_HALF_ARC_DEGREES = 28.0D;
	public static final float CONE_DAMAGE = 3.0F;
	public static final int CONE_COOLDOWN_TICKS = 90;

	// Full swing — three staggered crescents
	public static final double FULL_REACH = 20.0D;
	public static final double FULL_HALF_ARC_DEGREES = 38.0D;
	public static final int FULL_BLADES = 3;
	public static final int FULL_BLADE_GAP_TICKS = 3;
	public static final float FULL_BLADE_DAMAGE = 1.9F;
	public static final int FULL_COOLDOWN_TICKS = 140;
	public static final int RECOVERY_TICKS = 20;

	// Crescent wave travel per tick
	public static final double WAVE_SPEED = 1.7D;
	public static final double WAVE_PUSH = 0.42D;
	public static final double WAVE_LIFT = 0.12D;

	// Tornado — a slow, steering vortex that pulls and lifts
	public static final int TORNADO_TICKS = 60;
	public static final int TORNADO_FADE_TICKS = 10;
	public static final double TORNADO_SPEED = 0.17D;
	public static final double TORNADO_TURN_DEGREES = 6.0D;  // per tick at most
	public static final double TORNADO_RADIUS = 1.7D;
	public static final double TORNADO_HEIGHT = 4.6D;
	public static final double TORNADO_SPAWN_AHEAD = 3.0D;
	public static final int TORNADO_PULSE_TICKS = 8;
	public static final float TORNADO_PULSE_DAMAGE = 0.7F;   // per pulse
	public static final double TORNADO_PULL = 0.11D;
	public static final double TORNADO_LIFT = 0.16D;
	public static final int TORNADO_COOLDOWN_TICKS = 220;

	// Snap — push everything around her away
	public static final double SNAP_RADIUS = 9.0D;
	public static final double SNAP_PUSH_SPEED = 1.15D;
	public static final double SNAP_PUSH_LIFT = 0.36D;

	public static final int HITS_TO_THIRD_MOON = 2;

	/* ────────────── Cyclone Glide ────────────── */

	public static final int GLIDE_TICKS = 40;                  // airborne window
	public static final int GLIDE_COOLDOWN_TICKS = 200;
	public static final double GLIDE_MIN_DISTANCE = 9.0D;
	public static final double GLIDE_MAX_DISTANCE = 15.0D;
	public static final double GLIDE_PEAK = 2.6D;              // height of the arc's hump
	public static final int GLIDE_CORNERED_TICKS = 24;

	/* ────────────────────── Range reading ────────────────────── */

	/** Her floor settles this far past what she measured. */
	public static final double READ_MARGIN = 2.0D;
	/** Upper bound for a read floor. */
	public static final double READ_MAX_FLOOR = 27.0D;
	/** Distance step used for dash-like movement. */
	public static final double DASH_STEP = 2.6D;

	/* ─────────────────── Pose layer ─────────────────── */

	public static final int POSE_SWEEP = 0;
	public static final int POSE_OVERHEAD = 1;
	public static final int POSE_FLICK = 2;
	public static final int POSE_CLUB = 3;
	public static final int POSE_GLIDE = 4;
	public static final int POSE_SNAP = 5;
	public static final int POSE_COUNT = 6;

	/**
	 * Each row is {tick, four rig values, one more value}. Ticks are relative to release, except
	 * for the glide, and must ascend.
	 */
	static float[][] poseKeys(int pose, int release) {
		float r = release;
		float ra = 55F, rf = -30F; // resting angles
		switch (pose) {
			case POSE_SWEEP: return new float[][] {
				{0,0,ra,rf,0,1},{r-3,-6,75,-40,0,1},{r-1,-8,80,-42,0,1},
				{r+2,16,104,22,0,0},{r+7,10,108,18,0,0},{r+13,0,ra,rf,0,1}};
			case POSE_OVERHEAD: return new float[][] {
				{0,0,ra,rf,0,1},{r-8,0,ra,rf,0,1},{r-4,-16,18,172,18,0},{r-1,-14,16,168,14,0},
				{r+2,26,10,42,0,0},{r+8,14,8,28,0,0},{r+14,0,ra,rf,0,1}};
			case POSE_FLICK: return new float[][] {
				{0,0,ra,rf,0,1},{r-2,-4,70,-40,0,1},{r+1,8,72,34,0,0},{r+6,0,ra,rf,0,1}};
			case POSE_CLUB: return new float[][] {
				{0,0,6,10,5,0},{r-2,-8,12,158,40,0},{r+1,20,8,34,0,0},{r+7,0,6,10,5,0}};
			case POSE_GLIDE: return new float[][] {
				{0,0,6,10,5,0},{4,16,52,16,12,0},{12,14,46,20,14,0}};
			default: return new float[][] {
				{0,0,ra,rf,0,1},{r-2,-6,75,-40,0,1},{r+1,10,96,12,0,0},{r+6,6,92,10,0,0},{r+10,0,ra,rf,0,1}};
		}
	}

	/** Every pose but the glide uses only the right arm. */
	public static boolean poseRightArmOnly(int pose) {
		return pose != POSE_GLIDE;
	}

	/** Held poses stay while the state persists; timed ones fade out and expire. */
	public static boolean poseHeld(int pose) {
		return pose == POSE_GLIDE;
	}

	/**
	 * Envelope and rig evaluation for the pose layer. Returns the envelope strength, four
	 * interpolated rig values, the right-arm-only flag and one more interpolated key value,
	 * or null once the pose has faded.
	 */
	public static float[] poseRig(int pose, int release, float age, float endTick) {
		float[][] keys = poseKeys(pose, release);
		float[] rig = new float[7];
		// If age lies past the last key, no segment matches and this default pair with t forced to
		// 1 yields the last key.
		float[] a = keys[0], b = keys[keys.length - 1];
		for (int i = 0; i + 1 < keys.length; i++) {
			if (age >= keys[i][0] && age <= keys[i + 1][0]) { a = keys[i]; b = keys[i + 1]; break; }
		}
		// Equal key ticks would divide by zero without this floor.
		float span = Math.max(0.001F, b[0] - a[0]);
		float t = net.mcreator.iceeramen.systems.jutsu.RockLeeTaijutsuMath.smootherstep(
			net.minecraft.util.math.MathHelper.clamp((age - a[0]) / span, 0F, 1F));
		if (age >= keys[keys.length - 1][0]) t = 1F;
		rig[1] = a[1] + (b[1] - a[1]) * t;
		rig[2] = a[2] + (b[2] - a[2]) * t;
		rig[3] = a[3] + (b[3] - a[3]) * t;
		rig[4] = a[4] + (b[4] - a[4]) * t;
		rig[6] = a[5] + (b[5] - a[5]) * t;
		// Fades in over the first 3 ticks.
		float in = net.mcreator.iceeramen.systems.jutsu.RockLeeTaijutsuMath.smootherstep(
			net.minecraft.util.math.MathHelper.clamp(age / 3.0F, 0F, 1F));
		float out;
		float lastTick = keys[keys.length - 1][0];
		// A non-negative endTick forces a 5-tick fade from that tick; otherwise held poses stay at
		// full strength and timed ones fade over their last 5 key ticks.
		if (endTick >= 0F) {
			out = 1F - net.mcreator.iceeramen.systems.jutsu.RockLeeTaijutsuMath.smootherstep(
				net.minecraft.util.math.MathHelper.clamp((age - endTick) / 5.0F, 0F, 1F));
		} else if (poseHeld(pose)) {
			out = 1F;
		} else {
			out = 1F - net.mcreator.iceeramen.systems.jutsu.RockLeeTaijutsuMath.smootherstep(
				net.minecraft.util.math.MathHelper.clamp((age - (lastTick - 5.0F)) / 5.0F, 0F, 1F));
		}
		rig[0] = Math.min(in, out);
		// The age check keeps the zero strength at age 0, before fade-in, from ending the pose at
		// once.
		if (rig[0] <= 0.001F && age > 3.0F) return null;
		rig[5] = poseRightArmOnly(pose) ? 1f : 0f;
		return rig;
	}

	/** The pose a swing kind strikes through; the cone and full swing use the sweep. */
	public static int poseFor(int swing) {
		switch (swing) {
			case SWING_GUST: return POSE_FLICK;
			case SWING_TORNADO: return POSE_OVERHEAD;
			case SWING_CLUB: return POSE_CLUB;
			case SWING_SNAP: return POSE_SNAP;
			default: return POSE_SWEEP;
		}
	}

	/** Hold length for held poses; timed poses get their keys plus fade slack. */
	public static int poseLifetime(int pose, int release) {
		float[][] keys = poseKeys(pose, release);
		// Example: sweep with release 14 ends its keys at 27, so it lives 29 ticks.
		return poseHeld(pose) ? 80 : (int) Math.ceil(keys[keys.length - 1][0]) + 2;
	}

	/** Ticks after release before she may swing again. */
	public static int recoveryAfterRelease(int swing) {
		// Example: gust 12 - 5 = 7 ticks, full swing 36 - 14 = 22 ticks.
		return totalTicks(swing) - releaseTick(swing);
	}

	public static int releaseTick(int swing) {
		// Out-of-range kinds clamp to the first or last profile rather than throwing.
		return RELEASE[net.minecraft.util.math.MathHelper.clamp(swing, 0, SWING_COUNT - 1)];
	}

	public static int totalTicks(int swing) {
		return TOTAL[net.minecraft.util.math.MathHelper.clamp(swing, 0, SWING_COUNT - 1)];
	}

	public static int moonsFor(int swing) {
		return MOONS[net.minecraft.util.math.MathHelper.clamp(swing, 0, SWING_COUNT - 1)];
	}

	/** Cone damage. */
	public static float coneDamage(float levelScale) {
		// Example at scale 1: 3.0 × 3.2 = 9.6.
		return CONE_DAMAGE * MELEE_BASE * levelScale;
	}

	public static float fullBladeDamage(float levelScale) {
		return FULL_BLADE_DAMAGE * MELEE_BASE * levelScale;
	}

	public static float fullSwingDamage(float levelScale) {
		// Example at scale 1: 1.9 × 3.2 × 3 = 18.24.
		return fullBladeDamage(levelScale) * FULL_BLADES;
	}

	public static float tornadoPulseDamage(float levelScale) {
		return TORNADO_PULSE_DAMAGE * MELEE_BASE * levelScale;
	}

	/** The most one target can take from a tornado's pulses. */
	public static float tornadoMaxDamage(float levelScale) {
		// 60 / 8 is integer division, giving 7 pulses. At scale 1 that is 0.7 × 3.2 × 7 = 15.68.
		return tornadoPulseDamage(levelScale) * (TORNADO_TICKS / TORNADO_PULSE_TICKS);
	}

	/**
	 * Is a point inside the forward arc for the given yaw?
	 */
	public static boolean inCone(float yawDegrees, double dx, double dz, double halfArcDegrees) {
		double len = Math.sqrt(dx * dx + dz * dz);
		// A point on top of her counts as inside, which avoids dividing by zero.
		if (len < 0.0001D) return true;
		double yaw = Math.toRadians(yawDegrees);
		// Minecraft yaw convention: 0 faces +Z, and the look vector is (-sin, cos).
		double lookX = -Math.sin(yaw);
		double lookZ = Math.cos(yaw);
		double cos = (lookX * dx + lookZ * dz) / len;
		// Comparing cosines avoids acos; 28 degrees gives about 0.883.
		return cos >= Math.cos(Math.toRadians(halfArcDegrees));
	}

	/** Where wave {@code blade} sits along the throw axis, as a travel distance from her. */
	public static double frontAt(double ticksSinceRelease, int blade) {
		double t = ticksSinceRelease - blade * (double) FULL_BLADE_GAP_TICKS;
		// Each blade launches 3 ticks after the previous one; -1 means not yet launched. Example:
		// blade 2 at tick 10 is 4 × 1.7 = 6.8 blocks out.
		return t < 0D ? -1D : t * WAVE_SPEED;
	}

	/** Did the advancing front cross the given distance between two samples? */
	public static boolean frontCrossed(double before, double after, double distance) {
		// Half-open, so a distance landing exactly on a sample is counted once across consecutive
		// samples.
		return after >= distance && before < distance;
	}

	/** Lifetime in ticks that lets the last crescent travel the whole radius (plus settle frames). */
	public static int waveLifetime(double radius, int blades) {
		// Example: radius 20, 3 blades gives ceil(11.76) + 6 + 8 = 26 ticks.
		return (int) Math.ceil(radius / WAVE_SPEED) + Math.max(0, blades - 1) * FULL_BLADE_GAP_TICKS + 8;
	}

	/** Heading steering: turn toward the target with a per-tick cap. */
	public static float steerHeading(float headingDegrees, double toLeadX, double toLeadZ) {
		if (toLeadX * toLeadX + toLeadZ * toLeadZ < 1.0E-6D) return headingDegrees;
		// atan2(-x, z) matches the yaw convention used in inCone.
		float lead = (float) Math.toDegrees(Math.atan2(-toLeadX, toLeadZ));
		float delta = net.minecraft.util.math.MathHelper.wrapDegrees(lead - headingDegrees);
		float turn = (float) net.minecraft.util.math.MathHelper.clamp(
			delta, -TORNADO_TURN_DEGREES, TORNADO_TURN_DEGREES);
		return net.minecraft.util.math.MathHelper.wrapDegrees(headingDegrees + turn);
	}

	public static float tornadoStrength(float age) {
		if (age <= 0F) return 0F;
		// Ramps up over 6 ticks, holds until tick 60, and reaches 0 at tick 70.
		float in = net.minecraft.util.math.MathHelper.clamp(age / 6F, 0F, 1F);
		float out = 1F - net.minecraft.util.math.MathHelper.clamp(
			(age - TORNADO_TICKS) / TORNADO_FADE_TICKS, 0F, 1F);
		return Math.min(in, out);
	}

	/** The glide's path: smooth travel between two points, plus a bounded upward hump. */
	public static double[] glidePoint(double sx, double sy, double sz,
	                                  double ex, double ey, double ez, double t) {
		t = net.minecraft.util.math.MathHelper.clamp(t, 0D, 1D);
		// Smoothstep: starts and ends with zero speed.
		double positionT = t * t * (3D - 2D * t);
		double x = sx + (ex - sx) * positionT;
		double z = sz + (ez - sz) * positionT;
		double lift;
		if (ey > sy) {
			double inv = 1D - t;
			lift = 1D - inv * inv; // climbing: reach the target altitude early
		} else {
			lift = t * t * (3D - 2D * t);
		}
		// The hump is zero at both ends, so the endpoints are exact. t^0.8 moves its peak earlier,
		// to t ≈ 0.42.
		return new double[] {x, sy + (ey - sy) * lift + GLIDE_PEAK * Math.sin(Math.PI * Math.pow(t, 0.8D)), z};
	}

	/**
	 * Her floor after reading a reach: the measured distance plus a margin, capped. A read of
	 * nothing (≤ 0) leaves the scripted floor alone.
	 */
	public static double readFloor(double measured, double scripted) {
		// The negated test also returns the scripted floor for NaN.
		if (!(measured > 0D)) return scripted;
		// Example: measured 16, scripted 10 gives 18. The 27 cap never lowers a scripted floor
		// above it.
		return Math.max(scripted, Math.min(READ_MAX_FLOOR, measured + READ_MARGIN));
	}

	/** The ceiling stays at least 4 blocks above the floor. */
	public static double readMaximum(double floor, double scriptedMax) {
		return Math.max(scriptedMax, floor + 4.0D);
	}
}
