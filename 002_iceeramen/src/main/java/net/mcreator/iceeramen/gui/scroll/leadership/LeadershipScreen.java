/*
 * Draws the client-side village leadership scroll and turns its clicks into calls on a
 * LeadershipModel, which holds all tab, search and selection state and sends packets to the
 * server. Server data arrives through update and updateHunt, and either one closes the screen once
 * the model reports it closed. Each frame, renderCanvas draws the scroll frame and header, then
 * the tab strip, then one of four tab bodies: removal votes, advisor seats, ANBU places or the
 * tailed-beast hunt. Every scrolling list uses the same "ld.list" key, so switching tabs clears
 * that key. Actions that cannot be undone, such as a vote that reaches three points or a hunt
 * declaration, first open a ScrollModal that calls the model only on confirm.
 */
package net.mcreator.iceeramen.gui.scroll.leadership;

import com.mojang.blaze3d.matrix.MatrixStack;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.gui.scroll.ScrollDraw;
import net.mcreator.iceeramen.gui.scroll.ScrollIcons;
import net.mcreator.iceeramen.gui.scroll.ScrollKit;
import net.mcreator.iceeramen.gui.scroll.ScrollModal;
import net.mcreator.iceeramen.gui.scroll.ScrollPalette;
import net.mcreator.iceeramen.gui.scroll.ScrollScreen;
import net.mcreator.iceeramen.gui.scroll.ScrollText;
import net.mcreator.iceeramen.gui.scroll.ScrollTheme;
import net.mcreator.iceeramen.gui.scroll.ScrollUi;
import net.mcreator.iceeramen.gui.scroll.ScrollWidgets;
import net.mcreator.iceeramen.systems.governance.VillageLeadershipNetwork;
import net.mcreator.iceeramen.systems.governance.VillageLeadershipService;
import net.mcreator.iceeramen.systems.progression.TailedBeastDefinition;
import net.mcreator.iceeramen.systems.progression.TailedBeastDefinitionRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.text.StringTextComponent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * {@code K}: the village command scroll. Four big tabs - removal votes,
 * advisor seats, ANBU places and the tailed-beast hunt.
 */
@OnlyIn(Dist.CLIENT)
public final class LeadershipScreen extends ScrollScreen {
	/**
	 * Position and size of the scroll body in canvas pixels; every layout value below is derived
	 * from these four.
	 */
	private static final int X = 40, Y = 26, W = 880, H = 488;
	/**
	 * Highlight style shared by the selected tab button and the active CAPTURED/DECLARE view
	 * toggle on the hunt tab.
	 */
	private static final ScrollWidgets.Style TAB_ON =
			new ScrollWidgets.Style(0xFF4A3B2A, 0xFF2A2118, 0xFF16110C, 0xFF0E0A06, 0xFFFBF3E4);

	/**
	 * Owns all leadership state and sends every server request, so this screen only draws and
	 * forwards clicks.
	 */
	private final LeadershipModel model;

	/**
	 * Builds the model from the opening NBT, the viewing player's UUID and a sender that forwards
	 * each packet the model builds to the server through the mod's packet handler.
	 */
	public LeadershipScreen(CompoundNBT data) {
		super(new StringTextComponent("Village Leadership"));
		Minecraft mc = Minecraft.func_71410_x();
		// When no local player exists, a fixed UUID is used so the model can still be built.
		UUID self = mc.field_71439_g == null ? new UUID(0L, 0L) : mc.field_71439_g.func_110124_au();
		this.model = new LeadershipModel(data, self, packet -> IceeramenMod.PACKET_HANDLER.sendToServer(packet));
	}

	/**
	 * Applies a full server refresh, then closes the scroll if the model now reports itself
	 * closed.
	 */
	public void update(CompoundNBT data) {
		model.update(data);
		if (model.closed())
			func_231175_as__();
	}

	/**
	 * Same as update, but only replaces the hunt section of the model's data.
	 */
	public void updateHunt(CompoundNBT hunt) {
		model.updateHunt(hunt);
		if (model.closed())
			func_231175_as__();
	}

	@Override
	public boolean func_231177_au__() {
		// Returning false means opening the scroll does not pause the game.
		return false;
	}

	@Override
	public void func_231164_f_() {
		// Runs when the screen goes away and sends a CLOSE action with the player's UUID. Nothing
		// is sent when there is no client or player.
		if (field_230706_i_ != null && field_230706_i_.field_71439_g != null)
			IceeramenMod.PACKET_HANDLER.sendToServer(new VillageLeadershipNetwork.ActionC2SPacket(
					VillageLeadershipService.Action.CLOSE, field_230706_i_.field_71439_g.func_110124_au()));
	}

	/**
	 * Lower-cases with Locale.ROOT so the texture path does not depend on the user's locale.
	 */
	private static String villageIcon(String village) {
		return "iceeramen:textures/gui/village_icons/" + village.toLowerCase(Locale.ROOT) + ".png";
	}

	/**
	 * Maps a slot index onto mask textures 1 through 9 in a cycle. Index 0 gives mask 1, 7 gives
	 * 8, and 9 would wrap back to 1. The ANBU grid only passes 0 to 7.
	 */
	private static String mask(int index) {
		return "iceeramen:textures/gui/anbu_radar/anbu_mask_" + (index % 9 + 1) + ".png";
	}

