package net.mcreator.iceeramen.systems.economy;

import java.io.Closeable;
import java.util.UUID;

/**
 * Every write goes through commitBounded with a Mutation, and each operation is keyed by a receipt
 * string. Repeating a call with matching data returns the stored receipt, while reusing a key with
 * different data throws REPLAY_CONFLICT.
 */
public final class EconomyLedger implements Closeable {
	public enum ErrorCode {
		READ_ONLY, WRONG_THREAD, INVALID_REQUEST, INSUFFICIENT_CC, INSUFFICIENT_RYO, INSUFFICIENT_ASSET,
		REPLAY_CONFLICT, INTENT_NOT_FOUND, INTENT_EXPIRED, INTENT_PENDING, REVEAL_PENDING, REVEAL_NOT_FOUND,
		ALREADY_OWNED, TRADE_NOT_FOUND, TRADE_NOT_ACTIVE, TRADE_BUSY, TRADE_INVITATION_EXPIRED,
		STALE_REVISION, PRICE_VERSION_CHANGED, FEE_MISMATCH, STORAGE_FAILURE
	}

	/** A change applied to a candidate ledger state within one bounded commit. */
	private interface Mutation {
		/**
		 * Mutations reject a change by throwing. transactionId is the value they stamp on the
		 * receipts and activity entries they write.
		 */
		void apply(EconomyLedgerState candidate, UUID transactionId);
	}

	private EconomyLedgerState state;

	/**
	 * The key embeds every identity field, so a different epoch or level pair yields a distinct
	 * receipt. Example: epoch 3 from level 1 to 2 gives
	 * "facility-upgrade:<facility>:3:1:2:<player>".
	 */
	public static String facilityUpgradeReceiptKey(UUID playerId, UUID facilityId, long upgradeEpoch,
			int sourceUpgradeLevel, int targetUpgradeLevel) {
		requireUuid(playerId, "player");
		requireUuid(facilityId, "facility");
		if (upgradeEpoch < 0L) throw error(ErrorCode.INVALID_REQUEST, "Facility upgrade epoch cannot be negative.");
		requireFacilityUpgradeTransition(sourceUpgradeLevel, targetUpgradeLevel);
		return "facility-upgrade:" + facilityId + ":" + upgradeEpoch + ":" + sourceUpgradeLevel + ":"
				+ targetUpgradeLevel + ":" + playerId;
	}

