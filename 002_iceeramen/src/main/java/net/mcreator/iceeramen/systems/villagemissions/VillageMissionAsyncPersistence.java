/*
 * Writes village-mission NBT snapshots to disk away from the caller's thread, with each writer
 * holding at most one pending request. enqueue puts the newest request in a single slot and, if no
 * drain task is scheduled yet, submits drain to a shared writer thread. drain takes the slot, runs
 * writeAtomically outside the lock, then records the outcome as a durable version with a receipt
 * or as a failed version, and wakes waiters on the per-writer monitor. awaitVersion, awaitIdle and
 * awaitAllWrites block on that monitor until their conditions hold, the deadline passes or the
 * thread is interrupted. A static path-to-writer map, updated when a writer binds its target, is
 * checked under a shared lock just before each rename, so a writer that another writer has
 * superseded cannot overwrite that writer's file.
 */
package net.mcreator.iceeramen.systems.villagemissions;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.DigestInputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.systems.diagnostics.IceeServerDiagnostics;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.CompressedStreamTools;

/**
 * Crash-safe async writer for the canonical village-mission SavedData.
 * There is only one pending slot per writer: a newer NBT image replaces an
 * older image that has not started encoding.
 *
 * <p>The writer encodes the queued tag, writes and forces a temporary file,
 * atomically replaces the canonical SavedData path, and only then forces the
 * containing directory.</p>
 *
 * <p>{@link #awaitVersion(long)} waits, bounded, until a given version is
 * durably installed.</p>
 */
final class VillageMissionAsyncPersistence {
    /** Upper bound for {@link #awaitVersion(long)}. */
    private static final long SYNCHRONOUS_WAIT_SECONDS = 120L;

