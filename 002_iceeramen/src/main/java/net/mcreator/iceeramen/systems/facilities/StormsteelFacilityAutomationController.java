/*
 * Runs the per-tick automation for NPC-managed Stormsteel mining facilities. It credits NPC
 * resources on a schedule, then branches on the raid phase. While a defense is active it scores
 * the nearby attackers, spawns guard waves and may add one boss per generation. While no defense
 * is active it holds a stand-down grace period, then removes the guards and runs repair,
 * refuelling and upgrades. All mutable state lives in the per-facility AutomationState from
 * StormsteelFacilityWorldData and in the facility's domain state, and the world data is only
 * persisted when a pass calls data.changed().
 */
package net.mcreator.iceeramen.systems.facilities;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.config.StormsteelFacilityConfig;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.facilitydefense.FacilityDefenderBalancePolicy;
import net.mcreator.iceeramen.systems.jutsu.SageModeSystem;
import net.mcreator.iceeramen.systems.missions.NpcProgressionLoadoutValidator;
import net.mcreator.iceeramen.systems.missions.ShinobiEncounterSpawner;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplate;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplateRegistry;
import net.mcreator.iceeramen.systems.progression.ActiveProgressionJutsuCatalog;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.systems.progression.JutsuRequirement;
import net.mcreator.iceeramen.systems.progression.JutsuRequirementHelper;
import net.mcreator.iceeramen.systems.progression.JutsuRequirementRegistry;
import net.mcreator.iceeramen.systems.progression.ProgressionSystem;
import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionTypes;
import net.minecraft.entity.ai.attributes.Attributes;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.inventory.EquipmentSlotType;
import net.minecraft.item.ItemStack;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.util.text.TextFormatting;
import net.minecraft.world.server.ServerWorld;

/**
 * Holds only static methods and constants. Nothing is kept between calls except what is written
 * back into world data, domain state or entity persistent data.
 */
public final class StormsteelFacilityAutomationController {
    /** Upper bound on resource intervals credited in a single catch-up. */
    private static final long MAX_ECONOMY_CATCH_UP_INTERVALS = 256L;
    /** NPC resource costs for reconstruction and upgrades, scaled by facility tier. */
    private static final int BASE_REPAIR_RESOURCE_COST = 25;
    /**
     * The upgrade cost grows with the display tier plus one, so a display tier 2 facility pays 100
     * * 3 = 300 to upgrade. Reconstruction pays 25 per display tier, so tier 3 pays 75.
     */
    private static final int BASE_UPGRADE_RESOURCE_COST = 100;
    /** Diagnostics are sampled in a short window once per interval instead of every pass. */
    private static final int MINIMUM_DIAGNOSTIC_INTERVAL_TICKS = 200;
    /**
     * Each diagnostic interval prints for the first 20 ticks of its shifted cycle. This value is
     * also the floor for that interval in diagnosticWindow.
     */
    private static final int DIAGNOSTIC_WINDOW_TICKS = 20;
    /** Lower bound for retrying a wave that spawned nothing. */
    private static final int MINIMUM_FAILED_SPAWN_RETRY_TICKS = 100;

    /**
     * Private so the class cannot be instantiated.
     */
    private StormsteelFacilityAutomationController() {
    }

