/*
 * Runs NPC guard defense for mining facilities and pastures during raids. The two public tick
 * entry points check that a tile matches its domain record. They then work out whether a raid is
 * active, which village is attacking and which raid generation applies, and pass this to a shared
 * tick. That tick opens, resumes, stands down or closes a defense attempt in the runtime state,
 * and registers a per-structure objective in a static map keyed by dimension. While an attempt is
 * active it spawns waves of template-built defenders up to a cap, adds a contracted boss when
 * allowed, and removes defenders bound to stale objectives. Each tick reports whether the runtime
 * state changed by comparing snapshots taken before and after.
 */
package net.mcreator.iceeramen.systems.facilitydefense;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.config.FacilityDefenseConfig;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity.CustomEntity;
import net.mcreator.iceeramen.systems.facilities.MiningFacilityDomainState;
import net.mcreator.iceeramen.systems.facilities.MiningFacilityFootprint;
import net.mcreator.iceeramen.systems.facilities.MiningFacilityOwnership;
import net.mcreator.iceeramen.systems.facilities.MiningFacilityRaidPhase;
import net.mcreator.iceeramen.systems.facilities.MiningFacilityRaidState;
import net.mcreator.iceeramen.systems.facilities.MiningFacilityResource;
import net.mcreator.iceeramen.systems.facilities.MiningFacilityService;
import net.mcreator.iceeramen.systems.facilities.MiningFacilityTileEntity;
import net.mcreator.iceeramen.systems.facilities.MiningFacilityVillageAccess;
import net.mcreator.iceeramen.systems.facilities.VillageFacilityDamagePolicy;
import net.mcreator.iceeramen.systems.jutsu.SageModeSystem;
import net.mcreator.iceeramen.systems.missions.NpcProgressionLoadoutValidator;
import net.mcreator.iceeramen.systems.missions.ShinobiEncounterSpawner;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplate;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplateRegistry;
import net.mcreator.iceeramen.systems.pasture.PastureDomainState;
import net.mcreator.iceeramen.systems.pasture.PastureRaidPhase;
import net.mcreator.iceeramen.systems.pasture.PastureRaidState;
import net.mcreator.iceeramen.systems.pasture.PastureSceneGeometry;
import net.mcreator.iceeramen.systems.pasture.PastureService;
import net.mcreator.iceeramen.systems.pasture.PastureTileEntity;
import net.mcreator.iceeramen.systems.progression.ActiveProgressionJutsuCatalog;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionTypes;
import net.minecraft.entity.ai.attributes.Attributes;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.Direction;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.util.text.TextFormatting;
import net.minecraft.world.server.ServerWorld;

/**
 * Static-only class with a private constructor. All shared state lives in LOADED; per-structure
 * state lives in the runtime objects the callers pass in.
 */
public final class FacilityDefenseController {
    /**
     * Short retry delay used when a due wave spawned nobody. It replaces the ordinary wave delay,
     * so failed spawns are retried sooner.
     */
    private static final int FAILED_SPAWN_RETRY_TICKS = 40;
    /**
     * Period for staggered upkeep while an attempt is live or retained. isStaggered offsets it by
     * the structure id's hash, so different structures do their upkeep on different ticks.
     */
    private static final int ACTIVE_MAINTENANCE_INTERVAL_TICKS = 20;
    /**
     * Longer period for the entity scan that audits defenders when defense is disabled or no
     * attempt exists.
     */
    private static final int IDLE_CLEANUP_AUDIT_INTERVAL_TICKS = 200;
    /**
     * Registry of current objectives keyed by dimension, kind and structure id. Every access in
     * this class synchronizes on the map itself.
     */
    private static final Map<ObjectiveKey, FacilityDefenseObjective> LOADED = new HashMap();

    private FacilityDefenseController() {
    }

    /**
     * Returns true only when this call changed the runtime defense state. Any null input, negative
     * time, uninitialized or quarantined tile, or facility id mismatch returns false without
     * touching anything.
     */
    public static boolean tickMining(ServerWorld world, MiningFacilityTileEntity tile,
            MiningFacilityDomainState domain, long now) {
        // A tile whose facility id differs from the domain's would drive the wrong record, so it
        // is refused before any state is read.
        if (world == null || tile == null || domain == null || now < 0L
                || !tile.isInitialized() || tile.isQuarantined()
                || tile.getFacilityId() == null
                || !tile.getFacilityId().equals(domain.getFacilityId())) {
            return false;
        }
        if (domain.getResource() == MiningFacilityResource.STORMSTEEL
                || MiningFacilityOwnership.isNpcManaged(domain)) {
            // Stormsteel and NPC-managed facilities never take part in facility
            // defense; forget any objective still registered for them.
            unregister(world, FacilityDefenseObjective.Kind.MINING, domain.getFacilityId());
            return false;
        }
        MiningFacilityRaidState raid = domain.getRaidState();
        // An attempt is driven only when the facility is operational and the raid is capturing or
        // vulnerable. In every other phase active is false, so the shared tick winds down any
        // existing attempt.
        boolean active = domain.isOperational()
                && (raid.getPhase() == MiningFacilityRaidPhase.CAPTURING
                        || raid.getPhase() == MiningFacilityRaidPhase.VULNERABLE);
        // A capturing raid uses its locked village; otherwise the live
        // capturing village is used.
        String attackingVillage = raid.getPhase() == MiningFacilityRaidPhase.CAPTURING
                ? raid.getLockedCaptureVillage()
                : raid.getCapturingVillage();
        // A capturing raid keys on the next raid generation, a vulnerable one
        // on the live generation.
        long generation = raid.getPhase() == MiningFacilityRaidPhase.CAPTURING
                ? nextGeneration(raid.getRaidGeneration())
                : raid.getRaidGeneration();
        // These damage bounds are the area around which attacking players are searched for and
        // recorded as participants.
        AxisAlignedBB bounds = MiningFacilityFootprint.damageBounds(
                domain.getResource(), tile.func_174877_v(), tile.getFacing());
        return tick(world, FacilityDefenseObjective.Kind.MINING, domain.getFacilityId(),
                tile.func_174877_v(), tile.getFacing(), bounds, domain.getOwnerVillageId(),
                domain.getDefenseState(), domain.getDefenseRuntimeState(), active,
                attackingVillage, generation, raid.getCaptureInitiator(), now);
    }

