/*
 * Groups the death cleanup of temporary shinobi states into one server-side call that delegates to
 * the profile, rock armor and flight systems. A null player fails fast with
 * IllegalArgumentException instead of skipping the cleanup.
 */
package net.mcreator.iceeramen.systems.progression;

import net.minecraft.entity.player.ServerPlayerEntity;

public final class ShinobiTemporaryStateSystem {
	private ShinobiTemporaryStateSystem() {
	}

	/** Clears the substitution cooldown, rock armor and flight after death. */
	public static void clearAfterDeath(ServerPlayerEntity player) {
		if (player == null)
			throw new IllegalArgumentException("Temporary state death cleanup requires a server player.");
		ShinobiProfile.clearSubstitutionCooldown(player);
		RockArmorSystem.clear(player, true);
		ShinobiFlightSystem.disable(player, true);
	}
}
