package net.mcreator.iceeramen.gui.scroll.hub;

import com.mojang.blaze3d.matrix.MatrixStack;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.client.input.IceeMenuClientKeyHandler;
import net.mcreator.iceeramen.gui.scroll.RevealSink;
import net.mcreator.iceeramen.gui.scroll.ScrollCanvas;
import net.mcreator.iceeramen.gui.scroll.ScrollDraw;
import net.mcreator.iceeramen.gui.scroll.ScrollIcons;
import net.mcreator.iceeramen.gui.scroll.ScrollKit;
import net.mcreator.iceeramen.gui.scroll.ScrollPalette;
import net.mcreator.iceeramen.gui.scroll.ScrollScreen;
import net.mcreator.iceeramen.gui.scroll.ScrollText;
import net.mcreator.iceeramen.gui.scroll.ScrollTheme;
import net.mcreator.iceeramen.gui.scroll.ScrollUi;
import net.mcreator.iceeramen.gui.scroll.ScrollWidgets;
import net.mcreator.iceeramen.gui.scroll.hub.pages.GoRoguePage;
import net.mcreator.iceeramen.systems.progression.IceeMenuClientState;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.mcreator.iceeramen.systems.progression.JutsuTreeNode;
import net.mcreator.iceeramen.systems.progression.JutsuTreeRegistry;
import net.mcreator.iceeramen.systems.progression.ShinobiTutorialClientState;
import net.mcreator.iceeramen.systems.progression.ShinobiTutorialNetwork;
import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.text.StringTextComponent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The Shinobi Hub: one giant unrolling scroll, every page on it.
 *
 * State is client-static: reopening the hub lands on the exact section and page
 * the player left.
 */
@OnlyIn(Dist.CLIENT)
public class ScrollHubScreen extends ScrollScreen implements RevealSink {
    // ---- the scroll -----------------------------------------------------------
    public static final int SCROLL_X = 27;
    public static final int SCROLL_W = 906;
    public static final int TOP_ROLLER_Y = 6;
    public static final int BODY_Y = 16;
    public static final int BODY_BOTTOM = 512;
    // ---- rail and panel -------------------------------------------------------
    public static final int RAIL_X = 50;
    public static final int RAIL_Y = 106;
    public static final int RAIL_TAB_W = 138;
    public static final int RAIL_TAB_H = 52;
    public static final int PANEL_X = 196;
    public static final int PANEL_Y = 122;
    public static final int PANEL_W = 720;
    public static final int PANEL_H = 364;
    /** Inset for page content, below the page-local tabs and above the shared hint row. */
    public static final int PAGE_X = 210;
    public static final int PAGE_Y = 136;
    public static final int PAGE_W = 692;
    public static final int PAGE_H = 340;
    private static final long OPEN_MS = 1060;
    private static final long CLOSE_MS = 520;
    private static final int KEEPALIVE_TICKS = 40;

    /**
     * These are static, so they outlive the screen for the client session. Only open() writes
     * them, so the page picked by the constructor is not remembered until the player navigates.
     */
    private static HubSection lastSection = HubSection.SHINOBI;
    private static final Map<HubSection, String> lastPage = new EnumMap<>(HubSection.class);

    private final Map<HubSection, List<HubPage>> pages = new EnumMap<>(HubSection.class);
    private HubSection section;
    private HubPage page;

    private long openedAt;
    private long closingAt;
    /** When set, the scroll opens already unrolled. */
    private boolean skipIntro;
    private final HubTutorialCoach coach = new HubTutorialCoach();
    private int ticks;
    private int refreshDelay;
    private long lastSnapshotMs;
    /** Page onShow deferred until the open snapshot lands (never while empty). */
    private boolean showPending;

    public ScrollHubScreen() {
        this(null, null);
    }

    public ScrollHubScreen(HubSection sectionOrNull, String pageIdOrNull) {
        super(new StringTextComponent("Shinobi Hub"));
        // Pages must be registered before find() runs below. The map is per instance, but the
        // remembered section and page are static.
        HubPages.register(pages);
        section = sectionOrNull != null ? sectionOrNull : lastSection;
        String id = pageIdOrNull != null ? pageIdOrNull : lastPage.get(section);
        // The tutorial overrides any requested or remembered page and pins the hub to the profile
        // page.
        if (HubTutorialCoach.active()) {
            section = HubSection.SHINOBI;
            id = "profile";
        }
        page = find(section, id);
    }

    /** Opens without the unroll intro. */
    public ScrollHubScreen instant() {
        skipIntro = true;
        return this;
    }

    // ======================================================================
    // Navigation (pages may call open() to follow the user somewhere else)
    // ======================================================================

    public HubSection section() {
        return section;
    }

    public HubPage page() {
        return page;
    }

    public List<HubPage> visiblePages(HubSection s) {
        List<HubPage> out = new ArrayList<>();
        for (HubPage p : pages.get(s))
            if (p.visible()) out.add(p);
        return out;
    }

