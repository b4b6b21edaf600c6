/*
 * Decides the next step of a color-reroll transaction from the facts the caller supplies. Each
 * call returns a Decision naming the action, the phase to move to, and which side effects the
 * caller must perform: a journal write, a CC debit, credit consumption or result application.
 * decide first checks how the request relates to the active phase, then hands off by phase to
 * decideNew, decidePrepared or decideFunded. decideMutationOutcome classifies the outcome of an
 * application attempt once it has been made. No state is kept between calls, so every decision
 * depends only on its argument.
 */
package net.mcreator.iceeramen.systems.progression;

/**
 * Pure policy for the color-reroll transaction.
 *
 * <p>The caller supplies the observed facts. The class has no access to
 * storage, players, item stacks, or block state; it only selects the next
 * action and the side effects that action requires.</p>
 */
final class StoreColorRerollTransactionCoordinator {

	/** Transaction phase of the player's active request. */
	enum Phase {
		/** No active transaction exists for the player. */
		NONE,
		/** A changed candidate has been prepared but not yet funded. */
		PREPARED,
		/** One funding source has been claimed. */
		FUNDED,
		/** The result application has been completed. */
		APPLIED
	}

	/** Comparison of an incoming request with the currently active one. */
	enum RequestRelation {
		/** No transaction is active, so the request starts a new one. */
		NEW,
		/** The request matches the active one exactly. */
		SAME,
		/** The request conflicts with the active or recorded one. */
		CONFLICTING,
		/** Another request arrived while a transaction is active. */
		OTHER_WHILE_ACTIVE
	}

	/** Paid-receipt state observed for the request. */
	enum ReceiptState {
		/** No receipt state applies to this phase. */
		NOT_APPLICABLE,
		/** It is known that no matching receipt exists. */
		AUTHORITATIVE_ABSENT,
		/** A receipt matching the request exists. */
		EXACT,
		/** A receipt for different content exists. */
		CONFLICT,
		/** The receipt state could not be determined. */
		UNAVAILABLE
	}

	/** Funding source claimed for the transaction. */
	enum FundingSource {
		/**
		 * Valid only outside the FUNDED phase; funded() refuses it.
		 */
		NONE,
		STORED_CREDIT,
		/**
		 * When credit is missing, decideFunded answers RETRY_PAID_CREDIT_DELIVERY for this source
		 * and WAIT_CREDIT_DELIVERY for the others; applied() always records this source.
		 */
		CC_RECEIPT
	}

	/** Classification of a completed result-application attempt. */
	enum MutationOutcome {
		/**
		 * decideMutationOutcome rejects this value, as it does null, because it only classifies
		 * attempts that actually ran.
		 */
		NOT_ATTEMPTED,
		APPLIED,
		ALREADY_APPLIED,
		NO_CREDIT,
		CONFLICT
	}

	/** Decision selected by the transaction state machine. */
	enum Action {
		PREPARE,
		FUND_STORED_CREDIT,
		DEBIT_CC,
		PROMOTE_PAID_RECEIPT,
		ATTEMPT_APPLICATION,
		COMPLETE_APPLIED,
		COMPLETE_ALREADY_APPLIED,
		RETRY_PAID_CREDIT_DELIVERY,
		REPLAY_APPLIED,
		REJECT_PLAYER_STATE,
		REJECT_TUTORIAL,
		REJECT_STAGE,
		REJECT_GENERATION_FAILED,
		REJECT_UNCHANGED,
		REJECT_RECEIPT_UNAVAILABLE,
		REJECT_ECONOMY_UNAVAILABLE,
		REJECT_INSUFFICIENT_CC,
		REJECT_DUPLICATE_REQUEST,
		REJECT_CONFLICTING_REQUEST,
		REJECT_CONCURRENT_REQUEST,
		CANCEL_PREPARED_CONFLICT,
		CANCEL_PREPARED_UNCHANGED,
		WAIT_RECEIPT_RECOVERY,
		WAIT_CREDIT_DELIVERY,
		WAIT_APPLICATION_CONFLICT
	}

