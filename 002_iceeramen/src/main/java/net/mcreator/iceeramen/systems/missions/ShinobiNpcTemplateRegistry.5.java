package net.mcreator.iceeramen.systems.missions;

import java.util.List;
import net.mcreator.iceeramen.systems.bosses.EnhancedClanWaveDefinition;

public final class ShinobiNpcTemplateRegistry {
	/**
	 * Snapshot of the nature pool, taken once when the class loads. The nature templates below
	 * index it by position, 0 to 4. The pool must have at least five entries, in the order that
	 * matches their display names and loadouts. A shorter pool throws
	 * ArrayIndexOutOfBoundsException during registration.
	 */
	private static final String[] ENHANCED_CLAN_WAVE_NATURE_TEMPLATE_IDS = EnhancedClanWaveDefinition.naturePool().toArray(new String[0]);
	/**
	 * One shared empty array stands for "no moves" wherever a moves argument is left empty.
	 */
	private static final String[] NO_MOVES = new String[0];

	/**
	 * Every Stormsteel template sets weight 0.0 and three phases whose second argument steps down
	 * 1.0, 0.7, 0.35. Each phase's trailing list holds the previous phase's list, and the
	 * moves(...) entries of that phase are always among its own trailing list. Keep both rules
	 * when adding a template or a phase.
	 */
	private static void addStormsteelDefenderTemplates() {
		// The fallback uses a literal id, not STORMSTEEL_DEFENDER_TEMPLATE_IDS. It has no nature
		// and only "melee" in every phase, with NO_MOVES in all three.
		add(ShinobiNpcTemplate.builder(
				"stormsteel_rain_safe_fallback",
				"Stormsteel Rain Reserve",
				ShinobiRankTier.C,
				skin("rain_shinobi.png")
		).archetype("stormsteel_safe_fallback")
				.village("rain")
				.loadout("melee")
				.progressionStat("chakra", 25)
				.stats(58.0, 5.4, 0.31)
				.weight(0.0)
				.combatProfile(stormsteelProfile(NpcCombatProfile.Style.BALANCED, 0.31, 3.0, 8.0, 2.5, 34, 48, 28, 42, 30, 44, 1.55, false))
				.combatPhases(
						enhancedPhase(1, 1.0, 1.0, 1.0, "rain_shinobi.png", ShinobiNpcDojutsuVisual.NONE, NO_MOVES, "melee"),
						enhancedPhase(2, 0.7, 0.95, 0.97, "rain_shinobi.png", ShinobiNpcDojutsuVisual.NONE, NO_MOVES, "melee"),
						enhancedPhase(3, 0.35, 0.9, 0.94, "rain_shinobi.png", ShinobiNpcDojutsuVisual.NONE, NO_MOVES, "melee")
				)
				.storyBoss()
				.build());

		// STORMSTEEL_DEFENDER_TEMPLATE_IDS is read at indexes 0 to 6, so it needs at least seven
		// entries. The tiers run C, B, A, A, S, S, S in index order. Reordering the id array pairs
		// ids with other templates.
		add(ShinobiNpcTemplate.builder(
				STORMSTEEL_DEFENDER_TEMPLATE_IDS[0],
				"Stormsteel Rain Sentry",
				ShinobiRankTier.C,
				skin("rain_shinobi.png")
		).archetype("stormsteel_nature_guard")
				.village("rain")
				.nature("water")
				.loadout(
						"melee",
						"water_release_shark_bullet",
						"water_release_water_dragon"
				)
				.progressionStat("chakra", 25)
				.stats(58.0, 5.4, 0.31)
				.weight(0.0)
				.combatProfile(stormsteelProfile(NpcCombatProfile.Style.BALANCED, 0.31, 4.0, 12.0, 3.0, 42, 58, 30, 44, 34, 48, 1.55, false))
				.combatPhases(
						enhancedPhase(1, 1.0, 1.0, 1.0, "rain_shinobi.png", ShinobiNpcDojutsuVisual.NONE, moves("water_release_shark_bullet"), "melee", "water_release_shark_bullet"),
						enhancedPhase(2, 0.7, 0.95, 0.97, "rain_shinobi.png", ShinobiNpcDojutsuVisual.NONE, moves("water_release_water_dragon"), "melee", "water_release_shark_bullet", "water_release_water_dragon"),
						enhancedPhase(3, 0.35, 0.9, 0.94, "rain_shinobi.png", ShinobiNpcDojutsuVisual.NONE, moves("water_release_water_dragon"), "melee", "water_release_shark_bullet", "water_release_water_dragon")
				)
				.storyBoss()
				.build());

		// Phase 2 adds two moves at once here. The later phases' trailing lists grow one tier of
		// jutsu at a time.
		add(ShinobiNpcTemplate.builder(
				STORMSTEEL_DEFENDER_TEMPLATE_IDS[1],
				"Stormsteel Tempest Guard",
				ShinobiRankTier.B,
				skin("rain_shinobi.png")
		).archetype("stormsteel_elemental_guard")
				.village("rain")
				.nature("water", "wind", "lightning")
				.loadout(
						"melee",
						"water_release_shark_bullet",
						"wind_release_vacuum_wave",
						"lightning_release_lightning_ball",
						"water_release_water_dragon",
						"wind_release_breakthrough",
						"lightning_release_static_force"
				)
				.progressionStat("chakra", 40)
				.stats(84.0, 6.8, 0.34)
				.weight(0.0)
				.combatProfile(stormsteelProfile(NpcCombatProfile.Style.ALTERNATING, 0.34, 6.0, 15.0, 4.5, 34, 48, 28, 42, 28, 42, 1.7, false))
				.combatPhases(
						enhancedPhase(1, 1.0, 1.0, 1.0, "rain_shinobi.png", ShinobiNpcDojutsuVisual.NONE, moves("lightning_release_lightning_ball"), "melee", "water_release_shark_bullet", "wind_release_vacuum_wave", "lightning_release_lightning_ball"),
						enhancedPhase(2, 0.7, 0.92, 0.96, "rain_shinobi.png", ShinobiNpcDojutsuVisual.NONE, moves("water_release_water_dragon", "wind_release_breakthrough"), "melee", "water_release_shark_bullet", "wind_release_vacuum_wave", "lightning_release_lightning_ball", "water_release_water_dragon", "wind_release_breakthrough"),
						enhancedPhase(3, 0.35, 0.85, 0.92, "rain_shinobi.png", ShinobiNpcDojutsuVisual.NONE, moves("lightning_release_static_force"), "melee", "water_release_shark_bullet", "wind_release_vacuum_wave", "lightning_release_lightning_ball", "water_release_water_dragon", "wind_release_breakthrough", "lightning_release_static_force")
				)
				.storyBoss()
				.build());

		add(ShinobiNpcTemplate.builder(
				STORMSTEEL_DEFENDER_TEMPLATE_IDS[2],
				"Stormsteel Shadow Tactician",
				ShinobiRankTier.A,
				skin("rain_clan_leader.png")
		).archetype("stormsteel_clan_tactician")
				.village("rain")
				.nature("water")
				.clan("nara")
				.loadout(
						"melee",
						"nara_shadow_possession",
						"water_release_shark_bullet",
						"nara_shadow_strangle",
						"water_release_water_dragon"
				)
				.progressionStat("genjutsu", 60)
				.progressionStat("chakra", 45)
				.stats(118.0, 7.5, 0.32)
				.weight(0.0)
				.combatProfile(stormsteelProfile(NpcCombatProfile.Style.CONTROLLER, 0.32, 7.0, 14.0, 5.0, 32, 44, 28, 40, 30, 44, 1.9, false))
				.combatPhases(
						enhancedPhase(1, 1.0, 1.0, 1.0, "rain_clan_leader.png", ShinobiNpcDojutsuVisual.NONE, moves("nara_shadow_possession"), "melee", "nara_shadow_possession", "water_release_shark_bullet"),
						enhancedPhase(2, 0.7, 0.92, 0.96, "rain_clan_leader.png", ShinobiNpcDojutsuVisual.NONE, moves("nara_shadow_strangle"), "melee", "nara_shadow_possession", "water_release_shark_bullet", "nara_shadow_strangle"),
						enhancedPhase(3, 0.35, 0.85, 0.92, "rain_clan_leader.png", ShinobiNpcDojutsuVisual.NONE, moves("water_release_water_dragon"), "melee", "nara_shadow_possession", "water_release_shark_bullet", "nara_shadow_strangle", "water_release_water_dragon")
				)
				.storyBoss()
				.build());

		// The phase 2 list adds three loadout entries at once (water dragon, destroyer flame,
		// skilled mist). Only "boil_steam_explosion" is left for phase 3.
		add(ShinobiNpcTemplate.builder(
				STORMSTEEL_DEFENDER_TEMPLATE_IDS[3],
				"Stormsteel Boil Warden",
				ShinobiRankTier.A,
				skin("hanzo.png")
		).archetype("stormsteel_kg_boilstorm")
				.village("rain")
				.nature("fire", "water")
				.kg("boil")
				.loadout(
						"melee",
						"fire_phoenix_flower",
						"water_release_shark_bullet",
						"fire_great_fireball",
						"water_release_water_dragon",
						"fire_destroyer_flame",
						"boil_skilled_mist",
						"boil_steam_explosion"
				)
				.progressionStat("chakra", 65)
				.stats(152.0, 8.4, 0.33)
				.weight(0.0)
				.combatProfile(stormsteelProfile(NpcCombatProfile.Style.ATTRITION, 0.33, 7.0, 15.0, 5.0, 38, 52, 28, 42, 30, 44, 2.0, false))
				.combatPhases(
						enhancedPhase(1, 1.0, 1.0, 1.0, "hanzo.png", ShinobiNpcDojutsuVisual.NONE, moves("fire_great_fireball"), "melee", "fire_phoenix_flower", "water_release_shark_bullet", "fire_great_fireball"),
						enhancedPhase(2, 0.7, 0.92, 0.96, "hanzo.png", ShinobiNpcDojutsuVisual.NONE, moves("boil_skilled_mist"), "melee", "fire_phoenix_flower", "water_release_shark_bullet", "fire_great_fireball", "water_release_water_dragon", "fire_destroyer_flame", "boil_skilled_mist"),
						enhancedPhase(3, 0.35, 0.85, 0.92, "hanzo.png", ShinobiNpcDojutsuVisual.NONE, moves("boil_steam_explosion"), "melee", "fire_phoenix_flower", "water_release_shark_bullet", "fire_great_fireball", "water_release_water_dragon", "fire_destroyer_flame", "boil_skilled_mist", "boil_steam_explosion")
				)
				.storyBoss()
				.build());

		add(ShinobiNpcTemplate.builder(
				STORMSTEEL_DEFENDER_TEMPLATE_IDS[4],
				"Stormsteel Ice Vanguard",
				ShinobiRankTier.S,
				skin("painpreta.png")
		).archetype("stormsteel_kg_ice_elite")
				.village("rain")
				.nature("water", "wind")
				.kg("ice")
				.loadout(
						"melee",
						"water_release_shark_bullet",
						"wind_release_vacuum_wave",
						"water_release_water_dragon",
						"wind_release_breakthrough",
						"ice_shattering_ice_spear",
						"ice_sword",
						"ice_demonic_ice_mirrors"
				)
				.progressionStat("chakra", 80)
				.stats(205.0, 9.2, 0.36)
				.weight(0.0)
				.combatProfile(stormsteelProfile(NpcCombatProfile.Style.KITER, 0.36, 9.0, 15.0, 6.0, 28, 38, 48, 64, 22, 34, 2.15, false))
				.combatPhases(
						enhancedPhase(1, 1.0, 1.0, 1.0, "painpreta.png", ShinobiNpcDojutsuVisual.NONE, moves("water_release_water_dragon"), "melee", "water_release_shark_bullet", "wind_release_vacuum_wave", "water_release_water_dragon", "wind_release_breakthrough"),
						enhancedPhase(2, 0.7, 0.92, 0.96, "painpreta.png", ShinobiNpcDojutsuVisual.NONE, moves("ice_shattering_ice_spear"), "melee", "water_release_shark_bullet", "wind_release_vacuum_wave", "water_release_water_dragon", "wind_release_breakthrough", "ice_shattering_ice_spear"),
						enhancedPhase(3, 0.35, 0.85, 0.92, "painpreta.png", ShinobiNpcDojutsuVisual.NONE, moves("ice_sword", "ice_demonic_ice_mirrors"), "melee", "water_release_shark_bullet", "wind_release_vacuum_wave", "water_release_water_dragon", "wind_release_breakthrough", "ice_shattering_ice_spear", "ice_sword", "ice_demonic_ice_mirrors")
				)
				.storyBoss()
				.build());

		add(ShinobiNpcTemplate.builder(
				STORMSTEEL_DEFENDER_TEMPLATE_IDS[5],
				"Stormsteel Sage Sentinel",
				ShinobiRankTier.S,
				skin("great_toad_sage.png")
		).archetype("stormsteel_sage_guard")
				.village("rain")
				.nature("water")
				.mode("sage_imperfect_toad")
				.loadout("melee", "water_release_shark_bullet", "water_release_water_dragon", "sage_art_frog_call")
				.progressionStat("chakra", 90)
				.progressionStat("genjutsu", 75)
				.stats(265.0, 10.0, 0.35)
				.weight(0.0)
				.combatProfile(stormsteelProfile(NpcCombatProfile.Style.CONTROLLER, 0.35, 6.0, 12.0, 4.0, 30, 42, 44, 60, 24, 36, 2.25, false))
				.combatPhases(
						enhancedPhase(1, 1.0, 1.0, 1.0, "great_toad_sage.png", ShinobiNpcDojutsuVisual.NONE, moves("water_release_shark_bullet"), "melee", "water_release_shark_bullet"),
						enhancedPhase(2, 0.7, 0.92, 0.96, "great_toad_sage.png", ShinobiNpcDojutsuVisual.NONE, moves("water_release_water_dragon"), "melee", "water_release_shark_bullet", "water_release_water_dragon"),
						enhancedPhase(3, 0.35, 0.85, 0.92, "great_toad_sage.png", ShinobiNpcDojutsuVisual.NONE, moves("sage_art_frog_call"), "melee", "water_release_shark_bullet", "water_release_water_dragon", "sage_art_frog_call")
				)
				.storyBoss()
				.build());

		// Only this template passes true for dustSpecialist, sets scales and sets a bossBar. Its
		// phase 3 trailing list equals the full loadout.
		add(ShinobiNpcTemplate.builder(
				STORMSTEEL_DEFENDER_TEMPLATE_IDS[6],
				"Stormsteel Particle Commander",
				ShinobiRankTier.S,
				skin("rain_clan_leader.png")
		).archetype("stormsteel_boss_dust_commander")
				.village("rain")
				.nature("fire", "wind", "earth")
				.kg("dust")
				.loadout(
						"melee",
						"fire_phoenix_flower",
						"wind_release_vacuum_wave",
						"earth_release_earth_spikes",
						"fire_great_fireball",
						"wind_release_breakthrough",
						"earth_release_rock_armor",
						"fire_destroyer_flame",
						"dust_primitive_world_cylinder",
						"dust_primitive_world_cube",
						"dust_primitive_world_drill"
				)
				.progressionStat("chakra", 100)
				.stats(520.0, 11.5, 0.34)
				.weight(0.0)
				.combatProfile(stormsteelProfile(NpcCombatProfile.Style.ARTILLERY, 0.34, 13.0, 20.0, 9.0, 20, 28, 66, 86, 22, 32, 2.4, true))
				.combatPhases(
						enhancedPhase(1, 1.0, 1.0, 1.0, "rain_clan_leader.png", ShinobiNpcDojutsuVisual.NONE, moves("earth_release_earth_spikes"), "melee", "fire_phoenix_flower", "wind_release_vacuum_wave", "earth_release_earth_spikes", "fire_great_fireball"),
						enhancedPhase(2, 0.7, 0.92, 0.96, "rain_clan_leader.png", ShinobiNpcDojutsuVisual.NONE, moves("dust_primitive_world_cylinder"), "melee", "fire_phoenix_flower", "wind_release_vacuum_wave", "earth_release_earth_spikes", "fire_great_fireball", "wind_release_breakthrough", "earth_release_rock_armor", "fire_destroyer_flame", "dust_primitive_world_cylinder"),
						enhancedPhase(3, 0.35, 0.85, 0.92, "rain_clan_leader.png", ShinobiNpcDojutsuVisual.NONE, moves("dust_primitive_world_cube", "dust_primitive_world_drill"), "melee", "fire_phoenix_flower", "wind_release_vacuum_wave", "earth_release_earth_spikes", "fire_great_fireball", "wind_release_breakthrough", "earth_release_rock_armor", "fire_destroyer_flame", "dust_primitive_world_cylinder", "dust_primitive_world_cube", "dust_primitive_world_drill")
				)
				.scales(1.35F, 1.2F)
				.storyBoss()
				.bossBar("Stormsteel Particle Commander")
				.build());
	}

