/*
 * Builds a fixed, ordered table of NPC jutsu definitions once, when the class is first
 * initialised, and serves lookups by id from it. The static block chains each builder's cooldown,
 * recovery, distance pair, weight, optional flags, optional predicate and action, then hands the
 * built definition to add, which rejects nulls and repeated ids. find gives null for an absent or
 * blank id, while get, require and displayName throw instead, so callers choose between the
 * lenient and the strict path. all exposes the whole table in registration order as a read-only
 * collection.
 */
package net.mcreator.iceeramen.systems.missions;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.mcreator.iceeramen.systems.jutsu.DestroyerFlameCastHelper;
import net.mcreator.iceeramen.systems.jutsu.GreatFireballCastHelper;
import net.mcreator.iceeramen.systems.jutsu.ItachiAmaterasuSystem;
import net.mcreator.iceeramen.systems.jutsu.KaguyaJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.KekkeiJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.KirinCastHelper;
import net.mcreator.iceeramen.systems.jutsu.LightningBallCastHelper;
import net.mcreator.iceeramen.systems.jutsu.MagnetJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.PhoenixFlowerCastHelper;
import net.mcreator.iceeramen.systems.jutsu.RinneganJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.SenjuJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.SharkBulletCastHelper;
import net.mcreator.iceeramen.systems.jutsu.WaterDragonCastHelper;
import net.mcreator.iceeramen.systems.jutsu.WindReleaseCastHelper;
import net.mcreator.iceeramen.systems.squad.ShinobiSquadSystem;

public final class NpcJutsuRegistry {
	/**
	 * Keyed by each definition's own id. LinkedHashMap keeps insertion order, so all() lists
	 * entries in the order the static block registers them. Only add writes to it, and only during
	 * class initialisation, so the contents stay fixed after that.
	 */
	private static final Map<String, NpcJutsuDefinition> DEFINITIONS = new LinkedHashMap<>();