	/** Server-observed facts relevant to one transaction decision. */
	static final class Facts {
		private final Phase phase;
		private final RequestRelation requestRelation;
		private final ReceiptState receiptState;
		private final boolean livingPlayer;
		private final boolean tutorialComplete;
		private final boolean stageEligible;
		private final boolean candidateGenerated;
		private final boolean resultDifferent;
		private final boolean hasStoredCredit;
		private final boolean economyAvailable;
		private final boolean ccSufficient;
		private final FundingSource fundingSource;
		/**
		 * Read only in the FUNDED phase; newRequest and prepared always set it to false.
		 */
		private final boolean creditAvailable;

		private Facts(Phase phase, RequestRelation requestRelation,
				ReceiptState receiptState, boolean livingPlayer, boolean tutorialComplete,
				boolean stageEligible, boolean candidateGenerated, boolean resultDifferent,
				boolean hasStoredCredit, boolean economyAvailable, boolean ccSufficient,
				FundingSource fundingSource, boolean creditAvailable) {
			// Rejecting null enums here keeps the later switches over phase and receipt state from
			// failing with a NullPointerException.
			if (phase == null || requestRelation == null || receiptState == null
					|| fundingSource == null) {
				throw new IllegalArgumentException(
						"Color reroll transaction facts cannot contain null enums.");
			}
			this.phase = phase;
			this.requestRelation = requestRelation;
			this.receiptState = receiptState;
			this.livingPlayer = livingPlayer;
			this.tutorialComplete = tutorialComplete;
			this.stageEligible = stageEligible;
			this.candidateGenerated = candidateGenerated;
			this.resultDifferent = resultDifferent;
			this.hasStoredCredit = hasStoredCredit;
			this.economyAvailable = economyAvailable;
			this.ccSufficient = ccSufficient;
			this.fundingSource = fundingSource;
			this.creditAvailable = creditAvailable;
		}

		/**
		 * Fixes phase NONE, funding NONE and no credit. The receipt state is still required,
		 * because decideNew proceeds only on AUTHORITATIVE_ABSENT.
		 */
		static Facts newRequest(RequestRelation requestRelation, ReceiptState receiptState,
				boolean livingPlayer, boolean tutorialComplete, boolean stageEligible,
				boolean candidateGenerated, boolean resultDifferent, boolean hasStoredCredit,
				boolean economyAvailable, boolean ccSufficient) {
			return new Facts(Phase.NONE, requestRelation, receiptState, livingPlayer,
					tutorialComplete, stageEligible, candidateGenerated, resultDifferent,
					hasStoredCredit, economyAvailable, ccSufficient, FundingSource.NONE, false);
		}

		/**
		 * Forces candidateGenerated to true; decidePrepared never reads it.
		 */
		static Facts prepared(RequestRelation requestRelation, ReceiptState receiptState,
				boolean livingPlayer, boolean tutorialComplete, boolean stageEligible,
				boolean resultDifferent, boolean hasStoredCredit, boolean economyAvailable,
				boolean ccSufficient) {
			return new Facts(Phase.PREPARED, requestRelation, receiptState, livingPlayer,
					tutorialComplete, stageEligible, true, resultDifferent, hasStoredCredit,
					economyAvailable, ccSufficient, FundingSource.NONE, false);
		}

		/**
		 * Receipt, stored-credit, economy and CC facts are fixed to NOT_APPLICABLE or false,
		 * because decideFunded reads only eligibility, creditAvailable and fundingSource.
		 */
		static Facts funded(RequestRelation requestRelation, boolean livingPlayer,
				boolean tutorialComplete, boolean stageEligible, FundingSource fundingSource,
				boolean creditAvailable) {
			if (fundingSource == FundingSource.NONE) {
				throw new IllegalArgumentException(
						"Funded facts require a durable funding source.");
			}
			return new Facts(Phase.FUNDED, requestRelation, ReceiptState.NOT_APPLICABLE,
					livingPlayer, tutorialComplete, stageEligible, true, true,
					false, false, false, fundingSource, creditAvailable);
		}

