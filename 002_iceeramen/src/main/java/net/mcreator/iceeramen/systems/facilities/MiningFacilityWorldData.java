/*
 * Keeps the saved mining-facility state for a server: active facility rows, a cleanup queue, a
 * per-player loot outbox, and operation receipts with several lookup indexes plus a journal
 * sequence number. Loading checks the payload strictly, and any structural inconsistency moves the
 * whole raw payload into quarantine. A quarantined payload is saved back unchanged, and every
 * mutator of saved data refuses to act while it exists. Mutators mark the data dirty and stored
 * entries are private copies, so getters hand out fresh copies. The static get resolves one shared
 * instance from overworld storage and replays the receipt journal into it on each call.
 */
package net.mcreator.iceeramen.systems.facilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.facilitydefense.FacilityDefenseRuntimeState;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionTypes;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.Direction;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.ChunkPos;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraft.world.storage.WorldSavedData;

/**
 * Invariant kept throughout: while quarantinedFutureData is non-null, every in-memory map and set
 * is empty, because both quarantine paths call clearLoadedState before storing the preserved
 * payload.
 */
public final class MiningFacilityWorldData extends WorldSavedData {
    /**
     * Passed to the superclass as the saved-data name and also used as the storage lookup key in
     * the static get, so both must stay the same string.
     */
    public static final String DATA_NAME = "iceeramen_mining_facilities";
    /** Current facility-data schema. */
    public static final int SCHEMA_VERSION = 2;

    /**
     * Standard NBT tag type ids, used with the typed key check so that a key holding the wrong tag
     * type counts as absent or malformed.
     */
    private static final int TAG_BYTE_ARRAY = 7;
    private static final int TAG_STRING = 8;
    private static final int TAG_LIST = 9;
    private static final int TAG_COMPOUND = 10;
    private static final int TAG_LONG = 4;

    /**
     * Active facilities by id. It is insertion-ordered, so save writes rows in the order they were
     * loaded or registered.
     */
    private final Map<UUID, FacilityIndexEntry> facilities = new LinkedHashMap<>();
    /**
     * Maps the owner:resource key to a facility id, allowing at most one active facility per owner
     * and resource. Load, register, reassignOwner and remove each update it together with
     * facilities.
     */
    private final Map<String, UUID> uniqueness = new HashMap<>();
    /**
     * Per-player item stacks waiting to be handed out. Load drops a row that would be empty, and
     * replaceQueuedLoot removes a row instead of storing an empty one.
     */
    private final Map<UUID, List<ItemStack>> lootOutbox = new LinkedHashMap<>();
    /**
     * Active operation receipts under their normalized key. Values are copies owned by this
     * object, and every put or remove is paired with indexReceipt or unindexReceipt so the five
     * index maps below stay in step.
     */
    private final Map<String, CompoundNBT> operationReceipts = new LinkedHashMap<>();
    /**
     * Receipt keys grouped by the receipt's Facility UUID field; receipts without that field are
     * not listed here.
     */
    private final Map<UUID, Set<String>> receiptKeysByFacility = new HashMap<>();
    private final Map<UUID, Set<String>> receiptKeysByRecipient = new HashMap<>();
    /**
     * Receipt keys grouped first by Facility UUID, then by the receipt's ReceiptKind string.
     */
    private final Map<UUID, Map<String, Set<String>>> receiptKeysByFacilityKind = new HashMap<>();
    private final Map<UUID, Map<String, Set<String>>> receiptKeysByRecipientKind = new HashMap<>();
    /**
     * Receipt keys grouped by Facility UUID, then by a selector built from kind, boolean field
     * name and value (see statusSelector).
     */
    private final Map<UUID, Map<String, Set<String>>> receiptKeysByFacilityStatus = new HashMap<>();
    /**
     * Filled only by quarantineReceipt right before the whole payload is quarantined, so on disk
     * it only ever appears inside a quarantined payload; load quarantines again if it finds it
     * non-empty.
     */
    private final Map<String, CompoundNBT> quarantinedOperationReceipts = new LinkedHashMap<>();
    /**
     * Facilities queued for cleanup, keyed by id. Load rejects an id that is also active;
     * queueCleanup itself does not check facilities.
     */
    private final Map<UUID, FacilityIndexEntry> pendingCleanup = new LinkedHashMap<>();
    /**
     * Chunk key to the ids of active facilities whose footprint touches that chunk; a facility
     * that spans several chunks is listed under each.
     */
    private final Map<Long, LinkedHashSet<UUID>> activeFacilitiesByChunk = new HashMap<>();
    /**
     * Same chunk index for queued cleanup rows. markCleanupAppliedLocally removes a row from it
     * even though the row stays in pendingCleanup.
     */
    private final Map<Long, LinkedHashSet<UUID>> cleanupFacilitiesByChunk = new HashMap<>();
    /**
     * These four sets are never saved. They track what this instance did since load, and
     * clearLoadedState resets them.
     */
    private final Set<UUID> cleanupQueuedLocally = new HashSet<>();
    private final Set<UUID> cleanupAppliedLocally = new HashSet<>();
    private final Set<UUID> cleanupReconciliationIds = new LinkedHashSet<>();
    private final Set<UUID> cleanupMutatedLocally = new HashSet<>();
    /**
     * Highest receipt journal sequence applied. It is saved from schema 2 on and advances only one
     * step at a time in applyReceiptJournalAfterImage.
     */
    private long receiptJournalSequence;
    /**
     * Non-null marks the instance as quarantined; save then returns a copy of this payload in
     * place of the live state.
     */
    private CompoundNBT quarantinedFutureData;

    public MiningFacilityWorldData() {
        super(DATA_NAME);
    }

    public MiningFacilityWorldData(String name) {
        this();
    }

    /**
     * True after load rejected the payload or after a runtime quarantine; the state stays
     * quarantined until a later load replaces it.
     */
    public synchronized boolean isQuarantined() {
        return quarantinedFutureData != null;
    }

