/*
 * Delivers village-mission fishing bait to players in durable stages. prepareReward picks a fixed
 * onboarding reward or rolls one, then stages it in VillageMissionSavedData as a pending entry
 * keyed by a per-instance, per-player receipt, and mirrors it into FishingMissionRewardJournal
 * when a server is given. Login, player saves and reconcilePending check each valid pending entry
 * against the journal and against a per-player marker kept in the ShinobiBuildSystem data. Each
 * entry is then planned into copied inventory slots and committed only if all of it fits. An
 * incomplete marker is written before the inventory changes and marked complete afterwards, so a
 * later pass skips anything already delivered or in flight; markers are acknowledged only from the
 * saved player file and removed once the journal or a disk-loaded world receipt confirms them. Two
 * static maps tie each player id to a connection session UUID that is stamped into the markers.
 */
package net.mcreator.iceeramen.systems.fishing;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.mcreator.iceeramen.systems.persistence.ServerTargetedPersistence;
import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionSavedData;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionTypes;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.item.Items;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.text.StringTextComponent;
import net.minecraftforge.common.util.Constants;
import net.minecraftforge.registries.ForgeRegistries;

/** Durable fishing bait delivery for village mission rewards. */
public final class FishingMissionRewardService {
    /**
     * Key of the compound that holds delivery markers, each stored under its receipt string, both
     * in the in-memory build data and in the saved player file.
     */
    private static final String DELIVERY_MARKERS = "fishing_bait_delivery_markers";
    /**
     * Name of the compound under ForgeData in the saved player file where
     * acknowledgeDurableCompletedMarkers looks for the DELIVERY_MARKERS compound.
     */
    private static final String BUILD_ROOT = "iceeramen_shinobi_build";
    /**
     * Format written by newDeliveryMarker. deliveryMarkerMatches accepts this value or
     * LEGACY_DELIVERY_MARKER_FORMAT, and rejects a format-3 marker that carries a Grants compound.
     */
    private static final int DELIVERY_MARKER_FORMAT = 3;
    private static final int LEGACY_DELIVERY_MARKER_FORMAT = 2;
    /**
     * Per-kind grant states inside a format-2 Grants compound. deliveryMarkerMatches accepts only
     * the range 0 to 2, and any state other than LEGACY_GRANTED counts as not yet granted.
     */
    private static final int LEGACY_GRANT_PENDING = 0;
    private static final int LEGACY_GRANTED = 2;
    /**
     * Session UUID per player id. It is created by onPlayerLogin or connectionSession, read when
     * stamping markers, and removed by onPlayerLogout.
     */
    private static final Map<UUID, UUID> CONNECTION_SESSIONS = new HashMap<UUID, UUID>();
    /**
     * Entity last seen for each player id, compared by reference. A different entity object for
     * the same id forces a fresh session in onPlayerLogin and connectionSession.
     */
    private static final Map<UUID, ServerPlayerEntity> CONNECTION_PLAYERS = new HashMap<UUID, ServerPlayerEntity>();

    private FishingMissionRewardService() {
    }

    /**
     * The receipt is deterministic, so the same instance and player always yield the same string.
     * That makes it the shared idempotency key for staged entries, journal records and delivery
     * markers, and validPendingEntry recomputes it to check stored receipts.
     */
    public static String receipt(UUID instance, UUID player) {
        if (instance == null || player == null) {
            throw new IllegalArgumentException("Fishing bait receipts require a mission instance and player.");
        }
        return "mission:" + instance + ":" + player + ":fishing_bait:v1";
    }

    /** Stages a reward in the village mission data; it stays pending until it is delivered. */
    public static boolean prepareReward(VillageMissionSavedData data, UUID instance, UUID player,
            String definitionId, VillageMissionTypes.MissionRank rank, VillageMissionTypes.Outcome outcome,
            int priorSameDefinitionCompletions, boolean successfullyCompleted, long createdAtMs) {
        // Uses a fresh Random and delegates to the overload that passes a null server, so the
        // journal is not touched.
        return prepareReward(data, instance, player, definitionId, rank, outcome,
                priorSameDefinitionCompletions, successfullyCompleted, createdAtMs, new Random());
    }

    /** Persists the reward and mirrors it into the shared fishing journal when a server is available. */
    public static boolean prepareReward(MinecraftServer server, VillageMissionSavedData data, UUID instance, UUID player,
            String definitionId, VillageMissionTypes.MissionRank rank, VillageMissionTypes.Outcome outcome,
            int priorSameDefinitionCompletions, boolean successfullyCompleted, long createdAtMs) {
        // Same as the server overload below, with a fresh Random supplied.
        return prepareReward(server, data, instance, player, definitionId, rank, outcome,
                priorSameDefinitionCompletions, successfullyCompleted, createdAtMs, new Random());
    }

    /**
     * Takes a caller-supplied Random and passes a null server, so the journal gate and journal
     * mirroring are both skipped.
     */
    static boolean prepareReward(VillageMissionSavedData data, UUID instance, UUID player,
            String definitionId, VillageMissionTypes.MissionRank rank, VillageMissionTypes.Outcome outcome,
            int priorSameDefinitionCompletions, boolean successfullyCompleted, long createdAtMs, Random random) {
        return prepareReward(null, data, instance, player, definitionId, rank, outcome,
                priorSameDefinitionCompletions, successfullyCompleted, createdAtMs, random);
    }

