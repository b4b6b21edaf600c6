/*
 * Keeps a crash-recovery journal of receipt after-images for MiningFacilityWorldData, with one
 * cached State per server. persist appends a checksummed frame, forces it to disk and reads it
 * back, and only then applies the change to data and advances the sequence. Once the live journal
 * reaches a record or byte limit, it saves the world data, verifies the saved file and truncates
 * the journal. On first use for a server, state() reads the journal, cuts off a torn last frame,
 * replays records newer than data's stored sequence and caches the result. A failure marks that
 * State unavailable, so later calls fail until clearRuntime.
 */
package net.mcreator.iceeramen.systems.facilities;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.zip.CRC32;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.persistence.ServerTargetedPersistence;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.NBTSizeTracker;
import net.minecraft.server.MinecraftServer;

final class MiningFacilityReceiptJournal {
	static final int MAGIC = 0x494D4652;
	static final int FORMAT_VERSION = 1;
	static final int MAX_RECORD_BYTES = 1024 * 1024;
	static final int MAX_LIVE_RECORDS = 128;
	static final long MAX_LIVE_BYTES = 8L * 1024L * 1024L;
	/**
	 * Frame overhead: a 20-byte header (magic, version, sequence, length) plus the trailing CRC32,
	 * 24 bytes in all.
	 */
	private static final int FIXED_BYTES = 4 + 4 + 8 + 4 + 4;
	/**
	 * The live byte limit plus one maximum record and its framing: 8,388,608 + 1,048,576 + 24 =
	 * 9,437,208 bytes.
	 */
	static final long MAX_LIVE_FILE_BYTES = MAX_LIVE_BYTES + MAX_RECORD_BYTES + FIXED_BYTES;
	private static final String FILE_SUFFIX = ".receipts.journal";
	/**
	 * The cached State stays here even after it becomes unavailable, so a failed server keeps
	 * failing until clearRuntime.
	 */
	private static final Map<MinecraftServer, State> STATES = new WeakHashMap<>();

	private MiningFacilityReceiptJournal() {
	}

	/**
	 * True only when the journal for this server was recovered, or already is, and is still
	 * usable; the first call does the recovery.
	 */
	static synchronized boolean replay(MinecraftServer server, MiningFacilityWorldData data) {
		return state(server, data) != null;
	}

	static synchronized boolean persist(MinecraftServer server, MiningFacilityWorldData data, String key,
			@Nullable CompoundNBT receipt) {
		State state = state(server, data);
		// A nextSequence of zero or below means the sequence space ran out after Long.MAX_VALUE.
		if (state == null || !state.available || state.nextSequence <= 0L) {
			return false;
		}
		long sequence = state.nextSequence;
		try {
			byte[] encoded = encodeRecord(sequence, key, receipt);
			// The record is durable before data changes, so a crash between these two steps leaves
			// a record that state() replays on the next start.
			appendAndVerify(state.path, encoded);
			if (!data.applyReceiptJournalAfterImage(sequence, key, receipt)) {
				// The journal now holds a record that data rejected, so the State is closed to
				// further writes.
				state.available = false;
				return false;
			}
			// The sequence advances only after both the append and the apply succeed; at
			// Long.MAX_VALUE it becomes -1 and later persists return false.
			state.nextSequence = sequence == Long.MAX_VALUE ? -1L : sequence + 1L;
			state.recordCount++;
			state.byteCount += encoded.length;
			if (liveCheckpointRequired(state.byteCount, state.recordCount)) {
				try {
					checkpointCanonical(server, data, state);
				} catch (IOException | RuntimeException e) {
					// The record is already journaled and applied, so the persist still succeeded.
					state.available = false;
					data.quarantineReceiptJournalFailure();
				}
			}
			return true;
		} catch (IOException | RuntimeException e) {
			state.available = false;
			return false;
		}
	}

	/**
	 * Drops every cached State, so the next access rereads and replays each journal and clears any
	 * unavailable flags.
	 */
	static synchronized void clearRuntime() {
		STATES.clear();
	}

