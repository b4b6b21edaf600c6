/*
 * Converts economy ledger state to and from a compact big-endian binary form. It also produces and
 * applies deltas between two successive states. A full state is written as five aggregate
 * counters, then sorted sections of accounts, trades, invitations, intents and receipts, each
 * preceded by a count. A delta uses the same counters followed by upsert and delete lists for each
 * section. Readers enforce count and string caps, reject duplicates and trailing bytes, and
 * validate the rebuilt state. Every writer sorts keys first, so equal states always produce
 * identical bytes.
 */
package net.mcreator.iceeramen.systems.economy;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Future;

import net.mcreator.iceeramen.systems.diagnostics.IceeServerDiagnostics;

/**
 * Binary persistence and deltas for ledger state.
 */
final class EconomyLedgerCodec {
	/**
	 * Cap on the UTF-8 byte length of every string, checked both when writing and when reading,
	 * independent of the per-field character caps passed to readString.
	 */
	private static final int MAX_STRING_BYTES = 2048;
	/**
	 * Minimum number of receipts each worker range must hold. With fewer than two such ranges the
	 * concurrent encoder falls back to the serial path, so the concurrent path needs at least
	 * 16384 receipts.
	 */
	private static final int CONCURRENT_RECEIPT_RANGE_MINIMUM = 8192;
	/**
	 * Spare bytes reserved in the target beyond the exact concurrent payload, so a few small
	 * appends after encoding do not force another array copy.
	 */
	private static final int TRAILER_RESERVE_BYTES = 64;
	/**
	 * Orders UUIDs by their most significant long, then their least significant long, both
	 * compared as signed values. This gives the sort order used for every UUID-keyed section and
	 * delete list, so output does not depend on hash map iteration order.
	 */
	private static final java.util.Comparator<UUID> UUID_COMPARATOR = new java.util.Comparator<>() {
		@Override
		public int compare(UUID first, UUID second) {
			int most = Long.compare(first.getMostSignificantBits(), second.getMostSignificantBits());
			return most != 0 ? most : Long.compare(first.getLeastSignificantBits(), second.getLeastSignificantBits());
		}
	};

	private EconomyLedgerCodec() {
	}

	/**
	 * Runs the state's own validate() before encoding, so an invalid state fails before any bytes
	 * are produced.
	 */
	static byte[] encode(EconomyLedgerState state) throws IOException {
		state.validate();
		return encodeValidatedState(state);
	}

	/**
	 * Encodes a state that the caller has already validated or freshly decoded
	 * through this codec.
	 */
	static byte[] encodeValidatedState(EconomyLedgerState state) throws IOException {
		// Starting capacity 0 is raised to the buffer's 256-byte minimum, and the buffer then
		// grows as the state is written.
		CanonicalBuffer bytes = new CanonicalBuffer(0);
		writeValidatedState(canonicalOutput(bytes), state);
		return bytes.toByteArray();
	}

	/**
	 * Writes the full state to any DataOutputStream. The ASCII fast path in writeString applies
	 * only when the stream comes from canonicalOutput.
	 */
	static void writeValidatedState(DataOutputStream stream, EconomyLedgerState state)
			throws IOException {
		if (state == null) {
			throw new IOException("Economy state encoding requires a state.");
		}
		// The prefix must come before the receipts; decode reads the sections in this exact order.
		writeStatePrefix(stream, state);
		writeReceipts(stream, state);
		// A no-op for a CanonicalBuffer, but needed when the caller passes a stream that buffers.
		stream.flush();
	}

	/**
	 * Writes the five counters and the four UUID-keyed sections. Receipts are written separately,
	 * so the concurrent encoder can build this prefix on its own worker.
	 */
	private static void writeStatePrefix(DataOutputStream output, EconomyLedgerState state)
			throws IOException {
		output.writeLong(state.sequence);
		output.writeLong(state.totalRyoMinted);
		output.writeLong(state.totalRyoSunk);
		output.writeLong(state.totalCcMinted);
		output.writeLong(state.totalCcSpent);
		writeAccounts(output, state);
		writeTrades(output, state);
		writeInvitations(output, state);
		writeIntents(output, state);
	}

	/**
	 * Encodes the state prefix and sorted receipt ranges on worker threads and
	 * appends them in the same order as the serial encoder. Small states fall
	 * back to the serial encoder.
	 */
	static void writeValidatedStateConcurrently(CanonicalBuffer target,
			final EconomyLedgerState state, ForkJoinPool workers) throws IOException {
		if (state == null) {
			throw new IOException("Economy state encoding requires a state.");
		}
		final int receiptCount = state.receipts.size();
		// The range count is the smaller of twice the pool parallelism and the number of whole
		// 8192-receipt blocks. For example, parallelism 4 with 20000 receipts gives min(8, 2) = 2
		// ranges, and 10000 receipts gives 1, which takes the serial path.
		int ranges = Math.min(workers.getParallelism() * 2,
				receiptCount / CONCURRENT_RECEIPT_RANGE_MINIMUM);
		if (ranges < 2) {
			writeValidatedState(canonicalOutput(target), state);
			return;
		}
		// Initial prefix size is guessed as 4 KiB plus 4 KiB per account, capped at 64 MiB. The
		// long arithmetic keeps large account counts from overflowing before the cap is applied;
		// for example, 10 accounts gives 45056 bytes.
		final int prefixCapacity = (int) Math.min(64L * 1024L * 1024L,
				4096L + state.accounts.size() * 4096L);
		List<Future<CanonicalBuffer>> parts = new ArrayList<>(ranges + 1);
		List<CanonicalBuffer> encoded;
		try {
			// Element 0 of parts is always the prefix, so later assembly can write it first and
			// append the receipt ranges after it.
			parts.add(workers.submit(new Callable<CanonicalBuffer>() {
				@Override
				public CanonicalBuffer call() throws IOException {
					CanonicalBuffer prefix = new CanonicalBuffer(prefixCapacity);
					writeStatePrefix(canonicalOutput(prefix), state);
					return prefix;
				}
			}));
			// Key snapshot and sort run while the prefix task may already be encoding.
			// parallelSort uses natural String order, the same order Arrays.sort gives in
			// writeReceipts, so the receipt order matches the serial encoder.
			final String[] keys = state.receipts.keySet().toArray(
					new String[receiptCount]);
			// The sort is awaited before any range task is submitted, because each range reads its
			// own slice of the sorted array.
			awaitAll(Collections.singletonList(
					workers.submit(new Callable<Void>() {
						@Override
						public Void call() {
							java.util.Arrays.parallelSort(keys);
							return null;
						}
					})));
			for (int range = 0; range < ranges; range++) {
				// Range bounds use long multiplication to avoid overflow and split keys as evenly
				// as possible. For example, 20000 keys in 2 ranges gives [0,10000) and
				// [10000,20000); consecutive ranges share their bounds, so every key is covered
				// exactly once.
				final int from = (int) ((long) keys.length * range / ranges);
				final int to = (int) ((long) keys.length * (range + 1) / ranges);
				parts.add(workers.submit(new Callable<CanonicalBuffer>() {
					@Override
					public CanonicalBuffer call() throws IOException {
						CanonicalBuffer part =
								new CanonicalBuffer((to - from) * 256);
						DataOutputStream stream = canonicalOutput(part);
						for (int index = from; index < to; index++) {
							writeReceipt(stream, state.receipts.get(keys[index]));
						}
						return part;
					}
				}));
			}
		} finally {
			// Waits for every submitted task even when a submit or the sort failed, so no worker
			// is still writing into its buffer after this method exits; any failure is rethrown by
			// the awaitAll that follows.
			awaitAllQuietly(parts);
		}
		// Gathers the parts and rethrows the first task failure. Tasks have already finished, so
		// this does not block.
		encoded = awaitAll(parts);
		// Exact payload size: the prefix, the four-byte receipt count and every range. A single
		// reserve means the appends below copy each part once, with no regrowth.
		long encodedBytes = TRAILER_RESERVE_BYTES + Integer.BYTES;
		for (CanonicalBuffer part : encoded) {
			encodedBytes += part.size();
		}
		target.reserve(encodedBytes);
		DataOutputStream canonical = canonicalOutput(target);
		// The prefix is written straight into the buffer, then the count through the
		// DataOutputStream. Mixing the two keeps byte order because DataOutputStream forwards each
		// write to the buffer immediately.
		target.write(encoded.get(0));
		// The receipt count sits between the prefix and the receipts, exactly where writeReceipts
		// puts it in the serial layout.
		canonical.writeInt(receiptCount);
		for (int index = 1; index < encoded.size(); index++) {
			target.write(encoded.get(index));
		}
		canonical.flush();
	}

