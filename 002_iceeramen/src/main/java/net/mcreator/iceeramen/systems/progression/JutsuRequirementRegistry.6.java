package net.mcreator.iceeramen.systems.progression;

/**
 * Static lookup tables that map source keys, display names and ids to unlock ids, categories,
 * stats and icons. An empty string always means "no value"; none of these methods return null.
 */
public final class JutsuRequirementRegistry {

	/**
	 * Only the five exact stage ids map to an unlock. Any other id, including null, gives "".
	 */
	private static String getSusanooUnlockId(String id) {
		if ("susanoo_stage_1".equals(id))
			return "iceeramen:susanoo_stage_1_unlock";
		if ("susanoo_stage_2".equals(id))
			return "iceeramen:susanoo_stage_2_unlock";
		if ("susanoo_stage_3".equals(id))
			return "iceeramen:susanoo_stage_3_unlock";
		if ("susanoo_stage_4".equals(id))
			return "iceeramen:susanoo_stage_4_unlock";
		if ("susanoo_stage_5".equals(id))
			return "iceeramen:susanoo_stage_5_unlock";
		return "";
	}

	/**
	 * Any id not listed, including null, falls back to the base sharingan unlock. "tenseigan" maps
	 * to "byakugan_evolved" rather than to an unlock id of its own.
	 */
	private static String getDojutsuUnlockId(String id) {
		if ("base_sharingan_itachi".equals(id))
			return "iceeramen:base_sharingan_itachi_unlock";
		if ("base_sharingan_obito".equals(id))
			return "iceeramen:base_sharingan_obito_unlock";
		if ("base_sharingan_one_eye".equals(id))
			return "iceeramen:one_eye_unlock";
		if ("byakugan".equals(id))
			return "iceeramen:byakugan_unlock";
		if ("tenseigan".equals(id))
			return "iceeramen:byakugan_evolved";
		return "iceeramen:base_sharingan_unlock";
	}

	/**
	 * The excluded check runs first, so a key matching one of its fragments is filed as
	 * "archived_clan" before any nature check. Any unmatched key, including null, ends up as
	 * "clan".
	 */
	private static String getCategoryForSourceKey(String sourceKey) {
		if (isArchivedClanSource(sourceKey) || isExcludedClanSource(sourceKey))
			return "archived_clan";

		if (isBasicNatureSource(sourceKey))
			return "basic_nature";

		if (isAdvancedReleaseSource(sourceKey))
			return "advanced_release";

		if (sourceKey != null && (sourceKey.contains("sharingan") || sourceKey.contains("byakugan")))
			return "clan";

		return "clan";
	}

	/**
	 * Only "mode" and "dojutsu" get their own slot type. Every other category, including null,
	 * uses "jutsu".
	 */
	private static String getSlotTypeForCategory(String category) {
		if ("mode".equals(category))
			return "mode";
		if ("dojutsu".equals(category))
			return "dojutsu";
		return "jutsu";
	}

	/**
	 * A clan branch key takes priority over suffix stripping. For example, "hatake" gives
	 * "uchiha_kakashi", "fire_release" gives "fire", and "black_lightning" has no "_release"
	 * suffix so it stays unchanged. Null gives "".
	 */
	private static String getReleaseKeyForSourceKey(String sourceKey) {
		if (sourceKey == null)
			return "";

		String clanBranch = getClanBranchKeyForSourceKey(sourceKey);
		if (!clanBranch.isEmpty())
			return clanBranch;

		String key = sourceKey;
		key = key.replace("_release", "");
		key = key.replace("", "");
		key = key.replace("", "");
		key = key.replace("_forms", "");
		return key;
	}

	/**
	 * These are exact matches, so null and keys with different casing are never treated as basic
	 * natures.
	 */
	private static boolean isBasicNatureSource(String sourceKey) {
		return "fire_release".equals(sourceKey) || "water_release".equals(sourceKey) || "wind_release".equals(sourceKey)
				|| "earth_release".equals(sourceKey) || "lightning_release".equals(sourceKey);
	}

