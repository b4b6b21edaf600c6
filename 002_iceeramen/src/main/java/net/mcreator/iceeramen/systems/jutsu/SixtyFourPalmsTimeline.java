/*
 * Builds a fixed timing table for 64 strikes in six volleys with cumulative sizes 2 to 64,
 * spreading each volley's new strikes evenly over the next 9 ticks. It also derives per-strike
 * volley numbers and the busiest tick. A seed packs a random part, first strike and strike count
 * into one int, and per-strike volume and pitch are computed.
 */
package net.mcreator.iceeramen.systems.jutsu;

/** Deterministic Sixty-Four Palms strike schedule. */
public final class SixtyFourPalmsTimeline {
	public static final int[] VOLLEYS = {2, 4, 8, 16, 32, 64};
	public static final int VOLLEY_GAP_TICKS = 9;
	public static final int STRIKES = 64;
	/**
	 * Equals 45: the last strike of volley v falls exactly on tick 9v.
	 */
	public static final int SPAN_TICKS = VOLLEY_GAP_TICKS * (VOLLEYS.length - 1);

	private static final int[] OFFSETS = buildOffsets();
	private static final int[] VOLLEY_OF = buildVolleyOf();
	/**
	 * Reads OFFSETS, so it must stay declared after it; this table gives 4.
	 */
	public static final int MAX_STRIKES_PER_TICK = maxPerTick();

	/*
	 * Seed bit-packing:
	 * [31..10] random 22 bits, [9..4] first strike 6 bits, [3..0] barrage count 4 bits.
	 */
	private static final int COUNT_BITS = 4;
	private static final int COUNT_MASK = (1 << COUNT_BITS) - 1;
	private static final int FIRST_BITS = 6;
	private static final int FIRST_MASK = (1 << FIRST_BITS) - 1;
	private static final int RANDOM_SHIFT = COUNT_BITS + FIRST_BITS;

	private SixtyFourPalmsTimeline() {}

	private static int[] buildOffsets() {
		int[] offsets = new int[STRIKES];
		int strike = 0;
		for (int volley = 0; volley < VOLLEYS.length; volley++) {
			int previous = volley == 0 ? 0 : VOLLEYS[volley - 1];
			int fresh = VOLLEYS[volley] - previous;
			for (int k = 1; k <= fresh; k++) {
				// Example: volley 1 adds 2 fresh strikes at ceil(9/2) = 5 and ceil(18/2) = 9,
				// while volley 0 puts both at tick 0; offsets never decrease.
				offsets[strike++] = volley == 0 ? 0
						: (volley - 1) * VOLLEY_GAP_TICKS + ceilDiv(k * VOLLEY_GAP_TICKS, fresh);
			}
		}
		if (strike != STRIKES) {
			throw new IllegalStateException("Sixty-Four Palms must strike exactly 64 times: " + strike);
		}
		return offsets;
	}

	private static int[] buildVolleyOf() {
		int[] volleyOf = new int[STRIKES];
		int volley = 0;
		for (int strike = 0; strike < STRIKES; strike++) {
			while (strike >= VOLLEYS[volley]) {
				volley++;
			}
			volleyOf[strike] = volley;
		}
		return volleyOf;
	}

	private static int maxPerTick() {
		int best = 0;
		for (int tick = 0; tick <= SPAN_TICKS; tick++) {
			int count = 0;
			for (int offset : OFFSETS) {
				if (offset == tick)
					count++;
			}
			best = Math.max(best, count);
		}
		return best;
	}

	private static int ceilDiv(int a, int b) {
		return (a + b - 1) / b;
	}

	public static int strikeOffset(int strike) {
		return OFFSETS[requireStrike(strike)];
	}

	public static int volleyOf(int strike) {
		return VOLLEY_OF[requireStrike(strike)];
	}

	public static boolean completesVolley(int strike) {
		return strike + 1 == VOLLEYS[volleyOf(strike)];
	}

	public static int volleyStrike(int volley) {
		return VOLLEYS[volley] - 1;
	}

	public static int strikesDue(int next, int offset) {
		int count = 0;
		// Stops at the first strike due later, relying on non-decreasing offsets; next 2 with
		// offset 9 counts strikes at ticks 5 and 9, giving 2.
		for (int strike = Math.max(0, next); strike < STRIKES && OFFSETS[strike] <= offset; strike++)
			count++;
		return count;
	}

	public static int encodeSeed(int random, int first, int count) {
		requireStrike(first);
		if (count < 1 || count > COUNT_MASK || first + count > STRIKES) {
			throw new IllegalArgumentException("Sixty-Four Palms barrage count out of range: " + first + "+" + count);
		}
		// Example: random 1, first 3, count 5 gives 1024 | 48 | 5 = 1077; random bits above 22 are
		// shifted out.
		return (random << RANDOM_SHIFT) | (first << COUNT_BITS) | count;
	}

	public static int decodeFirst(int seed) {
		return (seed >>> COUNT_BITS) & FIRST_MASK;
	}

	public static int decodeCount(int seed) {
		int count = seed & COUNT_MASK;
		return Math.max(0, Math.min(count, STRIKES - decodeFirst(seed)));
	}

	public static float hitVolume(int strike, int countThisTick) {
		if (strike == STRIKES - 1)
			return 1.0F;
		// Three strikes on one tick give 0.32 each, or 0.52 on a volley's last strike; a lone
		// strike's 0.85 is capped at 0.8.
		float base = countThisTick >= 3 ? 0.32F : countThisTick == 2 ? 0.45F : 0.65F;
		return completesVolley(strike) ? Math.min(0.8F, base + 0.2F) : base;
	}

	public static float hitPitch(int strike, float jitter) {
		if (strike == STRIKES - 1)
			return 0.75F;
		float clamped = Math.max(0.0F, Math.min(1.0F, jitter));
		return 0.95F + 0.45F * strike / (STRIKES - 1) + (clamped - 0.5F) * 0.16F;
	}

	private static int requireStrike(int strike) {
		if (strike < 0 || strike >= STRIKES) {
			throw new IllegalArgumentException("Sixty-Four Palms strike out of range: " + strike);
		}
		return strike;
	}
}
