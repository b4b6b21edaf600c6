/*
 * Draws and drives the management ledger for one mining facility. It keeps the latest
 * MiningFacilityGuiSnapshot for a fixed facility id and redraws the canvas from it on every
 * renderCanvas call. func_231023_e_ pulls state from MiningFacilityClientState and
 * MiningFacilityClientActions: it closes the screen on invalidation, blocks mutations after an
 * expired request or a terminal session, swaps in newer snapshots and turns action results into
 * footer status text. Buttons only send requests through MiningFacilityClientActions, so the
 * values shown change only when a new snapshot arrives. Two tabs share the canvas: management
 * (operations, upkeep or repair, upgrade) and an admin village-assignment view gated by
 * canShowAdminMode.
 */
package net.mcreator.iceeramen.gui.shinobi;

import com.mojang.blaze3d.matrix.MatrixStack;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.mcreator.iceeramen.client.facilities.MiningFacilityClientActions;
import net.mcreator.iceeramen.client.facilities.MiningFacilityClientState;
import net.mcreator.iceeramen.client.facilities.MiningFacilityGuiSnapshot;
import net.mcreator.iceeramen.gui.scroll.ScrollIcons;
import net.mcreator.iceeramen.gui.scroll.ScrollKit;
import net.mcreator.iceeramen.gui.scroll.ScrollModal;
import net.mcreator.iceeramen.gui.scroll.ScrollPalette;
import net.mcreator.iceeramen.gui.scroll.ScrollScreen;
import net.mcreator.iceeramen.gui.scroll.ScrollText;
import net.mcreator.iceeramen.gui.scroll.ScrollUi;
import net.mcreator.iceeramen.gui.scroll.ScrollWidgets;
import net.mcreator.iceeramen.gui.scroll.ledger.LedgerKit;
import net.mcreator.iceeramen.systems.facilities.MiningFacilityNetwork;
import net.minecraft.util.text.StringTextComponent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Player-facing management for one physical mining facility.
 */
@OnlyIn(Dist.CLIENT)
public final class MiningFacilityManagementScreen extends ScrollScreen {
	/**
	 * Headline drawn in the upkeep section in place of the buffer, burn-rate and deposit controls
	 * when the resource is self-sustaining.
	 */
	public static final String SELF_SUSTAINING_COPY =
			"Self-Sustaining - No Chakra Ore Upkeep";

	private static final int CHAKRA = 0xFF3E7FB8;
	/**
	 * Prints up to two decimals and drops trailing zeros: 2.5 prints "2.5", 3.0 prints "3" and
	 * 1.256 prints "1.26".
	 */
	private static final DecimalFormat RATE_FORMAT = new DecimalFormat("0.##");

	/**
	 * Fixed at construction. Every incoming snapshot, invalidation, expired request and action
	 * result is matched against this id, so events for other facilities are ignored.
	 */
	private final UUID facilityId;
	/**
	 * Set in the constructor and replaced only by acceptAuthoritativeSnapshot, which rejects null,
	 * so it is never null.
	 */
	private MiningFacilityGuiSnapshot snapshot;
	private String requestStatus = "";
	/**
	 * 1 marks success, 0 a neutral or waiting message and -1 a failure. It only picks the footer
	 * colour while requestStatus is non-empty.
	 */
	private int requestTone;
	/**
	 * Guards func_231164_f_ so MiningFacilityClientActions.close is called at most once. It is
	 * also set when the server invalidated the facility, so no close is sent in that case.
	 */
	private boolean closeSent;
	/**
	 * While non-null, mutationAvailable is false and every mutating button is held back. It clears
	 * only when a snapshot arrives carrying a different management session id.
	 */
	private UUID invalidManagementSessionId;
	private Tab activeTab;
	/**
	 * null means nothing is staged. An empty string stages Personal / Unassigned, and any other
	 * value is a village id.
	 */
	private String pendingAssignmentId;

	public MiningFacilityManagementScreen(MiningFacilityGuiSnapshot snapshot) {
		super(new StringTextComponent("Mining Facility"));
		// The facility id comes from the snapshot, so a null snapshot is rejected rather than left
		// to fail later.
		if (snapshot == null) throw new IllegalArgumentException("Mining facility screen requires a snapshot.");
		this.facilityId = snapshot.getFacilityId();
		this.snapshot = snapshot;
		this.activeTab = Tab.MANAGEMENT;
	}

	@Override
	protected void func_231160_c_() {
		super.func_231160_c_();
		// Admin becomes the opening tab only for an admin-eligible viewer who cannot manage, and
		// only while the facility is not awaiting repair. When admin mode is not available at all,
		// the tab is forced back to management. Otherwise the current tab is kept.
		if (canShowAdminMode(snapshot) && !snapshot.canManage() && !snapshot.isAwaitingRepair()) {
			activeTab = Tab.ADMIN;
		} else if (!canShowAdminMode(snapshot)) {
			activeTab = Tab.MANAGEMENT;
		}
	}

