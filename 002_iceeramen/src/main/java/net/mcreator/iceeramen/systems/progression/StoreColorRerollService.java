/*
 * Runs paid Chakra and Susanoo color rerolls as a journaled state machine kept in the player's
 * profile NBT. Each request moves from prepared, with its result picked before any payment, to
 * funded, paid from stored reroll credit or a CC purchase receipt, to applied, which moves it into
 * a bounded recent list. handleRequest and reconcileAfterLogin load the Journal while holding a
 * lock on the player's persistent data. They ask StoreColorRerollTransactionCoordinator for a
 * decision built from facts, then change the journal. Reveal and snapshot packets are sent only
 * after the lock is released. Request UUIDs act as idempotency keys: applied ones are replayed and
 * cancelled ones can never be reused.
 */
package net.mcreator.iceeramen.systems.progression;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.mcreator.iceeramen.systems.economy.BossDropEconomyService;
import net.mcreator.iceeramen.systems.jutsu.SusanooModeSystem;
import net.mcreator.iceeramen.systems.persistence.ServerTargetedPersistence;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.ListNBT;
import net.minecraft.util.text.StringTextComponent;

public final class StoreColorRerollService
{
	/**
	 * Journal.load accepts only this exact value, because requireInt is called with it as both
	 * minimum and maximum, so a journal saved with any other version fails to load.
	 */
	public static final int JOURNAL_SCHEMA_VERSION = 1;
	/**
	 * Written as "version" into the color_reroll snapshot compound that putSnapshot attaches to
	 * the CC shop tag.
	 */
	public static final int COLOR_REROLL_SNAPSHOT_VERSION = 2;
	/**
	 * Bounds the recent list of applied records. complete drops the oldest entries past this size,
	 * and Journal.load rejects a stored list that is longer.
	 */
	public static final int MAX_RECENT_APPLIED = 8;
	/**
	 * Bounds the cancelled-identity list in the same way. Once an identity is pushed out of this
	 * list, cancelledProduct no longer finds it.
	 */
	public static final int MAX_RECENT_CANCELLED = 8;
	/**
	 * Number of entries in a Susanoo reveal option list. SUSANOO_LANDING_INDEX must stay below it,
	 * or the real result would never be written.
	 */
	public static final int SUSANOO_OPTION_COUNT = 15;
	/**
	 * Zero-based slot of the Susanoo reveal list that always holds the applied color. The other 14
	 * slots are seeded decoys.
	 */
	public static final int SUSANOO_LANDING_INDEX = 11;
	/**
	 * Sent to the client as duration_ticks in every reveal tag.
	 */
	public static final int REVEAL_DURATION_TICKS = 36;

	/**
	 * Key of the journal compound inside the shinobi profile. persistPreparedBoundary reads the
	 * same key back from ForgeData/iceeramen_shinobi_profile in the saved player file.
	 */
	private static final String JOURNAL_KEY = "store_color_reroll_journal";
	/**
	 * Used only by responses and by an absent active request. Records never carry this state.
	 */
	private static final String STATE_NONE = "none";
	/**
	 * The record lifecycle is prepared, then funded, then applied. Only prepared and funded
	 * records may sit in the active slot.
	 */
	private static final String STATE_PREPARED = "prepared";
	private static final String STATE_FUNDED = "funded";
	private static final String STATE_APPLIED = "applied";
	/**
	 * Only responses use this state. A rejection never creates a Record.
	 */
	private static final String STATE_REJECTED = "rejected";

	/**
	 * A prepared record must carry this source together with an empty receipt key and an empty
	 * transaction ID.
	 */
	private static final String FUNDING_NONE = "none";
	/**
	 * Credit-funded records have no receipt key. Their transaction ID is the deterministic value
	 * from creditTransactionId.
	 */
	private static final String FUNDING_CREDIT = "credit";
	/**
	 * CC-funded records carry the economy's receipt key and the transaction ID taken from the
	 * purchase receipt.
	 */
	private static final String FUNDING_CC = "cc";

	/**
	 * Standard NBT tag type IDs, passed to the type checks on compound keys and list elements.
	 */
	private static final int TAG_BYTE = 1;
	private static final int TAG_INT = 3;
	private static final int TAG_LONG = 4;
	private static final int TAG_STRING = 8;
	private static final int TAG_LIST = 9;
	private static final int TAG_COMPOUND = 10;

	private StoreColorRerollService()
	{
	}

	/**
	 * Handles one Store reroll request. Checks run in order: cancelled IDs, applied replays, the
	 * currently active request, and finally a brand-new request. Every rejection is written into
	 * the journal's response slot. A reroll applied in this call, or replayed, is projected to the
	 * client after the lock is released; any other outcome sends only a snapshot.
	 */
	public static void handleRequest(ServerPlayerEntity player, String productId, UUID requestId)
	{
		// Null players and client-side worlds are ignored silently, and no snapshot is sent.
		if (!isServerPlayer(player))
			return;
		// Malformed input is turned away before the journal is loaded, so nothing is written for
		// it.
		if (requestId == null || isZeroUuid(requestId) || !isColorProduct(productId))
		{
			message(player, "Invalid Store color reroll request.");
			sendSnapshotBestEffort(player, "invalid store color reroll");
			return;
		}
		Record responseRecord = null;
		// handleRequest, reconcileAfterLogin and putSnapshot all call Journal.load. handleRequest
		// and reconcileAfterLogin serialize their journal changes by locking this compound.
		synchronized (player.getPersistentData())
		{
			final Journal journal;
			try
			{
				journal = Journal.load(player);
			}
			catch (RuntimeException migrationFailure)
			{
				message(player, "Saved Store color reroll data is invalid; no CC was charged.");
				sendSnapshotBestEffort(player, "invalid color reroll journal");
				return;
			}
			// A cancelled request ID stays unusable as long as it is in the cancelled list, even
			// when the same product is requested again.
			String cancelledProduct = journal.cancelledProduct(requestId);
			if (cancelledProduct != null)
			{
				String response = cancelledProduct.equals(productId)
					? "This cancelled color reroll request cannot be reused."
					: "Request UUID was already used for another cancelled color reroll.";
				journal.reject(requestId, productId, response);
				message(player, response);
				sendSnapshotBestEffort(player, "cancelled color reroll replay");
				return;
			}
			// The request ID already has an applied record. The coordinator compares the stored
			// identity with this request, and any action other than REPLAY_APPLIED is recorded as
			// a conflict.
			Record applied = journal.findRecent(requestId);
			if (applied != null)
			{
				StoreColorRerollTransactionCoordinator.Decision replayDecision =
					StoreColorRerollTransactionCoordinator.decide(
						StoreColorRerollTransactionCoordinator.Facts.applied(
							requestRelation(applied.requestId, applied.productId, requestId, productId)));
				if (replayDecision.getAction()
					!= StoreColorRerollTransactionCoordinator.Action.REPLAY_APPLIED)
				{
					String message = "Request UUID was already used for another Store color reroll.";
					journal.reject(requestId, productId, message);
					// reject has just stored `message` as the response, so this re-reads that same
					// text.
					message(player, journal.responseMessage());
					sendSnapshotBestEffort(player, "color reroll replay conflict");
					return;
				}
				// With no active request, the replayed applied response is saved. While another
				// request is active, the response slot belongs to that request, so the replay is
				// reported only in chat.
				Record active = journal.active();
				if (shouldPersistAppliedReplayResponse(
					applied.requestId,
					active == null ? null : active.requestId,
					active == null ? STATE_NONE : active.state))
				{
					journal.respondApplied(applied, "Color reroll already applied; authoritative result replayed.");
				}
				else
				{
					message(player, "Color reroll already applied; authoritative result replayed while another request remains pending.");
				}
				// The applied record is projected again after the lock, which re-sends its seeded
				// reveal and a snapshot.
				responseRecord = applied;
			}
			else
			{
				// A request is already active. decideActiveIdentity classifies this request as the
				// same one, the same ID with a different product, or a different ID.
				Record active = journal.active();
				if (active != null)
				{
					StoreColorRerollTransactionCoordinator.Decision identityDecision =
						decideActiveIdentity(active, requestId, productId);
					// This request conflicts with the active one. The active request is still
					// advanced where possible, and this request is always rejected afterwards.
					if (isRequestRejection(identityDecision.getAction()))
					{
						String message = "Another color reroll request was pending; this request was rejected.";
						// A prepared active request may already have been paid. An exact receipt
						// promotes it to funded in place before the conflict is handled.
						if (STATE_PREPARED.equals(active.state))
						{
							BossDropEconomyService.NormalPurchaseResult preparedReceipt =
								BossDropEconomyService.inspectNormalProductPurchase(
									player, active.productId, 1, active.price, active.requestId);
							promotePreparedFromExactReceipt(journal, active, preparedReceipt);
							// Still prepared means no exact receipt was found for the earlier
							// request.
							if (STATE_PREPARED.equals(active.state))
							{
								// The receipt is neither authoritatively absent nor conflicting,
								// so its status is unknown. The earlier request stays prepared for
								// later recovery.
								if (!preparedReceipt.isAuthoritativeReceiptAbsent()
									&& !preparedReceipt.isAuthoritativeReceiptConflict())
								{
									String unresolved = message
										+ " The earlier request remains pending receipt recovery.";
									journal.reject(requestId, productId, unresolved);
									message(player, unresolved);
									sendSnapshotBestEffort(player,
										"unresolved prepared color reroll conflict");
									return;
								}
								// The receipt is authoritatively absent or conflicting. The
								// earlier prepared request is cancelled, its ID joins the
								// cancelled list, and this request is rejected rather than
								// started.
								journal.cancelPrepared(active);
								journal.reject(requestId, productId, message);
								message(player, message);
								sendSnapshotBestEffort(player, "prepared color reroll conflict");
								return;
							}
						}
						// Funded, or just promoted, active requests are driven to completion
						// before the new request is rejected.
						responseRecord = resume(player, journal, active);
						// A null result means the funded request could not be applied yet, for
						// example while waiting for credit delivery or eligibility.
						if (responseRecord == null)
						{
							String unresolved = "Funded color reroll recovery is still pending; no new request was accepted.";
							journal.reject(requestId, productId, unresolved);
							message(player, unresolved);
							sendSnapshotBestEffort(player, "funded color reroll conflict");
							return;
						}
						// resume has completed the active request, so reject no longer sees it as
						// active. This rejection replaces the applied response that complete just
						// wrote, and the applied record remains in the recent list.
						journal.reject(requestId, productId, message);
						message(player, message);
					}
					else
						responseRecord = resume(player, journal, active);
				}
				else
				{
					// Returns an empty string when the request may go ahead. Any text returned is
					// the rejection shown to the player.
					String rejection = validateNewRequest(player, productId, requestId);
					if (!rejection.isEmpty())
					{
						journal.reject(requestId, productId, rejection);
						message(player, rejection);
						sendSnapshotBestEffort(player, "color reroll rejected");
						return;
					}
					// The result is chosen here, before any payment. For Susanoo this returns null
					// when 16 draws produced no different vibrant color.
					Record record = prepare(player, productId, requestId);
					StoreColorRerollTransactionCoordinator.Decision selectionDecision =
						decideNewSelection(record);
					if (selectionDecision.getAction()
						!= StoreColorRerollTransactionCoordinator.Action.PREPARE)
					{
						String message = "A different valid color could not be selected; no CC was charged.";
						journal.reject(requestId, productId, message);
						message(player, message);
						sendSnapshotBestEffort(player, "color reroll selection failed");
						return;
					}
					// Stores the prepared record as active and clears the response. resume then
					// confirms it is on disk before any funding.
					journal.prepare(record);
					responseRecord = resume(player, journal, record);
				}
			}
		}
		// Projection and network sends run outside the lock. Their failures cannot roll back the
		// journal.
		if (responseRecord != null)
			projectApplied(player, responseRecord);
		else
			sendSnapshotBestEffort(player, "pending store color reroll");
	}