    static boolean prepareReward(MinecraftServer server, VillageMissionSavedData data, UUID instance, UUID player,
            String definitionId, VillageMissionTypes.MissionRank rank, VillageMissionTypes.Outcome outcome,
            int priorSameDefinitionCompletions, boolean successfullyCompleted, long createdAtMs, Random random) {
        // All argument checks throw before any data is read or changed. A definition made only of
        // whitespace is rejected the same way as a null one.
        if (data == null) {
            throw new IllegalArgumentException("Fishing bait rewards require village mission data.");
        }
        if (instance == null || player == null) {
            throw new IllegalArgumentException("Fishing bait rewards require a mission instance and player.");
        }
        if (definitionId == null || definitionId.trim().isEmpty()) {
            throw new IllegalArgumentException("Fishing bait rewards require a mission definition.");
        }
        if (rank == null || outcome == null) {
            throw new IllegalArgumentException("Fishing bait rewards require a rank and outcome.");
        }
        if (priorSameDefinitionCompletions < 0) {
            throw new IllegalArgumentException("Prior mission completions cannot be negative.");
        }
        if (random == null) {
            throw new IllegalArgumentException("Fishing bait rewards require a random source.");
        }
        // A mission that is not a success is not an error: the method returns false and leaves the
        // data untouched.
        if (!successfullyCompleted || outcome != VillageMissionTypes.Outcome.SUCCESS) {
            return false;
        }
        String receipt = receipt(instance, player);
        // With a server, the journal decides first; if it refuses, nothing is staged and no
        // receipt or pending lookup is made.
        if (server != null && !FishingMissionRewardJournal.canPrepare(server, data, receipt)) {
            return false;
        }
        // An existing receipt means this reward was already recorded, so nothing is staged a
        // second time.
        if (data.hasReceipt(receipt)) {
            return false;
        }
        // For an entry that is already staged, the stored entry is handed to the journal again,
        // giving it another chance to record it. The method still returns false because nothing
        // new was staged.
        if (data.hasPendingFishingBaitReward(receipt)) {
            if (server != null) {
                CompoundNBT pending = data.pendingFishingBaitReward(receipt);
                FishingMissionRewardJournal.prepare(server, data, pending);
            }
            return false;
        }
        // A player without an onboarding claim gets the fixed onboarding reward instead of a roll.
        // validPendingEntry later requires such entries to hold exactly 12 BASIC and zero of every
        // other kind.
        boolean onboarding = !data.hasFishingBaitOnboardingClaim(player);
        FishingMissionRewardPolicy.Reward reward = onboarding
                ? FishingMissionRewardPolicy.onboardingReward()
                : FishingMissionRewardPolicy.roll(rank, priorSameDefinitionCompletions, random);
        // The journal is mirrored only when enqueueing succeeded, and it reads back the stored
        // entry rather than the local values, so both records describe the same data.
        boolean staged = data.enqueueFishingBaitReward(receipt, instance, player, definitionId, rank,
                priorSameDefinitionCompletions, onboarding, reward.counts(), createdAtMs);
        if (staged && server != null) {
            FishingMissionRewardJournal.prepare(server, data, data.pendingFishingBaitReward(receipt));
        }
        return staged;
    }

    /** Reconciles the journal and completes every staged delivery for a connected player. */
    public static void onPlayerLogin(ServerPlayerEntity player, VillageMissionSavedData data) {
        requirePlayer(player);
        if (data == null) {
            throw new IllegalArgumentException("Fishing bait login recovery requires mission data.");
        }
        // The session is refreshed before the journal is consulted, so even a failed sync leaves
        // this connection with its own epoch.
        UUID playerId = player.func_110124_au();
        // A repeated login event for the same entity keeps its session; a new entity object for
        // the same id starts a new one.
        if (CONNECTION_PLAYERS.get(playerId) != player) {
            CONNECTION_PLAYERS.put(playerId, player);
            CONNECTION_SESSIONS.put(playerId, UUID.randomUUID());
        }
        // If the journal cannot synchronize, every pending reward and marker is left as it is
        // until a later pass.
        if (!FishingMissionRewardJournal.synchronize(player.func_184102_h(), data)) {
            return;
        }
        // Acknowledging completed markers from disk and retiring acknowledged markers come first.
        // reconcilePending then finds those receipts acknowledged and applies them to the world
        // data instead of delivering again.
        acknowledgeDurableCompletedMarkers(player, data);
        retireDurablyAcknowledgedMarkers(player, data);
        reconcilePending(player, data);
    }

    /** Processes every staged reward and records an idempotent marker around inventory mutation. */
    public static void reconcilePending(ServerPlayerEntity player, VillageMissionSavedData data) {
        requirePlayer(player);
        if (data == null) {
            throw new IllegalArgumentException("Fishing bait delivery requires mission data.");
        }
        MinecraftServer server = player.func_184102_h();
        // Without a server or a synchronized journal no delivery is attempted, because the
        // acknowledgement and prepare checks below need both.
        if (server == null || !FishingMissionRewardJournal.synchronize(server, data)) {
            return;
        }
        // One session is fetched for the whole pass, so every marker written in this loop carries
        // the same epoch.
        UUID session = connectionSession(player);
        for (CompoundNBT pending : data.pendingFishingBaitRewards(player.func_110124_au())) {
            // Entries that fail validation are skipped silently and stay pending; they are never
            // delivered or removed here.
            if (!validPendingEntry(pending, player.func_110124_au())) {
                continue;
            }
            String receipt = pending.func_74779_i("Receipt");
            // A receipt the journal already acknowledged is applied to the world data and its
            // marker dropped, with no items given.
            if (FishingMissionRewardJournal.isAcknowledged(server, receipt)) {
                data.applyFishingBaitJournalAcknowledgement(pending);
                removeMarker(player, receipt);
                continue;
            }
            if (!FishingMissionRewardJournal.prepare(server, data, pending)) {
                continue; // Fail closed if the shared proof cannot be made durable yet.
            }
            // Markers are re-read for each entry, so writes and removals from earlier iterations
            // are seen.
            CompoundNBT markers = markerRoot(player);
            // A string marker holds only a session UUID and is taken as proof of delivery: it is
            // upgraded to a completed format-3 marker with that session and no items are given. An
            // invalid UUID leaves the entry untouched.
            if (markers.func_150297_b(receipt, Constants.NBT.TAG_STRING)) {
                String legacySession = markers.func_74779_i(receipt);
                if (!validUuid(legacySession)) {
                    continue;
                }
                CompoundNBT upgraded = completedDeliveryMarker(pending, player.func_110124_au(), legacySession);
                putMarker(player, receipt, upgraded);
                continue;
            }
            if (markers.func_150297_b(receipt, Constants.NBT.TAG_COMPOUND)) {
                CompoundNBT marker = markers.func_74775_l(receipt);
                // A compound marker that does not match also blocks delivery; the entry simply
                // stays pending.
                if (!deliveryMarkerMatches(marker, pending, player.func_110124_au())) {
                    continue;
                }
                // An existing marker means this batch was already delivered or is in flight.
                continue;
            }
            if (markers.func_74764_b(receipt)) {
                // Fail closed for malformed old markers rather than risk offering a second reward.
                continue;
            }
            try {
                // validateRegisteredItems throws IllegalStateException, a RuntimeException caught
                // below, so a missing item leaves the entry pending with no marker written.
                CompoundNBT counts = pending.func_74775_l("Counts");
                Map<FishingMissionRewardPolicy.BaitKind, Item> items = validateRegisteredItems(counts);
                // Planning works only on copies; a null plan means the reward does not fit and the
                // inventory is unchanged.
                InventoryPlan plan = planInventory(player, counts, items);
                if (plan == null) {
                    continue; // Keep the durable reward; nothing was persisted as complete.
                }
                // An incomplete marker is stored before the inventory changes. If the process
                // stops between the two, a later pass finds a compound marker and skips the entry
                // instead of granting it twice.
                CompoundNBT marker = newDeliveryMarker(pending, player.func_110124_au(), session);
                putMarker(player, receipt, marker);
                // A failed commit has already restored the inventory, so the marker is removed and
                // a later pass can try again.
                if (!commitInventoryPlan(player, plan)) {
                    removeMarker(player, receipt);
                    continue;
                }
                // After a successful commit the marker becomes Complete, takes this pass's session
                // and loses any AckEpoch. acknowledgeDurableCompletedMarkers needs exactly this
                // completed form in the saved player file before it acknowledges the reward; the
                // pending entry itself stays in the world data until then.
                marker.func_74757_a("Complete", true);
                marker.func_74778_a("Session", session.toString());
                marker.func_82580_o("AckEpoch");
                putMarker(player, receipt, marker);
                // The message lists only the kinds with positive counts, through describe.
                player.func_146105_b(new StringTextComponent(
                        "Mission bait awarded: " + describe(pending.func_74775_l("Counts")) + "."), false);
            } catch (RuntimeException caughtException) {
                // Preserve the durable reward and marker; one failure must not stop the remaining deliveries.
            }
        }
    }

