/*
 * Turns a compact effect message (effect id, position, direction, strength, attack type and salt)
 * into client-side particle bursts. spawn normalizes the direction, seeds one Random from salt, id
 * and attack type, and hands off to one handler, so the same inputs replay the same random layout.
 * Handlers mix vanilla ParticleTypes, this mod's particle classes and WindReleaseCastHelper's cone
 * and smoke builders, and most of their particles go through the shared emitters emitRadial,
 * emitBasicCone and emitSmokeCone. Most particles first ask JutsuVisualBudget for permission with
 * a key of salt times 31 plus a per-effect offset plus the particle's index, and a refusal skips
 * only that particle. Some flashes and rings are spawned without asking.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.Random;

import net.mcreator.iceeramen.entity.renderer.IceSpikeShatterClientEffect;
import net.mcreator.iceeramen.entity.renderer.LavaScorchingStreamImpactClientEffect;
import net.mcreator.iceeramen.particle.AmaterasuParticleParticle;
import net.mcreator.iceeramen.particle.BlackStormParticleParticle;
import net.mcreator.iceeramen.particle.BloodwaterparticleParticle;
import net.mcreator.iceeramen.particle.BoilVacuumSmokeParticle;
import net.mcreator.iceeramen.particle.ChidoriparticlesParticle;
import net.mcreator.iceeramen.particle.DestroyerFlameChakraParticle;
import net.mcreator.iceeramen.particle.DestroyerFlameContactFlashParticle;
import net.mcreator.iceeramen.particle.DestroyerFlameEmberParticle;
import net.mcreator.iceeramen.particle.DestroyerFlameSmallFlameParticle;
import net.mcreator.iceeramen.particle.DestroyerFlameSmokeParticle;
import net.mcreator.iceeramen.particle.DustBeamEndpointGlowParticle;
import net.mcreator.iceeramen.particle.DustBeamEndpointImpactParticle;
import net.mcreator.iceeramen.particle.GreatFireballEmberParticle;
import net.mcreator.iceeramen.particle.GreatFireballFlameParticle;
import net.mcreator.iceeramen.particle.GreatFireballFlashParticle;
import net.mcreator.iceeramen.particle.GreatFireballImpactRingParticle;
import net.mcreator.iceeramen.particle.GreatFireballSmokeParticle;
import net.mcreator.iceeramen.particle.IceParticleParticle;
import net.mcreator.iceeramen.particle.KirinIonSmokeParticle;
import net.mcreator.iceeramen.particle.KirinShockRingParticle;
import net.mcreator.iceeramen.particle.KirinStormCrackleParticle;
import net.mcreator.iceeramen.particle.KirinStormSparkParticle;
import net.mcreator.iceeramen.particle.KirinStrikeFlashParticle;
import net.mcreator.iceeramen.particle.LavarepalceparticleParticle;
import net.mcreator.iceeramen.particle.LightningArcParticle;
import net.mcreator.iceeramen.particle.LightningBallArcParticle;
import net.mcreator.iceeramen.particle.LightningBallFlashParticle;
import net.mcreator.iceeramen.particle.LightningBallShockRingParticle;
import net.mcreator.iceeramen.particle.LightningBallSparkParticle;
import net.mcreator.iceeramen.particle.LightningFlashParticle;
import net.mcreator.iceeramen.particle.LightningIonSmokeParticle;
import net.mcreator.iceeramen.particle.LightningShockRingParticle;
import net.mcreator.iceeramen.particle.LightningSparkParticle;
import net.mcreator.iceeramen.particle.MuddyEarthParticlesParticle;
import net.mcreator.iceeramen.particle.ObitoTruthSeekingParticle;
import net.mcreator.iceeramen.particle.OtsutsukiPortalParticle;
import net.mcreator.iceeramen.particle.PhoenixFlowerEmberParticle;
import net.mcreator.iceeramen.particle.PhoenixFlowerFlameParticle;
import net.mcreator.iceeramen.particle.PhoenixFlowerFlashParticle;
import net.mcreator.iceeramen.particle.PhoenixFlowerImpactParticle;
import net.mcreator.iceeramen.particle.PhoenixFlowerImpactRingParticle;
import net.mcreator.iceeramen.particle.PhoenixFlowerSmokeParticle;
import net.mcreator.iceeramen.particle.RasenganWhirlpoolParticle;
import net.mcreator.iceeramen.particle.RasenganparticleParticle;
import net.mcreator.iceeramen.particle.SharkBulletFoamParticle;
import net.mcreator.iceeramen.particle.SharkBulletImpactSplashParticle;
import net.mcreator.iceeramen.particle.SharkBulletSprayParticle;
import net.mcreator.iceeramen.particle.ShockwaveParticleParticle;
import net.mcreator.iceeramen.particle.StormParticleParticle;
import net.mcreator.iceeramen.particle.WaterDragonFoamParticle;
import net.mcreator.iceeramen.particle.WaterDragonImpactRingParticle;
import net.mcreator.iceeramen.particle.WaterDragonSprayParticle;
import net.mcreator.iceeramen.particle.WindAirSmokeParticle;
import net.mcreator.iceeramen.particle.WindDustScrapeParticle;
import net.mcreator.iceeramen.particle.WindImpactBurstParticle;
import net.mcreator.iceeramen.particle.WindPressureRingParticle;
import net.minecraft.block.Blocks;
import net.minecraft.client.Minecraft;
import net.minecraft.client.world.ClientWorld;
import net.minecraft.particles.BasicParticleType;
import net.minecraft.particles.BlockParticleData;
import net.minecraft.particles.IParticleData;
import net.minecraft.particles.ParticleTypes;
import net.minecraft.particles.RedstoneParticleData;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Client-only holder of static methods; the private constructor keeps it from being instantiated.
 */
@OnlyIn(Dist.CLIENT)
final class JutsuVisualBurstClient {
	private JutsuVisualBurstClient() {
	}

	/**
	 * effectId selects exactly one handler, and an id outside 1 to 36 spawns nothing because the
	 * chain has no final else. strength and attackType mean different things per handler: a radius
	 * for 36, a beam length for 28, a trail distance for 26 and an element selector for 33, while
	 * several handlers read attackType only as a zero or non-zero flag.
	 */
	static void spawn(int effectId, Vector3d pos, Vector3d dir, float strength, int attackType, int salt) {
		ClientWorld level = Minecraft.func_71410_x().field_71441_e;
		// Without a client level there is nowhere to add particles, so the call returns before any
		// work is done.
		if (level == null) {
			return;
		}
		// Handlers scale and offset by this vector, so it first passes through safeNormalize,
		// which is given straight up (0, 1, 0) as the vector to fall back on.
		Vector3d normalized = WindReleaseCastHelper.safeNormalize(dir, new Vector3d(0.0, 1.0, 0.0));
		// The seed mixes salt, effectId and attackType in long arithmetic (salt is widened by the
		// long multiplier), so repeating a message with the same three values replays the same
		// layout, while changing any one of them reshuffles it. A handler's emitters all share
		// this one Random, so the order of calls inside a handler fixes which draws each emitter
		// gets.
		Random random = new Random(salt * 341873128712L + effectId * 132897987541L + attackType);
		if (effectId == 1) {
			// The vacuum impact sprays away from the travel direction, so the normalized vector is
			// negated here rather than inside the handler.
			spawnVacuumImpact(level, pos, normalized.func_186678_a(-1.0), strength, salt, random);
		} else if (effectId == 2) {
			spawnBreakthroughImpact(level, pos, normalized, strength, salt, random);
		} else if (effectId == 3) {
			spawnMuzzle(level, pos, normalized, strength, salt, random, false);
		} else if (effectId == 4) {
			spawnMuzzle(level, pos, normalized, strength, salt, random, true);
		} else if (effectId == 5) {
			spawnReflection(level, pos, normalized, salt, random);
		} else if (effectId == 6) {
			spawnGreatFireballImpact(level, pos, normalized, strength, salt, random);
		} else if (effectId == 7) {
			spawnGreatFireballMuzzle(level, pos, normalized, salt, random);
		} else if (effectId == 8) {
			// For the water dragon impact only zero versus non-zero matters: any non-zero
			// attackType selects the larger direct-hit burst.
			spawnWaterDragonImpact(level, pos, normalized, strength, attackType != 0, salt, random);
		} else if (effectId == 9) {
			spawnWaterDragonFormation(level, pos, normalized, salt, random);
		} else if (effectId == 10) {
			spawnDestroyerFlameImpact(level, pos, normalized, strength, salt, random);
		} else if (effectId == 11) {
			spawnDestroyerFlameMuzzle(level, pos, normalized, salt, random);
		} else if (effectId == 12) {
			spawnEarthSpikeImpact(level, pos, normalized, strength, salt, random);
		} else if (effectId == 13) {
			spawnEarthSpikePulse(level, pos, strength, salt, random);
		} else if (effectId == 14) {
			// Any non-zero attackType selects the denser destructive smoke.
			spawnSubstitutionSmoke(level, pos, attackType != 0, salt, random);
		} else if (effectId == 15) {
			spawnRasenganImpact(level, pos, normalized, strength, salt, random);
		} else if (effectId == 16) {
			spawnPhoenixImpact(level, pos, normalized, salt, random);
		} else if (effectId == 17) {
			// attackType is passed through as the release index, which speeds up the flames.
			spawnPhoenixRelease(level, pos, normalized, attackType, salt, random);
		} else if (effectId == 18) {
			spawnPhoenixContact(level, pos, strength, salt, random);
		} else if (effectId == 19) {
			// For 19 and 20, attackType is the pulse number that trims arc and spark counts.
			spawnLightningPulse(level, pos, normalized, attackType, salt, random);
		} else if (effectId == 20) {
			spawnLightningTarget(level, pos, normalized, attackType, salt, random);
		} else if (effectId == 21) {
			spawnLightningImpact(level, pos, normalized, strength, salt, random);
		} else if (effectId == 22) {
			spawnLightningMuzzle(level, pos, normalized, salt, random);
		} else if (effectId == 23) {
			spawnLightningField(level, pos, salt, random);
		} else if (effectId == 24) {
			// A non-zero attackType means a direct hit, which gives less spray and no foam.
			spawnSharkBulletSplash(level, pos, normalized, strength, attackType != 0, salt, random);
                } else if (effectId == 25) {
                        spawnCrystalShurikenRelease(level, pos, normalized, salt, random);
                } else if (effectId == 26) {
                        spawnCrystalShurikenTrail(level, pos, normalized, strength, salt, random);
                } else if (effectId == 27) {
                        spawnCrystalShurikenImpact(level, pos, salt, random);
                } else if (effectId == 28) {
                        spawnDustBeamEndpoint(level, pos, normalized, strength, salt, random);
                } else if (effectId == 29) {
                        // A non-zero attackType selects the larger burst with the wider radius.
                        spawnNightGuyImpact(level, pos, attackType != 0, salt, random);
		} else if (effectId == 30) {
			spawnIceSpikeShatter(level, pos, strength, salt, random);
		} else if (effectId == 31) {
			spawnDustBeamClash(level, pos, strength, attackType, salt, random);
		} else if (effectId == 32) {
			spawnScorchGreatBlast(level, pos, salt, random);
		} else if (effectId == 33) {
			// attackType becomes the element number, which picks the particle mix.
			spawnElementalCombatBurst(level, pos, normalized, strength, attackType, salt, random);
		} else if (effectId == 34) {
			// Lava stream impacts are handed off whole. That effect gets salt and attackType but
			// neither the local Random nor the normalized direction.
			LavaScorchingStreamImpactClientEffect.spawn(level, pos, strength, attackType, salt);
		} else if (effectId == 35) {
			spawnChidoriImpact(level, pos, normalized, strength, salt, random);
		} else if (effectId == 36) {
			spawnKirinImpact(level, pos, strength, salt, random);
		}
	}

