/*
 * Builds, at class load, a fixed table of jutsu, mode and dojutsu requirements keyed by id, and
 * answers lookups against it. The static initializer registers each entry either through a
 * hand-written builder chain or through a helper such as registerJutsu, registerGate or
 * registerMangekyo, which derive id, category, release key, icon, cooldown, scaling stat, clan
 * unlocks and stat gate from a source key and display name. register rejects null and repeated
 * ids, so a clash stops class initialization. Readers use get and all, ask isBattleBarAssignable
 * and canonicalBattleBarRequirementId what may sit on a battle bar, and map stored tokens back to
 * ids with resolveSavedRequirementId.
 */
package net.mcreator.iceeramen.systems.progression;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.mcreator.iceeramen.systems.jutsu.SusanooModeSystem;

/**
 * Static-only holder: instances cannot be made, and the table is filled once by the static
 * initializer, because register is private and is reached only from that initializer and the
 * private register helpers it calls.
 */
public final class JutsuRequirementRegistry {
	/**
	 * Ids of the four Sasuke clan-mission rewards; registerSasukeClanMissionRewards passes these
	 * constants as the builder ids, so other code can call get with the same value instead of
	 * repeating the literal.
	 */
	public static final String SASUKE_CHIDORI_REQUIREMENT_ID = "sasuke_uchiha_chidori";
	public static final String SASUKE_CHIDORI_CURRENT_REQUIREMENT_ID = "sasuke_uchiha_chidori_current";
	public static final String SASUKE_CHIDORI_SPEAR_REQUIREMENT_ID = "sasuke_uchiha_chidori_spear";
	public static final String SASUKE_KIRIN_REQUIREMENT_ID = "sasuke_uchiha_kirin";
	/**
	 * Namespaced unlock ids that registrations hand to useUnlock; as public constants they let
	 * other code grant or test exactly the id a requirement checks. Chidori, Chidori Current,
	 * Chidori Spear and Kirin each need their own mission unlock on top of the Uchiha and Sasuke
	 * Uchiha clan unlocks.
	 */
	public static final String SASUKE_CHIDORI_UNLOCK = "iceeramen:sasuke_chidori_unlock";
	public static final String SASUKE_CHIDORI_CURRENT_UNLOCK = "iceeramen:sasuke_chidori_current_unlock";
	public static final String SASUKE_CHIDORI_SPEAR_UNLOCK = "iceeramen:sasuke_chidori_spear_unlock";
	public static final String SASUKE_KIRIN_UNLOCK = "iceeramen:sasuke_kirin_unlock";
	/**
	 * Shackling Stakes and the Itachi Amaterasu entry use these as their final use unlock;
	 * Amaterasu also lists ITACHI_MANGEKYO_UNLOCK, so the mission unlock by itself does not
	 * satisfy it.
	 */
	public static final String SHACKLING_STAKES_UNLOCK = "iceeramen:shackling_stakes_unlock";
	public static final String ITACHI_MANGEKYO_UNLOCK = "iceeramen:itachi_ms_unlock";
	public static final String ITACHI_AMATERASU_UNLOCK = "iceeramen:itachi_amaterasu_unlock";
	public static final String LEGACY_AMATERASU_FIREBALL_UNLOCK = "iceeramen:amaterasu_fireball_unlock";
	/**
	 * Marker unlock that each Susanoo stage needs both to be visible and to be used; the Susanoo
	 * action needs it only to be used, and its visibility rests on the stage 1 unlock instead.
	 */
	public static final String MANGEKYO_MARKER_UNLOCK = "iceeramen:mangekyo_sharingan_unlocked";
	public static final String SASUKE_MS_BOSS_DROP_UNLOCK = "iceeramen:sasuke_ms_boss_drop";
	public static final String ITACHI_MS_BOSS_DROP_UNLOCK = "iceeramen:itachi_ms_boss_drop";
	public static final String OBITO_MS_BOSS_DROP_UNLOCK = "iceeramen:obito_ms_boss_drop";
	public static final String ONE_EYED_MS_BOSS_DROP_UNLOCK = "iceeramen:one_eyed_ms_boss_drop";
	public static final String KISAME_BOSS_DROP_UNLOCK = "iceeramen:kisame_boss_drop";
	public static final String DEIDARA_BOSS_DROP_UNLOCK = "iceeramen:deidara_boss_drop";
	public static final String HIDAN_BOSS_DROP_UNLOCK = "iceeramen:hidan_boss_drop";
	public static final String KAKUZU_BOSS_DROP_UNLOCK = "iceeramen:kakuzu_boss_drop";
	public static final String PAIN_BOSS_DROP_UNLOCK = "iceeramen:pain_boss_drop";
	public static final String TSUCHIKAGE_BOSS_DROP_UNLOCK = "iceeramen:tsuchikage_boss_drop";

	/**
	 * Thresholds handed to stat(name, threshold): getClanStatGate chooses among them by display
	 * name, getGateStatGate by gate number (gate 1 gets 15, gates 2 to 4 get 30, gates 5 to 8 get
	 * 45), and hand-built entries pass one directly.
	 */
	public static final int STARTER_STAT_GATE = 15;
	public static final int ADVANCED_STAT_GATE = 30;
	public static final int ELITE_STAT_GATE = 45;
	/**
	 * Backing table for every lookup. It has to be declared above the static block, because static
	 * initializers run in source order and register would otherwise meet a null map. LinkedHashMap
	 * keeps registration order, which is the order all() iterates and resolveSavedRequirementId
	 * scans.
	 */
	private static final Map<String, JutsuRequirement> BY_ID = new LinkedHashMap<>();

