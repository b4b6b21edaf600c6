/*
 * Builds twenty-five ShinobiNpcTemplate objects and passes each one to a consumer supplied by the
 * caller. register runs the leaf, sand, waterfall and sound-and-side groups in that fixed order,
 * so the consumer receives templates in the same order as templateIds lists them. Most entries
 * start from story(), which marks the template as a story boss, turns off spawning and adds a boss
 * bar. SUNA_ASSASSIN and GATO_THUG call the builder directly, so they get no boss flag and no bar;
 * they are still inactive and have weight zero. skin() turns a bare file name into a texture path
 * and rejects blank names. PENDING_SKINS supplies the file names for five of the entries.
 */
package net.mcreator.iceeramen.systems.missions.storytemplates;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.mcreator.iceeramen.systems.missions.NpcCombatProfile;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcDojutsuVisual;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplate;
import net.mcreator.iceeramen.systems.missions.ShinobiRankTier;

/**
 * Story templates for the leaf, sand and waterfall villages plus sound and side characters.
 */
public final class LaunchStoryTemplatesLeafSand {
	/**
	 * Texture folder placed in front of every file name by skin(). It ends in a slash, so callers
	 * pass only the bare file name.
	 */
	private static final String SKIN_ROOT = "textures/entity/shinobi_imported/";

	/**
	 * Template ids. Each constant is used in register and in TEMPLATE_IDS, and some are also used
	 * as keys in PENDING_SKINS, so a rename reaches all of these places.
	 */
	public static final String HINATA = "story_hinata";
	public static final String KIBA = "story_kiba";
	public static final String SHINO = "story_shino";
	public static final String ROCK_LEE = "story_rock_lee";
	public static final String TENTEN = "story_tenten";
	public static final String SAKURA = "story_sakura";
	public static final String HIRUZEN = "story_hiruzen";
	public static final String OROCHIMARU = "story_orochimaru";
	public static final String GAARA = "story_gaara";
	public static final String TEMARI = "story_temari";
	public static final String CHIYO = "story_chiyo";
	public static final String RASA = "story_rasa";
	public static final String YASHAMARU = "story_yashamaru";
	public static final String SUNA_ASSASSIN = "story_suna_assassin";
	public static final String SHIBUKI = "story_shibuki";
	public static final String SUIEN = "story_suien";
	public static final String FU = "story_fu";
	public static final String KIMIMARO = "story_kimimaro";
	public static final String GOZU = "story_gozu";
	public static final String MEIZU = "story_meizu";
	public static final String GATO_THUG = "story_gato_thug";
	public static final String ZORI = "story_zori";
	public static final String WARAJI = "story_waraji";
	public static final String LANTERN_MASTER = "story_lantern_master";
	public static final String BINGO_ROGUE = "story_bingo_rogue";

	/**
	 * Skin file names for some story templates, keyed by template id.
	 */
	public static final Map<String, String> PENDING_SKINS;

	static {
		// LinkedHashMap keeps insertion order, so iterating PENDING_SKINS always yields the same
		// order. Wrapping it as unmodifiable at the end stops callers from changing the public
		// map.
		Map<String, String> pending = new LinkedHashMap<>();
		pending.put(SHIBUKI, "shibuki.png");
		pending.put(SUIEN, "suien.png");
		pending.put(LANTERN_MASTER, "lantern_master.png");
		pending.put(ZORI, "zori.png");
		pending.put(WARAJI, "waraji.png");
		PENDING_SKINS = Collections.unmodifiableMap(pending);
	}

	/**
	 * The order matches the order of the add calls in register, but nothing ties the two together.
	 * A new template needs an entry both here and in one of the add methods.
	 */
	private static final List<String> TEMPLATE_IDS = Collections.unmodifiableList(Arrays.asList(
			HINATA, KIBA, SHINO, ROCK_LEE, TENTEN, SAKURA, HIRUZEN, OROCHIMARU,
			GAARA, TEMARI, CHIYO, RASA, YASHAMARU, SUNA_ASSASSIN,
			SHIBUKI, SUIEN, FU,
			KIMIMARO, GOZU, MEIZU, GATO_THUG, ZORI, WARAJI, LANTERN_MASTER, BINGO_ROGUE));

