package net.mcreator.iceeramen.systems.fishing;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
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
import java.util.HashMap;
import java.util.HashSet;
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
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionSavedData;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.NBTSizeTracker;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.common.util.Constants;

/**
 * Append-only write-ahead journal for fishing bait rewards, one State per server. Each frame is
 * MAGIC, payload length and CRC32 as three big-endian ints, followed by the encoded record. A
 * receipt moves from PREPARED to ACKNOWLEDGED, and only its newest record is kept in memory.
 * HIGH_WATER frames are written only by compaction. They carry the sequence and checkpoint floor
 * that reclaimed records would otherwise lose.
 */
final class FishingMissionRewardJournal {
    static final int FORMAT = 1;
    /**
     * Largest encoded record, 65,536 bytes. Larger records are refused on write and treated as
     * corruption on load.
     */
    static final int MAX_RECORD_BYTES = 64 * 1024;
    /**
     * Background compaction starts once the file has grown 4,194,304 bytes past the last compacted
     * base, not at an absolute size.
     */
    static final long COMPACT_AT_BYTES = 4L * 1024L * 1024L;
    /**
     * Hard cap of 16,777,216 bytes. Appends that would cross it are refused, and load rejects a
     * larger file outright.
     */
    static final long MAX_FILE_BYTES = 16L * 1024L * 1024L;
    /**
     * Distinct receipts held at once. A new receipt past this is refused, while a receipt already
     * tracked can always take its next record.
     */
    static final int MAX_TRACKED_RECORDS = 4096;
    /**
     * Checkpoint compaction is not attempted until at least 512 ACKNOWLEDGED records are tracked.
     */
    static final int CHECKPOINT_ACK_THRESHOLD = 512;

