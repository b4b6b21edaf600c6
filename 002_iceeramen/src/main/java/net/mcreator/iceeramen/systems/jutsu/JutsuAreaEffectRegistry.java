/*
 * Builds a fixed catalog of jutsu requirement ids that count as area effects, and answers lookups
 * against it. Each id gets a Definition holding a Kind, a RuntimeForm and a suppression-exempt
 * flag. The static initializer runs in a set order: first all definitions, then the map from
 * projectile entity type paths to those ids, then a check that every PROJECTILE-form definition
 * has at least one projectile entry, and last the set of fallback damage type names. Any invalid
 * or duplicate entry throws IllegalStateException during class initialization, so the class never
 * loads with a partial catalog. After that, callers only read unmodifiable collections.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.entity.Entity;
import net.minecraft.util.DamageSource;
import net.minecraft.util.ResourceLocation;

/**
 * All state is static and written once in the initializer below, so concurrent readers after class
 * loading see only unmodifiable collections.
 */
public final class JutsuAreaEffectRegistry {
	/**
	 * Public so other code can name this id without repeating the literal; it is registered below
	 * as a PERSISTENT_FIELD with a CONTROLLER_ENTITY form like the other entries.
	 */
	public static final String DEEP_FOREST_REQUIREMENT_ID = "deep_forest_emergence";
	/**
	 * Keyed by requirement id and backed by a LinkedHashMap, so every iteration (requirementIds,
	 * the PROJECTILE check, the per-form filter) follows the order of the add calls.
	 */
	private static final Map<String, Definition> DEFINITIONS;
	/**
	 * Damage type names consulted by isAreaDamage only when a DamageSource carries no requirement
	 * tag.
	 */
	private static final Set<String> AREA_DAMAGE_TYPES;
	/**
	 * Keys are entity type paths without namespace, and values are requirement ids; several keys
	 * may share one id, e.g. nine rasenshuriken paths all map to
	 * s_06_p_naruto_super_tb_rasenshurikens.
	 */
	private static final Map<String, String> AREA_PROJECTILE_REQUIREMENTS;