	/**
	 * "black_lightning" is listed without the "_release" suffix that the other entries carry.
	 */
	private static boolean isAdvancedReleaseSource(String sourceKey) {
		return "ice_release".equals(sourceKey) || "lava_release".equals(sourceKey) || "boil_release".equals(sourceKey)
				|| "scorch_release".equals(sourceKey) || "storm_release".equals(sourceKey)
				|| "dust_release".equals(sourceKey) || "clay_release".equals(sourceKey)
				|| "crystal_release".equals(sourceKey) || "mud_release".equals(sourceKey)
				|| "black_lightning".equals(sourceKey);
	}

	private static boolean isExcludedClanSource(String sourceKey) {
		// These are substring matches, not exact matches, so any key that contains one of these
		// fragments counts as excluded. Null is never excluded.
		return sourceKey != null && (sourceKey.contains("s_06_p") || sourceKey.contains("so_6_p")
				|| sourceKey.contains("kaguya_otsutsuki") || sourceKey.contains("tensigan"));
	}

	private static boolean isArchivedClanSource(String sourceKey) {
		return false;
	}

	/**
	 * Exact-match set of source keys. Null is never included.
	 */
	private static boolean isModernizedClanSource(String sourceKey) {
		return "hatake".equals(sourceKey) || "hyuga".equals(sourceKey) || "iburi".equals(sourceKey)
				|| "itachi".equals(sourceKey) || "kaguya".equals(sourceKey) || "medical".equals(sourceKey)
				|| "nara".equals(sourceKey) || "naruto_uzumaki".equals(sourceKey) || "obito".equals(sourceKey)
				|| "red_hair_uzumaki".equals(sourceKey) || "sasuke_uchiha".equals(sourceKey)
				|| "senju".equals(sourceKey) || "shino_aburame".equals(sourceKey) || "tsuchigumo".equals(sourceKey);
	}

	/**
	 * Several sources share a base unlock; for example, "hatake" needs the uchiha unlock. Sources
	 * with no entry, such as "nara" or "hyuga", give "".
	 */
	private static String getBaseClanUnlockForSourceKey(String sourceKey) {
		if ("hatake".equals(sourceKey) || "itachi".equals(sourceKey) || "obito".equals(sourceKey)
				|| "sasuke_uchiha".equals(sourceKey))
			return "iceeramen:uchiha";
		if ("naruto_uzumaki".equals(sourceKey) || "red_hair_uzumaki".equals(sourceKey))
			return "iceeramen:uzumaki";
		if ("medical".equals(sourceKey))
			return "iceeramen:senju";
		if ("shino_aburame".equals(sourceKey))
			return "iceeramen:aburame";
		return "";
	}

	/**
	 * Only "senju" has a branch unlock. Every other key gives "".
	 */
	private static String getBranchUnlockForSourceKey(String sourceKey) {
		if ("senju".equals(sourceKey))
			return "iceeramen:senju_wood_branch";
		return "";
	}

	private static String getClanBranchKeyForSourceKey(String sourceKey) {
		if ("hatake".equals(sourceKey))
			return "uchiha_kakashi";
		if ("itachi".equals(sourceKey))
			return "uchiha_itachi";
		if ("obito".equals(sourceKey))
			return "uchiha_obito";
		if ("sasuke_uchiha".equals(sourceKey))
			return "uchiha_sasuke";
		if ("naruto_uzumaki".equals(sourceKey))
			return "uzumaki_rasengan";
		if ("red_hair_uzumaki".equals(sourceKey))
			return "uzumaki_red_hair";
		if ("medical".equals(sourceKey))
			return "senju_medical";
		if ("senju".equals(sourceKey))
			return "senju_wood";
		if ("shino_aburame".equals(sourceKey))
			return "aburame";
		if ("nara".equals(sourceKey))
			return "nara";
		if ("iburi".equals(sourceKey))
			return "iburi";
		if ("kaguya".equals(sourceKey))
			return "kaguya";
		if ("hyuga".equals(sourceKey))
			return "hyuga";
		return "";
	}

