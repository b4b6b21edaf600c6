// Stand-in for the Epic Fight mod (host, not rebuilt): yesman.epicfight.world.capabilities.entitypatch.player.ServerPlayerPatch, only the members the mod calls.
package yesman.epicfight.world.capabilities.entitypatch.player;

import net.minecraft.entity.player.ServerPlayerEntity;

/** The patch of a server-side player. */
public class ServerPlayerPatch extends PlayerPatch<ServerPlayerEntity> {
}
