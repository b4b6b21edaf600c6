package net.mcreator.iceeramen.systems.jutsu;

/**
 * The Revolving Heaven cinematic as pure, dependency-free tables shared by client and server.
 *
 * <p>Every magnitude is a function of the tick {@code t}, so any phase can be checked without a render loop.
 *
 * <p>There are two kinds of effect the timeline drives: a <em>dome</em> that forms, holds and then breaks apart,
 * and a <em>contact</em> burst that plays once and is gone after a few ticks.
 */
public final class RevolvingHeavenTimeline {
	public static final int KIND_DOME = 0;
	public static final int KIND_CONTACT = 1;
	public static final int KIND_COUNT = 2;

	/** Tick of the white impact frame. */
	public static final int IMPACT_WHITE_TICK = 0;
	/** Tick of the inverted impact frame. */
	public static final int IMPACT_INVERT_TICK = 1;

	/** Dome scale for the first three ticks (pinch, overshoot, settle) before it holds at full size. */
	static final float[] FORM = {0.62F, 0.86F, 1.07F};
	/**
	 * Derived ticks: DOME_END 25, CRACK_FADE 26, VISUALS_END 33.
	 */
	public static final int BREAK_LEAD = 4;
	public static final int BREAK_START = 20;
	public static final int BREAK_TICKS = 5;
	/** The dome is gone once the break has run its course. */
	public static final int DOME_END = BREAK_START + BREAK_TICKS;
	/** Eruption rings start every RING_PERIOD ticks during the hold and each lasts RING_TICKS. */
	public static final int RING_PERIOD = 8;
	public static final int RING_TICKS = 4;
	/** The cracks outlive the dome and start fading one tick after it ends. */
	public static final int CRACK_FADE = DOME_END + 1;
	public static final int VISUALS_END = CRACK_FADE + 7;
	/** Lifetime of a contact burst in ticks. */
	public static final int CONTACT_END = 9;

	public static final float CLOUD_SPIN = 0.21F;
	public static final float STREAK_SPIN = 0.63F;
	public static final float BAND_SPIN = 0.42F;
	public static final float SHEET_SPIN = 0.55F;

	private RevolvingHeavenTimeline() {
	}

	public static int visualsEnd(int kind) {
		// Every kind other than KIND_CONTACT gets the dome's lifetime.
		return kind == KIND_CONTACT ? CONTACT_END : VISUALS_END;
	}

	// ---- broken dome --------------------------------------------------------------------------------

	/** Dome scale per tick: three forming ticks, a hold at full size, then growth while it breaks. */
	public static float domeScale(int t) {
		if (t < 0 || t >= DOME_END) return 0;
		if (t < FORM.length) return FORM[t]; // pinches, overshoots, settles
		if (t < BREAK_START) return 1.0F;    // held at full size
		// Growth starts at 1.07 on tick 20 and reaches 1.35 on tick 24, the last tick before
		// DOME_END.
		return 1.0F + 0.07F * ((t - BREAK_START) + 1);
	}

	/** True while the dome is held at full size. */
	public static boolean holding(int t) {
		return t >= FORM.length && t < BREAK_START;
	}

	/** -1 before the break, then the number of ticks since the break began. */
	public static int breakStep(int t) {
		return t < BREAK_START ? -1 : t - BREAK_START;
	}

	/** Depth of the opening tear in the shell (grows as plates drift apart). */
	public static float tearOpening(int t) {
		int b = breakStep(t);
		// 0.2 on the first break tick, reaching the 1.0 cap at step 4.
		return b < 0 ? 0 : Math.min(1.0F, 0.2F + 0.2F * b);
	}

	/** Plate offset straight outward from the centre while breaking, accelerating. */
	public static float scatter(int t) {
		int b = breakStep(t);
		// Step 1 gives 0.30 and step 4 gives 3.36 (0.18 * 16 + 0.12 * 4).
		return b <= 0 ? 0 : 0.18F * b * b + 0.12F * b;
	}

	/** Plates shrink as they scatter, so far shards fade to nothing. */
	public static float pieceScale(int t) {
		int b = breakStep(t);
		// Step 2 gives 0.76 and step 4 gives 0.28; the result never goes below 0.
		return b <= 1 ? 1.0F : Math.max(0, 1.0F - 0.24F * (b - 1));
	}

	// ---- expanding geometry -------------------------------------------------------------------------

	/** Geometry step, advancing every two ticks. */
	public static int shapeStep(int t) {
		return t < 0 ? -1 : t / 2;
	}

