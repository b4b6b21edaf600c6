// Stand-in for the Epic Fight mod (host, not rebuilt): yesman.epicfight.api.client.forgeevent.UpdatePlayerMotionEvent, only the members the mod calls.
package yesman.epicfight.api.client.forgeevent;

import net.minecraftforge.eventbus.api.Event;

import yesman.epicfight.client.world.capabilites.entitypatch.player.AbstractClientPlayerPatch;

/** Posted on the Forge bus after a client player's motion is updated, for its base or composite layer. */
public abstract class UpdatePlayerMotionEvent extends Event {
	private final AbstractClientPlayerPatch<?> playerpatch;

	public UpdatePlayerMotionEvent(AbstractClientPlayerPatch<?> playerpatch) { this.playerpatch = playerpatch; }

	public AbstractClientPlayerPatch<?> getPlayerPatch() { return playerpatch; }

	public static class BaseLayer extends UpdatePlayerMotionEvent {
		public BaseLayer(AbstractClientPlayerPatch<?> playerpatch) { super(playerpatch); }
	}

	public static class CompositeLayer extends UpdatePlayerMotionEvent {
		public CompositeLayer(AbstractClientPlayerPatch<?> playerpatch) { super(playerpatch); }
	}
}