    /**
     * Same flow as tickMining. Pastures have no resource or NPC-ownership exclusion, their bounds
     * come from the render geometry, and the owner passed on is the pasture owner id.
     */
    public static boolean tickPasture(ServerWorld world, PastureTileEntity tile,
            PastureDomainState domain, long now) {
        if (world == null || tile == null || domain == null || now < 0L
                || !tile.isInitialized() || tile.isQuarantined()
                || tile.getPastureId() == null
                || !tile.getPastureId().equals(domain.getPastureId())) {
            return false;
        }
        PastureRaidState raid = domain.getRaidState();
        // While the pasture is auto-reconstructing, it is treated as not under raid even in a
        // capturing or vulnerable phase.
        boolean active = !domain.isAutoReconstructing()
                && (raid.getPhase() == PastureRaidPhase.CAPTURING
                        || raid.getPhase() == PastureRaidPhase.VULNERABLE);
        String attackingVillage = raid.getPhase() == PastureRaidPhase.CAPTURING
                ? raid.getLockedCaptureVillage()
                : raid.getCapturingVillage();
        // Capturing uses the next generation and vulnerable uses the live one, the same rule as
        // for mining.
        long generation = raid.getPhase() == PastureRaidPhase.CAPTURING
                ? nextGeneration(raid.getRaidGeneration())
                : raid.getRaidGeneration();
        return tick(world, FacilityDefenseObjective.Kind.PASTURE, domain.getPastureId(),
                tile.func_174877_v(), tile.getFacing(),
                PastureSceneGeometry.renderBounds(tile.func_174877_v(), tile.getFacing()),
                domain.getOwnerId(), domain.getDefenseState(), domain.getDefenseRuntimeState(),
                active, attackingVillage, generation, raid.getCaptureInitiator(), now);
    }

