package net.mcreator.iceeramen.systems.jutsu;

/**
 * Beat math for the Great Fireball's visuals: the orb charge, the flight contrails and the
 * impact blast.
 */
public final class GreatFireballVisualTimeline {
	/** Total ticks the impact visual runs. */
	public static final int IMPACT_DURATION_TICKS = 56;

	// --- Impact blast beat offsets. ---
	/** The white and inverted flash beats at the start of the impact. */
	public static final int IMPACT_WHITE_BEAT = 0;
	public static final int IMPACT_INVERT_BEAT = 1;

	/** Entity ticks per orb mesh step. */
	public static final int ORB_STEP_TICKS = 2;

	/** Stepped orb scales through the charge hold. */
	private static final float[] CHARGE_SNAPS =
			{0.30f, 0.50f, 0.72f, 0.88f, 1.00f};

	/** Ring radius and stroke per beat; a negative radius means no ring. */
	private static final float[] RING_RADIUS = {-1.0f, 0.3f, 0.55f, 0.74f, 0.87f, 0.95f, 1.0f, 1.0f};
	private static final float[] RING_WIDTH = {0.0f, 0.1f, 0.08f, 0.065f, 0.05f, 0.04f, 0.03f, 0.018f};

	private GreatFireballVisualTimeline() {}

	/** Orb mesh step: one step every two entity ticks. */
	public static int orbStep(int ageTicks) {
		// Negative ages clamp to step 0. Age 5 gives step 2.
		return Math.max(0, ageTicks) / ORB_STEP_TICKS;
	}

	/** Stepped orb scale while charging ({@link #CHARGE_SNAPS}); full size once the charge completes. */
	public static float chargeScale(int chargeTicks, int chargeTotal) {
		// Guards the division below. A non-positive total means full size immediately.
		if (chargeTotal <= 0 || chargeTicks >= chargeTotal) return 1.0f;
		// Index runs 0..3 here because chargeTicks < chargeTotal, so the last snap (1.00) is
		// reached only through the early return. For example, chargeTotal 20 and chargeTicks 10
		// give 10*4/20 = 2, which is 0.72.
		int snap = Math.max(0, chargeTicks) * (CHARGE_SNAPS.length - 1) / chargeTotal;
		return CHARGE_SNAPS[Math.min(snap, CHARGE_SNAPS.length - 1)];
	}

	/** Flight contrails gain one billow every 2 flight ticks and cap at 5 billows. */
	public static int tailBillows(int flightTicks) {
		// Flight tick 0 already shows one billow. Tick 8 reaches the cap of 5.
		return Math.min(5, 1 + Math.max(0, flightTicks) / 2);
	}

	/** Core flame scale: grows to the hot center, then dwindles to nothing. */
	public static float fireScale(int beat) {
		if (beat <= 0) return 0.55f;
		if (beat == 1) return 0.78f;
		// Two beats per case after beat 2. Beats 2–3 give 0.82, 6–9 give 1.07 and 20–21 give 0.20.
		// Case 10 (beat 22, FIRE_END_BEAT) and later give 0.
		return switch ((beat - FIRE_START_BEAT) / 2) {
			case 0 -> 0.82f;
			case 1 -> 1.00f;
			case 2, 3 -> 1.07f;
			case 4, 5 -> 1.10f;
			case 6 -> 0.90f;
			case 7 -> 0.68f;
			case 8 -> 0.44f;
			case 9 -> 0.20f;
			default -> 0.0f;
		};
	}

	/** Satellite flame scale: grows in with the core, holds, then sputters out. */
	public static float satelliteScale(int beat) {
		if (beat < FIRE_START_BEAT) return 0.0f;
		if (beat < FIRE_HOT_END_BEAT) return 0.7f;
		if (beat < 14) return 1.0f;
		if (beat < 16) return 0.65f;
		if (beat < 18) return 0.3f;
		return 0.0f;
	}

	/** Core/ember color bias per beat. */
	public static float fireBias(int beat) {
		if (beat < FIRE_HOT_END_BEAT) return 0.08f;
		if (beat < 6) return 0.06f;
		if (beat < 10) return 0.02f;
		if (beat < 14) return -0.03f;
		return -0.02f;
	}

	/** Mesh step index: one per beat for the first two beats, then one every two beats. */
	public static int shapeStep(int beat) {
		// Beats 0, 1, 2, 3, 4 and 5 give steps 0, 1, 2, 2, 3 and 3.
		return beat < FIRE_START_BEAT ? beat : FIRE_START_BEAT + (beat - FIRE_START_BEAT) / 2;
	}

	// --- Ignition ray. ---