    /**
     * The order is fixed: input guards, one config snapshot, a world-level quarantine check, an
     * enabled check, loading the automation state, resource accrual, then either the
     * active-defense branch or the inactive branch. Every branch that mutates automation state
     * funnels into data.changed(), so an unchanged pass writes nothing.
     */
    public static void tick(ServerWorld world, MiningFacilityTileEntity tile, long now) {
        // Uninitialized, quarantined or negative-tick calls do nothing at all, not even defender
        // cleanup.
        if (world == null || tile == null || !tile.isInitialized() || tile.isQuarantined() || now < 0L) {
            return;
        }
        MiningFacilityDomainState domain = tile.state();
        // Only Stormsteel facilities that MiningFacilityOwnership reports as NPC-managed are
        // automated here.
        if (domain.getResource() != MiningFacilityResource.STORMSTEEL
                || !MiningFacilityOwnership.isNpcManaged(domain)) {
            return;
        }
        // A single snapshot per pass keeps every threshold below consistent, even if the config
        // changes mid-tick.
        StormsteelFacilityConfig.Snapshot config = StormsteelFacilityConfig.snapshot();
        StormsteelFacilityWorldData data = StormsteelFacilityWorldData.get(world);
        // This check comes before getOrCreate, so a quarantined world never gains new automation
        // entries. Its guards are still swept with a distinct removal reason.
        if (data.isQuarantined()) {
            // Quarantined automation data: remove existing guards and skip all automation.
            int removed = cleanupQuarantinedDefenders(world, tile);
            diagnostic(config, domain.getFacilityId(), now,
                    "Stormsteel {} root={} owner={} phase={} automation_quarantined=true removed_defenders={}; defense fails closed.",
                    domain.getFacilityId(), tile.func_174877_v(), domain.getOwnerVillageId(), domain.getRaidState().getPhase(), removed);
            return;
        }
        // Disabled automation also runs before getOrCreate. The cleanup sweep repeats on every
        // tick while disabled and persists nothing.
        if (!config.isEnabled()) {
            int removed = cleanupDefenders(world, tile);
            diagnostic(config, domain.getFacilityId(), now,
                    "Stormsteel {} root={} owner={} phase={} automation_enabled=false removed_defenders={}; defense is inactive.",
                    domain.getFacilityId(), tile.func_174877_v(), domain.getOwnerVillageId(), domain.getRaidState().getPhase(), removed);
            return;
        }

        // Entries are created lazily on first use, using the current tick and the upgrade check
        // interval.
        StormsteelFacilityWorldData.AutomationState automation = data.getOrCreate(
                domain.getFacilityId(), now, config.getUpgradeCheckIntervalTicks());
        // Accrual runs before the phase split, so resources build up during defenses, stand-downs
        // and idle time alike. Its result seeds the dirty flag for the whole pass.
        boolean automationChanged = accrueNpcResources(automation, now, config);
        if (StormsteelFacilityDefenderControl.isDefenseActive(domain)) {
            // During CAPTURING this is one above the raid generation (see defenseGeneration). It
            // is the same value that spawnDefender binds into each guard.
            long generation = defenseGeneration(domain);
            String attackingVillage = StormsteelFacilityDefenderControl.attackingVillage(domain);
            // With no attacking village nothing is spawned or resumed. Only already accrued
            // resources are saved before returning.
            if (attackingVillage == null) {
                diagnostic(config, domain.getFacilityId(), now,
                        "Stormsteel {} active phase {} has no attacking village; defense fails closed.",
                        domain.getFacilityId(), domain.getRaidState().getPhase());
                if (automationChanged) {
                    data.changed();
                }
                return;
            }
            // This is called on every active tick. It matters only when it reports something other
            // than UNCHANGED, and only then is the data marked dirty and a debug line logged.
            StormsteelFacilityWorldData.AssaultTransition transition = automation.beginOrResumeAssault(
                    generation, attackingVillage, now, 0L);
            if (transition != StormsteelFacilityWorldData.AssaultTransition.UNCHANGED) {
                automationChanged = true;
                debug(config, "Stormsteel {} {} defense generation {} for village {} with attempt {}.",
                        domain.getFacilityId(), transition.name().toLowerCase(), generation,
                        attackingVillage, automation.getAssaultStartedAtGameTick());
            }
            // Mode upkeep runs before the wave logic, on every active tick, and it includes ticks
            // where no attackers are eligible.
            maintainDeclaredDefenderModes(world, tile, config);
            diagnostic(config, domain.getFacilityId(), now,
                    "Stormsteel {} root={} owner={} phase={} generation={} attempt_started_at={} automation_quarantined=false defense_active=true next_wave_at={} wave={}.",
                    domain.getFacilityId(), tile.func_174877_v(), domain.getOwnerVillageId(), domain.getRaidState().getPhase(),
                    generation, automation.getAssaultStartedAtGameTick(), automation.getNextWaveAtGameTick(),
                    automation.getWaveNumber());
            // tickDefense returns true whenever it locked a threat score, claimed or retried a
            // wave, or touched a pending boss.
            automationChanged |= tickDefense(world, tile, domain, automation, config, now);
        } else {
            // A retained attempt can only be held, or resumed, while the facility is plain IDLE
            // and not waiting for reconstruction. The RECOVERING phase or a pending repair goes
            // straight to cleanup.
            boolean ordinaryIdle = !domain.isAwaitingRepair()
                    && domain.getRaidState().getPhase() == MiningFacilityRaidPhase.IDLE;
            // A non-negative defense generation is treated as an attempt still on record. A
            // negative one skips the stand-down logic entirely.
            if (ordinaryIdle && automation.getDefenseGeneration() >= 0L) {
                long existingDeadline = automation.getStandDownUntilGameTick();
                // If this rejects the deadline, the code falls through to cleanup and
                // closeDefenseAttempt below without admitting anyone.
                if (shouldFailClosedRebasedStandDown(existingDeadline, now,
                        config.getInactiveDefenderGraceTicks())) {
                    // The saved deadline lies outside the current grace window and is not trusted.
                    diagnostic(config, domain.getFacilityId(), now,
                            "Stormsteel {} rejected a clock-rebased stand-down deadline={} at tick={}; closing the retained attempt before participant admission.",
                            domain.getFacilityId(), existingDeadline, now);
                } else {
                    // A zero deadline means no stand-down has started yet, so it counts as open,
                    // matching shouldFailClosedRebasedStandDown.
                    boolean deadlineOpen = existingDeadline == 0L || now < existingDeadline;
                    // The participant scan, which can be expensive, only runs while the deadline
                    // is still open.
                    UUID returningParticipant = deadlineOpen
                            ? retainedEngagementParticipant(world, tile, automation, config, now) : null;
                    // A returning player of the attacking village keeps the attempt alive.
                    // Existing guards are not cleaned up, and the early return skips repair, fuel
                    // and upgrade work for this tick.
                    if (returningParticipant != null) {
                        // A player admitted through a fresh hostile session is added as a
                        // participant first, so later passes admit them through the recorded path.
                        if (!automation.hasParticipant(returningParticipant)) {
                            automation.observeAttacker(returningParticipant, now);
                            automationChanged = true;
                        }
                        // Resume the retained attempt; wave and boss state stay as they were.
                        automationChanged |= automation.resumeRetainedEngagement(now);
                        diagnostic(config, domain.getFacilityId(), now,
                                "Stormsteel {} retained attempt resumed by participant={} generation={} village={}; wave={} boss_generation={} remain unchanged.",
                                domain.getFacilityId(), returningParticipant,
                                automation.getDefenseGeneration(), automation.getDefenseVillageId(),
                                automation.getWaveNumber(), automation.getBossDeployedGeneration());
                        if (automationChanged) {
                            data.changed();
                        }
                        return;
                    }
                    // The grace period is only started if it is not already running, judging by
                    // the result being OR-ed into the dirty flag. The check below decides whether
                    // the guards stay in place for now.
                    automationChanged |= automation.beginStandDown(now, config.getInactiveDefenderGraceTicks());
                    // The value is clamped at zero only for the log line, so an expired deadline
                    // shows as zero rather than a negative number.
                    long standDownRemaining = Math.max(0L,
                            automation.getStandDownUntilGameTick() - now);
                    // While still inside the grace period the pass returns early. The guards stay
                    // as they are and no repair or upgrade runs.
                    if (automation.isRetainedStandDown(now)) {
                        diagnostic(config, domain.getFacilityId(), now,
                                "Stormsteel {} capture interruption is inside stand-down grace: remaining={} deadline={} generation={} village={}; existing defenders are inert, returning, and damageable to retained participants.",
                                domain.getFacilityId(), standDownRemaining,
                                automation.getStandDownUntilGameTick(), automation.getDefenseGeneration(),
                                automation.getDefenseVillageId());
                        if (automationChanged) {
                            data.changed();
                        }
                        return;
                    }
                }
            }
            // The sweep is skipped only when the facility is idle with no attempt on record. In
            // every other case the whole roster for this facility is removed, including the
            // RECOVERING phase, a pending repair, or an expired or rejected stand-down.
            int removed = ordinaryIdle && automation.getDefenseGeneration() < 0L
                    ? 0 : cleanupDefenders(world, tile);
            if (removed > 0) {
                debug(config, "Stormsteel {} cleaned up {} defenders.", domain.getFacilityId(), removed);
            }
            // This runs once per finished attempt. After the stand-down checks above have let it
            // through, it both closes the attempt and pushes the next repair back by the
            // post-attack delay.
            if (automation.getDefenseGeneration() >= 0L) {
                // Close the finished attempt and delay repair after the attack.
                automation.closeDefenseAttempt(now);
                automation.scheduleNextRepair(now, config.getRepairDelayAfterAttackTicks());
                automationChanged = true;
            }
            // The three cases are exclusive. A pending repair leads to reconstruction, RECOVERING
            // only updates the alert, and the remaining idle state runs maintenance.
            if (domain.isAwaitingRepair()) {
                // Alert transitions are written only when the state actually differs. Re-marking
                // on every tick could restart whatever delay the mark methods set.
                if (automation.getAlertState() != StormsteelFacilityAlertState.ATTACK_RESOLVED) {
                    automation.markAttackResolved(now, config.getRepairDelayAfterAttackTicks());
                    automationChanged = true;
                }
                automationChanged |= attemptReconstruction(domain, automation, now, config);
            } else if (domain.getRaidState().getPhase() == MiningFacilityRaidPhase.RECOVERING) {
                if (automation.getAlertState() != StormsteelFacilityAlertState.RECOVERY) {
                    automation.markRecovery(now, config.getRepairDelayAfterAttackTicks());
                    automationChanged = true;
                }
            } else {
                if (automation.getAlertState() != StormsteelFacilityAlertState.IDLE) {
                    automation.markIdle(now);
                    automationChanged = true;
                }
                // Repair costs no resources. Fuel runs before the upgrade, so Chakra upkeep takes
                // NPC resources ahead of tier upgrades on the same tick.
                automationChanged |= attemptIdleRepair(domain, automation, now, config);
                automationChanged |= automateFuel(domain, automation);
                automationChanged |= attemptUpgrade(domain, automation, now, config);
            }
        }
        // This is the single place that persists changes for the branches that do not return
        // early.
        if (automationChanged) {
            data.changed();
        }
    }

    /**
     * Returns the first player in the engagement area who passes admitsRetainedEngagementPresence,
     * or null when any input is unusable or no attempt village is stored. The area uses the
     * smaller of the defense and leash radii, so a returning player must be close to the
     * objective.
     */
    @Nullable
    private static UUID retainedEngagementParticipant(ServerWorld world, MiningFacilityTileEntity tile,
                                                      StormsteelFacilityWorldData.AutomationState automation,
                                                      StormsteelFacilityConfig.Snapshot config, long now) {
        if (world == null || tile == null || automation == null || config == null || now < 0L
                || automation.getDefenseVillageId() == null) {
            return null;
        }
        long deadline = automation.getStandDownUntilGameTick();
        // The value is recomputed here, so this method does not rely on the caller having checked
        // the deadline.
        boolean beforeExpiry = deadline == 0L || now < deadline;
        double engagement = Math.min(config.getDefenseRadiusBlocks(), config.getLeashRadiusBlocks());
        AxisAlignedBB area = StormsteelFacilityDefenderControl.objectiveCombatArea(
                tile.func_174877_v(), tile.getFacing(), engagement);
        // The predicate keeps candidates for which func_70089_S holds and func_175149_v does not.
        for (ServerPlayerEntity player : world.func_175647_a(ServerPlayerEntity.class, area,
                candidate -> candidate.func_70089_S() && !candidate.func_175149_v())) {
            VillageMissionTypes.VillageId village = MiningFacilityVillageAccess.village(player, world);
            String candidateVillage = village == null ? null : village.name();
            // The village enum name is compared with the stored village string. RAIN never
            // qualifies, even if it were stored as the attacking village.
            boolean sameVillage = candidateVillage != null
                    && village != VillageMissionTypes.VillageId.RAIN
                    && candidateVillage.equals(automation.getDefenseVillageId());
            boolean recorded = automation.hasParticipant(player.func_110124_au());
            // A player of the attacking village who is not yet recorded needs a fresh hostile session.
            boolean freshSession = sameVillage && !recorded && MiningFacilityService.isFreshHostileDefenseSession(player,
                    tile.getFacilityId(), tile.func_174877_v(), automation.getDefenseVillageId(), now);
            // This is checked for every candidate, recorded or not, so a recorded participant whom
            // the policy blocks is not admitted.
            boolean damagePolicyAllows = VillageFacilityDamagePolicy.allowsDamage(world, player.func_110124_au());
            // The bounds flag is passed as true because the area query has already limited the
            // candidates to the engagement box.
            if (admitsRetainedEngagementPresence(beforeExpiry, sameVillage, recorded,
                    freshSession, damagePolicyAllows, true)) {
                // The first match wins, so the order of the world query decides which player is
                // reported when several qualify.
                return player.func_110124_au();
            }
        }
        return null;
    }

