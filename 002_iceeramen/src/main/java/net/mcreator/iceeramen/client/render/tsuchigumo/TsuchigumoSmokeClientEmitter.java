/*
 * Emits smoke and explosion particles on shells of growing radius around each Tsuchigumo charge
 * entity known to the client. Entities are registered in ACTIVE when they join the client world,
 * or when a world change triggers a rescan of its entities. At the end of each client tick every
 * registered controller is checked, stale ones are dropped, and live ones advance their cascade.
 * Per-controller state remembers the last world tick handled and the last shell drawn, so each
 * shell's cues come out once. Sample positions and particle keys come only from the entity's
 * visual seed and the shell and sample indices, so the same charge yields the same pattern every
 * time.
 */
package net.mcreator.iceeramen.client.render.tsuchigumo;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.mcreator.iceeramen.systems.jutsu.JutsuVisualBudget;
import net.mcreator.iceeramen.systems.jutsu.TsuchigumoJutsuEntities;
import net.minecraft.client.Minecraft;
import net.minecraft.client.settings.ParticleStatus;
import net.minecraft.client.world.ClientWorld;
import net.minecraft.entity.Entity;
import net.minecraft.particles.IParticleData;
import net.minecraft.particles.ParticleTypes;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinWorldEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-only deterministic shell-cue emitter for the Tsuchigumo charge.
 * Each loaded controller is processed at most once per world tick, and particles are spent through the
 * shared visual budget with stable per-object keys.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "iceeramen", value = Dist.CLIENT)
public final class TsuchigumoSmokeClientEmitter {

    private static final double TWO_PI = Math.PI * 2.0D;
    private static final long TICK_MIX = 0x9E3779B97F4A7C15L;
    private static final long SAMPLE_MIX = -3335678366873096957L;
    private static final long SHELL_MIX = -7723592293110705685L;

    /**
     * Keyed by entity id, so indexing an id again replaces its state and restarts shell tracking.
     * Entries are tied to activeWorld and cleared whenever that world changes.
     */
    private static final Map<Integer, ControllerState> ACTIVE = new LinkedHashMap<>();
    private static ClientWorld activeWorld;

    private TsuchigumoSmokeClientEmitter() {
    }

    @SubscribeEvent
    public static void onEntityJoinWorld(EntityJoinWorldEvent event) {
        // Only charge entities joining a client world are tracked. Server-side joins and other
        // entities are ignored.
        if (!(event.getWorld() instanceof ClientWorld)
                || !(event.getEntity() instanceof TsuchigumoJutsuEntities.TsuchigumoChargeEntity))
            return;

        ClientWorld world = (ClientWorld) event.getWorld();
        // Must run before index, because index rejects entities whose world is not activeWorld.
        synchronizeWorld(world);
        index((TsuchigumoJutsuEntities.TsuchigumoChargeEntity) event.getEntity());
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END)
            return;

        Minecraft minecraft = Minecraft.func_71410_x();
        ClientWorld world = minecraft == null ? null : minecraft.field_71441_e;
        // Called even when the world is null, so leaving a world empties ACTIVE on the next tick.
        synchronizeWorld(world);
        if (world == null || minecraft.field_71474_y == null || ACTIVE.isEmpty())
            return;