    /**
     * Runs the same three steps as login, but without refreshing the session or syncing first, and
     * returns quietly instead of throwing when data or the server is missing. Acknowledgement
     * reads the saved player file, so it only sees markers already written to disk.
     */
    public static void onPlayerSaved(ServerPlayerEntity player, VillageMissionSavedData data) {
        requirePlayer(player);
        if (data == null || player.func_184102_h() == null) {
            return;
        }
        acknowledgeDurableCompletedMarkers(player, data);
        retireDurablyAcknowledgedMarkers(player, data);
        reconcilePending(player, data);
    }

    /** Checkpoints the reward journal after the world has been saved. */
    public static void onWorldSaved(MinecraftServer server) {
        // A null server is ignored instead of being passed to the journal.
        if (server != null) {
            FishingMissionRewardJournal.checkpointAfterWorldSave(server);
        }
    }

    /** Checkpoints the reward journal against the proof captured during the world save. */
    public static void onWorldSaved(MinecraftServer server, VillageMissionSavedData.FishingCheckpointProof proof) {
        if (server != null && proof != null) {
            FishingMissionRewardJournal.checkpointAfterWorldSave(server, proof);
        }
    }

    /** Polls the journal's background compaction work. */
    public static void pollJournalMaintenance(MinecraftServer server) {
        // The server is handed straight to the journal with no null check here.
        FishingMissionRewardJournal.pollCompaction(server);
    }

    /** Waits up to two minutes for journal compaction to finish. */
    public static boolean awaitJournalMaintenance() {
        // The result is whatever the journal reports after at most 120 seconds.
        return FishingMissionRewardJournal.awaitCompactions(120L, TimeUnit.SECONDS);
    }

    /** Drains pending journal compaction, waiting up to two minutes. */
    public static boolean drainJournalMaintenance(MinecraftServer server) {
        // Same 120-second bound as awaitJournalMaintenance, but for the given server.
        return FishingMissionRewardJournal.drainCompactions(server, 120L, TimeUnit.SECONDS);
    }

    /**
     * Session state is cleared only when the stored entity is this exact object. A late logout of
     * an older entity therefore cannot erase the session of a newer connection with the same id.
     */
    public static void onPlayerLogout(ServerPlayerEntity player) {
        requirePlayer(player);
        UUID playerId = player.func_110124_au();
        if (CONNECTION_PLAYERS.get(playerId) == player) {
            CONNECTION_PLAYERS.remove(playerId);
            CONNECTION_SESSIONS.remove(playerId);
        }
    }

    /**
     * Before the onboarding claim, the preview prefixes the fixed 12 Basic Bait text that matches
     * the onboarding rule in validPendingEntry; afterwards it shows only the policy preview.
     */
    public static String preview(VillageMissionSavedData data, UUID player,
            VillageMissionTypes.MissionRank rank, int priorSameDefinitionCompletions) {
        if (data == null || player == null) {
            throw new IllegalArgumentException("Fishing bait preview requires mission data and a player.");
        }
        if (!data.hasFishingBaitOnboardingClaim(player)) {
            return "12 Basic Bait first-success cache; later "
                    + FishingMissionRewardPolicy.preview(rank, priorSameDefinitionCompletions);
        }
        return FishingMissionRewardPolicy.preview(rank, priorSameDefinitionCompletions);
    }

    /** Validates all item IDs before mutation; a missing item is surfaced as a configuration error. */
    private static Map<FishingMissionRewardPolicy.BaitKind, Item> validateRegisteredItems(CompoundNBT counts) {
        // Only kinds with a positive count are looked up and added, so items.get returns null for
        // zero-count kinds. planInventory relies on that to skip them.
        Map<FishingMissionRewardPolicy.BaitKind, Item> items =
                new LinkedHashMap<FishingMissionRewardPolicy.BaitKind, Item>();
        for (FishingMissionRewardPolicy.BaitKind kind : FishingMissionRewardPolicy.BaitKind.values()) {
            int count = counts.func_74762_e(kind.itemPath());
            if (count <= 0) {
                continue;
            }
            Item item = ForgeRegistries.ITEMS.getValue(
                    new ResourceLocation("iceeramen", kind.itemPath()));
            // A null lookup, or one equal to Items.field_190931_a, is treated as a missing
            // registration and aborts the whole reward before any inventory change.
            if (item == null || item == Items.field_190931_a) {
                throw new IllegalStateException("Missing fishing bait reward item iceeramen:"
                        + kind.itemPath() + ".");
            }
            items.put(kind, item);
        }
        return items;
    }

