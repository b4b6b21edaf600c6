/*
 * Turns server packets and status changes into client-side Amaterasu flame particles. Focus and
 * patch packets are stored per cast id in a map, and the status hook queues one-time ignition
 * bursts. At the end of each client tick, expired state is aged out first. Particles are then
 * emitted on living entities that carry the burn status, then around cast focus points, then over
 * surface patches, which share a fixed budget. Counts are scaled by distance from the viewer and
 * by the particle setting. All state is dropped when the world or player instance changes, on
 * logout and on respawn, and register() must run once before any ticks arrive.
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

import net.mcreator.iceeramen.client.render.mode.PlayerSusanooVisualState;
import net.mcreator.iceeramen.particle.AmaterasuParticleEmitter;
import net.mcreator.iceeramen.systems.jutsu.ItachiAmaterasuVisualNetwork;
import net.mcreator.iceeramen.systems.progression.StatusController;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.player.AbstractClientPlayerEntity;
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
     * Total patch particles allowed per tick at the full particle setting; patchBudget lowers it
     * to 72 for DECREASED and 36 for MINIMAL.
     */
    static final int PATCH_PARTICLE_BUDGET = 144;
    /**
     * Per-patch cap for one tick, the count a patch within 16 blocks asks for, and the limit on
     * emission passes in emitSurfacePatches.
     */
    static final int MAX_PATCH_PARTICLES_PER_TICK = 18;
    static final float AMATERASU_PARTICLE_SCALE = 1.5F;
    static final int FOCUS_PARTICLES_PER_TICK = 9;
    static final int IGNITION_BURST_PARTICLES = 18;
    /**
     * A focus survives this many ticks without a refresh packet: tickCastState pre-increments, so
     * ticks 1 to 8 keep it and the ninth tick clears it before emission.
     */
    private static final int FOCUS_WATCHDOG_TICKS = 8;
    /**
     * Squared thresholds, compared against squared distances, for 16, 32, 48 and 64 blocks.
     */
    private static final double FULL_DISTANCE_SQ = 256.0D;
    private static final double HALF_DISTANCE_SQ = 1024.0D;
    private static final double QUARTER_DISTANCE_SQ = 2304.0D;
    private static final double MAX_DISTANCE_SQ = 4096.0D;

    private static final ItachiAmaterasuVisualClientState INSTANCE = new ItachiAmaterasuVisualClientState();

    /**
     * Insertion order is kept, so the eligible patch list is built in a repeatable order before it
     * is sorted.
     */
    private final Map<Integer, CastVisual> casts = new LinkedHashMap<>();
    /**
     * Ids of living entities found burning on the last tick; rebuilt from scratch on every
     * emission pass.
     */
    private final Set<Integer> burningEntities = new HashSet<>();
    /**
     * Ids that get one extra burst of particles; consumed on the next emission, and dropped if the
     * entity is out of range or no longer burning.
     */
    private final Set<Integer> pendingIgnitionBursts = new HashSet<>();
    /**
     * World and player the stored state belongs to; when either instance changes, everything
     * stored is discarded.
     */
    private ClientWorld activeWorld;
    private ClientPlayerEntity activePlayer;
    private boolean registered;
    /**
     * Advanced once per tick so that, when the budget cannot cover every patch, a different slice
     * of patches is covered each tick.
     */
    private int patchRotation;

    private ItachiAmaterasuVisualClientState() {
    }

    /**
     * Guarded so that repeated calls do not subscribe the instance to the event bus twice.
     */
    public static void register() {
        if (!INSTANCE.registered) {
            MinecraftForge.EVENT_BUS.register(INSTANCE);
            INSTANCE.registered = true;
        }
    }

    /**
     * Null packets are ignored here, so the internal handlers never null-check their argument.
     */
    public static void acceptFocus(ItachiAmaterasuVisualNetwork.FocusS2CPacket packet) {
        if (packet != null)
            INSTANCE.acceptFocusInternal(packet);
    }

    public static void acceptPatch(ItachiAmaterasuVisualNetwork.PatchS2CPacket packet) {
        if (packet != null)
            INSTANCE.acceptPatchInternal(packet);
    }

    public static void acceptClear(ItachiAmaterasuVisualNetwork.ClearS2CPacket packet) {
        if (packet != null)
            INSTANCE.acceptClearInternal(packet);
    }

    public static void clearAll() {
        INSTANCE.clearAllInternal();
    }

    /**
     * Only the burn status matters here. Deactivation cancels a pending burst, while activation
     * queues a burst only when the amplifier is positive.
     */
    public static void onStatusVisual(int entityId, String statusId, boolean active, int amplifier) {
        if (!"itachi_amaterasu_burn".equals(statusId)) {
            return;
        }
        Integer key = Integer.valueOf(entityId);
        if (!active) {
            INSTANCE.pendingIgnitionBursts.remove(key);
            INSTANCE.burningEntities.remove(key);
        } else if (amplifier > 0) {
            INSTANCE.pendingIgnitionBursts.add(key);
        }
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // The tick event fires in two phases; handling only END makes the work run once per tick.
        if (event.phase != TickEvent.Phase.END)
            return;
        Minecraft minecraft = Minecraft.func_71410_x();
        // With no world or player loaded, state is wiped so nothing carries into the next session.
        if (minecraft == null || minecraft.field_71441_e == null || minecraft.field_71439_g == null) {
            clearAllInternal();
            return;
        }
        if (this.activeWorld != minecraft.field_71441_e || this.activePlayer != minecraft.field_71439_g) {
            clearAllInternal();
            this.activeWorld = minecraft.field_71441_e;
            this.activePlayer = minecraft.field_71439_g;
        }
        // Aging runs before emitting, so a focus or patch that expires this tick spawns nothing;
        // the rotation is advanced only after the patches have used it.
        tickCastState();
        emitBurningEntities(minecraft);
        emitFocuses(minecraft);
        emitSurfacePatches(minecraft);
        this.patchRotation++;
    }

    @SubscribeEvent
    public void onClientLogout(ClientPlayerNetworkEvent.LoggedOutEvent event) {
        clearAllInternal();
    }

    @SubscribeEvent
    public void onClientRespawn(ClientPlayerNetworkEvent.RespawnEvent event) {
        clearAllInternal();
    }

    private void acceptFocusInternal(ItachiAmaterasuVisualNetwork.FocusS2CPacket packet) {
        Minecraft minecraft = Minecraft.func_71410_x();
        // adoptContext may wipe all casts if the world changed, before the new focus is stored.
        if (!adoptContext(minecraft))
            return;
        CastVisual cast = stateFor(packet.getCastId(), packet.getOwnerId());
        if (!packet.isActive()) {
            cast.focus = null;
            // Pushing the counter past the watchdog keeps the focus counted as expired even if it
            // is set again later without a reset.
            cast.ticksSinceFocus = FOCUS_WATCHDOG_TICKS + 1;
            removeIfEmpty(cast);
            return;
        }
        cast.focus = packet.getPosition();
        cast.ticksSinceFocus = 0;
    }

    private void acceptPatchInternal(ItachiAmaterasuVisualNetwork.PatchS2CPacket packet) {
        Minecraft minecraft = Minecraft.func_71410_x();
        if (!adoptContext(minecraft))
            return;
        CastVisual cast = stateFor(packet.getCastId(), packet.getOwnerId());
        // A snapshot replaces the whole patch set, while a delta merges into it. A patch id
        // already present is overwritten, which also resets its remaining ticks.
        if (packet.isSnapshot()) {
            cast.patches.clear();
        }
        for (ItachiAmaterasuVisualNetwork.SurfacePatchVisual patch : packet.getPatches()) {
            cast.patches.put(Integer.valueOf(patch.getPatchId()), new PatchVisual(patch));
        }
        // An empty snapshot leaves a cast with no focus and no patches, which drops it here.
        removeIfEmpty(cast);
    }

    private void acceptClearInternal(ItachiAmaterasuVisualNetwork.ClearS2CPacket packet) {
        CastVisual cast = this.casts.get(Integer.valueOf(packet.getCastId()));
        // Clears only when the owner matches, so a clear aimed at a cast id now held by another
        // owner leaves that entry alone.
        if (cast == null || cast.ownerId != packet.getOwnerId())
            return;
        this.casts.remove(Integer.valueOf(packet.getCastId()));
    }

    private boolean adoptContext(Minecraft minecraft) {
        if (minecraft == null || minecraft.field_71441_e == null || minecraft.field_71439_g == null)
            return false;
        if (this.activeWorld != minecraft.field_71441_e || this.activePlayer != minecraft.field_71439_g) {
            clearAllInternal();
            this.activeWorld = minecraft.field_71441_e;
            this.activePlayer = minecraft.field_71439_g;
        }
        return true;
    }

    private CastVisual stateFor(int castId, int ownerId) {
        CastVisual cast = this.casts.get(Integer.valueOf(castId));
        // A cast id arriving with a different owner replaces the old entry, discarding its focus
        // and patches.
        if (cast == null || cast.ownerId != ownerId) {
            cast = new CastVisual(castId, ownerId);
            this.casts.put(Integer.valueOf(castId), cast);
        }
        return cast;
    }

    private void tickCastState() {
        Iterator<CastVisual> castsIterator = this.casts.values().iterator();
        while (castsIterator.hasNext()) {
            CastVisual cast = castsIterator.next();
            if (cast.focus != null && ++cast.ticksSinceFocus > FOCUS_WATCHDOG_TICKS) {
                cast.focus = null;
            }
            Iterator<PatchVisual> patchesIterator = cast.patches.values().iterator();
            while (patchesIterator.hasNext()) {
                PatchVisual patch = patchesIterator.next();
                // A patch received with 1 or fewer remaining ticks is removed on the very next
                // tick, before it is drawn.
                if (--patch.remainingTicks <= 0)
                    patchesIterator.remove();
            }
            if (cast.focus == null && cast.patches.isEmpty())
                castsIterator.remove();
        }
    }

    private void emitBurningEntities(Minecraft minecraft) {
        Set<Integer> activeNow = new HashSet<>();
        Entity viewer = minecraft.func_175606_aa();
        // Without a viewer nothing can be distance-tested, so burning marks are dropped for this
        // tick.
        if (viewer == null) {
            this.burningEntities.clear();
            return;
        }
        ParticleStatus particleStatus = minecraft.field_71474_y.field_74362_aa;
        long gameTick = minecraft.field_71441_e.func_82737_E();
        for (Entity candidate : minecraft.field_71441_e.func_217416_b()) {
            if (!(candidate instanceof LivingEntity))
                continue;
            LivingEntity living = (LivingEntity) candidate;
            if (!living.func_70089_S() || !StatusController.isActive(living, "itachi_amaterasu_burn"))
                continue;
            activeNow.add(Integer.valueOf(living.func_145782_y()));
            double distanceSq = viewer.func_70068_e(living);
            // Beyond 64 blocks nothing is spawned, and a pending burst is discarded rather than
            // saved for when the entity comes closer.
            if (distanceSq > MAX_DISTANCE_SQ) {
                this.pendingIgnitionBursts.remove(Integer.valueOf(living.func_145782_y()));
                continue;
            }
            int baseCount = bodyParticleCount(living);
            // Example: a 0.6 by 1.8 body gives a base of 12; at squared distance 500 with the ALL
            // setting, scaledCount gives ceil(12 × 0.5) = 6 particles.
            int count = scaledCount(baseCount, distanceSq, particleStatus, gameTick);
            for (int index = 0; index < count; index++) {
                spawnBodyParticle(living, gameTick, index, false);
            }
            if (this.pendingIgnitionBursts.remove(Integer.valueOf(living.func_145782_y()))) {
                int burstCount = scaledCount(IGNITION_BURST_PARTICLES, distanceSq, particleStatus, gameTick);
                for (int index = 0; index < burstCount; index++) {
                    // Offsetting the index by 97, together with the burst flag in the seed, keeps
                    // burst positions apart from that tick's body particles.
                    spawnBodyParticle(living, gameTick, index + 97, true);
                }
            }
        }
        this.burningEntities.clear();
        this.burningEntities.addAll(activeNow);
        // Pending bursts for entities that were not burning this tick are dropped, so a late
        // status change cannot fire one.
        this.pendingIgnitionBursts.retainAll(activeNow);
    }

    private void emitFocuses(Minecraft minecraft) {
        Entity viewer = minecraft.func_175606_aa();
        if (viewer == null)
            return;
        ParticleStatus particleStatus = minecraft.field_71474_y.field_74362_aa;
        long gameTick = minecraft.field_71441_e.func_82737_E();
        for (CastVisual cast : this.casts.values()) {
            if (cast.focus == null)
                continue;
            // Focus particles spread over a region three times wider while the owner's Susanoo
            // visual is up.
            double visualScale = activeSusanooScale(minecraft, cast.ownerId);
            double distanceSq = viewer.func_213303_ch().func_72436_e(cast.focus);
            int count = scaledCount(FOCUS_PARTICLES_PER_TICK, distanceSq, particleStatus, gameTick);
            for (int index = 0; index < count; index++) {
                // The seed depends only on cast id, tick and index, so identical inputs always
                // produce identical positions.
                long seed = mix(((long) cast.castId << 32) ^ gameTick * 341873128712L ^ index * 132897987541L);
                double x = cast.focus.field_72450_a + (unit(seed) - 0.5D) * 0.30D * visualScale;
                // x and z land within ±0.15 × scale of the focus, and y lands 0.02 to 0.02 + 0.22
                // × scale above it.
                double y = cast.focus.field_72448_b + 0.02D + unit(seed >>> 17) * 0.22D * visualScale;
                double z = cast.focus.field_72449_c + (unit(seed >>> 33) - 0.5D) * 0.30D * visualScale;
                spawnWorldParticle(minecraft.field_71441_e, x, y, z, visualScale);
            }
        }
    }

    private void emitSurfacePatches(Minecraft minecraft) {
        Entity viewer = minecraft.func_175606_aa();
        if (viewer == null)
            return;
        Vector3d viewPosition = viewer.func_213303_ch();
        List<PatchEmission> eligible = new ArrayList<>();
        long gameTick = minecraft.field_71441_e.func_82737_E();
        for (CastVisual cast : this.casts.values()) {
            double visualScale = activeSusanooScale(minecraft, cast.ownerId);
            for (PatchVisual patch : cast.patches.values()) {
                double distanceSq = viewPosition.func_72436_e(patch.position);
                int desired = desiredPatchCount(distanceSq, gameTick);
                if (desired > 0)
                    eligible.add(new PatchEmission(cast.castId, patch, distanceSq, desired, visualScale));
            }
        }
        if (eligible.isEmpty())
            return;
        // Sorting by squared distance gives the list a stable order. List.sort keeps ties in map
        // order, so the rotation walks the same sequence from tick to tick.
        Collections.sort(eligible, Comparator.comparingDouble(PatchEmission::getDistanceSq));
        int budget = patchBudget(minecraft.field_71474_y.field_74362_aa);
        int emitted = 0;
        // First pass gives one particle to as many patches as the budget allows, rotating each tick.
        int coverageStart = coverageStartIndex(this.patchRotation, budget, eligible.size());
        // When the budget is smaller than the number of patches, this pass uses the whole budget
        // and the later passes add nothing.
        int coverageCount = Math.min(budget, eligible.size());
        for (int offset = 0; offset < coverageCount; offset++) {
            // Example: budget 144, 200 patches, rotation 1 gives a start of 144, so patches 144 to
            // 199 and then 0 to 87 get a particle.
            PatchEmission emission = eligible.get((coverageStart + offset) % eligible.size());
            spawnPatchParticle(minecraft.field_71441_e, emission, gameTick, 0);
            emitted++;
        }
        // Remaining budget goes to patches that want more than one particle.
        for (int pass = 1; pass < MAX_PATCH_PARTICLES_PER_TICK && emitted < budget; pass++) {
            // Each pass starts one index further on, spreading the leftover budget over different
            // patches.
            int start = Math.floorMod(coverageStart + pass, eligible.size());
            for (int offset = 0; offset < eligible.size() && emitted < budget; offset++) {
                PatchEmission emission = eligible.get((start + offset) % eligible.size());
                // Pass p serves only patches asking for more than p particles, so a patch within
                // 16 blocks can reach 18 and one within 32 blocks can reach 9.
                if (emission.desiredCount <= pass)
                    continue;
                spawnPatchParticle(minecraft.field_71441_e, emission, gameTick, pass);
                emitted++;
            }
        }
    }

    /**
     * Computes rotation × budget modulo the patch count. Long arithmetic avoids int overflow on a
     * long-running rotation, and floorMod keeps the result non-negative. Example: rotation 3,
     * budget 36, 50 patches gives 108 mod 50 = 8.
     */
    static int coverageStartIndex(int rotation, int budget, int eligibleCount) {
        if (budget <= 0 || eligibleCount <= 0)
            return 0;
        return (int)Math.floorMod((long)rotation * (long)budget, (long)eligibleCount);
    }

    /**
     * Compares width to 0.6 and height to 1.8, clamps the larger ratio to 1..2, then rounds 12 ×
     * scale, giving 12 to 24. Example: a 1.4 by 1.4 box gives a ratio of 2.33, clamped to 2, so 24
     * particles.
     */
    private static int bodyParticleCount(LivingEntity entity) {
        double widthScale = entity.func_213311_cf() / 0.6D;
        double heightScale = entity.func_213302_cg() / 1.8D;
        double scale = Math.max(1.0D, Math.min(2.0D, Math.max(widthScale, heightScale)));
        return Math.max(12, Math.min(24, (int)Math.round(12.0D * scale)));
    }

    /**
     * Returns 0 for non-positive counts, invalid distances, distances beyond 64 blocks or a null
     * setting. Between 48 and 64 blocks it gives one particle every 2, 4 or 8 ticks, depending on
     * the setting. Otherwise it multiplies by the distance and setting factors, rounds up and
     * returns at least 1. Example: base 9 at squared distance 2000 with DECREASED gives ceil(9 ×
     * 0.25 × 0.5) = 2.
     */
    static int scaledCount(int baseCount, double distanceSq, ParticleStatus particleStatus, long gameTick) {
        if (baseCount <= 0 || distanceSq < 0.0D || Double.isNaN(distanceSq) || Double.isInfinite(distanceSq)
                || distanceSq > MAX_DISTANCE_SQ || particleStatus == null) {
            return 0;
        }
        if (distanceSq > QUARTER_DISTANCE_SQ) {
            int interval = particleStatus == ParticleStatus.MINIMAL ? 8 :
                    (particleStatus == ParticleStatus.DECREASED ? 4 : 2);
            return gameTick % interval == 0L ? 1 : 0;
        }
        double distanceMultiplier = distanceSq <= FULL_DISTANCE_SQ ? 1.0D :
                (distanceSq <= HALF_DISTANCE_SQ ? 0.50D : 0.25D);
        double particleMultiplier = particleStatus == ParticleStatus.MINIMAL ? 0.25D :
                (particleStatus == ParticleStatus.DECREASED ? 0.50D : 1.0D);
        return Math.max(1, (int)Math.ceil(baseCount * distanceMultiplier * particleMultiplier));
    }

    private static int patchBudget(ParticleStatus particleStatus) {
        if (particleStatus == ParticleStatus.MINIMAL)
            return 36;
        if (particleStatus == ParticleStatus.DECREASED)
            return 72;
        return PATCH_PARTICLE_BUDGET;
    }

    /**
     * Tiered wish per patch: 18 within 16 blocks, 9 within 32, 6 within 48, then 3 on even ticks
     * and none on odd ticks out to 64 blocks.
     */
    private static int desiredPatchCount(double distanceSq, long gameTick) {
        if (distanceSq < 0.0D || Double.isNaN(distanceSq) || Double.isInfinite(distanceSq) || distanceSq > MAX_DISTANCE_SQ)
            return 0;
        if (distanceSq <= FULL_DISTANCE_SQ)
            return MAX_PATCH_PARTICLES_PER_TICK;
        if (distanceSq <= HALF_DISTANCE_SQ)
            return 9;
        if (distanceSq <= QUARTER_DISTANCE_SQ)
            return 6;
        return gameTick % 2L == 0L ? 3 : 0;
    }

    /**
     * Picks a point inside the bounding box, inset by 5% of the width on x and z. The height runs
     * from 0.06 above the bottom to 8% of the height below the top.
     */
    private static void spawnBodyParticle(LivingEntity living, long gameTick, int index, boolean burst) {
        AxisAlignedBB bounds = living.func_174813_aQ();
        long seed = mix(((long) living.func_145782_y() * 341873128712L)
                ^ (gameTick * 132897987541L)
                ^ (index * 42317861L)
                ^ (burst ? 0x5DEECE66DL : 0L));
        double x = lerp(bounds.field_72340_a + living.func_213311_cf() * 0.05D,
                bounds.field_72336_d - living.func_213311_cf() * 0.05D,
                unit(seed));
        double y = lerp(bounds.field_72338_b + 0.06D,
                bounds.field_72337_e - living.func_213302_cg() * 0.08D,
                unit(seed >>> 19));
        double z = lerp(bounds.field_72339_c + living.func_213311_cf() * 0.05D,
                bounds.field_72334_f - living.func_213311_cf() * 0.05D,
                unit(seed >>> 38));
        if (burst) {
            // A burst particle is pushed sideways by up to ±0.05 to ±0.11 on x and z, so bursts
            // spill past the body outline.
            double outward = 0.10D + unit(seed >>> 9) * 0.12D;
            x += (unit(seed >>> 27) - 0.5D) * outward;
            z += (unit(seed >>> 45) - 0.5D) * outward;
        }
        AmaterasuParticleEmitter.spawn(living.field_70170_p, living, x, y, z,
                Vector3d.field_186680_a, AMATERASU_PARTICLE_SCALE);
    }

    private static void spawnPatchParticle(ClientWorld world, PatchEmission emission, long gameTick, int pass) {
        PatchVisual patch = emission.patch;
        // Mixing in the pass number gives a patch a different point in every pass within one tick.
        long seed = mix(patch.seed
                ^ ((long) emission.castId * 341873128712L)
                ^ (gameTick * 132897987541L)
                ^ (pass * 42317861L));
        Vector3d point = surfacePoint(patch.position, patch.face, seed, emission.visualScale);
        spawnWorldParticle(world, point.field_72450_a, point.field_72448_b, point.field_72449_c, emission.visualScale);
    }

    /**
     * Moves the center 0.025 along the face normal so particles sit just off the surface. The
     * point is then spread ±0.42 × scale across the face's plane, with scale clamped to 1..3, so a
     * normal patch spans 0.84 blocks.
     */
    private static Vector3d surfacePoint(Vector3d center, Direction face, long seed, double visualScale) {
        double scale = Math.max(1.0D, Math.min(3.0D, visualScale));
        double first = (unit(seed) - 0.5D) * 0.84D * scale;
        double second = (unit(seed >>> 23) - 0.5D) * 0.84D * scale;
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
     * The particle size is 1.5 times the clamped visual scale, so 1.5 normally and 4.5 at most.
     */
    private static void spawnWorldParticle(ClientWorld world, double x, double y, double z, double visualScale) {
        AmaterasuParticleEmitter.spawn(world, x, y, z, Vector3d.field_186680_a,
                AMATERASU_PARTICLE_SCALE * (float)Math.max(1.0D, Math.min(3.0D, visualScale)));
    }

    /**
     * Returns 3 only when the owner id resolves to a client player whose Susanoo snapshot exists
     * and is not dismissing; every other case returns 1.
     */
    private static double activeSusanooScale(Minecraft minecraft, int ownerId) {
        Entity owner = minecraft == null || minecraft.field_71441_e == null ? null : minecraft.field_71441_e.func_73045_a(ownerId);
        if (!(owner instanceof AbstractClientPlayerEntity))
            return 1.0D;
        PlayerSusanooVisualState.Snapshot snapshot =
                PlayerSusanooVisualState.get((AbstractClientPlayerEntity) owner);
        return snapshot != null && !snapshot.isDismissing() ? 3.0D : 1.0D;
    }

    private void removeIfEmpty(CastVisual cast) {
        if (cast.focus == null && cast.patches.isEmpty())
            this.casts.remove(Integer.valueOf(cast.castId));
    }

    /**
     * The rotation also restarts, so coverage begins again from the first sorted patch.
     */
    private void clearAllInternal() {
        this.casts.clear();
        this.burningEntities.clear();
        this.pendingIgnitionBursts.clear();
        this.activeWorld = null;
        this.activePlayer = null;
        this.patchRotation = 0;
    }

    /**
     * An amount of 0 returns first and 1 returns second; the callers pass values from unit, which
     * fall in 0..1.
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
        return value ^ (value >>> 33);
    }

    /**
     * Maps the low 16 bits onto 0.0..1.0 inclusive. Callers shift the seed by different amounts so
     * that each axis reads different bits.
     */
    private static double unit(long value) {
        return (value & 0xFFFFL) / 65535.0D;
    }

    /**
     * State for one cast id: an optional focus point plus its surface patches. The entry is
     * removed once both are gone.
     */
    private static final class CastVisual {
        private final int castId;
        private final int ownerId;
        private final Map<Integer, PatchVisual> patches = new LinkedHashMap<>();
        private Vector3d focus;
        /**
         * Reset to 0 by each active focus packet and counted up by tickCastState.
         */
        private int ticksSinceFocus;

        private CastVisual(int castId, int ownerId) {
            this.castId = castId;
            this.ownerId = ownerId;
        }
    }

    /**
     * Copied from a packet entry; only remainingTicks changes afterwards, counting down once per
     * tick.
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
     * One tick's emission plan for a patch, holding its precomputed distance, wanted count and
     * scale; rebuilt every tick.
     */
    private static final class PatchEmission {
        private final int castId;
        private final PatchVisual patch;
        private final double distanceSq;
        private final int desiredCount;
        private final double visualScale;

        private PatchEmission(int castId, PatchVisual patch, double distanceSq, int desiredCount, double visualScale) {
            this.castId = castId;
            this.patch = patch;
            this.distanceSq = distanceSq;
            this.desiredCount = desiredCount;
            this.visualScale = visualScale;
        }

        private double getDistanceSq() {
            return this.distanceSq;
        }
    }
}
