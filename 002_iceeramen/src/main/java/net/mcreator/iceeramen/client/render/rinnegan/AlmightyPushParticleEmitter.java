/*
 * Spawns client particles for two Rinnegan jutsu entity kinds once per new logical age of each
 * entity, driven by the end phase of every client tick. onClientTick scans the world's entities
 * and uses AlmightyPushVisualPlan to decide whether an age is new and due under the current
 * stride. It then hands off to emitChargingAge or emitCurrentAge, which place samples at seeded,
 * repeatable angles and radii. Each particle goes through emit, which spawns it only when
 * JutsuVisualBudget grants it. The static age ledger is shared by the tick and world-unload
 * handlers and is cleared whenever the active world changes.
 */
package net.mcreator.iceeramen.client.render.rinnegan;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.particle.WindAirRopeParticle;
import net.mcreator.iceeramen.systems.jutsu.JutsuVisualBudget;
import net.mcreator.iceeramen.systems.jutsu.RinneganJutsuEntities;
import net.minecraft.block.BlockState;
import net.minecraft.block.Blocks;
import net.minecraft.client.Minecraft;
import net.minecraft.client.settings.ParticleStatus;
import net.minecraft.client.world.ClientWorld;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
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
 * Authoritative-ledger renderer for cosmetic particles.
 *
 * The entity and timeline remain independent of particle RNG and frame rate. A frame may miss an
 * intermediate logical age, but it emits the newest due age rather than replaying an unbounded
 * series of historical steps.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "iceeramen", value = Dist.CLIENT)
public final class AlmightyPushParticleEmitter {
    /**
     * Shared coloured dust, used by both the charging sphere and the expanding ring.
     */
    private static final RedstoneParticleData PRESSURE_WISP =
            new RedstoneParticleData(0.78F, 0.82F, 0.9F, 0.72F);
    /**
     * Block particle that debris uses when no block state is available or the state fails its
     * check.
     */
    private static final BlockParticleData FALLBACK_DEBRIS =
            new BlockParticleData(ParticleTypes.field_197611_d, Blocks.field_150346_d.func_176223_P());

    /**
     * Held weakly so this static field alone does not keep an unloaded world reachable;
     * synchronizeWorld compares it by identity.
     */
    private static WeakReference<ClientWorld> activeWorld = new WeakReference<ClientWorld>(null);
    /**
     * Ledger of the last age handled for each entity UUID. An entry is written even when the
     * stride or owner checks end up spawning nothing, so each age is considered at most once.
     */
    private static final Map<UUID, Integer> LAST_EMITTED_AGE = new HashMap<UUID, Integer>();

    private AlmightyPushParticleEmitter() {
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // The handler fires in both phases, so without this check the scan would run twice per
        // tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft minecraft = Minecraft.func_71410_x();
        ClientWorld world = minecraft == null ? null : minecraft.field_71441_e;
        // Called before the null check so that losing the world also clears the ledger.
        synchronizeWorld(world);
        if (world == null || minecraft.func_147113_T()) {
            return;
        }

        // The observer position falls back through two sources and finally a constant vector, so
        // it is never null here; it only affects the distance part of the stride.
        Vector3d observer = minecraft.field_71460_t != null && minecraft.field_71460_t.func_215316_n() != null
                ? minecraft.field_71460_t.func_215316_n().func_216785_c()
                : minecraft.field_71439_g == null ? Vector3d.field_186680_a : minecraft.field_71439_g.func_213303_ch();
        ParticleStatus setting = minecraft.field_71474_y.field_74362_aa;
        // UUIDs found this tick, used afterwards to drop ledger entries for entities that are
        // gone.
        Set<UUID> seen = new HashSet<UUID>();

        for (Entity candidate : world.func_217416_b()) {
            if (candidate instanceof RinneganJutsuEntities.AlmightyPushChargeVisualEntity) {
                RinneganJutsuEntities.AlmightyPushChargeVisualEntity charge =
                        (RinneganJutsuEntities.AlmightyPushChargeVisualEntity) candidate;
                UUID id = charge.func_110124_au();
                seen.add(id);
                // Negative tick counts clamp to 0 so that shouldEmitAge accepts them.
                int age = Math.max(0, charge.getChargeTicks());
                Integer previousAge = LAST_EMITTED_AGE.get(id);
                // A skipped age is never replayed: with a previous age of 3 and a current age of
                // 7, only age 7 emits.
                if (AlmightyPushVisualPlan.shouldEmitAge(previousAge, age)) {
                    emitChargingAge(world, charge, age, setting, observer);
                    LAST_EMITTED_AGE.put(id, age);
                }
            } else if (candidate instanceof RinneganJutsuEntities.AlmightyPushEntity) {
                RinneganJutsuEntities.AlmightyPushEntity push =
                        (RinneganJutsuEntities.AlmightyPushEntity) candidate;
                UUID id = push.func_110124_au();
                seen.add(id);
                int age = Math.max(0, push.getElapsedTicks());
                Integer previousAge = LAST_EMITTED_AGE.get(id);
                if (AlmightyPushVisualPlan.shouldEmitAge(previousAge, age)) {
                    emitCurrentAge(world, push, age, setting, observer);
                    LAST_EMITTED_AGE.put(id, age);
                }
            }
        }
        // Prunes entries for entities absent this tick, so the map stays bounded by live entities
        // and a returning UUID is treated as new.
        Iterator<UUID> iterator = LAST_EMITTED_AGE.keySet().iterator();
        while (iterator.hasNext()) {
            if (!seen.contains(iterator.next())) {
                iterator.remove();
            }
        }
    }