	/**
	 * This is the first step of a two-step repair payment: it reserves ryoCost under a
	 * PENDING_DELIVERY receipt. commitRyoForFacilityRepair later sinks it. Repeating the call with
	 * identical data returns the existing receipt.
	 */
	public ReceiptSnapshot debitRyoForFacilityRepair(UUID playerId, UUID facilityId, long repairGeneration,
			long tierEpoch, int tierLevel, long ryoCost, long now) {
		requireServerThread();
		requireWritable();
		requireUuid(playerId, "player");
		requireUuid(facilityId, "facility");
		requireFacilityRepairIdentity(repairGeneration, tierEpoch, tierLevel);
		requireAmount(ryoCost, 9000000000000000L, false, "facility repair Ryo cost");
		final String key = facilityRepairReceiptKey(playerId, facilityId, repairGeneration, tierEpoch,
				tierLevel);
		final String detail = "facility:" + facilityId + ":repair-generation:" + repairGeneration
				+ ":tier-epoch:" + tierEpoch + ":tier:" + tierLevel;
		EconomyLedgerState.Receipt prior = state.receipts.get(key);
		if (prior != null) {
			// && binds tighter than ||, so this status clause is true only when the stored receipt
			// is neither PENDING_DELIVERY nor COMPLETE. Any other mismatch in actor, kind, cost,
			// detail or the unused target, asset and results fields means the key was reused with
			// different data.
			if (!prior.actor.equals(playerId)
					|| prior.kind != EconomyLedgerState.ReceiptKind.FACILITY_REPAIR
					|| prior.status != EconomyLedgerState.ReceiptStatus.PENDING_DELIVERY
							&& prior.status != EconomyLedgerState.ReceiptStatus.COMPLETE
					|| !prior.successful || prior.amount != 1L || prior.cost != ryoCost
					|| prior.target != null || prior.asset != null || !prior.results.isEmpty()
					|| !prior.detail.equals(detail)) {
				throw error(ErrorCode.REPLAY_CONFLICT, "Facility repair receipt was reused with different debit data.");
			}
			return new ReceiptSnapshot(prior);
		}
		final EconomyLedgerState.Account account = state.findAccount(playerId);
		if (account == null || account.ryo < ryoCost) {
			throw error(ErrorCode.INSUFFICIENT_RYO, "Insufficient available Ryo for the facility repair.");
		}
		commitBounded("facility_repair_ryo_reserve", singleton(playerId), java.util.Collections.emptySet(),
				java.util.Collections.singleton(key), new Mutation() {
					@Override public void apply(EconomyLedgerState candidate, UUID transactionId) {
						EconomyLedgerState.Account current = candidate.account(playerId);
						// Funds were already checked against the live state above. The candidate
						// is checked again here so the debit only relies on the state it modifies.
						if (current.ryo < ryoCost) {
							throw error(ErrorCode.INSUFFICIENT_RYO,
									"Insufficient available Ryo for the facility repair.");
						}
						// Available Ryo moves into reservedRyo, so the total held is unchanged
						// until commit. Example: ryo 500 with cost 200 becomes ryo 300 and
						// reservedRyo +200.
						current.ryo -= ryoCost;
						current.reservedRyo = checkedCappedAdd(current.reservedRyo, ryoCost,
								9000000000000000L, "reserved facility-repair Ryo");
						EconomyLedgerState.Receipt receipt = baseReceipt(key,
								EconomyLedgerState.ReceiptKind.FACILITY_REPAIR,
								EconomyLedgerState.ReceiptStatus.PENDING_DELIVERY, transactionId, playerId);
						receipt.amount = 1L;
						receipt.cost = ryoCost;
						receipt.successful = true;
						receipt.detail = detail;
						candidate.receipts.put(key, receipt);
						current.addActivity(activity(transactionId, now, "facility_repair_ryo_reserved",
								detail + "; secured:" + ryoCost));
					}
				});
		// The result is read back from the ledger after the commit rather than built from the
		// mutation's local receipt.
		return getReceipt(key);
	}

	public ReceiptSnapshot commitRyoForFacilityRepair(UUID playerId, UUID facilityId, long repairGeneration,
			long tierEpoch, int tierLevel, long ryoCost, long now) {
		requireServerThread();
		requireWritable();
		requireUuid(playerId, "player");
		requireUuid(facilityId, "facility");
		requireFacilityRepairIdentity(repairGeneration, tierEpoch, tierLevel);
		requireAmount(ryoCost, 9000000000000000L, false, "facility repair Ryo cost");
		final String key = facilityRepairReceiptKey(playerId, facilityId, repairGeneration, tierEpoch,
				tierLevel);
		final String detail = "facility:" + facilityId + ":repair-generation:" + repairGeneration
				+ ":tier-epoch:" + tierEpoch + ":tier:" + tierLevel;
		EconomyLedgerState.Receipt prior = state.receipts.get(key);
		// Commit requires the matching reserve receipt. A missing receipt is reported as
		// REPLAY_CONFLICT, not as a not-found error.
		if (prior == null || !prior.actor.equals(playerId)
				|| prior.kind != EconomyLedgerState.ReceiptKind.FACILITY_REPAIR
				|| prior.status != EconomyLedgerState.ReceiptStatus.PENDING_DELIVERY
						&& prior.status != EconomyLedgerState.ReceiptStatus.COMPLETE
				|| !prior.successful || prior.amount != 1L || prior.cost != ryoCost
				|| prior.target != null || prior.asset != null || !prior.results.isEmpty()
				|| !prior.detail.equals(detail)) {
			throw error(ErrorCode.REPLAY_CONFLICT, "Facility repair escrow does not match the requested settlement.");
		}
		// Settling a receipt that is already COMPLETE returns it without sinking the cost a second
		// time.
		if (prior.status == EconomyLedgerState.ReceiptStatus.COMPLETE) return new ReceiptSnapshot(prior);
		commitBounded("facility_repair_ryo_commit", singleton(playerId), java.util.Collections.emptySet(),
				java.util.Collections.singleton(key), new Mutation() {
					@Override public void apply(EconomyLedgerState candidate, UUID transactionId) {
						// The receipt is modified on a copy and then put back, so the object read
						// from the candidate is never changed in place.
						EconomyLedgerState.Receipt currentReceipt = candidate.receipts.get(key).copy();
						if (currentReceipt.status != EconomyLedgerState.ReceiptStatus.PENDING_DELIVERY) {
							throw error(ErrorCode.REPLAY_CONFLICT, "Facility repair escrow is no longer pending.");
						}
						EconomyLedgerState.Account current = candidate.account(playerId);
						// A pending receipt's cost should always still sit in reservedRyo. A
						// shortfall is an internal inconsistency, so it throws
						// IllegalStateException rather than a ledger ErrorCode.
						if (current.reservedRyo < ryoCost) {
							throw new IllegalStateException("Reserved facility-repair Ryo underflow.");
						}
						current.reservedRyo -= ryoCost;
						// On commit the reserved Ryo leaves the player entirely and is counted in
						// totalRyoSunk, capped at 9000000000000000.
						candidate.totalRyoSunk = checkedCappedAdd(candidate.totalRyoSunk, ryoCost,
								9000000000000000L, "total Ryo sunk");
						currentReceipt.status = EconomyLedgerState.ReceiptStatus.COMPLETE;
						currentReceipt.transactionId = transactionId;
						candidate.receipts.put(key, currentReceipt);
						current.addActivity(activity(transactionId, now, "facility_repair_ryo_committed",
								detail + "; cost:" + ryoCost));
					}
				});
		return getReceipt(key);
	}

