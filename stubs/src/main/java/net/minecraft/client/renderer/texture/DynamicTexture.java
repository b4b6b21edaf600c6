// Stand-in for Minecraft's client (host, not rebuilt): net.minecraft.client.renderer.texture.DynamicTexture, only the members the mod calls.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.IResourceManager;

/** A texture made from an image held in memory; uploading does nothing. */
public class DynamicTexture extends Texture {
	private NativeImage field_110566_b;

	public DynamicTexture(NativeImage image) { this.field_110566_b = image; }
	public DynamicTexture(int width, int height, boolean clear) { this(new NativeImage(width, height, clear)); }
	@Override public void func_195413_a(IResourceManager manager) {}
	/** Uploads the image (nothing to do here). */
	@Override public void func_229148_d_() {}
	public NativeImage func_195414_e() { return field_110566_b; }
	public void func_195415_a(NativeImage image) {
		if (field_110566_b != null) field_110566_b.close();
		field_110566_b = image;
	}
	@Override public void close() {
		if (field_110566_b != null) { field_110566_b.close(); func_147631_c(); field_110566_b = null; }
	}
}