	/** The ray's length and width: full through the early beats, then a clean cut. */
	public static float rayLength(int beat) {
		// Beat 0 is 0.8, beats 1–3 are full, beats 4–5 are 0.6 and beat 6 onward is 0.
		return beat <= 0 ? 0.8f : (beat < 4 ? 1.0f : (beat < 6 ? 0.6f : 0.0f));
	}

	public static float rayWidth(int beat) {
		return beat <= 0 ? 1.0f : (beat == 1 ? 0.9f : (beat < 4 ? 0.85f : (beat < 6 ? 0.5f : 0.0f)));
	}

	/** Ring radius per beat; -1 when no ring is drawn. */
	public static float ringRadius(int beat) {
		// Entry 0 is -1, so beat 0 draws no ring. Beats 8 and later fall outside the table and
		// draw none either.
		return beat < 0 || beat >= RING_RADIUS.length ? -1.0f : RING_RADIUS[beat];
	}

	/** Ring stroke width per beat; 0 when no ring is drawn. */
	public static float ringWidth(int beat) {
		return beat < 0 || beat >= RING_WIDTH.length ? 0.0f : RING_WIDTH[beat];
	}

	// --- Keyframe tracks for the fractional-beat variants. ---

	private static final ExplosionBlastTimeline.Track CHARGE = new ExplosionBlastTimeline.Track(0.0f, 0.3f, 3.0f, 0.5f,
			6.0f, 0.72f, 9.0f, 0.88f, 12.0f, 1.0f);
	/**
	 * Keys sit on the even beats where the integer fireScale changes step, so both versions agree
	 * on those beats.
	 */
	private static final ExplosionBlastTimeline.Track FIRE = new ExplosionBlastTimeline.Track(0.0f, 0.55f, 1.0f, 0.78f,
			2.0f, 0.82f, 4.0f, 1.0f, 6.0f, 1.07f, 8.0f, 1.07f, 10.0f, 1.1f, 12.0f, 1.1f, 14.0f, 0.9f, 16.0f, 0.68f,
			18.0f, 0.44f, 20.0f, 0.2f, 22.0f, 0.0f);
	private static final ExplosionBlastTimeline.Track SATELLITE = new ExplosionBlastTimeline.Track(2.0f, 0.7f, 4.0f,
			1.0f, 14.0f, 1.0f, 16.0f, 0.65f, 18.0f, 0.3f, 20.0f, 0.0f);
	private static final ExplosionBlastTimeline.Track BIAS = new ExplosionBlastTimeline.Track(2.0f, 0.08f, 4.0f, 0.06f,
			6.0f, 0.02f, 10.0f, -0.03f, 14.0f, -0.02f);
	private static final ExplosionBlastTimeline.Track RAY = new ExplosionBlastTimeline.Track(0.0f, 0.8f, 1.0f, 1.0f,
			3.0f, 1.0f, 4.0f, 0.6f, 6.0f, 0.0f);
	private static final ExplosionBlastTimeline.Track RAY_WIDTH = new ExplosionBlastTimeline.Track(0.0f, 1.0f, 1.0f,
			0.9f, 2.0f, 0.85f, 3.0f, 0.85f, 4.0f, 0.5f, 6.0f, 0.0f);
	private static final ExplosionBlastTimeline.Track RING = new ExplosionBlastTimeline.Track(1.0f, 0.3f, 2.0f, 0.55f,
			3.0f, 0.74f, 4.0f, 0.87f, 5.0f, 0.95f, 6.0f, 1.0f, 8.0f, 1.0f);
	private static final ExplosionBlastTimeline.Track RING_HALF = new ExplosionBlastTimeline.Track(1.0f, 0.1f, 2.0f,
			0.08f, 3.0f, 0.065f, 4.0f, 0.05f, 5.0f, 0.04f, 6.0f, 0.03f, 7.0f, 0.018f, 8.0f, 0.0f);
	private static final ExplosionBlastTimeline.Track WAVE = new ExplosionBlastTimeline.Track(2.0f, 0.7f, 4.0f, 1.0f,
			9.0f, 1.0f, 12.0f, 0.55f, 14.0f, 0.25f, 16.0f, 0.0f);
	private static final ExplosionBlastTimeline.Track SMOKE_GROW = new ExplosionBlastTimeline.Track(9.0f, 0.0f, 10.0f,
			0.45f, 12.0f, 0.7f, 14.0f, 0.85f, 16.0f, 0.95f, 20.0f, 1.05f);
	private static final ExplosionBlastTimeline.Track SMOKE_SHRINK = new ExplosionBlastTimeline.Track(-2.0f, 1.05f,
			0.0f, 0.82f, 2.0f, 0.57f, 4.0f, 0.32f, 6.0f, 0.0f);
	private static final ExplosionBlastTimeline.Track GROUND_FLAMES = new ExplosionBlastTimeline.Track(10.0f, 1.0f,
			23.0f, 1.0f, 28.0f, 0.7f, 36.0f, 0.45f, 42.0f, 0.2f, 46.0f, 0.0f);
	private static final ExplosionBlastTimeline.Track SCORCH = new ExplosionBlastTimeline.Track(2.0f, 1.0f, 44.0f, 1.0f,
			50.0f, 0.6f, 56.0f, 0.0f);