	private LaunchStoryTemplatesLeafSand() {
	}

	/**
	 * Returns the same unmodifiable list on every call.
	 */
	public static List<String> templateIds() {
		return TEMPLATE_IDS;
	}

	/**
	 * Every call builds new template objects and invokes the consumer twenty-five times. If skin()
	 * throws partway through, the templates built before that point have already been handed to
	 * the consumer.
	 */
	public static void register(Consumer<ShinobiNpcTemplate> add) {
		addLeaf(add);
		addSand(add);
		addWaterfall(add);
		addSoundAndSide(add);
	}

	private static void addLeaf(Consumer<ShinobiNpcTemplate> add) {
		// In every entry, the speed argument of the combat profile repeats the third stats value
		// (0.32 here), so the two must be changed together. Hinata's profile is a duelist that
		// prefers a range of 2 to 6 and retreats inside 2.
		add.accept(story(HINATA, "Hinata Hyuga", ShinobiRankTier.C, "hinata.png")
				.archetype("story_gentle_fist").village("leaf").clan("hyuga")
				.loadout("melee", "hyuga_air_palm")
				.dojutsuVisual(ShinobiNpcDojutsuVisual.BYAKUGAN).stats(96.0D, 6.2D, 0.32D)
				.combatProfile(profile(NpcCombatProfile.Style.DUELIST, 0.32D, 2.0D, 6.0D, 2.0D))
				.build());
		add.accept(story(KIBA, "Kiba Inuzuka", ShinobiRankTier.C, "kiba.png")
				.archetype("story_inuzuka_tracker").village("leaf")
				.loadout("melee", "npc_four_legs", "npc_fang_over_fang", "npc_beast_human_clone", "npc_smoke_bomb")
				.stats(108.0D, 6.5D, 0.36D)
				.combatProfile(profile(NpcCombatProfile.Style.HIT_AND_RUN, 0.36D, 3.0D, 12.0D, 2.5D))
				.build());
		add.accept(story(SHINO, "Shino Aburame", ShinobiRankTier.C, "shino.png")
				.archetype("story_aburame_hive").village("leaf").clan("aburame")
				.loadout("melee", "shino_aburame_kikaichu_sphere", "shino_aburame_chakra_drain_insect")
				.stats(100.0D, 6.0D, 0.30D)
				.combatProfile(profile(NpcCombatProfile.Style.ATTRITION, 0.30D, 4.0D, 12.0D, 3.0D))
				.build());
		// Uses the full profile builder instead of profile() because profile() cannot set the
		// melee window, hop cooldown or signature-move multiplier. retreatInside 0 together with a
		// preferred range of 1 to 3 keeps this brawler in close.
		add.accept(story(ROCK_LEE, "Rock Lee", ShinobiRankTier.C, "rocklee.png")
				.archetype("story_strong_fist").village("leaf")
				.loadout("melee", "npc_leaf_hurricane", "npc_weights_off", "npc_front_lotus", "npc_reverse_lotus")
				.stats(120.0D, 7.2D, 0.36D)
				.combatProfile(NpcCombatProfile.builder(NpcCombatProfile.Style.BRAWLER, 0.36D)
						.preferredRange(1.0D, 3.0D).retreatInside(0.0D)
						.meleeWindow(22, 40).hopCooldown(26, 44)
						.signatureMoveWeightMultiplier(2.5D).build())
				.build());
		// An artillery style with a preferred range of 8 to 16 keeps Tenten the farthest out among
		// the leaf entries.
		add.accept(story(TENTEN, "Tenten", ShinobiRankTier.C, "tenten_part1.png")
				.archetype("story_weapon_specialist").village("leaf")
				.loadout("melee", "npc_weapon_scroll", "npc_twin_rising_dragons", "npc_explosive_tag")
				.stats(84.0D, 6.0D, 0.31D)
				.combatProfile(profile(NpcCombatProfile.Style.ARTILLERY, 0.31D, 8.0D, 16.0D, 5.0D))
				.build());
		add.accept(story(SAKURA, "Sakura Haruno", ShinobiRankTier.C, "sakura_kid.png")
				.archetype("story_chakra_control_genin").village("leaf")
				.loadout("melee").stats(84.0D, 5.4D, 0.32D)
				.combatProfile(profile(NpcCombatProfile.Style.DUELIST, 0.32D, 1.0D, 5.0D, 1.5D))
				.build());
		// Hiruzen is the only entry with five natures. His loadout includes a fire, water, earth,
		// wind and lightning move to match them.
		add.accept(story(HIRUZEN, "Hiruzen Sarutobi", ShinobiRankTier.S, "hiruzen.png")
				.archetype("story_professor_hokage").village("leaf")
				.nature("fire", "water", "earth", "wind", "lightning")
				.loadout("melee", "fire_phoenix_flower", "fire_great_fireball", "fire_destroyer_flame",
						"water_release_water_dragon", "earth_release_earth_spikes",
						"wind_release_vacuum_wave", "lightning_release_lightning_ball",
						"naruto_uzumaki_multi_shadow_clone", "npc_explosive_tag")
				.stats(170.0D, 10.0D, 0.30D)
				.combatProfile(profile(NpcCombatProfile.Style.ALTERNATING, 0.30D, 4.0D, 14.0D, 4.0D))
				.build());
		add.accept(story(OROCHIMARU, "Orochimaru", ShinobiRankTier.S, "orochimaru.png")
				.archetype("story_sannin_serpent").nature("wind", "earth")
				.loadout("melee", "wind_release_breakthrough", "npc_white_snakes")
				.stats(205.0D, 10.5D, 0.32D)
				.combatProfile(profile(NpcCombatProfile.Style.CONTROLLER, 0.32D, 3.0D, 12.0D, 3.0D))
				.build());
	}