	static {
		// Every definition must be added before any addProjectile call, because addProjectile
		// rejects a target id that is not yet in this map.
		LinkedHashMap<String, Definition> definitions = new LinkedHashMap<>();
		add(definitions, "lightning_release_lightning_ball", Kind.PERSISTENT_FIELD, RuntimeForm.CONTROLLER_ENTITY);
		add(definitions, "boil_skilled_mist", Kind.PERSISTENT_FIELD, RuntimeForm.CONTROLLER_ENTITY);
		add(definitions, "lava_release_quicklime_congealing", Kind.PERSISTENT_FIELD, RuntimeForm.CONTROLLER_ENTITY);
		add(definitions, "iburi_smoke_form", Kind.PERSISTENT_FIELD, RuntimeForm.CONTROLLER_ENTITY);
		add(definitions, "sasuke_uchiha_amaterasu_flame_control", Kind.PERSISTENT_FIELD, RuntimeForm.STATIC_LEDGER);
		add(definitions, "itachi_amatersu_fireball", Kind.PERSISTENT_FIELD, RuntimeForm.STATIC_LEDGER);
		add(definitions, "sasuke_uchiha_amatersu_fireball", Kind.PERSISTENT_FIELD, RuntimeForm.PROJECTILE);
		add(definitions, "ice_demonic_ice_mirrors", Kind.TRAP, RuntimeForm.CONTROLLER_ENTITY);
		add(definitions, "crystal_release_crimson_fruit", Kind.TRAP, RuntimeForm.PROJECTILE);
		add(definitions, "mud_release_bedrock_coffin", Kind.TRAP, RuntimeForm.PROJECTILE);
		add(definitions, "nara_shadow_possession", Kind.TRAP, RuntimeForm.CONTROLLER_ENTITY);
		add(definitions, "nara_shadow_strangle", Kind.TRAP, RuntimeForm.CONTROLLER_ENTITY);
		add(definitions, "itachi_shackling_stakes", Kind.TRAP, RuntimeForm.PROJECTILE);
		// The trailing true marks this entry suppression-exempt; only this entry and
		// itachi_tsukuyomi pass true, and all others go through the four-argument add, which
		// defaults to false.
		add(definitions, "wood_locking_wall", Kind.TRAP, RuntimeForm.CONTROLLER_ENTITY, true);
		add(definitions, "ice_shattering_ice_spear", Kind.SCHEDULED_AREA, RuntimeForm.CONTROLLER_ENTITY);
		add(definitions, "mist_slow", Kind.PERSISTENT_FIELD, RuntimeForm.IMMEDIATE);
		add(definitions, "kaguya_finger_bullets", Kind.SCHEDULED_AREA, RuntimeForm.CONTROLLER_ENTITY);
		add(definitions, "sage_art_frog_call", Kind.RADIAL_PULSE, RuntimeForm.CONTROLLER_ENTITY);
		add(definitions, "sasuke_uchiha_chidori_current", Kind.EXPANDING_FRONT, RuntimeForm.CONTROLLER_ENTITY);
		add(definitions, "lightning_release_static_force", Kind.RADIAL_PULSE, RuntimeForm.IMMEDIATE);
		add(definitions, "rinnegan_universal_pull", Kind.RADIAL_PULSE, RuntimeForm.CONTROLLER_ENTITY);
		add(definitions, "rinnegan_almighty_push", Kind.EXPANDING_FRONT, RuntimeForm.CONTROLLER_ENTITY);
		add(definitions, "akimichi_human_boulder", Kind.RADIAL_PULSE, RuntimeForm.STATIC_LEDGER);
		add(definitions, "fire_destroyer_flame", Kind.EXPANDING_FRONT, RuntimeForm.CONTROLLER_ENTITY);
		add(definitions, "wind_release_vacuum_wave", Kind.EXPANDING_FRONT, RuntimeForm.PROJECTILE);
		add(definitions, "wind_release_breakthrough", Kind.EXPANDING_FRONT, RuntimeForm.PROJECTILE);
		add(definitions, "black_lightning_thunder_cloud_inner_wave", Kind.EXPANDING_FRONT, RuntimeForm.PROJECTILE);
		add(definitions, "mud_release_mudslide", Kind.EXPANDING_FRONT, RuntimeForm.PROJECTILE);
		add(definitions, "earth_release_earth_spikes", Kind.EXPANDING_FRONT, RuntimeForm.PROJECTILE);
		add(definitions, "storm_release_laser_circus", Kind.MULTI_TARGET_AREA, RuntimeForm.PROJECTILE);
		add(definitions, "storm_release_black_hunting", Kind.MULTI_TARGET_AREA, RuntimeForm.PROJECTILE);
		add(definitions, "crystal_release_shuriken_wild_dance", Kind.MULTI_TARGET_AREA, RuntimeForm.IMMEDIATE);
		add(definitions, "shino_aburame_kikaichu_sphere", Kind.MULTI_TARGET_AREA, RuntimeForm.CONTROLLER_ENTITY);
		add(definitions, "shino_aburame_chakra_drain_insect", Kind.MULTI_TARGET_AREA, RuntimeForm.CONTROLLER_ENTITY);
		add(definitions, "magnet_black_iron", Kind.MULTI_TARGET_AREA, RuntimeForm.CONTROLLER_ENTITY);
		add(definitions, "magnet_iron_sand_gathering_assault", Kind.MULTI_TARGET_AREA, RuntimeForm.CONTROLLER_ENTITY);
		add(definitions, "water_release_shark_bullet", Kind.MULTI_TARGET_AREA, RuntimeForm.CONTROLLER_ENTITY);
		add(definitions, "water_release_water_dragon", Kind.PROJECTILE_DETONATION, RuntimeForm.PROJECTILE);
		add(definitions, "ice_release_ice_dragon", Kind.PROJECTILE_DETONATION, RuntimeForm.PROJECTILE);
		add(definitions, "naruto_uzumaki_rasenshuriken", Kind.PROJECTILE_DETONATION, RuntimeForm.CONTROLLER_ENTITY);
		add(definitions, "rasenshuriken", Kind.PROJECTILE_DETONATION, RuntimeForm.PROJECTILE);
		add(definitions, "hyuga_air_palm", Kind.MULTI_TARGET_AREA, RuntimeForm.PROJECTILE);
		add(definitions, "inuzuka_fang_over_fang", Kind.MULTI_TARGET_AREA, RuntimeForm.PROJECTILE);
		add(definitions, "kaguya_otsutsuki_rabbit_hair_needle", Kind.MULTI_TARGET_AREA, RuntimeForm.PROJECTILE);
		add(definitions, "susanoo_pressure", Kind.RADIAL_PULSE, RuntimeForm.IMMEDIATE);
		add(definitions, "susanoo_weapon_stage_4", Kind.MULTI_TARGET_AREA, RuntimeForm.IMMEDIATE);
		add(definitions, "senju_wood_dragon", Kind.PROJECTILE_DETONATION, RuntimeForm.PROJECTILE);
		add(definitions, "pain_push", Kind.EXPANDING_FRONT, RuntimeForm.IMMEDIATE);
		add(definitions, "pain_pull", Kind.MULTI_TARGET_AREA, RuntimeForm.IMMEDIATE);
		add(definitions, "lava_release_scorching_stream_rock", Kind.SCHEDULED_AREA, RuntimeForm.PROJECTILE);
		add(definitions, "chidori_spear", Kind.MULTI_TARGET_AREA, RuntimeForm.PROJECTILE);
		add(definitions, "sasuke_uchiha_chidori_spear", Kind.MULTI_TARGET_AREA, RuntimeForm.CONTROLLER_ENTITY);
		add(definitions, "sasuke_uchiha_flame_control", Kind.PROJECTILE_DETONATION, RuntimeForm.PROJECTILE);
		add(definitions, "tenseigan_golden_wheel_rebirth", Kind.MULTI_TARGET_AREA, RuntimeForm.CONTROLLER_ENTITY);
		add(definitions, "fire_great_fireball", Kind.PROJECTILE_DETONATION, RuntimeForm.PROJECTILE);
		add(definitions, "fire_phoenix_flower", Kind.PROJECTILE_DETONATION, RuntimeForm.PROJECTILE);
		add(definitions, "asuma_saru_ash_pile_burning", Kind.PROJECTILE_DETONATION, RuntimeForm.PROJECTILE);
		add(definitions, "clay_release_c1_birds", Kind.PROJECTILE_DETONATION, RuntimeForm.PROJECTILE);
		add(definitions, "clay_release_c1_spiders", Kind.PROJECTILE_DETONATION, RuntimeForm.PROJECTILE);
		add(definitions, "clay_release_c2_dragon", Kind.PROJECTILE_DETONATION, RuntimeForm.PROJECTILE);
		add(definitions, "chinoike_exploding_human", Kind.PROJECTILE_DETONATION, RuntimeForm.PROJECTILE);
		add(definitions, "chinoike_blood_dragon", Kind.PROJECTILE_DETONATION, RuntimeForm.PROJECTILE);
		add(definitions, "boil_steam_explosion", Kind.RADIAL_PULSE, RuntimeForm.IMMEDIATE);
		add(definitions, "scorch_extremely_steaming_murder", Kind.PROJECTILE_DETONATION, RuntimeForm.CONTROLLER_ENTITY);
		add(definitions, "scorch_great_steaming_blast", Kind.SCHEDULED_AREA, RuntimeForm.PROJECTILE);
		add(definitions, "sasuke_uchiha_kirin", Kind.RADIAL_PULSE, RuntimeForm.CONTROLLER_ENTITY);
		add(definitions, "night_guy", Kind.PROJECTILE_DETONATION, RuntimeForm.PROJECTILE);
		add(definitions, "tenseigan_silver_wheel_rebirth", Kind.RADIAL_PULSE, RuntimeForm.CONTROLLER_ENTITY);
		add(definitions, "tenseigan_rebirth_barrage", Kind.MULTI_TARGET_AREA, RuntimeForm.CONTROLLER_ENTITY);
		add(definitions, "s_06_p_naruto_super_tb_rasenshurikens", Kind.PROJECTILE_DETONATION, RuntimeForm.PROJECTILE);
		add(definitions, "s_06_p_obito_truth_seeking_blast", Kind.SCHEDULED_AREA, RuntimeForm.PROJECTILE);
		add(definitions, "tsuchigumo_creation_of_heaven_and_earth", Kind.SCHEDULED_AREA, RuntimeForm.CONTROLLER_ENTITY);
		add(definitions, "clay_explosion", Kind.PROJECTILE_DETONATION, RuntimeForm.IMMEDIATE);
		add(definitions, "itachi_crow_substitution", Kind.MULTI_TARGET_AREA, RuntimeForm.IMMEDIATE);
		add(definitions, "kurama_roar", Kind.RADIAL_PULSE, RuntimeForm.IMMEDIATE);
		add(definitions, "kurama_pounce", Kind.RADIAL_PULSE, RuntimeForm.IMMEDIATE);
		add(definitions, "kurama_cataclysm", Kind.SCHEDULED_AREA, RuntimeForm.IMMEDIATE);
		add(definitions, "kurama_skyfall_crush", Kind.RADIAL_PULSE, RuntimeForm.IMMEDIATE);
		add(definitions, "kurama_ninefold_tailfall", Kind.SCHEDULED_AREA, RuntimeForm.IMMEDIATE);
		add(definitions, "kurama_cyclone_charge", Kind.MULTI_TARGET_AREA, RuntimeForm.IMMEDIATE);
		add(definitions, "kurama_tailed_beast_bomb", Kind.PROJECTILE_DETONATION, RuntimeForm.PROJECTILE);
		add(definitions, "shukaku_raid_body_slam_area", Kind.RADIAL_PULSE, RuntimeForm.IMMEDIATE);
		add(definitions, "shukaku_raid_leap_area", Kind.RADIAL_PULSE, RuntimeForm.IMMEDIATE);
		add(definitions, "shukaku_raid_quick_roar_area", Kind.RADIAL_PULSE, RuntimeForm.IMMEDIATE);
		add(definitions, "dust_primitive_world_cube", Kind.MULTI_TARGET_AREA, RuntimeForm.CONTROLLER_ENTITY);
		add(definitions, "dust_primitive_world_cylinder", Kind.MULTI_TARGET_AREA, RuntimeForm.CONTROLLER_ENTITY);
		add(definitions, "dust_primitive_world_drill", Kind.MULTI_TARGET_AREA, RuntimeForm.CONTROLLER_ENTITY);
		add(definitions, DEEP_FOREST_REQUIREMENT_ID, Kind.PERSISTENT_FIELD, RuntimeForm.CONTROLLER_ENTITY);
		add(definitions, "itachi_tsukuyomi", Kind.TRAP, RuntimeForm.STATIC_LEDGER, true);
		add(definitions, "npc_temple_of_nirvana", Kind.RADIAL_PULSE, RuntimeForm.IMMEDIATE);
		add(definitions, "npc_phantom_sound_chains", Kind.RADIAL_PULSE, RuntimeForm.IMMEDIATE);
		add(definitions, "npc_bell_genjutsu", Kind.RADIAL_PULSE, RuntimeForm.IMMEDIATE);
		add(definitions, "npc_leaf_hurricane", Kind.RADIAL_PULSE, RuntimeForm.IMMEDIATE);
		add(definitions, "npc_sickle_weasel", Kind.EXPANDING_FRONT, RuntimeForm.IMMEDIATE);
		add(definitions, "npc_daytime_tiger", Kind.PROJECTILE_DETONATION, RuntimeForm.IMMEDIATE);
		add(definitions, "lee_clan_leaf_hurricane", Kind.RADIAL_PULSE, RuntimeForm.IMMEDIATE);
		add(definitions, "hyuga_revolving_heaven", Kind.RADIAL_PULSE, RuntimeForm.IMMEDIATE);
		add(definitions, "npc_explosive_tag", Kind.TRAP, RuntimeForm.IMMEDIATE);
		add(definitions, "npc_tag_vest", Kind.RADIAL_PULSE, RuntimeForm.IMMEDIATE);
		add(definitions, "npc_bee_bomb", Kind.PROJECTILE_DETONATION, RuntimeForm.IMMEDIATE);
		add(definitions, "npc_fangs_of_lightning", Kind.RADIAL_PULSE, RuntimeForm.IMMEDIATE);
		add(definitions, "npc_mouse_hairball", Kind.PROJECTILE_DETONATION, RuntimeForm.IMMEDIATE);
		add(definitions, "npc_sandwich_technique", Kind.RADIAL_PULSE, RuntimeForm.IMMEDIATE);
		add(definitions, "earth_release_sandwich", Kind.RADIAL_PULSE, RuntimeForm.IMMEDIATE);
		add(definitions, "water_release_colliding_wave", Kind.EXPANDING_FRONT, RuntimeForm.IMMEDIATE);
		add(definitions, "npc_senbon_shower", Kind.RADIAL_PULSE, RuntimeForm.IMMEDIATE);
		add(definitions, "explosion_c1_spiders", Kind.PROJECTILE_DETONATION, RuntimeForm.PROJECTILE);
		add(definitions, "explosion_c1_birds", Kind.PROJECTILE_DETONATION, RuntimeForm.PROJECTILE);
		add(definitions, "explosion_c2_dragon", Kind.PROJECTILE_DETONATION, RuntimeForm.PROJECTILE);
		add(definitions, "explosion_c3", Kind.SCHEDULED_AREA, RuntimeForm.IMMEDIATE);
		add(definitions, "explosion_c4_karura", Kind.PERSISTENT_FIELD, RuntimeForm.STATIC_LEDGER);
		// The unmodifiable view wraps this same map; the local reference is still read by
		// addProjectile and the PROJECTILE check below, but nothing adds to it after this point.
		DEFINITIONS = Collections.unmodifiableMap(definitions);
		LinkedHashMap<String, String> projectileRequirements = new LinkedHashMap<>();
		// Two paths, this one and tailed_beast_bomb, target the same id; sharing a target is
		// allowed, while reusing an entity path throws.
		addProjectile(projectileRequirements, definitions, "tailed_beast_raid_bomb", "kurama_tailed_beast_bomb");
		addProjectile(projectileRequirements, definitions, "projectile_great_fireball", "fire_great_fireball");
		addProjectile(projectileRequirements, definitions, "projectile_phoenix_flower", "fire_phoenix_flower");
		addProjectile(projectileRequirements, definitions, "projectile_ash_pile_burning", "asuma_saru_ash_pile_burning");
		addProjectile(projectileRequirements, definitions, "projectile_amatersu_fireball",
				"sasuke_uchiha_amatersu_fireball");
		// Projectile entries may target definitions of any runtime form; susanoo_weapon_stage_4 is
		// IMMEDIATE yet receives three entity paths here and below.
		addProjectile(projectileRequirements, definitions, "projectile_amatersu_arrow", "susanoo_weapon_stage_4");
		addProjectile(projectileRequirements, definitions, "susanoo_amaterasu_field", "susanoo_weapon_stage_4");
		addProjectile(projectileRequirements, definitions, "projectile_inferno_style_susanoo_flame_control",
				"sasuke_uchiha_flame_control");
		addProjectile(projectileRequirements, definitions, "projectile_water_dragon", "water_release_water_dragon");
		addProjectile(projectileRequirements, definitions, "projectile_ice_dragon", "ice_release_ice_dragon");
		addProjectile(projectileRequirements, definitions, "projectile_wood_dragon", "senju_wood_dragon");
		addProjectile(projectileRequirements, definitions, "projectile_wood_dragon_for_hashirama_npc", "senju_wood_dragon");
		addProjectile(projectileRequirements, definitions, "projectile_fang_over_fang", "inuzuka_fang_over_fang");
		addProjectile(projectileRequirements, definitions, "hyuga_air_palm_blast", "hyuga_air_palm");
		addProjectile(projectileRequirements, definitions, "projectile_rabbit_hair_needle",
				"kaguya_otsutsuki_rabbit_hair_needle");
		addProjectile(projectileRequirements, definitions, "projectile_rasenshuriken", "rasenshuriken");
		addProjectile(projectileRequirements, definitions, "projectile_rasenshuriken_green_multi",
				"s_06_p_naruto_super_tb_rasenshurikens");
		addProjectile(projectileRequirements, definitions, "projectile_rasenshuriken_ink_multi",
				"s_06_p_naruto_super_tb_rasenshurikens");
		addProjectile(projectileRequirements, definitions, "projectile_rasenshuriken_pink_multi",
				"s_06_p_naruto_super_tb_rasenshurikens");
		addProjectile(projectileRequirements, definitions, "projectile_rasenshurikenwatermulti",
				"s_06_p_naruto_super_tb_rasenshurikens");
		addProjectile(projectileRequirements, definitions, "projectile_rasenshurikenboilmulti",
				"s_06_p_naruto_super_tb_rasenshurikens");
		addProjectile(projectileRequirements, definitions, "projectile_rasenshurikenmatatabimulti",
				"s_06_p_naruto_super_tb_rasenshurikens");
		addProjectile(projectileRequirements, definitions, "projectile_rasenshurikenmagnetmulti",
				"s_06_p_naruto_super_tb_rasenshurikens");
		addProjectile(projectileRequirements, definitions, "projectile_rasenshurikenlavamulti",
				"s_06_p_naruto_super_tb_rasenshurikens");
		addProjectile(projectileRequirements, definitions, "projectile_super_tailed_beast_rasenshuriken",
				"s_06_p_naruto_super_tb_rasenshurikens");
		addProjectile(projectileRequirements, definitions, "projectile_c_1_birds", "clay_release_c1_birds");
		addProjectile(projectileRequirements, definitions, "projectile_c_1_spiders", "clay_release_c1_spiders");
		addProjectile(projectileRequirements, definitions, "projectile_c_1_spider_after", "clay_release_c1_spiders");
		addProjectile(projectileRequirements, definitions, "projectile_c_2_dragon", "clay_release_c2_dragon");
		addProjectile(projectileRequirements, definitions, "projectile_exploding_human", "chinoike_exploding_human");
		addProjectile(projectileRequirements, definitions, "projectile_blood_dragon", "chinoike_blood_dragon");
		addProjectile(projectileRequirements, definitions, "projectile_bedrock_coffin", "mud_release_bedrock_coffin");
		addProjectile(projectileRequirements, definitions, "projectile_mudslide", "mud_release_mudslide");
		addProjectile(projectileRequirements, definitions, "projectile_earth_spikes", "earth_release_earth_spikes");
		addProjectile(projectileRequirements, definitions, "projectile_breakthrough", "wind_release_breakthrough");
		addProjectile(projectileRequirements, definitions, "projectile_vacuum_wave", "wind_release_vacuum_wave");
		addProjectile(projectileRequirements, definitions, "projectile_thunder_cloud_inner_wave",
				"black_lightning_thunder_cloud_inner_wave");
		addProjectile(projectileRequirements, definitions, "projectile_laser_circus", "storm_release_laser_circus");
		addProjectile(projectileRequirements, definitions, "projectile_black_hunting", "storm_release_black_hunting");
		addProjectile(projectileRequirements, definitions, "projectile_crimson_fruit", "crystal_release_crimson_fruit");
		addProjectile(projectileRequirements, definitions, "projectile_shackling_stakes", "itachi_shackling_stakes");
		addProjectile(projectileRequirements, definitions, "projectile_kikaichu_sphere", "shino_aburame_kikaichu_sphere");
		addProjectile(projectileRequirements, definitions, "projectile_lightning_ball",
				"lightning_release_lightning_ball");
		addProjectile(projectileRequirements, definitions, "projectile_chidori_spear", "chidori_spear");
		addProjectile(projectileRequirements, definitions, "lava_quicklime_projectile",
				"lava_release_quicklime_congealing");
		addProjectile(projectileRequirements, definitions, "lava_scorching_stream_rock",
				"lava_release_scorching_stream_rock");
		addProjectile(projectileRequirements, definitions, "great_steaming_blast", "scorch_great_steaming_blast");
		addProjectile(projectileRequirements, definitions, "projectile_night_guy", "night_guy");
		addProjectile(projectileRequirements, definitions, "susanoo_yasaka_bead", "susanoo_weapon_stage_4");
		addProjectile(projectileRequirements, definitions, "projectile_silver_wheel_reincarnation_explosion",
				"tenseigan_silver_wheel_rebirth");
		addProjectile(projectileRequirements, definitions, "projectile_truth_seeking_blast",
				"s_06_p_obito_truth_seeking_blast");
		addProjectile(projectileRequirements, definitions, "kg_dust_cube", "dust_primitive_world_cube");
		addProjectile(projectileRequirements, definitions, "projectile_kirin_dragon", "sasuke_uchiha_kirin");
		addProjectile(projectileRequirements, definitions, "tenseigan_rebirth_barrage_orb", "tenseigan_rebirth_barrage");
		addProjectile(projectileRequirements, definitions, "tailed_beast_bomb", "kurama_tailed_beast_bomb");
		addProjectile(projectileRequirements, definitions, "explosion_c1_spider", "explosion_c1_spiders");
		addProjectile(projectileRequirements, definitions, "explosion_c1_bird", "explosion_c1_birds");
		addProjectile(projectileRequirements, definitions, "explosion_c2_missile", "explosion_c2_dragon");
		addProjectile(projectileRequirements, definitions, "explosion_c2_mine", "explosion_c2_dragon");
		// Only one direction is enforced: each PROJECTILE-form definition must be the value of
		// some projectile entry, so adding a PROJECTILE definition without a matching
		// addProjectile line makes class loading fail.
		for (Definition definition : definitions.values()) {
			// containsValue scans the whole projectile map for each definition, a linear cost paid
			// once during initialization.
			if (definition.getRuntimeForm() == RuntimeForm.PROJECTILE
					&& !projectileRequirements.containsValue(definition.getRequirementId())) {
				throw new IllegalStateException("Projectile area effect has no exact live entity adapter: "
						+ definition.getRequirementId() + '.');
			}
		}
		// Published only after the coverage check passes, so lookups never see a map that failed
		// validation.
		AREA_PROJECTILE_REQUIREMENTS = Collections.unmodifiableMap(projectileRequirements);

		// Most names carry the iceeramen_ prefix, but the kurama_ names do not, and these strings
		// are compared exactly against the source's func_76355_l() value, so the exact spelling
		// matters.
		LinkedHashSet<String> damageTypes = new LinkedHashSet<>();
		Collections.addAll(damageTypes, "iceeramen_chidori_spear", "iceeramen_kaguya_bone_spikes",
				"iceeramen_chidori_current", "iceeramen_great_fireball", "iceeramen_destroyer_flame",
				"iceeramen_lightning_ball", "iceeramen_kirin", "iceeramen_static_force", "iceeramen_earth_spikes",
				"iceeramen_tsuchigumo", "iceeramen_shark_bullet", "iceeramen_kikaichu_swarm",
				"iceeramen_chakra_drain_swarm", "iceeramen_steam_explosion", "iceeramen_skilled_mist",
				"iceeramen_dust_cube", "iceeramen_dust_beam", "iceeramen_shadow_strangle",
				"iceeramen_chinoike_exploding_human", "iceeramen_lava_plume", "iceeramen_scorching_stream_rock",
				"iceeramen_itachi_amaterasu", "iceeramen_yasaka_beads", "iceeramen_truth_seeking", "kurama_roar",
				"kurama_pounce", "kurama_cataclysm", "kurama_skyfall_crush", "kurama_ninefold_tailfall",
				"kurama_cyclone_charge", "kurama_tailed_beast_bomb");
		AREA_DAMAGE_TYPES = Collections.unmodifiableSet(damageTypes);
	}

