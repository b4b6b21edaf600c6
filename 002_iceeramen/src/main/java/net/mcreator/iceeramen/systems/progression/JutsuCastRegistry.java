/*
 * Builds, once at class load, a lookup from jutsu requirement id strings to the handler that runs
 * the cast and to a JutsuDefinition derived from that requirement. Every entry goes through the
 * private register, which rejects a null or empty id, a null handler, an id that
 * JutsuRequirementRegistry does not know, and an id already registered; only then are both maps
 * written together. Because all registration runs in the static initializer, any rejected entry
 * makes Java wrap the exception in ExceptionInInitializerError, and the class cannot be used
 * afterwards. JutsuRequirementRegistry must therefore already hold every id listed here. Callers
 * then read the maps through get/require for handlers and getDefinition/requireDefinition for
 * definitions.
 */
package net.mcreator.iceeramen.systems.progression;

import java.util.LinkedHashMap;
import java.util.Map;

import net.mcreator.iceeramen.systems.jutsu.AburameJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.AcademyCloneCastHelper;
import net.mcreator.iceeramen.systems.jutsu.AkimichiJutsuSystem;
import net.mcreator.iceeramen.systems.jutsu.AmaterasuFireballCastHelper;
import net.mcreator.iceeramen.systems.jutsu.AmaterasuFlameControlSystem;
import net.mcreator.iceeramen.systems.jutsu.AnimalKind;
import net.mcreator.iceeramen.systems.jutsu.AnimalPathSummons;
import net.mcreator.iceeramen.systems.jutsu.AshPileBurningCastHelper;
import net.mcreator.iceeramen.systems.jutsu.AsuraPathJutsu;
import net.mcreator.iceeramen.systems.jutsu.BlackLightningJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.C1BirdsCastHelper;
import net.mcreator.iceeramen.systems.jutsu.C1SpidersCastHelper;
import net.mcreator.iceeramen.systems.jutsu.C2DragonCastHelper;
import net.mcreator.iceeramen.systems.jutsu.ChibakuTenseiSystem;
import net.mcreator.iceeramen.systems.jutsu.ChidoriCurrentJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.ChidoriJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.ChidoriSpearJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.ChinoikeJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.CrystalJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.DeepForestEmergenceCastHelper;
import net.mcreator.iceeramen.systems.jutsu.DestroyerFlameCastHelper;
import net.mcreator.iceeramen.systems.jutsu.DragonSageSummons;
import net.mcreator.iceeramen.systems.jutsu.EarthSpikesCastHelper;
import net.mcreator.iceeramen.systems.jutsu.ExplosionC1BirdsCastHelper;
import net.mcreator.iceeramen.systems.jutsu.ExplosionC1SpidersCastHelper;
import net.mcreator.iceeramen.systems.jutsu.ExplosionC2DragonCastHelper;
import net.mcreator.iceeramen.systems.jutsu.ExplosionC3CastHelper;
import net.mcreator.iceeramen.systems.jutsu.ExplosionC4CastHelper;
import net.mcreator.iceeramen.systems.jutsu.FlameControlCastHelper;
import net.mcreator.iceeramen.systems.jutsu.FlintYaguraCastHelper;
import net.mcreator.iceeramen.systems.jutsu.FlyingThunderGodKunaiCastHelper;
import net.mcreator.iceeramen.systems.jutsu.GamabuntaSummons;
import net.mcreator.iceeramen.systems.jutsu.GamakichiSummons;
import net.mcreator.iceeramen.systems.jutsu.GoldenWheelRebirthCastHelper;
import net.mcreator.iceeramen.systems.jutsu.GreatFireballCastHelper;
import net.mcreator.iceeramen.systems.jutsu.HyugaClanTaijutsu;
import net.mcreator.iceeramen.systems.jutsu.HyugaJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.IburiJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.IceJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.ItachiAmaterasuSystem;
import net.mcreator.iceeramen.systems.jutsu.KaguyaJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.KakashiCopyCastHelper;
import net.mcreator.iceeramen.systems.jutsu.KakashiKamuiCastHelper;
import net.mcreator.iceeramen.systems.jutsu.KamuiIntangibilityCastHelper;
import net.mcreator.iceeramen.systems.jutsu.KamuiJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.KamuiTeleportationCastHelper;
import net.mcreator.iceeramen.systems.jutsu.KekkeiJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.KingOfHellLifecycle;
import net.mcreator.iceeramen.systems.jutsu.KirinCastHelper;
import net.mcreator.iceeramen.systems.jutsu.LavaJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.LightningBallCastHelper;
import net.mcreator.iceeramen.systems.jutsu.MagnetJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.MandaSummons;
import net.mcreator.iceeramen.systems.jutsu.MudJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.NaraJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.NarakaPathJutsu;
import net.mcreator.iceeramen.systems.jutsu.NatureStoryPortCastHelper;
import net.mcreator.iceeramen.systems.jutsu.NightGuyJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.OuterPathJutsu;
import net.mcreator.iceeramen.systems.jutsu.PainTechnique;
import net.mcreator.iceeramen.systems.jutsu.PhoenixFlowerCastHelper;
import net.mcreator.iceeramen.systems.jutsu.PretaChakraAbsorptionSystem;
import net.mcreator.iceeramen.systems.jutsu.RinneganJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.SageJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.SageModeSystem;
import net.mcreator.iceeramen.systems.jutsu.SaiInkFlushSystem;
import net.mcreator.iceeramen.systems.jutsu.SaiLionCastHelper;
import net.mcreator.iceeramen.systems.jutsu.ScorchJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.SenjuJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.SharkBulletCastHelper;
import net.mcreator.iceeramen.systems.jutsu.SixPathsJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.SoulRemovalSystem;
import net.mcreator.iceeramen.systems.jutsu.StaticForceCastHelper;
import net.mcreator.iceeramen.systems.jutsu.StormJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.StormReleaseCastHelper;
import net.mcreator.iceeramen.systems.jutsu.SusanooModeSystem;
import net.mcreator.iceeramen.systems.jutsu.SusanooWeaponDefinition;
import net.mcreator.iceeramen.systems.jutsu.SusanooWeaponRegistry;
import net.mcreator.iceeramen.systems.jutsu.TailedBeastModeSystem;
import net.mcreator.iceeramen.systems.jutsu.TeleportationSealCastHelper;
import net.mcreator.iceeramen.systems.jutsu.TenseiganChakraModeSystem;
import net.mcreator.iceeramen.systems.jutsu.TenseiganJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.TenseiganRebirthJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.TsuchigumoJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.UchihaJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.UzumakiJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.UzumakiRasenshuriken;
import net.mcreator.iceeramen.systems.jutsu.WaterDragonCastHelper;
import net.mcreator.iceeramen.systems.jutsu.WindReleaseCastHelper;
import net.mcreator.iceeramen.systems.jutsu.WoodDragonPlayerCastHelper;
import net.mcreator.iceeramen.systems.jutsu.WoodGolemSummons;
import net.mcreator.iceeramen.systems.jutsu.YamatoWoodLockingWallCastHelper;
import net.mcreator.iceeramen.systems.kage.KageClanJutsuCastHelper;

