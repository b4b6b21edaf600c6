/*
 * Draws an icon named by a string, either as a whole texture or as a registry item. Paths that
 * look like texture paths are drawn as one textured quad at the given coordinates through the
 * supplied matrix stack. Other non-blank paths resolve to an item, which is drawn at GUI
 * coordinates computed with the fixed transform. Each texture is read once to measure how much of
 * it is dark, and the result is cached per location; dark icons get a framed backing plate. GL
 * state is reset to a fixed UI state around and after each draw.
 */
package net.mcreator.iceeramen.gui.shinobi;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.AbstractGui;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.texture.NativeImage;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.item.Items;
import net.minecraft.resources.IResource;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraftforge.registries.ForgeRegistries;

public final class ShinobiItemIconRenderer {
	/**
	 * Keyed by the resolved location. The shown code never removes entries, so a texture's pixel
	 * analysis is reused for the rest of the process.
	 */
	private static final Map<ResourceLocation, TextureInfo> TEXTURE_INFO_CACHE = new ConcurrentHashMap<>();

	private ShinobiItemIconRenderer() {
	}

	public static boolean renderIconPath(MatrixStack ms, ShinobiFixedGuiTransform transform, String path, int x, int y,
			int size) {
		// A null path is not a texture path; it falls through to renderItemPath, which returns
		// false.
		if (isTexturePath(path)) {
			renderTexturePath(ms, transform, path, x, y, size);
			return true;
		}
		return renderItemPath(transform, path, x, y, size);
	}

	public static void renderRequiredIconPath(MatrixStack ms, ShinobiFixedGuiTransform transform, String path, int x,
			int y, int size, String source) {
		// The only false case is a null or blank path, so this turns "nothing to draw" into an
		// error naming the caller-supplied source.
		if (!renderIconPath(ms, transform, path, x, y, size)) {
			throw new IllegalStateException(source + " requires a non-empty icon path.");
		}
	}

	public static boolean renderItemPath(ShinobiFixedGuiTransform transform, String itemPath, int x, int y, int size) {
		// Blank returns false instead of throwing so renderIconPath can report it; a non-blank but
		// unknown id still throws from getItem.
		if (itemPath == null || itemPath.trim().isEmpty())
			return false;
		Item item = getItem(itemPath);
		renderItem(transform, new ItemStack(item), x, y, size);
		return true;
	}

	public static void renderItem(ShinobiFixedGuiTransform transform, ItemStack stack, int x, int y, int size) {
		if (transform == null)
			throw new IllegalArgumentException("Cannot render item icon without a fixed GUI transform.");
		if (stack == null || stack.func_190926_b())
			throw new IllegalArgumentException("Cannot render empty item icon stack.");
		if (size <= 0)
			throw new IllegalArgumentException("Cannot render item icon with non-positive size " + size + ".");

		Minecraft mc = Minecraft.func_71410_x();
		if (mc == null)
			throw new IllegalStateException(
					"Cannot render item icon " + stack.func_77973_b().getRegistryName() + " without a Minecraft client.");
		if (mc.func_175599_af() == null)
			throw new IllegalStateException("Cannot render item icon " + stack.func_77973_b().getRegistryName()
					+ " without an item renderer.");

		// The item renderer draws at a 16-unit base size, so the icon is scaled by guiSize / 16.
		// For example, size 32 with a 0.9375 design scale gives guiSize 30 and scale 1.875.
		int guiX = transform.guiX(x);
		int guiY = transform.guiY(y);
		int guiSize = transform.guiSize(size);
		// Push and pop keep this translate and scale from leaking into later drawing.
		RenderSystem.pushMatrix();
		RenderSystem.translatef(guiX, guiY, 0.0F);
		float scale = guiSize / 16.0F;
		RenderSystem.scalef(scale, scale, 1.0F);
		mc.func_175599_af().func_180450_b(stack, 0, 0);
		RenderSystem.popMatrix();
		restoreUiState();
	}

	public static Item getItem(String itemPath) {
		if (itemPath == null || itemPath.trim().isEmpty())
			throw new IllegalArgumentException("Icon item path is empty.");

		String normalized = itemPath.trim();
		// A bare path takes the "iceeramen" namespace ("kunai" becomes iceeramen:kunai); a path
		// with a colon is used as written.
		ResourceLocation id = normalized.indexOf(':') >= 0 ? new ResourceLocation(normalized)
				: new ResourceLocation("iceeramen", normalized);
		Item item = ForgeRegistries.ITEMS.getValue(id);
		// Both null and the Items.field_190931_a result count as missing, so an unknown id fails
		// loudly instead of drawing that item.
		if (item == null || item == Items.field_190931_a)
			throw new IllegalStateException("Missing IceeRamen icon item " + id + ".");
		return item;
	}