	/**
	 * Thin adapter from positional arguments to NpcCombatProfile.Builder. Each min/max pair goes
	 * to the builder in the same order, so swapping two neighbouring int arguments at a call site
	 * compiles but changes the profile silently.
	 */
	private static NpcCombatProfile stormsteelProfile(
			NpcCombatProfile.Style style,
			double speed,
			double preferredMin,
			double preferredMax,
			double retreatInside,
			int meleeMin,
			int meleeMax,
			int rangedMin,
			int rangedMax,
			int hopMin,
			int hopMax,
			double signatureWeight,
			boolean dustSpecialist
	) {
		NpcCombatProfile.Builder builder = NpcCombatProfile.builder(style, speed)
				.preferredRange(preferredMin, preferredMax)
				.retreatInside(retreatInside)
				.meleeWindow(meleeMin, meleeMax)
				.rangedWindow(rangedMin, rangedMax)
				.hopCooldown(hopMin, hopMax)
				.signatureMoveWeightMultiplier(signatureWeight);
		// The builder only ever turns dust specialisation on. Passing false leaves the builder's
		// own default.
		if (dustSpecialist)
			builder.dustSpecialist();
		return builder.build();
	}

	/**
	 * A null candidate returns false at once. Null entries in values never match, because
	 * candidate.equals(null) is false. A null values array throws NullPointerException.
	 */
	private static boolean contains(String[] values, String candidate) {
		if (candidate == null)
			return false;
		for (String value : values) {
			if (candidate.equals(value))
				return true;
		}
		return false;
	}

