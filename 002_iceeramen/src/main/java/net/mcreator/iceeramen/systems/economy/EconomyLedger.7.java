package net.mcreator.iceeramen.systems.economy;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import net.mcreator.iceeramen.systems.progression.SummoningContractCatalog;

/**
 * Ledger for player balances, receipts, intents and reveal batches. Requests keyed by a receipt or
 * request id are idempotent: a repeat with matching data returns the stored result, and a repeat
 * with different data fails with REPLAY_CONFLICT.
 */
public final class EconomyLedger implements Closeable {
    /**
     * Receives the candidate state and the id of the transaction being committed. Checks that can
     * go stale are repeated inside apply.
     */
    private interface Mutation { void apply(EconomyLedgerState candidate, UUID transactionId); }

    private EconomyLedgerState state;

    public enum ErrorCode {
        READ_ONLY,
        WRONG_THREAD,
        INVALID_REQUEST,
        INSUFFICIENT_CC,
        INSUFFICIENT_RYO,
        INSUFFICIENT_ASSET,
        REPLAY_CONFLICT,
        INTENT_NOT_FOUND,
        INTENT_EXPIRED,
        INTENT_PENDING,
        REVEAL_PENDING,
        REVEAL_NOT_FOUND,
        ALREADY_OWNED,
        TRADE_NOT_FOUND,
        TRADE_NOT_ACTIVE,
        TRADE_BUSY,
        TRADE_INVITATION_EXPIRED,
        STALE_REVISION,
        PRICE_VERSION_CHANGED,
        FEE_MISMATCH,
        STORAGE_FAILURE
    }

