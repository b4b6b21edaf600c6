/*
 * Keeps one saved record per server of mining facilities, indexed by id and limited to one per
 * owner and resource, along with per-player loot queues, operation receipts indexed by facility
 * and recipient, and facilities still waiting for world cleanup. Loading checks every section and,
 * on a structural fault or a schema version above SCHEMA_VERSION, keeps the raw root tag aside as
 * quarantined data. While quarantined, saving writes that tag back unchanged, and every mutating
 * method refuses to act. Mutators change the in-memory maps and then mark the data for saving,
 * while readers hand out copies of entries, stacks and tags. get(ServerWorld) always resolves the
 * overworld's store, so every dimension shares one instance.
 */
package net.mcreator.iceeramen.systems.facilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.mcreator.iceeramen.systems.villagemissions.VillageMissionTypes;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.Direction;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraft.world.storage.WorldSavedData;

/**
 * Saved-data holder registered under DATA_NAME. Its query and mutation methods synchronize on the
 * instance, so callers on different threads see the maps change as a whole.
 */
public final class MiningFacilityWorldData extends WorldSavedData {
    public static final String DATA_NAME = "iceeramen_mining_facilities";
    /**
     * Highest schema this code reads. Saves always stamp this value, and a root tag that claims a
     * larger one is quarantined instead of parsed.
     */
    public static final int SCHEMA_VERSION = 1;
    /**
     * NBT tag type ids for type-checked lookups, so a key holding the wrong kind of tag is treated
     * as absent or invalid rather than read.
     */
    private static final int TAG_BYTE_ARRAY = 7;
    private static final int TAG_STRING = 8;
    private static final int TAG_LIST = 9;
    private static final int TAG_COMPOUND = 10;
    private static final int TAG_LONG = 4;

    /**
     * Active facilities by id. Insertion order sets both the save order and the scan order for the
     * position lookups below.
     */
    private final Map<UUID, FacilityIndexEntry> facilities = new LinkedHashMap<>();
    /**
     * Maps "owner:resource" to a facility id, which allows at most one active facility per owner
     * and resource. Load, register, reassignOwner and remove each update it together with
     * facilities.
     */
    private final Map<String, UUID> uniqueness = new HashMap<>();
    /**
     * Per-player stacks waiting to be handed over. replaceQueuedLoot removes a player whose queue
     * ends up empty, and load drops rows with no items.
     */
    private final Map<UUID, List<ItemStack>> lootOutbox = new LinkedHashMap<>();
    /**
     * Receipts stored under trimmed keys of at most 160 characters. Each value is a private copy,
     * so outside tags never alias stored ones.
     */
    private final Map<String, CompoundNBT> operationReceipts = new LinkedHashMap<>();
    /**
     * Secondary indexes built from a receipt's "Facility" and "Recipient" UUID fields. A receipt
     * that lacks a field is simply absent from that index.
     */
    private final Map<UUID, Set<String>> receiptKeysByFacility = new HashMap<>();
    private final Map<UUID, Set<String>> receiptKeysByRecipient = new HashMap<>();
    /**
     * Receipts retired by quarantineReceipt. Once this map is non-empty, the whole payload is
     * frozen as well.
     */
    private final Map<String, CompoundNBT> quarantinedOperationReceipts = new LinkedHashMap<>();
    /**
     * Facilities no longer active whose world cleanup has not been confirmed. Their footprints
     * still count as reservations in the position lookups.
     */
    private final Map<UUID, FacilityIndexEntry> pendingCleanup = new LinkedHashMap<>();
    /**
     * Non-null means frozen. It holds the tag that saving writes back verbatim, and all the maps
     * above are then empty.
     */
    private CompoundNBT quarantinedFutureData;

    public MiningFacilityWorldData() {
        super(DATA_NAME);
    }

    /**
     * Takes a name and discards it, so the instance is always registered under DATA_NAME.
     */
    public MiningFacilityWorldData(String ignored) {
        this();
    }

