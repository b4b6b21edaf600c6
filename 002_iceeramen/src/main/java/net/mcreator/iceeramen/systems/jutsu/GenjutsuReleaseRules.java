package net.mcreator.iceeramen.systems.jutsu;

/**
 * Pure arithmetic for genjutsu sessions: session ids, press counts derived from the
 * contest multiplier, escape-sync timing and the screen-burst wire format.
 *
 * <p>Everything here is a pure function of primitives - no Minecraft types.</p>
 */
public final class GenjutsuReleaseRules {
	private GenjutsuReleaseRules() {
	}

	/* ---------- Client-session id space ---------- */

	/** Client-only genjutsu sessions live in this reserved id band. */
	public static final int FIRST_SESSION_ID = 1_000_000_000;
	public static final int LAST_SESSION_ID = 1_499_999_999;

	public static boolean isGenjutsuSessionId(int sessionId) {
		return sessionId >= FIRST_SESSION_ID && sessionId <= LAST_SESSION_ID;
	}

	/** Session ids count up within the reserved band and wrap rather than spill over. */
	public static int nextSessionId(int current) {
		// LAST_SESSION_ID wraps to FIRST_SESSION_ID, and any out-of-band value such as 0 or -1
		// restarts there too, so the result always sits inside the band.
		return (current >= FIRST_SESSION_ID && current < LAST_SESSION_ID)
				? current + 1
				: FIRST_SESSION_ID;
	}

	/* ---------- Press-count curve ---------- */

	public static final int BASE_PRESSES = 6;
	public static final int PRESSES_PER_CONTEST_STEP = 2;
	public static final double CONTEST_STEP = 0.1;
	public static final int MAX_PRESSES = 14;
	public static final int MIN_PRESSES = 2;
	public static final int MIN_SESSION_PRESSES = 1;

	/**
	 * Presses required by a contest multiplier (an even or defeated matchup clamps to the
	 * base 6; each {@link #CONTEST_STEP} of contest edge adds two, up to the
	 * {@link #MAX_PRESSES} ceiling). Non-finite or non-positive multipliers throw.
	 */
	public static int requiredPresses(double contestMultiplier) {
		if (!Double.isFinite(contestMultiplier) || contestMultiplier <= 0.0)
			throw new IllegalArgumentException("Genjutsu contest multiplier must be positive and finite.");
		double steps = (contestMultiplier - 1.0) / CONTEST_STEP;
		// Rounding absorbs floating error: 1.2 gives 1.9999999999999996 steps and 9.999...
		// presses, rounded to 10. A multiplier of 1.5 gives 16, clamped to 14; 0.8 gives 2,
		// clamped to 6.
		long presses = Math.round((double) BASE_PRESSES + (double) PRESSES_PER_CONTEST_STEP * steps);
		return (int) Math.max((long) BASE_PRESSES, Math.min((long) MAX_PRESSES, presses));
	}

	/**
	 * The same interpolation between a spell's own press range - {@code minPresses}
	 * at even footing, {@code maxPresses} four contest steps up - instead of the fixed
	 * 6-14 curve.
	 */
	public static int rangedPresses(double contestMultiplier, int minPresses, int maxPresses) {
		if (!Double.isFinite(contestMultiplier) || contestMultiplier <= 0.0)
			throw new IllegalArgumentException("Genjutsu contest multiplier must be positive and finite.");
		if (minPresses < MIN_SESSION_PRESSES || maxPresses > MAX_PRESSES || minPresses > maxPresses)
			throw new IllegalArgumentException("Genjutsu press range must sit inside 1-" + MAX_PRESSES
					+ ": " + minPresses + "-" + maxPresses);
		double steps = (contestMultiplier - 1.0) / CONTEST_STEP; // <= 0 when defeated
		// For a 3-11 range, 1.2 gives 3 + 8 * 2 / 4 = 7; at 1.4 and beyond it reaches 11.
		long presses = Math.round((double) minPresses + (double) (maxPresses - minPresses) * steps / 4.0);
		return (int) Math.max((long) minPresses, Math.min((long) maxPresses, presses));
	}

	/** Halved (rounding up), never below {@link #MIN_PRESSES}. */
	public static int halved(int presses) {
		// 9 gives 5; 1 gives 2, so the result can exceed the input.
		return Math.max(MIN_PRESSES, (presses + 1) / 2);
	}

	/** Halved (rounding up) with a caller-chosen floor, itself at least {@link #MIN_SESSION_PRESSES}. */
	public static int halved(int presses, int min) {
		// The floor wins over the halving: (9, 6) gives 6, (9, 0) gives 5, and (1, 0) gives 1.
		return Math.max(Math.max(MIN_SESSION_PRESSES, min), Math.min(presses, (presses + 1) / 2));
	}

