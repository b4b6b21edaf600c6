// Stand-in for Forge (host, not rebuilt): net.minecraftforge.fml.event.server.FMLServerStoppedEvent, a server lifecycle event.
package net.minecraftforge.fml.event.server;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.eventbus.api.Event;

public class FMLServerStoppedEvent extends Event {
	private final MinecraftServer server;

	public FMLServerStoppedEvent(MinecraftServer server) {
		this.server = server;
	}

	public MinecraftServer getServer() {
		return server;
	}
}