    public synchronized boolean isQuarantined() {
        return quarantinedFutureData != null;
    }
    /**
     * Rebuilds all state from a saved root in a fixed order: facilities, loot, receipts,
     * quarantined receipts, then the cleanup queue. A fault in any section except loot quarantines
     * the whole root. A bad loot row is only dropped, and the data is flagged for re-saving. A
     * root without SchemaVersion reads as version 0, so such a root may omit the Facilities,
     * OperationReceipts and CleanupQueue keys entirely. A version-1 root must carry all three.
     */
    @Override public void func_76184_a(CompoundNBT root) {
        // Clears first so that loading again into the same instance replaces state instead of
        // merging it.
        clearLoadedState();
        quarantinedFutureData = null;
        boolean explicitSchema = root.func_74764_b("SchemaVersion");
        // 99 matches any numeric tag type
        boolean numericSchema = !explicitSchema || root.func_150297_b("SchemaVersion", 99);
        int version = numericSchema ? root.func_74762_e("SchemaVersion") : -1;
        // Example: SchemaVersion stored as a string fails the numeric check and gives -1, while a
        // stored 2 exceeds SCHEMA_VERSION. Both routes keep the root untouched as quarantined
        // data.
        if (!numericSchema || version < 0 || version > SCHEMA_VERSION) {
            quarantineLoadedPayload(root);
            return;
        }
        // Set when loot rows are dropped or a loot section is unusable, so the cleaned form is
        // saved back.
        boolean normalized = false;
        ListNBT facilityTags = compoundList(root, "Facilities");
        if (facilityTags == null) {
            // A missing or non-compound Facilities list is tolerated only for a pre-1 root that
            // lacks the key altogether.
            if (version >= SCHEMA_VERSION || root.func_74764_b("Facilities")) {
                quarantineLoadedPayload(root);
                return;
            }
        } else for (int i = 0; i < facilityTags.size(); i++) {
        try {
            FacilityIndexEntry entry = FacilityIndexEntry.fromNbt(facilityTags.func_150305_b(i));
            // A repeated id or owner/resource pair would make the indexes ambiguous, so the root
            // is retired rather than one row being chosen.
            if (facilities.containsKey(entry.facilityId) || uniqueness.containsKey(entry.uniqueKey())) {
                quarantineLoadedPayload(root);
                return;
            }
            facilities.put(entry.facilityId, entry);
            uniqueness.put(entry.uniqueKey(), entry.facilityId);
        } catch (RuntimeException ex) {
            quarantineLoadedPayload(root);
            return;
        }
        }
        ListNBT lootTags = compoundList(root, "LootOutbox");
        if (lootTags == null) {
            // A LootOutbox key of the wrong tag kind is discarded rather than quarantining the
            // root, because loot rows are rebuilt on the next save.
            normalized |= root.func_74764_b("LootOutbox");
        } else for (int i = 0; i < lootTags.size(); i++) {
        try {
            CompoundNBT tag = lootTags.func_150305_b(i);
            // Rows without a player UUID are skipped, and so is a second row for the same player;
            // the first row for a player wins.
            if (!tag.func_186855_b("Player") || lootOutbox.containsKey(tag.func_186857_a("Player"))) {
                normalized = true;
                continue;
            }
            ListNBT items = compoundList(tag, "Items");
            if (items == null || items.isEmpty()) {
                normalized = true;
                continue;
            }
            List<ItemStack> validatedStacks = new ArrayList<>();
            boolean valid = true;
            for (int itemIndex = 0; itemIndex < items.size(); itemIndex++) {
                ItemStack stack = ItemStack.func_199557_a(items.func_150305_b(itemIndex));
                // One empty or over-stacked item rejects the whole row. Example: in a row of three
                // stacks, if the second has a count above its maximum stack size, all three are
                // dropped.
                if (stack.func_190926_b() || stack.func_190916_E() > stack.func_77976_d()) {
                    valid = false;
                    break;
                }
                validatedStacks.add(stack);
            }
            if (!valid) {
                normalized = true;
                continue;
            }
            lootOutbox.put(tag.func_186857_a("Player"), validatedStacks);
        } catch (RuntimeException ex) {
            normalized = true;
        }
        }
        // Each stored key must already be in normalized form. Example: a key "  a" normalizes to
        // "a", differs from the key, and quarantines the root. A 161-character key throws inside
        // normalizeReceiptKey, and the catch below quarantines the root too.
        if (root.func_150297_b("OperationReceipts", TAG_COMPOUND)) {
            CompoundNBT receipts = root.func_74775_l("OperationReceipts");
            for (String key : receipts.func_150296_c()) {
                try {
                    String normalizedKey = normalizeReceiptKey(key);
                    if (normalizedKey.isEmpty() || !normalizedKey.equals(key)
                            || !receipts.func_150297_b(key, TAG_COMPOUND)) {
                        quarantineLoadedPayload(root);
                        return;
                    }
                    // Copied so the stored receipt does not share structure with the caller's root
                    // tag.
                    CompoundNBT receipt = receipts.func_74775_l(key).func_74737_b();
                    if (!MiningFacilityReceiptValidator.isValid(normalizedKey, receipt)) {
                        quarantineLoadedPayload(root);
                        return;
                    }
                    operationReceipts.put(normalizedKey, receipt);
                    // Indexed only after the validator accepts the receipt, so both indexes point
                    // only at stored receipts.
                    indexReceipt(normalizedKey, receipt);
                } catch (RuntimeException ex) {
                    quarantineLoadedPayload(root);
                    return;
                }
            }
        } else if (version >= SCHEMA_VERSION || root.func_74764_b("OperationReceipts")) {
            quarantineLoadedPayload(root);
            return;
        }
        // Saves always write this compound, empty in normal operation. A non-empty one means a
        // receipt was quarantined before the save.
        if (root.func_150297_b("QuarantinedOperationReceipts", TAG_COMPOUND)) {
            CompoundNBT quarantined = root.func_74775_l("QuarantinedOperationReceipts");
            if (!quarantined.func_150296_c().isEmpty()) {
                // Any quarantined receipt keeps the whole payload retired.
                quarantineLoadedPayload(root);
                return;
            }
        } else if (root.func_74764_b("QuarantinedOperationReceipts")) {
            quarantineLoadedPayload(root);
            return;
        }
        // As with Facilities, a version-1 root must carry the CleanupQueue list.
        ListNBT cleanupTags = compoundList(root, "CleanupQueue");
        if (cleanupTags == null) {
            if (version >= SCHEMA_VERSION || root.func_74764_b("CleanupQueue")) {
                quarantineLoadedPayload(root);
                return;
            }
        } else for (int i = 0; i < cleanupTags.size(); i++) {
            try {
                FacilityIndexEntry entry = FacilityIndexEntry.fromNbt(cleanupTags.func_150305_b(i));
                // An id may not appear twice in the queue, nor also be an active facility.
                if (pendingCleanup.containsKey(entry.facilityId) || facilities.containsKey(entry.facilityId)) {
                    quarantineLoadedPayload(root);
                    return;
                }
                pendingCleanup.put(entry.facilityId, entry);
            } catch (RuntimeException ex) {
                quarantineLoadedPayload(root);
                return;
            }
        }
        // Dropped loot rows are written back out on the next save.
        if (normalized) func_76185_a();
    }

