/*
 * Persists the economy ledger in one directory as a checkpoint file plus a write-ahead log (WAL),
 * and rebuilds the latest state from them on open. open loads the newest readable checkpoint,
 * replays the WAL records whose sequence is higher, and stores the result as acceptedState. Every
 * later commit must pass that exact object back as its prior. Each commit encodes a checksummed
 * record, frames it, appends it to the WAL and forces it to disk, and only then advances
 * acceptedState. On sequences that are multiples of CHECKPOINT_INTERVAL, the generic path also
 * writes a new checkpoint and empties the WAL. Failures while writing files or recovering switch
 * the instance to read-only with a stored reason, after which commits and checkpoints are refused.
 */
package net.mcreator.iceeramen.systems.economy;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinWorkerThread;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.mcreator.iceeramen.systems.diagnostics.IceeServerDiagnostics;

final class EconomyLedgerStorage {
	/**
	 * Written into every WAL record and checkpoint header. Both decoders accept this value and
	 * schema 3, and pass the schema on to the codec.
	 */
	static final int SCHEMA_VERSION = 4;
	/**
	 * The generic append writes a checkpoint when the new sequence is a multiple of this, for
	 * example 256, 512 or 768. The mission Ryo and bounded paths reject those sequences.
	 */
	static final int CHECKPOINT_INTERVAL = 256;

	private static final int RECORD_MAGIC = 0x49524557, CHECKPOINT_MAGIC = 0x49524543, FRAME_HEADER_MAGIC = 0x49525748;
	/**
	 * The frame header and the trailer each hold three ints: magic, length and the length's
	 * bitwise complement. That makes 12 bytes for each.
	 */
	private static final int FRAME_TRAILER_MAGIC = 0x49525754, FRAME_HEADER_BYTES = 12, FRAME_TRAILER_BYTES = 12;
	private static final int DELTA_KIND_COMPLETE = 1;
	/**
	 * The checkpoint header is magic, schema, sequence (a long) and state length: 4 + 4 + 8 + 4 =
	 * 20 bytes. The state length sits at offset 16.
	 */
	private static final int CHECKSUM_BYTES = 32, CHECKPOINT_HEADER_BYTES = 4 + 4 + 8 + 4;
	/**
	 * The caps are 16 MiB for a WAL record body and 256 MiB for a whole checkpoint file. Both
	 * writers and readers check them.
	 */
	private static final int MAX_RECORD_BYTES = 16777216, MAX_CHECKPOINT_BYTES = 268435456;
	/**
	 * Named steps in the WAL append and checkpoint sequences where the fault injector is
	 * consulted.
	 */
	enum FaultPoint {
		BEFORE_WAL_APPEND,
		AFTER_WAL_APPEND_BEFORE_FORCE,
		AFTER_WAL_FORCE_BEFORE_ACK,
		BEFORE_CHECKPOINT_RENAME,
		AFTER_CHECKPOINT_RENAME_BEFORE_WAL_ROTATE
	}

	/**
	 * Called at each FaultPoint. Throwing an IOException there makes that step fail, and the
	 * caller then takes its normal failure handling.
	 */
	interface FaultInjector {
		void at(FaultPoint point) throws IOException;
	}

	/**
	 * Pairs the opened storage with the state recovered from disk. That state is the same object
	 * the storage holds as acceptedState, so the first commit can use it as its prior.
	 */
	static final class Loaded {
		final EconomyLedgerStorage storage;
		final EconomyLedgerState state;

		Loaded(EconomyLedgerStorage storage, EconomyLedgerState state) {
			this.storage = storage;
			this.state = state;
		}
	}

	/**
	 * A single daemon thread with an unbounded queue that encodes checkpoint frames while a
	 * boundary commit writes its WAL record. The idle thread exits after 60 seconds.
	 */
	private static final ThreadPoolExecutor CHECKPOINT_ENCODER = createCheckpointEncoder();
	/**
	 * Parallelism is the processor count minus two, clamped to 1..4. For example, 8 processors
	 * give 4, 4 give 2, and 2 give max(1, 0) = 1. Threads are renamed with their pool index.
	 */
	private static final ForkJoinPool CHECKPOINT_WORKERS = new ForkJoinPool(Math.max(1, Math.min(4, Runtime.getRuntime().availableProcessors() - 2)), new ForkJoinPool.ForkJoinWorkerThreadFactory() {
		@Override
		public ForkJoinWorkerThread newThread(ForkJoinPool pool) {
			ForkJoinWorkerThread worker = ForkJoinPool.defaultForkJoinWorkerThreadFactory.newThread(pool);
			worker.setName("IceeRamen Economy Checkpoint Worker-" + worker.getPoolIndex());
			return worker;
		}
	}, null, false);
	/**
	 * The default injector when none is given. It never throws, so production paths run every
	 * step.
	 */
	private static final FaultInjector NO_FAULTS = new FaultInjector() {
		@Override
		public void at(FaultPoint p) {
		}
	};
	/**
	 * All five files live in the same directory, so a rename between them stays inside one
	 * directory.
	 */
	private final Path directory, checkpointPath, previousCheckpointPath, checkpointTempPath, walPath, walTempPath;
	private final FaultInjector faultInjector;
	/**
	 * Set only by failClosed or a corrupt-checkpoint load, and never cleared here. Once true,
	 * append, the other append paths and checkpoint throw IOException with failureReason.
	 */
	private boolean readOnly;

	/**
	 * Empty until the instance goes read-only. Then it holds the context plus the error message.
	 */
	private String failureReason = "";
	/**
	 * Compared by identity, not equality. A commit whose prior is any other object is rejected,
	 * even if it has equal contents.
	 */
	private EconomyLedgerState acceptedState;
	/**
	 * Initial buffer size for the next checkpoint encoding. It stays 0 until a checkpoint is
	 * loaded or written, and is then derived from that file's size.
	 */
	private int checkpointCapacityHint;

	private EconomyLedgerStorage(Path directory, FaultInjector injector) {
		this.directory = directory;
		this.checkpointPath = directory.resolve("economy.checkpoint");
		this.previousCheckpointPath = directory.resolve("economy.checkpoint.previous");
		this.checkpointTempPath = directory.resolve("economy.checkpoint.tmp");
		this.walPath = directory.resolve("economy.wal");
		this.walTempPath = directory.resolve("economy.wal.tmp");
		// A null injector is replaced with NO_FAULTS, so faultInjector.at can be called without
		// null checks.
		this.faultInjector = injector == null ? NO_FAULTS : injector;
	}