	/**
	 * Login recovery. A prepared record is promoted only when an exact receipt exists, and no new
	 * charge is attempted for it. Funded records, including one promoted a moment earlier because
	 * the state changes in place, are resumed. A snapshot is sent only if recovery was attempted.
	 */
	public static void reconcileAfterLogin(ServerPlayerEntity player)
	{
		if (!isServerPlayer(player))
			return;
		Record appliedRecord = null;
		boolean attemptedRecovery = false;
		synchronized (player.getPersistentData())
		{
			final Journal journal;
			try
			{
				journal = Journal.load(player);
			}
			catch (RuntimeException invalidJournal)
			{
				// Unlike handleRequest, no snapshot is sent when the journal is invalid at login.
				message(player, "Saved Store color reroll recovery data is invalid.");
				return;
			}
			Record active = journal.active();
			// A prepared record without an exact receipt stays prepared. It can only be funded by
			// the player resending the same request ID.
			if (active != null && STATE_PREPARED.equals(active.state))
				promotePreparedFromExactReceipt(player, journal, active);
			if (active != null && STATE_FUNDED.equals(active.state))
			{
				attemptedRecovery = true;
				appliedRecord = resume(player, journal, active);
			}
		}
		if (appliedRecord != null)
			projectApplied(player, appliedRecord);
		else if (attemptedRecovery)
			sendSnapshotBestEffort(player, "pending funded color reroll recovery");
	}

	/**
	 * Builds the color_reroll compound for the CC shop view: base and effective Chakra colors, the
	 * Susanoo color, both credit balances, Stage 1 ownership and the journal state. Journal.load
	 * is not caught here, so an invalid journal throws to the caller.
	 */
	public static void putSnapshot(ServerPlayerEntity player, CompoundNBT ccShop)
	{
		if (player == null || ccShop == null)
			throw new IllegalArgumentException(
				"Store color reroll snapshot requires player and target.");
		Journal journal = Journal.load(player);
		CompoundNBT snapshot = new CompoundNBT();
		snapshot.func_74768_a("version", COLOR_REROLL_SNAPSHOT_VERSION);
		ChakraColor baseColor = ChakraColorService.getBaseColor(player);
		ChakraColor effectiveColor = ChakraColorService.getEffectiveColor(player);
		// The override counts as active whenever its ID is non-empty. The effective color can then
		// differ from the base color that rerolls change.
		boolean overrideActive = !ShinobiProfile.getChakraColorOverrideId(player).isEmpty();
		snapshot.func_74778_a("chakra_base_id", baseColor.getId());
		snapshot.func_74768_a("chakra_base_rgb", rgb(baseColor));
		snapshot.func_74778_a("chakra_effective_id", effectiveColor.getId());
		snapshot.func_74768_a("chakra_effective_rgb", rgb(effectiveColor));
		snapshot.func_74757_a("chakra_override_active", overrideActive);
		snapshot.func_74768_a("chakra_credit_balance", ChakraColorService.getColorRerollCredits(player));
		// Susanoo progression is reconciled before its appearance and credits are read, so the
		// snapshot reflects the reconciled values.
		UchihaSusanooProgression.reconcile(player);
		SusanooAppearance appearance = UchihaSusanooProgression.getAppearance(player);
		snapshot.func_74768_a("susanoo_color_rgb", appearance.getColor().getPackedRgb());
		snapshot.func_74757_a("susanoo_stage_one_owned",
			ShinobiUnlockService.hasUnlock(player, "iceeramen:susanoo_stage_1_unlock"));
		snapshot.func_74768_a("susanoo_credit_balance", UchihaSusanooProgression.getColorRerollCredits(player));
		putJournalSnapshot(journal, snapshot);
		ccShop.func_218657_a("color_reroll", snapshot);
	}

	/**
	 * Writes the journal part of the snapshot. With an active request, the main fields describe
	 * that request and a stored rejection appears under rejection_* fields. With no active
	 * request, the stored response is shown directly and rejection_present is false. Example:
	 * active funded request A plus stored rejection of request B gives state "funded", request_id
	 * A and rejection_request_id B.
	 */
	static void putJournalSnapshot(Journal journal, CompoundNBT snapshot)
	{
		if (journal == null || snapshot == null)
			throw new IllegalArgumentException(
				"Store color reroll journal snapshot requires journal and target.");
		Record activeRecord = journal.active();
		Response response = journal.response();
		// Journal.load guarantees that a response stored next to an active request is either empty
		// or a rejection of a different identity. That is why the active request always supplies
		// the main fields here.
		Response externalResponse = activeRecord == null ? response : Response.fromActive(activeRecord);
		snapshot.func_74757_a("pending_active", activeRecord != null);
		snapshot.func_74778_a("request_id", externalResponse.requestId);
		snapshot.func_74778_a("product_id", externalResponse.productId);
		snapshot.func_74778_a("state", externalResponse.state);
		snapshot.func_74757_a("funded", externalResponse.funded);
		snapshot.func_74757_a("accepted", externalResponse.accepted);
		snapshot.func_74778_a("message", externalResponse.message);
		snapshot.func_74778_a("economy_transaction_id", externalResponse.transactionId);
		// A present response alongside an active request can only be a rejection, because of that
		// same load check.
		boolean conflictingTerminal = activeRecord != null && response.present;
		snapshot.func_74757_a("rejection_present", conflictingTerminal);
		snapshot.func_74778_a("rejection_request_id", conflictingTerminal ? response.requestId : "");
		snapshot.func_74778_a("rejection_product_id", conflictingTerminal ? response.productId : "");
		snapshot.func_74778_a("rejection_message", conflictingTerminal ? response.message : "");
		ListNBT recent = new ListNBT();
		// recent() accepts only applied records, so the fixed "applied" state and funded=true
		// match every entry.
		for (Record record : journal.recent())
		{
			CompoundNBT entry = new CompoundNBT();
			entry.func_74778_a("request_id", record.requestId.toString());
			entry.func_74778_a("product_id", record.productId);
			entry.func_74778_a("state", STATE_APPLIED);
			entry.func_74757_a("funded", true);
			entry.func_74778_a("economy_transaction_id", record.transactionId);
			recent.add(entry);
		}
		snapshot.func_218657_a("recent", recent);
	}

	/**
	 * Draws up to maximumCandidates colors from randomVibrant and returns the first that is
	 * vibrant and differs in packed RGB from the current color. Returns null if every draw fails.
	 * Example: with a limit of 16 and every draw matching the current color, the result is null.
	 * The limit must be between 1 and 16.
	 */
	public static SusanooColorValue chooseDifferentSusanooColor(Random random,
		SusanooColorValue current, int maximumCandidates)
	{
		if (random == null || current == null || maximumCandidates <= 0
			|| maximumCandidates > 16)
		{
			throw new IllegalArgumentException(
				"Different Susanoo color selection requires 1-16 attempts.");
		}
		for (int attempt = 0; attempt < maximumCandidates; attempt++)
		{
			SusanooColorValue candidate = SusanooColorValue.randomVibrant(random);
			if (candidate.isVibrant() && candidate.getPackedRgb() != current.getPackedRgb())
				return candidate;
		}
		return null;
	}

	/**
	 * Advances the active record as far as it can in one call. A prepared record is checked
	 * against its receipt first, so an earlier successful charge is honored rather than charged
	 * twice. Only when the receipt is authoritatively absent is the record funded. A funded record
	 * is then applied. Returns the applied record, or null when it is waiting or was cancelled,
	 * and throws on a terminal state.
	 */
	private static Record resume(ServerPlayerEntity player, Journal journal, Record record)
	{
		if (STATE_PREPARED.equals(record.state))
		{
			BossDropEconomyService.NormalPurchaseResult inspected = BossDropEconomyService
				.inspectNormalProductPurchase(
					player, record.productId, 1, record.price, record.requestId);
			StoreColorRerollTransactionCoordinator.Decision receiptDecision =
				decidePreparedReceipt(inspected);
			if (receiptDecision.getAction()
				== StoreColorRerollTransactionCoordinator.Action.PROMOTE_PAID_RECEIPT)
			{
				// The coordinator chose promotion, so promotePreparedFromExactReceipt's own checks
				// must pass. If they do not, the two disagree and the call fails loudly rather
				// than continuing.
				if (!promotePreparedFromExactReceipt(journal, record, inspected))
					throw new IllegalStateException(
						"Exact Store receipt could not promote its prepared reroll.");
			}
			else if (receiptDecision.getAction()
				== StoreColorRerollTransactionCoordinator.Action.CANCEL_PREPARED_CONFLICT
				&& inspected.isAuthoritativeReceiptConflict())
			{
				String message = inspected.getMessage().isEmpty()
					? "Prepared request conflicts with another authoritative economy receipt."
					: inspected.getMessage();
				journal.cancelPreparedAndReject(record, message);
				message(player, message);
				return null;
			}
			// Waits only while the receipt state is unknown. An authoritatively absent receipt
			// falls through to funding below.
			if (receiptDecision.getAction()
				== StoreColorRerollTransactionCoordinator.Action.WAIT_RECEIPT_RECOVERY
				&& STATE_PREPARED.equals(record.state)
				&& !inspected.isAuthoritativeReceiptAbsent())
			{
				String message = inspected.getMessage().isEmpty()
					? "Prepared request is waiting for authoritative economy receipt recovery."
					: inspected.getMessage();
				message(player, message);
				return null;
			}
			// Still prepared here means the receipt is authoritatively absent, so this call may
			// fund the request.
			if (STATE_PREPARED.equals(record.state))
			{
				String fundingRejection = validateFundingResume(player, record);
				if (!fundingRejection.isEmpty())
				{
					// If the saved result already equals the current color, the prepared record is
					// cancelled. Every other funding rejection keeps it prepared, so the same
					// request ID can be retried later.
					if (isPreparedResultAlreadyCurrent(
						currentRgb(player, record.productId), record.afterRgb))
					{
						journal.cancelPreparedAndReject(record, fundingRejection);
					}
					message(player, fundingRejection);
					return null;
				}
				// Funding happens only after the prepared record is confirmed on disk. Any charge
				// that follows then has a saved record that a retry or reconcileAfterLogin can
				// match to its receipt.
				if (!persistPreparedBoundary(player, record))
				{
					message(player,
						"Color reroll could not be durably prepared; no CC was charged. Retry this request ID.");
					return null;
				}
				// Stored credit is preferred. With zero credit the coordinator should choose a CC
				// debit.
				int credits = creditBalance(player, record.productId);
				StoreColorRerollTransactionCoordinator.Decision fundingDecision =
					decidePreparedFundingSource(credits);
				if (fundingDecision.getAction()
					== StoreColorRerollTransactionCoordinator.Action.FUND_STORED_CREDIT)
				{
					// The credit is not spent at this point. The record becomes funded under the
					// deterministic credit transaction ID, and applyFunded's mutation reports
					// NO_CREDIT if none is available.
					record.fundWithCredit(creditTransactionId(player, record));
					journal.updateActive(record);
				}
				else
				{
					if (fundingDecision.getAction()
						!= StoreColorRerollTransactionCoordinator.Action.DEBIT_CC)
						throw new IllegalStateException("Validated prepared reroll has no funding action.");
					// Buys one credit keyed by the request ID. The purchase result is not trusted
					// on its own: the receipt is inspected again, and only an exact receipt marks
					// the record funded.
					BossDropEconomyService.NormalPurchaseResult purchase =
						BossDropEconomyService.buyNormalProduct(
							player,
							record.productId,
							1,
							record.price,
							record.requestId,
							resourceLabel(record.productId));
					BossDropEconomyService.NormalPurchaseResult authoritative =
						BossDropEconomyService.inspectNormalProductPurchase(
							player, record.productId, 1, record.price, record.requestId);
					boolean funded = decidePreparedReceipt(authoritative).getAction()
						== StoreColorRerollTransactionCoordinator.Action.PROMOTE_PAID_RECEIPT;
					funded = funded && promotePreparedFromExactReceipt(
						journal, record, authoritative);
					if (!funded)
					{
						// The message shown is the purchase message, else the inspection message,
						// else a default retry hint.
						String message = !purchase.getMessage().isEmpty() ? purchase.getMessage()
							: !authoritative.getMessage().isEmpty() ? authoritative.getMessage()
								: "Paid credit delivery is pending; retry this same request ID.";
						// With the receipt now authoritatively absent or conflicting, the prepared
						// record is cancelled. Any other failure leaves it prepared for a retry
						// with the same ID.
						if (authoritative.isAuthoritativeReceiptAbsent()
							|| authoritative.isAuthoritativeReceiptConflict())
						{
							journal.cancelPreparedAndReject(record, message);
						}
						message(player, message);
						return null;
					}
					// The debit succeeded, but the credit it buys is not in the balance yet. The
					// funded branch below may retry delivery.
					if (!purchase.isDelivered() || creditBalance(player, record.productId) <= 0)
						message(player, "Purchase debit is pending recoverable credit delivery.");
				}
			}
		}
		// Also reached in the same call right after funding, because fundWithCredit and fundWithCc
		// change the record's state in place.
		if (STATE_FUNDED.equals(record.state))
		{
			String applicationRejection = validateFundedApplication(player, record);
			if (!applicationRejection.isEmpty())
			{
				message(player, applicationRejection);
				return null;
			}
			// Delivery is retried only for CC-funded records whose credit balance is still zero.
			// Stored-credit records never trigger a purchase delivery.
			StoreColorRerollTransactionCoordinator.Decision fundedDecision =
				decideFundedRecovery(record, creditBalance(player, record.productId) > 0);
			if (fundedDecision.getAction()
				== StoreColorRerollTransactionCoordinator.Action.RETRY_PAID_CREDIT_DELIVERY
				&& FUNDING_CC.equals(record.fundingSource)
				&& creditBalance(player, record.productId) <= 0)
			{
				BossDropEconomyService.retryNormalProductDelivery(
					player, record.productId, 1, record.price, record.requestId);
			}
			return applyFunded(player, journal, record);
		}
		// Reached only for records that are neither prepared nor funded. Every prepared path above
		// either returns or becomes funded.
		throw new IllegalStateException("Active color reroll has terminal state.");
	}

