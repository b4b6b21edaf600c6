/*
 * Resets a server player's body flicker flag, substitution cooldown, rock armor and flight after
 * death, and rejects a null player with an exception.
 */
package net.mcreator.iceeramen.systems.progression;

import net.minecraft.entity.player.ServerPlayerEntity;

public final class ShinobiTemporaryStateSystem {
	private ShinobiTemporaryStateSystem() {
	}

	public static void clearAfterDeath(ServerPlayerEntity player) {
		if (player == null) {
			throw new IllegalArgumentException("Temporary state death cleanup requires a server player.");
		}
		ShinobiProfile.setMovementFlag(player, "body_flicker", false);
		ShinobiProfile.clearSubstitutionCooldown(player);
		RockArmorSystem.clear(player, true);
		ShinobiFlightSystem.disable(player, true);
	}
}