	static {
		// Hand-built entries like this one set an explicit id and every field themselves; unlike
		// registerJutsu they get no derived category, icon or cooldown and pass through none of
		// the clan or mode overrides. The fire release unlock serves as learn, visibility and use
		// gate, and the move's own unlock is a second use unlock.
		register(JutsuRequirement.builder("fire_phoenix_flower", "Phoenix Flower").chakra(35.0).selectedMove("Phoenix Flower")
				.learnSource("Phoenix Flower Unlock").unlockSource("Phoenix Flower Unlock")
				.learnUnlock("iceeramen:fire_release", "Fire Release nature").visibilityUnlock("iceeramen:fire_release", "Fire Release nature")
				.useUnlock("iceeramen:fire_release", "Fire Release nature")
				.useUnlock("iceeramen:phoenix_flower_unlock", "Phoenix Flower Unlock")
				.category("basic_nature").slotType("jutsu").releaseKey("fire").iconTexture("textures/screens/phoenixflowerjutsu_copy.png")
				.cooldownTicks(70).scalingStat("chakra").tier("Starter nature").build());
		// Great Fireball and Destroyer Flame repeat the same shape with their own unlock, icon and
		// cooldown; the tier strings differ ("Starter nature" here, "Basic nature" for Destroyer
		// Flame) and are stored exactly as written.
		register(JutsuRequirement.builder("fire_great_fireball", "Great Fireball").chakra(55.0).selectedMove("Great Fireball")
				.learnSource("Great Fireball Unlock").unlockSource("Great Fireball Unlock")
				.learnUnlock("iceeramen:fire_release", "Fire Release nature").visibilityUnlock("iceeramen:fire_release", "Fire Release nature")
				.useUnlock("iceeramen:fire_release", "Fire Release nature")
				.useUnlock("iceeramen:great_fireball_unlock", "Great Fireball Unlock")
				.category("basic_nature").slotType("jutsu").releaseKey("fire").iconTexture("textures/screens/fireball_copy.png")
				.cooldownTicks(100).scalingStat("chakra").tier("Starter nature").build());
		register(JutsuRequirement.builder("fire_destroyer_flame", "Destroyer Flame").chakra(80.0).selectedMove("Destroyer Flame")
				.learnSource("Destroyer Flame Unlock").unlockSource("Destroyer Flame Unlock")
				.learnUnlock("iceeramen:fire_release", "Fire Release nature").visibilityUnlock("iceeramen:fire_release", "Fire Release nature")
				.useUnlock("iceeramen:fire_release", "Fire Release nature")
				.useUnlock("iceeramen:destroyer_flame_unlock", "Destroyer Flame Unlock")
				.category("basic_nature").slotType("jutsu").releaseKey("fire").iconTexture("textures/screens/destroyerflame_copy.png")
				.cooldownTicks(50).scalingStat("chakra").tier("Basic nature").build());
		// registerJutsu builds the id as sanitize(sourceKey) + "_" + sanitize(displayName), so
		// this entry becomes "asuma_saru_flint_yagura". The source key is neither a basic nor an
		// advanced release, so it lands in "clan"; with no default branch stat for it,
		// applyClanRework adds no stat gate and the tier stays "Modern jutsu gate". Cooldown comes
		// out as 75 from guessCooldownTicks.
		registerJutsu("asuma_saru", "Flint Yagura", 30.0, "iceeramen:asuma_sarutobi", "iceeramen:flint_yagura_unlock");
		registerJutsu("asuma_saru", "Ash Pile Burning", 30.0, "iceeramen:asuma_sarutobi", "iceeramen:ash_pile_burning_unlock");
		// "black_lightning" is listed in isAdvancedReleaseSource, so both get category
		// "advanced_release"; the release key stays "black_lightning" because there is no
		// "_release" to strip. guessCooldownTicks gives 75 for Thunder Cloud Inner Wave and 400
		// for Lightning Bolt.
		registerJutsu("black_lightning", "Thunder Cloud Inner Wave", 250.0, "iceeramen:black_lightning", "iceeramen:thunder_cloud_unlock");
		registerJutsu("black_lightning", "Lightning Bolt", 200.0, "iceeramen:black_lightning", "iceeramen:lightning_bolt_unlock");
		// Boil entries carry explicit ids with the release name in front; their icons, cooldowns
		// and tier are written here rather than guessed.
		register(JutsuRequirement.builder("boil_steam_explosion", "Steam Explosion").chakra(70.0).selectedMove("Steam Explosion")
				.learnSource("Steam Explosion Unlock").unlockSource("Steam Explosion Unlock")
				.learnUnlock("iceeramen:boil_release", "Boil Release").visibilityUnlock("iceeramen:boil_release", "Boil Release")
				.useUnlock("iceeramen:boil_release", "Boil Release")
				.useUnlock("iceeramen:acid_rain_unlock", "Steam Explosion Unlock")
				.category("advanced_release").slotType("jutsu").releaseKey("boil").iconTexture("textures/screens/acid_copy.png")
				.cooldownTicks(80).scalingStat("chakra").tier("Advanced release").build());
		register(JutsuRequirement.builder("boil_skilled_mist", "Skilled Mist").chakra(40.0).selectedMove("Skilled Mist")
				.learnSource("Skilled Mist Unlock").unlockSource("Skilled Mist Unlock")
				.learnUnlock("iceeramen:boil_release", "Boil Release").visibilityUnlock("iceeramen:boil_release", "Boil Release")
				.useUnlock("iceeramen:boil_release", "Boil Release")
				.useUnlock("iceeramen:skilled_mist_unlock", "Skilled Mist Unlock")
				.category("advanced_release").slotType("jutsu").releaseKey("boil").iconTexture("textures/screens/skilledmist_copy.png")
				.cooldownTicks(64).scalingStat("chakra").tier("Advanced release").build());
		// Chinoike entries fall into "clan" with release key "chinoike" and no stat gate; both
		// display names are in the 75-tick cooldown group, and each has its own icon in
		// guessIconTexturePath.
		registerJutsu("chinoike", "Blood Dragon", 50.0, "iceeramen:chinoike", "iceeramen:blood_dragon_unlock");
		registerJutsu("chinoike", "Exploding Human", 50.0, "iceeramen:chinoike", "iceeramen:exploding_human_unlock");
		// sanitize turns "C1 Birds" into "c1_birds", the key guessIconTexturePath and
		// guessCooldownTicks look for, giving the clay bird icon and 30 ticks; "C1 Spiders" gets
		// 50 and "C2 Dragon" falls in the 150-tick group. The release key is "clay".
		registerJutsu("clay_release", "C1 Birds", 100.0, "iceeramen:clay_release", "iceeramen:c_1_birds_unlock");
		registerJutsu("clay_release", "C1 Spiders", 100.0, "iceeramen:clay_release", "iceeramen:c_1_spider_unlock");
		registerJutsu("clay_release", "C2 Dragon", 200.0, "iceeramen:clay_release", "iceeramen:c_2_dragon_unlock");
		// Crystal release: Shuriken Wild Dance sits in the 100-tick group and Crimson Fruit in the
		// 75-tick group; both are "advanced_release" with release key "crystal".
		registerJutsu("crystal_release", "Shuriken Wild Dance", 30.0, "iceeramen:crystal_release", "iceeramen:shuriken_wild_dance_unlock");
		registerJutsu("crystal_release", "Crimson Fruit", 10.0, "iceeramen:crystal_release", "iceeramen:crimson_fruit_unlock");
		// The id is given explicitly; through registerJutsu the same name would have become
		// "dust_release_detachment_of_the_primitive_world_cylinder", since sanitize collapses " -
		// " into one underscore.
		register(JutsuRequirement.builder("dust_primitive_world_cylinder", "Detachment of the Primitive World - Cylinder").chakra(40.0)
				.selectedMove("Detachment of the Primitive World - Cylinder")
				.learnSource("Detachment of the Primitive World - Cylinder Unlock")
				.unlockSource("Detachment of the Primitive World - Cylinder Unlock")
				.learnUnlock("iceeramen:dust_release", "Dust Release").visibilityUnlock("iceeramen:dust_release", "Dust Release")
				.useUnlock("iceeramen:dust_release", "Dust Release")
				.useUnlock("iceeramen:dust_beam", "Detachment of the Primitive World - Cylinder Unlock")
				.category("advanced_release").slotType("jutsu").releaseKey("dust").iconTexture("textures/screens/dismantlebeamjutsu_copy.png")
				.cooldownTicks(400).scalingStat("chakra").tier("Advanced release").build());
		register(JutsuRequirement.builder("dust_primitive_world_cube", "Detachment of the Primitive World - Cube").chakra(55.0)
				.selectedMove("Detachment of the Primitive World - Cube")
				.learnSource("Detachment of the Primitive World - Cube Unlock")
				.unlockSource("Detachment of the Primitive World - Cube Unlock")
				.learnUnlock("iceeramen:dust_release", "Dust Release").visibilityUnlock("iceeramen:dust_release", "Dust Release")
				.useUnlock("iceeramen:dust_release", "Dust Release")
				.useUnlock("iceeramen:atomic_dismantle_unlock", "Detachment of the Primitive World - Cube Unlock")
				.category("advanced_release").slotType("jutsu").releaseKey("dust").iconTexture("textures/screens/dustcube_copy.png")
				.cooldownTicks(100).scalingStat("chakra").tier("Advanced release").build());
		register(JutsuRequirement.builder("dust_primitive_world_drill", "Detachment of the Primitive World - Drill").chakra(40.0)
				.selectedMove("Detachment of the Primitive World - Drill")
				.learnSource("Detachment of the Primitive World - Drill")
				.unlockSource("Detachment of the Primitive World - Drill")
				.learnUnlock("iceeramen:dust_release", "Dust Release").visibilityUnlock("iceeramen:dust_release", "Dust Release")
				.useUnlock("iceeramen:dust_release", "Dust Release")
				.useUnlock("iceeramen:dust_drill_unlock", "Detachment of the Primitive World - Drill")
				.category("advanced_release").slotType("jutsu").releaseKey("dust").iconTexture("textures/screens/dust_copy.png")
				.cooldownTicks(400).scalingStat("chakra").tier("Advanced release").build());
		register(JutsuRequirement.builder("magnet_black_iron", "Black Iron").chakra(45.0).selectedMove("Black Iron")
				.learnSource("Magnet Release").unlockSource("Black Iron Unlock")
				.learnUnlock("iceeramen:magnet_release", "Magnet Release").visibilityUnlock("iceeramen:magnet_release", "Magnet Release")
				.useUnlock("iceeramen:magnet_release", "Magnet Release")
				.useUnlock("iceeramen:black_iron_unlock", "Black Iron Unlock")
				.category("advanced_release").slotType("jutsu").releaseKey("magnet").iconTexture("textures/screens/magnet_release.png")
				.cooldownTicks(360).scalingStat("chakra").tier("Legendary advanced release").build());
		register(JutsuRequirement.builder("magnet_iron_sand_gathering_assault", "Iron Sand Gathering Assault").chakra(75.0)
				.selectedMove("Iron Sand Gathering Assault")
				.learnSource("Magnet Release").unlockSource("Iron Sand Gathering Assault Unlock")
				.learnUnlock("iceeramen:magnet_release", "Magnet Release").visibilityUnlock("iceeramen:magnet_release", "Magnet Release")
				.useUnlock("iceeramen:magnet_release", "Magnet Release")
				.useUnlock("iceeramen:iron_sand_gathering_assault_unlock", "Iron Sand Gathering Assault Unlock")
				.category("advanced_release").slotType("jutsu").releaseKey("magnet").iconTexture("textures/screens/magnet_release.png")
				.cooldownTicks(240).scalingStat("chakra").tier("Legendary advanced release").build());
		// Becomes "earth_release_rock_armor" in "basic_nature" with release key "earth" and a
		// guessed cooldown of 1000 ticks; getDefaultClanBranchStatForSourceKey returns "" for this
		// key, so no stat gate is added.
		registerJutsu("earth_release", "Rock Armor", 10.0, "iceeramen:earth_release", "iceeramen:rock_armor_unlock");
		registerJutsu("earth_release", "Earth Spikes", 70.0, "iceeramen:earth_release", "iceeramen:earth_spikes_unlock");
		// Becomes "hatake_lightning_blade". applyClanRework adds "iceeramen:uchiha" as both
		// visibility and use unlock after the two given here, and sets an agility gate of 15
		// because the display name is in neither gate list; the release key is "uchiha_kakashi".
		registerJutsu("hatake", "Lightning Blade", 100.0, "iceeramen:hatake_unlock", "iceeramen:chidori_unlock");
		// Becomes "hatake_kamui"; getClanStat switches the stat to genjutsu for this name and
		// getClanStatGate puts "kamui" in the elite list, so the entry needs genjutsu 45. Cooldown
		// is 150 from the guess table.
		registerJutsu("hatake", "Kamui", 500.0, "iceeramen:hatake_unlock", "iceeramen:kakashi_kamui_unlock");
		// Becomes "hyuga_byakugan_activate": applyClanRework sets genjutsu 15 and tier "Clan
		// branch", then applyHyugaDojutsuOverrides moves it to the dojutsu slot with an 80-tick
		// cooldown and the byakugan icon. It is a separate entry from the "byakugan" dojutsu
		// registered later.
		registerJutsu("hyuga", "Byakugan Activate", 0.0, "iceeramen:hyuga", "iceeramen:byakugan_unlock");
		// Air Palm gets a strength gate of 30 (it is in the advanced gate list) and a 50-tick
		// cooldown.
		registerJutsu("hyuga", "Air Palm", 85.0, "iceeramen:hyuga", "iceeramen:air_palm_unlock");
		// Becomes "iburi_smoke_form": the clan rework gives agility 30, then
		// applyIburiModeOverrides sets slot "mode" and tier "Clan mode" while the category stays
		// "clan", so isBattleBarAssignable does not ask JutsuCastRegistry about it. Smoke Fist
		// stays a jutsu with agility 15 and 120 ticks.
		registerJutsu("iburi", "Smoke Form", 80.0, "iceeramen:iburi", "iceeramen:smoke_form_unlock");
		registerJutsu("iburi", "Smoke Fist", 75.0, "iceeramen:iburi", "iceeramen:smoke_fist_unlock");
		// Becomes "ice_release_ice_dragon", one of the two ids isBattleBarAssignable refuses by
		// name, so it stays registered and resolvable but cannot be slotted.
		registerJutsu("ice_release", "Ice Dragon", 20.0, "iceeramen:ice_release", "iceeramen:ice_dragon_unlock");
		// texture(...) prefixes "textures/screens/", so this resolves to
		// "textures/screens/icespikes_copy.png"; the next two ice entries give a full item texture
		// path instead.
		register(JutsuRequirement.builder("ice_shattering_ice_spear", "Shattering Ice Spear").chakra(75.0)
				.selectedMove("Shattering Ice Spear")
				.learnSource("Shattering Ice Spear")
				.unlockSource("Shattering Ice Spear")
				.learnUnlock("iceeramen:ice_release", "Ice DNA")
				.visibilityUnlock("iceeramen:ice_release", "Ice DNA")
				.useUnlock("iceeramen:ice_release", "Ice DNA")
				.useUnlock("iceeramen:ice_shattering_ice_spear_unlock", "Shattering Ice Spear")
				.category("advanced_release").slotType("jutsu").releaseKey("ice").iconTexture(texture("icespikes_copy.png"))
				.cooldownTicks(240).scalingStat("chakra").tier("Advanced release").build());
		register(JutsuRequirement.builder("ice_sword", "Ice Release Blade").chakra(60.0)
				.selectedMove("Ice Sword")
				.learnSource("Ice Release Blade")
				.unlockSource("Ice Release Blade")
				.learnUnlock("iceeramen:ice_release", "Ice DNA")
				.visibilityUnlock("iceeramen:ice_release", "Ice DNA")
				.useUnlock("iceeramen:ice_release", "Ice DNA")
				.useUnlock("iceeramen:ice_sword_unlock", "Ice Release Blade")
				.category("advanced_release").slotType("jutsu").releaseKey("ice").iconTexture("textures/items/nature_icon_ice.png")
				.cooldownTicks(500).scalingStat("chakra").tier("Advanced release").build());
		register(JutsuRequirement.builder("ice_demonic_ice_mirrors", "Demonic Ice Mirrors").chakra(40.0)
				.selectedMove("Demonic Ice Mirrors")
				.learnSource("Demonic Ice Mirrors")
				.unlockSource("Demonic Ice Mirrors")
				.learnUnlock("iceeramen:ice_release", "Ice DNA")
				.visibilityUnlock("iceeramen:ice_release", "Ice DNA")
				.useUnlock("iceeramen:ice_release", "Ice DNA")
				.useUnlock("iceeramen:ice_demonic_ice_mirrors_unlock", "Demonic Ice Mirrors")
				.category("advanced_release").slotType("jutsu").releaseKey("ice").iconTexture("textures/items/nature_icon_ice.png")
				.cooldownTicks(400).scalingStat("chakra").tier("Advanced release").build());
		// Inuzuka has no default branch stat, so there is no gate, but getScalingStat reaches its
		// "inuzuka" substring check and scales both moves on strength; both fall to the 100-tick
		// default cooldown.
		registerJutsu("inuzuka", "Fang Over Fang", 30.0, "iceeramen:inuzuka", "iceeramen:fang_over_fang_unlock");
		registerJutsu("inuzuka", "Four Legs Technique", 250.0, "iceeramen:inuzuka", "iceeramen:four_legs_technique_unlock");
		// Helper-registered entries sit in the middle of the list; their position only changes the
		// iteration order of all() and of the saved-id scan, since lookups are by id.
		registerShacklingStakes();
		registerItachiAmaterasu();
		registerKaguyaBoneSpikes();
		// Becomes "kaguya_bone_armor": getClanStat returns fortitude for any name containing
		// "bone_armor", with gate 30 here and 45 for the curse-mark entry, then
		// applyKaguyaModeOverrides makes both mode-slot entries costing 250 chakra with 3000 and
		// 3600 ticks.
		registerJutsu("kaguya", "Bone Armor", 250.0, "iceeramen:kaguya", "iceeramen:bone_armor_stage_1_unlock");
		registerJutsu("kaguya", "Bone Armor Curse Mark", 250.0, "iceeramen:kaguya", "iceeramen:bone_armor_stage_2_unlock");
		// "kaguya_otsutsuki" matches isExcludedClanSource, so the category is "archived_clan" and
		// applyClanRework returns early with release key "archived_clan" and tier "Archived clan
		// gate"; getScalingStat gives chakra for archived entries.
		registerJutsu("kaguya_otsutsuki", "Yomotsu Hirasaka", 100.0, "iceeramen:kaguya_otsutsuki", "iceeramen:yomotsu_hirasaka_unlock");
		registerJutsu("kaguya_otsutsuki", "Rabbit Hair Needle", 100.0, "iceeramen:kaguya_otsutsuki", "iceeramen:rabbit_hair_needle_unlock");
		registerJutsu("kaguya_otsutsuki", "Ash Killing Bone", 500.0, "iceeramen:kaguya_otsutsuki", "iceeramen:all_killing_ash_bones_unlock");
		// Konan entries take every default: category "clan", release key "konan", chakra scaling,
		// tier "Modern jutsu gate"; cooldowns come out as 75, 100 and 150 ticks.
		registerJutsu("konan", "Dance Of Shikigami", 250.0, "iceeramen:konan", "iceeramen:dance_of_shikigami_unlock");
		registerJutsu("konan", "Paper Shuriken", 500.0, "iceeramen:konan", "iceeramen:paper_shuriken_unlock");
		registerJutsu("konan", "Paper Wings", 200.0, "iceeramen:konan", "iceeramen:paper_wings_unlock");
		// Lava release maps to "advanced_release" with release key "lava"; Scorching Stream Rock
		// gets 75 ticks and its own item texture.
		registerJutsu("lava_release", "Scorching Stream Rock", 65.0, "iceeramen:lava_release", "iceeramen:scorching_stream_unlock");
		register(JutsuRequirement.builder("lava_release_quicklime_congealing", "Quicklime Congealing").chakra(90.0).selectedMove("Quicklime Congealing")
				.learnSource("Lava Release").unlockSource("Quicklime Congealing")
				.visibilityUnlock("iceeramen:lava_release", "Lava Release").useUnlock("iceeramen:lava_release", "Lava Release")
				.useUnlock("iceeramen:quicklime_congealing_unlock", "Quicklime Congealing")
				.category("advanced_release").slotType("jutsu").releaseKey("lava").iconTexture("textures/items/nature_icon_lava.png")
				.cooldownTicks(240).scalingStat("chakra").tier("Advanced release").build());
		// Basic nature with release key "lightning"; both display names are in the 100-tick
		// cooldown group.
		registerJutsu("lightning_release", "Static Force", 45.0, "iceeramen:lightning_release", "iceeramen:static_force_unlock");
		registerJutsu("lightning_release", "Lightning Ball", 45.0, "iceeramen:lightning_release", "iceeramen:lightning_ball_unlock");
		// Becomes "medical_mystical_palm_technique": the clan rework adds "iceeramen:senju" and a
		// medical gate of 15, raised to 45 for "creation_rebirth". Neither name has a specific
		// icon, so both fall back to the medical category icon; the release key is
		// "senju_medical".
		registerJutsu("medical", "Mystical Palm Technique", 100.0, "iceeramen:medical_unlocked", "iceeramen:medical_mystical_palm_unlock");
		registerJutsu("medical", "Creation Rebirth", 2000.0, "iceeramen:medical_unlocked", "iceeramen:medical_creation_rebirth_unlock");
		// Mud release: advanced category, release key "mud", no stat gate; Bedrock Coffin gets 75
		// ticks and Mudslide 150.
		registerJutsu("mud_release", "Bedrock Coffin", 150.0, "iceeramen:mud_release", "iceeramen:bedrock_coffin_unlock");
		registerJutsu("mud_release", "Mudslide", 200.0, "iceeramen:mud_release", "iceeramen:mudslide_unlock");
		// Nara entries scale on genjutsu: Shadow Possession needs 15 and Shadow Strangle 30, both
		// with 75 ticks and the shared nara icon.
		registerJutsu("nara", "Shadow Possession", 70.0, "iceeramen:nara", "iceeramen:shadow_possession_unlock");
		registerJutsu("nara", "Shadow Strangle", 90.0, "iceeramen:nara", "iceeramen:shadow_strangle_unlock");
		// This entry never calls chakra(...) and its only unlock is the Naruto Uzumaki clan unlock
		// for both visibility and use; "uzumaki_rasengan" is the same release key
		// getClanBranchKeyForSourceKey gives registerJutsu entries from "naruto_uzumaki".
		register(JutsuRequirement.builder("naruto_uzumaki_multi_shadow_clone", "Multi Shadow Clone Jutsu").selectedMove("Multi Shadow Clone Jutsu")
				.learnSource("Naruto Uzumaki Clan").unlockSource("Naruto Uzumaki Clan")
				.visibilityUnlock("iceeramen:naruto_uzumaki", "Naruto Uzumaki").useUnlock("iceeramen:naruto_uzumaki", "Naruto Uzumaki")
				.category("clan").slotType("jutsu").releaseKey("uzumaki_rasengan").iconTexture("textures/items/clansymboluzumaki.png")
				.cooldownTicks(100).scalingStat("chakra").tier("Clan branch").build());
		// Becomes "naruto_uzumaki_rasengan"; the clan rework adds "iceeramen:uzumaki" and a chakra
		// gate of 15, and the cooldown falls to the 100-tick default.
		registerJutsu("naruto_uzumaki", "Rasengan", 150.0, "iceeramen:naruto_uzumaki", "iceeramen:rasengan_unlock");
		// Obito entries get "iceeramen:uchiha" added and genjutsu 45, since both "intangibility"
		// and "kamui" are elite keys; "obito_kamui" and "hatake_kamui" share the display name
		// "Kamui", which matters for saved-id matching.
		registerJutsu("obito", "Intangibility", 200.0, "iceeramen:obito_uchiha", "iceeramen:intangibility_unlock");
		registerJutsu("obito", "Kamui", 150.0, "iceeramen:obito_uchiha", "iceeramen:kamui_unlock");
		// The Red Hair Uzumaki entries are hand-built with medical gates of 15 and 30 and medical
		// scaling, so none of the registerJutsu derivation applies to them.
		register(JutsuRequirement.builder("red_hair_uzumaki_heal_bite", "Uzumaki Heal Bite").chakra(75.0).selectedMove("Heal Bite")
				.learnSource("Heal Bite Unlock").unlockSource("Heal Bite Unlock")
				.visibilityUnlock("iceeramen:red_hair_uzu", "Red Hair Uzu").useUnlock("iceeramen:red_hair_uzu", "Red Hair Uzu")
				.useUnlock("iceeramen:heal_bite_unlock", "Heal Bite Unlock")
				.category("clan").slotType("jutsu").releaseKey("uzumaki").iconTexture(texture("healbite_copy.png"))
				.cooldownTicks(600).stat("medical", STARTER_STAT_GATE).scalingStat("medical").tier("Clan branch").build());
		register(JutsuRequirement.builder("red_hair_uzumaki_sealing_chains", "Uzumaki Chains").chakra(100.0).selectedMove("Sealing Chains")
				.learnSource("Sealing Chains Unlock").unlockSource("Sealing Chains Unlock")
				.visibilityUnlock("iceeramen:red_hair_uzu", "Red Hair Uzu").useUnlock("iceeramen:red_hair_uzu", "Red Hair Uzu")
				.useUnlock("iceeramen:sealing_chains_unlock", "Sealing Chains Unlock")
				.category("clan").slotType("jutsu").releaseKey("uzumaki").iconTexture(texture("sealing_copy.png"))
				.cooldownTicks(360).stat("medical", ADVANCED_STAT_GATE).scalingStat("medical").tier("Clan branch").build());
		// Clan-path entries with two visibility unlocks, the shared Uchiha clan and the branch
		// clan, and a third use unlock for the move itself.
		register(JutsuRequirement.builder("uchiha_itachi_crow_genjutsu", "Crow Genjutsu").chakra(100.0).selectedMove("Crow Genjutsu")
				.learnSource("Itachi Uchiha path").unlockSource("Itachi Uchiha path")
				.visibilityUnlock("iceeramen:uchiha", "Uchiha clan").visibilityUnlock("iceeramen:itachi_uchiha", "Itachi Uchiha clan")
				.useUnlock("iceeramen:uchiha", "Uchiha clan").useUnlock("iceeramen:itachi_uchiha", "Itachi Uchiha clan")
				.useUnlock("iceeramen:itachi_crow_genjutsu_unlock", "Crow Genjutsu")
				.category("clan").slotType("jutsu").releaseKey("uchiha_itachi").iconTexture(texture("baseshariitem_copy.png"))
				.cooldownTicks(280).scalingStat("genjutsu").tier("Clan branch").build());
		register(JutsuRequirement.builder("uchiha_sasuke_genjutsu", "Sharingan Genjutsu").chakra(110.0).selectedMove("Sharingan Genjutsu")
				.learnSource("Sasuke Uchiha path").unlockSource("Sasuke Uchiha path")
				.visibilityUnlock("iceeramen:uchiha", "Uchiha clan").visibilityUnlock("iceeramen:sasuke_uchiha", "Sasuke Uchiha clan")
				.useUnlock("iceeramen:uchiha", "Uchiha clan").useUnlock("iceeramen:sasuke_uchiha", "Sasuke Uchiha clan")
				.useUnlock("iceeramen:sasuke_genjutsu_unlock", "Sharingan Genjutsu")
				.category("clan").slotType("jutsu").releaseKey("uchiha_sasuke").iconTexture(texture("baseshariitem_copy.png"))
				.cooldownTicks(200).scalingStat("genjutsu").tier("Clan branch").build());
		// Only one unlock is given, so it is both the visibility and the use unlock; "s_06_p"
		// matches isExcludedClanSource, making the entry archived.
		registerJutsu("s_06_p_naruto", "Six Path Cycle", 250.0, "iceeramen:six_paths_cycle_unlock");
		// "so_6_p" is not in the source-key argument, but the first argument "s_06_p_naruto" is,
		// so this entry is archived too and gets a 600-tick cooldown from
		// "super_tb_rasenshurikens".
		registerJutsu("s_06_p_naruto", "Super TB Rasenshurikens", 500.0, "iceeramen:so_6_p_naruto", "iceeramen:super_tailed_beast_rasen_unlock");
		registerJutsu("s_06_p_obito", "Truth Seeking Blast", 150.0, "iceeramen:so_6_p_obito", "iceeramen:truth_seeking_blast_unlock");
		registerJutsu("s_06_p_obito", "Truth Seeking Shield", 200.0, "iceeramen:so_6_p_obito", "iceeramen:truth_seeking_shield_unlock");
		// Registers the four Sasuke mission rewards under the public id constants.
		registerSasukeClanMissionRewards();
		// Becomes "sasuke_uchiha_amatersu_fireball": "iceeramen:uchiha" is added, and
		// "amatersu_fireball" is in the advanced gate list, giving a chakra gate of 30, release
		// key "uchiha_sasuke" and 150 ticks.
		registerJutsu("sasuke_uchiha", "Amatersu Fireball", 30.0, "iceeramen:sasuke_uchiha", "iceeramen:amaterasu_fireball_unlock");
		registerInfernoSwordFlameControl();
		// Scorch entries are hand-built with an explicit learn unlock besides visibility and use.
		register(JutsuRequirement.builder("scorch_extremely_steaming_murder", "Extremely Steaming Murder").chakra(55.0).selectedMove("Extremely Steaming Murder")
				.learnSource("Extremely Steaming Murder Unlock").unlockSource("Extremely Steaming Murder Unlock")
				.learnUnlock("iceeramen:scorch", "Scorch Release").visibilityUnlock("iceeramen:scorch", "Scorch Release").useUnlock("iceeramen:scorch", "Scorch Release")
				.useUnlock("iceeramen:extremely_steaming_murder_unlock", "Extremely Steaming Murder Unlock")
				.category("advanced_release").slotType("jutsu").releaseKey("scorch").iconTexture("textures/items/nature_icon_scorch.png")
				.cooldownTicks(80).scalingStat("chakra").tier("Advanced release").build());
		register(JutsuRequirement.builder("scorch_great_steaming_blast", "Great Steaming Blast").chakra(120.0).selectedMove("Great Steaming Blast")
				.learnSource("Great Steaming Blast Unlock").unlockSource("Great Steaming Blast Unlock")
				.learnUnlock("iceeramen:scorch", "Scorch Release").visibilityUnlock("iceeramen:scorch", "Scorch Release").useUnlock("iceeramen:scorch", "Scorch Release")
				.useUnlock("iceeramen:great_steaming_blast_unlock", "Great Steaming Blast Unlock")
				.category("advanced_release").slotType("jutsu").releaseKey("scorch").iconTexture("textures/items/nature_icon_scorch.png")
				.cooldownTicks(640).scalingStat("chakra").tier("Advanced release").build());
		// Becomes "senju_wood_dragon", which isBattleBarAssignable refuses by name; the clan
		// rework still adds the wood-branch unlock and a chakra gate of 45.
		registerJutsu("senju", "Wood Dragon", 350.0, "iceeramen:senju", "iceeramen:wood_dragon_unlock");
		registerSenjuWoodArmExtension();
		// Aburame entries take explicit ids, cooldowns and chakra gates through
		// registerAburameJutsu instead of registerJutsu; saved tokens for these two are resolved
		// by resolveHistoricalAburameRequirementId before the generic scan.
		registerAburameJutsu("shino_aburame_kikaichu_sphere", "Chakra Drain Insect", 40.0, "iceeramen:kikaichu_sphere_unlock", 100, ADVANCED_STAT_GATE);
		registerAburameJutsu("shino_aburame_chakra_drain_insect", "Kikaichu Sphere", 90.0, "iceeramen:chakra_drain_insect_unlock", 200, STARTER_STAT_GATE);
		// Storm release: advanced, release key "storm", with 100 and 75 ticks from the guess
		// table.
		registerJutsu("storm_release", "Laser Circus", 20.0, "iceeramen:storm", "iceeramen:laser_circus_unlock");
		registerJutsu("storm_release", "Black Hunting", 30.0, "iceeramen:storm", "iceeramen:black_hunting_unlock");
		// "tensigan" matches isExcludedClanSource, so both explosions are archived; they share the
		// tenseigan symbol icon and the 100-tick default.
		registerJutsu("tensigan", "Silver Wheel Reincarnation Explosion", 500.0, "iceeramen:tensigan_clan_unlock");
		registerJutsu("tensigan", "Golden Wheel Reincarnation Explosion", 500.0, "iceeramen:tensigan_clan_unlock");
		// "tsuchigumo" is the one key isArchivedClanSource accepts, so these are archived as well.
		registerJutsu("tsuchigumo", "Fury", 300.0, "iceeramen:tsuchigumo", "iceeramen:fury_unlock");
		registerJutsu("tsuchigumo", "Creation Of Heaven and Earth", 50.0, "iceeramen:tsuchigumo", "iceeramen:creationofheavenunlock");
		// Water and wind are basic natures; the guess table gives Water Dragon 140, Shark Bullet
		// 80, Vacuum Wave 60 and Breakthrough 90 ticks.
		registerJutsu("water_release", "Water Dragon", 85.0, "iceeramen:water_release", "iceeramen:water_dragon_unlock");
		registerJutsu("water_release", "Shark Bullet", 50.0, "iceeramen:water_release", "iceeramen:shark_bullet_unlock");
		registerJutsu("wind_release", "Vacuum Wave", 45.0, "iceeramen:wind_release", "iceeramen:vacuum_wave_unlock");
		registerJutsu("wind_release", "Breakthrough", 65.0, "iceeramen:wind_release", "iceeramen:breakthrough_unlock");
		// Gates 1 to 8 become ids "gate_1" to "gate_8"; the strength gate, icon, unlock id and
		// cooldown all come from lookups keyed by the gate number.
		registerGate(1, 20);
		registerGate(2, 30);
		registerGate(3, 40);
		registerGate(4, 50);
		registerGate(5, 60);
		registerGate(6, 70);
		registerGate(7, 85);
		registerGate(8, 100);
		// Registers the plain base Sharingan, three branch variants and, further down, an archived
		// beta variant; isBattleBarAssignable refuses the four variants and
		// canonicalBattleBarRequirementId folds them into "base_sharingan".
		registerDojutsuBase("base_sharingan", "Sasuke Base Sharingan", "base_sharingan", "iceeramen:sasuke_uchiha", "Sasuke Uchiha clan", "iceeramen:base_sharingan_unlock", "Sasuke Base Sharingan");
		registerDojutsuBase("base_sharingan_itachi", "Itachi Base Sharingan", "base_sharingan_itachi", "iceeramen:itachi_uchiha", "Itachi Uchiha clan", "iceeramen:base_sharingan_itachi_unlock", "Itachi Base Sharingan");
		registerDojutsuBase("base_sharingan_obito", "Obito Base Sharingan", "base_sharingan_obito", "iceeramen:obito_uchiha", "Obito Uchiha clan", "iceeramen:base_sharingan_obito_unlock", "Obito Base Sharingan");
		// registerDojutsu gives this id the fallback base Sharingan unlock and, since it is
		// neither byakugan nor tenseigan, moves it to "archived_clan" with no visibility unlock.
		registerDojutsu("base_sharingan_beta", "Base Sharingan", "beta_tester_base_sharingan");
		registerDojutsuBase("base_sharingan_one_eye", "One Eyed Sharingan", "one_eyed_sharingan", "iceeramen:hatake_unlock", "Hatake clan", "iceeramen:one_eye_unlock", "One Eyed Sharingan");
		// Each Mangekyo needs the Uchiha clan, its owner clan and that owner's base Sharingan
		// unlock for both visibility and use, plus its own Mangekyo unlock to use.
		registerMangekyo("sasuke_ms", "Sasuke Mangekyo Sharingan", "sasuke_ms", "iceeramen:sasuke_uchiha", "Sasuke Uchiha clan", "iceeramen:base_sharingan_unlock", "Sasuke Base Sharingan", "iceeramen:sasuke_ms_unlock", "Sasuke Mangekyo Sharingan", "textures/items/sasukems.png");
		registerMangekyo("itachi_ms", "Itachi Mangekyo Sharingan", "itachi_ms", "iceeramen:itachi_uchiha", "Itachi Uchiha clan", "iceeramen:base_sharingan_itachi_unlock", "Itachi Base Sharingan", "iceeramen:itachi_ms_unlock", "Itachi Mangekyo Sharingan", "textures/items/itachims.png");
		registerMangekyo("obito_ms", "Obito Mangekyo Sharingan", "obito_ms", "iceeramen:obito_uchiha", "Obito Uchiha clan", "iceeramen:base_sharingan_obito_unlock", "Obito Base Sharingan", "iceeramen:obito_ms_unlock", "Obito Mangekyo Sharingan", "textures/items/obitoms.png");
		registerMangekyo("one_eyed_ms", "One Eyed Mangekyo Sharingan", "one_eyed_ms", "iceeramen:hatake_unlock", "Hatake clan", "iceeramen:one_eye_unlock", "One Eyed Sharingan", "iceeramen:one_eyed_ms_unlock", "One Eyed Mangekyo Sharingan", "textures/items/obitoms.png");
		// byakugan and tenseigan both add the Hyuga clan unlock; tenseigan also carries the
		// two-roll source text.
		registerDojutsu("byakugan", "Byakugan", "byakugan_item");
		registerDojutsu("tenseigan", "Tenseigan", "tensigan_item");
		registerTenseiganChakraMode();
		// Rinnegan is learned from the Uchiha and Hashirama Senju clan unlocks, but seeing and
		// using it, and both Rinnegan jutsu, need only the Rinnegan unlock.
		registerRinneganPath();
		// The Susanoo action copies stage 1's level 55, genjutsu 40, chakra 100 and icon; the
		// stages follow with rising level, genjutsu and chakra.
		registerSusanooAction();
		registerSusanooStage("susanoo_stage_1", "Susanoo Ribcage", 55, 40, 100);
		registerSusanooStage("susanoo_stage_2", "Susanoo Stage 2", 65, 50, 250);
		registerSusanooStage("susanoo_stage_3", "Susanoo Stage 3", 75, 60, 300);
		// All six tailed-beast entries share the single stage 1 unlock and 500 chakra; only id,
		// display name, icon and cooldown differ.
		registerTailedBeastStage("tailed_beast_stage_1", "Tailed Beast Cloak", 20, 10);
		registerTailedBeastStage("tailed_beast_stage_2", "Stage 1 Tailed Beast", 30, 30);
		registerTailedBeastStage("tailed_beast_stage_3", "Stage 2 Tailed Beast", 40, 50);
		registerTailedBeastStage("tailed_beast_mode", "Tailed Beast Mode", 50, 60);
		registerTailedBeastStage("tailed_beast_chakra_mode", "Tailed Beast Chakra Mode", 60, 70);
		registerTailedBeastStage("tailed_beast_chakra_mode_2", "Tailed Beast Chakra Mode 2", 75, 100);
		// Sage modes share one builder shape; each differs only by id, display name, unlock and
		// icon.
		registerSageMode("sage_imperfect_toad", "Imperfect Toad Sage", "iceeramen:imperfect_toad_unlock", "Imperfect Toad Unlock", "textures/items/imperfectsagemode.png");
		registerSageMode("sage_snake", "Snake Sage", "iceeramen:snake_sage_mode_unlock", "Snake Sage Unlock", "textures/items/snakesage.png");
		registerSageMode("sage_perfect_toad", "Perfect Toad Sage", "iceeramen:toad_sage_mode_unlock", "Perfect Toad Unlock", "textures/items/perfectsagemode.png");
		registerSageMode("sage_hashirama", "Hashirama Sage", "iceeramen:hashirama_sage_mode_unlock", "Hashirama Sage Unlock", "textures/items/hashirama.png");
		// Same shape as the sage modes above, with source text saying the mode cannot be obtained.
		registerDormantSageMode("sage_corrupted_toad", "Corrupted Toad Sage", "iceeramen:the_corruption_of_the_toads", "Corrupted Toad Sage Unlock", "textures/items/corruptedsenjutsurelease.png");
		registerSageMode("sage_dragon", "Dragon Sage", "iceeramen:become_the_dragon", "Dragon Sage Unlock", "textures/items/dragonsenjutsurelease.png");
		// Lee-clan Strong Fist and Night Guy are registered last, after the gates they sit beside
		// in the clan.
		registerStrongFist();
		registerNightGuy();
	}

