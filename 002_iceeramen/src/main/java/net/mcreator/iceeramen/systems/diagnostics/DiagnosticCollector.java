/*
 * Measures how long named operations take on each thread and keeps bounded aggregates of the
 * results. Callers open a Span with begin or beginCritical and close it. Each thread's open
 * boundaries sit on a stack in TraceState: a measuring span records into a per-name Metric when it
 * closes, and a slow one is also added to several bounded slow lists. Only every sampleEvery-th
 * root boundary is measured, except critical ones; unmeasured boundaries share one span object and
 * leave a null frame on the stack. A separate heartbeat call times the gap since the previous
 * heartbeat and records long gaps, using the calling thread's root history to say what ran just
 * before. The collection state is guarded by the collector's own monitor, each Metric locks itself
 * and the overhead counters are atomics; snapshot copies everything out, and stopAccepting
 * followed by awaitQuiescent lets a caller wait for open measuring spans to finish.
 */
package net.mcreator.iceeramen.systems.diagnostics;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The collector instance is shared across threads: its slow and gap collections, the metric map,
 * openSpans and the heartbeat baseline are only touched while holding this object's monitor.
 */
final class DiagnosticCollector {
	/**
	 * Injectable time source: nanoTime supplies every duration and gap measured here, and
	 * currentTimeMillis only stamps slow and gap records.
	 */
	interface NanoClock {
		long nanoTime();
		long currentTimeMillis();
	}

	/**
	 * 50,000,000 ns is 50 ms; the constructor rejects any heartbeat gap threshold below this
	 * value.
	 */
	static final long EXPECTED_TICK_NANOS = 50_000_000L;
	/**
	 * Upper bounds in characters that sanitize applies to operation names, thread names and
	 * context labels.
	 */
	private static final int MAX_OPERATION_NAME_LENGTH = 160;
	private static final int MAX_THREAD_NAME_LENGTH = 80;
	private static final int MAX_CONTEXT_LENGTH = 120;
	/**
	 * Shared metric key that collects every new operation name once maxOperations distinct names
	 * exist.
	 */
	private static final String OVERFLOW_OPERATION = "diagnostics.operation_overflow";
	/**
	 * Root operation name that gets special treatment: its completion is remembered for heartbeat
	 * gap reports, and its slow records are capped separately within the recent slow list.
	 */
	private static final String SERVER_TICK_OPERATION = "server.tick.total";

	/**
	 * Supplies runtime figures; any field left at -1 means that figure is unavailable, and every
	 * consumer here checks for negative values before using one.
	 */
	interface RuntimeStatsSource {
		void capture(RuntimeStats target);

		/**
		 * Default reports every per-operation figure as unavailable, so a source that only
		 * implements capture yields no CPU, allocation or GC attribution for spans.
		 */
		default void captureOperation(OperationStats target) {
			target.unavailable();
		}
	}

	/**
	 * Mutable holder for one reading of thread CPU, thread allocation, process CPU and GC
	 * counters. Each thread reuses one instance from its TraceState, so a reading must be copied
	 * out before the next capture on that thread.
	 */
	static final class OperationStats {
		private long threadCpuNanos = -1L;
		private long threadAllocatedBytes = -1L;
		private long processCpuNanos = -1L;
		private long gcCollectionCount = -1L;
		private long gcCollectionMillis = -1L;

		/**
		 * Overwrites all five readings at once; callers pass -1 for any reading they cannot
		 * provide.
		 */
		void set(long threadCpuNanos, long threadAllocatedBytes, long processCpuNanos,
				long gcCollectionCount, long gcCollectionMillis) {
			this.threadCpuNanos = threadCpuNanos;
			this.threadAllocatedBytes = threadAllocatedBytes;
			this.processCpuNanos = processCpuNanos;
			this.gcCollectionCount = gcCollectionCount;
			this.gcCollectionMillis = gcCollectionMillis;
		}

		void unavailable() {
			set(-1L, -1L, -1L, -1L, -1L);
		}
	}

	/**
	 * Heap and GC readings are written by set, while the three execution readings are written
	 * separately by setOperation, so a full heartbeat reading needs both calls.
	 */
	static final class RuntimeStats {
		private long heapUsedBytes = -1L;
		private long heapCommittedBytes = -1L;
		private long heapMaximumBytes = -1L;
		private long gcCollectionCount = -1L;
		private long gcCollectionMillis = -1L;
		private long threadCpuNanos = -1L;
		private long threadAllocatedBytes = -1L;
		private long processCpuNanos = -1L;

		void set(long heapUsedBytes, long heapCommittedBytes, long heapMaximumBytes,
				long gcCollectionCount, long gcCollectionMillis) {
			this.heapUsedBytes = heapUsedBytes;
			this.heapCommittedBytes = heapCommittedBytes;
			this.heapMaximumBytes = heapMaximumBytes;
			this.gcCollectionCount = gcCollectionCount;
			this.gcCollectionMillis = gcCollectionMillis;
		}

		/**
		 * Marks all eight readings unavailable, which makes heapAvailable and gcAvailable return
		 * false and every delta computed from it -1.
		 */
		void unavailable() {
			set(-1L, -1L, -1L, -1L, -1L);
			setOperationUnavailable();
		}

		/**
		 * Takes only the thread and process readings; the GC readings of OperationStats are
		 * ignored here, so this object's GC figures still come from capture.
		 */
		void setOperation(OperationStats source) {
			this.threadCpuNanos = source.threadCpuNanos;
			this.threadAllocatedBytes = source.threadAllocatedBytes;
			this.processCpuNanos = source.processCpuNanos;
		}

		void setOperationUnavailable() {
			this.threadCpuNanos = -1L;
			this.threadAllocatedBytes = -1L;
			this.processCpuNanos = -1L;
		}

		/**
		 * Copies all eight readings so the next heartbeat can compare against this one.
		 */
		void copyFrom(RuntimeStats source) {
			set(source.heapUsedBytes, source.heapCommittedBytes, source.heapMaximumBytes,
					source.gcCollectionCount, source.gcCollectionMillis);
			this.threadCpuNanos = source.threadCpuNanos;
			this.threadAllocatedBytes = source.threadAllocatedBytes;
			this.processCpuNanos = source.processCpuNanos;
		}

		/**
		 * Heap figures are reported only when all three are non-negative.
		 */
		boolean heapAvailable() {
			return heapUsedBytes >= 0L && heapCommittedBytes >= 0L && heapMaximumBytes >= 0L;
		}

		boolean gcAvailable() {
			return gcCollectionCount >= 0L && gcCollectionMillis >= 0L;
		}
	}

	/**
	 * Default source for the shorter constructor: every capture marks all readings unavailable, so
	 * heartbeat gaps carry -1 deltas and are classified as unavailable.
	 */
	private static final RuntimeStatsSource NO_RUNTIME_STATS = new RuntimeStatsSource() {
		@Override
		public void capture(RuntimeStats target) {
			target.unavailable();
		}
	};

	/**
	 * Clock backed directly by the JVM's System timers.
	 */
	static final class SystemNanoClock implements NanoClock {
		@Override
		public long nanoTime() {
			return System.nanoTime();
		}

		@Override
		public long currentTimeMillis() {
			return System.currentTimeMillis();
		}
	}

	/**
	 * A span takes one of three forms: the NOOP instance has no owner and ignores everything, the
	 * per-collector shared instance stands for every unsampled boundary, and a measuring instance
	 * records one timed call.
	 */
	static final class Span extends IceeServerDiagnostics.Scope {
		/**
		 * Returned when the collector has stopped accepting work; since it has no owner, close and
		 * every setter do nothing.
		 */
		private static final Span NOOP = new Span();

		private final DiagnosticCollector owner;
		private final Metric metric;
		private final String operation;
		private final String parentOperation;
		private final long startedNanos;
		/**
		 * Readings taken when the span starts, all -1 until startExecutionAttribution copies them
		 * in; finish subtracts them from readings taken at close.
		 */
		private long startedThreadCpuNanos;
		private long startedThreadAllocatedBytes;
		private long startedProcessCpuNanos;
		private long startedGcCollectionCount;
		private long startedGcCollectionMillis;
		private final String threadName;
		/**
		 * Not final, since the context setter may replace the label given at begin.
		 */
		private String context;
		private final boolean measuring;
		private final boolean critical;
		private final boolean sharedUnsampled;
		/**
		 * Sum of the durations of measuring spans opened directly on top of this one; finish
		 * subtracts it to get self time.
		 */
		private long childNanos;
		private long workload;
		/**
		 * Stays -1 unless a non-negative size is set, and Metric.record skips file size statistics
		 * for -1.
		 */
		private long fileSizeBytes = -1L;
		/**
		 * Guards against recording the same measuring span twice when close is called again.
		 */
		private boolean closed;

		/**
		 * Builds the NOOP span: owner is null, so isTracking is false and close returns at once.
		 */
		private Span() {
			this.owner = null;
			this.metric = null;
			this.operation = "";
			this.parentOperation = "";
			this.startedNanos = 0L;
			this.startedThreadCpuNanos = -1L;
			this.startedThreadAllocatedBytes = -1L;
			this.startedProcessCpuNanos = -1L;
			this.startedGcCollectionCount = -1L;
			this.startedGcCollectionMillis = -1L;
			this.threadName = "";
			this.context = "";
			this.measuring = false;
			this.critical = false;
			this.sharedUnsampled = false;
		}

		/**
		 * Builds the shared unsampled span. It has an owner but is never measuring, and its
		 * setters ignore values because one object stands for many concurrent calls.
		 */
		private Span(DiagnosticCollector owner) {
			this.owner = owner;
			this.metric = null;
			this.operation = "";
			this.parentOperation = "";
			this.startedNanos = 0L;
			this.startedThreadCpuNanos = -1L;
			this.startedThreadAllocatedBytes = -1L;
			this.startedProcessCpuNanos = -1L;
			this.startedGcCollectionCount = -1L;
			this.startedGcCollectionMillis = -1L;
			this.threadName = "";
			this.context = "";
			this.measuring = false;
			this.critical = false;
			this.sharedUnsampled = true;
		}

		/**
		 * Builds a measuring span; a negative workload is clamped to 0 here as well as in the
		 * setter.
		 */
		private Span(DiagnosticCollector owner, Metric metric, String operation, String parentOperation,
				long startedNanos, String threadName, String context, long workload, boolean measuring,
				boolean critical) {
			this.owner = owner;
			this.metric = metric;
			this.operation = operation;
			this.parentOperation = parentOperation;
			this.startedNanos = startedNanos;
			this.startedThreadCpuNanos = -1L;
			this.startedThreadAllocatedBytes = -1L;
			this.startedProcessCpuNanos = -1L;
			this.startedGcCollectionCount = -1L;
			this.startedGcCollectionMillis = -1L;
			this.threadName = threadName;
			this.context = context;
			this.workload = Math.max(0L, workload);
			this.measuring = measuring;
			this.critical = critical;
			this.sharedUnsampled = false;
		}

