/*
 * Resolves which entity stands in for a fighter in combat and measures box-to-box distance between
 * a raid and its target. A server player is swapped for its linked Susanoo pilot proxy when that
 * proxy has active body hitboxes and the link is valid, and otherwise stays as itself.
 * distanceSquared takes the smallest squared gap over every pair of multipart boxes and returns
 * infinity if either side has none.
 */
package net.mcreator.iceeramen.systems.bosses.tailedbeast;

import java.util.List;

import net.mcreator.iceeramen.entity.SusanooPilotEntity;
import net.mcreator.iceeramen.systems.jutsu.MultipartCombatTargets;
import net.mcreator.iceeramen.systems.jutsu.SusanooPilotLifecycle;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.math.AxisAlignedBB;

final class TailedBeastRaidTargets {
	private TailedBeastRaidTargets() {}

	static Entity combatBody(ServerPlayerEntity player) {
		SusanooPilotEntity proxy = SusanooPilotLifecycle.findCachedLinkedProxy(player);
		return proxy != null && proxy.hasActiveBodyHitboxes()
				&& SusanooPilotLifecycle.isValidLink(player, proxy) ? proxy : player;
	}

	static Entity combatBody(LivingEntity entity) {
		// Non-player living entities are always their own combat body.
		return entity instanceof ServerPlayerEntity player ? combatBody(player) : entity;
	}

	static double distanceSquared(Entity raid, Entity target, boolean horizontal) {
		double nearest = Double.POSITIVE_INFINITY;
		List<AxisAlignedBB> surfaces = MultipartCombatTargets.bounds(target);
		for (AxisAlignedBB a : MultipartCombatTargets.bounds(raid))
			for (AxisAlignedBB b : surfaces) {
				double x = gap(a.field_72340_a, a.field_72336_d, b.field_72340_a, b.field_72336_d);
				// Horizontal mode ignores height, so a target above or below the raid counts as
				// touching when the footprints overlap.
				double y = horizontal ? 0 : gap(a.field_72338_b, a.field_72337_e, b.field_72338_b, b.field_72337_e);
				double z = gap(a.field_72339_c, a.field_72334_f, b.field_72339_c, b.field_72334_f);
				nearest = Math.min(nearest, x * x + y * y + z * z);
			}
		return nearest;
	}

	private static double gap(double aMin, double aMax, double bMin, double bMax) {
		// The gap is zero when the intervals overlap and otherwise the space between them.
		// Example: [0,2] and [3,5] give 1.
		return Math.max(0, Math.max(aMin - bMax, bMin - aMax));
	}
}