    @Override
    public void func_76184_a(CompoundNBT root) {
        // Clearing first lets a reused instance load a fresh payload without keeping facilities or
        // receipts from an earlier one.
        clearLoadedState();
        quarantinedFutureData = null;
        // A missing SchemaVersion reads as 0 and is handled as the legacy schema, in which missing
        // Facilities, OperationReceipts and CleanupQueue keys are tolerated. Type 99 in the typed
        // check matches any numeric tag.
        boolean schemaPresent = root.func_74764_b("SchemaVersion");
        boolean schemaIsNumber = !schemaPresent || root.func_150297_b("SchemaVersion", 99);
        int schema = schemaIsNumber ? root.func_74762_e("SchemaVersion") : -1;
        // A non-numeric, negative or too-large schema quarantines. For example SchemaVersion 3
        // exceeds SCHEMA_VERSION 2 and the payload is kept as-is and not parsed.
        if (!schemaIsNumber || schema < 0 || schema > SCHEMA_VERSION) {
            quarantineLoadedPayload(root);
            return;
        }
        // Schema 2 requires the sequence to be a long tag, not just any number, and to be
        // non-negative.
        if (schema >= 2) {
            if (!root.func_150297_b("ReceiptJournalSequence", TAG_LONG)
                    || root.func_74763_f("ReceiptJournalSequence") < 0L) {
                quarantineLoadedPayload(root);
                return;
            }
            receiptJournalSequence = root.func_74763_f("ReceiptJournalSequence");
        }

        // Set when something loaded differs from its canonical saved form or a bad loot row was
        // dropped; the dirty mark at the end then makes the next save rewrite the payload in
        // canonical form.
        boolean sanitized = false;

        // compoundList gives null both for a missing key and for a list of a non-compound type. A
        // missing list passes only under schema 0, and a present but malformed key always
        // quarantines.
        ListNBT facilityList = compoundList(root, "Facilities");
        if (facilityList == null) {
            if (schema >= 1 || root.func_74764_b("Facilities")) {
                quarantineLoadedPayload(root);
                return;
            }
        } else {
        for (int i = 0; i < facilityList.size(); i++) {
            try {
                CompoundNBT row = facilityList.func_150305_b(i);
                // fromNbt throws on missing or mistyped fields, on an invalid identity or on a
                // state image that does not match its row; the catch below turns any such throw
                // into quarantine of the whole payload.
                FacilityIndexEntry entry = FacilityIndexEntry.fromNbt(row);
                // False when ownership was canonicalized differently or the state image was
                // re-encoded, so the row will be rewritten on the next save.
                sanitized |= !entry.matchesCanonicalPersistence(row);
                // A repeated facility id or a second row for the same owner and resource
                // quarantines everything, so no row is silently dropped.
                if (!facilities.containsKey(entry.facilityId) && !uniqueness.containsKey(entry.uniqueKey())) {
                    facilities.put(entry.facilityId, entry);
                    uniqueness.put(entry.uniqueKey(), entry.facilityId);
                    indexChunks(activeFacilitiesByChunk, entry);
                } else {
                    quarantineLoadedPayload(root);
                    return;
                }
            } catch (RuntimeException ex) {
                quarantineLoadedPayload(root);
                return;
            }
        }
        }

        // The outbox is parsed leniently: unlike facility and receipt data, a bad row is dropped
        // and only marks the data as sanitized.
        ListNBT outboxList = compoundList(root, "LootOutbox");
        if (outboxList == null) {
            sanitized |= root.func_74764_b("LootOutbox");
        } else {
        for (int i = 0; i < outboxList.size(); i++) {
            try {
                CompoundNBT row = outboxList.func_150305_b(i);
                // A row without a UUID player or for a player already loaded is dropped, so the
                // first row for each player wins.
                if (!row.func_186855_b("Player") || lootOutbox.containsKey(row.func_186857_a("Player"))) {
                    sanitized = true;
                    continue;
                }
                ListNBT items = compoundList(row, "Items");
                // An absent, mistyped or empty Items list drops the row; load never stores an
                // empty outbox entry.
                if (items == null || items.isEmpty()) {
                    sanitized = true;
                    continue;
                }
                List<ItemStack> stacks = new ArrayList<>();
                boolean validRow = true;
                for (int j = 0; j < items.size(); j++) {
                    ItemStack stack = ItemStack.func_199557_a(items.func_150305_b(j));
                    // One empty stack, or one whose count exceeds its max stack size (65 of an
                    // item that stacks to 64, say), discards the whole row rather than only that
                    // stack.
                    if (!stack.func_190926_b() && stack.func_190916_E() <= stack.func_77976_d()) {
                        stacks.add(stack);
                    } else {
                        validRow = false;
                        break;
                    }
                }
                if (validRow) {
                    lootOutbox.put(row.func_186857_a("Player"), stacks);
                } else {
                    sanitized = true;
                }
            } catch (RuntimeException ex) {
                sanitized = true;
            }
        }
        }

        // Receipt keys must already be in normalized form. " a" trims to "a", which differs from
        // the stored key, so it quarantines, and a key over 160 characters throws inside
        // normalizeReceiptKey and is caught below.
        if (root.func_150297_b("OperationReceipts", TAG_COMPOUND)) {
            CompoundNBT receipts = root.func_74775_l("OperationReceipts");
            for (String key : receipts.func_150296_c()) {
                try {
                    String normalized = normalizeReceiptKey(key);
                    if (normalized.isEmpty() || !normalized.equals(key)
                            || !receipts.func_150297_b(key, TAG_COMPOUND)) {
                        quarantineLoadedPayload(root);
                        return;
                    }
                    // The receipt is copied out of the root tag, so the stored receipt does not
                    // share a tag with the payload being read.
                    CompoundNBT receipt = receipts.func_74775_l(key).func_74737_b();
                    if (MiningFacilityReceiptValidator.isValid(normalized, receipt)) {
                        operationReceipts.put(normalized, receipt);
                        indexReceipt(normalized, receipt);
                    } else {
                        quarantineLoadedPayload(root);
                        return;
                    }
                } catch (RuntimeException ex) {
                    quarantineLoadedPayload(root);
                    return;
                }
            }
        } else if (schema >= 1 || root.func_74764_b("OperationReceipts")) {
            quarantineLoadedPayload(root);
            return;
        }

        // Only an empty quarantined-receipt compound is accepted, since receipts reach that set
        // only on the way into quarantine and such a payload is not meant to load as live state.
        if (root.func_150297_b("QuarantinedOperationReceipts", TAG_COMPOUND)) {
            CompoundNBT receipts = root.func_74775_l("QuarantinedOperationReceipts");
            if (!receipts.func_150296_c().isEmpty()) {
                quarantineLoadedPayload(root);
                return;
            }
        } else if (root.func_74764_b("QuarantinedOperationReceipts")) {
            quarantineLoadedPayload(root);
            return;
        }

        // Cleanup rows are checked like facility rows, and an id that is also active or repeated
        // in the queue quarantines the payload.
        ListNBT cleanupList = compoundList(root, "CleanupQueue");
        if (cleanupList == null) {
            if (schema >= 1 || root.func_74764_b("CleanupQueue")) {
                quarantineLoadedPayload(root);
                return;
            }
        } else {
        for (int i = 0; i < cleanupList.size(); i++) {
            try {
                CompoundNBT row = cleanupList.func_150305_b(i);
                FacilityIndexEntry entry = FacilityIndexEntry.fromNbt(row);
                sanitized |= !entry.matchesCanonicalPersistence(row);
                if (!pendingCleanup.containsKey(entry.facilityId)
                        && !facilities.containsKey(entry.facilityId)) {
                    pendingCleanup.put(entry.facilityId, entry);
                    // Every loaded cleanup row starts in the reconciliation set and the chunk
                    // index, while the locally queued, applied and mutated flags stay empty after
                    // a load.
                    cleanupReconciliationIds.add(entry.facilityId);
                    indexChunks(cleanupFacilitiesByChunk, entry);
                } else {
                    quarantineLoadedPayload(root);
                    return;
                }
            } catch (RuntimeException ex) {
                quarantineLoadedPayload(root);
                return;
            }
        }
        }

        // Marks the data dirty only after every section passed, so a payload with only canonical
        // differences is rewritten without being quarantined.
        if (sanitized) {
            func_76185_a();
        }
    }

    @Override
    public CompoundNBT func_189551_b(CompoundNBT root) {
        // The root passed in is ignored while quarantined; a copy of the preserved payload is
        // written, so the rejected data survives saves unchanged.
        if (quarantinedFutureData != null) {
            return quarantinedFutureData.func_74737_b();
        }
        // Always writes the current schema and the sequence, so a payload loaded as schema 0 or 1
        // is saved back as schema 2.
        root.func_74768_a("SchemaVersion", SCHEMA_VERSION);
        root.func_74772_a("ReceiptJournalSequence", receiptJournalSequence);
        ListNBT facilityList = new ListNBT();
        for (FacilityIndexEntry entry : facilities.values()) {
            facilityList.add(entry.toNbt());
        }
        root.func_218657_a("Facilities", facilityList);

        ListNBT outboxList = new ListNBT();
        for (Map.Entry<UUID, List<ItemStack>> entry : lootOutbox.entrySet()) {
            CompoundNBT row = new CompoundNBT();
            row.func_186854_a("Player", entry.getKey());
            ListNBT items = new ListNBT();
            for (ItemStack stack : entry.getValue()) {
                // Empty stacks are skipped, although enqueueLoot and replaceQueuedLoot already
                // refuse to store them.
                if (!stack.func_190926_b()) {
                    items.add(stack.func_77955_b(new CompoundNBT()));
                }
            }
            row.func_218657_a("Items", items);
            outboxList.add(row);
        }
        root.func_218657_a("LootOutbox", outboxList);
        // Every receipt is copied into the new compound so the saved tags do not share instances
        // with the live map.
        CompoundNBT receipts = new CompoundNBT();
        for (Map.Entry<String, CompoundNBT> entry : operationReceipts.entrySet()) {
            receipts.func_218657_a(entry.getKey(), entry.getValue().func_74737_b());
        }
        root.func_218657_a("OperationReceipts", receipts);
        CompoundNBT quarantinedReceipts = new CompoundNBT();
        for (Map.Entry<String, CompoundNBT> entry : quarantinedOperationReceipts.entrySet()) {
            quarantinedReceipts.func_218657_a(entry.getKey(), entry.getValue().func_74737_b());
        }
        root.func_218657_a("QuarantinedOperationReceipts", quarantinedReceipts);
        ListNBT cleanupList = new ListNBT();
        for (FacilityIndexEntry entry : pendingCleanup.values()) {
            cleanupList.add(entry.toNbt());
        }
        root.func_218657_a("CleanupQueue", cleanupList);
        return root;
    }

    public synchronized boolean canRegister(VillageMissionTypes.VillageId ownerVillage, MiningFacilityResource resource) {
        // A null village becomes a null owner id, which canonicalizeStateIdentity and isValid then
        // judge together with the resource.
        return canRegister(ownerVillage == null ? null : ownerVillage.name(), resource);
    }

    public synchronized boolean canRegister(String ownerId, MiningFacilityResource resource) {
        if (quarantinedFutureData != null || resource == null) {
            return false;
        }
        // The owner goes through the same canonicalization the entry constructor applies, so the
        // lookup key matches the form stored in uniqueness.
        String canonicalOwner = MiningFacilityOwnership.canonicalizeStateIdentity(resource, ownerId);
        if (!MiningFacilityOwnership.isValid(canonicalOwner)) {
            return false;
        }
        return !uniqueness.containsKey(uniqueKey(canonicalOwner, resource.getSerializedName()));
    }

