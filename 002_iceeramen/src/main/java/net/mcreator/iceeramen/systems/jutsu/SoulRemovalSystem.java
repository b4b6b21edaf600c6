/*
 * Runs the Rinnegan soul-removal technique on the server for players, Pain path NPCs and story
 * actors: each entry point validates the caster and a target, then begin spends chakra, spawns a
 * visual entity and records an ActiveCast keyed by owner UUID in a per-world map. Each world tick
 * re-validates every active cast, ramps a movement slow on the target for the duration and then
 * calls complete to deal the final damage. finish is the single teardown path; it clears the slow,
 * despawns the visual and removes the entry. Death, logout, dimension change, respawn cloning and
 * world unload all force casts involving the entity or world to finish.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.mcreator.iceeramen.entity.PainPathEntity;
import net.mcreator.iceeramen.entity.SusanooPilotEntity;
import net.mcreator.iceeramen.systems.bosses.tailedbeast.TailedBeastRaidEntity;
import net.mcreator.iceeramen.systems.progression.DojutsuStateSystem;
import net.mcreator.iceeramen.systems.progression.JutsuCastContext;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.systems.progression.JutsuCopyAuthority;
import net.mcreator.iceeramen.systems.progression.JutsuRequirementHelper;
import net.mcreator.iceeramen.systems.progression.JutsuTreeSystem;
import net.mcreator.iceeramen.systems.progression.MovementSlowCoordinator;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.DamageSource;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class SoulRemovalSystem {
    public static final String REQUIREMENT_ID = "rinnegan_soul_removal";
    public static final String UNLOCK_ID = "iceeramen:rinnegan_soul_removal_unlock";

    public static final String HUMAN_UNLOCK_ID = "iceeramen:rinnegan_human_path";
    public static final int LEARN_COST = 6;
    public static final double CHAKRA_COST = 200.0;
    public static final int COOLDOWN_TICKS = 1800;
    public static final int DURATION_TICKS = 60;
    public static final int SLOW_RAMP_TICKS = 36;
    public static final int SUCCESS_SLOW_TICKS = 60;
    public static final double INITIAL_SLOW = 0.20;
    public static final double MAXIMUM_SLOW = 0.80;
    public static final double RANGE = 20.0;
    public static final double TARGET_HITBOX_SCALE = 5.0;
    public static final double TARGET_LOCK_ASSIST = 0.28;
    public static final double EXECUTION_FRACTION = 0.05;
    public static final double DAMAGE_FRACTION = 0.15;
    public static final float RAID_DAMAGE_CAP = 450.0F;

    /**
     * Holds at most one active cast per owner UUID in each server world. The weak keys let an
     * unloaded world be collected, and insertion order fixes the order in which tick visits casts.
     */
    private static final Map<ServerWorld, Map<UUID, ActiveCast>> WORLDS =
            new WeakHashMap<ServerWorld, Map<UUID, ActiveCast>>();

    private SoulRemovalSystem() {
    }

    /**
     * Player entry point: the player must be authorized, have no running cast and pass the
     * requirement check before aiming. Returns false without spending chakra on any of these
     * failures.
     */
    public static boolean start(JutsuCastContext context) {
        JutsuCastContext cast = JutsuCastContext.require(
                context, "Soul Removal", REQUIREMENT_ID);
        ServerPlayerEntity owner = cast.getPlayer();
        if (!authorized(owner) || isActive(owner)
                || !JutsuRequirementHelper.canUse(owner, REQUIREMENT_ID, true)) {
            return false;
        }
        // The filter resolves each candidate before testing eligibility, so aiming at a Susanoo
        // pilot is judged against the player who owns it.
        LivingEntity target = AimedTargetingSupport.findTarget(
                owner, RANGE, TARGET_LOCK_ASSIST, TARGET_HITBOX_SCALE,
                candidate -> eligible(owner, resolveTarget(candidate)));
        target = resolveTarget(target);
        if (target == null) {
            owner.func_146105_b(new StringTextComponent(
                    "Soul Removal requires a visible target within 20 blocks."),
                    false);
            // The player has already been told why the cast failed, so the context is marked
            // before returning false.
            cast.suppressFailureMessage();
            return false;
        }
        return begin(RinneganCast.player(cast), target);
    }

    /**
     * NPC entry point, checked in the order ability, idle and target eligibility, so begin only
     * runs once every check has passed.
     */
    public static boolean startNpc(PainPathEntity owner, LivingEntity target) {
        target = resolveTarget(target);
        return owner.canCast(REQUIREMENT_ID) && !isActive(owner)
                && eligible(owner, target)
                && begin(RinneganCast.npc(owner, REQUIREMENT_ID), target);
    }

    public static boolean startStory(LivingEntity actor, LivingEntity target) {
        target = resolveTarget(target);
        return canStartStory(actor, target)
                && begin(RinneganCast.story(actor, REQUIREMENT_ID), target);
    }

    /**
     * Also used on its own to ask whether a story actor could cast now; it resolves the target
     * itself, so callers may pass a Susanoo pilot.
     */
    public static boolean canStartStory(LivingEntity actor, LivingEntity target) {
        target = resolveTarget(target);
        return RinneganStoryActors.isStoryActor(actor)
                && authorized(actor)
                && !isActive(actor) && eligible(actor, target);
    }

    /**
     * Shared start path once validation has passed. The order is chakra, visual spawn,
     * registration, cooldown and then the first slow, so every earlier step can be undone if
     * spawning fails.
     */
    private static boolean begin(RinneganCast cast, LivingEntity target) {
        LivingEntity owner = cast.actor();
        // The effective cost is read before spending so the refund returns exactly what was
        // charged after any cost modifiers.
        double spent = JutsuCombatService.getEffectiveMoveChakraCost(
                owner, CHAKRA_COST);
        if (!cast.spendChakra(CHAKRA_COST)) {
            return false;
        }
        ServerWorld world = (ServerWorld) owner.field_70170_p;
        SoulRemovalEntity visual = null;
        boolean spawned;
        try {
            visual = new SoulRemovalEntity(
                    RinneganJutsuEntities.SOUL_REMOVAL, world);
            visual.configure(owner, target, world.func_82737_E());
            spawned = world.func_217376_c(visual);
        } catch (RuntimeException failure) {
            if (visual != null) {
                visual.func_70106_y();
            }
            RinneganCast.refund(owner, spent, "Soul Removal failed-spawn refund");
            throw failure;
        }
        if (!spawned) {
            visual.func_70106_y();
            RinneganCast.refund(owner, spent, "Soul Removal failed-spawn refund");
            return false;
        }
        ActiveCast active = new ActiveCast(
                owner, target, visual, world.func_82737_E());
        WORLDS.computeIfAbsent(world, key -> new LinkedHashMap<>())
                .put(owner.func_110124_au(), active);
        // The cooldown is set only after the cast is registered, so a failed spawn leaves the
        // caster free to try again.
        cast.setCooldown(COOLDOWN_TICKS);
        // The cast has already begun; a protected target ends it at once
        // instead of receiving the extraction slow.
        try (JutsuEffectContext.Scope ignored = JutsuEffectContext.enterDirect(
                REQUIREMENT_ID, visual.func_110124_au(), owner)) {
            if (PretaChakraAbsorptionSystem.tryProtectTarget(
                    target, owner, REQUIREMENT_ID)) {
                finish(active);
            } else {
                // Age 0 gives the initial 20% slow from the first tick rather than waiting for the
                // next world tick.
                applyExtractionSlow(active, 0L);
            }
        }
        return true;
    }

    /**
     * A Susanoo pilot stands in for its owning player, so damage and the slow land on the player;
     * any other entity, or null, is returned unchanged.
     */
    static LivingEntity resolveTarget(LivingEntity target) {
        return target instanceof SusanooPilotEntity
                ? ((SusanooPilotEntity) target).getOwnerPlayer() : target;
    }

    /**
     * True only while the owner's own world holds an entry for its UUID; owners not in a server
     * world never count as active.
     */
    public static boolean isActive(LivingEntity owner) {
        if (owner == null || !(owner.field_70170_p instanceof ServerWorld)) {
            return false;
        }
        Map<UUID, ActiveCast> states =
                WORLDS.get((ServerWorld) owner.field_70170_p);
        return states != null && states.containsKey(owner.func_110124_au());
    }

    /**
     * Story actors are checked first and need only the Rinnegan plus the learned technique. Pain
     * paths also need their technique state active, players go to the stricter overload, and any
     * other entity is refused.
     */
    static boolean authorized(LivingEntity owner) {
        if (RinneganStoryActors.isStoryActor(owner)) {
            return RinneganCast.rinnegan(owner)
                    && RinneganCast.learned(owner, REQUIREMENT_ID);
        }
        if (owner instanceof PainPathEntity) {
            return PainTechnique.active((PainPathEntity) owner)
                    && RinneganCast.rinnegan(owner)
                    && RinneganCast.learned(owner, REQUIREMENT_ID);
        } else if (owner instanceof ServerPlayerEntity) {
            return authorized((ServerPlayerEntity) owner);
        }
        return false;
    }

    /**
     * The player must be alive, not removed, not a spectator and still connected. Because && binds
     * tighter than ||, a copy grant alone is enough; otherwise an active Rinnegan plus all three
     * unlocks and the tree node are all required.
     */
    static boolean authorized(ServerPlayerEntity owner) {
        return owner != null && owner.field_70170_p instanceof ServerWorld
                && owner.func_70089_S() && !owner.field_70128_L
                && !owner.func_175149_v() && owner.field_71135_a != null
                && (JutsuCopyAuthority.grants(owner, REQUIREMENT_ID)
                || DojutsuStateSystem.isRinneganActive(owner)
                && JutsuRequirementHelper.hasUnlock(
                owner, "iceeramen:rinnegan_unlock")
                && JutsuRequirementHelper.hasUnlock(owner, HUMAN_UNLOCK_ID)
                && JutsuRequirementHelper.hasUnlock(owner, UNLOCK_ID)
                && JutsuTreeSystem.isRequirementNodeUnlocked(
                owner, REQUIREMENT_ID));
    }

    /**
     * Re-run on every tick, so a target that leaves range, breaks line of sight, becomes friendly
     * or moves behind a suppression or wood-wall effect ends the cast at once.
     */
    static boolean eligible(LivingEntity owner, LivingEntity target) {
        return owner != null && target != null
                && owner.field_70170_p == target.field_70170_p
                && !target.field_70128_L
                && inRange(owner.func_174824_e(1.0F), targetCenter(target))
                && JutsuRadialCombat.canAffectHostileTarget(owner, target)
                && !JutsuRadialCombat
                .isFriendlyOrProtectedByCombatRelation(owner, target)
                && AimedTargetingSupport.hasLineOfSight(owner, target)
                && !DeepForestAreaControlSystem.isTargetSuppressed(
                (ServerWorld) owner.field_70170_p, target, owner)
                && !YamatoWoodLockingWallCastHelper
                .isOutsideEffectBlocked(owner, target);
    }

    /**
     * Aims at 58% of the target's height above its feet; a 1.8-block-tall entity is measured at
     * 1.044 blocks up.
     */
    private static Vector3d targetCenter(LivingEntity target) {
        return target.func_213303_ch().func_72441_c(
                0.0, target.func_213302_cg() * 0.58, 0.0);
    }

    /**
     * Compares squared distances to avoid a square root, so the limit is 400 for a 20-block range;
     * a non-finite distance counts as out of range.
     */
    static boolean inRange(Vector3d eye, Vector3d targetCenter) {
        return eye != null && targetCenter != null
                && Double.isFinite(eye.func_72436_e(targetCenter))
                && eye.func_72436_e(targetCenter) <= RANGE * RANGE;
    }

    public static float completionDamage(float health, float maximum) {
        return completionDamage(health, maximum, false);
    }

    /**
     * Invalid or non-positive inputs deal nothing. Raid targets take their current health capped
     * at 450. Otherwise, with 100 max health, a target at 4 health (at or below 5) is executed for
     * 4, while one at 50 takes 15.
     */
    static float completionDamage(
            float health, float maximum, boolean raidTarget) {
        if (!Float.isFinite(health) || !Float.isFinite(maximum)
                || health <= 0.0F || maximum <= 0.0F) {
            return 0.0F;
        }
        if (raidTarget) {
            return Math.min(health, RAID_DAMAGE_CAP);
        }
        return health <= (float) (maximum * EXECUTION_FRACTION)
                ? health : (float) (maximum * DAMAGE_FRACTION);
    }

    /**
     * The slow rises linearly over 36 ticks and then holds: age 0 gives 0.20, age 18 gives 0.50
     * and age 36 or more gives 0.80; negative ages clamp to 0.20.
     */
    static double extractionSlow(long age) {
        double progress = Math.max(
                0.0, Math.min(1.0, age / (double) SLOW_RAMP_TICKS));
        return INITIAL_SLOW + (MAXIMUM_SLOW - INITIAL_SLOW) * progress;
    }

    /**
     * The short duration of 2 means the slow lapses almost immediately unless tick renews it, so a
     * cast that stops being ticked cannot leave the target slowed.
     */
    static void applyExtractionSlow(ActiveCast active, long age) {
        MovementSlowCoordinator.apply(active.target, active.slowSourceId,
                extractionSlow(age), 2);
    }

    @SubscribeEvent
    public static void onWorldTick(TickEvent.WorldTickEvent event) {
        if (event.phase == TickEvent.Phase.END
                && event.world instanceof ServerWorld) {
            tick((ServerWorld) event.world);
        }
    }

    static void tick(ServerWorld world) {
        Map<UUID, ActiveCast> states = WORLDS.get(world);
        if (states == null) {
            return;
        }
        // Iterates over a copy because finish and complete remove entries from this map during the
        // loop.
        for (ActiveCast active : new ArrayList<>(states.values())) {
            if (active.ended) {
                continue;
            }
            // Owner and target are re-validated every tick; a change of world, a removed visual or
            // loss of authorization ends the cast without damage.
            if (!authorized(active.owner)
                    || active.owner.field_70170_p != world
                    || active.target.field_70170_p != world
                    || active.visual.field_70128_L
                    || !eligible(active.owner, active.target)) {
                finish(active);
                continue;
            }
            long now = world.func_82737_E();
            // A game time earlier than the recorded start cannot give a meaningful age, so the
            // cast is ended rather than ramped.
            if (now < active.startTick) {
                finish(active);
                continue;
            }
            try (JutsuEffectContext.Scope ignored =
                    JutsuEffectContext.enterDirect(
                            REQUIREMENT_ID,
                            active.visual.func_110124_au(),
                            active.owner)) {
                // A protected target ends the cast; otherwise the slow ramps
                // up until the duration elapses and the removal completes.
                if (PretaChakraAbsorptionSystem.tryProtectTarget(
                        active.target, active.owner, REQUIREMENT_ID)) {
                    finish(active);
                } else if (now - active.startTick < DURATION_TICKS) {
                    applyExtractionSlow(active, now - active.startTick);
                } else {
                    complete(active);
                }
            }
        }
    }

    /**
     * finish runs first so the cast is marked ended and deregistered before damage is dealt, which
     * keeps reentrant events such as the target's death from finishing it twice.
     */
    static void complete(ActiveCast active) {
        if (active.ended) {
            return;
        }
        finish(active);
        float healthBefore = active.target.func_110143_aJ();
        try (JutsuEffectContext.Scope ignored =
                JutsuEffectContext.enterDirect(
                        REQUIREMENT_ID,
                        active.visual.func_110124_au(),
                        active.owner)) {
            // The 60-tick success slow is applied only if the hit landed, actually lowered health
            // and the target is still alive in the owner's world.
            if (applyCompletion(active.owner, active.target)
                    && active.target.func_110143_aJ() < healthBefore
                    && active.target.func_70089_S()
                    && !active.target.field_70128_L
                    && active.target.field_70170_p == active.owner.field_70170_p) {
                MovementSlowCoordinator.apply(active.target,
                        active.slowSourceId, MAXIMUM_SLOW, SUCCESS_SLOW_TICKS);
            }
        }
    }

    /**
     * Returns whether the damage call accepted the hit; zero computed damage skips the call and
     * returns false.
     */
    static boolean applyCompletion(LivingEntity owner, LivingEntity target) {
        float damage = completionDamage(
                target.func_110143_aJ(), target.func_110138_aP(),
                target instanceof TailedBeastRaidEntity);
        if (damage <= 0.0F) {
            return false;
        }
        DamageSource source = ElementalJutsuDamage.soulRemoval(owner);
        // Damage-immunity time is cleared so recent hits cannot absorb the completion damage, and
        // the finally block restores the old value even if the damage call throws.
        int resistance = target.field_70172_ad;
        target.field_70172_ad = 0;
        try {
            return target.func_70097_a(source, damage);
        } finally {
            target.field_70172_ad = resistance;
        }
    }

    /**
     * Idempotent through the ended flag. Removal only succeeds where the owner's UUID still maps
     * to this exact cast, and every world is searched because the owner may have changed worlds.
     */
    private static void finish(ActiveCast active) {
        if (active.ended) {
            return;
        }
        active.ended = true;
        for (Map<UUID, ActiveCast> states : WORLDS.values()) {
            states.remove(active.owner.func_110124_au(), active);
        }
        try (JutsuEffectContext.Scope ignored =
                JutsuEffectContext.enterDirect(
                        REQUIREMENT_ID,
                        active.visual.func_110124_au(),
                        active.owner)) {
            // The slow source is unique to this cast's visual, so clearing it leaves slows from
            // other casts on the same target in place.
            MovementSlowCoordinator.clearSource(
                    active.target, active.slowSourceId);
        }
        if (!active.visual.field_70128_L) {
            active.visual.func_70106_y();
        }
    }

    /**
     * Ends every cast in any world where the entity is either the owner or the target, matched by
     * UUID. Both maps are copied first because finish mutates them.
     */
    public static void forceEnd(Entity participant) {
        if (participant == null) {
            return;
        }
        for (Map<UUID, ActiveCast> states : new ArrayList<>(WORLDS.values())) {
            for (ActiveCast active : new ArrayList<>(states.values())) {
                if (active.owner.func_110124_au()
                        .equals(participant.func_110124_au())
                        || active.target.func_110124_au()
                        .equals(participant.func_110124_au())) {
                    finish(active);
                }
            }
        }
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        forceEnd(event.getEntityLiving());
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        forceEnd(event.getPlayer());
    }

    @SubscribeEvent
    public static void onDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        forceEnd(event.getPlayer());
    }

    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        // Uses the pre-respawn entity, whose UUID the recorded casts still reference.
        forceEnd(event.getOriginal());
    }

    @SubscribeEvent
    public static void onUnload(WorldEvent.Unload event) {
        if (!(event.getWorld() instanceof ServerWorld)) {
            return;
        }
        // The world's map is detached first, so finish finds nothing left to remove there but
        // still clears slows and despawns visuals.
        Map<UUID, ActiveCast> states = WORLDS.remove((ServerWorld) event.getWorld());
        if (states != null) {
            for (ActiveCast active : new ArrayList<>(states.values())) {
                finish(active);
            }
        }
    }

    /**
     * One running cast. Only ended changes after construction, and once set it makes finish and
     * complete no-ops.
     */
    static final class ActiveCast {
        final LivingEntity owner;
        final LivingEntity target;
        final SoulRemovalEntity visual;
        final long startTick;
        final String slowSourceId;
        boolean ended;

        ActiveCast(LivingEntity owner, LivingEntity target,
                   SoulRemovalEntity visual, long startTick) {
            this.owner = owner;
            this.target = target;
            this.visual = visual;
            this.startTick = startTick;
            // Keying the slow source by the visual's UUID keeps it distinct for every cast.
            this.slowSourceId = REQUIREMENT_ID + ":" + visual.func_110124_au();
        }
    }
}
