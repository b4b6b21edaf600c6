// Stand-in for Forge's client API (host, not rebuilt): net.minecraftforge.client.event.ParticleFactoryRegisterEvent, only the members the mod calls.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

/** Fired when particle factories are to be registered. */
public class ParticleFactoryRegisterEvent extends Event {
}