	static synchronized boolean onCanonicalCheckpoint(MinecraftServer server, MiningFacilityWorldData data,
			CompoundNBT saved) {
		if (server == null || data == null || saved == null || data.isQuarantined()) {
			return false;
		}
		State state = state(server, data);
		// Compaction runs only when saved matches the current func_189551_b output, so the
		// checkpoint holds every change applied so far.
		if (state == null || !saved.equals(data.func_189551_b(new CompoundNBT()))) {
			return false;
		}
		try {
			return compactIfSubsumed(state, saved.func_74763_f("ReceiptJournalSequence"));
		} catch (IOException | RuntimeException e) {
			state.available = false;
			data.quarantineReceiptJournalFailure();
			return false;
		}
	}

	/**
	 * For example, 128 records of any size or 8,388,608 bytes in fewer records both require a
	 * checkpoint.
	 */
	static boolean liveCheckpointRequired(long byteCount, int recordCount) {
		return byteCount >= MAX_LIVE_BYTES || recordCount >= MAX_LIVE_RECORDS;
	}

	@Nullable
	private static State state(MinecraftServer server, MiningFacilityWorldData data) {
		if (server == null || data == null || data.isQuarantined()) {
			return null;
		}
		State existing = STATES.get(server);
		if (existing != null) {
			return existing.available ? existing : null;
		}
		Path path = journalPath(server);
		State created = new State(path);
		// The State is stored before recovery runs, so a failed recovery stays cached as
		// unavailable and later calls return null instead of retrying.
		STATES.put(server, created);
		try {
			ReadResult result = readRecords(path);
			// A torn last frame from an interrupted append is cut back to the end of the last
			// complete frame.
			if (result.partialTail)
				truncateAndForce(path, result.validBytes);
			long previous = 0L;
			long maximum = data.receiptJournalSequence();
			boolean applied = false;
			for (JournalRecord record : result.records) {
				// Sequences must strictly increase from 1 upward; a repeat or a step back is
				// treated as corruption.
				if (record.sequence <= previous)
					throw new IOException("Facility receipt journal sequence is not monotonic");
				previous = record.sequence;
				maximum = Math.max(maximum, record.sequence);
				// Records at or below data's stored sequence are already in data and are skipped.
				if (record.sequence <= data.receiptJournalSequence())
					continue;
				if (!data.applyReceiptJournalAfterImage(record.sequence, record.key, record.receipt))
					throw new IOException("Facility receipt journal has a sequence gap");
				applied = true;
			}
			// If every record was already in data, the journal is emptied. For example, with data
			// at 40 and records 38 to 40, the file is truncated and nextSequence becomes 41.
			if (!applied && !result.records.isEmpty() && previous <= data.receiptJournalSequence()) {
				truncateAndForce(path, 0L);
				maximum = data.receiptJournalSequence();
				created.recordCount = 0;
				created.byteCount = 0L;
			} else {
				created.recordCount = result.records.size();
				created.byteCount = result.validBytes;
			}
			created.nextSequence = maximum == Long.MAX_VALUE ? -1L : maximum + 1L;
			// Only a nextSequence of -1, left after Long.MAX_VALUE, leaves the State unavailable
			// here.
			created.available = created.nextSequence > 0L;
			if (created.available && liveCheckpointRequired(created.byteCount, created.recordCount))
				checkpointCanonical(server, data, created);
			return created.available ? created : null;
		} catch (IOException | RuntimeException e) {
			created.available = false;
			data.quarantineReceiptJournalFailure();
			return null;
		}
	}

	private static Path journalPath(MinecraftServer server) {
		return ServerTargetedPersistence.worldDataFile(server, "iceeramen_mining_facilities").toPath()
				.resolveSibling("iceeramen_mining_facilities" + FILE_SUFFIX);
	}

