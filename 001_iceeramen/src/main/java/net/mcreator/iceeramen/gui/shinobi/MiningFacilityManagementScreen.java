/*
 * Shows one mining facility's status and sends the player's management requests to the server,
 * always rendering the most recent snapshot the client state holds for that facility. The screen
 * never changes facility data itself: buttons call MiningFacilityClientActions, and later passes
 * through func_231023_e_ pick up replacement snapshots, action results and expired requests from
 * the shared client classes, then rebuild the button set. Everything is laid out in fixed design
 * coordinates, which ShinobiFixedGuiTransform maps onto the real window for both drawing and
 * clicks. A Management view and, for qualifying admins, an Admin view for staging and confirming
 * village assignment share the same panel, header and footer.
 */
package net.mcreator.iceeramen.gui.shinobi;

import com.mojang.blaze3d.matrix.MatrixStack;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.mcreator.iceeramen.client.facilities.MiningFacilityClientActions;
import net.mcreator.iceeramen.client.facilities.MiningFacilityClientState;
import net.mcreator.iceeramen.client.facilities.MiningFacilityGuiSnapshot;
import net.mcreator.iceeramen.systems.facilities.MiningFacilityNetwork;
import net.minecraft.client.gui.screen.Screen;
import net.minecraft.util.text.StringTextComponent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Mining facility management screen. State is shown from server snapshots and
 * every change is sent to the server as a request.
 */
@OnlyIn(Dist.CLIENT)
public final class MiningFacilityManagementScreen extends Screen {
    /**
     * Public so the same wording can be read from outside; renderUpkeep draws it inside a box for
     * resources that need no ore.
     */
    public static final String SELF_SUSTAINING_COPY = "Self-Sustaining - No Chakra Ore Upkeep";

    /**
     * Design-space layout constants, not window pixels. The panel spans x 52 to 972 and y 24 to
     * 488, and all child rectangles are placed relative to these values.
     */
    private static final int PANEL_W = 920, PANEL_H = 464, PANEL_X = 52, PANEL_Y = 24;
    /**
     * Left column ends at 496 and the right column starts at 512, leaving a 16-unit gutter; the
     * right column ends at 952, inside the panel edge at 972.
     */
    private static final int LEFT_X = 72, LEFT_W = 424, RIGHT_X = 512, RIGHT_W = 440;
    /**
     * Shows at most two decimals and drops trailing zeros, so 12.5 prints as "12.5" and 3.0 as
     * "3"; the decimal separator follows the default locale.
     */
    private static final DecimalFormat RATE_FORMAT = new DecimalFormat("0.##");

    private static enum Tab { MANAGEMENT, ADMIN }

    /**
     * Fixed from the first snapshot; later snapshots are accepted only when their id matches it.
     */
    private final UUID facilityId;
    /**
     * Replaced only through acceptAuthoritativeSnapshot; every render and button rebuild reads
     * from this field.
     */
    private MiningFacilityGuiSnapshot snapshot;
    /**
     * Empty means no request message; when non-empty it overrides every other footer text.
     */
    private String requestStatus = "";
    /**
     * Guards against sending the close request twice, and is set before leaving on an invalidation
     * so no close is sent for a facility that no longer exists.
     */
    private boolean closeSent;
    /**
     * Values recorded at the last button rebuild, compared on each update pass to detect changes
     * that need new buttons.
     */
    private boolean lastMutationPending;
    private boolean lastAdminModeVisible;
    /**
     * Management session the screen treats as unusable; while set, no mutation button is enabled
     * until a snapshot with a different session arrives.
     */
    private UUID invalidManagementSessionId;
    private Tab activeTab;
    /**
     * Staged admin choice: null means nothing staged, an empty string means Personal / Unassigned,
     * any other value is a village id.
     */
    private String pendingAssignmentId;

    /**
     * Rejects a null snapshot up front because facilityId and all rendering depend on it.
     */
    public MiningFacilityManagementScreen(MiningFacilityGuiSnapshot snapshot) {
        super(new StringTextComponent("Mining Facility"));
        if (snapshot == null) throw new IllegalArgumentException("Mining facility screen requires a snapshot.");
        this.facilityId = snapshot.getFacilityId();
        this.snapshot = snapshot;
        this.activeTab = Tab.MANAGEMENT;
    }

    /**
     * Chooses the opening tab before building buttons: admins who cannot manage and whose facility
     * is not awaiting repair land on Admin, non-admins are forced to Management, and in all other
     * cases the current tab is kept.
     */
    @Override
    protected void func_231160_c_() {
        if (canShowAdminMode(snapshot) && !snapshot.canManage() && !snapshot.isAwaitingRepair()) activeTab = Tab.ADMIN;
        else if (!canShowAdminMode(snapshot)) activeTab = Tab.MANAGEMENT;
        rebuildButtons();
    }

    /**
     * Polls shared client state in a fixed order: facility invalidation first (leaving
     * immediately), then request expiry, then a newer snapshot, then a server result, and finally
     * the pending and admin-visibility flags. Any change sets rebuild so the buttons are
     * regenerated once at the end.
     */
    @Override
    public void func_231023_e_() {
        super.func_231023_e_();
        // An invalidated facility ends the screen at once; closeSent is set first so
        // func_231164_f_ will not send a close request for it.
        if (MiningFacilityClientState.consumeFacilityInvalidation(facilityId)) {
            closeSent = true;
            if (field_230706_i_ != null) field_230706_i_.func_147108_a(null);
            return;
        }
        boolean rebuild = false;
        // Expiry is measured against System.nanoTime, so it depends only on elapsed time, not on
        // the wall clock.
        MiningFacilityClientActions.PendingRequest expired =
            MiningFacilityClientActions.expirePendingRequest(System.nanoTime());
        // Results for other facilities are ignored here; for this one the session is marked
        // unusable locally and in the shared client state, so reopening is required.
        if (expired != null && facilityId.equals(expired.getFacilityId())) {
            invalidManagementSessionId = expired.getManagementSessionId();
            MiningFacilityClientState.invalidateManagementSession(
                expired.getFacilityId(), expired.getManagementSessionId());
            requestStatus = "The server did not confirm this request. Close and reopen the facility before trying again.";
            rebuild = true;
        }
        MiningFacilityGuiSnapshot current = MiningFacilityClientState.getSnapshot(facilityId);
        if (acceptAuthoritativeSnapshot(current)) rebuild = true;
        // A successful assign or unassign clears the staged selection because the new snapshot now
        // holds it as the current assignment.
        MiningFacilityGuiSnapshot.ActionResult result = MiningFacilityClientActions.consumeActionResult(facilityId);
        if (result != null) {
            requestStatus = resultMessage(result);
            if (result.isSuccess() && (result.getAction() == MiningFacilityNetwork.FacilityAction.ASSIGN_VILLAGE
                || result.getAction() == MiningFacilityNetwork.FacilityAction.UNASSIGN_VILLAGE)) {
                pendingAssignmentId = null;
            }
            // A terminal result invalidates its session just like an expiry, disabling mutations
            // until a snapshot with a new session is accepted.
            if (result.isTerminalSession()) invalidManagementSessionId = result.getManagementSessionId();
            rebuild = true;
        }
        boolean pending = MiningFacilityClientActions.isMutationPending();
        if (pending != lastMutationPending) rebuild = true;
        boolean adminModeVisible = canShowAdminMode(snapshot);
        if (adminModeVisible != lastAdminModeVisible) rebuild = true;
        // The admin view can disappear between passes (for example when canShowAdminMode stops
        // holding), so the tab and any staged choice are reset.
        if (!adminModeVisible && activeTab == Tab.ADMIN) {
            activeTab = Tab.MANAGEMENT;
            pendingAssignmentId = null;
            rebuild = true;
        }
        if (rebuild) {
            // A facility awaiting repair is always shown in the Management view, whose repair
            // panel is the only way forward.
            if (snapshot.isAwaitingRepair()) {
                activeTab = Tab.MANAGEMENT;
                pendingAssignmentId = null;
            }
            if (activeTab == Tab.ADMIN && !canShowAdminMode(snapshot)) {
                activeTab = Tab.MANAGEMENT;
                pendingAssignmentId = null;
            }
            rebuildButtons();
        }
    }

