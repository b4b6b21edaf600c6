package net.mcreator.iceeramen.systems.missions;
import java.util.Arrays;
import net.mcreator.iceeramen.systems.progression.SusanooType;

public final class ShinobiNpcTemplateRegistry {
	/**
	 * Every KG world boss id must appear here, because addKgWorldBoss throws if its template id is
	 * missing from this array. Add the id here before adding the boss below.
	 */
	private static final String[] KG_WORLD_BOSS_TEMPLATE_IDS = {"kg_world_boss_onoki", "kg_world_boss_mu", "kg_world_boss_roshi", "kg_world_boss_haku", "kg_world_boss_pakura", "kg_world_boss_mei"};

	private static void addKgWorldBossTemplates() {
		// Only the two dust users, Onoki and Mu, get an aerial profile and the dustSpecialist
		// flag. Every other boss passes false and null.
		NpcAerialCombatProfile onokiAerial = NpcAerialCombatProfile.builder(5.0).duration(60, 90).cooldown(180, 240).phaseCooldownScales(0.85D, 0.70D).build();
		// Arguments in order: style, speed, preferred range min/max, retreatInside, melee window
		// min/max, ranged window min/max, hop cooldown min/max, signature weight, dust flag,
		// aerial profile.
		NpcCombatProfile onokiProfile = kgCombatProfile(NpcCombatProfile.Style.ARTILLERY, 0.310D, 13.0D, 20.0D, 9.0D, 20, 28, 70, 90, 24, 34, 2.0D, true, onokiAerial);
		// Each boss gets three enhancedPhase calls with activation ratios 1.0, 0.70 and 0.35,
		// recovery scales 1.0, 0.92 and 0.85, and cooldown scales 1.0, 0.96 and 0.92. Each later
		// loadout repeats the one before it and adds moves, and each phase's signature move is
		// also in its own loadout.
		addKgWorldBoss("kg_world_boss_onoki", "Ōnoki — Third Tsuchikage", onokiProfile, new String[] {"earth", "wind", "fire"}, "dust", enhancedPhase(1, 1.0D, 1.0D, 1.0D, "tsuchikage.png", ShinobiNpcDojutsuVisual.NONE, moves("dust_primitive_world_cube"), "melee", "earth_release_rock_armor", "wind_release_vacuum_wave", "fire_phoenix_flower", "dust_primitive_world_cube"), enhancedPhase(2, 0.70D, 0.92D, 0.96D, "tsuchikage.png", ShinobiNpcDojutsuVisual.NONE, moves("dust_primitive_world_cylinder"), "melee", "earth_release_rock_armor", "wind_release_vacuum_wave", "fire_phoenix_flower", "dust_primitive_world_cube", "earth_release_earth_spikes", "wind_release_breakthrough", "fire_great_fireball", "dust_primitive_world_cylinder"), enhancedPhase(3, 0.35D, 0.85D, 0.92D, "tsuchikage.png", ShinobiNpcDojutsuVisual.NONE, moves("dust_primitive_world_drill"), "melee", "earth_release_rock_armor", "wind_release_vacuum_wave", "fire_phoenix_flower", "dust_primitive_world_cube", "earth_release_earth_spikes", "wind_release_breakthrough", "fire_great_fireball", "dust_primitive_world_cylinder", "fire_destroyer_flame", "dust_primitive_world_drill"));
		NpcAerialCombatProfile muAerial = NpcAerialCombatProfile.builder(5.0).duration(80, 110).cooldown(140, 200).phaseCooldownScales(0.85D, 0.70D).build();
		NpcCombatProfile muProfile = kgCombatProfile(NpcCombatProfile.Style.ARTILLERY, 0.340D, 14.0D, 22.0D, 10.0D, 14, 22, 76, 100, 18, 28, 2.2D, true, muAerial);
		addKgWorldBoss("kg_world_boss_mu", "Mū — Second Tsuchikage", muProfile, new String[] {"earth", "wind", "fire"}, "dust", enhancedPhase(1, 1.0D, 1.0D, 1.0D, "mu_edo.png", ShinobiNpcDojutsuVisual.NONE, moves("dust_primitive_world_cube"), "melee", "earth_release_earth_spikes", "wind_release_vacuum_wave", "fire_phoenix_flower", "dust_primitive_world_cube"), enhancedPhase(2, 0.70D, 0.92D, 0.96D, "mu_edo.png", ShinobiNpcDojutsuVisual.NONE, moves("dust_primitive_world_drill"), "melee", "earth_release_earth_spikes", "wind_release_vacuum_wave", "fire_phoenix_flower", "dust_primitive_world_cube", "earth_release_rock_armor", "wind_release_breakthrough", "fire_great_fireball", "dust_primitive_world_drill"), enhancedPhase(3, 0.35D, 0.85D, 0.92D, "mu_edo.png", ShinobiNpcDojutsuVisual.NONE, moves("dust_primitive_world_cylinder"), "melee", "earth_release_earth_spikes", "wind_release_vacuum_wave", "fire_phoenix_flower", "dust_primitive_world_cube", "earth_release_rock_armor", "wind_release_breakthrough", "fire_great_fireball", "dust_primitive_world_drill", "fire_destroyer_flame", "dust_primitive_world_cylinder"));
		NpcCombatProfile roshiProfile = kgCombatProfile(NpcCombatProfile.Style.BRAWLER, 0.330D, 5.0D, 11.0D, 4.0D, 52, 68, 34, 48, 32, 44, 1.9D, false, null);
		addKgWorldBoss("kg_world_boss_roshi", "Rōshi — Lava Release Jinchūriki", roshiProfile, new String[] {"fire", "earth"}, "lava", enhancedPhase(1, 1.0D, 1.0D, 1.0D, "roshi_edo.png", ShinobiNpcDojutsuVisual.NONE, moves("lava_release_quicklime_congealing"), "melee", "fire_phoenix_flower", "earth_release_earth_spikes", "lava_release_quicklime_congealing"), enhancedPhase(2, 0.70D, 0.92D, 0.96D, "roshi_edo.png", ShinobiNpcDojutsuVisual.NONE, moves("lava_release_scorching_stream_rock"), "melee", "fire_phoenix_flower", "earth_release_earth_spikes", "lava_release_quicklime_congealing", "fire_great_fireball", "earth_release_rock_armor", "lava_release_scorching_stream_rock"), enhancedPhase(3, 0.35D, 0.85D, 0.92D, "roshi_edo.png", ShinobiNpcDojutsuVisual.NONE, moves("lava_release_scorching_stream_rock"), "melee", "fire_phoenix_flower", "earth_release_earth_spikes", "lava_release_quicklime_congealing", "fire_great_fireball", "earth_release_rock_armor", "lava_release_scorching_stream_rock", "fire_destroyer_flame"));
		NpcCombatProfile hakuProfile = kgCombatProfile(NpcCombatProfile.Style.KITER, 0.360D, 9.0D, 15.0D, 6.0D, 26, 36, 50, 66, 20, 30, 2.0D, false, null);
		addKgWorldBoss("kg_world_boss_haku", "Haku — Ice Mirror Prodigy", hakuProfile, new String[] {"water", "wind"}, "ice", enhancedPhase(1, 1.0D, 1.0D, 1.0D, "haku.png", ShinobiNpcDojutsuVisual.NONE, moves("ice_sword"), "melee", "ice_sword", "water_release_shark_bullet", "wind_release_vacuum_wave"), enhancedPhase(2, 0.70D, 0.92D, 0.96D, "haku.png", ShinobiNpcDojutsuVisual.NONE, moves("ice_shattering_ice_spear"), "melee", "ice_sword", "water_release_shark_bullet", "wind_release_vacuum_wave", "ice_shattering_ice_spear", "water_release_water_dragon", "wind_release_breakthrough"), enhancedPhase(3, 0.35D, 0.85D, 0.92D, "haku.png", ShinobiNpcDojutsuVisual.NONE, moves("ice_demonic_ice_mirrors"), "melee", "ice_sword", "water_release_shark_bullet", "wind_release_vacuum_wave", "ice_shattering_ice_spear", "water_release_water_dragon", "wind_release_breakthrough", "ice_demonic_ice_mirrors"));
		NpcCombatProfile pakuraProfile = kgCombatProfile(NpcCombatProfile.Style.CONTROLLER, 0.340D, 10.0D, 17.0D, 7.0D, 20, 28, 58, 78, 24, 34, 2.2D, false, null);
		addKgWorldBoss("kg_world_boss_pakura", "Pakura — Scorch Release Hero", pakuraProfile, new String[] {"wind", "fire"}, "scorch", enhancedPhase(1, 1.0D, 1.0D, 1.0D, "pakura_edo.png", ShinobiNpcDojutsuVisual.NONE, moves("scorch_extremely_steaming_murder"), "melee", "wind_release_vacuum_wave", "fire_phoenix_flower", "scorch_extremely_steaming_murder"), enhancedPhase(2, 0.70D, 0.92D, 0.96D, "pakura_edo.png", ShinobiNpcDojutsuVisual.NONE, moves("scorch_extremely_steaming_murder"), "melee", "wind_release_vacuum_wave", "fire_phoenix_flower", "scorch_extremely_steaming_murder", "wind_release_breakthrough", "fire_great_fireball"), enhancedPhase(3, 0.35D, 0.85D, 0.92D, "pakura_edo.png", ShinobiNpcDojutsuVisual.NONE, moves("scorch_great_steaming_blast"), "melee", "wind_release_vacuum_wave", "fire_phoenix_flower", "scorch_extremely_steaming_murder", "wind_release_breakthrough", "fire_great_fireball", "fire_destroyer_flame", "scorch_great_steaming_blast"));
		NpcCombatProfile meiProfile = kgCombatProfile(NpcCombatProfile.Style.ATTRITION, 0.330D, 8.0D, 14.0D, 6.0D, 30, 42, 50, 68, 28, 40, 2.0D, false, null);
		addKgWorldBoss("kg_world_boss_mei", "Mei Terumī — Fifth Mizukage", meiProfile, new String[] {"water", "fire"}, "boil", enhancedPhase(1, 1.0D, 1.0D, 1.0D, "mizukage.png", ShinobiNpcDojutsuVisual.NONE, moves("boil_steam_explosion"), "melee", "boil_steam_explosion", "water_release_shark_bullet", "fire_phoenix_flower"), enhancedPhase(2, 0.70D, 0.92D, 0.96D, "mizukage.png", ShinobiNpcDojutsuVisual.NONE, moves("boil_skilled_mist"), "melee", "boil_steam_explosion", "water_release_shark_bullet", "fire_phoenix_flower", "boil_skilled_mist", "water_release_water_dragon", "fire_great_fireball"), enhancedPhase(3, 0.35D, 0.85D, 0.92D, "mizukage.png", ShinobiNpcDojutsuVisual.NONE, moves("boil_skilled_mist"), "melee", "boil_steam_explosion", "water_release_shark_bullet", "fire_phoenix_flower", "boil_skilled_mist", "water_release_water_dragon", "fire_great_fireball", "fire_destroyer_flame"));
	}