    /** Returns a complete mutable inventory transaction, or null when any part does not fit. */
    private static InventoryPlan planInventory(ServerPlayerEntity player, CompoundNBT counts,
            Map<FishingMissionRewardPolicy.BaitKind, Item> items) {
        // Every slot is copied twice: original keeps the state for the later diff and rollback,
        // and planned is the working copy that gets filled. The player's live inventory is never
        // written here.
        List<ItemStack> original = new ArrayList<ItemStack>(player.field_71071_by.field_70462_a.size());
        List<ItemStack> planned = new ArrayList<ItemStack>(player.field_71071_by.field_70462_a.size());
        for (ItemStack stack : player.field_71071_by.field_70462_a) {
            ItemStack copy = stack.func_77946_l();
            original.add(copy);
            planned.add(copy.func_77946_l());
        }
        // This limit caps every stack together with the item's own maximum, in both the capacity
        // count and the filling passes.
        int inventoryLimit = player.field_71071_by.func_70297_j_();
        int[] mergeCapacity = new int[FishingMissionRewardPolicy.BaitKind.values().length];
        int[] rewardCounts = new int[FishingMissionRewardPolicy.BaitKind.values().length];
        int[] maximumStackSizes = new int[FishingMissionRewardPolicy.BaitKind.values().length];
        int emptySlots = 0;
        // The first pass counts empty slots and the free room in existing stacks of each reward
        // item. Only stacks that match the item and pass the func_77942_o check add room. For
        // example, a stack of 40 whose cap is 64 adds 24.
        for (ItemStack stack : planned) {
            if (stack.func_190926_b()) {
                emptySlots++;
                continue;
            }
            for (FishingMissionRewardPolicy.BaitKind kind : FishingMissionRewardPolicy.BaitKind.values()) {
                Item item = items.get(kind);
                if (item != null && stack.func_77973_b() == item && !stack.func_77942_o()) {
                    // Math.max(0, ...) keeps a stack already above its cap from reducing the merge
                    // capacity.
                    mergeCapacity[kind.ordinal()] += Math.max(0, Math.min(inventoryLimit, stack.func_77976_d())
                            - stack.func_190916_E());
                }
            }
        }
        for (FishingMissionRewardPolicy.BaitKind kind : FishingMissionRewardPolicy.BaitKind.values()) {
            // Negative stored counts are clamped to zero so they do not lower the slot
            // requirement.
            rewardCounts[kind.ordinal()] = Math.max(0, counts.func_74762_e(kind.itemPath()));
            Item item = items.get(kind);
            // Kinds without an item get stack size zero. That is harmless because their clamped
            // count is never positive, so hasCumulativeCapacity never divides by their size.
            maximumStackSizes[kind.ordinal()] = item == null ? 0 : new ItemStack(item).func_77976_d();
        }
        // The aggregate check rejects rewards that cannot fit before any planned stack is changed.
        if (!hasCumulativeCapacity(inventoryLimit, emptySlots, mergeCapacity, rewardCounts, maximumStackSizes)) {
            return null;
        }

        // The second pass fills kind by kind: first it merges into matching stacks in slot order,
        // then it takes empty slots in slot order.
        for (FishingMissionRewardPolicy.BaitKind kind : FishingMissionRewardPolicy.BaitKind.values()) {
            int remaining = counts.func_74762_e(kind.itemPath());
            if (remaining <= 0) {
                continue;
            }
            Item item = items.get(kind);
            if (item == null || item == Items.field_190931_a) {
                // This is a repeat guard; a kind with a positive count but no usable item aborts
                // the plan.
                return null;
            }
            ItemStack probe = new ItemStack(item);
            for (int index = 0; index < planned.size() && remaining > 0; index++) {
                ItemStack stack = planned.get(index);
                if (stack.func_190926_b() || stack.func_77973_b() != item
                        || !ItemStack.func_77970_a(stack, probe)) {
                    continue;
                }
                // Stacks already at or above their cap give zero or negative capacity and are
                // skipped.
                int capacity = Math.min(inventoryLimit, stack.func_77976_d()) - stack.func_190916_E();
                if (capacity <= 0) {
                    continue;
                }
                // For example, a capacity of 24 against 30 remaining inserts 24, and the other 6
                // go to an empty slot below.
                int inserted = Math.min(capacity, remaining);
                stack.func_190917_f(inserted);
                remaining -= inserted;
            }
            // Slots filled by an earlier kind are no longer empty, so all kinds draw from one
            // shared pool of empty slots, as hasCumulativeCapacity assumes.
            for (int index = 0; index < planned.size() && remaining > 0; index++) {
                if (!planned.get(index).func_190926_b()) {
                    continue;
                }
                ItemStack inserted = new ItemStack(item);
                // Each new stack holds at most the smaller of the inventory limit and the item's
                // maximum. With 100 remaining and a cap of 64, one slot gets 64 and the next gets
                // 36.
                int amount = Math.min(remaining, Math.min(inventoryLimit, inserted.func_77976_d()));
                if (amount <= 0) {
                    return null;
                }
                inserted.func_190920_e(amount);
                planned.set(index, inserted);
                remaining -= amount;
            }
            // Anything left over means the reward did not fit in full, so the partly filled plan
            // is discarded.
            if (remaining > 0) {
                return null;
            }
        }
        // Both lists have the same length as the live main inventory list, which
        // commitInventoryPlan checks before writing.
        return new InventoryPlan(original, planned);
    }

