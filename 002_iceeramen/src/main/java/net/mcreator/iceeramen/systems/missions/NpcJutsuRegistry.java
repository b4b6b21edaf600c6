/*
 * Builds one fixed table of NPC jutsu definitions, keyed by string id, while the class
 * initializes, and answers lookups from it afterwards. Each entry comes from NpcJutsuDefinition's
 * builder, which takes cooldown, recovery, a distance band, a weight, optional flags, an optional
 * predicate and an action. The lambdas adapt a (world, npc, target) call onto cast helpers in
 * other systems. Every entry passes through add, which rejects null, duplicate ids, and
 * area-flagged ids unknown to JutsuAreaEffectRegistry, so a bad entry fails class initialization
 * rather than a later lookup. Once the static block finishes the map is only read, by find,
 * require, get, all, areaEffectIds and displayName, in registration order.
 */
package net.mcreator.iceeramen.systems.missions;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.mcreator.iceeramen.systems.jutsu.AkimichiJutsuSystem;
import net.mcreator.iceeramen.systems.jutsu.AmeSenbonShower;
import net.mcreator.iceeramen.systems.jutsu.AnimalKind;
import net.mcreator.iceeramen.systems.jutsu.AoCollidingWave;
import net.mcreator.iceeramen.systems.jutsu.AoHunterSenses;
import net.mcreator.iceeramen.systems.jutsu.BurrowStrikeMoves;
import net.mcreator.iceeramen.systems.jutsu.ChojuroHiramekarei;
import net.mcreator.iceeramen.systems.jutsu.DaruiBlackPanther;
import net.mcreator.iceeramen.systems.jutsu.DaruiLaserCircus;
import net.mcreator.iceeramen.systems.jutsu.DeepForestEmergenceCastHelper;
import net.mcreator.iceeramen.systems.jutsu.DestroyerFlameCastHelper;
import net.mcreator.iceeramen.systems.jutsu.DokiConductor;
import net.mcreator.iceeramen.systems.jutsu.DokiRevolt;
import net.mcreator.iceeramen.systems.jutsu.DosuEchoDrill;
import net.mcreator.iceeramen.systems.jutsu.ExplosionC1BirdsCastHelper;
import net.mcreator.iceeramen.systems.jutsu.ExplosionC1SpidersCastHelper;
import net.mcreator.iceeramen.systems.jutsu.ExplosionC2DragonCastHelper;
import net.mcreator.iceeramen.systems.jutsu.ExplosionC3CastHelper;
import net.mcreator.iceeramen.systems.jutsu.ExplosionC4CastHelper;
import net.mcreator.iceeramen.systems.jutsu.ExplosiveTagEntities;
import net.mcreator.iceeramen.systems.jutsu.FangOverFangDrill;
import net.mcreator.iceeramen.systems.jutsu.FourLegsTechnique;
import net.mcreator.iceeramen.systems.jutsu.GaaraSandCoffin;
import net.mcreator.iceeramen.systems.jutsu.GariLandmineFist;
import net.mcreator.iceeramen.systems.jutsu.GoldenWheelRebirthCastHelper;
import net.mcreator.iceeramen.systems.jutsu.GreatFireballCastHelper;
import net.mcreator.iceeramen.systems.jutsu.HanzoSalamanderVenom;
import net.mcreator.iceeramen.systems.jutsu.HeroWaterSurge;
import net.mcreator.iceeramen.systems.jutsu.HiddenMistEntities;
import net.mcreator.iceeramen.systems.jutsu.HyugaNejiMoves;
import net.mcreator.iceeramen.systems.jutsu.InuzukaSmokeBomb;
import net.mcreator.iceeramen.systems.jutsu.ItachiAmaterasuSystem;
import net.mcreator.iceeramen.systems.jutsu.JutsuAreaEffectRegistry;
import net.mcreator.iceeramen.systems.jutsu.KaguyaJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.KaguyaJutsuModeSystem;
import net.mcreator.iceeramen.systems.jutsu.KakashiCopyNpcCast;
import net.mcreator.iceeramen.systems.jutsu.KamizuruBeeStings;
import net.mcreator.iceeramen.systems.jutsu.KarenbanaPetalStorm;
import net.mcreator.iceeramen.systems.jutsu.KekkeiJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.KillerBAcrobat;
import net.mcreator.iceeramen.systems.jutsu.KinBellGenjutsu;
import net.mcreator.iceeramen.systems.jutsu.KinBellSenbon;
import net.mcreator.iceeramen.systems.jutsu.KiriWaterWhip;
import net.mcreator.iceeramen.systems.jutsu.KirinCastHelper;
import net.mcreator.iceeramen.systems.jutsu.KitsuchiSandwich;
import net.mcreator.iceeramen.systems.jutsu.KumoKenjutsu;
import net.mcreator.iceeramen.systems.jutsu.LightningBallCastHelper;
import net.mcreator.iceeramen.systems.jutsu.MagnetJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.MightGuyEighthGate;
import net.mcreator.iceeramen.systems.jutsu.MightGuyEighthGateMath;
import net.mcreator.iceeramen.systems.jutsu.MightGuyTaijutsu;
import net.mcreator.iceeramen.systems.jutsu.MightGuyTaijutsuMath;
import net.mcreator.iceeramen.systems.jutsu.MizukiFumaShuriken;
import net.mcreator.iceeramen.systems.jutsu.MoonDullingPowder;
import net.mcreator.iceeramen.systems.jutsu.MoonPetrificationGauntlet;
import net.mcreator.iceeramen.systems.jutsu.MoonStoneLevitation;
import net.mcreator.iceeramen.systems.jutsu.MuDustlessCover;
import net.mcreator.iceeramen.systems.jutsu.NamikazeNpcFlyingThunderGod;
import net.mcreator.iceeramen.systems.jutsu.NpcGenjutsuMoves;
import net.mcreator.iceeramen.systems.jutsu.NpcTailedBeastCloak;
import net.mcreator.iceeramen.systems.jutsu.PhoenixFlowerCastHelper;
import net.mcreator.iceeramen.systems.jutsu.QuickBeheadingDance;
import net.mcreator.iceeramen.systems.jutsu.RaigaLightningMoves;
import net.mcreator.iceeramen.systems.jutsu.RaikageLightningMoves;
import net.mcreator.iceeramen.systems.jutsu.RinneganJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.RinneganStoryMoves;
import net.mcreator.iceeramen.systems.jutsu.RockLeeTaijutsu;
import net.mcreator.iceeramen.systems.jutsu.RockLeeTaijutsuMath;
import net.mcreator.iceeramen.systems.jutsu.SageJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.SenjuJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.SharkBulletCastHelper;
import net.mcreator.iceeramen.systems.jutsu.SnowChakraArmour;
import net.mcreator.iceeramen.systems.jutsu.TagVestEntity;
import net.mcreator.iceeramen.systems.jutsu.TayuyaCursedSeal;
import net.mcreator.iceeramen.systems.jutsu.TayuyaFluteStrike;
import net.mcreator.iceeramen.systems.jutsu.TayuyaHideAndPlay;
import net.mcreator.iceeramen.systems.jutsu.TayuyaPhantomSoundChains;
import net.mcreator.iceeramen.systems.jutsu.TemariFanDeflection;
import net.mcreator.iceeramen.systems.jutsu.TemariFanGlide;
import net.mcreator.iceeramen.systems.jutsu.TemariRangeReading;
import net.mcreator.iceeramen.systems.jutsu.TemariSickleWeasel;
import net.mcreator.iceeramen.systems.jutsu.TenseiganRebirthJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.TentenTwinRisingDragons;
import net.mcreator.iceeramen.systems.jutsu.TentenTwinRisingDragonsMath;
import net.mcreator.iceeramen.systems.jutsu.TentenWeaponScroll;
import net.mcreator.iceeramen.systems.jutsu.TentenWeaponScrollMath;
import net.mcreator.iceeramen.systems.jutsu.TsuchigumoJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.UzumakiJutsuEntities;
import net.mcreator.iceeramen.systems.jutsu.WaterDragonCastHelper;
import net.mcreator.iceeramen.systems.jutsu.WaterPrisonEntities;
import net.mcreator.iceeramen.systems.jutsu.WhiteSnakeEntities;
import net.mcreator.iceeramen.systems.jutsu.WindReleaseCastHelper;
import net.mcreator.iceeramen.systems.jutsu.YugitoFlyingClaw;
import net.mcreator.iceeramen.systems.jutsu.YugitoMouseHairball;
import net.mcreator.iceeramen.systems.jutsu.ZakuAirwaves;
import net.mcreator.iceeramen.systems.kage.KageClanJutsuCastHelper;
import net.mcreator.iceeramen.systems.kage.KageClanRuntimeSystem;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightClones;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightRuntime;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightStoryCopies;
import net.mcreator.iceeramen.systems.missions.fight.StoryTenseiganMode;
import net.mcreator.iceeramen.systems.squad.ShinobiSquadSystem;

/**
 * Has no instances. All its state is the static DEFINITIONS map, which the static block fills
 * through the private add in the order the calls appear. Every public method is a static read of
 * that map.
 */
public final class NpcJutsuRegistry {
	/**
	 * Feeds only the hardTrap of ice_demonic_ice_mirrors. It is a compile-time constant declared
	 * above the static block, so it already holds 180 when that entry is built.
	 */
	private static final int DEMONIC_ICE_MIRRORS_NPC_COMMITMENT_TICKS = 180;

	/**
	 * LinkedHashMap keeps insertion order, which is why all() and areaEffectIds() return entries
	 * in the order of the add calls below. Only the static block writes to it. The JVM finishes
	 * class initialization before other threads can use the class, so later readers see the full
	 * map.
	 */
	private static final Map<String, NpcJutsuDefinition> DEFINITIONS =
			new LinkedHashMap<String, NpcJutsuDefinition>();

