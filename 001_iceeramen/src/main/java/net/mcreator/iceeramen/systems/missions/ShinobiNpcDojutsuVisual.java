/*
 * Lists the eye visuals an NPC can show, each with a lowercase id used when stored as text;
 * fromSerializedId maps text back, returning NONE for null or blank input and throwing for unknown
 * ids.
 */
package net.mcreator.iceeramen.systems.missions;

import java.util.Locale;

public enum ShinobiNpcDojutsuVisual {
	NONE("none"),
	BYAKUGAN("byakugan"),
	BASE_SHARINGAN("base_sharingan"),
	SASUKE_MANGEKYO("sasuke_mangekyo"),
	ITACHI_MANGEKYO("itachi_mangekyo");

	private final String serializedId;

	ShinobiNpcDojutsuVisual(String serializedId) {
		this.serializedId = serializedId;
	}

	public String getSerializedId() {
		return this.serializedId;
	}

	public static ShinobiNpcDojutsuVisual fromSerializedId(String value) {
		if (value == null || value.trim().isEmpty()) {
			return NONE;
		}

		// Trimming and lowercasing make " Byakugan " match BYAKUGAN.
		String normalized = value.trim().toLowerCase(Locale.ROOT);
		for (ShinobiNpcDojutsuVisual candidate : values()) {
			if (candidate.serializedId.equals(normalized)) {
				return candidate;
			}
		}

		throw new IllegalArgumentException("Unknown NPC dojutsu visual id " + value + ".");
	}
}
