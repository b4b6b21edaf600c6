/*
 * Fixed set of chakra colors. Each has a lowercase id used in saved and synced data, render RGB
 * components between 0 and 1, a packed UI color, and an additive flag that is false only for
 * BLACK. Every stored color string is checked against these ids.
 */
package net.mcreator.iceeramen.systems.progression;

import java.util.Locale;

public enum ChakraColor {
	WHITE("white", 0.96F, 0.98F, 1.0F, 0xFFEAF6FF, true),
	YELLOW("yellow", 1.0F, 0.86F, 0.16F, 0xFFFFD83D, true),
	GREEN("green", 0.20F, 1.0F, 0.32F, 0xFF45F263, true),
	RED("red", 1.0F, 0.12F, 0.09F, 0xFFFF3030, true),
	DARK_BLUE("dark_blue", 0.10F, 0.24F, 1.0F, 0xFF254BFF, true),
	PURPLE("purple", 0.70F, 0.20F, 1.0F, 0xFFB14CFF, true),
	PINK("pink", 1.0F, 0.28F, 0.78F, 0xFFFF4EC4, true),
	BLACK("black", 0.055F, 0.065F, 0.085F, 0xFF181C25, false);

	private final String id;
	private final float red;
	private final float green;
	private final float blue;
	private final int uiColor;
	private final boolean additive;

	private ChakraColor(String id, float red, float green, float blue, int uiColor, boolean additive) {
		this.id = id;
		this.red = red;
		this.green = green;
		this.blue = blue;
		this.uiColor = uiColor;
		this.additive = additive;
	}

	public String getId() {
		return id;
	}

	public float getRed() {
		return red;
	}

	public float getGreen() {
		return green;
	}

	public float getBlue() {
		return blue;
	}

	public int getUiColor() {
		return uiColor;
	}

	public boolean isAdditive() {
		return additive;
	}

	/**
	 * Splits the id on underscores and capitalizes each part, so 'dark_blue' becomes 'Dark Blue'.
	 * name() is the fallback if no part yields text.
	 */
	public String getDisplayName() {
		String[] parts = id.split("_");
		StringBuilder builder = new StringBuilder();
		for (String part : parts) {
			if (part.isEmpty())
				continue;
			if (builder.length() > 0)
				builder.append(' ');
			builder.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
		}
		return builder.length() == 0 ? name() : builder.toString();
	}

	/**
	 * Trims and lowercases with Locale.ROOT before matching, so ' Dark_Blue ' finds DARK_BLUE.
	 * Null, blank or unknown ids give null.
	 */
	public static ChakraColor findById(String id) {
		if (id == null || id.trim().isEmpty())
			return null;
		String normalized = id.trim().toLowerCase(Locale.ROOT);
		for (ChakraColor color : values()) {
			if (color.id.equals(normalized))
				return color;
		}
		return null;
	}

	/**
	 * Throws IllegalStateException naming the caller-supplied source, instead of returning null.
	 */
	public static ChakraColor requireById(String id, String source) {
		ChakraColor color = findById(id);
		if (color == null)
			throw new IllegalStateException(source + " references unknown chakra color id '" + id + "'.");
		return color;
	}
}