	/**
	 * Convenience overload that inspects the purchase for this record's request ID and price, then
	 * tries promotion.
	 */
	private static boolean promotePreparedFromExactReceipt(ServerPlayerEntity player,
		Journal journal, Record record)
	{
		BossDropEconomyService.NormalPurchaseResult inspected =
			BossDropEconomyService.inspectNormalProductPurchase(
				player, record.productId, 1, record.price, record.requestId);
		return promotePreparedFromExactReceipt(journal, record, inspected);
	}

	/**
	 * Promotes only a still-prepared record with a successful inspection that has both a receipt
	 * and a transaction ID. It copies the receipt key and transaction ID into the record and
	 * persists it as active. Later, Journal.load checks that the receipt key equals the economy's
	 * key for this player and request.
	 */
	private static boolean promotePreparedFromExactReceipt(Journal journal, Record record,
		BossDropEconomyService.NormalPurchaseResult inspected)
	{
		if (!STATE_PREPARED.equals(record.state) || inspected == null
			|| !inspected.isSuccessful() || inspected.getReceipt() == null
			|| inspected.getTransactionId() == null)
		{
			return false;
		}
		record.fundWithCc(inspected.getReceiptKey(), inspected.getTransactionId());
		journal.updateActive(record);
		return true;
	}

	// Saves the player, then reads the file back to confirm the prepared record is on disk.
	private static boolean persistPreparedBoundary(ServerPlayerEntity player, Record record)
	{
		// Needs a running server and a record that is still prepared. Anything else reports
		// failure, and the caller tells the player to retry without charging.
		if (player == null || player.func_184102_h() == null || record == null
			|| !STATE_PREPARED.equals(record.state))
		{
			return false;
		}
		try
		{
			// savePlayer writes the player file, and forceFile must report success. Otherwise the
			// boundary counts as not durable.
			ServerTargetedPersistence.savePlayer(player);
			File file = ServerTargetedPersistence.playerDataFile(
				player.func_184102_h(), player.func_110124_au());
			if (!ServerTargetedPersistence.forceFile(file))
				return false;
			// Walks ForgeData, then the shinobi profile, then the journal, then the active
			// compound. Any missing or wrongly typed step means the record is not confirmed.
			CompoundNBT root = CompressedStreamTools.func_244263_a(file);
			if (!root.func_150297_b("ForgeData", TAG_COMPOUND))
				return false;
			CompoundNBT forgeData = root.func_74775_l("ForgeData");
			if (!forgeData.func_150297_b("iceeramen_shinobi_profile", TAG_COMPOUND))
				return false;
			CompoundNBT savedProfile = forgeData.func_74775_l("iceeramen_shinobi_profile");
			if (!savedProfile.func_150297_b(JOURNAL_KEY, TAG_COMPOUND))
				return false;
			CompoundNBT savedJournal = savedProfile.func_74775_l(JOURNAL_KEY);
			if (!savedJournal.func_150297_b("active", TAG_COMPOUND))
				return false;
			CompoundNBT savedActive = savedJournal.func_74775_l("active");
			if (!savedActive.func_150297_b("present", TAG_BYTE)
				|| savedActive.func_74771_c("present") != (byte) 1)
			{
				return false;
			}
			// Removes the present flag from a copy, then parses the rest with full Record
			// validation. Comparing serialized forms confirms the file holds exactly this prepared
			// record.
			CompoundNBT activeTag = savedActive.func_74737_b();
			activeTag.func_82580_o("present");
			Record saved = Record.fromNbt(activeTag);
			return STATE_PREPARED.equals(saved.state)
				&& record.toNbt().equals(saved.toNbt());
		}
		catch (IOException | RuntimeException readbackFailure)
		{
			return false;
		}
	}

	/**
	 * Applies a funded record's saved result. The before color is read first so that out-of-band
	 * changes can be noted. The product's paid mutation runs with the record's transaction ID, and
	 * the coordinator maps its outcome. On conflict or missing credit it returns null and the
	 * record stays funded for a later attempt. Otherwise the record becomes applied and the
	 * journal completes it.
	 */
	private static Record applyFunded(ServerPlayerEntity player, Journal journal, Record record)
	{
		int before = currentRgb(player, record.productId);
		// Funded records always carry a canonical UUID here, because validate checks it with
		// requireUuid.
		UUID transactionId = UUID.fromString(record.transactionId);
		boolean alreadyApplied;
		if (isChakra(record.productId))
		{
			ChakraColor after = ChakraColor.requireById(
				record.afterId, "prepared paid Chakra color result");
			ChakraColorService.PaidRerollMutationResult result =
				ChakraColorService.applyPaidReroll(
					player, after, transactionId);
			StoreColorRerollTransactionCoordinator.Decision mutationDecision =
				StoreColorRerollTransactionCoordinator.decideMutationOutcome(
					chakraMutationOutcome(result));
			// Both the coordinator's action and the raw mutation result must agree before this
			// product's conflict branch is taken.
			if (mutationDecision.getAction()
				== StoreColorRerollTransactionCoordinator.Action.WAIT_APPLICATION_CONFLICT
				&& result == ChakraColorService.PaidRerollMutationResult.CONFLICT)
			{
				message(player,
					"Funded Chakra color reroll conflicts with its durable application marker; no credit was consumed. Operator review is required.");
				return null;
			}
			if (mutationDecision.getAction()
				== StoreColorRerollTransactionCoordinator.Action.WAIT_CREDIT_DELIVERY
				&& result == ChakraColorService.PaidRerollMutationResult.NO_CREDIT)
			{
				message(player, "Funded color reroll is waiting for its recoverable credit delivery.");
				return null;
			}
			// Only COMPLETE_ALREADY_APPLIED counts as a recovery. Any other remaining action is
			// reported as a fresh application.
			alreadyApplied = mutationDecision.getAction()
				== StoreColorRerollTransactionCoordinator.Action.COMPLETE_ALREADY_APPLIED;
		}
		else
		{
			UchihaSusanooProgression.PaidColorRerollMutationResult result =
				UchihaSusanooProgression.applyPaidColorReroll(
					player, SusanooColorValue.ofPackedRgb(record.afterRgb), transactionId);
			StoreColorRerollTransactionCoordinator.Decision mutationDecision =
				StoreColorRerollTransactionCoordinator.decideMutationOutcome(
					susanooMutationOutcome(result));
			if (mutationDecision.getAction()
				== StoreColorRerollTransactionCoordinator.Action.WAIT_APPLICATION_CONFLICT
				&& result == UchihaSusanooProgression.PaidColorRerollMutationResult.CONFLICT)
			{
				message(player,
					"Funded Susanoo color reroll conflicts with its durable application marker; no credit was consumed. Operator review is required.");
				return null;
			}
			if (mutationDecision.getAction()
				== StoreColorRerollTransactionCoordinator.Action.WAIT_CREDIT_DELIVERY
				&& result == UchihaSusanooProgression.PaidColorRerollMutationResult.NO_CREDIT)
			{
				message(player, "Funded color reroll is waiting for its recoverable credit delivery.");
				return null;
			}
			alreadyApplied = mutationDecision.getAction()
				== StoreColorRerollTransactionCoordinator.Action.COMPLETE_ALREADY_APPLIED;
		}
		// Captured at completion time for the reveal. Susanoo records always store false, which
		// validate requires.
		record.overrideActive = isChakra(record.productId)
			&& !ShinobiProfile.getChakraColorOverrideId(player).isEmpty();
		// The current color matches neither the saved before nor the saved after color. Example:
		// saved before A, saved after B, current C, so the audit note is appended to the response.
		String auditDetail = before != record.beforeRgb && before != record.afterRgb
			? " Stored result applied after an out-of-band color change."
			: "";
		record.apply();
		// Text precedence: an already-applied mutation first, then a current color that already
		// equalled the result before the mutation, then a plain success message.
		String response = alreadyApplied ? "Recovered an already-applied funded color reroll."
			: before == record.afterRgb
				? "Saved funded result was already current; reserved credit committed without a second reroll or CC charge."
				: "Color reroll applied.";
		// complete clears the active slot, appends the record to recent and stores the applied
		// response, in that order.
		journal.complete(record, response + auditDetail);
		return record;
	}

	/**
	 * Builds a prepared record with the result already chosen, so retries and the reveal use the
	 * same outcome. createdAt is at least 1 because Record requires positive timestamps. The seed
	 * comes from the world's random and later fixes the reveal order. Chakra uses the base color
	 * as its before value, not the effective one.
	 */
	private static Record prepare(ServerPlayerEntity player, String productId, UUID requestId)
	{
		long createdAt = Math.max(1L, System.currentTimeMillis());
		long seed = player.field_70170_p.field_73012_v.nextLong();
		if (isChakra(productId))
		{
			ChakraColor before = ChakraColorService.getBaseColor(player);
			ChakraColor after = ChakraColorService.choosePaidReroll(
				before, player.field_70170_p.field_73012_v);
			return Record.prepared(requestId, productId, before.getId(), rgb(before),
				after.getId(), rgb(after), after.getDisplayName(), seed,
				price(productId),
				!ShinobiProfile.getChakraColorOverrideId(player).isEmpty(), createdAt);
		}
		SusanooColorValue before = UchihaSusanooProgression.getAppearance(player).getColor();
		// Allows 16 draws, the maximum chooseDifferentSusanooColor accepts. If all of them fail,
		// null is returned and handleRequest rejects the request.
		SusanooColorValue after = chooseDifferentSusanooColor(
			player.field_70170_p.field_73012_v, before, 16);
		if (after == null)
			return null;
		return Record.prepared(requestId, productId, hexId(before.getPackedRgb()),
			before.getPackedRgb(), hexId(after.getPackedRgb()), after.getPackedRgb(),
			hexId(after.getPackedRgb()), seed, price(productId), false, createdAt);
	}

