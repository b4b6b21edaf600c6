// Stand-in for Minecraft's client (host, not rebuilt): net.minecraft.client.renderer.texture.TextureAtlasSprite, only the members the mod calls.
package net.minecraft.client.renderer.texture;

import net.minecraft.util.ResourceLocation;

/** A sprite in an atlas: its name, size and texture-coordinate bounds. */
public class TextureAtlasSprite {
	private final AtlasTexture atlas;
	private final ResourceLocation name;
	private final int width;
	private final int height;
	private final float minU, maxU, minV, maxV;

	/**
	 * The bounds are passed in as given, while Minecraft's sprite works them out from its position
	 * in the atlas and the atlas size.
	 */
	public TextureAtlasSprite(AtlasTexture atlas, ResourceLocation name, int width, int height, float minU, float maxU, float minV, float maxV) {
		this.atlas = atlas; this.name = name; this.width = width; this.height = height;
		this.minU = minU; this.maxU = maxU; this.minV = minV; this.maxV = maxV;
	}
	public float func_94209_e() { return minU; }
	public float func_94212_f() { return maxU; }
	public float func_94206_g() { return minV; }
	public float func_94210_h() { return maxV; }
	public float func_94214_a(double u) { return minU + (maxU - minU) * (float) u / 16.0F; }
	public float func_94207_b(double v) { return minV + (maxV - minV) * (float) v / 16.0F; }
	public int func_94211_a() { return width; }
	public int func_94216_b() { return height; }
	public ResourceLocation func_195668_m() { return name; }
	public AtlasTexture func_229241_m_() { return atlas; }
	@Override public String toString() { return "TextureAtlasSprite{name='" + name + "', u0=" + minU + ", u1=" + maxU + ", v0=" + minV + ", v1=" + maxV + "}"; }
}
