/*
 * Builds one id-keyed table of JutsuRequirement entries in the static initializer, then serves
 * lookups, battle-bar eligibility checks and the mapping of saved ids onto current ids. Entries
 * arrive three ways: builder chains written out in full, helper methods that share clan, dojutsu,
 * sage or Rinnegan gates, and registerJutsu, which derives id, category, release key, icon,
 * cooldown and stat gate from a source key and display name before the override methods adjust the
 * builder. Every route ends in register, which rejects null and duplicate ids and stores the
 * hard-gated result. Order matters: some helpers read earlier entries back through get, and the
 * final catalog check runs only after every entry is in place.
 */
package net.mcreator.iceeramen.systems.progression;
import net.mcreator.iceeramen.systems.kage.WaterMirrorPolicyCatalog;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import net.mcreator.iceeramen.systems.jutsu.AkimichiJutsuSystem;
import net.mcreator.iceeramen.systems.jutsu.SusanooModeSystem;
import net.mcreator.iceeramen.systems.kage.KageClanId;
import net.mcreator.iceeramen.systems.kage.KageClanProgression;
import net.mcreator.iceeramen.systems.jutsu.AnimalKind;
import net.mcreator.iceeramen.systems.jutsu.AsuraBalance;
import net.mcreator.iceeramen.systems.jutsu.ChibakuLifecycle;
import net.mcreator.iceeramen.systems.jutsu.KingOfHellLifecycle;
import net.mcreator.iceeramen.systems.jutsu.OuterPathRules;
import net.mcreator.iceeramen.systems.jutsu.SusanooWeaponRegistry;
import java.util.Locale;

/*
 * Fills the jutsu requirement table in a static initializer, registering each jutsu,
 * clan, dojutsu, sage and related entry.
 */
public final class JutsuRequirementRegistry {

	/**
	 * Holds every requirement keyed by id. A LinkedHashMap keeps insertion order, so all() and the
	 * fuzzy scan in resolveSavedRequirementId visit entries in the order the static block
	 * registers them. The map is written only through register during class initialization; after
	 * that callers reach it through get and through the read-only view from all().
	 */
	private static final Map<String, JutsuRequirement> BY_ID = new LinkedHashMap<>();