	@Override
	public void func_231023_e_() {
		super.func_231023_e_();
		// Checked first, and it returns before any other state is touched. closeSent is set before
		// closing so func_231164_f_ does not send a close for a facility the server already
		// dropped.
		if (MiningFacilityClientState.consumeFacilityInvalidation(facilityId)) {
			closeSent = true;
			if (field_230706_i_ != null) field_230706_i_.func_147108_a(null);
			return;
		}
		// An expired pending request for this facility marks its session as invalid, both here and
		// in the client state. Mutations stay blocked until acceptAuthoritativeSnapshot sees a
		// snapshot with a different session id.
		MiningFacilityClientActions.PendingRequest expired = MiningFacilityClientActions.expirePendingRequest(
				System.nanoTime());
		if (expired != null && facilityId.equals(expired.getFacilityId())) {
			invalidManagementSessionId = expired.getManagementSessionId();
			MiningFacilityClientState.invalidateManagementSession(expired.getFacilityId(),
					expired.getManagementSessionId());
			status("The server did not confirm this request. Step away and open the facility again before trying again.",
					-1);
		}
		// The snapshot refresh runs before the action result is read, so a stale-session block set
		// just above may be lifted in the same pass if a fresh session has already arrived.
		acceptAuthoritativeSnapshot(MiningFacilityClientState.getSnapshot(facilityId));
		MiningFacilityGuiSnapshot.ActionResult result = MiningFacilityClientActions.consumeActionResult(facilityId);
		if (result != null) {
			// Maps the result onto the tone: success gives 1, a no-op gives 0 and anything else
			// gives -1.
			status(resultMessage(result), result.isSuccess() ? 1 : result.isNoOp() ? 0 : -1);
			if (result.isSuccess()
					&& (result.getAction() == MiningFacilityNetwork.FacilityAction.ASSIGN_VILLAGE
					|| result.getAction() == MiningFacilityNetwork.FacilityAction.UNASSIGN_VILLAGE)) {
				// Drops the staged village once the server applies an assign or unassign, so the
				// grid no longer shows a pending choice.
				pendingAssignmentId = null;
			}
			// A terminal result blocks mutations the same way an expired request does, until a new
			// session arrives.
			if (result.isTerminalSession()) invalidManagementSessionId = result.getManagementSessionId();
		}
		// These corrections run after the snapshot update. A facility that is now awaiting repair,
		// or a viewer who lost admin eligibility, falls back to management, and the staged choice
		// is discarded.
		if (snapshot.isAwaitingRepair() && activeTab == Tab.ADMIN) {
			activeTab = Tab.MANAGEMENT;
			pendingAssignmentId = null;
		}
		if (activeTab == Tab.ADMIN && !canShowAdminMode(snapshot)) {
			activeTab = Tab.MANAGEMENT;
			pendingAssignmentId = null;
		}
	}

	/** Swaps in a different snapshot for this facility without touching tab, selection or dialogs. */
	private boolean acceptAuthoritativeSnapshot(MiningFacilityGuiSnapshot authoritative) {
		// Receiving the same reference means nothing is new. Snapshots for another facility id are
		// ignored.
		if (authoritative == null || authoritative == snapshot || !facilityId.equals(authoritative.getFacilityId())) {
			return false;
		}
		snapshot = authoritative;
		// A new snapshot with no session, or with the same stale session id, leaves the mutation
		// block in place.
		if (invalidManagementSessionId != null && authoritative.hasManagementSession()
				&& !invalidManagementSessionId.equals(authoritative.getManagementSessionId())) {
			invalidManagementSessionId = null;
		}
		return true;
	}

	@Override
	public boolean func_231177_au__() {
		return false;
	}

	@Override
	public void func_231164_f_() {
		// Clears the flag before calling close, so any re-entry into this method skips the second
		// close.
		if (!closeSent) {
			closeSent = true;
			MiningFacilityClientActions.close(snapshot);
		}
		super.func_231164_f_();
	}

	/** Closes through the client when available, otherwise runs the close handler directly. */
	private void closeManagementScreen() {
		// Without field_230706_i_, the close handler is called directly so the close request is
		// still sent.
		if (field_230706_i_ != null) field_230706_i_.func_147108_a(null);
		else func_231164_f_();
	}

	@Override
	protected void renderCanvas(ScrollUi ui) {
		// Reads the snapshot once into view and passes the same object to every section drawn in
		// this pass.
		MiningFacilityGuiSnapshot view = snapshot;
		int accent = accent(view);
		boolean adminModeVisible = canShowAdminMode(view);
		// The admin layout needs all three conditions: the admin tab is selected, admin mode is
		// allowed, and the facility is not awaiting repair.
		boolean admin = activeTab == Tab.ADMIN && adminModeVisible && !view.isAwaitingRepair();
		// Every mutating button's enable check includes this. It is false while the session is
		// marked invalid or while any facility request is still pending.
		boolean mutationAvailable = invalidManagementSessionId == null
				&& !MiningFacilityClientActions.isMutationPending();
		String title = view.getResource().getDisplayName() + " Mining Facility";
		LedgerKit.shell(ui, accent, view.getOutputItemId(),
				"LEDGER \u00b7 " + view.getResource().getDisplayName().toUpperCase(java.util.Locale.ROOT) + " WORKS",
				title, "Owner: " + view.getOwnerVillage() + "   \u00b7   Tier " + roman(view.getTier())
						+ " / " + roman(view.getMaxTier()),
				ledgerStatus(view), displayState(view.getOperationalState()));
		if (ScrollWidgets.button(ui, "mf.close", 834, 40, 70, 20, ScrollWidgets.QUIET,
				"CLOSE", 8)) closeManagementScreen();
		// Collect is not drawn on the admin tab. Its flag stays 8 only when mutations are
		// available, a session exists and canCollect is true; otherwise 2 is added.
		if (!admin && ScrollWidgets.button(ui, "mf.collect", 744, 40, 84, 20, ScrollWidgets.LEAF_BTN,
				"COLLECT",
				8 | ((mutationAvailable && view.hasManagementSession() && view.canCollect()) ? 0 : 2))) send("collect");

		if (adminModeVisible) {
			if (LedgerKit.tab(ui, "mf.tab.management", 56, 110, "MANAGEMENT", accent, !admin)) {
				selectTab(Tab.MANAGEMENT);
			}
			// The admin tab is not offered while the facility awaits repair, matching the fallback
			// in func_231023_e_.
			if (!view.isAwaitingRepair() && LedgerKit.tab(ui, "mf.tab.admin", 172, 80, "ADMIN", 0xFF9C7420, admin)) {
				selectTab(Tab.ADMIN);
			}
		}
		if (admin) {
			LedgerKit.book(ui.ms, 0xFF9C7420, false);
			renderAdmin(ui, view, accent, mutationAvailable);
		} else {
			LedgerKit.book(ui.ms, accent, true);
			renderOperations(ui, view, accent);
			// While awaiting repair, the damaged summary takes the upkeep slot in the left column
			// and the repair panel takes the upgrade slot in the right column.
			if (view.isAwaitingRepair()) {
				renderDamagedSummary(ui.ms, view);
				renderRepair(ui, view, mutationAvailable);
			} else {
				renderUpkeep(ui, view, mutationAvailable);
				renderUpgrade(ui, view, accent, mutationAvailable);
			}
		}

		String footer;
		// Footer priority runs: last request status, then the admin hint, then the repair reason,
		// then the management lock, then the collect reason, and finally the key hint.
		if (!requestStatus.isEmpty()) footer = requestStatus;
		else if (admin) footer = adminFooter(view);
		else if (view.isAwaitingRepair()) {
			footer = view.getRepairDisabledReason().isEmpty()
					? "Repair restores this facility to full current-tier health." : view.getRepairDisabledReason();
		} else if (!view.canManage()) {
			footer = view.getManagementDisabledReason().isEmpty()
					? "Facility management is currently unavailable." : view.getManagementDisabledReason();
		} else if (!view.getCollectDisabledReason().isEmpty()) {
			footer = "Collect disabled: " + view.getCollectDisabledReason();
		} else footer = "Hold " + interactionKeyName() + " at the facility to collect stored output.";
		// A grey-brown default is used when there is no request status. Otherwise the colour is
		// green for tone above 0, red below 0 and dark brown for 0.
		LedgerKit.footer(ui.ms, footer,
				requestStatus.isEmpty() ? 0xFF6E5B42 : requestTone > 0 ? 0xFF3E7B4A : requestTone < 0 ? 0xFF7A1C16
						: 0xFF4A3B2A);
	}

