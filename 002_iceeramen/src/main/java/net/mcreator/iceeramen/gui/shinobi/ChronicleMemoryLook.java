package net.mcreator.iceeramen.gui.shinobi;

/**
 * Pure logic for the Chronicle "flashback" memory look.
 *
 * <p>Everything here is deterministic math with no Minecraft or OpenGL dependency, so the
 * animation model, the strength curves and the procedural texels can be tested headlessly.
 *
 * <h3>Unit contract</h3>
 * <ul>
 *   <li>Time is {@code long} milliseconds.</li>
 *   <li>Every strength ({@code level}, {@code pulse}) is an {@code [0,1]} fraction;
 *       {@code flicker} is in {@code [-1,1]}.</li>
 *   <li>Every alpha getter returns a {@code 0..255} alpha; out-of-range inputs are clamped.</li>
 *   <li>Colors are {@code 0xRRGGBB} in; packed texels are produced only where noted.</li>
 * </ul>
 */
public final class ChronicleMemoryLook {

	private ChronicleMemoryLook() {
	}

	// ───────────────────────── Tunables ─────────────────────────

	/** Side length of the generated grain tile (power of two). */
	public static final int GRAIN_TILE = 128;
	/** Side length of the generated vignette texture (power of two). */
	public static final int VIGNETTE_TILE = 128;
	/** Grain advances one frame every this many film-clock ms (~24 fps film cadence). */
	public static final long GRAIN_FRAME_MS = 41L;
	/** Entry-fade duration, in film-clock ms. */
	public static final long FADE_IN_MS = 900L;
	/** Exit-fade duration, in film-clock ms (longer than entry). */
	public static final long FADE_OUT_MS = 1600L;
	/** Length of the one-time pulse after entry, in film-clock ms. */
	public static final long PULSE_MS = 3600L;
	/**
	 * Cap on a single frame's film-clock advance. After an alt-tab or a long pause the wall clock
	 * can leap by seconds; capping the step turns that resume into a smooth slow-down instead of
	 * one abrupt jump.
	 */
	public static final long MAX_FRAME_STEP_MS = 100L;
	/** Warm screen tone. */
	public static final int TONE_RGB = 0xFFE6C4;
	/** Warm wash color. */
	public static final int WASH_RGB = 0x6B4A1E;
	/**
	 * Resting wash alpha before flicker and strength. At strength 0.5 it is 23.
	 */
	public static final int WASH_ALPHA = 46;
	/** Flicker amplitude (± alpha) added to the wash in FILM mode. */
	public static final int FLICKER_ALPHA = 5;
	/** Dark warm vignette color. */
	public static final int VIGNETTE_RGB = 0x5A3A16;
	/** Resting vignette corner strength. */
	public static final float VIGNETTE_STRENGTH = 0.62f;
	/** Extra corner-alpha multiplier at the peak of the entry pulse (≈35% stronger). */
	public static final float PULSE_BOOST = 0.35f;
	/** Max grain texel opacity before the layer's global strength is applied. */
	public static final float GRAIN_STRENGTH = 0.13f;
	public static final int GRAIN_LIGHT_RGB = 0xFFF0D6; // pale warm specks
	public static final int GRAIN_DARK_RGB = 0x181008; // deep warm specks

	// ───────────────────────────────── Effect mode ─────────────────────────────────

	/**
	 * The resolved presentation mode. {@link #FILM} is the full path (flicker + pulse + grain);
	 * {@link #PLAIN} keeps the stable look without the animated film work; {@link #BANDS} is the
	 * fallback when the overlay textures are not ready.
	 */
	public enum Mode {
		FILM, PLAIN, BANDS
	}

	/**
	 * Resolve the effect mode from the film-effects option and whether the generated textures
	 * are ready. Missing textures always win over the option.
	 */
	public static Mode mode(boolean filmEffectsOption, boolean texturesReady) {
		if (!texturesReady)
			return Mode.BANDS;
		return filmEffectsOption ? Mode.FILM : Mode.PLAIN;
	}