		/**
		 * Every other fact is filled with a placeholder, because decideRequestRelation settles
		 * every APPLIED request before any other fact is read.
		 */
		static Facts applied(RequestRelation requestRelation) {
			return new Facts(Phase.APPLIED, requestRelation, ReceiptState.NOT_APPLICABLE,
					true, true, true, true, true, false, false, false,
					FundingSource.CC_RECEIPT, false);
		}
	}

	/** Immutable decision with the side effects it requires. */
	static final class Decision {
		private final Action action;
		private final Phase nextPhase;
		/**
		 * True for PREPARE, receipt promotion, cancellations, completions, and rejections built
		 * through response; false for waits and for DEBIT_CC.
		 */
		private final boolean journalMutation;
		private final boolean ccDebit;
		private final boolean creditConsumption;
		private final boolean resultApplication;

		private Decision(Action action, Phase nextPhase, boolean journalMutation,
				boolean ccDebit, boolean creditConsumption, boolean resultApplication) {
			this.action = action;
			this.nextPhase = nextPhase;
			this.journalMutation = journalMutation;
			this.ccDebit = ccDebit;
			this.creditConsumption = creditConsumption;
			this.resultApplication = resultApplication;
		}

		Action getAction() {
			return action;
		}

		Phase getNextPhase() {
			return nextPhase;
		}

		boolean mutatesJournal() {
			return journalMutation;
		}

		boolean debitsCc() {
			return ccDebit;
		}

		boolean consumesCredit() {
			return creditConsumption;
		}

		boolean appliesResult() {
			return resultApplication;
		}

		/**
		 * Only DEBIT_CC, which debits CC, and COMPLETE_APPLIED, which consumes credit and applies
		 * the result, make this true; every other decision returns false.
		 */
		boolean hasEconomicOrColorMutation() {
			return ccDebit || creditConsumption || resultApplication;
		}
	}

	private StoreColorRerollTransactionCoordinator() {
	}

	static Decision decide(Facts facts) {
		if (facts == null) {
			throw new IllegalArgumentException("Color reroll facts are required.");
		}
		// The request relation is checked first, so a mismatched request is rejected before its
		// eligibility, receipt or funding facts are read.
		Decision request = decideRequestRelation(facts);
		if (request != null) {
			return request;
		}
		switch (facts.phase) {
			case NONE:
				return decideNew(facts);
			case PREPARED:
				return decidePrepared(facts);
			case FUNDED:
				return decideFunded(facts);
			case APPLIED:
				// This branch is unreachable: decideRequestRelation returns a decision for every
				// relation in the APPLIED phase.
				throw new IllegalStateException(
						"Applied request relation should have produced a decision.");
			default:
				throw new IllegalStateException("Unknown color reroll phase.");
		}
	}

	static Decision decideMutationOutcome(MutationOutcome outcome) {
		if (outcome == null || outcome == MutationOutcome.NOT_ATTEMPTED) {
			throw new IllegalArgumentException(
					"A funded mutation outcome is required.");
		}
		// This is expected after ATTEMPT_APPLICATION has been acted on. The two APPLIED results
		// end the transaction, and the other two leave it funded.
		switch (outcome) {
			case APPLIED:
				return new Decision(Action.COMPLETE_APPLIED, Phase.APPLIED,
						true, false, true, true);
			case ALREADY_APPLIED:
				// Journals the completion but neither consumes credit nor applies the result,
				// because the result is already in place.
				return new Decision(Action.COMPLETE_ALREADY_APPLIED, Phase.APPLIED,
						true, false, false, false);
			case NO_CREDIT:
				// Stays in FUNDED without a journal write, so the same funded transaction can be
				// decided again later.
				return stable(Action.WAIT_CREDIT_DELIVERY, Phase.FUNDED);
			case CONFLICT:
				return stable(Action.WAIT_APPLICATION_CONFLICT, Phase.FUNDED);
			default:
				throw new IllegalStateException("Unknown funded mutation outcome.");
		}
	}

