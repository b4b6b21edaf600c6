package net.mcreator.iceeramen.systems.jutsu;

/**
 * RaikageLariatVfxMath — the pure, world-free phase math behind
 * {@link RaikageLariatVfx}, kept in its own class so the curves do not depend
 * on world state. The curves are baked into step tables.
 */
public final class RaikageLariatVfxMath {
	private RaikageLariatVfxMath() {}

	public static final int MODE_CHARGE = 0;
	public static final int MODE_HIT = 1;
	public static final int MODE_WALL = 2;
	/**
	 * validMode accepts 0 up to MODE_COUNT - 1, so any new mode must sit below MODE_COUNT.
	 */
	public static final int MODE_COUNT = 3;

	/** Maximum lifetime of a charge rider, ticks. */
	public static final int CHARGE_MAX_TICKS = 140;
	/** Ticks a charge rider lingers after its end. */
	public static final int CHARGE_LINGER_TICKS = 30;
	/** Ticks the wrap flickers after the end. */
	public static final int GUTTER_TICKS = 6;

	/** One-shot burst lifetimes, ticks. */
	public static final int HIT_VISUALS_END = 44;
	public static final int WALL_VISUALS_END = 50;
	public static final int FOOTFALL_TICKS = 2;
	public static final int FOOTPRINT_LIFE = 26;
	public static final int PUSH_OFF_LIFE = 30;
	public static final int HIT_FLARE_TICKS = 3;
	public static final int VICTIM_SHOCK_TICKS = 12;
	/** Maximum ticks the client holds a fixed burst at age 0 for its caster. */
	public static final int ARRIVAL_WAIT_TICKS = 3;
	public static final double FOOT_DUST_TOP = 0.7;
	public static final double HIT_DUST_TOP = 0.95;

	/** Core flare scale per tick. */
	private static final float[] CORE = {1f, 0.74f, 0.48f, 0.26f};

	/**
	 * Each table's length sets how long its effect is visible: bolts for 8 ticks, rings for 7 and
	 * rays for 3. Past the end, the getters return 0.
	 */
	private static final float[] BOLT_REACH = {0.55f, 1f, 1f, 0.88f, 0.72f, 0.54f, 0.36f, 0.20f};
	private static final float[] BOLT_WIDTH = {1f, 1f, 0.88f, 0.74f, 0.60f, 0.46f, 0.34f, 0.24f};
	private static final float[] RING_RADIUS = {0.60f, 1.50f, 2.30f, 2.90f, 3.30f, 3.55f, 3.70f};
	private static final float[] RING_HALF = {0.17f, 0.13f, 0.10f, 0.075f, 0.055f, 0.040f, 0.026f};
	private static final float[] RAY_REACH = {1f, 0.8f, 0.45f};

	/** Push shockwave ring radius and half-width, ticks 0..3. */
	private static final float[] PUSH_RING_RADIUS = {0.45f, 0.95f, 1.35f, 1.60f};
	private static final float[] PUSH_RING_HALF = {0.10f, 0.075f, 0.05f, 0.03f};

	public static boolean validMode(int mode) {
		return mode >= MODE_CHARGE && mode < MODE_COUNT;
	}

	public static int visualsEnd(int mode) {
		// Any mode other than hit or wall, including an invalid one, gets the charge lifetime.
		return mode == MODE_HIT ? HIT_VISUALS_END : mode == MODE_WALL ? WALL_VISUALS_END : CHARGE_MAX_TICKS;
	}

	// ---- charge arm crawl / shoulder binary / flicker --------------------

	/** Per-node arm reach factor for the charge trail, ticks 0..6+. */
	public static float armCrawl(int t) {
		if (t < 0) return 0f;
		// For example, ticks 0-1 give 0.30, 2-3 give 0.60, 4-5 give 0.85, and tick 6 or later
		// gives 1.
		if (t < 2) return 0.30f;
		if (t < 4) return 0.60f;
		if (t < 6) return 0.85f;
		return 1f;
	}

	/** Shoulder crawl factor: 0 below tick 5, 0.5 to tick 7, then full. */
	public static float shoulderCrawl(int t) {
		if (t < 5) return 0f;
		if (t < 7) return 0.5f;
		return 1f;
	}

