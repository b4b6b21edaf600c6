/*
 * Replaces the Set.add call inside ServerBossInfo.addPlayer so that DungeonIsolation can keep a
 * player off a boss bar. While isolation is active and blocksBossBarViewer returns true for a
 * ServerPlayerEntity, the add is skipped and reports false. Otherwise the player is added as
 * usual.
 */
package net.mcreator.iceeramen.mixin;

import java.util.Set;

import net.mcreator.iceeramen.systems.dungeons.run.isolation.DungeonIsolation;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.world.server.ServerBossInfo;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(ServerBossInfo.class)
public abstract class DungeonIsolationBossInfoMixin {
	@Redirect(method = "addPlayer",
			at = @At(value = "INVOKE", target = "Ljava/util/Set;add(Ljava/lang/Object;)Z"))
	private boolean iceeramen$filterBossBarViewer(Set<ServerPlayerEntity> players, Object player) {
		if (DungeonIsolation.isActive() && player instanceof ServerPlayerEntity
				&& DungeonIsolation.blocksBossBarViewer((ServerPlayerEntity) player)) {
			return false;
		}
		return players.add((ServerPlayerEntity) player);
	}
}
