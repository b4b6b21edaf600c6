// Stand-in for Forge (host, not rebuilt): net.minecraftforge.event.ServerChatEvent, only the members the mod calls.
package net.minecraftforge.event;

import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.text.ITextComponent;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

@Cancelable
public class ServerChatEvent extends Event {
	private final String message, username;
	private final ServerPlayerEntity player;
	private ITextComponent component;

	/**
	 * Username comes in as an argument; Forge instead reads it from the player's game profile.
	 */
	public ServerChatEvent(ServerPlayerEntity player, String username, String message, ITextComponent component) {
		this.player = player;
		this.username = username;
		this.message = message;
		this.component = component;
	}

	public void setComponent(ITextComponent e) {
		this.component = e;
	}

	public ITextComponent getComponent() {
		return component;
	}

	public String getMessage() {
		return message;
	}

	public String getUsername() {
		return username;
	}

	public ServerPlayerEntity getPlayer() {
		return player;
	}
}