    /**
     * While frozen, this ignores the supplied root and returns a copy of the preserved tag, so the
     * retired payload is written back byte-for-byte. Otherwise it writes every section, including
     * empty ones, which is what lets a version-1 load find each required key.
     */
    @Override
    public CompoundNBT func_189551_b(CompoundNBT root) {
        if (quarantinedFutureData != null) return quarantinedFutureData.func_74737_b();
        root.func_74768_a("SchemaVersion", SCHEMA_VERSION);
        ListNBT facilityTags = new ListNBT();
        for (FacilityIndexEntry entry : facilities.values()) facilityTags.add(entry.toNbt());
        root.func_218657_a("Facilities", facilityTags);
        ListNBT lootTags = new ListNBT();
        for (Map.Entry<UUID, List<ItemStack>> entry : lootOutbox.entrySet()) {
            CompoundNBT tag = new CompoundNBT();
            tag.func_186854_a("Player", entry.getKey());
            ListNBT items = new ListNBT();
            // Empty stacks are skipped. A queue made only of empty stacks therefore saves an empty
            // Items list, and the next load drops that row.
            for (ItemStack stack : entry.getValue()) if (!stack.func_190926_b()) items.add(stack.func_77955_b(new CompoundNBT()));
            tag.func_218657_a("Items", items);
            lootTags.add(tag);
        }
        root.func_218657_a("LootOutbox", lootTags);
        CompoundNBT receipts = new CompoundNBT();
        for (Map.Entry<String, CompoundNBT> entry : operationReceipts.entrySet()) {
            receipts.func_218657_a(entry.getKey(), entry.getValue().func_74737_b());
        }
        root.func_218657_a("OperationReceipts", receipts);
        CompoundNBT quarantined = new CompoundNBT();
        for (Map.Entry<String, CompoundNBT> entry : quarantinedOperationReceipts.entrySet()) {
            quarantined.func_218657_a(entry.getKey(), entry.getValue().func_74737_b());
        }
        root.func_218657_a("QuarantinedOperationReceipts", quarantined);
        ListNBT cleanupTags = new ListNBT();
        for (FacilityIndexEntry entry : pendingCleanup.values()) cleanupTags.add(entry.toNbt());
        root.func_218657_a("CleanupQueue", cleanupTags);
        return root;
    }

    public synchronized boolean canRegister(VillageMissionTypes.VillageId village, MiningFacilityResource resource) {
        // Delegates using the village's name(); a null village is passed on as a null owner.
        return canRegister(village == null ? null : village.name(), resource);
    }

    public synchronized boolean canRegister(String ownerId, MiningFacilityResource resource) {
        // Checks only the owner/resource slot. Footprint overlap and pending cleanup entries are
        // not considered here.
        if (quarantinedFutureData != null || !MiningFacilityOwnership.isValid(ownerId) || resource == null) return false;
        return !uniqueness.containsKey(uniqueKey(ownerId, resource.getSerializedName()));
    }

    public synchronized boolean register(FacilityIndexEntry entry) {
        if (quarantinedFutureData != null || entry == null || facilities.containsKey(entry.facilityId)
                || uniqueness.containsKey(entry.uniqueKey())) return false;
        // Stores a copy, so later changes to the caller's entry cannot bypass the uniqueness
        // index.
        facilities.put(entry.facilityId, entry.copy());
        uniqueness.put(entry.uniqueKey(), entry.facilityId);
        func_76185_a();
        return true;
    }

    public synchronized boolean updateSnapshot(UUID facilityId, byte[] stateImage, UUID receiverId) {
        if (quarantinedFutureData != null) return false;
        FacilityIndexEntry entry = facilities.get(facilityId);
        if (entry == null) return false;
        // A null image is treated as empty, so clearing an image and supplying a zero-length array
        // have the same effect.
        byte[] replacement = stateImage == null ? new byte[0] : stateImage;
        if (Arrays.equals(entry.stateImage, replacement)
                && (receiverId == null ? entry.receiverId == null : receiverId.equals(entry.receiverId))) return false;
        entry.stateImage = replacement.clone();
        entry.receiverId = receiverId;
        func_76185_a();
        return true;
    }