	static {
		// Every entry runs through add. If any build or add call throws here, class initialisation
		// fails with ExceptionInInitializerError and later uses of the class throw
		// NoClassDefFoundError, so one bad or repeated id breaks every lookup, not just its own.
		// The two values given to range are listed smaller first in every entry below, e.g. 0.0
		// then 4.5 here. This entry is registered first, so it comes first from all().
		add(NpcJutsuDefinition.builder("melee", "Taijutsu Pressure").cooldown(35).recovery(18)
				.range(0.0, 4.5D).weight(5).action(NpcJutsuCaster::meleeStrike).build());
		// Most cast helpers take only the npc and target, so these lambdas adapt them to the
		// three-argument action shape by dropping world. Method references such as
		// NpcJutsuCaster::meleeStrike above already match that shape and need no lambda.
		add(NpcJutsuDefinition.builder("fire_phoenix_flower", "Phoenix Flower").cooldown(70)
				.recovery(28).range(5.0, 26.0D).weight(6)
				.action((world, npc, target) -> PhoenixFlowerCastHelper.castNpc(npc, target)).build());
		add(NpcJutsuDefinition.builder("fire_great_fireball", "Great Fireball").cooldown(115)
				.recovery(34).range(6.0, 28.0D).weight(4)
				.action((world, npc, target) -> GreatFireballCastHelper.castNpc(npc, target)).build());
		add(NpcJutsuDefinition.builder("fire_destroyer_flame", "Destroyer Flame").cooldown(155)
				.recovery(44).range(7.0, 30.0D).weight(3).major()
				.action((world, npc, target) -> DestroyerFlameCastHelper.castNpc(world, npc, target)).build());
		add(NpcJutsuDefinition.builder("asuma_saru_ash_pile_burning", "Ash Pile Burning")
				.cooldown(130).recovery(38).range(5.0, 25.0D).weight(3).major()
				.action(NpcProjectileJutsuLaunchers::ashPileBurning).build());
		// Itachi's Amaterasu starts through ItachiAmaterasuSystem.startNpc with recovery 100. The
		// Sasuke entry below has the same cooldown of 210 but goes through a projectile launcher
		// with recovery 48. They are separate ids and separate definitions.
		add(NpcJutsuDefinition.builder("itachi_amatersu_fireball", "Amaterasu")
				.cooldown(210).recovery(100).range(6.0, 32.0D).weight(3).major()
				.action((world, npc, target) -> ItachiAmaterasuSystem.startNpc(npc, target)).build());
		add(NpcJutsuDefinition.builder("sasuke_uchiha_amatersu_fireball", "Amaterasu Fireball")
				.cooldown(210).recovery(48).range(6.0, 30.0D).weight(3).major()
				.action(NpcProjectileJutsuLaunchers::amaterasuFireball).build());
		add(NpcJutsuDefinition.builder("water_release_shark_bullet", "Shark Bullet")
				.cooldown(80).recovery(28).range(5.0, 26.0D).weight(5)
				.action((world, npc, target) -> SharkBulletCastHelper.castNpc(npc, target)).build());
		// The helper returns a spawned object rather than a flag, so the lambda turns it into true
		// when something was spawned and false on null. Its last argument is a fresh nextInt()
		// from npc.func_70681_au(), drawn anew on each cast.
		add(NpcJutsuDefinition.builder("water_release_water_dragon", "Water Dragon")
				.cooldown(145).recovery(40).range(6.0, 30.0D).weight(3).major()
				.action((world, npc, target) -> WaterDragonCastHelper.spawnProjectileAtTarget(world, npc, target, npc.func_70681_au().nextInt()) != null).build());
		add(NpcJutsuDefinition.builder("mist_slow", "Hidden Mist Pressure").cooldown(110)
				.recovery(30).range(0.0, 18.0D).weight(3).action(NpcJutsuCaster::mistSlow).build());
		add(NpcJutsuDefinition.builder("wind_release_vacuum_wave", "Vacuum Wave").cooldown(80)
				.recovery(26).range(4.0, 28.0D).weight(5)
				.action((world, npc, target) -> WindReleaseCastHelper.castVacuumWaveNpc(npc, target)).build());
		add(NpcJutsuDefinition.builder("wind_release_breakthrough", "Breakthrough").cooldown(125)
				.recovery(34).range(4.0, 28.0D).weight(3).major()
				.action((world, npc, target) -> WindReleaseCastHelper.castBreakthroughNpc(npc, target)).build());
		add(NpcJutsuDefinition.builder("earth_release_earth_spikes", "Earth Spikes").cooldown(125)
				.recovery(28).range(3.0, 24.0D).weight(5).action(NpcModernJutsuAdapters::earthSpikes).build());
		// nonOffensiveAction() is set here and on Bone Armor, Bone Armor Curse Mark, Byakugan
		// Focus and Smoke Form further down. These are the only five entries in the table that set
		// it.
		add(NpcJutsuDefinition.builder("earth_release_rock_armor", "Rock Armor").cooldown(135)
				.recovery(26).range(0.0, 18.0D).weight(3).nonOffensiveAction()
				.action(NpcJutsuCaster::rockArmor).build());
		add(NpcJutsuDefinition.builder("lightning_release_lightning_ball", "Lightning Ball")
				.cooldown(100).recovery(30).range(0.0, 12.5D).weight(5)
				.action((world, npc, target) -> LightningBallCastHelper.castNpc(npc, target)).build());
		add(NpcJutsuDefinition.builder("lightning_release_static_force", "Static Force")
				.cooldown(100).recovery(34).range(0.0, 9.6D).weight(3).major()
				.action(NpcJutsuCaster::staticForce).build());
		add(NpcJutsuDefinition.builder("ice_needles", "Ice Needles").cooldown(95)
				.recovery(28).range(4.0, 26.0D).weight(4).action(NpcProjectileJutsuLaunchers::iceNeedles).build());
		add(NpcJutsuDefinition.builder("ice_release_ice_dragon", "Ice Dragon").cooldown(155)
				.recovery(42).range(6.0, 30.0D).weight(3).major().action(NpcProjectileJutsuLaunchers::iceDragon).build());
		add(NpcJutsuDefinition.builder("ice_shattering_ice_spear", "Shattering Ice Spear")
				.cooldown(210).recovery(52).range(4.0, 25.0D).weight(2).major()
				.action(NpcModernJutsuAdapters::shatteringIceSpear).build());
		add(NpcJutsuDefinition.builder("ice_sword", "Ice Sword")
				.cooldown(80).recovery(24).range(0.0, 5.0D).weight(5)
				.action(NpcModernJutsuAdapters::iceSword).build());
		// Five entries set a predicate: this one, the next three and Multi Shadow Clone Jutsu.
		// Each is an extra check paired with its action. With cooldown 430 and weight 1, this is
		// among the slowest and lightest entries.
		add(NpcJutsuDefinition.builder("ice_demonic_ice_mirrors", "Demonic Ice Mirrors")
				.cooldown(430).recovery(58).range(0.0, 11.5D).weight(1).major()
				.predicate(NpcModernJutsuAdapters::canDemonicIceMirrors)
				.action(NpcModernJutsuAdapters::demonicIceMirrors).build());
		add(NpcJutsuDefinition.builder("uchiha_sasuke_genjutsu", "Sharingan Genjutsu")
				.cooldown(200).recovery(36).range(0.0, 20.0D).weight(3).major()
				.predicate(NpcModernJutsuAdapters::canSasukeGenjutsu)
				.action(NpcModernJutsuAdapters::sasukeGenjutsu).build());
		add(NpcJutsuDefinition.builder("uchiha_itachi_crow_genjutsu", "Crow Genjutsu")
				.cooldown(280).recovery(22).range(0.0, 18.0D).weight(1).major()
				.predicate(NpcModernJutsuAdapters::shouldCrowGenjutsu)
				.action(NpcModernJutsuAdapters::crowGenjutsu).build());
		add(NpcJutsuDefinition.builder("itachi_shackling_stakes", "Shackling Stakes")
				.cooldown(240).recovery(28).range(6.0, 22.0D).weight(1).major()
				.predicate(NpcModernJutsuAdapters::canShacklingStakes)
				.action(NpcModernJutsuAdapters::shacklingStakes).build());
		add(NpcJutsuDefinition.builder("lava_release_scorching_stream_rock", "Scorching Stream Rock")
				.cooldown(220).recovery(52).range(7.0, 30.0D).weight(2).major()
				.action(NpcModernJutsuAdapters::scorchingStreamRock).build());
		add(NpcJutsuDefinition.builder("lava_release_quicklime_congealing", "Quicklime Congealing")
				.cooldown(240).recovery(34).range(4.0, 26.0D).weight(3).major()
				.action(NpcModernJutsuAdapters::quicklimeCongealing).build());
		add(NpcJutsuDefinition.builder("scorch_extremely_steaming_murder", "Extremely Steaming Murder")
				.cooldown(210).recovery(50).range(2.0, 8.0D).weight(3).major()
				.action(NpcModernJutsuAdapters::extremelySteamingMurder).build());
		// cooldown(520) is the largest cooldown in the table; the next largest is 430 for Demonic
		// Ice Mirrors.
		add(NpcJutsuDefinition.builder("scorch_great_steaming_blast", "Great Steaming Blast")
				.cooldown(520).recovery(70).range(6.0, 22.0D).weight(1).major()
				.action(NpcModernJutsuAdapters::greatSteamingBlast).build());
		add(NpcJutsuDefinition.builder("nara_shadow_possession", "Shadow Possession")
				.cooldown(150).recovery(34).range(3.0, 18.0D).weight(3).major()
				.action(NpcModernJutsuAdapters::shadowPossession).build());
		add(NpcJutsuDefinition.builder("nara_shadow_strangle", "Shadow Strangle")
				.cooldown(190).recovery(44).range(3.0, 18.0D).weight(2).major()
				.action(NpcModernJutsuAdapters::shadowStrangle).build());
		add(NpcJutsuDefinition.builder("shino_aburame_chakra_drain_insect", "Kikaichu Sphere")
				.cooldown(220).recovery(42).range(4.0, 25.0D).weight(3).major()
				.action(NpcModernJutsuAdapters::chakraDrainSwarm).build());
		add(NpcJutsuDefinition.builder("shino_aburame_kikaichu_sphere", "Chakra Drain Insect")
				.cooldown(165).recovery(38).range(3.0, 24.0D).weight(4).major()
				.action(NpcModernJutsuAdapters::kikaichuSphere).build());
		add(NpcJutsuDefinition.builder("iburi_smoke_form", "Smoke Form")
				.cooldown(360).recovery(28).range(0.0, 9.0D).weight(2).major().nonOffensiveAction()
				.action(NpcModernJutsuAdapters::smokeForm).build());
		add(NpcJutsuDefinition.builder("iburi_smoke_fist", "Smoke Fist")
				.cooldown(150).recovery(30).range(0.0, 5.0D).weight(4).major()
				.action(NpcModernJutsuAdapters::smokeFist).build());
		add(NpcJutsuDefinition.builder("byakugan", "Byakugan Focus").cooldown(170)
				.recovery(18).range(0.0, 18.0D).weight(2).nonOffensiveAction()
				.action(NpcJutsuCaster::byakuganFocus).build());
		add(NpcJutsuDefinition.builder("hyuga_air_palm", "Air Palm").cooldown(100)
				.recovery(42).range(3.0, 12.0D).weight(4).action(NpcModernJutsuAdapters::airPalm).build());
		// The predicate is written inline. It holds only for an npc whose template id is exactly
		// "chunin_finals_naruto", or one that ShinobiSquadSystem counts as a Naruto branch squad
		// member. The squad check runs only when the template id does not match. Calling equals on
		// the literal means a null template id gives false instead of throwing.
		add(NpcJutsuDefinition.builder("naruto_uzumaki_multi_shadow_clone", "Multi Shadow Clone Jutsu")
				.cooldown(260).recovery(28).range(0.0, 24.0D).weight(3).major()
				.predicate((world, npc, target) -> "chunin_finals_naruto".equals(npc.getTemplateId())
						|| ShinobiSquadSystem.isNarutoBranchSquadNpc(npc))
				.action(NpcModernJutsuAdapters::shadowClone).build());
		// weight(9) is the largest weight in the table; the next largest is 6, for Phoenix Flower.
		add(NpcJutsuDefinition.builder("naruto_uzumaki_rasengan", "Rasengan")
				.cooldown(125).recovery(78).range(0.0, 12.0D).weight(9).major()
				.action(NpcModernJutsuAdapters::rasengan).build());
		add(NpcJutsuDefinition.builder("red_hair_uzumaki_sealing_chains", "Uzumaki Chains")
				.cooldown(220).recovery(38).range(4.0, 12.0D).weight(3).major()
				.action(NpcModernJutsuAdapters::uzumakiChains).build());
		add(NpcJutsuDefinition.builder("rasenshuriken", "Rasenshuriken")
				.cooldown(260).recovery(46).range(8.0, 28.0D).weight(2).major()
				.action(NpcModernJutsuAdapters::rasenshuriken).build());
		add(NpcJutsuDefinition.builder("boil_steam_explosion", "Steam Explosion")
				.cooldown(96).recovery(28).range(0.0, 6.0D).weight(3)
				.action((world, npc, target) -> KekkeiJutsuCastHelper.castSteamExplosionNpc(npc, target)).build());
		add(NpcJutsuDefinition.builder("boil_skilled_mist", "Skilled Mist")
				.cooldown(208).recovery(50).range(5.0, 20.0D).weight(2).major()
				.action((world, npc, target) -> KekkeiJutsuCastHelper.castSkilledMistNpc(npc, target)).build());
		add(NpcJutsuDefinition.builder("dust_primitive_world_cube", "Detachment of the Primitive World - Cube")
				.cooldown(100).recovery(18).range(4.0, 24.0D).weight(3)
				.action((world, npc, target) -> KekkeiJutsuCastHelper.castDustCubeNpc(npc, target)).build());
		// Cylinder and drill share castDustBeamNpc and identical cooldown, recovery, range and
		// weight. Only the boolean passed to the helper differs: false for the cylinder and true
		// for the drill.
		add(NpcJutsuDefinition.builder("dust_primitive_world_cylinder", "Detachment of the Primitive World - Cylinder")
				.cooldown(420).recovery(55).range(6.0, 30.0D).weight(1).major()
				.action((world, npc, target) -> KekkeiJutsuCastHelper.castDustBeamNpc(npc, target, false)).build());
		add(NpcJutsuDefinition.builder("dust_primitive_world_drill", "Detachment of the Primitive World - Drill")
				.cooldown(420).recovery(55).range(6.0, 30.0D).weight(1).major()
				.action((world, npc, target) -> KekkeiJutsuCastHelper.castDustBeamNpc(npc, target, true)).build());
		add(NpcJutsuDefinition.builder("magnet_black_iron", "Black Iron")
				.cooldown(360).recovery(74).range(3.0, 20.0D).weight(3).major()
				.action((world, npc, target) -> MagnetJutsuCastHelper.castBlackIronNpc(npc, target)).build());
		add(NpcJutsuDefinition.builder("magnet_iron_sand_gathering_assault", "Iron Sand Gathering Assault")
				.cooldown(240).recovery(48).range(4.0, 16.0D).weight(2).major()
				.action((world, npc, target) -> MagnetJutsuCastHelper.castGatheringAssaultNpc(npc, target)).build());
		add(NpcJutsuDefinition.builder("inuzuka_fang_over_fang", "Fang Over Fang")
				.cooldown(92).recovery(28).range(0.0, 18.0D).weight(5)
				.action(NpcProjectileJutsuLaunchers::fangOverFang).build());
		add(NpcJutsuDefinition.builder("inuzuka_four_legs_technique", "Four Legs Technique")
				.cooldown(125).recovery(22).range(0.0, 12.0D).weight(3)
				.action(NpcJutsuCaster::fourLegsTechnique).build());
		add(NpcJutsuDefinition.builder("kaguya_finger_bullets", "Bone Spikes").cooldown(100)
				.recovery(28).range(5.0, 25.0D).weight(4)
				.action((world, npc, target) -> KaguyaJutsuCastHelper.castBoneSpikesAtTarget(world, npc, target)).build());
		add(NpcJutsuDefinition.builder("kaguya_bone_armor", "Bone Armor").cooldown(145)
				.recovery(24).range(0.0, 16.0D).weight(3).nonOffensiveAction()
				.action(NpcJutsuCaster::boneArmor).build());
		add(NpcJutsuDefinition.builder("kaguya_bone_armor_curse_mark", "Bone Armor Curse Mark")
				.cooldown(210).recovery(34).range(0.0, 18.0D).weight(2).major().nonOffensiveAction()
				.action(NpcJutsuCaster::boneArmorCurseMark).build());
		add(NpcJutsuDefinition.builder("sasuke_uchiha_chidori", "Chidori").cooldown(130)
				.recovery(34).range(0.0, 15.0D).weight(4).major().action(NpcJutsuCaster::chidoriDash).build());
		add(NpcJutsuDefinition.builder("sasuke_uchiha_chidori_current", "Chidori Current")
				.cooldown(180).recovery(92).range(0.0, 12.0D).weight(2).major().action(NpcProjectileJutsuLaunchers::chidoriCurrent).build());
		// recovery(210) is the largest recovery in the table; the next largest is 116, for the two
		// Chidori Spear entries.
		add(NpcJutsuDefinition.builder("sasuke_uchiha_kirin", "Kirin").cooldown(310)
				.recovery(210).range(5.0, 34.0D).weight(1).major().action((world, npc, target) -> KirinCastHelper.castNpc(world, npc, target)).build());
		add(NpcJutsuDefinition.builder("sasuke_uchiha_chidori_spear", "Chidori Spear").cooldown(145)
				.recovery(116).range(5.0, 32.0D).weight(3).major().action(NpcProjectileJutsuLaunchers::chidoriSpear).build());
		// Two ids, sasuke_uchiha_chidori_spear and chidori_spear, register the same settings and
		// the same launcher. add checks uniqueness by id only, so both entries coexist and either
		// id resolves to an equivalent definition.
		add(NpcJutsuDefinition.builder("chidori_spear", "Chidori Spear").cooldown(145)
				.recovery(116).range(5.0, 32.0D).weight(3).major().action(NpcProjectileJutsuLaunchers::chidoriSpear).build());
		add(NpcJutsuDefinition.builder("sasuke_uchiha_flame_control", "Inferno Sword").cooldown(240)
				.recovery(20).range(0.0, 18.0D).weight(1).major().action(NpcProjectileJutsuLaunchers::infernoSword).build());
		add(NpcJutsuDefinition.builder("genjutsu", "Genjutsu").cooldown(150).recovery(36)
				.range(0.0, 22.0D).weight(3).major().action(NpcJutsuCaster::genjutsu).build());
		add(NpcJutsuDefinition.builder("susanoo_pressure", "Susanoo Pressure").cooldown(220)
				.recovery(46).range(0.0, 18.0D).weight(2).major()
				.action(NpcJutsuCaster::susanooPressure).build());
		add(NpcJutsuDefinition.builder("body_flicker", "Body Flicker Strike").cooldown(95)
				.recovery(22).range(4.0, 22.0D).weight(4).action(NpcJutsuCaster::bodyFlicker).build());
		add(NpcJutsuDefinition.builder("samehada_drain", "Samehada Drain").cooldown(95)
				.recovery(28).range(0.0, 5.0D).weight(5).action(NpcJutsuCaster::samehadaDrain).build());
		add(NpcJutsuDefinition.builder("clay_release_c1_birds", "C1 Birds").cooldown(115)
				.recovery(32).range(6.0, 30.0D).weight(4).action(NpcProjectileJutsuLaunchers::c1Birds).build());
		add(NpcJutsuDefinition.builder("clay_release_c1_spiders", "C1 Spiders").cooldown(120)
				.recovery(34).range(4.0, 28.0D).weight(4).action(NpcProjectileJutsuLaunchers::c1Spiders).build());
		add(NpcJutsuDefinition.builder("clay_release_c2_dragon", "C2 Dragon").cooldown(210)
				.recovery(48).range(8.0, 34.0D).weight(2).major()
				.action(NpcProjectileJutsuLaunchers::c2Dragon).build());
		add(NpcJutsuDefinition.builder("clay_explosion", "Clay Explosion").cooldown(155)
				.recovery(42).range(5.0, 24.0D).weight(3).major()
				.action(NpcJutsuCaster::clayExplosion).build());
		add(NpcJutsuDefinition.builder("ritual_bleed", "Ritual Bleed").cooldown(135)
				.recovery(28).range(0.0, 6.0D).weight(4).major()
				.action(NpcJutsuCaster::ritualBleed).build());
		add(NpcJutsuDefinition.builder("poison_snake", "Poison Snake Strike").cooldown(110)
				.recovery(30).range(0.0, 16.0D).weight(5).action(NpcJutsuCaster::poisonSnake).build());
		add(NpcJutsuDefinition.builder("snake_bind", "Snake Bind").cooldown(150)
				.recovery(36).range(0.0, 20.0D).weight(3).major()
				.action(NpcJutsuCaster::snakeBind).build());
		add(NpcJutsuDefinition.builder("senju_wood_dragon", "Wood Dragon").cooldown(190)
				.recovery(44).range(6.0, 30.0D).weight(2).major()
				.action(NpcProjectileJutsuLaunchers::woodDragon).build());
		add(NpcJutsuDefinition.builder("wood_arm_extension", "Wood Arm Extension")
				.cooldown(200).recovery(38).range(3.0, 12.0D).weight(4).major()
				.action((world, npc, target) -> SenjuJutsuCastHelper.castWoodArmExtensionNpc(npc, target)).build());
		// The helper receives only the npc, so target is ignored. The entry still carries a
		// distance pair, and its upper value of 36.0 is the widest in the table.
		add(NpcJutsuDefinition.builder("pain_push", "Almighty Push").cooldown(400)
				.recovery(42).range(0.0, 36.0D).weight(4).major()
				.action((world, npc, target) -> RinneganJutsuCastHelper.castAlmightyPushNpc(npc)).build());
		add(NpcJutsuDefinition.builder("pain_pull", "Universal Pull").cooldown(240)
				.recovery(34).range(4.0, 28.0D).weight(4)
				.action((world, npc, target) -> RinneganJutsuCastHelper.castUniversalPullNpc(npc, target)).build());
		// Registered last, so it comes last when iterating all().
		add(NpcJutsuDefinition.builder("black_rods", "Black Rod Barrage").cooldown(95).recovery(30)
				.range(4.0, 24.0D).weight(4).action(NpcJutsuCaster::blackRods).build());
	}