	private static Decision decideRequestRelation(Facts facts) {
		// In NONE only NEW proceeds. SAME and CONFLICTING both become REJECT_CONFLICTING_REQUEST,
		// and OTHER_WHILE_ACTIVE is rejected as concurrent.
		if (facts.phase == Phase.NONE) {
			if (facts.requestRelation == RequestRelation.NEW) {
				return null;
			}
			if (facts.requestRelation == RequestRelation.OTHER_WHILE_ACTIVE) {
				return response(Action.REJECT_CONCURRENT_REQUEST, Phase.NONE);
			}
			return response(Action.REJECT_CONFLICTING_REQUEST, Phase.NONE);
		}
		if (facts.phase == Phase.PREPARED || facts.phase == Phase.FUNDED) {
			if (facts.requestRelation == RequestRelation.SAME) {
				return null;
			}
			// For example, a NEW request arriving while another transaction is PREPARED gets
			// REJECT_CONCURRENT_REQUEST. The phase stays PREPARED, and the rejection is journaled.
			return response(facts.requestRelation == RequestRelation.CONFLICTING
					? Action.REJECT_CONFLICTING_REQUEST : Action.REJECT_CONCURRENT_REQUEST,
					facts.phase);
		}
		if (facts.phase == Phase.APPLIED) {
			// Repeating the applied request replays it without a journal write. Any other relation
			// gets a journaled conflict rejection.
			return facts.requestRelation == RequestRelation.SAME
					? stable(Action.REPLAY_APPLIED, Phase.APPLIED)
					: response(Action.REJECT_CONFLICTING_REQUEST, Phase.APPLIED);
		}
		throw new IllegalStateException("Unknown color reroll phase.");
	}

	private static Decision decideNew(Facts facts) {
		// The checks run in a fixed order: eligibility, receipt, funding, candidate, then change.
		// A player with stored credit skips the economy and CC checks, so an unavailable economy
		// does not block them.
		Decision eligibility = decideEligibility(facts, true);
		if (eligibility != null) {
			return eligibility;
		}
		switch (facts.receiptState) {
			case EXACT:
				return response(Action.REJECT_DUPLICATE_REQUEST, Phase.NONE);
			case CONFLICT:
				return response(Action.REJECT_CONFLICTING_REQUEST, Phase.NONE);
			// NOT_APPLICABLE is treated like UNAVAILABLE, so a new transaction starts only when
			// the receipt's absence is known for certain.
			case UNAVAILABLE:
			case NOT_APPLICABLE:
				return response(Action.REJECT_RECEIPT_UNAVAILABLE, Phase.NONE);
			case AUTHORITATIVE_ABSENT:
				break;
			default:
				throw new IllegalStateException("Unknown receipt state.");
		}
		if (!facts.hasStoredCredit) {
			if (!facts.economyAvailable) {
				return response(Action.REJECT_ECONOMY_UNAVAILABLE, Phase.NONE);
			}
			if (!facts.ccSufficient) {
				return response(Action.REJECT_INSUFFICIENT_CC, Phase.NONE);
			}
		}
		if (!facts.candidateGenerated) {
			return response(Action.REJECT_GENERATION_FAILED, Phase.NONE);
		}
		if (!facts.resultDifferent) {
			return response(Action.REJECT_UNCHANGED, Phase.NONE);
		}
		// Only the journal changes here; no CC, credit or color is touched until the transaction
		// is funded.
		return new Decision(Action.PREPARE, Phase.PREPARED,
				true, false, false, false);
	}