    /** Moves an indexed facility to a new owner once its state image confirms the new identity. */
    public synchronized boolean reassignOwner(UUID facilityId, String expectedOwnerId, String newOwnerId, byte[] stateImage) {
        // Rejects an empty image or one over 65536 bytes, the same cap that fromNbt enforces on
        // load.
        if (quarantinedFutureData != null || facilityId == null
                || !MiningFacilityOwnership.isValid(expectedOwnerId)
                || !MiningFacilityOwnership.isValid(newOwnerId) || stateImage == null
                || stateImage.length == 0 || stateImage.length > 65536) return false;
        FacilityIndexEntry current = facilities.get(facilityId);
        // The expected owner guards against moving a facility whose ownership changed since the
        // caller read it.
        if (current == null || !current.ownerId.equals(expectedOwnerId)) return false;
        String newUniqueKey = uniqueKey(newOwnerId, current.resourceId);
        UUID occupant = uniqueness.get(newUniqueKey);
        // The target slot may be free or already held by this same facility, which covers
        // reassigning to the current owner.
        if (occupant != null && !facilityId.equals(occupant)) return false;
        try {
            MiningFacilityDomainState state = MiningFacilityStateCodec.decode(stateImage);
            // The decoded image must name this facility, the new owner and the stored resource.
            // Otherwise the index and the image would disagree, and the next load would quarantine
            // the data.
            if (!facilityId.equals(state.getFacilityId()) || !newOwnerId.equals(state.getOwnerVillageId())
                    || !current.resourceId.equals(state.getResource().getSerializedName())) return false;
        } catch (IOException | RuntimeException ex) {
            return false;
        }
        // ownerId is final, so a new entry replaces the old one, keeping position, facing and
        // receiver.
        FacilityIndexEntry replacement = new FacilityIndexEntry(current.facilityId, current.resourceId,
                newOwnerId, current.rootPos, current.facing, current.receiverId, stateImage);
        // The old key is removed before the new one is added, so reassigning to the same owner
        // leaves a valid key in place.
        uniqueness.remove(current.uniqueKey());
        facilities.put(facilityId, replacement);
        uniqueness.put(replacement.uniqueKey(), facilityId);
        func_76185_a();
        return true;
    }

    public synchronized FacilityIndexEntry remove(UUID facilityId) {
        if (quarantinedFutureData != null) return null;
        // Removal does not put the entry on the cleanup queue and does not drop receipts indexed
        // under this facility.
        FacilityIndexEntry entry = facilities.remove(facilityId);
        if (entry == null) return null;
        uniqueness.remove(entry.uniqueKey());
        func_76185_a();
        return entry.copy();
    }

    public synchronized FacilityIndexEntry get(UUID facilityId) {
        // During quarantine the maps are empty, so lookups like this return null instead of
        // failing.
        FacilityIndexEntry entry = facilities.get(facilityId);
        return entry == null ? null : entry.copy();
    }

    public synchronized FacilityIndexEntry get(VillageMissionTypes.VillageId village, MiningFacilityResource resource) {
        return get(village == null ? null : village.name(), resource);
    }

    public synchronized FacilityIndexEntry get(String ownerId, MiningFacilityResource resource) {
        if (!MiningFacilityOwnership.isValid(ownerId) || resource == null) return null;
        // Resolves through the uniqueness index and then copies the entry via get(UUID).
        UUID id = uniqueness.get(uniqueKey(ownerId, resource.getSerializedName()));
        return id == null ? null : get(id);
    }

    /**
     * True when any active or pending facility's footprint covers the position.
     */
    public synchronized boolean hasReservationAt(BlockPos pos) {
        if (pos == null) return false;
        for (FacilityIndexEntry entry : facilities.values()) {
            if (containsReservation(entry, pos)) return true;
        }
        for (FacilityIndexEntry entry : pendingCleanup.values()) {
            if (containsReservation(entry, pos)) return true;
        }
        return false;
    }

    public synchronized FacilityIndexEntry findExactActiveRoot(BlockPos pos) {
        if (pos == null) return null;
        FacilityIndexEntry match = null;
        for (FacilityIndexEntry entry : facilities.values()) {
            if (!entry.rootPos.equals(pos)) continue;
            // A second active entry rooted at the same position makes the answer ambiguous, so
            // null is returned.
            if (match != null) return null;
            match = entry;
        }
        return match == null ? null : match.copy();
    }

    /**
     * Checks in order: a unique active root at the position wins outright. Otherwise a pending
     * cleanup footprint covering the position blocks any answer. Otherwise exactly one active
     * footprint must cover it. Example: two active footprints overlapping the position, neither
     * rooted there, give null.
     */
    public synchronized FacilityIndexEntry findUniqueActiveAt(BlockPos pos) {
        if (pos == null) return null;
        FacilityIndexEntry exactRoot = null;
        for (FacilityIndexEntry entry : facilities.values()) {
            if (!entry.rootPos.equals(pos)) continue;
            if (exactRoot != null) return null;
            exactRoot = entry;
        }
        if (exactRoot != null) return exactRoot.copy();
        for (FacilityIndexEntry entry : pendingCleanup.values()) {
            if (containsReservation(entry, pos)) return null;
        }
        FacilityIndexEntry match = null;
        for (FacilityIndexEntry entry : facilities.values()) {
            if (!containsReservation(entry, pos)) continue;
            if (match != null) return null;
            match = entry;
        }
        return match == null ? null : match.copy();
    }