	private JutsuRequirementRegistry() {
	}

	/**
	 * Plain map lookup; unknown or null ids give null, and the stored key is the exact,
	 * case-sensitive id.
	 */
	public static JutsuRequirement get(String id) {
		return BY_ID.get(id);
	}

	/**
	 * Read-only view over the live table in registration order; writes through it throw
	 * UnsupportedOperationException.
	 */
	public static Map<String, JutsuRequirement> all() {
		return Collections.unmodifiableMap(BY_ID);
	}

	/**
	 * Decides whether an entry may go on a battle bar. The null check comes first so the getter
	 * calls below never see a null requirement; an entry also fails when it is not implemented, is
	 * a placeholder, or has slot type "none".
	 */
	public static boolean isBattleBarAssignable(JutsuRequirement requirement) {
		if (requirement == null || !requirement.isImplemented() || requirement.isPlaceholder()
				|| "none".equals(requirement.getSlotType())) {
			return false;
		}

		String id = requirement.getId();
		// Entries whose category is "mode" (sage, tenseigan chakra mode, tailed-beast stages)
		// qualify only when JutsuCastRegistry has a cast for the same id; mode-slot entries in the
		// "clan" category skip this check.
		if ("mode".equals(requirement.getCategory()) && JutsuCastRegistry.get(id) == null) {
			return false;
		}

		// Ids refused by name even when every check above passes; SusanooModeSystem decides which
		// ids count as legacy Susanoo stages.
		return !"ice_release_ice_dragon".equals(id)
				&& !"senju_wood_dragon".equals(id)
				&& !SusanooModeSystem.isLegacyStageRequirement(id)
				&& !isAlternateBaseSharingan(id);
	}

