/*
 * Renders a pasture ledger from a PastureGuiSnapshot and turns clicks into requests through
 * PastureClientActions. On each call of func_231023_e_ the screen expires a stale pending request,
 * adopts the newest snapshot from PastureClientState, and turns any finished action result into a
 * status line with a tone. renderCanvas draws the shell and tab strip, then either the admin
 * assignment page or the livestock, wheat and upgrade panels, and finally the footer. Every
 * mutating button is gated by one flag: the management session must not have been marked invalid,
 * and no other pasture mutation may be pending.
 */
package net.mcreator.iceeramen.gui.shinobi;

import com.mojang.blaze3d.matrix.MatrixStack;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.mcreator.iceeramen.client.pasture.PastureClientActions;
import net.mcreator.iceeramen.client.pasture.PastureClientState;
import net.mcreator.iceeramen.client.pasture.PastureGuiSnapshot;
import net.mcreator.iceeramen.gui.scroll.ScrollIcons;
import net.mcreator.iceeramen.gui.scroll.ScrollKit;
import net.mcreator.iceeramen.gui.scroll.ScrollModal;
import net.mcreator.iceeramen.gui.scroll.ScrollPalette;
import net.mcreator.iceeramen.gui.scroll.ScrollScreen;
import net.mcreator.iceeramen.gui.scroll.ScrollText;
import net.mcreator.iceeramen.gui.scroll.ScrollUi;
import net.mcreator.iceeramen.gui.scroll.ScrollWidgets;
import net.mcreator.iceeramen.gui.scroll.ledger.LedgerKit;
import net.minecraft.util.text.StringTextComponent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Pasture / livestock management screen, laid out on a 960 x 540 canvas.
 *
 * <p>It has two tabs: Management and Admin. The screen only displays the
 * server-authored snapshot; all actions are submitted one at a time through
 * {@link PastureClientActions} and nothing is changed locally in advance.
 */
@OnlyIn(Dist.CLIENT)
public final class PastureManagementScreen extends ScrollScreen {
    /**
     * Fixed Pasture GUI natural-layout width and height.
     */
    public static final int DESIGN_WIDTH = 960;

    public static final int DESIGN_HEIGHT = 540;

    /**
     * Accent color for the shell, the management tab, the management book and the upgrade stat
     * cards.
     */
    private static final int ACCENT = 0xFF5E9A44;

    /**
     * Color of the cow species button and the leather output track.
     */
    private static final int LEATHER = 0xFF9A6438;

    /**
     * Color of the sheep species button and the wool output track.
     */
    private static final int WOOL = 0xFF8C8778;

    /**
     * Prints at most two decimals and drops trailing zeros, e.g. 1.5 gives "1.5" and 2.0 gives
     * "2".
     */
    private static final DecimalFormat RATE_FORMAT = new DecimalFormat("0.##");

    /**
     * Fixed at construction. It filters which snapshots, expired requests and action results
     * belong to this screen.
     */
    private final UUID pastureId;

    /**
     * Replaced only through acceptAuthoritativeSnapshot, so after construction it is never null.
     */
    private PastureGuiSnapshot snapshot;

    /**
     * An empty string means no request feedback is shown, and the footer falls back to contextual
     * text.
     */
    private String requestStatus = "";

    /**
     * Sign selects the footer color: positive for success, negative for failure, zero for pending
     * or no-op.
     */
    private int requestTone;

    /**
     * Guards func_231164_f_ so the close request goes out only once, even if the close path runs
     * twice.
     */
    private boolean closeSent;

    /**
     * While non-null, mutationAvailable is false and every mutating control is drawn with its
     * unavailable flag. It is cleared only when a newer snapshot carries a different management
     * session.
     */
    private UUID invalidManagementSessionId;

    private Tab activeTab;

    /**
     * A null value means nothing is staged. An empty string means "Personal / Unassigned" is
     * staged, which confirmAssignment sends as an unassign.
     */
    private String pendingAssignmentId;

    /**
     * A null snapshot is rejected because the pasture id is taken from it and every render path
     * dereferences the snapshot.
     */
    public PastureManagementScreen(PastureGuiSnapshot snapshot) {
        super(new StringTextComponent("Pasture"));
        if (snapshot == null) throw new IllegalArgumentException("Pasture screen requires a snapshot.");
        this.pastureId = snapshot.getPastureId();
        this.snapshot = snapshot;
        // Opening a pasture selects the management tab.
        this.activeTab = Tab.MANAGEMENT;
    }

    public UUID getPastureId() {
        return pastureId;
    }

    @Override
    protected void func_231160_c_() {
        super.func_231160_c_();
        // Keeps the chosen tab unless admin visibility forces a change. A viewer who sees admin
        // mode but cannot manage lands on ADMIN, and a viewer without admin mode is always put on
        // MANAGEMENT.
        if (canShowAdminMode(this.snapshot) && !this.snapshot.canManage()) {
            this.activeTab = Tab.ADMIN;
        } else if (!canShowAdminMode(this.snapshot)) {
            this.activeTab = Tab.MANAGEMENT;
        }
    }