    public synchronized boolean register(FacilityIndexEntry entry) {
        // Fails, without marking dirty, on a duplicate id or when the owner and resource pair is
        // already taken.
        if (quarantinedFutureData != null || entry == null || facilities.containsKey(entry.facilityId)
                || uniqueness.containsKey(entry.uniqueKey())) {
            return false;
        }
        // A copy is stored, so later changes the caller makes to the public receiverId or
        // stateImage fields of its own object do not reach the index.
        facilities.put(entry.facilityId, entry.copy());
        uniqueness.put(entry.uniqueKey(), entry.facilityId);
        indexChunks(activeFacilitiesByChunk, entry);
        func_76185_a();
        return true;
    }

    public synchronized boolean updateSnapshot(UUID facilityId, byte[] stateImage, UUID receiverId) {
        if (quarantinedFutureData != null) {
            return false;
        }
        // This is the stored entry, not a copy, and its mutable fields are changed in place below.
        FacilityIndexEntry entry = facilities.get(facilityId);
        if (entry == null) {
            return false;
        }
        // A null image counts as empty and clears the stored snapshot.
        byte[] replacement = stateImage == null ? new byte[0] : stateImage;
        // For NPC-managed resources a non-empty image must decode to this facility id and the
        // STORMSTEEL resource, and it is stored in re-encoded canonical form; other images are
        // stored without being decoded.
        if (MiningFacilityOwnership.isNpcManaged(MiningFacilityResource.fromSerializedName(entry.resourceId))
                && replacement.length != 0) {
            try {
                MiningFacilityDomainState decoded = MiningFacilityStateCodec.decode(replacement);
                if (!entry.facilityId.equals(decoded.getFacilityId())
                        || decoded.getResource() != MiningFacilityResource.STORMSTEEL) {
                    return false;
                }
                replacement = MiningFacilityStateCodec.encode(decoded);
            } catch (IOException | RuntimeException ex) {
                return false;
            }
        }
        // Returns false without marking dirty when neither image nor receiver changed, so repeated
        // identical snapshots cause no saves.
        if (java.util.Arrays.equals(entry.stateImage, replacement)
                && (receiverId == null ? entry.receiverId == null : receiverId.equals(entry.receiverId))) {
            return false;
        }
        // Cloned so a later change to the caller's array cannot alter the stored image.
        entry.stateImage = replacement.clone();
        entry.receiverId = receiverId;
        func_76185_a();
        return true;
    }

    /** Replaces the owner in the row key and raw state after verifying the supplied state image. */
    public synchronized boolean reassignOwner(
            UUID facilityId, String expectedOwnerId, String newOwnerId, byte[] stateImage) {
        // Requires both owner ids to be valid as given and a non-empty image of at most 65536
        // bytes; nothing here canonicalizes the ids, so they must already be in stored form.
        if (quarantinedFutureData != null || facilityId == null || !MiningFacilityOwnership.isValid(expectedOwnerId)
                || !MiningFacilityOwnership.isValid(newOwnerId) || stateImage == null || stateImage.length == 0
                || stateImage.length > 65536) {
            return false;
        }
        FacilityIndexEntry current = facilities.get(facilityId);
        // Compared with the stored canonical owner, which acts as a check that the row has not
        // changed since the caller read it.
        if (current == null || !current.ownerId.equals(expectedOwnerId)) {
            return false;
        }
        // NPC-managed facilities cannot be reassigned to another owner.
        if (MiningFacilityOwnership.isNpcManaged(
                MiningFacilityResource.fromSerializedName(current.resourceId))) {
            return false;
        }
        String targetKey = uniqueKey(newOwnerId, current.resourceId);
        UUID conflict = uniqueness.get(targetKey);
        // The target pair may already belong to this same facility, which lets a call whose new
        // owner equals the expected owner pass and replace the image.
        if (conflict != null && !facilityId.equals(conflict)) {
            return false;
        }
        try {
            // The image must name this facility, the new owner and the stored resource before
            // anything changes, so on any mismatch or decode error the row stays untouched.
            MiningFacilityDomainState decoded = MiningFacilityStateCodec.decode(stateImage);
            if (!facilityId.equals(decoded.getFacilityId())
                    || !newOwnerId.equals(decoded.getOwnerVillageId())
                    || !current.resourceId.equals(decoded.getResource().getSerializedName())) {
                return false;
            }
        } catch (IOException | RuntimeException ex) {
            return false;
        }
        // Root, facing and resource are unchanged, so the chunk index needs no update; the new
        // entry re-runs owner validation in its constructor.
        FacilityIndexEntry replacement = new FacilityIndexEntry(current.facilityId, current.resourceId, newOwnerId,
                current.rootPos, current.facing, current.receiverId, stateImage);
        // The old key is removed before the new one is added. When both keys are equal the put
        // restores the mapping, so the order keeps uniqueness consistent either way.
        uniqueness.remove(current.uniqueKey());
        facilities.put(facilityId, replacement);
        uniqueness.put(replacement.uniqueKey(), facilityId);
        func_76185_a();
        return true;
    }

    public synchronized FacilityIndexEntry remove(UUID facilityId) {
        if (quarantinedFutureData != null) {
            return null;
        }
        // Only the active row is removed; a cleanup row for the same id is left alone.
        FacilityIndexEntry removed = facilities.remove(facilityId);
        if (removed == null) {
            return null;
        }
        uniqueness.remove(removed.uniqueKey());
        removeChunkIndex(activeFacilitiesByChunk, removed);
        func_76185_a();
        // Returns a copy of the removed row, null when the id was unknown or the data is
        // quarantined.
        return removed.copy();
    }

    public synchronized FacilityIndexEntry get(UUID facilityId) {
        FacilityIndexEntry entry = facilities.get(facilityId);
        // Also answers while quarantined, where the map is empty and the result is null.
        return entry == null ? null : entry.copy();
    }

    /** Confirms persisted identity without returning the mutable entry itself. */
    public synchronized boolean matchesActiveIdentity(
            UUID facilityId, BlockPos rootPos, Direction facing, String resourceId, String ownerId) {
        // The arguments are compared with stored canonical values without being canonicalized, so
        // a caller must pass the exact stored owner and resource strings; a null root makes the
        // equals check fail.
        FacilityIndexEntry entry = facilities.get(facilityId);
        return entry != null
                && entry.rootPos.equals(rootPos)
                && entry.facing == facing
                && entry.resourceId.equals(resourceId)
                && entry.ownerId.equals(ownerId);
    }

    /** Confirms the facility's root, resource, and owner without requiring a direction. */
    public synchronized boolean matchesActiveRootIdentity(
            UUID facilityId, BlockPos rootPos, String resourceId, String ownerId) {
        // Unlike matchesActiveIdentity, facing is not compared, so a rotated facility with the
        // same root still matches.
        FacilityIndexEntry entry = facilities.get(facilityId);
        return entry != null
                && entry.rootPos.equals(rootPos)
                && entry.resourceId.equals(resourceId)
                && entry.ownerId.equals(ownerId);
    }

    /**
     * Whether the active persisted row still binds this facility, root, and owner, is not queued for cleanup,
     * and is not the NPC-owned stormsteel facility.
     */
    public synchronized boolean isCurrentDefenseBinding(UUID facilityId, BlockPos rootPos, String ownerId) {
        // A facility queued for cleanup is never a current binding, even while its active row
        // still exists.
        if (quarantinedFutureData != null || facilityId == null || rootPos == null || ownerId == null
                || pendingCleanup.containsKey(facilityId)) {
            return false;
        }
        FacilityIndexEntry entry = facilities.get(facilityId);
        if (entry == null || !entry.rootPos.equals(rootPos) || !entry.ownerId.equals(ownerId)) {
            return false;
        }
        // Only the pairing of the STORMSTEEL resource with the rain NPC owner is excluded;
        // stormsteel under any other owner still binds.
        return !MiningFacilityResource.STORMSTEEL.getSerializedName().equals(entry.resourceId)
                || !MiningFacilityOwnership.RAIN_NPC_OWNER_ID.equals(entry.ownerId);
    }

