package net.mcreator.iceeramen.systems.pasture;

import java.util.Locale;

/**
 * Livestock kinds a pasture keeps. The id is what bindings and snapshots store.
 */
public enum PastureSpecies {
	COW, SHEEP;

	public String getId() {
		return name().toLowerCase(Locale.ROOT);
	}

	/**
	 * Accepts the id or the constant name in any case.
	 *
	 * @throws IllegalArgumentException for a missing or unknown species
	 */
	public static PastureSpecies parse(String value) {
		if (value == null) {
			throw new IllegalArgumentException("A pasture species is required.");
		}
		return valueOf(value.trim().toUpperCase(Locale.ROOT));
	}
}
