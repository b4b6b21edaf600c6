/*
 * Runs the server-side pasture runtime from a per-tick hook and hands out raid loot recorded as
 * receipts. tickServer works only in the overworld: it advances timed interaction sessions,
 * revalidates and feeds management sessions, and every 20 game ticks recovers world data and
 * retries queued loot for online players. The static maps are shared runtime state keyed by player
 * UUID; cancelPlayer drops one player's entries and clearRuntime drops them all. Raid loot
 * receipts live in PastureWorldData, each player's delivery progress lives in their persistent
 * data, and PENDING_LOOT_INDEX caches which receipt keys are still incomplete per recipient.
 */
package net.mcreator.iceeramen.systems.pasture;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.facilities.MiningFacilityVillageAccess;
import net.mcreator.iceeramen.systems.structures.CreativeStructureRemovalService;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionTypes;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.item.ItemStack;
import net.minecraft.item.Items;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.nbt.StringNBT;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;

public final class PastureService {
    /**
     * Active timed interaction per player, at most one each; entries leave through
     * removeInteractionSession.
     */
    private static final Map<UUID, InteractionSession> SESSIONS = new HashMap<>();
    /**
     * Open management screens per player; each is rechecked every tick and closed once past its
     * expiresAtTick.
     */
    private static final Map<UUID, ManagementSession> MANAGEMENT_SESSIONS = new HashMap<>();
    /**
     * Per-player interaction bookkeeping, discarded in cancelPlayer and clearRuntime together with
     * the work-tick map below.
     */
    private static final Map<UUID, Integer> LAST_INTERACTION_SEQUENCE = new HashMap<>();
    private static final Map<UUID, Long> LAST_INTERACTION_WORK_TICK = new HashMap<>();
    private static final PastureHostileSessionIndex HOSTILE_SESSION_INDEX = new PastureHostileSessionIndex();
    private static final PasturePendingLootIndex PENDING_LOOT_INDEX = new PasturePendingLootIndex();
    private static final Map<UUID, OperationalNoticeState> OPERATIONAL_NOTICES = new HashMap<>();
    private static final Map<UUID, Set<UUID>> RAID_CARD_RECIPIENTS = new HashMap<>();
    /**
     * Counter restarted at zero by clearRuntime, as are the audit cursors and flag that follow.
     */
    private static long nextManagementGeneration;
    private static int activeRecoveryAuditCursor;
    private static int cleanupRecoveryAuditCursor;
    private static boolean auditCleanupNext;

    /**
     * FRIENDLY collects goods 40 ticks after the session starts, ADMIN_PENDING attempts the move
     * to capture after the same delay, and HOSTILE ends once the raid is won by the session's
     * village or enters recovery.
     */
    private enum InteractionMode {
        FRIENDLY,
        ADMIN_PENDING,
        HOSTILE
    }