    /**
     * Shared state machine. When disabled or the village is invalid, it tears everything down.
     * Otherwise it drops clock-rebased attempts, then runs one of three branches: a raid is active
     * (deploy), an attempt exists with no raid (retain or stand down), or neither (audit).
     * validate() is called before returning on every path except the disabled path.
     */
    private static boolean tick(ServerWorld world, FacilityDefenseObjective.Kind kind,
            UUID structureId, BlockPos root, Direction facing, AxisAlignedBB bounds,
            String ownerIdentity, FacilityDefenseState purchase,
            FacilityDefenseRuntimeState runtime, boolean raidActive,
            @Nullable String attackingVillage, long generation,
            @Nullable UUID captureInitiator, long now) {
        // The snapshot is taken before any mutation, so the return value covers every change made
        // below, including closes and participant additions.
        RuntimeFingerprint before = RuntimeFingerprint.capture(runtime);
        int tier = purchase.getGuardTier();
        // Defense runs only when enabled globally and the purchased guard tier is above zero.
        boolean enabled = FacilityDefenseConfig.enabled() && tier > 0;
        if (!enabled) {
            // The defender scan runs when there is something to clean, or on the staggered audit
            // tick. When disabled and idle, this means once every 200 ticks per structure rather
            // than every tick.
            if (runtime.hasAttempt()
                    || current(world, kind, structureId) != null
                    || isStaggered(structureId, now, IDLE_CLEANUP_AUDIT_INTERVAL_TICKS)) {
                cleanupLoaded(world, kind, structureId, root, "defense_disabled_or_tier_zero");
            }
            if (runtime.hasAttempt()) {
                runtime.closeAttempt();
            }
            unregister(world, kind, structureId);
            return !before.equals(RuntimeFingerprint.capture(runtime));
        }

        // Normalizes the village through VillageId.parse. An unknown or null name yields null.
        String canonicalAttackingVillage = canonicalAttackingVillage(attackingVillage);
        // An active raid whose attacker is not a known village cannot be keyed, so any attempt is
        // closed and nothing is deployed.
        if (raidActive && canonicalAttackingVillage == null) {
            // Reject before creating an attempt. Cleanup uses the root even
            // when no objective has been registered.
            cleanupLoaded(world, kind, structureId, root, "invalid_attacking_village");
            if (runtime.hasAttempt()) {
                runtime.closeAttempt();
            }
            unregister(world, kind, structureId);
            debug("Facility defense {} {} rejected an unknown attacking village.",
                    kind.getSerializedName(), structureId);
            runtime.validate();
            return !before.equals(RuntimeFingerprint.capture(runtime));
        }

        long standDownGrace = FacilityDefenseConfig.inactiveDefenderGraceTicks();
        // Example: the attempt started at tick 5000 and now is 3000, so the clock went backwards
        // and the attempt is closed. Another: stand-down until 10000, now 4000, grace 1000; the
        // latest plausible deadline is 5000, so the attempt is also closed.
        if (runtime.hasAttempt()
                && shouldCloseRebasedAttempt(runtime.getAttemptStartedAtGameTick(),
                        runtime.getStandDownUntilGameTick(), now, standDownGrace)) {
            // An attempt whose clocks no longer fit the current game time is
            // stale; remove its defenders before deploying or resuming.
            cleanupLoaded(world, kind, structureId, root, "defense_attempt_clock_rebased");
            runtime.closeAttempt();
            unregister(world, kind, structureId);
            debug("Facility defense {} {} closed a clock-rebased attempt.",
                    kind.getSerializedName(), structureId);
        }

        if (raidActive) {
            // A positive stand-down deadline that has passed means the previous engagement ended.
            if (runtime.hasAttempt()
                    && runtime.getStandDownUntilGameTick() > 0L
                    && now >= runtime.getStandDownUntilGameTick()) {
                // An expired stand-down closes the old attempt so this assault
                // starts a new one.
                cleanupLoaded(world, kind, structureId, root, "expired_attempt_before_new_assault");
                runtime.closeAttempt();
            }
            // Read before beginOrResumeAttempt, so an attempt coming back from stand-down forces
            // upkeep on this tick.
            boolean resumingStandDown = runtime.getStandDownUntilGameTick() > 0L;
            FacilityDefenseRuntimeState.AttemptTransition transition =
                    runtime.beginOrResumeAttempt(generation, canonicalAttackingVillage, now, 0L);
            runtime.recordParticipant(captureInitiator);
            // Upkeep runs when the attempt has just started, when it resumes from stand-down, or
            // on this structure's staggered 20-tick slot.
            boolean maintenanceDue = transition == FacilityDefenseRuntimeState.AttemptTransition.STARTED
                    || resumingStandDown || isStaggered(structureId, now, ACTIVE_MAINTENANCE_INTERVAL_TICKS);
            if (maintenanceDue) {
                // Record nearby players of the attacking village as participants.
                recordParticipants(world, bounds, canonicalAttackingVillage, runtime);
            }
            // Built after participants are recorded, so the objective carries the updated
            // participant set and attempt identity that new defenders are bound to.
            FacilityDefenseObjective objective = objective(kind, structureId, root, facing, bounds,
                    ownerIdentity, purchase, runtime, true, now);
            // Registered before reconciling and spawning, so current() returns this attempt's
            // objective while its defenders are created.
            register(world, objective);
            // The wave test uses the runtime's schedule. deployDueWave re-checks it and
            // reschedules on every exit after that check.
            boolean waveDue = now >= runtime.getNextWaveAtGameTick();
            if (maintenanceDue || waveDue) {
                // Remove stale defenders before they are counted for a wave.
                reconcileLoadedBindings(world, objective);
            }
            if (waveDue) {
                // Waves are deployed before the boss, so the boss cap check counts the guards this
                // wave just added.
                deployDueWave(world, objective, purchase, runtime, now);
            }
            if (maintenanceDue) {
                deployBossIfEligible(world, objective, purchase, runtime, now);
            }
            // Rebuilt from the runtime after deployment and stored again, so the registry holds
            // the state and tick as of the end of this call.
            register(world, objective(kind, structureId, root, facing, bounds,
                    ownerIdentity, purchase, runtime, true, now));
        } else if (runtime.hasAttempt()) {
            long existingDeadline = runtime.getStandDownUntilGameTick();
            // A deadline of 0 means stand-down has not begun yet, so the engagement is still open.
            boolean deadlineOpen = existingDeadline == 0L || now < existingDeadline;
            UUID returningParticipant = deadlineOpen
                    ? retainedEngagementParticipant(
                            world, kind, structureId, root, bounds, runtime, now)
                    : null;
            if (returningParticipant != null) {
                // A returning attacker resumes the retained engagement.
                runtime.recordParticipant(returningParticipant);
                runtime.resumeRetainedEngagement(now);
                register(world, objective(kind, structureId, root, facing, bounds,
                        ownerIdentity, purchase, runtime, false, now));
                // Retained engagements register an inactive objective. Only the staggered slot
                // pays for the reconcile scan.
                if (isStaggered(structureId, now, ACTIVE_MAINTENANCE_INTERVAL_TICKS)) {
                    reconcileLoadedBindings(world, current(world, kind, structureId));
                }
            } else {
                // The deadline is set once. Later ticks keep the original expiry instead of
                // extending it.
                if (runtime.getStandDownUntilGameTick() <= 0L) {
                    runtime.beginStandDown(now, standDownGrace);
                }
                // During the grace period defenders are kept and bound to an inactive objective.
                // Once it passes, they are removed and the attempt is closed.
                if (now < runtime.getStandDownUntilGameTick()) {
                    register(world, objective(kind, structureId, root, facing, bounds,
                            ownerIdentity, purchase, runtime, false, now));
                    if (isStaggered(structureId, now, ACTIVE_MAINTENANCE_INTERVAL_TICKS)) {
                        reconcileLoadedBindings(world, current(world, kind, structureId));
                    }
                } else {
                    cleanupLoaded(world, kind, structureId, root, "stand_down_complete");
                    runtime.closeAttempt();
                    unregister(world, kind, structureId);
                }
            }
        } else {
            // With no attempt, only a registered objective or the audit slot triggers the scan.
            // Either way the objective is dropped.
            if (current(world, kind, structureId) != null
                    || isStaggered(structureId, now, IDLE_CLEANUP_AUDIT_INTERVAL_TICKS)) {
                cleanupLoaded(world, kind, structureId, root, "no_defense_attempt");
            }
            unregister(world, kind, structureId);
        }
        // Checks the runtime's own rules before the change flag is computed.
        runtime.validate();
        return !before.equals(RuntimeFingerprint.capture(runtime));
    }