    /** Checks whether every reward fits into existing stacks plus the empty slots. */
    static boolean hasCumulativeCapacity(int inventoryLimit, int emptySlots, int[] mergeCapacity,
            int[] rewardCounts, int[] maximumStackSizes) {
        // Bad input returns false rather than throwing, so a caller only ever sees fits or does
        // not fit.
        if (inventoryLimit <= 0 || emptySlots < 0 || mergeCapacity == null || rewardCounts == null
                || maximumStackSizes == null || mergeCapacity.length != rewardCounts.length
                || rewardCounts.length != maximumStackSizes.length) {
            return false;
        }
        long slotsRequired = 0L;
        for (int index = 0; index < rewardCounts.length; index++) {
            if (mergeCapacity[index] < 0 || rewardCounts[index] < 0 || maximumStackSizes[index] < 0) {
                return false;
            }
            // Only what cannot merge into existing stacks needs empty slots.
            int remaining = Math.max(0, rewardCounts[index] - mergeCapacity[index]);
            if (remaining == 0) {
                continue;
            }
            int stackLimit = Math.min(inventoryLimit, maximumStackSizes[index]);
            if (stackLimit <= 0) {
                return false;
            }
            // This ceiling division is done in long so large counts cannot overflow; 100 units
            // with a limit of 64 give (100 + 63) / 64 = 2 slots. Slots are summed across kinds:
            // one empty slot against 30 of one kind and 10 of another needs 2, so the check fails.
            slotsRequired += ((long) remaining + stackLimit - 1L) / stackLimit;
            if (slotsRequired > emptySlots) {
                return false;
            }
        }
        // When every kind merges fully, slotsRequired stays 0 and the check passes, even with no
        // empty slots.
        return slotsRequired <= emptySlots;
    }

    /** Writes the changed slots of a plan; restores the original inventory if anything fails. */
    private static boolean commitInventoryPlan(ServerPlayerEntity player, InventoryPlan plan) {
        // If the list sizes differ from the live main inventory, the method returns false without
        // writing anything.
        if (player == null || plan == null
                || plan.original.size() != player.field_71071_by.field_70462_a.size()
                || plan.planned.size() != plan.original.size()) {
            return false;
        }
        try {
            for (int index = 0; index < plan.planned.size(); index++) {
                // Only slots whose planned stack differs from the original, by the
                // ItemStack.func_77989_b comparison, are written, and each with its own copy so
                // the plan's stacks are not placed in the inventory.
                if (!ItemStack.func_77989_b(plan.original.get(index), plan.planned.get(index))) {
                    player.field_71071_by.func_70299_a(index, plan.planned.get(index).func_77946_l());
                }
            }
            player.field_71071_by.func_70296_d();
            return true;
        } catch (RuntimeException exception) {
            // Rollback writes every original slot directly into the list, not only the changed
            // ones. Returning false makes reconcilePending remove the marker it wrote.
            for (int index = 0; index < plan.original.size(); index++) {
                player.field_71071_by.field_70462_a.set(index, plan.original.get(index).func_77946_l());
            }
            player.field_71071_by.func_70296_d();
            return false;
        }
    }

    private static String describe(CompoundNBT counts) {
        // Only positive counts are listed, in BaitKind order and separated by ", "; for instance 5
        // of one kind gives "5 " plus that kind's display name. Counts that are all zero give an
        // empty text.
        StringBuilder text = new StringBuilder();
        for (FishingMissionRewardPolicy.BaitKind kind : FishingMissionRewardPolicy.BaitKind.values()) {
            int count = counts.func_74762_e(kind.itemPath());
            if (count <= 0) {
                continue;
            }
            if (text.length() > 0) {
                text.append(", ");
            }
            text.append(count).append(' ').append(kind.displayName());
        }
        return text.toString();
    }

    private static boolean validPendingEntry(CompoundNBT pending, UUID requestedPlayer) {
        // Every field must be present with the expected tag type, and the stored Player must equal
        // requestedPlayer. Onboarding may be stored as any numeric tag.
        if (pending == null || !pending.func_186855_b("Instance") || !pending.func_186855_b("Player")
                || !requestedPlayer.equals(pending.func_186857_a("Player"))
                || !pending.func_150297_b("Receipt", Constants.NBT.TAG_STRING)
                || !pending.func_150297_b("Definition", Constants.NBT.TAG_STRING)
                || !pending.func_150297_b("Rank", Constants.NBT.TAG_STRING)
                || !pending.func_150297_b("Outcome", Constants.NBT.TAG_STRING)
                || !pending.func_150297_b("PriorRepeats", Constants.NBT.TAG_INT)
                || !pending.func_150297_b("Onboarding", Constants.NBT.TAG_ANY_NUMERIC)
                || !pending.func_150297_b("Counts", Constants.NBT.TAG_COMPOUND)
                || !pending.func_150297_b("CreatedAt", Constants.NBT.TAG_LONG)) {
            return false;
        }
        // The stored receipt must equal the one rebuilt from the stored instance and the requested
        // player, which ties the entry to both. Receipts over 192 characters and definitions that
        // are blank or over 128 characters are also rejected.
        String expected = receipt(pending.func_186857_a("Instance"), requestedPlayer);
        String receipt = pending.func_74779_i("Receipt");
        if (!expected.equals(receipt) || receipt.length() > 192
                || pending.func_74779_i("Definition").trim().isEmpty()
                || pending.func_74779_i("Definition").length() > 128
                || !VillageMissionTypes.Outcome.SUCCESS.name().equals(pending.func_74779_i("Outcome"))
                || pending.func_74762_e("PriorRepeats") < 0
                || pending.func_74763_f("CreatedAt") < 0L) {
            return false;
        }
        final VillageMissionTypes.MissionRank rank;
        try {
            // An unknown rank name makes valueOf throw, which is turned into a rejection.
            rank = VillageMissionTypes.MissionRank.valueOf(pending.func_74779_i("Rank"));
        } catch (RuntimeException ignored) {
            return false;
        }
        long total = 0L;
        CompoundNBT counts = pending.func_74775_l("Counts");
        // Every key in Counts must name a BaitKind and hold a non-negative int, so an extra or
        // unknown key rejects the whole entry.
        for (String key : counts.func_150296_c()) {
            FishingMissionRewardPolicy.BaitKind kind = FishingMissionRewardPolicy.BaitKind.fromItemPath(key);
            if (kind == null || !counts.func_150297_b(key, Constants.NBT.TAG_INT)
                    || counts.func_74762_e(key) < 0) {
                return false;
            }
        }
        // Every BaitKind must be present, even with zero. The total is summed in long so large
        // counts cannot overflow.
        for (FishingMissionRewardPolicy.BaitKind kind : FishingMissionRewardPolicy.BaitKind.values()) {
            if (!counts.func_150297_b(kind.itemPath(), Constants.NBT.TAG_INT)) {
                return false;
            }
            total += counts.func_74762_e(kind.itemPath());
        }
        // Onboarding entries bypass the rank bounds: they must be exactly 12 BASIC and zero of
        // every other kind, whatever the rank.
        if (pending.func_74767_n("Onboarding")) {
            return total == 12L && counts.func_74762_e(FishingMissionRewardPolicy.BaitKind.BASIC.itemPath()) == 12
                    && Arrays.stream(FishingMissionRewardPolicy.BaitKind.values())
                    .filter(kind -> kind != FishingMissionRewardPolicy.BaitKind.BASIC)
                    .allMatch(kind -> counts.func_74762_e(kind.itemPath()) == 0);
        }
        // Rolled rewards must stay within the policy's range for this rank and repeat count.
        return total >= FishingMissionRewardPolicy.deliverableMinimumUnits(rank,
                pending.func_74762_e("PriorRepeats"))
                && total <= FishingMissionRewardPolicy.maximumUnits(rank,
                pending.func_74762_e("PriorRepeats"));
    }