    /** Admission rule for a participant returning to a retained attempt during stand-down. */
    static boolean admitsRetainedEngagementPresence(boolean beforeExpiry,
                                                    boolean sameAttackingVillage,
                                                    boolean recordedParticipant,
                                                    boolean freshHostileSession,
                                                    boolean damagePolicyAllows,
                                                    boolean insideEngagementBounds) {
        // Every gate must hold. A recorded participant needs no fresh session, while an unrecorded
        // player of the right village needs one. For example, a recorded player whom the damage
        // policy blocks gives false.
        return beforeExpiry && sameAttackingVillage && damagePolicyAllows
                && insideEngagementBounds && (recordedParticipant || freshHostileSession);
    }

    /**
     * A stand-down deadline beyond the current grace window, or any negative input,
     * is treated as untrusted and closes the retained attempt.
     */
    static boolean shouldFailClosedRebasedStandDown(long standDownUntil, long now, long maximumGrace) {
        // Any negative input fails closed, which causes the caller to end the retained attempt.
        if (standDownUntil < 0L || now < 0L || maximumGrace < 0L) {
            return true;
        }
        if (standDownUntil == 0L) {
            // A zero deadline is open-ended.
            return false;
        }
        // The upper limit saturates rather than overflowing. For example, with now=1000 and
        // grace=600 the limit is 1600, so a deadline of 1700 is rejected and 1600 is kept.
        long latest = now > Long.MAX_VALUE - maximumGrace ? Long.MAX_VALUE : now + maximumGrace;
        return standDownUntil > latest;
    }

    /** Records accepted facility damage against the current defense attempt. */
    public static void onAcceptedFacilityDamage(ServerWorld world, MiningFacilityTileEntity tile,
                                                @Nullable UUID responsiblePlayerId, double appliedDamage, long now) {
        // Unlike tick, this does not check NPC ownership or tile quarantine. Damage to any
        // initialized Stormsteel facility is recorded, even when no defense is active.
        if (world == null || tile == null || !tile.isInitialized()
                || tile.state().getResource() != MiningFacilityResource.STORMSTEEL) {
            return;
        }
        StormsteelFacilityConfig.Snapshot config = StormsteelFacilityConfig.snapshot();
        StormsteelFacilityWorldData data = StormsteelFacilityWorldData.get(world);
        if (data.isQuarantined()) {
            return;
        }
        // This may create the automation entry, so a facility's first recorded event can come from
        // damage rather than from a tick.
        StormsteelFacilityWorldData.AutomationState state = data.getOrCreate(
                tile.getFacilityId(), now, config.getUpgradeCheckIntervalTicks());
        // The attempt is aligned first, so damage from the very first hit is recorded against the
        // current generation rather than a stale one.
        alignActiveDefenseAttempt(tile.state(), state, now);
        state.recordDamage(responsiblePlayerId, appliedDamage, now);
        // The data is marked dirty on every accepted call, even if recordDamage ignores the input.
        data.changed();
    }

    /** Records positive damage a player dealt to a defender during an active defense. */
    static void onAcceptedDefenderDamage(ServerWorld world, MiningFacilityTileEntity tile,
                                         @Nullable UUID responsiblePlayerId, double appliedDamage,
                                         long now) {
        // Only positive, finite damage from a known player during an active defense is kept. Zero,
        // NaN, infinite or anonymous hits are dropped.
        if (world == null || tile == null || !tile.isInitialized()
                || !StormsteelFacilityDefenderControl.isDefenseActive(tile.state())
                || responsiblePlayerId == null || !Double.isFinite(appliedDamage) || appliedDamage <= 0.0) {
            return;
        }
        StormsteelFacilityConfig.Snapshot config = StormsteelFacilityConfig.snapshot();
        StormsteelFacilityWorldData data = StormsteelFacilityWorldData.get(world);
        if (data.isQuarantined()) {
            return;
        }
        StormsteelFacilityWorldData.AutomationState state = data.getOrCreate(
                tile.getFacilityId(), now, config.getUpgradeCheckIntervalTicks());
        // Keep the attempt aligned even when the first event comes from defender damage.
        alignActiveDefenseAttempt(tile.state(), state, now);
        state.recordDefenderDamage(responsiblePlayerId, appliedDamage, now);
        data.changed();
    }

    /** Starts or resumes the assault record while a defense is active. */
    static void alignActiveDefenseAttempt(MiningFacilityDomainState domain,
                                          StormsteelFacilityWorldData.AutomationState state,
                                          long now) {
        // This does nothing outside an active defense, so the damage callbacks never start an
        // attempt on their own.
        if (!StormsteelFacilityDefenderControl.isDefenseActive(domain)) {
            return;
        }
        long generation = defenseGeneration(domain);
        String attackingVillage = StormsteelFacilityDefenderControl.attackingVillage(domain);
        // Without an attacking village the call is skipped, as in tick. Its transition result is
        // ignored here because the caller persists unconditionally.
        if (attackingVillage != null) {
            state.beginOrResumeAssault(generation, attackingVillage, now, 0L);
        }
    }

    /**
     * Returns whether automation state changed. The steps run in order: scan attackers, re-lock
     * the threat if due, retry a pending boss, check the wave gate, spawn the wave, then roll for
     * a new boss.
     */
    private static boolean tickDefense(ServerWorld world, MiningFacilityTileEntity tile,
                                       MiningFacilityDomainState domain,
                                       StormsteelFacilityWorldData.AutomationState automation,
                                       StormsteelFacilityConfig.Snapshot config, long now) {
        // The eligible attackers come from the defense radius only. The diagnostic scan below
        // looks wider to explain any rejections.
        List<ServerPlayerEntity> attackers = eligibleAttackers(world, tile, config);
        diagnoseAttackerScan(world, tile, domain, automation, config, now, attackers.size());
        // With no eligible attackers nothing advances. Threat, wave and boss timers all stay as
        // they are until someone is in range.
        if (attackers.isEmpty()) {
            diagnostic(config, domain.getFacilityId(), now,
                    "Stormsteel {} defense evaluation found no eligible attackers; phase={} attacking_village={} next_wave_at={}.",
                    domain.getFacilityId(), domain.getRaidState().getPhase(),
                    StormsteelFacilityDefenderControl.attackingVillage(domain), automation.getNextWaveAtGameTick());
            return false;
        }

        StormsteelThreatScalingPolicy.DefensePlan plan = null;
        boolean changed = false;
        // A last evaluation tick of zero means it was never evaluated. For example, with interval
        // 100 and last=500, a pass at now=600 re-locks while one at 599 does not.
        if (automation.getLastThreatEvaluationTick() == 0L
                || now - automation.getLastThreatEvaluationTick() >= config.getReevaluationIntervalTicks()) {
            plan = assessThreat(world, domain, automation, config, attackers, now);
            automation.lockThreat(plan.getScore(), plan.getTier(), now);
            changed = true;
            debug(config, "Stormsteel {} threat={} tier={} attackers={} wave={}.",
                    domain.getFacilityId(), plan.getScore(), plan.getTier(), attackers.size(), automation.getWaveNumber());
        }
        // This runs before the wave gate, so a boss retry can materialize while the ordinary wave
        // is still waiting.
        if (automation.isPendingBossMaterializationDue(now)) {
            if (plan == null) {
                plan = assessThreat(world, domain, automation, config, attackers, now);
            }
            // Pruning here also removes guards left over from an older generation before the boss
            // is counted against the cap.
            List<ShinobiNpcEntity.CustomEntity> pendingDefenders = pruneStaleAndLoadActiveDefenders(
                    world, tile, defenderManagementRadius(config));
            changed |= attemptPendingBossMaterialization(world, tile, automation, plan, config,
                    pendingDefenders, pendingDefenders.size(), attackers, now);
        }
        // Before the gate opens, only the threat lock or boss work above can report a change.
        if (now < automation.getNextWaveAtGameTick()) {
            diagnostic(config, domain.getFacilityId(), now,
                    "Stormsteel {} wave gate waiting: now={} next_wave_at={} attackers={}.",
                    domain.getFacilityId(), now, automation.getNextWaveAtGameTick(), attackers.size());
            return changed;
        }

        // A plan computed earlier in this tick is reused, so each pass builds at most one plan.
        if (plan == null) {
            plan = assessThreat(world, domain, automation, config, attackers, now);
        }
        List<ShinobiNpcEntity.CustomEntity> defenders = pruneStaleAndLoadActiveDefenders(
                world, tile, defenderManagementRadius(config));
        // The desired roster is the plan's guard count capped by config. The first wave fills
        // everything that is missing, and later waves add at most max(2, desired/2). For example,
        // with cap 8, plan 10 and 3 existing guards, desired is 8 and missing is 5, so wave 1 gets
        // 5 and later waves get min(5, 4) = 4.
        int cap = config.getMaxDefenders();
        int desired = Math.min(cap, plan.getGuardCount());
        int missing = Math.max(0, desired - defenders.size());
        int nextWave = automation.getWaveNumber() + 1;
        int waveBudget = automation.getWaveNumber() == 0
                ? missing : Math.min(missing, Math.max(2, desired / 2));
        diagnostic(config, domain.getFacilityId(), now,
                "Stormsteel {} wave evaluation: threat={} tier={} attackers={} existing={} desired={} missing={} cap={} current_wave={} next_wave={} budget={}.",
                domain.getFacilityId(), plan.getScore(), plan.getTier(), attackers.size(),
                defenders.size(), desired, missing, cap, automation.getWaveNumber(), nextWave, waveBudget);
        // The position indices continue after the existing roster, so each new guard in the wave
        // gets its own index.
        int spawned = spawnWave(world, tile, automation, plan, config, nextWave, waveBudget, defenders.size());
        long ordinaryWaveDelay = FacilityDefenderBalancePolicy.effectiveWaveDelayTicks(config.getWaveIntervalTicks());
        // A wave is claimed only if at least one guard actually appeared. A partial wave still
        // counts as claimed.
        if (spawned > 0) {
            automation.claimWave(now, ordinaryWaveDelay);
        } else {
            // The wave is not claimed; retry it after a bounded delay.
            long retryDelay = waveBudget > 0 ? failedSpawnRetryDelay(config) : ordinaryWaveDelay;
            automation.scheduleWaveRetry(now, retryDelay);
            diagnostic(config, domain.getFacilityId(), now,
                    "Stormsteel {} wave {} materialized zero of {} requested guards; wave was not claimed and will retry at {}.",
                    domain.getFacilityId(), nextWave, waveBudget, automation.getNextWaveAtGameTick());
        }
        // Both outcomes above rescheduled the wave timer, so state always changed once the gate
        // was passed.
        changed = true;
        if (spawned > 0) {
            debug(config, "Stormsteel {} spawned wave {} with {} guards.", domain.getFacilityId(), nextWave, spawned);
        }

        // A boss may be rolled only after a wave spawned guards or needed none,
        // once per generation, outside the cooldown and below the roster cap.
        if ((spawned > 0 || waveBudget == 0) && plan.isBossEligible()
                && !automation.hasPendingBossMaterialization()
                && automation.getBossDeployedGeneration() != automation.getDefenseGeneration()
                && (automation.getLastBossDeploymentTick() < 0L
                || now - automation.getLastBossDeploymentTick() >= config.getBossCooldownTicks())
                && defenders.size() + spawned < cap
                && world.field_73012_v.nextDouble() < config.getBossChance()) {
            // The boss is claimed as pending before the spawn attempt, so a failed spawn is
            // retried through the pending-boss path on later ticks. The active count includes this
            // tick's new guards for the cap check, while the loaded list still holds only the
            // roster from before the wave.
            automation.claimBossMaterialization(nextWave, now);
            changed = true;
            changed |= attemptPendingBossMaterialization(world, tile, automation, plan, config,
                    defenders, defenders.size() + spawned, attackers, now);
        }
        return changed;
    }

