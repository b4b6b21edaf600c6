package net.mcreator.iceeramen.systems.economy;

import java.security.SecureRandom;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.mcreator.iceeramen.systems.diagnostics.IceeServerDiagnostics;
import net.mcreator.iceeramen.systems.progression.IceeMenuSnapshotScheduler;
import net.mcreator.iceeramen.systems.progression.RinneganPathProgression;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.world.server.ServerWorld;

/**
 * Runs Boss Drops menu actions and boss reward grants against the economy ledger. Each action then
 * syncs the players involved.
 */
public final class BossDropEconomyService {
	/**
	 * Random source passed to the ledger for roll and application outcomes.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();
	private static EconomyLedger ledger;

	public static void handleAction(ServerPlayerEntity player, String action, CompoundNBT payload) {
		// Nothing happens without a player attached to a server.
		if (player == null || player.func_184102_h() == null) return;
		// The context string is built only when diagnostics are on, in the form
		// "<dimension>|action=<action>".
		String diagnosticContext = IceeServerDiagnostics.isEnabled()
				? (player.field_70170_p instanceof ServerWorld
						? IceeServerDiagnostics.dimension((ServerWorld) player.field_70170_p) : "unknown")
						+ "|action=" + (action == null ? "null" : action)
				: "";
		try (IceeServerDiagnostics.Scope diagnostic = IceeServerDiagnostics.begin("economy.action", 1L,
				diagnosticContext)) {
			long now = System.currentTimeMillis();
			// Rate-limited actions are dropped silently, before the ledger is touched.
			if (!tryActionRate(player.func_110124_au(), now)) return;
			EconomyLedger current = ledger(player, true);
			// A missing or read-only ledger refuses every action, and the player is told why.
			if (current == null || current.isReadOnly()) {
				message(player, economyUnavailable(current));
				return;
			}
			try {
				action = safeAction(action);
				CompoundNBT values = payload == null ? new CompoundNBT() : payload;
				// Every action needs a request_id. It becomes the receipt key "request:" + id, so
				// a resent request can be matched to the receipt it already produced.
				UUID requestId = requireRequestId(values);
				UUID actor = player.func_110124_au();
				UUID affectedPlayer = null;
				if ("consume_rinnegan_history".equals(action)) {
					requireExactFields(values, "request_id");
					current.consumeRinneganPathHistory(actor, RinneganPathProgression.hasBaseRinnegan(player), "request:" + requestId, now);
					message(player, "Rinnegan Path History consumed. Your permanent Path boost increased by +100%.");
				} else if ("set_rinnegan_boost".equals(action)) {
					requireExactFields(values, "request_id", "enabled");
					// "enabled" must be a byte tag (NBT type 1) holding 0 or 1. Any other tag type
					// or value is rejected before it is read as a boolean.
					if (!values.func_150297_b("enabled", 1) || values.func_74771_c("enabled") < 0 || values.func_74771_c("enabled") > 1) throw new IllegalArgumentException("A boost toggle boolean is required.");
					current.setRinneganBoostEnabled(actor, values.func_74767_n("enabled"), "request:" + requestId, now);
				} else if ("acknowledge_reveal".equals(action)) {
					requireExactFields(values, "request_id", "batch_id");
					UUID batchId = requireUuidString(values, "batch_id");
					current.acknowledgeReveal(actor, batchId, requestId);
					message(player, "Reveal collected. The result was already secured.");
				} else if ("review_open".equals(action)) {
					requireExactFields(values, "request_id", "asset_key", "count");
					VirtualAssetKey credit = VirtualAssetKey.parse(requireString(values, "asset_key", 128));
					if (!credit.isOpenCredit()) throw new IllegalArgumentException(
							"Only unopened roll credits or Summoning Contracts can be reviewed.");
					requireContractOpeningAllowed(player, credit);
					int count = requireInt(values, "count", 1, 20);
					long sequenceBefore = current.getSequence();
					current.createEnhancedOpenIntent(actor, credit, count, now);
					// An unchanged sequence means the ledger recorded nothing new. The method then
					// returns with no message, sync or snapshot request.
					if (current.getSequence() == sequenceBefore) return;
					message(player, "Review opening " + count + " "
							+ (credit.equals(VirtualAssetKey.summoningContract()) ? "Summoning Contract"
							: credit.getKind() == VirtualAssetKey.Kind.ENHANCED_DNA_ROLL_CREDIT ? "enhanced DNA roll"
							: "enhanced clan reroll") + " credit(s).");
				} else if ("confirm_open".equals(action)) {
					requireExactFields(values, "request_id", "intent_id");
					long sequenceBefore = current.getSequence();
					// Contract-opening eligibility is checked only when the intent being confirmed
					// is a Summoning Contract; other intents skip it.
					for (EconomyLedger.IntentSnapshot intent : current.getIntents(actor, now)) {
						if (intent.getIntentId().equals(requireUuidString(values, "intent_id"))
								&& VirtualAssetKey.summoningContract().serialize().equals(intent.getProductId()))
							requireContractOpeningAllowed(player, VirtualAssetKey.summoningContract());
					}
					EconomyLedger.ReceiptSnapshot receipt = current.confirmEnhancedOpenIntent(actor,
							requireUuidString(values, "intent_id"), now, RANDOM,
							RinneganPathProgression.hasBaseRinnegan(player));
					// This runs before the sequence check, so contracts are reconciled even when
					// the confirm was a replay.
					reconcileSummonContracts(player, current);
					if (current.getSequence() == sequenceBefore) return;
					message(player,
							receipt.getAsset() != null
									&& receipt.getAsset().getKind() == VirtualAssetKey.Kind.ENHANCED_DNA_ROLL_CREDIT
									? "Enhanced DNA results are ready to reveal."
									: VirtualAssetKey.summoningContract().equals(receipt.getAsset())
									? "Summoning Contract results are ready to reveal."
									: "Enhanced clan results are ready to reveal.");
				} else if ("apply_asset".equals(action)) {
					requireExactFields(values, "request_id", "asset_key");
					VirtualAssetKey asset = VirtualAssetKey.parse(requireString(values, "asset_key", 128));
					if (asset.isOpenCredit())
						throw new IllegalArgumentException("Enhanced credits must use the reviewed open flow.");
					EconomyLedger.ReceiptSnapshot receipt;
					if (asset.getKind() == VirtualAssetKey.Kind.ENHANCED_DNA) {
						receipt = current.beginEnhancedDnaApplication(actor, asset,
								BossDropUnlockAdapter.isAlreadyUnlocked(player, asset), "request:" + requestId, now,
								RANDOM);
					} else if (asset.getKind() == VirtualAssetKey.Kind.CLAN_IMPLANT) {
						String receiptKey = "request:" + requestId;
						boolean alreadyUnlocked = BossDropUnlockAdapter.isAlreadyUnlocked(player, asset);
						// A prior receipt marks a replay. Eligibility is checked only on the first
						// request, so a retry still resolves after the unlock state has changed.
						EconomyLedger.ReceiptSnapshot prior = current.getReceipt(receiptKey);
						if (prior == null) BossDropUnlockAdapter.requireApplicationEligibility(player, asset);
						boolean tsuchigumoImplant = isTsuchigumoClanImplant(asset);
						boolean replayingHyugaRedemption = isHyugaProgressRedemption(prior);
						boolean hyugaImplant = isHyugaClanImplant(asset);
						boolean hyugaProgressAvailable = hyugaImplant
								&& hasHyugaProgressRedemptionCapacity(player, current);
						if (isYamatoClanImplant(asset)) {
							receipt = beginYamatoImplantApplication(player, current, asset, receiptKey, now);
						} else if (tsuchigumoImplant) {
							receipt = current.beginTsuchigumoUpgradeApplication(actor, asset,
									hasTsuchigumoUpgradeCapacity(player, current), receiptKey, now);
						} else if (hyugaImplant && alreadyUnlocked && (prior == null || replayingHyugaRedemption)) {
							receipt = current.beginHyugaProgressRedemption(actor, asset, hyugaProgressAvailable,
									receiptKey, now);
						} else {
							// The pending-unlock check applies only to a first request for a
							// locked Hyuga implant with no progress capacity.
							if (hyugaImplant && !alreadyUnlocked && prior == null && !hyugaProgressAvailable)
								requireNoPendingHyugaUnlockApplication(player, current);
							receipt = current.beginClanImplantApplication(actor, asset, alreadyUnlocked,
									hyugaProgressAvailable, receiptKey, now);
						}
					} else if (asset.getKind() == VirtualAssetKey.Kind.TAILED_BEAST_TOKEN) {
						throw new IllegalArgumentException(
								"Tailed Beast Tokens are retired. Tailed Beasts are assigned through server lore this season.");
					} else {
						throw new IllegalArgumentException("This enhanced asset must be opened, not implanted.");
					}
					// By now the ledger holds the receipt. If delivery fails, the player is synced
					// and a snapshot is requested so the menu shows the pending state. The failure
					// is then rethrown for the outer handler to report.
					try {
						handleAssetApplication(player, current, receipt);
					} catch (RuntimeException deliveryFailure) {
						syncPlayer(player);
						try {
							IceeMenuSnapshotScheduler.request(player, false, "enhanced asset delivery pending");
						} catch (RuntimeException ignored) {
							// A failed snapshot request is ignored; the delivery failure is rethrown below.
						}
						throw deliveryFailure;
					}
				} else if ("invite_trade".equals(action)) {
					requireExactFields(values, "request_id", "target_uuid");
					UUID target = requireUuidString(values, "target_uuid");
					EconomyLedger.ReceiptSnapshot replay = current.getReceipt("request:" + requestId);
					// On a replay the target comes from the stored receipt, not the payload, so a
					// resent request cannot point the invitation at someone else.
					if (replay != null && replay.getTarget() != null) target = replay.getTarget();
					// Only a first request must name another player who is online. A replay just
					// looks the target up, which gives null when that player is offline.
					ServerPlayerEntity targetPlayer = replay == null ? requireOnlineOther(player, target)
							: player.func_184102_h().func_184103_al().func_177451_a(target);
					current.inviteTrade(actor, target, now, requestId);
					affectedPlayer = target;
					String targetName = targetPlayer == null ? target.toString()
							: targetPlayer.func_146103_bH().getName();
					message(player, "Trade invitation sent to " + targetName + ".");
					// The target is told only on the first request, so a replay does not notify
					// them twice.
					if (replay == null)
						message(targetPlayer,
								player.func_146103_bH().getName() + " invited you to a secure trade.");
				} else if ("accept_invite".equals(action)) {
					requireExactFields(values, "request_id", "invitation_id");
					UUID invitationId = requireUuidString(values, "invitation_id");
					EconomyLedger.ReceiptSnapshot replay = current.getReceipt("request:" + requestId);
					// The invitation is looked up, and the sender checked online, only on the
					// first request.
					if (replay == null) {
						EconomyLedger.InvitationSnapshot invitation = findInvitation(current, actor, invitationId,
								now);
						requireOnlineOther(player, invitation.getSender());
						affectedPlayer = invitation.getSender();
					}
					current.acceptTrade(actor, invitationId, now, requestId);
					EconomyLedger.ReceiptSnapshot actionReceipt = current.getReceipt("request:" + requestId);
					// The receipt's target takes precedence over the sender found above.
					affectedPlayer = actionReceipt == null ? affectedPlayer : actionReceipt.getTarget();
					message(player, "Secure trade opened.");
					if (replay == null)
						messageOnline(affectedPlayer,
								player.func_146103_bH().getName() + " accepted your trade invitation.");
				} else if ("decline_invite".equals(action)) {
					requireExactFields(values, "request_id", "invitation_id");
					UUID invitationId = requireUuidString(values, "invitation_id");
					EconomyLedger.ReceiptSnapshot replay = current.getReceipt("request:" + requestId);
					if (replay == null)
						affectedPlayer = findInvitation(current, actor, invitationId, now).getSender();
					current.declineTrade(actor, invitationId, now, requestId);
					EconomyLedger.ReceiptSnapshot actionReceipt = current.getReceipt("request:" + requestId);
					affectedPlayer = actionReceipt == null ? affectedPlayer : actionReceipt.getTarget();
					message(player, "Trade invitation declined.");
					if (replay == null)
						messageOnline(affectedPlayer,
								player.func_146103_bH().getName() + " declined your trade invitation.");
				} else if ("set_trade_asset".equals(action)) {
					requireExactFields(values, "request_id", "trade_id", "revision", "asset_key", "quantity");
					UUID tradeId = requireUuidString(values, "trade_id");
					long revision = requireLong(values, "revision", 0L, Long.MAX_VALUE);
					VirtualAssetKey asset = VirtualAssetKey.parse(requireString(values, "asset_key", 128));
					long quantity = requireLong(values, "quantity", 0L, 1_000_000_000L);
					EconomyLedger.ReceiptSnapshot replay = current.getReceipt("request:" + requestId);
					// The ledger takes the whole offer, so it is rebuilt from this player's
					// current offer with one asset changed. A quantity of 0 removes the asset.
					// LinkedHashMap keeps the existing order.
					Map<VirtualAssetKey, Long> assets = new LinkedHashMap<>();
					long offeredRyo = 0L;
					long feeContribution = 0L;
					// On a replay the offer is not rebuilt; only the affected player is taken from
					// the receipt.
					if (replay == null) {
						EconomyLedger.TradeSnapshot trade = requireTrade(current, actor, tradeId);
						affectedPlayer = otherPlayer(trade, actor);
						EconomyLedger.OfferSnapshot mine = ownOffer(trade, actor);
						assets.putAll(mine.getAssets());
						offeredRyo = mine.getOfferedRyo();
						feeContribution = mine.getFeeContribution();
						if (quantity == 0L) assets.remove(asset);
						else assets.put(asset, quantity);
					} else {
						affectedPlayer = replay.getTarget();
					}
					current.replaceTradeOffer(actor, tradeId, revision, assets, offeredRyo, feeContribution, now,
							requestId);
				} else if ("set_trade_ryo".equals(action) || "set_trade_cc".equals(action)
						|| "set_trade_fee".equals(action)) {
					requireExactFields(values, "request_id", "trade_id", "revision", "amount");
					UUID tradeId = requireUuidString(values, "trade_id");
					long revision = requireLong(values, "revision", 0L, Long.MAX_VALUE);
					// CC is capped at Integer.MAX_VALUE (2,147,483,647). Ryo and fee are capped at
					// 9,000,000,000,000,000, just under Long.MAX_VALUE.
					long amount = requireLong(values, "amount", 0L,
							"set_trade_cc".equals(action) ? Integer.MAX_VALUE : 9_000_000_000_000_000L);
					EconomyLedger.ReceiptSnapshot replay = current.getReceipt("request:" + requestId);
					Map<VirtualAssetKey, Long> assets = Collections.emptyMap();
					long offeredRyo = 0L;
					long offeredCc = 0L;
					long feeContribution = 0L;
					if (replay == null) {
						EconomyLedger.TradeSnapshot trade = requireTrade(current, actor, tradeId);
						affectedPlayer = otherPlayer(trade, actor);
						EconomyLedger.OfferSnapshot mine = ownOffer(trade, actor);
						assets = mine.getAssets();
						offeredRyo = mine.getOfferedRyo();
						offeredCc = mine.getOfferedCc();
						feeContribution = mine.getFeeContribution();
					} else {
						affectedPlayer = replay.getTarget();
					}
					// Only the amount named by the action changes; the other amounts and the
					// assets carry over from the current offer.
					current.replaceTradeOffer(actor, tradeId, revision, assets,
							"set_trade_ryo".equals(action) ? amount : offeredRyo,
							"set_trade_cc".equals(action) ? amount : offeredCc,
							"set_trade_fee".equals(action) ? amount : feeContribution, now, requestId);
				} else if ("lock_trade".equals(action)) {
					requireExactFields(values, "request_id", "trade_id", "revision");
					UUID tradeId = requireUuidString(values, "trade_id");
					long revision = requireLong(values, "revision", 0L, Long.MAX_VALUE);
					EconomyLedger.ReceiptSnapshot replay = current.getReceipt("request:" + requestId);
					if (replay == null) {
						EconomyLedger.TradeSnapshot trade = requireTrade(current, actor, tradeId);
						affectedPlayer = otherPlayer(trade, actor);
					} else {
						affectedPlayer = replay.getTarget();
					}
					EconomyLedger.TradeActionResult result = current.lockTrade(actor, tradeId, revision, now,
							requestId);
					// "committed" means this lock completed the trade; any other outcome leaves it
					// waiting on the other side.
					message(player, "committed".equals(result.getOutcome()) ? "Trade committed atomically."
							: "Trade locked. Waiting for the other player.");
				} else if ("cancel_trade".equals(action)) {
					requireExactFields(values, "request_id", "trade_id");
					UUID tradeId = requireUuidString(values, "trade_id");
					EconomyLedger.ReceiptSnapshot replay = current.getReceipt("request:" + requestId);
					if (replay == null) {
						EconomyLedger.TradeSnapshot trade = requireTrade(current, actor, tradeId);
						affectedPlayer = otherPlayer(trade, actor);
					} else {
						affectedPlayer = replay.getTarget();
					}
					current.cancelTrade(actor, tradeId, now, "player_cancelled", requestId);
					message(player, "Trade cancelled. All reservations were refunded.");
				} else if ("send_ryo_intent".equals(action)) {
					requireExactFields(values, "request_id", "target_uuid", "amount");
					UUID target = requireUuidString(values, "target_uuid");
					ServerPlayerEntity targetPlayer = requireOnlineOther(player, target);
					long amount = requireLong(values, "amount", 1L, 9_000_000_000_000_000L);
					long sequenceBefore = current.getSequence();
					current.createDirectRyoTransferIntent(actor, target, amount, now);
					if (current.getSequence() == sequenceBefore) return;
					message(player, "Review the irreversible transfer of " + amount + " Ryo to "
							+ targetPlayer.func_146103_bH().getName() + ".");
				} else if ("confirm_ryo_transfer".equals(action)) {
					requireExactFields(values, "request_id", "intent_id");
					UUID intentId = requireUuidString(values, "intent_id");
					// If the intent exists and has a target, that target must be online before
					// confirming. Otherwise the ledger decides.
					EconomyLedger.IntentSnapshot intent = current.getIntent(intentId);
					if (intent != null && intent.getTarget() != null) {
						requireOnlineOther(player, intent.getTarget());
						affectedPlayer = intent.getTarget();
					}
					long sequenceBefore = current.getSequence();
					EconomyLedger.ReceiptSnapshot receipt = current.confirmDirectRyoTransfer(actor, intentId, now);
					if (current.getSequence() == sequenceBefore) return;
					affectedPlayer = receipt.getTarget();
					message(player, "Sent " + receipt.getAmount() + " Ryo.");
					messageOnline(affectedPlayer, player.func_146103_bH().getName() + " sent you " + receipt.getAmount()
							+ " Ryo.");
				} else if ("cancel_ryo_transfer".equals(action) || "cancel_intent".equals(action)) {
					requireExactFields(values, "request_id", "intent_id");
					current.cancelIntent(actor, requireUuidString(values, "intent_id"), now, requestId);
					message(player, "Confirmation intent cancelled.");
				} else if ("confirm_purchase".equals(action)) {
					requireExactFields(values, "request_id", "intent_id");
					UUID purchaseIntentId = requireUuidString(values, "intent_id");
					EconomyLedger.IntentSnapshot purchaseIntent = current.getIntent(purchaseIntentId);
					// A retired token purchase is refused even when its intent already exists.
					if (purchaseIntent != null
							&& "tailed_beast_token_1".equals(purchaseIntent.getProductId()))
						throw new IllegalArgumentException("Tailed Beast Tokens are retired. Tailed Beasts are assigned through server lore this season.");
					long sequenceBefore = current.getSequence();
					EconomyLedger.ReceiptSnapshot receipt = current.confirmEnhancedPurchase(actor, purchaseIntentId,
							now);
					if (current.getSequence() == sequenceBefore) return;
					message(player, purchaseConfirmationMessage(receipt));
				} else {
					throw new IllegalArgumentException("Unknown Boss Drops action.");
				}
				// Reached only on success. The actor is synced first, then the other party if
				// online, then a menu snapshot is requested.
				syncPlayer(player);
				if (affectedPlayer != null) syncOnline(affectedPlayer);
				IceeMenuSnapshotScheduler.request(player, false, "boss drops action");
			} catch (RuntimeException exception) {
				// INTENT_PENDING is dropped without a message.
				if (exception instanceof EconomyLedger.EconomyException
						&& ((EconomyLedger.EconomyException) exception).getCode()
						== EconomyLedger.ErrorCode.INTENT_PENDING) return;
				message(player, economyMessage(exception));
				// If the failure left the ledger read-only, the player is synced so the client
				// sees it.
				if (current.isReadOnly()) syncPlayer(player);
			}
		}
	}

	/**
	 * Returns true only when the ledger accepted the grant. A failure is reported to the player
	 * and returns false.
	 */
	public static boolean grantBossEnhancedDna(ServerPlayerEntity player, String dnaResultId, long quantity,
			String encounterPlayerReceipt) {
		if (player == null) return false;
		EconomyLedger current = ledger(player, true);
		if (current == null || current.isReadOnly()) return false;
		try {
			current.grantBossEnhancedDna(player.func_110124_au(), VirtualAssetKey.enhancedDna(dnaResultId), quantity,
					encounterPlayerReceipt, System.currentTimeMillis());
			syncPlayer(player);
			return true;
		} catch (RuntimeException exception) {
			message(player, economyMessage(exception));
			return false;
		}
	}