	/** Band ring scale: a thin loop on tick 1, full size while held, shrinking away during the break. */
	public static float bandScale(int t) {
		if (t < 1 || t >= DOME_END) return 0;
		if (t == 1) return 0.55F;                              // thin loop
		if (t < BREAK_START) return 1.0F;                       // held
		// 0.78 on tick 20; the value reaches 0 by tick 24, before the dome ends.
		return Math.max(0, 1.0F - 0.22F * (breakStep(t) + 1));   // shrinks while breaking
	}

	/** Band breakup: cracks climb as it breaks. 0 while still solid. */
	public static float bandTear(int t) {
		int b = breakStep(t);
		// Not clamped: 0.3 on tick 20, then 1.5 by step 4, and still growing after that.
		return b < 0 ? 0 : 0.3F * (b + 1);
	}

	/** Band reach factor: it blows outward as it breaks. */
	public static float bandReach(int t) {
		int b = breakStep(t);
		return b < 0 ? 1.0F : 1.0F + 0.09F * (b + 1);
	}

	/** Interior sphere scale: swells in, holds, then shrinks away during the break. */
	public static float skirtScale(int t) {
		// Already 0 from tick 23 (1 - 0.25 * 4), though the cut-off is CRACK_FADE.
		if (t < 0 || t >= CRACK_FADE) return 0;
		if (t == 0) return 0.5F;   // soft attack
		if (t == 1) return 0.85F;  // swell
		if (t < BREAK_START) return 1.0F;
		return Math.max(0, 1.0F - 0.25F * (t - BREAK_START + 1)); // it does not survive the break
	}

	/** Interior sphere reach factor: it bloats as it blows apart. */
	public static float skirtReach(int t) {
		int b = breakStep(t);
		return b < 0 ? 1.0F : 1.0F + 0.1F * (b + 1);
	}

	/** Light-ray length over the first three ticks. */
	public static float rayLength(int t) {
		switch (t) {
			case 0: return 1.0F;
			case 1: return 0.78F;
			case 2: return 0.50F;
			default: return 0.0F;
		}
	}

	/** Age of the current eruption ring while the dome holds, or -1 when none is showing. */
	public static int ringAge(int t) {
		if (t < 0 || t >= BREAK_START) return -1;
		// Rings show on ticks 0-3, 8-11 and 16-19; the last one ends just before BREAK_START.
		int age = t % RING_PERIOD;
		return age < RING_TICKS ? age : -1;
	}

	/** Eruption pulse strength: the first ring is brighter than the ones that follow. */
	public static float ringStrength(int t) {
		// Depends only on t; pair it with ringAge to know whether a ring is showing.
		return t < RING_PERIOD ? 1.0F : 0.7F;
	}

	// ---- cracks and clods ---------------------------------------------------------------------------

	/** Crack spread: grows over the first two ticks, then stays full until the visuals end. */
	public static float crackSpread(int t) {
		if (t < 0 || t >= VISUALS_END) return 0;
		if (t == 0) return 0.55F;
		return t == 1 ? 0.85F : 1.0F;
	}

	/** Crack opacity: full until CRACK_FADE, then fading in steps. */
	public static float crackAlpha(int t) {
		if (t < 0 || t >= VISUALS_END) return 0;
		if (t < CRACK_FADE) return 1.0F;
		// Ticks 26-28 give 0.62, ticks 29-30 give 0.36, and ticks 31-32 give 0.16 before
		// VISUALS_END.
		if (t < 29) return 0.62F;
		if (t < 31) return 0.36F;
		return 0.16F;
	}

	/** Clod scale: full until tick 16, then shrinking to nothing over the next ticks. */
	public static float clodScale(int t) {
		if (t < 0 || t >= 22) return 0;
		if (t < 16) return 1.0F;
		// About 0.857 on tick 16, down to about 0.143 on tick 21, then 0 from tick 22.
		return 1.0F - (t - 16 + 1) / 7.0F;
	}

	// ---- contact bursts -----------------------------------------------------------------------------

	/** Star flash: full on the first tick, dimmer on the second, then gone. */
	public static float contactStar(int t) {
		return t == 0 ? 1.0F : t == 1 ? 0.6F : 0.0F;
	}

	/** Shockwave puff: swells behind the star over a few ticks, then dissipates. */
	public static float contactPuff(int t) {
		switch (t) {
			case 0: return 0.60F;
			case 1: return 1.00F;
			case 2: // fall through
			case 3: return 1.10F;
			case 4: return 0.85F;
			case 5: return 0.60F;
			case 6: return 0.35F;
			default: return 0.0F;
		}
	}

	/** Burst lines: bright at first, easing off over four ticks. */
	public static float contactLines(int t) {
		// Ticks 0-3 give 1.0, 0.8, 0.6 and 0.4.
		return t >= 0 && t <= 3 ? 1.0F - 0.2F * t : 0.0F;
	}
}
