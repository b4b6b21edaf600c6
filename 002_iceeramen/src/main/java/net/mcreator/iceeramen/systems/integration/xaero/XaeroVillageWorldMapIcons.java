/*
 * Builds client-side icons for the Xaero world map from the village icon textures. getIcon
 * resolves a symbol to its source PNG and crops it to the pixels that are not nearly transparent.
 * It scales that crop to fit 44×44, centres it in a 64×64 image with rows in reverse order,
 * registers the image as a dynamic texture and wraps its texture id in an atlas to create the
 * icon. Successful results are kept in a static map keyed by symbol. Failures are not stored, so a
 * later call tries again.
 */
package net.mcreator.iceeramen.systems.integration.xaero;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.NativeImage;
import net.minecraft.client.renderer.texture.Texture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.IResource;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import xaero.map.icon.XaeroIcon;
import xaero.map.icon.XaeroIconAtlas;

@OnlyIn(Dist.CLIENT)
public final class XaeroVillageWorldMapIcons {
	/**
	 * Layout of the prepared image: a 64-pixel square canvas, a 62×62 cell at (1,1) in which the
	 * art is centred, and art capped at 44×44. This leaves at least a 10-pixel transparent margin
	 * on each side.
	 */
	private static final int ICON_SIZE = 64;
	private static final int SAMPLE_CELL_X = 1;
	private static final int SAMPLE_CELL_Y = 1;
	private static final int SAMPLE_CELL_WIDTH = 62;
	private static final int SAMPLE_CELL_HEIGHT = 62;
	private static final int MAX_ART_WIDTH = 44;
	private static final int MAX_ART_HEIGHT = 44;
	/**
	 * Keyed by the exact symbol string, so a current symbol and its legacy form get separate
	 * entries and separate registered textures.
	 */
	private static final Map<String, CachedIcon> ICONS = new HashMap<>();

	private XaeroVillageWorldMapIcons() {
	}

	/**
	 * Builds the six current-form icons in order. Because && stops at the first failure, true
	 * means all six are now cached. Legacy forms are not built here.
	 */
	public static boolean warmUpAll() {
		return getIcon(XaeroVillageIconSymbols.LEAF) != null && getIcon(XaeroVillageIconSymbols.SAND) != null && getIcon(XaeroVillageIconSymbols.STONE) != null && getIcon(XaeroVillageIconSymbols.CLOUD) != null && getIcon(XaeroVillageIconSymbols.MIST) != null && getIcon(XaeroVillageIconSymbols.RAIN) != null;
	}

	public static XaeroIcon getIcon(String symbol) {
		ResourceLocation textureLocation = XaeroVillageIconSymbols.textureForSymbol(symbol);
		// Unknown symbols fail before any cache lookup or texture work.
		if (textureLocation == null)
			return null;

		CachedIcon cached = ICONS.get(symbol);
		if (cached != null)
			return cached.icon;

		try {
			Minecraft minecraft = Minecraft.func_71410_x();
			if (minecraft == null)
				return null;

			TextureManager textureManager = minecraft.func_110434_K();
			if (textureManager == null)
				return null;

			// The hex-encoded symbol gives each symbol its own texture location, so registering
			// one never replaces another.
			ResourceLocation preparedTextureLocation = new ResourceLocation("iceeramen", "xaero_village_icon/" + sanitizeSymbol(symbol));
			Texture texture = createPreparedTexture(minecraft, textureManager, preparedTextureLocation, textureLocation);
			if (texture == null)
				return null;

			// A texture id of 0 is treated as a failure and nothing is cached.
			int textureId = texture.func_110552_b();
			if (textureId == 0)
				return null;

			XaeroIconAtlas atlas = XaeroIconAtlas.Builder.begin().setPreparedTexture(textureId).setWidth(ICON_SIZE).setIconWidth(ICON_SIZE).build();
			if (atlas == null)
				return null;

			XaeroIcon icon = atlas.createIcon();
			if (icon == null)
				return null;

			ICONS.put(symbol, new CachedIcon(textureId, icon));
			return icon;
		} catch (RuntimeException ignored) {
			return null;
		}
	}

	/**
	 * Registers the prepared image in the texture manager under the per-symbol location and
	 * returns it. A missing or unreadable resource (IOException) or any runtime failure yields
	 * null.
	 */
	private static Texture createPreparedTexture(Minecraft minecraft, TextureManager textureManager, ResourceLocation preparedTextureLocation, ResourceLocation sourceLocation) {
		try {
			NativeImage prepared = createPreparedImage(minecraft, sourceLocation);
			if (prepared == null)
				return null;

			DynamicTexture dynamicTexture = new DynamicTexture(prepared);
			textureManager.func_229263_a_(preparedTextureLocation, dynamicTexture);
			return dynamicTexture;
		} catch (IOException exception) {
			return null;
		} catch (RuntimeException exception) {
			return null;
		}
	}

