/*
 * Describes one NPC jutsu as an immutable record of timing, a distance band, a selection weight,
 * behaviour flags, control pacing and two callbacks. Instances come only from Builder, which
 * checks each setter as it is called and checks the whole combination in build(). The constructor
 * copies the builder's fields and also squares both range bounds, so every range test compares
 * squared distances. At cast time, cast() runs canCast() first. canCast() rejects bad world or
 * entity states, then lets DeepForestAreaControlSystem veto by id, and only then consults the
 * custom predicate before the action runs.
 */
package net.mcreator.iceeramen.systems.missions;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.jutsu.DeepForestAreaControlSystem;
import net.minecraft.entity.LivingEntity;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;

public final class NpcJutsuDefinition {
    /**
     * NONE is the default; the two other values are only set together with a commitment duration
     * of at least one tick, which Builder.controlPacing enforces.
     */
    public enum ControlPacing {
        /** No control pacing classification. */
        NONE,
        EXTENDED_DENIAL,
        HARD_TRAP
    }

    public interface CastPredicate {
        boolean canCast(ServerWorld world, ShinobiNpcEntity.CustomEntity npc, LivingEntity target);
    }

    public interface CastAction {
        boolean cast(ServerWorld world, ShinobiNpcEntity.CustomEntity npc, LivingEntity target);
    }

    /**
     * Default predicate that adds no condition, so a definition built without a predicate is
     * limited only by the built-in checks in canCast.
     */
    private static final CastPredicate ALWAYS_CAST = (world, npc, target) -> true;

    private final String id;
    private final String displayName;
    private final int cooldownTicks;
    private final int recoveryTicks;
    private final double minRange;
    private final double maxRange;
    /**
     * Squared copies of the range bounds, fixed at construction; the default maxRange of 28 gives
     * 784.
     */
    private final double minRangeSq;
    private final double maxRangeSq;
    private final int weight;
    private final boolean major;
    private final boolean areaEffect;
    private final boolean offensiveAction;
    private final ControlPacing controlPacing;
    private final int controlCommitmentTicks;
    private final CastAction action;
    private final CastPredicate predicate;

