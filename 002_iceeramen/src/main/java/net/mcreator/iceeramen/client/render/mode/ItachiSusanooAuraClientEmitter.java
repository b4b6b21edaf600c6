/*
 * Client-only particle emitter for one mission NPC: each observe call for a qualifying carrier
 * emits a throttled batch of particles in three height bands around it, under a global cap of 144
 * live particles. Per-carrier AuraState objects live in the static ACTIVE map keyed by UUID and
 * keep the particles they spawned. The END-phase client tick drops any state whose entity is gone,
 * has stopped qualifying or has not been observed for more than 4 ticks, expiring its particles. A
 * world change, client world unload, logout or respawn clears every state. Positions come from a
 * hash of carrier UUID, world time and sample index, and each particle must also pass
 * JutsuVisualBudget.tryConsumeAmbient.
 */
package net.mcreator.iceeramen.client.render.mode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.particle.ItachiSusanooAuraParticle;
import net.mcreator.iceeramen.systems.jutsu.JutsuVisualBudget;
import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.settings.ParticleStatus;
import net.minecraft.client.world.ClientWorld;
import net.minecraft.entity.Entity;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Renderer-only Itachi Susanoo atmosphere for the assigned client.
 * <p>
 * Every observation recomputes a deterministic lattice from the same stable carrier/world/tick inputs. Spawned
 * particles are retained only while the carrier keeps being observed; when the carrier leaves candidacy or the world
 * changes the emitter expires each of its live particles. This class performs no server authority, gameplay,
 * persistence, or summoning work.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "iceeramen", value = Dist.CLIENT)
public final class ItachiSusanooAuraClientEmitter {
    /**
     * All four strings must equal the carrier's template, encounter, objective and role for
     * isEligibleForLocalOwner to pass.
     */
    public static final String ROOFTOP_TEMPLATE_ID = "sasuke_fated_brothers_itachi";
    public static final String FATED_BROTHERS_ENCOUNTER = "clan_mission_fated_brothers";
    public static final String FATED_BROTHERS_OBJECTIVE = "iceeramen:sasuke_fated_brothers";
    public static final String ROOFTOP_ROLE = "itachi_rooftop";

    // Local hard bound on live particles across all tracked carriers.
    static final int MAX_LIVE_PARTICLES = 144;
    static final double MAX_DISTANCE = 64.0D;
    static final double MAX_DISTANCE_SQ = MAX_DISTANCE * MAX_DISTANCE;
    /**
     * observe must be called again within 4 ticks of the last call or onClientTick discards the
     * carrier's state.
     */
    static final long UNOBSERVED_TIMEOUT_TICKS = 4L;

    /**
     * Y values are offsets above the carrier's feet and radii are horizontal; adjacent bands
     * overlap (1.10..1.25 and 2.90..3.00), so there is no visible gap between them.
     */
    static final double BASE_MIN_Y = 0.15D;
    static final double BASE_MAX_Y = 1.25D;
    static final double BASE_MIN_RADIUS = 1.10D;
    static final double BASE_MAX_RADIUS = 1.95D;
    static final double TORSO_MIN_Y = 1.10D;
    static final double TORSO_MAX_Y = 3.00D;
    static final double TORSO_MIN_RADIUS = 1.50D;
    static final double TORSO_MAX_RADIUS = 2.75D;
    static final double CROWN_MIN_Y = 2.90D;
    static final double CROWN_MAX_Y = 4.35D;
    static final double CROWN_MIN_RADIUS = 0.85D;
    static final double CROWN_MAX_RADIUS = 1.65D;

    private static final double TWO_PI = Math.PI * 2.0D;
    private static final double GOLDEN_ANGLE = Math.PI * (3.0D - Math.sqrt(5.0D));
    /**
     * The last argument is rotation in radians per tick; the torso band's negative value turns it
     * the opposite way from base and crown.
     */
    private static final Band[] BANDS = {
            new Band(BASE_MIN_Y, BASE_MAX_Y, BASE_MIN_RADIUS, BASE_MAX_RADIUS, 0.23D),
            new Band(TORSO_MIN_Y, TORSO_MAX_Y, TORSO_MIN_RADIUS, TORSO_MAX_RADIUS, -0.18D),
            new Band(CROWN_MIN_Y, CROWN_MAX_Y, CROWN_MIN_RADIUS, CROWN_MAX_RADIUS, 0.28D)
    };
    private static final Map<UUID, AuraState> ACTIVE = new HashMap<>();
    /**
     * World the ACTIVE states belong to; compared by reference in synchronizeWorld.
     */
    private static ClientWorld activeWorld;