    /**
     * Returns the first nearby player who may keep a lapsed engagement alive, or null. Returns
     * null if any input is missing or no attacking village is recorded.
     */
    @Nullable
    private static UUID retainedEngagementParticipant(ServerWorld world,
            FacilityDefenseObjective.Kind kind, UUID structureId, BlockPos root,
            AxisAlignedBB bounds, FacilityDefenseRuntimeState runtime, long now) {
        if (world == null || kind == null || structureId == null || root == null
                || bounds == null || runtime == null || now < 0L
                || runtime.getAttackingVillageId() == null) {
            return null;
        }
        long deadline = runtime.getStandDownUntilGameTick();
        boolean beforeExpiry = deadline == 0L || now < deadline;
        // Players are searched within the smaller of the defense and leash radii around the
        // structure bounds.
        double engagement = Math.min(FacilityDefenseConfig.defenseRadiusBlocks(),
                FacilityDefenseConfig.leashRadiusBlocks());
        for (ServerPlayerEntity player : world.func_175647_a(ServerPlayerEntity.class,
                bounds.func_186662_g(engagement),
                candidate -> candidate.func_70089_S() && !candidate.func_175149_v())) {
            // This lookup passes the world as well, unlike the one in recordParticipants.
            VillageMissionTypes.VillageId village = MiningFacilityVillageAccess.village(player, world);
            String candidateVillage = village == null ? null : village.name();
            boolean sameVillage = candidateVillage != null
                    && candidateVillage.equals(runtime.getAttackingVillageId());
            boolean recorded = runtime.hasParticipant(player.func_110124_au());
            // The fresh-session check runs only for same-village players not already recorded, and
            // dispatches to the mining or pasture service by kind.
            boolean freshSession = sameVillage && !recorded
                    && (kind == FacilityDefenseObjective.Kind.MINING
                            ? MiningFacilityService.isFreshHostileDefenseSession(
                                    player, structureId, root,
                                    runtime.getAttackingVillageId(), now)
                            : PastureService.isFreshHostileDefenseSession(
                                    player, structureId, root,
                                    runtime.getAttackingVillageId(), now));
            boolean damageAllowed = VillageFacilityDamagePolicy.allowsDamage(
                    world, player.func_110124_au());
            // The bounds flag is passed as true because the entity query above already limited
            // candidates to the expanded engagement box.
            if (admitsRetainedEngagementPresence(
                    beforeExpiry, sameVillage, recorded, freshSession, damageAllowed, true)) {
                return player.func_110124_au();
            }
        }
        return null;
    }

    /**
     * Pure admission rule. The deadline must be open, the village must match, the damage policy
     * must allow it and the player must be inside the bounds. The player must also be either
     * already recorded or on a fresh hostile session. Example: a recorded same-village player
     * whose damage policy refuses is not admitted.
     */
    static boolean admitsRetainedEngagementPresence(boolean beforeExpiry,
            boolean sameAttackingVillage, boolean recordedParticipant,
            boolean freshHostileSession, boolean damagePolicyAllows,
            boolean insideEngagementBounds) {
        return beforeExpiry
                && sameAttackingVillage
                && damagePolicyAllows
                && insideEngagementBounds
                && (recordedParticipant || freshHostileSession);
    }

    @Nullable
    static String canonicalAttackingVillage(@Nullable String value) {
        VillageMissionTypes.VillageId village = VillageMissionTypes.VillageId.parse(value);
        return village == null ? null : village.name();
    }

    /**
     * Snapshot of the purchase and runtime fields at this moment. Calling it again after the
     * runtime changes is the only way to refresh a registered objective.
     */
    private static FacilityDefenseObjective objective(FacilityDefenseObjective.Kind kind,
            UUID structureId, BlockPos root, Direction facing, AxisAlignedBB bounds,
            String ownerIdentity, FacilityDefenseState purchase,
            FacilityDefenseRuntimeState runtime, boolean active, long now) {
        return new FacilityDefenseObjective(kind, structureId, root, facing, bounds, ownerIdentity,
                runtime.getAttackingVillageId(), runtime.getDefenseGeneration(),
                runtime.getAttemptStartedAtGameTick(), purchase.getGuardTier(),
                purchase.getBossContractId(), active, now, runtime.getParticipants());
    }

    /**
     * Expands the structure bounds by the defense radius and records every player in that box
     * whose village name equals the attacking village.
     */
    private static void recordParticipants(ServerWorld world, AxisAlignedBB structureBounds,
            String attackingVillage, FacilityDefenseRuntimeState runtime) {
        double radius = FacilityDefenseConfig.defenseRadiusBlocks();
        AxisAlignedBB area = structureBounds.func_186662_g(radius);
        for (ServerPlayerEntity player : world.func_175647_a(ServerPlayerEntity.class, area,
                candidate -> candidate.func_70089_S() && !candidate.func_175149_v())) {
            VillageMissionTypes.VillageId village = MiningFacilityVillageAccess.village(player);
            if (village != null && village.name().equals(attackingVillage)) {
                runtime.recordParticipant(player.func_110124_au());
            }
        }
    }

