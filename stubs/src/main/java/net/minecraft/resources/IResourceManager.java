// Stand-in for Minecraft (host, not rebuilt): net.minecraft.resources.IResourceManager, only the members the mod calls.
package net.minecraft.resources;

import java.io.IOException;
import java.util.Collection;
import java.util.function.Predicate;
import net.minecraft.util.ResourceLocation;

public interface IResourceManager {
	IResource func_199002_a(ResourceLocation location) throws IOException;
	boolean func_219533_b(ResourceLocation location);
	/** Every resource under the folder whose file name the filter accepts. */
	Collection<ResourceLocation> func_199003_a(String folder, Predicate<String> filter);
}
