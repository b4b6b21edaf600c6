/*
 * Keeps a server-wide index of pastures in the Overworld's saved-data store. It holds active
 * pasture records keyed by id and by owner, a cleanup queue for removed pastures, loot waiting to
 * be delivered to each player, and validated receipt compounds with lookup indexes. Every block a
 * pasture occupies is reserved by its packed position, and registration refuses any layout that
 * touches an active or queued-cleanup reservation. Loading rebuilds all in-memory indexes from the
 * tag. A tag that fails any check is kept whole as quarantined data and written back unchanged on
 * save, and registration, removal, snapshot, owner and receipt writes then refuse. Every public
 * instance method is synchronized on the store, and records leave it only as copies.
 */
package net.mcreator.iceeramen.systems.pasture;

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
 * Callers obtain the shared instance through the static get(ServerWorld), which always resolves to
 * the Overworld's storage.
 */
public final class PastureWorldData extends WorldSavedData {
    public static final String DATA_NAME = "iceeramen_pastures";
    public static final int SCHEMA_VERSION = 1;

    /**
     * Standard NBT tag type ids used with the type-checked contains lookups: 4 is a long, 7 a byte
     * array, 8 a string, 9 a list and 10 a compound.
     */
    private static final int TAG_BYTE_ARRAY = 7;
    private static final int TAG_STRING = 8;
    private static final int TAG_LIST = 9;
    private static final int TAG_COMPOUND = 10;
    private static final int TAG_LONG = 4;

    /**
     * Active pastures in registration order, which is also the order they are written on save;
     * each key equals its entry's pastureId.
     */
    private final Map<UUID, PastureIndexEntry> pastures = new LinkedHashMap<>();
    /**
     * Owner id to pasture id; canRegister keeps each owner at no more than one active pasture.
     */
    private final Map<String, UUID> owners = new HashMap<>();
    /**
     * Pastures taken out of the active index whose cleanup has not completed; load and
     * queueCleanup both refuse an id that is still in pastures.
     */
    private final Map<UUID, PastureIndexEntry> cleanup = new LinkedHashMap<>();
    /**
     * Packed block position to the single active pasture occupying it, filled from
     * PastureSceneGeometry.occupied for each active entry.
     */
    private final Map<Long, UUID> activeReservations = new HashMap<>();
    /**
     * Packed block position to every queued-cleanup pasture still holding it; it is a set because
     * cleanup rows are not checked against each other and may overlap.
     */
    private final Map<Long, Set<UUID>> cleanupReservations = new HashMap<>();
    /**
     * The three local flag sets are never saved, so a reload starts them empty.
     */
    private final Set<UUID> cleanupQueuedLocally = new HashSet<>();
    private final Set<UUID> cleanupAppliedLocally = new HashSet<>();
    private final Set<UUID> cleanupMutatedLocally = new HashSet<>();
    /**
     * Round-robin orders for the audit cursors; ids are appended on registration or queueing and
     * removed by value, so later ids shift down one slot.
     */
    private final List<UUID> pastureAuditOrder = new ArrayList<>();
    private final List<UUID> cleanupAuditOrder = new ArrayList<>();
    /**
     * Player to queued stacks; stored stacks never exceed their max stack size, because
     * enqueueLoot slices them and load rejects larger ones.
     */
    private final Map<UUID, List<ItemStack>> lootOutbox = new LinkedHashMap<>();
    /**
     * Receipt key to receipt compound; every key matches the isReceiptKey pattern.
     */
    private final Map<String, CompoundNBT> receipts = new LinkedHashMap<>();
    /**
     * The five receipt indexes map receipt fields to receipt keys and change only through
     * indexReceipt and unindexReceipt, which drop emptied buckets.
     */
    private final Map<UUID, Set<String>> receiptKeysByPasture = new HashMap<>();
    private final Map<UUID, Set<String>> receiptKeysByRecipient = new HashMap<>();
    private final Map<UUID, Map<String, Set<String>>> receiptKeysByPastureType = new HashMap<>();
    private final Map<UUID, Map<String, Set<String>>> receiptKeysByRecipientType = new HashMap<>();
    /**
     * The inner key here is the type and status joined by typeStatusKey.
     */
    private final Map<UUID, Map<String, Set<String>>> receiptKeysByPastureTypeStatus = new HashMap<>();
    /**
     * Non-null after a rejected load; holds a copy of the rejected tag, or an empty compound for a
     * null tag, which save returns instead of the current state.
     */
    private CompoundNBT quarantinedFutureData;

    public PastureWorldData() {
        super(DATA_NAME);
    }

    /**
     * The name argument is ignored; the store always registers under DATA_NAME.
     */
    public PastureWorldData(String name) {
        this();
    }

    public synchronized boolean isQuarantined() {
        return quarantinedFutureData != null;
    }