	private static void addKgWorldBoss(String templateId, String displayName, NpcCombatProfile profile, String[] natures, String kg, NpcCombatPhase phaseOne, NpcCombatPhase phaseTwo, NpcCombatPhase phaseThree) {
		// This lookup runs while templates are registered. A misspelt id fails with
		// IllegalStateException instead of registering a boss outside the roster.
		if (!Arrays.asList(KG_WORLD_BOSS_TEMPLATE_IDS).contains(templateId))
			throw new IllegalStateException("KG world boss template " + templateId + " is absent from its stable roster.");
		// The template's loadout is taken from phase three alone. Phases are cumulative, so a move
		// given only to phase one or two and not repeated in phase three would be left out of the
		// template loadout.
		String[] finalLoadout = phaseThree.getLoadout().toArray(new String[0]);
		// Every KG world boss shares 700.0 and 10.0 as its first two stats, a 1.45 scale, no
		// dojutsu visual and inactiveForSpawning. The third stat is copied from the combat
		// profile's movement speed, so changing speed in kgCombatProfile also changes it here.
		add(ShinobiNpcTemplate.builder(templateId, displayName, ShinobiRankTier.S, phaseOne.getSkinPath()).archetype("kg_world_boss").nature(natures).kg(kg).loadout(finalLoadout).stats(700.0D, 10.0D, profile.getMovementSpeed()).dojutsuVisual(ShinobiNpcDojutsuVisual.NONE).combatProfile(profile).combatPhases(phaseOne, phaseTwo, phaseThree).scales(1.45F, 1.45F).storyBoss().bossBar(displayName).inactiveForSpawning().build());
	}

