/*
 * Maps each village indicator projection to a fixed glyph style: a texture in the mod's village
 * icon folder, a display colour, and texel bounds turned once into UV coordinates and an
 * aspect-normalised size. The five styles are built during class initialisation through style(),
 * so any constant that fails the bounds check throws during class initialisation. Callers look a
 * style up with styleFor and read its precomputed values. The render type is created lazily on
 * first request and then reused.
 */
package net.mcreator.iceeramen.client.render.village;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.integration.VillageIndicatorProjection;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Immutable projection-to-glyph mapping with normalized atlas bounds computed once.
 */
@OnlyIn(Dist.CLIENT)
public final class VillageIndicatorStyleCatalog {

	public static final int LEAF_RGB = 0x3FAE5A;
	public static final int SAND_RGB = 0xF0D84B;
	public static final int STONE_RGB = 0x8B5A2B;
	public static final int CLOUD_RGB = 0xA9AFB7;
	public static final int MIST_RGB = 0x3B82C4;
	/** Dark contrast rim colour. */
	public static final int DARK_RIM_RGB = 0x17202A;

	/**
	 * Bounds are inclusive texel coordinates in the 64x64 glyph. For this entry, vMin = 4/64 =
	 * 0.0625, vMax = (59+1)/64 = 0.9375, and the normalized size is 64/64 = 1 by 56/64 = 0.875.
	 */
	private static final Style LEAF = style(VillageIndicatorProjection.LEAF, "leaf", LEAF_RGB, 0, 4, 63, 59);
	private static final Style SAND = style(VillageIndicatorProjection.SAND, "sand", SAND_RGB, 9, 0, 54, 63);
	private static final Style STONE = style(VillageIndicatorProjection.STONE, "stone", STONE_RGB, 0, 9, 63, 54);
	private static final Style CLOUD = style(VillageIndicatorProjection.CLOUD, "cloud", CLOUD_RGB, 0, 15, 63, 48);
	private static final Style MIST = style(VillageIndicatorProjection.MIST, "mist", MIST_RGB, 0, 0, 63, 63);

	private VillageIndicatorStyleCatalog() {
	}

	/**
	 * Returns the immutable visual style for a supported projection. NONE and unsupported
	 * projection values resolve to null.
	 */
	@Nullable
	public static Style styleFor(VillageIndicatorProjection projection) {
		// This guard is required because a switch on a null enum reference throws
		// NullPointerException.
		if (projection == null)
			return null;
		switch (projection) {
		case LEAF:
			return LEAF;
		case SAND:
			return SAND;
		case STONE:
			return STONE;
		case CLOUD:
			return CLOUD;
		case MIST:
			return MIST;
		case NONE:
		default:
			return null;
		}
	}

	private static Style style(VillageIndicatorProjection projection, String textureName, int rgb, int minX, int minY, int maxX,
			int maxY) {
		return new Style(projection, new ResourceLocation("iceeramen",
				"textures/gui/village_icons/" + textureName + ".png"), rgb, minX, minY, maxX, maxY);
	}

	/** Visual descriptor with a lazily cached RenderType. */
	public static final class Style {
		private static final float TEXTURE_SIZE = 64.0f;

		private final VillageIndicatorProjection projection;
		private final ResourceLocation glyphTexture;
		private final int rgb;
		private final float uMin;
		private final float vMin;
		private final float uMax;
		private final float vMax;
		private final float normalizedWidth;
		private final float normalizedHeight;
		private RenderType glyphRenderType;

		private Style(VillageIndicatorProjection projection, ResourceLocation glyphTexture, int rgb, int minX,
				int minY, int maxX, int maxY) {
			// Both max coordinates must stay at or below 63, so that (max+1)/64 never exceeds 1.0.
			// Inverted or negative ranges are rejected here instead of producing flipped UVs.
			if (projection == null || projection == VillageIndicatorProjection.NONE || glyphTexture == null
					|| minX < 0 || minY < 0 || maxX < minX || maxY < minY
					|| maxX >= (int) TEXTURE_SIZE || maxY >= (int) TEXTURE_SIZE) {
				throw new IllegalArgumentException(
						"Village indicator style bounds must describe a supported 64x64 glyph.");
			}
			this.projection = projection;
			this.glyphTexture = glyphTexture;
			// The mask keeps only the low 24 colour bits, so any alpha or high byte passed in is
			// dropped.
			this.rgb = rgb & 0xffffff;
			this.uMin = minX / TEXTURE_SIZE;
			this.vMin = minY / TEXTURE_SIZE;
			// +1 makes the max texel inclusive.
			this.uMax = (maxX + 1) / TEXTURE_SIZE;
			this.vMax = (maxY + 1) / TEXTURE_SIZE;

			int visibleWidth = (maxX - minX) + 1;
			int visibleHeight = (maxY - minY) + 1;
			// The longer visible side becomes 1.0 and the other side keeps the glyph's aspect
			// ratio. A square 64x64 glyph yields 1.0 by 1.0.
			float longest = Math.max(visibleWidth, visibleHeight);
			this.normalizedWidth = visibleWidth / longest;
			this.normalizedHeight = visibleHeight / longest;
		}

		public VillageIndicatorProjection getProjection() {
			return projection;
		}

		public ResourceLocation getGlyphTexture() {
			return glyphTexture;
		}

		public int getRgb() {
			return rgb;
		}

		public float getUMin() {
			return uMin;
		}

		public float getVMin() {
			return vMin;
		}

		public float getUMax() {
			return uMax;
		}

		public float getVMax() {
			return vMax;
		}

		public float getNormalizedWidth() {
			return normalizedWidth;
		}

		public float getNormalizedHeight() {
			return normalizedHeight;
		}

		/**
		 * The method is synchronized so concurrent first calls create the render type only once.
		 * Every later call returns the same cached instance built from glyphTexture.
		 */
		synchronized RenderType glyphRenderType() {
			if (glyphRenderType == null)
				glyphRenderType = RenderType.func_228640_c_(glyphTexture);
			return glyphRenderType;
		}
	}
}
