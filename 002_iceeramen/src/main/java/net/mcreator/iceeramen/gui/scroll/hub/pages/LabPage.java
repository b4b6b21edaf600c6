/*
 * Drives the Lab page of the scroll hub: a circular seal that animates DNA reveals on the left, a
 * wisdom track of injection odds and a recombine panel on the right. Reveals enter through
 * acceptReveal (decode and recombine) or showEnhancedBatch (an enhanced batch). Each frame render
 * calls advance, so the sample in hand plays for its duration, its result joins results, and the
 * next queued card takes over. Data comes from the client DNA compound and the treasury boss-drop
 * compound. Buttons send identify or recombine packets, or boss-drop actions whose confirmation
 * returns as an open intent that is checked every frame. The enhanced flag selects the odds table,
 * the stock count and the button set.
 */
package net.mcreator.iceeramen.gui.scroll.hub.pages;

import com.mojang.blaze3d.matrix.MatrixStack;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.mcreator.iceeramen.gui.scroll.ScrollDraw;
import net.mcreator.iceeramen.gui.scroll.ScrollIcons;
import net.mcreator.iceeramen.gui.scroll.ScrollKit;
import net.mcreator.iceeramen.gui.scroll.ScrollModal;
import net.mcreator.iceeramen.gui.scroll.ScrollPalette;
import net.mcreator.iceeramen.gui.scroll.ScrollText;
import net.mcreator.iceeramen.gui.scroll.ScrollTheme;
import net.mcreator.iceeramen.gui.scroll.ScrollUi;
import net.mcreator.iceeramen.gui.scroll.ScrollWidgets;
import net.mcreator.iceeramen.gui.scroll.firstjoin.ChakraPaperScreen;
import net.mcreator.iceeramen.gui.scroll.hub.HubData;
import net.mcreator.iceeramen.gui.scroll.hub.HubPage;
import net.mcreator.iceeramen.gui.scroll.hub.HubSection;
import net.mcreator.iceeramen.gui.scroll.hub.ScrollHubScreen;
import net.mcreator.iceeramen.gui.scroll.hub.TreasuryActions;
import net.mcreator.iceeramen.gui.scroll.roll.RollScreen;
import net.mcreator.iceeramen.systems.economy.EnhancedEconomyCatalog;
import net.mcreator.iceeramen.systems.economy.VirtualAssetKey;
import net.mcreator.iceeramen.systems.progression.IceeMenuClientState;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.mcreator.iceeramen.systems.progression.JutsuTreeNode;
import net.mcreator.iceeramen.systems.progression.JutsuTreeRegistry;
import net.mcreator.iceeramen.systems.progression.ShinobiDnaService;
import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;

/**
 * LAB - decoding seal for unidentified and enhanced DNA, the wisdom track of
 * injection odds, and the recombine rite.
 */
public final class LabPage implements HubPage {

	@Override public String id() { return "lab"; }
	@Override public String label() { return "Lab"; }
	@Override public String tip() { return "Natures inside, kekkei genkai outside \u00b7 decoding always gives a DNA"; }

	/**
	 * Each call reads the client state again and the page keeps no copy, so every frame sees the
	 * current compound.
	 */
	private static CompoundNBT dna() { return IceeMenuClientState.getDna(); }

	/**
	 * True when any of the five pending roll flags is set. This disables the starter button, the
	 * unidentified decode buttons and the recombine button while a roll is outstanding.
	 */
	static boolean anyRollPending(CompoundNBT dna) {
		return dna.func_74767_n("pending_any_roll_active") || dna.func_74767_n("pending_roll_active")
				|| dna.func_74767_n("pending_clan_batch_active") || dna.func_74767_n("pending_sword_batch_active")
				|| dna.func_74767_n("pending_sage_batch_active");
	}

	/**
	 * Builds the enhanced odds table from the catalog with the same keys that options() entries
	 * carry, so the seal, ribbon and tooltips read both modes the same way. Entries keep catalog
	 * order. A repeated result id replaces the compound but keeps its first position.
	 */
	private static Map<String, CompoundNBT> enhancedOptions() {
		Map<String, CompoundNBT> out = new LinkedHashMap<>();
		for (EnhancedEconomyCatalog.DnaEntry e : EnhancedEconomyCatalog.getDnaEntries()) {
			String id = e.getAsset().getResultId();
			String rarity = e.getRarity().name();
			CompoundNBT o = new CompoundNBT();
			o.func_74778_a("id", id);
			o.func_74778_a("display", "Enhanced " + JutsuData.words(id) + " DNA");
			// Turns the enum name into title case, for example MYTHIC becomes Mythic, which is the
			// form ScrollPalette.rarity and the tooltips receive.
			o.func_74778_a("rarity", rarity.charAt(0) + rarity.substring(1).toLowerCase(Locale.ROOT));
			// Catalog values are divided by 100, so a roll weight of 250 is stored as 2.5 and
			// shown by odds() as "2.5%".
			o.func_74780_a("chance_percent", e.getRollWeight() / 100.0D);
			o.func_74780_a("implant_percent", e.getImplantChance() / 100.0D);
			out.put(id, o);
		}
		return out;
	}

	/**
	 * Picks the odds table for the current mode. It is rebuilt on every call, and the seal and
	 * ribbon call it each frame.
	 */
	private Map<String, CompoundNBT> seen() { return enhanced ? enhancedOptions() : options(); }

	/**
	 * Spendable credits are the total minus those reserved, clamped to the int range. For example
	 * 12 credits with 3 reserved gives 9, and a negative difference gives 0.
	 */
	static int enhancedCredits() {
		CompoundNBT bd = TreasuryActions.bossDrops();
		return (int) Math.max(0L, Math.min(Integer.MAX_VALUE, bd.func_74763_f("dna_roll_credits") - bd.func_74763_f("dna_roll_credits_reserved")));
	}

	/**
	 * Plays the role of anyRollPending in enhanced mode: the page is busy while a reveal batch or
	 * an open intent is active.
	 */
	private static boolean enhancedBusy() {
		CompoundNBT bd = TreasuryActions.bossDrops();
		CompoundNBT intent = bd.func_74775_l("open_intent");
		return bd.func_74775_l("reveal_batch").func_74767_n("active") || intent.func_74767_n("active");
	}

	/**
	 * Opens the lab (reusing the hub if it is already on screen) and plays the
	 * given enhanced batch reveal on its seal.
	 */
	public static void showEnhancedBatch(CompoundNBT reveal) {
		Minecraft mc = Minecraft.func_71410_x();
		ScrollHubScreen hub;
		// Reuses the hub when it is already the current screen and switches it to the lab.
		// Otherwise a new hub opened on the lab is set as the screen.
		if (mc.field_71462_r instanceof ScrollHubScreen) {
			hub = (ScrollHubScreen) mc.field_71462_r;
			hub.open(HubSection.BLOODLINE, "lab");
		} else {
			hub = new ScrollHubScreen(HubSection.BLOODLINE, "lab");
			mc.func_147108_a(hub);
		}
		// The batch goes to the LabPage instance the hub actually holds. If the id resolves to
		// some other page, the reveal is dropped.
		HubPage page = hub.pageById("lab");
		if (page instanceof LabPage)
			((LabPage) page).acceptEnhancedBatch(reveal);
	}

