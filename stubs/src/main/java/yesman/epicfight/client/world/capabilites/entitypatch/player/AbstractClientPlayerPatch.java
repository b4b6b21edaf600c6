// Stand-in for the Epic Fight mod (host, not rebuilt): yesman.epicfight.client.world.capabilites.entitypatch.player.AbstractClientPlayerPatch, only the members the mod calls.
package yesman.epicfight.client.world.capabilites.entitypatch.player;

import net.minecraft.client.entity.player.AbstractClientPlayerEntity;

import yesman.epicfight.world.capabilities.entitypatch.player.PlayerPatch;

/** The patch of a player on the client. */
public class AbstractClientPlayerPatch<T extends AbstractClientPlayerEntity> extends PlayerPatch<T> {
}