	private void renderOperations(ScrollUi ui, MiningFacilityGuiSnapshot view, int accent) {
		MatrixStack ms = ui.ms;
		// The left column starts at x 68 and the right column at x 500. Both are 392 wide.
		int x = 68, y = 122;
		LedgerKit.heading(ms, x, y, 392, "FACILITY OPERATIONS", accent,
				displayState(view.getOperationalState()), stateColor(view));
		LedgerKit.row(ms, x, y + 22, 392, "Integrity", whole(view.getHealth()) + " / "
				+ whole(view.getMaxHealth()) + " HP", 0xFF2A2118);
		LedgerKit.bar(ms, x, y + 33, 392, view.getHealth(), view.getMaxHealth(), healthColor(view));

		ScrollKit.medallion(ms, x, y + 48, 22, accent, ScrollPalette.PAPER_LIT);
		ScrollIcons.draw(ms, ui.canvas, view.getOutputItemId(), x + 3, y + 51, 16);
		LedgerKit.row(ms, x + 28, y + 50, 364, view.getResource().getOutputName() + " Storage",
				view.getStoredOutput() + " / " + view.getOutputCapacity(), 0xFF2A2118);
		LedgerKit.bar(ms, x + 28, y + 61, 364, view.getStoredOutput(), view.getOutputCapacity(), accent);

		ScrollKit.well(ms, x, y + 76, 392, 34);
		ScrollText.draw(ms, ScrollText.Face.BODY, "Production", x + 8, y + 82, 0xFF6E5B42);
		LedgerKit.right(ms, ScrollText.Face.LABEL,
				RATE_FORMAT.format(view.getProductionPerHour()) + " "
						+ view.getResource().getOutputName() + " / hour", x + 392 - 8, y + 80, 240,
				ScrollPalette.darken(accent, 0.35F));
		ScrollText.drawFit(ms, ScrollText.Face.BODY,
				"Average: 1 output every " + formatProductionInterval(view.getAverageProductionIntervalTicks())
						+ "   \u00b7   " + RATE_FORMAT.format(view.getProductionMultiplier()) + "x tier rate",
				x + 8, y + 96, 376, 0xFF4A3B2A);
		// The paused line is drawn only when the snapshot gives a reason, and it is clipped to the
		// 392-pixel column.
		if (!view.getProductionPausedReason().isEmpty()) {
			ScrollText.drawCentered(ms, ScrollText.Face.BODY,
					ScrollText.fit(ScrollText.Face.BODY, "Paused: " + view.getProductionPausedReason(), 392),
					x + 196, y + 116, 0xFF9C7420);
		}
	}

