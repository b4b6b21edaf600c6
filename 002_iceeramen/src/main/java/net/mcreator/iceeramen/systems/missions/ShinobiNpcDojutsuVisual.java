/*
 * Lists the NPC eye visuals, each with a fixed lowercase id that is used for storage and lookup.
 */
package net.mcreator.iceeramen.systems.missions;

import java.util.Locale;

public enum ShinobiNpcDojutsuVisual {
	NONE("none"),
	BYAKUGAN("byakugan"),
	BASE_SHARINGAN("base_sharingan"),
	SASUKE_MANGEKYO("sasuke_mangekyo"),
	ITACHI_MANGEKYO("itachi_mangekyo"),
	BYAKUGAN_RIGHT("byakugan_right");

	private final String serializedId;

	ShinobiNpcDojutsuVisual(String serializedId) {
		this.serializedId = serializedId;
	}

	public String getSerializedId() {
		return serializedId;
	}

	/**
	 * Trims and lowercases the input before matching. Null or blank input gives NONE, while an
	 * unknown id throws instead of falling back.
	 */
	public static ShinobiNpcDojutsuVisual fromSerializedId(String value) {
		if (value == null || value.trim().isEmpty()) {
			return NONE;
		}
		String normalized = value.trim().toLowerCase(Locale.ROOT);
		for (ShinobiNpcDojutsuVisual visual : values()) {
			if (visual.serializedId.equals(normalized)) {
				return visual;
			}
		}
		throw new IllegalArgumentException("Unknown NPC dojutsu visual id " + value + ".");
	}
}
