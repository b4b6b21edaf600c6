// Stand-in for Minecraft (host, not rebuilt): net.minecraft.profiler.IProfiler, only the members the mod calls.
package net.minecraft.profiler;

/** Profiling sections; nothing is measured here. */
public interface IProfiler {
	IProfiler EMPTY = new IProfiler() {};

}
