/*
 * Keeps a list of marker records under MARKERS_KEY inside an owner's persistent data compound, and
 * lets callers reserve, look up, count, remove and snapshot those records. Each ServerPlayerEntity
 * overload first checks the owner with requireOwner, then calls the CompoundNBT overload with that
 * player's persistent data. Every read goes through readAll, which skips entries that decode to
 * null or repeat an earlier marker id. Most reads also go through readActive, which drops records
 * whose expiry tick has been reached. Either step writes the cleaned list back at once, so even
 * plain queries can change the stored compound.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.Collections;
import java.util.UUID;

import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.vector.Vector3d;

/**
 * Owner-scoped ledger of Teleportation Seal markers, kept in the owner's persistent data.
 * Expired, duplicate or malformed entries are dropped whenever the ledger is read.
 */
public final class TeleportationSealLedger {
    static final String MARKERS_KEY = "iceeramen_namikaze_teleportation_seals";
    private static final String MARKER_ID_KEY = "MarkerId";
    private static final String DIMENSION_KEY = "Dimension";
    private static final String EXPIRY_TICK_KEY = "ExpiryTick";
    private static final String ATTACHED_KEY = "Attached";
    private static final String TARGET_ID_KEY = "TargetId";
    private static final String GROUND_BLOCK_KEY = "GroundBlock";
    private static final String MARKER_X_KEY = "MarkerX";
    private static final String MARKER_Y_KEY = "MarkerY";
    private static final String MARKER_Z_KEY = "MarkerZ";
    /**
     * TAG_LIST and TAG_COMPOUND are the type arguments passed when readAll reads MARKERS_KEY.
     */
    private static final int TAG_LIST = 9;
    private static final int TAG_COMPOUND = 10;

    private TeleportationSealLedger() {
    }

    /**
     * Builds a record from a configured marker owned by this player and reserves it. An
     * unconfigured marker, or one whose getOwnerUuid differs from the owner's func_110124_au,
     * throws instead of returning false. Ground block and position are copied only for unattached
     * markers, which matches the MarkerRecord rule that attached records carry neither.
     */
    static boolean reserve(ServerPlayerEntity owner, TeleportationSealMarkerEntity marker, long now, int cap) {
        requireOwner(owner);
        if (marker == null || !marker.isConfigured() || !owner.func_110124_au().equals(marker.getOwnerUuid())) {
            throw new IllegalArgumentException("Teleportation Seal reservation requires its configured owner marker.");
        }
        MarkerRecord record = new MarkerRecord(marker.func_110124_au(), marker.getDimensionId(), marker.getExpiryTick(),
                marker.isPlayerAttached(), marker.getAttachedPlayerUuid(),
                marker.isPlayerAttached() ? null : marker.getGroundBlock(),
                marker.isPlayerAttached() ? null : marker.func_213303_ch());
        return reserve(owner.getPersistentData(), record, now, cap);
    }

    static boolean isTracked(ServerPlayerEntity owner, UUID markerId, long now) {
        requireOwner(owner);
        return isTracked(owner.getPersistentData(), markerId, now);
    }

    static int countActive(ServerPlayerEntity owner, long now) {
        requireOwner(owner);
        return countActive(owner.getPersistentData(), now);
    }

    /**
     * untrack is the player-facing name for remove and behaves the same.
     */
    static boolean untrack(ServerPlayerEntity owner, UUID markerId, long now) {
        requireOwner(owner);
        return remove(owner.getPersistentData(), markerId, now);
    }

    static java.util.List<UUID> pruneExpired(ServerPlayerEntity owner, long now) {
        requireOwner(owner);
        return pruneExpired(owner.getPersistentData(), now);
    }

    static java.util.List<UUID> removeAttachedTo(ServerPlayerEntity owner, UUID targetId, long now) {
        requireOwner(owner);
        return removeAttachedTo(owner.getPersistentData(), targetId, now);
    }