    /**
     * Load hook: clears every index and the quarantine first, so a reload never mixes with the
     * previous state.
     */
    @Override
    public synchronized void func_76184_a(CompoundNBT tag) {
        pastures.clear();
        owners.clear();
        cleanup.clear();
        lootOutbox.clear();
        receipts.clear();
        activeReservations.clear();
        cleanupReservations.clear();
        cleanupQueuedLocally.clear();
        cleanupAppliedLocally.clear();
        cleanupMutatedLocally.clear();
        pastureAuditOrder.clear();
        cleanupAuditOrder.clear();
        receiptKeysByPasture.clear();
        receiptKeysByRecipient.clear();
        receiptKeysByPastureType.clear();
        receiptKeysByRecipientType.clear();
        receiptKeysByPastureTypeStatus.clear();
        quarantinedFutureData = null;
        // 99 matches any numeric tag type
        if (tag == null || tag.func_74764_b("SchemaVersion")
                && !tag.func_150297_b("SchemaVersion", 99)) {
            quarantine(tag);
            return;
        }
        // A missing SchemaVersion passes the check above and reads as 0, so an unversioned tag is
        // parsed as schema 0; a negative version or one above SCHEMA_VERSION, such as 2, is
        // quarantined.
        int version = tag.func_74762_e("SchemaVersion");
        if (version < 0 || version > SCHEMA_VERSION) {
            quarantine(tag);
            return;
        }
        // All three lists and the Receipts compound are required even when empty; list returns
        // null for a missing key, a non-list, or a non-empty list of non-compound elements.
        ListNBT entries = list(tag, "Pastures");
        ListNBT cleanupEntries = list(tag, "CleanupQueue");
        ListNBT loot = list(tag, "LootOutbox");
        if (entries == null || cleanupEntries == null || loot == null
                || !tag.func_150297_b("Receipts", TAG_COMPOUND)) {
            quarantine(tag);
            return;
        }
        // Any RuntimeException while parsing, such as a duplicate id, malformed entry, bad stack
        // or invalid receipt, quarantines the whole tag, so the next save writes the original back
        // instead of the rows parsed so far.
        try {
            for (int i = 0; i < entries.size(); i++) {
                PastureIndexEntry entry = PastureIndexEntry.fromNbt(entries.func_150305_b(i));
                // Each put doubles as a duplicate test: a non-null previous value means the
                // pasture id or owner was already loaded. The overlap test rejects a footprint
                // that touches an earlier row's blocks.
                if (overlaps(entry, activeReservations) || pastures.put(entry.pastureId, entry) != null
                        || owners.put(entry.ownerId, entry.pastureId) != null) {
                    throw new IllegalStateException("Duplicate pasture identity.");
                }
                indexReservations(activeReservations, entry);
                pastureAuditOrder.add(entry.pastureId);
            }
            for (int i = 0; i < cleanupEntries.size(); i++) {
                PastureIndexEntry entry = PastureIndexEntry.fromNbt(cleanupEntries.func_150305_b(i));
                // A cleanup row may not repeat another cleanup id or an active pasture id. Its
                // footprint is not tested for overlap, because cleanup reservations allow several
                // ids per position.
                if (cleanup.put(entry.pastureId, entry) != null
                        || pastures.containsKey(entry.pastureId)) {
                    throw new IllegalStateException("Duplicate pasture cleanup identity.");
                }
                indexCleanupReservations(cleanupReservations, entry);
                cleanupAuditOrder.add(entry.pastureId);
            }
            for (int i = 0; i < loot.size(); i++) {
                CompoundNBT row = loot.func_150305_b(i);
                // The Player UUID is required, and each recipient may appear in only one row.
                if (!row.func_186855_b("Player") || lootOutbox.containsKey(row.func_186857_a("Player"))) {
                    throw new IllegalStateException("Invalid pasture loot recipient.");
                }
                ListNBT stacks = list(row, "Items");
                if (stacks == null) {
                    throw new IllegalStateException("Invalid pasture loot items.");
                }
                List<ItemStack> items = new ArrayList<>();
                for (int j = 0; j < stacks.size(); j++) {
                    ItemStack stack = ItemStack.func_199557_a(stacks.func_150305_b(j));
                    // Empty stacks and stacks above their max size fail the load; enqueueLoot
                    // never stores either kind.
                    if (stack.func_190926_b() || stack.func_190916_E() > stack.func_77976_d()) {
                        throw new IllegalStateException("Invalid pasture loot stack.");
                    }
                    items.add(stack);
                }
                // A row whose item list is empty is dropped instead of being kept as an empty
                // outbox.
                if (!items.isEmpty()) {
                    lootOutbox.put(row.func_186857_a("Player"), items);
                }
            }
            CompoundNBT receiptTag = tag.func_74775_l("Receipts");
            // Each receipt needs a key matching the pattern, a compound value and
            // PastureReceiptValidator's approval. It is stored as a copy and then indexed.
            for (String key : receiptTag.func_150296_c()) {
                if (!isReceiptKey(key) || !receiptTag.func_150297_b(key, TAG_COMPOUND)
                        || !PastureReceiptValidator.isValid(key, receiptTag.func_74775_l(key))
                        || receipts.put(key, receiptTag.func_74775_l(key).func_74737_b()) != null) {
                    throw new IllegalStateException("Invalid pasture receipt.");
                }
                indexReceipt(key, receipts.get(key));
            }
        } catch (RuntimeException ignored) {
            quarantine(tag);
        }
    }

    @Override
    public synchronized CompoundNBT func_189551_b(CompoundNBT tag) {
        if (quarantinedFutureData != null) {
            return quarantinedFutureData.func_74737_b();
        }
        // Always writes the current SCHEMA_VERSION; rows follow the insertion order of their maps.
        tag.func_74768_a("SchemaVersion", SCHEMA_VERSION);
        ListNBT entries = new ListNBT();
        for (PastureIndexEntry entry : pastures.values()) {
            entries.add(entry.toNbt());
        }
        tag.func_218657_a("Pastures", entries);
        ListNBT cleanupEntries = new ListNBT();
        for (PastureIndexEntry entry : cleanup.values()) {
            cleanupEntries.add(entry.toNbt());
        }
        tag.func_218657_a("CleanupQueue", cleanupEntries);
        ListNBT loot = new ListNBT();
        for (Map.Entry<UUID, List<ItemStack>> row : lootOutbox.entrySet()) {
            CompoundNBT recipient = new CompoundNBT();
            recipient.func_186854_a("Player", row.getKey());
            ListNBT stacks = new ListNBT();
            for (ItemStack stack : row.getValue()) {
                // Empty stacks are skipped, so a loaded outbox never contains them.
                if (!stack.func_190926_b()) {
                    stacks.add(stack.func_77955_b(new CompoundNBT()));
                }
            }
            recipient.func_218657_a("Items", stacks);
            loot.add(recipient);
        }
        tag.func_218657_a("LootOutbox", loot);
        CompoundNBT receiptTag = new CompoundNBT();
        for (Map.Entry<String, CompoundNBT> receipt : receipts.entrySet()) {
            // Receipts are written as copies so the stored compounds never become part of the
            // outgoing tag.
            receiptTag.func_218657_a(receipt.getKey(), receipt.getValue().func_74737_b());
        }
        tag.func_218657_a("Receipts", receiptTag);
        return tag;
    }

    /**
     * Fails when quarantined, when PastureOwnership rejects the id, or when the owner already has
     * an active pasture.
     */
    public synchronized boolean canRegister(String ownerId) {
        return !isQuarantined() && PastureOwnership.isValid(ownerId) && !owners.containsKey(ownerId);
    }

    /**
     * Also requires the id to be absent from both the active and cleanup maps, and the footprint
     * to avoid every active and cleanup reservation. A copy is stored, so later changes to the
     * caller's object do not reach the index.
     */
    public synchronized boolean register(PastureIndexEntry entry) {
        if (entry == null || !canRegister(entry.ownerId)
                || pastures.containsKey(entry.pastureId)
                || cleanup.containsKey(entry.pastureId)
                || overlaps(entry, activeReservations)
                || overlapsCleanup(entry, cleanupReservations)) {
            return false;
        }
        pastures.put(entry.pastureId, entry.copy());
        indexReservations(activeReservations, entry);
        pastureAuditOrder.add(entry.pastureId);
        owners.put(entry.ownerId, entry.pastureId);
        // Marks the store dirty so the new row is included in the next save.
        this.func_76185_a();
        return true;
    }

    /**
     * Returns a copy; changing it leaves the stored entry untouched, so updateSnapshot or
     * reassignOwner must be used for changes.
     */
    public synchronized PastureIndexEntry get(UUID pastureId) {
        PastureIndexEntry entry = pastures.get(pastureId);
        return entry == null ? null : entry.copy();
    }

    /**
     * Resolves the owner to an id and then delegates, so the result is also a copy.
     */
    public synchronized PastureIndexEntry get(String ownerId) {
        UUID id = owners.get(ownerId);
        return id == null ? null : get(id);
    }

