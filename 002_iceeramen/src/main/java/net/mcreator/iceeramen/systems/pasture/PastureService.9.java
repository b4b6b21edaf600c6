package net.mcreator.iceeramen.systems.pasture;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.mcreator.iceeramen.config.FacilityDefenseConfig;
import net.mcreator.iceeramen.systems.structures.StructureLifecycleAudit;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionTypes;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.server.ServerWorld;

public final class PastureService {
    private static final Map<UUID, InteractionSession> SESSIONS = new HashMap<UUID, InteractionSession>();
    private static final Map<UUID, ManagementSession> MANAGEMENT_SESSIONS = new HashMap<UUID, ManagementSession>();
    private static final Map<UUID, OperationalNoticeState> OPERATIONAL_NOTICES = new HashMap<UUID, OperationalNoticeState>();
    private static final Map<UUID, Set<UUID>> RAID_CARD_RECIPIENTS = new HashMap<UUID, Set<UUID>>();

    private static final class OperationalNoticeState {
        private final PastureOperationalStatus status;
        private final boolean low;

        private OperationalNoticeState(PastureOperationalStatus status, boolean low) {
            this.status = status;
            this.low = low;
        }
    }

    /**
     * Returns true while the pasture must stay blocked: removal or repair is pending, the receipt
     * is unusable, or persistence failed. Returns false when there is nothing to reconcile or the
     * recovery was saved and verified.
     */
    private static boolean reconcilePendingRaidReceipt(ServerWorld world, PastureTileEntity tile) {
        PastureDomainState state = tile.state();
        long generation = state.getRaidState().getLastResolvedRaidGeneration();
        // A negative generation means no raid has been resolved yet, so there is no receipt to
        // look up.
        if (generation < 0L) {
            return false;
        }
        PastureWorldData data = PastureWorldData.get(world);
        String receiptKey = PastureWorldData.raidReceiptKey(tile.getPastureId(), generation);
        CompoundNBT receipt = data.receipt(receiptKey);
        boolean pendingRemoval = state.isResolvedTierOneDestruction();
        boolean unavailable = pendingRemoval || state.isAutoReconstructing();
        if (receipt == null) {
            if (state.isAutoReconstructing()) {
                return false;
            }
            if (pendingRemoval) {
                // Without a receipt, only a tier-epoch-0 pasture with fallback repair enabled is
                // moved into automatic reconstruction. Any other destroyed pasture without a
                // receipt reports blocked and is not removed.
                if (state.getTierEpoch() == 0L && FacilityDefenseConfig.fallbackTierOneAutoRepairEnabled()) {
                    // A zero or negative configured delay is raised to 1, so completion always
                    // lands at least one tick after now.
                    long delay = Math.max(1L, FacilityDefenseConfig.fallbackAutoRepairDelayTicks());
                    long now = world.func_82737_E();
                    // Saturate instead of overflowing.
                    state.beginAutomaticReconstruction(now > Long.MAX_VALUE - delay ? Long.MAX_VALUE : now + delay);
                    // The revision is bumped and validated before the management revision and
                    // sessions are touched. The index snapshot and saved data are written last, so
                    // they capture the reconstruction state.
                    state.incrementRevision();
                    state.validate();
                    tile.advanceManagementRevision();
                    tile.invalidateInteractionSessions();
                    tile.markStateChanged(true);
                    PastureService.cancelPastureSessions(world.func_73046_m(), tile.getPastureId(), "The destroyed pasture is awaiting automatic repair.");
                    PastureService.reconcileLivestock(world, tile);
                    PastureService.persistIndexSnapshot(world, tile);
                    // Returns true only when the save could not be verified; the reconstruction
                    // state is already applied in memory either way.
                    return !PastureService.persistAndVerifyPastureData(world, data, "raid_legacy_reconstruction");
                }
                return true;
            }
            return false;
        }
        // An invalid receipt is not applied. It only blocks a pasture that is already
        // removed-pending or reconstructing.
        if (!PastureReceiptValidator.isValid(receiptKey, receipt)) {
            return unavailable;
        }
        // A valid receipt from a different tier is not applied to an unavailable pasture.
        if (unavailable && !PastureService.raidReceiptMatchesCurrentTier(state, receipt)) {
            return true;
        }
        // Marking the receipt resolved only when the flag is unset keeps an already resolved
        // receipt's stored Status untouched.
        if (!receipt.func_74767_n("DomainResolved")) {
            receipt.func_74757_a("DomainResolved", true);
            receipt.func_74778_a("Status", "resolved");
        }
        PastureService.queueValidatedRaidReceipt(data, receiptKey, receipt);
        if (pendingRemoval) {
            if (!FacilityDefenseConfig.fallbackTierOneAutoRepairEnabled()) {
                // Removal happens only after the index snapshot and data are verified on disk. If
                // the save fails, the pasture is left in place and reported blocked.
                PastureService.persistIndexSnapshot(world, tile);
                if (!PastureService.persistAndVerifyPastureData(world, data, "raid_pending_removal")) {
                    return true;
                }
                PastureService.removeResolvedTierOne(world, tile, data);
                return true;
            }
            long destroyedAt = state.getRaidState().getLastProcessedGameTick();
            // The delay counts from the recorded destruction tick when one exists (greater than
            // 0), otherwise from now. Reconciling late therefore does not push completion further
            // out.
            long base = destroyedAt > 0L ? destroyedAt : world.func_82737_E();
            long delay = Math.max(1L, FacilityDefenseConfig.fallbackAutoRepairDelayTicks());
            // Example: base = Long.MAX_VALUE - 10 with delay 20 gives Long.MAX_VALUE instead of
            // wrapping negative.
            long reconstructionCompletesAt = base > Long.MAX_VALUE - delay ? Long.MAX_VALUE : base + delay;
            state.beginAutomaticReconstruction(reconstructionCompletesAt);
            state.incrementRevision();
            state.validate();
            tile.advanceManagementRevision();
            tile.invalidateInteractionSessions();
            tile.markStateChanged(true);
            PastureService.cancelPastureSessions(world.func_73046_m(), tile.getPastureId(), "The destroyed pasture is awaiting automatic repair.");
            PastureService.reconcileLivestock(world, tile);
        }
        PastureService.persistIndexSnapshot(world, tile);
        if (!PastureService.persistAndVerifyPastureData(world, data, "raid_recovery_applied")) {
            return true;
        }
        return false;
    }