		/**
		 * Copies the start readings out of the thread's scratch holder, which the next capture on
		 * this thread will overwrite.
		 */
		private void startExecutionAttribution(OperationStats startedStats) {
			this.startedThreadCpuNanos = startedStats.threadCpuNanos;
			this.startedThreadAllocatedBytes = startedStats.threadAllocatedBytes;
			this.startedProcessCpuNanos = startedStats.processCpuNanos;
			this.startedGcCollectionCount = startedStats.gcCollectionCount;
			this.startedGcCollectionMillis = startedStats.gcCollectionMillis;
		}

		static Span noop() {
			return NOOP;
		}

		@Override
		public boolean isMeasuring() {
			return measuring;
		}

		@Override
		boolean isTracking() {
			return owner != null;
		}

		boolean isSharedUnsampled() {
			return sharedUnsampled;
		}

		@Override
		public Span workload(long value) {
			// Ignored on the NOOP and shared spans; negative values are stored as 0.
			if (owner != null && !sharedUnsampled) this.workload = Math.max(0L, value);
			return this;
		}

		@Override
		public Span fileSizeBytes(long value) {
			// Any negative size becomes -1, the marker that this span has no file size sample.
			if (owner != null && !sharedUnsampled) this.fileSizeBytes = value < 0L ? -1L : value;
			return this;
		}

		@Override
		public Span context(String requestedContext) {
			// A null or blank label becomes "none"; control characters become '_' and the label is
			// cut to 120 characters.
			if (owner != null && !sharedUnsampled) {
				this.context = sanitize(requestedContext, MAX_CONTEXT_LENGTH, "none");
			}
			return this;
		}

		@Override
		public void close() {
			if (owner == null) return;
			// The shared span has no closed flag because the same object is closed once per
			// unsampled boundary; each close pops one unsampled frame from the calling thread's
			// stack.
			if (sharedUnsampled) {
				try {
					owner.finishUnsampled();
				} catch (Throwable ignored) {
				}
				return;
			}
			if (closed) return;
			// Set before finish runs, so a repeated close does nothing even if the first finish
			// threw.
			closed = true;
			try {
				owner.finish(this);
			} catch (Throwable ignored) {
			}
		}
	}

	/**
	 * Read-only view of one Metric; p95 and p99 values come only from the recent sample window,
	 * while totals and maxima cover every recorded call since the last clear.
	 */
	static final class MetricSnapshot {
		final String operation;
		final long invocations;
		final long sampledInvocations;
		final long totalNanos;
		final long selfNanos;
		final long maxNanos;
		final long slowCalls;
		final long workloadTotal;
		final long workloadMax;
		final long fileSizeSamples;
		final long fileSizeTotalBytes;
		final long fileSizeMaxBytes;
		final long p95Nanos;
		final long p99Nanos;
		final long threadCpuSamples;
		final long threadCpuTotalNanos;
		final long threadCpuMaximumNanos;
		final long threadCpuP95Nanos;
		final long threadCpuP99Nanos;
		final long allocationSamples;
		final long allocatedTotalBytes;
		final long allocatedMaximumBytes;
		final long allocatedP95Bytes;
		final long allocatedP99Bytes;
		final long processCpuSamples;
		final long processCpuTotalNanos;
		final long processCpuMaximumNanos;
		final long gcAttributionSamples;
		final long gcOverlapSamples;
		final long gcCollectionCountDeltaTotal;
		final long gcCollectionMillisDeltaTotal;
		final Map<String, Long> parentCounts;
		final Map<String, Long> threadCounts;
		final Map<String, Long> contextCounts;

		MetricSnapshot(String operation, MetricData metric) {
			this.operation = operation;
			invocations = metric.invocations;
			sampledInvocations = metric.sampledInvocations;
			totalNanos = metric.totalNanos;
			selfNanos = metric.selfNanos;
			maxNanos = metric.maxNanos;
			slowCalls = metric.slowCalls;
			workloadTotal = metric.workloadTotal;
			workloadMax = metric.workloadMax;
			fileSizeSamples = metric.fileSizeSamples;
			fileSizeTotalBytes = metric.fileSizeTotalBytes;
			fileSizeMaxBytes = metric.fileSizeMaxBytes;
			// percentile sorts the array it is given; these arrays are the copies made by
			// Metric.copy, so the Metric's own ring buffers keep their write order.
			p95Nanos = percentile(metric.samples, 0.95);
			p99Nanos = percentile(metric.samples, 0.99);
			threadCpuSamples = metric.threadCpuSamples;
			threadCpuTotalNanos = metric.threadCpuTotalNanos;
			threadCpuMaximumNanos = metric.threadCpuMaximumNanos;
			threadCpuP95Nanos = percentile(metric.threadCpuSamplesRecent, 0.95);
			threadCpuP99Nanos = percentile(metric.threadCpuSamplesRecent, 0.99);
			allocationSamples = metric.allocationSamples;
			allocatedTotalBytes = metric.allocatedTotalBytes;
			allocatedMaximumBytes = metric.allocatedMaximumBytes;
			allocatedP95Bytes = percentile(metric.allocationSamplesRecent, 0.95);
			allocatedP99Bytes = percentile(metric.allocationSamplesRecent, 0.99);
			processCpuSamples = metric.processCpuSamples;
			processCpuTotalNanos = metric.processCpuTotalNanos;
			processCpuMaximumNanos = metric.processCpuMaximumNanos;
			gcAttributionSamples = metric.gcAttributionSamples;
			gcOverlapSamples = metric.gcOverlapSamples;
			gcCollectionCountDeltaTotal = metric.gcCollectionCountDeltaTotal;
			gcCollectionMillisDeltaTotal = metric.gcCollectionMillisDeltaTotal;
			// The count maps are copied again and wrapped so a holder of the snapshot cannot
			// change them.
			parentCounts = Collections.unmodifiableMap(new LinkedHashMap<String, Long>(metric.parentCounts));
			threadCounts = Collections.unmodifiableMap(new LinkedHashMap<String, Long>(metric.threadCounts));
			contextCounts = Collections.unmodifiableMap(new LinkedHashMap<String, Long>(metric.contextCounts));
		}
	}

	/**
	 * Immutable record of one slow call or one heartbeat gap; its stall class is derived once from
	 * the durations and deltas passed in.
	 */
	static final class SlowSnapshot {
		final long timestampMillis;
		final String operation;
		final String parentOperation;
		final String threadName;
		final String context;
		final long durationNanos;
		final long selfNanos;
		final long workload;
		final long fileSizeBytes;
		final long threadCpuNanos;
		final long threadAllocatedBytes;
		final long processCpuNanos;
		final long gcCollectionCountDelta;
		final long gcCollectionMillisDelta;
		final String stallClassification;
		final boolean critical;

		SlowSnapshot(long timestampMillis, String operation, String parentOperation,
				String threadName, String context, long durationNanos, long selfNanos, long workload,
				long fileSizeBytes, long threadCpuNanos, long threadAllocatedBytes,
				long processCpuNanos, long gcCollectionCountDelta,
				long gcCollectionMillisDelta, boolean critical) {
			this.timestampMillis = timestampMillis;
			this.operation = operation;
			this.parentOperation = parentOperation;
			this.threadName = threadName;
			this.context = context;
			this.durationNanos = durationNanos;
			this.selfNanos = selfNanos;
			this.workload = workload;
			this.fileSizeBytes = fileSizeBytes;
			this.threadCpuNanos = threadCpuNanos;
			this.threadAllocatedBytes = threadAllocatedBytes;
			this.processCpuNanos = processCpuNanos;
			this.gcCollectionCountDelta = gcCollectionCountDelta;
			this.gcCollectionMillisDelta = gcCollectionMillisDelta;
			this.stallClassification = classifyStall(durationNanos, threadCpuNanos, processCpuNanos,
					gcCollectionCountDelta, gcCollectionMillisDelta);
			this.critical = critical;
		}
	}

	/**
	 * Immutable record of one long gap between heartbeats, built from the readings at the previous
	 * heartbeat (before) and at the current one (after).
	 */
	static final class HeartbeatGapSnapshot {
		final long timestampMillis;
		final long elapsedNanos;
		final String activeOperation;
		final String precedingRootOperation;
		final long precedingRootDurationNanos;
		final String precedingSlowChildOperation;
		final long precedingSlowChildDurationNanos;
		final String precedingServerTickOperation;
		final long precedingServerTickDurationNanos;
		final String precedingServerTickSlowChildOperation;
		final long precedingServerTickSlowChildDurationNanos;
		final String threadName;
		final long heapUsedBeforeBytes;
		final long heapUsedAfterBytes;
		final long heapCommittedBytes;
		final long heapMaximumBytes;
		final long gcCollectionCountDelta;
		final long gcCollectionMillisDelta;
		final long serverThreadCpuNanosDelta;
		final long serverThreadAllocatedBytesDelta;
		final long processCpuNanosDelta;
		final String stallClassification;

