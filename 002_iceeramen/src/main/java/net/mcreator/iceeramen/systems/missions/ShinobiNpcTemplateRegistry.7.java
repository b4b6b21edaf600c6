package net.mcreator.iceeramen.systems.missions;

import net.mcreator.iceeramen.systems.progression.SusanooType;

public final class ShinobiNpcTemplateRegistry {
    /**
     * One empty array is shared by every call where a phase or boss adds nothing. It has no
     * elements, so sharing a single instance across calls changes nothing.
     */
    private static final String[] NO_MOVES = new String[0];

    // Registers the enhanced clan bosses, one call per boss, each with three escalating phases.
    private static void addEnhancedClanBossTemplates() {
        // Each phase takes its phase number, three scale values, a texture, an eye visual, a moves
        // list, then the full move pool. Phase 1 passes 1.0 for all three scale values. Every boss
        // in this method uses 0.70/0.92/0.96 for phase 2 and 0.35/0.85/0.92 for phase 3, so
        // retuning one boss alone means editing only that boss's calls. Each pool repeats the
        // previous phase's pool and then adds new entries. A move dropped from an early phase
        // therefore has to be dropped from the later pools too, or it stays available there. Every
        // pool starts with "melee", and each name passed through moves(...) also appears in that
        // phase's pool.
        addEnhancedClanBoss("haku", "Haku — Frost-Eye Entomancer",
                combatProfile(NpcCombatProfile.Style.KITER, 0.35D, 9.0D, 13.0D, 6.0D, 36, 46, 32, 44),
                enhancedPhase(1, 1.0D, 1.0D, 1.0D, "haku.png", ShinobiNpcDojutsuVisual.NONE, NO_MOVES, "melee", "ice_sword", "ice_shattering_ice_spear"),
                enhancedPhase(2, 0.70D, 0.92D, 0.96D, "haku.png", ShinobiNpcDojutsuVisual.BYAKUGAN, NO_MOVES, "melee", "ice_sword", "ice_shattering_ice_spear", "hyuga_air_palm", "shino_aburame_kikaichu_sphere"),
                enhancedPhase(3, 0.35D, 0.85D, 0.92D, "haku.png", ShinobiNpcDojutsuVisual.BYAKUGAN, moves("ice_demonic_ice_mirrors", "shino_aburame_chakra_drain_insect"), "melee", "ice_sword", "ice_shattering_ice_spear", "hyuga_air_palm", "shino_aburame_kikaichu_sphere", "ice_demonic_ice_mirrors", "shino_aburame_chakra_drain_insect"));
        // Phase 3 switches the eye visual to ITACHI_MANGEKYO but keeps the phase 2 texture.
        // Texture and visual are set per phase and do not depend on each other.
        addEnhancedClanBoss("itachi", "Itachi — Inferno Crow",
                combatProfile(NpcCombatProfile.Style.ARTILLERY, 0.33D, 12.0D, 18.0D, 8.0D, 22, 30, 26, 36),
                enhancedPhase(1, 1.0D, 1.0D, 1.0D, "itachi_raid_phase1.png", ShinobiNpcDojutsuVisual.BASE_SHARINGAN, NO_MOVES, "melee", "fire_phoenix_flower", "fire_great_fireball"),
                enhancedPhase(2, 0.70D, 0.92D, 0.96D, "itachi_raid_phase2.png", ShinobiNpcDojutsuVisual.BASE_SHARINGAN, NO_MOVES, "melee", "fire_phoenix_flower", "fire_great_fireball", "lava_release_quicklime_congealing", "lava_release_scorching_stream_rock", "uchiha_itachi_crow_genjutsu"),
                enhancedPhase(3, 0.35D, 0.85D, 0.92D, "itachi_raid_phase2.png", ShinobiNpcDojutsuVisual.ITACHI_MANGEKYO, moves("fire_destroyer_flame", "itachi_shackling_stakes", "itachi_amatersu_fireball"), "melee", "fire_phoenix_flower", "fire_great_fireball", "lava_release_quicklime_congealing", "lava_release_scorching_stream_rock", "uchiha_itachi_crow_genjutsu", "fire_destroyer_flame", "itachi_shackling_stakes", "itachi_amatersu_fireball"));
        // Kimimaro is the only boss here whose three phases each use a different texture.
        addEnhancedClanBoss("kimimaro", "Kimimaro — Bone-Magma Juggernaut",
                combatProfile(NpcCombatProfile.Style.JUGGERNAUT, 0.31D, 2.0D, 5.0D, 2.2D, 76, 92, 48, 64),
                enhancedPhase(1, 1.0D, 1.0D, 1.0D, "kimimaro_stage1.png", ShinobiNpcDojutsuVisual.NONE, NO_MOVES, "melee", "kaguya_finger_bullets"),
                enhancedPhase(2, 0.70D, 0.92D, 0.96D, "kimimaro_stage2.png", ShinobiNpcDojutsuVisual.NONE, NO_MOVES, "melee", "kaguya_finger_bullets", "lava_release_quicklime_congealing"),
                enhancedPhase(3, 0.35D, 0.85D, 0.92D, "kimimaro_stage3.png", ShinobiNpcDojutsuVisual.NONE, moves("lava_release_scorching_stream_rock"), "melee", "kaguya_finger_bullets", "lava_release_quicklime_congealing", "lava_release_scorching_stream_rock"));
        addEnhancedClanBoss("pakura", "Pakura — Scorch-Shadow Executioner",
                combatProfile(NpcCombatProfile.Style.CONTROLLER, 0.34D, 8.0D, 13.0D, 5.5D, 28, 38, 30, 42),
                enhancedPhase(1, 1.0D, 1.0D, 1.0D, "pakura_edo.png", ShinobiNpcDojutsuVisual.NONE, NO_MOVES, "melee", "wind_release_vacuum_wave", "nara_shadow_possession"),
                enhancedPhase(2, 0.70D, 0.92D, 0.96D, "pakura_edo.png", ShinobiNpcDojutsuVisual.NONE, NO_MOVES, "melee", "wind_release_vacuum_wave", "nara_shadow_possession", "nara_shadow_strangle", "scorch_extremely_steaming_murder"),
                enhancedPhase(3, 0.35D, 0.85D, 0.92D, "pakura_edo.png", ShinobiNpcDojutsuVisual.NONE, moves("wind_release_breakthrough", "fire_destroyer_flame"), "melee", "wind_release_vacuum_wave", "nara_shadow_possession", "nara_shadow_strangle", "scorch_extremely_steaming_murder", "wind_release_breakthrough", "fire_destroyer_flame"));
        addEnhancedClanBoss("han", "Han — Boiling Smoke Assassin",
                combatProfile(NpcCombatProfile.Style.HIT_AND_RUN, 0.36D, 4.0D, 9.0D, 3.5D, 48, 62, 26, 38),
                enhancedPhase(1, 1.0D, 1.0D, 1.0D, "han_edo.png", ShinobiNpcDojutsuVisual.NONE, NO_MOVES, "melee", "water_release_shark_bullet", "iburi_smoke_fist"),
                enhancedPhase(2, 0.70D, 0.92D, 0.96D, "han_edo.png", ShinobiNpcDojutsuVisual.NONE, NO_MOVES, "melee", "water_release_shark_bullet", "iburi_smoke_fist", "boil_skilled_mist"),
                enhancedPhase(3, 0.35D, 0.85D, 0.92D, "han_edo.png", ShinobiNpcDojutsuVisual.NONE, moves("boil_steam_explosion", "water_release_water_dragon"), "melee", "water_release_shark_bullet", "iburi_smoke_fist", "boil_skilled_mist", "boil_steam_explosion", "water_release_water_dragon"));
        // Mū and Shisui use dustProfile, which takes the same argument order as combatProfile.
        addEnhancedClanBoss("mu", "Mū — Particle-Fist Sentinel",
                dustProfile(NpcCombatProfile.Style.ARTILLERY, 0.31D, 13.0D, 20.0D, 9.0D, 20, 28, 22, 32),
                enhancedPhase(1, 1.0D, 1.0D, 1.0D, "mu_edo.png", ShinobiNpcDojutsuVisual.NONE, NO_MOVES, "melee", "earth_release_rock_armor", "dust_primitive_world_cube"),
                enhancedPhase(2, 0.70D, 0.92D, 0.96D, "mu_edo.png", ShinobiNpcDojutsuVisual.BYAKUGAN, NO_MOVES, "melee", "earth_release_rock_armor", "dust_primitive_world_cube", "hyuga_air_palm", "dust_primitive_world_cylinder"),
                enhancedPhase(3, 0.35D, 0.85D, 0.92D, "mu_edo.png", ShinobiNpcDojutsuVisual.BYAKUGAN, moves("dust_primitive_world_drill"), "melee", "earth_release_rock_armor", "dust_primitive_world_cube", "hyuga_air_palm", "dust_primitive_world_cylinder", "dust_primitive_world_drill"));
        addEnhancedClanBoss("shikaku", "Shikaku — Frozen Shadow Jailer",
                combatProfile(NpcCombatProfile.Style.CONTROLLER, 0.32D, 7.0D, 12.0D, 5.5D, 28, 38, 28, 40),
                enhancedPhase(1, 1.0D, 1.0D, 1.0D, "shikaku.png", ShinobiNpcDojutsuVisual.NONE, NO_MOVES, "melee", "nara_shadow_possession", "water_release_water_dragon"),
                enhancedPhase(2, 0.70D, 0.92D, 0.96D, "shikaku.png", ShinobiNpcDojutsuVisual.NONE, NO_MOVES, "melee", "nara_shadow_possession", "water_release_water_dragon", "nara_shadow_strangle", "ice_shattering_ice_spear"),
                enhancedPhase(3, 0.35D, 0.85D, 0.92D, "shikaku.png", ShinobiNpcDojutsuVisual.NONE, moves("ice_demonic_ice_mirrors", "ice_sword"), "melee", "nara_shadow_possession", "water_release_water_dragon", "nara_shadow_strangle", "ice_shattering_ice_spear", "ice_demonic_ice_mirrors", "ice_sword"));
        addEnhancedClanBoss("shino", "Shino — Corrosive Swarm Keeper",
                combatProfile(NpcCombatProfile.Style.ATTRITION, 0.33D, 10.0D, 15.0D, 7.0D, 22, 30, 24, 34),
                enhancedPhase(1, 1.0D, 1.0D, 1.0D, "shino.png", ShinobiNpcDojutsuVisual.NONE, NO_MOVES, "melee", "water_release_shark_bullet", "shino_aburame_kikaichu_sphere"),
                enhancedPhase(2, 0.70D, 0.92D, 0.96D, "shino.png", ShinobiNpcDojutsuVisual.NONE, NO_MOVES, "melee", "water_release_shark_bullet", "shino_aburame_kikaichu_sphere", "shino_aburame_chakra_drain_insect", "boil_skilled_mist"),
                enhancedPhase(3, 0.35D, 0.85D, 0.92D, "shino.png", ShinobiNpcDojutsuVisual.NONE, moves("boil_steam_explosion", "water_release_water_dragon"), "melee", "water_release_shark_bullet", "shino_aburame_kikaichu_sphere", "shino_aburame_chakra_drain_insect", "boil_skilled_mist", "boil_steam_explosion", "water_release_water_dragon"));
        addEnhancedClanBoss("kushina", "Kushina — Scorch-Chain Brawler",
                combatProfile(NpcCombatProfile.Style.BRAWLER, 0.36D, 3.0D, 8.0D, 3.0D, 62, 78, 38, 52),
                enhancedPhase(1, 1.0D, 1.0D, 1.0D, "kushina.png", ShinobiNpcDojutsuVisual.NONE, NO_MOVES, "melee", "red_hair_uzumaki_sealing_chains", "fire_phoenix_flower"),
                enhancedPhase(2, 0.70D, 0.92D, 0.96D, "kushina.png", ShinobiNpcDojutsuVisual.NONE, NO_MOVES, "melee", "red_hair_uzumaki_sealing_chains", "fire_phoenix_flower", "scorch_extremely_steaming_murder", "wind_release_vacuum_wave"),
                enhancedPhase(3, 0.35D, 0.85D, 0.92D, "kushina.png", ShinobiNpcDojutsuVisual.NONE, moves("naruto_uzumaki_rasengan", "wind_release_breakthrough"), "melee", "red_hair_uzumaki_sealing_chains", "fire_phoenix_flower", "scorch_extremely_steaming_murder", "wind_release_vacuum_wave", "naruto_uzumaki_rasengan", "wind_release_breakthrough"));
        // This profile is built from the builder directly instead of through combatProfile. It
        // needs separate melee and ranged windows, a hop cooldown and dustSpecialist(), and
        // combatProfile only takes four window ints.
        NpcCombatProfile sasukeProfile = NpcCombatProfile.builder(NpcCombatProfile.Style.ALTERNATING, 0.37D)
                .preferredRange(12.0D, 18.0D).retreatInside(6.0D).meleeWindow(40, 50).rangedWindow(80, 100).hopCooldown(24, 34).dustSpecialist()
                .build();
        addEnhancedClanBoss("sasuke", "Sasuke — Particle Stormblade", sasukeProfile,
                enhancedPhase(1, 1.0D, 1.0D, 1.0D, "sasukeshippuden.png", ShinobiNpcDojutsuVisual.BASE_SHARINGAN, NO_MOVES, "melee", "uchiha_sasuke_genjutsu", "sasuke_uchiha_chidori"),
                enhancedPhase(2, 0.70D, 0.92D, 0.96D, "sasukeshippuden.png", ShinobiNpcDojutsuVisual.BASE_SHARINGAN, NO_MOVES, "melee", "uchiha_sasuke_genjutsu", "sasuke_uchiha_chidori", "sasuke_uchiha_chidori_current", "sasuke_uchiha_chidori_spear", "dust_primitive_world_cube"),
                enhancedPhase(3, 0.35D, 0.85D, 0.92D, "sasukeshippuden.png", ShinobiNpcDojutsuVisual.SASUKE_MANGEKYO, moves("sasuke_uchiha_kirin", "dust_primitive_world_drill"), "melee", "uchiha_sasuke_genjutsu", "sasuke_uchiha_chidori", "sasuke_uchiha_chidori_current", "sasuke_uchiha_chidori_spear", "dust_primitive_world_cube", "sasuke_uchiha_kirin", "dust_primitive_world_drill"));
        addEnhancedClanBoss("zabuza", "Zabuza — Frozen Bone Lancer",
                combatProfile(NpcCombatProfile.Style.BRAWLER, 0.34D, 4.0D, 9.0D, 4.0D, 54, 68, 34, 48),
                enhancedPhase(1, 1.0D, 1.0D, 1.0D, "zabuza.png", ShinobiNpcDojutsuVisual.NONE, NO_MOVES, "melee", "ice_sword", "kaguya_finger_bullets"),
                enhancedPhase(2, 0.70D, 0.92D, 0.96D, "zabuza.png", ShinobiNpcDojutsuVisual.NONE, NO_MOVES, "melee", "ice_sword", "kaguya_finger_bullets", "ice_shattering_ice_spear"),
                enhancedPhase(3, 0.35D, 0.85D, 0.92D, "zabuza.png", ShinobiNpcDojutsuVisual.NONE, moves("ice_demonic_ice_mirrors"), "melee", "ice_sword", "kaguya_finger_bullets", "ice_shattering_ice_spear", "ice_demonic_ice_mirrors"));
        addEnhancedClanBoss("roshi", "Rōshi — Magma Shadow Strategist",
                combatProfile(NpcCombatProfile.Style.CONTROLLER, 0.31D, 9.0D, 15.0D, 6.0D, 30, 40, 30, 42),
                enhancedPhase(1, 1.0D, 1.0D, 1.0D, "roshi_edo.png", ShinobiNpcDojutsuVisual.NONE, NO_MOVES, "melee", "fire_great_fireball", "lava_release_quicklime_congealing"),
                enhancedPhase(2, 0.70D, 0.92D, 0.96D, "roshi_edo.png", ShinobiNpcDojutsuVisual.NONE, NO_MOVES, "melee", "fire_great_fireball", "lava_release_quicklime_congealing", "nara_shadow_possession", "lava_release_scorching_stream_rock"),
                enhancedPhase(3, 0.35D, 0.85D, 0.92D, "roshi_edo.png", ShinobiNpcDojutsuVisual.NONE, moves("nara_shadow_strangle", "fire_destroyer_flame"), "melee", "fire_great_fireball", "lava_release_quicklime_congealing", "nara_shadow_possession", "lava_release_scorching_stream_rock", "nara_shadow_strangle", "fire_destroyer_flame"));
        addEnhancedClanBoss("neji", "Neji — Boil Gentle-Fist Duelist",
                combatProfile(NpcCombatProfile.Style.DUELIST, 0.37D, 2.5D, 7.0D, 2.8D, 68, 84, 42, 56),
                enhancedPhase(1, 1.0D, 1.0D, 1.0D, "neji.png", ShinobiNpcDojutsuVisual.BYAKUGAN, NO_MOVES, "melee", "hyuga_air_palm"),
                enhancedPhase(2, 0.70D, 0.92D, 0.96D, "neji.png", ShinobiNpcDojutsuVisual.BYAKUGAN, NO_MOVES, "melee", "hyuga_air_palm", "boil_steam_explosion", "water_release_shark_bullet"),
                enhancedPhase(3, 0.35D, 0.85D, 0.92D, "neji.png", ShinobiNpcDojutsuVisual.BYAKUGAN, moves("boil_skilled_mist", "water_release_water_dragon"), "melee", "hyuga_air_palm", "boil_steam_explosion", "water_release_shark_bullet", "boil_skilled_mist", "water_release_water_dragon"));
        addEnhancedClanBoss("obito", "Obito — Scorch Smoke Phantom",
                combatProfile(NpcCombatProfile.Style.HIT_AND_RUN, 0.38D, 5.0D, 10.0D, 4.0D, 38, 50, 20, 30),
                enhancedPhase(1, 1.0D, 1.0D, 1.0D, "tobi.png", ShinobiNpcDojutsuVisual.NONE, NO_MOVES, "melee", "iburi_smoke_fist", "wind_release_vacuum_wave"),
                enhancedPhase(2, 0.70D, 0.92D, 0.96D, "tobi.png", ShinobiNpcDojutsuVisual.BASE_SHARINGAN, NO_MOVES, "melee", "iburi_smoke_fist", "wind_release_vacuum_wave", "scorch_extremely_steaming_murder"),
                enhancedPhase(3, 0.35D, 0.85D, 0.92D, "tobi.png", ShinobiNpcDojutsuVisual.BASE_SHARINGAN, moves("fire_great_fireball", "wind_release_breakthrough"), "melee", "iburi_smoke_fist", "wind_release_vacuum_wave", "scorch_extremely_steaming_murder", "fire_great_fireball", "wind_release_breakthrough"));
        addEnhancedClanBoss("shisui", "Shisui — Particle Crow Annihilator",
                dustProfile(NpcCombatProfile.Style.ARTILLERY, 0.36D, 13.0D, 20.0D, 10.0D, 18, 26, 18, 28),
                enhancedPhase(1, 1.0D, 1.0D, 1.0D, "shisui_uchiha.png", ShinobiNpcDojutsuVisual.BASE_SHARINGAN, NO_MOVES, "melee", "fire_great_fireball", "uchiha_itachi_crow_genjutsu"),
                enhancedPhase(2, 0.70D, 0.92D, 0.96D, "shisui_uchiha.png", ShinobiNpcDojutsuVisual.BASE_SHARINGAN, NO_MOVES, "melee", "fire_great_fireball", "uchiha_itachi_crow_genjutsu", "itachi_shackling_stakes", "dust_primitive_world_cube"),
                enhancedPhase(3, 0.35D, 0.85D, 0.92D, "shisui_uchiha.png", ShinobiNpcDojutsuVisual.BASE_SHARINGAN, moves("itachi_amatersu_fireball", "dust_primitive_world_cylinder"), "melee", "fire_great_fireball", "uchiha_itachi_crow_genjutsu", "itachi_shackling_stakes", "dust_primitive_world_cube", "itachi_amatersu_fireball", "dust_primitive_world_cylinder"));
        // From here on, bosses go through addProgressionEnhancedClanBoss. It takes a wave profile
        // and four string arrays before the phases. Here the first two arrays are empty and the
        // last two hold "hyuga"/"tenseigan" and "tenseigan_chakra_mode". Unlike the bosses above,
        // phase 1 already passes a non-empty moves(...) list.
        addProgressionEnhancedClanBoss("toneri", "Toneri — Tenseigan Rebirth Sovereign",
                enhancedClanWaveProfile(NpcCombatProfile.Style.ARTILLERY, 0.38D, 10.0D, 20.0D, 7.0D, 22, 32, 48, 66, 16, 24, 2.4D, false), NO_MOVES, NO_MOVES, new String[]{"hyuga", "tenseigan"}, new String[]{"tenseigan_chakra_mode"},
                enhancedPhase(1, 1.0D, 1.0D, 1.0D, "hizashi_edo.png", ShinobiNpcDojutsuVisual.BYAKUGAN, moves("hyuga_air_palm"), "melee", "hyuga_air_palm"),
                enhancedPhase(2, 0.70D, 0.92D, 0.96D, "hizashi_edo.png", ShinobiNpcDojutsuVisual.BYAKUGAN, moves("tenseigan_rebirth_barrage"), "melee", "hyuga_air_palm", "tenseigan_rebirth_barrage"),
                enhancedPhase(3, 0.35D, 0.85D, 0.92D, "hizashi_edo.png", ShinobiNpcDojutsuVisual.BYAKUGAN, moves("tenseigan_silver_wheel_rebirth", "tenseigan_golden_wheel_rebirth"), "melee", "hyuga_air_palm", "tenseigan_rebirth_barrage", "tenseigan_silver_wheel_rebirth", "tenseigan_golden_wheel_rebirth"));
        // enhancedClanWaveProfile takes two more ints, a double and a flag beyond combatProfile's
        // arguments. All four progression bosses pass false for the flag. The profile is held in a
        // local only so the registration call stays readable.
        NpcCombatProfile madaraProfile = enhancedClanWaveProfile(NpcCombatProfile.Style.ALTERNATING, 0.39D, 7.0D, 18.0D, 5.5D, 36, 48, 42, 58, 15, 23, 2.4D, false);
        // The same color value goes to both Susanoo phases, so changing it here changes both of
        // them together.
        int madaraSusanooColor = 6964968;
        // Phases 2 and 3 use enhancedSusanooPhase, which adds a SusanooType, a stage number and
        // the color after the eye visual. The stage rises from 2 in phase 2 to 4 in phase 3, while
        // phase 1 stays a plain phase.
        addProgressionEnhancedClanBoss("madara", "Madara — Eternal Susanoo Warlord", madaraProfile, new String[]{"fire", "lightning"}, NO_MOVES, new String[]{"uchiha", "uchiha_sasuke", "uchiha_susanoo", "uchiha_susanoo_weapon"}, NO_MOVES,
                enhancedPhase(1, 1.0D, 1.0D, 1.0D, "edo_madara.png", ShinobiNpcDojutsuVisual.BASE_SHARINGAN, moves("fire_destroyer_flame", "uchiha_sasuke_genjutsu"), "melee", "fire_phoenix_flower", "fire_great_fireball", "fire_destroyer_flame", "uchiha_sasuke_genjutsu"),
                enhancedSusanooPhase(2, 0.70D, 0.92D, 0.96D, "edo_madara.png", ShinobiNpcDojutsuVisual.SASUKE_MANGEKYO, SusanooType.MADARA, 2, madaraSusanooColor, moves("sasuke_uchiha_chidori_current"), "melee", "fire_phoenix_flower", "fire_great_fireball", "fire_destroyer_flame", "uchiha_sasuke_genjutsu", "sasuke_uchiha_chidori", "sasuke_uchiha_chidori_current"),
                enhancedSusanooPhase(3, 0.35D, 0.85D, 0.92D, "edo_madara.png", ShinobiNpcDojutsuVisual.SASUKE_MANGEKYO, SusanooType.MADARA, 4, madaraSusanooColor, moves("sasuke_uchiha_kirin", "sasuke_uchiha_flame_control", "susanoo_weapon_stage_4"), "melee", "fire_phoenix_flower", "fire_great_fireball", "fire_destroyer_flame", "uchiha_sasuke_genjutsu", "sasuke_uchiha_chidori", "sasuke_uchiha_chidori_current", "sasuke_uchiha_chidori_spear", "sasuke_uchiha_kirin", "sasuke_uchiha_flame_control", "susanoo_weapon_stage_4"));
        addProgressionEnhancedClanBoss("yamato", "Yamato — Wood Release Warden", enhancedClanWaveProfile(NpcCombatProfile.Style.CONTROLLER, 0.36D, 6.0D, 15.0D, 4.5D, 34, 46, 40, 56, 17, 26, 2.2D, false), new String[]{"water", "earth"}, NO_MOVES, new String[]{"senju", "senju_wood"}, NO_MOVES,
                enhancedPhase(1, 1.0D, 1.0D, 1.0D, "yamato.png", ShinobiNpcDojutsuVisual.NONE, moves("wood_arm_extension"), "melee", "water_release_shark_bullet", "earth_release_earth_spikes", "wood_arm_extension"),
                enhancedPhase(2, 0.70D, 0.92D, 0.96D, "yamato.png", ShinobiNpcDojutsuVisual.NONE, moves("water_release_water_dragon"), "melee", "water_release_shark_bullet", "earth_release_earth_spikes", "wood_arm_extension", "water_release_water_dragon"),
                enhancedPhase(3, 0.35D, 0.85D, 0.92D, "yamato.png", ShinobiNpcDojutsuVisual.NONE, moves("wood_arm_extension", "earth_release_rock_armor"), "melee", "water_release_shark_bullet", "earth_release_earth_spikes", "wood_arm_extension", "water_release_water_dragon", "earth_release_rock_armor"));
        // Phase 3 adds "fire_phoenix_flower" and "fire_great_fireball" to the pool without naming
        // them in moves(...). Not every new pool entry passes through moves().
        addProgressionEnhancedClanBoss("tsuchigumo", "Tsuchigumo — Heaven-and-Earth Seal Master", enhancedClanWaveProfile(NpcCombatProfile.Style.CONTROLLER, 0.37D, 7.0D, 17.0D, 5.5D, 28, 40, 44, 60, 16, 25, 2.4D, false), new String[]{"wind", "fire"}, NO_MOVES, new String[]{"tsuchigumo"}, NO_MOVES,
                enhancedPhase(1, 1.0D, 1.0D, 1.0D, "rain_clan_leader.png", ShinobiNpcDojutsuVisual.NONE, moves("tsuchigumo_fury"), "melee", "wind_release_vacuum_wave", "tsuchigumo_fury"),
                enhancedPhase(2, 0.70D, 0.92D, 0.96D, "rain_clan_leader.png", ShinobiNpcDojutsuVisual.NONE, moves("tsuchigumo_creation_of_heaven_and_earth", "wind_release_breakthrough"), "melee", "wind_release_vacuum_wave", "tsuchigumo_fury", "wind_release_breakthrough", "tsuchigumo_creation_of_heaven_and_earth"),
                enhancedPhase(3, 0.35D, 0.85D, 0.92D, "rain_clan_leader.png", ShinobiNpcDojutsuVisual.NONE, moves("tsuchigumo_creation_of_heaven_and_earth", "fire_destroyer_flame"), "melee", "wind_release_vacuum_wave", "tsuchigumo_fury", "wind_release_breakthrough", "tsuchigumo_creation_of_heaven_and_earth", "fire_phoenix_flower", "fire_great_fireball", "fire_destroyer_flame"));
    }

}
