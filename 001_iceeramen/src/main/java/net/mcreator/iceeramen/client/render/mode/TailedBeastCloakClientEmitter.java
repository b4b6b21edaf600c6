/*
 * Emits ambient cloak particles on the client at the end of each client tick, for each player
 * whose active cloak snapshot resolves to a loaded player that should render and is within 48
 * units of the camera entity. Per-player timing lives in a static map of EmitterState keyed by
 * entity id. emitFor throttles by the particle setting, derives a repeatable random value per
 * particle from the snapshot seed, tick and a running sequence, picks a body or tail sample, and
 * asks JutsuVisualBudget before spawning. States not refreshed lately are pruned after each tick,
 * the map is capped by least-recently-used eviction, and it is wiped when no world or camera
 * exists.
 */
package net.mcreator.iceeramen.client.render.mode;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.mcreator.iceeramen.particle.TailedBeastCloakParticlesParticle;
import net.mcreator.iceeramen.systems.jutsu.JutsuVisualBudget;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.player.AbstractClientPlayerEntity;
import net.minecraft.client.settings.ParticleStatus;
import net.minecraft.client.world.ClientWorld;
import net.minecraft.entity.Entity;
import net.minecraft.particles.IParticleData;
import net.minecraft.particles.RedstoneParticleData;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-only owner for ambient cloak particles.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "iceeramen", value = Dist.CLIENT)
public final class TailedBeastCloakClientEmitter {
    /**
     * Distances are compared squared, so this is squared once here instead of taking a square root
     * per player.
     */
    static final double MAX_PARTICLE_DISTANCE = 48.0D;
    static final double MAX_PARTICLE_DISTANCE_SQ = MAX_PARTICLE_DISTANCE * MAX_PARTICLE_DISTANCE;
    /**
     * Upper bound on tracked players; trimEmitters evicts the least recently used state past this
     * size.
     */
    static final int MAX_EMITTER_STATES = 256;

    /**
     * Alternate particle colours, used only for other players on sequence kinds 3 and 4.
     */
    private static final IParticleData HOT_SPECK =
            new RedstoneParticleData(1F, 0.38F, 0.12F, 0.70F);
    private static final IParticleData RED_DROPLET =
            new RedstoneParticleData(0.92F, 0.035F, 0.055F, 0.92F);

    // Access-order iteration gives least-recently-used eviction in trimEmitters.
    private static final Map<Integer, EmitterState> EMITTERS =
            new LinkedHashMap<>(32, 0.75F, true);

    private TailedBeastCloakClientEmitter() {
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs once per tick, on the END phase only, so START does not double the emission.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        Minecraft minecraft = Minecraft.func_71410_x();
        ClientWorld world = minecraft == null ? null : minecraft.field_71441_e;
        Entity camera = minecraft == null ? null : minecraft.func_175606_aa();
        // With no world or camera, every stored state is stale, so everything is dropped rather
        // than pruned by tick.
        if (world == null || camera == null) {
            clearAll();
            return;
        }

        // The world tick is the clock for throttling, activation bursts and pruning.
        long now = world.func_82737_E();
        for (TailedBeastCloakVisualState.Snapshot snapshot : TailedBeastCloakVisualState.activeSnapshots()) {
            Entity loaded = world.func_73045_a(snapshot.getEntityId());
            // Snapshot ids that no longer resolve to a client player are skipped; their state then
            // ages out in pruneInactive.
            if (!(loaded instanceof AbstractClientPlayerEntity)) {
                continue;
            }

            AbstractClientPlayerEntity player = (AbstractClientPlayerEntity) loaded;
            if (TailedBeastCloakRenderer.shouldRender(player)
                    && camera.func_70068_e(player) <= MAX_PARTICLE_DISTANCE_SQ) {
                emitFor(minecraft, world, player, snapshot, now);
            }
        }

        // Pruning runs after emission, so players emitted this tick have lastSeenTick equal to now
        // and survive.
        pruneInactive(now);
    }

    /**
     * Lets other code drop one player's timing state so the next emission starts fresh.
     */
    static void clearEntity(int entityId) {
        EMITTERS.remove(entityId);
    }

    static void clearAll() {
        EMITTERS.clear();
    }

    /**
     * Interval is ticks between emissions and count is particles per emission: MINIMAL gives 1
     * every 6 ticks, DECREASED 1 every 3, any other setting 2 every 2 ticks.
     */
    static EmissionRate rateFor(ParticleStatus status) {
        if (status == ParticleStatus.MINIMAL) {
            return new EmissionRate(6, 1);
        }
        if (status == ParticleStatus.DECREASED) {
            return new EmissionRate(3, 1);
        }
        return new EmissionRate(2, 2);
    }