		HeartbeatGapSnapshot(long timestampMillis, long elapsedNanos, String activeOperation,
				String precedingRootOperation, long precedingRootDurationNanos,
				String precedingSlowChildOperation, long precedingSlowChildDurationNanos,
				String precedingServerTickOperation, long precedingServerTickDurationNanos,
				String precedingServerTickSlowChildOperation,
				long precedingServerTickSlowChildDurationNanos, String threadName,
				RuntimeStats before, RuntimeStats after) {
			this.timestampMillis = timestampMillis;
			this.elapsedNanos = elapsedNanos;
			this.activeOperation = activeOperation;
			this.precedingRootOperation = precedingRootOperation;
			this.precedingRootDurationNanos = precedingRootDurationNanos;
			this.precedingSlowChildOperation = precedingSlowChildOperation;
			this.precedingSlowChildDurationNanos = precedingSlowChildDurationNanos;
			this.precedingServerTickOperation = precedingServerTickOperation;
			this.precedingServerTickDurationNanos = precedingServerTickDurationNanos;
			this.precedingServerTickSlowChildOperation = precedingServerTickSlowChildOperation;
			this.precedingServerTickSlowChildDurationNanos =
					precedingServerTickSlowChildDurationNanos;
			this.threadName = threadName;
			// Heap figures need both readings; the gap keeps the earlier used size alongside the
			// later used, committed and maximum sizes.
			if (before.heapAvailable() && after.heapAvailable()) {
				heapUsedBeforeBytes = before.heapUsedBytes;
				heapUsedAfterBytes = after.heapUsedBytes;
				heapCommittedBytes = after.heapCommittedBytes;
				heapMaximumBytes = after.heapMaximumBytes;
			} else {
				heapUsedBeforeBytes = -1L;
				heapUsedAfterBytes = -1L;
				heapCommittedBytes = -1L;
				heapMaximumBytes = -1L;
			}
			// GC deltas need both readings; a counter that went backwards yields 0 rather than a
			// negative value.
			if (before.gcAvailable() && after.gcAvailable()) {
				gcCollectionCountDelta = nonNegativeDelta(before.gcCollectionCount,
						after.gcCollectionCount);
				gcCollectionMillisDelta = nonNegativeDelta(before.gcCollectionMillis,
						after.gcCollectionMillis);
			} else {
				gcCollectionCountDelta = -1L;
				gcCollectionMillisDelta = -1L;
			}
			// nonNegativeDelta yields -1 when either reading is unavailable, so an unavailable
			// thread CPU delta later classifies the gap as unavailable unless GC overlapped.
			serverThreadCpuNanosDelta = nonNegativeDelta(before.threadCpuNanos,
					after.threadCpuNanos);
			serverThreadAllocatedBytesDelta = nonNegativeDelta(before.threadAllocatedBytes,
					after.threadAllocatedBytes);
			processCpuNanosDelta = nonNegativeDelta(before.processCpuNanos,
					after.processCpuNanos);
			stallClassification = classifyStall(elapsedNanos, serverThreadCpuNanosDelta,
					processCpuNanosDelta, gcCollectionCountDelta, gcCollectionMillisDelta);
		}
	}

	/**
	 * Counters describing the collector's own work: boundaries seen, sampling decisions, objects
	 * created, lookups and stat captures.
	 */
	static final class DiagnosticOverheadSnapshot {
		final long rootBoundaries;
		final long sampledRoots;
		final long suppressedRoots;
		final long nestedBoundaries;
		final long sampledNested;
		final long suppressedNested;
		final long criticalBoundaries;
		final long trackingSpanAllocations;
		final long trackingScopeAllocations;
		final long metricAllocations;
		final long slowRecordAllocations;
		final long heartbeatGapRecordAllocations;
		final long traceStateAllocations;
		final long sharedUnsampledReturns;
		final long metricLookups;
		final long heartbeatSamples;
		final long executionStatsCaptures;
		final long executionStatsUnavailable;

		DiagnosticOverheadSnapshot(long rootBoundaries, long sampledRoots, long suppressedRoots,
				long nestedBoundaries, long sampledNested, long suppressedNested,
				long criticalBoundaries, long trackingSpanAllocations,
				long trackingScopeAllocations,
				long metricAllocations, long slowRecordAllocations,
				long heartbeatGapRecordAllocations, long traceStateAllocations,
				long sharedUnsampledReturns, long metricLookups, long heartbeatSamples,
				long executionStatsCaptures, long executionStatsUnavailable) {
			this.rootBoundaries = rootBoundaries;
			this.sampledRoots = sampledRoots;
			this.suppressedRoots = suppressedRoots;
			this.nestedBoundaries = nestedBoundaries;
			this.sampledNested = sampledNested;
			this.suppressedNested = suppressedNested;
			this.criticalBoundaries = criticalBoundaries;
			this.trackingSpanAllocations = trackingSpanAllocations;
			this.trackingScopeAllocations = trackingScopeAllocations;
			this.metricAllocations = metricAllocations;
			this.slowRecordAllocations = slowRecordAllocations;
			this.heartbeatGapRecordAllocations = heartbeatGapRecordAllocations;
			this.traceStateAllocations = traceStateAllocations;
			this.sharedUnsampledReturns = sharedUnsampledReturns;
			this.metricLookups = metricLookups;
			this.heartbeatSamples = heartbeatSamples;
			this.executionStatsCaptures = executionStatsCaptures;
			this.executionStatsUnavailable = executionStatsUnavailable;
		}
	}

	/**
	 * Everything snapshot returns; each list is wrapped unmodifiable over a list snapshot built
	 * for this call.
	 */
	static final class Snapshot {
		final List<MetricSnapshot> metrics;
		final List<SlowSnapshot> slowOperations;
		final List<SlowSnapshot> longestSlowOperations;
		final List<SlowSnapshot> criticalSlowOperations;
		final List<HeartbeatGapSnapshot> recentHeartbeatGaps;
		final List<HeartbeatGapSnapshot> longestHeartbeatGaps;
		final long heartbeatGaps;
		final long maximumHeartbeatGapNanos;
		final DiagnosticOverheadSnapshot diagnosticOverhead;

		Snapshot(List<MetricSnapshot> metrics, List<SlowSnapshot> slowOperations,
				List<SlowSnapshot> longestSlowOperations, List<SlowSnapshot> criticalSlowOperations,
				List<HeartbeatGapSnapshot> recentHeartbeatGaps,
				List<HeartbeatGapSnapshot> longestHeartbeatGaps, long heartbeatGaps,
				long maximumHeartbeatGapNanos, DiagnosticOverheadSnapshot diagnosticOverhead) {
			this.metrics = Collections.unmodifiableList(metrics);
			this.slowOperations = Collections.unmodifiableList(slowOperations);
			this.longestSlowOperations = Collections.unmodifiableList(longestSlowOperations);
			this.criticalSlowOperations = Collections.unmodifiableList(criticalSlowOperations);
			this.recentHeartbeatGaps = Collections.unmodifiableList(recentHeartbeatGaps);
			this.longestHeartbeatGaps = Collections.unmodifiableList(longestHeartbeatGaps);
			this.heartbeatGaps = heartbeatGaps;
			this.maximumHeartbeatGapNanos = maximumHeartbeatGapNanos;
			this.diagnosticOverhead = diagnosticOverhead;
		}
	}

	/**
	 * Mutable count stored in the bounded maps so an increment changes a field instead of
	 * replacing a boxed Long.
	 */
	private static final class MutableCounter {
		private long value;

		private MutableCounter(long value) {
			this.value = value;
		}
	}

	/**
	 * Aggregates for one operation name. Every method locks this Metric, so records arriving from
	 * several threads and a concurrent copy never interleave. Three ring buffers of equal capacity
	 * keep the most recent durations, thread CPU times and allocations for percentiles.
	 */
	private static final class Metric {
		private final long[] recentDurations;
		private final long[] recentThreadCpuNanos;
		private final long[] recentAllocatedBytes;
		private final Map<String, MutableCounter> parentCounts = new LinkedHashMap<String, MutableCounter>();
		private final Map<String, MutableCounter> threadCounts = new LinkedHashMap<String, MutableCounter>();
		private final Map<String, MutableCounter> contextCounts = new LinkedHashMap<String, MutableCounter>();
		private long invocations;
		private long sampledInvocations;
		private long totalNanos;
		private long selfNanos;
		private long maxNanos;
		private long slowCalls;
		private long workloadTotal;
		private long workloadMax;
		private long fileSizeSamples;
		private long fileSizeTotalBytes;
		private long fileSizeMaxBytes;
		private long threadCpuSamples;
		private long threadCpuTotalNanos;
		private long threadCpuMaximumNanos;
		private long allocationSamples;
		private long allocatedTotalBytes;
		private long allocatedMaximumBytes;
		private long processCpuSamples;
		private long processCpuTotalNanos;
		private long processCpuMaximumNanos;
		private long gcAttributionSamples;
		private long gcOverlapSamples;
		private long gcCollectionCountDeltaTotal;
		private long gcCollectionMillisDeltaTotal;
		private int sampleWriteIndex;
		private int sampleCount;
		private int threadCpuSampleWriteIndex;
		private int threadCpuSampleCount;
		private int allocationSampleWriteIndex;
		private int allocationSampleCount;

		Metric(int sampleCapacity) {
			recentDurations = new long[sampleCapacity];
			recentThreadCpuNanos = new long[sampleCapacity];
			recentAllocatedBytes = new long[sampleCapacity];
		}

		/**
		 * Counts each measuring span when it begins; sampledInvocations counts it again only when
		 * finish records it, so the two differ by spans still open or closed where finish did not
		 * find them on the thread's stack.
		 */
		synchronized void recordInvocation() {
			invocations++;
		}

		/**
		 * Totals use saturatingAdd, so they stop at Long.MAX_VALUE instead of wrapping negative.
		 */
		synchronized void record(long durationNanos, long exclusiveNanos, long workload,
				long fileSizeBytes, long threadCpuNanos, long threadAllocatedBytes,
				long processCpuNanos, long gcCollectionCountDelta,
				long gcCollectionMillisDelta, boolean slow, String parent, String thread,
				String context) {
			sampledInvocations++;
			totalNanos = saturatingAdd(totalNanos, durationNanos);
			selfNanos = saturatingAdd(selfNanos, exclusiveNanos);
			maxNanos = Math.max(maxNanos, durationNanos);
			if (slow) slowCalls++;
			workloadTotal = saturatingAdd(workloadTotal, workload);
			workloadMax = Math.max(workloadMax, workload);
			// Each optional figure is counted only when non-negative, so every sample count is the
			// number of calls that had that figure available, not the number of calls.
			if (fileSizeBytes >= 0L) {
				fileSizeSamples++;
				fileSizeTotalBytes = saturatingAdd(fileSizeTotalBytes, fileSizeBytes);
				fileSizeMaxBytes = Math.max(fileSizeMaxBytes, fileSizeBytes);
			}
			if (threadCpuNanos >= 0L) {
				threadCpuSamples++;
				threadCpuTotalNanos = saturatingAdd(threadCpuTotalNanos,
						threadCpuNanos);
				threadCpuMaximumNanos = Math.max(threadCpuMaximumNanos, threadCpuNanos);
				// Ring buffer write: with capacity 4, the fifth sample lands in slot 0, the write
				// index moves to 1 and the count stays at 4.
				recentThreadCpuNanos[threadCpuSampleWriteIndex] = threadCpuNanos;
				threadCpuSampleWriteIndex = (threadCpuSampleWriteIndex + 1)
						% recentThreadCpuNanos.length;
				threadCpuSampleCount = Math.min(recentThreadCpuNanos.length,
						threadCpuSampleCount + 1);
			}
			if (threadAllocatedBytes >= 0L) {
				allocationSamples++;
				allocatedTotalBytes = saturatingAdd(allocatedTotalBytes,
						threadAllocatedBytes);
				allocatedMaximumBytes = Math.max(allocatedMaximumBytes, threadAllocatedBytes);
				recentAllocatedBytes[allocationSampleWriteIndex] = threadAllocatedBytes;
				allocationSampleWriteIndex = (allocationSampleWriteIndex + 1)
						% recentAllocatedBytes.length;
				allocationSampleCount = Math.min(recentAllocatedBytes.length,
						allocationSampleCount + 1);
			}
			if (processCpuNanos >= 0L) {
				processCpuSamples++;
				processCpuTotalNanos = saturatingAdd(processCpuTotalNanos,
						processCpuNanos);
				processCpuMaximumNanos = Math.max(processCpuMaximumNanos, processCpuNanos);
			}
			// A call counts toward GC attribution only when both GC deltas are known, and as a GC
			// overlap when either delta is positive.
			if (gcCollectionCountDelta >= 0L && gcCollectionMillisDelta >= 0L) {
				gcAttributionSamples++;
			}
			if (gcCollectionCountDelta > 0L || gcCollectionMillisDelta > 0L) {
				gcOverlapSamples++;
			}
			if (gcCollectionCountDelta >= 0L) {
				gcCollectionCountDeltaTotal = saturatingAdd(gcCollectionCountDeltaTotal,
						gcCollectionCountDelta);
			}
			if (gcCollectionMillisDelta >= 0L) {
				gcCollectionMillisDeltaTotal = saturatingAdd(gcCollectionMillisDeltaTotal,
						gcCollectionMillisDelta);
			}
			// Durations are always known, so this buffer receives every recorded call.
			recentDurations[sampleWriteIndex] = durationNanos;
			sampleWriteIndex = (sampleWriteIndex + 1) % recentDurations.length;
			sampleCount = Math.min(recentDurations.length, sampleCount + 1);
			// Each breakdown keeps at most 16 named keys; later names are counted under "other".
			incrementBounded(parentCounts, parent, 16);
			incrementBounded(threadCounts, thread, 16);
			incrementBounded(contextCounts, context, 16);
		}

