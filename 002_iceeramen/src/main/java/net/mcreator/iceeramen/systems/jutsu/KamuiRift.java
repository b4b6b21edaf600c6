package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.party.ShinobiPartyRelations;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.projectile.AbstractArrowEntity;
import net.minecraft.network.play.server.SEntityTeleportPacket;
import net.minecraft.util.DamageSource;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.server.FMLServerStoppedEvent;

/**
 * Kamui rift handling for phased players: hostile jutsu projectiles that would hit a phased user
 * are either absorbed or re-emerged from a random {@link KamuiArenaLayout} emitter as an attack
 * of their caster; contact jutsus resolve as strikes at a random arena strike point.
 *
 * <p>Projectiles caught by a flight sweep are tagged and queued, then released at the end of the
 * next overworld tick. Released projectiles are relocated through their adapter and followed by a
 * teleport packet.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class KamuiRift {

    /** Tags a rifted projectile so it can never be re-caught or double-relocated. */
    public static final String RIFTED_TAG = "iceeramen_kamui_rifted";

    /** Radius of the strike's damage sphere, centered on the chosen strike point. */
    public static final double STRIKE_RADIUS = 3.0D;

    /** Per-axis jitter applied to the emitter's aim on each release. */
    private static final double DIRECTION_JITTER = 0.06D;

    /** Fallback speed when the projectile's own speed is too low or not finite. */
    private static final double DEFAULT_SPEED = 1.6D;

    public enum ContactOutcome { NONE, ABSORB, STRIKE }

    private static final class Pending {
        private final Entity entity;
        private final LivingEntity owner;

        private Pending(Entity entity, LivingEntity owner) {
            this.entity = entity;
            this.owner = owner;
        }
    }

    /**
     * Only overworld sweeps can fill this queue, because queuing needs isSpaceOpen and that
     * requires the overworld. Only the overworld END tick drains it.
     */
    private static final List<Pending> PENDING = new ArrayList<>();

    private KamuiRift() {
    }

    /** True for a player currently phased by Kamui. */
    static boolean isRiftUser(@Nullable Entity entity) {
        return entity instanceof PlayerEntity && KamuiPhasing.isPhased(entity);
    }

    /** True while the arena is occupied and {@code world} is the overworld. */
    static boolean isSpaceOpen(World world) {
        return KamuiSpace.isArenaOccupied() && world != null
                && world.func_234923_W_() == World.field_234918_g_;
    }

    /**
     * True when {@code attacker}'s jutsu may strike {@code user} right now: a live, non-spectator,
     * non-creative rift user in the attacker's world who is neither ignored for jutsu collision,
     * on the attacker's team, nor protected by party relations.
     */
    static boolean isHostileRiftTarget(@Nullable Entity attacker, @Nullable PlayerEntity user) {
        // A caster cannot target itself.
        if (attacker == null || user == null || attacker == user) {
            return false;
        }
        if (!user.func_70089_S() || user.field_70128_L || user.func_175149_v() || user.func_184812_l_()) {
            return false;
        }
        // The user must be in the attacker's world and currently phased.
        if (attacker.field_70170_p != user.field_70170_p || !isRiftUser(user)) {
            return false;
        }
        if (JutsuCollisionRules.shouldIgnoreForJutsuCollision(attacker, user) || attacker.func_184191_r(user)) {
            return false;
        }
        return !ShinobiPartyRelations.shouldBlockHostilePlayerInteraction(attacker, user);
    }

    /** True for live, not yet rifted projectiles the rift can take. */
    static boolean isRiftable(Entity projectile) {
        if (projectile == null || projectile.field_70128_L || hasRifted(projectile)) {
            return false;
        }
        if (projectile instanceof KamuiRiftRelocatable) {
            // An explicit answer from the projectile wins both ways.
            return ((KamuiRiftRelocatable) projectile).isKamuiRiftable();
        }
        return PretaJutsuProvenance.isDiscreteProjectile(projectile);
    }

    public static boolean hasRifted(Entity entity) {
        return entity != null && entity.func_184216_O().contains(RIFTED_TAG);
    }

    // === sweep interception ===

    /**
     * Checks the flight sweep from {@code from} to {@code to} of {@code projectile} against hostile
     * rift users. Returns {@code true} when the projectile was absorbed; a projectile queued for
     * release returns {@code false} and is relocated at the end of the overworld tick.
     */
    public static boolean interceptProjectileSweep(Entity projectile, Vector3d from, Vector3d to) {
        if (projectile == null || projectile.field_70170_p == null || projectile.field_70170_p.field_72995_K
                || !(projectile.field_70170_p instanceof ServerWorld) || from == null || to == null
                || from.func_72436_e(to) < 1.0E-6D) {
            return false;
        }
        ServerWorld world = (ServerWorld) projectile.field_70170_p;
        // Cheap gate: skip the segment scan unless some rift user is in this world.
        if (!hasAnyRiftUser(world) || !isRiftable(projectile)) {
            return false;
        }
        Entity attacker = PretaJutsuProvenance.responsible(projectile, world);
        // The box grows by half the projectile's width, but never by less than 0.2. For example, a
        // width of 1.0 grows it by 0.5, and a width of 0.1 grows it by 0.2.
        double grow = Math.max(0.2D, projectile.func_213311_cf() * 0.5D);
        PlayerEntity user = findRiftUserOnSegment(world, attacker, from, to, grow);
        if (user == null) {
            return false;
        }
        boolean absorbing = KamuiTeleportationCastHelper.isAbsorbing(user);
        // An open space turns every hit into a queued re-emergence. Being absorbing only matters
        // when the space is closed.
        if (!isSpaceOpen(world)) {
            // No open arena: only an absorbing user swallows the projectile.
            if (!absorbing) {
                return false;
            }
            absorb(world, projectile);
            return true;
        }
        // Re-emerging needs a living caster to re-own the jutsu.
        if (attacker instanceof LivingEntity && hasAdapter(projectile)) {
            // The tag is set before queuing, so a later sweep in the same tick fails isRiftable
            // through hasRifted. This stops the projectile from being queued twice.
            projectile.func_184211_a(RIFTED_TAG);
            PENDING.add(new Pending(projectile, (LivingEntity) attacker));
            burst(world, projectile.func_213303_ch(), 0.7F);
            // Queued for release at the end of the overworld tick.
            return false;
        }
        absorb(world, projectile);
        return true;
    }

    /** True when any rift user is in this world. */
    private static boolean hasAnyRiftUser(ServerWorld world) {
        for (PlayerEntity player : world.func_217369_A()) {
            if (isRiftUser(player)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Nearest rift user whose collision box, grown by {@code grow}, the segment from→to touches.
     * A segment starting inside the box counts at once; otherwise the path to the contact point
     * must be free of blocks. With a non-null {@code attacker}, only hostile targets count.
     */
    @Nullable
    static PlayerEntity findRiftUserOnSegment(ServerWorld world, @Nullable Entity attacker,
            Vector3d from, Vector3d to, double grow) {
        PlayerEntity best = null;
        double bestDistance = Double.MAX_VALUE;
        for (PlayerEntity player : world.func_217369_A()) {
            if (!isRiftUser(player)) {
                continue;
            }
            if (attacker != null && !isHostileRiftTarget(attacker, player)) {
                continue;
            }
            AxisAlignedBB box = player.func_174813_aQ().func_186662_g(grow);
            Vector3d hit;
            // Starting inside the box gives distance 0, which skips the block trace below.
            if (box.func_72318_a(from)) {
                hit = from;
            } else {
                Optional<Vector3d> clip = box.func_216365_b(from, to);
                if (!clip.isPresent()) {
                    continue;
                }
                hit = clip.get();
            }
            double distance = from.func_72436_e(hit);
            // Because the test is >=, a tie keeps the player found first in the world's player
            // list.
            if (distance >= bestDistance) {
                continue;
            }
            // Only probe geometry for a closer candidate.
            if (distance > 1.0E-6D) {
                BlockRayTraceResult block = world.func_217299_a(new RayTraceContext(
                        from, hit, RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE,
                        attacker));
                if (block != null && block.func_216346_c() != RayTraceResult.Type.MISS) {
                    continue;
                }
            }
            bestDistance = distance;
            best = player;
        }
        return best;
    }

    /** Hostile rift user along {@code attacker}'s line of sight within {@code range}. */
    @Nullable
    public static PlayerEntity findAimedRiftUser(LivingEntity attacker, double range, double grow) {
        if (attacker == null || !(attacker.field_70170_p instanceof ServerWorld)) {
            return null;
        }
        Vector3d from = attacker.func_174824_e(1.0F);
        Vector3d to = from.func_178787_e(attacker.func_70040_Z().func_186678_a(range));
        return findRiftUserOnSegment((ServerWorld) attacker.field_70170_p, attacker, from, to, grow);
    }

    // === area / contact hooks ===

    /**
     * Classifies a contact against {@code user}: {@link ContactOutcome#NONE} when not hostile,
     * {@link ContactOutcome#STRIKE} when the Kamui Space is open, and {@link ContactOutcome#ABSORB}
     * when the space is closed but the user is absorbing.
     */
    public static ContactOutcome contactOutcome(@Nullable LivingEntity attacker, @Nullable PlayerEntity user) {
        if (attacker == null || attacker.field_70170_p == null || attacker.field_70170_p.field_72995_K
                || !isHostileRiftTarget(attacker, user)) {
            return ContactOutcome.NONE;
        }
        // An open space gives STRIKE even when the user is absorbing, so STRIKE takes precedence.
        if (isSpaceOpen(attacker.field_70170_p)) {
            return ContactOutcome.STRIKE;
        }
        return KamuiTeleportationCastHelper.isAbsorbing(user) ? ContactOutcome.ABSORB : ContactOutcome.NONE;
    }

    /**
     * Performs the Kamui Space strike: picks a random strike point, applies the fixed damage in a
     * sphere there and plays the visuals. Returns the strike center, or null when skipped.
     */
    @Nullable
    public static Vector3d strike(LivingEntity attacker, String requirementId, DamageSource source, float damage,
            int impactBurst, int impactVariant,
            @Nullable JutsuRadialCombat.AfterSuccessfulFixedDamage afterDamage) {
        if (attacker == null || !(attacker.field_70170_p instanceof ServerWorld)
                || !isSpaceOpen(attacker.field_70170_p)) {
            return null;
        }
        ServerWorld world = (ServerWorld) attacker.field_70170_p;
        List<BlockPos> points = KamuiArenaLayout.getStrikePoints();
        // nextInt throws on a bound of zero, so the arena must define at least one strike point.
        // The same holds for emitters at 354.
        BlockPos point = points.get(world.field_73012_v.nextInt(points.size()));
        // The strike is centered on the block's column (x + 0.5, z + 0.5) and 0.9 above the
        // block's base.
        Vector3d center = new Vector3d(point.func_177958_n() + 0.5D, point.func_177956_o() + 0.9D, point.func_177952_p() + 0.5D);
        try (JutsuEffectContext.Scope ignored = JutsuEffectContext.enterSphere(
                world, requirementId, attacker, center, STRIKE_RADIUS)) {
            JutsuRadialCombat.applyFixedDamageBypassingLocalHurtResistance(world, attacker, center,
                    STRIKE_RADIUS, source, damage, true, afterDamage);
        }
        burst(world, center, 1.2F, true);
        JutsuVisualBurstNetwork.send(world, impactBurst, center, new Vector3d(0.0D, 1.0D, 0.0D), 1.0F,
                impactVariant, world.field_73012_v.nextInt(), 96.0D);
        return center;
    }

    /** Swallow cue at the user, or at the attacker when there is no user. */
    public static void swallowCue(LivingEntity attacker, @Nullable PlayerEntity user) {
        if (attacker == null || !(attacker.field_70170_p instanceof ServerWorld)) {
            return;
        }
        Entity at = user == null ? attacker : user;
        // The cue sits at 0.6 of the entity's height above its position. For example, a height of
        // 1.8 puts it 1.08 up.
        burst((ServerWorld) attacker.field_70170_p, at.func_213303_ch().func_72441_c(0.0D, at.func_213302_cg() * 0.6D, 0.0D), 0.8F);
    }

    /** Swallow cue at a known point. */
    static void swallowCue(ServerWorld world, Vector3d at, float scale) {
        burst(world, at, scale);
    }

    // === swallow ===

    /**
     * Swallows {@code projectile}: re-emerges it at once when the space is open and it can be
     * relocated, otherwise absorbs it. Returns {@code true} when the rift took it; {@code false}
     * for projectiles that are not riftable or come from {@code kamuiUser} or a friendly.
     */
    public static boolean swallow(Entity projectile, @Nullable LivingEntity kamuiUser) {
        if (projectile == null || !(projectile.field_70170_p instanceof ServerWorld) || !isRiftable(projectile)) {
            return false;
        }
        ServerWorld world = (ServerWorld) projectile.field_70170_p;
        Entity attacker = PretaJutsuProvenance.responsible(projectile, world);
        // Projectiles from the Kamui user or a friendly are left alone and not taken by the rift.
        if (kamuiUser != null && (attacker == kamuiUser
                || attacker instanceof LivingEntity && JutsuRadialCombat.isFriendlyOrProtectedByCombatRelation(kamuiUser, (LivingEntity) attacker))) {
            return false;
        }
        // Without an open space, a living caster and an adapter, a projectile cannot re-emerge, so
        // it is absorbed.
        if (!isSpaceOpen(world) || !(attacker instanceof LivingEntity) || !hasAdapter(projectile)) {
            absorb(world, projectile);
            return true;
        }
        // The tag is set before the release, so the relaunched projectile cannot be caught again
        // by a later sweep or swallow.
        projectile.func_184211_a(RIFTED_TAG);
        burst(world, projectile.func_213303_ch(), 0.7F);
        release(world, projectile, (LivingEntity) attacker);
        return true;
    }

    // === release pass ===

    /** Drains the pending queue at the end of each overworld server tick. */
    @SubscribeEvent
    public static void onWorldTick(TickEvent.WorldTickEvent event) {
        if (event.phase != TickEvent.Phase.END || PENDING.isEmpty()
                || !(event.world instanceof ServerWorld)
                || event.world.func_234923_W_() != World.field_234918_g_) {
            return;
        }
        ServerWorld world = (ServerWorld) event.world;
        // The queue is copied and cleared before the loop. A release that ends in a sweep and
        // queues a new entry then adds to the fresh list rather than the one being walked, and
        // that entry waits for the next tick.
        List<Pending> due = new ArrayList<>(PENDING);
        PENDING.clear();
        for (Pending pending : due) {
            Entity entity = pending.entity;
            // The entity may have been removed while it was queued; it is then dropped.
            if (entity == null || entity.field_70128_L) {
                continue;
            }
            // Entries were queued in the overworld, so a different world here means the entity
            // moved after it was caught.
            if (entity.field_70170_p != world) {
                // Changed world in the meantime: absorb it where it is.
                if (entity.field_70170_p instanceof ServerWorld) {
                    absorb((ServerWorld) entity.field_70170_p, entity);
                }
                continue;
            }
            release(world, entity, pending.owner);
        }
    }

    private static void release(ServerWorld world, Entity entity, LivingEntity owner) {
        // The arena can close between queuing and this release. The held projectile is then
        // absorbed instead of emerging.
        if (!isSpaceOpen(world)) {
            // The arena closed while the projectile was held.
            absorb(world, entity);
            return;
        }
        List<KamuiArenaLayout.Emitter> emitters = KamuiArenaLayout.getEmitters();
        KamuiArenaLayout.Emitter emitter = emitters.get(world.field_73012_v.nextInt(emitters.size()));
        // Each axis is offset by a uniform value in [-0.06, 0.06) and the sum is normalized back
        // to unit length. For example, (0, 0, 1) plus (0.03, -0.02, 0.05) becomes about (0.028,
        // -0.019, 0.999).
        Vector3d direction = emitter.direction.func_72441_c(
                (world.field_73012_v.nextDouble() - 0.5D) * 2.0D * DIRECTION_JITTER,
                (world.field_73012_v.nextDouble() - 0.5D) * 2.0D * DIRECTION_JITTER,
                (world.field_73012_v.nextDouble() - 0.5D) * 2.0D * DIRECTION_JITTER).func_72432_b();
        if (!relocate(world, entity, owner, emitter.origin, direction)) {
            absorb(world, entity);
            return;
        }
        burst(world, emitter.origin, 0.9F, true);
    }

    // === lifecycle ==============================================================================

    /** Server teardown: drops the pending queue. */
    @SubscribeEvent
    public static void onServerStopped(FMLServerStoppedEvent event) {
        // Clearing here keeps entities from a stopped server out of the next session's queue.
        PENDING.clear();
    }

    // === entity adapters ========================================================================

    /** True when this projectile class can be re-emerged; anything else is absorbed. */
    static boolean hasAdapter(Entity entity) {
        return entity instanceof KamuiRiftRelocatable
                || entity instanceof GreatFireballProjectiles.GreatFireballProjectile
                || entity instanceof WaterDragonProjectiles.WaterDragonProjectile
                || entity instanceof EarthSpikesProjectiles.EarthSpikesProjectile
                || entity instanceof LavaJutsuEntities.ScorchingStreamRockEntity
                || entity instanceof RedirectableJutsuProjectile
                || entity instanceof AbstractArrowEntity;
    }

    /**
     * Moves {@code entity} to {@code origin} and relaunches it along {@code direction} as an attack
     * of {@code owner}, then sends a teleport update. False when the entity rejects the relocation
     * or has no adapter, so the caller absorbs it instead.
     */
    static boolean relocate(ServerWorld world, Entity entity, LivingEntity owner, Vector3d origin, Vector3d direction) {
        double speed = entity.func_213322_ci().func_72433_c();
        // NaN, infinite, or speeds under 0.3 fall back to 1.6, so a stalled projectile still
        // relaunches with usable speed.
        if (!Double.isFinite(speed) || speed < 0.3D) {
            speed = DEFAULT_SPEED;
        }
        // The entity is moved before its adapter runs, so every adapter sees it at the origin. If
        // the adapter rejects the move, the caller absorbs it at the origin, not where it was
        // caught.
        moveTo(world, entity, origin, direction);
        // The branch order decides ties: an entity that implements KamuiRiftRelocatable uses that
        // path even if it matches a later type.
        if (entity instanceof KamuiRiftRelocatable) {
            if (!((KamuiRiftRelocatable) entity).relocateForKamuiRift(owner, origin, direction, speed)) {
                return false;
            }
        } else if (entity instanceof RedirectableJutsuProjectile) {
            if (!((RedirectableJutsuProjectile) entity).redirectJutsuProjectile(owner, direction, speed)) {
                return false;
            }
        } else if (entity instanceof GreatFireballProjectiles.GreatFireballProjectile) {
            ((GreatFireballProjectiles.GreatFireballProjectile) entity).resetFlightForKamuiRift();
            entity.func_213317_d(direction.func_186678_a(speed));
        } else if (entity instanceof WaterDragonProjectiles.WaterDragonProjectile) {
            ((WaterDragonProjectiles.WaterDragonProjectile) entity).resetFlightForKamuiRift();
            entity.func_213317_d(direction.func_186678_a(speed));
        } else if (entity instanceof EarthSpikesProjectiles.EarthSpikesProjectile) {
            ((EarthSpikesProjectiles.EarthSpikesProjectile) entity).setRangeOrigin(origin);
            entity.func_213317_d(direction.func_186678_a(speed));
        } else if (entity instanceof LavaJutsuEntities.ScorchingStreamRockEntity) {
            LavaJutsuEntities.ScorchingStreamRockEntity rock = (LavaJutsuEntities.ScorchingStreamRockEntity) entity;
            // The rock only takes a direction, so the computed speed is not used for it.
            rock.invalidateCollisionCacheForKamuiRift();
            rock.setJutsuDirection(direction);
        } else if (entity instanceof AbstractArrowEntity) {
            entity.field_70173_aa = 0;
            entity.func_213317_d(direction.func_186678_a(speed));
        } else {
            return false;
        }
        entity.field_70133_I = true;
        // The teleport packet is what carries the jump to the new origin.
        world.func_72863_F().func_217216_a(entity, new SEntityTeleportPacket(entity));
        return true;
    }

    private static void moveTo(ServerWorld world, Entity entity, Vector3d origin, Vector3d direction) {
        // Yaw is atan2(x, z) and pitch is atan2(y, horizontal length). For example, (1, 0, 0)
        // gives yaw 90 and pitch 0, and (0, 1, 0) gives pitch 90.
        float yaw = (float) Math.toDegrees(Math.atan2(direction.field_72450_a, direction.field_72449_c));
        float pitch = (float) Math.toDegrees(Math.atan2(direction.field_72448_b,
                Math.sqrt(direction.field_72450_a * direction.field_72450_a + direction.field_72449_c * direction.field_72449_c)));
        entity.func_70634_a(origin.field_72450_a, origin.field_72448_b, origin.field_72449_c);
        entity.field_70177_z = yaw;
        entity.field_70125_A = pitch;
        entity.field_70126_B = yaw;
        entity.field_70127_C = pitch;
    }

    private static void absorb(ServerWorld world, Entity entity) {
        burst(world, entity.func_213303_ch(), 0.7F);
        // Motion is zeroed before removal.
        entity.func_213317_d(Vector3d.field_186680_a);
        entity.func_70106_y();
    }

    private static void burst(ServerWorld world, Vector3d at, float scale) {
        burst(world, at, scale, false);
    }

    private static void burst(ServerWorld world, Vector3d at, float scale, boolean release) {
        JutsuVisualBurstNetwork.send(world, 33, at, new Vector3d(0.0D, 1.0D, 0.0D), scale, 37,
                world.field_73012_v.nextInt(), 64.0D);
        // Releases play EMERGE at pitch 1.4; every other cue plays WARP at pitch 1.35.
        KamuiSounds.playAt(world, at, release ? KamuiSounds.EMERGE : KamuiSounds.WARP,
                0.7F, release ? 1.4F : 1.35F);
    }

    /** Live queue size; test hook. */
    static int pendingCount() {
        return PENDING.size();
    }

    /** Clears the queue; test fixtures only. */
    static void resetForTests() {
        PENDING.clear();
    }
}