    private ReceiptSnapshot openEnhancedCredits(final UUID playerId, final VirtualAssetKey credit, final int quantity, final String receiptKey,
                                                final long now, Random random, final UUID intentId, boolean hasBaseRinnegan) {
        // The thread and writability checks run before any input is looked at.
        requireServerThread(); requireWritable(); requireUuid(playerId, "player"); requireOpenCredit(credit); requireOpenQuantity(quantity);
        final String key = normalizeReceiptKey(receiptKey);
        EconomyLedgerState.Receipt prior = state.receipts.get(key);
        if (prior != null) {
            if (!isEnhancedOpenReceipt(prior, playerId, credit, quantity)) throw error(ErrorCode.REPLAY_CONFLICT, "Enhanced open receipt was reused with different data.");
            return new ReceiptSnapshot(prior);
        }
        // The random source is checked only after the replay lookup. A retried open therefore
        // returns the stored receipt and never rolls again.
        requireRandom(random);
        EconomyLedgerState.Account account = state.findAccount(playerId);
        if (account != null && account.reveal != null) throw error(ErrorCode.REVEAL_PENDING, "A reveal batch must be acknowledged first.");
        // A missing account counts as a zero balance.
        if (account == null || account.available(credit) < quantity) throw error(ErrorCode.INSUFFICIENT_ASSET, insufficientCreditMessage(credit));
        // Results are rolled before the commit and stay fixed. The mutation below re-checks the
        // reveal and the balance against the candidate state, because those may differ from what
        // was read here.
        final List<VirtualAssetKey> results = new ArrayList<>();
        boolean contract = credit.equals(VirtualAssetKey.summoningContract());
        Set<VirtualAssetKey> newContracts = new HashSet<>();
        for (int i = 0; i < quantity; i++) {
            if (contract) {
                // nextDouble() * 100.0 gives a value in [0, 100).
                VirtualAssetKey result = SummoningContractCatalog.select(random.nextDouble() * 100.0);
                // A roll is a duplicate if the player already holds that contract, or if an
                // earlier roll in this batch produced it. With none owned, rolling the same
                // contract twice gives one normal unlock and then one duplicate. When the contract
                // is already owned, the set is not updated.
                boolean duplicate = account.available(result) > 0 || !newContracts.add(result);
                results.add(VirtualAssetKey.summonContractUnlock(result.getResultId(), duplicate));
            } else {
                // Any credit that is neither a summoning contract nor an enhanced DNA credit is
                // rolled as a clan implant.
                results.add(credit.getKind() == VirtualAssetKey.Kind.ENHANCED_DNA_ROLL_CREDIT
                        ? EnhancedEconomyCatalog.rollEnhancedDna(random)
                        : EnhancedEconomyCatalog.rollClanImplant(random, hasBaseRinnegan,
                        account.rinneganBoostEnabled ? account.rinneganHistoryStacks : 0));
            }
        }
        final String detail = contract ? "summoning_contract_open"
                : credit.getKind() == VirtualAssetKey.Kind.ENHANCED_DNA_ROLL_CREDIT ? "enhanced_dna_open" : "enhanced_clan_open";
        // The intent is included in the commit only when one was supplied. The receipt key is
        // always included.
        commitBounded(detail, singleton(playerId), intentId == null ? Collections.<UUID>emptySet() : Collections.singleton(intentId), Collections.singleton(key), new Mutation() {
            @Override public void apply(EconomyLedgerState candidate, UUID transactionId) {
                EconomyLedgerState.Account current = candidate.account(playerId);
                if (current.reveal != null) throw error(ErrorCode.REVEAL_PENDING, "A reveal batch must be acknowledged first.");
                if (current.available(credit) < quantity) throw error(ErrorCode.INSUFFICIENT_ASSET, insufficientCreditMessage(credit));
                current.debitAsset(credit, quantity);
                for (VirtualAssetKey result : results) {
                    // Contract results that carry a branch are recorded in the reveal and the
                    // receipt but are not credited as an asset.
                    if (contract && result.hasBranch()) continue;
                    current.creditAsset(result, 1L);
                }
                // Each open stores a fresh reveal batch on the account. While it is set, further
                // opens fail with REVEAL_PENDING until acknowledgeReveal clears it.
                EconomyLedgerState.RevealBatch reveal = new EconomyLedgerState.RevealBatch(UUID.randomUUID(), now);
                reveal.results.addAll(results); current.reveal = reveal;
                EconomyLedgerState.Receipt receipt = baseReceipt(key, EconomyLedgerState.ReceiptKind.PURCHASE,
                        EconomyLedgerState.ReceiptStatus.COMPLETE, transactionId, playerId);
                receipt.amount = quantity; receipt.successful = true; receipt.asset = credit; receipt.detail = detail; receipt.results.addAll(results);
                candidate.receipts.put(key, receipt);
                // A successful open consumes the confirmation intent it was made under.
                if (intentId != null) candidate.intents.remove(intentId);
                current.addActivity(activity(transactionId, now, detail, "Opened " + quantity + " " + (credit.getKind() == VirtualAssetKey.Kind.SUMMONING_CONTRACT ? "Summoning Contract(s)" : (credit.getKind() == VirtualAssetKey.Kind.ENHANCED_DNA_ROLL_CREDIT ? "enhanced DNA" : "enhanced clan reroll") + " credit(s)")));
            }
        });
        return getReceipt(key);
    }

    public AccountSnapshot acknowledgeReveal(final UUID playerId, final UUID batchId, final UUID requestId) {
        requireServerThread(); requireWritable(); requireUuid(playerId, "player"); requireUuid(batchId, "reveal batch"); requireUuid(requestId, "request");
        // The replay lookup comes before the reveal lookup. After the first acknowledgement the
        // reveal is null, so a retry would otherwise fail with REVEAL_NOT_FOUND.
        EconomyLedgerState.Receipt replay = requestReceipt(requestId, playerId);
        if (replay != null) {
            UUID replayBatch = parseReference(replay.detail, "reveal_acknowledged");
            if (batchId.equals(replayBatch)) return getAccountSnapshot(playerId);
            throw error(ErrorCode.REPLAY_CONFLICT, "Request ID was already used for a different reveal batch.");
        }
        EconomyLedgerState.Account account = state.findAccount(playerId);
        // Only the account's current batch can be acknowledged. A stale or foreign batch id is
        // reported as not found.
        if (account == null || account.reveal == null || !account.reveal.batchId.equals(batchId)) throw error(ErrorCode.REVEAL_NOT_FOUND, "Reveal batch was not found.");
        final String acknowledgementReceiptKey = requestReceiptKey(requestId);
        commitBounded("reveal_acknowledge", singleton(playerId), Collections.<UUID>emptySet(), Collections.singleton(acknowledgementReceiptKey), new Mutation() {
            @Override public void apply(EconomyLedgerState candidate, UUID transactionId) {
                candidate.account(playerId).reveal = null;
                EconomyLedgerState.Receipt receipt = requestReceipt(requestId, transactionId, playerId, null, 0, 0, "reveal_acknowledged", batchId);
                candidate.receipts.put(receipt.receiptKey, receipt);
            }
        });
        return getAccountSnapshot(playerId);
    }

