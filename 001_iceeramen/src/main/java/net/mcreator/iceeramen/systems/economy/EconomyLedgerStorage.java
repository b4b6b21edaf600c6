/*
 * Persists an economy ledger as one checkpoint file plus a write-ahead log in a single directory.
 * open creates the directory and log file, loads the newest readable checkpoint, replays framed
 * log records on top of it, and returns storage and state together in a Loaded pair. append checks
 * that a candidate state is exactly one sequence past the prior state and that its changed
 * accounts match the caller's expected revisions, then writes and forces a framed record that
 * carries a SHA-256 digest. Every CHECKPOINT_INTERVAL sequences it writes a checkpoint, moves it
 * into place and empties the log. Failures set the shared readOnly flag and failureReason, after
 * which append and checkpoint refuse to run.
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

/**
 * The constructor is private and only open calls it, so each instance has already loaded and
 * replayed its files; readOnly and failureReason are mutable state shared by loading, append and
 * checkpoint.
 */
final class EconomyLedgerStorage {
	/**
	 * Written into every record and checkpoint payload, and decoding rejects any other value, so
	 * changing it makes existing files unreadable.
	 */
	static final int SCHEMA_VERSION = 3;
	/**
	 * A checkpoint follows the commit whose sequence is a multiple of this, e.g. 256 or 512, so
	 * while checkpoints succeed the log holds at most 256 records between rotations.
	 */
	static final int CHECKPOINT_INTERVAL = 256;

	/**
	 * Named steps in append and checkpoint where the injector is called, so a failure can be
	 * forced between writing, forcing, renaming and rotating.
	 */
	enum FaultPoint {
		BEFORE_WAL_APPEND, AFTER_WAL_APPEND_BEFORE_FORCE, AFTER_WAL_FORCE_BEFORE_ACK, BEFORE_CHECKPOINT_RENAME, AFTER_CHECKPOINT_RENAME_BEFORE_WAL_ROTATE
	}

	/**
	 * Throwing from at makes the surrounding operation fail the same way a real I/O error would,
	 * including switching the store to read-only.
	 */
	interface FaultInjector {
		void at(FaultPoint point) throws IOException;
	}

	/**
	 * No-op injector used when open gets no injector or a null one.
	 */
	private static final FaultInjector NO_FAULTS = new FaultInjector() {
		@Override
		public void at(FaultPoint point) {
		}
	};

	private static final int RECORD_MAGIC = 0x49524557; // IREW
	private static final int CHECKPOINT_MAGIC = 0x49524543; // IREC
	private static final int FRAME_HEADER_MAGIC = 0x49525748; // IRWH
	private static final int FRAME_TRAILER_MAGIC = 0x49525754; // IRWT
	/**
	 * Header is magic, length, complement of length; trailer is length, complement, magic; a
	 * 100-byte body therefore occupies 124 bytes on disk.
	 */
	private static final int FRAME_HEADER_BYTES = Integer.BYTES * 3;
	private static final int FRAME_TRAILER_BYTES = Integer.BYTES * 3;
	/**
	 * The only delta encoding that is written or accepted.
	 */
	private static final int DELTA_KIND_COMPLETE = 1;
	/**
	 * Size of the SHA-256 digest appended after each record and checkpoint payload.
	 */
	private static final int CHECKSUM_BYTES = 32;

	private static final int MAX_RECORD_BYTES = 16 * 1024 * 1024;
	private static final int MAX_CHECKPOINT_BYTES = 256 * 1024 * 1024;

	private final Path directory;
	private final Path checkpointPath;
	private final Path previousCheckpointPath;
	private final Path checkpointTempPath;
	private final Path walPath;
	private final Path walTempPath;
	private final FaultInjector faultInjector;

	/**
	 * Set by failClosed or by a corrupt current checkpoint, and not cleared anywhere in this
	 * class.
	 */
	private boolean readOnly;
	/**
	 * Context text plus the exception message of the latest failure; empty until one occurs.
	 */
	private String failureReason = "";

