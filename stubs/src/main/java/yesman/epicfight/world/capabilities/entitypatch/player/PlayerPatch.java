// Stand-in for the Epic Fight mod (host, not rebuilt): yesman.epicfight.world.capabilities.entitypatch.player.PlayerPatch, only the members the mod calls.
package yesman.epicfight.world.capabilities.entitypatch.player;

import net.minecraft.entity.player.PlayerEntity;

import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;
import yesman.epicfight.world.entity.eventlistener.PlayerEventListener;

/** The patch of a player, with its event listeners. */
public abstract class PlayerPatch<T extends PlayerEntity> extends LivingEntityPatch<T> {
	protected final PlayerEventListener eventListeners = new PlayerEventListener(this);

	private boolean battleMode;

	public PlayerEventListener getEventListener() { return eventListeners; }

	public boolean isBattleMode() { return battleMode; }
	public void toBattleMode(boolean synchronize) { battleMode = true; }
	public void toMiningMode(boolean synchronize) { battleMode = false; }
}
