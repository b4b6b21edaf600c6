/*
 * Shows one pasture's state from a PastureGuiSnapshot and turns button presses into requests
 * through PastureClientActions. Everything is laid out on a fixed 1024×512 design canvas that
 * ShinobiFixedGuiTransform scales to the window. Each update poll checks PastureClientState and
 * PastureClientActions for a newer snapshot, expired or finished requests and closed sessions, and
 * rebuilds the buttons only when something that feeds them has changed. Rendering and button
 * building both read the same snapshot, activeTab, requestStatus and pendingAssignmentId fields,
 * so drawn highlights and widgets stay in step. An Admin tab, offered only while canShowAdminMode
 * passes, stages a village assignment that is sent only on confirmation, and closing sends one
 * close request.
 */
package net.mcreator.iceeramen.gui.shinobi;

import com.mojang.blaze3d.matrix.MatrixStack;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.mcreator.iceeramen.client.pasture.PastureClientActions;
import net.mcreator.iceeramen.client.pasture.PastureClientState;
import net.mcreator.iceeramen.client.pasture.PastureGuiSnapshot;
import net.minecraft.client.gui.screen.Screen;
import net.minecraft.client.gui.widget.button.Button;
import net.minecraft.util.text.StringTextComponent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class PastureManagementScreen extends Screen {
    /**
     * Logical canvas size. Every coordinate below is in this space, and mouse positions are mapped
     * into it before use.
     */
    public static final int DESIGN_WIDTH = 1024;
    public static final int DESIGN_HEIGHT = 512;

    private static final int PANEL_W = 920;
    private static final int PANEL_H = 464;
    /**
     * Centres the panel horizontally: (1024 - 920) / 2 = 52, so LEFT_X is 72 and RIGHT_X is 532 in
     * design units.
     */
    private static final int PANEL_X = (DESIGN_WIDTH - PANEL_W) / 2;
    private static final int PANEL_Y = 24;
    private static final int LEFT_X = PANEL_X + 20;
    private static final int LEFT_W = 444;
    private static final int RIGHT_X = PANEL_X + 480;
    private static final int RIGHT_W = 420;

    private static final int ACCENT = 0xFF7EB45B;
    private static final int LEATHER = 0xFFB9855D;
    private static final int WOOL = 0xFFE7E4D8;

    /**
     * Prints at most two decimals and drops trailing zeros, so 2.0 prints as "2" and 1.25 as
     * "1.25".
     */
    private static final DecimalFormat RATE_FORMAT = new DecimalFormat("0.##");

    /**
     * Fixed at construction. Incoming snapshots, expired requests, action results and session
     * checks are all filtered against this id.
     */
    private final UUID pastureId;
    /**
     * Replaced only through acceptAuthoritativeSnapshot, which never stores null, so render code
     * can dereference it freely.
     */
    private PastureGuiSnapshot snapshot;
    /**
     * Empty means no request message, which lets the footer fall back to tab- and
     * permission-specific hints.
     */
    private String requestStatus = "";
    /**
     * Ensures at most one close request per screen instance even if the closing hook runs more
     * than once.
     */
    private boolean closeSent;
    /**
     * These two flags hold the values seen at the last rebuild, so the update poll can detect a
     * flip and rebuild the buttons.
     */
    private boolean lastMutationPending;
    private boolean lastAdminModeVisible;
    /**
     * While non-null, every mutating button is disabled. It is set when a request expires, the
     * session closes or a result reports a terminal session, and cleared only when a snapshot
     * arrives carrying a different session.
     */
    private UUID invalidManagementSessionId;
    private Tab activeTab;
    /**
     * Three states: null means nothing is staged, the empty string stages Personal / Unassigned,
     * and any other value is a staged village id.
     */
    private String pendingAssignmentId;

    public PastureManagementScreen(PastureGuiSnapshot initialSnapshot) {
        super(new StringTextComponent("Pasture"));
        // The snapshot is required because the pasture id is taken from it and every render path
        // reads it.
        if (initialSnapshot == null) {
            throw new IllegalArgumentException("Pasture screen requires a snapshot.");
        }
        this.pastureId = initialSnapshot.getPastureId();
        this.snapshot = initialSnapshot;
        // Starts on Management. The setup hook can switch to Admin once the local player can be
        // checked.
        this.activeTab = Tab.MANAGEMENT;
    }

    public UUID getPastureId() {
        return this.pastureId;
    }

    @Override
    protected void func_231160_c_() {
        if (canShowAdminMode(snapshot) && !snapshot.canManage()) {
            activeTab = Tab.ADMIN;
        } else if (!canShowAdminMode(snapshot)) {
            activeTab = Tab.MANAGEMENT;
        }
        rebuildButtons();
    }

    @Override
    public void func_231023_e_() {
        super.func_231023_e_();
        boolean changed = false;
        PastureClientActions.PendingRequest expired =
                PastureClientActions.expirePendingRequest(System.nanoTime());
        // Expiry is checked globally, so an expired request for some other pasture is ignored
        // here.
        if (expired != null && pastureId.equals(expired.getPastureId())) {
            invalidManagementSessionId = expired.getManagementSessionId();
            PastureClientState.invalidateManagementSession(
                    expired.getPastureId(), expired.getManagementSessionId());
            requestStatus = "The server did not confirm this request. Close and reopen the pasture.";
            changed = true;
        }
        PastureGuiSnapshot current = PastureClientState.getSnapshot(pastureId);
        if (acceptAuthoritativeSnapshot(current)) {
            changed = true;
        }
        UUID displayedSession = snapshot.getManagementSessionId();
        // Skipped when a lock is already set, so the expiry message written above is not replaced
        // by the session-closed message.
        if (displayedSession != null
                && invalidManagementSessionId == null
                && PastureClientState.isManagementSessionClosed(pastureId, displayedSession)) {
            invalidManagementSessionId = displayedSession;
            requestStatus = "This pasture management session closed. Close and reopen the pasture.";
            changed = true;
        }
        // Consuming removes the result, so each result produces exactly one status update.
        PastureGuiSnapshot.ActionResult result = PastureClientActions.consumeActionResult(pastureId);
        if (result != null) {
            requestStatus = resultMessage(result);
            // A successful assignment change clears the staged selection, letting the Admin grid
            // highlight the saved village again.
            if (result.isSuccess()
                    && ("assign_village".equals(result.getActionId())
                    || "unassign_village".equals(result.getActionId()))) {
                pendingAssignmentId = null;
            }
            if (result.isTerminalSession()) {
                invalidManagementSessionId = result.getManagementSessionId();
            }
            changed = true;
        }
        // rebuildButtons records these flags, so a flip in pending state or admin visibility since
        // then forces a rebuild.
        boolean pending = PastureClientActions.isMutationPending();
        if (pending != lastMutationPending) {
            changed = true;
        }
        boolean adminModeVisible = canShowAdminMode(snapshot);
        if (adminModeVisible != lastAdminModeVisible) {
            changed = true;
        }
        // Admin availability depends on the snapshot and the player and can vanish while open. The
        // tab then falls back and any staged selection is dropped.
        if (!adminModeVisible && activeTab == Tab.ADMIN) {
            activeTab = Tab.MANAGEMENT;
            pendingAssignmentId = null;
            changed = true;
        }
        if (changed) {
            if (activeTab == Tab.ADMIN && !canShowAdminMode(snapshot)) {
                activeTab = Tab.MANAGEMENT;
                pendingAssignmentId = null;
            }
            rebuildButtons();
        }
    }

    private boolean acceptAuthoritativeSnapshot(PastureGuiSnapshot current) {
        // Identity comparison: the same object as the one displayed counts as no change. A
        // snapshot for another pasture is ignored.
        if (current == null || current == snapshot || !pastureId.equals(current.getPastureId())) {
            return false;
        }
        snapshot = current;
        // A fresh management session from the server clears the stale-session lock.
        if (invalidManagementSessionId != null
                && current.hasManagementSession()
                && !invalidManagementSessionId.equals(current.getManagementSessionId())) {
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
        // Sends the close request at most once, then lets the base class finish closing.
        if (!closeSent) {
            closeSent = true;
            PastureClientActions.close(snapshot);
        }
        super.func_231164_f_();
    }

    private void closeManagementScreen() {
        // With a client instance the displayed screen is cleared through it; without one the close
        // hook is called directly so the close request still goes out.
        if (field_230706_i_ != null) {
            field_230706_i_.func_147108_a(null);
        } else {
            func_231164_f_();
        }
    }

    @Override
    public void func_230430_a_(MatrixStack matrices, int rawMouseX, int rawMouseY, float partialTicks) {
        // Everything is laid out in fixed design coordinates and scaled to the window.
        ShinobiFixedGuiTransform transform =
                ShinobiFixedGuiTransform.of(field_230706_i_);
        int mouseX = (int) Math.round(transform.designX(rawMouseX));
        int mouseY = (int) Math.round(transform.designY(rawMouseY));
        func_230446_a_(matrices);
        // Uses the screen's own width and height before the transform is applied, so the dim
        // covers the whole window rather than just the design canvas.
        func_238467_a_(matrices, 0, 0, field_230708_k_, field_230709_l_,
                0xC6000000);
        matrices.func_227860_a_();
        transform.apply(matrices);
        renderFixed(matrices, transform);
        super.func_230430_a_(matrices, mouseX, mouseY, partialTicks);
        matrices.func_227865_b_();
    }

    @Override
    public boolean func_231044_a_(double rawMouseX, double rawMouseY, int button) {
        ShinobiFixedGuiTransform transform =
                ShinobiFixedGuiTransform.of(field_230706_i_);
        return super.func_231044_a_(transform.designX(rawMouseX),
                transform.designY(rawMouseY), button);
    }

    @Override
    public boolean func_231048_c_(double rawMouseX, double rawMouseY, int button) {
        ShinobiFixedGuiTransform transform =
                ShinobiFixedGuiTransform.of(field_230706_i_);
        return super.func_231048_c_(transform.designX(rawMouseX),
                transform.designY(rawMouseY), button);
    }

    private void renderFixed(MatrixStack matrices, ShinobiFixedGuiTransform transform) {
        // Reads the field once, so one frame is drawn from a single snapshot. Admin content needs
        // both the Admin tab and a passing admin check; otherwise the management panels are drawn.
        PastureGuiSnapshot view = snapshot;
        ShinobiUi.drawPanel(matrices, PANEL_X, PANEL_Y, PANEL_W, PANEL_H, ACCENT);
        ShinobiUi.drawThickBorder(
                matrices, PANEL_X, PANEL_Y, PANEL_W, PANEL_H, ACCENT, 2);
        renderHeader(matrices, view);
        if (activeTab == Tab.ADMIN && canShowAdminMode(view)) {
            renderAdmin(matrices, view);
        } else {
            renderOutputs(matrices, transform, view);
            renderWheat(matrices, transform, view);
            renderUpgrade(matrices, transform, view);
        }
        renderFooter(matrices, view);
    }

    private void renderHeader(MatrixStack matrices, PastureGuiSnapshot view) {
        ShinobiUi.drawCenteredFitted(matrices, "PASTURE", DESIGN_WIDTH / 2,
                PANEL_Y + 12, 360, 0.78F, 0.56F, ACCENT);
        // Single summary line. Roman numerals cover tiers 1 to 4, and the line's colour follows
        // the raid phase.
        ShinobiUi.drawCenteredFitted(matrices, "Owner: " + view.getOwnerName()
                        + " (" + displayState(view.getOwnerType()) + ")   |   Tier "
                        + roman(view.getTier()) + " / " + roman(view.getMaxTier())
                        + "   |   Raid: " + raidSummary(view),
                DESIGN_WIDTH / 2, PANEL_Y + 38, PANEL_W - 54, 0.46F, 0.29F,
                raidColor(view));
        func_238467_a_(matrices, PANEL_X + 18, PANEL_Y + 58, PANEL_X + PANEL_W - 18,
                PANEL_Y + 59, ACCENT);
    }

    private void renderAdmin(MatrixStack matrices, PastureGuiSnapshot view) {
        // Draws only the Admin tab's decorations. The village buttons come from
        // rebuildAdminButtons, whose grid maths this repeats, so the two must change together. A
        // staged choice glows yellow; otherwise the saved assignment glows in the accent colour.
        int x = PANEL_X + 20;
        int y = PANEL_Y + 70;
        int width = PANEL_W - 40;
        ShinobiUi.drawAccentPanel(matrices, x, y, width, 350, 0xFFE8C100);
        ShinobiUi.drawString(matrices, "PASTURE VILLAGE ASSIGNMENT", x + 16,
                y + 14, 0xFFF3E2B7);
        ShinobiUi.drawRightFitted(matrices,
                view.canAdminAssign() ? "ADMIN AUTHORIZED" : "ADMIN READ ONLY",
                x + width - 16, y + 14, 220, 0.42F, 0.30F,
                view.canAdminAssign() ? 0xFF34BA48 : 0xFFE86800);
        ShinobiUi.drawSoftPanel(matrices, x + 14, y + 38, width - 28, 66);
        ShinobiUi.drawString(matrices, "Current owner", x + 28, y + 50, 0xFF9AA3AA);
        ShinobiUi.drawRightFitted(matrices, view.getOwnerName(), x + width - 28,
                y + 50, 430, 0.48F, 0.34F, 0xFFECECEC);
        ShinobiUi.drawString(matrices, "Assigned village", x + 28, y + 69,
                0xFF9AA3AA);
        ShinobiUi.drawRightFitted(matrices,
                villageDisplay(view, view.getAssignedVillageId()), x + width - 28,
                y + 69, 430, 0.44F, 0.31F, 0xFFE8C100);
        ShinobiUi.drawString(matrices, "Original placer", x + 28, y + 87,
                0xFF9AA3AA);
        ShinobiUi.drawRightFitted(matrices, view.getPlacerId().toString(),
                x + width - 28, y + 87, 430, 0.38F, 0.27F, 0xFFECECEC);
        ShinobiUi.drawString(matrices, "ASSIGN TO VILLAGE", x + 20, y + 120,
                0xFFF3E2B7);
        List<PastureGuiSnapshot.VillageOption> villages = view.getVillageOptions();
        int buttonWidth = 246;
        int columnGap = 34;
        int gridWidth = buttonWidth * 3 + columnGap * 2;
        // width is 880 and the grid is 3×246 + 2×34 = 806, so it starts 37 past x, at design x
        // 109.
        int startX = x + (width - gridWidth) / 2;
        int startY = y + 148;
        for (int i = 0; i < villages.size(); i++) {
            PastureGuiSnapshot.VillageOption village = villages.get(i);
            // Row-major, three columns: index 4 is column 1, row 1, at x 109 + 280 = 389 and
            // startY + 48.
            int bx = startX + i % 3 * (buttonWidth + columnGap);
            int by = startY + i / 3 * 48;
            boolean selected = pendingAssignmentId != null
                    && pendingAssignmentId.equals(village.getId());
            // The saved highlight appears only while nothing is staged, so at most one kind of
            // highlight is drawn.
            boolean saved = pendingAssignmentId == null
                    && view.getAssignedVillageId().equals(village.getId());
            if (selected || saved) {
                ShinobiUi.drawGlowBorder(matrices, bx - 2, by - 2, buttonWidth + 4,
                        32, selected ? 0xFFE8C100 : ACCENT, 1);
            }
        }
        // (n + 2) / 3 is n / 3 rounded up, floored at two rows: 4 villages give 2 rows and 7 give
        // 3. The Personal row is placed below them.
        int rows = Math.max(2, (villages.size() + 2) / 3);
        int personalY = startY + rows * 48 + 6;
        // An empty staged id stands for Personal / Unassigned, matching stageAssignment("").
        boolean personalSelected = pendingAssignmentId != null && pendingAssignmentId.isEmpty();
        boolean personalSaved = pendingAssignmentId == null && view.getAssignedVillageId().isEmpty();
        if (personalSelected || personalSaved) {
            ShinobiUi.drawGlowBorder(matrices, startX - 2, personalY - 2,
                    buttonWidth + 4, 32, personalSelected ? 0xFFE8C100 : ACCENT, 1);
        }
    }

    private void renderOutputs(MatrixStack matrices,
            ShinobiFixedGuiTransform transform, PastureGuiSnapshot view) {
        int y = PANEL_Y + 70;
        ShinobiUi.drawSoftPanel(matrices, LEFT_X, y, LEFT_W, 214);
        ShinobiUi.drawFittedString(matrices, "LIVESTOCK & PRODUCTION",
                LEFT_X + 14, y + 11, LEFT_W - 28, 0.52F, 0.36F, ACCENT);
        ShinobiUi.drawRightFitted(matrices, displayState(view.getOperationalState()),
                LEFT_X + LEFT_W - 14, y + 11, 180, 0.42F, 0.30F, stateColor(view));

        renderOutputTrack(matrices, transform, LEFT_X + 12, y + 62, LEFT_W - 24,
                "LEATHER", "minecraft:leather", view.getLeatherStored(),
                view.getLeatherCapacity(), view.isCowActive(), LEATHER,
                view.getProductionPerMinute());
        renderOutputTrack(matrices, transform, LEFT_X + 12, y + 127, LEFT_W - 24,
                "WHITE WOOL", "minecraft:white_wool", view.getWoolStored(),
                view.getWoolCapacity(), view.isSheepActive(), WOOL,
                view.getProductionPerMinute());
        String productionStatus = view.getProductionPausedReason();
        if (productionStatus.isEmpty() && !view.canSelectSpecies()) {
            productionStatus = view.getSpeciesDisabledReason();
        }
        if (productionStatus.isEmpty()) {
            productionStatus = "Select Cows or Sheep to switch the primary production track.";
        }
        if (!productionStatus.isEmpty()) {
            ShinobiUi.drawCenteredFitted(matrices, productionStatus,
                    LEFT_X + LEFT_W / 2, y + 197, LEFT_W - 30,
                    0.35F, 0.27F, 0xFFE86800);
        }
    }

    private void renderOutputTrack(MatrixStack matrices,
            ShinobiFixedGuiTransform transform, int x, int y, int width, String label,
            String icon, long stored, long capacity, boolean active, int color,
            double rate) {
        ShinobiUi.drawAccentPanel(matrices, x, y, width, 59,
                active ? color : 0xFF9AA3AA);
        renderItemIcon(matrices, transform, icon, x + 10, y + 10, 38, color);
        ShinobiUi.drawFittedString(matrices, label + (active ? "" : " - INACTIVE"),
                x + 58, y + 8, width - 168, 0.45F, 0.31F,
                active ? color : 0xFF9AA3AA);
        ShinobiUi.drawRightFitted(matrices, stored + " / " + capacity,
                x + width - 12, y + 8, 106, 0.45F, 0.31F, 0xFFF3E2B7);
        // Math.max(1L, capacity) keeps the bar's maximum at least 1, so a zero capacity still
        // passes a positive maximum.
        ShinobiUi.drawBar(matrices, x + 58, y + 27, width - 72, 10, stored,
                Math.max(1L, capacity), active ? color : 0xFF9AA3AA);
        ShinobiUi.drawFittedString(matrices,
                active ? RATE_FORMAT.format(rate) + " item/min"
                        : "No production at this tier",
                x + 58, y + 43, width - 72, 0.35F, 0.27F,
                active ? 0xFFECECEC : 0xFF9AA3AA);
    }

    private void renderWheat(MatrixStack matrices,
            ShinobiFixedGuiTransform transform, PastureGuiSnapshot view) {
        int y = PANEL_Y + 294;
        ShinobiUi.drawSoftPanel(matrices, LEFT_X, y, LEFT_W, 126);
        renderItemIcon(matrices, transform, "minecraft:wheat", LEFT_X + 14, y + 13,
                34, 0xFFE8C100);
        ShinobiUi.drawFittedString(matrices, "WHEAT UPKEEP", LEFT_X + 58, y + 12,
                198, 0.50F, 0.34F, 0xFFE8C100);
        ShinobiUi.drawRightFitted(matrices,
                "Inventory: " + view.getPlayerWheat(), LEFT_X + LEFT_W - 14,
                y + 13, 150, 0.40F, 0.29F, 0xFFF3E2B7);
        ShinobiUi.drawBar(matrices, LEFT_X + 14, y + 53, LEFT_W - 28, 10,
                view.getWheatBuffer(), view.getWheatCapacity(), 0xFFE8C100);
        ShinobiUi.drawFittedString(matrices,
                "Uncommitted buffer: " + view.getWheatBuffer()
                        + " / " + view.getWheatCapacity(),
                LEFT_X + 14, y + 69, 220, 0.37F, 0.28F, 0xFFECECEC);
        // The total is green when any funded time remains and orange at zero. Both tick counts go
        // through formatTicks.
        ShinobiUi.drawRightFitted(matrices,
                "Total funded: " + formatTicks(view.getTotalFundedTicks())
                        + "  |  committed " + formatTicks(view.getFundedTicks()),
                LEFT_X + LEFT_W - 14, y + 69, 230, 0.37F, 0.25F,
                view.getTotalFundedTicks() > 0L
                        ? 0xFF34BA48 : 0xFFE86800);
        // Each readiness line shows "Ready", the server's reason, or "Unavailable" when no reason
        // is given.
        ShinobiUi.drawFittedString(matrices,
                controlStatus("Deposit", view.canDeposit(), view.getDepositDisabledReason()),
                LEFT_X + 14, y + 88, 202, 0.32F, 0.24F,
                view.canDeposit() ? 0xFF34BA48 : 0xFFE86800);
        ShinobiUi.drawRightFitted(matrices,
                controlStatus("Withdraw", view.canWithdraw(), view.getWithdrawDisabledReason()),
                LEFT_X + LEFT_W - 14, y + 88, 202, 0.32F, 0.24F,
                view.canWithdraw() ? 0xFF34BA48 : 0xFFE86800);
    }

    private void renderUpgrade(MatrixStack matrices,
            ShinobiFixedGuiTransform transform, PastureGuiSnapshot view) {
        int y = PANEL_Y + 70;
        ShinobiUi.drawSoftPanel(matrices, RIGHT_X, y, RIGHT_W, 350);
        ShinobiUi.drawCenteredFitted(matrices,
                view.hasNextTier() ? "TIER UPGRADE" : "MAXIMUM TIER",
                RIGHT_X + RIGHT_W / 2, y + 12, RIGHT_W - 28, 0.54F,
                0.38F, 0xFFE8C100);

        renderStatCard(matrices, RIGHT_X + 14, y + 43, RIGHT_W - 28, "HEALTH",
                whole(view.getHealth()) + " / " + whole(view.getMaxHealth()),
                view.hasNextTier() ? "Next: " + whole(view.getNextMaxHealth()) : "Maximum");
        renderStatCard(matrices, RIGHT_X + 14, y + 104, RIGHT_W - 28,
                "OUTPUT / MANAGED LIVESTOCK",
                Math.max(view.getLeatherCapacity(), view.getWoolCapacity()) + " each  |  "
                        + managedAnimals(view.getCowCount(), view.getSheepCount()),
                view.hasNextTier()
                        ? "Next: " + view.getNextOutputCapacity() + " each  |  "
                        + managedAnimals(view.getNextCowCount(), view.getNextSheepCount())
                        : "Maximum");
        renderStatCard(matrices, RIGHT_X + 14, y + 165, RIGHT_W - 28,
                "PRODUCTION RATE",
                RATE_FORMAT.format(view.getProductionMultiplier()) + "x  |  "
                        + RATE_FORMAT.format(view.getProductionPerMinute()) + "/min",
                view.hasNextTier()
                        ? "Next: " + RATE_FORMAT.format(view.getNextProductionMultiplier())
                        + "x  |  " + RATE_FORMAT.format(view.getNextProductionPerMinute()) + "/min"
                        : "Maximum");
        renderStatCard(matrices, RIGHT_X + 14, y + 226, RIGHT_W - 28,
                "WHEAT EFFICIENCY",
                formatTicks(view.getUpkeepIntervalTicks()) + " each  |  Buffer "
                        + view.getWheatCapacity(),
                view.hasNextTier()
                        ? "Next: " + formatTicks(view.getNextUpkeepIntervalTicks())
                        + " each  |  Buffer " + view.getNextWheatCapacity()
                        : "Maximum");

        if (view.hasNextTier()) {
            renderItemIcon(matrices, transform, "minecraft:wheat", RIGHT_X + 26,
                    y + 292, 32, 0xFFE8C100);
            // The cost colour comes from canAffordUpgrade, while the upgrade button is gated
            // separately by canUpgrade.
            ShinobiUi.drawFittedString(matrices,
                    "Upgrade cost: " + view.getUpgradeWheatCost() + " wheat",
                    RIGHT_X + 70, y + 293, RIGHT_W - 98, 0.45F, 0.31F,
                    view.canAffordUpgrade() ? 0xFF34BA48 : 0xFFBA3434);
            String reason = view.getUpgradeDisabledReason();
            if (!reason.isEmpty()) {
                ShinobiUi.drawCenteredFitted(matrices, reason, RIGHT_X + RIGHT_W / 2,
                        y + 322, RIGHT_W - 32, 0.33F, 0.26F, 0xFFE86800);
            }
        }
    }

    private void renderStatCard(MatrixStack matrices, int x, int y, int width,
            String title, String current, String next) {
        ShinobiUi.drawAccentPanel(matrices, x, y, width, 54, ACCENT);
        ShinobiUi.drawFittedString(matrices, title, x + 10, y + 7, width - 20,
                0.37F, 0.28F, 0xFF9AA3AA);
        ShinobiUi.drawFittedString(matrices, current, x + 10, y + 25, width / 2,
                0.42F, 0.30F, 0xFFECECEC);
        ShinobiUi.drawRightFitted(matrices, next, x + width - 10, y + 25,
                width / 2, 0.39F, 0.29F, 0xFF34BA48);
    }

    private void renderFooter(MatrixStack matrices, PastureGuiSnapshot view) {
        // Footer priority: any request status first, then the admin hint on the Admin tab, then
        // management unavailable, species not chosen, collect unavailable, and finally the collect
        // key hint. Request messages use a lighter colour.
        String footer;
        if (!requestStatus.isEmpty()) {
            footer = requestStatus;
        } else if (activeTab == Tab.ADMIN && canShowAdminMode(view)) {
            footer = adminFooter(view);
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
            footer = "Hold " + interactionKeyName()
                    + " at the large coop to collect leather and wool.";
        }
        ShinobiUi.drawCenteredFitted(matrices, footer, DESIGN_WIDTH / 2,
                PANEL_Y + PANEL_H - 14, PANEL_W - 42, 0.41F, 0.30F,
                requestStatus.isEmpty() ? 0xFF9AA3AA : 0xFFF3E2B7);
    }

    private String adminFooter(PastureGuiSnapshot view) {
        // Permission problems come first, then a prompt to pick something, then a description of
        // the staged choice waiting for confirmation.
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

    private String villageDisplay(PastureGuiSnapshot view, String villageId) {
        // Null or empty means Personal / Unassigned. A known id becomes "<name> Village", and an
        // id missing from the options is shown as-is.
        if (villageId == null || villageId.isEmpty()) {
            return "Personal / Unassigned";
        }
        for (PastureGuiSnapshot.VillageOption option : view.getVillageOptions()) {
            if (option.getId().equals(villageId)) {
                return option.getDisplayName() + " Village";
            }
        }
        return villageId;
    }

    private void rebuildButtons() {
        // Rebuilds every widget from scratch. Both widget lists are cleared first so old buttons
        // and their handlers are dropped. Every mutating button requires enabled, meaning no
        // session lock and no pending mutation, on top of its own snapshot permission.
        field_230710_m_.clear();
        field_230705_e_.clear();
        PastureGuiSnapshot view = snapshot;
        boolean enabled = invalidManagementSessionId == null
                && !PastureClientActions.isMutationPending();
        lastMutationPending = !enabled;
        boolean adminModeVisible = canShowAdminMode(view);
        lastAdminModeVisible = adminModeVisible;

        func_230480_a_(new ShinobiButton(PANEL_X + PANEL_W - 94,
                PANEL_Y + 17, 74, 20, new StringTextComponent("Close"),
                button -> closeManagementScreen(), 0xFF9AA3AA));
        if (adminModeVisible) {
            ShinobiButton managementTab = new ShinobiButton(PANEL_X + 20,
                    PANEL_Y + 17, 104, 20,
                    new StringTextComponent("Management"),
                    button -> selectTab(Tab.MANAGEMENT),
                    activeTab == Tab.MANAGEMENT ? ACCENT : 0xFF9AA3AA);
            // A tab button is inactive while its own tab is showing, so only the other tab can be
            // chosen.
            managementTab.field_230693_o_ = activeTab != Tab.MANAGEMENT;
            func_230480_a_(managementTab);
            ShinobiButton adminTab = new ShinobiButton(PANEL_X + 132,
                    PANEL_Y + 17, 76, 20, new StringTextComponent("Admin"),
                    button -> selectTab(Tab.ADMIN),
                    activeTab == Tab.ADMIN ? 0xFFE8C100 : 0xFF9AA3AA);
            adminTab.field_230693_o_ = activeTab != Tab.ADMIN;
            func_230480_a_(adminTab);
        }

        // The Admin tab returns early, so none of the management buttons exist while it is shown.
        if (activeTab == Tab.ADMIN && adminModeVisible) {
            rebuildAdminButtons(view, enabled);
            return;
        }

        ShinobiButton collect = new ShinobiButton(PANEL_X + 736,
                PANEL_Y + 17, 80, 20, new StringTextComponent("Collect"),
                button -> send("collect"), ACCENT);
        collect.field_230693_o_ = enabled && view.canCollect();
        func_230480_a_(collect);

        boolean cowsSelected = view.getPrimarySpecies()
                == PastureGuiSnapshot.PrimarySpecies.COW;
        SpeciesButton cows = new SpeciesButton(LEFT_X + 14, PANEL_Y + 101,
                204, 26, "COWS", button -> send("select_cow"),
                LEATHER, cowsSelected);
        // A species button works only when the other species is current, species selection is
        // allowed and a management session exists.
        cows.field_230693_o_ = !cowsSelected && enabled && view.canSelectSpecies()
                && view.hasManagementSession();
        func_230480_a_(cows);
        boolean sheepSelected = view.getPrimarySpecies()
                == PastureGuiSnapshot.PrimarySpecies.SHEEP;
        SpeciesButton sheep = new SpeciesButton(LEFT_X + 226, PANEL_Y + 101,
                204, 26, "SHEEP", button -> send("select_sheep"),
                WOOL, sheepSelected);
        sheep.field_230693_o_ = !sheepSelected && enabled && view.canSelectSpecies()
                && view.hasManagementSession();
        func_230480_a_(sheep);

        int wheatButtonY = PANEL_Y + 397;
        ShinobiButton depositOne = new ShinobiButton(LEFT_X + 14,
                wheatButtonY, 116, 22, new StringTextComponent("Deposit One"),
                button -> send("deposit_one"), 0xFFE8C100);
        depositOne.field_230693_o_ = enabled && view.canDeposit();
        func_230480_a_(depositOne);

        ShinobiButton depositAll = new ShinobiButton(LEFT_X + 141,
                wheatButtonY, 116, 22, new StringTextComponent("Deposit All"),
                button -> send("deposit_all"), 0xFFE8C100);
        // Deposit All mirrors Deposit One, so both depend on the same lock, pending and canDeposit
        // checks.
        depositAll.field_230693_o_ = depositOne.field_230693_o_;
        func_230480_a_(depositAll);

        ShinobiButton withdraw = new ShinobiButton(LEFT_X + 268,
                wheatButtonY, 162, 22, new StringTextComponent("Withdraw Buffer"),
                button -> send("withdraw"), 0xFFE86800);
        withdraw.field_230693_o_ = enabled && view.canWithdraw();
        func_230480_a_(withdraw);

        // The label names the next tier: at tier 2 it reads "Upgrade to Tier III - N Wheat", and
        // beyond tier 4 the number prints in digits.
        if (view.hasNextTier()) {
            ShinobiButton upgrade = new ShinobiButton(RIGHT_X + 22,
                    PANEL_Y + 378, RIGHT_W - 44, 28,
                    new StringTextComponent("Upgrade to Tier "
                            + roman(view.getTier() + 1) + " - "
                            + view.getUpgradeWheatCost() + " Wheat"),
                    button -> send("upgrade"), 0xFFE8C100);
            upgrade.field_230693_o_ = enabled && view.canUpgrade()
                    && view.hasManagementSession();
            func_230480_a_(upgrade);
        }
    }

    private void rebuildAdminButtons(PastureGuiSnapshot view, boolean enabled) {
        // Places village buttons at the same grid positions that renderAdmin highlights. A press
        // only stages the id. The row below holds Personal, Cancel and Confirm in the three
        // columns.
        int x = PANEL_X + 20;
        int y = PANEL_Y + 70;
        int width = PANEL_W - 40;
        int buttonWidth = 246;
        int columnGap = 34;
        int startX = x + (width - (buttonWidth * 3 + columnGap * 2)) / 2;
        int startY = y + 148;
        List<PastureGuiSnapshot.VillageOption> villages = view.getVillageOptions();
        for (int i = 0; i < villages.size(); i++) {
            PastureGuiSnapshot.VillageOption village = villages.get(i);
            ShinobiButton option = new ShinobiButton(
                    startX + i % 3 * (buttonWidth + columnGap),
                    startY + i / 3 * 48, buttonWidth, 28,
                    new StringTextComponent(village.getDisplayName()),
                    button -> stageAssignment(village.getId()), 0xFFE8C100);
            option.field_230693_o_ = enabled && view.canAdminAssign();
            func_230480_a_(option);
        }
        // Same row count as renderAdmin, with a minimum of two, so the action row lines up with
        // the Personal highlight.
        int rows = Math.max(2, (villages.size() + 2) / 3);
        int actionY = startY + rows * 48 + 6;
        ShinobiButton personal = new ShinobiButton(startX, actionY, buttonWidth,
                28, new StringTextComponent("Personal / Unassigned"),
                button -> stageAssignment(""), 0xFF9AA3AA);
        personal.field_230693_o_ = enabled && view.canAdminAssign();
        func_230480_a_(personal);
        ShinobiButton cancel = new ShinobiButton(startX + buttonWidth + columnGap,
                actionY, buttonWidth, 28,
                new StringTextComponent("Cancel Selection"), button -> {
            // Cancelling clears the staged choice and the message, then rebuilds so Confirm and
            // Cancel go inactive again.
            pendingAssignmentId = null;
            requestStatus = "";
            rebuildButtons();
        }, 0xFF9AA3AA);
        // Cancel needs only a staged choice and no lock or pending request; it does not need
        // admin-assign permission.
        cancel.field_230693_o_ = pendingAssignmentId != null && enabled;
        func_230480_a_(cancel);
        ShinobiButton confirm = new ShinobiButton(
                startX + (buttonWidth + columnGap) * 2, actionY, buttonWidth, 28,
                new StringTextComponent("Confirm Assignment"),
                button -> confirmAssignment(), 0xFF34BA48);
        // Confirm requires the staged value to differ from the saved one. Staging the current
        // village, or staging Personal while already unassigned, leaves it inactive.
        confirm.field_230693_o_ = pendingAssignmentId != null
                && !pendingAssignmentId.equals(view.getAssignedVillageId())
                && enabled && view.canAdminAssign() && view.hasManagementSession();
        func_230480_a_(confirm);
    }

    private void selectTab(Tab tab) {
        // Choosing the current tab or null does nothing. A tab switch drops any staged assignment
        // and status so they do not carry across tabs.
        if (tab == null || tab == activeTab) {
            return;
        }
        if (tab == Tab.ADMIN && !canShowAdminMode(snapshot)) {
            return;
        }
        activeTab = tab;
        pendingAssignmentId = null;
        requestStatus = "";
        rebuildButtons();
    }

    private void stageAssignment(String villageId) {
        // Staging never sends anything. Null is turned into the empty string, meaning Personal /
        // Unassigned.
        pendingAssignmentId = villageId == null ? "" : villageId;
        requestStatus = "";
        rebuildButtons();
    }

    private void confirmAssignment() {
        // An empty staged id goes out as an unassign, and any other id as an assign to that
        // village. The staged id stays set after sending until a successful result clears it in
        // the update poll.
        if (pendingAssignmentId == null || !canShowAdminMode(snapshot)) {
            return;
        }
        boolean sent = pendingAssignmentId.isEmpty()
                ? PastureClientActions.unassignVillage(snapshot)
                : PastureClientActions.assignVillage(snapshot, pendingAssignmentId);
        if (sent) {
            requestStatus = "Assignment request sent. Waiting for the server...";
        } else {
            requestStatus = PastureClientActions.isMutationPending()
                    ? "Another pasture request is awaiting the server."
                    : "Pasture assignment is unavailable.";
        }
        rebuildButtons();
    }

    private boolean canShowAdminMode(PastureGuiSnapshot view) {
        // Needs the snapshot's pasture-admin flag, the client and its player, and two checks on
        // that player: the first must pass and the second must fail. It is re-evaluated on every
        // call, so it follows player changes without a new snapshot.
        return view != null && view.isPastureAdmin() && field_230706_i_ != null
                && field_230706_i_.field_71439_g != null
                && field_230706_i_.field_71439_g.func_184812_l_()
                && !field_230706_i_.field_71439_g.func_175149_v();
    }

    private void send(String action) {
        // On success the buttons are rebuilt so the now-pending request disables them. On refusal
        // only the message changes: a session lock is reported first, then a pending request, then
        // an unavailable network.
        if (PastureClientActions.send(snapshot, action)) {
            requestStatus = "Request sent. Waiting for the server...";
            rebuildButtons();
        } else {
            requestStatus = invalidManagementSessionId != null
                    ? "Close and reopen the pasture before trying again."
                    : PastureClientActions.isMutationPending()
                    ? "Another pasture request is awaiting the server."
                    : "Pasture network is unavailable.";
        }
    }

    private static String resultMessage(PastureGuiSnapshot.ActionResult result) {
        // A non-empty server message wins. Otherwise success text is chosen by action id, then
        // no-op, then rejection. A deposit success with an accepted amount of 0 and no message
        // falls through to "Pasture request completed."
        if (result == null) {
            return "";
        }
        if (!result.getMessage().isEmpty()) {
            return result.getMessage();
        }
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
        if (result.isNoOp()) {
            return "No pasture changes were made.";
        }
        return "The pasture request was rejected.";
    }

    private void renderItemIcon(MatrixStack matrices,
            ShinobiFixedGuiTransform transform, String itemId, int x, int y,
            int size, int fallbackColor) {
        try {
            if (ShinobiItemIconRenderer.renderItemPath(
                    transform, itemId, x, y, size)) {
                return;
            }
        } catch (RuntimeException ignored) {
        }
        // Placeholder box when the item icon cannot be drawn.
        func_238467_a_(matrices, x, y, x + size, y + size, 0xAA05070A);
        ShinobiUi.drawBorder(matrices, x, y, size, size, fallbackColor);
        ShinobiUi.drawCentered(matrices, "?", x + size / 2, y + size / 2 - 4,
                fallbackColor);
    }

    private static int stateColor(PastureGuiSnapshot snapshot) {
        // Raid phase overrides the operational state: vulnerable is red and capturing is orange.
        // Otherwise READY and PRODUCING are green, VULNERABLE is red, and CAPTURING, NO_WHEAT and
        // AWAITING_SPECIES are orange. Any other state is grey.
        if (snapshot.getRaidPhase() == PastureGuiSnapshot.RaidPhase.VULNERABLE) {
            return 0xFFBA3434;
        }
        if (snapshot.getRaidPhase() == PastureGuiSnapshot.RaidPhase.CAPTURING) {
            return 0xFFE86800;
        }
        String state = snapshot.getOperationalState();
        if ("READY".equals(state) || "PRODUCING".equals(state)) {
            return 0xFF34BA48;
        }
        if ("VULNERABLE".equals(state)) {
            return 0xFFBA3434;
        }
        if ("CAPTURING".equals(state) || "NO_WHEAT".equals(state)
                || "AWAITING_SPECIES".equals(state)) {
            return 0xFFE86800;
        }
        return 0xFF9AA3AA;
    }

    private static String raidSummary(PastureGuiSnapshot snapshot) {
        // Phases without their own case, including idle, read "Idle". Remaining protection is
        // appended whenever it is positive, whatever the phase.
        String summary;
        switch (snapshot.getRaidPhase()) {
            case CAPTURING:
                summary = "Capturing " + formatTicks(snapshot.getCaptureProgressTicks())
                        + " / " + formatTicks(snapshot.getCaptureRequiredTicks());
                break;
            case VULNERABLE:
                summary = "Vulnerable " + formatTicks(snapshot.getVulnerabilityRemainingTicks());
                break;
            case RECOVERING:
                summary = "Recovering " + formatTicks(snapshot.getRecoveryRemainingTicks());
                break;
            default:
                summary = "Idle";
                break;
        }
        if (snapshot.getProtectionRemainingTicks() > 0L) {
            summary += " | Protected "
                    + formatTicks(snapshot.getProtectionRemainingTicks());
        }
        return summary;
    }

    private static int raidColor(PastureGuiSnapshot snapshot) {
        switch (snapshot.getRaidPhase()) {
            case CAPTURING:
                return 0xFFE86800;
            case VULNERABLE:
                return 0xFFBA3434;
            case RECOVERING:
                return 0xFF34BA48;
            default:
                return 0xFFF3E2B7;
        }
    }

    private static String managedAnimals(int cows, int sheep) {
        // Formats a pair of livestock counts, used for both the current and the next-tier values.
        return "Cows " + cows + " / Sheep " + sheep;
    }

    private static String controlStatus(String label, boolean enabled, String reason) {
        if (enabled) {
            return label + ": Ready";
        }
        return label + ": " + (reason == null || reason.isEmpty() ? "Unavailable" : reason);
    }

    private static String displayState(String value) {
        // Underscores become spaces and only the first letter is capitalised: "NO_WHEAT" becomes
        // "No wheat".
        if (value == null || value.isEmpty()) {
            return "Unknown";
        }
        String normalized = value.replace('_', ' ').toLowerCase(Locale.ROOT);
        return Character.toUpperCase(normalized.charAt(0)) + normalized.substring(1);
    }

    private static String whole(double value) {
        // Math.round rounds halves up, so 19.5 shows as "20" and 19.4 as "19".
        return Long.toString(Math.round(value));
    }

    private static String formatTicks(long ticks) {
        // Uses 20 ticks per second, truncates partial seconds and clamps negatives to zero. 75000
        // ticks are 3750 s, shown as "1h 2m". 1500 ticks are 75 s, shown as "1m 15s". 59 ticks
        // show as "2s".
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

    private String interactionKeyName() {
        // Shows the bound key's display name in upper case. If the client, its settings or that
        // binding is null, it falls back to a fixed phrase.
        if (field_230706_i_ != null && field_230706_i_.field_71474_y != null
                && field_230706_i_.field_71474_y.field_151445_Q != null) {
            return field_230706_i_.field_71474_y.field_151445_Q.getKey()
                    .func_237520_d_().getString().toUpperCase(Locale.ROOT);
        }
        return "the inventory key";
    }

    private static String roman(int value) {
        // Values 1 to 4 become numerals; anything else, such as 0 or 5, prints as plain digits.
        switch (value) {
            case 1:
                return "I";
            case 2:
                return "II";
            case 3:
                return "III";
            case 4:
                return "IV";
            default:
                return Integer.toString(value);
        }
    }

    private enum Tab {
        MANAGEMENT,
        ADMIN
    }

    private static final class SpeciesButton extends ShinobiButton {
        /**
         * Draws a selected species button with a translucent accent fill, a glow border and a
         * larger centred label on top of the normal button. The constructor also appends " -
         * SELECTED" to the label.
         */
        private final boolean selected;
        private final int selectedAccent;

        private SpeciesButton(int x, int y, int width, int height, String species,
                Button.IPressable action, int accent, boolean selected) {
            super(x, y, width, height,
                    new StringTextComponent(species + (selected ? " - SELECTED" : "")),
                    action, accent);
            this.selected = selected;
            this.selectedAccent = accent;
        }

        @Override
        public void func_230431_b_(MatrixStack matrices, int mouseX, int mouseY,
                float partialTicks) {
            super.func_230431_b_(matrices, mouseX, mouseY, partialTicks);
            if (!selected) {
                return;
            }
            // & binds tighter than |, so the accent keeps its RGB and gets alpha 0x44: LEATHER
            // 0xFFB9855D becomes 0x44B9855D. The fill is inset by one pixel on each side so the
            // border stays visible.
            func_238467_a_(matrices, field_230690_l_ + 1, field_230691_m_ + 1,
                    field_230690_l_ + field_230688_j_ - 1,
                    field_230691_m_ + field_230689_k_ - 1,
                    0x44000000 | selectedAccent & 0xFFFFFF);
            ShinobiUi.drawGlowBorder(matrices, field_230690_l_, field_230691_m_,
                    field_230688_j_, field_230689_k_, selectedAccent, 1);
            // Redraws the label at scale 0.62. IceeFont picks a y that centres the text vertically
            // at that scale.
            ShinobiUi.drawCenteredFitted(matrices, func_230458_i_().getString(),
                    field_230690_l_ + field_230688_j_ / 2,
                    IceeFont.drawYForVisualCenter(
                            field_230691_m_ + field_230689_k_ / 2, 0.62F),
                    field_230688_j_ - 8, 0.62F, 0.36F, 0xFFF3E2B7);
        }
    }
}