    /** Retry delay for an empty wave, at least the minimum and at most the wave interval. */
    private static long failedSpawnRetryDelay(StormsteelFacilityConfig.Snapshot config) {
        // This is the reevaluation interval raised to at least 100 ticks, then capped by the wave
        // interval. For example, wave 600 with reevaluation 40 gives 100, and wave 60 gives 60.
        return Math.min(config.getWaveIntervalTicks(),
                Math.max((long) MINIMUM_FAILED_SPAWN_RETRY_TICKS, config.getReevaluationIntervalTicks()));
    }

    /**
     * Materializes a pending boss: adopts an already loaded boss of this attempt,
     * otherwise spawns one, rescheduling the retry when the roster is full or the
     * spawn fails.
     */
    private static boolean attemptPendingBossMaterialization(
            ServerWorld world, MiningFacilityTileEntity tile,
            StormsteelFacilityWorldData.AutomationState automation,
            StormsteelThreatScalingPolicy.DefensePlan plan,
            StormsteelFacilityConfig.Snapshot config,
            List<ShinobiNpcEntity.CustomEntity> loadedDefenders,
            int activeCount, List<ServerPlayerEntity> attackers, long now) {
        // If the boss is not yet due, this returns false and leaves the pending claim alone.
        if (!automation.isPendingBossMaterializationDue(now)) {
            return false;
        }

        // The loaded list comes from pruneStaleAndLoadActiveDefenders, so any boss found here
        // belongs to the current attempt. Adopting it marks the generation as deployed without
        // spawning a duplicate.
        for (ShinobiNpcEntity.CustomEntity defender : loadedDefenders) {
            if (StormsteelFacilityDefenderControl.hasBossMetadata(defender.getPersistentData())) {
                int pendingWave = automation.getPendingBossWave();
                automation.markBossDeployed(automation.getDefenseGeneration(), now);
                debug(config, "Stormsteel {} adopted loaded boss {} for pending wave {}.",
                        tile.getFacilityId(), defender.func_110124_au(), pendingWave);
                return true;
            }
        }

        // A full roster counts as a change because the retry time moved.
        if (activeCount >= config.getMaxDefenders()) {
            // Roster is full; keep the pending boss and retry later.
            automation.scheduleBossMaterializationRetry(now,
                    failedSpawnRetryDelay(config));
            return true;
        }
        int pendingWave = automation.getPendingBossWave();
        // Bosses always use the tier 7 template and roster tier, with the boss flag set. Their
        // position index follows the active count.
        ShinobiNpcEntity.CustomEntity boss = spawnDefender(world, tile,
                ShinobiNpcTemplateRegistry.stormsteelDefenderIdForTier(7), plan, config,
                7, pendingWave, Math.max(0, activeCount),
                automation.getAssaultStartedAtGameTick(), true);
        // A failed boss spawn leaves the ordinary wave timer untouched and only moves the boss
        // retry.
        if (boss == null) {
            automation.scheduleBossMaterializationRetry(now,
                    failedSpawnRetryDelay(config));
            diagnostic(config, tile.getFacilityId(), now,
                    "Stormsteel {} boss for wave {} failed materialization; ordinary next_wave_at={} remains unchanged and boss retry_at={}.",
                    tile.getFacilityId(), pendingWave,
                    automation.getNextWaveAtGameTick(),
                    automation.getNextBossMaterializationRetryAtGameTick());
            return true;
        }
        // Marking the current generation blocks further boss rolls in tickDefense until the
        // generation changes. The announcement goes only to the attackers seen this tick.
        automation.markBossDeployed(automation.getDefenseGeneration(), now);
        announceBoss(world, tile, boss.getNpcDisplayName(), attackers);
        return true;
    }

    /**
     * Builds one snapshot per current attacker, plus remembered snapshots of players who left
     * within the leave grace period, so briefly stepping out does not lower the threat. It then
     * evaluates them with context on the next wave, the facility state and boss availability.
     */
    private static StormsteelThreatScalingPolicy.DefensePlan assessThreat(
            ServerWorld world, MiningFacilityDomainState domain,
            StormsteelFacilityWorldData.AutomationState automation,
            StormsteelFacilityConfig.Snapshot config,
            List<ServerPlayerEntity> attackers, long now) {
        List<StormsteelThreatScalingPolicy.AttackerSnapshot> snapshots = new ArrayList<>();
        Set<UUID> currentIds = new HashSet<>();
        // Facility damage is read from the loot contributions. Attackers missing from that map
        // count as zero.
        Map<UUID, Double> facilityDamage = domain.getLootContributions().snapshot();
        for (ServerPlayerEntity attacker : attackers) {
            UUID attackerId = attacker.func_110124_au();
            currentIds.add(attackerId);
            StormsteelThreatScalingPolicy.AttackerSnapshot snapshot = snapshotAttacker(
                    attacker,
                    facilityDamage.containsKey(attackerId)
                            ? facilityDamage.get(attackerId).doubleValue() : 0.0,
                    automation.getDefenderDamage(attackerId));
            // Each current snapshot is stored so it can stand in for this attacker on later passes
            // after they leave.
            automation.rememberThreatSnapshot(snapshot, now);
            snapshots.add(snapshot);
        }
        long grace = config.getPolicyTuning().getAttackerLeaveGraceTicks();
        for (StormsteelThreatScalingPolicy.AttackerSnapshot retained : automation.recentThreatSnapshots(now, grace)) {
            // Remembered snapshots are added only for players absent now, so no attacker is
            // counted twice.
            if (!currentIds.contains(retained.getAttackerId())) {
                snapshots.add(retained);
            }
        }

        // The context describes the wave about to spawn, number + 1. Health ratio is 0 when
        // maximum health is not positive; for example, 300 of 1200 gives 0.25. Boss availability
        // repeats the generation and cooldown gates from tickDefense, without the random chance or
        // the cap.
        StormsteelThreatScalingPolicy.Context.Builder contextBuilder = StormsteelThreatScalingPolicy.Context.builder(config)
                .waveNumber(automation.getWaveNumber() + 1)
                .facilityTier(domain.getTier().getDisplayTier())
                .facilityHealthRatio(domain.getMaximumHealth() <= 0.0 ? 0.0
                        : domain.getHealth() / domain.getMaximumHealth())
                .attackDurationTicks(Math.max(0L, now - automation.getAssaultStartedAtGameTick()))
                .bossAvailable(automation.getBossDeployedGeneration() != automation.getDefenseGeneration()
                        && (automation.getLastBossDeploymentTick() < 0L
                        || now - automation.getLastBossDeploymentTick() >= config.getBossCooldownTicks()));
        // The previous locked score and tier are passed only after at least one real evaluation.
        if (automation.getLastThreatEvaluationTick() > 0L) {
            contextBuilder.previous(automation.getLockedThreatScore(), automation.getLockedDefenseTier());
        }
        StormsteelThreatScalingPolicy.Context context = contextBuilder.build();
        return StormsteelThreatScalingPolicy.evaluate(snapshots, context);
    }