    /**
     * Returns true only for a different object describing this facility. Example: after session A
     * expires, a snapshot still on A keeps the block, while one on session B clears it.
     */
    private boolean acceptAuthoritativeSnapshot(MiningFacilityGuiSnapshot authoritative) {
        if (authoritative == null || authoritative == snapshot || !facilityId.equals(authoritative.getFacilityId())) return false;
        snapshot = authoritative;
        if (invalidManagementSessionId != null && authoritative.hasManagementSession()
            && !invalidManagementSessionId.equals(authoritative.getManagementSessionId())) {
            invalidManagementSessionId = null;
        }
        return true;
    }

    @Override public boolean func_231177_au__() { return false; }

    /**
     * Sends the close request once for the latest snapshot, then continues with the base
     * behaviour.
     */
    @Override
    public void func_231164_f_() {
        if (!closeSent) {
            closeSent = true;
            MiningFacilityClientActions.close(snapshot);
        }
        super.func_231164_f_();
    }

    /**
     * When field_230706_i_ is null, calls func_231164_f_ directly so the close request is still
     * sent.
     */
    private void closeManagementScreen() {
        if (field_230706_i_ != null) {
            field_230706_i_.func_147108_a(null);
        } else {
            func_231164_f_();
        }
    }

    /**
     * Mouse coordinates are converted to design space, so the hover checks done by super compare
     * against the same coordinates the buttons were built with; the transform applies only between
     * the paired MatrixStack calls.
     */
    @Override
    public void func_230430_a_(MatrixStack ms, int mouseX, int mouseY, float partialTicks) {
        ShinobiFixedGuiTransform transform = ShinobiFixedGuiTransform.of(field_230706_i_);
        int designMouseX = (int) Math.round(transform.designX(mouseX));
        int designMouseY = (int) Math.round(transform.designY(mouseY));
        func_230446_a_(ms);
        // Full-window dim overlay drawn in window coordinates, before the transform is applied.
        func_238467_a_(ms, 0, 0, field_230708_k_, field_230709_l_, 0xC6000000);
        ms.func_227860_a_();
        transform.apply(ms);
        renderFixed(ms, transform);
        super.func_230430_a_(ms, designMouseX, designMouseY, partialTicks);
        ms.func_227865_b_();
    }

    /**
     * Clicks are mapped to design space the same way, otherwise button hit areas would not line up
     * with the drawn layout at other window sizes.
     */
    @Override
    public boolean func_231044_a_(double mouseX, double mouseY, int button) {
        ShinobiFixedGuiTransform transform = ShinobiFixedGuiTransform.of(field_230706_i_);
        return super.func_231044_a_(transform.designX(mouseX), transform.designY(mouseY), button);
    }

    @Override
    public boolean func_231048_c_(double mouseX, double mouseY, int button) {
        ShinobiFixedGuiTransform transform = ShinobiFixedGuiTransform.of(field_230706_i_);
        return super.func_231048_c_(transform.designX(mouseX), transform.designY(mouseY), button);
    }

    /**
     * Admin view replaces every panel; otherwise Operations sits top-left and the lower-left and
     * right panels are chosen by repair state: damaged summary plus repair, or upkeep plus
     * upgrade.
     */
    private void renderFixed(MatrixStack ms, ShinobiFixedGuiTransform transform) {
        MiningFacilityGuiSnapshot view = snapshot;
        int accent = accent(view);

        ShinobiUi.drawPanel(ms, PANEL_X, PANEL_Y, PANEL_W, PANEL_H, accent);
        // Keeps the accent's RGB but forces alpha 0xDD; for GOLD, 0xFFE8C100 becomes 0xDDE8C100.
        ShinobiUi.drawThickBorder(ms, PANEL_X, PANEL_Y, PANEL_W, PANEL_H,
            0xDD000000 | (accent & 0xFFFFFF), 2);
        renderHeader(ms, view, accent);
        if (activeTab == Tab.ADMIN && canShowAdminMode(view)) {
            renderAdmin(ms, view, accent);
        } else {
            renderOperations(ms, transform, view, accent);
            if (view.isAwaitingRepair()) {
                renderDamagedSummary(ms, view);
                renderRepair(ms, transform, view);
            } else {
                renderUpkeep(ms, view, accent);
                renderUpgrade(ms, transform, view, accent);
            }
        }

        // Footer priority: request status, admin hint, repair reason, management reason, collect
        // reason, and finally the collect hint naming the bound key.
        String footer;
        if (!requestStatus.isEmpty()) footer = requestStatus;
        else if (activeTab == Tab.ADMIN && canShowAdminMode(view)) footer = adminFooter(view);
        else if (view.isAwaitingRepair()) footer = view.getRepairDisabledReason().isEmpty()
            ? "Repair restores this facility to full current-tier health."
            : view.getRepairDisabledReason();
        else if (!view.canManage()) footer = view.getManagementDisabledReason().isEmpty()
            ? "Facility management is currently unavailable." : view.getManagementDisabledReason();
        else if (!view.getCollectDisabledReason().isEmpty()) footer = "Collect disabled: " + view.getCollectDisabledReason();
        else footer = "Hold " + interactionKeyName() + " at the facility to collect stored output.";
        // A request status is drawn in the warm highlight colour so it stands out from the grey
        // hint text.
        ShinobiUi.drawCenteredFitted(ms, footer, PANEL_X + PANEL_W / 2, PANEL_Y + PANEL_H - 14,
            PANEL_W - 42, 0.42F, 0.31F, requestStatus.isEmpty() ? 0xFF9AA3AA : 0xFFF3E2B7);
    }