    private HubPage find(HubSection s, String id) {
        List<HubPage> visible = visiblePages(s);
        if (id != null)
            for (HubPage p : visible)
                if (p.id().equals(id)) return p;
        // With no visible page, this falls back to the first registered page, even if it is
        // hidden. Every section must have at least one registered page, or get(0) throws.
        return visible.isEmpty() ? pages.get(s).get(0) : visible.get(0);
    }

    public void open(HubSection s, String pageId) {
        // The coach may redirect the user to the page they should be on. Clearing
        // the focus keeps a lingering focus from stealing keystrokes from the new
        // page's widgets.
        if (HubTutorialCoach.active()) {
            pageId = HubTutorialCoach.redirect(s, pageId);
            // A null redirect means the coach blocks this navigation entirely, so the current page
            // stays.
            if (pageId == null) return;
        }
        HubPage target = find(s, pageId);
        // Reselecting the current page is a no-op. Focus is kept, and onShow does not run again.
        if (target == page) return;
        ui.focus(null);
        section = s;
        page = target;
        lastSection = s;
        lastPage.put(s, target.id());
        // Never show a page against an empty snapshot.
        show(target);
    }

    private void show(HubPage target) {
        if (IceeMenuClientState.hasSnapshot()) {
            showPending = false;
            target.onShow(this);
        } else {
            showPending = true;
        }
    }

    /** Finds a page by id across all sections, or null. */
    public HubPage pageById(String id) {
        for (HubSection s : HubSection.values())
            for (HubPage p : pages.get(s))
                if (p.id().equals(id)) return p;
        return null;
    }

    private String treeFocus = "";

    /**
     * Show one jutsu in the tree page. A tailed-beast move opens the Tailed Beast
     * page instead, if that page is visible.
     */
    public void showInTree(String requirementId) {
        JutsuTreeNode node = requirementId == null ? null : JutsuTreeRegistry.getNodeForRequirement(requirementId);
        // A tailed-beast node never opens the tree. If the Tailed Beast page is missing or hidden,
        // nothing opens at all, and treeFocus is left untouched.
        if (node != null && node.getClusterKey().contains("tailed_beast")) {
            HubPage tb = pageById("tailedbeast");
            if (tb != null && tb.visible()) open(HubSection.SHINOBI, "tailedbeast");
            return;
        }
        // The focus is held until the tree page takes it. takeTreeFocus clears it, so a later
        // visit does not jump again.
        treeFocus = requirementId == null ? "" : requirementId;
        open(HubSection.JUTSU, "tree");
    }

    public String takeTreeFocus() {
        String f = treeFocus;
        treeFocus = "";
        return f;
    }

    /** Jump to a page by id, wherever it lives. */
    public void openPage(String pageId) {
        for (HubSection s : HubSection.values()) {
            for (HubPage p : pages.get(s))
                if (p.id().equals(pageId)) {
                    // This goes through open(), so the tutorial redirect and the visible-page
                    // fallback still apply. An id of a hidden page opens the section's first
                    // visible page instead.
                    open(s, pageId);
                    return;
                }
        }
    }

    // ======================================================================
    // Lifecycle
    // ======================================================================

    @Override
    protected void func_231160_c_() {
        super.func_231160_c_();
        if (openedAt == 0L) {
            // The intro clock is set only once, so if this method runs again on a window resize,
            // the animation does not restart and the page's onShow does not fire twice. Instant
            // mode backdates the clock by OPEN_MS, so the first frame sees t = 1.06 s. That is
            // past the 0.95 s rest point of dropRoller, and past the 0.18 s seal snap, so the
            // scroll starts fully down with no seal tag.
            openedAt = System.currentTimeMillis() - (skipIntro ? OPEN_MS : 0L);
            show(page);
        }
    }

    @Override
    public void func_231023_e_() {
        super.func_231023_e_();
        ticks++;
        // A keepalive goes out every 40 ticks, which is 2 s at 20 ticks per second.
        if (ticks % KEEPALIVE_TICKS == 0)
            send(IceeMenuNetwork.HubSessionControlC2SPacket.keepAlive());
        // Open is retryable: keep asking until a snapshot arrives.
        if (!IceeMenuClientState.hasSnapshot() && ticks % 20 == 0)
            requestSnapshot();
        // Each refreshSoon() call resets the 8-tick countdown, so a burst of calls results in a
        // single request about 0.4 s after the last one.
        if (refreshDelay > 0 && --refreshDelay == 0) requestSnapshot();

        long updated = IceeMenuClientState.getLastUpdatedMs();
        if (updated != lastSnapshotMs) {
            lastSnapshotMs = updated;
        }
        // A page deferred until the first snapshot gets its onShow here, then ticks.
        if (page != null && IceeMenuClientState.hasSnapshot()) {
            // The deferred onShow runs before the first tick, so a page never ticks without having
            // been shown.
            if (showPending) { showPending = false; page.onShow(this); }
            page.tick(this);
        }
        // The screen stays up for CLOSE_MS after rollUpAndClose, so the roll-up animation can play
        // before the screen is cleared.
        if (closingAt > 0 && System.currentTimeMillis() - closingAt >= CLOSE_MS) field_230706_i_
                .func_147108_a(null);
    }

