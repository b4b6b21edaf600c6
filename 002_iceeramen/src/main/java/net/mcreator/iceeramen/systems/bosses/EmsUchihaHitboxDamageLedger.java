package net.mcreator.iceeramen.systems.bosses;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.entity.Entity;
import net.minecraft.util.DamageSource;

/**
 * Deduplicates one damage event reported by both the body and the shell hitbox.
 *
 * <p>Claims are counted per damage stamp and route within a single game tick; the counts are
 * forgotten as soon as a different tick is claimed.</p>
 */
public final class EmsUchihaHitboxDamageLedger {
	public enum Route {
		BODY,
		SHELL;

		private Route opposite() {
			return this == BODY ? SHELL : BODY;
		}
	}

	/**
	 * Starting at Long.MIN_VALUE makes the first real tick become current.
	 */
	private long tick = Long.MIN_VALUE;
	private final Map<DamageStamp, RouteCounts> routes = new HashMap<>();

	/**
	 * Claims one route for a damage event in the given tick.
	 *
	 * @return {@code false} when this claim pairs with an earlier, still unmatched claim of the
	 * opposite route for the same event; {@code true} otherwise.
	 */
	public boolean claim(long gameTick, DamageSource source, Route route) {
		if (source == null || route == null) {
			throw new IllegalArgumentException("EMS Susanoo damage claims require a source and route.");
		}
		// Only one tick's stamps are kept. A claim for any other tick, even an earlier one,
		// discards them.
		if (gameTick != tick) {
			tick = gameTick;
			routes.clear();
		}

		DamageStamp stamp = DamageStamp.create(source);
		RouteCounts counts = routes.computeIfAbsent(stamp, ignored -> new RouteCounts());
		// Example for one stamp in one tick: BODY, SHELL, SHELL, BODY returns true, false, true,
		// false. Each claim cancels at most one earlier unmatched claim of the other route.
		boolean unmatchedOpposite = counts.count(route) < counts.count(route.opposite());
		counts.increment(route);
		return !unmatchedOpposite;
	}

	private static final class RouteCounts {
		private int body;
		private int shell;

		private int count(Route route) {
			return route == Route.BODY ? body : shell;
		}

		private void increment(Route route) {
			if (route == Route.BODY) {
				body++;
			} else {
				shell++;
			}
		}
	}

	/**
	 * Equality key for one damage event: damage type, the UUIDs of both source entities, and an
	 * identity used only when both entities are absent.
	 */
	private static final class DamageStamp {
		private final String damageType;
		@Nullable
		private final UUID immediateSource;
		@Nullable
		private final UUID trueSource;
		private final int sourceIdentity;

		private DamageStamp(
				String damageType,
				@Nullable UUID immediateSource,
				@Nullable UUID trueSource,
				int sourceIdentity) {
			this.damageType = damageType;
			this.immediateSource = immediateSource;
			this.trueSource = trueSource;
			this.sourceIdentity = sourceIdentity;
		}

		private static DamageStamp create(DamageSource source) {
			Entity immediate = source.func_76364_f();
			Entity trueEntity = source.func_76346_g();
			UUID immediateId = immediate == null ? null : immediate.func_110124_au();
			UUID trueId = trueEntity == null ? null : trueEntity.func_110124_au();
			// Sources without entities can only be told apart by object identity.
			int identity = immediateId == null && trueId == null
					? System.identityHashCode(source)
					: 0;
			return new DamageStamp(source.func_76355_l(), immediateId, trueId, identity);
		}

		@Override
		public boolean equals(Object other) {
			if (!(other instanceof DamageStamp)) {
				return false;
			}
			DamageStamp stamp = (DamageStamp) other;
			return sourceIdentity == stamp.sourceIdentity
					&& Objects.equals(damageType, stamp.damageType)
					&& Objects.equals(immediateSource, stamp.immediateSource)
					&& Objects.equals(trueSource, stamp.trueSource);
		}

		@Override
		public int hashCode() {
			return Objects.hash(damageType, immediateSource, trueSource, sourceIdentity);
		}
	}
}
