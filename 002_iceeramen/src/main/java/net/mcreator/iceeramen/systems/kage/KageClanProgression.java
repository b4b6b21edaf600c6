/*
 * Fixed table linking each of the five Kage clans to two requirement ids, plus the rule that turns
 * a requirement id into a namespaced unlock id. requirementsFor looks up by clan, and
 * clanForRequirement does the reverse by scanning the same table.
 */
package net.mcreator.iceeramen.systems.kage;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public final class KageClanProgression {
	public static final String PURPLE_LIGHTNING_CUTTER = "kage_purple_lightning_cutter";
	public static final String WILL_OF_FIRE = "kage_will_of_fire";
	public static final String HEART_OF_THE_DESERT = "kage_heart_of_the_desert";
	public static final String DESERT_SUSPENSION = "kage_desert_suspension";
	public static final String BLOOD_EMPEROR = "kage_blood_emperor";
	public static final String WATER_MIRROR = "kage_water_mirror";
	public static final String KING_OF_THE_SKY = "kage_king_of_the_sky";
	public static final String LIGHTNING_CHAKRA_MODE = "kage_lightning_chakra_mode";
	public static final String FENCE_SITTER = "kage_the_fence_sitter";
	public static final String BOULDER_JUTSU = "kage_earth_release_boulder_jutsu";

	/**
	 * Read-only map over an EnumMap whose values are fixed-size Arrays.asList lists; all ten ids
	 * are distinct, so each belongs to exactly one clan.
	 */
	private static final Map<KageClanId, List<String>> REQUIREMENTS;
	static {
		EnumMap<KageClanId, List<String>> map = new EnumMap<>(KageClanId.class);
		map.put(KageClanId.HOKAGE, Arrays.asList(WILL_OF_FIRE, PURPLE_LIGHTNING_CUTTER));
		map.put(KageClanId.KAZEKAGE, Arrays.asList(HEART_OF_THE_DESERT, DESERT_SUSPENSION));
		map.put(KageClanId.MIZUKAGE, Arrays.asList(BLOOD_EMPEROR, WATER_MIRROR));
		map.put(KageClanId.RAIKAGE, Arrays.asList(KING_OF_THE_SKY, LIGHTNING_CHAKRA_MODE));
		map.put(KageClanId.TSUCHIKAGE, Arrays.asList(FENCE_SITTER, BOULDER_JUTSU));
		REQUIREMENTS = Collections.unmodifiableMap(map);
	}

	private KageClanProgression() {
	}

	public static List<String> requirementsFor(KageClanId clan) {
		List<String> requirements = REQUIREMENTS.get(clan);
		// A clan with no entry, or a null clan, yields an empty list rather than null.
		return requirements == null ? Collections.emptyList() : requirements;
	}

	public static KageClanId clanForRequirement(String requirementId) {
		if (requirementId == null)
			return null;
		// Linear scan in enum order; with ten entries this is cheap, and unknown ids fall through
		// to null.
		for (Map.Entry<KageClanId, List<String>> entry : REQUIREMENTS.entrySet()) {
			if (entry.getValue().contains(requirementId))
				return entry.getKey();
		}
		return null;
	}

	public static String unlockId(String requirementId) {
		// Example: WILL_OF_FIRE gives "iceeramen:kage_will_of_fire_unlock"; a null id is
		// concatenated as the text "null".
		return "iceeramen:" + requirementId + "_unlock";
	}
}