	public static String facilityRepairReceiptKey(UUID playerId, UUID facilityId, long repairGeneration,
			long tierEpoch, int tierLevel) {
		requireUuid(playerId, "player");
		requireUuid(facilityId, "facility");
		requireFacilityRepairIdentity(repairGeneration, tierEpoch, tierLevel);
		// Each repair generation, tier epoch and tier level gets its own receipt, so repeating the
		// same repair maps to the same key.
		return "facility-repair:" + facilityId + ":" + repairGeneration + ":" + tierEpoch + ":" + tierLevel
				+ ":" + playerId;
	}

	public ReceiptSnapshot debitRyoForFacilityDefense(UUID playerId, UUID facilityId, long operationEpoch,
			String operation, long ryoCost, long now) {
		return facilityDefenseRyoTransition(playerId, facilityId, operationEpoch, operation, ryoCost, now,
				false);
	}

	public ReceiptSnapshot commitRyoForFacilityDefense(UUID playerId, UUID facilityId, long operationEpoch,
			String operation, long ryoCost, long now) {
		return facilityDefenseRyoTransition(playerId, facilityId, operationEpoch, operation, ryoCost, now,
				true);
	}

	/**
	 * settle false reserves Ryo and settle true commits a prior reserve. A replayed reserve
	 * returns the stored receipt whether it is pending or complete.
	 */
	private ReceiptSnapshot facilityDefenseRyoTransition(UUID playerId, UUID facilityId,
			long operationEpoch, String operation, long ryoCost, long now, boolean settle) {
		requireServerThread();
		requireWritable();
		requireUuid(playerId, "player");
		requireUuid(facilityId, "facility");
		requireFacilityDefenseIdentity(operationEpoch, operation);
		requireAmount(ryoCost, 9000000000000000L, true, "facility defense Ryo cost");
		final String key = facilityDefenseReceiptKey(playerId, facilityId, operationEpoch, operation);
		final String detail = "facility:" + facilityId + ":defense-epoch:" + operationEpoch
				+ ":operation:" + operation;
		EconomyLedgerState.Receipt prior = state.receipts.get(key);
		if (prior != null) {
			if (!prior.actor.equals(playerId)
					|| prior.kind != EconomyLedgerState.ReceiptKind.FACILITY_DEFENSE
					|| prior.status != EconomyLedgerState.ReceiptStatus.PENDING_DELIVERY
							&& prior.status != EconomyLedgerState.ReceiptStatus.COMPLETE
					|| !prior.successful || prior.amount != 1L || prior.cost != ryoCost
					|| prior.target != null || prior.asset != null || !prior.results.isEmpty()
					|| !prior.detail.equals(detail)) {
				throw error(ErrorCode.REPLAY_CONFLICT, "Facility defense receipt was reused with different debit data.");
			}
			if (!settle || prior.status == EconomyLedgerState.ReceiptStatus.COMPLETE) {
				return new ReceiptSnapshot(prior);
			}
		} else if (settle) {
			// Settlement without a prior reserve is rejected, so nothing is sunk that was never
			// held.
			throw error(ErrorCode.REPLAY_CONFLICT, "Facility defense escrow is missing for settlement.");
		}
		if (!settle) {
			EconomyLedgerState.Account account = state.findAccount(playerId);
			// A zero cost passes this pre-check even when the player has no account.
			if (ryoCost > 0L && (account == null || account.ryo < ryoCost)) {
				throw error(ErrorCode.INSUFFICIENT_RYO, "Insufficient available Ryo for the facility defense purchase.");
			}
			commitBounded("facility_defense_ryo_reserve", singleton(playerId), java.util.Collections.emptySet(),
					java.util.Collections.singleton(key), new Mutation() {
						@Override public void apply(EconomyLedgerState candidate, UUID transactionId) {
							EconomyLedgerState.Account current = candidate.account(playerId);
							if (current.ryo < ryoCost) {
								throw error(ErrorCode.INSUFFICIENT_RYO, "Insufficient available Ryo for the facility defense purchase.");
							}
							current.ryo -= ryoCost;
							current.reservedRyo = checkedCappedAdd(current.reservedRyo, ryoCost,
									9000000000000000L, "reserved facility-defense Ryo");
							EconomyLedgerState.Receipt receipt = baseReceipt(key,
									EconomyLedgerState.ReceiptKind.FACILITY_DEFENSE,
									EconomyLedgerState.ReceiptStatus.PENDING_DELIVERY, transactionId, playerId);
							receipt.amount = 1L;
							receipt.cost = ryoCost;
							receipt.successful = true;
							receipt.detail = detail;
							candidate.receipts.put(key, receipt);
							current.addActivity(activity(transactionId, now, "facility_defense_ryo_reserved", detail + "; secured:" + ryoCost));
						}
					});
			return getReceipt(key);
		}
		commitBounded("facility_defense_ryo_commit", singleton(playerId), java.util.Collections.emptySet(),
				java.util.Collections.singleton(key), new Mutation() {
					@Override public void apply(EconomyLedgerState candidate, UUID transactionId) {
						EconomyLedgerState.Receipt currentReceipt = candidate.receipts.get(key).copy();
						if (currentReceipt.status != EconomyLedgerState.ReceiptStatus.PENDING_DELIVERY) {
							throw error(ErrorCode.REPLAY_CONFLICT, "Facility defense escrow is no longer pending.");
						}
						EconomyLedgerState.Account current = candidate.account(playerId);
						if (current.reservedRyo < ryoCost) throw new IllegalStateException("Reserved facility-defense Ryo underflow.");
						current.reservedRyo -= ryoCost;
						candidate.totalRyoSunk = checkedCappedAdd(candidate.totalRyoSunk, ryoCost, 9000000000000000L, "total Ryo sunk");
						currentReceipt.status = EconomyLedgerState.ReceiptStatus.COMPLETE;
						currentReceipt.transactionId = transactionId;
						candidate.receipts.put(key, currentReceipt);
						current.addActivity(activity(transactionId, now, "facility_defense_ryo_committed", detail + "; cost:" + ryoCost));
					}
				});
		return getReceipt(key);
	}

