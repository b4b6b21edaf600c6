/*
 * Keeps, for each living target, the area-control contributions jutsu have put on it, each with an
 * expiry in game time, the caster's UUID, an optional anchor and the effect context it was applied
 * under. Targets are weak keys, so an unreferenced target drops out with its entries. Writes go
 * through apply, which records only inside an area effect context; active prunes expired,
 * cross-world and suppressed entries and returns the longest-lasting non-charge one, and the
 * lookups call it first so they read a pruned map. Empty per-target maps are removed after each
 * prune or clear.
 */
package net.mcreator.iceeramen.systems.jutsu;

import com.google.common.collect.MapMaker;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentMap;

import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;

final class AreaControlContributions {
	/**
	 * Charge-only entries have no anchor and are never returned by active or find; they only mark
	 * the target as charge-blocked.
	 */
	static final class Contribution {
		final UUID casterId;
		final String sourceKey;
		final long until;
		Vector3d anchor;
		final JutsuEffectContext.Context context;
		final boolean chargeOnly;

		private Contribution(UUID casterId, String sourceKey, long until,
				Vector3d anchor, JutsuEffectContext.Context context, boolean chargeOnly) {
			this.casterId = casterId;
			this.sourceKey = sourceKey;
			this.until = until;
			this.anchor = anchor;
			this.context = context;
			this.chargeOnly = chargeOnly;
		}
	}

	/**
	 * Weak keys compare by identity; the per-target maps are plain HashMaps.
	 */
	private static final ConcurrentMap<LivingEntity, Map<String, Contribution>> SOURCES = new MapMaker().weakKeys()
			.makeMap();

	private AreaControlContributions() {
	}

	static boolean apply(Entity source, LivingEntity target, int ticks, Vector3d anchor,
			String sourceKey) {
		return apply(source, target, ticks, anchor, sourceKey, false);
	}

	static boolean applyChargeBlock(Entity source, LivingEntity target, int ticks, String sourceKey) {
		return apply(source, target, ticks, null, sourceKey, true);
	}

	private static boolean apply(Entity source, LivingEntity target, int ticks,
			Vector3d anchor, String sourceKey, boolean chargeOnly) {
		JutsuEffectContext.Context context = JutsuEffectContext.current();
		// Nothing is recorded outside an area context or for a target suppressed under it; false
		// tells the caller so.
		if (context == null || !context.isArea() || JutsuControlProvenance.isSuppressed(context, target))
			return false;
		// The caster is not part of the key, so a second caster with the same requirement, effect
		// and sourceKey replaces the first entry; the charge flag prefix keeps a charge block and
		// a normal entry with the same sourceKey apart.
		String key = chargeOnly + ":" + context.getRequirementId() + ":" + context.getEffectId() + ":" + sourceKey;
		SOURCES.computeIfAbsent(target, ignored -> new HashMap<>())
				.put(key,
						new Contribution(source == null ? null : source.func_110124_au(), sourceKey,
								target.field_70170_p.func_82737_E() + ticks, anchor, context, chargeOnly));
		return true;
	}

	static Contribution active(Entity entity) {
		if (!(entity instanceof LivingEntity))
			return null;
		LivingEntity target = (LivingEntity) entity;
		Map<String, Contribution> sources = SOURCES.get(target);
		if (sources == null)
			return null;
		// A dead, removed or worldless target, or one that blocks incoming control, loses all its
		// entries at once.
		if (target.field_70170_p == null || !target.func_70089_S() || target.field_70128_L
				|| CombatControlBurstSystem.blocksIncomingControl(target)) {
			SOURCES.remove(target);
			return null;
		}
		sources.entrySet().removeIf(e -> e.getValue().until <= target.field_70170_p.func_82737_E()
				|| e.getValue().context.getWorld() != target.field_70170_p
				|| JutsuControlProvenance.isSuppressed(e.getValue().context, target));
		Contribution longest = null;
		for (Contribution contribution : sources.values()) {
			if (!contribution.chargeOnly && (longest == null || contribution.until > longest.until))
				longest = contribution;
		}
		if (sources.isEmpty())
			SOURCES.remove(target);
		return longest;
	}

	static boolean hasFrom(Entity target, Entity source, String sourceKey) {
		// A null source matches only entries recorded with a null caster.
		return find(target, source == null ? null : source.func_110124_au(), sourceKey, true) != null;
	}

	static boolean isChargeBlocked(Entity target) {
		active(target);
		Map<String, Contribution> sources = SOURCES.get(target);
		if (sources == null)
			return false;
		for (Contribution entry : sources.values()) {
			if (entry.chargeOnly)
				return true;
		}
		return false;
	}

	static Contribution find(Entity target, UUID casterId, String sourceKey, boolean exactCaster) {
		active(target);
		Map<String, Contribution> sources = SOURCES.get(target);
		if (sources == null)
			return null;
		for (Contribution entry : sources.values()) {
			if (!entry.chargeOnly && entry.sourceKey.equals(sourceKey)
					&& (!exactCaster || Objects.equals(entry.casterId, casterId))
					&& JutsuControlProvenance.matchesCurrentArea(entry.context))
				return entry;
		}
		return null;
	}

	static boolean clear(Entity target, UUID casterId, String sourceKey, boolean exactCaster) {
		return clear(target, casterId, sourceKey, exactCaster, false);
	}

	static boolean clearCharge(Entity target, UUID casterId, String sourceKey, boolean exactCaster) {
		return clear(target, casterId, sourceKey, exactCaster, true);
	}

	private static boolean clear(Entity target, UUID casterId, String sourceKey, boolean exactCaster,
			boolean chargeOnly) {
		Map<String, Contribution> sources = SOURCES.get(target);
		if (sources == null)
			return false;
		// The charge flag must equal chargeOnly, so clear never removes charge blocks and
		// clearCharge never removes normal entries; entries whose context does not match the
		// current area stay.
		boolean changed = sources.entrySet()
				.removeIf(e -> e.getValue().chargeOnly == chargeOnly && e.getValue().sourceKey.equals(sourceKey)
						&& (!exactCaster
								|| Objects.equals(e.getValue().casterId, casterId))
						&& JutsuControlProvenance.matchesCurrentArea(e.getValue().context));
		if (sources.isEmpty())
			SOURCES.remove(target);
		return changed;
	}

	static boolean clearFromCasters(Entity target, Set<UUID> casterIds) {
		Map<String, Contribution> sources = SOURCES.get(target);
		if (sources == null)
			return false;
		// Removes charge and normal entries alike, with no key or context check.
		boolean changed = sources.entrySet().removeIf(e -> casterIds.contains(e.getValue().casterId));
		if (sources.isEmpty())
			SOURCES.remove(target);
		return changed;
	}

	static boolean clearProtected(LivingEntity target) {
		Map<String, Contribution> sources = SOURCES.get(target);
		if (sources == null)
			return false;
		int before = sources.size();
		active(target);
		// The key check covers active dropping the whole target: the detached map keeps its old
		// size, so only the missing key shows the change.
		return sources.size() != before || !SOURCES.containsKey(target);
	}

	static void clearAll(Entity target) {
		SOURCES.remove(target);
	}

	static void clearWorld(ServerWorld world) {
		SOURCES.keySet().removeIf(target -> target.field_70170_p == world);
	}

	static void clearAll() {
		SOURCES.clear();
	}
}