	private static void checkpointCanonical(MinecraftServer server, MiningFacilityWorldData data, State state)
			throws IOException {
		// The snapshot is taken before saving, so the readback is compared against exactly the
		// state that was written.
		CompoundNBT expected = data.func_189551_b(new CompoundNBT());
		ServerTargetedPersistence.saveWorldData(server, data);
		File world = ServerTargetedPersistence.worldDataFile(server, "iceeramen_mining_facilities");
		if (!world.isFile() || !ServerTargetedPersistence.forceFile(world))
			throw new IOException("Could not force bounded facility receipt checkpoint");
		CompoundNBT disk = CompressedStreamTools.func_244263_a(world);
		// The saved file may wrap the data under a "data" compound; otherwise the root compound is
		// compared.
		CompoundNBT actual = disk.func_150297_b("data", 10) ? disk.func_74775_l("data") : disk;
		if (!expected.equals(actual))
			throw new IOException("Facility receipt checkpoint exact readback mismatch");
		// The journal must be fully covered by the saved sequence; otherwise the checkpoint counts
		// as failed.
		if (!compactIfSubsumed(state, expected.func_74763_f("ReceiptJournalSequence")))
			throw new IOException("Facility receipt checkpoint did not subsume its journal");
	}

	private static boolean compactIfSubsumed(State state, long canonicalSequence) throws IOException {
		if (state == null || canonicalSequence < 0L)
			return false;
		ReadResult result = readRecords(state.path);
		// A torn tail during live running cannot come from a crash, so it is raised as an error
		// rather than truncated.
		if (result.partialTail)
			throw new IOException("Facility receipt journal developed a partial live tail");
		// For example, with canonicalSequence 130, records 1 to 130 allow truncation, but a record
		// 131 keeps the journal and returns false.
		for (JournalRecord record : result.records)
			if (record.sequence > canonicalSequence)
				return false;
		truncateAndForce(state.path, 0L);
		state.recordCount = 0;
		state.byteCount = 0L;
		return true;
	}

	private static byte[] encodeRecord(long sequence, String key, @Nullable CompoundNBT receipt) throws IOException {
		// Keys must be 1 to 160 characters with no leading or trailing whitespace; decodeRecord
		// enforces the same rule.
		if (sequence <= 0L || key == null || key.isEmpty() || key.length() > 160
				|| !key.equals(key.trim()))
			throw new IllegalArgumentException("Invalid facility receipt journal identity");
		CompoundNBT payload = new CompoundNBT();
		payload.func_74778_a("Key", key);
		// A null receipt is written as a tombstone with Deleted true and no Receipt tag.
		payload.func_74757_a("Deleted", receipt == null);
		if (receipt != null) {
			MiningFacilityReceiptValidator.requireValid(key, receipt);
			payload.func_218657_a("Receipt", receipt.func_74737_b());
		}
		byte[] nbt = encodePayload(payload);
		if (nbt.length <= 0 || nbt.length > MAX_RECORD_BYTES)
			throw new IOException("Facility receipt journal record is oversized");
		// Frame layout: magic, version, sequence, payload length, payload, then a CRC32 over all
		// of those bytes.
		ByteArrayOutputStream raw = new ByteArrayOutputStream(FIXED_BYTES + nbt.length);
		DataOutputStream out = new DataOutputStream(raw);
		out.writeInt(MAGIC);
		out.writeInt(FORMAT_VERSION);
		out.writeLong(sequence);
		out.writeInt(nbt.length);
		out.write(nbt);
		out.flush();
		byte[] prefix = raw.toByteArray();
		CRC32 crc = new CRC32();
		crc.update(prefix);
		ByteArrayOutputStream framed = new ByteArrayOutputStream(prefix.length + 4);
		DataOutputStream frame = new DataOutputStream(framed);
		frame.write(prefix);
		// The 32-bit CRC value is stored as an int; readRecords compares it in the same truncated
		// form.
		frame.writeInt((int) crc.getValue());
		frame.flush();
		return framed.toByteArray();
	}

	private static byte[] encodePayload(CompoundNBT payload) throws IOException {
		ByteArrayOutputStream raw = new ByteArrayOutputStream(1024);
		DataOutputStream out = new DataOutputStream(raw);
		CompressedStreamTools.func_74800_a(payload, out);
		out.flush();
		return raw.toByteArray();
	}