    private void renderHeader(MatrixStack ms, MiningFacilityGuiSnapshot view, int accent) {
        // Locale.ROOT keeps the upper-casing independent of the player's locale rules.
        String title = view.getResource().getDisplayName().toUpperCase(Locale.ROOT) + " MINING FACILITY";
        ShinobiUi.drawCenteredFitted(ms, title, PANEL_X + PANEL_W / 2, PANEL_Y + 14, 480,
            0.76F, 0.54F, accent);
        ShinobiUi.drawCenteredFitted(ms,
            "Owner: " + view.getOwnerVillage() + "   |   Tier " + roman(view.getTier())
                + " / " + roman(view.getMaxTier()), PANEL_X + PANEL_W / 2, PANEL_Y + 39, 560,
            0.48F, 0.36F, 0xFFF3E2B7);
        // One-unit-tall divider tinted with the accent at alpha 0x99.
        func_238467_a_(ms, PANEL_X + 18, PANEL_Y + 58, PANEL_X + PANEL_W - 18, PANEL_Y + 59,
            0x99000000 | (accent & 0xFFFFFF));
    }

    /**
     * Draws only the admin panel and highlights; the clickable village buttons come from
     * rebuildAdminButtons, which must use the same grid numbers.
     */
    private void renderAdmin(MatrixStack ms, MiningFacilityGuiSnapshot view, int accent) {
        int x = PANEL_X + 20, y = PANEL_Y + 70, width = PANEL_W - 40;
        ShinobiUi.drawAccentPanel(ms, x, y, width, 342, 0xFFE8C100);
        ShinobiUi.drawString(ms, "FACILITY VILLAGE ASSIGNMENT", x + 16, y + 14, 0xFFF3E2B7);
        ShinobiUi.drawRightFitted(ms, view.canAdminAssign() ? "ADMIN AUTHORIZED" : "ADMIN READ ONLY",
            x + width - 16, y + 14, 220, 0.42F, 0.30F,
            view.canAdminAssign() ? 0xFF34BA48 : 0xFFE86800);

        ShinobiUi.drawSoftPanel(ms, x + 14, y + 38, width - 28, 66);
        ShinobiUi.drawString(ms, "Current owner", x + 28, y + 50, 0xFF9AA3AA);
        ShinobiUi.drawRightFitted(ms, view.getOwnerVillage(), x + width - 28, y + 50, 430,
            0.48F, 0.34F, 0xFFECECEC);
        ShinobiUi.drawString(ms, "Canonical assignment", x + 28, y + 69, 0xFF9AA3AA);
        ShinobiUi.drawRightFitted(ms, view.getAssignedVillageId().isEmpty()
            ? "PERSONAL / UNASSIGNED" : view.getAssignedVillageId(), x + width - 28, y + 69, 430,
            0.44F, 0.31F, 0xFFE8C100);
        ShinobiUi.drawString(ms, "Original placer", x + 28, y + 87, 0xFF9AA3AA);
        ShinobiUi.drawRightFitted(ms, view.getPlacerId().toString(), x + width - 28, y + 87, 430,
            0.38F, 0.27F, 0xFFECECEC);

        ShinobiUi.drawString(ms, "ASSIGN TO VILLAGE", x + 20, y + 120, 0xFFF3E2B7);
        java.util.List<MiningFacilityGuiSnapshot.VillageOption> villages = view.getVillageOptions();
        int buttonWidth = 246, gap = 34;
        // Three 246-wide columns with two 34 gaps take 806 units; centred in the 880-wide panel
        // this gives startX = 72 + 37 = 109.
        int startX = x + (width - (buttonWidth * 3 + gap * 2)) / 2;
        int startY = y + 148;
        for (int index = 0; index < villages.size(); index++) {
            MiningFacilityGuiSnapshot.VillageOption village = villages.get(index);
            // Grid position: index 4 lands in column 1, row 1, at x 109 + 280 and y startY + 48.
            int buttonX = startX + (index % 3) * (buttonWidth + gap);
            int buttonY = startY + (index / 3) * 48;
            // A staged choice takes the gold border; only when nothing is staged does the current
            // assignment get the accent border, so at most one option is marked at a time.
            boolean staged = pendingAssignmentId != null && pendingAssignmentId.equals(village.getId());
            boolean current = pendingAssignmentId == null && view.getAssignedVillageId().equals(village.getId());
            if (staged || current) {
                // The 32-unit-tall border wraps a 28-tall button with 2 units on each side.
                ShinobiUi.drawGlowBorder(ms, buttonX - 2, buttonY - 2, buttonWidth + 4, 32,
                    staged ? 0xFFE8C100 : accent, 1);
            }
        }
        // The personal option sits on a fixed row 102 units below the grid start, matching the
        // Personal button in rebuildAdminButtons.
        int personalX = startX, personalY = startY + 102;
        boolean stagedPersonal = pendingAssignmentId != null && pendingAssignmentId.isEmpty();
        boolean currentPersonal = pendingAssignmentId == null && view.getAssignedVillageId().isEmpty();
        if (stagedPersonal || currentPersonal) {
            ShinobiUi.drawGlowBorder(ms, personalX - 2, personalY - 2, buttonWidth + 4, 32,
                stagedPersonal ? 0xFFE8C100 : accent, 1);
        }
    }

    /**
     * Explains in the footer why assignment is blocked, or what the next step is for the current
     * staging.
     */
    private String adminFooter(MiningFacilityGuiSnapshot view) {
        if (!view.canAdminAssign()) return view.getAdminAssignmentDisabledReason().isEmpty()
            ? "Village assignment is currently unavailable." : view.getAdminAssignmentDisabledReason();
        if (pendingAssignmentId == null) return "Select a village or Personal / Unassigned, "
            + "then confirm the change.";
        return "Selected " + villageDisplay(view, pendingAssignmentId) + ". Click Confirm Assignment to apply it.";
    }

    /**
     * Maps a village id to its option label, e.g. an option with display name "Leaf" reads "Leaf
     * Village"; ids with no option are shown raw.
     */
    private String villageDisplay(MiningFacilityGuiSnapshot view, String villageId) {
        if (villageId == null || villageId.isEmpty()) return "Personal / Unassigned";
        for (MiningFacilityGuiSnapshot.VillageOption option : view.getVillageOptions()) {
            if (option.getId().equals(villageId)) return option.getDisplayName() + " Village";
        }
        return villageId;
    }

