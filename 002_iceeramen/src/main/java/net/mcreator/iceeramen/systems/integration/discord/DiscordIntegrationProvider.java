/*
 * Contract for a Discord integration backend. Only createSnapshot and handleAction must be
 * implemented, and DiscordIntegrationService rejects null from either. The login, logout and tick
 * hooks default to doing nothing.
 */
package net.mcreator.iceeramen.systems.integration.discord;

import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;

public interface DiscordIntegrationProvider {
    CompoundNBT createSnapshot(ServerPlayerEntity player);

    DiscordActionResult handleAction(ServerPlayerEntity player, DiscordAction action);

    default void onPlayerLogin(ServerPlayerEntity player) {
    }

    default void onPlayerLogout(ServerPlayerEntity player) {
    }

    default void onPlayerTick(ServerPlayerEntity player) {
    }
}
