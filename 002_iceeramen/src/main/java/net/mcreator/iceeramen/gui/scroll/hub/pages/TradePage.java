/*
 * Draws the hub's trade page each frame from the snapshot returned by TreasuryActions.bossDrops().
 * When "active_trade" is active it shows the trade table; otherwise it shows the lobby with
 * invitations, an online-player search and a direct Ryo send form. User actions are sent as named
 * actions with small compound payloads through TreasuryActions, and most are followed by
 * hub.refreshSoon(), so what is shown changes only when a new snapshot arrives. Instance fields
 * hold UI state across frames: search text, chosen recipient, typed amount, the last transfer
 * intent shown, and per-field drafts. A direct send takes two steps: REVIEW TRANSFER sends an
 * intent, and watchTransfer opens the confirmation modal once the snapshot reports that intent.
 */
package net.mcreator.iceeramen.gui.scroll.hub.pages;

import com.mojang.blaze3d.matrix.MatrixStack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.mcreator.iceeramen.gui.scroll.ScrollDraw;
import net.mcreator.iceeramen.gui.scroll.ScrollIcons;
import net.mcreator.iceeramen.gui.scroll.ScrollKit;
import net.mcreator.iceeramen.gui.scroll.ScrollModal;
import net.mcreator.iceeramen.gui.scroll.ScrollPalette;
import net.mcreator.iceeramen.gui.scroll.ScrollText;
import net.mcreator.iceeramen.gui.scroll.ScrollUi;
import net.mcreator.iceeramen.gui.scroll.ScrollWidgets;
import net.mcreator.iceeramen.gui.scroll.hub.HubData;
import net.mcreator.iceeramen.gui.scroll.hub.HubPage;
import net.mcreator.iceeramen.gui.scroll.hub.HubSection;
import net.mcreator.iceeramen.gui.scroll.hub.ScrollHubScreen;
import net.mcreator.iceeramen.gui.scroll.hub.TreasuryActions;
import net.mcreator.iceeramen.systems.economy.VirtualAssetKey;
import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;

/**
 * Trade page: a lock-and-confirm player trade of Ryo, CC and vault assets,
 * plus direct Ryo sending with a confirmation step.
 */
public final class TradePage implements HubPage {

	/**
	 * Filter text for the online-player list, matched case-insensitively as a substring of each
	 * name.
	 */
	private String search = "";
	/**
	 * UUID string of the player picked with SEND RYO; empty means no recipient, and the lobby
	 * clears it when that player is no longer in "online_players".
	 */
	private String recipientId = "";
	private String recipientName = "";
	/**
	 * Digits-only text of the lobby amount field, kept across frames and cleared once a send is
	 * confirmed.
	 */
	private String amount = "";
	/**
	 * Id of the last transfer intent a modal was opened for, so the same intent does not reopen
	 * the modal on every frame.
	 */
	private String handledTransfer = "";

	@Override public String id() { return "trade"; }
	@Override public String label() { return "Trade"; }
	@Override public String tip() { return "Both sides must lock to trade"; }
	/**
	 * Counts the compound entries (list type 10) in the snapshot's "invitations" list.
	 */
	@Override public int badge() { return TreasuryActions.bossDrops().func_150295_c("invitations", 10).size(); }

	/**
	 * Returns null for any string that is not a UUID, including an empty one, so face drawing gets
	 * null instead of an exception.
	 */
	private static UUID uuid(String id) {
		try { return UUID.fromString(id); } catch (IllegalArgumentException e) { return null; }
	}

	/**
	 * Null or empty gives 0, and text that is not a long gives -1; for example twenty nines
	 * overflow and give -1. Callers treat -1 as invalid: the lobby needs amt > 0 and amountRow
	 * needs exact >= 0.
	 */
	private static long parse(String s) {
		try { return s == null || s.isEmpty() ? 0L : Long.parseLong(s); } catch (NumberFormatException e) { return -1L; }
	}

	@Override
	public void render(ScrollUi ui, ScrollHubScreen hub, int x, int y, int w, int h) {
		MatrixStack ms = ui.ms;
		CompoundNBT bd = TreasuryActions.bossDrops();
		// Runs before either layout is drawn, so a confirmation modal can open whether the lobby
		// or the table is showing.
		watchTransfer(hub, bd);
		// The read-only flag disables every action button, and each click handler also checks !ro,
		// so nothing is sent while it is set.
		boolean ro = bd.func_74767_n("read_only");
		int top = y;
		if (ro) {
			ScrollDraw.fill(ms, x, y, w, 16, ScrollPalette.withAlpha(-7593959, 48));
			ScrollDraw.frame(ms, x, y, w, 16, 1, -7593959);
			ScrollText.drawFit(ms, ScrollText.Face.BODY,
				"The trade ledger is read-only right now: " + bd.func_74779_i("status"),
				x + 6, y + 4, w - 12, -7593959);
			// The 16 px banner plus a 6 px gap moves the content down, and the height passed on (y
			// + h - top) shrinks by the same 22 px.
			top += 22;
		}
		CompoundNBT trade = bd.func_74775_l("active_trade");
		if (trade.func_74767_n("active"))
			table(ui, hub, bd, trade, ro, x, top, w, y + h - top);
		else
			lobby(ui, hub, bd, ro, x, top, w, y + h - top);
	}