    /**
     * Returns the first match in priority order: active root, pending root, active footprint,
     * pending footprint. Unlike findUniqueActiveAt, it does not detect ambiguity.
     */
    public synchronized FacilityIndexEntry findAt(BlockPos pos) {
        if (pos == null) return null;
        for (FacilityIndexEntry entry : facilities.values()) {
            if (entry.rootPos.equals(pos)) return entry.copy();
        }
        for (FacilityIndexEntry entry : pendingCleanup.values()) {
            if (entry.rootPos.equals(pos)) return entry.copy();
        }
        for (FacilityIndexEntry entry : facilities.values()) {
            if (MiningFacilityFootprint.contains(entry.resourceId, entry.rootPos, entry.facing, pos)) return entry.copy();
        }
        for (FacilityIndexEntry entry : pendingCleanup.values()) {
            if (MiningFacilityFootprint.contains(entry.resourceId, entry.rootPos, entry.facing, pos))
                return entry.copy();
        }
        return null;
    }

    private static boolean containsReservation(FacilityIndexEntry entry, BlockPos pos) {
        return entry != null && pos != null && MiningFacilityFootprint.contains(entry.resourceId, entry.rootPos,
                entry.facing, pos);
    }

    /** Finds an active or pending facility other than the excluded one whose footprint covers the position. */
    public synchronized FacilityIndexEntry findOtherAt(UUID excludedFacilityId, BlockPos pos) {
        // Active entries are searched before pending ones, and the first hit in map order is
        // returned.
        if (excludedFacilityId == null || pos == null) return null;
        for (FacilityIndexEntry entry : facilities.values()) {
            if (!excludedFacilityId.equals(entry.facilityId)
                    && MiningFacilityFootprint.contains(entry.resourceId, entry.rootPos, entry.facing, pos))
                return entry.copy();
        }
        for (FacilityIndexEntry entry : pendingCleanup.values()) {
            if (!excludedFacilityId.equals(entry.facilityId)
                    && MiningFacilityFootprint.contains(entry.resourceId, entry.rootPos, entry.facing, pos))
                return entry.copy();
        }
        return null;
    }

    /**
     * Covers active facilities only; pending cleanup entries come from cleanupEntries.
     */
    public synchronized Collection<FacilityIndexEntry> entries() {
        List<FacilityIndexEntry> result = new ArrayList<>(facilities.size());
        for (FacilityIndexEntry entry : facilities.values()) result.add(entry.copy());
        return Collections.unmodifiableList(result);
    }

    /** Records a facility whose world cleanup is still pending. */
    public synchronized void queueCleanup(FacilityIndexEntry entry) {
        if (quarantinedFutureData != null || entry == null) return;
        // An earlier pending entry with the same id is replaced by this copy.
        pendingCleanup.put(entry.facilityId, entry.copy());
        func_76185_a();
    }

    public synchronized Collection<FacilityIndexEntry> cleanupEntries() {
        List<FacilityIndexEntry> result = new ArrayList<>(pendingCleanup.size());
        for (FacilityIndexEntry entry : pendingCleanup.values()) result.add(entry.copy());
        return Collections.unmodifiableList(result);
    }

    public synchronized void completeCleanup(UUID facilityId) {
        if (quarantinedFutureData != null || facilityId == null) return;
        // Marks for saving only when an entry was actually removed.
        if (pendingCleanup.remove(facilityId) != null) func_76185_a();
    }

    public synchronized void enqueueLoot(UUID playerId, ItemStack stack) {
        if (quarantinedFutureData != null || playerId == null || stack == null || stack.func_190926_b()) return;
        List<ItemStack> queue = lootOutbox.get(playerId);
        if (queue == null) {
            queue = new ArrayList<>();
            lootOutbox.put(playerId, queue);
        }
        // Each call appends a separate copy; stacks of the same item are not merged.
        queue.add(stack.func_77946_l());
        func_76185_a();
    }

    public synchronized List<ItemStack> queuedLoot(UUID playerId) {
        List<ItemStack> queue = lootOutbox.get(playerId);
        // An unknown player, or any player during quarantine, yields an immutable empty list.
        // Otherwise the caller gets a list of copies it may change freely.
        if (queue == null) return Collections.emptyList();
        List<ItemStack> copies = new ArrayList<>(queue.size());
        for (ItemStack stack : queue) copies.add(stack.func_77946_l());
        return copies;
    }

    /**
     * Replaces the whole queue. Null, empty or all-empty input removes the player's entry. The
     * data is marked for saving even when nothing changed.
     */
    public synchronized void replaceQueuedLoot(UUID playerId, Collection<ItemStack> remaining) {
        if (quarantinedFutureData != null || playerId == null) return;
        lootOutbox.remove(playerId);
        if (remaining != null && !remaining.isEmpty()) {
            List<ItemStack> copies = new ArrayList<>();
            for (ItemStack stack : remaining) {
                if (stack != null && !stack.func_190926_b()) copies.add(stack.func_77946_l());
            }
            if (!copies.isEmpty()) lootOutbox.put(playerId, copies);
        }
        func_76185_a();
    }

