// Stand-in for Forge's client API (host, not rebuilt): net.minecraftforge.client.event.ClientChatEvent, only the members the mod calls.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

/** Fired when the client player sends a chat message; the message can be changed, or cancelled. */
@Cancelable
public class ClientChatEvent extends Event {
	private String message;
	private final String originalMessage;

	public ClientChatEvent(String message) { this.message = message; this.originalMessage = message == null ? "" : message; }
	public String getMessage() { return message; }
	public void setMessage(String message) { this.message = message; }
	public String getOriginalMessage() { return originalMessage; }
}