    /**
     * Spawns one wave of guards sized by tier, clamped to free slots, and schedules the next wave.
     */
    private static void deployDueWave(ServerWorld world, FacilityDefenseObjective objective,
            FacilityDefenseState purchase, FacilityDefenseRuntimeState runtime, long now) {
        if (now < runtime.getNextWaveAtGameTick()) {
            return;
        }
        long ordinaryWaveDelay = FacilityDefenderBalancePolicy.effectiveWaveDelayTicks(
                FacilityDefenseConfig.waveIntervalTicks());
        // Counts only defenders bound to this exact objective, found within the query radius
        // around the root.
        int current = countLoaded(world, objective);
        int cap = FacilityDefenseConfig.maximumActiveDefenders();
        // At the cap, no spawn is attempted and the wave is pushed back by the ordinary delay.
        if (current >= cap) {
            runtime.scheduleWaveRetry(now, ordinaryWaveDelay);
            return;
        }
        // The first wave (wave number 0) uses the guard count; every later wave uses the
        // reinforcement count.
        int requested = runtime.getWaveNumber() == 0
                ? FacilityDefenseConfig.guardCount(purchase.getGuardTier())
                : FacilityDefenseConfig.reinforcementCount(purchase.getGuardTier());
        // Clamped to the free slots. Example: cap 8, current 5, requested 4 gives 3. A negative
        // configured count becomes 0.
        requested = Math.max(0, Math.min(requested, cap - current));
        if (requested == 0) {
            runtime.scheduleWaveRetry(now, ordinaryWaveDelay);
            return;
        }
        int wave = runtime.getWaveNumber() + 1;
        int spawned = 0;
        for (int index = 0; index < requested; index++) {
            // Indices continue from the current count, so each new guard gets its own position and
            // tier slot.
            int rosterTier = rosterTier(purchase.getGuardTier(), wave, current + index);
            String templateId = ShinobiNpcTemplateRegistry.facilityDefenseGuardIdForTier(rosterTier);
            if (spawn(world, objective, templateId, rosterTier, wave, current + index,
                    roleForTier(rosterTier), false) != null) {
                spawned++;
            }
        }
        // A partial wave still counts as claimed. Only a wave with no successful spawn retries
        // after the 40-tick delay.
        if (spawned > 0) {
            runtime.claimWave(now, ordinaryWaveDelay);
        } else {
            runtime.scheduleWaveRetry(now, FAILED_SPAWN_RETRY_TICKS);
        }
        // active in this message is the bound count before this wave spawned.
        debug("Facility defense {} {} wave={} requested={} spawned={} active={}.",
                objective.getKind().getSerializedName(), objective.getStructureId(), wave,
                requested, spawned, current);
    }

    /**
     * Spawns the contracted boss only at the maximum guard tier, with a contract, when the
     * cooldown allows, and while below the defender cap.
     */
    private static void deployBossIfEligible(ServerWorld world, FacilityDefenseObjective objective,
            FacilityDefenseState purchase, FacilityDefenseRuntimeState runtime, long now) {
        if (purchase.getGuardTier() < FacilityDefenseConfig.maxGuardTier()
                || !purchase.hasBossContract()
                || !runtime.canDeployBoss(now, FacilityDefenseConfig.bossDeploymentCooldownTicks())
                || countLoaded(world, objective) >= FacilityDefenseConfig.maximumActiveDefenders()) {
            return;
        }
        FacilityDefenseBossCatalog.Definition definition =
                FacilityDefenseBossCatalog.find(purchase.getBossContractId());
        if (definition == null || !definition.isEnabled()) {
            // There is no fallback boss for an unknown or disabled contract.
            return;
        }
        // Floored at 1, so a boss spawned before any wave is claimed still gets wave 1.
        int wave = Math.max(1, runtime.getWaveNumber());
        // The boss takes the last position index, cap minus one, so its spawn candidates differ
        // from the early guards' slots.
        CustomEntity boss = spawn(world, objective, definition.getTemplateId(),
                purchase.getGuardTier(), wave, FacilityDefenseConfig.maximumActiveDefenders() - 1,
                "commander", true);
        if (boss == null) {
            return;
        }
        // Marked only after a successful spawn, so a failed boss spawn is tried again on the next
        // upkeep tick.
        runtime.markBossDeployed(definition.getId(), now);
        announceBoss(world, objective, definition);
    }