	/**
	 * Checks run in a fixed order: player state and tutorial, then the receipt history for this
	 * ID, then applied credit transactions for this ID, then stage, economy and funds. The first
	 * failure returns its message, and success returns an empty string.
	 */
	private static String validateNewRequest(ServerPlayerEntity player,
		String productId, UUID requestId)
	{
		StoreColorRerollTransactionCoordinator.Decision playerDecision =
			decideNewPlayerGate(player);
		if (playerDecision.getAction()
			== StoreColorRerollTransactionCoordinator.Action.REJECT_PLAYER_STATE)
		{
			return "Color rerolls require a living, non-spectator player.";
		}
		if (playerDecision.getAction()
			== StoreColorRerollTransactionCoordinator.Action.REJECT_TUTORIAL)
		{
			return "Store unlocks after the tutorial.";
		}
		BossDropEconomyService.NormalPurchaseResult inspected =
			BossDropEconomyService.inspectNormalProductPurchase(
				player, productId, 1, price(productId), requestId);
		StoreColorRerollTransactionCoordinator.Decision receiptDecision =
			decideNewReceipt(inspected);
		// An exact receipt already exists for this ID, although the journal has no active, recent
		// or cancelled entry for it.
		if (receiptDecision.getAction()
			== StoreColorRerollTransactionCoordinator.Action.REJECT_DUPLICATE_REQUEST
			&& inspected.getReceipt() != null)
		{
			return "This Store request UUID already belongs to an expired reroll record.";
		}
		// Any other outcome is refused unless the economy can state authoritatively that no
		// receipt exists. When history is unavailable, the request fails closed.
		if (receiptDecision.getAction()
				!= StoreColorRerollTransactionCoordinator.Action.PREPARE
			&& !inspected.isAuthoritativeReceiptAbsent())
		{
			return "Store receipt history is unavailable; request UUID safety could not be verified.";
		}
		// Credit-funded rerolls leave no purchase receipt. Their deterministic credit transaction
		// IDs are therefore looked up in both products' histories.
		String creditRequestProduct = knownAppliedCreditRequestProduct(player, requestId);
		if (!creditRequestProduct.isEmpty())
		{
			return creditRequestProduct.equals(productId)
				? "This Store credit request UUID already has an applied color result."
				: "Request UUID was already applied to another Store color product.";
		}
		boolean stageEligible = true;
		if (!isChakra(productId))
		{
			UchihaSusanooProgression.reconcile(player);
			stageEligible = ShinobiUnlockService.hasUnlock(
				player, "iceeramen:susanoo_stage_1_unlock");
		}
		// Without Stage 1, credits is set to 1 and the economy facts are set true. The stage fact
		// is then the only one that fails, and no balances are queried.
		int credits = stageEligible ? creditBalance(player, productId) : 1;
		boolean received = true;
		boolean available = !stageEligible || credits > 0
			|| BossDropEconomyService.isNormalShopEconomyAvailable(player);
		// Reads as a CC check only when there is no credit: funds holds when stage is ineligible,
		// or credits exceed zero, or the economy is available with at least the product price in
		// CC.
		boolean funds = !stageEligible || credits > 0
			|| available && BossDropEconomyService.getCc(player, 0) >= price(productId);
		StoreColorRerollTransactionCoordinator.Decision decision =
			StoreColorRerollTransactionCoordinator.decide(
				StoreColorRerollTransactionCoordinator.Facts.newRequest(
					StoreColorRerollTransactionCoordinator.RequestRelation.NEW,
					StoreColorRerollTransactionCoordinator.ReceiptState.AUTHORITATIVE_ABSENT,
					true,
					true,
					stageEligible,
					received,
					true,
					credits > 0,
					available,
					funds));
		if (decision.getAction()
			== StoreColorRerollTransactionCoordinator.Action.REJECT_STAGE)
		{
			return "Susanoo Color Reroll unlocks after Susanoo Stage 1.";
		}
		if (decision.getAction()
			== StoreColorRerollTransactionCoordinator.Action.REJECT_ECONOMY_UNAVAILABLE)
		{
			return "CC economy is unavailable; no CC was charged.";
		}
		if (decision.getAction()
			== StoreColorRerollTransactionCoordinator.Action.REJECT_INSUFFICIENT_CC)
		{
			return "Insufficient CC.";
		}
		// Any action other than PREPARE that has no mapped message fails closed.
		if (decision.getAction()
			!= StoreColorRerollTransactionCoordinator.Action.PREPARE)
		{
			return "Store color reroll validation failed closed.";
		}
		return "";
	}

	/**
	 * Turns the prepared-funding decision into a player message. Only FUND_STORED_CREDIT and
	 * DEBIT_CC return an empty string, which lets funding proceed.
	 */
	private static String validateFundingResume(ServerPlayerEntity player, Record record)
	{
		StoreColorRerollTransactionCoordinator.Decision decision =
			decidePreparedFunding(player, record);
		if (decision.getAction()
			== StoreColorRerollTransactionCoordinator.Action.REJECT_PLAYER_STATE)
		{
			return "Prepared color reroll still requires a living, non-spectator player.";
		}
		if (decision.getAction()
			== StoreColorRerollTransactionCoordinator.Action.REJECT_TUTORIAL)
		{
			return "Prepared color reroll remains unpaid until the tutorial is complete.";
		}
		if (decision.getAction()
			== StoreColorRerollTransactionCoordinator.Action.REJECT_STAGE)
		{
			return "Prepared Susanoo reroll remains unpaid until Stage 1 is owned.";
		}
		if (decision.getAction()
			== StoreColorRerollTransactionCoordinator.Action.CANCEL_PREPARED_UNCHANGED)
		{
			return "Prepared result is already the current color; no CC was charged.";
		}
		if (decision.getAction()
			== StoreColorRerollTransactionCoordinator.Action.REJECT_ECONOMY_UNAVAILABLE)
		{
			return "CC economy is unavailable; prepared reroll remains unpaid.";
		}
		if (decision.getAction()
			== StoreColorRerollTransactionCoordinator.Action.REJECT_INSUFFICIENT_CC)
		{
			return "Insufficient CC; prepared reroll remains unpaid.";
		}
		if (decision.getAction()
				!= StoreColorRerollTransactionCoordinator.Action.FUND_STORED_CREDIT
			&& decision.getAction()
				!= StoreColorRerollTransactionCoordinator.Action.DEBIT_CC)
		{
			return "Prepared color reroll validation failed closed.";
		}
		return "";
	}

	/**
	 * Returns an empty string only when the coordinator answers ATTEMPT_APPLICATION for this
	 * funded record.
	 */
	private static String validateFundedApplication(ServerPlayerEntity player, Record record)
	{
		StoreColorRerollTransactionCoordinator.Decision decision =
			decideFundedEligibility(player, record);
		if (decision.getAction()
			== StoreColorRerollTransactionCoordinator.Action.REJECT_PLAYER_STATE)
		{
			return "Funded color reroll waits for a living, non-spectator player.";
		}
		if (decision.getAction()
			== StoreColorRerollTransactionCoordinator.Action.REJECT_TUTORIAL)
		{
			return "Funded color reroll waits until the tutorial is complete.";
		}
		if (decision.getAction()
			== StoreColorRerollTransactionCoordinator.Action.REJECT_STAGE)
		{
			return "Funded Susanoo reroll waits until Stage 1 is owned.";
		}
		if (decision.getAction()
			!= StoreColorRerollTransactionCoordinator.Action.ATTEMPT_APPLICATION)
		{
			return "Funded color reroll validation failed closed.";
		}
		return "";
	}

	/**
	 * Tests only the player gate, with every other fact fixed true. A dead or spectating player is
	 * reported as tutorial complete, so the tutorial state is not queried for them.
	 */
	private static StoreColorRerollTransactionCoordinator.Decision
		decideNewPlayerGate(ServerPlayerEntity player)
	{
		boolean alive = player.func_70089_S() && !player.func_175149_v();
		boolean tutorialComplete = !alive || !ShinobiTutorialSystem.isActive(player);
		return StoreColorRerollTransactionCoordinator.decide(
			StoreColorRerollTransactionCoordinator.Facts.newRequest(
				StoreColorRerollTransactionCoordinator.RequestRelation.NEW,
				StoreColorRerollTransactionCoordinator.ReceiptState.AUTHORITATIVE_ABSENT,
				alive,
				tutorialComplete,
				true,
				true,
				true,
				true,
				true,
				true));
	}

	/**
	 * For a new request, any receipt at all counts as EXACT, even an unsuccessful one.
	 * receiptState requires success and a transaction ID as well.
	 */
	private static StoreColorRerollTransactionCoordinator.Decision
		decideNewReceipt(BossDropEconomyService.NormalPurchaseResult inspected)
	{
		StoreColorRerollTransactionCoordinator.ReceiptState receipt =
			inspected != null && inspected.getReceipt() != null
				? StoreColorRerollTransactionCoordinator.ReceiptState.EXACT
				: receiptState(inspected);
		return StoreColorRerollTransactionCoordinator.decide(
			StoreColorRerollTransactionCoordinator.Facts.newRequest(
				StoreColorRerollTransactionCoordinator.RequestRelation.NEW,
				receipt,
				true,
				true,
				true,
				true,
				true,
				true,
				true,
				true));
	}

	/**
	 * Only the selection facts vary: a record exists, and its before and after RGB differ.
	 */
	private static StoreColorRerollTransactionCoordinator.Decision
		decideNewSelection(Record record)
	{
		boolean selected = record != null;
		boolean different = selected && record.beforeRgb != record.afterRgb;
		return StoreColorRerollTransactionCoordinator.decide(
			StoreColorRerollTransactionCoordinator.Facts.newRequest(
				StoreColorRerollTransactionCoordinator.RequestRelation.NEW,
				StoreColorRerollTransactionCoordinator.ReceiptState.AUTHORITATIVE_ABSENT,
				true,
				true,
				true,
				selected,
				different,
				true,
				true,
				true));
	}

	/**
	 * Only the receipt state varies. The credit fact is passed as false while every other fact is
	 * fixed true.
	 */
	private static StoreColorRerollTransactionCoordinator.Decision
		decidePreparedReceipt(BossDropEconomyService.NormalPurchaseResult inspected)
	{
		return StoreColorRerollTransactionCoordinator.decide(
			StoreColorRerollTransactionCoordinator.Facts.prepared(
				StoreColorRerollTransactionCoordinator.RequestRelation.SAME,
				receiptState(inspected),
				true,
				true,
				true,
				true,
				false,
				true,
				true));
	}

	/**
	 * Facts are gathered lazily, and skipped ones keep their true or 1 defaults. Stage is checked
	 * only for a living, tutorial-complete player. Whether the color still differs is checked only
	 * once the stage passes. The economy is queried only when there is no credit. Example: 0
	 * credits, economy available, 120 CC, price 150 gives funds=false.
	 */
	private static StoreColorRerollTransactionCoordinator.Decision
		decidePreparedFunding(ServerPlayerEntity player, Record record)
	{
		boolean alive = player.func_70089_S() && !player.func_175149_v();
		boolean tutorialComplete = !alive || !ShinobiTutorialSystem.isActive(player);
		boolean stageEligible = true;
		if (alive && tutorialComplete && !isChakra(record.productId))
		{
			UchihaSusanooProgression.reconcile(player);
			stageEligible = ShinobiUnlockService.hasUnlock(
				player, "iceeramen:susanoo_stage_1_unlock");
		}
		boolean different = true;
		if (alive && tutorialComplete && stageEligible)
		{
			different = !isPreparedResultAlreadyCurrent(
				currentRgb(player, record.productId), record.afterRgb);
		}
		int credits = 1;
		boolean available = true;
		boolean funds = true;
		if (alive && tutorialComplete && stageEligible && different)
		{
			credits = creditBalance(player, record.productId);
			if (credits <= 0)
			{
				available = BossDropEconomyService.isNormalShopEconomyAvailable(player);
				funds = available && BossDropEconomyService.getCc(player, 0) >= record.price;
			}
		}
		return StoreColorRerollTransactionCoordinator.decide(
			StoreColorRerollTransactionCoordinator.Facts.prepared(
				StoreColorRerollTransactionCoordinator.RequestRelation.SAME,
				StoreColorRerollTransactionCoordinator.ReceiptState.AUTHORITATIVE_ABSENT,
				alive,
				tutorialComplete,
				stageEligible,
				different,
				credits > 0,
				available,
				funds));
	}