	/**
	 * Seven categories with no behavior in this class; the value is only stored per definition and
	 * returned by getKind.
	 */
	public enum Kind {
		PERSISTENT_FIELD, TRAP, RADIAL_PULSE, EXPANDING_FRONT, MULTI_TARGET_AREA, PROJECTILE_DETONATION, SCHEDULED_AREA
	}

	/**
	 * Exact runtime form implemented by a registered area technique.
	 */
	public enum RuntimeForm {
		/**
		 * requirementIds(RuntimeForm) filters on this value, and PROJECTILE is the only form the
		 * initializer cross-checks against the projectile map.
		 */
		IMMEDIATE, PROJECTILE, CONTROLLER_ENTITY, STATIC_LEDGER
	}

	/**
	 * An immutable value; the private constructor means instances come only from add during static
	 * initialization, and each holds its own map key as requirementId.
	 */
	public static final class Definition {
		private final String requirementId;
		private final Kind kind;
		private final RuntimeForm runtimeForm;
		/**
		 * Read by the static isSuppressionExempt lookup; true for only two registered ids.
		 */
		private final boolean suppressionExempt;

		private Definition(String requirementId, Kind kind, RuntimeForm runtimeForm,
				boolean suppressionExempt) {
			this.requirementId = requirementId;
			this.kind = kind;
			this.runtimeForm = runtimeForm;
			this.suppressionExempt = suppressionExempt;
		}