    @Override
    public void func_231023_e_() {
        super.func_231023_e_();

        // The current nanoTime goes to the expiry check. Only a request that expired for this
        // pasture affects this screen.
        PastureClientActions.PendingRequest expired =
                PastureClientActions.expirePendingRequest(System.nanoTime());
        if (expired != null && this.pastureId.equals(expired.getPastureId())) {
            // Recording the session here makes mutationAvailable false, so no further request can
            // be built on a session whose outcome is unknown.
            this.invalidManagementSessionId = expired.getManagementSessionId();
            // The server outcome is unknown, so the session is invalidated locally.
            PastureClientState.invalidateManagementSession(
                    expired.getPastureId(), expired.getManagementSessionId());
            status("The server did not confirm this request. "
                    + "Step away and open the pasture again.", -1);
        }

        // Follow the server's confirmed snapshot every tick; nothing is predicted locally.
        PastureGuiSnapshot current = PastureClientState.getSnapshot(this.pastureId);
        // This may also clear invalidManagementSessionId when the new snapshot carries a
        // different, newer session.
        acceptAuthoritativeSnapshot(current);
        UUID displayedSession = this.snapshot.getManagementSessionId();
        // The check is skipped when a session is already marked invalid, so an earlier message,
        // such as the timeout text, is not replaced.
        if (displayedSession != null && this.invalidManagementSessionId == null
                && PastureClientState.isManagementSessionClosed(this.pastureId, displayedSession)) {
            this.invalidManagementSessionId = displayedSession;
            status("This pasture's management session ended. Step away and open the pasture again.", -1);
        }
        PastureGuiSnapshot.ActionResult result = PastureClientActions.consumeActionResult(this.pastureId);
        if (result != null) {
            // Success maps to tone 1 and no-op to 0. Any other outcome maps to -1 and colors the
            // footer as a failure.
            status(resultMessage(result), result.isSuccess() ? 1 : result.isNoOp() ? 0 : -1);
            // After a confirmed assign or unassign, the staged choice is dropped so the grid shows
            // the server's assigned village instead of the old selection.
            if (result.isSuccess() && ("assign_village".equals(result.getActionId())
                    || "unassign_village".equals(result.getActionId()))) {
                this.pendingAssignmentId = null;
            }
            // A result that ends the session blocks further mutations until a snapshot with
            // another session arrives.
            if (result.isTerminalSession()) {
                this.invalidManagementSessionId = result.getManagementSessionId();
            }
        }
        // Admin rights can disappear while the screen is open. The view then falls back to
        // management and drops any staged assignment.
        if (this.activeTab == Tab.ADMIN && !canShowAdminMode(this.snapshot)) {
            this.activeTab = Tab.MANAGEMENT;
            this.pendingAssignmentId = null;
        }
    }

    /**
     * Ignores null, the instance already shown, and snapshots of another pasture, and returns true
     * only when it replaces the snapshot. A newer snapshot lifts the invalid-session block only if
     * it carries a session whose id differs from the blocked one.
     */
    private boolean acceptAuthoritativeSnapshot(PastureGuiSnapshot authoritative) {
        if (authoritative == null || authoritative == this.snapshot
                || !this.pastureId.equals(authoritative.getPastureId())) {
            return false;
        }
        this.snapshot = authoritative;
        if (this.invalidManagementSessionId != null && authoritative.hasManagementSession()
                && !this.invalidManagementSessionId.equals(authoritative.getManagementSessionId())) {
            this.invalidManagementSessionId = null;
        }
        return true;
    }

    @Override
    public boolean func_231177_au__() {
        return false;
    }

    @Override
    public void func_231164_f_() {
        // The close request uses the snapshot current at this moment, and the flag is set before
        // sending so re-entry cannot send it twice.
        if (!this.closeSent) {
            this.closeSent = true;
            PastureClientActions.close(this.snapshot);
        }
        super.func_231164_f_();
    }

    private void closeManagementScreen() {
        // Either path ends in func_231164_f_(), which sends the close request once.
        if (this.field_230706_i_ != null) this.field_230706_i_.func_147108_a(null);
        else func_231164_f_();
    }