    private static void emitFor(Minecraft minecraft, ClientWorld world,
            AbstractClientPlayerEntity player,
            TailedBeastCloakVisualState.Snapshot snapshot, long now) {
        EmitterState state = EMITTERS.get(player.func_145782_y());
        // A changed activation tick means the cloak was re-activated, so a new state resets the
        // sequence, the throttle and the one-time burst.
        if (state == null || state.activationGameTick != snapshot.getActivationGameTick()) {
            state = new EmitterState(snapshot.getActivationGameTick(), now);
            EMITTERS.put(player.func_145782_y(), state);
            trimEmitters();
        }
        state.lastSeenTick = now;

        EmissionRate rate = rateFor(minecraft.field_71474_y.field_74362_aa);
        // The burst fires on the first emission that lands 0 to 5 ticks after activation, and only
        // once per state.
        boolean activationBurst = !state.activationBurstEmitted
                && now - snapshot.getActivationGameTick() >= 0L
                && now - snapshot.getActivationGameTick() <= 5L;
        // The Long.MIN_VALUE check is needed because now minus Long.MIN_VALUE overflows to a
        // negative value, which would pass the interval test and block the first emission forever.
        if (!activationBurst && state.lastEmissionTick != Long.MIN_VALUE
                && now - state.lastEmissionTick < rate.intervalTicks) {
            return;
        }
        state.lastEmissionTick = now;

        // Burst size is capped at 5: full rate gives min(5, 2*3) = 5, while MINIMAL or DECREASED
        // give min(5, 1*3) = 3.
        int count = activationBurst ? Math.min(5, rate.count * 3) : rate.count;
        state.activationBurstEmitted |= activationBurst;
        for (int i = 0; i < count; ++i) {
            // The sequence advances even when the budget later rejects a particle, so samples
            // never repeat within one activation.
            int sequence = state.sequence++;
            // Mixing the seed with the tick and sequence, each scaled by a different odd constant,
            // makes the result repeatable for the same inputs but different for each particle.
            long random = mix64(snapshot.getSeed()
                    ^ (now * -7046029254386353131L)
                    ^ (sequence * -3335678366873096957L));
            // Every fourth sequence (3, 7, 11, ...) is placed on the tail; the others cycle
            // through the three body bands by sequence mod 3.
            ParticleSample sample = Math.floorMod(sequence, 4) == 3
                    ? tailSample(player, snapshot, random)
                    : bodySample(player, random, Math.floorMod(sequence, 3));
            // Integer overflow here simply wraps; the key only has to vary by player, sequence and
            // tick.
            int stableKey = player.func_145782_y() * 7349 + sequence * 31
                    + (int) (now ^ (now >>> 32));
            // Particles the shared budget refuses are skipped, not queued.
            if (!JutsuVisualBudget.tryConsumeAmbient(world, sample.position, stableKey)) {
                continue;
            }

            // Kinds 3 and 4 (two of every five) use the coloured specks for players other than the
            // one in field_71439_g, with horizontal motion damped to 0.55 and vertical to 0.75;
            // all other cases spawn the cloak particle unchanged.
            int kind = Math.floorMod(sequence, 5);
            if (kind > 2 && minecraft.field_71439_g != player) {
                IParticleData particle = kind == 3 ? RED_DROPLET : HOT_SPECK;
                world.func_195594_a(particle,
                        sample.position.field_72450_a,
                        sample.position.field_72448_b,
                        sample.position.field_72449_c,
                        sample.motion.field_72450_a * 0.55D,
                        sample.motion.field_72448_b * 0.75D,
                        sample.motion.field_72449_c * 0.55D);
            } else {
                world.func_195594_a(TailedBeastCloakParticlesParticle.particle,
                        sample.position.field_72450_a,
                        sample.position.field_72448_b,
                        sample.position.field_72449_c,
                        sample.motion.field_72450_a,
                        sample.motion.field_72448_b,
                        sample.motion.field_72449_c);
            }
        }
    }

    /**
     * Places a particle on a ring around the player at a random angle; band 0 is low and tight,
     * band 1 mid, band 2 high and narrower.
     */
    private static ParticleSample bodySample(AbstractClientPlayerEntity player, long random,
            int band) {
        double angle = unit(random) * Math.PI * 2.0D;
        // Radius ranges 0.31 to 0.43 for band 0 and 0.40 to 0.52 otherwise; each value uses a
        // different offset of random so the draws are not correlated.
        double radius = (band == 0 ? 0.31D : 0.40D) + unit(mix64(random + 17L)) * 0.12D;
        double y;
        if (band == 0) {
            y = 0.12D + unit(mix64(random + 31L)) * 0.72D;
        } else if (band == 1) {
            y = 0.78D + unit(mix64(random + 31L)) * 0.66D;
        } else {
            // Band 2 sits 1.40 to 1.88 up, and its radius shrinks by 0.72, for example 0.40
            // becomes 0.288.
            y = 1.40D + unit(mix64(random + 31L)) * 0.48D;
            radius *= 0.72D;
        }
        Vector3d position = new Vector3d(
                player.func_226277_ct_() + Math.cos(angle) * radius,
                player.func_226278_cu_() + y,
                player.func_226281_cx_() + Math.sin(angle) * radius);
        // Particles drift outward along the same angle at 0.006 to 0.018 per tick and rise at
        // 0.025 to 0.06.
        double outward = 0.006D + unit(mix64(random + 47L)) * 0.012D;
        Vector3d motion = new Vector3d(Math.cos(angle) * outward,
                0.025D + unit(mix64(random + 61L)) * 0.035D,
                Math.sin(angle) * outward);
        return new ParticleSample(position, motion);
    }