	/**
	 * Waits for each future in list order and returns their results in that order; a failed task
	 * contributes null. Only the first failure cause is kept and is rethrown after all futures are
	 * done: IOException, RuntimeException and Error unchanged, any other checked exception wrapped
	 * in an IOException.
	 */
	private static <T> List<T> awaitAll(List<Future<T>> futures) throws IOException {
		List<T> results = new ArrayList<>(futures.size());
		Throwable failure = null;
		boolean interrupted = false;
		for (Future<T> future : futures) {
			// An interrupt does not abandon the wait. get() is retried until the future completes,
			// and the interrupt is only remembered.
			while (true) {
				try {
					results.add(future.get());
					break;
				} catch (InterruptedException exception) {
					interrupted = true;
				} catch (ExecutionException exception) {
					if (failure == null) {
						failure = exception.getCause();
					}
					results.add(null);
					break;
				}
			}
		}
		// Restores the interrupt flag that the retried get() calls cleared, so the caller still
		// sees the interrupt.
		if (interrupted) {
			Thread.currentThread().interrupt();
		}
		if (failure instanceof IOException) {
			throw (IOException) failure;
		}
		if (failure instanceof RuntimeException) {
			throw (RuntimeException) failure;
		}
		if (failure instanceof Error) {
			throw (Error) failure;
		}
		if (failure != null) {
			throw new IOException("Economy state encoding failed.", failure);
		}
		return results;
	}

	/**
	 * Used only to make sure all tasks have completed; the caller later calls awaitAll again to
	 * observe their outcomes.
	 */
	private static <T> void awaitAllQuietly(List<Future<T>> futures) {
		try {
			awaitAll(futures);
		} catch (IOException | RuntimeException | Error ignored) {
			// Only waits for completion; failures are reported by the caller.
		}
	}

	/**
	 * Decodes the current schema-4 layout.
	 */
	static EconomyLedgerState decode(byte[] encoded) throws IOException {
		return decode(encoded, 4);
	}

	/**
	 * Schema 3 payloads lack the reserved CC and offered CC fields, which are read as zero.
	 * Schemas other than 3 and 4 are rejected before any bytes are read.
	 */
	static EconomyLedgerState decode(byte[] encoded, int schema) throws IOException {
		requireSchema(schema);
		if (encoded == null || encoded.length == 0) {
			throw new IOException("Empty economy state.");
		}
		// On a ByteArrayInputStream, available() reports exactly the unread byte count, which the
		// trailing-byte check below depends on.
		DataInputStream input = new DataInputStream(new ByteArrayInputStream(encoded));
		EconomyLedgerState state = new EconomyLedgerState();
		try {
			state.sequence = input.readLong();
			state.totalRyoMinted = input.readLong();
			state.totalRyoSunk = input.readLong();
			state.totalCcMinted = input.readLong();
			state.totalCcSpent = input.readLong();
			// Duplicates within a section are rejected as each record is inserted. Cross-section
			// rules are left to validate().
			readAccounts(input, state, schema);
			readTrades(input, state, schema);
			readInvitations(input, state);
			readIntents(input, state);
			readReceipts(input, state);
			// Rejects input that was fully parsed but has leftover bytes, so bytes that are not
			// exactly the canonical encoding cannot be accepted silently.
			if (input.available() != 0) {
				throw new IOException("Trailing bytes in economy state.");
			}
			state.validate();
			return state;
		} catch (EOFException ex) {
			// Any read past the end surfaces as EOFException and is reported as truncation.
			// IllegalArgumentException and IllegalStateException raised while reading or
			// validating are likewise converted to IOExceptions below.
			throw new IOException("Truncated economy state.", ex);
		} catch (IllegalArgumentException ex) {
			throw new IOException("Invalid economy state value.", ex);
		} catch (IllegalStateException ex) {
			throw new IOException("Economy state conservation check failed.", ex);
		}
	}

	private static void writeAccounts(DataOutputStream output, EconomyLedgerState state)
			throws IOException {
		// Accounts are written sorted by playerId; the reader then keys each account by that same
		// playerId field.
		List<UUID> ids = sortedUuids(state.accounts);
		output.writeInt(ids.size());
		for (UUID id : ids) {
			writeAccount(output, state.accounts.get(id));
		}
	}

	private static void readAccounts(DataInputStream input, EconomyLedgerState state, int schema)
			throws IOException {
		int count = readCount(input, 1000000, "accounts");
		for (int i = 0; i < count; i++) {
			EconomyLedgerState.Account account = readAccount(input, schema);
			UUID id = account.playerId;
			// put() returns the earlier entry when the key repeats, so a second record with the
			// same id is caught without a separate lookup.
			if (state.accounts.put(id, account) != null) {
				throw new IOException("Duplicate economy account.");
			}
		}
	}

	private static void writeTrades(DataOutputStream output, EconomyLedgerState state)
			throws IOException {
		List<UUID> ids = sortedUuids(state.trades);
		output.writeInt(ids.size());
		for (UUID id : ids) {
			writeTrade(output, state.trades.get(id));
		}
	}

	private static void readTrades(DataInputStream input, EconomyLedgerState state, int schema)
			throws IOException {
		int count = readCount(input, 1000000, "trades");
		for (int i = 0; i < count; i++) {
			EconomyLedgerState.Trade trade = readTrade(input, schema);
			UUID id = trade.tradeId;
			if (state.trades.put(id, trade) != null) {
				throw new IOException("Duplicate economy trade.");
			}
		}
	}

	private static void writeInvitations(DataOutputStream output, EconomyLedgerState state)
			throws IOException {
		List<UUID> ids = sortedUuids(state.invitations);
		output.writeInt(ids.size());
		for (UUID id : ids) {
			writeInvitation(output, state.invitations.get(id));
		}
	}

	private static void readInvitations(DataInputStream input, EconomyLedgerState state)
			throws IOException {
		int count = readCount(input, 1000000, "invitations");
		for (int i = 0; i < count; i++) {
			EconomyLedgerState.Invitation invite = readInvitation(input);
			UUID id = invite.invitationId;
			if (state.invitations.put(id, invite) != null) {
				throw new IOException("Duplicate economy invitation.");
			}
		}
	}

	private static void writeIntents(DataOutputStream output, EconomyLedgerState state)
			throws IOException {
		List<UUID> ids = sortedUuids(state.intents);
		output.writeInt(ids.size());
		for (UUID id : ids) {
			writeIntent(output, state.intents.get(id));
		}
	}

	private static void readIntents(DataInputStream input, EconomyLedgerState state)
			throws IOException {
		int count = readCount(input, 1000000, "intents");
		for (int i = 0; i < count; i++) {
			EconomyLedgerState.Intent intent = readIntent(input);
			UUID id = intent.intentId;
			if (state.intents.put(id, intent) != null) {
				throw new IOException("Duplicate economy intent.");
			}
		}
	}

	private static void writeReceipts(DataOutputStream output, EconomyLedgerState state)
			throws IOException {
		String[] keys = state.receipts.keySet().toArray(new String[state.receipts.size()]);
		// Natural String order; writeValidatedStateConcurrently sorts the same way so both
		// encoders agree.
		java.util.Arrays.sort(keys);
		output.writeInt(keys.length);
		for (String key : keys) {
			writeReceipt(output, state.receipts.get(key));
		}
	}