		/**
		 * Copying the first count slots gives exactly the written samples before the buffer fills
		 * and the whole buffer after; the ring order is lost, which does not matter because
		 * percentile sorts the values.
		 */
		synchronized MetricData copy() {
			return new MetricData(invocations, sampledInvocations, totalNanos, selfNanos,
					maxNanos, slowCalls, workloadTotal, workloadMax, fileSizeSamples,
					fileSizeTotalBytes, fileSizeMaxBytes, Arrays.copyOf(recentDurations, sampleCount),
					threadCpuSamples, threadCpuTotalNanos, threadCpuMaximumNanos,
					Arrays.copyOf(recentThreadCpuNanos, threadCpuSampleCount),
					allocationSamples, allocatedTotalBytes, allocatedMaximumBytes,
					Arrays.copyOf(recentAllocatedBytes, allocationSampleCount),
					processCpuSamples, processCpuTotalNanos, processCpuMaximumNanos,
					gcAttributionSamples, gcOverlapSamples,
					gcCollectionCountDeltaTotal, gcCollectionMillisDeltaTotal,
					copyCounts(parentCounts), copyCounts(threadCounts),
					copyCounts(contextCounts));
		}
	}

	/**
	 * Plain copy of a Metric's fields taken under the Metric's lock, so MetricSnapshot can be
	 * built without holding it.
	 */
	private static final class MetricData {
		private final long invocations;
		private final long sampledInvocations;
		private final long totalNanos;
		private final long selfNanos;
		private final long maxNanos;
		private final long slowCalls;
		private final long workloadTotal;
		private final long workloadMax;
		private final long fileSizeSamples;
		private final long fileSizeTotalBytes;
		private final long fileSizeMaxBytes;
		private final long[] samples;
		private final long threadCpuSamples;
		private final long threadCpuTotalNanos;
		private final long threadCpuMaximumNanos;
		private final long[] threadCpuSamplesRecent;
		private final long allocationSamples;
		private final long allocatedTotalBytes;
		private final long allocatedMaximumBytes;
		private final long[] allocationSamplesRecent;
		private final long processCpuSamples;
		private final long processCpuTotalNanos;
		private final long processCpuMaximumNanos;
		private final long gcAttributionSamples;
		private final long gcOverlapSamples;
		private final long gcCollectionCountDeltaTotal;
		private final long gcCollectionMillisDeltaTotal;
		private final Map<String, Long> parentCounts;
		private final Map<String, Long> threadCounts;
		private final Map<String, Long> contextCounts;

		private MetricData(long invocations, long sampledInvocations, long totalNanos, long selfNanos, long maxNanos,
				long slowCalls, long workloadTotal, long workloadMax, long fileSizeSamples,
				long fileSizeTotalBytes, long fileSizeMaxBytes, long[] samples, long threadCpuSamples,
				long threadCpuTotalNanos, long threadCpuMaximumNanos, long[] threadCpuSamplesRecent,
				long allocationSamples, long allocatedTotalBytes, long allocatedMaximumBytes,
				long[] allocationSamplesRecent, long processCpuSamples, long processCpuTotalNanos,
				long processCpuMaximumNanos, long gcAttributionSamples, long gcOverlapSamples,
				long gcCollectionCountDeltaTotal, long gcCollectionMillisDeltaTotal,
				Map<String, Long> parentCounts,
				Map<String, Long> threadCounts, Map<String, Long> contextCounts) {
			this.invocations = invocations;
			this.sampledInvocations = sampledInvocations;
			this.totalNanos = totalNanos;
			this.selfNanos = selfNanos;
			this.maxNanos = maxNanos;
			this.slowCalls = slowCalls;
			this.workloadTotal = workloadTotal;
			this.workloadMax = workloadMax;
			this.fileSizeSamples = fileSizeSamples;
			this.fileSizeTotalBytes = fileSizeTotalBytes;
			this.fileSizeMaxBytes = fileSizeMaxBytes;
			this.samples = samples;
			this.threadCpuSamples = threadCpuSamples;
			this.threadCpuTotalNanos = threadCpuTotalNanos;
			this.threadCpuMaximumNanos = threadCpuMaximumNanos;
			this.threadCpuSamplesRecent = threadCpuSamplesRecent;
			this.allocationSamples = allocationSamples;
			this.allocatedTotalBytes = allocatedTotalBytes;
			this.allocatedMaximumBytes = allocatedMaximumBytes;
			this.allocationSamplesRecent = allocationSamplesRecent;
			this.processCpuSamples = processCpuSamples;
			this.processCpuTotalNanos = processCpuTotalNanos;
			this.processCpuMaximumNanos = processCpuMaximumNanos;
			this.gcAttributionSamples = gcAttributionSamples;
			this.gcOverlapSamples = gcOverlapSamples;
			this.gcCollectionCountDeltaTotal = gcCollectionCountDeltaTotal;
			this.gcCollectionMillisDeltaTotal = gcCollectionMillisDeltaTotal;
			this.parentCounts = parentCounts;
			this.threadCounts = threadCounts;
			this.contextCounts = contextCounts;
		}
	}

	/**
	 * One per thread: a stack of open boundaries kept as three parallel arrays, where an unsampled
	 * boundary has a null span, plus a record of the last completed root used to explain heartbeat
	 * gaps.
	 */
	private static final class TraceState {
		private String[] operations = new String[8];
		private Span[] spans = new Span[8];
		private boolean[] critical = new boolean[8];
		/**
		 * Reused for every stat capture on this thread, so captures never allocate.
		 */
		private final OperationStats operationStatsScratch = new OperationStats();
		private int depth;
		/**
		 * Longest measuring child seen anywhere under the current root; reset when a root is
		 * pushed and again when it is popped.
		 */
		private String rootSlowestChildOperation = "";
		private long rootSlowestChildNanos = -1L;
		/**
		 * Name, duration and slowest child of the most recently completed root; the duration stays
		 * -1 when that root was unsampled.
		 */
		private String precedingRootOperation = "";
		private long precedingRootDurationNanos = -1L;
		private String precedingSlowChildOperation = "";
		private long precedingSlowChildDurationNanos = -1L;
		/**
		 * Set when a server tick root completes and cleared by each heartbeat on this thread, so a
		 * gap only names a server tick that finished since the previous heartbeat.
		 */
		private boolean completedServerTickSinceHeartbeat;
		private String precedingServerTickOperation = "";
		private long precedingServerTickDurationNanos = -1L;
		private String precedingServerTickSlowChildOperation = "";
		private long precedingServerTickSlowChildDurationNanos = -1L;

		/**
		 * Arrays grow before the write; pushing at depth 0 starts a new root, so the slowest child
		 * from the previous root is dropped.
		 */
		private void push(String operation, Span span, boolean isCritical) {
			ensureCapacity(depth + 1);
			operations[depth] = operation;
			spans[depth] = span;
			critical[depth] = isCritical;
			if (depth == 0) {
				rootSlowestChildOperation = "";
				rootSlowestChildNanos = -1L;
			}
			depth++;
		}

		/**
		 * Grows all three arrays together, at least doubling: from 8 slots, needing 9 gives 16.
		 */
		private void ensureCapacity(int required) {
			if (required <= operations.length) return;

			int capacity = Math.max(required, operations.length * 2);
			operations = Arrays.copyOf(operations, capacity);
			spans = Arrays.copyOf(spans, capacity);
			critical = Arrays.copyOf(critical, capacity);
		}

		/**
		 * Unsampled frames store their operation name too, so the current operation can be an
		 * unsampled one.
		 */
		private String currentOperation() { return depth == 0 ? "" : operations[depth - 1]; }
		private Span currentSpan() { return depth == 0 ? null : spans[depth - 1]; }
		private boolean currentCritical() { return depth > 0 && critical[depth - 1]; }

		/**
		 * Searches by identity from the top, where a span closed in nesting order is found on the
		 * first step; -1 means the span is not open on this thread.
		 */
		private int indexOf(Span span) {
			for (int index = depth - 1; index >= 0; index--) {
				if (spans[index] == span) return index;
			}
			return -1;
		}

		/**
		 * Called for measuring spans at any depth below the root, not only direct children; on
		 * equal durations the earlier child is kept.
		 */
		private void recordChild(String operation, long durationNanos) {
			if (durationNanos > rootSlowestChildNanos) {
				rootSlowestChildOperation = operation;
				rootSlowestChildNanos = durationNanos;
			}
		}

