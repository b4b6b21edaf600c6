/*
 * Plays a brief chakra-smoke burst around a Susano'o when it drops to a lower stage. begin records
 * one Outburst per entity id in a shared, access-ordered map and captures the source pose from the
 * player, or from a pilot proxy at stage 4 and above. Each client tick, tick drops stale or
 * mismatched entries, retries a missing pose for a short grace window, and splits a per-tick spawn
 * cap across the live outbursts, starting from a rotating index. emit samples points on a flat
 * ring or an ellipsoid shell in the source's local frame and maps them to world space through the
 * pose. It then spawns smoke particles through a visual budget, passing per-particle settings
 * through static setters that spawn resets afterwards.
 */
package net.mcreator.iceeramen.client.render.mode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.mcreator.iceeramen.entity.SusanooPilotEntity;
import net.mcreator.iceeramen.particle.ChakraChargeSmokeParticle;
import net.mcreator.iceeramen.systems.jutsu.JutsuVisualBudget;
import net.mcreator.iceeramen.systems.jutsu.PerfectSusanooFlightRenderTransform;
import net.mcreator.iceeramen.systems.progression.SusanooColorValue;
import net.mcreator.iceeramen.systems.progression.SusanooPilotedRigProfile;
import net.mcreator.iceeramen.systems.progression.SusanooPilotedRigProfiles;
import net.mcreator.iceeramen.systems.progression.SusanooType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.player.AbstractClientPlayerEntity;
import net.minecraft.client.settings.ParticleStatus;
import net.minecraft.client.world.ClientWorld;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.particles.BasicParticleType;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Client-only emitter for the chakra outburst played when Susano'o steps down to a lower stage.
 */
@OnlyIn(Dist.CLIENT)
final class SusanooStageDownOutburstClientEmitter {
    /**
     * Emission runs for five ticks counted from emissionStartTick. tick removes an entry once
     * elapsed reaches 5, and intensityAt is already zero from 5 onwards.
     */
    static final int EMISSION_TICKS = 5;
    /**
     * A pose lookup that fails is retried while now - startTick is at most 2. One tick later the
     * entry is dropped.
     */
    static final int SOURCE_PROXY_GRACE_TICKS = 2;
    /**
     * Upper bound on stored outbursts. trim evicts the least recently accessed entries beyond it.
     */
    static final int MAX_OUTBURSTS = 128;
    /**
     * One budget shared by all outbursts in a tick. It counts attempts, so particles the visual
     * budget rejects still use it up.
     */
    static final int MAX_SPAWN_ATTEMPTS_PER_TICK = 192;
    private static final double TWO_PI = 6.283185307179586;
    /**
     * Access order is true, so every get and put moves the entry to the tail and the first entry
     * is the least recently accessed. trim depends on this ordering.
     */
    private static final Map<Integer, Outburst> ACTIVE = new LinkedHashMap<>(16, 0.75F, true);

    private SusanooStageDownOutburstClientEmitter() {}

    /**
     * The destination must be non-negative and strictly below the current stage, and the source
     * must not be dismissing. Otherwise any pending outburst for the entity is cancelled. For
     * example, stage 3 to 3 cancels, while stage 3 to 0 is accepted.
     */
    static void begin(int entityId, PlayerSusanooVisualState.Snapshot source, int destinationStage, ClientWorld world) {
        if (world == null || source == null || source.isDismissing() || destinationStage < 0
                || destinationStage >= source.getStage()) {
            cancel(entityId);
            return;
        }
        // The player may not be loaded yet. The outburst is then stored with a null owner id and a
        // null pose, and tick tries to resolve the pose later.
        Entity loaded = world.func_73045_a(entityId);
        AbstractClientPlayerEntity player =
                loaded instanceof AbstractClientPlayerEntity ? (AbstractClientPlayerEntity) loaded : null;
        SusanooStageDownOutburstLayout.Profile profile =
                SusanooStageDownOutburstLayout.forSource(source.getType(), source.getStage());
        SourcePose pose = resolveSourcePose(player, source.getStage(), source.getType(), profile);
        long startTick = world.func_82737_E();
        Outburst current = ACTIVE.get(entityId);
        // A repeated call in the same tick with the same stages and seed keeps the existing entry,
        // so its sequence counter and pose are not reset. A different start tick replaces it.
        if (current != null
                && current.sourceStage == source.getStage()
                && current.destinationStage == destinationStage
                && current.visualSeed == source.getVisualSeed()
                && current.startTick == startTick) {
            return;
        }
        ACTIVE.put(entityId, new Outburst(
                entityId,
                player == null ? null : player.func_110124_au(),
                source.getStage(),
                destinationStage,
                source.getType(),
                source.getColor(),
                source.getVisualSeed(),
                startTick,
                profile,
                pose));
        // Runs after the insert so the map never stays above MAX_OUTBURSTS.
        trim();
    }