    private static PastureRaidEngine.RaidTickResult tickRaid(ServerWorld world, PastureTileEntity tile, long now) {
        PastureRaidPhase before = tile.state().getRaidState().getPhase();
        // Hostile presence is only scanned while capturing, or while idle with an active hostile
        // session. In every other phase the engine sees no presence.
        boolean evaluatePresence = before == PastureRaidPhase.CAPTURING || before == PastureRaidPhase.IDLE && PastureService.hasActiveHostileSession(tile.getPastureId());
        PastureRaidEngine.CapturePresence presence = evaluatePresence ? PastureService.capturePresence(world, tile, now) : PastureRaidEngine.CapturePresence.none();
        PastureRaidEngine.RaidTickResult result = PastureRaidEngine.tick(tile.state(), now, presence);
        PastureRaidPhase after = tile.state().getRaidState().getPhase();
        if (before != after) {
            tile.advanceManagementRevision();
        }
        if (result.hasEvent(PastureRaidEngine.RaidEvent.CAPTURE_STARTED)) {
            PastureService.sendTransitionNotice(world, tile, "capture_started", "Pasture Under Attack", PastureService.displayAttacker(tile) + " began capturing this pasture.", "danger", 140);
        }
        if (result.hasEvent(PastureRaidEngine.RaidEvent.CAPTURE_COMPLETED)) {
            PastureService.sendTransitionNotice(world, tile, "capture_completed", "Pasture Captured", PastureService.displayAttacker(tile) + " exposed this pasture for 90 seconds.", "danger", 160);
        }
        if (result.hasEvent(PastureRaidEngine.RaidEvent.CAPTURE_RESET)) {
            PastureService.sendTransitionNotice(world, tile, "capture_reset", "Capture Repelled", "The hostile capture channel was broken.", "success", 100);
        }
        if (result.hasEvent(PastureRaidEngine.RaidEvent.RAID_REPELLED)) {
            PastureService.sendTransitionNotice(world, tile, "raid_repelled", "Pasture Survived", "The vulnerability window expired. Recovery has begun.", "success", 140);
        }
        if (result.hasEvent(PastureRaidEngine.RaidEvent.RECOVERY_COMPLETED)) {
            PastureService.sendTransitionNotice(world, tile, "recovery_completed", "Pasture Recovered", "The pasture is operational again.", "success", 120);
        }
        if (result.hasEvent(PastureRaidEngine.RaidEvent.RECONSTRUCTION_COMPLETED)) {
            tile.advanceManagementRevision();
            tile.invalidateInteractionSessions();
            PastureService.reconcileLivestock(world, tile);
            PastureService.sendTransitionNotice(world, tile, "automatic_repair_completed", "Pasture Repaired", "The pasture repaired automatically and is now protected.", "success", 140);
        }
        // A broken capture or finished recovery sends the clearing card. Otherwise an active card
        // is refreshed only in a non-idle phase, and only on a phase change or when the tick
        // produced events.
        if (result.hasEvent(PastureRaidEngine.RaidEvent.CAPTURE_RESET) || result.hasEvent(PastureRaidEngine.RaidEvent.RECOVERY_COMPLETED)) {
            PastureService.sendRaidCard(world, tile, false);
        } else if (after != PastureRaidPhase.IDLE && (before != after || !result.getEvents().isEmpty())) {
            PastureService.sendRaidCard(world, tile, true);
        }
        return result;
    }