	/**
	 * Sources that are not listed give "". Callers treat that as "no stat", which is how
	 * getClanStatGate ends up returning 0.
	 */
	private static String getDefaultClanBranchStatForSourceKey(String sourceKey) {
		if ("nara".equals(sourceKey))
			return "genjutsu";
		if ("shino_aburame".equals(sourceKey))
			return "chakra";
		if ("iburi".equals(sourceKey))
			return "agility";
		if ("naruto_uzumaki".equals(sourceKey) || "senju".equals(sourceKey) || "sasuke_uchiha".equals(sourceKey))
			return "chakra";
		if ("red_hair_uzumaki".equals(sourceKey) || "medical".equals(sourceKey))
			return "medical";
		if ("itachi".equals(sourceKey) || "obito".equals(sourceKey))
			return "genjutsu";
		if ("hatake".equals(sourceKey))
			return "agility";
		if ("hyuga".equals(sourceKey) || "kaguya".equals(sourceKey))
			return "strength";
		return "";
	}

	/**
	 * The display name is sanitized before comparison. The per-name overrides only apply to their
	 * own source, and everything else falls back to the source's default stat.
	 */
	private static String getClanStat(String sourceKey, String displayName) {
		String key = sanitize(displayName);
		if ("kaguya".equals(sourceKey) && key.contains("bone_armor"))
			return "fortitude";
		if ("hatake".equals(sourceKey) && "kamui".equals(key))
			return "genjutsu";
		if ("hyuga".equals(sourceKey) && "byakugan_activate".equals(key))
			return "genjutsu";
		return getDefaultClanBranchStatForSourceKey(sourceKey);
	}

	/**
	 * The name tiers are checked before the stat lookup and ignore sourceKey, so "kamui" is gated
	 * at 45 under any source. Both spellings of the fireball share the 30 tier. A name outside the
	 * tiers gets 15 only when its source has a stat; otherwise it gets 0.
	 */
	private static int getClanStatGate(String sourceKey, String displayName) {
		String key = sanitize(displayName);
		if ("rasenshuriken".equals(key) || "wood_dragon".equals(key) || "creation_rebirth".equals(key)
				|| "bone_armor_curse_mark".equals(key) || "flame_control".equals(key) || "intangibility".equals(key)
				|| "kamui".equals(key))
			return 45;
		if ("shadow_strangle".equals(key) || "kikaichu_sphere".equals(key) || "smoke_fist".equals(key)
				|| "bone_armor".equals(key) || "air_palm".equals(key) || "sealing_chains".equals(key)
				|| "amatersu_fireball".equals(key) || "amaterasu_fireball".equals(key))
			return 30;
		String stat = getClanStat(sourceKey, displayName);
		return stat.isEmpty() ? 0 : 15;
	}

	/**
	 * A gate of 5 or more gives 45, a gate of 2 to 4 gives 30, and anything below 2, including
	 * zero or negative values, gives 15.
	 */
	private static int getGateStatGate(int gate) {
		if (gate >= 5)
			return 45;
		if (gate >= 2)
			return 30;
		return 15;
	}

	/**
	 * Any unlock that is not listed, including null, is treated as the sasuke branch.
	 */
	private static String getUchihaBranchKey(String ownerUnlock) {
		if ("iceeramen:hatake_unlock".equals(ownerUnlock))
			return "uchiha_kakashi";
		if ("iceeramen:itachi_uchiha".equals(ownerUnlock))
			return "uchiha_itachi";
		if ("iceeramen:obito_uchiha".equals(ownerUnlock))
			return "uchiha_obito";
		return "uchiha_sasuke";
	}

	/**
	 * Only the exact sasuke unlock id yields "chakra". Every other value, including null, yields
	 * "genjutsu".
	 */
	private static String getUchihaBranchStat(String ownerUnlock) {
		if ("iceeramen:sasuke_uchiha".equals(ownerUnlock))
			return "chakra";
		return "genjutsu";
	}

