/*
 * Stores each player's reward account as its own checksummed file in a directory beside the world
 * data file, and restores each account at most once per server. persist encodes the account to
 * NBT, frames it, writes it to a ".tmp" sibling, reads it back and compares it, atomically moves
 * it over the target, forces the file and directory, then reads and compares again. Only a fully
 * matched write marks the UUID recovered. recoverOnce loads the file under RECOVERY_MONITOR and
 * installs it into the saved data. Writes are serialized on WRITE_MONITOR, the per-server
 * recovered sets on RECOVERY_MONITOR, and clearRuntimeState empties those sets.
 */
package net.mcreator.iceeramen.systems.engagement;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.mcreator.iceeramen.systems.diagnostics.IceeServerDiagnostics;
import net.mcreator.iceeramen.systems.persistence.ServerTargetedPersistence;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.NBTSizeTracker;
import net.minecraft.server.MinecraftServer;

/** One atomic per-UUID reward account; no shared journal frame can damage another UUID. */
final class EngagementRewardAccountJournal {
	static final String DIRECTORY_NAME = "iceeramen_engagement_rewards_accounts";
	static final String FILE_SUFFIX = ".journal";
	private static final int FORMAT = 1;
	private static final int FRAME_MAGIC = 0x49524541;
	private static final int FRAME_TRAILER_MAGIC = 0x49524554;
	private static final int CHECKSUM_BYTES = 32;
	/**
	 * Four ints: magic, format, payload length and its bitwise complement.
	 */
	private static final int HEADER_BYTES = Integer.BYTES * 4;
	private static final int TRAILER_BYTES = Integer.BYTES;
	private static final int MAX_PAYLOAD_BYTES = 16 * 1024 * 1024;
	/**
	 * 16 + 16777216 + 32 + 4 = 16777268 bytes; loadSnapshot rejects any larger file before reading
	 * it.
	 */
	private static final long MAX_FRAME_BYTES =
			HEADER_BYTES + (long) MAX_PAYLOAD_BYTES + CHECKSUM_BYTES + TRAILER_BYTES;
	/**
	 * NBT tag type ids checked in decodeAccountPayload so "Format" and "SavedDataSchema" must be
	 * ints and "Account" a compound.
	 */
	private static final int TAG_INT = 3;
	private static final int TAG_COMPOUND = 10;
	/**
	 * healthy true with a null account means no file exists; healthy false means a file exists but
	 * failed a check.
	 */
	static final class LoadResult {
		final boolean healthy;
		final EngagementRewardsSavedData.AccountRecord account;
		private LoadResult(boolean healthy, EngagementRewardsSavedData.AccountRecord account) {
			this.healthy = healthy;
			this.account = account;
		}
	}

	private static final Object WRITE_MONITOR = new Object();
	private static final Object RECOVERY_MONITOR = new Object();
	/**
	 * Weak keys let a server's set be dropped once the server object is no longer strongly
	 * referenced.
	 */
	private static final Map<MinecraftServer, Set<UUID>> RECOVERED =
			new WeakHashMap<MinecraftServer, Set<UUID>>();
	private EngagementRewardAccountJournal() {
	}

	static boolean persist(MinecraftServer server,
			EngagementRewardsSavedData.AccountRecord account, String entitlementId) {
		if (server == null || account == null)
			return false;
		boolean durable = persistSnapshot(accountPath(server, account.playerId), account, entitlementId);
		// Once the write is confirmed, a later recoverOnce for this UUID returns early instead of
		// reinstalling the account from disk.
		if (durable)
			markRecovered(server, account.playerId);
		return durable;
	}

	static void recoverOnce(MinecraftServer server, EngagementRewardsSavedData data, UUID playerId) {
		if (server == null || data == null || playerId == null)
			throw new IllegalArgumentException("Engagement account recovery requires server, data, and player.");
		synchronized (RECOVERY_MONITOR) {
			Set<UUID> recovered = RECOVERED.get(server);
			if (recovered != null && recovered.contains(playerId))
				return;
			Path path = accountPath(server, playerId);
			// Used only as the size figure for the diagnostics scope; a missing file gives 0.
			long bytes = fileSize(path);
			LoadResult loaded;
			try (IceeServerDiagnostics.Scope ignored =
					 IceeServerDiagnostics.beginCritical("engagement.persistence.account_recovery",
							 Math.max(0L, bytes), "encoded_bytes")) {
				loaded = loadSnapshot(path);
			}
			// A missing file is healthy with no account and installs nothing, while a present but
			// invalid file throws before the UUID is recorded, so the next call tries again.
			if (!loaded.healthy)
				throw new IllegalStateException("Engagement reward account journal is invalid for " + playerId + ".");
			if (loaded.account != null) {
				// The file name alone is not trusted; the decoded record must carry the same UUID.
				if (!playerId.equals(loaded.account.playerId))
					throw new IllegalStateException("Engagement reward account journal identity mismatch.");
				data.installRecoveredAccount(loaded.account);
			}
			if (recovered == null) {
				recovered = new HashSet<UUID>();
				RECOVERED.put(server, recovered);
			}
			recovered.add(playerId);
		}
	}