	// ===== Lobby ==============================================================
	private void lobby(ScrollUi ui, ScrollHubScreen hub, CompoundNBT bd, boolean ro,
							  int x, int y, int w, int h) {
		MatrixStack ms = ui.ms;
		// The left column takes 11/20 of the width after a 10 px gap; for w = 400 that is 390 * 11
		// / 20 = 214, leaving the right column 400 - 214 - 10 = 176.
		int lw = (w - 10) * 11 / 20;

		ScrollKit.card(ms, x, y, lw, h);
		ScrollText.draw(ms, ScrollText.Face.LABEL, "Trade with", x + 10, y + 8, -14016232);

		ListNBT inv = bd.func_150295_c("invitations", 10);
		ScrollText.drawRight(ms, ScrollText.Face.BODY,
			inv.isEmpty() ? "NO INVITES" : inv.size() + (inv.size() == 1 ? " INVITE" : " INVITES"),
			x + lw - 10, y + 10,
			inv.isEmpty() ? -9544894 : HubSection.VILLAGE.accent);

		int iy = y + 26;
		for (int i = 0; i < inv.size(); i++) {
			CompoundNBT v = inv.func_150305_b(i);
			String vid = v.func_74779_i("invitation_id");
			ScrollKit.cardSelected(ms, x + 6, iy, lw - 12, 26, HubSection.VILLAGE.accent);
			ScrollIcons.face(ms, uuid(HubData.uuidOf(v, "from_id")), x + 11, iy + 4, 18);
			ScrollText.drawFit(ms, ScrollText.Face.BODY, v.func_74779_i("from_name") + " wants to trade"
					+ " \u00b7 " + v.func_74763_f("expires_seconds") + "s", x + 34, iy + 9, lw - 170, -14016232);
			// Widget ids include the invitation id so each row's buttons keep separate state.
			if (ScrollWidgets.button(ui, "tr.dec." + vid, x + lw - 12 - 60, iy + 3, 60, 20,
					ScrollWidgets.QUIET, "DECLINE", (ro ? 2 : 0) | 8) && !ro) {
				TreasuryActions.bossDropId("decline_invite", "invitation_id", vid); hub.refreshSoon();
			}
			if (ScrollWidgets.button(ui, "tr.acc." + vid, x + lw - 12 - 124, iy + 3, 60, 20,
					ScrollWidgets.LEAF_BTN, "ACCEPT", (ro ? 2 : 0) | 8) && !ro) {
				TreasuryActions.bossDropId("accept_invite", "invitation_id", vid); hub.refreshSoon();
			}
			// Rows advance by 30 px (26 high plus a 4 px gap), and the search field sits below the
			// last invitation.
			iy += 30;
		}

		search = ScrollWidgets.textField(ui, "tr.search", x + 10, iy + 2, lw - 20, 18, search,
			"Search online players", 32);
		ListNBT all = bd.func_150295_c("online_players", 10);
		List<CompoundNBT> shown = new ArrayList<CompoundNBT>();
		// Trimmed and lower-cased with Locale.ROOT; an empty needle shows every online player.
		String needle = search.trim().toLowerCase(Locale.ROOT);
		for (int i = 0; i < all.size(); i++) {
			CompoundNBT p = all.func_150305_b(i);
			if (needle.isEmpty() || p.func_74779_i("name").toLowerCase(Locale.ROOT).contains(needle))
				shown.add(p);
		}
		int ly = iy + 26;
		if (shown.isEmpty()) {
			ScrollText.draw(ms, ScrollText.Face.BODY,
				all.isEmpty() ? "No other shinobi are online." : "No players match that search.",
				x + 10, ly + 4, -9544894);
		} else {
			int rowH = 26;
			// Content height is one 30 px slot per shown player; the returned offset is subtracted
			// from each row's y to scroll it.
			int off = ScrollWidgets.beginScroll(ui, "tr.players", x + 4, ly, lw - 6,
				(y + h - 4) - ly, shown.size() * (rowH + 4));
			for (int i = 0; i < shown.size(); i++) {
				CompoundNBT p = shown.get(i);
				String pid = HubData.uuidOf(p, "id");
				int ry = ly + i * (rowH + 4) - off;
				boolean picked = pid.equals(recipientId);
				if (picked) ScrollKit.cardSelected(ms, x + 6, ry, lw - 22, rowH, -12682422);
				else ScrollKit.well(ms, x + 6, ry, lw - 22, rowH);
				ScrollIcons.face(ms, uuid(pid), x + 11, ry + 4, 18);
				ScrollText.drawFit(ms, ScrollText.Face.BODY, p.func_74779_i("name"), x + 34, ry + 9,
					lw - 200, picked ? -12682422 : -14016232);
				int bx = x + lw - 22 - 62;
				// Sends the invite and shows the toast at once, without waiting for a reply.
				if (ScrollWidgets.button(ui, "tr.inv." + pid, bx, ry + 3, 62, 20,
						HubSection.VILLAGE.buttonStyle(), "TRADE", (ro ? 2 : 0) | 8) && !ro) {
					TreasuryActions.bossDropId("invite_trade", "target_uuid", pid);
					hub.toast(ScrollIcons.set("act_trade"), "Trade invite sent to " + p.func_74779_i("name") + ".");
					hub.refreshSoon();
				}
				// Only selects the recipient locally; no request is sent until REVIEW TRANSFER.
				if (ScrollWidgets.button(ui, "tr.pick." + pid, bx - 82, ry + 3, 78, 20,
						picked ? ScrollWidgets.LEAF_BTN : ScrollWidgets.QUIET,
						picked ? "SENDING TO" : "SEND RYO", (picked ? 1 : 0) | 8)) {
					recipientId = pid; recipientName = p.func_74779_i("name");
				}
			}
			ScrollWidgets.endScroll(ui, "tr.players");
		}

		int rx = x + lw + 10, rw = w - lw - 10;
		ScrollKit.washi(ms, rx, y, rw, h);
		ScrollDraw.frame(ms, rx, y, rw, h, 2, -12964318);
		ScrollIcons.draw(ms, ui.canvas, ScrollIcons.set("cur_ryo"), rx + 10, y + 8, 24);
		ScrollText.draw(ms, ScrollText.Face.LABEL, "Send Ryo", rx + 40, y + 12, -14016232);
		ScrollText.drawWrapped(ms, ScrollText.Face.BODY,
			"Sending Ryo directly is instant and doesn't need the other player to accept. It is free and recorded.",
			rx + 10, y + 40, rw - 20, 10, 3, -11912406);

		ScrollText.draw(ms, ScrollText.Face.BODY, "TO", rx + 10, y + 80, -9544894);
		// Checks the unfiltered list, so a recipient hidden by the search stays selected but one
		// who went offline is dropped.
		boolean stillOnline = false;
		for (int i = 0; i < all.size(); i++)
			stillOnline |= HubData.uuidOf(all.func_150305_b(i), "id").equals(recipientId);
		if (!stillOnline) recipientId = "";
		if (recipientId.isEmpty()) {
			ScrollText.draw(ms, ScrollText.Face.BODY, "Pick SEND RYO next to a player.", rx + 40, y + 80, -7707370);
		} else {
			ScrollIcons.face(ms, uuid(recipientId), rx + 40, y + 76, 16);
			ScrollText.drawFit(ms, ScrollText.Face.LABEL, recipientName, rx + 62, y + 79, rw - 72, -14016232);
		}

		ScrollText.draw(ms, ScrollText.Face.BODY, "AMOUNT", rx + 10, y + 104, -9544894);
		String typed = ScrollWidgets.textField(ui, "tr.amount", rx + 60, y + 98, rw - 70, 20,
			amount, "0 Ryo", 18);
		// Non-digits are stripped every frame, so typing "1,000" leaves "1000".
		amount = typed.replaceAll("[^0-9]", "");
		long have = bd.func_74763_f("ryo");
		ScrollText.draw(ms, ScrollText.Face.BODY, "YOU HAVE " + HubData.fmt(have) + " RYO",
			rx + 60, y + 124, -9544894);

		long amt = parse(amount);
		// The review button is enabled only with a recipient and a positive amount within the
		// balance; with 500 Ryo, typing 600 keeps it disabled.
		boolean ok = !ro && !recipientId.isEmpty() && amt > 0L && amt <= have;
		if (ScrollWidgets.iconButton(ui, "tr.review", rx + 10, y + 142, rw - 20, 24,
				ScrollWidgets.LEAF_BTN, ScrollIcons.set("cur_ryo"), "REVIEW TRANSFER",
				ok ? 0 : 2) && ok) {
			// Only a send intent goes out here; the transfer is confirmed or cancelled in
			// watchTransfer's modal.
			CompoundNBT payload = new CompoundNBT();
			payload.func_74778_a("target_uuid", recipientId);
			payload.func_74772_a("amount", amt);
			TreasuryActions.bossDrop("send_ryo_intent", payload);
			hub.refreshSoon();
		}
	}