	private static void renderTexturePath(MatrixStack ms, ShinobiFixedGuiTransform transform, String texturePath, int x,
			int y, int size) {
		Minecraft mc = Minecraft.func_71410_x();
		if (mc == null)
			throw new IllegalStateException("Cannot render icon texture " + texturePath + " without a Minecraft client.");
		if (ms == null)
			throw new IllegalArgumentException("Cannot render icon texture " + texturePath + " without a matrix stack.");
		if (transform == null)
			throw new IllegalArgumentException(
					"Cannot render icon texture " + texturePath + " without a fixed GUI transform.");
		if (size <= 0)
			throw new IllegalArgumentException(
					"Cannot render icon texture " + texturePath + " with non-positive size " + size + ".");

		ResourceLocation texture = textureLocation(texturePath);
		TextureInfo textureInfo = requireTextureInfo(mc, texture);
		int iconSize = size;
		// The plate is drawn first so the texture lands on top of it.
		if (textureInfo.needsContrastPlate)
			drawContrastPlate(ms, x, y, iconSize);

		// State is reset before binding and again after, so the fill calls and the bind cannot
		// leave blend or colour settings that tint the quad.
		restoreUiState();
		mc.func_110434_K().func_110577_a(texture);
		restoreUiState();
		drawFullTexture(ms, x, y, iconSize, iconSize, textureInfo);
		restoreUiState();
	}

	private static ResourceLocation textureLocation(String texturePath) {
		if (texturePath == null || texturePath.trim().isEmpty())
			throw new IllegalArgumentException("Icon texture path is empty.");
		String normalized = texturePath.trim();
		return normalized.indexOf(':') >= 0 ? new ResourceLocation(normalized)
				: new ResourceLocation("iceeramen", normalized);
	}

	private static boolean isTexturePath(String path) {
		if (path == null)
			return false;
		String normalized = path.trim();
		// Matches "textures/gui/a.png" and "iceeramen:textures/a.png", but not "iceeramen:kunai".
		return normalized.startsWith("textures/") || normalized.contains(":textures/");
	}

	private static TextureInfo requireTextureInfo(Minecraft mc, ResourceLocation texture) {
		// Get and put are separate steps, so two threads can both analyse the same texture; both
		// store equal results.
		TextureInfo cached = TEXTURE_INFO_CACHE.get(texture);
		if (cached != null)
			return cached;
		// Try-with-resources closes the image and the resource even when decoding fails; an
		// IOException becomes an IllegalStateException.
		try (IResource resource = mc.func_195551_G().func_199002_a(texture);
				NativeImage image = NativeImage.func_195713_a(resource.func_199027_b())) {
			TextureInfo info = TextureInfo.from(image, texture);
			TEXTURE_INFO_CACHE.put(texture, info);
			return info;
		} catch (IOException e) {
			throw new IllegalStateException("Missing IceeRamen icon texture " + texture + ".", e);
		}
	}

	private static void drawContrastPlate(MatrixStack ms, int x, int y, int size) {
		// The padding grows with the icon: size 24 gives 2, and size 48 gives 4.
		int pad = Math.max(2, size / 12);
		int left = x - pad;
		int top = y - pad;
		int right = x + size + pad;
		int bottom = y + size + pad;
		// Layers go from the outer fill, to a rectangle inset by 1, to one inset by 2, then four
		// one-pixel edge strips drawn over the border.
		AbstractGui.func_238467_a_(ms, left, top, right, bottom, 0xD9081118);
		AbstractGui.func_238467_a_(ms, left + 1, top + 1, right - 1, bottom - 1, 0x7638B6FF);
		AbstractGui.func_238467_a_(ms, left + 2, top + 2, right - 2, bottom - 2, 0x8A0C1720);
		AbstractGui.func_238467_a_(ms, left, top, right, top + 1, 0xCC38B6FF);
		AbstractGui.func_238467_a_(ms, left, bottom - 1, right, bottom, 0xCC38B6FF);
		AbstractGui.func_238467_a_(ms, left, top, left + 1, bottom, 0xCC38B6FF);
		AbstractGui.func_238467_a_(ms, right - 1, top, right, bottom, 0xCC38B6FF);
	}