/**
 * Static-only holder with no way to remove or replace an entry after the initializer has run, so
 * the set of castable ids is fixed for the life of the class.
 */
public final class JutsuCastRegistry {
	/**
	 * Keyed by requirement id. LinkedHashMap keeps registration order, so iteration follows the
	 * order of the register calls below. Writes happen only inside register, which is only
	 * reachable during class initialization or from the clan progression classes handed a
	 * reference to it.
	 */
	private static final Map<String, JutsuCastHandler> HANDLERS = new LinkedHashMap<>();
	/**
	 * Holds exactly the same keys as HANDLERS, because register writes both maps in the same call
	 * and only after every check has passed. Each value is built from the JutsuRequirement found
	 * for that id at registration time.
	 */
	private static final Map<String, JutsuDefinition> DEFINITIONS = new LinkedHashMap<>();

	static {
		// Method references compile against JutsuCastHandler because its only abstract method is
		// onPress. Every anonymous class below implements at least onPress and some add onRelease,
		// so onRelease must have a default body that press-only entries inherit.
		register("sage_wood_golem_summon", WoodGolemSummons::cast);
		register("sage_gamabunta_summon", GamabuntaSummons::cast);
		register("sage_manda_summon", MandaSummons::cast);
		register("sage_gamakichi_summon", GamakichiSummons::cast);
		// Several ids point at different static methods of the same helper class. The "toggle"
		// methods are called on a press exactly like the "cast" ones; whatever on/off state they
		// keep lives in the helper, not here.
		register("kage_purple_lightning_cutter", KageClanJutsuCastHelper::castPurpleLightningCutter);
		register("kage_desert_suspension", KageClanJutsuCastHelper::toggleDesertSuspension);
		register("kage_water_mirror", KageClanJutsuCastHelper::castWaterMirror);
		register("kage_lightning_chakra_mode", KageClanJutsuCastHelper::toggleLightningChakraMode);
		register("kage_earth_release_boulder_jutsu", KageClanJutsuCastHelper::castBoulderJutsu);
		// An anonymous class with only onPress behaves like a method reference: the press
		// delegates to the helper and returns its boolean, and the release falls back to the
		// interface default.
		register("sage_art_frog_call", new JutsuCastHandler() {
			@Override
			public boolean onPress(JutsuCastContext context) {
				return SageJutsuCastHelper.castFrogCall(context);
			}
		});
		register("sage_dragon_summon", DragonSageSummons::cast);
		// The boolean each helper returns is passed back unchanged to whoever invoked the handler.
		// The registry adds no checks of its own to these simple delegations.
		register("fire_phoenix_flower", new JutsuCastHandler() {
			@Override
			public boolean onPress(JutsuCastContext context) {
				return PhoenixFlowerCastHelper.cast(context);
			}
		});
		register("fire_great_fireball", new JutsuCastHandler() {
			@Override
			public boolean onPress(JutsuCastContext context) {
				return GreatFireballCastHelper.cast(context);
			}
		});
		register("fire_destroyer_flame", new JutsuCastHandler() {
			@Override
			public boolean onPress(JutsuCastContext context) {
				return DestroyerFlameCastHelper.cast(context);
			}
		});
		register("asuma_saru_flint_yagura", new JutsuCastHandler() {
			@Override
			public boolean onPress(JutsuCastContext context) {
				return FlintYaguraCastHelper.cast(context);
			}
		});
		register("asuma_saru_ash_pile_burning", new JutsuCastHandler() {
			@Override
			public boolean onPress(JutsuCastContext context) {
				return AshPileBurningCastHelper.cast(context);
			}
		});
		register("earth_release_earth_spikes", new JutsuCastHandler() {
			@Override
			public boolean onPress(JutsuCastContext context) {
				return EarthSpikesCastHelper.cast(context);
			}
		});
		register("lightning_release_lightning_ball", new JutsuCastHandler() {
			@Override
			public boolean onPress(JutsuCastContext context) {
				return LightningBallCastHelper.cast(context);
			}
		});
		register("lightning_release_static_force", new JutsuCastHandler() {
			@Override
			public boolean onPress(JutsuCastContext context) {
				return StaticForceCastHelper.cast(context);
			}
		});
		register("water_release_shark_bullet", new JutsuCastHandler() {
			@Override
			public boolean onPress(JutsuCastContext context) {
				return SharkBulletCastHelper.cast(context);
			}
		});
		register("water_release_water_dragon", new JutsuCastHandler() {
			@Override
			public boolean onPress(JutsuCastContext context) {
				return WaterDragonCastHelper.cast(context);
			}
		});
		register("wind_release_vacuum_wave", new JutsuCastHandler() {
			@Override
			public boolean onPress(JutsuCastContext context) {
				return WindReleaseCastHelper.castVacuumWave(context);
			}
		});
		register("storm_release_laser_circus", new JutsuCastHandler() {
			@Override
			public boolean onPress(JutsuCastContext context) {
				return StormJutsuCastHelper.castLaserCircus(context);
			}
		});
		register("storm_release_black_hunting", new JutsuCastHandler() {
			@Override
			public boolean onPress(JutsuCastContext context) {
				return StormJutsuCastHelper.castBlackHunting(context);
			}
		});
		register("mud_release_bedrock_coffin", new JutsuCastHandler() {
			@Override
			public boolean onPress(JutsuCastContext context) {
				return MudJutsuCastHelper.castBedrockCoffin(context);
			}
		});
		register("mud_release_mudslide", new JutsuCastHandler() {
			@Override
			public boolean onPress(JutsuCastContext context) {
				return MudJutsuCastHelper.castMudslide(context);
			}
		});
		// The clay_release_* ids and the explosion_* ids further down are separate requirement ids
		// bound to separate helper classes. The duplicate check compares ids only, so the
		// similarly named pairs coexist.
		register("clay_release_c1_birds", new JutsuCastHandler() {
			@Override
			public boolean onPress(JutsuCastContext context) {
				return C1BirdsCastHelper.cast(context);
			}
		});
		register("clay_release_c1_spiders", new JutsuCastHandler() {
			@Override
			public boolean onPress(JutsuCastContext context) {
				return C1SpidersCastHelper.cast(context);
			}
		});
		register("clay_release_c2_dragon", new JutsuCastHandler() {
			@Override
			public boolean onPress(JutsuCastContext context) {
				return C2DragonCastHelper.cast(context);
			}
		});
		register("chinoike_blood_dragon", new JutsuCastHandler() {
			@Override
			public boolean onPress(JutsuCastContext context) {
				return ChinoikeJutsuCastHelper.castBloodDragon(context);
			}
		});
		register("chinoike_exploding_human", new JutsuCastHandler() {
			@Override
			public boolean onPress(JutsuCastContext context) {
				return ChinoikeJutsuCastHelper.castExplodingHuman(context);
			}
		});
		register("crystal_release_shuriken_wild_dance", new JutsuCastHandler() {
			@Override
			public boolean onPress(JutsuCastContext context) {
				return CrystalJutsuCastHelper.castShurikenWildDance(context);
			}
		});
		register("crystal_release_crimson_fruit", new JutsuCastHandler() {
			@Override
			public boolean onPress(JutsuCastContext context) {
				return CrystalJutsuCastHelper.castCrimsonFruit(context);
			}
		});
		register("black_lightning_thunder_cloud_inner_wave", new JutsuCastHandler() {
			@Override
			public boolean onPress(JutsuCastContext context) {
				return BlackLightningJutsuCastHelper.castThunderCloudInnerWave(context);
			}
		});
		register("black_lightning_lightning_bolt", new JutsuCastHandler() {
			@Override
			public boolean onPress(JutsuCastContext context) {
				return BlackLightningJutsuCastHelper.castLightningBolt(context);
			}
		});
		// Method references to static methods taking a JutsuCastContext and returning boolean are
		// interchangeable with the anonymous onPress classes around them.
		register("namikaze_teleportation_seal", TeleportationSealCastHelper::cast);
		register("namikaze_flying_thunder_god_kunai", FlyingThunderGodKunaiCastHelper::cast);
		register("tsuchigumo_fury", new JutsuCastHandler() {
			@Override
			public boolean onPress(JutsuCastContext context) {
				return TsuchigumoJutsuCastHelper.castFury(context);
			}
		});
		register("tsuchigumo_creation_of_heaven_and_earth", new JutsuCastHandler() {
			@Override
			public boolean onPress(JutsuCastContext context) {
				return TsuchigumoJutsuCastHelper.castCreationOfHeavenAndEarth(context);
			}
		});
		register("boil_steam_explosion", new JutsuCastHandler() {
			@Override
			public boolean onPress(JutsuCastContext context) {
				return KekkeiJutsuCastHelper.castSteamExplosion(context);
			}
		});
		// One handler object carries both halves of a held cast: the press starts the mist and the
		// release stops it. If onRelease were dropped, the release would fall to the interface
		// default and stopSkilledMist would no longer be called from here.
		register("boil_skilled_mist", new JutsuCastHandler() {
			@Override
			public boolean onPress(JutsuCastContext context) {
				return KekkeiJutsuCastHelper.startSkilledMist(context);
			}

			@Override
			public boolean onRelease(JutsuCastContext context) {
				return KekkeiJutsuCastHelper.stopSkilledMist(context);
			}
		});
		// The press here casts the cube, while the release stops a barrage rather than the cast
		// itself. Both calls go to the same helper, which is where any state shared between them
		// has to live.
		register("dust_primitive_world_cube", new JutsuCastHandler() {
			@Override
			public boolean onPress(JutsuCastContext context) {
				return KekkeiJutsuCastHelper.castDustCube(context);
			}

			@Override
			public boolean onRelease(JutsuCastContext context) {
				return KekkeiJutsuCastHelper.stopDustCubeBarrage(context);
			}
		});
		// The cylinder and drill ids share one entry point and differ only in the flag passed:
		// false for cylinder, true for drill. Neither overrides onRelease.
		register("dust_primitive_world_cylinder", new JutsuCastHandler() {
			@Override
			public boolean onPress(JutsuCastContext context) {
				return KekkeiJutsuCastHelper.startDustBeam(context, false);
			}
		});
		register("dust_primitive_world_drill", new JutsuCastHandler() {
			@Override
			public boolean onPress(JutsuCastContext context) {
				return KekkeiJutsuCastHelper.startDustBeam(context, true);
			}
		});
		// The only handler with its logic written out here instead of delegating to a helper. It
		// relies on being registered under exactly this id.
		register("earth_release_rock_armor", new JutsuCastHandler() {
			@Override
			public boolean onPress(JutsuCastContext context) {
				// A null context is rejected with an exception instead of being read, so a bad
				// call fails loudly instead of failing partway through the cast.
				if (context == null) {
					throw new IllegalArgumentException("Rock Armor cast requires a jutsu cast context.");
				}
				// The requirement supplies both the id checked next and the chakra cost spent
				// below.
				JutsuRequirement requirement = context.getRequirement();
				// Guards against this handler being reached under a different requirement id,
				// since the chakra cost read from the requirement would then belong to another
				// jutsu. On a mismatch it throws instead of casting.
				if (!"earth_release_rock_armor".equals(requirement.getId())) {
					throw new IllegalStateException("Rock Armor handler received requirement id " + requirement.getId() + ".");
				}
				// The active check comes before spending chakra, so pressing again while the armor
				// is up costs nothing. The failure message is suppressed because this outcome is
				// not reported as a failure.
				if (RockArmorSystem.isActive(context.getPlayer())) {
					context.suppressFailureMessage();
					return false;
				}
				// When spendChakra returns false the method returns false without suppressing the
				// failure message, so the context's normal failure reporting still applies. The
				// return value is the only result this code checks.
				if (!context.spendChakra(requirement.getChakraCost())) {
					return false;
				}
				// 400 is passed through unchanged to RockArmorSystem.activate. If activation
				// reports false, the failure message is suppressed and the cast returns false;
				// true is returned only after all four checks succeed.
				if (!RockArmorSystem.activate(context.getPlayer(), 400)) {
					context.suppressFailureMessage();
					return false;
				}
				return true;
			}
		});
		// Held cast: pressing starts the spear and releasing stops it, both through
		// IceJutsuCastHelper.
		register("ice_shattering_ice_spear", new JutsuCastHandler() {
			@Override
			public boolean onPress(JutsuCastContext context) {
				return IceJutsuCastHelper.startShatteringIceSpear(context);
			}

			@Override
			public boolean onRelease(JutsuCastContext context) {
				return IceJutsuCastHelper.stopShatteringIceSpear(context);
			}
		});
		register("ice_sword", new JutsuCastHandler() {
			@Override
			public boolean onPress(JutsuCastContext context) {
				return IceJutsuCastHelper.castIceSword(context);
			}
		});
		register("ice_demonic_ice_mirrors", new JutsuCastHandler() {
			@Override
			public boolean onPress(JutsuCastContext context) {
				return IceJutsuCastHelper.toggleDemonicIceMirrors(context);
			}
		});
		// Held cast: the press starts the stream and the release stops it, following the same
		// press/release pairing as the ice spear.
		register("lava_release_scorching_stream_rock", new JutsuCastHandler() {
			@Override
			public boolean onPress(JutsuCastContext context) {
				return LavaJutsuCastHelper.startScorchingStreamRock(context);
			}

			@Override
			public boolean onRelease(JutsuCastContext context) {
				return LavaJutsuCastHelper.stopScorchingStreamRock(context);
			}
		});
		register("lava_release_quicklime_congealing", new JutsuCastHandler() {
			@Override
			public boolean onPress(JutsuCastContext context) {
				return LavaJutsuCastHelper.castQuicklimeCongealing(context);
			}
		});
		register("scorch_extremely_steaming_murder", new JutsuCastHandler() {
			@Override
			public boolean onPress(JutsuCastContext context) {
				return ScorchJutsuCastHelper.castExtremelySteamingMurder(context);
			}
		});
		register("scorch_great_steaming_blast", new JutsuCastHandler() {
			@Override
			public boolean onPress(JutsuCastContext context) {
				return ScorchJutsuCastHelper.startGreatSteamingBlast(context);
			}
		});
		register("explosion_c1_spiders", new JutsuCastHandler() {
			@Override
			public boolean onPress(JutsuCastContext context) {
				return ExplosionC1SpidersCastHelper.cast(context);
			}
		});
		register("explosion_c1_birds", new JutsuCastHandler() {
			@Override
			public boolean onPress(JutsuCastContext context) {
				return ExplosionC1BirdsCastHelper.cast(context);
			}
		});
		register("explosion_c2_dragon", new JutsuCastHandler() {
			@Override
			public boolean onPress(JutsuCastContext context) {
				return ExplosionC2DragonCastHelper.cast(context);
			}
		});
		// The press only starts aiming; the release is what releaseAim receives. The two halves
		// only make sense as a pair on the same handler.
		register("explosion_c3", new JutsuCastHandler() {
			@Override
			public boolean onPress(JutsuCastContext context) {
				return ExplosionC3CastHelper.startAim(context);
			}

			@Override
			public boolean onRelease(JutsuCastContext context) {
				return ExplosionC3CastHelper.releaseAim(context);
			}
		});
		register("explosion_c4_karura", new JutsuCastHandler() {
			@Override
			public boolean onPress(JutsuCastContext context) {
				return ExplosionC4CastHelper.cast(context);
			}
		});
		// storm_laser_circus and storm_release_laser_circus, registered earlier, are distinct ids
		// bound to different helper classes. Both are accepted because uniqueness is checked per
		// id.
		register("storm_laser_circus", new JutsuCastHandler() {
			@Override
			public boolean onPress(JutsuCastContext context) {
				return StormReleaseCastHelper.castLaserCircus(context);
			}
		});
		register("storm_black_panther", new JutsuCastHandler() {
			@Override
			public boolean onPress(JutsuCastContext context) {
				return StormReleaseCastHelper.castBlackPanther(context);
			}
		});
		register("earth_release_sandwich", new JutsuCastHandler() {
			@Override
			public boolean onPress(JutsuCastContext context) {
				return NatureStoryPortCastHelper.castSandwich(context);
			}
		});
		register("water_release_colliding_wave", new JutsuCastHandler() {
			@Override
			public boolean onPress(JutsuCastContext context) {
				return NatureStoryPortCastHelper.castWave(context);
			}
		});
		register("magnet_black_iron", new JutsuCastHandler() {
			@Override
			public boolean onPress(JutsuCastContext context) {
				return MagnetJutsuCastHelper.castBlackIron(context);
			}
		});
		register("magnet_iron_sand_gathering_assault", new JutsuCastHandler() {
			@Override
			public boolean onPress(JutsuCastContext context) {
				return MagnetJutsuCastHelper.castGatheringAssault(context);
			}
		});
		// Press starts the swarm and release stops it. The chakra drain entry below is press-only.
		register("shino_aburame_kikaichu_sphere", new JutsuCastHandler() {
			@Override
			public boolean onPress(JutsuCastContext context) {
				return AburameJutsuCastHelper.startKikaichuSwarm(context);
			}

			@Override
			public boolean onRelease(JutsuCastContext context) {
				return AburameJutsuCastHelper.stopKikaichuSwarm(context);
			}
		});
		register("shino_aburame_chakra_drain_insect", new JutsuCastHandler() {
			@Override
			public boolean onPress(JutsuCastContext context) {
				return AburameJutsuCastHelper.castChakraDrainSwarm(context);
			}
		});
		register("nara_shadow_possession", new JutsuCastHandler() {
			@Override
			public boolean onPress(JutsuCastContext context) {
				return NaraJutsuCastHelper.castShadowPossession(context);
			}
		});
		register("nara_shadow_strangle", new JutsuCastHandler() {
			@Override
			public boolean onPress(JutsuCastContext context) {
				return NaraJutsuCastHelper.castShadowStrangle(context);
			}
		});
		register("iburi_smoke_form", new JutsuCastHandler() {
			@Override
			public boolean onPress(JutsuCastContext context) {
				return IburiJutsuCastHelper.toggleSmokeForm(context);
			}
		});
		register("iburi_smoke_fist", new JutsuCastHandler() {
			@Override
			public boolean onPress(JutsuCastContext context) {
				return IburiJutsuCastHelper.armSmokeFist(context);
			}
		});
		register("hyuga_byakugan_activate", new JutsuCastHandler() {
			@Override
			public boolean onPress(JutsuCastContext context) {
				return HyugaJutsuCastHelper.toggleByakugan(context);
			}
		});
		// hyuga_byakugan_activate and byakugan both call toggleByakugan. The duplicate check only
		// rejects a repeated id, never a repeated target method.
		register("byakugan", new JutsuCastHandler() {
			@Override
			public boolean onPress(JutsuCastContext context) {
				return HyugaJutsuCastHelper.toggleByakugan(context);
			}
		});
		register("tenseigan", new JutsuCastHandler() {
			@Override
			public boolean onPress(JutsuCastContext context) {
				return TenseiganJutsuCastHelper.toggleTenseigan(context);
			}
		});
		// The Chibaku Tensei and Tengai Shinsei ids share ChibakuTenseiSystem.cast. The handler
		// passes only the context, so any difference between the two must come from what that
		// context carries.
		register("rinnegan_chibaku_tensei", new JutsuCastHandler() {
			@Override
			public boolean onPress(JutsuCastContext context) {
				return ChibakuTenseiSystem.cast(context);
			}
		});
		register("rinnegan_tengai_shinsei", new JutsuCastHandler() {
			@Override
			public boolean onPress(JutsuCastContext context) {
				return ChibakuTenseiSystem.cast(context);
			}
		});
		// One handler per AnimalKind constant, each keyed by that constant's id. Every constant's
		// id must be known to JutsuRequirementRegistry and distinct from every other registered
		// id, or class initialization fails. A constant added to the enum is registered here
		// automatically.
		for (AnimalKind kind : AnimalKind.values()) {
			register(kind.id, new JutsuCastHandler() {
				@Override
				public boolean onPress(JutsuCastContext context) {
					return AnimalPathSummons.cast(context);
				}
			});
		}
		// Both ids get a fresh anonymous handler that calls the same OuterPathJutsu.cast.
		for (String id : new String[] { "rinnegan_demon_statue_chains", "rinnegan_gedo_mazo_summon" }) {
			register(id, new JutsuCastHandler() {
				@Override
				public boolean onPress(JutsuCastContext context) {
					return OuterPathJutsu.cast(context);
				}
			});
		}
		// The mode toggle and the two attacks below are separate ids that all route into
		// AsuraPathJutsu.
		register("rinnegan_asura_mode", new JutsuCastHandler() {
			@Override
			public boolean onPress(JutsuCastContext context) {
				return AsuraPathJutsu.toggle(context);
			}
		});
		register("rinnegan_flaming_arrow_warhead", new JutsuCastHandler() {
			@Override
			public boolean onPress(JutsuCastContext context) {
				return AsuraPathJutsu.startBarrage(context);
			}

			// Unlike the other release handlers, this one passes only the player from the context
			// to stopBarrage, not the whole context.
			@Override
			public boolean onRelease(JutsuCastContext context) {
				return AsuraPathJutsu.stopBarrage(context.getPlayer());
			}
		});
		register("rinnegan_bazooka_arm", new JutsuCastHandler() {
			@Override
			public boolean onPress(JutsuCastContext context) {
				return AsuraPathJutsu.bazooka(context);
			}
		});
		// One handler per KingOfHellLifecycle.Variant constant, keyed by its id. As with the
		// animal kinds, every variant id must be registered in JutsuRequirementRegistry and
		// unique.
		for (KingOfHellLifecycle.Variant variant : KingOfHellLifecycle.Variant.values()) {
			register(variant.id, new JutsuCastHandler() {
				@Override
				public boolean onPress(JutsuCastContext context) {
					return NarakaPathJutsu.cast(context);
				}
			});
		}
		// Lambda form of the same single-method handler as the method references and anonymous
		// classes elsewhere in this block.
		register("rinnegan_six_paths_technique", context -> PainTechnique.cast(context));
		register("rinnegan_soul_removal", new JutsuCastHandler() {
			@Override
			public boolean onPress(JutsuCastContext context) {
				return SoulRemovalSystem.start(context);
			}
		});
		// Press starts the absorption and release ends it through
		// PretaChakraAbsorptionSystem.release.
		register("rinnegan_chakra_absorption", new JutsuCastHandler() {
			@Override
			public boolean onPress(JutsuCastContext context) {
				return PretaChakraAbsorptionSystem.start(context);
			}

			@Override
			public boolean onRelease(JutsuCastContext context) {
				return PretaChakraAbsorptionSystem.release(context);
			}
		});
		register("rinnegan", new JutsuCastHandler() {
			@Override
			public boolean onPress(JutsuCastContext context) {
				return RinneganJutsuCastHelper.toggleRinnegan(context);
			}
		});
		register("rinnegan_universal_pull", new JutsuCastHandler() {
			@Override
			public boolean onPress(JutsuCastContext context) {
				return RinneganJutsuCastHelper.castUniversalPull(context);
			}
		});
		// Press begins charging and release triggers releaseAlmightyPushCharge, so the push is
		// resolved on release.
		register("rinnegan_almighty_push", new JutsuCastHandler() {
			@Override
			public boolean onPress(JutsuCastContext context) {
				return RinneganJutsuCastHelper.startAlmightyPushCharge(context);
			}

			@Override
			public boolean onRelease(JutsuCastContext context) {
				return RinneganJutsuCastHelper.releaseAlmightyPushCharge(context);
			}
		});
		register("wood_arm_extension", new JutsuCastHandler() {
			@Override
			public boolean onPress(JutsuCastContext context) {
				return SenjuJutsuCastHelper.castWoodArmExtension(context);
			}
		});
		register("deep_forest_emergence", new JutsuCastHandler() {
			@Override
			public boolean onPress(JutsuCastContext context) {
				return DeepForestEmergenceCastHelper.cast(context);
			}
		});
		register("senju_wood_dragon", WoodDragonPlayerCastHelper::cast);
		register("wood_locking_wall", new JutsuCastHandler() {
			@Override
			public boolean onPress(JutsuCastContext context) {
				return YamatoWoodLockingWallCastHelper.castWoodLockingWall(context);
			}
		});
		// base_sharingan, base_sharingan_itachi, base_sharingan_obito, uchiha_obito_sharingan and
		// uchiha_kakashi_sharingan all reach UchihaJutsuCastHelper.toggleSharingan, in both the
		// anonymous-class and method-reference forms.
		register("base_sharingan", new JutsuCastHandler() {
			@Override
			public boolean onPress(JutsuCastContext context) {
				return UchihaJutsuCastHelper.toggleSharingan(context);
			}
		});
		register("base_sharingan_itachi", new JutsuCastHandler() {
			@Override
			public boolean onPress(JutsuCastContext context) {
				return UchihaJutsuCastHelper.toggleSharingan(context);
			}
		});
		register("base_sharingan_obito", new JutsuCastHandler() {
			@Override
			public boolean onPress(JutsuCastContext context) {
				return UchihaJutsuCastHelper.toggleSharingan(context);
			}
		});
		register("sasuke_ms", new JutsuCastHandler() {
			@Override
			public boolean onPress(JutsuCastContext context) {
				return UchihaJutsuCastHelper.toggleSasukeMangekyo(context);
			}
		});
		register("itachi_ms", new JutsuCastHandler() {
			@Override
			public boolean onPress(JutsuCastContext context) {
				return UchihaJutsuCastHelper.toggleItachiMangekyo(context);
			}
		});
		register("uchiha_obito_sharingan", UchihaJutsuCastHelper::toggleSharingan);
		register("uchiha_obito_mangekyo", UchihaJutsuCastHelper::toggleObitoMangekyo);
		register("uchiha_obito_kamui_intangibility", KamuiIntangibilityCastHelper::cast);
		register("uchiha_obito_kamui_teleportation", KamuiTeleportationCastHelper::cast);
		register("uchiha_kakashi_sharingan", UchihaJutsuCastHelper::toggleSharingan);
		register("uchiha_kakashi_mangekyo", UchihaJutsuCastHelper::toggleKakashiMangekyo);
		register("uchiha_kakashi_obito_mangekyo", UchihaJutsuCastHelper::toggleKakashiObitoCombo);
		// These register ready-made handler instances taken from static HANDLER fields. Reading
		// the field triggers initialization of that helper class, and a null value at that moment
		// would be rejected by register with an IllegalArgumentException.
		register("uchiha_kakashi_copy", KakashiCopyCastHelper.HANDLER);
		register("uchiha_kakashi_kamui", KakashiKamuiCastHelper.HANDLER);
		register("eternal_mangekyo_sharingan", new JutsuCastHandler() {
			@Override
			public boolean onPress(JutsuCastContext context) {
				return UchihaJutsuCastHelper.toggleEternalMangekyo(context);
			}
		});
		register("uchiha_itachi_crow_genjutsu", new JutsuCastHandler() {
			@Override
			public boolean onPress(JutsuCastContext context) {
				return UchihaJutsuCastHelper.castCrowGenjutsu(context);
			}
		});
		register("itachi_sharingan_coercion", new JutsuCastHandler() {
			@Override
			public boolean onPress(JutsuCastContext context) {
				return UchihaJutsuCastHelper.castSharinganCoercion(context);
			}
		});
		register("itachi_crow_clone", new JutsuCastHandler() {
			@Override
			public boolean onPress(JutsuCastContext context) {
				return UchihaJutsuCastHelper.castCrowClone(context);
			}
		});
		register("uchiha_sasuke_genjutsu", new JutsuCastHandler() {
			@Override
			public boolean onPress(JutsuCastContext context) {
				return UchihaJutsuCastHelper.castSasukeGenjutsu(context);
			}
		});
		register("itachi_shackling_stakes", new JutsuCastHandler() {
			@Override
			public boolean onPress(JutsuCastContext context) {
				return UchihaJutsuCastHelper.castShacklingStakes(context);
			}
		});
		register("itachi_tsukuyomi", new JutsuCastHandler() {
			@Override
			public boolean onPress(JutsuCastContext context) {
				return UchihaJutsuCastHelper.castTsukuyomi(context);
			}
		});
		// Held cast: startPlayer on press and stopPlayer on release, both in
		// ItachiAmaterasuSystem.
		register("itachi_amatersu_fireball", new JutsuCastHandler() {
			@Override
			public boolean onPress(JutsuCastContext context) {
				return ItachiAmaterasuSystem.startPlayer(context);
			}

			@Override
			public boolean onRelease(JutsuCastContext context) {
				return ItachiAmaterasuSystem.stopPlayer(context);
			}
		});
		register("sasuke_uchiha_amatersu_fireball", new JutsuCastHandler() {
			@Override
			public boolean onPress(JutsuCastContext context) {
				return AmaterasuFireballCastHelper.cast(context);
			}
		});
		register("sasuke_uchiha_flame_control", new JutsuCastHandler() {
			@Override
			public boolean onPress(JutsuCastContext context) {
				return FlameControlCastHelper.cast(context);
			}
		});
		// Press starts player control of the flames and release calls stopPlayerControl, so
		// control lasts only while the cast is held.
		register("sasuke_uchiha_amaterasu_flame_control", new JutsuCastHandler() {
			@Override
			public boolean onPress(JutsuCastContext context) {
				return AmaterasuFlameControlSystem.startPlayer(context);
			}

			@Override
			public boolean onRelease(JutsuCastContext context) {
				return AmaterasuFlameControlSystem.stopPlayerControl(context);
			}
		});
		register("obito_kamui", new JutsuCastHandler() {
			@Override
			public boolean onPress(JutsuCastContext context) {
				return KamuiJutsuCastHelper.castObitoKamui(context);
			}
		});
		register("hatake_kamui", new JutsuCastHandler() {
			@Override
			public boolean onPress(JutsuCastContext context) {
				return KamuiJutsuCastHelper.castHatakeKamui(context);
			}
		});
		register("hyuga_air_palm", new JutsuCastHandler() {
			@Override
			public boolean onPress(JutsuCastContext context) {
				return HyugaJutsuCastHelper.castAirPalm(context);
			}
		});
		// Press starts the finger bullets and release stops them. The bone armor entries that
		// follow are press-only toggles.
		register("kaguya_finger_bullets", new JutsuCastHandler() {
			@Override
			public boolean onPress(JutsuCastContext context) {
				return KaguyaJutsuCastHelper.startFingerBullets(context);
			}

			@Override
			public boolean onRelease(JutsuCastContext context) {
				return KaguyaJutsuCastHelper.stopFingerBullets(context);
			}
		});
		register("kaguya_bone_armor", new JutsuCastHandler() {
			@Override
			public boolean onPress(JutsuCastContext context) {
				return KaguyaJutsuCastHelper.toggleBoneArmor(context);
			}
		});
		register("kaguya_bone_armor_curse_mark", new JutsuCastHandler() {
			@Override
			public boolean onPress(JutsuCastContext context) {
				return KaguyaJutsuCastHelper.toggleBoneArmorCurseMark(context);
			}
		});
		// tailed_beast_stage_1 and the three ids in the following loop all call toggleStageOne.
		register("tailed_beast_stage_1", new JutsuCastHandler() {
			@Override
			public boolean onPress(JutsuCastContext context) {
				return TailedBeastModeSystem.toggleStageOne(context);
			}
		});
		// Each iteration creates its own anonymous handler, but all three ids end up with
		// identical behaviour.
		for (String id : new String[] { "tailed_beast_stage_2", "tailed_beast_stage_3", "tailed_beast_mode" }) {
			register(id, new JutsuCastHandler() {
				@Override
				public boolean onPress(JutsuCastContext context) {
					return TailedBeastModeSystem.toggleStageOne(context);
				}
			});
		}
		register("tenseigan_chakra_mode", new JutsuCastHandler() {
			@Override
			public boolean onPress(JutsuCastContext context) {
				return TenseiganChakraModeSystem.toggleMode(context);
			}
		});
		// The rebirth barrage and the silver wheel both stop on release. The golden wheel entry
		// after them has only a start method and uses the default release.
		register("tenseigan_rebirth_barrage", new JutsuCastHandler() {
			@Override
			public boolean onPress(JutsuCastContext context) {
				return TenseiganRebirthJutsuCastHelper.startRebirthBarrage(context);
			}

			@Override
			public boolean onRelease(JutsuCastContext context) {
				return TenseiganRebirthJutsuCastHelper.stopRebirthBarrage(context);
			}
		});
		register("tenseigan_silver_wheel_rebirth", new JutsuCastHandler() {
			@Override
			public boolean onPress(JutsuCastContext context) {
				return TenseiganRebirthJutsuCastHelper.startSilverWheelRebirth(context);
			}

			@Override
			public boolean onRelease(JutsuCastContext context) {
				return TenseiganRebirthJutsuCastHelper.stopSilverWheelRebirth(context);
			}
		});
		register("tenseigan_golden_wheel_rebirth", new JutsuCastHandler() {
			@Override
			public boolean onPress(JutsuCastContext context) {
				return GoldenWheelRebirthCastHelper.startGoldenWheelRebirth(context);
			}
		});
		// One id drives all stages through cycleStage. The weapon ids below are separate entries.
		register("susanoo", new JutsuCastHandler() {
			@Override
			public boolean onPress(JutsuCastContext context) {
				return SusanooModeSystem.cycleStage(context);
			}
		});
		// Resolved only to check that the definition exists while the class is loading. The
		// handler actually registered comes from slotHandler(), and this local is not used after
		// the null check.
		SusanooWeaponDefinition sasukeStageThree = SusanooWeaponRegistry.resolve(SusanooType.SASUKE, 3);
		if (sasukeStageThree == null) {
			throw new IllegalStateException("Sasuke Stage 3 Susanoo weapon definition is missing.");
		}
		// slotHandler() is called once per weapon id. Whether it returns a shared or a new
		// instance does not matter here, since only ids are checked for duplicates.
		register("susanoo_weapon_stage_3", SusanooWeaponRegistry.slotHandler());
		// Stages 4 and 5 are checked together. If either one is missing, initialization stops
		// before either weapon id is registered.
		SusanooWeaponDefinition sasukeStageFour = SusanooWeaponRegistry.resolve(SusanooType.SASUKE, 4);
		SusanooWeaponDefinition sasukeStageFive = SusanooWeaponRegistry.resolve(SusanooType.SASUKE, 5);
		if (sasukeStageFour == null || sasukeStageFive == null) {
			throw new IllegalStateException("Sasuke Stage 4/5 Susanoo sword definitions are missing.");
		}
		register("susanoo_weapon_stage_4", SusanooWeaponRegistry.slotHandler());
		register("susanoo_weapon_stage_5", SusanooWeaponRegistry.slotHandler());
		// susanoo_yasaka_beads is registered with the same slot handler, but no definition
		// existence check is made for it in this block.
		register("susanoo_yasaka_beads", SusanooWeaponRegistry.slotHandler());
		// One handler per sage mode definition. The enhanced-for variable is a fresh
		// effectively-final variable on each iteration, so each anonymous handler captures its own
		// definition and passes that requirement id to toggleMode. One toggle method therefore
		// serves every mode.
		for (SageModeSystem.Definition definition : SageModeSystem.definitions()) {
			register(definition.getRequirementId(), new JutsuCastHandler() {
				@Override
				public boolean onPress(JutsuCastContext context) {
					return SageModeSystem.toggleMode(context, definition.getRequirementId());
				}
			});
		}
		register("kaguya_otsutsuki_ash_killing_bone", new JutsuCastHandler() {
			@Override
			public boolean onPress(JutsuCastContext context) {
				return KaguyaJutsuCastHelper.castAshKillingBone(context);
			}
		});
		register("kaguya_otsutsuki_yomotsu_hirasaka", new JutsuCastHandler() {
			@Override
			public boolean onPress(JutsuCastContext context) {
				return KaguyaJutsuCastHelper.castYomotsuHirasaka(context);
			}
		});
		register("kaguya_otsutsuki_rabbit_hair_needle", new JutsuCastHandler() {
			@Override
			public boolean onPress(JutsuCastContext context) {
				return KaguyaJutsuCastHelper.castRabbitHairNeedle(context);
			}
		});
		// The six paths ids all route to different methods of SixPathsJutsuCastHelper and are
		// press-only.
		register("s_06_p_naruto_six_path_cycle", new JutsuCastHandler() {
			@Override
			public boolean onPress(JutsuCastContext context) {
				return SixPathsJutsuCastHelper.castSixPathCycle(context);
			}
		});
		register("s_06_p_naruto_super_tb_rasenshurikens", new JutsuCastHandler() {
			@Override
			public boolean onPress(JutsuCastContext context) {
				return SixPathsJutsuCastHelper.castSuperTailedBeastRasenshuriken(context);
			}
		});
		register("s_06_p_obito_truth_seeking_blast", new JutsuCastHandler() {
			@Override
			public boolean onPress(JutsuCastContext context) {
				return SixPathsJutsuCastHelper.castTruthSeekingBlast(context);
			}
		});
		register("s_06_p_obito_truth_seeking_shield", new JutsuCastHandler() {
			@Override
			public boolean onPress(JutsuCastContext context) {
				return SixPathsJutsuCastHelper.castTruthSeekingShield(context);
			}
		});
		register("red_hair_uzumaki_sealing_chains", new JutsuCastHandler() {
			@Override
			public boolean onPress(JutsuCastContext context) {
				return UzumakiJutsuCastHelper.startUzumakiChains(context);
			}
		});
		// Held cast: the press starts the shadow clones and the release calls releaseShadowClone.
		register("naruto_uzumaki_multi_shadow_clone", new JutsuCastHandler() {
			@Override
			public boolean onPress(JutsuCastContext context) {
				return UzumakiJutsuCastHelper.startShadowClone(context);
			}

			@Override
			public boolean onRelease(JutsuCastContext context) {
				return UzumakiJutsuCastHelper.releaseShadowClone(context);
			}
		});
		register("naruto_uzumaki_rasenshuriken", UzumakiRasenshuriken::cast);
		register("naruto_uzumaki_rasengan", new JutsuCastHandler() {
			@Override
			public boolean onPress(JutsuCastContext context) {
				return UzumakiJutsuCastHelper.startRasengan(context);
			}
		});
		// The Chidori family is registered by method reference to each helper's start method, so
		// it is press-only with the default release.
		register("sasuke_uchiha_chidori", ChidoriJutsuCastHelper::startChidori);
		register("sasuke_uchiha_chidori_current", ChidoriCurrentJutsuCastHelper::startChidoriCurrent);
		register("sasuke_uchiha_chidori_spear", ChidoriSpearJutsuCastHelper::startChidoriSpear);
		register("sasuke_uchiha_kirin", KirinCastHelper::startKirin);
		register("night_guy", new JutsuCastHandler() {
			@Override
			public boolean onPress(JutsuCastContext context) {
				return NightGuyJutsuCastHelper.cast(context);
			}
		});
		// The press starts charging the size change and the release applies it through
		// releaseMultiSizeCharge. The human boulder below is a single press.
		register("akimichi_multi_size_technique", new JutsuCastHandler() {
			@Override
			public boolean onPress(JutsuCastContext context) {
				return AkimichiJutsuSystem.startMultiSizeCharge(context);
			}

			@Override
			public boolean onRelease(JutsuCastContext context) {
				return AkimichiJutsuSystem.releaseMultiSizeCharge(context);
			}
		});
		register("akimichi_human_boulder", AkimichiJutsuSystem::castHumanBoulder);
		register("sai_super_beast_scroll_lion", SaiLionCastHelper::cast);
		register("sai_ink_flush", SaiInkFlushSystem::cast);
		register("academy_clone_technique", AcademyCloneCastHelper::cast);
		// Each clan progression class receives a reference to the private register, so the entries
		// it adds go through the same validation and the same duplicate check as the ones written
		// here. A clan id that collides with an earlier registration stops class initialization.
		KurenaiClanProgression.registerCasts(JutsuCastRegistry::register);
		TayuyaClanProgression.registerCasts(JutsuCastRegistry::register);
		TentenClanProgression.registerCasts(JutsuCastRegistry::register);
		// The Hyuga taijutsu entries are placed between clan registrations. Only their ids must be
		// unique; where they fall in the order changes only the iteration order of the maps.
		register("hyuga_revolving_heaven", HyugaClanTaijutsu::castRevolvingHeaven);
		register("hyuga_sixty_four_palms", HyugaClanTaijutsu::castSixtyFourPalms);
		InuzukaClanProgression.registerCasts(JutsuCastRegistry::register);
		LeeClanProgression.registerCasts(JutsuCastRegistry::register);
	}