    @Override
    public void func_231164_f_() {
        // Ends the hub session on the server; at the close-hub tutorial step it
        // also reports the close.
        send(IceeMenuNetwork.HubSessionControlC2SPacket.closeSession());
        if (ShinobiTutorialClientState.isStage("CLOSE_HUB"))
            send(new ShinobiTutorialNetwork.TutorialActionC2SPacket("hub_closed", ""));
        super.func_231164_f_();
    }

    public void rollUpAndClose() {
        // Only the first request records the time, so pressing close again does not restart the
        // roll-up.
        if (closingAt == 0L) closingAt = System.currentTimeMillis();
    }

    public void refreshSoon() {
        refreshDelay = 8;
    }

    public void requestSnapshot() {
        send(new IceeMenuNetwork.IceeMenuOpenRequestC2SPacket(false));
    }

    public void send(Object packet) {
        // A screen object does not imply a ready client connection, so check
        // before sending.
        if (field_230706_i_ != null && field_230706_i_.field_71439_g != null
                && field_230706_i_.field_71439_g.field_71174_a != null)
            IceeramenMod.PACKET_HANDLER.sendToServer(packet);
    }

    // ======================================================================
    // Render
    // ======================================================================

    @Override
    protected void renderCanvas(ScrollUi ui) {
        MatrixStack ms = ui.ms;
        long now = ui.now;
        // While the tutorial is active, the coach filters which widgets take input.
        boolean tutorial = HubTutorialCoach.active();
        // The filter is rebuilt every frame, so it drops away as soon as the tutorial ends.
        ui.inputFilter = tutorial ? id -> HubTutorialCoach.allowed(this, id) : null;
        coach.report(section, page);
        // ---- the roller's descent ----
        // The roller falls, accelerates, and bounces on landing.
        final int finalBottom = BODY_BOTTOM;
        int rollerY;
        float sealSnap = 1f;
        if (closingAt > 0) {
            // Closing rolls the scroll back up.
            float t = Math.min(1f, (now - closingAt) / (float) CLOSE_MS);
            float e = cubicBezier(t);
            rollerY = Math.round(finalBottom - (finalBottom - (TOP_ROLLER_Y + 14)) * e);
        } else {
            float t = (now - openedAt) / 1000f;              // seconds since open
            rollerY = dropRoller(t, TOP_ROLLER_Y + 14, finalBottom);
            // The seal finishes snapping at 0.18 s. The tag below is drawn only before that point.
            sealSnap = Math.min(1f, t / 0.18f);              // seal snap progress
        }

        // The roller starts at TOP_ROLLER_Y + 14 = 20, so shown is 20 - 16 = 4 during the hang
        // phase. The "> 4" test therefore keeps the body hidden until the roller actually moves.
        int shown = rollerY - BODY_Y;
        if (shown > 4) {
            // The body is painted at full height but clipped to the exposed strip. Content appears
            // to unroll in place rather than stretch with the roller.
            ui.pushClip(SCROLL_X - 2, BODY_Y, SCROLL_W + 4, shown + 2);
            ScrollKit.scrollBody(ms, SCROLL_X, BODY_Y, SCROLL_W, finalBottom - BODY_Y);

            ScrollKit.mountingBand(ms, SCROLL_X + 10, BODY_Y + 8, SCROLL_W - 20);
            renderHeader(ui);
            // seam + lit pinstripe under the identity row
            ScrollDraw.fill(ms, SCROLL_X + 14, 95, SCROLL_W - 28, 2, 0xFF8E7048);
            ScrollDraw.hline(ms, SCROLL_X + 14, 97, SCROLL_W - 28, ScrollPalette.PAPER_LIT);
            renderRail(ui);
            renderPanel(ui);
            renderHints(ui);
            ui.popClip();
        }

        // the two rollers (frame art: bars + their own drop shadows)
        ScrollKit.roller(ms, SCROLL_X - 6, TOP_ROLLER_Y, SCROLL_W + 12);
        ScrollKit.roller(ms, SCROLL_X - 6, rollerY - 4, SCROLL_W + 12);
        if (sealSnap < 1f && closingAt == 0L) renderSealTag(ms, sealSnap);
        // The coach's card floats OVER the whole scroll, but only once the scroll
        // has mostly rolled down.
        if (tutorial && closingAt == 0L && shown > 300) coach.render(ui, this);
    }

    /**
     * The roller's fall as a sequence of phases, not one ease curve:
     *   0.00-0.12  hangs at the top
     *   0.12-0.70  accelerates down (y = top + span*p^2)
     *   0.70-0.80  bounces up off the bottom
     *   0.80-0.89  falls back to rest
     *   0.89-0.95  one small bounce
     *   0.95-      holds still
     */
    static int dropRoller(float t, int top, int bottom) {
        // The phases join without jumps. The fall ends at bottom when t = 0.70, and the bounce
        // rises to bottom - 10 by 0.80. The recovery returns to bottom by 0.89, and the sine hump
        // peaks 3 px up halfway through. For example, with top 20, bottom 512 and t = 0.41: p =
        // 0.5, so y = 20 + 492 * 0.25 = 143.
        float span = bottom - top;
        if (t < 0.12f) return top;
        if (t < 0.70f) {
            float p = (t - 0.12f) / 0.58f;          // 0..1 down the acceleration
            return Math.round(top + span * p * p);
        }
        if (t < 0.80f) {
            // Landing bounce: a short decelerating rise from the floor.
            float p = (t - 0.70f) / 0.10f;
            return Math.round(bottom - 10f * (1f - (1f - p) * (1f - p)));
        }
        if (t < 0.89f) {
            float p = (t - 0.80f) / 0.09f;
            return Math.round((bottom - 10) + 10f * p * p); // recover down under gravity
        }
        if (t < 0.95f) {
            // One smaller bounce, then settle.
            float p = (t - 0.89f) / 0.06f;
            return Math.round(bottom - 3f * (float) Math.sin(p * Math.PI));
        }
        return bottom;
    }