    /**
     * Rows are stacked by adding to rowY, so moving one row shifts the rows below it.
     */
    private void renderOperations(MatrixStack ms, ShinobiFixedGuiTransform transform,
                                  MiningFacilityGuiSnapshot view, int accent) {
        int x = LEFT_X, y = PANEL_Y + 70;
        ShinobiUi.drawAccentPanel(ms, x, y, LEFT_W, 182, accent);
        ShinobiUi.drawString(ms, "FACILITY OPERATIONS", x + 14, y + 13, 0xFFF3E2B7);
        ShinobiUi.drawRightFitted(ms, displayState(view.getOperationalState()), x + LEFT_W - 14,
            y + 13, 160, 0.46F, 0.32F, stateColor(view));

        int rowY = y + 39;
        ShinobiUi.drawString(ms, "Integrity", x + 14, rowY, 0xFFECECEC);
        // whole rounds HP values, so 99.6 shows as 100.
        ShinobiUi.drawRight(ms, whole(view.getHealth()) + " / " + whole(view.getMaxHealth())
            + " HP", x + LEFT_W - 14, rowY, 0xFFECECEC);
        ShinobiUi.drawBar(ms, x + 14, rowY + 14, LEFT_W - 28, 12,
            view.getHealth(), view.getMaxHealth(), healthColor(view));

        rowY += 43;
        renderItemIcon(ms, transform, view.getOutputItemId(), x + 14, rowY - 5, 18, accent);
        ShinobiUi.drawString(ms, view.getResource().getOutputName() + " Storage", x + 38, rowY, 0xFFECECEC);
        ShinobiUi.drawRight(ms, view.getStoredOutput() + " / " + view.getOutputCapacity(),
            x + LEFT_W - 14, rowY, 0xFFECECEC);
        ShinobiUi.drawBar(ms, x + 14, rowY + 14, LEFT_W - 28, 12, view.getStoredOutput(),
            view.getOutputCapacity(), accent);

        rowY += 46;
        ShinobiUi.drawSoftPanel(ms, x + 12, rowY - 4, LEFT_W - 24, 42);
        ShinobiUi.drawString(ms, "Production", x + 22, rowY + 4, 0xFF9AA3AA);
        ShinobiUi.drawRightFitted(ms, RATE_FORMAT.format(view.getProductionPerHour())
            + " " + view.getResource().getOutputName() + " / hour", x + LEFT_W - 22, rowY + 4,
            220, 0.46F, 0.31F, accent);
        // Example: an average interval of 90 ticks prints as "4.5s" and a multiplier of 1.25 as
        // "1.25x".
        ShinobiUi.drawString(ms, "Average: 1 output every "
            + formatProductionInterval(view.getAverageProductionIntervalTicks()) + "   |   "
            + RATE_FORMAT.format(view.getProductionMultiplier()) + "x tier rate", x + 22,
            rowY + 22, 0xFFECECEC);
        // The paused note is anchored to the panel bottom rather than rowY, so it stays put if
        // rows change.
        if (!view.getProductionPausedReason().isEmpty()) {
            ShinobiUi.drawCenteredFitted(ms, "Paused: " + view.getProductionPausedReason(),
                x + LEFT_W / 2, y + 166, LEFT_W - 32, 0.38F, 0.28F, 0xFFE86800);
        }
    }

    /**
     * Self-sustaining resources get only an explanatory box and return early; the stats and
     * inventory line are drawn only for resources that burn ore.
     */
    private void renderUpkeep(MatrixStack ms, MiningFacilityGuiSnapshot view, int accent) {
        int x = LEFT_X, y = PANEL_Y + 266, h = 160;
        ShinobiUi.drawAccentPanel(ms, x, y, LEFT_W, h,
            view.getResource().isSelfSustaining() ? 0xFF38B6FF : 0xFFE86800);
        ShinobiUi.drawString(ms, "CHAKRA ORE UPKEEP", x + 14, y + 13, 0xFFF3E2B7);
        if (view.getResource().isSelfSustaining()) {
            ShinobiUi.drawSoftPanel(ms, x + 24, y + 45, LEFT_W - 48, 64);
            ShinobiUi.drawCenteredFittedInBox(ms, SELF_SUSTAINING_COPY,
                x + 36, y + 55, LEFT_W - 72, 44, 0.54F, 0.38F, 0xFF38B6FF);
            ShinobiUi.drawCenteredFitted(ms, "This facility produces without consuming Chakra Ore.",
                x + LEFT_W / 2, y + 126, LEFT_W - 40, 0.39F, 0.29F, 0xFF9AA3AA);
            return;
        }
        ShinobiUi.drawString(ms, "Uncommitted buffer", x + 14, y + 38, 0xFFECECEC);
        ShinobiUi.drawRight(ms, view.getUpkeepBuffer() + " / " + view.getUpkeepCapacity() + " ore",
            x + LEFT_W - 14, y + 38, 0xFFECECEC);
        ShinobiUi.drawBar(ms, x + 14, y + 52, LEFT_W - 28, 11, view.getUpkeepBuffer(),
            view.getUpkeepCapacity(), 0xFF38B6FF);
        ShinobiUi.drawString(ms, "Burn rate", x + 14, y + 72, 0xFF9AA3AA);
        ShinobiUi.drawRight(ms, "1 ore / " + formatTicks(view.getUpkeepIntervalTicks())
            + " operating", x + LEFT_W - 14, y + 72, 0xFFECECEC);
        ShinobiUi.drawString(ms, "Committed funded time", x + 14, y + 89, 0xFF9AA3AA);
        ShinobiUi.drawRight(ms, formatTicks(view.getFundedTicks()), x + LEFT_W - 14, y + 89,
            0xFFECECEC);
        ShinobiUi.drawString(ms, "Total operating time", x + 14, y + 106, 0xFF9AA3AA);
        ShinobiUi.drawRight(ms, formatTicks(view.getTotalFundedTicks()), x + LEFT_W - 14,
            y + 106, 0xFFECECEC);
        // The suffix checks follow the same priority as the deposit buttons' conditions: locked
        // management first, then a full buffer, then an empty inventory.
        String availability = "Inventory: " + view.getPlayerChakraOre() + " ore";
        if (!view.canManage()) availability += "  |  Management locked";
        else if (view.getUpkeepBuffer() >= view.getUpkeepCapacity()) availability += "  |  Buffer full";
        else if (view.getPlayerChakraOre() <= 0L) availability += "  |  No Chakra Ore available";
        ShinobiUi.drawRightFitted(ms, availability, x + LEFT_W - 14, y + 123, LEFT_W - 28,
            0.38F, 0.27F, 0xFF9AA3AA);
    }