	private void renderUpkeep(ScrollUi ui, MiningFacilityGuiSnapshot view, boolean mutationAvailable) {
		MatrixStack ms = ui.ms;
		int x = 68, y = 254;
		LedgerKit.heading(ms, x, y, 392, "CHAKRA ORE UPKEEP", CHAKRA,
				view.getResource().isSelfSustaining() ? "" : "Inventory: " + view.getPlayerChakraOre() + " ore",
				0xFF4A3B2A);
		// A self-sustaining resource returns early, so no buffer rows and no deposit or withdraw
		// buttons are drawn.
		if (view.getResource().isSelfSustaining()) {
			ScrollKit.well(ms, x + 16, y + 30, 360, 50);
			ScrollText.drawCentered(ms, ScrollText.Face.LABEL,
					ScrollText.fit(ScrollText.Face.LABEL, SELF_SUSTAINING_COPY, 344), x + 196, y + 42,
					ScrollPalette.darken(CHAKRA, 0.2F));
			ScrollText.drawCentered(ms, ScrollText.Face.BODY,
					ScrollText.fit(ScrollText.Face.BODY,
							"This facility produces without consuming Chakra Ore.", 344), x + 196, y + 62, 0xFF6E5B42);
			return;
		}

		ScrollKit.medallion(ms, x, y + 22, 22, CHAKRA, ScrollPalette.PAPER_LIT);
		ScrollIcons.draw(ms, ui.canvas, "iceeramen:chakra_ore", x + 3, y + 25, 16);
		LedgerKit.row(ms, x + 28, y + 22, 364, "Uncommitted buffer",
				view.getUpkeepBuffer() + " / " + view.getUpkeepCapacity() + " ore", 0xFF2A2118);
		LedgerKit.bar(ms, x + 28, y + 33, 364, view.getUpkeepBuffer(), view.getUpkeepCapacity(), CHAKRA);
		LedgerKit.row(ms, x, y + 50, 392, "Burn rate",
				"1 ore / " + formatTicks(view.getUpkeepIntervalTicks()) + " operating", 0xFF2A2118);
		LedgerKit.row(ms, x, y + 63, 392, "Committed funded time", formatTicks(view.getFundedTicks()), 0xFF2A2118);
		LedgerKit.row(ms, x, y + 76, 392, "Total operating time", formatTicks(view.getTotalFundedTicks()),
				view.getTotalFundedTicks() > 0L ? 0xFF3E7B4A : 0xFF7A1C16);
		// Only the first matching hint is shown: management lock, then full buffer, then no ore in
		// the inventory.
		String availability = "";
		if (!view.canManage()) availability = "Management locked";
		else if (view.getUpkeepBuffer() >= view.getUpkeepCapacity()) availability = "Buffer full";
		else if (view.getPlayerChakraOre() <= 0L) availability = "No Chakra Ore available";
		if (!availability.isEmpty()) {
			LedgerKit.right(ms, ScrollText.Face.BODY, availability, x + 392, y + 90, 392, 0xFF9C7420);
		}

		// The three buttons are 126 wide with 6-pixel gaps, placed at x 68, 200 and 332, ending at
		// 458 inside the 392-wide column.
		int by = 434, third = 126;
		// Deposit needs the player to hold ore and the buffer to have room. Both deposit buttons
		// share this condition.
		boolean deposit = mutationAvailable && view.canManage() && view.hasManagementSession()
				&& view.getPlayerChakraOre() > 0L && view.getUpkeepBuffer() < view.getUpkeepCapacity();
		if (ScrollWidgets.button(ui, "mf.deposit_one", x, by, third, 26,
				ScrollWidgets.Style.dye(ScrollPalette.lighten(CHAKRA, 0.25F), CHAKRA,
						ScrollPalette.darken(CHAKRA, 0.30F)), "DEPOSIT ONE",
				8 | (deposit ? 0 : 2))) {
			send("deposit_one");
		}
		if (ScrollWidgets.button(ui, "mf.deposit_all", x + third + 6, by, third, 26,
				ScrollWidgets.Style.dye(ScrollPalette.lighten(CHAKRA, 0.25F), CHAKRA,
						ScrollPalette.darken(CHAKRA, 0.30F)), "DEPOSIT ALL",
				8 | (deposit ? 0 : 2))) {
			send("deposit_all");
		}
		// Withdraw needs only a non-empty buffer and does not depend on the player's ore.
		boolean withdraw = mutationAvailable && view.canManage() && view.hasManagementSession()
				&& view.getUpkeepBuffer() > 0L;
		if (ScrollWidgets.button(ui, "mf.withdraw", x + (third + 6) * 2, by, third, 26,
				ScrollWidgets.QUIET, "WITHDRAW BUFFER", 8 | (withdraw ? 0 : 2))) {
			send("withdraw");
		}
	}

	private void renderDamagedSummary(MatrixStack ms, MiningFacilityGuiSnapshot view) {
		int x = 68, y = 254;
		LedgerKit.heading(ms, x, y, 392, "FACILITY DISABLED", 0xFFA82E24, "", 0xFF6E5B42);
		ScrollText.drawWrapped(ms, ScrollText.Face.BODY, "This structure remains placed but cannot produce, collect, use upkeep, or upgrade until repaired.",
				x, y + 24, 392, 11, 3, 0xFF7A1C16);
		// Shows source and current tier when a raid lowered the tier; for example, source 3 and
		// current 2 gives "Raid tier loss: Tier III to Tier II".
		String tierHistory = view.wasDowngradedByRaid()
				? "Raid tier loss: Tier " + roman(view.getRepairSourceTier()) + " to Tier " + roman(view.getTier())
				: "Tier " + roman(view.getTier()) + " retained - no tier loss";
		LedgerKit.row(ms, x, y + 62, 392, "Tier", tierHistory,
				view.wasDowngradedByRaid() ? 0xFF9C7420 : 0xFF3E7B4A);
		LedgerKit.row(ms, x, y + 76, 392, "Repair result",
				whole(view.getRepairTargetHealth()) + " / " + whole(view.getMaxHealth()) + " HP", 0xFF2A2118);
	}