    /** Smoothstep ease-in-out. */
    private static float cubicBezier(float t) {
        // This gives 0 at t = 0, 0.5 at t = 0.5 and 1 at t = 1, with zero slope at both ends.
        // Callers must pass t in 0..1.
        return t * t * (3f - 2f * t);
    }

    /** The seal tag on the top roller, fading out as the seal snaps. */
    private void renderSealTag(MatrixStack ms, float snap) {
        int cx = (SCROLL_X + SCROLL_W / 2);
        int y = TOP_ROLLER_Y - 6;
        // Alpha goes from 255 down to 0 as the snap completes, while the tag grows by up to 6 px
        // on each side.
        int alpha = Math.round(255 * (1f - snap));
        // string rises from the seal
        int grow = Math.round(6 * snap);
        ScrollDraw.fill(ms, cx - 6, y, 12, 40, ScrollPalette.withAlpha(0xFFA82E24, alpha));
        ScrollDraw.fill(ms, cx - 15 - grow, y + 6 - grow, 30 + 2 * grow, 38 + 2 * grow,
                ScrollPalette.withAlpha(ScrollPalette.PAPER_LIT, alpha));
        ScrollDraw.frame(ms, cx - 15 - grow, y + 6 - grow, 30 + 2 * grow, 38 + 2 * grow, 1,
                ScrollPalette.withAlpha(0xFF2A2118, alpha));
        // The icon is dropped once alpha is 40 or less, that is once snap passes about 0.84. A
        // null village icon falls back to the leaf icon.
        if (alpha > 40) {
            String icon = HubData.read().villageIcon;
            ScrollIcons.draw(ms, canvas, icon != null ? icon : "iceeramen:textures/gui/village_icons/leaf.png",
                    cx - 11, y + 14, 22, ScrollPalette.withAlpha(0xFFA82E24, alpha));
        }
    }

    // ---- header: who you are, what you hold ----------------------------