	/** Whether the grain layer should be drawn this frame: only in FILM mode and with no screen open. */
	public static boolean grainVisible(Mode mode, boolean screenOpen) {
		return mode == Mode.FILM && !screenOpen;
	}

	// ───────────────────────────────── Film clock ─────────────────────────────────

	/**
	 * Advance the pausable film clock by a wall-clock frame delta. The step is capped at
	 * {@link #MAX_FRAME_STEP_MS}; paused or non-positive deltas leave the clock put.
	 */
	public static long advanceFilmClock(long clock, long frameDeltaMs, boolean paused) {
		if (paused || frameDeltaMs <= 0L)
			return clock;
		// A 2500 ms stall advances the clock by only 100 ms.
		return clock + Math.min(frameDeltaMs, MAX_FRAME_STEP_MS);
	}

	// ───────────────────────────────── Envelope ─────────────────────────────────

	/**
	 * A strength envelope (0..1) driven by film-clock time. Entry eases in then holds; exit eases
	 * out from the <em>current</em> strength, so a change mid-fade turns around without a pop.
	 */
	public static final class Envelope {
		private static final long NEVER = Long.MIN_VALUE;
		private boolean on;
		/**
		 * Long.MIN_VALUE marks "never changed", so level stays 0 until the first update.
		 */
		private long changedAt = Long.MIN_VALUE;
		private float from;
		private long enteredAt = Long.MIN_VALUE;

		/** Set the target on/off as of film-clock {@code nowMs}. */
		public void update(boolean active, long nowMs) {
			if (active == this.on)
				return;
			// Captured before `on` flips, so the new fade starts from the current level. Example:
			// switching off 450 ms into entry gives from = 0.5, which then falls to 0 over the
			// full 1600 ms.
			this.from = this.level(nowMs);
			this.on = active;
			this.changedAt = nowMs;
			if (active)
				this.enteredAt = nowMs;
		}

		/** Current strength 0..1 at film-clock {@code nowMs}. */
		public float level(long nowMs) {
			if (this.changedAt == Long.MIN_VALUE)
				return 0f;
			// A time earlier than the change is treated as the change instant.
			long elapsed = Math.max(0L, nowMs - this.changedAt);
			if (this.on)
				return this.from + (1f - this.from) * smooth(elapsed / (float) FADE_IN_MS);
			return this.from * (1f - smooth(elapsed / (float) FADE_OUT_MS));
		}

		/**
		 * One-shot pulse (0..1) after entry: rises to a single peak in the middle of a
		 * {@link #PULSE_MS} window and falls back to 0, never repeating.
		 */
		public float pulse(long nowMs) {
			if (!this.on || this.enteredAt == Long.MIN_VALUE)
				return 0f;
			long since = nowMs - this.enteredAt;
			if (since <= 0L || since >= PULSE_MS)
				return 0f;
			// sin² peaks at 1 at 1800 ms and is 0 at both ends of the window.
			double s = Math.sin(Math.PI * since / PULSE_MS); // single 0→1→0 arch
			return (float) (s * s);
		}

		public boolean isOn() {
			return this.on;
		}

		/**
		 * Returns to the never-changed state: level and pulse read 0 until the next update.
		 */
		public void reset() {
			this.on = false;
			this.changedAt = Long.MIN_VALUE;
			this.from = 0f;
			this.enteredAt = Long.MIN_VALUE;
		}
	}

	static float smooth(float t) {
		if (t <= 0f)
			return 0f;
		if (t >= 1f)
			return 1f;
		// Smoothstep with zero slope at both ends. Example: smooth(0.25) = 0.15625.
		return t * t * (3f - 2f * t);
	}

	/**
	 * A mild three-layer flicker in [-1, 1] (overlapping incommensurate sines) so the light
	 * breathes like old film without an obvious repeating rhythm.
	 */
	public static float flicker(long filmMs) {
		double t = filmMs / 1000.0;
		// The weights 0.5 + 0.3 + 0.2 sum to 1, so the result never leaves [-1, 1].
		return (float) (0.50 * Math.sin(3.330088212805181 * t) + 0.30 * Math.sin(8.607963870836034 * t + 1.1)
				+ 0.20 * Math.sin(13.257520998148927 * t + 2.3));
	}