	static {
		// Each builder chain is evaluated in full before add sees the result. An exception from a
		// builder call, or from a helper used to compute an argument, aborts the static block and
		// leaves the class unusable. Method references such as NpcJutsuCaster::meleeStrike compile
		// here only because they match the same (world, npc, target) shape as the lambdas further
		// down.
		add(NpcJutsuDefinition.builder("melee", "Taijutsu Pressure")
				.cooldown(35).recovery(18).range(0.0D, 4.5D).weight(5)
				.action(NpcJutsuCaster::meleeStrike)
				.build());
		// The lambda drops world and hands only npc and target to PhoenixFlowerCastHelper.
		// Whatever castNpc returns becomes the action's result, so it must stay
		// boolean-compatible, matching the constant false actions used elsewhere in this table.
		add(NpcJutsuDefinition.builder("fire_phoenix_flower", "Phoenix Flower")
				.cooldown(70).recovery(28).range(5.0D, 26.0D).weight(6)
				.action((world, npc, target) ->
						PhoenixFlowerCastHelper.castNpc(npc, target))
				.build());
		// areaEffect() flags this id. add then requires
		// JutsuAreaEffectRegistry.isAreaEffect("fire_great_fireball") to be true before the entry
		// is stored, and areaEffectIds() will include it.
		add(NpcJutsuDefinition.builder("fire_great_fireball", "Great Fireball")
				.areaEffect().cooldown(115).recovery(34).range(6.0D, 28.0D).weight(4)
				.action((world, npc, target) ->
						GreatFireballCastHelper.castNpc(npc, target))
				.build());
		// Unlike the two fire entries above, this helper also receives world, so the lambda
		// forwards all three arguments. It is area-flagged as well, so renaming the id means
		// updating JutsuAreaEffectRegistry too.
		add(NpcJutsuDefinition.builder("fire_destroyer_flame", "Destroyer Flame")
				.areaEffect().cooldown(155).recovery(44).range(7.0D, 30.0D).weight(3)
				.major()
				.action((world, npc, target) ->
						DestroyerFlameCastHelper.castNpc(world, npc, target))
				.build());
		// The action is a method reference into NpcProjectileJutsuLaunchers. If ashPileBurning's
		// parameter list or return type changes, this static block stops compiling.
		add(NpcJutsuDefinition.builder("asuma_saru_ash_pile_burning",
				"Ash Pile Burning")
				.areaEffect().cooldown(130).recovery(38).range(5.0D, 25.0D)
				.weight(3).major()
				.action(NpcProjectileJutsuLaunchers::ashPileBurning)
				.build());
		// Recovery 100 is the longest among the fire entries registered so far (28, 34, 44, 38,
		// 100). ItachiAmaterasuSystem.startNpc receives only npc and target.
		add(NpcJutsuDefinition.builder("itachi_amatersu_fireball", "Amaterasu")
				.areaEffect().cooldown(210).recovery(100).range(6.0D, 32.0D).weight(3)
				.major()
				.action((world, npc, target) ->
						ItachiAmaterasuSystem.startNpc(npc, target))
				.build());
		// Uses the same cooldown of 210 as itachi_amatersu_fireball but a different id, recovery
		// and launcher. Only ids are checked for uniqueness, so display names may repeat across
		// entries.
		add(NpcJutsuDefinition.builder("sasuke_uchiha_amatersu_fireball",
				"Amaterasu Fireball")
				.areaEffect().cooldown(210).recovery(48).range(6.0D, 30.0D)
				.weight(3).major()
				.action(NpcProjectileJutsuLaunchers::amaterasuFireball)
				.build());
		// Uses a lambda around SharkBulletCastHelper.castNpc with npc and target only. Because it
		// is area-flagged, the id must also be known to JutsuAreaEffectRegistry.
		add(NpcJutsuDefinition.builder("water_release_shark_bullet",
				"Shark Bullet")
				.areaEffect().cooldown(80).recovery(28).range(5.0D, 26.0D).weight(5)
				.action((world, npc, target) ->
						SharkBulletCastHelper.castNpc(npc, target))
				.build());
		// Here the action's result is derived rather than passed through: spawnProjectileAtTarget
		// returns an object, and the lambda reports true exactly when that object is non-null. The
		// fourth argument is a fresh nextInt() drawn from the npc's func_70681_au() on every cast,
		// so it changes from cast to cast.
		add(NpcJutsuDefinition.builder("water_release_water_dragon",
				"Water Dragon")
				.areaEffect().cooldown(145).recovery(40).range(6.0D, 30.0D)
				.weight(3).major()
				.action((world, npc, target) -> WaterDragonCastHelper
						.spawnProjectileAtTarget(world, npc, target,
								npc.func_70681_au().nextInt()) != null)
				.build());
		// The predicate refuses a second cast while this npc already owns an active mist. That
		// check runs independently of the 620 cooldown, so lowering the cooldown alone still
		// cannot stack two mists from one npc.
		add(NpcJutsuDefinition.builder("npc_hidden_mist", "Hidden Mist Technique")
				.cooldown(620).recovery(26).range(0.0D, 20.0D)
				.weight(4).nonOffensiveAction()
				.predicate((world, npc, target) ->
						!HiddenMistEntities.ownsActiveMist(npc))
				.action((world, npc, target) ->
						HiddenMistEntities.castNpc(npc, target))
				.build());
		// Upper bound 128.0 is the widest band in the table. Whether the move fires is left
		// entirely to HiddenMistEntities.canSilentKill, which gets both npc and target.
		add(NpcJutsuDefinition.builder("npc_silent_killing", "Silent Killing")
				.cooldown(240).recovery(30).range(0.0D, 128.0D).weight(7).major()
				.predicate((world, npc, target) ->
						HiddenMistEntities.canSilentKill(npc, target))
				.action((world, npc, target) ->
						HiddenMistEntities.castSilentKillingNpc(npc, target))
				.build());
		// The tail count comes from the per-npc move parameter "tails" under this id, with default
		// 9.0. The (int) cast truncates, so a configured 4.7 becomes beastForTails(4), and the
		// default becomes beastForTails(9). The predicate rejects a second activation while the
		// cloak is active. 900 is passed to activateNpc unchanged.
		add(NpcJutsuDefinition.builder("tailed_beast_stage_1", "Nine-Tails Chakra")
				.cooldown(1500).recovery(20).range(0.0D, 24.0D).weight(6)
				.major().nonOffensiveAction()
				.predicate((world, npc, target) -> !NpcTailedBeastCloak.isActive(npc))
				.action((world, npc, target) -> NpcTailedBeastCloak.activateNpc(
						npc,
						NpcTailedBeastCloak.beastForTails((int) NpcFightRuntime
								.moveParam(npc, "tailed_beast_stage_1", "tails",
										9.0D)),
						900))
				.build());
		// The check and the cast receive the same npc and target pair, so canCopy decides about
		// exactly the target castNpc will copy from.
		add(NpcJutsuDefinition.builder("uchiha_kakashi_copy", "Sharingan Copy")
				.cooldown(600).recovery(20).range(0.0D, 24.0D).weight(6).major()
				.predicate((world, npc, target) ->
						KakashiCopyNpcCast.canCopy(npc, target))
				.action((world, npc, target) ->
						KakashiCopyNpcCast.castNpc(npc, target))
				.build());
		// The band 0.0 to 4.5 is the same as the melee entry's. The hardTrap(80) value is fixed
		// here, and WaterPrisonEntities.canCastNpc must pass before castNpc runs.
		add(NpcJutsuDefinition.builder("npc_water_prison",
				"Water Prison Technique")
				.cooldown(520).recovery(20).range(0.0D, 4.5D).weight(5).major()
				.hardTrap(80)
				.predicate((world, npc, target) ->
						WaterPrisonEntities.canCastNpc(npc, target))
				.action((world, npc, target) ->
						WaterPrisonEntities.castNpc(npc, target))
				.build());
		// The "count" parameter is read twice, in the predicate and again in the action, each time
		// with default 2.0 and the same truncating (int) cast. Both reads use the same id and key,
		// so the count that was checked matches the count spawned, unless the parameter changes
		// between the two calls. Editing one read without the other would let them disagree.
		add(NpcJutsuDefinition.builder("npc_water_clone", "Water Clone Technique")
				.cooldown(520).recovery(24).range(0.0D, 24.0D).weight(4).major()
				.nonOffensiveAction()
				.predicate((world, npc, target) ->
						NpcFightClones.canSpawnWaterClones(npc, (int) NpcFightRuntime
								.moveParam(npc, "npc_water_clone", "count", 2.0D)))
				.action((world, npc, target) -> NpcFightClones.spawnWaterClones(npc,
						target, (int) NpcFightRuntime.moveParam(npc,
								"npc_water_clone", "count", 2.0D)))
				.build());
		// hardTrap(70) is set here. NpcGenjutsuMoves supplies both the check and the cast, so the
		// two must stay consistent about which targets they accept.
		add(NpcJutsuDefinition.builder("npc_tree_binding_death",
				"Demonic Illusion: Tree Binding Death")
				.cooldown(260).recovery(34).range(0.0D, 16.0D).weight(6).major()
				.hardTrap(70)
				.predicate((world, npc, target) ->
						NpcGenjutsuMoves.canTreeBind(npc, target))
				.action((world, npc, target) ->
						NpcGenjutsuMoves.castTreeBindingDeath(npc, target))
				.build());
		// The only genjutsu entry here without major(). It still carries hardTrap(60) and is gated
		// by canFalseSurroundings.
		add(NpcJutsuDefinition.builder("npc_false_surroundings",
				"False Surroundings")
				.cooldown(200).recovery(24).range(0.0D, 20.0D).weight(4)
				.hardTrap(60)
				.predicate((world, npc, target) ->
						NpcGenjutsuMoves.canFalseSurroundings(npc, target))
				.action((world, npc, target) ->
						NpcGenjutsuMoves.castFalseSurroundings(npc, target))
				.build());
		// Its hardTrap of 200 is the largest among the NpcGenjutsuMoves entries (70, 60, 200, 40).
		// It is also area-flagged, so its id must appear in JutsuAreaEffectRegistry or class
		// initialization fails.
		add(NpcJutsuDefinition.builder("npc_temple_of_nirvana", "Temple of Nirvana")
				.areaEffect().cooldown(900).recovery(30).range(0.0D, 16.0D)
				.weight(5).major().hardTrap(200)
				.predicate((world, npc, target) ->
						NpcGenjutsuMoves.canTempleOfNirvana(npc, target))
				.action((world, npc, target) ->
						NpcGenjutsuMoves.castTempleOfNirvana(npc, target))
				.build());
		// The shortest trap of the NpcGenjutsuMoves group (40). Its upper band of 14.0 is also the
		// shortest in that group.
		add(NpcJutsuDefinition.builder("npc_hell_viewing",
				"Demonic Illusion: Hell Viewing")
				.cooldown(300).recovery(20).range(0.0D, 14.0D).weight(3).hardTrap(40)
				.predicate((world, npc, target) ->
						NpcGenjutsuMoves.canHellViewing(npc, target))
				.action((world, npc, target) ->
						NpcGenjutsuMoves.castHellViewing(npc, target))
				.build());
		// The mist servant and shadow clone entries both route through NpcFightStoryCopies with
		// npc and target, and both are flagged nonOffensiveAction and major.
		add(NpcJutsuDefinition.builder("npc_mist_servant", "Mist Servant Technique")
				.cooldown(560).recovery(24).range(0.0D, 20.0D).weight(5).major()
				.nonOffensiveAction()
				.predicate((world, npc, target) ->
						NpcFightStoryCopies.canCastMistServant(npc, target))
				.action((world, npc, target) ->
						NpcFightStoryCopies.castMistServant(npc, target))
				.build());
		add(NpcJutsuDefinition.builder("npc_shadow_clone",
				"Shadow Clone Jutsu")
				.cooldown(900).recovery(20).range(0.0D, 24.0D).weight(4).major()
				.nonOffensiveAction()
				.predicate((world, npc, target) ->
						NpcFightStoryCopies.canCastShadowClone(npc, target))
				.action((world, npc, target) ->
						NpcFightStoryCopies.castShadowClone(npc, target))
				.build());
		// Unlike the two NpcFightStoryCopies entries above, canCastBeastHumanClone takes only npc,
		// so the target plays no part in whether the cast is allowed. The cast itself still
		// receives target.
		add(NpcJutsuDefinition.builder("npc_beast_human_clone",
				"Beast Human Clone")
				.cooldown(900).recovery(20).range(0.0D, 32.0D).weight(3)
				.nonOffensiveAction()
				.predicate((world, npc, target) ->
						NpcFightStoryCopies.canCastBeastHumanClone(npc))
				.action((world, npc, target) ->
						NpcFightStoryCopies.castBeastHumanClone(npc, target))
				.build());
		// Shares the display name "Fang Over Fang" with inuzuka_fang_over_fang further down. The
		// two are separate ids with different settings and helpers.
		add(NpcJutsuDefinition.builder("npc_fang_over_fang", "Fang Over Fang")
				.cooldown(220).recovery(20).range(3.5D, 16.0D).weight(6).major()
				.predicate((world, npc, target) ->
						FangOverFangDrill.canCastNpc(npc, target))
				.action((world, npc, target) ->
						FangOverFangDrill.castNpc(npc, target))
				.build());
		// Recovery 6 is short compared with its cooldown of 320. The band starts at 3.0 rather
		// than 0.0.
		add(NpcJutsuDefinition.builder("npc_dustless_cover",
				"Dustless Bewildering Cover")
				.cooldown(320).recovery(6).range(3.0D, 28.0D).weight(4)
				.nonOffensiveAction()
				.predicate((world, npc, target) ->
						MuDustlessCover.canCastNpc(npc, target))
				.action((world, npc, target) ->
						MuDustlessCover.castNpc(npc, target))
				.build());
		add(NpcJutsuDefinition.builder("npc_smoke_bomb", "Smoke Bomb")
				.cooldown(520).recovery(18).range(4.0D, 14.0D).weight(3)
				.nonOffensiveAction()
				.predicate((world, npc, target) ->
						InuzukaSmokeBomb.canCastNpc(npc, target))
				.action((world, npc, target) ->
						InuzukaSmokeBomb.castNpc(npc, target))
				.build());
		// Both the check and the cast take only npc. The target never reaches FourLegsTechnique
		// from this entry.
		add(NpcJutsuDefinition.builder("npc_four_legs",
				"Four Legs Technique")
				.cooldown(640).recovery(16).range(0.0D, 24.0D).weight(4)
				.nonOffensiveAction()
				.predicate((world, npc, target) ->
						FourLegsTechnique.canCastNpc(npc))
				.action((world, npc, target) ->
						FourLegsTechnique.castNpc(npc))
				.build());
		// The band tops out at 3.8, close to the melee entry's 4.5. It is area-flagged, so
		// JutsuAreaEffectRegistry must also list npc_leaf_hurricane.
		add(NpcJutsuDefinition.builder("npc_leaf_hurricane",
				"Leaf Hurricane")
				.areaEffect().cooldown(110).recovery(17).range(0.0D, 3.8D)
				.weight(6)
				.predicate((world, npc, target) ->
						RockLeeTaijutsu.canLeafHurricane(npc, target))
				.action((world, npc, target) ->
						RockLeeTaijutsu.castLeafHurricane(npc, target))
				.build());
		// Cooldown 6000 matches npc_hero_water and npc_hiramekarei_release.
		add(NpcJutsuDefinition.builder("npc_weights_off",
				"Weights Off")
				.cooldown(6000).recovery(44)
				.range(0.0D, 48.0D)
				.weight(9).major().nonOffensiveAction()
				.predicate((world, npc, target) ->
						RockLeeTaijutsu.canWeightsOff(npc, target))
				.action((world, npc, target) ->
						RockLeeTaijutsu.castWeightsOff(npc, target))
				.build());
		// Recovery is computed once, during class initialization, as frontLotusGrabTick() +
		// frontLotusAirTicks() + 8. For example, if those returned 10 and 30, recovery would be
		// 48. hardTrap takes frontLotusStunTicks() separately, so changing RockLeeTaijutsuMath
		// changes both values here without editing this entry.
		add(NpcJutsuDefinition.builder("npc_front_lotus",
				"Front Lotus")
				.cooldown(400).recovery(RockLeeTaijutsuMath.frontLotusGrabTick()
						+ RockLeeTaijutsuMath.frontLotusAirTicks()
						+ 8)
				.range(1.5D, 11.0D).weight(7).major()
				.hardTrap(RockLeeTaijutsuMath.frontLotusStunTicks())
				.predicate((world, npc, target) ->
						RockLeeTaijutsu.canFrontLotus(npc, target))
				.action((world, npc, target) ->
						RockLeeTaijutsu.castFrontLotus(npc, target))
				.build());
		// Follows the same pattern as Front Lotus but starts from reverseLotusFirstStrikeTick():
		// recovery = firstStrikeTick + reverseLotusAirTicks() + 8, and hardTrap =
		// reverseLotusStunTicks(). All three values are fixed when the registry class initializes.
		add(NpcJutsuDefinition.builder("npc_reverse_lotus",
				"Reverse Lotus")
				.cooldown(1200).recovery(RockLeeTaijutsuMath.reverseLotusFirstStrikeTick()
						+ RockLeeTaijutsuMath.reverseLotusAirTicks()
						+ 8)
				.range(0.0D, 8.0D)
				.weight(9).major()
				.hardTrap(RockLeeTaijutsuMath.reverseLotusStunTicks())
				.predicate((world, npc, target) ->
						RockLeeTaijutsu.canReverseLotus(npc, target))
				.action((world, npc, target) ->
						RockLeeTaijutsu.castReverseLotus(npc, target))
				.build());
		// The action makes no call and always yields false. Only MightGuyTaijutsu.canEightGates is
		// consulted, with cooldown 20, recovery 1 and weight 1.
		add(NpcJutsuDefinition.builder("npc_eight_gates", "Eight Gates")
				.cooldown(20).recovery(1).range(0.0D, 48.0D).weight(1)
				.nonOffensiveAction()
				.predicate((world, npc, target) ->
						MightGuyTaijutsu.canEightGates(npc, target))
				.action((world, npc, target) -> false)
				.build());
		// Cooldown 72000 is the largest in the table. Recovery is 40 and the band reaches 64.0.
		add(NpcJutsuDefinition.builder("npc_eighth_gate",
				"Eight Gates Released Formation")
				.cooldown(72000).recovery(40).range(0.0D, 64.0D).weight(9)
				.major().nonOffensiveAction()
				.predicate((world, npc, target) ->
						MightGuyTaijutsu.canEighthGate(npc, target))
				.action((world, npc, target) ->
						MightGuyTaijutsu.castEighthGate(npc, target))
				.build());
		// The band starts at 7.0, so a target nearer than that falls outside the lower bound
		// passed to range.
		add(NpcJutsuDefinition.builder("npc_dynamic_entry", "Dynamic Entry")
				.cooldown(120).recovery(37).range(7.0D, 18.0D)
				.weight(7)
				.predicate((world, npc, target) ->
						MightGuyTaijutsu.canDynamicEntry(npc, target))
				.action((world, npc, target) ->
						MightGuyTaijutsu.castDynamicEntry(npc, target))
				.build());
		// Recovery = peacockLaunchTick() + peacockFinalTick() + 8, and hardTrap =
		// peacockStunTicks(). All are read once from MightGuyTaijutsuMath at class initialization,
		// so later changes to those methods' inputs do not reach this entry.
		add(NpcJutsuDefinition.builder("npc_morning_peacock", "Morning Peacock")
				.cooldown(300).recovery(MightGuyTaijutsuMath.peacockLaunchTick()
						+ MightGuyTaijutsuMath.peacockFinalTick()
						+ 8)
				.range(0.0D, 6.0D)
				.weight(9).major()
				.hardTrap(MightGuyTaijutsuMath.peacockStunTicks())
				.predicate((world, npc, target) ->
						MightGuyTaijutsu.canMorningPeacock(npc, target))
				.action((world, npc, target) ->
						MightGuyTaijutsu.castMorningPeacock(npc, target))
				.build());
		// Recovery is tigerReleaseTick() + 8 + 4, so it is always 12 more than the release tick.
		// For example, a release tick of 30 gives 42. Weight 10 ties with the highest weights
		// outside the King of Hell repair entry.
		add(NpcJutsuDefinition.builder("npc_daytime_tiger", "Daytime Tiger")
				.areaEffect().cooldown(600).recovery(MightGuyTaijutsuMath.tigerReleaseTick()
						+ 8 + 4)
				.range(4.0D, 24.0D)
				.weight(10).major()
				.predicate((world, npc, target) ->
						MightGuyTaijutsu.canDaytimeTiger(npc, target))
				.action((world, npc, target) ->
						MightGuyTaijutsu.castDaytimeTiger(npc, target))
				.build());
		// The check and the cast come from MightGuyEighthGate rather than MightGuyTaijutsu.
		// Recovery is a plain 60 instead of being derived from a math class.
		add(NpcJutsuDefinition.builder("npc_evening_elephant",
				"Evening Elephant")
				.cooldown(400).recovery(60).range(4.0D, 20.0D).weight(9).major()
				.predicate((world, npc, target) ->
						MightGuyEighthGate.canEveningElephant(npc, target))
				.action((world, npc, target) ->
						MightGuyEighthGate.castEveningElephant(npc, target))
				.build());
		// Recovery = MightGuyEighthGateMath.nightGuyTotalTicks(9) + 8. The argument 9 is fixed
		// here, so any other input would need its own entry.
		add(NpcJutsuDefinition.builder("npc_night_guy", "Night Guy")
				.cooldown(2400).recovery(MightGuyEighthGateMath.nightGuyTotalTicks(9) + 8)
				.range(4.0D, 24.0D).weight(10).major()
				.predicate((world, npc, target) ->
						MightGuyEighthGate.canNightGuy(npc, target))
				.action((world, npc, target) ->
						MightGuyEighthGate.castNightGuy(npc, target))
				.build());
		// Recovery is the scroll lifetime for argument 7, taken from TentenWeaponScrollMath at
		// class initialization.
		add(NpcJutsuDefinition.builder("npc_weapon_scroll",
				"Weapon Summoning Scroll")
				.cooldown(150).recovery(TentenWeaponScrollMath.scrollLifetime(7))
				.range(5.0D, 22.0D).weight(7)
				.predicate((world, npc, target) ->
						TentenWeaponScroll.canCastNpc(npc, target))
				.action((world, npc, target) ->
						TentenWeaponScroll.castNpc(npc, target))
				.build());
		// Recovery equals TentenTwinRisingDragonsMath.lifetime(), with no added margin, unlike the
		// Might Guy and Rock Lee entries that add 8.
		add(NpcJutsuDefinition.builder("npc_twin_rising_dragons",
				"Twin Rising Dragons")
				.cooldown(380).recovery(TentenTwinRisingDragonsMath.lifetime())
				.range(6.0D, 20.0D).weight(6)
				.predicate((world, npc, target) ->
						TentenTwinRisingDragons.canCastNpc(npc, target))
				.action((world, npc, target) ->
						TentenTwinRisingDragons.castNpc(npc, target))
				.build());
		add(NpcJutsuDefinition.builder("npc_fuma_shuriken",
				"Fuma Shuriken")
				.cooldown(130).recovery(22).range(3.0D, 18.0D).weight(6)
				.predicate((world, npc, target) ->
						MizukiFumaShuriken.canCastNpc(npc, target))
				.action((world, npc, target) ->
						MizukiFumaShuriken.castNpc(npc, target))
				.build());
		add(NpcJutsuDefinition.builder("npc_senbon_shower",
				"Ame Senbon Shower")
				.areaEffect().cooldown(220).recovery(20).range(4.0D, 18.0D)
				.weight(5)
				.predicate((world, npc, target) ->
						AmeSenbonShower.canCastNpc(npc, target))
				.action((world, npc, target) ->
						AmeSenbonShower.castNpc(npc, target))
				.build());
		// Three ExplosiveTagEntities entries follow one another here, each with its own check:
		// canThrowTags, canArmVest and canSendBees. All three are area-flagged.
		add(NpcJutsuDefinition.builder("npc_explosive_tag",
				"Explosive Tag")
				.areaEffect().cooldown(140).recovery(18).range(3.0D, 20.0D)
				.weight(5)
				.predicate((world, npc, target) ->
						ExplosiveTagEntities.canThrowTags(npc, target))
				.action((world, npc, target) ->
						ExplosiveTagEntities.castNpc(npc, target))
				.build());
		// Recovery = TagVestEntity.blastTick() + 6. canArmVest receives only npc, so the vest's
		// eligibility ignores the target, while castVestNpc still gets it.
		add(NpcJutsuDefinition.builder("npc_tag_vest",
				"Explosive Tag Vest")
				.areaEffect().cooldown(2400).recovery(TagVestEntity.blastTick() + 6)
				.range(0.0D, 64.0D).weight(9).major()
				.predicate((world, npc, target) ->
						ExplosiveTagEntities.canArmVest(npc))
				.action((world, npc, target) ->
						ExplosiveTagEntities.castVestNpc(npc, target))
				.build());
		add(NpcJutsuDefinition.builder("npc_bee_bomb",
				"Bee Bomb Technique")
				.areaEffect().cooldown(170).recovery(24).range(4.0D, 24.0D)
				.weight(6)
				.predicate((world, npc, target) ->
						ExplosiveTagEntities.canSendBees(npc, target))
				.action((world, npc, target) ->
						ExplosiveTagEntities.castBeeBombNpc(npc, target))
				.build());
		// Flagged nonOffensiveAction and major. WhiteSnakeEntities gets npc and target for both
		// the check and the cast.
		add(NpcJutsuDefinition.builder("npc_white_snakes",
				"White Snakes")
				.cooldown(560).recovery(24).range(0.0D, 20.0D).weight(4).major()
				.nonOffensiveAction()
				.predicate((world, npc, target) ->
						WhiteSnakeEntities.canCastNpc(npc, target))
				.action((world, npc, target) ->
						WhiteSnakeEntities.castNpc(npc, target))
				.build());
		// Both Raiga entries use RaigaLightningMoves. Only the Fangs entry below is area-flagged
		// and major.
		add(NpcJutsuDefinition.builder("npc_lightning_banquet",
				"Lightning Burial: Banquet of Lightning")
				.cooldown(220).recovery(26).range(5.0D, 20.0D).weight(6)
				.predicate((world, npc, target) ->
						RaigaLightningMoves.canCastBanquet(npc, target))
				.action((world, npc, target) ->
						RaigaLightningMoves.castBanquet(npc, target))
				.build());
		add(NpcJutsuDefinition.builder("npc_fangs_of_lightning",
				"Fangs of Lightning")
				.areaEffect().cooldown(300).recovery(30).range(0.0D, 22.0D)
				.weight(5).major()
				.predicate((world, npc, target) ->
						RaigaLightningMoves.canCastFangs(npc, target))
				.action((world, npc, target) ->
						RaigaLightningMoves.castFangs(npc, target))
				.build());
		// hardTrap(50), with a band of 3.0 to 14.0. BurrowStrikeMoves also backs the Tunnel Feint
		// entry next, which has no trap.
		add(NpcJutsuDefinition.builder("npc_headhunter",
				"Earth Release: Headhunter")
				.cooldown(320).recovery(16).range(3.0D, 14.0D).weight(5).major()
				.hardTrap(50)
				.predicate((world, npc, target) ->
						BurrowStrikeMoves.canCastHeadhunter(npc, target))
				.action((world, npc, target) ->
						BurrowStrikeMoves.castHeadhunter(npc, target))
				.build());
		add(NpcJutsuDefinition.builder("npc_tunnel_feint",
				"Tunnel Feint")
				.cooldown(360).recovery(16).range(3.0D, 12.0D).weight(5).major()
				.predicate((world, npc, target) ->
						BurrowStrikeMoves.canCastTunnelFeint(npc, target))
				.action((world, npc, target) ->
						BurrowStrikeMoves.castTunnelFeint(npc, target))
				.build());
		// The action is the constant false and makes no call. Only TemariFanDeflection.canCast is
		// consulted, with cooldown 12, recovery 1 and an upper band of 3.4.
		add(NpcJutsuDefinition.builder("npc_fan_deflection",
				"Open-Fan Deflection")
				.cooldown(12).recovery(1).range(0.0D, 3.4D).weight(1)
				.nonOffensiveAction()
				.predicate((world, npc, target) ->
						TemariFanDeflection.canCast(npc, target))
				.action((world, npc, target) -> false)
				.build());
		// Cooldown 20 is low for an area-flagged entry. How often it actually fires depends on
		// TemariSickleWeasel.canCast.
		add(NpcJutsuDefinition.builder("npc_sickle_weasel",
				"Wind Release: Sickle Weasel Technique")
				.areaEffect().cooldown(20).recovery(12).range(0.0D, 28.0D)
				.weight(7)
				.predicate((world, npc, target) ->
						TemariSickleWeasel.canCast(npc, target))
				.action((world, npc, target) ->
						TemariSickleWeasel.cast(npc, target))
				.build());
		add(NpcJutsuDefinition.builder("npc_fan_glide",
				"Fan Glide")
				.cooldown(200).recovery(44).range(0.0D, 28.0D).weight(6)
				.nonOffensiveAction()
				.predicate((world, npc, target) ->
						TemariFanGlide.canCast(npc, target))
				.action((world, npc, target) ->
						TemariFanGlide.cast(npc, target))
				.build());
		// Same shape as Open-Fan Deflection: the action is constant false, and only
		// TemariRangeReading.canCast runs, with band 0.0 to 48.0.
		add(NpcJutsuDefinition.builder("npc_range_reading",
				"Range Reading")
				.cooldown(20).recovery(1).range(0.0D, 48.0D).weight(1)
				.nonOffensiveAction()
				.predicate((world, npc, target) ->
						TemariRangeReading.canCast(npc, target))
				.action((world, npc, target) -> false)
				.build());
		// Calls areaEffect() after major() in the chain. add only reads isAreaEffect() on the
		// built definition, so this id must still be listed in JutsuAreaEffectRegistry.
		add(NpcJutsuDefinition.builder("npc_phantom_sound_chains",
				"Demonic Flute: Phantom Sound Chains")
				.cooldown(240).recovery(20).range(0.0D, 30.0D).weight(6).major()
				.areaEffect().hardTrap(80)
				.predicate((world, npc, target) ->
						TayuyaPhantomSoundChains.canCast(npc, target))
				.action((world, npc, target) ->
						TayuyaPhantomSoundChains.cast(npc, target))
				.build());
		add(NpcJutsuDefinition.builder("npc_bell_senbon",
				"Bell Senbon")
				.cooldown(70).recovery(13).range(7.0D, 20.0D).weight(7)
				.predicate((world, npc, target) ->
						KinBellSenbon.canCast(npc, target))
				.action((world, npc, target) ->
						KinBellSenbon.cast(npc, target))
				.build());
		add(NpcJutsuDefinition.builder("npc_bell_genjutsu",
				"Bell Genjutsu")
				.areaEffect().cooldown(320).recovery(20).range(0.0D, 12.0D).weight(6)
				.major().hardTrap(80)
				.predicate((world, npc, target) ->
						KinBellGenjutsu.canCast(npc, target))
				.action((world, npc, target) ->
						KinBellGenjutsu.cast(npc, target))
				.build());
		// The Gaara entries share GaaraSandCoffin. The coffin carries hardTrap(70) and major(),
		// while the funeral has neither but has weight 9.
		add(NpcJutsuDefinition.builder("npc_sand_coffin",
				"Sand Binding Coffin")
				.cooldown(180).recovery(14).range(4.0D, 18.0D).weight(7)
				.major().hardTrap(70)
				.predicate((world, npc, target) ->
						GaaraSandCoffin.canCast(npc, target))
				.action((world, npc, target) ->
						GaaraSandCoffin.cast(npc, target))
				.build());
		add(NpcJutsuDefinition.builder("npc_sand_waterfall_funeral",
				"Sand Waterfall Funeral")
				.cooldown(100).recovery(20).range(0.0D, 22.0D).weight(9)
				.predicate((world, npc, target) ->
						GaaraSandCoffin.canFuneral(npc, target))
				.action((world, npc, target) ->
						GaaraSandCoffin.castFuneral(npc, target))
				.build());
		// Decapitating Airwaves and its Extreme form use separate checks in ZakuAirwaves. Their
		// lower bounds differ (2.0 against 2.5).
		add(NpcJutsuDefinition.builder("npc_decapitating_airwaves",
				"Decapitating Airwaves")
				.cooldown(60).recovery(18).range(2.0D, 12.0D).weight(7)
				.predicate((world, npc, target) ->
						ZakuAirwaves.canCastAirwaves(npc, target))
				.action((world, npc, target) ->
						ZakuAirwaves.castAirwaves(npc, target))
				.build());
		add(NpcJutsuDefinition.builder("npc_extreme_decapitating_airwaves",
				"Extreme Decapitating Airwaves")
				.cooldown(400).recovery(38).range(2.5D, 12.0D).weight(6)
				.major()
				.predicate((world, npc, target) ->
						ZakuAirwaves.canCastExtreme(npc, target))
				.action((world, npc, target) ->
						ZakuAirwaves.castExtreme(npc, target))
				.build());
		add(NpcJutsuDefinition.builder("npc_resonating_echo_drill",
				"Resonating Echo Drill")
				.cooldown(160).recovery(26).range(0.0D, 5.0D).weight(7)
				.major()
				.predicate((world, npc, target) ->
						DosuEchoDrill.canCast(npc, target))
				.action((world, npc, target) ->
						DosuEchoDrill.cast(npc, target))
				.build());
		// The only Tayuya cursed-seal entry whose action calls something. canCastStance in the
		// next entry pairs with a constant false action.
		add(NpcJutsuDefinition.builder("npc_cursed_seal_release",
				"Cursed Seal Release")
				.cooldown(1200).recovery(10).range(0.0D, 64.0D).weight(1)
				.nonOffensiveAction()
				.predicate((world, npc, target) ->
						TayuyaCursedSeal.canRelease(npc, target))
				.action((world, npc, target) ->
						TayuyaCursedSeal.release(npc, target))
				.build());
		// The action makes no call and returns false. Only TayuyaCursedSeal.canCastStance runs.
		add(NpcJutsuDefinition.builder("npc_cursed_seal_resilience",
				"Cursed Seal: Horned Resilience")
				.cooldown(20).recovery(1).range(0.0D, 64.0D).weight(1)
				.nonOffensiveAction()
				.predicate((world, npc, target) ->
						TayuyaCursedSeal.canCastStance(npc, target))
				.action((world, npc, target) -> false)
				.build());
		add(NpcJutsuDefinition.builder("npc_hide_and_play",
				"Hide and Play")
				.cooldown(20).recovery(1).range(0.0D, 64.0D).weight(1)
				.nonOffensiveAction()
				.predicate((world, npc, target) ->
						TayuyaHideAndPlay.canCast(npc, target))
				.action((world, npc, target) -> false)
				.build());
		add(NpcJutsuDefinition.builder("npc_flute_strike",
				"Flute-Hand Strike")
				.cooldown(200).recovery(18).range(0.0D, 14.0D).weight(7)
				.major()
				.predicate((world, npc, target) ->
						TayuyaFluteStrike.canCast(npc, target))
				.action((world, npc, target) ->
						TayuyaFluteStrike.cast(npc, target))
				.build());
		// Recovery 64 and weight 10. DokiConductor receives npc and target for both the check and
		// the summon.
		add(NpcJutsuDefinition.builder("npc_doki_summon",
				"Summoning: Doki")
				.cooldown(300).recovery(64).range(0.0D, 64.0D).weight(10)
				.major().nonOffensiveAction()
				.predicate((world, npc, target) ->
						DokiConductor.canSummon(npc, target))
				.action((world, npc, target) ->
						DokiConductor.castSummon(npc, target))
				.build());
		// Both the predicate and the action are constant false, so neither lambda touches the npc
		// or target.
		add(NpcJutsuDefinition.builder("npc_demonic_flute",
				"Demonic Flute: Illusionary Warriors Manipulating Melody")
				.cooldown(20).recovery(1).range(0.0D, 64.0D).weight(1)
				.nonOffensiveAction()
				.predicate((world, npc, target) -> false)
				.action((world, npc, target) -> false)
				.build());
		// This entry and the two Doki entries after it have constant false predicates and actions.
		// They differ only in id, display name and cooldown (38, 29, 45).
		add(NpcJutsuDefinition.builder("npc_doki_club_slam",
				"Doki: Club Slam")
				.cooldown(38).recovery(1).range(0.0D, 22.0D).weight(1)
				.predicate((world, npc, target) -> false)
				.action((world, npc, target) -> false)
				.build());
		add(NpcJutsuDefinition.builder("npc_doki_claw_lunge",
				"Doki: Claw Lunge")
				.cooldown(29).recovery(1).range(0.0D, 22.0D).weight(1)
				.predicate((world, npc, target) -> false)
				.action((world, npc, target) -> false)
				.build());
		add(NpcJutsuDefinition.builder("npc_doki_needle_grab",
				"Doki: Needle Grab")
				.cooldown(45).recovery(1).range(0.0D, 22.0D).weight(1)
				.predicate((world, npc, target) -> false)
				.action((world, npc, target) -> false)
				.build());
		add(NpcJutsuDefinition.builder("npc_revolt_of_the_demon_world",
				"Revolt of the Demon World")
				.cooldown(300).recovery(20).range(0.0D, 28.0D).weight(6)
				.major()
				.predicate((world, npc, target) ->
						DokiRevolt.canCast(npc, target))
				.action((world, npc, target) ->
						DokiRevolt.cast(npc, target))
				.build());
		// The band starts at 6.0 and the cooldown is 1200. QuickBeheadingDance supplies both the
		// check and the cast.
		add(NpcJutsuDefinition.builder("npc_quick_beheading_dance",
				"Summoning: Quick Beheading Dance")
				.cooldown(1200).recovery(42).range(6.0D, 36.0D).weight(9)
				.major()
				.predicate((world, npc, target) ->
						QuickBeheadingDance.canCastNpc(npc, target))
				.action((world, npc, target) ->
						QuickBeheadingDance.castNpc(npc, target))
				.build());
		add(NpcJutsuDefinition.builder("npc_thousand_bee_stings",
				"Thousand Bee Stings")
				.cooldown(150).recovery(26).range(4.0D, 20.0D).weight(4)
				.predicate((world, npc, target) ->
						KamizuruBeeStings.canCast(npc, target))
				.action((world, npc, target) ->
						KamizuruBeeStings.cast(npc, target))
				.build());
		// Beeswax Clone goes through NpcFightClones.canSpawnWaxClone and spawnWaxClone. Unlike
		// npc_water_clone it reads no count parameter.
		add(NpcJutsuDefinition.builder("npc_beeswax_clone",
				"Beeswax Clone")
				.cooldown(420).recovery(18).range(0.0D, 12.0D).weight(3)
				.major().nonOffensiveAction()
				.predicate((world, npc, target) ->
						NpcFightClones.canSpawnWaxClone(npc, target))
				.action((world, npc, target) ->
						NpcFightClones.spawnWaxClone(npc, target))
				.build());
		// The action is constant false. Only SnowChakraArmour.canCast runs, within 0.0 to 4.0.
		add(NpcJutsuDefinition.builder("npc_chakra_armour",
				"Chakra Armour")
				.cooldown(20).recovery(1).range(0.0D, 4.0D).weight(1)
				.nonOffensiveAction()
				.predicate((world, npc, target) ->
						SnowChakraArmour.canCast(npc, target))
				.action((world, npc, target) -> false)
				.build());
		// hardTrap(24) is the shortest trap in the table. The band ends at 3.5.
		add(NpcJutsuDefinition.builder("npc_petrification_gauntlet",
				"Petrification Gauntlet")
				.cooldown(140).recovery(22).range(0.0D, 3.5D).weight(8)
				.major().hardTrap(24)
				.predicate((world, npc, target) ->
						MoonPetrificationGauntlet.canCast(npc, target))
				.action((world, npc, target) ->
						MoonPetrificationGauntlet.cast(npc, target))
				.build());
		add(NpcJutsuDefinition.builder("npc_stone_levitation",
				"Stone Levitation Shards")
				.cooldown(180).recovery(34).range(6.0D, 16.0D).weight(6)
				.major()
				.predicate((world, npc, target) ->
						MoonStoneLevitation.canCast(npc, target))
				.action((world, npc, target) ->
						MoonStoneLevitation.cast(npc, target))
				.build());
		add(NpcJutsuDefinition.builder("npc_dulling_powder",
				"Odourless Poison Mist")
				.cooldown(440).recovery(13).range(3.0D, 14.0D).weight(6)
				.predicate((world, npc, target) ->
						MoonDullingPowder.canCast(npc, target))
				.action((world, npc, target) ->
						MoonDullingPowder.cast(npc, target))
				.build());
		add(NpcJutsuDefinition.builder("npc_hundred_blooming_flowers",
				"Hundred Blooming Flowers")
				.cooldown(360).recovery(14).range(1.5D, 10.0D).weight(7)
				.major()
				.predicate((world, npc, target) ->
						KarenbanaPetalStorm.canCast(npc, target))
				.action((world, npc, target) ->
						KarenbanaPetalStorm.cast(npc, target))
				.build());
		// The action makes no call and returns false, leaving HanzoSalamanderVenom.canCast as the
		// only call this entry makes.
		add(NpcJutsuDefinition.builder("npc_salamander_venom",
				"Salamander Venom")
				.cooldown(120).recovery(1).range(0.0D, 4.0D).weight(1)
				.nonOffensiveAction()
				.predicate((world, npc, target) ->
						HanzoSalamanderVenom.canCast(npc, target))
				.action((world, npc, target) -> false)
				.build());
		// The action is constant false. HyugaNejiMoves.canCastRotation is the only call, with
		// cooldown 160.
		add(NpcJutsuDefinition.builder("npc_revolving_heaven",
				"Eight Trigrams Palms Revolving Heaven")
				.cooldown(160).recovery(1).range(0.0D, 4.0D).weight(1)
				.nonOffensiveAction()
				.predicate((world, npc, target) ->
						HyugaNejiMoves.canCastRotation(npc, target))
				.action((world, npc, target) -> false)
				.build());
		// Both values grow with HyugaNejiMoves.STRIKE_TICKS: recovery = 16 + STRIKE_TICKS + 6, and
		// hardTrap = 16 + STRIKE_TICKS, so recovery always exceeds the trap by exactly 6. For
		// example, STRIKE_TICKS of 64 gives recovery 86 and trap 80.
		add(NpcJutsuDefinition.builder("npc_sixty_four_palms",
				"Eight Trigrams Sixty-Four Palms")
				.cooldown(400).recovery(16 + HyugaNejiMoves.STRIKE_TICKS + 6)
				.range(0.0D, 3.6D).weight(7).major()
				.hardTrap(16 + HyugaNejiMoves.STRIKE_TICKS)
				.predicate((world, npc, target) ->
						HyugaNejiMoves.canCastPalms(npc, target))
				.action((world, npc, target) ->
						HyugaNejiMoves.castPalms(npc, target))
				.build());
		add(NpcJutsuDefinition.builder("npc_flying_thunder_god",
				"Flying Thunder God")
				.cooldown(260).recovery(18).range(4.0D, 24.0D).weight(7)
				.major()
				.predicate((world, npc, target) ->
						NamikazeNpcFlyingThunderGod.canCastNpc(npc, target))
				.action((world, npc, target) ->
						NamikazeNpcFlyingThunderGod.castNpc(npc, target))
				.build());
		// Both the check and the cast take only npc, so a target is never passed to
		// HeroWaterSurge.
		add(NpcJutsuDefinition.builder("npc_hero_water",
				"Hero Water")
				.cooldown(6000).recovery(30).range(0.0D, 48.0D).weight(8)
				.major().nonOffensiveAction()
				.predicate((world, npc, target) ->
						HeroWaterSurge.canCastNpc(npc))
				.action((world, npc, target) ->
						HeroWaterSurge.castNpc(npc))
				.build());
		add(NpcJutsuDefinition.builder("npc_mouse_hairball",
				"Mouse Hairball")
				.areaEffect().cooldown(120).recovery(22).range(6.0D, 22.0D)
				.weight(6)
				.predicate((world, npc, target) ->
						YugitoMouseHairball.canCastNpc(npc, target))
				.action((world, npc, target) ->
						YugitoMouseHairball.castNpc(npc, target))
				.build());
		add(NpcJutsuDefinition.builder("npc_flying_claw",
				"Flying Claw")
				.cooldown(110).recovery(9).range(0.0D, 9.0D).weight(7)
				.predicate((world, npc, target) ->
						YugitoFlyingClaw.canCastNpc(npc, target))
				.action((world, npc, target) ->
						YugitoFlyingClaw.castNpc(npc, target))
				.build());
		add(NpcJutsuDefinition.builder("npc_lariat",
				"Lightning Release: Lariat")
				.cooldown(180).recovery(14).range(5.0D, 16.0D).weight(7)
				.major()
				.predicate((world, npc, target) ->
						RaikageLightningMoves.canLariat(npc, target))
				.action((world, npc, target) ->
						RaikageLightningMoves.castLariat(npc, target))
				.build());
		add(NpcJutsuDefinition.builder("npc_lightning_oppression_horizontal",
				"Lightning Oppression Horizontal")
				.cooldown(70).recovery(16).range(0.0D, 3.6D).weight(8)
				.predicate((world, npc, target) ->
						RaikageLightningMoves.canChop(npc, target))
				.action((world, npc, target) ->
						RaikageLightningMoves.castChop(npc, target))
				.build());
		// extendedDenial(20) is set alongside cooldown 150 and recovery 12. The band 0.0 to 3.4
		// matches Open-Fan Deflection's.
		add(NpcJutsuDefinition.builder("npc_acrobat",
				"Acrobat (Seven-Sword Dance)")
				.cooldown(150).recovery(12).range(0.0D, 3.4D).weight(8)
				.extendedDenial(20)
				.predicate((world, npc, target) ->
						KillerBAcrobat.canCastNpc(npc, target))
				.action((world, npc, target) ->
						KillerBAcrobat.castNpc(npc, target))
				.build());
		add(NpcJutsuDefinition.builder("npc_landmine_fist",
				"Explosion Release: Landmine Fist")
				.cooldown(150).recovery(20).range(1.2D, 6.5D).weight(8).major()
				.predicate((world, npc, target) ->
						GariLandmineFist.canCast(npc, target))
				.action((world, npc, target) ->
						GariLandmineFist.cast(npc, target))
				.build());
		// Cooldown 2400, weight 9 and extendedDenial(20). Being area-flagged, its id must be known
		// to JutsuAreaEffectRegistry.
		add(NpcJutsuDefinition.builder("npc_sandwich_technique",
				"Earth Release: Sandwich Technique")
				.areaEffect().cooldown(2400).recovery(36).range(3.0D, 18.0D)
				.weight(9).major().extendedDenial(20)
				.predicate((world, npc, target) ->
						KitsuchiSandwich.canCastNpc(npc, target))
				.action((world, npc, target) ->
						KitsuchiSandwich.castNpc(npc, target))
				.build());
		// Three ChojuroHiramekarei entries follow. Only this release takes npc alone; the hammer
		// and greatsword checks also receive target.
		add(NpcJutsuDefinition.builder("npc_hiramekarei_release",
				"Hiramekarei Unleashing")
				.cooldown(6000).recovery(20).range(0.0D, 48.0D).weight(8)
				.major().nonOffensiveAction()
				.predicate((world, npc, target) ->
						ChojuroHiramekarei.canRelease(npc))
				.action((world, npc, target) ->
						ChojuroHiramekarei.castRelease(npc))
				.build());
		add(NpcJutsuDefinition.builder("npc_hiramekarei_hammer",
				"Hiramekarei: Chakra Hammer")
				.cooldown(200).recovery(24).range(0.0D, 3.8D).weight(7).major()
				.predicate((world, npc, target) ->
						ChojuroHiramekarei.canHammer(npc, target))
				.action((world, npc, target) ->
						ChojuroHiramekarei.castHammer(npc, target))
				.build());
		add(NpcJutsuDefinition.builder("npc_hiramekarei_greatsword",
				"Hiramekarei: Chakra Greatsword")
				.cooldown(140).recovery(16).range(0.0D, 6.0D).weight(5)
				.predicate((world, npc, target) ->
						ChojuroHiramekarei.canGreatsword(npc, target))
				.action((world, npc, target) ->
						ChojuroHiramekarei.castGreatsword(npc, target))
				.build());
		// extendedDenial(60), with a band of 3.0 to 9.0.
		add(NpcJutsuDefinition.builder("npc_water_whip",
				"Water Release: Water Whip")
				.cooldown(160).recovery(13).range(3.0D, 9.0D).weight(6)
				.extendedDenial(60)
				.predicate((world, npc, target) ->
						KiriWaterWhip.canCastNpc(npc, target))
				.action((world, npc, target) ->
						KiriWaterWhip.castNpc(npc, target))
				.build());
		// The action is constant false. AoHunterSenses.canCast is the only call, with cooldown 18.
		add(NpcJutsuDefinition.builder("npc_byakugan_sight",
				"Byakugan Sight")
				.cooldown(18).recovery(1).range(0.0D, 20.0D).weight(1)
				.nonOffensiveAction()
				.predicate((world, npc, target) ->
						AoHunterSenses.canCast(npc, target))
				.action((world, npc, target) -> false)
				.build());
		add(NpcJutsuDefinition.builder("npc_water_colliding_wave",
				"Water Release: Water Colliding Wave")
				.cooldown(460).recovery(34).range(0.0D, 11.0D).weight(6).major()
				.predicate((world, npc, target) ->
						AoCollidingWave.canCast(npc, target))
				.action((world, npc, target) ->
						AoCollidingWave.cast(npc, target))
				.build());
		add(NpcJutsuDefinition.builder("npc_front_beheading",
				"Cloud-Style Front Beheading")
				.cooldown(130).recovery(16).range(0.0D, 3.6D).weight(6)
				.predicate((world, npc, target) ->
						KumoKenjutsu.canBehead(npc, target))
				.action((world, npc, target) ->
						KumoKenjutsu.castBeheading(npc, target))
				.build());
		// The counter is flagged nonOffensiveAction, while the beheading entry above it is not.
		// KumoKenjutsu backs both.
		add(NpcJutsuDefinition.builder("npc_tanto_counter",
				"Tanto Counter")
				.cooldown(160).recovery(16).range(0.0D, 4.0D).weight(4)
				.nonOffensiveAction()
				.predicate((world, npc, target) ->
						KumoKenjutsu.canCounter(npc, target))
				.action((world, npc, target) ->
						KumoKenjutsu.castCounter(npc, target))
				.build());
		add(NpcJutsuDefinition.builder("npc_black_panther",
				"Lightning Release: Black Panther")
				.cooldown(200).recovery(18).range(4.0D, 18.0D).weight(8).major()
				.predicate((world, npc, target) ->
						DaruiBlackPanther.canCastNpc(npc, target))
				.action((world, npc, target) ->
						DaruiBlackPanther.castNpc(npc, target))
				.build());
		add(NpcJutsuDefinition.builder("npc_laser_circus",
				"Storm Release: Laser Circus")
				.cooldown(260).recovery(24).range(6.0D, 22.0D).weight(7).major()
				.predicate((world, npc, target) ->
						DaruiLaserCircus.canCastNpc(npc, target))
				.action((world, npc, target) ->
						DaruiLaserCircus.castNpc(npc, target))
				.build());
		// From here the entries mostly use method references into NpcJutsuCaster,
		// NpcProjectileJutsuLaunchers and NpcModernJutsuAdapters, and many have no predicate.
		add(NpcJutsuDefinition.builder("mist_slow", "Hidden Mist Pressure")
				.areaEffect().cooldown(110).recovery(30).range(0.0D, 18.0D).weight(3)
				.action(NpcJutsuCaster::mistSlow)
				.build());
		add(NpcJutsuDefinition.builder("wind_release_vacuum_wave", "Vacuum Wave")
				.areaEffect().cooldown(80).recovery(26).range(4.0D, 28.0D).weight(5)
				.action((world, npc, target) ->
						WindReleaseCastHelper.castVacuumWaveNpc(npc, target))
				.build());
		add(NpcJutsuDefinition.builder("wind_release_breakthrough", "Breakthrough")
				.areaEffect().cooldown(125).recovery(34).range(4.0D, 28.0D).weight(3)
				.major()
				.action((world, npc, target) ->
						WindReleaseCastHelper.castBreakthroughNpc(npc, target))
				.build());
		add(NpcJutsuDefinition.builder("earth_release_earth_spikes", "Earth Spikes")
				.areaEffect().cooldown(125).recovery(28).range(3.0D, 24.0D).weight(5)
				.action(NpcModernJutsuAdapters::earthSpikes)
				.build());
		// The predicate blocks a second activation while the npc's lightning mode is active. 400
		// is passed to activateLightningChakraModeNpc as is.
		add(NpcJutsuDefinition.builder("kage_lightning_chakra_mode", "Lightning Chakra Mode")
				.cooldown(700).recovery(18).range(0.0D, 24.0D).weight(4)
				.nonOffensiveAction()
				.predicate((world, npc, target) ->
						!KageClanRuntimeSystem.isNpcLightningModeActive(npc))
				.action((world, npc, target) ->
						KageClanRuntimeSystem.activateLightningChakraModeNpc(npc, 400))
				.build());
		add(NpcJutsuDefinition.builder("kage_earth_release_boulder_jutsu", "Earth Release: Boulder Jutsu")
				.cooldown(160).recovery(24).range(0.0D, 8.0D).weight(3)
				.action((world, npc, target) ->
						KageClanJutsuCastHelper.castBoulderJutsuNpc(npc, target))
				.build());
		add(NpcJutsuDefinition.builder("earth_release_rock_armor", "Rock Armor")
				.cooldown(135).recovery(26).range(0.0D, 18.0D).weight(3)
				.nonOffensiveAction()
				.action(NpcJutsuCaster::rockArmor)
				.build());
		add(NpcJutsuDefinition.builder("lightning_release_lightning_ball", "Lightning Ball")
				.areaEffect().cooldown(100).recovery(30).range(0.0D, 12.5D).weight(5)
				.action((world, npc, target) ->
						LightningBallCastHelper.castNpc(npc, target))
				.build());
		add(NpcJutsuDefinition.builder("lightning_release_static_force", "Static Force")
				.areaEffect().cooldown(100).recovery(34).range(0.0D, 9.6D).weight(3)
				.major()
				.action(NpcJutsuCaster::staticForce)
				.build());
		// Not area-flagged, unlike the two ice entries that follow it.
		add(NpcJutsuDefinition.builder("ice_needles", "Ice Needles")
				.cooldown(95).recovery(28).range(4.0D, 26.0D).weight(4)
				.action(NpcProjectileJutsuLaunchers::iceNeedles)
				.build());
		add(NpcJutsuDefinition.builder("ice_release_ice_dragon", "Ice Dragon")
				.areaEffect().cooldown(155).recovery(42).range(6.0D, 30.0D).weight(3).major()
				.action(NpcProjectileJutsuLaunchers::iceDragon)
				.build());
		// extendedDenial(160), with weight 2.
		add(NpcJutsuDefinition.builder("ice_shattering_ice_spear", "Shattering Ice Spear")
				.areaEffect().cooldown(210).recovery(52).range(4.0D, 25.0D).weight(2).major()
				.extendedDenial(160)
				.action(NpcModernJutsuAdapters::shatteringIceSpear)
				.build());
		add(NpcJutsuDefinition.builder("ice_sword", "Ice Sword")
				.cooldown(900).recovery(24).range(0.0D, 18.0D).weight(5)
				.nonOffensiveAction()
				.action(NpcModernJutsuAdapters::iceSword)
				.build());
		// hardTrap comes from DEMONIC_ICE_MIRRORS_NPC_COMMITMENT_TICKS, which is 180. The
		// predicate and the action are both NpcModernJutsuAdapters method references taking
		// (world, npc, target).
		add(NpcJutsuDefinition.builder("ice_demonic_ice_mirrors", "Demonic Ice Mirrors")
				.areaEffect().cooldown(430).recovery(58).range(0.0D, 11.5D).weight(1).major()
				.hardTrap(DEMONIC_ICE_MIRRORS_NPC_COMMITMENT_TICKS)
				.predicate(NpcModernJutsuAdapters::canDemonicIceMirrors)
				.action(NpcModernJutsuAdapters::demonicIceMirrors)
				.build());
		add(NpcJutsuDefinition.builder("uchiha_sasuke_genjutsu", "Sharingan Genjutsu")
				.cooldown(400).recovery(36).range(0.0D, 20.0D).weight(3).major()
				.predicate(NpcModernJutsuAdapters::canSasukeGenjutsu)
				.action(NpcModernJutsuAdapters::sasukeGenjutsu)
				.build());
		// The predicate reference is shouldCrowGenjutsu rather than a can-prefixed name. It is
		// still used only as the boolean check.
		add(NpcJutsuDefinition.builder("uchiha_itachi_crow_genjutsu", "Crow Genjutsu")
				.cooldown(280).recovery(22).range(0.0D, 18.0D).weight(1).major()
				.predicate(NpcModernJutsuAdapters::shouldCrowGenjutsu)
				.action(NpcModernJutsuAdapters::crowGenjutsu)
				.build());
		add(NpcJutsuDefinition.builder("itachi_shackling_stakes", "Shackling Stakes")
				.areaEffect().cooldown(240).recovery(28).range(6.0D, 22.0D).weight(1).major()
				.predicate(NpcModernJutsuAdapters::canShacklingStakes)
				.action(NpcModernJutsuAdapters::shacklingStakes)
				.build());
		// Both references come from NpcSusanooCombatActions, not from the adapter classes used by
		// its neighbours.
		add(NpcJutsuDefinition.builder("susanoo_weapon_stage_4", "Susanoo Sword Cleave")
				.areaEffect().cooldown(165).recovery(44).range(0.0D, 13.5D).weight(5).major()
				.predicate(NpcSusanooCombatActions::canMadaraSwordCleave)
				.action(NpcSusanooCombatActions::madaraSwordCleave)
				.build());
		add(NpcJutsuDefinition.builder("lava_release_scorching_stream_rock", "Scorching Stream Rock")
				.areaEffect().cooldown(220).recovery(52).range(7.0D, 30.0D).weight(2).major()
				.action(NpcModernJutsuAdapters::scorchingStreamRock)
				.build());
		add(NpcJutsuDefinition.builder("lava_release_quicklime_congealing", "Quicklime Congealing")
				.areaEffect().cooldown(240).recovery(34).range(4.0D, 26.0D).weight(3).major()
				.action(NpcModernJutsuAdapters::quicklimeCongealing)
				.build());
		add(NpcJutsuDefinition.builder("scorch_extremely_steaming_murder", "Extremely Steaming Murder")
				.areaEffect().cooldown(210).recovery(50).range(2.0D, 8.0D).weight(3).major()
				.action(NpcModernJutsuAdapters::extremelySteamingMurder)
				.build());
		add(NpcJutsuDefinition.builder("scorch_great_steaming_blast", "Great Steaming Blast")
				.areaEffect().cooldown(520).recovery(70).range(6.0D, 22.0D).weight(1).major()
				.action(NpcModernJutsuAdapters::greatSteamingBlast)
				.build());
		// The two Nara entries are area-flagged and carry hard traps of 70 and 60. Neither has a
		// predicate.
		add(NpcJutsuDefinition.builder("nara_shadow_possession", "Shadow Possession")
				.areaEffect().cooldown(150).recovery(34).range(3.0D, 18.0D).weight(3).major()
				.hardTrap(70)
				.action(NpcModernJutsuAdapters::shadowPossession)
				.build());
		add(NpcJutsuDefinition.builder("nara_shadow_strangle", "Shadow Strangle")
				.areaEffect().cooldown(190).recovery(44).range(3.0D, 18.0D).weight(2).major()
				.hardTrap(60)
				.action(NpcModernJutsuAdapters::shadowStrangle)
				.build());
		add(NpcJutsuDefinition.builder("shino_aburame_chakra_drain_insect", "Kikaichu Sphere")
				.areaEffect().cooldown(220).recovery(42).range(4.0D, 25.0D).weight(3).major()
				.action(NpcModernJutsuAdapters::chakraDrainSwarm)
				.build());
		add(NpcJutsuDefinition.builder("shino_aburame_kikaichu_sphere", "Chakra Drain Insect")
				.areaEffect().cooldown(165).recovery(38).range(3.0D, 24.0D).weight(4).major()
				.action(NpcModernJutsuAdapters::kikaichuSphere)
				.build());
		// The only Iburi entry flagged nonOffensiveAction. Smoke Fist next to it is not.
		add(NpcJutsuDefinition.builder("iburi_smoke_form", "Smoke Form")
				.cooldown(360).recovery(28).range(0.0D, 9.0D).weight(2).major()
				.nonOffensiveAction()
				.action(NpcModernJutsuAdapters::smokeForm)
				.build());
		add(NpcJutsuDefinition.builder("iburi_smoke_fist", "Smoke Fist")
				.cooldown(150).recovery(30).range(0.0D, 5.0D).weight(4).major()
				.action(NpcModernJutsuAdapters::smokeFist)
				.build());
		add(NpcJutsuDefinition.builder("byakugan", "Byakugan Focus")
				.cooldown(170).recovery(18).range(0.0D, 18.0D).weight(2)
				.nonOffensiveAction()
				.action(NpcJutsuCaster::byakuganFocus)
				.build());
		add(NpcJutsuDefinition.builder("hyuga_air_palm", "Air Palm")
				.areaEffect().cooldown(100).recovery(42).range(3.0D, 12.0D).weight(4)
				.action(NpcModernJutsuAdapters::airPalm)
				.build());
		// The predicate passes if any one of three conditions holds: the npc's template id equals
		// "chunin_finals_naruto", ShinobiSquadSystem counts it as a Naruto-branch squad npc, or
		// the move flag "enabled" is set under this id. The literal comes first in the equals
		// call, so a null template id yields false instead of throwing.
		add(NpcJutsuDefinition.builder("naruto_uzumaki_multi_shadow_clone", "Multi Shadow Clone Jutsu")
				.cooldown(260).recovery(28).range(0.0D, 24.0D).weight(3).major()
				.predicate((world, npc, target) -> "chunin_finals_naruto"
						.equals(npc.getTemplateId())
						|| ShinobiSquadSystem.isNarutoBranchSquadNpc(npc)
						|| NpcFightRuntime.moveFlag(npc,
						"naruto_uzumaki_multi_shadow_clone", "enabled"))
				.action(NpcModernJutsuAdapters::shadowClone)
				.build());
		// Recovery 78 and weight 9. It has no predicate.
		add(NpcJutsuDefinition.builder("naruto_uzumaki_rasengan", "Rasengan")
				.cooldown(125).recovery(78).range(0.0D, 12.0D).weight(9).major()
				.action(NpcModernJutsuAdapters::rasengan)
				.build());
		// The check comes from UzumakiJutsuEntities.canConfigureNpcChains, while the cast is
		// NpcModernJutsuAdapters::uzumakiChains.
		add(NpcJutsuDefinition.builder("red_hair_uzumaki_sealing_chains", "Uzumaki Chains")
				.cooldown(220).recovery(38).range(4.0D, 30.0D).weight(3).major()
				.predicate((world, npc, target) ->
						UzumakiJutsuEntities.canConfigureNpcChains(npc, target))
				.action(NpcModernJutsuAdapters::uzumakiChains)
				.build());
		add(NpcJutsuDefinition.builder("rasenshuriken", "Rasenshuriken")
				.areaEffect().cooldown(260).recovery(46).range(8.0D, 28.0D).weight(2).major()
				.action(NpcModernJutsuAdapters::rasenshuriken)
				.build());
		add(NpcJutsuDefinition.builder("boil_steam_explosion", "Steam Explosion")
				.areaEffect().cooldown(96).recovery(28).range(0.0D, 6.0D).weight(3)
				.action((world, npc, target) ->
						KekkeiJutsuCastHelper.castSteamExplosionNpc(npc, target))
				.build());
		add(NpcJutsuDefinition.builder("boil_skilled_mist", "Skilled Mist")
				.areaEffect().cooldown(208).recovery(50).range(5.0D, 17.0D).weight(2).major()
				.action((world, npc, target) ->
						KekkeiJutsuCastHelper.castSkilledMistNpc(npc, target))
				.build());
		// The three Dust entries share KekkeiJutsuCastHelper. The cube uses its own method with
		// cooldown 100, while cylinder and drill share castDustBeamNpc.
		add(NpcJutsuDefinition.builder("dust_primitive_world_cube",
				"Detachment of the Primitive World - Cube")
				.areaEffect().cooldown(100).recovery(18).range(4.0D, 24.0D).weight(3)
				.action((world, npc, target) ->
						KekkeiJutsuCastHelper.castDustCubeNpc(npc, target))
				.build());
		// Cylinder and drill have identical settings and call the same method. Only the boolean
		// differs: false here, true in the drill entry.
		add(NpcJutsuDefinition.builder("dust_primitive_world_cylinder",
				"Detachment of the Primitive World - Cylinder")
				.areaEffect().cooldown(420).recovery(55).range(6.0D, 30.0D).weight(1).major()
				.action((world, npc, target) ->
						KekkeiJutsuCastHelper.castDustBeamNpc(npc, target, false))
				.build());
		add(NpcJutsuDefinition.builder("dust_primitive_world_drill",
				"Detachment of the Primitive World - Drill")
				.areaEffect().cooldown(420).recovery(55).range(6.0D, 30.0D).weight(1).major()
				.action((world, npc, target) ->
						KekkeiJutsuCastHelper.castDustBeamNpc(npc, target, true))
				.build());
		// Both the predicate and the action take only npc. extendedDenial(120) equals the recovery
		// of 120.
		add(NpcJutsuDefinition.builder("sage_art_frog_call", "Sage Art: Frog Call")
				.cooldown(240).recovery(120).range(0.0D, 12.0D).weight(2).major().areaEffect()
				.extendedDenial(120)
				.predicate((world, npc, target) ->
						SageJutsuCastHelper.canStartFrogCall(npc))
				.action((world, npc, target) ->
						SageJutsuCastHelper.castFrogCallNpc(npc))
				.build());
		// The two Rebirth entries share TenseiganRebirthJutsuCastHelper, while Golden Wheel uses
		// its own helper.
		add(NpcJutsuDefinition.builder("tenseigan_rebirth_barrage", "Rebirth Barrage")
				.areaEffect().cooldown(100).recovery(50).range(4.0D, 32.0D).weight(3).major()
				.action((world, npc, target) ->
						TenseiganRebirthJutsuCastHelper.castRebirthBarrageNpc(npc, target))
				.build());
		add(NpcJutsuDefinition.builder("tenseigan_silver_wheel_rebirth", "Silver Wheel Rebirth")
				.areaEffect().cooldown(100).recovery(50).range(3.0D, 24.0D).weight(2).major()
				.action((world, npc, target) ->
						TenseiganRebirthJutsuCastHelper.castSilverWheelRebirthNpc(npc, target))
				.build());
		add(NpcJutsuDefinition.builder("tenseigan_golden_wheel_rebirth", "Golden Wheel Rebirth")
				.areaEffect().cooldown(400).recovery(55).range(6.0D, 30.0D).weight(1).major()
				.action((world, npc, target) ->
						GoldenWheelRebirthCastHelper.castGoldenWheelRebirthNpc(npc, target))
				.build());
		// StoryTenseiganMode handles both the check and the activation with npc only. The band
		// reaches 64.0.
		add(NpcJutsuDefinition.builder("tenseigan_chakra_mode", "Tenseigan Chakra Mode")
				.cooldown(200).recovery(10).range(0.0D, 64.0D).weight(6)
				.nonOffensiveAction()
				.predicate((world, npc, target) ->
						StoryTenseiganMode.canActivate(npc))
				.action((world, npc, target) ->
						StoryTenseiganMode.activate(npc))
				.build());
		add(NpcJutsuDefinition.builder("tsuchigumo_fury", "Fury Seal")
				.cooldown(40).recovery(12).range(0.0D, 24.0D).weight(2)
				.nonOffensiveAction()
				.action((world, npc, target) ->
						TsuchigumoJutsuCastHelper.castFuryNpc(npc))
				.build());
		add(NpcJutsuDefinition.builder("tsuchigumo_creation_of_heaven_and_earth",
				"Creation of Heaven and Earth")
				.areaEffect().cooldown(600).recovery(36).range(0.0D, 24.0D)
				.weight(1).major()
				.action(TsuchigumoJutsuCastHelper::castCreationNpc)
				.build());
		// The cooldown is AkimichiJutsuSystem.getModeCooldownTicks(3), read at class
		// initialization, and the action activates mode 3. Both use the same literal 3, so
		// changing the mode means changing both.
		add(NpcJutsuDefinition.builder("akimichi_multi_size_technique",
				"Multi Size Technique")
				.cooldown(AkimichiJutsuSystem.getModeCooldownTicks(3)).recovery(24)
				.range(0.0D, 18.0D).weight(2).major().nonOffensiveAction()
				.action((world, npc, target) ->
						AkimichiJutsuSystem.activateMultiSizeForNpc(npc, 3))
				.build());
		// Calls areaEffect() after major(). Its action receives only npc.
		add(NpcJutsuDefinition.builder("akimichi_human_boulder", "Human Boulder")
				.cooldown(460).recovery(48).range(0.0D, 18.0D).weight(4)
				.major().areaEffect()
				.action((world, npc, target) ->
						AkimichiJutsuSystem.startHumanBoulderForNpc(npc))
				.build());
		add(NpcJutsuDefinition.builder("magnet_black_iron", "Black Iron")
				.areaEffect().cooldown(360).recovery(74).range(3.0D, 20.0D).weight(3)
				.major()
				.action((world, npc, target) ->
						MagnetJutsuCastHelper.castBlackIronNpc(npc, target))
				.build());
		add(NpcJutsuDefinition.builder("magnet_iron_sand_gathering_assault",
				"Iron Sand Gathering Assault")
				.areaEffect().cooldown(380).recovery(48).range(4.0D, 16.0D).weight(2)
				.major()
				.action((world, npc, target) ->
						MagnetJutsuCastHelper.castGatheringAssaultNpc(npc, target))
				.build());
		// The five explosion helpers each receive world, npc and target. The cooldown reaches 1200
		// for C3.
		add(NpcJutsuDefinition.builder("explosion_c1_spiders",
				"C1: Clay Spiders")
				.areaEffect().cooldown(140).recovery(24).range(3.0D, 22.0D).weight(5)
				.action((world, npc, target) ->
						ExplosionC1SpidersCastHelper.castNpc(world, npc, target))
				.build());
		add(NpcJutsuDefinition.builder("explosion_c1_birds",
				"C1: Clay Birds")
				.areaEffect().cooldown(150).recovery(26).range(5.0D, 30.0D).weight(5)
				.action((world, npc, target) ->
						ExplosionC1BirdsCastHelper.castNpc(world, npc, target))
				.build());
		add(NpcJutsuDefinition.builder("explosion_c2_dragon",
				"C2: Clay Dragon")
				.areaEffect().cooldown(240).recovery(36).range(8.0D, 40.0D).weight(3)
				.major()
				.action((world, npc, target) ->
						ExplosionC2DragonCastHelper.castNpc(world, npc, target))
				.build());
		add(NpcJutsuDefinition.builder("explosion_c3", "C3")
				.areaEffect().cooldown(1200).recovery(40).range(8.0D, 40.0D).weight(2)
				.major()
				.action((world, npc, target) ->
						ExplosionC3CastHelper.castNpc(world, npc, target))
				.build());
		add(NpcJutsuDefinition.builder("explosion_c4_karura",
				"C4: Karura")
				.areaEffect().cooldown(600).recovery(40).range(8.0D, 30.0D).weight(1)
				.major()
				.action((world, npc, target) ->
						ExplosionC4CastHelper.castNpc(world, npc, target))
				.build());
		// Shares the display name "Fang Over Fang" with npc_fang_over_fang but uses a separate id,
		// an area flag and a launcher method reference.
		add(NpcJutsuDefinition.builder("inuzuka_fang_over_fang", "Fang Over Fang")
				.areaEffect().cooldown(92).recovery(28).range(0.0D, 18.0D).weight(5)
				.action(NpcProjectileJutsuLaunchers::fangOverFang)
				.build());
		// Shares the display name "Four Legs Technique" with npc_four_legs but uses NpcJutsuCaster
		// and has no predicate.
		add(NpcJutsuDefinition.builder("inuzuka_four_legs_technique", "Four Legs Technique")
				.cooldown(125).recovery(22).range(0.0D, 12.0D).weight(3)
				.action(NpcJutsuCaster::fourLegsTechnique)
				.build());
		add(NpcJutsuDefinition.builder("kaguya_finger_bullets", "Bone Spikes")
				.areaEffect().cooldown(100).recovery(28).range(5.0D, 25.0D).weight(4)
				.action((world, npc, target) ->
						KaguyaJutsuCastHelper.castBoneSpikesAtTarget(world, npc, target))
				.build());
		// Allowed only while getNpcMode returns null, that is while no Kaguya mode is running. It
		// starts the mode "kaguya_bone_armor" with 600.
		add(NpcJutsuDefinition.builder("kaguya_bone_armor", "Bone Armor")
				.cooldown(145).recovery(24).range(0.0D, 16.0D).weight(3)
				.nonOffensiveAction()
				.predicate((world, npc, target) ->
						KaguyaJutsuModeSystem.getNpcMode(npc) == null)
				.action((world, npc, target) ->
						KaguyaJutsuModeSystem.startNpcMode(
								npc, "kaguya_bone_armor", 600))
				.build());
		// Allowed unless the current mode is already "kaguya_bone_armor_curse_mark", so it also
		// passes while plain bone armor is running. The literal comes first in the equals call, so
		// a null mode passes too.
		add(NpcJutsuDefinition.builder("kaguya_bone_armor_curse_mark",
				"Bone Armor Curse Mark")
				.cooldown(210).recovery(34).range(0.0D, 18.0D).weight(2)
				.major().nonOffensiveAction()
				.predicate((world, npc, target) ->
						!"kaguya_bone_armor_curse_mark".equals(
								KaguyaJutsuModeSystem.getNpcMode(npc)))
				.action((world, npc, target) ->
						KaguyaJutsuModeSystem.startNpcMode(
								npc, "kaguya_bone_armor_curse_mark", 600))
				.build());
		add(NpcJutsuDefinition.builder("sasuke_uchiha_chidori", "Chidori")
				.cooldown(130).recovery(34).range(0.0D, 15.0D).weight(4).major()
				.action(NpcJutsuCaster::chidoriDash)
				.build());
		add(NpcJutsuDefinition.builder("sasuke_uchiha_chidori_current", "Chidori Current")
				.areaEffect().cooldown(180).recovery(92).range(0.0D, 12.0D).weight(2).major()
				.action(NpcProjectileJutsuLaunchers::chidoriCurrent)
				.build());
		// Recovery is the sum of KirinCastHelper.SPAWN_ANIMATION_TICKS and ATTACK_ANIMATION_TICKS,
		// with no added margin.
		add(NpcJutsuDefinition.builder("sasuke_uchiha_kirin", "Kirin")
				.areaEffect().cooldown(310).recovery(KirinCastHelper.SPAWN_ANIMATION_TICKS
						+ KirinCastHelper.ATTACK_ANIMATION_TICKS)
				.range(5.0D, 34.0D).weight(1).major()
				.action((world, npc, target) ->
						KirinCastHelper.castNpc(world, npc, target))
				.build());
		// sasuke_uchiha_chidori_spear and chidori_spear carry identical settings and the same
		// launcher. They are two ids, both stored, and each is checked separately against
		// JutsuAreaEffectRegistry.
		add(NpcJutsuDefinition.builder("sasuke_uchiha_chidori_spear", "Chidori Spear")
				.areaEffect().cooldown(145).recovery(116).range(5.0D, 32.0D).weight(3).major()
				.action(NpcProjectileJutsuLaunchers::chidoriSpear)
				.build());
		add(NpcJutsuDefinition.builder("chidori_spear", "Chidori Spear")
				.areaEffect().cooldown(145).recovery(116).range(5.0D, 32.0D).weight(3).major()
				.action(NpcProjectileJutsuLaunchers::chidoriSpear)
				.build());
		add(NpcJutsuDefinition.builder("sasuke_uchiha_flame_control", "Inferno Sword")
				.cooldown(240).recovery(20).range(0.0D, 18.0D).weight(1).major()
				.action(NpcProjectileJutsuLaunchers::infernoSword)
				.build());
		add(NpcJutsuDefinition.builder("genjutsu", "Genjutsu")
				.cooldown(150).recovery(36).range(0.0D, 22.0D).weight(3).major()
				.action(NpcJutsuCaster::genjutsu)
				.build());
		add(NpcJutsuDefinition.builder("susanoo_pressure", "Susanoo Pressure")
				.areaEffect().cooldown(220).recovery(46).range(0.0D, 18.0D).weight(2).major()
				.action(NpcJutsuCaster::susanooPressure)
				.build());
		add(NpcJutsuDefinition.builder("body_flicker", "Body Flicker Strike")
				.cooldown(95).recovery(22).range(4.0D, 22.0D).weight(4)
				.action(NpcJutsuCaster::bodyFlicker)
				.build());
		add(NpcJutsuDefinition.builder("samehada_drain", "Samehada Drain")
				.cooldown(95).recovery(28).range(0.0D, 5.0D).weight(5)
				.action(NpcJutsuCaster::samehadaDrain)
				.build());
		add(NpcJutsuDefinition.builder("clay_release_c1_birds", "C1 Birds")
				.areaEffect().cooldown(115).recovery(32).range(6.0D, 30.0D).weight(4)
				.action(NpcProjectileJutsuLaunchers::c1Birds)
				.build());
		add(NpcJutsuDefinition.builder("clay_release_c1_spiders", "C1 Spiders")
				.areaEffect().cooldown(120).recovery(34).range(4.0D, 28.0D).weight(4)
				.action(NpcProjectileJutsuLaunchers::c1Spiders)
				.build());
		add(NpcJutsuDefinition.builder("clay_release_c2_dragon", "C2 Dragon")
				.areaEffect().cooldown(210).recovery(48).range(8.0D, 34.0D).weight(2).major()
				.action(NpcProjectileJutsuLaunchers::c2Dragon)
				.build());
		add(NpcJutsuDefinition.builder("clay_explosion", "Clay Explosion")
				.areaEffect().cooldown(155).recovery(42).range(5.0D, 24.0D).weight(3).major()
				.action(NpcJutsuCaster::clayExplosion)
				.build());
		add(NpcJutsuDefinition.builder("ritual_bleed", "Ritual Bleed")
				.cooldown(135).recovery(28).range(0.0D, 6.0D).weight(4).major()
				.action(NpcJutsuCaster::ritualBleed)
				.build());
		add(NpcJutsuDefinition.builder("poison_snake", "Poison Snake Strike")
				.cooldown(110).recovery(30).range(0.0D, 16.0D).weight(5)
				.action(NpcJutsuCaster::poisonSnake)
				.build());
		add(NpcJutsuDefinition.builder("snake_bind", "Snake Bind")
				.cooldown(150).recovery(36).range(0.0D, 20.0D).weight(3).major()
				.action(NpcJutsuCaster::snakeBind)
				.build());
		add(NpcJutsuDefinition.builder("senju_wood_dragon", "Wood Dragon")
				.areaEffect().cooldown(190).recovery(44).range(6.0D, 30.0D).weight(2).major()
				.action(NpcProjectileJutsuLaunchers::woodDragon)
				.build());
		add(NpcJutsuDefinition.builder("wood_arm_extension", "Wood Arm Extension")
				.cooldown(400).recovery(38).range(3.0D, 24.0D).weight(4).major()
				.action((world, npc, target) ->
						SenjuJutsuCastHelper.castWoodArmExtensionNpc(npc, target))
				.build());
		// pain_push and rinnegan_almighty_push share the display name "Almighty Push" but differ
		// in band, weight, area flag and helper.
		add(NpcJutsuDefinition.builder("pain_push", "Almighty Push")
				.cooldown(800).recovery(42).range(0.0D, 36.0D).weight(4).major().areaEffect()
				.action((world, npc, target) ->
						RinneganJutsuCastHelper.castAlmightyPushNpc(npc))
				.build());
		// From here most Rinnegan entries pass RinneganStoryMoves method references for both the
		// predicate and the action.
		add(NpcJutsuDefinition.builder("rinnegan_almighty_push", "Almighty Push")
				.cooldown(800).recovery(42).range(0.0D, 8.0D).weight(6).major()
				.predicate(RinneganStoryMoves::canPush)
				.action(RinneganStoryMoves::push)
				.build());
		add(NpcJutsuDefinition.builder("rinnegan_universal_pull", "Universal Pull")
				.cooldown(240).recovery(34).range(6.0D, 28.0D).weight(5)
				.predicate(RinneganStoryMoves::canPull)
				.action(RinneganStoryMoves::pull)
				.build());
		add(NpcJutsuDefinition.builder("rinnegan_asura_mode", "Asura Path")
				.cooldown(900).recovery(16).range(0.0D, 40.0D).weight(9)
				.major().nonOffensiveAction()
				.predicate(RinneganStoryMoves::canAsuraMode)
				.action(RinneganStoryMoves::asuraMode)
				.build());
		add(NpcJutsuDefinition.builder("rinnegan_flaming_arrow_warhead",
				"Flaming Arrow Missiles")
				.cooldown(320).recovery(30).range(6.0D, 40.0D).weight(6).major()
				.predicate(RinneganStoryMoves::canAsuraWarhead)
				.action(RinneganStoryMoves::asuraWarhead)
				.build());
		add(NpcJutsuDefinition.builder("rinnegan_bazooka_arm",
				"Bazooka Arm")
				.cooldown(180).recovery(24).range(4.0D, 36.0D).weight(5)
				.predicate(RinneganStoryMoves::canAsuraBazooka)
				.action(RinneganStoryMoves::asuraBazooka)
				.build());
		add(NpcJutsuDefinition.builder("rinnegan_soul_removal",
				"Soul Removal")
				.cooldown(420).recovery(70).range(0.0D, 16.0D).weight(7).major()
				.predicate(RinneganStoryMoves::canSoulRemoval)
				.action(RinneganStoryMoves::soulRemoval)
				.build());
		add(NpcJutsuDefinition.builder("rinnegan_chakra_absorption",
				"Chakra Absorption")
				.cooldown(360).recovery(12).range(0.0D, 24.0D).weight(7).major()
				.nonOffensiveAction()
				.predicate(RinneganStoryMoves::canPretaAbsorption)
				.action(RinneganStoryMoves::pretaAbsorption)
				.build());
		// The id is the constant RinneganStoryMoves.KING_OF_HELL. A clash with any other id here
		// is only caught when add runs.
		add(NpcJutsuDefinition.builder(RinneganStoryMoves.KING_OF_HELL,
				"King of Hell: Interrogation")
				.cooldown(360).recovery(40).range(0.0D, 16.0D).weight(8).major()
				.predicate(RinneganStoryMoves::canKingOfHell)
				.action(RinneganStoryMoves::kingOfHell)
				.build());
		// Weight 30 is the largest in the table. The entry is also flagged major and
		// nonOffensiveAction.
		add(NpcJutsuDefinition.builder(RinneganStoryMoves.KING_OF_HELL_REPAIR,
				"King of Hell: Repair")
				.cooldown(1200).recovery(60).range(0.0D, 40.0D).weight(30).major()
				.nonOffensiveAction()
				.predicate(RinneganStoryMoves::canKingOfHellRepair)
				.action(RinneganStoryMoves::kingOfHellRepair)
				.build());
		add(NpcJutsuDefinition.builder("rinnegan_demon_statue_chains",
				"Demon Statue Chains")
				.cooldown(420).recovery(30).range(2.0D, 22.0D).weight(7).major()
				.predicate(RinneganStoryMoves::canOuterChains)
				.action(RinneganStoryMoves::outerChains)
				.build());
		// DOG, RHINO and PANDA build the same entry shape. The lambdas pass the matching
		// AnimalKind to both canSummon and summon, so a copied entry must change the kind in both
		// places.
		add(NpcJutsuDefinition.builder(RinneganStoryMoves.DOG,
				"Summoning: Multi-Headed Dog")
				.cooldown(400).recovery(30).range(0.0D, 40.0D).weight(8).major()
				.nonOffensiveAction()
				.predicate((world, npc, target) ->
						RinneganStoryMoves.canSummon(npc, target, AnimalKind.DOG))
				.action((world, npc, target) ->
						RinneganStoryMoves.summon(npc, target, AnimalKind.DOG))
				.build());
		add(NpcJutsuDefinition.builder(RinneganStoryMoves.RHINO,
				"Summoning: Giant Rhino")
				.cooldown(400).recovery(30).range(0.0D, 40.0D).weight(8).major()
				.nonOffensiveAction()
				.predicate((world, npc, target) ->
						RinneganStoryMoves.canSummon(npc, target, AnimalKind.RHINO))
				.action((world, npc, target) ->
						RinneganStoryMoves.summon(npc, target, AnimalKind.RHINO))
				.build());
		add(NpcJutsuDefinition.builder(RinneganStoryMoves.PANDA,
				"Summoning: Giant Panda")
				.cooldown(400).recovery(30).range(0.0D, 40.0D).weight(8).major()
				.nonOffensiveAction()
				.predicate((world, npc, target) ->
						RinneganStoryMoves.canSummon(npc, target, AnimalKind.PANDA))
				.action((world, npc, target) ->
						RinneganStoryMoves.summon(npc, target, AnimalKind.PANDA))
				.build());
		// Shares the display name "Universal Pull" with rinnegan_universal_pull but is
		// area-flagged and uses RinneganJutsuCastHelper.
		add(NpcJutsuDefinition.builder("pain_pull", "Universal Pull")
				.cooldown(240).recovery(34).range(4.0D, 28.0D).weight(4)
				.areaEffect()
				.action((world, npc, target) ->
						RinneganJutsuCastHelper.castUniversalPullNpc(npc, target))
				.build());
		// extendedDenial(200) is the largest in the table. The helper receives world and npc only.
		add(NpcJutsuDefinition.builder("deep_forest_emergence",
				"Deep Forest Emergence")
				.areaEffect().cooldown(1800).recovery(50).range(0.0D, 20.0D)
				.weight(1).major().extendedDenial(200)
				.action((world, npc, target) ->
						DeepForestEmergenceCastHelper.castNpc(world, npc))
				.build());
		add(NpcJutsuDefinition.builder("black_rods", "Black Rod Barrage")
				.cooldown(95).recovery(30).range(4.0D, 24.0D).weight(4)
				.action(NpcJutsuCaster::blackRods)
				.build());
	}