    private void renderHeader(ScrollUi ui) {
        MatrixStack ms = ui.ms;
        HubData d = HubData.read();
        final int hy = 44;

        // identity tablet
        ScrollDraw.fill(ms, SCROLL_X + 9, hy + 12, 252, 24, 0xFF1C2840);
        ScrollDraw.hline(ms, SCROLL_X + 9, hy + 12, 252, 0xFF2C3A58);
        ScrollDraw.hline(ms, SCROLL_X + 9, hy + 35, 252, 0xFF0E1420);
        ScrollDraw.bevel(ms, SCROLL_X + 23, hy, 220, 48, 0xFFE6EAEE, 0xFFA9B1BA, 0xFF7C8590, 0xFF2A2E34);
        for (int[] r : new int[][]{{SCROLL_X + 27, hy + 4}, {SCROLL_X + 235, hy + 4}, {SCROLL_X + 27, hy + 40}, {SCROLL_X + 235, hy + 40}}) {
            ScrollDraw.fill(ms, r[0], r[1], 3, 3, 0xFF7C8590);
            ScrollDraw.fill(ms, r[0], r[1], 2, 2, 0xFFE6EAEE);
        }
        if (d.villageIcon != null) ScrollIcons.draw(ms, canvas, d.villageIcon, SCROLL_X + 33, hy + 8, 32,
                ScrollTheme.onFill(0xFFFFFFFF));
        ScrollText.drawFit(ms, ScrollText.Face.LABEL, d.name, SCROLL_X + 73, hy + 9, 160,
                ScrollTheme.onFill(0xFF2A2118));
        ScrollText.drawFit(ms, ScrollText.Face.BODY, d.rankLine, SCROLL_X + 73, hy + 28, 160, ScrollTheme.onFill(0xFF4A3B2A));

        // level seal
        int mx = SCROLL_X + 263;
        int my = hy + 3;
        ScrollKit.octagon(ms, mx, my, 42, 8, 0xFF5C420E);
        ScrollKit.octagon(ms, mx + 2, my + 2, 38, 7, 0xFFD4A83A);
        ScrollKit.octagon(ms, mx + 5, my + 5, 32, 6, ScrollPalette.PAPER_LIT);
        ScrollText.drawCentered(ms, ScrollText.Face.BODY, "LV", mx + 21, my + 8, 0xFF6E5B42);
        ScrollText.drawCentered(ms, ScrollText.Face.LABEL, String.valueOf(d.level), mx + 21, my + 20, 0xFF2A2118);

        // XP track + the Double XP chip riding its track
        int ex = SCROLL_X + 315;
        int ew = 280;
        ScrollText.draw(ms, ScrollText.Face.BODY, "EXPERIENCE", ex, hy + 8, 0xFF4A3B2A);
        int chipX = ex + ScrollText.width(ScrollText.Face.BODY, "EXPERIENCE") + 8;
        if (d.xpBoostSeconds > 0) {
            String boost = "2\u00d7 XP \u00b7 " + HubData.clock(d.xpBoostSeconds);
            int cw = ScrollKit.chip(ms, chipX, hy + 6, boost, 0xFF3E7B4A);
            if (ui.region("hdr.boost", chipX, hy + 6, cw, 11))
                ui.tooltip("Double XP", HubData.clock(d.xpBoostSeconds) + " left on your XP boost.",
                        ScrollIcons.set("shop_xp"));
        }
        // At level 100 and above, the track shows mastery progress instead of level XP.
        boolean capped = d.level >= 100;
        String xpText = capped ? "MASTERY " + d.masteryRank + " \u00b7 " + HubData.fmt(d.masteryXp) + " / " + HubData.fmt(d.masteryMaxXp)
                : HubData.fmt(d.xp) + " / " + HubData.fmt(d.maxXp);
        float xpFill = capped ? (float) d.masteryXp / d.masteryMaxXp :
                d.maxXp <= 0 ? 0f : (float) d.xp / d.maxXp;
        ScrollText.drawRight(ms, ScrollText.Face.BODY, xpText, ex + ew, hy + 8, 0xFF4A3B2A);
        // The fill is clamped, so XP above its maximum draws a full bar, not an overflowing one.
        ScrollKit.bar(ms, ex, hy + 22, ew, 9, Math.max(0f, Math.min(1f, xpFill)), 0xFF3E7B4A, 28);

        // currencies + the vanilla exit
        int cx = SCROLL_X + 619;
        // Chips are laid out left to right: each call returns its width, and the next chip starts
        // 6 px after it.
        cx += currencyChip(ui, "hdr.ryo", cx, hy + 10, ScrollIcons.set("cur_ryo"), HubData.fmt(d.ryo), "Ryo", "Earned from missions, rewards and trades.") + 6;
        currencyChip(ui, "hdr.cc", cx, hy + 10, ScrollIcons.set("cur_cc"), HubData.fmt(d.cc), "Chakra Crystals (CC)", "Spent in the CC Store. Get more from GET CC in Treasury \u203a Shop.");

        // opens the vanilla inventory
        if (ScrollWidgets.iconButton(ui, "hdr.inv", SCROLL_X + 825, hy + 8, 28, 28, ScrollWidgets.QUIET, "minecraft:chest", null, 0))
            openVanillaInventory();
        if (ui.hovered("hdr.inv"))
            ui.tooltip("Inventory", "Your vanilla inventory. Sneak + E also opens it.");

        if (ScrollWidgets.button(ui, "hdr.close", SCROLL_X + 857, hy + 8, 28, 28, ScrollWidgets.SEAL, "X", 0))
            rollUpAndClose();
    }

    private int currencyChip(ScrollUi ui, String id, int x, int y, String icon, String value, String title, String body) {
        MatrixStack ms = ui.ms;
        // The width is 26 px for the icon area, plus the value text, plus 8 px of right padding.
        int w = 26 + ScrollText.width(ScrollText.Face.LABEL, value) + 8;
        ScrollDraw.fill(ms, x, y, w, 24, ScrollPalette.PAPER_LIT);
        ScrollDraw.frame(ms, x, y, w, 24, 1, 0xFF3A2E22);
        ScrollDraw.hline(ms, x + 1, y + 22, w - 2, ScrollPalette.PAPER_TRACK);
        ScrollIcons.draw(ms, canvas, icon, x + 4, y + 4, 16);
        ScrollText.draw(ms, ScrollText.Face.LABEL, value, x + 24, y + 7, 0xFF2A2118);
        if (ui.region(id, x, y, w, 24)) ui.tooltip(title, body, icon);
        return w;
    }

    /** Opens the vanilla inventory from the hub, unless the tutorial forbids it. */
    protected void openVanillaInventory() {
        if (!ShinobiTutorialClientState.canOpenVanillaInventory()) {
            toast(ScrollIcons.set("act_lock"), "Finish the tutorial step first.");
            return;
        }
        IceeMenuClientKeyHandler.openVanillaInventoryFromHub(field_230706_i_);
    }

    // ---- the section rail: dyed dividers with bamboo posts --------------

    private void renderRail(ScrollUi ui) {
        int y = RAIL_Y;
        for (HubSection s : HubSection.values()) {
            railTab(ui, s, RAIL_X, y);
            // Tabs are spaced RAIL_TAB_H + 6 = 58 px apart, in enum order.
            y += RAIL_TAB_H + 6;
        }
    }