	private static CompoundNBT decodePayload(byte[] encoded) throws IOException {
		DataInputStream input = new DataInputStream(new ByteArrayInputStream(encoded));
		// The size tracker caps decoded NBT at 4 MiB, and any bytes left after the compound reject
		// the record.
		CompoundNBT payload = CompressedStreamTools.func_152456_a(input, new NBTSizeTracker(4L * 1024L * 1024L));
		if (input.read() != -1)
			throw new IOException("Trailing facility receipt journal NBT");
		return payload;
	}

	private static void appendAndVerify(Path path, byte[] encoded) throws IOException {
		if (path.getParent() != null)
			Files.createDirectories(path.getParent());
		long offset;
		try (FileChannel channel = FileChannel.open(path, StandardOpenOption.CREATE, StandardOpenOption.READ,
				StandardOpenOption.WRITE)) {
			// Appends at the current end; the offset is kept so the readback checks exactly the
			// bytes just written.
			offset = channel.size();
			channel.position(offset);
			writeFully(channel, ByteBuffer.wrap(encoded));
			channel.force(true);
		}
		// Forces the file again through ServerTargetedPersistence after the channel force; failure
		// to do so aborts the persist.
		if (!ServerTargetedPersistence.forceFile(path.toFile()))
			throw new IOException("Could not force facility receipt journal");
		byte[] actual = new byte[encoded.length];
		try (FileChannel channel = FileChannel.open(path, StandardOpenOption.READ)) {
			ByteBuffer buffer = ByteBuffer.wrap(actual);
			long position = offset;
			while (buffer.hasRemaining()) {
				int read = channel.read(buffer, position);
				if (read < 0)
					throw new EOFException("Truncated facility receipt journal readback");
				// A zero-byte read is retried at the same position until data or end of file
				// arrives.
				if (read == 0)
					continue;
				position += read;
			}
		}
		if (!Arrays.equals(encoded, actual))
			throw new IOException("Facility receipt journal readback mismatch");
	}

	private static void writeFully(FileChannel channel, ByteBuffer buffer) throws IOException {
		while (buffer.hasRemaining())
			channel.write(buffer);
	}

	private static ReadResult readRecords(Path path) throws IOException {
		ArrayList<JournalRecord> records = new ArrayList<>();
		if (!Files.exists(path))
			return new ReadResult(records, 0L, false);
		long fileSize = Files.size(path);
		long validBytes = 0L;
		boolean partialTail = false;
		try (RandomAccessFile file = new RandomAccessFile(path.toFile(), "r")) {
			while (file.getFilePointer() < fileSize) {
				long frameStart = file.getFilePointer();
				// Fewer than 20 bytes left cannot hold a header, so this is treated as a torn
				// append.
				if (fileSize - frameStart < 4 + 4 + 8 + 4) {
					partialTail = true;
					break;
				}
				int magic = file.readInt();
				int version = file.readInt();
				long sequence = file.readLong();
				int length = file.readInt();
				// A complete but malformed header is corruption, not a torn tail, and fails the
				// whole read.
				if (magic != MAGIC || version != FORMAT_VERSION || sequence <= 0L || length <= 0
						|| length > MAX_RECORD_BYTES)
					throw new IOException("Invalid facility receipt journal header");
				// Full frame size, for example 20 + 100 + 4 = 124 bytes for a 100-byte payload.
				long frameBytes = 4 + 4 + 8 + 4 + (long) length + 4;
				if (fileSize - frameStart < frameBytes) {
					partialTail = true;
					break;
				}
				byte[] payload = new byte[length];
				file.readFully(payload);
				int storedCrc = file.readInt();
				// Rebuilds the same bytes encodeRecord checksummed, so the CRC can be recomputed
				// and compared.
				byte[] prefix = encodeFramedPrefix(sequence, payload);
				CRC32 crc = new CRC32();
				crc.update(prefix);
				if ((int) crc.getValue() != storedCrc)
					throw new IOException("Facility receipt journal checksum mismatch");
				records.add(decodeRecord(sequence, payload));
				// validBytes only advances past frames that passed every check, so truncating to
				// it keeps all good records.
				validBytes = file.getFilePointer();
			}
		}
		return new ReadResult(records, validBytes, partialTail);
	}