    public static void tickServer(MinecraftServer server) {
        if (server == null) return;
        ServerWorld world = server.func_71218_a(World.field_234918_g_);
        if (world == null) return;
        long now = world.func_82737_E();
        // Game time is used, so with time at 1000 the recovery pass runs, at 1001 it does not.
        if (now % 20L == 0L) {
            recoverLoadedWorldData(world);
        }
        // Keys are copied because sessions are removed from SESSIONS inside the loop, which would
        // break iteration over the live key set.
        List<UUID> playerSessionIds = new ArrayList<>(SESSIONS.keySet());
        for (UUID playerId : playerSessionIds) {
            InteractionSession session = SESSIONS.get(playerId);
            ServerPlayerEntity player = server.func_184103_al().func_177451_a(playerId);
            if (session == null) continue;
            PastureTileEntity tile = resolveTile(world, session.pastureId, session.root);
            // A logged-out player or a failed relation check ends the session; the inactive notice
            // is only possible while the player is still online.
            if (player == null
                    || !validateInteractionRelationForTick(player, tile, session, now)) {
                removeInteractionSession(playerId);
                if (player != null) {
                    sendInactiveSession(player, session.pastureId, session.sequence,
                            "The pasture interaction expired.");
                }
                continue;
            }
            if (session.mode == InteractionMode.HOSTILE) {
                PastureRaidState raid = tile.state().getRaidState();
                // Capture counts as done only when the raid is VULNERABLE and its capturing
                // village name matches the one stored on this session.
                if (raid.getPhase() == PastureRaidPhase.VULNERABLE
                        && session.village != null
                        && session.village.name().equals(raid.getCapturingVillage())) {
                    removeInteractionSession(playerId);
                    sendSessionProgress(player, tile, session, false, "Pasture capture completed.");
                    continue;
                }
                if (raid.getPhase() == PastureRaidPhase.RECOVERING) {
                    removeInteractionSession(playerId);
                    sendSessionProgress(player, tile, session, false, "The pasture is recovering.");
                    continue;
                }
            }
            // Forty ticks is two seconds at the usual 20 ticks per second, so a session started at
            // tick 1000 acts at tick 1040 or later. An empty error string means the transition
            // succeeded and the session is kept and reported as active.
            if (session.mode == InteractionMode.ADMIN_PENDING && now - session.startTick >= 40L) {
                String error = transitionAdministratorToCapture(player, tile, session, now);
                if (!error.isEmpty()) {
                    removeInteractionSession(playerId);
                    sendSessionProgress(player, tile, session, false, error);
                    continue;
                }
                sendSessionProgress(player, tile, session, true, "");
            }
            if (session.mode == InteractionMode.FRIENDLY && now - session.startTick >= 40L) {
                // The session ends whether or not anything fit; revision, change flag and index
                // snapshot are only touched when at least one unit was delivered.
                long delivered = collectAll(player, tile.state());
                removeInteractionSession(playerId);
                if (delivered > 0L) {
                    tile.advanceManagementRevision();
                    tile.markStateChanged(true);
                    persistIndexSnapshot(world, tile);
                }
                sendSessionProgress(player, tile, session, false,
                        delivered > 0L ? "Pasture goods collected."
                                : "There was no room for pasture goods.");
            }
        }
        List<UUID> managementPlayerIds = new ArrayList<>(MANAGEMENT_SESSIONS.keySet());
        for (UUID playerId : managementPlayerIds) {
            ManagementSession session = MANAGEMENT_SESSIONS.get(playerId);
            ServerPlayerEntity player = server.func_184103_al().func_177451_a(playerId);
            PastureTileEntity tile = session == null ? null
                    : resolveTile(world, session.pastureId, session.root);
            // Reach and line of sight are costlier, so they are rechecked at most every 10 ticks:
            // validated at tick 100, the next check is at tick 110 or later.
            boolean validateReach = session != null && now - session.lastValidatedTick >= 10L;
            // Any failure closes the session: expiry, logout, missing tile, death, spectator mode,
            // leaving the overworld, failed reach or sight, or being neither the owner nor someone
            // allowed to assign a village.
            if (session == null || now > session.expiresAtTick || player == null
                    || tile == null || !player.func_70089_S() || player.func_175149_v()
                    || !World.field_234918_g_.equals(player.field_70170_p.func_234923_W_())
                    || (validateReach && !validateReachAndSight(player, tile))
                    || (!PastureOwnership.isOwnedBy(player, tile.state())
                    && !MiningFacilityVillageAccess.canAssignVillage(player))) {
                MANAGEMENT_SESSIONS.remove(playerId);
                if (session != null && player != null) {
                    sendManagementClosed(player, session, "The pasture management session expired.");
                }
                continue;
            }
            // The timestamp moves only after a check has passed, so a skipped tick does not
            // postpone the next check.
            if (validateReach) {
                session.lastValidatedTick = now;
            }
            // Push a fresh snapshot only when the performance policy says one is due.
            if (now % 20L == 0L && PasturePerformancePolicy.shouldSendManagementSnapshot(
                    now, tile.state().getRevision(), session.lastSentDomainRevision,
                    session.lastSnapshotSentTick)) {
                reconcileForAccess(world, tile);
                session.snapshotRevision = tile.getManagementRevision();
                PastureNetwork.sendSnapshot(player,
                        buildSnapshot(player, tile, session), false);
                session.lastSentDomainRevision = tile.state().getRevision();
                session.lastSnapshotSentTick = now;
            }
        }
        // Loot retries piggyback on the same 20-tick cadence for every online player, whether or
        // not a session is open.
        if (now % 20L == 0L) {
            for (ServerPlayerEntity player : server.func_184103_al().func_181057_v()) {
                deliverPendingQueuedLoot(player);
            }
        }
    }

