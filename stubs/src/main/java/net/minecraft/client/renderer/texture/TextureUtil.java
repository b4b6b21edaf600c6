// Stand-in for Minecraft's client (host, not rebuilt): net.minecraft.client.renderer.texture.TextureUtil, only the members the mod calls.
package net.minecraft.client.renderer.texture;

public class TextureUtil {
	/** Allocates the texture's storage (nothing to do here). */
	public static void func_225681_a_(int textureId, int mipmapLevel, int width, int height) {}
}
