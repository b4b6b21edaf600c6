/*
 * Runs a two-spiral leap jutsu on the server for both players and shinobi NPCs. A cast through
 * castPlayer or castNpc spawns a DragonScrollsEntity, stores a Leap in LEAPS keyed by the caster,
 * and plays opening bursts. onLivingUpdate then advances each leap every server tick: it lifts the
 * caster (players by velocity steering, NPCs by direct repositioning), fires up to ten kunai or
 * shuriken on a schedule from TentenTwinRisingDragonsMath, and finishes at the landing tick or
 * breaks early. A non-null requirementId marks a player leap and routes it to the player path.
 * Finishing a player leap records a FALL_GUARD expiry tick that onLivingFall and expireFallGuard
 * use to cancel landing damage, and world unload and server stop clear both maps.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.entity.renderer.TentenWeaponScrollRenderer;
import net.mcreator.iceeramen.systems.missions.fight.NpcEncounterPrivacy;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightRuntime;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.IPacket;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.network.play.server.SEntityVelocityPacket;
import net.minecraft.util.DamageSource;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.registry.IEntityAdditionalSpawnData;
import net.minecraftforge.fml.event.server.FMLServerStoppedEvent;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;

/**
 * Tenten's Twin Rising Dragons: two dragon scrolls climb in a spiral around the caster while
 * kunai and shuriken are fired from the scrolls at the target.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class TentenTwinRisingDragons {

    /** Active leaps of players and NPCs. */
    private static final Map<LivingEntity, Leap> LEAPS = new WeakHashMap<>();
    /**
     * Persistent-data key holding the earliest game tick at which an NPC may bark this jutsu's
     * line again; read and written in castNpc.
     */
    private static final String CAST_BARK_KEY = "iceeramen_twin_rising_dragons_bark";

    /**
     * Holds only static state and event handlers, so it is never instantiated.
     */
    private TentenTwinRisingDragons() {}

    /**
     * Per-caster leap state, created at cast time and changed by the tick handlers until it is
     * removed from LEAPS. start is the game time of the cast, so age = gameTime - start drives
     * every schedule lookup, and origin is the ground point that climb height and drift are
     * measured from.
     */
    private static final class Leap {
        final long start;
        /**
         * Target of an NPC leap, looked up each tick by UUID; player leaps pass null and track
         * their target in playerTargetId instead.
         */
        final UUID targetId;
        final Vector3d origin;
        /**
         * True only when the NPC had AI enabled at cast time, so finish turns it back on; an NPC
         * whose AI was already off stays off.
         */
        final boolean restoreAi;
        float yaw;
        /**
         * Count of shots already fired, from 0 to 10; forcing it to 10 stops every further shot
         * for this leap.
         */
        int fired;
        /**
         * Scroll entity spawned for this leap; its planted yaw and spin angle position every shot
         * and smoke puff, and once it is gone no more shots are fired.
         */
        @Nullable DragonScrollsEntity scrolls;
        /** Non-null only for authority-checked player casts. NPC Leaps keep this null. */
        @Nullable String requirementId;
        float kunaiDamage;
        float shurikenDamage;
        double range;
        /**
         * Current player target UUID, refreshed every tick from keepOrAcquire; null while no
         * target is held.
         */
        @Nullable UUID playerTargetId;
        /**
         * Point that shots aim at when there is no target: the locked target's position at cast,
         * else the cast position, and afterwards the last position seen for a live target.
         */
        @Nullable Vector3d aimPoint;
        /**
         * Last desired position passed to steer, used as the reference point for the next tick's
         * velocity.
         */
        @Nullable Vector3d steerPrev;

        Leap(long start, UUID targetId, Vector3d origin, boolean restoreAi, float yaw) {
            this.start = start;
            this.targetId = targetId;
            this.origin = origin;
            this.restoreAi = restoreAi;
            this.yaw = yaw;
        }
    }

    /**
     * Entity type for the scroll pair: a tiny 0.1 by 0.1 box, tracked within 64 blocks and updated
     * every 3 ticks without velocity sync, since the entity never moves; the custom client factory
     * builds it from the spawn packet.
     */
    public static final EntityType<DragonScrollsEntity> DRAGON_SCROLLS =
            (EntityType<DragonScrollsEntity>) EntityType.Builder
                    .<DragonScrollsEntity>func_220322_a(DragonScrollsEntity::new, EntityClassification.MISC)
                    .setShouldReceiveVelocityUpdates(false).setTrackingRange(64)
                    .setUpdateInterval(3).setCustomClientFactory(DragonScrollsEntity::new)
                    .func_220321_a(0.1f, 0.1f).func_206830_a("npc_twin_dragon_scrolls")
                    .setRegistryName("npc_twin_dragon_scrolls");
    /**
     * Fraction of the last tick's shortfall (previous desired point minus actual position) added
     * back into the next steering velocity.
     */
    private static final double PATH_CORRECTION = 0.35;
    /**
     * Cap, in blocks per tick, on the length of the steering velocity.
     */
    private static final double MAX_PLAYER_STEP = 2.2;
    /**
     * A player whose horizontal distance from the leap origin exceeds this breaks the leap;
     * tickPlayer compares it squared.
     */
    public static final double PLAYER_BREAK_HORIZONTAL = 3.0;
    /**
     * Ticks after a leap ends during which fall damage stays cancelled.
     */
    public static final int FALL_GUARD_TICKS = 80;

    // ==================================================================
    // Player casts
    // ==================================================================

    /**
     * Starts a player leap: spawns the scrolls, records the leap and plays the cast effects.
     * Fall damage is suppressed during the leap and for a short grace period afterwards.
     */
    static boolean castPlayer(ServerPlayerEntity caster, String requirementId, float kunaiDamage,
            float shurikenDamage, double range, @Nullable LivingEntity lockedTarget,
            Vector3d castPosition) {
        // Refuses when the caster is missing, not in a server world, already leaping, or lacks a
        // requirement id or cast position; the requirement id must be non-null because it is what
        // marks the leap as a player leap in every other handler.
        if (caster == null || !(caster.field_70170_p instanceof ServerWorld)
                || isLeaping(caster) || requirementId == null || castPosition == null) {
            return false;
        }
        float yaw = caster.field_70177_z;
        // Scrolls spawn first so that a failed spawn returns false without leaving a Leap behind.
        DragonScrollsEntity scrolls = DragonScrollsEntity.spawn(caster, yaw);
        if (scrolls == null) {
            return false;
        }
        // targetId is null for players because the locked target goes into playerTargetId, and
        // restoreAi is false because only NPCs have their AI toggled.
        Leap leap = new Leap(caster.field_70170_p.func_82737_E(), null,
                caster.func_213303_ch(), false, yaw);
        leap.scrolls = scrolls;
        leap.requirementId = requirementId;
        leap.kunaiDamage = kunaiDamage;
        leap.shurikenDamage = shurikenDamage;
        leap.range = range;
        leap.playerTargetId = lockedTarget == null ? null : lockedTarget.func_110124_au();
        leap.aimPoint = lockedTarget == null ? castPosition : lockedTarget.func_213303_ch();
        // Seeding steerPrev with the current position makes the first steer see no shortfall.
        leap.steerPrev = caster.func_213303_ch();
        LEAPS.put(caster, leap);
        // Any fall already under way is discarded before the climb begins.
        caster.field_70143_R = 0.0f;
        // One rising burst at the base of each of the two spirals, both at spin angle 0 since the
        // leap has just started.
        for (int spiral = 0; spiral < 2; spiral++) {
            Vector3d base = leap.origin.func_178787_e(TentenTwinRisingDragonsMath
                    .spiralPoint(spiral, 0.2, yaw, 0.0f));
            RockLeeTaijutsu.burstAt(caster, 54, base, new Vector3d(0, 1, 0), 0.7f, 0);
        }
        RockLeeTaijutsu.sound(caster, SoundEvents.field_219617_ah, leap.origin, 1.0f, 0.7f);
        return true;
    }

    /** Ends a player leap early as broken. */
    static boolean cancelPlayer(@Nullable LivingEntity entity) {
        // Only player leaps can be cancelled here; an NPC leap has a null requirementId, so this
        // returns false and the leap keeps running.
        Leap leap = entity == null ? null : LEAPS.get(entity);
        if (leap == null || leap.requirementId == null) {
            return false;
        }
        // Broken finish: the scrolls fade out, there is no landing burst, and the player gets no
        // downward push.
        finishPlayer(entity, leap, true);
        return true;
    }

    @Nullable
    static String playerLeapRequirement(@Nullable LivingEntity entity) {
        // Returns the requirement id of an active player leap, or null when there is no leap or it
        // is an NPC leap.
        Leap leap = entity == null ? null : LEAPS.get(entity);
        return leap == null ? null : leap.requirementId;
    }

    private static void tickPlayer(LivingEntity entity, Leap leap) {
        // Ends as broken when the entity is not a server player or is dead or removed.
        if (!(entity instanceof ServerPlayerEntity) || !entity.func_70089_S() || entity.field_70128_L) {
            finishPlayer(entity, leap, true);
            return;
        }
        ServerPlayerEntity player = (ServerPlayerEntity) entity;
        ServerWorld level = (ServerWorld) player.field_70170_p;
        // Leap age in ticks since the cast; height, shots, smoke and landing below are all keyed
        // on it.
        int age = (int) (level.func_82737_E() - leap.start);
        double horizontalX = player.func_226277_ct_() - leap.origin.field_72450_a;
        double horizontalZ = player.func_226281_cx_() - leap.origin.field_72449_c;
        // Breaks when the caster loses authority for the requirement, is riding, starts elytra
        // flight, or drifts too far horizontally: a drift of 2 on x and 2.5 on z gives 4 + 6.25 =
        // 10.25 > 9 and breaks, while 2 and 2 gives 8 and continues.
        if (!TentenClanJutsu.isOwnerAuthorized(player, leap.requirementId)
                || player.func_184218_aH() || player.func_184613_cA()
                || horizontalX * horizontalX + horizontalZ * horizontalZ
                        > PLAYER_BREAK_HORIZONTAL * PLAYER_BREAK_HORIZONTAL) {
            finishPlayer(player, leap, true);
            return;
        }

        // Keeps the current target or picks a new one within range; a live target also updates
        // aimPoint, so shots fired after losing it still head for its last position.
        LivingEntity target = TentenClanJutsu.keepOrAcquire(player,
                leap.playerTargetId, leap.range);
        leap.playerTargetId = target == null ? null : target.func_110124_au();
        if (target != null) {
            leap.aimPoint = target.func_213303_ch();
        }
        // Players turn the spiral facing with their head yaw, unlike NPCs, who always face their
        // target.
        leap.yaw = player.field_70759_as;
        // Aims one tick ahead with heightAt(age + 1), because the velocity set now moves the
        // player during the coming tick.
        Vector3d desired = leap.origin.func_72441_c(0.0,
                TentenTwinRisingDragonsMath.heightAt(age + 1), 0.0);
        steer(player, leap, desired);

        // Facing and smoke are only updated while the scrolls still exist.
        if (leap.scrolls != null && leap.scrolls.func_70089_S()) {
            leap.scrolls.setFacing(leap.yaw);
            climbSmoke(player, leap, age);
        }
        // Fires every shot whose scheduled tick has arrived, so shots that fall due on the same
        // tick, or that a late tick skipped past, all go out in order; ten shots at most.
        while (leap.fired < 10
                && age >= TentenTwinRisingDragonsMath.shotTick(leap.fired)) {
            // Without live scrolls there is no spin angle to fire from, so every remaining shot is
            // forfeited.
            if (leap.scrolls == null || !leap.scrolls.func_70089_S()) {
                leap.fired = 10;
                break;
            }
            firePlayer(player, leap, target, leap.fired, age);
            leap.fired++;
        }
        // Reaching the landing tick ends the leap normally, which brings the landing burst and the
        // small downward push.
        if (age >= TentenTwinRisingDragonsMath.landTick()) {
            finishPlayer(player, leap, false);
        }
    }

    /**
     * Fires one player shot. The origin lies on the spiral given by spiralOf(shot), at the current
     * climb height plus 72% of the caster's height, rotated by the scrolls' planted yaw and
     * current spin, so shots leave from where the scroll is drawn.
     */
    private static void firePlayer(ServerPlayerEntity caster, Leap leap, @Nullable LivingEntity target,
            int shot, int age) {
        int spiral = TentenTwinRisingDragonsMath.spiralOf(shot);
        double handHeight = TentenTwinRisingDragonsMath.heightAt(age) + caster.func_213302_cg() * 0.72;
        Vector3d origin = leap.origin.func_178787_e(TentenTwinRisingDragonsMath
                .spiralPoint(spiral, handHeight, leap.scrolls.spinYaw(), leap.scrolls.spinAt(age)));
        int kind = TentenTwinRisingDragonsMath.weaponKind(shot);
        float speed = TentenWeaponScrollMath.velocity(kind);
        Vector3d targetPoint;
        @Nullable LivingEntity homing = null;
        // Kunai (kind 0) with a target aim at 55% of its height and lead its horizontal motion: if
        // the target moves 0.2 blocks per tick on x and leadTicks returns 5, the aim point shifts
        // 1 block along x. The kunai is also given the target to home on.
        if (kind == 0 && target != null) {
            Vector3d fallback = target.func_213303_ch().func_72441_c(0, target.func_213302_cg() * 0.55, 0);
            double lead = TentenWeaponScrollMath.leadTicks(origin.func_72438_d(fallback), speed);
            targetPoint = fallback.func_72441_c(
                    target.func_213322_ci().field_72450_a * lead, 0,
                    target.func_213322_ci().field_72449_c * lead);
            homing = target;
        } else if (target != null) {
            Vector3d aim = target.func_213303_ch();
            targetPoint = aim.func_178787_e(TentenTwinRisingDragonsMath
                    .scatterOffset(shot)).func_72441_c(0, 0.5, 0);
        } else {
            // With no target, kunai aim 0.3 above aimPoint and shuriken get the same scatter and
            // half-block lift as above.
            Vector3d aim = leap.aimPoint;
            targetPoint = (kind == 0
                    ? aim.func_72441_c(0, 0.3, 0)
                    : aim.func_178787_e(TentenTwinRisingDragonsMath
                            .scatterOffset(shot)).func_72441_c(0, 0.5, 0));
        }
        Vector3d direction = targetPoint.func_178788_d(origin);
        // A near-zero direction cannot be normalised, so the shot is skipped; the caller still
        // advances fired, so it is not retried.
        if (direction.func_189985_c() < 1.0E-6) {
            return;
        }
        direction = direction.func_72432_b();
        float damage = kind == 0
                ? leap.kunaiDamage : leap.shurikenDamage;
        // Player shots carry the requirement id and the leap's per-kind damage; a null projectile
        // means nothing was created, so no effects play.
        TentenWeaponScroll.ScrollWeaponProjectile weapon =
                TentenWeaponScroll.ScrollWeaponProjectile.shoot(
                        caster, origin, direction, kind, homing, leap.requirementId, damage);
        if (weapon == null) {
            return;
        }
        // Registers the projectile under the caster's UUID.
        TentenWeaponScroll.trackWeapon(weapon, caster.func_110124_au());
        RockLeeTaijutsu.burstAt(caster, 54, origin, direction, 0.36f, 0);
        // Pitch rises by 0.03 per shot index so the volley climbs in tone; kunai shot 9 plays at
        // 1.1 + 0.27 = 1.37.
        if (kind == 0) {
            RockLeeTaijutsu.sound(caster, SoundEvents.field_187737_v,
                    origin, 0.9f, 1.1f + shot * 0.03f);
        } else {
            RockLeeTaijutsu.sound(caster, SoundEvents.field_203274_ip,
                    origin, 0.5f, 1.65f + shot * 0.03f);
        }
    }

    /**
     * Ends a player leap. The LEAPS entry is removed first, so later ticks and fall events no
     * longer treat the entity as leaping, and the fall guard then takes over from the in-leap fall
     * cancel.
     */
    private static void finishPlayer(LivingEntity entity, Leap leap, boolean broken) {
        LEAPS.remove(entity);
        // Scrolls fade over six ticks only when broken; a normal finish leaves them to run out
        // their lifetime.
        if (leap.scrolls != null && leap.scrolls.func_70089_S()) {
            leap.scrolls.release(broken);
        }
        entity.field_70143_R = 0.0f;
        // Starts the post-leap fall guard: a leap ending at tick 1000 guards falls through tick
        // 1080.
        if (entity.field_70170_p != null) {
            FALL_GUARD.put(entity.func_110124_au(),
                    entity.field_70170_p.func_82737_E()
                            + FALL_GUARD_TICKS);
        }
        // Velocity packets need a live player with a connection; a landed leap gets a small -0.08
        // downward push, while a broken one just has its motion zeroed.
        if (entity instanceof ServerPlayerEntity && entity.func_70089_S()
                && ((ServerPlayerEntity) entity).field_71135_a != null) {
            nudge((ServerPlayerEntity) entity,
                    new Vector3d(0, broken ? 0.0 : -0.08, 0));
            if (!broken) {
                RockLeeTaijutsu.burstAt(entity, 54, entity.func_213303_ch(), new Vector3d(0, 1, 0), 0.5f, 0);
            }
        }
        // The clan system is told of every player leap end, broken or not, whether or not the
        // player is alive.
        if (entity instanceof ServerPlayerEntity) {
            TentenClanJutsu.onLeapEnded((ServerPlayerEntity) entity, leap.requirementId);
        }
    }

    /**
     * Moves the player toward desired by velocity rather than by teleport. The velocity is the
     * step from the previous desired point to the new one, plus 35% of how far the player fell
     * short of the previous point: previous y 1.0, actual 0.8 and desired 2.0 give 1.0 + 0.2 *
     * 0.35 = 1.07 upward. A length over 2.2 is scaled down to exactly 2.2.
     */
    private static void steer(ServerPlayerEntity player, Leap leap, Vector3d desired) {
        Vector3d previous = leap.steerPrev == null ? player.func_213303_ch() : leap.steerPrev;
        Vector3d measuredBend = previous.func_178788_d(player.func_213303_ch());
        Vector3d velocity = desired.func_178788_d(previous)
                .func_178787_e(measuredBend.func_186678_a(
                        PATH_CORRECTION));
        if (velocity.func_189985_c() > MAX_PLAYER_STEP
                * MAX_PLAYER_STEP) {
            velocity = velocity.func_72432_b()
                    .func_186678_a(MAX_PLAYER_STEP);
        }
        // Stores the desired point, not the actual position, so the shortfall is measured against
        // the path on every tick.
        leap.steerPrev = desired;
        player.field_70143_R = 0.0f;
        nudge(player, velocity);
    }

    /**
     * Sets the velocity on the server, sends it to the client at once, and clears the
     * velocity-changed flag since the packet has already gone out.
     */
    private static void nudge(ServerPlayerEntity player, Vector3d velocity) {
        player.func_213317_d(velocity);
        player.field_71135_a.func_147359_a(new SEntityVelocityPacket(player));
        player.field_70133_I = false;
    }

    /**
     * Entity UUID mapped to the last game tick at which its falls are still cancelled. It is keyed
     * by UUID, unlike LEAPS, so entries stay until they expire, are consumed or are cleared.
     */
    private static final Map<UUID, Long> FALL_GUARD = new HashMap<>();

    /**
     * Cancels fall damage on the server for any entity in an active player leap, and for a guarded
     * entity up to its guard tick; NPC leaps are not covered here and depend on hold and finish
     * zeroing fall distance.
     */
    @SubscribeEvent
    public static void onLivingFall(LivingFallEvent event) {
        LivingEntity entity = event.getEntityLiving();
        if (entity == null || entity.field_70170_p == null || entity.field_70170_p.field_72995_K) {
            return;
        }
        Leap leap = LEAPS.get(entity);
        if (leap != null && leap.requirementId != null) {
            event.setCanceled(true);
            return;
        }
        if (FALL_GUARD.isEmpty()) {
            return;
        }
        // The guard is removed on its first fall event whether or not it cancels, so each guard
        // absorbs at most one landing.
        Long guard = FALL_GUARD.remove(entity.func_110124_au());
        if (guard != null && entity.field_70170_p.func_82737_E() <= guard) {
            event.setCanceled(true);
        }
    }

    /**
     * Keeps the fall distance at zero while guarded and drops the guard once the entity has
     * landed, entered water, or the guard has expired.
     */
    private static void expireFallGuard(LivingEntity entity) {
        Long guard = FALL_GUARD.get(entity.func_110124_au());
        if (guard == null) {
            return;
        }
        // Zeroing fall distance every tick while guarded keeps any fall from building up during
        // the guard.
        entity.field_70143_R = 0.0f;
        long now = entity.field_70170_p.func_82737_E();
        // Landing only ends the guard after its first ten ticks: a guard of 1080 was set at 1000,
        // so being on the ground at tick 1005 keeps it and at tick 1011 drops it.
        boolean landed = entity.func_233570_aj_()
                && now > guard - FALL_GUARD_TICKS + 10;
        if (landed || entity.func_70090_H() || now > guard) {
            FALL_GUARD.remove(entity.func_110124_au());
        }
    }

    /**
     * Drops any guard for the entity; null is ignored.
     */
    static void clearFallGuard(@Nullable LivingEntity entity) {
        if (entity != null) {
            FALL_GUARD.remove(entity.func_110124_au());
        }
    }

    private static void climbSmoke(LivingEntity caster, Leap leap, int age) {
        // Smoke only at ages 6, 9, 12, 15, 18 and 21, one puff per spiral each time, twelve in
        // all.
        if (age < 6 || age >= 22 || age % 3 != 0) {
            return;
        }
        // Height is 7.2 blocks times the climb fraction at this age.
        double height = 7.2
                * TentenTwinRisingDragonsMath.climbAt(age);
        for (int spiral = 0; spiral < 2; spiral++) {
            Vector3d point = leap.origin.func_178787_e(TentenTwinRisingDragonsMath
                    .spiralPoint(spiral, height, leap.scrolls.spinYaw(), leap.scrolls.spinAt(age)));
            RockLeeTaijutsu.burstAt(caster, 54, point, new Vector3d(0, 1, 0), 0.45f, 0);
        }
    }

    // ==================================================================
    // NPC casts
    // ==================================================================

    /** @return whether the entity has an active leap. */
    public static boolean isLeaping(@Nullable LivingEntity npc) {
        // Covers both player and NPC leaps.
        return npc != null && LEAPS.containsKey(npc);
    }

    /** NPC cast gate: grounded, free to move and act, 6 to 20 blocks from a visible target. */
    public static boolean canCastNpc(ShinobiNpcEntity.CustomEntity npc, @Nullable LivingEntity target) {
        // Any failed precondition returns false, including an active weapon-scroll volley, root or
        // silence status, being off the ground, riding or in water, and a target in another world.
        if (npc == null || target == null || !npc.func_70089_S() || !target.func_70089_S()
                || target.field_70170_p != npc.field_70170_p
                || !(npc.field_70170_p instanceof ServerWorld)
                || isLeaping(npc) || TentenWeaponScroll.isFiring(npc)
                || !npc.func_233570_aj_() || npc.func_184218_aH() || npc.func_70090_H()
                || CombatControlStatusSystem.isMovementRooted(npc)
                || CombatControlStatusSystem.isJutsuSilenced(npc)) {
            return false;
        }
        // Distance is measured between the two entities and must be 6 to 20 blocks inclusive, with
        // line of sight and a clear column.
        double distance = npc.func_70032_d(target);
        return distance >= 6.0D && distance <= 20.0D
                && npc.func_70685_l(target) && columnClear(npc);
    }

    /** The rising dragons need a clear vertical corridor above the caster. */
    static boolean columnClear(LivingEntity npc) {
        // The NPC's box is widened 0.3 on each horizontal side, then tested for collisions at
        // rises 0.6, 1.5, 2.4 and so on up to about 6.9 blocks, eight checks in all.
        AxisAlignedBB box = npc.func_174813_aQ().func_72314_b(0.3D, 0.0D, 0.3D);
        for (double rise = 0.6D; rise <= 7.0D; rise += 0.9D) {
            if (!npc.field_70170_p.func_226665_a__(npc, box.func_72317_d(0.0D, rise, 0.0D))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Begins the NPC leap: spawns the scrolls, disables the NPC's AI for the duration of the
     * leap (restored on finish) and pins the NPC at the cast origin.
     */
    public static boolean castNpc(ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
        // Runs the full cast gate again, so callers need not check canCastNpc first.
        if (!canCastNpc(npc, target)) {
            return false;
        }
        // The initial facing points from the NPC toward the target.
        float yaw = RockLeeTaijutsu.yawToward(npc.func_213303_ch(), target.func_213303_ch());
        DragonScrollsEntity scrolls = DragonScrollsEntity.spawn(npc, yaw);
        if (scrolls == null) {
            return false;
        }
        // Only AI that was on is turned off here, and only that AI is restored later.
        boolean restoreAi = !npc.func_175446_cd();
        Leap leap = new Leap(npc.field_70170_p.func_82737_E(), target.func_110124_au(),
                npc.func_213303_ch(), restoreAi, yaw);
        leap.scrolls = scrolls;
        LEAPS.put(npc, leap);
        if (restoreAi) {
            npc.func_94061_f(true);
        }
        // Stops pathing and zeroes motion so the NPC starts the climb from rest at the origin.
        npc.func_70661_as().func_75499_g();
        npc.func_213317_d(Vector3d.field_186680_a);
        // The cooldown is raised to at least the scroll lifetime plus 6 ticks and is never
        // lowered.
        npc.setCastCooldown(Math.max(npc.getCastCooldown(),
                TentenTwinRisingDragonsMath.lifetime() + 6));
        hold(npc, leap.origin, yaw);
        // Bark at most once every 400 ticks.
        long now = npc.field_70170_p.func_82737_E();
        // An absent key reads as 0, so the first cast always barks; the next allowed tick is kept
        // in the NPC's persistent data.
        if (now >= npc.getPersistentData().func_74763_f(CAST_BARK_KEY)) {
            npc.getPersistentData().func_74772_a(CAST_BARK_KEY, now + 400L);
            NpcFightRuntime.bark(npc, "twin_rising_dragons");
        }
        // Same opening bursts and sound as a player cast.
        for (int spiral = 0; spiral < 2; spiral++) {
            Vector3d base = leap.origin.func_178787_e(TentenTwinRisingDragonsMath
                    .spiralPoint(spiral, 0.2, yaw, 0.0f));
            RockLeeTaijutsu.burstAt(npc, 54, base, new Vector3d(0, 1, 0), 0.7f, 0);
        }
        RockLeeTaijutsu.sound(npc, SoundEvents.field_219617_ah,
                leap.origin, 1.0f, 0.7f);
        return true;
    }

    // ==================================================================
    // Per-tick updates
    // ==================================================================

    /**
     * Ticks fall guards and active leaps on the server. Entities without a leap cost one
     * map lookup.
     */
    @SubscribeEvent
    public static void onLivingUpdate(LivingEvent.LivingUpdateEvent event) {
        LivingEntity npc = event.getEntityLiving();
        // Client-side updates are ignored because all leap state lives on the server.
        if (npc == null || npc.field_70170_p == null || npc.field_70170_p.field_72995_K) {
            return;
        }
        // Fast exit for the common case of no leaps and no guards.
        if (LEAPS.isEmpty() && FALL_GUARD.isEmpty()) {
            return;
        }
        if (!FALL_GUARD.isEmpty()) {
            // Guard expiry runs for every living entity while any guard exists, not only for
            // entities that are leaping.
            expireFallGuard(npc);
        }
        Leap leap = LEAPS.get(npc);
        if (leap == null) {
            return;
        }
        // A non-null requirementId means a player leap.
        if (leap.requirementId != null) {
            tickPlayer(npc, leap);
            return;
        }
        // An NPC leap whose entity is no longer a live shinobi is dropped at once and its scrolls
        // are removed outright, without the fade or finish effects.
        if (!(npc instanceof ShinobiNpcEntity.CustomEntity) || !npc.func_70089_S()) {
            LEAPS.remove(npc);
            if (leap.scrolls != null) {
                leap.scrolls.func_70106_y();
            }
            return;
        }
        ShinobiNpcEntity.CustomEntity shinobi = (ShinobiNpcEntity.CustomEntity) npc;
        ServerWorld level = (ServerWorld) shinobi.field_70170_p;
        int age = (int) (level.func_82737_E() - leap.start);
        // Break the leap if the NPC was pushed away from its climb path.
        Vector3d expected = leap.origin.func_72441_c(0.0,
                TentenTwinRisingDragonsMath.heightAt(Math.max(0, age - 1)), 0.0);
        // Compares with heightAt(age - 1), clamped at 0, because that is where hold placed the NPC
        // on the previous tick; being more than 2.5 blocks off breaks the leap.
        if (shinobi.func_213303_ch().func_72438_d(expected) > 2.5D) {
            finish(shinobi, leap, true);
            return;
        }
        // Keep facing the target while it is alive.
        Entity target = level.func_217461_a(leap.targetId);
        // A missing or dead target leaves the yaw unchanged and, further down, forfeits all
        // remaining shots.
        LivingEntity aim = target instanceof LivingEntity && target.func_70089_S()
                ? (LivingEntity) target : null;
        if (aim != null) {
            leap.yaw = RockLeeTaijutsu.yawToward(shinobi.func_213303_ch(),
                    aim.func_213303_ch());
        }
        // Each tick the NPC is placed at this tick's climb height instead of being steered, which
        // also zeroes its motion and fall distance.
        hold(shinobi, leap.origin.func_72441_c(0.0,
                TentenTwinRisingDragonsMath.heightAt(age), 0.0), leap.yaw);
        if (leap.scrolls != null && leap.scrolls.func_70089_S()) {
            leap.scrolls.setFacing(leap.yaw);
            climbSmoke(shinobi, leap, age);
        }
        while (leap.fired < 10
                && age >= TentenTwinRisingDragonsMath.shotTick(leap.fired)) {
            // Unlike players, NPCs need a live target to fire at all.
            if (aim == null || leap.scrolls == null || !leap.scrolls.func_70089_S()) {
                leap.fired = 10;
                break;
            }
            fire(shinobi, leap, aim, leap.fired, age);
            leap.fired++;
        }
        if (age >= TentenTwinRisingDragonsMath.landTick()) {
            finish(shinobi, leap, false);
        }
    }

    /**
     * Fires one NPC shot from the rising spiral: kunai lead and home on the target's chest,
     * shuriken are scattered around the target's position.
     */
    private static void fire(ShinobiNpcEntity.CustomEntity npc, Leap leap, LivingEntity target,
            int shot, int age) {
        int spiralIndex = TentenTwinRisingDragonsMath.spiralOf(shot);
        double handHeight = TentenTwinRisingDragonsMath.heightAt(age) + npc.func_213302_cg() * 0.72;
        Vector3d origin = leap.origin.func_178787_e(TentenTwinRisingDragonsMath.spiralPoint(
                spiralIndex, handHeight, leap.scrolls.spinYaw(), leap.scrolls.spinAt(age)));
        int kind = TentenTwinRisingDragonsMath.weaponKind(shot);
        float speed = TentenWeaponScrollMath.velocity(kind);
        Vector3d targetPoint; LivingEntity homing;
        if (kind == 0) {
            Vector3d fallback = target.func_213303_ch().func_72441_c(0, target.func_213302_cg() * 0.55, 0);
            double lead = TentenWeaponScrollMath.leadTicks(origin.func_72438_d(fallback), speed);
            targetPoint = fallback.func_72441_c(
                    target.func_213322_ci().field_72450_a * lead, 0,
                    target.func_213322_ci().field_72449_c * lead);
            homing = target;
        } else {
            targetPoint = target.func_213303_ch().func_178787_e(TentenTwinRisingDragonsMath.scatterOffset(shot))
                    .func_72441_c(0, 0.5, 0);
            homing = null;
        }
        Vector3d direction = targetPoint.func_178788_d(origin);
        if (direction.func_189985_c() < 1.0E-6) {
            return;
        }
        direction = direction.func_72432_b();
        TentenWeaponScroll.ScrollWeaponProjectile weapon =
                TentenWeaponScroll.ScrollWeaponProjectile.shoot(npc, origin, direction, kind, homing);
        TentenWeaponScroll.trackWeapon(weapon, npc.func_110124_au());
        RockLeeTaijutsu.burstAt(npc, 54, origin, direction, 0.36f, 0);
        if (kind == 0) {
            RockLeeTaijutsu.sound(npc, SoundEvents.field_187737_v,
                    origin, 0.9f, 1.1f + shot * 0.03f);
        } else {
            RockLeeTaijutsu.sound(npc, SoundEvents.field_203274_ip,
                    origin, 0.5f, 1.65f + shot * 0.03f);
        }
    }

    /**
     * Ends an NPC leap, mirroring finishPlayer but without a fall guard or velocity packet;
     * zeroing fall distance and motion here is what spares the NPC landing damage.
     */
    private static void finish(ShinobiNpcEntity.CustomEntity npc, Leap leap, boolean broken) {
        LEAPS.remove(npc);
        if (leap.scrolls != null && leap.scrolls.func_70089_S()) {
            leap.scrolls.release(broken);
        }
        npc.field_70143_R = 0.0f; // no landing damage from the leap
        npc.func_213317_d(Vector3d.field_186680_a);
        // AI is re-enabled only for a live NPC whose AI was on at cast time.
        if (leap.restoreAi && npc.func_70089_S()) {
            npc.func_94061_f(false);
        }
        npc.field_70160_al = true;
        if (!broken) {
            RockLeeTaijutsu.burstAt(npc, 54, npc.func_213303_ch(), new Vector3d(0, 1, 0), 0.5f, 0);
        }
    }

    /**
     * Pins the NPC at a point with zero motion and no fall distance, and sets rotation, head and
     * body yaw together so that all three face the same way.
     */
    private static void hold(ShinobiNpcEntity.CustomEntity npc, Vector3d at, float yaw) {
        npc.func_70107_b(at.field_72450_a, at.field_72448_b, at.field_72449_c);
        npc.func_213317_d(Vector3d.field_186680_a);
        npc.field_70143_R = 0.0f;
        npc.field_70160_al = true;
        npc.field_70177_z = yaw;
        npc.field_70759_as = yaw;
        npc.field_70761_aq = yaw;
    }

    /**
     * Drops leaps whose entity is in the unloaded server world; fall guards are keyed by UUID with
     * no world, so they are cleared all at once, and only when that world has no players left.
     */
    @SubscribeEvent
    public static void onWorldUnload(WorldEvent.Unload event) {
        if (event.getWorld() == null || event.getWorld().func_201670_d()) {
            return;
        }
        LEAPS.keySet().removeIf(npc -> npc.field_70170_p == event.getWorld());
        if (event.getWorld().func_217369_A().isEmpty()) {
            FALL_GUARD.clear();
        }
    }

    @SubscribeEvent
    public static void onServerStopped(FMLServerStoppedEvent event) {
        // Clears all leap and guard state when the server stops.
        LEAPS.clear();
        FALL_GUARD.clear();
    }

    /**
     * The pair of dragon scrolls planted at the caster's feet for the duration of the leap.
     */
    public static final class DragonScrollsEntity extends Entity
            implements IEntityAdditionalSpawnData, JutsuCollisionTransparent,
            NpcEncounterPrivacy.FollowsCasterPrivacy, StoryNpcPoseDriver {
        /**
         * Network id of the caster, -1 until set; synced so that getOwnerEntity resolves on both
         * sides.
         */
        private static final DataParameter<Integer> OWNER_ID =
                EntityDataManager.func_187226_a(DragonScrollsEntity.class, DataSerializers.field_187192_b);
        /**
         * Current facing, updated by the leap each tick.
         */
        private static final DataParameter<Float> FACING =
                EntityDataManager.func_187226_a(DragonScrollsEntity.class, DataSerializers.field_187193_c);
        /**
         * Server tick count mirrored to clients so their tick count can catch up.
         */
        private static final DataParameter<Integer> SERVER_AGE =
                EntityDataManager.func_187226_a(DragonScrollsEntity.class, DataSerializers.field_187192_b);
        /**
         * Tick count at which a broken leap released the scrolls, or -1 if never released; drives
         * the fade and the early removal.
         */
        private static final DataParameter<Integer> RELEASED_AT =
                EntityDataManager.func_187226_a(DragonScrollsEntity.class, DataSerializers.field_187192_b);

        /**
         * Yaw at spawn, sent in the spawn data rather than as synced data, and unchanged for the
         * entity's life.
         */
        private float plantYaw;

        /**
         * Client constructor used by the spawn packet; the payload is read afterwards in
         * readSpawnData.
         */
        public DragonScrollsEntity(FMLPlayMessages.SpawnEntity packet, World level) {
            this(DRAGON_SCROLLS, level);
        }

        public DragonScrollsEntity(EntityType<? extends DragonScrollsEntity> type, World level) {
            super(type, level);
            // No clipping and no gravity, and it is rendered even when its tiny box is out of
            // view.
            this.field_70145_X = true;
            this.func_189654_d(true);
            this.field_70158_ak = true;
        }

        @Nullable
        static DragonScrollsEntity spawn(LivingEntity owner, float yaw) {
            DragonScrollsEntity scrolls = new DragonScrollsEntity(DRAGON_SCROLLS, owner.field_70170_p);
            scrolls.field_70180_af.func_187227_b(OWNER_ID, owner.func_145782_y());
            scrolls.field_70180_af.func_187227_b(FACING, yaw);
            scrolls.plantYaw = yaw;
            scrolls.func_70107_b(owner.func_226277_ct_(), owner.func_226278_cu_(), owner.func_226281_cx_());
            // Returns null if the world refuses the entity, which makes both cast paths abort.
            return owner.field_70170_p.func_217376_c(scrolls) ? scrolls : null;
        }

        void setFacing(float yaw) {
            field_70180_af.func_187227_b(FACING, yaw);
        }

        public float getFacing() {
            return field_70180_af.func_187225_a(FACING);
        }

        /** The yaw at which the scrolls were planted. */
        public float spinYaw() {
            return plantYaw;
        }

        /** The shared spin angle, four degrees per tick. */
        public float spinAt(float age) {
            // Age 10 gives 40; every shot and smoke position uses this same angle, so they follow
            // the scrolls' spin.
            return age * 4.0f;
        }

        /** Marks a broken leap so the scrolls collapse over the next ticks. */
        void release(boolean easeOut) {
            // A normal finish records nothing, so the scrolls keep animating until their lifetime
            // ends.
            if (easeOut) {
                this.field_70180_af.func_187227_b(RELEASED_AT, this.field_70173_aa);
            }
        }

        /** Climb amount, fading to zero over six ticks after a break. */
        public float climbAt(float age) {
            float climb = TentenTwinRisingDragonsMath.climbAt(age);
            int released = this.field_70180_af.func_187225_a(RELEASED_AT);
            if (released >= 0) {
                // Released at 20 and sampled at age 23, the factor is 1 - 3/6 = 0.5; from age 26
                // on it is 0, and before the release tick it stays 1.
                climb *= 1.0f - MathHelper.func_76131_a((age - released)
                        / 6.0F, 0.0f, 1.0f);
            }
            return climb;
        }

        /** Paper open amount, fading out the same way after a break. */
        public float openAt(float age) {
            float open = TentenTwinRisingDragonsMath.paperOpenAt(age);
            int released = this.field_70180_af.func_187225_a(RELEASED_AT);
            if (released >= 0) {
                open *= 1.0f - MathHelper.func_76131_a((age - released)
                        / 6.0F, 0.0f, 1.0f);
            }
            return open;
        }

        @Nullable
        public LivingEntity getOwnerEntity() {
            Entity owner = field_70170_p.func_73045_a(field_70180_af.func_187225_a(OWNER_ID));
            return owner instanceof LivingEntity ? (LivingEntity) owner : null;
        }

        @Nullable
        @Override
        public float[] storyPoseRig(float age) {
            // No pose once broken or shortly after the landing.
            if (field_70180_af.func_187225_a(RELEASED_AT) >= 0) {
                return null;
            }
            return age > TentenTwinRisingDragonsMath.landTick()
                    + 4 ? null
                            : TentenTwinRisingDragonsMath.rig(age);
        }

        @Override
        protected void func_70088_a() {
            // Defaults: no owner, facing 0, age 0 and not released.
            field_70180_af.func_187214_a(OWNER_ID, -1);
            field_70180_af.func_187214_a(FACING, 0.0f);
            field_70180_af.func_187214_a(SERVER_AGE, 0);
            field_70180_af.func_187214_a(RELEASED_AT, -1);
        }

        @Override
        public void func_70071_h_() {
            super.func_70071_h_();
            // Zeroed every tick so the entity stays where it was planted.
            func_213317_d(Vector3d.field_186680_a);
            if (field_70170_p.field_72995_K) {
                // A client's tick count only ever rises to the synced server age, so a client that
                // starts tracking late resumes the animation at the right point.
                field_70173_aa = Math.max(field_70173_aa, field_70180_af.func_187225_a(SERVER_AGE));
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> TentenWeaponScrollRenderer.tickDragonScrolls(this));
                return;
            }
            // Publishes the server age each tick for that client catch-up.
            field_70180_af.func_187227_b(SERVER_AGE, field_70173_aa);
            LivingEntity owner = getOwnerEntity();
            int released = field_70180_af.func_187225_a(RELEASED_AT);
            // Broken scrolls last six ticks past the release; otherwise they last the full
            // lifetime.
            boolean over = released >= 0
                    ? field_70173_aa >= released + 6
                    : field_70173_aa >= TentenTwinRisingDragonsMath.lifetime();
            // Also removed when the owner is gone, dead or removed; the closing bursts play only
            // for NPC or player owners, so with a null owner the scrolls just disappear.
            if (owner == null || !owner.func_70089_S() || owner.field_70128_L || over) {
                if (owner instanceof ShinobiNpcEntity.CustomEntity
                        || owner instanceof ServerPlayerEntity) {
                    for (int spiral = 0; spiral < 2; spiral++) {
                        Vector3d base = func_213303_ch().func_178787_e(
                                TentenTwinRisingDragonsMath.spiralPoint(spiral, 0.3, plantYaw, spinAt(field_70173_aa)));
                        RockLeeTaijutsu.burstAt(owner, 54, base,
                                new Vector3d(0, 1, 0), 0.55f, 0);
                    }
                }
                func_70106_y();
            }
        }

        @Nullable @Override
        public Entity privacyCaster() {
            LivingEntity owner = getOwnerEntity();
            // Only NPC owners act as the privacy caster; player-owned scrolls return null.
            return owner instanceof ShinobiNpcEntity.CustomEntity ? owner : null;
        }
        @Override public boolean func_70097_a(DamageSource source, float amount) { return false; }
        @Override public boolean func_70067_L() { return false; }
        @Override public boolean func_70104_M() { return false; }
        /**
         * Loading from saved data discards the scrolls, and the save hook below reports nothing to
         * write, so they never persist.
         */
        @Override protected void func_70037_a(CompoundNBT compound) { func_70106_y(); }
        @Override protected void func_213281_b(CompoundNBT compound) {}
        @Override public boolean func_184198_c(CompoundNBT compound) { return false; }
        /**
         * Uses the Forge spawn packet so the writeSpawnData payload reaches the client.
         */
        @Override public IPacket<?> func_213297_N() { return NetworkHooks.getEntitySpawningPacket(this); }
        @Override
        public void writeSpawnData(PacketBuffer buffer) {
            // The order must match readSpawnData: owner id, planted yaw, then tick count.
            buffer.func_150787_b(field_70180_af.func_187225_a(OWNER_ID));
            buffer.writeFloat(plantYaw);
            buffer.func_150787_b(field_70173_aa);
        }
        @Override
        public void readSpawnData(PacketBuffer buffer) {
            StrictPacketValidator.requirePayload(buffer, "Twin dragon scrolls spawn data");
            field_70180_af.func_187227_b(OWNER_ID, buffer.func_150792_a());
            // A non-finite yaw falls back to 0 and is also used as the initial facing.
            float decoded = buffer.readFloat();
            plantYaw = Float.isFinite(decoded) ? decoded : 0.0F;
            field_70180_af.func_187227_b(FACING, plantYaw);
            // A negative age is raised to 0; the trailing-bytes check after it fails the read if
            // the buffer holds more than these three values.
            field_70173_aa = Math.max(0, buffer.func_150792_a());
            StrictPacketValidator.requireNoTrailingBytes(buffer, "Twin dragon scrolls spawn data");
        }
    }
}
