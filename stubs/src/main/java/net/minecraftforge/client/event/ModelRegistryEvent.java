// Stand-in for Forge's client API (host, not rebuilt): net.minecraftforge.client.event.ModelRegistryEvent, only the members the mod calls.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

/** Fired when models are to be registered. */
public class ModelRegistryEvent extends Event {
}