    /** Validates a pending entry against the player stored inside it. */
    static boolean validPendingEntryForJournal(CompoundNBT pending) {
        // This checks the entry only against its own stored Player. The receipt comparison still
        // binds that player to the stored instance.
        return pending != null && pending.func_186855_b("Player")
                && validPendingEntry(pending, pending.func_186857_a("Player"));
    }

    /**
     * Returns a SHA-256 hex digest over the reward's identifying fields, or an empty string for an
     * invalid entry.
     */
    public static String rewardProofDigest(CompoundNBT pending) {
        // The validity check runs first, so only entries that pass the same rules as delivery are
        // hashed.
        if (!validPendingEntryForJournal(pending)) {
            return "";
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(256);
            DataOutputStream output = new DataOutputStream(bytes);
            // The leading int 1 is part of the hashed bytes, so changing it would change every
            // digest.
            output.writeInt(1);
            output.writeUTF(pending.func_74779_i("Receipt"));
            UUID instance = pending.func_186857_a("Instance");
            UUID player = pending.func_186857_a("Player");
            output.writeLong(instance.getMostSignificantBits());
            output.writeLong(instance.getLeastSignificantBits());
            output.writeLong(player.getMostSignificantBits());
            output.writeLong(player.getLeastSignificantBits());
            output.writeUTF(pending.func_74779_i("Definition"));
            output.writeUTF(pending.func_74779_i("Rank"));
            output.writeUTF(pending.func_74779_i("Outcome"));
            output.writeInt(pending.func_74762_e("PriorRepeats"));
            output.writeBoolean(pending.func_74767_n("Onboarding"));
            // Every BaitKind is written with its path and count, zeros included and in enum order,
            // so the digest depends on the full count set and on that order.
            for (FishingMissionRewardPolicy.BaitKind kind : FishingMissionRewardPolicy.BaitKind.values()) {
                output.writeUTF(kind.itemPath());
                output.writeInt(pending.func_74775_l("Counts").func_74762_e(kind.itemPath()));
            }
            output.writeLong(pending.func_74763_f("CreatedAt"));
            output.flush();
            // A SHA-256 digest is 32 bytes, which the loop below turns into 64 lowercase hex
            // characters.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes.toByteArray());
            StringBuilder text = new StringBuilder(digest.length * 2);
            for (byte value : digest) {
                // Force root so the 64-hex format does not depend on the default locale.
                text.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            }
            return text.toString();
        } catch (IOException | NoSuchAlgorithmException exception) {
            // A failure to encode or hash is wrapped in IllegalStateException instead of returning
            // an empty digest.
            throw new IllegalStateException("Unable to bind fishing reward proof", exception);
        }
    }

    private static UUID connectionSession(ServerPlayerEntity player) {
        UUID playerId = player.func_110124_au();
        UUID session = CONNECTION_SESSIONS.get(playerId);
        // Delivery can begin before onPlayerLogin has run for this entity. A missing session, or a
        // different stored entity, gets a fresh epoch here.
        if (session == null || CONNECTION_PLAYERS.get(playerId) != player) {
            // Joins and first observations create exactly one new epoch; repeated polls reuse it.
            session = UUID.randomUUID();
            CONNECTION_PLAYERS.put(playerId, player);
            CONNECTION_SESSIONS.put(playerId, session);
        }
        return session;
    }

    static CompoundNBT newDeliveryMarker(CompoundNBT pending, UUID player, UUID session) {
        // The marker copies Receipt, Instance and Counts from the pending entry.
        // deliveryMarkerMatches later compares these three fields with the entry, so any change to
        // the entry's counts makes the marker stop matching.
        CompoundNBT marker = new CompoundNBT();
        marker.func_74768_a("Format", DELIVERY_MARKER_FORMAT);
        marker.func_74778_a("Receipt", pending.func_74779_i("Receipt"));
        marker.func_186854_a("Instance", pending.func_186857_a("Instance"));
        marker.func_186854_a("Player", player);
        marker.func_218657_a("Counts", pending.func_74775_l("Counts").func_74737_b());
        marker.func_74778_a("Session", session.toString());
        marker.func_74757_a("Complete", false);
        return marker;
    }

    /** Creates a completed marker that replaces a legacy string marker, keeping its recorded session. */
    static CompoundNBT completedDeliveryMarker(CompoundNBT pending, UUID player, String legacySession) {
        // UUID.fromString throws on malformed text; the caller checks validUuid first.
        CompoundNBT marker = newDeliveryMarker(pending, player, UUID.fromString(legacySession));
        marker.func_74757_a("Complete", true);
        return marker;
    }