    /**
     * Confirms that the given identity still names the active store record,
     * not merely a pasture at a matching root position.
     */
    public synchronized boolean isCurrentDefenseBinding(
            UUID pastureId, BlockPos rootPos, String ownerId) {
        if (isQuarantined() || pastureId == null || rootPos == null || ownerId == null) {
            return false;
        }
        PastureIndexEntry entry = pastures.get(pastureId);
        // The record must exist with the same root and owner, and the owner index must also name
        // this id, not just the record.
        return entry != null
                && entry.rootPos.equals(rootPos)
                && entry.ownerId.equals(ownerId)
                && pastureId.equals(owners.get(ownerId));
    }

    /**
     * Current identity plus the persisted defense attempt recorded in the
     * pasture's state image.
     */
    public synchronized boolean isCurrentPersistedDefenseAttempt(
            UUID pastureId,
            BlockPos rootPos,
            String ownerId,
            long defenseGeneration,
            long attemptStartedAt,
            String attackingVillageId,
            long now,
            long maximumStandDownGrace,
            @Nullable UUID requiredParticipant) {
        // Negative ticks, generation or grace, or a null village id, fail before any decoding.
        if (defenseGeneration < 0L || attemptStartedAt < 0L || now < 0L
                || maximumStandDownGrace < 0L || attackingVillageId == null
                || !isCurrentDefenseBinding(pastureId, rootPos, ownerId)) {
            return false;
        }
        PastureIndexEntry entry = pastures.get(pastureId);
        // An entry with no state image, which is how new entries start, or with an image over
        // 65,536 bytes cannot carry an attempt.
        if (entry == null || entry.stateImage.length == 0
                || entry.stateImage.length > 65_536) {
            return false;
        }
        try {
            PastureDomainState state = PastureStateCodec.decode(entry.stateImage);
            // The decoded state must name the same pasture and owner as the index record.
            if (!pastureId.equals(state.getPastureId())
                    || !ownerId.equals(state.getOwnerId())) {
                return false;
            }
            FacilityDefenseRuntimeState runtime = state.getDefenseRuntimeState();
            // matchesAttempt compares generation, start tick and attacking village; an attempt
            // starting after now is also rejected.
            if (!runtime.matchesAttempt(
                    defenseGeneration, attemptStartedAt, attackingVillageId)
                    || now < attemptStartedAt) {
                return false;
            }
            // Three cases follow, chosen by the retained-engagement flag and by standDownUntil,
            // where 0 means no countdown is running.
            long standDownUntil = runtime.getStandDownUntilGameTick();
            if (runtime.isRetainedEngagementActive()) {
                // A retained engagement is valid only before a countdown, while idle,
                // and outside reconstruction or Tier-I destruction.
                if (standDownUntil != 0L || state.isAutoReconstructing()
                        || state.isResolvedTierOneDestruction()
                        || state.getRaidState().getPhase() != PastureRaidPhase.IDLE) {
                    return false;
                }
            } else if (standDownUntil == 0L) {
                PastureRaidPhase phase = state.getRaidState().getPhase();
                // Without a countdown, only a capturing or vulnerable raid counts.
                if (state.isAutoReconstructing()
                        || state.isResolvedTierOneDestruction()
                        || (phase != PastureRaidPhase.CAPTURING
                        && phase != PastureRaidPhase.VULNERABLE)) {
                    return false;
                }
            } else {
                // Saturate instead of overflowing when adding the grace period.
                long latest = now > Long.MAX_VALUE - maximumStandDownGrace
                        ? Long.MAX_VALUE : now + maximumStandDownGrace;
                // The countdown must still be running and must end no later than now plus the
                // grace. With now 100 and grace 40, standDownUntil must be in 101..140; 100 or 141
                // fails.
                if (now >= standDownUntil || standDownUntil > latest) {
                    return false;
                }
            }
            // A null participant skips the roster check.
            return requiredParticipant == null
                    || runtime.hasParticipant(requiredParticipant);
        } catch (IOException | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Removes by id alone and releases its reservations, audit slot and owner mapping. It adds no
     * cleanup row; queueCleanup is a separate step.
     */
    public synchronized PastureIndexEntry remove(UUID pastureId) {
        if (isQuarantined()) {
            return null;
        }
        PastureIndexEntry entry = pastures.remove(pastureId);
        if (entry != null) {
            removeReservations(activeReservations, entry);
            // With a UUID argument this is List.remove(Object), removing by value rather than by
            // index.
            pastureAuditOrder.remove(pastureId);
            owners.remove(entry.ownerId);
            this.func_76185_a();
            return entry.copy();
        }
        return null;
    }

    /**
     * Removes an indexed pasture only when its id, owner, root and facing all
     * still match the given snapshot.
     */
    public synchronized PastureIndexEntry removeIfMatches(PastureIndexEntry expected) {
        if (isQuarantined() || expected == null) {
            return null;
        }
        // sameIdentity is used, so a record whose root, facing or owner changed since the snapshot
        // is left in place and null is returned.
        PastureIndexEntry current = pastures.get(expected.pastureId);
        if (current == null || !sameIdentity(current, expected)) {
            return null;
        }
        pastures.remove(current.pastureId);
        removeReservations(activeReservations, current);
        pastureAuditOrder.remove(current.pastureId);
        // The owner mapping is removed only while it still names this pasture.
        if (current.pastureId.equals(owners.get(current.ownerId))) {
            owners.remove(current.ownerId);
        }
        this.func_76185_a();
        return current.copy();
    }

    /**
     * Replaces an active pasture's receiver and state image in place. The new image must decode
     * and name the same pasture and owner. If an image was already stored, the new one must also
     * keep its placer.
     */
    public synchronized boolean updateSnapshot(
            UUID pastureId, UUID receiverId, byte[] stateImage) {
        PastureIndexEntry entry = pastures.get(pastureId);
        if (isQuarantined() || entry == null || stateImage == null
                || stateImage.length == 0 || stateImage.length > 65_536) {
            return false;
        }
        // Two null receivers count as the same receiver.
        boolean sameReceiver = receiverId == null
                ? entry.receiverId == null
                : receiverId.equals(entry.receiverId);
        // Identical receiver and bytes return true without marking dirty, so an unchanged snapshot
        // triggers no save.
        if (sameReceiver && Arrays.equals(entry.stateImage, stateImage)) {
            return true;
        }
        try {
            PastureDomainState replacement = PastureStateCodec.decode(stateImage);
            if (!entry.pastureId.equals(replacement.getPastureId())
                    || !entry.ownerId.equals(replacement.getOwnerId())) {
                return false;
            }
            // When no image has been stored yet, any placer is accepted.
            if (entry.stateImage.length > 0) {
                // The stored image must name the same pasture, owner and placer.
                PastureDomainState current = PastureStateCodec.decode(entry.stateImage);
                if (!entry.pastureId.equals(current.getPastureId())
                        || !entry.ownerId.equals(current.getOwnerId())
                        || !current.getPlacerId().equals(replacement.getPlacerId())) {
                    return false;
                }
            }
        } catch (IOException | RuntimeException ignored) {
            return false;
        }
        entry.receiverId = receiverId;
        // The array is cloned, so the caller may reuse its buffer afterwards.
        entry.stateImage = stateImage.clone();
        this.func_76185_a();
        return true;
    }

    /**
     * Identity used by removeIfMatches: id, owner, root and facing; receiver and state image are
     * ignored.
     */
    private static boolean sameIdentity(
            PastureIndexEntry left, PastureIndexEntry right) {
        return left != null && right != null
                && left.pastureId.equals(right.pastureId)
                && left.ownerId.equals(right.ownerId)
                && left.rootPos.equals(right.rootPos)
                && left.facing == right.facing;
    }

    /**
     * Moves an active pasture to a new owner together with a new state image. Both the record and
     * the owner index must show expectedOwnerId, and the record must already hold an image. Both
     * images must decode to this pasture, with the owner going from expected to new and the placer
     * unchanged.
     */
    public synchronized boolean reassignOwner(
            UUID pastureId, String expectedOwnerId, String newOwnerId, byte[] stateImage) {
        if (isQuarantined() || pastureId == null || !PastureOwnership.isValid(expectedOwnerId)
                || !PastureOwnership.isValid(newOwnerId) || stateImage == null
                || stateImage.length == 0 || stateImage.length > 65_536) {
            return false;
        }
        PastureIndexEntry current = pastures.get(pastureId);
        if (current == null || !current.ownerId.equals(expectedOwnerId)
                || !pastureId.equals(owners.get(expectedOwnerId))
                || current.stateImage.length == 0 || current.stateImage.length > 65_536) {
            return false;
        }
        UUID conflict = owners.get(newOwnerId);
        // A new owner already mapped to this same pasture is not treated as a conflict.
        if (conflict != null && !pastureId.equals(conflict)) {
            return false;
        }
        try {
            PastureDomainState prior = PastureStateCodec.decode(current.stateImage);
            PastureDomainState replacement = PastureStateCodec.decode(stateImage);
            if (!pastureId.equals(prior.getPastureId())
                    || !expectedOwnerId.equals(prior.getOwnerId())
                    || !pastureId.equals(replacement.getPastureId())
                    || !newOwnerId.equals(replacement.getOwnerId())
                    || !prior.getPlacerId().equals(replacement.getPlacerId())) {
                return false;
            }
        } catch (IOException | RuntimeException ignored) {
            return false;
        }
        // A fresh entry replaces the old one but keeps root, facing and receiver, so block
        // reservations and the audit order stay valid without reindexing.
        PastureIndexEntry replacement = new PastureIndexEntry(
                current.pastureId, newOwnerId, current.rootPos, current.facing,
                current.receiverId, stateImage);
        // The old owner key is removed before the new one is put, so when both ids are equal the
        // mapping still ends up present.
        owners.remove(current.ownerId);
        pastures.put(pastureId, replacement);
        owners.put(newOwnerId, pastureId);
        func_76185_a();
        return true;
    }

    /**
     * Counts both active and cleanup reservations; positions are compared as packed longs.
     */
    public synchronized boolean hasReservationAt(BlockPos pos) {
        return pos != null && (activeReservations.containsKey(pos.func_218275_a())
                || cleanupReservations.containsKey(pos.func_218275_a()));
    }

    /**
     * Consults only active reservations, so a block held only by a cleanup row yields null.
     */
    public synchronized PastureIndexEntry findAt(BlockPos pos) {
        if (pos == null) {
            return null;
        }
        UUID id = activeReservations.get(pos.func_218275_a());
        PastureIndexEntry entry = id == null ? null : pastures.get(id);
        return entry == null ? null : entry.copy();
    }

    /**
     * Checks the active claim first, then looks for any cleanup id other than the excluded one.
     * With a null excludedPastureId every reservation counts as another pasture's.
     */
    public synchronized boolean isReservedByOther(UUID excludedPastureId, BlockPos pos) {
        if (pos == null) {
            return false;
        }
        long packed = pos.func_218275_a();
        UUID active = activeReservations.get(packed);
        if (active != null && !active.equals(excludedPastureId)) {
            return true;
        }
        Set<UUID> pending = cleanupReservations.get(packed);
        if (pending == null) {
            return false;
        }
        for (UUID id : pending) {
            if (!id.equals(excludedPastureId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A snapshot of copies in registration order; the unmodifiable list does not follow later
     * changes.
     */
    public synchronized Collection<PastureIndexEntry> entries() {
        List<PastureIndexEntry> copy = new ArrayList<>();
        for (PastureIndexEntry entry : pastures.values()) {
            copy.add(entry.copy());
        }
        return Collections.unmodifiableList(copy);
    }

    /**
     * Returns one active pasture in a stable round-robin.
     */
    public synchronized AuditEntry activeAuditEntry(int cursor) {
        return auditEntry(pastures, pastureAuditOrder, cursor);
    }

    /**
     * Adds or replaces the cleanup row of a pasture that is no longer active; an id still in the
     * active index is silently ignored. A replacement first releases the old row's reservations,
     * so a changed footprint leaves no stale positions. Re-queuing clears the applied flag and
     * puts the id back into the audit order if markCleanupAppliedLocally had removed it.
     */
    public synchronized void queueCleanup(PastureIndexEntry entry) {
        if (entry == null || pastures.containsKey(entry.pastureId)) {
            return;
        }
        PastureIndexEntry replaced = cleanup.get(entry.pastureId);
        if (!cleanupAuditOrder.contains(entry.pastureId)) {
            cleanupAuditOrder.add(entry.pastureId);
        }
        if (replaced != null) {
            removeCleanupReservations(cleanupReservations, replaced);
        }
        cleanup.put(entry.pastureId, entry.copy());
        func_76185_a();
        indexCleanupReservations(cleanupReservations, entry);
        cleanupQueuedLocally.add(entry.pastureId);
        cleanupAppliedLocally.remove(entry.pastureId);
        // A fresh cleanup row starts without a mutation stamp; a replaced row keeps it.
        if (replaced == null) {
            cleanupMutatedLocally.remove(entry.pastureId);
        }
    }

    /** In-memory marker that a queued cleanup has been applied. */
    public synchronized void markCleanupAppliedLocally(UUID pastureId) {
        // Only the first mark releases the row's cleanup reservations and audit slot; the row
        // stays queued until completeCleanup. Nothing is marked dirty, so after a reload the row
        // returns with its reservations and audit slot.
        PastureIndexEntry entry = pastureId == null ? null : cleanup.get(pastureId);
        if (entry != null && cleanupAppliedLocally.add(pastureId)) {
            removeCleanupReservations(cleanupReservations, entry);
            cleanupAuditOrder.remove(pastureId);
        }
    }

    /** In-memory only; never persisted. */
    public synchronized boolean isCleanupAppliedLocally(UUID pastureId) {
        return pastureId != null && cleanupAppliedLocally.contains(pastureId);
    }

    /** In-memory only; never persisted. */
    public synchronized boolean wasCleanupQueuedLocally(UUID pastureId) {
        return pastureId != null && cleanupQueuedLocally.contains(pastureId);
    }

    /** In-memory only; records a change made to a queued cleanup row. */
    public synchronized void markCleanupMutatedLocally(UUID pastureId) {
        // Ids without a queued cleanup row are ignored.
        if (pastureId != null && cleanup.containsKey(pastureId)) {
            cleanupMutatedLocally.add(pastureId);
        }
    }

    public synchronized boolean wasCleanupMutatedLocally(UUID pastureId) {
        return pastureId != null && cleanupMutatedLocally.contains(pastureId);
    }

    /**
     * Copies in queue order; the unmodifiable list does not follow later changes.
     */
    public synchronized Collection<PastureIndexEntry> cleanupEntries() {
        List<PastureIndexEntry> copy = new ArrayList<>();
        for (PastureIndexEntry entry : cleanup.values()) {
            copy.add(entry.copy());
        }
        return Collections.unmodifiableList(copy);
    }

    /**
     * Same as activeAuditEntry but over the cleanup queue; rows applied locally are no longer in
     * its order.
     */
    public synchronized AuditEntry cleanupAuditEntry(int cursor) {
        return auditEntry(cleanup, cleanupAuditOrder, cursor);
    }

    /**
     * Drops the row, its reservations, audit slot and every local flag; an unknown id does nothing
     * and does not mark dirty.
     */
    public synchronized void completeCleanup(UUID pastureId) {
        PastureIndexEntry completed = cleanup.remove(pastureId);
        if (completed != null) {
            removeCleanupReservations(cleanupReservations, completed);
            cleanupAuditOrder.remove(pastureId);
            cleanupQueuedLocally.remove(pastureId);
            cleanupAppliedLocally.remove(pastureId);
            cleanupMutatedLocally.remove(pastureId);
            this.func_76185_a();
        }
    }

    /**
     * Appends a copy of the stack after the player's existing loot, split into slices no larger
     * than its max stack size. For example, 150 of an item whose max is 64 is stored as 64, 64 and
     * 22.
     */
    public synchronized void enqueueLoot(UUID playerId, ItemStack stack) {
        if (playerId == null || stack == null || stack.func_190926_b()) {
            return;
        }
        List<ItemStack> drops = lootOutbox.get(playerId);
        if (drops == null) {
            drops = new ArrayList<>();
            lootOutbox.put(playerId, drops);
        }
        ItemStack remaining = stack.func_77946_l();
        while (!remaining.func_190926_b()) {
            int slice = Math.min(remaining.func_190916_E(), remaining.func_77976_d());
            ItemStack copy = remaining.func_77946_l();
            copy.func_190920_e(slice);
            drops.add(copy);
            remaining.func_190918_g(slice);
        }
        this.func_76185_a();
    }

    /**
     * Returns copies; for an unknown player it returns an empty mutable list.
     */
    public synchronized List<ItemStack> queuedLoot(UUID playerId) {
        List<ItemStack> stored = lootOutbox.get(playerId);
        List<ItemStack> copy = new ArrayList<>();
        if (stored != null) {
            for (ItemStack stack : stored) {
                copy.add(stack.func_77946_l());
            }
        }
        return copy;
    }

    public synchronized boolean hasQueuedLoot(UUID playerId) {
        List<ItemStack> stored = lootOutbox.get(playerId);
        return stored != null && !stored.isEmpty();
    }

    /**
     * Replaces the player's outbox with copies of the non-empty stacks given; null or an all-empty
     * list removes the entry. Nothing is marked dirty when the content is unchanged.
     */
    public synchronized void replaceQueuedLoot(UUID playerId, List<ItemStack> remaining) {
        if (playerId == null) {
            return;
        }
        List<ItemStack> copy = new ArrayList<>();
        if (remaining != null) {
            for (ItemStack stack : remaining) {
                if (stack != null && !stack.func_190926_b()) {
                    copy.add(stack.func_77946_l());
                }
            }
        }
        List<ItemStack> current = lootOutbox.get(playerId);
        // sameStacks compares count and ItemStack equality position by position.
        if (sameStacks(current, copy)) {
            return;
        }
        if (copy.isEmpty()) {
            lootOutbox.remove(playerId);
        } else {
            lootOutbox.put(playerId, copy);
        }
        this.func_76185_a();
    }

    /**
     * Returns a copy, or null for an unknown key.
     */
    public synchronized CompoundNBT receipt(String key) {
        CompoundNBT receipt = receipts.get(key);
        return receipt == null ? null : receipt.func_74737_b();
    }

    /**
     * Throws instead of returning false for an invalid key or receipt, or when quarantined.
     * Storing an equal compound does nothing. On replacement, the old version is unindexed by its
     * own fields, so a changed type, status, pasture or recipient moves the key to new buckets.
     */
    public synchronized void putReceipt(String key, CompoundNBT receipt) {
        if (!isReceiptKey(key) || receipt == null || isQuarantined()
                || !PastureReceiptValidator.isValid(key, receipt)) {
            throw new IllegalArgumentException("Invalid pasture receipt.");
        }
        CompoundNBT copy = receipt.func_74737_b();
        CompoundNBT previous = receipts.get(key);
        if (copy.equals(previous)) {
            return;
        }
        if (previous != null) {
            unindexReceipt(key, previous);
        }
        receipts.put(key, copy);
        indexReceipt(key, copy);
        this.func_76185_a();
    }

    /**
     * Returns copies of one recipient's receipts, optionally filtered by type.
     */
    public synchronized Map<String, CompoundNBT> receiptsForRecipient(UUID recipientId, String type) {
        Map<String, CompoundNBT> result = new LinkedHashMap<>();
        if (recipientId == null) {
            return result;
        }
        Set<String> keys = type == null
                ? receiptKeysByRecipient.get(recipientId)
                : indexedReceiptKeys(receiptKeysByRecipientType, recipientId, type);
        if (keys == null) {
            return result;
        }
        // Each indexed receipt is checked again against its own Recipient and Type fields before
        // its copy is added; results keep the index's insertion order.
        for (String key : keys) {
            CompoundNBT receipt = receipts.get(key);
            if (receipt != null && receipt.func_186855_b("Recipient")
                    && recipientId.equals(receipt.func_186857_a("Recipient"))
                    && (type == null || type.equals(receipt.func_74779_i("Type")))) {
                result.put(key, receipt.func_74737_b());
            }
        }
        return result;
    }

    /** Returns one pasture's receipts by type/status without scanning the pool. */
    public synchronized Map<String, CompoundNBT> receiptsForPasture(UUID pastureId, String type) {
        return receiptsForPasture(pastureId, type, null);
    }

    public synchronized Map<String, CompoundNBT> receiptsForPasture(
            UUID pastureId, String type, @Nullable String status) {
        Map<String, CompoundNBT> result = new LinkedHashMap<>();
        if (pastureId == null) {
            return result;
        }
        // No type and no status selects all of the pasture's keys; a type alone selects its type
        // bucket; type and status select the combined bucket. A status without a type finds
        // nothing, so the result is empty.
        Set<String> keys = status == null
                ? type == null
                ? receiptKeysByPasture.get(pastureId)
                : indexedReceiptKeys(receiptKeysByPastureType, pastureId, type)
                : type == null
                ? null
                : indexedReceiptKeys(
                receiptKeysByPastureTypeStatus, pastureId, typeStatusKey(type, status));
        if (keys == null) {
            return result;
        }
        for (String key : keys) {
            CompoundNBT receipt = receipts.get(key);
            if (receipt != null && receipt.func_186855_b("Pasture")
                    && pastureId.equals(receipt.func_186857_a("Pasture"))
                    && (type == null || type.equals(receipt.func_74779_i("Type")))
                    && (status == null || status.equals(receipt.func_74779_i("Status")))) {
                result.put(key, receipt.func_74737_b());
            }
        }
        return result;
    }

    /**
     * Returns every prepared or debited guard-upgrade and boss-contract receipt
     * for one pasture.
     */
    public synchronized Map<String, CompoundNBT> pendingDefensePurchaseReceiptsForPasture(
            UUID pastureId) {
        // Union of four type/status buckets, gathered as guard-upgrade prepared, guard-upgrade
        // debited, boss-contract prepared, then boss-contract debited; unlike receiptsForPasture,
        // receipts are not checked again against their fields.
        Map<String, CompoundNBT> result = new LinkedHashMap<>();
        if (pastureId == null) {
            return result;
        }
        appendIndexedReceiptCopies(result, indexedReceiptKeys(
                receiptKeysByPastureTypeStatus, pastureId, typeStatusKey(
                        "guard_upgrade", "prepared")));
        appendIndexedReceiptCopies(result, indexedReceiptKeys(
                receiptKeysByPastureTypeStatus, pastureId, typeStatusKey(
                        "guard_upgrade", "debited")));
        appendIndexedReceiptCopies(result, indexedReceiptKeys(
                receiptKeysByPastureTypeStatus, pastureId, typeStatusKey(
                        "boss_contract", "prepared")));
        appendIndexedReceiptCopies(result, indexedReceiptKeys(
                receiptKeysByPastureTypeStatus, pastureId, typeStatusKey(
                        "boss_contract", "debited")));
        return result;
    }

    /**
     * Missing buckets are skipped, and so are keys whose receipt is no longer stored.
     */
    private void appendIndexedReceiptCopies(
            Map<String, CompoundNBT> target, @Nullable Set<String> keys) {
        if (keys == null) {
            return;
        }
        for (String key : keys) {
            CompoundNBT receipt = receipts.get(key);
            if (receipt != null) {
                target.put(key, receipt.func_74737_b());
            }
        }
    }

    /**
     * Builds a key that passes isReceiptKey: UUID.toString gives lowercase hex with hyphens, which
     * become underscores. Negative numbers are refused, since '-' would fail the pattern. Even the
     * longest prefix, 14 characters, plus 36 for the id, one separator and 19 digits comes to 70,
     * within the 128 limit.
     */
    public static String upgradeReceiptKey(UUID pastureId, long epoch) {
        if (pastureId == null || epoch < 0L) {
            throw new IllegalArgumentException("Invalid pasture upgrade receipt identity.");
        }
        return "upgrade_" + pastureId.toString().replace('-', '_') + "_" + epoch;
    }

    /**
     * Same scheme with the "raid_" prefix and a raid generation.
     */
    public static String raidReceiptKey(UUID pastureId, long generation) {
        if (pastureId == null || generation < 0L) {
            throw new IllegalArgumentException("Invalid pasture raid receipt identity.");
        }
        return "raid_" + pastureId.toString().replace('-', '_') + "_" + generation;
    }

    /**
     * Same scheme with the "guard_upgrade_" prefix; pendingDefensePurchaseReceiptsForPasture looks
     * these receipts up by type rather than by key.
     */
    public static String guardUpgradeReceiptKey(UUID pastureId, long generation) {
        if (pastureId == null || generation < 0L) {
            throw new IllegalArgumentException("Invalid pasture guard-upgrade receipt identity.");
        }
        return "guard_upgrade_" + pastureId.toString().replace('-', '_') + "_" + generation;
    }

    /**
     * Same scheme with the "boss_contract_" prefix.
     */
    public static String bossContractReceiptKey(UUID pastureId, long generation) {
        if (pastureId == null || generation < 0L) {
            throw new IllegalArgumentException("Invalid pasture boss-contract receipt identity.");
        }
        return "boss_contract_" + pastureId.toString().replace('-', '_') + "_" + generation;
    }

    /**
     * Throws for a null world or one not attached to a server.
     */
    public static PastureWorldData get(ServerWorld overworld) {
        if (overworld == null || overworld.func_73046_m() == null) {
            throw new IllegalArgumentException("Pasture data requires a server world.");
        }
        // All pasture data lives in the Overworld's store, whichever world is passed in.
        MinecraftServer server = overworld.func_73046_m();
        ServerWorld authoritative = server.func_71218_a(World.field_234918_g_);
        if (authoritative == null) {
            throw new IllegalStateException("Pasture data requires the Overworld.");
        }
        // Gets the store from the Overworld's saved-data storage, creating it through the no-arg
        // constructor when it does not exist yet.
        return authoritative.func_217481_x().func_215752_a(
                PastureWorldData::new, DATA_NAME);
    }

    /**
     * A null tag is quarantined as an empty compound. Marking dirty makes the next save write the
     * quarantined tag back.
     */
    private void quarantine(CompoundNBT tag) {
        quarantinedFutureData = tag == null ? new CompoundNBT() : tag.func_74737_b();
        this.func_76185_a();
    }

    /**
     * Files the key under pasture, pasture+type and pasture+type+status when the receipt has a
     * Pasture UUID, and under recipient and recipient+type when it has a Recipient UUID; one
     * receipt can sit in both families.
     */
    private void indexReceipt(String key, CompoundNBT receipt) {
        if (receipt == null) {
            return;
        }
        String type = receipt.func_74779_i("Type");
        String status = receipt.func_74779_i("Status");
        if (receipt.func_186855_b("Pasture")) {
            UUID pastureId = receipt.func_186857_a("Pasture");
            addReceiptKey(receiptKeysByPasture, pastureId, key);
            addReceiptKey(receiptKeysByPastureType, pastureId, type, key);
            addReceiptKey(receiptKeysByPastureTypeStatus, pastureId, typeStatusKey(type, status), key);
        }
        if (receipt.func_186855_b("Recipient")) {
            UUID recipientId = receipt.func_186857_a("Recipient");
            addReceiptKey(receiptKeysByRecipient, recipientId, key);
            addReceiptKey(receiptKeysByRecipientType, recipientId, type, key);
        }
    }

    /**
     * Mirror of indexReceipt; it must get the receipt version that was indexed, because the bucket
     * keys come from that receipt's fields.
     */
    private void unindexReceipt(String key, CompoundNBT receipt) {
        if (receipt == null) {
            return;
        }
        String type = receipt.func_74779_i("Type");
        String status = receipt.func_74779_i("Status");
        if (receipt.func_186855_b("Pasture")) {
            UUID pastureId = receipt.func_186857_a("Pasture");
            removeReceiptKey(receiptKeysByPasture, pastureId, key);
            removeReceiptKey(receiptKeysByPastureType, pastureId, type, key);
            removeReceiptKey(receiptKeysByPastureTypeStatus, pastureId, typeStatusKey(type, status), key);
        }
        if (receipt.func_186855_b("Recipient")) {
            UUID recipientId = receipt.func_186857_a("Recipient");
            removeReceiptKey(receiptKeysByRecipient, recipientId, key);
            removeReceiptKey(receiptKeysByRecipientType, recipientId, type, key);
        }
    }

    /**
     * LinkedHashSet keeps keys in insertion order, which query results then follow.
     */
    private static void addReceiptKey(Map<UUID, Set<String>> index, UUID id, String key) {
        Set<String> keys = index.get(id);
        if (keys == null) {
            keys = new LinkedHashSet<>();
            index.put(id, keys);
        }
        keys.add(key);
    }

    /**
     * Emptied buckets are removed, so the index holds only ids that still have receipts.
     */
    private static void removeReceiptKey(Map<UUID, Set<String>> index, UUID id, String key) {
        Set<String> keys = index.get(id);
        if (keys == null) {
            return;
        }
        keys.remove(key);
        if (keys.isEmpty()) {
            index.remove(id);
        }
    }

    /**
     * Two-level variant: id, then type (or type/status key), then a key set in insertion order.
     */
    private static void addReceiptKey(
            Map<UUID, Map<String, Set<String>>> index, UUID id, String type, String key) {
        Map<String, Set<String>> byType = index.get(id);
        if (byType == null) {
            byType = new HashMap<>();
            index.put(id, byType);
        }
        Set<String> keys = byType.get(type);
        if (keys == null) {
            keys = new LinkedHashSet<>();
            byType.put(type, keys);
        }
        keys.add(key);
    }

    /**
     * Removes the emptied inner set first, then the outer map once it is empty.
     */
    private static void removeReceiptKey(
            Map<UUID, Map<String, Set<String>>> index, UUID id, String type, String key) {
        Map<String, Set<String>> byType = index.get(id);
        if (byType == null) {
            return;
        }
        Set<String> keys = byType.get(type);
        if (keys == null) {
            return;
        }
        keys.remove(key);
        if (keys.isEmpty()) {
            byType.remove(type);
        }
        if (byType.isEmpty()) {
            index.remove(id);
        }
    }

    /**
     * Returns the live bucket, or null when either level is missing; callers only read it.
     */
    private static Set<String> indexedReceiptKeys(
            Map<UUID, Map<String, Set<String>>> index, UUID id, String type) {
        Map<String, Set<String>> byType = index.get(id);
        return byType == null ? null : byType.get(type);
    }

    /**
     * The NUL separator keeps pairs apart: type "a_b" with status "c" and type "a" with status
     * "b_c" give different keys, which an '_' separator would merge.
     */
    private static String typeStatusKey(String type, String status) {
        return type + '\0' + status;
    }

    /**
     * Picks order[floorMod(cursor, size)] and returns the next cursor wrapped into 0..size-1. With
     * three ids, cursor 4 picks index 1 and returns 2, and cursor -1 picks index 2 and returns 0.
     * An empty map or order gives a null entry and cursor 0.
     */
    private static AuditEntry auditEntry(
            Map<UUID, PastureIndexEntry> entries, List<UUID> order, int cursor) {
        if (entries.isEmpty() || order.isEmpty()) {
            return new AuditEntry(null, 0);
        }
        int index = Math.floorMod(cursor, order.size());
        UUID id = order.get(index);
        PastureIndexEntry entry = entries.get(id);
        if (entry == null) {
            // A missing entry still advances the cursor.
            return new AuditEntry(null, (index + 1) % order.size());
        }
        return new AuditEntry(entry.copy(), (index + 1) % order.size());
    }

    /**
     * Null and empty lists count as equal; otherwise both lists must be the same length, with
     * matching count and ItemStack equality at each position.
     */
    private static boolean sameStacks(List<ItemStack> left, List<ItemStack> right) {
        if (left == null || left.isEmpty()) {
            return right == null || right.isEmpty();
        }
        if (right == null || left.size() != right.size()) {
            return false;
        }
        for (int i = 0; i < left.size(); i++) {
            ItemStack leftStack = left.get(i);
            ItemStack rightStack = right.get(i);
            if (leftStack.func_190916_E() != rightStack.func_190916_E()
                    || !ItemStack.func_77989_b(leftStack, rightStack)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the list only when the key holds a list of compounds; an empty list passes whatever
     * its declared element type.
     */
    private static ListNBT list(CompoundNBT tag, String key) {
        if (!tag.func_150297_b(key, TAG_LIST)) {
            return null;
        }
        ListNBT list = (ListNBT) tag.func_74781_a(key);
        return list != null && (list.isEmpty()
                || list.func_230528_d__() == TAG_COMPOUND) ? list : null;
    }

    /**
     * Lowercase letters, digits and underscores, 1 to 128 characters, matched against the whole
     * string.
     */
    private static boolean isReceiptKey(String key) {
        return key != null && key.matches("[a-z0-9_]{1,128}");
    }

    /**
     * True as soon as any occupied block of the candidate's footprint is already claimed by an
     * active pasture.
     */
    private static boolean overlaps(PastureIndexEntry candidate, Map<Long, UUID> reservations) {
        for (BlockPos position : PastureSceneGeometry.occupied(candidate.rootPos, candidate.facing)) {
            if (reservations.containsKey(position.func_218275_a())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same test against cleanup reservations, where a position counts only if its id set is
     * non-empty.
     */
    private static boolean overlapsCleanup(
        PastureIndexEntry candidate, Map<Long, Set<UUID>> reservations) {
        for (BlockPos position : PastureSceneGeometry.occupied(candidate.rootPos, candidate.facing)) {
            Set<UUID> owners = reservations.get(position.func_218275_a());
            if (owners != null && !owners.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Claims every occupied block for this pasture; claiming its own block again is allowed, but a
     * block held by another pasture throws.
     */
    private static void indexReservations(Map<Long, UUID> reservations, PastureIndexEntry entry) {
        for (BlockPos position : PastureSceneGeometry.occupied(entry.rootPos, entry.facing)) {
            UUID previous = reservations.put(position.func_218275_a(), entry.pastureId);
            if (previous != null && !previous.equals(entry.pastureId)) {
                throw new IllegalStateException("Overlapping pasture reservation index.");
            }
        }
    }

    /**
     * The two-argument Map.remove deletes a position only while it still maps to this pasture, so
     * another pasture's claim stays.
     */
    private static void removeReservations(Map<Long, UUID> reservations, PastureIndexEntry entry) {
        for (BlockPos position : PastureSceneGeometry.occupied(entry.rootPos, entry.facing)) {
            reservations.remove(position.func_218275_a(), entry.pastureId);
        }
    }

    /**
     * Adds this pasture's id to each occupied position's set, creating the set when needed.
     */
    private static void indexCleanupReservations(
        Map<Long, Set<UUID>> reservations, PastureIndexEntry entry) {
        for (BlockPos position : PastureSceneGeometry.occupied(entry.rootPos, entry.facing)) {
            long key = position.func_218275_a();
            Set<UUID> owners = reservations.get(key);
            if (owners == null) {
                owners = new HashSet<>();
                reservations.put(key, owners);
            }
            owners.add(entry.pastureId);
        }
    }

    /**
     * Positions with no set are skipped, and emptied sets are removed, so hasReservationAt stops
     * reporting them.
     */
    private static void removeCleanupReservations(
        Map<Long, Set<UUID>> reservations, PastureIndexEntry entry) {
        for (BlockPos position : PastureSceneGeometry.occupied(entry.rootPos, entry.facing)) {
            long key = position.func_218275_a();
            Set<UUID> owners = reservations.get(key);
            if (owners == null) {
                continue;
            }
            owners.remove(entry.pastureId);
            if (owners.isEmpty()) {
                reservations.remove(key);
            }
        }
    }

    /**
     * Result of one audit step: a copy of the entry, or null for an empty or stale slot, plus the
     * cursor to pass on the next call.
     */
    public static final class AuditEntry {
        private final PastureIndexEntry entry;
        private final int nextCursor;

        private AuditEntry(PastureIndexEntry entry, int nextCursor) {
            this.entry = entry;
            this.nextCursor = nextCursor;
        }

        public PastureIndexEntry getEntry() {
            return entry;
        }

        public int getNextCursor() {
            return nextCursor;
        }
    }

    /**
     * One pasture record: fixed identity (id, owner, root and horizontal facing) plus the receiver
     * and encoded state image, which updateSnapshot changes in place.
     */
    public static final class PastureIndexEntry {
        public final UUID pastureId;
        public final String ownerId;
        public final BlockPos rootPos;
        public final Direction facing;
        /**
         * Null when no receiver is set; written to NBT only when present.
         */
        public UUID receiverId;
        /**
         * Encoded PastureDomainState; empty until the first snapshot, and checked against a
         * 65,536-byte limit wherever the store reads or replaces it.
         */
        public byte[] stateImage;

        /**
         * Creates an entry with no receiver and an empty state image.
         */
        public PastureIndexEntry(UUID pastureId, String ownerId, BlockPos rootPos, Direction facing) {
            this(pastureId, ownerId, rootPos, facing, null, new byte[0]);
        }

        private PastureIndexEntry(UUID pastureId, String ownerId, BlockPos rootPos,
                Direction facing, UUID receiverId, byte[] stateImage) {
            // The facing must lie on a horizontal axis, so UP and DOWN are refused, and the owner
            // must pass PastureOwnership. The root is stored as an immutable position and the
            // image is cloned.
            if (pastureId == null || !PastureOwnership.isValid(ownerId)
                    || rootPos == null || facing == null
                    || !facing.func_176740_k().func_176722_c()) {
                throw new IllegalArgumentException("Pasture index entry is incomplete.");
            }
            this.pastureId = pastureId;
            this.ownerId = ownerId;
            this.rootPos = rootPos.func_185334_h();
            this.facing = facing;
            this.receiverId = receiverId;
            this.stateImage = stateImage == null ? new byte[0] : stateImage.clone();
        }

        /**
         * The constructor clones the image and the root is already immutable, so a copy shares no
         * mutable state with the original.
         */
        private PastureIndexEntry copy() {
            return new PastureIndexEntry(pastureId, ownerId, rootPos, facing,
                    receiverId, stateImage);
        }

        /**
         * Receiver is written only when present; State is always written, possibly empty.
         */
        private CompoundNBT toNbt() {
            CompoundNBT tag = new CompoundNBT();
            tag.func_186854_a("PastureId", pastureId);
            tag.func_74778_a("Owner", ownerId);
            tag.func_74772_a("Root", rootPos.func_218275_a());
            tag.func_74778_a("Facing", facing.func_176742_j());
            if (receiverId != null) {
                tag.func_186854_a("Receiver", receiverId);
            }
            tag.func_74773_a("State", stateImage);
            return tag;
        }

        /**
         * Throws IllegalStateException for a missing or wrongly typed field, a Receiver that is
         * not a UUID, an image over 65,536 bytes, or an image that names another pasture or owner.
         * An unrecognised facing name or an invalid owner makes the constructor throw
         * IllegalArgumentException; during load, either exception quarantines the tag.
         */
        private static PastureIndexEntry fromNbt(CompoundNBT tag) {
            if (!tag.func_186855_b("PastureId") || !tag.func_150297_b("Owner", TAG_STRING)
                    || !tag.func_150297_b("Root", TAG_LONG)
                    || !tag.func_150297_b("Facing", TAG_STRING)
                    || !tag.func_150297_b("State", TAG_BYTE_ARRAY)
                    || (tag.func_74764_b("Receiver")
                    && !tag.func_186855_b("Receiver"))) {
                throw new IllegalStateException("Malformed pasture index entry.");
            }
            Direction facing = Direction.func_176739_a(tag.func_74779_i("Facing"));
            byte[] stateImage = tag.func_74770_j("State");
            if (stateImage.length > 65_536) {
                throw new IllegalStateException("Oversized pasture state image.");
            }
            PastureIndexEntry entry = new PastureIndexEntry(
                    tag.func_186857_a("PastureId"),
                    tag.func_74779_i("Owner"),
                    BlockPos.func_218283_e(tag.func_74763_f("Root")),
                    facing,
                    tag.func_186855_b("Receiver") ? tag.func_186857_a("Receiver") : null,
                    stateImage);
            // An empty image is accepted without decoding.
            if (stateImage.length > 0) {
                try {
                    PastureDomainState state = PastureStateCodec.decode(stateImage);
                    if (!entry.pastureId.equals(state.getPastureId())
                            || !entry.ownerId.equals(state.getOwnerId())) {
                        throw new IllegalStateException("Pasture state image identity mismatch.");
                    }
                } catch (IOException exception) {
                    throw new IllegalStateException("Corrupt pasture state image.", exception);
                }
            }
            return entry;
        }
    }
}