	/**
	 * Radial element bursts around {@code pos}: {@code element} selects the
	 * particle mix, {@code strength} (clamped) drives spread and, for some
	 * elements, particle count.
	 */
	private static void spawnElementalCombatBurst(ClientWorld level, Vector3d pos, Vector3d dir, float strength, int element, int salt, Random rng) {
		// Strength is clamped into 0.05 to 16 before any case reads it, so a negative or very
		// large strength still gives a finite spread. Counts that scale can grow large: case 11 at
		// strength 4 draws max(28, (int)(42 × 4.0)) = 168 earth particles.
		double scale = MathHelper.func_151237_a(strength, 0.05, 16.0);
		// Each case returns on its own. An element with no case, such as 0 or anything above 35,
		// draws nothing.
		switch (element) {
			// Cases 1 to 4 use fixed counts, each smaller than the 200-key step between their
			// offsets, and let strength scale only the Gaussian spread.
			case 1: {
				emitRadial(level, ParticleTypes.field_197631_x, pos, 96, scale, scale, 0.35, salt, 21000, rng);
				emitRadial(level, ParticleTypes.field_218419_B, pos, 20, scale * 0.7, scale * 0.7, 0.08, salt, 21200, rng);
				return;
			}
			case 2: {
				emitRadial(level, ParticleTypes.field_197631_x, pos, 170, scale, scale * 0.7, 0.48, salt, 21400, rng);
				emitRadial(level, ParticleTypes.field_197627_t, pos, 64, scale, scale * 0.6, 0.9, salt, 21600, rng);
				emitRadial(level, ParticleTypes.field_218419_B, pos, 32, scale * 0.9, scale * 0.8, 0.12, salt, 21800, rng);
				return;
			}
			case 3: {
				emitRadial(level, ParticleTypes.field_197629_v, pos, 72, scale, scale * 0.34, 0.5, salt, 22000, rng);
				emitRadial(level, AmaterasuParticleParticle.particle, pos, 144, scale, scale * 0.34, 0.5, salt, 22200, rng);
				emitRadial(level, ParticleTypes.field_218419_B, pos, 28, scale, scale * 0.34, 1.0, salt, 22400, rng);
				return;
			}
			case 4: {
				emitRadial(level, ParticleTypes.field_197627_t, pos, 72, scale, scale, 0.3, salt, 22600, rng);
				emitRadial(level, AmaterasuParticleParticle.particle, pos, 108, scale, scale, 0.3, salt, 22800, rng);
				emitRadial(level, ParticleTypes.field_218419_B, pos, 24, scale, scale, 0.5, salt, 23000, rng);
				return;
			}
			case 5: {
				// Five stacked rings. Band b sits 0, 4, 8, 12 or 18 above pos with spread 1, 2, 4,
				// 6 or 9 and count 44 + 18b, giving 44, 62, 80, 98 and 116 particles, 400 in all.
				// Only the ground band gets vertical spread 2. Strength is ignored here.
				for (int band = 0; band < 5; band++) {
					double height = band == 0 ? 0 : band == 1 ? 4 : band == 2 ? 8 : band == 3 ? 12 : 18;
					double spread = band == 0 ? 1 : band == 1 ? 2 : band == 2 ? 4 : band == 3 ? 6 : 9;
					emitRadial(level, ParticleTypes.field_197631_x, pos.func_72441_c(0, height, 0), 44 + band * 18, spread, band == 0 ? 2 : 1, 0.22, salt, 23200 + band * 200, rng);
				}
				return;
			}
			case 6:
			case 7: {
				// Elements 6 and 7 share a floor of 12 particles: strength 0.3 gives (int)7.2 = 7,
				// which is raised to 12, while strength 2 gives 48. Spread is a fixed 5 blocks and
				// the starting speed is near zero.
				int amount = Math.max(12, (int)(24 * scale));
				emitRadial(level, ParticleTypes.field_218418_af, pos, amount, 5.0, 5.0, 0.001, salt, 24400, rng);
				// Element 7 adds a second layer of the same size from a separate key block, which
				// doubles the draw.
				if (element == 7) {
					emitRadial(level, BlackStormParticleParticle.particle, pos, amount, 5.0, 5.0, 0.001, salt, 24600, rng);
				}
				return;
			}
			case 8: {
				// A fixed small burst that ignores strength: 12 red dust flecks at size 1.25 and 8
				// orange ones at size 0.95, with size given as the last RedstoneParticleData
				// argument.
				emitRadial(level, new RedstoneParticleData(1.0F, 0.08F, 0.03F, 1.25F), pos, 12, 0.28, 0.34, 0.01, salt, 24800, rng);
				emitRadial(level, new RedstoneParticleData(1.0F, 0.72F, 0.18F, 0.95F), pos, 8, 0.22, 0.28, 0.01, salt, 24900, rng);
				return;
			}
			case 9: {
				emitRadial(level, ParticleTypes.field_239813_am_, pos, 48, 1.5 * scale, 1.5 * scale, 0.1, salt, 25000, rng);
				emitRadial(level, ParticleTypes.field_239820_at_, pos, 48, 1.5 * scale, 1.5 * scale, 0.1, salt, 25200, rng);
				return;
			}
			case 10: {
				emitRadial(level, MuddyEarthParticlesParticle.particle, pos, 44, scale * 0.45, scale * 0.35, 0.1, salt, 25400, rng);
				// The second layer appears only once the clamped strength reaches 4, and it adds
				// four particles.
				if (scale >= 4.0) {
					emitRadial(level, ParticleTypes.field_197627_t, pos, 4, scale * 0.16, 0.2, 0.04, salt, 25600, rng);
				}
				return;
			}
			case 11: {
				emitRadial(level, MuddyEarthParticlesParticle.particle, pos, Math.max(28, (int)(42 * scale)), 1.1 * scale, scale, 0.07, salt, 25800, rng);
				emitRadial(level, ParticleTypes.field_218417_ae, pos, Math.max(6, (int)(12 * scale)), 0.7 * scale, 0.6 * scale, 0.02, salt, 26000, rng);
				emitRadial(level, ParticleTypes.field_197627_t, pos, Math.max(2, (int)(4 * scale)), 0.24 * scale, 0.24 * scale, 0.02, salt, 26200, rng);
				return;
			}
			case 12: {
				// Speed 1.0E-5 gives these particles a near-zero starting speed, so the burst
				// takes its shape from the scattered spawn points.
				emitRadial(level, ShockwaveParticleParticle.particle, pos, Math.max(18, (int)(28 * scale)), 1.4 * scale, 1.1 * scale, 1.0E-5, salt, 26400, rng);
				emitRadial(level, ParticleTypes.field_197627_t, pos, Math.max(10, (int)(18 * scale)), 1.1 * scale, 1.1 * scale, 1.0E-5, salt, 26600, rng);
				return;
			}
			case 13: {
				emitRadial(level, BlackStormParticleParticle.particle, pos, 36, scale * 0.55, scale * 0.55, 0.45, salt, 26800, rng);
				emitRadial(level, ParticleTypes.field_197627_t, pos, 8, scale * 0.35, scale * 0.35, 0.25, salt, 27000, rng);
				return;
			}
			case 14: {
				emitRadial(level, ParticleTypes.field_197627_t, pos, Math.max(4, (int)(8 * scale)), 0.7 * scale, 0.7 * scale, 0.25, salt, 27200, rng);
				emitRadial(level, StormParticleParticle.particle, pos, Math.max(12, (int)(34 * scale)), 0.9 * scale, 0.9 * scale, 0.5, salt, 27400, rng);
				return;
			}
			case 15: {
				// Vertical spread stays at 0.1 while horizontal spread grows with strength, which
				// keeps this burst flat. The second layer never drops below 24 particles and
				// reaches (int)(5 × 8.0) = 40 at strength 5.
				emitRadial(level, ParticleTypes.field_197627_t, pos, 4, scale * 0.2, 0.1, 0.0, salt, 27600, rng);
				emitRadial(level, ParticleTypes.field_218417_ae, pos, Math.max(24, (int)(scale * 8.0)), scale * 0.45, 0.10, 0.005, salt, 27800, rng);
				return;
			}
			case 16: {
				emitRadial(level, ParticleTypes.field_197598_I, pos, Math.max(8, (int)(18 * scale)), 0.36 * scale, 0.55 * scale, 0.03, salt, 28000, rng);
				return;
			}
			case 17: {
				emitRadial(level, AmaterasuParticleParticle.particle, pos, Math.max(24, (int)(80 * scale)), 5.0, 5.0, 0.001, salt, 28200, rng);
				return;
			}
			case 18: {
				emitRadial(level, ChidoriparticlesParticle.particle, pos, 90, scale, scale, 0.5, salt, 28400, rng);
				return;
			}
			case 19: {
				emitRadial(level, BloodwaterparticleParticle.particle, pos, Math.max(8, (int)(32 * scale)), 3.0, 3.0, 0.01, salt, 28600, rng);
				return;
			}
			case 20: {
				emitRadial(level, ParticleTypes.field_197599_J, pos, Math.max(8, (int)(40 * scale)), scale, scale, 0.001, salt, 28800, rng);
				return;
			}
			case 21: {
				emitRadial(level, IceParticleParticle.particle, pos, Math.max(12, (int)(48 * scale)), scale, scale, 0.1, salt, 29000, rng);
				return;
			}
			case 22: {
				// The count can fall to one: strength 0.05 gives (int)0.4 = 0, which is lifted to
				// 1.
				emitRadial(level, ParticleTypes.field_197627_t, pos, Math.max(1, (int)(8 * scale)), scale, scale, 1.0, salt, 29200, rng);
				return;
			}
			case 23: {
				// A single particle with near-zero spread and speed, so this effect rests on that
				// particle type alone.
				emitRadial(level, OtsutsukiPortalParticle.particle, pos, 1, 0.1, 0.1, 1.0E-5, salt, 29400, rng);
				return;
			}
			case 24: {
				emitRadial(level, ShockwaveParticleParticle.particle, pos, Math.max(8, (int)(32 * scale)), scale, scale, 0.001, salt, 29600, rng);
				return;
			}
			case 25: {
				emitRadial(level, new RedstoneParticleData(0.75F, 0.03F, 0.03F, 0.75F), pos, 6, 0.1, 0.1, 0.01, salt, 29800, rng);
				return;
			}
			case 26: {
				emitRadial(level, ParticleTypes.field_197631_x, pos, 8, 0.25, 0.18, 0.025, salt, 30000, rng);
				return;
			}
			case 27: {
				emitRadial(level, ObitoTruthSeekingParticle.particle, pos, Math.max(4, (int)(24 * scale)), scale, scale, 0.01, salt, 30200, rng);
				return;
			}
			case 28: {
				// Cases 28 to 35 share one shape, 20 particles with spread 3 and Gaussian speed
				// 1.0. They differ only in particle type and key block.
				emitRadial(level, RasenganparticleParticle.particle, pos, 20, 3, 3, 1.0, salt, 30400, rng);
				return;
			}
			case 29: {
				emitRadial(level, ParticleTypes.field_197592_C, pos, 20, 3, 3, 1.0, salt, 30600, rng);
				return;
			}
			case 30: {
				emitRadial(level, ParticleTypes.field_197594_E, pos, 20, 3, 3, 1.0, salt, 30800, rng);
				return;
			}
			case 31: {
				emitRadial(level, ParticleTypes.field_197599_J, pos, 20, 3, 3, 1.0, salt, 31000, rng);
				return;
			}
			case 32: {
				emitRadial(level, ParticleTypes.field_218422_X, pos, 20, 3, 3, 1.0, salt, 31200, rng);
				return;
			}
			case 33: {
				emitRadial(level, ParticleTypes.field_197613_f, pos, 20, 3, 3, 1.0, salt, 31400, rng);
				return;
			}
			case 34: {
				emitRadial(level, ParticleTypes.field_239811_B_, pos, 20, 3, 3, 1.0, salt, 31600, rng);
				return;
			}
			case 35: {
				emitRadial(level, LavarepalceparticleParticle.particle, pos, 20, 3, 3, 1.0, salt, 31800, rng);
				return;
			}
		}
	}