	/**
	 * Private and empty so the class is only ever used through its static methods.
	 */
	private JutsuCastRegistry() {
	}

	/**
	 * Returns null for a null id, an unknown id, or an empty string, because register never stores
	 * an empty id. Callers that cannot handle null should use require instead.
	 */
	public static JutsuCastHandler get(String requirementId) {
		return requirementId == null ? null : HANDLERS.get(requirementId);
	}

	/**
	 * Strict form of get: a null or empty id throws IllegalArgumentException, and an id with no
	 * handler throws IllegalStateException naming the id. A non-null return is therefore
	 * guaranteed.
	 */
	public static JutsuCastHandler require(String requirementId) {
		if (requirementId == null || requirementId.isEmpty()) {
			throw new IllegalArgumentException("Jutsu executor lookup requires a requirement id.");
		}
		JutsuCastHandler handler = get(requirementId);
		if (handler == null) {
			throw new IllegalStateException("No JutsuExecutor registered for requirement id: " + requirementId);
		}
		return handler;
	}

	/**
	 * Same lookup rules as get, but reads DEFINITIONS. Because both maps share keys, this is
	 * non-null exactly when get is non-null for the same id.
	 */
	public static JutsuDefinition getDefinition(String requirementId) {
		return requirementId == null ? null : DEFINITIONS.get(requirementId);
	}

