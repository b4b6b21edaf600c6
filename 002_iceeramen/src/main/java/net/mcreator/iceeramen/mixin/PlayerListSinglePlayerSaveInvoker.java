/*
 * Exposes the private PlayerList method that writes one player's data to disk, so other code can
 * save that player directly.
 */
package net.mcreator.iceeramen.mixin;

import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.server.management.PlayerList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(PlayerList.class)
public interface PlayerListSinglePlayerSaveInvoker {
	@Invoker("writePlayerData")
	void iceeramen$writePlayerData(ServerPlayerEntity player);
}