    private static PastureRaidEngine.RaidTickResult tickRaidWithoutPresence(ServerWorld world, PastureTileEntity tile, long now) {
        PastureRaidPhase before = tile.state().getRaidState().getPhase();
        PastureRaidEngine.RaidTickResult result = PastureRaidEngine.tick(tile.state(), now, PastureRaidEngine.CapturePresence.none());
        if (before != tile.state().getRaidState().getPhase()) {
            tile.advanceManagementRevision();
        }
        return result;
    }

    private static void updateOperationalNotice(ServerWorld world, PastureTileEntity tile) {
        PastureDomainState state = tile.state();
        PastureOperationalStatus status = PastureOperationalStatus.resolve(state);
        long fundedTicks = PastureProductionEngine.estimatedOperatingTicks(state);
        // 12000 ticks is ten minutes at 20 ticks per second, matching the wheat-low message. A
        // zero estimate never counts as low.
        boolean lowWheat = status == PastureOperationalStatus.READY && fundedTicks > 0L && fundedTicks <= 12000L;
        OperationalNoticeState previous = OPERATIONAL_NOTICES.put(state.getPastureId(), new OperationalNoticeState(status, lowWheat));
        // The first status seen for a pasture only records a baseline, so loading a pasture sends
        // no notice.
        if (previous == null) {
            return;
        }
        // Only one notice is sent per update. Running out of wheat outranks low wheat, which
        // outranks the resumed notice.
        if (status == PastureOperationalStatus.NO_WHEAT && previous.status != status) {
            PastureService.sendOwnerNotice(world, tile, "wheat_empty", "Pasture Out of Wheat", "Production is paused until wheat is deposited.", "warning", 140);
        } else if (lowWheat && !previous.low) {
            PastureService.sendOwnerNotice(world, tile, "wheat_low", "Pasture Wheat Low", "The pasture has less than ten minutes of funded operating time.", "warning", 120);
        } else if (status == PastureOperationalStatus.READY && previous.status == PastureOperationalStatus.NO_WHEAT) {
            PastureService.sendOwnerNotice(world, tile, "production_resumed", "Pasture Resumed", "Wheat upkeep is funded and production has resumed.", "success", 100);
        }
    }

    private static void sendTransitionNotice(ServerWorld world, PastureTileEntity tile, String kind, String title, String message, String severity, int duration) {
        for (ServerPlayerEntity player : PastureService.relevantPlayers(world, tile)) {
            PastureService.sendNotice(player, tile, kind, title, message, severity, duration, tile.state().getRaidState().getPhase() != PastureRaidPhase.IDLE);
        }
    }

    private static void sendOwnerNotice(ServerWorld world, PastureTileEntity tile, String kind, String title, String message, String severity, int duration) {
        for (ServerPlayerEntity candidate : world.func_73046_m().func_184103_al().func_181057_v()) {
            if (!PastureOwnership.isOwnedBy(candidate, tile.state())) continue;
            PastureService.sendNotice(candidate, tile, kind, title, message, severity, duration, false);
        }
    }