    static java.util.List<UUID> clear(ServerPlayerEntity owner) {
        requireOwner(owner);
        return clear(owner.getPersistentData());
    }

    /**
     * Returns false when the id is already active, the record is already expired, or the active
     * count has reached cap; expired entries are still cleared from storage in those cases.
     * Otherwise it appends the record last. Example: with cap 3 and three stored records, if one
     * has expired at now, readActive drops it first, leaving 2, so the new record fits.
     */
    static boolean reserve(CompoundNBT ownerData, MarkerRecord record, long now, int cap) {
        requireData(ownerData);
        if (record == null) {
            throw new IllegalArgumentException("Teleportation Seal reservation requires a marker record.");
        }
        if (cap <= 0) {
            throw new IllegalArgumentException("Teleportation Seal reservation requires a positive cap.");
        }
        java.util.List<MarkerRecord> active = readActive(ownerData, now);
        for (MarkerRecord existing : active) {
            if (existing.markerId.equals(record.markerId)) {
                return false;
            }
        }
        if (record.isExpired(now) || active.size() >= cap) {
            return false;
        }
        // Appending keeps the list in insertion order, which snapshotNewestFirst reverses.
        active.add(record);
        write(ownerData, active);
        return true;
    }

    /**
     * A null id is never tracked. A record that has expired at now counts as untracked and is
     * removed from storage as a side effect of readActive.
     */
    static boolean isTracked(CompoundNBT ownerData, UUID markerId, long now) {
        requireData(ownerData);
        if (markerId == null) {
            return false;
        }
        for (MarkerRecord record : readActive(ownerData, now)) {
            if (markerId.equals(record.markerId)) {
                return true;
            }
        }
        return false;
    }

    static int countActive(CompoundNBT ownerData, long now) {
        requireData(ownerData);
        return readActive(ownerData, now).size();
    }

    /**
     * write runs even when nothing matched, so the stored list is rewritten without expired
     * entries either way. The result tells only whether an unexpired entry with markerId was
     * present.
     */
    static boolean remove(CompoundNBT ownerData, UUID markerId, long now) {
        requireData(ownerData);
        if (markerId == null) {
            return false;
        }
        java.util.List<MarkerRecord> active = readActive(ownerData, now);
        boolean removed = active.removeIf(record -> markerId.equals(record.markerId));
        write(ownerData, active);
        return removed;
    }

    /**
     * Unlike readActive, this reports which ids expired, so it uses readAll to keep expired
     * records visible long enough to list them. A missing or empty list leads to func_82580_o on
     * the key and an immutable empty result. Example: expiries 100 and 200 at now 150 return the
     * first id and keep only the second.
     */
    static java.util.List<UUID> pruneExpired(CompoundNBT ownerData, long now) {
        requireData(ownerData);
        java.util.List<MarkerRecord> all = readAll(ownerData);
        if (all.isEmpty()) {
            ownerData.func_82580_o(MARKERS_KEY);
            return Collections.emptyList();
        }
        java.util.List<MarkerRecord> active = new java.util.ArrayList<>();
        java.util.List<UUID> removed = new java.util.ArrayList<>();
        for (MarkerRecord record : all) {
            if (record.isExpired(now)) {
                removed.add(record.markerId);
            } else {
                active.add(record);
            }
        }
        write(ownerData, active);
        return removed;
    }

    /**
     * Only attached records whose targetId equals the given id are removed; ground records never
     * match because their targetId is null. Records that expired are dropped by readActive first
     * and are not part of the returned list.
     */
    static java.util.List<UUID> removeAttachedTo(CompoundNBT ownerData, UUID targetId, long now) {
        requireData(ownerData);
        if (targetId == null) {
            return Collections.emptyList();
        }
        java.util.List<MarkerRecord> active = readActive(ownerData, now);
        java.util.List<UUID> removed = new java.util.ArrayList<>();
        java.util.List<MarkerRecord> retained = new java.util.ArrayList<>();
        for (MarkerRecord record : active) {
            if (record.attached && targetId.equals(record.targetId)) {
                removed.add(record.markerId);
            } else {
                retained.add(record);
            }
        }
        write(ownerData, retained);
        return removed;
    }