    /**
     * Builds one defender. It resolves the template with fallback, derives its level, tries
     * candidate positions, then sets up resources, stats and binding. It returns null on any
     * failure, which deployDueWave counts as not spawned.
     */
    @Nullable
    private static CustomEntity spawn(ServerWorld world,
            FacilityDefenseObjective objective, String requestedTemplateId, int rosterTier,
            int wave, int positionIndex, String role, boolean boss) {
        ShinobiNpcTemplate requested =
                ShinobiNpcTemplateRegistry.require(requestedTemplateId, "facility-defense roster");
        ShinobiNpcTemplate template =
                ShinobiNpcTemplateRegistry.facilityDefenseSpawnTemplateOrFallback(requestedTemplateId);
        // The comparison is by reference: a different instance means the registry substituted its
        // fallback.
        if (template != requested) {
            // Log the rejected loadout and continue with the fallback template.
            IceeramenMod.LOGGER.warn(
                    "Facility defense {} rejected template {} loadout {}; using {}.",
                    objective.getStructureId(), requestedTemplateId,
                    NpcProgressionLoadoutValidator.violations(requested), template.getId());
        }
        // Example: roster tier 3 gives 18 + 39 = 57. Tier 6 gives 96. A boss is always 100 before
        // the template clamp.
        int authoredLevel = boss ? 100 : Math.min(100, 18 + Math.max(1, rosterTier) * 13);
        int level = NpcProgressionLoadoutValidator.clampRuntimeLevel(template, authoredLevel);
        List<BlockPos> candidates = FacilityDefenseSpawnPolicy.candidates(
                objective.getRoot(), objective.getStructureBounds(), positionIndex,
                FacilityDefenseConfig.spawnSearchRadiusBlocks(),
                FacilityDefenseConfig.spawnMaximumAttempts());
        ShinobiEncounterSpawner.ServiceActorSpawnResult result;
        // Spawner exceptions are logged and become a null result, so one bad template cannot abort
        // the rest of the wave.
        try {
            result = ShinobiEncounterSpawner.spawnServiceActorAtCandidates(
                    world, template, level, "facility_defender", candidates,
                    FacilityDefenseConfig.spawnMaximumAttempts());
        } catch (RuntimeException exception) {
            IceeramenMod.LOGGER.warn(
                    "Facility defense {} could not spawn template {}.",
                    objective.getStructureId(), requestedTemplateId, exception);
            return null;
        }
        CustomEntity npc = result.getActor();
        if (npc == null) {
            debug("Facility defense {} spawn {} failed outcome={} attempts={}.",
                    objective.getStructureId(), template.getId(), result.getOutcome(),
                    result.getAttemptedPositions().size());
            return null;
        }
        try {
            // Initialize chakra and modes before binding; an unsupported mode
            // aborts the spawn.
            initializeProgressionResourcesAndModes(npc, template);
            // Stats are scaled before binding, so the bound defender starts at full boosted
            // health.
            applyBoundedStats(npc, rosterTier, boss);
            FacilityDefenseActorControl.bind(npc, objective, rosterTier, wave, role, boss);
            return npc;
        } catch (RuntimeException exception) {
            // Do not leave a half-initialized defender behind.
            npc.func_70106_y();
            IceeramenMod.LOGGER.warn(
                    "Facility defense {} rejected spawned template {} during bind.",
                    objective.getStructureId(), template.getId(), exception);
            return null;
        }
    }

    /**
     * Example: tier 4 gives a multiplier of 1 + 3 × 0.06 = 1.18; as a boss it becomes about 1.357.
     * Base health is scaled and capped at 1024. The second attribute uses the multiplier capped at
     * 1.35 and is itself capped at 256. Current health is then set to the new maximum.
     */
    private static void applyBoundedStats(CustomEntity npc, int tier, boolean boss) {
        double multiplier = 1.0D + Math.max(0, tier - 1) * 0.06D;
        if (boss) {
            multiplier *= 1.15D;
        }
        double health = Math.min(1024.0D,
                npc.func_110148_a(Attributes.field_233818_a_).func_111125_b() * multiplier);
        npc.func_110148_a(Attributes.field_233818_a_).func_111128_a(health);
        npc.func_110148_a(Attributes.field_233823_f_).func_111128_a(Math.min(256.0D,
                npc.func_110148_a(Attributes.field_233823_f_).func_111125_b()
                        * Math.min(1.35D, multiplier)));
        npc.func_70606_j(npc.func_110138_aP());
    }

    private static void initializeProgressionResourcesAndModes(CustomEntity npc,
            ShinobiNpcTemplate template) {
        // The authored chakra stat is used when present, clamped to at least 0. Otherwise the stat
        // is the NPC level, but never below 20. Maximum chakra is capped at 5000 and the NPC
        // starts full.
        Integer authoredChakra = template.getProgressionStats().get("chakra");
        double chakraStat = authoredChakra == null
                ? Math.max(20.0D, npc.getNpcLevel()) : Math.max(0.0D, authoredChakra.doubleValue());
        double maximumChakra = Math.min(5000.0D,
                ShinobiBuildSystem.getMaxChakraForStat(chakraStat));
        JutsuCombatService.setRawChakra(npc, maximumChakra, maximumChakra,
                "Facility defender initialization");

        // Every listed mode must be active, and sage_imperfect_toad is the only mode with an
        // adapter. Any other mode throws, which makes spawn remove the NPC.
        for (String modeId : template.getModes()) {
            if (!ActiveProgressionJutsuCatalog.isActiveMode(modeId)) {
                throw new IllegalStateException("Facility defender mode is inactive: "
                        + modeId + ".");
            }
            if ("sage_imperfect_toad".equals(modeId)) {
                SageModeSystem.maintainForNpc(npc, modeId);
                continue;
            }
            throw new IllegalStateException(
                    "Facility defender has no NPC mode adapter for " + modeId + ".");
        }
    }

    /**
     * Example: purchased tier 5, wave 1. Index 0 gives 5 − (1 mod 3) = 4, index 1 gives 3, and
     * index 2 gives 5. At tier 1 the spread is 1, so every guard is tier 1.
     */
    private static int rosterTier(int purchasedTier, int wave, int index) {
        int maximum = Math.max(1, Math.min(6, purchasedTier));
        int spread = Math.min(3, maximum);
        return Math.max(1, maximum - Math.floorMod(wave + index, spread));
    }

    private static String roleForTier(int tier) {
        // The tier is clamped to 1–6, so the default branch is never reached.
        switch (Math.max(1, Math.min(6, tier))) {
            case 1: return "frontline";
            case 2: return "ranged";
            case 3: return "interceptor";
            case 4: return "control";
            case 5: return "anchor";
            case 6: return "commander";
            default: return "frontline";
        }
    }