	private static Decision decidePrepared(Facts facts) {
		// The receipt is checked before eligibility. An EXACT receipt is therefore promoted even
		// if the player is no longer alive or eligible, and a conflicting receipt cancels back to
		// NONE.
		switch (facts.receiptState) {
			case EXACT:
				return new Decision(Action.PROMOTE_PAID_RECEIPT, Phase.FUNDED,
						true, false, false, false);
			case CONFLICT:
				return new Decision(Action.CANCEL_PREPARED_CONFLICT, Phase.NONE,
						true, false, false, false);
			case UNAVAILABLE:
			case NOT_APPLICABLE:
				// The transaction is held in PREPARED, with no journal write, until the receipt
				// state is known.
				return stable(Action.WAIT_RECEIPT_RECOVERY, Phase.PREPARED);
			case AUTHORITATIVE_ABSENT:
				break;
			default:
				throw new IllegalStateException("Unknown receipt state.");
		}
		// Passing false means an ineligible player leaves the transaction in PREPARED without a
		// journal write, rather than cancelling it.
		Decision eligibility = decideEligibility(facts, false);
		if (eligibility != null) {
			return eligibility;
		}
		if (!facts.resultDifferent) {
			return new Decision(Action.CANCEL_PREPARED_UNCHANGED, Phase.NONE,
					true, false, false, false);
		}
		// Stored credit is used before CC, so a player who has both is never debited.
		if (facts.hasStoredCredit) {
			return new Decision(Action.FUND_STORED_CREDIT, Phase.FUNDED,
					true, false, false, false);
		}
		if (!facts.economyAvailable) {
			// Unlike the same checks in decideNew, these rejections keep the prepared transaction
			// and do not write to the journal.
			return stable(Action.REJECT_ECONOMY_UNAVAILABLE, Phase.PREPARED);
		}
		if (!facts.ccSufficient) {
			return stable(Action.REJECT_INSUFFICIENT_CC, Phase.PREPARED);
		}
		// The debit itself does not advance the phase; a later receipt promotes it.
		return new Decision(Action.DEBIT_CC, Phase.PREPARED,
				false, true, false, false);
	}

	private static Decision decideFunded(Facts facts) {
		// An eligibility failure keeps the phase FUNDED, so the claimed funding is never released
		// here.
		Decision eligibility = decideEligibility(facts, false);
		if (eligibility != null) {
			return eligibility;
		}
		// The application is attempted only once credit is available; its result then goes to
		// decideMutationOutcome.
		if (facts.creditAvailable) {
			return stable(Action.ATTEMPT_APPLICATION, Phase.FUNDED);
		}
		return facts.fundingSource == FundingSource.CC_RECEIPT
				? stable(Action.RETRY_PAID_CREDIT_DELIVERY, Phase.FUNDED)
				: stable(Action.WAIT_CREDIT_DELIVERY, Phase.FUNDED);
	}

	/**
	 * The flag becomes the decision's journal flag. The checks run in order: living player, then
	 * tutorial, then stage. The phase stays unchanged, so a failed check never moves the
	 * transaction.
	 */
	private static Decision decideEligibility(Facts facts, boolean responseEmission) {
		if (!facts.livingPlayer) {
			return rejection(Action.REJECT_PLAYER_STATE,
					facts.phase, responseEmission);
		}
		if (!facts.tutorialComplete) {
			return rejection(Action.REJECT_TUTORIAL, facts.phase, responseEmission);
		}
		if (!facts.stageEligible) {
			return rejection(Action.REJECT_STAGE, facts.phase, responseEmission);
		}
		return null;
	}

	/**
	 * Also used for waits, through stable; it always carries the given phase and never performs an
	 * economic or color side effect.
	 */
	private static Decision rejection(Action action, Phase phase,
			boolean journalMutation) {
		return new Decision(action, phase, journalMutation, false, false, false);
	}

	/**
	 * Builds a journaled decision with no other side effect, for outcomes the player is answered
	 * with.
	 */
	private static Decision response(Action action, Phase phase) {
		return rejection(action, phase, true);
	}

	/**
	 * Builds a decision with no journal write and no other side effect, so the caller can repeat
	 * it on a later decision.
	 */
	private static Decision stable(Action action, Phase phase) {
		return rejection(action, phase, false);
	}
}
