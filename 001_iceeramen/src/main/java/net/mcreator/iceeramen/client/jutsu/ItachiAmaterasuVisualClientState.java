/*
 * Client-side particle renderer for the Amaterasu technique, fed by network packets and status
 * notifications and drawn once per client tick. Packets fill a map of casts keyed by cast id; each
 * cast holds an optional focus point and a set of timed surface patches. Each tick end first ages
 * that state, then emits flame particles on burning living entities, at focus points and on
 * surface patches, scaling counts by viewer distance and the particle setting. All state belongs
 * to one world and player pair and is wiped when that pair changes, on logout or on respawn.
 */
package net.mcreator.iceeramen.client.jutsu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.mcreator.iceeramen.particle.InfernoSwordFlameParticle;
import net.mcreator.iceeramen.systems.jutsu.ItachiAmaterasuVisualNetwork;
import net.mcreator.iceeramen.systems.progression.StatusController;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.player.ClientPlayerEntity;
import net.minecraft.client.settings.ParticleStatus;
import net.minecraft.client.world.ClientWorld;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.util.Direction;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

@OnlyIn(Dist.CLIENT)
public final class ItachiAmaterasuVisualClientState {
    /**
     * Per-tick cap on surface patch particles for any particle setting other than MINIMAL (24) or
     * DECREASED (48); see patchBudget.
     */
    static final int PATCH_PARTICLE_BUDGET = 96;
    /**
     * Base counts passed to scaledCount, which lowers them with distance and the particle setting.
     */
    static final int FOCUS_PARTICLES_PER_TICK = 6;
    static final int IGNITION_BURST_PARTICLES = 12;

    /**
     * tickCastState increments before comparing, so a focus set with counter 0 survives 8 ticks
     * without a refresh and is dropped on the 9th.
     */
    private static final int FOCUS_WATCHDOG_TICKS = 8;

    /**
     * Squared tier radii of 16, 32, 48 and 64 blocks, compared against squared distances so no
     * square root is needed.
     */
    private static final double FULL_DISTANCE_SQ = 16.0 * 16.0;
    private static final double HALF_DISTANCE_SQ = 32.0 * 32.0;
    private static final double QUARTER_DISTANCE_SQ = 48.0 * 48.0;
    private static final double MAX_DISTANCE_SQ = 64.0 * 64.0;

    private static final ItachiAmaterasuVisualClientState INSTANCE =
        new ItachiAmaterasuVisualClientState();

    /**
     * Insertion-ordered, so casts are walked in arrival order; Collections.sort is stable, so
     * patches at equal distance keep that order too.
     */
    private final Map<Integer, CastVisual> casts = new LinkedHashMap<>();
    /**
     * Ids of living entities found burning on the last emitBurningEntities pass.
     */
    private final Set<Integer> burningEntities = new HashSet<>();
    /**
     * Ids queued by onStatusVisual for a one-time ignition burst; each is consumed on the first
     * tick the entity is drawn burning within 64 blocks.
     */
    private final Set<Integer> pendingIgnitionBursts = new HashSet<>();

    /**
     * The world and player this state belongs to; a mismatch with the client's current pair clears
     * everything.
     */
    private ClientWorld activeWorld;
    private ClientPlayerEntity activePlayer;
    private boolean registered;
    /**
     * Start offset for the round-robin extra patch passes, advanced once per tick so leftover
     * budget moves between patches.
     */
    private int patchRotation;

    private ItachiAmaterasuVisualClientState() {
    }

    /**
     * The flag makes repeated calls register the listener only once.
     */
    public static void register() {
        if (!INSTANCE.registered) {
            MinecraftForge.EVENT_BUS.register(INSTANCE);
            INSTANCE.registered = true;
        }
    }

    /**
     * The three packet entry points drop null packets and hand the rest to the singleton.
     */
    public static void acceptFocus(ItachiAmaterasuVisualNetwork.FocusS2CPacket packet) {
        if (packet != null) {
            INSTANCE.acceptFocusInternal(packet);
        }
    }

    public static void acceptPatch(ItachiAmaterasuVisualNetwork.PatchS2CPacket packet) {
        if (packet != null) {
            INSTANCE.acceptPatchInternal(packet);
        }
    }

    public static void acceptClear(ItachiAmaterasuVisualNetwork.ClearS2CPacket packet) {
        if (packet != null) {
            INSTANCE.acceptClearInternal(packet);
        }
    }

    public static void clearAll() {
        INSTANCE.clearAllInternal();
    }