    private static final int MAGIC = 0x49524652; // "IRFR"
    /**
     * Frame header of magic, length and CRC: 12 bytes.
     */
    private static final int HEADER_BYTES = Integer.BYTES * 3;
    private static final String FILE_NAME = "iceeramen_fishing_rewards.wal";
    /**
     * Keyed weakly by server so a dropped server's state can be collected. state() also locks the
     * map itself, making lookup and creation one step.
     */
    private static final Map<MinecraftServer, State> STATES = Collections.synchronizedMap(new WeakHashMap<>());
    private static final Object WAL_INSTALL_MONITOR = new Object();
    /**
     * Latest State registered for each absolute path, guarded by WAL_INSTALL_MONITOR. A State that
     * is no longer the registered owner may neither append nor install, and turns unhealthy when
     * it tries.
     */
    private static final Map<Path, WeakReference<State>> WAL_TARGET_OWNERS = new HashMap<>();
    /**
     * States with a compaction queued or running. Entries are removed under the state's
     * compactionMonitor so waiters cannot miss the wake-up.
     */
    private static final Set<State> ACTIVE_COMPACTIONS = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private static final AtomicLong NEXT_COMPACTION_ID = new AtomicLong();
    /**
     * One thread serves every server, so compactions never run in parallel. As a daemon it does
     * not hold the JVM open. Because install is an atomic move, an abandoned compaction leaves the
     * old journal in place.
     */
    private static final ExecutorService COMPACTOR = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "IceeRamen fishing reward WAL compactor");
            thread.setDaemon(true);
            thread.setPriority(Thread.MIN_PRIORITY);
            return thread;
        }
    });
    /**
     * Read once per compaction, between writing the image and installing it.
     */
    private static volatile CompactionTestHook compactionTestHook;

    enum Phase { PREPARED, ACKNOWLEDGED, HIGH_WATER }

    private FishingMissionRewardJournal() {
    }

    /**
     * Brings one saved-data object in line with the journal, or returns false. A world checkpoint
     * outside the journal's range marks the state unhealthy for good, since healthy is never set
     * back to true.
     */
    static boolean synchronize(MinecraftServer server, VillageMissionSavedData data) {
        if (server == null || data == null) return false;
        State state = state(server);
        if (!state.healthy) return false;

        long worldCheckpoint = data.fishingJournalCheckpointSequence();
        if (!checkpointCompatible(worldCheckpoint, state.sequence, state.checkpointFloor)) {
            state.healthy = false;
            return false;
        }

        // Replay every tracked record whenever this object has not yet seen the current sequence.
        // That covers a fresh object and one whose checkpoint advance failed after a prepare.
        Long applied = state.applied.get(data);
        if (applied == null || applied != state.sequence) {
            for (CompoundNBT record : state.latest.values()) if (!apply(data, record)) return false;
        }
        // Seeding runs once per object. Every pending reward it holds must already have an
        // identical PREPARED record. Failing that, it gets one appended, but only while the
        // one-time legacy seed is available and migration is allowed. An ACKNOWLEDGED record for a
        // pending receipt fails the check.
        if (!state.seeded.containsKey(data)) {
            for (CompoundNBT pending : data.pendingFishingBaitRewards()) {
                String receipt = pending.func_74779_i("Receipt");
                CompoundNBT existing = state.latest.get(receipt);
                if (existing != null) {
                    if (!recordMatchesPending(existing, pending)) return false;
                } else if (state.legacySeedAvailable && data.allowsLegacyFishingJournalMigration()) {
                    if (!appendPrepared(state, pending)) return false;
                } else return false;
            }
            // Cleared only after the whole loop succeeds, so a failed seed can be retried. Once
            // any object seeds, later objects can no longer migrate.
            state.legacySeedAvailable = false;
            state.seeded.put(data, Boolean.TRUE);
        }
        data.markFishingJournalInitialized();
        // A zero sequence leaves nothing to record. Otherwise the world checkpoint is raised to
        // the journal high-water.
        if (state.sequence > 0L && !data.advanceFishingJournalCheckpointSequence(state.sequence)) return false;
        state.applied.put(data, state.sequence);
        return true;
    }

    static boolean checkpointCompatible(long worldCheckpoint, LoadResult loaded) {
        return loaded != null && loaded.healthy && checkpointCompatible(worldCheckpoint,
                loaded.sequence, loaded.checkpointFloor);
    }

    static boolean legacySeedAllowed(boolean journalExistedAtLoad,
                                     long worldCheckpoint,
                                     LoadResult loaded) {
        // A fresh absent WAL can seed once against an empty reward ledger. A
        // corrupt or short-read WAL must never turn that ledger into authority.
        return !journalExistedAtLoad && worldCheckpoint == 0L && loaded != null
                && loaded.healthy && loaded.sequence == 0L && loaded.checkpointFloor == 0L;
    }

    /**
     * Example with floor 100 and high-water 250. A checkpoint of 120 passes. 90 fails because
     * records up to 100 may be reclaimed. 260 fails because the world has seen sequences the
     * journal lacks.
     */
    private static boolean checkpointCompatible(long worldCheckpoint,
                                                long journalHighWater,
                                                long reclamationFloor) {
        // The world checkpoint must lie between the reclaimed floor and the
        // journal high-water; otherwise the journal cannot reproduce it.
        if (worldCheckpoint < 0L || worldCheckpoint > journalHighWater
                || worldCheckpoint < reclamationFloor) return false;
        return true;
    }

    /**
     * A receipt that already holds the identical PREPARED record returns true without writing a
     * new frame. One that is ACKNOWLEDGED, or holds different content, returns false.
     */
    static boolean prepare(MinecraftServer server, VillageMissionSavedData data, CompoundNBT pending) {
        if (server == null || data == null || !FishingMissionRewardService.validPendingEntryForJournal(pending)) return false;
        if (!synchronize(server, data)) return false;
        State state = state(server);
        String receipt = pending.func_74779_i("Receipt");
        CompoundNBT existing = state.latest.get(receipt);
        if (existing != null) return recordMatchesPending(existing, pending);
        boolean appended = appendPrepared(state, pending);
        // The record is durable even when this fails. applied stays stale, so the next synchronize
        // replays the journal into data.
        if (appended && !data.advanceFishingJournalCheckpointSequence(state.sequence)) return false;
        if (appended) state.applied.put(data, state.sequence);
        return appended;
    }

    /**
     * Reads heap state only and does not synchronize any saved data.
     */
    static boolean isPrepared(MinecraftServer server, CompoundNBT pending) {
        if (server == null || pending == null) return false;
        State state = state(server);
        return state.healthy && recordMatchesPending(state.latest.get(pending.func_74779_i("Receipt")), pending);
    }

    /**
     * A tracked receipt always fits, because its next record replaces the old one. A new receipt
     * needs a free slot and room for a largest frame: the file must be below 16,777,216 − 65,536 −
     * 12 = 16,711,668 bytes.
     */
    static boolean canPrepare(MinecraftServer server, VillageMissionSavedData data,
                              String receipt) {
        if (server == null || data == null || receipt == null || receipt.isEmpty()) return false;
        if (!synchronize(server, data)) return false;
        State state = state(server);
        if (!state.healthy) return false;
        if (state.latest.containsKey(receipt)) return true;
        return state.latest.size() < MAX_TRACKED_RECORDS
                && fileSize(state.path) < MAX_FILE_BYTES - MAX_RECORD_BYTES - HEADER_BYTES;
    }

    static boolean isAcknowledged(MinecraftServer server, String receipt) {
        if (server == null || receipt == null || receipt.isEmpty()) return false;
        State state = state(server);
        CompoundNBT record = state.latest.get(receipt);
        return state.healthy && record != null
                && Phase.ACKNOWLEDGED.name().equals(record.func_74779_i("Phase"));
    }

    /**
     * An existing ACKNOWLEDGED record is reapplied from the journal's copy and no frame is
     * written, so repeating the call is harmless. Otherwise the journal must hold the identical
     * PREPARED record.
     */
    static boolean acknowledge(MinecraftServer server, VillageMissionSavedData data, CompoundNBT pending) {
        if (server == null || data == null || pending == null || !synchronize(server, data)) return false;
        State state = state(server);
        String receipt = pending.func_74779_i("Receipt");
        CompoundNBT existing = state.latest.get(receipt);
        if (existing != null && Phase.ACKNOWLEDGED.name().equals(existing.func_74779_i("Phase")))
            return data.applyFishingBaitJournalAcknowledgement(existing.func_74775_l("Pending"));
        if (!recordMatchesPending(existing, pending)) return false;
        CompoundNBT record = baseRecord(pending, Phase.ACKNOWLEDGED, state.sequence + 1L);
        record.func_218657_a("Pending", pending.func_74737_b());
        // The acknowledgement is made durable before the saved data changes. If the process stops
        // in between, synchronize replays it.
        if (!appendRecord(state, record)) return false;
        if (!data.applyFishingBaitJournalAcknowledgement(pending)) return false;
        if (!data.advanceFishingJournalCheckpointSequence(state.sequence)) return false;
        state.applied.put(data, state.sequence);
        return true;
    }

    static boolean checkpointAfterWorldSave(MinecraftServer server) {
        return checkpointAfterWorldSave(server, null);
    }

    /**
     * Compacts away acknowledged records that the completed world save proves settled. Below 512
     * acknowledgements it only reports health. A missing proof reports false.
     */
    static boolean checkpointAfterWorldSave(MinecraftServer server,
            VillageMissionSavedData.FishingCheckpointProof durableProof) {
        if (server == null) return false;
        State state = state(server);
        // Applies any finished compaction first, so the count and health reflect the installed
        // image.
        publishCompletedCompaction(state);
        if (!state.healthy || acknowledgedCount(state.latest) < CHECKPOINT_ACK_THRESHOLD) return state.healthy;
        // The WAL is compacted against the completed world save; without a
        // supplied proof it is read back from the saved file.
        VillageMissionSavedData.FishingCheckpointProof proof = durableProof != null
                ? durableProof : readLegacyCheckpointProof(server);
        if (proof == null) return false;
        return scheduleCheckpointCompaction(state, proof);
    }

    /**
     * The proof is stored before the in-flight check, so the newest proof is retried when the
     * running compaction is published.
     */
    private static boolean scheduleCheckpointCompaction(State state,
            VillageMissionSavedData.FishingCheckpointProof proof) {
        if (state == null || proof == null || !state.healthy) return false;
        state.pendingCheckpointProof = proof;
        if (state.compactionInFlight) return true;
        try (IceeServerDiagnostics.Scope ignored = IceeServerDiagnostics.begin(
                "fishing.reward_journal.checkpoint_proof_verify", proof.workload(),
                "durable_image")) {
            if (!checkpointCompatible(proof.checkpointSequence(), state.sequence, state.checkpointFloor)) {
                state.healthy = false;
                return false;
            }
        }
        LinkedHashMap<String, CompoundNBT> retained = new LinkedHashMap<>();
        Set<String> reclaimedReceipts = new HashSet<>();
        boolean reclaimed = false;
        long checkpointFloor = state.checkpointFloor;
        try (IceeServerDiagnostics.Scope ignored = IceeServerDiagnostics.begin(
                "fishing.reward_journal.checkpoint_record_scan", state.latest.size(), "journal_records")) {
            for (Map.Entry<String, CompoundNBT> entry : state.latest.entrySet()) {
                CompoundNBT record = entry.getValue();
                boolean safeTerminal = checkpointProofMatches(record, proof);
                if (safeTerminal) {
                    reclaimed = true;
                    reclaimedReceipts.add(entry.getKey());
                    // The floor becomes the largest reclaimed sequence, even if a retained record
                    // has a lower one. Example: reclaiming 40 and 75 over a floor of 30 gives 75.
                    checkpointFloor = Math.max(checkpointFloor, record.func_74763_f("Sequence"));
                } else retained.put(entry.getKey(), record);
            }
        }
        if (!reclaimed) {
            // Cleared only if no newer proof replaced it; proofs are compared by identity.
            if (state.pendingCheckpointProof == proof) {
                state.pendingCheckpointProof = null;
            }
            return true;
        }
        // The compacted image keeps the current WAL high-water sequence.
        return scheduleCompaction(state, retained, state.sequence, checkpointFloor,
                reclaimedReceipts, proof);
    }

    /**
     * The read happens only after forceFile succeeds. Any read or decode failure returns null,
     * which makes the checkpoint report false.
     */
    private static VillageMissionSavedData.FishingCheckpointProof readLegacyCheckpointProof(
            MinecraftServer server) {
        File worldFile = ServerTargetedPersistence.worldDataFile(server, "iceeramen_village_missions");
        long encodedBytes = worldFile.isFile() ? worldFile.length() : 0L;
        try (IceeServerDiagnostics.Scope total = IceeServerDiagnostics.beginCritical(
                "fishing.reward_journal.checkpoint_legacy_fallback_total", encodedBytes,
                "encoded_bytes")) {
            try (IceeServerDiagnostics.Scope force = IceeServerDiagnostics.begin(
                    "fishing.reward_journal.checkpoint_legacy_force", encodedBytes,
                    "encoded_bytes")) {
                if (!ServerTargetedPersistence.forceFile(worldFile)) return null;
            }
            try (IceeServerDiagnostics.Scope ignored = IceeServerDiagnostics.beginCritical(
                    "fishing.reward_journal.checkpoint_legacy_read_decompress", encodedBytes,
                    "encoded_bytes")) {
                // The proof is built from the whole saved-data compound on disk.
                CompoundNBT root = CompressedStreamTools.func_244263_a(worldFile);
                return VillageMissionSavedData.FishingCheckpointProof.fromSavedData(
                        root.func_74775_l("data"), -1L);
            } catch (IOException | RuntimeException exception) {
                return null;
            }
        }
    }

    /**
     * A record may be reclaimed only if all of these hold. It is ACKNOWLEDGED and no newer than
     * the durable checkpoint. The saved data has no outbox entry and no live instance for it, and
     * marks it acknowledged. The stored proof digest equals the digest of the journal's Pending
     * copy. Any doubt keeps the record.
     */
    static boolean checkpointProofMatches(CompoundNBT record,
                                          VillageMissionSavedData.FishingCheckpointProof proof) {
        if (!validRecord(record) || proof == null
                || !Phase.ACKNOWLEDGED.name().equals(record.func_74779_i("Phase"))
                || record.func_74763_f("Sequence") > proof.checkpointSequence()) return false;
        String receipt = record.func_74779_i("Receipt");
        return !proof.hasPendingOutbox(receipt)
                && !proof.hasInstance(record.func_186857_a("Instance"))
                && proof.hasAcknowledgedReceipt(receipt)
                && proof.proofDigest(receipt).equals(
                        FishingMissionRewardService.rewardProofDigest(record.func_74775_l("Pending")));
    }

    /**
     * Same rule against raw on-disk compounds; the proof digest must also be a string tag.
     */
    static boolean checkpointProofMatches(CompoundNBT record,
                                          CompoundNBT diskOutbox,
                                          CompoundNBT diskReceipts,
                                          CompoundNBT diskProofs,
                                          Set<UUID> diskInstances,
                                          long durableCheckpointSequence) {
        if (!validRecord(record) || !Phase.ACKNOWLEDGED.name().equals(record.func_74779_i("Phase"))
                || diskOutbox == null || diskReceipts == null || diskProofs == null
                || diskInstances == null
                || record.func_74763_f("Sequence") > durableCheckpointSequence) return false;
        String receipt = record.func_74779_i("Receipt");
        return !diskOutbox.func_74764_b(receipt)
                && !diskInstances.contains(record.func_186857_a("Instance"))
                && diskReceipts.func_74767_n(receipt)
                && diskProofs.func_150297_b(receipt, Constants.NBT.TAG_STRING)
                && diskProofs.func_74779_i(receipt).equals(FishingMissionRewardService.rewardProofDigest(
                        record.func_74775_l("Pending")));
    }

    /**
     * Any valid record that is not PREPARED is applied as an acknowledgement. load never puts
     * HIGH_WATER records into latest.
     */
    private static boolean apply(VillageMissionSavedData data, CompoundNBT record) {
        if (!validRecord(record)) return false;
        if (Phase.PREPARED.name().equals(record.func_74779_i("Phase")))
            return data.applyFishingBaitJournalPrepared(record.func_74775_l("Pending"));
        return data.applyFishingBaitJournalAcknowledgement(record.func_74775_l("Pending"));
    }

    /**
     * The new record takes the next sequence, and appendRecord adopts it as the state's sequence.
     */
    private static boolean appendPrepared(State state, CompoundNBT pending) {
        CompoundNBT record = baseRecord(pending, Phase.PREPARED, state.sequence + 1L);
        record.func_218657_a("Pending", pending.func_74737_b());
        return appendRecord(state, record);
    }

    private static CompoundNBT baseRecord(CompoundNBT pending, Phase phase, long sequence) {
        CompoundNBT record = new CompoundNBT();
        record.func_74768_a("Format", FORMAT);
        record.func_74772_a("Sequence", sequence);
        record.func_74778_a("Phase", phase.name());
        record.func_74778_a("Receipt", pending.func_74779_i("Receipt"));
        record.func_186854_a("Instance", pending.func_186857_a("Instance"));
        record.func_186854_a("Player", pending.func_186857_a("Player"));
        return record;
    }

    static CompoundNBT preparedRecordForTests(CompoundNBT pending, long sequence) {
        CompoundNBT record = baseRecord(pending, Phase.PREPARED, sequence);
        record.func_218657_a("Pending", pending.func_74737_b());
        return record;
    }

    static CompoundNBT acknowledgedRecordForTests(CompoundNBT pending, long sequence) {
        CompoundNBT record = baseRecord(pending, Phase.ACKNOWLEDGED, sequence);
        record.func_218657_a("Pending", pending.func_74737_b());
        return record;
    }

    /**
     * Finished compactions are published first, so reclaimed receipts free their slots before the
     * capacity check.
     */
    private static boolean appendRecord(State state, CompoundNBT record) {
        if (state == null || !state.healthy || !validRecord(record)) return false;
        publishCompletedCompaction(state);
        if (!state.healthy) return false;
        String receipt = record.func_74779_i("Receipt");
        if (!state.latest.containsKey(receipt) && state.latest.size() >= MAX_TRACKED_RECORDS) return false;
        boolean shouldCompact;
        // Ownership check, write and heap update share the install monitor, so a compaction cannot
        // install between them.
        synchronized (WAL_INSTALL_MONITOR) {
            if (walTargetOwner(state.path) != state) {
                state.healthy = false;
                return false;
            }
            if (!append(state.path, record)) {
                // A partial tail may have survived an IO failure. Treat the handle as
                // quarantined so callers replay/report instead of acknowledging work.
                state.healthy = false;
                return false;
            }
            state.sequence = record.func_74763_f("Sequence");
            state.latest.put(receipt, record.func_74737_b());
            // Bumping the generation makes any compaction snapshot taken before this frame STALE.
            state.fileGeneration++;
            shouldCompact = compactionGrowthBytes(state) >= COMPACT_AT_BYTES;
        }
        // Growth compaction retains every tracked record and reclaims none.
        if (shouldCompact && !state.compactionInFlight) {
            scheduleCompaction(state, new LinkedHashMap<>(state.latest), state.sequence,
                    state.checkpointFloor, Collections.emptySet(), null);
        }
        // If a compaction could not be queued, the state is unhealthy and the caller sees false,
        // even though the frame is on disk.
        return state.healthy;
    }

    /**
     * Exact compound equality with the stored Pending. null, ACKNOWLEDGED or differing content all
     * give false.
     */
    private static boolean recordMatchesPending(CompoundNBT record, CompoundNBT pending) {
        return record != null && pending != null && Phase.PREPARED.name().equals(record.func_74779_i("Phase"))
                && record.func_150297_b("Pending", Constants.NBT.TAG_COMPOUND)
                && record.func_74775_l("Pending").equals(pending);
    }

    /**
     * Writes one frame at the current end of file, forces it, then reads it back through the same
     * handle. A new file also forces its directory so the entry survives a crash. False means the
     * tail may hold part of a frame.
     */
    static boolean append(Path path, CompoundNBT record) {
        if (path == null || !validRecord(record)) return false;
        final byte[] payload;
        try {
            payload = encode(record);
        } catch (IOException exception) {
            return false;
        }
        if (payload.length <= 0 || payload.length > MAX_RECORD_BYTES) return false;
        try {
            Path parent = path.getParent();
            if (parent != null) Files.createDirectories(parent);
            boolean existed = Files.exists(path);
            if (existed) {
                // Example: at 16,777,100 bytes a 200-byte payload is refused, since its frame
                // would end at 16,777,312.
                long bytes = Files.size(path);
                // Refuse an append that would push the file past MAX_FILE_BYTES.
                if (bytes >= MAX_FILE_BYTES
                        || bytes > MAX_FILE_BYTES - HEADER_BYTES - payload.length)
                    return false;
            }
            CRC32 crc = new CRC32();
            crc.update(payload);
            try (RandomAccessFile file = new RandomAccessFile(path.toFile(), "rw");
                 FileChannel channel = file.getChannel()) {
                long start = file.length();
                file.seek(start);
                file.writeInt(MAGIC);
                file.writeInt(payload.length);
                // The cast keeps the 32 CRC bits, matching what load and verifyRecordAt compare.
                file.writeInt((int) crc.getValue());
                file.write(payload);
                channel.force(true);
                return verifyRecordAt(file, start, payload, (int) crc.getValue())
                        && (existed || forceDirectory(parent));
            }
        } catch (IOException exception) {
            return false;
        }
    }

    /**
     * Rebuilds the sequence, the floor and the newest record per receipt. A missing file is a
     * healthy empty journal. A truncated final header or payload is reported as partialTail and
     * stays healthy. Bad magic, length, CRC, decoding or ordering make the result unhealthy.
     */
    static LoadResult load(Path path) {
        LinkedHashMap<String, CompoundNBT> latest = new LinkedHashMap<>();
        if (path == null || !Files.exists(path)) return new LoadResult(true, 0L, latest, false, 0L);
        long sequence = 0L;
        long checkpointFloor = 0L;
        long lastGood = 0L;
        long compactedFileSize = 0L;
        boolean partialTail = false;
        try (RandomAccessFile file = new RandomAccessFile(path.toFile(), "r")) {
            long length = file.length();
            // Refuse oversized files before reading any frame.
            if (length > MAX_FILE_BYTES) {
                return new LoadResult(false, sequence, latest, false, 0L);
            }
            while (file.getFilePointer() < length) {
                if (length - file.getFilePointer() < HEADER_BYTES) {
                    partialTail = true;
                    break;
                }
                int magic = file.readInt();
                int payloadLength = file.readInt();
                int expectedCrc = file.readInt();
                // A complete header with bad contents is corruption, not a crash window, even in
                // the last frame.
                if (magic != MAGIC || payloadLength <= 0 || payloadLength > MAX_RECORD_BYTES) {
                    return new LoadResult(false, sequence, latest, false, lastGood);
                }
                if (length - file.getFilePointer() < payloadLength) {
                    // A short tail is a normal crash window.
                    partialTail = true;
                    break;
                }
                byte[] payload = new byte[payloadLength];
                file.readFully(payload);
                CRC32 crc = new CRC32();
                crc.update(payload);
                if ((int) crc.getValue() != expectedCrc) {
                    return new LoadResult(false, sequence, latest, false, lastGood);
                }
                final CompoundNBT record;
                try {
                    record = decode(payload);
                } catch (RuntimeException exception) {
                    return new LoadResult(false, sequence, latest, false, lastGood, checkpointFloor);
                }
                boolean control = Phase.HIGH_WATER.name().equals(record.func_74779_i("Phase"));
                // Data records need strictly increasing sequences. A HIGH_WATER frame may repeat
                // the last sequence, because compaction writes it after a record that can already
                // carry the high-water value.
                if (!validRecord(record) || record.func_74763_f("Sequence") < sequence
                        || (!control && record.func_74763_f("Sequence") == sequence)) {
                    return new LoadResult(false, sequence, latest, false, lastGood, checkpointFloor);
                }
                sequence = record.func_74763_f("Sequence");
                if (control) {
                    long nextFloor = Math.max(0L, record.func_74763_f("CheckpointFloor"));
                    // The floor may only rise, and may not pass the sequence.
                    if (nextFloor < checkpointFloor || nextFloor > sequence) {
                        return new LoadResult(false, sequence, latest, false, lastGood,
                                checkpointFloor);
                    }
                    checkpointFloor = nextFloor;
                    // The offset just after the last HIGH_WATER frame is the compacted base that
                    // growth is measured from.
                    compactedFileSize = file.getFilePointer();
                } else {
                    // A later record for the same receipt replaces the earlier one.
                    latest.put(record.func_74779_i("Receipt"), record.func_74737_b());
                    if (latest.size() > MAX_TRACKED_RECORDS) {
                        return new LoadResult(false, sequence, latest, false, lastGood,
                                checkpointFloor);
                    }
                }
                lastGood = file.getFilePointer();
            }
        } catch (IOException exception) {
            return new LoadResult(false, sequence, latest, false, lastGood, checkpointFloor);
        }
        return new LoadResult(true, sequence, latest, partialTail, lastGood, checkpointFloor,
                compactedFileSize);
    }

    /**
     * Truncates to the end of the last whole frame and forces the change. Unhealthy results are
     * left untouched on disk.
     */
    private static boolean repairPartialTail(Path path, LoadResult result) {
        if (result == null || !result.healthy) return false;
        if (!result.partialTail) return true;
        try (RandomAccessFile file = new RandomAccessFile(path.toFile(), "rw");
             FileChannel channel = file.getChannel()) {
            file.setLength(result.lastGoodOffset);
            channel.force(true);
            return true;
        } catch (IOException exception) {
            return false;
        }
    }

    /**
     * Synchronous compaction for tests. Deleting the temporary file finds nothing after a
     * successful move.
     */
    private static boolean compact(Path path,
                                   Map<String, CompoundNBT> latest,
                                   long highWater,
                                   long checkpointFloor) {
        if (path == null) return false;
        Path temporary = path.resolveSibling(path.getFileName() + ".compact.tmp");
        try {
            return prepareCompactionImage(temporary, latest, highWater, checkpointFloor)
                    && installCompactionImage(temporary, path);
        } finally {
            deleteTemporary(temporary);
        }
    }

    /**
     * At most one compaction per state; while one is in flight, further requests return true and
     * do nothing. The request copies its inputs and records fileGeneration, so the installer can
     * tell whether a frame was appended since.
     */
    private static boolean scheduleCompaction(State state,
                                              Map<String, CompoundNBT> latest,
                                              long highWater,
                                              long checkpointFloor,
                                              Set<String> reclaimedReceipts,
                                              VillageMissionSavedData.FishingCheckpointProof proof) {
        if (state == null || latest == null || reclaimedReceipts == null || !state.healthy) return false;
        CompactionRequest request;
        synchronized (WAL_INSTALL_MONITOR) {
            if (state.compactionInFlight) return true;
            if (walTargetOwner(state.path) != state) {
                state.healthy = false;
                return false;
            }
            request = new CompactionRequest(state, new LinkedHashMap<>(latest), highWater,
                    checkpointFloor, new HashSet<>(reclaimedReceipts), proof,
                    state.fileGeneration, NEXT_COMPACTION_ID.incrementAndGet());
            state.compactionInFlight = true;
            ACTIVE_COMPACTIONS.add(state);
        }
        try {
            // Compactions run on a single shared low-priority daemon thread.
            COMPACTOR.execute(new Runnable() {
                @Override public void run() {
                    FishingMissionRewardJournal.runCompaction(request);
                }
            });
            return true;
        } catch (RuntimeException failure) {
            synchronized (WAL_INSTALL_MONITOR) {
                state.compactionInFlight = false;
                state.healthy = false;
            }
            ACTIVE_COMPACTIONS.remove(state);
            synchronized (state.compactionMonitor) {
                state.compactionMonitor.notifyAll();
            }
            return false;
        }
    }

    /**
     * Writes the image off the server thread. It installs only if this state still owns the path
     * and no frame was appended since the snapshot. Heap effects wait for
     * publishCompletedCompaction.
     */
    private static void runCompaction(CompactionRequest request) {
        Path temporary = request.state.path.resolveSibling(request.state.path.getFileName()
                + ".compact." + request.requestId + ".tmp");
        CompactionStatus status = CompactionStatus.FAILURE;
        long installedBytes = 0L;
        try {
            try (IceeServerDiagnostics.Scope ignored = IceeServerDiagnostics.beginCritical(
                    "fishing.reward_journal.async_compact_total", request.latest.size(), "journal_records")) {
                if (prepareCompactionImage(temporary, request.latest, request.highWater,
                        request.checkpointFloor)) {
                    CompactionTestHook hook = compactionTestHook;
                    if (hook != null) hook.beforeInstall(request.requestId);
                    // Install runs under the same monitor as appends, so no frame can land between
                    // the generation check and the move.
                    synchronized (WAL_INSTALL_MONITOR) {
                        if (walTargetOwner(request.state.path) != request.state) {
                            status = CompactionStatus.SUPERSEDED;
                        } else if (request.state.fileGeneration != request.fileGeneration) {
                            // An append after the heap snapshot wins; the
                            // temporary image is discarded.
                            status = CompactionStatus.STALE;
                        } else if (installCompactionImage(temporary, request.state.path)) {
                            // Bumped so that any snapshot taken before this install is also STALE.
                            request.state.fileGeneration++;
                            // Measured under the monitor, before any later append, so it is the
                            // new base size.
                            installedBytes = fileSize(request.state.path);
                            status = CompactionStatus.SUCCESS;
                        }
                    }
                }
            }
        } catch (Throwable failure) {
            // Any throwable, including one from the test hook, counts as FAILURE.
            status = CompactionStatus.FAILURE;
        } finally {
            deleteTemporary(temporary);
            // The receipt is published later by the owning thread.
            synchronized (request.state.compactionMonitor) {
                // Removal and posting the receipt happen under one lock. A waiter that sees the
                // state inactive therefore also finds the receipt.
                ACTIVE_COMPACTIONS.remove(request.state);
                request.state.completedCompaction = new CompactionReceipt(request, status, installedBytes);
                request.state.compactionMonitor.notifyAll();
            }
        }
    }

    /**
     * Applies a finished compaction's result. FAILURE and SUPERSEDED make the state unhealthy.
     * STALE changed nothing on disk and leads to a retry.
     */
    private static void publishCompletedCompaction(State state) {
        if (state == null) return;
        final CompactionReceipt receipt;
        synchronized (state.compactionMonitor) {
            receipt = state.completedCompaction;
            if (receipt == null) return;
            state.completedCompaction = null;
        }
        state.compactionInFlight = false;
        CompactionRequest request = receipt.request;
        state.lastPublishedCompactionStatus = receipt.status;
        if (receipt.status == CompactionStatus.SUCCESS) {
            state.compactedFileSize = Math.max(0L, receipt.installedBytes);
            // Only reclaimed records no newer than the compacted high-water are removed.
            for (String reclaimed : request.reclaimedReceipts) {
                CompoundNBT current = state.latest.get(reclaimed);
                // A receipt whose current record is newer than the image's high-water was written
                // after the snapshot and must stay.
                if (current != null && current.func_74763_f("Sequence") <= request.highWater) {
                    state.latest.remove(reclaimed);
                }
            }
            // The floor only rises.
            state.checkpointFloor = Math.max(state.checkpointFloor, request.checkpointFloor);
            if (state.pendingCheckpointProof == request.proof) state.pendingCheckpointProof = null;
        } else if (receipt.status == CompactionStatus.FAILURE
                || receipt.status == CompactionStatus.SUPERSEDED) {
            // A definite installation failure or a path ownership change means the
            // handle/image can no longer be trusted as this server's WAL tail.
            state.healthy = false;
            return;
        }
        if (!state.healthy) return;
        // Retry a checkpoint proof that is still waiting, otherwise compact again
        // if the file has grown past the threshold meanwhile.
        if (state.pendingCheckpointProof != null) {
            scheduleCheckpointCompaction(state, state.pendingCheckpointProof);
        } else if ((receipt.status == CompactionStatus.STALE
                || receipt.status == CompactionStatus.SUCCESS)
                && compactionGrowthBytes(state) >= COMPACT_AT_BYTES) {
            scheduleCompaction(state, new LinkedHashMap<>(state.latest), state.sequence,
                    state.checkpointFloor, Collections.emptySet(), null);
        }
    }

    /**
     * Bytes written since the last compacted base. Example: base 1,000,000 and file 5,300,000 give
     * 4,300,000, enough to compact. A file smaller than the base gives 0. A size read failure
     * gives a huge value and so triggers compaction.
     */
    private static long compactionGrowthBytes(State state) {
        if (state == null) return 0L;
        long current = fileSize(state.path);
        return Math.max(0L, current - Math.min(current, Math.max(0L, state.compactedFileSize)));
    }

    /**
     * Uses get rather than state(), so polling never loads or creates a journal.
     */
    static void pollCompaction(MinecraftServer server) {
        if (server == null) return;
        State state;
        synchronized (STATES) {
            state = STATES.get(server);
        }
        if (state != null) {
            publishCompletedCompaction(state);
        }
    }

    /**
     * Waits for every server's compactions without publishing their results. Returns false on
     * timeout or interrupt, restoring the interrupt flag.
     */
    static boolean awaitCompactions(long timeout, TimeUnit unit) {
        long deadline = System.nanoTime() + unit.toNanos(timeout);
        while (true) {
            State[] active = ACTIVE_COMPACTIONS.toArray(new State[0]);
            if (active.length == 0) return true;
            for (State state : active) {
                long remaining = deadline - System.nanoTime();
                if (remaining <= 0L) return false;
                synchronized (state.compactionMonitor) {
                    if (!ACTIVE_COMPACTIONS.contains(state)) continue;
                    // Split the remaining time into millis and nanos for wait.
                    long millis = TimeUnit.NANOSECONDS.toMillis(remaining);
                    // Example: 2,500,300 ns left gives 2 ms and 500,300 ns. The remainder is
                    // always below 1,000,000, as wait requires.
                    int nanos = (int) (remaining - TimeUnit.MILLISECONDS.toNanos(millis));
                    try {
                        state.compactionMonitor.wait(Math.max(0L, millis), Math.max(0, nanos));
                    } catch (InterruptedException interrupted) {
                        Thread.currentThread().interrupt();
                        return false;
                    }
                }
            }
        }
    }

    /**
     * With no state for the server, this waits on all active compactions instead.
     */
    static boolean drainCompactions(MinecraftServer server, long timeout, TimeUnit unit) {
        if (server == null || unit == null || timeout < 0L) return false;
        State state;
        synchronized (STATES) {
            state = STATES.get(server);
        }
        if (state == null) return awaitCompactions(timeout, unit);
        return drainStateCompactions(state, System.nanoTime() + unit.toNanos(timeout));
    }

    /**
     * Publishing can queue a follow-up compaction, so the loop runs until the state is idle or
     * unhealthy.
     */
    private static boolean drainStateCompactions(State state, long deadline) {
        while (true) {
            publishCompletedCompaction(state);
            if (!state.healthy) return false;
            if (!state.compactionInFlight && state.completedCompaction == null
                    && !ACTIVE_COMPACTIONS.contains(state)) return true;
            long remaining = deadline - System.nanoTime();
            if (remaining <= 0L) return false;
            synchronized (state.compactionMonitor) {
                // Checked under the monitor the compactor notifies on, so the wake-up cannot be
                // missed. When no compaction is active, the loop goes back to publish the receipt.
                if (!ACTIVE_COMPACTIONS.contains(state)) continue;
                long millis = TimeUnit.NANOSECONDS.toMillis(remaining);
                int nanos = (int) (remaining - TimeUnit.MILLISECONDS.toNanos(millis));
                try {
                    state.compactionMonitor.wait(Math.max(0L, millis), Math.max(0, nanos));
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        }
    }

    interface CompactionTestHook {
        void beforeInstall(long requestId) throws IOException;
    }

    static void setCompactionTestHook(CompactionTestHook hook) {
        compactionTestHook = hook;
    }

    static AsyncCompactionHarness asyncCompactionHarnessForTests(Path path) {
        return new AsyncCompactionHarness(path);
    }

    private static State walTargetOwner(Path path) {
        WeakReference<State> reference = WAL_TARGET_OWNERS.get(path);
        return reference == null ? null : reference.get();
    }

    /**
     * Writes a full replacement image and proves it by reloading. It needs at most 4096 records
     * and 0 <= floor <= highWater.
     */
    private static boolean prepareCompactionImage(Path temporary,
                                                  Map<String, CompoundNBT> source,
                                                  long highWater,
                                                  long checkpointFloor) {
        if (temporary == null || source == null || source.size() > MAX_TRACKED_RECORDS
                || highWater < 0L || checkpointFloor < 0L || checkpointFloor > highWater) {
            return false;
        }
        List<CompoundNBT> records = new ArrayList<>(source.values());
        for (CompoundNBT record : records) {
            // Every record kept in the image must be valid, not a control
            // record, and no newer than the image's high-water.
            if (!validRecord(record)
                    || Phase.HIGH_WATER.name().equals(record.func_74779_i("Phase"))
                    || record.func_74763_f("Sequence") > highWater) {
                return false;
            }
        }
        // Sorted so that a reload sees strictly increasing sequences, which load requires.
        Collections.sort(records, (left, right) -> Long.compare(left.func_74763_f("Sequence"),
                right.func_74763_f("Sequence")));
        try {
            Files.deleteIfExists(temporary);
            Path parent = temporary.getParent();
            if (parent != null) Files.createDirectories(parent);
            // The temporary image sits beside the journal so that the atomic
            // move stays on one filesystem.
            try (RandomAccessFile file = new RandomAccessFile(temporary.toFile(), "rw");
                 FileChannel channel = file.getChannel()) {
                try (IceeServerDiagnostics.Scope write = IceeServerDiagnostics.begin(
                        "fishing.reward_journal.compact_write", records.size() + (highWater > 0L ? 1L : 0L),
                        "journal_records")) {
                    for (CompoundNBT record : records) if (!writeFrame(file, record)) return false;
                    // The HIGH_WATER frame goes last so that a reload ends at highWater even when
                    // the record that carried it was reclaimed. With highWater 0 the source must
                    // be empty, and the image is an empty file.
                    if (highWater > 0L && !writeFrame(file, highWaterRecord(highWater, checkpointFloor))) {
                        return false;
                    }
                }
                try (IceeServerDiagnostics.Scope force = IceeServerDiagnostics.beginCritical(
                        "fishing.reward_journal.compact_force", file.length(), "encoded_bytes")) {
                    channel.force(true);
                }
            }
            if (!forceDirectory(parent)) return false;
            // Reload the image and check it before it is installed; on failure the
            // current WAL stays in place.
            try (IceeServerDiagnostics.Scope verify = IceeServerDiagnostics.begin(
                    "fishing.reward_journal.compact_verify", records.size(), "journal_records")) {
                // The reloaded map must equal the source exactly, so the source must be keyed by
                // each record's receipt.
                LoadResult temporaryVerification = load(temporary);
                return temporaryVerification.healthy
                        && temporaryVerification.sequence == highWater
                        && temporaryVerification.checkpointFloor == checkpointFloor
                        && temporaryVerification.latest.equals(source);
            }
        } catch (IOException exception) {
            return false;
        }
    }

    /**
     * Without an atomic move the install fails and the old journal stays; there is no copy
     * fallback. The directory is forced so the rename itself survives a crash.
     */
    private static boolean installCompactionImage(Path temporary, Path path) {
        try (IceeServerDiagnostics.Scope replace = IceeServerDiagnostics.beginCritical(
                "fishing.reward_journal.compact_replace", 1L, "atomic_install")) {
            try {
                Files.move(temporary, path, StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING);
            } catch (AtomicMoveNotSupportedException exception) {
                return false;
            }
            return forceDirectory(path.getParent());
        } catch (IOException exception) {
            return false;
        }
    }

    private static void deleteTemporary(Path temporary) {
        if (temporary == null) return;
        try {
            Files.deleteIfExists(temporary);
        } catch (IOException ignored) {}
    }

    private static boolean writeFrame(RandomAccessFile file, CompoundNBT record) throws IOException {
        if (file == null || !validRecord(record)) return false;
        byte[] payload = encode(record);
        // The size check is cumulative, because the temporary image starts empty.
        if (payload.length <= 0 || payload.length > MAX_RECORD_BYTES
                || file.length() > MAX_FILE_BYTES - HEADER_BYTES - payload.length) return false;
        CRC32 crc = new CRC32();
        crc.update(payload);
        file.writeInt(MAGIC);
        file.writeInt(payload.length);
        file.writeInt((int) crc.getValue());
        file.write(payload);
        return true;
    }

    static boolean compactForTests(Path path,
                                   Map<String, CompoundNBT> latest,
                                   long highWater,
                                   long checkpointFloor) {
        return compact(path, latest, highWater, checkpointFloor);
    }

    /**
     * Lock order is STATES, then WAL_INSTALL_MONITOR. The load runs under the install monitor so
     * no compaction can swap the file mid-read. The new State becomes the path's owner, so an
     * earlier State on the same path fails its next append or install. An unhealthy load is cached
     * too, and every later call for this server fails.
     */
    private static State state(MinecraftServer server) {
        synchronized (STATES) {
            State existing = STATES.get(server);
            if (existing != null) return existing;
            Path path = journalPath(server);
            State state;
            synchronized (WAL_INSTALL_MONITOR) {
                boolean journalExisted = Files.exists(path);
                LoadResult loaded = load(path);
                // A torn tail must be cut off before appending. Otherwise new frames would follow
                // the torn bytes and the next load would reject the file.
                boolean healthy = loaded.healthy && repairPartialTail(path, loaded);
                state = new State(path, healthy, loaded.sequence, loaded.latest,
                        loaded.checkpointFloor, legacySeedAllowed(journalExisted, 0L, loaded),
                        loaded.compactedFileSize);
                WAL_TARGET_OWNERS.put(state.path, new WeakReference<>(state));
                STATES.put(server, state);
            }
            return state;
        }
    }

    /**
     * The journal sits beside the village missions saved-data file.
     */
    private static Path journalPath(MinecraftServer server) {
        return ServerTargetedPersistence.worldDataFile(server, "iceeramen_village_missions")
                .toPath().resolveSibling(FILE_NAME);
    }

    /**
     * Valid records have format 1 and a positive sequence. HIGH_WATER carries no receipt, UUIDs or
     * Pending, and a floor within 0..Sequence. Data records need a string receipt of at most 192
     * chars, both UUIDs, and a valid Pending entry with the same receipt and UUIDs.
     */
    private static boolean validRecord(CompoundNBT record) {
        if (record == null || record.func_74762_e("Format") != FORMAT || record.func_74763_f("Sequence") <= 0L) return false;
        final Phase phase;
        try {
            phase = Phase.valueOf(record.func_74779_i("Phase"));
        } catch (RuntimeException exception) {
            return false;
        }
        if (phase == Phase.HIGH_WATER) {
            return record.func_74779_i("Receipt").isEmpty()
                    && !record.func_186855_b("Instance") && !record.func_186855_b("Player")
                    && !record.func_150297_b("Pending", Constants.NBT.TAG_COMPOUND)
                    && record.func_74763_f("CheckpointFloor") >= 0L
                    && record.func_74763_f("CheckpointFloor") <= record.func_74763_f("Sequence");
        }
        if (!record.func_150297_b("Receipt", Constants.NBT.TAG_STRING)
                || record.func_74779_i("Receipt").length() > 192
                || !record.func_186855_b("Instance") || !record.func_186855_b("Player")) return false;
        // The receipt must equal the one derived from the instance and player.
        String expected = FishingMissionRewardService.receipt(record.func_186857_a("Instance"),
                record.func_186857_a("Player"));
        if (!expected.equals(record.func_74779_i("Receipt"))) return false;
        if (!record.func_150297_b("Pending", Constants.NBT.TAG_COMPOUND)) return false;
        CompoundNBT pending = record.func_74775_l("Pending");
        return FishingMissionRewardService.validPendingEntryForJournal(pending)
                && pending.func_74779_i("Receipt").equals(record.func_74779_i("Receipt"))
                && pending.func_186857_a("Instance").equals(record.func_186857_a("Instance"))
                && pending.func_186857_a("Player").equals(record.func_186857_a("Player"));
    }

    private static CompoundNBT highWaterRecord(long sequence, long checkpointFloor) {
        CompoundNBT record = new CompoundNBT();
        record.func_74768_a("Format", FORMAT);
        record.func_74772_a("Sequence", sequence);
        record.func_74778_a("Phase", Phase.HIGH_WATER.name());
        record.func_74772_a("CheckpointFloor", Math.max(0L, checkpointFloor));
        return record;
    }

    private static byte[] encode(CompoundNBT record) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(512);
        DataOutputStream output = new DataOutputStream(bytes);
        CompressedStreamTools.func_74800_a(record, output);
        output.flush();
        return bytes.toByteArray();
    }

    private static CompoundNBT decode(byte[] payload) {
        try {
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(payload));
            // Decoding is bounded by a size tracker of 4 × 65,536 = 262,144.
            CompoundNBT record = CompressedStreamTools.func_152456_a(input, new NBTSizeTracker(MAX_RECORD_BYTES * 4L));
            // A payload must be exactly one compound; trailing bytes are corruption.
            if (input.read() != -1) throw new IOException("Trailing bytes");
            return record;
        } catch (IOException exception) {
            // Rethrown unchecked so load's RuntimeException catch treats it as a corrupt frame.
            throw new IllegalArgumentException("Invalid fishing reward journal", exception);
        }
    }

    /**
     * Compares header, CRC and every payload byte against what was written.
     */
    private static boolean verifyRecordAt(RandomAccessFile file,
                                          long offset,
                                          byte[] expectedPayload,
                                          int expectedCrc) throws IOException {
        file.seek(offset);
        if (file.readInt() != MAGIC || file.readInt() != expectedPayload.length
                || file.readInt() != expectedCrc) return false;
        byte[] actual = new byte[expectedPayload.length];
        file.readFully(actual);
        CRC32 crc = new CRC32();
        crc.update(actual);
        if ((int) crc.getValue() != expectedCrc) return false;
        for (int index = 0; index < actual.length; index++) {
            if (actual[index] != expectedPayload[index]) return false;
        }
        return true;
    }

    private static int acknowledgedCount(Map<String, CompoundNBT> records) {
        int count = 0;
        for (CompoundNBT record : records.values()) {
            if (Phase.ACKNOWLEDGED.name().equals(record.func_74779_i("Phase"))) count++;
        }
        return count;
    }

    /**
     * A missing file counts as 0 bytes. A read failure gives Long.MAX_VALUE so capacity checks
     * fail.
     */
    private static long fileSize(Path path) {
        try { return path == null || !Files.exists(path) ? 0L : Files.size(path); }
        catch (IOException exception) { return Long.MAX_VALUE; }
    }

    private static boolean forceDirectory(Path directory) {
        // Windows cannot open a directory for FileChannel#force, so directory
        // syncing is skipped there.
        if (directory == null || isWindows()) return true;
        try (FileChannel channel = FileChannel.open(directory, StandardOpenOption.READ)) {
            channel.force(true);
            return true;
        } catch (IOException | UnsupportedOperationException exception) {
            return false;
        }
    }

    private static boolean isWindows() {
        String os = System.getProperty("os.name", "");
        // Case-insensitive prefix match on os.name.
        return os.regionMatches(true, 0, "Windows", 0, "Windows".length());
    }

    /**
     * Drops only the server map. Owners stay registered, so the next State created for a path
     * replaces the old one as owner.
     */
    static void clearCacheForTests() {
        synchronized (STATES) {
            STATES.clear();
        }
    }

    /**
     * sequence is the last sequence seen. lastGoodOffset is the end of the last whole frame.
     * compactedFileSize is the end of the last HIGH_WATER frame.
     */
    static final class LoadResult {
        final boolean healthy;
        final long sequence;
        final Map<String, CompoundNBT> latest;
        final boolean partialTail;
        final long lastGoodOffset;
        final long checkpointFloor;
        final long compactedFileSize;

        LoadResult(boolean healthy,
                   long sequence,
                   Map<String, CompoundNBT> latest,
                   boolean partialTail,
                   long lastGoodOffset) {
            this(healthy, sequence, latest, partialTail, lastGoodOffset, 0L);
        }

        LoadResult(boolean healthy,
                   long sequence,
                   Map<String, CompoundNBT> latest,
                   boolean partialTail,
                   long lastGoodOffset,
                   long checkpointFloor) {
            this(healthy, sequence, latest, partialTail, lastGoodOffset, checkpointFloor, 0L);
        }

        LoadResult(boolean healthy,
                   long sequence,
                   Map<String, CompoundNBT> latest,
                   boolean partialTail,
                   long lastGoodOffset,
                   long checkpointFloor,
                   long compactedFileSize) {
            this.healthy = healthy;
            this.sequence = sequence;
            // Copied and made read-only, so the caller's map is not shared.
            this.latest = Collections.unmodifiableMap(new LinkedHashMap<>(latest));
            this.partialTail = partialTail;
            this.lastGoodOffset = lastGoodOffset;
            this.checkpointFloor = Math.max(0L, checkpointFloor);
            this.compactedFileSize = Math.max(0L, compactedFileSize);
        }
    }

    /**
     * SUCCESS installed the image. STALE discarded it after an append and leaves the state
     * healthy. FAILURE and SUPERSEDED make the state unhealthy on publish.
     */
    private enum CompactionStatus { SUCCESS, STALE, FAILURE, SUPERSEDED }

    /**
     * Drives one State for a path directly. Creating it makes it the path owner, so any server
     * State on that path becomes superseded.
     */
    static final class AsyncCompactionHarness {
        private final State state;

        AsyncCompactionHarness(Path path) {
            Path target = path.toAbsolutePath().normalize();
            synchronized (WAL_INSTALL_MONITOR) {
                LoadResult loaded = load(target);
                state = new State(target, loaded.healthy, loaded.sequence, loaded.latest,
                        loaded.checkpointFloor, false, loaded.compactedFileSize);
                WAL_TARGET_OWNERS.put(target, new WeakReference<>(state));
            }
        }

        boolean schedule(Map<String, CompoundNBT> latest,
                         long highWater,
                         long checkpointFloor,
                         Set<String> reclaimedReceipts) {
            return scheduleCompaction(state, latest, highWater, checkpointFloor,
                    reclaimedReceipts, null);
        }

        boolean append(CompoundNBT record) {
            return appendRecord(state, record);
        }

        boolean await(long timeout, TimeUnit unit) {
            long deadline = System.nanoTime() + unit.toNanos(timeout);
            synchronized (state.compactionMonitor) {
                while (ACTIVE_COMPACTIONS.contains(state)) {
                    long remaining = deadline - System.nanoTime();
                    if (remaining <= 0L) return false;
                    long millis = TimeUnit.NANOSECONDS.toMillis(remaining);
                    int nanos = (int) (remaining - TimeUnit.MILLISECONDS.toNanos(millis));
                    try {
                        state.compactionMonitor.wait(Math.max(0L, millis), Math.max(0, nanos));
                    } catch (InterruptedException interrupted) {
                        Thread.currentThread().interrupt();
                        return false;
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
         * Sets the base so growth equals bytes, capped at the file size. Example: a 10,000-byte
         * file and 4,000 give a base of 6,000.
         */
        void setCompactionGrowthForTests(long bytes) {
            long current = fileSize(state.path);
            state.compactedFileSize = Math.max(0L,
                    current - Math.max(0L, bytes));
        }

        void publish() {
            publishCompletedCompaction(state);
        }

        String lastStatus() {
            return state.lastPublishedCompactionStatus == null
                    ? "" : state.lastPublishedCompactionStatus.name();
        }

        boolean healthy() {
            return state.healthy;
        }

        int trackedRecords() {
            return state.latest.size();
        }
    }

    /**
     * Immutable snapshot handed to the compactor thread.
     */
    private static final class CompactionRequest {
        final State state;
        final LinkedHashMap<String, CompoundNBT> latest;
        final long highWater;
        final long checkpointFloor;
        final Set<String> reclaimedReceipts;
        final VillageMissionSavedData.FishingCheckpointProof proof;
        final long fileGeneration;
        final long requestId;

        CompactionRequest(State state,
                          LinkedHashMap<String, CompoundNBT> latest,
                          long highWater,
                          long checkpointFloor,
                          Set<String> reclaimedReceipts,
                          VillageMissionSavedData.FishingCheckpointProof proof,
                          long fileGeneration,
                          long requestId) {
            this.state = state;
            this.latest = latest;
            this.highWater = highWater;
            this.checkpointFloor = checkpointFloor;
            this.reclaimedReceipts = reclaimedReceipts;
            this.proof = proof;
            this.fileGeneration = fileGeneration;
            this.requestId = requestId;
        }
    }

    private static final class CompactionReceipt {
        final CompactionRequest request;
        final CompactionStatus status;
        final long installedBytes;

        CompactionReceipt(CompactionRequest request, CompactionStatus status, long installedBytes) {
            this.request = request;
            this.status = status;
            this.installedBytes = installedBytes;
        }
    }

    /**
     * Per-server journal view. fileGeneration changes only under WAL_INSTALL_MONITOR.
     * completedCompaction is the field the compactor hands results through. healthy, once false,
     * never returns to true.
     */
    private static final class State {
        final Path path;
        boolean healthy;
        long sequence;
        long checkpointFloor;
        long fileGeneration;
        /** Physical WAL bytes represented by the installed compact base. */
        long compactedFileSize;
        /** One-time legacy seeding, consumed by the first synchronize. */
        boolean legacySeedAvailable;
        boolean compactionInFlight;
        volatile CompactionReceipt completedCompaction;
        VillageMissionSavedData.FishingCheckpointProof pendingCheckpointProof;
        CompactionStatus lastPublishedCompactionStatus;
        final Object compactionMonitor = new Object();
        final LinkedHashMap<String, CompoundNBT> latest;
        /**
         * Per saved-data object, the sequence last replayed into it. Weak keys let discarded
         * objects go.
         */
        final WeakHashMap<VillageMissionSavedData, Long> applied = new WeakHashMap<>();
        /**
         * Saved-data objects whose pending rewards have been checked against the journal.
         */
        final WeakHashMap<VillageMissionSavedData, Boolean> seeded = new WeakHashMap<>();

        State(Path path,
              boolean healthy,
              long sequence,
              Map<String, CompoundNBT> latest,
              long checkpointFloor,
              boolean legacySeedAvailable,
              long compactedFileSize) {
            this.path = path.toAbsolutePath().normalize();
            this.healthy = healthy;
            this.sequence = sequence;
            this.checkpointFloor = Math.max(0L, checkpointFloor);
            this.legacySeedAvailable = legacySeedAvailable;
            this.compactedFileSize = Math.max(0L, compactedFileSize);
            this.latest = new LinkedHashMap<>(latest);
        }
    }
}