	/**
	 * Folds ids that isBattleBarAssignable refuses into the one id that stands for them: the four
	 * alternate base Sharingans become "base_sharingan", legacy Susanoo stages become "susanoo",
	 * anything else is returned unchanged.
	 */
	public static String canonicalBattleBarRequirementId(String requirementId) {
		if (isAlternateBaseSharingan(requirementId)) {
			return "base_sharingan";
		}

		return SusanooModeSystem.isLegacyStageRequirement(requirementId) ? "susanoo" : requirementId;
	}

	/**
	 * Exact, case-sensitive comparisons; "base_sharingan" itself is not in the list, so it stays
	 * assignable.
	 */
	private static boolean isAlternateBaseSharingan(String requirementId) {
		return "base_sharingan_itachi".equals(requirementId)
				|| "base_sharingan_obito".equals(requirementId)
				|| "base_sharingan_beta".equals(requirementId)
				|| "base_sharingan_one_eye".equals(requirementId);
	}

	/**
	 * Shortcut that only accepts entries in the "jutsu" slot; for example a stored "gate_1"
	 * resolves to "" here because that entry's slot is "mode".
	 */
	public static String resolveSavedJutsuRequirementId(String savedRequirementId) {
		return resolveSavedRequirementId(savedRequirementId, "jutsu");
	}

	/**
	 * Turns a stored token into a registered id, or "" when none or several fit; a null or empty
	 * slotType accepts every slot. Example: "Rock Armor" is not an id, normalizes to "rock_armor",
	 * and matches only the display name of "earth_release_rock_armor", so that id is returned.
	 */
	public static String resolveSavedRequirementId(String savedRequirementId, String slotType) {
		if (savedRequirementId == null || savedRequirementId.trim().isEmpty()) {
			return "";
		}

		String trimmed = savedRequirementId.trim();
		// An exact id hit ends the search: on a slot mismatch it returns "" without trying the
		// fuzzy match below.
		JutsuRequirement direct = get(trimmed);
		if (direct != null) {
			return slotType == null || slotType.isEmpty() || slotType.equals(direct.getSlotType()) ? trimmed : "";
		}

		// Normalizing here, after the exact lookup, means an id that differs from a registered one
		// only by case or separators still reaches the scan; a token with no letters or digits
		// ends as "".
		String normalizedSavedId = normalizeSavedRequirementToken(trimmed);
		if (normalizedSavedId.isEmpty()) {
			return "";
		}

		// Runs before the scan because the display names of the two Aburame entries overlap the
		// other entry's id, so the generic match would report both and give up.
		String historicalAburameId = resolveHistoricalAburameRequirementId(normalizedSavedId, slotType);
		if (!historicalAburameId.isEmpty()) {
			return historicalAburameId;
		}

		String matchedRequirementId = "";
		// Each entry is tried against its id, display name and selected move. A saved
		// "legacy_hatake_kamui" ends with "_hatake_kamui" and also with "_kamui", so it matches
		// both hatake_kamui and obito_kamui and resolves to "".
		for (Map.Entry<String, JutsuRequirement> entry : BY_ID.entrySet()) {
			String modernRequirementId = entry.getKey();
			JutsuRequirement requirement = entry.getValue();
			if ((slotType != null && !slotType.isEmpty() && !slotType.equals(requirement.getSlotType()))
					|| !savedRequirementMatches(normalizedSavedId, modernRequirementId, requirement)) {
				continue;
			}
			// More than one requirement fits the saved token, so the match is ambiguous.
			if (!matchedRequirementId.isEmpty() && !matchedRequirementId.equals(modernRequirementId)) {
				return "";
			}
			matchedRequirementId = modernRequirementId;
		}

		// Empty when nothing matched, otherwise the one id that fit.
		return matchedRequirementId;
	}

	/**
	 * Common path for simple clan and release jutsu: category, slot type, release key, icon,
	 * cooldown and scaling stat are all derived from the source key and display name, then the
	 * unlock list is applied and four override passes may adjust the builder before it is
	 * registered. Throws from sanitize if either key reduces to nothing.
	 */
	private static void registerJutsu(String sourceKey, String displayName, double chakraCost, String... unlockIds) {
		// getCategoryForSourceKey only yields "archived_clan", "basic_nature", "advanced_release"
		// or "clan", so this slot type is always "jutsu"; the Iburi, Hyuga and Kaguya overrides
		// are what move specific entries to "mode" or "dojutsu".
		String category = getCategoryForSourceKey(sourceKey);
		String slotType = getSlotTypeForCategory(category);
		String releaseKey = getReleaseKeyForSourceKey(sourceKey);
		// For "earth_release" and "Rock Armor" this yields id "earth_release_rock_armor", learn
		// and unlock source "Rock Armor Unlock", the rock armor icon, 1000 ticks and chakra
		// scaling; the tier starts as "Modern jutsu gate" and may be replaced by the passes below.
		JutsuRequirement.Builder builder = JutsuRequirement.builder(sanitize(sourceKey) + "_" + sanitize(displayName), displayName)
				.chakra(chakraCost)
				.selectedMove(displayName)
				.learnSource(displayName + " Unlock")
				.unlockSource(displayName + " Unlock")
				.category(category)
				.slotType(slotType)
				.releaseKey(releaseKey)
				.iconTexture(firstNonEmpty(guessIconTexturePath(displayName), guessCategoryIconTexturePath(sourceKey)))
				.cooldownTicks(guessCooldownTicks(displayName, sourceKey))
				.scalingStat(getScalingStat(category, sourceKey))
				.tier("Modern jutsu gate");
		// Only the first unlock controls visibility; every unlock is required to use the jutsu.
		for (int index = 0; index < unlockIds.length; index++) {
			// prettyUnlockName turns "iceeramen:earth_release" into the label "Earth Release".
			String unlockId = unlockIds[index];
			String label = prettyUnlockName(unlockId);
			if (index == 0) {
				builder.visibilityUnlock(unlockId, label);
			}
			builder.useUnlock(unlockId, label);
		}

		// The order matters: applyClanRework sets tier "Clan branch" and the clan stat first, and
		// the Iburi and Kaguya overrides then replace the tier with "Clan mode" and change slot
		// and cooldown, keeping the stat gate the rework added.
		applyClanRework(builder, sourceKey, displayName);
		applyIburiModeOverrides(builder, sourceKey, displayName);
		applyHyugaDojutsuOverrides(builder, sourceKey, displayName);
		applyKaguyaModeOverrides(builder, sourceKey, displayName);
		register(builder.build());
	}

	/**
	 * All four share the Uchiha and Sasuke Uchiha visibility and use unlocks and differ in their
	 * mission unlock, cost, icon and cooldown; Kirin costs 200 chakra and 500 ticks, the Chidori
	 * variants 150 chakra each.
	 */
	private static void registerSasukeClanMissionRewards() {
		register(JutsuRequirement.builder(SASUKE_CHIDORI_REQUIREMENT_ID, "Chidori").chakra(150.0).selectedMove("Chidori")
				.learnSource("Sasuke Clan Mission path").unlockSource("Kakashi's Chidori Training")
				.visibilityUnlock("iceeramen:uchiha", "Uchiha clan")
				.visibilityUnlock("iceeramen:sasuke_uchiha", "Sasuke Uchiha clan")
				.useUnlock("iceeramen:uchiha", "Uchiha clan")
				.useUnlock("iceeramen:sasuke_uchiha", "Sasuke Uchiha clan")
				.useUnlock(SASUKE_CHIDORI_UNLOCK, "Chidori Clan Mission")
				.category("clan").slotType("jutsu").releaseKey("uchiha_sasuke").iconTexture(texture("chidori_copy.png"))
				.cooldownTicks(400).scalingStat("chakra").tier("Clan mission reward").build());
		register(JutsuRequirement.builder(SASUKE_CHIDORI_CURRENT_REQUIREMENT_ID, "Chidori Current").chakra(150.0).selectedMove("Chidori Current")
				.learnSource("Sasuke Clan Mission path").unlockSource("Chidori Current Mastery")
				.visibilityUnlock("iceeramen:uchiha", "Uchiha clan")
				.visibilityUnlock("iceeramen:sasuke_uchiha", "Sasuke Uchiha clan")
				.useUnlock("iceeramen:uchiha", "Uchiha clan")
				.useUnlock("iceeramen:sasuke_uchiha", "Sasuke Uchiha clan")
				.useUnlock(SASUKE_CHIDORI_CURRENT_UNLOCK, "Chidori Current Clan Mission")
				.category("clan").slotType("jutsu").releaseKey("uchiha_sasuke").iconTexture("textures/items/chidoriv2.png")
				.cooldownTicks(320).scalingStat("chakra").tier("Clan mission reward").build());
		register(JutsuRequirement.builder(SASUKE_CHIDORI_SPEAR_REQUIREMENT_ID, "Chidori Spear").chakra(150.0).selectedMove("Chidori Spear")
				.learnSource("Sasuke Clan Mission path").unlockSource("Severing Bonds")
				.visibilityUnlock("iceeramen:uchiha", "Uchiha clan")
				.visibilityUnlock("iceeramen:sasuke_uchiha", "Sasuke Uchiha clan")
				.useUnlock("iceeramen:uchiha", "Uchiha clan")
				.useUnlock("iceeramen:sasuke_uchiha", "Sasuke Uchiha clan")
				.useUnlock(SASUKE_CHIDORI_SPEAR_UNLOCK, "Severing Bonds Clan Mission")
				.category("clan").slotType("jutsu").releaseKey("uchiha_sasuke").iconTexture("textures/items/chirdori_spear.png")
				.cooldownTicks(400).scalingStat("chakra").tier("Clan mission reward").build());
		register(JutsuRequirement.builder(SASUKE_KIRIN_REQUIREMENT_ID, "Kirin").chakra(200.0).selectedMove("Kirin")
				.learnSource("Sasuke Clan Mission path").unlockSource("Surpassing the Serpent")
				.visibilityUnlock("iceeramen:uchiha", "Uchiha clan")
				.visibilityUnlock("iceeramen:sasuke_uchiha", "Sasuke Uchiha clan")
				.useUnlock("iceeramen:uchiha", "Uchiha clan")
				.useUnlock("iceeramen:sasuke_uchiha", "Sasuke Uchiha clan")
				.useUnlock(SASUKE_KIRIN_UNLOCK, "Surpassing the Serpent Clan Mission")
				.category("clan").slotType("jutsu").releaseKey("uchiha_sasuke").iconTexture(texture("kirin_copy.png"))
				.cooldownTicks(500).scalingStat("chakra").tier("Clan mission reward").build());
	}

	/**
	 * Itachi mission reward gated on the Uchiha and Itachi Uchiha clans plus its mission unlock,
	 * scaling on genjutsu with no stat gate.
	 */
	private static void registerShacklingStakes() {
		register(JutsuRequirement.builder("itachi_shackling_stakes", "Shackling Stakes").chakra(200.0).selectedMove("Shackling Stakes")
				.learnSource("Itachi Clan Mission path").unlockSource("Shackling Stakes Clan Mission")
				.visibilityUnlock("iceeramen:uchiha", "Uchiha clan")
				.visibilityUnlock("iceeramen:itachi_uchiha", "Itachi Uchiha clan")
				.useUnlock("iceeramen:uchiha", "Uchiha clan")
				.useUnlock("iceeramen:itachi_uchiha", "Itachi Uchiha clan")
				.useUnlock(SHACKLING_STAKES_UNLOCK, "Shackling Stakes Clan Mission")
				.category("clan").slotType("jutsu").releaseKey("uchiha_itachi").iconTexture(texture("baseshariitem_copy.png"))
				.cooldownTicks(180).scalingStat("genjutsu").tier("Clan mission reward").build());
	}

	/**
	 * Needs four use unlocks, including the Itachi Mangekyo, and a genjutsu gate of 30; its id
	 * "itachi_amatersu_fireball" is distinct from the Sasuke entry built by registerJutsu.
	 */
	private static void registerItachiAmaterasu() {
		register(JutsuRequirement.builder("itachi_amatersu_fireball", "Amaterasu").chakra(100.0).selectedMove("Amaterasu")
				.learnSource("Itachi Clan Mission path").unlockSource("Night of Tragedy")
				.visibilityUnlock("iceeramen:uchiha", "Uchiha clan")
				.visibilityUnlock("iceeramen:itachi_uchiha", "Itachi Uchiha clan")
				.useUnlock("iceeramen:uchiha", "Uchiha clan")
				.useUnlock("iceeramen:itachi_uchiha", "Itachi Uchiha clan")
				.useUnlock(ITACHI_MANGEKYO_UNLOCK, "Itachi Mangekyo Sharingan")
				.useUnlock(ITACHI_AMATERASU_UNLOCK, "Night of Tragedy Clan Mission")
				.category("clan").slotType("jutsu").releaseKey("uchiha_itachi").iconTexture(texture("amafireball_copy.png"))
				.cooldownTicks(100).stat("genjutsu", ADVANCED_STAT_GATE).scalingStat("genjutsu").tier("Clan mission reward").build());
	}

	/**
	 * Uses the Sasuke Mangekyo unlock as a prerequisite and sets the elite chakra gate of 45
	 * directly.
	 */
	private static void registerInfernoSwordFlameControl() {
		register(JutsuRequirement.builder("sasuke_uchiha_flame_control", "Inferno Sword Flame Control").chakra(30.0).selectedMove("Inferno Sword Flame Control")
				.learnSource("Sasuke Uchiha path").unlockSource("Inferno Sword Flame Control")
				.visibilityUnlock("iceeramen:uchiha", "Uchiha clan").visibilityUnlock("iceeramen:sasuke_uchiha", "Sasuke Uchiha clan")
				.useUnlock("iceeramen:uchiha", "Uchiha clan")
				.useUnlock("iceeramen:sasuke_uchiha", "Sasuke Uchiha clan")
				.useUnlock("iceeramen:sasuke_ms_unlock", "Sasuke Mangekyo Sharingan")
				.useUnlock("iceeramen:flame_control_unlock", "Inferno Sword Flame Control")
				.category("clan").slotType("jutsu").releaseKey("uchiha_sasuke").iconTexture(texture("flamecontrol_copy.png"))
				.cooldownTicks(250).stat("chakra", ELITE_STAT_GATE).scalingStat("chakra").tier("Clan branch").build());
	}