	@Override
	protected void renderCanvas(ScrollUi ui) {
		MatrixStack ms = ui.ms;
		// Rollers sit above and below the body and are 20 pixels wider, so they stick out 10
		// pixels on each side.
		ScrollKit.roller(ms, X - 10, Y - 12, W + 20);
		ScrollKit.roller(ms, X - 10, Y + H - 4, W + 20);
		// A translucent fill offset by 3 pixels and drawn before the body acts as a drop shadow.
		ScrollDraw.fill(ms, X + 3, Y + 3, W, H, 0x40281408);
		ScrollKit.scrollBody(ms, X, Y, W, H);

		// The inner content column has 24 pixels of padding on each side, so w = 880 - 48 = 832.
		int x = X + 24, w = W - 48, y = Y + 20;
		String village = model.village();
		ScrollIcons.draw(ms, ui.canvas, villageIcon(village), x, y, 34);
		ScrollText.draw(ms, ScrollText.Face.LABEL, "VILLAGE LEADERSHIP \u00b7 PRESS K", x + 44, y + 1,
				0xFFA82E24);
		ScrollText.draw(ms, ScrollText.Face.TITLE, village + " Village Leadership", x + 44, y + 14,
				0xFF2A2118);
		if (ScrollWidgets.button(ui, "ld.close", x + w - 24, y, 24, 24, ScrollWidgets.SEAL, "X", 0))
			func_231175_as__();
		String role = model.role();
		// The role chip is right-aligned just left of the 24-pixel close button. It is red for a
		// kage and green otherwise.
		ScrollKit.chip(ms, x + w - 32 - ScrollKit.chipWidth(role), y + 6, role,
				model.kage() ? 0xFF7A1C16 : 0xFF3E7B4A);

		// Tabs sit 46 pixels below the header and are laid out left to right, each as wide as its
		// label plus 20, with 6-pixel gaps.
		int ty = y + 46, tx = x;
		for (int t : model.tabs()) {
			// Tab 0 is votes, 1 advisors, 2 ANBU, and any other id is the hunt. The advisor and
			// ANBU labels show filled seats against caps of 3 and 8.
			String label = t == 0 ? "REMOVAL VOTES"
					: t == 1 ? "ADVISORS (" + model.advisors().size() + "/3)"
					: t == 2 ? "ANBU (" + model.anbu().size() + "/8)" : "TB HUNT";
			int tw = ScrollText.width(ScrollText.Face.LABEL, label) + 20;
			boolean on = model.tab() == t;
			if (ScrollWidgets.button(ui, "ld.tab." + t, tx, ty, tw, 22, on ? TAB_ON : ScrollWidgets.QUIET,
					label, on ? 1 : 0)) {
				model.switchTab(t);
				// Every tab's list uses the "ld.list" key, so clearing it keeps one tab's list
				// state from carrying into the next.
				ui.forget("ld.list");
			}
			tx += tw + 6;
		}
		ScrollDraw.hline(ms, x, ty + 24, w, ScrollPalette.PAPER_LINE);

		// The content area starts 34 pixels below the tabs and ends 34 above the body's bottom
		// edge. For example, ty = 92 gives cy = 126 and ch = 26 + 488 - 34 - 126 = 354.
		int cy = ty + 34, ch = Y + H - 34 - cy;
		switch (model.tab()) {
			case 1:
				advisors(ui, x, cy, w, ch);
				break;
			case 2:
				anbu(ui, x, cy, w, ch);
				break;
			case 3:
				hunt(ui, x, cy, w, ch);
				break;
			// Tab 0 and any unknown tab value both fall through to the votes view.
			default:
				votes(ui, x, cy, w, ch);
				break;
		}
		String notice = model.notice();
		// The notice is cut to the content width and centred in the 34-pixel strip kept free below
		// the content area.
		if (!notice.isEmpty())
			ScrollText.drawCentered(ms, ScrollText.Face.BODY, ScrollText.fit(ScrollText.Face.BODY, notice, w),
					x + w / 2, Y + H - 26, 0xFF9C7420);
	}

	// -- Removal votes ---------------------------------------------------------