    private ItachiSusanooAuraClientEmitter() {
    }

    /**
     * Registers one observation of a candidate carrier and emits a rate-limited batch of aura particles. Ineligible
     * or out-of-range carriers have their tracked particles cleared instead.
     */
    public static void observe(ShinobiNpcEntity.CustomEntity carrier) {
        Minecraft minecraft = Minecraft.func_71410_x();
        ClientWorld world = minecraft == null ? null : minecraft.field_71441_e;
        // Runs first so states built in a previous world are never reused in the current one.
        synchronizeWorld(world);
        if (!isEligibleForLocalOwner(minecraft, carrier)) {
            // Ineligible carriers lose any tracked state, so particles stop as soon as the carrier
            // stops qualifying.
            clear(carrier == null ? null : carrier.func_110124_au());
            return;
        }

        UUID carrierId = carrier.func_110124_au();
        // Squared distance is compared with 64 * 64 = 4096 to avoid a square root.
        if (minecraft.field_71439_g.func_70068_e(carrier) > MAX_DISTANCE_SQ) {
            clear(carrierId);
            return;
        }
        AuraState state = ACTIVE.get(carrierId);
        // Same UUID but a different numeric id means a new entity instance, so the old particles
        // are expired and tracking restarts.
        if (state == null || state.entityId != carrier.func_145782_y()) {
            if (state != null) {
                expire(state);
            }
            state = new AuraState(carrierId, carrier.func_145782_y());
            ACTIVE.put(carrierId, state);
        }

        long now = world.func_82737_E();
        state.lastObservedTick = now;
        pruneExpired(state);
        EmissionRate rate = rateFor(minecraft.field_71474_y.field_74362_aa);
        // The Long.MIN_VALUE sentinel lets the first observation emit at once; with DECREASED
        // (interval 3) and an emission at tick 100, observations at 101 and 102 return here and
        // tick 103 emits.
        if (state.lastEmissionTick != Long.MIN_VALUE && now - state.lastEmissionTick < rate.intervalTicks) {
            return;
        }
        state.lastEmissionTick = now;

        // liveParticleCount also prunes dead particles from every state; with 140 live and a rate
        // of 12, count becomes 4, and a negative remainder is clamped to 0.
        int available = MAX_LIVE_PARTICLES - liveParticleCount();
        int count = Math.min(rate.particleCount, Math.max(0, available));
        if (count <= 0) {
            return;
        }

        double yaw = Math.toRadians(carrier.field_70177_z);
        int sequence = state.emissionSequence++;
        for (int ordinal = 0; ordinal < count; ordinal++) {
            // Indices continue across batches: batch 2 at 12 per batch uses 24..35. Capped batches
            // skip the rest of their range, and bands cycle 0, 1, 2 by index.
            int sampleIndex = sequence * rate.particleCount + ordinal;
            int bandIndex = Math.floorMod(sampleIndex, BANDS.length);
            Band band = BANDS[bandIndex];
            // Mixes UUID, world time and sample index, so a repeat of the same inputs produces the
            // same sample.
            long seed = mix64(carrierId.getMostSignificantBits() ^ carrierId.getLeastSignificantBits()
                    ^ now * 0x9E3779B97F4A7C15L ^ sampleIndex * 0xD1B54A32D192ED03L);
            // unit returns a value in [0, 1), so y falls in [minY, maxY) and the radius below in
            // [minRadius, maxRadius).
            double y = lerp(band.minY, band.maxY, unit(seed));
            double radius = lerp(band.minRadius, band.maxRadius, unit(mix64(seed + 7146057691288625177L)));
            // Jitter lies in [-0.17, 0.17) radians around the lattice angle.
            double phaseJitter = (unit(mix64(seed + -7723592293110705685L)) - 0.5D) * 0.34D;
            // Sum of carrier yaw, per-carrier phase, band rotation over time and a golden-angle
            // step per sample, which spaces successive samples evenly around the circle.
            double angle = yaw + state.phaseOffset + now * band.rotationPerTick
                    + sampleIndex * GOLDEN_ANGLE + phaseJitter;
            Vector3d position = new Vector3d(
                    carrier.func_226277_ct_() + Math.cos(angle) * radius,
                    carrier.func_226278_cu_() + y,
                    carrier.func_226281_cx_() + Math.sin(angle) * radius);
            // Int arithmetic that may wrap; it only needs to be the same for the same carrier,
            // tick and sample.
            int stableKey = carrierId.hashCode() * 31 + (int) (now ^ (now >>> 32)) * 17 + sampleIndex;
            // A refused sample is skipped and not retried; its index is still used up.
            if (!JutsuVisualBudget.tryConsumeAmbient(world, position, stableKey)) {
                continue;
            }
            // Sample indices 0, 4, 8 and so on become accent particles.
            boolean accent = Math.floorMod(sampleIndex, 4) == 0;
            Particle particle = ItachiSusanooAuraParticle.spawnAttached(carrier,
                    position.field_72450_a, position.field_72448_b, position.field_72449_c, accent);
            // Only non-null particles are tracked, so pruning and expiry see only spawned ones.
            if (particle != null) {
                state.particles.add(particle);
            }
        }
    }

