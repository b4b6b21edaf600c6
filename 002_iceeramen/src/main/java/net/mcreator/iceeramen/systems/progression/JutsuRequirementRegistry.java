package net.mcreator.iceeramen.systems.progression;
import net.mcreator.iceeramen.systems.kage.WaterMirrorPolicyCatalog;

/*
 * Fills the jutsu requirement table in a static initializer, registering each jutsu,
 * clan, dojutsu, sage and related entry.
 */
public final class JutsuRequirementRegistry {

	static {
		// Core nature set: learn, visibility and use stay tied to the owning nature unlock
		// as well as the jutsu's own unlock.
		register(JutsuRequirement.builder("fire_phoenix_flower", "Phoenix Flower")
				.chakra(35).selectedMove("Phoenix Flower").learnSource("Phoenix Flower Unlock").unlockSource("Phoenix Flower Unlock")
				.learnUnlock("iceeramen:fire_release", "Fire Release nature").visibilityUnlock("iceeramen:fire_release", "Fire Release nature").useUnlock("iceeramen:fire_release", "Fire Release nature").useUnlock("iceeramen:phoenix_flower_unlock", "Phoenix Flower Unlock")
				.category("basic_nature").slotType("jutsu").releaseKey("fire").iconTexture("textures/screens/phoenixflowerjutsu_copy.png")
				.cooldownTicks(140).scalingStat("chakra").tier("Starter nature").build());
		// 200 ticks is a 10 s cooldown; Phoenix Flower's 140 ticks is 7 s. The tier strings
		// "Starter nature" and "Basic nature" are separate labels.
		register(JutsuRequirement.builder("fire_great_fireball", "Great Fireball")
				.chakra(55).selectedMove("Great Fireball").learnSource("Great Fireball Unlock").unlockSource("Great Fireball Unlock")
				.learnUnlock("iceeramen:fire_release", "Fire Release nature").visibilityUnlock("iceeramen:fire_release", "Fire Release nature").useUnlock("iceeramen:fire_release", "Fire Release nature").useUnlock("iceeramen:great_fireball_unlock", "Great Fireball Unlock")
				.category("basic_nature").slotType("jutsu").releaseKey("fire").iconTexture("textures/screens/fireball_copy.png")
				.cooldownTicks(200).scalingStat("chakra").tier("Starter nature").build());
		// Destroyer Flame costs more chakra than Great Fireball (80 against 55) but cools down
		// faster: 100 ticks is 5 s, against 200 ticks or 10 s.
		register(JutsuRequirement.builder("fire_destroyer_flame", "Destroyer Flame")
				.chakra(80).selectedMove("Destroyer Flame").learnSource("Destroyer Flame Unlock").unlockSource("Destroyer Flame Unlock")
				.learnUnlock("iceeramen:fire_release", "Fire Release nature").visibilityUnlock("iceeramen:fire_release", "Fire Release nature").useUnlock("iceeramen:fire_release", "Fire Release nature").useUnlock("iceeramen:destroyer_flame_unlock", "Destroyer Flame Unlock")
				.category("basic_nature").slotType("jutsu").releaseKey("fire").iconTexture("textures/screens/destroyerflame_copy.png")
				.cooldownTicks(100).scalingStat("chakra").tier("Basic nature").build());
		registerJutsu("asuma_saru", "Flint Yagura", 30, "iceeramen:asuma_sarutobi", "iceeramen:flint_yagura_unlock");
		registerJutsu("asuma_saru", "Ash Pile Burning", 30, "iceeramen:asuma_sarutobi", "iceeramen:ash_pile_burning_unlock");
		registerJutsu("black_lightning", "Thunder Cloud Inner Wave", 250, "iceeramen:black_lightning", "iceeramen:thunder_cloud_unlock");
		registerJutsu("black_lightning", "Lightning Bolt", 200, "iceeramen:black_lightning", "iceeramen:lightning_bolt_unlock");

		register(JutsuRequirement.builder("boil_steam_explosion", "Steam Explosion")
				.chakra(70).selectedMove("Steam Explosion").learnSource("Steam Explosion Unlock").unlockSource("Steam Explosion Unlock")
				.learnUnlock("iceeramen:boil_release", "Boil Release").visibilityUnlock("iceeramen:boil_release", "Boil Release").useUnlock("iceeramen:boil_release", "Boil Release").useUnlock("iceeramen:acid_rain_unlock", "Steam Explosion Unlock")
				.category("advanced_release").slotType("jutsu").releaseKey("boil").iconTexture("textures/screens/acid_copy.png")
				.cooldownTicks(800).scalingStat("chakra").tier("Advanced release").build());
		register(JutsuRequirement.builder("boil_skilled_mist", "Skilled Mist")
				.chakra(52).selectedMove("Skilled Mist").learnSource("Skilled Mist Unlock").unlockSource("Skilled Mist Unlock")
				.learnUnlock("iceeramen:boil_release", "Boil Release").visibilityUnlock("iceeramen:boil_release", "Boil Release").useUnlock("iceeramen:boil_release", "Boil Release").useUnlock("iceeramen:skilled_mist_unlock", "Skilled Mist Unlock")
				.category("advanced_release").slotType("jutsu").releaseKey("boil").iconTexture("textures/screens/skilledmist_copy.png")
				.cooldownTicks(96).scalingStat("chakra").tier("Advanced release").build());
		registerJutsu("chinoike", "Blood Dragon", 50, "iceeramen:chinoike", "iceeramen:blood_dragon_unlock");
		registerJutsu("chinoike", "Exploding Human", 50, "iceeramen:chinoike", "iceeramen:exploding_human_unlock");
		registerJutsu("clay_release", "C1 Birds", 100, "iceeramen:clay_release", "iceeramen:c_1_birds_unlock");
		registerJutsu("clay_release", "C1 Spiders", 100, "iceeramen:clay_release", "iceeramen:c_1_spider_unlock");
		registerJutsu("clay_release", "C2 Dragon", 200, "iceeramen:clay_release", "iceeramen:c_2_dragon_unlock");
		registerJutsu("crystal_release", "Shuriken Wild Dance", 30, "iceeramen:crystal_release", "iceeramen:shuriken_wild_dance_unlock");
		registerJutsu("crystal_release", "Crimson Fruit", 10, "iceeramen:crystal_release", "iceeramen:crimson_fruit_unlock");
		// 250.0 / 11.0 is floating-point division, about 22.73 chakra. Written as the ints 250 /
		// 11, it would truncate to 22 before reaching chakra(). The 800-tick cooldown is 40 s.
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
		register(JutsuRequirement.builder("dust_primitive_world_drill", "Detachment of the Primitive World - Drill")
				.chakra(250.0 / 11.0).selectedMove("Detachment of the Primitive World - Drill").learnSource("Detachment of the Primitive World - Drill").unlockSource("Detachment of the Primitive World - Drill")
				.learnUnlock("iceeramen:dust_release", "Dust Release").visibilityUnlock("iceeramen:dust_release", "Dust Release").useUnlock("iceeramen:dust_release", "Dust Release").useUnlock("iceeramen:dust_beam", "Detachment of the Primitive World - Cylinder Unlock")
				.category("advanced_release").slotType("jutsu").releaseKey("dust").iconTexture("textures/screens/dust_copy.png")
				.cooldownTicks(800).scalingStat("chakra").tier("Advanced release").build());
		// Learning needs only the Magnet Release key. The learn source names the release, while
		// the unlock source names the jutsu's own unlock. 720 ticks is 36 s.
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

		// 320 ticks is 16 s.
		register(JutsuRequirement.builder("storm_laser_circus", "Laser Circus")
				.chakra(80).selectedMove("Laser Circus").learnSource("Storm Release").unlockSource("Laser Circus Unlock")
				.learnUnlock("iceeramen:storm_release", "Storm Release").visibilityUnlock("iceeramen:storm_release", "Storm Release").useUnlock("iceeramen:storm_release", "Storm Release").useUnlock("iceeramen:storm_laser_circus_unlock", "Laser Circus Unlock")
				.category("advanced_release").slotType("jutsu").releaseKey("storm").iconTexture("textures/jutsu/icons/storm_laser_circus.png")
				.cooldownTicks(320).scalingStat("chakra").tier("Mythic advanced release").build());
		// 600 ticks is 30 s.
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
		// The C-series cooldowns climb from 360 and 400 ticks (18 s and 20 s) to 2400 ticks here,
		// which is 2 minutes.
		register(JutsuRequirement.builder("explosion_c2_dragon", "C2: Clay Dragon")
				.chakra(300).selectedMove("C2: Clay Dragon").learnSource("Explosion Release").unlockSource("C2 Dragon Unlock")
				.learnUnlock("iceeramen:explosion_release", "Explosion Release").visibilityUnlock("iceeramen:explosion_release", "Explosion Release").useUnlock("iceeramen:explosion_release", "Explosion Release").useUnlock("iceeramen:explosion_c2_dragon_unlock", "C2 Dragon Unlock")
				.category("advanced_release").slotType("jutsu").releaseKey("explosion").iconTexture("textures/jutsu/icons/explosion_c2_dragon.png")
				.cooldownTicks(2400).scalingStat("chakra").tier("Unique advanced release").build());
		// 4800 ticks is 4 minutes.
		register(JutsuRequirement.builder("explosion_c3", "C3")
				.chakra(450).selectedMove("C3").learnSource("Explosion Release").unlockSource("C3 Unlock")
				.learnUnlock("iceeramen:explosion_release", "Explosion Release").visibilityUnlock("iceeramen:explosion_release", "Explosion Release").useUnlock("iceeramen:explosion_release", "Explosion Release").useUnlock("iceeramen:explosion_c3_unlock", "C3 Unlock")
				.category("advanced_release").slotType("jutsu").releaseKey("explosion").iconTexture("textures/jutsu/icons/explosion_c3.png")
				.cooldownTicks(4800).scalingStat("chakra").tier("Unique advanced release").build());
		// 6000 ticks is 5 minutes. At 500 chakra, this is the costliest of the explosion entries.
		register(JutsuRequirement.builder("explosion_c4_karura", "C4: Karura")
				.chakra(500).selectedMove("C4: Karura").learnSource("Explosion Release").unlockSource("C4 Karura Unlock")
				.learnUnlock("iceeramen:explosion_release", "Explosion Release").visibilityUnlock("iceeramen:explosion_release", "Explosion Release").useUnlock("iceeramen:explosion_release", "Explosion Release").useUnlock("iceeramen:explosion_c4_karura_unlock", "C4 Karura Unlock")
				.category("advanced_release").slotType("jutsu").releaseKey("explosion").iconTexture("textures/jutsu/icons/explosion_c4_karura.png")
				.cooldownTicks(6000).scalingStat("chakra").tier("Unique advanced release").build());
		registerJutsu("earth_release", "Rock Armor", 10, "iceeramen:earth_release", "iceeramen:rock_armor_unlock");
		registerJutsu("earth_release", "Earth Spikes", 70, "iceeramen:earth_release", "iceeramen:earth_spikes_unlock");
		registerJutsu("hatake", "Lightning Blade", 100, "iceeramen:hatake_unlock", "iceeramen:chidori_unlock");
		registerJutsu("hatake", "Kamui", 500, "iceeramen:hatake_unlock", "iceeramen:kakashi_kamui_unlock");
		registerJutsu("hyuga", "Byakugan Activate", 0, "iceeramen:hyuga", "iceeramen:byakugan_unlock");
		registerJutsu("hyuga", "Air Palm", 85, "iceeramen:hyuga", "iceeramen:air_palm_unlock");
		registerJutsu("iburi", "Smoke Form", 0, "iceeramen:iburi", "iceeramen:smoke_form_unlock");
		registerJutsu("iburi", "Smoke Fist", 75, "iceeramen:iburi", "iceeramen:smoke_fist_unlock");
		registerJutsu("ice_release", "Ice Dragon", 20, "iceeramen:ice_release", "iceeramen:ice_dragon_unlock");
		// "Ice DNA" is only the label text. The key iceeramen:ice_release is what the three ice
		// builder entries and Ice Dragon share.
		register(JutsuRequirement.builder("ice_shattering_ice_spear", "Shattering Ice Spear")
				.chakra(75).selectedMove("Shattering Ice Spear").learnSource("Shattering Ice Spear").unlockSource("Shattering Ice Spear")
				.learnUnlock("iceeramen:ice_release", "Ice DNA").visibilityUnlock("iceeramen:ice_release", "Ice DNA").useUnlock("iceeramen:ice_release", "Ice DNA").useUnlock("iceeramen:ice_shattering_ice_spear_unlock", "Shattering Ice Spear")
				.category("advanced_release").slotType("jutsu").releaseKey("ice").iconTexture(texture("icespikes_copy.png"))
				.cooldownTicks(480).scalingStat("chakra").tier("Advanced release").build());
		// The selected move is "Ice Sword", not the display name "Ice Release Blade"; the two
		// strings are set independently.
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
		registerJutsu("inuzuka", "Fang Over Fang", 30, "iceeramen:inuzuka", "iceeramen:fang_over_fang_unlock");
		registerJutsu("inuzuka", "Four Legs Technique", 250, "iceeramen:inuzuka", "iceeramen:four_legs_technique_unlock");
		registerShacklingStakes();
		registerItachiAmaterasu();
		registerTsukuyomi();
		registerKaguyaBoneSpikes();
		registerJutsu("kaguya", "Bone Armor", 250, "iceeramen:kaguya", "iceeramen:bone_armor_stage_1_unlock");
		registerJutsu("kaguya", "Bone Armor Curse Mark", 250, "iceeramen:kaguya", "iceeramen:bone_armor_stage_2_unlock");
		registerJutsu("kaguya_otsutsuki", "Yomotsu Hirasaka", 100, "iceeramen:kaguya_otsutsuki", "iceeramen:yomotsu_hirasaka_unlock");
		registerJutsu("kaguya_otsutsuki", "Rabbit Hair Needle", 100, "iceeramen:kaguya_otsutsuki", "iceeramen:rabbit_hair_needle_unlock");
		registerJutsu("kaguya_otsutsuki", "Ash Killing Bone", 500, "iceeramen:kaguya_otsutsuki", "iceeramen:all_killing_ash_bones_unlock");
		registerJutsu("konan", "Dance Of Shikigami", 250, "iceeramen:konan", "iceeramen:dance_of_shikigami_unlock");
		registerJutsu("konan", "Paper Shuriken", 500, "iceeramen:konan", "iceeramen:paper_shuriken_unlock");
		registerJutsu("konan", "Paper Wings", 200, "iceeramen:konan", "iceeramen:paper_wings_unlock");
		registerJutsu("lava_release", "Scorching Stream Rock", 65, "iceeramen:lava_release", "iceeramen:scorching_stream_unlock");
		register(JutsuRequirement.builder("lava_release_quicklime_congealing", "Quicklime Congealing")
				.chakra(90).selectedMove("Quicklime Congealing").learnSource("Lava Release").unlockSource("Quicklime Congealing")
				.visibilityUnlock("iceeramen:lava_release", "Lava Release").useUnlock("iceeramen:lava_release", "Lava Release").useUnlock("iceeramen:quicklime_congealing_unlock", "Quicklime Congealing")
				.category("advanced_release").slotType("jutsu").releaseKey("lava").iconTexture("textures/items/nature_icon_lava.png")
				.cooldownTicks(880).scalingStat("chakra").tier("Advanced release").build());
		registerJutsu("lightning_release", "Static Force", 45, "iceeramen:lightning_release", "iceeramen:static_force_unlock");
		registerJutsu("lightning_release", "Lightning Ball", 45, "iceeramen:lightning_release", "iceeramen:lightning_ball_unlock");
		registerJutsu("medical", "Mystical Palm Technique", 100, "iceeramen:medical_unlocked", "iceeramen:medical_mystical_palm_unlock");
		registerJutsu("medical", "Creation Rebirth", 2000, "iceeramen:medical_unlocked", "iceeramen:medical_creation_rebirth_unlock");
		registerJutsu("mud_release", "Bedrock Coffin", 150, "iceeramen:mud_release", "iceeramen:bedrock_coffin_unlock");
		registerJutsu("mud_release", "Mudslide", 200, "iceeramen:mud_release", "iceeramen:mudslide_unlock");
		registerJutsu("nara", "Shadow Possession", 70, "iceeramen:nara", "iceeramen:shadow_possession_unlock");
		registerJutsu("nara", "Shadow Strangle", 90, "iceeramen:nara", "iceeramen:shadow_strangle_unlock");
		// No chakra() call here, so the cost is whatever the builder leaves by default. The
		// release key "uzumaki_rasengan" is shared with Rasenshuriken.
		register(JutsuRequirement.builder("naruto_uzumaki_multi_shadow_clone", "Multi Shadow Clone Jutsu")
				.selectedMove("Multi Shadow Clone Jutsu").learnSource("Naruto Uzumaki Clan").unlockSource("Naruto Uzumaki Clan").visibilityUnlock("iceeramen:naruto_uzumaki", "Naruto Uzumaki").useUnlock("iceeramen:naruto_uzumaki", "Naruto Uzumaki").useUnlock("iceeramen:multi_shadow_clone_unlock", "Multi Shadow Clone Unlock")
				.category("clan").slotType("jutsu").releaseKey("uzumaki_rasengan").iconTexture("textures/items/clansymboluzumaki.png")
				.cooldownTicks(200).scalingStat("chakra").tier("Clan branch").build());
		// Rasenshuriken costs 350 chakra with an 1800-tick cooldown, which is 90 s. It is the only
		// Naruto entry here that adds stat("chakra", 45).
		register(JutsuRequirement.builder("naruto_uzumaki_rasenshuriken", "Rasenshuriken")
				.chakra(350).selectedMove("Rasenshuriken").learnSource("Naruto Uzumaki tree").unlockSource("Naruto Uzumaki tree").visibilityUnlock("iceeramen:naruto_uzumaki", "Naruto Uzumaki").useUnlock("iceeramen:naruto_uzumaki", "Naruto Uzumaki").useUnlock("iceeramen:naruto_uzumaki_rasenshuriken_unlock", "Rasenshuriken Unlock")
				.category("clan").slotType("jutsu").releaseKey("uzumaki_rasengan").iconTexture("textures/screens/rasenshuriken_copy.png")
				.cooldownTicks(1800).stat("chakra", 45).scalingStat("chakra").tier("Clan branch").build());
		// Tailed Beast Bomb declares no learn, visibility or use unlock and no selected move. It
		// takes slot type "none" and passiveOnly. It costs 1000 chakra with a 3600-tick cooldown,
		// which is 3 minutes.
		register(JutsuRequirement.builder("tailed_beast_mode_bomb", "Tailed Beast Bomb")
				.chakra(1000).cooldownTicks(3600).category("tailed_beast").slotType("none").scalingStat("chakra").tier("Intrinsic mode ability").passiveOnly().build());
		registerJutsu("naruto_uzumaki", "Rasengan", 150, "iceeramen:naruto_uzumaki", "iceeramen:rasengan_unlock");
		registerJutsu("obito", "Intangibility", 200, "iceeramen:obito_uchiha", "iceeramen:intangibility_unlock");
		registerJutsu("obito", "Kamui", 150, "iceeramen:obito_uchiha", "iceeramen:kamui_unlock");
		// Heal Bite sets no selected move, takes slot type "none" and is passiveOnly. Its figures
		// scale on medical rather than chakra, with stat("medical", 15). The 1600-tick cooldown is
		// 80 s.
		register(JutsuRequirement.builder("red_hair_uzumaki_heal_bite", "Uzumaki Heal Bite")
				.chakra(75).learnSource("Heal Bite Unlock").unlockSource("Heal Bite Unlock").visibilityUnlock("iceeramen:red_hair_uzu", "Red Hair Uzu").useUnlock("iceeramen:red_hair_uzu", "Red Hair Uzu").useUnlock("iceeramen:heal_bite_unlock", "Heal Bite Unlock")
				.category("clan").slotType("none").releaseKey("uzumaki").iconTexture(texture("healbite_copy.png"))
				.cooldownTicks(1600).stat("medical", 15).scalingStat("medical").tier("Clan passive").passiveOnly().build());
		// The selected move is "Sealing Chains" while the display name is "Uzumaki Chains". The
		// entry scales on medical with stat("medical", 30); 720 ticks is 36 s.
		register(JutsuRequirement.builder("red_hair_uzumaki_sealing_chains", "Uzumaki Chains")
				.chakra(100).selectedMove("Sealing Chains").learnSource("Sealing Chains Unlock").unlockSource("Sealing Chains Unlock").visibilityUnlock("iceeramen:red_hair_uzu", "Red Hair Uzu").useUnlock("iceeramen:red_hair_uzu", "Red Hair Uzu").useUnlock("iceeramen:sealing_chains_unlock", "Sealing Chains Unlock")
				.category("clan").slotType("jutsu").releaseKey("uzumaki").iconTexture(texture("sealing_copy.png"))
				.cooldownTicks(720).stat("medical", 30).scalingStat("medical").tier("Clan branch").build());
		// Itachi-path entries need both the general Uchiha key and the Itachi Uchiha key, for
		// visibility and for use. Use also needs the jutsu's own unlock. Like the other clan
		// entries, they declare no learnUnlock. They scale on genjutsu.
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
		// Crow Substitution sets neither chakra nor a selected move. It has slot type "none" and a
		// zero cooldown.
		register(JutsuRequirement.builder("itachi_crow_substitution", "Crow Substitution")
				.learnSource("Crow Substitution Unlock").unlockSource("Crow Substitution Unlock").visibilityUnlock("iceeramen:uchiha", "Uchiha clan").visibilityUnlock("iceeramen:itachi_uchiha", "Itachi Uchiha clan").useUnlock("iceeramen:uchiha", "Uchiha clan").useUnlock("iceeramen:itachi_uchiha", "Itachi Uchiha clan").useUnlock("iceeramen:itachi_crow_substitution_unlock", "Crow Substitution Unlock")
				.category("clan").slotType("none").releaseKey("uchiha_itachi").iconTexture("textures/jutsu/icons/sharingan_crow_substitution.png")
				.cooldownTicks(0).scalingStat("genjutsu").tier("Clan passive").build());
		// The Sasuke path uses the same two-key gate as the Itachi entries, with
		// iceeramen:sasuke_uchiha in place of the Itachi key. That is the key the Sasuke base
		// Sharingan also takes.
		register(JutsuRequirement.builder("uchiha_sasuke_genjutsu", "Sharingan Genjutsu")
				.chakra(110).selectedMove("Sharingan Genjutsu").learnSource("Sasuke Uchiha path").unlockSource("Sasuke Uchiha path").visibilityUnlock("iceeramen:uchiha", "Uchiha clan").visibilityUnlock("iceeramen:sasuke_uchiha", "Sasuke Uchiha clan").useUnlock("iceeramen:uchiha", "Uchiha clan").useUnlock("iceeramen:sasuke_uchiha", "Sasuke Uchiha clan").useUnlock("iceeramen:sasuke_genjutsu_unlock", "Sharingan Genjutsu")
				.category("clan").slotType("jutsu").releaseKey("uchiha_sasuke").iconTexture("textures/jutsu/icons/sharingan_genjutsu.png")
				.cooldownTicks(800).scalingStat("genjutsu").tier("Clan branch").build());
		registerJutsu("s_06_p_naruto", "Six Path Cycle", 250, "iceeramen:six_paths_cycle_unlock");
		registerJutsu("s_06_p_naruto", "Super TB Rasenshurikens", 500, "iceeramen:so_6_p_naruto", "iceeramen:super_tailed_beast_rasen_unlock");
		registerJutsu("s_06_p_obito", "Truth Seeking Blast", 150, "iceeramen:so_6_p_obito", "iceeramen:truth_seeking_blast_unlock");
		registerJutsu("s_06_p_obito", "Truth Seeking Shield", 200, "iceeramen:so_6_p_obito", "iceeramen:truth_seeking_shield_unlock");
		registerSasukeClanMissionRewards();
		registerJutsu("sasuke_uchiha", "Amatersu Fireball", 30, "iceeramen:sasuke_uchiha", "iceeramen:amaterasu_fireball_unlock");
		registerInfernoSwordFlameControl();
		registerAmaterasuFlameControl();
		// 80 ticks, or 4 s, is the shortest nonzero cooldown in this block.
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
		registerSenjuWoodArmExtension();
		registerYamatoWoodLockingWall();
		registerYamatoWoodClonePassive();
		registerDeepForestEmergence();
		registerHashiramaWoodDragon();
		registerAburameJutsu("shino_aburame_kikaichu_sphere", "Chakra Drain Insect", 40.0, "iceeramen:kikaichu_sphere_unlock", 200, 30);
		registerAburameJutsu("shino_aburame_chakra_drain_insect", "Kikaichu Sphere", 90.0, "iceeramen:chakra_drain_insect_unlock", 400, 15);
		registerJutsu("storm_release", "Laser Circus", 20, "iceeramen:storm", "iceeramen:laser_circus_unlock");
		registerJutsu("storm_release", "Black Hunting", 30, "iceeramen:storm", "iceeramen:black_hunting_unlock");
		registerNamikazeJutsu();
		registerTsuchigumoJutsu();

		// Clan category jutsus
		registerAkimichiJutsu();
		registerSaiJutsu();
		// Entries from the clan progression classes go through the same register call as the
		// inline ones, at this point in the order. Calling requirements() here also triggers the
		// owning class's static initialization if it has not yet run.
		for (JutsuRequirement requirement : KurenaiClanProgression.requirements()) {
			register(requirement);
		}
		for (JutsuRequirement requirement : TayuyaClanProgression.requirements()) {
			register(requirement);
		}
		for (JutsuRequirement requirement : TentenClanProgression.requirements()) {
			register(requirement);
		}
		registerHyugaGentleFistJutsu();
		for (JutsuRequirement requirement : InuzukaClanProgression.requirements()) {
			register(requirement);
		}
		for (JutsuRequirement requirement : LeeClanProgression.requirements()) {
			register(requirement);
		}
		// Academy entries join the table here, after the clan classes and before the remaining
		// nature jutsus.
		for (JutsuRequirement requirement : AcademyJutsuRegistration.requirements()) {
			register(requirement);
		}

		registerJutsu("water_release", "Water Dragon", 85, "iceeramen:water_release", "iceeramen:water_dragon_unlock");
		registerJutsu("water_release", "Shark Bullet", 50, "iceeramen:water_release", "iceeramen:shark_bullet_unlock");
		registerJutsu("wind_release", "Vacuum Wave", 45, "iceeramen:wind_release", "iceeramen:vacuum_wave_unlock");
		registerJutsu("wind_release", "Breakthrough", 65, "iceeramen:wind_release", "iceeramen:breakthrough_unlock");
		registerKageClanRequirements();
		registerGate(1, 20);
		registerGate(2, 30);
		registerGate(3, 40);
		registerGate(4, 50);
		registerGate(5, 60);
		registerGate(6, 70);
		registerGate(7, 85);
		registerGate(8, 100);
		registerDojutsuBase("base_sharingan", "Sasuke Base Sharingan", "base_sharingan", "iceeramen:sasuke_uchiha", "Sasuke Uchiha clan", "iceeramen:base_sharingan_unlock", "Sasuke Base Sharingan");
		registerDojutsuBase("base_sharingan_itachi", "Itachi Base Sharingan", "base_sharingan_itachi", "iceeramen:itachi_uchiha", "Itachi Uchiha clan", "iceeramen:base_sharingan_itachi_unlock", "Itachi Base Sharingan");
		registerDojutsuBase("base_sharingan_obito", "Obito Base Sharingan", "base_sharingan_obito", "iceeramen:obito_uchiha", "Obito Uchiha clan", "iceeramen:base_sharingan_obito_unlock", "Obito Base Sharingan");
		// Unlike the other base Sharingans, this one goes through registerDojutsu with only an id,
		// a name and a third key; no clan or unlock keys are passed.
		registerDojutsu("base_sharingan_beta", "Base Sharingan", "beta_tester_base_sharingan");
		registerDojutsuBase("base_sharingan_one_eye", "One Eyed Sharingan", "one_eyed_sharingan", "iceeramen:hatake_unlock", "Hatake clan", "iceeramen:one_eye_unlock", "One Eyed Sharingan");
		// Each Mangekyo takes the clan key and the base-eye unlock of its matching
		// registerDojutsuBase call above. For example, sasuke_ms reuses iceeramen:sasuke_uchiha
		// and iceeramen:base_sharingan_unlock from the Sasuke base entry. Renaming a base unlock
		// means changing both lines.
		registerMangekyo("sasuke_ms", "Sasuke Mangekyo Sharingan", "sasuke_ms", "iceeramen:sasuke_uchiha", "Sasuke Uchiha clan", "iceeramen:base_sharingan_unlock", "Sasuke Base Sharingan", "iceeramen:sasuke_ms_unlock", "Sasuke Mangekyo Sharingan", "textures/items/sasukems.png");
		registerMangekyo("itachi_ms", "Itachi Mangekyo Sharingan", "itachi_ms", "iceeramen:itachi_uchiha", "Itachi Uchiha clan", "iceeramen:base_sharingan_itachi_unlock", "Itachi Base Sharingan", "iceeramen:itachi_ms_unlock", "Itachi Mangekyo Sharingan", "textures/items/itachims.png");
		registerMangekyo("obito_ms", "Obito Mangekyo Sharingan", "obito_ms", "iceeramen:obito_uchiha", "Obito Uchiha clan", "iceeramen:base_sharingan_obito_unlock", "Obito Base Sharingan", "iceeramen:obito_ms_unlock", "Obito Mangekyo Sharingan", "textures/items/obitoms.png");
		// This shares iceeramen:hatake_unlock and iceeramen:one_eye_unlock with the One Eyed base
		// entry. The Hatake key also gates Lightning Blade and Kamui.
		registerMangekyo("one_eyed_ms", "One Eyed Mangekyo Sharingan", "one_eyed_ms", "iceeramen:hatake_unlock", "Hatake clan", "iceeramen:one_eye_unlock", "One Eyed Sharingan", "iceeramen:one_eyed_ms_unlock", "One Eyed Mangekyo Sharingan", "textures/items/obitoms.png");
		registerEternalMangekyoSharingan();
		registerObitoBranchDojutsu();
		registerKakashiBranch();
		registerKakashiObitoCombo();
		registerDojutsu("byakugan", "Byakugan", "byakugan_item");
		registerDojutsu("tenseigan", "Tenseigan", "tensigan_item");
		registerTenseiganChakraMode();
		registerTenseiganRebirthJutsus();
		registerRinneganPath();
		registerSusanooAction();
		registerSusanooStage("susanoo_stage_1", "Susanoo Ribcage", 55, 10, 100);
		registerSusanooStage("susanoo_stage_2", "Susanoo Stage 2", 65, 20, 250);
		registerSusanooStage("susanoo_stage_3", "Susanoo Stage 3", 75, 30, 300);
		registerSusanooStage("susanoo_stage_4", "Complete Susanoo", 85, 40, 350);
		registerSusanooStage("susanoo_stage_5", "Perfect Susanoo", 95, 50, 500);
		registerSusanooWeaponSlot(3, 100, false);
		registerSusanooWeaponSlot(6, 100, false);
		registerSusanooWeaponSlot(4, 0, false);
		registerSusanooWeaponSlot(5, 0, false);
		registerTailedBeastStage("tailed_beast_stage_1", "Stage 1 Cloak", 20, 10);
		registerTailedBeastStage("tailed_beast_stage_2", "Stage 2", 30, 30);
		registerTailedBeastStage("tailed_beast_stage_3", "Stage 3 Bone Mode", 40, 50);
		registerTailedBeastStage("tailed_beast_mode", "Full Beast Form", 50, 60);
		registerTailedBeastStage("tailed_beast_chakra_mode", "Tailed Beast Chakra Mode", 60, 70);
		registerTailedBeastStage("tailed_beast_chakra_mode_2", "Tailed Beast Chakra Mode 2", 75, 100);
		registerSageMode("sage_imperfect_toad", "Imperfect Toad Sage", "iceeramen:imperfect_toad_unlock", "Imperfect Toad Unlock", "textures/items/imperfectsagemode.png");
		registerSageMode("sage_snake", "Snake Sage", "iceeramen:snake_sage_mode_unlock", "Snake Sage Unlock", "textures/items/snakesage.png");
		registerSageMode("sage_perfect_toad", "Perfect Toad Sage", "iceeramen:toad_sage_mode_unlock", "Perfect Toad Unlock", "textures/items/perfectsagemode.png");
		// Frog Kumite sets no chakra and no selected move, and is passiveOnly with a zero
		// cooldown. Visibility needs the Perfect Toad unlock; use needs that plus its own unlock.
		// It scales on strength, not chakra.
		register(JutsuRequirement.builder("sage_frog_kumite", "Frog Kumite")
				.learnSource("Perfect Toad Sage progression").unlockSource("Frog Kumite Unlock").visibilityUnlock("iceeramen:toad_sage_mode_unlock", "Perfect Toad Unlock").useUnlock("iceeramen:toad_sage_mode_unlock", "Perfect Toad Unlock").useUnlock("iceeramen:frog_kumite_unlock", "Frog Kumite Unlock")
				.category("mode").slotType("none").releaseKey("sage").iconTexture("textures/jutsu/icons/perfect_sage_frog_kumite.png")
				.cooldownTicks(0).scalingStat("strength").tier("Sage passive").passiveOnly().build());
		// Frog Call is gated on the Imperfect Toad unlock and scales on genjutsu. 480 ticks is 24
		// s.
		register(JutsuRequirement.builder("sage_art_frog_call", "Sage Art: Frog Call")
				.chakra(100).selectedMove("Sage Art: Frog Call").learnSource("Imperfect Toad Sage progression").unlockSource("Sage Art: Frog Call Unlock").visibilityUnlock("iceeramen:imperfect_toad_unlock", "Imperfect Toad Unlock").useUnlock("iceeramen:imperfect_toad_unlock", "Imperfect Toad Unlock").useUnlock("iceeramen:sage_art_frog_call_unlock", "Sage Art: Frog Call Unlock")
				.category("mode").slotType("jutsu").releaseKey("sage").iconTexture("textures/jutsu/icons/imperfect_sage_frog_call.png")
				.cooldownTicks(480).scalingStat("genjutsu").tier("Sage ability").build());
		// SummoningContractCatalog.require is evaluated while this class initializes, so the
		// "gamakichi" contract must resolve at that moment. An exception there aborts loading the
		// whole registry, not just this entry. The contract key comes from the catalog rather than
		// a literal, so renaming it there carries over. Visibility needs only the imperfect toad
		// unlock, while use lists three keys: the sage mode, the summon's own unlock and the
		// contract. The 6000-tick cooldown is 300 s, or 5 minutes, at Minecraft's 20 ticks per
		// second.
		register(JutsuRequirement.builder("sage_gamakichi_summon", "Summoning: Gamakichi")
				.chakra(150).selectedMove("Summoning: Gamakichi").learnSource("Imperfect Toad Sage progression").unlockSource("Gamakichi Summon Unlock")
				.visibilityUnlock("iceeramen:imperfect_toad_unlock", "Imperfect Toad Unlock").useUnlock("iceeramen:imperfect_toad_unlock", "Imperfect Toad Unlock")
				.useUnlock("iceeramen:sage_gamakichi_summon_unlock", "Gamakichi Summon Unlock").useUnlock(SummoningContractCatalog.require("gamakichi").unlock, "Gamakichi Summoning Contract")
				.category("mode").slotType("jutsu").releaseKey("sage").iconTexture("textures/jutsu/icons/gamakichi_summon.png")
				.cooldownTicks(6000).scalingStat("chakra").tier("Sage ability").build());
		// This is gated on iceeramen:hashirama_sage_mode_unlock, the same key the Hashirama Sage
		// mode is registered with further down. Renaming one means renaming both. The catalog
		// lookup has the same initialization rule as the Gamakichi entry.
		register(JutsuRequirement.builder("sage_wood_golem_summon", "Summoning: Wood Golem")
				.chakra(250).selectedMove("Summoning: Wood Golem").learnSource("Hashirama Sage progression").unlockSource("Wood Golem Summon Unlock")
				.visibilityUnlock("iceeramen:hashirama_sage_mode_unlock", "Hashirama Sage Unlock").useUnlock("iceeramen:hashirama_sage_mode_unlock", "Hashirama Sage Unlock")
				.useUnlock("iceeramen:sage_wood_golem_summon_unlock", "Wood Golem Summon Unlock").useUnlock(SummoningContractCatalog.require("wood_golem").unlock, "Wood Golem Summoning Contract")
				.category("mode").slotType("jutsu").releaseKey("sage").iconTexture("textures/jutsu/icons/wood_golem_summon.png")
				.cooldownTicks(6000).scalingStat("chakra").tier("Sage ability").build());
		// This uses iceeramen:toad_sage_mode_unlock, the key the Perfect Toad Sage mode and Frog
		// Kumite also use; keep them in step.
		register(JutsuRequirement.builder("sage_gamabunta_summon", "Summoning: Gamabunta")
				.chakra(250).selectedMove("Summoning: Gamabunta").learnSource("Perfect Toad Sage progression").unlockSource("Gamabunta Summon Unlock")
				.visibilityUnlock("iceeramen:toad_sage_mode_unlock", "Perfect Toad Unlock").useUnlock("iceeramen:toad_sage_mode_unlock", "Perfect Toad Unlock")
				.useUnlock("iceeramen:sage_gamabunta_summon_unlock", "Gamabunta Summon Unlock").useUnlock(SummoningContractCatalog.require("gamabunta").unlock, "Gamabunta Summoning Contract")
				.category("mode").slotType("jutsu").releaseKey("sage").iconTexture("textures/jutsu/icons/gamabunta_summon.png")
				.cooldownTicks(6000).scalingStat("chakra").tier("Sage ability").build());
		// This uses iceeramen:snake_sage_mode_unlock, the key the Snake Sage mode is registered
		// with.
		register(JutsuRequirement.builder("sage_manda_summon", "Summoning: Manda")
				.chakra(250).selectedMove("Summoning: Manda").learnSource("Snake Sage Sage progression").unlockSource("Manda Summon Unlock")
				.visibilityUnlock("iceeramen:snake_sage_mode_unlock", "Snake Sage Unlock").useUnlock("iceeramen:snake_sage_mode_unlock", "Snake Sage Unlock")
				.useUnlock("iceeramen:sage_manda_summon_unlock", "Manda Summon Unlock").useUnlock(SummoningContractCatalog.require("manda").unlock, "Manda Summoning Contract")
				.category("mode").slotType("jutsu").releaseKey("sage").iconTexture("textures/jutsu/icons/manda_summon.png")
				.cooldownTicks(6000).scalingStat("chakra").tier("Sage ability").build());
		// This is gated on iceeramen:become_the_dragon, the same key the Dragon Sage mode is
		// registered with below.
		register(JutsuRequirement.builder("sage_dragon_summon", "Summoning: Dragon")
				.chakra(250).selectedMove("Summoning: Dragon").learnSource("Dragon Sage progression").unlockSource("Dragon Summon Unlock")
				.visibilityUnlock("iceeramen:become_the_dragon", "Dragon Sage Unlock").useUnlock("iceeramen:become_the_dragon", "Dragon Sage Unlock")
				.useUnlock("iceeramen:sage_dragon_summon_unlock", "Dragon Summon Unlock").useUnlock(SummoningContractCatalog.require("dragon").unlock, "Dragon Summoning Contract")
				.category("mode").slotType("jutsu").releaseKey("sage").iconTexture("textures/jutsu/icons/dragon_sage_summon.png")
				.cooldownTicks(6000).scalingStat("chakra").tier("Sage ability").build());
		registerSageMode("sage_hashirama", "Hashirama Sage", "iceeramen:hashirama_sage_mode_unlock", "Hashirama Sage Unlock", "textures/items/hashirama.png");
		registerDormantSageMode("sage_corrupted_toad", "Corrupted Toad Sage", "iceeramen:the_corruption_of_the_toads", "Corrupted Toad Sage Unlock", "textures/items/corruptedsenjutsurelease.png");
		registerSageMode("sage_dragon", "Dragon Sage", "iceeramen:become_the_dragon", "Dragon Sage Unlock", "textures/items/dragonsenjutsurelease.png");
		registerStrongFist();
		registerNightGuy();
		// This call sits after every registration in the block, so it runs against the finished
		// table. An entry added below it would be left out of whatever it checks. Any exception it
		// throws escapes the static initializer: the class then fails with
		// ExceptionInInitializerError, and every later use of the registry throws
		// NoClassDefFoundError.
		WaterMirrorPolicyCatalog.validateComplete();
	}

}