	/**
	 * This differs from combatProfile by adding a ranged window and a signature-move weight. It
	 * also has optional flags: a null aerial leaves the builder's aerial profile unset, and false
	 * skips dustSpecialist.
	 */
	private static NpcCombatProfile kgCombatProfile(NpcCombatProfile.Style style, double speed, double preferredMinimum, double preferredMaximum, double retreatInside, int meleeMinimum, int meleeMaximum, int rangedMinimum, int rangedMaximum, int hopMinimum, int hopMaximum, double signatureWeight, boolean dustSpecialist, NpcAerialCombatProfile aerial) {
		NpcCombatProfile.Builder builder = NpcCombatProfile.builder(style, speed).preferredRange(preferredMinimum, preferredMaximum).retreatInside(retreatInside).meleeWindow(meleeMinimum, meleeMaximum).rangedWindow(rangedMinimum, rangedMaximum).hopCooldown(hopMinimum, hopMaximum).signatureMoveWeightMultiplier(signatureWeight);
		if (dustSpecialist)
			builder.dustSpecialist();
		if (aerial != null)
			builder.aerialProfile(aerial);
		return builder.build();
	}

	/**
	 * The dojutsu visual is taken from phase one, not fixed to NONE as it is for KG bosses. No
	 * natures or KG are set here.
	 */
	private static void addEnhancedClanBoss(String idSuffix, String displayName, NpcCombatProfile profile, NpcCombatPhase phaseOne, NpcCombatPhase phaseTwo, NpcCombatPhase phaseThree) {
		String templateId = "enhanced_clan_boss_" + idSuffix;
		if (!Arrays.asList(ENHANCED_CLAN_BOSS_TEMPLATE_IDS).contains(templateId))
			throw new IllegalStateException("Enhanced clan boss template " + templateId + " is absent from its stable roster.");
		String[] finalLoadout = phaseThree.getLoadout().toArray(new String[0]);
		add(ShinobiNpcTemplate.builder(templateId, displayName, ShinobiRankTier.S, phaseOne.getSkinPath()).archetype("enhanced_clan_world_boss").loadout(finalLoadout).stats(700.0D, 10.0D, profile.getMovementSpeed()).dojutsuVisual(phaseOne.getDojutsuVisual()).combatProfile(profile).combatPhases(phaseOne, phaseTwo, phaseThree).scales(1.45F, 1.45F).storyBoss().bossBar(displayName).inactiveForSpawning().build());
	}