	private static void addSand(Consumer<ShinobiNpcTemplate> add) {
		// Gaara's third stats value, 0.20, is the lowest in the class, and the profile speed
		// repeats it.
		add.accept(story(GAARA, "Gaara", ShinobiRankTier.B, "gaara.png")
				.archetype("story_sand_jinchuriki").village("sand").nature("wind", "earth")
				.loadout("melee", "wind_release_breakthrough", "npc_sand_coffin", "npc_sand_waterfall_funeral")
				.stats(150.0D, 8.0D, 0.20D)
				.combatProfile(profile(NpcCombatProfile.Style.CONTROLLER, 0.20D, 8.0D, 14.0D, 6.0D))
				.build());
		add.accept(story(TEMARI, "Temari", ShinobiRankTier.C, "temari.png")
				.archetype("story_wind_fan").village("sand").nature("wind")
				.loadout("melee", "npc_sickle_weasel", "wind_release_vacuum_wave", "npc_fan_glide", "wind_release_breakthrough")
				.stats(100.0D, 6.6D, 0.33D)
				.combatProfile(profile(NpcCombatProfile.Style.KITER, 0.33D, 8.0D, 18.0D, 6.0D))
				.build());
		add.accept(story(CHIYO, "Chiyo", ShinobiRankTier.S, "chiyo.png")
				.archetype("story_puppet_elder").village("sand")
				.loadout("melee").stats(110.0D, 7.0D, 0.27D)
				.combatProfile(profile(NpcCombatProfile.Style.CONTROLLER, 0.27D, 8.0D, 14.0D, 5.0D))
				.build());
		// Rasa is the only entry in this class that calls kg. His "magnet" value matches the
		// magnet-prefixed moves in his loadout.
		add.accept(story(RASA, "Rasa", ShinobiRankTier.S, "rasa.png")
				.archetype("story_gold_dust_kage").village("sand")
				.nature("wind", "earth").kg("magnet")
				.loadout("melee", "magnet_iron_sand_gathering_assault", "magnet_black_iron")
				.stats(190.0D, 10.0D, 0.26D)
				.combatProfile(profile(NpcCombatProfile.Style.CONTROLLER, 0.26D, 10.0D, 18.0D, 8.0D))
				.build());
		add.accept(story(YASHAMARU, "Yashamaru", ShinobiRankTier.B, "yashamaru.png")
				.archetype("story_anbu_medic").village("sand")
				.loadout("melee", "npc_explosive_tag", "npc_tag_vest").stats(56.0D, 5.0D, 0.33D)
				.combatProfile(profile(NpcCombatProfile.Style.HIT_AND_RUN, 0.33D, 8.0D, 16.0D, 6.0D))
				.build());
		// Built without story(), so Suna Assassin has no story-boss flag and no boss bar.
		// weight(0.0D) and inactiveForSpawning() are set explicitly instead. The skin name still
		// goes through skin() and its check.
		add.accept(ShinobiNpcTemplate.builder(SUNA_ASSASSIN, "Suna Assassin", ShinobiRankTier.B,
						skin("sand2.png"))
				.archetype("story_council_assassin").village("sand").nature("water", "wind")
				.loadout("melee", "water_release_shark_bullet", "wind_release_vacuum_wave")
				.stats(58.0D, 5.6D, 0.33D).weight(0.0D).inactiveForSpawning()
				.combatProfile(profile(NpcCombatProfile.Style.HIT_AND_RUN, 0.33D, 2.0D, 10.0D, 3.0D))
				.build());
	}