	static void clearRuntimeState() {
		synchronized (RECOVERY_MONITOR) {
			RECOVERED.clear();
		}
	}

	static boolean persistSnapshot(Path target,
			EngagementRewardsSavedData.AccountRecord account, String entitlementId) {
		if (target == null || account == null)
			return false;
		byte[] payload;
		CompoundNBT expected;
		try {
			try (IceeServerDiagnostics.Scope ignored =
					 IceeServerDiagnostics.begin("engagement.persistence.account_encode",
							 account.entitlements.size() + account.requests.size(), "account_entries")) {
				expected = account.toNbt();
				// Encoded with saved-data schema 2; the same compound is kept as the reference for
				// the read-back comparisons.
				payload = encode(expected, 2);
			}
		} catch (IOException | RuntimeException exception) {
			return false;
		}
		// The same bounds are enforced by loadSnapshot, so a payload outside them could never be
		// read back.
		if (payload.length <= 0 || payload.length > MAX_PAYLOAD_BYTES)
			return false;
		byte[] checksum;
		try {
			checksum = sha256(payload);
		} catch (IOException exception) {
			return false;
		}
		synchronized (WRITE_MONITOR) {
			Path parent = target.getParent();
			// For example "<uuid>.journal" is staged as "<uuid>.journal.tmp" in the same
			// directory, so the move stays within one directory.
			Path temporary = target.resolveSibling(target.getFileName().toString() + ".tmp");
			try {
				boolean directoryExisted = parent != null && Files.isDirectory(parent);
				if (parent != null)
					Files.createDirectories(parent);
				// When the accounts directory was just created, its parent is forced so the new
				// directory entry is durable too.
				if (!directoryExisted && parent != null && !forceDirectory(parent.getParent()))
					return false;
				// writeFrame opens with CREATE_NEW, which fails if a stale temporary from an
				// earlier attempt is still there.
				Files.deleteIfExists(temporary);
				try (IceeServerDiagnostics.Scope ignored =
						 IceeServerDiagnostics.beginCritical("engagement.persistence.account_write_force",
								 payload.length, "encoded_bytes")) {
					writeFrame(temporary, payload, checksum);
				}
				try (IceeServerDiagnostics.Scope ignored =
						 IceeServerDiagnostics.begin("engagement.persistence.account_verify_temporary",
								 payload.length, "encoded_bytes")) {
					// A temporary that does not decode to the same account leaves the existing
					// target untouched.
					if (!matches(loadSnapshot(temporary), account, expected, entitlementId))
						return false;
				}
				try (IceeServerDiagnostics.Scope ignored =
						 IceeServerDiagnostics.beginCritical("engagement.persistence.account_atomic_install",
								 payload.length, "encoded_bytes")) {
					try {
						// Without atomic move support the method gives up instead of copying, so
						// the target is never left half-written.
						Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE,
								StandardCopyOption.REPLACE_EXISTING);
					} catch (AtomicMoveNotSupportedException exception) {
						return false;
					}
					// Forcing the installed file and then its directory keeps both the content and
					// the rename on disk.
					if (!forceInstalledFile(target))
						return false;
					if (!forceDirectory(parent))
						return false;
				}
				try (IceeServerDiagnostics.Scope ignored =
						 IceeServerDiagnostics.begin("engagement.persistence.account_verify_final",
								 payload.length, "encoded_bytes")) {
					// The durable result depends on the installed file decoding to the expected
					// account, not just on the move succeeding.
					return matches(loadSnapshot(target), account, expected, entitlementId);
				}
			} catch (IOException | RuntimeException exception) {
				return false;
			} finally {
				try {
					Files.deleteIfExists(temporary);
				} catch (IOException ignored) {
				}
			}
		}
	}

	static LoadResult loadSnapshot(Path path) {
		if (path == null || !Files.exists(path))
			return new LoadResult(true, null);
		try {
			long length = Files.size(path);
			// Length is checked before any read, so an oversized or empty file is rejected without
			// allocating its payload.
			if (!Files.isRegularFile(path) || length <= 0L || length > MAX_FRAME_BYTES)
				return new LoadResult(false, null);
			try (InputStream raw = Files.newInputStream(path);
					DataInputStream input = new DataInputStream(new BufferedInputStream(raw))) {
				int magic = input.readInt();
				int format = input.readInt();
				int payloadLength = input.readInt();
				int complement = input.readInt();
				// The complement guards the length field itself: a length of 100 must be followed
				// by -101.
				if (magic != FRAME_MAGIC || format != FORMAT
						|| payloadLength <= 0 || payloadLength > MAX_PAYLOAD_BYTES
						|| complement != ~payloadLength) {
					return new LoadResult(false, null);
				}
				byte[] payload = new byte[payloadLength];
				input.readFully(payload);
				byte[] expectedChecksum = new byte[CHECKSUM_BYTES];
				input.readFully(expectedChecksum);
				int trailer = input.readInt();
				// read() must return -1 so trailing bytes after the trailer also make the frame
				// invalid; isEqual compares the digests in full.
				if (trailer != FRAME_TRAILER_MAGIC || input.read() != -1
						|| !MessageDigest.isEqual(expectedChecksum, sha256(payload))) {
					return new LoadResult(false, null);
				}
				// A decode failure surfaces as IOException and is reported as unhealthy by the
				// catch below.
				return new LoadResult(true, decodeAccountPayload(payload));
			}
		} catch (IOException | RuntimeException exception) {
			return new LoadResult(false, null);
		}
	}

	private static boolean matches(LoadResult loaded,
			EngagementRewardsSavedData.AccountRecord expectedAccount,
			CompoundNBT expected, String entitlementId) {
		// The whole account compound must match, not just the entitlement of interest.
		if (loaded == null || !loaded.healthy || loaded.account == null
				|| !expected.equals(loaded.account.toNbt())) {
			return false;
		}
		// With no entitlement id the full-account match suffices; otherwise that entitlement must
		// exist on both sides and encode identically.
		if (entitlementId == null)
			return true;
		EngagementRewardsSavedData.Entitlement expectedEntitlement =
				expectedAccount.entitlement(entitlementId);
		EngagementRewardsSavedData.Entitlement actualEntitlement =
				loaded.account.entitlement(entitlementId);
		return expectedEntitlement != null && actualEntitlement != null
				&& expectedEntitlement.toNbt().equals(actualEntitlement.toNbt());
	}

	// Frame layout: magic, format, length, ~length, payload, SHA-256 of payload, trailer magic.
	private static void writeFrame(Path path, byte[] payload, byte[] checksum) throws IOException {
		ByteBuffer header = ByteBuffer.allocate(HEADER_BYTES);
		header.putInt(FRAME_MAGIC);
		header.putInt(FORMAT);
		header.putInt(payload.length);
		header.putInt(~payload.length);
		header.flip();
		ByteBuffer body = ByteBuffer.wrap(payload);
		ByteBuffer digest = ByteBuffer.wrap(checksum);
		ByteBuffer trailer = ByteBuffer.allocate(TRAILER_BYTES);
		trailer.putInt(FRAME_TRAILER_MAGIC);
		trailer.flip();
		try (FileChannel channel = FileChannel.open(path,
				StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)) {
			writeFully(channel, header);
			writeFully(channel, body);
			writeFully(channel, digest);
			writeFully(channel, trailer);
			// The frame is flushed to disk before the caller renames it into place.
			channel.force(true);
		}
	}

	/**
	 * A channel write may consume only part of the buffer, so this loops until it is empty.
	 */
	private static void writeFully(FileChannel channel, ByteBuffer buffer) throws IOException {
		while (buffer.hasRemaining())
			channel.write(buffer);
	}

	static byte[] encodeAccountPayload(EngagementRewardsSavedData.AccountRecord account,
			int savedDataSchema) throws IOException {
		// Rejects unsupported schemas here so a payload is never written that decodeAccountPayload
		// would refuse.
		if (account == null || !EngagementRewardsSavedData.isSupportedSchemaVersion(savedDataSchema))
			throw new IOException("Unsupported engagement account journal schema.");
		return encode(account.toNbt(), savedDataSchema);
	}

	private static byte[] encode(CompoundNBT account, int savedDataSchema) throws IOException {
		// The root carries the frame format and schema beside the account so decoding can check
		// both before building the record.
		CompoundNBT root = new CompoundNBT();
		root.func_74768_a("Format", FORMAT);
		root.func_74768_a("SavedDataSchema", savedDataSchema);
		root.func_218657_a("Account", account.func_74737_b());
		ByteArrayOutputStream bytes = new ByteArrayOutputStream(4096);
		try (DataOutputStream output = new DataOutputStream(bytes)) {
			CompressedStreamTools.func_74800_a(root, output);
			output.flush();
		}
		return bytes.toByteArray();
	}

	static EngagementRewardsSavedData.AccountRecord decodeAccountPayload(byte[] payload)
			throws IOException {
		try (DataInputStream input = new DataInputStream(new ByteArrayInputStream(payload))) {
			CompoundNBT root = CompressedStreamTools.func_152456_a(
					input, new NBTSizeTracker(MAX_PAYLOAD_BYTES * 4L));
			int savedDataSchema = root.func_74762_e("SavedDataSchema");
			// The schema value is read first but only accepted after its tag is confirmed to be an
			// int; leftover bytes after the compound are also rejected.
			if (input.read() != -1 || !root.func_150297_b("Format", TAG_INT)
					|| root.func_74762_e("Format") != FORMAT
					|| !root.func_150297_b("SavedDataSchema", TAG_INT)
					|| !EngagementRewardsSavedData.isSupportedSchemaVersion(savedDataSchema)
					|| !root.func_150297_b("Account", TAG_COMPOUND)) {
				throw new IOException("Invalid engagement account journal payload.");
			}
			return EngagementRewardsSavedData.AccountRecord.fromNbt(
					root.func_74775_l("Account"), savedDataSchema);
		} catch (RuntimeException exception) {
			throw new IOException("Invalid engagement account journal account.", exception);
		}
	}

	private static byte[] sha256(byte[] payload) throws IOException {
		try {
			return MessageDigest.getInstance("SHA-256").digest(payload);
		} catch (NoSuchAlgorithmException impossible) {
			throw new IOException("SHA-256 is unavailable.", impossible);
		}
	}

	private static Path accountPath(MinecraftServer server, UUID playerId) {
		// The account directory sits next to the world data file, for example
		// ".../iceeramen_engagement_rewards_accounts/<uuid>.journal".
		return ServerTargetedPersistence.worldDataFile(server, "iceeramen_engagement_rewards")
				.toPath().resolveSibling(DIRECTORY_NAME)
				.resolve(playerId.toString() + FILE_SUFFIX);
	}

	private static long fileSize(Path path) {
		try {
			return path != null && Files.isRegularFile(path) ? Files.size(path) : 0L;
		} catch (IOException exception) {
			return 0L;
		}
	}

	private static boolean forceDirectory(Path directory) {
		// On Windows or with no directory this reports success without forcing anything.
		if (directory == null || isWindows())
			return true;
		try (FileChannel channel = FileChannel.open(directory, StandardOpenOption.READ)) {
			channel.force(true);
			return true;
		} catch (IOException | UnsupportedOperationException exception) {
			return false;
		}
	}

	private static boolean forceInstalledFile(Path path) {
		if (path == null || !Files.isRegularFile(path))
			return false;
		// The file is reopened for writing only so the installed copy can be forced after the
		// move.
		try (FileChannel channel = FileChannel.open(path, StandardOpenOption.WRITE)) {
			channel.force(true);
			return true;
		} catch (IOException | UnsupportedOperationException exception) {
			return false;
		}
	}

	private static boolean isWindows() {
		String os = System.getProperty("os.name", "");
		// A case-insensitive prefix match on os.name; the empty default never matches.
		return os.regionMatches(true, 0, "Windows", 0, "Windows".length());
	}

	private static void markRecovered(MinecraftServer server, UUID playerId) {
		synchronized (RECOVERY_MONITOR) {
			// Mirrors the bookkeeping at the end of recoverOnce, under the same monitor.
			Set<UUID> recovered = RECOVERED.get(server);
			if (recovered == null) {
				recovered = new HashSet<UUID>();
				RECOVERED.put(server, recovered);
			}
			recovered.add(playerId);
		}
	}
}