    private static void sendNotice(ServerPlayerEntity player, PastureTileEntity tile, String kind, String title, String message, String severity, int duration, boolean persistent) {
        CompoundNBT payload = PastureService.raidPayload(tile, player.field_70170_p.func_82737_E());
        // Repeats of the same kind within one raid generation carry the same id; a new generation
        // gets a new id.
        payload.func_74778_a("notice_id", tile.getPastureId() + ":" + kind + ":" + tile.state().getRaidState().getRaidGeneration());
        payload.func_74778_a("kind", kind);
        payload.func_74778_a("title", title);
        payload.func_74778_a("message", message);
        payload.func_74778_a("severity", severity);
        // Durations are never sent below 20 ticks.
        payload.func_74768_a("duration_ticks", Math.max(20, duration));
        payload.func_74757_a("persistent", persistent);
        PastureNetwork.sendNotice(player, payload);
    }

    private static void sendRaidCard(ServerWorld world, PastureTileEntity tile, boolean active) {
        UUID pastureId = tile.getPastureId();
        // Recipients accumulate across updates. A player who once saw the card still receives the
        // clear after walking away or leaving the area.
        Set<UUID> recipients = RAID_CARD_RECIPIENTS.get(pastureId);
        if (recipients == null) {
            recipients = new HashSet<UUID>();
        }
        for (ServerPlayerEntity player : PastureService.relevantPlayers(world, tile)) {
            recipients.add(player.func_110124_au());
        }
        // Only an active card keeps its recipient set. A clear sends to the gathered set and then
        // drops the entry.
        if (active) {
            RAID_CARD_RECIPIENTS.put(pastureId, recipients);
        }
        for (UUID recipient : recipients) {
            ServerPlayerEntity player = world.func_73046_m().func_184103_al().func_177451_a(recipient);
            if (player == null) continue;
            CompoundNBT payload = PastureService.raidPayload(tile, world.func_82737_E());
            payload.func_74757_a("active", active);
            payload.func_74757_a("clear", !active);
            payload.func_74778_a("state", active ? tile.state().getRaidState().getPhase().name() : "IDLE");
            PastureNetwork.sendSession(player, payload);
        }
        if (!active) {
            RAID_CARD_RECIPIENTS.remove(pastureId);
        }
    }

    private static void clearRaidCard(ServerWorld world, UUID pastureId) {
        // The entry is removed before the null checks, so bad arguments still discard the
        // recipient set. The payload is built without the tile and carries only ids and the idle
        // state.
        Set<UUID> recipients = RAID_CARD_RECIPIENTS.remove(pastureId);
        if (world == null || pastureId == null || recipients == null) {
            return;
        }
        for (UUID recipient : recipients) {
            CompoundNBT payload;
            ServerPlayerEntity player = world.func_73046_m().func_184103_al().func_177451_a(recipient);
            if (player == null) continue;
            payload = new CompoundNBT();
            payload.func_186854_a("pasture_id", pastureId);
            payload.func_186854_a("facility_id", pastureId);
            payload.func_74757_a("active", false);
            payload.func_74757_a("clear", true);
            payload.func_74778_a("state", "IDLE");
            payload.func_74778_a("raid_phase", "IDLE");
            PastureNetwork.sendSession(player, payload);
        }
    }

    private static CompoundNBT raidPayload(PastureTileEntity tile, long now) {
        PastureDomainState state = tile.state();
        PastureRaidState raid = state.getRaidState();
        CompoundNBT payload = new CompoundNBT();
        // Both pasture_id and facility_id are sent with the same value, as are the two
        // progress-ticks keys and the two required-ticks keys.
        payload.func_186854_a("pasture_id", state.getPastureId());
        payload.func_186854_a("facility_id", state.getPastureId());
        payload.func_74778_a("raid_phase", raid.getPhase().name());
        payload.func_74778_a("owner_name", PastureOwnership.displayName(state.getOwnerId()));
        payload.func_74778_a("owner_village", state.getOwnerId());
        String attacking = raid.getCapturingVillage() == null ? raid.getLockedCaptureVillage() : raid.getCapturingVillage();
        payload.func_74778_a("attacking_village", attacking == null ? "" : attacking);
        payload.func_74778_a("location", PastureService.pastureLocation(tile));
        payload.func_74772_a("progress_ticks", raid.getCaptureProgressTicks());
        payload.func_74772_a("capture_progress_ticks", raid.getCaptureProgressTicks());
        payload.func_74772_a("required_ticks", 300L);
        payload.func_74772_a("capture_required_ticks", 300L);
        payload.func_74780_a("progress", raid.getCaptureProgressFraction());
        // A negative phase end means no deadline and sends 0. A past deadline also clamps to 0.
        // Example: ends at 1200, now 1000, gives 200.
        payload.func_74772_a("remaining_ticks", raid.getPhaseEndsAtGameTick() < 0L ? 0L : Math.max(0L, raid.getPhaseEndsAtGameTick() - now));
        payload.func_74780_a("health", state.getHealth());
        payload.func_74780_a("max_health", state.getMaximumHealth());
        payload.func_74772_a("revision", state.getRevision());
        return payload;
    }