    /**
     * Collects the attacker's level, summed non-negative stats, equipment score, unlocked jutsu
     * counts and traits, and recent damage into one immutable snapshot for the scaling policy.
     */
    private static StormsteelThreatScalingPolicy.AttackerSnapshot snapshotAttacker(ServerPlayerEntity player,
                                                                                   double recentFacilityDamage,
                                                                                   double recentDefenderDamage) {
        int level = ProgressionSystem.getLevel(player);
        double effectiveStats = 0.0;
        for (String stat : ShinobiBuildSystem.getStatKeys()) {
            effectiveStats += Math.max(0.0, ShinobiBuildSystem.getEffectiveStat(player, stat));
        }
        double equipmentPower = 0.0;
        // Each occupied armor slot adds 12 and each hand slot 8, plus a term at 0.01 per unit: 2
        // when func_77958_k is 0, otherwise func_77958_k minus func_77952_i. Example: an armor
        // piece with func_77958_k at 0 adds 12.02.
        for (EquipmentSlotType slot : EquipmentSlotType.values()) {
            ItemStack stack = player.func_184582_a(slot);
            if (stack.func_190926_b()) {
                continue;
            }
            boolean armorSlot = slot == EquipmentSlotType.HEAD || slot == EquipmentSlotType.CHEST
                    || slot == EquipmentSlotType.LEGS || slot == EquipmentSlotType.FEET;
            equipmentPower += armorSlot ? 12.0 : 8.0;
            equipmentPower += Math.max(0, stack.func_77958_k() == 0 ? 2 : stack.func_77958_k() - stack.func_77952_i()) * 0.01;
        }

        Set<String> releases = new HashSet<>();
        int activeJutsu = 0;
        boolean clan = false;
        boolean kg = false;
        boolean sage = false;
        boolean activeMode = JutsuCombatService.hasActiveCombatMode(player);
        // A catalog jutsu counts only if every one of its use unlocks is held, and each one that
        // counts raises activeJutsu by one.
        for (JutsuRequirement requirement : ActiveProgressionJutsuCatalog.all().values()) {
            if (!hasEveryUnlock(player, requirement)) {
                continue;
            }
            activeJutsu++;
            String release = safeLower(requirement.getReleaseKey());
            String category = safeLower(requirement.getCategory());
            // Only basic_nature entries with a non-empty release key add a nature. The set removes
            // duplicates, so two water jutsu count as one nature.
            if (category.equals("basic_nature") && !release.isEmpty()) {
                releases.add(release);
            }
            // These flags are set by substring and equality tests on the lower-cased category and
            // release, and once set they stay true for the rest of the loop.
            clan |= category.equals("clan") || category.equals("kage_clan") || release.contains("clan");
            kg |= category.equals("advanced_release") || category.contains("kekkei")
                    || category.equals("kg") || release.contains("kekkei");
            sage |= category.contains("sage") || release.contains("sage");
        }
        // Active modes from the full registry can also set the sage flag, when their id contains
        // "sage" and every unlock is held.
        for (JutsuRequirement mode : JutsuRequirementRegistry.all().values()) {
            if (ActiveProgressionJutsuCatalog.isActiveMode(mode.getId()) && hasEveryUnlock(player, mode)) {
                sage |= safeLower(mode.getId()).contains("sage");
            }
        }

        // Rank is level / 15 clamped to 0..6. For example, level 47 gives 3 and level 120 gives 6.
        return StormsteelThreatScalingPolicy.AttackerSnapshot.builder(player.func_110124_au())
                .level(level)
                .rank(Math.max(0, Math.min(6, level / 15)))
                .effectiveStats(effectiveStats)
                .equipmentScore(equipmentPower)
                .natureCount(releases.size())
                .clan(clan)
                .kekkeiGenkai(kg)
                .sageMode(sage)
                .activeMode(activeMode)
                .activeJutsuCount(activeJutsu)
                .recentFacilityDamage(recentFacilityDamage)
                .recentDefenderDamage(recentDefenderDamage)
                .combatRole(roleFor(player, activeJutsu, activeMode))
                .build();
    }

    /**
     * A requirement with no use unlocks counts as fully unlocked.
     */
    private static boolean hasEveryUnlock(ServerPlayerEntity player, JutsuRequirement requirement) {
        for (JutsuRequirement.UnlockRequirement unlock : requirement.getUseUnlocks()) {
            if (!JutsuRequirementHelper.hasUnlock(player, unlock.getId())) {
                return false;
            }
        }
        return true;
    }

    private static StormsteelThreatScalingPolicy.CombatRole roleFor(ServerPlayerEntity player,
                                                                     int activeJutsu,
                                                                     boolean activeMode) {
        // Checks run in priority order. An active combat mode gives DAMAGE even at low health,
        // then health below 45% of func_110138_aP gives SUPPORT, and 8 or more active jutsu gives
        // CONTROL.
        if (activeMode) {
            return StormsteelThreatScalingPolicy.CombatRole.DAMAGE;
        }
        if (player.func_110143_aJ() < player.func_110138_aP() * 0.45F) {
            return StormsteelThreatScalingPolicy.CombatRole.SUPPORT;
        }
        if (activeJutsu >= 8) {
            return StormsteelThreatScalingPolicy.CombatRole.CONTROL;
        }
        return StormsteelThreatScalingPolicy.CombatRole.FRONTLINE;
    }

    /**
     * Returns the players inside the defense-radius objective area that
     * StormsteelFacilityDefenderControl accepts as attackers.
     */
    private static List<ServerPlayerEntity> eligibleAttackers(ServerWorld world, MiningFacilityTileEntity tile,
                                                               StormsteelFacilityConfig.Snapshot config) {
        AxisAlignedBB area = StormsteelFacilityDefenderControl.objectiveCombatArea(
                tile.func_174877_v(), tile.getFacing(), config.getDefenseRadiusBlocks());
        return world.func_175647_a(ServerPlayerEntity.class, area,
                player -> StormsteelFacilityDefenderControl.isEligibleAttacker(player, world, tile));
    }

    private static void diagnoseAttackerScan(ServerWorld world, MiningFacilityTileEntity tile,
                                              MiningFacilityDomainState domain,
                                              StormsteelFacilityWorldData.AutomationState automation,
                                              StormsteelFacilityConfig.Snapshot config, long now,
                                              int eligibleCount) {
        // This costs nothing unless debug logging is on and the facility is inside its sampled
        // window.
        if (world == null || tile == null || domain == null || config == null || !config.isDebugLoggingEnabled()
                || !diagnosticWindow(domain.getFacilityId(), now, Math.max(MINIMUM_DIAGNOSTIC_INTERVAL_TICKS,
                config.getReevaluationIntervalTicks()))) {
            return;
        }
        // The scan covers the larger of the defense and leash radii, so players just outside
        // eligibility still show up with their rejection reason.
        List<ServerPlayerEntity> nearby = world.func_217357_a(ServerPlayerEntity.class,
                StormsteelFacilityDefenderControl.objectiveCombatArea(tile.func_174877_v(), tile.getFacing(),
                        Math.max(config.getDefenseRadiusBlocks(), config.getLeashRadiusBlocks())));
        StringBuilder details = new StringBuilder();
        // At most 16 players are detailed. For example, 20 nearby players give 16 entries followed
        // by ",...4 more".
        int detailLimit = Math.min(16, nearby.size());
        for (int index = 0; index < detailLimit; index++) {
            ServerPlayerEntity player = nearby.get(index);
            if (details.length() > 0) {
                details.append(',');
            }
            details.append(player.func_195047_I_()).append('[').append(player.func_110124_au()).append("]=")
                    .append(StormsteelFacilityDefenderControl.attackerRejection(player, world, tile).getReason());
        }
        if (nearby.size() > detailLimit) {
            details.append(",...").append(nearby.size() - detailLimit).append(" more");
        }
        IceeramenMod.LOGGER.info(
                "Stormsteel {} attacker scan root={} phase={} owner={} generation={} attempt_started_at={} nearby={} eligible={} details={}",
                domain.getFacilityId(), tile.func_174877_v(), domain.getRaidState().getPhase(), domain.getOwnerVillageId(),
                defenseGeneration(domain), automation.getAssaultStartedAtGameTick(), nearby.size(), eligibleCount,
                details.length() == 0 ? "none" : details.toString());
    }