	private void acceptEnhancedBatch(CompoundNBT reveal) {
		String id = reveal.func_74779_i("batch_id");
		// An empty id, or the id of the batch already taken, is ignored, so a repeated delivery
		// does not restart the animation.
		if (id.isEmpty() || id.equals(enhancedBatch))
			return;
		// Accepting a batch forces enhanced mode and discards earlier results and queued cards.
		this.enhanced = true;
		this.enhancedBatch = id;
		this.enhancedQueue.clear();
		this.results.clear();
		ListNBT cards = reveal.func_150295_c("cards", 10);
		for (int i = 0; i < cards.size(); i++) {
			String result = "";
			// A card whose asset key fails to parse keeps an empty result id, so it still plays
			// and still counts toward expected.
			try {
				result = VirtualAssetKey.parse(
						cards.func_150305_b(i).func_74779_i("asset_key")).getResultId();
			} catch (RuntimeException ignored) {
			}
			CompoundNBT card = new CompoundNBT();
			card.func_74778_a("result_id", result);
			// A lone card plays 70 ticks and cards in a batch play 24 each. Through duration()
			// that is 3500 ms and 1200 ms, and 1200 ms is also the floor.
			card.func_74768_a("duration_ticks", cards.size() > 1 ? 24 : 70);
			this.enhancedQueue.addLast(card);
		}
		// expected is set to the full card count before the first card leaves the queue, so the
		// ribbon shows "1 / N".
		this.expected = this.enhancedQueue.size();
		this.current = this.enhancedQueue.pollFirst();
		this.currentStart = System.currentTimeMillis();
		// An empty card list leaves nothing to play, so the batch is acknowledged at once.
		if (this.current == null)
			RollScreen.acknowledgeBatch(id);
	}

	private void openEnhanced(ScrollHubScreen hub, int n) {
		// Clearing handledIntent lets the confirmation modal appear for whatever intent arrives
		// next, even one with an id already seen.
		results.clear(); handledIntent = "";
		CompoundNBT p = new CompoundNBT();
		p.func_74778_a("asset_key", ENHANCED_CREDIT);
		p.func_74768_a("count", n);
		// Only requests the open. The credits are spent after the player confirms the intent that
		// watchEnhancedIntent turns into a modal.
		TreasuryActions.bossDrop("review_open", p);
		hub.refreshSoon();
	}

	private void watchEnhancedIntent(ScrollHubScreen hub) {
		CompoundNBT intent = TreasuryActions.bossDrops().func_74775_l("open_intent");
		String id = intent.func_74779_i("intent_id");
		// Runs every frame. It shows a modal at most once per intent id, only when no other modal
		// is open, and only for enhanced credit products.
		if (intent.func_74767_n("active") && !id.isEmpty() && !id.equals(handledIntent) && !hub.hasModal()
				&& intent.func_74779_i("product_id").startsWith("enhanced_dna_roll_credit")) {
			// Recorded before the modal opens so the following frames do not stack a second modal
			// for the same intent.
			handledIntent = id;
			long amount = intent.func_74763_f("amount");
			ScrollModal seal = new ScrollModal(ScrollIcons.set("dna_enhanced"),
					"Open " + amount + " \u00d7 Enhanced DNA?", "Confirm within " + intent.func_74763_f("expires_seconds")
							+ "s.",
					"Break the seal", () -> {
						// The lambda captures this intent's id, so confirming always targets the
						// intent shown and never a newer one.
						TreasuryActions.bossDropId("confirm_open", "intent_id", id);
						hub.refreshSoon();
					})
					.gold().onCancel(() -> {
						TreasuryActions.bossDropId("cancel_intent", "intent_id", id);
						hub.refreshSoon();
					});
			seal.row("Opening", HubData.fmt(amount));
			// The remainder is floored at zero: 4 credits with an amount of 10 shows 0. It uses
			// the raw credit total, not enhancedCredits().
			seal.row("Remaining after opening", HubData.fmt(Math.max(0L,
					TreasuryActions.bossDrops().func_74763_f("dna_roll_credits") - amount)));
			seal.note("Opening is irreversible. Samples wait in your Boss Vault.");
			hub.openModal(seal);
		}
	}

	/**
	 * Keys the synced dna_options list by id. A repeated id keeps its first position but the last
	 * compound.
	 */
	private static Map<String, CompoundNBT> options() {
		Map<String, CompoundNBT> out = new LinkedHashMap<>();
		ListNBT list = dna().func_150295_c("dna_options", 10);
		for (int i = 0; i < list.size(); i++) {
			CompoundNBT o = list.func_150305_b(i);
			out.put(o.func_74779_i("id"), o);
		}
		return out;
	}

	// ---------------------------------------------------------------- the seal

	/** Parent natures a DNA id unions (empty = a basic nature). */
	static List<String> parents(String dnaId) {
		// With no registry node an empty list is returned, so callers treat unknown ids as basic
		// natures.
		JutsuTreeNode root = JutsuTreeRegistry.get("advanced_root_" + dnaId);
		return root == null ? new ArrayList<>() : root.getParentNatureKeys();
	}

	/**
	 * INNER and OUTER are ring radii in pixels. INNER also serves as the marker that tells inner
	 * stones apart in seal().
	 */
	private static final int INNER = 47;
	private static final int OUTER = 86;
	/** id -> { angle, radius }: where each nature stone sits on the seal. */
	private static final Map<String, int[]> PLACE = new LinkedHashMap<>();
	static {
		// The five inner stones sit 72° apart starting at -90, which is the top because screen y
		// grows downward. The eight outer stones sit 45° apart from -90 to 225.
		place("water", -90, INNER); place("wind", -18, INNER); place("earth", 54, INNER);
		place("lightning", 126, INNER); place("fire", 198, INNER);
		place("ice", -90, OUTER); place("scorch", -45, OUTER); place("magnet", 0, OUTER);
		place("dust", 45, OUTER); place("explosion", 90, OUTER); place("storm", 135, OUTER);
		place("lava", 180, OUTER); place("boil", 225, OUTER);
	}
	private static void place(String id, int angle, int r) { PLACE.put(id, new int[] { angle, r }); }