	/**
	 * The id must already be in ENHANCED_CLAN_BOSS_TEMPLATE_IDS. Unlike addEnhancedClanBoss, this
	 * variant also sets natures, KGs, clans and modes, adds maximum progression stats, and
	 * validates the template.
	 */
	private static void addProgressionEnhancedClanBoss(String idSuffix, String displayName, NpcCombatProfile profile, String[] natures, String[] kgs, String[] clans, String[] modes, NpcCombatPhase phaseOne, NpcCombatPhase phaseTwo, NpcCombatPhase phaseThree) {
		String templateId = "enhanced_clan_boss_" + idSuffix;
		if (!contains(ENHANCED_CLAN_BOSS_TEMPLATE_IDS, templateId))
			throw new IllegalStateException("Enhanced clan boss template " + templateId + " is absent from its stable roster.");
		String[] finalLoadout = phaseThree.getLoadout().toArray(new String[0]);
		ShinobiNpcTemplate.Builder builder = ShinobiNpcTemplate.builder(templateId, displayName, ShinobiRankTier.S, phaseOne.getSkinPath()).archetype("enhanced_clan_world_boss").nature(natures).kg(kgs).clan(clans).mode(modes).loadout(finalLoadout).stats(700.0D, 10.0D, profile.getMovementSpeed()).dojutsuVisual(phaseOne.getDojutsuVisual()).combatProfile(profile).combatPhases(phaseOne, phaseTwo, phaseThree).scales(1.45F, 1.45F).storyBoss().bossBar(displayName).inactiveForSpawning();
		// This must run on the builder before build(), because the built template is what gets
		// validated and stored.
		addMaximumProgressionStats(builder);
		ShinobiNpcTemplate template = builder.build();
		// Validation comes before add, so a template that fails never enters the registry.
		NpcProgressionLoadoutValidator.requireValid(template, "Enhanced clan boss template " + templateId);
		add(template);
	}