	private void renderRepair(ScrollUi ui, MiningFacilityGuiSnapshot view, boolean mutationAvailable) {
		MatrixStack ms = ui.ms;
		int x = 500, y = 122;
		LedgerKit.heading(ms, x, y, 392, "FACILITY REPAIR", 0xFFA82E24,
				"AWAITING REPAIR", 0xFFA82E24);
		LedgerKit.row(ms, x, y + 22, 392, "Current integrity",
				whole(view.getHealth()) + " / " + whole(view.getMaxHealth()) + " HP", 0xFF7A1C16);
		LedgerKit.row(ms, x, y + 36, 392, "After repair",
				whole(view.getRepairTargetHealth()) + " / " + whole(view.getMaxHealth()) + " HP", 0xFF3E7B4A);
		if (view.isFallbackAutoRepairScheduled()) {
			ScrollText.drawCentered(ms, ScrollText.Face.LABEL,
					"Automatic repair in " + formatCountdown(view.getFallbackAutoRepairRemainingTicks()),
					x + 196, y + 54, 0xFF9C7420);
		}
		LedgerKit.heading(ms, x, y + 76, 392, "REPAIR COST", 0xFFA82E24, "STATUS / REQUIRED", 0xFF6E5B42);
		int ly = y + 98;
		for (MiningFacilityGuiSnapshot.MaterialCost cost : view.getRepairCosts()) {
			// This is one facility-wide flag, read for every row. When it is true, every material
			// shows SECURED and counts as satisfied, whatever its own affordability.
			boolean materialSecured = view.areRepairMaterialsCommitted();
			boolean materialSatisfied = materialSecured || cost.isAffordable();
			LedgerKit.cost(ui, x, ly, 392, cost.getItemId(), cost.getDisplayName(),
					materialSecured ? "SECURED / " + cost.getRequired()
							: cost.getAvailable() + " / " + cost.getRequired(), materialSatisfied);
			ly += 26;
		}
		// The Ryo row has three states: committed shows PAID, secured shows SECURED, and otherwise
		// it shows the player's Ryo against the cost. Satisfaction comes from the snapshot, not
		// from this comparison.
		LedgerKit.cost(ui, x, ly, 392, ScrollIcons.set("cur_ryo"), "Ryo",
				view.isRepairRyoCommitted() ? "PAID / " + view.getRepairRyoCost()
						: view.isRepairRyoSecured() ? "SECURED / " + view.getRepairRyoCost()
						: view.getPlayerRyo() + " / " + view.getRepairRyoCost(), view.isRepairRyoSatisfied());
		String reason = view.getRepairDisabledReason();
		// A generic shortfall message is used only when the server supplied no reason and the
		// repair is not affordable.
		if (reason.isEmpty() && !view.canAffordRepair()) reason = "Missing required repair resources or Ryo.";
		if (!reason.isEmpty()) {
			ScrollText.drawCentered(ms, ScrollText.Face.BODY,
					ScrollText.fit(ScrollText.Face.BODY, reason, 392), x + 196, 420, 0xFF7A1C16);
		}
		if (ScrollWidgets.button(ui, "mf.repair", x, 434, 392, 28, ScrollWidgets.SEAL,
				"REPAIR FACILITY",
				mutationAvailable && view.canRepair() && view.hasManagementSession() ? 0 : 2)) {
			send("repair");
		}
	}

	private void renderUpgrade(ScrollUi ui, MiningFacilityGuiSnapshot view, int accent, boolean mutationAvailable) {
		MatrixStack ms = ui.ms;
		int x = 500, y = 122;
		boolean next = view.hasNextTier();
		// With a next tier, for example at tier 2, the header reads "Tier II  ->  III". Otherwise
		// it reads MAX TIER, and the panel returns after the stamp.
		LedgerKit.heading(ms, x, y, 392, "FACILITY UPGRADE", 0xFFD4A83A,
				next ? "Tier " + roman(view.getTier()) + "  ->  " + roman(view.getTier() + 1) : "MAX TIER",
				next ? 0xFF9C7420 : 0xFF3E7B4A);
		if (!next) {
			ScrollText.drawCentered(ms, ScrollText.Face.LABEL,
					"This facility has reached its maximum upgrade tier.", x + 196, y + 60, 0xFF3E7B4A);
			ScrollKit.stamp(ms, x + 196 - 42, y + 86, "MAX TIER", 0xFF3E7B4A);
			return;
		}
		// The three cards are 125 wide with 8-pixel gaps, placed at x 500, 633 and 766. The last
		// ends at 891, inside the 892 column edge.
		int cw = 125;
		LedgerKit.deltaCard(ms, x, y + 22, cw, "INTEGRITY",
				whole(view.getMaxHealth()) + " -> " + whole(view.getNextMaxHealth()),
				signed(view.getNextMaxHealth() - view.getMaxHealth()));
		LedgerKit.deltaCard(ms, x + cw + 8, y + 22, cw, "STORAGE",
				view.getOutputCapacity() + " -> " + view.getNextOutputCapacity(),
				signed(view.getNextOutputCapacity() - view.getOutputCapacity()));
		LedgerKit.deltaCard(ms, x + (cw + 8) * 2, y + 22, cw, "PRODUCTION",
				RATE_FORMAT.format(view.getProductionPerHour()) + " -> "
						+ RATE_FORMAT.format(view.getNextProductionPerHour()) + "/h",
				signed(view.getNextProductionAbsoluteBoostPerHour()) + "/h ("
						+ signedPercent(view.getNextProductionPercentBoost()) + ")");
		int ly = y + 84;
		// The next-upkeep row is skipped for self-sustaining resources. That shifts the cost
		// heading and rows up by 16.
		if (!view.getResource().isSelfSustaining()) {
			LedgerKit.row(ms, x, ly, 392, "Next upkeep",
					"1 / " + formatTicks(view.getNextUpkeepIntervalTicks())
							+ "   \u00b7   buffer " + view.getNextUpkeepCapacity(), 0xFF2A2118);
			ly += 16;
		}
		LedgerKit.heading(ms, x, ly + 4, 392, "UPGRADE COST", 0xFFD4A83A, "AVAILABLE / REQUIRED", 0xFF6E5B42);
		ly += 26;
		for (MiningFacilityGuiSnapshot.MaterialCost cost : view.getUpgradeCosts()) {
			LedgerKit.cost(ui, x, ly, 392, cost.getItemId(), cost.getDisplayName(),
					cost.getAvailable() + " / " + cost.getRequired(), cost.isAffordable());
			ly += 26;
		}
		// Ryo affordability here is worked out locally from the player's Ryo and the upgrade cost,
		// unlike the material rows, which use each cost's flag.
		LedgerKit.cost(ui, x, ly, 392, ScrollIcons.set("cur_ryo"), "Ryo",
				view.getPlayerRyo() + " / " + view.getUpgradeRyoCost(),
				view.getPlayerRyo() >= view.getUpgradeRyoCost());
		// The server's reason wins. The fallbacks are else-linked, so the management reason
		// appears only when the upgrade is affordable.
		String reason = view.getUpgradeDisabledReason();
		if (reason.isEmpty() && !view.canAffordUpgrade()) {
			reason = "Missing required resources or Ryo.";
		} else if (reason.isEmpty() && !view.canManage()) {
			reason = view.getManagementDisabledReason().isEmpty()
					? "Management is unavailable."
					: view.getManagementDisabledReason();
		}
		if (!reason.isEmpty()) {
			ScrollText.drawCentered(ms, ScrollText.Face.BODY,
					ScrollText.fit(ScrollText.Face.BODY, reason, 392), x + 196, 420, 0xFF7A1C16);
		}
		if (ScrollWidgets.button(ui, "mf.upgrade", x, 434, 392, 28, ScrollWidgets.GOLD_BTN,
				"UPGRADE TO TIER " + roman(view.getTier() + 1),
				mutationAvailable && view.canUpgrade() && view.hasManagementSession() ? 0 : 2)) {
			// The button only opens a confirmation. The "upgrade" request is sent from the modal's
			// callback.
			confirmUpgrade(view);
		}
	}

