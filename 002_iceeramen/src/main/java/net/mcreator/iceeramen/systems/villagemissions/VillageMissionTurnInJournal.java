/*
 * Keeps an append-only, checksummed log of procurement turn-in records beside the village missions
 * world data, with one State per MinecraftServer that holds the newest record for each receipt,
 * the highest sequence and a checkpoint floor. The append method validates a PREPARED, COMMITTED,
 * ABORTED or ACKNOWLEDGED record, writes and fsyncs it, reads it back, and only then updates
 * State. synchronize replays those records into a VillageMissionSavedData and journals settlements
 * the log lacks. When the file has grown enough or nears its ceiling, one background thread writes
 * a compacted image, verifies it by reloading it, and atomically moves it over the log unless the
 * file changed meanwhile. Its outcome is left as a receipt that publishCompletedCompaction applies
 * on a caller's thread, and most entry points call that first. Any write, load or compaction
 * failure can mark State unhealthy, after which the queries fail closed.
 */
package net.mcreator.iceeramen.systems.villagemissions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.nio.channels.FileChannel;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.CRC32;

import net.mcreator.iceeramen.systems.diagnostics.IceeServerDiagnostics;
import net.mcreator.iceeramen.systems.persistence.ServerTargetedPersistence;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.NBTSizeTracker;
import net.minecraft.server.MinecraftServer;

/** Write-ahead journal for procurement turn-ins. */
final class VillageMissionTurnInJournal {
    /**
     * Every record must carry this Format value; validRecord rejects any other, so records with a
     * different format make load fail.
     */
    static final int FORMAT = 1;
    /**
     * Cap on one encoded payload, 262,144 bytes; append refuses larger records and load treats a
     * larger length in a header as corruption.
     */
    static final int MAX_RECORD_BYTES = 256 * 1024;
    /**
     * Growth since the last compacted image that makes compaction due: 4,194,304 bytes.
     */
    static final long COMPACT_AT_BYTES = 4L * 1024L * 1024L;
    /**
     * Hard ceiling of 8,388,608 bytes; append refuses a frame that would pass it and load refuses
     * a file above it.
     */
    static final long MAX_FILE_BYTES = 8L * 1024L * 1024L;
    /**
     * Cap on live records (PREPARED or COMMITTED), checked as a projected count on append and as
     * an actual count on load and compaction.
     */
    static final int MAX_LIVE_RECORDS = 1024;
    /**
     * Cap on tracked receipts of any phase; new receipts are refused at this count, but existing
     * ones can still be updated.
     */
    static final int MAX_TRACKED_RECORDS = 4096;