    /**
     * Shown in place of the upkeep panel while the facility awaits repair.
     */
    private void renderDamagedSummary(MatrixStack ms, MiningFacilityGuiSnapshot view) {
        int x = LEFT_X, y = PANEL_Y + 266;
        ShinobiUi.drawAccentPanel(ms, x, y, LEFT_W, 160, 0xFFBA3434);
        ShinobiUi.drawString(ms, "FACILITY DISABLED", x + 14, y + 13, 0xFFF3E2B7);
        ShinobiUi.drawCenteredFitted(ms, "This structure remains placed but cannot produce, "
            + "collect, use upkeep, or upgrade until repaired.", x + LEFT_W / 2, y + 46,
            LEFT_W - 44, 0.47F, 0.31F, 0xFFE86800);
        // Example: source tier 3 now at tier 2 reads "Raid tier loss: Tier III to Tier II".
        String tierHistory = view.wasDowngradedByRaid()
            ? "Raid tier loss: Tier " + roman(view.getRepairSourceTier())
                + " to Tier " + roman(view.getTier())
            : "Tier " + roman(view.getTier()) + " retained - no tier loss";
        ShinobiUi.drawCenteredFitted(ms, tierHistory, x + LEFT_W / 2, y + 92,
            LEFT_W - 36, 0.48F, 0.33F,
            view.wasDowngradedByRaid() ? 0xFFE86800 : 0xFF34BA48);
        ShinobiUi.drawCenteredFitted(ms, "Repair result: " + whole(view.getRepairTargetHealth())
            + " / " + whole(view.getMaxHealth()) + " HP", x + LEFT_W / 2, y + 122,
            LEFT_W - 36, 0.44F, 0.31F, 0xFFECECEC);
    }

    /**
     * Repair panel; the Repair Facility button at y 388 comes from rebuildButtons.
     */
    private void renderRepair(MatrixStack ms, ShinobiFixedGuiTransform transform, MiningFacilityGuiSnapshot view) {
        int x = RIGHT_X, y = PANEL_Y + 70, h = 356;
        ShinobiUi.drawAccentPanel(ms, x, y, RIGHT_W, h, 0xFFE86800);
        ShinobiUi.drawString(ms, "FACILITY REPAIR", x + 14, y + 13, 0xFFF3E2B7);
        ShinobiUi.drawRight(ms, "AWAITING REPAIR", x + RIGHT_W - 14, y + 13, 0xFFBA3434);
        ShinobiUi.drawSoftPanel(ms, x + 14, y + 40, RIGHT_W - 28, 62);
        ShinobiUi.drawString(ms, "Current integrity", x + 26, y + 53, 0xFF9AA3AA);
        ShinobiUi.drawRight(ms, whole(view.getHealth()) + " / " + whole(view.getMaxHealth()) + " HP",
            x + RIGHT_W - 26, y + 53, 0xFFBA3434);
        ShinobiUi.drawString(ms, "After repair", x + 26, y + 76, 0xFF9AA3AA);
        ShinobiUi.drawRight(ms, whole(view.getRepairTargetHealth())
            + " / " + whole(view.getMaxHealth()) + " HP", x + RIGHT_W - 26, y + 76, 0xFF34BA48);

        int lineY = y + 123;
        ShinobiUi.drawString(ms, "REPAIR COST", x + 14, lineY, 0xFFF3E2B7);
        ShinobiUi.drawRight(ms, "STATUS / REQUIRED", x + RIGHT_W - 14, lineY, 0xFF9AA3AA);
        lineY += 22;
        for (MiningFacilityGuiSnapshot.MaterialCost cost : view.getRepairCosts()) {
            // Commitment is a single snapshot flag, so once materials are committed every cost row
            // reads SECURED and turns green regardless of the player's current stock.
            boolean materialSecured = view.areRepairMaterialsCommitted();
            boolean materialSatisfied = materialSecured || cost.isAffordable();
            renderItemIcon(ms, transform, cost.getItemId(), x + 18, lineY - 5, 16,
                materialSatisfied ? 0xFF34BA48 : 0xFFBA3434);
            ShinobiUi.drawString(ms, cost.getDisplayName(), x + 42, lineY, 0xFFECECEC);
            ShinobiUi.drawRight(ms, materialSecured
                ? "SECURED / " + cost.getRequired()
                : cost.getAvailable() + " / " + cost.getRequired(), x + RIGHT_W - 20, lineY,
                materialSatisfied ? 0xFF34BA48 : 0xFFBA3434);
            lineY += 20;
        }
        ShinobiUi.drawString(ms, "Ryo", x + 20, lineY, 0xFFECECEC);
        // Three Ryo states in priority order: already committed shows PAID, secured shows SECURED,
        // otherwise the player's Ryo against the cost; the colour comes from isRepairRyoSatisfied
        // alone.
        ShinobiUi.drawRight(ms, view.isRepairRyoCommitted()
                ? "PAID / " + view.getRepairRyoCost()
                : view.isRepairRyoSecured()
                ? "SECURED / " + view.getRepairRyoCost()
                : view.getPlayerRyo() + " / " + view.getRepairRyoCost(),
            x + RIGHT_W - 20, lineY, view.isRepairRyoSatisfied() ? 0xFF34BA48 : 0xFFBA3434);

        // The server's reason wins; the generic text is used only when none is given and the
        // repair is unaffordable.
        String reason = view.getRepairDisabledReason();
        if (reason.isEmpty() && !view.canAffordRepair()) reason = "Missing required repair resources or Ryo.";
        if (!reason.isEmpty()) {
            ShinobiUi.drawCenteredFitted(ms, reason, x + RIGHT_W / 2, y + h - 62, RIGHT_W - 36,
                0.38F, 0.28F, 0xFFE86800);
        }
    }