    @Override
    protected void renderCanvas(ScrollUi ui) {
        // The snapshot is captured once, so every panel in one frame draws from the same data even
        // if the field is replaced meanwhile.
        final PastureGuiSnapshot view = snapshot;
        final boolean adminModeVisible = canShowAdminMode(view);
        // The admin page needs both the ADMIN tab and current admin visibility, so a stale tab
        // value alone never shows it.
        final boolean admin = activeTab == Tab.ADMIN && adminModeVisible;
        final boolean mutationAvailable = invalidManagementSessionId == null
                && !PastureClientActions.isMutationPending();

        // Only a village-owned pasture with a non-empty assigned village gets a village emblem.
        // Every other case uses the hay block icon.
        final String emblem = "VILLAGE".equalsIgnoreCase(view.getOwnerType())
                && !view.getAssignedVillageId().isEmpty()
                ? LedgerKit.villageEmblem(view.getAssignedVillageId()) : "minecraft:hay_block";
        LedgerKit.shell(ui, ACCENT, emblem, "LEDGER \u00b7 LIVESTOCK", "Pasture",
                "Owner: " + view.getOwnerName() + " (" + displayState(view.getOwnerType()) + ")"
                        + "   \u00b7   Tier " + roman(view.getTier()) + " / "
                        + roman(view.getMaxTier()),
                ledgerStatus(view), raidSummary(view));
        if (ScrollWidgets.button(ui, "pas.close", 834, 40, 70, 20,
                ScrollWidgets.QUIET, "CLOSE", 8)) closeManagementScreen();

        // Collect appears only on the management page. The flag word gains 2 whenever a mutation
        // is blocked or the snapshot forbids collecting.
        if (!admin && ScrollWidgets.button(ui, "pas.collect", 744, 40, 84, 20,
                ScrollWidgets.LEAF_BTN, "COLLECT", 8 | (mutationAvailable && view.canCollect() ? 0 : 2))) {
            send("collect");
        }

        if (LedgerKit.tab(ui, "pas.tab.management", 56, 110, "MANAGEMENT",
                ACCENT, activeTab == Tab.MANAGEMENT)) {
            selectTab(Tab.MANAGEMENT);
        }
        // The admin tab is drawn, and so clickable, only while admin mode is visible.
        if (adminModeVisible && LedgerKit.tab(ui, "pas.tab.admin", 172, 80, "ADMIN",
                0xFF9C7420, activeTab == Tab.ADMIN)) {
            selectTab(Tab.ADMIN);
        }
        if (admin) {
            LedgerKit.book(ui.ms, 0xFF9C7420, false);
            renderAdmin(ui, view, mutationAvailable);
        } else {
            LedgerKit.book(ui.ms, ACCENT, true);
            renderOutputs(ui, view, mutationAvailable);
            renderWheat(ui, view, mutationAvailable);
            renderUpgrade(ui, view, mutationAvailable);
        }
        renderFooter(ui.ms, view, admin);
    }

    private void renderOutputs(ScrollUi ui, PastureGuiSnapshot view, boolean mutationAvailable) {
        final MatrixStack ms = ui.ms;
        final int x = 68;
        final int y = 122;
        LedgerKit.heading(ms, x, y, 392, "LIVESTOCK & PRODUCTION", ACCENT,
                displayState(view.getOperationalState()), stateColor(view));
        // Exactly one of these is true for a selected species. Both stay false while no species is
        // selected.
        boolean cowsSelected = view.getPrimarySpecies()
                == PastureGuiSnapshot.PrimarySpecies.COW;
        boolean sheepSelected = view.getPrimarySpecies()
                == PastureGuiSnapshot.PrimarySpecies.SHEEP;
        // Choosing a species also requires a live management session, unlike the deposit and
        // withdraw buttons further down.
        boolean speciesOpen = mutationAvailable
                && view.canSelectSpecies() && view.hasManagementSession();
        final int bw = 192;
        if (speciesButton(ui, "pas.cows", x, y + 22, bw, "COWS",
                "minecraft:leather", LEATHER, cowsSelected, speciesOpen)) {
            send("select_cow");
        }
        if (speciesButton(ui, "pas.sheep", x + bw + 8, y + 22, bw, "SHEEP",
                "minecraft:white_wool", WOOL, sheepSelected, speciesOpen)) {
            send("select_sheep");
        }
        renderOutputTrack(ui, x, y + 54, "LEATHER", "minecraft:leather",
                view.getLeatherStored(), view.getLeatherCapacity(),
                view.isCowActive(), LEATHER, view.getProductionPerMinute());
        renderOutputTrack(ui, x, y + 96, "WHITE WOOL", "minecraft:white_wool",
                view.getWoolStored(), view.getWoolCapacity(),
                view.isSheepActive(), WOOL, view.getProductionPerMinute());
        // The status line prefers the pause reason. The species reason is used only when selection
        // is blocked, and a generic hint is the last fallback.
        String livestockStatus = view.getProductionPausedReason();
        if (livestockStatus.isEmpty() && !view.canSelectSpecies()) {
            livestockStatus = view.getSpeciesDisabledReason();
        }
        if (livestockStatus.isEmpty()) {
            livestockStatus = "Select Cows or Sheep to switch "
                    + "the primary production track.";
        }
        // The color depends only on whether production is paused, not on which text was chosen.
        ScrollText.drawCentered(ms, ScrollText.Face.BODY,
                ScrollText.fit(ScrollText.Face.BODY, livestockStatus, 392),
                x + 196, y + 142,
                view.getProductionPausedReason().isEmpty()
                        ? 0xFF6E5B42 : 0xFF9C7420);
    }

    /**
     * Returns true only for a click on an unselected button while selection is open, so clicking
     * the current species sends nothing. The selected button gets a style built from its color,
     * lightened by 25% and darkened by 30%. The flag word adds 1 when selected and 2 when
     * unselected and closed.
     */
    private boolean speciesButton(ScrollUi ui, String id, int x, int y, int w, String species,
                                  String icon, int color, boolean selected, boolean open) {
        ScrollWidgets.Style style = selected
                ? ScrollWidgets.Style.dye(ScrollPalette.lighten(color, .25f), color,
                ScrollPalette.darken(color, .30f)) : ScrollWidgets.QUIET;
        boolean clicked = ScrollWidgets.iconButton(ui, id, x, y, w, 24, style, icon,
                species + (selected ? " - SELECTED" : ""),
                8 | (selected ? 1 : 0) | (!selected && !open ? 2 : 0));
        return clicked && !selected && open;
    }

