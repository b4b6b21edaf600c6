package net.mcreator.iceeramen.systems.economy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;

/*
 * Helpers that build NBT snapshots of trades, invitations, activity entries and intents for a player.
 */
public final class BossDropEconomyService {

	private static CompoundNBT tradeSnapshot(ServerPlayerEntity player, EconomyLedger.TradeSnapshot trade, long now) {
		// A missing trade or any status other than "active" yields the inactive shape instead of
		// partial data.
		if (trade == null || !"active".equals(trade.getStatus()))
			return emptyTrade();
		UUID me = player.func_110124_au();
		boolean first = trade.getFirstPlayer().equals(me);
		// Every field below is mirrored from this player's side, so a trade this player is not in
		// must fail loudly.
		if (!first && !trade.getSecondPlayer().equals(me))
			throw new IllegalStateException("Ledger exposed a trade to a non-participant.");
		UUID peerId = first ? trade.getSecondPlayer() : trade.getFirstPlayer();
		EconomyLedger.OfferSnapshot mine = first ? trade.getFirstOffer() : trade.getSecondOffer();
		EconomyLedger.OfferSnapshot theirs = first ? trade.getSecondOffer() : trade.getFirstOffer();
		CompoundNBT s = new CompoundNBT();
		s.func_74757_a("active", true);
		s.func_74778_a("trade_id", trade.getTradeId().toString());
		s.func_74772_a("revision", trade.getRevision());
		s.func_74768_a("price_version", trade.getPriceVersion());
		// trades expire five minutes after their last update
		long expires = 300_000L - Math.max(0L, now - trade.getUpdatedAt());
		// Rounds up to whole seconds, so 298,500 ms left shows as 299. Negative remainders clamp
		// to 0.
		s.func_74772_a("expires_seconds", Math.max(0L, (expires + 999L) / 1000L));
		s.func_186854_a("partner_id", peerId);
		// With no server or an offline partner, the name falls back to the partner's UUID string.
		ServerPlayerEntity peer = player.func_184102_h() == null ? null : player.func_184102_h().func_184103_al().func_177451_a(peerId);
		s.func_74778_a("partner_name", peer == null ? peerId.toString() : peer.func_146103_bH().getName());
		s.func_74772_a("required_fee", trade.getRequiredFee());
		s.func_74772_a("my_fee", mine.getFeeContribution());
		s.func_74772_a("their_fee", theirs.getFeeContribution());
		s.func_74772_a("my_ryo", mine.getOfferedRyo());
		s.func_74772_a("their_ryo", theirs.getOfferedRyo());
		s.func_74772_a("my_cc", mine.getOfferedCc());
		s.func_74772_a("their_cc", theirs.getOfferedCc());
		s.func_74757_a("my_locked", first ? trade.isFirstLocked() : trade.isSecondLocked());
		s.func_74757_a("their_locked", first ? trade.isSecondLocked() : trade.isFirstLocked());
		s.func_218657_a("my_assets", offeredAssets(mine.getAssets()));
		s.func_218657_a("their_assets", offeredAssets(theirs.getAssets()));
		return s;
	}

	/**
	 * Carries the same keys as a live snapshot except partner_id, so readers should check "active"
	 * before reading a partner UUID.
	 */
	private static CompoundNBT emptyTrade() {
		CompoundNBT s = new CompoundNBT();
		s.func_74757_a("active", false);
		s.func_74778_a("trade_id", "");
		s.func_74772_a("revision", 0L);
		s.func_74768_a("price_version", 6);
		s.func_74772_a("expires_seconds", 0L);
		s.func_74778_a("partner_name", "");
		s.func_74772_a("required_fee", 0L);
		s.func_74772_a("my_fee", 0L);
		s.func_74772_a("their_fee", 0L);
		s.func_74772_a("my_ryo", 0L);
		s.func_74772_a("their_ryo", 0L);
		s.func_74772_a("my_cc", 0L);
		s.func_74772_a("their_cc", 0L);
		s.func_74757_a("my_locked", false);
		s.func_74757_a("their_locked", false);
		s.func_218657_a("my_assets", new ListNBT());
		s.func_218657_a("their_assets", new ListNBT());
		return s;
	}

	private static ListNBT offeredAssets(Map<VirtualAssetKey, Long> assets) {
		// Sorting gives both sides a stable order across refreshes. Entries whose quantity is zero
		// or less are left out.
		List<VirtualAssetKey> keys = new ArrayList<>(assets.keySet());
		Collections.sort(keys);
		ListNBT values = new ListNBT();
		for (VirtualAssetKey key : keys) {
			long quantity = quantity(assets, key);
			if (quantity > 0L)
				values.add(assetTag(key, quantity, 0L));
		}
		return values;
	}

