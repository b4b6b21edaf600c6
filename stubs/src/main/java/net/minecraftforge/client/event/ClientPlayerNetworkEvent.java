// Stand-in for Forge's client API (host, not rebuilt): net.minecraftforge.client.event.ClientPlayerNetworkEvent, only the members the mod calls.
package net.minecraftforge.client.event;

import net.minecraft.client.entity.player.ClientPlayerEntity;
import net.minecraftforge.eventbus.api.Event;

/** Fired when the client player logs in, logs out or respawns. */
public class ClientPlayerNetworkEvent extends Event {
	private final ClientPlayerEntity player;

	ClientPlayerNetworkEvent(ClientPlayerEntity player) { this.player = player; }
	public ClientPlayerEntity getPlayer() { return player; }

	public static class LoggedInEvent extends ClientPlayerNetworkEvent {
		public LoggedInEvent(ClientPlayerEntity player) { super(player); }
	}

	public static class LoggedOutEvent extends ClientPlayerNetworkEvent {
		public LoggedOutEvent(ClientPlayerEntity player) { super(player); }
	}

	public static class RespawnEvent extends ClientPlayerNetworkEvent {
		private final ClientPlayerEntity oldPlayer;

		public RespawnEvent(ClientPlayerEntity oldPlayer, ClientPlayerEntity newPlayer) { super(newPlayer); this.oldPlayer = oldPlayer; }
		public ClientPlayerEntity getOldPlayer() { return oldPlayer; }
		public ClientPlayerEntity getNewPlayer() { return getPlayer(); }
	}
}