	/** The wrap's flicker level: hash below 0.22 → 0.62, below 0.58 → 0.84, else full. */
	public static float flicker(int t, int seed) {
		float h = hash01(seed, t, 7);
		// For example, a hash of 0.4 gives 0.84. The same seed and tick always give the same
		// level.
		return h < 0.22f ? 0.62f : h < 0.58f ? 0.84f : 1f;
	}

	// ---- lightning slots ---------------------------------------------------

	/** Slot is on for the first {@code on} ticks of each period; slots are offset by 3 ticks. */
	public static boolean slotOn(int t, int slot, int period, int on) {
		// floorMod keeps negative ticks in range. For example, with period 8, on 2 and slot 1,
		// tick 5 gives (5+3) mod 8 = 0, so the slot is on.
		return Math.floorMod(t + slot * 3, period) < on;
	}

	/** Floored period count: identical during an on-run, advances at each period boundary. */
	public static int slotEpoch(int t, int slot, int period) {
		// For example, with period 8 and slot 1, ticks 5 through 12 all share epoch 1.
		return Math.floorDiv(t + slot * 3, period);
	}

	/**
	 * Wrap line-length factor: 0.55 on the first run tick, then full; after the
	 * end it drops to 0.6, 0.3 and 0 every 2 ticks.
	 */
	public static float lineScale(int runAge, int sinceEnd) {
		if (runAge < 0) return 0f;
		// Once the end has happened, it overrides the run age.
		if (sinceEnd >= 0) return sinceEnd < 2 ? 0.6f : sinceEnd < 4 ? 0.3f : 0f;
		return runAge < 1 ? 0.55f : 1f;
	}

	/** Wrap brightness: full while running, then alternating 0.55/0 for GUTTER_TICKS after the end. */
	public static float wrapLevel(int runAge, int sinceEnd) {
		if (runAge < 0) return 0f;
		if (sinceEnd < 0) return 1f;
		if (sinceEnd >= GUTTER_TICKS) return 0f;
		// With GUTTER_TICKS 6, the wrap shows 0.55 at ticks 0, 2 and 4 after the end.
		return (sinceEnd % 2 == 0) ? 0.55f : 0f;
	}

	// ---- footfalls -------------------------------------------------------

	/** Tick of footfall k on the every-other-tick stride. */
	public static int footfallTick(int k) {
		return 2 * k;
	}

	/** Footfall count through the live age, capped at the last in-run tick. */
	public static int footfalls(int runAge, int runTicks) {
		if (runAge < 0) return 0;
		// A negative runTicks means the run is still going, so the count is uncapped. For example,
		// runAge 9 with runTicks 6 gives last = 5, which is 3 footfalls (ticks 0, 2 and 4).
		int last = runTicks >= 0 ? Math.min(runAge, Math.max(0, runTicks - 1)) : runAge;
		return last / 2 + 1;
	}

	/** Dust puff: 0.5, 0.85, hold 1, then 0.7, 0.45, 0.2 over its 14 ticks. */
	public static float puffScale(int t) {
		if (t < 0 || t >= 14) return 0f;
		if (t < 2) return 0.5f;
		if (t < 4) return 0.85f;
		if (t < 8) return 1f;
		if (t < 10) return 0.7f;
		if (t < 12) return 0.45f;
		return 0.2f;
	}

	/** Foot sparks show for the first 3 ticks. */
	public static boolean footSparks(int t) {
		return t >= 0 && t < 3;
	}

	// ---- crack engine (standalone hit / wall) ----------------------------

	/** Crack grow: 0.55, 0.85, then full from tick 2. */
	public static float crackSpread(int t) {
		if (t < 0) return 0f;
		if (t == 0) return 0.55f;
		if (t == 1) return 0.85f;
		return 1f;
	}

	/** Crack alpha: full until life-12, then 0.65/0.35 for 4 ticks each, 0.15 until life. */
	public static float crackAlpha(int t, int life) {
		if (t < 0 || t >= life) return 0f;
		// For example, with life 26 the alpha is full through tick 13, 0.65 for ticks 14-17, 0.35
		// for 18-21 and 0.15 for 22-25. A life under 12 makes fade negative, so the alpha starts
		// in a later band.
		int fade = life - 12;
		if (t < fade) return 1f;
		if (t < fade + 4) return 0.65f;
		if (t < fade + 8) return 0.35f;
		return 0.15f;
	}

	// ---- push shockwave ----------------------------------------------------

	public static float pushRingRadius(int t) {
		return t >= 0 && t < PUSH_RING_RADIUS.length ? PUSH_RING_RADIUS[t] : 0f;
	}