    /** Returns a copy of the operation receipt stored under the key. */
    public synchronized CompoundNBT receipt(String key) {
        // Keys are trimmed before lookup, so " k" and "k" find the same receipt. A key over 160
        // characters throws here.
        CompoundNBT receipt = operationReceipts.get(normalizeReceiptKey(key));
        return receipt == null ? null : receipt.func_74737_b();
    }

    public synchronized void putReceipt(String key, CompoundNBT receipt) {
        if (quarantinedFutureData != null) return;
        String normalized = normalizeReceiptKey(key);
        // Key and payload problems throw even though the quarantine check above returns quietly.
        if (normalized.isEmpty() || receipt == null) throw new IllegalArgumentException(
                "Mining facility operation receipt requires a key and payload.");
        // Writing to a key that was already quarantined retires the whole current payload instead
        // of storing the receipt.
        if (quarantinedOperationReceipts.containsKey(normalized)) {
            quarantineCurrentPayload();
            return;
        }
        MiningFacilityReceiptValidator.requireValid(normalized, receipt);
        CompoundNBT copy = receipt.func_74737_b();
        CompoundNBT oldReceipt = operationReceipts.put(normalized, copy);
        // The old receipt is unindexed before the new one is indexed, so a receipt whose Facility
        // or Recipient changed moves to the new index sets.
        if (oldReceipt != null) unindexReceipt(normalized, oldReceipt);
        indexReceipt(normalized, copy);
        func_76185_a();
    }

    /** Moves one receipt, unvalidated, into the quarantine set and retires the whole payload. */
    public synchronized void quarantineReceipt(String key) {
        if (quarantinedFutureData != null) return;
        String normalized = normalizeReceiptKey(key);
        CompoundNBT receipt = operationReceipts.remove(normalized);
        if (receipt != null) unindexReceipt(normalized, receipt);
        // A missing receipt still records its key with an empty tag, so quarantinedReceiptCount
        // counts it.
        quarantinedOperationReceipts.put(normalized,
                receipt == null ? new CompoundNBT() : receipt.func_74737_b());
        // The serialized state includes the quarantined receipt, so any later load sees a
        // non-empty QuarantinedOperationReceipts and retires the payload again.
        quarantineCurrentPayload();
    }

    public synchronized int quarantinedReceiptCount() {
        // After freezing, the maps are cleared, so the count is read from the preserved tag. A tag
        // frozen without that compound falls back to the now-empty map and gives 0.
        return quarantinedFutureData != null
                && quarantinedFutureData.func_150297_b("QuarantinedOperationReceipts", TAG_COMPOUND)
                ? quarantinedFutureData.func_74775_l("QuarantinedOperationReceipts").func_150296_c().size()
                : quarantinedOperationReceipts.size();
    }

    /**
     * Returns copies of the receipts indexed under one recipient whose keys
     * start with the given prefix.
     */
    public synchronized Map<String, CompoundNBT> receiptsForRecipient(UUID playerId, String keyPrefix) {
        if (playerId == null) return Collections.emptyMap();
        // A null prefix matches every key. The indexed key set limits the scan to this recipient,
        // and results follow the set's insertion order.
        String safePrefix = keyPrefix == null ? "" : keyPrefix;
        LinkedHashMap<String, CompoundNBT> matches = new LinkedHashMap<>();
        Set<String> indexedKeys = receiptKeysByRecipient.get(playerId);
        if (indexedKeys == null) return Collections.emptyMap();
        for (String key : indexedKeys) {
            if (!key.startsWith(safePrefix)) continue;
            CompoundNBT receipt = operationReceipts.get(key);
            if (receipt != null) matches.put(key, receipt.func_74737_b());
        }
        return Collections.unmodifiableMap(matches);
    }

    public synchronized Map<String, CompoundNBT> receiptsForFacility(UUID facilityId, String keyPrefix) {
        if (facilityId == null) return Collections.emptyMap();
        // Same lookup as receiptsForRecipient, through the facility index instead.
        String safePrefix = keyPrefix == null ? "" : keyPrefix;
        LinkedHashMap<String, CompoundNBT> matches = new LinkedHashMap<>();
        Set<String> indexedKeys = receiptKeysByFacility.get(facilityId);
        if (indexedKeys == null) return Collections.emptyMap();
        for (String key : indexedKeys) {
            if (!key.startsWith(safePrefix)) continue;
            CompoundNBT receipt = operationReceipts.get(key);
            if (receipt != null) matches.put(key, receipt.func_74737_b());
        }
        return Collections.unmodifiableMap(matches);
    }

    /**
     * Adds the key under both UUID fields. Either field may be absent, in which case that index is
     * skipped.
     */
    private void indexReceipt(String key, CompoundNBT receipt) {
        indexReceiptKey(receiptKeysByFacility, receipt, "Facility", key);
        indexReceiptKey(receiptKeysByRecipient, receipt, "Recipient", key);
    }