    private NpcJutsuDefinition(Builder builder) {
        this.id = builder.id;
        this.displayName = builder.displayName;
        this.cooldownTicks = builder.cooldownTicks;
        this.recoveryTicks = builder.recoveryTicks;
        this.minRange = builder.minRange;
        this.maxRange = builder.maxRange;
        this.minRangeSq = builder.minRange * builder.minRange;
        this.maxRangeSq = builder.maxRange * builder.maxRange;
        this.weight = builder.weight;
        this.major = builder.major;
        this.areaEffect = builder.areaEffect;
        this.offensiveAction = builder.offensiveAction;
        this.controlPacing = builder.controlPacing;
        this.controlCommitmentTicks = builder.controlCommitmentTicks;
        this.action = builder.action;
        this.predicate = builder.predicate;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getCooldownTicks() {
        return cooldownTicks;
    }

    public int getRecoveryTicks() {
        return recoveryTicks;
    }

    public double getMinRange() {
        return minRange;
    }

    public double getMaxRange() {
        return maxRange;
    }

    public int getWeight() {
        return weight;
    }

    public boolean isMajor() {
        return major;
    }

    public boolean isAreaEffect() {
        return areaEffect;
    }

    public boolean isOffensiveAction() {
        return offensiveAction;
    }

    public ControlPacing getControlPacing() {
        return controlPacing;
    }

    /**
     * True for EXTENDED_DENIAL or HARD_TRAP, the only values besides NONE.
     */
    public boolean requiresControlPacing() {
        return controlPacing != ControlPacing.NONE;
    }

    public int getControlCommitmentTicks() {
        return controlCommitmentTicks;
    }

    /**
     * The band is inclusive at both ends. With range 3 to 28, a target 2 blocks away gives 4,
     * below 9, so it fails; at exactly 28 blocks it gives 784 and passes. Both arguments must be
     * non-null here.
     */
    public boolean isInRange(ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
        double distanceSq = npc.func_70068_e(target);
        return distanceSq >= minRangeSq && distanceSq <= maxRangeSq;
    }

    /**
     * Uses a strict comparison, so a target exactly at minRange is not too close. With minRange 0
     * the result is false before any distance is computed.
     */
    public boolean isTooClose(ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
        return npc != null && target != null
                && minRange > 0.0D
                && npc.func_70068_e(target) < minRangeSq;
    }

    /**
     * Uses a strict comparison, so a target exactly at maxRange is still not beyond it.
     */
    public boolean isBeyondMaxRange(ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
        return npc != null && target != null && npc.func_70068_e(target) > maxRangeSq;
    }

    /**
     * Applies the same inclusive squared band as isInRange, but to a fixed point, and returns
     * false for null input.
     */
    public boolean isPointInRange(ShinobiNpcEntity.CustomEntity npc, Vector3d targetPosition) {
        if (npc == null || targetPosition == null) {
            return false;
        }
        double distanceSq = npc.func_70092_e(targetPosition.field_72450_a, targetPosition.field_72448_b, targetPosition.field_72449_c);
        return distanceSq >= minRangeSq && distanceSq <= maxRangeSq;
    }

    /**
     * Checks run cheapest first: argument and entity state, then the area-control veto, then the
     * definition's own predicate, which only ever sees a valid npc and target in the given world.
     */
    public boolean canCast(ServerWorld world, ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
        if (world == null || npc == null || target == null
                || npc.field_70170_p != world || target.field_70170_p != world
                || !npc.func_70089_S() || npc.field_70128_L
                || !target.func_70089_S() || target.field_70128_L) {
            return false;
        }
        // The area-control system can block this jutsu by id even when the predicate would allow
        // it.
        if (DeepForestAreaControlSystem.shouldRejectCast(npc, id)) {
            return false;
        }
        return predicate.canCast(world, npc, target);
    }

    public boolean cast(ServerWorld world, ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
        // The && short-circuits, so the action runs only after canCast passes. A false result
        // means either that the cast was blocked or that the action itself reported failure.
        return canCast(world, npc, target) && action.cast(world, npc, target);
    }

    public static Builder builder(String id, String displayName) {
        return new Builder(id, displayName);
    }

    /**
     * Setters reject bad values at once with IllegalArgumentException, while build() reports
     * missing or inconsistent state with IllegalStateException. Fields not set keep these
     * defaults: cooldown 80, recovery 28, range 0 to 28, weight 4, offensive, no pacing, and a
     * predicate that always allows.
     */
    public static final class Builder {
        private final String id;
        private final String displayName;
        private int cooldownTicks = 80;
        private int recoveryTicks = 28;
        private double minRange = 0.0D;
        private double maxRange = 28.0D;
        private int weight = 4;
        private boolean major;
        private boolean areaEffect;
        private boolean offensiveAction = true;
        private ControlPacing controlPacing = ControlPacing.NONE;
        private int controlCommitmentTicks;
        private CastAction action;
        private CastPredicate predicate = ALWAYS_CAST;

        private Builder(String id, String displayName) {
            this.id = id;
            this.displayName = displayName;
        }

        public Builder cooldown(int cooldownTicks) {
            if (cooldownTicks < 1) {
                throw new IllegalArgumentException("NPC jutsu " + id + " requires a positive cooldown.");
            }
            this.cooldownTicks = cooldownTicks;
            return this;
        }

        public Builder recovery(int recoveryTicks) {
            if (recoveryTicks < 1) {
                throw new IllegalArgumentException("NPC jutsu " + id + " requires a positive recovery time.");
            }
            this.recoveryTicks = recoveryTicks;
            return this;
        }

        /**
         * Both bounds are set together and checked as a pair. The maximum must be strictly
         * greater, so a band such as (5, 5) is rejected. NaN is tested explicitly because every
         * comparison with NaN is false and would pass the negative check.
         */
        public Builder range(double minRange, double maxRange) {
            if (Double.isNaN(minRange) || Double.isInfinite(minRange) || minRange < 0.0D) {
                throw new IllegalArgumentException("NPC jutsu " + id + " requires a non-negative finite minimum range.");
            }
            if (Double.isNaN(maxRange) || Double.isInfinite(maxRange) || maxRange <= minRange) {
                throw new IllegalArgumentException("NPC jutsu " + id
                        + " requires a finite maximum range greater than the minimum range.");
            }
            this.minRange = minRange;
            this.maxRange = maxRange;
            return this;
        }

        public Builder weight(int weight) {
            if (weight < 1) {
                throw new IllegalArgumentException("NPC jutsu " + id + " requires a positive selection weight.");
            }
            this.weight = weight;
            return this;
        }

        public Builder major() {
            this.major = true;
            return this;
        }

        public Builder areaEffect() {
            this.areaEffect = true;
            return this;
        }

        public Builder nonOffensiveAction() {
            this.offensiveAction = false;
            return this;
        }

        public Builder extendedDenial(int commitmentTicks) {
            return controlPacing(ControlPacing.EXTENDED_DENIAL, commitmentTicks);
        }

        public Builder hardTrap(int commitmentTicks) {
            return controlPacing(ControlPacing.HARD_TRAP, commitmentTicks);
        }

        /**
         * Rejects NONE, so a builder cannot be returned to the unpaced state. A second call
         * overwrites both the classification and the duration.
         */
        public Builder controlPacing(ControlPacing pacing, int commitmentTicks) {
            if (pacing == null || pacing == ControlPacing.NONE) {
                throw new IllegalArgumentException("NPC jutsu " + id
                        + " requires a non-default control pacing classification.");
            }
            if (commitmentTicks < 1) {
                throw new IllegalArgumentException("NPC jutsu " + id
                        + " requires a positive control commitment duration.");
            }
            this.controlPacing = pacing;
            this.controlCommitmentTicks = commitmentTicks;
            return this;
        }

        /**
         * A null action is accepted here but fails in build().
         */
        public Builder action(CastAction action) {
            this.action = action;
            return this;
        }

        public Builder predicate(CastPredicate predicate) {
            if (predicate == null) {
                throw new IllegalArgumentException("NPC jutsu " + id + " cannot use a null cast predicate.");
            }
            this.predicate = predicate;
            return this;
        }

        /**
         * id and displayName must be non-empty after trimming. The commitment duration changes
         * only through controlPacing, which also sets a pacing other than NONE, so the last check
         * holds the rule that a duration implies a classification.
         */
        public NpcJutsuDefinition build() {
            if (id == null || id.trim().isEmpty()) {
                throw new IllegalStateException("NPC jutsu definition id is required.");
            }
            if (displayName == null || displayName.trim().isEmpty()) {
                throw new IllegalStateException("NPC jutsu " + id + " requires a display name.");
            }
            if (action == null) {
                throw new IllegalStateException("NPC jutsu " + id + " has no cast action.");
            }
            if (controlPacing == ControlPacing.NONE && controlCommitmentTicks != 0) {
                throw new IllegalStateException("NPC jutsu " + id + " has a control duration without a pacing classification.");
            }
            return new NpcJutsuDefinition(this);
        }
    }
}