    /**
     * Drops every per-player runtime entry, including the pending-loot cache and structure-removal
     * state; the client only gets an inactive notice if an interaction session was actually open,
     * with an empty message.
     */
    public static void cancelPlayer(ServerPlayerEntity player) {
        if (player == null) return;
        UUID playerId = player.func_110124_au();
        InteractionSession session = removeInteractionSession(playerId);
        MANAGEMENT_SESSIONS.remove(playerId);
        LAST_INTERACTION_SEQUENCE.remove(playerId);
        LAST_INTERACTION_WORK_TICK.remove(playerId);
        PENDING_LOOT_INDEX.clearRecipient(playerId);
        CreativeStructureRemovalService.cancelPlayer(playerId);
        if (session != null) {
            sendInactiveSession(player, session.pastureId, session.sequence, "");
        }
        MiningFacilityVillageAccess.invalidate(player.func_110124_au());
    }

    /** Clears all in-memory runtime state. */
    public static void clearRuntime() {
        SESSIONS.clear();
        MANAGEMENT_SESSIONS.clear();
        LAST_INTERACTION_SEQUENCE.clear();
        LAST_INTERACTION_WORK_TICK.clear();
        HOSTILE_SESSION_INDEX.clear();
        PENDING_LOOT_INDEX.clear();
        OPERATIONAL_NOTICES.clear();
        RAID_CARD_RECIPIENTS.clear();
        // Other services' runtime state is reset together with this class so they cannot point at
        // sessions that no longer exist.
        CreativeStructureRemovalService.clear();
        MiningFacilityVillageAccess.clear();
        nextManagementGeneration = 0L;
        activeRecoveryAuditCursor = 0;
        cleanupRecoveryAuditCursor = 0;
        auditCleanupNext = false;
    }

    /** Preserves durable per-character payout records across player-entity recreation. */
    public static void copyPlayerReceiptState(PlayerEntity original, PlayerEntity replacement) {
        // Each tag is copied only when the original holds it as a compound, and copies are written
        // so the two entities never share one compound. Clearing the replacement's pending index
        // forces the next delivery to rebuild it, because deliverQueuedLoot rebuilds whenever a
        // recipient is uninitialized.
        if (original == null || replacement == null) return;
        CompoundNBT source = original.getPersistentData();
        CompoundNBT target = replacement.getPersistentData();
        if (source.func_150297_b("IceeRamenPastureUpgradeDebits", 10)) {
            target.func_218657_a("IceeRamenPastureUpgradeDebits",
                    source.func_74775_l("IceeRamenPastureUpgradeDebits").func_74737_b());
        }
        if (source.func_150297_b("IceeRamenPastureRaidLootProgress", 10)) {
            target.func_218657_a("IceeRamenPastureRaidLootProgress",
                    source.func_74775_l("IceeRamenPastureRaidLootProgress").func_74737_b());
        }
        PENDING_LOOT_INDEX.clearRecipient(replacement.func_110124_au());
    }

    /**
     * Passing true reconciles receipt recipients against current village membership before
     * delivering; the periodic path passes false.
     */
    public static void deliverQueuedLoot(ServerPlayerEntity player) {
        deliverQueuedLoot(player, true);
    }