	private static void readReceipts(DataInputStream input, EconomyLedgerState state)
			throws IOException {
		// Each count is capped at one million. A corrupt count field fails here instead of driving
		// a huge read loop.
		int count = readCount(input, 1000000, "receipts");
		for (int i = 0; i < count; i++) {
			EconomyLedgerState.Receipt receipt = readReceipt(input);
			String key = receipt.receiptKey;
			if (state.receipts.put(key, receipt) != null) {
				throw new IOException("Duplicate economy receipt.");
			}
		}
	}

	/**
	 * Encodes the difference between two states. Both states are validated,
	 * then the aggregate counters and only the records that changed are written.
	 * Upserts are ordered by key and removals are explicit and ordered.
	 */
	static byte[] encodeDelta(EconomyLedgerState prior, EconomyLedgerState candidate)
			throws IOException {
		if (prior == null || candidate == null) {
			throw new IOException("Economy delta requires prior and candidate states.");
		}
		prior.validate();
		candidate.validate();
		return encodeValidatedDelta(prior, candidate);
	}

	/**
	 * Encodes a successor against a prior state that the caller has already
	 * decoded or validated; only the candidate is validated here.
	 */
	static byte[] encodeDeltaFromAcceptedPrior(EconomyLedgerState prior, EconomyLedgerState candidate)
			throws IOException {
		if (prior == null || candidate == null) {
			throw new IOException("Economy delta requires prior and candidate states.");
		}
		// The scope is sized by the candidate's total entry count and, through try-with-resources,
		// closes even when validation throws.
		try (IceeServerDiagnostics.Scope ignored = IceeServerDiagnostics.begin(
				"economy.storage.delta_validation", stateEntryCount(candidate), "economy_wal")) {
			candidate.validate();
		}
		// The prior is used as given; only the sequence check in encodeValidatedDelta is applied
		// to it.
		return encodeValidatedDelta(prior, candidate);
	}

	/**
	 * Encodes a Ryo-only mission reward. The transition is validated before
	 * encoding; the map comparisons and receipt sort of a full delta are
	 * bypassed. The bytes have the same shape as a full delta but declare
	 * exactly one account and receipt change and no removals.
	 */
	static byte[] encodeIncrementalMissionRyoDelta(EconomyLedgerState prior,
			EconomyLedgerState.MissionRyoTransition transition) throws IOException {
		if (prior == null || transition == null) {
			throw new IOException("Mission Ryo delta requires an accepted state and transition.");
		}
		// The prior state checks the transition before anything is written, so an invalid
		// transition produces no bytes.
		prior.validateIncrementalMissionRyo(transition);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(bytes);
		// Only the sequence and total Ryo minted come from the transition; the other three
		// counters are copied from the prior because this reward changes none of them.
		output.writeLong(transition.sequence);
		output.writeLong(transition.totalRyoMinted);
		output.writeLong(prior.totalRyoSunk);
		output.writeLong(prior.totalCcMinted);
		output.writeLong(prior.totalCcSpent);
		// One account upsert and, further down, one receipt upsert, with every other list written
		// as zero entries. This keeps the byte layout applyDelta expects. applyDelta rejects the
		// bytes if the account or receipt equals the current one.
		output.writeInt(1);
		writeAccount(output, transition.account);
		output.writeInt(0); // account deletes
		output.writeInt(0); // trade upserts
		output.writeInt(0); // trade deletes
		output.writeInt(0); // invitation upserts
		output.writeInt(0); // invitation deletes
		output.writeInt(0); // intent upserts
		output.writeInt(0); // intent deletes
		output.writeInt(1);
		writeReceipt(output, transition.receipt);
		output.writeInt(0); // receipt deletes
		output.flush();
		return bytes.toByteArray();
	}

	/**
	 * Encodes the upserts and removals of a bounded transition in the same
	 * shape as a full delta, after validating the transition against the prior
	 * state.
	 */
	static byte[] encodeBoundedDelta(EconomyLedgerState prior,
			EconomyLedgerState.BoundedTransition transition) throws IOException {
		if (prior == null || transition == null) {
			throw new IOException("Bounded economy delta requires an accepted state and transition.");
		}
		// Validation happens against the prior before any bytes are built; the transition's own
		// upsert maps and delete sets supply all section contents.
		prior.validateBoundedTransition(transition);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(bytes);
		output.writeLong(transition.sequence);
		output.writeLong(transition.totalRyoMinted);
		output.writeLong(transition.totalRyoSunk);
		output.writeLong(transition.totalCcMinted);
		output.writeLong(transition.totalCcSpent);

		List<UUID> accountIds = sortedUuids(transition.accountUpserts);
		output.writeInt(accountIds.size());
		for (UUID accountId : accountIds) {
			writeAccount(output, transition.accountUpserts.get(accountId));
		}
		// Bounded transitions carry no account removals, so this count is always zero.
		output.writeInt(0); // account deletes

		List<UUID> tradeUpserts = sortedUuids(transition.tradeUpserts);
		output.writeInt(tradeUpserts.size());
		for (UUID tradeId : tradeUpserts) {
			writeTrade(output, transition.tradeUpserts.get(tradeId));
		}
		// Delete sets are copied and sorted with the same UUID order as upserts, so equal
		// transitions produce identical bytes.
		List<UUID> tradeDeletes = new ArrayList<>(transition.tradeDeletes);
		Collections.sort(tradeDeletes, UUID_COMPARATOR);
		output.writeInt(tradeDeletes.size());
		for (UUID tradeId : tradeDeletes) {
			writeUuid(output, tradeId);
		}

		List<UUID> invitationUpserts = sortedUuids(transition.invitationUpserts);
		output.writeInt(invitationUpserts.size());
		for (UUID invitationId : invitationUpserts) {
			writeInvitation(output, transition.invitationUpserts.get(invitationId));
		}
		List<UUID> invitationDeletes = new ArrayList<>(transition.invitationDeletes);
		Collections.sort(invitationDeletes, UUID_COMPARATOR);
		output.writeInt(invitationDeletes.size());
		for (UUID invitationId : invitationDeletes) {
			writeUuid(output, invitationId);
		}

		List<UUID> intentUpserts = sortedUuids(transition.intentUpserts);
		output.writeInt(intentUpserts.size());
		for (UUID intentId : intentUpserts) {
			writeIntent(output, transition.intentUpserts.get(intentId));
		}
		List<UUID> intentDeletes = new ArrayList<>(transition.intentDeletes);
		Collections.sort(intentDeletes, UUID_COMPARATOR);
		output.writeInt(intentDeletes.size());
		for (UUID intentId : intentDeletes) {
			writeUuid(output, intentId);
		}

		List<String> receiptUpserts = new ArrayList<>(transition.receiptUpserts.keySet());
		Collections.sort(receiptUpserts);
		output.writeInt(receiptUpserts.size());
		for (String receiptKey : receiptUpserts) {
			writeReceipt(output, transition.receiptUpserts.get(receiptKey));
		}
		// Receipt removals are written as bare keys in natural string order, and applyReceiptDelta
		// reads them back with readString.
		List<String> receiptDeletes = new ArrayList<>(transition.receiptDeletes);
		Collections.sort(receiptDeletes);
		output.writeInt(receiptDeletes.size());
		for (String receiptKey : receiptDeletes) {
			writeString(output, receiptKey);
		}
		output.flush();
		return bytes.toByteArray();
	}