    static void cancel(int entityId) {
        ACTIVE.remove(entityId);
    }

    static void clearAll() {
        ACTIVE.clear();
    }

    /**
     * Reports false while an entry is still waiting for its source pose.
     */
    static boolean isActive(int ownerEntityId) {
        Outburst outburst = ACTIVE.get(ownerEntityId);
        return outburst != null && outburst.sourcePose != null;
    }

    static void tick(ClientWorld world) {
        if (world == null) {
            clearAll();
            return;
        }
        Minecraft minecraft = Minecraft.func_71410_x();
        Entity camera = minecraft == null ? null : minecraft.func_175606_aa();
        // If the world is not the client's current world or there is no camera, this returns
        // without touching entries. Only a null world clears them.
        if (minecraft == null || minecraft.field_71441_e != world || camera == null) {
            return;
        }
        long now = world.func_82737_E();
        List<EmissionTarget> targets = new ArrayList<>();
        Iterator<Map.Entry<Integer, Outburst>> iterator = ACTIVE.entrySet().iterator();
        while (iterator.hasNext()) {
            Outburst outburst = iterator.next().getValue();
            long pendingElapsed = now - outburst.startTick;
            // A start tick later than now keeps the entry but emits nothing.
            if (pendingElapsed < 0L) {
                continue;
            }
            Entity loaded = world.func_73045_a(outburst.entityId);
            if (!(loaded instanceof AbstractClientPlayerEntity) || loaded.field_70128_L || !loaded.func_70089_S()) {
                iterator.remove();
                continue;
            }
            AbstractClientPlayerEntity player = (AbstractClientPlayerEntity) loaded;
            // The entity id now belongs to a different player, so the entry is dropped. The check
            // is skipped when no owner id was recorded at begin.
            if (outburst.ownerUuid != null && !outburst.ownerUuid.equals(player.func_110124_au())) {
                iterator.remove();
                continue;
            }
            PlayerSusanooVisualState.Snapshot current = PlayerSusanooVisualState.get(player);
            // The visual state must already show the expected post-step-down state; otherwise the
            // burst no longer applies.
            if (!matchesDestination(current, outburst)) {
                iterator.remove();
                continue;
            }
            // A late pose restarts the five-tick emission window at the tick it is found. For
            // example, begin at 100 without a pose and a pose found at 102 gives emissions at 102
            // to 106. If no pose exists by 103, the entry is removed.
            if (outburst.sourcePose == null) {
                outburst.sourcePose =
                        resolveSourcePose(player, outburst.sourceStage, outburst.type, outburst.profile);
                if (outburst.sourcePose == null) {
                    if (pendingElapsed > SOURCE_PROXY_GRACE_TICKS) {
                        iterator.remove();
                    }
                    continue;
                }
                outburst.emissionStartTick = now;
            }
            // When the pose was known at begin, emissionStartTick equals startTick, so elapsed
            // matches pendingElapsed.
            long elapsed = now - outburst.emissionStartTick;
            if (elapsed >= EMISSION_TICKS) {
                iterator.remove();
            } else {
                targets.add(new EmissionTarget(player, outburst, elapsed));
            }
        }
        int size = targets.size();
        // The starting index rotates with the world time, so no outburst is always served first.
        // With 3 targets at tick 10, the order is 1, 2, 0.
        int start = size == 0 ? 0 : Math.floorMod(now, size);
        int remaining = MAX_SPAWN_ATTEMPTS_PER_TICK;
        for (int offset = 0; offset < size && remaining > 0; offset++) {
            EmissionTarget target = targets.get((start + offset) % size);
            // Each target gets a ceiling share of what is left. 192 over 3 targets gives 64. If
            // the first uses only 10, the next gets 182 over 2, which is 91.
            int allowance = fairAllowance(remaining, size - offset);
            remaining -= emit(minecraft, world, camera, target.player, target.outburst, target.elapsed, now,
                    allowance);
        }
    }