	static {
		// Core nature set: learn, visibility and use stay tied to the owning nature unlock
		// as well as the jutsu's own unlock.
		register(JutsuRequirement.builder("fire_phoenix_flower", "Phoenix Flower")
				.chakra(35).selectedMove("Phoenix Flower").learnSource("Phoenix Flower Unlock").unlockSource("Phoenix Flower Unlock")
				.learnUnlock("iceeramen:fire_release", "Fire Release nature").visibilityUnlock("iceeramen:fire_release", "Fire Release nature").useUnlock("iceeramen:fire_release", "Fire Release nature").useUnlock("iceeramen:phoenix_flower_unlock", "Phoenix Flower Unlock")
				.category("basic_nature").slotType("jutsu").releaseKey("fire").iconTexture("textures/screens/phoenixflowerjutsu_copy.png")
				.cooldownTicks(140).scalingStat("chakra").tier("Starter nature").build());
		// The 200-tick cooldown here equals what guessCooldownTicks returns for the key
		// great_fireball, but the two are separate constants; editing one does not change the
		// other, and this entry never consults the guess because its cooldown is set directly.
		register(JutsuRequirement.builder("fire_great_fireball", "Great Fireball")
				.chakra(55).selectedMove("Great Fireball").learnSource("Great Fireball Unlock").unlockSource("Great Fireball Unlock")
				.learnUnlock("iceeramen:fire_release", "Fire Release nature").visibilityUnlock("iceeramen:fire_release", "Fire Release nature").useUnlock("iceeramen:fire_release", "Fire Release nature").useUnlock("iceeramen:great_fireball_unlock", "Great Fireball Unlock")
				.category("basic_nature").slotType("jutsu").releaseKey("fire").iconTexture("textures/screens/fireball_copy.png")
				.cooldownTicks(200).scalingStat("chakra").tier("Starter nature").build());
		// Same pattern as the two fire entries above, with a 100-tick cooldown that again matches
		// the great-fireball-style table in guessCooldownTicks for destroyer_flame only by
		// coincidence of value, not by lookup.
		register(JutsuRequirement.builder("fire_destroyer_flame", "Destroyer Flame")
				.chakra(80).selectedMove("Destroyer Flame").learnSource("Destroyer Flame Unlock").unlockSource("Destroyer Flame Unlock")
				.learnUnlock("iceeramen:fire_release", "Fire Release nature").visibilityUnlock("iceeramen:fire_release", "Fire Release nature").useUnlock("iceeramen:fire_release", "Fire Release nature").useUnlock("iceeramen:destroyer_flame_unlock", "Destroyer Flame Unlock")
				.category("basic_nature").slotType("jutsu").releaseKey("fire").iconTexture("textures/screens/destroyerflame_copy.png")
				.cooldownTicks(100).scalingStat("chakra").tier("Basic nature").build());
		// Traced through registerJutsu: the id becomes "asuma_saru_flint_yagura";
		// getCategoryForSourceKey finds no nature or release match and returns "clan"; the release
		// key stays "asuma_saru" because no "_release" part exists; the icon comes from the
		// flint_yagura case, the cooldown is 150 ticks, and the scaling stat falls through to
		// "chakra". The first unlock gates visibility and use, the second gates use only.
		// applyClanRework adds nothing, since this source key has no base unlock and no default
		// branch stat.
		registerJutsu("asuma_saru", "Flint Yagura", 30, "iceeramen:asuma_sarutobi", "iceeramen:flint_yagura_unlock");
		// Shares the owner unlock with the line above, so both moves appear together once the
		// owner unlock is held; "ash_pile_burning" has no cooldown case and therefore gets the
		// 200-tick default.
		registerJutsu("asuma_saru", "Ash Pile Burning", 30, "iceeramen:asuma_sarutobi", "iceeramen:ash_pile_burning_unlock");
		// "black_lightning" is listed in isAdvancedReleaseSource, so this entry lands in
		// "advanced_release"; the release key is left as "black_lightning" because the string
		// holds no "_release" part. The cooldown resolves to 150 ticks from the
		// thunder_cloud_inner_wave case and the scaling stat falls through to "chakra".
		registerJutsu("black_lightning", "Thunder Cloud Inner Wave", 250, "iceeramen:black_lightning", "iceeramen:thunder_cloud_unlock");
		// The id is "black_lightning_lightning_bolt"; its cooldown comes from the lightning_bolt
		// case, 800 ticks, one of the longest values in the guess table.
		registerJutsu("black_lightning", "Lightning Bolt", 200, "iceeramen:black_lightning", "iceeramen:lightning_bolt_unlock");

		// An explicit builder is used here instead of registerJutsu, so category, release key
		// "boil", icon and an 800-tick cooldown are set directly and none of the override methods
		// run.
		register(JutsuRequirement.builder("boil_steam_explosion", "Steam Explosion")
				.chakra(70).selectedMove("Steam Explosion").learnSource("Steam Explosion Unlock").unlockSource("Steam Explosion Unlock")
				.learnUnlock("iceeramen:boil_release", "Boil Release").visibilityUnlock("iceeramen:boil_release", "Boil Release").useUnlock("iceeramen:boil_release", "Boil Release").useUnlock("iceeramen:acid_rain_unlock", "Steam Explosion Unlock")
				.category("advanced_release").slotType("jutsu").releaseKey("boil").iconTexture("textures/screens/acid_copy.png")
				.cooldownTicks(800).scalingStat("chakra").tier("Advanced release").build());
		// The 96-tick cooldown set here is independent of the 150 ticks guessCooldownTicks would
		// give skilled_mist; explicit builders bypass the guess table entirely.
		register(JutsuRequirement.builder("boil_skilled_mist", "Skilled Mist")
				.chakra(52).selectedMove("Skilled Mist").learnSource("Skilled Mist Unlock").unlockSource("Skilled Mist Unlock")
				.learnUnlock("iceeramen:boil_release", "Boil Release").visibilityUnlock("iceeramen:boil_release", "Boil Release").useUnlock("iceeramen:boil_release", "Boil Release").useUnlock("iceeramen:skilled_mist_unlock", "Skilled Mist Unlock")
				.category("advanced_release").slotType("jutsu").releaseKey("boil").iconTexture("textures/screens/skilledmist_copy.png")
				.cooldownTicks(96).scalingStat("chakra").tier("Advanced release").build());
		// "chinoike" matches no release list, so the category is "clan" and the release key stays
		// "chinoike". Both moves here fall into the shared 150-tick group in guessCooldownTicks,
		// and applyClanRework adds no base unlock or stat gate for this key.
		registerJutsu("chinoike", "Blood Dragon", 50, "iceeramen:chinoike", "iceeramen:blood_dragon_unlock");
		registerJutsu("chinoike", "Exploding Human", 50, "iceeramen:chinoike", "iceeramen:exploding_human_unlock");
		// The id formed is "clay_release_c1_birds", which differs from "explosion_c1_birds"
		// registered below, so both coexist without tripping the duplicate check. As an advanced
		// release its release key becomes "clay" and its cooldown 60 ticks.
		registerJutsu("clay_release", "C1 Birds", 100, "iceeramen:clay_release", "iceeramen:c_1_birds_unlock");
		registerJutsu("clay_release", "C1 Spiders", 100, "iceeramen:clay_release", "iceeramen:c_1_spider_unlock");
		// The C2 Dragon entry receives a 300-tick cooldown from the group that also covers kamui
		// and mudslide.
		registerJutsu("clay_release", "C2 Dragon", 200, "iceeramen:clay_release", "iceeramen:c_2_dragon_unlock");
		// Crystal moves are advanced releases with release key "crystal"; Shuriken Wild Dance
		// takes 200 ticks and Crimson Fruit 150 ticks from the guess table.
		registerJutsu("crystal_release", "Shuriken Wild Dance", 30, "iceeramen:crystal_release", "iceeramen:shuriken_wild_dance_unlock");
		registerJutsu("crystal_release", "Crimson Fruit", 10, "iceeramen:crystal_release", "iceeramen:crimson_fruit_unlock");
		// The cost is written as a division, 250.0 / 11.0, giving about 22.727 chakra; keeping the
		// expression preserves the exact double rather than a rounded literal.
		register(JutsuRequirement.builder("dust_primitive_world_cylinder", "Detachment of the Primitive World - Cylinder")
				.chakra(250.0 / 11.0).selectedMove("Detachment of the Primitive World - Cylinder").learnSource("Detachment of the Primitive World - Cylinder Unlock").unlockSource("Detachment of the Primitive World - Cylinder Unlock")
				.learnUnlock("iceeramen:dust_release", "Dust Release").visibilityUnlock("iceeramen:dust_release", "Dust Release").useUnlock("iceeramen:dust_release", "Dust Release").useUnlock("iceeramen:dust_beam", "Detachment of the Primitive World - Cylinder Unlock")
				.category("advanced_release").slotType("jutsu").releaseKey("dust").iconTexture("textures/screens/dismantlebeamjutsu_copy.png")
				.cooldownTicks(800).scalingStat("chakra").tier("Advanced release").build());
		register(JutsuRequirement.builder("dust_primitive_world_cube", "Detachment of the Primitive World - Cube")
				.chakra(55).selectedMove("Detachment of the Primitive World - Cube").learnSource("Detachment of the Primitive World - Cube Unlock").unlockSource("Detachment of the Primitive World - Cube Unlock")
				.learnUnlock("iceeramen:dust_release", "Dust Release").visibilityUnlock("iceeramen:dust_release", "Dust Release").useUnlock("iceeramen:dust_release", "Dust Release").useUnlock("iceeramen:atomic_dismantle_unlock", "Detachment of the Primitive World - Cube Unlock")
				.category("advanced_release").slotType("jutsu").releaseKey("dust").iconTexture("textures/screens/dustcube_copy.png")
				.cooldownTicks(200).scalingStat("chakra").tier("Advanced release").build());
		// The drill shares the cylinder's fractional cost and its 800-tick cooldown, while the
		// cube above costs a whole 55 with a 200-tick cooldown.
		register(JutsuRequirement.builder("dust_primitive_world_drill", "Detachment of the Primitive World - Drill")
				.chakra(250.0 / 11.0).selectedMove("Detachment of the Primitive World - Drill").learnSource("Detachment of the Primitive World - Drill").unlockSource("Detachment of the Primitive World - Drill")
				.learnUnlock("iceeramen:dust_release", "Dust Release").visibilityUnlock("iceeramen:dust_release", "Dust Release").useUnlock("iceeramen:dust_release", "Dust Release").useUnlock("iceeramen:dust_drill_unlock", "Detachment of the Primitive World - Drill")
				.category("advanced_release").slotType("jutsu").releaseKey("dust").iconTexture("textures/screens/dust_copy.png")
				.cooldownTicks(800).scalingStat("chakra").tier("Advanced release").build());
		// Here learnSource names the release itself rather than an unlock item, while unlockSource
		// names the per-move unlock; the two text fields are set independently.
		register(JutsuRequirement.builder("magnet_black_iron", "Black Iron")
				.chakra(45).selectedMove("Black Iron").learnSource("Magnet Release").unlockSource("Black Iron Unlock")
				.learnUnlock("iceeramen:magnet_release", "Magnet Release").visibilityUnlock("iceeramen:magnet_release", "Magnet Release").useUnlock("iceeramen:magnet_release", "Magnet Release").useUnlock("iceeramen:black_iron_unlock", "Black Iron Unlock")
				.category("advanced_release").slotType("jutsu").releaseKey("magnet").iconTexture("textures/jutsu/icons/magnet_black_iron.png")
				.cooldownTicks(720).scalingStat("chakra").tier("Legendary advanced release").build());
		register(JutsuRequirement.builder("magnet_iron_sand_gathering_assault", "Iron Sand Gathering Assault")
				.chakra(75).selectedMove("Iron Sand Gathering Assault").learnSource("Magnet Release").unlockSource("Iron Sand Gathering Assault Unlock")
				.learnUnlock("iceeramen:magnet_release", "Magnet Release").visibilityUnlock("iceeramen:magnet_release", "Magnet Release").useUnlock("iceeramen:magnet_release", "Magnet Release").useUnlock("iceeramen:iron_sand_gathering_assault_unlock", "Iron Sand Gathering Assault Unlock")
				.category("advanced_release").slotType("jutsu").releaseKey("magnet").iconTexture("textures/jutsu/icons/magnet_iron_sand_gathering_assault.png")
				.cooldownTicks(760).scalingStat("chakra").tier("Legendary advanced release").build());

		// Its id "storm_laser_circus" differs from "storm_release_laser_circus" built later by
		// registerJutsu, so the registry holds both entries under the same display name.
		register(JutsuRequirement.builder("storm_laser_circus", "Laser Circus")
				.chakra(80).selectedMove("Laser Circus").learnSource("Storm Release").unlockSource("Laser Circus Unlock")
				.learnUnlock("iceeramen:storm_release", "Storm Release").visibilityUnlock("iceeramen:storm_release", "Storm Release").useUnlock("iceeramen:storm_release", "Storm Release").useUnlock("iceeramen:storm_laser_circus_unlock", "Laser Circus Unlock")
				.category("advanced_release").slotType("jutsu").releaseKey("storm").iconTexture("textures/jutsu/icons/storm_laser_circus.png")
				.cooldownTicks(320).scalingStat("chakra").tier("Mythic advanced release").build());
		// A basic-nature entry written out in full, so it carries its own 600-tick cooldown and
		// icon rather than values from the guess helpers.
		register(JutsuRequirement.builder("earth_release_sandwich", "Sandwich Technique")
				.chakra(90).selectedMove("Sandwich Technique").learnSource("Sandwich Technique Unlock").unlockSource("Sandwich Technique Unlock")
				.learnUnlock("iceeramen:earth_release", "Earth Release nature").visibilityUnlock("iceeramen:earth_release", "Earth Release nature").useUnlock("iceeramen:earth_release", "Earth Release nature").useUnlock("iceeramen:earth_sandwich_unlock", "Sandwich Technique Unlock")
				.category("basic_nature").slotType("jutsu").releaseKey("earth").iconTexture("textures/jutsu/icons/earth_sandwich.png")
				.cooldownTicks(600).scalingStat("chakra").tier("Basic nature").build());
		register(JutsuRequirement.builder("water_release_colliding_wave", "Water Colliding Wave")
				.chakra(100).selectedMove("Water Colliding Wave").learnSource("Water Colliding Wave Unlock").unlockSource("Water Colliding Wave Unlock")
				.learnUnlock("iceeramen:water_release", "Water Release nature").visibilityUnlock("iceeramen:water_release", "Water Release nature").useUnlock("iceeramen:water_release", "Water Release nature").useUnlock("iceeramen:colliding_wave_unlock", "Water Colliding Wave Unlock")
				.category("basic_nature").slotType("jutsu").releaseKey("water").iconTexture("textures/jutsu/icons/water_colliding_wave.png")
				.cooldownTicks(480).scalingStat("chakra").tier("Basic nature").build());
		register(JutsuRequirement.builder("storm_black_panther", "Black Panther")
				.chakra(90).selectedMove("Black Panther").learnSource("Storm Release").unlockSource("Black Panther Unlock")
				.learnUnlock("iceeramen:storm_release", "Storm Release").visibilityUnlock("iceeramen:storm_release", "Storm Release").useUnlock("iceeramen:storm_release", "Storm Release").useUnlock("iceeramen:storm_black_panther_unlock", "Black Panther Unlock")
				.category("advanced_release").slotType("jutsu").releaseKey("storm").iconTexture("textures/jutsu/icons/storm_black_panther.png")
				.cooldownTicks(400).scalingStat("chakra").tier("Mythic advanced release").build());
		// The explosion entries form a chain of rising cost and cooldown: 70 and 360, 80 and 400,
		// 300 and 2400, 450 and 4800, 500 and 6000 ticks.
		register(JutsuRequirement.builder("explosion_c1_spiders", "C1: Clay Spiders")
				.chakra(70).selectedMove("C1: Clay Spiders").learnSource("Explosion Release").unlockSource("C1 Spiders Unlock")
				.learnUnlock("iceeramen:explosion_release", "Explosion Release").visibilityUnlock("iceeramen:explosion_release", "Explosion Release").useUnlock("iceeramen:explosion_release", "Explosion Release").useUnlock("iceeramen:explosion_c1_spiders_unlock", "C1 Spiders Unlock")
				.category("advanced_release").slotType("jutsu").releaseKey("explosion").iconTexture("textures/jutsu/icons/explosion_c1_spiders.png")
				.cooldownTicks(360).scalingStat("chakra").tier("Unique advanced release").build());
		register(JutsuRequirement.builder("explosion_c1_birds", "C1: Clay Birds")
				.chakra(80).selectedMove("C1: Clay Birds").learnSource("Explosion Release").unlockSource("C1 Birds Unlock")
				.learnUnlock("iceeramen:explosion_release", "Explosion Release").visibilityUnlock("iceeramen:explosion_release", "Explosion Release").useUnlock("iceeramen:explosion_release", "Explosion Release").useUnlock("iceeramen:explosion_c1_birds_unlock", "C1 Birds Unlock")
				.category("advanced_release").slotType("jutsu").releaseKey("explosion").iconTexture("textures/jutsu/icons/explosion_c1_birds.png")
				.cooldownTicks(400).scalingStat("chakra").tier("Unique advanced release").build());
		register(JutsuRequirement.builder("explosion_c2_dragon", "C2: Clay Dragon")
				.chakra(300).selectedMove("C2: Clay Dragon").learnSource("Explosion Release").unlockSource("C2 Dragon Unlock")
				.learnUnlock("iceeramen:explosion_release", "Explosion Release").visibilityUnlock("iceeramen:explosion_release", "Explosion Release").useUnlock("iceeramen:explosion_release", "Explosion Release").useUnlock("iceeramen:explosion_c2_dragon_unlock", "C2 Dragon Unlock")
				.category("advanced_release").slotType("jutsu").releaseKey("explosion").iconTexture("textures/jutsu/icons/explosion_c2_dragon.png")
				.cooldownTicks(2400).scalingStat("chakra").tier("Unique advanced release").build());
		register(JutsuRequirement.builder("explosion_c3", "C3")
				.chakra(450).selectedMove("C3").learnSource("Explosion Release").unlockSource("C3 Unlock")
				.learnUnlock("iceeramen:explosion_release", "Explosion Release").visibilityUnlock("iceeramen:explosion_release", "Explosion Release").useUnlock("iceeramen:explosion_release", "Explosion Release").useUnlock("iceeramen:explosion_c3_unlock", "C3 Unlock")
				.category("advanced_release").slotType("jutsu").releaseKey("explosion").iconTexture("textures/jutsu/icons/explosion_c3.png")
				.cooldownTicks(4800).scalingStat("chakra").tier("Unique advanced release").build());
		register(JutsuRequirement.builder("explosion_c4_karura", "C4: Karura")
				.chakra(500).selectedMove("C4: Karura").learnSource("Explosion Release").unlockSource("C4 Karura Unlock")
				.learnUnlock("iceeramen:explosion_release", "Explosion Release").visibilityUnlock("iceeramen:explosion_release", "Explosion Release").useUnlock("iceeramen:explosion_release", "Explosion Release").useUnlock("iceeramen:explosion_c4_karura_unlock", "C4 Karura Unlock")
				.category("advanced_release").slotType("jutsu").releaseKey("explosion").iconTexture("textures/jutsu/icons/explosion_c4_karura.png")
				.cooldownTicks(6000).scalingStat("chakra").tier("Unique advanced release").build());
		// "earth_release" is a basic nature source, so the category is "basic_nature" and the
		// release key becomes "earth". Rock Armor costs 10 chakra but carries a 1000-tick cooldown
		// from the guess table.
		registerJutsu("earth_release", "Rock Armor", 10, "iceeramen:earth_release", "iceeramen:rock_armor_unlock");
		registerJutsu("earth_release", "Earth Spikes", 70, "iceeramen:earth_release", "iceeramen:earth_spikes_unlock");
		// Traced: id "hatake_lightning_blade", release key "uchiha_kakashi" from
		// getClanBranchKeyForSourceKey. applyClanRework adds "iceeramen:uchiha" to visibility and
		// use, and because getClanStat yields the default "agility" and the key is in no gate
		// list, it sets an agility gate of 15, scaling agility and tier "Clan branch".
		registerJutsu("hatake", "Lightning Blade", 100, "iceeramen:hatake_unlock", "iceeramen:chidori_unlock");
		// The key "kamui" is special in two places: getClanStat switches the stat to "genjutsu"
		// and getClanStatGate puts it in the 45 group, so this entry ends with a genjutsu gate of
		// 45 and a 300-tick cooldown.
		registerJutsu("hatake", "Kamui", 500, "iceeramen:hatake_unlock", "iceeramen:kakashi_kamui_unlock");
		// The cost 0 passed here is restated by applyHyugaDojutsuOverrides, which also moves the
		// entry to the "dojutsu" slot with a 160-tick cooldown. applyClanRework has already added
		// a genjutsu gate of 15, since byakugan_activate has its own stat case but no gate case.
		registerJutsu("hyuga", "Byakugan Activate", 0, "iceeramen:hyuga", "iceeramen:byakugan_unlock");
		// Air Palm takes the Hyuga default stat "strength" with a gate of 30 from the middle gate
		// list, and a 100-tick cooldown.
		registerJutsu("hyuga", "Air Palm", 85, "iceeramen:hyuga", "iceeramen:air_palm_unlock");
		// Smoke Form is turned into a "mode" slot by applyIburiModeOverrides; before that
		// applyClanRework gives it an agility gate of 15, and its 0 chakra cost stays as passed.
		registerJutsu("iburi", "Smoke Form", 0, "iceeramen:iburi", "iceeramen:smoke_form_unlock");
		registerJutsu("iburi", "Smoke Fist", 75, "iceeramen:iburi", "iceeramen:smoke_fist_unlock");
		// The id produced here is "ice_release_ice_dragon", the one id isBattleBarAssignable
		// rejects by name, so this entry stays in the table but cannot be placed on the battle
		// bar.
		registerJutsu("ice_release", "Ice Dragon", 20, "iceeramen:ice_release", "iceeramen:ice_dragon_unlock");
		// texture() prefixes "textures/screens/", so this icon resolves to the same path
		// registerJutsu would guess for the key ice_needles, though neither key matches this name.
		register(JutsuRequirement.builder("ice_shattering_ice_spear", "Shattering Ice Spear")
				.chakra(75).selectedMove("Shattering Ice Spear").learnSource("Shattering Ice Spear").unlockSource("Shattering Ice Spear")
				.learnUnlock("iceeramen:ice_release", "Ice DNA").visibilityUnlock("iceeramen:ice_release", "Ice DNA").useUnlock("iceeramen:ice_release", "Ice DNA").useUnlock("iceeramen:ice_shattering_ice_spear_unlock", "Shattering Ice Spear")
				.category("advanced_release").slotType("jutsu").releaseKey("ice").iconTexture(texture("icespikes_copy.png"))
				.cooldownTicks(480).scalingStat("chakra").tier("Advanced release").build());
		register(JutsuRequirement.builder("ice_sword", "Ice Release Blade")
				.chakra(60).selectedMove("Ice Sword").learnSource("Ice Release Blade").unlockSource("Ice Release Blade")
				.learnUnlock("iceeramen:ice_release", "Ice DNA").visibilityUnlock("iceeramen:ice_release", "Ice DNA").useUnlock("iceeramen:ice_release", "Ice DNA").useUnlock("iceeramen:ice_sword_unlock", "Ice Release Blade")
				.category("advanced_release").slotType("jutsu").releaseKey("ice").iconTexture("textures/jutsu/icons/ice_blade.png")
				.cooldownTicks(1000).scalingStat("chakra").tier("Advanced release").build());
		register(JutsuRequirement.builder("ice_demonic_ice_mirrors", "Demonic Ice Mirrors")
				.chakra(60).selectedMove("Demonic Ice Mirrors").learnSource("Demonic Ice Mirrors").unlockSource("Demonic Ice Mirrors")
				.learnUnlock("iceeramen:ice_release", "Ice DNA").visibilityUnlock("iceeramen:ice_release", "Ice DNA").useUnlock("iceeramen:ice_release", "Ice DNA").useUnlock("iceeramen:ice_demonic_ice_mirrors_unlock", "Demonic Ice Mirrors")
				.category("advanced_release").slotType("jutsu").releaseKey("ice").iconTexture("textures/jutsu/icons/ice_demonic_ice_mirrors.png")
				.cooldownTicks(800).scalingStat("chakra").tier("Advanced release").build());
		// Inuzuka has no default branch stat, so applyClanRework adds no stat gate; getScalingStat
		// still returns "strength" because the source key contains "inuzuka". Both moves miss the
		// cooldown table and take 200 ticks.
		registerJutsu("inuzuka", "Fang Over Fang", 30, "iceeramen:inuzuka", "iceeramen:fang_over_fang_unlock");
		registerJutsu("inuzuka", "Four Legs Technique", 250, "iceeramen:inuzuka", "iceeramen:four_legs_technique_unlock");
		// These helper calls build Itachi clan-mission, Amaterasu, Tsukuyomi and Kaguya Bone Spike
		// entries with their own explicit gates; their ids must stay distinct from every
		// registerJutsu id, or register throws during class initialization.
		registerShacklingStakes();
		registerItachiAmaterasu();
		registerTsukuyomi();
		registerKaguyaBoneSpikes();
		// Bone Armor gets a "fortitude" gate of 30 from applyClanRework, then
		// applyKaguyaModeOverrides sets chakra 250, a "mode" slot, a 6000-tick cooldown and
		// scaling "strength". The curse-mark line below lands in the 45 gate group and gets 7200
		// ticks instead.
		registerJutsu("kaguya", "Bone Armor", 250, "iceeramen:kaguya", "iceeramen:bone_armor_stage_1_unlock");
		registerJutsu("kaguya", "Bone Armor Curse Mark", 250, "iceeramen:kaguya", "iceeramen:bone_armor_stage_2_unlock");
		// "kaguya_otsutsuki" is an excluded source, so the category is "archived_clan" and
		// applyClanRework overwrites release key and tier; applyKaguyaModeOverrides tests for the
		// exact key "kaguya" and leaves these entries alone.
		registerJutsu("kaguya_otsutsuki", "Yomotsu Hirasaka", 100, "iceeramen:kaguya_otsutsuki", "iceeramen:yomotsu_hirasaka_unlock");
		registerJutsu("kaguya_otsutsuki", "Rabbit Hair Needle", 100, "iceeramen:kaguya_otsutsuki", "iceeramen:rabbit_hair_needle_unlock");
		registerJutsu("kaguya_otsutsuki", "Ash Killing Bone", 500, "iceeramen:kaguya_otsutsuki", "iceeramen:all_killing_ash_bones_unlock");
		// Konan entries are plain "clan" jutsu with release key "konan"; cooldowns come out as
		// 150, 200 and 300 ticks for the three names.
		registerJutsu("konan", "Dance Of Shikigami", 250, "iceeramen:konan", "iceeramen:dance_of_shikigami_unlock");
		registerJutsu("konan", "Paper Shuriken", 500, "iceeramen:konan", "iceeramen:paper_shuriken_unlock");
		registerJutsu("konan", "Paper Wings", 200, "iceeramen:konan", "iceeramen:paper_wings_unlock");
		// Lava is an advanced release, so the release key becomes "lava" and Scorching Stream Rock
		// gets a 600-tick cooldown from the guess table.
		registerJutsu("lava_release", "Scorching Stream Rock", 65, "iceeramen:lava_release", "iceeramen:scorching_stream_unlock");
		register(JutsuRequirement.builder("lava_release_quicklime_congealing", "Quicklime Congealing")
				.chakra(90).selectedMove("Quicklime Congealing").learnSource("Lava Release").unlockSource("Quicklime Congealing")
				.visibilityUnlock("iceeramen:lava_release", "Lava Release").useUnlock("iceeramen:lava_release", "Lava Release").useUnlock("iceeramen:quicklime_congealing_unlock", "Quicklime Congealing")
				.category("advanced_release").slotType("jutsu").releaseKey("lava").iconTexture("textures/items/nature_icon_lava.png")
				.cooldownTicks(880).scalingStat("chakra").tier("Advanced release").build());
		// Lightning is a basic nature; both moves fall in the 200-tick cooldown group and their
		// icons come from the name-specific cases.
		registerJutsu("lightning_release", "Static Force", 45, "iceeramen:lightning_release", "iceeramen:static_force_unlock");
		registerJutsu("lightning_release", "Lightning Ball", 45, "iceeramen:lightning_release", "iceeramen:lightning_ball_unlock");
		// For "medical", applyClanRework adds "iceeramen:senju" to visibility and use, and the
		// release key is "senju_medical". Mystical Palm gets a medical gate of 15; Creation
		// Rebirth lands in the 45 group. With no name icon, the category fallback picks the
		// heal-bite texture.
		registerJutsu("medical", "Mystical Palm Technique", 100, "iceeramen:medical_unlocked", "iceeramen:medical_mystical_palm_unlock");
		registerJutsu("medical", "Creation Rebirth", 2000, "iceeramen:medical_unlocked", "iceeramen:medical_creation_rebirth_unlock");
		// Mud is an advanced release with release key "mud"; Bedrock Coffin takes 150 ticks and
		// Mudslide 300.
		registerJutsu("mud_release", "Bedrock Coffin", 150, "iceeramen:mud_release", "iceeramen:bedrock_coffin_unlock");
		registerJutsu("mud_release", "Mudslide", 200, "iceeramen:mud_release", "iceeramen:mudslide_unlock");
		// Nara defaults to "genjutsu": Shadow Possession gets a gate of 15, while Shadow Strangle
		// is in the 30 group. Both take 150-tick cooldowns.
		registerJutsu("nara", "Shadow Possession", 70, "iceeramen:nara", "iceeramen:shadow_possession_unlock");
		registerJutsu("nara", "Shadow Strangle", 90, "iceeramen:nara", "iceeramen:shadow_strangle_unlock");
		// The release key "uzumaki_rasengan" is the same one getClanBranchKeyForSourceKey gives
		// "naruto_uzumaki", so this explicit entry groups with the Rasengan entry built by
		// registerJutsu below.
		register(JutsuRequirement.builder("naruto_uzumaki_multi_shadow_clone", "Multi Shadow Clone Jutsu")
				.selectedMove("Multi Shadow Clone Jutsu").learnSource("Naruto Uzumaki Clan").unlockSource("Naruto Uzumaki Clan").visibilityUnlock("iceeramen:naruto_uzumaki", "Naruto Uzumaki").useUnlock("iceeramen:naruto_uzumaki", "Naruto Uzumaki").useUnlock("iceeramen:multi_shadow_clone_unlock", "Multi Shadow Clone Unlock")
				.category("clan").slotType("jutsu").releaseKey("uzumaki_rasengan").iconTexture("textures/items/clansymboluzumaki.png")
				.cooldownTicks(200).scalingStat("chakra").tier("Clan branch").build());
		// Rasenshuriken carries a chakra stat gate of 45, the same value getClanStatGate assigns
		// to the key rasenshuriken, though this explicit chain sets it directly.
		register(JutsuRequirement.builder("naruto_uzumaki_rasenshuriken", "Rasenshuriken")
				.chakra(350).selectedMove("Rasenshuriken").learnSource("Naruto Uzumaki tree").unlockSource("Naruto Uzumaki tree").visibilityUnlock("iceeramen:naruto_uzumaki", "Naruto Uzumaki").useUnlock("iceeramen:naruto_uzumaki", "Naruto Uzumaki").useUnlock("iceeramen:naruto_uzumaki_rasenshuriken_unlock", "Rasenshuriken Unlock")
				.category("clan").slotType("jutsu").releaseKey("uzumaki_rasengan").iconTexture("textures/screens/rasenshuriken_copy.png")
				.cooldownTicks(1800).stat("chakra", 45).scalingStat("chakra").tier("Clan branch").build());
		// With slot type "none" and passiveOnly, this entry is never battle-bar assignable;
		// isBattleBarAssignable rejects "none" slots before checking anything else.
		register(JutsuRequirement.builder("tailed_beast_mode_bomb", "Tailed Beast Bomb")
				.chakra(1000).cooldownTicks(3600).category("tailed_beast").slotType("none").scalingStat("chakra").tier("Intrinsic mode ability").passiveOnly().build());
		// Rasengan gets "iceeramen:uzumaki" as an added base unlock, a chakra gate of 15 and an
		// 880-tick cooldown; its release key matches the explicit Uzumaki entries above.
		registerJutsu("naruto_uzumaki", "Rasengan", 150, "iceeramen:naruto_uzumaki", "iceeramen:rasengan_unlock");
		// Obito moves take release key "uchiha_obito", the Uchiha base unlock and genjutsu
		// scaling. Both Intangibility and Kamui are in the 45 gate group, and their icon is the
		// shared kamui texture.
		registerJutsu("obito", "Intangibility", 200, "iceeramen:obito_uchiha", "iceeramen:intangibility_unlock");
		registerJutsu("obito", "Kamui", 150, "iceeramen:obito_uchiha", "iceeramen:kamui_unlock");
		// No selectedMove is set and the slot is "none", so this entry is passive and excluded
		// from the battle bar, scaling on "medical".
		register(JutsuRequirement.builder("red_hair_uzumaki_heal_bite", "Uzumaki Heal Bite")
				.chakra(75).learnSource("Heal Bite Unlock").unlockSource("Heal Bite Unlock").visibilityUnlock("iceeramen:red_hair_uzu", "Red Hair Uzu").useUnlock("iceeramen:red_hair_uzu", "Red Hair Uzu").useUnlock("iceeramen:heal_bite_unlock", "Heal Bite Unlock")
				.category("clan").slotType("none").releaseKey("uzumaki").iconTexture(texture("healbite_copy.png"))
				.cooldownTicks(1600).stat("medical", 15).scalingStat("medical").tier("Clan passive").passiveOnly().build());
		register(JutsuRequirement.builder("red_hair_uzumaki_sealing_chains", "Uzumaki Chains")
				.chakra(100).selectedMove("Sealing Chains").learnSource("Sealing Chains Unlock").unlockSource("Sealing Chains Unlock").visibilityUnlock("iceeramen:red_hair_uzu", "Red Hair Uzu").useUnlock("iceeramen:red_hair_uzu", "Red Hair Uzu").useUnlock("iceeramen:sealing_chains_unlock", "Sealing Chains Unlock")
				.category("clan").slotType("jutsu").releaseKey("uzumaki").iconTexture(texture("sealing_copy.png"))
				.cooldownTicks(720).stat("medical", 30).scalingStat("medical").tier("Clan branch").build());
		// Itachi-branch entries require both the general Uchiha unlock and the Itachi unlock for
		// visibility and use, on top of the per-move unlock.
		register(JutsuRequirement.builder("uchiha_itachi_crow_genjutsu", "Crow Genjutsu")
				.chakra(100).selectedMove("Crow Genjutsu").learnSource("Itachi Uchiha path").unlockSource("Itachi Uchiha path").visibilityUnlock("iceeramen:uchiha", "Uchiha clan").visibilityUnlock("iceeramen:itachi_uchiha", "Itachi Uchiha clan").useUnlock("iceeramen:uchiha", "Uchiha clan").useUnlock("iceeramen:itachi_uchiha", "Itachi Uchiha clan").useUnlock("iceeramen:itachi_crow_genjutsu_unlock", "Crow Genjutsu")
				.category("clan").slotType("jutsu").releaseKey("uchiha_itachi").iconTexture("textures/jutsu/icons/sharingan_crow_genjutsu.png")
				.cooldownTicks(560).scalingStat("genjutsu").tier("Clan branch").build());
		register(JutsuRequirement.builder("itachi_sharingan_coercion", "Sharingan Coercion")
				.chakra(100).selectedMove("Sharingan Coercion").learnSource("Sharingan Coercion Unlock").unlockSource("Sharingan Coercion Unlock").visibilityUnlock("iceeramen:uchiha", "Uchiha clan").visibilityUnlock("iceeramen:itachi_uchiha", "Itachi Uchiha clan").useUnlock("iceeramen:uchiha", "Uchiha clan").useUnlock("iceeramen:itachi_uchiha", "Itachi Uchiha clan").useUnlock("iceeramen:itachi_sharingan_coercion_unlock", "Sharingan Coercion Unlock")
				.category("clan").slotType("jutsu").releaseKey("uchiha_itachi").iconTexture("textures/jutsu/icons/sharingan_coercion.png")
				.cooldownTicks(380).scalingStat("genjutsu").tier("Clan branch").build());
		register(JutsuRequirement.builder("itachi_crow_clone", "Crow Clone")
				.chakra(70).selectedMove("Crow Clone").learnSource("Crow Clone Unlock").unlockSource("Crow Clone Unlock").visibilityUnlock("iceeramen:uchiha", "Uchiha clan").visibilityUnlock("iceeramen:itachi_uchiha", "Itachi Uchiha clan").useUnlock("iceeramen:uchiha", "Uchiha clan").useUnlock("iceeramen:itachi_uchiha", "Itachi Uchiha clan").useUnlock("iceeramen:itachi_crow_clone_unlock", "Crow Clone Unlock")
				.category("clan").slotType("jutsu").releaseKey("uchiha_itachi").iconTexture("textures/jutsu/icons/sharingan_crow_clone.png")
				.cooldownTicks(440).scalingStat("genjutsu").tier("Clan branch").build());
		// With no chakra cost, no selected move, slot "none" and a 0-tick cooldown, this entry
		// only records the unlock chain for a passive effect.
		register(JutsuRequirement.builder("itachi_crow_substitution", "Crow Substitution")
				.learnSource("Crow Substitution Unlock").unlockSource("Crow Substitution Unlock").visibilityUnlock("iceeramen:uchiha", "Uchiha clan").visibilityUnlock("iceeramen:itachi_uchiha", "Itachi Uchiha clan").useUnlock("iceeramen:uchiha", "Uchiha clan").useUnlock("iceeramen:itachi_uchiha", "Itachi Uchiha clan").useUnlock("iceeramen:itachi_crow_substitution_unlock", "Crow Substitution Unlock")
				.category("clan").slotType("none").releaseKey("uchiha_itachi").iconTexture("textures/jutsu/icons/sharingan_crow_substitution.png")
				.cooldownTicks(0).scalingStat("genjutsu").tier("Clan passive").build());
		register(JutsuRequirement.builder("uchiha_sasuke_genjutsu", "Sharingan Genjutsu")
				.chakra(110).selectedMove("Sharingan Genjutsu").learnSource("Sasuke Uchiha path").unlockSource("Sasuke Uchiha path").visibilityUnlock("iceeramen:uchiha", "Uchiha clan").visibilityUnlock("iceeramen:sasuke_uchiha", "Sasuke Uchiha clan").useUnlock("iceeramen:uchiha", "Uchiha clan").useUnlock("iceeramen:sasuke_uchiha", "Sasuke Uchiha clan").useUnlock("iceeramen:sasuke_genjutsu_unlock", "Sharingan Genjutsu")
				.category("clan").slotType("jutsu").releaseKey("uchiha_sasuke").iconTexture("textures/jutsu/icons/sharingan_genjutsu.png")
				.cooldownTicks(800).scalingStat("genjutsu").tier("Clan branch").build());
		// "s_06_p" marks an excluded source, so both the category and, after applyClanRework, the
		// release key become "archived_clan" with tier "Archived clan gate", and scaling falls to
		// "chakra".
		registerJutsu("s_06_p_naruto", "Six Path Cycle", 250, "iceeramen:so_6_p_naruto", "iceeramen:six_paths_cycle_unlock");
		registerJutsu("s_06_p_naruto", "Super TB Rasenshurikens", 500, "iceeramen:so_6_p_naruto", "iceeramen:super_tailed_beast_rasen_unlock");
		registerJutsu("s_06_p_obito", "Truth Seeking Blast", 150, "iceeramen:so_6_p_obito", "iceeramen:truth_seeking_blast_unlock");
		registerJutsu("s_06_p_obito", "Truth Seeking Shield", 200, "iceeramen:so_6_p_obito", "iceeramen:truth_seeking_shield_unlock");
		registerSasukeClanMissionRewards();
		// The id formed is "sasuke_uchiha_amatersu_fireball". applyClanRework adds the Uchiha base
		// unlock and a chakra gate of 30, because both spellings of the name are in the 30 group;
		// the cooldown is 300 ticks.
		registerJutsu("sasuke_uchiha", "Amatersu Fireball", 30, "iceeramen:sasuke_uchiha", "iceeramen:amaterasu_fireball_unlock");
		registerInfernoSwordFlameControl();
		registerAmaterasuFlameControl();
		// The scorch entries require "iceeramen:scorch" at every stage and set their own short
		// 80-tick and longer 800-tick cooldowns.
		register(JutsuRequirement.builder("scorch_extremely_steaming_murder", "Extremely Steaming Murder")
				.chakra(55).selectedMove("Extremely Steaming Murder").learnSource("Extremely Steaming Murder Unlock").unlockSource("Extremely Steaming Murder Unlock")
				.learnUnlock("iceeramen:scorch", "Scorch Release").visibilityUnlock("iceeramen:scorch", "Scorch Release").useUnlock("iceeramen:scorch", "Scorch Release").useUnlock("iceeramen:extremely_steaming_murder_unlock", "Extremely Steaming Murder Unlock")
				.category("advanced_release").slotType("jutsu").releaseKey("scorch").iconTexture("textures/jutsu/icons/scorch_extremely_steaming_murder.png")
				.cooldownTicks(80).scalingStat("chakra").tier("Advanced release").build());
		register(JutsuRequirement.builder("scorch_great_steaming_blast", "Great Steaming Blast")
				.chakra(120).selectedMove("Great Steaming Blast").learnSource("Great Steaming Blast Unlock").unlockSource("Great Steaming Blast Unlock")
				.learnUnlock("iceeramen:scorch", "Scorch Release").visibilityUnlock("iceeramen:scorch", "Scorch Release").useUnlock("iceeramen:scorch", "Scorch Release").useUnlock("iceeramen:great_steaming_blast_unlock", "Great Steaming Blast Unlock")
				.category("advanced_release").slotType("jutsu").releaseKey("scorch").iconTexture("textures/jutsu/icons/scorch_great_steaming_blast.png")
				.cooldownTicks(800).scalingStat("chakra").tier("Advanced release").build());
		// Senju wood helpers are called in this order, but none of them reads another's entry, so
		// their order only affects iteration order in all().
		registerSenjuWoodArmExtension();
		registerYamatoWoodLockingWall();
		registerYamatoWoodClonePassive();
		registerDeepForestEmergence();
		registerHashiramaWoodDragon();
		// The helper receives an explicit id, cost, unlock, cooldown and chakra stat gate,
		// bypassing registerJutsu; the historical Aburame mapping in
		// resolveHistoricalAburameRequirementId points at the two ids passed here.
		registerAburameJutsu("shino_aburame_kikaichu_sphere", "Chakra Drain Insect", 40.0, "iceeramen:kikaichu_sphere_unlock", 200, 30);
		registerAburameJutsu("shino_aburame_chakra_drain_insect", "Kikaichu Sphere", 90.0, "iceeramen:chakra_drain_insect_unlock", 400, 15);
		// Traced: id "storm_release_laser_circus", category advanced release, release key "storm",
		// and a 60-tick cooldown from the laser_circus case; its owner unlock "iceeramen:storm"
		// differs from the "iceeramen:storm_release" used by the explicit storm entries.
		registerJutsu("storm_release", "Laser Circus", 20, "iceeramen:storm", "iceeramen:laser_circus_unlock");
		registerJutsu("storm_release", "Black Hunting", 30, "iceeramen:storm", "iceeramen:black_hunting_unlock");
		registerNamikazeJutsu();
		registerTsuchigumoJutsu();

		// Clan category jutsus
		registerAkimichiJutsu();
		// The clan lists from other progression classes below go through the same register call,
		// so an id reused across those classes stops class initialization with the duplicate
		// error.
		registerSaiJutsu();
		// Each loop copies a prebuilt list into the table in list order; the lists are read once
		// here and later changes to them do not reach this map.
		for (JutsuRequirement requirement : KurenaiClanProgression.requirements()) {
			register(requirement);
		}
		for (JutsuRequirement requirement : TayuyaClanProgression.requirements()) {
			register(requirement);
		}
		for (JutsuRequirement requirement : TentenClanProgression.requirements()) {
			register(requirement);
		}
		// Placed between the external clan lists; only the relative order of entries in all()
		// depends on this position.
		registerHyugaGentleFistJutsu();
		for (JutsuRequirement requirement : InuzukaClanProgression.requirements()) {
			register(requirement);
		}
		for (JutsuRequirement requirement : LeeClanProgression.requirements()) {
			register(requirement);
		}
		for (JutsuRequirement requirement : AcademyJutsuRegistration.requirements()) {
			register(requirement);
		}

		// Water and wind are basic natures: Water Dragon 280 ticks, Shark Bullet 160, Vacuum Wave
		// 120, Breakthrough 180.
		registerJutsu("water_release", "Water Dragon", 85, "iceeramen:water_release", "iceeramen:water_dragon_unlock");
		registerJutsu("water_release", "Shark Bullet", 50, "iceeramen:water_release", "iceeramen:shark_bullet_unlock");
		registerJutsu("wind_release", "Vacuum Wave", 45, "iceeramen:wind_release", "iceeramen:vacuum_wave_unlock");
		registerJutsu("wind_release", "Breakthrough", 65, "iceeramen:wind_release", "iceeramen:breakthrough_unlock");
		// Registers one passive and one ability per Kage title; see registerKageClanRequirements.
		registerKageClanRequirements();
		// Gates 1 to 8 each become a Lee clan "mode" entry; the second argument is passed but
		// registerGate derives gate, cooldown and icon only from the first.
		registerGate(1, 20);
		registerGate(2, 30);
		registerGate(3, 40);
		registerGate(4, 50);
		registerGate(5, 60);
		registerGate(6, 70);
		registerGate(7, 85);
		registerGate(8, 100);
		// The first call takes the special "base_sharingan" branch in registerDojutsuBase, which
		// ignores the owner arguments passed here.
		registerDojutsuBase("base_sharingan", "Sasuke Base Sharingan", "base_sharingan", "iceeramen:sasuke_uchiha", "Sasuke Uchiha clan", "iceeramen:base_sharingan_unlock", "Sasuke Base Sharingan");
		registerDojutsuBase("base_sharingan_itachi", "Itachi Base Sharingan", "base_sharingan_itachi", "iceeramen:itachi_uchiha", "Itachi Uchiha clan", "iceeramen:base_sharingan_itachi_unlock", "Itachi Base Sharingan");
		registerDojutsuBase("base_sharingan_obito", "Obito Base Sharingan", "base_sharingan_obito", "iceeramen:obito_uchiha", "Obito Uchiha clan", "iceeramen:base_sharingan_obito_unlock", "Obito Base Sharingan");
		// registerDojutsu has no case for this id, so the entry is moved to "archived_clan" and
		// its unlock falls back to the base Sharingan unlock.
		registerDojutsu("base_sharingan_beta", "Base Sharingan", "beta_tester_base_sharingan");
		registerDojutsuBase("base_sharingan_one_eye", "One Eyed Sharingan", "one_eyed_sharingan", "iceeramen:hatake_unlock", "Hatake clan", "iceeramen:one_eye_unlock", "One Eyed Sharingan");
		// Each Mangekyo entry requires the Uchiha unlock, its owner unlock and the matching base
		// Sharingan unlock for both visibility and use.
		registerMangekyo("sasuke_ms", "Sasuke Mangekyo Sharingan", "sasuke_ms", "iceeramen:sasuke_uchiha", "Sasuke Uchiha clan", "iceeramen:base_sharingan_unlock", "Sasuke Base Sharingan", "iceeramen:sasuke_ms_unlock", "Sasuke Mangekyo Sharingan", "textures/items/sasukems.png");
		registerMangekyo("itachi_ms", "Itachi Mangekyo Sharingan", "itachi_ms", "iceeramen:itachi_uchiha", "Itachi Uchiha clan", "iceeramen:base_sharingan_itachi_unlock", "Itachi Base Sharingan", "iceeramen:itachi_ms_unlock", "Itachi Mangekyo Sharingan", "textures/items/itachims.png");
		registerMangekyo("obito_ms", "Obito Mangekyo Sharingan", "obito_ms", "iceeramen:obito_uchiha", "Obito Uchiha clan", "iceeramen:base_sharingan_obito_unlock", "Obito Base Sharingan", "iceeramen:obito_ms_unlock", "Obito Mangekyo Sharingan", "textures/items/obitoms.png");
		registerMangekyo("one_eyed_ms", "One Eyed Mangekyo Sharingan", "one_eyed_ms", "iceeramen:hatake_unlock", "Hatake clan", "iceeramen:one_eye_unlock", "One Eyed Sharingan", "iceeramen:one_eyed_ms_unlock", "One Eyed Mangekyo Sharingan", "textures/items/obitoms.png");
		// The Eternal Mangekyo entry depends on the general Mangekyo unlock rather than any single
		// owner.
		registerEternalMangekyoSharingan();
		registerObitoBranchDojutsu();
		registerKakashiBranch();
		registerKakashiObitoCombo();
		// Both dojutsu go through registerDojutsu, which attaches the Hyuga clan unlock to these
		// two ids only.
		registerDojutsu("byakugan", "Byakugan", "byakugan_item");
		registerDojutsu("tenseigan", "Tenseigan", "tensigan_item");
		registerTenseiganChakraMode();
		registerTenseiganRebirthJutsus();
		// Registers Rinnegan and its paths, including entries driven by RinneganPathProgression's
		// path list.
		registerRinneganPath();
		// The single Susanoo action is registered before the stage entries; the legacy stage ids
		// are later mapped to "susanoo" by canonicalBattleBarRequirementId.
		registerSusanooAction();
		// The stages must exist before the weapon slots below, because registerSusanooWeaponSlot
		// reads each stage's display name through get and would fail on a missing stage.
		registerSusanooStage("susanoo_stage_1", "Susanoo Ribcage", 55, 10, 100);
		registerSusanooStage("susanoo_stage_2", "Susanoo Stage 2", 65, 20, 250);
		registerSusanooStage("susanoo_stage_3", "Susanoo Stage 3", 75, 30, 300);
		registerSusanooStage("susanoo_stage_4", "Complete Susanoo", 85, 40, 350);
		registerSusanooStage("susanoo_stage_5", "Perfect Susanoo", 95, 50, 500);
		// Weapon stage 6 is tied to stage 3, so the first two calls both gate on "susanoo_stage_3"
		// and take an 800-tick cooldown; stages 4 and 5 get 0 ticks.
		registerSusanooWeaponSlot(3, 100, false);
		registerSusanooWeaponSlot(6, 100, false);
		registerSusanooWeaponSlot(4, 0, false);
		registerSusanooWeaponSlot(5, 0, false);
		// All tailed-beast stages share the same single lore unlock; they differ in display name,
		// level, icon and cooldown.
		registerTailedBeastStage("tailed_beast_stage_1", "Stage 1 Cloak", 20, 10);
		registerTailedBeastStage("tailed_beast_stage_2", "Stage 2", 30, 30);
		registerTailedBeastStage("tailed_beast_stage_3", "Stage 3 Bone Mode", 40, 50);
		registerTailedBeastStage("tailed_beast_mode", "Full Beast Form", 50, 60);
		registerTailedBeastStage("tailed_beast_chakra_mode", "Tailed Beast Chakra Mode", 60, 70);
		registerTailedBeastStage("tailed_beast_chakra_mode_2", "Tailed Beast Chakra Mode 2", 75, 100);
		// Each sage mode is a "mode" slot gated by one unlock and given a 4800-tick cooldown.
		registerSageMode("sage_imperfect_toad", "Imperfect Toad Sage", "iceeramen:imperfect_toad_unlock", "Imperfect Toad Unlock", "textures/items/imperfectsagemode.png");
		registerSageMode("sage_snake", "Snake Sage", "iceeramen:snake_sage_mode_unlock", "Snake Sage Unlock", "textures/items/snakesage.png");
		registerSageMode("sage_perfect_toad", "Perfect Toad Sage", "iceeramen:toad_sage_mode_unlock", "Perfect Toad Unlock", "textures/items/perfectsagemode.png");
		// A passive with slot "none", so it is kept off the battle bar even though it is in the
		// "mode" category.
		register(JutsuRequirement.builder("sage_frog_kumite", "Frog Kumite")
				.learnSource("Perfect Toad Sage progression").unlockSource("Frog Kumite Unlock").visibilityUnlock("iceeramen:toad_sage_mode_unlock", "Perfect Toad Unlock").useUnlock("iceeramen:toad_sage_mode_unlock", "Perfect Toad Unlock").useUnlock("iceeramen:frog_kumite_unlock", "Frog Kumite Unlock")
				.category("mode").slotType("none").releaseKey("sage").iconTexture("textures/jutsu/icons/perfect_sage_frog_kumite.png")
				.cooldownTicks(0).scalingStat("strength").tier("Sage passive").passiveOnly().build());
		register(JutsuRequirement.builder("sage_art_frog_call", "Sage Art: Frog Call")
				.chakra(100).selectedMove("Sage Art: Frog Call").learnSource("Imperfect Toad Sage progression").unlockSource("Sage Art: Frog Call Unlock").visibilityUnlock("iceeramen:imperfect_toad_unlock", "Imperfect Toad Unlock").useUnlock("iceeramen:imperfect_toad_unlock", "Imperfect Toad Unlock").useUnlock("iceeramen:sage_art_frog_call_unlock", "Sage Art: Frog Call Unlock")
				.category("mode").slotType("jutsu").releaseKey("sage").iconTexture("textures/jutsu/icons/imperfect_sage_frog_call.png")
				.cooldownTicks(480).scalingStat("genjutsu").tier("Sage ability").build());
		// Summons add a fourth use unlock taken from SummoningContractCatalog.require, so the
		// catalog must know "gamakichi" when this class initializes.
		register(JutsuRequirement.builder("sage_gamakichi_summon", "Summoning: Gamakichi")
				.chakra(150).selectedMove("Summoning: Gamakichi").learnSource("Imperfect Toad Sage progression").unlockSource("Gamakichi Summon Unlock")
				.visibilityUnlock("iceeramen:imperfect_toad_unlock", "Imperfect Toad Unlock").useUnlock("iceeramen:imperfect_toad_unlock", "Imperfect Toad Unlock")
				.useUnlock("iceeramen:sage_gamakichi_summon_unlock", "Gamakichi Summon Unlock").useUnlock(SummoningContractCatalog.require("gamakichi").unlock, "Gamakichi Summoning Contract")
				.category("mode").slotType("jutsu").releaseKey("sage").iconTexture("textures/jutsu/icons/gamakichi_summon.png")
				.cooldownTicks(6000).scalingStat("chakra").tier("Sage ability").build());
		// The Hashirama sage unlock is used here before the Hashirama sage entry is registered
		// below; unlock ids are plain strings, so no lookup depends on that order.
		register(JutsuRequirement.builder("sage_wood_golem_summon", "Summoning: Wood Golem")
				.chakra(250).selectedMove("Summoning: Wood Golem").learnSource("Hashirama Sage progression").unlockSource("Wood Golem Summon Unlock")
				.visibilityUnlock("iceeramen:hashirama_sage_mode_unlock", "Hashirama Sage Unlock").useUnlock("iceeramen:hashirama_sage_mode_unlock", "Hashirama Sage Unlock")
				.useUnlock("iceeramen:sage_wood_golem_summon_unlock", "Wood Golem Summon Unlock").useUnlock(SummoningContractCatalog.require("wood_golem").unlock, "Wood Golem Summoning Contract")
				.category("mode").slotType("jutsu").releaseKey("sage").iconTexture("textures/jutsu/icons/wood_golem_summon.png")
				.cooldownTicks(6000).scalingStat("chakra").tier("Sage ability").build());
		register(JutsuRequirement.builder("sage_gamabunta_summon", "Summoning: Gamabunta")
				.chakra(250).selectedMove("Summoning: Gamabunta").learnSource("Perfect Toad Sage progression").unlockSource("Gamabunta Summon Unlock")
				.visibilityUnlock("iceeramen:toad_sage_mode_unlock", "Perfect Toad Unlock").useUnlock("iceeramen:toad_sage_mode_unlock", "Perfect Toad Unlock")
				.useUnlock("iceeramen:sage_gamabunta_summon_unlock", "Gamabunta Summon Unlock").useUnlock(SummoningContractCatalog.require("gamabunta").unlock, "Gamabunta Summoning Contract")
				.category("mode").slotType("jutsu").releaseKey("sage").iconTexture("textures/jutsu/icons/gamabunta_summon.png")
				.cooldownTicks(6000).scalingStat("chakra").tier("Sage ability").build());
		register(JutsuRequirement.builder("sage_manda_summon", "Summoning: Manda")
				.chakra(250).selectedMove("Summoning: Manda").learnSource("Snake Sage Sage progression").unlockSource("Manda Summon Unlock")
				.visibilityUnlock("iceeramen:snake_sage_mode_unlock", "Snake Sage Unlock").useUnlock("iceeramen:snake_sage_mode_unlock", "Snake Sage Unlock")
				.useUnlock("iceeramen:sage_manda_summon_unlock", "Manda Summon Unlock").useUnlock(SummoningContractCatalog.require("manda").unlock, "Manda Summoning Contract")
				.category("mode").slotType("jutsu").releaseKey("sage").iconTexture("textures/jutsu/icons/manda_summon.png")
				.cooldownTicks(6000).scalingStat("chakra").tier("Sage ability").build());
		register(JutsuRequirement.builder("sage_dragon_summon", "Summoning: Dragon")
				.chakra(250).selectedMove("Summoning: Dragon").learnSource("Dragon Sage progression").unlockSource("Dragon Summon Unlock")
				.visibilityUnlock("iceeramen:become_the_dragon", "Dragon Sage Unlock").useUnlock("iceeramen:become_the_dragon", "Dragon Sage Unlock")
				.useUnlock("iceeramen:sage_dragon_summon_unlock", "Dragon Summon Unlock").useUnlock(SummoningContractCatalog.require("dragon").unlock, "Dragon Summoning Contract")
				.category("mode").slotType("jutsu").releaseKey("sage").iconTexture("textures/jutsu/icons/dragon_sage_summon.png")
				.cooldownTicks(6000).scalingStat("chakra").tier("Sage ability").build());
		registerSageMode("sage_hashirama", "Hashirama Sage", "iceeramen:hashirama_sage_mode_unlock", "Hashirama Sage Unlock", "textures/items/hashirama.png");
		// Built with registerDormantSageMode, which uses the same gates as other sage modes but
		// different source text.
		registerDormantSageMode("sage_corrupted_toad", "Corrupted Toad Sage", "iceeramen:the_corruption_of_the_toads", "Corrupted Toad Sage Unlock", "textures/items/corruptedsenjutsurelease.png");
		registerSageMode("sage_dragon", "Dragon Sage", "iceeramen:become_the_dragon", "Dragon Sage Unlock", "textures/items/dragonsenjutsurelease.png");
		// These two Lee entries sit after the gates; Night Guy uses the same unlock as gate 8.
		registerStrongFist();
		registerNightGuy();
		// Called after every registration above, so it runs against the complete table.
		WaterMirrorPolicyCatalog.validateComplete();
	}