	private static void spawnDustBeamClash(ClientWorld level, Vector3d pos, float strength, int attackType, int salt, Random random) {
		// Strength has a floor of 0.45 but no ceiling. attackType 3 is the heavy variant with
		// fixed spreads, and 4 and 2 change only the counts.
		double scale = Math.max(0.45, strength);
		// Counts per attackType: 3 gives 180 glow, 110 impact and 96 rod particles; 4 gives 26, 14
		// and 22; 2 gives 24, 10 and 28; any other value gives 24, 10 and 18.
		int glowCount = attackType == 3 ? 180 : (attackType == 4 ? 26 : 24);
		int impactCount = attackType == 3 ? 110 : (attackType == 4 ? 14 : 10);
		int rodCount = attackType == 3 ? 96 : (attackType == 4 ? 22 : (attackType == 2 ? 28 : 18));
		emitRadial(level, DustBeamEndpointGlowParticle.particle, pos, glowCount, scale,
				attackType == 3 ? 2.8 : scale, 0.08, salt, 19000, random);
		emitRadial(level, DustBeamEndpointImpactParticle.particle, pos, impactCount, attackType == 3 ? 3.0 : scale * 0.55,
				attackType == 3 ? 1.95 : scale * 0.55, 0.045, salt, 19400, random);
		// Only the heavy variant adds a faster glow layer raised 0.15 above pos.
		if (attackType == 3) {
			emitRadial(level, DustBeamEndpointGlowParticle.particle, pos.func_72441_c(0.0, 0.15, 0.0), 70, 1.3, 1.05, 0.22, salt, 19700, random);
		}
		// The heavy variant fixes the rod spread at 3.25 horizontally and 2.2 vertically; the
		// others use 0.48 × scale for both.
		emitRadial(level, ParticleTypes.field_197624_q, pos, rodCount, attackType == 3 ? 3.25 : scale * 0.48,
				attackType == 3 ? 2.2 : scale * 0.48, 0.11, salt, 19900, random);
	}

	/*
	 * Layered blast: the particle index picks a band, and each band sets the
	 * particle type, spread and speed. The last bands use hot and bright
	 * redstone dust.
	 */
	private static void spawnScorchGreatBlast(ClientWorld level, Vector3d pos, int salt, Random random) {
		RedstoneParticleData lavaCore = new RedstoneParticleData(1.0F, 0.32F, 0.08F, 2.35F);
		RedstoneParticleData lavaFringe = new RedstoneParticleData(1.0F, 0.78F, 0.36F, 1.65F);
		// The loop index is the layer index, since i stays below 384. Band sizes are 8, 10, 90,
		// 20, 72, 30 and 42 vanilla particles, then 60 hot lava dust (indexes 272 to 331) and 52
		// fringe dust (332 to 383).
		for (int i = 0; i < 384; i++) {
			// A refused key skips the particle before any Gaussian is drawn, so each refusal moves
			// every later particle onto different random values.
			if (!JutsuVisualBudget.tryConsumeAmbient(level, pos, salt * 31 + 20500 + i)) {
				continue;
			}
			int layer = i % 384;
			BasicParticleType particle;
			double radial;
			double vertical;
			double speed;
			if (layer < 8) {
				particle = ParticleTypes.field_218419_B;
				radial = 1.4;
				vertical = 1.0;
				speed = 0.02;
			} else if (layer < 18) {
				particle = ParticleTypes.field_197627_t;
				radial = 4.8;
				vertical = 2.3;
				speed = 0.08;
			} else if (layer < 108) {
				particle = ParticleTypes.field_197631_x;
				radial = 8.0;
				vertical = 3.4;
				speed = 0.18;
			} else if (layer < 128) {
				particle = ParticleTypes.field_197595_F;
				radial = 6.8;
				vertical = 2.0;
				speed = 0.12;
			} else if (layer < 200) {
				particle = ParticleTypes.field_197594_E;
				radial = 9.2;
				vertical = 3.8;
				speed = 0.055;
			} else if (layer < 230) {
				particle = ParticleTypes.field_218417_ae;
				radial = 7.6;
				vertical = 3.0;
				speed = 0.018;
			} else if (layer < 272) {
				particle = ParticleTypes.field_197598_I;
				radial = 5.5;
				vertical = 1.8;
				speed = 0.08;
			} else {
				// Null marks the dust bands. Their data objects are built before the loop and
				// chosen again at spawn time by the same 332 threshold.
				particle = null;
				boolean hot = layer < 332;
				radial = hot ? 8.6 : 7.2;
				vertical = hot ? 2.6 : 2.2;
				speed = hot ? 0.045 : 0.035;
			}
			double x = pos.field_72450_a + random.nextGaussian() * radial;
			// Height lift per band: dust rises 0.15, indexes 128 to 229 rise 0.5, and the rest are
			// not lifted.
			double y = pos.field_72448_b + (layer >= 272 ? 0.15 : (layer >= 128 && layer < 230 ? 0.5 : 0.0))
					+ random.nextGaussian() * vertical;
			double z = pos.field_72449_c + random.nextGaussian() * radial;
			double vx = random.nextGaussian() * speed;
			double vy = random.nextGaussian() * speed;
			double vz = random.nextGaussian() * speed;
			if (particle == null) {
				level.func_195594_a(layer < 332 ? lavaCore : lavaFringe, x, y, z, vx, vy, vz);
			} else {
				level.func_195594_a(particle, x, y, z, vx, vy, vz);
			}
		}
	}

	private static void spawnIceSpikeShatter(ClientWorld level, Vector3d pos, float strength, int salt, Random random) {
		// Strength is clamped into 0.25 to 4, and this one scale drives both the handed-off
		// shatter effect and the local shards.
		float scale = Math.max(0.25F, Math.min(4.0F, strength));
		IceSpikeShatterClientEffect.spawn(level, pos, scale, salt);
		// Block particle data for one fixed block state, reused for every shard below.
		BlockParticleData shard = new BlockParticleData(ParticleTypes.field_197611_d, Blocks.field_150432_aD.func_176223_P());
		for (int i = 0; i < 32; i++) {
			if (!JutsuVisualBudget.tryConsumeAmbient(level, pos, salt * 31 + 17000 + i)) {
				continue;
			}
			double x = pos.field_72450_a + random.nextGaussian() * 1.26 * scale;
			double y = pos.field_72448_b + random.nextGaussian() * 0.55 * scale;
			double z = pos.field_72449_c + random.nextGaussian() * 1.26 * scale;
			// Vertical speed uses the absolute value of a Gaussian, so shards only ever start
			// moving upward or level, while horizontal speed can go either way.
			level.func_195594_a(shard, x, y, z,
					random.nextGaussian() * 0.18, Math.abs(random.nextGaussian()) * 0.18, random.nextGaussian() * 0.18);
		}
		// A second, tighter layer of 22 slower particles lifted 0.15, with its own key block
		// starting at 18000.
		for (int i = 0; i < 22; i++) {
			if (!JutsuVisualBudget.tryConsumeAmbient(level, pos, salt * 31 + 18000 + i)) {
				continue;
			}
			double x = pos.field_72450_a + random.nextGaussian() * 0.75 * scale;
			double y = pos.field_72448_b + 0.15 + random.nextGaussian() * 0.25 * scale;
			double z = pos.field_72449_c + random.nextGaussian() * 0.75 * scale;
			level.func_195594_a(ParticleTypes.field_197598_I, x, y, z,
					random.nextGaussian() * 0.04, Math.abs(random.nextGaussian()) * 0.04, random.nextGaussian() * 0.04);
		}
	}

	private static void spawnVacuumImpact(ClientWorld level, Vector3d pos, Vector3d spray, float scale, int salt, Random rng) {
		// Three smoke layers share the spray direction, and each count grows with scale: at scale
		// 1 they are 48, 118 and 100 particles. Alpha ranges fall layer by layer (104 to 168, 76
		// to 130, 36 to 82) while spread widens from 1.05 to 3.35, putting a dense core inside
		// fainter outer smoke.
		emitSmokeCone(level, pos, spray, 32 + (int)(16.0F * scale), 0.12, 0.24, 1.05, 0.05, 0.22 * scale, 0.16,
				104, 168, 0.18F * scale, 0.54F * scale, 7, 13, 0.0014F, salt, 0, rng);
		emitSmokeCone(level, pos, spray, 76 + (int)(42.0F * scale), 0.075, 0.2, 2.25, 0.08, 0.68 * scale, 0.28,
				76, 130, 0.62F * scale, 1.7F * scale, 8, 15, 0.0025F, salt, 200, rng);
		emitSmokeCone(level, pos, spray, 64 + (int)(36.0F * scale), 0.045, 0.15, 3.35, 0.02, 0.98 * scale, 0.36,
				36, 82, 0.38F * scale, 1.18F * scale, 10, 20, 0.0032F, salt, 500, rng);
	}

	private static void spawnBreakthroughImpact(ClientWorld level, Vector3d pos, Vector3d dir, float scale, int salt, Random rng) {
		// The pressure ring and the burst each take one fidelity-critical key, 780 and 781 above
		// salt × 31, and either can be refused on its own. The ring drifts along dir at 0.032
		// times each component.
		if (JutsuVisualBudget.tryConsumeFidelityCritical(level, pos, salt * 31 + 780)) {
			level.func_195594_a(WindPressureRingParticle.particle, pos.field_72450_a, pos.field_72448_b, pos.field_72449_c,
					dir.field_72450_a * 0.032, dir.field_72448_b * 0.032, dir.field_72449_c * 0.032);
		}
		if (JutsuVisualBudget.tryConsumeFidelityCritical(level, pos, salt * 31 + 781)) {
			level.func_195594_a(WindImpactBurstParticle.particle, pos.field_72450_a, pos.field_72448_b, pos.field_72449_c, 0.0, 0.0, 0.0);
		}
		// Smoke and debris fly opposite to dir.
		Vector3d spray = dir.func_186678_a(-1.0);
		emitSmokeCone(level, pos, spray, 62 + (int)(28.0F * scale), 0.06, 0.16, 2.15, 0.18, 0.36 * scale, 0.24,
				66, 112, 3.2F * scale, 7.6F * scale, 18, 32, 0.006F, salt, 800, rng);
		// Debris count is 12 + 8 = 20 at scale 1. The budget check comes before the velocity draw,
		// so a refusal changes the paths of later debris.
		int debris = 12 + (int)(8.0F * scale);
		for (int i = 0; i < debris; i++) {
			if (!JutsuVisualBudget.tryConsumeFidelityCritical(level, pos, salt * 31 + 1200 + i)) {
				continue;
			}
			Vector3d vel = WindReleaseCastHelper.randomConeVelocity(rng, spray, 0.035, 0.085, 2.1, -0.16);
			// Debris starts 0.1 below the impact point.
			level.func_195594_a(WindDustScrapeParticle.particle, pos.field_72450_a, pos.field_72448_b - 0.1, pos.field_72449_c,
					vel.field_72450_a, vel.field_72448_b, vel.field_72449_c);
		}
	}