    /**
     * Type and color must match the source. A destination of 0 means full dismissal, expected as
     * the source stage with the dismissing flag set. Any other destination must be shown as that
     * stage and not dismissing.
     */
    private static boolean matchesDestination(PlayerSusanooVisualState.Snapshot current, Outburst outburst) {
        if (current == null
                || current.getType() != outburst.type
                || !current.getColor().equals(outburst.color)) {
            return false;
        }
        if (outburst.destinationStage == 0) {
            return current.isDismissing() && current.getStage() == outburst.sourceStage;
        }
        return !current.isDismissing() && current.getStage() == outburst.destinationStage;
    }

    /**
     * Returns how many attempts count against the allowance. That is zero when there is no pose or
     * allowance, the source is beyond the profile's max distance, or MINIMAL particles skip this
     * tick.
     */
    private static int emit(Minecraft minecraft, ClientWorld world, Entity camera,
                            AbstractClientPlayerEntity player, Outburst outburst, long elapsed, long now,
                            int allowance) {
        if (allowance <= 0 || outburst.sourcePose == null) {
            return 0;
        }
        Vector3d center = outburst.sourcePose.center;
        // Squared distance from the camera to the pose center, compared with the squared max
        // distance to avoid a square root.
        double distanceSq = camera.func_213303_ch().func_72436_e(center);
        double maxDistance = outburst.profile.getMaxDistance();
        if (distanceSq > maxDistance * maxDistance) {
            return 0;
        }
        ParticleStatus status = minecraft.field_71474_y.field_74362_aa;
        // At MINIMAL, particles emit only on elapsed ticks 0, 2 and 4.
        int interval = status == ParticleStatus.MINIMAL ? 2 : 1;
        if (Math.floorMod(elapsed, interval) != 0L) {
            return 0;
        }
        double quality = status == ParticleStatus.MINIMAL ? 0.24D
                : status == ParticleStatus.DECREASED ? 0.55D : 1.0D;
        double distanceScale = SusanooStageUpVortexClientEmitter.distanceScale(
                distanceSq, maxDistance, minecraft.field_71439_g == player);
        double intensity = intensityAt(elapsed);
        // At least one particle, capped by the allowance. For example, 40 per peak tick at
        // DECREASED quality 0.55, scale 1 and elapsed 1 (intensity 0.82) gives ceil(18.04) = 19.
        int count = Math.min(allowance, Math.max(1, (int) Math.ceil(
                outburst.profile.getParticlesPerPeakTick() * quality * distanceScale * intensity)));
        for (int ordinal = 0; ordinal < count; ordinal++) {
            // The sequence keeps increasing across ticks. It gives each particle a distinct random
            // stream and picks the shockwave and swirl-direction groups.
            int sequence = outburst.sequence++;
            long random = mix64(outburst.visualSeed
                    ^ (now * 0x9E3779B97F4A7C15L)
                    ^ (sequence * 0xD1B54A32D192ED03L));
            // One particle in four (sequence 0, 4, 8, ...) belongs to the ring shockwave; the rest
            // are shell samples.
            boolean shockwave = Math.floorMod(sequence, 4) == 0;
            LocalSample sample = shockwave
                    ? shockwaveSample(outburst.profile, random, elapsed)
                    : shellSample(outburst.profile, random, elapsed, sequence);
            Vector3d position = outburst.sourcePose.toWorldPoint(sample.offset);
            Vector3d outward = outburst.sourcePose.toWorldDirection(sample.normal);
            // Horizontal tangent to the outward direction drives the swirl; alternating groups of four
            // particles swirl in opposite directions.
            Vector3d tangent = new Vector3d(-outward.field_72449_c, 0.0D, outward.field_72450_a);
            // When the outward direction is vertical, the horizontal tangent has zero length, so
            // +X is used instead.
            if (tangent.func_189985_c() < 1.0e-8D) {
                tangent = new Vector3d(1.0D, 0.0D, 0.0D);
            } else {
                tangent = tangent.func_72432_b();
            }
            double counterRotation = Math.floorMod(sequence / 4, 2) == 0 ? 1.0D : -1.0D;
            // The random factor ranges over 0.84 to 1.36, and shockwave particles are 1.38 times
            // faster. Speed then falls 5.5% per elapsed tick, to 0.78 of the base at elapsed 4.
            double speed = outburst.profile.getOutwardSpeed()
                    * (0.84D + unit(mix64(random + 71L)) * 0.52D)
                    * (shockwave ? 1.38D : 1.0D)
                    * (1.0D - elapsed * 0.055D);
            double swirl = outburst.profile.getTurbulence()
                    * (0.45D + unit(mix64(random + 89L)) * 0.85D)
                    * counterRotation;
            double lift = outburst.profile.getUpwardSpeed()
                    * (0.62D + unit(mix64(random + 103L)) * 0.78D);
            Vector3d motion = outward.func_186678_a(speed)
                    .func_178787_e(tangent.func_186678_a(swirl))
                    .func_72441_c(0.0D, lift, 0.0D);
            // The random factor ranges over 0.68 to 1.30, with 1.10 extra for shockwave particles.
            // The result is clamped to 8.
            float scale = outburst.profile.getParticleScale()
                    * (float) (0.68D + unit(mix64(random + 127L)) * 0.62D)
                    * (shockwave ? 1.10F : 1.0F);
            scale = Math.min(8.0F, scale);
            // Lifetime is 10 plus the source stage capped at 4, plus 0 to 3. Stage 5 gives 14 to
            // 17 ticks.
            int lifetime = 10
                    + Math.min(4, outburst.sourceStage)
                    + (int) Math.floor(unit(mix64(random + 149L)) * 4.0D);
            // Combines entity id, sequence and the tick folded to 32 bits into the key passed to
            // the visual budget.
            int stableKey = outburst.entityId * 7349 + sequence * 31 + (int) (now ^ (now >>> 32));
            // The local player's own burst and any within 24 blocks use the fidelity-critical
            // budget; farther ones use the ambient budget.
            boolean nearby = minecraft.field_71439_g == player || distanceSq <= 24.0D * 24.0D;
            boolean allowed = nearby
                    ? JutsuVisualBudget.tryConsumeFidelityCritical(world, position, stableKey)
                    : JutsuVisualBudget.tryConsumeAmbient(world, position, stableKey);
            if (allowed) {
                spawn(world, outburst.color, position, motion, scale, lifetime);
            }
        }
        return count;
    }