	// ───────────────────────────────── Pure alpha getters ─────────────────────────────────

	/** Tone channel pre-inverted as 255 − (255 − channel) · strength, so strength 0 is neutral white. */
	public static int toneChannel(int channel, float strength) {
		// Example: channel 0xC4 (196) at strength 0.5 gives round(255 - 59·0.5) = 226.
		return clampByte(Math.round(255f - (255f - (channel & 0xFF)) * clamp01(strength)));
	}

	/**
	 * Wash alpha. The flicker is a signed ±{@link #FLICKER_ALPHA} term layered only in
	 * {@link Mode#FILM}; PLAIN/BANDS hold a flat alpha. Scaled by the overlay strength.
	 */
	public static int washAlpha(float strength, float flicker, Mode mode) {
		float base = WASH_ALPHA + (mode == Mode.FILM ? FLICKER_ALPHA * clampSigned(flicker) : 0f);
		// In FILM at strength 1 the alpha ranges over 41..51. In other modes it is a flat 46.
		return clampByte(Math.round(base * clamp01(strength)));
	}

	/**
	 * Opacity of the vignette quad. PLAIN and BANDS use a fixed strength; only FILM layers in the
	 * entry pulse. Always scaled by the overlay strength.
	 */
	public static int vignetteAlpha(float strength, float pulse, Mode mode) {
		float boost = mode == Mode.FILM ? 1f + PULSE_BOOST * clamp01(pulse) : 1f;
		// Resting alpha is round(255·0.62) = 158. At the pulse peak, 0.62·1.35 = 0.837 gives 213.
		// The min keeps larger boosts from exceeding full strength.
		return clampByte(Math.round(255f * Math.min(1f, VIGNETTE_STRENGTH * boost) * clamp01(strength)));
	}

	/** Global opacity of the grain layer (its per-texel alpha already carries the noise). */
	public static int grainAlpha(float strength) {
		// 33 at full strength.
		return clampByte(Math.round(255f * GRAIN_STRENGTH * clamp01(strength)));
	}

	// ──────────────────────── Grain animation model (pure ints) ────────────────────────

	/** The discrete grain frame index for a film-clock time — a hard cut every {@link #GRAIN_FRAME_MS}. */
	public static long grainFrame(long filmMs) {
		// Negative times map to frame 0. Example: 1000 ms is frame 24.
		return Math.max(0L, filmMs) / GRAIN_FRAME_MS;
	}

	/**
	 * Deterministic per-frame U offset into the grain tile. The offset strides by a prime and adds
	 * a little hashed jitter, producing an irregular hop rather than a smooth pan.
	 */
	public static int grainOffsetU(long frame) {
		int f = (int) frame;
		// floorMod keeps the result in 0..127 even when f·67 overflows negative. remainderUnsigned
		// keeps the jitter in 0..28 whatever the hash sign. Frame 0 gives U = 0.
		return Math.floorMod(f * 67 + Integer.remainderUnsigned(hash(f), 29), GRAIN_TILE);
	}

	/** Independent prime stride for the V axis so the hop walks the tile on both axes. */
	public static int grainOffsetV(long frame) {
		int f = (int) frame;
		return Math.floorMod(f * 41 + 17 + Integer.remainderUnsigned(hash(f ^ 0x5bd1e995), 23), GRAIN_TILE);
	}

	/** Screen pixels per grain texel: one per 600 framebuffer rows, clamped to 1..4. */
	public static int grainTexelPixels(int framebufferHeight) {
		// Examples: 1080 rows give 2, 2160 rows give 4, and anything under 300 rows is clamped to
		// 1.
		int pixels = Math.round(framebufferHeight / 600f);
		return Math.max(1, Math.min(4, pixels));
	}

	/** UV span required to cover a full framebuffer axis at the chosen pixel scale. */
	public static float grainUvSpan(int framebufferPixels, int texelPixels) {
		// Example: 1080 px at 2 px per texel spans 1080/256 ≈ 4.22 tiles.
		return framebufferPixels / (float) (GRAIN_TILE * Math.max(1, texelPixels));
	}