	/**
	 * Opens with no fault injection.
	 */
	static Loaded open(Path input) throws IOException {
		return open(input, NO_FAULTS);
	}

	static Loaded open(Path input, FaultInjector injector) throws IOException {
		if (input == null)
			throw new IllegalArgumentException("Economy storage requires a directory.");
		// Normalizing to an absolute path makes getParent in persistDirectoryCreation return real
		// parent directories even for a relative input.
		Path directory = input.toAbsolutePath().normalize();
		Files.createDirectories(directory);
		EconomyLedgerStorage storage = new EconomyLedgerStorage(directory, injector);
		// Forces the parent directories so that newly created directory entries are durable before
		// any file is written into them.
		storage.persistDirectoryCreation();
		storage.ensureWalExists();
		// Recovery order matters: the checkpoint gives the base state, and replayWal skips WAL
		// records already covered by it. Either step may leave the instance read-only while still
		// returning the best state recovered.
		EconomyLedgerState state = storage.loadCheckpoint();
		state = storage.replayWal(state);
		storage.acceptedState = state;
		return new Loaded(storage, state);
	}

	boolean isReadOnly() {
		return readOnly;
	}

	String getFailureReason() {
		return failureReason;
	}

	/**
	 * The generic commit path. The candidate is a complete new state with a sequence of exactly
	 * prior.sequence + 1, and expectedRevisions must list every account the candidate changes,
	 * adds or removes.
	 */
	UUID append(EconomyLedgerState prior, EconomyLedgerState candidate, UUID transactionId, String source, Map<UUID, Long> expectedRevisions) throws IOException {
		if (readOnly)
			throw new IOException("Economy storage is read-only: " + failureReason);
		if (prior == null || candidate == null || transactionId == null)
			throw new IllegalArgumentException("Economy commit requires states and transaction ID.");
		// For example, a prior at sequence 41 accepts only a candidate at 42.
		if (candidate.sequence != prior.sequence + 1L)
			throw new IllegalStateException("Economy transaction sequence is not contiguous.");
		// Guards against committing on top of a state that storage never accepted, such as a stale
		// copy held after another commit.
		if (prior != acceptedState)
			throw new IllegalStateException("Economy commit prior is not the last state accepted by storage.");
		// At a checkpoint boundary, checkpoint encoding of the candidate starts on the encoder
		// thread. It then overlaps revision checks, delta encoding and the WAL force. If the
		// executor rejects the task, the result is null and checkpoint encodes synchronously.
		Future<EconomyLedgerCodec.CanonicalBuffer> checkpointFrame = candidate.sequence % CHECKPOINT_INTERVAL == 0L ? startCheckpointEncoding(candidate, checkpointCapacityHint) : null;
		try {
			return appendRecord(prior, candidate, transactionId, source, expectedRevisions, checkpointFrame);
		} finally {
			// Waits for any background encoding to finish, with its result and errors discarded,
			// even when appendRecord failed before using it. The encoder is then no longer reading
			// the candidate when append returns.
			awaitCheckpointEncoding(checkpointFrame);
		}
	}

	/**
	 * Validates, encodes and persists one generic commit. Checkpoint work happens only at boundary
	 * sequences.
	 */
	private UUID appendRecord(EconomyLedgerState prior, EconomyLedgerState candidate, UUID transactionId, String source, Map<UUID, Long> expectedRevisions, Future<EconomyLedgerCodec.CanonicalBuffer> checkpointFrame) throws IOException {
		try (IceeServerDiagnostics.Scope commit = IceeServerDiagnostics.begin("economy.storage.commit", 1L, "economy_wal")) {
			try (IceeServerDiagnostics.Scope ignored = IceeServerDiagnostics.begin("economy.storage.revision_validation", candidate.accounts.size(), "economy_wal")) {
				// These checks run outside the inner try. A stale revision or a mismatched change
				// set rejects the commit by exception without marking storage read-only.
				verifyExpectedRevisions(prior, expectedRevisions);
				// The set of accounts that differ between prior and candidate must equal the keys
				// of expectedRevisions, and each surviving listed account must advance its
				// revision by exactly one.
				verifyAccountRevisionChanges(prior, candidate, expectedRevisions);
			}
			byte[] delta;
			try (IceeServerDiagnostics.Scope ignored = IceeServerDiagnostics.begin("economy.storage.delta_encode", candidate.receipts.size(), "economy_wal")) {
				// The delta holds only what changed from prior to candidate. Replay rebuilds the
				// state with EconomyLedgerCodec.applyDelta.
				delta = EconomyLedgerCodec.encodeDelta(prior, candidate);
			}
			byte[] body;
			try (IceeServerDiagnostics.Scope ignored = IceeServerDiagnostics.begin("economy.storage.record_encode", delta.length, "economy_wal")) {
				body = encodeRecord(candidate.sequence, transactionId, source, expectedRevisions, delta);
			}
			// An oversized record is refused before any file I/O, and storage stays writable.
			if (body.length > MAX_RECORD_BYTES)
				throw new IOException("Economy WAL record exceeds cap.");
			commit.workload(body.length);
			try {
				// The WAL record is forced before any checkpoint and before acceptedState moves.
				// If the checkpoint then fails, the record is already durable and is replayed on
				// the next open, so the commit stands, but this instance stays read-only with the
				// checkpoint failure as its reason.
				appendAndForceWalRecord(body);
				if (candidate.sequence % CHECKPOINT_INTERVAL == 0L) {
					try {
						checkpoint(candidate, true, checkpointFrame);
					} catch (IOException checkpointFailure) {
						if (!readOnly)
							failClosed("Economy checkpoint failed.", checkpointFailure);
					}
				}
				// acceptedState moves only after the WAL force succeeded. A failed write leaves
				// the previous state accepted, although the instance is then read-only.
				acceptedState = candidate;
				return transactionId;
			} catch (IOException error) {
				// Any write failure makes the instance read-only. The same exception is rethrown
				// so the caller sees that the commit is not acknowledged.
				failClosed("Economy persistence failed during commit.", error);
				throw error;
			} catch (RuntimeException error) {
				failClosed("Economy persistence failed during commit.", error);
				throw error;
			}
		}
	}