	/**
	 * The only difference from dustProfile is that this one does not set dustSpecialist.
	 */
	private static NpcCombatProfile combatProfile(NpcCombatProfile.Style style, double speed, double preferredMinimum, double preferredMaximum, double retreatInside, int meleeMinimum, int meleeMaximum, int hopMinimum, int hopMaximum) {
		return NpcCombatProfile.builder(style, speed).preferredRange(preferredMinimum, preferredMaximum).retreatInside(retreatInside).meleeWindow(meleeMinimum, meleeMaximum).hopCooldown(hopMinimum, hopMaximum).build();
	}

	private static NpcCombatProfile dustProfile(NpcCombatProfile.Style style, double speed, double preferredMinimum, double preferredMaximum, double retreatInside, int meleeMinimum, int meleeMaximum, int hopMinimum, int hopMaximum) {
		return NpcCombatProfile.builder(style, speed).preferredRange(preferredMinimum, preferredMaximum).retreatInside(retreatInside).meleeWindow(meleeMinimum, meleeMaximum).hopCooldown(hopMinimum, hopMaximum).dustSpecialist().build();
	}

	/**
	 * phaseNumber must be 1 to 3, because romanPhase throws otherwise. It is also used as the
	 * kekkei forge tier, so phase 2 is named "Phase II" and gets forge tier 2. cumulativeLoadout
	 * must hold the full move list for this phase, not just the new moves.
	 */
	private static NpcCombatPhase enhancedPhase(int phaseNumber, double activationHealthRatio, double recoveryScale, double cooldownScale, String skinName, ShinobiNpcDojutsuVisual visual, String[] signatureMoves, String... cumulativeLoadout) {
		return NpcCombatPhase.builder(phaseNumber, "Phase " + romanPhase(phaseNumber), activationHealthRatio).loadout(cumulativeLoadout).signatureMoves(signatureMoves).timing(recoveryScale, cooldownScale).visual(skin(skinName), visual).kekkeiForgeTier(phaseNumber).build();
	}

	/**
	 * This is the same as enhancedPhase, plus a Susanoo stage, type and RGB colour for the phase.
	 */
	private static NpcCombatPhase enhancedSusanooPhase(int phaseNumber, double activationHealthRatio, double recoveryScale, double cooldownScale, String skinName, ShinobiNpcDojutsuVisual visual, SusanooType susanooType, int susanooStage, int susanooColorRgb, String[] signatureMoves, String... cumulativeLoadout) {
		return NpcCombatPhase.builder(phaseNumber, "Phase " + romanPhase(phaseNumber), activationHealthRatio).loadout(cumulativeLoadout).signatureMoves(signatureMoves).timing(recoveryScale, cooldownScale).visual(skin(skinName), visual).susanoo(susanooStage, susanooType, susanooColorRgb).kekkeiForgeTier(phaseNumber).build();
	}

	/**
	 * Phases outside 1 to 3 throw IllegalArgumentException, so adding a fourth phase needs a new
	 * case here.
	 */
	private static String romanPhase(int phaseNumber) {
		if (phaseNumber == 1)
			return "I";
		if (phaseNumber == 2)
			return "II";
		if (phaseNumber == 3)
			return "III";
		throw new IllegalArgumentException("Enhanced clan boss phase must be between one and three.");
	}

	/**
	 * Because this returns the array Java built for the varargs call, signature moves can be
	 * passed as one argument ahead of the varargs loadout.
	 */
	private static String[] moves(String... moveIds) {
		return moveIds;
	}