    public ReceiptSnapshot cancelIntent(final UUID actor, final UUID intentId, final long now, final UUID requestId) {
        requireServerThread(); requireWritable(); requireUuid(actor, "actor"); requireUuid(intentId, "intent"); requireUuid(requestId, "request");
        EconomyLedgerState.Receipt replay = requestReceipt(requestId, actor);
        if (replay != null) {
            // The receipt detail carries the cancelled intent id. A retry with the same request id
            // and intent returns the stored receipt.
            UUID replayIntent = parseReference(replay.detail, "intent_cancelled");
            if (intentId.equals(replayIntent)) return new ReceiptSnapshot(replay);
            throw error(ErrorCode.REPLAY_CONFLICT, "Request ID was already used for a different confirmation intent.");
        }
        EconomyLedgerState.Intent intent = state.intents.get(intentId);
        // An intent owned by another actor is reported as not found, the same as an absent one.
        if (intent == null || !intent.actor.equals(actor)) throw error(ErrorCode.INTENT_NOT_FOUND, "Confirmation intent was not found.");
        // The target is captured before the commit so the cancellation receipt can record it.
        final UUID target = intent.target;
        final String cancellationReceiptKey = requestReceiptKey(requestId);
        commitBounded("intent_cancel", singleton(actor), Collections.singleton(intentId), Collections.singleton(cancellationReceiptKey), new Mutation() {
            @Override public void apply(EconomyLedgerState candidate, UUID transactionId) {
                EconomyLedgerState.Intent current = candidate.intents.get(intentId);
                // Ownership is re-checked against the candidate state before the intent is
                // removed.
                if (current == null || !current.actor.equals(actor)) throw error(ErrorCode.INTENT_NOT_FOUND, "Confirmation intent was not found.");
                candidate.intents.remove(intentId);
                EconomyLedgerState.Receipt receipt = requestReceipt(requestId, transactionId, actor, target, 0, 0, "intent_cancelled", intentId);
                candidate.receipts.put(receipt.receiptKey, receipt);
                candidate.account(actor).addActivity(activity(transactionId, now, "intent_cancelled", intentId.toString()));
            }
        });
        return getReceipt(requestReceiptKey(requestId));
    }

    public ReceiptSnapshot beginEnhancedDnaApplication(UUID playerId, VirtualAssetKey dna,
                                                       boolean alreadyUnlocked, String receiptKey,
                                                       long now, Random random) {
        requireServerThread(); requireWritable(); requireUuid(playerId, "player");
        EnhancedEconomyCatalog.getDnaEntry(dna);
        requireRandom(random);
        return beginAssetApplication(playerId, dna, alreadyUnlocked, receiptKey, now, random,
                null);
    }

    public ReceiptSnapshot beginClanImplantApplication(UUID playerId, VirtualAssetKey implant,
                                                       boolean alreadyOwnedExactBranch,
                                                       String receiptKey, long now) {
        requireServerThread(); requireWritable(); requireUuid(playerId, "player");
        EnhancedEconomyCatalog.getImplantVariant(implant);
        // This overload never grants Hyuga progress.
        return beginAssetApplication(playerId, implant, alreadyOwnedExactBranch, receiptKey, now,
                null, null);
    }

    public ReceiptSnapshot beginClanImplantApplication(UUID playerId, VirtualAssetKey implant,
                                                       boolean alreadyOwnedExactBranch,
                                                       boolean grantHyugaProgress,
                                                       String receiptKey, long now) {
        requireServerThread(); requireWritable(); requireUuid(playerId, "player");
        EnhancedEconomyCatalog.getImplantVariant(implant);
        // Any Hyuga implant branch qualifies. Only the result id is compared.
        if (grantHyugaProgress && (implant.getKind() != VirtualAssetKey.Kind.CLAN_IMPLANT
                || !"hyuga".equals(implant.getResultId()))) {
            throw error(ErrorCode.INVALID_REQUEST,
                    "Only a Hyuga clan implant can grant Hyuga progression.");
        }
        // When set, the marker string is passed through as the application detail.
        return beginAssetApplication(playerId, implant, alreadyOwnedExactBranch, receiptKey, now,
                null, grantHyugaProgress ? "hyuga_implant_unlock_pending:v1" : null);
    }