	/**
	 * Builds an Aburame entry with the base clan and the branch as both visibility and use
	 * unlocks, plus the move unlock for use; labels come from prettyUnlockName, e.g. "Shino
	 * Aburame" for "iceeramen:shino_aburame".
	 */
	private static void registerAburameJutsu(String id, String displayName, double chakraCost, String unlockId, int cooldownTicks, int statGate) {
		String baseClanUnlock = "iceeramen:aburame";
		String branchUnlock = "iceeramen:shino_aburame";
		String unlockLabel = displayName + " Unlock";
		register(JutsuRequirement.builder(id, displayName).chakra(chakraCost).selectedMove(displayName)
				.learnSource(unlockLabel).unlockSource(unlockLabel)
				.visibilityUnlock(baseClanUnlock, prettyUnlockName(baseClanUnlock))
				.visibilityUnlock(branchUnlock, prettyUnlockName(branchUnlock))
				.useUnlock(baseClanUnlock, prettyUnlockName(baseClanUnlock))
				.useUnlock(branchUnlock, prettyUnlockName(branchUnlock))
				.useUnlock(unlockId, unlockLabel)
				.category("clan").slotType("jutsu").releaseKey("aburame").iconTexture(texture("abu_copy.png"))
				.cooldownTicks(cooldownTicks).stat("chakra", statGate).scalingStat("chakra").tier("Clan branch").build());
	}

	/**
	 * Kaguya's Bone Spikes is hand-built under id "kaguya_finger_bullets" with a strength gate of
	 * 15 and strength scaling.
	 */
	private static void registerKaguyaBoneSpikes() {
		register(JutsuRequirement.builder("kaguya_finger_bullets", "Bone Spikes").chakra(90.0).selectedMove("Bone Spikes")
				.learnSource("Bone Spikes Unlock").unlockSource("Bone Spikes Unlock")
				.visibilityUnlock("iceeramen:kaguya", "Kaguya").useUnlock("iceeramen:kaguya", "Kaguya")
				.useUnlock("iceeramen:finger_bullets_unlock", "Bone Spikes Unlock")
				.category("clan").slotType("jutsu").releaseKey("kaguya").iconTexture("textures/items/clansymbolkaguya.png")
				.cooldownTicks(160).stat("strength", STARTER_STAT_GATE).scalingStat("strength").tier("Clan branch").build());
	}

	/**
	 * Builds Strong Fist with no chakra cost or selected move, a cooldown of 0 and a strength gate
	 * of 15.
	 */
	private static void registerStrongFist() {
		register(JutsuRequirement.builder("strong_fist", "Strong Fist")
				.visibilityUnlock("iceeramen:lee", "Lee clan")
				.useUnlock("iceeramen:lee", "Lee clan")
				.useUnlock("iceeramen:strong_fist_unlock", "Strong Fist")
				.category("clan").slotType("jutsu").releaseKey("lee").iconTexture("textures/screens/gategreen_copy.png")
				.cooldownTicks(0).stat("strength", STARTER_STAT_GATE).scalingStat("strength").tier("Clan branch").build());
	}

	/**
	 * Night Guy needs the same Gate of Death unlock as gate 8, plus a strength gate of 60 set
	 * directly rather than from the shared constants.
	 */
	private static void registerNightGuy() {
		register(JutsuRequirement.builder("night_guy", "Night Guy").selectedMove("Night Guy")
				.visibilityUnlock("iceeramen:lee", "Lee clan")
				.useUnlock("iceeramen:lee", "Lee clan")
				.useUnlock("iceeramen:gate_of_death_unlock", "Gate of Death Unlock")
				.category("clan").slotType("jutsu").releaseKey("lee").iconTexture("textures/screens/nightguy_copy.png")
				.cooldownTicks(200).stat("strength", 60).scalingStat("strength").tier("Clan branch").build());
	}

	/**
	 * Adds clan prerequisites and a stat gate to a registerJutsu builder. Null inputs leave the
	 * builder as is. Archived or excluded sources are relabelled and return at once, so they never
	 * receive clan unlocks or a stat gate.
	 */
	private static void applyClanRework(JutsuRequirement.Builder builder, String sourceKey, String displayName) {
		if (builder == null || sourceKey == null) {
			return;
		}
		// Relabels the release key as well, so archived entries no longer carry the key derived
		// from the source.
		if (isArchivedClanSource(sourceKey) || isExcludedClanSource(sourceKey)) {
			builder.category("archived_clan").releaseKey("archived_clan").tier("Archived clan gate");
			return;
		}
		// Base clan unlocks are added after the unlocks the caller listed, e.g. hatake, obito and
		// sasuke_uchiha entries also need "iceeramen:uchiha" to be seen and used.
		String branchBaseUnlock = getBaseClanUnlockForSourceKey(sourceKey);
		if (!branchBaseUnlock.isEmpty()) {
			builder.visibilityUnlock(branchBaseUnlock, prettyUnlockName(branchBaseUnlock));
			builder.useUnlock(branchBaseUnlock, prettyUnlockName(branchBaseUnlock));
		}
		String branchUnlock = getBranchUnlockForSourceKey(sourceKey);
		if (!branchUnlock.isEmpty()) {
			builder.visibilityUnlock(branchUnlock, prettyUnlockName(branchUnlock));
			builder.useUnlock(branchUnlock, prettyUnlockName(branchUnlock));
		}
		// Both a stat and a positive gate are required; sources with no default branch stat, such
		// as the basic releases, keep their derived scaling stat and the "Modern jutsu gate" tier.
		String stat = getClanStat(sourceKey, displayName);
		int gate = getClanStatGate(sourceKey, displayName);
		if (!stat.isEmpty() && gate > 0) {
			builder.stat(stat, gate).scalingStat(stat).tier("Clan branch");
		}
	}

	/**
	 * Turns only "iburi" + Smoke Form into a clan mode-slot entry; the comparison uses the
	 * sanitized name "smoke_form", so spacing or case in the display name does not matter.
	 */
	private static void applyIburiModeOverrides(JutsuRequirement.Builder builder, String sourceKey, String displayName) {
		if (builder == null) {
			return;
		}
		if ("iburi".equals(sourceKey) && "smoke_form".equals(sanitize(displayName))) {
			builder.category("clan").slotType("mode").releaseKey("iburi").tier("Clan mode");
		}
	}

	/**
	 * Only for "hyuga" + Byakugan Activate: forces zero chakra, the dojutsu slot, the byakugan
	 * icon, 80 ticks and tier "Clan branch", keeping the genjutsu stat the clan rework set.
	 */
	private static void applyHyugaDojutsuOverrides(JutsuRequirement.Builder builder, String sourceKey, String displayName) {
		if (builder == null) {
			return;
		}
		if ("hyuga".equals(sourceKey) && "byakugan_activate".equals(sanitize(displayName))) {
			builder.chakra(0.0)
					.category("clan").slotType("dojutsu").releaseKey("hyuga")
					.iconTexture(texture("byakugan_copy.png"))
					.cooldownTicks(80)
					.tier("Clan branch");
		}
	}

	/**
	 * Matches both bone armor names exactly, so any other Kaguya entry is left alone; the
	 * curse-mark variant gets 3600 ticks and the plain one 3000.
	 */
	private static void applyKaguyaModeOverrides(JutsuRequirement.Builder builder, String sourceKey, String displayName) {
		if (builder == null) {
			return;
		}
		String key = sanitize(displayName);
		if ("kaguya".equals(sourceKey) && ("bone_armor".equals(key) || "bone_armor_curse_mark".equals(key))) {
			builder.chakra(250.0).category("clan").slotType("mode").releaseKey("kaguya")
					.cooldownTicks("bone_armor_curse_mark".equals(key) ? 3600 : 3000)
					.tier("Clan mode");
		}
	}

	/**
	 * Example: gate 5 becomes "gate_5" with unlock "iceeramen:gate_of_limit_unlock", the red gate
	 * icon, 6000 ticks and a strength gate of 45; the Lee clan unlock is needed to see and use
	 * every gate.
	 */
	private static void registerGate(int gate, int taijutsu) {
		register(JutsuRequirement.builder("gate_" + gate, "Gate " + gate).selectedMove("Gate " + gate)
				.visibilityUnlock("iceeramen:lee", "Lee clan")
				.useUnlock("iceeramen:lee", "Lee clan")
				.useUnlock(getGateUnlockId(gate), getGateUnlockLabel(gate))
				.category("clan").slotType("mode").releaseKey("lee").iconTexture(getGateIconTexture(gate))
				.cooldownTicks(getGateCooldownTicks(gate)).stat("strength", getGateStatGate(gate)).scalingStat("strength").tier("Clan branch").build());
	}

	/**
	 * Common path for byakugan, tenseigan and the archived base Sharingan: the unlock id comes
	 * from getDojutsuUnlockId and every branch gets genjutsu 15 and 80 ticks; only byakugan and
	 * tenseigan add the Hyuga clan unlock, and any other id is relabelled "archived_clan".
	 */
	private static void registerDojutsu(String id, String displayName, String sourceKey) {
		String unlock = getDojutsuUnlockId(id);
		JutsuRequirement.Builder builder = JutsuRequirement.builder(id, displayName).chakra(0.0)
				.useUnlock(unlock, displayName + " Unlock")
				.category("clan").slotType("dojutsu").releaseKey("hyuga")
				.iconTexture(getDojutsuIconTexture(id, sourceKey))
				.cooldownTicks(80).stat("genjutsu", STARTER_STAT_GATE).scalingStat("genjutsu").tier("Clan branch");
		if ("byakugan".equals(id)) {
			builder.visibilityUnlock("iceeramen:hyuga", "Hyuga clan")
					.useUnlock("iceeramen:hyuga", "Hyuga clan");
		} else if ("tenseigan".equals(id)) {
			builder.learnSource("Two lifetime Hyuga clan-roll awards")
					.unlockSource("Award Hyuga from clan rolls twice")
					.visibilityUnlock("iceeramen:hyuga", "Hyuga clan")
					.useUnlock("iceeramen:hyuga", "Hyuga clan");
		} else {
			builder.category("archived_clan").releaseKey("archived_clan");
		}
		register(builder.build());
	}

	/**
	 * The plain "base_sharingan" entry ignores the display name and owner arguments: it is named
	 * "Sharingan", needs only the Uchiha clan and the base unlock, has a 40-tick cooldown and no
	 * stat gate.
	 */
	private static void registerDojutsuBase(String id, String displayName, String sourceKey, String ownerUnlock, String ownerLabel, String unlockId, String unlockLabel) {
		if ("base_sharingan".equals(id)) {
			register(JutsuRequirement.builder(id, "Sharingan").chakra(0.0)
					.visibilityUnlock("iceeramen:uchiha", "Uchiha clan")
					.useUnlock("iceeramen:uchiha", "Uchiha clan")
					.useUnlock("iceeramen:base_sharingan_unlock", "Sharingan")
					.category("clan").slotType("dojutsu").releaseKey("uchiha").iconTexture(getDojutsuIconTexture(id, sourceKey))
					.cooldownTicks(40).scalingStat("genjutsu").tier("Clan branch").build());
			return;
		}
		// Branch variants need the Uchiha clan, the owner clan and their own unlock; release key
		// and stat follow the owner, e.g. "iceeramen:hatake_unlock" gives "uchiha_kakashi" and
		// genjutsu.
		register(JutsuRequirement.builder(id, displayName).chakra(0.0)
				.visibilityUnlock("iceeramen:uchiha", "Uchiha clan")
				.visibilityUnlock(ownerUnlock, ownerLabel)
				.useUnlock("iceeramen:uchiha", "Uchiha clan")
				.useUnlock(ownerUnlock, ownerLabel)
				.useUnlock(unlockId, unlockLabel)
				.category("clan").slotType("dojutsu").releaseKey(getUchihaBranchKey(ownerUnlock)).iconTexture(getDojutsuIconTexture(id, sourceKey))
				.cooldownTicks(80).stat(getUchihaBranchStat(ownerUnlock), STARTER_STAT_GATE).scalingStat(getUchihaBranchStat(ownerUnlock)).tier("Clan branch").build());
	}

	/**
	 * The acquisition text is chosen by id: the Sasuke and Itachi ids point to clan missions, any
	 * other id becomes "<displayName> Boss Drop", e.g. "Obito Mangekyo Sharingan Boss Drop". Stat
	 * is chakra for the Sasuke owner and genjutsu otherwise, with a gate of 30 and 120 ticks.
	 */
	private static void registerMangekyo(String id, String displayName, String sourceKey, String ownerUnlock, String ownerLabel, String baseUnlock, String baseLabel, String unlockId, String unlockLabel, String iconTexture) {
		String stat = getUchihaBranchStat(ownerUnlock);
		String acquisitionSource;
		if ("sasuke_ms".equals(id)) {
			acquisitionSource = "Sasuke Clan Mission path";
		} else if ("itachi_ms".equals(id)) {
			acquisitionSource = "Itachi Clan Mission path";
		} else {
			acquisitionSource = displayName + " Boss Drop";
		}
		register(JutsuRequirement.builder(id, displayName).chakra(0.0)
				.visibilityUnlock("iceeramen:uchiha", "Uchiha clan")
				.visibilityUnlock(ownerUnlock, ownerLabel)
				.visibilityUnlock(baseUnlock, baseLabel)
				.useUnlock("iceeramen:uchiha", "Uchiha clan")
				.useUnlock(ownerUnlock, ownerLabel)
				.useUnlock(baseUnlock, baseLabel)
				.useUnlock(unlockId, unlockLabel)
				.learnSource(acquisitionSource)
				.unlockSource(acquisitionSource)
				.category("clan").slotType("dojutsu").releaseKey(getUchihaBranchKey(ownerUnlock)).iconTexture(iconTexture)
				.cooldownTicks(120).stat(stat, ADVANCED_STAT_GATE).scalingStat(stat).tier("Clan branch").build());
	}

	/**
	 * bossChance is placed in both source texts; every sage entry has category and slot "mode", so
	 * isBattleBarAssignable also needs a JutsuCastRegistry entry for its id.
	 */
	private static void registerSageMode(String id, String displayName, String unlock, String unlockLabel, String iconTexture) {
		String bossChance = "1%";
		register(JutsuRequirement.builder(id, displayName).chakra(0.0)
				.learnSource("Sage Mode Store roll or corresponding hourly Sage boss " + bossChance + " reward roll")
				.unlockSource("Obtain from a Sage Mode Store roll or win the corresponding hourly Sage boss's independent "
						+ bossChance + " reward roll as an eligible contributor")
				.visibilityUnlock(unlock, unlockLabel)
				.useUnlock(unlock, unlockLabel)
				.category("mode").slotType("mode").releaseKey("sage").iconTexture(iconTexture)
				.cooldownTicks(4800).scalingStat("chakra").tier("Modes and elite dojutsu").build());
	}

	/**
	 * Same fields as registerSageMode except the learn and unlock text.
	 */
	private static void registerDormantSageMode(String id, String displayName, String unlock, String unlockLabel, String iconTexture) {
		register(JutsuRequirement.builder(id, displayName).chakra(0.0)
				.learnSource("Dormant legacy Sage Mode; not currently obtainable")
				.unlockSource("Unavailable; retained only for legacy save compatibility")
				.visibilityUnlock(unlock, unlockLabel)
				.useUnlock(unlock, unlockLabel)
				.category("mode").slotType("mode").releaseKey("sage").iconTexture(iconTexture)
				.cooldownTicks(4800).scalingStat("chakra").tier("Modes and elite dojutsu").build());
	}