    /**
     * Builds a pulsing sphere of particles around the owner's mid-height, or rope particles when
     * the owner is a ShinobiNpcEntity.CustomEntity.
     */
    private static void emitChargingAge(ClientWorld world,
            RinneganJutsuEntities.AlmightyPushChargeVisualEntity charge, int age, ParticleStatus setting,
            Vector3d observer) {
        LivingEntity owner = charge.getOwnerLiving();
        // No particles unless the owner exists, passes both liveness checks and is in the world
        // being ticked.
        if (owner == null || !owner.func_70089_S() || owner.field_70128_L || owner.field_70170_p != world) {
            return;
        }
        Vector3d origin = owner.func_213303_ch().func_72441_c(0.0D, owner.func_213302_cg() * 0.5D, 0.0D);
        // The stride grows with the particle setting and the squared observer distance; at stride
        // 2 only even ages emit.
        int stride = AlmightyPushVisualPlan.particleStride(setting.ordinal(),
                observer == null ? 0.0D : observer.func_72436_e(origin));
        if (!AlmightyPushVisualPlan.emissionDue(age, stride)) {
            return;
        }

        // The sample count shrinks with stride: stride 1 gives 6, stride 2 gives 3, and stride 4
        // or more gives the floor of 2.
        int count = Math.max(2, 6 / Math.max(1, stride));
        int seed = charge.getVisualSeed();
        if (owner instanceof ShinobiNpcEntity.CustomEntity) {
            emitStoryGathering(world, origin, age, count, seed);
            return;
        }
        // The radius follows the heartbeat curve with a 120-tick charge ramp; smoothLerp keeps it
        // between 1.0 and 1.5.
        double radius = AlmightyPushVisualPlan.chargingPulseRadius(age, 120.0F);
        for (int sample = 0; sample < count; sample++) {
            double angle = AlmightyPushVisualPlan.sampleAngle(seed, age, sample);
            // Heights are evenly spaced inside -1..1; with 6 samples they are ±0.833, ±0.5 and
            // ±0.167.
            double y = ((sample + 0.5D) / count) * 2.0D - 1.0D;
            // A horizontal radius of sqrt(1 - y²) makes the normal unit length, so every sample
            // sits exactly on a sphere of the chosen radius.
            double ringRadius = Math.sqrt(Math.max(0.0D, 1.0D - y * y));
            Vector3d normal = new Vector3d(Math.cos(angle) * ringRadius, y, Math.sin(angle) * ringRadius);
            Vector3d position = origin.func_178787_e(normal.func_186678_a(radius));
            // Uses the same inputs as AlmightyPushVisualPlan.random01 but without its hashing. XOR
            // with a distinct constant per particle kind gives each emit call its own budget key.
            int stableKey = seed ^ (age * 668_265_261) ^ (sample * 73_244_475);
            emit(world, PRESSURE_WISP, position, normal.func_186678_a(0.018D), stableKey ^ 0x0102_0304, false);
            // Only even samples add the second particle type, so it appears on half the samples.
            if ((sample & 1) == 0) {
                emit(world, ParticleTypes.field_197613_f, position, normal.func_186678_a(0.012D),
                        stableKey ^ 0x2468_ACE, false);
            }
        }
    }