	// ──────────────────────────────── Procedural texels ────────────────────────────────

	/**
	 * Deterministic grain noise in roughly [-1, 1] for tile cell ({@code x},{@code y}).
	 * The sum of two independent hashed halves gives a triangular distribution peaked at 0, so
	 * most cells stay faint and only a sparse minority become visible flecks.
	 */
	public static float grainNoise(int x, int y) {
		// x + y·128 is distinct for every cell inside the tile.
		int a = hash(x + y * GRAIN_TILE + 0x2C1B_3C6D);
		int b = hash(a ^ 0x297a2d39);
		// The top 24 bits over 2^24 give [0, 1), so the sum minus 1 lies in [-1, 1).
		float u1 = (a >>> 8) / 16_777_216f;
		float u2 = (b >>> 8) / 16_777_216f;
		return (u1 + u2) - 1f; // [-1,1], triangular, σ≈0.41
	}

	/**
	 * The grain texel (ABGR) for cell ({@code x},{@code y}). Noise sign picks a pale or deep warm
	 * speck; the noise magnitude becomes the alpha.
	 */
	public static int grainTexel(int x, int y) {
		float n = grainNoise(x, y);
		int rgb = n >= 0f ? GRAIN_LIGHT_RGB : GRAIN_DARK_RGB;
		// Noise near 0 gives a nearly transparent texel, whichever color is picked.
		int alpha = clampByte(Math.round(Math.abs(n) * 255f));
		return abgr(alpha, rgb);
	}

	/**
	 * Vignette corner weight in [0, 1] for cell ({@code x},{@code y}) on a {@code size} tile:
	 * 0 (clear) inside a soft inner radius, 1 (dark) in the far corners, smoothly eased between.
	 */
	public static float vignetteWeight(int x, int y, int size) {
		double nx = ((x + 0.5) / size) * 2.0 - 1.0; // -1..1 across the tile
		double ny = ((y + 0.5) / size) * 2.0 - 1.0;
		// Dividing by √2 maps the corner distance to about 1. Example: an edge midpoint has d ≈
		// 0.707, t ≈ 0.569, and weight ≈ 0.60.
		double d = Math.sqrt(nx * nx + ny * ny) / Math.sqrt(2.0); // 0 center .. 1 corner
		double inner = 0.32; // soft clear radius
		double t = (d - inner) / (1.0 - inner);
		if (t <= 0.0)
			return 0f;
		if (t >= 1.0)
			return 1f;
		double eased = t * t * (3.0 - 2.0 * t); // smoothstep
		return (float) eased;
	}

	/** The vignette texel (ABGR): constant {@link #VIGNETTE_RGB}, the corner weight as alpha. */
	public static int vignetteTexel(int x, int y, int size) {
		return abgr(clampByte(Math.round(vignetteWeight(x, y, size) * 255f)), VIGNETTE_RGB);
	}

	// ─────────────────────────────────── Helpers ───────────────────────────────────

	/** Pack an alpha and a {@code 0xRRGGBB} color into the ABGR int layout. */
	static int abgr(int alpha, int rgb) {
		int r = (rgb >> 16) & 0xFF;
		int g = (rgb >> 8) & 0xFF;
		int b = rgb & 0xFF;
		// Red lands in the low byte. Example: alpha 255 with 0xFFE6C4 packs to 0xFFC4E6FF.
		return ((alpha & 0xFF) << 24) | (b << 16) | (g << 8) | r;
	}

	/** Deterministic integer avalanche hash. */
	static int hash(int x) {
		// Input 0 always hashes to 0.
		x ^= x >>> 16;
		x *= 0x7feb352d;
		x ^= x >>> 15;
		x *= 0x846ca68b;
		x ^= x >>> 16;
		return x;
	}

	private static float clamp01(float v) {
		return v <= 0f ? 0f : (v >= 1f ? 1f : v);
	}

	private static float clampSigned(float v) {
		return v <= -1f ? -1f : (v >= 1f ? 1f : v);
	}

	private static int clampByte(int v) {
		return v <= 0 ? 0 : (v >= 255 ? 255 : v);
	}
}
