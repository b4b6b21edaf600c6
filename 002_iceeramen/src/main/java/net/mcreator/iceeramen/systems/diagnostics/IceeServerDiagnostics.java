/*
 * Runs at most one time-limited profiling session for the mod and turns it into JSON reports.
 * start checks its limits, builds a DiagnosticCollector fed by JvmRuntimeStatsSource and publishes
 * a Session through ACTIVE. The begin overloads and heartbeat read ACTIVE on each call and either
 * delegate to the collector or return the shared no-op Scope. Each way a session ends swaps ACTIVE
 * out, stops the collector, keeps the session as lastCompleted and queues a final report. One
 * daemon thread renders and writes reports from collector, JVM, host and artifact snapshots, while
 * a request cooldown and a pending-report counter bound queued work.
 */
package net.mcreator.iceeramen.systems.diagnostics;

import com.sun.management.HotSpotDiagnosticMXBean;
import com.sun.management.ThreadMXBean;

import java.io.InputStream;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.lang.management.MemoryUsage;
import java.lang.management.OperatingSystemMXBean;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.CodeSource;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import net.mcreator.iceeramen.IceeramenMod;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.SharedConstants;
import net.minecraft.world.server.ServerWorld;
import net.minecraft.world.storage.FolderName;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.moddiscovery.ModFileInfo;
import net.minecraftforge.forgespi.language.IModInfo;
import net.minecraftforge.versions.forge.ForgeVersion;

/**
 * Bounded runtime diagnostics shared across the whole mod.
 *
 * <p>Only one session may be active at a time.  Context strings for world-scoped
 * spans are produced only while measurement is active.  Reports are written as
 * JSON files below the server's save folder.</p>
 */
public final class IceeServerDiagnostics {
    public static final int DEFAULT_DURATION_SECONDS = 600;
    public static final int DEFAULT_SAMPLE_EVERY = 20;
    public static final long DEFAULT_SLOW_MILLIS = 25L;
    /**
     * Converted to nanoseconds in start and passed as the collector's heartbeat gap threshold, so
     * it is the same for every session and cannot be set per session.
     */
    public static final long DEFAULT_HEARTBEAT_GAP_MILLIS = 250L;
    /**
     * Inclusive upper bounds that start enforces through requireRange; the matching lower bounds
     * there are 10 seconds, a sample rate of 1 and 1 ms.
     */
    public static final int MAX_DURATION_SECONDS = 3600;
    public static final int MAX_SAMPLE_EVERY = 1000;
    public static final long MAX_SLOW_MILLIS = 10_000L;

    /**
     * Capacities passed positionally to the DiagnosticCollector constructor in start, so the
     * argument order there decides which bound each buffer gets; none of them can be set per
     * session.
     */
    private static final int MAX_OPERATIONS = 768;
    private static final int METRIC_SAMPLE_CAPACITY = 256;
    private static final int SLOW_OPERATION_CAPACITY = 512;
    private static final int CRITICAL_SLOW_OPERATION_CAPACITY = 128;
    private static final int RECENT_HEARTBEAT_GAP_CAPACITY = 256;
    private static final int LONGEST_HEARTBEAT_GAP_CAPACITY = 32;

    /**
     * Final exports may hold up to two pending report slots, so a stop can still queue while one
     * report is in flight; every other export gets a limit of one.
     */
    private static final int MAX_PENDING_REPORTS = 2;
    /**
     * Only on-demand exports are held to this window; final exports skip it. The quiescence wait
     * bounds how long the writer thread waits for open spans of a stopped session, and the
     * shutdown wait bounds flushReportWriter.
     */
    private static final long REPORT_REQUEST_COOLDOWN_MILLIS = 5_000L;
    private static final long REPORT_QUIESCENCE_WAIT_MILLIS = 5_000L;
    private static final long REPORT_SHUTDOWN_WAIT_SECONDS = 15L;

    /**
     * Subdirectory resolved beneath the folder the server returns in queueExport; the writer task
     * creates it when it does not exist yet.
     */
    private static final String REPORT_DIRECTORY = "iceeramen-diagnostics";
    /**
     * Names queried one at a time from the HotSpot diagnostic bean at each JvmSnapshot capture; a
     * value is kept only if isSafeVmOptionValue accepts it, so only booleans and digit strings
     * reach the report.
     */
    private static final String[] ALLOWLISTED_VM_OPTION_NAMES = {
            "InitialHeapSize", "MaxHeapSize", "UseG1GC", "AlwaysPreTouch", "DisableExplicitGC",
            "MaxGCPauseMillis", "ParallelGCThreads", "ConcGCThreads", "InitiatingHeapOccupancyPercent",
            "G1NewSizePercent", "G1MaxNewSizePercent", "G1MixedGCLiveThresholdPercent", "TargetSurvivorRatio"
    };

    /**
     * Suffixes appended to session ids and report file names, so two sessions or two reports
     * created in the same millisecond still get distinct names within one JVM run.
     */
    private static final AtomicLong SESSION_SEQUENCE = new AtomicLong();
    private static final AtomicLong REPORT_SEQUENCE = new AtomicLong();
    /**
     * Long.MIN_VALUE marks that no report request has been made yet; claimReportRequestWindow
     * tests for it before subtracting, which also keeps nowMillis - previous from overflowing.
     */
    private static final AtomicLong LAST_REPORT_REQUEST_MILLIS = new AtomicLong(Long.MIN_VALUE);
    /**
     * Count of reports queued but not yet finished. reserveReportSlot raises it, and it drops when
     * the writer task ends or when queuing fails. status shows a pending report while it is above
     * zero.
     */
    private static final AtomicInteger PENDING_REPORTS = new AtomicInteger();
    /**
     * The single switch for whether diagnostics are on. It is non-null only between a successful
     * compareAndSet in start and the getAndSet or compareAndSet that ends the session, which lets
     * exactly one ending path stop and export a given session.
     */
    private static final AtomicReference<Session> ACTIVE = new AtomicReference<>();