	/**
	 * Strict form of getDefinition, with the same two exceptions as require: argument errors for a
	 * null or empty id, state errors for an id that was never registered.
	 */
	public static JutsuDefinition requireDefinition(String requirementId) {
		if (requirementId == null || requirementId.isEmpty()) {
			throw new IllegalArgumentException("Jutsu definition lookup requires a requirement id.");
		}
		JutsuDefinition definition = getDefinition(requirementId);
		if (definition == null) {
			throw new IllegalStateException("No JutsuDefinition registered for requirement id: " + requirementId);
		}
		return definition;
	}

	/**
	 * Order matters: the cheap argument checks come first, then the requirement lookup, then the
	 * duplicate check, and both maps are written only at the end. A rejected call therefore leaves
	 * neither map changed.
	 */
	private static void register(String requirementId, JutsuCastHandler handler) {
		if (requirementId == null || requirementId.isEmpty()) {
			throw new IllegalArgumentException("Cannot register a jutsu executor without a requirement id.");
		}
		if (handler == null) {
			throw new IllegalArgumentException("Cannot register a missing jutsu executor for " + requirementId + ".");
		}
		// Requires JutsuRequirementRegistry to already know the id at the moment this runs. An
		// entry here therefore cannot exist without a matching requirement, and the requirement
		// found is the one the definition is built from.
		JutsuRequirement requirement = JutsuRequirementRegistry.get(requirementId);
		if (requirement == null) {
			throw new IllegalStateException("Cannot register a jutsu executor for unknown requirement " + requirementId + ".");
		}
		// Without this check, a second put would silently replace the first handler. Throwing
		// instead makes every collision between the ids above, the loops and the clan progression
		// classes stop initialization.
		if (HANDLERS.containsKey(requirementId)) {
			throw new IllegalStateException("Duplicate jutsu executor registration for " + requirementId + ".");
		}
		HANDLERS.put(requirementId, handler);
		// The definition is derived from the requirement fetched above, not passed in by the
		// caller, so every handler's definition reflects the registry's requirement for that id.
		DEFINITIONS.put(requirementId, JutsuDefinition.fromRequirement(requirement));
	}
}