    private void renderOutputTrack(ScrollUi ui, int x, int y, String label, String itemId,
                                   long stored, long capacity, boolean active, int color,
                                   double rate) {
        final MatrixStack ms = ui.ms;
        // An inactive track swaps its color for a neutral tone and dims the icon, so only the
        // active species looks live.
        ScrollKit.medallion(ms, x, y, 36, active ? color : 0xFFB89B6A, ScrollPalette.PAPER_LIT);
        ScrollIcons.draw(ms, ui.canvas, itemId, x + 6, y + 6, 24,
                active ? 0xFFFFFFFF : 0x80FFFFFF);
        ScrollText.drawFit(ms, ScrollText.Face.LABEL,
                label + (active ? "" : " - INACTIVE"), x + 44, y + 1, 232,
                active ? ScrollPalette.darken(color, .20f) : 0xFF6E5B42);
        LedgerKit.right(ms, ScrollText.Face.LABEL, stored + " / " + capacity,
                x + 392, y + 1, 110, 0xFF2A2118);
        // The bar's maximum is floored at 1, so a capacity of zero still gives the bar a positive
        // maximum.
        LedgerKit.bar(ms, x + 44, y + 15, 348, stored, Math.max(1L, capacity),
                active ? color : 0xFFB89B6A);
        // Both tracks receive the same per-minute rate, but only the active one prints it.
        ScrollText.drawFit(ms, ScrollText.Face.BODY,
                active ? RATE_FORMAT.format(rate) + " item/min"
                        : "No production at this tier", x + 44, y + 28, 348,
                active ? 0xFF4A3B2A : 0xFF6E5B42);
    }

    private void renderWheat(ScrollUi ui, PastureGuiSnapshot view, boolean mutationAvailable) {
        final MatrixStack ms = ui.ms;
        final int x = 68;
        final int y = 280;
        LedgerKit.heading(ms, x, y, 392, "WHEAT UPKEEP", 0xFFD4A83A,
                "Inventory: " + view.getPlayerWheat() + " wheat", 0xFF4A3B2A);
        ScrollKit.medallion(ms, x, y + 22, 30, 0xFF9C7420, ScrollPalette.PAPER_LIT);
        ScrollIcons.draw(ms, ui.canvas, "minecraft:wheat", x + 7, y + 29, 16);

        LedgerKit.bar(ms, x + 40, y + 26, 352, view.getWheatBuffer(), view.getWheatCapacity(),
                0xFFD4A83A);
        ScrollText.drawFit(ms, ScrollText.Face.BODY, "Uncommitted buffer: "
                + view.getWheatBuffer() + " / " + view.getWheatCapacity(),
                x + 40, y + 39, 352, 0xFF4A3B2A);

        // The row turns to the success color as soon as any funded ticks exist, committed or not.
        LedgerKit.row(ms, x, y + 58, 392, "Total funded",
                formatTicks(view.getTotalFundedTicks()) + "  |  committed "
                        + formatTicks(view.getFundedTicks()),
                view.getTotalFundedTicks() > 0L ? 0xFF3E7B4A : 0xFF7A1C16);
        LedgerKit.row(ms, x, y + 71, 392, "Deposit",
                controlStatus(view.canDeposit(), view.getDepositDisabledReason()),
                view.canDeposit() ? 0xFF3E7B4A : 0xFF7A1C16);
        LedgerKit.row(ms, x, y + 84, 392, "Withdraw",
                controlStatus(view.canWithdraw(), view.getWithdrawDisabledReason()),
                view.canWithdraw() ? 0xFF3E7B4A : 0xFF7A1C16);

        // Three buttons 126 wide with 6-pixel gaps start at x, x+132 and x+264 and end at x+390,
        // inside the 392-wide panel.
        final int by = y + 104;
        final int third = 126;
        // Both deposit buttons share one gate. Withdraw is gated separately on canWithdraw.
        boolean deposit = mutationAvailable && view.canDeposit();
        if (ScrollWidgets.button(ui, "pas.deposit_one", x, by, third, 24, ScrollWidgets.GOLD_BTN,
                "DEPOSIT ONE", 8 | (deposit ? 0 : 2))) {
            send("deposit_one");
        }
        if (ScrollWidgets.button(ui, "pas.deposit_all", x + third + 6, by, third, 24,
                ScrollWidgets.GOLD_BTN, "DEPOSIT ALL", 8 | (deposit ? 0 : 2))) {
            send("deposit_all");
        }
        if (ScrollWidgets.button(ui, "pas.withdraw", x + (third + 6) * 2, by, third, 24,
                ScrollWidgets.QUIET, "WITHDRAW BUFFER",
                8 | (mutationAvailable && view.canWithdraw() ? 0 : 2))) {
            send("withdraw");
        }
    }