	private EconomyLedgerStorage(Path directory, FaultInjector faultInjector) {
		this.directory = directory;
		this.checkpointPath = directory.resolve("economy.checkpoint");
		this.previousCheckpointPath = directory.resolve("economy.checkpoint.previous");
		this.checkpointTempPath = directory.resolve("economy.checkpoint.tmp");
		this.walPath = directory.resolve("economy.wal");
		this.walTempPath = directory.resolve("economy.wal.tmp");
		// Replacing null with the no-op injector lets every call site invoke it without a null
		// check.
		this.faultInjector = faultInjector == null ? NO_FAULTS : faultInjector;
	}

	static Loaded open(Path directory) throws IOException {
		return open(directory, NO_FAULTS);
	}

	/**
	 * Loading problems do not throw here; they mark the store read-only and return a fallback
	 * state, so callers must check isReadOnly on the returned storage. The log file is created
	 * before replay so later appends open an existing file.
	 */
	static Loaded open(Path directory, FaultInjector injector) throws IOException {
		if (directory == null)
			throw new IllegalArgumentException("Economy storage requires a directory.");
		// Every file path is resolved from this absolute, normalized directory.
		Path normalized = directory.toAbsolutePath().normalize();
		Files.createDirectories(normalized);
		EconomyLedgerStorage storage = new EconomyLedgerStorage(normalized, injector);
		storage.persistDirectoryCreation();
		storage.ensureWalExists();
		EconomyLedgerState state = storage.loadCheckpoint();
		state = storage.replayWal(state);
		return new Loaded(storage, state);
	}

	boolean isReadOnly() {
		return readOnly;
	}

	String getFailureReason() {
		return failureReason;
	}

	/**
	 * expectedRevisions maps each account that differs between prior and candidate to its revision
	 * in prior, with -1 for an account absent there. Checks before the try throw without marking
	 * the store read-only; the given transactionId is returned unchanged.
	 */
	UUID append(EconomyLedgerState prior, EconomyLedgerState candidate, UUID transactionId, String source,
			Map<UUID, Long> expectedRevisions) throws IOException {
		if (readOnly)
			throw new IOException("Economy storage is read-only: " + failureReason);
		if (prior == null || candidate == null || transactionId == null)
			throw new IllegalArgumentException("Economy commit requires states and transaction ID.");
		// E.g. a prior sequence of 41 requires a candidate sequence of 42.
		if (candidate.sequence != prior.sequence + 1L)
			throw new IllegalStateException("Economy transaction sequence is not contiguous.");
		verifyExpectedRevisions(prior, expectedRevisions);
		verifyAccountRevisionChanges(prior, candidate, expectedRevisions);
		// Only the difference is logged; replay rebuilds the candidate by applying it to the state
		// it has reached.
		byte[] deltaBytes = EconomyLedgerCodec.encodeDelta(prior, candidate);
		byte[] body = encodeRecord(candidate.sequence, transactionId, source, expectedRevisions, deltaBytes);
		if (body.length > MAX_RECORD_BYTES)
			throw new IOException("Economy WAL record exceeds cap.");
		try {
			faultInjector.at(FaultPoint.BEFORE_WAL_APPEND);
			// Length and complement appear in both header and trailer so replay can tell a torn or
			// damaged frame from a complete one.
			ByteBuffer record = ByteBuffer.allocate(FRAME_HEADER_BYTES + body.length + FRAME_TRAILER_BYTES);
			record.putInt(FRAME_HEADER_MAGIC);
			record.putInt(body.length);
			record.putInt(~body.length);
			record.put(body);
			record.putInt(body.length);
			record.putInt(~body.length);
			record.putInt(FRAME_TRAILER_MAGIC);
			record.flip();
			// APPEND places each frame at the current end of the file, after every earlier record.
			try (FileChannel channel = FileChannel.open(walPath, StandardOpenOption.CREATE,
					StandardOpenOption.WRITE, StandardOpenOption.APPEND)) {
				while (record.hasRemaining())
					channel.write(record);
				faultInjector.at(FaultPoint.AFTER_WAL_APPEND_BEFORE_FORCE);
				// The commit counts only after this force; a failure before it can leave a partial
				// frame that replay treats as an incomplete tail and truncates.
				channel.force(true);
			}
			faultInjector.at(FaultPoint.AFTER_WAL_FORCE_BEFORE_ACK);
			// The !readOnly guard gives a reason to failures checkpoint throws before its own
			// handler runs, such as the size cap, without replacing the reason checkpoint already
			// recorded.
			if (candidate.sequence % CHECKPOINT_INTERVAL == 0L) {
				try {
					checkpoint(candidate);
				} catch (IOException checkpointFailure) {
					// The WAL record is already durable, so the commit stands. The store becomes
					// read-only and keeps the checkpoint failure as its reason.
					if (!readOnly)
						failClosed("Economy checkpoint failed.", checkpointFailure);
				}
			}
			return transactionId;
		} catch (IOException exception) {
			failClosed("Economy persistence failed during commit.", exception);
			throw exception;
		} catch (RuntimeException exception) {
			failClosed("Economy persistence failed during commit.", exception);
			throw exception;
		}
	}