	public static float pushRingHalf(int t) {
		return t >= 0 && t < PUSH_RING_HALF.length ? PUSH_RING_HALF[t] : 0f;
	}

	// ---- one-shot gate / impact flare (hit + wall modes) ------------------

	/**
	 * Client one-shot gate: the caster is still arriving while it is farther
	 * than 1.2 blocks (wall) or 2.1 blocks (otherwise) horizontally.
	 */
	public static boolean stillArriving(int mode, double dx, double dz) {
		double reach = mode == MODE_WALL ? 1.2d : 2.1d;
		// The comparison is squared, so no square root is needed. A caster exactly at the reach
		// counts as arrived.
		return dx * dx + dz * dz > reach * reach;
	}

	/** True on the impact tick. */
	public static boolean impactFrame(int t) {
		return t == 0;
	}

	/** Core flare scale per tick. */
	public static float coreScale(int t) {
		return t >= 0 && t < CORE.length ? CORE[t] : 0f;
	}

	public static float boltReach(int t) {
		return t >= 0 && t < BOLT_REACH.length ? BOLT_REACH[t] : 0f;
	}

	public static float boltWidth(int t) {
		return t >= 0 && t < BOLT_WIDTH.length ? BOLT_WIDTH[t] : 0f;
	}

	public static float rayReach(int t) {
		return t >= 0 && t < RAY_REACH.length ? RAY_REACH[t] : 0f;
	}

	public static float ringRadius(int t) {
		return t >= 0 && t < RING_RADIUS.length ? RING_RADIUS[t] : 0f;
	}

	public static float ringHalf(int t) {
		return t >= 0 && t < RING_HALF.length ? RING_HALF[t] : 0f;
	}

	// ---- impact burst (hit + wall modes) ---------------------------------

	/**
	 * Lobe scale from tick 1: grow 0.55/0.85/1.0, hold until a per-lobe
	 * staggered start from tick 12, then shrink 0.8-0.25·i every 2 ticks.
	 */
	public static float burstLobeScale(int t, int lobe) {
		if (t < 1) return 0f;
		float grow = t < 3 ? 0.55f : t < 5 ? 0.85f : 1f;
		// Lobes 0-3 start shrinking at ticks 12, 14, 16 and 18, and the pattern repeats every 4
		// lobes. Each shrink step gives 0.8, 0.55, then 0.3, then 0. For example, lobe 1 at tick
		// 16 is 0.55.
		int shrinkStart = 12 + Math.floorMod(lobe * 5, 4) * 2;
		if (t < shrinkStart) return grow;
		int step = (t - shrinkStart) / 2;
		return step >= 3 ? 0f : 0.8f - 0.25f * step;
	}

	/** Side-skirt burst of the standalone hit: 0.6,0.9,1..10,0.6,0.3 over 1..15, else 0. */
	public static float skirtScale(int t) {
		if (t < 1 || t >= 16) return 0f;
		if (t < 3) return 0.6f;
		if (t < 5) return 0.9f;
		if (t < 11) return 1f;
		if (t < 13) return 0.6f;
		return 0.3f;
	}

	/** Residual arcs show from tick 3, lasting 12 ticks. */
	public static boolean residualArcs(int t) {
		return t >= 3 && t < 15;
	}

	/** Rock scale: 1 until end-10, then linear sink toward 0 by end. */
	public static float rockScale(int t, int end) {
		if (t < 0 || t >= end) return 0f;
		int sink = end - 10;
		if (t < sink) return 1f;
		// For example, with end 44 the sink starts at 34: tick 34 is about 0.91 and tick 43 is
		// about 0.09. The scale only reaches 0 at the end itself.
		return 1f - (t - sink + 1) / 11f;
	}

	/** Stable seed-keyed [0,1) hash for the renderer's per-rider accents. */
	static float hash01(int seed, int index, int channel) {
		int h = seed * 0x9E3779B1 ^ index * 0x85EBCA77 ^ channel * 0xC2B2AE3D;
		h ^= h >>> 15;
		h *= 0x2C1B3C6D;
		h ^= h >>> 12;
		h *= 0x297A2D39;
		h ^= h >>> 15;
		// The top 24 bits scaled by 2^-24 give a value in [0, 1) that never reaches 1. The
		// multiplications wrap in int arithmetic.
		return (h >>> 8) * 0x1p-24f;
	}
}