    /**
     * A ring in the horizontal plane. Its radius factor starts at 0.84 to 1.02 and grows by 0.12
     * per tick, and a small vertical jitter of up to ±0.15 times radiusY is added. The normal is
     * kept mostly horizontal by scaling its vertical part by 0.20.
     */
    private static LocalSample shockwaveSample(
            SusanooStageDownOutburstLayout.Profile profile, long random, long elapsed) {
        double angle = unit(random) * TWO_PI;
        double expansion = 0.84D + elapsed * 0.12D + unit(mix64(random + 11L)) * 0.18D;
        double vertical = (unit(mix64(random + 17L)) - 0.5D) * 0.30D;
        Vector3d offset = new Vector3d(
                Math.cos(angle) * profile.getRadiusX() * expansion,
                vertical * profile.getRadiusY(),
                Math.sin(angle) * profile.getRadiusZ() * expansion);
        Vector3d normal = normalizeEllipsoid(Math.cos(angle), vertical * 0.20D, Math.sin(angle), profile);
        return new LocalSample(offset, normal);
    }

    private static LocalSample shellSample(
            SusanooStageDownOutburstLayout.Profile profile, long random, long elapsed, int sequence) {
        // Most samples sit near the shell surface; every seventh one falls deeper inside the body.
        double vertical = unit(random) * 2.0D - 1.0D;
        double ring = Math.sqrt(Math.max(0.0D, 1.0D - vertical * vertical));
        double angle = unit(mix64(random + 23L)) * TWO_PI;
        double unitX = Math.cos(angle) * ring;
        double unitZ = Math.sin(angle) * ring;
        // Deeper samples sit at 0.38 to 0.68 of the radii, and surface samples at 0.72 to 1.06.
        double shellDepth = Math.floorMod(sequence, 7) == 0
                ? 0.38D + unit(mix64(random + 37L)) * 0.30D
                : 0.72D + unit(mix64(random + 43L)) * 0.34D;
        // The shell grows 8% per elapsed tick. At elapsed 4, a depth of 1.0 becomes 1.14.
        double expansion = shellDepth * (0.82D + elapsed * 0.08D);
        Vector3d offset = new Vector3d(
                unitX * profile.getRadiusX() * expansion,
                vertical * profile.getRadiusY() * expansion,
                unitZ * profile.getRadiusZ() * expansion);
        return new LocalSample(offset, normalizeEllipsoid(unitX, vertical, unitZ, profile));
    }