	/**
	 * The new checkpoint is written and forced under a temporary name, the current one is moved to
	 * the previous name, the temporary file is moved into place, and the log is emptied last. A
	 * crash between the moves leaves only the previous file, which loadCheckpoint falls back to; a
	 * crash before rotation leaves records the checkpoint already holds, which replay skips.
	 */
	void checkpoint(EconomyLedgerState state) throws IOException {
		if (readOnly)
			throw new IOException("Economy storage is read-only: " + failureReason);
		state.validate();
		byte[] checkpoint = encodeCheckpoint(state);
		if (checkpoint.length > MAX_CHECKPOINT_BYTES)
			throw new IOException("Economy checkpoint exceeds cap.");
		try {
			// Removes a leftover from an earlier failed attempt so CREATE_NEW can succeed.
			Files.deleteIfExists(checkpointTempPath);
			try (FileChannel channel = FileChannel.open(checkpointTempPath, StandardOpenOption.CREATE_NEW,
					StandardOpenOption.WRITE)) {
				ByteBuffer bytes = ByteBuffer.wrap(checkpoint);
				while (bytes.hasRemaining())
					channel.write(bytes);
				channel.force(true);
			}
			faultInjector.at(FaultPoint.BEFORE_CHECKPOINT_RENAME);
			// The first checkpoint has no current file to keep as previous.
			if (Files.exists(checkpointPath)) {
				atomicReplace(checkpointPath, previousCheckpointPath);
				// Forcing the directory after each move makes the rename itself durable before the
				// next step.
				forceDirectory();
			}
			atomicReplace(checkpointTempPath, checkpointPath);
			forceDirectory();
			faultInjector.at(FaultPoint.AFTER_CHECKPOINT_RENAME_BEFORE_WAL_ROTATE);
			rotateWal();
		} catch (IOException exception) {
			failClosed("Economy checkpoint failed.", exception);
			throw exception;
		} catch (RuntimeException exception) {
			failClosed("Economy checkpoint failed.", exception);
			throw exception;
		} finally {
			Files.deleteIfExists(checkpointTempPath);
		}
	}