	private void confirmUpgrade(MiningFacilityGuiSnapshot view) {
		// The modal lists each material's required amount, the Ryo cost and the production change.
		// It uses the view captured when the button was clicked.
		ScrollModal modal = new ScrollModal(view.getOutputItemId(), "Upgrade the facility?",
				"Tier " + roman(view.getTier()) + "  ->  " + roman(view.getTier() + 1), "UPGRADE",
				() -> send("upgrade"));
		for (MiningFacilityGuiSnapshot.MaterialCost cost : view.getUpgradeCosts()) {
			modal.row(cost.getDisplayName(), Long.toString(cost.getRequired()));
		}
		modal.row("Ryo", Long.toString(view.getUpgradeRyoCost()));
		modal.row("Production", RATE_FORMAT.format(view.getProductionPerHour()) + " -> "
				+ RATE_FORMAT.format(view.getNextProductionPerHour()) + " / hour");
		openModal(modal.gold());
	}

	private void renderAdmin(ScrollUi ui, MiningFacilityGuiSnapshot view, int accent, boolean mutationAvailable) {
		MatrixStack ms = ui.ms;
		int x = 68, w = 824, y = 122;
		LedgerKit.heading(ms, x, y, w, "FACILITY VILLAGE ASSIGNMENT", 0xFFD4A83A,
				view.canAdminAssign() ? "ADMIN AUTHORIZED" : "ADMIN READ ONLY",
				view.canAdminAssign() ? 0xFF3E7B4A : 0xFF7A1C16);
		LedgerKit.row(ms, x, y + 24, w, "Current owner", view.getOwnerVillage(), 0xFF2A2118);
		LedgerKit.row(ms, x, y + 38, w, "Canonical assignment", villageDisplay(view, view.getAssignedVillageId()), 0xFF9C7420);
		ScrollIcons.face(ms, view.getPlacerId(), x + w - 10, y + 50, 10);
		LedgerKit.row(ms, x, y + 52, w - 16, "Original placer",
				LedgerKit.playerName(view.getPlacerId()), 0xFF2A2118);

		LedgerKit.heading(ms, x, y + 76, w, "ASSIGN TO VILLAGE", 0xFFD4A83A, "Choose, then confirm", 0xFF6E5B42);
		List<LedgerKit.Choice> choices = new ArrayList<>();
		// Village options come first, and an empty-id choice for Personal / Unassigned is appended
		// last, which stageAssignment and confirmAssignment treat as unassign.
		for (MiningFacilityGuiSnapshot.VillageOption option : view.getVillageOptions()) {
			choices.add(new LedgerKit.Choice(option.getId(), option.getDisplayName()));
		}
		choices.add(new LedgerKit.Choice("", "Personal / Unassigned"));
		String picked = LedgerKit.villageGrid(ui, "mf.village.", x + 20, y + 102, w - 40, choices,
				pendingAssignmentId, view.getAssignedVillageId(), accent,
				mutationAvailable && view.canAdminAssign());
		// villageGrid returns non-null only when a choice is clicked. Clicking stages it and
		// clears any old status text, but sends nothing.
		if (picked != null) stageAssignment(picked);

		int by = 434;
		// Splits the inner width into two buttons with a 12-pixel gap: (824 - 40 - 12) / 2 = 386.
		int bw = (w - 40 - 12) / 2;
		if (ScrollWidgets.button(ui, "mf.assign.cancel", x + 20, by, bw, 28, ScrollWidgets.QUIET,
				"CANCEL SELECTION",
				(pendingAssignmentId != null && mutationAvailable) ? 0 : 2)) {
			pendingAssignmentId = null;
			requestStatus = "";
		}
		// Confirm also requires the staged id to differ from the current assignment, so re-picking
		// the existing village cannot be sent.
		boolean confirmOpen = pendingAssignmentId != null
				&& !pendingAssignmentId.equals(view.getAssignedVillageId())
				&& mutationAvailable && view.canAdminAssign() && view.hasManagementSession();
		if (ScrollWidgets.button(ui, "mf.assign.confirm", x + 20 + bw + 12, by, bw, 28,
				ScrollWidgets.LEAF_BTN, "CONFIRM ASSIGNMENT",
				confirmOpen ? 0 : 2)) {
			confirmAssignment();
		}
	}