	private void votes(ScrollUi ui, int x, int y, int w, int h) {
		MatrixStack ms = ui.ms;
		// The member list takes everything except a 264-pixel side column. With w = 832 that is
		// 568 for the list and 250 for the card after the 14-pixel gap.
		int lw = w - 264;
		List<CompoundNBT> rows = model.members(), safe = model.protectedMembers();
		String count = rows.size() + " CAN BE VOTED ON";
		int cw = ScrollText.width(ScrollText.Face.LABEL, count);
		// The search field shrinks to leave room for the right-aligned count label and an 18-pixel
		// gap. The same "ld.search" field and model query are used on the advisor and ANBU tabs
		// too.
		model.setQuery(ScrollWidgets.textField(ui, "ld.search", x, y, lw - cw - 18, 20, model.query(),
				"Search members...", 32));
		ScrollText.drawRight(ms, ScrollText.Face.LABEL, count, x + lw - 8, y + 5, 0xFF6E5B42);
		int ly = y + 28, lh = h - 28, rowH = 34;
		// Content height counts voteable and protected rows together, each row 34 pixels plus a
		// 4-pixel gap.
		int off = ScrollWidgets.beginScroll(ui, "ld.list", x, ly, lw, lh,
				(rows.size() + safe.size()) * (rowH + 4));
		int ry = ly - off;
		for (CompoundNBT row : rows) {
			voteRow(ui, row, x, ry, lw - 8, rowH, false);
			ry += rowH + 4;
		}
		// Protected members are listed after the voteable ones and drawn with shield set, so they
		// get a PROTECTED chip and no vote control.
		for (CompoundNBT row : safe) {
			voteRow(ui, row, x, ry, lw - 8, rowH, true);
			ry += rowH + 4;
		}
		// The empty message appears only when both lists are empty.
		if (rows.isEmpty() && safe.isEmpty())
			ScrollText.draw(ms, ScrollText.Face.BODY, "No matching members.", x + 4, ly + 6, 0xFF6E5B42);
		ScrollWidgets.endScroll(ui, "ld.list");

		int rx = x + lw + 14, rw = w - lw - 14;
		ScrollKit.card(ms, rx, y, rw, 170);
		ScrollText.draw(ms, ScrollText.Face.LABEL, "How removal works", rx + 10, y + 9, 0xFF2A2118);
		legend(ms, rx + 10, y + 30, rw - 20, "KAGE VOTE", 2, 0xFFE8B23A);
		legend(ms, rx + 10, y + 46, rw - 20, "ADVISOR VOTE", 1, 0xFFE8B23A);
		legend(ms, rx + 10, y + 62, rw - 20, "REMOVES AT", 3, 0xFFA82E24);
		ScrollText.drawWrapped(ms, ScrollText.Face.BODY,
				"Only online members of your village can be voted on. Kages and advisors are protected. "
						+ "A removed shinobi is sent to spawn and must choose a different village.",
				rx + 10, y + 84, rw - 20, 10, 8, 0xFF4A3B2A);
	}

	/**
	 * Draws one legend line with pips laid out from the right edge leftward, 14 pixels apart. The
	 * label is drawn red only when the pip colour is that same red, and dark brown otherwise.
	 */
	private void legend(MatrixStack ms, int x, int y, int w, String label, int pips, int color) {
		ScrollText.draw(ms, ScrollText.Face.LABEL, label, x, y,
				color == 0xFFA82E24 ? 0xFFA82E24 : 0xFF4A3B2A);
		for (int i = 0; i < pips; i++) {
			ScrollDraw.fill(ms, x + w - 12 - i * 14, y, 10, 10, color);
			ScrollDraw.frame(ms, x + w - 12 - i * 14, y, 10, 10, 1, 0xFF3A2E22);
		}
	}

	private void voteRow(ScrollUi ui, CompoundNBT row, int x, int y, int w, int h, boolean shield) {
		MatrixStack ms = ui.ms;
		UUID id = row.func_186857_a("Id");
		boolean online = row.func_74767_n("Online");
		ScrollKit.well(ms, x, y, w, h);
		ScrollIcons.face(ms, id, x + 6, y + 5, 24);
		ScrollText.drawFit(ms, ScrollText.Face.LABEL, row.func_74779_i("Name"), x + 38, y + 6, w - 260, 0xFF2A2118);
		int points = row.func_74762_e("Points");
		// Subtitle priority is protected, then offline, then voted, so an offline member never
		// shows the points line.
		String sub = shield ? "KAGE OR ADVISOR" : !online ? "OFFLINE"
				: row.func_74767_n("Voted") ? "YOU VOTED \u00b7 " + points + "/3 POINTS" : points + "/3 POINTS";
		// The subtitle turns dark red whenever the row's Voted flag is set, whatever text was
		// chosen.
		ScrollText.draw(ms, ScrollText.Face.BODY, sub, x + 38, y + 20,
				row.func_74767_n("Voted") ? 0xFF7A1C16 : 0xFF6E5B42);
		if (shield) {
			String p = "PROTECTED";
			ScrollKit.dashedChip(ms, x + w - 8 - ScrollKit.chipWidth(p), y + 11, p);
			return;
		}
		// Three pips out of the 3-point removal mark. Pip i is filled when i < points, so 2 points
		// fills the first two.
		for (int i = 0; i < 3; i++) {
			int px = x + w - 176 + i * 14;
			ScrollDraw.fill(ms, px, y + 12, 10, 10, i < points ? 0xFFA82E24 : ScrollPalette.PAPER_DEEP);
			ScrollDraw.frame(ms, px, y + 12, 10, 10, 1, 0xFF3A2E22);
		}
		boolean voted = row.func_74767_n("Voted");
		boolean can = model.canVote(row);
		// The button is passed flag 2 only when the model says this viewer cannot vote on the row.
		// Flag 8 is always set.
		if (ScrollWidgets.button(ui, "ld.vote." + id, x + w - 124, y + 6, 116, 22,
				voted ? ScrollWidgets.QUIET : ScrollWidgets.SEAL, voted ? "WITHDRAW" : "VOTE TO REMOVE",
				(can ? 0 : 2) | 8))
			if (model.voteRemoves(row)) {
				String name = row.func_74779_i("Name");
				openModal(new ScrollModal(ScrollIcons.set("act_abandon"), "Remove " + name + " now?",
						"Your vote brings " + name + " to 3 points. They are removed from the "
								+ model.village() + " Village at once and sent to spawn.",
						"Vote to remove", () -> model.vote(row)));
			} else model.vote(row);
	}

	// -- Advisors ----------------------------------------------------------------

