// Stand-in for Minecraft's client (host, not rebuilt): net.minecraft.client.shader.ShaderGroup, only the members the mod calls.
package net.minecraft.client.shader;

import java.io.IOException;

import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.IResourceManager;
import net.minecraft.util.ResourceLocation;

/** A chain of post passes named by a resource; holds its size; rendering does nothing. */
public class ShaderGroup implements AutoCloseable {
	private final Framebuffer field_148035_a;
	private final ResourceLocation location;
	private int width;
	private int height;

	public ShaderGroup(TextureManager textures, IResourceManager resources, Framebuffer main, ResourceLocation location) throws IOException {
		this.field_148035_a = main;
		this.location = location;
		this.width = main.field_147621_c;
		this.height = main.field_147618_d;
	}
	public void func_148026_a(int width, int height) { this.width = width; this.height = height; }
	public void func_148018_a(float partialTicks) {}
	public final String func_148022_b() { return location.toString(); }
	@Override public void close() {}
}