	/**
	 * Private constructor; the class is used only through its static members.
	 */
	private JutsuRequirementRegistry() {
	}

	/**
	 * Exact-key lookup with no trimming or normalization; an unknown id yields null, so callers
	 * handling saved or user text should go through resolveSavedRequirementId first.
	 */
	public static JutsuRequirement get(String id) {
		return BY_ID.get(id);
	}

	/**
	 * Returns a read-only view of the live map in registration order; writes through it throw
	 * UnsupportedOperationException.
	 */
	public static Map<String, JutsuRequirement> all() {
		return Collections.unmodifiableMap(BY_ID);
	}

	/**
	 * Eligibility is a chain of rejections. Null, not implemented, placeholder-flagged or
	 * "none"-slot entries fail first; "mode"-category entries also need a JutsuCastRegistry entry;
	 * finally the Ice Dragon id, legacy Susanoo stages and the alternate base Sharingan ids are
	 * refused, since those are represented on the bar by other ids.
	 */
	public static boolean isBattleBarAssignable(JutsuRequirement requirement) {
		if (requirement == null || !requirement.isImplemented() || requirement.isPlaceholder() || "none".equals(requirement.getSlotType()))
			return false;
		String id = requirement.getId();
		// A mode-category entry with no cast registered under its id returns false here even when
		// its slot type is "jutsu", as for the sage summons.
		if ("mode".equals(requirement.getCategory()) && JutsuCastRegistry.get(id) == null)
			return false;
		// The alternate Sharingan and legacy Susanoo exclusions pair with
		// canonicalBattleBarRequirementId, which maps those same ids onto "base_sharingan" and
		// "susanoo".
		return !"ice_release_ice_dragon".equals(id) && !SusanooModeSystem.isLegacyStageRequirement(id) && !isAlternateBaseSharingan(id);
	}