    /**
     * The ordinary tier is capped at 6 and the rest is left to the boss. Tiers step down through
     * the maximum, then one and two below it, shifted by wave number. For example, plan tier 5 in
     * wave 1 gives tiers 4, 3, 5, 4, and the result never drops below 1.
     */
    private static int spawnWave(ServerWorld world, MiningFacilityTileEntity tile,
                                 StormsteelFacilityWorldData.AutomationState automation,
                                 StormsteelThreatScalingPolicy.DefensePlan plan,
                                 StormsteelFacilityConfig.Snapshot config, int wave, int count,
                                 int existingCount) {
        int spawned = 0;
        int maximumOrdinaryTier = Math.min(6, Math.max(1, plan.getTier()));
        for (int index = 0; index < count; index++) {
            int rosterTier = Math.max(1, maximumOrdinaryTier - Math.floorMod(index + wave, 3));
            String templateId = ShinobiNpcTemplateRegistry.stormsteelDefenderIdForTier(rosterTier);
            ShinobiNpcEntity.CustomEntity npc = spawnDefender(world, tile, templateId, plan, config, rosterTier,
                    wave, existingCount + index, automation.getAssaultStartedAtGameTick(), false);
            // A failed spawn does not stop the loop. Only guards that actually appeared are
            // counted.
            if (npc != null) {
                spawned++;
            }
        }
        return spawned;
    }

    /**
     * Spawns one defender from the template (or its safe fallback), scales its
     * stats by the plan, initializes chakra and modes, and binds it to the current
     * defense attempt. Returns null if any step fails.
     */
    @Nullable
    private static ShinobiNpcEntity.CustomEntity spawnDefender(ServerWorld world, MiningFacilityTileEntity tile,
                                                               String templateId,
                                                               StormsteelThreatScalingPolicy.DefensePlan plan,
                                                               StormsteelFacilityConfig.Snapshot config,
                                                               int rosterTier, int wave, int positionIndex,
                                                               long defenseAttemptStartedAt, boolean boss) {
        // When the stormsteel spawn template differs from the requested one, the requested
        // template's loadout was rejected. The violations are logged and the fallback is spawned
        // instead.
        ShinobiNpcTemplate requestedTemplate = ShinobiNpcTemplateRegistry.require(
                templateId, "Stormsteel facility defense roster");
        ShinobiNpcTemplate template = ShinobiNpcTemplateRegistry.stormsteelSpawnTemplateOrFallback(templateId);
        if (template != requestedTemplate) {
            IceeramenMod.LOGGER.warn("Stormsteel facility {} rejected progression loadout for {}: {}. Spawning safe fallback {} instead.",
                    tile.getFacilityId(), templateId,
                    NpcProgressionLoadoutValidator.violations(requestedTemplate), template.getId());
        }
        // The plan's level is clamped to what the selected template allows.
        int npcLevel = NpcProgressionLoadoutValidator.clampRuntimeLevel(template, plan.getNpcLevel());

        BlockPos root = tile.func_174877_v();
        // The preferred position is only logged. The spawn itself tries the candidate list in
        // order.
        BlockPos requested = StormsteelDefenderSpawnPolicy.preferredPosition(root, positionIndex);
        List<BlockPos> candidates = StormsteelDefenderSpawnPolicy.candidates(root, tile.getFacing(),
                positionIndex, config.getSpawnSearchRadiusBlocks(), config.getSpawnMaximumAttempts());
        ShinobiEncounterSpawner.ServiceActorSpawnResult spawnResult;
        ShinobiNpcEntity.CustomEntity npc;
        // Any runtime failure in the spawner turns into a null defender, so one bad template does
        // not stop the rest of the wave.
        try {
            spawnResult = ShinobiEncounterSpawner.spawnServiceActorAtCandidates(world, template,
                    npcLevel, "stormsteel_facility_defender", candidates,
                    config.getSpawnMaximumAttempts());
            npc = spawnResult.getActor();
        } catch (RuntimeException exception) {
            IceeramenMod.LOGGER.warn("Stormsteel facility {} rejected defender template {}.",
                    tile.getFacilityId(), templateId, exception);
            return null;
        }
        debug(config, "Stormsteel {} defender spawn requested_template={} selected_template={} npc_level={} preferred={} candidate_count={} attempted={} positions={} final_position={} outcome={}.",
                tile.getFacilityId(), templateId, template.getId(), npcLevel, requested,
                candidates.size(), spawnResult.getAttemptedPositions().size(),
                spawnResult.getAttemptedPositions(), spawnResult.getFinalPosition(),
                spawnResult.getOutcome());
        if (npc == null) {
            return null;
        }
        // Health and damage are multiplied by the plan and capped at 1024 and 256. For example, a
        // base of 40 health times 3 gives 120, while 400 times 3 is capped at 1024.
        double health = Math.min(1024.0, npc.func_110148_a(Attributes.field_233818_a_).func_111125_b()
                * plan.getHealthMultiplier());
        npc.func_110148_a(Attributes.field_233818_a_).func_111128_a(health);
        npc.func_110148_a(Attributes.field_233823_f_).func_111128_a(Math.min(256.0,
                npc.func_110148_a(Attributes.field_233823_f_).func_111125_b() * plan.getDamageMultiplier()));
        // This runs after the attribute changes, so the value read from func_110138_aP already
        // includes the scaled health.
        npc.func_70606_j(npc.func_110138_aP());

        // If mode setup throws, the half-built guard is removed with func_70106_y and null is
        // returned, so it never counts toward the wave.
        try {
            initializeProgressionResourcesAndModes(npc, template);
        } catch (RuntimeException exception) {
            npc.func_70106_y();
            IceeramenMod.LOGGER.warn("Stormsteel facility {} rejected mode initialization for {}.",
                    tile.getFacilityId(), templateId, exception);
            return null;
        }

        // The bind is checked right away. If the token does not match the current generation and
        // attempt, the new guard is removed, because it would otherwise be pruned as stale on the
        // next wave.
        StormsteelFacilityDefenderControl.bind(npc, tile, defenseGeneration(tile.state()),
                defenseAttemptStartedAt, rosterTier, wave, roleForTemplate(template.getId()), boss);
        if (!StormsteelFacilityDefenderControl.matchesDefenseAttempt(npc, tile)) {
            npc.func_70106_y();
            IceeramenMod.LOGGER.warn("Stormsteel facility {} removed newly spawned {} because its bind token did not match generation {} / attempt {}.",
                    tile.getFacilityId(), template.getId(), defenseGeneration(tile.state()), defenseAttemptStartedAt);
            return null;
        }
        debug(config, "Stormsteel {} bound defender {} entity={} generation={} attempt_started_at={} role={} boss={}.",
                tile.getFacilityId(), template.getId(), npc.func_110124_au(), defenseGeneration(tile.state()),
                defenseAttemptStartedAt, roleForTemplate(template.getId()), boss);
        return npc;
    }

    /**
     * Sets the defender's chakra from the template and applies its declared modes;
     * a mode that is inactive or has no NPC adapter is rejected.
     */
    private static void initializeProgressionResourcesAndModes(ShinobiNpcEntity.CustomEntity npc,
                                                               ShinobiNpcTemplate template) {
        // With no authored chakra the stat is max(20, NPC level), so level 12 gives 20 and level
        // 35 gives 35. An authored negative value becomes 0, and the resulting maximum chakra is
        // capped at 5000.
        Integer authoredChakra = template.getProgressionStats().get("chakra");
        double chakraStat = authoredChakra == null
                ? Math.max(20.0, npc.getNpcLevel()) : Math.max(0.0, authoredChakra.doubleValue());
        double maximumChakra = Math.min(5000.0, ShinobiBuildSystem.getMaxChakraForStat(chakraStat));
        JutsuCombatService.setRawChakra(npc, maximumChakra, maximumChakra, "Stormsteel defender initialization");

        // Only sage_imperfect_toad has an adapter. Any other mode, or a mode no longer active,
        // throws, and spawnDefender catches that and removes the guard. A template with no modes
        // passes.
        for (String modeId : template.getModes()) {
            if (!ActiveProgressionJutsuCatalog.isActiveMode(modeId)) {
                throw new IllegalStateException("Stormsteel defender mode is no longer active in Progression: "
                        + modeId + ".");
            }
            if ("sage_imperfect_toad".equals(modeId)) {
                SageModeSystem.maintainForNpc(npc, modeId);
            } else {
                throw new IllegalStateException("Stormsteel defender has no server NPC mode adapter for " + modeId + ".");
            }
        }
    }