	/**
	 * Only the credit fact varies, which decides between FUND_STORED_CREDIT and DEBIT_CC once
	 * funding has been validated.
	 */
	private static StoreColorRerollTransactionCoordinator.Decision
		decidePreparedFundingSource(int credits)
	{
		return StoreColorRerollTransactionCoordinator.decide(
			StoreColorRerollTransactionCoordinator.Facts.prepared(
				StoreColorRerollTransactionCoordinator.RequestRelation.SAME,
				StoreColorRerollTransactionCoordinator.ReceiptState.AUTHORITATIVE_ABSENT,
				true,
				true,
				true,
				true,
				credits > 0,
				true,
				true));
	}

	/**
	 * Stage is rechecked for Susanoo only after the player is alive and out of the tutorial, the
	 * same order decidePreparedFunding uses.
	 */
	private static StoreColorRerollTransactionCoordinator.Decision
		decideFundedEligibility(ServerPlayerEntity player, Record record)
	{
		boolean alive = player.func_70089_S() && !player.func_175149_v();
		boolean tutorialComplete = !alive || !ShinobiTutorialSystem.isActive(player);
		boolean stageEligible = true;
		if (alive && tutorialComplete && !isChakra(record.productId))
		{
			UchihaSusanooProgression.reconcile(player);
			stageEligible = ShinobiUnlockService.hasUnlock(
				player, "iceeramen:susanoo_stage_1_unlock");
		}
		return StoreColorRerollTransactionCoordinator.decide(
			StoreColorRerollTransactionCoordinator.Facts.funded(
				StoreColorRerollTransactionCoordinator.RequestRelation.SAME,
				alive,
				tutorialComplete,
				stageEligible,
				fundingSource(record),
				true));
	}

	/**
	 * Used after eligibility has passed, so only the funding source and whether any credit is
	 * available vary.
	 */
	private static StoreColorRerollTransactionCoordinator.Decision
		decideFundedRecovery(Record record, boolean creditAvailable)
	{
		return StoreColorRerollTransactionCoordinator.decide(
			StoreColorRerollTransactionCoordinator.Facts.funded(
				StoreColorRerollTransactionCoordinator.RequestRelation.SAME,
				true,
				true,
				true,
				fundingSource(record),
				creditAvailable));
	}

	/**
	 * Classifies a new request against the active one. A prepared active request is described with
	 * an UNAVAILABLE receipt, because no inspection happens at this point.
	 */
	private static StoreColorRerollTransactionCoordinator.Decision
		decideActiveIdentity(Record active, UUID requestId, String productId)
	{
		StoreColorRerollTransactionCoordinator.RequestRelation relation =
			requestRelation(active.requestId, active.productId, requestId, productId);
		if (STATE_PREPARED.equals(active.state))
		{
			return StoreColorRerollTransactionCoordinator.decide(
				StoreColorRerollTransactionCoordinator.Facts.prepared(
					relation,
					StoreColorRerollTransactionCoordinator.ReceiptState.UNAVAILABLE,
					true,
					true,
					true,
					true,
					true,
					true,
					true));
		}
		if (STATE_FUNDED.equals(active.state))
		{
			return StoreColorRerollTransactionCoordinator.decide(
				StoreColorRerollTransactionCoordinator.Facts.funded(
					relation,
					true,
					true,
					true,
					fundingSource(active),
					true));
		}
		throw new IllegalStateException("Active color reroll has terminal state.");
	}

	/**
	 * Example: the same UUID and product give SAME, the same UUID with another product gives
	 * CONFLICTING, and any other UUID gives OTHER_WHILE_ACTIVE.
	 */
	private static StoreColorRerollTransactionCoordinator.RequestRelation
		requestRelation(UUID activeRequestId, String activeProductId,
			UUID newRequestId, String newProductId)
	{
		if (activeRequestId.equals(newRequestId))
		{
			return activeProductId.equals(newProductId)
				? StoreColorRerollTransactionCoordinator.RequestRelation.SAME
				: StoreColorRerollTransactionCoordinator.RequestRelation.CONFLICTING;
		}
		return StoreColorRerollTransactionCoordinator.RequestRelation.OTHER_WHILE_ACTIVE;
	}

	private static boolean isRequestRejection(
		StoreColorRerollTransactionCoordinator.Action action)
	{
		return action
				== StoreColorRerollTransactionCoordinator.Action.REJECT_CONFLICTING_REQUEST
			|| action
				== StoreColorRerollTransactionCoordinator.Action.REJECT_CONCURRENT_REQUEST;
	}

	/**
	 * EXACT needs success, a receipt and a transaction ID. Otherwise conflict is checked before
	 * absence. Null or anything else counts as UNAVAILABLE.
	 */
	private static StoreColorRerollTransactionCoordinator.ReceiptState
		receiptState(BossDropEconomyService.NormalPurchaseResult result)
	{
		if (result != null && result.isSuccessful() && result.getReceipt() != null
			&& result.getTransactionId() != null)
		{
			return StoreColorRerollTransactionCoordinator.ReceiptState.EXACT;
		}
		if (result != null && result.isAuthoritativeReceiptConflict())
			return StoreColorRerollTransactionCoordinator.ReceiptState.CONFLICT;
		if (result != null && result.isAuthoritativeReceiptAbsent())
			return StoreColorRerollTransactionCoordinator.ReceiptState.AUTHORITATIVE_ABSENT;
		return StoreColorRerollTransactionCoordinator.ReceiptState.UNAVAILABLE;
	}

	/**
	 * Only funded or applied records reach this. A prepared record's "none" source throws.
	 */
	private static StoreColorRerollTransactionCoordinator.FundingSource
		fundingSource(Record record)
	{
		if (FUNDING_CREDIT.equals(record.fundingSource))
			return StoreColorRerollTransactionCoordinator.FundingSource.STORED_CREDIT;
		if (FUNDING_CC.equals(record.fundingSource))
			return StoreColorRerollTransactionCoordinator.FundingSource.CC_RECEIPT;
		throw new IllegalStateException("Funded color reroll has no funding source.");
	}

	/**
	 * Maps each known result one to one. A null or unknown result throws instead of being treated
	 * as success.
	 */
	private static StoreColorRerollTransactionCoordinator.MutationOutcome
		chakraMutationOutcome(ChakraColorService.PaidRerollMutationResult result)
	{
		if (result == ChakraColorService.PaidRerollMutationResult.APPLIED)
			return StoreColorRerollTransactionCoordinator.MutationOutcome.APPLIED;
		if (result == ChakraColorService.PaidRerollMutationResult.ALREADY_APPLIED)
			return StoreColorRerollTransactionCoordinator.MutationOutcome.ALREADY_APPLIED;
		if (result == ChakraColorService.PaidRerollMutationResult.NO_CREDIT)
			return StoreColorRerollTransactionCoordinator.MutationOutcome.NO_CREDIT;
		if (result == ChakraColorService.PaidRerollMutationResult.CONFLICT)
			return StoreColorRerollTransactionCoordinator.MutationOutcome.CONFLICT;
		throw new IllegalStateException("Unknown Chakra color mutation outcome.");
	}

	private static StoreColorRerollTransactionCoordinator.MutationOutcome
		susanooMutationOutcome(UchihaSusanooProgression.PaidColorRerollMutationResult result)
	{
		if (result == UchihaSusanooProgression.PaidColorRerollMutationResult.APPLIED)
			return StoreColorRerollTransactionCoordinator.MutationOutcome.APPLIED;
		if (result == UchihaSusanooProgression.PaidColorRerollMutationResult.ALREADY_APPLIED)
			return StoreColorRerollTransactionCoordinator.MutationOutcome.ALREADY_APPLIED;
		if (result == UchihaSusanooProgression.PaidColorRerollMutationResult.NO_CREDIT)
			return StoreColorRerollTransactionCoordinator.MutationOutcome.NO_CREDIT;
		if (result == UchihaSusanooProgression.PaidColorRerollMutationResult.CONFLICT)
			return StoreColorRerollTransactionCoordinator.MutationOutcome.CONFLICT;
		throw new IllegalStateException("Unknown Susanoo color mutation outcome.");
	}

	static boolean isPreparedResultAlreadyCurrent(int before, int after)
	{
		return before == after;
	}

	/**
	 * Returns true only when there is no active request, whose state must then be "none". Returns
	 * false when a different, valid prepared or funded request is active. Inconsistent inputs
	 * throw, including an active request that has the same ID as the replayed one.
	 */
	static boolean shouldPersistAppliedReplayResponse(UUID requestedId,
		UUID activeRequestId, String activeState)
	{
		if (requestedId == null || isZeroUuid(requestedId))
			throw new IllegalArgumentException("Applied replay requires a request UUID.");
		if (activeRequestId == null)
		{
			if (!STATE_NONE.equals(activeState))
				throw new IllegalArgumentException("Missing active request must use the none state.");
			return true;
		}
		if (isZeroUuid(activeRequestId)
			|| !STATE_PREPARED.equals(activeState) && !STATE_FUNDED.equals(activeState))
		{
			throw new IllegalArgumentException("Applied replay encountered an invalid active request.");
		}
		if (activeRequestId.equals(requestedId))
			throw new IllegalArgumentException("Applied replay request cannot also be active.");
		return false;
	}

	/**
	 * Journal.load uses this to decide which responses may sit next to an active request. The
	 * allowed cases are an empty response with blank identity fields, or a rejection whose ID or
	 * product differs from the active request. Example: active X for Chakra with a rejection of X
	 * for Susanoo is valid, but a rejection of X for Chakra is not.
	 */
	static boolean isValidResponseAlongsideActive(UUID activeRequestId, String activeProductId,
		String activeState, boolean responsePresent, String responseState,
		String responseRequestId, String responseProductId)
	{
		if (activeRequestId == null || isZeroUuid(activeRequestId) || !isColorProduct(activeProductId)
			|| !STATE_PREPARED.equals(activeState) && !STATE_FUNDED.equals(activeState))
		{
			return false;
		}
		if (!responsePresent)
		{
			return STATE_NONE.equals(responseState)
				&& (responseRequestId == null || responseRequestId.isEmpty())
				&& (responseProductId == null || responseProductId.isEmpty());
		}
		if (!STATE_REJECTED.equals(responseState) || !isColorProduct(responseProductId))
			return false;
		try
		{
			UUID rejectedRequestId = requireUuid(responseRequestId);
			return !activeRequestId.equals(rejectedRequestId)
				|| !activeProductId.equals(responseProductId);
		}
		catch (RuntimeException invalidResponseUuid)
		{
			return false;
		}
	}

	/**
	 * Each step is best effort, and failures are swallowed so that a completed journal is never
	 * undone by a client update. The product appearance refreshes first, then the reveal is sent,
	 * then a snapshot.
	 */
	private static void projectApplied(ServerPlayerEntity player, Record record)
	{
		if (isChakra(record.productId))
		{
			try
			{
				ChakraColorService.notifyPaidBaseColorChanged(player);
			}
			catch (RuntimeException projectionFailure)
			{
			}
		}
		else
		{
			try
			{
				SusanooModeSystem.refreshAppearance(player);
			}
			catch (RuntimeException projectionFailure)
			{
			}
		}
		try
		{
			IceeMenuNetwork.sendStoreColorRerollReveal(
				player, createReveal(record));
		}
		catch (RuntimeException projectionFailure)
		{
		}
		sendSnapshotBestEffort(player, "store color reroll applied");
	}