	/**
	 * Shows the server's reason when assignment is not allowed. Otherwise it tells the admin to
	 * pick a village, or names the staged one.
	 */
	private String adminFooter(MiningFacilityGuiSnapshot view) {
		if (!view.canAdminAssign()) {
			return view.getAdminAssignmentDisabledReason().isEmpty()
					? "Village assignment is currently unavailable."
					: view.getAdminAssignmentDisabledReason();
		}
		if (pendingAssignmentId == null) {
			return "Select a village or Personal / Unassigned, then confirm the change.";
		}
		return "Selected " + villageDisplay(view, pendingAssignmentId)
				+ ". Click Confirm Assignment to apply it.";
	}

	/**
	 * Null or empty maps to Personal / Unassigned. A known id gets its display name plus "
	 * Village", and an unknown id is shown as given.
	 */
	private String villageDisplay(MiningFacilityGuiSnapshot view, String villageId) {
		if (villageId == null || villageId.isEmpty()) return "Personal / Unassigned";
		for (MiningFacilityGuiSnapshot.VillageOption option : view.getVillageOptions()) {
			if (option.getId().equals(villageId)) return option.getDisplayName() + " Village";
		}
		return villageId;
	}

	private void selectTab(Tab tab) {
		// Switching tabs discards the staged village and status text. Admin is refused when
		// canShowAdminMode fails.
		if (tab == null || tab == activeTab) return;
		if (tab == Tab.ADMIN && !canShowAdminMode(snapshot)) return;
		activeTab = tab;
		pendingAssignmentId = null;
		requestStatus = "";
	}

	private void stageAssignment(String villageId) {
		// Null is stored as the empty string, so a staged value is never confused with nothing
		// staged.
		pendingAssignmentId = villageId == null ? "" : villageId;
		requestStatus = "";
	}

	private void confirmAssignment() {
		if (pendingAssignmentId == null || !canShowAdminMode(snapshot)) return;
		// The empty string means unassign. Any other staged id is sent as an assign.
		boolean sent = pendingAssignmentId.isEmpty()
				? MiningFacilityClientActions.unassignVillage(snapshot)
				: MiningFacilityClientActions.assignVillage(snapshot, pendingAssignmentId);
		// On refusal, the message says whether another request is pending or assignment is simply
		// unavailable.
		if (sent) status("Assignment request sent. Waiting for the server...", 0);
		else status(MiningFacilityClientActions.isMutationPending()
				? "Another facility request is still waiting for the server."
				: "Facility assignment is unavailable.", -1);
	}

	/**
	 * Re-evaluated on every call. It needs the snapshot's admin flag plus conditions on
	 * field_230706_i_.field_71439_g, so it can change while the screen stays open.
	 */
	private boolean canShowAdminMode(MiningFacilityGuiSnapshot view) {
		return view != null && view.isFacilityAdmin() && field_230706_i_ != null
				&& field_230706_i_.field_71439_g != null && field_230706_i_.field_71439_g.func_184812_l_()
				&& !field_230706_i_.field_71439_g.func_175149_v();
	}

	private void send(String action) {
		// The failure text follows a set priority: a stale session, then a pending request, then
		// an unavailable network.
		if (MiningFacilityClientActions.send(snapshot, action)) {
			status("Request sent. Waiting for the server...", 0);
		} else {
			status(invalidManagementSessionId != null
							? "Step away and open the facility again before trying again."
							: MiningFacilityClientActions.isMutationPending()
									? "Another facility request is still waiting for the server."
									: "Facility network is unavailable.",
					-1);
		}
	}

	private void status(String text, int tone) {
		// Null text is stored as empty, which renderCanvas reads as no status.
		requestStatus = text == null ? "" : text;
		requestTone = tone;
	}

	/**
	 * A non-empty server message always wins. Successful deposits that accepted a positive amount
	 * report that amount, for example "Deposited 5 Chakra Ore.".
	 */
	private static String resultMessage(MiningFacilityGuiSnapshot.ActionResult result) {
		if (result == null) return "";
		if (!result.getMessage().isEmpty()) return result.getMessage();
		if (result.isSuccess()) {
			if ((result.getAction() == MiningFacilityNetwork.FacilityAction.DEPOSIT_ONE
					|| result.getAction() == MiningFacilityNetwork.FacilityAction.DEPOSIT_ALL)
					&& result.getAcceptedAmount() > 0L) {
				return "Deposited " + result.getAcceptedAmount() + " Chakra Ore.";
			}
			return "Facility request completed.";
		}
		return result.isNoOp() ? "No facility changes were made." : "The facility request was rejected.";
	}

	private static LedgerKit.Status ledgerStatus(MiningFacilityGuiSnapshot view) {
		String state = view.getOperationalState();
		// Raid states are checked before repair states, so a capturing facility reads as under
		// raid even when it awaits repair.
		if ("CAPTURING".equals(state) || "VULNERABLE".equals(state)) return LedgerKit.Status.UNDER_RAID;
		if (view.isAwaitingRepair() || "AWAITING_REPAIR".equals(state) || "RECONSTRUCTING".equals(state)) {
			return LedgerKit.Status.DISABLED;
		}
		if ("RECOVERING".equals(state) || !view.getProductionPausedReason().isEmpty()) {
			return LedgerKit.Status.PAUSED;
		}
		return LedgerKit.Status.OPERATING;
	}