	private static ListNBT invitations(ServerPlayerEntity player, EconomyLedger economy, long now) {
		ListNBT values = new ListNBT();
		List<EconomyLedger.InvitationSnapshot> invitations = economy.getInvitations(player.func_110124_au(), now);
		for (EconomyLedger.InvitationSnapshot invitation : invitations) {
			// only invitations addressed to this player are shown
			if (!invitation.getRecipient().equals(player.func_110124_au())) {
				continue;
			}
			CompoundNBT value = new CompoundNBT();
			value.func_74778_a("invitation_id", invitation.getInvitationId().toString());
			value.func_186854_a("from_id", invitation.getSender());
			ServerPlayerEntity sender = player.func_184102_h() == null ? null : player.func_184102_h().func_184103_al().func_177451_a(invitation.getSender());
			value.func_74778_a("from_name", sender == null ? invitation.getSender().toString() : sender.func_146103_bH().getName());
			// Already-expired invitations are kept but show 0 seconds.
			long expires = invitation.getExpiresAt() - now;
			value.func_74772_a("expires_seconds", Math.max(0L, (expires + 999L) / 1000L));
			values.add(value);
		}
		return values;
	}

	/**
	 * Entries keep the order the ledger supplied.
	 */
	private static ListNBT activity(List<EconomyLedger.ActivitySnapshot> snapshot) {
		ListNBT values = new ListNBT();
		for (EconomyLedger.ActivitySnapshot item : snapshot) {
			CompoundNBT value = new CompoundNBT();
			value.func_74778_a("transaction_id", item.getTransactionId().toString());
			value.func_74778_a("type", item.getType());
			value.func_74778_a("title", activityTitle(item.getType()));
			value.func_74778_a("detail", item.getDetail());
			value.func_74772_a("timestamp", item.getOccurredAt());
			values.add(value);
		}
		return values;
	}

	/**
	 * Each kind fills a single slot. If several intents share a kind, the last one in the list
	 * wins. Unknown kinds are ignored, and kinds with no intent stay inactive.
	 */
	private static void putIntents(CompoundNBT data, ServerPlayerEntity player, EconomyLedger economy, long now) {
		CompoundNBT transfer = emptyIntent();
		CompoundNBT purchase = emptyIntent();
		CompoundNBT open = emptyIntent();
		List<EconomyLedger.IntentSnapshot> intents = economy.getIntents(player.func_110124_au(), now);
		for (EconomyLedger.IntentSnapshot intent : intents) {
			CompoundNBT value = new CompoundNBT();
			value.func_74757_a("active", true);
			value.func_74778_a("intent_id", intent.getIntentId().toString());
			value.func_74772_a("amount", intent.getAmount());
			value.func_74772_a("price", intent.getPrice());
			value.func_74772_a("expires_seconds", Math.max(0L, (intent.getExpiresAt() - now + 999L) / 1000L));
			value.func_74778_a("product_id", intent.getProductId());
			// Preset so the key exists even when an intent has no target. target_id is only
			// written when a target is present.
			value.func_74778_a("target_name", "");
			if (intent.getTarget() != null) {
				value.func_186854_a("target_id", intent.getTarget());
				ServerPlayerEntity target = player.func_184102_h() == null ? null : player.func_184102_h().func_184103_al().func_177451_a(intent.getTarget());
				value.func_74778_a("target_name", target == null ? intent.getTarget().toString() : target.func_146103_bH().getName());
			}
			if ("direct_ryo".equals(intent.getKind()))
				transfer = value;
			else if ("enhanced_purchase".equals(intent.getKind()))
				purchase = value;
			else if ("enhanced_open".equals(intent.getKind()))
				open = value;
		}
		data.func_218657_a("transfer_intent", transfer);
		data.func_218657_a("purchase_intent", purchase);
		data.func_218657_a("open_intent", open);
	}

	private static CompoundNBT emptyIntent() {
		CompoundNBT value = new CompoundNBT();
		value.func_74757_a("active", false);
		value.func_74778_a("intent_id", "");
		value.func_74778_a("target_name", "");
		value.func_74778_a("product_id", "");
		value.func_74772_a("amount", 0L);
		value.func_74772_a("price", 0L);
		value.func_74772_a("expires_seconds", 0L);
		return value;
	}
}