		public String getRequirementId() {
			return requirementId;
		}

		public Kind getKind() {
			return kind;
		}

		public RuntimeForm getRuntimeForm() {
			return runtimeForm;
		}

		public boolean isSuppressionExempt() {
			return suppressionExempt;
		}
	}

	/**
	 * Not instantiable; all access goes through the static methods.
	 */
	private JutsuAreaEffectRegistry() {
	}

	/**
	 * A null id short-circuits to null without touching the map; unknown ids also return null,
	 * which the other lookups treat as not an area effect.
	 */
	public static Definition get(String requirementId) {
		return requirementId == null ? null : DEFINITIONS.get(requirementId);
	}

	/**
	 * True exactly when the id has a Definition, so an unregistered or null id gives false.
	 */
	public static boolean isAreaEffect(String requirementId) {
		return get(requirementId) != null;
	}

	/**
	 * Unknown or null ids give false, the same as a registered id whose flag is false.
	 */
	public static boolean isSuppressionExempt(String requirementId) {
		Definition definition = get(requirementId);
		return definition != null && definition.isSuppressionExempt();
	}

	/**
	 * A tagged source is judged only by registry membership; only untagged sources reach the
	 * damage type set and the explosion test.
	 */
	public static boolean isAreaDamage(DamageSource source) {
		if (source == null) {
			return false;
		}
		// The result is used with isEmpty directly and no null check, so this expects a non-null
		// string, with empty meaning untagged.
		String requirementId = ElementalJutsuDamage.requirementFromDamageSource(source);
		// Example: a source tagged kurama_roar returns true; a source tagged with an unregistered
		// id returns false even if its type name is in AREA_DAMAGE_TYPES, because the fallback is
		// never reached.
		if (!requirementId.isEmpty()) {
			return isAreaEffect(requirementId);
		}
		// Untagged sources fall back to the known area damage types or explosive jutsu damage.
		return AREA_DAMAGE_TYPES.contains(source.func_76355_l())
				|| (source.func_94541_c() && ElementalJutsuDamage.isJutsuDamage(source));
	}