	/**
	 * Builds the client reveal for an applied record. Because the seed and colors come from the
	 * record, a replay rebuilds the same options. Anything other than an applied record throws.
	 */
	static CompoundNBT createReveal(Record record)
	{
		if (record == null || !STATE_APPLIED.equals(record.state))
			throw new IllegalArgumentException("Color reveal requires an applied record.");
		CompoundNBT tag = new CompoundNBT();
		tag.func_74778_a("type", isChakra(record.productId) ? "chakra_color" : "susanoo_color");
		tag.func_74778_a("request_id", record.requestId.toString());
		tag.func_74778_a("economy_transaction_id", record.transactionId);
		tag.func_74778_a("before_id", record.beforeId);
		tag.func_74768_a("before_rgb", record.beforeRgb);
		tag.func_74778_a("result_id", record.afterId);
		tag.func_74768_a("result_rgb", record.afterRgb);
		tag.func_74778_a("display", record.display);
		tag.func_74757_a("override_active", record.overrideActive);
		tag.func_74772_a("seed", record.seed);
		tag.func_74768_a("duration_ticks", REVEAL_DURATION_TICKS);
		tag.func_218657_a("options", isChakra(record.productId)
			? chakraOptions(record) : susanooOptions(record));
		return tag;
	}

	private static ListNBT chakraOptions(Record record)
	{
		ChakraColor before = ChakraColor.requireById(
			record.beforeId, "Chakra reveal before color");
		List<ChakraColor> options = new ArrayList<ChakraColor>(
			ChakraColorService.getPaidRerollCandidates(before));
		// The same seed and the same candidate list always give the same shuffled order.
		Collections.shuffle(options, new Random(record.seed));
		ListNBT list = new ListNBT();
		for (ChakraColor option : options)
			list.add(option(option.getId(), option.getDisplayName(), rgb(option)));
		return list;
	}

	// The applied color sits at a fixed slot; the other slots are seeded, unique decoys.
	private static ListNBT susanooOptions(Record record)
	{
		// A fresh Random from the record seed makes the decoys repeat exactly on replay. Putting
		// the result in `used` first keeps every decoy different from it.
		Random random = new Random(record.seed);
		Set<Integer> used = new HashSet<Integer>();
		used.add(record.afterRgb);
		ListNBT list = new ListNBT();
		for (int index = 0; index < SUSANOO_OPTION_COUNT; index++)
		{
			int rgb = index == SUSANOO_LANDING_INDEX
				? record.afterRgb : uniqueVibrantDecoy(random, used);
			if (index != SUSANOO_LANDING_INDEX)
				used.add(rgb);
			String id = hexId(rgb);
			list.add(option(id, id, rgb));
		}
		return list;
	}

	/**
	 * Tries up to 128 seeded draws for a vibrant color not yet used, and throws if none is found.
	 */
	private static int uniqueVibrantDecoy(Random random, Set<Integer> used)
	{
		for (int attempt = 0; attempt < 128; attempt++)
		{
			int rgb = SusanooColorValue.randomVibrant(random).getPackedRgb();
			if (SusanooColorValue.isVibrantPackedRgb(rgb) && !used.contains(rgb))
				return rgb;
		}
		throw new IllegalStateException("Seeded Susanoo reveal could not build unique decoys.");
	}

	private static CompoundNBT option(String id, String display, int rgb)
	{
		CompoundNBT tag = new CompoundNBT();
		tag.func_74778_a("id", id);
		tag.func_74778_a("display", display);
		tag.func_74768_a("color_rgb", rgb);
		return tag;
	}

	/**
	 * Chakra compares the base color, the one paid rerolls change, not the effective color.
	 */
	private static int currentRgb(ServerPlayerEntity player, String productId)
	{
		return isChakra(productId)
			? rgb(ChakraColorService.getBaseColor(player))
			: UchihaSusanooProgression.getAppearance(player).getColor().getPackedRgb();
	}

	private static int creditBalance(ServerPlayerEntity player, String productId)
	{
		return isChakra(productId)
			? ChakraColorService.getColorRerollCredits(player)
			: UchihaSusanooProgression.getColorRerollCredits(player);
	}

	private static UUID creditTransactionId(ServerPlayerEntity player, Record record)
	{
		return creditTransactionId(player.func_110124_au(), record);
	}

	private static UUID creditTransactionId(UUID playerId, Record record)
	{
		return creditTransactionId(playerId, record.requestId, record.productId);
	}