    /**
     * For a point at unit times radius on an ellipsoid, unit divided by radius is the surface
     * normal direction. Radii are floored at 0.01 to avoid division by zero, and a zero-length
     * result falls back to straight up.
     */
    private static Vector3d normalizeEllipsoid(
            double unitX, double unitY, double unitZ, SusanooStageDownOutburstLayout.Profile profile) {
        Vector3d normal = new Vector3d(
                unitX / Math.max(0.01D, profile.getRadiusX()),
                unitY / Math.max(0.01D, profile.getRadiusY()),
                unitZ / Math.max(0.01D, profile.getRadiusZ()));
        return normal.func_189985_c() < 1.0e-8D ? new Vector3d(0.0D, 1.0D, 0.0D) : normal.func_72432_b();
    }

    private static void spawn(ClientWorld world, SusanooColorValue color, Vector3d position,
                              Vector3d motion, float scale, int lifetime) {
        // Black and white use their own particle types with a zero payload. Any other color uses
        // the white type, with the tint carried in the three payload values.
        BasicParticleType type = color.isBlack()
                ? ChakraChargeSmokeParticle.blackParticle
                : ChakraChargeSmokeParticle.whiteParticle;
        double redPayload = 0.0D;
        double greenPayload = 0.0D;
        double bluePayload = 0.0D;
        if (!color.isBlack() && !color.isWhite()) {
            redPayload = ChakraChargeSmokeParticle.auraTintPayloadRed(color.getRed());
            greenPayload = color.getGreen();
            bluePayload = color.getBlue();
        }
        // These static settings apply to the next particle created. The finally block resets them
        // even if spawning throws, so they do not leak into later spawns.
        ChakraChargeSmokeParticle.setNextScale(scale);
        ChakraChargeSmokeParticle.setNextMotion(motion);
        ChakraChargeSmokeParticle.setNextLifetimeCap(lifetime);
        ChakraChargeSmokeParticle.clearNextVortex();
        try {
            world.func_195590_a(
                    type,
                    true,
                    position.field_72450_a,
                    position.field_72448_b,
                    position.field_72449_c,
                    redPayload,
                    greenPayload,
                    bluePayload);
        } finally {
            ChakraChargeSmokeParticle.setNextScale(1.0F);
            ChakraChargeSmokeParticle.setNextMotion(null);
            ChakraChargeSmokeParticle.setNextLifetimeCap(null);
            ChakraChargeSmokeParticle.clearNextVortex();
        }
    }

    /**
     * Below stage 4 the player is the anchor. From stage 4 up, a pilot proxy is required, and its
     * absence yields no pose.
     */
    private static SourcePose resolveSourcePose(
            AbstractClientPlayerEntity player, int sourceStage, SusanooType type,
            SusanooStageDownOutburstLayout.Profile profile) {
        if (player == null) {
            return null;
        }
        Entity anchor = player;
        if (sourceStage >= 4) {
            SusanooPilotEntity proxy = SusanooPilotClientView.stageDownSourceProxy(player, type, sourceStage);
            if (proxy == null) {
                return null;
            }
            anchor = proxy;
        }
        return SourcePose.capture(anchor, profile, sourceStage, type);
    }

    /**
     * Ceiling division that returns 0 when either argument is non-positive. For example, (10, 3)
     * gives 4.
     */
    static int fairAllowance(int remaining, int slotsLeft) {
        if (remaining <= 0 || slotsLeft <= 0) {
            return 0;
        }
        return (remaining + slotsLeft - 1) / slotsLeft;
    }

    /**
     * Falloff per elapsed tick: 1, 0.82, 0.63, 0.44, 0.26, then 0. Negative values count as the
     * first tick.
     */
    static double intensityAt(long elapsed) {
        if (elapsed <= 0L) {
            return 1.0D;
        }
        if (elapsed == 1L) {
            return 0.82D;
        }
        if (elapsed == 2L) {
            return 0.63D;
        }
        if (elapsed == 3L) {
            return 0.44D;
        }
        return elapsed == 4L ? 0.26D : 0.0D;
    }