	/**
	 * Copies the keys on each call, so the caller gets a snapshot in registration order that later
	 * registry reads cannot affect.
	 */
	public static Set<String> requirementIds() {
		return Collections.unmodifiableSet(new LinkedHashSet<>(DEFINITIONS.keySet()));
	}

	/**
	 * Returns the requirement ids of the definitions whose runtime form is the
	 * supplied value.
	 */
	public static Set<String> requirementIds(RuntimeForm runtimeForm) {
		// A null form yields an empty immutable set rather than null, so callers can iterate
		// without checking.
		if (runtimeForm == null) {
			return Collections.emptySet();
		}
		// Scans every definition on each call and keeps registration order; nothing is cached, so
		// heavy callers may want to hold the result.
		LinkedHashSet<String> ids = new LinkedHashSet<>();
		for (Definition definition : DEFINITIONS.values()) {
			if (definition.getRuntimeForm() == runtimeForm) {
				ids.add(definition.getRequirementId());
			}
		}
		return Collections.unmodifiableSet(ids);
	}

	/**
	 * Returns the shared unmodifiable set itself rather than a copy, unlike requirementIds and
	 * areaProjectileTypeIds.
	 */
	public static Set<String> areaDamageTypes() {
		return AREA_DAMAGE_TYPES;
	}