	/**
	 * Built on the evolved byakugan unlock rather than the Hyuga clan, plus a separate unlock for
	 * use; as a "mode" category entry it also depends on JutsuCastRegistry for battle bar use.
	 */
	private static void registerTenseiganChakraMode() {
		register(JutsuRequirement.builder("tenseigan_chakra_mode", "Tenseigan Chakra Mode").chakra(500.0)
				.learnSource("Ten lifetime Hyuga clan-roll awards")
				.unlockSource("Award Hyuga from clan rolls ten times")
				.visibilityUnlock("iceeramen:byakugan_evolved", "Tenseigan")
				.useUnlock("iceeramen:byakugan_evolved", "Tenseigan")
				.useUnlock("iceeramen:tenseigan_chakra_mode_unlock", "Ten Hyuga Rolls")
				.category("mode").slotType("mode").releaseKey("tenseigan")
				.iconTexture("textures/items/tenseiganchakramode.png")
				.cooldownTicks(4800).scalingStat("chakra").tier("Modes and elite dojutsu").build());
	}

	/**
	 * Needs both the Hashirama Senju clan and the wood branch unlock to be seen and used, like the
	 * registerJutsu Senju entries after applyClanRework.
	 */
	private static void registerSenjuWoodArmExtension() {
		register(JutsuRequirement.builder("wood_arm_extension", "Wood Arm Extension").chakra(125.0).selectedMove("Wood Arm Extension")
				.learnSource("Hashirama Senju progression").unlockSource("Hashirama Senju wood branch")
				.visibilityUnlock("iceeramen:senju", "Hashirama Senju clan")
				.visibilityUnlock("iceeramen:senju_wood_branch", "Wood branch")
				.useUnlock("iceeramen:senju", "Hashirama Senju clan")
				.useUnlock("iceeramen:senju_wood_branch", "Wood branch")
				.useUnlock("iceeramen:wood_arm_extension_unlock", "Wood Arm Extension")
				.category("clan").slotType("jutsu").releaseKey("senju_wood")
				.iconTexture("textures/items/nature_icon_wood.png").cooldownTicks(200).scalingStat("chakra")
				.tier("Clan branch").build());
	}

	/**
	 * Three entries share the Rinnegan unlock; only the base dojutsu lists learn unlocks, and only
	 * the two jutsu add their own use unlock.
	 */
	private static void registerRinneganPath() {
		register(JutsuRequirement.builder("rinnegan", "Rinnegan").chakra(0.0)
				.learnSource("Uchiha and Hashirama Senju hybrid progression")
				.unlockSource("Own both the Uchiha and Hashirama Senju clans")
				.learnUnlock("iceeramen:uchiha", "Uchiha clan")
				.learnUnlock("iceeramen:senju", "Hashirama Senju clan")
				.visibilityUnlock("iceeramen:rinnegan_unlock", "Rinnegan")
				.useUnlock("iceeramen:rinnegan_unlock", "Rinnegan")
				.category("clan").slotType("dojutsu").releaseKey("rinnegan")
				.iconTexture("textures/items/rinnegan.png").cooldownTicks(80).scalingStat("genjutsu")
				.tier("Hybrid clan path").build());
		register(JutsuRequirement.builder("rinnegan_universal_pull", "Universal Pull").chakra(150.0)
				.selectedMove("Universal Pull").learnSource("Rinnegan progression").unlockSource("Rinnegan progression")
				.visibilityUnlock("iceeramen:rinnegan_unlock", "Rinnegan")
				.useUnlock("iceeramen:rinnegan_unlock", "Rinnegan")
				.useUnlock("iceeramen:rinnegan_universal_pull_unlock", "Universal Pull")
				.category("clan").slotType("jutsu").releaseKey("rinnegan")
				.iconTexture("textures/items/rinnegan.png").cooldownTicks(240).scalingStat("chakra")
				.tier("Hybrid clan path").build());
		register(JutsuRequirement.builder("rinnegan_almighty_push", "Almighty Push").chakra(250.0)
				.selectedMove("Almighty Push").learnSource("Rinnegan progression").unlockSource("Rinnegan progression")
				.visibilityUnlock("iceeramen:rinnegan_unlock", "Rinnegan")
				.useUnlock("iceeramen:rinnegan_unlock", "Rinnegan")
				.useUnlock("iceeramen:rinnegan_almighty_push_unlock", "Almighty Push")
				.category("clan").slotType("jutsu").releaseKey("rinnegan")
				.iconTexture("textures/items/rinnegan.png").cooldownTicks(400).scalingStat("chakra")
				.tier("Hybrid clan path").build());
	}

	/**
	 * Each stage needs the Uchiha clan and the Mangekyo marker to be seen, plus Susanoo Awakened
	 * and the stage's own unlock to be used. level and the genjutsu gate are passed straight
	 * through; every stage has 4800 ticks.
	 */
	private static void registerSusanooStage(String id, String displayName, int level, int genjutsu, int chakra) {
		register(JutsuRequirement.builder(id, displayName).chakra(chakra).selectedMove(displayName)
				.visibilityUnlock("iceeramen:uchiha", "Uchiha clan")
				.visibilityUnlock(MANGEKYO_MARKER_UNLOCK, "Mangekyo Sharingan")
				.useUnlock("iceeramen:uchiha", "Uchiha clan")
				.useUnlock(MANGEKYO_MARKER_UNLOCK, "Mangekyo Sharingan")
				.useUnlock("iceeramen:susanoo_awakened", "Susanoo Awakened")
				.useUnlock(getSusanooUnlockId(id), displayName + " Unlock")
				.category("clan").slotType("jutsu").releaseKey("uchiha_susanoo").iconTexture(getSusanooIconTexture(id))
				.cooldownTicks(4800).level(level).stat("genjutsu", genjutsu).scalingStat("genjutsu").tier("Clan branch").build());
	}

	/**
	 * Unlike the stages, visibility rests on the stage 1 unlock rather than the Mangekyo marker,
	 * while use still requires the marker and Susanoo Awakened.
	 */
	private static void registerSusanooAction() {
		register(JutsuRequirement.builder("susanoo", "Susanoo").chakra(100.0).selectedMove("Susanoo")
				.visibilityUnlock("iceeramen:uchiha", "Uchiha clan")
				.visibilityUnlock("iceeramen:susanoo_stage_1_unlock", "Susanoo Ribcage Unlock")
				.useUnlock("iceeramen:uchiha", "Uchiha clan")
				.useUnlock(MANGEKYO_MARKER_UNLOCK, "Mangekyo Sharingan")
				.useUnlock("iceeramen:susanoo_awakened", "Susanoo Awakened")
				.useUnlock("iceeramen:susanoo_stage_1_unlock", "Susanoo Ribcage Unlock")
				.category("clan").slotType("jutsu").releaseKey("uchiha_susanoo").iconTexture(getSusanooIconTexture("susanoo_stage_1"))
				.cooldownTicks(4800).level(55).stat("genjutsu", 40).scalingStat("genjutsu").tier("Clan branch").build());
	}

	/**
	 * All stages share one lore-assigned unlock, fixed text and 500 chakra; icon and cooldown are
	 * looked up from the id.
	 */
	private static void registerTailedBeastStage(String id, String displayName, int level, int tailedBeastLink) {
		register(JutsuRequirement.builder(id, displayName).chakra(500.0).selectedMove(displayName)
				.learnSource("Server lore assignment")
				.unlockSource("Tailed Beasts are assigned through server lore this season.")
				.visibilityUnlock("iceeramen:tailed_beast_stage_1_unlock", "Lore-assigned Tailed Beast")
				.useUnlock("iceeramen:tailed_beast_stage_1_unlock", "Lore-assigned Tailed Beast")
				.category("mode").slotType("mode").releaseKey("tailed_beast")
				.iconTexture(getTailedBeastIconTexture(id))
				.cooldownTicks(getTailedBeastCooldownTicks(id)).scalingStat("chakra").tier("Modes and elite dojutsu").build());
	}

	/**
	 * Maps gate numbers 1 to 8 to their unlock ids; any other number gives "".
	 */
	private static String getGateUnlockId(int gate) {
		switch (gate) {
		case 1:
			return "iceeramen:gate_of_opening_unlock";
		case 2:
			return "iceeramen:gate_of_healing_unlock";
		case 3:
			return "iceeramen:gate_of_life_unlock";
		case 4:
			return "iceeramen:gate_of_pain_unlock";
		case 5:
			return "iceeramen:gate_of_limit_unlock";
		case 6:
			return "iceeramen:gate_of_view_unlock";
		case 7:
			return "iceeramen:gate_of_wonder_unlock";
		case 8:
			return "iceeramen:gate_of_death_unlock";
		default:
			return "";
		}
	}

	/**
	 * Index 0 is a blank filler so the gate number indexes the array directly; numbers outside 1
	 * to 8 fall back to "Gate Unlock".
	 */
	private static String getGateUnlockLabel(int gate) {
		String[] labels = {
				"",
				"Gate of Opening Unlock",
				"Gate of Healing Unlock",
				"Gate of Life Unlock",
				"Gate of Pain Unlock",
				"Gate of Limit Unlock",
				"Gate of View Unlock",
				"Gate of Wonder Unlock",
				"Gate of Death Unlock"
		};
		return gate > 0 && gate < labels.length ? labels[gate] : "Gate Unlock";
	}

	/**
	 * Only the three stage ids have an unlock; any other id gives "".
	 */
	private static String getSusanooUnlockId(String id) {
		if ("susanoo_stage_1".equals(id)) {
			return "iceeramen:susanoo_stage_1_unlock";
		}
		if ("susanoo_stage_2".equals(id)) {
			return "iceeramen:susanoo_stage_2_unlock";
		}
		if ("susanoo_stage_3".equals(id)) {
			return "iceeramen:susanoo_stage_3_unlock";
		}
		return "";
	}

	/**
	 * Ids not listed, such as "base_sharingan_beta", fall back to the plain base Sharingan unlock.
	 */
	private static String getDojutsuUnlockId(String id) {
		if ("base_sharingan_itachi".equals(id)) {
			return "iceeramen:base_sharingan_itachi_unlock";
		}
		if ("base_sharingan_obito".equals(id)) {
			return "iceeramen:base_sharingan_obito_unlock";
		}
		if ("base_sharingan_one_eye".equals(id)) {
			return "iceeramen:one_eye_unlock";
		}
		if ("byakugan".equals(id)) {
			return "iceeramen:byakugan_unlock";
		}
		if ("tenseigan".equals(id)) {
			return "iceeramen:byakugan_evolved";
		}
		return "iceeramen:base_sharingan_unlock";
	}

	/**
	 * Checks run in priority order, so an archived or excluded key wins before the release lists;
	 * anything that matches no list is "clan".
	 */
	private static String getCategoryForSourceKey(String sourceKey) {
		if (isArchivedClanSource(sourceKey) || isExcludedClanSource(sourceKey)) {
			return "archived_clan";
		}
		if (isBasicNatureSource(sourceKey)) {
			return "basic_nature";
		}
		if (isAdvancedReleaseSource(sourceKey)) {
			return "advanced_release";
		}
		if (sourceKey != null && (sourceKey.contains("sharingan") || sourceKey.contains("byakugan"))) {
			return "clan";
		}
		return "clan";
	}

	/**
	 * Passes "mode" and "dojutsu" through and maps every other category, null included, to
	 * "jutsu".
	 */
	private static String getSlotTypeForCategory(String category) {
		if ("mode".equals(category)) {
			return "mode";
		}
		if ("dojutsu".equals(category)) {
			return "dojutsu";
		}
		return "jutsu";
	}

	/**
	 * A clan branch key wins when there is one; otherwise release suffixes are stripped, so
	 * "earth_release" becomes "earth" and "black_lightning" stays as it is.
	 */
	private static String getReleaseKeyForSourceKey(String sourceKey) {
		if (sourceKey == null) {
			return "";
		}
		String clanBranch = getClanBranchKeyForSourceKey(sourceKey);
		if (!clanBranch.isEmpty()) {
			return clanBranch;
		}
		String key = sourceKey;
		key = key.replace("_release", "");
		key = key.replace("", "");
		key = key.replace("", "");
		key = key.replace("_forms", "");
		return key;
	}

	/**
	 * The five basic natures, matched exactly; getCategoryForSourceKey checks this before the
	 * advanced list.
	 */
	private static boolean isBasicNatureSource(String sourceKey) {
		return "fire_release".equals(sourceKey)
				|| "water_release".equals(sourceKey)
				|| "wind_release".equals(sourceKey)
				|| "earth_release".equals(sourceKey)
				|| "lightning_release".equals(sourceKey);
	}

	/**
	 * Exact match for advanced releases; "black_lightning" is included though it lacks the
	 * "_release" suffix.
	 */
	private static boolean isAdvancedReleaseSource(String sourceKey) {
		return "ice_release".equals(sourceKey)
				|| "lava_release".equals(sourceKey)
				|| "boil_release".equals(sourceKey)
				|| "scorch_release".equals(sourceKey)
				|| "storm_release".equals(sourceKey)
				|| "dust_release".equals(sourceKey)
				|| "clay_release".equals(sourceKey)
				|| "crystal_release".equals(sourceKey)
				|| "mud_release".equals(sourceKey)
				|| "black_lightning".equals(sourceKey);
	}

	/**
	 * Substring checks, so any source key containing one of these fragments is treated as excluded
	 * and archived.
	 */
	private static boolean isExcludedClanSource(String sourceKey) {
		return sourceKey != null && (sourceKey.contains("s_06_p")
				|| sourceKey.contains("so_6_p")
				|| sourceKey.contains("kaguya_otsutsuki")
				|| sourceKey.contains("tensigan"));
	}

	/**
	 * True only for "tsuchigumo", since that key is not in the modernized list.
	 */
	private static boolean isArchivedClanSource(String sourceKey) {
		if (sourceKey == null || sourceKey.isEmpty()) {
			return false;
		}
		return !isModernizedClanSource(sourceKey) && "tsuchigumo".equals(sourceKey);
	}

	/**
	 * Keys treated as reworked clan sources; isArchivedClanSource consults it before the
	 * tsuchigumo test.
	 */
	private static boolean isModernizedClanSource(String sourceKey) {
		return "hatake".equals(sourceKey)
				|| "hyuga".equals(sourceKey)
				|| "iburi".equals(sourceKey)
				|| "itachi".equals(sourceKey)
				|| "kaguya".equals(sourceKey)
				|| "medical".equals(sourceKey)
				|| "nara".equals(sourceKey)
				|| "naruto_uzumaki".equals(sourceKey)
				|| "obito".equals(sourceKey)
				|| "red_hair_uzumaki".equals(sourceKey)
				|| "sasuke_uchiha".equals(sourceKey)
				|| "senju".equals(sourceKey)
				|| "shino_aburame".equals(sourceKey);
	}

	/**
	 * Clan unlock added on top of a branch's own unlocks; e.g. "medical" entries also need
	 * "iceeramen:senju", and keys not listed get none.
	 */
	private static String getBaseClanUnlockForSourceKey(String sourceKey) {
		if ("hatake".equals(sourceKey) || "itachi".equals(sourceKey) || "obito".equals(sourceKey)
				|| "sasuke_uchiha".equals(sourceKey)) {
			return "iceeramen:uchiha";
		}
		if ("naruto_uzumaki".equals(sourceKey) || "red_hair_uzumaki".equals(sourceKey)) {
			return "iceeramen:uzumaki";
		}
		if ("medical".equals(sourceKey)) {
			return "iceeramen:senju";
		}
		if ("shino_aburame".equals(sourceKey)) {
			return "iceeramen:aburame";
		}
		return "";
	}