	/**
	 * Maps an id onto the id the battle bar stores. The old Tenseigan names are resolved first,
	 * then alternate base Sharingans become "base_sharingan", then legacy Susanoo stages become
	 * "susanoo". Example: "base_sharingan_itachi" returns "base_sharingan"; a null input becomes
	 * "" in the first step and is returned as "".
	 */
	public static String canonicalBattleBarRequirementId(String requirementId) {
		String tenseiganRebirthId = canonicalTenseiganRebirthRequirementId(requirementId);
		// canonicalTenseiganRebirthRequirementId returns its input unchanged unless it rewrote it,
		// so any difference means an alias was resolved and the later checks are skipped.
		if (!tenseiganRebirthId.equals(requirementId))
			return tenseiganRebirthId;
		if (isAlternateBaseSharingan(requirementId))
			return "base_sharingan";
		return SusanooModeSystem.isLegacyStageRequirement(requirementId) ? "susanoo" : requirementId;
	}

	/**
	 * Lists the Sharingan ids that share one battle-bar slot; any id added to this list is both
	 * refused by isBattleBarAssignable and remapped to "base_sharingan".
	 */
	private static boolean isAlternateBaseSharingan(String requirementId) {
		return "base_sharingan_itachi".equals(requirementId) || "uchiha_obito_sharingan".equals(requirementId) || "uchiha_kakashi_sharingan".equals(requirementId) || "base_sharingan_obito".equals(requirementId) || "base_sharingan_beta".equals(requirementId) || "base_sharingan_one_eye".equals(requirementId);
	}

	/**
	 * Shorthand for resolving a saved id restricted to the "jutsu" slot type.
	 */
	public static String resolveSavedJutsuRequirementId(String savedRequirementId) {
		return resolveSavedRequirementId(savedRequirementId, "jutsu");
	}

	/**
	 * Resolves a saved id in four stages: exact lookup after trimming and Tenseigan aliasing,
	 * normalization, the fixed Aburame mapping, then a scan of all entries. A null or empty
	 * slotType disables slot filtering. Example: " Shark Bullet " with "jutsu" misses exactly,
	 * normalizes to "shark_bullet" and matches only "water_release_shark_bullet" by display name.
	 */
	public static String resolveSavedRequirementId(String savedRequirementId, String slotType) {
		if (savedRequirementId == null || savedRequirementId.trim().isEmpty())
			return "";
		// Trimming happens before alias mapping, so "  silver_wheel_reincarnation_explosion "
		// still resolves to "tenseigan_silver_wheel_rebirth".
		String trimmed = canonicalTenseiganRebirthRequirementId(savedRequirementId.trim());
		JutsuRequirement direct = get(trimmed);
		// An exact hit with a different slot type returns "" at once instead of falling through to
		// the fuzzy scan; for example "itachi_ms" requested as "jutsu" resolves to nothing because
		// it is a dojutsu.
		if (direct != null)
			return slotType == null || slotType.isEmpty() || slotType.equals(direct.getSlotType()) ? trimmed : "";
		// Normalization can empty the string, as with input made only of punctuation; that case
		// resolves to nothing.
		String normalizedSavedId = normalizeSavedRequirementToken(trimmed);
		if (normalizedSavedId.isEmpty())
			return "";
		// The Aburame mapping runs before the scan, so these two saved tokens resolve to fixed ids
		// even where the scan would have matched both entries.
		String historicalAburameId = resolveHistoricalAburameRequirementId(normalizedSavedId, slotType);
		if (!historicalAburameId.isEmpty())
			return historicalAburameId;
		String matchedRequirementId = "";
		// Scans in registration order and remembers one match; a second distinct match makes the
		// result "". Example: "kamui" fits both "hatake_kamui" and "obito_kamui" by id suffix and
		// display name, so it resolves to "".
		for (Map.Entry<String, JutsuRequirement> entry : BY_ID.entrySet()) {
			String modernRequirementId = entry.getKey();
			JutsuRequirement requirement = entry.getValue();
			if (slotType != null && !slotType.isEmpty() && !slotType.equals(requirement.getSlotType()))
				continue;
			if (!savedRequirementMatches(normalizedSavedId, modernRequirementId, requirement))
				continue;
			// more than one modern id fits the saved token: ambiguous, resolve to nothing
			if (!matchedRequirementId.isEmpty() && !matchedRequirementId.equals(modernRequirementId))
				return "";
			matchedRequirementId = modernRequirementId;
		}
		// Returns "" when no entry matched, or the single matching id.
		return matchedRequirementId;
	}

	/**
	 * Maps two pairs of old Tenseigan names onto the current rebirth ids; anything else passes
	 * through, with null turned into "" so later calls can use equals and trim safely.
	 */
	private static String canonicalTenseiganRebirthRequirementId(String requirementId) {
		if ("tensigan_silver_wheel_reincarnation_explosion".equals(requirementId) || "silver_wheel_reincarnation_explosion".equals(requirementId))
			return "tenseigan_silver_wheel_rebirth";
		if ("tensigan_golden_wheel_reincarnation_explosion".equals(requirementId) || "golden_wheel_reincarnation_explosion".equals(requirementId))
			return "tenseigan_golden_wheel_rebirth";
		return requirementId == null ? "" : requirementId;
	}

	/**
	 * Builds a standard entry from a source key and display name. The id is sanitize(sourceKey) +
	 * "_" + sanitize(displayName); category, slot, release key, icon, cooldown and scaling stat
	 * come from the lookup helpers, then four override methods run in order. A name that sanitizes
	 * to empty throws, aborting class initialization.
	 */
	private static void registerJutsu(String sourceKey, String displayName, double chakraCost, String... unlockIds) {
		String category = getCategoryForSourceKey(sourceKey);
		String slotType = getSlotTypeForCategory(category);
		String releaseKey = getReleaseKeyForSourceKey(sourceKey);
		// The icon is the name-specific guess when one exists, otherwise the category guess by
		// source key, otherwise "". Tier starts as "Modern jutsu gate" and is replaced only when a
		// later override sets it.
		JutsuRequirement.Builder builder = JutsuRequirement.builder(sanitize(sourceKey) + "_" + sanitize(displayName), displayName).chakra(chakraCost).selectedMove(displayName).learnSource(displayName + " Unlock").unlockSource(displayName + " Unlock").category(category).slotType(slotType).releaseKey(releaseKey)
				.iconTexture(firstNonEmpty(guessIconTexturePath(displayName), guessCategoryIconTexturePath(sourceKey))).cooldownTicks(guessCooldownTicks(displayName, sourceKey)).scalingStat(getScalingStat(category, sourceKey)).tier("Modern jutsu gate");
		// Only the first unlock id gates visibility; every unlock id gates use. With
		// ("iceeramen:hyuga", "iceeramen:air_palm_unlock"), seeing the move needs the clan unlock,
		// while casting needs both.
		for (int index = 0; index < unlockIds.length; index++) {
			String unlockId = unlockIds[index];
			String label = prettyUnlockName(unlockId);
			if (index == 0)
				builder.visibilityUnlock(unlockId, label);
			builder.useUnlock(unlockId, label);
		}
		// Override order matters: applyClanRework sets stat, scaling and tier first, and the
		// Iburi, Hyuga and Kaguya overrides then replace slot, cooldown, tier or scaling for their
		// specific moves. Reordering would let the general clan values overwrite the specific
		// ones.
		applyClanRework(builder, sourceKey, displayName);
		applyIburiModeOverrides(builder, sourceKey, displayName);
		applyHyugaDojutsuOverrides(builder, sourceKey, displayName);
		applyKaguyaModeOverrides(builder, sourceKey, displayName);
		register(builder.build());
	}

	/**
	 * Tsuchigumo moves require the clan unlock plus their own unlocks; Fury takes a second seal
	 * unlock and costs 0 chakra, while Creation of Heaven and Earth costs 200 with a 600-tick
	 * cooldown.
	 */
	private static void registerTsuchigumoJutsu() {
		register(JutsuRequirement.builder("tsuchigumo_fury", "Fury").chakra(0.0).selectedMove("Fury").learnSource("Tsuchigumo clan tree").unlockSource("Tsuchigumo clan tree").visibilityUnlock("iceeramen:tsuchigumo", "Tsuchigumo clan").useUnlock("iceeramen:tsuchigumo", "Tsuchigumo clan").useUnlock("iceeramen:fury_unlock", "Fury Unlock")
				.useUnlock("iceeramen:tsuchigumo_fury_move_unlock", "Fury Seal").category("clan").slotType("jutsu").releaseKey("tsuchigumo").iconTexture("textures/jutsu/tsuchigumo/fury_icon.png").cooldownTicks(80).stat("chakra", 15).scalingStat("chakra").tier("Legendary clan").build());
		register(JutsuRequirement.builder("tsuchigumo_creation_of_heaven_and_earth", "Creation of Heaven and Earth").chakra(200.0).selectedMove("Creation of Heaven and Earth").learnSource("Tsuchigumo clan tree").unlockSource("Tsuchigumo clan tree").visibilityUnlock("iceeramen:tsuchigumo", "Tsuchigumo clan").useUnlock("iceeramen:tsuchigumo", "Tsuchigumo clan")
				.useUnlock("iceeramen:creationofheavenunlock", "Creation of Heaven and Earth Unlock").category("clan").slotType("jutsu").releaseKey("tsuchigumo").iconTexture("textures/jutsu/tsuchigumo/creation_of_heaven_and_earth_icon.png").cooldownTicks(600).stat("chakra", 30).scalingStat("chakra").tier("Legendary clan").build());
	}

	/**
	 * The Teleportation Seal needs two move-specific unlocks and has a 0-tick cooldown; the kunai
	 * needs one and waits 1200 ticks.
	 */
	private static void registerNamikazeJutsu() {
		register(JutsuRequirement.builder("namikaze_teleportation_seal", "Teleportation Seal").chakra(0.0).selectedMove("Teleportation Seal").learnSource("Namikaze clan tree").unlockSource("Namikaze clan tree").visibilityUnlock("iceeramen:namikaze", "Namikaze clan").useUnlock("iceeramen:namikaze", "Namikaze clan")
				.useUnlock("iceeramen:namikaze_teleportation_seal_unlock", "Teleportation Seal Unlock").useUnlock("iceeramen:namikaze_teleportation_seal_move_unlock", "Teleportation Seal").category("clan").slotType("jutsu").releaseKey("namikaze").iconTexture("textures/jutsu/namikaze/teleportation_seal_icon.png").cooldownTicks(0).stat("chakra", 15).scalingStat("chakra").tier("Mythic clan").build());
		register(JutsuRequirement.builder("namikaze_flying_thunder_god_kunai", "Flying Thunder God Kunai").chakra(100.0).selectedMove("Flying Thunder God Kunai").learnSource("Namikaze clan tree").unlockSource("Namikaze clan tree").visibilityUnlock("iceeramen:namikaze", "Namikaze clan").useUnlock("iceeramen:namikaze", "Namikaze clan")
				.useUnlock("iceeramen:namikaze_flying_thunder_god_kunai_unlock", "Flying Thunder God Kunai Unlock").category("clan").slotType("jutsu").releaseKey("namikaze").iconTexture("textures/jutsu/namikaze/flying_thunder_god_kunai_icon.png").cooldownTicks(1200).stat("chakra", 30).scalingStat("chakra").tier("Mythic clan").build());
	}

	/**
	 * Both Gentle Fist moves share one helper, which gates them on the Hyuga clan unlock and
	 * scales them on strength.
	 */
	private static void registerHyugaGentleFistJutsu() {
		registerHyugaGentleFistMove("hyuga_revolving_heaven", "Eight Trigrams Palms Revolving Heaven", "iceeramen:hyuga_revolving_heaven_unlock", 60.0D, 480, "textures/jutsu/hyuga/revolving_heaven.png");
		registerHyugaGentleFistMove("hyuga_sixty_four_palms", "Eight Trigrams Sixty-Four Palms", "iceeramen:hyuga_sixty_four_palms_unlock", 80.0D, 600, "textures/jutsu/hyuga/sixty_four_palms.png");
	}

	/**
	 * The caller supplies id, name, unlock, cost, cooldown and icon; the use unlock label is the
	 * name plus " Unlock".
	 */
	private static void registerHyugaGentleFistMove(String id, String name, String unlockId, double chakra, int cooldownTicks, String icon) {
		register(JutsuRequirement.builder(id, name).chakra(chakra).selectedMove(name).learnSource("Hyuga clan tree").unlockSource("Hyuga clan tree").visibilityUnlock("iceeramen:hyuga", "Hyuga clan").useUnlock("iceeramen:hyuga", "Hyuga clan").useUnlock(unlockId, name + " Unlock").category("clan").slotType("jutsu").releaseKey("hyuga").iconTexture(icon).cooldownTicks(cooldownTicks).scalingStat("strength").tier("Rare clan technique").build());
	}

	/**
	 * Sai entries are built in full, each needing the Sai clan unlock and a per-move unlock.
	 */
	private static void registerSaiJutsu() {
		register(JutsuRequirement.builder("sai_super_beast_scroll_lion", "Super Beast Scroll: Lion").chakra(60.0).selectedMove("Super Beast Scroll: Lion").learnSource("Sai clan tree").unlockSource("Sai clan tree").visibilityUnlock("iceeramen:sai", "Sai clan").useUnlock("iceeramen:sai", "Sai clan")
				.useUnlock("iceeramen:super_beast_scroll_lion_unlock", "Super Beast Scroll: Lion Unlock").category("clan").slotType("jutsu").releaseKey("sai").iconTexture("textures/jutsu/sai/super_beast_scroll_lion.png").cooldownTicks(1200).scalingStat("chakra").tier("Epic clan technique").build());
		register(JutsuRequirement.builder("sai_ink_flush", "Ink Flush").chakra(180.0).selectedMove("Ink Flush").learnSource("Sai clan tree").unlockSource("Sai clan tree").visibilityUnlock("iceeramen:sai", "Sai clan").useUnlock("iceeramen:sai", "Sai clan").useUnlock("iceeramen:ink_flush_unlock", "Ink Flush Unlock")
				.category("clan").slotType("jutsu").releaseKey("sai").iconTexture("textures/jutsu/sai/ink_flush.png").cooldownTicks(1800).scalingStat("chakra").tier("Epic clan technique").build());
	}

	/**
	 * The cooldown of the size mode is read from AkimichiJutsuSystem for argument 5 at class
	 * initialization, so that system must be loadable when this registry loads.
	 */
	private static void registerAkimichiJutsu() {
		register(JutsuRequirement.builder("akimichi_expansive_hunger", "Expansive Hunger").learnSource("Akimichi clan tree").unlockSource("Akimichi clan tree").visibilityUnlock("iceeramen:akimichi", "Akimichi clan").useUnlock("iceeramen:akimichi", "Akimichi clan").useUnlock("iceeramen:akimichi_expansive_hunger_unlock", "Expansive Hunger Unlock")
				.category("clan").slotType("none").releaseKey("akimichi").iconTexture("textures/jutsu/akimichi/clan_emblem.png").cooldownTicks(0).scalingStat("chakra").tier("Epic clan passive").passiveOnly().build());
		register(JutsuRequirement.builder("akimichi_multi_size_technique", "Multi Size Technique").chakra(0.0).selectedMove("Multi Size Technique").learnSource("Akimichi clan tree").unlockSource("Akimichi clan tree").visibilityUnlock("iceeramen:akimichi", "Akimichi clan").useUnlock("iceeramen:akimichi", "Akimichi clan")
				.useUnlock("iceeramen:akimichi_multi_size_technique_unlock", "Multi Size Technique Unlock").category("clan").slotType("mode").releaseKey("akimichi").iconTexture("textures/jutsu/akimichi/multi_size_technique.png").cooldownTicks(AkimichiJutsuSystem.getModeCooldownTicks(5)).scalingStat("chakra").tier("Epic clan mode").build());
		register(JutsuRequirement.builder("akimichi_human_boulder", "Human Boulder").chakra(90.9090909090909D).selectedMove("Human Boulder").learnSource("Akimichi clan tree").unlockSource("Akimichi clan tree").visibilityUnlock("iceeramen:akimichi", "Akimichi clan").useUnlock("iceeramen:akimichi", "Akimichi clan")
				.useUnlock("iceeramen:akimichi_human_boulder_unlock", "Human Boulder Unlock").category("clan").slotType("jutsu").releaseKey("akimichi").iconTexture("textures/jutsu/akimichi/human_boulder.png").cooldownTicks(460).scalingStat("strength").tier("Epic clan technique").build());
	}

	/**
	 * Clan-mission rewards for the Sasuke branch each need the Uchiha and Sasuke unlocks plus
	 * their mission unlock; all four scale on chakra.
	 */
	private static void registerSasukeClanMissionRewards() {
		register(JutsuRequirement.builder("sasuke_uchiha_chidori", "Chidori").chakra(150.0).selectedMove("Chidori").learnSource("Sasuke Clan Mission path").unlockSource("Kakashi's Chidori Training").visibilityUnlock("iceeramen:uchiha", "Uchiha clan").visibilityUnlock("iceeramen:sasuke_uchiha", "Sasuke Uchiha clan").useUnlock("iceeramen:uchiha", "Uchiha clan").useUnlock("iceeramen:sasuke_uchiha", "Sasuke Uchiha clan")
				.useUnlock("iceeramen:sasuke_chidori_unlock", "Chidori Clan Mission").category("clan").slotType("jutsu").releaseKey("uchiha_sasuke").iconTexture(texture("chidori_copy.png")).cooldownTicks(800).scalingStat("chakra").tier("Clan mission reward").build());
		register(JutsuRequirement.builder("sasuke_uchiha_chidori_current", "Chidori Current").chakra(150.0).selectedMove("Chidori Current").learnSource("Sasuke Clan Mission path").unlockSource("Chidori Current Mastery").visibilityUnlock("iceeramen:uchiha", "Uchiha clan").visibilityUnlock("iceeramen:sasuke_uchiha", "Sasuke Uchiha clan").useUnlock("iceeramen:uchiha", "Uchiha clan").useUnlock("iceeramen:sasuke_uchiha", "Sasuke Uchiha clan")
				.useUnlock("iceeramen:sasuke_chidori_current_unlock", "Chidori Current Clan Mission").category("clan").slotType("jutsu").releaseKey("uchiha_sasuke").iconTexture("textures/items/chidoriv2.png").cooldownTicks(640).scalingStat("chakra").tier("Clan mission reward").build());
		register(JutsuRequirement.builder("sasuke_uchiha_chidori_spear", "Chidori Spear").chakra(150.0).selectedMove("Chidori Spear").learnSource("Sasuke Clan Mission path").unlockSource("Severing Bonds").visibilityUnlock("iceeramen:uchiha", "Uchiha clan").visibilityUnlock("iceeramen:sasuke_uchiha", "Sasuke Uchiha clan").useUnlock("iceeramen:uchiha", "Uchiha clan").useUnlock("iceeramen:sasuke_uchiha", "Sasuke Uchiha clan")
				.useUnlock("iceeramen:sasuke_chidori_spear_unlock", "Severing Bonds Clan Mission").category("clan").slotType("jutsu").releaseKey("uchiha_sasuke").iconTexture("textures/items/chirdori_spear.png").cooldownTicks(800).scalingStat("chakra").tier("Clan mission reward").build());
		register(JutsuRequirement.builder("sasuke_uchiha_kirin", "Kirin").chakra(200.0).selectedMove("Kirin").learnSource("Sasuke Clan Mission path").unlockSource("Surpassing the Serpent").visibilityUnlock("iceeramen:uchiha", "Uchiha clan").visibilityUnlock("iceeramen:sasuke_uchiha", "Sasuke Uchiha clan").useUnlock("iceeramen:uchiha", "Uchiha clan").useUnlock("iceeramen:sasuke_uchiha", "Sasuke Uchiha clan")
				.useUnlock("iceeramen:sasuke_kirin_unlock", "Surpassing the Serpent Clan Mission").category("clan").slotType("jutsu").releaseKey("uchiha_sasuke").iconTexture(texture("kirin_copy.png")).cooldownTicks(1000).scalingStat("chakra").tier("Clan mission reward").build());
	}

	/**
	 * Builds a single Itachi clan-mission entry scaling on genjutsu.
	 */
	private static void registerShacklingStakes() {
		register(JutsuRequirement.builder("itachi_shackling_stakes", "Shackling Stakes").chakra(200.0).selectedMove("Shackling Stakes").learnSource("Itachi Clan Mission path").unlockSource("Shackling Stakes Clan Mission").visibilityUnlock("iceeramen:uchiha", "Uchiha clan").visibilityUnlock("iceeramen:itachi_uchiha", "Itachi Uchiha clan").useUnlock("iceeramen:uchiha", "Uchiha clan").useUnlock("iceeramen:itachi_uchiha", "Itachi Uchiha clan")
				.useUnlock("iceeramen:shackling_stakes_unlock", "Shackling Stakes Clan Mission").category("clan").slotType("jutsu").releaseKey("uchiha_itachi").iconTexture("textures/jutsu/icons/sharingan_shackling_stakes.png").cooldownTicks(760).scalingStat("genjutsu").tier("Clan mission reward").build());
	}