    /**
     * Takes a tail point from the tail pose sampled with partial tick 0 and count 20, then maps it
     * to world space using the player's yaw.
     */
    private static ParticleSample tailSample(AbstractClientPlayerEntity player,
            TailedBeastCloakVisualState.Snapshot snapshot, long random) {
        TailedBeastCloakTailPose.Pose pose = TailedBeastCloakRenderer.sampleTailPose(
                player, snapshot, 0.0F, 20);
        // The index starts at 2 and is clamped to the segment count; with 9 segments and unit 0.5
        // it is 2 + floor(4.0) = 6.
        int pointIndex = 2 + (int) Math.floor(unit(random) * (pose.getSegmentCount() - 1));
        pointIndex = Math.min(pose.getSegmentCount(), pointIndex);
        TailedBeastCloakTailPose.Point point = pose.getPoint(pointIndex);

        // side and back are horizontal unit vectors derived from the yaw angle.
        double yaw = Math.toRadians(player.field_70177_z);
        Vector3d side = new Vector3d(Math.cos(yaw), 0.0D, Math.sin(yaw));
        Vector3d back = new Vector3d(Math.sin(yaw), 0.0D, -Math.cos(yaw));
        // The point's X offsets along side, its Z along back, and its Y is subtracted from a base
        // 1.5 above the player's position.
        Vector3d position = new Vector3d(player.func_226277_ct_(),
                player.func_226278_cu_() + 1.5D, player.func_226281_cx_())
                .func_178787_e(side.func_186678_a(point.getX()))
                .func_178787_e(back.func_186678_a(point.getZ()))
                .func_72441_c(0.0D, -point.getY(), 0.0D);
        // Sideways drift is at most 0.009 either way, plus a rise of 0.022 to 0.057.
        double drift = (unit(mix64(random + 79L)) - 0.5D) * 0.018D;
        Vector3d motion = side.func_186678_a(drift)
                .func_72441_c(0.0D, 0.022D + unit(mix64(random + 97L)) * 0.035D, 0.0D);
        return new ParticleSample(position, motion);
    }

    /**
     * For example, a state last seen at tick 100 survives through tick 102 and is removed at tick
     * 103.
     */
    private static void pruneInactive(long now) {
        Iterator<Map.Entry<Integer, EmitterState>> iterator =
                EMITTERS.entrySet().iterator();
        while (iterator.hasNext()) {
            EmitterState state = iterator.next().getValue();
            // Drop emitters whose player has not been seen for more than two ticks.
            if (now - state.lastSeenTick > 2L) {
                iterator.remove();
            }
        }
    }

    /**
     * Because the map is access-ordered, the first key is the one used longest ago; the state just
     * inserted is newest and is kept.
     */
    private static void trimEmitters() {
        while (EMITTERS.size() > MAX_EMITTER_STATES) {
            Iterator<Integer> iterator = EMITTERS.keySet().iterator();
            if (!iterator.hasNext()) {
                return;
            }
            iterator.next();
            iterator.remove();
        }
    }

    /**
     * The top 53 bits times 2^-53 give a double in [0, 1).
     */
    private static double unit(long value) {
        return (value >>> 11) * 1.1102230246251565E-16D;
    }

    /**
     * Shift-xor-multiply mixer that spreads nearby inputs, such as seed plus a small offset, into
     * unrelated outputs.
     */
    private static long mix64(long value) {
        value ^= value >>> 30;
        value *= -4658895280553007687L;
        value ^= value >>> 27;
        value *= -7723592293110705685L;
        return value ^ value >>> 31;
    }

    static final class EmissionRate {
        private final int intervalTicks;
        private final int count;

        private EmissionRate(int intervalTicks, int count) {
            this.intervalTicks = intervalTicks;
            this.count = count;
        }

        int getIntervalTicks() {
            return intervalTicks;
        }

        int getCount() {
            return count;
        }
    }

    /**
     * Mutable per-player timing tied to one activation tick; it is replaced whenever that
     * activation changes.
     */
    private static final class EmitterState {
        private final long activationGameTick;
        private long lastSeenTick;
        /**
         * Long.MIN_VALUE marks that nothing has been emitted yet for this activation.
         */
        private long lastEmissionTick = Long.MIN_VALUE;
        private boolean activationBurstEmitted;
        private int sequence;

        private EmitterState(long activationGameTick, long now) {
            this.activationGameTick = activationGameTick;
            this.lastSeenTick = now;
        }
    }

    private static final class ParticleSample {
        private final Vector3d position;
        private final Vector3d motion;

        private ParticleSample(Vector3d position, Vector3d motion) {
            this.position = position;
            this.motion = motion;
        }
    }
}
