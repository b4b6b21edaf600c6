package net.mcreator.iceeramen.systems.missions;
import net.mcreator.iceeramen.systems.bosses.EnhancedClanWaveDefinition;

public final class ShinobiNpcTemplateRegistry {
	/**
	 * The add methods below read fixed slots from these arrays. The kekkei, clan and elite pools
	 * need at least five ids and the bodyguard pool at least six, or an
	 * ArrayIndexOutOfBoundsException is thrown. Each pool's order decides which id gets which
	 * design.
	 */
	private static final String[] ENHANCED_CLAN_WAVE_KG_TEMPLATE_IDS = EnhancedClanWaveDefinition.kekkeiPool()
			.toArray(new String[0]);
	private static final String[] ENHANCED_CLAN_WAVE_CLAN_TEMPLATE_IDS = EnhancedClanWaveDefinition.clanPool()
			.toArray(new String[0]);
	private static final String[] ENHANCED_CLAN_WAVE_ELITE_TEMPLATE_IDS = EnhancedClanWaveDefinition.elitePool()
			.toArray(new String[0]);
	private static final String[] ENHANCED_CLAN_WAVE_BODYGUARD_TEMPLATE_IDS = EnhancedClanWaveDefinition
			.bodyguardTemplateIds().toArray(new String[0]);

	/**
	 * One shared zero-length array means "none" in the nature, kg, clan and mode slots. Because it
	 * has no elements, sharing it cannot carry entries from one template to another.
	 */
	private static final String[] NO_MOVES = new String[0];

	/**
	 * Kekkei specialists all use forge tier 1. They carry nature and kg tags but no clan or mode
	 * tags. Every loadout starts with "melee" and also lists each signature move.
	 */
	private static void addEnhancedClanWaveKgTemplates() {
		addEnhancedClanWaveTemplate(ENHANCED_CLAN_WAVE_KG_TEMPLATE_IDS[0], "Ice Release Specialist", ShinobiRankTier.S,
				"haku.png",
				enhancedClanWaveProfile(NpcCombatProfile.Style.KITER, 0.38, 9.0, 18.0, 6.5, 24, 34, 46, 62, 16, 25, 2.0,
						false),
				1, ShinobiNpcDojutsuVisual.NONE, new String[] { "water", "wind" }, new String[] { "ice" }, NO_MOVES,
				NO_MOVES,
				moves("ice_shattering_ice_spear", "ice_demonic_ice_mirrors"), "melee", "water_release_shark_bullet",
				"water_release_water_dragon", "wind_release_vacuum_wave", "wind_release_breakthrough",
				"ice_shattering_ice_spear", "ice_sword", "ice_demonic_ice_mirrors");

		addEnhancedClanWaveTemplate(ENHANCED_CLAN_WAVE_KG_TEMPLATE_IDS[1], "Lava Release Specialist", ShinobiRankTier.S,
				"roshi_edo.png",
				enhancedClanWaveProfile(NpcCombatProfile.Style.BRAWLER, 0.35, 5.0, 13.0, 4.0, 44, 58, 34, 48, 21, 31,
						2.0, false),
				1, ShinobiNpcDojutsuVisual.NONE, new String[] { "fire", "earth" }, new String[] { "lava" }, NO_MOVES,
				NO_MOVES,
				moves("lava_release_scorching_stream_rock"), "melee", "fire_phoenix_flower", "fire_great_fireball",
				"fire_destroyer_flame", "earth_release_earth_spikes", "earth_release_rock_armor",
				"lava_release_scorching_stream_rock", "lava_release_quicklime_congealing");

		addEnhancedClanWaveTemplate(ENHANCED_CLAN_WAVE_KG_TEMPLATE_IDS[2], "Scorch Release Specialist",
				ShinobiRankTier.S, "pakura_edo.png",
				enhancedClanWaveProfile(NpcCombatProfile.Style.CONTROLLER, 0.36, 8.0, 17.0, 5.5, 28, 40, 42, 58, 18, 27,
						2.1, false),
				1, ShinobiNpcDojutsuVisual.NONE, new String[] { "fire", "wind" }, new String[] { "scorch" }, NO_MOVES,
				NO_MOVES,
				moves("scorch_extremely_steaming_murder"), "melee", "fire_phoenix_flower", "fire_great_fireball",
				"fire_destroyer_flame", "wind_release_vacuum_wave", "wind_release_breakthrough",
				"scorch_extremely_steaming_murder", "scorch_great_steaming_blast");

		addEnhancedClanWaveTemplate(ENHANCED_CLAN_WAVE_KG_TEMPLATE_IDS[3], "Boil Release Specialist", ShinobiRankTier.S,
				"mizukage.png",
				enhancedClanWaveProfile(NpcCombatProfile.Style.ATTRITION, 0.35, 8.0, 16.0, 5.5, 30, 42, 42, 58, 20, 30,
						2.0, false),
				1, ShinobiNpcDojutsuVisual.NONE, new String[] { "fire", "water" }, new String[] { "boil" }, NO_MOVES,
				NO_MOVES,
				moves("boil_skilled_mist"), "melee", "fire_phoenix_flower", "fire_great_fireball",
				"fire_destroyer_flame", "water_release_shark_bullet", "water_release_water_dragon", "boil_skilled_mist",
				"boil_steam_explosion");

		addEnhancedClanWaveTemplate(ENHANCED_CLAN_WAVE_KG_TEMPLATE_IDS[4], "Magnet Release Specialist",
				ShinobiRankTier.S, "dodai.png",
				enhancedClanWaveProfile(NpcCombatProfile.Style.CONTROLLER, 0.36, 8.0, 17.0, 5.5, 28, 40, 42, 58, 18, 27,
						2.1, false),
				1, ShinobiNpcDojutsuVisual.NONE, new String[] { "wind", "earth" }, new String[] { "magnet" }, NO_MOVES,
				NO_MOVES,
				moves("magnet_black_iron"), "melee", "wind_release_vacuum_wave", "wind_release_breakthrough",
				"earth_release_earth_spikes", "earth_release_rock_armor", "magnet_black_iron",
				"magnet_iron_sand_gathering_assault");
	}

