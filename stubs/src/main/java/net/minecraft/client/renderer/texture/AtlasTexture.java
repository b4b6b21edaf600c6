// Stand-in for Minecraft's client (host, not rebuilt): net.minecraft.client.renderer.texture.AtlasTexture, only the members the mod calls.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.IResourceManager;
import net.minecraft.util.ResourceLocation;

/** An atlas of sprites; a sprite asked for by name is made (covering the whole atlas) on first lookup. */
public class AtlasTexture extends Texture {
	public static final ResourceLocation field_110575_b = new ResourceLocation("textures/atlas/blocks.png");
	public static final ResourceLocation field_215262_g = new ResourceLocation("textures/atlas/particles.png");
	private final ResourceLocation location;
	private final Map<ResourceLocation, TextureAtlasSprite> sprites = new HashMap<>();

	public AtlasTexture(ResourceLocation location) { this.location = location; }
	public ResourceLocation func_229223_g_() { return location; }
	public TextureAtlasSprite func_195424_a(ResourceLocation name) {
		return sprites.computeIfAbsent(name, n -> new TextureAtlasSprite(this, n, 16, 16, 0.0F, 1.0F, 0.0F, 1.0F));
	}
	@Override public void func_195413_a(IResourceManager manager) {}
}