	/**
	 * Opens the confirmation modal for an active transfer intent in the snapshot, at most once per
	 * intent id.
	 */
	private void watchTransfer(ScrollHubScreen hub, CompoundNBT bd) {
		CompoundNBT intent = bd.func_74775_l("transfer_intent");
		String id = intent.func_74779_i("intent_id");
		// While another modal is open this returns without recording the id, so the intent is
		// picked up on a later frame once that modal closes.
		if (!intent.func_74767_n("active") || id.isEmpty() || id.equals(handledTransfer) || hub.hasModal()) return;
		// The id is recorded before the modal opens, so a cancelled or still-pending intent that
		// stays in the snapshot does not reopen it.
		handledTransfer = id;
		hub.openModal(new ScrollModal(ScrollIcons.set("cur_ryo"),
			"Send " + HubData.fmt(intent.func_74763_f("amount")) + " Ryo?",
			"Direct sends cannot be undone. Confirm within " + intent.func_74763_f("expires_seconds") + "s.",
			"Confirm send", () -> {
				TreasuryActions.bossDropId("confirm_ryo_transfer", "intent_id", id);
				amount = ""; hub.refreshSoon();
			})
			.row("To", intent.func_74779_i("target_name"))
			.row("Amount", HubData.fmt(intent.func_74763_f("amount")) + " Ryo")
			.row("Ryo after", HubData.fmt(bd.func_74763_f("ryo") - intent.func_74763_f("amount")))
			.onCancel(() -> { TreasuryActions.bossDropId("cancel_ryo_transfer", "intent_id", id); hub.refreshSoon(); }));
	}