	/**
	 * Clan specialists use forge tier 0 and carry only a clan tag. Only the Hyuga entry sets a
	 * dojutsu visual, BYAKUGAN.
	 */
	private static void addEnhancedClanWaveClanTemplates() {
		addEnhancedClanWaveTemplate(ENHANCED_CLAN_WAVE_CLAN_TEMPLATE_IDS[0], "Nara Shadow Specialist",
				ShinobiRankTier.S, "shikaku.png",
				enhancedClanWaveProfile(NpcCombatProfile.Style.CONTROLLER, 0.36, 7.0, 15.0, 5.5, 26, 38, 42, 58, 17, 26,
						2.1, false),
				0, ShinobiNpcDojutsuVisual.NONE, NO_MOVES, NO_MOVES, new String[] { "nara" }, NO_MOVES,
				moves("nara_shadow_strangle"), "melee", "nara_shadow_possession", "nara_shadow_strangle");

		addEnhancedClanWaveTemplate(ENHANCED_CLAN_WAVE_CLAN_TEMPLATE_IDS[1], "Aburame Swarm Specialist",
				ShinobiRankTier.S, "shino.png",
				enhancedClanWaveProfile(NpcCombatProfile.Style.ATTRITION, 0.35, 9.0, 17.0, 6.5, 24, 34, 44, 60, 19, 28,
						2.0, false),
				0, ShinobiNpcDojutsuVisual.NONE, NO_MOVES, NO_MOVES, new String[] { "aburame" }, NO_MOVES,
				moves("shino_aburame_kikaichu_sphere"), "melee", "shino_aburame_chakra_drain_insect",
				"shino_aburame_kikaichu_sphere");

		addEnhancedClanWaveTemplate(ENHANCED_CLAN_WAVE_CLAN_TEMPLATE_IDS[2], "Kaguya Bone Specialist",
				ShinobiRankTier.S, "kimimaro_stage2.png",
				enhancedClanWaveProfile(NpcCombatProfile.Style.JUGGERNAUT, 0.35, 4.0, 12.0, 3.5, 48, 64, 34, 48, 22, 32,
						2.0, false),
				0, ShinobiNpcDojutsuVisual.NONE, NO_MOVES, NO_MOVES, new String[] { "kaguya" }, NO_MOVES,
				moves("kaguya_finger_bullets"), "melee", "kaguya_finger_bullets");

		addEnhancedClanWaveTemplate(ENHANCED_CLAN_WAVE_CLAN_TEMPLATE_IDS[3], "Hyuga Air-Palm Specialist",
				ShinobiRankTier.S, "neji.png",
				enhancedClanWaveProfile(NpcCombatProfile.Style.DUELIST, 0.39, 5.0, 13.0, 4.0, 42, 56, 34, 48, 15, 23,
						2.0, false),
				0, ShinobiNpcDojutsuVisual.BYAKUGAN, NO_MOVES, NO_MOVES, new String[] { "hyuga" }, NO_MOVES,
				moves("hyuga_air_palm"), "melee", "hyuga_air_palm");

		addEnhancedClanWaveTemplate(ENHANCED_CLAN_WAVE_CLAN_TEMPLATE_IDS[4], "Tsuchigumo Seal Specialist",
				ShinobiRankTier.S, "rain_clan_leader.png",
				enhancedClanWaveProfile(NpcCombatProfile.Style.CONTROLLER, 0.36, 7.0, 16.0, 5.0, 28, 40, 42, 58, 18, 27,
						2.2, false),
				0, ShinobiNpcDojutsuVisual.NONE, NO_MOVES, NO_MOVES, new String[] { "tsuchigumo" }, NO_MOVES,
				moves("tsuchigumo_creation_of_heaven_and_earth"), "melee", "tsuchigumo_fury",
				"tsuchigumo_creation_of_heaven_and_earth");
	}