	/**
	 * The caller owns the returned image, which getIcon's path hands to DynamicTexture. The
	 * resource and the decoded source are closed in the finally block on every path, including
	 * when no visible pixels are found.
	 */
	private static NativeImage createPreparedImage(Minecraft minecraft, ResourceLocation sourceLocation) throws IOException {
		IResource resource = minecraft.func_195551_G().func_199002_a(sourceLocation);
		NativeImage source = null;
		try {
			InputStream stream = resource.func_199027_b();
			try {
				source = NativeImage.func_195713_a(stream);
			} finally {
				stream.close();
			}

			// A source with no pixel above the alpha threshold gives null, so no icon is made for
			// it.
			Bounds bounds = findVisibleBounds(source);
			if (bounds == null)
				return null;

			NativeImage prepared = new NativeImage(ICON_SIZE, ICON_SIZE, true);
			// Fills the whole canvas with 0, so every pixel the art does not cover stays
			// transparent.
			prepared.func_195715_a(0, 0, ICON_SIZE, ICON_SIZE, 0);
			drawCenteredPreFlipped(source, prepared, bounds);
			return prepared;
		} finally {
			resource.close();
			if (source != null)
				source.close();
		}
	}

	/**
	 * The minimums start at width and height and the maximums at -1. If no pixel passes the test,
	 * a maximum stays below its minimum and null is returned. A pixel counts only when its alpha
	 * exceeds 8, so faint edge pixels do not widen the crop.
	 */
	private static Bounds findVisibleBounds(NativeImage source) {
		int minX = source.func_195702_a();
		int minY = source.func_195714_b();
		int maxX = -1;
		int maxY = -1;

		for (int y = 0; y < source.func_195714_b(); y++) {
			for (int x = 0; x < source.func_195702_a(); x++) {
				int pixel = source.func_195709_a(x, y);
				if (NativeImage.func_227786_a_(pixel) > 8) {
					minX = Math.min(minX, x);
					minY = Math.min(minY, y);
					maxX = Math.max(maxX, x);
					maxY = Math.max(maxY, y);
				}
			}
		}

		return maxX < minX || maxY < minY ? null : new Bounds(minX, minY, maxX, maxY);
	}

	private static void drawCenteredPreFlipped(NativeImage source, NativeImage prepared, Bounds bounds) {
		int sourceWidth = bounds.width();
		int sourceHeight = bounds.height();
		// Uses one scale factor for both axes, keeping the aspect ratio; small crops are scaled up
		// as well. Example: a 20×40 crop gives scale min(2.2, 1.1) = 1.1, so it is drawn 22×44 at
		// left = 1 + (62−22)/2 = 21 and top = 1 + (62−44)/2 = 10.
		double scale = Math.min(MAX_ART_WIDTH / (double) sourceWidth, MAX_ART_HEIGHT / (double) sourceHeight);
		int drawWidth = Math.max(1, Math.min(MAX_ART_WIDTH, (int) Math.round(sourceWidth * scale)));
		int drawHeight = Math.max(1, Math.min(MAX_ART_HEIGHT, (int) Math.round(sourceHeight * scale)));
		int left = SAMPLE_CELL_X + (SAMPLE_CELL_WIDTH - drawWidth) / 2;
		int top = SAMPLE_CELL_Y + (SAMPLE_CELL_HEIGHT - drawHeight) / 2;

		for (int y = 0; y < drawHeight; y++) {
			// Nearest-neighbour sampling. Target row y reads the source row counted from the
			// bottom, so the art is written upside down. The min(... - 1) keeps the index inside
			// the crop.
			int sourceY = bounds.minY + Math.min(sourceHeight - 1, (int) (((double) (drawHeight - 1 - y) * sourceHeight) / drawHeight));
			for (int x = 0; x < drawWidth; x++) {
				int sourceX = bounds.minX + Math.min(sourceWidth - 1, (int) (((double) x * sourceWidth) / drawWidth));
				int pixel = source.func_195709_a(sourceX, sourceY);
				// Copies any pixel with nonzero alpha, a lower bar than the crop test, so faint
				// pixels inside the crop survive. Fully transparent ones leave the cleared
				// background.
				if (NativeImage.func_227786_a_(pixel) > 0)
					prepared.func_195700_a(left + x, top + y, pixel);
			}
		}
	}

	/**
	 * Writes each char as lowercase hex joined by '_', giving a resource path made of hex digits
	 * and underscores. For example, "AB" becomes "41_42", and an empty string becomes "empty".
	 */
	private static String sanitizeSymbol(String symbol) {
		StringBuilder builder = new StringBuilder();
		for (int index = 0; index < symbol.length(); index++) {
			if (index > 0)
				builder.append('_');
			builder.append(Integer.toHexString(symbol.charAt(index)));
		}
		return builder.length() == 0 ? "empty" : builder.toString();
	}

	private static final class CachedIcon {
		private final int textureId;
		private final XaeroIcon icon;

		private CachedIcon(int textureId, XaeroIcon icon) {
			this.textureId = textureId;
			this.icon = icon;
		}
	}

	private static final class Bounds {
		private final int minX;
		private final int minY;
		private final int maxX;
		private final int maxY;

		private Bounds(int minX, int minY, int maxX, int maxY) {
			this.minX = minX;
			this.minY = minY;
			this.maxX = maxX;
			this.maxY = maxY;
		}

		private int width() {
			return this.maxX - this.minX + 1;
		}

		private int height() {
			return this.maxY - this.minY + 1;
		}
	}
}