	/**
	 * A name-based UUID built from player, request and product. The same inputs always give the
	 * same ID, so validateFundingIdentity and knownAppliedCreditRequestProduct can recompute it.
	 */
	static UUID creditTransactionId(UUID playerId, UUID requestId, String productId)
	{
		return UUID.nameUUIDFromBytes((
			"iceeramen:store-color-credit:" + playerId + ":" + requestId
				+ ":" + productId).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Returns the product whose paid history already holds this request's credit transaction,
	 * checking Chakra first, or an empty string if neither does.
	 */
	static String knownAppliedCreditRequestProduct(ServerPlayerEntity player, UUID requestId)
	{
		UUID chakraTransaction = creditTransactionId(
			player.func_110124_au(), requestId, "chakra_color_reroll");
		if (ChakraColorService.hasPaidRerollTransaction(player, chakraTransaction))
			return "chakra_color_reroll";
		UUID susanooTransaction = creditTransactionId(
			player.func_110124_au(), requestId, "susanoo_color_reroll");
		return UchihaSusanooProgression.hasPaidColorRerollTransaction(
			player, susanooTransaction)
			? "susanoo_color_reroll" : "";
	}

	/**
	 * Record.validate requires a stored price equal to this value, so changing a price makes older
	 * records with the old price fail to load.
	 */
	private static int price(String productId)
	{
		if (isChakra(productId))
			return 100;
		if ("susanoo_color_reroll".equals(productId))
			return 150;
		throw new IllegalArgumentException("Unknown Store color reroll product.");
	}

	private static String resourceLabel(String productId)
	{
		return isChakra(productId)
			? "Chakra Color Reroll Credit"
			: "Susanoo Color Reroll Credit";
	}

	private static boolean isColorProduct(String productId)
	{
		return isChakra(productId)
			|| "susanoo_color_reroll".equals(productId);
	}

	private static boolean isChakra(String productId)
	{
		return "chakra_color_reroll".equals(productId);
	}

	/**
	 * Requires a world that is not client-side.
	 */
	private static boolean isServerPlayer(ServerPlayerEntity player)
	{
		return player != null && player.field_70170_p != null && !player.field_70170_p.field_72995_K;
	}

	private static int rgb(ChakraColor color)
	{
		// Masks away the alpha byte, leaving a 24-bit RGB value.
		return color.getUiColor() & 0x00FFFFFF;
	}

	private static String hexId(int rgb)
	{
		// Masks to 24 bits and formats as six upper-case hex digits, for example 0xFF8000 becomes
		// "#FF8000".
		return String.format(Locale.ROOT, "#%06X", rgb & 0x00FFFFFF);
	}

	private static void message(ServerPlayerEntity player, String message)
	{
		// Null or empty messages are skipped, so callers can pass a possibly empty response text
		// directly.
		if (player != null && message != null && !message.isEmpty())
			player.func_146105_b(new StringTextComponent(message), false);
	}

	private static void sendSnapshotBestEffort(ServerPlayerEntity player, String reason)
	{
		try
		{
			// Network failures are swallowed, so a snapshot never interrupts journal handling.
			IceeMenuNetwork.sendSnapshot(player, false, reason);
		}
		catch (RuntimeException networkFailure)
		{
		}
	}

	/**
	 * Holds the journal compound inside the player's profile. Accessors parse and validate on
	 * every call, and every mutator writes back through save().
	 */
	static final class Journal
	{
		private final CompoundNBT profile;
		private final CompoundNBT data;
		private final UUID playerId;

		private Journal(CompoundNBT profile, CompoundNBT data, UUID playerId)
		{
			this.profile = profile;
			this.data = data;
			this.playerId = playerId;
		}

		/**
		 * Creates an empty journal when none exists and adds an empty cancelled list if it is
		 * missing. It then checks the exact field set and list bounds, followed by cross-record
		 * rules. An active ID may not also be applied or cancelled, an applied ID may not be
		 * cancelled, the response must fit alongside the active request, and an applied response
		 * must match a recent record. Any violation throws.
		 */
		static Journal load(ServerPlayerEntity player)
		{
			CompoundNBT profile = ShinobiProfile.getData(player);
			CompoundNBT data;
			if (!profile.func_74764_b(JOURNAL_KEY))
			{
				data = new CompoundNBT();
				data.func_74768_a("version", JOURNAL_SCHEMA_VERSION);
				data.func_218657_a("active", emptyActive());
				data.func_218657_a("recent", new ListNBT());
				data.func_218657_a("cancelled", new ListNBT());
				data.func_218657_a("response", Response.none().toNbt());
				profile.func_218657_a(JOURNAL_KEY, data);
			}
			else if (profile.func_150297_b(JOURNAL_KEY, TAG_COMPOUND))
			{
				data = profile.func_74775_l(JOURNAL_KEY);
			}
			else
				throw new IllegalStateException("Store color reroll journal must be a compound.");
			if (!data.func_74764_b("cancelled"))
				data.func_218657_a("cancelled", new ListNBT());
			requireExactFields(data, "version", "active", "recent", "cancelled", "response");
			requireInt(data, "version", JOURNAL_SCHEMA_VERSION, JOURNAL_SCHEMA_VERSION);
			requireCompound(data, "active");
			requireList(data, "recent", TAG_COMPOUND, MAX_RECENT_APPLIED);
			requireList(data, "cancelled", TAG_COMPOUND, MAX_RECENT_CANCELLED);
			requireCompound(data, "response");
			Journal journal = new Journal(profile, data, player.func_110124_au());
			// Called for validation. active() and recent() throw on a malformed record.
			Record active = journal.active();
			List<Record> recent = journal.recent();
			journal.validateCancelled();
			if (active != null
				&& (journal.cancelledProduct(active.requestId) != null
					|| journal.findRecent(active.requestId) != null))
			{
				throw new IllegalStateException("Active color reroll identity is already terminal.");
			}
			for (Record applied : recent)
			{
				if (journal.cancelledProduct(applied.requestId) != null)
					throw new IllegalStateException("Applied color reroll is also cancelled.");
			}
			Response response = journal.response();
			if (active != null && !isValidResponseAlongsideActive(
				active.requestId, active.productId, active.state,
				response.present, response.state, response.requestId, response.productId))
			{
				throw new IllegalStateException("Active color reroll response combination is invalid.");
			}
			if (STATE_APPLIED.equals(response.state))
			{
				// The applied response must match a recent record by ID, product and transaction.
				// A response whose record has aged out of the recent list makes load fail.
				Record applied = journal.findRecent(requireUuid(response.requestId));
				if (applied == null
					|| !applied.productId.equals(response.productId)
					|| !applied.transactionId.equals(response.transactionId))
				{
					throw new IllegalStateException("Applied response has no matching record.");
				}
			}
			return journal;
		}

		/**
		 * An absent active request must be stored as exactly {present:false}. A present one must
		 * hold every Record field plus the flag, must be prepared or funded, and must have a valid
		 * funding identity.
		 */
		Record active()
		{
			CompoundNBT activeTag = data.func_74775_l("active");
			if (!requireBoolean(activeTag, "present"))
			{
				requireExactFields(activeTag, "present");
				return null;
			}
			Set<String> expected = Record.fields();
			expected.add("present");
			requireExactFields(activeTag, expected.toArray(new String[0]));
			CompoundNBT record = activeTag.func_74737_b();
			record.func_82580_o("present");
			Record result = Record.fromNbt(record);
			if (!STATE_PREPARED.equals(result.state) && !STATE_FUNDED.equals(result.state))
				throw new IllegalStateException("Active color reroll must be nonterminal.");
			validateFundingIdentity(result);
			return result;
		}

		/**
		 * Every entry must be an applied record with a unique request ID and a valid funding
		 * identity. The returned list cannot be modified.
		 */
		private List<Record> recent()
		{
			ListNBT stored = data.func_150295_c("recent", TAG_COMPOUND);
			List<Record> result = new ArrayList<Record>(stored.size());
			Set<UUID> seen = new HashSet<UUID>();
			for (int index = 0; index < stored.size(); index++)
			{
				Record record = Record.fromNbt(stored.func_150305_b(index));
				if (!STATE_APPLIED.equals(record.state) || !seen.add(record.requestId))
					throw new IllegalStateException("Recent color reroll record is invalid.");
				validateFundingIdentity(record);
				result.add(record);
			}
			return Collections.unmodifiableList(result);
		}

		private Response response()
		{
			return Response.fromNbt(data.func_74775_l("response"));
		}

		private String responseMessage()
		{
			return response().message;
		}

		/**
		 * Linear scan that parses the recent list again on each call. Size is bounded by
		 * MAX_RECENT_APPLIED.
		 */
		private Record findRecent(UUID requestId)
		{
			for (Record record : recent())
			{
				if (record.requestId.equals(requestId))
					return record;
			}
			return null;
		}

		/**
		 * Returns the product stored for a cancelled ID, or null if that ID was never cancelled or
		 * has been pushed out of the list.
		 */
		private String cancelledProduct(UUID requestId)
		{
			ListNBT cancelled = data.func_150295_c("cancelled", TAG_COMPOUND);
			for (int index = 0; index < cancelled.size(); index++)
			{
				CompoundNBT tag = cancelled.func_150305_b(index);
				UUID cancelledId = requireUuid(requireString(tag, "request_id", 36, false));
				if (cancelledId.equals(requestId))
					return requireString(tag, "product_id", 64, false);
			}
			return null;
		}

		/**
		 * Each cancelled entry must have exactly request_id and product_id, a unique canonical
		 * UUID and a known color product.
		 */
		private void validateCancelled()
		{
			ListNBT cancelled = data.func_150295_c("cancelled", TAG_COMPOUND);
			Set<UUID> seen = new HashSet<UUID>();
			for (int index = 0; index < cancelled.size(); index++)
			{
				CompoundNBT tag = cancelled.func_150305_b(index);
				requireExactFields(tag, "request_id", "product_id");
				UUID requestId = requireUuid(requireString(tag, "request_id", 36, false));
				String productId = requireString(tag, "product_id", 64, false);
				if (!seen.add(requestId) || !isColorProduct(productId))
					throw new IllegalStateException("Cancelled color reroll identity is invalid.");
			}
		}

		/**
		 * CC funding must use the economy's receipt key for this player and request, and credit
		 * funding must use the deterministic credit transaction ID. Records with no funding pass
		 * unchecked.
		 */
		private void validateFundingIdentity(Record record)
		{
			if (FUNDING_CC.equals(record.fundingSource))
			{
				String expected = BossDropEconomyService.normalShopRequestReceiptKey(
					playerId, record.requestId);
				if (!expected.equals(record.receiptKey))
					throw new IllegalStateException("Color reroll ledger receipt identity is invalid.");
			}
			else if (FUNDING_CREDIT.equals(record.fundingSource)
				&& !creditTransactionId(playerId, record).toString().equals(record.transactionId))
			{
				throw new IllegalStateException("Color reroll credit transaction identity is invalid.");
			}
		}

		/**
		 * Replaces the active slot and clears any stored response, so an old rejection does not
		 * sit next to the new request.
		 */
		void prepare(Record record)
		{
			CompoundNBT active = record.toNbt();
			active.func_74757_a("present", true);
			data.func_218657_a("active", active);
			data.func_218657_a("response", Response.none().toNbt());
			save();
		}

		/**
		 * Rewrites the active record but keeps the current response, for example a rejection of
		 * some other request.
		 */
		void updateActive(Record record)
		{
			CompoundNBT active = record.toNbt();
			active.func_74757_a("present", true);
			data.func_218657_a("active", active);
			save();
		}

		/**
		 * The record moves to recent only after the active slot is emptied, because respondApplied
		 * refuses to run while a request is active. Example: 8 entries plus 1 gives 9, so the
		 * oldest is removed.
		 */
		void complete(Record record, String message)
		{
			data.func_218657_a("active", emptyActive());
			ListNBT recent = data.func_150295_c("recent", TAG_COMPOUND);
			recent.add(record.toNbt());
			while (recent.size() > MAX_RECENT_APPLIED)
				recent.remove(0);
			data.func_218657_a("recent", recent);
			respondApplied(record, message);
			save();
		}

		private void respondApplied(Record record, String message)
		{
			if (active() != null)
				throw new IllegalStateException(
					"Applied replay response cannot replace an active request response.");
			data.func_218657_a("response", Response.applied(record, message).toNbt());
			save();
		}

		/**
		 * Overwrites the response slot with a rejection. It refuses to reject the identity of the
		 * current active request.
		 */
		void reject(UUID requestId, String productId, String message)
		{
			Record active = active();
			if (active != null && active.requestId.equals(requestId)
				&& active.productId.equals(productId))
			{
				throw new IllegalStateException(
					"Active color reroll cannot reject its own request identity.");
			}
			data.func_218657_a("response",
				Response.rejected(requestId, productId, message).toNbt());
			save();
		}

		/**
		 * Cancelling first empties the active slot, which makes rejecting that same identity
		 * allowed.
		 */
		private void cancelPreparedAndReject(Record record, String message)
		{
			cancelPrepared(record);
			reject(record.requestId, record.productId, message);
		}

		/**
		 * Only prepared records can be cancelled. The identity is added to the cancelled list,
		 * which is trimmed to its cap from the oldest end.
		 */
		private void cancelPrepared(Record record)
		{
			if (!STATE_PREPARED.equals(record.state))
				throw new IllegalStateException("Only an unfunded prepared reroll may cancel.");
			data.func_218657_a("active", emptyActive());
			ListNBT cancelled = data.func_150295_c("cancelled", TAG_COMPOUND);
			CompoundNBT identity = new CompoundNBT();
			identity.func_74778_a("request_id", record.requestId.toString());
			identity.func_74778_a("product_id", record.productId);
			cancelled.add(identity);
			while (cancelled.size() > MAX_RECENT_CANCELLED)
				cancelled.remove(0);
			data.func_218657_a("cancelled", cancelled);
			save();
		}

		/**
		 * Stores `data` under the journal key again, which keeps the profile pointing at this
		 * compound.
		 */
		private void save()
		{
			profile.func_218657_a(JOURNAL_KEY, data);
		}

		private static CompoundNBT emptyActive()
		{
			CompoundNBT tag = new CompoundNBT();
			tag.func_74757_a("present", false);
			return tag;
		}
	}

	/**
	 * One reroll, including its fixed chosen result, reveal seed and price. Only the state,
	 * funding fields, updatedAt and overrideActive change after construction, and validate runs
	 * again after every change.
	 */
	static final class Record
	{
		private final UUID requestId;
		private final String productId;
		private String state;
		private final String beforeId;
		private final int beforeRgb;
		private final String afterId;
		private final int afterRgb;
		private final String display;
		private final long seed;
		private final int price;
		private String fundingSource;
		private String receiptKey;
		private String transactionId;
		private final long createdAt;
		private long updatedAt;
		private boolean overrideActive;

		private Record(UUID requestId, String productId, String state, String beforeId, int beforeRgb,
			String afterId, int afterRgb, String display, long seed, int price, String fundingSource,
			String receiptKey, String transactionId, long createdAt, long updatedAt, boolean overrideActive)
		{
			this.requestId = requestId;
			this.productId = productId;
			this.state = state;
			this.beforeId = beforeId;
			this.beforeRgb = beforeRgb;
			this.afterId = afterId;
			this.afterRgb = afterRgb;
			this.display = display;
			this.seed = seed;
			this.price = price;
			this.fundingSource = fundingSource;
			this.receiptKey = receiptKey;
			this.transactionId = transactionId;
			this.createdAt = createdAt;
			this.updatedAt = updatedAt;
			this.overrideActive = overrideActive;
			validate();
		}

		/**
		 * Starts with no funding source, empty receipt and transaction fields, and equal created
		 * and updated times.
		 */
		static Record prepared(UUID requestId, String productId, String beforeId, int beforeRgb,
			String afterId, int afterRgb, String display, long seed, int price, boolean overrideActive,
			long now)
		{
			return new Record(requestId, productId, STATE_PREPARED, beforeId, beforeRgb,
				afterId, afterRgb, display, seed, price, FUNDING_NONE, "", "", now, now,
				overrideActive);
		}

		void fundWithCredit(UUID transactionId)
		{
			fund(FUNDING_CREDIT, "", transactionId);
		}

		void fundWithCc(String receiptKey, UUID transactionId)
		{
			fund(FUNDING_CC, receiptKey, transactionId);
		}

		/**
		 * Moves prepared to funded. Blank receipt keys are normalized to empty strings, updatedAt
		 * never goes backwards, and validate runs on the new state.
		 */
		private void fund(String source, String receiptKey, UUID transactionId)
		{
			if (!STATE_PREPARED.equals(state) || transactionId == null)
				throw new IllegalStateException("Only a prepared reroll may become funded.");
			state = STATE_FUNDED;
			fundingSource = source;
			this.receiptKey = receiptKey == null ? "" : receiptKey;
			this.transactionId = transactionId.toString();
			updatedAt = Math.max(updatedAt, System.currentTimeMillis());
			validate();
		}

		/**
		 * Only a funded record can become applied, and updatedAt only ever increases.
		 */
		void apply()
		{
			if (!STATE_FUNDED.equals(state))
				throw new IllegalStateException("Only a funded reroll may be applied.");
			state = STATE_APPLIED;
			updatedAt = Math.max(updatedAt, System.currentTimeMillis());
			validate();
		}

		private CompoundNBT toNbt()
		{
			CompoundNBT tag = new CompoundNBT();
			tag.func_74778_a("request_id", requestId.toString());
			tag.func_74778_a("product_id", productId);
			tag.func_74778_a("state", state);
			tag.func_74778_a("before_id", beforeId);
			tag.func_74768_a("before_rgb", beforeRgb);
			tag.func_74778_a("after_id", afterId);
			tag.func_74768_a("after_rgb", afterRgb);
			tag.func_74778_a("display", display);
			tag.func_74772_a("seed", seed);
			tag.func_74768_a("price", price);
			tag.func_74778_a("funding_source", fundingSource);
			tag.func_74778_a("receipt_key", receiptKey);
			tag.func_74778_a("economy_transaction_id", transactionId);
			tag.func_74772_a("created_at", createdAt);
			tag.func_74772_a("updated_at", updatedAt);
			tag.func_74757_a("override_active", overrideActive);
			return tag;
		}

		/**
		 * Strict parsing: the exact key set, typed and length-limited strings, 24-bit RGB values,
		 * and positive timestamps. The seed's type is checked before it is read. The constructor
		 * then runs the full validate.
		 */
		private static Record fromNbt(CompoundNBT tag)
		{
			requireExactFields(tag, fields().toArray(new String[0]));
			UUID requestId = requireUuid(requireString(tag, "request_id", 36, false));
			String productId = requireString(tag, "product_id", 64, false);
			String state = requireString(tag, "state", 16, false);
			String beforeId = requireString(tag, "before_id", 32, false);
			int beforeRgb = requireInt(tag, "before_rgb", 0, 0x00FFFFFF);
			String afterId = requireString(tag, "after_id", 32, false);
			int afterRgb = requireInt(tag, "after_rgb", 0, 0x00FFFFFF);
			String display = requireString(tag, "display", 64, false);
			requireType(tag, "seed", TAG_LONG);
			// The range check only bounds the number. validate later requires exactly the
			// product's price.
			int price = requireInt(tag, "price", 1, 1_000_000);
			String source = requireString(tag, "funding_source", 16, false);
			String receipt = requireString(tag, "receipt_key", 240, true);
			String transaction = requireString(tag, "economy_transaction_id", 36, true);
			long createdAt = requirePositiveLong(tag, "created_at");
			long updatedAt = requirePositiveLong(tag, "updated_at");
			boolean override = requireBoolean(tag, "override_active");
			return new Record(requestId, productId, state, beforeId, beforeRgb, afterId, afterRgb,
				display, tag.func_74763_f("seed"), price, source, receipt, transaction, createdAt,
				updatedAt, override);
		}

		/**
		 * Checks that apply in every state: a known product, its exact price, before and after
		 * colors that differ, and ordered timestamps. Product-specific checks and the state's
		 * funding rules follow.
		 */
		private void validate()
		{
			if (requestId == null || !isColorProduct(productId) || price != price(productId)
				|| beforeRgb == afterRgb || createdAt <= 0L || updatedAt < createdAt)
			{
				throw new IllegalStateException("Color reroll record identity is invalid.");
			}
			if (isChakra(productId))
			{
				ChakraColor before = ChakraColor.requireById(beforeId, "saved Chakra reroll before color");
				ChakraColor after = ChakraColor.requireById(afterId, "saved Chakra reroll result");
				// Chakra IDs must resolve to colors whose RGB matches the stored values, the
				// result must be in the assignment pool, and the display must be its display name.
				if (rgb(before) != beforeRgb || rgb(after) != afterRgb
					|| !ChakraColorService.getAssignmentPool().contains(after)
					|| !after.getDisplayName().equals(display))
				{
					throw new IllegalStateException("Saved Chakra reroll result is invalid.");
				}
			}
			else
			{
				// Susanoo IDs and display are the hex form of the RGB values, the result must be
				// vibrant, and the override flag must be false.
				if (!hexId(beforeRgb).equals(beforeId) || !hexId(afterRgb).equals(afterId)
					|| !hexId(afterRgb).equals(display)
					|| !SusanooColorValue.isVibrantPackedRgb(afterRgb) || overrideActive)
				{
					throw new IllegalStateException("Saved Susanoo reroll result is invalid.");
				}
			}
			if (STATE_PREPARED.equals(state))
			{
				if (!FUNDING_NONE.equals(fundingSource) || !receiptKey.isEmpty()
					|| !transactionId.isEmpty())
				{
					throw new IllegalStateException("Prepared reroll contains funding data.");
				}
			}
			else if (STATE_FUNDED.equals(state) || STATE_APPLIED.equals(state))
			{
				// Funded and applied records need a canonical transaction UUID. Credit funding
				// requires an empty receipt key, CC funding requires a well-formed receipt, and
				// any other source throws.
				requireUuid(transactionId);
				if (FUNDING_CREDIT.equals(fundingSource))
				{
					if (!receiptKey.isEmpty())
						throw new IllegalStateException("Credit-funded reroll has a receipt.");
				}
				else if (FUNDING_CC.equals(fundingSource))
					requireReceipt(receiptKey);
				else
					throw new IllegalStateException("Funded reroll has invalid source.");
			}
			else
			{
				throw new IllegalStateException("Saved color reroll state is invalid.");
			}
		}

		/**
		 * Returns a fresh mutable set on every call, so active() can add "present" to it without
		 * affecting other callers.
		 */
		private static Set<String> fields()
		{
			Set<String> fields = new HashSet<String>();
			Collections.addAll(fields, "request_id", "product_id", "state", "before_id", "before_rgb",
				"after_id", "after_rgb", "display", "seed", "price", "funding_source",
				"receipt_key", "economy_transaction_id", "created_at", "updated_at",
				"override_active");
			return fields;
		}
	}

	/**
	 * The journal's single last-response slot, which the snapshot reports to the client. Its
	 * allowed contents depend on state, as checked in validate.
	 */
	private static final class Response
	{
		private final boolean present;
		private final String requestId;
		private final String productId;
		private final String state;
		private final boolean funded;
		private final boolean accepted;
		private final String message;
		private final String transactionId;

		/**
		 * Null strings become empty and a null state becomes "none" before validate runs.
		 */
		private Response(boolean present, String requestId, String productId, String state,
			boolean funded, boolean accepted, String message, String transactionId)
		{
			this.present = present;
			this.requestId = requestId == null ? "" : requestId;
			this.productId = productId == null ? "" : productId;
			this.state = state == null ? STATE_NONE : state;
			this.funded = funded;
			this.accepted = accepted;
			this.message = message == null ? "" : message;
			this.transactionId = transactionId == null ? "" : transactionId;
			validate();
		}

		private static Response none()
		{
			return new Response(false, "", "", STATE_NONE, false, false, "", "");
		}

		/**
		 * Built only to describe the active request in a snapshot, and never stored. Prepared
		 * requests are reported as accepted but not funded.
		 */
		private static Response fromActive(Record record)
		{
			boolean funded = STATE_FUNDED.equals(record.state);
			return new Response(true, record.requestId.toString(), record.productId, record.state,
				funded, true, funded ? "Funded color reroll is ready for authoritative completion."
					: "Color reroll is prepared; retry this request ID to complete funding.",
				funded ? record.transactionId : "");
		}

		private static Response applied(Record record, String message)
		{
			return new Response(true, record.requestId.toString(), record.productId, STATE_APPLIED,
				true, true, message, record.transactionId);
		}

		private static Response rejected(UUID requestId, String productId, String message)
		{
			return new Response(true, requestId.toString(), productId, STATE_REJECTED, false,
				false, message, "");
		}

		private CompoundNBT toNbt()
		{
			CompoundNBT tag = new CompoundNBT();
			tag.func_74757_a("present", present);
			tag.func_74778_a("request_id", requestId);
			tag.func_74778_a("product_id", productId);
			tag.func_74778_a("state", state);
			tag.func_74757_a("funded", funded);
			tag.func_74757_a("accepted", accepted);
			tag.func_74778_a("message", message);
			tag.func_74778_a("economy_transaction_id", transactionId);
			return tag;
		}

		/**
		 * Needs exactly the eight response keys. The message may be empty here, but validate still
		 * requires text whenever the response is present.
		 */
		private static Response fromNbt(CompoundNBT tag)
		{
			requireExactFields(tag, "present", "request_id", "product_id", "state", "funded",
				"accepted", "message", "economy_transaction_id");
			boolean present = requireBoolean(tag, "present");
			boolean funded = requireBoolean(tag, "funded");
			boolean accepted = requireBoolean(tag, "accepted");
			return new Response(present, requireString(tag, "request_id", 36, true),
				requireString(tag, "product_id", 64, true),
				requireString(tag, "state", 16, false), funded, accepted,
				requireString(tag, "message", 300, true),
				requireString(tag, "economy_transaction_id", 36, true));
		}

		/**
		 * An absent response must be completely blank. A present one needs a canonical UUID, a
		 * known product and a message of 1 to 300 characters. Rejected and prepared responses must
		 * not carry a transaction ID. Funded and applied responses must be funded and accepted,
		 * with a transaction UUID.
		 */
		private void validate()
		{
			if (!present)
			{
				if (!requestId.isEmpty() || !productId.isEmpty() || !STATE_NONE.equals(state)
					|| funded || accepted || !message.isEmpty() || !transactionId.isEmpty())
				{
					throw new IllegalStateException("Empty reroll response contains data.");
				}
				return;
			}
			requireUuid(requestId);
			if (!isColorProduct(productId) || message.isEmpty() || message.length() > 300)
				throw new IllegalStateException("Color reroll response identity is invalid.");
			if (STATE_REJECTED.equals(state))
			{
				if (funded || accepted || !transactionId.isEmpty())
					throw new IllegalStateException("Rejected reroll response is funded.");
				return;
			}
			if (STATE_PREPARED.equals(state))
			{
				if (funded || !accepted || !transactionId.isEmpty())
					throw new IllegalStateException("Prepared reroll response is invalid.");
				return;
			}
			if (STATE_FUNDED.equals(state))
			{
				if (!funded || !accepted)
					throw new IllegalStateException("Funded reroll response is invalid.");
				requireUuid(transactionId);
				return;
			}
			if (!STATE_APPLIED.equals(state))
				throw new IllegalStateException("Terminal reroll response state is invalid.");
			if (!funded || !accepted)
				throw new IllegalStateException("Applied reroll response is not funded.");
			requireUuid(transactionId);
		}
	}

	/**
	 * The tag's keys must match the given names exactly, with no keys missing and none extra.
	 */
	private static void requireExactFields(CompoundNBT tag, String... fields)
	{
		Set<String> expected = new HashSet<String>();
		Collections.addAll(expected, fields);
		if (tag.func_150296_c().size() != expected.size() || !tag.func_150296_c().containsAll(expected))
			throw new IllegalStateException("Store color reroll fields are invalid.");
	}

	private static void requireType(CompoundNBT tag, String key, int type)
	{
		if (!tag.func_150297_b(key, type))
			throw new IllegalStateException("Store color reroll field '" + key + "' has the wrong type.");
	}

	private static CompoundNBT requireCompound(CompoundNBT tag, String key)
	{
		requireType(tag, key, TAG_COMPOUND);
		return tag.func_74775_l(key);
	}

	private static boolean requireBoolean(CompoundNBT tag, String key)
	{
		// Booleans must be stored as a byte that is exactly 0 or 1.
		requireType(tag, key, TAG_BYTE);
		byte value = tag.func_74771_c(key);
		if (value != 0 && value != 1)
			throw new IllegalStateException("Store color reroll boolean is invalid.");
		return value == (byte) 1;
	}

	private static ListNBT requireList(CompoundNBT tag, String key, int elementType, int maximum)
	{
		requireType(tag, key, TAG_LIST);
		ListNBT value = (ListNBT) tag.func_74781_a(key);
		// The element type is checked only for non-empty lists.
		if (value.size() > maximum || !value.isEmpty() && value.func_230528_d__() != (byte) elementType)
			throw new IllegalStateException("Store color reroll list is invalid.");
		return value;
	}

	private static String requireString(CompoundNBT tag, String key, int maximum, boolean allowEmpty)
	{
		requireType(tag, key, TAG_STRING);
		String value = tag.func_74779_i(key);
		// Empty strings fail unless allowEmpty is set, and strings longer than maximum always
		// fail.
		if (value.length() > maximum || !allowEmpty && value.isEmpty())
			throw new IllegalStateException("Store color reroll string is invalid.");
		return value;
	}

	private static int requireInt(CompoundNBT tag, String key, int minimum, int maximum)
	{
		requireType(tag, key, TAG_INT);
		int value = tag.func_74762_e(key);
		if (value < minimum || value > maximum)
			throw new IllegalStateException("Store color reroll number is invalid.");
		return value;
	}

	private static long requirePositiveLong(CompoundNBT tag, String key)
	{
		requireType(tag, key, TAG_LONG);
		long value = tag.func_74763_f(key);
		if (value <= 0L)
			throw new IllegalStateException("Store color reroll timestamp is invalid.");
		return value;
	}

	private static UUID requireUuid(String value)
	{
		try
		{
			UUID uuid = UUID.fromString(value);
			// Accepts only the canonical lower-case hyphenated form that UUID.toString produces,
			// and rejects the all-zero UUID. Every failure is rethrown as IllegalStateException.
			if (!uuid.toString().equals(value) || isZeroUuid(uuid))
				throw new IllegalArgumentException("noncanonical UUID");
			return uuid;
		}
		catch (RuntimeException invalidUuid)
		{
			throw new IllegalStateException("Store color reroll UUID is invalid.");
		}
	}

	private static String requireReceipt(String value)
	{
		String receipt = value == null ? "" : value;
		// Receipt keys must be 1 to 240 characters from letters, digits and ":_./-".
		if (receipt.isEmpty() || receipt.length() > 240
			|| !receipt.matches("[A-Za-z0-9:_./-]+"))
		{
			throw new IllegalStateException("Store color reroll receipt is invalid.");
		}
		return receipt;
	}

	private static boolean isZeroUuid(UUID uuid)
	{
		// A null UUID is not counted as zero. Callers check for null separately.
		return uuid != null && uuid.getMostSignificantBits() == 0L
			&& uuid.getLeastSignificantBits() == 0L;
	}
}