    /**
     * Upgrade panel; the Upgrade button at y 388 comes from rebuildButtons and exists only while a
     * next tier exists.
     */
    private void renderUpgrade(MatrixStack ms, ShinobiFixedGuiTransform transform,
                               MiningFacilityGuiSnapshot view, int accent) {
        int x = RIGHT_X, y = PANEL_Y + 70, h = 356;
        ShinobiUi.drawAccentPanel(ms, x, y, RIGHT_W, h,
            view.hasNextTier() ? 0xFFE8C100 : 0xFF34BA48);
        ShinobiUi.drawString(ms, "FACILITY UPGRADE", x + 14, y + 13, 0xFFF3E2B7);
        ShinobiUi.drawRight(ms, view.hasNextTier()
                ? "Tier " + roman(view.getTier()) + "  ->  " + roman(view.getTier() + 1)
                : "MAX TIER", x + RIGHT_W - 14, y + 13,
            view.hasNextTier() ? 0xFFE8C100 : 0xFF34BA48);

        // Three 128-wide cards with 10 gaps start at offsets 14, 152 and 290, the last ending at
        // 418 inside the 440-wide panel.
        int cardsY = y + 39, cardW = 128, gap = 10;
        renderDeltaCard(ms, x + 14, cardsY, cardW, "INTEGRITY",
            whole(view.getMaxHealth()) + " -> " + whole(view.getNextMaxHealth()),
            signed(view.getNextMaxHealth() - view.getMaxHealth()));
        renderDeltaCard(ms, x + 14 + cardW + gap, cardsY, cardW, "STORAGE",
            view.getOutputCapacity() + " -> " + view.getNextOutputCapacity(),
            signed(view.getNextOutputCapacity() - view.getOutputCapacity()));
        renderDeltaCard(ms, x + 14 + (cardW + gap) * 2, cardsY, cardW, "PRODUCTION",
            RATE_FORMAT.format(view.getProductionPerHour()) + " -> "
                + RATE_FORMAT.format(view.getNextProductionPerHour()) + "/h",
            signed(view.getNextProductionAbsoluteBoostPerHour()) + "/h ("
                + signedPercent(view.getNextProductionPercentBoost()) + ")");

        int lineY = y + 122;
        // The upkeep preview line is added only for ore-burning resources and pushes the cost
        // section down by 20.
        if (!view.getResource().isSelfSustaining()) {
            ShinobiUi.drawString(ms, "Next upkeep", x + 14, lineY, 0xFF9AA3AA);
            ShinobiUi.drawRight(ms, "1 / " + formatTicks(view.getNextUpkeepIntervalTicks())
                + "   |   buffer " + view.getNextUpkeepCapacity(), x + RIGHT_W - 14, lineY, 0xFFECECEC);
            lineY += 20;
        }
        func_238467_a_(ms, x + 14, lineY, x + RIGHT_W - 14, lineY + 1, 0x884A5360);
        lineY += 13;
        ShinobiUi.drawString(ms, "UPGRADE COST", x + 14, lineY, 0xFFF3E2B7);
        ShinobiUi.drawRight(ms, "AVAILABLE / REQUIRED", x + RIGHT_W - 14, lineY, 0xFF9AA3AA);
        lineY += 20;

        // At max tier the cost list is replaced by a message and the method returns, so no costs
        // or reason are drawn.
        if (!view.hasNextTier()) {
            ShinobiUi.drawCenteredFitted(ms, "This facility has reached its maximum upgrade tier.",
                x + RIGHT_W / 2, lineY + 48, RIGHT_W - 44, 0.52F, 0.38F, 0xFF34BA48);
            return;
        }
        java.util.List<MiningFacilityGuiSnapshot.MaterialCost> costs = view.getUpgradeCosts();
        for (MiningFacilityGuiSnapshot.MaterialCost cost : costs) {
            renderItemIcon(ms, transform, cost.getItemId(), x + 18, lineY - 5, 16,
                cost.isAffordable() ? 0xFF34BA48 : 0xFFBA3434);
            ShinobiUi.drawString(ms, cost.getDisplayName(), x + 42, lineY, 0xFFECECEC);
            ShinobiUi.drawRight(ms, cost.getAvailable() + " / " + cost.getRequired(),
                x + RIGHT_W - 20, lineY, cost.isAffordable() ? 0xFF34BA48 : 0xFFBA3434);
            lineY += 18;
        }
        ShinobiUi.drawString(ms, "Ryo", x + 20, lineY, 0xFFECECEC);
        // Ryo colour is computed here from the two numbers, while material rows use each cost's
        // isAffordable flag.
        ShinobiUi.drawRight(ms, view.getPlayerRyo() + " / " + view.getUpgradeRyoCost(),
            x + RIGHT_W - 20, lineY, view.getPlayerRyo() >= view.getUpgradeRyoCost()
                ? 0xFF34BA48 : 0xFFBA3434);

        // Reason priority: server reason, then missing resources, then a management block with its
        // own fallback text.
        String reason = view.getUpgradeDisabledReason();
        if (reason.isEmpty() && !view.canAffordUpgrade()) reason = "Missing required resources or Ryo.";
        else if (reason.isEmpty() && !view.canManage()) reason = view.getManagementDisabledReason().isEmpty()
            ? "Management is unavailable." : view.getManagementDisabledReason();
        if (!reason.isEmpty()) {
            ShinobiUi.drawCenteredFitted(ms, reason, x + RIGHT_W / 2, y + h - 62, RIGHT_W - 36,
                0.38F, 0.28F, 0xFFE86800);
        }
    }

    /**
     * Small comparison card: title, then "old -> new", then the signed change in green.
     */
    private void renderDeltaCard(MatrixStack ms, int x, int y, int width, String title,
                                 String values, String delta) {
        ShinobiUi.drawSoftPanel(ms, x, y, width, 68);
        ShinobiUi.drawCenteredFitted(ms, title, x + width / 2, y + 10, width - 12,
            0.39F, 0.29F, 0xFF9AA3AA);
        ShinobiUi.drawCenteredFitted(ms, values, x + width / 2, y + 31, width - 10,
            0.44F, 0.30F, 0xFFECECEC);
        ShinobiUi.drawCenteredFitted(ms, delta, x + width / 2, y + 49, width - 10,
            0.36F, 0.28F, 0xFF34BA48);
    }