	private void advisors(ScrollUi ui, int x, int y, int w, int h) {
		MatrixStack ms = ui.ms;
		List<CompoundNBT> seats = model.advisors();
		// Three equal seat cards with two 10-pixel gaps between them, so w = 832 gives sw = 270.
		int sw = (w - 20) / 3;
		for (int i = 0; i < 3; i++) {
			int sx = x + i * (sw + 10);
			if (i < seats.size()) {
				// The seat row given to the revoke button has Advisor set to true, whatever the
				// model's seat entry carries.
				CompoundNBT row = seats.get(i).func_74737_b();
				row.func_74757_a("Advisor", true);
				ScrollKit.cardSelected(ms, sx, y, sw, 44, 0xFFD4A83A);
				ScrollIcons.face(ms, row.func_186857_a("Id"), sx + 8, y + 8, 28);
				ScrollText.drawFit(ms, ScrollText.Face.LABEL, row.func_74779_i("Name"), sx + 44, y + 10, sw - 120,
						0xFF2A2118);
				ScrollText.draw(ms, ScrollText.Face.BODY,
						row.func_74767_n("Online") ? "ADVISOR \u00b7 ONLINE" : "ADVISOR \u00b7 OFFLINE",
						sx + 44, y + 25, 0xFF6E5B42);
				CompoundNBT seat = row;
				// Button ids use the seat index, not the member UUID.
				if (ScrollWidgets.button(ui, "ld.revoke." + i, sx + sw - 70, y + 11, 62, 22, ScrollWidgets.QUIET,
						"REVOKE", (model.canToggleAdvisor(seat) ? 0 : 2) | 8))
					model.toggleAdvisor(seat);
			} else {
				ScrollDraw.fill(ms, sx, y, sw, 44, 0x22FFFFFF);
				ScrollDraw.frame(ms, sx, y, sw, 44, 1, 0xFFB89B6A);
				ScrollText.draw(ms, ScrollText.Face.LABEL, "Empty seat", sx + 12, y + 10, 0xFF6E5B42);
				ScrollText.draw(ms, ScrollText.Face.BODY, "APPOINT AN ONLINE MEMBER BELOW", sx + 12, y + 25,
						0xFF6E5B42);
			}
		}

		int py = y + 56;
		ScrollText.draw(ms, ScrollText.Face.LABEL, "Appoint from online members", x, py, 0xFF2A2118);
		ScrollText.drawRight(ms, ScrollText.Face.BODY,
				"ONLINE APPOINTMENTS ONLY \u00b7 SAVED ROSTER INCLUDES OFFLINE MEMBERS", x + w, py + 2, 0xFF6E5B42);
		model.setQuery(ScrollWidgets.textField(ui, "ld.search", x, py + 16, 220, 20, model.query(),
				"Search members...", 32));
		// The appoint pool is the current member list without anyone flagged Advisor.
		List<CompoundNBT> pool = new ArrayList<>();
		for (CompoundNBT row : model.members())
			if (!row.func_74767_n("Advisor")) pool.add(row);
		// A full set of seats only adds a message here. Whether APPOINT can be clicked is decided
		// by model.canToggleAdvisor.
		boolean full = seats.size() >= 3;
		if (full)
			ScrollText.draw(ms, ScrollText.Face.BODY,
					"All three advisor seats are taken. Revoke one to appoint someone else.",
					x + 230, py + 23, 0xFF7A1C16);
		pool(ui, pool, x, py + 42, w, y + h - py - 42, 2, "ld.adv.", "APPOINT", model::canToggleAdvisor,
				member -> model.toggleAdvisor(member));
	}

	/** A compact selectable column list shared by the advisor and ANBU tabs. */
	private void pool(ScrollUi ui, List<CompoundNBT> rows, int x, int y, int w, int h, int cols, String id,
	                  String verb, Predicate<CompoundNBT> can, Consumer<CompoundNBT> act) {
		MatrixStack ms = ui.ms;
		// Column width splits w across cols columns with 6-pixel gaps. Lines uses ceiling
		// division, so 5 rows in 2 columns gives 3 lines of 34 pixels.
		int cw = (w - (cols - 1) * 6) / cols, rh = 30;
		int lines = (rows.size() + cols - 1) / cols;
		int off = ScrollWidgets.beginScroll(ui, "ld.list", x, y, w, h, lines * (rh + 4));
		for (int i = 0; i < rows.size(); i++) {
			CompoundNBT row = rows.get(i);
			// Rows fill left to right, then move down. Row i goes in column i % cols and line i /
			// cols, shifted up by the scroll offset.
			int rx = x + (i % cols) * (cw + 6), ry = y + (i / cols) * (rh + 4) - off;
			// The last column is drawn 8 pixels narrower, and its button below moves 14 pixels in
			// instead of 6 to match.
			ScrollKit.well(ms, rx, ry, cw - (i % cols == cols - 1 ? 8 : 0), rh);
			ScrollIcons.face(ms, row.func_186857_a("Id"), rx + 5, ry + 5, 20);
			// Kage beats offline as the tag. When there is no tag, the name is moved down to sit
			// vertically centred.
			String tag = row.func_74767_n("Kage") ? "KAGE" : !row.func_74767_n("Online") ? "OFFLINE" : "";
			ScrollText.drawFit(ms, ScrollText.Face.LABEL, row.func_74779_i("Name"), rx + 32, ry + (tag.isEmpty() ? 10 : 5),
					cw - 120, row.func_74767_n("Online") ? 0xFF2A2118 : 0xFF6E5B42);
			if (!tag.isEmpty())
				ScrollText.draw(ms, ScrollText.Face.BODY, tag, rx + 32, ry + 18, 0xFF6E5B42);
			int bw = 74;
			// The button id is the caller's prefix plus the member UUID, so advisor and ANBU
			// buttons for the same member stay distinct.
			if (ScrollWidgets.button(ui, id + row.func_186857_a("Id"), rx + cw - bw - (i % cols == cols - 1 ? 14 : 6),
					ry + 5, bw, 20, ScrollWidgets.LEAF_BTN, verb,
					(can.test(row) ? 0 : 2) | 8))
				act.accept(row);
		}
		if (rows.isEmpty())
			ScrollText.draw(ms, ScrollText.Face.BODY, "No matching members online.", x + 4, y + 6, 0xFF6E5B42);
		ScrollWidgets.endScroll(ui, "ld.list");
	}