	/** A fixed press count, clamped to {@link #MIN_PRESSES}..{@link #MAX_PRESSES}. */
	public static int fixedPresses(int presses) {
		return Math.max(MIN_PRESSES, Math.min(MAX_PRESSES, presses));
	}

	/* ---------- Escape-sync timing ---------- */

	public static final int RELEASE_IMMUNITY_TICKS = 60;
	/** Upper bound of an escape-sync window, in ticks. */
	public static final int ESCAPE_SYNC_MAX_TICKS = 120;
	/** Heartbeat cadence, in ticks. */
	public static final int HEARTBEAT_TICKS = 20;

	/** The escape-sync length for the remaining ticks, clamped to 1..{@link #ESCAPE_SYNC_MAX_TICKS}. */
	public static int escapeSyncTicks(long remainingTicks) {
		// Zero or negative remaining time still yields a one-tick window; 500 yields 120.
		return (int) Math.max(1L, Math.min((long) ESCAPE_SYNC_MAX_TICKS, remainingTicks));
	}

	/* ---------- Screen tells & drift petals (wire contract) ---------- */

	/** Burst states: held, entry tell, and the two endings. */
	public static final int SCREEN_HELD = 0;
	public static final int SCREEN_TELL = 1;
	public static final int SCREEN_END_RELEASED = 2;
	public static final int SCREEN_END_FADED = 3;

	/**
	 * The six screen profiles, each with its fog, vignette and accent colours and a
	 * fog density.
	 */
	public enum Screen {
		TREE_BIND(1, 0x1C2E1F, 0x2F5A36, 0xFF8FC8, 0.085f),
		FALSE_SURROUNDINGS(2, 0x5A3A63, 0xB06FBF, 0x6FD6C8, 0.13f),
		TEMPLE_SLEEP(3, 0xE8ECF4, 0xF4F6FF, 0xFFFFFF, 0.16f),
		HELL_VIEWING(4, 0x3A0306, 0x7A0710, 0xFF2A2A, 0.12f),
		PHANTOM_SOUND_CHAINS(5, 0x51463A, 0x3B2C22, 0xA98BE0, 0.072f),
		BELL_CHIME(6, 0x6E5527, 0x9C7A2E, 0xFFD877, 0.038f);

		public final int id;
		public final int fogRgb;
		public final int vignetteRgb;
		public final int accentRgb;
		public final float fogDensity;

		Screen(int id, int fogRgb, int vignetteRgb, int accentRgb, float fogDensity) {
			this.id = id;
			this.fogRgb = fogRgb;
			this.vignetteRgb = vignetteRgb;
			this.accentRgb = accentRgb;
			this.fogDensity = fogDensity;
		}

		public static Screen byId(int id) {
			for (Screen screen : values())
				if (screen.id == id)
					return screen;
			// Unknown ids, including 0, come back as null; decodeScreen turns that into an
			// exception.
			return null;
		}
	}

	/** Screen variant byte: low nibble = profile id, high nibble = burst state. */
	public static int encodeScreen(Screen screen, int state) {
		if (screen == null || state < SCREEN_HELD || state > SCREEN_END_FADED)
			throw new IllegalArgumentException("Genjutsu screen burst needs a profile and a state 0-3.");
		// Profile ids must stay at 15 or below to fit the low nibble. HELL_VIEWING (4) with state
		// 2 encodes as 4 | 32 = 36, which is 0x24.
		return screen.id | (state << 4);
	}

	public static boolean isValidScreenVariant(int variant) {
		// A negative variant shifts to a negative state and fails the range check.
		return Screen.byId(variant & 0xF) != null && (variant >> 4) >= SCREEN_HELD
				&& (variant >> 4) <= SCREEN_END_FADED;
	}

	public static Screen decodeScreen(int variant) {
		Screen screen = Screen.byId(variant & 0xF);
		if (screen == null)
			throw new IllegalArgumentException("Unknown genjutsu screen profile: " + variant);
		return screen;
	}

	public static int decodeScreenState(int variant) {
		int state = variant >> 4;
		if (state < SCREEN_HELD || state > SCREEN_END_FADED)
			throw new IllegalArgumentException("Unknown genjutsu screen state: " + variant);
		return state;
	}

	/** Drift-petal variants. */
	public static final int DRIFT_PETAL_VANISH = 0;
	public static final int DRIFT_PETAL_EMERGE = 1;
	public static final int DRIFT_FEATHER_SHED = 2;
	/**
	 * Equal to DRIFT_FEATHER_SHED, the highest of the three values.
	 */
	public static final int DRIFT_LAST = 2;
}