    /**
     * Returns every decodable id, expired ones included, then drops the whole key. Malformed or
     * duplicate entries are not reported because readAll has already skipped them.
     */
    static java.util.List<UUID> clear(CompoundNBT ownerData) {
        requireData(ownerData);
        java.util.List<MarkerRecord> all = readAll(ownerData);
        java.util.List<UUID> removed = new java.util.ArrayList<>(all.size());
        for (MarkerRecord record : all) {
            removed.add(record.markerId);
        }
        ownerData.func_82580_o(MARKERS_KEY);
        return removed;
    }

    /**
     * Returns an unmodifiable copy in insertion order, so callers cannot change the ledger through
     * the list; MarkerRecord fields are all final.
     */
    static java.util.List<MarkerRecord> snapshot(CompoundNBT ownerData, long now) {
        requireData(ownerData);
        return Collections.unmodifiableList(new java.util.ArrayList<>(readActive(ownerData, now)));
    }

    static java.util.List<MarkerRecord> snapshotNewestFirst(CompoundNBT ownerData, long now) {
        requireData(ownerData);
        java.util.List<MarkerRecord> newestFirst = new java.util.ArrayList<>(readActive(ownerData, now));
        Collections.reverse(newestFirst);
        return Collections.unmodifiableList(newestFirst);
    }

    /**
     * A record whose expiryTick equals now is already expired (see isExpired). Storage is
     * rewritten only when at least one record expired, apart from any cleanup readAll has already
     * done.
     */
    private static java.util.List<MarkerRecord> readActive(CompoundNBT ownerData, long now) {
        java.util.List<MarkerRecord> all = readAll(ownerData);
        java.util.List<MarkerRecord> active = new java.util.ArrayList<>(all.size());
        boolean changed = false;
        for (MarkerRecord record : all) {
            if (record.isExpired(now)) {
                changed = true;
            } else {
                active.add(record);
            }
        }
        if (changed) {
            write(ownerData, active);
        }
        return active;
    }

    /**
     * If MARKERS_KEY is absent or not of type TAG_LIST, any value stored there is dropped and an
     * empty list is returned. Entries that fail to decode, and later entries repeating an id
     * already kept, are skipped, so the first occurrence wins. If anything was skipped, the
     * cleaned list is written back, which also removes the key when nothing survived.
     */
    private static java.util.List<MarkerRecord> readAll(CompoundNBT ownerData) {
        if (!ownerData.func_150297_b(MARKERS_KEY, TAG_LIST)) {
            if (ownerData.func_74764_b(MARKERS_KEY)) {
                ownerData.func_82580_o(MARKERS_KEY);
            }
            return new java.util.ArrayList<>();
        }
        ListNBT stored = ownerData.func_150295_c(MARKERS_KEY, TAG_COMPOUND);
        java.util.List<MarkerRecord> records = new java.util.ArrayList<>(stored.size());
        boolean corrupt = false;
        for (int index = 0; index < stored.size(); index++) {
            MarkerRecord decoded = MarkerRecord.decode(stored.func_150305_b(index));
            if (decoded == null || containsId(records, decoded.markerId)) {
                corrupt = true;
            } else {
                records.add(decoded);
            }
        }
        if (corrupt) {
            write(ownerData, records);
        }
        return records;
    }

