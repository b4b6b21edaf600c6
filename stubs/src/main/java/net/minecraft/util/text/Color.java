// Stand-in for Minecraft (host, not rebuilt): net.minecraft.util.text.Color, only the members the mod calls.
package net.minecraft.util.text;

public final class Color {
	private final int rgb;

	private Color(int rgb) { this.rgb = rgb & 0xFFFFFF; }

	public static Color func_240743_a_(int rgb) { return new Color(rgb); }
	static Color of(TextFormatting f) { return f.colorValue() == null ? null : new Color(f.colorValue()); }
	public int func_240742_a_() { return rgb; }

	@Override public boolean equals(Object o) { return o instanceof Color && ((Color) o).rgb == rgb; }
	@Override public int hashCode() { return rgb; }
	@Override public String toString() { return String.format("#%06X", rgb); }
}