    /**
     * Beyond the clan and branch unlocks, this entry requires the Itachi Mangekyo unlock for use,
     * and it also carries a genjutsu stat gate of 30.
     */
    private static void registerItachiAmaterasu() {
        register(JutsuRequirement.builder("itachi_amatersu_fireball", "Amaterasu")
                .chakra(100.0D)
                .selectedMove("Amaterasu")
                .learnSource("Itachi Clan Mission path")
                .unlockSource("Night of Tragedy")
                .visibilityUnlock("iceeramen:uchiha", "Uchiha clan")
                .visibilityUnlock("iceeramen:itachi_uchiha", "Itachi Uchiha clan")
                .useUnlock("iceeramen:uchiha", "Uchiha clan")
                .useUnlock("iceeramen:itachi_uchiha", "Itachi Uchiha clan")
                .useUnlock("iceeramen:itachi_ms_unlock", "Itachi Mangekyo Sharingan")
                .useUnlock("iceeramen:itachi_amaterasu_unlock", "Night of Tragedy Clan Mission")
                .category("clan")
                .slotType("jutsu")
                .releaseKey("uchiha_itachi")
                .iconTexture(texture("amafireball_copy.png"))
                .cooldownTicks(200)
                .stat("genjutsu", 30)
                .scalingStat("genjutsu")
                .tier("Clan mission reward")
                .build());
    }

    /**
     * Unlike most entries, the Eternal Mangekyo unlock appears in learn, visibility and use, so
     * the move stays hidden and unlearnable until that unlock is held.
     */
    private static void registerTsukuyomi() {
        register(JutsuRequirement.builder("itachi_tsukuyomi", "Tsukuyomi")
                .chakra(250.0D).selectedMove("Tsukuyomi")
                .learnSource("Itachi Eternal Mangekyo Sharingan path")
                .unlockSource("Tsukuyomi Unlock")
                .learnUnlock("iceeramen:uchiha", "Uchiha clan")
                .learnUnlock("iceeramen:itachi_uchiha", "Itachi Uchiha clan")
                .learnUnlock("iceeramen:eternal_mangekyo_sharingan_unlock", "Eternal Mangekyo Sharingan")
                .visibilityUnlock("iceeramen:uchiha", "Uchiha clan")
                .visibilityUnlock("iceeramen:itachi_uchiha", "Itachi Uchiha clan")
                .visibilityUnlock("iceeramen:eternal_mangekyo_sharingan_unlock", "Eternal Mangekyo Sharingan")
                .useUnlock("iceeramen:uchiha", "Uchiha clan")
                .useUnlock("iceeramen:itachi_uchiha", "Itachi Uchiha clan")
                .useUnlock("iceeramen:eternal_mangekyo_sharingan_unlock", "Eternal Mangekyo Sharingan")
                .useUnlock("iceeramen:itachi_tsukuyomi_unlock", "Tsukuyomi").category("clan").slotType("jutsu").releaseKey("uchiha_itachi").iconTexture("textures/jutsu/icons/itachi_mangekyo_tsukuyomi.png").cooldownTicks(1800).scalingStat("genjutsu").tier("Itachi EMS").build());
    }

    /**
     * Use requires the Sasuke Mangekyo unlock, and a chakra stat gate of 45 is attached on top of
     * the unlock chain.
     */
    private static void registerInfernoSwordFlameControl() {
        register(JutsuRequirement.builder("sasuke_uchiha_flame_control", "Inferno Sword Flame Control")
                .chakra(30.0D)
                .selectedMove("Inferno Sword Flame Control")
                .learnSource("Sasuke Uchiha path")
                .unlockSource("Inferno Sword Flame Control")
                .visibilityUnlock("iceeramen:uchiha", "Uchiha clan")
                .visibilityUnlock("iceeramen:sasuke_uchiha", "Sasuke Uchiha clan")
                .useUnlock("iceeramen:uchiha", "Uchiha clan")
                .useUnlock("iceeramen:sasuke_uchiha", "Sasuke Uchiha clan")
                .useUnlock("iceeramen:sasuke_ms_unlock", "Sasuke Mangekyo Sharingan")
                .useUnlock("iceeramen:flame_control_unlock", "Inferno Sword Flame Control")
                .category("clan")
                .slotType("jutsu")
                .releaseKey("uchiha_sasuke")
                .iconTexture("textures/jutsu/icons/flame_control_sword.png")
                .cooldownTicks(500)
                .stat("chakra", 45)
                .scalingStat("chakra")
                .tier("Clan branch")
                .build());
    }

    /**
     * Mirrors the Tsukuyomi gating: learn, visibility and use all include the Eternal Mangekyo
     * unlock.
     */
    private static void registerAmaterasuFlameControl() {
        register(JutsuRequirement.builder("sasuke_uchiha_amaterasu_flame_control", "Flame Control: Blazing Vortex")
                .chakra(160.0D).selectedMove("Flame Control: Blazing Vortex")
                .learnSource("Sasuke Eternal Mangekyo Sharingan path")
                .unlockSource("Eternal Mangekyo Sharingan")
                .learnUnlock("iceeramen:uchiha", "Uchiha clan")
                .learnUnlock("iceeramen:sasuke_uchiha", "Sasuke Uchiha clan")
                .learnUnlock("iceeramen:eternal_mangekyo_sharingan_unlock", "Eternal Mangekyo Sharingan")
                .visibilityUnlock("iceeramen:uchiha", "Uchiha clan")
                .visibilityUnlock("iceeramen:sasuke_uchiha", "Sasuke Uchiha clan")
                .visibilityUnlock("iceeramen:eternal_mangekyo_sharingan_unlock", "Eternal Mangekyo Sharingan")
                .useUnlock("iceeramen:uchiha", "Uchiha clan")
                .useUnlock("iceeramen:sasuke_uchiha", "Sasuke Uchiha clan")
                .useUnlock("iceeramen:eternal_mangekyo_sharingan_unlock", "Eternal Mangekyo Sharingan")
                .useUnlock("iceeramen:sasuke_uchiha_amaterasu_flame_control_unlock", "Flame Control: Blazing Vortex").category("clan")
                .slotType("jutsu")
                .releaseKey("uchiha_sasuke")
                .iconTexture("textures/jutsu/icons/flame_control_amaterasu_control.png")
                .cooldownTicks(600)
                .scalingStat("genjutsu")
                .tier("Sasuke EMS").build());
    }

    /**
     * Aburame entries require both the Aburame base unlock and the Shino branch unlock; their
     * labels come from prettyUnlockName, so "iceeramen:shino_aburame" shows as "Shino Aburame".
     */
    private static void registerAburameJutsu(String id, String displayName, double chakraCost, String unlockId, int cooldownTicks, int statGate) {
        String baseClanUnlock = "iceeramen:aburame";
        String branchUnlock = "iceeramen:shino_aburame";
        String unlockLabel = displayName + " Unlock";
        register(JutsuRequirement.builder(id, displayName).chakra(chakraCost).selectedMove(displayName).learnSource(unlockLabel).unlockSource(unlockLabel).visibilityUnlock(baseClanUnlock, prettyUnlockName(baseClanUnlock)).visibilityUnlock(branchUnlock, prettyUnlockName(branchUnlock)).useUnlock(baseClanUnlock, prettyUnlockName(baseClanUnlock)).useUnlock(branchUnlock, prettyUnlockName(branchUnlock)).useUnlock(unlockId, unlockLabel).category("clan").slotType("jutsu").releaseKey("aburame").iconTexture(guessIconTexturePath(displayName)).cooldownTicks(cooldownTicks).stat("chakra", statGate).scalingStat("chakra").tier("Clan branch").build());
    }

    /**
     * Registered under "kaguya_finger_bullets", so the finger_bullets cases in the icon and
     * cooldown guesses do not apply here; this chain sets its own icon, 320-tick cooldown and
     * strength gate of 15.
     */
    private static void registerKaguyaBoneSpikes() {
        register(JutsuRequirement.builder("kaguya_finger_bullets", "Bone Spikes")
                .chakra(90.0D)
                .selectedMove("Bone Spikes")
                .learnSource("Bone Spikes Unlock")
                .unlockSource("Bone Spikes Unlock")
                .visibilityUnlock("iceeramen:kaguya", "Kaguya")
                .useUnlock("iceeramen:kaguya", "Kaguya")
                .useUnlock("iceeramen:finger_bullets_unlock", "Bone Spikes Unlock")
                .category("clan")
                .slotType("jutsu")
                .releaseKey("kaguya")
                .iconTexture("textures/jutsu/icons/kaguya_bone_spikes.png")
                .cooldownTicks(320)
                .stat("strength", 15)
                .scalingStat("strength")
                .tier("Clan branch")
                .build());
    }

    /**
     * No chakra cost and no selectedMove are set; a strength gate of 15 and a 0-tick cooldown are
     * attached.
     */
    private static void registerStrongFist() {
        register(JutsuRequirement.builder("strong_fist", "Strong Fist")
                .visibilityUnlock("iceeramen:lee", "Lee clan")
                .useUnlock("iceeramen:lee", "Lee clan")
                .useUnlock("iceeramen:strong_fist_unlock", "Strong Fist")
                .category("clan").slotType("jutsu").releaseKey("lee").iconTexture("textures/screens/gategreen_copy.png").cooldownTicks(0).stat("strength", 15).scalingStat("strength").tier("Clan branch").build());
    }

    /**
     * This entry uses "iceeramen:gate_of_death_unlock", the same unlock as gate 8, so both become
     * usable together.
     */
    private static void registerNightGuy() {
        register(JutsuRequirement.builder("night_guy", "Night Guy")
                .selectedMove("Night Guy")
                .visibilityUnlock("iceeramen:lee", "Lee clan")
                .useUnlock("iceeramen:lee", "Lee clan")
                .useUnlock("iceeramen:gate_of_death_unlock", "Gate of Death Unlock")
                .category("clan")
                .slotType("jutsu")
                .releaseKey("lee")
                .iconTexture("textures/screens/nightguy_copy.png")
                .cooldownTicks(400)
                .stat("strength", 60)
                .scalingStat("strength")
                .tier("Clan branch")
                .build());
    }


    /**
     * Adds clan gating to registerJutsu entries. Excluded sources are rewritten to the archived
     * category and return early; other keys may gain a base clan unlock and a branch unlock on
     * both visibility and use, and a stat gate when getClanStat and getClanStatGate give a
     * non-empty stat and a gate above zero.
     */
    private static void applyClanRework(JutsuRequirement.Builder builder, String sourceKey, String displayName) {
        if (builder == null || sourceKey == null) {
            return;
        }
        // isArchivedClanSource returns false for every key, so only the exclusion list sends
        // entries down this path.
        if (isArchivedClanSource(sourceKey) || isExcludedClanSource(sourceKey)) {
            builder.category("archived_clan").releaseKey("archived_clan").tier("Archived clan gate");
            return;
        }
        // An empty result means no base unlock; for example "hatake" yields "iceeramen:uchiha",
        // while "nara" yields "".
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
        // Stat and gate are computed separately; a non-empty stat with gate 0 cannot happen,
        // because getClanStatGate returns 15 whenever the stat is non-empty.
        String stat = getClanStat(sourceKey, displayName);
        int gate = getClanStatGate(sourceKey, displayName);
        if (!stat.isEmpty() && gate > 0) {
            builder.stat(stat, gate).scalingStat(stat).tier("Clan branch");
        }
    }

    /**
     * Only the exact pair ("iburi", Smoke Form) is turned into a clan mode; Smoke Fist keeps its
     * "jutsu" slot.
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
     * Byakugan Activate becomes a dojutsu with zero cost, the Byakugan icon and a 160-tick
     * cooldown; the genjutsu gate set earlier by applyClanRework stays.
     */
    private static void applyHyugaDojutsuOverrides(JutsuRequirement.Builder builder, String sourceKey, String displayName) {
        if (builder == null) {
            return;
        }
        if ("hyuga".equals(sourceKey) && "byakugan_activate".equals(sanitize(displayName))) {
            builder.chakra(0.0D)
                    .category("clan")
                    .slotType("dojutsu")
                    .releaseKey("hyuga")
                    .iconTexture(texture("byakugan_copy.png"))
                    .cooldownTicks(160)
                    .tier("Clan branch");
        }
    }

    /**
     * Both Bone Armor names become modes costing 250 chakra, with 7200 ticks for the curse mark
     * and 6000 for the base form; scaling is switched to strength although the stat gate
     * applyClanRework set is fortitude.
     */
    private static void applyKaguyaModeOverrides(JutsuRequirement.Builder builder, String sourceKey, String displayName) {
        if (builder == null) {
            return;
        }
        String key = sanitize(displayName);
        if ("kaguya".equals(sourceKey) && ("bone_armor".equals(key) || "bone_armor_curse_mark".equals(key))) {
            builder.chakra(250.0D)
                    .category("clan")
                    .slotType("mode")
                    .releaseKey("kaguya")
                    .cooldownTicks("bone_armor_curse_mark".equals(key) ? 7200 : 6000)
                    .tier("Clan mode");
            builder.scalingStat("strength");
        }
    }

    /**
     * Builds "gate_N" mode entries. Gates 1 to 4 cost strength 15 or 30 and gates 5 to 8 cost 45;
     * icons switch from green to blue at gate 3, red at 5 and the Night Guy art at 7. Example:
     * gate 3 gives "gate_3", unlock "iceeramen:gate_of_life_unlock", cooldown 18000 and strength
     * gate 30.
     */
    private static void registerGate(int gate, int taijutsu) {
        register(JutsuRequirement.builder("gate_" + gate, "Gate " + gate)
                .selectedMove("Gate " + gate)
                .visibilityUnlock("iceeramen:lee", "Lee clan")
                .useUnlock("iceeramen:lee", "Lee clan")
                .useUnlock(getGateUnlockId(gate), getGateUnlockLabel(gate))
                .category("clan")
                .slotType("mode")
                .releaseKey("lee")
                .iconTexture(getGateIconTexture(gate))
                .cooldownTicks(getGateCooldownTicks(gate))
                .stat("strength", getGateStatGate(gate))
                .scalingStat("strength")
                .tier("Clan branch")
                .build());
    }