	/**
	 * Maps an Iceeramen projectile entity type to the exact jutsu requirement it
	 * represents, or
	 * {@code null} for all non-area and unsupported projectiles.
	 */
	public static String areaProjectileRequirement(Entity entity) {
		// Returns null for a missing entity or a missing entity type before any registry name is
		// read.
		if (entity == null || entity.func_200600_R() == null) {
			return null;
		}
		ResourceLocation registryName = entity.func_200600_R().getRegistryName();
		// Only entity types whose func_110624_b() equals iceeramen are mapped; an entity from
		// another namespace returns null even if its path matches a key.
		if (registryName == null || !"iceeramen".equals(registryName.func_110624_b())) {
			return null;
		}
		// Example: for a registry name whose func_110623_a() is projectile_great_fireball, the
		// string overload returns fire_great_fireball.
		return areaProjectileRequirement(registryName.func_110623_a());
	}

	/**
	 * Plain map lookup with no namespace check; unknown paths and null both give null.
	 */
	public static String areaProjectileRequirement(String entityTypePath) {
		return entityTypePath == null ? null : AREA_PROJECTILE_REQUIREMENTS.get(entityTypePath);
	}

	/**
	 * Copies the keys so callers get a snapshot of entity paths in registration order.
	 */
	public static Set<String> areaProjectileTypeIds() {
		return Collections.unmodifiableSet(new LinkedHashSet<>(AREA_PROJECTILE_REQUIREMENTS.keySet()));
	}