		/**
		 * Removes the frame at index and shifts the frames above it down one slot. For depth 3 and
		 * index 1, the top frame moves to slot 1 and depth becomes 2. Removing the root while
		 * children remain makes the next frame the new root.
		 */
		private void popAt(int index, long rootDurationNanos) {
			if (index < 0 || index >= depth) return;

			boolean wasRoot = index == 0;
			String rootOperation = wasRoot ? operations[0] : "";
			// Number of frames above the removed one that must slide down.
			int moved = depth - index - 1;
			if (moved > 0) {
				System.arraycopy(operations, index + 1, operations, index, moved);
				System.arraycopy(spans, index + 1, spans, index, moved);
				System.arraycopy(critical, index + 1, critical, index, moved);
			}
			depth--;
			// Clearing the vacated slot drops the reference to the closed span.
			operations[depth] = null;
			spans[depth] = null;
			critical[depth] = false;

			// A completed root becomes the preceding root for heartbeat reports, carrying its
			// slowest child; a server tick root also updates the separate server tick fields.
			if (wasRoot) {
				precedingRootOperation = rootOperation == null ? "" : rootOperation;
				precedingRootDurationNanos = rootDurationNanos;
				precedingSlowChildOperation = rootSlowestChildOperation;
				precedingSlowChildDurationNanos = rootSlowestChildNanos;
				if (SERVER_TICK_OPERATION.equals(rootOperation)) {
					completedServerTickSinceHeartbeat = true;
					precedingServerTickOperation = rootOperation;
					precedingServerTickDurationNanos = rootDurationNanos;
					precedingServerTickSlowChildOperation =
							rootSlowestChildOperation;
					precedingServerTickSlowChildDurationNanos = rootSlowestChildNanos;
				}
				rootSlowestChildOperation = "";
				rootSlowestChildNanos = -1L;
			}
		}
	}

	/**
	 * Construction settings, all checked by the full constructor and never changed afterwards.
	 */
	private final NanoClock clock;
	/**
	 * A root boundary is measured when its sequence number is a multiple of this value, or when it
	 * is critical.
	 */
	private final int sampleEvery;
	private final long slowThresholdNanos;
	private final long heartbeatGapThresholdNanos;
	private final int maxOperations;
	private final int metricSampleCapacity;
	private final int slowOperationCapacity;
	/**
	 * Cap on server tick entries inside the recent slow list, set to a quarter of
	 * slowOperationCapacity and at least 1.
	 */
	private final int recentServerTickSlowOperationCapacity;
	private final int longestSlowOperationCapacity;
	private final int criticalSlowOperationCapacity;
	private final int recentHeartbeatGapCapacity;
	private final int longestHeartbeatGapCapacity;
	private final RuntimeStatsSource runtimeStatsSource;
	/**
	 * Numbers every root boundary from 1 and drives the sampling decision; snapshot reports it as
	 * rootBoundaries.
	 */
	private final AtomicLong rootInvocationSequence = new AtomicLong();
	private final AtomicLong sampledRoots = new AtomicLong();
	private final AtomicLong suppressedRoots = new AtomicLong();
	private final AtomicLong nestedBoundaries = new AtomicLong();
	private final AtomicLong sampledNested = new AtomicLong();
	private final AtomicLong suppressedNested = new AtomicLong();
	private final AtomicLong criticalBoundaries = new AtomicLong();
	private final AtomicLong trackingSpanAllocations = new AtomicLong();
	private final AtomicLong trackingScopeAllocations = new AtomicLong();
	private final AtomicLong metricAllocations = new AtomicLong();
	private final AtomicLong slowRecordAllocations = new AtomicLong();
	private final AtomicLong heartbeatGapRecordAllocations = new AtomicLong();
	private final AtomicLong traceStateAllocations = new AtomicLong();
	private final AtomicLong sharedUnsampledReturns = new AtomicLong();
	private final AtomicLong metricLookups = new AtomicLong();
	private final AtomicLong heartbeatSamples = new AtomicLong();
	private final AtomicLong executionStatsCaptures = new AtomicLong();
	private final AtomicLong executionStatsUnavailable = new AtomicLong();
	/**
	 * Operation name to Metric, in insertion order, guarded by this object; holds at most
	 * maxOperations names plus the overflow key.
	 */
	private final Map<String, Metric> metrics = new LinkedHashMap<String, Metric>();
	/**
	 * Recent slow records, oldest first, bounded by slowOperationCapacity.
	 */
	private final Deque<SlowSnapshot> slowOperations = new ArrayDeque<SlowSnapshot>();
	/**
	 * Number of server tick records currently inside slowOperations.
	 */
	private int recentServerTickSlowOperations;
	private final List<SlowSnapshot> longestSlowOperations = new ArrayList<SlowSnapshot>();
	private final Deque<SlowSnapshot> criticalSlowOperations = new ArrayDeque<SlowSnapshot>();
	private final Deque<HeartbeatGapSnapshot> recentHeartbeatGaps = new ArrayDeque<HeartbeatGapSnapshot>();
	private final List<HeartbeatGapSnapshot> longestHeartbeatGaps = new ArrayList<HeartbeatGapSnapshot>();
	/**
	 * Readings taken at the previous heartbeat, used as the before side of the next gap.
	 */
	private final RuntimeStats lastHeartbeatStats = new RuntimeStats();
	/**
	 * Readings taken at the current heartbeat; copied into lastHeartbeatStats at the end of each
	 * heartbeat.
	 */
	private final RuntimeStats heartbeatStatsScratch = new RuntimeStats();
	/**
	 * Each thread gets its own TraceState on first use, and each creation is counted.
	 */
	private final ThreadLocal<TraceState> activeTrace = new ThreadLocal<TraceState>() {
		@Override
		protected TraceState initialValue() {
			traceStateAllocations.incrementAndGet();
			return new TraceState();
		}
	};
	/**
	 * The single span returned for every unsampled boundary of this collector.
	 */
	private final Span sharedUnsampledSpan = new Span(this);
	/**
	 * Volatile so the fast paths can check it without the lock; beginInternal checks it again
	 * under the lock before opening a measuring span.
	 */
	private volatile boolean accepting = true;
	/**
	 * Measuring spans begun and not yet finished; guarded by this object, and awaitQuiescent waits
	 * for it to reach 0.
	 */
	private int openSpans;
	/**
	 * -1 until the first heartbeat, which only sets the baseline and cannot report a gap.
	 */
	private long lastHeartbeatNanos = -1L;
	private long heartbeatGaps;
	private long maximumHeartbeatGapNanos;

	/**
	 * Derives the remaining bounds from slowOperationCapacity: with 64, critical slow records are
	 * capped at 16, recent gaps at 64 and longest gaps at 32. Runtime stats are reported as
	 * unavailable.
	 */
	DiagnosticCollector(NanoClock clock, int sampleEvery, long slowThresholdNanos, long heartbeatGapThresholdNanos,
			int maxOperations, int metricSampleCapacity, int slowOperationCapacity) {
		this(clock, sampleEvery, slowThresholdNanos, heartbeatGapThresholdNanos,
				maxOperations, metricSampleCapacity, slowOperationCapacity,
				Math.max(1, slowOperationCapacity / 4),
				slowOperationCapacity, Math.max(1, Math.min(32, slowOperationCapacity)),
				NO_RUNTIME_STATS);
	}

	DiagnosticCollector(NanoClock clock, int sampleEvery, long slowThresholdNanos, long heartbeatGapThresholdNanos,
			int maxOperations, int metricSampleCapacity, int slowOperationCapacity,
			int criticalSlowOperationCapacity, int recentHeartbeatGapCapacity,
			int longestHeartbeatGapCapacity,
			RuntimeStatsSource runtimeStatsSource) {
		if (clock == null) throw new IllegalArgumentException("Diagnostic clock is required.");
		if (runtimeStatsSource == null) {
			throw new IllegalArgumentException(
					"Diagnostic runtime stats source is required.");
		}
		// Every capacity and interval must be positive, and the heartbeat gap threshold must be at
		// least EXPECTED_TICK_NANOS (50 ms).
		if (sampleEvery < 1 || slowThresholdNanos < 1L || heartbeatGapThresholdNanos < EXPECTED_TICK_NANOS
				|| maxOperations < 1 || metricSampleCapacity < 1 || slowOperationCapacity < 1
				|| criticalSlowOperationCapacity < 1
				|| recentHeartbeatGapCapacity < 1 || longestHeartbeatGapCapacity < 1) {
			throw new IllegalArgumentException("Invalid diagnostic collector bounds.");
		}
		this.clock = clock;
		this.sampleEvery = sampleEvery;
		this.slowThresholdNanos = slowThresholdNanos;
		this.heartbeatGapThresholdNanos = heartbeatGapThresholdNanos;
		this.maxOperations = maxOperations;
		this.metricSampleCapacity = metricSampleCapacity;
		this.slowOperationCapacity = slowOperationCapacity;
		// With a slow capacity of 200, server tick entries in the recent list are capped at 50 and
		// the longest slow list at 128.
		this.recentServerTickSlowOperationCapacity = Math.max(1, slowOperationCapacity / 4);
		this.longestSlowOperationCapacity =
				Math.max(1, Math.min(128, slowOperationCapacity));
		this.criticalSlowOperationCapacity = criticalSlowOperationCapacity;
		this.recentHeartbeatGapCapacity = recentHeartbeatGapCapacity;
		this.longestHeartbeatGapCapacity = longestHeartbeatGapCapacity;
		this.runtimeStatsSource = runtimeStatsSource;
	}

	/**
	 * An empty context is stored as "none" by sanitize in beginInternal.
	 */
	Span begin(String requestedOperation, long workload) { return begin(requestedOperation, workload, ""); }

	Span sharedUnsampledSpan() { return sharedUnsampledSpan; }

	Span begin(String requestedOperation, long workload, String requestedContext) {
		return beginInternal(requestedOperation, workload, requestedContext, false);
	}

	Span beginCritical(String requestedOperation, long workload, String requestedContext) {
		return beginInternal(requestedOperation, workload, requestedContext, true);
	}

