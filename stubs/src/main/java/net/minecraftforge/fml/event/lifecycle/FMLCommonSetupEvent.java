// Stand-in for Forge (host, not rebuilt): net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent, a mod-bus lifecycle event.
package net.minecraftforge.fml.event.lifecycle;

public class FMLCommonSetupEvent extends ParallelDispatchEvent {
}