	/**
	 * Elites combine nature and clan tags. Dust Release is the only one with forge tier 2 and the
	 * only profile anywhere here built with dustSpecialist true. Iburi is the only template with a
	 * mode tag.
	 */
	private static void addEnhancedClanWaveEliteTemplates() {
		addEnhancedClanWaveTemplate(ENHANCED_CLAN_WAVE_ELITE_TEMPLATE_IDS[0], "Uchiha Storm Elite", ShinobiRankTier.S,
				"sasukeshippuden.png",
				enhancedClanWaveProfile(NpcCombatProfile.Style.ALTERNATING, 0.40, 7.0, 17.0, 5.5, 36, 48, 40, 56, 14,
						22, 2.2, false),
				0, ShinobiNpcDojutsuVisual.SASUKE_MANGEKYO, new String[] { "fire", "lightning" }, NO_MOVES,
				new String[] { "uchiha", "uchiha_sasuke" }, NO_MOVES,
				moves("sasuke_uchiha_kirin", "sasuke_uchiha_flame_control"), "melee", "fire_phoenix_flower",
				"fire_great_fireball", "fire_destroyer_flame", "uchiha_sasuke_genjutsu", "sasuke_uchiha_chidori",
				"sasuke_uchiha_chidori_current", "sasuke_uchiha_chidori_spear", "sasuke_uchiha_kirin",
				"sasuke_uchiha_flame_control");

		addEnhancedClanWaveTemplate(ENHANCED_CLAN_WAVE_ELITE_TEMPLATE_IDS[1], "Yamato Wood Elite", ShinobiRankTier.S,
				"yamato.png",
				enhancedClanWaveProfile(NpcCombatProfile.Style.CONTROLLER, 0.38, 6.0, 15.0, 4.5, 34, 46, 40, 56, 16, 24,
						2.1, false),
				0, ShinobiNpcDojutsuVisual.NONE, new String[] { "water", "earth" }, NO_MOVES,
				new String[] { "senju", "senju_wood" }, NO_MOVES,
				moves("wood_arm_extension", "water_release_water_dragon"), "melee", "water_release_shark_bullet",
				"water_release_water_dragon", "earth_release_earth_spikes", "earth_release_rock_armor",
				"wood_arm_extension");

		addEnhancedClanWaveTemplate(ENHANCED_CLAN_WAVE_ELITE_TEMPLATE_IDS[2], "Uzumaki Spiral Elite", ShinobiRankTier.S,
				"narutoshippuden.png",
				enhancedClanWaveProfile(NpcCombatProfile.Style.BRAWLER, 0.40, 4.0, 13.0, 3.5, 44, 58, 34, 48, 14, 22,
						2.2, false),
				0, ShinobiNpcDojutsuVisual.NONE, new String[] { "wind" }, NO_MOVES,
				new String[] { "uzumaki", "uzumaki_rasengan" }, NO_MOVES,
				moves("naruto_uzumaki_rasengan", "wind_release_breakthrough"), "melee", "wind_release_vacuum_wave",
				"wind_release_breakthrough", "naruto_uzumaki_multi_shadow_clone", "naruto_uzumaki_rasengan");

		addEnhancedClanWaveTemplate(ENHANCED_CLAN_WAVE_ELITE_TEMPLATE_IDS[3], "Dust Release Elite", ShinobiRankTier.S,
				"mu_edo.png",
				enhancedClanWaveProfile(NpcCombatProfile.Style.ARTILLERY, 0.37, 11.0, 21.0, 8.0, 20, 30, 48, 66, 16,
						24, 2.3, true),
				2, ShinobiNpcDojutsuVisual.NONE, new String[] { "fire", "wind", "earth" }, new String[] { "dust" },
				NO_MOVES, NO_MOVES,
				moves("dust_primitive_world_cylinder", "dust_primitive_world_drill"), "melee", "fire_phoenix_flower",
				"fire_great_fireball", "fire_destroyer_flame", "wind_release_vacuum_wave", "wind_release_breakthrough",
				"earth_release_earth_spikes", "earth_release_rock_armor", "dust_primitive_world_cylinder",
				"dust_primitive_world_cube", "dust_primitive_world_drill");

		addEnhancedClanWaveTemplate(ENHANCED_CLAN_WAVE_ELITE_TEMPLATE_IDS[4], "Iburi Smoke Elite", ShinobiRankTier.S,
				"grassshinobi.png",
				enhancedClanWaveProfile(NpcCombatProfile.Style.HIT_AND_RUN, 0.41, 6.0, 15.0, 4.5, 30, 42, 38, 54, 13,
						21, 2.2, false),
				0, ShinobiNpcDojutsuVisual.NONE, new String[] { "wind" }, NO_MOVES, new String[] { "iburi" },
				new String[] { "iburi_smoke_form" }, moves("iburi_smoke_fist", "wind_release_breakthrough"), "melee",
				"wind_release_vacuum_wave", "wind_release_breakthrough", "iburi_smoke_fist");
	}