	// -- ANBU --------------------------------------------------------------------

	private void anbu(ScrollUi ui, int x, int y, int w, int h) {
		MatrixStack ms = ui.ms;
		// The ANBU grid takes w - 250 (582 at w = 832), leaving a 240-pixel add column after the
		// 10-pixel gap.
		int lw = w - 250;
		List<CompoundNBT> places = model.anbu();
		// A 4 by 2 grid of eight places with 8-pixel gaps. With h = 354, each card is (354 - 8) /
		// 2 = 173 pixels tall.
		int cw = (lw - 24) / 4, chh = (h - 8) / 2;
		for (int i = 0; i < 8; i++) {
			int sx = x + (i % 4) * (cw + 8), sy = y + (i / 4) * (chh + 8);
			if (i < places.size()) {
				// The row given to the captain and remove buttons has Anbu set to true, whatever
				// the model's entry carries.
				CompoundNBT row = places.get(i).func_74737_b();
				row.func_74757_a("Anbu", true);
				boolean captain = row.func_74767_n("Captain");
				if (captain) ScrollKit.cardSelected(ms, sx, sy, cw, chh, 0xFFA82E24);
				else ScrollKit.card(ms, sx, sy, cw, chh);
				// The mask size is chh - 96, held between 32 and 72. For chh = 173 that is 77,
				// clamped to 72.
				int iconSize = Math.max(32, Math.min(72, chh - 96));
				ScrollIcons.draw(ms, ui.canvas, mask(i), sx + (cw - iconSize) / 2, sy + 8, iconSize);
				ScrollText.drawCentered(ms, ScrollText.Face.LABEL,
						ScrollText.fit(ScrollText.Face.LABEL, row.func_74779_i("Name"), cw - 10),
						sx + cw / 2, sy + iconSize + 14, 0xFF2A2118);
				String sub = captain ? "CAPTAIN" : row.func_74767_n("Online") ? "ONLINE" : "OFFLINE";
				ScrollText.drawCentered(ms, ScrollText.Face.BODY, sub, sx + cw / 2, sy + iconSize + 28,
						captain ? 0xFF7A1C16 : 0xFF6E5B42);
				// Both buttons are anchored to the card's bottom edge, 50 and 26 pixels up, so
				// they keep their place whatever the card height.
				if (ScrollWidgets.button(ui, "ld.cap." + i, sx + 6, sy + chh - 50, cw - 12, 20,
						captain ? ScrollWidgets.QUIET : ScrollWidgets.GOLD_BTN,
						captain ? "CAPTAIN" : "SET CAPTAIN",
						(model.canSetCaptain(row) ? 0 : 2) | 8))
					model.setCaptain(row);
				if (ScrollWidgets.button(ui, "ld.rm." + i, sx + 6, sy + chh - 26, cw - 12, 20, ScrollWidgets.QUIET,
						"REMOVE", (model.canToggleAnbu(row) ? 0 : 2) | 8))
					model.toggleAnbu(row);
			} else {
				ScrollDraw.fill(ms, sx, sy, cw, chh, 0x22FFFFFF);
				ScrollDraw.frame(ms, sx, sy, cw, chh, 1, 0xFFB89B6A);
				int iconSize = Math.max(32, Math.min(72, chh - 96));
				// Empty places show the same mask as a faint silhouette at alpha 48, so all eight
				// slots keep their masks.
				ScrollIcons.silhouette(ms, mask(i), sx + (cw - iconSize) / 2, sy + 8, iconSize,
						ScrollPalette.withAlpha(0xFF2A2118, 48));
				ScrollText.drawCentered(ms, ScrollText.Face.BODY, "OPEN PLACE", sx + cw / 2, sy + iconSize + 16,
						0xFF6E5B42);
			}
		}

		int rx = x + lw + 10, rw = w - lw - 10;
		ScrollText.draw(ms, ScrollText.Face.LABEL, "Add from online members", rx, y, 0xFF2A2118);
		model.setQuery(ScrollWidgets.textField(ui, "ld.search", rx, y + 16, rw, 20, model.query(),
				"Search members...", 32));
		List<CompoundNBT> pool = new ArrayList<>();
		for (CompoundNBT row : model.members())
			if (!row.func_74767_n("Anbu")) pool.add(row);
		// A single-column pool whose height leaves 36 pixels at the bottom for the two-line note
		// drawn below.
		pool(ui, pool, rx, y + 42, rw, h - 42 - 36, 1, "ld.anbu.", "ADD", model::canToggleAnbu,
				member -> model.toggleAnbu(member));
		ScrollText.drawWrapped(ms, ScrollText.Face.BODY,
				"Eight places including the captain. Only the captain declares tailed beast hunts.",
				rx, y + h - 26, rw, 10, 2, 0xFF6E5B42);
	}