	/**
	 * Order: current checkpoint if present; otherwise the previous one; otherwise an empty state.
	 * Both the missing-current and missing-both cases keep the store writable unless the previous
	 * file is corrupt.
	 */
	private EconomyLedgerState loadCheckpoint() throws IOException {
		if (!Files.exists(checkpointPath)) {
			if (Files.exists(previousCheckpointPath)) {
				try {
					return decodeCheckpoint(Files.readAllBytes(previousCheckpointPath));
				} catch (IOException exception) {
					failClosed("Previous economy checkpoint is corrupt.", exception);
					return new EconomyLedgerState();
				}
			}
			return new EconomyLedgerState();
		}
		try {
			long size = Files.size(checkpointPath);
			// Rejects an empty file or one above the cap before reading it into memory.
			if (size <= 0L || size > MAX_CHECKPOINT_BYTES)
				throw new IOException("Economy checkpoint size is invalid: " + size + ".");
			return decodeCheckpoint(Files.readAllBytes(checkpointPath));
		} catch (IOException currentFailure) {
			// Sets the reason directly so it names the current file; even when the previous
			// checkpoint decodes, the store stays read-only.
			readOnly = true;
			failureReason = "Current economy checkpoint is corrupt: " + currentFailure.getMessage();
			if (Files.exists(previousCheckpointPath)) {
				try {
					return decodeCheckpoint(Files.readAllBytes(previousCheckpointPath));
				} catch (IOException ignored) {
					// Preserve the corrupt primary diagnostic and return an inert state.
				}
			}
			return new EconomyLedgerState();
		}
	}

	/**
	 * Reads frames from the start and tracks validLength, the end of the last good frame. A
	 * partial frame at the end stops the loop and is truncated away; bad headers, trailers,
	 * checksums, duplicate IDs or sequence gaps mark the store read-only and return the state
	 * reached so far.
	 */
	private EconomyLedgerState replayWal(EconomyLedgerState initial) throws IOException {
		if (!Files.exists(walPath))
			return initial;
		long fileLength = Files.size(walPath);
		if (fileLength == 0L)
			return initial;
		EconomyLedgerState state = initial;
		long validLength = 0L;
		boolean incompleteTail = false;
		Set<UUID> transactionIds = new HashSet<UUID>();
		try (RandomAccessFile file = new RandomAccessFile(walPath.toFile(), "r")) {
			while (file.getFilePointer() < fileLength) {
				long recordStart = file.getFilePointer();
				long remaining = fileLength - recordStart;
				// Fewer than 12 bytes left cannot hold a header, so this is a torn write.
				if (remaining < FRAME_HEADER_BYTES) {
					incompleteTail = true;
					break;
				}
				int headerMagic = file.readInt();
				int length = file.readInt();
				int lengthComplement = file.readInt();
				// The length must exceed 32 so the body holds at least one byte of payload before
				// its digest.
				if (headerMagic != FRAME_HEADER_MAGIC || lengthComplement != ~length || length <= CHECKSUM_BYTES
						|| length > MAX_RECORD_BYTES)
					throw new IOException("Invalid economy WAL frame header at offset " + recordStart + ".");
				// E.g. a 100-byte body needs 112 more bytes after the header; fewer means the
				// frame was cut short.
				long framedRemainder = (long) length + FRAME_TRAILER_BYTES;
				if (fileLength - file.getFilePointer() < framedRemainder) {
					incompleteTail = true;
					break;
				}
				byte[] body = new byte[length];
				file.readFully(body);
				int trailerLength = file.readInt();
				int trailerComplement = file.readInt();
				int trailerMagic = file.readInt();
				if (trailerLength != length || trailerComplement != ~length
						|| trailerMagic != FRAME_TRAILER_MAGIC)
					throw new IOException("Invalid economy WAL frame trailer at offset " + recordStart + ".");
				DecodedRecord record = decodeRecord(body);
				// IDs must be unique across the whole log, including records skipped below.
				if (!transactionIds.add(record.transactionId))
					throw new IOException("Duplicate economy transaction UUID in WAL.");
				// Records at or below the checkpoint's sequence are already included in it, which
				// happens after a crash between checkpoint rename and log rotation; they are
				// skipped but still count as valid length.
				if (record.sequence <= state.sequence) {
					validLength = file.getFilePointer();
					continue;
				}
				if (record.sequence != state.sequence + 1L)
					throw new IOException("Economy WAL sequence gap: expected " + (state.sequence + 1L)
							+ ", found " + record.sequence + ".");
				// Replay applies the same revision checks as append, so it only rebuilds states
				// append would have accepted.
				verifyExpectedRevisions(state, record.expectedRevisions);
				EconomyLedgerState next = EconomyLedgerCodec.applyDelta(state, record.deltaBytes, record.sequence);
				verifyAccountRevisionChanges(state, next, record.expectedRevisions);
				state = next;
				validLength = file.getFilePointer();
			}
		} catch (IOException exception) {
			failClosed("Economy WAL corruption detected.", exception);
			return state;
		} catch (RuntimeException exception) {
			failClosed("Economy WAL corruption detected.", exception);
			return state;
		}
		// Skipped when the store is already read-only, so the file is left as found; truncation
		// makes the next append start at a frame boundary.
		if (incompleteTail && !readOnly) {
			try (FileChannel channel = FileChannel.open(walPath, StandardOpenOption.WRITE)) {
				channel.truncate(validLength);
				channel.force(true);
			} catch (IOException exception) {
				failClosed("Unable to remove incomplete economy WAL tail.", exception);
			}
		}
		return state;
	}