	/** Easing curve shared with {@link ExplosionBlastTimeline#smooth}. */
	public static float smooth(float t) {
		return ExplosionBlastTimeline.smooth(t);
	}

	/** Fractional ticks → orb mesh step position. */
	public static float orbStep(float ageTicks) {
		return Math.max(0.0f, ageTicks) / 2.0f;
	}

	/** Fractional charge ticks → orb scale along the charge track. */
	public static float chargeScale(float chargeTicks, int chargeTotal) {
		if (chargeTotal <= 0 || chargeTicks >= chargeTotal) return 1.0f;
		// Rescales the charge onto the track's 0..12 keys, which line up with the five snaps. For
		// example, chargeTotal 20 and chargeTicks 10 give 6, which is 0.72.
		return CHARGE.at(Math.max(0f, chargeTicks) * 12.0f / chargeTotal);
	}

	/** Fractional flight ticks → contrail length, matching {@link #tailBillows(int)}'s growth. */
	public static float tailBillows(float flightTicks) {
		return Math.min(5.0f, 1.0f + Math.max(0f, flightTicks) / 2.0f);
	}

	/** Fractional beats → core scale (0 once collapsed). */
	public static float fireScale(float beat) {
		return beat >= FIRE_END_BEAT ? 0f : FIRE.at(Math.max(0f, beat));
	}

	/** Fractional beats → satellite flame scale. */
	public static float satelliteScale(float beat) {
		// The first key is 0.7 at beat 2, so satellites pop in at beat 2 as in the integer version
		// rather than fading up from 0.
		return beat < 2f ? 0f : SATELLITE.at(beat);
	}

	/** Fractional beats → core color bias. */
	public static float fireBias(float beat) {
		// Clamping to 2 makes every earlier beat read the first key (0.08).
		return BIAS.at(Math.max(2f, beat));
	}

	/** Fractional beats → mesh step position, matching {@link #shapeStep(int)}. */
	public static float shapeStep(float beat) {
		// Matches the integer version at whole beats and is continuous at beat 2.
		return beat < 2f ? Math.max(0f, beat) : 2f + (beat - 2f) / 2f;
	}

	/** Fractional beats → ignition ray length/width (0 from beat 6 on). */
	public static float rayLength(float beat) {
		return beat >= 6f ? 0f : RAY.at(Math.max(0f, beat));
	}

	public static float rayWidth(float beat) {
		return beat >= 6f ? 0f : RAY_WIDTH.at(Math.max(0f, beat));
	}

	/** Fractional beats → ring radius and stroke (inactive outside the ring window). */
	public static float ringRadius(float beat) {
		// The ring window is [1, 8), matching the integer table's drawn beats.
		return beat < 1f || beat >= RING_RADIUS.length ? -1f : RING.at(beat);
	}

	public static float ringWidth(float beat) {
		return beat < 1f || beat >= RING_WIDTH.length ? 0f : RING_HALF.at(beat);
	}

	/** Fractional beats → shock wave scale (0 outside beats 2–16). */
	public static float waveScale(float beat) {
		return beat < 2f || beat >= 16f ? 0f : WAVE.at(beat);
	}

	/** Fractional beats → shock wave radius, following the ring radius while it is drawn. */
	public static float waveRadius(float beat) {
		float ring = ringRadius(beat);
		// A non-positive ring value (no ring, or beat 0) falls back to full radius, giving 0.82.
		// Beat 3 gives 0.82 * 0.74 ≈ 0.61.
		return 0.82f * (ring > 0f ? ring : 1.0f);
	}

	/** Fractional beats → smoke lobe scale; each lobe starts shrinking at its own staggered beat. */
	public static float smokeScale(float beat, int lobe) {
		if (beat < 9f) return 0f;
		float shrinkStart = SMOKE_HOLD_END_BEAT + Math.floorMod(lobe, 3) * 3;
		float grow = SMOKE_GROW.at(beat);
		// The shrink track is keyed from -2, so the fade starts two beats before shrinkStart. The
		// min with grow stops it from ever exceeding the grown size, and the max stops it from
		// going below 0.
		return beat < shrinkStart - 2f ? grow : Math.min(grow, Math.max(0f, SMOKE_SHRINK.at(beat - shrinkStart)));
	}

	/** Fractional beats → smoke rise since beat 10. */
	public static float smokeRise(float beat) {
		return Math.max(0f, beat - 10f);
	}

	public static float smokeShapeStep(float beat) {
		return beat / 4f;
	}