	private static void addWaterfall(Consumer<ShinobiNpcTemplate> add) {
		// PENDING_SKINS.get returns null if the key is missing, and skin() then throws
		// IllegalArgumentException. Removing a map entry therefore makes register fail at this
		// point.
		add.accept(story(SHIBUKI, "Shibuki", ShinobiRankTier.C, PENDING_SKINS.get(SHIBUKI))
				.archetype("story_taki_village_head").village("waterfall").nature("water")
				.loadout("melee", "water_release_shark_bullet", "water_release_water_dragon")
				.stats(80.0D, 5.0D, 0.30D)
				.combatProfile(profile(NpcCombatProfile.Style.BALANCED, 0.30D, 3.0D, 10.0D, 3.0D))
				.build());
		add.accept(story(SUIEN, "Suien", ShinobiRankTier.A, PENDING_SKINS.get(SUIEN))
				.archetype("story_taki_missing_nin").village("waterfall").nature("water")
				.loadout("melee", "water_release_shark_bullet", "water_release_water_dragon", "npc_hero_water")
				.stats(140.0D, 8.6D, 0.33D)
				.combatProfile(profile(NpcCombatProfile.Style.DUELIST, 0.33D, 2.0D, 8.0D, 2.0D))
				.build());
		// Fu uses a plain file name instead of a PENDING_SKINS lookup.
		add.accept(story(FU, "Fu", ShinobiRankTier.B, "fu.png")
				.archetype("story_seven_tails_jinchuriki").village("waterfall")
				.loadout("melee").stats(110.0D, 6.6D, 0.37D)
				.combatProfile(profile(NpcCombatProfile.Style.HIT_AND_RUN, 0.37D, 6.0D, 16.0D, 4.0D))
				.build());
	}