	/**
	 * Convenience overload that registers a definition with suppressionExempt set to false.
	 */
	private static void add(Map<String, Definition> definitions, String requirementId, Kind kind,
			RuntimeForm runtimeForm) {
		add(definitions, requirementId, kind, runtimeForm, false);
	}

	/**
	 * Validates one entity-path-to-requirement link while the definition map is already complete.
	 */
	private static void addProjectile(Map<String, String> projectiles, Map<String, Definition> definitions,
			String entityTypePath, String requirementId) {
		// Rejects null or whitespace-only paths and any target id not already defined, so a
		// misspelled requirement id fails class loading instead of silently mapping nowhere.
		if (entityTypePath == null || entityTypePath.trim().isEmpty() || requirementId == null
				|| !definitions.containsKey(requirementId)) {
			throw new IllegalStateException("Area projectile metadata is invalid or unclassified: "
					+ entityTypePath + " -> " + requirementId + '.');
		}
		// put returns the replaced value, so a non-null prior shows the path was registered twice;
		// the map has already been overwritten, but the exception aborts initialization, so that
		// state is never published.
		String prior = projectiles.put(entityTypePath, requirementId);
		if (prior != null) {
			throw new IllegalStateException("Duplicate area projectile type " + entityTypePath + '.');
		}
	}

	private static void add(Map<String, Definition> definitions, String requirementId, Kind kind,
			RuntimeForm runtimeForm, boolean suppressionExempt) {
		// Whitespace-only ids count as empty here, and kind and runtimeForm must be set, so every
		// stored Definition has non-null fields.
		if (requirementId == null || requirementId.trim().isEmpty() || kind == null || runtimeForm == null) {
			throw new IllegalStateException("Area-effect definitions require typed non-empty metadata.");
		}
		// Uses the same put-then-check pattern as addProjectile: a repeated id replaces the
		// earlier entry and then throws, so a duplicate stops class loading.
		Definition prior = definitions.put(requirementId,
				new Definition(requirementId, kind, runtimeForm, suppressionExempt));
		if (prior != null) {
			throw new IllegalStateException("Duplicate area-effect definition " + requirementId + '.');
		}
	}
}