	/**
	 * Decides whether this boundary is measured and pushes a frame either way. A boundary is
	 * critical when asked, when its name matches isCriticalOperation, or when the frame below it
	 * is critical, so a whole subtree under a critical boundary is critical. With sampleEvery 10,
	 * roots 10, 20 and 30 are measured and the rest suppressed unless critical. A nested boundary
	 * is measured only when critical or when the frame below is a measuring span.
	 */
	private Span beginInternal(String requestedOperation, long workload, String requestedContext,
			boolean explicitlyCritical) {
		// After stopAccepting nothing is pushed, and the NOOP span ignores close.
		if (!accepting) return Span.noop();
		TraceState trace = activeTrace.get();
		boolean root = trace.depth == 0;
		boolean critical = explicitlyCritical || isCriticalOperation(requestedOperation)
				|| trace.currentCritical();
		if (critical) criticalBoundaries.incrementAndGet();
		boolean sampled;
		if (root) {
			long sequence = rootInvocationSequence.incrementAndGet();
			sampled = critical || sequence % sampleEvery == 0L;
			if (sampled) sampledRoots.incrementAndGet(); else suppressedRoots.incrementAndGet();
		} else {
			nestedBoundaries.incrementAndGet();
			Span parent = trace.currentSpan();
			// An unsampled frame below has a null span here, so everything under an unsampled root
			// stays unsampled unless it is critical.
			sampled = critical || (parent != null && parent.isMeasuring());
			if (sampled) sampledNested.incrementAndGet(); else suppressedNested.incrementAndGet();
		}
		// The frame keeps the stack depth right for root detection and for later sampling
		// decisions; the caller must close the returned shared span exactly once to pop it.
		if (!sampled) {
			trace.push(safeUnsampledOperationReference(requestedOperation), null, false);
			sharedUnsampledReturns.incrementAndGet();
			return sharedUnsampledSpan;
		}
		String operation = sanitize(requestedOperation, MAX_OPERATION_NAME_LENGTH, "unknown");
		String parentOperation = root ? "" : sanitize(trace.currentOperation(), MAX_OPERATION_NAME_LENGTH, "unknown");
		Metric metric;
		// Checking accepting and incrementing openSpans under the same lock that stopAccepting and
		// awaitQuiescent use means no measuring span can open after stopAccepting has returned.
		synchronized (this) {
			if (!accepting) return Span.noop();
			metricLookups.incrementAndGet();
			metric = metric(operation);
			openSpans++;
		}
		metric.recordInvocation();
		trackingSpanAllocations.incrementAndGet();
		// The start time is read after the metric lookup, so waiting for this collector's lock is
		// outside the measured duration, while the stat capture below falls inside it.
		long startedNanos = clock.nanoTime();
		Span span = new Span(this, metric, operation, parentOperation, startedNanos,
				sanitize(Thread.currentThread().getName(), MAX_THREAD_NAME_LENGTH, "unknown"),
				sanitize(requestedContext, MAX_CONTEXT_LENGTH, "none"), workload, true, critical);
		captureOperationStats(trace.operationStatsScratch);
		span.startExecutionAttribution(trace.operationStatsScratch);
		// Pushed only after the start readings are copied, so the span is on the stack only once
		// fully initialised.
		trace.push(operation, span, critical);
		return span;
	}

	/**
	 * Measures the time since the previous heartbeat from any thread, because lastHeartbeatNanos
	 * is shared, while the preceding-root details come from the calling thread. With a 100 ms
	 * threshold and heartbeats 350 ms apart, a 350 ms gap is added to the gap lists and also to
	 * the slow lists.
	 */
	void heartbeat() {
		if (!accepting) return;
		heartbeatSamples.incrementAndGet();
		long now = clock.nanoTime();
		TraceState trace = activeTrace.get();
		synchronized (this) {
			// Heap and GC readings come from capture and the thread and process readings from
			// captureOperation; if either throws, the whole reading for this beat is marked
			// unavailable.
			try {
				runtimeStatsSource.capture(heartbeatStatsScratch);
				captureOperationStats(trace.operationStatsScratch);
				heartbeatStatsScratch.setOperation(trace.operationStatsScratch);
			} catch (Throwable ignored) {
				heartbeatStatsScratch.unavailable();
			}
			if (lastHeartbeatNanos >= 0L) {
				// Clamped so a clock that steps backwards cannot produce a negative gap.
				long elapsed = Math.max(0L, now - lastHeartbeatNanos);
				if (elapsed >= heartbeatGapThresholdNanos) {
					heartbeatGaps++;
					maximumHeartbeatGapNanos = Math.max(maximumHeartbeatGapNanos, elapsed);
					String active = sanitize(trace.currentOperation(), MAX_OPERATION_NAME_LENGTH, "none");
					String precedingRoot = sanitize(trace.precedingRootOperation,
							MAX_OPERATION_NAME_LENGTH, "none");
					String precedingSlowChild = sanitize(
							trace.precedingSlowChildOperation, MAX_OPERATION_NAME_LENGTH, "none");
					// Server tick details are reported only if a server tick root finished on this
					// thread since the last heartbeat; otherwise they are "none" and -1.
					String precedingServerTick = trace.completedServerTickSinceHeartbeat
							? sanitize(trace.precedingServerTickOperation,
							MAX_OPERATION_NAME_LENGTH, "none")
							: "none";
					String precedingServerTickSlowChild =
							trace.completedServerTickSinceHeartbeat
							? sanitize(trace.precedingServerTickSlowChildOperation,
							MAX_OPERATION_NAME_LENGTH, "none")
							: "none";
					long timestampMillis = clock.currentTimeMillis();
					String threadName = sanitize(Thread.currentThread().getName(),
							MAX_THREAD_NAME_LENGTH, "unknown");
					HeartbeatGapSnapshot gap = new HeartbeatGapSnapshot(timestampMillis, elapsed,
							active, precedingRoot,
							trace.precedingRootDurationNanos, precedingSlowChild,
							trace.precedingSlowChildDurationNanos,
							precedingServerTick,
							trace.completedServerTickSinceHeartbeat
							? trace.precedingServerTickDurationNanos : -1L,
							precedingServerTickSlowChild,
							trace.completedServerTickSinceHeartbeat
							? trace.precedingServerTickSlowChildDurationNanos : -1L,
							threadName,
							lastHeartbeatStats, heartbeatStatsScratch);
					addHeartbeatGap(gap);
					// The gap is also recorded as a slow record named server.heartbeat_gap without
					// checking slowThresholdNanos; its self time equals the gap, its workload is
					// 0, it has no file size and it is not critical.
					addSlow(new SlowSnapshot(timestampMillis, "server.heartbeat_gap", active, threadName,
							"none", elapsed, elapsed, 0L, -1L,
							gap.serverThreadCpuNanosDelta,
							gap.serverThreadAllocatedBytesDelta,
							gap.processCpuNanosDelta,
							gap.gcCollectionCountDelta,
							gap.gcCollectionMillisDelta, false));
				}
			}
			// Runs on every heartbeat, including the first and those below the threshold, so each
			// beat starts a fresh baseline.
			trace.completedServerTickSinceHeartbeat = false;
			lastHeartbeatNanos = now;
			lastHeartbeatStats.copyFrom(heartbeatStatsScratch);
		}
	}

	/**
	 * Fills the calling thread's scratch holder; a reading counts as unavailable only when all
	 * five values are negative, so a partial reading does not.
	 */
	private void captureOperationStats(OperationStats target) {
		executionStatsCaptures.incrementAndGet();
		try {
			runtimeStatsSource.captureOperation(target);
		} catch (Throwable ignored) {
			target.unavailable();
		}
		if (target.threadCpuNanos < 0L
				&& target.threadAllocatedBytes < 0L
				&& target.processCpuNanos < 0L
				&& target.gcCollectionCount < 0L
				&& target.gcCollectionMillis < 0L) {
			executionStatsUnavailable.incrementAndGet();
		}
	}

	/**
	 * Holds the collector lock only to copy references and counters; each Metric is then copied
	 * under its own lock and all sorting happens without the collector lock. The overhead counters
	 * are read one by one, so they are not one consistent set.
	 */
	Snapshot snapshot() {
		Map<String, Metric> metricReferences;
		List<SlowSnapshot> slowReferences;
		List<SlowSnapshot> longestSlowReferences;
		List<SlowSnapshot> criticalSlowReferences;
		List<HeartbeatGapSnapshot> recentHeartbeatReferences;
		List<HeartbeatGapSnapshot> longestHeartbeatReferences;
		long capturedHeartbeatGaps;
		long capturedMaximumGap;
		synchronized (this) {
			metricReferences = new LinkedHashMap<String, Metric>(metrics);
			slowReferences = new ArrayList<SlowSnapshot>(slowOperations);
			longestSlowReferences = new ArrayList<SlowSnapshot>(longestSlowOperations);
			criticalSlowReferences = new ArrayList<SlowSnapshot>(criticalSlowOperations);
			recentHeartbeatReferences = new ArrayList<HeartbeatGapSnapshot>(recentHeartbeatGaps);
			longestHeartbeatReferences = new ArrayList<HeartbeatGapSnapshot>(longestHeartbeatGaps);
			capturedHeartbeatGaps = heartbeatGaps;
			capturedMaximumGap = maximumHeartbeatGapNanos;
		}
		List<MetricSnapshot> metricSnapshots = new ArrayList<MetricSnapshot>();
		for (Map.Entry<String, Metric> entry : metricReferences.entrySet()) {
			metricSnapshots.add(new MetricSnapshot(entry.getKey(), entry.getValue().copy()));
		}
		// Metrics are ordered by maximum duration, longest first, with ties broken by operation
		// name.
		Collections.sort(metricSnapshots, new Comparator<MetricSnapshot>() {
			@Override
			public int compare(MetricSnapshot left, MetricSnapshot right) {
				int byMaximum = Long.compare(right.maxNanos, left.maxNanos);
				return byMaximum != 0 ? byMaximum : left.operation.compareTo(right.operation);
			}
		});
		// The longest lists are ordered by duration, longest first, with the older record first on
		// a tie; the recent lists keep arrival order.
		Collections.sort(longestHeartbeatReferences, new Comparator<HeartbeatGapSnapshot>() {
			@Override
			public int compare(HeartbeatGapSnapshot left, HeartbeatGapSnapshot right) {
				int byDuration = Long.compare(right.elapsedNanos, left.elapsedNanos);
				return byDuration != 0 ? byDuration
						: Long.compare(left.timestampMillis, right.timestampMillis);
			}
		});
		Collections.sort(criticalSlowReferences, new Comparator<SlowSnapshot>() {
			@Override
			public int compare(SlowSnapshot left, SlowSnapshot right) {
				int byDuration = Long.compare(right.durationNanos, left.durationNanos);
				return byDuration != 0 ? byDuration
						: Long.compare(left.timestampMillis, right.timestampMillis);
			}
		});
		Collections.sort(longestSlowReferences, new Comparator<SlowSnapshot>() {
			@Override
			public int compare(SlowSnapshot left, SlowSnapshot right) {
				int byDuration = Long.compare(right.durationNanos, left.durationNanos);
				return byDuration != 0 ? byDuration
						: Long.compare(left.timestampMillis, right.timestampMillis);
			}
		});
		return new Snapshot(metricSnapshots, slowReferences, longestSlowReferences,
				criticalSlowReferences, recentHeartbeatReferences,
				longestHeartbeatReferences, capturedHeartbeatGaps, capturedMaximumGap,
				new DiagnosticOverheadSnapshot(rootInvocationSequence.get(), sampledRoots.get(),
				suppressedRoots.get(), nestedBoundaries.get(), sampledNested.get(),
				suppressedNested.get(), criticalBoundaries.get(),
				trackingSpanAllocations.get(), trackingScopeAllocations.get(),
				metricAllocations.get(), slowRecordAllocations.get(),
				heartbeatGapRecordAllocations.get(), traceStateAllocations.get(),
				sharedUnsampledReturns.get(), metricLookups.get(),
				heartbeatSamples.get(), executionStatsCaptures.get(),
				executionStatsUnavailable.get()));
	}