    private void renderUpgrade(ScrollUi ui, PastureGuiSnapshot view, boolean mutationAvailable) {
        final MatrixStack ms = ui.ms;
        final int x = 500;
        final int y = 122;
        // With no next tier, every stat card shows "Maximum" as its second line, and the cost
        // block is skipped below.
        boolean next = view.hasNextTier();
        LedgerKit.heading(ms, x, y, 392, next ? "TIER UPGRADE" : "MAXIMUM TIER",
                0xFFD4A83A, next ? "Tier " + roman(view.getTier()) + "  ->  "
                        + roman(view.getTier() + 1) : "Tier " + roman(view.getTier()),
                next ? 0xFF9C7420 : 0xFF3E7B4A);
        LedgerKit.statCard(ms, x, y + 22, 392, 40, "HEALTH",
                whole(view.getHealth()) + " / " + whole(view.getMaxHealth()),
                next ? "Next: " + whole(view.getNextMaxHealth()) : "Maximum", ACCENT);
        // Output capacity shows the larger of the leather and wool capacities, since both are
        // reported as "each".
        LedgerKit.statCard(ms, x, y + 68, 392, 40, "OUTPUT / MANAGED LIVESTOCK",
                Math.max(view.getLeatherCapacity(), view.getWoolCapacity()) + " each  |  "
                        + managedAnimals(view.getCowCount(), view.getSheepCount()),
                next ? "Next: " + view.getNextOutputCapacity() + " each  |  "
                        + managedAnimals(view.getNextCowCount(), view.getNextSheepCount())
                        : "Maximum", ACCENT);
        LedgerKit.statCard(ms, x, y + 114, 392, 40, "PRODUCTION RATE",
                RATE_FORMAT.format(view.getProductionMultiplier()) + "x  |  "
                        + RATE_FORMAT.format(view.getProductionPerMinute()) + "/min",
                next ? "Next: " + RATE_FORMAT.format(view.getNextProductionMultiplier())
                        + "x  |  " + RATE_FORMAT.format(view.getNextProductionPerMinute())
                        + "/min" : "Maximum", ACCENT);
        LedgerKit.statCard(ms, x, y + 160, 392, 40, "WHEAT EFFICIENCY",
                formatTicks(view.getUpkeepIntervalTicks()) + " each  |  Buffer "
                        + view.getWheatCapacity(),
                next ? "Next: " + formatTicks(view.getNextUpkeepIntervalTicks()) + " each  |  Buffer "
                        + view.getNextWheatCapacity() : "Maximum", ACCENT);

        if (!next) {
            // The stamp is centered by offsetting half its assumed width, 54, from the panel's
            // center at x+196.
            ScrollKit.stamp(ms, x + 196 - 54, y + 236, "MAXIMUM TIER", 0xFF3E7B4A);
            return;
        }
        // The cost and button are drawn only when a next tier exists, because of the early return
        // above.
        ScrollText.draw(ms, ScrollText.Face.BODY, "UPGRADE COST", x, y + 214,
                0xFF6E5B42);
        LedgerKit.cost(ui, x, y + 228, 392, "minecraft:wheat", "Wheat",
                view.getPlayerWheat() + " / " + view.getUpgradeWheatCost(),
                view.canAffordUpgrade());
        String reason = view.getUpgradeDisabledReason();
        if (!reason.isEmpty()) {
            ScrollText.drawCentered(ms, ScrollText.Face.BODY,
                    ScrollText.fit(ScrollText.Face.BODY, reason, 392), x + 196, y + 262,
                    0xFF7A1C16);
        }
        boolean open = mutationAvailable && view.canUpgrade() && view.hasManagementSession();
        // The button sits at absolute y 434 rather than relative to y. A click only opens the
        // confirmation modal, and the request is sent when the modal is accepted.
        if (ScrollWidgets.button(ui, "pas.upgrade", x, 434, 392, 28, ScrollWidgets.GOLD_BTN,
                "UPGRADE TO TIER " + roman(view.getTier() + 1) + " - "
                        + view.getUpgradeWheatCost() + " WHEAT", open ? 0 : 2)) {
            confirmUpgrade(view);
        }
    }

    private void confirmUpgrade(PastureGuiSnapshot view) {
        // The modal shows values from the view at click time. Its accept action calls send, which
        // reads the snapshot field as it is when the player confirms.
        ScrollModal modal = new ScrollModal("minecraft:wheat", "Upgrade the pasture?",
                "Tier " + roman(view.getTier()) + "  ->  " + roman(view.getTier() + 1), "UPGRADE",
                () -> send("upgrade"))
                .row("Cost", view.getUpgradeWheatCost() + " wheat")
                .row("Health", whole(view.getMaxHealth()) + " -> " + whole(view.getNextMaxHealth()))
                .row("Output", Math.max(view.getLeatherCapacity(), view.getWoolCapacity())
                        + " -> " + view.getNextOutputCapacity() + " each")
                .row("Livestock", managedAnimals(view.getNextCowCount(),
                        view.getNextSheepCount()))
                .gold();
        openModal(modal);
    }