    private void unindexReceipt(String key, CompoundNBT receipt) {
        unindexReceiptKey(receiptKeysByFacility, receipt, "Facility", key);
        unindexReceiptKey(receiptKeysByRecipient, receipt, "Recipient", key);
    }

    private static void indexReceiptKey(Map<UUID, Set<String>> index, CompoundNBT receipt,
            String uuidField, String key) {
        if (receipt == null || !receipt.func_186855_b(uuidField)) return;
        UUID id = receipt.func_186857_a(uuidField);
        Set<String> keys = index.get(id);
        if (keys == null) {
            // A LinkedHashSet keeps receipts in the order they were indexed and ignores a key
            // added twice.
            keys = new LinkedHashSet<>();
            index.put(id, keys);
        }
        keys.add(key);
    }

    private static void unindexReceiptKey(Map<UUID, Set<String>> index, CompoundNBT receipt,
            String uuidField, String key) {
        if (receipt == null || !receipt.func_186855_b(uuidField)) return;
        UUID id = receipt.func_186857_a(uuidField);
        Set<String> keys = index.get(id);
        if (keys == null) return;
        keys.remove(key);
        // Empty sets are removed, so an index entry exists only while at least one receipt refers
        // to it.
        if (keys.isEmpty()) index.remove(id);
    }

    /**
     * Trims surrounding whitespace and enforces the 160-character cap. Example: "  abc " becomes
     * "abc", and a 161-character key throws IllegalArgumentException.
     */
    private static String normalizeReceiptKey(String key) {
        String normalized = key == null ? "" : key.trim();
        if (normalized.length() > 160) {
            throw new IllegalArgumentException(
                    "Mining facility receipt key exceeds 160 characters.");
        }
        return normalized;
    }

    /**
     * Leaves quarantinedFutureData alone; callers set or clear it themselves.
     */
    private void clearLoadedState() {
        facilities.clear();
        uniqueness.clear();
        lootOutbox.clear();
        operationReceipts.clear();
        receiptKeysByFacility.clear();
        receiptKeysByRecipient.clear();
        quarantinedOperationReceipts.clear();
        pendingCleanup.clear();
    }

    private void quarantineLoadedPayload(CompoundNBT root) {
        // Copied before any state changes, so later edits to the caller's root cannot alter what
        // is written back.
        CompoundNBT preserved = root == null ? new CompoundNBT() : root.func_74737_b();
        clearLoadedState();
        quarantinedFutureData = preserved;
    }

    private void quarantineCurrentPayload() {
        // Must serialize while quarantinedFutureData is still null, because once it is set the
        // save method returns the preserved tag instead. Marking for saving then persists the
        // frozen form.
        CompoundNBT preserved = func_189551_b(new CompoundNBT());
        clearLoadedState();
        quarantinedFutureData = preserved;
        func_76185_a();
    }

    /**
     * Returns the list only when it is empty or holds compounds. Example: a list of strings, or a
     * non-list value under the key, gives null, which the caller treats as a missing section.
     */
    private static ListNBT compoundList(CompoundNBT root, String key) {
        if (!root.func_150297_b(key, TAG_LIST)) return null;
        ListNBT list = (ListNBT) root.func_74781_a(key);
        return list == null || list.isEmpty() || list.func_230528_d__() == TAG_COMPOUND ? list : null;
    }

    /**
     * Example: owner "A" with resource "r" gives "A:r", the key used by the uniqueness index.
     */
    private static String uniqueKey(String owner, String resourceId) {
        return owner + ":" + resourceId;
    }

    /**
     * Always loads from the overworld's storage, whichever dimension is passed in. It throws if
     * the world has no server or the overworld is unavailable.
     */
    public static MiningFacilityWorldData get(ServerWorld world) {
        if (world == null || world.func_73046_m() == null) throw new IllegalArgumentException(
                "Mining facility data requires a server world.");
        MinecraftServer server = world.func_73046_m();
        ServerWorld overworld = server.func_71218_a(World.field_234918_g_);
        if (overworld == null) throw new IllegalStateException("Mining facility data requires the overworld.");
        return overworld.func_217481_x().func_215752_a(MiningFacilityWorldData::new, DATA_NAME);
    }

    /**
     * Identity fields are final. receiverId and stateImage are changed in place only by
     * updateSnapshot on stored entries, since everything handed out is a copy.
     */
    public static final class FacilityIndexEntry {
        public final UUID facilityId;
        public final String resourceId;
        public final String ownerId;
        /**
         * Derived from ownerId by MiningFacilityOwnership.village in the constructor, never set
         * independently.
         */
        public final VillageMissionTypes.VillageId ownerVillage;
        public final BlockPos rootPos;
        public final Direction facing;
        public UUID receiverId;
        public byte[] stateImage;

        public FacilityIndexEntry(UUID facilityId, MiningFacilityResource resource,
                VillageMissionTypes.VillageId ownerVillage, BlockPos rootPos, Direction facing) {
            this(facilityId, resource, ownerVillage == null ? null : ownerVillage.name(), rootPos, facing);
        }