    /**
     * Each rope starts 3.2 to 4.46 blocks out (3.2 plus 0 to 7 steps of 0.18). It sits at one of
     * four height offsets from -0.525 to 0.525 and moves toward the origin.
     */
    private static void emitStoryGathering(ClientWorld world, Vector3d origin, int age, int count, int seed) {
        // Progress reaches 1 at age 40. At age 20 it is 0.5, which gives an alpha of 105 and an
        // inward speed of 0.22.
        float progress = MathHelper.func_76131_a(age / 40.0F, 0.0F, 1.0F);
        int ropes = count + 2;
        for (int sample = 0; sample < ropes; sample++) {
            double angle = AlmightyPushVisualPlan.sampleAngle(seed, age, sample);
            double distance = 3.2D + (((seed ^ (sample * 31) ^ (age * 7)) & 7) * 0.18D);
            Vector3d radial = new Vector3d(Math.cos(angle), 0.0D, Math.sin(angle));
            Vector3d position = origin.func_178787_e(radial.func_186678_a(distance))
                    .func_72441_c(0.0D, (((sample * 37 + age) & 3) - 1.5D) * 0.35D, 0.0D);
            // Normalising is valid because the horizontal distance is at least 3.2, never zero.
            Vector3d inward = origin.func_178788_d(position).func_72432_b().func_186678_a(0.16D + 0.12D * progress);
            int alpha = 70 + (int) (70.0F * progress);
            int stableKey = seed ^ (age * 668_265_261) ^ (sample * 73_244_475);
            // Alpha fills the top byte of the packed colour; the low 24 bits are a fixed colour.
            emit(world, WindAirRopeParticle.rope((alpha << 24) | 0x00EE_F3FF, 0.20F + 0.10F * progress,
                    1.3F + 0.5F * progress, 12, 0, 0.0F), position, inward, stableKey ^ 0x005A_5A5A, false);
        }
    }

    @SubscribeEvent
    public static void onWorldUnload(WorldEvent.Unload event) {
        // Only an unloading world that matches the active one resets state; any other world is
        // ignored.
        if (event.getWorld() == activeWorld.get()) {
            synchronizeWorld(null);
        }
    }

    /**
     * Spreads ground-hugging particles along the expanding front ring of the push.
     */
    private static void emitCurrentAge(ClientWorld world, RinneganJutsuEntities.AlmightyPushEntity push,
            int age, ParticleStatus setting, Vector3d observer) {
        Vector3d origin = push.func_213303_ch();
        int stride = AlmightyPushVisualPlan.particleStride(setting.ordinal(),
                observer == null ? 0.0D : observer.func_72436_e(origin));
        // Age 0 emits one centre particle through the critical budget; the ledger stops it
        // repeating for the same UUID.
        if (age == 0) {
            emit(world, ParticleTypes.field_197627_t, origin.func_72441_c(0.0D, 0.18D, 0.0D),
                    Vector3d.field_186680_a, push.getVisualSeed() ^ 0x1357_9BDF, true);
        }
        // Emission ends once the age passes the expansion duration, and ages inside it still
        // follow the stride.
        if (age > push.getExpansionDurationTicks() || !AlmightyPushVisualPlan.emissionDue(age, stride)) {
            return;
        }
        float progress = push.getProgress(0.0F);
        float frontRadius = AlmightyPushVisualPlan.frontRadius((float) push.getMaximumRadius(), progress);
        // Gives 12 samples at stride 1, 6 at stride 2, 3 at stride 4, and the floor of 2 at stride
        // 8 or more.
        int count = Math.max(2, 12 / Math.max(1, stride));
        int seed = push.getVisualSeed();
        for (int sample = 0; sample < count; sample++) {
            double angle = AlmightyPushVisualPlan.sampleAngle(seed, age, sample);
            Vector3d radial = new Vector3d(Math.cos(angle), 0.0D, Math.sin(angle));
            // The radius varies between 0.94 and 1.06 of the front, so a front radius of 10 gives
            // 9.4 to 10.6.
            double radius = frontRadius *
                    AlmightyPushVisualPlan.sampleRadiusScale(seed, age, sample);
            double x = origin.field_72450_a + radial.field_72450_a * radius;
            double z = origin.field_72449_c + radial.field_72449_c * radius;
            Surface surface = findSurface(world, x, z, origin.field_72448_b);
            // Samples whose column fails the world check are skipped rather than placed at a
            // guessed height.
            if (surface == null) {
                continue;
            }
            Vector3d position = new Vector3d(x, surface.y, z);
            int stableKey = seed ^ (age * 668_265_261) ^ (sample * 73_244_475);
            // Samples 0, 3, 6 and so on add one more particle with a fixed sideways velocity.
            if ((sample % 3) == 0) {
                emit(world, ParticleTypes.field_197627_t, position, new Vector3d(0.58D, 0.0D, 0.0D), stableKey,
                        false);
            }
            emit(world, ParticleTypes.field_197613_f, position,
                    radial.func_186678_a(0.08D).func_72441_c(0.0D, 0.045D, 0.0D), stableKey ^ 0x0246_8ACE, false);
            emit(world, PRESSURE_WISP, position.func_72441_c(0.0D, 0.08D, 0.0D),
                    radial.func_186678_a(0.12D).func_72441_c(0.0D, 0.025D, 0.0D), stableKey ^ 0x0102_0304, false);
            // Even samples throw debris made from the block found under them.
            if ((sample & 1) == 0) {
                emit(world, debris(surface.state), position,
                        radial.func_186678_a(0.10D).func_72441_c(0.0D, 0.09D, 0.0D), stableKey ^ 0x0314_1592, false);
            }
        }
    }