	/**
	 * Replaces the log with a forced empty file in one atomic rename instead of truncating it in
	 * place.
	 */
	private void rotateWal() throws IOException {
		Files.deleteIfExists(walTempPath);
		try (FileChannel channel = FileChannel.open(walTempPath, StandardOpenOption.CREATE_NEW,
				StandardOpenOption.WRITE)) {
			channel.force(true);
		}
		atomicReplace(walTempPath, walPath);
		forceDirectory();
	}

	/**
	 * Payload layout: magic, schema, delta kind, sequence, transaction ID, revision count, sorted
	 * ID and revision pairs, source, delta length, delta bytes; the digest follows.
	 */
	private static byte[] encodeRecord(long sequence, UUID transactionId, String source,
			Map<UUID, Long> expectedRevisions, byte[] deltaBytes) throws IOException {
		ByteArrayOutputStream payloadBytes = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(payloadBytes);
		output.writeInt(RECORD_MAGIC);
		output.writeInt(SCHEMA_VERSION);
		output.writeInt(DELTA_KIND_COMPLETE);
		output.writeLong(sequence);
		EconomyLedgerCodec.writeUuid(output, transactionId);
		List<UUID> ids = new ArrayList<UUID>(expectedRevisions.keySet());
		// Sorting makes the same map produce the same bytes whatever its iteration order.
		Collections.sort(ids, UUID_COMPARATOR);
		output.writeInt(ids.size());
		for (UUID id : ids) {
			EconomyLedgerCodec.writeUuid(output, id);
			Long revision = expectedRevisions.get(id);
			// -1 is the lowest allowed value and stands for an account absent from the prior
			// state.
			if (revision == null || revision < -1L)
				throw new IOException("Invalid expected account revision.");
			output.writeLong(revision);
		}
		// sanitizeSource cuts to 160, the same limit decodeRecord passes to readString.
		EconomyLedgerCodec.writeString(output, sanitizeSource(source));
		output.writeInt(deltaBytes.length);
		output.write(deltaBytes);
		output.flush();
		byte[] payload = payloadBytes.toByteArray();
		byte[] checksum = sha256(payload);
		ByteArrayOutputStream body = new ByteArrayOutputStream(payload.length + checksum.length);
		body.write(payload);
		body.write(checksum);
		return body.toByteArray();
	}