	// ===== Trade table ========================================================
	private static CompoundNBT tradePayload(CompoundNBT trade) {
		CompoundNBT p = new CompoundNBT();
		p.func_74778_a("trade_id", trade.func_74779_i("trade_id"));
		p.func_74772_a("revision", trade.func_74763_f("revision"));
		return p;
	}

	private void table(ScrollUi ui, ScrollHubScreen hub, CompoundNBT bd, CompoundNBT trade, boolean ro,
							  int x, int y, int w, int h) {
		MatrixStack ms = ui.ms;
		boolean mine = trade.func_74767_n("my_locked");
		boolean theirs = trade.func_74767_n("their_locked");
		// Locking does not disable editing; as the status line says, changing your offer after
		// locking unlocks both sides.
		boolean edit = !ro;
		Minecraft mc = Minecraft.func_71410_x();

		// Dual sign-boards.
		int ph = 34;
		ScrollKit.washi(ms, x, y, w, ph);
		// The frame turns green only when both sides are locked.
		ScrollDraw.frame(ms, x, y, w, ph, 2, mine && theirs ? -12682422 : -12964318);
		// The local player can be null, in which case no face is passed and the name shows as
		// "You".
		ScrollIcons.face(ms, mc.field_71439_g == null ? null : mc.field_71439_g.func_110124_au(), x + 8, y + 6, 22);
		ScrollText.draw(ms, ScrollText.Face.LABEL,
			mc.field_71439_g == null ? "You" : mc.field_71439_g.func_146103_bH().getName(),
			x + 36, y + 6, -14016232);
		ScrollText.draw(ms, ScrollText.Face.BODY,
			mine ? "LOCKED IN \u00b7 CHANGING YOUR OFFER UNLOCKS BOTH" : "EDITING",
			x + 36, y + 21, mine ? -12682422 : -7707370);
		ScrollIcons.face(ms, uuid(HubData.uuidOf(trade, "partner_id")), x + w - 30, y + 6, 22);
		ScrollText.drawRight(ms, ScrollText.Face.LABEL, trade.func_74779_i("partner_name"),
			x + w - 36, y + 6, -14016232);
		ScrollText.drawRight(ms, ScrollText.Face.BODY, theirs ? "LOCKED IN" : "EDITING",
			x + w - 36, y + 21, theirs ? -12682422 : -7707370);
		ScrollIcons.draw(ms, ui.canvas, ScrollIcons.set("act_trade"), x + w / 2 - 12, y + 5, 24,
			mine && theirs ? -1 : -1593835521);
		ScrollText.drawCentered(ms, ScrollText.Face.BODY, "EXPIRES IN " + trade.func_74763_f("expires_seconds") + "s",
			x + w / 2 + 60, y + 13, -9544894);

		int ty = y + ph + 8;
		int fh = 30;
		// Tray height is what remains after the footer and a 6 px gap; for y = 0 and h = 300, ty =
		// 42 and th = 300 - 42 - 30 - 6 = 222.
		int th = (y + h - ty) - fh - 6;
		int tw = (w - 10) / 2;
		myTray(ui, hub, bd, trade, edit, x, ty, tw, th);
		theirTray(ui, trade, x + tw + 10, ty, w - tw - 10, th);

		// Footer: fee ledger + lock + cancel.
		int fy = y + h - fh;
		ScrollKit.card(ms, x, fy, w, fh);
		long required = trade.func_74763_f("required_fee");
		ScrollIcons.draw(ms, ui.canvas, ScrollIcons.set("cur_ryo"), x + 8, fy + 7, 16);
		ScrollText.draw(ms, ScrollText.Face.BODY, "FEE " + HubData.fmt(required) + " RYO"
				+ " \u00b7 YOU " + HubData.fmt(trade.func_74763_f("my_fee"))
				+ " \u00b7 THEY " + HubData.fmt(trade.func_74763_f("their_fee")), x + 28, fy + 11,
			trade.func_74763_f("my_fee") + trade.func_74763_f("their_fee") >= required ? -12682422 : -7707370);

		int bw = 120;
		// Locking is possible only while editable and not already locked.
		boolean canLock = edit && !mine;
		if (ScrollWidgets.iconButton(ui, "tr.lock", x + w - 8 - bw, fy + 4, bw, 22,
				ScrollWidgets.LEAF_BTN, ScrollIcons.set("act_lock"), mine ? "LOCKED" : "LOCK MY SIDE",
				(canLock ? 0 : 2) | 8) && canLock) {
			TreasuryActions.bossDrop("lock_trade", tradePayload(trade));
			hub.refreshSoon();
		}
		if (ScrollWidgets.button(ui, "tr.cancel", x + w - 16 - 2 * bw, fy + 4, bw, 22,
				ScrollWidgets.QUIET, "CANCEL TRADE", (ro ? 2 : 0) | 8) && !ro) {
			// The trade id is captured now, so the modal cancels this trade even if the snapshot
			// changes before confirmation.
			String tid = trade.func_74779_i("trade_id");
			hub.openModal(new ScrollModal(ScrollIcons.set("act_trade"), "Cancel this trade?",
				"Everything offered goes back to its owner.", "Cancel trade",
				() -> TreasuryActions.bossDropId("cancel_trade", "trade_id", tid)));
		}
	}