	/**
	 * Commits a mission Ryo change for one player without building a full candidate state. The
	 * transition is applied to prior in place, so prior stays the accepted object afterwards.
	 */
	UUID appendIncrementalMissionRyo(EconomyLedgerState prior, EconomyLedgerState.MissionRyoTransition transition, String source) throws IOException {
		if (readOnly)
			throw new IOException("Economy storage is read-only: " + failureReason);
		if (prior == null || transition == null)
			throw new IllegalArgumentException("Mission Ryo commit requires an accepted state and transition.");
		if (prior != acceptedState)
			throw new IllegalStateException("Economy commit prior is not the last state accepted by storage.");
		// This path never writes a checkpoint, so boundary sequences must go through append.
		if (transition.sequence % CHECKPOINT_INTERVAL == 0L)
			throw new IllegalStateException("Mission Ryo checkpoint-boundary commits require the generic path.");
		// Validation and the revision check run before the diagnostics scope and before any write.
		// Their failures leave storage writable.
		prior.validateIncrementalMissionRyo(transition);
		// The only account this record may touch is the player's, with the revision the transition
		// was built against.
		Map<UUID, Long> expectedRevisions = Collections.singletonMap(transition.playerId, transition.expectedRevision);
		verifyExpectedRevisions(prior, expectedRevisions);
		try (IceeServerDiagnostics.Scope commit = IceeServerDiagnostics.begin("economy.storage.commit", 1L, "economy_wal")) {
			byte[] delta;
			try (IceeServerDiagnostics.Scope ignored = IceeServerDiagnostics.begin("economy.storage.mission_delta_encode", 2L, "economy_wal")) {
				delta = EconomyLedgerCodec.encodeIncrementalMissionRyoDelta(prior, transition);
			}
			byte[] body = encodeRecord(transition.sequence, transition.transactionId, source, expectedRevisions, delta);
			if (body.length > MAX_RECORD_BYTES)
				throw new IOException("Economy WAL record exceeds cap.");
			commit.workload(body.length);
			try {
				appendAndForceWalRecord(body);
				// The in-memory mutation happens only after the record is durable. If the WAL
				// write throws, prior is left unchanged.
				prior.acceptValidatedIncrementalMissionRyo(transition);
				// Reassigning the same object keeps the identity check in later commits satisfied.
				acceptedState = prior;
				return transition.transactionId;
			} catch (IOException error) {
				failClosed("Economy persistence failed during mission Ryo commit.", error);
				throw error;
			} catch (RuntimeException error) {
				failClosed("Economy persistence failed during mission Ryo commit.", error);
				throw error;
			}
		}
	}

	/**
	 * Commits a bounded transition in place on prior. The expected revisions come from the
	 * transition itself, and validation happens before any write, as on the mission Ryo path.
	 */
	UUID appendBounded(EconomyLedgerState prior, EconomyLedgerState.BoundedTransition transition, String source) throws IOException {
		if (readOnly)
			throw new IOException("Economy storage is read-only: " + failureReason);
		if (prior == null || transition == null)
			throw new IllegalArgumentException("Bounded economy commit requires an accepted state and transition.");
		if (prior != acceptedState)
			throw new IllegalStateException("Economy commit prior is not the last state accepted by storage.");
		// Like the mission path, this writes no checkpoint, so boundary sequences must use append.
		if (transition.sequence % CHECKPOINT_INTERVAL == 0L)
			throw new IllegalStateException("Bounded checkpoint-boundary commits require the generic path.");
		prior.validateBoundedTransition(transition);
		verifyExpectedRevisions(prior, transition.expectedRevisions);
		try (IceeServerDiagnostics.Scope commit = IceeServerDiagnostics.begin("economy.storage.commit", 1L, "economy_wal")) {
			byte[] delta;
			try (IceeServerDiagnostics.Scope ignored = IceeServerDiagnostics.begin("economy.storage.bounded_delta_encode", transition.validationEntryVisits, "economy_wal")) {
				delta = EconomyLedgerCodec.encodeBoundedDelta(prior, transition);
			}
			byte[] body = encodeRecord(transition.sequence, transition.transactionId, source, transition.expectedRevisions, delta);
			if (body.length > MAX_RECORD_BYTES)
				throw new IOException("Economy WAL record exceeds cap.");
			commit.workload(body.length);
			try {
				appendAndForceWalRecord(body);
				// Applied only after the WAL force, so a failed write leaves prior unmodified.
				prior.acceptValidatedBoundedTransition(transition);
				acceptedState = prior;
				return transition.transactionId;
			} catch (IOException error) {
				failClosed("Economy persistence failed during bounded commit.", error);
				throw error;
			} catch (RuntimeException error) {
				failClosed("Economy persistence failed during bounded commit.", error);
				throw error;
			}
		}
	}

	/**
	 * Frames the body and writes it to the end of the WAL, then forces data and metadata. For a
	 * 100-byte body the frame is 124 bytes: header magic, 100, ~100 (-101), the body, 100, -101,
	 * trailer magic. The length is repeated in the trailer, so replay can tell a torn write from a
	 * complete frame.
	 */
	private void appendAndForceWalRecord(byte[] body) throws IOException {
		faultInjector.at(FaultPoint.BEFORE_WAL_APPEND);
		ByteBuffer record = ByteBuffer.allocate(FRAME_HEADER_BYTES + body.length + FRAME_TRAILER_BYTES);
		record.putInt(FRAME_HEADER_MAGIC);
		record.putInt(body.length);
		record.putInt(~body.length);
		record.put(body);
		record.putInt(body.length);
		record.putInt(~body.length);
		record.putInt(FRAME_TRAILER_MAGIC);
		record.flip();
		try (IceeServerDiagnostics.Scope walWrite = IceeServerDiagnostics.begin("economy.storage.wal_io", body.length, "economy_wal")) {
			// APPEND positions every write at the current end of the file, so records are only
			// ever added after existing ones.
			try (FileChannel channel = FileChannel.open(walPath, StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.APPEND)) {
				// A single write may be partial, so the loop continues until the whole frame is
				// written.
				while (record.hasRemaining())
					channel.write(record);
				faultInjector.at(FaultPoint.AFTER_WAL_APPEND_BEFORE_FORCE);
				try (IceeServerDiagnostics.Scope ignored = IceeServerDiagnostics.begin("economy.storage.wal_force", body.length, "economy_wal")) {
					// force(true) also flushes file metadata such as the new length. Without it, a
					// crash could keep the bytes but lose the size change.
					channel.force(true);
				}
			}
		}
		faultInjector.at(FaultPoint.AFTER_WAL_FORCE_BEFORE_ACK);
	}