    /**
     * One thread is shared by every writer instance, so writes from all writers run one after
     * another. It is a daemon so it does not keep the JVM alive, and it runs at minimum priority.
     */
    private static final ExecutorService WRITER = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable,
                    "IceeRamen village mission save writer");
            thread.setDaemon(true);
            thread.setPriority(Thread.MIN_PRIORITY);
            return thread;
        }
    });

    /**
     * Holds writers with a drain task scheduled. enqueue adds a writer when it schedules a drain,
     * and the writer is removed when drain goes idle or fails, or when submission is rejected.
     * awaitAllWrites snapshots this set.
     */
    private static final Set<VillageMissionAsyncPersistence> ACTIVE =
            Collections.newSetFromMap(new ConcurrentHashMap<VillageMissionAsyncPersistence, Boolean>());

    /** Keeps exact-target exclusivity serialized and prevents a stale writer from replacing a newer owner's file. */
    private static final Object TARGET_OWNERSHIP_MONITOR = new Object();
    /**
     * Maps a normalized absolute path to the writer that bound it most recently. It is a plain
     * HashMap, so every access holds TARGET_OWNERSHIP_MONITOR. Weak references let a discarded
     * writer be collected, after which targetOwner returns null for its path.
     */
    private static final Map<Path, WeakReference<VillageMissionAsyncPersistence>> TARGET_OWNERS =
            new HashMap<Path, WeakReference<VillageMissionAsyncPersistence>>();
    /**
     * Ids start at 1. The id goes into the temporary file name, so two writers aimed at the same
     * target use different temporary files.
     */
    private static final AtomicLong NEXT_WRITER_ID = new AtomicLong();

    /**
     * Points at which the injector is called, listed in the order they fire during one write. The
     * last one fires from drain with version -1.
     */
    enum FaultPoint {
        BEFORE_COMPRESS,
        AFTER_COMPRESS,
        AFTER_TEMP_WRITE,
        AFTER_TEMP_FORCE,
        BEFORE_REPLACE,
        AFTER_REPLACE,
        AFTER_DIRECTORY_FORCE,
        /** Runs after pending/writing/worker state is cleared and waiters are notified. */
        AFTER_IDLE_TRANSITION
    }

    /** Test seam used to simulate crashes and disk failures. */
    interface FaultInjector {
        /**
         * Throwing at any point up to AFTER_DIRECTORY_FORCE aborts that write and marks its
         * version failed in drain. Anything thrown at AFTER_IDLE_TRANSITION is swallowed.
         */
        void at(FaultPoint point, long version) throws IOException;
    }

    private static final FaultInjector NO_FAULTS = new FaultInjector() {
        @Override public void at(FaultPoint point, long version) {
            // Production persistence intentionally has no fault injection.
        }
    };

    /**
     * One snapshot to persist. root is kept by reference and encoded later on the writer thread,
     * so it is read after enqueue has returned.
     */
    static final class Request {
        final Path target;
        final CompoundNBT root;
        final long version;
        final long workload;
        final String dirtyContext;
        final long[] dirtyReasonCounts;

        Request(Path target, CompoundNBT root, long version,
                long workload, String dirtyContext, long[] dirtyReasonCounts) {
            if (target == null) {
                throw new IllegalArgumentException("target");
            }
            if (root == null) {
                throw new IllegalArgumentException("root");
            }
            // Normalizing lets equivalent spellings of one path compare equal in bindTarget and as
            // TARGET_OWNERS keys. For example, a relative "world/./data/x.dat" becomes the same
            // absolute key as "world/data/x.dat".
            this.target = target.toAbsolutePath().normalize();
            this.root = root;
            this.version = version;
            // A negative workload is clamped to 0 before it is passed to diagnostics.
            this.workload = Math.max(0L, workload);
            this.dirtyContext = dirtyContext == null || dirtyContext.isEmpty()
                    ? "unspecified" : dirtyContext;
            // A null array becomes an empty array. Cloning means later edits to the caller's array
            // do not change the counts carried into the Receipt.
            this.dirtyReasonCounts = dirtyReasonCounts == null
                    ? new long[0] : dirtyReasonCounts.clone();
        }
    }

    /** Result of one complete encode and install. */
    private static final class WriteResult {
        final long encodedBytes;
        final VillageMissionSavedData.FishingCheckpointProof fishingProof;
        final VillageMissionSavedData.TurnInCheckpointProof turnInProof;
        final long turnInJournalCheckpointSequence;

        WriteResult(long encodedBytes,
                VillageMissionSavedData.FishingCheckpointProof fishingProof,
                VillageMissionSavedData.TurnInCheckpointProof turnInProof,
                long turnInJournalCheckpointSequence) {
            // Negative sizes and sequences are clamped to 0. The proofs may be null only if the
            // proof factories return null.
            this.encodedBytes = Math.max(0L, encodedBytes);
            this.fishingProof = fishingProof;
            this.turnInProof = turnInProof;
            this.turnInJournalCheckpointSequence =
                    Math.max(0L, turnInJournalCheckpointSequence);
        }
    }

    /** Immutable evidence that one logical version is crash-durable. */
    static final class Receipt {
        final long version;
        final long encodedBytes;
        final long[] dirtyReasonCounts;
        final VillageMissionSavedData.FishingCheckpointProof fishingProof;
        final VillageMissionSavedData.TurnInCheckpointProof turnInProof;
        final long turnInJournalCheckpointSequence;

        Receipt(long version, long encodedBytes, long[] dirtyReasonCounts,
                VillageMissionSavedData.FishingCheckpointProof fishingProof,
                VillageMissionSavedData.TurnInCheckpointProof turnInProof,
                long turnInJournalCheckpointSequence) {
            // The counts are cloned a second time, so a Receipt shares no array with its Request.
            this.version = version;
            this.encodedBytes = Math.max(0L, encodedBytes);
            this.dirtyReasonCounts = dirtyReasonCounts == null
                    ? new long[0] : dirtyReasonCounts.clone();
            this.fishingProof = fishingProof;
            this.turnInProof = turnInProof;
            this.turnInJournalCheckpointSequence =
                    Math.max(0L, turnInJournalCheckpointSequence);
        }
    }

    /**
     * Guards every mutable field below and is the object that waiters block on. Every state change
     * that can end a wait is followed by notifyAll.
     */
    private final Object monitor = new Object();
    private final FaultInjector faultInjector;
    private final long writerId = NEXT_WRITER_ID.incrementAndGet();
    /**
     * The single pending slot. A newer request replaces an older one that has not been taken by
     * drain, and the replaced version is neither written nor marked failed.
     */
    private Request queued;
    /**
     * Set from the moment a drain task is submitted until drain goes idle, including the gap
     * before the task starts. While it is set, enqueue only fills the slot and does not submit
     * another task.
     */
    private boolean workerScheduled;
    /**
     * A value of -1 means nothing is being written. All three versions start at -1, so the
     * comparisons below treat any non-negative version as newer.
     */
    private long writingVersion = -1L;
    private long durableVersion = -1L;
    /**
     * Highest version that failed or was dropped. awaitVersion uses it to stop waiting early.
     */
    private long failedVersion = -1L;
    /**
     * Cleared only by releaseSuccessfulReceipt, or replaced by the next successful write.
     */
    private Receipt latestReceipt;
    /**
     * Set once by bindTarget and never reassigned.
     */
    private Path canonicalTarget;

    VillageMissionAsyncPersistence() {
        this(NO_FAULTS);
    }

    VillageMissionAsyncPersistence(FaultInjector faultInjector) {
        // A null injector falls back to the no-op injector, so later calls on faultInjector need
        // no null checks.
        this.faultInjector = faultInjector == null ? NO_FAULTS : faultInjector;
    }

    /**
     * Binds this writer to a world SavedData file and takes ownership of it
     * from any earlier writer.  Fails if this writer already targets another
     * file or has since been superseded.
     */
    void claimTarget(Path target) {
        if (target == null) {
            throw new IllegalArgumentException("target");
        }
        // Normalized the same way as Request.target, so a path claimed here and a request path
        // compare equal.
        Path normalized = target.toAbsolutePath().normalize();
        synchronized (monitor) {
            bindTarget(normalized);
        }
    }

    /** True once this writer has been bound to a target file. */
    boolean hasClaimedTarget() {
        synchronized (monitor) {
            return canonicalTarget != null;
        }
    }

    /**
     * Silently drops a request that is not newer than the durable, writing or queued version. For
     * example, with durable 5, writing 7 and queued 8, any version up to 8 is ignored, while
     * version 9 replaces 8 in the slot. bindTarget throws before anything is queued if the request
     * names another file or this writer was superseded.
     */
    void enqueue(Request request) {
        if (request == null) {
            throw new IllegalArgumentException("request");
        }
        boolean schedule = false;
        synchronized (monitor) {
            bindTarget(request.target);
            long queuedVersion = queued == null ? -1L : queued.version;
            if (request.version <= durableVersion
                    || request.version <= writingVersion
                    || request.version <= queuedVersion) {
                return;
            }
            queued = request;
            // Only the enqueue that finds no scheduled drain submits one. Later calls just refill
            // the slot, and the running loop picks them up.
            if (!workerScheduled) {
                workerScheduled = true;
                schedule = true;
                ACTIVE.add(this);
            }
        }
        if (!schedule) {
            return;
        }
        try {
            // Submission happens after the monitor is released.
            WRITER.execute(new Runnable() {
                @Override public void run() {
                    VillageMissionAsyncPersistence.this.drain();
                }
            });
        } catch (RuntimeException rejected) {
            // If submission throws, no drain will empty the slot, so this writer is reset to idle.
            // Both the queued version and this request's version are marked failed, so
            // awaitVersion returns false instead of waiting out its deadline.
            synchronized (monitor) {
                if (queued != null) {
                    // Record the dropped version as failed so waiters stop
                    // waiting for it.
                    failedVersion = Math.max(failedVersion, queued.version);
                    queued = null;
                }
                failedVersion = Math.max(failedVersion, request.version);
                ACTIVE.remove(this);
                workerScheduled = false;
                monitor.notifyAll();
            }
            logFailure("Unable to queue the village mission SavedData writer.", rejected);
        }
    }

    /** Latest durable receipt not yet released by the caller. */
    Receipt latestSuccessfulReceipt() {
        synchronized (monitor) {
            return latestReceipt;
        }
    }

    void releaseSuccessfulReceipt(Receipt receipt) {
        synchronized (monitor) {
            // Compares identity, so releasing an older receipt after a newer write has replaced it
            // leaves the newer receipt in place.
            if (latestReceipt == receipt) {
                latestReceipt = null;
            }
        }
    }

    boolean hasOutstandingWrite() {
        synchronized (monitor) {
            // Uses the same condition that awaitIdle waits on.
            return workerScheduled || queued != null || writingVersion >= 0L;
        }
    }

    /**
     * True while the version, or a newer one, is waiting, being written, or
     * durably installed.
     */
    boolean hasScheduledVersion(long version) {
        synchronized (monitor) {
            // Unlike hasInFlightVersion, a version that is already durable also counts.
            return durableVersion >= version
                    || writingVersion >= version
                    || (queued != null && queued.version >= version);
        }
    }

    /** True while the version, or a newer one, is waiting or being written. */
    boolean hasInFlightVersion(long version) {
        synchronized (monitor) {
            return writingVersion >= version || queued != null && queued.version >= version;
        }
    }

    /** Bounded wait used when an absolute-version durability guarantee is needed. */
    boolean awaitVersion(long version) {
        // The deadline is fixed before taking the lock, so time spent waiting for the monitor
        // counts against the 120 seconds.
        long deadline = System.nanoTime()
                + TimeUnit.SECONDS.toNanos(SYNCHRONOUS_WAIT_SECONDS);
        synchronized (monitor) {
            while (durableVersion < version) {
                // A failure at or above the version only ends the wait when nothing pending could
                // still reach it. For example, if version 6 failed but version 7 is queued, a wait
                // for 6 continues until 7 is installed.
                boolean canStillSucceed = writingVersion >= version
                        || queued != null && queued.version >= version;
                if (!canStillSucceed && failedVersion >= version) {
                    return false;
                }
                long remaining = deadline - System.nanoTime();
                if (remaining <= 0L) {
                    return false;
                }
                // Splits the remaining nanoseconds for wait(long, int). For example, 2,500,000 ns
                // becomes 2 ms plus 500,000 ns, and the nanosecond part always stays below one
                // million.
                long millis = TimeUnit.NANOSECONDS.toMillis(remaining);
                int nanos = (int) (remaining
                        - TimeUnit.MILLISECONDS.toNanos(millis));
                try {
                    // A wakeup, spurious or real, loops back and rechecks durability, failure and
                    // the deadline.
                    monitor.wait(Math.max(0L, millis), Math.max(0, nanos));
                } catch (InterruptedException interrupted) {
                    // The interrupt flag is restored before returning false, so the caller can
                    // still see it.
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
            return true;
        }
    }

    boolean awaitIdle(long timeout, TimeUnit unit) {
        long deadline = System.nanoTime() + unit.toNanos(timeout);
        synchronized (monitor) {
            // Returns true only when no drain is scheduled, the slot is empty and nothing is being
            // written. Success or failure of the writes does not matter here.
            while (workerScheduled || queued != null || writingVersion >= 0L) {
                long remaining = deadline - System.nanoTime();
                if (remaining <= 0L) {
                    return false;
                }
                long millis = TimeUnit.NANOSECONDS.toMillis(remaining);
                int nanos = (int) (remaining
                        - TimeUnit.MILLISECONDS.toNanos(millis));
                try {
                    monitor.wait(Math.max(0L, millis), Math.max(0, nanos));
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Waits for every writer that is active, taking a fresh snapshot after each pass, because
     * writers can be rescheduled while others are awaited. It returns true only when a snapshot is
     * empty. Each writer gets whatever time remains before the shared deadline.
     */
    static boolean awaitAllWrites(long timeout, TimeUnit unit) {
        long deadline = System.nanoTime() + unit.toNanos(timeout);
        while (true) {
            VillageMissionAsyncPersistence[] writers = ACTIVE.toArray(new VillageMissionAsyncPersistence[0]);
            if (writers.length == 0) {
                return true;
            }
            for (VillageMissionAsyncPersistence writer : writers) {
                long remaining = deadline - System.nanoTime();
                if (remaining <= 0L || !writer.awaitIdle(remaining, TimeUnit.NANOSECONDS)) {
                    return false;
                }
            }
        }
    }

    /**
     * Runs on the WRITER thread. Because the slot is emptied before each write, an enqueue that
     * arrives mid-write refills it, and the loop writes that request next. The loop ends only when
     * it finds the slot empty while holding the monitor.
     */
    private void drain() {
        try {
            while (true) {
                Request request;
                synchronized (monitor) {
                    request = queued;
                    queued = null;
                    if (request == null) {
                        writingVersion = -1L;
                        ACTIVE.remove(this);
                        workerScheduled = false;
                        // Publish the idle state to waiters before the test
                        // seam runs.
                        monitor.notifyAll();
                        break;
                    }
                    // Set in the same locked block that empties the slot, so an outstanding write
                    // is visible to hasOutstandingWrite at every moment.
                    writingVersion = request.version;
                }

                WriteResult writeResult = null;
                Throwable failure = null;
                try {
                    // The disk work runs without the monitor held, so enqueue and the query
                    // methods are not blocked during I/O.
                    writeResult = writeAtomically(request);
                } catch (Throwable writeFailure) {
                    failure = writeFailure;
                }

                synchronized (monitor) {
                    if (failure == null) {
                        // enqueue rejects versions at or below durableVersion, so this check
                        // normally passes. It keeps durableVersion from ever moving backwards.
                        if (request.version >= durableVersion) {
                            durableVersion = request.version;
                            // Replaces any receipt the caller has not yet released.
                            latestReceipt = new Receipt(request.version,
                                    writeResult.encodedBytes, request.dirtyReasonCounts,
                                    writeResult.fishingProof, writeResult.turnInProof,
                                    writeResult.turnInJournalCheckpointSequence);
                        }
                    } else {
                        // durableVersion is left unchanged, so the previously installed version
                        // stays the one that counts as durable.
                        failedVersion = Math.max(failedVersion, request.version);
                    }
                    writingVersion = -1L;
                    monitor.notifyAll();
                }
                if (failure != null) {
                    logFailure("Village mission SavedData write failed; the previous canonical image remains authoritative and the data will stay dirty for retry.",
                            failure);
                }
            }
        } catch (Throwable unexpectedFailure) {
            // Last-resort guard: mark any pending work failed and release the
            // worker so waiters and later queues can make progress.
            synchronized (monitor) {
                // Reached only if something outside writeAtomically throws, such as the
                // injector-free state handling or the logging. The same cleanup as the idle path
                // runs, except that the pending versions are marked failed.
                if (writingVersion >= 0L) {
                    failedVersion = Math.max(failedVersion, writingVersion);
                }
                if (queued != null) {
                    failedVersion = Math.max(failedVersion, queued.version);
                    queued = null;
                }
                writingVersion = -1L;
                ACTIVE.remove(this);
                workerScheduled = false;
                monitor.notifyAll();
            }
            logFailure("Village mission SavedData writer stopped unexpectedly; queued data remains dirty for retry.",
                    unexpectedFailure);
            return;
        }
        // Runs after the monitor is released and the idle state has been published, and only when
        // the loop ends normally.
        notifyIdleTransitionForTests();
    }

    /** Runs the idle-transition test seam; anything it throws is ignored. */
    private void notifyIdleTransitionForTests() {
        try {
            faultInjector.at(FaultPoint.AFTER_IDLE_TRANSITION, -1L);
        } catch (Throwable ignored) {
            // The default injector never throws.
        }
    }

    /**
     * Encodes to a temporary file, forces it to disk, atomically renames it over the target,
     * forces the directory, and optionally re-reads the target to compare digests. Any IOException
     * leaves the previous target file in place unless the rename has already happened.
     */
    private WriteResult writeAtomically(Request request) throws IOException {
        Path target = request.target;
        Path directory = target.getParent();
        if (directory != null) {
            Files.createDirectories(directory);
        }
        // For target "x.dat" and writer id 3, this gives the sibling "x.dat.iceeramen.3.tmp".
        Path temporary = target.resolveSibling(target.getFileName().toString()
                + ".iceeramen." + writerId + ".tmp");
        try {
            try (IceeServerDiagnostics.Scope total =
                         IceeServerDiagnostics.beginCritical(
                                 "village_mission.saved_data.async_write_total",
                                 request.workload, request.dirtyContext)) {
                // saved is the tag that the proofs and the journal sequence are read from, chosen
                // by the check on the root's "data" entry. The full root is what gets encoded.
                CompoundNBT saved = request.root.func_150297_b("data", 10)
                        ? request.root.func_74775_l("data") : request.root;
                VillageMissionSavedData.TurnInCheckpointProof turnInProof =
                        VillageMissionSavedData.TurnInCheckpointProof
                                .fromSavedData(saved, request.version);
                // The digest work is done only when the turn-in proof has entries.
                boolean verifyInstalledBytes = turnInProof.hasEntries();

                VillageMissionSavedData.FishingCheckpointProof fishingProof;
                try (IceeServerDiagnostics.Scope proofScope =
                             IceeServerDiagnostics.begin(
                                     "village_mission.saved_data.async_fishing_checkpoint_proof",
                                     saved.func_74775_l("FishingBaitReceiptProofs").func_186856_d()
                                             + saved.func_150295_c("Instances", 10).size(),
                                     "relevant_entries")) {
                    fishingProof = VillageMissionSavedData.FishingCheckpointProof
                            .fromSavedData(saved, request.version);
                    // Replaces the estimated workload passed to the scope with the proof's own
                    // count.
                    proofScope.workload(fishingProof.workload());
                }

                faultInjector.at(FaultPoint.BEFORE_COMPRESS, request.version);
                // Clears any leftover temporary file from an earlier failed attempt, because
                // CREATE_NEW below fails if the file exists.
                Files.deleteIfExists(temporary);
                MessageDigest encodedDigest = verifyInstalledBytes ? sha256() : null;
                try (IceeServerDiagnostics.Scope compressionAndWrite =
                             IceeServerDiagnostics.begin(
                                     "village_mission.saved_data.async_compress_temp_write",
                                     request.workload, request.dirtyContext);
                     FileChannel channel = FileChannel.open(temporary,
                             StandardOpenOption.CREATE_NEW,
                             StandardOpenOption.WRITE);
                     OutputStream rawOutput = Channels.newOutputStream(channel);
                     OutputStream output = verifyInstalledBytes
                             ? new DigestOutputStream(rawOutput, encodedDigest)
                             : rawOutput) {
                    // Encoding through the digest stream makes the digest cover exactly the bytes
                    // written to the temporary file. Closing the resources ends the write before
                    // the size is read.
                    CompressedStreamTools.func_74799_a(request.root, output);
                }
                faultInjector.at(FaultPoint.AFTER_COMPRESS, request.version);

                long encodedSize = Files.size(temporary);
                faultInjector.at(FaultPoint.AFTER_TEMP_WRITE, request.version);

                // Forcing data and metadata before the rename means a crash after the rename
                // cannot expose an incompletely written file at the target.
                try (IceeServerDiagnostics.Scope force =
                             IceeServerDiagnostics.begin(
                                     "village_mission.saved_data.async_temp_force",
                                     encodedSize, request.dirtyContext);
                     FileChannel channel = FileChannel.open(temporary,
                             StandardOpenOption.WRITE)) {
                    channel.force(true);
                }
                faultInjector.at(FaultPoint.AFTER_TEMP_FORCE, request.version);

                faultInjector.at(FaultPoint.BEFORE_REPLACE, request.version);
                // The ownership check and the rename happen under the same lock that bindTarget
                // holds when it changes TARGET_OWNERS, so no newer writer can take the path
                // between the check and the move.
                synchronized (TARGET_OWNERSHIP_MONITOR) {
                    if (targetOwner(target) != this) {
                        throw new IOException("This village-mission SavedData writer was superseded by a newer server instance.");
                    }
                    try (IceeServerDiagnostics.Scope replace =
                                 IceeServerDiagnostics.begin(
                                         "village_mission.saved_data.async_atomic_replace",
                                         encodedSize, request.dirtyContext)) {
                        try {
                            // Atomic replacement means the target is either the old file or the
                            // complete new one. If the filesystem cannot do it, the write fails
                            // instead of falling back to a non-atomic copy.
                            Files.move(temporary, target,
                                    StandardCopyOption.ATOMIC_MOVE,
                                    StandardCopyOption.REPLACE_EXISTING);
                        } catch (AtomicMoveNotSupportedException unsupported) {
                            throw new IOException("The world filesystem does not support atomic village-mission SavedData replacement.", unsupported);
                        }
                    }
                    faultInjector.at(FaultPoint.AFTER_REPLACE, request.version);

                    try (IceeServerDiagnostics.Scope forceDirectory =
                                 IceeServerDiagnostics.begin(
                                         "village_mission.saved_data.async_directory_force",
                                         encodedSize, request.dirtyContext)) {
                        // Forcing the directory makes the rename itself durable. forceDirectory
                        // reports success without doing anything on Windows or when there is no
                        // parent directory.
                        if (!forceDirectory(directory)) {
                            throw new IOException("Unable to force the village-mission SavedData directory entry.");
                        }
                    }
                    faultInjector.at(FaultPoint.AFTER_DIRECTORY_FORCE, request.version);

                    // Re-read the installed file and compare it with the bytes
                    // that were encoded.
                    if (verifyInstalledBytes
                            && !MessageDigest.isEqual(encodedDigest.digest(),
                                    digestFile(target))) {
                        throw new IOException("The installed village-mission procurement checkpoint did not match the exact encoded detached image.");
                    }
                }
                if (total.isMeasuring()) {
                    total.fileSizeBytes(encodedSize);
                }
                return new WriteResult(encodedSize,
                        fishingProof,
                        turnInProof,
                        saved.func_74763_f("TurnInJournalCheckpointSequence"));
            }
        } finally {
            // After a successful rename the temporary file no longer exists, so this only removes
            // files left by a failure.
            try {
                Files.deleteIfExists(temporary);
            } catch (IOException ignored) {
                // Best effort; the next write from this writer deletes a
                // leftover temporary file first.
            }
        }
    }

    /**
     * Callers hold monitor. A new writer puts itself into TARGET_OWNERS unconditionally, which
     * supersedes any earlier writer on that path. That earlier writer's later enqueue calls then
     * throw here, and its writes fail at the ownership check.
     */
    private void bindTarget(Path target) {
        if (canonicalTarget == null) {
            canonicalTarget = target;
            synchronized (TARGET_OWNERSHIP_MONITOR) {
                TARGET_OWNERS.put(target, new WeakReference<VillageMissionAsyncPersistence>(this));
            }
        } else if (!canonicalTarget.equals(target)) {
            throw new IllegalStateException("One village-mission SavedData writer cannot target multiple world files.");
        } else {
            synchronized (TARGET_OWNERSHIP_MONITOR) {
                if (targetOwner(target) != this) {
                    throw new IllegalStateException("This village-mission SavedData writer was superseded by a newer server instance and cannot reclaim the target.");
                }
            }
        }
    }

    /** Called only while holding {@link #TARGET_OWNERSHIP_MONITOR}. */
    private static VillageMissionAsyncPersistence targetOwner(Path target) {
        // Returns null when the path was never bound or its writer has been collected, and null
        // never equals this.
        WeakReference<VillageMissionAsyncPersistence> reference = TARGET_OWNERS.get(target);
        return reference == null ? null : reference.get();
    }

    private static void logFailure(String message, Throwable failure) {
        try {
            // Catches Throwable so a logging failure cannot escape from drain's failure paths.
            IceeramenMod.LOGGER.error(message, failure);
        } catch (Throwable ignored) {
            // Logging must never prevent the async writer from retaining dirty data.
        }
    }

    private static MessageDigest sha256() throws IOException {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException missing) {
            // The missing algorithm is rethrown as IOException, so drain treats it as an ordinary
            // failed write.
            throw new IOException("SHA-256 is unavailable for canonical procurement checkpoint verification.", missing);
        }
    }

    private static byte[] digestFile(Path file) throws IOException {
        MessageDigest digest = sha256();
        byte[] buffer = new byte[64 * 1024];
        try (InputStream input = new DigestInputStream(
                new BufferedInputStream(Files.newInputStream(file)), digest)) {
            // The loop stops when read returns -1 at end of stream.
            while (input.read(buffer) >= 0) {
                // Reading drives the digest and bounds memory to one buffer.
            }
        }
        return digest.digest();
    }

    /**
     * Returns false when the directory cannot be opened or forced, and writeAtomically turns that
     * into a failed write.
     */
    private static boolean forceDirectory(Path directory) {
        if (directory == null || isWindows()) {
            // Java cannot portably fsync a Windows directory.
            return true;
        }
        try (FileChannel channel = FileChannel.open(directory,
                StandardOpenOption.READ)) {
            channel.force(true);
            return true;
        } catch (IOException | UnsupportedOperationException | SecurityException expected) {
            return false;
        }
    }

    private static boolean isWindows() {
        String os = System.getProperty("os.name", "");
        // The check is a case-insensitive prefix match, so any os.name starting with "windows"
        // matches. A missing property becomes an empty string, which does not match.
        return os.regionMatches(true, 0, "Windows", 0, "Windows".length());
    }
}