	/**
	 * Returns newest first. The limit is clamped to 1 through slowOperationCapacity, so a request
	 * of 0 still returns one line when a slow record exists. An unavailable CPU time prints as
	 * -1.000, and Locale.ROOT keeps '.' as the decimal mark.
	 */
	synchronized List<String> recentSlowSummaries(int requestedLimit) {
		int limit = Math.max(1, Math.min(requestedLimit, slowOperationCapacity));
		List<SlowSnapshot> values = new ArrayList<SlowSnapshot>(slowOperations);
		List<String> summaries = new ArrayList<String>();
		for (int index = values.size() - 1; index >= 0 && summaries.size() < limit; index--) {
			SlowSnapshot slow = values.get(index);
			summaries.add(String.format(Locale.ROOT,
					"%s %.3fms self=%.3fms cpu=%.3fms allocatedBytes=%d gcMillis=%d class=%s " +
							"workload=%d fileBytes=%d thread=%s context=%s parent=%s",
					slow.operation, nanosToMillis(slow.durationNanos),
					nanosToMillis(slow.selfNanos),
					slow.threadCpuNanos < 0L ? -1.0D : nanosToMillis(slow.threadCpuNanos),
					slow.threadAllocatedBytes, slow.gcCollectionMillisDelta,
					slow.stallClassification,
					slow.workload, slow.fileSizeBytes, slow.threadName, slow.context,
					slow.parentOperation.isEmpty() ? "none" : slow.parentOperation));
		}
		return summaries;
	}

	/**
	 * Resets every aggregate, list and counter, but leaves accepting, openSpans and each thread's
	 * trace stack as they are, so spans already open still finish and decrement openSpans
	 * normally.
	 */
	synchronized void clear() {
		metrics.clear();
		slowOperations.clear();
		recentServerTickSlowOperations = 0;
		longestSlowOperations.clear();
		criticalSlowOperations.clear();
		recentHeartbeatGaps.clear();
		longestHeartbeatGaps.clear();
		rootInvocationSequence.set(0L);
		sampledRoots.set(0L);
		suppressedRoots.set(0L);
		nestedBoundaries.set(0L);
		sampledNested.set(0L);
		suppressedNested.set(0L);
		criticalBoundaries.set(0L);
		trackingSpanAllocations.set(0L);
		trackingScopeAllocations.set(0L);
		metricAllocations.set(0L);
		slowRecordAllocations.set(0L);
		heartbeatGapRecordAllocations.set(0L);
		traceStateAllocations.set(0L);
		sharedUnsampledReturns.set(0L);
		metricLookups.set(0L);
		heartbeatSamples.set(0L);
		executionStatsCaptures.set(0L);
		executionStatsUnavailable.set(0L);
		lastHeartbeatNanos = -1L;
		// Marks the baseline unavailable as well as unset, so the next heartbeat only
		// re-establishes it.
		lastHeartbeatStats.unavailable();
		heartbeatStatsScratch.unavailable();
		heartbeatGaps = 0L;
		maximumHeartbeatGapNanos = 0L;
	}

	/**
	 * After this, begin returns the NOOP span and heartbeat returns at once, while spans already
	 * open still finish.
	 */
	synchronized void stopAccepting() { accepting = false; }

	/**
	 * Waits on this object's monitor until finish brings openSpans to 0 and calls notifyAll;
	 * returns false once the timeout passes. The deadline uses the system clock, not the injected
	 * one. A timeout of 0 or less returns false at once while spans are open, since the remaining
	 * time check runs before wait, and wait(0) would wait with no limit.
	 */
	synchronized boolean awaitQuiescent(long timeoutMillis) throws InterruptedException {
		long deadline = System.currentTimeMillis() + Math.max(0L, timeoutMillis);
		while (openSpans > 0) {
			long remaining = deadline - System.currentTimeMillis();
			if (remaining <= 0L) return false;
			wait(remaining);
		}
		return true;
	}

	/**
	 * Records a closed measuring span and always pops its frame and decrements openSpans. A span
	 * not found on this thread's stack records nothing and leaves the stack alone, but still
	 * decrements openSpans.
	 */
	private void finish(Span span) {
		TraceState trace = activeTrace.get();
		int index = trace.indexOf(span);
		long rootDurationNanos = -1L;
		try {
			if (index < 0 || !span.isMeasuring()) return;
			long finishedNanos = clock.nanoTime();
			captureOperationStats(trace.operationStatsScratch);
			// Clamped so a backwards clock step yields a zero duration rather than a negative one.
			long durationNanos = Math.max(0L, finishedNanos - span.startedNanos);
			long threadCpuNanos = nonNegativeDelta(span.startedThreadCpuNanos,
					trace.operationStatsScratch.threadCpuNanos);
			long threadAllocatedBytes = nonNegativeDelta(
					span.startedThreadAllocatedBytes,
					trace.operationStatsScratch.threadAllocatedBytes);
			long processCpuNanos = nonNegativeDelta(span.startedProcessCpuNanos,
					trace.operationStatsScratch.processCpuNanos);
			long gcCollectionCountDelta = nonNegativeDelta(
					span.startedGcCollectionCount,
					trace.operationStatsScratch.gcCollectionCount);
			long gcCollectionMillisDelta = nonNegativeDelta(
					span.startedGcCollectionMillis,
					trace.operationStatsScratch.gcCollectionMillis);
			// A frame at index 0 is the root, whose duration goes into the preceding-root history
			// when popped; any other frame competes for the root's slowest child.
			if (index == 0) {
				rootDurationNanos = durationNanos;
			} else {
				trace.recordChild(span.operation, durationNanos);
			}
			// Self time is the duration minus measured children: a 30 ms span with children of 12
			// ms and 8 ms has 10 ms of self time.
			long exclusiveNanos = Math.max(0L, durationNanos - span.childNanos);
			// The frame directly below; it is null when that frame is unsampled, and then no
			// parent gets the child time.
			Span parent = index > 0 ? trace.spans[index - 1] : null;
			if (parent != null && parent.isMeasuring()) {
				parent.childNanos = saturatingAdd(parent.childNanos, durationNanos);
			}
			// The threshold is inclusive: a call that takes exactly slowThresholdNanos counts as
			// slow.
			boolean slow = durationNanos >= slowThresholdNanos;
			span.metric.record(durationNanos, exclusiveNanos, span.workload, span.fileSizeBytes,
					threadCpuNanos, threadAllocatedBytes, processCpuNanos,
					gcCollectionCountDelta, gcCollectionMillisDelta, slow,
					span.parentOperation, span.threadName, span.context);
			if (slow) {
				// The slow collections are guarded by this object, so the record is added under
				// its lock.
				synchronized (this) {
					addSlow(new SlowSnapshot(clock.currentTimeMillis(), span.operation, span.parentOperation,
							span.threadName, span.context, durationNanos, exclusiveNanos, span.workload,
							span.fileSizeBytes, threadCpuNanos, threadAllocatedBytes,
							processCpuNanos, gcCollectionCountDelta,
							gcCollectionMillisDelta, span.critical));
				}
			}
		} finally {
			// Runs even if recording throws, so the stack never keeps a closed span and
			// awaitQuiescent is not left waiting for it.
			trace.popAt(index, rootDurationNanos);
			synchronized (this) {
				openSpans = Math.max(0, openSpans - 1);
				if (openSpans == 0) notifyAll();
			}
		}
	}

	/**
	 * Pops the top frame only when it is an unsampled one; if a measuring span is on top because
	 * spans were closed out of order, nothing is popped.
	 */
	private void finishUnsampled() {
		TraceState trace = activeTrace.get();
		int index = trace.depth - 1;
		if (index >= 0 && trace.spans[index] == null) {
			trace.popAt(index, -1L);
		}
	}

	/**
	 * Caller must hold this object's lock. Once maxOperations names exist, every new name shares
	 * the overflow metric, which is itself one extra entry: with maxOperations 2 and names a and b
	 * present, c creates the overflow metric and d reuses it.
	 */
	private Metric metric(String operation) {
		Metric existing = metrics.get(operation);
		if (existing != null) return existing;
		String key = operation;
		if (metrics.size() >= maxOperations) {
			key = OVERFLOW_OPERATION;
			existing = metrics.get(key);
			if (existing != null) return existing;
		}
		Metric created = new Metric(metricSampleCapacity);
		metricAllocations.incrementAndGet();
		metrics.put(key, created);
		return created;
	}

	/**
	 * Caller must hold this object's lock. A new server tick record first evicts the oldest server
	 * tick record once their cap is reached, so with a slow capacity of 8 at most 2 server ticks
	 * stay in the recent list; then the oldest record of any kind is evicted while the list is
	 * full.
	 */
	private void addSlow(SlowSnapshot slow) {
		slowRecordAllocations.incrementAndGet();
		boolean serverTick = SERVER_TICK_OPERATION.equals(slow.operation);
		if (serverTick
				&& recentServerTickSlowOperations >= recentServerTickSlowOperationCapacity) {
			removeOldestRecentServerTickSlowOperation();
		}
		while (slowOperations.size() >= slowOperationCapacity) {
			removeFirstRecentSlowOperation();
		}
		slowOperations.addLast(slow);
		if (serverTick) recentServerTickSlowOperations++;
		addLongestSlow(slow);
		if (slow.critical) addCriticalSlow(slow);
	}

