// Stand-in for Minecraft's client (host, not rebuilt): net.minecraft.client.renderer.texture.TextureManager, only the members the mod calls.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.util.ResourceLocation;

/** The textures registered by location, and the one bound last. */
public class TextureManager implements AutoCloseable {
	private final Map<ResourceLocation, Texture> textures = new HashMap<>();
	private final Map<String, Integer> dynamicCounts = new HashMap<>();
	private ResourceLocation bound;

	/** Binds the texture (registering an empty one when it is new). */
	public void func_110577_a(ResourceLocation location) {
		bound = location;
		if (!textures.containsKey(location)) {
			if (location.func_110623_a().startsWith("textures/atlas/")) textures.put(location, new AtlasTexture(location));
		}
	}
	public ResourceLocation boundTexture() { return bound; }
	public void func_229263_a_(ResourceLocation location, Texture texture) {
		Texture old = textures.put(location, texture);
		if (old != null && old != texture) old.close();
	}
	public Texture func_229267_b_(ResourceLocation location) { return textures.get(location); }
	public ResourceLocation func_110578_a(String name, DynamicTexture texture) {
		int n = dynamicCounts.merge(name, 1, Integer::sum);
		ResourceLocation location = new ResourceLocation(String.format(java.util.Locale.ROOT, "dynamic/%s_%d", name, n));
		func_229263_a_(location, texture);
		return location;
	}
	public void func_147645_c(ResourceLocation location) {
		Texture old = textures.remove(location);
		if (old != null) old.close();
	}
	@Override public void close() { textures.values().forEach(Texture::close); textures.clear(); }
}
