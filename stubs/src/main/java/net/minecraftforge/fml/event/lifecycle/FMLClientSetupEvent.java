// Stand-in for Forge (host, not rebuilt): net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent, a mod-bus lifecycle event.
package net.minecraftforge.fml.event.lifecycle;

public class FMLClientSetupEvent extends ParallelDispatchEvent {
}