	/** Category for an asset key, used for grouping and as a label prefix;
	 *  empty when the key fits no category or cannot be parsed. */
	static String assetCategory(String key) {
		try {
			VirtualAssetKey asset = VirtualAssetKey.parse(key);
			VirtualAssetKey.Kind kind = asset.getKind();
			if (kind == VirtualAssetKey.Kind.ENHANCED_DNA
					|| kind == VirtualAssetKey.Kind.ENHANCED_DNA_ROLL_CREDIT) return "DNA";
			if (kind == VirtualAssetKey.Kind.CLAN_IMPLANT
					|| kind == VirtualAssetKey.Kind.ENHANCED_CLAN_REROLL_CREDIT) return "Clan";
			// Two kinds count as Mode, plus two specific assets matched by equality.
			if (kind == VirtualAssetKey.Kind.SUMMONING_CONTRACT
					|| kind == VirtualAssetKey.Kind.TAILED_BEAST_TOKEN
					|| VirtualAssetKey.mangekyoSharinganEyeDrop().equals(asset)
					|| VirtualAssetKey.rinneganPathHistory().equals(asset)) return "Mode";
		} catch (RuntimeException ignored) {
			// Malformed keys fall through to the generic (uncategorised) group.
		}
		return "";
	}

	/**
	 * Orders categories DNA, Clan, Mode, then uncategorised; each call parses the key again
	 * through assetCategory.
	 */
	private static int categoryRank(String key) {
		switch (assetCategory(key)) {
			case "DNA": return 0;
			case "Clan": return 1;
			case "Mode": return 2;
			default: return 3;
		}
	}