    /**
     * Checks that a marker belongs to this pending reward and player; legacy-format markers must also
     * carry consistent grant states.
     */
    static boolean deliveryMarkerMatches(CompoundNBT marker, CompoundNBT pending, UUID player) {
        // Both formats must agree with the pending entry on Receipt, Instance and Counts and with
        // the given player, must carry a Session UUID and a numeric Complete flag, and, when
        // AckEpoch is present, it must be a valid UUID string.
        if (marker == null || pending == null || player == null
                || !marker.func_150297_b("Format", Constants.NBT.TAG_ANY_NUMERIC)
                || (marker.func_74762_e("Format") != DELIVERY_MARKER_FORMAT
                && marker.func_74762_e("Format") != LEGACY_DELIVERY_MARKER_FORMAT)
                || !marker.func_150297_b("Receipt", Constants.NBT.TAG_STRING)
                || !marker.func_186855_b("Instance") || !marker.func_186855_b("Player")
                || !player.equals(marker.func_186857_a("Player"))
                || !pending.func_186857_a("Instance").equals(marker.func_186857_a("Instance"))
                || !pending.func_74779_i("Receipt").equals(marker.func_74779_i("Receipt"))
                || !pending.func_74775_l("Counts").equals(marker.func_74775_l("Counts"))
                || !marker.func_150297_b("Session", Constants.NBT.TAG_STRING)
                || !validUuid(marker.func_74779_i("Session"))
                || (marker.func_74764_b("AckEpoch")
                && (!marker.func_150297_b("AckEpoch", Constants.NBT.TAG_STRING)
                || !validUuid(marker.func_74779_i("AckEpoch"))))
                || !marker.func_150297_b("Complete", Constants.NBT.TAG_ANY_NUMERIC)) {
            return false;
        }
        // A format-3 marker is complete by its own flag and must not carry format-2 grant data.
        if (marker.func_74762_e("Format") == DELIVERY_MARKER_FORMAT) {
            return !marker.func_74764_b("Grants");
        }
        // A format-2 marker needs a Grants compound whose keys are all BaitKind paths with numeric
        // values.
        if (!marker.func_150297_b("Grants", Constants.NBT.TAG_COMPOUND)) {
            return false;
        }
        CompoundNBT grants = marker.func_74775_l("Grants");
        CompoundNBT counts = pending.func_74775_l("Counts");
        for (String key : grants.func_150296_c()) {
            if (FishingMissionRewardPolicy.BaitKind.fromItemPath(key) == null
                    || !grants.func_150297_b(key, Constants.NBT.TAG_ANY_NUMERIC)) {
                return false;
            }
        }
        boolean allGranted = true;
        for (FishingMissionRewardPolicy.BaitKind kind : FishingMissionRewardPolicy.BaitKind.values()) {
            if (grants.func_74764_b(kind.itemPath())
                    && !grants.func_150297_b(kind.itemPath(), Constants.NBT.TAG_ANY_NUMERIC)) {
                return false;
            }
            // A kind missing from Grants reads as state 0, which is LEGACY_GRANT_PENDING.
            int state = grants.func_74762_e(kind.itemPath());
            if (state < LEGACY_GRANT_PENDING || state > LEGACY_GRANTED) {
                return false;
            }
            // A kind with no reward units must still be in the pending state.
            if (counts.func_74762_e(kind.itemPath()) <= 0 && state != LEGACY_GRANT_PENDING) {
                return false;
            }
            // For example, with 12 BASIC and nothing else, BASIC at state 2 makes allGranted true
            // and Complete must then be true, while BASIC at state 1 requires Complete false.
            if (counts.func_74762_e(kind.itemPath()) > 0 && state != LEGACY_GRANTED) {
                allGranted = false;
            }
        }
        return marker.func_74767_n("Complete") == allGranted;
    }

    /** Acknowledges rewards whose completed marker is already present in the saved player file. */
    private static void acknowledgeDurableCompletedMarkers(ServerPlayerEntity player, VillageMissionSavedData data) {
        MinecraftServer server = player.func_184102_h();
        // Acknowledging writes to the journal, so the journal must be synchronized first.
        if (server == null || !FishingMissionRewardJournal.synchronize(server, data)) {
            return;
        }
        List<CompoundNBT> pending = data.pendingFishingBaitRewards(player.func_110124_au());
        if (pending.isEmpty()) {
            return;
        }

        // This in-memory scan is only a cheap test that stops at the first completed matching
        // marker, to decide whether reading the player file is worth doing.
        CompoundNBT memoryMarkers = markerRoot(player);
        boolean candidate = false;
        for (CompoundNBT entry : pending) {
            String receipt = entry.func_74779_i("Receipt");
            if (!memoryMarkers.func_150297_b(receipt, Constants.NBT.TAG_COMPOUND)) {
                continue;
            }
            CompoundNBT marker = memoryMarkers.func_74775_l(receipt);
            if (marker.func_74767_n("Complete")
                    && deliveryMarkerMatches(marker, entry, player.func_110124_au())) {
                candidate = true;
                break;
            }
        }
        if (!candidate) {
            return;
        }

        // Never acknowledge from memory alone; the saved player file must already contain this marker.
        File file = ServerTargetedPersistence.playerDataFile(server, player.func_110124_au());
        // If the player file cannot be forced, the method returns and the markers stay for a later
        // save.
        if (!ServerTargetedPersistence.forceFile(file)) {
            return;
        }
        final CompoundNBT playerRoot;
        try {
            // A read failure of any kind skips acknowledgement; the in-memory markers and pending
            // entries stay unchanged.
            playerRoot = CompressedStreamTools.func_244263_a(file);
        } catch (IOException | RuntimeException exception) {
            return;
        }
        // The markers are looked up at ForgeData / BUILD_ROOT / DELIVERY_MARKERS inside the saved
        // file; if that compound is absent, nothing is acknowledged.
        CompoundNBT forgeData = playerRoot.func_74775_l("ForgeData");
        CompoundNBT build = forgeData.func_74775_l(BUILD_ROOT);
        if (!build.func_150297_b(DELIVERY_MARKERS, Constants.NBT.TAG_COMPOUND)) {
            return;
        }

        CompoundNBT diskMarkers = build.func_74775_l(DELIVERY_MARKERS);
        // Each entry is fully validated, its marker on disk must be complete and match, and the
        // journal must confirm the acknowledgement before the in-memory marker is dropped. The
        // in-memory marker itself is not re-checked in this pass.
        for (CompoundNBT entry : pending) {
            if (!validPendingEntry(entry, player.func_110124_au())) {
                continue;
            }
            String receipt = entry.func_74779_i("Receipt");
            if (!diskMarkers.func_150297_b(receipt, Constants.NBT.TAG_COMPOUND)) {
                continue;
            }
            CompoundNBT diskMarker = diskMarkers.func_74775_l(receipt);
            if (diskMarker.func_74767_n("Complete")
                    && deliveryMarkerMatches(diskMarker, entry, player.func_110124_au())
                    && FishingMissionRewardJournal.acknowledge(server, data, entry)) {
                // The pending entry stays in the world data here; reconcilePending later applies
                // the journal acknowledgement to it.
                removeMarker(player, receipt);
            }
        }
    }