    /**
     * Marker written first in every frame; a mismatch while loading is corruption, not a torn
     * tail.
     */
    private static final int MAGIC = 0x49525054;
    /**
     * Frame header: three ints holding the marker, the payload length and the CRC32 of the
     * payload.
     */
    private static final int HEADER_BYTES = 12;
    /**
     * Room kept below the ceiling: 12 + 4 × 262,144 = 1,048,588 bytes, so early compaction starts
     * once the file reaches 8,388,608 − 1,048,588 = 7,340,020 bytes.
     */
    private static final long COMPACTION_HEADROOM_BYTES = HEADER_BYTES + 4L * MAX_RECORD_BYTES;
    private static final String FILE_NAME = "iceeramen_procurement_turn_ins.wal";
    /**
     * Per-server state with weak keys, so a State becomes collectable once its server is no longer
     * referenced; state() also locks this map so that its check and insert happen as one step.
     */
    private static final Map<MinecraftServer, State> STATES = Collections.synchronizedMap(new WeakHashMap<>());
    // One canonical target has at most one owner.
    private static final Object WAL_INSTALL_MONITOR = new Object();
    /**
     * Maps a normalized absolute journal path to the State allowed to write it; a later
     * registration for the same path replaces the earlier one, and the older State then fails
     * owner checks and becomes unhealthy.
     */
    private static final Map<Path, WeakReference<State>> WAL_TARGET_OWNERS = new HashMap<>();
    /**
     * States with a compaction queued or running; added in scheduleCompaction and removed in
     * runCompaction's finally block, and the waiting methods watch it.
     */
    private static final Set<State> ACTIVE_COMPACTIONS = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Gives each compaction request its own id, used in its temporary file name and passed to the
     * test hook.
     */
    private static final AtomicLong NEXT_COMPACTION_ID = new AtomicLong();
    /**
     * A single thread, so compactions from all servers run one at a time; it is a daemon thread,
     * so it does not keep the JVM running.
     */
    private static final ExecutorService COMPACTOR = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "IceeRamen procurement turn-in WAL compactor");
            thread.setDaemon(true);
            thread.setPriority(Thread.MIN_PRIORITY);
            return thread;
        }
    });
    /**
     * Read once per call in invokeCompactionHook; volatile so the compactor thread sees a hook set
     * from another thread.
     */
    private static volatile CompactionTestHook compactionTestHook;

    /**
     * PREPARED and COMMITTED are the live phases, ABORTED and ACKNOWLEDGED are terminal, and
     * HIGH_WATER is a control marker that only compaction writes.
     */
    enum Phase { PREPARED, COMMITTED, ABORTED, ACKNOWLEDGED, HIGH_WATER }

    private VillageMissionTurnInJournal() {}

    /**
     * Brings one saved-data instance and the journal into agreement; returns true only when the
     * journal is healthy, the saved checkpoint lies between the floor and the journal sequence,
     * every record applied, every missing settlement was journaled and any due compaction was
     * scheduled.
     */
    static boolean synchronize(MinecraftServer server, VillageMissionSavedData data) {
        if (server == null || data == null) return false;
        State state = state(server);
        // Publishing first lets a finished compaction's reclaimed receipts, floor and health take
        // effect before the checks below.
        publishCompletedCompaction(state);
        if (!state.healthy) return false;
        // A saved checkpoint ahead of the journal means journal pages were lost.
        if (data.durableTurnInJournalCheckpointSequence() > state.sequence) {
            state.healthy = false;
            return false;
        }
        // A saved checkpoint below the retained floor cannot belong to this journal.
        if (data.durableTurnInJournalCheckpointSequence() < state.checkpointFloor) {
            state.healthy = false;
            return false;
        }
        // Keeps the highest checkpoint seen, because compaction reclaims only terminal records at
        // or below it.
        state.durableCheckpointSequence = Math.max(state.durableCheckpointSequence,
                data.durableTurnInJournalCheckpointSequence());
        // applied holds the journal sequence this saved-data instance was last synced at; replay
        // is skipped only when that equals the current sequence. Example: applied 40 and sequence
        // 40 skips; sequence 41 replays every record, not just the new one.
        Long applied = state.applied.get(data);
        if (applied == null || applied != state.sequence) {
            // Replays in insertion order; a rejected record returns false without marking the
            // journal unhealthy.
            for (CompoundNBT record : state.latest.values()) {
                if (!data.applyTurnInJournalRecord(record)) return false;
            }
        }
        // Journal every settlement the saved data knows about but the journal does not.
        for (String receipt : data.turnInSettlementReceipts()) {
            if (state.latest.containsKey(receipt)) continue;
            VillageMissionInstance instance = data.turnInSettlementInstance(receipt);
            if (instance == null) return false;
            // The phase follows the saved data's committed flag, so a settlement already committed
            // there is journaled directly as COMMITTED, which validTransition allows for a receipt
            // with no prior record.
            String phase = data.isTurnInCommitted(receipt) ? Phase.COMMITTED.name() : Phase.PREPARED.name();
            // Each append advances the sequence by one; the first refusal stops the loop, and that
            // append may already have marked the journal unhealthy.
            if (!append(server, data, instance, receipt, Phase.valueOf(phase))) return false;
        }
        // Compaction is also due once as many receipts are tracked as append accepts before it
        // refuses new ones.
        if ((state.latest.size() >= MAX_TRACKED_RECORDS || compactionMaintenanceNeeded(state)) && !state.compactionInFlight) {
            // Here any scheduling refusal, including an image that cannot be built, marks the
            // journal unhealthy.
            if (!scheduleCompaction(state, data.durableTurnInJournalCheckpointSequence())) {
                state.healthy = false;
                return false;
            }
        }
        // Reached only after everything succeeded, so the next call with no new records skips the
        // replay.
        state.applied.put(data, state.sequence);
        return true;
    }

    /**
     * Returns the Sequence of the COMMITTED record for the receipt only when its receipt, instance
     * id and owner match the live instance; otherwise, and on any unhealthy journal, 0, which no
     * valid record carries because sequences start at 1.
     */
    static long committedSequence(MinecraftServer server, VillageMissionInstance instance, String receipt) {
        if (server == null || instance == null || receipt == null) return 0L;
        State state = state(server);
        publishCompletedCompaction(state);
        if (!state.healthy) return 0L;
        CompoundNBT record = state.latest.get(receipt);
        return record != null && Phase.COMMITTED.name().equals(record.func_74779_i("Phase"))
                && recordBindingMatchesInstance(record, instance, receipt)
                ? record.func_74763_f("Sequence") : 0L;
    }

    /**
     * Returns the sequence the saved data may store as its durable checkpoint; synchronizing first
     * means the saved data already reflects every record up to that sequence, and 0 signals
     * failure.
     */
    static long checkpointSequence(MinecraftServer server, VillageMissionSavedData data) {
        if (!synchronize(server, data)) return 0L;
        State state = state(server);
        return state.healthy ? state.sequence : 0L;
    }

    /**
     * Fails closed: on bad input or an unhealthy journal it returns true, so callers treat the
     * receipt as possibly in flight; false comes only from a healthy journal with no record or a
     * terminal one for the receipt.
     */
    static boolean hasPotentialRecoveryEvidence(MinecraftServer server, String receipt) {
        if (server == null || receipt == null || receipt.isEmpty()) return true;
        State state = state(server);
        publishCompletedCompaction(state);
        if (!state.healthy) return true;
        CompoundNBT record = state.latest.get(receipt);
        if (record == null) return false;
        String phase = record.func_74779_i("Phase");
        return Phase.PREPARED.name().equals(phase) || Phase.COMMITTED.name().equals(phase);
    }

    /**
     * The opposite polarity to hasPotentialRecoveryEvidence: any doubt yields false, and true
     * needs a healthy journal holding a COMMITTED record.
     */
    static boolean isCommittedEvidence(MinecraftServer server, String receipt) {
        if (server == null || receipt == null || receipt.isEmpty()) return false;
        State state = state(server);
        publishCompletedCompaction(state);
        if (!state.healthy) return false;
        CompoundNBT record = state.latest.get(receipt);
        return record != null && Phase.COMMITTED.name().equals(record.func_74779_i("Phase"));
    }

    /**
     * Reads the file size without loading or creating State; 0 when the file is absent and −1 when
     * the size cannot be read.
     */
    static long fileSizeForDiagnostics(MinecraftServer server) {
        if (server == null) return 0L;
        Path path = journalPath(server);
        try {
            return Files.exists(path) ? Files.size(path) : 0L;
        } catch (IOException ignored) {
            return -1L;
        }
    }

    /**
     * Builds the record with sequence state.sequence + 1 (41 becomes 42), checks it against the
     * receipt's prior record and both caps, writes it under the install monitor, and only after a
     * verified write updates sequence, latest and fileGeneration.
     */
    static boolean append(MinecraftServer server, VillageMissionSavedData data,
            VillageMissionInstance instance, String receipt, Phase phase) {
        if (server == null || data == null || instance == null || receipt == null || phase == null) return false;
        State state = state(server);
        publishCompletedCompaction(state);
        if (!state.healthy) return false;
        CompoundNBT prior = state.latest.get(receipt);
        // prior is passed so terminal records can keep its binding and an ACKNOWLEDGED record can
        // chain its CommittedSequence.
        CompoundNBT record = createRecord(data, instance, receipt, phase, state.sequence + 1L, prior);
        if (!validRecord(record) || !validTransition(prior, record, false)) return false;
        // Counts live records as they would be after replacing the receipt's prior record.
        if (!withinLiveRecordLimit(state.latest, receipt, record)) return false;
        // Only a receipt not yet tracked is refused at the tracked cap.
        if (!state.latest.containsKey(receipt) && state.latest.size() >= MAX_TRACKED_RECORDS) return false;
        boolean compact;
        synchronized (WAL_INSTALL_MONITOR) {
            // A State whose path now belongs to another registration must not write; a failed or
            // refused write marks it unhealthy because file and memory may no longer match.
            if (walTargetOwner(state.path) != state || !append(state.path, record)) {
                state.healthy = false;
                return false;
            }
            state.durableCheckpointSequence = Math.max(state.durableCheckpointSequence,
                    data.durableTurnInJournalCheckpointSequence());
            state.sequence = record.func_74763_f("Sequence");
            state.latest.put(receipt, record.func_74737_b());
            // The generation bump tells a compaction captured earlier that its image lacks this
            // record, so the compaction ends as STALE instead of installing.
            state.fileGeneration += 1L;
            // Decided under the monitor but scheduled after it is released; scheduleCompaction
            // takes the monitor itself.
            compact = compactionMaintenanceNeeded(state);
        }
        // This saved data produced the record, so its applied sequence moves too and the next
        // synchronize does not replay.
        state.applied.put(data, state.sequence);
        if (compact && !state.compactionInFlight && !scheduleCompaction(state,
                data.durableTurnInJournalCheckpointSequence())) {
            state.healthy = false;
            return false;
        }
        return state.healthy;
    }

    /**
     * Live phases embed the settlement and instance snapshots that replay needs; terminal phases
     * carry only the receipt, instance id and owner, plus CommittedSequence for ACKNOWLEDGED.
     */
    private static CompoundNBT createRecord(VillageMissionSavedData data, VillageMissionInstance instance,
            String receipt, Phase phase, long sequence, CompoundNBT prior) {
        CompoundNBT record = new CompoundNBT();
        record.func_74768_a("Format", FORMAT);
        record.func_74772_a("Sequence", sequence);
        record.func_74778_a("Phase", phase.name());
        // A null receipt becomes an empty string, which fails the digest check in validRecord.
        record.func_74778_a("Receipt", receipt == null ? "" : receipt);
        if (instance != null) {
            record.func_186854_a("InstanceId", instance.instanceId);
            // A null owner leaves Owner absent, which validRecord rejects for every phase except
            // HIGH_WATER.
            UUIDs.put(record, "Owner", instance.getTurnInOwnerId());
        }
        // Terminal records keep the binding of the record they replace.
        if ((phase == Phase.ABORTED || phase == Phase.ACKNOWLEDGED) && prior != null
                && prior.func_186855_b("InstanceId") && prior.func_186855_b("Owner")) {
            record.func_186854_a("InstanceId", prior.func_186857_a("InstanceId"));
            record.func_186854_a("Owner", prior.func_186857_a("Owner"));
        }
        // These phases read instance without a null check; append has already refused a null
        // instance.
        if (phase == Phase.PREPARED || phase == Phase.COMMITTED) {
            record.func_218657_a("Settlement", data.turnInSettlement(receipt));
            record.func_218657_a("Instance", instance.toNbt());
        } else if (phase == Phase.ACKNOWLEDGED && prior != null) {
            if (Phase.COMMITTED.name().equals(prior.func_74779_i("Phase"))) {
                record.func_74772_a("CommittedSequence", prior.func_74763_f("Sequence"));
            } else if (Phase.ACKNOWLEDGED.name().equals(prior.func_74779_i("Phase"))
                    && prior.func_150297_b("CommittedSequence", 99)) {
                record.func_74772_a("CommittedSequence", prior.func_74763_f("CommittedSequence"));
            }
        }
        return record;
    }

    /**
     * Writes one frame (marker, length, CRC32, payload) at the end of the file, forces it to disk,
     * reads it back, and on first creation also syncs the directory; every failure, including an
     * I/O error, returns false.
     */
    static boolean append(Path path, CompoundNBT record) {
        if (path == null || !validRecord(record)) return false;
        byte[] payload;
        try { payload = encode(record); } catch (IOException ignored) { return false; }
        // The length check must happen before writing, because load treats a length outside
        // 1..262,144 as corruption.
        if (payload.length <= 0 || payload.length > MAX_RECORD_BYTES) return false;
        try {
            Path parent = path.getParent();
            if (parent != null) Files.createDirectories(parent);
            boolean existed = Files.exists(path);
            if (existed) {
                long existingBytes = Files.size(path);
                // Written as a subtraction so the sum cannot overflow; it refuses when existing +
                // 12 + payload would exceed 8,388,608. Example: a 4,096-byte payload needs
                // existingBytes ≤ 8,384,500.
                if (existingBytes >= MAX_FILE_BYTES || existingBytes > MAX_FILE_BYTES - HEADER_BYTES - payload.length) return false;
            }
            CRC32 crc = new CRC32();
            crc.update(payload);
            try (RandomAccessFile file = new RandomAccessFile(path.toFile(), "rw");
                    FileChannel channel = file.getChannel()) {
                // Seeks to the current end, which is a frame boundary because state() truncates
                // any torn tail before the first append.
                long start = file.length();
                file.seek(start);
                file.writeInt(MAGIC);
                file.writeInt(payload.length);
                // The CRC is stored as its low 32 bits, and load compares it with the same int
                // cast.
                file.writeInt((int) crc.getValue());
                file.write(payload);
                // Content and metadata reach the device before the read-back below, so the
                // verification checks bytes that are already durable.
                channel.force(true);
                if (!verifyRecordAt(file, start, payload, (int) crc.getValue())) return false;
            }
            // A new file's directory entry must also be synced, or the file could vanish after a
            // crash.
            if (!existed && !forceDirectory(parent)) return false;
            return true;
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * Reads frames in order and keeps the newest record per receipt, the last sequence, the
     * checkpoint floor, the offset after the last accepted frame and the offset after the last
     * HIGH_WATER marker; a missing file is a healthy, empty journal.
     */
    static LoadResult load(Path path) {
        LinkedHashMap<String, CompoundNBT> latest = new LinkedHashMap<>();
        if (path == null || !Files.exists(path)) return new LoadResult(true, 0L, latest, false);
        long lastGood = 0L, sequence = 0L;
        long checkpointFloor = 0L;
        long compactedFileSize = 0L;
        boolean partialTail = false;
        try (RandomAccessFile file = new RandomAccessFile(path.toFile(), "r")) {
            long length = file.length();
            // A file above the ceiling is treated as corrupt and not loaded.
            if (length > MAX_FILE_BYTES) return new LoadResult(false, sequence, latest, false);
            while (file.getFilePointer() < length) {
                long remaining = length - file.getFilePointer();
                // Fewer than 12 bytes left is taken as an interrupted append, not corruption; the
                // loop stops and repairPartialTail can trim it.
                if (remaining < HEADER_BYTES) { partialTail = true; break; }
                int magic = file.readInt(), payloadLength = file.readInt(), expectedCrc = file.readInt();
                // A complete header with a wrong marker or an impossible length is corruption, and
                // the whole load is unhealthy.
                if (magic != MAGIC || payloadLength <= 0 || payloadLength > MAX_RECORD_BYTES) {
                    return new LoadResult(false, sequence, latest, false);
                }
                // A header whose payload was cut short is also a torn tail.
                if (length - file.getFilePointer() < payloadLength) { partialTail = true; break; }
                byte[] payload = new byte[payloadLength];
                file.readFully(payload);
                CRC32 crc = new CRC32();
                crc.update(payload);
                // A full frame whose checksum differs is corruption, unlike a torn tail.
                if ((int) crc.getValue() != expectedCrc) return new LoadResult(false, sequence, latest, false);
                CompoundNBT record;
                try {
                    record = decode(payload);
                } catch (RuntimeException invalid) {
                    return new LoadResult(false, sequence, latest, false);
                }
                boolean control = Phase.HIGH_WATER.name().equals(record.func_74779_i("Phase"));
                // Sequences must not go backwards; only a control record may repeat one.
                if (!validRecord(record) || record.func_74763_f("Sequence") < sequence
                        || (!control && record.func_74763_f("Sequence") == sequence)) {
                    return new LoadResult(false, sequence, latest, false);
                }
                sequence = record.func_74763_f("Sequence");
                if (control) {
                    long nextFloor = Math.max(0L, record.func_74763_f("CheckpointFloor"));
                    // The floor never decreases and never passes the high-water sequence.
                    if (nextFloor < checkpointFloor || nextFloor > sequence) {
                        // A marker that lowers the floor or puts it above its own sequence makes
                        // the load unhealthy.
                        return new LoadResult(false, sequence, latest, false, lastGood, checkpointFloor);
                    }
                    checkpointFloor = nextFloor;
                    // The offset just after the marker becomes the growth baseline, so only bytes
                    // appended after the compacted image count toward compaction.
                    compactedFileSize = file.getFilePointer();
                } else {
                    String receipt = record.func_74779_i("Receipt");
                    CompoundNBT prior = latest.get(receipt);
                    // Works on a separate record so the fill below does not touch the decoded one.
                    CompoundNBT normalized = record.func_74737_b();
                    // ACKNOWLEDGED records without CommittedSequence take it from
                    // their COMMITTED or ACKNOWLEDGED predecessor.
                    if (Phase.ACKNOWLEDGED.name().equals(normalized.func_74779_i("Phase"))
                            && !normalized.func_150297_b("CommittedSequence", 99) && prior != null
                            && (Phase.COMMITTED.name().equals(prior.func_74779_i("Phase"))
                                    || Phase.ACKNOWLEDGED.name().equals(prior.func_74779_i("Phase"))
                                        && prior.func_150297_b("CommittedSequence", 99))) {
                        // Example: prior COMMITTED at 17 gives 17; prior ACKNOWLEDGED carrying 17
                        // passes 17 on.
                        normalized.func_74772_a("CommittedSequence", Phase.COMMITTED.name().equals(prior.func_74779_i("Phase"))
                                ? prior.func_74763_f("Sequence") : prior.func_74763_f("CommittedSequence"));
                    }
                    // Passing true lets a receipt's first record be terminal, since a compacted
                    // image keeps only each receipt's newest record.
                    if (!validTransition(prior, normalized, true)) {
                        return new LoadResult(false, sequence, latest, false);
                    }
                    latest.put(receipt, normalized);
                }
                // Updated only after a frame is fully accepted, so truncating here removes exactly
                // the torn bytes.
                lastGood = file.getFilePointer();
            }
        } catch (IOException ignored) {
            return new LoadResult(false, sequence, latest, false);
        }
        // Fail closed if live records exceed the live attempt capacity.
        if (liveCount(latest) > MAX_LIVE_RECORDS) return new LoadResult(false, sequence, latest, partialTail);
        // Only this healthy return carries the floor and compactedFileSize that State starts from.
        return new LoadResult(true, sequence, latest, partialTail, lastGood, checkpointFloor, compactedFileSize);
    }

    /**
     * Truncates a healthy journal to its last good frame and forces the change; an unhealthy
     * result returns false, and no tail (or a null path) returns true without touching the file.
     */
    static boolean repairPartialTail(Path path, LoadResult result) {
        if (result == null || !result.healthy) return false;
        if (path == null || !result.partialTail) return true;
        try (RandomAccessFile file = new RandomAccessFile(path.toFile(), "rw");
                FileChannel channel = file.getChannel()) {
            // Without the truncation, the next append would follow garbage and the following load
            // would fail on the marker check.
            file.setLength(result.lastGoodOffset);
            channel.force(true);
            return true;
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * Builds the image, writes and verifies it in a temporary file, then installs it; the
     * temporary file is deleted whether or not that succeeds.
     */
    private static boolean compact(Path path, Map<String, CompoundNBT> latest, long highWater,
            long durableCheckpointSequence, long existingCheckpointFloor) {
        CompactionImage image = compactionImage(latest, highWater, durableCheckpointSequence,
                existingCheckpointFloor);
        if (path == null || image == null) return false;
        // Prepare and verify the image in a temporary file before replacing the journal.
        Path temporary = path.resolveSibling(path.getFileName().toString() + ".compact.tmp");
        try {
            return prepareCompactionImage(temporary, image.retained, highWater, image.checkpointFloor)
                    && installCompactionImage(temporary, path);
        } finally {
            deleteTemporary(temporary);
        }
    }

    /**
     * Splits latest into retained records and reclaimed receipts; terminal records at or below the
     * durable checkpoint are reclaimed, and the floor rises to the highest of them. Example:
     * checkpoint 50, ABORTED at 40, ACKNOWLEDGED at 55, existing floor 10 gives retained {55},
     * reclaimed {40} and floor 40.
     */
    private static CompactionImage compactionImage(Map<String, CompoundNBT> latest, long highWater,
            long durableCheckpointSequence, long existingCheckpointFloor) {
        if (latest == null || highWater < 0L || liveCount(latest) > MAX_LIVE_RECORDS) return null;
        LinkedHashMap<String, CompoundNBT> retained = new LinkedHashMap<>();
        Set<String> reclaimed = new HashSet<>();
        long checkpointFloor = Math.max(0L, existingCheckpointFloor);
        for (Map.Entry<String, CompoundNBT> entry : latest.entrySet()) {
            CompoundNBT record = entry.getValue();
            if (!validRecord(record) || Phase.HIGH_WATER.name().equals(record.func_74779_i("Phase"))
                    || record.func_74763_f("Sequence") > highWater) return null;
            if (canReclaimTerminal(record, durableCheckpointSequence)) {
                // Reclaimed terminal records raise the checkpoint floor.
                reclaimed.add(entry.getKey());
                checkpointFloor = Math.max(checkpointFloor, record.func_74763_f("Sequence"));
            } else {
                retained.put(entry.getKey(), record);
            }
        }
        // The result must still load: the floor cannot pass the marker's sequence, and the
        // retained records must fit the tracked cap.
        if (checkpointFloor > highWater || retained.size() > MAX_TRACKED_RECORDS) return null;
        return new CompactionImage(retained, reclaimed, checkpointFloor);
    }

    /**
     * Captures the State's current records, sequence and floor as the image source.
     */
    private static boolean scheduleCompaction(State state, long durableCheckpointSequence) {
        return state != null
                && scheduleCompaction(state, state.latest, state.sequence, durableCheckpointSequence, state.checkpointFloor);
    }

    /**
     * Under the monitor, verifies ownership, builds the image, records the file generation, and
     * marks the State in flight and active before handing the request to the compactor; it returns
     * true when a compaction is already running.
     */
    private static boolean scheduleCompaction(State state, Map<String, CompoundNBT> latest,
            long highWater, long durableCheckpointSequence, long existingCheckpointFloor) {
        if (state == null || latest == null || !state.healthy) return false;
        CompactionRequest request;
        synchronized (WAL_INSTALL_MONITOR) {
            // Coalesces requests; newer growth is reconsidered when the running compaction is
            // published.
            if (state.compactionInFlight) return true;
            if (walTargetOwner(state.path) != state) {
                state.healthy = false;
                return false;
            }
            CompactionImage image = compactionImage(latest, highWater,
                    durableCheckpointSequence, existingCheckpointFloor);
            // An unbuildable image returns false without marking unhealthy; the caller decides.
            if (image == null) return false;
            state.durableCheckpointSequence = Math.max(state.durableCheckpointSequence,
                    durableCheckpointSequence);
            request = new CompactionRequest(state, image.retained, highWater, image.checkpointFloor,
                    image.reclaimed, state.fileGeneration, NEXT_COMPACTION_ID.incrementAndGet());
            state.compactionInFlight = true;
            ACTIVE_COMPACTIONS.add(state);
        }
        try {
            COMPACTOR.execute(new Runnable() {
                @Override public void run() { runCompaction(request); }
            });
            return true;
        } catch (RuntimeException failure) {
            synchronized (WAL_INSTALL_MONITOR) {
                state.compactionInFlight = false;
                state.healthy = false;
            }
            ACTIVE_COMPACTIONS.remove(state);
            // Wakes threads waiting in the await and drain methods so they notice the State left
            // ACTIVE_COMPACTIONS.
            synchronized (state.compactionMonitor) { state.compactionMonitor.notifyAll(); }
            return false;
        }
    }

    /**
     * Runs on the compactor thread: prepares a per-request temporary image outside the monitor,
     * then, under it, installs only if this State still owns the path and no append happened since
     * capture. The outcome stays FAILURE unless prepare and install both succeed.
     */
    private static void runCompaction(CompactionRequest request) {
        Path temporary = request.state.path.resolveSibling(request.state.path.getFileName().toString()
                + ".compact." + request.requestId + ".tmp");
        CompactionStatus status = CompactionStatus.FAILURE;
        long installedBytes = 0L;
        try (IceeServerDiagnostics.Scope ignored = IceeServerDiagnostics
                .beginCritical("village_mission.turn_in_journal.async_compact_total",
                        request.retained.size(), "journal_records")) {
            if (prepareCompactionImage(temporary, request.retained, request.highWater,
                    request.checkpointFloor)) {
                invokeCompactionHook(request.requestId, "BEFORE_INSTALL");
                synchronized (WAL_INSTALL_MONITOR) {
                    invokeCompactionHook(request.requestId, "INSTALL_LOCKED");
                    if (walTargetOwner(request.state.path) != request.state) {
                        status = CompactionStatus.SUPERSEDED;
                    } else if (request.state.fileGeneration != request.fileGeneration) {
                        status = CompactionStatus.STALE;
                    } else if (installCompactionImage(temporary, request.state.path)) {
                        // Installing counts as a file change, so any other capture taken before it
                        // would be treated as stale.
                        request.state.fileGeneration += 1L;
                        installedBytes = fileSize(request.state.path);
                        invokeCompactionHook(request.requestId, "AFTER_INSTALL");
                        status = CompactionStatus.SUCCESS;
                    }
                }
            }
        } catch (Throwable failure) {
            status = CompactionStatus.FAILURE;
        } finally {
            deleteTemporary(temporary);
            // The State leaves ACTIVE_COMPACTIONS and its receipt is stored under the same monitor
            // the waiters use, so a waiter cannot miss the notification; State contents are left
            // for publishCompletedCompaction.
            synchronized (request.state.compactionMonitor) {
                ACTIVE_COMPACTIONS.remove(request.state);
                request.state.completedCompaction = new CompactionReceipt(request, status, installedBytes);
                request.state.compactionMonitor.notifyAll();
            }
        }
    }

    /**
     * Passes the request id and a named point in the install; anything it throws aborts that
     * compaction.
     */
    private static void invokeCompactionHook(long requestId, String phase) throws IOException {
        CompactionTestHook hook = compactionTestHook;
        if (hook != null) hook.atPhase(requestId, phase);
    }

    /**
     * Takes the pending receipt exactly once and applies it: SUCCESS drops reclaimed receipts not
     * rewritten since capture, raises the floor and resets the growth baseline; FAILURE and
     * SUPERSEDED mark unhealthy; STALE changes nothing. A retry may then be scheduled.
     */
    private static void publishCompletedCompaction(State state) {
        if (state == null) return;
        CompactionReceipt receipt;
        synchronized (state.compactionMonitor) {
            receipt = state.completedCompaction;
            if (receipt == null) return;
            state.completedCompaction = null;
        }
        boolean retry = false;
        synchronized (WAL_INSTALL_MONITOR) {
            state.compactionInFlight = false;
            state.lastPublishedCompactionStatus = receipt.status;
            CompactionRequest request = receipt.request;
            if (receipt.status == CompactionStatus.SUCCESS) {
                state.compactedFileSize = Math.max(0L, receipt.installedBytes);
                // Drop reclaimed receipts unless a newer record arrived after the capture.
                for (String reclaimed : request.reclaimedReceipts) {
                    CompoundNBT current = state.latest.get(reclaimed);
                    // Example: a receipt reclaimed from a capture at high water 60 but rewritten
                    // as PREPARED at 63 stays tracked.
                    if (current == null || current.func_74763_f("Sequence") > request.highWater) continue;
                    state.latest.remove(reclaimed);
                }
                // The floor only ever rises.
                state.checkpointFloor = Math.max(state.checkpointFloor, request.checkpointFloor);
            } else if (receipt.status == CompactionStatus.FAILURE
                    || receipt.status == CompactionStatus.SUPERSEDED) {
                state.healthy = false;
                return;
            }
            // STALE reschedules while maintenance is still due; SUCCESS reschedules only if
            // appends during the compaction already added 4,194,304 bytes beyond the installed
            // image.
            retry = state.healthy && (receipt.status == CompactionStatus.STALE
                    ? compactionMaintenanceNeeded(state)
                    : receipt.status == CompactionStatus.SUCCESS
                        && compactionGrowthBytes(state) >= COMPACT_AT_BYTES);
        }
        if (retry && !scheduleCompaction(state, state.durableCheckpointSequence)) {
            state.healthy = false;
        }
    }

    /**
     * Growth is the current size minus the baseline, with the baseline clamped to the current
     * size. Example: baseline 1,000,000 and size 5,200,000 give 4,200,000, which reaches
     * 4,194,304. An unreadable size reads as Long.MAX_VALUE, which makes growth huge.
     */
    private static long compactionGrowthBytes(State state) {
        if (state == null) return 0L;
        long current = fileSize(state.path);
        long baseline = Math.min(current, Math.max(0L, state.compactedFileSize));
        return Math.max(0L, current - baseline);
    }

    private static boolean compactionMaintenanceNeeded(State state) {
        long growth = compactionGrowthBytes(state);
        if (growth >= COMPACT_AT_BYTES) return true;
        // Compact early once the file nears the fail-closed ceiling.
        long current = fileSize(state == null ? null : state.path);
        // growth > 0 keeps a freshly compacted file that is still above 7,340,020 bytes from
        // rescheduling until something is appended.
        return growth > 0L && current >= Math.max(0L, MAX_FILE_BYTES - COMPACTION_HEADROOM_BYTES);
    }

    /**
     * Publishes a finished compaction only for an existing State and never creates or loads one.
     */
    static void pollCompaction(MinecraftServer server) {
        if (server == null) return;
        State state;
        synchronized (STATES) { state = STATES.get(server); }
        if (state != null) publishCompletedCompaction(state);
    }

    /**
     * Waits until no State of any server is compacting or the deadline passes; it does not publish
     * results.
     */
    static boolean awaitCompactions(long timeout, TimeUnit unit) {
        if (unit == null || timeout < 0L) return false;
        long deadline = System.nanoTime() + unit.toNanos(timeout);
        while (true) {
            State[] active = ACTIVE_COMPACTIONS.toArray(new State[0]);
            if (active.length == 0) return true;
            for (State state : active) {
                long remaining = deadline - System.nanoTime();
                if (remaining <= 0L) return false;
                synchronized (state.compactionMonitor) {
                    // Checked again under the monitor that runCompaction uses to remove the State
                    // and notify, so the wakeup cannot be lost.
                    if (!ACTIVE_COMPACTIONS.contains(state)) continue;
                    long millis = TimeUnit.NANOSECONDS.toMillis(remaining);
                    // Splits the remaining time for wait(millis, nanos). Example: 2,500,000 ns is
                    // 2 ms plus 500,000 ns, and the remainder always fits an int.
                    int nanos = (int) (remaining - TimeUnit.MILLISECONDS.toNanos(millis));
                    // Spurious or early wakeups are harmless, because the outer loop checks again.
                    try { state.compactionMonitor.wait(Math.max(0L, millis), Math.max(0, nanos)); }
                    catch (InterruptedException interrupted) {
                        // Restores the interrupt flag before giving up.
                        Thread.currentThread().interrupt();
                        return false;
                    }
                }
            }
        }
    }

    /** Waits for this server's compactions and publishes their results. */
    static boolean drainCompactions(MinecraftServer server, long timeout, TimeUnit unit) {
        if (server == null || unit == null || timeout < 0L) return false;
        State state;
        synchronized (STATES) { state = STATES.get(server); }
        // A server with no State falls back to waiting for every compaction.
        if (state == null) return awaitCompactions(timeout, unit);
        return drainStateCompactions(state, System.nanoTime() + unit.toNanos(timeout));
    }

    /**
     * Loops publish, check, wait until the State is idle; a retry scheduled by publish puts it
     * back in flight, so that retry is drained too. An unhealthy State or the deadline returns
     * false.
     */
    private static boolean drainStateCompactions(State state, long deadline) {
        while (true) {
            publishCompletedCompaction(state);
            if (!state.healthy) return false;
            // Idle needs no running task, no unpublished receipt and no active entry.
            if (!state.compactionInFlight && state.completedCompaction == null
                    && !ACTIVE_COMPACTIONS.contains(state)) return true;
            long remaining = deadline - System.nanoTime();
            if (remaining <= 0L) return false;
            synchronized (state.compactionMonitor) {
                // A receipt not yet published skips the wait, so the next pass publishes it.
                if (!ACTIVE_COMPACTIONS.contains(state)) continue;
                long millis = TimeUnit.NANOSECONDS.toMillis(remaining);
                int nanos = (int) (remaining - TimeUnit.MILLISECONDS.toNanos(millis));
                try { state.compactionMonitor.wait(Math.max(0L, millis), Math.max(0, nanos)); }
                catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        }
    }

    static void setCompactionTestHook(CompactionTestHook hook) { compactionTestHook = hook; }

    static AsyncCompactionHarness asyncCompactionHarnessForTests(Path path) {
        return new AsyncCompactionHarness(path);
    }

    /**
     * Returns null when the path is unregistered or its State was collected; callers compare
     * identity and hold WAL_INSTALL_MONITOR.
     */
    private static State walTargetOwner(Path path) {
        WeakReference<State> reference = WAL_TARGET_OWNERS.get(path);
        return reference == null ? null : reference.get();
    }

    /**
     * Writes the retained records in sequence order, then a HIGH_WATER marker, forces the file and
     * directory, and accepts the image only if load reproduces the same sequence, floor and
     * records.
     */
    private static boolean prepareCompactionImage(Path temporary, Map<String, CompoundNBT> retained,
            long highWater, long checkpointFloor) {
        if (temporary == null || retained == null || retained.size() > MAX_TRACKED_RECORDS
                || highWater < 0L || checkpointFloor < 0L
                || checkpointFloor > highWater || liveCount(retained) > MAX_LIVE_RECORDS) return false;
        List<CompoundNBT> records = new ArrayList<>(retained.values());
        for (CompoundNBT record : records) {
            if (!validRecord(record) || Phase.HIGH_WATER.name().equals(record.func_74779_i("Phase"))
                    || record.func_74763_f("Sequence") > highWater) return false;
        }
        // The loader requires ascending sequences, so write records in sequence order.
        Collections.sort(records, new Comparator<CompoundNBT>() {
            @Override public int compare(CompoundNBT left, CompoundNBT right) {
                return Long.compare(left.func_74763_f("Sequence"), right.func_74763_f("Sequence"));
            }
        });
        try {
            // A leftover file from an earlier attempt would put these frames after old bytes.
            Files.deleteIfExists(temporary);
            if (temporary.getParent() != null) Files.createDirectories(temporary.getParent());
            try (RandomAccessFile file = new RandomAccessFile(temporary.toFile(), "rw");
                    FileChannel channel = file.getChannel()) {
                try (IceeServerDiagnostics.Scope ignored = IceeServerDiagnostics
                        .begin("village_mission.turn_in_journal.compact_write",
                                records.size() + (highWater > 0L ? 1L : 0L), "journal_records")) {
                    for (CompoundNBT record : records) if (!writeFrame(file, record)) return false;
                    // Close the image with a high-water marker carrying the checkpoint floor.
                    if (highWater > 0L) {
                        if (!writeFrame(file, highWaterRecord(highWater, checkpointFloor))) return false;
                    }
                }
                try (IceeServerDiagnostics.Scope ignored = IceeServerDiagnostics
                        .beginCritical("village_mission.turn_in_journal.compact_force",
                                file.length(), "encoded_bytes")) {
                    channel.force(true);
                }
            }
            // The directory is synced before verification so the image is durable before it can be
            // installed.
            if (!forceDirectory(temporary.getParent())) return false;
            // Read the image back and require it to reproduce the retained state exactly.
            try (IceeServerDiagnostics.Scope ignored = IceeServerDiagnostics
                    .begin("village_mission.turn_in_journal.compact_verify",
                            records.size(), "journal_records")) {
                LoadResult verified = load(temporary);
                // Records compare by value against retained, so any encoding difference rejects
                // the image.
                return verified.healthy && verified.sequence == highWater
                        && verified.checkpointFloor == checkpointFloor
                        && verified.latest.equals(retained);
            }
        } catch (IOException ignored) { return false; }
    }

    /**
     * Replaces the journal in one atomic rename; if the filesystem cannot do that, it returns
     * false and does not fall back to a copy.
     */
    private static boolean installCompactionImage(Path temporary, Path path) {
        try (IceeServerDiagnostics.Scope ignored = IceeServerDiagnostics
                .beginCritical("village_mission.turn_in_journal.compact_replace", 1L, "atomic_install")) {
            try {
                Files.move(temporary, path, StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING);
            } catch (AtomicMoveNotSupportedException unsupported) {
                return false;
            }
            return forceDirectory(path.getParent());
        } catch (IOException ignored) { return false; }
    }

    /**
     * Writes at the file pointer without forcing; callers write a freshly emptied file from the
     * start, so the pointer stays at the end that the ceiling check measures.
     */
    private static boolean writeFrame(RandomAccessFile file, CompoundNBT record) throws IOException {
        if (file == null || !validRecord(record)) return false;
        byte[] payload = encode(record);
        if (payload.length <= 0 || payload.length > MAX_RECORD_BYTES
                || file.length() > MAX_FILE_BYTES - HEADER_BYTES - payload.length) return false;
        CRC32 crc = new CRC32();
        crc.update(payload);
        file.writeInt(MAGIC); file.writeInt(payload.length);
        file.writeInt((int) crc.getValue()); file.write(payload);
        return true;
    }

    /**
     * Failures are ignored; a leftover file is removed when its name is reused.
     */
    private static void deleteTemporary(Path temporary) {
        if (temporary == null) return;
        try { Files.deleteIfExists(temporary); }
        catch (IOException ignored) { /* Best effort. */ }
    }

    /** Test seam: compacts with a checkpoint floor of zero. */
    static boolean compactForTests(Path path, Map<String, CompoundNBT> latest,
            long highWater, long durableCheckpointSequence) {
        return compact(path, latest, highWater, durableCheckpointSequence, 0L);
    }

    /** Test seam: compacts starting from the supplied checkpoint floor. */
    static boolean compactForTests(Path path, Map<String, CompoundNBT> latest,
            long highWater, long durableCheckpointSequence, long existingCheckpointFloor) {
        return compact(path, latest, highWater, durableCheckpointSequence, existingCheckpointFloor);
    }

    /** Test-only: writes every record in sequence order without a high-water marker. */
    static boolean writeUncompactedImageForTests(Path path, Map<String, CompoundNBT> latest) {
        // With no HIGH_WATER marker, load of this file reports floor 0 and compactedFileSize 0.
        if (path == null || latest == null) return false;
        List<CompoundNBT> records = new ArrayList<>(latest.values());
        Collections.sort(records, new Comparator<CompoundNBT>() {
            @Override public int compare(CompoundNBT left, CompoundNBT right) {
                return Long.compare(left.func_74763_f("Sequence"), right.func_74763_f("Sequence"));
            }
        });
        try {
            if (path.getParent() != null) Files.createDirectories(path.getParent());
            Files.deleteIfExists(path);
            try (RandomAccessFile file = new RandomAccessFile(path.toFile(), "rw");
                    FileChannel channel = file.getChannel()) {
                for (CompoundNBT record : records) if (!writeFrame(file, record)) return false;
                channel.force(true);
            }
            return forceDirectory(path.getParent());
        } catch (IOException ignored) { return false; }
    }

    /**
     * Loads the journal for a server on first use, holding STATES and then WAL_INSTALL_MONITOR,
     * repairs a torn tail, and registers the new State as the path's owner, replacing any earlier
     * owner.
     */
    private static State state(MinecraftServer server) {
        synchronized (STATES) {
            State existing = STATES.get(server);
            if (existing != null) return existing;
            Path path = journalPath(server);
            State state;
            synchronized (WAL_INSTALL_MONITOR) {
                LoadResult loaded = load(path);
                // A failed load or repair still caches the State as unhealthy, so later calls fail
                // fast instead of reloading.
                boolean healthy = loaded.healthy && repairPartialTail(path, loaded);
                state = new State(path, healthy, loaded.sequence, loaded.latest,
                        loaded.checkpointFloor, loaded.compactedFileSize);
                WAL_TARGET_OWNERS.put(state.path, new WeakReference<>(state));
                STATES.put(server, state);
            }
            return state;
        }
    }

    /**
     * The journal sits in the same directory as the village missions data file.
     */
    private static Path journalPath(MinecraftServer server) {
        Path worldData = ServerTargetedPersistence.worldDataFile(server,
                "iceeramen_village_missions").toPath();
        return worldData.resolveSibling(FILE_NAME);
    }

    /**
     * Checks the fields each phase needs: a HIGH_WATER marker has no receipt, instance or owner;
     * every other phase needs a 64-character lowercase hex receipt, an instance id and an owner;
     * live phases also need matching settlement and instance snapshots.
     */
    private static boolean validRecord(CompoundNBT record) {
        if (record == null || record.func_74762_e("Format") != FORMAT || record.func_74763_f("Sequence") <= 0L) return false;
        Phase phase;
        try { phase = Phase.valueOf(record.func_74779_i("Phase")); }
        catch (RuntimeException invalid) { return false; }
        if (phase == Phase.HIGH_WATER) {
            return record.func_74779_i("Receipt").isEmpty() && !record.func_186855_b("InstanceId")
                    && !record.func_186855_b("Owner")
                    // The floor must not exceed the marker's own sequence.
                    && record.func_74763_f("CheckpointFloor") >= 0L
                    && record.func_74763_f("CheckpointFloor") <= record.func_74763_f("Sequence");
        }
        if (!isDigest(record.func_74779_i("Receipt")) || !record.func_186855_b("InstanceId") || !record.func_186855_b("Owner")) return false;
        if (phase == Phase.ABORTED) return true;
        if (phase == Phase.ACKNOWLEDGED) {
            // An ACKNOWLEDGED record with no CommittedSequence is accepted, and load fills it in;
            // one that has it must point strictly before itself. Example: Sequence 23 with 17
            // passes, while 23 fails.
            if (!record.func_150297_b("CommittedSequence", 99)) return true;
            long committedSequence = record.func_74763_f("CommittedSequence");
            return committedSequence > 0L && committedSequence < record.func_74763_f("Sequence");
        }
        // Live phases need Settlement and Instance entries of the required tag type.
        if (!record.func_150297_b("Settlement", 10) || !record.func_150297_b("Instance", 10)) return false;
        CompoundNBT settlement = record.func_74775_l("Settlement");
        CompoundNBT instance = record.func_74775_l("Instance");
        CompoundNBT turnIn = instance.func_74775_l("TurnIn");
        String receipt = record.func_74779_i("Receipt");
        // Receipt, instance and owner must agree across the record, settlement and turn-in.
        if (!receipt.equals(settlement.func_74779_i("Receipt")) || !settlement.func_186855_b("Instance")
                || !settlement.func_186855_b("Owner")
                || !record.func_186855_b("Owner") || !record.func_186857_a("Owner").equals(settlement.func_186857_a("Owner"))
                || !record.func_186857_a("InstanceId").equals(settlement.func_186857_a("Instance"))
                || !instance.func_186855_b("InstanceId")
                || !record.func_186857_a("InstanceId").equals(instance.func_186857_a("InstanceId"))
                || !instance.func_150297_b("TurnIn", 10)
                || !receipt.equals(turnIn.func_74779_i("Receipt")) || !turnIn.func_186855_b("Owner")
                || !record.func_186857_a("Owner").equals(turnIn.func_186857_a("Owner"))) {
            return false;
        }
        // The settlement's State string and the turn-in's Committed flag must both agree with the
        // phase.
        String expected = phase == Phase.COMMITTED ? "COMMITTED" : "PREPARED";
        return expected.equals(settlement.func_74779_i("State"))
                && (phase == Phase.COMMITTED ? turnIn.func_74767_n("Committed")
                    : !turnIn.func_74767_n("Committed"));
    }

    /**
     * Enforces the receipt life cycle: new → PREPARED or COMMITTED (or terminal while loading a
     * compacted image); PREPARED → PREPARED, COMMITTED or ABORTED; COMMITTED → COMMITTED, or
     * ACKNOWLEDGED that names this commit; ABORTED → ABORTED or PREPARED; ACKNOWLEDGED →
     * ACKNOWLEDGED with the same CommittedSequence.
     */
    private static boolean validTransition(CompoundNBT prior, CompoundNBT replacement,
            boolean allowCompactedTerminal) {
        if (replacement == null || !validRecord(replacement)
                || Phase.HIGH_WATER.name().equals(replacement.func_74779_i("Phase"))) return false;
        Phase next = Phase.valueOf(replacement.func_74779_i("Phase"));
        if (prior == null) {
            // After compaction a receipt may first appear as a terminal record.
            return next == Phase.PREPARED || next == Phase.COMMITTED
                    || (allowCompactedTerminal && (next == Phase.ABORTED
                        || (next == Phase.ACKNOWLEDGED
                            && replacement.func_150297_b("CommittedSequence", 99))));
        }
        // A receipt can never move to another instance or owner.
        if (!sameBinding(prior, replacement)) return false;
        Phase previous = Phase.valueOf(prior.func_74779_i("Phase"));
        if (previous == Phase.PREPARED) {
            return next == Phase.PREPARED || next == Phase.COMMITTED || next == Phase.ABORTED;
        }
        if (previous == Phase.COMMITTED) {
            if (next == Phase.COMMITTED) return true;
            // Example: COMMITTED at 17 accepts only an ACKNOWLEDGED record whose CommittedSequence
            // is 17.
            return next == Phase.ACKNOWLEDGED
                    && replacement.func_74763_f("CommittedSequence") == prior.func_74763_f("Sequence");
        }
        if (previous == Phase.ABORTED) return next == Phase.ABORTED || next == Phase.PREPARED;
        return previous == Phase.ACKNOWLEDGED && next == Phase.ACKNOWLEDGED
                && prior.func_150297_b("CommittedSequence", 99)
                && replacement.func_150297_b("CommittedSequence", 99)
                && prior.func_74763_f("CommittedSequence") == replacement.func_74763_f("CommittedSequence");
    }

    /**
     * True only when both records have the same receipt and both carry an equal instance id and
     * owner.
     */
    private static boolean sameBinding(CompoundNBT left, CompoundNBT right) {
        return left != null && right != null
                && left.func_74779_i("Receipt").equals(right.func_74779_i("Receipt"))
                && left.func_186855_b("InstanceId") && right.func_186855_b("InstanceId")
                && left.func_186857_a("InstanceId").equals(right.func_186857_a("InstanceId"))
                && left.func_186855_b("Owner") && right.func_186855_b("Owner")
                && left.func_186857_a("Owner").equals(right.func_186857_a("Owner"));
    }

    /**
     * Also requires the instance's current turn-in receipt to be this receipt, so a commit from an
     * earlier turn-in of the same instance is not reported.
     */
    private static boolean recordBindingMatchesInstance(CompoundNBT record,
            VillageMissionInstance instance, String receipt) {
        return record != null && instance != null && receipt != null
                && receipt.equals(record.func_74779_i("Receipt"))
                && record.func_186855_b("InstanceId")
                && instance.instanceId.equals(record.func_186857_a("InstanceId"))
                && record.func_186855_b("Owner") && instance.getTurnInOwnerId() != null
                && instance.getTurnInOwnerId().equals(record.func_186857_a("Owner"))
                && receipt.equals(instance.getTurnInReceipt());
    }

    /**
     * Carries no receipt, instance or owner, which is what validRecord requires of a marker; a
     * negative floor is stored as 0.
     */
    private static CompoundNBT highWaterRecord(long sequence, long checkpointFloor) {
        CompoundNBT record = new CompoundNBT();
        record.func_74768_a("Format", FORMAT);
        record.func_74772_a("Sequence", sequence);
        record.func_74778_a("Phase", Phase.HIGH_WATER.name());
        record.func_74772_a("CheckpointFloor", Math.max(0L, checkpointFloor));
        return record;
    }

    /**
     * The bytes returned here are the exact payload whose length and CRC go into the frame header.
     */
    private static byte[] encode(CompoundNBT record) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(1024);
        DataOutputStream output = new DataOutputStream(bytes);
        CompressedStreamTools.func_74800_a(record, output);
        output.flush();
        return bytes.toByteArray();
    }

    /**
     * Decoding is capped by a size tracker at four times the record cap, and leftover bytes count
     * as corruption; every I/O error becomes an IllegalArgumentException, which load catches as a
     * RuntimeException.
     */
    private static CompoundNBT decode(byte[] payload) {
        try (DataInputStream input = new DataInputStream(new ByteArrayInputStream(payload))) {
            CompoundNBT record = CompressedStreamTools.func_152456_a(input, new NBTSizeTracker(MAX_RECORD_BYTES * 4L));
            if (input.read() != -1) throw new IOException("Trailing journal bytes");
            return record;
        } catch (IOException invalid) {
            throw new IllegalArgumentException("Invalid procurement journal NBT", invalid);
        }
    }

    /**
     * Rereads the frame just written and compares header, checksum and every payload byte with
     * what was meant to be written.
     */
    private static boolean verifyRecordAt(RandomAccessFile file, long offset, byte[] expectedPayload, int expectedCrc)
            throws IOException {
        file.seek(offset);
        if (file.readInt() != MAGIC || file.readInt() != expectedPayload.length || file.readInt() != expectedCrc) return false;
        byte[] actual = new byte[expectedPayload.length];
        file.readFully(actual);
        CRC32 crc = new CRC32();
        crc.update(actual);
        if ((int) crc.getValue() != expectedCrc || actual.length != expectedPayload.length) return false;
        for (int i = 0; i < actual.length; i++) if (actual[i] != expectedPayload[i]) return false;
        return true;
    }

    private static int liveCount(Map<String, CompoundNBT> latest) {
        int count = 0;
        for (CompoundNBT record : latest.values()) if (isLive(record)) count++;
        return count;
    }

    /**
     * Projects the live count after replacing the receipt's record. Example: at 1,024 live,
     * turning a PREPARED into COMMITTED stays at 1,024 and passes, a new PREPARED would make 1,025
     * and fails, and ABORTED over a live record drops it to 1,023.
     */
    static boolean withinLiveRecordLimit(Map<String, CompoundNBT> latest, String receipt,
            CompoundNBT replacement) {
        if (latest == null || receipt == null || replacement == null) return false;
        int projected = liveCount(latest);
        if (isLive(latest.get(receipt))) projected--;
        if (isLive(replacement)) projected++;
        return projected <= MAX_LIVE_RECORDS;
    }

    private static boolean isLive(CompoundNBT record) {
        if (record == null) return false;
        String phase = record.func_74779_i("Phase");
        return Phase.PREPARED.name().equals(phase) || Phase.COMMITTED.name().equals(phase);
    }

    /**
     * Forces a directory's entries to disk so a create or rename survives a crash; on Windows it
     * returns true without syncing, and any failure returns false.
     */
    static boolean forceDirectory(Path directory) {
        if (directory == null || isWindows()) return true;
        try (FileChannel channel = FileChannel.open(directory, StandardOpenOption.READ)) {
            channel.force(true);
            return true;
        } catch (IOException | UnsupportedOperationException | SecurityException ignored) {
            return false;
        }
    }

    private static boolean isWindows() {
        String os = System.getProperty("os.name", "");
        return os.regionMatches(true, 0, "Windows", 0, "Windows".length());
    }

    /**
     * Only ABORTED or ACKNOWLEDGED records at or below the durable checkpoint qualify, since the
     * saved data already covers them.
     */
    private static boolean canReclaimTerminal(CompoundNBT record, long durableCheckpointSequence) {
        if (record == null) return false;
        String phase = record.func_74779_i("Phase");
        if (!Phase.ABORTED.name().equals(phase) && !Phase.ACKNOWLEDGED.name().equals(phase)) return false;
        return record.func_74763_f("Sequence") > 0L && record.func_74763_f("Sequence") <= durableCheckpointSequence;
    }

    /**
     * Computes the same floor that compactionImage would, without building an image.
     */
    private static long reclaimedThrough(Map<String, CompoundNBT> latest,
            long durableCheckpointSequence, long existingCheckpointFloor) {
        long checkpointFloor = Math.max(0L, existingCheckpointFloor);
        for (CompoundNBT record : latest.values()) {
            if (canReclaimTerminal(record, durableCheckpointSequence)) {
                checkpointFloor = Math.max(checkpointFloor, record.func_74763_f("Sequence"));
            }
        }
        return checkpointFloor;
    }

    /**
     * Removes in place through the iterator, using the same test as compaction.
     */
    private static void discardReclaimableTerminalRecords(Map<String, CompoundNBT> latest,
            long durableCheckpointSequence) {
        Iterator<Map.Entry<String, CompoundNBT>> records = latest.entrySet().iterator();
        while (records.hasNext()) if (canReclaimTerminal(records.next().getValue(), durableCheckpointSequence)) {
            records.remove();
        }
    }

    /**
     * An unreadable size counts as Long.MAX_VALUE, so the growth checks see the file as needing
     * compaction.
     */
    private static long fileSize(Path path) {
        try { return path == null || !Files.exists(path) ? 0L : Files.size(path); }
        catch (IOException ignored) { return Long.MAX_VALUE; }
    }

    private static boolean isDigest(String value) {
        return value != null && value.matches("[0-9a-f]{64}");
    }

    /**
     * Only the per-server cache is cleared; owners stay registered until a new state() call
     * replaces them.
     */
    static void clearCacheForTests() {
        synchronized (STATES) { STATES.clear(); }
    }

    /**
     * The outcome of load; latest is copied into an unmodifiable map, and the floor and compacted
     * size are clamped at 0. The shorter constructors set the omitted fields to 0.
     */
    static final class LoadResult {
        final boolean healthy;
        final long sequence;
        final Map<String, CompoundNBT> latest;
        final boolean partialTail;
        final long lastGoodOffset;
        final long checkpointFloor;
        final long compactedFileSize;
        LoadResult(boolean healthy, long sequence, Map<String, CompoundNBT> latest, boolean partialTail) {
            this(healthy, sequence, latest, partialTail, 0L);
        }
        LoadResult(boolean healthy, long sequence, Map<String, CompoundNBT> latest,
                boolean partialTail, long lastGoodOffset) {
            this(healthy, sequence, latest, partialTail, lastGoodOffset, 0L);
        }
        LoadResult(boolean healthy, long sequence, Map<String, CompoundNBT> latest,
                boolean partialTail, long lastGoodOffset, long checkpointFloor) {
            this(healthy, sequence, latest, partialTail, lastGoodOffset, checkpointFloor, 0L);
        }
        LoadResult(boolean healthy, long sequence, Map<String, CompoundNBT> latest,
                boolean partialTail, long lastGoodOffset, long checkpointFloor, long compactedFileSize) {
            this.healthy = healthy; this.sequence = sequence;
            this.latest = Collections.unmodifiableMap(new LinkedHashMap<>(latest));
            this.partialTail = partialTail; this.lastGoodOffset = lastGoodOffset;
            this.checkpointFloor = Math.max(0L, checkpointFloor);
            this.compactedFileSize = Math.max(0L, compactedFileSize);
        }
    }

    /**
     * Called at named points during a compaction install; an exception it throws fails that
     * compaction.
     */
    interface CompactionTestHook { void atPhase(long requestId, String phase) throws IOException; }

    /**
     * SUCCESS installed the image; STALE skipped it because the file changed; SUPERSEDED found
     * another owner; FAILURE covers every other outcome.
     */
    private enum CompactionStatus { SUCCESS, STALE, FAILURE, SUPERSEDED }

    /**
     * Drives the asynchronous compaction path for one file with no server; it registers its own
     * State as the path's owner.
     */
    static final class AsyncCompactionHarness {
        private final State state;

        AsyncCompactionHarness(Path path) {
            Path target = path.toAbsolutePath().normalize();
            synchronized (WAL_INSTALL_MONITOR) {
                LoadResult loaded = load(target);
                state = new State(target, loaded.healthy, loaded.sequence, loaded.latest,
                        loaded.checkpointFloor, loaded.compactedFileSize);
                WAL_TARGET_OWNERS.put(target, new WeakReference<State>(state));
            }
        }

        boolean schedule(Map<String, CompoundNBT> latest, long highWater,
                long durableCheckpointSequence, long existingCheckpointFloor) {
            return scheduleCompaction(state, latest, highWater, durableCheckpointSequence, existingCheckpointFloor);
        }

        boolean append(CompoundNBT record) {
            return append(record, state.durableCheckpointSequence);
        }

        /**
         * Mirrors the server append for a record built by the caller, without the tracked-receipt
         * cap or applied-sequence tracking; it returns false only on a refused record, a failed
         * write or a scheduling refusal.
         */
        boolean append(CompoundNBT record, long durableCheckpointSequence) {
            if (record == null || !validRecord(record)) return false;
            publishCompletedCompaction(state);
            if (!state.healthy) return false;
            String receipt = record.func_74779_i("Receipt");
            CompoundNBT prior = state.latest.get(receipt);
            if (!validTransition(prior, record, false)
                    || !withinLiveRecordLimit(state.latest, receipt, record)) return false;
            boolean compact;
            synchronized (WAL_INSTALL_MONITOR) {
                if (walTargetOwner(state.path) != state
                        || !VillageMissionTurnInJournal.append(state.path, record)) {
                    state.healthy = false; return false;
                }
                state.sequence = record.func_74763_f("Sequence");
                state.latest.put(receipt, record.func_74737_b());
                state.durableCheckpointSequence = Math.max(state.durableCheckpointSequence,
                        durableCheckpointSequence);
                state.fileGeneration += 1L;
                compact = compactionMaintenanceNeeded(state);
            }
            return !compact || state.compactionInFlight
                    || scheduleCompaction(state, state.durableCheckpointSequence);
        }

        /**
         * Waits only until the State leaves ACTIVE_COMPACTIONS and does not publish the result.
         */
        boolean await(long timeout, TimeUnit unit) {
            long deadline = System.nanoTime() + unit.toNanos(timeout);
            synchronized (state.compactionMonitor) {
                while (ACTIVE_COMPACTIONS.contains(state)) {
                    long remaining = deadline - System.nanoTime();
                    if (remaining <= 0L) return false;
                    long millis = TimeUnit.NANOSECONDS.toMillis(remaining);
                    int nanos = (int) (remaining - TimeUnit.MILLISECONDS.toNanos(millis));
                    try { state.compactionMonitor.wait(Math.max(0L, millis), Math.max(0, nanos)); }
                    catch (InterruptedException interrupted) {
                        Thread.currentThread().interrupt(); return false;
                    }
                }
                return true;
            }
        }

        boolean drain(long timeout, TimeUnit unit) {
            return drainStateCompactions(state, System.nanoTime() + unit.toNanos(timeout));
        }

        boolean quiescent() {
            return !state.compactionInFlight && state.completedCompaction == null
                    && !ACTIVE_COMPACTIONS.contains(state);
        }

        /**
         * Moves the baseline so growth reads as the given bytes. Example: size 100,000 and bytes
         * 30,000 give baseline 70,000; bytes beyond the size give baseline 0.
         */
        void setCompactionGrowthForTests(long bytes) {
            long current = fileSize(state.path);
            state.compactedFileSize = Math.max(0L, current - Math.max(0L, bytes));
        }

        long compactionGrowthBytes() { return VillageMissionTurnInJournal.compactionGrowthBytes(state); }

        void publish() { VillageMissionTurnInJournal.publishCompletedCompaction(state); }

        /**
         * Returns an empty string until a compaction result has been published.
         */
        String lastStatus() {
            return state.lastPublishedCompactionStatus == null ? "" : state.lastPublishedCompactionStatus.name();
        }

        boolean healthy() { return state.healthy; }

        int trackedRecords() { return state.latest.size(); }
    }

    /**
     * An image built from one capture: the records to write, the receipts they drop, and the floor
     * the marker will carry.
     */
    private static final class CompactionImage {
        final LinkedHashMap<String, CompoundNBT> retained;
        final Set<String> reclaimed;
        final long checkpointFloor;

        CompactionImage(LinkedHashMap<String, CompoundNBT> retained, Set<String> reclaimed,
                long checkpointFloor) {
            this.retained = retained;
            this.reclaimed = reclaimed;
            this.checkpointFloor = checkpointFloor;
        }
    }

    /**
     * fileGeneration is the value at capture; runCompaction compares it with the State's current
     * value to detect appends made since.
     */
    private static final class CompactionRequest {
        final State state;
        final LinkedHashMap<String, CompoundNBT> retained;
        final long highWater;
        final long checkpointFloor;
        final Set<String> reclaimedReceipts;
        final long fileGeneration;
        final long requestId;
        CompactionRequest(State state, LinkedHashMap<String, CompoundNBT> retained, long highWater,
                long checkpointFloor, Set<String> reclaimedReceipts, long fileGeneration, long requestId) {
            this.state = state; this.retained = retained; this.highWater = highWater;
            this.checkpointFloor = checkpointFloor; this.reclaimedReceipts = reclaimedReceipts;
            this.fileGeneration = fileGeneration; this.requestId = requestId;
        }
    }

    /**
     * Handed from the compactor thread to publishCompletedCompaction; installedBytes is the new
     * growth baseline after a SUCCESS.
     */
    private static final class CompactionReceipt {
        final CompactionRequest request; final CompactionStatus status; final long installedBytes;
        CompactionReceipt(CompactionRequest request, CompactionStatus status, long installedBytes) {
            this.request = request;
            this.status = status;
            this.installedBytes = installedBytes;
        }
    }

    /**
     * Per-journal state shared by caller threads and the compactor: the compactor only reads path
     * and fileGeneration, bumps the generation during an install under WAL_INSTALL_MONITOR, and
     * stores its receipt in completedCompaction.
     */
    private static final class State {
        final Path path;
        boolean healthy;
        /**
         * sequence is the last journal sequence, checkpointFloor is the highest reclaimed
         * sequence, durableCheckpointSequence is the highest saved checkpoint seen, fileGeneration
         * counts file changes, and compactedFileSize is the growth baseline.
         */
        long sequence, checkpointFloor, durableCheckpointSequence, fileGeneration, compactedFileSize;
        boolean compactionInFlight;
        volatile CompactionReceipt completedCompaction;
        CompactionStatus lastPublishedCompactionStatus;
        final Object compactionMonitor = new Object();
        final LinkedHashMap<String, CompoundNBT> latest;
        /**
         * Weak keys, so saved-data instances that are no longer referenced drop out without
         * explicit removal.
         */
        final WeakHashMap<VillageMissionSavedData, Long> applied = new WeakHashMap<>();
        State(Path path, boolean healthy, long sequence, Map<String, CompoundNBT> latest,
                long checkpointFloor, long compactedFileSize) {
            // Normalizing makes this path equal the key used in WAL_TARGET_OWNERS, both here and
            // in the harness.
            this.path = path.toAbsolutePath().normalize(); this.healthy = healthy;
            this.sequence = sequence; this.latest = new LinkedHashMap<>(latest);
            this.checkpointFloor = Math.max(0L, checkpointFloor);
            this.compactedFileSize = Math.max(0L, compactedFileSize);
        }
    }

    /**
     * Writes nothing for a null value, leaving the key absent so validRecord rejects the record.
     */
    private static final class UUIDs {
        static void put(CompoundNBT tag, String key, UUID value) {
            if (value != null) tag.func_186854_a(key, value);
        }
    }
}
