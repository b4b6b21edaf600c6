/*
 * Decides which jutsu requirement ids count as a final blow for missions, and maps damage type
 * strings to those ids. A static block builds a normalized final-blow set, a separate excluded
 * set, and an ordered table from legacy damage type names to requirement ids. isFinalBlowEligible
 * is the gate that every lookup passes through: an id must be in the final-blow set and have a
 * non-visual node in JutsuTreeRegistry. Damage-type lookups try ElementalJutsuDamage first and
 * fall back to the legacy table.
 */
package net.mcreator.iceeramen.systems.missions;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.mcreator.iceeramen.systems.jutsu.ElementalJutsuDamage;
import net.mcreator.iceeramen.systems.progression.JutsuTreeNode;
import net.mcreator.iceeramen.systems.progression.JutsuTreeRegistry;

public final class ShinobiFinalBlowJutsuRegistry {
	/**
	 * Ids are stored trimmed and lower-cased by add(), so membership checks must run normalize()
	 * on their input.
	 */
	private static final Set<String> FINAL_BLOW_REQUIREMENTS;
	/**
	 * isFinalBlowEligible does not consult this set; it is read only through isExplicitlyExcluded
	 * and excludedRequirementIds.
	 */
	private static final Set<String> EXCLUDED_REQUIREMENTS;
	/**
	 * Insertion order matters: damageTypeForRequirement returns the first damage type that maps to
	 * a given id.
	 */
	private static final Map<String, String> LEGACY_DAMAGE_ALIASES;

	static {
		Set<String> finalBlows = new LinkedHashSet<>();
		add(finalBlows,
				"fire_phoenix_flower", "fire_great_fireball", "fire_destroyer_flame",
				"water_release_shark_bullet", "water_release_water_dragon", "earth_release_earth_spikes",
				"lightning_release_lightning_ball", "lightning_release_static_force",
				"wind_release_vacuum_wave", "wind_release_breakthrough", "lava_release_scorching_stream_rock",
				"boil_skilled_mist", "boil_steam_explosion",
				"ice_shattering_ice_spear", "ice_sword", "ice_demonic_ice_mirrors",
				"scorch_extremely_steaming_murder", "scorch_great_steaming_blast",
				"dust_primitive_world_cylinder", "dust_primitive_world_cube", "dust_primitive_world_drill",
				"uchiha_sasuke_genjutsu", "itachi_shackling_stakes",
				"red_hair_uzumaki_sealing_chains", "naruto_uzumaki_rasengan",
				"sasuke_uchiha_chidori", "sasuke_uchiha_chidori_current", "nara_shadow_strangle",
				"shino_aburame_chakra_drain_insect", "shino_aburame_kikaichu_sphere",
				"iburi_smoke_fist", "kaguya_finger_bullets", "hyuga_air_palm");
		FINAL_BLOW_REQUIREMENTS = Collections.unmodifiableSet(finalBlows);

		Set<String> excluded = new LinkedHashSet<>();
		add(excluded,
				"earth_release_rock_armor", "lava_release_quicklime_congealing",
				"base_sharingan", "base_sharingan_itachi",
				"uchiha_itachi_crow_genjutsu", "red_hair_uzumaki_heal_bite",
				"naruto_uzumaki_multi_shadow_clone", "nara_shadow_possession",
				"byakugan", "kaguya_bone_armor", "kaguya_bone_armor_curse_mark",
				"tailed_beast_stage_1", "tailed_beast_stage_2", "tailed_beast_stage_3",
				"tailed_beast_mode", "tailed_beast_chakra_mode", "tailed_beast_chakra_mode_2",
				"sage_imperfect_toad", "sage_perfect_toad", "sage_corrupted_toad",
				"sage_snake", "sage_dragon", "sage_hashirama");
		EXCLUDED_REQUIREMENTS = Collections.unmodifiableSet(excluded);

		// Several damage types may map to one requirement, as the lava and water entries do; keys
		// are stored exactly as written, while values are normalized.
		LinkedHashMap<String, String> aliases = new LinkedHashMap<>();
		alias(aliases, "iceeramen_phoenix_flower", "fire_phoenix_flower");
		alias(aliases, "iceeramen_great_fireball", "fire_great_fireball");
		alias(aliases, "iceeramen_destroyer_flame", "fire_destroyer_flame");
		alias(aliases, "iceeramen_shark_bullet", "water_release_shark_bullet");
		alias(aliases, "iceeramen_water", "water_release_water_dragon");
		alias(aliases, "iceeramen_water_dragon_drowning", "water_release_water_dragon");
		alias(aliases, "iceeramen_earth_spikes", "earth_release_earth_spikes");
		alias(aliases, "iceeramen_lightning_ball", "lightning_release_lightning_ball");
		alias(aliases, "iceeramen_static_force", "lightning_release_static_force");
		alias(aliases, "iceeramen_wind", "wind_release_vacuum_wave");
		alias(aliases, "iceeramen_air", "hyuga_air_palm");
		alias(aliases, "iceeramen_ice", "ice_shattering_ice_spear");
		alias(aliases, "iceeramen_scorch", "scorch_extremely_steaming_murder");
		alias(aliases, "iceeramen_lava", "lava_release_scorching_stream_rock");
		alias(aliases, "iceeramen_lava_plume", "lava_release_scorching_stream_rock");
		alias(aliases, "iceeramen_scorching_stream_rock", "lava_release_scorching_stream_rock");
		alias(aliases, "iceeramen_steam_explosion", "boil_steam_explosion");
		alias(aliases, "iceeramen_skilled_mist", "boil_skilled_mist");
		alias(aliases, "iceeramen_boil_release", "boil_steam_explosion");
		alias(aliases, "iceeramen_dust_cube", "dust_primitive_world_cube");
		alias(aliases, "iceeramen_dust_beam", "dust_primitive_world_cylinder");
		alias(aliases, "iceeramen_kikaichu_swarm", "shino_aburame_kikaichu_sphere");
		alias(aliases, "iceeramen_chakra_drain_swarm", "shino_aburame_chakra_drain_insect");
		alias(aliases, "iceeramen_iburi_smoke_fist", "iburi_smoke_fist");
		alias(aliases, "iceeramen_shadow_strangle", "nara_shadow_strangle");
		alias(aliases, "iceeramen_kaguya_bone_spikes", "kaguya_finger_bullets");
		alias(aliases, "iceeramen_uzumaki_rasengan", "naruto_uzumaki_rasengan");
		alias(aliases, "iceeramen_uzumaki_chains", "red_hair_uzumaki_sealing_chains");
		alias(aliases, "iceeramen_chidori", "sasuke_uchiha_chidori");
		alias(aliases, "iceeramen_chidori_current", "sasuke_uchiha_chidori_current");
		alias(aliases, "iceeramen_chidori_spear", "sasuke_uchiha_chidori_spear");
		alias(aliases, "iceeramen_genjutsu", "uchiha_sasuke_genjutsu");
		LEGACY_DAMAGE_ALIASES = Collections.unmodifiableMap(aliases);
	}