	/**
	 * Private, so the class cannot be instantiated from outside. All access goes through the
	 * static methods.
	 */
	private NpcJutsuRegistry() {
	}

	/**
	 * Null and blank ids short-circuit to null before the map is touched. Only the blank check
	 * uses trim; the lookup itself uses id unchanged. So " melee" with a leading space finds
	 * nothing and also returns null.
	 */
	public static NpcJutsuDefinition find(String id) {
		return id == null || id.trim().isEmpty() ? null : DEFINITIONS.get(id);
	}

	/**
	 * Strict lookup with a fixed source label. It throws rather than returning null, as described
	 * on require.
	 */
	public static NpcJutsuDefinition get(String id) {
		return require(id, "NPC jutsu definition lookup");
	}

	/**
	 * source is used only to prefix the exception messages, so a failure names the caller's
	 * context. A null or blank id throws IllegalArgumentException. A well-formed id that is not
	 * registered throws IllegalStateException. For example, require("fireball", "Mission setup")
	 * fails with "Mission setup references unknown NPC jutsu definition fireball."
	 */
	public static NpcJutsuDefinition require(String id, String source) {
		if (id == null || id.trim().isEmpty()) {
			throw new IllegalArgumentException(source + " requires an NPC jutsu definition id.");
		}
		// Blank ids were rejected above, so a null from find here can only mean the id is not
		// registered.
		NpcJutsuDefinition definition = find(id);
		if (definition == null) {
			throw new IllegalStateException(source + " references unknown NPC jutsu definition " + id + ".");
		}
		return definition;
	}

	/**
	 * Returns a read-only view over the map's values in registration order, so callers cannot add
	 * or remove through it. The map changes only during class initialisation, so the view's
	 * contents stay fixed after that.
	 */
	public static Collection<NpcJutsuDefinition> all() {
		return Collections.unmodifiableCollection(DEFINITIONS.values());
	}

	/**
	 * Goes through get, so an unknown or blank id throws instead of yielding null or a missing
	 * name.
	 */
	public static String displayName(String id) {
		return get(id).getDisplayName();
	}

	/**
	 * Registration guard, called only from the static block. A null definition, or an id already
	 * present, throws and aborts class initialisation. The containsKey check runs before put, so
	 * an existing entry is never silently overwritten.
	 */
	private static void add(NpcJutsuDefinition definition) {
		if (definition == null) {
			throw new IllegalArgumentException("Cannot register a missing NPC jutsu definition.");
		}
		if (DEFINITIONS.containsKey(definition.getId())) {
			throw new IllegalStateException("Duplicate NPC jutsu definition " + definition.getId() + ".");
		}
		DEFINITIONS.put(definition.getId(), definition);
	}
}