    /**
     * Both branches of the two conditionals yield the same values, 0 chakra and 160 ticks. Every
     * id gets a genjutsu gate of 15 and the unlock from getDojutsuUnlockId; the id-specific block
     * then adds clan gating or archives the entry.
     */
    private static void registerDojutsu(String id, String displayName, String sourceKey) {
        String unlock = getDojutsuUnlockId(id);
        boolean byakugan = "byakugan".equals(id);
        double activationCost = byakugan ? 0.0D : 0.0D;
        int cooldownTicks = byakugan ? 160 : 160;
        JutsuRequirement.Builder builder = JutsuRequirement.builder(id, displayName)
                .chakra(activationCost)
                .useUnlock(unlock, displayName + " Unlock")
                .category("clan")
                .slotType("dojutsu")
                .releaseKey("hyuga")
                .iconTexture(getDojutsuIconTexture(id, sourceKey))
                .cooldownTicks(cooldownTicks)
                .stat("genjutsu", 15)
                .scalingStat("genjutsu")
                .tier("Clan branch");
        // Only "byakugan" and "tenseigan" receive the Hyuga clan unlock; any other id passed here
        // ends up in "archived_clan" with release key "archived_clan".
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
     * The id "base_sharingan" is handled apart: it is shown as "Sharingan", needs only the Uchiha
     * and base Sharingan unlocks, has an 80-tick cooldown and no stat gate. Other ids get owner
     * gating, a branch release key from getUchihaBranchKey and a 15-point gate in the owner's
     * stat.
     */
    private static void registerDojutsuBase(String id, String displayName, String sourceKey, String ownerUnlock, String ownerLabel, String unlockId, String unlockLabel) {
        if ("base_sharingan".equals(id)) {
            register(JutsuRequirement.builder(id, "Sharingan")
                    .chakra(0.0D).visibilityUnlock("iceeramen:uchiha", "Uchiha clan")
                    .useUnlock("iceeramen:uchiha", "Uchiha clan")
                    .useUnlock("iceeramen:base_sharingan_unlock", "Sharingan")
                    .category("clan")
                    .slotType("dojutsu")
                    .releaseKey("uchiha")
                    .iconTexture(getDojutsuIconTexture(id, sourceKey))
                    .cooldownTicks(80)
                    .scalingStat("genjutsu")
                    .tier("Clan branch")
                    .build());
            return;
        }
        register(JutsuRequirement.builder(id, displayName)
                .chakra(0.0D)
                .visibilityUnlock("iceeramen:uchiha", "Uchiha clan")
                .visibilityUnlock(ownerUnlock, ownerLabel)
                .useUnlock("iceeramen:uchiha", "Uchiha clan")
                .useUnlock(ownerUnlock, ownerLabel)
                .useUnlock(unlockId, unlockLabel)
                .category("clan")
                .slotType("dojutsu")
                .releaseKey(getUchihaBranchKey(ownerUnlock))
                .iconTexture(getDojutsuIconTexture(id, sourceKey))
                .cooldownTicks(160)
                .stat(getUchihaBranchStat(ownerUnlock), 15)
                .scalingStat(getUchihaBranchStat(ownerUnlock))
                .tier("Clan branch")
                .build());
    }

    /**
     * The acquisition text is fixed for the Sasuke and Itachi ids and otherwise built from the
     * display name, e.g. "Obito Mangekyo Sharingan Boss Drop". The stat gate is 30 in chakra for
     * the Sasuke owner and in genjutsu for the others.
     */
    private static void registerMangekyo(String id, String displayName, String sourceKey, String ownerUnlock, String ownerLabel, String baseUnlock, String baseLabel, String unlockId, String unlockLabel, String iconTexture) {
        String stat = getUchihaBranchStat(ownerUnlock);
        String acquisitionSource = "sasuke_ms".equals(id)
                ? "Sasuke Clan Mission path"
                : "itachi_ms".equals(id)
                ? "Itachi Clan Mission path"
                : displayName + " Boss Drop";
        register(JutsuRequirement.builder(id, displayName)
                .chakra(0.0D)
                .visibilityUnlock("iceeramen:uchiha", "Uchiha clan")
                .visibilityUnlock(ownerUnlock, ownerLabel)
                .visibilityUnlock(baseUnlock, baseLabel)
                .useUnlock("iceeramen:uchiha", "Uchiha clan")
                .useUnlock(ownerUnlock, ownerLabel)
                .useUnlock(baseUnlock, baseLabel)
                .useUnlock(unlockId, unlockLabel)
                .learnSource(acquisitionSource)
                .unlockSource(acquisitionSource)
                .category("clan")
                .slotType("dojutsu")
                .releaseKey(getUchihaBranchKey(ownerUnlock))
                .iconTexture(iconTexture)
                .cooldownTicks(240)
                .stat(stat, 30)
                .scalingStat(stat)
                .tier("Clan branch")
                .build());
    }

    /**
     * The source text is stored in both learn and unlock source; the entry is keyed to release
     * "uchiha_susanoo" and requires the general Mangekyo unlock.
     */
    private static void registerEternalMangekyoSharingan() {
        String source = "Unlock after Susanoo Stage 3 by consuming a Mangekyo Sharingan Eye Drop from the Uchiha boss.";
        register(JutsuRequirement.builder("eternal_mangekyo_sharingan", "Eternal Mangekyo Sharingan")
                .chakra(0.0D)
                .visibilityUnlock("iceeramen:uchiha", "Uchiha clan")
                .visibilityUnlock("iceeramen:mangekyo_sharingan_unlocked", "Mangekyo Sharingan")
                .useUnlock("iceeramen:uchiha", "Uchiha clan")
                .useUnlock("iceeramen:mangekyo_sharingan_unlocked", "Mangekyo Sharingan")
                .useUnlock("iceeramen:eternal_mangekyo_sharingan_unlock", "Eternal Mangekyo Sharingan")
                .learnSource(source)
                .unlockSource(source)
                .category("clan")
                .slotType("dojutsu")
                .releaseKey("uchiha_susanoo")
                .iconTexture("textures/items/sasukeems.png")
                .cooldownTicks(240)
                .stat("genjutsu", 30)
                .scalingStat("genjutsu")
                .tier("Shared Uchiha progression")
                .build());
    }

    /**
     * The boss chance is a fixed text fragment inserted into both source strings; it is display
     * text and is not used in any calculation here.
     */
    private static void registerSageMode(String id, String displayName, String unlock, String unlockLabel, String iconTexture) {
        String bossChance = "1%";
        register(JutsuRequirement.builder(id, displayName)
                .chakra(0.0D)
                .learnSource("Sage Mode Store roll or corresponding hourly Sage boss " + bossChance + " reward roll")
                .unlockSource("Obtain from a Sage Mode Store roll or win the corresponding hourly Sage boss's independent " + bossChance + " reward roll as an eligible contributor")
                .visibilityUnlock(unlock, unlockLabel)
                .useUnlock(unlock, unlockLabel)
                .category("mode")
                .slotType("mode")
                .releaseKey("sage")
                .iconTexture(iconTexture)
                .cooldownTicks(4800)
                .scalingStat("chakra")
                .tier("Modes and elite dojutsu")
                .build());
    }

	/**
	 * The four Kakashi branch entries all require the Uchiha and Kakashi branch unlocks; the plain
	 * Sharingan one is also an alternate base Sharingan id for battle-bar purposes.
	 */
	private static void registerKakashiBranch() {
		register(JutsuRequirement.builder("uchiha_kakashi_sharingan", "Kakashi Sharingan").chakra(0).learnSource("Kakashi Uchiha branch").unlockSource("Kakashi Uchiha branch").visibilityUnlock("iceeramen:uchiha", "Uchiha clan").visibilityUnlock("iceeramen:uchiha_kakashi_branch", "Kakashi Uchiha branch").useUnlock("iceeramen:uchiha", "Uchiha clan").useUnlock("iceeramen:uchiha_kakashi_branch", "Kakashi Uchiha branch").useUnlock("iceeramen:uchiha_kakashi_sharingan_unlock", "Kakashi Sharingan").category("clan").slotType("dojutsu").releaseKey("uchiha_kakashi").iconTexture(texture("baseshariitem_copy.png")).cooldownTicks(160).stat("genjutsu", 15).scalingStat("genjutsu").tier("Clan branch").build());
		register(JutsuRequirement.builder("uchiha_kakashi_copy", "Sharingan Copy").chakra(0).selectedMove("Sharingan Copy").learnSource("Kakashi Uchiha tree").unlockSource("Kakashi Uchiha tree").visibilityUnlock("iceeramen:uchiha", "Uchiha clan").visibilityUnlock("iceeramen:uchiha_kakashi_branch", "Kakashi Uchiha branch").useUnlock("iceeramen:uchiha", "Uchiha clan").useUnlock("iceeramen:uchiha_kakashi_branch", "Kakashi Uchiha branch").useUnlock("iceeramen:uchiha_kakashi_copy_unlock", "Sharingan Copy Unlock").category("clan").slotType("jutsu").releaseKey("uchiha_kakashi").iconTexture("textures/jutsu/kakashi/sharingan_copy.png").cooldownTicks(600).scalingStat("genjutsu").tier("Mythic clan technique").build());
		register(JutsuRequirement.builder("uchiha_kakashi_mangekyo", "Kakashi Mangekyo Sharingan").chakra(0).learnSource("Kakashi Uchiha tree").unlockSource("Kakashi Uchiha tree").visibilityUnlock("iceeramen:uchiha", "Uchiha clan").visibilityUnlock("iceeramen:uchiha_kakashi_branch", "Kakashi Uchiha branch").useUnlock("iceeramen:uchiha", "Uchiha clan").useUnlock("iceeramen:uchiha_kakashi_branch", "Kakashi Uchiha branch").useUnlock("iceeramen:uchiha_kakashi_mangekyo_unlock", "Kakashi Mangekyo Sharingan").category("clan").slotType("dojutsu").releaseKey("uchiha_kakashi").iconTexture("textures/jutsu/kakashi/mangekyo_sharingan.png").cooldownTicks(240).stat("genjutsu", 30).scalingStat("genjutsu").tier("Clan branch").build());
		register(JutsuRequirement.builder("uchiha_kakashi_kamui", "Long Range Kamui").chakra(350).selectedMove("Long Range Kamui").learnSource("Kakashi Uchiha tree").unlockSource("Kakashi Uchiha tree").visibilityUnlock("iceeramen:uchiha", "Uchiha clan").visibilityUnlock("iceeramen:uchiha_kakashi_branch", "Kakashi Uchiha branch").useUnlock("iceeramen:uchiha", "Uchiha clan").useUnlock("iceeramen:uchiha_kakashi_branch", "Kakashi Uchiha branch").useUnlock("iceeramen:uchiha_kakashi_kamui_unlock", "Long Range Kamui Unlock").category("clan").slotType("jutsu").releaseKey("uchiha_kakashi").iconTexture("textures/jutsu/kakashi/kamui_long_range.png").cooldownTicks(1800).scalingStat("genjutsu").tier("Mythic clan technique").build());
	}

	/**
	 * The combo requires both branch unlocks and both branch Mangekyo unlocks plus its own, five
	 * use unlocks in all.
	 */
	private static void registerKakashiObitoCombo() {
		register(JutsuRequirement.builder("uchiha_kakashi_obito_mangekyo", "Kakashi/Obito Combo").chakra(0).learnSource("Kakashi and Obito Uchiha branches").unlockSource("Awakening both Kakashi and Obito Mangekyo").visibilityUnlock("iceeramen:uchiha", "Uchiha clan").visibilityUnlock("iceeramen:uchiha_obito_branch", "Obito Uchiha branch").visibilityUnlock("iceeramen:uchiha_kakashi_branch", "Kakashi Uchiha branch").useUnlock("iceeramen:uchiha", "Uchiha clan").useUnlock("iceeramen:uchiha_obito_branch", "Obito Uchiha branch").useUnlock("iceeramen:uchiha_kakashi_branch", "Kakashi Uchiha branch").useUnlock("iceeramen:uchiha_obito_mangekyo_unlock", "Obito Mangekyo Sharingan").useUnlock("iceeramen:uchiha_kakashi_mangekyo_unlock", "Kakashi Mangekyo Sharingan").useUnlock("iceeramen:uchiha_kakashi_obito_combo_unlock", "Kakashi/Obito Combo").category("clan").slotType("dojutsu").releaseKey("uchiha_kakashi_obito").iconTexture("textures/jutsu/kakashi_obito/combo_mangekyo.png").cooldownTicks(240).stat("genjutsu", 30).scalingStat("genjutsu").tier("Clan branch").build());
	}

	/**
	 * The Obito Sharingan id is in the alternate base Sharingan list, so it maps to
	 * "base_sharingan" on the battle bar.
	 */
	private static void registerObitoBranchDojutsu() {
		register(JutsuRequirement.builder("uchiha_obito_sharingan", "Obito Sharingan").chakra(0).learnSource("Obito Uchiha branch").unlockSource("Obito Uchiha branch").visibilityUnlock("iceeramen:uchiha", "Uchiha clan").visibilityUnlock("iceeramen:uchiha_obito_branch", "Obito Uchiha branch").useUnlock("iceeramen:uchiha", "Uchiha clan").useUnlock("iceeramen:uchiha_obito_branch", "Obito Uchiha branch").useUnlock("iceeramen:uchiha_obito_sharingan_unlock", "Obito Sharingan").category("clan").slotType("dojutsu").releaseKey("uchiha_obito").iconTexture(texture("baseshariitem_copy.png")).cooldownTicks(160).stat("genjutsu", 15).scalingStat("genjutsu").tier("Clan branch").build());
		register(JutsuRequirement.builder("uchiha_obito_mangekyo", "Obito Mangekyo Sharingan").chakra(0).learnSource("Obito Uchiha tree").unlockSource("Obito Uchiha tree").visibilityUnlock("iceeramen:uchiha", "Uchiha clan").visibilityUnlock("iceeramen:uchiha_obito_branch", "Obito Uchiha branch").useUnlock("iceeramen:uchiha", "Uchiha clan").useUnlock("iceeramen:uchiha_obito_branch", "Obito Uchiha branch").useUnlock("iceeramen:uchiha_obito_mangekyo_unlock", "Obito Mangekyo Sharingan").category("clan").slotType("dojutsu").releaseKey("uchiha_obito").iconTexture("textures/jutsu/obito/mangekyo_sharingan.png").cooldownTicks(240).stat("genjutsu", 30).scalingStat("genjutsu").tier("Clan branch").build());
		register(JutsuRequirement.builder("uchiha_obito_kamui_intangibility", "Kamui Intangibility").chakra(120).selectedMove("Kamui Intangibility").learnSource("Obito Uchiha tree").unlockSource("Obito Uchiha tree").visibilityUnlock("iceeramen:uchiha", "Uchiha clan").visibilityUnlock("iceeramen:uchiha_obito_branch", "Obito Uchiha branch").useUnlock("iceeramen:uchiha", "Uchiha clan").useUnlock("iceeramen:uchiha_obito_branch", "Obito Uchiha branch").useUnlock("iceeramen:uchiha_obito_kamui_intangibility_unlock", "Kamui Intangibility Unlock").category("clan").slotType("jutsu").releaseKey("uchiha_obito").iconTexture("textures/jutsu/obito/kamui_intangibility.png").cooldownTicks(600).scalingStat("genjutsu").tier("Mythic clan technique").build());
		register(JutsuRequirement.builder("uchiha_obito_kamui_teleportation", "Kamui Teleportation").chakra(300).selectedMove("Kamui Teleportation").learnSource("Obito Uchiha tree").unlockSource("Obito Uchiha tree").visibilityUnlock("iceeramen:uchiha", "Uchiha clan").visibilityUnlock("iceeramen:uchiha_obito_branch", "Obito Uchiha branch").useUnlock("iceeramen:uchiha", "Uchiha clan").useUnlock("iceeramen:uchiha_obito_branch", "Obito Uchiha branch").useUnlock("iceeramen:uchiha_obito_kamui_teleportation_unlock", "Kamui Teleportation Unlock").category("clan").slotType("jutsu").releaseKey("uchiha_obito").iconTexture("textures/jutsu/obito/kamui_teleportation.png").cooldownTicks(2400).scalingStat("genjutsu").tier("Mythic clan technique").build());
	}

	/**
	 * Dormant sage modes keep the usual gates and 4800-tick cooldown; only the source text
	 * differs, so saved references to the id still resolve.
	 */
	private static void registerDormantSageMode(String id, String displayName, String unlock, String unlockLabel, String iconTexture) {
		register(JutsuRequirement.builder(id, displayName).chakra(0).learnSource("Dormant legacy Sage Mode; not currently obtainable").unlockSource("Unavailable; retained only for legacy save compatibility").visibilityUnlock(unlock, unlockLabel).useUnlock(unlock, unlockLabel).category("mode").slotType("mode").releaseKey("sage").iconTexture(iconTexture).cooldownTicks(4800).scalingStat("chakra").tier("Modes and elite dojutsu").build());
	}

	/**
	 * Tenseigan Chakra Mode is gated by "iceeramen:byakugan_evolved", the same unlock
	 * getDojutsuUnlockId gives "tenseigan".
	 */
	private static void registerTenseiganChakraMode() {
		register(JutsuRequirement.builder("tenseigan_chakra_mode", "Tenseigan Chakra Mode").chakra(0).learnSource("Ten lifetime Hyuga clan-roll awards").unlockSource("Award Hyuga from clan rolls ten times").visibilityUnlock("iceeramen:byakugan_evolved", "Tenseigan").useUnlock("iceeramen:byakugan_evolved", "Tenseigan").useUnlock("iceeramen:tenseigan_chakra_mode_unlock", "Ten Hyuga Rolls").category("mode").slotType("mode").releaseKey("tenseigan").iconTexture("textures/items/tenseiganchakramode.png").cooldownTicks(4800).scalingStat("chakra").tier("Modes and elite dojutsu").build());
	}

	/**
	 * Each Kage title gets one passive and one ability; the Raikage ability is the only one
	 * registered with the "mode" slot.
	 */
	private static void registerKageClanRequirements() {
		registerKagePassive(KageClanId.HOKAGE, "kage_will_of_fire", "Will of Fire");
		registerKageJutsu(KageClanId.HOKAGE, "kage_purple_lightning_cutter", "Purple Lightning Cutter", 150.0D, 800, "jutsu");
		registerKagePassive(KageClanId.KAZEKAGE, "kage_heart_of_the_desert", "Heart of the Desert");
		registerKageJutsu(KageClanId.KAZEKAGE, "kage_desert_suspension", "Desert Suspension", 0.0D, 1000, "jutsu");
		registerKagePassive(KageClanId.MIZUKAGE, "kage_blood_emperor", "Blood Emperor");
		registerKageJutsu(KageClanId.MIZUKAGE, "kage_water_mirror", "Water Release: Water Mirror", 150.0D, 1200, "jutsu");
		registerKagePassive(KageClanId.RAIKAGE, "kage_king_of_the_sky", "King of the Sky");
		registerKageJutsu(KageClanId.RAIKAGE, "kage_lightning_chakra_mode", "Lightning Release: Lightning Chakra Mode", 0.0D, 4800, "mode");
		registerKagePassive(KageClanId.TSUCHIKAGE, "kage_the_fence_sitter", "The Fence Sitter");
		registerKageJutsu(KageClanId.TSUCHIKAGE, "kage_earth_release_boulder_jutsu", "Earth Release: Boulder Jutsu", 100.0D, 800, "jutsu");
	}

	/**
	 * Passives use slot "none", a 0-tick cooldown and passiveOnly; the node unlock id comes from
	 * KageClanProgression.unlockId(id).
	 */
	private static void registerKagePassive(KageClanId clan, String id, String displayName) {
		register(JutsuRequirement.builder(id, displayName).learnSource(clan.getTitle() + " progression").unlockSource(displayName + " progression node").visibilityUnlock(clan.getAccessUnlockId(), clan.getTitle() + " title").useUnlock(clan.getAccessUnlockId(), clan.getTitle() + " title").useUnlock(KageClanProgression.unlockId(id), displayName).category("kage_clan").slotType("none").releaseKey(clan.getId()).iconTexture(clan.getIconTexture()).cooldownTicks(0).scalingStat("chakra").tier("Kage passive").passiveOnly().build());
	}

	/**
	 * The caller chooses the slot type, so one helper covers both jutsu and mode abilities; other
	 * fields come from the KageClanId values.
	 */
	private static void registerKageJutsu(KageClanId clan, String id, String displayName, double chakra, int cooldown, String slotType) {
		register(JutsuRequirement.builder(id, displayName).chakra(chakra).selectedMove(displayName).learnSource(clan.getTitle() + " progression").unlockSource(displayName + " progression node").visibilityUnlock(clan.getAccessUnlockId(), clan.getTitle() + " title").useUnlock(clan.getAccessUnlockId(), clan.getTitle() + " title").useUnlock(KageClanProgression.unlockId(id), displayName).category("kage_clan").slotType(slotType).releaseKey(clan.getId()).iconTexture(clan.getIconTexture()).cooldownTicks(cooldown).scalingStat("chakra").tier("Kage ability").build());
	}

	/**
	 * Three rebirth abilities registered with their per-second chakra costs and cooldowns.
	 */
	private static void registerTenseiganRebirthJutsus() {
		registerTenseiganRebirthJutsu("tenseigan_rebirth_barrage", "Rebirth Barrage", 50.0D, 600, "iceeramen:tenseigan_rebirth_barrage_unlock");
		registerTenseiganRebirthJutsu("tenseigan_silver_wheel_rebirth", "Silver Wheel Rebirth", 100.0D, 200, "iceeramen:tenseigan_silver_wheel_rebirth_unlock");
		registerTenseiganRebirthJutsu("tenseigan_golden_wheel_rebirth", "Golden Wheel Rebirth", 27.27272727272727D, 800, "iceeramen:tenseigan_golden_wheel_rebirth_unlock");
	}

	/**
	 * The icon path is derived from the display name, e.g. "Silver Wheel Rebirth" becomes
	 * "textures/jutsu/icons/tcm_silver_wheel_rebirth.png", so renaming the display text moves the
	 * icon path too.
	 */
	private static void registerTenseiganRebirthJutsu(String requirementId, String displayName, double oneSecondChakraCost, int cooldownTicks, String abilityUnlockId) {
		register(JutsuRequirement.builder(requirementId, displayName).chakra(oneSecondChakraCost).selectedMove(displayName).learnSource("Tenseigan Chakra Mode progression").unlockSource(displayName + " progression node").learnUnlock("iceeramen:tenseigan_chakra_mode_unlock", "Tenseigan Chakra Mode").visibilityUnlock("iceeramen:byakugan_evolved", "Tenseigan").visibilityUnlock("iceeramen:tenseigan_chakra_mode_unlock", "Tenseigan Chakra Mode").useUnlock("iceeramen:byakugan_evolved", "Tenseigan").useUnlock("iceeramen:tenseigan_chakra_mode_unlock", "Tenseigan Chakra Mode").useUnlock(abilityUnlockId, displayName).category("clan").slotType("jutsu").releaseKey("tenseigan").iconTexture("textures/jutsu/icons/tcm_" + sanitize(displayName) + ".png").cooldownTicks(cooldownTicks).scalingStat("chakra").tier("Tenseigan Chakra Mode").build());
	}

	/**
	 * Requires both the Senju clan and the Yamato branch unlocks; scales on chakra.
	 */
	private static void registerSenjuWoodArmExtension() {
		register(JutsuRequirement.builder("wood_arm_extension", "Wood Arm Extension").chakra(125).selectedMove("Wood Arm Extension").learnSource("Yamato Senju progression").unlockSource("Yamato Senju branch").visibilityUnlock("iceeramen:senju", "Senju clan").visibilityUnlock("iceeramen:senju_wood_branch", "Yamato Senju branch").useUnlock("iceeramen:senju", "Senju clan").useUnlock("iceeramen:senju_wood_branch", "Yamato Senju branch").useUnlock("iceeramen:wood_arm_extension_unlock", "Wood Arm Extension").category("clan").slotType("jutsu").releaseKey("senju_wood").iconTexture("textures/jutsu/icons/wood_arm_extension.png").cooldownTicks(800).scalingStat("chakra").tier("Clan branch").build());
	}

	private static void registerYamatoWoodLockingWall() {
		register(JutsuRequirement.builder("wood_locking_wall", "Wood Locking Wall").chakra(60).selectedMove("Wood Locking Wall").learnSource("Yamato Senju progression").unlockSource("Yamato Senju branch").visibilityUnlock("iceeramen:senju", "Senju clan").visibilityUnlock("iceeramen:senju_wood_branch", "Yamato Senju branch").useUnlock("iceeramen:senju", "Senju clan").useUnlock("iceeramen:senju_wood_branch", "Yamato Senju branch").useUnlock("iceeramen:wood_locking_wall_unlock", "Wood Locking Wall").category("clan").slotType("jutsu").releaseKey("senju_wood").iconTexture("textures/jutsu/icons/wood_locking_wall.png").cooldownTicks(800).scalingStat("chakra").tier("Clan branch").build());
	}

	private static void registerYamatoWoodClonePassive() {
		// Passive with slot "none" gated only by the Yamato branch unlock and its own unlock,
		// without the Senju clan unlock.
		register(JutsuRequirement.builder("yamato_wood_clone_passive", "Wood Clone").learnSource("Second finalized Yamato clan roll").unlockSource("Roll Yamato twice").visibilityUnlock("iceeramen:senju_wood_branch", "Yamato Senju branch").useUnlock("iceeramen:senju_wood_branch", "Yamato Senju branch").useUnlock("iceeramen:yamato_wood_clone_passive_unlock", "Wood Clone passive").category("clan").slotType("none").releaseKey("senju_wood").iconTexture("textures/jutsu/icons/wood_clone_passive.png").cooldownTicks(1200).scalingStat("chakra").tier("Clan passive").passiveOnly().build());
	}

	/**
	 * Uses the Hashirama branch unlock rather than the Yamato branch.
	 */
	private static void registerDeepForestEmergence() {
		register(JutsuRequirement.builder("deep_forest_emergence", "Deep Forest Emergence").chakra(350).selectedMove("Deep Forest Emergence").learnSource("Hashirama Senju progression").unlockSource("Hashirama Senju branch").visibilityUnlock("iceeramen:senju", "Senju clan").visibilityUnlock("iceeramen:senju_hashirama_wood_branch", "Hashirama Senju branch").useUnlock("iceeramen:senju", "Senju clan").useUnlock("iceeramen:senju_hashirama_wood_branch", "Hashirama Senju branch").useUnlock("iceeramen:deep_forest_emergence_unlock", "Deep Forest Emergence").category("clan").slotType("jutsu").releaseKey("senju_hashirama_wood").iconTexture("textures/jutsu/icons/wood_deep_forest_emergence.png").cooldownTicks(1800).scalingStat("chakra").tier("Clan branch").build());
	}

	private static void registerHashiramaWoodDragon() {
		register(JutsuRequirement.builder("senju_wood_dragon", "Wood Dragon")
				.chakra(350.0).selectedMove("Wood Dragon")
				.learnSource("Hashirama Senju progression")
				.unlockSource("Deep Forest Emergence progression")
				.visibilityUnlock("iceeramen:senju", "Senju clan").visibilityUnlock("iceeramen:senju_hashirama_wood_branch", "Hashirama Senju branch")
				.useUnlock("iceeramen:senju", "Senju clan").useUnlock("iceeramen:senju_hashirama_wood_branch", "Hashirama Senju branch").useUnlock("iceeramen:wood_dragon_unlock", "Wood Dragon")
				.category("clan").slotType("jutsu").releaseKey("senju_hashirama_wood").iconTexture("textures/items/nature_icon_wood.png")
				.cooldownTicks(1200).scalingStat("chakra").tier("Clan branch").build());
	}

	/**
	 * Registers the base Rinnegan and four named abilities first, then walks every path's ability
	 * list. Each ability goes to the first matching rule: skip, Six Paths Technique, Chibaku,
	 * Naraka variant, animal, Outer Path rules, Asura rules, or the fallback entry. Any ability id
	 * already registered and not in the skip list would hit the duplicate check in register.
	 */
	private static void registerRinneganPath() {
		register(JutsuRequirement.builder("rinnegan", "Rinnegan")
				.chakra(0.0)
				.learnSource("Uchiha and either Yamato or Hashirama Senju hybrid progression")
				.unlockSource("Own Uchiha and either Yamato or Hashirama Senju")
				.learnUnlock("iceeramen:rinnegan_unlock", "Rinnegan awakened through Uchiha and either Yamato or Hashirama Senju")
				.visibilityUnlock("iceeramen:rinnegan_unlock", "Rinnegan").useUnlock("iceeramen:rinnegan_unlock", "Rinnegan")
				.category("clan").slotType("dojutsu").releaseKey("rinnegan").iconTexture("textures/items/rinnegan.png")
				.cooldownTicks(160).scalingStat("genjutsu").tier("Hybrid clan path")
				.build());

		register(JutsuRequirement.builder("rinnegan_universal_pull", "Universal Pull")
				.chakra(150.0).selectedMove("Universal Pull")
				.learnSource("Rinnegan progression")
				.unlockSource("Rinnegan progression")
				.visibilityUnlock("iceeramen:rinnegan_unlock", "Rinnegan").useUnlock("iceeramen:rinnegan_unlock", "Rinnegan")
				.useUnlock("iceeramen:rinnegan_universal_pull_unlock", "Universal Pull")
				.category("clan").slotType("jutsu").releaseKey("rinnegan").iconTexture(RinneganPathProgression.icon("rinnegan_almighty_pull.png"))
				.cooldownTicks(480).scalingStat("chakra").tier("Hybrid clan path").build());

		register(JutsuRequirement.builder("rinnegan_almighty_push", "Almighty Push")
				.chakra(250.0).selectedMove("Almighty Push")
				.learnSource("Rinnegan progression")
				.unlockSource("Rinnegan progression")
				.visibilityUnlock("iceeramen:rinnegan_unlock", "Rinnegan").useUnlock("iceeramen:rinnegan_unlock", "Rinnegan")
				.useUnlock("iceeramen:rinnegan_almighty_push_unlock", "Almighty Push")
				.category("clan").slotType("jutsu").releaseKey("rinnegan").iconTexture(RinneganPathProgression.icon("rinnegan_almighty_push.png"))
				.cooldownTicks(1600).scalingStat("chakra").tier("Hybrid clan path").build());

		register(JutsuRequirement.builder("rinnegan_chakra_absorption", "Chakra Absorption")
				.chakra(50.0).selectedMove("Chakra Absorption")
				.learnSource("Preta Path progression")
				.unlockSource("Preta Path progression")
				.visibilityUnlock("iceeramen:rinnegan_unlock", "Rinnegan").visibilityUnlock("iceeramen:rinnegan_preta_path", "Preta Path")
				.useUnlock("iceeramen:rinnegan_unlock", "Rinnegan").useUnlock("iceeramen:rinnegan_preta_path", "Preta Path")
				.useUnlock("iceeramen:rinnegan_chakra_absorption_unlock", "Chakra Absorption")
				.category("clan").slotType("jutsu").releaseKey("rinnegan_preta_path").iconTexture(RinneganPathProgression.icon("chakra_absorbtion_rinnegan.png"))
				.cooldownTicks(900).scalingStat("chakra").tier("Preta Path").build());

		register(JutsuRequirement.builder("rinnegan_soul_removal", "Soul Removal")
				.chakra(200.0).selectedMove("Soul Removal")
				.learnSource("Human Path progression")
				.unlockSource("Human Path progression")
				.visibilityUnlock("iceeramen:rinnegan_unlock", "Rinnegan").visibilityUnlock("iceeramen:rinnegan_human_path", "Human Path")
				.useUnlock("iceeramen:rinnegan_unlock", "Rinnegan").useUnlock("iceeramen:rinnegan_human_path", "Human Path")
				.useUnlock("iceeramen:rinnegan_soul_removal_unlock", "Soul Removal")
				.category("clan").slotType("jutsu").releaseKey("rinnegan_human_path").iconTexture(RinneganPathProgression.icon("soul_removal_rinnegan.png"))
				.cooldownTicks(1800).scalingStat("chakra").tier("Human Path").build());
		// Passing "iceeramen:rinnegan_unlock" as owner means registerRinneganGravityTechnique adds
		// no Deva Path unlock, unlike the Chibaku entry built in the loop.
		registerRinneganGravityTechnique("rinnegan_tengai_shinsei", "Tengai Shinsei", "rinnegan", "iceeramen:rinnegan_unlock",
				RinneganPathProgression.icon("tengai_shinsei_rinnegan.png"));

		// Paths and abilities are read from RinneganPathProgression at class initialization; their
		// order decides the order of these entries in all().
		for (RinneganPathProgression.PathDefinition path : RinneganPathProgression.getPaths()) {
			for (RinneganPathProgression.AbilityDefinition ability : path.getAbilities()) {
				// These abilities were registered individually above.
				if ("rinnegan_universal_pull".equals(ability.getId())
						|| "rinnegan_almighty_push".equals(ability.getId())
						|| "rinnegan_chakra_absorption".equals(ability.getId())
						|| "rinnegan_soul_removal".equals(ability.getId())) {
					continue;
				}
				// Six Paths Technique has fixed values here: 1500 chakra and a 12000-tick
				// cooldown, gated by Rinnegan, its path and its own unlock.
				if ("rinnegan_six_paths_technique".equals(ability.getId())) {
					register(JutsuRequirement.builder(ability.getId(), ability.getDisplayName())
							.chakra(1500.0).selectedMove(ability.getDisplayName())
							.learnSource("Outer Path progression")
							.unlockSource("Outer Path progression")
							.visibilityUnlock("iceeramen:rinnegan_unlock", "Rinnegan").visibilityUnlock(path.getUnlockId(), path.getDisplayName())
							.useUnlock("iceeramen:rinnegan_unlock", "Rinnegan").useUnlock(path.getUnlockId(), path.getDisplayName()).useUnlock(ability.getUnlockId(), ability.getDisplayName())
							.category("clan").slotType("jutsu").releaseKey(path.getId()).iconTexture(ability.getIconTexturePath())
							.cooldownTicks(12000).scalingStat("chakra").tier("Outer Path").build());
					continue;
				}
				if ("rinnegan_chibaku_tensei".equals(ability.getId())) {
					registerRinneganGravityTechnique(ability.getId(), ability.getDisplayName(), path.getId(),
							path.getUnlockId(), ability.getIconTexturePath());
					continue;
				}
				// Naraka variants draw chakra and cooldown from the KingOfHellLifecycle variant
				// found for the ability id; a null means the id is not a variant.
				KingOfHellLifecycle.Variant naraka = KingOfHellLifecycle.Variant.forId(ability.getId());
				if (naraka != null) {
					register(JutsuRequirement.builder(ability.getId(), ability.getDisplayName())
							.chakra(naraka.chakra).selectedMove(ability.getDisplayName())
							.learnSource("Naraka Path progression")
							.unlockSource("Naraka Path progression")
							.visibilityUnlock("iceeramen:rinnegan_unlock", "Rinnegan").visibilityUnlock(path.getUnlockId(), "Naraka Path")
							.useUnlock("iceeramen:rinnegan_unlock", "Rinnegan").useUnlock(path.getUnlockId(), "Naraka Path").useUnlock(ability.getUnlockId(), ability.getDisplayName())
							.category("clan").slotType("jutsu").releaseKey(path.getId()).iconTexture(ability.getIconTexturePath())
							.cooldownTicks(naraka.cooldown).scalingStat("chakra").tier("Rinnegan path").build());
					continue;
				}
				// Animal summons share a 100-chakra cost while each cooldown comes from its
				// AnimalKind.
				AnimalKind animal = AnimalKind.forId(ability.getId());
				if (animal != null) {
					register(JutsuRequirement.builder(ability.getId(), ability.getDisplayName())
							.chakra(100.0).selectedMove(ability.getDisplayName())
							.learnSource("Animal Path progression")
							.unlockSource("Animal Path progression")
							.visibilityUnlock("iceeramen:rinnegan_unlock", "Rinnegan").visibilityUnlock(path.getUnlockId(), "Animal Path")
							.useUnlock("iceeramen:rinnegan_unlock", "Rinnegan").useUnlock(path.getUnlockId(), "Animal Path").useUnlock(ability.getUnlockId(), ability.getDisplayName())
							.category("clan").slotType("jutsu").releaseKey(path.getId()).iconTexture(ability.getIconTexturePath())
							.cooldownTicks(animal.cooldown).scalingStat("chakra").tier("Rinnegan path").build());
					continue;
				}
				// Cost and cooldown for these abilities are looked up by id in OuterPathRules.
				if (OuterPathRules.ability(ability.getId())) {
					register(JutsuRequirement.builder(ability.getId(), ability.getDisplayName())
							.chakra(OuterPathRules.cost(ability.getId())).selectedMove(ability.getDisplayName())
							.learnSource("Outer Path progression")
							.unlockSource("Outer Path progression")
							.visibilityUnlock("iceeramen:rinnegan_unlock", "Rinnegan").visibilityUnlock(path.getUnlockId(), "Outer Path")
							.useUnlock("iceeramen:rinnegan_unlock", "Rinnegan").useUnlock(path.getUnlockId(), "Outer Path").useUnlock(ability.getUnlockId(), ability.getDisplayName())
							.category("clan").slotType("jutsu").releaseKey(path.getId()).iconTexture(ability.getIconTexturePath())
							.cooldownTicks(OuterPathRules.cooldown(ability.getId())).scalingStat("chakra").tier("Rinnegan path").build());
					continue;
				}
				// Only "rinnegan_asura_mode" becomes a mode slot; other Asura abilities stay
				// jutsu, with cost and cooldown from AsuraBalance.
				if (AsuraBalance.isAbility(ability.getId())) {
					register(JutsuRequirement.builder(ability.getId(), ability.getDisplayName())
							.chakra(AsuraBalance.cost(ability.getId())).selectedMove(ability.getDisplayName())
							.learnSource("Asura Path progression")
							.unlockSource("Asura Path progression")
							.visibilityUnlock("iceeramen:rinnegan_unlock", "Rinnegan").visibilityUnlock(path.getUnlockId(), "Asura Path")
							.useUnlock("iceeramen:rinnegan_unlock", "Rinnegan").useUnlock(path.getUnlockId(), "Asura Path").useUnlock(ability.getUnlockId(), ability.getDisplayName())
							.category("clan").slotType("rinnegan_asura_mode".equals(ability.getId()) ? "mode" : "jutsu")
							.releaseKey(path.getId()).iconTexture(ability.getIconTexturePath())
							.cooldownTicks(AsuraBalance.cooldown(ability.getId())).scalingStat("chakra").tier("Rinnegan path").build());
					continue;
				}
				// Abilities matching no rule are registered through registerRinneganPlaceholder,
				// which flags them so isBattleBarAssignable refuses them.
				registerRinneganPlaceholder(ability.getId(), ability.getDisplayName(), path.getId(), path.getUnlockId(), ability.getIconTexturePath());
			}
		}
	}

	/**
	 * Cost and cooldown come from ChibakuLifecycle by id, and the own unlock is formed as
	 * "iceeramen:" + id + "_unlock", e.g. "iceeramen:rinnegan_tengai_shinsei_unlock".
	 */
	private static void registerRinneganGravityTechnique(String id, String displayName, String releaseKey, String ownerUnlock, String iconTexture) {
		JutsuRequirement.Builder builder = JutsuRequirement.builder(id, displayName)
				.chakra(ChibakuLifecycle.cost(id)).selectedMove(displayName)
				.learnSource("Rinnegan progression")
				.unlockSource("Rinnegan progression")
				.visibilityUnlock("iceeramen:rinnegan_unlock", "Rinnegan")
				.useUnlock("iceeramen:rinnegan_unlock", "Rinnegan")
				.useUnlock("iceeramen:" + id + "_unlock", displayName)
				.category("clan").slotType("jutsu").releaseKey(releaseKey).iconTexture(iconTexture)
				.cooldownTicks(ChibakuLifecycle.cooldown(id)).scalingStat("chakra").tier("Rinnegan path");
		// When the owner is a path unlock rather than the base Rinnegan unlock, it is added to
		// visibility and use under the label "Deva Path".
		if (!"iceeramen:rinnegan_unlock".equals(ownerUnlock)) {
			builder.visibilityUnlock(ownerUnlock, "Deva Path").useUnlock(ownerUnlock, "Deva Path");
		}
		register(builder.build());
	}

	/**
	 * Fallback entries cost 0 chakra, have a 0-tick cooldown and carry the placeholder flag; their
	 * own unlock follows the "iceeramen:" + id + "_unlock" pattern.
	 */
	private static void registerRinneganPlaceholder(String id, String displayName, String releaseKey, String ownerUnlock, String iconTexture) {
		register(JutsuRequirement.builder(id, displayName)
				.chakra(0.0).selectedMove(displayName)
				.learnSource("Rinnegan progression — work in progress")
				.unlockSource("Work in progress")
				.visibilityUnlock("iceeramen:rinnegan_unlock", "Rinnegan")
				.visibilityUnlock(ownerUnlock, "Required Rinnegan path")
				.useUnlock("iceeramen:rinnegan_unlock", "Rinnegan")
				.useUnlock(ownerUnlock, "Required Rinnegan path")
				.useUnlock("iceeramen:" + id + "_unlock", displayName)
				.category("clan").slotType("jutsu").releaseKey(releaseKey).iconTexture(iconTexture)
				.cooldownTicks(0).tier("Rinnegan path — work in progress").placeholder().build());
	}

	/**
	 * Every stage needs Uchiha, Mangekyo, Susanoo Awakened and its stage unlock, with the given
	 * level and genjutsu gate and a 9600-tick cooldown. Stages 4 and 5 also require the Eternal
	 * Mangekyo unlock.
	 */
	private static void registerSusanooStage(String id, String displayName, int level, int genjutsu, int chakra) {
		JutsuRequirement.Builder builder = JutsuRequirement.builder(id, displayName)
				.chakra(chakra).selectedMove(displayName)
				.visibilityUnlock("iceeramen:uchiha", "Uchiha clan").visibilityUnlock("iceeramen:mangekyo_sharingan_unlocked", "Mangekyo Sharingan")
				.useUnlock("iceeramen:uchiha", "Uchiha clan").useUnlock("iceeramen:mangekyo_sharingan_unlocked", "Mangekyo Sharingan")
				.useUnlock("iceeramen:susanoo_awakened", "Susanoo Awakened").useUnlock(getSusanooUnlockId(id), displayName + " Unlock")
				.category("clan").slotType("jutsu").releaseKey("uchiha_susanoo").iconTexture(getSusanooIconTexture(id)).cooldownTicks(9600)
				.level(level).stat("genjutsu", genjutsu).scalingStat("genjutsu").tier("Clan branch");
		if ("susanoo_stage_4".equals(id) || "susanoo_stage_5".equals(id)) {
			builder.useUnlock("iceeramen:eternal_mangekyo_sharingan_unlock", "Eternal Mangekyo Sharingan");
		}
		register(builder.build());
	}

	/**
	 * Weapon stage 6 maps to Susanoo stage 3, and stages 3 to 5 map to themselves. The stage entry
	 * must already be registered, since its display name is read through get. Cooldown is 800
	 * ticks for stage-3-tied weapons and 0 otherwise.
	 */
	private static void registerSusanooWeaponSlot(int weaponStage, int chakra, boolean placeholder) {
		String id = SusanooWeaponRegistry.requirementId(weaponStage);
		// Weapon stage 6 (Yasaka Beads) is tied to the stage 3 Susanoo.
		int tier = weaponStage == 6 ? 3 : weaponStage;
		// The stage id built here also selects the weapon icon, so weapons tied to stages 3 to 5
		// share the stage-3 texture.
		String stageId = "susanoo_stage_" + tier;
		String label = weaponStage == 6 ? "Yasaka Beads" : "Susanoo Weapon Stage " + weaponStage;
		JutsuRequirement.Builder builder = JutsuRequirement.builder(id, label)
				.chakra(chakra).selectedMove(label)
				.learnSource("Susanoo Weaponry")
				.unlockSource(label + " Unlock")
				.visibilityUnlock("iceeramen:uchiha", "Uchiha clan")
				.visibilityUnlock(getSusanooUnlockId(stageId), get(stageId).getDisplayName())
				.useUnlock("iceeramen:uchiha", "Uchiha clan")
				.useUnlock(getSusanooUnlockId(stageId), get(stageId).getDisplayName())
				.useUnlock(SusanooWeaponRegistry.unlockId(weaponStage), label + " Unlock")
				.category("clan").slotType("jutsu").releaseKey("uchiha_susanoo_weapon")
				.iconTexture(getSusanooIconTexture(stageId)).cooldownTicks(tier == 3 ? 800 : 0)
				.scalingStat("genjutsu").tier("Susanoo Weaponry");
		if (placeholder) builder.placeholder();
		register(builder.build());
	}

	/**
	 * Visibility needs Uchiha and the stage 1 unlock, while use additionally needs the Mangekyo
	 * and Susanoo Awakened unlocks; level 55 and genjutsu 10 match the first stage's values.
	 */
	private static void registerSusanooAction() {
		register(JutsuRequirement.builder("susanoo", "Susanoo")
				.chakra(100.0).selectedMove("Susanoo")
				.visibilityUnlock("iceeramen:uchiha", "Uchiha clan").visibilityUnlock("iceeramen:susanoo_stage_1_unlock", "Susanoo Ribcage Unlock")
				.useUnlock("iceeramen:uchiha", "Uchiha clan").useUnlock("iceeramen:mangekyo_sharingan_unlocked", "Mangekyo Sharingan")
				.useUnlock("iceeramen:susanoo_awakened", "Susanoo Awakened").useUnlock("iceeramen:susanoo_stage_1_unlock", "Susanoo Ribcage Unlock")
				.category("clan").slotType("jutsu").releaseKey("uchiha_susanoo").iconTexture(getSusanooIconTexture("susanoo_stage_1")).cooldownTicks(9600)
				.level(55).stat("genjutsu", 10).scalingStat("genjutsu").tier("Clan branch")
				.build());
	}

	/**
	 * Every tailed-beast stage costs 500 chakra and shares the stage 1 lore unlock; icon and
	 * cooldown are picked by id.
	 */
	private static void registerTailedBeastStage(String id, String displayName, int level, int tailedBeastLink) {
		register(JutsuRequirement.builder(id, displayName)
				.chakra(500.0).selectedMove(displayName)
				.learnSource("Server lore assignment").unlockSource("Tailed Beasts are assigned through server lore this season.")
				.visibilityUnlock("iceeramen:tailed_beast_stage_1_unlock", "Lore-assigned Tailed Beast")
				.useUnlock("iceeramen:tailed_beast_stage_1_unlock", "Lore-assigned Tailed Beast")
				.category("mode").slotType("mode")
				.releaseKey("tailed_beast")
				.iconTexture(getTailedBeastIconTexture(id))
				.cooldownTicks(getTailedBeastCooldownTicks(id)).scalingStat("chakra").tier("Modes and elite dojutsu")
				.build());
	}

	/**
	 * Maps gate numbers 1 to 8 onto their unlock ids; any other number yields "", which
	 * registerGate would pass on unchanged.
	 */
	private static String getGateUnlockId(int gate) {
		switch (gate) {
			case 1: return "iceeramen:gate_of_opening_unlock";
			case 2: return "iceeramen:gate_of_healing_unlock";
			case 3: return "iceeramen:gate_of_life_unlock";
			case 4: return "iceeramen:gate_of_pain_unlock";
			case 5: return "iceeramen:gate_of_limit_unlock";
			case 6: return "iceeramen:gate_of_view_unlock";
			case 7: return "iceeramen:gate_of_wonder_unlock";
			case 8: return "iceeramen:gate_of_death_unlock";
			default: return "";
		}
	}

	/**
	 * Index 0 of the label array is never returned because only gates 1 to 8 are accepted; others
	 * get the generic "Gate Unlock".
	 */
	private static String getGateUnlockLabel(int gate) {
		String[] labels = {"", "Gate of Opening Unlock", "Gate of Healing Unlock", "Gate of Life Unlock", "Gate of Pain Unlock", "Gate of Limit Unlock", "Gate of View Unlock", "Gate of Wonder Unlock", "Gate of Death Unlock"};
		return gate > 0 && gate < labels.length ? labels[gate] : "Gate Unlock";
	}

	/**
	 * Only the five stage ids have unlocks; any other id yields "".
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
	 * Unmatched ids, including "base_sharingan_beta", fall back to the base Sharingan unlock.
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
	 * The checks return one of four categories: archived for excluded keys, basic nature, advanced
	 * release, and "clan" for everything else, so the sharingan/byakugan test gives the same
	 * result as the fallback.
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
	 * Because getCategoryForSourceKey never returns "mode" or "dojutsu", registerJutsu entries
	 * start as "jutsu" and only the override methods change that.
	 */
	private static String getSlotTypeForCategory(String category) {
		if ("mode".equals(category))
			return "mode";
		if ("dojutsu".equals(category))
			return "dojutsu";
		return "jutsu";
	}

	/**
	 * Clan branch keys win first; otherwise "_release" and "_forms" are removed from the source
	 * key, so "ice_release" becomes "ice" while "black_lightning" stays as it is.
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
	 * Exact matches for the five basic natures; keys like "boil_release" fall to the advanced list
	 * instead.
	 */
	private static boolean isBasicNatureSource(String sourceKey) {
		return "fire_release".equals(sourceKey) || "water_release".equals(sourceKey) || "wind_release".equals(sourceKey)
				|| "earth_release".equals(sourceKey) || "lightning_release".equals(sourceKey);
	}

	/**
	 * Includes "black_lightning" and "clay_release", so both get the advanced category although
	 * one lacks a "_release" part.
	 */
	private static boolean isAdvancedReleaseSource(String sourceKey) {
		return "ice_release".equals(sourceKey) || "lava_release".equals(sourceKey) || "boil_release".equals(sourceKey)
				|| "scorch_release".equals(sourceKey) || "storm_release".equals(sourceKey)
				|| "dust_release".equals(sourceKey) || "clay_release".equals(sourceKey)
				|| "crystal_release".equals(sourceKey) || "mud_release".equals(sourceKey)
				|| "black_lightning".equals(sourceKey);
	}

	/**
	 * Substring tests, so any key containing these fragments is excluded, e.g. "s_06_p_naruto" and
	 * "kaguya_otsutsuki"; null is never excluded.
	 */
	private static boolean isExcludedClanSource(String sourceKey) {
		return sourceKey != null && (sourceKey.contains("s_06_p") || sourceKey.contains("so_6_p")
				|| sourceKey.contains("kaguya_otsutsuki") || sourceKey.contains("tensigan"));
	}

	/**
	 * Returns false for every key, so archiving in getCategoryForSourceKey and applyClanRework
	 * depends only on isExcludedClanSource.
	 */
	private static boolean isArchivedClanSource(String sourceKey) {
		return false;
	}

	private static boolean isModernizedClanSource(String sourceKey) {
		return "hatake".equals(sourceKey) || "hyuga".equals(sourceKey) || "iburi".equals(sourceKey)
				|| "itachi".equals(sourceKey) || "kaguya".equals(sourceKey) || "medical".equals(sourceKey)
				|| "nara".equals(sourceKey) || "naruto_uzumaki".equals(sourceKey) || "obito".equals(sourceKey)
				|| "red_hair_uzumaki".equals(sourceKey) || "sasuke_uchiha".equals(sourceKey)
				|| "senju".equals(sourceKey) || "shino_aburame".equals(sourceKey) || "tsuchigumo".equals(sourceKey);
	}

	/**
	 * All four Uchiha-related keys share "iceeramen:uchiha", the two Uzumaki keys share
	 * "iceeramen:uzumaki", and "medical" is tied to the Senju unlock.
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
	 * Only "senju" has a branch unlock; every other key yields "".
	 */
	private static String getBranchUnlockForSourceKey(String sourceKey) {
		if ("senju".equals(sourceKey))
			return "iceeramen:senju_wood_branch";
		return "";
	}

	/**
	 * Maps clan source keys onto release keys for registerJutsu; an empty result lets
	 * getReleaseKeyForSourceKey fall back to stripping "_release".
	 */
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
	 * Default stat per clan source key; "" means the clan has no default and getClanStatGate will
	 * return 0 unless the name is in a gate list.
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
	 * Three name-specific overrides come before the clan default: Kaguya bone armor uses
	 * fortitude, Hatake Kamui and Hyuga Byakugan Activate use genjutsu.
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
	 * Name lists are checked before the stat, so a listed name gets 45 or 30 even for a clan with
	 * no default stat; otherwise the gate is 15 when a stat exists and 0 when none does. Example:
	 * Nara Shadow Possession gives 15, Shadow Strangle gives 30.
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
	 * Gate 1 needs 15, gates 2 to 4 need 30, gates 5 and above need 45.
	 */
	private static int getGateStatGate(int gate) {
		if (gate >= 5)
			return 45;
		if (gate >= 2)
			return 30;
		return 15;
	}

	/**
	 * Any owner other than the three listed, including the Sasuke unlock, maps to "uchiha_sasuke".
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
	 * Only the Sasuke owner scales on chakra; every other owner uses genjutsu.
	 */
	private static String getUchihaBranchStat(String ownerUnlock) {
		if ("iceeramen:sasuke_uchiha".equals(ownerUnlock))
			return "chakra";
		return "genjutsu";
	}

	/**
	 * Archived entries always scale on chakra. Otherwise the clan default wins, then substring
	 * tests for uchiha, medical or heal, and lee, hyuga or inuzuka pick genjutsu, medical or
	 * strength, with chakra as the final fallback.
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
	 * Name-based icon lookup on the sanitized display name; "" signals no match so registerJutsu
	 * can fall back to the category icon.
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

    /** Picks a category icon path from the words contained in the source key. */
    private static String guessCategoryIconTexturePath(String key) {
        // Null yields ""; the substring tests run in order, so "kaguya_otsutsuki" is tested before
        // plain "kaguya" and receives the Otsutsuki icon rather than the Kaguya one.
        if (key == null) {
            return "";
        }

        if (key.contains("fire_release")) {
            return "textures/items/firerelease_icon.png";
        }

        if (key.contains("water_release")) {
            return "textures/items/waterrelease_icon.png";
        }

        if (key.contains("wind_release")) {
            return "textures/items/windrelease_icon.png";
        }

        if (key.contains("earth_release")) {
            return "textures/items/earthrelease_icon.png";
        }

        if (key.contains("lightning_release")) {
            return "textures/items/lightningrelease_icon.png";
        }

        if (key.contains("ice_release")) {
            return "textures/items/nature_icon_ice.png";
        }

        if (key.contains("lava_release")) {
            return "textures/items/nature_icon_lava.png";
        }

        if (key.contains("boil_release")) {
            return "textures/items/nature_icon_boil.png";
        }

        if (key.contains("scorch_release")) {
            return "textures/items/nature_icon_scorch.png";
        }

        if (key.contains("storm_release")) {
            return "textures/items/nature_icon_storm.png";
        }

        if (key.contains("dust_release")) {
            return "textures/items/nature_icon_dust.png";
        }

        if (key.contains("clay_release")) {
            return "textures/items/nature_icon_explosion.png";
        }

        if (key.contains("crystal_release")) {
            return "textures/items/nature_icon_crystal.png";
        }

        if (key.contains("mud_release")) {
            return "textures/items/nature_icon_mud.png";
        }

        if (key.contains("black_lightning")) {
            return texture("blacklightning.png");
        }

        if (key.contains("asuma_saru") || key.contains("asuma_sarutobi")) {
            return "textures/items/clansymbolsarutobi.png";
        }

        if (key.contains("hatake")) {
            return "textures/items/clansymbolhatake.png";
        }

        if (key.contains("iburi")) {
            return "textures/items/iburiclanitem.png";
        }

        if (key.contains("inuzuka")) {
            return "textures/items/clansymbol_inuzuka.png";
        }

        if (key.contains("kaguya_otsutsuki")) {
            return "textures/items/clansymbolotsutsukibase.png";
        }

        if (key.contains("kaguya")) {
            return "textures/items/clansymbolkaguya.png";
        }

        if (key.contains("konan")) {
            return "textures/items/nature_icon_yang.png";
        }

        if (key.contains("nara")) {
            return "textures/items/clansymbolnara.png";
        }

        if (key.contains("naruto_uzumaki") || key.contains("red_hair_uzu")) {
            return "textures/items/clansymboluzumaki.png";
        }

        if (key.contains("s_06_p") || key.contains("so_6_p")) {
            return texture("orbs_copy.png");
        }

        if (key.contains("senju")) {
            return "textures/items/nature_icon_wood.png";
        }

        if (key.contains("shino") || key.contains("aburame")) {
            return "textures/items/clansymbolaburame.png";
        }

        if (key.contains("tsuchigumo")) {
            return "textures/jutsu/tsuchigumo/clan_emblem.png";
        }

        if (key.contains("hyuga")) {
            return texture("byakugan_copy.png");
        }

        if (key.contains("chinoike")) {
            return "textures/items/clansymbolchinoike.png";
        }

        if (key.contains("tensigan")) {
            return "textures/items/tenseigan_symbol.png";
        }

        if (key.contains("uchiha")) {
            return texture("baseshariitem_copy.png");
        }

        if (key.contains("itachi")) {
            return texture("baseshariitem_copy.png");
        }

        if (key.contains("obito")) {
            return texture("baseshariitem_copy.png");
        }

        if (key.contains("medical")) {
            return texture("healbite_copy.png");
        }

        return "";
    }

    /**
     * Cooldown lookup on the sanitized move name; names with no case fall through to 200 ticks
     * whatever the source key.
     */
    private static int guessCooldownTicks(String jutsuName, String sourceKey) {
        String key = sanitize(jutsuName);

        if ("destroyer_flame".equals(key)) 
            return 100;
        

        if ("phoenix_flower".equals(key)) 
            return 140;
        

        if ("great_fireball".equals(key)) 
            return 200;
        

        if ("shark_bullet".equals(key)) 
            return 160;
        

        if ("vacuum_wave".equals(key)) 
            return 120;
        

        if ("breakthrough".equals(key)) 
            return 180;
        

        if ("rock_armor".equals(key)) 
            return 1000;
        

        if ("earth_spikes".equals(key)) 
            return 250;
        

        if ("scorching_stream_rock".equals(key)) 
            return 600;
        

        if ("quicklime_congealing".equals(key)) 
            return 880;
        

        if ("air_palm".equals(key)) 
            return 100;
        

        if ("chakra_drain_insect".equals(key)) 
            return 400;
        

        if ("c1_birds".equals(key)) 
            return 60;
        

        if ("smoke_form".equals(key)) 
            return 280;
        

        if ("smoke_fist".equals(key)) 
            return 240;
        

        if ("c1_spiders".equals(key)) 
            return 100;
        

        if ("flame_control".equals(key)) 
            return 100;
        

        if ("flint_yagura".equals(key)) 
            return 150;
        

        if ("black_hunting".equals(key)) 
            return 100;
        

        if ("acid_rain".equals(key) || "bedrock_coffin".equals(key) || "blood_dragon".equals(key) || "crimson_fruit".equals(key) || "dance_of_shikigami".equals(key) || "exploding_human".equals(key) || "finger_bullets".equals(key) || "sealing_chains".equals(key) || "shadow_possession".equals(key) || "shadow_strangle".equals(key) || "skilled_mist".equals(key) || "truth_seeking_blast".equals(key) || "truth_seeking_shield".equals(key)) 
            return 150;
        

        if ("kirin".equals(key)) 
            return 500;
        

        if ("water_dragon".equals(key)) 
            return 280;
        

        if ("thunder_cloud_inner_wave".equals(key)) 
            return 150;
        

        if ("chidori".equals(key) || "lightning_blade".equals(key) || "lightning_ball".equals(key) || "static_force".equals(key) || "shuriken_wild_dance".equals(key)) 
            return 200;
        

        if ("c2_dragon".equals(key) || "kamui".equals(key) || "amatersu_fireball".equals(key) || "amaterasu_fireball".equals(key) || "mudslide".equals(key) || "paper_wings".equals(key)) 
            return 300;
        

        if ("rasenshuriken".equals(key) || "lava_plume".equals(key)) 
            return 500;
        

        if ("rasengan".equals(key)) 
            return 880;
        

        if ("super_tb_rasenshurikens".equals(key)) 
            return 1200;
        

        if ("atomic_dismantle".equals(key) || "detachment_of_primitive_world_beam".equals(key) || "fury".equals(key)) 
            return 600;
        

        if ("laser_circus".equals(key)) 
            return 60;
        

        if ("lightning_bolt".equals(key)) 
            return 800;
        

        if (sourceKey != null && sourceKey.contains("clan")) {
            return 200;
        }

        return 200;
    }

    /**
     * Gates 7 and 8 use the Night Guy art, 5 and 6 red, 3 and 4 blue, and 1, 2 or lower the green
     * texture.
     */
    private static String getGateIconTexture(int gateLevel) {
        if (gateLevel >= 7) {
            return texture("nightguy_copy.png");
        }

        if (gateLevel >= 5) {
            return texture("gatered_copy.png");
        }

        if (gateLevel >= 3) {
            return texture("gateblue_copy.png");
        }

        return texture("gategreen_copy.png");
    }

    /**
     * Cooldown per gate number; out-of-range numbers get 9600 ticks.
     */
    private static int getGateCooldownTicks(int gateLevel) {
        switch (gateLevel) {
            case 1:
                return 13000;
            case 2:
                return 11600;
            case 3:
                return 18000;
            case 4:
                return 15000;
            case 5:
                return 12000;
            case 6:
                return 9000;
            case 7:
                return 5200;
            case 8:
                return 4000;
            default:
                return 9600;
        }
    }

    /**
     * The second argument is matched against "tensigan" spelling while the id is matched against
     * "tenseigan"; ids with no match get the base Sharingan icon.
     */
    private static String getDojutsuIconTexture(String jutsuId, String tier) {
        if ("sasuke_ms".equals(jutsuId)) {
            return "textures/items/sasukems.png";
        }

        if ("itachi_ms".equals(jutsuId)) {
            return "textures/items/itachims.png";
        }

        if ("obito_ms".equals(jutsuId) || "one_eyed_ms".equals(jutsuId)) {
            return "textures/items/obitoms.png";
        }

        if (jutsuId != null && jutsuId.contains("byakugan")) {
            return texture("byakugan_copy.png");
        }

        if ((jutsuId != null && jutsuId.contains("tenseigan")) || (tier != null && tier.contains("tensigan"))) {
            return texture("tenseigan_symbol_copy.png");
        }

        return texture("baseshariitem_copy.png");
    }

    /**
     * Stage 2 has its own texture, stages 3 to 5 share one, and any other id, including
     * "susanoo_stage_1", uses the stage 1 texture.
     */
    private static String getSusanooIconTexture(String jutsuId) {
        if ("susanoo_stage_2".equals(jutsuId)) {
            return texture("stage2susanoo_blue_copy.png");
        }

        if ("susanoo_stage_3".equals(jutsuId)
                || "susanoo_stage_4".equals(jutsuId)
                || "susanoo_stage_5".equals(jutsuId)) {
            return texture("stage3blue_copy.png");
        }

        return texture("stage1susanoo_blue_copy.png");
    }

    /**
     * Stage 1 and any unmatched id fall to the cloak texture.
     */
    private static String getTailedBeastIconTexture(String jutsuId) {
        if ("tailed_beast_chakra_mode".equals(jutsuId)
                || "tailed_beast_chakra_mode_2".equals(jutsuId)) {
            return texture("kcm_copy.png");
        }

        if ("tailed_beast_mode".equals(jutsuId)) {
            return texture("stage2_copy.png");
        }

        if ("tailed_beast_stage_2".equals(jutsuId)) {
            return texture("tb_stage2.png");
        }

        if ("tailed_beast_stage_3".equals(jutsuId)) {
            return texture("tb_stage3.png");
        }

        return texture("cloak_copy.png");
    }

    /**
     * The four non-chakra stages share 400 ticks; both chakra modes and any other id get 9600.
     */
    private static int getTailedBeastCooldownTicks(String jutsuId) {
        if ("tailed_beast_stage_1".equals(jutsuId)
                || "tailed_beast_stage_2".equals(jutsuId)
                || "tailed_beast_stage_3".equals(jutsuId)
                || "tailed_beast_mode".equals(jutsuId)) {
            return 400;
        }

        return 9600;
    }

    /**
     * Joins a file name onto the "textures/screens/" folder, e.g. "fang_copy.png" becomes
     * "textures/screens/fang_copy.png".
     */
    private static String texture(String fileName) {
        return "textures/screens/" + fileName;
    }

    /**
     * Returns the first argument when it is non-null and non-empty, otherwise the second with null
     * turned into "".
     */
    private static String firstNonEmpty(String a, String b) {
        if (a != null && !a.isEmpty()) {
            return a;
        }

        return b == null ? "" : b;
    }

    /**
     * Single entry point for storing entries. A null requirement or a repeated id throws; since
     * this runs inside the static initializer, either exception aborts class initialization, which
     * Java reports as ExceptionInInitializerError, and later uses of the class fail.
     */
    private static void register(JutsuRequirement requirement) {
        if (requirement == null) {
            throw new IllegalArgumentException("Cannot register a null jutsu requirement.");
        }

        if (BY_ID.containsKey(requirement.getId())) {
            throw new IllegalStateException("Duplicate jutsu requirement id: " + requirement.getId());
        }

        // The duplicate check uses the id before gating, and the map stores whatever
        // StatRequirementTable.applyHardGate returns for the requirement.
        BY_ID.put(requirement.getId(), StatRequirementTable.applyHardGate(requirement));
    }

    /** Normalizes ids and display names into lowercase underscore keys. */
    private static String sanitize(String value) {
        String safe = value == null ? "" : value.toLowerCase(Locale.ROOT);
        // Lowercases with Locale.ROOT, then collapses each run of other characters into one
        // underscore and trims underscores from both ends, e.g. "C1: Clay Spiders" becomes
        // "c1_clay_spiders".
        safe = safe.replaceAll("[^a-z0-9]+", "_");

        while (safe.startsWith("_")) {
            safe = safe.substring(1);
        }

        while (safe.endsWith("_")) {
            safe = safe.substring(0, safe.length() - 1);
        }

        // Null, empty or all-symbol input throws here; called from registerJutsu during
        // initialization, this stops the class from loading.
        if (safe.isEmpty()) {
            throw new IllegalArgumentException("Jutsu requirement registry cannot sanitize an empty id from value: " + value);
        }

        return safe;
    }

    /** Checks whether a normalized saved id matches the requirement's id, display name or selected move. */
    private static boolean savedRequirementMatches(String stored, String modernId, JutsuRequirement req) {
        // Tries the modern id, the display name and the selected move in turn, each normalized;
        // the first hit decides.
        String normalizedStored = stored;

        if (tokenEqualsOrEndsWith(normalizedStored, normalizeSavedRequirementToken(modernId))) {
            return true;
        }

        if (tokenEqualsOrEndsWith(normalizedStored, normalizeSavedRequirementToken(req.getDisplayName()))) {
            return true;
        }

        if (tokenEqualsOrEndsWith(normalizedStored, normalizeSavedRequirementToken(req.getSelectedMove()))) {
            return true;
        }

        return false;
    }

    /**
     * Applies only when no slot type is given or the slot type is "jutsu"; returns "" to let the
     * general scan continue.
     */
    private static String resolveHistoricalAburameRequirementId(String normalizedStored, String storedType) {
        if (storedType != null && !storedType.isEmpty() && !"jutsu".equals(storedType)) {
            return "";
        }

        if (tokenEqualsOrEndsWith(normalizedStored, "kikaichu_sphere")) {
            return "shino_aburame_kikaichu_sphere";
        }

        if (tokenEqualsOrEndsWith(normalizedStored, "chakra_drain_insect")) {
            return "shino_aburame_chakra_drain_insect";
        }

        return "";
    }

    /**
     * An empty or null suffix never matches; otherwise the value must equal it or end with an
     * underscore plus it, so "old_shark_bullet" matches "shark_bullet" but "xshark_bullet" does
     * not.
     */
    private static boolean tokenEqualsOrEndsWith(String value, String suffix) {
        if (suffix == null || suffix.isEmpty()) {
            return false;
        }

        return value.equals(suffix) || value.endsWith("_" + suffix);
    }

    /**
     * Unlike sanitize, this never throws: null gives "" and text with no letters or digits also
     * gives "". Leading separators are dropped because an underscore is added only after some
     * character is kept, e.g. "  Sage Art: Frog Call " becomes "sage_art_frog_call".
     */
    private static String normalizeSavedRequirementToken(String input) {
        if (input == null) {
            return "";
        }

        String lower = input.trim().toLowerCase(Locale.ROOT);
        StringBuilder builder = new StringBuilder();
        boolean lastSeparator = false;

        for (int i = 0; i < lower.length(); i++) {
            char c = lower.charAt(i);
            boolean safe = (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9');

            if (safe) {
                builder.append(c);
                lastSeparator = false;
            } else if (!lastSeparator && builder.length() > 0) {
                builder.append('_');
                lastSeparator = true;
            }
        }

        // Removes a trailing underscore left by separators at the end of the input.
        while (builder.length() > 0 && builder.charAt(builder.length() - 1) == '_') {
            builder.setLength(builder.length() - 1);
        }

        return builder.toString();
    }

    /**
     * Builds a label from an unlock id by dropping the namespace and capitalizing each
     * underscore-separated word, e.g. "iceeramen:c_1_birds_unlock" becomes "C 1 Birds Unlock";
     * null or empty input yields "".
     */
    private static String prettyUnlockName(String unlockId) {
        if (unlockId == null || unlockId.isEmpty()) {
            return "";
        }

        // When the colon is the last character, the whole id including its namespace is used as
        // the base text.
        int separator = unlockId.indexOf(':');
        String base = separator >= 0 && separator + 1 < unlockId.length()
                ? unlockId.substring(separator + 1)
                : unlockId;

        String[] words = base.replace('_', ' ').split(" ");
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

        // Falls back to the raw id when no words survive, such as an id made only of underscores
        // after the colon.
        return builder.length() == 0 ? unlockId : builder.toString();
    }
}
