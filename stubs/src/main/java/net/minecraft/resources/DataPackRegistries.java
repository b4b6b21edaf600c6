// Stand-in for Minecraft (host, not rebuilt): net.minecraft.resources.DataPackRegistries, only the members the mod calls.
package net.minecraft.resources;

import net.minecraft.tags.ITagCollectionSupplier;

/** The server's data-pack state: its resource manager and tags. */
public class DataPackRegistries {
	private final IReloadableResourceManager resourceManager;
	private final ITagCollectionSupplier tags = new ITagCollectionSupplier();

	public DataPackRegistries(IReloadableResourceManager resourceManager) { this.resourceManager = resourceManager; }

	public IResourceManager func_240970_h_() { return resourceManager; }
	public ITagCollectionSupplier func_244358_d() { return tags; }
}