    /**
     * Broadcasts the boss arrival to players within the defense radius of the root block, then
     * plays a sound at the root.
     */
    private static void announceBoss(ServerWorld world, FacilityDefenseObjective objective,
            FacilityDefenseBossCatalog.Definition definition) {
        AxisAlignedBB area = new AxisAlignedBB(objective.getRoot())
                .func_186662_g(FacilityDefenseConfig.defenseRadiusBlocks());
        StringTextComponent message = new StringTextComponent(
                FacilityDefenseAppearancePolicy.affiliatedBossName(
                        objective.getOwnerIdentity(), definition.getDisplayName())
                        + " has joined the facility defense!");
        message.func_240701_a_(TextFormatting.DARK_AQUA, TextFormatting.BOLD);
        for (ServerPlayerEntity player : world.func_175647_a(ServerPlayerEntity.class, area,
                candidate -> candidate.func_70089_S() && !candidate.func_175149_v())) {
            player.func_146105_b(message, false);
        }
        BlockPos root = objective.getRoot();
        world.func_184133_a(null, root, SoundEvents.field_187855_gD,
                SoundCategory.HOSTILE, 0.75F, 1.2F);
    }

    /**
     * The query reaches 16 blocks past the larger radius, so defenders that wandered to the leash
     * edge still count toward the cap.
     */
    private static int countLoaded(ServerWorld world, FacilityDefenseObjective objective) {
        double query = Math.max(FacilityDefenseConfig.leashRadiusBlocks(),
                FacilityDefenseConfig.defenseRadiusBlocks()) + 16.0D;
        return world.func_175647_a(CustomEntity.class,
                new AxisAlignedBB(objective.getRoot()).func_186662_g(query),
                npc -> FacilityDefenseActorControl.isBoundTo(npc, objective)).size();
    }

    /**
     * Removes generic defenders that claim this structure but are not bound to this objective, for
     * example those left from an earlier attempt or owner. Does nothing for a null objective.
     */
    private static void reconcileLoadedBindings(ServerWorld world,
            @Nullable FacilityDefenseObjective objective) {
        if (objective == null) {
            return;
        }
        double query = Math.max(FacilityDefenseConfig.leashRadiusBlocks(),
                FacilityDefenseConfig.defenseRadiusBlocks()) + 16.0D;
        for (CustomEntity npc : world.func_175647_a(CustomEntity.class,
                new AxisAlignedBB(objective.getRoot()).func_186662_g(query),
                FacilityDefenseActorControl::isGenericDefender)) {
            if (FacilityDefenseActorControl.claimsStructure(
                    npc, objective.getKind(), objective.getStructureId())
                    && !FacilityDefenseActorControl.isBoundTo(npc, objective)) {
                FacilityDefenseActorControl.removeWithReason(
                        npc, "stale_owner_or_attempt_binding");
            }
        }
    }

    /**
     * Prefers the registered objective's root and falls back to the given one, so cleanup works
     * before any objective exists. It scans 32 blocks past the larger radius, wider than the 16
     * used for counting, to catch strays.
     */
    private static void cleanupLoaded(ServerWorld world, FacilityDefenseObjective.Kind kind,
            UUID structureId, BlockPos root, String reason) {
        FacilityDefenseObjective objective = current(world, kind, structureId);
        BlockPos queryRoot = objective == null ? root : objective.getRoot();
        if (queryRoot == null) {
            return;
        }
        double query = Math.max(FacilityDefenseConfig.leashRadiusBlocks(),
                FacilityDefenseConfig.defenseRadiusBlocks()) + 32.0D;
        for (CustomEntity npc : world.func_175647_a(CustomEntity.class,
                new AxisAlignedBB(queryRoot).func_186662_g(query),
                FacilityDefenseActorControl::isGenericDefender)) {
            if (FacilityDefenseActorControl.claimsStructure(npc, kind, structureId)) {
                FacilityDefenseActorControl.removeWithReason(npc, reason);
            }
        }
    }

    /** Remove every generic defender owned by a deleted pasture. */
    public static void retireRemovedPasture(ServerWorld world, UUID pastureId, BlockPos root,
            String reason) {
        if (world == null || pastureId == null || root == null) {
            return;
        }
        // A null or blank reason is replaced by pasture_removed; any other reason is trimmed.
        String cleanupReason = reason == null || reason.trim().isEmpty()
                ? "pasture_removed" : reason.trim();
        cleanupLoaded(world, FacilityDefenseObjective.Kind.PASTURE, pastureId, root,
                cleanupReason);
        unregister(world, FacilityDefenseObjective.Kind.PASTURE, pastureId);
    }

    /**
     * Replaces any earlier objective for the same dimension, kind and structure id.
     */
    static void register(ServerWorld world, FacilityDefenseObjective objective) {
        synchronized (LOADED) {
            LOADED.put(ObjectiveKey.of(
                    world, objective.getKind(), objective.getStructureId()), objective);
        }
    }

    static void unregister(ServerWorld world, FacilityDefenseObjective.Kind kind, UUID structureId) {
        synchronized (LOADED) {
            LOADED.remove(ObjectiveKey.of(world, kind, structureId));
        }
    }

    /**
     * Returns null for any null argument instead of building a key.
     */
    @Nullable static FacilityDefenseObjective current(ServerWorld world,
            FacilityDefenseObjective.Kind kind, UUID structureId) {
        if (world == null || kind == null || structureId == null) {
            return null;
        }
        synchronized (LOADED) {
            return LOADED.get(ObjectiveKey.of(world, kind, structureId));
        }
    }