    /**
     * Keeps the top 53 bits and scales them by 2^-53, giving a double in [0, 1).
     */
    private static double unit(long value) {
        return (value >>> 11) * 0x1.0p-53D;
    }

    /**
     * Scrambles the bits so that nearby inputs such as random + 71 and random + 89 produce
     * unrelated values.
     */
    private static long mix64(long value) {
        value ^= value >>> 30;
        value *= 0xBF58476D1CE4E5B9L;
        value ^= value >>> 27;
        value *= 0x94D049BB133111EBL;
        return value ^ (value >>> 31);
    }

    /**
     * Removes from the head of the access-ordered map, which is the least recently accessed entry,
     * until at most MAX_OUTBURSTS remain.
     */
    private static void trim() {
        while (ACTIVE.size() > MAX_OUTBURSTS) {
            Iterator<Integer> iterator = ACTIVE.keySet().iterator();
            if (!iterator.hasNext()) {
                return;
            }
            iterator.next();
            iterator.remove();
        }
    }

    /**
     * Only sourcePose, emissionStartTick and sequence change after construction, and tick and emit
     * are what update them.
     */
    private static final class Outburst {
        private final int entityId;
        private final UUID ownerUuid;
        private final int sourceStage;
        private final int destinationStage;
        private final SusanooType type;
        private final SusanooColorValue color;
        private final long visualSeed;
        private final long startTick;
        private final SusanooStageDownOutburstLayout.Profile profile;
        private SourcePose sourcePose;
        private long emissionStartTick;
        private int sequence;

        private Outburst(int entityId, UUID ownerUuid, int sourceStage, int destinationStage, SusanooType type,
                         SusanooColorValue color, long visualSeed, long startTick,
                         SusanooStageDownOutburstLayout.Profile profile, SourcePose sourcePose) {
            this.entityId = entityId;
            this.ownerUuid = ownerUuid;
            this.sourceStage = sourceStage;
            this.destinationStage = destinationStage;
            this.type = type;
            this.color = color;
            this.visualSeed = visualSeed;
            this.startTick = startTick;
            this.profile = profile;
            this.sourcePose = sourcePose;
            // Long.MIN_VALUE marks that emission has not started. tick overwrites it when the pose
            // is first resolved, before any elapsed value is computed from it.
            this.emissionStartTick = sourcePose == null ? Long.MIN_VALUE : startTick;
        }
    }

    /**
     * Collected in a first pass, so all removals finish before the spawn budget is split.
     */
    private static final class EmissionTarget {
        private final AbstractClientPlayerEntity player;
        private final Outburst outburst;
        private final long elapsed;

        private EmissionTarget(AbstractClientPlayerEntity player, Outburst outburst, long elapsed) {
            this.player = player;
            this.outburst = outburst;
            this.elapsed = elapsed;
        }
    }

    /**
     * offset is relative to the profile center in the source's unrotated local frame, and normal
     * is a unit outward direction in the same frame.
     */
    private static final class LocalSample {
        private final Vector3d offset;
        private final Vector3d normal;

        private LocalSample(Vector3d offset, Vector3d normal) {
            this.offset = offset;
            this.normal = normal;
        }
    }

    /**
     * The pose is frozen at capture, so later body or flight movement does not move a running
     * burst. The center offsets are kept so that toWorldPoint can add sample offsets to them.
     */
    private static final class SourcePose {
        private final Vector3d origin;
        private final float bodyYaw;
        private final Vector3d center;
        private final double centerOffsetX;
        private final double centerOffsetY;
        private final double centerOffsetZ;
        private final Vector3d flightPivot;
        private final PerfectSusanooFlightRenderTransform.Rotation flight;

        private SourcePose(Vector3d origin, float bodyYaw, Vector3d center,
                           double centerOffsetX, double centerOffsetY, double centerOffsetZ,
                           Vector3d flightPivot,
                           PerfectSusanooFlightRenderTransform.Rotation flight) {
            this.origin = origin;
            this.bodyYaw = bodyYaw;
            this.center = center;
            this.centerOffsetX = centerOffsetX;
            this.centerOffsetY = centerOffsetY;
            this.centerOffsetZ = centerOffsetZ;
            this.flightPivot = flightPivot;
            this.flight = flight;
        }