    /**
     * Requires the carrier to be in the client's current world, not removed, alive, tagged with
     * all four mission strings, and owned by the local player's UUID.
     */
    public static boolean isEligibleForLocalOwner(Minecraft minecraft, ShinobiNpcEntity.CustomEntity carrier) {
        return minecraft != null
                && minecraft.field_71441_e != null
                && minecraft.field_71439_g != null
                && carrier != null
                && carrier.field_70170_p == minecraft.field_71441_e
                && !carrier.field_70128_L
                && carrier.func_70089_S()
                && ROOFTOP_TEMPLATE_ID.equals(carrier.getTemplateId())
                && FATED_BROTHERS_ENCOUNTER.equals(carrier.getEncounterType())
                && FATED_BROTHERS_OBJECTIVE.equals(carrier.getMissionObjectiveId())
                && ROOFTOP_ROLE.equals(carrier.getMissionRole())
                && carrier.getOwnerUUID() != null
                && carrier.getOwnerUUID().equals(minecraft.field_71439_g.func_110124_au());
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Acts only on the END phase, so each tick is handled once.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft minecraft = Minecraft.func_71410_x();
        ClientWorld world = minecraft == null ? null : minecraft.field_71441_e;
        synchronizeWorld(world);
        if (world == null || ACTIVE.isEmpty()) {
            return;
        }
        long now = world.func_82737_E();
        Iterator<Map.Entry<UUID, AuraState>> iterator = ACTIVE.entrySet().iterator();
        while (iterator.hasNext()) {
            AuraState state = iterator.next().getValue();
            // Looks up by numeric id, then checks the UUID to confirm the loaded entity is the
            // same carrier.
            Entity loaded = world.func_73045_a(state.entityId);
            boolean valid = loaded instanceof ShinobiNpcEntity.CustomEntity
                    && state.carrierId.equals(loaded.func_110124_au())
                    && isEligibleForLocalOwner(minecraft, (ShinobiNpcEntity.CustomEntity) loaded)
                    && now - state.lastObservedTick <= UNOBSERVED_TIMEOUT_TICKS;
            if (!valid) {
                expire(state);
                // Removing through the iterator lets the map shrink mid-loop without a
                // ConcurrentModificationException.
                iterator.remove();
                continue;
            }
            pruneExpired(state);
        }
    }

    @SubscribeEvent
    public static void onWorldUnload(WorldEvent.Unload event) {
        // Only client-world unloads clear state; server-world unload events are ignored.
        if (event != null && event.getWorld() instanceof ClientWorld) {
            clearAll();
        }
    }

    @SubscribeEvent
    public static void onClientLogout(ClientPlayerNetworkEvent.LoggedOutEvent event) {
        clearAll();
    }

    @SubscribeEvent
    public static void onClientRespawn(ClientPlayerNetworkEvent.RespawnEvent event) {
        clearAll();
    }

    /**
     * MINIMAL gives 2 particles every 4 ticks, DECREASED 6 every 3, and any other setting 12 every
     * 2.
     */
    private static EmissionRate rateFor(ParticleStatus status) {
        if (status == ParticleStatus.MINIMAL) {
            return new EmissionRate(2, 4);
        }
        if (status == ParticleStatus.DECREASED) {
            return new EmissionRate(6, 3);
        }
        return new EmissionRate(12, 2);
    }