	private void myTray(ScrollUi ui, ScrollHubScreen hub, CompoundNBT bd, CompoundNBT trade,
							   boolean edit, int x, int y, int w, int h) {
		MatrixStack ms = ui.ms;
		ScrollKit.card(ms, x, y, w, h);
		ScrollText.draw(ms, ScrollText.Face.BODY, "YOUR OFFER", x + 8, y + 6, -5755356);
		int sy = y + 18;
		long ryo = trade.func_74763_f("my_ryo"), cc = trade.func_74763_f("my_cc"), fee = trade.func_74763_f("my_fee");
		// Caps count what is already offered on top of what is left in the vault.
		long ryoCap = bd.func_74763_f("ryo") + ryo;
		long feeCap = bd.func_74763_f("ryo") + fee;
		// Clamped to the int range; amountRow also rejects typed CC above Integer.MAX_VALUE.
		long ccCap = Math.min(Integer.MAX_VALUE, bd.func_74763_f("cc") + cc);
		// Each amountRow returns the y for the next row. Ryo steps by 1,000 or 10,000 with shift;
		// CC and fee share step by 100 or 1,000.
		sy = amountRow(ui, hub, trade, "set_trade_ryo", "tr.ryo", "cur_ryo", "RYO",
			ryo, ryoCap, 1000, 10000, edit, x, sy, w);
		sy = amountRow(ui, hub, trade, "set_trade_cc", "tr.cc", "cur_cc", "CC",
			cc, ccCap, 100, 1000, edit, x, sy, w);
		sy = amountRow(ui, hub, trade, "set_trade_fee", "tr.fee", "cur_ryo", "FEE SHARE",
			fee, feeCap, 100, 1000, edit, x, sy, w);
		ScrollKit.dashedRule(ms, x + 8, sy + 2, w - 16);
		ScrollText.draw(ms, ScrollText.Face.BODY, "ADD FROM YOUR VAULT", x + 8, sy + 7, -9544894);

		// Map the offer once so each holding row can show how much of that
		// asset is already offered.
		Map<String, Long> offered = new HashMap<String, Long>();
		// If a key appears twice in "my_assets", the later quantity replaces the earlier one.
		ListNBT myAssets = trade.func_150295_c("my_assets", 10);
		for (int i = 0; i < myAssets.size(); i++)
			offered.put(myAssets.func_150305_b(i).func_74779_i("asset_key"),
				myAssets.func_150305_b(i).func_74763_f("quantity"));

		ListNBT holdList = bd.func_150295_c("holdings", 10);
		int ly = sy + 18, rowH = 24;
		// With no holdings the method returns before opening a scroll region, so no endScroll is
		// needed.
		if (holdList.isEmpty()) {
			ScrollText.draw(ms, ScrollText.Face.BODY, "Your vault has nothing tradable.", x + 8, ly, -9544894);
			return;
		}
		List<CompoundNBT> hold = new ArrayList<CompoundNBT>();
		for (int i = 0; i < holdList.size(); i++) hold.add(holdList.func_150305_b(i));
		// Sorts by category rank ascending, then rarity rank descending (p2 is compared against
		// p1), then display name ignoring case.
		hold.sort((p1, p2) -> {
			int c = Integer.compare(categoryRank(p1.func_74779_i("asset_key")),
				categoryRank(p2.func_74779_i("asset_key")));
			if (c != 0) return c;
			int rarity = Integer.compare(VaultPage.rarityRank(p2.func_74779_i("rarity")),
				VaultPage.rarityRank(p1.func_74779_i("rarity")));
			return rarity != 0 ? rarity
				: p1.func_74779_i("display").compareToIgnoreCase(p2.func_74779_i("display"));
		});
		int off = ScrollWidgets.beginScroll(ui, "tr.mine", x + 4, ly, w - 6, (y + h - 4) - ly,
			hold.size() * rowH);
		for (int i = 0; i < hold.size(); i++) {
			CompoundNBT a = hold.get(i);
			String key = a.func_74779_i("asset_key");
			long q = offered.getOrDefault(key, 0L);
			// Ceiling of everything still spendable: already-offered quantity
			// plus the free quantity in the vault snapshot.
			long free = a.func_74763_f("quantity");
			// Saturates at Long.MAX_VALUE instead of overflowing; with 3 free and 2 offered, own
			// is 5 and the row shows "OF 5".
			long own = free > Long.MAX_VALUE - q ? Long.MAX_VALUE : free + q;
			int ry = ly + i * rowH - off;
			ScrollIcons.draw(ms, ui.canvas, VaultPage.holdingIcon(a.func_74779_i("asset_key"), a.func_74779_i("icon")),
				x + 8, ry + 2, 18);
			// Rarity chip sits left of the stepper; the category prefixes the label.
			String category = assetCategory(key);
			String rarity = a.func_74779_i("rarity");
			int chipW = 0;
			if (!rarity.isEmpty()) {
				chipW = ScrollKit.chipWidth(rarity.toUpperCase(Locale.ROOT));
				ScrollKit.chip(ms, x + w - 18 - 116 - chipW, ry + 5, rarity.toUpperCase(Locale.ROOT),
					ScrollPalette.rarity(rarity));
			}
			ScrollText.drawFit(ms, ScrollText.Face.BODY,
				(category.isEmpty() ? "" : category + " \u00b7 ") + a.func_74779_i("display"),
				x + 30, ry + 7, w - 166 - chipW, q > 0 ? -14016232 : -11912406);
			// stepper(): [-][value][+], both buttons gated on edit.
			int d = ScrollWidgets.stepper(ui, "tr.a." + key, x + w - 18 - 110, ry + 2, 18,
				String.valueOf(q), 40, edit && q > 0, edit && q < own, 1, 10);
			ScrollText.draw(ms, ScrollText.Face.BODY, "OF " + own, x + w - 18 - 30, ry + 7, -9544894);
			if (d != 0 && edit) {
				CompoundNBT p = tradePayload(trade); p.func_74778_a("asset_key", key);
				// The new quantity is clamped to 0..own; with q = 4, own = 5 and d = 10, it sends
				// 5.
				p.func_74772_a("quantity", Math.max(0L, Math.min(own, q + d)));
				TreasuryActions.bossDrop("set_trade_asset", p);
				hub.refreshSoon();
			}
		}
		ScrollWidgets.endScroll(ui, "tr.mine");
	}