    public ReceiptSnapshot beginHyugaProgressRedemption(UUID playerId, VirtualAssetKey implant,
                                                         boolean progressAvailable,
                                                         String receiptKey, long now) {
        requireServerThread(); requireWritable(); requireUuid(playerId, "player");
        EnhancedEconomyCatalog.getImplantVariant(implant);
        if (implant.getKind() != VirtualAssetKey.Kind.CLAN_IMPLANT
                || !"hyuga".equals(implant.getResultId())) {
            throw error(ErrorCode.INVALID_REQUEST,
                    "Only an owned Hyuga clan implant can be redeemed for Tenseigan progress.");
        }
        final String key = normalizeReceiptKey(receiptKey);
        EconomyLedgerState.Receipt prior = state.receipts.get(key);
        final String detail = "hyuga_progress_redemption_pending:v1";
        // The replay check runs before progressAvailable. A retry after delivery has completed
        // progress still returns the stored receipt instead of ALREADY_OWNED.
        if (prior != null) {
            // A replay matches while the receipt is PENDING_DELIVERY or COMPLETE, so it keeps
            // working after the pending receipt is later completed.
            if (prior.actor.equals(playerId)
                    && prior.kind == EconomyLedgerState.ReceiptKind.ASSET_APPLICATION
                    && (prior.status == EconomyLedgerState.ReceiptStatus.PENDING_DELIVERY
                    || prior.status == EconomyLedgerState.ReceiptStatus.COMPLETE)
                    && prior.amount == 1L && prior.successful && implant.equals(prior.asset)
                    && prior.target == null && prior.cost == 0L && prior.results.isEmpty()
                    && detail.equals(prior.detail)) return new ReceiptSnapshot(prior);
            throw error(ErrorCode.REPLAY_CONFLICT,
                    "Hyuga progress receipt was reused with different data.");
        }
        // ALREADY_OWNED also reports that progress is already complete.
        if (!progressAvailable) throw error(ErrorCode.ALREADY_OWNED,
                "Tenseigan Chakra Mode progress is already complete.");
        EconomyLedgerState.Account account = state.findAccount(playerId);
        if (account == null || account.available(implant) < 1L) {
            throw error(ErrorCode.INSUFFICIENT_ASSET,
                    "A Hyuga clan implant is not available to redeem.");
        }

        commit("hyuga_progress_redeem", singleton(playerId), new Mutation() {
            @Override public void apply(EconomyLedgerState candidate, UUID transactionId) {
                EconomyLedgerState.Account current = candidate.account(playerId);
                current.debitAsset(implant, 1L);
                // The implant is debited now. The receipt stays PENDING_DELIVERY, and the progress
                // itself is delivered under this key.
                EconomyLedgerState.Receipt receipt = baseReceipt(key,
                        EconomyLedgerState.ReceiptKind.ASSET_APPLICATION,
                        EconomyLedgerState.ReceiptStatus.PENDING_DELIVERY, transactionId, playerId);
                receipt.amount = 1L;
                receipt.successful = true;
                receipt.asset = implant;
                receipt.detail = detail;
                candidate.receipts.put(key, receipt);
                current.addActivity(activity(transactionId, now, "hyuga_progress_redeem",
                        implant.serialize()));
            }
        });
        return getReceipt(key);
    }

