package net.mcreator.iceeramen.systems.facilities;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.world.server.ServerWorld;

public final class VillageFacilityDamagePolicy {
	private VillageFacilityDamagePolicy() {}

	/**
	 * Damage without a responsible player is allowed; otherwise the responsible player must be online.
	 */
	public static boolean allowsDamage(ServerWorld world, @Nullable UUID responsiblePlayerId) {
		if (responsiblePlayerId == null) return true;
		// A named player is denied, not allowed, when there is no server to look them up on.
		if (world == null || world.func_73046_m() == null) return false;
		return world.func_73046_m().func_184103_al().func_177451_a(responsiblePlayerId) != null;
	}
}