    private static void synchronizeWorld(ClientWorld world) {
        if (activeWorld == world) {
            return;
        }
        // Expires every tracked particle before the new world is recorded.
        clearStates();
        activeWorld = world;
    }

    private static void clear(UUID carrierId) {
        if (carrierId == null) {
            return;
        }
        AuraState state = ACTIVE.remove(carrierId);
        if (state != null) {
            expire(state);
        }
    }

    public static void clearAll() {
        clearStates();
        // Resetting to null makes the next synchronizeWorld call adopt whatever world is current.
        activeWorld = null;
    }

    private static void clearStates() {
        for (AuraState state : ACTIVE.values()) {
            expire(state);
        }
        ACTIVE.clear();
    }

    private static void pruneExpired(AuraState state) {
        Iterator<Particle> iterator = state.particles.iterator();
        while (iterator.hasNext()) {
            Particle particle = iterator.next();
            // Drops null entries and particles for which func_187113_k returns false, so counts
            // reflect only live particles.
            if (particle == null || !particle.func_187113_k()) {
                iterator.remove();
            }
        }
    }

    /**
     * Counts across every carrier for the global cap, pruning each state as a side effect.
     */
    private static int liveParticleCount() {
        int count = 0;
        for (AuraState state : ACTIVE.values()) {
            pruneExpired(state);
            count += state.particles.size();
        }
        return count;
    }

    /**
     * Calls func_187112_i on each particle that still passes func_187113_k, then empties the list
     * so the state tracks nothing.
     */
    private static void expire(AuraState state) {
        for (Particle particle : state.particles) {
            if (particle != null && particle.func_187113_k()) {
                particle.func_187112_i();
            }
        }
        state.particles.clear();
    }

    private static double lerp(double start, double end, double amount) {
        return start + (end - start) * amount;
    }

    private static double unit(long value) {
        // Keeps the top 53 bits and scales by 2^-53, giving a double in [0, 1).
        return (value >>> 11) * (1.0D / 9007199254740992.0D);
    }

    /**
     * Each step, an xor-shift or a multiply by an odd constant, is invertible, so distinct inputs
     * give distinct outputs and nearby inputs are spread apart.
     */
    private static long mix64(long value) {
        value ^= value >>> 30;
        value *= 0xBF58476D1CE4E5B9L;
        value ^= value >>> 27;
        value *= 0x94D049BB133111EBL;
        return value ^ (value >>> 31);
    }

    private static final class Band {
        private final double minY;
        private final double maxY;
        private final double minRadius;
        private final double maxRadius;
        private final double rotationPerTick;

        private Band(double minY, double maxY, double minRadius, double maxRadius, double rotationPerTick) {
            this.minY = minY;
            this.maxY = maxY;
            this.minRadius = minRadius;
            this.maxRadius = maxRadius;
            this.rotationPerTick = rotationPerTick;
        }
    }

    private static final class EmissionRate {
        private final int particleCount;
        private final int intervalTicks;

        private EmissionRate(int particleCount, int intervalTicks) {
            this.particleCount = particleCount;
            this.intervalTicks = intervalTicks;
        }
    }

    /**
     * Per-carrier tracking, tied to one entity instance through entityId.
     */
    private static final class AuraState {
        private final UUID carrierId;
        private final int entityId;
        private final double phaseOffset;
        private final List<Particle> particles = new ArrayList<>();
        /**
         * lastObservedTick is set on the first observe before any read; lastEmissionTick keeps the
         * sentinel until the first emission.
         */
        private long lastObservedTick = Long.MIN_VALUE;
        private long lastEmissionTick = Long.MIN_VALUE;
        /**
         * Grows by one per emitting batch and feeds sampleIndex.
         */
        private int emissionSequence;

        private AuraState(UUID carrierId, int entityId) {
            this.carrierId = carrierId;
            this.entityId = entityId;
            // Derived from the UUID alone, so each carrier's ring starts at its own fixed angle in
            // [0, 2π).
            this.phaseOffset = unit(mix64(carrierId.getMostSignificantBits() ^ carrierId.getLeastSignificantBits()))
                    * TWO_PI;
        }
    }
}