	/**
	 * The first argument runs 0 to 8, one per entry, and each entry has its own template id
	 * string. The last argument list is that NPC's moves.
	 */
	private static void addNightOfTragedyTemplates() {
		add(nightUchiha(0, "Uchiha Shinobi", ShinobiRankTier.B, "leaf1.png", "night_uchiha_base_fire", ShinobiNpcDojutsuVisual.BASE_SHARINGAN, 24.0D, 3.2D, 0.32D, "fire_phoenix_flower", "fire_great_fireball", "uchiha_sasuke_genjutsu", "melee"));
		add(nightUchiha(1, "Uchiha Shinobi", ShinobiRankTier.B, "femaleleaf1.png", "night_uchiha_base_water", ShinobiNpcDojutsuVisual.BASE_SHARINGAN, 27.0D, 3.5D, 0.31D, "fire_phoenix_flower", "fire_great_fireball", "water_release_shark_bullet", "water_release_water_dragon", "uchiha_sasuke_genjutsu", "melee"));
		add(nightUchiha(2, "Uchiha Shinobi", ShinobiRankTier.B, "leaf2.png", "night_uchiha_base_lightning", ShinobiNpcDojutsuVisual.BASE_SHARINGAN, 28.0D, 3.7D, 0.34D, "fire_phoenix_flower", "fire_great_fireball", "lightning_release_lightning_ball", "lightning_release_static_force", "uchiha_sasuke_genjutsu", "melee"));
		add(nightUchiha(3, "Uchiha Mangekyo Elite", ShinobiRankTier.S, "femaleleaf2.png", "night_uchiha_mangekyo_sasuke", ShinobiNpcDojutsuVisual.SASUKE_MANGEKYO, 48.0D, 5.2D, 0.35D, "fire_phoenix_flower", "fire_great_fireball", "lightning_release_lightning_ball", "uchiha_sasuke_genjutsu", "itachi_shackling_stakes", "sasuke_uchiha_flame_control", "melee"));
		add(nightUchiha(4, "Uchiha Mangekyo Elite", ShinobiRankTier.S, "leaf3.png", "night_uchiha_mangekyo_itachi", ShinobiNpcDojutsuVisual.ITACHI_MANGEKYO, 48.0D, 5.2D, 0.35D, "fire_phoenix_flower", "fire_great_fireball", "water_release_shark_bullet", "uchiha_sasuke_genjutsu", "itachi_shackling_stakes", "itachi_amatersu_fireball", "sasuke_uchiha_flame_control", "melee"));
		add(nightUchiha(5, "Uchiha Lightning Elite", ShinobiRankTier.A, "femaleleaf3.png", "night_uchiha_sasuke_technique", ShinobiNpcDojutsuVisual.BASE_SHARINGAN, 38.0D, 4.6D, 0.34D, "fire_phoenix_flower", "fire_great_fireball", "lightning_release_lightning_ball", "uchiha_sasuke_genjutsu", "sasuke_uchiha_chidori", "sasuke_uchiha_chidori_current", "sasuke_uchiha_chidori_spear", "sasuke_uchiha_kirin", "melee"));
		add(nightUchiha(6, "Uchiha Veteran", ShinobiRankTier.A, "leaf1.png", "night_uchiha_veteran_water", ShinobiNpcDojutsuVisual.NONE, 34.0D, 4.2D, 0.32D, "fire_phoenix_flower", "fire_great_fireball", "water_release_shark_bullet", "water_release_water_dragon", "melee"));
		add(nightUchiha(7, "Uchiha Veteran", ShinobiRankTier.A, "leaf2.png", "night_uchiha_veteran_lightning", ShinobiNpcDojutsuVisual.NONE, 34.0D, 4.2D, 0.32D, "fire_phoenix_flower", "fire_great_fireball", "lightning_release_lightning_ball", "lightning_release_static_force", "melee"));
		add(nightUchiha(8, "Uchiha Veteran", ShinobiRankTier.A, "leaf3.png", "night_uchiha_veteran_dual", ShinobiNpcDojutsuVisual.NONE, 34.0D, 4.2D, 0.32D, "fire_phoenix_flower", "fire_great_fireball", "water_release_shark_bullet", "lightning_release_lightning_ball", "melee"));
	}

}
