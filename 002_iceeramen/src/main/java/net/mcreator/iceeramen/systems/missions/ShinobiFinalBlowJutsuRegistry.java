/*
 * Decides which jutsu requirement ids count as a mission final blow and maps between damage-type
 * strings and those ids. The allow-list, exclusion list and legacy alias map are built once in the
 * static initializer, stored normalized and wrapped unmodifiable. Eligibility needs two things:
 * the id must be in the allow-list, and JutsuTreeRegistry must have a node for it that is not
 * visual-only. The registry is consulted on every call, so results follow its current state. Both
 * lookup directions try ElementalJutsuDamage's exact attribution first and fall back to the alias
 * map. The exclusion list is only reported through isExplicitlyExcluded and
 * excludedRequirementIds; eligibility does not read it.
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
import net.minecraft.util.DamageSource;

public final class ShinobiFinalBlowJutsuRegistry {

	private static final Set<String> FINAL_BLOW_REQUIREMENTS;
	private static final Set<String> EXCLUDED_REQUIREMENTS;
	private static final Map<String, String> LEGACY_DAMAGE_ALIASES;

	static {
		LinkedHashSet<String> finalBlows = new LinkedHashSet<>();

		// Entries pass through normalize on insertion, so the set holds trimmed lower-case ids
		// that line up with normalized lookups.
		add(finalBlows,
				"fire_phoenix_flower",
				"fire_great_fireball",
				"fire_destroyer_flame",
				"water_release_shark_bullet",
				"water_release_water_dragon",
				"earth_release_earth_spikes",
				"lightning_release_lightning_ball",
				"lightning_release_static_force",
				"wind_release_vacuum_wave",
				"wind_release_breakthrough",
				"lava_release_scorching_stream_rock",
				"boil_skilled_mist",
				"boil_steam_explosion",
				"ice_shattering_ice_spear",
				"ice_sword",
				"ice_demonic_ice_mirrors",
				"scorch_extremely_steaming_murder",
				"scorch_great_steaming_blast",
				"dust_primitive_world_cylinder",
				"dust_primitive_world_cube",
				"dust_primitive_world_drill",
				"uchiha_sasuke_genjutsu",
				"itachi_shackling_stakes",
				"red_hair_uzumaki_sealing_chains",
				"naruto_uzumaki_rasengan",
				"sasuke_uchiha_chidori",
				"sasuke_uchiha_chidori_current",
				"sasuke_uchiha_chidori_spear",
				"nara_shadow_strangle",
				"shino_aburame_chakra_drain_insect",
				"shino_aburame_kikaichu_sphere",
				"iburi_smoke_fist",
				"kaguya_finger_bullets",
				"hyuga_air_palm");

		// The getters below hand this wrapped set out directly, so callers share it but cannot
		// change it.
		FINAL_BLOW_REQUIREMENTS = Collections.unmodifiableSet(finalBlows);

		LinkedHashSet<String> excluded = new LinkedHashSet<>();
		add(excluded,
				"earth_release_rock_armor",
				"lava_release_quicklime_congealing",
				"base_sharingan",
				"base_sharingan_itachi",
				"uchiha_itachi_crow_genjutsu",
				"red_hair_uzumaki_heal_bite",
				"naruto_uzumaki_multi_shadow_clone",
				"nara_shadow_possession",
				"byakugan",
				"kaguya_bone_armor",
				"kaguya_bone_armor_curse_mark",
				"tailed_beast_stage_1",
				"tailed_beast_stage_2",
				"tailed_beast_stage_3",
				"tailed_beast_mode",
				"tailed_beast_chakra_mode",
				"tailed_beast_chakra_mode_2",
				"sage_imperfect_toad",
				"sage_perfect_toad",
				"sage_corrupted_toad",
				"sage_snake",
				"sage_dragon",
				"sage_hashirama");

		EXCLUDED_REQUIREMENTS = Collections.unmodifiableSet(excluded);

		// Insertion order matters: damageTypeForRequirement returns the first alias whose target
		// matches. Several aliases share a target, such as the two water-dragon entries.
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
	 * A listed id can still be rejected. The result is false when the tree registry has no node
	 * for it or the node is visual-only.
	 */
	public static boolean isFinalBlowEligible(String requirementId) {
		String id = normalize(requirementId);
		if (!FINAL_BLOW_REQUIREMENTS.contains(id))
			return false;
		JutsuTreeNode node = JutsuTreeRegistry.getNodeForRequirement(id);
		return node != null && !node.isVisualOnly();
	}

	public static boolean isExplicitlyExcluded(String requirementId) {
		return EXCLUDED_REQUIREMENTS.contains(normalize(requirementId));
	}

	public static String requirementForDamageType(String damageType) {
		// Exact direct attribution is always preferred over legacy aliases.
		String exactRequirementId = ElementalJutsuDamage.requirementFromDamageType(damageType);
		if (isFinalBlowEligible(exactRequirementId))
			return exactRequirementId;

		// Keys are stored exactly as written and damageType is not normalized here, so the match
		// is case- and whitespace-sensitive. A null or unknown type gives null, which normalizes
		// to "" and is never eligible, so the result is "".
		String requirementId = LEGACY_DAMAGE_ALIASES.get(damageType);
		return isFinalBlowEligible(requirementId) ? requirementId : "";
	}

	public static String requirementForDamageSource(DamageSource source) {
		if (source == null)
			return "";

		String exactRequirementId = ElementalJutsuDamage.requirementFromDamageSource(source);
		// If the source's own attribution is not eligible, the string the source reports is
		// retried as a damage type through the exact-then-alias path.
		return isFinalBlowEligible(exactRequirementId)
				? exactRequirementId
				: requirementForDamageType(source.func_76355_l());
	}

	public static String damageTypeForRequirement(String requirementId) {
		String id = normalize(requirementId);
		if (!isFinalBlowEligible(id))
			return "";

		String exactDamageType = ElementalJutsuDamage.requirementDamageType(id);
		if (!exactDamageType.isEmpty())
			return exactDamageType;

		// This is a reverse search in insertion order. For water_release_water_dragon it yields
		// iceeramen_water, not iceeramen_water_dragon_drowning. An eligible id with no exact type
		// and no alias, such as ice_sword, falls through to "".
		for (Map.Entry<String, String> entry : LEGACY_DAMAGE_ALIASES.entrySet()) {
			if (id.equals(entry.getValue()))
				return entry.getKey();
		}

		return "";
	}

	public static Set<String> finalBlowRequirementIds() {
		return FINAL_BLOW_REQUIREMENTS;
	}

	public static Set<String> excludedRequirementIds() {
		return EXCLUDED_REQUIREMENTS;
	}

	/**
	 * The result is a fresh copy on each call. It holds only alias entries whose target is
	 * currently eligible; exact attributions from ElementalJutsuDamage are not included.
	 */
	public static Map<String, String> damageToRequirementView() {
		LinkedHashMap<String, String> map = new LinkedHashMap<>();
		for (Map.Entry<String, String> entry : LEGACY_DAMAGE_ALIASES.entrySet()) {
			if (isFinalBlowEligible(entry.getValue()))
				map.put(entry.getKey(), entry.getValue());
		}
		return Collections.unmodifiableMap(map);
	}

	private static void add(Set<String> set, String... requirementIds) {
		for (String requirementId : requirementIds)
			set.add(normalize(requirementId));
	}

	private static void alias(Map<String, String> aliases, String damageType, String requirementId) {
		// Only the target id is normalized; the damage-type key is kept verbatim.
		aliases.put(damageType, normalize(requirementId));
	}

	private static String normalize(String value) {
		// Null becomes "", which no set contains. Locale.ROOT keeps lower-casing independent of
		// the default locale.
		return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
	}
}