    /**
     * Rebuilds every widget from scratch for the current snapshot and tab; both lists are cleared
     * so a rebuild replaces the buttons instead of adding duplicates. It also records the flags
     * that func_231023_e_ compares against.
     */
    private void rebuildButtons() {
        this.field_230710_m_.clear();
        this.field_230705_e_.clear();
        MiningFacilityGuiSnapshot view = snapshot;
        // Mutations need a usable session and no other request in flight; every mutating button
        // below includes this condition.
        boolean mutationAvailable = invalidManagementSessionId == null
            && !MiningFacilityClientActions.isMutationPending();
        lastMutationPending = !mutationAvailable;
        boolean adminModeVisible = canShowAdminMode(view);
        lastAdminModeVisible = adminModeVisible;

        // Close is added in every view and every state.
        func_230480_a_(new ShinobiButton(PANEL_X + PANEL_W - 96, PANEL_Y + 17, 76, 20,
            new StringTextComponent("Close"), b -> closeManagementScreen(), 0xFF9AA3AA));
        if (adminModeVisible) {
            ShinobiButton managementTab = new ShinobiButton(PANEL_X + 20, PANEL_Y + 17, 104, 20,
                new StringTextComponent("Management"), b -> selectTab(Tab.MANAGEMENT),
                activeTab == Tab.MANAGEMENT ? accent(view) : 0xFF9AA3AA);
            // The active tab's button is disabled, so only the other tab can be clicked.
            managementTab.field_230693_o_ = activeTab != Tab.MANAGEMENT;
            func_230480_a_(managementTab);
            ShinobiButton adminTab = new ShinobiButton(PANEL_X + 132, PANEL_Y + 17, 76, 20,
                new StringTextComponent("Admin"), b -> selectTab(Tab.ADMIN),
                activeTab == Tab.ADMIN ? 0xFFE8C100 : 0xFF9AA3AA);
            adminTab.field_230693_o_ = activeTab != Tab.ADMIN;
            func_230480_a_(adminTab);
        }

        // The admin view has no Collect, repair, deposit or upgrade buttons, so building stops
        // after its own buttons.
        if (activeTab == Tab.ADMIN && adminModeVisible) {
            rebuildAdminButtons(view, mutationAvailable);
            return;
        }

        ShinobiButton collect = new ShinobiButton(PANEL_X + PANEL_W - 190, PANEL_Y + 17, 84, 20,
            new StringTextComponent("Collect"), b -> send("collect"), accent(view));
        collect.field_230693_o_ = mutationAvailable && view.hasManagementSession() && view.canCollect();
        func_230480_a_(collect);

        // While awaiting repair only Collect and Repair exist; the early return skips deposit and
        // upgrade buttons.
        if (view.isAwaitingRepair()) {
            ShinobiButton repair = new ShinobiButton(RIGHT_X + 20, PANEL_Y + 388, RIGHT_W - 40, 26,
                new StringTextComponent("Repair Facility"), b -> send("repair"), 0xFFE86800);
            repair.field_230693_o_ = mutationAvailable && view.canRepair() && view.hasManagementSession();
            func_230480_a_(repair);
            return;
        }

        if (!view.getResource().isSelfSustaining()) {
            int buttonY = PANEL_Y + 397;
            ShinobiButton depositOne = new ShinobiButton(LEFT_X + 14, buttonY, 116, 24,
                new StringTextComponent("Deposit One"), b -> send("deposit_one"), 0xFF38B6FF);
            // Deposits need ore in the inventory and free buffer space, the same conditions as the
            // upkeep panel's availability text.
            depositOne.field_230693_o_ = mutationAvailable && view.canManage() && view.hasManagementSession()
                && view.getPlayerChakraOre() > 0L && view.getUpkeepBuffer() < view.getUpkeepCapacity();
            func_230480_a_(depositOne);
            ShinobiButton depositAll = new ShinobiButton(LEFT_X + 141, buttonY, 116, 24,
                new StringTextComponent("Deposit All"), b -> send("deposit_all"), 0xFF38B6FF);
            // Deposit All shares Deposit One's condition; how much is moved is decided by the
            // server.
            depositAll.field_230693_o_ = depositOne.field_230693_o_;
            func_230480_a_(depositAll);
            ShinobiButton withdraw = new ShinobiButton(LEFT_X + 268, buttonY, 142, 24,
                new StringTextComponent("Withdraw Buffer"), b -> send("withdraw"), 0xFFE86800);
            withdraw.field_230693_o_ = mutationAvailable && view.canManage() && view.hasManagementSession()
                && view.getUpkeepBuffer() > 0L;
            func_230480_a_(withdraw);
        }

        // No upgrade button is added at max tier.
        if (view.hasNextTier()) {
            ShinobiButton upgrade = new ShinobiButton(RIGHT_X + 20, PANEL_Y + 388, RIGHT_W - 40, 26,
                new StringTextComponent("Upgrade to Tier " + roman(view.getTier() + 1)),
                b -> send("upgrade"), 0xFFE8C100);
            upgrade.field_230693_o_ = mutationAvailable && view.canUpgrade() && view.hasManagementSession();
            func_230480_a_(upgrade);
        }
    }

    /**
     * Buttons use the same grid numbers as renderAdmin so the highlights surround them; each
     * lambda keeps its own village, so clicking stages that option's id.
     */
    private void rebuildAdminButtons(MiningFacilityGuiSnapshot view, boolean mutationAvailable) {
        int panelX = PANEL_X + 20, panelY = PANEL_Y + 70, panelWidth = PANEL_W - 40;
        int buttonWidth = 246, gap = 34;
        int startX = panelX + (panelWidth - (buttonWidth * 3 + gap * 2)) / 2;
        int startY = panelY + 148;
        java.util.List<MiningFacilityGuiSnapshot.VillageOption> villages = view.getVillageOptions();
        for (int index = 0; index < villages.size(); index++) {
            MiningFacilityGuiSnapshot.VillageOption village = villages.get(index);
            ShinobiButton option = new ShinobiButton(
                startX + (index % 3) * (buttonWidth + gap), startY + (index / 3) * 48,
                buttonWidth, 28, new StringTextComponent(village.getDisplayName()),
                button -> stageAssignment(village.getId()), 0xFFE8C100);
            option.field_230693_o_ = mutationAvailable && view.canAdminAssign();
            func_230480_a_(option);
        }
        ShinobiButton personal = new ShinobiButton(startX, startY + 102, buttonWidth, 28,
            new StringTextComponent("Personal / Unassigned"), button -> stageAssignment(""), 0xFF9AA3AA);
        personal.field_230693_o_ = mutationAvailable && view.canAdminAssign();
        func_230480_a_(personal);
        // Cancel only clears local staging, so it does not require assignment rights, only a
        // staged choice and no pending request.
        ShinobiButton cancel = new ShinobiButton(startX + buttonWidth + gap, startY + 102, buttonWidth, 28,
            new StringTextComponent("Cancel Selection"), button -> {
                pendingAssignmentId = null;
                requestStatus = "";
                rebuildButtons();
            }, 0xFF9AA3AA);
        cancel.field_230693_o_ = pendingAssignmentId != null && mutationAvailable;
        func_230480_a_(cancel);
        ShinobiButton confirm = new ShinobiButton(startX + (buttonWidth + gap) * 2, startY + 102, buttonWidth, 28,
            new StringTextComponent("Confirm Assignment"), button -> confirmAssignment(), 0xFF34BA48);
        // Confirm stays disabled when the staged id equals the current one, e.g. staging Personal
        // while already unassigned.
        confirm.field_230693_o_ = pendingAssignmentId != null
            && !pendingAssignmentId.equals(view.getAssignedVillageId()) && mutationAvailable
            && view.canAdminAssign() && view.hasManagementSession();
        func_230480_a_(confirm);
    }

    /**
     * Ignores null, the current tab, and Admin when admin mode is not allowed; switching clears
     * staging and status.
     */
    private void selectTab(Tab tab) {
        if (tab == null || tab == activeTab) return;
        if (tab == Tab.ADMIN && !canShowAdminMode(snapshot)) return;
        activeTab = tab;
        pendingAssignmentId = null;
        requestStatus = "";
        rebuildButtons();
    }

    /**
     * A null id is stored as an empty string, which stands for Personal / Unassigned.
     */
    private void stageAssignment(String villageId) {
        pendingAssignmentId = villageId == null ? "" : villageId;
        requestStatus = "";
        rebuildButtons();
    }

    /**
     * An empty staged id sends an unassign, anything else an assign. Staging is kept until a
     * successful result arrives, and the rebuild lets the pending state disable the buttons.
     */
    private void confirmAssignment() {
        if (pendingAssignmentId == null || !canShowAdminMode(snapshot)) return;
        boolean sent = pendingAssignmentId.isEmpty()
            ? MiningFacilityClientActions.unassignVillage(snapshot)
            : MiningFacilityClientActions.assignVillage(snapshot, pendingAssignmentId);
        if (sent) requestStatus = "Assignment request sent. Waiting for the server...";
        else requestStatus = MiningFacilityClientActions.isMutationPending()
            ? "Another facility request is still waiting for the server."
            : "Facility assignment is unavailable.";
        rebuildButtons();
    }

