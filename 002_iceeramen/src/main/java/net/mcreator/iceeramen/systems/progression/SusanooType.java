package net.mcreator.iceeramen.systems.progression;

import java.util.Locale;
import java.util.Random;

/**
 * The four Susanoo forms, each with a stable string id.
 */
public enum SusanooType {
	/**
	 * Ids are lowercase, which the normalisation in findById relies on.
	 */
	SASUKE("sasuke"),
	MADARA("madara"),
	ITACHI("itachi"),
	SHISUI("shisui");

	private final String id;

	SusanooType(String id) { this.id = id; }
	public String getId() { return this.id; }

	/** Picks one of the types uniformly at random. */
	public static SusanooType random(Random random) {
		if (random == null) throw new IllegalArgumentException("Random Susanoo type generation requires a random source.");
		SusanooType[] values = SusanooType.values();
		return values[random.nextInt(values.length)];
	}

	/** Returns the type with the given id, ignoring case and surrounding whitespace, or null if none matches. */
	public static SusanooType findById(String id) {
		// Null is treated as an empty string, which matches no id, so it returns null.
		String normalized = id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
		for (SusanooType type : values()) if (type.id.equals(normalized)) return type;
		return null;
	}

	/**
	 * Like findById, but an unknown id throws, with source naming the reference in the message.
	 */
	public static SusanooType requireById(String id, String source) {
		SusanooType type = findById(id);
		if (type == null) {
			throw new IllegalStateException(source + " references unknown Susanoo type '" + id + "'.");
		}
		return type;
	}
}