	private static void spawnMuzzle(ClientWorld level, Vector3d pos, Vector3d dir, float scale, int salt, Random rng, boolean breakthrough) {
		// The breakthrough flag trades size for speed: 42 faster puffs (speed 0.18) in a 0.72
		// spread with sprites 0.44 to 0.92, against 34 slower ones (0.08) in a 1.1 spread with
		// sprites 1.55 to 3.5. Sprite ranges are multiplied by scale in both cases.
		int count = breakthrough ? 42 : 34;
		double speed = breakthrough ? 0.18 : 0.08;
		double forward = breakthrough ? 0.32 : 0.22;
		double spread = breakthrough ? 0.72 : 1.1;
		double side = breakthrough ? 0.14 : 0.18;
		int minAlpha = breakthrough ? 36 : 40;
		int maxAlpha = breakthrough ? 76 : 78;
		float minScale = breakthrough ? 0.44F : 1.55F;
		float maxScale = breakthrough ? 0.92F : 3.5F;
		emitSmokeCone(level, pos, dir, count, speed, forward, spread, breakthrough ? 0.05 : 0.03, side, breakthrough ? 0.16 : 0.08,
				minAlpha, maxAlpha, minScale * scale, maxScale * scale, 10, 18, breakthrough ? 0.003F : 0.004F, salt, 1400, rng);
	}

	private static void spawnReflection(ClientWorld level, Vector3d pos, Vector3d dir, int salt, Random rng) {
		// Nine smoke puffs plus four wind ropes. The rope keys 1700 to 1703 sit above the smoke
		// keys 1600 to 1608.
		emitSmokeCone(level, pos, dir, 9, 0.11, 0.16, 0.72, 0.05, 0.18, 0.12,
				40, 82, 0.42F, 0.9F, 8, 14, 0.0017F, salt, 1600, rng);
		for (int i = 0; i < 4; i++) {
			if (!JutsuVisualBudget.tryConsumeFidelityCritical(level, pos, salt * 31 + 1700 + i)) {
				continue;
			}
			Vector3d vel = WindReleaseCastHelper.randomConeVelocity(rng, dir, 0.16, 0.12, 0.55, 0.03);
			// Each rope gets its own randomized look from randomWindRope, which draws from the
			// shared Random after that rope's velocity.
			level.func_195594_a(WindReleaseCastHelper.randomWindRope(rng, 32, 72, 0.12F, 0.22F, 0.42F, 0.78F, 6, 10, 0, 0.0F, 0.0012F),
					pos.field_72450_a, pos.field_72448_b, pos.field_72449_c, vel.field_72450_a, vel.field_72448_b, vel.field_72449_c);
		}
	}

	private static void spawnGreatFireballImpact(ClientWorld level, Vector3d pos, Vector3d facing, float scale, int salt, Random rng) {
		// The burst is centred 0.06 ahead of pos along facing.
		Vector3d center = pos.func_178787_e(facing.func_186678_a(0.06));
		// Pulses are not budget-gated. The first is always the impact ring and the rest are
		// flashes, so scale 1 gives one ring and two flashes, and any scale below 2/3 still gives
		// the ring.
		int pulses = Math.max(1, (int)(3.0F * scale));
		for (int i = 0; i < pulses; i++) {
			level.func_195594_a(i == 0 ? GreatFireballImpactRingParticle.particle : GreatFireballFlashParticle.particle,
					center.field_72450_a, center.field_72448_b, center.field_72449_c, 0.0, 0.0, 0.0);
		}
		// With nextInt(13) returning 6 and scale 1, flameCount is (52 + 6) × 1 = 58. Two thirds,
		// 58 × 2 / 3 = 38, go along facing and the remaining 20 go upward; taking the second part
		// as a difference keeps the two parts summing to flameCount.
		int flameCount = Math.max(1, (int)((52 + rng.nextInt(13)) * scale));
		emitBasicCone(level, GreatFireballFlameParticle.particle, center, facing, flameCount * 2 / 3, 0.30, 0.38, 0.62, 0.12, 0.24, 0.18, salt, 2000, rng);
		emitBasicCone(level, GreatFireballFlameParticle.particle, center, new Vector3d(0.0, 1.0, 0.0), flameCount - flameCount * 2 / 3, 0.20, 0.28, 0.72, 0.84, 0.24, 0.18, salt, 2200, rng);
		// Embers split three quarters forward: a count of 72 gives 54 along facing and 18 upward.
		int emberCount = Math.max(1, (int)((64 + rng.nextInt(17)) * scale));
		emitBasicCone(level, GreatFireballEmberParticle.particle, center, facing, emberCount * 3 / 4, 0.42, 0.52, 0.74, 0.08, 0.18, 0.10, salt, 2400, rng);
		emitBasicCone(level, GreatFireballEmberParticle.particle, center, new Vector3d(0.0, 1.0, 0.0), emberCount - emberCount * 3 / 4, 0.28, 0.36, 0.90, 0.76, 0.18, 0.10, salt, 2700, rng);
		// The smoke count is 10 to 14 times scale. Like the flame and ember counts, it is drawn
		// from the Random before its emitter runs, whatever the budget later allows.
		emitBasicCone(level, GreatFireballSmokeParticle.particle, center, facing, Math.max(1, (int)((10 + rng.nextInt(5)) * scale)), 0.060, 0.075, 0.72, 0.56, 0.28, 0.24, salt, 3000, rng);
	}

	private static void spawnGreatFireballMuzzle(ClientWorld level, Vector3d pos, Vector3d dir, int salt, Random rng) {
		// A small fixed muzzle puff of three flames and five embers that takes no scale.
		emitBasicCone(level, GreatFireballFlameParticle.particle, pos, dir, 3, 0.045, 0.035, 0.28, 0.0, 0.04, 0.02, salt, 3200, rng);
		emitBasicCone(level, GreatFireballEmberParticle.particle, pos, dir, 5, 0.055, 0.045, 0.38, 0.02, 0.05, 0.03, salt, 3220, rng);
	}

	private static void spawnWaterDragonImpact(ClientWorld level, Vector3d pos, Vector3d facing, float scale, boolean direct, int salt, Random rng) {
		// The centre sits 0.08 along facing and 0.05 up.
		Vector3d center = pos.func_178787_e(facing.func_186678_a(0.08)).func_72441_c(0.0, 0.05, 0.0);
		// The ring is spawned without a budget check. It carries max(0.35, scale × 1.14 for direct
		// hits or scale × 1.0 otherwise) in its first velocity slot, with the other two zero;
		// scale 0.2 on a non-direct hit gives 0.35.
		level.func_195594_a(WaterDragonImpactRingParticle.particle, center.field_72450_a, center.field_72448_b, center.field_72449_c,
				Math.max(0.35, scale * (direct ? 1.14F : 1.0F)), 0.0, 0.0);
		// Direct hits draw 58 plus 0 to 17 spray particles per unit of scale, others 40 plus 0 to
		// 11; scale 1, direct, with a draw of 10 gives 68.
		int spray = Math.max(1, (int)(((direct ? 58 : 40) + rng.nextInt(direct ? 18 : 12)) * scale));
		emitBasicCone(level, WaterDragonSprayParticle.particle, center, facing, spray, direct ? 0.20 : 0.16, direct ? 0.38 : 0.30, direct ? 1.22 : 0.96, direct ? 0.36 : 0.24, 0.24 * scale, 0.16 * scale, salt, 3400, rng);
		int foam = Math.max(1, (int)(((direct ? 36 : 24) + rng.nextInt(direct ? 12 : 9)) * scale));
		// This foam rises straight up whatever the facing. The last call adds a fixed 14 or 8 slow
		// foam particles along facing.
		emitBasicCone(level, WaterDragonFoamParticle.particle, center, new Vector3d(0.0, 1.0, 0.0), foam, direct ? 0.064 : 0.052, direct ? 0.14 : 0.10, direct ? 1.06 : 0.82, 0.72, 0.32 * scale, 0.26 * scale, salt, 3700, rng);
		emitBasicCone(level, WaterDragonFoamParticle.particle, center, facing, direct ? 14 : 8, 0.018, 0.04, 1.40, 0.42, 0.44 * scale, 0.32 * scale, salt, 3900, rng);
	}

	private static void spawnWaterDragonFormation(ClientWorld level, Vector3d pos, Vector3d dir, int salt, Random rng) {
		// Six particles spaced 60 degrees apart around a loop built from this side axis and dir,
		// each jittered by up to 0.36 radians.
		Vector3d side = WindReleaseCastHelper.right(dir);
		for (int i = 0; i < 6; i++) {
			if (!JutsuVisualBudget.tryConsumeAmbient(level, pos, salt * 31 + 4100 + i)) {
				continue;
			}
			double angle = (i / 6.0) * Math.PI * 2.0 + rng.nextDouble() * 0.36;
			// Sideways motion (0.055) is stronger than motion along dir (0.035), so the velocities
			// trace an ellipse, and every particle also rises at 0.042 to 0.07.
			Vector3d vel = side.func_186678_a(Math.cos(angle) * 0.055).func_72441_c(0.0, 0.042 + rng.nextDouble() * 0.028, 0.0)
					.func_178787_e(dir.func_186678_a(Math.sin(angle) * 0.035));
			level.func_195594_a(WaterDragonFoamParticle.particle, pos.field_72450_a, pos.field_72448_b, pos.field_72449_c,
					vel.field_72450_a, vel.field_72448_b, vel.field_72449_c);
		}
	}

	private static void spawnDestroyerFlameImpact(ClientWorld level, Vector3d pos, Vector3d facing, float scale, int salt, Random rng) {
		// The contact flash is spawned without a budget check, 0.05 along facing.
		Vector3d center = pos.func_178787_e(facing.func_186678_a(0.05));
		level.func_195594_a(DestroyerFlameContactFlashParticle.particle, center.field_72450_a, center.field_72448_b, center.field_72449_c, 0.0, 0.0, 0.0);
		// Flame and ember counts have no floor: (int)(36 × 0.02) = 0, so very small scales drop
		// those layers, while smoke keeps at least one particle.
		emitBasicCone(level, DestroyerFlameSmallFlameParticle.particle, center, facing, (int)(36.0F * scale), 0.12, 0.20, 0.88, 0.18, 0.05, 0.04, salt, 4500, rng);
		emitBasicCone(level, DestroyerFlameEmberParticle.particle, center, facing, (int)(22.0F * scale), 0.20, 0.26, 0.90, 0.24, 0.04, 0.04, salt, 4800, rng);
		emitBasicCone(level, DestroyerFlameSmokeParticle.particle, center, facing, Math.max(1, (int)(3.0F * scale)), 0.03, 0.035, 0.55, 0.35, 0.04, 0.05, salt, 5000, rng);
	}

	private static void spawnDestroyerFlameMuzzle(ClientWorld level, Vector3d pos, Vector3d dir, int salt, Random rng) {
		// Orange and red chakra share every cone setting, so the two colours mix in one cone.
		// Their key blocks, 5080 and 5100, are 20 apart, which fits 13 particles each.
		emitBasicCone(level, DestroyerFlameChakraParticle.orangeParticle, pos, dir, 13, 0.080, 0.080, 0.58, 0.030, 0.050, 0.025, salt, 5080, rng);
		emitBasicCone(level, DestroyerFlameChakraParticle.redParticle, pos, dir, 13, 0.080, 0.080, 0.58, 0.030, 0.050, 0.025, salt, 5100, rng);
		emitBasicCone(level, DestroyerFlameSmallFlameParticle.particle, pos, dir, 14, 0.060, 0.060, 0.66, 0.020, 0.050, 0.030, salt, 5140, rng);
		emitBasicCone(level, DestroyerFlameEmberParticle.particle, pos, dir, 8, 0.080, 0.080, 0.72, 0.030, 0.050, 0.030, salt, 5160, rng);
	}

