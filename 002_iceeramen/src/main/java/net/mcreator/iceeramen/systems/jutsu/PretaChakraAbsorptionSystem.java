/*
 * Runs a timed, channelled chakra-absorption hold for players, Pain path entities and story
 * actors, keeping one ActiveState per owner UUID in a map for each server world. start checks the
 * caster, spawns a visual entity, pays the opening cost and registers the state; tick then charges
 * upkeep once per game tick, siphons chakra from nearby hostile players every few paid ticks, and
 * ends the hold when time, chakra or authorization runs out. While a hold is active, its owner and
 * squad allies near a Preta guard are protected: hostile jutsu attacks, hurts and projectiles are
 * cancelled, and each absorbed move refunds chakra once per source. Release, death, logout,
 * dimension change, clone and world unload all end the hold through forceEnd and finish, which
 * apply the cooldown and remove the visual.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.mcreator.iceeramen.entity.PainPathEntity;
import net.mcreator.iceeramen.systems.progression.DojutsuStateSystem;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.mcreator.iceeramen.systems.progression.JutsuCastContext;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.systems.progression.JutsuCopyAuthority;
import net.mcreator.iceeramen.systems.progression.JutsuRequirement;
import net.mcreator.iceeramen.systems.progression.JutsuRequirementHelper;
import net.mcreator.iceeramen.systems.progression.JutsuRequirementRegistry;
import net.mcreator.iceeramen.systems.progression.JutsuTreeSystem;
import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.DamageSource;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Sustained Preta chakra absorption technique. */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class PretaChakraAbsorptionSystem {
    public static final String REQUIREMENT_ID = "rinnegan_chakra_absorption";
    public static final String UNLOCK_ID = "iceeramen:rinnegan_chakra_absorption_unlock";
    public static final String PRETA_UNLOCK_ID = "iceeramen:rinnegan_preta_path";
    public static final int LEARN_COST = 6;
    public static final double CHAKRA_COST = 50.0;
    /**
     * Upkeep is charged per paid tick as CHAKRA_PER_SECOND / 20, which is 1.0 chakra per tick.
     */
    public static final double CHAKRA_PER_SECOND = 20.0;
    /**
     * Hold length in game ticks, 8 seconds at 20 ticks per second; HoldClock measures both its
     * windows against this value.
     */
    public static final int MAX_ACTIVE_TICKS = 160;
    public static final int COOLDOWN_TICKS = 900;
    public static final double RADIUS = 1.3;
    /**
     * Also serves as the shell radius for Pain path owners, so their projectile shell is as wide
     * as their siphon reach.
     */
    public static final double SIPHON_RADIUS = 10.0;
    /**
     * Each siphon takes half of this value from each target, 25 chakra, and siphons run every 10
     * paid ticks, so a target loses up to 50 chakra per 20 ticks.
     */
    public static final double SIPHON_PER_SECOND = 50.0;
    public static final int SIPHON_INTERVAL_TICKS = 10;

    /**
     * Persistent-data flag on a player who died while holding, read by
     * settleDeathCooldownAfterClone to carry the cooldown over to the respawned player.
     */
    private static final String DEATH_COOLDOWN_TRANSFER_KEY = "iceeramen_preta_death_cooldown_pending";
    /**
     * Weak keys let a discarded world's entry be collected; onUnload also removes it explicitly.
     * Insertion order in the inner maps decides ties in interceptProjectileSweep, where the
     * first-registered shell wins an equal hit.
     */
    private static final Map<ServerWorld, Map<UUID, ActiveState>> WORLDS = new WeakHashMap<>();

    private PretaChakraAbsorptionSystem() {}

    public static boolean start(JutsuCastContext context) {
        JutsuCastContext cast = JutsuCastContext.require(context, "Chakra Absorption",
                REQUIREMENT_ID);
        return start(RinneganCast.player(cast));
    }

    /**
     * canCast is checked here before a cast is built, and start checks it again with the rest of
     * the conditions.
     */
    public static boolean startNpc(PainPathEntity owner) {
        return owner.canCast(REQUIREMENT_ID) && start(RinneganCast.npc(owner, REQUIREMENT_ID));
    }

    /** Starts the technique for a registered story actor. */
    public static boolean startStory(LivingEntity actor) {
        return RinneganStoryActors.isStoryActor(actor) && start(RinneganCast.story(actor, REQUIREMENT_ID));
    }
    /**
     * The order matters: every check runs first, the visual is spawned next, and chakra is spent
     * only once the visual is really in the world. The state is registered only after both
     * succeed, so a failure leaves no state and no entity behind. The state(owner) check prevents
     * a second hold on top of one already running.
     */
    private static boolean start(RinneganCast cast) {
        LivingEntity owner = cast.actor();
        if (!authorized(owner) || state(owner) != null || (owner instanceof PainPathEntity
                ? !((PainPathEntity) owner).canCast(REQUIREMENT_ID)
                : !(RinneganStoryActors.isStoryActor(owner)
                || JutsuRequirementHelper.canUse(owner, REQUIREMENT_ID, true)))
                || !JutsuCombatService.hasMoveChakra(owner, CHAKRA_COST, REQUIREMENT_ID)) return false;
        ServerWorld world = (ServerWorld) owner.field_70170_p;
        long now = world.func_82737_E();
        PretaChakraAbsorptionEntity visual = new PretaChakraAbsorptionEntity(RinneganJutsuEntities.CHAKRA_ABSORPTION, world);
        visual.configure(owner, now, now + MAX_ACTIVE_TICKS);
        // Spawning can be refused, or the entity can be marked removed while it is added; both
        // cases discard it so no visual is left without a hold.
        if (!world.func_217376_c(visual) || visual.field_70128_L) {
            visual.func_70106_y();
            return false;
        }
        if (!cast.spendChakra(CHAKRA_COST)) {
            visual.func_70106_y();
            return false;
        }
        ActiveState active = new ActiveState(owner, cast.getSlot(), now, visual);
        // Keyed by UUID in the owner's current world; the earlier state check means put never
        // replaces a live hold.
        WORLDS.computeIfAbsent(world, ignored -> new LinkedHashMap<>()).put(owner.func_110124_au(), active);
        if (owner instanceof ServerPlayerEntity) {
            // Animation code 1 marks the start; finish sends 2 for the end.
            IceeMenuNetwork.sendCombatSlotAnimation((ServerPlayerEntity) owner, cast.getSlot(), 1);
        }
        // Clears protected effects at once, before the first tick has run.
        PretaChakraAbsorptionCleanup.clearProtectedJutsuEffects(owner);
        return true;
    }

    /**
     * Ends the hold only when the release comes from the same slot that started it; a release from
     * any other slot returns false and leaves the hold running.
     */
    public static boolean release(JutsuCastContext context) {
        JutsuCastContext cast = JutsuCastContext.require(context, "Chakra Absorption release", REQUIREMENT_ID);
        ActiveState active = state(cast.getPlayer());
        if (active == null || active.slot != cast.getSlot()) return false;
        forceEnd(cast.getPlayer());
        return true;
    }

    /**
     * Returns -1 when the player has no hold in the current world.
     */
    public static int getActiveSlot(ServerPlayerEntity owner) {
        ActiveState active = state(owner);
        return active == null ? -1 : active.slot;
    }

    /**
     * The owner identity check rejects a different entity object that shares the UUID. Because
     * clock.contains uses the current time, a hold past its window reads as inactive even before
     * tick removes it.
     */
    public static boolean isActive(LivingEntity owner) {
        ActiveState active = state(owner);
        return active != null && active.owner == owner && !active.ended
                && active.clock.contains(owner.field_70170_p.func_82737_E())
                && authorized(active.owner)
                && JutsuCombatService.getRawChakra(owner, REQUIREMENT_ID) > 0.0;
    }

    /**
     * Story actors are checked first, then Pain paths, then players; any other entity type is
     * never authorized.
     */
    private static boolean authorized(LivingEntity owner) {
        if (RinneganStoryActors.isStoryActor(owner)) {
            return RinneganCast.rinnegan(owner) && RinneganCast.learned(owner, REQUIREMENT_ID);
        }
        if (owner instanceof PainPathEntity) return PainTechnique.active((PainPathEntity) owner)
                && RinneganCast.rinnegan(owner) && RinneganCast.learned(owner, REQUIREMENT_ID);
        return owner instanceof ServerPlayerEntity && authorized((ServerPlayerEntity) owner);
    }

    /**
     * Because && binds tighter than ||, a copy grant alone is enough; otherwise the Rinnegan must
     * be active and all three unlocks plus the tree node must be present. The player must also be
     * alive, not removed, not a spectator and still connected.
     */
    private static boolean authorized(ServerPlayerEntity owner) {
        return owner != null && owner.field_70170_p instanceof ServerWorld && owner.func_70089_S()
                && !owner.field_70128_L && !owner.func_175149_v() && owner.field_71135_a != null
                && (JutsuCopyAuthority.grants(owner, REQUIREMENT_ID)
                || DojutsuStateSystem.isRinneganActive(owner)
                && JutsuRequirementHelper.hasUnlock(owner, "iceeramen:rinnegan_unlock")
                && JutsuRequirementHelper.hasUnlock(owner, PRETA_UNLOCK_ID)
                && JutsuRequirementHelper.hasUnlock(owner, UNLOCK_ID)
                && JutsuTreeSystem.isRequirementNodeUnlocked(owner, REQUIREMENT_ID));
    }

    /**
     * Looks only in the owner's current world, so an entry left in another world is not found
     * here; forceEnd scans every world for that reason.
     */
    private static ActiveState state(LivingEntity owner) {
        if (owner == null || !(owner.field_70170_p instanceof ServerWorld)) return null;
        Map<UUID, ActiveState> states = WORLDS.get((ServerWorld) owner.field_70170_p);
        return states == null ? null : states.get(owner.func_110124_au());
    }

    /**
     * Iterates over a copy of the world maps and removes the UUID from each one, so an entry in a
     * previous dimension is also cleared.
     */
    public static void forceEnd(LivingEntity owner) {
        if (owner == null) return;
        for (Map<UUID, ActiveState> states : new ArrayList<>(WORLDS.values())) {
            ActiveState active = states.remove(owner.func_110124_au());
            if (active != null) finish(active, owner);
        }
    }

    /**
     * The ended flag makes finish run at most once per state, because onUnload and forceEnd can
     * both reach it. The cooldown always applies, even after an early release.
     */
    private static void finish(ActiveState active, LivingEntity owner) {
        if (active.ended) return;
        active.ended = true;
        // An owner who is no longer alive is flagged so the cooldown can follow them through
        // respawn.
        if (!owner.func_70089_S()) owner.getPersistentData()
                .func_74757_a(DEATH_COOLDOWN_TRANSFER_KEY, true);
        if (active.visual != null && !active.visual.field_70128_L) active.visual.func_70106_y();
        RinneganCast.cooldown(owner, active.slot, REQUIREMENT_ID, COOLDOWN_TICKS);
        if (owner instanceof ServerPlayerEntity && ((ServerPlayerEntity) owner).field_71135_a != null) {
            IceeMenuNetwork.sendCombatSlotAnimation((ServerPlayerEntity) owner, active.slot, 2);
            JutsuCombatService.flushRawChakraSync((ServerPlayerEntity) owner, REQUIREMENT_ID);
        }
    }

    /**
     * Only the START phase and only server players are handled; HIGHEST priority updates upkeep
     * and protection before other handlers see this tick.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.START
                || !(event.player instanceof ServerPlayerEntity)) return;
        tick((ServerPlayerEntity) event.player);
    }

    /**
     * Order per tick: revalidate, claim the tick, pay upkeep, clear effects, siphon when due, then
     * end if time or chakra has run out.
     */
    static void tick(LivingEntity owner) {
        ActiveState active = state(owner);
        if (active == null) return;
        long now = owner.field_70170_p.func_82737_E();
        // A player who has moved the technique out of the slot loses the hold unless a copy grant
        // covers it.
        if (active.owner != owner || active.ended || !authorized(owner)
                || JutsuCombatService.getRawChakra(owner, REQUIREMENT_ID) <= 0.0
                || (owner instanceof ServerPlayerEntity
                && !REQUIREMENT_ID.equals(ShinobiBuildSystem.getCombatSlot(owner, active.slot))
                && !JutsuCopyAuthority.grants(owner, REQUIREMENT_ID))) {
            forceEnd(owner);
            return;
        }
        // A claim fails on a repeated call in the same tick or at the start tick itself, which
        // returns quietly. Once past the window, the hold ends. Example: starting at 1000, a call
        // at 1000 fails the claim but is still in the window, so it simply returns; a call at 1161
        // fails and is outside the window, so it ends the hold.
        if (!active.clock.claimTick(now)) {
            if (!active.clock.contains(now)) forceEnd(owner);
            return;
        }
        // Players pay through the throttled modern spend and other owners through spendMoveChakra;
        // both charge 1.0 per paid tick.
        boolean paid = owner instanceof ServerPlayerEntity
                ? JutsuCombatService.spendModernChakraThrottled((ServerPlayerEntity) owner,
                        CHAKRA_PER_SECOND / 20.0, REQUIREMENT_ID)
                : JutsuCombatService.spendMoveChakra(owner, CHAKRA_PER_SECOND / 20.0,
                        REQUIREMENT_ID);
        if (!paid) {
            forceEnd(owner);
            return;
        }
        // At tick 1160 for a start at 1000 the claim still succeeds (160 is not greater than 160)
        // but contains fails, so that last paid tick skips the cleanup and the hold ends below.
        if (active.clock.contains(now)) {
            PretaChakraAbsorptionCleanup.clearProtectedJutsuEffects(owner);
            if (owner instanceof PainPathEntity) {
                PainTechnique.Squad squad = PainTechnique.squad(owner);
                if (squad != null) {
                    // Squad members are cleaned only when their protection resolves to this same
                    // hold, so a member covered by another hold is left alone.
                    if (protection(squad.owner) == active) {
                        PretaChakraAbsorptionCleanup.clearProtectedJutsuEffects(squad.owner);
                    }
                    for (PainPathEntity member : squad.bodies.values()) {
                        if (member != owner && protection(member) == active) {
                            PretaChakraAbsorptionCleanup.clearProtectedJutsuEffects(member);
                        }
                    }
                }
            }
        }
        // Runs on paid ticks 10, 20, … 160, which gives at most 16 siphons per hold, including the
        // final tick at the window edge.
        if (active.clock.paidTicks % SIPHON_INTERVAL_TICKS == 0) siphon(active);
        if (!active.clock.contains(now)
                || JutsuCombatService.getRawChakra(owner, REQUIREMENT_ID) <= 0.0) forceEnd(owner);
    }

    /**
     * Collects players in a box of 10 blocks each way around the owner's centre, keeps those
     * passing siphonEligible, then drains them inside an area-effect scope. All drained chakra
     * goes back to the owner in a single restore.
     */
    private static void siphon(ActiveState active) {
        LivingEntity owner = active.owner;
        ServerWorld world = (ServerWorld) owner.field_70170_p;
        Vector3d center = center(owner);
        List<ServerPlayerEntity> targets = new ArrayList<>();
        for (ServerPlayerEntity target : world.func_217357_a(ServerPlayerEntity.class,
                new AxisAlignedBB(center, center).func_186662_g(SIPHON_RADIUS))) {
            if (siphonEligible(owner, target, center)) targets.add(target);
        }
        // try-with-resources closes the scope on the early return as well.
        try (JutsuEffectContext.Scope ignored = JutsuEffectContext.enterSphere(world,
                REQUIREMENT_ID, owner, center, SIPHON_RADIUS)) {
            // When the preflight returns true, nothing is drained from anyone.
            if (JutsuEffectContext.preflightTargets(targets)) return;
            double total = 0.0;
            for (ServerPlayerEntity target : targets) {
                // A target that is itself protected by a hold absorbs the siphon and gives up
                // nothing.
                if (tryProtectTarget(target, owner, REQUIREMENT_ID)) continue;
                double drained = JutsuCombatService.drainPlayerRawChakraAmount(target,
                        SIPHON_PER_SECOND / 2.0, REQUIREMENT_ID, false);
                if (drained <= 0.0) continue;
                total += drained;
                JutsuCombatService.syncRawChakraThrottled(target, REQUIREMENT_ID);
                react(active, center(target), false, true);
            }
            if (total > 0.0) restore(owner, total);
        }
    }

    /**
     * The range test uses the sphere, not the search box, so players in the box corners are
     * excluded. A target must also be hostile, not friendly or protected by combat relation, in
     * line of effect, not suppressed and not walled off.
     */
    static boolean siphonEligible(LivingEntity owner, ServerPlayerEntity target, Vector3d center) {
        return inSiphonRange(center, center(target))
                && JutsuRadialCombat.canAffectHostileTarget(owner, target)
                && !JutsuRadialCombat.isFriendlyOrProtectedByCombatRelation(owner, target)
                && JutsuRadialCombat.hasAreaLineOfEffect(owner.field_70170_p, center, target)
                && !DeepForestAreaControlSystem.isTargetSuppressed((ServerWorld) owner.field_70170_p,
                        target, owner)
                && !YamatoWoodLockingWallCastHelper.isOutsideEffectBlocked(owner, target);
    }

    /**
     * Compares squared distances against 100, which avoids a square root; a non-finite point is
     * never in range.
     */
    static boolean inSiphonRange(Vector3d from, Vector3d to) {
        return finite(from) && finite(to) && from.func_72436_e(to) <= SIPHON_RADIUS * SIPHON_RADIUS;
    }

    /**
     * Position raised by half the bounding-box height; for a 1.8-tall player that is y + 0.9.
     */
    public static Vector3d center(LivingEntity target) {
        return target.func_213303_ch().func_72441_c(0.0, target.func_213302_cg() * 0.5, 0.0);
    }

    /** Absorbs a hostile jutsu aimed at a protected target; true means the effect is cancelled. */
    public static boolean tryProtectTarget(LivingEntity target, Entity source, String requirementId) {
        // An empty or null requirement id, or a target with no protection, is never absorbed.
        if (requirementId == null || requirementId.isEmpty() || protection(target) == null) {
            return false;
        }
        JutsuEffectContext.Context context = JutsuEffectContext.current();
        boolean area = context != null && context.isArea() && context.getWorld() == target.field_70170_p;
        // When the canonical id is not in the registry, the id of the effect being dispatched in
        // the same world is used instead.
        String requirement = PretaJutsuProvenance.canonicalRequirement(requirementId);
        if (JutsuRequirementRegistry.get(requirement) == null && context != null
                && context.getWorld() == target.field_70170_p) {
            requirement = PretaJutsuProvenance.canonicalRequirement(context.getRequirementId());
        }
        // The impact point is the area's visual centre for area effects; otherwise it is the
        // source's position, or the target's centre when there is no source.
        return protect(target, source, requirement,
                area ? context.getVisualCenter() : source == null ? center(target) : source.func_213303_ch(), area);
    }

    /** Protects the target against the currently dispatched jutsu effect. */
    public static boolean tryProtectCurrentTarget(LivingEntity target) {
        JutsuEffectContext.Context context = JutsuEffectContext.current();
        // Works only while an effect is being dispatched in the target's own world.
        return target != null && context != null && context.getWorld() == target.field_70170_p
                && tryProtectTarget(target, context.getHostileSource(), context.getRequirementId());
    }

    /**
     * Handles raw damage: punches and non-jutsu damage pass through. The context comes from the
     * damage itself when it carries one, else from the current dispatch. The source is the
     * context's hostile source, or else the damage's attacker and then its direct source.
     */
    public static boolean tryProtectTarget(LivingEntity target, DamageSource damage) {
        if (FrogKumiteSystem.isPunch(damage, target)) return false;
        if (protection(target) == null || !PretaJutsuProvenance.isJutsuDamage(damage)) return false;
        JutsuEffectContext.Context context = ElementalJutsuDamage.effectContext(damage);
        if (context == null) context = JutsuEffectContext.current();
        Entity source = context != null ? context.getHostileSource() : damage.func_76346_g();
        if (source == null) source = damage.func_76364_f();
        String requirement = context == null ? PretaJutsuProvenance.requirement(damage) : context.getRequirementId();
        boolean area = context != null && context.isArea();
        return protect(target, source, PretaJutsuProvenance.canonicalRequirement(requirement),
                area ? context.getVisualCenter() : source == null ? center(target) : source.func_213303_ch(), area);
    }

    private static boolean protect(LivingEntity target, Entity source, String requirement, Vector3d impact, boolean area) {
        // A phased target is not protected from direct hits, so the event goes ahead; area effects
        // are still absorbed.
        if (!area && KamuiPhasing.isPhased(target)) return false;
        Entity responsible = PretaJutsuProvenance.responsible(source, (ServerWorld) target.field_70170_p);
        // Self-inflicted hits, and hits from a party that is not hostile to the target, are not
        // absorbed. The hostility check uses the responsible entity when one resolves and falls
        // back to the source.
        if (source != null && (source == target || responsible == target || !JutsuRadialCombat.isHostileByCombatRelation(
                responsible == null ? source : responsible, target))) return false;
        ActiveState active = protection(target);
        if (active == null) return false;
        // The refund is credited before the reaction, so it still applies when the visual reaction
        // is skipped.
        if (responsible instanceof LivingEntity) creditAbsorbedJutsu(active, (LivingEntity) responsible, requirement);
        long now = target.field_70170_p.func_82737_E();
        // Visual reactions are limited to one every 2 ticks, but the hit is absorbed every time.
        // nextReactionTick starts at 0, so the first reaction is immediate.
        if (now >= active.nextReactionTick) {
            react(active, finite(impact) ? impact : center(target), area, false);
            active.nextReactionTick = now + 2L;
        }
        return true;
    }

    /**
     * Refunds half of the move's scaled base cost, once per pair of source UUID and move id per
     * hold, so repeated hits or the attack and hurt events for one hit do not pay twice.
     */
    static void creditAbsorbedJutsu(ActiveState active, LivingEntity responsible, String requirement) {
        JutsuRequirement move = JutsuRequirementRegistry.get(requirement);
        if (responsible != null && move != null && active.clock.claimReward(
                responsible.func_110124_au(), move.getId())) {
            restore(active.owner, JutsuCombatService.getScaledBaseMoveCost(move.getChakraCost()) * 0.5);
        }
    }

    /**
     * Non-positive amounts are ignored; max chakra is passed in as the upper bound of the restore.
     */
    private static void restore(LivingEntity owner, double amount) {
        if (amount <= 0.0) return;
        JutsuCombatService.restoreRawChakra(owner, amount, ShinobiBuildSystem.getMaxChakra(owner),
                REQUIREMENT_ID, false);
        if (owner instanceof ServerPlayerEntity) JutsuCombatService.syncRawChakraThrottled((ServerPlayerEntity) owner, REQUIREMENT_ID);
    }

    private static void react(ActiveState active, Vector3d origin, boolean area, boolean siphon) {
        if (active.visual != null && !active.visual.field_70128_L) active.visual.react(origin, area, siphon);
    }

    /**
     * Finds the active shell that the segment from → to enters first, checks that no block lies
     * between the start and the contact point, then absorbs the projectile and removes it. Only
     * finite segments of discrete jutsu projectiles in a server world are considered.
     */
    public static boolean interceptProjectileSweep(Entity projectile, Vector3d from, Vector3d to) {
        if (projectile == null || !(projectile.field_70170_p instanceof ServerWorld)
                || !finite(from) || !finite(to)
                || !PretaJutsuProvenance.isDiscreteProjectile(projectile)) return false;
        Map<UUID, ActiveState> states = WORLDS.get((ServerWorld) projectile.field_70170_p);
        if (states == null || states.isEmpty()) return false;
        Entity responsible = PretaJutsuProvenance.responsible(projectile, (ServerWorld) projectile.field_70170_p);
        ActiveState nearest = null;
        double earliest = Double.POSITIVE_INFINITY;
        for (ActiveState active : states.values()) {
            // Skips holds that are not active, the owner's own projectiles, and owners the
            // responsible entity is not hostile to; a projectile with no responsible entity is
            // checked against every active shell.
            if (!isActive(active.owner) || responsible == active.owner
                    || (responsible != null && !JutsuRadialCombat.isHostileByCombatRelation(
                            responsible, active.owner))) continue;
            double hit = firstSphereIntersection(from, to, center(active.owner), radius(active.owner));
            if (hit < earliest) {
                nearest = active;
                earliest = hit;
            }
        }
        if (nearest == null) return false;
        // Contact = from + (to − from) × t; for from (0,0,0), to (10,0,0) and t 0.4 this gives
        // (4,0,0).
        Vector3d contact = from.func_178787_e(to.func_178788_d(from).func_186678_a(earliest));
        // Any block hit before the contact point means the projectile never reaches the shell.
        if (projectile.field_70170_p.func_217299_a(new RayTraceContext(from, contact,
                RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, projectile))
                .func_216346_c() != RayTraceResult.Type.MISS) return false;
        if (!protect(nearest.owner, responsible, PretaJutsuProvenance.requirement(projectile),
                contact, false)) return false;
        projectile.func_70106_y();
        return true;
    }

    /** Sweeps nearby moving non-living entities against a story actor's active shell. */
    static int interceptAtShell(LivingEntity owner) {
        if (!RinneganStoryActors.isStoryActor(owner) || !isActive(owner)) return 0;
        Vector3d center = center(owner);
        double reach = radius(owner) + 6.0;
        int caught = 0;
        for (Entity projectile : owner.field_70170_p.func_175647_a(Entity.class,
                new AxisAlignedBB(center, center).func_186662_g(reach),
                entity -> entity != null && !entity.field_70128_L
                        && !(entity instanceof LivingEntity)
                        && entity.func_213322_ci().func_189985_c() > 1.0e-4)) {
            Vector3d from = projectile.func_213303_ch();
            if (interceptProjectileSweep(projectile, from,
                    from.func_178787_e(projectile.func_213322_ci()))) caught++;
        }
        return caught;
    }

    /**
     * Pain paths get the 10-block siphon radius as their shell; every other owner uses 1.3.
     */
    public static double radius(LivingEntity actor) {
        return actor instanceof PainPathEntity ? SIPHON_RADIUS : RADIUS;
    }

    public static boolean isProtected(LivingEntity target) {
        return protection(target) != null;
    }

    /**
     * The target's own hold counts only while active; otherwise protection comes from its squad's
     * Preta body. That body must be in the same world, allied, active, and within 10 blocks centre
     * to centre (squared distance at most 100).
     */
    private static ActiveState protection(LivingEntity target) {
        if (target == null || !(target.field_70170_p instanceof ServerWorld)) return null;
        ActiveState own = state(target);
        if (own != null && isActive(target)) return own;
        PainTechnique.Squad squad = PainTechnique.squad(target);
        if (squad == null) return null;
        LivingEntity guard = squad.bodies.get(PainRules.Role.PRETA);
        return guard != null && guard.field_70170_p == target.field_70170_p
                && PainTechnique.allied(guard, target)
                && center(guard).func_72436_e(center(target)) <= 100.0
                && isActive(guard)
                ? state(guard) : null;
    }

    /** Quadratic segment-sphere intersection. Returns the first parameter in [0, 1]. */
    static double firstSphereIntersection(Vector3d from, Vector3d to, Vector3d center, double radius) {
        if (!finite(from) || !finite(to) || !finite(center)
                || !Double.isFinite(radius) || radius < 0.0) return Double.POSITIVE_INFINITY;
        Vector3d offset = from.func_178788_d(center);
        Vector3d step = to.func_178788_d(from);
        double c = offset.func_189985_c() - radius * radius;
        if (c <= 0.0) return 0.0;
        double a = step.func_189985_c();
        if (a < 1.0e-12) return Double.POSITIVE_INFINITY;
        double b = offset.func_72430_b(step);
        double discriminant = b * b - a * c;
        if (discriminant < 0.0) return Double.POSITIVE_INFINITY;
        double t = (-b - Math.sqrt(discriminant)) / a;
        return t >= 0.0 && t <= 1.0 ? t : Double.POSITIVE_INFINITY;
    }

    /**
     * Null, NaN or infinite coordinates all fail, which keeps bad vectors out of the range and
     * intersection maths.
     */
    private static boolean finite(Vector3d value) {
        return value != null && Double.isFinite(value.field_72450_a) && Double.isFinite(value.field_72448_b)
                && Double.isFinite(value.field_72449_c);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onProjectileImpact(ProjectileImpactEvent event) {
        // Only real hits are swept, from the projectile's current position to the hit location; a
        // caught projectile's impact is cancelled.
        if (event.getRayTraceResult().func_216346_c() != RayTraceResult.Type.MISS
                && interceptProjectileSweep(event.getEntity(), event.getEntity().func_213303_ch(),
                event.getRayTraceResult().func_216347_e())) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onAttack(LivingAttackEvent event) {
        // Attack and hurt are both intercepted so that either stage cancels the hit; claimReward
        // and the reaction throttle keep the second call from doubling anything.
        if (tryProtectTarget(event.getEntityLiving(), event.getSource())) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onHurt(LivingHurtEvent event) {
        if (tryProtectTarget(event.getEntityLiving(), event.getSource())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // The flag is set while the state still exists; finish would also set it for a dead owner,
        // but only once it is reached.
        if (event.getEntityLiving() instanceof ServerPlayerEntity) {
            ServerPlayerEntity owner = (ServerPlayerEntity) event.getEntityLiving();
            if (state(owner) != null) owner.getPersistentData()
                    .func_74757_a(DEATH_COOLDOWN_TRANSFER_KEY, true);
            forceEnd(owner);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Logging out ends the hold with its cooldown.
        if (event.getPlayer() instanceof ServerPlayerEntity) forceEnd((ServerPlayerEntity) event.getPlayer());
    }

    @SubscribeEvent
    public static void onDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Ends the hold on a dimension change; forceEnd scans all worlds because the player's
        // world has already changed.
        if (event.getPlayer() instanceof ServerPlayerEntity) forceEnd((ServerPlayerEntity) event.getPlayer());
    }

    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        if (event.getOriginal() instanceof ServerPlayerEntity) {
            ServerPlayerEntity original = (ServerPlayerEntity) event.getOriginal();
            // Only a death clone with a live hold marks the flag; the original's hold is ended in
            // either case.
            if (event.isWasDeath() && state(original) != null) original.getPersistentData()
                    .func_74757_a(DEATH_COOLDOWN_TRANSFER_KEY, true);
            forceEnd(original);
        }
    }

    /** Moves the cooldown to the replacement player when the original was marked at death. */
    public static void settleDeathCooldownAfterClone(Entity original, ServerPlayerEntity replacement) {
        // Does nothing unless the original was flagged. The flag is cleared before the transfer so
        // a second call cannot move the cooldown again.
        if (!(original instanceof ServerPlayerEntity) || replacement == null
                || !original.getPersistentData().func_74767_n(DEATH_COOLDOWN_TRANSFER_KEY)) return;
        original.getPersistentData().func_82580_o(DEATH_COOLDOWN_TRANSFER_KEY);
        JutsuCombatService.transferModernRequirementCooldownAfterClone(
                (ServerPlayerEntity) original, replacement, REQUIREMENT_ID);
    }

    @SubscribeEvent
    public static void onUnload(WorldEvent.Unload event) {
        if (!(event.getWorld() instanceof ServerWorld)) return;
        // The map is detached before finishing, so every hold in the unloading world ends exactly
        // once with its cooldown.
        Map<UUID, ActiveState> states = WORLDS.remove((ServerWorld) event.getWorld());
        if (states == null) return;
        for (ActiveState active : states.values()) finish(active, active.owner);
    }

    /**
     * Per-owner hold record: the slot ties release and the slot check to the starting slot, and
     * ended stops repeat finishes.
     */
    static final class ActiveState {
        final LivingEntity owner;
        final int slot;
        final HoldClock clock;
        final PretaChakraAbsorptionEntity visual;
        long nextReactionTick;
        boolean ended;

        ActiveState(LivingEntity owner, int slot, long start, PretaChakraAbsorptionEntity visual) {
            this.owner = owner;
            this.slot = slot;
            this.clock = new HoldClock(start);
            this.visual = visual;
        }
    }

    /** Tracks the hold window, paid ticks and the sources already rewarded. */
    static final class HoldClock {
        final long start;
        long lastTick;
        int paidTicks;
        final Set<String> rewarded = new HashSet<>();

        HoldClock(long start) {
            this.start = start;
            this.lastTick = start;
        }

        /**
         * Active window is [start, start + 160).
         */
        boolean contains(long now) {
            return now >= start && now - start < MAX_ACTIVE_TICKS;
        }

        /**
         * Accepts strictly increasing times in (start, start + 160], so a hold pays at most 160
         * ticks and never twice in one tick.
         */
        boolean claimTick(long now) {
            if (now <= start || now - start > MAX_ACTIVE_TICKS || now <= lastTick) return false;
            lastTick = now;
            paidTicks++;
            return true;
        }

        /**
         * Keys are "uuid:requirement". The set is capped at 4096 entries, and once full no further
         * refunds are granted for the hold.
         */
        boolean claimReward(UUID source, String requirement) {
            return source != null && requirement != null && !requirement.isEmpty()
                    && rewarded.size() < 4096 && rewarded.add(source + ":" + requirement);
        }
    }
}