	/**
	 * The digest is verified before any field is parsed, so later checks only see intact payloads.
	 */
	private static DecodedRecord decodeRecord(byte[] body) throws IOException {
		if (body.length <= CHECKSUM_BYTES)
			throw new IOException("Economy WAL record is too short.");
		int payloadLength = body.length - CHECKSUM_BYTES;
		byte[] payload = new byte[payloadLength];
		byte[] expectedChecksum = new byte[CHECKSUM_BYTES];
		System.arraycopy(body, 0, payload, 0, payloadLength);
		System.arraycopy(body, payloadLength, expectedChecksum, 0, expectedChecksum.length);
		if (!MessageDigest.isEqual(expectedChecksum, sha256(payload)))
			throw new IOException("Economy WAL checksum mismatch.");
		DataInputStream input = new DataInputStream(new ByteArrayInputStream(payload));
		if (input.readInt() != RECORD_MAGIC)
			throw new IOException("Economy WAL magic mismatch.");
		int schema = input.readInt();
		if (schema != SCHEMA_VERSION)
			throw new IOException("Unsupported economy WAL schema " + schema + ".");
		if (input.readInt() != DELTA_KIND_COMPLETE)
			throw new IOException("Unsupported economy WAL delta encoding.");
		DecodedRecord record = new DecodedRecord();
		record.sequence = input.readLong();
		record.transactionId = EconomyLedgerCodec.readUuid(input);
		int revisions = input.readInt();
		// Matches the cap verifyExpectedRevisions applies when records are written.
		if (revisions < 0 || revisions > 1000000)
			throw new IOException("Invalid expected revision count.");
		for (int i = 0; i < revisions; i++) {
			UUID id = EconomyLedgerCodec.readUuid(input);
			long revision = input.readLong();
			if (revision < -1L || record.expectedRevisions.put(id, revision) != null)
				throw new IOException("Invalid or duplicate expected revision.");
		}
		record.source = EconomyLedgerCodec.readString(input, 160);
		int deltaLength = input.readInt();
		// available() on a byte-array stream is the exact number of unread bytes, so an oversized
		// length is rejected before allocation.
		if (deltaLength <= 0 || deltaLength > MAX_RECORD_BYTES
				|| deltaLength > input.available())
			throw new IOException("Invalid economy WAL delta length.");
		record.deltaBytes = new byte[deltaLength];
		input.readFully(record.deltaBytes);
		// The delta must end the payload exactly; leftover bytes fail the record.
		if (input.available() != 0)
			throw new IOException("Trailing bytes in economy WAL record.");
		return record;
	}

	/**
	 * Layout: magic, schema, sequence, state length, state bytes, then the SHA-256 digest of all
	 * of those.
	 */
	private static byte[] encodeCheckpoint(EconomyLedgerState state) throws IOException {
		byte[] stateBytes = EconomyLedgerCodec.encode(state);
		ByteArrayOutputStream payloadBytes = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(payloadBytes);
		output.writeInt(CHECKPOINT_MAGIC);
		output.writeInt(SCHEMA_VERSION);
		output.writeLong(state.sequence);
		output.writeInt(stateBytes.length);
		output.write(stateBytes);
		output.flush();
		byte[] payload = payloadBytes.toByteArray();
		byte[] checksum = sha256(payload);
		ByteArrayOutputStream complete = new ByteArrayOutputStream(payload.length + checksum.length);
		complete.write(payload);
		complete.write(checksum);
		return complete.toByteArray();
	}

	private static EconomyLedgerState decodeCheckpoint(byte[] complete) throws IOException {
		if (complete.length <= CHECKSUM_BYTES || complete.length > MAX_CHECKPOINT_BYTES)
			throw new IOException("Invalid economy checkpoint length.");
		int payloadLength = complete.length - CHECKSUM_BYTES;
		byte[] payload = new byte[payloadLength];
		byte[] checksum = new byte[CHECKSUM_BYTES];
		System.arraycopy(complete, 0, payload, 0, payloadLength);
		System.arraycopy(complete, payloadLength, checksum, 0, checksum.length);
		if (!MessageDigest.isEqual(checksum, sha256(payload)))
			throw new IOException("Economy checkpoint checksum mismatch.");
		DataInputStream input = new DataInputStream(new ByteArrayInputStream(payload));
		if (input.readInt() != CHECKPOINT_MAGIC)
			throw new IOException("Economy checkpoint magic mismatch.");
		int schema = input.readInt();
		if (schema != SCHEMA_VERSION)
			throw new IOException("Unsupported economy checkpoint schema " + schema + ".");
		long sequence = input.readLong();
		int stateLength = input.readInt();
		if (stateLength <= 0 || stateLength > MAX_CHECKPOINT_BYTES
				|| stateLength > input.available())
			throw new IOException("Invalid economy checkpoint state length.");
		byte[] stateBytes = new byte[stateLength];
		input.readFully(stateBytes);
		if (input.available() != 0)
			throw new IOException("Trailing bytes in economy checkpoint.");
		EconomyLedgerState state = EconomyLedgerCodec.decode(stateBytes);
		// The header sequence must agree with the sequence inside the decoded state.
		if (state.sequence != sequence)
			throw new IOException("Economy checkpoint sequence mismatch.");
		return state;
	}