    /** Maintains declared mode effects on already-loaded defenders of the current attempt. */
    private static void maintainDeclaredDefenderModes(ServerWorld world, MiningFacilityTileEntity tile,
                                                      StormsteelFacilityConfig.Snapshot config) {
        // Unlike initialization, modes that are inactive or have no adapter are skipped silently
        // here, because these guards have already spawned.
        double radius = Math.max(16.0, defenderManagementRadius(config));
        for (ShinobiNpcEntity.CustomEntity defender : loadedDefenders(world, tile, radius)) {
            ShinobiNpcTemplate template = defender.getTemplate();
            for (String modeId : template.getModes()) {
                if ("sage_imperfect_toad".equals(modeId) && ActiveProgressionJutsuCatalog.isActiveMode(modeId)) {
                    SageModeSystem.maintainForNpc(defender, modeId);
                }
            }
        }
    }

    /**
     * Returns guards that carry this facility's id tag and whose bind still matches the current
     * defense attempt.
     */
    private static List<ShinobiNpcEntity.CustomEntity> loadedDefenders(ServerWorld world, MiningFacilityTileEntity tile,
                                                                        double radius) {
        UUID facilityId = tile.getFacilityId();
        return world.func_175647_a(ShinobiNpcEntity.CustomEntity.class,
                new AxisAlignedBB(tile.func_174877_v()).func_186662_g(radius),
                npc -> StormsteelFacilityDefenderControl.isDefender(npc)
                        && StormsteelFacilityDefenderControl.matchesDefenseAttempt(npc, tile)
                        && npc.getPersistentData().func_186855_b("IceeStormsteelFacilityId")
                        && facilityId.equals(npc.getPersistentData().func_186857_a("IceeStormsteelFacilityId")));
    }

    /** Removes this facility's defenders from stale attempts and returns the active ones. */
    private static List<ShinobiNpcEntity.CustomEntity> pruneStaleAndLoadActiveDefenders(
            ServerWorld world, MiningFacilityTileEntity tile, double radius) {
        // This uses the same query as loadedDefenders but without the attempt filter. Guards from
        // an older generation or attempt are then removed with func_70624_b(null) and a reason,
        // and only current ones are returned.
        UUID facilityId = tile.getFacilityId();
        List<ShinobiNpcEntity.CustomEntity> bound = world.func_175647_a(
                ShinobiNpcEntity.CustomEntity.class, new AxisAlignedBB(tile.func_174877_v()).func_186662_g(radius),
                npc -> StormsteelFacilityDefenderControl.isDefender(npc)
                        && npc.getPersistentData().func_186855_b("IceeStormsteelFacilityId")
                        && facilityId.equals(npc.getPersistentData().func_186857_a("IceeStormsteelFacilityId")));
        List<ShinobiNpcEntity.CustomEntity> active = new ArrayList<>();
        for (ShinobiNpcEntity.CustomEntity defender : bound) {
            if (StormsteelFacilityDefenderControl.matchesDefenseAttempt(defender, tile)) {
                active.add(defender);
                continue;
            }
            defender.func_70624_b(null);
            StormsteelFacilityDefenderControl.removeWithReason(defender, "stale_attempt_before_wave");
        }
        return active;
    }

    /**
     * Removes every defender tagged with this facility, whatever its attempt. The radius is read
     * from static config, so with defense 24 and leash 32 it is 48. Returns the number removed.
     */
    private static int cleanupDefenders(ServerWorld world, MiningFacilityTileEntity tile) {
        double radius = Math.max(16.0, Math.max(StormsteelFacilityConfig.getDefenseRadiusBlocks(),
                StormsteelFacilityConfig.getLeashRadiusBlocks()) * 1.5);
        UUID facilityId = tile.getFacilityId();
        List<ShinobiNpcEntity.CustomEntity> defenders = world.func_175647_a(
                ShinobiNpcEntity.CustomEntity.class, new AxisAlignedBB(tile.func_174877_v()).func_186662_g(radius),
                npc -> StormsteelFacilityDefenderControl.isDefender(npc)
                        && npc.getPersistentData().func_186855_b("IceeStormsteelFacilityId")
                        && facilityId.equals(npc.getPersistentData().func_186857_a("IceeStormsteelFacilityId")));
        for (ShinobiNpcEntity.CustomEntity defender : defenders) {
            defender.func_70624_b(null);
            StormsteelFacilityDefenderControl.removeWithReason(defender, "defense_inactive_cleanup");
        }
        return defenders.size();
    }

    /**
     * This does the same as cleanupDefenders but uses its own removal reason, so quarantine sweeps
     * can be told apart in logs.
     */
    private static int cleanupQuarantinedDefenders(ServerWorld world, MiningFacilityTileEntity tile) {
        double radius = Math.max(16.0, Math.max(StormsteelFacilityConfig.getDefenseRadiusBlocks(),
                StormsteelFacilityConfig.getLeashRadiusBlocks()) * 1.5);
        UUID facilityId = tile.getFacilityId();
        List<ShinobiNpcEntity.CustomEntity> defenders = world.func_175647_a(
                ShinobiNpcEntity.CustomEntity.class, new AxisAlignedBB(tile.func_174877_v()).func_186662_g(radius),
                npc -> StormsteelFacilityDefenderControl.isDefender(npc)
                        && npc.getPersistentData().func_186855_b("IceeStormsteelFacilityId")
                        && facilityId.equals(npc.getPersistentData().func_186857_a("IceeStormsteelFacilityId")));
        for (ShinobiNpcEntity.CustomEntity defender : defenders) {
            defender.func_70624_b(null);
            StormsteelFacilityDefenderControl.removeWithReason(defender, "automation_quarantined");
        }
        return defenders.size();
    }

    /** Search radius for this facility's defenders. */
    static double defenderManagementRadius(StormsteelFacilityConfig.Snapshot config) {
        // The radius is 1.5 times the larger of the defense and leash radii, and never below 16.
        // For example, defense 8 and leash 10 give 15, raised to 16.
        if (config == null) {
            return 16.0;
        }
        return Math.max(16.0, Math.max(config.getDefenseRadiusBlocks(), config.getLeashRadiusBlocks()) * 1.5);
    }

    /**
     * Credits every interval that has come due, capped at 256, then schedules the next credit from
     * now. For example, interval 1200, 5 per interval, next tick 10000 and now 13700 gives due = 1
     * + 3700/1200 = 4, so 20 resources.
     */
    private static boolean accrueNpcResources(StormsteelFacilityWorldData.AutomationState automation, long now,
                                              StormsteelFacilityConfig.Snapshot config) {
        if (now < automation.getNextResourceTick()) {
            return false;
        }
        long interval = config.getNpcResourceIntervalTicks();
        long due = 1L + Math.max(0L, now - automation.getNextResourceTick()) / interval;
        due = Math.min(MAX_ECONOMY_CATCH_UP_INTERVALS, due);
        long generated = due * config.getNpcResourcesPerInterval();
        automation.addNpcResources(generated);
        automation.scheduleNextResourceTick(now, interval);
        return true;
    }

    /** Spends NPC resources to keep the facility's Chakra upkeep topped up. */
    private static boolean automateFuel(MiningFacilityDomainState domain,
                                        StormsteelFacilityWorldData.AutomationState automation) {
        // This tops upkeep up to the tier capacity without overspending. For example, capacity 64
        // with 40 uncommitted and 10 resources offers 10. Only the amount accepted by depositFuel
        // is spent. If fuel was accepted but cannot be paid for, it throws rather than leave the
        // two ledgers out of step.
        if (domain.getResource().requiresChakraUpkeep() && automation.getNpcResources() > 0L) {
            int capacity = MiningFacilityBalance.stats(domain.getTier()).getUpkeepCapacity();
            int missing = capacity - domain.getProductionState().getUncommittedChakraOre();
            int offered = (int) Math.min(
                    Math.min(Math.max(0, missing), automation.getNpcResources()), Integer.MAX_VALUE);
            if (offered <= 0) {
                return false;
            }
            int accepted = MiningFacilityProductionEngine.depositFuel(domain, offered);
            if (accepted > 0 && automation.spendNpcResources(accepted)) {
                return true;
            }
            if (accepted > 0) {
                throw new IllegalStateException("Stormsteel NPC economy could not fund accepted Chakra upkeep.");
            }
            return false;
        }
        return false;
    }