	/**
	 * Only "senju" has an extra branch unlock; applyClanRework adds it when non-empty.
	 */
	private static String getBranchUnlockForSourceKey(String sourceKey) {
		if ("senju".equals(sourceKey)) {
			return "iceeramen:senju_wood_branch";
		}
		return "";
	}

	/**
	 * Release key for clan branches; an empty result lets getReleaseKeyForSourceKey fall back to
	 * stripping the source key.
	 */
	private static String getClanBranchKeyForSourceKey(String sourceKey) {
		if ("hatake".equals(sourceKey)) {
			return "uchiha_kakashi";
		}
		if ("itachi".equals(sourceKey)) {
			return "uchiha_itachi";
		}
		if ("obito".equals(sourceKey)) {
			return "uchiha_obito";
		}
		if ("sasuke_uchiha".equals(sourceKey)) {
			return "uchiha_sasuke";
		}
		if ("naruto_uzumaki".equals(sourceKey)) {
			return "uzumaki_rasengan";
		}
		if ("red_hair_uzumaki".equals(sourceKey)) {
			return "uzumaki_red_hair";
		}
		if ("medical".equals(sourceKey)) {
			return "senju_medical";
		}
		if ("senju".equals(sourceKey)) {
			return "senju_wood";
		}
		if ("shino_aburame".equals(sourceKey)) {
			return "aburame";
		}
		if ("nara".equals(sourceKey)) {
			return "nara";
		}
		if ("iburi".equals(sourceKey)) {
			return "iburi";
		}
		if ("kaguya".equals(sourceKey)) {
			return "kaguya";
		}
		if ("hyuga".equals(sourceKey)) {
			return "hyuga";
		}
		return "";
	}

	/**
	 * Default stat for each clan branch, used both for scaling and for the clan stat gate; ""
	 * means the source gets no clan gate.
	 */
	private static String getDefaultClanBranchStatForSourceKey(String sourceKey) {
		if ("nara".equals(sourceKey)) {
			return "genjutsu";
		}
		if ("shino_aburame".equals(sourceKey)) {
			return "chakra";
		}
		if ("iburi".equals(sourceKey)) {
			return "agility";
		}
		if ("naruto_uzumaki".equals(sourceKey) || "senju".equals(sourceKey) || "sasuke_uchiha".equals(sourceKey)) {
			return "chakra";
		}
		if ("red_hair_uzumaki".equals(sourceKey) || "medical".equals(sourceKey)) {
			return "medical";
		}
		if ("itachi".equals(sourceKey) || "obito".equals(sourceKey)) {
			return "genjutsu";
		}
		if ("hatake".equals(sourceKey)) {
			return "agility";
		}
		if ("hyuga".equals(sourceKey) || "kaguya".equals(sourceKey)) {
			return "strength";
		}
		return "";
	}

	/**
	 * Per-move exceptions come first: any Kaguya name containing "bone_armor" uses fortitude, and
	 * Hatake Kamui and Hyuga Byakugan Activate use genjutsu; other names use the branch default.
	 */
	private static String getClanStat(String sourceKey, String displayName) {
		String key = sanitize(displayName);
		if ("kaguya".equals(sourceKey) && key.contains("bone_armor")) {
			return "fortitude";
		}
		if ("hatake".equals(sourceKey) && "kamui".equals(key)) {
			return "genjutsu";
		}
		if ("hyuga".equals(sourceKey) && "byakugan_activate".equals(key)) {
			return "genjutsu";
		}
		return getDefaultClanBranchStatForSourceKey(sourceKey);
	}

	/**
	 * Elite names give 45 and advanced names 30 whatever the stat; others get 15 only when
	 * getClanStat finds a stat. applyClanRework still drops the gate when the stat is empty.
	 */
	private static int getClanStatGate(String sourceKey, String displayName) {
		String key = sanitize(displayName);
		if ("rasenshuriken".equals(key)
				|| "wood_dragon".equals(key)
				|| "creation_rebirth".equals(key)
				|| "bone_armor_curse_mark".equals(key)
				|| "flame_control".equals(key)
				|| "intangibility".equals(key)
				|| "kamui".equals(key)) {
			return ELITE_STAT_GATE;
		}
		if ("shadow_strangle".equals(key)
				|| "kikaichu_sphere".equals(key)
				|| "smoke_form".equals(key)
				|| "bone_armor".equals(key)
				|| "air_palm".equals(key)
				|| "sealing_chains".equals(key)
				|| "amatersu_fireball".equals(key)
				|| "amaterasu_fireball".equals(key)) {
			return ADVANCED_STAT_GATE;
		}

		String stat = getClanStat(sourceKey, displayName);
		return stat.isEmpty() ? 0 : STARTER_STAT_GATE;
	}

	/**
	 * Gates 5 and above give 45, 2 to 4 give 30, and 1 or anything lower gives 15.
	 */
	private static int getGateStatGate(int gate) {
		if (gate >= 5) {
			return ELITE_STAT_GATE;
		}
		if (gate >= 2) {
			return ADVANCED_STAT_GATE;
		}
		return STARTER_STAT_GATE;
	}

	/**
	 * Release key for an Uchiha owner unlock; any unmatched owner, including the Sasuke clan
	 * unlock, maps to "uchiha_sasuke".
	 */
	private static String getUchihaBranchKey(String ownerUnlock) {
		if ("iceeramen:hatake_unlock".equals(ownerUnlock)) {
			return "uchiha_kakashi";
		}
		if ("iceeramen:itachi_uchiha".equals(ownerUnlock)) {
			return "uchiha_itachi";
		}
		if ("iceeramen:obito_uchiha".equals(ownerUnlock)) {
			return "uchiha_obito";
		}
		return "uchiha_sasuke";
	}

	/**
	 * Only the Sasuke clan owner scales on chakra; every other owner uses genjutsu.
	 */
	private static String getUchihaBranchStat(String ownerUnlock) {
		if ("iceeramen:sasuke_uchiha".equals(ownerUnlock)) {
			return "chakra";
		}
		return "genjutsu";
	}

	/**
	 * Archived entries always scale on chakra; otherwise the branch default wins, then substring
	 * tests pick genjutsu, medical or strength, and chakra is the fallback, e.g. "inuzuka" gives
	 * strength and "asuma_saru" gives chakra.
	 */
	private static String getScalingStat(String category, String sourceKey) {
		if ("archived_clan".equals(category)) {
			return "chakra";
		}
		String branchStat = getDefaultClanBranchStatForSourceKey(sourceKey);
		if (!branchStat.isEmpty()) {
			return branchStat;
		}
		if ("dojutsu".equals(category) || sourceKey != null && sourceKey.contains("uchiha")) {
			return "genjutsu";
		}
		if (sourceKey != null && (sourceKey.contains("medical") || sourceKey.contains("heal"))) {
			return "medical";
		}
		if (sourceKey != null && (sourceKey.contains("lee") || sourceKey.contains("hyuga") || sourceKey.contains("inuzuka"))) {
			return "strength";
		}
		return "chakra";
	}

	/**
	 * Exact match on the sanitized display name; "" for unknown names lets firstNonEmpty fall back
	 * to the source-key icon. Several names share an icon, e.g. Lightning Blade and Chidori.
	 */
	private static String guessIconTexturePath(String displayName) {
		String key = sanitize(displayName);
		if ("acid_rain".equals(key)) {
			return texture("acid_copy.png");
		}
		if ("air_palm".equals(key)) {
			return texture("airpalm_copy.png");
		}
		if ("all_killing_ash_bones".equals(key) || "ash_killing_bone".equals(key)) {
			return "textures/items/clansymbolotsutsukibase.png";
		}
		if ("ash_pile_burning".equals(key)) {
			return "textures/items/ashburning.png";
		}
		if ("byakugan_activate".equals(key)) {
			return texture("byakugan_copy.png");
		}
		if ("amatersu_fireball".equals(key) || "amaterasu_fireball".equals(key)) {
			return texture("amafireball_copy.png");
		}
		if ("atomic_dismantle".equals(key)) {
			return texture("dustcube_copy.png");
		}
		if ("bedrock_coffin".equals(key)) {
			return texture("bedrockcoffinjutsu_copy.png");
		}
		if ("black_hunting".equals(key)) {
			return texture("blackhuntingjutsu_copy.png");
		}
		if ("bone_armor".equals(key) || "bone_armor_curse_mark".equals(key)) {
			return "textures/items/clansymbolkaguya.png";
		}
		if ("breakthrough".equals(key)) {
			return texture("breakthrough_copy.png");
		}
		if ("c1_birds".equals(key)) {
			return texture("claybirdjutsu_copy.png");
		}
		if ("c1_spiders".equals(key)) {
			return texture("c1spider_copy.png");
		}
		if ("c2_dragon".equals(key)) {
			return texture("c2_copy.png");
		}
		if ("chakra_drain_insect".equals(key) || "kikaichu_sphere".equals(key)) {
			return texture("abu_copy.png");
		}
		if ("chidori".equals(key) || "lightning_blade".equals(key)) {
			return texture("chidori_copy.png");
		}
		if ("creation_of_heaven_and_earth".equals(key)) {
			return "textures/items/clansymboltsuchigumo.png";
		}
		if ("crimson_fruit".equals(key)) {
			return texture("crystalfruitjutsu_copy.png");
		}
		if ("dance_of_shikigami".equals(key)) {
			return texture("danceofshiniv2.png");
		}
		if ("destroyer_flame".equals(key)) {
			return texture("destroyerflame_copy.png");
		}
		if ("detachment_of_primitive_world_beam".equals(key)) {
			return texture("dismantlebeamjutsu_copy.png");
		}
		if ("earth_spikes".equals(key)) {
			return texture("earthspikes_copy.png");
		}
		if ("fang_over_fang".equals(key)) {
			return texture("fang_copy.png");
		}
		if ("finger_bullets".equals(key)) {
			return "textures/items/clansymbolkaguya.png";
		}
		if ("flint_yagura".equals(key)) {
			return "textures/items/flintyaguya.png";
		}
		if ("flame_control".equals(key)) {
			return texture("flamecontrol_copy.png");
		}
		if ("four_legs_technique".equals(key)) {
			return "textures/items/clansymbol_inuzuka.png";
		}
		if ("fury".equals(key)) {
			return texture("fury_copy.png");
		}
		if ("great_fireball".equals(key)) {
			return texture("fireball_copy.png");
		}
		if ("heal_bite".equals(key)) {
			return texture("healbite_copy.png");
		}
		if ("ice_dragon".equals(key)) {
			return texture("icedragon_copy.png");
		}
		if ("ice_needles".equals(key)) {
			return texture("icespikes_copy.png");
		}
		if ("kamui".equals(key) || "intangibility".equals(key)) {
			return texture("kamuims_copy.png");
		}
		if ("kirin".equals(key)) {
			return texture("kirin_copy.png");
		}
		if ("laser_circus".equals(key)) {
			return texture("lasercircus_copy.png");
		}
		if ("lava_plume".equals(key)) {
			return texture("lavaplume_copy.png");
		}
		if ("quicklime_congealing".equals(key)) {
			return "textures/items/nature_icon_lava.png";
		}
		if ("lightning_ball".equals(key)) {
			return texture("lightningballjutsu_copy.png");
		}
		if ("lightning_bolt".equals(key)) {
			return texture("blacklightninglightning.png");
		}
		if ("mudslide".equals(key)) {
			return texture("mudslidejutsu_copy.png");
		}
		if ("paper_shuriken".equals(key)) {
			return texture("papershurikenv2.png");
		}
		if ("paper_wings".equals(key)) {
			return texture("paperreleasewingsgui.png");
		}
		if ("phoenix_flower".equals(key)) {
			return texture("phoenixflowerjutsu_copy.png");
		}
		if ("rabbit_hair_needle".equals(key)) {
			return "textures/items/clansymbolotsutsukibase.png";
		}
		if ("rasengan".equals(key)) {
			return texture("narutorasen_copy.png");
		}
		if ("rasenshuriken".equals(key) || "super_tb_rasenshurikens".equals(key)) {
			return texture("rasenshuriken_copy.png");
		}
		if ("rock_armor".equals(key)) {
			return texture("rockarmor_copy.png");
		}
		if ("scorching_stream_rock".equals(key)) {
			return "textures/items/scorchingstreamrock.png";
		}
		if ("steaming_blast".equals(key)) {
			return texture("scorchingsteamblast_copy.png");
		}
		if ("sealing_chains".equals(key)) {
			return texture("sealing_copy.png");
		}
		if ("shackling_stakes".equals(key)) {
			return texture("baseshariitem_copy.png");
		}
		if ("shadow_possession".equals(key) || "shadow_strangle".equals(key)) {
			return texture("nara_copy.png");
		}
		if ("shark_bullet".equals(key)) {
			return texture("sharkbullet_copy.png");
		}
		if ("shuriken_wild_dance".equals(key)) {
			return texture("shurikenwilddancejutsu_copy.png");
		}
		if ("silver_wheel_reincarnation_explosion".equals(key)
				|| "golden_wheel_reincarnation_explosion".equals(key)) {
			return "textures/items/tenseigan_symbol.png";
		}
		if ("six_path_cycle".equals(key)
				|| "truth_seeking_blast".equals(key)
				|| "truth_seeking_shield".equals(key)) {
			return texture("orbs_copy.png");
		}
		if ("skilled_mist".equals(key)) {
			return texture("skilledmist_copy.png");
		}
		if ("smoke_fist".equals(key)) {
			return texture("smokefist_copy.png");
		}
		if ("smoke_form".equals(key)) {
			return texture("smokeform_copy.png");
		}
		if ("static_force".equals(key)) {
			return texture("statickforcejutsu_copy.png");
		}
		if ("thunder_cloud_inner_wave".equals(key)) {
			return texture("blacklightningthundercloudinner.png");
		}
		if ("vacuum_wave".equals(key)) {
			return texture("vaccumwave_copy.png");
		}
		if ("water_dragon".equals(key)) {
			return texture("waterdragon_copy.png");
		}
		if ("wood_dragon".equals(key)) {
			return "textures/items/nature_icon_wood.png";
		}
		if ("blood_dragon".equals(key)) {
			return "textures/items/blood_dragon.png";
		}
		if ("exploding_human".equals(key)) {
			return "textures/items/clansymbolchinoike.png";
		}
		if ("ketsuryugan".equals(key)) {
			return "textures/items/kets.png";
		}
		if ("yomotsu_hirasaka".equals(key)) {
			return texture("kaguya_copy.png");
		}
		return "";
	}