	public static boolean grantBossEnhancedDnaCredits(ServerPlayerEntity player, long quantity,
			String encounterPlayerReceipt) {
		// Zero or negative quantities return false without touching the ledger.
		if (player == null || quantity <= 0L) return false;
		EconomyLedger current = ledger(player, true);
		if (current == null || current.isReadOnly()) return false;
		try {
			current.grantBossEnhancedDnaCredits(player.func_110124_au(), quantity, encounterPlayerReceipt,
					System.currentTimeMillis());
			syncPlayer(player);
			return true;
		} catch (RuntimeException exception) {
			message(player, economyMessage(exception));
			return false;
		}
	}

	/**
	 * Grants exactly one enhanced DNA credit.
	 */
	@Deprecated
	public static boolean grantBossEnhancedDnaDraw(ServerPlayerEntity player, String encounterPlayerReceipt) {
		return grantBossEnhancedDnaCredits(player, 1L, encounterPlayerReceipt);
	}

	public static boolean grantBossClanRerollCredits(ServerPlayerEntity player, long quantity,
			String encounterPlayerReceipt) {
		if (player == null) return false;
		EconomyLedger current = ledger(player, true);
		if (current == null || current.isReadOnly()) return false;
		try {
			current.grantBossClanRerollCredits(player.func_110124_au(), quantity, encounterPlayerReceipt,
					System.currentTimeMillis());
			syncPlayer(player);
			return true;
		} catch (RuntimeException exception) {
			message(player, economyMessage(exception));
			return false;
		}
	}

}