	static String stoneIcon(String dnaId) {
		// The release path is chosen only when the id has no advanced_root registry node, because
		// a missing node already makes parents() empty.
		boolean release = parents(dnaId).isEmpty() && JutsuTreeRegistry.get("advanced_root_" + dnaId) == null;
		return release ? "iceeramen:textures/items/" + dnaId + "release_icon.png"
				: "iceeramen:textures/items/nature_icon_" + dnaId + ".png";
	}

	/** Formats a percentage with up to two decimals, trailing zeros dropped. */
	static String odds(double percent) {
		// Locale.ROOT guarantees a '.' separator, which the trim loop relies on. 2.50 gives
		// "2.5%", 3.00 gives "3%", and 0.125 rounds to "0.13%".
		String s = String.format(Locale.ROOT, "%.2f", percent);
		// The loop stops once the dot is gone, so "10.00" becomes "10" and not "1".
		while (s.contains(".") && (s.endsWith("0") || s.endsWith(".")))
			s = s.substring(0, s.length() - 1);
		return s + "%";
	}

	private static int rank(String rarity) {
		List<String> order = Arrays.asList("unique", "mythic", "legendary", "epic", "rare", "uncommon", "common");
		// A lower index means rarer. Null or unknown rarities get 7, which ranks after common.
		int i = order.indexOf(rarity == null ? "" : rarity.toLowerCase(Locale.ROOT));
		return i < 0 ? order.size() : i;
	}

	private static long duration(CompoundNBT reveal) {
		// Ticks are converted at 50 ms each with a 1200 ms floor, so a reveal with no duration tag
		// still plays 1.2 s.
		return Math.max(1200L, reveal.func_74762_e("duration_ticks") * 50L);
	}

	@Override
	public boolean acceptReveal(ScrollHubScreen hub, CompoundNBT reveal) {
		String type = reveal.func_74779_i("type");
		long now = System.currentTimeMillis();
		if ("dna_identify".equals(type)) {
			// An enhanced batch still playing is closed out before the seal turns to decoding.
			if (enhanced && current != null) {
				RollScreen.acknowledgeBatch(enhancedBatch);
				enhancedQueue.clear();
				current = null;
				expected = 0;
			}
			enhanced = false;
			// A new sample arriving while one is still playing cuts it short, and its result is
			// recorded straight away.
			if (current != null) // still reading the one in hand
				results.add(current.func_74779_i("result_id"));
			else if (expected <= 0 || results.size() >= expected) { // fresh batch
				results.clear();
				expected = 1 + dna().func_74762_e("dna_identify_queue_remaining");
			}
			// The incoming reveal always becomes the sample in hand and restarts the timer.
			current = reveal;
			currentStart = now;
			return true;
		}
		if ("dna_recombine".equals(type)) {
			// A recombine plays independently of decoding. Resetting recombineDoneAt brings the
			// finished stamp back to the running state.
			recombining = reveal;
			recombineStart = now;
			recombineDoneAt = 0L;
			return true;
		}
		return false;
	}

	/** Moves on to the next queued sample once the current one has played;
	 *  an enhanced batch is acknowledged when its queue runs empty. */
	private void advance(long now) {
		// Outside enhanced mode the queue is empty, so once the sample's time is up current
		// becomes null and the seal shows the results.
		if (current != null && now - currentStart >= duration(current)) {
			results.add(current.func_74779_i("result_id"));
			current = enhancedQueue.pollFirst();
			currentStart = now;
			if (current == null && enhanced)
				RollScreen.acknowledgeBatch(enhancedBatch);
		}
		// The recombine is marked done when its duration ends, then cleared 2.4 s later. That is
		// how long the "+1" stamp stays.
		if (recombining != null && recombineDoneAt == 0L && now - recombineStart >= duration(recombining))
			recombineDoneAt = now;
		if (recombining != null && recombineDoneAt > 0L && now - recombineDoneAt > 2400L)
			recombining = null;
	}

	private void decode(ScrollHubScreen hub, int n) {
		// Decoding ×10 sets expected to 10. When the first reveal arrives, current is null and
		// results are empty, so acceptReveal keeps 10 instead of recomputing it.
		results.clear();
		current = null;
		expected = n;
		hub.send(new IceeMenuNetwork.IdentifyDnaC2SPacket(n, n > 1));
	}

	// ------------------------------------------------------------------ render

	@Override
	public void render(ScrollUi ui, ScrollHubScreen hub, int x, int y, int w, int h) {
		long now = System.currentTimeMillis();
		// State is advanced and the intent checked before drawing, so this frame shows the latest
		// sample and modal.
		advance(now);
		watchEnhancedIntent(hub);
		// The seal column is fixed at 412 px. The right column takes the rest minus a 12 px gap,
		// so a width of 700 leaves 276. Wisdom gets 150 px of it and recombine gets the height
		// below plus a 10 px gap.
		int lw = 412;
		sealPanel(ui, hub, x, y, lw, h, now);
		int rx = x + lw + 12;
		int rw = w - lw - 12;
		int wisdomH = 150;
		wisdom(ui, hub, rx, y, rw, wisdomH);
		recombine(ui, hub, rx, y + wisdomH + 10, rw, h - wisdomH - 10, now);
	}

	// ---------------------------------------------------------------- decoding seal