    private void railTab(ScrollUi ui, HubSection s, int x, int y) {
        MatrixStack ms = ui.ms;
        boolean selected = s == section;
        String id = "rail." + s.name();
        boolean hover = ui.region(id, x, y - 3, RAIL_TAB_W + 4, RAIL_TAB_H + 6);
        // A rail click restores the section's remembered page. With none remembered, find() picks
        // the first visible page.
        if (ui.clicked(id)) open(s, lastPage.get(s));

        int ox = selected ? 3 : 0;                 // selection pulls the tab forward
        int bx = x + ox + 5;                       // body inside the posts
        int bw = RAIL_TAB_W - 10;

        // selected fills with the section dye, others paper
        if (selected) {
            ScrollDraw.bevel(ms, bx, y, bw, RAIL_TAB_H,
                    s.dyeHi, s.dye, s.dyeLo, ScrollPalette.darken(s.dyeLo, 0.3f));
        } else {
            ScrollDraw.fill(ms, bx, y, bw, RAIL_TAB_H,
                    hover ? ScrollPalette.lighten(ScrollTheme.paperTone(s.paper),
                            ScrollTheme.pick(0.25f, 0.08f)) : ScrollTheme.paperTone(s.paper));
            ScrollDraw.tileTinted(ms, ScrollDraw.PARCHMENT, bx, y, bw, RAIL_TAB_H, 48, 48, bx, y, 0x55FFFFFF);
            ScrollDraw.hline(ms, bx, y, bw, s.light);
            ScrollDraw.fill(ms, bx, y + RAIL_TAB_H - 3, bw, 3, s.accent);
            ScrollDraw.frame(ms, bx, y, bw, RAIL_TAB_H, 1, 0xFF3A2E22);
        }

        // posts on both sides of the tab
        for (int side = 0; side < 2; side++) {
            int cx = side == 0 ? x + ox : x + ox + RAIL_TAB_W - 5;
            ScrollDraw.bevel(ms, cx, y - 4, 5, RAIL_TAB_H + 8, s.woodLit, s.wood, s.woodDark, 0xFF2E1A0E);
            if (s.bamboo) for (int ny = y + 6; ny < y + RAIL_TAB_H; ny += 14)
                ScrollDraw.hline(ms, cx + 1, ny, 3, s.woodDark);
            // brass caps on the Treasury posts
            if (s == HubSection.TREASURY) {
                ScrollDraw.fill(ms, cx + 1, y - 3, 3, 2, 0xFFD4A83A);
                ScrollDraw.fill(ms, cx + 1, y + RAIL_TAB_H + 1, 3, 2, 0xFFD4A83A);
            }
        }

        int tx = x + ox + RAIL_TAB_W - 4;
        ScrollDraw.fill(ms, tx, y + RAIL_TAB_H + 4, 3, 10, s.dye);
        ScrollDraw.fill(ms, tx - 1, y + RAIL_TAB_H + 3, 5, 2, 0xFF9C7420);

        // content on the dye
        ScrollIcons.draw(ms, canvas, s.icon, bx + 4, y + 11, 30);
        int text = selected ? s.textOnDye() : 0xFF2A2118;
        ScrollText.draw(ms, ScrollText.Face.LABEL, s.label, bx + 38, y + 13, text);
        ScrollText.drawFit(ms, ScrollText.Face.BODY, s.hint, bx + 38, y + 30, bw - 40,
                selected ? (s == HubSection.TREASURY ? ScrollTheme.onFill(0xFF4A3B2A) : 0xFFF0E2C8)
                        : 0xFF6E5B42);

        int badge = HubBadges.shown("section." + s.name(), HubData.sectionBadge(s), s == section);
        if (badge > 0) ScrollKit.badge(ms, x + ox + RAIL_TAB_W + 2, y - 6,
                badge > 99 ? "99+" : String.valueOf(badge), ui.now);

        // a kunai marks the selected tab
        if (selected) ScrollKit.kunai(ms, x - 21, y + 20, ui.now);

        if (hover && !selected) ui.tooltip(s.label, s.hint);
    }

    // ---- the active page: tab strip + its clipped area -------------------

