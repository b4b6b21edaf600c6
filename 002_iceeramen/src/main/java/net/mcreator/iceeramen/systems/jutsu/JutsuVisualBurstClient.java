/*
 * Turns a compact burst description (an integer type, a center, a direction, a scale, a variant
 * and a seed) into client-side particles and sounds for jutsu effects. A second entry point
 * replays a chain of lightning zap hops from a network packet. spawn normalizes the direction,
 * builds a Random from seed, type and variant, and then runs either one of the private recipes
 * here or an effect class elsewhere. The recipes send most particles through shared emitters
 * (emitRadial, emitBasicCone, emitSmokeCone and their relatives), which ask JutsuVisualBudget for
 * permission before each particle using the key seed * 31 + phase + index. Several particle
 * classes take a static setNextScale or setDepthless value, so those calls sit right before the
 * matching spawn. The only fields are two static squared ranges used by the lightning path.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.Random;

import net.mcreator.iceeramen.client.render.akimichi.AkimichiBoulderParticleEmitter;
import net.mcreator.iceeramen.client.render.asura.AsuraParticles;
import net.mcreator.iceeramen.client.render.jutsu.ExplosionBlastClientEffects;
import net.mcreator.iceeramen.client.render.jutsu.ExplosiveTagClientEffects;
import net.mcreator.iceeramen.client.render.jutsu.GenjutsuClientEffects;
import net.mcreator.iceeramen.client.render.rinnegan.OuterPathEffects;
import net.mcreator.iceeramen.config.IceeRamenClientConfig;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.entity.renderer.AnimalSummonSealClientEffect;
import net.mcreator.iceeramen.entity.renderer.GenjutsuDriftClientEffect;
import net.mcreator.iceeramen.entity.renderer.IceSpikeShatterClientEffect;
import net.mcreator.iceeramen.entity.renderer.LavaScorchingStreamImpactClientEffect;
import net.mcreator.iceeramen.entity.renderer.LightningZapClientEffect;
import net.mcreator.iceeramen.entity.renderer.RasenganBlowback;
import net.mcreator.iceeramen.entity.renderer.WaterBurstClientEffects;
import net.mcreator.iceeramen.entity.renderer.WaterDragonRenderer;
import net.mcreator.iceeramen.entity.renderer.YasakaShockwaveClientEffect;
import net.mcreator.iceeramen.particle.AmaterasuParticleEmitter;
import net.mcreator.iceeramen.particle.BlackStormParticleParticle;
import net.mcreator.iceeramen.particle.BloodwaterparticleParticle;
import net.mcreator.iceeramen.particle.BoilVacuumSmokeParticle;
import net.mcreator.iceeramen.particle.ChakraChargeSmokeParticle;
import net.mcreator.iceeramen.particle.ChidoriparticlesParticle;
import net.mcreator.iceeramen.particle.DestroyerFlameChakraParticle;
import net.mcreator.iceeramen.particle.DestroyerFlameContactFlashParticle;
import net.mcreator.iceeramen.particle.DestroyerFlameEmberParticle;
import net.mcreator.iceeramen.particle.DestroyerFlameSmallFlameParticle;
import net.mcreator.iceeramen.particle.DestroyerFlameSmokeParticle;
import net.mcreator.iceeramen.particle.DustBeamEndpointGlowParticle;
import net.mcreator.iceeramen.particle.DustBeamEndpointImpactParticle;
import net.mcreator.iceeramen.particle.GoldenWheelEndpointGlowParticle;
import net.mcreator.iceeramen.particle.GoldenWheelEndpointImpactParticle;
import net.mcreator.iceeramen.particle.GreatFireballEmberParticle;
import net.mcreator.iceeramen.particle.GreatFireballFlameParticle;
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
import net.mcreator.iceeramen.particle.WaterDragonSprayParticle;
import net.mcreator.iceeramen.particle.WindAirSmokeParticle;
import net.mcreator.iceeramen.particle.WindDustScrapeParticle;
import net.mcreator.iceeramen.particle.WindImpactBurstParticle;
import net.mcreator.iceeramen.particle.WindPressureRingParticle;
import net.mcreator.iceeramen.systems.progression.ChakraColor;
import net.minecraft.block.Blocks;
import net.minecraft.client.Minecraft;
import net.minecraft.client.world.ClientWorld;
import net.minecraft.particles.BasicParticleType;
import net.minecraft.particles.BlockParticleData;
import net.minecraft.particles.IParticleData;
import net.minecraft.particles.ParticleTypes;
import net.minecraft.particles.RedstoneParticleData;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvent;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
final class JutsuVisualBurstClient {

    /**
     * The private constructor means the class is used only through its static methods.
     */
    private JutsuVisualBurstClient() {
    }

    /**
     * Replays a lightning chain sent by the server. Hops are visited in order and each starts
     * where the previous one ended. A successful hop gets a zap effect, a type-20 target burst and
     * two sounds, and each of these passes its own distance check against the local player.
     */
    static void spawnLightningZapBatch(
            LightningBallFieldEntities.LightningZapBatchS2CPacket packet) {
        Minecraft minecraft = Minecraft.func_71410_x();
        ClientWorld world = minecraft.field_71441_e;
        // Nothing is drawn until a client world is loaded, and a null packet is ignored the same
        // way instead of failing.
        if (world == null || packet == null) {
            return;
        }

        // The listener position is read once for the whole batch. With no local player it stays
        // null, which suppresses both the zap and the target burst below; the sound helper checks
        // the player on its own.
        Vector3d listener = minecraft.field_71439_g == null ? null
                : minecraft.field_71439_g.func_213303_ch();
        // source walks along the chain: it starts at the packet origin and takes each hop's
        // endpoint at the bottom of the loop.
        Vector3d source = packet.getOrigin();
        for (int hopIndex = 0; hopIndex < packet.getHops().size(); ++hopIndex) {
            LightningBallFieldEntities.LightningZapHop hop =
                    packet.getHops().get(hopIndex);
            Vector3d target = hop.getEndpoint();
            // A hop that did not succeed draws and plays nothing, but its endpoint still becomes
            // the next source, so later hops keep their geometry.
            if (hop.wasSuccessful()) {
                // Only the first hop counts as primary. It gets full scale, variant 0 for the
                // target burst and louder, lower-pitched sounds, while later successful hops use
                // 0.72 scale and variant 1.
                boolean primary = hopIndex == 0;
                // Per-hop seed: multiplication binds tighter than XOR, so this is seed ^ (hopIndex
                // * 331). Hop 0 keeps the packet seed unchanged; with seed 1000, hop 1 gets 1000 ^
                // 331 = 675. One value drives the zap shape, the burst layout and the target sound
                // pitch of that hop.
                int seed = packet.getSeed() ^ hopIndex * 331;
                float scale = primary ? 1.0F : 0.72F;
                // The zap is culled using the point halfway between source and target, not either
                // end. A long hop that passes near the player can still show when both of its ends
                // lie beyond the 96-block range.
                if (listener != null && listener.func_72436_e(
                        source.func_178787_e(target).func_186678_a(0.5D))
                        <= LIGHTNING_VISUAL_RANGE_SQUARED) {
                    LightningZapClientEffect.spawn(source, target, scale,
                            hop.getTargetRadius(), packet.getDuration(), primary,
                            seed);
                }
                // The target burst has its own range check at the endpoint, so a hop can show its
                // zap without its burst, or the other way round.
                if (listener != null && listener.func_72436_e(target)
                        <= LIGHTNING_VISUAL_RANGE_SQUARED) {
                    // The burst axis points from source to target, and straight up is passed as
                    // the fallback for the case where the two points coincide.
                    Vector3d burstAxis = WindReleaseCastHelper.safeNormalize(
                            target.func_178788_d(source), new Vector3d(0.0D, 1.0D, 0.0D));
                    // Type 20 reaches spawnLightningTarget through spawn, where the 0 or 1 passed
                    // here becomes the ordinal: 8 sparks for the primary hop and 7 for later ones.
                    spawn(20, target, burstAxis, scale, primary ? 0 : 1, seed);
                }
                // The first sound plays at the hop's start and the second at its end. Each call
                // repeats a 16-block audibility check that is separate from the 96-block visual
                // range.
                playLightningSoundIfAudible(minecraft, world, source,
                        SoundEvents.field_187752_dd,
                        primary ? 0.165F : 0.11F, primary ? 1.82F : 1.96F);
                playLightningSoundIfAudible(minecraft, world, target,
                        SoundEvents.field_206940_M,
                        primary ? 0.09F : 0.06F,
                        LightningZapVisualSafety.targetPitchForSeed(seed));
            }
            source = target;
        }
    }

    /**
     * Plays one positional sound only when a local player exists and stands within 16 blocks
     * (squared range 256) of position; otherwise it returns silently. Sounds go to the PLAYERS
     * category.
     */
    private static void playLightningSoundIfAudible(Minecraft minecraft,
                                                    ClientWorld world,
                                                    Vector3d position,
                                                    SoundEvent sound,
                                                    float volume,
                                                    float pitch) {
        if (minecraft.field_71439_g == null || minecraft.field_71439_g.func_213303_ch()
                .func_72436_e(position) > LIGHTNING_SOUND_RANGE_SQUARED) {
            return;
        }
        world.func_184134_a(position.field_72450_a, position.field_72448_b, position.field_72449_c, sound,
                SoundCategory.PLAYERS, volume, pitch, false);
    }

    /**
     * Central dispatcher. type picks the recipe, and each type reads scale, variant and seed in
     * its own way: variant can be a flag, an ordinal, a packed value or a color code, and type 26
     * treats scale as a distance. Type codes not listed fall through the whole chain and produce
     * nothing.
     */
    static void spawn(int type, Vector3d center, Vector3d direction, float scale, int variant, int seed) {
        ClientWorld world = Minecraft.func_71410_x().field_71441_e;
        if (world == null) {
            return;
        }
        // Every recipe receives this normalized direction, with straight up passed as the fallback
        // for a zero-length input.
        Vector3d dir = WindReleaseCastHelper.safeNormalize(direction, new Vector3d(0.0D, 1.0D, 0.0D));
        // One Random is built per call, seeded from seed, type and variant in long arithmetic;
        // seed * 341873128712L promotes to long and may wrap. Identical arguments therefore replay
        // the same layout, while different types or variants that share a seed diverge.
        Random random = new Random(seed * 341873128712L + type * 132897987541L + variant);

        // The vacuum impact blows its smoke back toward the source, so the direction is flipped
        // before the call.
        if (type == 1) {
            spawnVacuumImpact(world, center, dir.func_186678_a(-1.0D), scale, seed, random);
        } else if (type == 2) {
            spawnBreakthroughImpact(world, center, dir, scale, seed, random);
        } else if (type == 3) {
            spawnMuzzle(world, center, dir, scale, seed, random, false);
        } else if (type == 4) {
            spawnMuzzle(world, center, dir, scale, seed, random, true);
        } else if (type == 5) {
            spawnReflection(world, center, dir, seed, random);
        } else if (type == 6) {
            spawnGreatFireballImpact(world, center, dir, scale, variant != 0, seed, random);
        } else if (type == 7) {
            spawnGreatFireballMuzzle(world, center, dir, scale, seed, random);
        } else if (type == 8) {
            spawnWaterDragonImpact(world, center, dir, scale, variant != 0, seed, random);
        } else if (type == 9) {
            spawnWaterDragonFormation(world, center, dir, scale, variant, seed, random);
        } else if (type == 10) {
            spawnDestroyerFlameImpact(world, center, dir, scale, variant != 0, seed, random);
        } else if (type == 11) {
            spawnDestroyerFlameMuzzle(world, center, dir, seed, random);
        } else if (type == 12) {
            spawnEarthSpikeImpact(world, center, dir, scale, seed, random);
        } else if (type == 13) {
            spawnEarthSpikePulse(world, center, scale, seed, random);
        } else if (type == 14) {
            // Type 14 is a plain substitution puff: a nonzero variant selects the large size, and
            // intensity is fixed at 1.0.
            spawnSubstitutionSmoke(world, center, variant != 0, 1.0F, seed, random);
        } else if (type == 51) {
            // Types 51 and 52 pass the raw variant, seed and scale to genjutsu effect classes
            // without using the local Random; type 51 does not take the world either.
            GenjutsuClientEffects.acceptScreenBurst(
                    variant, seed, scale);
        } else if (type == 52) {
            GenjutsuDriftClientEffect
                    .spawn(world, center, dir, scale, variant, seed);
        } else if (type == 53) {
            TaijutsuWindClientEffects.spawn(world, center, dir, scale, variant, seed, random);
        } else if (type == 54) {
            // Type 54 clamps scale to 0.20..1.0 and lowers the puff by half of that value. For
            // example, a 0.6 puff starts 0.3 below center and all its offsets and sizes shrink by
            // 0.6.
            float puffScale = MathHelper.func_76131_a(scale, 0.20F, 1.0F);
            spawnSubstitutionSmoke(world, center.func_178786_a(0.0D, 0.5D * puffScale, 0.0D),
                    false, puffScale, seed, random);
        } else if (type == 55) {
            ExplosiveTagClientEffects.spawnBlast(world, center, dir, scale, variant, seed);
        } else if (type == 56) {
            // Yaw comes from the direction as atan2(-x, z) in degrees: direction (1, 0, 0) gives
            // -90 and direction (0, 0, 1) gives 0. The same formula is repeated for each summon
            // rig below.
            float coverageYaw = (float) Math.toDegrees(Math.atan2(-dir.field_72450_a, dir.field_72449_c));
            // Type 56 builds a coverage box around the center from the facing yaw and scale, then
            // emits large smoke shaped to that box and centered on it.
            AxisAlignedBB coverage = WhiteSnakeEntities.smokeCoverage(
                    center, coverageYaw, scale);
            // Puff size is the largest of the three box extents divided by 5, passed through
            // AnimalSummonEffects.boundedScale; a box whose largest side is 10 asks for 2.0 before
            // bounding.
            float puffScale = AnimalSummonEffects.boundedScale(
                    (float) Math.max(coverage.func_216364_b(), Math.max(
                            coverage.func_216360_c(), coverage.func_216362_d())) / 5.0F);
            spawnSubstitutionSmoke(world, coverage.func_189972_c(), true,
                    puffScale, seed, random, coverage);
        } else if (type == 58) {
            ExplosionBlastClientEffects.spawn(world, center, scale, variant, seed);
        } else if (type == 57) {
            StoryKitVisualsClient.spawn(world, center, dir, scale, variant, seed, random);
        } else if (type == 43) {
            OuterPathEffects.slam(world, center, scale, variant, random);
        } else if (type == 45) {
            // Type 45 emits eight smoke particles with Gaussian jitter. Horizontal spread is scale
            // * 0.3 and vertical spread is a fixed 0.7, and each particle is budget-gated with the
            // key seed * 31 + index. Random draws happen only for particles the budget admits.
            for (int smoke = 0; smoke < 8; ++smoke) {
                if (JutsuVisualBudget.tryConsumeAmbient(world, center, seed * 31 + smoke)) {
                    world.func_195594_a(ParticleTypes.field_197627_t,
                            center.field_72450_a + random.nextGaussian() * scale * 0.3D,
                            center.field_72448_b + random.nextGaussian() * 0.7D,
                            center.field_72449_c + random.nextGaussian() * scale * 0.3D,
                            0.0D, 0.0D, 0.0D);
                }
            }
        } else if (type == 44) {
            // Type 44: variant 1 shows the summon seal at a fixed size of 2.0, and any other
            // variant gives a small puff raised 0.8 above center.
            if (variant == 1) {
                AnimalSummonSealClientEffect.spawn(world, center, 2.0F);
            } else {
                spawnSubstitutionSmoke(world, center.func_72441_c(0.0D, 0.8D, 0.0D), false, 1.0F, seed, random);
            }
        } else if (type == 42) {
            // Types 42, 46, 47, 48, 49 and 50 share one pattern. Each turns the rig's authored
            // bounds into a world box at the center and facing yaw and pads it with func_186662_g
            // (1.0 here, 0.75 for the others). Variant 1 then shows the seal, sized at 0.6 of the
            // larger of two extents; any other variant gives coverage-shaped smoke.
            float coverageYaw = (float) Math.toDegrees(Math.atan2(-dir.field_72450_a, dir.field_72449_c));
            AxisAlignedBB coverage = AnimalModelGeometry.toWorld(
                    GedoPose.BOUNDS, center, 1.0F, coverageYaw, 0.0F, 0.0F)
                    .func_186662_g(1.0D);
            if (variant == 1) {
                AnimalSummonSealClientEffect.spawn(world, center,
                        (float) Math.max(coverage.func_216364_b(), coverage.func_216362_d()) * 0.6F);
            } else {
                float puffScale = AnimalSummonEffects.boundedScale(
                        (float) Math.max(coverage.func_216360_c(), Math.max(
                                coverage.func_216364_b(), coverage.func_216362_d())) / 5.0F);
                spawnSubstitutionSmoke(world, coverage.func_189972_c(), true, puffScale, seed, random, coverage);
            }
        } else if (type == 46) {
            float coverageYaw = (float) Math.toDegrees(Math.atan2(-dir.field_72450_a, dir.field_72449_c));
            AxisAlignedBB coverage = GamakichiRig.worldBounds(
                    GamakichiRig.AUTHORED_BOUNDS, center, coverageYaw).func_186662_g(0.75D);
            if (variant == 1) {
                AnimalSummonSealClientEffect.spawn(world, center,
                        (float) Math.max(coverage.func_216364_b(), coverage.func_216362_d()) * 0.6F);
            } else {
                float puffScale = AnimalSummonEffects.boundedScale(
                        (float) Math.max(coverage.func_216360_c(), Math.max(
                                coverage.func_216364_b(), coverage.func_216362_d())) / 5.0F);
                spawnSubstitutionSmoke(world, coverage.func_189972_c(), true, puffScale, seed, random, coverage);
            }
        } else if (type == 49) {
            float coverageYaw = (float) Math.toDegrees(Math.atan2(-dir.field_72450_a, dir.field_72449_c));
            // Type 49 orients its bounds through PerfectSusanooFlightOrientation with zero pitch
            // instead of a plain yaw. Its puff scale takes the larger of two extents rather than
            // all three.
            AxisAlignedBB coverage = DragonSageRig.bounds(
                    DragonSageRig.AUTHORED_BOUNDS, center,
                    PerfectSusanooFlightOrientation.fromMinecraftLook(coverageYaw, 0.0F)).func_186662_g(0.75D);
            if (variant == 1) {
                AnimalSummonSealClientEffect.spawn(world, center,
                        (float) Math.max(coverage.func_216364_b(), coverage.func_216362_d()) * 0.6F);
            } else {
                spawnSubstitutionSmoke(world, coverage.func_189972_c(), true,
                        AnimalSummonEffects.boundedScale((float) Math.max(coverage.func_216364_b(),
                                coverage.func_216362_d()) / 5.0F), seed, random, coverage);
            }
        } else if (type == 50) {
            float coverageYaw = (float) Math.toDegrees(Math.atan2(-dir.field_72450_a, dir.field_72449_c));
            AxisAlignedBB coverage =
                    WoodGolemRig.worldBounds(WoodGolemRig.AUTHORED_BOUNDS, center, coverageYaw)
                            .func_186662_g(0.75D);
            if (variant == 1) {
                AnimalSummonSealClientEffect.spawn(world, center,
                        (float) Math.max(coverage.func_216364_b(), coverage.func_216362_d()) * 0.6F);
            } else {
                float puffScale = AnimalSummonEffects.boundedScale(
                        (float) Math.max(coverage.func_216360_c(), Math.max(
                                coverage.func_216364_b(), coverage.func_216362_d())) / 5.0F);
                spawnSubstitutionSmoke(world, coverage.func_189972_c(), true, puffScale, seed, random, coverage);
            }
        } else if (type == 47) {
            float coverageYaw = (float) Math.toDegrees(Math.atan2(-dir.field_72450_a, dir.field_72449_c));
            AxisAlignedBB coverage = GamabuntaRig.worldBounds(
                    GamabuntaRig.AUTHORED_BOUNDS, center, coverageYaw).func_186662_g(0.75D);
            if (variant == 1) {
                AnimalSummonSealClientEffect.spawn(world, center,
                        (float) Math.max(coverage.func_216364_b(), coverage.func_216362_d()) * 0.6F);
            } else {
                float puffScale = AnimalSummonEffects.boundedScale(
                        (float) Math.max(coverage.func_216360_c(), Math.max(
                                coverage.func_216364_b(), coverage.func_216362_d())) / 5.0F);
                spawnSubstitutionSmoke(world, coverage.func_189972_c(), true, puffScale, seed, random, coverage);
            }
        } else if (type == 48) {
            float coverageYaw = (float) Math.toDegrees(Math.atan2(-dir.field_72450_a, dir.field_72449_c));
            AxisAlignedBB coverage = MandaRig.worldBounds(MandaRig.AUTHORED_BOUNDS, center, coverageYaw)
                    .func_186662_g(0.75D);
            if (variant == 1) {
                AnimalSummonSealClientEffect.spawn(world, center,
                        (float) Math.max(coverage.func_216364_b(), coverage.func_216362_d()) * 0.6F);
            } else {
                float puffScale = AnimalSummonEffects.boundedScale((float) Math.max(coverage.func_216360_c(),
                        Math.max(coverage.func_216364_b(), coverage.func_216362_d())) / 5.0F);
                spawnSubstitutionSmoke(world, coverage.func_189972_c(), true,
                        puffScale, seed, random, coverage);
            }
        } else if (type == 41) {
            float safeScale = AnimalSummonEffects.boundedScale(scale);
            // Type 41 packs two values into variant: variant / 2 is the AnimalKind ordinal and the
            // low bit picks the seal over smoke. For example, variant 5 means kind ordinal 2 with
            // the seal, and variant 4 means the same kind with smoke. A variant whose half is not
            // a valid ordinal makes the array index throw.
            AnimalKind kind = AnimalKind.values()[variant / 2];
            float yaw = (float) Math.toDegrees(Math.atan2(-dir.field_72450_a, dir.field_72449_c));
            // Pitch is asin(-y) in degrees, and the clamp keeps asin defined if rounding pushes y
            // slightly past ±1. Straight down (y = -1) gives +90.
            float pitch = (float) Math.toDegrees(Math.asin(MathHelper.func_151237_a(-dir.field_72448_b, -1.0D, 1.0D)));
            AxisAlignedBB coverage = AnimalSummonEffects.coverage(kind, center, safeScale, yaw, pitch);
            float puffScale = AnimalSummonEffects.boundedScale(
                    (float) Math.max(coverage.func_216364_b(), Math.max(
                            coverage.func_216360_c(), coverage.func_216362_d())) / 5.0F);
            if ((variant & 1) != 0) {
                AnimalSummonSealClientEffect.spawn(world, center,
                        (float) Math.max(coverage.func_216364_b(), coverage.func_216362_d()) * 0.6F);
            } else if (isStorySummonAt(world, kind, coverage)) {
                spawnStorySummonSmoke(world, center, coverage, seed, random);
            } else {
                spawnSubstitutionSmoke(
                        world, coverage.func_189972_c(), true, puffScale, seed, random, coverage);
            }
        } else if (type == 15) {
            // Types 15 to 39 each call one recipe with the shared arguments; for types 28 and 36,
            // scale is read as a radius.
            spawnRasenganImpact(world, center, dir, scale, seed, random);
        } else if (type == 16) {
            spawnPhoenixImpact(world, center, dir, seed, random);
        } else if (type == 17) {
            spawnPhoenixRelease(world, center, dir, variant, seed, random);
        } else if (type == 18) {
            spawnPhoenixContact(world, center, scale, seed, random);
        } else if (type == 19) {
            spawnLightningPulse(world, center, dir, variant, seed, random);
        } else if (type == 20) {
            spawnLightningTarget(world, center, dir, variant, seed, random);
        } else if (type == 21) {
            spawnLightningImpact(world, center, dir, scale, seed, random);
        } else if (type == 22) {
            spawnLightningMuzzle(world, center, dir, seed, random);
        } else if (type == 23) {
            spawnLightningField(world, center, seed, random);
        } else if (type == 24) {
            spawnSharkBulletSplash(world, center, dir, scale, variant != 0, seed, random);
        } else if (type == 25) {
            spawnCrystalShurikenRelease(world, center, dir, seed, random);
        } else if (type == 26) {
            spawnCrystalShurikenTrail(world, center, dir, scale, seed, random);
        } else if (type == 27) {
            spawnCrystalShurikenImpact(world, center, seed, random);
        } else if (type == 28) {
            spawnDustBeamEndpoint(world, center, dir, scale, variant, seed, random);
        } else if (type == 29) {
            spawnNightGuyImpact(world, center, variant != 0, seed, random);
        } else if (type == 30) {
            spawnIceSpikeShatter(world, center, scale, seed, random);
        } else if (type == 31) {
            spawnDustBeamClash(world, center, dir, scale, variant, seed, random);
        } else if (type == 32) {
            spawnScorchGreatBlast(world, center, seed, random);
        } else if (type == 33) {
            spawnElementalCombatBurst(world, center, dir, scale, variant, seed, random);
        } else if (type == 34) {
            LavaScorchingStreamImpactClientEffect.spawn(world, center, scale, variant, seed);
        } else if (type == 35) {
            spawnChidoriImpact(world, center, dir, scale, variant != 0, seed, random);
        } else if (type == 36) {
            spawnKirinImpact(world, center, scale, seed, random);
        } else if (type == 40) {
            // Type 40 passes no world; the bazooka muzzle gets only the position, the direction
            // and this call's Random.
            AsuraParticles.bazookaMuzzle(center, dir, random);
        } else if (type == 37) {
            AkimichiBoulderParticleEmitter.emitImpact(world, center, scale, seed);
        } else if (type == 38) {
            // Type 38 uses variant as an encoded chakra color plus an upper-layer flag, and
            // JutsuVisualBurstNetwork decodes both.
            spawnChakraCharge(world, center, scale, variant, seed, random);
        } else if (type == 39) {
            spawnYasakaShockwave(world, center, scale);
        }
    }

    /**
     * Ranges are stored squared so they can be compared with squared distances: 96 * 96 = 9216 for
     * drawing zap visuals and 16 * 16 = 256 for hearing zap sounds.
     */
    private static final double LIGHTNING_VISUAL_RANGE_SQUARED = 96.0D * 96.0D;
    private static final double LIGHTNING_SOUND_RANGE_SQUARED = 16.0D * 16.0D;

    /**
     * The shockwave gets scale clamped into 1..24, so a zero or negative scale still produces the
     * smallest shockwave.
     */
    private static void spawnYasakaShockwave(ClientWorld world, Vector3d center, float scale) {
        YasakaShockwaveClientEffect.spawn(world, center, MathHelper.func_76131_a(scale, 1.0F, 24.0F));
    }

    /**
     * Chakra charge smoke around an entity's feet. A ten-particle ground layer is emitted on every
     * call, plus a three-particle layer higher up when the variant carries the upper-layer flag.
     * The color and particle type come from the decoded variant.
     */
    private static void spawnChakraCharge(ClientWorld world, Vector3d feet,
                                          float scale, int variant, int seed, Random random) {
        // Scale is clamped to 1..5 and multiplies both the layer heights and the spreads. At scale
        // 2, for example, the lower layer sits 0.16 above the feet with a horizontal spread of
        // 0.72.
        float safeScale = MathHelper.func_76131_a(scale, 1.0F, 5.0F);
        ChakraColor color = JutsuVisualBurstNetwork.decodeChakraChargeColor(variant);
        BasicParticleType particle = ChakraChargeSmokeParticle.particleFor(color);

        emitScaledChakraChargeLayer(world, particle,
                feet.func_72441_c(0.0D, 0.08D * safeScale, 0.0D), 10,
                0.36D * safeScale, 0.08D * safeScale, 0.04D * safeScale,
                safeScale, seed, 7900, random);
        // The upper layer sits at 0.70 * scale and is narrower (0.12) but taller (0.16). It uses
        // keys from 7920, so its three keys never meet the lower layer's 7900..7909.
        if (JutsuVisualBurstNetwork.hasChakraChargeUpperLayer(variant)) {
            emitScaledChakraChargeLayer(world, particle,
                    feet.func_72441_c(0.0D, 0.70D * safeScale, 0.0D), 3,
                    0.12D * safeScale, 0.16D * safeScale, 0.03D * safeScale,
                    safeScale, seed, 7920, random);
        }
    }

    /**
     * Emits count jittered particles around center. Offsets use horizontalSpread on X and Z and
     * verticalSpread on Y, and the velocity is Gaussian on all three axes with the same sigma.
     */
    private static void emitScaledChakraChargeLayer(ClientWorld world,
                                                    BasicParticleType particle,
                                                    Vector3d center,
                                                    int count,
                                                    double horizontalSpread,
                                                    double verticalSpread,
                                                    double velocity,
                                                    float particleScale,
                                                    int seed,
                                                    int keyOffset,
                                                    Random random) {
        for (int i = 0; i < count; i++) {
            // Each particle has its own budget key, seed * 31 + keyOffset + i. A refused key skips
            // the particle before any random draw, so refusals shift the positions of later
            // particles.
            if (!JutsuVisualBudget.tryConsumeAmbient(
                    world, center, seed * 31 + keyOffset + i)) {
                continue;
            }
            // The scale is handed over right before every emission rather than once per layer,
            // which keeps it paired with the particle that follows.
            ChakraChargeSmokeParticle.setNextScale(particleScale);
            world.func_195594_a(particle,
                    center.field_72450_a + random.nextGaussian() * horizontalSpread,
                    center.field_72448_b + random.nextGaussian() * verticalSpread,
                    center.field_72449_c + random.nextGaussian() * horizontalSpread,
                    random.nextGaussian() * velocity,
                    random.nextGaussian() * velocity,
                    random.nextGaussian() * velocity);
        }
    }

    /**
     * variant selects one of 37 particle recipes for generic elemental hits, and the scale,
     * clamped into radius, sets spreads or counts depending on the case. Each emission gets its
     * own phase block (21000, 21200 and so on), so the budget keys of one layer start apart from
     * those of the next.
     */
    private static void spawnElementalCombatBurst(ClientWorld world, Vector3d center, Vector3d dir,
                                                  float scale, int variant, int seed, Random random) {
        // radius is the scale clamped into 0.05..16, so no case ever sees a zero or negative
        // radius.
        double radius = MathHelper.func_151237_a(scale, 0.05D, 16.0D);
        switch (variant) {
            case 1:
                // Case 1 emits 96 widely spread particles of one vanilla type plus 20 tighter ones
                // at 70 percent of the radius.
                emitRadial(world, ParticleTypes.field_197631_x, center, 96, radius, radius, 0.35D, seed, 21000, random);
                emitRadial(world, ParticleTypes.field_218419_B, center, 20, radius * 0.7D, radius * 0.7D, 0.08D, seed, 21200, random);
                break;
            case 2:
                emitRadial(world, ParticleTypes.field_197631_x, center, 170, radius, radius * 0.7D, 0.48D, seed, 21400, random);
                emitRadial(world, ParticleTypes.field_197627_t, center, 64, radius, radius * 0.6D, 0.90D, seed, 21600, random);
                emitRadial(world, ParticleTypes.field_218419_B, center, 32, radius * 0.9D, radius * 0.8D, 0.12D, seed, 21800, random);
                break;
            case 3:
                // Case 3 flattens the Amaterasu burst vertically to 0.34 of the radius. It also
                // passes radius as the emitter's visual scale, which emitAmaterasuRadial bounds to
                // 0.5..3.
                emitAmaterasuRadial(
                        world, center, 144, radius, radius * 0.34D, 0.50D, radius, seed, 22200, random);
                break;
            case 4:
                emitRadial(world, ParticleTypes.field_197627_t, center, 72, radius, radius, 0.30D, seed, 22600, random);
                emitAmaterasuRadial(world, center, 108, radius, radius, 0.30D, radius, seed, 22800, random);
                emitRadial(world, ParticleTypes.field_218419_B, center, 24, radius, radius, 0.50D, seed, 23000, random);
                break;
            case 5:
                // Case 5 stacks five layers whose height, spread and count grow together: heights
                // 0, 4, 8, 12 and 18; spreads 1, 2, 4, 6 and 9; counts 44, 62, 80, 98 and 116.
                // Only the base layer gets a vertical spread of 2. The case does not read radius,
                // and each layer's phase steps by 200 from 23200.
                for (int layer = 0; layer < 5; ++layer) {
                    double y = layer == 0 ? 0.0D : layer == 1 ? 4.0D
                            : layer == 2 ? 8.0D : layer == 3 ? 12.0D : 18.0D;
                    double spread = layer == 0 ? 1.0D : layer == 1 ? 2.0D
                            : layer == 2 ? 4.0D : layer == 3 ? 6.0D : 9.0D;
                    emitRadial(world, ParticleTypes.field_197631_x, center.func_72441_c(0.0D, y, 0.0D),
                            44 + layer * 18, spread, layer == 0 ? 2.0D : 1.0D,
                            0.22D, seed, 23200 + layer * 200, random);
                }
                break;
            case 6:
            case 7:
                // Cases 6 and 7 share the first layer, and case 7 adds a black storm layer of the
                // same size. Count is 24 * radius with a floor of 12, so radius 2 gives 48 and
                // radius 0.3 gives 12; the spread is a fixed 5 blocks.
                emitRadial(world, ParticleTypes.field_218418_af, center,
                        Math.max(12, (int) (24.0D * radius)), 5.0D, 5.0D, 0.001D, seed, 24400, random);
                if (variant == 7) {
                    emitRadial(world, BlackStormParticleParticle.particle, center,
                            Math.max(12, (int) (24.0D * radius)), 5.0D, 5.0D,
                            0.001D, seed, 24600, random);
                }
                break;
            case 8:
                // Case 8 uses two fixed-color redstone dusts at small fixed spreads, independent
                // of radius.
                emitRadial(world, new RedstoneParticleData(1.0F, 0.08F, 0.03F, 1.25F),
                        center, 12, 0.28D, 0.34D, 0.010D, seed, 24800, random);
                emitRadial(world, new RedstoneParticleData(1.0F, 0.72F, 0.18F, 0.95F),
                        center, 8, 0.22D, 0.28D, 0.010D, seed, 24900, random);
                break;
            case 9:
                emitRadial(world, ParticleTypes.field_239813_am_, center, 48,
                        1.5D * radius, 1.5D * radius, 0.10D, seed, 25000, random);
                emitRadial(world, ParticleTypes.field_239820_at_, center, 48,
                        1.5D * radius, 1.5D * radius, 0.10D, seed, 25200, random);
                break;
            case 10:
                emitRadial(world, MuddyEarthParticlesParticle.particle, center, 44,
                        radius * 0.45D, radius * 0.35D, 0.10D, seed, 25400, random);
                // Case 10 adds four smoke particles only when radius reaches 4; below that the
                // burst is mud alone.
                if (radius >= 4.0D) {
                    emitRadial(world, ParticleTypes.field_197627_t, center, 4,
                            radius * 0.16D, 0.20D, 0.040D, seed, 25600, random);
                }
                break;
            case 11:
                // Case 11 scales all three counts with radius and floors each one. For example,
                // radius 1.5 gives 63 mud particles, 18 of the second type and 6 smoke.
                emitRadial(world, MuddyEarthParticlesParticle.particle, center,
                        Math.max(28, (int) (42.0D * radius)), 1.10D * radius,
                        radius, 0.070D, seed, 25800, random);
                emitRadial(world, ParticleTypes.field_218417_ae, center,
                        Math.max(6, (int) (12.0D * radius)), 0.70D * radius,
                        0.60D * radius, 0.020D, seed, 26000, random);
                emitRadial(world, ParticleTypes.field_197627_t, center,
                        Math.max(2, (int) (4.0D * radius)), 0.24D * radius,
                        0.24D * radius, 0.020D, seed, 26200, random);
                break;
            case 12:
                // Case 12's speed of 0.00001 gives the particles a near-zero starting velocity.
                emitRadial(world, ShockwaveParticleParticle.particle, center,
                        Math.max(18, (int) (28.0D * radius)), 1.40D * radius,
                        1.10D * radius, 0.000010D, seed, 26400, random);
                emitRadial(world, ParticleTypes.field_197627_t, center,
                        Math.max(10, (int) (18.0D * radius)), 1.10D * radius,
                        1.10D * radius, 0.000010D, seed, 26600, random);
                break;
            case 13:
                emitRadial(world, BlackStormParticleParticle.particle, center, 36,
                        radius * 0.55D, radius * 0.55D, 0.45D, seed, 26800, random);
                emitRadial(world, ParticleTypes.field_197627_t, center, 8,
                        radius * 0.35D, radius * 0.35D, 0.25D, seed, 27000, random);
                break;
            case 14:
                emitRadial(world, ParticleTypes.field_197627_t, center,
                        Math.max(4, (int) (8.0D * radius)), 0.70D * radius,
                        0.70D * radius, 0.25D, seed, 27200, random);
                emitRadial(world, StormParticleParticle.particle, center,
                        Math.max(12, (int) (34.0D * radius)), 0.90D * radius,
                        0.90D * radius, 0.50D, seed, 27400, random);
                break;
            case 15:
                // Case 15 fixes vertical spread at 0.10, which keeps the layer flat while its
                // horizontal spread follows radius.
                emitRadial(world, ParticleTypes.field_197627_t, center, 4,
                        radius * 0.20D, 0.10D, 0.0D, seed, 27600, random);
                emitRadial(world, ParticleTypes.field_218417_ae, center,
                        Math.max(24, (int) (radius * 8.0D)), radius * 0.45D,
                        0.10D, 0.005D, seed, 27800, random);
                break;
            case 16:
                emitRadial(world, ParticleTypes.field_197598_I, center,
                        Math.max(8, (int) (18.0D * radius)), 0.36D * radius,
                        0.55D * radius, 0.030D, seed, 28000, random);
                break;
            case 17:
                // Case 17 uses fixed 5-block spreads but passes radius as the Amaterasu visual
                // scale; the count is 80 * radius with a floor of 24.
                emitAmaterasuRadial(world, center,
                        Math.max(24, (int) (80.0D * radius)), 5.0D, 5.0D,
                        0.001D, radius, seed, 28200, random);
                break;
            case 18:
                emitRadial(world, ChidoriparticlesParticle.particle, center, 90,
                        radius, radius, 0.5D, seed, 28400, random);
                break;
            case 19:
                emitRadial(world, BloodwaterparticleParticle.particle, center,
                        Math.max(8, (int) (32.0D * radius)), 3.0D, 3.0D, 0.01D,
                        seed, 28600, random);
                break;
            case 20:
                emitRadial(world, ParticleTypes.field_197599_J, center,
                        Math.max(8, (int) (40.0D * radius)), radius, radius,
                        0.001D, seed, 28800, random);
                break;
            case 21:
                emitRadial(world, IceParticleParticle.particle, center,
                        Math.max(12, (int) (48.0D * radius)), radius, radius,
                        0.1D, seed, 29000, random);
                break;
            case 22:
                // Case 22 keeps at least one particle even when 8 * radius truncates to zero.
                emitRadial(world, ParticleTypes.field_197627_t, center,
                        Math.max(1, (int) (8.0D * radius)), radius, radius, 1.0D,
                        seed, 29200, random);
                break;
            case 23:
                // Case 23 emits a single portal particle, which the budget can still refuse.
                emitRadial(world, OtsutsukiPortalParticle.particle, center,
                        1, 0.1D, 0.1D, 0.00001D, seed, 29400, random);
                break;
            case 24:
                emitRadial(world, ShockwaveParticleParticle.particle, center,
                        Math.max(8, (int) (32.0D * radius)), radius, radius,
                        0.001D, seed, 29600, random);
                break;
            case 25:
                emitRadial(world, new RedstoneParticleData(0.75F, 0.03F, 0.03F, 0.75F),
                        center, 6, 0.1D, 0.1D, 0.01D, seed, 29800, random);
                break;
            case 26:
                emitRadial(world, ParticleTypes.field_197631_x, center, 8, 0.25D,
                        0.18D, 0.025D, seed, 30000, random);
                break;
            case 27:
                emitRadial(world, ObitoTruthSeekingParticle.particle, center,
                        Math.max(4, (int) (24.0D * radius)), radius, radius,
                        0.01D, seed, 30200, random);
                break;
            case 28:
                // Cases 28 to 35 share one shape: 20 particles, a 3-block spread and speed 1.0.
                // They differ only in particle type and phase.
                emitRadial(world, RasenganparticleParticle.particle, center,
                        20, 3.0D, 3.0D, 1.0D, seed, 30400, random);
                break;
            case 29:
                emitRadial(world, ParticleTypes.field_197592_C, center,
                        20, 3.0D, 3.0D, 1.0D, seed, 30600, random);
                break;
            case 30:
                emitRadial(world, ParticleTypes.field_197594_E, center,
                        20, 3.0D, 3.0D, 1.0D, seed, 30800, random);
                break;
            case 31:
                emitRadial(world, ParticleTypes.field_197599_J,
                        center, 20, 3.0D, 3.0D, 1.0D, seed, 31000, random);
                break;
            case 32:
                emitRadial(world, ParticleTypes.field_218422_X,
                        center, 20, 3.0D, 3.0D, 1.0D, seed, 31200, random);
                break;
            case 33:
                emitRadial(world, ParticleTypes.field_197613_f,
                        center, 20, 3.0D, 3.0D, 1.0D, seed, 31400, random);
                break;
            case 34:
                emitRadial(world, ParticleTypes.field_239811_B_,
                        center, 20, 3.0D, 3.0D, 1.0D, seed, 31600, random);
                break;
            case 35:
                emitRadial(world, LavarepalceparticleParticle.particle,
                        center, 20, 3.0D, 3.0D, 1.0D, seed, 31800, random);
                break;
            case 36:
                // Case 36 passes the clamped radius to the wood dragon recipe as its scale, and
                // that method bounds it again to 0.65..2.
                spawnWoodDragonImpact(world, center, dir, (float) radius, seed, random);
                break;
            case 37:
                // Case 37 passes radius without the local Random, so the swirl is laid out
                // deterministically from seed.
                spawnKamuiSwirl(world, center, radius, seed);
                break;
            // Unknown variants draw nothing.
            default:
                break;
        }
    }

    /** Wood dragon impact: wind front, bark blast, leaf exhaust. */
    private static void spawnWoodDragonImpact(
            ClientWorld world, Vector3d center, Vector3d direction,
            float scale, int seed, Random random) {
        // Scale is bounded to 0.65..2.0, and every distance, spread and count below follows it.
        float safeScale = MathHelper.func_76131_a(scale, 0.65F, 2.0F);
        // Unlike the dispatcher, this method passes +Z as the normalization fallback.
        Vector3d dir = WindReleaseCastHelper.safeNormalize(
                direction, new Vector3d(0.0D, 0.0D, 1.0D));
        // Leaves and dust trail backward from a point 0.06 * scale behind the center, while the
        // bark wave starts 0.10 * scale ahead of it.
        Vector3d exhaustDir = dir.func_186678_a(-1.0D);
        Vector3d forwardWave = center.func_178787_e(dir.func_186678_a(0.10D * safeScale));
        Vector3d exhaustWave = center.func_178787_e(exhaustDir.func_186678_a(0.06D * safeScale));
        // Three pressure rings are placed at -0.18, 0 and +0.18 times scale along the direction.
        // Each later band is faster (0.055, 0.077, 0.099), so the rings spread apart as they
        // travel.
        for (int band = 0; band < 3; ++band) {
            Vector3d bandCenter = center.func_178787_e(dir.func_186678_a((band - 1.0D) * 0.18D * safeScale));
            int key = seed * 31 + 31900 + band;
            // Only the middle band asks the fidelity-critical budget; the two outer bands go
            // through the ambient budget instead.
            boolean canSpawn = band == 1
                    ? JutsuVisualBudget.tryConsumeFidelityCritical(world, bandCenter, key)
                    : JutsuVisualBudget.tryConsumeAmbient(world, bandCenter, key);
            if (!canSpawn) {
                continue;
            }
            double ringSpeed = 0.055D + band * 0.022D;
            world.func_195594_a(WindPressureRingParticle.particle,
                    bandCenter.field_72450_a, bandCenter.field_72448_b, bandCenter.field_72449_c,
                    dir.field_72450_a * ringSpeed, dir.field_72448_b * ringSpeed, dir.field_72449_c * ringSpeed);
        }
        // One central burst uses key offset 31910, which lies clear of the band keys 31900..31902.
        if (JutsuVisualBudget.tryConsumeFidelityCritical(world, center, seed * 31 + 31910)) {
            world.func_195594_a(WindImpactBurstParticle.particle,
                    center.field_72450_a, center.field_72448_b, center.field_72449_c,
                    dir.field_72450_a * 0.11D, dir.field_72448_b * 0.11D, dir.field_72449_c * 0.11D);
        }

        BlockParticleData bark = new BlockParticleData(
                ParticleTypes.field_197611_d, Blocks.field_196617_K.func_176223_P());
        BlockParticleData leaves = new BlockParticleData(
                ParticleTypes.field_197611_d, Blocks.field_196642_W.func_176223_P());
        // Counts are clamped between fixed floors and caps. At scale 1 there are 12 core bark, 28
        // forward bark, 9 leaves and 7 dust particles; at scale 2 the caps give 20, 42, 15 and 12;
        // at 0.65 the floors give 10, 24, 8 and 6.
        int coreBark = Math.min(20, Math.max(10, (int) (12.0F * safeScale)));
        int forwardBark = Math.min(42, Math.max(24, (int) (28.0F * safeScale)));
        int exhaustLeaves = Math.min(15, Math.max(8, (int) (9.0F * safeScale)));
        int exhaustDust = Math.min(12, Math.max(6, (int) (7.0F * safeScale)));
        emitRadial(world, bark, center, coreBark,
                0.11D * safeScale, 0.13D * safeScale, 0.09D * safeScale,
                seed, 31920, random);
        // Forward bark uses a narrower cone (0.72) than the leaf exhaust (1.05) and has little
        // upward lift. As a result, the bark shoots ahead while the leaves scatter backward and
        // upward.
        emitBasicCone(world, bark, forwardWave, dir, forwardBark,
                0.27D * safeScale, 0.38D * safeScale, 0.72D, 0.06D,
                0.14D * safeScale, 0.08D * safeScale, seed, 31950, random);
        emitBasicCone(world, leaves, exhaustWave, exhaustDir, exhaustLeaves,
                0.10D * safeScale, 0.20D * safeScale, 1.05D, 0.16D,
                0.18D * safeScale, 0.13D * safeScale, seed, 32000, random);
        emitBasicCone(world, ParticleTypes.field_197598_I, exhaustWave, exhaustDir, exhaustDust,
                0.035D * safeScale, 0.075D * safeScale, 0.90D, 0.10D,
                0.14D * safeScale, 0.10D * safeScale, seed, 32020, random);

        // Resin dust size grows with scale (0.72 at scale 1, 1.44 at scale 2), emitted as five
        // drops with a small drift.
        RedstoneParticleData resin = new RedstoneParticleData(
                0.88F, 0.55F, 0.10F, 0.72F * safeScale);
        emitRadial(world, resin, center, 5,
                0.15D * safeScale, 0.13D * safeScale,
                0.016D, seed, 32060, random);

        // Pitch comes from a second Random built only from seed, so the two impact sounds keep the
        // same pitch however many particle draws the budget allowed above. The first pitch lands
        // in 0.59..0.68 and the second in 0.46..0.54.
        Random soundRandom = new Random(((long) seed << 32) ^ seed ^ 0x574f4f445241474fL);
        world.func_184134_a(center.field_72450_a, center.field_72448_b, center.field_72449_c,
                SoundEvents.field_187881_gQ, SoundCategory.PLAYERS,
                1.10F, 0.59F + soundRandom.nextFloat() * 0.09F, false);
        world.func_184134_a(center.field_72450_a, center.field_72448_b, center.field_72449_c,
                SoundEvents.field_187889_gU, SoundCategory.PLAYERS,
                0.96F, 0.46F + soundRandom.nextFloat() * 0.08F, false);
    }

    /**
     * Draws the meeting point of two dust beams; encoded carries a phase and the profile of each
     * beam. Phase 3 is the large burst: 180 glow, 110 impact and 96 energy particles, plus an
     * extra 70-particle glow layer. The other phases stay small.
     */
    private static void spawnDustBeamClash(ClientWorld world, Vector3d center, Vector3d direction,
                                           float scale, int encoded, int seed, Random random) {
        int type = JutsuVisualBurstNetwork.decodeDustBeamClashPhase(encoded);
        KekkeiJutsuEntities.DustBeamEntity.BeamProfile profileA =
                JutsuVisualBurstNetwork.decodeDustBeamClashProfileA(encoded);
        KekkeiJutsuEntities.DustBeamEntity.BeamProfile profileB =
                JutsuVisualBurstNetwork.decodeDustBeamClashProfileB(encoded);
        Vector3d beamDirection = WindReleaseCastHelper.safeNormalize(
                direction, new Vector3d(1.0D, 0.0D, 0.0D));
        // Scale is floored at 0.45 but not capped, so spreads for phases other than 3 keep growing
        // with it.
        double safeScale = Math.max(0.45D, scale);
        int glowCount = type == 3 ? 180 : type == 4 ? 26 : 24;
        int burstCount = type == 3 ? 110 : type == 4 ? 14 : 10;
        // energyCount is 96 for phase 3, 22 for phase 4, 28 for phase 2 and 18 for anything else.
        int energyCount = type == 3 ? 96 : type == 4 ? 22 : type == 2 ? 28 : 18;
        // These redstone colors are what emitProfiledClashRadial uses on the side of a beam whose
        // profile is GOLDEN_WHEEL. The other side gets the dust-beam particle named in each call.
        IParticleData fallbackDustGlow = new RedstoneParticleData(1.0F, 0.72F, 0.10F, 1.80F);
        IParticleData fallbackDustBurst = new RedstoneParticleData(1.0F, 0.91F, 0.52F, 1.25F);
        IParticleData fallbackDustEnergy = new RedstoneParticleData(1.0F, 0.80F, 0.22F, 1.45F);
        // In phase 3 the first glow layer has a fixed vertical spread of 2.80, while its
        // horizontal spread stays at safeScale.
        emitProfiledClashRadial(world, center, beamDirection, profileA, profileB,
                DustBeamEndpointGlowParticle.particle, fallbackDustGlow, glowCount,
                safeScale, type == 3 ? 2.80D : safeScale,
                0.080D, seed, 19000, random);
        emitProfiledClashRadial(world, center, beamDirection, profileA, profileB,
                DustBeamEndpointImpactParticle.particle, fallbackDustBurst, burstCount,
                type == 3 ? 3.00D : safeScale * 0.55D,
                type == 3 ? 1.95D : safeScale * 0.55D,
                0.045D, seed, 19400, random);
        // Phase 3 adds a second glow layer 0.15 higher, with faster particles (speed 0.22) in its
        // own phase block, 19700.
        if (type == 3) {
            emitProfiledClashRadial(world, center.func_72441_c(0.0D, 0.15D, 0.0D), beamDirection,
                    profileA, profileB, DustBeamEndpointGlowParticle.particle,
                    fallbackDustGlow, 70, 1.30D, 1.05D,
                    0.220D, seed, 19700, random);
        }
        emitProfiledClashRadial(world, center, beamDirection, profileA, profileB,
                ParticleTypes.field_197624_q, fallbackDustEnergy, energyCount,
                type == 3 ? 3.25D : safeScale * 0.48D,
                type == 3 ? 2.20D : safeScale * 0.48D,
                0.110D, seed, 19900, random);
    }

    /**
     * A fixed 384-particle blast built from nine bands chosen by index. seed changes only
     * positions and budget keys, never the mix of particle types.
     */
    private static void spawnScorchGreatBlast(ClientWorld world, Vector3d center, int seed, Random random) {
        RedstoneParticleData core = new RedstoneParticleData(1.00F, 0.32F, 0.08F, 2.35F);
        RedstoneParticleData corona = new RedstoneParticleData(1.00F, 0.78F, 0.36F, 1.65F);
        for (int i = 0; i < 384; ++i) {
            if (!JutsuVisualBudget.tryConsumeAmbient(world, center, seed * 31 + 20500 + i)) {
                continue;
            }
            // Because i runs 0..383, layer is i itself and picks the band. Indices 0-7, 8-17,
            // 18-107, 108-127, 128-199, 200-229 and 230-271 use vanilla types, 272-331 use the
            // orange core dust and 332-383 use the paler corona dust.
            int layer = i % 384;
            BasicParticleType particle;
            double spread;
            double verticalSpread;
            double velocity;
            if (layer < 8) {
                particle = ParticleTypes.field_218419_B;
                spread = 1.40D;
                verticalSpread = 1.00D;
                velocity = 0.020D;
            } else if (layer < 18) {
                particle = ParticleTypes.field_197627_t;
                spread = 4.80D;
                verticalSpread = 2.30D;
                velocity = 0.080D;
            } else if (layer < 108) {
                particle = ParticleTypes.field_197631_x;
                spread = 8.00D;
                verticalSpread = 3.40D;
                velocity = 0.180D;
            } else if (layer < 128) {
                particle = ParticleTypes.field_197595_F;
                spread = 6.80D;
                verticalSpread = 2.00D;
                velocity = 0.120D;
            } else if (layer < 200) {
                particle = ParticleTypes.field_197594_E;
                spread = 9.20D;
                verticalSpread = 3.80D;
                velocity = 0.055D;
            } else if (layer < 230) {
                particle = ParticleTypes.field_218417_ae;
                spread = 7.60D;
                verticalSpread = 3.00D;
                velocity = 0.018D;
            } else if (layer < 272) {
                particle = ParticleTypes.field_197598_I;
                spread = 5.50D;
                verticalSpread = 1.80D;
                velocity = 0.080D;
            } else {
                // A null particle marks the two redstone bands; their data objects are built once
                // above and reused for each of those particles.
                particle = null;
                spread = layer < 332 ? 8.60D : 7.20D;
                verticalSpread = layer < 332 ? 2.60D : 2.20D;
                velocity = layer < 332 ? 0.045D : 0.035D;
            }
            double x = center.field_72450_a + random.nextGaussian() * spread;
            // Bands get different base heights: 0.15 for both dust bands, 0.50 for indices 128-229
            // and 0 otherwise. For example, i = 150 falls in the fifth band, with spread 9.2, a
            // lift of 0.5 and speed sigma 0.055.
            double y = center.field_72448_b + (layer >= 272 ? 0.15D
                    : layer >= 128 && layer < 230 ? 0.50D : 0.0D)
                    + random.nextGaussian() * verticalSpread;
            double z = center.field_72449_c + random.nextGaussian() * spread;
            double vx = random.nextGaussian() * velocity;
            double vy = random.nextGaussian() * velocity;
            double vz = random.nextGaussian() * velocity;
            if (particle == null) {
                world.func_195594_a(layer < 332 ? core : corona, x, y, z, vx, vy, vz);
            } else {
                world.func_195594_a(particle, x, y, z, vx, vy, vz);
            }
        }
    }

    /**
     * Ice spike shatter: a separate shatter effect plus 32 ice block shards and 22 smoke puffs,
     * all sized by scale clamped to 0.25..4.
     */
    private static void spawnIceSpikeShatter(ClientWorld world, Vector3d center, float scale, int seed,
                                            Random random) {
        float safeScale = Math.max(0.25F, Math.min(4.0F, scale));
        IceSpikeShatterClientEffect.spawn(world, center, safeScale, seed);
        BlockParticleData iceShards = new BlockParticleData(
                ParticleTypes.field_197611_d, Blocks.field_150432_aD.func_176223_P());
        for (int i = 0; i < 32; ++i) {
            if (!JutsuVisualBudget.tryConsumeAmbient(world, center, seed * 31 + 17000 + i)) {
                continue;
            }
            double x = center.field_72450_a + random.nextGaussian() * 1.26D * safeScale;
            double y = center.field_72448_b + random.nextGaussian() * 0.55D * safeScale;
            double z = center.field_72449_c + random.nextGaussian() * 1.26D * safeScale;
            // The vertical shard velocity uses the absolute Gaussian, so shards start level or
            // rising while their X and Z velocities go either way.
            world.func_195594_a(iceShards, x, y, z,
                    random.nextGaussian() * 0.18D, Math.abs(random.nextGaussian()) * 0.18D,
                    random.nextGaussian() * 0.18D);
        }
        for (int i = 0; i < 22; ++i) {
            if (!JutsuVisualBudget.tryConsumeAmbient(world, center, seed * 31 + 18000 + i)) {
                continue;
            }
            double x = center.field_72450_a + random.nextGaussian() * 0.75D * safeScale;
            // The smoke sits 0.15 higher than the shards and spreads less horizontally (0.75
            // against 1.26).
            double y = center.field_72448_b + 0.15D + random.nextGaussian() * 0.25D * safeScale;
            double z = center.field_72449_c + random.nextGaussian() * 0.75D * safeScale;
            world.func_195594_a(ParticleTypes.field_197598_I, x, y, z,
                    random.nextGaussian() * 0.04D, Math.abs(random.nextGaussian()) * 0.04D,
                    random.nextGaussian() * 0.04D);
        }
    }

    /**
     * Vacuum impact: three nested smoke cones along the reversed direction. Counts rise with scale
     * (48, 118 and 100 at scale 1), the cones widen from 1.05 to 3.35, and size, alpha and
     * lifetime differ per layer. The layers use phases 0, 200 and 500.
     */
    private static void spawnVacuumImpact(ClientWorld world, Vector3d center, Vector3d reverseDir, float scale,
                                          int seed, Random random) {
        emitSmokeCone(world, center, reverseDir, 32 + (int) (scale * 16.0F), 0.12D, 0.24D,
                1.05D, 0.05D, 0.22D * scale, 0.16D, 104, 168, 0.18F * scale, 0.54F * scale,
                7, 13, 0.0014F, seed, 0, random);
        emitSmokeCone(world, center, reverseDir, 76 + (int) (scale * 42.0F), 0.075D, 0.20D,
                2.25D, 0.08D, 0.68D * scale, 0.28D, 76, 130, 0.62F * scale, 1.70F * scale,
                8, 15, 0.0025F, seed, 200, random);
        emitSmokeCone(world, center, reverseDir, 64 + (int) (scale * 36.0F), 0.045D, 0.15D,
                3.35D, 0.02D, 0.98D * scale, 0.36D, 36, 82, 0.38F * scale, 1.18F * scale,
                10, 20, 0.0032F, seed, 500, random);
    }

    /**
     * Breakthrough impact: a pressure ring drifting slightly forward and a still burst, both
     * fidelity-critical. These are followed by a large smoke cone blown backward and a set of
     * fidelity-critical dust streaks.
     */
    private static void spawnBreakthroughImpact(ClientWorld world, Vector3d center, Vector3d dir, float scale,
                                                int seed, Random random) {
        if (JutsuVisualBudget.tryConsumeFidelityCritical(world, center, seed * 31 + 780)) {
            world.func_195594_a(WindPressureRingParticle.particle,
                    center.field_72450_a, center.field_72448_b, center.field_72449_c,
                    dir.field_72450_a * 0.032D, dir.field_72448_b * 0.032D, dir.field_72449_c * 0.032D);
        }
        if (JutsuVisualBudget.tryConsumeFidelityCritical(world, center, seed * 31 + 781)) {
            world.func_195594_a(WindImpactBurstParticle.particle,
                    center.field_72450_a, center.field_72448_b, center.field_72449_c,
                    0.0D, 0.0D, 0.0D);
        }
        Vector3d reverseDir = dir.func_186678_a(-1.0D);
        // Smoke sizes grow strongly with scale (3.2..7.6 at scale 1). emitSmokeCone caps both ends
        // at 24, so at scale 4 the maximum of 30.4 is clamped.
        emitSmokeCone(world, center, reverseDir, 62 + (int) (scale * 28.0F), 0.060D, 0.16D,
                2.15D, 0.18D, 0.36D * scale, 0.24D, 66, 112, 3.20F * scale, 7.60F * scale,
                18, 32, 0.0060F, seed, 800, random);
        // airTurns is 12 + 8 * scale, truncated: 20 at scale 1 and 28 at scale 2. Each streak
        // starts 0.10 below center and is aimed back along reverseDir.
        int airTurns = 12 + (int) (scale * 8.0F);
        for (int i = 0; i < airTurns; ++i) {
            if (JutsuVisualBudget.tryConsumeFidelityCritical(world, center, seed * 31 + 1200 + i)) {
                Vector3d velocity = WindReleaseCastHelper.randomConeVelocity(random, reverseDir,
                        0.035D, 0.085D, 2.10D, -0.16D);
                world.func_195594_a(WindDustScrapeParticle.particle,
                        center.field_72450_a, center.field_72448_b - 0.10D, center.field_72449_c,
                        velocity.field_72450_a, velocity.field_72448_b, velocity.field_72449_c);
            }
        }
    }

    private static void spawnMuzzle(ClientWorld world, Vector3d center, Vector3d dir, float scale, int seed,
                                    Random random, boolean breakthrough) {
        // Two parameter sets share one smoke cone. The breakthrough muzzle is faster (0.18 base
        // speed), tighter (0.72 cone) and much smaller (0.44..0.92 before scale) than the normal
        // muzzle (1.55..3.50).
        int count = breakthrough ? 42 : 34;
        double baseSpeed = breakthrough ? 0.18D : 0.08D;
        double jitter = breakthrough ? 0.32D : 0.22D;
        double sprayCone = breakthrough ? 0.72D : 1.10D;
        double positionJitter = breakthrough ? 0.14D : 0.18D;
        int alphaMin = breakthrough ? 36 : 40;
        int alphaMax = breakthrough ? 76 : 78;
        float sizeMin = breakthrough ? 0.44F : 1.55F;
        float sizeMax = breakthrough ? 0.92F : 3.50F;
        emitSmokeCone(world, center, dir, count, baseSpeed, jitter, sprayCone, breakthrough ? 0.05D : 0.03D,
                positionJitter, breakthrough ? 0.16D : 0.08D, alphaMin, alphaMax,
                sizeMin * scale, sizeMax * scale, 10, 18, breakthrough ? 0.0030F : 0.0040F, seed, 1400, random);
    }

    /**
     * Reflection: nine small smoke puffs plus up to four wind ropes along the given direction;
     * scale is not read.
     */
    private static void spawnReflection(ClientWorld world, Vector3d center, Vector3d direction, int seed,
                                        Random random) {
        emitSmokeCone(world, center, direction, 9, 0.11D, 0.16D, 0.72D, 0.05D, 0.18D, 0.12D,
                40, 82, 0.42F, 0.90F, 8, 14, 0.0017F, seed, 1600, random);
        for (int i = 0; i < 4; ++i) {
            if (JutsuVisualBudget.tryConsumeFidelityCritical(world, center, seed * 31 + 1700 + i)) {
                Vector3d velocity = WindReleaseCastHelper.randomConeVelocity(random, direction,
                        0.16D, 0.12D, 0.55D, 0.03D);
                // Each rope gets its own random parameters from WindReleaseCastHelper, drawn from
                // the same Random as its velocity.
                world.func_195594_a(WindReleaseCastHelper.randomWindRope(random, 32, 72, 0.12F,
                                0.22F, 0.42F, 0.78F, 6, 10, 0, 0.0F, 0.0012F),
                        center.field_72450_a, center.field_72448_b, center.field_72449_c,
                        velocity.field_72450_a, velocity.field_72448_b, velocity.field_72449_c);
            }
        }
    }

    /**
     * The impact reuses the explosive tag blast with variant 4. Scale is bounded to 0.8..1.75 and
     * multiplied by 1.2, so the blast scale ranges from 0.96 to 2.1.
     */
    private static void spawnGreatFireballImpact(ClientWorld world, Vector3d center, Vector3d direction,
                                                 float scale, boolean directTarget, int seed,
                                                 Random random) {
        ExplosiveTagClientEffects.spawnBlast(world, center, direction,
                MathHelper.func_76131_a(scale, 0.8F, 1.75F) * 1.20F, 4, seed);
    }

    /**
     * The muzzle spray is five embers whose speed and offsets are scaled by the bounded width
     * scale.
     */
    private static void spawnGreatFireballMuzzle(ClientWorld world, Vector3d center, Vector3d direction,
                                                 float scale, int seed, Random random) {
        float widthScale = MathHelper.func_76131_a(scale, 1.0F, 1.75F);
        emitGreatFireballCone(world, GreatFireballEmberParticle.particle, center, direction, 5,
                0.055D, 0.045D, 0.38D, 0.02D, 0.05D, 0.03D,
                widthScale, seed, 3220, random);
    }

    /**
     * Water dragon impact. It registers the impact with the pour renderer, then layers a large
     * water burst, a thrown spray cone, upward foam and a ring of foam at the edge. directTarget
     * enlarges and strengthens the burst, spray and foam cones.
     */
    private static void spawnWaterDragonImpact(ClientWorld world, Vector3d center, Vector3d direction,
                                               float scale, boolean directTarget, int seed,
                                               Random random) {
        float visualScale = MathHelper.func_76131_a(scale, 4.0F, 9.0F);
        // burstScale, derived from visualScale, scales the spray and foam counts and spreads; for
        // example, scale 6 with a direct target gives 6 / 4 * 1.22 = 1.83.
        float burstScale = visualScale / 4.0F * (directTarget ? 1.22F : 0.90F);
        // The impact is recorded before any effect is drawn; the pour renderer receives only the
        // world and the point.
        WaterDragonRenderer.Pours.recordImpact(world, center);
        Vector3d burstAxis = WindReleaseCastHelper.safeNormalize(
                direction.func_72441_c(0.0D, 1.6D, 0.0D), new Vector3d(0.0D, 1.0D, 0.0D));
        WaterBurstClientEffects.spawn(
                world, 0, center, burstAxis,
                visualScale * (directTarget ? 1.25F : 1.10F), 0, seed);

        Vector3d splashOrigin = center.func_178787_e(direction.func_186678_a(0.08D)).func_72441_c(0.0D, 0.05D, 0.0D);
        // The spray count is 22 or 16, plus 0..7, times burstScale, never below 1. With burstScale
        // 1.83 and a draw of 3 that is 25 * 1.83, giving 45 drops.
        int throwDrops = Math.max(1, (int) (((directTarget ? 22 : 16)
                + random.nextInt(8)) * burstScale));
        emitBasicCone(world, WaterDragonSprayParticle.particle, splashOrigin, direction,
                throwDrops, directTarget ? 0.20D : 0.16D, directTarget ? 0.38D : 0.30D,
                directTarget ? 1.22D : 0.96D, directTarget ? 0.36D : 0.24D,
                0.24D * burstScale, 0.16D * burstScale, seed, 3400, random);
        int foam = Math.max(1, (int) (((directTarget ? 12 : 8)
                + random.nextInt(5)) * burstScale));
        emitBasicCone(world, WaterDragonFoamParticle.particle, splashOrigin,
                new Vector3d(0.0D, 1.0D, 0.0D), foam, directTarget ? 0.064D : 0.052D,
                directTarget ? 0.14D : 0.10D, directTarget ? 1.06D : 0.82D, 0.72D,
                0.32D * burstScale, 0.26D * burstScale, seed, 3700, random);

        // The boundary ring has 8 points plus the MathHelper-rounded visualScale. The points are
        // spread evenly from a random start angle at 94-100 percent of visualScale from the
        // center, and each drifts outward and upward.
        int boundaryCount = 8 + MathHelper.func_76123_f(visualScale);
        double offset = random.nextDouble() * Math.PI * 2.0D;
        for (int i = 0; i < boundaryCount; ++i) {
            if (JutsuVisualBudget.tryConsumeFidelityCritical(world, center, seed * 31 + 4000 + i)) {
                double angle = offset + (double) i / boundaryCount * Math.PI * 2.0D;
                double distance = visualScale * (0.94D + random.nextDouble() * 0.06D);
                double x = Math.cos(angle);
                double z = Math.sin(angle);
                world.func_195594_a(WaterDragonFoamParticle.particle,
                        center.field_72450_a + x * distance,
                        center.field_72448_b + 0.06D + random.nextDouble() * 0.12D,
                        center.field_72449_c + z * distance,
                        x * 0.018D,
                        0.025D + random.nextDouble() * 0.018D,
                        z * 0.018D);
            }
        }
    }

    private static void spawnWaterDragonFormation(ClientWorld world, Vector3d center, Vector3d direction,
                                                  float scale, int dragonIndex, int seed, Random random) {
        // dragonIndex is clamped to 0..5 before its formation delay is looked up, and the emerge
        // tick is added to that delay. The upward burst then gets 3.2 times scale bounded to
        // 0.3..2.
        int eruptionDelay = WaterDragonCastHelper.getVolleyFormationDelay(
                MathHelper.func_76125_a(dragonIndex, 0, 5)) + WaterDragonCastHelper.emergeTick();
        WaterBurstClientEffects.spawn(world, 1, center, new Vector3d(0.0D, 1.0D, 0.0D),
                3.2F * MathHelper.func_76131_a(scale, 0.3F, 2.0F), eruptionDelay, seed);
    }

    /**
     * Destroyer flame impact: an unbudgeted contact flash 0.05 ahead of center, then flame and
     * ember cones of 36 and 22 times scale, truncated. Those counts are zero when scale is below
     * 1/36 or 1/22, while the smoke cone always keeps at least one particle.
     */
    private static void spawnDestroyerFlameImpact(ClientWorld world, Vector3d center, Vector3d direction,
                                                  float scale, boolean directTarget, int seed, Random random) {
        Vector3d contact = center.func_178787_e(direction.func_186678_a(0.05D));
        world.func_195594_a(DestroyerFlameContactFlashParticle.particle,
                contact.field_72450_a, contact.field_72448_b, contact.field_72449_c, 0.0D, 0.0D, 0.0D);
        emitBasicCone(world, DestroyerFlameSmallFlameParticle.particle, contact, direction,
                (int) (36.0F * scale), 0.12D, 0.20D, 0.88D, 0.18D,
                0.05D, 0.04D, seed, 4500, random);
        emitBasicCone(world, DestroyerFlameEmberParticle.particle, contact, direction,
                (int) (22.0F * scale), 0.20D, 0.26D, 0.90D, 0.24D,
                0.04D, 0.04D, seed, 4800, random);
        // The depthless flag is a static switch on the smoke particle class. It is set only for a
        // direct target and reset in finally, so an exception cannot leave later smoke depthless.
        DestroyerFlameSmokeParticle.setDepthless(directTarget);
        try {
            emitBasicCone(world, DestroyerFlameSmokeParticle.particle, contact, direction,
                    Math.max(1, (int) (3.0F * scale)), 0.03D, 0.035D, 0.55D, 0.35D,
                    0.04D, 0.05D, seed, 5000, random);
        } finally {
            DestroyerFlameSmokeParticle.setDepthless(false);
        }
    }

    /**
     * Muzzle flare: four fixed-count cones of 13 orange chakra, 13 red chakra, 14 flame and 8
     * ember particles; neither scale nor variant affects it.
     */
    private static void spawnDestroyerFlameMuzzle(ClientWorld world, Vector3d center, Vector3d direction,
                                                  int seed, Random random) {
        emitBasicCone(world, DestroyerFlameChakraParticle.orangeParticle, center, direction,
                13, 0.08D, 0.08D, 0.58D, 0.03D, 0.05D, 0.025D, seed, 5080, random);
        emitBasicCone(world, DestroyerFlameChakraParticle.redParticle, center, direction,
                13, 0.08D, 0.08D, 0.58D, 0.03D, 0.05D, 0.025D, seed, 5100, random);
        emitBasicCone(world, DestroyerFlameSmallFlameParticle.particle, center, direction,
                14, 0.06D, 0.06D, 0.66D, 0.02D, 0.05D, 0.030D, seed, 5140, random);
        emitBasicCone(world, DestroyerFlameEmberParticle.particle, center, direction,
                8, 0.08D, 0.08D, 0.72D, 0.03D, 0.05D, 0.030D, seed, 5160, random);
    }

    /**
     * Earth spike impact: at least 24 debris pieces (60 * scale) thrown outward from a disc of
     * radius 2.1 * scale. Each position and velocity is drawn before the budget check, so refused
     * pieces do not shift later ones.
     */
    private static void spawnEarthSpikeImpact(ClientWorld world, Vector3d center, Vector3d normal, float scale,
                                              int seed, Random random) {
        int blocks = Math.max(24, (int) (60.0F * scale));
        for (int i = 0; i < blocks; ++i) {
            double angle = random.nextDouble() * Math.PI * 2.0D;
            double radius = random.nextDouble() * 2.10D * scale;
            double speed = 0.16D + random.nextDouble() * 0.32D;
            Vector3d origin = center.func_72441_c(Math.cos(angle) * radius,
                    0.06D + random.nextDouble() * 0.12D, Math.sin(angle) * radius);
            // Velocity is mostly radial, nudged slightly along the normal. Only an upward normal
            // adds lift, because negative normal Y is clamped to zero.
            Vector3d velocity = new Vector3d(Math.cos(angle) * speed + normal.field_72450_a * 0.04D,
                    0.12D + random.nextDouble() * 0.28D
                            + Math.max(0.0D, normal.field_72448_b) * 0.08D,
                    Math.sin(angle) * speed + normal.field_72449_c * 0.04D);
            // Every fourth piece (i & 3 == 0) is a block particle admitted through the untracked
            // budget. Among those, bit 4 alternates the block: i = 0 and 8 use the first block, i
            // = 4 and 12 the second. The rest are muddy earth particles.
            if ((i & 3) == 0) {
                if (JutsuVisualBudget.tryConsumeAmbientUntracked(
                        world, origin, seed * 31 + 5400 + i)) {
                    world.func_195594_a(
                            new BlockParticleData(ParticleTypes.field_197611_d, (i & 4) == 0
                                    ? Blocks.field_150346_d.func_176223_P()
                                    : Blocks.field_150348_b.func_176223_P()),
                            origin.field_72450_a, origin.field_72448_b, origin.field_72449_c,
                            velocity.field_72450_a, velocity.field_72448_b, velocity.field_72449_c);
                }
            } else if (JutsuVisualBudget.tryConsumeAmbient(
                    world, origin, seed * 31 + 5400 + i)) {
                world.func_195594_a(MuddyEarthParticlesParticle.particle,
                        origin.field_72450_a, origin.field_72448_b, origin.field_72449_c,
                        velocity.field_72450_a, velocity.field_72448_b, velocity.field_72449_c);
            }
        }
    }

    /**
     * Earth spike pulse: at least 8 fragments (16 * scale) on a ring band around center, rising
     * slowly outward.
     */
    private static void spawnEarthSpikePulse(ClientWorld world, Vector3d center, float scale,
                                             int seed, Random random) {
        int fragments = Math.max(8, (int) (16.0F * scale));
        for (int i = 0; i < fragments; ++i) {
            double angle = random.nextDouble() * Math.PI * 2.0D;
            // The radius lies between 0.75 * scale and 3 * scale, so scale 1 gives 0.75..3.
            double radius = (0.25D + random.nextDouble() * 0.75D) * 3.0D * scale;
            Vector3d origin = center.func_72441_c(Math.cos(angle) * radius,
                    0.08D + random.nextDouble() * 0.12D, Math.sin(angle) * radius);
            if (JutsuVisualBudget.tryConsumeAmbient(world, origin, seed * 31 + 5600 + i)) {
                double speed = 0.035D + random.nextDouble() * 0.065D;
                world.func_195594_a(MuddyEarthParticlesParticle.particle,
                        origin.field_72450_a, origin.field_72448_b, origin.field_72449_c,
                        Math.cos(angle) * speed,
                        0.035D + random.nextDouble() * 0.065D,
                        Math.sin(angle) * speed);
            }
        }
    }

    /**
     * Convenience overload without a coverage box, so the smoke fills a sphere-like cloud around
     * center.
     */
    private static void spawnSubstitutionSmoke(ClientWorld world, Vector3d center, boolean large, float intensity,
                                               int seed, Random random) {
        spawnSubstitutionSmoke(world, center, large, intensity, seed, random, null);
    }

    /**
     * Runs two passes: a volume of white or grey puffs, then a ring of small grey wisps, with
     * intensity scaling offsets, speeds and sizes. When a coverage box is given, positions follow
     * the box shape instead and the puffs become twice as opaque.
     */
    private static void spawnSubstitutionSmoke(ClientWorld world, Vector3d center, boolean large, float intensity,
                                               int seed, Random random, AxisAlignedBB coverage) {
        int smokeCount = large ? 90 : 40;
        int smokeEdgeCount = large ? 30 : 10;
        for (int i = 0; i < smokeCount; ++i) {
            Vector3d dir = randomUnitVector(random);
            // Raising a uniform value to 0.72 biases the radius outward: u = 0.5 maps to about
            // 0.61 of the maximum, which is 1.55 when large and 1.18 otherwise.
            double radius = Math.pow(random.nextDouble(), 0.72D) * (large ? 1.55D : 1.18D);
            Vector3d origin = center.func_178787_e(dir.func_186678_a(radius)
                    .func_72441_c(0.0D, 0.42D + random.nextDouble() * 1.16D, 0.0D)
                    .func_186678_a(intensity));
            // With coverage, the sphere-based origin is replaced, but its random draws have
            // already happened, so this pass keeps the same random sequence as without coverage.
            // radius / 1.55 maps the large radius to a 0..1 fraction of the box.
            if (coverage != null) {
                origin = modelSmokePoint(
                        center, dir, radius / 1.55D, coverage);
            }
            // The budget is asked only once the origin is known, with key seed * 31 + 5800 + i;
            // the edge pass uses 6000 + i.
            if (!JutsuVisualBudget.tryConsumeAmbient(world, origin, seed * 31 + 5800 + i)) {
                continue;
            }
            Vector3d velocity = dir.func_186678_a(0.035D
                            + random.nextDouble() * (large ? 0.105D : 0.075D))
                    .func_72441_c(0.0D, 0.018D + random.nextDouble() * 0.052D, 0.0D)
                    .func_186678_a(intensity);
            // 58 percent of puffs are white. Alpha ranges 58..99 for white and 64..95 for grey, so
            // doubling for coverage gives at most 198, under the 210 cap.
            boolean whiteSmoke = random.nextFloat() < 0.58F;
            int alpha = whiteSmoke ? 58 + random.nextInt(42) : 64 + random.nextInt(32);
            if (coverage != null) {
                alpha = Math.min(210, alpha * 2);
            }
            // Color packs alpha into the top byte above a 24-bit RGB value; for example, alpha 80
            // gives 0x50 followed by the RGB. Grey puffs take one of three shades from
            // randomIburiSmokeColor.
            int color = whiteSmoke ? (alpha << 24) | 0xf1f8f4 : (alpha << 24) | randomIburiSmokeColor(random);
            float size = (large ? 1.15F : 0.86F) + random.nextFloat() * (large ? 1.75F : 1.24F);
            size *= intensity;
            // Ages run 30..51 for large puffs and 24..45 for small ones.
            int age = (large ? 30 : 24) + random.nextInt(22);
            world.func_195594_a(BoilVacuumSmokeParticle.smoke(
                            color, size, age, whiteSmoke ? 240 : 0,
                            -0.0006F + random.nextFloat() * 0.0034F),
                    origin.field_72450_a, origin.field_72448_b, origin.field_72449_c,
                    velocity.field_72450_a, velocity.field_72448_b, velocity.field_72449_c);
        }

        for (int i = 0; i < smokeEdgeCount; ++i) {
            Vector3d dir = randomUnitVector(random);
            // Edge wisps start at least 0.46 * intensity out from center, before the vertical
            // offset is added.
            Vector3d origin = center.func_178787_e(dir.func_186678_a(0.46D
                            + random.nextDouble() * (large ? 1.68D : 1.08D))
                    .func_72441_c(0.0D, 0.34D + random.nextDouble() * 1.25D, 0.0D)
                    .func_186678_a(intensity));
            if (coverage != null) {
                origin = modelSmokePoint(center, dir,
                        0.75D + random.nextDouble() * 0.35D, coverage);
            }
            if (!JutsuVisualBudget.tryConsumeAmbient(world, origin, seed * 31 + 6000 + i)) {
                continue;
            }
            Vector3d velocity = dir.func_186678_a(0.07D + random.nextDouble() * 0.11D)
                    .func_72441_c(0.0D, 0.012D + random.nextDouble() * 0.035D, 0.0D)
                    .func_186678_a(intensity);
            int alpha = 56 + random.nextInt(34);
            int color = (alpha << 24) | 0x7e8387;
            float size = (0.30F + random.nextFloat() * (large ? 0.52F : 0.38F)) * intensity;
            world.func_195594_a(WindAirSmokeParticle.smoke(color, size, 16 + random.nextInt(14),
                            0, 0.0006F + random.nextFloat() * 0.0020F),
                    origin.field_72450_a, origin.field_72448_b, origin.field_72449_c,
                    velocity.field_72450_a, velocity.field_72448_b, velocity.field_72449_c);
        }
    }

    /**
     * Returns true when at least one AnimalSummonEntity of this kind, owned by a
     * ShinobiNpcEntity.CustomEntity, lies inside the coverage box after func_186662_g(1.0D) is
     * applied.
     */
    private static boolean isStorySummonAt(
            ClientWorld world, AnimalKind kind, AxisAlignedBB coverage) {
        return !world.func_175647_a(AnimalSummonEntity.class,
                coverage.func_186662_g(1.0D), animal -> animal.kind() == kind
                        && animal.getCombatOwner() instanceof ShinobiNpcEntity.CustomEntity)
                .isEmpty();
    }

    /**
     * Ring-shaped smoke for an NPC-owned summon: 36 puffs on an ellipse at half the box extents,
     * pushed outward along the ring. They are fainter (alpha 40..71) and shorter-lived (age
     * 14..23) than the normal puff.
     */
    private static void spawnStorySummonSmoke(ClientWorld world, Vector3d feet,
                                              AxisAlignedBB coverage, int seed, Random random) {
        double radiusX = coverage.func_216364_b() * 0.5D;
        double radiusZ = coverage.func_216362_d() * 0.5D;
        // The band height is a quarter of one box extent, capped at 1.40, above a base of 0.15.
        double height = Math.min(1.40D, coverage.func_216360_c() * 0.25D);
        int rings = 36;
        for (int i = 0; i < rings; ++i) {
            // Each of the 36 slots spans 10 degrees, and a jitter of up to 0.6 slot moves a puff
            // by at most 6 degrees. The distance factor of 0.80..1.15 lets puffs sit slightly
            // inside or outside the ellipse.
            double angle = (i + random.nextDouble() * 0.6D) * Math.PI * 2.0D / rings;
            double distance = 0.80D + random.nextDouble() * 0.35D;
            Vector3d origin = new Vector3d(
                    feet.field_72450_a + Math.cos(angle) * radiusX * distance,
                    feet.field_72448_b + 0.15D + random.nextDouble() * height,
                    feet.field_72449_c + Math.sin(angle) * radiusZ * distance);
            if (!JutsuVisualBudget.tryConsumeAmbient(world, origin, seed * 31 + 7400 + i)) {
                continue;
            }
            Vector3d velocity = new Vector3d(Math.cos(angle), 0.0D, Math.sin(angle))
                    .func_186678_a(0.05D + random.nextDouble() * 0.06D)
                    .func_72441_c(0.0D, 0.015D + random.nextDouble() * 0.025D, 0.0D);
            boolean whiteSmoke = random.nextFloat() < 0.60F;
            int color = (40 + random.nextInt(32) << 24)
                    | (whiteSmoke ? 0xf1f8f4 : randomIburiSmokeColor(random));
            float size = 1.00F + random.nextFloat() * 1.10F;
            world.func_195594_a(BoilVacuumSmokeParticle.smoke(
                            color, size, 14 + random.nextInt(10),
                            whiteSmoke ? 240 : 0,
                            -0.0006F + random.nextFloat() * 0.0034F),
                    origin.field_72450_a, origin.field_72448_b, origin.field_72449_c,
                    velocity.field_72450_a, velocity.field_72448_b, velocity.field_72449_c);
        }
    }

    /**
     * Maps a direction onto the coverage box by scaling each component by 0.6 of the extent used
     * for that axis and by fraction. With an extent of 4, direction (1, 0, 0) and fraction 1, the
     * point lands 2.4 from center, a little past the half-width of 2, so the cloud slightly
     * overhangs the box.
     */
    private static Vector3d modelSmokePoint(Vector3d center, Vector3d direction, double fraction,
                                            AxisAlignedBB coverage) {
        return center.func_72441_c(
                direction.field_72450_a * coverage.func_216364_b() * 0.6D * fraction,
                direction.field_72448_b * coverage.func_216360_c() * 0.6D * fraction,
                direction.field_72449_c * coverage.func_216362_d() * 0.6D * fraction);
    }

    /**
     * Rasengan impact spiral. When classic visuals are off in the client config, RasenganBlowback
     * is used instead and the spiral below is skipped.
     */
    private static void spawnRasenganImpact(ClientWorld world, Vector3d center,
                                            Vector3d direction, float scale, int seed, Random random) {
        if (!IceeRamenClientConfig.classicRasenganVisuals()) {
            RasenganBlowback.spawn(world, center, direction, seed);
            return;
        }
        // Builds a right/up frame around the direction. The reference axis switches to +X when the
        // direction is within about 31 degrees of vertical (|y| > 0.86), which keeps the frame
        // from collapsing for shots aimed up or down.
        Vector3d sideBase = Math.abs(direction.field_72448_b) > 0.86D
                ? new Vector3d(1.0D, 0.0D, 0.0D) : new Vector3d(0.0D, 1.0D, 0.0D);
        Vector3d right = WindReleaseCastHelper.safeNormalize(
                direction.func_72431_c(sideBase), new Vector3d(1.0D, 0.0D, 0.0D));
        Vector3d up = WindReleaseCastHelper.safeNormalize(
                right.func_72431_c(direction), new Vector3d(0.0D, 1.0D, 0.0D));
        // The start angle comes from the low ten bits of seed: 0..1023 times 0.019 gives 0..19.4
        // radians, so different seeds rotate the spiral.
        double offset = (seed & 1023) * 0.019D;
        // At least 32 particles are emitted, and 126 at scale 1.
        int particles = Math.max(32, (int) (126.0F * scale));
        for (int i = 0; i < particles; ++i) {
            double progress = (i + 0.5D) / particles;
            // Every third particle is a core particle, with a smaller radius, slower speeds and no
            // 0.86-radian phase shift.
            boolean core = i % 3 == 0;
            // Over the whole run the angle sweeps 10.8 pi, which is 5.4 turns. At scale 1,
            // particle 63 has progress 0.504 and sits about 2.7 turns in.
            double angle = offset + progress * Math.PI * 10.8D + (core ? 0.0D : 0.86D);
            Vector3d radial = right.func_186678_a(Math.cos(angle)).func_178787_e(up.func_186678_a(Math.sin(angle)));
            Vector3d tangent = right.func_186678_a(-Math.sin(angle)).func_178787_e(up.func_186678_a(Math.cos(angle)));
            // Radius and speeds grow with progress, so later particles start wider and move
            // faster. A core particle goes from radius 0.025 to 0.125 and from forward speed 0.42
            // to 1.60.
            double spawnRadius = core ? 0.025D + progress * 0.10D : 0.045D + progress * 0.20D;
            Vector3d origin = center.func_178787_e(direction.func_186678_a(0.02D))
                    .func_178787_e(radial.func_186678_a(spawnRadius));
            // Every spiral particle goes through the fidelity-critical budget.
            if (!JutsuVisualBudget.tryConsumeFidelityCritical(world, origin, seed * 31 + 6200 + i)) {
                continue;
            }
            double forwardSpeed = core ? 0.42D + progress * 1.18D : 0.56D + progress * 1.52D;
            double tangentSpeed = core ? 0.012D + progress * 0.022D : 0.018D + progress * 0.035D;
            double radialSpeed = core ? 0.020D + progress * 0.045D : 0.035D + progress * 0.080D;
            Vector3d velocity = direction.func_186678_a(forwardSpeed)
                    .func_178787_e(tangent.func_186678_a(tangentSpeed))
                    .func_178787_e(radial.func_186678_a(radialSpeed));
            world.func_195594_a(RasenganWhirlpoolParticle.particle,
                    origin.field_72450_a, origin.field_72448_b, origin.field_72449_c,
                    velocity.field_72450_a, velocity.field_72448_b, velocity.field_72449_c);
        }
    }

    /**
     * Phoenix flower impact: an unbudgeted flash at center and unbudgeted ring and impact
     * particles 0.035 ahead of it. These are followed by small budgeted flame, ember and smoke
     * cones with zero position jitter.
     */
    private static void spawnPhoenixImpact(ClientWorld world, Vector3d center, Vector3d direction, int seed,
                                           Random random) {
        Vector3d burst = center.func_178787_e(direction.func_186678_a(0.035D));
        world.func_195594_a(PhoenixFlowerFlashParticle.particle,
                center.field_72450_a, center.field_72448_b, center.field_72449_c, 0.0D, 0.0D, 0.0D);
        world.func_195594_a(PhoenixFlowerImpactRingParticle.particle,
                burst.field_72450_a, burst.field_72448_b, burst.field_72449_c, 0.0D, 0.0D, 0.0D);
        world.func_195594_a(PhoenixFlowerImpactParticle.particle,
                burst.field_72450_a, burst.field_72448_b, burst.field_72449_c, 0.0D, 0.0D, 0.0D);
        emitBasicCone(world, PhoenixFlowerFlameParticle.particle, burst, direction, 6,
                0.115D, 0.105D, 0.62D, 0.12D, 0.0D, 0.0D, seed, 6500, random);
        emitBasicCone(world, PhoenixFlowerEmberParticle.particle, burst, direction, 9,
                0.17D, 0.20D, 0.76D, 0.18D, 0.0D, 0.0D, seed, 6520, random);
        emitBasicCone(world, PhoenixFlowerSmokeParticle.particle, burst, direction, 2,
                0.04D, 0.04D, 0.48D, 0.38D, 0.0D, 0.0D, seed, 6550, random);
    }

    /**
     * Release puff at the launch point. flame raises the flame cone's minimum speed by 0.008 per
     * step, so flame 3 gives 0.094.
     */
    private static void spawnPhoenixRelease(ClientWorld world, Vector3d origin, Vector3d direction,
                                            int flame, int seed, Random random) {
        world.func_195594_a(PhoenixFlowerImpactRingParticle.particle,
                origin.field_72450_a, origin.field_72448_b, origin.field_72449_c, 0.0D, 0.0D, 0.0D);
        emitBasicCone(world, PhoenixFlowerFlameParticle.particle, origin, direction, 5,
                0.07D + flame * 0.008D, 0.055D, 0.42D, 0.006D, 0.0D, 0.0D, seed, 6600, random);
        emitBasicCone(world, PhoenixFlowerEmberParticle.particle, origin, direction, 8,
                0.09D, 0.10D, 0.72D, 0.014D, 0.0D, 0.0D, seed, 6620, random);
        // The smoke drifts backward and upward, and it starts 0.06 behind origin on X and Z only.
        Vector3d smokeVelocity = direction.func_186678_a(-0.018D).func_72441_c(0.0D, 0.018D, 0.0D);
        if (JutsuVisualBudget.tryConsumeAmbient(world, origin, seed * 31 + 6650)) {
            world.func_195594_a(PhoenixFlowerSmokeParticle.particle,
                    origin.field_72450_a - direction.field_72450_a * 0.06D, origin.field_72448_b,
                    origin.field_72449_c - direction.field_72449_c * 0.06D,
                    smokeVelocity.field_72450_a, smokeVelocity.field_72448_b, smokeVelocity.field_72449_c);
        }
    }

    /**
     * Contact flames: the first `flames` indices emit flames and the rest emit embers. Scale 2.5
     * gives 5 flames and 7 embers, and any scale below 1 keeps the minimums of 2 and 3.
     */
    private static void spawnPhoenixContact(ClientWorld world, Vector3d center, float scale,
                                            int seed, Random random) {
        int flames = Math.max(2, (int) (2.0F * scale));
        int embers = Math.max(3, (int) (3.0F * scale));
        for (int i = 0; i < flames + embers; ++i) {
            double angle = random.nextDouble() * Math.PI * 2.0D;
            // The horizontal radius is at least 0.26 and grows as 0.42 * scale once scale passes
            // about 0.62; the vertical offset spans ±0.275 * scale.
            double radius = Math.max(0.26D, 0.42D * scale) * random.nextDouble();
            Vector3d origin = center.func_72441_c(Math.cos(angle) * radius,
                    (random.nextDouble() - 0.5D) * 0.55D * scale,
                    Math.sin(angle) * radius);
            if (!JutsuVisualBudget.tryConsumeAmbient(world, origin, seed * 31 + 6700 + i)) {
                continue;
            }
            Vector3d velocity = new Vector3d(Math.cos(angle) * 0.045D,
                    0.035D + random.nextDouble() * 0.070D,
                    Math.sin(angle) * 0.045D);
            world.func_195594_a(i < flames ? PhoenixFlowerFlameParticle.particle
                            : PhoenixFlowerEmberParticle.particle,
                    origin.field_72450_a, origin.field_72448_b, origin.field_72449_c,
                    velocity.field_72450_a, velocity.field_72448_b, velocity.field_72449_c);
        }
    }

    /**
     * Pulse: an unbudgeted shock ring 0.05 above center and a cone of arcs. The ordinal is clamped
     * to 0..2 and removes two arcs per step, giving 14, 12 or 10.
     */
    private static void spawnLightningPulse(ClientWorld world, Vector3d center, Vector3d direction,
                                            int ordinal, int seed, Random random) {
        world.func_195594_a(LightningBallShockRingParticle.particle,
                center.field_72450_a, center.field_72448_b + 0.05D, center.field_72449_c, 0.0D, 0.0D, 0.0D);
        int hooks = Math.max(4, 14 - Math.max(0, Math.min(2, ordinal)) * 2);
        emitBasicCone(world, LightningBallArcParticle.particle, center.func_72441_c(0.0D, 0.08D, 0.0D), direction,
                hooks, 0.12D, 0.22D, 1.10D, 0.12D, 0.0D, 0.0D, seed, 6800, random);
    }

    /**
     * Target hit: the spark count drops by one per ordinal step (8, 7, 6), with three arcs added,
     * and both cones use position jitter.
     */
    private static void spawnLightningTarget(ClientWorld world, Vector3d center, Vector3d direction,
                                             int ordinal, int seed, Random random) {
        int sparks = Math.max(4, 8 - Math.max(0, Math.min(2, ordinal)));
        emitBasicCone(world, LightningBallSparkParticle.particle, center, direction, sparks,
                0.03D, 0.08D, 1.00D, 0.08D, 0.30D, 0.45D, seed, 6900, random);
        emitBasicCone(world, LightningBallArcParticle.particle, center, direction, 3,
                0.04D, 0.10D, 1.00D, 0.12D, 0.15D, 0.25D, seed, 6920, random);
    }

    /**
     * Lightning ball impact 0.035 ahead of center: an unbudgeted flash and ring, then arcs (38 *
     * scale, at least 8) and sparks (56 * scale, at least 12).
     */
    private static void spawnLightningImpact(ClientWorld world, Vector3d center, Vector3d direction,
                                             float scale, int seed, Random random) {
        Vector3d origin = center.func_178787_e(direction.func_186678_a(0.035D));
        world.func_195594_a(LightningBallFlashParticle.particle,
                origin.field_72450_a, origin.field_72448_b, origin.field_72449_c, 0.0D, 0.0D, 0.0D);
        world.func_195594_a(LightningBallShockRingParticle.particle,
                origin.field_72450_a, origin.field_72448_b, origin.field_72449_c, 0.0D, 0.0D, 0.0D);
        emitBasicCone(world, LightningBallArcParticle.particle, origin, direction,
                Math.max(8, (int) (38.0F * scale)), 0.16D, 0.24D, 1.05D, 0.18D,
                0.16D, 0.10D, seed, 7000, random);
        emitBasicCone(world, LightningBallSparkParticle.particle, origin, direction,
                Math.max(12, (int) (56.0F * scale)), 0.28D, 0.38D, 1.16D, 0.16D,
                0.13D, 0.08D, seed, 7060, random);
    }

    /**
     * Chidori impact. purple selects the purple version of all five particle types, and scale is
     * bounded to 0.65..2.5 and sets both the counts and the per-particle sizes.
     */
    private static void spawnChidoriImpact(ClientWorld world, Vector3d center, Vector3d direction,
                                           float scale, boolean purple, int seed, Random random) {
        float safeScale = MathHelper.func_76131_a(scale, 0.65F, 2.50F);
        Vector3d origin = center.func_178787_e(direction.func_186678_a(0.035D));
        BasicParticleType flashParticle = purple
                ? LightningFlashParticle.purpleParticle : LightningFlashParticle.particle;
        BasicParticleType ringParticle = purple
                ? LightningShockRingParticle.purpleParticle : LightningShockRingParticle.particle;
        BasicParticleType arcParticle = purple
                ? LightningArcParticle.purpleParticle : LightningArcParticle.particle;
        BasicParticleType sparkParticle = purple
                ? LightningSparkParticle.purpleParticle : LightningSparkParticle.particle;
        BasicParticleType ionParticle = purple
                ? LightningIonSmokeParticle.purpleParticle : LightningIonSmokeParticle.particle;

        // The flash and ring receive the direction as their velocity arguments, and each is
        // preceded by its own setNextScale only when the budget admits it.
        if (JutsuVisualBudget.tryConsumeFidelityCritical(world, origin, seed * 31 + 8100)) {
            LightningFlashParticle.setNextScale(1.55F * safeScale);
            world.func_195594_a(flashParticle, origin.field_72450_a, origin.field_72448_b, origin.field_72449_c,
                    direction.field_72450_a, direction.field_72448_b, direction.field_72449_c);
        }
        if (JutsuVisualBudget.tryConsumeFidelityCritical(world, origin, seed * 31 + 8101)) {
            LightningShockRingParticle.setNextScale(1.35F * safeScale);
            world.func_195594_a(ringParticle, origin.field_72450_a, origin.field_72448_b, origin.field_72449_c,
                    direction.field_72450_a, direction.field_72448_b, direction.field_72449_c);
        }

        // Math.round works on floats here. At scale 1 there are 30 arcs, 42 sparks and 9 haze
        // particles; at 0.65 there are 20, 27 and 6.
        int arcs = Math.max(14, Math.round(30.0F * safeScale));
        int sparks = Math.max(20, Math.round(42.0F * safeScale));
        int ionHaze = Math.max(5, Math.round(9.0F * safeScale));
        // Arc positions and velocities are drawn before the budget check but the size draw only
        // after it, so a refused arc still shifts later draws by one value.
        for (int i = 0; i < arcs; ++i) {
            Vector3d radial = randomUnitVector(random);
            Vector3d velocity = radial.func_186678_a(0.11D + random.nextDouble() * 0.24D)
                    .func_178787_e(direction.func_186678_a(0.12D + random.nextDouble() * 0.27D));
            Vector3d particleOrigin = origin.func_178787_e(
                    radial.func_186678_a(random.nextDouble() * 0.24D * safeScale));
            if (JutsuVisualBudget.tryConsumeFidelityCritical(world, particleOrigin, seed * 31 + 8120 + i)) {
                LightningArcParticle.setNextScale((0.72F + random.nextFloat() * 0.75F) * safeScale);
                world.func_195594_a(arcParticle,
                        particleOrigin.field_72450_a, particleOrigin.field_72448_b, particleOrigin.field_72449_c,
                        velocity.field_72450_a, velocity.field_72448_b, velocity.field_72449_c);
            }
        }
        for (int i = 0; i < sparks; ++i) {
            Vector3d radial = randomUnitVector(random);
            Vector3d velocity = radial.func_186678_a(0.16D + random.nextDouble() * 0.42D)
                    .func_178787_e(direction.func_186678_a(0.08D + random.nextDouble() * 0.34D));
            Vector3d particleOrigin = origin.func_178787_e(
                    radial.func_186678_a(random.nextDouble() * 0.18D * safeScale));
            if (JutsuVisualBudget.tryConsumeAmbient(world, particleOrigin, seed * 31 + 8180 + i)) {
                LightningSparkParticle.setNextScale((0.68F + random.nextFloat() * 0.62F) * safeScale);
                world.func_195594_a(sparkParticle,
                        particleOrigin.field_72450_a, particleOrigin.field_72448_b, particleOrigin.field_72449_c,
                        velocity.field_72450_a, velocity.field_72448_b, velocity.field_72449_c);
            }
        }
        // Ion haze draws only its position before the budget check; its size and drift come after.
        for (int i = 0; i < ionHaze; ++i) {
            Vector3d radial = randomUnitVector(random);
            Vector3d particleOrigin = origin.func_178787_e(
                    radial.func_186678_a((0.12D + random.nextDouble() * 0.32D) * safeScale));
            if (!JutsuVisualBudget.tryConsumeAmbient(world, particleOrigin, seed * 31 + 8240 + i)) {
                continue;
            }
            LightningIonSmokeParticle.setNextScale((0.85F + random.nextFloat() * 0.55F) * safeScale);
            Vector3d drift = radial.func_186678_a(0.025D + random.nextDouble() * 0.045D)
                    .func_178787_e(direction.func_186678_a(0.025D));
            world.func_195594_a(ionParticle,
                    particleOrigin.field_72450_a, particleOrigin.field_72448_b, particleOrigin.field_72449_c,
                    drift.field_72450_a, drift.field_72448_b, drift.field_72449_c);
        }
    }

    /**
     * Kirin strike: the radius is bounded to 4..20. A budgeted flash and ring come first; their
     * sizes stop growing above a radius of about 12.9 and 12.5. Crackle, sparks and ion smoke are
     * then spread over the area.
     */
    private static void spawnKirinImpact(ClientWorld world, Vector3d center, float radius,
                                         int seed, Random random) {
        float safeRadius = MathHelper.func_76131_a(radius, 4.0F, 20.0F);
        if (JutsuVisualBudget.tryConsumeFidelityCritical(world, center, seed * 31 + 9000)) {
            KirinStrikeFlashParticle.setNextScale(Math.min(8.0F, safeRadius * 0.62F));
            world.func_195594_a(KirinStrikeFlashParticle.particle,
                    center.field_72450_a, center.field_72448_b + 0.12D, center.field_72449_c, 0.0D, 0.08D, 0.0D);
        }
        if (JutsuVisualBudget.tryConsumeFidelityCritical(world, center, seed * 31 + 9001)) {
            KirinShockRingParticle.setNextScale(Math.min(9.0F, safeRadius * 0.72F));
            world.func_195594_a(KirinShockRingParticle.particle,
                    center.field_72450_a, center.field_72448_b + 0.08D, center.field_72449_c, 0.0D, 0.0D, 0.0D);
        }

        // At radius 10 there are 23 crackle particles (22.5 rounds up), 40 sparks and 8 smoke (7.5
        // rounds up); at radius 4 the floors give 18, 32 and 6.
        int crackle = Math.max(18, Math.round(safeRadius * 2.25F));
        int sparks = Math.max(32, Math.round(safeRadius * 4.0F));
        int ionSmoke = Math.max(6, Math.round(safeRadius * 0.75F));
        for (int i = 0; i < crackle; ++i) {
            double angle = random.nextDouble() * Math.PI * 2.0D;
            // Crackle sits 8..96 percent of the radius out and up to 1.77 high, and it goes
            // through the fidelity-critical budget.
            double distance = safeRadius * (0.08D + random.nextDouble() * 0.88D);
            Vector3d origin = center.func_72441_c(Math.cos(angle) * distance,
                    0.12D + random.nextDouble() * 1.65D,
                    Math.sin(angle) * distance);
            if (!JutsuVisualBudget.tryConsumeFidelityCritical(world, origin, seed * 31 + 9020 + i)) {
                continue;
            }
            KirinStormCrackleParticle.setNextScale(0.85F + random.nextFloat() * 1.65F);
            Vector3d velocity = new Vector3d(Math.cos(angle) * (0.05D + random.nextDouble() * 0.15D),
                    0.04D + random.nextDouble() * 0.18D,
                    Math.sin(angle) * (0.05D + random.nextDouble() * 0.15D));
            world.func_195594_a(KirinStormCrackleParticle.particle,
                    origin.field_72450_a, origin.field_72448_b, origin.field_72449_c,
                    velocity.field_72450_a, velocity.field_72448_b, velocity.field_72449_c);
        }
        for (int i = 0; i < sparks; ++i) {
            double angle = random.nextDouble() * Math.PI * 2.0D;
            // Taking the square root of a uniform value spreads the sparks evenly over the disc's
            // area instead of crowding the center.
            double distance = safeRadius * Math.sqrt(random.nextDouble());
            Vector3d origin = center.func_72441_c(Math.cos(angle) * distance,
                    0.10D + random.nextDouble() * 0.92D,
                    Math.sin(angle) * distance);
            if (!JutsuVisualBudget.tryConsumeAmbient(world, origin, seed * 31 + 9080 + i)) {
                continue;
            }
            KirinStormSparkParticle.setNextScale(0.72F + random.nextFloat() * 1.18F);
            double speed = 0.08D + random.nextDouble() * 0.34D;
            world.func_195594_a(KirinStormSparkParticle.particle,
                    origin.field_72450_a, origin.field_72448_b, origin.field_72449_c,
                    Math.cos(angle) * speed,
                    0.06D + random.nextDouble() * 0.28D,
                    Math.sin(angle) * speed);
        }
        for (int i = 0; i < ionSmoke; ++i) {
            double angle = random.nextDouble() * Math.PI * 2.0D;
            // Ion smoke stays at a fixed height of 0.08, 12..74 percent of the radius out, and
            // rises slowly.
            double distance = safeRadius * (0.12D + random.nextDouble() * 0.62D);
            Vector3d origin = center.func_72441_c(Math.cos(angle) * distance,
                    0.08D,
                    Math.sin(angle) * distance);
            if (!JutsuVisualBudget.tryConsumeAmbient(world, origin, seed * 31 + 9160 + i)) {
                continue;
            }
            KirinIonSmokeParticle.setNextScale(1.8F + random.nextFloat() * 2.8F);
            world.func_195594_a(KirinIonSmokeParticle.particle,
                    origin.field_72450_a, origin.field_72448_b, origin.field_72449_c,
                    (random.nextDouble() - 0.5D) * 0.05D,
                    0.035D + random.nextDouble() * 0.065D,
                    (random.nextDouble() - 0.5D) * 0.05D);
        }
    }

    /**
     * Muzzle flash: an unbudgeted flash plus five arcs and nine sparks in a 0.76 cone; scale is
     * not read.
     */
    private static void spawnLightningMuzzle(ClientWorld world, Vector3d center, Vector3d direction,
                                             int seed, Random random) {
        world.func_195594_a(LightningBallFlashParticle.particle,
                center.field_72450_a, center.field_72448_b, center.field_72449_c, 0.0D, 0.0D, 0.0D);
        emitBasicCone(world, LightningBallArcParticle.particle, center, direction, 5,
                0.08D, 0.16D, 0.76D, 0.04D, 0.0D, 0.0D, seed, 7150, random);
        emitBasicCone(world, LightningBallSparkParticle.particle, center, direction, 9,
                0.08D, 0.16D, 0.76D, 0.04D, 0.0D, 0.0D, seed, 7170, random);
    }

    /**
     * Field burst: an unbudgeted flash at center and a ring 0.48 below it, then 48 particles.
     * Indices 0-31 form a tight inner cluster and 32-47 a loose perimeter 1.9..3.0 out.
     */
    private static void spawnLightningField(ClientWorld world, Vector3d center, int seed, Random random) {
        world.func_195594_a(LightningBallFlashParticle.particle,
                center.field_72450_a, center.field_72448_b, center.field_72449_c, 0.0D, 0.0D, 0.0D);
        world.func_195594_a(LightningBallShockRingParticle.particle,
                center.field_72450_a, center.field_72448_b - 0.48D, center.field_72449_c, 0.0D, 0.0D, 0.0D);
        for (int i = 0; i < 48; ++i) {
            double angle = random.nextDouble() * Math.PI * 2.0D;
            boolean perimeter = i >= 32;
            double radius = perimeter ? 1.90D + random.nextDouble() * 1.10D : 0.34D + random.nextDouble() * 1.20D;
            // Inner particles are placed at a quarter of their drawn radius (0.085..0.385) but
            // move outward at radius * 0.035, so they fan out faster than their starting spread
            // suggests.
            Vector3d origin = center.func_72441_c(Math.cos(angle) * (perimeter ? radius : radius * 0.25D),
                    perimeter ? 0.20D + random.nextDouble() * 0.90D : random.nextDouble() * 1.10D - 0.35D,
                    Math.sin(angle) * (perimeter ? radius : radius * 0.25D));
            if (!JutsuVisualBudget.tryConsumeAmbient(world, origin, seed * 31 + 7200 + i)) {
                continue;
            }
            Vector3d velocity = new Vector3d(Math.cos(angle) * (perimeter ? 0.025D : radius * 0.035D),
                    0.018D + random.nextDouble() * (perimeter ? 0.025D : 0.10D),
                    Math.sin(angle) * (perimeter ? 0.025D : radius * 0.035D));
            // Perimeter particles switch between arc and spark on even and odd indices, while
            // inner particles use an arc on every third index.
            BasicParticleType particle = i % (perimeter ? 2 : 3) == 0
                    ? LightningBallArcParticle.particle : LightningBallSparkParticle.particle;
            world.func_195594_a(particle, origin.field_72450_a, origin.field_72448_b, origin.field_72449_c,
                    velocity.field_72450_a, velocity.field_72448_b, velocity.field_72449_c);
        }
    }

    /**
     * Shark bullet splash: a water burst opening against the shot, then spray, optional foam and
     * one budgeted splash particle. direct chooses burst kind 3; otherwise kind 2 is used with a
     * 1.4 times larger burst, more spray and foam.
     */
    private static void spawnSharkBulletSplash(ClientWorld world, Vector3d center, Vector3d direction,
                                               float scale, boolean direct, int seed, Random random) {
        // For the bloom axis, direct reverses the shot fully and adds 1.2 up, while the other case
        // takes half the reversed shot plus 1.0 up. Both cases pass straight up as the fallback.
        Vector3d bloom = direct
                ? WindReleaseCastHelper.safeNormalize(
                        direction.func_186678_a(-1.0D).func_72441_c(0.0D, 1.20D, 0.0D),
                new Vector3d(0.0D, 1.0D, 0.0D))
                : WindReleaseCastHelper.safeNormalize(
                        direction.func_186678_a(-0.50D).func_72441_c(0.0D, 1.0D, 0.0D),
                new Vector3d(0.0D, 1.0D, 0.0D));
        WaterBurstClientEffects.spawn(world, direct ? 3 : 2, center, bloom, (direct ? 1.0F : 1.4F)
                * MathHelper.func_76131_a(scale, 0.4F, 2.5F), 0, seed);
        // Direct splashes keep a fixed 3 spray drops, while others add 2 * scale, truncated, which
        // gives 5 at scale 1.
        int spray = direct ? 3 : 3 + (int) (scale * 2.0F);
        emitBasicCone(world, SharkBulletSprayParticle.particle, center, direction, spray,
                0.13D, 0.08D + scale * 0.05D, 0.85D, 0.05D, 0.0D, 0.0D, seed, 7400, random);
        if (!direct) {
            emitBasicCone(world, SharkBulletFoamParticle.particle, center, direction, 2 + (int) (scale * 2.0F),
                    0.08D, 0.04D + scale * 0.04D, 0.90D, 0.04D, 0.0D, 0.0D, seed, 7440, random);
        }
        if (JutsuVisualBudget.tryConsumeAmbient(world, center, seed * 31 + 7480)) {
            // The splash rises at least 0.03 and rises more with larger scale and with an upward
            // shot.
            Vector3d velocity = direction.func_186678_a(0.02D * scale)
                    .func_72441_c(0.0D, Math.max(0.03D, scale * 0.04D + direction.field_72448_b * 0.02D), 0.0D);
            world.func_195594_a(SharkBulletImpactSplashParticle.particle,
                    center.field_72450_a, center.field_72448_b, center.field_72449_c,
                    velocity.field_72450_a, velocity.field_72448_b, velocity.field_72449_c);
        }
    }

    /**
     * Release sparkle: an 18-point grid at the launch point, six points across and three high,
     * staggered forward in three steps.
     */
    private static void spawnCrystalShurikenRelease(ClientWorld world, Vector3d origin, Vector3d direction,
                                                    int seed, Random random) {
        Vector3d right = WindReleaseCastHelper.right(direction);
        Vector3d up = WindReleaseCastHelper.safeNormalize(right.func_72431_c(direction),
                new Vector3d(0.0D, 1.0D, 0.0D));
        for (int i = 0; i < 18; ++i) {
            // Lateral offsets come from i % 6 (0..5) and run from -0.275 to 0.275 in steps of
            // 0.11. Rows come from the integer i / 6 (0, 1, 2) at -0.18, 0 and 0.18, and the
            // forward depth is i % 3 times 0.08.
            double lateral = (i % 6 - 2.5D) * 0.11D;
            double vertical = (i / 6 - 1.0D) * 0.18D;
            Vector3d point = origin.func_178787_e(right.func_186678_a(lateral))
                    .func_178787_e(up.func_186678_a(vertical))
                    .func_178787_e(direction.func_186678_a((i % 3) * 0.08D));
            if (!JutsuVisualBudget.tryConsumeAmbient(world, point, seed * 31 + 7500 + i)) {
                continue;
            }
            world.func_195594_a(ParticleTypes.field_197624_q,
                    point.field_72450_a, point.field_72448_b, point.field_72449_c, 0.01D, 0.01D, 0.01D);
        }
    }

    /**
     * Trail points along a segment: the scale argument is the segment length, and the samples sit
     * at the midpoints of equal slices.
     */
    private static void spawnCrystalShurikenTrail(ClientWorld world, Vector3d origin, Vector3d direction,
                                                  float distance, int seed, Random random) {
        // The sample count is 0.62 * distance bounded to 3..16. For example, distance 10 gives 6
        // samples at fractions 1/12, 3/12 and so on up to 11/12 of the length.
        int samples = Math.max(3, Math.min(16, (int) (distance * 0.62D)));
        for (int i = 0; i < samples; ++i) {
            double fraction = (i + 0.5D) / samples;
            Vector3d point = origin.func_178787_e(direction.func_186678_a(distance * fraction));
            if (!JutsuVisualBudget.tryConsumeAmbient(world, point, seed * 31 + 7540 + i)) {
                continue;
            }
            world.func_195594_a(ParticleTypes.field_197624_q,
                    point.field_72450_a, point.field_72448_b, point.field_72449_c,
                    (random.nextDouble() - 0.5D) * 0.025D,
                    (random.nextDouble() - 0.5D) * 0.025D,
                    (random.nextDouble() - 0.5D) * 0.025D);
        }
    }

    /**
     * Impact sparkle: 18 particles from one point; the first 10 use one particle type at speed
     * 0.02 and the last 8 another type at 0.01.
     */
    private static void spawnCrystalShurikenImpact(ClientWorld world, Vector3d point, int seed, Random random) {
        for (int i = 0; i < 18; ++i) {
            if (!JutsuVisualBudget.tryConsumeAmbient(world, point, seed * 31 + 7580 + i)) {
                continue;
            }
            Vector3d velocity = randomUnitVector(random).func_186678_a(i < 10 ? 0.02D : 0.01D);
            world.func_195594_a(i < 10 ? ParticleTypes.field_197614_g : ParticleTypes.field_197624_q,
                    point.field_72450_a, point.field_72448_b, point.field_72449_c,
                    velocity.field_72450_a, velocity.field_72448_b, velocity.field_72449_c);
        }
    }

    /**
     * Dust beam tip: a right/up frame around the beam, a burst cone and a glow cone at the tip,
     * and a ring of eight paired burst and glow particles in the beam's cross-section. profileId
     * selects the golden wheel particles or the dust particles.
     */
    private static void spawnDustBeamEndpoint(ClientWorld world, Vector3d tip, Vector3d direction,
                                              float radius, int profileId, int seed, Random random) {
        // The reference axis switches to +X when the beam is close to vertical (|y| > 0.85), so
        // the frame stays defined.
        Vector3d referenceAxis = Math.abs(direction.field_72448_b) > 0.85D
                ? new Vector3d(1.0D, 0.0D, 0.0D) : new Vector3d(0.0D, 1.0D, 0.0D);
        Vector3d right = WindReleaseCastHelper.safeNormalize(direction.func_72431_c(referenceAxis),
                new Vector3d(1.0D, 0.0D, 0.0D));
        Vector3d up = WindReleaseCastHelper.safeNormalize(right.func_72431_c(direction),
                new Vector3d(0.0D, 1.0D, 0.0D));
        // The cone jitter width follows the beam radius but has a floor: radius 10 gives 1.8,
        // while small beams keep 0.55.
        float diameter = Math.max(0.55F, radius * 0.18F);
        // Converts the network id into a profile; the string labels the lookup for that helper.
        KekkeiJutsuEntities.DustBeamEntity.BeamProfile beamProfile =
                KekkeiJutsuEntities.DustBeamEntity.BeamProfile.fromNetworkId(profileId,
                        "Dust Beam endpoint particle profile");
        boolean golden = beamProfile == KekkeiJutsuEntities.DustBeamEntity.BeamProfile.GOLDEN_WHEEL;
        IParticleData burstParticle = golden
                ? GoldenWheelEndpointImpactParticle.particle : DustBeamEndpointImpactParticle.particle;
        IParticleData glowParticle = golden
                ? GoldenWheelEndpointGlowParticle.particle : DustBeamEndpointGlowParticle.particle;
        emitBasicCone(world, burstParticle, tip.func_72441_c(0.0D, 0.08D, 0.0D),
                direction, 4, 0.0D, 0.020D, 1.0D, 0.0D, diameter, 0.16D,
                seed, 7620, random);
        emitBasicCone(world, glowParticle, tip.func_72441_c(0.0D, 0.13D, 0.0D),
                direction, 10, 0.0D, 0.045D, 1.0D, 0.0D, diameter * 1.55D, 0.24D,
                seed, 7640, random);
        // The ring radius is 0.95 of the beam radius, at least 0.9, with a point every 45 degrees.
        double ringRadius = Math.max(0.9D, radius * 0.95D);
        for (int i = 0; i < 8; ++i) {
            double angle = Math.PI * 2.0D * i / 8.0D;
            Vector3d origin = tip.func_178787_e(right.func_186678_a(Math.cos(angle) * ringRadius))
                    .func_178787_e(up.func_186678_a(Math.sin(angle) * ringRadius));
            // Keys 7680 + 2i and 7681 + 2i interleave, so the burst and the glow at each ring
            // point are admitted separately.
            if (JutsuVisualBudget.tryConsumeAmbient(world, origin, seed * 31 + 7680 + i * 2)) {
                world.func_195594_a(burstParticle,
                        origin.field_72450_a, origin.field_72448_b + 0.06D, origin.field_72449_c, 0.0D, 0.0D, 0.0D);
            }
            if (JutsuVisualBudget.tryConsumeAmbient(world, origin, seed * 31 + 7681 + i * 2)) {
                world.func_195594_a(glowParticle,
                        origin.field_72450_a, origin.field_72448_b + 0.10D, origin.field_72449_c, 0.0D, 0.0D, 0.0D);
            }
        }
    }

    /**
     * Night guy impact: 150 particles for a living target and 120 otherwise, spread in a ball of
     * radius 5 or 3.5 and moving outward.
     */
    private static void spawnNightGuyImpact(ClientWorld world, Vector3d center, boolean living,
                                            int seed, Random random) {
        int particles = living ? 150 : 120;
        for (int i = 0; i < particles; ++i) {
            if (!JutsuVisualBudget.tryConsumeAmbient(world, center, seed * 31 + 7800 + i)) {
                continue;
            }
            Vector3d direction = randomUnitVector(random);
            // The exponent 0.65 pushes points outward: u = 0.5 gives about 0.64 of the radius.
            double radius = Math.pow(random.nextDouble(), 0.65D) * (living ? 5.0D : 3.5D);
            Vector3d origin = center.func_178787_e(direction.func_186678_a(radius));
            Vector3d velocity = direction.func_186678_a(0.08D + random.nextDouble() * 0.42D);
            // The index tests run in order: multiples of 11 give a still particle, then multiples
            // of 7, then multiples of 4, then the default. i = 44 takes the first branch even
            // though it is divisible by 4, and i = 28 takes the second.
            if (i % 11 == 0) {
                world.func_195594_a(ParticleTypes.field_218419_B,
                        origin.field_72450_a, origin.field_72448_b, origin.field_72449_c, 0.0D, 0.0D, 0.0D);
            } else if (i % 7 == 0) {
                world.func_195594_a(ParticleTypes.field_197627_t,
                        origin.field_72450_a, origin.field_72448_b, origin.field_72449_c,
                        velocity.field_72450_a, velocity.field_72448_b, velocity.field_72449_c);
            } else if (i % 4 == 0) {
                world.func_195594_a(BloodwaterparticleParticle.particle,
                        origin.field_72450_a, origin.field_72448_b, origin.field_72449_c,
                        velocity.field_72450_a, velocity.field_72448_b, velocity.field_72449_c);
            } else {
                world.func_195594_a(ParticleTypes.field_197631_x,
                        origin.field_72450_a, origin.field_72448_b, origin.field_72449_c,
                        velocity.field_72450_a, velocity.field_72448_b, velocity.field_72449_c);
            }
        }
    }

    /**
     * A uniformly random direction on the unit sphere: a uniform height y in -1..1 combined with a
     * uniform yaw covers equal areas equally. It consumes two doubles.
     */
    private static Vector3d randomUnitVector(Random random) {
        double yaw = random.nextDouble() * Math.PI * 2.0D;
        double y = random.nextDouble() * 2.0D - 1.0D;
        // max(0, …) keeps the square root defined if 1 - y * y ever rounds below zero.
        double horizontal = Math.sqrt(Math.max(0.0D, 1.0D - y * y));
        return new Vector3d(Math.cos(yaw) * horizontal, y, Math.sin(yaw) * horizontal);
    }

    /**
     * A three-armed inward swirl with at least 12 points (30 * radius). It uses no Random, so
     * positions depend only on index, radius and seed.
     */
    private static void spawnKamuiSwirl(ClientWorld world, Vector3d center, double radius, int seed) {
        int points = Math.max(12, (int) (30.0D * radius));
        for (int i = 0; i < points; ++i) {
            if (!JutsuVisualBudget.tryConsumeAmbient(world, center, seed * 31 + 31400 + i)) {
                continue;
            }
            double t = (double) i / points;
            // i % 3 puts each point on one of three arms 120 degrees apart. Each arm winds 1.5
            // turns over the run, and the low six bits of seed rotate the swirl by up to 6.3
            // radians.
            double theta = i % 3 * (Math.PI * 2.0D / 3.0D) + t * Math.PI * 3.0D + (seed & 63) * 0.1D;
            // The radius grows from 0.25 to 1.35 times radius along the run, and the height goes
            // from -0.7 to +0.7 times radius.
            double currentRadius = (0.25D + 1.1D * t) * radius;
            double x = center.field_72450_a + Math.cos(theta) * currentRadius;
            double y = center.field_72448_b + (t - 0.5D) * 1.4D * radius;
            double z = center.field_72449_c + Math.sin(theta) * currentRadius;
            double inward = 0.06D + 0.05D * t;
            // Velocity pulls toward the center axis, harder for later points (0.06 to 0.11 of the
            // offset). A tangential push of 0.05 keeps the swirl turning, and there is no vertical
            // motion.
            world.func_195594_a(ParticleTypes.field_203219_V, x, y, z,
                    (center.field_72450_a - x) * inward - Math.sin(theta) * 0.05D,
                    0.0D,
                    (center.field_72449_c - z) * inward + Math.cos(theta) * 0.05D);
        }
    }

    /**
     * Shared Gaussian emitter: X and Z share spreadX, Y uses spreadY, and all three velocity axes
     * share speed. Each particle's key is seed * 31 + phase + i, and a refused particle draws no
     * random values.
     */
    private static void emitRadial(ClientWorld world, IParticleData particle, Vector3d center, int count,
                                   double spreadX, double spreadY, double speed, int seed, int phase,
                                   Random random) {
        for (int i = 0; i < count; ++i) {
            if (!JutsuVisualBudget.tryConsumeAmbient(world, center, seed * 31 + phase + i)) {
                continue;
            }
            double x = center.field_72450_a + random.nextGaussian() * spreadX;
            double y = center.field_72448_b + random.nextGaussian() * spreadY;
            double z = center.field_72449_c + random.nextGaussian() * spreadX;
            world.func_195594_a(particle, x, y, z,
                    random.nextGaussian() * speed, random.nextGaussian() * speed, random.nextGaussian() * speed);
        }
    }

    /**
     * Same placement as emitRadial, but each admitted point goes to AmaterasuParticleEmitter with
     * a visual scale bounded to 0.5..3.
     */
    private static void emitAmaterasuRadial(ClientWorld world, Vector3d center, int count,
                                            double spreadX, double spreadY, double speed,
                                            double visualScale, int seed, int phase, Random random) {
        float scale = (float) MathHelper.func_151237_a(visualScale, 0.5D, 3.0D);
        for (int i = 0; i < count; ++i) {
            if (!JutsuVisualBudget.tryConsumeAmbient(world, center, seed * 31 + phase + i)) {
                continue;
            }
            double x = center.field_72450_a + random.nextGaussian() * spreadX;
            double y = center.field_72448_b + random.nextGaussian() * spreadY;
            double z = center.field_72449_c + random.nextGaussian() * spreadX;
            AmaterasuParticleEmitter.spawn(world, x, y, z,
                    new Vector3d(
                            random.nextGaussian() * speed,
                            random.nextGaussian() * speed,
                            random.nextGaussian() * speed),
                    scale);
        }
    }

    /**
     * Clash emitter. Offsets are drawn first, and the offset's side relative to the beam direction
     * then picks the profile, with a dot product of exactly zero going to profileA. A GOLDEN_WHEEL
     * profile selects goldenParticle, and any other profile selects dustParticle.
     */
    private static void emitProfiledClashRadial(ClientWorld world, Vector3d center,
                                                Vector3d beamDirection,
                                                KekkeiJutsuEntities.DustBeamEntity.BeamProfile profileA,
                                                KekkeiJutsuEntities.DustBeamEntity.BeamProfile profileB,
                                                IParticleData dustParticle,
                                                IParticleData goldenParticle,
                                                int count, double spreadX, double spreadY, double speed,
                                                int seed, int phase, Random random) {
        for (int i = 0; i < count; ++i) {
            if (!JutsuVisualBudget.tryConsumeAmbient(world, center, seed * 31 + phase + i)) {
                continue;
            }
            Vector3d offset = new Vector3d(random.nextGaussian() * spreadX,
                    random.nextGaussian() * spreadY, random.nextGaussian() * spreadX);
            // The side of the split plane decides which beam's particles are used.
            KekkeiJutsuEntities.DustBeamEntity.BeamProfile surfaceProfile =
                    offset.func_72430_b(beamDirection) <= 0.0D ? profileA : profileB;
            IParticleData particle = surfaceProfile
                    == KekkeiJutsuEntities.DustBeamEntity.BeamProfile.GOLDEN_WHEEL
                    ? goldenParticle : dustParticle;
            Vector3d origin = center.func_178787_e(offset);
            world.func_195594_a(particle, origin.field_72450_a, origin.field_72448_b, origin.field_72449_c,
                    random.nextGaussian() * speed, random.nextGaussian() * speed, random.nextGaussian() * speed);
        }
    }

    /**
     * Picks one of three grey RGB values: the first 45 percent of the time, the second about 30
     * percent (55 percent of the remainder) and the third about 25 percent.
     */
    private static int randomIburiSmokeColor(Random random) {
        return random.nextFloat() < 0.45F ? 0x485055 : random.nextFloat() < 0.55F ? 0x40474c : 0x6a7074;
    }

    /**
     * Cone emitter. Velocity comes from WindReleaseCastHelper.randomConeVelocity and the position
     * offset is derived from that velocity, so each particle starts displaced along its own path.
     */
    private static void emitBasicCone(ClientWorld world, IParticleData particle, Vector3d center, Vector3d direction,
                                      int count, double minSpeed, double speedJitter, double sprayCone, double upward,
                                      double radiusJitter, double forwardJitter, int seed, int phase, Random random) {
        for (int i = 0; i < count; ++i) {
            if (!JutsuVisualBudget.tryConsumeAmbient(world, center, seed * 31 + phase + i)) {
                continue;
            }
            Vector3d velocity = WindReleaseCastHelper.randomConeVelocity(random, direction,
                    minSpeed, speedJitter, sprayCone, upward);
            Vector3d offset = WindReleaseCastHelper.randomImpactOffset(random, velocity, radiusJitter, forwardJitter);
            world.func_195594_a(particle, center.field_72450_a + offset.field_72450_a,
                    center.field_72448_b + offset.field_72448_b, center.field_72449_c + offset.field_72449_c,
                    velocity.field_72450_a, velocity.field_72448_b, velocity.field_72449_c);
        }
    }

    /**
     * Works like emitBasicCone, but with speeds and offsets scaled by scale bounded to 1..1.75.
     * The three fireball particle classes receive the same bounded scale through setNextScale,
     * matched by identity against the passed particle; other particle types get no scale hand-off.
     */
    private static void emitGreatFireballCone(ClientWorld world, IParticleData particle,
                                              Vector3d center, Vector3d direction, int count,
                                              double minSpeed, double speedJitter, double sprayCone,
                                              double upward, double radiusJitter, double forwardJitter,
                                              float scale, int seed, int phase, Random random) {
        float safeScale = MathHelper.func_76131_a(scale, 1.0F, 1.75F);
        for (int i = 0; i < count; ++i) {
            if (!JutsuVisualBudget.tryConsumeAmbient(world, center, seed * 31 + phase + i)) {
                continue;
            }
            Vector3d velocity = WindReleaseCastHelper.randomConeVelocity(random, direction,
                    minSpeed * safeScale, speedJitter * safeScale, sprayCone, upward);
            Vector3d offset = WindReleaseCastHelper.randomImpactOffset(random, velocity,
                    radiusJitter * safeScale, forwardJitter * safeScale);
            if (particle == GreatFireballFlameParticle.particle) {
                GreatFireballFlameParticle.setNextScale(safeScale);
            } else if (particle == GreatFireballEmberParticle.particle) {
                GreatFireballEmberParticle.setNextScale(safeScale);
            } else if (particle == GreatFireballSmokeParticle.particle) {
                GreatFireballSmokeParticle.setNextScale(safeScale);
            }
            world.func_195594_a(particle, center.field_72450_a + offset.field_72450_a,
                    center.field_72448_b + offset.field_72448_b, center.field_72449_c + offset.field_72449_c,
                    velocity.field_72450_a, velocity.field_72448_b, velocity.field_72449_c);
        }
    }

    /**
     * Smoke cone emitter. randomWindSmoke builds new smoke data for each particle, and each
     * particle goes through the fidelity-critical budget. Unlike emitBasicCone, the offset is
     * derived from the cone direction rather than from the particle's velocity.
     */
    private static void emitSmokeCone(ClientWorld world, Vector3d center, Vector3d direction, int count,
                                      double minSpeed, double speedJitter, double sprayCone, double upward,
                                      double radiusJitter, double forwardJitter, int minAlpha, int maxAlpha,
                                      float minScale, float maxScale, int minAge, int maxAge, float liftSpeed,
                                      int seed, int phase, Random random) {
        // Sizes are clamped to 0.06..24 and the maximum is raised to the minimum if needed, so a
        // reversed pair such as 5 and 3 becomes 5 and 5.
        float safeMinScale = Math.max(0.06F, Math.min(24.0F, minScale));
        float safeMaxScale = Math.max(safeMinScale, Math.min(24.0F, maxScale));
        for (int i = 0; i < count; ++i) {
            if (!JutsuVisualBudget.tryConsumeFidelityCritical(world, center, seed * 31 + phase + i)) {
                continue;
            }
            Vector3d velocity = WindReleaseCastHelper.randomConeVelocity(random, direction,
                    minSpeed, speedJitter, sprayCone, upward);
            Vector3d offset = WindReleaseCastHelper.randomImpactOffset(random, direction, radiusJitter, forwardJitter);
            world.func_195594_a(WindReleaseCastHelper.randomWindSmoke(random, minAlpha, maxAlpha,
                            safeMinScale, safeMaxScale, minAge, maxAge, 0, 0.0F, liftSpeed),
                    center.field_72450_a + offset.field_72450_a, center.field_72448_b + offset.field_72448_b,
                    center.field_72449_c + offset.field_72449_c,
                    velocity.field_72450_a, velocity.field_72448_b, velocity.field_72449_c);
        }
    }
}