	private void sealPanel(ScrollUi ui, ScrollHubScreen hub, int x, int y, int w, int h, long now) {
		MatrixStack ms = ui.ms;
		CompoundNBT dna = dna();
		ScrollKit.card(ms, x, y, w, h);
		ScrollDraw.frame(ms, x, y, w, h, 1, 0xFF3A2E22);
		ScrollText.draw(ms, ScrollText.Face.LABEL, "Decoding Seal", x + 10, y + 8, 0xFF2A2118);
		boolean playing = current != null;
		int mx = x + 18 + ScrollText.width(ScrollText.Face.LABEL, "Decoding Seal");
		String[][] modes = {
				{ "lab.mode.unid", "UNIDENTIFIED" },
				{ "lab.mode.enh", "ENHANCED" } };
		// Flag 1 marks the active mode and 8 is always passed. 2 is the value the other buttons
		// pass when disabled, and here it is set while a sample plays.
		for (int i = 0; i < 2; i++) {
			boolean on = (i == 1) == enhanced;
			int mw = ScrollText.width(ScrollText.Face.BODY, modes[i][1]) + 12;
			ScrollWidgets.Style style = i == 1 ? ScrollWidgets.GOLD_BTN : HubSection.BLOODLINE.buttonStyle();
			if (ScrollWidgets.button(ui, modes[i][0], mx, y + 6, mw, 16, on ? style : ScrollWidgets.QUIET,
					modes[i][1], (on ? 1 : 0) | 8 | (playing ? 2 : 0)) && !on && !playing) {
				enhanced = i == 1;
				results.clear();
			}
			if (ui.hovered(modes[i][0]))
				ui.tooltip(i == 1 ? "Enhanced DNA"
						: "Unidentified DNA", i == 1
								? "Open enhanced DNA credits from your Boss Vault. Every stone shows the enhanced odds; samples wait in the Vault to be injected or traded."
								: "Decode unidentified samples. Every stone shows its odds; each sample always becomes a DNA.",
						ScrollIcons.set(i == 1 ? "dna_enhanced" : "dna_unid"));
			mx += mw + 4;
		}
		int stock = enhanced ? enhancedCredits() : dna.func_74762_e("unidentified_dna");
		String stockText = HubData.fmt(stock) + (enhanced ? " ENHANCED" : " UNIDENTIFIED");
		int sw = ScrollText.width(ScrollText.Face.BODY, stockText) + 22;
		// The stock badge is right-aligned with a 10 px margin and sized from its text plus 22 px
		// for the icon.
		int sx = x + w - 10 - sw;
		ScrollDraw.fill(ms, sx, y + 6, sw, 15, ScrollPalette.PAPER_LIT);
		ScrollDraw.frame(ms, sx, y + 6, sw, 15, 1, enhanced ? 0xFFD4A83A : HubSection.BLOODLINE.accent);
		ScrollIcons.draw(ms, hub.canvas(), ScrollIcons.set(enhanced ? "dna_enhanced" : "dna_unid"),
				sx + 2, y + 7, 13);
		ScrollText.draw(ms, ScrollText.Face.BODY, stockText, sx + 18, y + 10, 0xFF2A2118);

		int cx = x + w / 2;
		// The seal centre sits 146 px below the top. Its outer rim of 114 and shadow of 117 stay
		// inside the card, and the ribbon is placed 120 px below the centre.
		int cy = y + 30 + 116;
		seal(ui, hub, cx, cy, now);

		int ry = cy + 120;
		// Until the starter nature is rolled, unidentified mode shows the starter button in place
		// of the ribbon.
		if (!enhanced && !dna.func_74767_n("starter_nature_rolled")) {
			boolean busy = anyRollPending(dna);
			if (ScrollWidgets.iconButton(ui, "lab.starter", x + 10, ry, w - 20, 22,
					ScrollWidgets.LEAF_BTN, ScrollIcons.set("dna_unid"),
					busy ? "THE PAPER IS READING YOUR CHAKRA..." : "ROLL YOUR STARTER NATURE",
					busy ? 2 : 0) && !busy)
				Minecraft.func_71410_x().func_147108_a(new ChakraPaperScreen());
		} else {
			ribbon(ui, hub, x + 10, ry, w - 20, 22, now, stock);
		}

		// A sample playing on the seal also counts as pending, so the decode buttons stay off
		// until the animation ends.
		boolean pending = (enhanced ? enhancedBusy() : anyRollPending(dna)) || current != null;
		int by = ry + 28;
		// Four buttons share w - 20 with three 6 px gaps. A width of 412 makes each 93 px.
		int bw = (w - 20 - 18) / 4;
		String[] labels = enhanced ? new String[] { "\u00d71", "\u00d75", "\u00d710", "ALL" }
				: new String[] { "\u00d71", "\u00d710", "\u00d725", "ALL" };
		int[] counts = enhanced ? new int[] { 1, 5, 10, stock }
				: new int[] { 1, 10, 25, stock };
		for (int i = 0; i < 4; i++) {
			int n = counts[i];
			// Fixed counts need enough stock, while ALL only needs one. With a stock of 7, ×1 and
			// ALL · 7 are enabled and ×10 and ×25 are off.
			boolean off = pending || stock < 1 || (i < 3 && n > stock);
			String label = i == 3 && stock > 0 ? "ALL \u00b7 " + HubData.fmt(stock) : labels[i];
			int bx = x + 10 + i * (bw + 6);
			if (ScrollWidgets.button(ui, "lab.decode." + i, bx, by, bw, 22,
					enhanced ? ScrollWidgets.GOLD_BTN : HubSection.BLOODLINE.buttonStyle(), label, off ? 2 : 0) && !off) {
				if (enhanced)
					openEnhanced(hub, n);
				else
					decode(hub, n);
			}
			if (ui.hovered("lab.decode." + i)) {
				if (enhanced)
					ui.tooltip("Open " + (n == 1 ? "1 enhanced credit" : HubData.fmt(n) + " enhanced credits"),
							off && !pending && stock > 0 ? "You have " + HubData.fmt(stock) + " enhanced."
									: "Each credit becomes an enhanced DNA sample in your Boss Vault. You confirm before it opens.",
							ScrollIcons.set("dna_enhanced"));
				else
					ui.tooltip("Decode " + (n == 1 ? "1 sample" : HubData.fmt(n) + " samples"),
							off && !pending && stock > 0 ? "You have " + HubData.fmt(stock) + " unidentified."
									: "Each sample always becomes a DNA.",
							ScrollIcons.set("dna_unid"));
			}
		}
	}