	/**
	 * Absent accounts count as revision -1; e.g. expecting {A: 5} passes if A is at revision 5 and
	 * throws if A is at 6.
	 */
	private static void verifyExpectedRevisions(EconomyLedgerState state, Map<UUID, Long> expectedRevisions) {
		if (expectedRevisions == null || expectedRevisions.size() > 1000000)
			throw new IllegalStateException("Missing or excessive expected revisions.");
		for (Map.Entry<UUID, Long> entry : expectedRevisions.entrySet()) {
			EconomyLedgerState.Account account = state.findAccount(entry.getKey());
			long actual = account == null ? -1L : account.revision;
			if (entry.getValue() == null || entry.getValue().longValue() != actual)
				throw new IllegalStateException("Stale economy revision for " + entry.getKey()
						+ ": expected " + entry.getValue() + ", actual " + actual + ".");
		}
	}

	/**
	 * Builds the set of added, changed and removed accounts and requires it to equal the expected
	 * keys exactly. Each surviving account must then sit at expected revision plus one: A expected
	 * at 5 must be 6, and a new account expected at -1 must be 0; removed accounts need no check.
	 */
	private static void verifyAccountRevisionChanges(EconomyLedgerState prior, EconomyLedgerState candidate,
			Map<UUID, Long> expectedRevisions) throws IOException {
		Set<UUID> changed = new HashSet<UUID>();
		for (Map.Entry<UUID, EconomyLedgerState.Account> entry : candidate.accounts.entrySet()) {
			EconomyLedgerState.Account before = prior.accounts.get(entry.getKey());
			if (before == null || !EconomyLedgerCodec.sameAccount(before, entry.getValue()))
				changed.add(entry.getKey());
		}
		for (UUID id : prior.accounts.keySet()) {
			if (!candidate.accounts.containsKey(id))
				changed.add(id);
		}
		if (!changed.equals(expectedRevisions.keySet()))
			throw new IOException("Economy account delta does not match expected revisions.");
		for (Map.Entry<UUID, Long> expected : expectedRevisions.entrySet()) {
			EconomyLedgerState.Account after = candidate.accounts.get(expected.getKey());
			if (after == null)
				continue;
			long nextRevision;
			try {
				// addExact rejects an expected revision of Long.MAX_VALUE instead of wrapping to a
				// negative value.
				nextRevision = Math.addExact(expected.getValue().longValue(), 1L);
			} catch (ArithmeticException exception) {
				throw new IOException("Economy account revision overflow.", exception);
			}
			if (after.revision != nextRevision)
				throw new IOException("Economy account revision did not advance exactly once.");
		}
	}

	/**
	 * Forces the parent and grandparent so directory entries made by createDirectories reach disk;
	 * the storage directory itself is forced when the log file is first created.
	 */
	private void persistDirectoryCreation() throws IOException {
		Path parent = directory.getParent();
		if (parent != null) {
			forceDirectoryPath(parent);
			Path grandparent = parent.getParent();
			if (grandparent != null)
				forceDirectoryPath(grandparent);
		}
	}