	/** Retained across frames because the input is rebuilt at its laid-out
	 *  position every frame; while focused it shows the user's in-progress
	 *  text (submitted later with SET) instead of the applied value. */
	private final Map<String, String> drafts = new HashMap<String, String>();

	/** One amount row: decrement/increment buttons (shift for the big step),
	 *  plus an exact typed value validated against the cap and applied with SET. */
	private int amountRow(ScrollUi ui, ScrollHubScreen hub, CompoundNBT trade, String action,
			String id, String icon, String label, long value, long cap, int step, int big,
			boolean edit, int x, int y, int w) {
		MatrixStack ms = ui.ms;
		ScrollIcons.draw(ms, ui.canvas, ScrollIcons.set(icon), x + 8, y + 2, 16);
		ScrollText.draw(ms, ScrollText.Face.BODY, label, x + 28, y + 6, -11912406);
		int fieldW = 76, setW = 34;
		// Lays the row out from the right edge: margin 8, SET 34, gap 4, plus 20, gap 2, field 76,
		// gap 2, minus 20; for x = 0 and w = 200, bx = 34.
		int bx = x + w - 8 - setW - 4 - 20 - 2 - fieldW - 2 - 20;
		if (ScrollWidgets.button(ui, id + ".down", bx, y, 20, 20, ScrollWidgets.QUIET,
				"-", edit && value > 0 ? 0 : 2))
			sendAmount(hub, trade, action, Math.max(0L, value - (ui.shiftOnPress() ? big : step)));
		String fid = id + ".field";
		boolean focused = ui.focused(fid);
		// While focused the field shows the draft, so a snapshot update does not overwrite what
		// the user is typing.
		String shown = focused ? drafts.getOrDefault(fid, Long.toString(value)) : Long.toString(value);
		// Without edit rights no text field is built; the formatted value is drawn as a static
		// label instead.
		String typed = edit ? ScrollWidgets.textField(ui, fid, bx + 22, y, fieldW, 20, shown, "0", 12) : shown;
		if (!edit) {
			ScrollDraw.fill(ms, bx + 22, y, fieldW, 20, ScrollPalette.PAPER_LIT);
			ScrollDraw.frame(ms, bx + 22, y, fieldW, 20, 1, ScrollPalette.PAPER_LINE);
			ScrollText.drawCentered(ms, ScrollText.Face.LABEL, HubData.fmt(value), bx + 22 + fieldW / 2,
				y + 5, -14016232);
		}
		// Drafts are stored only while the field holds focus.
		if (ui.focused(fid)) drafts.put(fid, typed);
		if (ScrollWidgets.button(ui, id + ".up", bx + 24 + fieldW, y, 20, 20, ScrollWidgets.QUIET,
				"+", edit && value < cap ? 0 : 2))
			sendAmount(hub, trade, action, Math.min(cap, value + (ui.shiftOnPress() ? big : step)));
		String draft = drafts.getOrDefault(fid, "");
		// -1 marks an empty or unparsable draft, which fails the validity check below.
		long exact = draft.isEmpty() ? -1L : parse(draft);
		boolean valid = exact >= 0L && exact <= cap
			&& (!"set_trade_cc".equals(action) || exact <= Integer.MAX_VALUE);
		// SET stays disabled when the draft equals the applied value.
		boolean changed = !draft.isEmpty() && exact != value;
		if (ScrollWidgets.button(ui, id + ".set", x + w - 8 - setW, y, setW, 20,
				ScrollWidgets.GOLD_BTN, "SET", (edit && valid && changed ? 0 : 2) | 8)) {
			// After sending, the draft is dropped and focus cleared, so the field shows the
			// applied value again.
			sendAmount(hub, trade, action, exact); drafts.remove(fid); ui.focus(null);
		}
		// A draft left behind when focus moves anywhere but this row's SET is dropped, so SET never
		// sends a value the field no longer shows. Pressing SET takes the focus before its click.
		if (!ui.focused(fid) && !ui.held(id + ".set")) drafts.remove(fid);
		// A red frame marks an invalid draft while the field is focused.
		if (!draft.isEmpty() && !valid && ui.focused(fid))
			ScrollDraw.frame(ms, bx + 22, y, fieldW, 20, 1, -5755356);
		if (ui.hovered(id + ".up") || ui.hovered(id + ".down"))
			ui.tooltip(label, "Click: " + HubData.fmt(step) + " \u00b7 Shift-click: "
				+ HubData.fmt(big) + " \u00b7 or type an exact amount and press SET (up to "
				+ HubData.fmt(cap) + ")", ScrollIcons.set(icon));
		return y + 24;
	}