	/**
	 * A standalone checkpoint. The state is validated first, because it did not come through a
	 * commit.
	 */
	void checkpoint(EconomyLedgerState state) throws IOException {
		checkpoint(state, false, null);
	}

	/**
	 * Writes a checkpoint through a temp file and renames. The order is: write and force the temp,
	 * move the current checkpoint to previous, rename temp to current, then empty the WAL. A crash
	 * between steps leaves either the old pair or a checkpoint whose sequence covers every WAL
	 * record, which replay skips.
	 */
	private void checkpoint(EconomyLedgerState state, boolean acceptedTransition, Future<EconomyLedgerCodec.CanonicalBuffer> prefetchedCheckpoint) throws IOException {
		if (readOnly)
			throw new IOException("Economy storage is read-only: " + failureReason);
		try (IceeServerDiagnostics.Scope checkpoint = IceeServerDiagnostics.begin("economy.storage.checkpoint", 1L, "economy_checkpoint")) {
			// Committed candidates are not validated again, because the commit's revision checks
			// already ran.
			if (!acceptedTransition) {
				try (IceeServerDiagnostics.Scope ignored = IceeServerDiagnostics.begin("economy.storage.checkpoint_validation", state == null ? 0L : state.receipts.size(), "economy_checkpoint")) {
					if (state == null)
						throw new IOException("Economy checkpoint requires a state.");
					state.validate();
				}
			}
			EconomyLedgerCodec.CanonicalBuffer frame;
			try (IceeServerDiagnostics.Scope ignored = IceeServerDiagnostics.begin("economy.storage.checkpoint_encode", state.receipts.size(), "economy_checkpoint")) {
				// Uses the frame prefetched by append when there is one. Otherwise it encodes now
				// with the current capacity hint.
				frame = prefetchedCheckpoint == null ? encodeCheckpointFromValidatedState(state, checkpointCapacityHint) : awaitCheckpointFrame(prefetchedCheckpoint);
			}
			int checkpointBytes = frame.size();
			if (checkpointBytes > MAX_CHECKPOINT_BYTES)
				throw new IOException("Economy checkpoint exceeds cap.");
			checkpoint.workload(checkpointBytes);
			try {
				// Clears a temp left by an earlier crash, because CREATE_NEW below fails if the
				// file exists.
				Files.deleteIfExists(checkpointTempPath);
				try (IceeServerDiagnostics.Scope ignored = IceeServerDiagnostics.begin("economy.storage.checkpoint_temp_write", checkpointBytes, "economy_checkpoint")) {
					// CREATE_NEW makes sure this call writes into a fresh file rather than into
					// leftover content.
					try (FileChannel channel = FileChannel.open(checkpointTempPath, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)) {
						ByteBuffer bytes = ByteBuffer.wrap(frame.array(), 0, checkpointBytes);
						while (bytes.hasRemaining())
							channel.write(bytes);
						try (IceeServerDiagnostics.Scope ignored2 = IceeServerDiagnostics.begin("economy.storage.checkpoint_force", checkpointBytes, "economy_checkpoint")) {
							channel.force(true);
						}
					}
				}
				faultInjector.at(FaultPoint.BEFORE_CHECKPOINT_RENAME);
				// Keeping the old checkpoint as previous gives loadCheckpoint a fallback. If a
				// crash happens between this move and the next rename, loading uses previous and
				// replays the full WAL.
				if (Files.exists(checkpointPath)) {
					try (IceeServerDiagnostics.Scope ignored = IceeServerDiagnostics.begin("economy.storage.checkpoint_previous_rotate", checkpointBytes, "economy_checkpoint")) {
						atomicReplace(checkpointPath, previousCheckpointPath);
						forceDirectory();
					}
				}
				try (IceeServerDiagnostics.Scope ignored = IceeServerDiagnostics.begin("economy.storage.checkpoint_rename", checkpointBytes, "economy_checkpoint")) {
					// After this rename the new checkpoint is visible under its final name. The
					// directory force makes the rename itself durable.
					atomicReplace(checkpointTempPath, checkpointPath);
					forceDirectory();
				}
				faultInjector.at(FaultPoint.AFTER_CHECKPOINT_RENAME_BEFORE_WAL_ROTATE);
				try (IceeServerDiagnostics.Scope ignored = IceeServerDiagnostics.begin("economy.storage.checkpoint_wal_rotate", checkpointBytes, "economy_checkpoint")) {
					// Emptying the WAL is safe only after the checkpoint rename is durable,
					// because its records are now covered by the checkpoint sequence.
					rotateWal();
				}
				acceptedState = state;
				// The next checkpoint's buffer is sized from this one's size plus growth room.
				checkpointCapacityHint = capacityHintAfter(checkpointBytes);
			} catch (IOException error) {
				// A failure anywhere in the write, rename or rotate sequence makes the instance
				// read-only. When this runs inside appendRecord, the WAL record is already
				// durable.
				failClosed("Economy checkpoint failed.", error);
				throw error;
			} catch (RuntimeException error) {
				failClosed("Economy checkpoint failed.", error);
				throw error;
			} finally {
				// Runs on success and failure. After a successful rename the temp no longer exists
				// and this does nothing.
				Files.deleteIfExists(checkpointTempPath);
			}
		}
	}

	/**
	 * Chooses the base state for recovery. If the current checkpoint is missing it uses previous;
	 * if the current one is corrupt it also falls back to previous, but read-only. With nothing
	 * readable it uses an empty ledger.
	 */
	private EconomyLedgerState loadCheckpoint() throws IOException {
		if (!Files.exists(checkpointPath)) {
			// A missing current file with an existing previous one matches a crash between the two
			// renames in checkpoint. The storage stays writable in that case.
			if (Files.exists(previousCheckpointPath))
				try {
					return decodeCheckpoint(Files.readAllBytes(previousCheckpointPath));
				} catch (IOException error) {
					failClosed("Previous economy checkpoint is corrupt.", error);
					return new EconomyLedgerState();
				}
			return new EconomyLedgerState();
		}
		try {
			long size = Files.size(checkpointPath);
			// An empty file or one over 256 MiB is treated as corrupt before any bytes are read.
			if (size <= 0L || size > MAX_CHECKPOINT_BYTES)
				throw new IOException("Economy checkpoint size is invalid: " + size + ".");
			// The hint is set before decoding, so it reflects the file size even if decoding later
			// fails.
			checkpointCapacityHint = capacityHintAfter(size);
			return decodeCheckpoint(Files.readAllBytes(checkpointPath));
		} catch (IOException error) {
			// Any failure to read or decode the current checkpoint makes the instance read-only,
			// even when previous loads. The failure detail is kept in failureReason.
			readOnly = true;
			failureReason = "Current economy checkpoint is corrupt: " + error.getMessage();
			if (Files.exists(previousCheckpointPath))
				try {
					return decodeCheckpoint(Files.readAllBytes(previousCheckpointPath));
				} catch (IOException ignored) {
				}
			return new EconomyLedgerState();
		}
	}

