// Stand-in for the Epic Fight mod (host, not rebuilt): yesman.epicfight.world.entity.eventlistener.PlayerEvent, only the members the mod calls.
package yesman.epicfight.world.entity.eventlistener;

import yesman.epicfight.world.capabilities.entitypatch.player.PlayerPatch;

/** An event of a player patch, passed to its listeners; a listener may cancel it. */
public abstract class PlayerEvent<T extends PlayerPatch<?>> {
	private final T playerpatch;
	private boolean canceled;

	public PlayerEvent(T playerpatch) { this.playerpatch = playerpatch; }

	public T getPlayerPatch() { return playerpatch; }
	public boolean isCanceled() { return canceled; }
	public void setCanceled(boolean canceled) { this.canceled = canceled; }
}