    private void renderPanel(ScrollUi ui) {
        MatrixStack ms = ui.ms;
        HubSection s = section;
        // The tab strip punches up through the panel's top edge: selected tab
        // = the panel paper + lit border + section-dye accent bar; the others
        // recede onto the paper_deep backing.
        int tx = PANEL_X + 14;
        for (HubPage p : visiblePages(s)) {
            String label = ScrollText.upper(p.label());
            int w = ScrollText.width(ScrollText.Face.LABEL, label) + 22;
            boolean selected = p == page;
            String id = "tab." + p.id();
            // The selected tab has a taller hit area (28 px against 21) to match its raised
            // drawing.
            boolean hover = ui.region(id, tx, selected ? PANEL_Y - 26 : PANEL_Y - 21, w, selected ? 28 : 21);
            // open() may change page during this loop. That is fine because visiblePages returns a
            // fresh list, and later tabs simply compare against the new page.
            if (ui.clicked(id)) open(s, p.id());
            if (selected) {
                ScrollKit.washi(ms, tx, PANEL_Y - 26, w, 30);
                ScrollDraw.fill(ms, tx, PANEL_Y - 26, w, 2, 0xFF3A2E22);
                ScrollDraw.fill(ms, tx, PANEL_Y - 26, 2, 28, 0xFF3A2E22);
                ScrollDraw.fill(ms, tx + w - 2, PANEL_Y - 26, 2, 28, 0xFF3A2E22);
                ScrollDraw.fill(ms, tx + 2, PANEL_Y - 24, w - 4, 3, s.accent);
                ScrollText.draw(ms, ScrollText.Face.LABEL, label, tx + 11, PANEL_Y - 17, 0xFF2A2118);
            } else {
                ScrollDraw.fill(ms, tx, PANEL_Y - 21, w, 21, hover ? ScrollPalette.PAPER : ScrollPalette.PAPER_DEEP);
                ScrollDraw.frame(ms, tx, PANEL_Y - 21, w, 21, 1, 0xFF3A2E22);
                ScrollText.draw(ms, ScrollText.Face.LABEL, label, tx + 11, PANEL_Y - 15, 0xFF4A3B2A);
            }
            int pageBadge = HubBadges.shown("page." + p.id(), p.badge(), selected);
            if (pageBadge > 0) ScrollKit.badge(ms, tx + w + 3, PANEL_Y - 30,
                    pageBadge > 99 ? "99+" : String.valueOf(pageBadge), ui.now);
            tx += w + 3;
        }

        // the page panel + a faint section-icon watermark
        ScrollKit.panel(ms, PANEL_X, PANEL_Y, PANEL_W, PANEL_H, s.accent);
        ScrollIcons.silhouette(ms, s.icon, PANEL_X + PANEL_W - 176, PANEL_Y + PANEL_H - 150, 160,
                0x0E281408);

        // The page renders clipped to the panel, so it cannot paint over the tab
        // strip, rail or the scroll's frame art.
        ui.pushClip(PANEL_X + 4, PANEL_Y + 8, PANEL_W - 8, PANEL_H - 12);
        // Until the first snapshot arrives, show the pending state instead of the page.
        if (!IceeMenuClientState.hasSnapshot())
            renderPending(ui);
        else
            page.render(ui, this, PAGE_X, PAGE_Y, PAGE_W, PAGE_H);
        ui.popClip();
    }

    /** Waiting on the open snapshot: drawn every frame. */
    private void renderPending(ScrollUi ui) {
        MatrixStack ms = ui.ms;
        int cx = PANEL_X + PANEL_W / 2;
        ScrollText.drawCentered(ms, ScrollText.Face.LABEL, "SYNCING YOUR SCROLL",
                cx, PAGE_Y + 120, 0xFF2A2118);
        ScrollText.drawCentered(ms, ScrollText.Face.BODY, "Waiting for your shinobi record from the server.",
                cx, PAGE_Y + 138, 0xFF6E5B42);
        // A looping sweep that cannot imply progress: it keeps meaning "working"
        // for as long as the wait lasts.
        int bw = 220;
        ScrollKit.bar(ms, cx - bw / 2, PAGE_Y + 154, bw, 8, 0f, 0xFF3E7B4A, 0);
        // The block moves one pixel every 6 ms and wraps after 190 px. Its far edge reaches at
        // most 1 + 189 + 28 = 218 px, which stays inside the 220 px bar.
        int sweep = (int) ((ui.now / 6) % (bw - 30));
        ScrollDraw.fill(ms, cx - bw / 2 + 1 + sweep, PAGE_Y + 155, 28, 6, 0xFF3E7B4A);
    }

    // ---- the hint bar: what the keys on screen actually do ----------------

    private void renderHints(ScrollUi ui) {
        MatrixStack ms = ui.ms;
        int x = PANEL_X;
        int y = BODY_BOTTOM - 20;
        x = hint(ms, x, y, "ESC", "BACK");
        x = hint(ms, x, y, "E", "CLOSE");
        x = hint(ms, x, y, "1-6", "SECTIONS");
        x = hint(ms, x, y, "TAB", "NEXT PAGE");
        // Pages may draw their own hints in the space right of the key hints;
        // otherwise the page's tip goes there.
        if (page != null && page.customHints())
            page.renderHints(ui, this, x + 6, y, PANEL_X + PANEL_W - x - 6);
        else if (page != null && !page.tip().isEmpty()) {
            ScrollDraw.fill(ms, x + 2, y + 2, 2, 8, 0xFF8E7048);
            ScrollText.drawFit(ms, ScrollText.Face.BODY, ScrollText.upper(page.tip()), x + 10, y + 3,
                    PANEL_X + PANEL_W - x - 10, 0xFF6E5B42);
        }
    }

    private static int hint(MatrixStack ms, int x, int y, String key, String label) {
        int w = ScrollKit.keycap(ms, x, y, key);
        ScrollText.draw(ms, ScrollText.Face.BODY, label, x + w + 4, y + 3, 0xFF6E5B42);
        // Returns the x where the next hint starts: keycap, 4 px, label, then a 12 px gap.
        return x + w + 4 + ScrollText.width(ScrollText.Face.BODY, label) + 12;
    }

    // ---- input ---------------------------------------------------------