	/**
	 * Reads framed records in order and applies each one whose sequence continues the state. It
	 * stops at a torn tail, which it truncates, or at corruption, which fails closed and returns
	 * the state reached so far.
	 */
	private EconomyLedgerState replayWal(EconomyLedgerState base) throws IOException {
		if (!Files.exists(walPath))
			return base;
		long fileSize = Files.size(walPath);
		if (fileSize == 0L)
			return base;
		// validBytes tracks the end of the last complete frame. It is the truncation point when
		// the tail is incomplete.
		EconomyLedgerState state = base;
		long validBytes = 0L;
		boolean incompleteTail = false;
		// Duplicate IDs are checked across the whole file, including records skipped because the
		// checkpoint already covers them.
		Set<UUID> transactionIds = new HashSet<>();
		try (RandomAccessFile file = new RandomAccessFile(walPath.toFile(), "r")) {
			while (file.getFilePointer() < fileSize) {
				long recordStart = file.getFilePointer();
				long remaining = fileSize - recordStart;
				// Fewer than 12 bytes left cannot be a full header. That is treated as an
				// interrupted append, not as corruption.
				if (remaining < FRAME_HEADER_BYTES) {
					incompleteTail = true;
					break;
				}
				int frameMagic = file.readInt(), length = file.readInt(), lengthComplement = file.readInt();
				// A length must exceed the 32-byte checksum and stay under the record cap. The
				// complement check catches a damaged length field before it is used to allocate
				// the body.
				if (frameMagic != FRAME_HEADER_MAGIC || lengthComplement != ~length || length <= CHECKSUM_BYTES || length > MAX_RECORD_BYTES)
					throw new IOException("Invalid economy WAL frame header at offset " + recordStart + ".");
				long requiredAfterHeader = (long) length + FRAME_TRAILER_BYTES;
				// A header whose declared body plus trailer runs past the file end is treated as
				// an interrupted append, not as corruption.
				if (fileSize - file.getFilePointer() < requiredAfterHeader) {
					incompleteTail = true;
					break;
				}
				byte[] body = new byte[length];
				file.readFully(body);
				int trailingLength = file.readInt(), trailingComplement = file.readInt(), trailingMagic = file.readInt();
				// The trailer must repeat the header's length and complement exactly. Otherwise
				// the frame is corrupt.
				if (trailingLength != length || trailingComplement != ~length || trailingMagic != FRAME_TRAILER_MAGIC)
					throw new IOException("Invalid economy WAL frame trailer at offset " + recordStart + ".");
				DecodedRecord record = decodeRecord(body);
				if (!transactionIds.add(record.transactionId))
					throw new IOException("Duplicate economy transaction UUID in WAL.");
				// Records at or below the checkpoint sequence are already covered by it. They are
				// skipped but still counted as valid bytes. For example, with a checkpoint at 512,
				// records 510 to 512 are skipped.
				if (record.sequence <= state.sequence) {
					validBytes = file.getFilePointer();
					continue;
				}
				// After the skipped records, each applied record must be exactly the next
				// sequence. Any gap stops replay as corruption.
				if (record.sequence != state.sequence + 1L)
					throw new IOException("Economy WAL sequence gap: expected " + (state.sequence + 1L) + ", found " + record.sequence + ".");
				// The same revision checks as a live commit run on the replayed delta. A record is
				// accepted only if it is consistent with the state before it.
				verifyExpectedRevisions(state, record.expectedRevisions);
				EconomyLedgerState next = EconomyLedgerCodec.applyDelta(state, record.deltaBytes, record.sequence, record.schema);
				verifyAccountRevisionChanges(state, next, record.expectedRevisions);
				state = next;
				validBytes = file.getFilePointer();
			}
		} catch (IOException error) {
			// Corruption stops replay. The instance keeps the state up to the last good record,
			// but goes read-only.
			failClosed("Economy WAL corruption detected.", error);
			return state;
		} catch (RuntimeException error) {
			failClosed("Economy WAL corruption detected.", error);
			return state;
		}
		// Truncation happens only while writable, so a read-only instance leaves the WAL file
		// untouched for inspection.
		if (incompleteTail && !readOnly)
			try (FileChannel channel = FileChannel.open(walPath, StandardOpenOption.WRITE)) {
				// Cuts the file back to the end of the last complete frame, so later appends start
				// at a frame boundary.
				channel.truncate(validBytes);
				channel.force(true);
			} catch (IOException error) {
				failClosed("Unable to remove incomplete economy WAL tail.", error);
			}
		return state;
	}

	/**
	 * Replaces the WAL with a new, forced, empty file by an atomic rename. A crash leaves either
	 * the old WAL or the empty one, never a partial file.
	 */
	private void rotateWal() throws IOException {
		Files.deleteIfExists(walTempPath);
		try (FileChannel channel = FileChannel.open(walTempPath, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)) {
			channel.force(true);
		}
		atomicReplace(walTempPath, walPath);
		forceDirectory();
	}