    public ReceiptSnapshot beginYamatoProgressRedemption(UUID playerId, VirtualAssetKey implant,
                                                         boolean progressAvailable, String receiptKey,
                                                         long now) {
        requireServerThread(); requireWritable(); requireUuid(playerId, "player");
        EnhancedEconomyCatalog.getImplantVariant(implant);
        // A Yamato implant is a Senju implant with the wood branch. Other Senju branches are
        // rejected.
        if (implant.getKind() != VirtualAssetKey.Kind.CLAN_IMPLANT
                || !"senju".equals(implant.getResultId()) || !"wood".equals(implant.getBranchId())) {
            throw error(ErrorCode.INVALID_REQUEST,
                    "Only an owned Yamato clan implant can be redeemed for Wood Clone progress.");
        }
        final String key = normalizeReceiptKey(receiptKey);
        EconomyLedgerState.Receipt prior = state.receipts.get(key);
        final String detail = "yamato_progress_redemption:v1";
        if (prior != null) {
            if (prior.actor.equals(playerId)
                    && prior.kind == EconomyLedgerState.ReceiptKind.ASSET_APPLICATION
                    && (prior.status == EconomyLedgerState.ReceiptStatus.PENDING_DELIVERY
                    || prior.status == EconomyLedgerState.ReceiptStatus.COMPLETE)
                    && prior.amount == 1L && prior.successful && implant.equals(prior.asset)
                    && prior.target == null && prior.cost == 0L && prior.results.isEmpty()
                    && detail.equals(prior.detail)) return new ReceiptSnapshot(prior);
            throw error(ErrorCode.REPLAY_CONFLICT,
                    "Yamato progress receipt was reused with different data.");
        }
        if (!progressAvailable) throw error(ErrorCode.ALREADY_OWNED,
                "Wood Clone progress is complete or already pending delivery.");
        EconomyLedgerState.Account account = state.findAccount(playerId);
        if (account == null || account.available(implant) < 1L) {
            throw error(ErrorCode.INSUFFICIENT_ASSET,
                    "A Yamato clan implant is not available to redeem.");
        }

        commit("yamato_progress_redeem", singleton(playerId), new Mutation() {
            @Override public void apply(EconomyLedgerState candidate, UUID transactionId) {
                EconomyLedgerState.Account current = candidate.account(playerId);
                current.debitAsset(implant, 1L);
                EconomyLedgerState.Receipt receipt = baseReceipt(key,
                        EconomyLedgerState.ReceiptKind.ASSET_APPLICATION,
                        EconomyLedgerState.ReceiptStatus.PENDING_DELIVERY, transactionId, playerId);
                receipt.amount = 1L; receipt.successful = true; receipt.asset = implant;
                receipt.detail = detail; candidate.receipts.put(key, receipt);
                current.addActivity(activity(transactionId, now, "yamato_progress_redeem",
                        implant.serialize()));
            }
        });
        return getReceipt(key);
    }

    public ReceiptSnapshot consumeRinneganPathHistory(UUID playerId, boolean eligible,
                                                      String receiptKey, long now) {
        // Consuming a History is only allowed when the caller reports base Rinnegan as unlocked.
        return updateRinneganHistory(playerId, eligible, true, false, receiptKey, now);
    }

    public ReceiptSnapshot setRinneganBoostEnabled(UUID playerId, boolean enabled,
                                                   String receiptKey, long now) {
        // A toggle skips the eligibility and stock checks, so true is passed for eligible.
        return updateRinneganHistory(playerId, true, false, enabled, receiptKey, now);
    }