	/** Draws the seal: basic natures on the inner ring, kekkei genkai on the
	 *  outer ring, linked to their parent natures. */
	private void seal(ScrollUi ui, ScrollHubScreen hub, int cx, int cy, long now) {
		MatrixStack ms = ui.ms;
		boolean decoding = current != null;
		// Results are highlighted only after the sample stops playing. During decoding only the
		// sweep marks a stone.
		boolean revealed = !decoding && !results.isEmpty();
		Map<String, CompoundNBT> opts = seen();
		int trim = enhanced ? 0xFFD4A83A : 0xFFA82E24;
		// tally counts each result id, so ten decodes yielding three fire give fire a count of 3.
		Map<String, Integer> tally = new HashMap<>();
		for (String r : results)
			tally.merge(r, 1, Integer::sum);

		ScrollDraw.disc(ms, cx + 3, cy + 3, 114, 0x40281408);
		ScrollDraw.disc(ms, cx, cy, 114, 0xFF2A2118);
		ScrollDraw.disc(ms, cx, cy, 110, ScrollPalette.WASHI);
		ScrollDraw.ring(ms, cx, cy, 108, enhanced ? 2 : 1, trim);
		ScrollDraw.disc(ms, cx, cy, 101, 0xFF2A2118);
		ScrollDraw.disc(ms, cx, cy, 100, ScrollTheme.paperTone(0xFFEFE3C4));
		ScrollDraw.disc(ms, cx, cy, 69, 0xFF2A2118);
		ScrollDraw.disc(ms, cx, cy, 67, ScrollPalette.WASHI);

		// The tick ring jumps in 12° steps, thirty per 1600 ms, which is one full turn. At 800 ms,
		// floor(15) × 12 gives 180°.
		double spin = decoding ? Math.floor((now - currentStart) % 1600L / 1600.0D * 30.0D) * 12.0D : 0.0D;
		// Sixty ticks are drawn 6° apart. Every 30° one starts closer to the centre and is drawn
		// thicker.
		for (int a = 0; a < 360; a += 6) {
			boolean big = a % 30 == 0;
			double ang = Math.toRadians(a + spin);
			int r0 = big ? 102 : 104;
			ScrollDraw.line(ms, cx + (int) Math.round(Math.cos(ang) * r0), cy + (int) Math.round(Math.sin(ang) * r0),
					cx + (int) Math.round(Math.cos(ang) * 107.0D), cy + (int) Math.round(Math.sin(ang) * 107.0D),
					big ? 2 : 1, 0, 0xFF2A2118);
		}

		// Inner stones are collected in PLACE order, which follows their angles, so joining each
		// to the next draws a pentagon.
		List<int[]> pent = new ArrayList<>();
		for (Map.Entry<String, int[]> e : PLACE.entrySet())
			if (e.getValue()[1] == INNER)
				pent.add(at(cx, cy, e.getKey()));
		for (int i = 0; i < pent.size(); i++) {
			int[] a = pent.get(i), b = pent.get((i + 1) % pent.size());
			ScrollDraw.line(ms, a[0], a[1], b[0], b[1], 2, 0, trim);
		}

		Set<String> litParents = new HashSet<>();
		for (String id : PLACE.keySet()) {
			List<String> par = parents(id);
			// A stone's parent links turn gold only when the stone is among the revealed results.
			// Those parents are then lit in the stone loop.
			boolean hot = revealed && tally.containsKey(id);
			for (String p : par) {
				if (!PLACE.containsKey(p))
					continue;
				int[] a = at(cx, cy, id), b = at(cx, cy, p);
				if (hot) {
					ScrollDraw.line(ms, a[0], a[1], b[0], b[1], 4, 0, 0xFF2A2118);
					ScrollDraw.line(ms, a[0], a[1], b[0], b[1], 2, 0, 0xFFE8B23A);
					litParents.add(p);
				} else {
					// Idle links are dashed. After a reveal, unlit links fade to a lower alpha so
					// the gold paths stand out.
					ScrollDraw.line(ms, a[0], a[1], b[0], b[1], 1, 3,
							ScrollPalette.withAlpha(0xFF8A6A40, revealed ? 80 : 176));
				}
			}
		}

		String sweepAt = null;
		if (decoding)
			sweepAt = sweep(current.func_74779_i("result_id"), now - currentStart, duration(current));

		String hover = null;
		for (String id : PLACE.keySet()) {
			int[] p = at(cx, cy, id);
			boolean inner = PLACE.get(id)[1] == INNER;
			// count stays zero until the reveal, so no stone is ringed or badged mid-decode except
			// the sweep stone.
			int count = revealed ? tally.getOrDefault(id, 0) : 0;
			// A parent is lit when a result uses it but it was not drawn itself. Stones that are
			// neither are dimmed.
			boolean parent = revealed && count == 0 && litParents.contains(id);
			boolean dim = revealed && count == 0 && !parent;

			ScrollDraw.disc(ms, p[0], p[1], 17, 0xFF2A2118);
			ScrollDraw.disc(ms, p[0], p[1], 15, ScrollPalette.PAPER);
			int size = inner ? 26 : 24;
			ScrollIcons.draw(ms, hub.canvas(), stoneIcon(id), p[0] - size / 2, p[1] - size / 2, size,
					dim ? 0x99B0A898 : 0xFFFFFFFF);
			if (count > 0 || id.equals(sweepAt)) {
				ScrollDraw.ring(ms, p[0], p[1], 21, 4, 0xFF2A2118);
				ScrollDraw.ring(ms, p[0], p[1], 20, 2, 0xFFE8B23A);
			} else if (parent) {
				ScrollDraw.ring(ms, p[0], p[1], 19, 1, 0xFFE8B23A);
			}
			// The odds tag appears only for ids present in the current table. Its fill is the
			// rarity colour, faded on dimmed stones.
			CompoundNBT o = opts.get(id);
			if (o != null) {
				String od = odds(o.func_74769_h("chance_percent"));
				int ow = ScrollText.width(ScrollText.Face.BODY, od) + 4;
				int ox = p[0] - ow / 2;
				int oy = p[1] + 12;
				ScrollDraw.fill(ms, ox - 1, oy - 1, ow + 2, 11, 0xFF2A2118);
				int oddsFill = ScrollPalette.rarity(o.func_74779_i("rarity"));
				ScrollDraw.fill(ms, ox, oy, ow, 9, dim ? ScrollPalette.withAlpha(oddsFill, 144) : oddsFill);
				ScrollText.draw(ms, ScrollText.Face.BODY, od, ox + 2, oy + 1, ScrollPalette.textOn(oddsFill));
			}
			// Count badges appear only for batches of more than one. They sit on the outward side,
			// left of stones that lie left of the centre.
			if (count > 0 && results.size() > 1) {
				String b = "\u00d7" + count;
				int bw = ScrollText.width(ScrollText.Face.BODY, b) + 5;
				int bx = p[0] < cx ? p[0] - 16 - bw : p[0] + 12;
				ScrollDraw.fill(ms, bx - 1, p[1] - 23, bw + 2, 12, 0xFF4E100C);
				ScrollDraw.fill(ms, bx, p[1] - 22, bw, 10, 0xFFA82E24);
				ScrollText.draw(ms, ScrollText.Face.BODY, b, bx + 3, p[1] - 21, 0xFFFBF3E4);
			}
			if (ui.region("lab.stone." + id, p[0] - 17, p[1] - 17, 34, 34))
				hover = id;
		}

		// Centre socket: the pulsing sample while decoding, then the tally
		// (several results) or the single decoded DNA.
		ScrollDraw.disc(ms, cx, cy, 25, 0xFF2A2118);
		ScrollDraw.disc(ms, cx, cy, 23, ScrollPalette.PAPER);
		ScrollDraw.ring(ms, cx, cy, 20, 1, trim);
		String socket = ScrollIcons.set(enhanced ? "dna_enhanced" : "dna_unid");
		if (decoding) {
			// While decoding, the sample icon alternates every 200 ms between 36 and 32 px.
			int pulse = ((now - currentStart) / 200L) % 2L == 0L ? 36 : 32;
			ScrollIcons.draw(ms, hub.canvas(), socket, cx - pulse / 2, cy - pulse / 2, pulse);
		} else if (revealed && results.size() > 1) {
			ScrollText.drawCentered(ms, ScrollText.Face.LABEL, "\u00d7" + results.size(), cx, cy - 10, 0xFF2A2118);
			ScrollText.drawCentered(ms, ScrollText.Face.BODY, enhanced ? "SEALED" : "DECODED", cx, cy + 4, 0xFF4A3B2A);
		} else {
			// With exactly one result the socket shows that DNA's icon. With none it shows the
			// mode's sample icon.
			String icon = revealed ? ScrollIcons.set("dna_" + results.get(0)) : socket;
			ScrollIcons.draw(ms, hub.canvas(), icon, cx - 18, cy - 18, 36);
		}

		if (hover != null) {
			CompoundNBT o = opts.get(hover);
			List<String> par = parents(hover);
			// Parents are joined with " + ". The implant line appears only when the entry has that
			// tag, which enhancedOptions always sets.
			StringBuilder body = new StringBuilder(par.isEmpty() ? "Basic nature" : "");
			for (String p : par)
				body.append(body.length() == 0 ? "" : " + ").append(JutsuData.words(p));
			if (o != null) {
				body.append("\n").append(odds(o.func_74769_h("chance_percent")))
						.append(enhanced ? " per enhanced open \u00b7 " : " per decode \u00b7 ")
						.append(o.func_74779_i("rarity"));
				if (o.func_74764_b("implant_percent"))
					body.append("\nImplant success: ").append(odds(o.func_74769_h("implant_percent")));
			}
			ui.tooltip(o == null ? JutsuData.words(hover) + " DNA" : o.func_74779_i("display"),
					body.toString(), ScrollIcons.set("dna_" + hover));
		}
	}