        long worldTick = world.func_82737_E();
        EmissionProfile profile = EmissionProfile.forStatus(minecraft.field_71474_y.field_74362_aa);
        Iterator<Map.Entry<Integer, ControllerState>> iterator = ACTIVE.entrySet().iterator();
        while (iterator.hasNext()) {
            ControllerState state = iterator.next().getValue();
            // An entry is dropped if the id now resolves to a different object, the entity's
            // field_70128_L flag is set, or it sits in another world.
            Entity loaded = world.func_73045_a(state.entityId);
            if (loaded != state.controller || state.controller.field_70128_L
                    || state.controller.field_70170_p != world) {
                iterator.remove();
                continue;
            }
            // Client ticks can repeat one world tick, for example when the world tick does not
            // advance between them. Each controller emits at most once per world tick; the
            // Long.MIN_VALUE start value makes the first tick always run.
            if (state.lastProcessedWorldTick == worldTick)
                continue;

            state.lastProcessedWorldTick = worldTick;
            emitForController(world, state, profile);
        }
    }

    @SubscribeEvent
    public static void onWorldUnload(WorldEvent.Unload event) {
        // Only unloading the tracked world clears state; unloading any other world leaves it
        // alone.
        if (event != null && event.getWorld() == activeWorld)
            clearAll();
    }

    @SubscribeEvent
    public static void onClientLogout(ClientPlayerNetworkEvent.LoggedOutEvent event) {
        clearAll();
    }

    @SubscribeEvent
    public static void onClientRespawn(ClientPlayerNetworkEvent.RespawnEvent event) {
        clearAll();
    }

    private static void emitForController(ClientWorld world, ControllerState state, EmissionProfile profile) {
        TsuchigumoJutsuEntities.TsuchigumoChargeEntity entity = state.controller;
        // Phase 0 resets tracking, so a later detonation starts again from shell 0. Phases other
        // than 0 and 1 keep the current state unchanged.
        int phase = entity.getPhase();
        if (phase == 0) {
            state.wasDetonating = false;
            state.lastShellIndex = -1;
            return;
        }
        if (phase != 1)
            return;

        int age = entity.getPhaseTicks();
        // The first 60 phase ticks only arm the state. wasDetonating is set, so shells start from
        // index 0 once cascading begins.
        if (age < 60) {
            state.wasDetonating = true;
            state.lastShellIndex = -1;
            return;
        }

        int cascadeAge = Math.max(0, MathHelper.func_76141_d(entity.getVisualPhaseTicks(0.0F)));
        emitNewCascadeShells(world, state, profile, cascadeAge);
    }

    /**
     * Draws every shell index that became visible since the last call. Example: blast radius 4.3
     * rounds to a final index of 5 through func_76143_f; at age 63, (63 - 60) gives visible index
     * 3; if lastShellIndex was 1, shells 2 and 3 are drawn. When world ticks were skipped, several
     * shells can come out in one call.
     */
    private static void emitNewCascadeShells(
            ClientWorld world,
            ControllerState state,
            EmissionProfile profile,
            int age) {
        if (age < 60) {
            state.wasDetonating = true;
            state.lastShellIndex = -1;
            return;
        }

        TsuchigumoJutsuEntities.TsuchigumoChargeEntity controller = state.controller;
        double finalRadius = controller.getBlastRadius();
        int finalShellIndex = Math.max(0, MathHelper.func_76143_f(finalRadius));
        int visibleShellIndex = Math.min(finalShellIndex, (age - 60) / Math.max(1, 1));

        // A controller first seen mid-cascade, with wasDetonating false, skips the shells it
        // missed and draws only the current one, not a burst of past shells.
        if (!state.wasDetonating)
            state.lastShellIndex = visibleShellIndex - 1;
        state.wasDetonating = true;

        for (int shellIndex = state.lastShellIndex + 1; shellIndex <= visibleShellIndex; shellIndex++) {
            // The last shell is capped at the real radius, e.g. index 5 with radius 4.3 is drawn
            // at 4.3.
            double shellRadius = Math.min(finalRadius, shellIndex);
            emitShellSurfaceCues(world, controller, shellIndex, shellRadius, profile.shellCueCount);
        }
        // Max keeps lastShellIndex from going backwards if the visible index ever shrinks.
        state.lastShellIndex = Math.max(state.lastShellIndex, visibleShellIndex);
    }

    private static void emitShellSurfaceCues(
            ClientWorld world,
            TsuchigumoJutsuEntities.TsuchigumoChargeEntity controller,
            int shellIndex,
            double shellRadius,
            int requestedCount) {
        int visualSeed = controller.getVisualSeed();
        Vector3d center = controller.getDetonationAnchor();
        // Shell 0 has zero radius, so all its samples would share the center point; it gets at
        // most two.
        int count = shellRadius <= 0.001D ? Math.min(2, requestedCount) : requestedCount;
        long shellSeed = mix64(((long) visualSeed << 32) ^ ((long) shellIndex * SHELL_MIX));
        // Each shell gets a random rotation around the vertical axis, so neighbouring shells do
        // not line up.
        double azimuthOffset = unit(shellSeed) * TWO_PI;

        for (int sample = 0; sample < count; sample++) {
            long sampleSeed = mix64(shellSeed + ((long) sample * SAMPLE_MIX));
            // Spreads heights evenly from near the top to near the bottom, never exactly at the
            // poles. With 18 samples, sample 0 sits at 1 - 2 * (0.5 / 18) ≈ 0.944 and sample 17 at
            // ≈ -0.944.
            double yUnit = 1.0D - (2.0D * (((double) sample + 0.5D) / (double) count));
            double radialRing = Math.sqrt(Math.max(0.0D, 1.0D - (yUnit * yUnit)));
            // Each sample turns by a further π(3 - √5) radians, which winds the points in a spiral
            // over the sphere. A small seeded offset of up to ±0.11 radians breaks up the exact
            // pattern.
            double azimuth = azimuthOffset
                    + ((double) sample * Math.PI * (3.0D - Math.sqrt(5.0D)))
                    + ((unit(sampleSeed) - 0.5D) * 0.22D);
            Vector3d direction = new Vector3d(
                    Math.cos(azimuth) * radialRing,
                    yUnit,
                    Math.sin(azimuth) * radialRing);
            Vector3d position = center.func_178787_e(direction.func_186678_a(shellRadius));
            // Sample 0 is always a cue, and so is every fifth sample offset by the shell index.
            // For shell 3 that is samples 0, 2, 7, 12 and 17.
            boolean expansionCue = sample == 0 || Math.floorMod(sample + shellIndex, 5) == 0;
            int particleKey = stableKey(visualSeed, shellIndex, sample, 15000);
            // Only sample 0 draws from the fidelity-critical budget; every other sample competes
            // for ambient budget. A refused reservation simply skips that sample.
            boolean reserved = expansionCue && sample == 0
                    ? JutsuVisualBudget.tryConsumeFidelityCritical(world, position, particleKey)
                    : JutsuVisualBudget.tryConsumeAmbient(world, position, particleKey);
            if (!reserved)
                continue;

            IParticleData particle = expansionCue ? ParticleTypes.field_197627_t : ParticleTypes.field_197613_f;
            // Cue particles stand still. Other particles drift outward along the shell normal at
            // 0.025 to 0.07 per tick, chosen from a second seeded value.
            Vector3d velocity = expansionCue
                    ? Vector3d.field_186680_a
                    : direction.func_186678_a(0.025D + (unit(mix64(sampleSeed + TICK_MIX)) * 0.045D));
            world.func_195590_a(particle, true,
                    position.field_72450_a, position.field_72448_b, position.field_72449_c,
                    velocity.field_72450_a, velocity.field_72448_b, velocity.field_72449_c);
        }
    }

    private static void synchronizeWorld(ClientWorld world) {
        // Switching worlds, including to or from null, throws away all state and rescans the new
        // world's entities. This picks up charges that joined before the switch was noticed.
        if (activeWorld == world)
            return;
        ACTIVE.clear();
        activeWorld = world;
        if (world == null)
            return;
        for (Entity entity : world.func_217416_b()) {
            if (entity instanceof TsuchigumoJutsuEntities.TsuchigumoChargeEntity)
                index((TsuchigumoJutsuEntities.TsuchigumoChargeEntity) entity);
        }
    }

    private static void index(TsuchigumoJutsuEntities.TsuchigumoChargeEntity entity) {
        if (entity == null || entity.field_70128_L || entity.field_70170_p != activeWorld)
            return;
        ACTIVE.put(entity.func_145782_y(), new ControllerState(entity));
    }

    private static void clearAll() {
        ACTIVE.clear();
        activeWorld = null;
    }

    /**
     * A 31-multiplier polynomial hash with int arithmetic; overflow wraps silently. Equal inputs
     * always give the same key, so the budget sees one stable key per sample.
     */
    private static int stableKey(int visualSeed, int first, int second, int salt) {
        int key = visualSeed;
        key = key * 31 + first;
        key = key * 31 + second;
        return key * 31 + salt;
    }

    private static double unit(long value) {
        // The top 53 bits scaled by 2^-53 give a double in [0, 1).
        return (value >>> 11) * 0x1.0p-53D;
    }

    /**
     * Mixes a 64-bit value by alternating xor-shifts and multiplications, so nearby seeds such as
     * consecutive sample indices map to unrelated outputs.
     */
    private static long mix64(long value) {
        value ^= value >>> 30;
        value *= 0xBF58476D1CE4E5B9L;
        value ^= value >>> 27;
        value *= 0x94D049BB133111EBL;
        return value ^ (value >>> 31);
    }

    private static final class ControllerState {
        private final TsuchigumoJutsuEntities.TsuchigumoChargeEntity controller;
        private final int entityId;
        private long lastProcessedWorldTick = Long.MIN_VALUE;
        private int lastShellIndex = -1;
        private boolean wasDetonating;

        private ControllerState(TsuchigumoJutsuEntities.TsuchigumoChargeEntity controller) {
            this.controller = controller;
            this.entityId = controller.func_145782_y();
        }
    }

    private static final class EmissionProfile {
        private final int shellCueCount;

        private EmissionProfile(int shellCueCount) {
            this.shellCueCount = shellCueCount;
        }

        /**
         * MINIMAL gives 3 cues per shell and DECREASED gives 9. Every other status, including ALL,
         * gives 18.
         */
        private static EmissionProfile forStatus(ParticleStatus status) {
            if (status == ParticleStatus.MINIMAL)
                return new EmissionProfile(3);
            if (status == ParticleStatus.DECREASED)
                return new EmissionProfile(9);
            return new EmissionProfile(18);
        }
    }
}