    private static CompoundNBT markerRoot(ServerPlayerEntity player) {
        // When markers are absent or have the wrong tag type, a new empty compound is returned;
        // writes to it are kept only if putMarker stores it back.
        CompoundNBT data = ShinobiBuildSystem.getData(player);
        return data.func_150297_b(DELIVERY_MARKERS, Constants.NBT.TAG_COMPOUND)
                ? data.func_74775_l(DELIVERY_MARKERS) : new CompoundNBT();
    }

    private static void putMarker(ServerPlayerEntity player, String receipt, CompoundNBT marker) {
        CompoundNBT data = ShinobiBuildSystem.getData(player);
        CompoundNBT markers = markerRoot(player);
        // Storing the compound back under DELIVERY_MARKERS makes the write stick even when
        // markerRoot returned a new empty compound.
        markers.func_218657_a(receipt, marker);
        data.func_218657_a(DELIVERY_MARKERS, markers);
    }

    private static void removeMarker(ServerPlayerEntity player, String receipt) {
        CompoundNBT data = ShinobiBuildSystem.getData(player);
        // With no marker compound there is nothing to remove, and none is created.
        if (!data.func_150297_b(DELIVERY_MARKERS, Constants.NBT.TAG_COMPOUND)) {
            return;
        }
        CompoundNBT markers = data.func_74775_l(DELIVERY_MARKERS);
        markers.func_82580_o(receipt);
        data.func_218657_a(DELIVERY_MARKERS, markers);
    }

    /** Removes markers whose receipt is acknowledged by the journal or durably by the world data. */
    private static void retireDurablyAcknowledgedMarkers(ServerPlayerEntity player,
            VillageMissionSavedData data) {
        CompoundNBT markers = markerRoot(player);
        // The keys are copied first because removeMarker changes the marker compound during the
        // loop.
        for (String receipt : new ArrayList<String>(markers.func_150296_c())) {
            // A journal acknowledgement retires a marker of either form, with no world checks.
            if (FishingMissionRewardJournal.isAcknowledged(player.func_184102_h(), receipt)) {
                removeMarker(player, receipt);
                continue;
            }
            // Only a world receipt with no remaining pending reward may retire a marker here.
            if (!data.hasReceipt(receipt) || data.hasPendingFishingBaitReward(receipt)) {
                continue;
            }
            // Compound markers go through mayRetireDeliveryMarker with receipt present and no
            // outbox, both already checked above, so the result depends on the disk-loaded flag
            // and AckEpoch.
            if (markers.func_150297_b(receipt, Constants.NBT.TAG_COMPOUND)) {
                CompoundNBT marker = markers.func_74775_l(receipt);
                if (mayRetireDeliveryMarker(marker, true, false,
                        data.wasFishingBaitAcknowledgementLoaded(receipt))) {
                    removeMarker(player, receipt);
                }
                // Compound markers never fall through to the string-marker check below.
                continue;
            }
            // Legacy markers used a session string. Without journal proof, only an acknowledged world
            // receipt loaded from disk may safely retire that record.
            if (markers.func_150297_b(receipt, Constants.NBT.TAG_STRING)
                    && validUuid(markers.func_74779_i(receipt))
                    && data.wasFishingBaitAcknowledgementLoaded(receipt)) {
                removeMarker(player, receipt);
            }
        }
    }

    /** A marker may retire once the world receipt was loaded from disk and no outbox entry remains. */
    static boolean mayRetireDeliveryMarker(CompoundNBT marker, boolean worldReceiptPresent,
            boolean worldOutboxPresent, boolean worldReceiptLoadedFromDisk) {
        // An outbox entry means the pending reward still exists, so its marker must stay and keep
        // blocking re-delivery.
        if (marker == null || !worldReceiptPresent || worldOutboxPresent) {
            return false;
        }
        // An AckEpoch that is absent or holds a valid UUID both allow retirement; any other text
        // keeps the marker.
        String ackEpoch = marker.func_74779_i("AckEpoch");
        return worldReceiptLoadedFromDisk
                && (ackEpoch.isEmpty() || validUuid(ackEpoch));
    }

    private static boolean validUuid(String value) {
        // Null or empty text fails without attempting a parse.
        if (value == null || value.isEmpty()) {
            return false;
        }
        // Any exception thrown while parsing counts as an invalid UUID.
        try {
            UUID.fromString(value);
            return true;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    private static void requirePlayer(ServerPlayerEntity player) {
        // Public entry points call this first, so a null player fails with an argument error
        // before any state is read.
        if (player == null) {
            throw new IllegalArgumentException("Fishing bait delivery requires a server player.");
        }
    }

    /**
     * Two parallel lists of equal length: original feeds the per-slot diff and the rollback, and
     * planned holds the stacks to write.
     */
    private static final class InventoryPlan {
        final List<ItemStack> original;
        final List<ItemStack> planned;

        InventoryPlan(List<ItemStack> original, List<ItemStack> planned) {
            this.original = original;
            this.planned = planned;
        }
    }
}