    private void renderAdmin(ScrollUi ui, PastureGuiSnapshot view, boolean mutationAvailable) {
        final MatrixStack ms = ui.ms;
        final int x = 68;
        final int w = 824;
        final int y = 122;
        LedgerKit.heading(ms, x, y, w, "PASTURE VILLAGE ASSIGNMENT", 0xFFD4A83A,
                view.canAdminAssign() ? "ADMIN AUTHORIZED" : "ADMIN READ ONLY",
                view.canAdminAssign() ? 0xFF3E7B4A : 0xFF7A1C16);

        LedgerKit.row(ms, x, y + 24, w, "Current owner", view.getOwnerName(), 0xFF2A2118);
        LedgerKit.row(ms, x, y + 38, w, "Assigned village",
                villageDisplay(view, view.getAssignedVillageId()), 0xFF9C7420);
        // The original placer is shown with their face beside the name.
        ScrollIcons.face(ms, view.getPlacerId(), x + w - 10, y + 50, 10);
        LedgerKit.row(ms, x, y + 52, w - 16, "Original placer",
                LedgerKit.playerName(view.getPlacerId()), 0xFF2A2118);

        LedgerKit.heading(ms, x, y + 76, w, "ASSIGN TO VILLAGE", 0xFFD4A83A,
                "Choose, then confirm", 0xFF6E5B42);
        // Server village options come first, and a trailing entry with an empty id stands for
        // personal ownership.
        List<LedgerKit.Choice> choices = new ArrayList<>();
        for (PastureGuiSnapshot.VillageOption option : view.getVillageOptions()) {
            choices.add(new LedgerKit.Choice(option.getId(), option.getDisplayName()));
        }
        choices.add(new LedgerKit.Choice("", "Personal / Unassigned"));
        boolean assignOpen = mutationAvailable && view.canAdminAssign();
        // The grid returns the clicked id, or null when nothing was clicked this frame. Both the
        // staged id and the currently assigned id are passed in for display.
        String picked = LedgerKit.villageGrid(ui, "pas.village.", x + 20, y + 102, w - 40,
                choices, pendingAssignmentId, view.getAssignedVillageId(), ACCENT, assignOpen);
        if (picked != null) stageAssignment(picked);

        final int by = 434;
        // Each button is (824 - 40 - 12) / 2 = 386 wide, which leaves a 12-pixel gap between
        // cancel and confirm.
        int bw = (w - 40 - 12) / 2;
        // Cancel also clears the status line, so the footer returns to the admin hint.
        if (ScrollWidgets.button(ui, "pas.assign.cancel", x + 20, by, bw, 28, ScrollWidgets.QUIET,
                "CANCEL SELECTION", pendingAssignmentId != null && mutationAvailable ? 0 : 2)) {
            this.pendingAssignmentId = null;
            this.requestStatus = "";
        }
        // Confirm stays closed when the staged id equals the current assignment. For example,
        // staging "" on a pasture whose assigned id is "" sends nothing.
        boolean confirmOpen = pendingAssignmentId != null
                && !pendingAssignmentId.equals(view.getAssignedVillageId())
                && mutationAvailable && view.canAdminAssign() && view.hasManagementSession();
        if (ScrollWidgets.button(ui, "pas.assign.confirm", x + 20 + bw + 12, by, bw, 28,
                ScrollWidgets.LEAF_BTN, "CONFIRM ASSIGNMENT", confirmOpen ? 0 : 2)) {
            confirmAssignment();
        }
    }

    private void renderFooter(MatrixStack ms, PastureGuiSnapshot view, boolean admin) {
        // The first matching case wins: request feedback, admin hint, repair countdown, management
        // block, missing species, collect block, and finally the interaction hint.
        String footer;
        if (!requestStatus.isEmpty()) {
            footer = requestStatus;
        } else if (admin) {
            footer = adminFooter(view);
        } else if (view.isReconstructing()) {
            footer = "Automatic repair in "
                    + formatTicks(view.getReconstructionRemainingTicks()) + ".";
        } else if (!view.canManage()) {
            footer = view.getManagementDisabledReason().isEmpty()
                    ? "Pasture management is currently unavailable."
                    : view.getManagementDisabledReason();
        } else if (!view.getPrimarySpecies().isSelected()) {
            footer = view.getSpeciesDisabledReason().isEmpty()
                    ? "Choose Cows or Sheep to begin pasture production."
                    : view.getSpeciesDisabledReason();
        } else if (!view.canCollect()) {
            footer = "Collect unavailable: " + (view.getCollectDisabledReason().isEmpty()
                    ? "There are no pasture goods you can carry."
                    : view.getCollectDisabledReason());
        } else {
            footer = "Hold " + interactionKeyName() + " at the large coop to collect leather and wool.";
        }
        // With no feedback the footer uses the neutral color. Otherwise the sign of requestTone
        // picks the success, failure or pending color.
        int color = requestStatus.isEmpty() ? 0xFF6E5B42
                : requestTone > 0 ? 0xFF3E7B4A : requestTone < 0 ? 0xFF7A1C16
                : 0xFF4A3B2A;
        LedgerKit.footer(ms, footer, color);
    }