    /**
     * Cheap gate for the periodic pass: nothing runs unless world data still holds queued loot for
     * this player.
     */
    private static void deliverPendingQueuedLoot(ServerPlayerEntity player) {
        if (player == null || !(player.field_70170_p instanceof ServerWorld)) return;
        PastureWorldData data = PastureWorldData.get((ServerWorld) player.field_70170_p);
        if (!data.hasQueuedLoot(player.func_110124_au())) return;
        deliverQueuedLoot(player, false);
    }

    /**
     * Quarantined world data stops all delivery. The index is rebuilt from world receipts when
     * reconciling or when this recipient has no cached entry yet; otherwise the cached keys are
     * trusted. Each indexed receipt is topped up from the difference between captured and
     * delivered amounts, and the leftover overflow is recomputed at the end.
     */
    private static void deliverQueuedLoot(ServerPlayerEntity player, boolean reconcileRecipients) {
        if (player == null || !(player.field_70170_p instanceof ServerWorld)) return;
        PastureWorldData data = PastureWorldData.get((ServerWorld) player.field_70170_p);
        if (data.isQuarantined()) return;
        UUID recipient = player.func_110124_au();
        // This progress compound is edited in place per receipt and written back to persistent
        // data only if something changed.
        CompoundNBT all = player.getPersistentData().func_74775_l("IceeRamenPastureRaidLootProgress");
        if (reconcileRecipients || !PENDING_LOOT_INDEX.isInitialized(recipient)) {
            Map<String, CompoundNBT> receipts =
                    data.receiptsForRecipient(recipient, "raid");
            // Reconciliation is skipped when no receipts name this player, since there is nothing
            // to reassign.
            if (reconcileRecipients && !receipts.isEmpty()) {
                reconcileRaidRecipientsForLogin(player, data, receipts);
                // Reload, since reconciliation may have reassigned recipients.
                receipts = data.receiptsForRecipient(recipient, "raid");
            }
            PENDING_LOOT_INDEX.replace(recipient,
                    PasturePendingLootIndex.selectIncomplete(recipient, receipts, all));
        }
        boolean changed = false;
        Map<String, CompoundNBT> remainingReceipts = new LinkedHashMap<>();
        for (String key : PENDING_LOOT_INDEX.keys(recipient)) {
            CompoundNBT receipt = data.receipt(key);
            // A receipt that no longer names this player, for example after reassignment, is
            // dropped from the cache without touching progress.
            if (!PasturePendingLootIndex.belongsTo(recipient, receipt)) {
                PENDING_LOOT_INDEX.remove(recipient, key);
                continue;
            }
            CompoundNBT reward = all.func_74775_l(key);
            long captured = PasturePendingLootIndex.totalLeather(receipt);
            long captureWool = PasturePendingLootIndex.totalWool(receipt);
            int captureWheat = PasturePendingLootIndex.totalWheat(receipt);
            long delivered = PasturePendingLootIndex.deliveredLeather(receipt, reward);
            long deliveredWool = PasturePendingLootIndex.deliveredWool(receipt, reward);
            int deliveredWheat = PasturePendingLootIndex.deliveredWheat(receipt, reward);
            boolean wasComplete = reward.func_74767_n("Complete");
            long before = delivered;
            long woolBefore = deliveredWool;
            int wheatBefore = deliveredWheat;
            // Each insert is asked only for the missing amount, and what actually fit is added.
            // With 10 captured, 4 delivered and room for 3, leather progress becomes 7 and the
            // receipt stays incomplete.
            delivered += insertUnits(player, Items.field_151116_aA, captured - delivered);
            deliveredWool += insertUnits(player, Items.field_221603_aE, captureWool - deliveredWool);
            deliveredWheat += (int) insertUnits(player, Items.field_151015_O, captureWheat - deliveredWheat);
            reward.func_74772_a("Leather", delivered);
            reward.func_74772_a("Wool", deliveredWool);
            reward.func_74768_a("Wheat", deliveredWheat);
            // Completion needs all three goods fully delivered; a receipt with zero of everything
            // is complete immediately.
            boolean complete = delivered >= captured && deliveredWool >= captureWool
                    && deliveredWheat >= captureWheat;
            reward.func_74757_a("Complete", complete);
            // Progress is rewritten only when a count or the completion flag moved, so unchanged
            // receipts do not trigger a save.
            if (before != delivered || woolBefore != deliveredWool || wheatBefore != deliveredWheat
                    || wasComplete != complete) {
                all.func_218657_a(key, reward);
                changed = true;
            }
            // Complete receipts leave the cache; incomplete ones are carried forward to rebuild
            // the overflow list.
            if (complete) {
                PENDING_LOOT_INDEX.remove(recipient, key);
            } else {
                remainingReceipts.put(key, receipt);
            }
        }
        if (changed) {
            // The whole progress compound is stored back and the player list is saved so delivered
            // amounts are not paid twice after a restart.
            player.getPersistentData().func_218657_a("IceeRamenPastureRaidLootProgress", all);
            MinecraftServer server = player.func_184102_h();
            if (server != null) {
                server.func_184103_al().func_72389_g();
            }
        }
        // Rebuild the queued overflow from the receipts still incomplete and
        // the progress recorded for them above.
        List<ItemStack> remaining = new ArrayList<>();
        for (Map.Entry<String, CompoundNBT> entry : remainingReceipts.entrySet()) {
            CompoundNBT receipt = entry.getValue();
            CompoundNBT reward = all.func_74775_l(entry.getKey());
            appendUnits(remaining, Items.field_151116_aA,
                    Math.max(0L, receipt.func_74763_f("Leather") - reward.func_74763_f("Leather")));
            appendUnits(remaining, Items.field_221603_aE,
                    Math.max(0L, receipt.func_74763_f("Wool") - reward.func_74763_f("Wool")));
            appendUnits(remaining, Items.field_151015_O,
                    Math.max(0L, receipt.func_74762_e("Wheat") - reward.func_74762_e("Wheat")));
        }
        // Replacing rather than appending keeps the queue in step with progress, and an empty list
        // clears it once everything is delivered.
        data.replaceQueuedLoot(recipient, remaining);
    }

