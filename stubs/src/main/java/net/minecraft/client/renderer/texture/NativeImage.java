// Stand-in for Minecraft's client (host, not rebuilt): net.minecraft.client.renderer.texture.NativeImage, only the members the mod calls.
package net.minecraft.client.renderer.texture;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/** An image held as ABGR pixels (alpha in the top byte, red in the low byte). */
public final class NativeImage implements AutoCloseable {
	private final PixelFormat format;
	private final int width;
	private final int height;
	private int[] pixels;

	public NativeImage(int width, int height, boolean clear) { this(PixelFormat.RGBA, width, height, clear); }
	public NativeImage(PixelFormat format, int width, int height, boolean clear) {
		if (width <= 0 || height <= 0) throw new IllegalArgumentException("Invalid texture size: " + width + "x" + height);
		// One int is kept per pixel whatever the format, while Minecraft's NativeImage allocates
		// the format's byte count per pixel in native memory.
		this.format = format; this.width = width; this.height = height; this.pixels = new int[width * height];
	}

	/** Reads a PNG (or any image javax.imageio reads). */
	public static NativeImage func_195713_a(InputStream in) throws IOException {
		BufferedImage img = ImageIO.read(in);
		if (img == null) throw new IOException("Could not load image");
		NativeImage out = new NativeImage(img.getWidth(), img.getHeight(), false);
		for (int y = 0; y < out.height; y++) for (int x = 0; x < out.width; x++) {
			int argb = img.getRGB(x, y);
			out.pixels[y * out.width + x] = argb & 0xFF00FF00 | (argb >> 16 & 0xFF) | (argb & 0xFF) << 16;
		}
		return out;
	}

	public static int func_227786_a_(int abgr) { return abgr >> 24 & 0xFF; }
	public static int func_227791_b_(int abgr) { return abgr & 0xFF; }
	public static int func_227793_c_(int abgr) { return abgr >> 8 & 0xFF; }
	public static int func_227795_d_(int abgr) { return abgr >> 16 & 0xFF; }
	public static int func_227787_a_(int a, int b, int g, int r) { return (a & 0xFF) << 24 | (b & 0xFF) << 16 | (g & 0xFF) << 8 | r & 0xFF; }

	public int func_195702_a() { return width; }
	public int func_195714_b() { return height; }
	public PixelFormat func_211678_c() { return format; }
	/**
	 * Any format is read and written here as one int per pixel, while Minecraft's NativeImage
	 * throws IllegalArgumentException unless the format is RGBA.
	 */
	public int func_195709_a(int x, int y) { check(x, y); return pixels[y * width + x]; }
	public void func_195700_a(int x, int y, int abgr) { check(x, y); pixels[y * width + x] = abgr; }
	/** Fills a rectangle with one colour. */
	public void func_195715_a(int x, int y, int w, int h, int abgr) {
		for (int j = y; j < y + h; j++) for (int i = x; i < x + w; i++) func_195700_a(i, j, abgr);
	}
	/** Uploads at the given mip level (nothing to do here). */
	public void func_195697_a(int level, int x, int y, boolean close) { if (close) close(); }
	/**
	 * These upload nothing and only honour the close flag, while Minecraft's versions send the
	 * pixels to OpenGL.
	 */
	public void func_195717_a(int level, boolean close) { if (close) close(); }
	public void func_227789_a_(int level, int xOffset, int yOffset, int unpackX, int unpackY, int w, int h, boolean blur, boolean clamp, boolean mipmap, boolean close) {
		if (close) close();
	}
	public void func_195703_a(NativeImage other) {
		if (other.width != width || other.height != height) throw new IllegalArgumentException("Image size mismatch");
		System.arraycopy(other.pixels, 0, pixels, 0, pixels.length);
	}
	private void check(int x, int y) {
		if (pixels == null) throw new IllegalStateException("Image is not allocated.");
		if (x < 0 || y < 0 || x >= width || y >= height) throw new IllegalArgumentException(String.format("(%s, %s) outside of image bounds (%s, %s)", x, y, width, height));
	}
	@Override public void close() { pixels = null; }

	public enum PixelFormat {
		RGBA(4), RGB(3), LUMINANCE_ALPHA(2), LUMINANCE(1);

		private final int components;

		PixelFormat(int components) { this.components = components; }
		public int func_211651_a() { return components; }
	}
}