	private static byte[] encodeFramedPrefix(long sequence, byte[] payload) throws IOException {
		ByteArrayOutputStream raw = new ByteArrayOutputStream(4 + 4 + 8 + 4 + payload.length);
		DataOutputStream out = new DataOutputStream(raw);
		out.writeInt(MAGIC);
		out.writeInt(FORMAT_VERSION);
		out.writeLong(sequence);
		out.writeInt(payload.length);
		out.write(payload);
		out.flush();
		return raw.toByteArray();
	}

	private static JournalRecord decodeRecord(long sequence, byte[] encoded) throws IOException {
		CompoundNBT payload = decodePayload(encoded);
		if (!payload.func_150297_b("Key", 8) || !payload.func_150297_b("Deleted", 1))
			throw new IOException("Facility receipt journal payload is incomplete");
		String key = payload.func_74779_i("Key");
		boolean deleted = payload.func_74767_n("Deleted");
		if (key.isEmpty() || key.length() > 160 || !key.equals(key.trim()))
			throw new IOException("Facility receipt journal key is invalid");
		CompoundNBT receipt = null;
		// A tombstone must not carry a Receipt, and a live record must carry a valid one.
		if (deleted) {
			if (payload.func_74764_b("Receipt"))
				throw new IOException("Facility receipt tombstone carries an after-image");
		} else {
			if (!payload.func_150297_b("Receipt", 10))
				throw new IOException("Facility receipt after-image is missing");
			receipt = payload.func_74775_l("Receipt").func_74737_b();
			if (!MiningFacilityReceiptValidator.isValid(key, receipt))
				throw new IOException("Facility receipt journal after-image is invalid");
		}
		return new JournalRecord(sequence, key, receipt);
	}

	private static void truncateAndForce(Path path, long size) throws IOException {
		// Emptying a journal that was never created is a no-op, so no empty file is made.
		if (!Files.exists(path) && size == 0L)
			return;
		try (FileChannel channel = FileChannel.open(path, StandardOpenOption.CREATE, StandardOpenOption.WRITE)) {
			channel.truncate(size);
			channel.force(true);
		}
		if (!ServerTargetedPersistence.forceFile(path.toFile()))
			throw new IOException("Could not force facility receipt journal truncation");
	}

	static void appendForTest(Path path, long sequence, String key, @Nullable CompoundNBT receipt) throws IOException {
		appendAndVerify(path, encodeRecord(sequence, key, receipt));
	}

	/**
	 * Applies the same torn-tail repair as recovery before returning the records.
	 */
	static List<JournalRecord> readForTest(Path path) throws IOException {
		ReadResult result = readRecords(path);
		if (result.partialTail)
			truncateAndForce(path, result.validBytes);
		return result.records;
	}

	static final class JournalRecord {
		final long sequence;
		final String key;
		final CompoundNBT receipt;

		JournalRecord(long sequence, String key, @Nullable CompoundNBT receipt) {
			this.sequence = sequence;
			this.key = key;
			this.receipt = receipt == null ? null : receipt.func_74737_b();
		}
	}

	private static final class ReadResult {
		final List<JournalRecord> records;
		final long validBytes;
		final boolean partialTail;

		ReadResult(List<JournalRecord> records, long validBytes, boolean partialTail) {
			this.records = records;
			this.validBytes = validBytes;
			this.partialTail = partialTail;
		}
	}

	/**
	 * Per-server journal position: nextSequence is the next sequence to write, or -1 once
	 * exhausted, and recordCount and byteCount measure the journal since its last truncation.
	 */
	private static final class State {
		final Path path;
		long nextSequence;
		int recordCount;
		long byteCount;
		boolean available = true;

		State(Path path) {
			this.path = path;
		}
	}
}