	/**
	 * Three reusable profiles cover six guards. controllerProfile is passed to the Ice, Scorch and
	 * Boil guards, and artilleryProfile to the Magnet and Dust guards, so editing one profile
	 * changes every guard that receives it. All guards use forge tier 3.
	 */
	private static void addEnhancedClanWaveBodyguardTemplates() {
		NpcCombatProfile controllerProfile = enhancedClanWaveProfile(NpcCombatProfile.Style.CONTROLLER, 0.40, 8.0,
				18.0, 6.0, 28, 40, 42, 58, 14, 22, 2.3, false);
		NpcCombatProfile brawlerProfile = enhancedClanWaveProfile(NpcCombatProfile.Style.BRAWLER, 0.41, 5.0, 14.0, 4.0,
				42, 56, 34, 48, 13, 21, 2.3, false);
		NpcCombatProfile artilleryProfile = enhancedClanWaveProfile(NpcCombatProfile.Style.ARTILLERY, 0.39, 10.0, 21.0,
				7.5, 20, 30, 48, 66, 15, 23, 2.4, false);

		addEnhancedClanWaveTemplate(ENHANCED_CLAN_WAVE_BODYGUARD_TEMPLATE_IDS[0], "Ice-Hyuga Clan Guard",
				ShinobiRankTier.S, "hizashi_edo.png", controllerProfile, 3, ShinobiNpcDojutsuVisual.BYAKUGAN,
				new String[] { "water", "wind" }, new String[] { "ice" }, new String[] { "hyuga" }, NO_MOVES,
				moves("ice_demonic_ice_mirrors", "hyuga_air_palm"), "melee", "water_release_shark_bullet",
				"water_release_water_dragon", "wind_release_vacuum_wave", "wind_release_breakthrough",
				"ice_shattering_ice_spear", "ice_sword", "ice_demonic_ice_mirrors", "hyuga_air_palm");

		addEnhancedClanWaveTemplate(ENHANCED_CLAN_WAVE_BODYGUARD_TEMPLATE_IDS[1], "Lava-Uzumaki Clan Guard",
				ShinobiRankTier.S, "kushina.png", brawlerProfile, 3, ShinobiNpcDojutsuVisual.NONE,
				new String[] { "fire", "earth" }, new String[] { "lava" }, new String[] { "uzumaki", "uzumaki_rasengan" },
				NO_MOVES, moves("lava_release_scorching_stream_rock", "naruto_uzumaki_rasengan"), "melee",
				"fire_phoenix_flower", "fire_great_fireball", "fire_destroyer_flame", "earth_release_earth_spikes",
				"earth_release_rock_armor", "lava_release_scorching_stream_rock", "lava_release_quicklime_congealing",
				"naruto_uzumaki_multi_shadow_clone", "naruto_uzumaki_rasengan");

		addEnhancedClanWaveTemplate(ENHANCED_CLAN_WAVE_BODYGUARD_TEMPLATE_IDS[2], "Scorch-Nara Clan Guard",
				ShinobiRankTier.S, "pakura_edo.png", controllerProfile, 3, ShinobiNpcDojutsuVisual.NONE,
				new String[] { "fire", "wind" }, new String[] { "scorch" }, new String[] { "nara" }, NO_MOVES,
				moves("scorch_great_steaming_blast", "nara_shadow_strangle"), "melee", "fire_phoenix_flower",
				"fire_great_fireball", "fire_destroyer_flame", "wind_release_vacuum_wave", "wind_release_breakthrough",
				"scorch_extremely_steaming_murder", "scorch_great_steaming_blast", "nara_shadow_possession",
				"nara_shadow_strangle");

		addEnhancedClanWaveTemplate(ENHANCED_CLAN_WAVE_BODYGUARD_TEMPLATE_IDS[3], "Boil-Aburame Clan Guard",
				ShinobiRankTier.S, "shino.png", controllerProfile, 3, ShinobiNpcDojutsuVisual.NONE,
				new String[] { "fire", "water" }, new String[] { "boil" }, new String[] { "aburame" }, NO_MOVES,
				moves("boil_skilled_mist", "shino_aburame_kikaichu_sphere"), "melee", "fire_phoenix_flower",
				"fire_great_fireball", "fire_destroyer_flame", "water_release_shark_bullet",
				"water_release_water_dragon", "boil_skilled_mist", "boil_steam_explosion",
				"shino_aburame_chakra_drain_insect", "shino_aburame_kikaichu_sphere");

		addEnhancedClanWaveTemplate(ENHANCED_CLAN_WAVE_BODYGUARD_TEMPLATE_IDS[4], "Magnet-Uchiha Clan Guard",
				ShinobiRankTier.S, "fugaku_uchiha.png", artilleryProfile, 3, ShinobiNpcDojutsuVisual.BASE_SHARINGAN,
				new String[] { "wind", "earth" }, new String[] { "magnet" }, new String[] { "uchiha", "uchiha_sasuke" },
				NO_MOVES, moves("magnet_black_iron", "uchiha_sasuke_genjutsu"), "melee", "wind_release_vacuum_wave",
				"wind_release_breakthrough", "earth_release_earth_spikes", "earth_release_rock_armor",
				"magnet_black_iron", "magnet_iron_sand_gathering_assault", "uchiha_sasuke_genjutsu");

		addEnhancedClanWaveTemplate(ENHANCED_CLAN_WAVE_BODYGUARD_TEMPLATE_IDS[5], "Dust-Kaguya Clan Guard",
				ShinobiRankTier.S, "kimimaro_stage3.png", artilleryProfile, 3, ShinobiNpcDojutsuVisual.NONE,
				new String[] { "fire", "wind", "earth" }, new String[] { "dust" }, new String[] { "kaguya" }, NO_MOVES,
				moves("dust_primitive_world_drill", "kaguya_finger_bullets"), "melee", "fire_phoenix_flower",
				"fire_great_fireball", "fire_destroyer_flame", "wind_release_vacuum_wave", "wind_release_breakthrough",
				"earth_release_earth_spikes", "earth_release_rock_armor", "dust_primitive_world_cylinder",
				"dust_primitive_world_cube", "dust_primitive_world_drill", "kaguya_finger_bullets");
	}