    private ReceiptSnapshot updateRinneganHistory(UUID playerId, boolean eligible, boolean consume,
                                                  boolean enabled, String receiptKey, long now) {
        requireServerThread(); requireWritable(); requireUuid(playerId, "player");
        final String key = normalizeReceiptKey(receiptKey);
        // The toggle detail embeds the requested value, for example
        // "rinnegan_boost_toggle:v1:true". Reusing a key for the opposite setting therefore
        // conflicts instead of replaying.
        final String detail = consume ? "rinnegan_history_consume:v1"
                : "rinnegan_boost_toggle:v1:" + enabled;
        EconomyLedgerState.Receipt prior = state.receipts.get(key);
        if (prior != null) {
            // A replay here matches only the actor and the detail, not the amount or the status.
            if (playerId.equals(prior.actor) && detail.equals(prior.detail)) {
                return new ReceiptSnapshot(prior);
            }
            throw error(ErrorCode.REPLAY_CONFLICT, "Rinnegan request was reused with different data.");
        }
        EconomyLedgerState.Account account = state.findAccount(playerId);
        if (consume) {
            if (!eligible) throw error(ErrorCode.INVALID_REQUEST,
                    "Unlock base Rinnegan before consuming a History.");
            // Stacks are capped at 3. The message implies +100% per consumed History.
            if (account != null && account.rinneganHistoryStacks >= 3) {
                throw error(ErrorCode.ALREADY_OWNED, "Rinnegan Path Boost is already at +300%.");
            }
            if (account == null || account.available(VirtualAssetKey.rinneganPathHistory()) < 1L) {
                throw error(ErrorCode.INSUFFICIENT_ASSET, "No available Rinnegan Path History.");
            }
        }
        commitBounded(detail, singleton(playerId), Collections.<UUID>emptySet(),
                Collections.singleton(key), new Mutation() {
                    @Override public void apply(EconomyLedgerState candidate, UUID transactionId) {
                        EconomyLedgerState.Account current = candidate.account(playerId);
                        if (consume) {
                            // This re-check against the candidate throws IllegalStateException,
                            // not an ErrorCode.
                            if (current.rinneganHistoryStacks >= 3) throw new IllegalStateException("History cap exceeded.");
                            current.debitAsset(VirtualAssetKey.rinneganPathHistory(), 1L);
                            current.rinneganHistoryStacks++;
                        } else {
                            current.rinneganBoostEnabled = enabled;
                        }
                        EconomyLedgerState.Receipt receipt = baseReceipt(key,
                                consume ? EconomyLedgerState.ReceiptKind.ASSET_APPLICATION
                                        : EconomyLedgerState.ReceiptKind.GENERIC,
                                EconomyLedgerState.ReceiptStatus.COMPLETE, transactionId, playerId);
                        receipt.asset = VirtualAssetKey.rinneganPathHistory();
                        receipt.amount = consume ? 1L : 0L; receipt.successful = true;
                        receipt.detail = detail; candidate.receipts.put(key, receipt);
                        // This path bumps revision directly and records no activity entry.
                        current.revision++;
                    }
                });
        // The receipt is read back from state after the commit, not from the candidate.
        return new ReceiptSnapshot(state.receipts.get(key));
    }

    public ReceiptSnapshot beginEmsEyeDropConsumption(UUID playerId, String receiptKey, long now) {
        requireServerThread(); requireWritable(); requireUuid(playerId, "player");
        final VirtualAssetKey eyeDrop = VirtualAssetKey.mangekyoSharinganEyeDrop();
        final String key = normalizeReceiptKey(receiptKey);
        EconomyLedgerState.Receipt prior = state.receipts.get(key);
        final String detail = "ems_eye_drop_consumption_pending:v1";
        // The replay rules are the same as for the Hyuga and Yamato redemptions: same actor, one
        // unit of the eye drop, and a pending or complete status.
        if (prior != null) {
            if (prior.actor.equals(playerId)
                    && prior.kind == EconomyLedgerState.ReceiptKind.ASSET_APPLICATION
                    && (prior.status == EconomyLedgerState.ReceiptStatus.PENDING_DELIVERY
                    || prior.status == EconomyLedgerState.ReceiptStatus.COMPLETE)
                    && prior.amount == 1L && prior.successful && eyeDrop.equals(prior.asset)
                    && prior.target == null && prior.cost == 0L && prior.results.isEmpty()
                    && detail.equals(prior.detail)) return new ReceiptSnapshot(prior);
            throw error(ErrorCode.REPLAY_CONFLICT, "EMS Eye Drop receipt was reused with different data.");
        }
        EconomyLedgerState.Account account = state.findAccount(playerId);
        if (account == null || account.available(eyeDrop) < 1L) {
            throw error(ErrorCode.INSUFFICIENT_ASSET,
                    "A tradeable Mangekyo Sharingan Eye Drop is not available to consume.");
        }

        commit("ems_eye_drop_consume", singleton(playerId), new Mutation() {
            @Override public void apply(EconomyLedgerState candidate, UUID transactionId) {
                EconomyLedgerState.Account current = candidate.account(playerId);
                current.debitAsset(eyeDrop, 1L);
                EconomyLedgerState.Receipt receipt = baseReceipt(key,
                        EconomyLedgerState.ReceiptKind.ASSET_APPLICATION,
                        EconomyLedgerState.ReceiptStatus.PENDING_DELIVERY, transactionId, playerId);
                receipt.amount = 1L;
                receipt.successful = true;
                receipt.asset = eyeDrop;
                receipt.detail = detail;
                candidate.receipts.put(key, receipt);
                current.addActivity(activity(transactionId, now, "ems_eye_drop_consume",
                        eyeDrop.serialize()));
            }
        });
        return getReceipt(key);
    }

}