	// -- Tailed beast hunt ---------------------------------------------------------

	private void hunt(ScrollUi ui, int x, int y, int w, int h) {
		MatrixStack ms = ui.ms;
		CompoundNBT hunt = model.hunt();
		ScrollKit.washi(ms, x, y, w, 28);
		ScrollDraw.frame(ms, x, y, w, 28, 1, ScrollPalette.PAPER_LINE);
		// Status dot colour: red while a hunt is active, gold while the declare cooldown is above
		// zero, green otherwise.
		boolean active = hunt.func_74767_n("Active");
		ScrollDraw.fill(ms, x + 10, y + 10, 8, 8,
				active ? 0xFFA82E24 : hunt.func_74763_f("DeclareCooldownMs") > 0L ? 0xFFD4A83A : 0xFF3E7B4A);
		ScrollText.drawFit(ms, ScrollText.Face.LABEL, model.huntStatus(), x + 24, y + 9, 280, 0xFF2A2118);
		int px = x + 314;
		// Phase lengths come from the server, with fallbacks of 900, 600 and 2700 seconds when a
		// value is missing or not positive.
		String[] phases = {"SEARCH " + min(hunt.func_74762_e("FindSeconds"), 900),
				"ASSEMBLY " + min(hunt.func_74762_e("PreparationSeconds"), 600),
				"COMBAT " + min(hunt.func_74762_e("HuntSeconds"), 2700)};
		String[] keys = {"SEARCH", "ASSEMBLY", "COMBAT"};
		for (int i = 0; i < 3; i++) {
			// Only the phase matching the server's Phase string is highlighted, and only while a
			// hunt is active. Each chip's returned width moves px along.
			boolean now = active && keys[i].equals(hunt.func_74779_i("Phase"));
			int cw = now ? ScrollKit.chip(ms, px, y + 8, phases[i], 0xFF7A1C16)
					: ScrollKit.paperChip(ms, px, y + 8, phases[i], 0xFF6E5B42, 0xFF4A3B2A);
			px += cw + 4;
		}
		// Header buttons are placed from the right edge leftward. REFRESH takes the first 76
		// pixels, and the view toggles sit to its left.
		int bx = x + w - 8;
		if (ScrollWidgets.button(ui, "ld.refresh", bx - 70, y + 4, 70, 20, ScrollWidgets.QUIET, "REFRESH",
				(model.waiting() ? 2 : 0) | 8))
			model.refreshHunt();
		bx -= 76;
		// The CAPTURED/DECLARE toggles only appear when the server sets CanAllocate.
		if (hunt.func_74767_n("CanAllocate")) {
			boolean cap = model.capturedView();
			if (ScrollWidgets.button(ui, "ld.view.captured", bx - 74, y + 4, 74, 20, cap ? TAB_ON : ScrollWidgets.QUIET,
					"CAPTURED", 8))
				model.showCaptured(true);
			if (ScrollWidgets.button(ui, "ld.view.declare", bx - 152, y + 4, 74, 20,
					cap ? ScrollWidgets.QUIET : TAB_ON, "DECLARE", 8))
				model.showCaptured(false);
		}

		int cy = y + 38, ch = y + h - cy;
		// The captured view takes priority. The declare form shows only when CanDeclare is set,
		// and everyone else sees an information card.
		if (model.capturedView()) captured(ui, x, cy, w, ch);
		else if (hunt.func_74767_n("CanDeclare")) declare(ui, x, cy, w, ch);
		else {
			ScrollKit.card(ms, x, cy, w, ch);
			ScrollText.drawCentered(ms, ScrollText.Face.TITLE, "Your ANBU captain declares hunts.", x + w / 2,
					cy + ch / 2 - 30, 0xFF2A2118);
			ScrollText.drawCentered(ms, ScrollText.Face.BODY,
					"When the captain picks you as one of the six, the hunt shows on your HUD: find the target, "
							+ "gather, then fight.", x + w / 2, cy + ch / 2 + 2, 0xFF4A3B2A);
			ScrollText.drawCentered(ms, ScrollText.Face.BODY, "Only the six chosen can trigger it.",
					x + w / 2, cy + ch / 2 + 14, 0xFF4A3B2A);
			// The village protection line shows only while DefenseCooldownMs is positive.
			if (hunt.func_74763_f("DefenseCooldownMs") > 0L)
				ScrollText.drawCentered(ms, ScrollText.Face.BODY,
						"Village beast protection: " + LeadershipModel.cooldown(hunt.func_74763_f("DefenseCooldownMs")),
						x + w / 2, cy + ch / 2 + 32, 0xFF9C7420);
		}
	}

	/**
	 * Formats seconds as minutes with any remainder, using fallback when seconds is 0 or negative.
	 * For example, 900 gives "15M" and 90 gives "1M30S".
	 */
	private static String min(int seconds, int fallback) {
		int s = seconds > 0 ? seconds : fallback;
		return s % 60 == 0 ? s / 60 + "M" : s / 60 + "M" + s % 60 + "S";
	}