	/**
	 * Private, so nothing outside the class can create instances.
	 */
	private NpcJutsuRegistry() {
	}

	/**
	 * Returns null for a null, empty or whitespace-only id. Any other id is looked up exactly as
	 * given, without trimming, so " melee" returns null while "melee" finds the entry.
	 */
	public static NpcJutsuDefinition find(String id) {
		return id == null || id.trim().isEmpty() ? null : DEFINITIONS.get(id);
	}

	/**
	 * Same as require with a fixed source label, so a bad id throws instead of returning null.
	 */
	public static NpcJutsuDefinition get(String id) {
		return require(id, "NPC jutsu definition lookup");
	}

	/**
	 * Throws IllegalArgumentException for a null or blank id, and IllegalStateException for an id
	 * with no entry. Both messages start with source, so callers can tell where the bad id came
	 * from.
	 */
	public static NpcJutsuDefinition require(String id, String source) {
		if (id == null || id.trim().isEmpty()) {
			throw new IllegalArgumentException(source + " requires an NPC jutsu definition id.");
		}

		// The blank check above means find returns null here only when the id is not registered.
		NpcJutsuDefinition definition = find(id);
		if (definition == null) {
			throw new IllegalStateException(
					source + " references unknown NPC jutsu definition " + id + ".");
		}
		return definition;
	}

