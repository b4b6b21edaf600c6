// Stand-in for the Epic Fight mod (host, not rebuilt): yesman.epicfight.client.world.capabilites.entitypatch.player.LocalPlayerPatch, only the members the mod calls.
package yesman.epicfight.client.world.capabilites.entitypatch.player;

import net.minecraft.client.entity.player.ClientPlayerEntity;

/** The patch of the local (controlled) player. */
public class LocalPlayerPatch extends AbstractClientPlayerPatch<ClientPlayerEntity> {
}