    /**
     * Heals an idle, damaged facility with no resource cost. It waits for both the scheduled
     * repair tick and the post-damage delay; a last damage tick below zero means no delay.
     */
    static boolean attemptIdleRepair(MiningFacilityDomainState domain,
                                     StormsteelFacilityWorldData.AutomationState automation, long now,
                                     StormsteelFacilityConfig.Snapshot config) {
        if (domain == null || automation == null || config == null || domain.isAwaitingRepair()
                || domain.getRaidState().getPhase() != MiningFacilityRaidPhase.IDLE
                || domain.getHealth() >= domain.getMaximumHealth()) {
            return false;
        }
        long damageDelayUntil = automation.getLastDamageTick() < 0L ? 0L
                : saturatingAdd(automation.getLastDamageTick(),
                config.getRepairDelayAfterDamageTicks());
        if (now < automation.getRepairEligibleAtGameTick() || now < damageDelayUntil) {
            return false;
        }
        // The repair amount is a percent of maximum health with an 8% bonus per tier level. For
        // example, max 1000, 5% and level 2 give 1000 * 0.05 * 1.16 = 58.
        double tierBonus = 1.0 + domain.getTier().getLevel() * 0.08;
        double repairAmount = domain.getMaximumHealth()
                * (config.getRepairPercentOfMaxHealthPerCycle() / 100.0)
                * tierBonus;
        if (!Double.isFinite(repairAmount) || repairAmount <= 0.0) {
            // Nothing usable to repair this cycle; wait for the next one.
            automation.scheduleNextRepair(now, config.getRepairIntervalTicks());
            return true;
        }
        // Health is capped at the maximum, then the revision is bumped and the state validated, so
        // observers see the change.
        domain.setHealth(Math.min(domain.getMaximumHealth(),
                domain.getHealth() + repairAmount));
        domain.incrementRevision();
        domain.validate();
        automation.scheduleNextRepair(now, config.getRepairIntervalTicks());
        return true;
    }

    private static boolean attemptUpgrade(MiningFacilityDomainState domain,
                                          StormsteelFacilityWorldData.AutomationState automation, long now,
                                          StormsteelFacilityConfig.Snapshot config) {
        // Upgrades wait for a next tier, the check time, a phase that does not lock management and
        // no active protection.
        if (!domain.getTier().hasNextTier() || now < automation.getNextUpgradeAtGameTick()
                || domain.getRaidState().getPhase().locksManagement()
                || domain.getRaidState().isProtectedAt(now)) {
            return false;
        }
        long cost = (long) BASE_UPGRADE_RESOURCE_COST * (domain.getTier().getDisplayTier() + 1);
        // When the cost cannot be paid, the check is still pushed back and true is returned, so
        // the new schedule is saved.
        if (!automation.spendNpcResources(cost)) {
            automation.scheduleNextUpgrade(now, config.getUpgradeCheckIntervalTicks());
            return true;
        }
        MiningFacilityTier upgraded = domain.upgradeToNextTier();
        automation.scheduleNextUpgrade(now, config.getUpgradeCheckIntervalTicks());
        debug(config, "Stormsteel {} autonomously upgraded to tier {}.",
                domain.getFacilityId(), upgraded.getDisplayNumber());
        return true;
    }

    /**
     * Rebuilds a defeated facility once both repair delays have passed and 25 * display tier
     * resources can be paid. When it cannot pay it returns false without rescheduling, so it
     * checks again on the next tick.
     */
    private static boolean attemptReconstruction(MiningFacilityDomainState domain,
                                                 StormsteelFacilityWorldData.AutomationState automation, long now,
                                                 StormsteelFacilityConfig.Snapshot config) {
        long damageDelayUntil = automation.getLastDamageTick() < 0L ? 0L
                : automation.getLastDamageTick() + config.getRepairDelayAfterDamageTicks();
        if (now < automation.getRepairEligibleAtGameTick() || now < damageDelayUntil) {
            return false;
        }
        long cost = (long) BASE_REPAIR_RESOURCE_COST * domain.getTier().getDisplayTier();
        if (!automation.spendNpcResources(cost)) {
            return false;
        }
        long generation = domain.getAwaitingRepairGeneration();
        // The awaiting-repair generation must still match. If it does not, the call throws after
        // resources were spent rather than continuing silently.
        if (!MiningFacilityRaidEngine.repairToFullHealth(domain, generation, now)) {
            throw new IllegalStateException("Stormsteel autonomous reconstruction lost its defeat generation.");
        }
        // The one-argument markRecovery is used here, and the upgrade check is rescheduled so the
        // rebuilt facility does not upgrade at once.
        automation.markRecovery(now);
        automation.scheduleNextUpgrade(now, config.getUpgradeCheckIntervalTicks());
        debug(config, "Stormsteel {} autonomously reconstructed generation {}.",
                domain.getFacilityId(), generation);
        return true;
    }

    /** Adds a positive offset, saturating at Long.MAX_VALUE instead of overflowing. */
    private static long saturatingAdd(long left, long right) {
        // Only a positive right side is checked, since that is the only way the sum can overflow
        // upward.
        if (right > 0L && left > Long.MAX_VALUE - right) {
            return Long.MAX_VALUE;
        }
        return left + right;
    }

    /**
     * During CAPTURING the defense belongs to the next raid generation; for example, raid
     * generation 4 gives 5, and 4 in any other phase. addExact throws rather than wrapping at
     * Long.MAX_VALUE.
     */
    private static long defenseGeneration(MiningFacilityDomainState domain) {
        return domain.getRaidState().getPhase() == MiningFacilityRaidPhase.CAPTURING
                ? Math.addExact(domain.getRaidState().getRaidGeneration(), 1L)
                : domain.getRaidState().getRaidGeneration();
    }

    /**
     * Sends the bold message to each listed attacker, then plays one sound at the facility root
     * that nearby players can hear.
     */
    private static void announceBoss(ServerWorld world, MiningFacilityTileEntity tile, String displayName,
                                     List<ServerPlayerEntity> attackers) {
        StringTextComponent message = new StringTextComponent(
                "Rain command has deployed " + displayName + " to defend the Stormsteel Facility!");
        message.func_240701_a_(TextFormatting.DARK_AQUA, TextFormatting.BOLD);
        for (ServerPlayerEntity attacker : attackers) {
            attacker.func_146105_b(message.func_230532_e_(), false);
        }
        BlockPos root = tile.func_174877_v();
        world.func_184133_a(null, root, SoundEvents.field_219690_jn, SoundCategory.HOSTILE, 2.0F, 0.82F);
    }

    /**
     * Maps the template's stormsteel tier to the role label stored in the bind and logs. Any tier
     * outside 1..7 becomes "defender".
     */
    private static String roleForTemplate(String templateId) {
        int tier = ShinobiNpcTemplateRegistry.stormsteelDefenderTier(templateId);
        switch (tier) {
            case 1: return "frontline";
            case 2: return "ranged";
            case 3: return "controller";
            case 4: return "objective_anchor";
            case 5: return "duelist";
            case 6: return "support_interceptor";
            case 7: return "commander";
            default: return "defender";
        }
    }

    /**
     * Null becomes an empty string, and Locale.ROOT keeps lower-casing the same on every server
     * locale.
     */
    private static String safeLower(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Logs at info level, only when debug logging is enabled in the given snapshot.
     */
    private static void debug(StormsteelFacilityConfig.Snapshot config, String message, Object... arguments) {
        if (config != null && config.isDebugLoggingEnabled()) {
            IceeramenMod.LOGGER.info(message, arguments);
        }
    }

    /** Debug log limited to the facility's sampled diagnostic window. */
    private static void diagnostic(StormsteelFacilityConfig.Snapshot config, UUID facilityId, long now,
                                   String message, Object... arguments) {
        if (config != null && config.isDebugLoggingEnabled()
                && diagnosticWindow(facilityId, now, Math.max(MINIMUM_DIAGNOSTIC_INTERVAL_TICKS,
                config.getReevaluationIntervalTicks()))) {
            IceeramenMod.LOGGER.info(message, arguments);
        }
    }

    /** A per-facility phase offset spreads diagnostics across the interval. */
    static boolean diagnosticWindow(UUID facilityId, long now, int intervalTicks) {
        // The facility hash shifts the window, so facilities sampled together do not all log on
        // the same ticks. For example, with interval 200 and an offset of 150, now=1050 gives 1200
        // mod 200 = 0 and logs, while now=1000 gives 150 and does not. An interval of 20 logs
        // every tick.
        if (facilityId == null || now < 0L) {
            return false;
        }
        int interval = Math.max(DIAGNOSTIC_WINDOW_TICKS, intervalTicks);
        long shifted = now + Math.floorMod(facilityId.hashCode(), interval);
        return Math.floorMod(shifted, interval) < DIAGNOSTIC_WINDOW_TICKS;
    }
}