    /**
     * Scans 8 blocks downward, from two above the reference height to five below it. The first
     * block whose shape passes the test sets the height: its block Y, plus the shape's Y-axis
     * value, plus 0.06.
     */
    private static Surface findSurface(ClientWorld world, double x, double z, double fallbackY) {
        int blockX = MathHelper.func_76128_c(x);
        int blockZ = MathHelper.func_76128_c(z);
        int fallbackBlockY = MathHelper.func_76128_c(fallbackY);
        BlockPos.Mutable position = new BlockPos.Mutable();
        position.func_181079_c(blockX, fallbackBlockY, blockZ);
        // Returns null if the start position or any scanned position fails the world check, and
        // callers then skip the sample.
        if (!world.func_175667_e(position)) {
            return null;
        }
        for (int blockY = fallbackBlockY + 2; blockY >= fallbackBlockY - 5; blockY--) {
            position.func_181079_c(blockX, blockY, blockZ);
            if (!world.func_175667_e(position)) {
                return null;
            }
            BlockState state = world.func_180495_p(position);
            VoxelShape shape = state.func_196952_d(world, position);
            if (!shape.func_197766_b()) {
                return new Surface(blockY + shape.func_197758_c(Direction.Axis.Y) + 0.06D, state);
            }
        }
        // When no block in range qualifies, keeps the reference height plus 0.06 with a null
        // state, which debris maps to FALLBACK_DEBRIS.
        return new Surface(fallbackY + 0.06D, null);
    }

    private static IParticleData debris(BlockState state) {
        return state == null || state.func_196958_f()
                ? FALLBACK_DEBRIS
                : new BlockParticleData(ParticleTypes.field_197611_d, state);
    }

    /**
     * Critical particles draw on the fidelity-critical budget and all others on the ambient
     * budget; a refused request spawns nothing.
     */
    private static void emit(ClientWorld world, IParticleData particle, Vector3d position,
            Vector3d velocity, int stableKey, boolean critical) {
        boolean allowed = critical
                ? JutsuVisualBudget.tryConsumeFidelityCritical(world, position, stableKey)
                : JutsuVisualBudget.tryConsumeAmbient(world, position, stableKey);
        if (allowed) {
            world.func_195594_a(particle, position.field_72450_a, position.field_72448_b, position.field_72449_c,
                    velocity.field_72450_a, velocity.field_72448_b, velocity.field_72449_c);
        }
    }

    private static void synchronizeWorld(ClientWorld world) {
        // Compares by identity. Passing null after a world clears the ledger once, and repeated
        // calls with the same world do nothing.
        if (activeWorld.get() != world) {
            activeWorld = new WeakReference<ClientWorld>(world);
            LAST_EMITTED_AGE.clear();
        }
    }

    /**
     * Spawn height and the block found there; the state is null when the scan found no block.
     */
    private static final class Surface {
        private final double y;
        private final BlockState state;

        private Surface(double y, BlockState state) {
            this.y = y;
            this.state = state;
        }
    }
}