	private static void spawnEarthSpikeImpact(ClientWorld level, Vector3d pos, Vector3d normal, float scale, int salt, Random rng) {
		// At least 24 particles; scale 2 gives 120. All random values for a particle are drawn
		// before its budget check, so refusals do not shift later particles.
		int count = Math.max(24, (int)(60.0F * scale));
		for (int i = 0; i < count; i++) {
			double angle = rng.nextDouble() * Math.PI * 2.0;
			double radius = rng.nextDouble() * 2.1 * scale;
			double speed = 0.16 + rng.nextDouble() * 0.32;
			Vector3d position = pos.func_72441_c(Math.cos(angle) * radius, 0.06 + rng.nextDouble() * 0.12,
					Math.sin(angle) * radius);
			// Horizontal speed points outward along the spawn angle, and the hit normal adds a
			// small push. Only an upward normal adds to the rise, since a negative y is clamped to
			// zero.
			Vector3d velocity = new Vector3d(Math.cos(angle) * speed + normal.field_72450_a * 0.04,
					0.12 + rng.nextDouble() * 0.28 + Math.max(0.0, normal.field_72448_b) * 0.08,
					Math.sin(angle) * speed + normal.field_72449_c * 0.04);
			// Every fourth index becomes a block particle and asks the untracked budget variant.
			// It alternates between two block states by whether i & 4 is set (i = 0 and 8 use the
			// first, 4 and 12 the second). The other three of every four are muddy earth through
			// the ambient budget.
			if ((i & 3) == 0) {
				if (JutsuVisualBudget.tryConsumeAmbientUntracked(level, position, salt * 31 + 5400 + i)) {
					level.func_195594_a(new BlockParticleData(ParticleTypes.field_197611_d,
									(i & 4) == 0 ? Blocks.field_150346_d.func_176223_P() : Blocks.field_150348_b.func_176223_P()),
							position.field_72450_a, position.field_72448_b, position.field_72449_c,
							velocity.field_72450_a, velocity.field_72448_b, velocity.field_72449_c);
				}
			} else if (JutsuVisualBudget.tryConsumeAmbient(level, position, salt * 31 + 5400 + i)) {
				level.func_195594_a(MuddyEarthParticlesParticle.particle, position.field_72450_a, position.field_72448_b,
						position.field_72449_c, velocity.field_72450_a, velocity.field_72448_b, velocity.field_72449_c);
			}
		}
	}

	private static void spawnEarthSpikePulse(ClientWorld level, Vector3d pos, float scale, int salt, Random rng) {
		// Rising dust scattered in a ring up to three blocks times scale.
		int count = Math.max(8, (int)(16.0F * scale));
		// At least 8 particles, so any scale below 0.5 still gives 8; scale 1 gives 16.
		for (int i = 0; i < count; i++) {
			double angle = rng.nextDouble() * Math.PI * 2.0;
			double radius = (0.25 + rng.nextDouble() * 0.75) * 3.0 * scale;
			Vector3d position = pos.func_72441_c(Math.cos(angle) * radius, 0.08 + rng.nextDouble() * 0.12,
					Math.sin(angle) * radius);
			// Position is drawn before the budget check but speed after it, so a refusal shifts
			// the random values of every later particle.
			if (!JutsuVisualBudget.tryConsumeAmbient(level, position, salt * 31 + 5600 + i)) {
				continue;
			}
			double speed = 0.035 + rng.nextDouble() * 0.065;
			level.func_195594_a(MuddyEarthParticlesParticle.particle, position.field_72450_a, position.field_72448_b,
					position.field_72449_c, Math.cos(angle) * speed, 0.035 + rng.nextDouble() * 0.065, Math.sin(angle) * speed);
		}
	}

	private static void spawnSubstitutionSmoke(ClientWorld level, Vector3d pos, boolean destructive, int salt, Random rng) {
		// The destructive flag gives 90 smoke puffs and 30 wisps instead of 40 and 10, and widens
		// radius, speed, size and lifetime.
		int density = destructive ? 90 : 40;
		int wisps = destructive ? 30 : 10;
		for (int i = 0; i < density; i++) {
			Vector3d dir = randomUnitVector(rng);
			// Raising a uniform value to the power 0.72 pushes puffs toward the outer edge: a draw
			// of 0.5 lands at about 0.61 of the maximum radius (1.55 or 1.18).
			double radius = Math.pow(rng.nextDouble(), 0.72) * (destructive ? 1.55 : 1.18);
			Vector3d start = pos.func_178787_e(dir.func_186678_a(radius)).func_72441_c(0.0, 0.42 + rng.nextDouble() * 1.16, 0.0);
			if (!JutsuVisualBudget.tryConsumeAmbient(level, start, salt * 31 + 5800 + i)) {
				continue;
			}
			Vector3d velocity = dir.func_186678_a(0.035 + rng.nextDouble() * (destructive ? 0.105 : 0.075))
					.func_72441_c(0.0, 0.018 + rng.nextDouble() * 0.052, 0.0);
			// About 58 percent of puffs are near-white with alpha 58 to 99. The rest take one of
			// three greys from randomIburiSmokeColor with alpha 64 to 95.
			boolean white = rng.nextFloat() < 0.58F;
			int alpha = white ? 58 + rng.nextInt(42) : 64 + rng.nextInt(32);
			// Colour is packed as alpha in the top byte over a 24-bit RGB value. Alpha stays below
			// 128 here, so the packed int stays positive.
			int color = white ? ((alpha << 24) | 0xF1F8F4) : ((alpha << 24) | randomIburiSmokeColor(rng));
			float spriteScale = (destructive ? 1.15F : 0.86F) + rng.nextFloat() * (destructive ? 1.75F : 1.24F);
			int life = (destructive ? 30 : 24) + rng.nextInt(22);
			// White puffs pass 240 as the fourth smoke argument and grey ones 0. The last argument
			// is drawn from -0.0006 to 0.0028.
			level.func_195594_a(BoilVacuumSmokeParticle.smoke(color, spriteScale, life, white ? 240 : 0,
							-0.0006F + rng.nextFloat() * 0.0034F),
					start.field_72450_a, start.field_72448_b, start.field_72449_c,
					velocity.field_72450_a, velocity.field_72448_b, velocity.field_72449_c);
		}
		// Wisps start further out (0.46 plus up to 1.68 or 1.08), use a single grey with alpha 56
		// to 89, and move outward faster.
		for (int i = 0; i < wisps; i++) {
			Vector3d dir = randomUnitVector(rng);
			Vector3d start = pos.func_178787_e(dir.func_186678_a(0.46 + rng.nextDouble() * (destructive ? 1.68 : 1.08)))
					.func_72441_c(0.0, 0.34 + rng.nextDouble() * 1.25, 0.0);
			if (!JutsuVisualBudget.tryConsumeAmbient(level, start, salt * 31 + 6000 + i)) {
				continue;
			}
			Vector3d vel = dir.func_186678_a(0.07 + rng.nextDouble() * 0.11).func_72441_c(0.0, 0.012 + rng.nextDouble() * 0.035, 0.0);
			int alpha = 56 + rng.nextInt(34);
			float size = 0.30F + rng.nextFloat() * (destructive ? 0.52F : 0.38F);
			level.func_195594_a(WindAirSmokeParticle.smoke((alpha << 24) | 0x7E8387, size,
							16 + rng.nextInt(14), 0, 0.0006F + rng.nextFloat() * 0.0020F),
					start.field_72450_a, start.field_72448_b, start.field_72449_c,
					vel.field_72450_a, vel.field_72448_b, vel.field_72449_c);
		}
	}

	/*
	 * Spiral of whirlpool particles around the hit normal, pushed outward along
	 * it; every third particle belongs to the tighter inner ring.
	 */
	private static void spawnRasenganImpact(ClientWorld level, Vector3d pos, Vector3d normal, float scale, int salt, Random rng) {
		// The helper axis switches to +x when the normal is within about 31 degrees of vertical
		// (|y| > 0.86), which keeps the helper away from the normal when the two axes are derived
		// below.
		Vector3d up = Math.abs(normal.field_72448_b) > 0.86 ? new Vector3d(1.0, 0.0, 0.0) : new Vector3d(0.0, 1.0, 0.0);
		Vector3d right = WindReleaseCastHelper.safeNormalize(normal.func_72431_c(up), new Vector3d(1.0, 0.0, 0.0));
		Vector3d orthogonal = WindReleaseCastHelper.safeNormalize(right.func_72431_c(normal), new Vector3d(0.0, 1.0, 0.0));
		// The salt's low ten bits set a starting angle from 0 up to 1023 × 0.019 ≈ 19.44 radians,
		// so different salts rotate the spiral.
		double seedSpin = (salt & 1023) * 0.019;
		// At least 32 particles. Scale 1 gives 126, of which indexes 0, 3, 6 and so on (42
		// particles) form the inner ring.
		int particles = Math.max(32, (int)(126.0F * scale));
		for (int i = 0; i < particles; i++) {
			double progress = (i + 0.5) / particles;
			boolean coreRing = (i % 3) == 0;
			// Spin grows with progress along the index, and an outer-ring particle trails the
			// inner ring by 0.86 radians at the same progress.
			double spin = seedSpin + progress * 33.92920065876977 + (coreRing ? 0.0 : 0.86);
			Vector3d radius = right.func_186678_a(Math.cos(spin)).func_178787_e(orthogonal.func_186678_a(Math.sin(spin)));
			Vector3d tangent = right.func_186678_a(-Math.sin(spin)).func_178787_e(orthogonal.func_186678_a(Math.cos(spin)));
			// The starting radius grows with progress, from 0.025 to 0.125 on the inner ring and
			// 0.045 to 0.245 on the outer; both are also offset 0.02 along the normal.
			double start = coreRing ? 0.025 + progress * 0.10 : 0.045 + progress * 0.20;
			Vector3d position = pos.func_178787_e(normal.func_186678_a(0.02)).func_178787_e(radius.func_186678_a(start));
			if (!JutsuVisualBudget.tryConsumeFidelityCritical(level, position, salt * 31 + 6200 + i)) {
				continue;
			}
			// Velocity is mostly along the normal (0.42 to 1.60 inner, 0.56 to 2.08 outer), plus a
			// smaller spin along the tangent and an outward drift, all growing with progress.
			double along = coreRing ? 0.42 + progress * 1.18 : 0.56 + progress * 1.52;
			double twist = coreRing ? 0.012 + progress * 0.022 : 0.018 + progress * 0.035;
			double out = coreRing ? 0.020 + progress * 0.045 : 0.035 + progress * 0.080;
			Vector3d velocity = normal.func_186678_a(along).func_178787_e(tangent.func_186678_a(twist))
					.func_178787_e(radius.func_186678_a(out));
			level.func_195594_a(RasenganWhirlpoolParticle.particle, position.field_72450_a, position.field_72448_b,
							position.field_72449_c, velocity.field_72450_a, velocity.field_72448_b, velocity.field_72449_c);
		}
	}

