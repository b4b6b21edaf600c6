/*
 * Fixed set of Susanoo colors, each with a lowercase id and red, green and blue components between
 * 0 and 1, which can be looked up by id from text.
 */
package net.mcreator.iceeramen.systems.progression;

import java.util.Locale;

public enum SusanooColor {
	BLUE("blue", 0.24F, 0.52F, 1.0F),
	GOLD("gold", 1.0F, 0.72F, 0.18F),
	GREEN("green", 0.20F, 0.92F, 0.40F),
	ORANGE("orange", 1.0F, 0.34F, 0.10F),
	PINK("pink", 1.0F, 0.35F, 0.70F),
	PURPLE("purple", 0.62F, 0.28F, 1.0F),
	RED("red", 1.0F, 0.18F, 0.16F),
	YELLOW("yellow", 1.0F, 0.92F, 0.24F);

	private final String id;
	private final float red;
	private final float green;
	private final float blue;

	SusanooColor(String id, float red, float green, float blue) {
		this.id = id;
		this.red = red;
		this.green = green;
		this.blue = blue;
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

	/**
	 * Trims and lowercases with Locale.ROOT before comparing, so ' Gold ' resolves to GOLD. A
	 * null, blank or unknown id gives null.
	 */
	public static SusanooColor findById(String id) {
		if (id == null || id.trim().isEmpty()) {
			return null;
		}

		String normalized = id.trim().toLowerCase(Locale.ROOT);
		for (SusanooColor color : values()) {
			if (color.id.equals(normalized)) {
				return color;
			}
		}
		return null;
	}

	/**
	 * When findById returns null, throws IllegalStateException naming the source and the id
	 * exactly as given.
	 */
	public static SusanooColor requireById(String id, String source) {
		SusanooColor color = findById(id);
		if (color == null) {
			throw new IllegalStateException(source + " references unknown Susanoo color '" + id + "'.");
		}
		return color;
	}
}