	public ReceiptSnapshot reserveRyoForVillageRogue(UUID playerId, long rogueEpoch, String village, long ryoCost, long now) {
		requireServerThread(); requireWritable(); requireUuid(playerId, "player");
		requireAmount(ryoCost, 9000000000000000L, true, "go-rogue Ryo cost");
		final String key = villageRogueReceiptKey(playerId, rogueEpoch);
		final String detail = villageRogueDetail(village, rogueEpoch);
		EconomyLedgerState.Receipt prior = state.receipts.get(key);
		if (prior != null) {
			// This replay check ignores status, so a second reserve after a refund returns the
			// FAILED receipt instead of holding Ryo again. A new hold needs a new rogueEpoch.
			if (!prior.actor.equals(playerId) || prior.kind != EconomyLedgerState.ReceiptKind.VILLAGE_ROGUE || prior.cost != ryoCost || !prior.detail.equals(detail)) {
				throw error(ErrorCode.REPLAY_CONFLICT, "Go-rogue receipt was reused with different data.");
			}
			return new ReceiptSnapshot(prior);
		}
		EconomyLedgerState.Account account = state.findAccount(playerId);
		if (ryoCost > 0L && (account == null || account.ryo < ryoCost)) {
			throw error(ErrorCode.INSUFFICIENT_RYO, "Insufficient available Ryo to go rogue.");
		}
		commitBounded("village_rogue_ryo_reserve", singleton(playerId), java.util.Collections.emptySet(),
				java.util.Collections.singleton(key), new Mutation() { @Override public void apply(EconomyLedgerState candidate, UUID transactionId) {
					EconomyLedgerState.Account current = candidate.account(playerId);
					if (current.ryo < ryoCost) throw error(ErrorCode.INSUFFICIENT_RYO, "Insufficient available Ryo to go rogue.");
					current.ryo -= ryoCost;
					current.reservedRyo = checkedCappedAdd(current.reservedRyo, ryoCost, 9000000000000000L, "reserved go-rogue Ryo");
					EconomyLedgerState.Receipt receipt = baseReceipt(key, EconomyLedgerState.ReceiptKind.VILLAGE_ROGUE, EconomyLedgerState.ReceiptStatus.PENDING_DELIVERY, transactionId, playerId);
					receipt.amount = 1L; receipt.cost = ryoCost; receipt.successful = true; receipt.detail = detail;
					candidate.receipts.put(key, receipt);
					current.addActivity(activity(transactionId, now, "village_rogue_ryo_reserved", detail + "; held:" + ryoCost));
				}});
		return getReceipt(key);
	}