	/**
	 * Builds one enhanced-clan-wave template and registers it. The varargs loadout is given to
	 * both the single combat phase and the template, so the two always hold the same moves.
	 */
	private static void addEnhancedClanWaveTemplate(String templateId, String displayName, ShinobiRankTier tier,
			String skinName, NpcCombatProfile profile, int kekkeiForgeTier, ShinobiNpcDojutsuVisual visual,
			String[] natures, String[] kgs, String[] clans, String[] modes, String[] signatureMoves,
			String... loadout) {
		// There is exactly one phase, numbered 1. Both timing values are 1.0. The phase uses the
		// same skin as the template, along with the caller's dojutsu visual.
		NpcCombatPhase phase = NpcCombatPhase.builder(1, "Encounter Phase", 1.0).loadout(loadout)
				.signatureMoves(signatureMoves).timing(1.0, 1.0).visual(skin(skinName), visual)
				.kekkeiForgeTier(kekkeiForgeTier).build();
		// Weight 0.0 together with inactiveForSpawning keeps these templates out of ordinary spawn
		// selection. Health and attack depend only on the tier. Movement speed comes from the
		// combat profile, so the template stat follows the profile.
		ShinobiNpcTemplate.Builder builder = ShinobiNpcTemplate
				.builder(templateId, displayName, tier, skin(skinName)).archetype("enhanced_clan_wave_actor")
				.nature(natures).kg(kgs).clan(clans).mode(modes).loadout(loadout)
				.stats(enhancedClanWaveHealth(tier), enhancedClanWaveAttack(tier), profile.getMovementSpeed())
				.weight(0.0).dojutsuVisual(visual).combatProfile(profile).combatPhases(phase).inactiveForSpawning();
		// This runs after all other builder settings and before build(), so the stats are included
		// in the registered template.
		addMaximumProgressionStats(builder);
		add(builder.build());
	}