	/**
	 * Wraps the live values view read-only. Because the map is never written after initialization,
	 * callers see a fixed, registration-ordered collection, and any attempt to modify it throws.
	 */
	public static Collection<NpcJutsuDefinition> all() {
		return Collections.unmodifiableCollection(DEFINITIONS.values());
	}

	/**
	 * Builds a new ordered set on every call by scanning all definitions for isAreaEffect(), then
	 * returns it read-only. Callers that need it often should hold on to the result.
	 */
	public static Set<String> areaEffectIds() {
		LinkedHashSet<String> ids = new LinkedHashSet<String>();
		for (NpcJutsuDefinition definition : DEFINITIONS.values()) {
			if (definition.isAreaEffect()) {
				ids.add(definition.getId());
			}
		}
		return Collections.unmodifiableSet(ids);
	}

	/**
	 * Goes through get, so an unknown or blank id throws rather than returning null or the id
	 * itself.
	 */
	public static String displayName(String id) {
		return get(id).getDisplayName();
	}

	/**
	 * Called only from the static block. Any exception thrown here stops class initialization, so
	 * every rule checked below is enforced before any lookup can run.
	 */
	private static void add(NpcJutsuDefinition definition) {
		if (definition == null) {
			throw new IllegalArgumentException("Cannot register a missing NPC jutsu definition.");
		}
		// A repeated id throws rather than replacing the earlier entry, so each id maps to exactly
		// one definition.
		if (DEFINITIONS.containsKey(definition.getId())) {
			throw new IllegalStateException(
					"Duplicate NPC jutsu definition " + definition.getId() + ".");
		}
		// An area-flagged definition must also be classified by JutsuAreaEffectRegistry. Entries
		// without the flag skip this check entirely.
		if (definition.isAreaEffect()
				&& !JutsuAreaEffectRegistry.isAreaEffect(definition.getId())) {
			throw new IllegalStateException("NPC area jutsu " + definition.getId()
					+ " is missing a typed area-effect classification.");
		}
		// The put runs only after every check has passed, so a rejected definition never reaches
		// the map.
		DEFINITIONS.put(definition.getId(), definition);
	}
}