	private void ensureWalExists() throws IOException {
		boolean existed = Files.exists(walPath);
		// CREATE leaves an existing log's contents untouched; the directory is forced only when a
		// new entry was added.
		try (FileChannel channel = FileChannel.open(walPath, StandardOpenOption.CREATE, StandardOpenOption.WRITE)) {
			channel.force(true);
		}
		if (!existed)
			forceDirectory();
	}

	/**
	 * There is no fallback to a plain move; a filesystem without atomic rename makes the
	 * checkpoint fail.
	 */
	private void atomicReplace(Path source, Path target) throws IOException {
		try {
			Files.move(source, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
		} catch (AtomicMoveNotSupportedException exception) {
			throw new IOException("The world filesystem does not support atomic economy checkpoint renames.",
					exception);
		}
	}

	private void forceDirectory() throws IOException {
		forceDirectoryPath(directory);
	}

	/**
	 * Skipped for null and on Windows; elsewhere a filesystem that cannot force a directory
	 * becomes an IOException.
	 */
	private static void forceDirectoryPath(Path directory) throws IOException {
		if (directory == null || isWindows())
			return;
		try (FileChannel channel = FileChannel.open(directory, StandardOpenOption.READ)) {
			channel.force(true);
		} catch (UnsupportedOperationException exception) {
			throw new IOException("World filesystem cannot force an economy directory.", exception);
		}
	}

	private static boolean isWindows() {
		String os = System.getProperty("os.name", "");
		// Case-insensitive prefix match, e.g. "windows server" matches.
		return os.regionMatches(true, 0, "Windows", 0, "Windows".length());
	}

	/**
	 * E.g. context "Economy checkpoint failed." with message "disk full" gives "Economy checkpoint
	 * failed. disk full"; a null or empty message leaves the context alone. Each call replaces the
	 * earlier reason.
	 */
	private void failClosed(String context, Throwable failure) {
		readOnly = true;
		String detail = failure == null ? "" : failure.getMessage();
		failureReason = context + (detail == null || detail.isEmpty() ? "" : " " + detail);
	}

	/**
	 * Null or blank input becomes "unspecified"; other text is trimmed and cut to its first 160
	 * characters.
	 */
	private static String sanitizeSource(String source) {
		if (source == null)
			return "unspecified";
		String value = source.trim();
		if (value.isEmpty())
			return "unspecified";
		return value.length() > 160
				? value.substring(0, 160) : value;
	}

	/**
	 * Gets a new digest instance per call, so no digest state is shared between calls.
	 */
	private static byte[] sha256(byte[] value) throws IOException {
		try {
			return MessageDigest.getInstance("SHA-256").digest(value);
		} catch (NoSuchAlgorithmException exception) {
			throw new IOException("SHA-256 is unavailable.", exception);
		}
	}

	/**
	 * Orders by the high 64 bits, then the low 64 bits, both compared as signed longs.
	 */
	private static final Comparator<UUID> UUID_COMPARATOR = new Comparator<UUID>() {
		@Override
		public int compare(UUID first, UUID second) {
			int most = Long.compare(first.getMostSignificantBits(), second.getMostSignificantBits());
			return most != 0 ? most : Long.compare(first.getLeastSignificantBits(), second.getLeastSignificantBits());
		}
	};

	/**
	 * LinkedHashMap keeps file order, and decodeRecord uses the return of put to detect duplicate
	 * IDs.
	 */
	private static final class DecodedRecord {
		long sequence;
		UUID transactionId;
		String source;
		byte[] deltaBytes;
		final Map<UUID, Long> expectedRevisions = new LinkedHashMap<UUID, Long>();
	}

	/**
	 * Pairs the opened storage with the state reached after checkpoint load and log replay.
	 */
	static final class Loaded {
		final EconomyLedgerStorage storage;
		final EconomyLedgerState state;

		Loaded(EconomyLedgerStorage storage, EconomyLedgerState state) {
			this.storage = storage;
			this.state = state;
		}
	}
}
