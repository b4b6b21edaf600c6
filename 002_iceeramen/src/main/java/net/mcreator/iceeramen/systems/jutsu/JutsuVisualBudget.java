package net.mcreator.iceeramen.systems.jutsu;

import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;

/**
 * Per-client-tick visual admission policy for high-frequency jutsu emitters.
 *
 * <p>The budget is shared by all emitters; effect-specific density decisions therefore remain
 * coordinated instead of multiplying independently per emitter.
 */
public final class JutsuVisualBudget {
	/**
	 * ALL quality budget.
	 */
	public static final int ALL_PARTICLE_BUDGET = 384;
	/**
	 * DECREASED quality budget.
	 */
	public static final int DECREASED_PARTICLE_BUDGET = 192;
	/**
	 * MINIMAL quality budget.
	 */
	public static final int MINIMAL_PARTICLE_BUDGET = 48;

	private static long budgetTick = Long.MIN_VALUE;
	private static int configuredBudget = ALL_PARTICLE_BUDGET;
	private static int remaining = ALL_PARTICLE_BUDGET;
	private static int preapprovedParticles;
	private static int engineSequence;
	private static Vector3d observerPosition;

	private JutsuVisualBudget() {
	}

	public static void beginClientTick(long tick, int budget, Vector3d observer) {
		budgetTick = tick;
		configuredBudget = Math.max(0, budget);
		remaining = configuredBudget;
		preapprovedParticles = 0;
		engineSequence = 0;
		observerPosition = observer;
	}

	/** Attempts to reserve an active particle from the current client tick. */
	public static boolean tryConsumeAmbient(World world, Vector3d position, int stableKey) {
		boolean accepted = consume(world, position, stableKey);
		// Marks the particle paid so its later allowParticleAtEngine call does not charge the
		// budget again.
		if (accepted)
			++preapprovedParticles;
		return accepted;
	}

	public static boolean tryConsumeFidelityCritical(World world, Vector3d position, int stableKey) {
		if (!isValidClient(world, position))
			return false;
		// Fidelity-critical formations near the observer bypass the budget and distance LOD;
		// farther ones are admitted like ambient particles.
		if (observerPosition != null && observerPosition.func_72436_e(position) <= 24.0D * 24.0D) {
			refillOnNewTick(world.func_82737_E());
			++preapprovedParticles;
			return true;
		}
		return tryConsumeAmbient(world, position, stableKey);
	}

	/** Confirms an already priced particle during engine dispatch. */
	public static boolean allowParticleAtEngine(World world, Vector3d position, int stableKey) {
		if (world != null && world.field_72995_K && world.func_82737_E() != budgetTick)
			preapprovedParticles = 0;
		if (preapprovedParticles > 0) {
			--preapprovedParticles;
			return true;
		}
		// XORing a per-tick sequence varies the key so repeated dispatches with one stableKey are
		// not all accepted or all rejected.
		return consume(world, position, stableKey ^ engineSequence++ * 0x9e3779b9);
	}

	/** Admission that does not pre-approve a later engine dispatch. */
	public static boolean tryConsumeAmbientUntracked(World world, Vector3d position, int stableKey) {
		return consume(world, position, stableKey);
	}

	private static boolean isValidClient(World world, Vector3d position) {
		return world != null && world.field_72995_K && position != null;
	}

	// Any call in a tick other than budgetTick refills the budget and drops pre-approvals, so
	// unused pre-approvals never carry over and a skipped beginClientTick still resets.
	private static void refillOnNewTick(long tick) {
		if (tick != budgetTick) {
			budgetTick = tick;
			remaining = configuredBudget;
			preapprovedParticles = 0;
			engineSequence = 0;
		}
	}

	private static boolean consume(World world, Vector3d position, int stableKey) {
		if (!isValidClient(world, position))
			return false;
		refillOnNewTick(world.func_82737_E());
		if (remaining <= 0)
			return false;
		int distanceStride = observerPosition == null ? 1
				: modelStride(observerPosition.func_72436_e(position));
		int used = configuredBudget - remaining;
		// Pressure thinning grows as the budget drains: with 384, used 0 gives 1, used 128 gives
		// 2, used 256 to 383 gives 3.
		int pressureStride = configuredBudget <= 0 ? Integer.MAX_VALUE
				: 1 + (used * 3) / Math.max(1, configuredBudget);
		int stride = Math.max(1, distanceStride * pressureStride);
		// Deterministic per key: the same key, distance and pressure always get the same answer;
		// floorMod keeps negative hashes in range.
		if (Math.floorMod(mix(stableKey), stride) != 0)
			return false;
		--remaining;
		return true;
	}

	public static int modelStride(double distanceSquared) {
		// Keeps every key within 24 blocks, every second within 48, every fourth beyond, before
		// pressure thinning.
		if (distanceSquared <= 24.0D * 24.0D)
			return 1;
		if (distanceSquared <= 48.0D * 48.0D)
			return 2;
		return 4;
	}

	/** Stable camera-distance tiers. */
	public static int distanceTierAt(Vector3d position) {
		if (position == null || observerPosition == null)
			return 0;
		int stride = modelStride(observerPosition.func_72436_e(position));
		return stride <= 1 ? 0 : stride <= 2 ? 1 : 2;
	}

	public static int qualityTier() {
		if (configuredBudget <= MINIMAL_PARTICLE_BUDGET)
			return 2;
		if (configuredBudget <= DECREASED_PARTICLE_BUDGET)
			return 1;
		return 0;
	}

	public static int getRemainingForTests() {
		return remaining;
	}

	private static int mix(int value) {
		value ^= value >>> 16;
		value *= 0x7feb352d;
		value ^= value >>> 15;
		value *= 0x846ca68b;
		return value ^ (value >>> 16);
	}
}