	private ShinobiFinalBlowJutsuRegistry() {
	}

	/**
	 * A null or blank input normalizes to "", which is not in the set, so the method returns false
	 * without touching the tree registry.
	 */
	public static boolean isFinalBlowEligible(String requirementId) {
		String id = normalize(requirementId);
		if (!FINAL_BLOW_REQUIREMENTS.contains(id))
			return false;
		// Membership alone is not enough: a requirement with no tree node, or one whose node is
		// visual only, is rejected.
		JutsuTreeNode node = JutsuTreeRegistry.getNodeForRequirement(id);
		return node != null && !node.isVisualOnly();
	}

	public static boolean isExplicitlyExcluded(String requirementId) {
		return EXCLUDED_REQUIREMENTS.contains(normalize(requirementId));
	}

	/**
	 * Returns "" when neither source yields an eligible id, and never returns null.
	 */
	public static String requirementForDamageType(String damageType) {
		String exactRequirementId = ElementalJutsuDamage.requirementFromDamageType(damageType);
		if (isFinalBlowEligible(exactRequirementId))
			return exactRequirementId;
		// The legacy table is looked up with the raw damageType, so a value that differs from a
		// key only in case or whitespace finds nothing.
		String requirementId = LEGACY_DAMAGE_ALIASES.get(damageType);
		return isFinalBlowEligible(requirementId) ? requirementId : "";
	}

	public static String damageTypeForRequirement(String requirementId) {
		String id = normalize(requirementId);
		if (!isFinalBlowEligible(id))
			return "";
		String exactDamageType = ElementalJutsuDamage.requirementDamageType(id);
		if (!exactDamageType.isEmpty())
			return exactDamageType;
		// Example: for water_release_water_dragon, both iceeramen_water and
		// iceeramen_water_dragon_drowning match, and iceeramen_water wins because it was inserted
		// first.
		for (Map.Entry<String, String> entry : LEGACY_DAMAGE_ALIASES.entrySet()) {
			if (id.equals(entry.getValue()))
				return entry.getKey();
		}
		return "";
	}

	public static Set<String> finalBlowRequirementIds() {
		// Returns the unmodifiable instance built at class load, shared by every caller.
		return FINAL_BLOW_REQUIREMENTS;
	}

	public static Set<String> excludedRequirementIds() {
		return EXCLUDED_REQUIREMENTS;
	}

	/**
	 * Eligibility is rechecked for each entry on every call, so aliases whose target is not
	 * eligible are left out of the view.
	 */
	public static Map<String, String> damageToRequirementView() {
		LinkedHashMap<String, String> map = new LinkedHashMap<>();
		for (Map.Entry<String, String> entry : LEGACY_DAMAGE_ALIASES.entrySet()) {
			if (isFinalBlowEligible(entry.getValue()))
				map.put(entry.getKey(), entry.getValue());
		}
		return Collections.unmodifiableMap(map);
	}

	/**
	 * Normalizes every id so the literal lists above may use any case or spacing.
	 */
	private static void add(Set<String> set, String... requirementIds) {
		for (String requirementId : requirementIds)
			set.add(normalize(requirementId));
	}

	private static void alias(Map<String, String> aliases, String damageType, String requirementId) {
		aliases.put(damageType, normalize(requirementId));
	}

	private static String normalize(String value) {
		return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
	}
}
