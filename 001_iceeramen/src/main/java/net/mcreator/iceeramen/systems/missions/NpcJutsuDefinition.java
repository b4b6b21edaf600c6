/*
 * Immutable description of one NPC technique: its cooldown and recovery ticks, range bounds,
 * selection weight, major and offensive flags, and the action and predicate that decide whether
 * and how it fires. Instances come only from the Builder. The Builder validates each setting as it
 * is given and checks the id, display name and action at build time. At cast time, canCast checks
 * the world and liveness and then the custom predicate, and only if all pass does the action run.
 */
package net.mcreator.iceeramen.systems.missions;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;

public final class NpcJutsuDefinition {
	/**
	 * Default predicate. Definitions without a custom predicate face only the world and liveness
	 * checks in canCast.
	 */
	private static final CastPredicate ALWAYS_CAST = (world, caster, target) -> true;

	private final String id;
	private final String displayName;
	private final int cooldownTicks;
	private final int recoveryTicks;
	private final double minRange;
	private final double maxRange;
	/**
	 * Squared bounds are computed once so range tests can compare against squared entity distance
	 * without a square root.
	 */
	private final double minRangeSq;
	private final double maxRangeSq;
	private final int weight;
	private final boolean major;
	private final boolean offensiveAction;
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
		this.offensiveAction = builder.offensiveAction;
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

	public boolean isOffensiveAction() {
		return offensiveAction;
	}

	/**
	 * Both ends are inclusive. Unlike the helpers below, this method does not guard against null
	 * entities.
	 */
	public boolean isInRange(ShinobiNpcEntity.CustomEntity caster, LivingEntity target) {
		double distance = caster.func_70068_e(target);
		return distance >= minRangeSq && distance <= maxRangeSq;
	}

	/**
	 * True only strictly inside the minimum radius, so a zero minimum range is never too close.
	 */
	public boolean isTooClose(ShinobiNpcEntity.CustomEntity caster, LivingEntity target) {
		return caster != null && target != null && minRange > 0.0d
				&& caster.func_70068_e(target) < minRangeSq;
	}

	/**
	 * Strict comparison, so a target exactly at maxRange counts as in range and not beyond it.
	 */
	public boolean isBeyondMaxRange(ShinobiNpcEntity.CustomEntity caster, LivingEntity target) {
		return caster != null && target != null && caster.func_70068_e(target) > maxRangeSq;
	}

	public boolean isPointInRange(ShinobiNpcEntity.CustomEntity caster, Vector3d targetPosition) {
		if (caster == null || targetPosition == null) {
			return false;
		}
		double distance = caster.func_70092_e(
				targetPosition.field_72450_a, targetPosition.field_72448_b, targetPosition.field_72449_c);
		return distance >= minRangeSq && distance <= maxRangeSq;
	}

	/**
	 * Entities that are in another world, dead or removed are rejected before the custom predicate
	 * is consulted. Predicates can therefore assume both entities are alive in the given world.
	 */
	public boolean canCast(ServerWorld world, ShinobiNpcEntity.CustomEntity caster, LivingEntity target) {
		if (world == null || caster == null || target == null
				|| caster.field_70170_p != world || target.field_70170_p != world
				|| !caster.func_70089_S() || caster.field_70128_L
				|| !target.func_70089_S() || target.field_70128_L) {
			return false;
		}
		return predicate.canCast(world, caster, target);
	}

	public boolean cast(ServerWorld world, ShinobiNpcEntity.CustomEntity caster, LivingEntity target) {
		// The action runs only if canCast passes, and its own result becomes the return value.
		return canCast(world, caster, target) && action.cast(world, caster, target);
	}

	public static Builder builder(String id, String displayName) {
		return new Builder(id, displayName);
	}

	public static final class Builder {
		private final String id;
		private final String displayName;
		/**
		 * Defaults used when a setter is not called: 80-tick cooldown, 28-tick recovery, 0 to 28
		 * block range, weight 4, offensive, and always castable.
		 */
		private int cooldownTicks = 80;
		private int recoveryTicks = 28;
		private double minRange = 0.0d;
		private double maxRange = 28.0d;
		private int weight = 4;
		private boolean major;
		private boolean offensiveAction = true;
		private CastAction action;
		private CastPredicate predicate = ALWAYS_CAST;

		private Builder(String id, String displayName) {
			this.id = id;
			this.displayName = displayName;
		}

		public Builder cooldown(int ticks) {
			if (ticks < 1) {
				throw new IllegalArgumentException(
						"NPC jutsu " + id + " requires a positive cooldown.");
			}
			this.cooldownTicks = ticks;
			return this;
		}

		public Builder recovery(int ticks) {
			if (ticks < 1) {
				throw new IllegalArgumentException(
						"NPC jutsu " + id + " requires a positive recovery time.");
			}
			this.recoveryTicks = ticks;
			return this;
		}

		/**
		 * The maximum must be strictly greater than the minimum, so range(3, 3) throws. For
		 * example, range(0, 6) gives squared bounds of 0 and 36.
		 */
		public Builder range(double minimum, double maximum) {
			if (Double.isNaN(minimum) || Double.isInfinite(minimum) || minimum < 0.0d) {
				throw new IllegalArgumentException(
						"NPC jutsu " + id + " requires a non-negative finite minimum range.");
			}
			if (Double.isNaN(maximum) || Double.isInfinite(maximum) || maximum <= minimum) {
				throw new IllegalArgumentException(
						"NPC jutsu " + id + " requires a finite maximum range greater than the minimum range.");
			}
			this.minRange = minimum;
			this.maxRange = maximum;
			return this;
		}

		public Builder weight(int weight) {
			if (weight < 1) {
				throw new IllegalArgumentException(
						"NPC jutsu " + id + " requires a positive selection weight.");
			}
			this.weight = weight;
			return this;
		}

		public Builder major() {
			this.major = true;
			return this;
		}

		public Builder nonOffensiveAction() {
			this.offensiveAction = false;
			return this;
		}

		/**
		 * Accepts null here, but build rejects a definition with no action.
		 */
		public Builder action(CastAction action) {
			this.action = action;
			return this;
		}

		public Builder predicate(CastPredicate predicate) {
			if (predicate == null) {
				throw new IllegalArgumentException(
						"NPC jutsu " + id + " cannot use a null cast predicate.");
			}
			this.predicate = predicate;
			return this;
		}

		/**
		 * Ids and display names that are null or only whitespace are rejected, as is a definition
		 * without an action.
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
			return new NpcJutsuDefinition(this);
		}
	}

	public interface CastAction {
		boolean cast(ServerWorld world, ShinobiNpcEntity.CustomEntity caster, LivingEntity target);
	}

	public interface CastPredicate {
		boolean canCast(ServerWorld world, ShinobiNpcEntity.CustomEntity caster, LivingEntity target);
	}
}