    /**
     * Only receipts that name this player as an unvalidated recipient are examined. A player with
     * existing progress or in the capturing village is confirmed. Otherwise the receipt is handed
     * on, but only when membership is authoritative and the capturing village parses; in any other
     * case it is left untouched.
     */
    private static void reconcileRaidRecipientsForLogin(
            ServerPlayerEntity player, PastureWorldData data, Map<String, CompoundNBT> receipts) {
        if (!(player.field_70170_p instanceof ServerWorld)) return;
        ServerWorld world = (ServerWorld) player.field_70170_p;
        // Refresh membership before judging whether this player may keep the receipts.
        MiningFacilityVillageAccess.refreshAuthoritative(player);
        VillageMissionTypes.VillageId village = MiningFacilityVillageAccess.village(player);
        boolean authoritative = MiningFacilityVillageAccess.canResolveVillage(player);
        boolean changed = false;
        for (Map.Entry<String, CompoundNBT> entry : receipts.entrySet()) {
            CompoundNBT receipt = entry.getValue();
            if (receipt.func_74767_n("RecipientValidated")
                    || !receipt.func_186855_b("Recipient")
                    || !player.func_110124_au().equals(receipt.func_186857_a("Recipient"))) {
                continue;
            }
            // Progress is read per receipt, so earlier deliveries still keep the player as
            // recipient.
            CompoundNBT all = player.getPersistentData()
                    .func_74775_l("IceeRamenPastureRaidLootProgress");
            CompoundNBT reward = all.func_74775_l(entry.getKey());
            boolean hasProgress = reward.func_74767_n("Complete")
                    || reward.func_74763_f("Leather") > 0L
                    || reward.func_74763_f("Wool") > 0L
                    || reward.func_74762_e("Wheat") > 0;
            VillageMissionTypes.VillageId capturing = VillageMissionTypes.VillageId.parse(
                    receipt.func_74779_i("CapturingVillage"));
            if (!hasProgress && (capturing == null || village != capturing)) {
                if (authoritative && capturing != null) {
                    // The player is no longer in the capture village: disqualify
                    // them and hand the receipt to another prepared candidate.
                    disqualifyRaidRecipient(receipt, player.func_110124_au());
                    UUID replacement = selectPreparedRaidRecipient(
                            world, receipt, capturing);
                    // With no eligible candidate the recipient is cleared and the receipt stays
                    // unvalidated.
                    if (replacement == null) {
                        receipt.func_82580_o("Recipient");
                        receipt.func_74757_a("RecipientValidated", false);
                    } else {
                        receipt.func_186854_a("Recipient", replacement);
                        ServerPlayerEntity online = world.func_73046_m()
                                .func_184103_al().func_177451_a(replacement);
                        // A replacement counts as validated only when online with resolvable
                        // membership in the capturing village; offline replacements are assigned
                        // but left for their own login to confirm.
                        receipt.func_74757_a("RecipientValidated", online != null
                                && MiningFacilityVillageAccess.canResolveVillage(online)
                                && MiningFacilityVillageAccess.village(online) == capturing);
                    }
                    queueValidatedRaidReceipt(data, entry.getKey(), receipt);
                    changed = true;
                }
                continue;
            }
            receipt.func_74757_a("RecipientValidated", true);
            queueValidatedRaidReceipt(data, entry.getKey(), receipt);
            changed = true;
        }
        if (changed) {
            // The world's saved data is written at once so reassignments and disqualifications
            // survive a restart.
            world.func_217481_x().func_212775_b();
        }
    }