        public FacilityIndexEntry(UUID facilityId, MiningFacilityResource resource, String ownerId,
                BlockPos rootPos, Direction facing) {
            // A null resource becomes an empty id, which the private constructor then rejects. New
            // entries start with no receiver and an empty image.
            this(facilityId, resource == null ? "" : resource.getSerializedName(), ownerId, rootPos, facing,
                    null, new byte[0]);
        }

        private FacilityIndexEntry(UUID facilityId, String resourceId, String ownerId, BlockPos rootPos, Direction facing,
                UUID receiverId, byte[] stateImage) {
            // Every path into an entry ends here, so an entry always has an id, a resource, a
            // valid owner, a root position and a facing on a horizontal axis.
            if (facilityId == null || resourceId == null || resourceId.isEmpty()
                    || !MiningFacilityOwnership.isValid(ownerId) || rootPos == null
                    || facing == null || !facing.func_176740_k().func_176722_c())
                throw new IllegalArgumentException("Mining facility index entry is incomplete.");
            this.facilityId = facilityId;
            this.resourceId = resourceId;
            this.ownerId = ownerId;
            this.ownerVillage = MiningFacilityOwnership.village(ownerId);
            // The root position is normalized before storing, and the image array is cloned so the
            // entry never shares the caller's bytes.
            this.rootPos = rootPos.func_185334_h();
            this.facing = facing;
            this.receiverId = receiverId;
            this.stateImage = stateImage == null ? new byte[0] : stateImage.clone();
        }

        private String uniqueKey() {
            return MiningFacilityWorldData.uniqueKey(ownerId, resourceId);
        }

        private FacilityIndexEntry copy() {
            // Goes through the validating constructor, which clones stateImage, so copies never
            // share the byte array.
            return new FacilityIndexEntry(facilityId, resourceId, ownerId, rootPos, facing, receiverId, stateImage);
        }

        private CompoundNBT toNbt() {
            CompoundNBT tag = new CompoundNBT();
            tag.func_186854_a("FacilityId", facilityId);
            tag.func_74778_a("Resource", resourceId);
            tag.func_74778_a("OwnerVillage", ownerId);
            tag.func_74772_a("RootPos", rootPos.func_218275_a());
            tag.func_74778_a("Facing", facing.func_176742_j());
            // ReceiverId is written only when set. fromNbt treats an absent ReceiverId as null and
            // rejects one present with the wrong type.
            if (receiverId != null) tag.func_186854_a("ReceiverId", receiverId);
            tag.func_74773_a("StateImage", stateImage);
            return tag;
        }

        /**
         * Rejects rows with missing or mistyped fields, an unknown resource name, or an image over
         * 65536 bytes. The owner is canonicalized before it is compared. A non-empty image must
         * decode and name the same facility, resource and owner. An empty image skips decoding,
         * which is how entries saved before any snapshot still load.
         */
        private static FacilityIndexEntry fromNbt(CompoundNBT tag) {
            if (!tag.func_186855_b("FacilityId") || !tag.func_150297_b("Resource", TAG_STRING)
                    || !tag.func_150297_b("OwnerVillage", TAG_STRING) || !tag.func_150297_b("RootPos", TAG_LONG)
                    || !tag.func_150297_b("Facing", TAG_STRING) || !tag.func_150297_b("StateImage", TAG_BYTE_ARRAY)
                    || (tag.func_74764_b("ReceiverId") && !tag.func_186855_b("ReceiverId")))
                throw new IllegalStateException("Mining facility index entry has missing or mistyped fields.");
            MiningFacilityResource resource =
                    MiningFacilityResource.fromSerializedName(tag.func_74779_i("Resource"));
            String ownerId = MiningFacilityOwnership.canonicalizeStateIdentity(
                    tag.func_74779_i("OwnerVillage"));
            Direction facing = Direction.func_176739_a(tag.func_74779_i("Facing"));
            UUID receiverId = tag.func_186855_b("ReceiverId") ? tag.func_186857_a("ReceiverId") : null;
            byte[] stateImage = tag.func_74770_j("StateImage");
            if (stateImage.length > 65536) {
                throw new IllegalStateException("Mining facility index state image is oversized.");
            }
            FacilityIndexEntry entry = new FacilityIndexEntry(tag.func_186857_a("FacilityId"),
                    resource.getSerializedName(), ownerId, BlockPos.func_218283_e(tag.func_74763_f("RootPos")),
                    facing, receiverId, stateImage);
            if (stateImage.length != 0) {
                try {
                    MiningFacilityDomainState state = MiningFacilityStateCodec.decode(stateImage);
                    if (!entry.facilityId.equals(state.getFacilityId())
                            || state.getResource() != resource
                            || !entry.ownerId.equals(state.getOwnerVillageId())) {
                        throw new IllegalStateException(
                                "Mining facility index state image does not match its identity.");
                    }
                } catch (IOException exception) {
                    // Decode failures are rethrown as runtime exceptions, so the load loop's
                    // single catch quarantines the payload.
                    throw new IllegalStateException("Mining facility index state image is corrupt.", exception);
                }
            }
            return entry;
        }
    }
}
