package net.mcreator.iceeramen.systems.jutsu;

import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;

/**
 * Client-side per-tick particle allowance for jutsu visuals.
 *
 * <p>Particles are thinned deterministically by distance to the observer and by
 * how much of the tick's budget is already used.</p>
 */
public final class JutsuVisualBudget {
    public static final int ALL_PARTICLE_BUDGET = 384;
    public static final int DECREASED_PARTICLE_BUDGET = 192;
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
        // A negative budget is clamped to 0, which rejects every budgeted particle this tick.
        configuredBudget = Math.max(0, budget);
        remaining = configuredBudget;
        preapprovedParticles = 0;
        engineSequence = 0;
        observerPosition = observer;
    }

    /**
     * Spends budget for one particle and, when accepted, records a preapproval
     * that the next engine-level check will use up.
     */
    public static boolean tryConsumeAmbient(World world, Vector3d position, int stableKey) {
        boolean accepted = consume(world, position, stableKey);
        if (accepted) {
            // This preapproval lets the next allowParticleAtEngine call pass without spending
            // budget a second time.
            preapprovedParticles++;
        }
        return accepted;
    }

    /**
     * Visuals near the observer are always approved without spending the pool;
     * farther ones fall back to the ambient rules.
     */
    public static boolean tryConsumeFidelityCritical(World world, Vector3d position, int stableKey) {
        if (world == null || !world.isRemote || position == null) {
            return false;
        }
        // Within 24 blocks, the particle is approved without touching remaining. It still adds a
        // preapproval for the engine check.
        if (observerPosition != null && observerPosition.squareDistanceTo(position) <= 24.0D * 24.0D) {
            preapprovedParticles++;
            return true;
        }
        return tryConsumeAmbient(world, position, stableKey);
    }

    /**
     * Uses up a pending preapproval if there is one; otherwise spends budget
     * with a key varied per engine call.
     */
    public static boolean allowParticleAtEngine(World world, Vector3d position, int stableKey) {
        if (world != null && world.isRemote && world.getGameTime() != budgetTick) {
            preapprovedParticles = 0;
        }
        if (preapprovedParticles > 0) {
            preapprovedParticles--;
            return true;
        }
        // This spends budget when no preapproval is pending. The key is varied by a per-tick
        // counter, so repeated calls with one key do not all get the same answer.
        return consume(world, position, stableKey ^ (engineSequence++ * 0x9E3779B9));
    }

    /**
     * No preapproval is recorded here, so an engine-level check afterwards spends budget again.
     */
    public static boolean tryConsumeAmbientUntracked(World world, Vector3d position, int stableKey) {
        return consume(world, position, stableKey);
    }

    private static boolean consume(World world, Vector3d position, int stableKey) {
        if (world == null || !world.isRemote || position == null) {
            return false;
        }
        long tick = world.getGameTime();
        // The budget resets when the world tick differs from the one given to beginClientTick.
        // Unused preapprovals are cleared so they do not carry over into the next tick.
        if (tick != budgetTick) {
            budgetTick = tick;
            remaining = configuredBudget;
            preapprovedParticles = 0;
            engineSequence = 0;
        }
        if (remaining <= 0) {
            return false;
        }

        int distanceStride = observerPosition == null
                ? 1 : modelStride(observerPosition.squareDistanceTo(position));
        int used = configuredBudget - remaining;
        int pressureStride = configuredBudget <= 0
                ? Integer.MAX_VALUE : 1 + ((used * 3) / Math.max(1, configuredBudget));
        // For example, at 30 blocks the distance stride is 2. With 128 of 384 used, the pressure
        // stride is 1 + 384/384 = 2. The combined stride of 4 accepts about one key in four.
        int stride = Math.max(1, distanceStride * pressureStride);
        // floorMod keeps negative hashes in range. Within a tick, the same key and usage give the
        // same answer.
        if (Math.floorMod(mix(stableKey), stride) != 0) {
            return false;
        }
        remaining--;
        return true;
    }

    /**
     * Up to 24 blocks every key passes; up to 48 blocks one in two; beyond that one in four.
     */
    public static int modelStride(double distanceSquared) {
        if (distanceSquared <= 24.0D * 24.0D) {
            return 1;
        }
        if (distanceSquared <= 48.0D * 48.0D) {
            return 2;
        }
        return 4;
    }

    /** Exposed for tests. */
    public static int getRemainingForTests() {
        return remaining;
    }

    // Integer hash finalizer so nearby keys spread evenly across strides.
    private static int mix(int value) {
        value ^= value >>> 16;
        value *= 0x7FEB352D;
        value ^= value >>> 15;
        value *= 0x846CA68B;
        return value ^ (value >>> 16);
    }
}