	/**
	 * Substring tests in a fixed order, so the first fragment found decides the icon; e.g.
	 * Mystical Palm Technique has no named icon and its "medical" key reaches the healing icon at
	 * the end.
	 */
	private static String guessCategoryIconTexturePath(String sourceKey) {
		if (sourceKey == null) {
			return "";
		}
		if (sourceKey.contains("fire_release")) {
			return "textures/items/firerelease_icon.png";
		}
		if (sourceKey.contains("water_release")) {
			return "textures/items/waterrelease_icon.png";
		}
		if (sourceKey.contains("wind_release")) {
			return "textures/items/windrelease_icon.png";
		}
		if (sourceKey.contains("earth_release")) {
			return "textures/items/earthrelease_icon.png";
		}
		if (sourceKey.contains("lightning_release")) {
			return "textures/items/lightningrelease_icon.png";
		}
		if (sourceKey.contains("ice_release")) {
			return "textures/items/nature_icon_ice.png";
		}
		if (sourceKey.contains("lava_release")) {
			return "textures/items/nature_icon_lava.png";
		}
		if (sourceKey.contains("boil_release")) {
			return "textures/items/nature_icon_boil.png";
		}
		if (sourceKey.contains("scorch_release")) {
			return "textures/items/nature_icon_scorch.png";
		}
		if (sourceKey.contains("storm_release")) {
			return "textures/items/nature_icon_storm.png";
		}
		if (sourceKey.contains("dust_release")) {
			return "textures/items/nature_icon_dust.png";
		}
		if (sourceKey.contains("clay_release")) {
			return "textures/items/nature_icon_explosion.png";
		}
		if (sourceKey.contains("crystal_release")) {
			return "textures/items/nature_icon_crystal.png";
		}
		if (sourceKey.contains("mud_release")) {
			return "textures/items/nature_icon_mud.png";
		}
		if (sourceKey.contains("black_lightning")) {
			return texture("blacklightning.png");
		}
		if (sourceKey.contains("asuma_saru") || sourceKey.contains("asuma_sarutobi")) {
			return "textures/items/clansymbolsarutobi.png";
		}
		if (sourceKey.contains("hatake")) {
			return "textures/items/clansymbolhatake.png";
		}
		if (sourceKey.contains("iburi")) {
			return "textures/items/iburiclanitem.png";
		}
		if (sourceKey.contains("inuzuka")) {
			return "textures/items/clansymbol_inuzuka.png";
		}
		// "kaguya_otsutsuki" is tested before "kaguya" because the shorter fragment also matches
		// it and would pick the Kaguya clan symbol.
		if (sourceKey.contains("kaguya_otsutsuki")) {
			return "textures/items/clansymbolotsutsukibase.png";
		}
		if (sourceKey.contains("kaguya")) {
			return "textures/items/clansymbolkaguya.png";
		}
		if (sourceKey.contains("konan")) {
			return "textures/items/nature_icon_yang.png";
		}
		if (sourceKey.contains("nara")) {
			return "textures/items/clansymbolnara.png";
		}
		if (sourceKey.contains("naruto_uzumaki") || sourceKey.contains("red_hair_uzu")) {
			return "textures/items/clansymboluzumaki.png";
		}
		if (sourceKey.contains("s_06_p") || sourceKey.contains("so_6_p")) {
			return texture("orbs_copy.png");
		}
		if (sourceKey.contains("senju")) {
			return "textures/items/nature_icon_wood.png";
		}
		if (sourceKey.contains("shino") || sourceKey.contains("aburame")) {
			return "textures/items/clansymbolaburame.png";
		}
		if (sourceKey.contains("tsuchigumo")) {
			return "textures/items/clansymboltsuchigumo.png";
		}
		if (sourceKey.contains("hyuga")) {
			return texture("byakugan_copy.png");
		}
		if (sourceKey.contains("chinoike")) {
			return "textures/items/clansymbolchinoike.png";
		}
		if (sourceKey.contains("tensigan")) {
			return "textures/items/tenseigan_symbol.png";
		}
		if (sourceKey.contains("uchiha") || sourceKey.contains("itachi") || sourceKey.contains("obito")) {
			return texture("baseshariitem_copy.png");
		}
		if (sourceKey.contains("medical")) {
			return texture("healbite_copy.png");
		}
		return "";
	}

	/**
	 * Cooldowns keyed by sanitized display name; any name not listed gets 100 ticks. Later
	 * overrides, such as the Hyuga and Kaguya passes, may replace the value.
	 */
	private static int guessCooldownTicks(String displayName, String sourceKey) {
		String key = sanitize(displayName);
		if ("destroyer_flame".equals(key)) {
			return 50;
		}
		if ("phoenix_flower".equals(key)) {
			return 70;
		}
		if ("great_fireball".equals(key)) {
			return 100;
		}
		if ("shark_bullet".equals(key)) {
			return 80;
		}
		if ("vacuum_wave".equals(key)) {
			return 60;
		}
		if ("breakthrough".equals(key)) {
			return 90;
		}
		if ("rock_armor".equals(key)) {
			return 1000;
		}
		if ("earth_spikes".equals(key)) {
			return 125;
		}
		if ("scorching_stream_rock".equals(key)) {
			return 75;
		}
		if ("quicklime_congealing".equals(key)) {
			return 240;
		}
		if ("air_palm".equals(key)) {
			return 50;
		}
		if ("chakra_drain_insect".equals(key)) {
			return 200;
		}
		if ("c1_birds".equals(key)) {
			return 30;
		}
		if ("smoke_fist".equals(key)) {
			return 120;
		}
		if ("c1_spiders".equals(key) || "flame_control".equals(key)) {
			return 50;
		}
		if ("flint_yagura".equals(key)) {
			return 75;
		}
		if ("acid_rain".equals(key)
				|| "bedrock_coffin".equals(key)
				|| "black_hunting".equals(key)
				|| "blood_dragon".equals(key)
				|| "crimson_fruit".equals(key)
				|| "dance_of_shikigami".equals(key)
				|| "exploding_human".equals(key)
				|| "finger_bullets".equals(key)
				|| "sealing_chains".equals(key)
				|| "shadow_possession".equals(key)
				|| "shadow_strangle".equals(key)
				|| "skilled_mist".equals(key)
				|| "truth_seeking_blast".equals(key)
				|| "truth_seeking_shield".equals(key)) {
			return 75;
		}
		if ("kirin".equals(key)) {
			return 250;
		}
		if ("water_dragon".equals(key)) {
			return 140;
		}
		if ("thunder_cloud_inner_wave".equals(key)) {
			return 75;
		}
		if ("chidori".equals(key)
				|| "lightning_blade".equals(key)
				|| "lightning_ball".equals(key)
				|| "static_force".equals(key)
				|| "shuriken_wild_dance".equals(key)) {
			return 100;
		}
		if ("c2_dragon".equals(key)
				|| "kamui".equals(key)
				|| "amatersu_fireball".equals(key)
				|| "amaterasu_fireball".equals(key)
				|| "mudslide".equals(key)
				|| "paper_wings".equals(key)) {
			return 150;
		}
		if ("rasenshuriken".equals(key) || "lava_plume".equals(key)) {
			return 250;
		}
		if ("super_tb_rasenshurikens".equals(key)) {
			return 600;
		}
		if ("atomic_dismantle".equals(key)
				|| "detachment_of_primitive_world_beam".equals(key)
				|| "fury".equals(key)) {
			return 300;
		}
		if ("laser_circus".equals(key)) {
			return 100;
		}
		if ("lightning_bolt".equals(key)) {
			return 400;
		}
		return sourceKey != null && sourceKey.contains("clan") ? 100 : 100;
	}

	/**
	 * Gates 1 and 2 use the green icon, 3 and 4 blue, 5 and 6 red, 7 and 8 the Night Guy icon.
	 */
	private static String getGateIconTexture(int gate) {
		if (gate >= 7) {
			return texture("nightguy_copy.png");
		}
		if (gate >= 5) {
			return texture("gatered_copy.png");
		}
		if (gate >= 3) {
			return texture("gateblue_copy.png");
		}
		return texture("gategreen_copy.png");
	}

	/**
	 * Cooldown per gate number; numbers outside 1 to 8 get 4800 ticks.
	 */
	private static int getGateCooldownTicks(int gate) {
		switch (gate) {
		case 1:
			return 6500;
		case 2:
			return 5800;
		case 3:
			return 9000;
		case 4:
			return 7500;
		case 5:
			return 6000;
		case 6:
			return 4500;
		case 7:
			return 2600;
		case 8:
			return 2000;
		default:
			return 4800;
		}
	}

	/**
	 * Mangekyo ids are matched exactly first, then id substrings, then the source key for
	 * tenseigan; everything else uses the base Sharingan icon.
	 */
	private static String getDojutsuIconTexture(String id, String sourceKey) {
		if ("sasuke_ms".equals(id)) {
			return "textures/items/sasukems.png";
		}
		if ("itachi_ms".equals(id)) {
			return "textures/items/itachims.png";
		}
		if ("obito_ms".equals(id) || "one_eyed_ms".equals(id)) {
			return "textures/items/obitoms.png";
		}
		if (id != null && id.contains("byakugan")) {
			return texture("byakugan_copy.png");
		}
		if ((id != null && id.contains("tenseigan")) || (sourceKey != null && sourceKey.contains("tensigan"))) {
			return texture("tenseigan_symbol_copy.png");
		}
		return texture("baseshariitem_copy.png");
	}

	/**
	 * Stage 2 and 3 have their own icons; stage 1, the Susanoo action and any other id use the
	 * stage 1 icon.
	 */
	private static String getSusanooIconTexture(String id) {
		if ("susanoo_stage_2".equals(id)) {
			return texture("stage2susanoo_blue_copy.png");
		}
		if ("susanoo_stage_3".equals(id)) {
			return texture("stage3blue_copy.png");
		}
		return texture("stage1susanoo_blue_copy.png");
	}

	/**
	 * Both chakra modes share one icon and the full mode another; the remaining stages use the
	 * cloak icon.
	 */
	private static String getTailedBeastIconTexture(String id) {
		if ("tailed_beast_chakra_mode".equals(id) || "tailed_beast_chakra_mode_2".equals(id)) {
			return texture("kcm_copy.png");
		}
		if ("tailed_beast_mode".equals(id)) {
			return texture("stage2_copy.png");
		}
		return texture("cloak_copy.png");
	}

	/**
	 * Stage 1 and the full mode have their own cooldowns; the other tailed-beast ids get 4800
	 * ticks.
	 */
	private static int getTailedBeastCooldownTicks(String id) {
		if ("tailed_beast_stage_1".equals(id)) {
			return 6500;
		}
		if ("tailed_beast_mode".equals(id)) {
			return 7500;
		}
		return 4800;
	}

	/**
	 * Prefixes the screens texture folder, e.g. "kirin_copy.png" becomes
	 * "textures/screens/kirin_copy.png".
	 */
	private static String texture(String fileName) {
		return "textures/screens/" + fileName;
	}

	/**
	 * Returns the first string when it has content, otherwise the second, with null turned into
	 * "".
	 */
	private static String firstNonEmpty(String first, String second) {
		return first != null && !first.isEmpty() ? first : second == null ? "" : second;
	}

	/**
	 * Fails fast during class initialization: a null entry or a repeated id throws, which surfaces
	 * as an ExceptionInInitializerError and leaves the class unusable.
	 */
	private static void register(JutsuRequirement requirement) {
		if (requirement == null) {
			throw new IllegalArgumentException("Cannot register a null jutsu requirement.");
		}
		if (BY_ID.containsKey(requirement.getId())) {
			throw new IllegalStateException("Duplicate jutsu requirement id: " + requirement.getId());
		}
		BY_ID.put(requirement.getId(), requirement);
	}

	/**
	 * Lowercases, replaces each run of characters other than a to z and 0 to 9 with one
	 * underscore, and trims underscores from both ends: "Detachment of the Primitive World -
	 * Cylinder" becomes "detachment_of_the_primitive_world_cylinder". Null or symbol-only input
	 * throws.
	 */
	private static String sanitize(String value) {
		String sanitized = value == null ? "" : value.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "_");
		while (sanitized.startsWith("_")) {
			sanitized = sanitized.substring(1);
		}
		while (sanitized.endsWith("_")) {
			sanitized = sanitized.substring(0, sanitized.length() - 1);
		}
		if (sanitized.isEmpty()) {
			throw new IllegalArgumentException("Jutsu requirement registry cannot sanitize an empty id from value: " + value);
		}
		return sanitized;
	}

	/**
	 * A saved token matches when it equals, or ends with "_" plus, the normalized id, display name
	 * or selected move; any one of the three is enough.
	 */
	private static boolean savedRequirementMatches(
			String normalizedSavedId,
			String modernRequirementId,
			JutsuRequirement requirement
	) {
		return tokenEqualsOrEndsWith(normalizedSavedId, normalizeSavedRequirementToken(modernRequirementId))
				|| tokenEqualsOrEndsWith(normalizedSavedId, normalizeSavedRequirementToken(requirement.getDisplayName()))
				|| tokenEqualsOrEndsWith(normalizedSavedId, normalizeSavedRequirementToken(requirement.getSelectedMove()));
	}

	// Maps saved Aburame tokens directly to their registered requirement ids.
	private static String resolveHistoricalAburameRequirementId(String normalizedSavedId, String slotType) {
		// Other slot types skip the Aburame shortcut. The sphere name is checked first, so a token
		// ending in "kikaichu_sphere" always maps to the sphere id.
		if (slotType != null && !slotType.isEmpty() && !"jutsu".equals(slotType)) {
			return "";
		}
		if (tokenEqualsOrEndsWith(normalizedSavedId, "kikaichu_sphere")) {
			return "shino_aburame_kikaichu_sphere";
		}
		if (tokenEqualsOrEndsWith(normalizedSavedId, "chakra_drain_insect")) {
			return "shino_aburame_chakra_drain_insect";
		}
		return "";
	}

	/**
	 * The underscore boundary keeps "xrock_armor" from matching "rock_armor", and an empty suffix
	 * never matches, so missing display names or moves cannot match everything.
	 */
	private static boolean tokenEqualsOrEndsWith(String value, String suffix) {
		return suffix != null && !suffix.isEmpty() && (value.equals(suffix) || value.endsWith("_" + suffix));
	}

	/**
	 * Like sanitize but lenient: lowercases, keeps a to z and 0 to 9, turns each run of other
	 * characters into one underscore, drops leading and trailing separators, and returns ""
	 * instead of throwing. "  Iceeramen:Rock--Armor! " becomes "iceeramen_rock_armor".
	 */
	private static String normalizeSavedRequirementToken(String value) {
		if (value == null) {
			return "";
		}
		String lower = value.trim().toLowerCase(Locale.ROOT);
		StringBuilder builder = new StringBuilder();
		boolean previousSeparator = false;
		for (int index = 0; index < lower.length(); index++) {
			char c = lower.charAt(index);
			boolean idChar = (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9');
			if (idChar) {
				builder.append(c);
				previousSeparator = false;
			} else if (!previousSeparator && builder.length() > 0) {
				builder.append('_');
				previousSeparator = true;
			}
		}
		int length = builder.length();
		while (length > 0 && builder.charAt(length - 1) == '_') {
			length--;
			builder.setLength(length);
		}
		return builder.toString();
	}

	/**
	 * Drops the namespace before the first colon, turns underscores into spaces and capitalizes
	 * each word: "iceeramen:senju_wood_branch" becomes "Senju Wood Branch". If nothing follows the
	 * colon, the whole id is kept.
	 */
	private static String prettyUnlockName(String unlockId) {
		if (unlockId == null || unlockId.isEmpty()) {
			return "";
		}
		int separator = unlockId.indexOf(':');
		String key = separator >= 0 && separator + 1 < unlockId.length() ? unlockId.substring(separator + 1) : unlockId;
		String[] words = key.replace('_', ' ').split(" ");
		StringBuilder builder = new StringBuilder();
		for (String word : words) {
			if (word.isEmpty()) {
				continue;
			}
			if (builder.length() > 0) {
				builder.append(' ');
			}
			builder.append(Character.toUpperCase(word.charAt(0)));
			if (word.length() > 1) {
				builder.append(word.substring(1));
			}
		}
		return builder.length() == 0 ? unlockId : builder.toString();
	}
}