    private static List<ServerPlayerEntity> relevantPlayers(ServerWorld world, PastureTileEntity tile) {
        ArrayList<ServerPlayerEntity> result = new ArrayList<ServerPlayerEntity>();
        AxisAlignedBB area = PastureSceneGeometry.renderBounds(tile.func_174877_v(), tile.getFacing()).func_186662_g(48.0);
        for (ServerPlayerEntity player : world.func_73046_m().func_184103_al().func_181057_v()) {
            // A player must be in this world and either inside the render bounds grown by 48
            // blocks or the owner. An owner in another world is skipped.
            if (player.field_70170_p != world || !area.func_72326_a(player.func_174813_aQ()) && !PastureOwnership.isOwnedBy(player, tile.state())) continue;
            result.add(player);
        }
        return result;
    }

    private static String displayAttacker(PastureTileEntity tile) {
        PastureRaidState raid = tile.state().getRaidState();
        // The capturing village is preferred, with the locked capture village as fallback. A null
        // or unparseable value shows the generic attacker name.
        String value = raid.getCapturingVillage() == null ? raid.getLockedCaptureVillage() : raid.getCapturingVillage();
        VillageMissionTypes.VillageId village = VillageMissionTypes.VillageId.parse(value);
        return village == null ? "A hostile village" : village.displayName();
    }

    private static String pastureLocation(PastureTileEntity tile) {
        BlockPos pos = tile.func_174877_v();
        return pos.func_177958_n() + ", " + pos.func_177956_o() + ", " + pos.func_177952_p();
    }

    private static void removeResolvedTierOne(ServerWorld world, PastureTileEntity tile, PastureWorldData data) {
        UUID pastureId = tile.getPastureId();
        // The raid card is cleared even when the removal below is skipped.
        PastureService.sendRaidCard(world, tile, false);
        PastureWorldData.PastureIndexEntry entry = data.get(pastureId);
        // Removal requires the index entry to still describe this tile and the state to still be a
        // resolved tier-one destruction. A stale or reassigned entry is left alone.
        if (entry != null && PastureService.indexMatchesTile(entry, tile) && tile.state().isResolvedTierOneDestruction()) {
            PastureService.auditPasture(world, StructureLifecycleAudit.Event.RAID_DESTROYED, "tier_one_raid_destruction", entry, null, Boolean.TRUE, Boolean.FALSE, "raidGeneration=" + tile.state().getRaidState().getRaidGeneration() + " tier=" + tile.state().getTier().getLevel());
            PastureService.removePastureWithoutLoot(world, data, entry, "The pasture was destroyed.");
        }
    }

    private static void cancelPastureSessions(MinecraftServer server, UUID pastureId, String message) {
        if (pastureId == null) {
            return;
        }
        // The keys are copied because sessions are removed inside the loop; iterating the live key
        // set would throw ConcurrentModificationException.
        for (UUID playerId : new ArrayList<UUID>(SESSIONS.keySet())) {
            InteractionSession session = SESSIONS.get(playerId);
            if (session == null || !pastureId.equals(session.pastureId)) continue;
            PastureService.removeInteractionSession(playerId);
            // With a null server the sessions are still removed, but nobody is notified.
            ServerPlayerEntity player = server == null ? null : server.func_184103_al().func_177451_a(playerId);
            if (player == null) continue;
            PastureService.sendInactiveSession(player, pastureId, session.sequence, message);
        }
        for (UUID playerId : new ArrayList<UUID>(MANAGEMENT_SESSIONS.keySet())) {
            ManagementSession session = MANAGEMENT_SESSIONS.get(playerId);
            if (session == null || !pastureId.equals(session.pastureId)) continue;
            MANAGEMENT_SESSIONS.remove(playerId);
            ServerPlayerEntity player = server == null ? null : server.func_184103_al().func_177451_a(playerId);
            if (player == null) continue;
            PastureService.sendManagementClosed(player, session, message);
        }
    }
}