	public ReceiptSnapshot commitRyoForVillageRogue(UUID playerId, long rogueEpoch, long now) {
		return settleVillageRogue(playerId, rogueEpoch, now, true);
	}

	public ReceiptSnapshot refundRyoForVillageRogue(UUID playerId, long rogueEpoch, long now) {
		return settleVillageRogue(playerId, rogueEpoch, now, false);
	}

	/**
	 * sink true commits the go-rogue hold and sink false refunds it. Both require a
	 * PENDING_DELIVERY receipt created by reserveRyoForVillageRogue.
	 */
	private ReceiptSnapshot settleVillageRogue(UUID playerId, long rogueEpoch, long now, boolean sink) {
		requireServerThread(); requireWritable(); requireUuid(playerId, "player");
		final String key = villageRogueReceiptKey(playerId, rogueEpoch);
		EconomyLedgerState.Receipt prior = state.receipts.get(key);
		if (prior == null || !prior.actor.equals(playerId) || prior.kind != EconomyLedgerState.ReceiptKind.VILLAGE_ROGUE) {
			throw error(ErrorCode.REPLAY_CONFLICT, "Go-rogue escrow is missing.");
		}
		if (prior.status != EconomyLedgerState.ReceiptStatus.PENDING_DELIVERY) {
			// Repeating the same settlement returns the stored receipt. Settling the other way
			// after a commit or refund is a conflict.
			boolean same = sink ? prior.status == EconomyLedgerState.ReceiptStatus.COMPLETE : prior.status == EconomyLedgerState.ReceiptStatus.FAILED;
			if (!same) throw error(ErrorCode.REPLAY_CONFLICT, "Go-rogue escrow was already settled the other way.");
			return new ReceiptSnapshot(prior);
		}
		commitBounded(sink ? "village_rogue_ryo_commit" : "village_rogue_ryo_refund", singleton(playerId),
				java.util.Collections.emptySet(), java.util.Collections.singleton(key), new Mutation() {
					@Override public void apply(EconomyLedgerState candidate, UUID transactionId) {
						EconomyLedgerState.Receipt receipt = candidate.receipts.get(key).copy();
						if (receipt.status != EconomyLedgerState.ReceiptStatus.PENDING_DELIVERY) throw error(ErrorCode.REPLAY_CONFLICT, "Go-rogue escrow is no longer pending.");
						// The cost comes from the stored receipt, not the caller, so commit and
						// refund need no cost argument and cannot settle a different amount.
						EconomyLedgerState.Account current = candidate.account(playerId); long cost = receipt.cost;
						if (current.reservedRyo < cost) throw new IllegalStateException("Reserved go-rogue Ryo underflow.");
						current.reservedRyo -= cost;
						// A refund returns the held cost to available Ryo and marks the receipt
						// FAILED and unsuccessful. A commit leaves ryo untouched and only adds to
						// totalRyoSunk.
						if (sink) { candidate.totalRyoSunk = checkedCappedAdd(candidate.totalRyoSunk, cost, 9000000000000000L, "total Ryo sunk"); receipt.status = EconomyLedgerState.ReceiptStatus.COMPLETE; }
						else { current.ryo = checkedCappedAdd(current.ryo, cost, 9000000000000000L, "refunded go-rogue Ryo"); receipt.status = EconomyLedgerState.ReceiptStatus.FAILED; receipt.successful = false; }
						receipt.transactionId = transactionId; candidate.receipts.put(key, receipt);
						current.addActivity(activity(transactionId, now, sink ? "village_rogue_ryo_committed" : "village_rogue_ryo_refunded", receipt.detail + "; cost:" + cost));
					}});
		return getReceipt(key);
	}