	/**
	 * The positional arguments map to builder calls in this order: speed, preferred range min/max,
	 * retreatInside, melee window min/max, ranged window min/max, hop cooldown min/max, signature
	 * weight multiplier and the dust flag. For example, the Ice specialist passes KITER, 0.38,
	 * 9.0, 18.0, 6.5, 24, 34, 46, 62, 16, 25, 2.0 and false. That gives a preferred range of 9-18,
	 * retreat inside 6.5, a melee window of 24-34, a ranged window of 46-62, a hop cooldown of
	 * 16-25 and signature moves weighted by 2.0. Swapping two neighbouring numbers still compiles,
	 * so check the order carefully.
	 */
	private static NpcCombatProfile enhancedClanWaveProfile(NpcCombatProfile.Style style, double speed,
			double preferredMinimum, double preferredMaximum, double retreatInside, int meleeMinimum, int meleeMaximum,
			int rangedMinimum, int rangedMaximum, int hopMinimum, int hopMaximum, double signatureWeight,
			boolean dustSpecialist) {
		NpcCombatProfile.Builder builder = NpcCombatProfile.builder(style, speed)
				.preferredRange(preferredMinimum, preferredMaximum).retreatInside(retreatInside)
				.meleeWindow(meleeMinimum, meleeMaximum)
				.rangedWindow(rangedMinimum, rangedMaximum).hopCooldown(hopMinimum, hopMaximum)
				.signatureMoveWeightMultiplier(signatureWeight);
		// dustSpecialist() is only called when the flag is true. Otherwise the builder's default
		// is left unchanged.
		if (dustSpecialist) {
			builder.dustSpecialist();
		}
		return builder.build();
	}

	/**
	 * S maps to 150.0 and A maps to 92.0. Any other tier, including null, falls through to 68.0,
	 * because == comparison never throws on null. Every template here passes S.
	 */
	private static double enhancedClanWaveHealth(ShinobiRankTier tier) {
		if (tier == ShinobiRankTier.S) {
			return 150.0;
		}
		if (tier == ShinobiRankTier.A) {
			return 92.0;
		}
		return 68.0;
	}

	/**
	 * This follows the same tier mapping as health: S gives 9.0, A gives 7.0, and anything else,
	 * including null, gives 5.5.
	 */
	private static double enhancedClanWaveAttack(ShinobiRankTier tier) {
		if (tier == ShinobiRankTier.S) {
			return 9.0;
		}
		if (tier == ShinobiRankTier.A) {
			return 7.0;
		}
		return 5.5;
	}

	/**
	 * Every enhanced-clan-wave template gets 100 in all six progression stats, whatever its tier
	 * or style.
	 */
	private static void addMaximumProgressionStats(ShinobiNpcTemplate.Builder builder) {
		builder.progressionStat("strength", 100).progressionStat("agility", 100)
				.progressionStat("fortitude", 100).progressionStat("chakra", 100)
				.progressionStat("genjutsu", 100).progressionStat("medical", 100);
	}

}