	private static void drawFullTexture(MatrixStack ms, int x, int y, int width, int height, TextureInfo textureInfo) {
		if (textureInfo == null)
			throw new IllegalArgumentException("Cannot render an icon texture without validated texture metadata.");

		// The four vertices run bottom-left, bottom-right, top-right, top-left with UVs spanning
		// 0..1, so the whole texture is stretched over width×height at full white colour.
		Matrix4f matrix = ms.func_227866_c_().func_227870_a_();
		BufferBuilder buffer = Tessellator.func_178181_a().func_178180_c();
		buffer.func_181668_a(7, DefaultVertexFormats.field_227851_o_);
		buffer.func_227888_a_(matrix, x, y + height, 0.0F).func_227885_a_(1.0F, 1.0F, 1.0F, 1.0F)
				.func_225583_a_(0.0F, 1.0F).func_181675_d();
		buffer.func_227888_a_(matrix, x + width, y + height, 0.0F).func_227885_a_(1.0F, 1.0F, 1.0F, 1.0F)
				.func_225583_a_(1.0F, 1.0F).func_181675_d();
		buffer.func_227888_a_(matrix, x + width, y, 0.0F).func_227885_a_(1.0F, 1.0F, 1.0F, 1.0F)
				.func_225583_a_(1.0F, 0.0F).func_181675_d();
		buffer.func_227888_a_(matrix, x, y, 0.0F).func_227885_a_(1.0F, 1.0F, 1.0F, 1.0F).func_225583_a_(0.0F, 0.0F)
				.func_181675_d();
		Tessellator.func_178181_a().func_78381_a();
	}

	/**
	 * Leaves texturing and default blending on and depth testing and culling off, with colour
	 * reset to opaque white, for whatever draws next.
	 */
	private static void restoreUiState() {
		RenderSystem.enableTexture();
		RenderSystem.enableBlend();
		RenderSystem.defaultBlendFunc();
		RenderSystem.enableAlphaTest();
		RenderSystem.defaultAlphaFunc();
		RenderSystem.disableDepthTest();
		RenderSystem.disableCull();
		RenderSystem.color4f(1.0F, 1.0F, 1.0F, 1.0F);
	}

	private static final class TextureInfo {
		private final int width;
		private final int height;
		private final boolean needsContrastPlate;

		private TextureInfo(int width, int height, boolean needsContrastPlate) {
			this.width = Math.max(1, width);
			this.height = Math.max(1, height);
			this.needsContrastPlate = needsContrastPlate;
		}

		/**
		 * Classifies every pixel as transparent (alpha 24 or less), visible, or visible and dark,
		 * then derives the plate decision from two ratios.
		 */
		private static TextureInfo from(NativeImage image, ResourceLocation texture) {
			int width = image.func_195702_a();
			int height = image.func_195714_b();
			if (width <= 0 || height <= 0)
				throw new IllegalStateException(
						"Icon texture " + texture + " has invalid dimensions " + width + "x" + height + ".");

			int totalPixels = width * height;
			int visiblePixels = 0;
			int darkPixels = 0;
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					int pixel = image.func_195709_a(x, y);
					int alpha = NativeImage.func_227786_a_(pixel);
					if (alpha <= 24)
						continue;
					visiblePixels++;
					int red = NativeImage.func_227791_b_(pixel);
					int green = NativeImage.func_227793_c_(pixel);
					int blue = NativeImage.func_227795_d_(pixel);
					// Integer luma with weights 0.299, 0.587 and 0.114: pure red (255, 0, 0) gives
					// 76, which is not dark, while grey (60, 60, 60) gives 60, which is dark.
					int luminance = (red * 299 + green * 587 + blue * 114) / 1000;
					if (luminance < 72)
						darkPixels++;
				}
			}
			// An image that is fully transparent by this threshold is rejected instead of being
			// drawn invisibly.
			if (visiblePixels <= 0)
				throw new IllegalStateException("Icon texture " + texture + " contains no visible pixels.");

			double visibleCoverage = totalPixels <= 0 ? 0.0D : (double) visiblePixels / (double) totalPixels;
			double darkCoverage = visiblePixels <= 0 ? 0.0D : (double) darkPixels / (double) visiblePixels;
			// Example: a 16×16 image with 150 visible pixels (coverage 0.586), 60 of them dark
			// (0.40), is a sparse dark icon. A fully opaque image has coverage 1.0 and fails both
			// tests, so it never gets a plate.
			boolean sparseDarkIcon = visibleCoverage < 0.72D && darkCoverage > 0.35D;
			boolean denseDarkIcon = visibleCoverage < 0.95D && darkCoverage > 0.80D;
			boolean needsContrastPlate = sparseDarkIcon || denseDarkIcon;
			return new TextureInfo(width, height, needsContrastPlate);
		}
	}
}