	/**
	 * Evicts the first server tick record in arrival order, which need not be at the front of the
	 * list; if none is found the count is reset to match the list.
	 */
	private void removeOldestRecentServerTickSlowOperation() {
		Iterator<SlowSnapshot> iterator = slowOperations.iterator();
		while (iterator.hasNext()) {
			SlowSnapshot candidate = iterator.next();
			if (SERVER_TICK_OPERATION.equals(candidate.operation)) {
				iterator.remove();
				recentServerTickSlowOperations = Math.max(0, recentServerTickSlowOperations - 1);
				return;
			}
		}
		recentServerTickSlowOperations = 0;
	}

	/**
	 * Keeps the server tick count in step when the general cap evicts from the front.
	 */
	private void removeFirstRecentSlowOperation() {
		SlowSnapshot removed = slowOperations.removeFirst();
		if (SERVER_TICK_OPERATION.equals(removed.operation)) {
			recentServerTickSlowOperations = Math.max(0, recentServerTickSlowOperations - 1);
		}
	}

	/**
	 * Keeps the longest records in an unsorted list of fixed size. When full, it finds the
	 * shortest entry, the older one on equal durations, and replaces it if the new record is
	 * longer, or equally long and newer.
	 */
	private void addLongestSlow(SlowSnapshot slow) {
		if (longestSlowOperations.size() < longestSlowOperationCapacity) {
			longestSlowOperations.add(slow);
			return;
		}

		int shortestIndex = 0;
		for (int index = 1; index < longestSlowOperations.size(); index++) {
			SlowSnapshot candidate = longestSlowOperations.get(index);
			SlowSnapshot shortest = longestSlowOperations.get(shortestIndex);
			if (candidate.durationNanos < shortest.durationNanos
					|| candidate.durationNanos == shortest.durationNanos
					&& candidate.timestampMillis < shortest.timestampMillis) {
				shortestIndex = index;
			}
		}

		SlowSnapshot shortest = longestSlowOperations.get(shortestIndex);
		if (slow.durationNanos > shortest.durationNanos
				|| slow.durationNanos == shortest.durationNanos
				&& slow.timestampMillis > shortest.timestampMillis) {
			longestSlowOperations.set(shortestIndex, slow);
		}
	}

	/**
	 * Same keep-the-longest rule as addLongestSlow, but a replacing record is appended at the end
	 * instead of taking the evicted record's place.
	 */
	private void addCriticalSlow(SlowSnapshot slow) {
		if (criticalSlowOperations.size() < criticalSlowOperationCapacity) {
			criticalSlowOperations.addLast(slow);
			return;
		}
		SlowSnapshot shortest = null;
		for (SlowSnapshot candidate : criticalSlowOperations) {
			if (shortest == null || candidate.durationNanos < shortest.durationNanos
					|| candidate.durationNanos == shortest.durationNanos
					&& candidate.timestampMillis < shortest.timestampMillis) {
				shortest = candidate;
			}
		}
		if (shortest != null && (slow.durationNanos > shortest.durationNanos
				|| slow.durationNanos == shortest.durationNanos
				&& slow.timestampMillis > shortest.timestampMillis)) {
			criticalSlowOperations.remove(shortest);
			criticalSlowOperations.addLast(slow);
		}
	}

	/**
	 * Caller must hold this object's lock. The recent gaps keep arrival order and drop the oldest
	 * when full; the longest gaps use the same keep-the-longest rule as the slow lists.
	 */
	private void addHeartbeatGap(HeartbeatGapSnapshot gap) {
		heartbeatGapRecordAllocations.incrementAndGet();
		while (recentHeartbeatGaps.size() >= recentHeartbeatGapCapacity) {
			recentHeartbeatGaps.removeFirst();
		}
		recentHeartbeatGaps.addLast(gap);
		if (longestHeartbeatGaps.size() < longestHeartbeatGapCapacity) {
			longestHeartbeatGaps.add(gap);
			return;
		}
		int shortestIndex = 0;
		for (int index = 1; index < longestHeartbeatGaps.size(); index++) {
			HeartbeatGapSnapshot candidate = longestHeartbeatGaps.get(index);
			HeartbeatGapSnapshot shortest = longestHeartbeatGaps.get(shortestIndex);
			if (candidate.elapsedNanos < shortest.elapsedNanos
					|| candidate.elapsedNanos == shortest.elapsedNanos
					&& candidate.timestampMillis < shortest.timestampMillis) {
				shortestIndex = index;
			}
		}
		HeartbeatGapSnapshot shortest = longestHeartbeatGaps.get(shortestIndex);
		if (gap.elapsedNanos > shortest.elapsedNanos
				|| gap.elapsedNanos == shortest.elapsedNanos
				&& gap.timestampMillis > shortest.timestampMillis) {
			longestHeartbeatGaps.set(shortestIndex, gap);
		}
	}

	/**
	 * Matches fixed name prefixes, or names containing ".dispatch." together with one of three
	 * packet class names; && binds tighter than ||, so the packet name test only applies with
	 * ".dispatch.".
	 */
	static boolean isCriticalOperation(String operation) {
		if (operation == null) return false;
		return operation.startsWith("mission.procurement.")
				|| operation.startsWith("facility.mine.repair")
				|| operation.startsWith("economy.ledger.")
				|| operation.startsWith("economy.storage.")
				|| operation.startsWith("economy.shop.")
				|| operation.indexOf(".dispatch.") >= 0
				&& (operation.indexOf("$VillageMissionTurnInC2SPacket") >= 0
				|| operation.indexOf("MiningFacilityNetwork$ActionC2SPacket") >= 0
				|| operation.indexOf("$DiscordActionC2SPacket") >= 0);
	}

	/**
	 * Checks run in order: any GC activity wins, then a missing wall time or thread CPU time gives
	 * unavailable. For a 100 ms stall, 60 ms of thread CPU is server thread compute; 5 ms of
	 * thread CPU with 70 ms of process CPU is other threads or blocked; 5 ms with 5 ms is blocked
	 * or descheduled; 20 ms with 30 ms is mixed.
	 */
	private static String classifyStall(long wallNanos, long threadCpuNanos,
			long processCpuNanos, long gcCollectionCountDelta, long gcCollectionMillisDelta) {
		if (gcCollectionCountDelta > 0L || gcCollectionMillisDelta > 0L) return "gc_overlap";
		if (wallNanos <= 0L || threadCpuNanos < 0L) return "unavailable";
		double threadRatio = (double) threadCpuNanos / (double) wallNanos;
		if (threadRatio >= 0.50D) return "server_thread_compute";
		if (processCpuNanos < 0L) {
			// Without a process CPU figure, only a low thread ratio can be classified; anything
			// between 10% and 50% is mixed.
			return threadRatio <= 0.10D ? "blocked_or_descheduled" : "mixed_or_unattributed";
		}
		double processRatio = (double) processCpuNanos / (double) wallNanos;
		if (threadRatio <= 0.10D && processRatio <= 0.10D) return "blocked_or_descheduled";
		if (threadRatio <= 0.10D && processRatio >= 0.50D) {
			return "other_java_threads_or_blocked";
		}
		return "mixed_or_unattributed";
	}

	/**
	 * Nearest-rank percentile; it sorts the given array in place and returns 0 for an empty one.
	 * For 10 values, both p95 (9.5 rounded up to 10) and p99 (9.9 rounded up to 10) pick index 9,
	 * the largest value.
	 */
	private static long percentile(long[] values, double percentile) {
		if (values.length == 0) return 0L;
		Arrays.sort(values);
		int index = (int) Math.ceil(percentile * values.length) - 1;
		return values[Math.max(0, Math.min(index, values.length - 1))];
	}

	/**
	 * Null or empty keys are counted as "none". After maximumKeys names exist, new names are
	 * counted under "other", which can itself become one key beyond the limit.
	 */
	private static void incrementBounded(Map<String, MutableCounter> values, String requestedKey, int maximumKeys) {
		String key = requestedKey == null || requestedKey.isEmpty() ? "none" : requestedKey;
		MutableCounter current = values.get(key);
		if (current != null) current.value++;
		else if (values.size() < maximumKeys) values.put(key, new MutableCounter(1L));
		else {
			MutableCounter other = values.get("other");
			if (other == null) values.put("other", new MutableCounter(1L)); else other.value++;
		}
	}

	/**
	 * Copies counts into plain Longs, keeping insertion order.
	 */
	private static Map<String, Long> copyCounts(Map<String, MutableCounter> values) {
		Map<String, Long> copy = new LinkedHashMap<String, Long>();
		for (Map.Entry<String, MutableCounter> entry : values.entrySet()) {
			copy.put(entry.getKey(), entry.getValue().value);
		}
		return copy;
	}

	/**
	 * Null or blank input returns the fallback. Otherwise control characters below 32 and 127
	 * become '_', and the output stops at maximumLength characters; leading and trailing spaces
	 * are kept.
	 */
	private static String sanitize(String value, int maximumLength, String fallback) {
		if (value == null || value.trim().isEmpty()) return fallback;
		StringBuilder clean = new StringBuilder();
		for (int index = 0; index < value.length() && clean.length() < maximumLength; index++) {
			char current = value.charAt(index);
			clean.append(current < 32 || current == 127 ? '_' : current);
		}
		return clean.toString();
	}

	/**
	 * Checks instead of copying, so the unsampled path returns the caller's string itself when it
	 * is acceptable and allocates nothing. Names that are too long or contain control characters
	 * map to fixed marker names, and empty or whitespace-only names map to "unknown".
	 */
	private static String safeUnsampledOperationReference(String value) {
		if (value == null || value.length() == 0) return "unknown";
		if (value.length() > MAX_OPERATION_NAME_LENGTH) return "suppressed.operation_too_long";
		boolean hasVisibleCharacter = false;
		for (int index = 0; index < value.length(); index++) {
			char current = value.charAt(index);
			if (current < 32 || current == 127) return "suppressed.operation_invalid";
			if (!Character.isWhitespace(current)) hasVisibleCharacter = true;
		}
		return hasVisibleCharacter ? value : "unknown";
	}

	/**
	 * For example, 1,500,000 ns gives 1.5 ms.
	 */
	static double nanosToMillis(long nanos) { return nanos / 1_000_000.0D; }

	/**
	 * Only positive overflow is capped at Long.MAX_VALUE; every caller here adds non-negative
	 * values.
	 */
	private static long saturatingAdd(long left, long right) {
		if (right > 0L && left > Long.MAX_VALUE - right) return Long.MAX_VALUE;
		return left + right;
	}

	/**
	 * Returns -1 if either reading is unavailable, and 0 if the counter went backwards: 100 then
	 * 250 gives 150, while 250 then 100 gives 0.
	 */
	private static long nonNegativeDelta(long before, long after) {
		if (before < 0L || after < 0L) return -1L;
		return after >= before ? after - before : 0L;
	}
}