	/**
	 * Sends an exact amount together with the trade id and revision under the given action name.
	 */
	private void sendAmount(ScrollHubScreen hub, CompoundNBT trade, String action, long amount) {
		CompoundNBT p = tradePayload(trade); p.func_74772_a("amount", amount);
		TreasuryActions.bossDrop(action, p); hub.refreshSoon();
	}

	/**
	 * Read-only view of the partner's offer taken from the trade snapshot; nothing here sends
	 * actions.
	 */
	private void theirTray(ScrollUi ui, CompoundNBT trade, int x, int y, int w, int h) {
		MatrixStack ms = ui.ms;
		ScrollKit.card(ms, x, y, w, h);
		ScrollText.draw(ms, ScrollText.Face.BODY, trade.func_74779_i("partner_name").toUpperCase(Locale.ROOT)
			+ "'S OFFER", x + 8, y + 6, -5755356);
		if (trade.func_74767_n("their_locked"))
			ScrollKit.stamp(ms, x + w - 70, y + 4, "LOCKED", -12682422);
		int sy = y + 22;
		// Three fixed rows of icon set, label and formatted amount, matching the three amount rows
		// on the player's own side.
		String[][] lines = {
			{"cur_ryo", "RYO", HubData.fmt(trade.func_74763_f("their_ryo"))},
			{"cur_cc", "CC", HubData.fmt(trade.func_74763_f("their_cc"))},
			{"cur_ryo", "FEE SHARE", HubData.fmt(trade.func_74763_f("their_fee"))}};
		for (String[] l : lines) {
			ScrollIcons.draw(ms, ui.canvas, ScrollIcons.set(l[0]), x + 8, sy, 16);
			ScrollText.draw(ms, ScrollText.Face.BODY, l[1], x + 28, sy + 4, -11912406);
			ScrollText.drawRight(ms, ScrollText.Face.LABEL, l[2], x + w - 10, sy + 2, -14016232);
			sy += 22;
		}
		// Their offered items; rows that no longer fit the tray are not drawn.
		ScrollKit.dashedRule(ms, x + 8, sy + 2, w - 16);
		ListNBT assets = trade.func_150295_c("their_assets", 10);
		int ly = sy + 10;
		if (assets.isEmpty()) {
			ScrollText.draw(ms, ScrollText.Face.BODY, "No items offered yet.", x + 8, ly, -9544894);
			return;
		}
		for (int i = 0; i < assets.size(); i++) {
			CompoundNBT a = assets.func_150305_b(i);
			int ry = ly + i * 22;
			// There is no scrolling here; drawing stops at the first row that would cross the tray
			// bottom, so further assets stay hidden.
			if (ry + 20 > y + h) break;
			ScrollIcons.draw(ms, ui.canvas, VaultPage.holdingIcon(a.func_74779_i("asset_key"), a.func_74779_i("icon")),
				x + 8, ry, 18);
			ScrollText.drawFit(ms, ScrollText.Face.BODY, a.func_74779_i("display") + " \u00b7 " + a.func_74779_i("rarity"),
				x + 30, ry + 5, w - 90, -14016232);
			ScrollText.drawRight(ms, ScrollText.Face.LABEL, "\u00D7" + a.func_74763_f("quantity"),
				x + w - 10, ry + 3, -14016232);
		}
	}
}