    /**
     * One worker runs report tasks one at a time in submission order, which flushReportWriter
     * relies on. The daemon flag keeps this thread from holding the JVM open, and minimum priority
     * asks the scheduler to favour other threads.
     */
    private static final ExecutorService REPORT_WRITER =
            Executors.newSingleThreadExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable runnable) {
                    Thread thread = new Thread(runnable, "IceeRamen diagnostics report writer");
                    thread.setDaemon(true);
                    thread.setPriority(Thread.MIN_PRIORITY);
                    return thread;
                }
            });

    /**
     * Written by the command and stop paths and, for lastWrittenReport, by the writer thread, and
     * read from other threads, hence volatile; status matches the two by session id.
     */
    private static volatile Session lastCompleted;
    private static volatile CompletedReport lastWrittenReport;

    /** AutoCloseable scope that costs no allocation while diagnostics are disabled. */
    public static class Scope implements AutoCloseable {
        /**
         * Shared instance returned whenever no session is active, instrumentation fails or a span
         * is not tracking, so callers can always use try-with-resources without a null check and
         * without allocating.
         */
        private static final Scope NOOP = new Scope();

        /**
         * Package-private, so only types in this package can extend Scope; scope() returns a
         * DiagnosticCollector.Span as a Scope, which requires Span to be a subtype of it.
         */
        Scope() {
        }

        /**
         * In this base form every setter ignores its argument and returns this, so chained calls
         * on the no-op scope do nothing and allocate nothing.
         */
        public Scope workload(long value) {
            return this;
        }

        public Scope fileSizeBytes(long value) {
            return this;
        }

        public Scope context(String boundedContext) {
            return this;
        }

        /**
         * False here, which lets callers skip building context strings when they hold the no-op
         * scope.
         */
        public boolean isMeasuring() {
            return false;
        }

        /**
         * scope() checks this to decide whether to hand a span back or replace it with NOOP.
         */
        boolean isTracking() {
            return false;
        }

        @Override
        public void close() {
            // No filesystem, redaction, clock, measurement, or cleanup work while disabled.
        }
    }

    /**
     * Outcome of start. start returns a false result only when another session is already active,
     * with that session's status in the message; out-of-range arguments throw instead.
     */
    public static final class StartResult {
        public final boolean started;
        public final String message;

        private StartResult(boolean started, String message) {
            this.started = started;
            this.message = message;
        }
    }

    /**
     * Outcome of an export request. path is null whenever accepted is false. When accepted, it
     * names the file the writer thread will try to create, which may not exist yet and may still
     * fail to be written.
     */
    public static final class ExportResult {
        public final boolean accepted;
        public final String message;
        public final Path path;

        private ExportResult(boolean accepted, String message, Path path) {
            this.accepted = accepted;
            this.message = message;
            this.path = path;
        }
    }

    /**
     * State of one session. The wall-clock start feeds the report and status, while the nanoTime
     * start drives expiry, so changes to the wall clock cannot shorten or lengthen a session.
     */
    private static final class Session {
        private final String id;
        private final long startedMillis;
        private final long startedNanos;
        private final long durationNanos;
        private final int durationSeconds;
        private final int sampleEvery;
        private final long slowMillis;
        private final DiagnosticCollector collector;
        private final JvmSnapshot startJvm;
        /**
         * Zero until a stop path sets it just before the collector stops accepting; the writer
         * task reads it on another thread to set the report's end time.
         */
        private volatile long endedMillis;

        private Session(String id, long startedMillis, long startedNanos, int durationSeconds,
                int sampleEvery, long slowMillis, DiagnosticCollector collector) {
            this.id = id;
            this.startedMillis = startedMillis;
            this.startedNanos = startedNanos;
            // The long literal forces 64-bit arithmetic; the maximum of 3600 seconds gives
            // 3_600_000_000_000 ns, far beyond the int range.
            this.durationNanos = durationSeconds * 1_000_000_000L;
            this.durationSeconds = durationSeconds;
            this.sampleEvery = sampleEvery;
            this.slowMillis = slowMillis;
            this.collector = collector;
            // Taken at construction, which happens in start before the compareAndSet, so a start
            // that loses the race has still paid for one JVM snapshot.
            this.startJvm = JvmSnapshot.capture();
        }

        /**
         * Measures against the monotonic start, so a 600 s session expires once 600_000_000_000 ns
         * have passed, whatever happens to the wall clock.
         */
        private boolean expired(long nowNanos) {
            return isExpired(startedNanos, durationNanos, nowNanos);
        }
    }

    /**
     * Pairs the written file with its session id, so status shows a path only for the report of
     * the session it describes, not one left over from an older session.
     */
    private static final class CompletedReport {
        private final String sessionId;
        private final Path path;

        private CompletedReport(String sessionId, Path path) {
            this.sessionId = sessionId;
            this.path = path;
        }
    }

    /**
     * Identity of a mod file for the report: version, file name, size and SHA-256 when the source
     * is a regular file, otherwise a status string saying why the fingerprint is missing. A size
     * of -1 and the hash text "unavailable" mark missing values.
     */
    private static final class ArtifactIdentity {
        private final String modId;
        private final boolean loaded;
        private final String detectedVersion;
        private final String sourceName;
        private final long sourceSizeBytes;
        private final String sha256;
        private final String implementationTitle;
        private final String implementationVersion;
        private final String status;

        private ArtifactIdentity(String modId, boolean loaded, String detectedVersion,
                String sourceName, long sourceSizeBytes, String sha256, String implementationTitle,
                String implementationVersion, String status) {
            this.modId = modId;
            this.loaded = loaded;
            this.detectedVersion = detectedVersion;
            this.sourceName = sourceName;
            this.sourceSizeBytes = sourceSizeBytes;
            this.sha256 = sha256;
            this.implementationTitle = implementationTitle;
            this.implementationVersion = implementationVersion;
            this.status = status;
        }

        /**
         * Prefers Forge's view of the mod; only when that reports the mod as not loaded does it
         * fall back to this class's package manifest and code source.
         */
        private static ArtifactIdentity captureCore() {
            ArtifactIdentity forgeIdentity = captureLoadedMod("iceeramen");
            if (forgeIdentity.loaded) {
                return forgeIdentity;
            }

            // Package implementation title and version come from the jar manifest; either may be
            // null, which safeSystemValue turns into "unknown".
            Package metadata = IceeServerDiagnostics.class.getPackage();
            String title = metadata == null ? "unknown"
                    : safeSystemValue(metadata.getImplementationTitle());
            String version = metadata == null ? "unknown"
                    : safeSystemValue(metadata.getImplementationVersion());
            try {
                CodeSource codeSource = IceeServerDiagnostics.class.getProtectionDomain().getCodeSource();
                if (codeSource == null || codeSource.getLocation() == null) {
                    // Every fallback result records loaded as true, even though Forge did not
                    // report the mod.
                    return new ArtifactIdentity("iceeramen", true, version, "unknown", -1L,
                            "unavailable", title, version, "code_source_unavailable");
                }
                URI location = codeSource.getLocation().toURI();
                // Going through the URI turns the location into a file-system path; a location
                // that is not a file path makes this throw, which ends in fingerprint_failed.
                Path source = Paths.get(location).toAbsolutePath().normalize();
                Path fileName = source.getFileName();
                String sourceName = safeSystemValue(fileName == null
                        ? "unnamed" : fileName.toString());
                // A directory source is reported as development_directory and any other non-file
                // as not_a_regular_file, both without size or hash.
                if (!Files.isRegularFile(source)) {
                    return new ArtifactIdentity("iceeramen", true, version, sourceName,
                            -1L, "unavailable", title, version,
                            Files.isDirectory(source) ? "development_directory" : "not_a_regular_file");
                }
                // Hashing reads the whole file on the calling thread, which in queueExport is the
                // writer thread.
                return new ArtifactIdentity("iceeramen", true, version, sourceName,
                        Files.size(source), sha256(source), title, version, "sha256");
            } catch (Throwable failure) {
                // Any failure, including URI conversion or I/O, falls back to fingerprint_failed
                // while keeping the manifest title and version already read.
                IceeramenMod.LOGGER.debug(
                        "Unable to fingerprint the IceeRamen artifact for diagnostics.", failure);
                return new ArtifactIdentity("iceeramen", true, version, "unknown", -1L,
                        "unavailable", title, version, "fingerprint_failed");
            }
        }

        /**
         * Looks the mod up by id in Forge's mod list, takes its version and display name from the
         * matching entry in its file, and fingerprints that file.
         */
        private static ArtifactIdentity captureLoadedMod(String requestedModId) {
            // The cleaned id is what the report shows; the raw requestedModId is still used for
            // the lookup and the id comparison below.
            String modId = safeSystemValue(requestedModId);
            boolean loaded = false;
            try {
                // A null mod list, or no file for the id, ends early with loaded false.
                ModList modList = ModList.get();
                if (modList == null) {
                    return unavailableMod(modId, false, "mod_list_unavailable");
                }
                ModFileInfo fileInfo = modList.getModFileById(requestedModId);
                if (fileInfo == null || fileInfo.getFile() == null) {
                    return unavailableMod(modId, false, "mod_not_loaded");
                }
                // Set before the steps that can throw, so a later exception still reports loaded
                // as true with status fingerprint_failed.
                loaded = true;

                String version = "unknown";
                String title = "unknown";
                // One mod file may declare several mods; only the first entry whose id equals the
                // requested one supplies version and title, and if none matches both stay
                // "unknown".
                for (IModInfo info : fileInfo.getMods()) {
                    if (info == null || !requestedModId.equals(info.getModId())) {
                        continue;
                    }
                    if (info.getVersion() != null) {
                        version = safeSystemValue(info.getVersion().toString());
                    }
                    title = safeSystemValue(info.getDisplayName());
                    break;
                }

                // The file path may be null; otherwise it is made absolute and normalized before
                // the regular-file check.
                Path source = fileInfo.getFile().getFilePath();
                if (source == null) {
                    return new ArtifactIdentity(modId, true, version, "unknown", -1L,
                            "unavailable", title, version, "mod_file_path_unavailable");
                }
                source = source.toAbsolutePath().normalize();
                Path fileName = source.getFileName();
                String sourceName = safeSystemValue(fileName == null
                        ? "unnamed" : fileName.toString());
                if (!Files.isRegularFile(source)) {
                    return new ArtifactIdentity(modId, true, version, sourceName, -1L, "unavailable",
                            title, version,
                            Files.isDirectory(source) ? "development_directory" : "not_a_regular_file");
                }
                return new ArtifactIdentity(modId, true, version, sourceName, Files.size(source),
                        sha256(source), title, version, "sha256");
            } catch (Throwable failure) {
                // The failure is logged at debug level only, and loaded keeps whatever the lookup
                // had reached.
                IceeramenMod.LOGGER.debug(
                        "Unable to fingerprint loaded mod {} for diagnostics.",
                        requestedModId,
                        failure);
                return unavailableMod(modId, loaded, "fingerprint_failed");
            }
        }

        /**
         * Result for when no file details could be gathered: every descriptive field is "unknown",
         * the size is -1 and only the status varies.
         */
        private static ArtifactIdentity unavailableMod(String modId, boolean loaded, String status) {
            return new ArtifactIdentity(modId, loaded, "unknown", "unknown", -1L,
                    "unavailable", "unknown", "unknown", status);
        }
    }

    /**
     * Immutable point-in-time JVM and host readings. Each number is -1, or -1.0 for loads, when
     * the platform bean is missing or fails, while heap figures from Runtime are clamped at zero
     * instead.
     */
    private static final class JvmSnapshot {
        private final long heapUsed;
        private final long heapCommitted;
        private final long heapMaximum;
        private final Map<String, Long> gcCounts;
        private final Map<String, Long> gcMillis;
        private final Map<String, Long> heapPoolUsedBytes;
        private final Map<String, Long> heapPoolCommittedBytes;
        private final Map<String, Long> heapPoolMaximumBytes;
        private final Map<String, String> allowlistedVmOptions;
        private final Map<String, String> allowlistedInputArguments;
        private final boolean currentThreadCpuAvailable;
        private final boolean currentThreadAllocationAvailable;
        private final long processCpuNanos;
        private final long committedVirtualMemoryBytes;
        private final long totalPhysicalMemoryBytes;
        private final long freePhysicalMemoryBytes;
        private final long totalSwapBytes;
        private final long freeSwapBytes;
        private final double processCpuLoad;
        private final double systemCpuLoad;
        private final double systemLoadAverage;

        private JvmSnapshot(long heapUsed, long heapCommitted, long heapMaximum,
                Map<String, Long> gcCounts, Map<String, Long> gcMillis,
                Map<String, Long> heapPoolUsedBytes, Map<String, Long> heapPoolCommittedBytes,
                Map<String, Long> heapPoolMaximumBytes,
                Map<String, String> allowlistedVmOptions, Map<String, String> allowlistedInputArguments,
                boolean currentThreadCpuAvailable, boolean currentThreadAllocationAvailable,
                long processCpuNanos, long committedVirtualMemoryBytes,
                long totalPhysicalMemoryBytes, long freePhysicalMemoryBytes,
                long totalSwapBytes, long freeSwapBytes, double processCpuLoad,
                double systemCpuLoad, double systemLoadAverage) {
            this.heapUsed = heapUsed;
            this.heapCommitted = heapCommitted;
            this.heapMaximum = heapMaximum;
            this.gcCounts = gcCounts;
            this.gcMillis = gcMillis;
            this.heapPoolUsedBytes = heapPoolUsedBytes;
            this.heapPoolCommittedBytes = heapPoolCommittedBytes;
            this.heapPoolMaximumBytes = heapPoolMaximumBytes;
            this.allowlistedVmOptions = allowlistedVmOptions;
            this.allowlistedInputArguments = allowlistedInputArguments;
            this.currentThreadCpuAvailable = currentThreadCpuAvailable;
            this.currentThreadAllocationAvailable = currentThreadAllocationAvailable;
            this.processCpuNanos = processCpuNanos;
            this.committedVirtualMemoryBytes = committedVirtualMemoryBytes;
            this.totalPhysicalMemoryBytes = totalPhysicalMemoryBytes;
            this.freePhysicalMemoryBytes = freePhysicalMemoryBytes;
            this.totalSwapBytes = totalSwapBytes;
            this.freeSwapBytes = freeSwapBytes;
            this.processCpuLoad = processCpuLoad;
            this.systemCpuLoad = systemCpuLoad;
            this.systemLoadAverage = systemLoadAverage;
        }

        /**
         * Each group of readings sits in its own try, so a failure in one group leaves the other
         * groups filled and the failed group empty or at -1.
         */
        private static JvmSnapshot capture() {
            Runtime runtime = Runtime.getRuntime();
            Map<String, Long> counts = new LinkedHashMap<>();
            Map<String, Long> millis = new LinkedHashMap<>();
            Map<String, Long> poolUsed = new LinkedHashMap<>();
            Map<String, Long> poolCommitted = new LinkedHashMap<>();
            Map<String, Long> poolMaximum = new LinkedHashMap<>();
            try {
                // Collector names become map keys in the order the platform lists them; any
                // negative count or time is stored as -1.
                for (GarbageCollectorMXBean collector : ManagementFactory.getGarbageCollectorMXBeans()) {
                    String name = safeSystemValue(collector.getName());
                    counts.put(name, Math.max(-1L, collector.getCollectionCount()));
                    millis.put(name, Math.max(-1L, collector.getCollectionTime()));
                }
            } catch (RuntimeException exception) {
                IceeramenMod.LOGGER.debug(
                        "Unable to sample JVM GC counters for IceeRamen diagnostics.", exception);
            }
            try {
                for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans()) {
                    // Only heap pools are kept, at most 32 of them; the three pool maps are filled
                    // together, so the size of poolUsed bounds all three.
                    if (pool == null || pool.getType() != MemoryType.HEAP
                            || poolUsed.size() >= 32) {
                        continue;
                    }
                    // A pool without usage data is skipped rather than stored as -1.
                    MemoryUsage usage = pool.getUsage();
                    if (usage == null) {
                        continue;
                    }
                    String name = safeSystemValue(pool.getName());
                    poolUsed.put(name, Math.max(-1L, usage.getUsed()));
                    poolCommitted.put(name, Math.max(-1L, usage.getCommitted()));
                    poolMaximum.put(name, Math.max(-1L, usage.getMax()));
                }
            } catch (Throwable failure) {
                IceeramenMod.LOGGER.debug(
                        "Unable to sample JVM heap pools for IceeRamen diagnostics.", failure);
            }
            java.lang.management.ThreadMXBean threadBean =
                    ManagementFactory.getThreadMXBean();
            // The extended bean types give per-thread allocation and host memory figures; when the
            // platform beans are not those types the references stay null and the dependent values
            // stay -1 or false.
            ThreadMXBean allocationBean = threadBean instanceof ThreadMXBean
                    ? (ThreadMXBean) threadBean : null;
            OperatingSystemMXBean genericOsBean = ManagementFactory.getOperatingSystemMXBean();
            com.sun.management.OperatingSystemMXBean osBean =
                    genericOsBean instanceof com.sun.management.OperatingSystemMXBean
                            ? (com.sun.management.OperatingSystemMXBean) genericOsBean : null;
            long processCpuNanos = -1L;
            long committedVirtualMemoryBytes = -1L;
            long totalPhysicalMemoryBytes = -1L;
            long freePhysicalMemoryBytes = -1L;
            long totalSwapBytes = -1L;
            long freeSwapBytes = -1L;
            double processCpuLoad = -1.0D;
            double systemCpuLoad = -1.0D;
            // Readings are taken in order inside one try, so if a call throws, the values read
            // before it are kept and the rest stay -1.
            if (osBean != null) {
                try {
                    processCpuNanos = Math.max(-1L, osBean.getProcessCpuTime());
                    committedVirtualMemoryBytes =
                            Math.max(-1L, osBean.getCommittedVirtualMemorySize());
                    totalPhysicalMemoryBytes = Math.max(-1L, osBean.getTotalPhysicalMemorySize());
                    freePhysicalMemoryBytes = Math.max(-1L, osBean.getFreePhysicalMemorySize());
                    totalSwapBytes = Math.max(-1L, osBean.getTotalSwapSpaceSize());
                    freeSwapBytes = Math.max(-1L, osBean.getFreeSwapSpaceSize());
                    // boundedLoad caps loads at 1 and maps negative, NaN or infinite values to -1.
                    processCpuLoad = boundedLoad(osBean.getProcessCpuLoad());
                    systemCpuLoad = boundedLoad(osBean.getSystemCpuLoad());
                } catch (Throwable failure) {
                    IceeramenMod.LOGGER.debug(
                            "Unable to sample host counters for IceeRamen diagnostics.", failure);
                }
            }
            // Heap used is total minus free memory, clamped at zero; for example, 2 GiB committed
            // with 512 MiB free gives 1.5 GiB used.
            return new JvmSnapshot(
                    Math.max(0L, runtime.totalMemory() - runtime.freeMemory()),
                    Math.max(0L, runtime.totalMemory()), Math.max(0L, runtime.maxMemory()), counts,
                    millis, poolUsed, poolCommitted, poolMaximum,
                    captureAllowlistedVmOptions(),
                    allowlistedJvmInputArguments(captureJvmInputArguments()),
                    JvmRuntimeStatsSource.currentThreadCpuAvailable(threadBean),
                    JvmRuntimeStatsSource.currentThreadAllocationAvailable(allocationBean),
                    processCpuNanos, committedVirtualMemoryBytes, totalPhysicalMemoryBytes,
                    freePhysicalMemoryBytes, totalSwapBytes, freeSwapBytes, processCpuLoad,
                    systemCpuLoad, safeSystemLoadAverage(genericOsBean));
        }
    }

    /**
     * Runtime reader handed to the one DiagnosticCollector that start builds for each session;
     * bean lookups and feature checks happen once at construction and are reused on every capture.
     */
    private static final class JvmRuntimeStatsSource implements DiagnosticCollector.RuntimeStatsSource {
        /**
         * Copied at construction, so collectors that appear later are not summed.
         */
        private final List<GarbageCollectorMXBean> collectors =
                new ArrayList<>(ManagementFactory.getGarbageCollectorMXBeans());
        private final java.lang.management.ThreadMXBean threadBean =
                ManagementFactory.getThreadMXBean();
        private final ThreadMXBean allocationBean = threadBean instanceof ThreadMXBean
                ? (ThreadMXBean) threadBean : null;
        private final com.sun.management.OperatingSystemMXBean operatingSystemBean;
        private final boolean threadCpuAvailable;
        private final boolean threadAllocationAvailable;

        private JvmRuntimeStatsSource() {
            OperatingSystemMXBean systemBean = ManagementFactory.getOperatingSystemMXBean();
            this.operatingSystemBean = systemBean instanceof com.sun.management.OperatingSystemMXBean
                    ? (com.sun.management.OperatingSystemMXBean) systemBean : null;
            this.threadCpuAvailable = currentThreadCpuAvailable(threadBean);
            this.threadAllocationAvailable = currentThreadAllocationAvailable(allocationBean);
        }

        /**
         * Sums collection counts and times over all collectors with saturating addition. A
         * collector reporting a negative value is skipped, and a total is -1 only if no collector
         * reported a value; counts of 12 and -1 give 12.
         */
        @Override
        public void capture(DiagnosticCollector.RuntimeStats target) {
            Runtime runtime = Runtime.getRuntime();
            long collectionCount = 0L;
            long collectionMillis = 0L;
            boolean hasCount = false;
            boolean hasMillis = false;
            for (GarbageCollectorMXBean collector : collectors) {
                long count = collector.getCollectionCount();
                if (count >= 0L) {
                    collectionCount = saturatedAdd(collectionCount, count);
                    hasCount = true;
                }
                long millis = collector.getCollectionTime();
                if (millis >= 0L) {
                    collectionMillis = saturatedAdd(collectionMillis, millis);
                    hasMillis = true;
                }
            }
            // Committed is the Runtime total; used is committed minus free, clamped at zero.
            long committed = Math.max(0L, runtime.totalMemory());
            target.set(Math.max(0L, committed - runtime.freeMemory()), committed,
                    Math.max(0L, runtime.maxMemory()), hasCount ? collectionCount : -1L,
                    hasMillis ? collectionMillis : -1L);
        }

        /**
         * Gives the same GC totals as capture, plus CPU time and allocated bytes for whichever
         * thread calls it and the process CPU time.
         */
        @Override
        public void captureOperation(DiagnosticCollector.OperationStats target) {
            long collectionCount = 0L;
            long collectionMillis = 0L;
            boolean hasCount = false;
            boolean hasMillis = false;
            for (GarbageCollectorMXBean collector : collectors) {
                long count = collector.getCollectionCount();
                if (count >= 0L) {
                    collectionCount = saturatedAdd(collectionCount, count);
                    hasCount = true;
                }
                long millis = collector.getCollectionTime();
                if (millis >= 0L) {
                    collectionMillis = saturatedAdd(collectionMillis, millis);
                    hasMillis = true;
                }
            }
            // Availability flags are cached at construction, so changing thread CPU or allocation
            // tracking later in the JVM does not change what this source reads.
            long threadCpuNanos = threadCpuAvailable ? threadBean.getCurrentThreadCpuTime() : -1L;
            long threadAllocatedBytes = threadAllocationAvailable
                    ? allocationBean.getThreadAllocatedBytes(Thread.currentThread().getId()) : -1L;
            long processCpuNanos = operatingSystemBean == null
                    ? -1L : operatingSystemBean.getProcessCpuTime();
            // Every value is floored at -1, so any negative platform answer reaches the collector
            // as the single unavailable marker.
            target.set(Math.max(-1L, threadCpuNanos), Math.max(-1L, threadAllocatedBytes),
                    Math.max(-1L, processCpuNanos),
                    hasCount ? collectionCount : -1L, hasMillis ? collectionMillis : -1L);
        }

        /**
         * Both support and enablement must hold, and any exception from the bean counts as
         * unavailable.
         */
        private static boolean currentThreadCpuAvailable(java.lang.management.ThreadMXBean bean) {
            try {
                return bean != null && bean.isCurrentThreadCpuTimeSupported()
                        && bean.isThreadCpuTimeEnabled();
            } catch (Throwable ignored) {
                return false;
            }
        }

        private static boolean currentThreadAllocationAvailable(ThreadMXBean bean) {
            try {
                return bean != null && bean.isThreadAllocatedMemorySupported()
                        && bean.isThreadAllocatedMemoryEnabled();
            } catch (Throwable ignored) {
                return false;
            }
        }
    }

    /**
     * No instances; all state is static.
     */
    private IceeServerDiagnostics() {
    }

    /**
     * True only while a session is active; a completed session kept for reporting does not count.
     */
    public static boolean isEnabled() {
        return ACTIVE.get() != null;
    }

    public static Scope begin(String operation) {
        return begin(operation, 0L);
    }

    /** While diagnostics are disabled this returns the shared no-op scope. */
    public static Scope begin(String operation, long workload) {
        return begin(operation, workload, "");
    }

    /**
     * A failure inside the collector is logged at debug level and turned into the no-op scope, so
     * instrumented code never sees an exception from diagnostics.
     */
    public static Scope begin(String operation, long workload, String boundedContext) {
        Session session = ACTIVE.get();
        if (session == null) {
            return Scope.NOOP;
        }
        try {
            DiagnosticCollector.Span span = session.collector.begin(operation, workload,
                    boundedContext);
            return scope(span);
        } catch (Throwable failure) {
            IceeramenMod.LOGGER.debug("IceeRamen diagnostics ignored an instrumentation failure.", failure);
            return Scope.NOOP;
        }
    }

    /**
     * Falls back to NOOP in the same cases as begin; only the collector entry point differs.
     */
    public static Scope beginCritical(String operation, long workload, String boundedContext) {
        Session session = ACTIVE.get();
        if (session == null) {
            return Scope.NOOP;
        }
        try {
            DiagnosticCollector.Span span = session.collector.beginCritical(
                    operation, workload, boundedContext);
            return scope(span);
        } catch (Throwable failure) {
            IceeramenMod.LOGGER.debug("IceeRamen diagnostics ignored an instrumentation failure.", failure);
            return Scope.NOOP;
        }
    }

    /**
     * The dimension string is built only when the span is measuring, so unsampled calls do no
     * string work for the context.
     */
    public static Scope begin(String operation, long workload, ServerWorld world) {
        Session session = ACTIVE.get();
        if (session == null) {
            return Scope.NOOP;
        }
        try {
            DiagnosticCollector.Span span = session.collector.begin(operation, workload);
            if (span.isMeasuring()) {
                span.context(dimension(world));
            }
            return scope(span);
        } catch (Throwable failure) {
            IceeramenMod.LOGGER.debug("IceeRamen diagnostics ignored an instrumentation failure.", failure);
            return Scope.NOOP;
        }
    }

    /** Returns the world's dimension id, or "unknown" when it is not available. */
    public static String dimension(ServerWorld world) {
        // A null world, or a null result from its first lookup, yields "unknown".
        if (world == null || world.func_234923_W_() == null) {
            return "unknown";
        }
        return world.func_234923_W_().func_240901_a_().toString();
    }

    /**
     * A span that is not tracking is replaced by the shared NOOP, so callers never hold a
     * reference to an untracked span.
     */
    private static Scope scope(DiagnosticCollector.Span span) {
        if (!span.isTracking()) {
            return Scope.NOOP;
        }
        return span;
    }

    /**
     * Validates all three arguments before building anything; an out-of-range value throws
     * IllegalArgumentException rather than returning a StartResult, so callers must catch it.
     */
    public static StartResult start(int durationSeconds, int sampleEvery, long slowMillis) {
        int boundedDuration = requireRange("duration seconds", durationSeconds, 10, MAX_DURATION_SECONDS);
        int boundedSampleEvery = requireRange("sample rate", sampleEvery, 1, MAX_SAMPLE_EVERY);
        long boundedSlowMillis = requireRange("slow threshold milliseconds",
                slowMillis, 1L, MAX_SLOW_MILLIS);
        // Wall-clock and monotonic starts are read back to back, so report times and expiry refer
        // to the same moment.
        long nowMillis = System.currentTimeMillis();
        long nowNanos = System.nanoTime();
        // The slow threshold and heartbeat gap go from milliseconds to nanoseconds, so a 25 ms
        // threshold becomes 25_000_000 ns.
        DiagnosticCollector collector = new DiagnosticCollector(
                new DiagnosticCollector.SystemNanoClock(),
                boundedSampleEvery,
                boundedSlowMillis * 1_000_000L,
                DEFAULT_HEARTBEAT_GAP_MILLIS * 1_000_000L,
                MAX_OPERATIONS,
                METRIC_SAMPLE_CAPACITY,
                SLOW_OPERATION_CAPACITY,
                CRITICAL_SLOW_OPERATION_CAPACITY,
                RECENT_HEARTBEAT_GAP_CAPACITY,
                LONGEST_HEARTBEAT_GAP_CAPACITY,
                new JvmRuntimeStatsSource());
        // The id is the UTC start timestamp plus a sequence number, so it is unique within one JVM
        // run.
        String id = timestamp(nowMillis) + "-" + SESSION_SEQUENCE.incrementAndGet();
        Session session = new Session(id, nowMillis, nowNanos, boundedDuration, boundedSampleEvery,
                boundedSlowMillis, collector);
        // Publishing with compareAndSet means that when two starts race, the loser's collector and
        // session are dropped unused.
        if (!ACTIVE.compareAndSet(null, session)) {
            return new StartResult(false, "IceeRamen diagnostics are already running: " + status());
        }
        // The previous completed session is dropped only after this start wins, so a refused start
        // leaves it available for export.
        lastCompleted = null;
        IceeramenMod.LOGGER.warn(
                "IceeRamen diagnostics started: session={}, duration={}s, sampleEvery={}, slowThreshold={}ms.",
                id, boundedDuration, boundedSampleEvery, boundedSlowMillis);
        return new StartResult(true, "Started IceeRamen diagnostics session " + id
                + " for " + boundedDuration + "s (sample every " + boundedSampleEvery
                + ", slow >= " + boundedSlowMillis + "ms).");
    }

    /**
     * Order matters. Clearing ACTIVE first makes new begin calls return NOOP. Stamping endedMillis
     * and stopping the collector freeze the data. Setting lastCompleted before queuing lets status
     * and export see the session while its report is pending.
     */
    public static ExportResult stopAndExport(MinecraftServer server) {
        Session session = ACTIVE.getAndSet(null);
        if (session == null) {
            return new ExportResult(false, "IceeRamen diagnostics are not running.", null);
        }
        session.endedMillis = System.currentTimeMillis();
        session.collector.stopAccepting();
        lastCompleted = session;
        // A final export skips the request cooldown and may take either of the two pending slots;
        // when refused, the logged path is null.
        ExportResult result = queueExport(server, session, false, true);
        IceeramenMod.LOGGER.warn("IceeRamen diagnostics stopped: session={}, report={}.",
                session.id, result.path);
        return result;
    }

    /**
     * Exports the running session as a live snapshot if there is one, otherwise the last completed
     * session; either is held to the five-second cooldown and a single pending slot.
     */
    public static ExportResult export(MinecraftServer server) {
        Session session = ACTIVE.get();
        boolean active = session != null;
        if (session == null) {
            session = lastCompleted;
        }
        if (session == null) {
            return new ExportResult(false, "No IceeRamen diagnostic session is available to report.", null);
        }
        return queueExport(server, session, active, false);
    }

    /**
     * With a session running, only its measurements are cleared and it keeps running; otherwise
     * the retained session and the record of its written report are forgotten, after which export
     * has nothing to report.
     */
    public static String reset() {
        Session session = ACTIVE.get();
        if (session != null) {
            session.collector.clear();
            return "Reset measurements for active IceeRamen diagnostics session " + session.id + ".";
        }
        lastCompleted = null;
        lastWrittenReport = null;
        return "Cleared the completed IceeRamen diagnostic session.";
    }

    public static String status() {
        Session session = ACTIVE.get();
        if (session != null) {
            // Elapsed time is clamped at zero, so a wall clock set backwards shows the full
            // duration remaining. A 600 s session 125_400 ms in shows remaining=475s, and
            // remaining never goes below zero.
            long elapsedMillis = Math.max(0L, System.currentTimeMillis() - session.startedMillis);
            long remainingSeconds = Math.max(0L, session.durationSeconds - (elapsedMillis / 1000L));
            return "running session=" + session.id + " remaining=" + remainingSeconds
                    + "s sampleEvery=" + session.sampleEvery
                    + " slowMs=" + session.slowMillis;
        }
        Session completed = lastCompleted;
        if (completed != null) {
            CompletedReport written = lastWrittenReport;
            // Any pending report, even one for another session, shows as pending; otherwise a path
            // appears only when the last written report belongs to this session.
            return "stopped session=" + completed.id
                    + (PENDING_REPORTS.get() > 0
                    ? " report=pending"
                    : written != null && completed.id.equals(written.sessionId)
                    ? " report=" + written.path : " report=unavailable");
        }
        return "disabled; no completed session retained";
    }

    /**
     * Reads from the running session or else the last completed one, and returns an empty list
     * when neither exists; the limit goes to the collector unchanged.
     */
    public static List<String> recentSlow(int limit) {
        Session session = ACTIVE.get();
        if (session == null) {
            session = lastCompleted;
        }
        if (session == null) {
            return new ArrayList<>();
        }
        return session.collector.recentSlowSummaries(limit);
    }

    /** Disabled cost is exactly one atomic read. */
    public static void heartbeat() {
        Session session = ACTIVE.get();
        if (session != null) {
            // Failures are swallowed after a debug log, so the caller never sees them.
            try {
                session.collector.heartbeat();
            } catch (Throwable failure) {
                IceeramenMod.LOGGER.debug("IceeRamen diagnostics ignored a heartbeat failure.", failure);
            }
        }
    }

    /** Stops the active session and queues its final report once its bounded duration has passed. */
    public static void stopIfExpired(MinecraftServer server) {
        // compareAndSet against the session it observed means that if stopAndExport or
        // onServerStopped ended it first, this call does nothing, so a session is finalized once.
        Session session = ACTIVE.get();
        if (session != null && session.expired(System.nanoTime())
                && ACTIVE.compareAndSet(session, null)) {
            session.endedMillis = System.currentTimeMillis();
            session.collector.stopAccepting();
            lastCompleted = session;
            ExportResult result = queueExport(server, session, false, true);
            IceeramenMod.LOGGER.warn(
                    "IceeRamen diagnostics session {} reached its bounded duration; report queued at {}.",
                    session.id, result.path);
        }
    }

    /**
     * Finalizes any running session with a final export, then blocks until queued reports finish
     * or the shutdown wait runs out, since the daemon writer thread would not hold the JVM open by
     * itself.
     */
    public static void onServerStopped(MinecraftServer server) {
        Session session = ACTIVE.getAndSet(null);
        if (session != null) {
            session.endedMillis = System.currentTimeMillis();
            session.collector.stopAccepting();
            lastCompleted = session;
            queueExport(server, session, false, true);
        }
        flushReportWriter();
    }

    /**
     * Subtracting before comparing keeps the check correct across nanoTime wrap-around, and a
     * negative duration never expires. With start 1_000, duration 10_000_000_000 and now
     * 10_000_001_000, the difference equals the duration, so the session has expired.
     */
    static boolean isExpired(long startedNanos, long durationNanos, long nowNanos) {
        return durationNanos >= 0L && nowNanos - startedNanos >= durationNanos;
    }

    /**
     * Renders with active false and two fresh JVM snapshots on the calling thread, without
     * touching session state or files.
     */
    static String renderReportForTest(String id, long startedMillis, long endedMillis,
            int durationSeconds, int sampleEvery, long slowMillis,
            DiagnosticCollector.Snapshot snapshot) {
        return renderReport(id, startedMillis, endedMillis, durationSeconds, sampleEvery, slowMillis,
                false, snapshot, JvmSnapshot.capture(), JvmSnapshot.capture(),
                ArtifactIdentity.captureCore(),
                ArtifactIdentity.captureLoadedMod("iceeramen_discord"));
    }

    /**
     * Runs on the caller's thread only up to handing a task to the writer; everything that reads
     * collector data or touches the disk happens inside that task.
     */
    private static ExportResult queueExport(MinecraftServer server, Session session,
            boolean active, boolean finalExport) {
        if (server == null) {
            return new ExportResult(false,
                    "Cannot export IceeRamen diagnostics without a server instance.", null);
        }
        long requestedAt = System.currentTimeMillis();
        // The cooldown is claimed before the slot is reserved, so a request refused for lack of a
        // slot still uses up the five-second window.
        if (!finalExport && !claimReportRequestWindow(requestedAt)) {
            return new ExportResult(false,
                    "IceeRamen diagnostic reports are limited to one request every 5 seconds.", null);
        }
        // On-demand exports need the counter at zero, while final exports may queue while one
        // other report is pending.
        int pendingLimit = finalExport ? MAX_PENDING_REPORTS : 1;
        if (!reserveReportSlot(pendingLimit)) {
            return new ExportResult(false,
                    "An IceeRamen diagnostic report is already being generated.", null);
        }
        try {
            // The directory and file name are fixed here, so the path returned to the caller is
            // exactly the file the task will create.
            Path directory = server.func_240776_a_(FolderName.field_237253_i_)
                    .resolve(REPORT_DIRECTORY).toAbsolutePath().normalize();
            // The name combines session id, request time and a global sequence; the sequence keeps
            // apart two reports of one session requested in the same millisecond.
            Path target = directory.resolve("iceperf-" + session.id + "-"
                    + timestamp(requestedAt) + "-" + REPORT_SEQUENCE.incrementAndGet() + ".json");
            REPORT_WRITER.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Only stopped sessions wait for open spans to close, for up to five
                        // seconds, while a live export snapshots at once. When the wait times out,
                        // a warning is logged and the report is still written.
                        if (!active && !session.collector.awaitQuiescent(REPORT_QUIESCENCE_WAIT_MILLIS)) {
                            IceeramenMod.LOGGER.warn(
                                    "IceeRamen diagnostics report {} reached the bounded span-quiescence wait; open operations may be absent.",
                                    target);
                        }
                        // Live exports end at the moment of rendering; stopped ones use the stop
                        // time, raised to the start time if the wall clock went backwards.
                        long capturedEnd = active
                                ? System.currentTimeMillis()
                                : Math.max(session.startedMillis, session.endedMillis);
                        // Collector data is snapshotted first; the end JVM state and the artifact
                        // hashes are read after it on this thread.
                        DiagnosticCollector.Snapshot snapshot = session.collector.snapshot();
                        JvmSnapshot endJvm = JvmSnapshot.capture();
                        ArtifactIdentity artifactIdentity = ArtifactIdentity.captureCore();
                        ArtifactIdentity discordArtifactIdentity =
                                ArtifactIdentity.captureLoadedMod("iceeramen_discord");
                        String report = renderReport(session.id, session.startedMillis, capturedEnd,
                                session.durationSeconds, session.sampleEvery, session.slowMillis,
                                active, snapshot, session.startJvm, endJvm,
                                artifactIdentity, discordArtifactIdentity);
                        // createDirectories also succeeds when the folder exists; CREATE_NEW makes
                        // the write fail rather than overwrite an existing file.
                        Files.createDirectories(directory);
                        Files.write(target, report.getBytes(StandardCharsets.UTF_8),
                                StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
                        // Recorded only after the write succeeds, so status never points at a file
                        // that failed to be written.
                        lastWrittenReport = new CompletedReport(session.id, target);
                        IceeramenMod.LOGGER.warn("Wrote IceeRamen diagnostics report {}.", target);
                    } catch (InterruptedException exception) {
                        // Restores the interrupt flag that the interrupted wait cleared before
                        // logging.
                        Thread.currentThread().interrupt();
                        IceeramenMod.LOGGER.error(
                                "Interrupted while writing IceeRamen diagnostics report " + target,
                                exception);
                    } catch (Throwable failure) {
                        IceeramenMod.LOGGER.error(
                                "Failed to write IceeRamen diagnostics report " + target, failure);
                    } finally {
                        // Released in finally, so every accepted task frees its slot whether it
                        // succeeds or fails.
                        PENDING_REPORTS.decrementAndGet();
                    }
                }
            });
            return new ExportResult(true, "Queued IceeRamen diagnostics report: " + target, target);
        } catch (Throwable failure) {
            // Reached only when resolving the path or handing off the task failed, so the slot
            // reserved above is given back here instead of by the task.
            PENDING_REPORTS.decrementAndGet();
            IceeramenMod.LOGGER.error("Failed to prepare or queue an IceeRamen diagnostics report.",
                    failure);
            return new ExportResult(false,
                    "Failed to queue IceeRamen diagnostics report: " + failure.getMessage(), null);
        }
    }

    /**
     * Lock-free claim of the five-second window: with a previous request at 10_000, a request at
     * 13_000 is refused and one at 15_000 is accepted. A lost compareAndSet re-reads the value and
     * retries.
     */
    private static boolean claimReportRequestWindow(long nowMillis) {
        while (true) {
            long previous = LAST_REPORT_REQUEST_MILLIS.get();
            if (previous != Long.MIN_VALUE
                    && nowMillis - previous < REPORT_REQUEST_COOLDOWN_MILLIS) {
                return false;
            }
            if (LAST_REPORT_REQUEST_MILLIS.compareAndSet(previous, nowMillis)) {
                return true;
            }
        }
    }

    /**
     * Compare-and-set loop that raises the pending count only while it is below the limit, so two
     * concurrent callers cannot both pass the check and exceed it.
     */
    private static boolean reserveReportSlot(int limit) {
        while (true) {
            int current = PENDING_REPORTS.get();
            if (current >= limit) {
                return false;
            }
            if (PENDING_REPORTS.compareAndSet(current, current + 1)) {
                return true;
            }
        }
    }

    /**
     * Submits an empty task and waits for it; since the single writer runs tasks in order, its
     * completion means every earlier report task has finished. Timeouts, interrupts and other
     * failures are logged, not thrown.
     */
    private static void flushReportWriter() {
        try {
            Future<?> barrier = REPORT_WRITER.submit(new Runnable() {
                @Override
                public void run() {
                }
            });
            barrier.get(REPORT_SHUTDOWN_WAIT_SECONDS, TimeUnit.SECONDS);
        } catch (TimeoutException exception) {
            IceeramenMod.LOGGER.error(
                    "Timed out waiting for IceeRamen diagnostic reports at shutdown.", exception);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            IceeramenMod.LOGGER.error(
                    "Interrupted while flushing IceeRamen diagnostic reports.", exception);
        } catch (Exception exception) {
            IceeramenMod.LOGGER.error(
                    "Failed while flushing IceeRamen diagnostic reports.", exception);
        }
    }

    /**
     * Builds the JSON by hand in a fixed key order. Each helper takes a comma flag that must be
     * false only for the last entry of its object or array, or the output is not valid JSON.
     */
    private static String renderReport(String id, long startedMillis, long endedMillis,
            int durationSeconds, int sampleEvery, long slowMillis, boolean active,
            DiagnosticCollector.Snapshot snapshot, JvmSnapshot startJvm, JvmSnapshot endJvm,
            ArtifactIdentity artifactIdentity, ArtifactIdentity discordArtifactIdentity) {
        StringBuilder json = new StringBuilder(32_768);
        json.append("{\n");
        // The schema tag and the invocation-semantics string are constants written into every
        // report, ahead of the session and platform fields.
        field(json, "schema", "iceeramen_server_diagnostics_v1", true);
        field(json, "session_id", id, true);
        field(json, "active_snapshot", active, true);
        field(json, "started_epoch_ms", startedMillis, true);
        field(json, "ended_epoch_ms", endedMillis, true);
        field(json, "configured_duration_seconds", durationSeconds, true);
        field(json, "sample_every", sampleEvery, true);
        field(json, "operation_invocation_semantics", "sampled_boundaries_only", true);
        field(json, "slow_threshold_ms", slowMillis, true);
        field(json, "java_version", safeSystemValue(System.getProperty("java.version")), true);
        field(json, "java_vendor", safeSystemValue(System.getProperty("java.vendor")), true);
        field(json, "os_name", safeSystemValue(System.getProperty("os.name")), true);
        field(json, "os_arch", safeSystemValue(System.getProperty("os.arch")), true);
        field(json, "available_processors", Runtime.getRuntime().availableProcessors(), true);
        field(json, "minecraft_version", minecraftVersion(), true);
        field(json, "forge_version", forgeVersion(), true);
        field(json, "iceeramen_version", iceeramenVersion(), true);
        appendArtifactIdentity(json, "artifact_identity", artifactIdentity, true);
        appendArtifactIdentity(json, "iceeramen_discord_artifact_identity",
                discordArtifactIdentity, true);
        // Reads Forge's mod list at render time, so it reflects the moment the report is written.
        appendStringMap(json, "loaded_mods", loadedMods(), true, 2);
        appendDiagnosticOverhead(json, snapshot.diagnosticOverhead, true);
        // The heartbeat object is opened and closed by hand around the field helpers, which write
        // its members at indent 4.
        json.append("  \"heartbeat\": {\n");
        field(json, "gap_count", snapshot.heartbeatGaps, true, 4);
        field(json, "maximum_gap_ms",
                DiagnosticCollector.nanosToMillis(snapshot.maximumHeartbeatGapNanos), true, 4);
        appendHeartbeatGaps(json, "recent_gaps", snapshot.recentHeartbeatGaps, true, 4);
        appendHeartbeatGaps(json, "longest_gaps", snapshot.longestHeartbeatGaps, false, 4);
        json.append("  },\n");
        appendJvm(json, "jvm_start", startJvm, true);
        appendJvm(json, "jvm_end", endJvm, true);
        json.append("  \"operations\": [\n");
        // One object per metric, in the snapshot's order; a comma follows every object except the
        // last.
        for (int index = 0; index < snapshot.metrics.size(); index++) {
            DiagnosticCollector.MetricSnapshot metric = snapshot.metrics.get(index);
            json.append("    {\n");
            field(json, "operation", metric.operation, true, 6);
            field(json, "invocations", metric.invocations, true, 6);
            field(json, "sampled_invocations", metric.sampledInvocations, true, 6);
            // The average divides total sampled time by sampled invocations and is 0 when none
            // were sampled: 50 ms over 4 samples gives 12.5 ms.
            field(json, "average_ms", metric.sampledInvocations == 0L ? 0.0D :
                    DiagnosticCollector.nanosToMillis(metric.totalNanos) / metric.sampledInvocations,
                    true, 6);
            field(json, "total_ms", DiagnosticCollector.nanosToMillis(metric.totalNanos), true, 6);
            field(json, "self_ms", DiagnosticCollector.nanosToMillis(metric.selfNanos), true, 6);
            field(json, "maximum_ms", DiagnosticCollector.nanosToMillis(metric.maxNanos), true, 6);
            field(json, "p95_ms", DiagnosticCollector.nanosToMillis(metric.p95Nanos), true, 6);
            field(json, "p99_ms", DiagnosticCollector.nanosToMillis(metric.p99Nanos), true, 6);
            field(json, "slow_calls", metric.slowCalls, true, 6);
            field(json, "workload_total", metric.workloadTotal, true, 6);
            field(json, "workload_max", metric.workloadMax, true, 6);
            field(json, "file_size_samples", metric.fileSizeSamples, true, 6);
            field(json, "file_size_total_bytes", metric.fileSizeTotalBytes, true, 6);
            field(json, "file_size_max_bytes", metric.fileSizeMaxBytes, true, 6);
            field(json, "thread_cpu_samples", metric.threadCpuSamples, true, 6);
            field(json, "thread_cpu_average_ms", metric.threadCpuSamples == 0L ? 0.0D
                    : DiagnosticCollector.nanosToMillis(metric.threadCpuTotalNanos)
                    / metric.threadCpuSamples, true, 6);
            field(json, "thread_cpu_total_ms",
                    DiagnosticCollector.nanosToMillis(metric.threadCpuTotalNanos), true, 6);
            field(json, "thread_cpu_maximum_ms",
                    DiagnosticCollector.nanosToMillis(metric.threadCpuMaximumNanos), true, 6);
            field(json, "thread_cpu_p95_ms",
                    DiagnosticCollector.nanosToMillis(metric.threadCpuP95Nanos), true, 6);
            field(json, "thread_cpu_p99_ms",
                    DiagnosticCollector.nanosToMillis(metric.threadCpuP99Nanos), true, 6);
            // Written only when thread CPU was sampled for every invocation and wall time is
            // non-zero, otherwise -1; 30 ms of CPU over 40 ms of wall time gives 0.75.
            field(json, "thread_cpu_to_wall_ratio", metric.totalNanos == 0L
                    || metric.threadCpuSamples == 0L || metric.threadCpuSamples != metric.invocations
                    ? -1.0D : (double) metric.threadCpuTotalNanos / metric.totalNanos, true, 6);
            field(json, "allocation_samples", metric.allocationSamples, true, 6);
            // Divides in floating point: 1_000 bytes over 3 samples gives 333.333333.
            field(json, "allocated_average_bytes", metric.allocationSamples == 0L ? 0.0D
                    : (double) metric.allocatedTotalBytes / metric.allocationSamples, true, 6);
            field(json, "allocated_total_bytes", metric.allocatedTotalBytes, true, 6);
            field(json, "allocated_maximum_bytes", metric.allocatedMaximumBytes, true, 6);
            field(json, "allocated_p95_bytes", metric.allocatedP95Bytes, true, 6);
            field(json, "allocated_p99_bytes", metric.allocatedP99Bytes, true, 6);
            field(json, "process_cpu_samples", metric.processCpuSamples, true, 6);
            field(json, "process_cpu_total_ms",
                    DiagnosticCollector.nanosToMillis(metric.processCpuTotalNanos), true, 6);
            field(json, "process_cpu_maximum_ms",
                    DiagnosticCollector.nanosToMillis(metric.processCpuMaximumNanos), true, 6);
            field(json, "gc_attribution_samples", metric.gcAttributionSamples, true, 6);
            field(json, "gc_overlap_samples", metric.gcOverlapSamples, true, 6);
            field(json, "gc_collection_count_delta_total",
                    metric.gcCollectionCountDeltaTotal, true, 6);
            field(json, "gc_collection_millis_delta_total",
                    metric.gcCollectionMillisDeltaTotal, true, 6);
            appendLongMap(json, "parents", metric.parentCounts, true, 6);
            appendLongMap(json, "threads", metric.threadCounts, true, 6);
            appendLongMap(json, "contexts", metric.contextCounts, false, 6);
            json.append("    }");
            json.append(index + 1 < snapshot.metrics.size() ? ",\n" : "\n");
        }
        json.append("  ],\n");
        // The last array is written with comma false because it closes the top-level object.
        appendSlowOperations(json, "recent_slow_operations", snapshot.slowOperations, true, 2);
        appendSlowOperations(json, "longest_slow_operations", snapshot.longestSlowOperations, true, 2);
        appendSlowOperations(json, "critical_slow_operations", snapshot.criticalSlowOperations, false, 2);
        json.append("}\n");
        return json.toString();
    }

    /**
     * Writes one object per heartbeat gap. Durations the collector left negative are written as
     * -1.0 instead of being converted, while byte and GC deltas are written as given.
     */
    private static void appendHeartbeatGaps(StringBuilder json, String name,
            List<DiagnosticCollector.HeartbeatGapSnapshot> gaps, boolean comma, int indent) {
        spaces(json, indent).append('"').append(jsonEscape(name)).append("\": [\n");
        for (int index = 0; index < gaps.size(); index++) {
            DiagnosticCollector.HeartbeatGapSnapshot gap = gaps.get(index);
            spaces(json, indent + 2).append("{\n");
            field(json, "timestamp_epoch_ms", gap.timestampMillis, true, indent + 4);
            field(json, "gap_ms", DiagnosticCollector.nanosToMillis(gap.elapsedNanos), true, indent + 4);
            field(json, "active_operation", gap.activeOperation, true, indent + 4);
            field(json, "preceding_root_operation", gap.precedingRootOperation, true, indent + 4);
            field(json, "preceding_root_duration_ms", gap.precedingRootDurationNanos < 0
                    ? -1.0D : DiagnosticCollector.nanosToMillis(gap.precedingRootDurationNanos),
                    true, indent + 4);
            field(json, "preceding_slowest_child_operation",
                    gap.precedingSlowChildOperation, true, indent + 4);
            field(json, "preceding_slowest_child_duration_ms",
                    gap.precedingSlowChildDurationNanos < 0
                            ? -1.0D : DiagnosticCollector.nanosToMillis(gap.precedingSlowChildDurationNanos),
                    true, indent + 4);
            field(json, "preceding_server_tick_operation",
                    gap.precedingServerTickOperation, true, indent + 4);
            field(json, "preceding_server_tick_duration_ms",
                    gap.precedingServerTickDurationNanos < 0
                            ? -1.0D : DiagnosticCollector.nanosToMillis(gap.precedingServerTickDurationNanos),
                    true, indent + 4);
            field(json, "preceding_server_tick_slowest_child_operation",
                    gap.precedingServerTickSlowChildOperation, true, indent + 4);
            field(json, "preceding_server_tick_slowest_child_duration_ms",
                    gap.precedingServerTickSlowChildDurationNanos < 0
                            ? -1.0D : DiagnosticCollector.nanosToMillis(gap.precedingServerTickSlowChildDurationNanos),
                    true, indent + 4);
            field(json, "thread", gap.threadName, true, indent + 4);
            field(json, "heap_used_before_bytes", gap.heapUsedBeforeBytes, true, indent + 4);
            field(json, "heap_used_after_bytes", gap.heapUsedAfterBytes, true, indent + 4);
            field(json, "heap_committed_bytes", gap.heapCommittedBytes, true, indent + 4);
            field(json, "heap_maximum_bytes", gap.heapMaximumBytes, true, indent + 4);
            field(json, "gc_collection_count_delta", gap.gcCollectionCountDelta, true, indent + 4);
            field(json, "gc_collection_millis_delta", gap.gcCollectionMillisDelta, true, indent + 4);
            field(json, "server_thread_cpu_ms_delta", gap.serverThreadCpuNanosDelta < 0
                    ? -1.0D : DiagnosticCollector.nanosToMillis(gap.serverThreadCpuNanosDelta),
                    true, indent + 4);
            field(json, "server_thread_allocated_bytes_delta",
                    gap.serverThreadAllocatedBytesDelta, true, indent + 4);
            field(json, "process_cpu_ms_delta", gap.processCpuNanosDelta < 0
                    ? -1.0D : DiagnosticCollector.nanosToMillis(gap.processCpuNanosDelta),
                    true, indent + 4);
            field(json, "stall_classification", gap.stallClassification, false, indent + 4);
            spaces(json, indent + 2).append('}');
            json.append(index + 1 < gaps.size() ? ",\n" : "\n");
        }
        spaces(json, indent).append(']').append(comma ? ",\n" : "\n");
    }

    /**
     * Uses the same layout as the heartbeat gaps. Thread and process CPU become -1.0 when
     * negative, and the other values are written as given.
     */
    private static void appendSlowOperations(StringBuilder json, String name,
            List<DiagnosticCollector.SlowSnapshot> operations, boolean comma, int indent) {
        spaces(json, indent).append('"').append(jsonEscape(name)).append("\": [\n");
        for (int index = 0; index < operations.size(); index++) {
            DiagnosticCollector.SlowSnapshot slow = operations.get(index);
            spaces(json, indent + 2).append("{\n");
            field(json, "timestamp_epoch_ms", slow.timestampMillis, true, indent + 4);
            field(json, "operation", slow.operation, true, indent + 4);
            field(json, "parent", slow.parentOperation, true, indent + 4);
            field(json, "thread", slow.threadName, true, indent + 4);
            field(json, "context", slow.context, true, indent + 4);
            field(json, "duration_ms", DiagnosticCollector.nanosToMillis(slow.durationNanos), true, indent + 4);
            field(json, "self_ms", DiagnosticCollector.nanosToMillis(slow.selfNanos), true, indent + 4);
            field(json, "workload", slow.workload, true, indent + 4);
            field(json, "file_size_bytes", slow.fileSizeBytes, true, indent + 4);
            field(json, "thread_cpu_ms", slow.threadCpuNanos < 0 ? -1.0D
                    : DiagnosticCollector.nanosToMillis(slow.threadCpuNanos), true, indent + 4);
            field(json, "thread_allocated_bytes", slow.threadAllocatedBytes, true, indent + 4);
            field(json, "process_cpu_ms", slow.processCpuNanos < 0 ? -1.0D
                    : DiagnosticCollector.nanosToMillis(slow.processCpuNanos), true, indent + 4);
            field(json, "gc_collection_count_delta", slow.gcCollectionCountDelta, true, indent + 4);
            field(json, "gc_collection_millis_delta", slow.gcCollectionMillisDelta, true, indent + 4);
            field(json, "stall_classification", slow.stallClassification, true, indent + 4);
            field(json, "sampling_priority", slow.critical, false, indent + 4);
            spaces(json, indent + 2).append('}');
            json.append(index + 1 < operations.size() ? ",\n" : "\n");
        }
        spaces(json, indent).append(']').append(comma ? ",\n" : "\n");
    }

    /**
     * Writes the overhead counters at indent 4 under a fixed key.
     */
    private static void appendDiagnosticOverhead(StringBuilder json,
            DiagnosticCollector.DiagnosticOverheadSnapshot overhead, boolean comma) {
        json.append("  \"diagnostic_overhead\": {\n");
        field(json, "root_boundaries", overhead.rootBoundaries, true, 4);
        field(json, "sampled_roots", overhead.sampledRoots, true, 4);
        field(json, "suppressed_roots", overhead.suppressedRoots, true, 4);
        field(json, "nested_boundaries", overhead.nestedBoundaries, true, 4);
        field(json, "sampled_nested", overhead.sampledNested, true, 4);
        field(json, "suppressed_nested", overhead.suppressedNested, true, 4);
        field(json, "critical_boundaries", overhead.criticalBoundaries, true, 4);
        field(json, "tracking_span_allocations", overhead.trackingSpanAllocations, true, 4);
        field(json, "tracking_scope_allocations", overhead.trackingScopeAllocations, true, 4);
        field(json, "metric_allocations", overhead.metricAllocations, true, 4);
        field(json, "slow_record_allocations", overhead.slowRecordAllocations, true, 4);
        field(json, "heartbeat_gap_record_allocations",
                overhead.heartbeatGapRecordAllocations, true, 4);
        field(json, "trace_state_allocations", overhead.traceStateAllocations, true, 4);
        // Adds the six allocation counters with saturatedAdd, so the total stops at Long.MAX_VALUE
        // instead of wrapping.
        field(json, "tracking_object_allocations", saturatedAdd(
                saturatedAdd(saturatedAdd(overhead.trackingSpanAllocations,
                                overhead.trackingScopeAllocations),
                        saturatedAdd(overhead.metricAllocations, overhead.slowRecordAllocations)),
                saturatedAdd(overhead.heartbeatGapRecordAllocations,
                        overhead.traceStateAllocations)), true, 4);
        field(json, "shared_unsampled_returns", overhead.sharedUnsampledReturns, true, 4);
        field(json, "metric_lookups", overhead.metricLookups, true, 4);
        field(json, "heartbeat_samples", overhead.heartbeatSamples, true, 4);
        field(json, "execution_stats_captures", overhead.executionStatsCaptures, true, 4);
        field(json, "execution_stats_unavailable", overhead.executionStatsUnavailable, false, 4);
        json.append("  }").append(comma ? ",\n" : "\n");
    }

    /**
     * Writes every identity field at indent 4; -1 sizes and "unavailable" hashes pass through
     * unchanged.
     */
    private static void appendArtifactIdentity(StringBuilder json, String fieldName,
            ArtifactIdentity identity, boolean comma) {
        json.append("  \"").append(jsonEscape(fieldName)).append("\": {\n");
        field(json, "mod_id", identity.modId, true, 4);
        field(json, "loaded", identity.loaded, true, 4);
        field(json, "detected_version", identity.detectedVersion, true, 4);
        field(json, "source_name", identity.sourceName, true, 4);
        field(json, "source_size_bytes", identity.sourceSizeBytes, true, 4);
        field(json, "sha256", identity.sha256, true, 4);
        field(json, "implementation_title", identity.implementationTitle, true, 4);
        field(json, "implementation_version", identity.implementationVersion, true, 4);
        field(json, "status", identity.status, false, 4);
        json.append("  }").append(comma ? ",\n" : "\n");
    }

    /**
     * Start and end snapshots share one layout, so they can be compared key by key; process CPU
     * time becomes ms unless it is negative.
     */
    private static void appendJvm(StringBuilder json, String name, JvmSnapshot snapshot, boolean comma) {
        json.append("  \"").append(jsonEscape(name)).append("\": {\n");
        field(json, "heap_used_bytes", snapshot.heapUsed, true, 4);
        field(json, "heap_committed_bytes", snapshot.heapCommitted, true, 4);
        field(json, "heap_maximum_bytes", snapshot.heapMaximum, true, 4);
        appendLongMap(json, "gc_collection_counts", snapshot.gcCounts, true, 4);
        appendLongMap(json, "gc_collection_millis", snapshot.gcMillis, true, 4);
        appendLongMap(json, "heap_pool_used_bytes", snapshot.heapPoolUsedBytes, true, 4);
        appendLongMap(json, "heap_pool_committed_bytes", snapshot.heapPoolCommittedBytes, true, 4);
        appendLongMap(json, "heap_pool_maximum_bytes", snapshot.heapPoolMaximumBytes, true, 4);
        appendStringMap(json, "allowlisted_vm_options", snapshot.allowlistedVmOptions, true, 4);
        appendStringMap(json, "allowlisted_input_arguments",
                snapshot.allowlistedInputArguments, true, 4);
        field(json, "current_thread_cpu_available", snapshot.currentThreadCpuAvailable, true, 4);
        field(json, "current_thread_allocation_available",
                snapshot.currentThreadAllocationAvailable, true, 4);
        field(json, "process_cpu_time_ms", snapshot.processCpuNanos < 0 ? -1.0D
                : DiagnosticCollector.nanosToMillis(snapshot.processCpuNanos), true, 4);
        field(json, "committed_virtual_memory_bytes", snapshot.committedVirtualMemoryBytes, true, 4);
        field(json, "total_physical_memory_bytes", snapshot.totalPhysicalMemoryBytes, true, 4);
        field(json, "free_physical_memory_bytes", snapshot.freePhysicalMemoryBytes, true, 4);
        field(json, "total_swap_bytes", snapshot.totalSwapBytes, true, 4);
        field(json, "free_swap_bytes", snapshot.freeSwapBytes, true, 4);
        field(json, "process_cpu_load", snapshot.processCpuLoad, true, 4);
        field(json, "system_cpu_load", snapshot.systemCpuLoad, true, 4);
        field(json, "system_load_average", snapshot.systemLoadAverage, false, 4);
        json.append("  }").append(comma ? ",\n" : "\n");
    }

    /**
     * An empty map is written as {} on the key's own line; otherwise each entry gets its own line
     * and the closing brace returns to the key's indent.
     */
    private static void appendLongMap(StringBuilder json, String name,
            Map<String, Long> values, boolean comma, int indent) {
        spaces(json, indent).append('"').append(jsonEscape(name)).append("\": {");
        int index = 0;
        for (Map.Entry<String, Long> entry : values.entrySet()) {
            if (index++ > 0) {
                json.append(',');
            }
            json.append('\n');
            spaces(json, indent + 2).append('"').append(jsonEscape(entry.getKey()))
                    .append("\": ").append(entry.getValue());
        }
        if (!values.isEmpty()) {
            json.append('\n');
            spaces(json, indent);
        }
        json.append('}').append(comma ? ",\n" : "\n");
    }

    /**
     * Same layout as appendLongMap, with values quoted and escaped.
     */
    private static void appendStringMap(StringBuilder json, String name,
            Map<String, String> values, boolean comma, int indent) {
        spaces(json, indent).append('"').append(jsonEscape(name)).append("\": {");
        int index = 0;
        for (Map.Entry<String, String> entry : values.entrySet()) {
            if (index++ > 0) {
                json.append(',');
            }
            json.append('\n');
            spaces(json, indent + 2).append('"').append(jsonEscape(entry.getKey()))
                    .append("\": \"").append(jsonEscape(entry.getValue())).append('"');
        }
        if (!values.isEmpty()) {
            json.append('\n');
            spaces(json, indent);
        }
        json.append('}').append(comma ? ",\n" : "\n");
    }

    /**
     * The shorter overloads default to indent 2, the depth of top-level fields.
     */
    private static void field(StringBuilder json, String name, String value, boolean comma) {
        field(json, name, value, comma, 2);
    }

    /**
     * String values go through jsonEscape, so a null value is written as an empty string.
     */
    private static void field(StringBuilder json, String name, String value, boolean comma, int indent) {
        spaces(json, indent).append('"').append(jsonEscape(name)).append("\": \"")
                .append(jsonEscape(value)).append('"').append(comma ? ",\n" : "\n");
    }

    private static void field(StringBuilder json, String name, boolean value, boolean comma) {
        field(json, name, value, comma, 2);
    }

    /**
     * Booleans and longs are written unquoted.
     */
    private static void field(StringBuilder json, String name, boolean value, boolean comma, int indent) {
        spaces(json, indent).append('"').append(jsonEscape(name)).append("\": ")
                .append(value).append(comma ? ",\n" : "\n");
    }

    private static void field(StringBuilder json, String name, long value, boolean comma) {
        field(json, name, value, comma, 2);
    }

    private static void field(StringBuilder json, String name, long value, boolean comma, int indent) {
        spaces(json, indent).append('"').append(jsonEscape(name)).append("\": ")
                .append(value).append(comma ? ",\n" : "\n");
    }

    /**
     * Locale.ROOT keeps a dot as the decimal mark whatever the server's locale, and every value
     * gets six decimals, so 12.5 is written as 12.500000.
     */
    private static void field(StringBuilder json, String name, double value,
            boolean comma, int indent) {
        spaces(json, indent).append('"').append(jsonEscape(name)).append("\": ")
                .append(String.format(Locale.ROOT, "%.6f", value)).append(comma ? ",\n" : "\n");
    }

    private static StringBuilder spaces(StringBuilder value, int count) {
        for (int index = 0; index < count; index++) {
            value.append(' ');
        }
        return value;
    }

    /**
     * Escapes quotes, backslashes and control characters; characters from 0x20 up, including
     * non-ASCII, are copied as they are and end up as UTF-8 in the file.
     */
    private static String jsonEscape(String value) {
        if (value == null) {
            return "";
        }
        StringBuilder escaped = new StringBuilder(value.length() + 16);
        for (int index = 0; index < value.length(); index++) {
            char current = value.charAt(index);
            switch (current) {
                case '"':
                    escaped.append("\\\"");
                    break;
                case '\\':
                    escaped.append("\\\\");
                    break;
                case '\b':
                    escaped.append("\\b");
                    break;
                case '\f':
                    escaped.append("\\f");
                    break;
                case '\n':
                    escaped.append("\\n");
                    break;
                case '\r':
                    escaped.append("\\r");
                    break;
                case '\t':
                    escaped.append("\\t");
                    break;
                default:
                    if (current < 0x20) {
                        escaped.append(String.format(Locale.ROOT, "\\u%04x", (int) current));
                    } else {
                        escaped.append(current);
                    }
                    break;
            }
        }
        return escaped.toString();
    }

    /**
     * A new formatter for each call keeps threads from sharing a SimpleDateFormat, which holds
     * mutable state; output is UTC with milliseconds and a literal T and Z.
     */
    private static String timestamp(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss.SSS'Z'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    /**
     * Null becomes "unknown"; carriage returns, newlines and tabs become spaces, and the result is
     * trimmed and cut to 160 characters, so " Java\tVM\n" becomes "Java VM".
     */
    private static String safeSystemValue(String value) {
        if (value == null) {
            return "unknown";
        }
        String clean = value.replaceAll("[\\r\\n\\t]", " ").trim();
        return clean.length() > 160 ? clean.substring(0, 160) : clean;
    }

    /**
     * For example, 1.3 becomes 1.0 and -0.5 becomes -1.0, while 0.42 passes through.
     */
    private static double boundedLoad(double value) {
        return Double.isNaN(value) || Double.isInfinite(value)
                || value < 0.0D ? -1.0D : Math.min(1.0D, value);
    }

    /**
     * NaN and infinities become -1.0, negative values pass through unchanged, and a null bean or
     * any exception gives -1.0.
     */
    private static double safeSystemLoadAverage(OperatingSystemMXBean bean) {
        try {
            if (bean == null) {
                return -1.0D;
            }
            double value = bean.getSystemLoadAverage();
            return Double.isNaN(value) || Double.isInfinite(value) ? -1.0D : value;
        } catch (Throwable ignored) {
            return -1.0D;
        }
    }

    /**
     * Any failure yields an empty list, which the allowlist filter turns into an empty map.
     */
    private static List<String> captureJvmInputArguments() {
        try {
            return ManagementFactory.getRuntimeMXBean().getInputArguments();
        } catch (Throwable ignored) {
            return Collections.emptyList();
        }
    }

    /**
     * Asks for each allowlisted name separately, so one unknown option does not drop the others;
     * without the HotSpot bean the map stays empty.
     */
    private static Map<String, String> captureAllowlistedVmOptions() {
        Map<String, String> values = new LinkedHashMap<>();
        try {
            HotSpotDiagnosticMXBean bean = ManagementFactory
                    .getPlatformMXBean(HotSpotDiagnosticMXBean.class);
            if (bean == null) {
                return values;
            }
            for (String name : ALLOWLISTED_VM_OPTION_NAMES) {
                try {
                    String value = bean.getVMOption(name).getValue();
                    if (isSafeVmOptionValue(value)) {
                        values.put(name, value);
                    }
                } catch (Throwable ignored) {
                    // Unknown or hidden platform options are intentionally omitted.
                }
            }
        } catch (Throwable failure) {
            IceeramenMod.LOGGER.debug(
                    "Unable to capture allowlisted JVM options for diagnostics.", failure);
        }
        return values;
    }

    /**
     * Keeps only -Xms, -Xmx, four boolean -XX flags and eight numeric -XX options with digit-only
     * values, and drops everything else. A later argument with the same key replaces an earlier
     * one.
     */
    static Map<String, String> allowlistedJvmInputArguments(List<String> arguments) {
        Map<String, String> values = new LinkedHashMap<>();
        if (arguments == null) {
            return values;
        }
        for (String argument : arguments) {
            // Arguments over 80 characters are skipped before any prefix check.
            if (argument == null || argument.length() > 80) {
                continue;
            }
            // -Xmx8G is kept as Xmx=8G, while -Xmx8GB is dropped because B is not an accepted
            // suffix and 8GB is not all digits.
            if (argument.startsWith("-Xms")) {
                String value = argument.substring(4);
                if (isMemorySize(value)) {
                    values.put("Xms", value);
                }
            } else if (argument.startsWith("-Xmx")) {
                String value = argument.substring(4);
                if (isMemorySize(value)) {
                    values.put("Xmx", value);
                }
            } else if (putSafeBooleanArgument(values, argument)) {
                // recorded in putSafeBooleanArgument
            } else if (argument.startsWith("-XX:")) {
                int separator = argument.indexOf('=');
                // The separator must follow a non-empty name and be followed by a value:
                // -XX:MaxGCPauseMillis=50 is kept, while -XX:=50 and -XX:MaxGCPauseMillis= are
                // not.
                if (separator > "-XX:".length() && separator + 1 < argument.length()) {
                    String name = argument.substring("-XX:".length(), separator);
                    String value = argument.substring(separator + 1);
                    if (isAllowlistedNumericOption(name) && isUnsignedInteger(value)) {
                        values.put(name, value);
                    }
                }
            }
        }
        return values;
    }

    /**
     * Boolean flags must match exactly; the stored value is true for a + prefix and false for -,
     * and the return value tells the caller whether the argument was consumed.
     */
    private static boolean putSafeBooleanArgument(Map<String, String> values, String argument) {
        String name;
        if ("-XX:+UseG1GC".equals(argument) || "-XX:-UseG1GC".equals(argument)) {
            name = "UseG1GC";
        } else if ("-XX:+AlwaysPreTouch".equals(argument)
                || "-XX:-AlwaysPreTouch".equals(argument)) {
            name = "AlwaysPreTouch";
        } else if ("-XX:+DisableExplicitGC".equals(argument)
                || "-XX:-DisableExplicitGC".equals(argument)) {
            name = "DisableExplicitGC";
        } else if ("-XX:+UnlockExperimentalVMOptions".equals(argument)
                || "-XX:-UnlockExperimentalVMOptions".equals(argument)) {
            name = "UnlockExperimentalVMOptions";
        } else {
            return false;
        }
        values.put(name, argument.indexOf("-XX:+") == 0 ? "true" : "false");
        return true;
    }

    private static boolean isAllowlistedNumericOption(String name) {
        return "MaxGCPauseMillis".equals(name)
                || "ParallelGCThreads".equals(name)
                || "ConcGCThreads".equals(name)
                || "InitiatingHeapOccupancyPercent".equals(name)
                || "G1NewSizePercent".equals(name)
                || "G1MaxNewSizePercent".equals(name)
                || "G1MixedGCLiveThresholdPercent".equals(name)
                || "TargetSurvivorRatio".equals(name);
    }

    /**
     * Accepts the literal true or false or a digit-only string; anything else, including null, is
     * left out of the report.
     */
    private static boolean isSafeVmOptionValue(String value) {
        return "true".equals(value) || "false".equals(value) || isUnsignedInteger(value);
    }

    /**
     * One trailing k, m, g or t in either case is allowed; the digitEnd > 0 check rejects a bare
     * suffix such as G.
     */
    private static boolean isMemorySize(String value) {
        if (value == null || value.isEmpty()) {
            return false;
        }
        int digitEnd = value.length();
        char last = value.charAt(value.length() - 1);
        if (last == 'k' || last == 'K' || last == 'm' || last == 'M'
                || last == 'g' || last == 'G' || last == 't' || last == 'T') {
            digitEnd--;
        }
        return digitEnd > 0 && isUnsignedInteger(value.substring(0, digitEnd));
    }

    /**
     * Checks characters and length only: 1 to 20 ASCII digits with no sign. It never parses, so
     * twenty nines pass even though that exceeds a long.
     */
    private static boolean isUnsignedInteger(String value) {
        if (value == null || value.isEmpty() || value.length() > 20) {
            return false;
        }
        for (int index = 0; index < value.length(); index++) {
            if (value.charAt(index) < '0' || value.charAt(index) > '9') {
                return false;
            }
        }
        return true;
    }

    /**
     * TreeMap sorts mods by cleaned id; entries without an id or version are skipped, and a
     * failure returns whatever was gathered so far.
     */
    private static Map<String, String> loadedMods() {
        Map<String, String> mods = new TreeMap<>();
        try {
            ModList modList = ModList.get();
            if (modList != null) {
                for (IModInfo info : modList.getMods()) {
                    if (info != null && info.getModId() != null && info.getVersion() != null) {
                        mods.put(safeSystemValue(info.getModId()),
                                safeSystemValue(info.getVersion().toString()));
                    }
                }
            }
        } catch (Throwable failure) {
            IceeramenMod.LOGGER.debug("Unable to capture the loaded mod list for diagnostics.", failure);
        }
        return mods;
    }

    /**
     * Builds the whole mod map only to look up this one id, and returns "unknown" when it is
     * absent.
     */
    private static String iceeramenVersion() {
        String version = loadedMods().get("iceeramen");
        return version == null ? "unknown" : version;
    }

    /**
     * Any failure, including a class missing at runtime, reports "unknown" instead of breaking the
     * report.
     */
    private static String minecraftVersion() {
        try {
            return safeSystemValue(SharedConstants.func_215069_a().getName());
        } catch (Throwable failure) {
            return "unknown";
        }
    }

    /**
     * Like minecraftVersion, any throwable while reading the version gives "unknown".
     */
    private static String forgeVersion() {
        try {
            return safeSystemValue(ForgeVersion.getVersion());
        } catch (Throwable failure) {
            return "unknown";
        }
    }

    /**
     * Streams the file in 8 KiB chunks, so memory use stays the same for any file size; I/O errors
     * propagate, and the callers turn them into the fingerprint_failed status.
     */
    static String sha256(Path source) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[8192];
        try (InputStream input = Files.newInputStream(source)) {
            int read;
            // read returns -1 only at end of stream; a zero-length read is skipped and the loop
            // goes on.
            while ((read = input.read(buffer)) >= 0) {
                if (read > 0) {
                    digest.update(buffer, 0, read);
                }
            }
        }
        byte[] value = digest.digest();
        StringBuilder hex = new StringBuilder(value.length * 2);
        for (byte current : value) {
            // Masking with 0xff stops sign extension, so byte -1 prints as ff; the 32-byte digest
            // gives 64 hex characters.
            hex.append(String.format(Locale.ROOT, "%02x", current & 0xff));
        }
        return hex.toString();
    }

    /**
     * Guards only against upward overflow: Long.MAX_VALUE - 5 plus 10 gives Long.MAX_VALUE, while
     * a negative right is added unchanged.
     */
    private static long saturatedAdd(long left, long right) {
        if (right > 0L && left > Long.MAX_VALUE - right) {
            return Long.MAX_VALUE;
        }
        return left + right;
    }

    /**
     * Bounds are inclusive: start(5, ...) throws with the message duration seconds must be between
     * 10 and 3600.
     */
    private static int requireRange(String name, int value, int minimum, int maximum) {
        if (value < minimum || value > maximum) {
            throw new IllegalArgumentException(
                    name + " must be between " + minimum + " and " + maximum + '.');
        }
        return value;
    }

    /**
     * Long form used for the slow threshold, so a value such as 10_000 is checked without
     * narrowing to int.
     */
    private static long requireRange(String name, long value, long minimum, long maximum) {
        if (value < minimum || value > maximum) {
            throw new IllegalArgumentException(
                    name + " must be between " + minimum + " and " + maximum + '.');
        }
        return value;
    }
}