    /**
     * Confirms that the persisted state image still describes the given defense attempt.  The index row and state
     * image must agree before the attempt's liveness is checked.
     */
    public synchronized boolean isCurrentPersistedDefenseAttempt(
            UUID facilityId,
            BlockPos rootPos,
            String ownerId,
            long defenseGeneration,
            long attemptStartedAt,
            String attackingVillageId,
            long now,
            long maximumStandDownGrace,
            @Nullable UUID requiredParticipant) {
        // Negative numbers, a null attacker or a stale binding all fail before the state image is
        // decoded.
        if (defenseGeneration < 0L || attemptStartedAt < 0L || now < 0L || maximumStandDownGrace < 0L
                || attackingVillageId == null || !isCurrentDefenseBinding(facilityId, rootPos, ownerId)) {
            return false;
        }
        FacilityIndexEntry entry = facilities.get(facilityId);
        // An empty image carries no defense state and an image over 65536 bytes is refused unread;
        // both count as no current attempt.
        if (entry == null || entry.stateImage.length == 0
                || entry.stateImage.length > 65536) {
            return false;
        }
        try {
            MiningFacilityDomainState state = MiningFacilityStateCodec.decode(entry.stateImage);
            // The decoded state must agree with the index row on id, owner and resource before its
            // defense runtime is trusted.
            if (!facilityId.equals(state.getFacilityId()) || !ownerId.equals(state.getOwnerVillageId())
                    || !entry.resourceId.equals(state.getResource().getSerializedName())) {
                return false;
            }
            FacilityDefenseRuntimeState runtime = state.getDefenseRuntimeState();
            // The runtime must describe this generation, start time and attacker, and a now
            // earlier than the start is rejected.
            if (!runtime.matchesAttempt(defenseGeneration, attemptStartedAt, attackingVillageId) || now < attemptStartedAt) {
                return false;
            }
            long standDownUntil = runtime.getStandDownUntilGameTick();
            // Three cases follow: a retained engagement, an attempt with no stand-down
            // (standDownUntil 0), and an attempt in a stand-down window.
            if (runtime.isRetainedEngagementActive()) {
                // A retained engagement stays current only without a stand-down while the
                // facility is operational and its raid phase is IDLE.
                if (standDownUntil != 0L || !state.isOperational()
                        || state.getRaidState().getPhase() != MiningFacilityRaidPhase.IDLE) {
                    return false;
                }
            } else if (standDownUntil == 0L) {
                MiningFacilityRaidPhase phase = state.getRaidState().getPhase();
                if (!state.isOperational()
                        || (phase != MiningFacilityRaidPhase.CAPTURING && phase != MiningFacilityRaidPhase.VULNERABLE)) {
                    return false;
                }
            } else {
                // The addition saturates at Long.MAX_VALUE instead of overflowing. With now 100
                // and grace 40, latest is 140 and a stand-down end of 120 passes, while 100
                // (already reached) or 150 (beyond the grace) fail.
                long latest = now > Long.MAX_VALUE - maximumStandDownGrace ? Long.MAX_VALUE : now + maximumStandDownGrace;
                if (now >= standDownUntil || standDownUntil > latest) {
                    return false;
                }
            }
            // With no required participant any matching attempt counts; otherwise that player must
            // be recorded on the runtime.
            return requiredParticipant == null || runtime.hasParticipant(requiredParticipant);
        } catch (IOException | RuntimeException ex) {
            return false;
        }
    }

    public synchronized FacilityIndexEntry get(VillageMissionTypes.VillageId village, MiningFacilityResource resource) {
        return get(village == null ? null : village.name(), resource);
    }

    /**
     * Goes through the same canonicalization as canRegister and returns a copy through get(UUID),
     * or null for a null resource, invalid owner or unknown pair.
     */
    public synchronized FacilityIndexEntry get(String ownerId, MiningFacilityResource resource) {
        if (resource == null) {
            return null;
        }
        String canonicalOwner = MiningFacilityOwnership.canonicalizeStateIdentity(resource, ownerId);
        if (!MiningFacilityOwnership.isValid(canonicalOwner)) {
            return null;
        }
        UUID id = uniqueness.get(uniqueKey(canonicalOwner, resource.getSerializedName()));
        return id == null ? null : get(id);
    }