    /**
     * Admin mode needs the snapshot's admin flag plus checks on field_230706_i_.field_71439_g; any
     * null link along the way means no admin mode.
     */
    private boolean canShowAdminMode(MiningFacilityGuiSnapshot view) {
        return view != null && view.isFacilityAdmin() && field_230706_i_ != null
            && field_230706_i_.field_71439_g != null && field_230706_i_.field_71439_g.func_184812_l_()
            && !field_230706_i_.field_71439_g.func_175149_v();
    }

    /**
     * A sent request triggers a rebuild so the now-pending state disables the mutation buttons; a
     * failure only sets a message explaining the most specific cause.
     */
    private void send(String action) {
        if (MiningFacilityClientActions.send(snapshot, action)) {
            requestStatus = "Request sent. Waiting for the server...";
            rebuildButtons();
        } else {
            requestStatus = invalidManagementSessionId != null
                ? "Close and reopen the facility before trying again."
                : MiningFacilityClientActions.isMutationPending()
                ? "Another facility request is still waiting for the server."
                : "Facility network is unavailable.";
        }
    }

    /**
     * A non-empty server message always wins; otherwise deposits report the accepted amount, e.g.
     * 5 gives "Deposited 5 Chakra Ore.", and other outcomes get generic text.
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
        if (result.isNoOp()) return "No facility changes were made.";
        return "The facility request was rejected.";
    }

    /**
     * Accent colour per resource; any other value falls back to the same blue as CHAKRA.
     */
    private static int accent(MiningFacilityGuiSnapshot view) {
        switch (view.getResource()) {
            case COAL: return 0xFF7F8894;
            case IRON: return 0xFFC5D0D9;
            case GOLD: return 0xFFE8C100;
            case CHAKRA: return 0xFF38B6FF;
            case AEROGEL: return 0xFFCDE9EC;
            case BRIMSTONE: return 0xFF8D654F;
            case FIREWOOD: return 0xFFA87843;
            case IRONWOOD: return 0xFF51596B;
            case PEARLSTONE: return 0xFFABB8F3;
            case STORMSTEEL: return 0xFF536D8C;
            default: return 0xFF38B6FF;
        }
    }

    /**
     * Red for capture, vulnerable and awaiting repair, orange for recovering or any paused reason,
     * green otherwise.
     */
    private static int stateColor(MiningFacilityGuiSnapshot view) {
        String state = view.getOperationalState();
        if ("CAPTURING".equals(state) || "VULNERABLE".equals(state)) return 0xFFBA3434;
        if ("AWAITING_REPAIR".equals(state)) return 0xFFBA3434;
        if ("RECOVERING".equals(state) || !view.getProductionPausedReason().isEmpty()) return 0xFFE86800;
        return 0xFF34BA48;
    }

    private static int healthColor(MiningFacilityGuiSnapshot view) {
        // A zero or negative maximum counts as empty health. Bounds are inclusive: 30/100 gives
        // orange, 25/100 gives red.
        double ratio = view.getMaxHealth() <= 0D ? 0D : view.getHealth() / view.getMaxHealth();
        if (ratio <= 0.25D) return 0xFFBA3434;
        if (ratio <= 0.50D) return 0xFFE86800;
        return 0xFF34BA48;
    }

    /**
     * Example: "AWAITING_REPAIR" shows as "AWAITING REPAIR"; null or blank shows "IDLE".
     */
    private static String displayState(String state) {
        if (state == null || state.trim().isEmpty()) return "IDLE";
        return state.trim().replace('_', ' ');
    }

    private static String whole(double value) { return Long.toString(Math.round(value)); }

    /**
     * Changes under 0.005 in size show as "-", so 0.004 prints "-", 2.5 prints "+2.5" and -1
     * prints "-1".
     */
    private static String signed(double delta) {
        if (Math.abs(delta) < 0.005D) return "-";
        return (delta > 0D ? "+" : "") + RATE_FORMAT.format(delta);
    }

    private static String signed(long delta) {
        if (delta == 0L) return "-";
        return (delta > 0L ? "+" : "") + delta;
    }

    /**
     * Near-zero percentages print "0%" rather than "-", unlike the signed overloads.
     */
    private static String signedPercent(double percent) {
        if (Math.abs(percent) < 0.005D) return "0%";
        return (percent > 0D ? "+" : "") + RATE_FORMAT.format(percent) + "%";
    }

    /**
     * Uses the item renderer when it reports success; a false result or a RuntimeException falls
     * back to a "?" placeholder drawn in fallbackColor, so the placeholder still shows
     * affordability.
     */
    private void renderItemIcon(MatrixStack ms, ShinobiFixedGuiTransform transform,
                                String itemId, int x, int y, int size, int fallbackColor) {
        try {
            if (ShinobiItemIconRenderer.renderItemPath(transform, itemId, x, y, size)) return;
        } catch (RuntimeException ignored) {
            // Fall through to the placeholder icon.
        }
        func_238467_a_(ms, x, y, x + size, y + size, 0xAA05070A);
        ShinobiUi.drawBorder(ms, x, y, size, size, fallbackColor);
        ShinobiUi.drawCentered(ms, "?", x + size / 2, y + size / 2 - 4, fallbackColor);
    }

    /**
     * Treats 20 ticks as one second, clamps negatives to zero and truncates. 75,600 ticks gives
     * "1h 3m", 1,500 gives "1m 15s", 19 gives "0s"; seconds are dropped once an hour is reached.
     */
    private static String formatTicks(long ticks) {
        long totalSeconds = Math.max(0L, ticks) / 20L;
        if (totalSeconds >= 3_600L) {
            long h = totalSeconds / 3_600L, m = (totalSeconds % 3_600L) / 60L;
            return m == 0 ? h + "h" : h + "h " + m + "m";
        }
        if (totalSeconds >= 60L) {
            long m = totalSeconds / 60L, s = totalSeconds % 60L;
            return s == 0 ? m + "m" : m + "m " + s + "s";
        }
        return totalSeconds + "s";
    }

    /**
     * Fractional seconds are kept, e.g. 30 ticks gives "1.5s".
     */
    private static String formatProductionInterval(double ticks) {
        double seconds = Math.max(0D, ticks) / 20D;
        return RATE_FORMAT.format(seconds) + "s";
    }

    /**
     * Falls back to generic wording whenever any link in the field chain is missing; otherwise the
     * bound key's name is shown in upper case.
     */
    private String interactionKeyName() {
        if (field_230706_i_ == null || field_230706_i_.field_71474_y == null
            || field_230706_i_.field_71474_y.field_151445_Q == null) {
            return "the inventory key";
        }
        return field_230706_i_.field_71474_y.field_151445_Q.getKey().func_237520_d_()
            .getString().toUpperCase(Locale.ROOT);
    }

    /**
     * Only tiers 1 to 4 get numerals; other values print as plain numbers, e.g. 5 gives "5".
     */
    private static String roman(int tier) {
        switch (tier) {
            case 4: return "IV";
            case 3: return "III";
            case 2: return "II";
            case 1: return "I";
            default: return Integer.toString(tier);
        }
    }
}