	private static void spawnPhoenixImpact(ClientWorld level, Vector3d pos, Vector3d facing, int salt, Random rng) {
		// The flash sits at pos itself while the ring and impact sprite sit 0.035 along facing.
		// None of these three is budget-gated.
		Vector3d center = pos.func_178787_e(facing.func_186678_a(0.035));
		level.func_195594_a(PhoenixFlowerFlashParticle.particle, pos.field_72450_a, pos.field_72448_b, pos.field_72449_c, 0, 0, 0);
		level.func_195594_a(PhoenixFlowerImpactRingParticle.particle, center.field_72450_a, center.field_72448_b, center.field_72449_c, 0, 0, 0);
		level.func_195594_a(PhoenixFlowerImpactParticle.particle, center.field_72450_a, center.field_72448_b, center.field_72449_c, 0, 0, 0);
		// Offset radius and upward offset are zero, so flames, embers and smoke all start at the
		// centre.
		emitBasicCone(level, PhoenixFlowerFlameParticle.particle, center, facing, 6, 0.115, 0.105, 0.62, 0.12, 0, 0, salt, 6500, rng);
		emitBasicCone(level, PhoenixFlowerEmberParticle.particle, center, facing, 9, 0.17, 0.20, 0.76, 0.18, 0, 0, salt, 6520, rng);
		emitBasicCone(level, PhoenixFlowerSmokeParticle.particle, center, facing, 2, 0.04, 0.04, 0.48, 0.38, 0, 0, salt, 6550, rng);
	}

	private static void spawnPhoenixRelease(ClientWorld level, Vector3d muzzle, Vector3d dir, int burstIndex, int salt, Random rng) {
		level.func_195594_a(PhoenixFlowerImpactRingParticle.particle, muzzle.field_72450_a, muzzle.field_72448_b, muzzle.field_72449_c, 0, 0, 0);
		// Minimum flame speed is 0.07 + 0.008 × burstIndex, so index 3 gives 0.094; the other
		// settings stay fixed.
		emitBasicCone(level, PhoenixFlowerFlameParticle.particle, muzzle, dir, 5, 0.07 + burstIndex * 0.008, 0.055, 0.42, 0.006, 0, 0, salt, 6600, rng);
		emitBasicCone(level, PhoenixFlowerEmberParticle.particle, muzzle, dir, 8, 0.09, 0.10, 0.72, 0.014, 0, 0, salt, 6620, rng);
		// Smoke drifts slightly back along dir and up, and starts 0.06 behind the muzzle
		// horizontally, with y not offset.
		Vector3d smokeVelocity = dir.func_186678_a(-0.018).func_72441_c(0.0, 0.018, 0.0);
		if (JutsuVisualBudget.tryConsumeAmbient(level, muzzle, salt * 31 + 6650)) {
			level.func_195594_a(PhoenixFlowerSmokeParticle.particle, muzzle.field_72450_a - dir.field_72450_a * 0.06,
					muzzle.field_72448_b, muzzle.field_72449_c - dir.field_72449_c * 0.06,
					smokeVelocity.field_72450_a, smokeVelocity.field_72448_b, smokeVelocity.field_72449_c);
		}
	}

	private static void spawnPhoenixContact(ClientWorld level, Vector3d pos, float scale, int salt, Random rng) {
		// Floors of two flames and three embers: scale 1 gives 2 + 3 = 5 particles and scale 4
		// gives 8 + 12 = 20. Indexes below flames are flames and the rest are embers.
		int flames = Math.max(2, (int)(2.0F * scale));
		int embers = Math.max(3, (int)(3.0F * scale));
		for (int i = 0; i < flames + embers; i++) {
			double angle = rng.nextDouble() * Math.PI * 2.0;
			// The maximum radius is at least 0.26 and becomes 0.42 × scale above a scale of about
			// 0.62.
			double radius = Math.max(0.26, 0.42 * scale) * rng.nextDouble();
			Vector3d position = pos.func_72441_c(Math.cos(angle) * radius, (rng.nextDouble() - 0.5) * 0.55 * scale, Math.sin(angle) * radius);
			if (!JutsuVisualBudget.tryConsumeAmbient(level, position, salt * 31 + 6700 + i)) {
				continue;
			}
			Vector3d velocity = new Vector3d(Math.cos(angle) * 0.045, 0.035 + rng.nextDouble() * 0.07, Math.sin(angle) * 0.045);
			level.func_195594_a(i < flames ? PhoenixFlowerFlameParticle.particle : PhoenixFlowerEmberParticle.particle,
					position.field_72450_a, position.field_72448_b, position.field_72449_c, velocity.field_72450_a, velocity.field_72448_b, velocity.field_72449_c);
		}
	}

	private static void spawnLightningPulse(ClientWorld level, Vector3d pos, Vector3d dir, int pulse, int salt, Random rng) {
		// The shock ring sits 0.05 above pos and is not budget-gated.
		level.func_195594_a(LightningBallShockRingParticle.particle, pos.field_72450_a, pos.field_72448_b + 0.05, pos.field_72449_c, 0, 0, 0);
		// pulse is clamped into 0 to 2, and each step removes two arcs: 14 at pulse 0 or below, 12
		// at 1, and 10 at 2 or above.
		int arcs = Math.max(4, 14 - Math.max(0, Math.min(2, pulse)) * 2);
		emitBasicCone(level, LightningBallArcParticle.particle, pos.func_72441_c(0, 0.08, 0), dir,
				arcs, 0.12, 0.22, 1.10, 0.12, 0.0, 0.0, salt, 6800, rng);
	}

	private static void spawnLightningTarget(ClientWorld level, Vector3d pos, Vector3d dir, int pulse, int salt, Random rng) {
		// Sparks drop by one per clamped pulse step (8, then 7, then 6 from pulse 2 on), while
		// arcs stay at three.
		int sparks = Math.max(4, 8 - Math.max(0, Math.min(2, pulse)));
		emitBasicCone(level, LightningBallSparkParticle.particle, pos, dir,
				sparks, 0.03, 0.08, 1.0, 0.08, 0.30, 0.45, salt, 6900, rng);
		emitBasicCone(level, LightningBallArcParticle.particle, pos, dir,
				3, 0.04, 0.10, 1.0, 0.12, 0.15, 0.25, salt, 6920, rng);
	}

	private static void spawnLightningImpact(ClientWorld level, Vector3d pos, Vector3d facing, float scale, int salt, Random rng) {
		// Flash and ring are spawned without a budget check, 0.035 along facing.
		Vector3d center = pos.func_178787_e(facing.func_186678_a(0.035));
		level.func_195594_a(LightningBallFlashParticle.particle, center.field_72450_a, center.field_72448_b, center.field_72449_c, 0, 0, 0);
		level.func_195594_a(LightningBallShockRingParticle.particle, center.field_72450_a, center.field_72448_b, center.field_72449_c, 0, 0, 0);
		// Floors of 8 arcs and 12 sparks; scale 1 gives 38 and 56.
		emitBasicCone(level, LightningBallArcParticle.particle, center, facing, Math.max(8, (int)(38.0F * scale)), 0.16, 0.24, 1.05, 0.18, 0.16, 0.10, salt, 7000, rng);
		emitBasicCone(level, LightningBallSparkParticle.particle, center, facing, Math.max(12, (int)(56.0F * scale)), 0.28, 0.38, 1.16, 0.16, 0.13, 0.08, salt, 7060, rng);
	}

	/*
	 * One flash and one shock ring, then arcs, sparks and ion haze pushed
	 * outward and along the facing direction. Each particle is checked
	 * against the shared budget on its own.
	 */
	private static void spawnChidoriImpact(ClientWorld level, Vector3d pos, Vector3d facing,
			float scale, int salt, Random rng) {
		// Scale is clamped into 0.65 to 2.5 before any size or count uses it.
		float boundedScale = MathHelper.func_76131_a(scale, 0.65F, 2.5F);
		Vector3d center = pos.func_178787_e(facing.func_186678_a(0.035));
		if (JutsuVisualBudget.tryConsumeFidelityCritical(level, center, salt * 31 + 8100)) {
			// The scale setter sits inside the budget branch, directly before its spawn call.
			// Every scaled particle in this method and in spawnKirinImpact keeps the same pairing.
			LightningFlashParticle.setNextScale(1.55F * boundedScale);
			// The flash and the ring receive facing through their velocity arguments.
			level.func_195594_a(LightningFlashParticle.particle, center.field_72450_a, center.field_72448_b,
					center.field_72449_c, facing.field_72450_a, facing.field_72448_b, facing.field_72449_c);
		}
		if (JutsuVisualBudget.tryConsumeFidelityCritical(level, center, salt * 31 + 8101)) {
			LightningShockRingParticle.setNextScale(1.35F * boundedScale);
			level.func_195594_a(LightningShockRingParticle.particle, center.field_72450_a, center.field_72448_b,
					center.field_72449_c, facing.field_72450_a, facing.field_72448_b, facing.field_72449_c);
		}

		// At scale 1 the counts are 30 arcs, 42 sparks and 9 haze. At the clamp floor 0.65 they
		// round to 20, 27 and 6, and at 2.5 to 75, 105 and 23.
		int arcs = Math.max(14, Math.round(30.0F * boundedScale));
		int sparks = Math.max(20, Math.round(42.0F * boundedScale));
		int haze = Math.max(5, Math.round(9.0F * boundedScale));
		// Arcs use the fidelity-critical budget, sparks and haze the ambient one. Direction,
		// velocity and start are drawn before each check but the scale only inside it, so a
		// refusal changes the later draws.
		for (int i = 0; i < arcs; i++) {
			Vector3d direction = randomUnitVector(rng);
			// Velocity mixes an outward speed of 0.11 to 0.35 along the random direction with a
			// push of 0.12 to 0.39 along facing, so arcs lean forward.
			Vector3d velocity = direction.func_186678_a(0.11 + rng.nextDouble() * 0.24)
					.func_178787_e(facing.func_186678_a(0.12 + rng.nextDouble() * 0.27));
			Vector3d start = center.func_178787_e(direction.func_186678_a(rng.nextDouble() * 0.24 * boundedScale));
			if (JutsuVisualBudget.tryConsumeFidelityCritical(level, start, salt * 31 + 8120 + i)) {
				LightningArcParticle.setNextScale((0.72F + rng.nextFloat() * 0.75F) * boundedScale);
				level.func_195594_a(LightningArcParticle.particle, start.field_72450_a, start.field_72448_b,
						start.field_72449_c, velocity.field_72450_a, velocity.field_72448_b, velocity.field_72449_c);
			}
		}
		for (int i = 0; i < sparks; i++) {
			Vector3d direction = randomUnitVector(rng);
			Vector3d velocity = direction.func_186678_a(0.16 + rng.nextDouble() * 0.42)
					.func_178787_e(facing.func_186678_a(0.08 + rng.nextDouble() * 0.34));
			Vector3d start = center.func_178787_e(direction.func_186678_a(rng.nextDouble() * 0.18 * boundedScale));
			if (JutsuVisualBudget.tryConsumeAmbient(level, start, salt * 31 + 8180 + i)) {
				LightningSparkParticle.setNextScale((0.68F + rng.nextFloat() * 0.62F) * boundedScale);
				level.func_195594_a(LightningSparkParticle.particle, start.field_72450_a, start.field_72448_b,
						start.field_72449_c, velocity.field_72450_a, velocity.field_72448_b, velocity.field_72449_c);
			}
		}
		for (int i = 0; i < haze; i++) {
			Vector3d direction = randomUnitVector(rng);
			// Haze starts 0.12 to 0.44 times the scale out from the centre, and its velocity is
			// drawn only after the check passes.
			double radius = (0.12 + rng.nextDouble() * 0.32) * boundedScale;
			Vector3d start = center.func_178787_e(direction.func_186678_a(radius));
			if (JutsuVisualBudget.tryConsumeAmbient(level, start, salt * 31 + 8240 + i)) {
				LightningIonSmokeParticle.setNextScale((0.85F + rng.nextFloat() * 0.55F) * boundedScale);
				Vector3d velocity = direction.func_186678_a(0.025 + rng.nextDouble() * 0.045)
						.func_178787_e(facing.func_186678_a(0.025));
				level.func_195594_a(LightningIonSmokeParticle.particle, start.field_72450_a, start.field_72448_b,
						start.field_72449_c, velocity.field_72450_a, velocity.field_72448_b, velocity.field_72449_c);
			}
		}
	}

