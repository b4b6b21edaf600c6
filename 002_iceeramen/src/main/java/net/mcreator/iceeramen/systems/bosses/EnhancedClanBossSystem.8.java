package net.mcreator.iceeramen.systems.bosses;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.economy.BossDropEconomyService;
import net.mcreator.iceeramen.systems.economy.EconomyLedger;
import net.mcreator.iceeramen.systems.singleplayer.SinglePlayerEncounterMarkers;
import net.minecraft.entity.Entity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class EnhancedClanBossSystem {
    /**
     * Frozen bosses waiting for lifecycle cleanup, keyed by entity UUID. The map is static and
     * shared by all worlds, and callers cap it at 256 entries.
     */
    private static final Map<UUID, ShinobiNpcEntity.CustomEntity> DEFERRED_LIFECYCLE_CLEANUPS = new HashMap<>();
    private static boolean deferredLifecycleMarkerScanRequired;

    /**
     * Settles an encounter whose lethal hit was frozen earlier. Wave-owned finals end at the
     * current tick, while other sites keep the rest of the respawn cooldown counted from the
     * lethal tick. The wave is told only after the site state is finished.
     */
    private static void completeFrozenSettlement(
            ServerWorld world,
            EnhancedClanBossSavedData.SiteState state,
            PersistentBossSiteDefinition site,
            UUID encounterId,
            EnhancedClanBossSavedData.FrozenLethalSnapshot frozen,
            boolean actorAlreadyRemoved
    ) {
        // This is recorded before finishing, so reconcileLatestTerminalCooldown skips this
        // encounter and does not apply its cooldown a second time.
        state.recordProcessedDeath(encounterId);
        long now = world.func_82737_E();
        boolean waveSite = "enhanced_clan".equals(site.getSiteId())
                && isWaveOwnedFinalEncounter(world, encounterId);
        if (waveSite) {
            state.finishEncounter(now);
        } else {
            long remaining = remainingRespawnTicks(now, frozen.getLethalGameTick(), site.getRespawnTicks());
            state.finishEncounter(safeAdd(now, remaining));
        }
        closeBossBar(encounterId);
        if (waveSite) {
            notifyEnhancedClanWaveTerminalSafely(world, encounterId, true);
        }
    }

    private static void notifyEnhancedClanWaveTerminalSafely(
            ServerWorld world,
            UUID encounterId,
            boolean successful
    ) {
        try {
            EnhancedClanWaveEncounterSystem.onFinalBossTerminal(world, encounterId, successful);
        } catch (RuntimeException waveCleanupFailure) {
            IceeramenMod.LOGGER.error(
                    "Enhanced Clan wave cleanup failed after terminal boss encounter {}; durable recovery will reset it.",
                    encounterId,
                    waveCleanupFailure
            );
        }
    }

    /**
     * Keeps a boss alive at the lethal blow until its reward settles. Health drops to 1, or to max
     * health if that is lower. The boss then gets no target, path or motion, no AI and
     * invulnerability. The pending flag is written to persistent data so it survives a reload.
     */
    private static void suspendForFrozenSettlement(ShinobiNpcEntity.CustomEntity boss, @Nullable UUID encounterId) {
        if (boss == null) {
            return;
        }
        boss.getPersistentData().func_74757_a("iceeramen_persistent_boss_reward_pending", true);
        boss.func_70606_j(Math.min(1.0F, boss.func_110138_aP()));
        cleanupBossLifecycle(boss);
        boss.func_70624_b(null);
        boss.func_70661_as().func_75499_g();
        boss.func_213317_d(Vector3d.field_186680_a);
        boss.func_94061_f(true);
        boss.func_184224_h(true);
        closeBossBar(encounterId);
    }
    /**
     * Returns false only when there is no active encounter or the ledger has no terminal for it. A
     * failed ledger lookup still returns true and leaves the encounter active with its actors
     * frozen.
     */
    private static boolean reconcileTerminalEncounter(
            ServerWorld world,
            EnhancedClanBossSavedData.SiteState state,
            PersistentBossSiteDefinition site,
            long now
    ) {
        UUID encounterId = state.getActiveEncounterId();
        if (encounterId == null) {
            return false;
        }
        EconomyLedger.PersistentBossTerminalSnapshot outcome;
        try {
            outcome = BossDropEconomyService.getPersistentBossRewardTerminal(
                    world.func_73046_m(),
                    encounterId,
                    site.getRewardSiteId()
            );
        } catch (RuntimeException exception) {
            // The terminal state is unknown: freeze the matching actors and keep the encounter active.
            for (ShinobiNpcEntity.CustomEntity boss : loadedBosses(world, site)) {
                if (encounterId.equals(encounterId(boss))) {
                    freezeBossForDeferredCleanup(boss);
                }
            }
            closeBossBar(encounterId);
            return true;
        }
        if (outcome == null) {
            return false;
        }
        // Actors and the bar go before the death is recorded and the state finished, so a settled
        // encounter does not keep a live actor.
        removeLoadedBossesForEncounter(world, site, encounterId);
        closeBossBar(encounterId);
        state.recordProcessedDeath(encounterId);
        boolean waveSite = "enhanced_clan".equals(site.getSiteId())
                && isWaveOwnedFinalEncounter(world, encounterId);
        // A cancelled legacy-rules encounter finishes with tick 0 rather than a cooldown. Its wave
        // is always told it was unsuccessful.
        if (state.isLegacyRulesEncounter() && outcome.isCancelled()) {
            state.finishEncounter(0L);
            if (waveSite) {
                notifyEnhancedClanWaveTerminalSafely(world, encounterId, false);
            }
            return true;
        } else if (waveSite) {
            state.finishEncounter(now);
            notifyEnhancedClanWaveTerminalSafely(world, encounterId, !outcome.isCancelled());
        } else {
            long remaining = remainingRespawnTicks(now, outcome.getResolvedGameTick(), site.getRespawnTicks());
            state.finishEncounter(safeAdd(now, remaining));
        }
        return true;
    }

    /**
     * Returns true when the ledger lookup fails, the same as when a cooldown was applied. It only
     * ever extends the respawn tick, and only for an encounter not yet processed whose cooldown
     * still has time left.
     */
    private static boolean reconcileLatestTerminalCooldown(
            ServerWorld world,
            EnhancedClanBossSavedData.SiteState state,
            PersistentBossSiteDefinition site,
            long now
    ) {
        EconomyLedger.PersistentBossTerminalSnapshot outcome;
        try {
            outcome = BossDropEconomyService.getLatestPersistentBossRewardTerminal(
                    world.func_73046_m(),
                    site.getRewardSiteId()
            );
        } catch (RuntimeException exception) {
            return true;
        }
        if (outcome == null) {
            return false;
        }
        if (state.isDeathProcessed(outcome.getEncounterId())) {
            return false;
        }
        long remaining = remainingRespawnTicks(now, outcome.getResolvedGameTick(), site.getRespawnTicks());
        if (remaining <= 0L) {
            return false;
        }
        state.setNextRespawnTick(safeAdd(now, remaining));
        return true;
    }

    /**
     * An orphan tagged with a different encounter than the active one is a duplicate. If the
     * ledger has no terminal for it, it is cancelled. An orphan of the active encounter, or one
     * found when nothing is active, is settled only by a terminal that already exists; otherwise
     * false is returned and the actor stays.
     */
    private static boolean reconcileOrphan(
            ServerWorld world,
            EnhancedClanBossSavedData.SiteState state,
            PersistentBossSiteDefinition site,
            ShinobiNpcEntity.CustomEntity orphan,
            long now
    ) {
        UUID orphanEncounter = encounterId(orphan);
        if (orphanEncounter == null) {
            return false;
        }
        UUID activeEncounter = state.getActiveEncounterId();
        boolean duplicateOfDifferentActive = activeEncounter != null
                && !activeEncounter.equals(orphanEncounter);

        EconomyLedger.PersistentBossTerminalSnapshot outcome;
        try {
            outcome = BossDropEconomyService.getPersistentBossRewardTerminal(
                    world.func_73046_m(),
                    orphanEncounter,
                    site.getRewardSiteId()
            );
            if (outcome == null && duplicateOfDifferentActive) {
                outcome = BossDropEconomyService.cancelPersistentBossRewardTerminal(
                        world.func_73046_m(),
                        orphanEncounter,
                        site.getRewardSiteId(),
                        null
                );
            }
        } catch (RuntimeException exception) {
            // The ledger state is unknown, so the actor is frozen and queued instead of removed.
            freezeDuplicate(orphan);
            closeBossBar(orphanEncounter);
            return true;
        }
        if (outcome == null) {
            return false;
        }
        cleanupBossLifecycle(orphan);
        orphan.func_70106_y();
        closeBossBar(orphanEncounter);
        state.recordProcessedDeath(orphanEncounter);
        // A duplicate's terminal must not finish or reschedule the site, because the site state
        // belongs to the other, active encounter.
        if (!duplicateOfDifferentActive) {
            boolean waveSite = "enhanced_clan".equals(site.getSiteId())
                    && isWaveOwnedFinalEncounter(world, orphanEncounter);
            if (waveSite) {
                state.finishEncounter(now);
                notifyEnhancedClanWaveTerminalSafely(
                        world,
                        orphanEncounter,
                        !outcome.isCancelled()
                );
            } else {
                long remaining = remainingRespawnTicks(
                        now,
                        outcome.getResolvedGameTick(),
                        site.getRespawnTicks()
                );
                state.finishEncounter(safeAdd(now, remaining));
            }
        }
        return true;
    }
    /**
     * Copies of the active encounter and untagged bosses are removed without touching the ledger.
     * A boss from another encounter is removed only after its terminal is found or a cancel is
     * recorded. If that call throws, the boss is frozen instead.
     */
    private static void cancelDuplicateBosses(ServerWorld world, EnhancedClanBossSavedData.SiteState state, PersistentBossSiteDefinition site, ShinobiNpcEntity.CustomEntity active) {
        UUID activeEncounter = state.getActiveEncounterId();
        if (activeEncounter == null) {
            return;
        }
        for (ShinobiNpcEntity.CustomEntity candidate : loadedBosses(world, site)) {
            if (candidate == active) {
                continue;
            }
            UUID candidateEncounter = encounterId(candidate);
            if (activeEncounter.equals(candidateEncounter)) {
                cleanupBossLifecycle(candidate);
                candidate.func_70106_y();
                continue;
            }
            if (candidateEncounter == null) {
                cleanupBossLifecycle(candidate);
                candidate.func_70106_y();
                continue;
            }
            try {
                // The ledger call comes first so that a failure leaves the entity in place to be
                // frozen.
                terminalOrCancelEncounter(world, site, candidateEncounter, null);
                cleanupBossLifecycle(candidate);
                candidate.func_70106_y();
                state.recordProcessedDeath(candidateEncounter);
                closeBossBar(candidateEncounter);
            } catch (RuntimeException ignored) {
                freezeDuplicate(candidate);
            }
        }
    }

    private static void freezeDuplicate(ShinobiNpcEntity.CustomEntity candidate) {
        freezeBossForDeferredCleanup(candidate);
    }

    /**
     * The persistent marker is set before queueing so a boss left out of the full queue is still
     * found by a marker scan. The queue holds at most 256 entries, but a boss already queued is
     * re-put even when the queue is full.
     */
    private static void freezeBossForDeferredCleanup(ShinobiNpcEntity.CustomEntity candidate) {
        if (candidate == null) {
            return;
        }
        candidate.getPersistentData().func_74757_a("iceeramen_persistent_boss_deferred_cleanup", true);
        UUID entityId = candidate.func_110124_au();
        if (!DEFERRED_LIFECYCLE_CLEANUPS.containsKey(entityId)
                && DEFERRED_LIFECYCLE_CLEANUPS.size() >= 256) {
            // When the queue is full, the persisted marker is picked up by a later marker scan.
            deferredLifecycleMarkerScanRequired = true;
        } else {
            DEFERRED_LIFECYCLE_CLEANUPS.put(entityId, candidate);
        }
        freezeBossLocally(candidate);
    }

    private static void freezeBossLocally(ShinobiNpcEntity.CustomEntity candidate) {
        if (candidate == null) {
            return;
        }
        cleanupBossLifecycleLocal(candidate);
        candidate.func_70624_b(null);
        candidate.func_70661_as().func_75499_g();
        candidate.func_213317_d(Vector3d.field_186680_a);
        candidate.func_94061_f(true);
        candidate.func_184224_h(true);
    }

    /**
     * Runs per world. Queued bosses of other worlds are left for their own world's pass.
     */
    private static void drainDeferredLifecycleCleanup(ServerWorld world) {
        if (world == null) {
            return;
        }
        LoadedBossIndex lifecycleIndex = loadedBossIndex(world);
        // Loaded bosses are rescanned for cleanup markers every 100 ticks or after a queue overflow.
        boolean markerRecoveryScanDue = deferredLifecycleMarkerScanRequired
                || world.func_82737_E() % 100L == 0L;
        if (DEFERRED_LIFECYCLE_CLEANUPS.isEmpty() && !markerRecoveryScanDue) {
            return;
        }
        // Work runs on a copy because the loop below removes from and re-adds to the queue.
        Map<UUID, ShinobiNpcEntity.CustomEntity> pending = new HashMap<>();
        for (Map.Entry<UUID, ShinobiNpcEntity.CustomEntity> entry : DEFERRED_LIFECYCLE_CLEANUPS.entrySet()) {
            ShinobiNpcEntity.CustomEntity candidate = entry.getValue();
            if (candidate != null && !candidate.field_70128_L && candidate.field_70170_p == world) {
                pending.put(entry.getKey(), candidate);
            }
        }
        if (markerRecoveryScanDue) {
            for (ShinobiNpcEntity.CustomEntity candidate : lifecycleIndex.snapshotAll(world)) {
                if (candidate.getPersistentData().func_74767_n("iceeramen_persistent_boss_deferred_cleanup")) {
                    pending.put(candidate.func_110124_au(), candidate);
                }
            }
            // An overflow scan clears its flag only on an overworld pass, so every world rescans
            // each tick until then. A periodic scan with no overflow leaves the flag false.
            if (!deferredLifecycleMarkerScanRequired
                    || World.field_234918_g_.equals(world.func_234923_W_())) {
                deferredLifecycleMarkerScanRequired = false;
            }
        }
        for (Map.Entry<UUID, ShinobiNpcEntity.CustomEntity> entry : pending.entrySet()) {
            ShinobiNpcEntity.CustomEntity candidate = entry.getValue();
            if (candidate == null || candidate.field_70128_L) {
                DEFERRED_LIFECYCLE_CLEANUPS.remove(entry.getKey());
                continue;
            }
            if (candidate.field_70170_p != world) {
                continue;
            }
            try {
                cleanupBossLifecycle(candidate);
                // The marker is removed only after cleanup succeeds, so a failed boss is still
                // found by later scans.
                candidate.getPersistentData().func_82580_o("iceeramen_persistent_boss_deferred_cleanup");
                DEFERRED_LIFECYCLE_CLEANUPS.remove(entry.getKey());
            } catch (RuntimeException exception) {
                // Keep the boss frozen and retry on a later pass.
                freezeBossLocally(candidate);
                if (!DEFERRED_LIFECYCLE_CLEANUPS.containsKey(entry.getKey())) {
                    // Re-queueing obeys the same 256 cap, falling back to the marker scan.
                    if (DEFERRED_LIFECYCLE_CLEANUPS.size() < 256) {
                        DEFERRED_LIFECYCLE_CLEANUPS.put(entry.getKey(), candidate);
                    } else {
                        deferredLifecycleMarkerScanRequired = true;
                    }
                }
            }
        }
        // Drops removed bosses of any world, including ones queued from other worlds.
        Iterator<Map.Entry<UUID, ShinobiNpcEntity.CustomEntity>> iterator =
                DEFERRED_LIFECYCLE_CLEANUPS.entrySet().iterator();
        while (iterator.hasNext()) {
            ShinobiNpcEntity.CustomEntity candidate = iterator.next().getValue();
            if (candidate == null || candidate.field_70128_L) {
                iterator.remove();
            }
        }
    }

    /**
     * Drops this world's queued entries, plus any null ones, doing local cleanup only. Persistent
     * markers are not cleared, so a later marker scan can still pick these bosses up.
     */
    private static void discardDeferredLifecycleCleanup(ServerWorld world) {
        if (world == null || DEFERRED_LIFECYCLE_CLEANUPS.isEmpty()) {
            return;
        }
        Iterator<Map.Entry<UUID, ShinobiNpcEntity.CustomEntity>> iterator =
                DEFERRED_LIFECYCLE_CLEANUPS.entrySet().iterator();
        while (iterator.hasNext()) {
            ShinobiNpcEntity.CustomEntity candidate = iterator.next().getValue();
            if (candidate == null || candidate.field_70170_p == world) {
                if (candidate != null) {
                    cleanupBossLifecycleLocal(candidate);
                }
                iterator.remove();
            }
        }
    }

    /**
     * An existing terminal always wins, and a cancel is recorded only when none exists. Either
     * ledger call may throw, and callers catch RuntimeException.
     */
    private static EconomyLedger.PersistentBossTerminalSnapshot terminalOrCancelEncounter(
            ServerWorld world,
            PersistentBossSiteDefinition site,
            UUID encounterId,
            @Nullable UUID actorId
    ) {
        EconomyLedger.PersistentBossTerminalSnapshot outcome =
                BossDropEconomyService.getPersistentBossRewardTerminal(
                        world.func_73046_m(),
                        encounterId,
                        site.getRewardSiteId()
                );
        return outcome != null
                ? outcome
                : BossDropEconomyService.cancelPersistentBossRewardTerminal(
                world.func_73046_m(),
                encounterId,
                site.getRewardSiteId(),
                actorId
        );
    }
    @Nullable
    private static ShinobiNpcEntity.CustomEntity findActiveBoss(ServerWorld world, EnhancedClanBossSavedData.SiteState state, PersistentBossSiteDefinition site) {
        if (!state.hasActiveEncounter() || !isActiveEncounterWorld(state, world)) {
            return null;
        }
        // The fast path by stored entity UUID also checks the encounter and site tags. The
        // fallback scan takes the first living match and rebinds the state to it.
        UUID entityId = state.getActiveEntityId();
        if (entityId != null) {
            Entity entity = world.func_217461_a(entityId);
            if (entity instanceof ShinobiNpcEntity.CustomEntity
                    && isMatchingEncounter((ShinobiNpcEntity.CustomEntity) entity, state.getActiveEncounterId())
                    && site.getSiteId().equals(persistentBossSiteId((ShinobiNpcEntity.CustomEntity) entity))) {
                return (ShinobiNpcEntity.CustomEntity) entity;
            }
        }
        for (ShinobiNpcEntity.CustomEntity candidate : loadedBosses(world, site)) {
            if (candidate.func_70089_S() && isMatchingEncounter(candidate, state.getActiveEncounterId())) {
                state.bindRecoveredEntity(candidate.func_110124_au());
                return candidate;
            }
        }
        return null;
    }

    /**
     * Returns the first living boss with any encounter tag, whichever encounter it belongs to.
     */
    @Nullable
    private static ShinobiNpcEntity.CustomEntity findOrphanBoss(ServerWorld world, PersistentBossSiteDefinition site) {
        for (ShinobiNpcEntity.CustomEntity candidate : loadedBosses(world, site)) {
            if (candidate.func_70089_S() && encounterId(candidate) != null) {
                return candidate;
            }
        }
        return null;
    }
    /**
     * Rebuilds the site state from tags on a recovered actor and throws IllegalStateException on
     * inconsistent metadata. The single-player, dimension and origin checks run before
     * beginEncounter.
     */
    private static void adoptOrphan(EnhancedClanBossSavedData.SiteState state, PersistentBossSiteDefinition site, ShinobiNpcEntity.CustomEntity boss, long now) {
        CompoundNBT tags = boss.getPersistentData();
        UUID encounterId = encounterId(boss);
        if (encounterId == null) {
            return;
        }
        UUID singlePlayerOwner = null;
        if (SinglePlayerEncounterMarkers.isPersistentBoss(boss)) {
            singlePlayerOwner = boss.getOwnerUUID();
            UUID markedEncounter = SinglePlayerEncounterMarkers.encounterId(boss);
            if (singlePlayerOwner == null || !encounterId.equals(markedEncounter)) {
                throw new IllegalStateException("Recovered single-player boss has invalid ownership metadata.");
            }
        }
        int variant = variantIndex(site, boss.getTemplateId());
        // A missing tag reads as 0, giving level 30. Players also falls back to 1.
        int level = clamp(tags.func_74762_e("iceeramen_enhanced_clan_boss_locked_level"),
                30,
                100);
        int players = Math.max(1, tags.func_74762_e("iceeramen_enhanced_clan_boss_locked_players"));
        double incoming = readIncomingDamageMultiplier(boss);
        // A negative stored version is treated as 0.
        int rulesVersion = Math.max(0,
                tags.func_74762_e("iceeramen_persistent_boss_rules_version"));
        long lockedEffectiveHealthUnits = tags.func_74763_f(
                "iceeramen_persistent_boss_effective_health_units");
        String activeDimensionId = actorDimensionId(boss);
        // Tag type 8 is a string. A present dimension tag that still gives an empty id is
        // rejected, while an absent one takes the legacy path below.
        if (tags.func_150297_b("iceeramen_persistent_boss_dimension", 8)
                && activeDimensionId.isEmpty()) {
            throw new IllegalStateException("Persistent boss actor has an invalid dimension tag.");
        }
        if (hasPartialActorOrigin(boss)) {
            throw new IllegalStateException("Persistent boss actor has a partial origin tag.");
        }
        BlockPos activeOrigin = actorEncounterOrigin(boss, site);
        if (activeDimensionId.isEmpty()) {
            // Actors without a dimension tag are only recovered in the overworld.
            if (!(boss.field_70170_p instanceof ServerWorld)
                    || !World.field_234918_g_.equals(
                    ((ServerWorld) boss.field_70170_p).func_234923_W_())) {
                throw new IllegalStateException("Legacy persistent boss actor is outside the overworld.");
            }
            // This gives the overworld's registry name, "minecraft:overworld".
            activeDimensionId = World.field_234918_g_.func_240901_a_().toString();
        }
        if (!(boss.field_70170_p instanceof ServerWorld)
                || !activeDimensionId.equals(dimensionId((ServerWorld) boss.field_70170_p))) {
            throw new IllegalStateException("Persistent boss actor dimension tag does not match its world.");
        }
        // Only version 2 keeps locked effective health units, and it needs a compound contribution
        // mirror (tag type 10). Version 0 forces rules 0 and zero health units. Any other version
        // is rejected.
        if (rulesVersion == 2) {
            state.beginEncounter(
                    encounterId,
                    boss.func_110124_au(),
                    boss.getTemplateId(),
                    variant,
                    level,
                    players,
                    incoming,
                    Math.max(0L, tags.func_74763_f("iceeramen_enhanced_clan_boss_active_since")),
                    rulesVersion,
                    lockedEffectiveHealthUnits,
                    activeDimensionId,
                    activeOrigin
            );
            if (!tags.func_150297_b("iceeramen_persistent_boss_contribution", 10)) {
                throw new IllegalStateException("Upgraded persistent boss actor has no contribution mirror.");
            }
            state.restoreContributionMirror(tags.func_74775_l("iceeramen_persistent_boss_contribution"));
        } else if (rulesVersion == 0) {
            state.beginEncounter(
                    encounterId,
                    boss.func_110124_au(),
                    boss.getTemplateId(),
                    variant,
                    level,
                    players,
                    incoming,
                    Math.max(0L, tags.func_74763_f("iceeramen_enhanced_clan_boss_active_since")),
                    0,
                    0L,
                    activeDimensionId,
                    activeOrigin
            );
        } else {
            throw new IllegalStateException("Unknown persistent boss encounter rules version "
                    + rulesVersion + '.');
        }
        if (singlePlayerOwner != null) {
            state.markSinglePlayerEncounter(singlePlayerOwner);
        }
        // The phase is clamped to the template's phase count, and a missing tag gives phase 1.
        state.updateRuntime(
                healthFraction(boss),
                clamp(tags.func_74762_e("iceeramen_enhanced_clan_boss_phase"),
                        1,
                        boss.getTemplate().getCombatPhases().size())
        );
        activateEncounterActor(boss);
    }

}