    /**
     * Only the "itachi_amaterasu_burn" status matters. Going inactive cancels any queued burst.
     * Going active with an amplifier above zero queues a burst; an amplifier of zero or less
     * changes nothing.
     */
    public static void onStatusVisual(
        int entityId,
        String statusId,
        boolean active,
        int amplifier
    ) {
        if (!"itachi_amaterasu_burn".equals(statusId)) {
            return;
        }
        Integer key = entityId;
        if (!active) {
            INSTANCE.pendingIgnitionBursts.remove(key);
            INSTANCE.burningEntities.remove(key);
        } else if (amplifier > 0) {
            INSTANCE.pendingIgnitionBursts.add(key);
        }
    }

    @SubscribeEvent
    @SuppressWarnings("unused")
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs only in the END phase, so the work happens once per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft minecraft = Minecraft.func_71410_x();
        // With no client, world or player there is nothing to draw into, so all state is dropped
        // rather than kept for later.
        if (
            minecraft == null ||
            minecraft.field_71441_e == null ||
            minecraft.field_71439_g == null
        ) {
            clearAllInternal();
            return;
        }

        // A new world or player object means cast and patch data from the old one would be wrong
        // here, so it is wiped before the new pair is adopted.
        if (
            activeWorld != minecraft.field_71441_e ||
            activePlayer != minecraft.field_71439_g
        ) {
            clearAllInternal();
            activeWorld = minecraft.field_71441_e;
            activePlayer = minecraft.field_71439_g;
        }