	/*
	 * Area storm: a strike flash and shock ring at the center, then crackles,
	 * sparks and low ion smoke spread over the clamped radius.
	 */
	private static void spawnKirinImpact(ClientWorld level, Vector3d center, float radius,
			int salt, Random rng) {
		// The radius is clamped into 4 to 20 blocks. Flash and ring sizes are capped again at 8
		// and 9, which radius 20 would otherwise exceed (12.4 and 14.4).
		float boundedRadius = MathHelper.func_76131_a(radius, 4.0F, 20.0F);
		if (JutsuVisualBudget.tryConsumeFidelityCritical(level, center, salt * 31 + 9000)) {
			KirinStrikeFlashParticle.setNextScale(Math.min(8.0F, boundedRadius * 0.62F));
			level.func_195594_a(KirinStrikeFlashParticle.particle, center.field_72450_a,
					center.field_72448_b + 0.12, center.field_72449_c, 0.0, 0.08, 0.0);
		}
		if (JutsuVisualBudget.tryConsumeFidelityCritical(level, center, salt * 31 + 9001)) {
			KirinShockRingParticle.setNextScale(Math.min(9.0F, boundedRadius * 0.72F));
			level.func_195594_a(KirinShockRingParticle.particle, center.field_72450_a,
					center.field_72448_b + 0.08, center.field_72449_c, 0.0, 0.0, 0.0);
		}

		// At the floor radius 4 the counts are their floors, 18 crackles, 32 sparks and 6 smoke;
		// at radius 20 they reach 45, 80 and 15.
		int crackles = Math.max(18, Math.round(boundedRadius * 2.25F));
		int sparks = Math.max(32, Math.round(boundedRadius * 4.0F));
		int ion = Math.max(6, Math.round(boundedRadius * 0.75F));
		for (int i = 0; i < crackles; i++) {
			double angle = rng.nextDouble() * Math.PI * 2.0;
			// Crackles spread between 8 and 96 percent of the radius and reach up to 1.77 blocks
			// above the centre.
			double horizontal = boundedRadius * (0.08 + rng.nextDouble() * 0.88);
			double height = 0.12 + rng.nextDouble() * 1.65;
			Vector3d start = center.func_72441_c(Math.cos(angle) * horizontal, height, Math.sin(angle) * horizontal);
			if (JutsuVisualBudget.tryConsumeFidelityCritical(level, start, salt * 31 + 9020 + i)) {
				KirinStormCrackleParticle.setNextScale(0.85F + rng.nextFloat() * 1.65F);
				Vector3d velocity = new Vector3d(Math.cos(angle) * (0.05 + rng.nextDouble() * 0.15),
						0.04 + rng.nextDouble() * 0.18, Math.sin(angle) * (0.05 + rng.nextDouble() * 0.15));
				level.func_195594_a(KirinStormCrackleParticle.particle, start.field_72450_a,
						start.field_72448_b, start.field_72449_c, velocity.field_72450_a,
						velocity.field_72448_b, velocity.field_72449_c);
			}
		}
		for (int i = 0; i < sparks; i++) {
			double angle = rng.nextDouble() * Math.PI * 2.0;
			// Taking the square root of a uniform draw spreads sparks evenly over the disc's area
			// instead of crowding the centre.
			double horizontal = boundedRadius * Math.sqrt(rng.nextDouble());
			double height = 0.10 + rng.nextDouble() * 0.92;
			Vector3d start = center.func_72441_c(Math.cos(angle) * horizontal, height, Math.sin(angle) * horizontal);
			if (JutsuVisualBudget.tryConsumeAmbient(level, start, salt * 31 + 9080 + i)) {
				KirinStormSparkParticle.setNextScale(0.72F + rng.nextFloat() * 1.18F);
				double velocity = 0.08 + rng.nextDouble() * 0.34;
				level.func_195594_a(KirinStormSparkParticle.particle, start.field_72450_a,
						start.field_72448_b, start.field_72449_c, Math.cos(angle) * velocity,
						0.06 + rng.nextDouble() * 0.28, Math.sin(angle) * velocity);
			}
		}
		for (int i = 0; i < ion; i++) {
			double angle = rng.nextDouble() * Math.PI * 2.0;
			// Ion smoke stays between 12 and 74 percent of the radius at a fixed height of 0.08.
			double horizontal = boundedRadius * (0.12 + rng.nextDouble() * 0.62);
			Vector3d start = center.func_72441_c(Math.cos(angle) * horizontal, 0.08, Math.sin(angle) * horizontal);
			if (JutsuVisualBudget.tryConsumeAmbient(level, start, salt * 31 + 9160 + i)) {
				KirinIonSmokeParticle.setNextScale(1.8F + rng.nextFloat() * 2.8F);
				level.func_195594_a(KirinIonSmokeParticle.particle, start.field_72450_a,
						start.field_72448_b, start.field_72449_c,
						(rng.nextDouble() - 0.5) * 0.05,
						0.035 + rng.nextDouble() * 0.065,
						(rng.nextDouble() - 0.5) * 0.05);
			}
		}
	}

	private static void spawnLightningMuzzle(ClientWorld level, Vector3d pos, Vector3d dir, int salt, Random rng) {
		// A flash without a budget check, then 5 arcs and 9 sparks in identical cones.
		level.func_195594_a(LightningBallFlashParticle.particle, pos.field_72450_a, pos.field_72448_b, pos.field_72449_c, 0, 0, 0);
		emitBasicCone(level, LightningBallArcParticle.particle, pos, dir, 5, 0.08, 0.16, 0.76, 0.04, 0.0, 0.0, salt, 7150, rng);
		emitBasicCone(level, LightningBallSparkParticle.particle, pos, dir, 9, 0.08, 0.16, 0.76, 0.04, 0.0, 0.0, salt, 7170, rng);
	}

	private static void spawnLightningField(ClientWorld level, Vector3d pos, int salt, Random rng) {
		level.func_195594_a(LightningBallFlashParticle.particle, pos.field_72450_a, pos.field_72448_b, pos.field_72449_c, 0, 0, 0);
		// The shock ring sits 0.48 below pos.
		level.func_195594_a(LightningBallShockRingParticle.particle, pos.field_72450_a, pos.field_72448_b - 0.48, pos.field_72449_c, 0, 0, 0);
		// 48 particles. Indexes 0 to 31 form a tight core, 0.085 to 0.385 out horizontally and
		// -0.35 to 0.75 vertically; indexes 32 to 47 form a ground ring 1.9 to 3.0 out.
		for (int i = 0; i < 48; i++) {
			double angle = rng.nextDouble() * Math.PI * 2.0;
			boolean ground = i >= 32;
			double radius = ground ? 1.9 + rng.nextDouble() * 1.1 : 0.34 + rng.nextDouble() * 1.20;
			Vector3d p = pos.func_72441_c(Math.cos(angle) * (ground ? radius : radius * 0.25),
					ground ? 0.2 + rng.nextDouble() * 0.9 : -0.35 + rng.nextDouble() * 1.10,
					Math.sin(angle) * (ground ? radius : radius * 0.25));
			if (!JutsuVisualBudget.tryConsumeAmbient(level, p, salt * 31 + 7200 + i)) {
				continue;
			}
			// Core particles move outward in proportion to their radius, while ground particles
			// move outward at a fixed 0.025.
			Vector3d vel = new Vector3d(Math.cos(angle) * (ground ? 0.025 : 0.035 * radius), 0.018 + rng.nextDouble() * (ground ? 0.025 : 0.10),
					Math.sin(angle) * (ground ? 0.025 : 0.035 * radius));
			// Every third core index and every second ground index is an arc; the rest are sparks.
			level.func_195594_a((i % (ground ? 2 : 3) == 0) ? LightningBallArcParticle.particle : LightningBallSparkParticle.particle,
					p.field_72450_a, p.field_72448_b, p.field_72449_c, vel.field_72450_a, vel.field_72448_b, vel.field_72449_c);
		}
	}

	private static void spawnSharkBulletSplash(ClientWorld level, Vector3d pos, Vector3d dir, float scale, boolean directHit, int salt, Random rng) {
		// Direct hits give a fixed 4 spray particles and no foam. Otherwise scale 1 gives 9 spray
		// and 6 foam.
		int spray = directHit ? 4 : (5 + (int)(4.0F * scale));
		int foam = directHit ? 0 : (3 + (int)(3.0F * scale));
		emitBasicCone(level, SharkBulletSprayParticle.particle, pos, dir, spray, 0.13, 0.08 + scale * 0.05, 0.85, 0.05, 0.0, 0.0, salt, 7400, rng);
		// With foam at zero, the loop inside emitBasicCone runs no iterations.
		emitBasicCone(level, SharkBulletFoamParticle.particle, pos, dir, foam, 0.08, 0.04 + scale * 0.04, 0.90, 0.04, 0.0, 0.0, salt, 7440, rng);
		if (JutsuVisualBudget.tryConsumeAmbient(level, pos, salt * 31 + 7480)) {
			// The rise is at least 0.03; a downward dir can lower it only down to that floor.
			Vector3d vel = dir.func_186678_a(0.02 * scale).func_72441_c(0, Math.max(0.03, scale * 0.04 + dir.field_72448_b * 0.02), 0);
			level.func_195594_a(SharkBulletImpactSplashParticle.particle, pos.field_72450_a, pos.field_72448_b, pos.field_72449_c,
					vel.field_72450_a, vel.field_72448_b, vel.field_72449_c);
		}
	}

	private static void spawnCrystalShurikenRelease(ClientWorld level, Vector3d pos, Vector3d dir, int salt, Random rng) {
		// The side axis and an up axis derived from it and dir frame a grid of 6 columns by 3
		// rows.
		Vector3d side = WindReleaseCastHelper.right(dir);
		Vector3d up = WindReleaseCastHelper.safeNormalize(side.func_72431_c(dir), new Vector3d(0, 1, 0));
		for (int i = 0; i < 18; i++) {
			// Lateral offsets step by 0.11 from -0.275 to 0.275, rows sit at -0.18, 0 and 0.18,
			// and i % 3 pushes points 0, 0.08 or 0.16 along dir.
			double lateral = ((i % 6) - 2.5) * 0.11;
			double vertical = ((i / 6) - 1.0) * 0.18;
			Vector3d p = pos.func_178787_e(side.func_186678_a(lateral)).func_178787_e(up.func_186678_a(vertical)).func_178787_e(dir.func_186678_a((i % 3) * 0.08));
			if (JutsuVisualBudget.tryConsumeAmbient(level, p, salt * 31 + 7500 + i)) {
				level.func_195594_a(ParticleTypes.field_197624_q, p.field_72450_a, p.field_72448_b, p.field_72449_c, 0.01, 0.01, 0.01);
			}
		}
	}