	/**
	 * copyOf is taken first, so later writes to the caller's array don't show through
	 * Arrays.asList. The unmodifiable wrapper makes add, set and remove throw
	 * UnsupportedOperationException.
	 */
	private static List<String> immutableIdList(String[] values) {
		return java.util.Collections.unmodifiableList(java.util.Arrays.asList(java.util.Arrays.copyOf(values, values.length)));
	}

	/**
	 * Keeps source order and does not drop duplicates. The destination must be a mutable list, or
	 * addAll throws.
	 */
	private static void appendIds(List<String> destination, String[] source) {
		destination.addAll(java.util.Arrays.asList(source));
	}

	/**
	 * The keeper is registered before the nature, kekkei genkai, clan, elite and bodyguard groups.
	 * Anything that depends on registration order sees it first.
	 */
	private static void addEnhancedClanWaveTemplates() {
		// The keeper uses a literal id. It carries the fire nature but only "melee" and
		// "fire_phoenix_flower" in its trailing list.
		addEnhancedClanWaveTemplate(
				"enhanced_clan_wave_keeper",
				"Clan Trial Keeper",
				ShinobiRankTier.A,
				"grassshinobisarmored.png",
				enhancedClanWaveProfile(NpcCombatProfile.Style.BALANCED, 0.34, 6.0, 13.0, 4.5, 34, 46, 34, 48, 22, 32, 1.6, false),
				0,
				ShinobiNpcDojutsuVisual.NONE,
				new String[]{"fire"},
				NO_MOVES,
				NO_MOVES,
				NO_MOVES,
				moves("fire_phoenix_flower"),
				"melee",
				"fire_phoenix_flower"
		);
		addEnhancedClanWaveNatureTemplates();
		addEnhancedClanWaveKgTemplates();
		addEnhancedClanWaveClanTemplates();
		addEnhancedClanWaveEliteTemplates();
		addEnhancedClanWaveBodyguardTemplates();
	}

