/*
 * Turns Kurama boss VFX entities into client particles. At the END phase of each client tick, it
 * scans the loaded entities. For each VFX entity whose age differs from the age last recorded for
 * its UUID, it calls emitAge, which picks an emitter by the entity's mode. Each emitter places
 * particles with random, which is fed the entity's visual seed, an index and a salt, and divides
 * its full-detail counts by a stride taken from the particle setting and the observer's distance.
 * Every particle then goes through emit, where a JutsuVisualBudget check decides whether it
 * reaches the world. The static LAST_EMITTED_AGE map and activeWorld reference are shared by both
 * event handlers and are reset whenever the client world changes or unloads.
 */
package net.mcreator.iceeramen.client.render.kurama;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.mcreator.iceeramen.entity.kurama.KuramaBossTuning;
import net.mcreator.iceeramen.entity.kurama.KuramaBossVfxEntity;
import net.mcreator.iceeramen.particle.FireStyleEmberParticle;
import net.mcreator.iceeramen.particle.FireStyleSmokeParticle;
import net.mcreator.iceeramen.particle.KuramaBombParticles;
import net.mcreator.iceeramen.systems.jutsu.JutsuVisualBudget;
import net.minecraft.block.BlockState;
import net.minecraft.block.Blocks;
import net.minecraft.client.Minecraft;
import net.minecraft.client.settings.ParticleStatus;
import net.minecraft.client.world.ClientWorld;
import net.minecraft.entity.Entity;
import net.minecraft.particles.BlockParticleData;
import net.minecraft.particles.IParticleData;
import net.minecraft.particles.ParticleTypes;
import net.minecraft.particles.RedstoneParticleData;
import net.minecraft.util.Direction;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.shapes.VoxelShape;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Turns the ages of synchronized VFX entities into client particles. Particles are emitted
 * once for each newly observed entity age, so repeated client ticks at the same age emit nothing.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "iceeramen", value = Dist.CLIENT)
public final class KuramaBossVfxParticleEmitter {
    /**
     * Full-detail particle counts for one emission. Each goes through scaledBombParticleCount,
     * which divides it by the stride and never returns less than one; for example 16 at stride 3
     * gives 5, and 2 at stride 4 gives 1.
     */
    private static final int BOMB_CONTACT_BLUE_COUNT = 16;
    private static final int BOMB_CONTACT_RED_COUNT = 6;
    private static final int BOMB_CONTACT_WISP_COUNT = 8;
    private static final int BOMB_GROUND_EXPLOSION_COUNT = 10;
    private static final int BOMB_GROUND_CLOUD_COUNT = 8;
    private static final int BOMB_GROUND_DUST_COUNT = 5;
    private static final int BOMB_GROUND_BLUE_COUNT = 4;
    private static final int BOMB_GROUND_RED_COUNT = 2;
    private static final int BOMB_GROUND_WISP_COUNT = 3;
    private static final int ROAR_GROUND_EXPLOSION_COUNT = 6;
    private static final int ROAR_GROUND_CLOUD_COUNT = 5;
    private static final int ROAR_GROUND_DEBRIS_COUNT = 4;
    private static final int ROAR_GROUND_EMBER_COUNT = 6;
    private static final int ROAR_GROUND_SMOKE_COUNT = 2;
    private static final int ROAR_BURST_EMBER_COUNT = 8;
    private static final int ROAR_BURST_CLOUD_COUNT = 3;
    private static final int ROAR_BRIGHTNESS_CREST_COUNT = 2;
    private static final int TAILFALL_WARNING_EMBER_COUNT = 4;
    private static final int TAILFALL_IMPACT_EMBER_COUNT = 10;
    private static final int TAILFALL_IMPACT_DEBRIS_COUNT = 6;
    private static final int TAILFALL_IMPACT_CLOUD_COUNT = 4;
    /**
     * Dust particle data built from red, green and blue components plus a scale. ORANGE_CHAKRA is
     * the main colour of the ground impact, cataclysm, cyclone and warning effects, while
     * RED_CHAKRA replaces it on every third or fourth index in the cyclone and warning effects.
     */
    private static final RedstoneParticleData RED_CHAKRA = new RedstoneParticleData(0.94F, 0.06F, 0.12F, 0.94F);
    private static final RedstoneParticleData ORANGE_CHAKRA = new RedstoneParticleData(1.0F, 0.30F, 0.06F, 0.90F);
    /**
     * Default block debris, also used as the fallback when no solid ground block can be sampled.
     */
    private static final BlockParticleData BOMB_GROUND_DEBRIS = new BlockParticleData(
            ParticleTypes.field_197611_d, Blocks.field_150346_d.func_176223_P());

    /**
     * Held weakly so this static field on its own does not keep an old world reachable. It is
     * compared by identity in synchronizeWorld and onWorldUnload.
     */
    private static WeakReference<ClientWorld> activeWorld = new WeakReference<>(null);
    /**
     * Last age each VFX entity was processed at, keyed by UUID. Entries for entities not seen in a
     * tick are pruned at the end of that tick, and the whole map is cleared whenever the active
     * world changes.
     */
    private static final Map<UUID, Integer> LAST_EMITTED_AGE = new HashMap<>();

    private KuramaBossVfxParticleEmitter() {}

    /**
     * Handles only the END phase, so each client tick is processed once rather than once per
     * phase.
     */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft minecraft = Minecraft.func_71410_x();
        ClientWorld world = minecraft == null ? null : minecraft.field_71441_e;
        // Runs before the early return so the age map is cleared as soon as the world disappears,
        // even though nothing is emitted on that tick.
        synchronizeWorld(world);
        // Nothing is emitted without a world or while the client check here holds. The map keeps
        // its ages, so after resuming an entity emits again only once its age has moved on.
        if (world == null || minecraft.func_147113_T()) return;