    /**
     * Candidates are tried in stored order, highest damage first as encoded by
     * encodeRaidLootCandidates. An offline candidate is taken at once, and an online one is taken
     * if in the capture village or if membership cannot be resolved; anyone else is disqualified
     * on the receipt. The capture initiator is the fallback, rejected only when online with
     * resolvable membership elsewhere or already disqualified.
     */
    @javax.annotation.Nullable
    private static UUID selectPreparedRaidRecipient(
            ServerWorld world, CompoundNBT receipt,
            VillageMissionTypes.VillageId captureVillage) {
        Set<UUID> disqualified = raidDisqualifiedRecipients(receipt);
        ListNBT candidates = receipt.func_150295_c("LootCandidates", 10);
        for (int index = 0; index < candidates.size(); index++) {
            CompoundNBT candidate = candidates.func_150305_b(index);
            UUID id = candidate.func_186855_b("Player")
                    ? candidate.func_186857_a("Player") : null;
            if (id == null || disqualified.contains(id)) continue;
            ServerPlayerEntity player = world.func_73046_m()
                    .func_184103_al().func_177451_a(id);
            if (player == null) return id;
            MiningFacilityVillageAccess.refreshAuthoritative(player);
            VillageMissionTypes.VillageId village = MiningFacilityVillageAccess.village(player);
            if (village == captureVillage
                    || !MiningFacilityVillageAccess.canResolveVillage(player)) {
                return id;
            }
            disqualifyRaidRecipient(receipt, id);
            // The local set is a separate read of the receipt, so it must be updated too or a
            // repeated UUID in the list would be rechecked.
            disqualified.add(id);
        }
        UUID initiator = receipt.func_186855_b("CaptureInitiator")
                ? receipt.func_186857_a("CaptureInitiator") : null;
        if (initiator == null || disqualified.contains(initiator)) return null;
        ServerPlayerEntity player = world.func_73046_m().func_184103_al()
                .func_177451_a(initiator);
        if (player != null) {
            MiningFacilityVillageAccess.refreshAuthoritative(player);
            VillageMissionTypes.VillageId village =
                    MiningFacilityVillageAccess.village(player);
            if (village != captureVillage
                    && MiningFacilityVillageAccess.canResolveVillage(player)) {
                disqualifyRaidRecipient(receipt, initiator);
                return null;
            }
        }
        return initiator;
    }