        // Ageing runs first so expired focuses and patches are not drawn this tick. The rotation
        // advances last so the next tick's extra passes start one patch later.
        tickCastState();
        emitBurningEntities(minecraft);
        emitFocuses(minecraft);
        emitSurfacePatches(minecraft);
        patchRotation++;
    }

    @SubscribeEvent
    @SuppressWarnings("unused")
    public void onClientLogout(ClientPlayerNetworkEvent.LoggedOutEvent event) {
        clearAllInternal();
    }

    @SubscribeEvent
    @SuppressWarnings("unused")
    public void onClientRespawn(ClientPlayerNetworkEvent.RespawnEvent event) {
        clearAllInternal();
    }

    /**
     * adoptContext may clear all state first, so the cast is looked up afterwards. An inactive
     * packet still creates the cast through stateFor, then pushes the counter past the watchdog
     * and removes the cast if it has no patches.
     */
    private void acceptFocusInternal(
        ItachiAmaterasuVisualNetwork.FocusS2CPacket packet
    ) {
        Minecraft minecraft = Minecraft.func_71410_x();
        if (!adoptContext(minecraft)) {
            return;
        }
        CastVisual cast = stateFor(packet.getCastId(), packet.getOwnerId());
        if (!packet.isActive()) {
            cast.focus = null;
            cast.ticksSinceFocus = FOCUS_WATCHDOG_TICKS + 1;
            removeIfEmpty(cast);
            return;
        }
        cast.focus = packet.getPosition();
        cast.ticksSinceFocus = 0;
    }

    /**
     * A snapshot replaces every patch of the cast. Otherwise patches merge by id, and a repeated
     * id overwrites the old entry with a fresh countdown. An empty snapshot on a cast with no
     * focus removes the cast.
     */
    private void acceptPatchInternal(
        ItachiAmaterasuVisualNetwork.PatchS2CPacket packet
    ) {
        Minecraft minecraft = Minecraft.func_71410_x();
        if (!adoptContext(minecraft)) {
            return;
        }
        CastVisual cast = stateFor(packet.getCastId(), packet.getOwnerId());
        if (packet.isSnapshot()) {
            cast.patches.clear();
        }
        for (
            ItachiAmaterasuVisualNetwork.SurfacePatchVisual patch : packet.getPatches()
        ) {
            cast.patches.put(
                patch.getPatchId(),
                new PatchVisual(patch)
            );
        }
        removeIfEmpty(cast);
    }

    /**
     * Removes the cast only when the owner matches. A stale clear for a reused cast id with
     * another owner is ignored. No world check is made here.
     */
    private void acceptClearInternal(
        ItachiAmaterasuVisualNetwork.ClearS2CPacket packet
    ) {
        CastVisual cast = casts.get(packet.getCastId());
        if (cast != null && cast.ownerId == packet.getOwnerId()) {
            casts.remove(packet.getCastId());
        }
    }

    /**
     * Unlike the tick handler, an unavailable world or player makes this return false without
     * clearing, so the packet is simply dropped.
     */
    private boolean adoptContext(Minecraft minecraft) {
        if (
            minecraft == null ||
            minecraft.field_71441_e == null ||
            minecraft.field_71439_g == null
        ) {
            return false;
        }
        if (
            activeWorld != minecraft.field_71441_e ||
            activePlayer != minecraft.field_71439_g
        ) {
            clearAllInternal();
            activeWorld = minecraft.field_71441_e;
            activePlayer = minecraft.field_71439_g;
        }
        return true;
    }

    /**
     * A cast id arriving with a different owner replaces the stored cast with an empty one,
     * discarding its focus and patches.
     */
    private CastVisual stateFor(int castId, int ownerId) {
        CastVisual cast = casts.get(castId);
        if (cast == null || cast.ownerId != ownerId) {
            cast = new CastVisual(castId, ownerId);
            casts.put(castId, cast);
        }
        return cast;
    }

    /**
     * Removal goes through the iterators so the maps can shrink during the walk. A patch is
     * decremented before the check, so one arriving with remainingTicks 3 is drawn on two ticks
     * and removed on the third. One arriving with 1 or less is removed before it is ever drawn.
     */
    private void tickCastState() {
        Iterator<CastVisual> castsIterator = casts.values().iterator();
        while (castsIterator.hasNext()) {
            CastVisual cast = castsIterator.next();
            if (cast.focus != null && ++cast.ticksSinceFocus > FOCUS_WATCHDOG_TICKS) {
                cast.focus = null;
            }

            Iterator<PatchVisual> patchesIterator = cast.patches.values().iterator();
            while (patchesIterator.hasNext()) {
                PatchVisual patch = patchesIterator.next();
                if (--patch.remainingTicks <= 0) {
                    patchesIterator.remove();
                }
            }

            if (cast.focus == null && cast.patches.isEmpty()) {
                castsIterator.remove();
            }
        }
    }

    /**
     * Scans every entity in the client world for live LivingEntities whose burn status is active.
     * Entities more than 64 blocks from the viewer still count as burning but lose any queued
     * burst, so it cannot fire later when they come closer.
     */
    private void emitBurningEntities(Minecraft minecraft) {
        Set<Integer> activeNow = new HashSet<>();
        Entity viewer = minecraft.func_175606_aa();
        if (viewer == null) {
            // Queued bursts are kept here; only the burning set is reset.
            burningEntities.clear();
            return;
        }
        ParticleStatus particleStatus = minecraft.field_71474_y.field_74362_aa;
        long gameTick = minecraft.field_71441_e.func_82737_E();
        for (Entity candidate : minecraft.field_71441_e.func_217416_b()) {
            if (!(candidate instanceof LivingEntity)) {
                continue;
            }
            LivingEntity living = (LivingEntity) candidate;
            if (!living.func_70089_S() ||
                    !StatusController.isActive(
                        living,
                        "itachi_amaterasu_burn"
                    )) {
                continue;
            }
            activeNow.add(living.func_145782_y());
            double distanceSq = viewer.func_70068_e(living);
            if (distanceSq > MAX_DISTANCE_SQ) {
                pendingIgnitionBursts.remove(living.func_145782_y());
                continue;
            }
            // A 8 to 16 particle base, reduced by scaledCount.
            int baseCount = bodyParticleCount(living);
            int count = scaledCount(baseCount, distanceSq, particleStatus, gameTick);
            for (int index = 0; index < count; index++) {
                spawnBodyParticle(living, gameTick, index, false);
            }
            if (pendingIgnitionBursts.remove(living.func_145782_y())) {
                int burstCount = scaledCount(
                    IGNITION_BURST_PARTICLES,
                    distanceSq,
                    particleStatus,
                    gameTick
                );
                for (int index = 0; index < burstCount; index++) {
                    // The index offset of 97 and the burst flag in the seed give burst particles
                    // positions separate from the body particles of the same tick.
                    spawnBodyParticle(living, gameTick, index + 97, true);
                }
            }
        }
        burningEntities.clear();
        burningEntities.addAll(activeNow);
        // Drops bursts for entities not seen burning this tick. A burst queued before
        // StatusController reports the status active is lost.
        pendingIgnitionBursts.retainAll(activeNow);
    }

    /**
     * The seed mixes the cast id in the high bits with the tick and index. Each particle lands
     * within ±0.15 of the focus on x and z and 0.02 to 0.24 above it.
     */
    private void emitFocuses(Minecraft minecraft) {
        Entity viewer = minecraft.func_175606_aa();
        if (viewer == null) {
            return;
        }
        ParticleStatus particleStatus = minecraft.field_71474_y.field_74362_aa;
        long gameTick = minecraft.field_71441_e.func_82737_E();
        for (CastVisual cast : casts.values()) {
            if (cast.focus == null) {
                continue;
            }
            double distanceSq = viewer.func_213303_ch().func_72436_e(cast.focus);
            int count = scaledCount(
                FOCUS_PARTICLES_PER_TICK,
                distanceSq,
                particleStatus,
                gameTick
            );
            for (int index = 0; index < count; index++) {
                long seed = mix(
                    (((long) cast.castId) << 32) ^
                    gameTick * 341873128712L ^
                    index * 132897987541L
                );
                double x = cast.focus.field_72450_a +
                    (unit(seed) - 0.5D) * 0.30D;
                double y = cast.focus.field_72448_b +
                    0.02D +
                    unit(seed >>> 17) * 0.22D;
                double z = cast.focus.field_72449_c +
                    (unit(seed >>> 33) - 0.5D) * 0.30D;
                spawnWorldParticle(minecraft.field_71441_e, x, y, z);
            }
        }
    }

    /**
     * Patches within 64 blocks are sorted nearest first. Pass 0 gives each one particle until the
     * budget runs out. Passes 1 to 11 go round-robin from patchRotation, and a patch gets a
     * particle in pass p only if its desired count exceeds p, so a count of 12 is met exactly.
     * Example: 10 near patches, budget 96: passes 0 to 8 emit 90, and pass 9 emits 6 starting at
     * index patchRotation mod 10.
     */
    private void emitSurfacePatches(Minecraft minecraft) {
        Entity viewer = minecraft.func_175606_aa();
        if (viewer == null) {
            return;
        }
        Vector3d eye = viewer.func_213303_ch();
        List<PatchEmission> eligible = new ArrayList<>();
        long gameTick = minecraft.field_71441_e.func_82737_E();
        for (CastVisual cast : casts.values()) {
            for (PatchVisual patch : cast.patches.values()) {
                double distanceSq = eye.func_72436_e(patch.position);
                int desired = desiredPatchCount(distanceSq, gameTick);
                if (desired > 0) {
                    eligible.add(
                        new PatchEmission(cast.castId, patch, distanceSq, desired)
                    );
                }
            }
        }
        if (eligible.isEmpty()) {
            return;
        }
        Collections.sort(
            eligible,
            Comparator.comparingDouble(emission -> ((PatchEmission) emission).getDistanceSq())
        );
        int budget = patchBudget(minecraft.field_71474_y.field_74362_aa);
        int emitted = 0;
        for (PatchEmission emission : eligible) {
            if (emitted >= budget) {
                break;
            }
            spawnPatchParticle(minecraft.field_71441_e, emission, gameTick, 0);
            emitted++;
        }
        for (int pass = 1; pass < 12 && emitted < budget; pass++) {
            int start = Math.floorMod(patchRotation, eligible.size());
            for (int offset = 0; offset < eligible.size() && emitted < budget; offset++) {
                PatchEmission emission = eligible.get((start + offset) % eligible.size());
                if (emission.desiredCount <= pass) {
                    continue;
                }
                spawnPatchParticle(minecraft.field_71441_e, emission, gameTick, pass);
                emitted++;
            }
        }
    }

    /**
     * Scales the 8-particle base by the larger of width/0.6 and height/1.8, clamped to 1 to 2.
     * Example: width 1.2 and height 1.8 give scale 2, so 16; width 0.6 and height 0.9 give 1, so
     * 8.
     */
    private static int bodyParticleCount(LivingEntity entity) {
        double widthScale = entity.func_213311_cf() / 0.6D;
        double heightScale = entity.func_213302_cg() / 1.8D;
        double scale = Math.max(1.0D, Math.min(2.0D, Math.max(widthScale, heightScale)));
        return Math.max(8, Math.min(16, (int) Math.round(8.0D * scale)));
    }

    /**
     * Invalid distances, distances past 64 blocks, a null setting or a non-positive base give 0.
     * Between 48 and 64 blocks one particle appears every 2, 4 or 8 ticks depending on the
     * setting. Closer in, the base is scaled and rounded up, never below 1. Example: base 6 at 20
     * blocks (400 ≤ 1024) on DECREASED gives 6 × 0.5 × 0.5 = 1.5, so 2.
     */
    static int scaledCount(
        int baseCount,
        double distanceSq,
        ParticleStatus particleStatus,
        long gameTick
    ) {
        if (
            baseCount <= 0 ||
            distanceSq < 0.0D ||
            Double.isNaN(distanceSq) ||
            Double.isInfinite(distanceSq) ||
            distanceSq > MAX_DISTANCE_SQ ||
            particleStatus == null
        ) {
            return 0;
        }
        if (distanceSq > QUARTER_DISTANCE_SQ) {
            int interval = particleStatus == ParticleStatus.MINIMAL
                ? 8
                : particleStatus == ParticleStatus.DECREASED ? 4 : 2;
            return gameTick % interval == 0L ? 1 : 0;
        }
        double distanceMultiplier =
            distanceSq <= FULL_DISTANCE_SQ ? 1.0D :
            distanceSq <= HALF_DISTANCE_SQ ? 0.5D : 0.25D;
        double particleMultiplier =
            particleStatus == ParticleStatus.MINIMAL ? 0.25D :
            particleStatus == ParticleStatus.DECREASED ? 0.5D : 1.0D;
        return Math.max(1, (int) Math.ceil(
            baseCount * distanceMultiplier * particleMultiplier
        ));
    }

    private static int patchBudget(ParticleStatus particleStatus) {
        if (particleStatus == ParticleStatus.MINIMAL) {
            return 24;
        }
        if (particleStatus == ParticleStatus.DECREASED) {
            return 48;
        }
        return PATCH_PARTICLE_BUDGET;
    }

    /**
     * The desired particles per patch for the pass loop: 12, 6 or 4 by tier. Between 48 and 64
     * blocks it is 2 on even ticks and 0 on odd ones, which leaves the patch out of that tick
     * entirely.
     */
    private static int desiredPatchCount(double distanceSq, long gameTick) {
        if (
            distanceSq < 0.0D ||
            Double.isNaN(distanceSq) ||
            Double.isInfinite(distanceSq) ||
            distanceSq > MAX_DISTANCE_SQ
        ) {
            return 0;
        }
        if (distanceSq <= FULL_DISTANCE_SQ) {
            return 12;
        }
        if (distanceSq <= HALF_DISTANCE_SQ) {
            return 6;
        }
        if (distanceSq <= QUARTER_DISTANCE_SQ) {
            return 4;
        }
        return gameTick % 2L == 0L ? 2 : 0;
    }

    /**
     * Picks a point inside the entity's bounding box, inset 5% of width on x and z, 0.06 above the
     * bottom and 8% of height below the top. Bursts push x and z by up to half of a 0.10 to 0.22
     * spread each way.
     */
    private static void spawnBodyParticle(
        LivingEntity living,
        long gameTick,
        int index,
        boolean burst
    ) {
        AxisAlignedBB bounds = living.func_174813_aQ();
        long seed = mix(
            living.func_145782_y() * 341873128712L ^
            gameTick * 132897987541L ^
            index * 42317861L ^
            (burst ? 25214903917L : 0L)
        );
        double x = lerp(
            bounds.field_72340_a + living.func_213311_cf() * 0.05D,
            bounds.field_72336_d - living.func_213311_cf() * 0.05D,
            unit(seed)
        );
        double y = lerp(
            bounds.field_72338_b + 0.06D,
            bounds.field_72337_e - living.func_213302_cg() * 0.08D,
            unit(seed >>> 19)
        );
        double z = lerp(
            bounds.field_72339_c + living.func_213311_cf() * 0.05D,
            bounds.field_72334_f - living.func_213311_cf() * 0.05D,
            unit(seed >>> 38)
        );
        if (burst) {
            double outward = 0.10D + unit(seed >>> 9) * 0.12D;
            x += (unit(seed >>> 27) - 0.5D) * outward;
            z += (unit(seed >>> 45) - 0.5D) * outward;
        }
        InfernoSwordFlameParticle.spawnAttached(living, false, x, y, z);
    }

    /**
     * Including the pass in the seed gives each extra particle of a patch its own point within the
     * same tick.
     */
    private static void spawnPatchParticle(
        ClientWorld world,
        PatchEmission emission,
        long gameTick,
        int pass
    ) {
        PatchVisual patch = emission.patch;
        long seed = mix(
            patch.seed ^
            (emission.castId * 341873128712L) ^
            gameTick * 132897987541L ^
            pass * 42317861L
        );
        Vector3d point = surfacePoint(patch.position, patch.face, seed);
        spawnWorldParticle(world, point.field_72450_a, point.field_72448_b, point.field_72449_c);
    }

    /**
     * Lifts the point 0.025 off the block along the face direction and spreads it ±0.42 over the
     * two axes lying in the face plane. Example: a face on the Y axis varies x and z.
     */
    private static Vector3d surfacePoint(Vector3d center, Direction face, long seed) {
        double first = (unit(seed) - 0.5D) * 0.84D;
        double second = (unit(seed >>> 23) - 0.5D) * 0.84D;
        double x = center.field_72450_a + face.func_82601_c() * 0.025D;
        double y = center.field_72448_b + face.func_96559_d() * 0.025D;
        double z = center.field_72449_c + face.func_82599_e() * 0.025D;
        if (face.func_176740_k() == Direction.Axis.X) {
            y += first;
            z += second;
        } else if (face.func_176740_k() == Direction.Axis.Y) {
            x += first;
            z += second;
        } else {
            x += first;
            y += second;
        }
        return new Vector3d(x, y, z);
    }

    /**
     * Drops the particle when the world passed in is no longer the client's current world or the
     * particle target is null. Particles start with zero velocity.
     */
    private static void spawnWorldParticle(
        ClientWorld world,
        double x,
        double y,
        double z
    ) {
        Minecraft minecraft = Minecraft.func_71410_x();
        if (
            world == null ||
            minecraft == null ||
            minecraft.field_71441_e != world ||
            minecraft.field_71452_i == null
        ) {
            return;
        }
        minecraft.field_71452_i.func_199280_a(
            InfernoSwordFlameParticle.particle,
            x,
            y,
            z,
            0.0D,
            0.0D,
            0.0D
        );
    }

    /**
     * A cast with neither a focus nor patches has nothing left to draw.
     */
    private void removeIfEmpty(CastVisual cast) {
        if (cast.focus == null && cast.patches.isEmpty()) {
            casts.remove(cast.castId);
        }
    }

    /**
     * Nulling the world and player makes the next tick or packet adopt the current pair again.
     */
    private void clearAllInternal() {
        casts.clear();
        burningEntities.clear();
        pendingIgnitionBursts.clear();
        activeWorld = null;
        activePlayer = null;
        patchRotation = 0;
    }

    /**
     * amount comes from unit, so results stay between the two bounds.
     */
    private static double lerp(double first, double second, double amount) {
        return first + (second - first) * amount;
    }

    // 64-bit hash finalizer used to derive deterministic per-particle offsets.
    private static long mix(long value) {
        value ^= value >>> 33;
        value *= -49064778989728563L;
        value ^= value >>> 33;
        value *= -4265267296055464877L;
        return value ^ value >>> 33;
    }

    // Maps the low 16 bits of a hash to the range [0, 1].
    private static double unit(long value) {
        return (value & 0xffffL) / 65535.0D;
    }

    /**
     * One per cast id. It stays in the map while it has a focus or at least one patch.
     */
    private static final class CastVisual {
        private final int castId;
        private final int ownerId;
        private final Map<Integer, PatchVisual> patches = new LinkedHashMap<>();
        private Vector3d focus;
        private int ticksSinceFocus;

        private CastVisual(int castId, int ownerId) {
            this.castId = castId;
            this.ownerId = ownerId;
        }
    }

    /**
     * Local copy of a network patch whose remainingTicks counts down in tickCastState.
     */
    private static final class PatchVisual {
        private final int patchId;
        private final Vector3d position;
        private final Direction face;
        private final long seed;
        private int remainingTicks;

        private PatchVisual(ItachiAmaterasuVisualNetwork.SurfacePatchVisual patch) {
            this.patchId = patch.getPatchId();
            this.position = patch.getPosition();
            this.face = patch.getFace();
            this.remainingTicks = patch.getRemainingTicks();
            this.seed = patch.getSeed();
        }
    }

    /**
     * Pairs a patch with its cast id (used in the particle seed), its distance this tick and its
     * desired count; rebuilt every tick.
     */
    private static final class PatchEmission {
        private final int castId;
        private final PatchVisual patch;
        private final double distanceSq;
        private final int desiredCount;

        private PatchEmission(
            int castId,
            PatchVisual patch,
            double distanceSq,
            int desiredCount
        ) {
            this.castId = castId;
            this.patch = patch;
            this.distanceSq = distanceSq;
            this.desiredCount = desiredCount;
        }

        private double getDistanceSq() {
            return distanceSq;
        }
    }
}