	/**
	 * Polar to screen coordinates. Angle 0 points right and 90 points down, so water at (-90, 47)
	 * lands at (cx, cy - 47).
	 */
	private int[] at(int cx, int cy, String id) {
		int[] p = PLACE.get(id);
		double a = Math.toRadians(p[0]);
		return new int[] { cx + (int) Math.round(Math.cos(a) * p[1]), cy + (int) Math.round(Math.sin(a) * p[1]) };
	}

	/** Which stone the reader sits on at this point of the decode: it laps the
	 *  seal, slowing down, and ends on the target. */
	private String sweep(String target, long elapsed, long durationMs) {
		List<String> order = new ArrayList<>(PLACE.keySet());
		order.sort((a, b) -> {
			// Adding 450 mod 360 shifts angles by 90, so the top (-90) sorts first and the order
			// runs clockwise. Ice and water tie at the top, and the radius puts inner before
			// outer.
			int pa = (PLACE.get(a)[0] + 450) % 360, pb = (PLACE.get(b)[0] + 450) % 360;
			return pa != pb ? Integer.compare(pa, pb) : Integer.compare(PLACE.get(a)[1], PLACE.get(b)[1]);
		});
		int n = order.size();
		// Samples of 2.5 s or longer make two laps and shorter ones make one.
		int laps = durationMs >= 2500L ? 2 : 1;
		// The extra target index plus one makes the last step land on the target. An unknown
		// target gives index -1, clamped to 0, so the sweep ends on the first stone.
		int steps = laps * n + Math.max(0, order.indexOf(target)) + 1;
		double[] times = new double[steps];
		double t = 0.15;
		for (int i = 0; i < steps; i++) {
			times[i] = t;
			// Step gaps grow from 0.03 toward about 0.14 along a 2.2 power curve, so the reader
			// slows as it nears the end.
			t += 0.03 + 0.11 * Math.pow((double) i / steps, 2.2);
		}
		// Times are scaled so the final step falls at 80% of the duration, leaving the last fifth
		// resting on the target.
		double scale = (durationMs * 0.8 / 1000.0) / times[steps - 1];
		double e = elapsed / 1000.0;
		String at = null;
		// Returns the stone of the last step already reached. Before the first step (0.15 × scale)
		// it is null and no stone is marked.
		for (int i = 0; i < steps; i++)
			if (times[i] * scale <= e)
				at = order.get(i % n);
		return at;
	}

	/** Status ribbon under the seal: progress while decoding, otherwise the
	 *  rarest result of the batch. */
	private void ribbon(ScrollUi ui, ScrollHubScreen hub, int x, int y, int w, int h, long now, int stock) {
		MatrixStack ms = ui.ms;
		Map<String, CompoundNBT> opts = seen();
		if (current != null) {
			String text = enhanced ? "The seal is opening the enhanced credit..."
					: "The seal is reading the sample...";
			if (expected > 1)
				text += "  " + Math.min(expected, results.size() + 1) + " / " + expected;
			ScrollText.drawCentered(ms, ScrollText.Face.BODY, text, x + w / 2, y + 8, 0xFF4A3B2A);
			return;
		}
		if (results.isEmpty()) {
			String idle = enhanced
					? (stock > 0 ? "Choose how many enhanced credits to open."
					: "No enhanced DNA credits. Buy them in Treasury \u203a Shop or earn them from bosses.")
					: (stock > 0 ? "Choose how many samples to decode."
					: "No unidentified DNA left. Buy more in Treasury \u203a Shop.");
			ScrollText.drawCentered(ms, ScrollText.Face.BODY, idle, x + w / 2, y + 8, 0xFF4A3B2A);
			return;
		}
		String best = results.get(0);
		// The rarest result wins, and ties keep the earlier one. An id missing from the table
		// never replaces the best and is never replaced while it is the best.
		for (String r : results) {
			CompoundNBT a = opts.get(r), b = opts.get(best);
			if (a != null && b != null && rank(a.func_74779_i("rarity")) < rank(b.func_74779_i("rarity")))
				best = r;
		}
		CompoundNBT o = opts.get(best);
		String name = o == null ? JutsuData.words(best) + " DNA" : o.func_74779_i("display");
		String rar = o == null ? "" : o.func_74779_i("rarity").toUpperCase(Locale.ROOT);
		List<String> par = parents(best);
		String sub;
		// For a batch the title becomes the count and the subtitle names the rarest display. A
		// single result lists its parent natures instead.
		if (results.size() > 1) {
			name = results.size() + " samples";
			sub = "RAREST: " + (o == null ? best : o.func_74779_i("display")).toUpperCase(Locale.ROOT);
		} else {
			StringBuilder b = new StringBuilder();
			for (String p : par)
				b.append(b.length() == 0 ? "" : " + ").append(p.toUpperCase(Locale.ROOT));
			sub = par.isEmpty() ? "BASIC NATURE" : b.toString();
		}
		ScrollKit.washi(ms, x, y, w, h);
		ScrollDraw.frame(ms, x, y, w, h, 2, 0xFF2A2118);
		// The content width is estimated so the row can be centred, with the left edge kept at
		// least 6 px inside.
		int total = 22 + ScrollText.width(ScrollText.Face.LABEL, name) + 6
				+ ScrollKit.chipWidth(rar) + 6 + ScrollText.width(ScrollText.Face.BODY, sub) + 8
				+ ScrollText.width(ScrollText.Face.LABEL, "DECODED") + 10;
		int tx = x + Math.max(6, (w - total) / 2);
		ScrollIcons.draw(ms, hub.canvas(), ScrollIcons.set("dna_" + best), tx, y + 3, 16);
		tx += 22;
		// Each draw returns the x where the text ended, which becomes the next start after a gap.
		tx = ScrollText.draw(ms, ScrollText.Face.LABEL, name, tx, y + 6, 0xFF2A2118) + 6;
		if (!rar.isEmpty())
			tx += ScrollKit.chip(ms, tx, y + 6, rar, ScrollPalette.rarity(rar)) + 6;
		tx = ScrollText.draw(ms, ScrollText.Face.BODY, sub, tx, y + 8, 0xFF4A3B2A) + 8;
		ScrollKit.stamp(ms, tx, y + 2, enhanced ? "SEALED" : "DECODED", enhanced ? 0xFF9C7420 : 0xFFA82E24);
		if (enhanced && ui.region("lab.ribbon", x, y, w, h))
			ui.tooltip("In your Boss Vault",
					"Enhanced samples wait in Treasury \u203a Vault: inject one there, or trade it.",
					ScrollIcons.set("dna_enhanced"));
	}

