// Stand-in for Minecraft (host, not rebuilt): net.minecraft.resources.IReloadableResourceManager, only the members the mod calls.
package net.minecraft.resources;

public interface IReloadableResourceManager extends IResourceManager {
	void func_219534_a(IFutureReloadListener listener);
}