    /** Reports whether any active or queued-cleanup footprint covers the position. */
    public synchronized boolean hasReservationAt(BlockPos pos) {
        // Looking up only the chunk of pos is enough, because indexChunks files each facility
        // under every chunk its footprint occupies.
        if (pos == null) {
            return false;
        }
        // Active rows are checked before queued cleanup rows, and both count as reservations.
        for (UUID facilityId : candidates(activeFacilitiesByChunk, pos)) {
            FacilityIndexEntry entry = facilities.get(facilityId);
            if (containsReservation(entry, pos)) {
                return true;
            }
        }
        // Cleanup rows already applied locally are no longer in this chunk index, so they do not
        // reserve positions here.
        for (UUID facilityId : candidates(cleanupFacilitiesByChunk, pos)) {
            FacilityIndexEntry entry = pendingCleanup.get(facilityId);
            if (containsReservation(entry, pos)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the single active facility whose root is exactly this position, or null if there is none or
     * more than one.
     */
    public synchronized FacilityIndexEntry findExactActiveRoot(BlockPos pos) {
        // Only roots are compared; a footprint that merely covers pos does not count.
        if (pos == null) {
            return null;
        }
        FacilityIndexEntry match = null;
        for (UUID facilityId : candidates(activeFacilitiesByChunk, pos)) {
            FacilityIndexEntry entry = facilities.get(facilityId);
            if (entry == null || !entry.rootPos.equals(pos)) {
                continue;
            }
            // A second active root at the same position makes the answer ambiguous and returns
            // null rather than picking one.
            if (match != null) {
                return null;
            }
            match = entry;
        }
        return match == null ? null : match.copy();
    }

    /** Returns the sole active facility covering a position, or null if there is none or it is ambiguous. */
    public synchronized FacilityIndexEntry findUniqueActiveAt(BlockPos pos) {
        // Three passes in order: an exact active root wins, a covering cleanup reservation then
        // makes the answer null, and finally exactly one covering active footprint is needed. Two
        // active footprints over pos, neither rooted there, give null.
        if (pos == null) {
            return null;
        }
        FacilityIndexEntry exactRoot = null;
        for (UUID facilityId : candidates(activeFacilitiesByChunk, pos)) {
            FacilityIndexEntry entry = facilities.get(facilityId);
            if (entry == null || !entry.rootPos.equals(pos)) {
                continue;
            }
            if (exactRoot != null) {
                return null;
            }
            exactRoot = entry;
        }
        if (exactRoot != null) {
            return exactRoot.copy();
        }
        // A queued cleanup reservation covering this position makes the result ambiguous.
        for (UUID facilityId : candidates(cleanupFacilitiesByChunk, pos)) {
            FacilityIndexEntry entry = pendingCleanup.get(facilityId);
            if (containsReservation(entry, pos)) {
                return null;
            }
        }
        FacilityIndexEntry match = null;
        for (UUID facilityId : candidates(activeFacilitiesByChunk, pos)) {
            FacilityIndexEntry entry = facilities.get(facilityId);
            if (!containsReservation(entry, pos)) {
                continue;
            }
            if (match != null) {
                return null;
            }
            match = entry;
        }
        return match == null ? null : match.copy();
    }

    /**
     * First match by priority: active root, cleanup root, active footprint, cleanup footprint.
     * Unlike findUniqueActiveAt it returns the first hit without checking for ambiguity.
     */
    public synchronized FacilityIndexEntry findAt(BlockPos pos) {
        if (pos == null) {
            return null;
        }
        for (UUID facilityId : candidates(activeFacilitiesByChunk, pos)) {
            FacilityIndexEntry entry = facilities.get(facilityId);
            if (entry == null || !entry.rootPos.equals(pos)) {
                continue;
            }
            return entry.copy();
        }
        for (UUID facilityId : candidates(cleanupFacilitiesByChunk, pos)) {
            FacilityIndexEntry entry = pendingCleanup.get(facilityId);
            if (entry == null || !entry.rootPos.equals(pos)) {
                continue;
            }
            return entry.copy();
        }
        for (UUID facilityId : candidates(activeFacilitiesByChunk, pos)) {
            FacilityIndexEntry entry = facilities.get(facilityId);
            if (entry == null
                    || !MiningFacilityFootprint.contains(entry.resourceId, entry.rootPos, entry.facing, pos)) {
                continue;
            }
            return entry.copy();
        }
        for (UUID facilityId : candidates(cleanupFacilitiesByChunk, pos)) {
            FacilityIndexEntry entry = pendingCleanup.get(facilityId);
            if (entry == null
                    || !MiningFacilityFootprint.contains(entry.resourceId, entry.rootPos, entry.facing,
                            pos)) {
                continue;
            }
            return entry.copy();
        }
        return null;
    }

    /**
     * Footprint containment is delegated to MiningFacilityFootprint using the row's resource, root
     * and facing.
     */
    private static boolean containsReservation(FacilityIndexEntry entry, BlockPos pos) {
        return entry != null && pos != null
                && MiningFacilityFootprint.contains(entry.resourceId, entry.rootPos, entry.facing, pos);
    }

    private static Collection<UUID> candidates(Map<Long, LinkedHashSet<UUID>> index, BlockPos pos) {
        if (index == null || pos == null) {
            // The empty set returned here and the live index set below are only read by the
            // callers in this class, all inside synchronized methods.
            return Collections.emptySet();
        }
        Set<UUID> ids = index.get(chunkKey(pos));
        return ids == null ? Collections.emptySet() : ids;
    }

    /**
     * Adds the id under each chunk its footprint occupies, creating chunk sets as needed; adding
     * an id twice has no effect.
     */
    private static void indexChunks(Map<Long, LinkedHashSet<UUID>> index, FacilityIndexEntry entry) {
        if (index == null || entry == null) {
            return;
        }
        for (Long chunkKey : occupiedChunkKeys(entry)) {
            LinkedHashSet<UUID> ids = index.get(chunkKey);
            if (ids == null) {
                ids = new LinkedHashSet<>();
                index.put(chunkKey, ids);
            }
            ids.add(entry.facilityId);
        }
    }

    /**
     * Must be given an entry with the same resource, root and facing that were indexed, since it
     * recomputes the same chunk keys; emptied chunk sets are removed.
     */
    private static void removeChunkIndex(Map<Long, LinkedHashSet<UUID>> index, FacilityIndexEntry entry) {
        if (index == null || entry == null) {
            return;
        }
        for (Long chunkKey : occupiedChunkKeys(entry)) {
            LinkedHashSet<UUID> ids = index.get(chunkKey);
            if (ids == null) {
                continue;
            }
            ids.remove(entry.facilityId);
            if (ids.isEmpty()) {
                index.remove(chunkKey);
            }
        }
    }

    /**
     * Several footprint blocks in one chunk give one key, because the key set removes duplicates.
     */
    private static Set<Long> occupiedChunkKeys(FacilityIndexEntry entry) {
        MiningFacilityResource resource = MiningFacilityResource.fromSerializedName(entry.resourceId);
        Set<Long> keys = new LinkedHashSet<>();
        for (BlockPos pos : MiningFacilityFootprint.occupied(resource, entry.rootPos, entry.facing)) {
            keys.add(chunkKey(pos));
        }
        return keys;
    }

    /**
     * Shifting block x and z right by 4 gives chunk coordinates; the arithmetic shift rounds
     * negatives down, so x = -1 falls in chunk -1 and x = 17 in chunk 1.
     */
    private static long chunkKey(BlockPos pos) {
        return ChunkPos.func_77272_a(pos.func_177958_n() >> 4, pos.func_177952_p() >> 4);
    }

    /**
     * Skips the excluded facility, then returns the first other active footprint covering pos, or
     * else the first cleanup footprint; null arguments give null.
     */
    public synchronized FacilityIndexEntry findOtherAt(UUID excludedFacilityId, BlockPos pos) {
        if (excludedFacilityId == null || pos == null) {
            return null;
        }
        for (UUID facilityId : candidates(activeFacilitiesByChunk, pos)) {
            FacilityIndexEntry entry = facilities.get(facilityId);
            if (entry == null || excludedFacilityId.equals(entry.facilityId)
                    || !MiningFacilityFootprint.contains(entry.resourceId, entry.rootPos, entry.facing, pos)) {
                continue;
            }
            return entry.copy();
        }
        for (UUID facilityId : candidates(cleanupFacilitiesByChunk, pos)) {
            FacilityIndexEntry entry = pendingCleanup.get(facilityId);
            if (entry == null || excludedFacilityId.equals(entry.facilityId)
                    || !MiningFacilityFootprint.contains(entry.resourceId, entry.rootPos, entry.facing, pos)) {
                continue;
            }
            return entry.copy();
        }
        return null;
    }

    /**
     * Only active rows, as copies in an unmodifiable list; queued cleanup rows are left out.
     */
    public synchronized Collection<FacilityIndexEntry> entries() {
        List<FacilityIndexEntry> result = new ArrayList<>(facilities.size());
        for (FacilityIndexEntry entry : facilities.values()) {
            result.add(entry.copy());
        }
        return Collections.unmodifiableList(result);
    }

    /**
     * Queues or re-queues a row. A re-queue replaces the prior row and its chunk index, clears the
     * applied-locally flag and puts the row back into reconciliation; the active row, if any, is
     * not touched.
     */
    public synchronized void queueCleanup(FacilityIndexEntry entry) {
        if (quarantinedFutureData != null || entry == null) {
            return;
        }
        FacilityIndexEntry prior = pendingCleanup.put(entry.facilityId, entry.copy());
        if (prior != null) {
            removeChunkIndex(cleanupFacilitiesByChunk, prior);
        }
        indexChunks(cleanupFacilitiesByChunk, entry);
        cleanupQueuedLocally.add(entry.facilityId);
        cleanupAppliedLocally.remove(entry.facilityId);
        cleanupReconciliationIds.add(entry.facilityId);
        // The mutated-locally flag is cleared only for a new queue entry, so a re-queue keeps any
        // earlier local mutation mark.
        if (prior == null) {
            cleanupMutatedLocally.remove(entry.facilityId);
        }
        func_76185_a();
    }

    public synchronized void markCleanupMutatedLocally(UUID facilityId) {
        // Only queued rows can be marked, so a mark for an unqueued id is ignored.
        if (facilityId != null && pendingCleanup.containsKey(facilityId)) {
            cleanupMutatedLocally.add(facilityId);
        }
    }

    public synchronized boolean wasCleanupMutatedLocally(UUID facilityId) {
        return facilityId != null && cleanupMutatedLocally.contains(facilityId);
    }

    /** Drops a queued cleanup row's reservation and reconciliation entry while keeping it queued. */
    public synchronized void markCleanupAppliedLocally(UUID facilityId) {
        // Set.add returns false on a repeat, so the reconciliation entry and chunk index are
        // dropped once. The row stays queued and is saved, and after a reload it returns to
        // reconciliation because this flag is not persisted.
        if (facilityId != null && pendingCleanup.containsKey(facilityId) && cleanupAppliedLocally.add(facilityId)) {
            cleanupReconciliationIds.remove(facilityId);
            removeChunkIndex(cleanupFacilitiesByChunk, pendingCleanup.get(facilityId));
        }
    }

    public synchronized boolean isCleanupAppliedLocally(UUID facilityId) {
        return facilityId != null && cleanupAppliedLocally.contains(facilityId);
    }

    /** True when this instance queued the cleanup since it was loaded. */
    public synchronized boolean wasCleanupQueuedLocally(UUID facilityId) {
        return facilityId != null && cleanupQueuedLocally.contains(facilityId);
    }

    /** Every coordinate reservation, including queued cleanup rows not yet applied locally. */
    public synchronized Collection<FacilityIndexEntry> reservationEntries() {
        // Active rows plus cleanup rows not yet applied locally, which matches what the chunk
        // indexes still cover.
        List<FacilityIndexEntry> result = new ArrayList<>(facilities.size() + pendingCleanup.size());
        for (FacilityIndexEntry entry : facilities.values()) {
            result.add(entry.copy());
        }
        for (FacilityIndexEntry entry : pendingCleanup.values()) {
            if (!cleanupAppliedLocally.contains(entry.facilityId)) {
                result.add(entry.copy());
            }
        }
        return Collections.unmodifiableList(result);
    }

    public synchronized Collection<FacilityIndexEntry> cleanupEntries() {
        // Every queued row, including those already applied locally.
        List<FacilityIndexEntry> result = new ArrayList<>(pendingCleanup.size());
        for (FacilityIndexEntry entry : pendingCleanup.values()) {
            result.add(entry.copy());
        }
        return Collections.unmodifiableList(result);
    }

    /** Queued cleanup rows that have not been applied locally since they were queued or loaded. */
    public synchronized Collection<FacilityIndexEntry> cleanupEntriesForReconciliation() {
        // Iterates reconciliation ids in insertion order and copies the queued row for each.
        List<FacilityIndexEntry> result = new ArrayList<>(cleanupReconciliationIds.size());
        for (UUID facilityId : cleanupReconciliationIds) {
            FacilityIndexEntry entry = pendingCleanup.get(facilityId);
            if (entry != null) {
                result.add(entry.copy());
            }
        }
        return Collections.unmodifiableList(result);
    }

    public synchronized void completeCleanup(UUID facilityId) {
        if (quarantinedFutureData != null || facilityId == null) {
            return;
        }
        // Removing an unknown id does nothing and does not mark dirty; otherwise every local flag
        // for the id is cleared too.
        FacilityIndexEntry removed = pendingCleanup.remove(facilityId);
        if (removed == null) {
            return;
        }
        removeChunkIndex(cleanupFacilitiesByChunk, removed);
        cleanupQueuedLocally.remove(facilityId);
        cleanupAppliedLocally.remove(facilityId);
        cleanupReconciliationIds.remove(facilityId);
        cleanupMutatedLocally.remove(facilityId);
        func_76185_a();
    }

    public synchronized void enqueueLoot(UUID playerId, ItemStack stack) {
        // Empty stacks and null arguments are ignored so no empty row is created.
        if (quarantinedFutureData != null || playerId == null || stack == null || stack.func_190926_b()) {
            return;
        }
        List<ItemStack> queued = lootOutbox.get(playerId);
        if (queued == null) {
            queued = new ArrayList<>();
            lootOutbox.put(playerId, queued);
        }
        // Each call appends a copy; stacks are not merged, so two enqueues of 16 items leave two
        // separate stacks.
        queued.add(stack.func_77946_l());
        func_76185_a();
    }

    public synchronized List<ItemStack> queuedLoot(UUID playerId) {
        List<ItemStack> queued = lootOutbox.get(playerId);
        if (queued == null) {
            return Collections.emptyList();
        }
        // Returns a fresh mutable list of copies, empty for an unknown player, so changing it does
        // not change the outbox.
        List<ItemStack> result = new ArrayList<>(queued.size());
        for (ItemStack stack : queued) {
            result.add(stack.func_77946_l());
        }
        return result;
    }

    public synchronized void replaceQueuedLoot(UUID playerId, Collection<ItemStack> remaining) {
        if (quarantinedFutureData != null || playerId == null) {
            return;
        }
        // Replaces the whole list: null, empty or all-empty input removes the player's row. The
        // data is marked dirty in every non-quarantined case, even when nothing changed.
        lootOutbox.remove(playerId);
        if (remaining != null && !remaining.isEmpty()) {
            List<ItemStack> copies = new ArrayList<>();
            for (ItemStack stack : remaining) {
                if (stack != null && !stack.func_190926_b()) {
                    copies.add(stack.func_77946_l());
                }
            }
            if (!copies.isEmpty()) {
                lootOutbox.put(playerId, copies);
            }
        }
        func_76185_a();
    }

    public synchronized CompoundNBT receipt(String key) {
        // A key over 160 characters throws from normalizeReceiptKey; surrounding whitespace is
        // ignored.
        CompoundNBT receipt = operationReceipts.get(normalizeReceiptKey(key));
        return receipt == null ? null : receipt.func_74737_b();
    }

    public synchronized void putReceipt(String key, CompoundNBT receipt) {
        if (quarantinedFutureData != null) {
            return;
        }
        // Throws on an empty key or null receipt, and normalizeReceiptKey throws for keys over 160
        // characters.
        String normalized = normalizeReceiptKey(key);
        if (normalized.isEmpty() || receipt == null) {
            throw new IllegalArgumentException("Mining facility operation receipt requires a key and payload.");
        }
        // A key already in the quarantined set is not reused; quarantining the whole current
        // payload keeps the quarantined record from being shadowed by a new receipt.
        if (quarantinedOperationReceipts.containsKey(normalized)) {
            // A key that was already quarantined is never reused; the whole payload is
            // quarantined instead.
            quarantineCurrentPayload();
            return;
        }
        // The receipt goes through the validator before anything in the maps changes.
        MiningFacilityReceiptValidator.requireValid(normalized, receipt);
        CompoundNBT replacement = receipt.func_74737_b();
        CompoundNBT previous = operationReceipts.put(normalized, replacement);
        // The old receipt is unindexed with its own fields, because its Facility, Recipient, kind
        // or status values may differ from the replacement's.
        if (previous != null) {
            unindexReceipt(normalized, previous);
        }
        indexReceipt(normalized, replacement);
        func_76185_a();
    }

    public synchronized long receiptJournalSequence() {
        return receiptJournalSequence;
    }

    /**
     * Applies one receipt journal entry.  Entries at or below the current sequence only
     * report whether they match the stored receipt; only the next sequence is applied.
     */
    synchronized boolean applyReceiptJournalAfterImage(long sequence, String key,
            @Nullable CompoundNBT receipt) {
        // Sequences start at 1, so zero or less is refused. A key that is not already normalized
        // is refused too, since the journal must use stored keys exactly.
        if (quarantinedFutureData != null || sequence <= 0L) {
            return false;
        }
        String normalized = normalizeReceiptKey(key);
        if (normalized.isEmpty() || !normalized.equals(key)) {
            return false;
        }
        // Replay of an already-applied entry only checks that the stored receipt equals the
        // after-image, or that it is absent for a removal. With the sequence at 5, entries 3 to 5
        // are compared, 6 is applied and 7 returns false.
        if (sequence <= receiptJournalSequence) {
            CompoundNBT current = operationReceipts.get(normalized);
            return receipt == null ? current == null : receipt.equals(current);
        }
        // The MAX_VALUE guard stops the +1 from overflowing to a negative number that no sequence
        // could ever match.
        if (receiptJournalSequence != Long.MAX_VALUE && sequence == receiptJournalSequence + 1L) {
            // A null after-image means removal; removing an absent key still advances the
            // sequence.
            if (receipt == null) {
                CompoundNBT removed = operationReceipts.remove(normalized);
                if (removed != null) {
                    unindexReceipt(normalized, removed);
                }
            } else {
                MiningFacilityReceiptValidator.requireValid(normalized, receipt);
                CompoundNBT replacement = receipt.func_74737_b();
                CompoundNBT prior = operationReceipts.put(normalized, replacement);
                if (prior != null) {
                    unindexReceipt(normalized, prior);
                }
                indexReceipt(normalized, replacement);
            }
            // The sequence advances only after the receipt change succeeded; a validator failure
            // leaves both unchanged.
            receiptJournalSequence = sequence;
            func_76185_a();
            return true;
        }
        return false;
    }

    /**
     * Quarantines the live state unless already quarantined, so an existing preserved payload is
     * not overwritten by an empty snapshot.
     */
    synchronized void quarantineReceiptJournalFailure() {
        if (quarantinedFutureData == null) {
            quarantineCurrentPayload();
        }
    }

    /**
     * Removes an operation receipt from the active set and its indexes.
     */
    public synchronized boolean retireReceipt(String key) {
        if (quarantinedFutureData != null) {
            return false;
        }
        String normalized = normalizeReceiptKey(key);
        // Returns false with no dirty mark when the key has no active receipt.
        CompoundNBT receipt = operationReceipts.remove(normalized);
        if (receipt == null) {
            return false;
        }
        unindexReceipt(normalized, receipt);
        func_76185_a();
        return true;
    }

    /**
     * Moves a receipt out of the active set into the quarantined set, keeping a copy of it,
     * and then quarantines the whole payload.
     */
    public synchronized void quarantineReceipt(String key) {
        if (quarantinedFutureData != null) {
            return;
        }
        String normalized = normalizeReceiptKey(key);
        // A missing active receipt still records the key, with an empty compound as placeholder,
        // so putReceipt can see later that the key was quarantined.
        CompoundNBT receipt = operationReceipts.remove(normalized);
        if (receipt != null) {
            unindexReceipt(normalized, receipt);
        }
        quarantinedOperationReceipts.put(normalized,
                receipt == null ? new CompoundNBT() : receipt.func_74737_b());
        // The snapshot taken by quarantineCurrentPayload includes the quarantined receipt set just
        // written.
        quarantineCurrentPayload();
    }

    public synchronized int quarantinedReceiptCount() {
        // After quarantine the live map has been cleared, so the count is read from the preserved
        // payload; a payload without that compound falls back to the empty live map and gives 0.
        if (quarantinedFutureData != null && quarantinedFutureData.func_150297_b("QuarantinedOperationReceipts", TAG_COMPOUND)) {
            return quarantinedFutureData.func_74775_l("QuarantinedOperationReceipts").func_150296_c().size();
        }
        return quarantinedOperationReceipts.size();
    }

    public synchronized Map<String, CompoundNBT> receiptsForRecipient(UUID playerId, String keyPrefix) {
        if (playerId == null) {
            return Collections.emptyMap();
        }
        String prefix = keyPrefix == null ? "" : keyPrefix;
        LinkedHashMap<String, CompoundNBT> matches = new LinkedHashMap<>();
        Set<String> indexed = receiptKeysByRecipient.get(playerId);
        // A recognized prefix narrows the search to that kind's bucket; the prefix test below
        // still runs, so receipts of that kind whose key starts differently are left out. Other
        // prefixes scan every key indexed for the recipient.
        String kind = receiptKindForPrefix(prefix);
        if (kind != null) {
            indexed = indexedReceiptKeys(receiptKeysByRecipientKind, playerId, kind);
        }
        if (indexed == null) {
            return Collections.emptyMap();
        }
        for (String key : indexed) {
            if (!key.startsWith(prefix)) {
                continue;
            }
            CompoundNBT receipt = operationReceipts.get(key);
            if (receipt != null) {
                // Copies are returned in index insertion order, so callers cannot change stored
                // receipts.
                matches.put(key, receipt.func_74737_b());
            }
        }
        return Collections.unmodifiableMap(matches);
    }

    /**
     * Returns copies of the receipts indexed for one facility whose keys start with the prefix.
     */
    public synchronized Map<String, CompoundNBT> receiptsForFacility(UUID facilityId, String keyPrefix) {
        if (facilityId == null) {
            return Collections.emptyMap();
        }
        String prefix = keyPrefix == null ? "" : keyPrefix;
        LinkedHashMap<String, CompoundNBT> matches = new LinkedHashMap<>();
        Set<String> indexed = receiptKeysByFacility.get(facilityId);
        // Same narrowing as receiptsForRecipient, but using the facility-kind index.
        String kind = receiptKindForPrefix(prefix);
        if (kind != null) {
            indexed = indexedReceiptKeys(receiptKeysByFacilityKind, facilityId, kind);
        }
        if (indexed == null) {
            return Collections.emptyMap();
        }
        for (String key : indexed) {
            if (!key.startsWith(prefix)) {
                continue;
            }
            CompoundNBT receipt = operationReceipts.get(key);
            if (receipt != null) {
                matches.put(key, receipt.func_74737_b());
            }
        }
        return Collections.unmodifiableMap(matches);
    }

    /** Selects one kind plus one boolean state bucket while copying only the selected receipts. */
    public synchronized Map<String, CompoundNBT> receiptsForFacilityStatus(
            UUID facilityId, String kind, String booleanField, boolean value) {
        if (facilityId == null || kind == null || booleanField == null) {
            return Collections.emptyMap();
        }
        // Only the status index is consulted, so receipts without a Facility UUID or without that
        // field as a byte tag never appear.
        Set<String> indexed = indexedReceiptKeys(
                receiptKeysByFacilityStatus, facilityId, statusSelector(kind, booleanField, value));
        if (indexed == null) {
            return Collections.emptyMap();
        }
        LinkedHashMap<String, CompoundNBT> matches = new LinkedHashMap<>();
        for (String key : indexed) {
            CompoundNBT receipt = operationReceipts.get(key);
            if (receipt != null) {
                matches.put(key, receipt.func_74737_b());
            }
        }
        return Collections.unmodifiableMap(matches);
    }

    private void indexReceipt(String key, CompoundNBT receipt) {
        indexReceiptKey(receiptKeysByFacility, receipt, "Facility", key);
        indexReceiptKey(receiptKeysByRecipient, receipt, "Recipient", key);
        // A receipt without ReceiptKind reads as an empty string and is filed under the empty
        // kind.
        String kind = receipt.func_74779_i("ReceiptKind");
        if (receipt.func_186855_b("Facility")) {
            UUID facilityId = receipt.func_186857_a("Facility");
            indexReceiptKey(receiptKeysByFacilityKind, facilityId, kind, key);
            // Status buckets are kept only for receipts with a Facility UUID, which is why
            // receiptsForFacilityStatus is keyed by facility.
            indexBooleanStatuses(facilityId, kind, key, receipt, true);
        }
        if (receipt.func_186855_b("Recipient")) {
            indexReceiptKey(receiptKeysByRecipientKind, receipt.func_186857_a("Recipient"), kind, key);
        }
    }

    private void unindexReceipt(String key, CompoundNBT receipt) {
        // Must be called with the same receipt tag that was indexed, since the buckets to clear
        // are worked out from its fields.
        unindexReceiptKey(receiptKeysByFacility, receipt, "Facility", key);
        unindexReceiptKey(receiptKeysByRecipient, receipt, "Recipient", key);
        String kind = receipt.func_74779_i("ReceiptKind");
        if (receipt.func_186855_b("Facility")) {
            UUID facilityId = receipt.func_186857_a("Facility");
            unindexReceiptKey(receiptKeysByFacilityKind, facilityId, kind, key);
            indexBooleanStatuses(facilityId, kind, key, receipt, false);
        }
        if (receipt.func_186855_b("Recipient")) {
            unindexReceiptKey(receiptKeysByRecipientKind, receipt.func_186857_a("Recipient"), kind, key);
        }
    }

    private static void indexReceiptKey(Map<UUID, Set<String>> index, CompoundNBT receipt,
            String uuidField, String key) {
        // Receipts without the UUID field are simply not indexed under it.
        if (receipt == null || !receipt.func_186855_b(uuidField)) {
            return;
        }
        UUID id = receipt.func_186857_a(uuidField);
        Set<String> keys = index.get(id);
        if (keys == null) {
            keys = new LinkedHashSet<>();
            index.put(id, keys);
        }
        keys.add(key);
    }

    private static void unindexReceiptKey(Map<UUID, Set<String>> index, CompoundNBT receipt,
            String uuidField, String key) {
        if (receipt == null || !receipt.func_186855_b(uuidField)) {
            return;
        }
        UUID id = receipt.func_186857_a(uuidField);
        Set<String> keys = index.get(id);
        if (keys == null) {
            return;
        }
        keys.remove(key);
        // Emptied buckets are removed so the maps do not keep entries for facilities or players
        // with no receipts.
        if (keys.isEmpty()) {
            index.remove(id);
        }
    }

    /**
     * Two-level bucket insert: id, then selector, then the key set; missing levels are created.
     */
    private static void indexReceiptKey(Map<UUID, Map<String, Set<String>>> index, UUID id,
            String selector, String key) {
        Map<String, Set<String>> selected = index.get(id);
        if (selected == null) {
            selected = new HashMap<>();
            index.put(id, selected);
        }
        Set<String> keys = selected.get(selector);
        if (keys == null) {
            keys = new LinkedHashSet<>();
            selected.put(selector, keys);
        }
        keys.add(key);
    }

    private static void unindexReceiptKey(Map<UUID, Map<String, Set<String>>> index, UUID id,
            String selector, String key) {
        Map<String, Set<String>> selected = index.get(id);
        if (selected == null) {
            return;
        }
        Set<String> keys = selected.get(selector);
        if (keys == null) {
            return;
        }
        keys.remove(key);
        if (keys.isEmpty()) {
            selected.remove(selector);
        }
        // Drops the outer entry as well once its last selector is gone.
        if (selected.isEmpty()) {
            index.remove(id);
        }
    }

    /**
     * The add flag picks between filing and removing, so indexing and unindexing walk the same
     * field list and cannot drift apart.
     */
    private void indexBooleanStatuses(UUID facilityId, String kind, String key,
            CompoundNBT receipt, boolean add) {
        String[] fields = {"Applied", "DomainResolved", "DefenderNotified", "MaterialsCommitted",
                "RyoCommitted", "RyoSettled"};
        for (String field : fields) {
            // Tag type 1 is a byte, the form NBT booleans are stored in; fields that are absent or
            // of another type are skipped.
            if (!receipt.func_150297_b(field, 1)) {
                continue;
            }
            String selector = statusSelector(kind, field, receipt.func_74767_n(field));
            if (add) {
                indexReceiptKey(receiptKeysByFacilityStatus, facilityId, selector, key);
            } else {
                unindexReceiptKey(receiptKeysByFacilityStatus, facilityId, selector, key);
            }
        }
    }

    private static Set<String> indexedReceiptKeys(Map<UUID, Map<String, Set<String>>> index,
            UUID id, String selector) {
        Map<String, Set<String>> selected = index.get(id);
        return selected == null ? null : selected.get(selector);
    }

    private static String statusSelector(String kind, String booleanField, boolean value) {
        // For kind raid and field Applied true the selector is raid, a NUL character, then
        // Applied=true; the NUL keeps kind and field name apart.
        return kind + '\0' + booleanField + '=' + value;
    }

    @Nullable
    private static String receiptKindForPrefix(String prefix) {
        // Only these exact prefixes map to a kind; a longer prefix such as one with a facility id
        // appended gets null and uses the unnarrowed index.
        if ("facility_raid:".equals(prefix)) {
            return "raid";
        }
        if ("facility-upgrade:".equals(prefix)) {
            return "upgrade";
        }
        if ("facility-repair:".equals(prefix)) {
            return "repair";
        }
        if ("facility-defense:".equals(prefix)) {
            return "facility_defense";
        }
        return null;
    }

    private static String normalizeReceiptKey(String key) {
        // Null becomes empty and whitespace is trimmed. Empty results are refused by the callers,
        // while a length over 160 throws here.
        String normalized = key == null ? "" : key.trim();
        if (normalized.length() > 160) {
            throw new IllegalArgumentException("Mining facility receipt key exceeds 160 characters.");
        }
        return normalized;
    }

    /** Resets all loaded state. */
    private void clearLoadedState() {
        // quarantinedFutureData is not reset here; callers set or clear it themselves.
        facilities.clear();
        uniqueness.clear();
        lootOutbox.clear();
        operationReceipts.clear();
        receiptKeysByFacility.clear();
        receiptKeysByRecipient.clear();
        receiptKeysByFacilityKind.clear();
        receiptKeysByRecipientKind.clear();
        receiptKeysByFacilityStatus.clear();
        quarantinedOperationReceipts.clear();
        pendingCleanup.clear();
        activeFacilitiesByChunk.clear();
        cleanupFacilitiesByChunk.clear();
        cleanupQueuedLocally.clear();
        cleanupAppliedLocally.clear();
        cleanupReconciliationIds.clear();
        cleanupMutatedLocally.clear();
        receiptJournalSequence = 0L;
    }

    /** Clears loaded state and keeps a copy of the raw payload so it is saved back unchanged. */
    private void quarantineLoadedPayload(CompoundNBT root) {
        // The copy is taken before clearing so the preserved payload is the full raw input; no
        // dirty mark is set, so nothing is rewritten until some other change.
        CompoundNBT preserved = root == null ? new CompoundNBT() : root.func_74737_b();
        clearLoadedState();
        quarantinedFutureData = preserved;
    }

    /** Snapshots the current state, clears it, and keeps the snapshot as the saved payload from now on. */
    private void quarantineCurrentPayload() {
        // Runs while quarantinedFutureData is still null, so save writes the live state, including
        // quarantined receipts, before it is cleared and stored as the preserved payload.
        CompoundNBT preserved = func_189551_b(new CompoundNBT());
        clearLoadedState();
        quarantinedFutureData = preserved;
        // Marked dirty so the quarantined snapshot reaches disk.
        func_76185_a();
    }

    private static ListNBT compoundList(CompoundNBT root, String key) {
        if (!root.func_150297_b(key, TAG_LIST)) {
            return null;
        }
        ListNBT list = (ListNBT) root.func_74781_a(key);
        // An empty list passes whatever its element type; a non-empty list must hold compounds or
        // null is returned.
        return list == null || list.isEmpty() || list.func_230528_d__() == TAG_COMPOUND ? list : null;
    }

    private static String uniqueKey(String ownerId, String resourceId) {
        // The colon separates owner and resource, and the same key is built for both lookups and
        // stored rows.
        return ownerId + ":" + resourceId;
    }

    public static MiningFacilityWorldData get(ServerWorld world) {
        // Any server world is accepted, but data always comes from the overworld, so every
        // dimension shares one instance.
        if (world == null || world.func_73046_m() == null) {
            throw new IllegalArgumentException("Mining facility data requires a server world.");
        }
        MinecraftServer server = world.func_73046_m();
        ServerWorld overworld = server.func_71218_a(World.field_234918_g_);
        if (overworld == null) {
            throw new IllegalStateException("Mining facility data requires the overworld.");
        }
        MiningFacilityWorldData data = overworld.func_217481_x().func_215752_a(
                MiningFacilityWorldData::new, DATA_NAME);
        // The journal is replayed on every call, not only when the data is first created or
        // loaded.
        MiningFacilityReceiptJournal.replay(server, data);
        return data;
    }

    /**
     * One facility row. Identity fields are final and validated in the constructor; receiverId and
     * stateImage are mutable and, in the stored copy, are changed only through updateSnapshot.
     */
    public static final class FacilityIndexEntry {
        public final UUID facilityId;
        public final String resourceId;
        public final String ownerId;
        public final VillageMissionTypes.VillageId ownerVillage;
        public final BlockPos rootPos;
        public final Direction facing;
        public UUID receiverId;
        public byte[] stateImage;

        public FacilityIndexEntry(
                UUID facilityId, MiningFacilityResource resource, VillageMissionTypes.VillageId ownerVillage,
                BlockPos rootPos, Direction facing) {
            // A null village becomes a null owner id, which the private constructor accepts only
            // if canonicalization gives a valid owner for the resource.
            this(facilityId, resource, ownerVillage == null ? null : ownerVillage.name(), rootPos, facing);
        }

        public FacilityIndexEntry(
                UUID facilityId, MiningFacilityResource resource, String ownerId,
                BlockPos rootPos, Direction facing) {
            // A null resource becomes an empty id, which the private constructor rejects.
            this(facilityId, resource == null ? "" : resource.getSerializedName(), ownerId,
                    rootPos, facing, null, new byte[0]);
        }

        private FacilityIndexEntry(
                UUID facilityId, String resourceId, String ownerId, BlockPos rootPos,
                Direction facing, UUID receiverId, byte[] stateImage) {
            MiningFacilityResource resource = resourceId == null ? null
                    : MiningFacilityResource.fromSerializedName(resourceId);
            // Owner canonicalization depends on the resource, so the same owner string may be
            // stored differently for different resources.
            String canonicalOwner = MiningFacilityOwnership.canonicalizeStateIdentity(resource, ownerId);
            if (facilityId == null || resourceId == null || resourceId.isEmpty()
                    || !MiningFacilityOwnership.isValid(canonicalOwner) || rootPos == null || facing == null
                    || !facing.func_176740_k().func_176722_c()) {
                throw new IllegalArgumentException("Mining facility index entry is incomplete.");
            }
            this.facilityId = facilityId;
            this.resourceId = resource.getSerializedName();
            this.ownerId = canonicalOwner;
            this.ownerVillage = MiningFacilityOwnership.village(canonicalOwner);
            this.rootPos = rootPos.func_185334_h();
            this.facing = facing;
            this.receiverId = receiverId;
            // The image is cloned on every construction, including in copy, so no two entries
            // share an array.
            this.stateImage = stateImage == null ? new byte[0] : stateImage.clone();
        }

        private String uniqueKey() {
            return MiningFacilityWorldData.uniqueKey(ownerId, resourceId);
        }

        private FacilityIndexEntry copy() {
            // Copies go through the validating constructor again, which also clones the image.
            return new FacilityIndexEntry(facilityId, resourceId, ownerId, rootPos, facing,
                    receiverId, stateImage);
        }

        private CompoundNBT toNbt() {
            CompoundNBT nbt = new CompoundNBT();
            nbt.func_186854_a("FacilityId", facilityId);
            nbt.func_74778_a("Resource", resourceId);
            nbt.func_74778_a("OwnerVillage", ownerId);
            nbt.func_74772_a("RootPos", rootPos.func_218275_a());
            nbt.func_74778_a("Facing", facing.func_176742_j());
            // ReceiverId is written only when set, and fromNbt reads its absence back as null.
            if (receiverId != null) {
                nbt.func_186854_a("ReceiverId", receiverId);
            }
            nbt.func_74773_a("StateImage", stateImage);
            return nbt;
        }

        private boolean matchesCanonicalPersistence(CompoundNBT nbt) {
            // Compares against the raw tag: an owner string changed by canonicalization or an
            // image changed by re-encoding makes this false.
            return nbt.func_150297_b("OwnerVillage", TAG_STRING)
                    && ownerId.equals(nbt.func_74779_i("OwnerVillage"))
                    && Arrays.equals(stateImage, nbt.func_74770_j("StateImage"));
        }

        private static FacilityIndexEntry fromNbt(CompoundNBT nbt) {
            if (!nbt.func_186855_b("FacilityId")
                    || !nbt.func_150297_b("Resource", TAG_STRING) || !nbt.func_150297_b("RootPos", TAG_LONG)
                    || !nbt.func_150297_b("Facing", TAG_STRING) || !nbt.func_150297_b("StateImage", TAG_BYTE_ARRAY)
                    || (nbt.func_74764_b("ReceiverId") && !nbt.func_186855_b("ReceiverId"))) {
                throw new IllegalStateException("Mining facility index entry has missing or mistyped fields.");
            }
            MiningFacilityResource resource =
                    MiningFacilityResource.fromSerializedName(nbt.func_74779_i("Resource"));
            // Only NPC-managed resources may omit OwnerVillage; canonicalization then supplies
            // their owner from a null input.
            if (!MiningFacilityOwnership.isNpcManaged(resource)
                    && !nbt.func_150297_b("OwnerVillage", TAG_STRING)) {
                throw new IllegalStateException("Mining facility index entry has missing or mistyped ownership.");
            }
            String ownerId = MiningFacilityOwnership.canonicalizeStateIdentity(resource,
                    nbt.func_150297_b("OwnerVillage", TAG_STRING)
                            ? nbt.func_74779_i("OwnerVillage") : null);
            Direction facing = Direction.func_176739_a(nbt.func_74779_i("Facing"));
            UUID receiverId = nbt.func_186855_b("ReceiverId") ? nbt.func_186857_a("ReceiverId") : null;
            byte[] stateImage = nbt.func_74770_j("StateImage");
            // Images over 65536 bytes are refused before any decoding is tried.
            if (stateImage.length > 65536) {
                throw new IllegalStateException("Mining facility index state image is oversized.");
            }
            FacilityIndexEntry entry = new FacilityIndexEntry(
                    nbt.func_186857_a("FacilityId"), resource.getSerializedName(), ownerId,
                    BlockPos.func_218283_e(nbt.func_74763_f("RootPos")), facing, receiverId, stateImage);
            // A non-empty image must decode to the row's id, resource and owner; runtime decode
            // failures propagate to the caller, which quarantines.
            if (stateImage.length != 0) {
                try {
                    MiningFacilityDomainState state = MiningFacilityStateCodec.decode(stateImage);
                    if (!entry.facilityId.equals(state.getFacilityId())
                            || state.getResource() != resource
                            || !entry.ownerId.equals(state.getOwnerVillageId())) {
                        throw new IllegalStateException(
                                "Mining facility index state image does not match its identity.");
                    }
                    // Keep the re-encoded, canonical form of the state image.
                    entry.stateImage = MiningFacilityStateCodec.encode(state);
                } catch (IOException ex) {
                    throw new IllegalStateException(
                            "Mining facility index state image is corrupt.", ex);
                }
            }
            return entry;
        }
    }
}