	/**
	 * Shared by both full-delta entry points; the sequence check is the only test applied to the
	 * prior here.
	 */
	private static byte[] encodeValidatedDelta(EconomyLedgerState prior, EconomyLedgerState candidate)
			throws IOException {
		// A delta must advance exactly one step. For example, prior 41 accepts only candidate 42.
		if (candidate.sequence != prior.sequence + 1L) {
			throw new IOException("Economy delta sequence is not contiguous.");
		}
		// Comparing every record of both states is the costly part, so the whole encode runs
		// inside a diagnostics scope sized by the candidate entry count.
		try (IceeServerDiagnostics.Scope ignored = IceeServerDiagnostics.begin(
				"economy.storage.delta_comparison", stateEntryCount(candidate), "economy_wal")) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream output = new DataOutputStream(bytes);
			output.writeLong(candidate.sequence);
			output.writeLong(candidate.totalRyoMinted);
			output.writeLong(candidate.totalRyoSunk);
			output.writeLong(candidate.totalCcMinted);
			output.writeLong(candidate.totalCcSpent);
			writeAccountDelta(output, prior, candidate);
			writeTradeDelta(output, prior, candidate);
			writeInvitationDelta(output, prior, candidate);
			writeIntentDelta(output, prior, candidate);
			writeReceiptDelta(output, prior, candidate);
			output.flush();
			return bytes.toByteArray();
		}
	}

	/**
	 * Summed as long so that large section sizes cannot overflow int when added.
	 */
	private static long stateEntryCount(EconomyLedgerState state) {
		return (long) state.accounts.size() + state.trades.size() + state.invitations.size()
				+ state.intents.size() + state.receipts.size();
	}

	static EconomyLedgerState applyDelta(EconomyLedgerState prior, byte[] encoded, long expectedSequence)
			throws IOException {
		return applyDelta(prior, encoded, expectedSequence, 4);
	}

	/**
	 * Builds the successor on a copy of the prior, so a rejected delta leaves the prior unchanged.
	 */
	static EconomyLedgerState applyDelta(EconomyLedgerState prior, byte[] encoded,
			long expectedSequence, int schema) throws IOException {
		requireSchema(schema);
		if (prior == null || encoded == null || encoded.length == 0) {
			throw new IOException("Empty economy delta.");
		}
		DataInputStream input = new DataInputStream(new ByteArrayInputStream(encoded));
		EconomyLedgerState candidate = prior.copy();
		try {
			long sequence = input.readLong();
			// The encoded sequence must match both the caller's expectation and prior + 1. For
			// example, prior 41 with expected 42 accepts only 42.
			if (sequence != expectedSequence || sequence != prior.sequence + 1L) {
				throw new IOException("Economy delta sequence mismatch.");
			}
			candidate.sequence = sequence;
			candidate.totalRyoMinted = input.readLong();
			candidate.totalRyoSunk = input.readLong();
			candidate.totalCcMinted = input.readLong();
			candidate.totalCcSpent = input.readLong();
			// Sections are applied in the same order encodeValidatedDelta writes them; each one
			// checks its own records.
			applyAccountDelta(input, candidate, schema);
			applyTradeDelta(input, candidate, schema);
			applyInvitationDelta(input, candidate);
			applyIntentDelta(input, candidate);
			applyReceiptDelta(input, candidate);
			// Leftover bytes mean the payload is not a single well-formed delta, so it is
			// rejected.
			if (input.available() != 0) {
				throw new IOException("Trailing bytes in economy delta.");
			}
			// The fully patched state must pass validate() before it is returned; counter and
			// record consistency is checked here rather than per section.
			candidate.validate();
			return candidate;
		} catch (EOFException ex) {
			throw new IOException("Truncated economy delta.", ex);
		} catch (IllegalArgumentException ex) {
			throw new IOException("Invalid economy delta value.", ex);
		} catch (IllegalStateException ex) {
			throw new IOException("Economy delta conservation check failed.", ex);
		}
	}

	/**
	 * An account is upserted when it is new or differs from the prior record. Ids present only in
	 * the prior become deletes. Both lists are sorted by UUID.
	 */
	private static void writeAccountDelta(DataOutputStream output, EconomyLedgerState prior,
			EconomyLedgerState candidate) throws IOException {
		List<UUID> upserts = new ArrayList<>();
		for (UUID id : candidate.accounts.keySet()) {
			EconomyLedgerState.Account before = prior.accounts.get(id);
			EconomyLedgerState.Account after = candidate.accounts.get(id);
			// after is never null here because the id came from the candidate's own key set.
			if (before == null || !sameAccount(before, after)) {
				upserts.add(id);
			}
		}
		Collections.sort(upserts, UUID_COMPARATOR);
		output.writeInt(upserts.size());
		for (UUID id : upserts) {
			writeAccount(output, candidate.accounts.get(id));
		}
		List<UUID> deleted = deletedUuids(prior.accounts, candidate.accounts);
		output.writeInt(deleted.size());
		for (UUID id : deleted) {
			writeUuid(output, id);
		}
	}

	/**
	 * The touched set holds every id seen in this section. A second upsert of an id, or a delete
	 * of an id already upserted or deleted, is rejected. A delete of an absent id fails because
	 * remove returns null.
	 */
	private static void applyAccountDelta(DataInputStream input, EconomyLedgerState candidate,
			int schema) throws IOException {
		int upsertCount = readCount(input, 1000000, "account upserts");
		Set<UUID> touched = new HashSet<>();
		for (int index = 0; index < upsertCount; index++) {
			EconomyLedgerState.Account account = readAccount(input, schema);
			UUID id = account.playerId;
			if (!touched.add(id)) {
				throw new IOException("Duplicate account delta.");
			}
			EconomyLedgerState.Account before = candidate.accounts.get(id);
			// An upsert identical to the current record is rejected. The writer never emits
			// unchanged records, so such a record cannot come from encodeValidatedDelta.
			if (before != null && sameAccount(before, account)) {
				throw new IOException("Redundant account upsert.");
			}
			candidate.accounts.put(id, account);
		}
		int deleteCount = readCount(input, 1000000, "account deletes");
		for (int index = 0; index < deleteCount; index++) {
			UUID id = readUuid(input);
			// The short-circuit order matters: touched.add runs first, so an id that was upserted
			// and then deleted fails without removing anything.
			if (!touched.add(id) || candidate.accounts.remove(id) == null) {
				throw new IOException("Missing, duplicate, or conflicting account delete.");
			}
		}
	}

	/**
	 * Same upsert-or-delete rule as accounts, with equality by encoded bytes through sameTrade.
	 */
	private static void writeTradeDelta(DataOutputStream output, EconomyLedgerState prior,
			EconomyLedgerState candidate) throws IOException {
		List<UUID> upserts = new ArrayList<>();
		for (UUID id : candidate.trades.keySet()) {
			EconomyLedgerState.Trade before = prior.trades.get(id);
			EconomyLedgerState.Trade after = candidate.trades.get(id);
			if (before == null || !sameTrade(before, after)) {
				upserts.add(id);
			}
		}
		Collections.sort(upserts, UUID_COMPARATOR);
		output.writeInt(upserts.size());
		for (UUID id : upserts) {
			writeTrade(output, candidate.trades.get(id));
		}
		List<UUID> deleted = deletedUuids(prior.trades, candidate.trades);
		output.writeInt(deleted.size());
		for (UUID id : deleted) {
			writeUuid(output, id);
		}
	}

	/**
	 * Same rules as applyAccountDelta; the schema controls whether offers carry offered CC.
	 */
	private static void applyTradeDelta(DataInputStream input, EconomyLedgerState candidate,
			int schema) throws IOException {
		int upsertCount = readCount(input, 1000000, "trade upserts");
		Set<UUID> touched = new HashSet<>();
		for (int index = 0; index < upsertCount; index++) {
			EconomyLedgerState.Trade trade = readTrade(input, schema);
			UUID id = trade.tradeId;
			if (!touched.add(id)) {
				throw new IOException("Duplicate trade delta.");
			}
			EconomyLedgerState.Trade before = candidate.trades.get(id);
			if (before != null && sameTrade(before, trade)) {
				throw new IOException("Redundant trade upsert.");
			}
			candidate.trades.put(id, trade);
		}
		int deleteCount = readCount(input, 1000000, "trade deletes");
		for (int index = 0; index < deleteCount; index++) {
			UUID id = readUuid(input);
			if (!touched.add(id) || candidate.trades.remove(id) == null) {
				throw new IOException("Missing, duplicate, or conflicting trade delete.");
			}
		}
	}

	/**
	 * Invitations follow the same diff rule, with an identity short-cut in sameInvitation.
	 */
	private static void writeInvitationDelta(DataOutputStream output, EconomyLedgerState prior,
			EconomyLedgerState candidate) throws IOException {
		List<UUID> upserts = new ArrayList<>();
		for (UUID id : candidate.invitations.keySet()) {
			EconomyLedgerState.Invitation before = prior.invitations.get(id);
			EconomyLedgerState.Invitation after = candidate.invitations.get(id);
			if (before == null || !sameInvitation(before, after)) {
				upserts.add(id);
			}
		}
		Collections.sort(upserts, UUID_COMPARATOR);
		output.writeInt(upserts.size());
		for (UUID id : upserts) {
			writeInvitation(output, candidate.invitations.get(id));
		}
		List<UUID> deleted = deletedUuids(prior.invitations, candidate.invitations);
		output.writeInt(deleted.size());
		for (UUID id : deleted) {
			writeUuid(output, id);
		}
	}

	/**
	 * Same duplicate, redundant-upsert and delete checks as the other sections.
	 */
	private static void applyInvitationDelta(DataInputStream input, EconomyLedgerState candidate)
			throws IOException {
		int upsertCount = readCount(input, 1000000, "invitation upserts");
		Set<UUID> touched = new HashSet<>();
		for (int index = 0; index < upsertCount; index++) {
			EconomyLedgerState.Invitation invitation = readInvitation(input);
			UUID id = invitation.invitationId;
			if (!touched.add(id)) {
				throw new IOException("Duplicate invitation delta.");
			}
			EconomyLedgerState.Invitation before = candidate.invitations.get(id);
			if (before != null && sameInvitation(before, invitation)) {
				throw new IOException("Redundant invitation upsert.");
			}
			candidate.invitations.put(id, invitation);
		}
		int deleteCount = readCount(input, 1000000, "invitation deletes");
		for (int index = 0; index < deleteCount; index++) {
			UUID id = readUuid(input);
			if (!touched.add(id) || candidate.invitations.remove(id) == null) {
				throw new IOException("Missing, duplicate, or conflicting invitation delete.");
			}
		}
	}

	/**
	 * Intents are diffed by their encoded bytes through sameIntent.
	 */
	private static void writeIntentDelta(DataOutputStream output, EconomyLedgerState prior,
			EconomyLedgerState candidate) throws IOException {
		List<UUID> upserts = new ArrayList<>();
		for (UUID id : candidate.intents.keySet()) {
			EconomyLedgerState.Intent before = prior.intents.get(id);
			EconomyLedgerState.Intent after = candidate.intents.get(id);
			if (before == null || !sameIntent(before, after)) {
				upserts.add(id);
			}
		}
		Collections.sort(upserts, UUID_COMPARATOR);
		output.writeInt(upserts.size());
		for (UUID id : upserts) {
			writeIntent(output, candidate.intents.get(id));
		}
		List<UUID> deleted = deletedUuids(prior.intents, candidate.intents);
		output.writeInt(deleted.size());
		for (UUID id : deleted) {
			writeUuid(output, id);
		}
	}

	/**
	 * Same duplicate, redundant-upsert and delete checks, keyed by intentId.
	 */
	private static void applyIntentDelta(DataInputStream input, EconomyLedgerState candidate)
			throws IOException {
		int upsertCount = readCount(input, 1000000, "intent upserts");
		Set<UUID> touched = new HashSet<>();
		for (int index = 0; index < upsertCount; index++) {
			EconomyLedgerState.Intent intent = readIntent(input);
			UUID id = intent.intentId;
			if (!touched.add(id)) {
				throw new IOException("Duplicate intent delta.");
			}
			EconomyLedgerState.Intent before = candidate.intents.get(id);
			if (before != null && sameIntent(before, intent)) {
				throw new IOException("Redundant intent upsert.");
			}
			candidate.intents.put(id, intent);
		}
		int deleteCount = readCount(input, 1000000, "intent deletes");
		for (int index = 0; index < deleteCount; index++) {
			UUID id = readUuid(input);
			if (!touched.add(id) || candidate.intents.remove(id) == null) {
				throw new IOException("Missing, duplicate, or conflicting intent delete.");
			}
		}
	}

	/**
	 * Receipts are keyed by string, so deletes are collected inline and sorted in natural order
	 * instead of going through deletedUuids.
	 */
	private static void writeReceiptDelta(DataOutputStream output, EconomyLedgerState prior,
			EconomyLedgerState candidate) throws IOException {
		List<String> upserts = new ArrayList<>();
		for (String key : candidate.receipts.keySet()) {
			EconomyLedgerState.Receipt before = prior.receipts.get(key);
			EconomyLedgerState.Receipt after = candidate.receipts.get(key);
			if (before == null || !sameReceipt(before, after)) {
				upserts.add(key);
			}
		}
		Collections.sort(upserts);
		output.writeInt(upserts.size());
		for (String key : upserts) {
			writeReceipt(output, candidate.receipts.get(key));
		}
		List<String> deleted = new ArrayList<>();
		for (String key : prior.receipts.keySet()) {
			if (!candidate.receipts.containsKey(key)) {
				deleted.add(key);
			}
		}
		Collections.sort(deleted);
		output.writeInt(deleted.size());
		for (String key : deleted) {
			writeString(output, key);
		}
	}

	/**
	 * Keys are strings here, but the touched-set rules match the UUID sections.
	 */
	private static void applyReceiptDelta(DataInputStream input, EconomyLedgerState candidate)
			throws IOException {
		int upsertCount = readCount(input, 1000000, "receipt upserts");
		Set<String> touched = new HashSet<>();
		for (int index = 0; index < upsertCount; index++) {
			EconomyLedgerState.Receipt receipt = readReceipt(input);
			String key = receipt.receiptKey;
			if (!touched.add(key)) {
				throw new IOException("Duplicate receipt delta.");
			}
			EconomyLedgerState.Receipt before = candidate.receipts.get(key);
			if (before != null && sameReceipt(before, receipt)) {
				throw new IOException("Redundant receipt upsert.");
			}
			candidate.receipts.put(key, receipt);
		}
		int deleteCount = readCount(input, 1000000, "receipt deletes");
		for (int index = 0; index < deleteCount; index++) {
			// Uses the same 240-character cap as a receipt key read in readReceipt.
			String key = readString(input, 240);
			if (!touched.add(key) || candidate.receipts.remove(key) == null) {
				throw new IOException("Missing, duplicate, or conflicting receipt delete.");
			}
		}
	}

	/**
	 * Field order here defines the account record layout; readAccount must read in exactly this
	 * order.
	 */
	private static void writeAccount(DataOutputStream output, EconomyLedgerState.Account account)
			throws IOException {
		writeUuid(output, account.playerId);
		output.writeLong(account.revision);
		output.writeLong(account.cc);
		output.writeLong(account.ryo);
		output.writeLong(account.reservedRyo);
		output.writeLong(account.reservedCc);
		// The flag byte is always 2 or 3: bit 0 holds the CC migration flag and bit 1 is always
		// set, so the two Rinnegan fields always follow.
		output.writeByte(account.ccMigrated ? 3 : 2);
		output.writeByte(account.rinneganHistoryStacks);
		output.writeBoolean(account.rinneganBoostEnabled);
		writeAssetMap(output, account.assets);
		writeAssetMap(output, account.reservedAssets);
		// A presence boolean comes before optional parts; absent parts add no other bytes.
		output.writeBoolean(account.reveal != null);
		if (account.reveal != null) {
			writeReveal(output, account.reveal);
		}
		writeNullableUuid(output, account.activeTradeId);
		output.writeInt(account.activity.size());
		for (EconomyLedgerState.Activity activity : account.activity) {
			writeActivity(output, activity);
		}
	}

	/**
	 * The schema argument only decides whether reservedCc is present (schema 4) or defaulted to
	 * zero (schema 3).
	 */
	private static EconomyLedgerState.Account readAccount(DataInputStream input, int schema)
			throws IOException {
		EconomyLedgerState.Account account = new EconomyLedgerState.Account(readUuid(input));
		account.revision = input.readLong();
		account.cc = input.readLong();
		account.ryo = input.readLong();
		account.reservedRyo = input.readLong();
		account.reservedCc = schema >= 4 ? input.readLong() : 0L;
		// Bit 0 marks CC migration; values of 2 or more carry the Rinnegan fields.
		int flags = input.readUnsignedByte();
		// Flag values 0 through 3 are accepted. Values 0 and 1 omit the Rinnegan fields, which
		// then keep their constructor defaults.
		if (flags > 3) {
			throw new IOException("Unknown economy account format.");
		}
		account.ccMigrated = (flags & 1) != 0;
		if (flags >= 2) {
			account.rinneganHistoryStacks = input.readUnsignedByte();
			account.rinneganBoostEnabled = input.readBoolean();
			// Stacks is read unsigned, so anything from 4 to 255 is rejected here.
			if (account.rinneganHistoryStacks > 3) {
				throw new IOException("Invalid Rinnegan History stacks.");
			}
		}
		readAssetMap(input, account.assets);
		readAssetMap(input, account.reservedAssets);
		if (input.readBoolean()) {
			account.reveal = readReveal(input);
		}
		account.activeTradeId = readNullableUuid(input);
		// At most 50 activity entries are accepted; they are appended in stored order.
		int activityCount = readCount(input, 50, "activity entries");
		for (int index = 0; index < activityCount; index++) {
			account.activity.addLast(readActivity(input));
		}
		return account;
	}

	private static void writeTrade(DataOutputStream output, EconomyLedgerState.Trade trade)
			throws IOException {
		writeUuid(output, trade.tradeId);
		writeUuid(output, trade.firstPlayer);
		writeUuid(output, trade.secondPlayer);
		writeString(output, trade.status.name());
		output.writeLong(trade.revision);
		output.writeInt(trade.priceVersion);
		output.writeLong(trade.createdAt);
		output.writeLong(trade.updatedAt);
		writeOffer(output, trade.firstOffer);
		writeOffer(output, trade.secondOffer);
		output.writeBoolean(trade.firstLocked);
		output.writeBoolean(trade.secondLocked);
		writeNullableUuid(output, trade.commitTransactionId);
	}

	/**
	 * Java evaluates constructor arguments left to right, so the three UUIDs are read in the order
	 * writeTrade writes them.
	 */
	private static EconomyLedgerState.Trade readTrade(DataInputStream input, int schema)
			throws IOException {
		EconomyLedgerState.Trade trade = new EconomyLedgerState.Trade(readUuid(input),
				readUuid(input), readUuid(input));
		// Enum names are capped at 32 characters and resolved by exact name.
		trade.status = parseEnum(EconomyLedgerState.TradeStatus.class,
				readString(input, 32), "trade status");
		trade.revision = input.readLong();
		trade.priceVersion = input.readInt();
		trade.createdAt = input.readLong();
		trade.updatedAt = input.readLong();
		readOffer(input, trade.firstOffer, schema);
		readOffer(input, trade.secondOffer, schema);
		trade.firstLocked = input.readBoolean();
		trade.secondLocked = input.readBoolean();
		trade.commitTransactionId = readNullableUuid(input);
		return trade;
	}

	/**
	 * Fixed size: three UUIDs and one long, 56 bytes.
	 */
	private static void writeInvitation(DataOutputStream output,
			EconomyLedgerState.Invitation invite) throws IOException {
		writeUuid(output, invite.invitationId);
		writeUuid(output, invite.sender);
		writeUuid(output, invite.recipient);
		output.writeLong(invite.expiresAt);
	}

	private static EconomyLedgerState.Invitation readInvitation(DataInputStream input)
			throws IOException {
		// Relies on left-to-right argument evaluation to match the write order: id, sender,
		// recipient, expiry.
		return new EconomyLedgerState.Invitation(readUuid(input), readUuid(input),
				readUuid(input), input.readLong());
	}

	private static void writeIntent(DataOutputStream output, EconomyLedgerState.Intent intent)
			throws IOException {
		writeUuid(output, intent.intentId);
		writeString(output, intent.kind.name());
		writeUuid(output, intent.actor);
		writeNullableUuid(output, intent.target);
		writeString(output, intent.productId);
		output.writeLong(intent.amount);
		output.writeLong(intent.price);
		output.writeLong(intent.expiresAt);
	}

	private static EconomyLedgerState.Intent readIntent(DataInputStream input) throws IOException {
		// The id, kind and actor arguments are read in that order, matching writeIntent.
		EconomyLedgerState.Intent intent = new EconomyLedgerState.Intent(readUuid(input),
				parseEnum(EconomyLedgerState.IntentKind.class, readString(input, 32), "intent kind"),
				readUuid(input));
		intent.target = readNullableUuid(input);
		intent.productId = readString(input, 128);
		intent.amount = input.readLong();
		intent.price = input.readLong();
		intent.expiresAt = input.readLong();
		return intent;
	}

	/**
	 * Optional asset and the results list follow the fixed fields; assets are stored as their
	 * serialized string form.
	 */
	private static void writeReceipt(DataOutputStream output, EconomyLedgerState.Receipt receipt)
			throws IOException {
		writeString(output, receipt.receiptKey);
		writeString(output, receipt.kind.name());
		writeString(output, receipt.status.name());
		writeUuid(output, receipt.transactionId);
		writeUuid(output, receipt.actor);
		writeNullableUuid(output, receipt.target);
		output.writeLong(receipt.createdSequence);
		output.writeLong(receipt.createdAt);
		output.writeLong(receipt.amount);
		output.writeLong(receipt.cost);
		output.writeBoolean(receipt.successful);
		output.writeBoolean(receipt.asset != null);
		if (receipt.asset != null) {
			writeString(output, receipt.asset.serialize());
		}
		writeString(output, receipt.detail);
		output.writeInt(receipt.results.size());
		for (VirtualAssetKey result : receipt.results) {
			writeString(output, result.serialize());
		}
	}

	/**
	 * String caps on read: 240 for the key, 32 for enum names, 96 for asset keys, 512 for detail.
	 */
	private static EconomyLedgerState.Receipt readReceipt(DataInputStream input) throws IOException {
		String key = readString(input, 240);
		EconomyLedgerState.Receipt receipt = new EconomyLedgerState.Receipt(key);
		receipt.kind = parseEnum(EconomyLedgerState.ReceiptKind.class,
				readString(input, 32), "receipt kind");
		receipt.status = parseEnum(EconomyLedgerState.ReceiptStatus.class,
				readString(input, 32), "receipt status");
		receipt.transactionId = readUuid(input);
		receipt.actor = readUuid(input);
		receipt.target = readNullableUuid(input);
		receipt.createdSequence = input.readLong();
		receipt.createdAt = input.readLong();
		receipt.amount = input.readLong();
		receipt.cost = input.readLong();
		receipt.successful = input.readBoolean();
		if (input.readBoolean()) {
			receipt.asset = VirtualAssetKey.parse(readString(input, 96));
		}
		receipt.detail = readString(input, 512);
		// At most 33 result assets are accepted per receipt.
		int results = readCount(input, 33, "receipt results");
		for (int index = 0; index < results; index++) {
			receipt.results.add(VirtualAssetKey.parse(
					readString(input, 96)));
		}
		return receipt;
	}

	/**
	 * Ids present in the prior but not in the candidate, sorted with UUID_COMPARATOR for
	 * deterministic delete lists.
	 */
	private static <T> List<UUID> deletedUuids(Map<UUID, T> prior, Map<UUID, T> candidate) {
		List<UUID> deleted = new ArrayList<>();
		for (UUID id : prior.keySet()) {
			if (!candidate.containsKey(id)) {
				deleted.add(id);
			}
		}
		Collections.sort(deleted, UUID_COMPARATOR);
		return deleted;
	}

	/**
	 * Compares account records field by field, falling back to their exact
	 * byte encoding when the fields differ.
	 */
	static boolean sameAccount(EconomyLedgerState.Account first,
			EconomyLedgerState.Account second) throws IOException {
		// When the fast field check fails, two full account encodings are built and compared byte
		// for byte.
		return first == second || sameAccountEncodingInputs(first, second)
				|| java.util.Arrays.equals(encodeAccount(first), encodeAccount(second));
	}

	/**
	 * Cheap pre-check over the fields writeAccount serializes; true only when every one of them
	 * matches, including the reveal batch and each activity in order.
	 */
	private static boolean sameAccountEncodingInputs(EconomyLedgerState.Account first,
			EconomyLedgerState.Account second) {
		if (!first.playerId.equals(second.playerId)
				|| first.revision != second.revision || first.cc != second.cc
				|| first.ryo != second.ryo || first.reservedRyo != second.reservedRyo
				|| first.reservedCc != second.reservedCc
				|| first.ccMigrated != second.ccMigrated
				|| first.rinneganHistoryStacks != second.rinneganHistoryStacks
				|| first.rinneganBoostEnabled != second.rinneganBoostEnabled
				|| !first.assets.equals(second.assets)
				|| !first.reservedAssets.equals(second.reservedAssets)
				|| !Objects.equals(first.activeTradeId, second.activeTradeId)
				|| first.activity.size() != second.activity.size()) {
			return false;
		}
		// Reveals match when they are the same object or both non-null with equal batch id, time
		// and results; exactly one null is a mismatch.
		if (first.reveal != second.reveal
				&& (first.reveal == null || second.reveal == null
						|| !first.reveal.batchId.equals(second.reveal.batchId)
						|| first.reveal.createdAt != second.reveal.createdAt
						|| !first.reveal.results.equals(second.reveal.results))) {
			return false;
		}
		// Sizes were already checked to be equal, so others.next() cannot run out during this
		// loop.
		java.util.Iterator<EconomyLedgerState.Activity> others = second.activity.iterator();
		for (EconomyLedgerState.Activity activity : first.activity) {
			EconomyLedgerState.Activity other = others.next();
			if (activity != other && (!Objects.equals(activity.transactionId, other.transactionId)
					|| activity.occurredAt != other.occurredAt
					|| !Objects.equals(activity.type, other.type)
					|| !Objects.equals(activity.detail, other.detail))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Trades and intents have no field-level fast path; each comparison encodes both records in
	 * full.
	 */
	static boolean sameTrade(EconomyLedgerState.Trade first,
			EconomyLedgerState.Trade second) throws IOException {
		return java.util.Arrays.equals(encodeTrade(first), encodeTrade(second));
	}

	static boolean sameInvitation(EconomyLedgerState.Invitation first,
			EconomyLedgerState.Invitation second) throws IOException {
		return first == second
				|| java.util.Arrays.equals(encodeInvitation(first), encodeInvitation(second));
	}

	static boolean sameIntent(EconomyLedgerState.Intent first,
			EconomyLedgerState.Intent second) throws IOException {
		return java.util.Arrays.equals(encodeIntent(first), encodeIntent(second));
	}

	/**
	 * Receipts are compared field by field only, without an encoding fallback; these are the same
	 * fields writeReceipt writes.
	 */
	static boolean sameReceipt(EconomyLedgerState.Receipt first,
			EconomyLedgerState.Receipt second) {
		return first == second || (
				Objects.equals(first.receiptKey, second.receiptKey)
				&& first.kind == second.kind && first.status == second.status
				&& Objects.equals(first.transactionId, second.transactionId)
				&& Objects.equals(first.actor, second.actor)
				&& Objects.equals(first.target, second.target)
				&& first.createdSequence == second.createdSequence
				&& first.createdAt == second.createdAt && first.amount == second.amount
				&& first.cost == second.cost && first.successful == second.successful
				&& Objects.equals(first.asset, second.asset)
				&& Objects.equals(first.detail, second.detail)
				&& first.results.equals(second.results));
	}

	// Equality uses the persisted byte representation so it matches what the
	// delta writer emits.
	private static byte[] encodeAccount(EconomyLedgerState.Account value) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(bytes);
		writeAccount(output, value);
		output.flush();
		return bytes.toByteArray();
	}

	private static byte[] encodeTrade(EconomyLedgerState.Trade value) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(bytes);
		writeTrade(output, value);
		output.flush();
		return bytes.toByteArray();
	}

	private static byte[] encodeInvitation(EconomyLedgerState.Invitation value) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(bytes);
		writeInvitation(output, value);
		output.flush();
		return bytes.toByteArray();
	}

	private static byte[] encodeIntent(EconomyLedgerState.Intent value) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(bytes);
		writeIntent(output, value);
		output.flush();
		return bytes.toByteArray();
	}

	/**
	 * The offer layout is the asset map, then offered Ryo, fee contribution and offered CC, always
	 * written in schema-4 form.
	 */
	private static void writeOffer(DataOutputStream output, EconomyLedgerState.Offer offer)
			throws IOException {
		writeAssetMap(output, offer.assets);
		output.writeLong(offer.offeredRyo);
		output.writeLong(offer.feeContribution);
		output.writeLong(offer.offeredCc);
	}

	private static void readOffer(DataInputStream input, EconomyLedgerState.Offer offer, int schema)
			throws IOException {
		readAssetMap(input, offer.assets);
		offer.offeredRyo = input.readLong();
		offer.feeContribution = input.readLong();
		// Schema-3 offers end after the fee contribution, so offered CC defaults to zero.
		offer.offeredCc = schema >= 4 ? input.readLong() : 0L;
	}

	/**
	 * Only payload schemas 3 and 4 are understood.
	 */
	private static void requireSchema(int schema) throws IOException {
		if (schema != 3 && schema != 4) {
			throw new IOException("Unsupported economy payload schema " + schema + ".");
		}
	}

	private static void writeReveal(DataOutputStream output, EconomyLedgerState.RevealBatch reveal)
			throws IOException {
		writeUuid(output, reveal.batchId);
		output.writeLong(reveal.createdAt);
		output.writeInt(reveal.results.size());
		for (VirtualAssetKey asset : reveal.results) {
			writeString(output, asset.serialize());
		}
	}

	/**
	 * The constructor reads the batch id and then the creation time, matching writeReveal. Results
	 * are capped at 33.
	 */
	private static EconomyLedgerState.RevealBatch readReveal(DataInputStream input) throws IOException {
		EconomyLedgerState.RevealBatch reveal = new EconomyLedgerState.RevealBatch(readUuid(input), input.readLong());
		int count = readCount(input, 33, "reveal results");
		for (int i = 0; i < count; i++) {
			reveal.results.add(VirtualAssetKey.parse(readString(input, 96)));
		}
		return reveal;
	}

	private static void writeActivity(DataOutputStream output, EconomyLedgerState.Activity activity)
			throws IOException {
		writeUuid(output, activity.transactionId);
		output.writeLong(activity.occurredAt);
		writeString(output, activity.type);
		writeString(output, activity.detail);
	}

	/**
	 * Activity type is capped at 64 characters and detail at 512.
	 */
	private static EconomyLedgerState.Activity readActivity(DataInputStream input) throws IOException {
		return new EconomyLedgerState.Activity(readUuid(input), input.readLong(),
				readString(input, 64),
				readString(input, 512));
	}

	private static void writeAssetMap(DataOutputStream output, Map<VirtualAssetKey, Long> values)
			throws IOException {
		List<VirtualAssetKey> keys = new ArrayList<>(values.keySet());
		// Keys are sorted by VirtualAssetKey's natural order so that equal maps encode identically
		// whatever their iteration order.
		Collections.sort(keys);
		output.writeInt(keys.size());
		for (VirtualAssetKey key : keys) {
			writeString(output, key.serialize());
			output.writeLong(values.get(key));
		}
	}

	/**
	 * At most 64 entries are read. A repeated key is rejected instead of overwriting the earlier
	 * quantity.
	 */
	private static void readAssetMap(DataInputStream input, Map<VirtualAssetKey, Long> target)
			throws IOException {
		int count = readCount(input, 64, "asset keys");
		for (int i = 0; i < count; i++) {
			VirtualAssetKey key = VirtualAssetKey.parse(readString(input, 96));
			long quantity = input.readLong();
			if (target.put(key, quantity) != null) {
				throw new IOException("Duplicate virtual asset key.");
			}
		}
	}

	private static <T> List<UUID> sortedUuids(Map<UUID, T> values) {
		List<UUID> ids = new ArrayList<>(values.keySet());
		Collections.sort(ids, UUID_COMPARATOR);
		return ids;
	}

	/**
	 * Sixteen bytes: most significant long, then least significant long. A null here is reported
	 * as an IOException rather than a NullPointerException.
	 */
	static void writeUuid(DataOutputStream output, UUID value) throws IOException {
		if (value == null) {
			throw new IOException("Required UUID is null.");
		}
		output.writeLong(value.getMostSignificantBits());
		output.writeLong(value.getLeastSignificantBits());
	}

	static UUID readUuid(DataInputStream input) throws IOException {
		return new UUID(input.readLong(), input.readLong());
	}

	/**
	 * One presence byte, then the UUID only when it is non-null.
	 */
	private static void writeNullableUuid(DataOutputStream output, UUID value) throws IOException {
		output.writeBoolean(value != null);
		if (value != null) {
			writeUuid(output, value);
		}
	}

	private static UUID readNullableUuid(DataInputStream input) throws IOException {
		return input.readBoolean() ? readUuid(input) : null;
	}

	/**
	 * Writes a four-byte length, then the UTF-8 bytes. Null strings and strings over 2048 bytes
	 * are rejected.
	 */
	static void writeString(DataOutputStream output, String value) throws IOException {
		if (value == null) {
			throw new IOException("Required string is null.");
		}
		if (output instanceof CanonicalDataOutput) {
			int length = value.length();
			// For pure ASCII the char count equals the UTF-8 byte count. This path skips
			// allocating an encoded copy and still produces identical bytes.
			if (isAscii(value, length)) {
				if (length > MAX_STRING_BYTES) {
					throw new IOException("Economy string exceeds byte cap.");
				}
				// The length goes through the DataOutputStream and the characters straight into
				// its buffer. Both writes land in order because DataOutputStream does not buffer.
				output.writeInt(length);
				((CanonicalDataOutput) output).buffer.writeAscii(value, length);
				return;
			}
		}
		byte[] encoded = value.getBytes(StandardCharsets.UTF_8);
		if (encoded.length > MAX_STRING_BYTES) {
			throw new IOException("Economy string exceeds byte cap.");
		}
		output.writeInt(encoded.length);
		output.write(encoded);
	}

	/**
	 * Any char at or above 0x80, including surrogates, sends the string to the general UTF-8 path.
	 */
	private static boolean isAscii(String value, int length) {
		for (int index = 0; index < length; index++) {
			if (value.charAt(index) >= 0x80) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Only streams made here enable the ASCII fast path in writeString.
	 */
	static DataOutputStream canonicalOutput(CanonicalBuffer buffer) {
		return new CanonicalDataOutput(buffer);
	}

	/**
	 * Keeps a typed reference to the underlying buffer so writeString can append ASCII bytes
	 * directly.
	 */
	private static final class CanonicalDataOutput extends DataOutputStream {
		private final CanonicalBuffer buffer;

		private CanonicalDataOutput(CanonicalBuffer buffer) {
			super(buffer);
			this.buffer = buffer;
		}
	}

	/**
	 * Growable byte buffer whose contents can be appended to another buffer
	 * or exposed directly.
	 */
	static final class CanonicalBuffer extends OutputStream {
		/**
		 * The backing array may be longer than the written content; only the first count bytes are
		 * meaningful.
		 */
		private byte[] bytes;
		private int count;

		/**
		 * Capacity is never below 256 bytes, even for a requested 0.
		 */
		CanonicalBuffer(int initialCapacity) {
			bytes = new byte[Math.max(256, initialCapacity)];
		}

		@Override
		public void write(int value) {
			ensureCapacity(count + 1);
			bytes[count++] = (byte) value;
		}

		@Override
		public void write(byte[] source, int offset, int length) {
			// Checks bounds by subtraction so that offset plus length cannot overflow.
			if (offset < 0 || length < 0 || length > source.length - offset) {
				throw new IndexOutOfBoundsException();
			}
			ensureCapacity(count + length);
			System.arraycopy(source, offset, bytes, count, length);
			count += length;
		}

		private void writeAscii(String value, int length) {
			ensureCapacity(count + length);
			// This String.getBytes overload copies the low eight bits of each char. Callers pass
			// only strings checked to be ASCII, so the result equals the UTF-8 encoding.
			value.getBytes(0, length, bytes, count);
			count += length;
		}

		/**
		 * Overwrites four already-written bytes big-endian, matching DataOutputStream.writeInt.
		 * The position must lie fully inside the written content.
		 */
		void putInt(int position, int value) {
			if (position < 0 || position > count - Integer.BYTES) {
				throw new IndexOutOfBoundsException();
			}
			bytes[position] = (byte) (value >>> 24);
			bytes[position + 1] = (byte) (value >>> 16);
			bytes[position + 2] = (byte) (value >>> 8);
			bytes[position + 3] = (byte) value;
		}

		void write(CanonicalBuffer source) {
			write(source.bytes, 0, source.count);
		}

		/**
		 * Grows to the exact required size in one copy. Totals above Integer.MAX_VALUE - 8 are
		 * refused, since no array can hold them.
		 */
		void reserve(long additional) {
			long required = count + additional;
			if (required > Integer.MAX_VALUE - 8L) {
				throw new OutOfMemoryError("Economy encoding exceeds array size.");
			}
			if (required > bytes.length) {
				bytes = java.util.Arrays.copyOf(bytes, (int) required);
			}
		}

		int size() {
			return count;
		}

		/**
		 * Returns the backing array itself, not a copy. Only the first size() bytes hold data.
		 */
		byte[] array() {
			return bytes;
		}

		/**
		 * Copies exactly count bytes, so callers get no trailing spare capacity.
		 */
		byte[] toByteArray() {
			return java.util.Arrays.copyOf(bytes, count);
		}

		/**
		 * A negative required size means count + length overflowed int and is reported as
		 * exceeding the array limit.
		 */
		private void ensureCapacity(int required) {
			if (required < 0) {
				throw new OutOfMemoryError("Economy encoding exceeds array size.");
			}
			if (required <= bytes.length) {
				return;
			}
			// Capacity doubles, or jumps straight to the requirement if that is larger. For
			// example, 256 becomes 512, but a 600-byte need goes directly to 600.
			int grown = bytes.length << 1;
			if (grown < required) {
				grown = required;
			}
			// When doubling overflows, capacity is capped at Integer.MAX_VALUE - 8 if that still
			// covers the requirement.
			if (grown < 0) {
				grown = Integer.MAX_VALUE - 8;
				if (grown < required) {
					throw new OutOfMemoryError("Economy encoding exceeds array size.");
				}
			}
			bytes = java.util.Arrays.copyOf(bytes, grown);
		}
	}

	/**
	 * The byte length is checked before allocation, so a corrupt length can allocate at most 2048
	 * bytes. The character cap is applied after decoding. For example, a 240-char key passes with
	 * at most 2048 bytes.
	 */
	static String readString(DataInputStream input, int maximumCharacters) throws IOException {
		int length = input.readInt();
		if (length < 0 || length > MAX_STRING_BYTES) {
			throw new IOException("Invalid economy string byte length: " + length + ".");
		}
		byte[] encoded = new byte[length];
		input.readFully(encoded);
		String value = new String(encoded, StandardCharsets.UTF_8);
		if (value.length() > maximumCharacters) {
			throw new IOException("Economy string exceeds character cap.");
		}
		return value;
	}

	/**
	 * Counts must lie in [0, maximum]; the label names the field in the error message.
	 */
	private static int readCount(DataInputStream input, int maximum, String label) throws IOException {
		int value = input.readInt();
		if (value < 0 || value > maximum) {
			throw new IOException("Invalid " + label + " count: " + value + ".");
		}
		return value;
	}

	private static <E extends Enum<E>> E parseEnum(Class<E> type, String value, String label)
			throws IOException {
		try {
			// Unknown names become a labelled IOException here, so decode's
			// IllegalArgumentException handler never sees them.
			return Enum.valueOf(type, value);
		} catch (IllegalArgumentException ex) {
			throw new IOException("Unknown " + label + ": " + value + ".", ex);
		}
	}
}