	// -------------------------------------------------------------------- wisdom

	private void wisdom(ScrollUi ui, ScrollHubScreen hub, int x, int y, int w, int h) {
		MatrixStack ms = ui.ms;
		CompoundNBT dna = dna();
		int xp = dna.func_74762_e("wisdom_xp");
		int node = dna.func_74762_e("wisdom_node");
		ScrollKit.washi(ms, x, y, w, h);
		ScrollDraw.frame(ms, x, y, w, h, 2, 0xFF3A2E22);
		ScrollText.draw(ms, ScrollText.Face.LABEL, "Wisdom", x + 10, y + 8, 0xFF2A2118);
		int ty = ScrollText.drawWrapped(ms, ScrollText.Face.BODY,
				"Every injection attempt, taken or rejected, raises your injection odds. " + xp
						+ (xp == 1 ? " attempt" : " attempts") + " so far. Decoding always succeeds.",
				x + 10, y + 24, w - 20, 10, 3, 0xFF4A3B2A);

		int[] th = ShinobiDnaService.WISDOM_THRESHOLDS;
		int kx0 = x + 18, kx1 = x + w - 18;
		int ky = ty + 10;
		ScrollDraw.fill(ms, kx0, ky - 1, kx1 - kx0, 3, ScrollPalette.PAPER_LINE);
		// The bar fills up to the current node, clamped to the track. With five thresholds and
		// node 2 it fills half. The track needs at least two thresholds, since it divides by
		// length minus one.
		int litTo = kx0 + (kx1 - kx0) * Math.max(0, Math.min(th.length - 1, node)) / (th.length - 1);
		ScrollDraw.fill(ms, kx0, ky - 1, litTo - kx0, 3, HubSection.BLOODLINE.accent);
		for (int i = 0; i < th.length; i++) {
			int kx = kx0 + (kx1 - kx0) * i / (th.length - 1);
			// Each marker lights from xp against its own threshold, separately from the node used
			// for the bar.
			boolean reached = xp >= th[i];
			ScrollKit.octagon(ms, kx - 7, ky - 7, 15, 4, 0xFF2A2118);
			ScrollKit.octagon(ms, kx - 6, ky - 6, 13, 3, reached ? HubSection.BLOODLINE.light : ScrollPalette.PAPER_LIT);
			ScrollText.drawCentered(ms, ScrollText.Face.BODY, String.valueOf(i), kx, ky - 3,
					reached ? ScrollTheme.onFill(0xFF2A2118) : 0xFF6E5B42);
			ScrollText.drawCentered(ms, ScrollText.Face.BODY, String.valueOf(th[i]), kx, ky + 11, 0xFF6E5B42);
		}

		int ry = ky + 24;
		int rw = (w - 26) / 2;
		readout(ms, x + 10, ry, rw, "NATURE INJECTION", ShinobiDnaService.getInjectionChancePercentForNode(true, node));
		readout(ms, x + 16 + rw, ry, rw, "KEKKEI GENKAI", ShinobiDnaService.getInjectionChancePercentForNode(false, node));
		String next;
		// The next-step text shows how much each chance rises at the next node. At the last node
		// it switches to the peak message.
		if (node + 1 < th.length) {
			double dn = ShinobiDnaService.getInjectionChancePercentForNode(true, node + 1)
					- ShinobiDnaService.getInjectionChancePercentForNode(true, node);
			double dk = ShinobiDnaService.getInjectionChancePercentForNode(false, node + 1)
					- ShinobiDnaService.getInjectionChancePercentForNode(false, node);
			next = "NEXT AT " + th[node + 1] + " ATTEMPTS: +" + odds(dn) + " / +" + odds(dk);
		} else {
			next = "WISDOM IS AT ITS PEAK";
		}
		ScrollText.drawFit(ms, ScrollText.Face.BODY, next, x + 10, ry + 36, w - 20, 0xFF6E5B42);
		if (ui.region("lab.wisdom", x, y, w, h)) {
			String tip = node + 1 < th.length ? "Next milestone at " + th[node + 1] + " attempts."
					: "Wisdom is at its peak.";
			ui.tooltip("Wisdom " + node + " / " + (th.length - 1), tip, ScrollIcons.set("dna_unid"));
		}
	}

	/**
	 * A 30 px tile with a label and the percentage formatted by odds().
	 */
	private void readout(MatrixStack ms, int x, int y, int w, String label, double percent) {
		ScrollDraw.fill(ms, x, y, w, 30, ScrollPalette.PAPER_LIT);
		ScrollDraw.frame(ms, x, y, w, 30, 1, ScrollPalette.PAPER_LINE);
		ScrollText.drawFit(ms, ScrollText.Face.BODY, label, x + 5, y + 4, w - 10, 0xFF4A3B2A);
		ScrollText.draw(ms, ScrollText.Face.LABEL, odds(percent), x + 5, y + 15, HubSection.BLOODLINE.accent);
	}

	// ------------------------------------------------------------ deliberate rite

	static final String ENHANCED_CREDIT = "enhanced_dna_roll_credit:credit";
	/**
	 * Result ids of the current batch in the order they finished playing. They feed the tally,
	 * ribbon and socket.
	 */
	private final List<String> results = new ArrayList<>();
	private boolean enhanced; private String enhancedBatch = ""; private final Deque<CompoundNBT> enhancedQueue = new ArrayDeque<>();
	private String handledIntent = "";
	/**
	 * current is the reveal on the seal, started at currentStart in wall-clock ms. expected is the
	 * batch size behind the "n / N" progress.
	 */
	private CompoundNBT current; private long currentStart; private int expected;
	/**
	 * The DNA picked for recombining. It is empty when no owned DNA has enough samples.
	 */
	private String recombineId = "";
	private CompoundNBT recombining; private long recombineStart; private long recombineDoneAt;