	private static void spawnCrystalShurikenTrail(ClientWorld level, Vector3d pos, Vector3d dir, float distance, int salt, Random rng) {
		// strength arrives as distance. The segment count is 62 percent of it, clamped into 3 to
		// 16, so distance 10 gives (int)6.2 = 6 points at the middles of six equal pieces.
		int segments = Math.max(3, Math.min(16, (int)(distance * 0.62)));
		for (int i = 0; i < segments; i++) {
			double t = (i + 0.5) / segments;
			Vector3d p = pos.func_178787_e(dir.func_186678_a(distance * t));
			if (JutsuVisualBudget.tryConsumeAmbient(level, p, salt * 31 + 7540 + i)) {
				level.func_195594_a(ParticleTypes.field_197624_q, p.field_72450_a, p.field_72448_b, p.field_72449_c,
						(rng.nextDouble() - 0.5) * 0.025, (rng.nextDouble() - 0.5) * 0.025, (rng.nextDouble() - 0.5) * 0.025);
			}
		}
	}

	private static void spawnCrystalShurikenImpact(ClientWorld level, Vector3d pos, int salt, Random rng) {
		// Eighteen particles from one point. The first ten use the faster speed of 0.02 and a
		// different particle type from the last eight.
		for (int i = 0; i < 18; i++) {
			if (JutsuVisualBudget.tryConsumeAmbient(level, pos, salt * 31 + 7580 + i)) {
				// The random direction is drawn only when the budget allows.
				Vector3d velocity = randomUnitVector(rng).func_186678_a(i < 10 ? 0.02 : 0.01);
				level.func_195594_a(i < 10 ? ParticleTypes.field_197614_g : ParticleTypes.field_197624_q,
						pos.field_72450_a, pos.field_72448_b, pos.field_72449_c,
						velocity.field_72450_a, velocity.field_72448_b, velocity.field_72449_c);
			}
		}
	}

	private static void spawnDustBeamEndpoint(ClientWorld level, Vector3d start,
			Vector3d direction, float length, int salt, Random rng) {
		// The helper switches to +x when the direction is within about 32 degrees of vertical (|y|
		// > 0.85), which keeps it away from the beam direction.
		Vector3d helper = Math.abs(direction.field_72448_b) > 0.85
				? new Vector3d(1.0, 0.0, 0.0) : new Vector3d(0.0, 1.0, 0.0);
		Vector3d side = WindReleaseCastHelper.safeNormalize(
				direction.func_72431_c(helper), new Vector3d(1.0, 0.0, 0.0));
		Vector3d up = WindReleaseCastHelper.safeNormalize(
				side.func_72431_c(direction), new Vector3d(0.0, 1.0, 0.0));
		// The base radius floors at 0.55, which covers lengths up to about 3; length 10 gives 1.8.
		float baseRadius = Math.max(0.55F, length * 0.18F);

		// Core: an impact cone and a wider glow cone at the tip, then one ring of eight points.
		emitBasicCone(level, DustBeamEndpointImpactParticle.particle,
				start.func_72441_c(0.0, 0.08, 0.0), direction, 4,
				0.0, 0.02, 1.0, 0.0, baseRadius, 0.16, salt, 7620, rng);
		emitBasicCone(level, DustBeamEndpointGlowParticle.particle,
				start.func_72441_c(0.0, 0.13, 0.0), direction, 10,
				0.0, 0.045, 1.0, 0.0, baseRadius * 1.55, 0.24, salt, 7640, rng);

		// The ring radius floors at 0.9 and is otherwise 0.95 × length. Each of the eight points,
		// 45 degrees apart, takes two keys, i × 2 and i × 2 + 1, so keys 7680 to 7695 never
		// repeat.
		double ring = Math.max(0.90, length * 0.95);
		for (int i = 0; i < 8; i++) {
			double angle = (Math.PI * 2.0 * i) / 8.0;
			Vector3d p = start.func_178787_e(side.func_186678_a(Math.cos(angle) * ring))
					.func_178787_e(up.func_186678_a(Math.sin(angle) * ring));
			if (JutsuVisualBudget.tryConsumeAmbient(level, p, salt * 31 + 7680 + i * 2)) {
				level.func_195594_a(DustBeamEndpointImpactParticle.particle,
						p.field_72450_a, p.field_72448_b + 0.06, p.field_72449_c, 0.0, 0.0, 0.0);
			}
			if (JutsuVisualBudget.tryConsumeAmbient(level, p, salt * 31 + 7681 + i * 2)) {
				level.func_195594_a(DustBeamEndpointGlowParticle.particle,
						p.field_72450_a, p.field_72448_b + 0.10, p.field_72449_c, 0.0, 0.0, 0.0);
			}
		}
	}

	private static void spawnNightGuyImpact(ClientWorld level, Vector3d pos, boolean livingTarget, int salt, Random rng) {
		// A true livingTarget gives 150 particles over up to 5 blocks; otherwise 120 over up to
		// 3.5.
		int total = livingTarget ? 150 : 120;
		for (int i = 0; i < total; i++) {
			// The budget check comes before any draw, so refusals shift the random stream for
			// later particles.
			if (!JutsuVisualBudget.tryConsumeAmbient(level, pos, salt * 31 + 7800 + i)) {
				continue;
			}
			Vector3d dir = randomUnitVector(rng);
			double distance = Math.pow(rng.nextDouble(), 0.65) * (livingTarget ? 5.0 : 3.5);
			Vector3d p = pos.func_178787_e(dir.func_186678_a(distance));
			Vector3d vel = dir.func_186678_a(0.08 + rng.nextDouble() * 0.42);
			// Type goes by the first matching modulus. i = 0, 11 and 22 are motionless
			// field_218419_B; 7 and 14 are field_197627_t; 4, 8 and 12 are blood water; the rest
			// are field_197631_x. i = 28 matches 7 before 4.
			if (i % 11 == 0) {
				level.func_195594_a(ParticleTypes.field_218419_B, p.field_72450_a, p.field_72448_b, p.field_72449_c, 0, 0, 0);
			} else if (i % 7 == 0) {
				level.func_195594_a(ParticleTypes.field_197627_t, p.field_72450_a, p.field_72448_b, p.field_72449_c,
						vel.field_72450_a, vel.field_72448_b, vel.field_72449_c);
			} else if (i % 4 == 0) {
				level.func_195594_a(BloodwaterparticleParticle.particle, p.field_72450_a, p.field_72448_b, p.field_72449_c,
						vel.field_72450_a, vel.field_72448_b, vel.field_72449_c);
			} else {
				level.func_195594_a(ParticleTypes.field_197631_x, p.field_72450_a, p.field_72448_b, p.field_72449_c,
						vel.field_72450_a, vel.field_72448_b, vel.field_72449_c);
			}
		}
	}

	/**
	 * A uniform height in -1 to 1 with a uniform angle spreads points evenly over the unit sphere.
	 * The max keeps the square root away from a slightly negative value caused by rounding.
	 */
	private static Vector3d randomUnitVector(Random rng) {
		double theta = rng.nextDouble() * Math.PI * 2.0;
		double y = rng.nextDouble() * 2.0 - 1.0;
		double xz = Math.sqrt(Math.max(0.0, 1.0 - y * y));
		return new Vector3d(Math.cos(theta) * xz, y, Math.sin(theta) * xz);
	}

	/**
	 * Gaussian scatter: horizontal and vertical are the standard deviations of the offsets from
	 * pos, and speed is the standard deviation of each velocity component, so about two thirds of
	 * particles land within one spread. Each index asks the ambient budget first, and a refused
	 * index draws nothing.
	 */
	private static void emitRadial(ClientWorld level, IParticleData particle, Vector3d pos, int count, double horizontal,
			double vertical, double speed, int salt, int keyOffset, Random rng) {
		for (int i = 0; i < count; i++) {
			if (!JutsuVisualBudget.tryConsumeAmbient(level, pos, salt * 31 + keyOffset + i)) {
				continue;
			}
			double x = pos.field_72450_a + rng.nextGaussian() * horizontal;
			double y = pos.field_72448_b + rng.nextGaussian() * vertical;
			double z = pos.field_72449_c + rng.nextGaussian() * horizontal;
			level.func_195594_a(particle, x, y, z, rng.nextGaussian() * speed, rng.nextGaussian() * speed, rng.nextGaussian() * speed);
		}
	}

	private static int randomIburiSmokeColor(Random rng) {
		// Three greys: 45 percent take the first; of the rest, 55 percent take the second (about
		// 30 percent overall) and the others the third (about 25 percent).
		return rng.nextFloat() < 0.45F ? 0x485055 : (rng.nextFloat() < 0.55F ? 0x40474C : 0x6A7074);
	}

    /** Emits budgeted particles in a cone around {@code dir}, each offset from {@code pos}. */
    private static void emitBasicCone(ClientWorld level, BasicParticleType particle,
            Vector3d pos, Vector3d dir, int count, double minSpeed, double speedJitter,
            double coneRadius, double upwardBias, double offsetRadius, double upwardOffset,
            int salt, int keyOffset, Random rng) {
        for (int i = 0; i < count; i++) {
            // The budget key is checked at the cone origin pos, not at the offset spawn point.
            if (!JutsuVisualBudget.tryConsumeAmbient(level, pos, salt * 31 + keyOffset + i)) continue;
            Vector3d vel = WindReleaseCastHelper.randomConeVelocity(rng, dir, minSpeed, speedJitter, coneRadius, upwardBias);
            // The start offset comes from this particle's own velocity rather than from the cone
            // axis.
            Vector3d offset = WindReleaseCastHelper.randomImpactOffset(rng, vel, offsetRadius, upwardOffset);
            level.func_195594_a(particle, pos.field_72450_a + offset.field_72450_a,
                    pos.field_72448_b + offset.field_72448_b, pos.field_72449_c + offset.field_72449_c,
                    vel.field_72450_a, vel.field_72448_b, vel.field_72449_c);
        }
    }

	/**
	 * speed, forward, spread and vertical go to randomConeVelocity; side and height go to
	 * randomImpactOffset; the alpha, scale, age and floatSpeed ranges go to randomWindSmoke.
	 */
	private static void emitSmokeCone(ClientWorld level, Vector3d pos, Vector3d dir, int count, double speed,
			double forward, double spread, double vertical, double side, double height, int minAlpha, int maxAlpha,
			float minScale, float maxScale, int minAge, int maxAge, float floatSpeed, int salt, int keyOffset, Random rng) {
		// Sprite scales are clamped into 0.06 to 24, and largest is raised to smallest if they
		// arrive reversed. For example, 30 and 28 both become 24.
		float smallest = Math.max(0.06F, Math.min(24.0F, minScale));
		float largest = Math.max(smallest, Math.min(24.0F, maxScale));
		for (int i = 0; i < count; i++) {
			// Unlike emitBasicCone and emitRadial, smoke uses the fidelity-critical budget.
			if (!JutsuVisualBudget.tryConsumeFidelityCritical(level, pos, salt * 31 + keyOffset + i)) {
				continue;
			}
			Vector3d vel = WindReleaseCastHelper.randomConeVelocity(rng, dir, speed, forward, spread, vertical);
			// The start offset comes from the cone axis dir, not from the particle velocity as in
			// emitBasicCone. Velocity is drawn before the offset, so swapping these two calls
			// would change every particle.
			Vector3d start = pos.func_178787_e(WindReleaseCastHelper.randomImpactOffset(rng, dir, side, height));
			level.func_195594_a(WindReleaseCastHelper.randomWindSmoke(rng, minAlpha, maxAlpha, smallest, largest,
					minAge, maxAge, 0, 0.0F, floatSpeed), start.field_72450_a, start.field_72448_b,
					start.field_72449_c, vel.field_72450_a, vel.field_72448_b, vel.field_72449_c);
		}
	}
}