    @Override
    public boolean func_231046_a_(int keyCode, int scanCode, int modifiers) {
        // While the tutorial forbids closing the hub, ESC and the inventory key
        // are swallowed.
        boolean locked = HubTutorialCoach.active()
                && !ShinobiTutorialClientState.canCloseHub();
        // 256 is GLFW Escape. When a modal is open, keys pass through so the modal can still
        // close.
        if (locked && (keyCode == 256
                || field_230706_i_.field_71474_y.field_151445_Q.func_197976_a(keyCode, scanCode))
                && !hasModal())
            return true;
        // Escape first asks the page to step back, and only an unconsumed Escape falls through.
        // This is skipped during the tutorial and while a text field has focus.
        if (keyCode == 256 && ui.focusId() == null && !hasModal() && page != null
                && !HubTutorialCoach.active() && page.back(this)) return true;

        // The pages handle their own keys through the widgets; only take the key
        // when nothing is focused (so typing into a text box keeps the "e").
        if (ui.focusId() == null && !hasModal()) {
            if (field_230706_i_.field_71474_y.field_151445_Q.func_197976_a(keyCode, scanCode)) {
                rollUpAndClose();
                return true;
            }
            if (keyCode >= 49 && keyCode <= 54) {       // digits 1-6 jump sections
                // Keys 49..54 are the GLFW codes for '1'..'6'. This indexes HubSection.values()
                // directly, so the enum needs at least six constants, in the order the rail shows
                // them.
                HubSection s = HubSection.values()[keyCode - 49];
                open(s, lastPage.get(s));
                return true;
            }
            // 258 is GLFW Tab.
            if (keyCode == 258) {                       // TAB cycles pages
                List<HubPage> visible = visiblePages(section);
                int i = visible.indexOf(page);
                // Shift-TAB steps backwards.
                int step = func_231173_s_() ? visible.size() - 1 : 1;
                // Stepping by size - 1 modulo size moves back by one. For example, with 4 pages at
                // index 0, Shift-TAB gives (0 + 3) % 4 = 3, the last page. If the current page is
                // no longer visible, indexOf gives -1 and a forward step lands on index 0.
                open(section, visible.get((i + step) % visible.size()).id());
                return true;
            }
            // The vanilla hotbar keys still cycle the active loadout's bindings
            // while the hub is open.
            if (IceeMenuClientState.hasSnapshot()
                    && IceeMenuClientKeyHandler.handleHotbarCycleFromHubKey(field_230706_i_, keyCode))
                return true;
        }
        return super.func_231046_a_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean func_223281_a_(int keyCode, int scanCode, int modifiers) {
        // Releasing the hotbar key ends cycle mode.
        if (IceeMenuClientKeyHandler.releaseHotbarCycleFromHubKey(field_230706_i_, keyCode))
            return true;
        return super.func_223281_a_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean func_231044_a_(double mouseX, double mouseY, int button) {
        // Mouse-bound hotbar keys cycle the same active loadout; left click is
        // never taken here.
        if (button != 0 && !hasModal()
                && IceeMenuClientState.hasSnapshot()
                && IceeMenuClientKeyHandler.handleHotbarCycleFromHubMouse(field_230706_i_, button))
            return true;
        return super.func_231044_a_(mouseX, mouseY, button);
    }

    @Override
    protected void onBack() {
        rollUpAndClose();
    }

    public ScrollCanvas canvas() {
        return canvas;
    }

    // ---- reveal routing ----

    /** The store item a shop reveal backs out to (empty = back to the shop grid). */
    private String returnProduct = "";
    /**
     * Null is stored as empty, so callers can compare with isEmpty.
     */
    public void setReturnProduct(String productId) { returnProduct = productId == null ? "" : productId; }
    public String returnProduct() { return returnProduct; }

    /** The Store product a Treasury reveal of this type returns to (empty if none). */
    public String storeReturnProductForRevealType(String revealType) {
        // Mapping applies only while the Treasury section is active. Any other section, or an
        // unknown type, returns empty.
        if (revealType == null || section != HubSection.TREASURY) return "";
        switch (revealType) {
            case "clan_batch": return "clan_reroll";
            case "sword_batch": return "legendary_sword";
            case "outfit_batch": return "halloween_outfit_roll";
            case "halloween_weapon_batch": return "halloween_weapon_roll";
            default: return "sage_mode_batch".equals(revealType) ? "sage_mode_reroll" : "";
        }
    }

    /** Plays the Go Rogue page's betrayal sequence, if that page is open. */
    public boolean playBetrayal() {
        // Returns false whenever a page other than Go Rogue is active.
        return page instanceof GoRoguePage && ((GoRoguePage) page).betray();
    }

    @Override
    public boolean acceptReveal(CompoundNBT reveal) {
        // Reveals are offered only to the active page. With no page, the reveal is refused.
        return page != null && page.acceptReveal(this, reveal);
    }

    /** Opens the hub on the last visited section and page. */
    public static void openFromKey(Minecraft mc) {
        // The no-argument constructor restores the remembered section and page, unless the
        // tutorial pins the profile page.
        mc.func_147108_a(new ScrollHubScreen());
    }
}