	private void declare(ScrollUi ui, int x, int y, int w, int h) {
		MatrixStack ms = ui.ms;
		CompoundNBT hunt = model.hunt();
		int lw = 290;
		ScrollText.draw(ms, ScrollText.Face.LABEL, "TARGET IGN / ONLINE PLAYERS", x, y, 0xFF6E5B42);
		// The target name field holds up to 16 characters and is kept in the model, so picking
		// from the list below fills it in.
		model.setTargetIgn(ScrollWidgets.textField(ui, "ld.ign", x, y + 14, lw, 20, model.targetIgn(),
				"Target IGN", 16));
		List<CompoundNBT> players = model.onlinePlayers();
		int ly = y + 40, lh = h - 40 - 26;
		int off = ScrollWidgets.beginScroll(ui, "ld.list", x, ly, lw, lh, players.size() * 24);
		for (int i = 0; i < players.size(); i++) {
			CompoundNBT row = players.get(i);
			String name = row.func_74779_i("Name");
			// A player row is highlighted when its name matches the typed IGN ignoring case.
			boolean picked = name.equalsIgnoreCase(model.targetIgn());
			int ry = ly + i * 24 - off;
			if (ScrollWidgets.button(ui, "ld.pl." + name, x, ry, lw - 8, 21, picked ? picked() : ScrollWidgets.QUIET,
					"", model.waiting() ? 2 : 0)) {
				model.setTargetIgn(name);
				// Focus is cleared after a pick so the text field shows the newly set name.
				ui.focus(null);
			}
			ScrollIcons.face(ms, row.func_186857_a("Id"), x + 4, ry + 3, 15);
			ScrollText.drawFit(ms, ScrollText.Face.LABEL, name, x + 24, ry + 6, lw - 40, 0xFF2A2118);
		}
		ScrollWidgets.endScroll(ui, "ld.list");
		ScrollText.drawWrapped(ms, ScrollText.Face.BODY,
				"Online list includes every player; tailed beast holders are private.", x, y + h - 20, lw,
				10, 2, 0xFF6E5B42);

		int rx = x + lw + 14, rw = w - lw - 14;
		ScrollText.draw(ms, ScrollText.Face.LABEL, "YOU + 5 MORE OF YOUR 8 ANBU", rx, y, 0xFF6E5B42);
		ScrollText.drawRight(ms, ScrollText.Face.LABEL,
				model.attackers().size() + "/" + 6 + " SELECTED", rx + rw, y, 0xFF4A3B2A);
		List<CompoundNBT> roster = model.roster();
		int cw = (rw - 18) / 4, chh = 62;
		// At most eight roster members are drawn, in a 4 by 2 grid of 62-pixel cards.
		for (int i = 0; i < Math.min(8, roster.size()); i++) {
			CompoundNBT m = roster.get(i);
			UUID id = m.func_186857_a("Id");
			boolean on = model.attackers().contains(id), can = model.attackerSelectable(m);
			int sx = rx + (i % 4) * (cw + 6), sy = y + 16 + (i / 4) * (chh + 6);
			// The region is registered before the card is drawn, and the click is read only after
			// drawing, and only when the member can be chosen.
			ui.region("ld.sq." + id, sx, sy, cw, chh);
			if (on) ScrollKit.cardSelected(ms, sx, sy, cw, chh, 0xFFA82E24);
			else ScrollKit.well(ms, sx, sy, cw, chh);
			if (can) ScrollIcons.draw(ms, ui.canvas, mask(i), sx + (cw - 30) / 2, sy + 5, 30);
			else ScrollIcons.silhouette(ms, mask(i), sx + (cw - 30) / 2, sy + 5, 30,
					ScrollPalette.withAlpha(0xFF2A2118, 64));
			ScrollText.drawCentered(ms, ScrollText.Face.BODY,
					ScrollText.fit(ScrollText.Face.BODY, m.func_74779_i("Name"), cw - 6), sx + cw / 2, sy + 39,
					can ? 0xFF2A2118 : 0xFF6E5B42);
			// Captain beats chosen, which beats offline. Online members who are not chosen get no
			// tag.
			String tag = m.func_74767_n("Captain") ? "CAPTAIN" : on ? "CHOSEN" : m.func_74767_n("Online") ? "" : "OFFLINE";
			ScrollText.drawCentered(ms, ScrollText.Face.BODY, tag, sx + cw / 2, sy + 50,
					on ? 0xFF7A1C16 : 0xFF6E5B42);
			if (can && ui.clicked("ld.sq." + id)) model.toggleAttacker(m);
		}

		// The warning box starts just below the two roster lines, 16 + 2 * 68 + 4 = 156 pixels
		// under y.
		int wy = y + 16 + 2 * (chh + 6) + 4;
		// Every cooldown figure comes from the hunt NBT when present, otherwise from the fallback
		// passed to hours.
		String warn = "Incorrect target starts your village's "
				+ hours(hunt, "DeclaringCooldownHours", 24L)
				+ " hour cooldown. A hunt that goes ahead locks your village for "
				+ hours(hunt, "DeclaringCooldownHours", 24L) + "h and the defending village and beast for "
				+ hours(hunt, "DefendedCooldownHours", 48L) + "h; new holders are protected for "
				+ hours(hunt, "GrantProtectionHours", 72L) + "h.";
		// The box height is the wrapped text height plus 12, so it grows with the text.
		int wh = ScrollText.wrappedHeight(ScrollText.Face.BODY, warn, rw - 30, 10) + 12;
		ScrollDraw.fill(ms, rx, wy, rw, wh, ScrollTheme.pick(0xFFF6E2D8, 0xFF40261F));
		ScrollDraw.frame(ms, rx, wy, rw, wh, 2, 0xFFC8705A);
		ScrollText.draw(ms, ScrollText.Face.LABEL, "!", rx + 9, wy + 6, 0xFFA82E24);
		ScrollText.drawWrapped(ms, ScrollText.Face.BODY, warn, rx + 22, wy + 7, rw - 30, 10, 4,
				0xFF6A2A1E);
		boolean can = model.canDeclare();
		String label = "DECLARE HUNT (" + model.attackers().size() + "/" + 6 + " SELECTED)";
		// The declare button sits on the bottom edge and is enabled only by model.canDeclare. A
		// click only opens a confirm modal, and model.declare runs on accept.
		if (ScrollWidgets.button(ui, "ld.declare", rx, y + h - 30, rw, 28, ScrollWidgets.SEAL, label,
				can ? 0 : 2)) {
			String ign = model.targetIgn();
			openModal(new ScrollModal(ScrollIcons.set("act_versus"), "Declare a hunt on " + ign + "?",
					"If " + ign + " doesn't hold a tailed beast, your village waits "
							+ hours(hunt, "DeclaringCooldownHours", 24L)
							+ " hours before it can declare again.", "Declare hunt", model::declare));
		}
	}