	/**
	 * Fixed position order: fire, water, earth, lightning, wind. All five are tier A, pass 0 and
	 * ShinobiNpcDojutsuVisual.NONE, and leave the first three move arguments as NO_MOVES.
	 */
	private static void addEnhancedClanWaveNatureTemplates() {
		// Here the moves(...) argument names two entries. Both of them, plus
		// "fire_phoenix_flower", appear in the trailing list.
		addEnhancedClanWaveTemplate(
				ENHANCED_CLAN_WAVE_NATURE_TEMPLATE_IDS[0],
				"Fire Release Keeper",
				ShinobiRankTier.A,
				"leaf1.png",
				enhancedClanWaveProfile(NpcCombatProfile.Style.ARTILLERY, 0.35, 9.0, 18.0, 6.0, 24, 34, 42, 58, 20, 29, 1.8, false),
				0,
				ShinobiNpcDojutsuVisual.NONE,
				new String[]{"fire"},
				NO_MOVES,
				NO_MOVES,
				NO_MOVES,
				moves("fire_great_fireball", "fire_destroyer_flame"),
				"melee",
				"fire_phoenix_flower",
				"fire_great_fireball",
				"fire_destroyer_flame"
		);
		addEnhancedClanWaveTemplate(
				ENHANCED_CLAN_WAVE_NATURE_TEMPLATE_IDS[1],
				"Water Release Keeper",
				ShinobiRankTier.A,
				"mist1.png",
				enhancedClanWaveProfile(NpcCombatProfile.Style.KITER, 0.36, 8.0, 17.0, 6.0, 24, 34, 44, 60, 18, 27, 1.8, false),
				0,
				ShinobiNpcDojutsuVisual.NONE,
				new String[]{"water"},
				NO_MOVES,
				NO_MOVES,
				NO_MOVES,
				moves("water_release_water_dragon"),
				"melee",
				"water_release_shark_bullet",
				"water_release_water_dragon"
		);
		addEnhancedClanWaveTemplate(
				ENHANCED_CLAN_WAVE_NATURE_TEMPLATE_IDS[2],
				"Earth Release Keeper",
				ShinobiRankTier.A,
				"stone1.png",
				enhancedClanWaveProfile(NpcCombatProfile.Style.JUGGERNAUT, 0.33, 5.0, 12.0, 4.0, 46, 60, 30, 44, 24, 34, 1.7, false),
				0,
				ShinobiNpcDojutsuVisual.NONE,
				new String[]{"earth"},
				NO_MOVES,
				NO_MOVES,
				NO_MOVES,
				moves("earth_release_earth_spikes"),
				"melee",
				"earth_release_earth_spikes",
				"earth_release_rock_armor"
		);
		addEnhancedClanWaveTemplate(
				ENHANCED_CLAN_WAVE_NATURE_TEMPLATE_IDS[3],
				"Lightning Release Keeper",
				ShinobiRankTier.A,
				"cloud1.png",
				enhancedClanWaveProfile(NpcCombatProfile.Style.HIT_AND_RUN, 0.38, 6.0, 14.0, 4.5, 30, 42, 36, 50, 16, 24, 1.9, false),
				0,
				ShinobiNpcDojutsuVisual.NONE,
				new String[]{"lightning"},
				NO_MOVES,
				NO_MOVES,
				NO_MOVES,
				moves("lightning_release_static_force"),
				"melee",
				"lightning_release_lightning_ball",
				"lightning_release_static_force"
		);
		addEnhancedClanWaveTemplate(
				ENHANCED_CLAN_WAVE_NATURE_TEMPLATE_IDS[4],
				"Wind Release Keeper",
				ShinobiRankTier.A,
				"sand_shinobi.png",
				enhancedClanWaveProfile(NpcCombatProfile.Style.KITER, 0.37, 8.0, 18.0, 6.0, 26, 36, 42, 58, 17, 26, 1.9, false),
				0,
				ShinobiNpcDojutsuVisual.NONE,
				new String[]{"wind"},
				NO_MOVES,
				NO_MOVES,
				NO_MOVES,
				moves("wind_release_breakthrough"),
				"melee",
				"wind_release_vacuum_wave",
				"wind_release_breakthrough"
		);
	}

}