	public static String villageRogueReceiptKey(UUID playerId, long rogueEpoch) {
		requireUuid(playerId, "player");
		// This is the only epoch check on the go-rogue paths. Negative epochs are rejected before
		// any key exists.
		if (rogueEpoch < 0L) throw error(ErrorCode.INVALID_REQUEST, "Go-rogue epoch must not be negative.");
		return "village-rogue:" + rogueEpoch + ":" + playerId;
	}

	private static String villageRogueDetail(String village, long rogueEpoch) {
		// A null village is treated as empty and rejected. Case is kept, so "Leaf" and "leaf"
		// produce different details and conflict on replay.
		String v = village == null ? "" : village.trim();
		// The village must be 1 to 32 ASCII letters after trimming.
		if (v.isEmpty() || v.length() > 32 || !v.matches("[A-Za-z]+")) {
			throw error(ErrorCode.INVALID_REQUEST, "Go-rogue village is not canonical.");
		}
		return "village:" + v + ":rogue-epoch:" + rogueEpoch;
	}

	public static String facilityDefenseReceiptKey(UUID playerId, UUID facilityId, long operationEpoch,
			String operation) {
		requireUuid(playerId, "player");
		requireUuid(facilityId, "facility");
		String canonicalOperation = requireFacilityDefenseIdentity(operationEpoch, operation);
		return "facility-defense:" + facilityId + ":" + canonicalOperation + ":" + operationEpoch + ":" + playerId;
	}

	private static String requireFacilityDefenseIdentity(long operationEpoch, String operation) {
		final String canonical = operation == null ? "" : operation.trim();
		if (operationEpoch < 0L || canonical.isEmpty() || canonical.length() > 44
				|| !canonical.equals(operation) || !canonical.matches("[a-z0-9_.-]+")) {
			throw error(ErrorCode.INVALID_REQUEST, "Facility defense operation identity is not canonical.");
		}
		return canonical;
	}

	private static void requireFacilityRepairIdentity(long repairGeneration, long tierEpoch, int tierLevel) {
		// tierLevel must be 0 to 3, and both counters must be non-negative.
		if (repairGeneration < 0L || tierEpoch < 0L || tierLevel < 0 || tierLevel > 3) {
			throw error(ErrorCode.INVALID_REQUEST, "Facility repair identity is outside the canonical range.");
		}
	}

}