    /**
     * Drops every objective whose dimension string matches this world's, whatever its kind or
     * structure.
     */
    static void clearWorld(ServerWorld world) {
        if (world == null) {
            return;
        }
        String dimension = world.func_234923_W_().func_240901_a_().toString();
        synchronized (LOADED) {
            LOADED.keySet().removeIf(key -> key.dimension.equals(dimension));
        }
    }

    /**
     * Saturates at Long.MAX_VALUE instead of wrapping to a negative generation.
     */
    private static long nextGeneration(long current) {
        return current == Long.MAX_VALUE ? Long.MAX_VALUE : current + 1L;
    }

    /**
     * True when (now + hash) is a multiple of the interval. Example: interval 20, hash 7, now 13
     * gives 20 mod 20 = 0, so true. Invalid inputs and intervals of 1 or less return true, so the
     * work is never skipped for them.
     */
    private static boolean isStaggered(UUID structureId, long now, int interval) {
        if (structureId == null || now < 0L || interval <= 1) {
            return true;
        }
        return Math.floorMod(now + structureId.hashCode(), interval) == 0L;
    }

    /**
     * An attempt is stale when any input is negative, when the current time is
     * before the attempt's start, or when its stand-down deadline lies beyond
     * the current time plus the grace. The addition is capped at
     * Long.MAX_VALUE instead of wrapping.
     */
    static boolean shouldCloseRebasedAttempt(long attemptStartedAt, long standDownUntil,
            long now, long standDownGrace) {
        if (attemptStartedAt < 0L || now < 0L || standDownGrace < 0L) {
            return true;
        }
        if (now < attemptStartedAt) {
            return true;
        }
        long latestPlausibleDeadline = now > Long.MAX_VALUE - standDownGrace
                ? Long.MAX_VALUE : now + standDownGrace;
        // Example: now 1000 and grace 600 give a latest deadline of 1600. A stored deadline of
        // 2000 is stale, while 1600 is kept.
        return standDownUntil > latestPlausibleDeadline;
    }

    /**
     * Logs at info level only when the debug setting is on.
     */
    private static void debug(String format, Object... values) {
        if (FacilityDefenseConfig.debugLogging()) {
            IceeramenMod.LOGGER.info(format, values);
        }
    }

    /**
     * The dimension is stored as its registry key string, so any ServerWorld of the same dimension
     * maps to the same entry.
     */
    private static final class ObjectiveKey {
        private final String dimension;
        private final FacilityDefenseObjective.Kind kind;
        private final UUID structureId;

        private ObjectiveKey(String dimension, FacilityDefenseObjective.Kind kind, UUID structureId) {
            this.dimension = dimension;
            this.kind = kind;
            this.structureId = structureId;
        }

        private static ObjectiveKey of(ServerWorld world,
                FacilityDefenseObjective.Kind kind, UUID structureId) {
            return new ObjectiveKey(world.func_234923_W_().func_240901_a_().toString(),
                    kind, structureId);
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof ObjectiveKey)) {
                return false;
            }
            ObjectiveKey key = (ObjectiveKey) other;
            return this.dimension.equals(key.dimension)
                    && this.kind == key.kind
                    && this.structureId.equals(key.structureId);
        }

        @Override
        public int hashCode() {
            int result = this.dimension.hashCode();
            result = 31 * result + this.kind.hashCode();
            return 31 * result + this.structureId.hashCode();
        }
    }

    /**
     * Value snapshot of every runtime field this class can change. tick compares one taken before
     * and one taken after to report whether anything changed.
     */
    private static final class RuntimeFingerprint {
        private final long generation;
        private final long start;
        private final String village;
        private final int wave;
        private final long nextWave;
        private final long standDown;
        private final boolean retainedEngagement;
        private final String boss;
        private final long bossGeneration;
        private final long bossStart;
        private final long lastBoss;
        private final Set<UUID> participants;

        private RuntimeFingerprint(FacilityDefenseRuntimeState state) {
            this.generation = state.getDefenseGeneration();
            this.start = state.getAttemptStartedAtGameTick();
            this.village = state.getAttackingVillageId();
            this.wave = state.getWaveNumber();
            this.nextWave = state.getNextWaveAtGameTick();
            this.standDown = state.getStandDownUntilGameTick();
            this.retainedEngagement = state.isRetainedEngagementActive();
            this.boss = state.getBossDeployedContractId();
            this.bossGeneration = state.getBossDeployedGeneration();
            this.bossStart = state.getBossDeployedAttemptStartedAtGameTick();
            this.lastBoss = state.getLastBossDeploymentGameTick();
            this.participants = state.getParticipants();
        }

        private static RuntimeFingerprint capture(FacilityDefenseRuntimeState state) {
            return new RuntimeFingerprint(state);
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof RuntimeFingerprint)) {
                return false;
            }
            RuntimeFingerprint value = (RuntimeFingerprint) other;
            return this.generation == value.generation
                    && this.start == value.start
                    && this.wave == value.wave
                    && this.nextWave == value.nextWave
                    && this.standDown == value.standDown
                    && this.retainedEngagement == value.retainedEngagement
                    && this.bossGeneration == value.bossGeneration
                    && this.bossStart == value.bossStart
                    && this.lastBoss == value.lastBoss
                    && same(this.village, value.village)
                    && same(this.boss, value.boss)
                    && this.participants.equals(value.participants);
        }

        @Override
        public int hashCode() {
            // A constant hash is consistent with equals. Fingerprints are only compared with
            // equals here and are never used as keys.
            return 1;
        }

        /**
         * Null-safe equality for the optional village and boss ids.
         */
        private static boolean same(Object left, Object right) {
            return left == null ? right == null : left.equals(right);
        }
    }
}