	/**
	 * Record body layout: magic, schema, delta kind, sequence, transaction UUID, revision count,
	 * sorted (UUID, revision) pairs, source, delta length, delta, then the SHA-256 of everything
	 * before it.
	 */
	private static byte[] encodeRecord(long sequence, UUID transactionId, String source, Map<UUID, Long> expectedRevisions, byte[] delta) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(body);
		out.writeInt(RECORD_MAGIC);
		out.writeInt(SCHEMA_VERSION);
		out.writeInt(DELTA_KIND_COMPLETE);
		out.writeLong(sequence);
		EconomyLedgerCodec.writeUuid(out, transactionId);
		List<UUID> ids = new ArrayList<>(expectedRevisions.keySet());
		// Sorting the IDs makes the encoded bytes, and so the checksum, independent of the map's
		// iteration order.
		Collections.sort(ids, UUID_COMPARATOR);
		out.writeInt(ids.size());
		for (UUID id : ids) {
			EconomyLedgerCodec.writeUuid(out, id);
			Long revision = expectedRevisions.get(id);
			// A revision of -1 stands for an account expected not to exist, matching
			// verifyExpectedRevisions. Anything lower is rejected.
			if (revision == null || revision < -1L)
				throw new IOException("Invalid expected account revision.");
			out.writeLong(revision);
		}
		// The source is trimmed and capped at 160 characters, the same limit decodeRecord reads
		// with.
		EconomyLedgerCodec.writeString(out, sanitizeSource(source));
		out.writeInt(delta.length);
		out.write(delta);
		out.flush();
		byte[] payload = body.toByteArray();
		// The checksum covers the whole payload, so any flipped byte fails the comparison in
		// decodeRecord.
		byte[] checksum = sha256(payload);
		ByteArrayOutputStream checked = new ByteArrayOutputStream(payload.length + checksum.length);
		checked.write(payload);
		checked.write(checksum);
		return checked.toByteArray();
	}

	/**
	 * Fields read back from one WAL record body. A LinkedHashMap keeps the revisions in their
	 * encoded, sorted order.
	 */
	private static final class DecodedRecord {
		int schema;
		long sequence;
		UUID transactionId;
		String source;
		byte[] deltaBytes;
		final Map<UUID, Long> expectedRevisions = new LinkedHashMap<>();
	}

	/**
	 * Verifies the trailing SHA-256 before parsing anything. It then reads the fields in
	 * encodeRecord's order and rejects bad counts, bad lengths or leftover bytes.
	 */
	private static DecodedRecord decodeRecord(byte[] body) throws IOException {
		if (body.length <= CHECKSUM_BYTES)
			throw new IOException("Economy WAL record is too short.");
		int payloadLength = body.length - CHECKSUM_BYTES;
		byte[] payload = new byte[payloadLength], expected = new byte[CHECKSUM_BYTES];
		System.arraycopy(body, 0, payload, 0, payloadLength);
		System.arraycopy(body, payloadLength, expected, 0, CHECKSUM_BYTES);
		// MessageDigest.isEqual compares the full digests. Any difference rejects the record
		// before its content is trusted.
		if (!MessageDigest.isEqual(expected, sha256(payload)))
			throw new IOException("Economy WAL checksum mismatch.");
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
		if (in.readInt() != RECORD_MAGIC)
			throw new IOException("Economy WAL magic mismatch.");
		int schema = in.readInt();
		// The same rule as decodeCheckpoint: schema 3 and the current schema are both accepted.
		if (schema != 3 && schema != SCHEMA_VERSION)
			throw new IOException("Unsupported economy WAL schema " + schema + ".");
		if (in.readInt() != DELTA_KIND_COMPLETE)
			throw new IOException("Unsupported economy WAL delta encoding.");
		DecodedRecord record = new DecodedRecord();
		record.schema = schema;
		record.sequence = in.readLong();
		record.transactionId = EconomyLedgerCodec.readUuid(in);
		int revisionCount = in.readInt();
		// Caps the revision count before looping, so a damaged count cannot drive a huge number of
		// reads.
		if (revisionCount < 0 || revisionCount > 1000000)
			throw new IOException("Invalid expected revision count.");
		for (int i = 0; i < revisionCount; i++) {
			UUID account = EconomyLedgerCodec.readUuid(in);
			long revision = in.readLong();
			// A put that returns a previous value means the same account appears twice. That is
			// rejected together with revisions below -1.
			if (revision < -1L || record.expectedRevisions.put(account, revision) != null)
				throw new IOException("Invalid or duplicate expected revision.");
		}
		record.source = EconomyLedgerCodec.readString(in, 160);
		int deltaLength = in.readInt();
		// Checking against in.available() refuses a delta length larger than the remaining payload
		// before the array is allocated.
		if (deltaLength <= 0 || deltaLength > MAX_RECORD_BYTES || deltaLength > in.available())
			throw new IOException("Invalid economy WAL delta length.");
		record.deltaBytes = new byte[deltaLength];
		in.readFully(record.deltaBytes);
		// Leftover bytes mean the record does not match the layout exactly, so it is rejected.
		if (in.available() != 0)
			throw new IOException("Trailing bytes in economy WAL record.");
		return record;
	}

	/**
	 * Validates the state, then encodes it with no capacity hint and returns the sealed frame as a
	 * byte array.
	 */
	private static byte[] encodeCheckpoint(EconomyLedgerState state) throws IOException {
		state.validate();
		return encodeCheckpointFromValidatedState(state, 0).toByteArray();
	}

	/**
	 * Encodes the header and state, then seals the frame. Callers must pass an already validated
	 * state.
	 */
	private static EconomyLedgerCodec.CanonicalBuffer encodeCheckpointFromValidatedState(EconomyLedgerState state, int capacityHint) throws IOException {
		EconomyLedgerCodec.CanonicalBuffer checkpoint;
		try (IceeServerDiagnostics.Scope ignored = IceeServerDiagnostics.begin("economy.storage.checkpoint_state_encode", state.receipts.size(), "economy_checkpoint")) {
			checkpoint = encodeCheckpointBody(state, capacityHint);
		}
		try (IceeServerDiagnostics.Scope ignored = IceeServerDiagnostics.begin("economy.storage.checkpoint_frame_checksum", checkpoint.size() - CHECKPOINT_HEADER_BYTES, "economy_checkpoint")) {
			sealCheckpointFrame(checkpoint);
		}
		return checkpoint;
	}

	private static EconomyLedgerCodec.CanonicalBuffer encodeCheckpointBody(EconomyLedgerState state, int capacityHint) throws IOException {
		EconomyLedgerCodec.CanonicalBuffer checkpoint = new EconomyLedgerCodec.CanonicalBuffer(capacityHint);
		DataOutputStream checkpointOut = EconomyLedgerCodec.canonicalOutput(checkpoint);
		checkpointOut.writeInt(CHECKPOINT_MAGIC);
		checkpointOut.writeInt(SCHEMA_VERSION);
		checkpointOut.writeLong(state.sequence);
		// A placeholder for the state length, which sealCheckpointFrame patches in once the size
		// is known.
		checkpointOut.writeInt(0);
		checkpointOut.flush();
		// The state body is written into the shared buffer using CHECKPOINT_WORKERS for parallel
		// parts.
		EconomyLedgerCodec.writeValidatedStateConcurrently(checkpoint, state, CHECKPOINT_WORKERS);
		return checkpoint;
	}

	private static void sealCheckpointFrame(EconomyLedgerCodec.CanonicalBuffer checkpoint) throws IOException {
		// Patch the state length placeholder written by encodeCheckpointBody, then append the checksum.
		checkpoint.putInt(CHECKPOINT_HEADER_BYTES - 4, checkpoint.size() - CHECKPOINT_HEADER_BYTES);
		// The digest covers the header, including the patched length, and the state. For a
		// 1,020-byte buffer, offset 16 receives 1,000 and a 32-byte digest follows, for 1,052
		// bytes in total.
		MessageDigest checksumDigest = sha256Digest();
		checksumDigest.update(checkpoint.array(), 0, checkpoint.size());
		checkpoint.write(checksumDigest.digest());
	}

	/**
	 * Adds one eighth plus 64 KiB to the last checkpoint size. For example, 1,000,000 bytes gives
	 * 1,000,000 + 125,000 + 65,536 = 1,190,536. The result is capped at the checkpoint limit plus
	 * 64 KiB.
	 */
	private static int capacityHintAfter(long previousBytes) {
		long hint = previousBytes + previousBytes / 8L + 64L * 1024L;
		return (int) Math.min(hint, (long) MAX_CHECKPOINT_BYTES + 64L * 1024L);
	}

	/**
	 * Encodes and seals the candidate's checkpoint frame on the encoder thread. It returns null if
	 * submission is rejected, and checkpoint then encodes synchronously.
	 */
	private static Future<EconomyLedgerCodec.CanonicalBuffer> startCheckpointEncoding(EconomyLedgerState candidate, int capacityHint) {
		try {
			return CHECKPOINT_ENCODER.submit(new Callable<EconomyLedgerCodec.CanonicalBuffer>() {
				@Override
				public EconomyLedgerCodec.CanonicalBuffer call() throws IOException {
					EconomyLedgerCodec.CanonicalBuffer frame = encodeCheckpointBody(candidate, capacityHint);
					sealCheckpointFrame(frame);
					return frame;
				}
			});
		} catch (RejectedExecutionException error) {
			return null;
		}
	}

	/**
	 * Blocks until the frame is ready. An interrupt does not abandon the wait: it is remembered
	 * and restored on exit. An IOException, RuntimeException or Error from the task is rethrown as
	 * is; any other cause is wrapped.
	 */
	private static EconomyLedgerCodec.CanonicalBuffer awaitCheckpointFrame(Future<EconomyLedgerCodec.CanonicalBuffer> future) throws IOException {
		boolean interrupted = false;
		try {
			while (true) {
				try {
					return future.get();
				} catch (InterruptedException error) {
					interrupted = true;
				} catch (ExecutionException error) {
					Throwable cause = error.getCause();
					if (cause instanceof IOException)
						throw (IOException) cause;
					if (cause instanceof RuntimeException)
						throw (RuntimeException) cause;
					if (cause instanceof Error)
						throw (Error) cause;
					throw new IOException("Economy checkpoint encoding failed.", cause);
				}
			}
		} finally {
			if (interrupted)
				Thread.currentThread().interrupt();
		}
	}

	/**
	 * Only drains a pending encoding. Its result and failures are discarded, because the commit
	 * outcome has already been decided elsewhere.
	 */
	private static void awaitCheckpointEncoding(Future<EconomyLedgerCodec.CanonicalBuffer> future) {
		if (future == null)
			return;
		try {
			awaitCheckpointFrame(future);
		} catch (IOException | RuntimeException | Error ignored) {
		}
	}

	/**
	 * Core timeout is enabled, so the single thread exits after 60 idle seconds and is recreated
	 * on the next submission. Daemon threads do not keep the JVM alive.
	 */
	private static ThreadPoolExecutor createCheckpointEncoder() {
		ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
			@Override
			public Thread newThread(Runnable task) {
				Thread worker = new Thread(task, "IceeRamen Economy Checkpoint Encoder");
				worker.setDaemon(true);
				return worker;
			}
		});
		executor.allowCoreThreadTimeOut(true);
		return executor;
	}

	/**
	 * Mirrors the checkpoint layout: a checksum over header plus state, then magic, schema,
	 * sequence and state length. It rejects trailing bytes and a state whose decoded sequence
	 * differs from the header's.
	 */
	private static EconomyLedgerState decodeCheckpoint(byte[] bytes) throws IOException {
		if (bytes.length <= CHECKSUM_BYTES || bytes.length > MAX_CHECKPOINT_BYTES)
			throw new IOException("Invalid economy checkpoint length.");
		int payloadLength = bytes.length - CHECKSUM_BYTES;
		byte[] payload = new byte[payloadLength], expected = new byte[CHECKSUM_BYTES];
		System.arraycopy(bytes, 0, payload, 0, payloadLength);
		System.arraycopy(bytes, payloadLength, expected, 0, CHECKSUM_BYTES);
		if (!MessageDigest.isEqual(expected, sha256(payload)))
			throw new IOException("Economy checkpoint checksum mismatch.");
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
		if (in.readInt() != CHECKPOINT_MAGIC)
			throw new IOException("Economy checkpoint magic mismatch.");
		int schema = in.readInt();
		if (schema != 3 && schema != SCHEMA_VERSION)
			throw new IOException("Unsupported economy checkpoint schema " + schema + ".");
		long sequence = in.readLong();
		int stateSize = in.readInt();
		if (stateSize <= 0 || stateSize > MAX_CHECKPOINT_BYTES || stateSize > in.available())
			throw new IOException("Invalid economy checkpoint state length.");
		byte[] stateBytes = new byte[stateSize];
		in.readFully(stateBytes);
		if (in.available() != 0)
			throw new IOException("Trailing bytes in economy checkpoint.");
		// The schema is passed through, so the codec can read version 3 checkpoints as well as the
		// current version.
		EconomyLedgerState state = EconomyLedgerCodec.decode(stateBytes, schema);
		if (state.sequence != sequence)
			throw new IOException("Economy checkpoint sequence mismatch.");
		return state;
	}

	/**
	 * Each expected revision must equal the account's current revision, or -1 when the account
	 * does not exist. For example, {A: 4} passes only if A exists with revision 4.
	 */
	private static void verifyExpectedRevisions(EconomyLedgerState state, Map<UUID, Long> expected) {
		// A null map or more than 1,000,000 entries is rejected up front.
		if (expected == null || expected.size() > 1000000)
			throw new IllegalStateException("Missing or excessive expected revisions.");
		for (Map.Entry<UUID, Long> entry : expected.entrySet()) {
			EconomyLedgerState.Account account = state.findAccount(entry.getKey());
			long actual = account == null ? -1L : account.revision;
			if (entry.getValue() == null || entry.getValue() != actual)
				throw new IllegalStateException("Stale economy revision for " + entry.getKey() + ": expected " + entry.getValue() + ", actual " + actual + ".");
		}
	}

	/**
	 * Computes which accounts were added, changed or removed, and requires that set to equal the
	 * expected keys exactly. Each listed account still present afterwards must carry the expected
	 * revision plus one.
	 */
	private static void verifyAccountRevisionChanges(EconomyLedgerState before, EconomyLedgerState after, Map<UUID, Long> expected) throws IOException {
		Set<UUID> changed = new HashSet<>();
		for (Map.Entry<UUID, EconomyLedgerState.Account> entry : after.accounts.entrySet()) {
			EconomyLedgerState.Account previous = before.accounts.get(entry.getKey());
			if (previous == null || !EconomyLedgerCodec.sameAccount(previous, entry.getValue()))
				changed.add(entry.getKey());
		}
		for (UUID id : before.accounts.keySet())
			if (!after.accounts.containsKey(id))
				changed.add(id);
		if (!changed.equals(expected.keySet()))
			throw new IOException("Economy account delta does not match expected revisions.");
		for (Map.Entry<UUID, Long> entry : expected.entrySet()) {
			EconomyLedgerState.Account account = after.accounts.get(entry.getKey());
			// Removed accounts have no revision to check, so only their membership in the change
			// set is enforced.
			if (account == null)
				continue;
			long expectedAfter;
			try {
				// An account expected at -1 (not existing) and then created must end at revision
				// 0. addExact turns an overflow into an IOException.
				expectedAfter = Math.addExact(entry.getValue(), 1L);
			} catch (ArithmeticException error) {
				throw new IOException("Economy account revision overflow.", error);
			}
			if (account.revision != expectedAfter)
				throw new IOException("Economy account revision did not advance exactly once.");
		}
	}

	/**
	 * Forces the parent and grandparent directories, so directory entries that createDirectories
	 * may have added at those levels reach disk.
	 */
	private void persistDirectoryCreation() throws IOException {
		Path parent = directory.getParent();
		if (parent != null) {
			forceDirectoryPath(parent);
			Path grandParent = parent.getParent();
			if (grandParent != null)
				forceDirectoryPath(grandParent);
		}
	}

	/**
	 * Creates the WAL if it is missing and forces it. The directory is forced only for a new file,
	 * so its entry is durable before any append.
	 */
	private void ensureWalExists() throws IOException {
		boolean existed = Files.exists(walPath);
		try (FileChannel channel = FileChannel.open(walPath, StandardOpenOption.CREATE, StandardOpenOption.WRITE)) {
			channel.force(true);
		}
		if (!existed)
			forceDirectory();
	}

	/**
	 * Orders by the most significant bits, then the least, both as signed longs, so encodeRecord
	 * writes revisions in a stable order.
	 */
	private static final Comparator<UUID> UUID_COMPARATOR = new Comparator<UUID>() {
		@Override
		public int compare(UUID first, UUID second) {
			int high = Long.compare(first.getMostSignificantBits(), second.getMostSignificantBits());
			return high != 0 ? high : Long.compare(first.getLeastSignificantBits(), second.getLeastSignificantBits());
		}
	};

	/**
	 * An atomic move is required. If the filesystem cannot rename atomically, this becomes an
	 * IOException, and the caller fails closed instead of falling back to a copy.
	 */
	private void atomicReplace(Path source, Path target) throws IOException {
		try {
			Files.move(source, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
		} catch (AtomicMoveNotSupportedException error) {
			throw new IOException("The world filesystem does not support atomic economy checkpoint renames.", error);
		}
	}

	private void forceDirectory() throws IOException {
		forceDirectoryPath(directory);
	}

	/**
	 * Opens the directory and forces it, so renames and creations inside it reach disk. Windows is
	 * skipped entirely, and a null path is ignored.
	 */
	private static void forceDirectoryPath(Path target) throws IOException {
		if (target == null || isWindows())
			return;
		try (FileChannel channel = FileChannel.open(target, StandardOpenOption.READ)) {
			channel.force(true);
		} catch (UnsupportedOperationException error) {
			throw new IOException("World filesystem cannot force an economy directory.", error);
		}
	}

	/**
	 * A case-insensitive prefix match on the os.name property. A missing property reads as empty,
	 * which does not match.
	 */
	private static boolean isWindows() {
		String name = System.getProperty("os.name", "");
		return name.regionMatches(true, 0, "Windows", 0, "Windows".length());
	}

	/**
	 * Marks the instance read-only and records why. For example, the context "Economy checkpoint
	 * failed." with a message "disk full" becomes "Economy checkpoint failed. disk full"; a null
	 * or empty message leaves the context alone.
	 */
	private void failClosed(String context, Throwable error) {
		readOnly = true;
		String detail = error == null ? "" : error.getMessage();
		failureReason = context + ((detail == null || detail.isEmpty()) ? "" : " " + detail);
	}

	/**
	 * A null or blank source becomes "unspecified". Otherwise it is trimmed and cut to 160
	 * characters, so "  shop  " is stored as "shop".
	 */
	private static String sanitizeSource(String source) {
		if (source == null)
			return "unspecified";
		String trimmed = source.trim();
		if (trimmed.isEmpty())
			return "unspecified";
		return trimmed.length() > 160 ? trimmed.substring(0, 160) : trimmed;
	}

	private static byte[] sha256(byte[] input) throws IOException {
		return sha256Digest().digest(input);
	}

	/**
	 * A fresh digest instance for each call, so no MessageDigest state is shared between the
	 * encoder thread and callers. A missing algorithm surfaces as an IOException.
	 */
	private static MessageDigest sha256Digest() throws IOException {
		try {
			return MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException error) {
			throw new IOException("SHA-256 is unavailable.", error);
		}
	}
}