        ParticleStatus setting = minecraft.field_71474_y.field_74362_aa;
        // Reference point for distance-based detail: the render-side position when one exists,
        // otherwise the player's position, otherwise a constant vector.
        Vector3d observer = minecraft.field_71460_t != null && minecraft.field_71460_t.func_215316_n() != null
                ? minecraft.field_71460_t.func_215316_n().func_216785_c()
                : minecraft.field_71439_g == null ? Vector3d.field_186680_a : minecraft.field_71439_g.func_213303_ch();
        // UUIDs present in this tick, used after the loop to drop stale map entries.
        Set<UUID> seen = new HashSet<>();
        for (Entity candidate : world.func_217416_b()) {
            if (!(candidate instanceof KuramaBossVfxEntity)) continue;
            KuramaBossVfxEntity effect = (KuramaBossVfxEntity) candidate;
            UUID id = effect.func_110124_au();
            seen.add(id);
            // Negative ages are clamped to zero.
            int currentAge = Math.max(0, effect.field_70173_aa);
            // -1 marks an entity that has never been seen, so a new entity at age 0 still emits
            // once.
            int previousAge = LAST_EMITTED_AGE.containsKey(id) ? LAST_EMITTED_AGE.get(id) : -1;
            // Emits only when the age changed. Several client ticks at the same synced age emit
            // nothing, and a jump such as 3 to 6 emits only for age 6, so ages 4 and 5 are never
            // emitted.
            if (previousAge != currentAge) {
                emitAge(world, effect, currentAge, setting, observer);
            }
            LAST_EMITTED_AGE.put(id, currentAge);
        }
        // Removes UUIDs of entities that have despawned, so the map only holds entities loaded on
        // this tick.
        Iterator<UUID> iterator = LAST_EMITTED_AGE.keySet().iterator();
        while (iterator.hasNext()) {
            if (!seen.contains(iterator.next())) iterator.remove();
        }
    }

    @SubscribeEvent
    public static void onWorldUnload(WorldEvent.Unload event) {
        // Identity comparison: unloading any world other than the tracked one leaves the state
        // untouched.
        if (event.getWorld() == activeWorld.get()) {
            synchronizeWorld(null);
        }
    }

    /**
     * Computes one stride for the whole emission from the particle-setting ordinal and the squared
     * distance between observer and origin, then dispatches on the mode. Modes 3, 5, 11, 12, 13
     * and any other unlisted value fall to the default branch and emit nothing.
     */
    private static void emitAge(ClientWorld world, KuramaBossVfxEntity effect, int age, ParticleStatus setting, Vector3d observer) {
        Vector3d origin = effect.getOrigin();
        // A null observer counts as zero distance.
        double distanceSquared = observer == null ? 0.0D : observer.func_72436_e(origin);
        int stride = KuramaAoeVisualPlan.particleStride(setting.ordinal(), distanceSquared);
        int seed = effect.getVisualSeed();
        switch (effect.getMode()) {
            case 0:
                emitBombImpact(world, origin, effect.getRadius(), seed, age, stride);
                break;
            case 1:
                emitTailfallWarningEmbers(world, origin, effect.getRadius(), seed, age, effect.getDurationTicks(), stride);
                break;
            case 2:
                emitTailfallImpact(world, origin, effect.getRadius(), seed, age, stride);
                break;
            // The pounce variant is decided from the duration, which emitGroundImpact then uses to
            // shorten its expansion window.
            case 4:
                emitGroundImpact(world, origin, effect.getRadius(), seed, age, stride, effect.getDurationTicks(),
                        KuramaBossTuning.isPounceImpactVfx(effect.getDurationTicks()));
                break;
            case 7:
                emitCataclysm(world, origin, effect.getEnd(), effect.getRadius(), seed, age, stride);
                break;
            case 6:
                emitRoar(world, origin, effect.getRadius(), seed, age, stride);
                break;
            case 8:
            case 9:
            case 14:
                emitWarningMotes(world, origin, effect.getRadius(), seed, age, stride);
                break;
            case 10:
                emitCyclone(world, origin, effect.getRadius(), seed, age, stride);
                break;
            default:
                break;
        }
    }

    /**
     * Checks all three pulses at every age. A contact burst fires only on a pulse's start tick or
     * one of its two brightness-crest ticks, and a ground wave fires on its cadence while the
     * pulse is active. The debris at the origin runs independently of the pulses.
     */
    private static void emitBombImpact(ClientWorld world, Vector3d origin, float radius, int seed, int age, int stride) {
        for (int pulse = 0; pulse < 3; pulse++) {
            int burstIndex = bombPulseBurstIndex(pulse, age);
            if (burstIndex >= 0) {
                float shellRadius = KuramaAoeVisualPlan.bombPulseRadius(radius, pulse, age);
                emitBombContactBurst(world, origin, shellRadius, seed, pulse, burstIndex, stride);
            }
            if (bombGroundWaveEmissionDue(pulse, age, stride)) {
                float shellRadius = KuramaAoeVisualPlan.bombPulseRadius(radius, pulse, age);
                emitBombGroundWave(world, origin, shellRadius, seed, pulse, age, stride);
            }
        }
        emitBombGroundDebris(world, origin, seed, age, stride);
    }

    /**
     * The cadence is half the stride, floored, with a minimum of one. Stride 1 or 2 gives cadence
     * 1, so a wave emits on every active tick; stride 4 gives cadence 2, so it emits only on even
     * local ages.
     */
    private static boolean bombGroundWaveEmissionDue(int pulse, int age, int stride) {
        if (!KuramaAoeVisualPlan.bombPulseActive(pulse, age)) return false;
        int localAge = age - KuramaAoeVisualPlan.bombPulseStartTick(pulse);
        int cadence = Math.max(1, Math.max(1, stride) / 2);
        return localAge % cadence == 0;
    }

    /**
     * Returns 0 for a pulse's start tick, 1 or 2 for its crest ticks, and -1 otherwise. The start
     * tick is checked first, so a crest falling on the same tick still reports 0.
     */
    private static int bombPulseBurstIndex(int pulse, int age) {
        if (pulse < 0 || pulse >= 3) return -1;
        if (age == KuramaAoeVisualPlan.bombPulseStartTick(pulse)) return 0;
        for (int crest = 0; crest < 2; crest++) {
            if (age == KuramaAoeVisualPlan.bombPulseBrightnessCrestTick(pulse, crest)) return crest + 1;
        }
        return -1;
    }

    private static void emitBombContactBurst(ClientWorld world, Vector3d origin, float shellRadius, int seed,
                                             int pulse, int burstIndex, int stride) {
        // Gives each burst of each pulse its own event number from 0 to 8; for example pulse 2 at
        // crest index 2 gives 2*3+2 = 8.
        int event = pulse * 3 + burstIndex;
        // Type offsets 0 and 101 keep the blue and red sparks on different seeds and indices, so
        // the two colours do not overlap exactly.
        emitBombChakraSparks(world, origin, shellRadius, seed, event, KuramaBombParticles.BLUE_CHAKRA,
                scaledBombParticleCount(BOMB_CONTACT_BLUE_COUNT, stride), 0);
        emitBombChakraSparks(world, origin, shellRadius, seed, event, KuramaBombParticles.RED_CHAKRA,
                scaledBombParticleCount(BOMB_CONTACT_RED_COUNT, stride), 101);
        emitBombPressureWisps(world, origin, shellRadius, seed, event,
                scaledBombParticleCount(BOMB_CONTACT_WISP_COUNT, stride));
    }

    /**
     * Integer division rounds down but never returns less than one, so a count smaller than the
     * stride still produces one particle; for example 6 at stride 4 gives 1.
     */
    private static int scaledBombParticleCount(int fullDetailCount, int stride) {
        return Math.max(1, fullDetailCount / Math.max(1, stride));
    }

    private static void emitBombGroundWave(ClientWorld world, Vector3d origin, float shellRadius, int seed,
                                           int pulse, int age, int stride) {
        int localAge = age - KuramaAoeVisualPlan.bombPulseStartTick(pulse);
        // Mixes the pulse and the tick within the pulse into the seed so every wave emission gets
        // a different layout. The int products wrap silently, which only scrambles the bits
        // further.
        int eventSeed = seed ^ (pulse * 0x6D2B79F5) ^ (localAge * 0x27D4EB2F);
        emitBombGroundExplosionRing(world, origin, shellRadius, eventSeed,
                scaledBombParticleCount(BOMB_GROUND_EXPLOSION_COUNT, stride));
        // The numeric arguments are the type offset, then minimum and maximum outward speed, then
        // minimum and maximum lift, for this ring.
        emitBombGroundParticleRing(world, origin, shellRadius, eventSeed, ParticleTypes.field_197613_f,
                scaledBombParticleCount(BOMB_GROUND_CLOUD_COUNT, stride), 1201, 0.08D, 0.16D, 0.015D, 0.055D);
        emitBombGroundParticleRing(world, origin, shellRadius, eventSeed, BOMB_GROUND_DEBRIS,
                scaledBombParticleCount(BOMB_GROUND_DUST_COUNT, stride), 1301, 0.07D, 0.14D, 0.040D, 0.130D);
        emitBombGroundChakraRing(world, origin, shellRadius, eventSeed, KuramaBombParticles.BLUE_CHAKRA,
                scaledBombParticleCount(BOMB_GROUND_BLUE_COUNT, stride), 1401, false);
        emitBombGroundChakraRing(world, origin, shellRadius, eventSeed, KuramaBombParticles.RED_CHAKRA,
                scaledBombParticleCount(BOMB_GROUND_RED_COUNT, stride), 1501, false);
        // The wisp flag switches emitBombGroundChakraRing to a slightly inner, higher and slower
        // ring.
        emitBombGroundChakraRing(world, origin, shellRadius, eventSeed, KuramaBombParticles.PRESSURE_WISP,
                scaledBombParticleCount(BOMB_GROUND_WISP_COUNT, stride), 1601, true);
    }

    private static void emitBombGroundExplosionRing(ClientWorld world, Vector3d origin, float shellRadius,
                                                    int eventSeed, int count) {
        // One random phase per call rotates the whole ring, so successive waves do not line up.
        double phase = random(eventSeed, 1101, 961.0D);
        for (int i = 0; i < count; i++) {
            // The index base of 34131 keeps this ring's indices apart from those of the other
            // rings built on the same eventSeed, which start at 1201*31 and higher.
            int index = 34131 + i;
            double angle = bombGroundRingAngle(eventSeed, index, count, phase);
            Vector3d radial = new Vector3d(Math.cos(angle), 0.0D, Math.sin(angle));
            // Places each point between 0.96 and 1.02 times the shell radius.
            double distance = shellRadius * (0.96D + random(eventSeed, index, 962.0D) * 0.06D);
            double x = origin.field_72450_a + radial.field_72450_a * distance;
            double z = origin.field_72449_c + radial.field_72449_c * distance;
            // Places each explosion on the sampled ground surface rather than at the origin's
            // height.
            double y = findBombGroundY(world, x, z, origin.field_72448_b);
            /* The x component is passed as a size control rather than as motion. */
            double sizeControl = 0.62D + random(eventSeed, index, 963.0D) * 0.30D;
            emit(world, ParticleTypes.field_197627_t, new Vector3d(x, y, z),
                    new Vector3d(sizeControl, 0.0D, 0.0D), eventSeed ^ (index * 0x45D9F3B), false);
        }
    }

    /**
     * Scans the column containing x and z downward, from two blocks above to five below the
     * fallback block, eight cells in total. It returns the top of the first cell whose shape is
     * not empty, plus 0.06. For example, with a fallback of 64.3 it scans cells 66 down to 59, and
     * a full block at 63 gives 63 + 1 + 0.06 = 64.06.
     */
    private static double findBombGroundY(ClientWorld world, double x, double z, double fallbackY) {
        int blockX = MathHelper.func_76128_c(x);
        int blockZ = MathHelper.func_76128_c(z);
        int fallbackBlockY = MathHelper.func_76128_c(fallbackY);
        BlockPos.Mutable position = new BlockPos.Mutable();
        for (int blockY = fallbackBlockY + 2; blockY >= fallbackBlockY - 5; blockY--) {
            position.func_181079_c(blockX, blockY, blockZ);
            VoxelShape shape = world.func_180495_p(position).func_196952_d(world, position);
            if (!shape.func_197766_b()) {
                /* Exact top surface; the small offset prevents coplanar sprite clipping. */
                return blockY + shape.func_197758_c(Direction.Axis.Y) + 0.06D;
            }
        }
        // When none of the eight cells has a shape, it uses the unfloored fallback height with the
        // same 0.06 lift.
        return fallbackY + 0.06D;
    }

    /**
     * Spaces count particles evenly around a ring between 0.94 and 1.06 times the shell radius,
     * lifted by 0.04 to 0.12 above the origin's height; this ring does not sample the ground.
     * Velocity combines an outward speed and a lift, each drawn from its range. Math.max(0, …)
     * makes a reversed range collapse to its minimum.
     */
    private static void emitBombGroundParticleRing(ClientWorld world, Vector3d origin, float shellRadius,
                                                   int eventSeed, IParticleData particle, int count, int typeOffset,
                                                   double minimumRadialSpeed, double maximumRadialSpeed,
                                                   double minimumLift, double maximumLift) {
        double phase = random(eventSeed, typeOffset, 971.0D);
        for (int i = 0; i < count; i++) {
            // Multiplying the type offset by 31 keeps each ring type's index range separate within
            // one eventSeed.
            int index = typeOffset * 31 + i;
            double angle = bombGroundRingAngle(eventSeed, index, count, phase);
            Vector3d radial = new Vector3d(Math.cos(angle), 0.0D, Math.sin(angle));
            double distance = shellRadius * (0.94D + random(eventSeed, index, 972.0D) * 0.12D);
            Vector3d position = origin.func_178787_e(radial.func_186678_a(distance))
                    .func_72441_c(0.0D, 0.04D + random(eventSeed, index, 973.0D) * 0.08D, 0.0D);
            double radialSpeed = minimumRadialSpeed
                    + random(eventSeed, index, 974.0D) * Math.max(0.0D, maximumRadialSpeed - minimumRadialSpeed);
            double lift = minimumLift + random(eventSeed, index, 975.0D) * Math.max(0.0D, maximumLift - minimumLift);
            emit(world, particle, position, radial.func_186678_a(radialSpeed).func_72441_c(0.0D, lift, 0.0D),
                    eventSeed ^ (index * 0x45D9F3B), false);
        }
    }

    /**
     * Chakra ring whose particles move outward and also sideways along the ring, with a random
     * sideways direction per particle so some swirl each way. With the wisp flag, particles sit
     * closer in (0.90 to 0.98 of the radius instead of 0.96 to 1.04), higher (0.10 instead of
     * 0.06) and move more slowly.
     */
    private static void emitBombGroundChakraRing(ClientWorld world, Vector3d origin, float shellRadius,
                                                 int eventSeed, IParticleData particle, int count,
                                                 int typeOffset, boolean wisp) {
        double phase = random(eventSeed, typeOffset, 981.0D);
        for (int i = 0; i < count; i++) {
            int index = typeOffset * 37 + i;
            double angle = bombGroundRingAngle(eventSeed, index, count, phase);
            Vector3d radial = new Vector3d(Math.cos(angle), 0.0D, Math.sin(angle));
            // The radial vector rotated a quarter turn in the horizontal plane, giving the
            // direction along the ring.
            Vector3d tangent = new Vector3d(-radial.field_72449_c, 0.0D, radial.field_72450_a);
            double distanceScale = wisp
                    ? 0.90D + random(eventSeed, index, 982.0D) * 0.08D
                    : 0.96D + random(eventSeed, index, 982.0D) * 0.08D;
            Vector3d position = origin.func_178787_e(radial.func_186678_a(shellRadius * distanceScale))
                    .func_72441_c(0.0D, wisp ? 0.10D : 0.06D, 0.0D);
            double radialSpeed = (wisp ? 0.025D : 0.075D) + random(eventSeed, index, 983.0D) * (wisp ? 0.030D : 0.065D);
            double tangentSign = random(eventSeed, index, 984.0D) < 0.5D ? -1.0D : 1.0D;
            double tangentSpeed = tangentSign * (wisp ? 0.012D : 0.025D) * (0.55D + random(eventSeed, index, 985.0D) * 0.90D);
            double lift = (wisp ? 0.014D : 0.022D) + random(eventSeed, index, 986.0D) * (wisp ? 0.026D : 0.055D);
            emit(world, particle, position,
                    radial.func_186678_a(radialSpeed)
                            .func_178787_e(tangent.func_186678_a(tangentSpeed))
                            .func_72441_c(0.0D, lift, 0.0D),
                    eventSeed ^ (index * 0x7F4A7C15), false);
        }
    }

    /**
     * Splits the circle into count equal segments and adds up to plus or minus 21 percent of a
     * segment as jitter; with count 4 the segment is pi/2 and the jitter stays within about 0.33
     * radians. A large constant index base only rotates the whole ring, so the spacing stays even.
     */
    private static double bombGroundRingAngle(int seed, int index, int count, double phase) {
        double segment = Math.PI * 2.0D / Math.max(1, count);
        double jitter = (random(seed, index, 991.0D) - 0.5D) * segment * 0.42D;
        return Math.PI * 2.0D * phase + segment * index + jitter;
    }

    private static void emitBombChakraSparks(ClientWorld world, Vector3d origin, float shellRadius, int seed,
                                             int event, IParticleData particle, int count, int typeOffset) {
        // The event and type offset are folded into the seed, so each colour of each burst gets
        // its own layout.
        int eventSeed = seed ^ (event * 0x27D4EB2F) ^ (typeOffset * 0x165667B1);
        for (int i = 0; i < count; i++) {
            int index = event * 127 + typeOffset + i;
            // The vertical component is drawn from -0.72 to 0.96 before normalising, so sparks
            // spread over a sphere biased toward the upper half.
            Vector3d direction = radialDirection(eventSeed, index,
                    901.0D + event * 13.0D + typeOffset, -0.72D, 0.96D);
            Vector3d tangent = sphereTangent(direction);
            double tangentSign = random(eventSeed, index, 902.0D) < 0.5D ? -1.0D : 1.0D;
            double surfaceScale = 0.97D + random(eventSeed, index, 903.0D) * 0.055D;
            double radialSpeed = 0.065D + random(eventSeed, index, 904.0D) * 0.055D;
            double tangentSpeed = (0.018D + random(eventSeed, index, 905.0D) * 0.038D) * tangentSign;
            Vector3d position = origin.func_178787_e(direction.func_186678_a(shellRadius * surfaceScale));
            Vector3d velocity = direction.func_186678_a(radialSpeed)
                    .func_178787_e(tangent.func_186678_a(tangentSpeed))
                    .func_72441_c(0.0D, 0.006D, 0.0D);
            // The budget key uses the loop counter i rather than index, mixed with the event seed.
            emit(world, particle, position, velocity, eventSeed ^ (i * 0x45D9F3B), false);
        }
    }

    /**
     * Builds the same sphere burst as the sparks but slightly inside the shell (0.88 to 0.98 of
     * its radius), with slower outward and sideways motion, and always uses PRESSURE_WISP
     * particles.
     */
    private static void emitBombPressureWisps(ClientWorld world, Vector3d origin, float shellRadius, int seed,
                                              int event, int count) {
        int eventSeed = seed ^ (event * 0x9E3779B9) ^ 0x6A09E667;
        for (int i = 0; i < count; i++) {
            int index = event * 67 + i;
            Vector3d direction = radialDirection(eventSeed, index,
                    921.0D + event * 7.0D, -0.58D, 0.92D);
            Vector3d tangent = sphereTangent(direction);
            double surfaceScale = 0.88D + random(eventSeed, index, 922.0D) * 0.10D;
            double tangentSign = random(eventSeed, index, 923.0D) < 0.5D ? -1.0D : 1.0D;
            Vector3d position = origin.func_178787_e(direction.func_186678_a(shellRadius * surfaceScale));
            Vector3d velocity = direction.func_186678_a(0.018D + random(eventSeed, index, 924.0D) * 0.024D)
                    .func_178787_e(tangent.func_186678_a(tangentSign * (0.009D + random(eventSeed, index, 925.0D) * 0.016D)))
                    .func_72441_c(0.0D, 0.009D, 0.0D);
            emit(world, KuramaBombParticles.PRESSURE_WISP, position, velocity,
                    eventSeed ^ (i * 0x7F4A7C15), false);
        }
    }

    /**
     * Returns a direction perpendicular to the given one. For directions that are not steep it
     * lies in the horizontal plane as (-z, 0, x); once the absolute y reaches 0.92 it switches to
     * (0, z, -y). Both dot products with the input are zero. A near-zero result is replaced by the
     * unit x vector before normalising.
     */
    private static Vector3d sphereTangent(Vector3d direction) {
        Vector3d tangent = Math.abs(direction.field_72448_b) < 0.92D
                ? new Vector3d(-direction.field_72449_c, 0.0D, direction.field_72450_a)
                : new Vector3d(0.0D, direction.field_72449_c, -direction.field_72448_b);
        return tangent.func_189985_c() < 1.0e-8D ? new Vector3d(1.0D, 0.0D, 0.0D) : tangent.func_72432_b();
    }

    private static void emitBombGroundDebris(ClientWorld world, Vector3d origin, int seed, int age, int stride) {
        // Runs only at ages 0 to 10 that are multiples of 5 times the stride. Stride 1 gives ages
        // 0, 5 and 10, stride 2 gives 0 and 10, and any larger stride gives only age 0.
        if (age > 10 || age % (5 * Math.max(1, stride)) != 0) return;
        // Two debris particles at stride 1, otherwise one.
        int debrisCount = Math.max(1, 2 / Math.max(1, stride));
        for (int i = 0; i < debrisCount; i++) {
            int index = age * 23 + i;
            double angle = random(seed, index, 941.0D) * Math.PI * 2.0D;
            Vector3d direction = new Vector3d(
                    Math.cos(angle),
                    0.32D + random(seed, index, 942.0D) * 0.28D,
                    Math.sin(angle)
            ).func_72432_b();
            // Debris starts 0.18 blocks out from the origin along its direction and flies outward
            // and upward.
            emit(world, BOMB_GROUND_DEBRIS,
                    origin.func_72441_c(direction.field_72450_a * 0.18D, 0.04D, direction.field_72449_c * 0.18D),
                    direction.func_186678_a(0.055D + random(seed, index, 943.0D) * 0.045D), seed ^ (index * 0x6B), false);
        }
    }

    /**
     * Emits during ages 0 up to duration minus one, on multiples of the stride, as a ring of
     * embers that closes in on the centre. Its radius is radius*(1.03 - 0.87*progress); for
     * example radius 6 at progress 0.5 gives 6*0.595 = 3.57. Embers sit just above the sampled
     * ground and drift inward.
     */
    private static void emitTailfallWarningEmbers(ClientWorld world, Vector3d origin, float radius, int seed,
                                                  int age, int duration, int stride) {
        if (age < 0 || age >= Math.max(1, duration) || age % Math.max(1, stride) != 0) return;
        float progress = MathHelper.func_76131_a((float) age / Math.max(1, duration), 0.0F, 1.0F);
        int count = scaledBombParticleCount(TAILFALL_WARNING_EMBER_COUNT, stride);
        int eventSeed = seed ^ (age * 0x632BE5AB);
        // The phase is fed the age as its index, so each tick's ring is rotated differently.
        double phase = random(eventSeed, age, 1001.0D) * Math.PI * 2.0D;
        for (int i = 0; i < count; i++) {
            int index = age * 17 + i;
            double angle = phase + Math.PI * 2.0D * i / Math.max(1, count)
                    + (random(eventSeed, index, 1002.0D) - 0.5D) * 0.18D;
            Vector3d radial = new Vector3d(Math.cos(angle), 0.0D, Math.sin(angle));
            double distance = radius * (1.03D - 0.87D * progress);
            double x = origin.field_72450_a + radial.field_72450_a * distance;
            double z = origin.field_72449_c + radial.field_72449_c * distance;
            double y = findBombGroundY(world, x, z, origin.field_72448_b) + 0.02D;
            double inwardSpeed = 0.035D + random(eventSeed, index, 1003.0D) * 0.045D;
            emit(world, FireStyleEmberParticle.particle, new Vector3d(x, y, z),
                    radial.func_186678_a(-inwardSpeed).func_72441_c(0.0D, 0.012D, 0.0D),
                    eventSeed ^ (index * 0x45D9F3B), false);
        }
    }

    /**
     * A ground front that runs for ages 0 to 16 on a cadence of half the stride. Its radius
     * follows radius times KuramaAoeVisualPlan.smooth(age/16), and it is drawn as ember,
     * block-debris and cloud rings.
     */
    private static void emitTailfallImpact(ClientWorld world, Vector3d origin, float radius, int seed,
                                           int age, int stride) {
        if (age < 0 || age > 16) return;
        int cadence = Math.max(1, Math.max(1, stride) / 2);
        if (age % cadence != 0) return;
        // Clamped to the 0 to 1 range, although the guard above already limits age to 0 to 16.
        float progress = MathHelper.func_76131_a(age / 16.0F, 0.0F, 1.0F);
        float frontRadius = radius * KuramaAoeVisualPlan.smooth(progress);
        int eventSeed = seed ^ (age * 0x7F4A7C15);
        // The seven numeric arguments after the type offset are minimum and maximum distance
        // scale, minimum and maximum outward speed, minimum and maximum lift, and a height offset.
        emitGroundConformingRing(world, origin, frontRadius, eventSeed, FireStyleEmberParticle.particle,
                scaledBombParticleCount(TAILFALL_IMPACT_EMBER_COUNT, stride), 2001,
                0.30D, 1.00D, 0.060D, 0.145D, 0.090D, 0.280D, 0.020D);
        emitSampledGroundDebrisRing(world, origin, frontRadius, eventSeed,
                scaledBombParticleCount(TAILFALL_IMPACT_DEBRIS_COUNT, stride), 2101,
                0.28D, 1.00D, 0.055D, 0.125D, 0.060D, 0.180D);
        emitGroundConformingRing(world, origin, frontRadius, eventSeed, ParticleTypes.field_197613_f,
                scaledBombParticleCount(TAILFALL_IMPACT_CLOUD_COUNT, stride), 2201,
                0.24D, 1.02D, 0.025D, 0.075D, 0.025D, 0.085D, 0.010D);
    }

    /**
     * Like emitBombGroundParticleRing, but it draws each point's distance from a caller-given
     * range of the front radius and places each particle at its own sampled ground height plus
     * yOffset, so the ring follows the terrain. Indices use typeOffset*43 to stay apart from the
     * other ring types.
     */
    private static void emitGroundConformingRing(ClientWorld world, Vector3d origin, float frontRadius,
                                                 int eventSeed, IParticleData particle, int count,
                                                 int typeOffset, double minimumDistanceScale,
                                                 double maximumDistanceScale, double minimumRadialSpeed,
                                                 double maximumRadialSpeed, double minimumLift,
                                                 double maximumLift, double yOffset) {
        double phase = random(eventSeed, typeOffset, 1011.0D);
        for (int i = 0; i < count; i++) {
            int index = typeOffset * 43 + i;
            double angle = bombGroundRingAngle(eventSeed, index, count, phase);
            Vector3d radial = new Vector3d(Math.cos(angle), 0.0D, Math.sin(angle));
            double distanceScale = minimumDistanceScale
                    + random(eventSeed, index, 1012.0D) * Math.max(0.0D, maximumDistanceScale - minimumDistanceScale);
            double x = origin.field_72450_a + radial.field_72450_a * frontRadius * distanceScale;
            double z = origin.field_72449_c + radial.field_72449_c * frontRadius * distanceScale;
            double y = findBombGroundY(world, x, z, origin.field_72448_b) + yOffset;
            double radialSpeed = minimumRadialSpeed
                    + random(eventSeed, index, 1013.0D) * Math.max(0.0D, maximumRadialSpeed - minimumRadialSpeed);
            double lift = minimumLift + random(eventSeed, index, 1014.0D) * Math.max(0.0D, maximumLift - minimumLift);
            emit(world, particle, new Vector3d(x, y, z),
                    radial.func_186678_a(radialSpeed).func_72441_c(0.0D, lift, 0.0D),
                    eventSeed ^ (index * 0x27D4EB2F), false);
        }
    }

    /**
     * Same layout as emitGroundConformingRing with no extra height offset. Each particle's block
     * data is taken from the block under its point, so the debris matches the terrain.
     */
    private static void emitSampledGroundDebrisRing(ClientWorld world, Vector3d origin, float frontRadius,
                                                    int eventSeed, int count, int typeOffset,
                                                    double minimumDistanceScale, double maximumDistanceScale,
                                                    double minimumRadialSpeed, double maximumRadialSpeed,
                                                    double minimumLift, double maximumLift) {
        double phase = random(eventSeed, typeOffset, 1021.0D);
        for (int i = 0; i < count; i++) {
            int index = typeOffset * 47 + i;
            double angle = bombGroundRingAngle(eventSeed, index, count, phase);
            Vector3d radial = new Vector3d(Math.cos(angle), 0.0D, Math.sin(angle));
            double distanceScale = minimumDistanceScale
                    + random(eventSeed, index, 1022.0D) * Math.max(0.0D, maximumDistanceScale - minimumDistanceScale);
            double x = origin.field_72450_a + radial.field_72450_a * frontRadius * distanceScale;
            double z = origin.field_72449_c + radial.field_72449_c * frontRadius * distanceScale;
            double y = findBombGroundY(world, x, z, origin.field_72448_b);
            double radialSpeed = minimumRadialSpeed
                    + random(eventSeed, index, 1023.0D) * Math.max(0.0D, maximumRadialSpeed - minimumRadialSpeed);
            double lift = minimumLift + random(eventSeed, index, 1024.0D) * Math.max(0.0D, maximumLift - minimumLift);
            emit(world, sampledGroundDebris(world, x, y, z), new Vector3d(x, y, z),
                    radial.func_186678_a(radialSpeed).func_72441_c(0.0D, lift, 0.0D),
                    eventSeed ^ (index * 0x165667B1), false);
        }
    }

    /**
     * Samples the block 0.061 below the ground height, which is the block whose top
     * findBombGroundY added 0.06 to; for example 64.06 - 0.061 floors to 63. It falls back to
     * BOMB_GROUND_DEBRIS when there is no state or when either check on the sampled block holds,
     * which can also happen when findBombGroundY had to use its fallback height.
     */
    private static BlockParticleData sampledGroundDebris(ClientWorld world, double x, double groundY, double z) {
        BlockPos position = new BlockPos(
                MathHelper.func_76128_c(x), MathHelper.func_76128_c(groundY - 0.061D), MathHelper.func_76128_c(z));
        BlockState state = world.func_180495_p(position);
        if (state == null || state.func_196958_f() || state.func_196952_d(world, position).func_197766_b()) {
            return BOMB_GROUND_DEBRIS;
        }
        return new BlockParticleData(ParticleTypes.field_197611_d, state);
    }

    private static void emitGroundImpact(ClientWorld world, Vector3d origin, float radius, int seed, int age,
                                         int stride, int durationTicks, boolean pounce) {
        // The expansion lasts 42 percent of the duration for a pounce and 50 percent otherwise,
        // rounded up and at least one tick; a duration of 20 gives 9 ticks or 10 ticks.
        int expansionTicks = Math.max(1, (int) Math.ceil(durationTicks * (pounce ? 0.42D : 0.50D)));
        if (age > expansionTicks) return;
        float progress = MathHelper.func_76131_a((float) age / expansionTicks, 0.0F, 1.0F);
        // Emits on every age up to the end of the expansion, with no cadence. The count is 24 for
        // a pounce or 36 otherwise, divided by the stride, and never less than two.
        int count = Math.max(2, (pounce ? 24 : 36) / stride);
        for (int i = 0; i < count; i++) {
            int index = age * 23 + i;
            double angle = random(seed, index, 911.0D) * Math.PI * 2.0D;
            // Points fall between 35 and 100 percent of the current front radius, so the filled
            // disc grows with progress.
            double distance = radius * progress * (0.35D + random(seed, index, 912.0D) * 0.65D);
            Vector3d position = origin.func_72441_c(Math.cos(angle) * distance, 0.08D, Math.sin(angle) * distance);
            // Every fourth index becomes a cloud instead of orange dust.
            IParticleData particle = index % 4 == 0 ? ParticleTypes.field_197613_f : ORANGE_CHAKRA;
            Vector3d velocity = new Vector3d(Math.cos(angle) * 0.035D,
                    0.045D + random(seed, index, 913.0D) * 0.12D, Math.sin(angle) * 0.035D);
            emit(world, particle, position, velocity, seed ^ (index * 0x43), false);
        }
    }

    private static void emitCataclysm(ClientWorld world, Vector3d origin, Vector3d end, float radius,
                                      int seed, int age, int stride) {
        // Emits for ages 0 to 14 in a band 1.75 blocks either side of the radius; the inner edge
        // is at least 0.10. Up to max(2, 14/stride) points are tried, and points falling in a lane
        // are skipped, so fewer may appear.
        if (age > 14) return;
        int count = Math.max(2, 14 / stride);
        double heading = horizontalHeading(end.func_178788_d(origin));
        double inner = Math.max(0.10D, radius - 1.75D);
        double outer = radius + 1.75D;
        for (int i = 0; i < count; i++) {
            int index = age * 31 + i;
            /* Skip narrow lanes every quarter turn from the heading so the ring shows visible gaps. */
            double angle = random(seed, index, 921.0D) * Math.PI * 2.0D;
            if (isCataclysmSafeLane(angle - heading)) continue;
            double distance = inner + random(seed, index, 922.0D) * (outer - inner);
            Vector3d position = origin.func_72441_c(Math.cos(angle) * distance, 0.05D, Math.sin(angle) * distance);
            emit(world, index % 3 == 0 ? ParticleTypes.field_197613_f : ORANGE_CHAKRA, position,
                    new Vector3d(Math.cos(angle) * 0.025D, 0.080D + random(seed, index, 923.0D) * 0.220D,
                            Math.sin(angle) * 0.025D), seed ^ (index * 0x49), false);
        }
    }

    /**
     * Returns the horizontal angle atan2(z, x). When the horizontal length squared is below 1e-8,
     * for example when end lies straight above origin, it returns 0.
     */
    private static double horizontalHeading(Vector3d direction) {
        return direction.field_72450_a * direction.field_72450_a
                + direction.field_72449_c * direction.field_72449_c < 1.0E-8D
                ? 0.0D : Math.atan2(direction.field_72449_c, direction.field_72450_a);
    }

    /**
     * True when the angle is within 0.12 radians of any multiple of a quarter turn, which gives
     * four lanes. A negative remainder is shifted up first; for example -0.05 becomes 1.5208, its
     * distance to the nearest lane edge is 0.05, which is under 0.12, so it is a lane.
     */
    private static boolean isCataclysmSafeLane(double relativeAngle) {
        double quarterTurn = Math.PI * 0.5D;
        double normalized = relativeAngle % quarterTurn;
        if (normalized < 0.0D) normalized += quarterTurn;
        return Math.min(normalized, quarterTurn - normalized) < 0.12D;
    }

    /**
     * Emits for ages 0 to 12: max(2, 12/stride) points evenly spaced on a ring. The ring turns by
     * 0.18 radians per age and its radius grows linearly from 0 to the full radius at age 12.
     * Heights range from 0.10 to 0.90, and each particle moves along the ring at 0.08 plus a small
     * lift.
     */
    private static void emitCyclone(ClientWorld world, Vector3d origin, float radius, int seed, int age, int stride) {
        if (age > 12) return;
        int count = Math.max(2, 12 / stride);
        float progress = age / 12.0F;
        for (int i = 0; i < count; i++) {
            int index = age * 17 + i;
            double angle = Math.PI * 2.0D * i / count + age * 0.18D;
            double distance = radius * progress;
            Vector3d position = origin.func_72441_c(Math.cos(angle) * distance,
                    0.10D + random(seed, index, 931.0D) * 0.80D, Math.sin(angle) * distance);
            emit(world, index % 4 == 0 ? RED_CHAKRA : ORANGE_CHAKRA, position,
                    new Vector3d(Math.cos(angle + Math.PI / 2.0D) * 0.080D, 0.035D,
                            Math.sin(angle + Math.PI / 2.0D) * 0.080D), seed ^ (index * 0x4F), false);
        }
    }

    /**
     * Same pulse structure as emitBombImpact, with the timings and radii taken from
     * KuramaRoarVisualPlan, and without the debris at the origin.
     */
    private static void emitRoar(ClientWorld world, Vector3d origin, float radius, int seed, int age, int stride) {
        for (int pulse = 0; pulse < 3; pulse++) {
            int burstIndex = roarPulseBurstIndex(pulse, age);
            if (burstIndex >= 0) {
                float pulseRadius = KuramaRoarVisualPlan.pulseRadius(radius, pulse, age);
                emitRoarPulseBurst(world, origin, pulseRadius, seed, pulse, burstIndex, stride);
            }
            if (roarGroundWaveEmissionDue(pulse, age, stride)) {
                float pulseRadius = KuramaRoarVisualPlan.pulseRadius(radius, pulse, age);
                emitRoarGroundWave(world, origin, pulseRadius, seed, pulse, age, stride);
            }
        }
    }

    private static boolean roarGroundWaveEmissionDue(int pulse, int age, int stride) {
        if (!KuramaRoarVisualPlan.pulseActive(pulse, age)) return false;
        int localAge = age - KuramaRoarVisualPlan.pulseStartTick(pulse);
        int cadence = Math.max(1, Math.max(1, stride) / 2);
        return localAge % cadence == 0;
    }

    /**
     * Unlike bombPulseBurstIndex, this first requires the pulse to be active, so a start or crest
     * tick outside the active window produces no burst.
     */
    private static int roarPulseBurstIndex(int pulse, int age) {
        if (!KuramaRoarVisualPlan.pulseActive(pulse, age)) return -1;
        if (age == KuramaRoarVisualPlan.pulseStartTick(pulse)) return 0;
        for (int crest = 0; crest < ROAR_BRIGHTNESS_CREST_COUNT; crest++) {
            if (age == KuramaRoarVisualPlan.pulseBrightnessCrestTick(pulse, crest)) return crest + 1;
        }
        return -1;
    }

    private static void emitRoarPulseBurst(ClientWorld world, Vector3d origin, float pulseRadius,
                                           int seed, int pulse, int burstIndex, int stride) {
        // Numbers the events 0 to 8 the same way as the bomb bursts, using the crest count
        // constant.
        int event = pulse * (1 + ROAR_BRIGHTNESS_CREST_COUNT) + burstIndex;
        // The constant XOR separates roar burst seeds from other effects built on the same visual
        // seed.
        int eventSeed = seed ^ (event * 0x632BE5AB) ^ 0x243F6A88;
        emitGroundConformingRing(world, origin, pulseRadius, eventSeed, FireStyleEmberParticle.particle,
                scaledBombParticleCount(ROAR_BURST_EMBER_COUNT, stride), 3001,
                0.90D, 1.04D, 0.095D, 0.190D, 0.055D, 0.140D, 0.030D);
        emitGroundConformingRing(world, origin, pulseRadius, eventSeed, ParticleTypes.field_197613_f,
                scaledBombParticleCount(ROAR_BURST_CLOUD_COUNT, stride), 3101,
                0.88D, 1.06D, 0.055D, 0.115D, 0.020D, 0.065D, 0.020D);
    }

    private static void emitRoarGroundWave(ClientWorld world, Vector3d origin, float pulseRadius,
                                           int seed, int pulse, int age, int stride) {
        int localAge = age - KuramaRoarVisualPlan.pulseStartTick(pulse);
        // Mixes the pulse and the local tick into the seed so each wave emission gets its own
        // layout.
        int eventSeed = seed ^ (pulse * 0x9E3779B9) ^ (localAge * 0x6D2B79F5);
        // Reuses the bomb ground explosion ring at the roar pulse radius.
        emitBombGroundExplosionRing(world, origin, pulseRadius, eventSeed,
                scaledBombParticleCount(ROAR_GROUND_EXPLOSION_COUNT, stride));
        emitGroundConformingRing(world, origin, pulseRadius, eventSeed, ParticleTypes.field_197613_f,
                scaledBombParticleCount(ROAR_GROUND_CLOUD_COUNT, stride), 3201,
                0.92D, 1.06D, 0.045D, 0.105D, 0.015D, 0.055D, 0.010D);
        emitSampledGroundDebrisRing(world, origin, pulseRadius, eventSeed,
                scaledBombParticleCount(ROAR_GROUND_DEBRIS_COUNT, stride), 3301,
                0.92D, 1.04D, 0.065D, 0.135D, 0.045D, 0.125D);
        /* Embers mark the leading edge of the wave. */
        emitGroundConformingRing(world, origin, pulseRadius, eventSeed, FireStyleEmberParticle.particle,
                scaledBombParticleCount(ROAR_GROUND_EMBER_COUNT, stride), 3401,
                0.94D, 1.04D, 0.075D, 0.155D, 0.035D, 0.095D, 0.020D);
        emitGroundConformingRing(world, origin, pulseRadius, eventSeed, FireStyleSmokeParticle.particle,
                scaledBombParticleCount(ROAR_GROUND_SMOKE_COUNT, stride), 3501,
                0.88D, 1.01D, 0.025D, 0.060D, 0.015D, 0.045D, 0.030D);
    }

    /**
     * Fires only on ages that are multiples of the stride, with max(1, 6/stride) motes placed in
     * an annulus from 0.38 to 0.96 of the radius. The motes drift inward at 0.045 and rise
     * slightly; every third index is red. At stride 4 that is one mote every fourth age.
     */
    private static void emitWarningMotes(ClientWorld world, Vector3d origin, float radius, int seed, int age, int stride) {
        if (age % Math.max(1, stride) != 0) return;
        int count = Math.max(1, 6 / stride);
        for (int i = 0; i < count; i++) {
            int index = age * 13 + i;
            double angle = random(seed, index, 951.0D) * Math.PI * 2.0D;
            double distance = radius * (0.38D + random(seed, index, 952.0D) * 0.58D);
            Vector3d radial = new Vector3d(Math.cos(angle), 0.0D, Math.sin(angle));
            emit(world, index % 3 == 0 ? RED_CHAKRA : ORANGE_CHAKRA,
                    origin.func_178787_e(radial.func_186678_a(distance)).func_72441_c(0.0D, 0.10D, 0.0D),
                    radial.func_186678_a(-0.045D).func_72441_c(0.0D, 0.012D, 0.0D), seed ^ (index * 0x59), false);
        }
    }

    /**
     * Asks JutsuVisualBudget for permission, passing the position and a stable key, and adds the
     * particle to the world only when permission is granted. The critical flag selects the
     * fidelity-critical budget over the ambient one, but every call in this class passes false.
     */
    private static void emit(ClientWorld world, IParticleData particle, Vector3d position, Vector3d velocity,
                             int stableKey, boolean critical) {
        boolean allowed = critical
                ? JutsuVisualBudget.tryConsumeFidelityCritical(world, position, stableKey)
                : JutsuVisualBudget.tryConsumeAmbient(world, position, stableKey);
        if (allowed) {
            world.func_195594_a(particle, position.field_72450_a, position.field_72448_b, position.field_72449_c,
                    velocity.field_72450_a, velocity.field_72448_b, velocity.field_72449_c);
        }
    }

    /**
     * Picks a random horizontal angle and a vertical component within the given range, then
     * normalises the vector. A larger vertical component tilts the direction up; for example 0.96
     * points about 44 degrees above the horizontal.
     */
    private static Vector3d radialDirection(int seed, int index, double salt, double minimumY, double maximumY) {
        double angle = random(seed, index, salt) * Math.PI * 2.0D;
        double y = minimumY + random(seed, index, salt + 1.0D) * (maximumY - minimumY);
        return new Vector3d(Math.cos(angle), y, Math.sin(angle)).func_72432_b();
    }

    /**
     * The seed, index and salt are passed unchanged to KuramaRenderPrimitives.random01. Different
     * salts within one method give independent values for the same particle.
     */
    private static double random(int seed, int index, double salt) {
        return KuramaRenderPrimitives.random01(seed, index, salt);
    }

    /**
     * Compares by identity. Any change, including to or from null, replaces the weak reference and
     * clears the age map, so entities in a newly loaded world start with no recorded age.
     */
    private static void synchronizeWorld(ClientWorld world) {
        if (activeWorld.get() != world) {
            activeWorld = new WeakReference<>(world);
            LAST_EMITTED_AGE.clear();
        }
    }
}