    /**
     * Damage sorts descending and ties sort by ascending UUID, so the order is stable: damages A
     * 12, B 30, C 12 give B first, then A and C by UUID.
     */
    private static ListNBT encodeRaidLootCandidates(PastureDomainState state) {
        List<Map.Entry<UUID, Double>> rows = new ArrayList<>(
                state.getLootContributions().snapshot().entrySet());
        Collections.sort(rows, new Comparator<Map.Entry<UUID, Double>>() {
            @Override
            public int compare(Map.Entry<UUID, Double> left, Map.Entry<UUID, Double> right) {
                int value = Double.compare(right.getValue(), left.getValue());
                return value != 0 ? value : left.getKey().compareTo(right.getKey());
            }
        });
        ListNBT result = new ListNBT();
        for (Map.Entry<UUID, Double> entry : rows) {
            CompoundNBT candidate = new CompoundNBT();
            candidate.func_186854_a("Player", entry.getKey());
            candidate.func_74780_a("Damage", entry.getValue());
            result.add(candidate);
        }
        return result;
    }

    /**
     * Adding an existing UUID is a no-op; otherwise the whole list is rewritten in sorted UUID
     * order so the stored form does not depend on set iteration.
     */
    private static void disqualifyRaidRecipient(CompoundNBT receipt, UUID player) {
        if (receipt == null || player == null) return;
        Set<UUID> disqualified = raidDisqualifiedRecipients(receipt);
        if (!disqualified.add(player)) return;
        List<UUID> sorted = new ArrayList<>(disqualified);
        Collections.sort(sorted);
        ListNBT stored = new ListNBT();
        for (UUID id : sorted) {
            stored.add(StringNBT.func_229705_a_(id.toString()));
        }
        receipt.func_218657_a("DisqualifiedRecipients", stored);
    }

    /**
     * Only string entries are read, and malformed UUID strings are skipped instead of aborting the
     * read.
     */
    private static Set<UUID> raidDisqualifiedRecipients(CompoundNBT receipt) {
        Set<UUID> result = new HashSet<>();
        ListNBT stored = receipt.func_150295_c("DisqualifiedRecipients", 8);
        for (int index = 0; index < stored.size(); index++) {
            try {
                result.add(UUID.fromString(stored.func_150307_f(index)));
            } catch (IllegalArgumentException ignored) {
            }
        }
        return result;
    }

    /**
     * Offline players qualify if they dealt any damage or started the capture. Online players with
     * unresolvable membership are never excluded for it; otherwise they must belong to the
     * capturing village, and an unparsable capturing village rejects them.
     */
    private static boolean isEligibleRaidLootRecipient(
            ServerWorld world, PastureDomainState state, UUID playerId) {
        if (world == null || state == null || playerId == null) return false;
        ServerPlayerEntity player = world.func_73046_m()
                .func_184103_al().func_177451_a(playerId);
        if (player == null) {
            return state.getLootContributions().getDamage(playerId) > 0.0D
                    || playerId.equals(state.getRaidState().getCaptureInitiator());
        }
        MiningFacilityVillageAccess.refreshAuthoritative(player);
        if (!MiningFacilityVillageAccess.canResolveVillage(player)) {
            // Membership cannot be resolved; do not exclude the player for it.
            return true;
        }
        VillageMissionTypes.VillageId capturing = VillageMissionTypes.VillageId.parse(
                state.getRaidState().getCapturingVillage());
        return capturing != null
                && MiningFacilityVillageAccess.village(player) == capturing;
    }

}