    /**
     * When assignment is allowed, the hint follows the staging state: a prompt when nothing is
     * staged, otherwise the staged village's display name.
     */
    private String adminFooter(PastureGuiSnapshot view) {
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
     * A null or empty id means personal ownership. A known option gets " Village" appended, and an
     * unknown id is shown raw.
     */
    private String villageDisplay(PastureGuiSnapshot view, String villageId) {
        if (villageId == null || villageId.isEmpty()) return "Personal / Unassigned";
        for (PastureGuiSnapshot.VillageOption option : view.getVillageOptions()) {
            if (option.getId().equals(villageId)) return option.getDisplayName() + " Village";
        }
        return villageId;
    }

    /**
     * Selecting the current tab, or ADMIN without admin visibility, does nothing. Any real switch
     * drops the staged assignment and the status line.
     */
    private void selectTab(Tab tab) {
        if (tab == null || tab == activeTab) return;
        if (tab == Tab.ADMIN && !canShowAdminMode(snapshot)) return;
        activeTab = tab;
        pendingAssignmentId = null;
        requestStatus = "";
    }

    /**
     * A null id is normalized to "", which marks Personal / Unassigned as staged.
     */
    private void stageAssignment(String villageId) {
        pendingAssignmentId = villageId == null ? "" : villageId;
        requestStatus = "";
    }

    /**
     * An empty staged id sends an unassign, and any other id is sent as the target village. The
     * failure text tells a pending mutation apart from other refusals.
     */
    private void confirmAssignment() {
        if (pendingAssignmentId == null || !canShowAdminMode(snapshot)) return;
        boolean sent = pendingAssignmentId.isEmpty()
                ? PastureClientActions.unassignVillage(snapshot)
                : PastureClientActions.assignVillage(snapshot, pendingAssignmentId);
        if (sent) status("Assignment request sent. Waiting for the server...", 0);
        else status(PastureClientActions.isMutationPending()
                ? "Another pasture request is awaiting the server."
                : "Pasture assignment is unavailable.", -1);
    }

    /**
     * Every condition must hold: the snapshot flags admin, field_230706_i_ and its field_71439_g
     * exist, func_184812_l_ returns true, and func_175149_v returns false.
     */
    private boolean canShowAdminMode(PastureGuiSnapshot view) {
        return view != null && view.isPastureAdmin() && field_230706_i_ != null
                && field_230706_i_.field_71439_g != null
                && field_230706_i_.field_71439_g.func_184812_l_()
                && !field_230706_i_.field_71439_g.func_175149_v();
    }

    /**
     * On refusal, the message reports the most specific cause first: invalid session, then a
     * pending mutation, then the network.
     */
    private void send(String action) {
        if (PastureClientActions.send(snapshot, action)) {
            status("Request sent. Waiting for the server...", 0);
        } else {
            status(invalidManagementSessionId != null
                    ? "Step away and open the pasture again before trying again."
                    : PastureClientActions.isMutationPending()
                    ? "Another pasture request is awaiting the server."
                    : "Pasture network is unavailable.", -1);
        }
    }

    /**
     * A null text is stored as "" so the footer's isEmpty checks stay valid.
     */
    private void status(String text, int tone) {
        requestStatus = text == null ? "" : text;
        requestTone = tone;
    }

    /**
     * A non-empty server message always wins. Otherwise successes get an action-specific text, and
     * a deposit is named only when more than zero wheat was accepted.
     */
    private static String resultMessage(PastureGuiSnapshot.ActionResult result) {
        if (result == null) return "";
        if (!result.getMessage().isEmpty()) return result.getMessage();
        if (result.isSuccess()) {
            if (("deposit_one".equals(result.getActionId())
                    || "deposit_all".equals(result.getActionId()))
                    && result.getAcceptedAmount() > 0L) {
                return "Deposited " + result.getAcceptedAmount() + " wheat.";
            }
            if ("select_cow".equals(result.getActionId())) {
                return "Cows selected as this pasture's primary livestock.";
            }
            if ("select_sheep".equals(result.getActionId())) {
                return "Sheep selected as this pasture's primary livestock.";
            }
            if ("assign_village".equals(result.getActionId())) {
                return "Pasture village assignment updated.";
            }
            if ("unassign_village".equals(result.getActionId())) {
                return "Pasture returned to personal ownership.";
            }
            return "Pasture request completed.";
        }
        if (result.isNoOp()) return "No pasture changes were made.";
        return "The pasture request was rejected.";
    }

    /**
     * An active raid in the capturing or vulnerable phase outranks reconstruction. READY or
     * PRODUCING counts as operating only without a pause reason, and every other state is reported
     * as paused.
     */
    private static LedgerKit.Status ledgerStatus(PastureGuiSnapshot view) {
        PastureGuiSnapshot.RaidPhase phase = view.getRaidPhase();
        if (phase == PastureGuiSnapshot.RaidPhase.CAPTURING
                || phase == PastureGuiSnapshot.RaidPhase.VULNERABLE) {
            return LedgerKit.Status.UNDER_RAID;
        }
        if (view.isReconstructing()) return LedgerKit.Status.DISABLED;
        String state = view.getOperationalState();
        if ("READY".equals(state) || "PRODUCING".equals(state)) {
            return view.getProductionPausedReason().isEmpty()
                    ? LedgerKit.Status.OPERATING : LedgerKit.Status.PAUSED;
        }
        return LedgerKit.Status.PAUSED;
    }

    /**
     * The raid phase is checked before the operational state string. Any state not listed falls
     * through to the neutral color.
     */
    private static int stateColor(PastureGuiSnapshot view) {
        if (view.getRaidPhase() == PastureGuiSnapshot.RaidPhase.VULNERABLE) return 0xFFA82E24;
        if (view.getRaidPhase() == PastureGuiSnapshot.RaidPhase.CAPTURING) return 0xFF9C7420;
        String state = view.getOperationalState();
        if (view.isReconstructing() || "CAPTURING".equals(state) || "NO_WHEAT".equals(state)
                || "AWAITING_SPECIES".equals(state)) return 0xFF9C7420;
        if ("VULNERABLE".equals(state)) return 0xFFA82E24;
        return "READY".equals(state) || "PRODUCING".equals(state)
                ? 0xFF3E7B4A : 0xFF6E5B42;
    }

    /**
     * Reconstruction replaces the raid text entirely. For example, capturing 600 of 1200 ticks
     * with 72000 protection ticks left gives "Capturing 30s / 1m | Protected 1h".
     */
    private static String raidSummary(PastureGuiSnapshot view) {
        if (view.isReconstructing()) {
            return "Automatic repair in "
                    + formatTicks(view.getReconstructionRemainingTicks());
        }
        String summary;
        switch (view.getRaidPhase()) {
            case CAPTURING:
                summary = "Capturing "
                        + formatTicks(view.getCaptureProgressTicks()) + " / "
                        + formatTicks(view.getCaptureRequiredTicks());
                break;
            case VULNERABLE:
                summary = "Vulnerable "
                        + formatTicks(view.getVulnerabilityRemainingTicks());
                break;
            case RECOVERING:
                summary = "Recovering "
                        + formatTicks(view.getRecoveryRemainingTicks());
                break;
            default:
                summary = "Raid: idle";
                break;
        }
        if (view.getProtectionRemainingTicks() > 0L) {
            summary += " | Protected "
                    + formatTicks(view.getProtectionRemainingTicks());
        }
        return summary;
    }

    private static String managedAnimals(int cows, int sheep) {
        return "Cows " + cows + " / Sheep " + sheep;
    }

    private static String controlStatus(boolean enabled, String disabledReason) {
        if (enabled) return "Ready";
        return disabledReason == null || disabledReason.isEmpty()
                ? "Unavailable" : disabledReason;
    }

    /**
     * Underscores become spaces and only the first letter is capitalized, so "NO_WHEAT" becomes
     * "No wheat". Null or empty input gives "Unknown".
     */
    private static String displayState(String state) {
        if (state == null || state.isEmpty()) return "Unknown";
        String normalized = state.replace('_', ' ').toLowerCase(Locale.ROOT);
        return Character.toUpperCase(normalized.charAt(0)) + normalized.substring(1);
    }

    /**
     * Rounds half up, so 19.5 prints as "20".
     */
    private static String whole(double value) {
        return Long.toString(Math.round(value));
    }

    /**
     * Negative ticks clamp to zero, and the count is divided by 20 into whole seconds. For
     * example, 75600 ticks gives 3780 s and prints "1h 3m", 1250 ticks prints "1m 2s", and a zero
     * remainder is omitted, as in 1200 ticks giving "1m".
     */
    private static String formatTicks(long ticks) {
        long totalSeconds = Math.max(0L, ticks) / 20L;
        if (totalSeconds >= 3_600L) {
            long hours = totalSeconds / 3_600L;
            long minutes = (totalSeconds % 3_600L) / 60L;
            return minutes == 0L ? hours + "h" : hours + "h " + minutes + "m";
        }
        if (totalSeconds >= 60L) {
            long minutes = totalSeconds / 60L;
            long seconds = totalSeconds % 60L;
            return seconds == 0L ? minutes + "m" : minutes + "m " + seconds + "s";
        }
        return totalSeconds + "s";
    }

    /**
     * Falls back to a generic phrase if any link in the chain is null. Otherwise it upper-cases
     * the key's display string.
     */
    private String interactionKeyName() {
        if (field_230706_i_ == null || field_230706_i_.field_71474_y == null
                || field_230706_i_.field_71474_y.field_151445_Q == null) {
            return "the inventory key";
        }
        return field_230706_i_.field_71474_y.field_151445_Q.getKey()
                .func_237520_d_().getString().toUpperCase(Locale.ROOT);
    }

    /**
     * Only tiers 1 through 4 get numerals. Any other value, such as 5 or 0, prints as a plain
     * number.
     */
    private static String roman(int tier) {
        switch (tier) {
            case 1: return "I";
            case 2: return "II";
            case 3: return "III";
            case 4: return "IV";
            default: return Integer.toString(tier);
        }
    }

    /**
     * The two pages; ADMIN is shown only while canShowAdminMode holds.
     */
    private enum Tab {
        MANAGEMENT,
        ADMIN
    }
}