	private static void addSoundAndSide(Consumer<ShinobiNpcTemplate> add) {
		add.accept(story(KIMIMARO, "Kimimaro", ShinobiRankTier.S, "kimimaro.png")
				.archetype("story_last_kaguya").clan("kaguya")
				.loadout("melee", "kaguya_finger_bullets", "kaguya_bone_armor", "kaguya_bone_armor_curse_mark")
				.stats(210.0D, 11.0D, 0.34D)
				.combatProfile(profile(NpcCombatProfile.Style.DUELIST, 0.34D, 2.0D, 6.0D, 1.5D))
				.build());
		// Gozu and Meizu are identical apart from id, display name and skin.
		add.accept(story(GOZU, "Gozu", ShinobiRankTier.C, "gozu.png")
				.archetype("story_demon_brother").village("mist").nature("water")
				.loadout("melee").stats(46.0D, 4.2D, 0.31D)
				.combatProfile(profile(NpcCombatProfile.Style.HIT_AND_RUN, 0.31D, 2.0D, 8.0D, 1.5D))
				.build());
		add.accept(story(MEIZU, "Meizu", ShinobiRankTier.C, "meizu.png")
				.archetype("story_demon_brother").village("mist").nature("water")
				.loadout("melee").stats(46.0D, 4.2D, 0.31D)
				.combatProfile(profile(NpcCombatProfile.Style.HIT_AND_RUN, 0.31D, 2.0D, 8.0D, 1.5D))
				.build());
		// Built like the Suna Assassin, with no boss flag or bar. retreatInside 0 with a preferred
		// range of 1 to 4 keeps the thug at close range.
		add.accept(ShinobiNpcTemplate.builder(GATO_THUG, "Gato's Thug", ShinobiRankTier.D,
						skin("bandit5.png"))
				.archetype("story_hired_thug").loadout("melee").stats(24.0D, 3.2D, 0.28D)
				.weight(0.0D).inactiveForSpawning()
				.combatProfile(profile(NpcCombatProfile.Style.HIT_AND_RUN, 0.28D, 1.0D, 4.0D, 0.0D))
				.build());
		// Zori and Waraji differ only in id, name, skin and the second stats value (5.4 against
		// 5.6).
		add.accept(story(ZORI, "Zori", ShinobiRankTier.C, PENDING_SKINS.get(ZORI))
				.archetype("story_ronin_bodyguard").loadout("melee").stats(54.0D, 5.4D, 0.29D)
				.combatProfile(profile(NpcCombatProfile.Style.DUELIST, 0.29D, 1.0D, 4.0D, 1.0D))
				.build());
		add.accept(story(WARAJI, "Waraji", ShinobiRankTier.C, PENDING_SKINS.get(WARAJI))
				.archetype("story_ronin_bodyguard").loadout("melee").stats(54.0D, 5.6D, 0.29D)
				.combatProfile(profile(NpcCombatProfile.Style.DUELIST, 0.29D, 1.0D, 4.0D, 1.0D))
				.build());
		add.accept(story(LANTERN_MASTER, "The Lantern Master", ShinobiRankTier.B, PENDING_SKINS.get(LANTERN_MASTER))
				.archetype("story_lantern_genjutsu").nature("fire")
				.loadout("melee", "fire_phoenix_flower", "npc_false_surroundings", "npc_hell_viewing")
				.stats(96.0D, 6.8D, 0.30D)
				.combatProfile(profile(NpcCombatProfile.Style.CONTROLLER, 0.30D, 6.0D, 14.0D, 5.0D))
				.build());
		// Rogue Ninja has no village set; its natures, earth and lightning, match the four
		// non-melee moves in its loadout.
		add.accept(story(BINGO_ROGUE, "Rogue Ninja", ShinobiRankTier.A, "grassshinobisarmored.png")
				.archetype("story_bingo_book_rogue").nature("earth", "lightning")
				.loadout("melee", "earth_release_earth_spikes", "earth_release_rock_armor",
						"lightning_release_lightning_ball", "lightning_release_static_force")
				.stats(132.0D, 8.8D, 0.33D)
				.combatProfile(profile(NpcCombatProfile.Style.BALANCED, 0.33D, 3.0D, 10.0D, 3.0D))
				.build());
	}

	/** Story boss with a boss bar, excluded from random spawning. */
	static ShinobiNpcTemplate.Builder story(String id, String displayName, ShinobiRankTier tier, String skinFile) {
		// Returns the builder without calling build(), so callers can chain more settings before
		// finishing. The boss bar reuses the display name. This method and the two below are
		// package-private, so other classes in this package can call them.
		return ShinobiNpcTemplate.builder(id, displayName, tier, skin(skinFile))
				.storyBoss().inactiveForSpawning().bossBar(displayName);
	}

	/**
	 * Covers only style, speed, preferred range and retreat distance. Any other profile setting
	 * stays at whatever NpcCombatProfile.Builder uses when nothing is set. For example,
	 * profile(DUELIST, 0.32, 2, 6, 2) yields a duelist that keeps 2 to 6 away and retreats inside
	 * 2.
	 */
	static NpcCombatProfile profile(NpcCombatProfile.Style style, double speed,
			double minimumRange, double maximumRange, double retreatInside) {
		return NpcCombatProfile.builder(style, speed).preferredRange(minimumRange, maximumRange)
				.retreatInside(retreatInside).build();
	}

	static String skin(String name) {
		// Rejects null, empty and whitespace-only names; "  " trims to empty and throws. The name
		// itself is not trimmed, so " x.png" is appended with its leading space.
		if (name == null || name.trim().isEmpty()) {
			throw new IllegalArgumentException("NPC skin name is empty.");
		}
		return SKIN_ROOT + name;
	}
}