	/**
	 * Any resource not listed falls back to the chakra blue.
	 */
	private static int accent(MiningFacilityGuiSnapshot view) {
		switch (view.getResource()) {
			case COAL:
				return 0xFF5F6874;
			case IRON:
				return 0xFF9AA6B2;
			case GOLD:
				return 0xFFD4A83A;
			case CHAKRA:
				return CHAKRA;
			case AEROGEL:
				return 0xFF7FB6BE;
			case BRIMSTONE:
				return 0xFF8D654F;
			case FIREWOOD:
				return 0xFFA87843;
			case IRONWOOD:
				return 0xFF51596B;
			case PEARLSTONE:
				return 0xFF8592D0;
			case STORMSTEEL:
				return 0xFF536D8C;
			default:
				return CHAKRA;
		}
	}

	/**
	 * Follows ledgerStatus's order but checks only state strings. isAwaitingRepair alone does not
	 * turn the colour red here.
	 */
	private static int stateColor(MiningFacilityGuiSnapshot view) {
		String state = view.getOperationalState();
		if ("CAPTURING".equals(state) || "VULNERABLE".equals(state)) return 0xFFA82E24;
		if ("AWAITING_REPAIR".equals(state) || "RECONSTRUCTING".equals(state)) return 0xFFA82E24;
		if ("RECOVERING".equals(state) || !view.getProductionPausedReason().isEmpty()) return 0xFF9C7420;
		return 0xFF3E7B4A;
	}

	private static int healthColor(MiningFacilityGuiSnapshot view) {
		// Zero or negative max health gives a ratio of 0, which shows red. For example, 30/100 is
		// 0.3 and shows gold, while 25/100 shows red.
		double ratio = view.getMaxHealth() <= 0.0D ? 0.0D : view.getHealth() / view.getMaxHealth();
		return ratio <= 0.25D ? 0xFFA82E24 : ratio <= 0.50D ? 0xFFD4A83A : 0xFF3E7B4A;
	}

	/**
	 * Null or blank shows IDLE. Otherwise the text is trimmed and underscores become spaces, so
	 * "AWAITING_REPAIR" shows "AWAITING REPAIR".
	 */
	private static String displayState(String state) {
		return state == null || state.trim().isEmpty() ? "IDLE"
				: state.trim().replace('_', ' ');
	}

	/**
	 * Rounds half up through Math.round: 99.5 prints "100".
	 */
	private static String whole(double value) {
		return Long.toString(Math.round(value));
	}

	private static String signed(double delta) {
		// Values within 0.005 of zero print "-". For example, 0.004 gives "-" and 1.5 gives
		// "+1.5".
		if (Math.abs(delta) < 0.005D) return "-";
		return (delta > 0.0D ? "+" : "") + RATE_FORMAT.format(delta);
	}

	private static String signed(long delta) {
		if (delta == 0L) return "-";
		return (delta > 0L ? "+" : "") + delta;
	}

	private static String signedPercent(double percent) {
		// Near zero prints "0%". For example, 12.5 gives "+12.5%" and -3 gives "-3%".
		if (Math.abs(percent) < 0.005D) return "0%";
		return (percent > 0.0D ? "+" : "") + RATE_FORMAT.format(percent) + "%";
	}

	/**
	 * Treats 20 ticks as one second and drops the remainder. Negative input becomes 0s. For
	 * example, 75000 ticks is 3750 s, which prints "1h 2m", and 1300 ticks is 65 s, which prints
	 * "1m 5s".
	 */
	private static String formatTicks(long ticks) {
		long totalSeconds = Math.max(0L, ticks) / 20L;
		if (totalSeconds >= 3600L) {
			long hours = totalSeconds / 3600L;
			long minutes = (totalSeconds % 3600L) / 60L;
			return minutes == 0L ? hours + "h" : hours + "h " + minutes + "m";
		}
		if (totalSeconds >= 60L) {
			long minutes = totalSeconds / 60L;
			long seconds = totalSeconds % 60L;
			return seconds == 0L ? minutes + "m" : minutes + "m " + seconds + "s";
		}
		return totalSeconds + "s";
	}

	private static String formatProductionInterval(double ticks) {
		// Averages can be fractional: 70 ticks prints "3.5s".
		double seconds = Math.max(0.0D, ticks) / 20.0D;
		return RATE_FORMAT.format(seconds) + "s";
	}

	private static String formatCountdown(long ticks) {
		// Adding 19 rounds up to whole seconds, so 1 tick shows "0:01" and 1201 ticks is 61 s,
		// which shows "1:01".
		long totalSeconds = (Math.max(0L, ticks) + 19L) / 20L;
		long minutes = totalSeconds / 60L;
		long seconds = totalSeconds % 60L;
		return minutes + ":" + (seconds < 10L ? "0" : "") + seconds;
	}

	private String interactionKeyName() {
		// Falls back to fixed text when any link in the key lookup chain is null.
		if (field_230706_i_ == null || field_230706_i_.field_71474_y == null
				|| field_230706_i_.field_71474_y.field_151445_Q == null) {
			return "the inventory key";
		}
		return field_230706_i_.field_71474_y.field_151445_Q.getKey().func_237520_d_().getString()
				.toUpperCase(java.util.Locale.ROOT);
	}

	private static String roman(int tier) {
		// Tiers 1 to 4 become numerals. Any other value, including 0 or 5, prints as a plain
		// number.
		switch (tier) {
			case 1:
				return "I";
			case 2:
				return "II";
			case 3:
				return "III";
			case 4:
				return "IV";
			default:
				return Integer.toString(tier);
		}
	}

	private enum Tab {
		MANAGEMENT,
		ADMIN
	}
}