	private void recombine(ScrollUi ui, ScrollHubScreen hub, int x, int y, int w, int h, long now) {
		MatrixStack ms = ui.ms;
		CompoundNBT dna = dna();
		// Ten samples fill the five-by-two grid below exactly.
		int cost = 10;
		ScrollKit.washi(ms, x, y, w, h);
		ScrollDraw.frame(ms, x, y, w, h, 2, 0xFF3A2E22);
		ScrollText.draw(ms, ScrollText.Face.LABEL, "Recombine", x + 10, y + 8, 0xFF2A2118);
		ScrollText.drawWrapped(ms, ScrollText.Face.BODY,
				"Fuse " + cost + " identified samples of one kind into 1 fresh unidentified sample.",
				x + 10, y + 24, w - 20, 10, 2, 0xFF4A3B2A);

		ListNBT col = dna.func_150295_c("collection", 10);
		Map<String, CompoundNBT> owned = new LinkedHashMap<>();
		for (int i = 0; i < col.size(); i++) {
			CompoundNBT c = col.func_150305_b(i);
			owned.put(c.func_74779_i("id"), c);
		}
		// A selection is kept while it still has enough samples. Otherwise the first owned DNA
		// with at least the cost is picked, or none.
		if (!owned.containsKey(recombineId) || owned.get(recombineId).func_74762_e("count") < cost) {
			recombineId = "";
			for (CompoundNBT c : owned.values())
				if (c.func_74762_e("count") >= cost) {
					recombineId = c.func_74779_i("id");
					break;
				}
		}
		int px = x + 10, py = y + 48;
		for (CompoundNBT c : owned.values()) {
			String id = c.func_74779_i("id");
			// Chips stop where the row would overflow, and later DNAs are not drawn or selectable.
			if (px + 22 > x + w - 10)
				break;
			boolean ok = c.func_74762_e("count") >= cost;
			boolean sel = id.equals(recombineId);
			boolean hov = ui.region("lab.rk." + id, px, py, 22, 22);
			ScrollDraw.fill(ms, px, py, 22, 22, sel ? HubSection.BLOODLINE.light : ScrollPalette.PAPER_LIT);
			ScrollDraw.frame(ms, px, py, 22, 22, sel ? 2 : 1,
					sel ? HubSection.BLOODLINE.accent : (hov && ok ? 0xFF9C7420 : ScrollPalette.PAPER_LINE));
			ScrollIcons.draw(ms, hub.canvas(), ScrollIcons.set("dna_" + id), px + 3, py + 3, 16,
					ok ? 0xFFFFFFFF : 0x80FFFFFF);
			if (hov)
				ui.tooltip(c.func_74779_i("display"),
						"You have " + c.func_74762_e("count") + "." + (ok ? "" : " Recombining needs " + cost + "."),
						ScrollIcons.set("dna_" + id));
			// Only DNAs with enough samples can be selected.
			if (ok && ui.clicked("lab.rk." + id))
				recombineId = id;
			px += 25;
		}
		if (owned.isEmpty())
			ScrollText.draw(ms, ScrollText.Face.BODY, "No identified DNA yet.", x + 10, py + 7, 0xFF6E5B42);

		// The rite: a five-by-two grid of samples, an arrow, and the fresh sample.
		String shown = recombining != null ? recombining.func_74779_i("result_id") : recombineId;
		CompoundNBT sel = owned.get(shown);
		int have = sel == null ? 0 : sel.func_74762_e("count");
		int gy = py + 32;
		int gx = x + (w - 172) / 2;
		// prog is -1 when idle, the elapsed fraction while running and 1 after done. At 0.45, four
		// slots show as spent.
		float prog = recombining == null ? -1F
				: recombineDoneAt > 0L ? 1F : (float) (now - recombineStart) / (float) duration(recombining);
		for (int i = 0; i < cost; i++) {
			int ix = gx + i % 5 * 20, iy = gy + i / 5 * 20;
			String icon = shown.isEmpty() ? ScrollIcons.set("dna_unid")
					: ScrollIcons.set("dna_" + shown);
			boolean gone = prog >= 0F && i < (int) (prog * cost);
			if (gone)
				ScrollDraw.dashedFrame(ms, ix + 1, iy + 1, 16, 16, 2, 0xFFB89B6A);
			else if (prog < 0F && (shown.isEmpty() || i >= have))
				ScrollIcons.silhouette(ms, icon, ix, iy, 18, ScrollPalette.withAlpha(0xFF2A2118, 64));
			else
				ScrollIcons.draw(ms, hub.canvas(), icon, ix, iy, 18);
		}
		ScrollText.draw(ms, ScrollText.Face.LABEL, "\u2192", gx + 104, gy + 13, 0xFF2A2118);
		boolean done = recombineDoneAt > 0L;
		// The fresh sample is faded while the rite runs and drawn fully when idle or done.
		ScrollIcons.draw(ms, hub.canvas(), ScrollIcons.set("dna_unid"), gx + 122, gy + 2, 36,
				!(prog < 0F) && !done ? 0x60FFFFFF : 0xFFFFFFFF);
		if (done)
			ScrollKit.stamp(ms, gx + 116, gy + 30, "+1", 0xFF3E7B4A);
		String caption = shown.isEmpty() ? "PICK A DNA WITH " + cost + " SAMPLES"
				: cost + " \u00d7 " + (sel == null ? JutsuData.words(shown) + " DNA"
						: sel.func_74779_i("display")).toUpperCase(Locale.ROOT) + " \u2192 1 UNIDENTIFIED";
		ScrollText.drawCentered(ms, ScrollText.Face.BODY,
				ScrollText.fit(ScrollText.Face.BODY, caption, w - 20), x + w / 2, gy + 48, 0xFF4A3B2A);

		// Disabled with no selection, while a roll is pending, or while a rite is still running.
		boolean off = recombineId.isEmpty() || anyRollPending(dna) || (recombining != null && !done);
		if (ScrollWidgets.button(ui, "lab.recombine", x + 10, y + h - 30, w - 20, 22,
				ScrollWidgets.SEAL, "RECOMBINE", off ? 2 : 0) && !off) {
			// recombineId is non-empty here, so it came from owned this frame and c is present.
			// The id is copied so the modal sends the DNA that was confirmed.
			CompoundNBT c = owned.get(recombineId);
			String id = recombineId;
			hub.openModal(new ScrollModal(ScrollIcons.set("dna_" + id), "Recombine " + c.func_74779_i("display") + "?",
					"The samples are used up.", "Recombine",
					() -> hub.send(new IceeMenuNetwork.RecombineDnaC2SPacket(id)))
							.row("You use", cost + " " + c.func_74779_i("display"))
							.row("You have", HubData.fmt(c.func_74762_e("count")))
							.row("You get", "1 Unidentified DNA"));
		}
	}
}