	/**
	 * Order matters here. "sasuke_uchiha" returns "chakra" from its branch stat before the
	 * "uchiha" substring rule can give "genjutsu". Likewise "hyuga" gets "strength" from its
	 * branch stat.
	 */
	private static String getScalingStat(String category, String sourceKey) {
		if ("archived_clan".equals(category))
			return "chakra";
		String branchStat = getDefaultClanBranchStatForSourceKey(sourceKey);
		if (!branchStat.isEmpty())
			return branchStat;
		if ("dojutsu".equals(category) || (sourceKey != null && sourceKey.contains("uchiha")))
			return "genjutsu";
		if (sourceKey != null && (sourceKey.contains("medical") || sourceKey.contains("heal")))
			return "medical";
		if (sourceKey != null && (sourceKey.contains("lee") || sourceKey.contains("hyuga") || sourceKey.contains("inuzuka")))
			return "strength";
		return "chakra";
	}

	/**
	 * An unmatched name gives "". Some entries call texture() while others return a full path
	 * directly. Aliases such as "chidori" and "lightning_blade" share one icon.
	 */
	private static String guessIconTexturePath(String displayName) {
		String key = sanitize(displayName);
		if ("acid_rain".equals(key))
			return texture("acid_copy.png");
		if ("air_palm".equals(key))
			return texture("airpalm_copy.png");
		if ("all_killing_ash_bones".equals(key) || "ash_killing_bone".equals(key))
			return "textures/items/clansymbolotsutsukibase.png";
		if ("ash_pile_burning".equals(key))
			return "textures/items/ashburning.png";
		if ("byakugan_activate".equals(key))
			return texture("byakugan_copy.png");
		if ("amatersu_fireball".equals(key) || "amaterasu_fireball".equals(key))
			return texture("amafireball_copy.png");
		if ("atomic_dismantle".equals(key))
			return texture("dustcube_copy.png");
		if ("bedrock_coffin".equals(key))
			return texture("bedrockcoffinjutsu_copy.png");
		if ("black_hunting".equals(key))
			return texture("blackhuntingjutsu_copy.png");
		if ("bone_armor".equals(key))
			return "textures/jutsu/icons/kaguya_bone_armor.png";
		if ("bone_armor_curse_mark".equals(key))
			return "textures/jutsu/icons/kaguya_bone_armor_curse_mark.png";
		if ("breakthrough".equals(key))
			return texture("breakthrough_copy.png");
		if ("c1_birds".equals(key))
			return texture("claybirdjutsu_copy.png");
		if ("c1_spiders".equals(key))
			return texture("c1spider_copy.png");
		if ("c2_dragon".equals(key))
			return texture("c2_copy.png");
		if ("chakra_drain_insect".equals(key))
			return "textures/jutsu/icons/aburame_chakra_drain_insect.png";
		if ("kikaichu_sphere".equals(key))
			return "textures/jutsu/icons/aburame_kikaichu_sphere.png";
		if ("chidori".equals(key) || "lightning_blade".equals(key))
			return texture("chidori_copy.png");
		if ("creation_of_heaven_and_earth".equals(key))
			return "textures/jutsu/tsuchigumo/creation_of_heaven_and_earth_icon.png";
		if ("crimson_fruit".equals(key))
			return texture("crystalfruitjutsu_copy.png");
		if ("dance_of_shikigami".equals(key))
			return texture("danceofshiniv2.png");
		if ("destroyer_flame".equals(key))
			return texture("destroyerflame_copy.png");
		if ("detachment_of_primitive_world_beam".equals(key))
			return texture("dismantlebeamjutsu_copy.png");
		if ("earth_spikes".equals(key))
			return texture("earthspikes_copy.png");
		if ("fang_over_fang".equals(key))
			return texture("fang_copy.png");
		if ("finger_bullets".equals(key))
			return "textures/items/clansymbolkaguya.png";
		if ("flint_yagura".equals(key))
			return "textures/items/flintyaguya.png";
		if ("flame_control".equals(key))
			return texture("flamecontrol_copy.png");
		if ("four_legs_technique".equals(key))
			return "textures/items/clansymbol_inuzuka.png";
		if ("fury".equals(key))
			return "textures/jutsu/tsuchigumo/fury_icon.png";
		if ("great_fireball".equals(key))
			return texture("fireball_copy.png");
		if ("heal_bite".equals(key))
			return texture("healbite_copy.png");
		if ("ice_dragon".equals(key))
			return texture("icedragon_copy.png");
		if ("ice_needles".equals(key))
			return texture("icespikes_copy.png");
		if ("kamui".equals(key) || "intangibility".equals(key))
			return texture("kamuims_copy.png");
		if ("kirin".equals(key))
			return texture("kirin_copy.png");
		if ("laser_circus".equals(key))
			return texture("lasercircus_copy.png");
		if ("lava_plume".equals(key))
			return texture("lavaplume_copy.png");
		if ("quicklime_congealing".equals(key))
			return "textures/items/nature_icon_lava.png";
		if ("lightning_ball".equals(key))
			return texture("lightningballjutsu_copy.png");
		if ("lightning_bolt".equals(key))
			return texture("blacklightninglightning.png");
		if ("mudslide".equals(key))
			return texture("mudslidejutsu_copy.png");
		if ("paper_shuriken".equals(key))
			return texture("papershurikenv2.png");
		if ("paper_wings".equals(key))
			return texture("paperreleasewingsgui.png");
		if ("phoenix_flower".equals(key))
			return texture("phoenixflowerjutsu_copy.png");
		if ("rabbit_hair_needle".equals(key))
			return "textures/items/clansymbolotsutsukibase.png";
		if ("rasengan".equals(key))
			return texture("narutorasen_copy.png");
		if ("rasenshuriken".equals(key) || "super_tb_rasenshurikens".equals(key))
			return texture("rasenshuriken_copy.png");
		if ("rock_armor".equals(key))
			return texture("rockarmor_copy.png");
		if ("scorching_stream_rock".equals(key))
			return "textures/items/scorchingstreamrock.png";
		if ("steaming_blast".equals(key))
			return texture("scorchingsteamblast_copy.png");
		if ("sealing_chains".equals(key))
			return texture("sealing_copy.png");
		if ("shackling_stakes".equals(key))
			return texture("baseshariitem_copy.png");
		if ("shadow_possession".equals(key))
			return "textures/jutsu/icons/nara_shadow_possession.png";
		if ("shadow_strangle".equals(key))
			return "textures/jutsu/icons/nara_shadow_strangle.png";
		if ("shark_bullet".equals(key))
			return texture("sharkbullet_copy.png");
		if ("shuriken_wild_dance".equals(key))
			return texture("shurikenwilddancejutsu_copy.png");
		if ("silver_wheel_reincarnation_explosion".equals(key) || "golden_wheel_reincarnation_explosion".equals(key))
			return "textures/items/tenseigan_symbol.png";
		if ("six_path_cycle".equals(key) || "truth_seeking_blast".equals(key) || "truth_seeking_shield".equals(key))
			return texture("orbs_copy.png");
		if ("skilled_mist".equals(key))
			return texture("skilledmist_copy.png");
		if ("smoke_fist".equals(key))
			return texture("smokefist_copy.png");
		if ("smoke_form".equals(key))
			return texture("smokeform_copy.png");
		if ("static_force".equals(key))
			return texture("statickforcejutsu_copy.png");
		if ("thunder_cloud_inner_wave".equals(key))
			return texture("blacklightningthundercloudinner.png");
		if ("vacuum_wave".equals(key))
			return texture("vaccumwave_copy.png");
		if ("water_dragon".equals(key))
			return texture("waterdragon_copy.png");
		if ("wood_dragon".equals(key))
			return "textures/items/nature_icon_wood.png";
		if ("blood_dragon".equals(key))
			return "textures/items/blood_dragon.png";
		if ("exploding_human".equals(key))
			return "textures/items/clansymbolchinoike.png";
		if ("ketsuryugan".equals(key))
			return "textures/items/kets.png";
		if ("yomotsu_hirasaka".equals(key))
			return texture("kaguya_copy.png");
		return "";
	}

}