	/** Fractional beats → smoke lighting, fading out around beats 19–21. */
	public static float smokeLight(float beat) {
		// The argument goes from 0 at beat 19 to 1 at beat 21.
		return 1.0f - smooth((beat - 19.0f) / 2.0f);
	}

	/** Fractional beats → share of ground flames drawn (0 outside beats 10–46). */
	public static float groundFlameShare(float beat) {
		return beat < 10f || beat >= 46f ? 0f : GROUND_FLAMES.at(beat);
	}

	/** Fractional beats → scorch alpha (0 outside beats 2–56). */
	public static float scorchAlpha(float beat) {
		return beat < 2f || beat >= 56f ? 0f : SCORCH.at(beat);
	}

	// --- Impact blast: ring, fire, smoke and ground flames. ---

	public static final int SMOKE_START_BEAT = 10;
	public static final int SMOKE_LIT_END_BEAT = 20;
	public static final int SMOKE_HOLD_END_BEAT = 32;
	public static final int SMOKE_END_BEAT = 48;

	public static final int FIRE_START_BEAT = 2;
	public static final int FIRE_HOT_END_BEAT = 4;
	public static final int FIRE_END_BEAT = 22;

	/** Fire palette index: gather, hot, then cool. */
	public static int firePalette(int beat) {
		if (beat < FIRE_HOT_END_BEAT) return 0;
		// Palette 0 covers beats below 4, palette 1 covers 4–13 and palette 2 covers 14 and later.
		return beat < 14 ? 1 : 2;
	}

	/** Shock wave scale: a short opening step, a full hold, then a stepped ease to zero by beat 16. */
	public static float waveScale(int beat) {
		if (beat < 2) return 0f;
		if (beat < 4) return 0.7f;
		if (beat < 10) return 1.0f;
		if (beat < 12) return 0.75f;
		if (beat < 14) return 0.45f;
		if (beat < 16) return 0.2f;
		return 0f;
	}

	/** Shock wave radius, following the ring radius while it is drawn. */
	public static float waveRadius(int beat) {
		float ring = ringRadius(beat);
		return 0.82f * (ring > 0f ? ring : 1.0f);
	}

	/** Ground scorch alpha: a solid hold, then two fade steps. Zero outside beats 2–55. */
	public static final int SCORCH_FADE_START_BEAT = 44;

	public static float scorchAlpha(int beat) {
		if (beat < FIRE_START_BEAT || beat >= 56) return 0f;
		if (beat < SCORCH_FADE_START_BEAT) return 1f;
		// Alpha is 0.66 for beats 44–49 and 0.33 for 50–55.
		return beat < 50 ? 0.66f : 0.33f;
	}

	/** Smoke grows in steps, holds, then each lobe shrinks away on its own staggered start. */
	public static float smokeScale(int beat, int lobe) {
		if (beat < SMOKE_START_BEAT) return 0f;
		if (beat < 12) return 0.45f;
		if (beat < 14) return 0.70f;
		if (beat < 16) return 0.85f;
		if (beat < 20) return 0.95f;
		// floorMod keeps negative lobe ids in 0..2. Lobes 0, 1 and 2 start shrinking at beats 32,
		// 35 and 38, and lobe -1 starts at 38.
		int shrinkStart = SMOKE_HOLD_END_BEAT + Math.floorMod(lobe, 3) * 3;
		if (beat < shrinkStart) return 1.05f;
		int step = (beat - shrinkStart) / 2;  // 3 shrink steps, then gone
		// Lobe 0 gives 0.82 at beats 32–33, 0.57 at 34–35 and 0.32 at 36–37, then 0 from beat 38.
		return step >= 3 ? 0f : 0.82f - 0.25f * step;
	}

	/** Smoke is lit by the fire until beat 20. */
	public static boolean smokeLit(int beat) {
		return beat < SMOKE_LIT_END_BEAT;
	}

	public static int smokeRiseTicks(int beat) {
		if (beat <= SMOKE_START_BEAT) return 0;
		// Rise advances in whole two-beat steps. Beat 15 gives (5/2)*2 = 4.
		return ((beat - SMOKE_START_BEAT) / 2) * 2;
	}

	public static int smokeShapeStep(int beat) {
		return beat / 4;
	}

	// --- Ground flames around the impact point. ---

	public static final int GROUND_FLAME_START_BEAT = 10;
	public static final int GROUND_FLAME_END_BEAT = 46;

	/** Share of ground flames drawn: full at first, then thinning out in steps. */
	public static float groundFlameShare(int beat) {
		if (beat < GROUND_FLAME_START_BEAT || beat >= GROUND_FLAME_END_BEAT) return 0f;
		if (beat < 24) return 1.0f;
		if (beat < 32) return 0.7f;
		if (beat < 40) return 0.45f;
		return 0.2f;
	}

}