        private static SourcePose capture(Entity anchor, SusanooStageDownOutburstLayout.Profile profile,
                                          int sourceStage, SusanooType type) {
            Vector3d origin = anchor.func_213303_ch();
            // Living anchors use their body yaw; any other entity uses its plain yaw.
            float yaw = anchor instanceof LivingEntity
                    ? ((LivingEntity) anchor).field_70761_aq
                    : anchor.field_70177_z;
            PerfectSusanooFlightRenderTransform.Rotation flight = PerfectSusanooFlightRenderTransform.Rotation.none();
            Vector3d pivot = null;
            // For a stage 5 pilot proxy, yaw is interpolated from the previous to the current body
            // yaw by the partial tick, clamped to [0, 1]. The flight rotation is sampled at the
            // same partial tick.
            if (sourceStage == 5 && anchor instanceof SusanooPilotEntity) {
                SusanooPilotEntity proxy = (SusanooPilotEntity) anchor;
                Minecraft minecraft = Minecraft.func_71410_x();
                float partialTicks = minecraft == null
                        ? 0.0F
                        : MathHelper.func_76131_a(minecraft.func_184121_ak(), 0.0F, 1.0F);
                yaw = proxy.field_70760_ar
                        + MathHelper.func_76142_g(proxy.field_70761_aq - proxy.field_70760_ar) * partialTicks;
                flight = PerfectSusanooFlightRenderTransform.sampleSourceTransition(
                        proxy, sourceStage, partialTicks);
                // A pivot exists only when the flight rotation is applied. Without it, points use
                // just the yaw transform.
                if (flight.isApplied()) {
                    SusanooPilotedRigProfile rig = SusanooPilotedRigProfiles.require(type, sourceStage);
                    pivot = PerfectSusanooFlightRenderTransform.worldPivot(origin, yaw, rig);
                }
            }
            Vector3d center = ChakraChargeSmokeParticle.vortexCenter(
                    origin, yaw,
                    profile.getCenterOffsetX(),
                    profile.getCenterOffsetY(),
                    profile.getCenterOffsetZ());
            // The center is rotated the same way as sample points, so the distance check in emit
            // uses the tilted position.
            if (pivot != null) {
                center = PerfectSusanooFlightRenderTransform.rotateWorldPoint(center, pivot, yaw, flight);
            }
            return new SourcePose(origin, yaw, center, profile.getCenterOffsetX(),
                    profile.getCenterOffsetY(), profile.getCenterOffsetZ(), pivot, flight);
        }

        /**
         * The offset is added to the profile center offset, transformed by body yaw around the
         * origin, and then rotated about the flight pivot when one exists.
         */
        private Vector3d toWorldPoint(Vector3d localOffset) {
            Vector3d point = ChakraChargeSmokeParticle.vortexCenter(
                    origin,
                    bodyYaw,
                    localOffset.field_72450_a + centerOffsetX,
                    localOffset.field_72448_b + centerOffsetY,
                    localOffset.field_72449_c + centerOffsetZ);
            return flightPivot == null ? point
                    : PerfectSusanooFlightRenderTransform.rotateWorldPoint(point, flightPivot, bodyYaw, flight);
        }

        /**
         * The direction is transformed from a zero origin so only rotation applies. The flight
         * rotation is applied by rotating the pivot-relative endpoint and subtracting the pivot
         * again. The result is normalized, with straight up as the fallback for zero length.
         */
        private Vector3d toWorldDirection(Vector3d localDirection) {
            Vector3d rotated = ChakraChargeSmokeParticle.vortexCenter(
                    Vector3d.field_186680_a,
                    bodyYaw,
                    localDirection.field_72450_a,
                    localDirection.field_72448_b,
                    localDirection.field_72449_c);
            if (flightPivot != null) {
                Vector3d endpoint = PerfectSusanooFlightRenderTransform.rotateWorldPoint(
                        flightPivot.func_178787_e(rotated), flightPivot, bodyYaw, flight);
                rotated = endpoint.func_178788_d(flightPivot);
            }
            return rotated.func_189985_c() < 1.0e-8D ? new Vector3d(0.0D, 1.0D, 0.0D) : rotated.func_72432_b();
        }
    }
}