    /**
     * Linear scan over the records kept so far; readAll calls it once per stored entry.
     */
    private static boolean containsId(java.util.List<MarkerRecord> records, UUID markerId) {
        for (MarkerRecord record : records) {
            if (record.markerId.equals(markerId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces the whole stored list with the encoded records in list order. A null or empty list
     * leads to func_82580_o on the key, so this method never stores an empty list.
     */
    private static void write(CompoundNBT ownerData, java.util.List<MarkerRecord> records) {
        if (records == null || records.isEmpty()) {
            ownerData.func_82580_o(MARKERS_KEY);
            return;
        }
        ListNBT stored = new ListNBT();
        for (MarkerRecord record : records) {
            stored.add(record.encode());
        }
        ownerData.func_218657_a(MARKERS_KEY, stored);
    }

    /**
     * Rejects a null player, one whose field_70170_p is null, and one whose
     * field_70170_p.field_72995_K is true.
     */
    private static void requireOwner(ServerPlayerEntity owner) {
        if (owner == null || owner.field_70170_p == null || owner.field_70170_p.field_72995_K) {
            throw new IllegalArgumentException("Teleportation Seal ledger requires a server player.");
        }
    }

    private static void requireData(CompoundNBT ownerData) {
        if (ownerData == null) {
            throw new IllegalArgumentException("Teleportation Seal ledger requires owner data.");
        }
    }

    /**
     * Each record is either attached, with a targetId and no ground data, or unattached, with no
     * targetId and optionally both groundBlock and markerPosition. The constructor enforces these
     * pairings by throwing. decode repeats the checks itself so that bad stored data yields null
     * instead of an exception.
     */
    static final class MarkerRecord {
        private final UUID markerId;
        private final String dimensionId;
        private final long expiryTick;
        private final boolean attached;
        private final UUID targetId;
        private final BlockPos groundBlock;
        private final Vector3d markerPosition;

        /**
         * Form without ground data, valid for attached records and for unattached ones that carry
         * no position.
         */
        MarkerRecord(UUID markerId, String dimensionId, long expiryTick, boolean attached, UUID targetId) {
            this(markerId, dimensionId, expiryTick, attached, targetId, null, null);
        }

        MarkerRecord(UUID markerId, String dimensionId, long expiryTick, boolean attached, UUID targetId,
                BlockPos groundBlock, Vector3d markerPosition) {
            // Examples that throw: attached true with a null targetId; attached false with
            // groundBlock set but markerPosition null; a blank dimension id; a negative expiry;
            // any NaN or infinite coordinate.
            if (markerId == null || dimensionId == null || dimensionId.trim().isEmpty() || expiryTick < 0L
                    || (attached && targetId == null) || (!attached && targetId != null)
                    || (groundBlock == null) != (markerPosition == null)
                    || (attached && groundBlock != null)
                    || (markerPosition != null && !isFinite(markerPosition))) {
                throw new IllegalArgumentException("Invalid Teleportation Seal marker record.");
            }
            this.markerId = markerId;
            this.dimensionId = dimensionId;
            this.expiryTick = expiryTick;
            this.attached = attached;
            this.targetId = targetId;
            // groundBlock is stored as returned by func_185334_h, not as the caller's instance.
            this.groundBlock = groundBlock == null ? null : groundBlock.func_185334_h();
            this.markerPosition = markerPosition;
        }

        UUID getMarkerId() {
            return markerId;
        }

        String getDimensionId() {
            return dimensionId;
        }

        long getExpiryTick() {
            return expiryTick;
        }

        boolean isAttached() {
            return attached;
        }

        UUID getTargetId() {
            return targetId;
        }

        BlockPos getGroundBlock() {
            return groundBlock;
        }

        Vector3d getMarkerPosition() {
            return markerPosition;
        }

        /**
         * A record is expired from the tick equal to expiryTick onward: with expiryTick 200 it is
         * active at 199 and expired at 200.
         */
        boolean isExpired(long now) {
            return now >= expiryTick;
        }

        /**
         * TargetId is written only when present. The four ground keys are written only when
         * groundBlock is set, which the constructor ties to markerPosition also being set.
         */
        private CompoundNBT encode() {
            CompoundNBT encoded = new CompoundNBT();
            encoded.func_186854_a(MARKER_ID_KEY, markerId);
            encoded.func_74778_a(DIMENSION_KEY, dimensionId);
            encoded.func_74772_a(EXPIRY_TICK_KEY, expiryTick);
            encoded.func_74757_a(ATTACHED_KEY, attached);
            if (targetId != null) {
                encoded.func_186854_a(TARGET_ID_KEY, targetId);
            }
            if (groundBlock != null) {
                encoded.func_74772_a(GROUND_BLOCK_KEY, groundBlock.func_218275_a());
                encoded.func_74780_a(MARKER_X_KEY, markerPosition.field_72450_a);
                encoded.func_74780_a(MARKER_Y_KEY, markerPosition.field_72448_b);
                encoded.func_74780_a(MARKER_Z_KEY, markerPosition.field_72449_c);
            }
            return encoded;
        }

        /**
         * Returns null for an entry that lacks a required key of the expected type, has a blank
         * dimension or a negative expiry, or has an attached flag that disagrees with TargetId
         * being present. readAll treats null as corrupt and drops the entry.
         */
        private static MarkerRecord decode(CompoundNBT encoded) {
            if (encoded == null || !encoded.func_186855_b(MARKER_ID_KEY) || !encoded.func_150297_b(DIMENSION_KEY, 8)
                    || !encoded.func_150297_b(EXPIRY_TICK_KEY, 99)
                    || !encoded.func_150297_b(ATTACHED_KEY, 1)) {
                return null;
            }
            String dimensionId = encoded.func_74779_i(DIMENSION_KEY);
            long expiryTick = encoded.func_74763_f(EXPIRY_TICK_KEY);
            boolean attached = encoded.func_74767_n(ATTACHED_KEY);
            UUID targetId = encoded.func_186855_b(TARGET_ID_KEY) ? encoded.func_186857_a(TARGET_ID_KEY) : null;
            if (dimensionId.trim().isEmpty() || expiryTick < 0L || attached != (targetId != null)) {
                return null;
            }
            BlockPos groundBlock = null;
            Vector3d markerPosition = null;
            // Any one of the four ground keys being present means all four must be present with
            // the expected types, and the record must be unattached. For example, a stray MarkerX
            // on its own invalidates the whole entry.
            boolean hasGroundPosition = encoded.func_74764_b(GROUND_BLOCK_KEY) || encoded.func_74764_b(MARKER_X_KEY)
                    || encoded.func_74764_b(MARKER_Y_KEY) || encoded.func_74764_b(MARKER_Z_KEY);
            if (hasGroundPosition) {
                if (attached || !encoded.func_150297_b(GROUND_BLOCK_KEY, 4)
                        || !encoded.func_150297_b(MARKER_X_KEY, 99) || !encoded.func_150297_b(MARKER_Y_KEY, 99)
                        || !encoded.func_150297_b(MARKER_Z_KEY, 99)) {
                    return null;
                }
                groundBlock = BlockPos.func_218283_e(encoded.func_74763_f(GROUND_BLOCK_KEY));
                markerPosition = new Vector3d(encoded.func_74769_h(MARKER_X_KEY), encoded.func_74769_h(MARKER_Y_KEY),
                        encoded.func_74769_h(MARKER_Z_KEY));
                if (!isFinite(markerPosition)) {
                    return null;
                }
            }
            return new MarkerRecord(encoded.func_186857_a(MARKER_ID_KEY), dimensionId, expiryTick, attached, targetId,
                    groundBlock, markerPosition);
        }

        /**
         * Rejects NaN and infinite values on any of the three axes.
         */
        private static boolean isFinite(Vector3d position) {
            return Double.isFinite(position.field_72450_a) && Double.isFinite(position.field_72448_b)
                    && Double.isFinite(position.field_72449_c);
        }
    }
}