	/**
	 * Returns the stored long when the key exists, otherwise the fallback, so a stored 0 is kept
	 * and not replaced.
	 */
	private static long hours(CompoundNBT hunt, String key, long fallback) {
		return hunt.func_74764_b(key) ? hunt.func_74763_f(key) : fallback;
	}

	/**
	 * Creates a new highlight style on each call, with its first colour chosen by
	 * ScrollTheme.pick.
	 */
	private static ScrollWidgets.Style picked() {
		return new ScrollWidgets.Style(ScrollTheme.pick(0xFFFFFFFF, 0xFF66553A), ScrollPalette.WASHI,
				ScrollPalette.PAPER_DEEP, 0xFFA82E24, 0xFF2A2118);
	}

	private void captured(ScrollUi ui, int x, int y, int w, int h) {
		MatrixStack ms = ui.ms;
		int lw = 290;
		ScrollText.draw(ms, ScrollText.Face.LABEL, "CAPTURED TAILED BEASTS", x, y, 0xFF6E5B42);
		List<CompoundNBT> beasts = model.capturedBeasts();
		for (int i = 0; i < beasts.size(); i++) {
			CompoundNBT b = beasts.get(i);
			// Beast selection is tracked by the BeastId string, which the model compares against
			// selectedBeast.
			String id = b.func_74779_i("BeastId");
			boolean on = id.equals(model.selectedBeast());
			TailedBeastDefinition def = TailedBeastDefinitionRegistry.get(id);
			// The icon is null when the id is not registered. The one-tail beast uses a fixed
			// scroll icon. Other paths are used as they are if they include a namespace colon, and
			// otherwise get the "iceeramen:" prefix.
			String icon = def == null ? null : def.getTailNumber() == 1 ? ScrollIcons.set("tb_shukaku")
					: def.getIconTexturePath().indexOf(':') >= 0 ? def.getIconTexturePath()
					: "iceeramen:" + def.getIconTexturePath();
			// Beast buttons are stacked 28 pixels apart with no scroll area.
			if (ScrollWidgets.iconButton(ui, "ld.beast." + id, x, y + 16 + i * 28, lw, 24,
					on ? picked() : ScrollWidgets.QUIET, icon, b.func_74779_i("Name"),
					model.waiting() ? 2 : 0))
				model.selectBeast(id);
		}
		if (beasts.isEmpty())
			ScrollText.draw(ms, ScrollText.Face.BODY, "No captured beasts awaiting assignment.", x, y + 20, 0xFF6E5B42);

		int rx = x + lw + 14, rw = w - lw - 14;
		ScrollText.draw(ms, ScrollText.Face.LABEL, "SELECT AN ONLINE VILLAGE MEMBER", rx, y, 0xFF6E5B42);
		List<CompoundNBT> recipients = model.recipients();
		// Recipients fill two columns. Content height is the line count, rounded up, times 26, so
		// 5 members give 3 lines, or 78 pixels.
		int cw = (rw - 6) / 2;
		int off = ScrollWidgets.beginScroll(ui, "ld.list", rx, y + 16, rw, h - 16 - 36,
				(recipients.size() + 1) / 2 * 26);
		for (int i = 0; i < recipients.size(); i++) {
			CompoundNBT m = recipients.get(i);
			UUID id = m.func_186857_a("Id");
			boolean on = id.equals(model.recipient());
			int sx = rx + (i % 2) * (cw + 6), sy = y + 16 + (i / 2) * 26 - off;
			// Offline members stay in the list with a suffix. Whether each one can be clicked is
			// decided by model.recipientSelectable.
			String name = m.func_74779_i("Name") + (m.func_74767_n("Online") ? "" : " (offline)");
			if (ScrollWidgets.button(ui, "ld.rcp." + id, sx, sy, cw - (i % 2 == 1 ? 8 : 0), 22,
					on ? picked() : ScrollWidgets.QUIET, name,
					model.recipientSelectable(m) ? 0 : 2))
				model.selectRecipient(m);
		}
		ScrollWidgets.endScroll(ui, "ld.list");
		// The grant button is enabled only when model.canGrant allows it, and calls model.grant
		// directly with no confirm step.
		if (ScrollWidgets.button(ui, "ld.grant", rx, y + h - 30, rw, 28, ScrollWidgets.SEAL,
				"GRANT EXACT BEAST TO SELECTED MEMBER", model.canGrant() ? 0 : 2))
			model.grant();
	}
}
