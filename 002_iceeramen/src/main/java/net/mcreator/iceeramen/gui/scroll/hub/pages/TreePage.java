/*
 * Draws the jutsu tree page: a tab row picks one of four trees, a pannable and zoomable map draws
 * that tree's nodes and edges, and a side pane shows the selected node with one action button.
 * Each frame, render draws the tabs and the JP ledger, then map, then detail. A map click changes
 * `selected` before detail reads it, so the pane follows in the same frame. The fields `tree`,
 * `selected`, `cams`, `dragged` and `learning` carry state from one frame to the next, and
 * `mapW`/`mapH` give the last painted map size to cam when it first opens a tree. A learn sends an
 * unlock packet and stores the node id in `learning`; toastLearned then checks it at the start of
 * each render until the node shows as unlocked.
 */
package net.mcreator.iceeramen.gui.scroll.hub.pages;

import com.mojang.blaze3d.matrix.MatrixStack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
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
import net.mcreator.iceeramen.gui.scroll.hub.HubData;
import net.mcreator.iceeramen.gui.scroll.hub.HubPage;
import net.mcreator.iceeramen.gui.scroll.hub.HubSection;
import net.mcreator.iceeramen.gui.scroll.hub.ScrollHubScreen;
import net.mcreator.iceeramen.gui.shinobi.RinneganPathTreeRouting;
import net.mcreator.iceeramen.gui.shinobi.SageModeTreePresentation;
import net.mcreator.iceeramen.systems.kage.KageClanId;
import net.mcreator.iceeramen.systems.progression.IceeMenuClientState;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.mcreator.iceeramen.systems.progression.JutsuAbilityDetailRegistry;
import net.mcreator.iceeramen.systems.progression.JutsuRequirement;
import net.mcreator.iceeramen.systems.progression.JutsuRequirementRegistry;
import net.mcreator.iceeramen.systems.progression.JutsuTreeNode;
import net.mcreator.iceeramen.systems.progression.JutsuTreeRegistry;
import net.mcreator.iceeramen.systems.progression.ModeMasterySystem;
import net.mcreator.iceeramen.systems.progression.StatGateText;

/**
 * Tree, the jutsu tree canvas: one tab per tree, a map that pans by drag and zooms by wheel,
 * and a detail pane for the selected node with the action that learns or opens it.
 *
 * Edges light up the path of the node under the cursor (or the selected one); the clan tree
 * shows all its edges. Labels are placed only where they collide with nothing, except for the
 * focused, selected and clan-root nodes, which always get one.
 */
public final class TreePage implements HubPage {
    private static final int LABEL_CLEAR = 3;
    /**
     * Screen-pixel margin around the map frame. A node still takes part in label placement if its
     * box is within this distance of the frame, so its box also blocks labels near the edge.
     */
    private static final int LABEL_REACH = 110;

    /** How many tree nodes can be learned right now with the given jutsu points. */
    public static int learnableNow(int jp) {
        // Static and stateless on this page: the count comes from TreeNodes using only the points
        // passed in.
        return TreeNodes.learnableNow(jp);
    }

    /**
     * Each entry is { tree key, tab caption }. The key is compared with node tree keys and used as
     * the key in `cams`; tabLabel lower-cases the caption for the detail pane.
     */
    private static final String[][] TABS = {
            { "natures", "NATURES" }, { "clan", "CLAN" }, { "mode", "MODES" }, { "kage_clan", "KAGE CLANS" }
    };

    /**
     * Key of the tree now shown. It changes on a tab click or through focus(), and a tab click
     * also clears `selected`.
     */
    private String tree = "natures";
    /**
     * Id of the selected node, or empty for none. detail only shows it when the node's tree key
     * equals `tree`; otherwise it shows the legend.
     */
    private String selected = "";

    /** { centerX, centerY, zoom, opening zoom } per tree, kept for the session. */
    private final Map<String, double[]> cams = new HashMap<>();
    /**
     * Total pointer movement in screen pixels (|dx| + |dy| summed) since the current press began.
     * It is reset to 0 only when nothing is held. Past 4 it turns the press into a pan and blocks
     * click selection.
     */
    private double dragged;
    /**
     * Id of a node whose unlock request was sent, or empty. toastLearned checks it each frame and
     * clears it once the node reads as unlocked or no longer exists in the registry.
     */
    private String learning = "";
    /** Last painted map size, used to fit a tree's opening zoom before it has been drawn. */
    private int mapW = 460;
    /**
     * Both start at 460 by 314 until map first paints. cam() uses them to fit a tree that is
     * opened through focus() before any map frame has run.
     */
    private int mapH = 314;

    @Override public String id() { return "tree"; }
    @Override public String label() { return "Tree"; }
    @Override public String tip() { return "Drag to move · wheel to zoom · point at a jutsu to see its path"; }
    @Override public int badge() { return 0; }

    /** A pending focus request sends the player straight to that node. */
    @Override public void onShow(ScrollHubScreen hub) {
        String focus = hub.takeTreeFocus();
        // An empty focus key leaves the current tab, selection and camera untouched.
        if (!focus.isEmpty()) {
            JutsuTreeNode n = JutsuTreeRegistry.getNodeForRequirement(focus);
            // The key is tried first as a requirement id, then as a plain node id; if neither
            // matches, nothing changes.
            if (n == null) n = JutsuTreeRegistry.get(focus);
            if (n != null) focus(n);
        }
    }

    /** Escape backs out of the node you opened before it backs out of the hub. */
    @Override
    public boolean back(ScrollHubScreen hub) {
        // Returning true tells the hub the key press was used. With nothing selected, false lets
        // the hub handle it.
        if (!selected.isEmpty()) { selected = ""; return true; }
        return false;
    }

    /**
     * Switches to the node's tree, selects it and centres its camera on it. cam() builds the
     * camera first if this tree has never been opened, so its opening zoom is fitted to the last
     * painted map size.
     */
    private void focus(JutsuTreeNode n) {
        tree = n.getTreeKey();
        selected = n.getId();
        double[] c = cam(tree);
        c[0] = n.getX();
        c[1] = n.getY();
        // never show a focused node zoomed out further than the tree's working size
        c[2] = Math.max(c[2], defaultZoom(tree));
    }

    /**
     * The view a tree opens at. The natures are a whole forest, so they open wide, as does the
     * clan tree; the modes open closer.
     */
    private static double defaultZoom(String tree) {
        // The cases for "mode", "clan" and "natures" return float literals widened to double, so
        // they are close to 0.66 and 0.3 but not equal. "kage_clan" and any other key fall to
        // 0.78. For natures, minZoom and maxZoom then come to about 0.06 and 0.54.
        switch (tree) {
            case "mode":
                return 0.66F;
            case "clan":
            case "natures":
                return 0.3F;
            default:
                return 0.78;
        }
    }

    /** Least you may see of a tree: 20% of its working size. */
    private static double minZoom(String tree) {
        // For "mode": 0.66 × 0.20 ≈ 0.132. The wheel clamp can go below this when the tree's
        // opening zoom was fitted smaller.
        return defaultZoom(tree) * 0.20;
    }

    /** Most you may magnify a tree: 180% of its working size. */
    private static double maxZoom(String tree) {
        // For "mode": 0.66 × 1.8 ≈ 1.19. The wheel never goes above this.
        return defaultZoom(tree) * 1.8;
    }

    /** { centerX, centerY, zoom, opening zoom } for a tree, opened on first sight. */
    private double[] cam(String tree) {
        // Cameras are created lazily and then reused, so pan and zoom on each tab survive tab
        // switches for the life of this page object.
        double[] c = cams.get(tree);
        if (c == null) {
            // The registry's category centre is the fallback: it stays in use for the clan tree
            // when the player owns no clan root, and for any other tree with no nodes.
            double cx = JutsuTreeRegistry.getCategoryCenterX("kage_clan".equals(tree) ? "kage_clan" : tree);
            double cy = JutsuTreeRegistry.getCategoryCenterY("kage_clan".equals(tree) ? "kage_clan" : tree);
            double zoom = defaultZoom(tree);
            if ("clan".equals(tree)) {
                // the clan tree is enormous: open it on the player's own clan root
                JutsuTreeNode mine = myClanRoot();
                if (mine != null) { cx = mine.getX(); cy = mine.getY(); }
            } else {
                // start centred on the tree as a whole
                List<JutsuTreeNode> nodes = TreeNodes.inTree(tree);
                if (!nodes.isEmpty()) {
                    double[] b = bounds(nodes);
                    cx = (b[0] + b[2]) / 2.0;
                    cy = (b[1] + b[3]) / 2.0;
                    // the natures keep their wide default view; other trees are fitted to
                    // the map, but never zoomed in past their working size
                    if (!"natures".equals(tree)) {
                        // Fit: world span scaled into the map less 30 px on each side. For a
                        // 460×314 map and bounds 800 wide by 300 tall, this is min(400/800,
                        // 254/300) = 0.5, so "mode" opens at min(0.66, 0.5) = 0.5. Math.max(1.0,
                        // …) keeps a single node or one straight row from dividing by zero.
                        double fit = Math.min((mapW - 60) / Math.max(1.0, b[2] - b[0]),
                                (mapH - 60) / Math.max(1.0, b[3] - b[1]));
                        // Never below 0.10 and never above the working zoom, however large or
                        // small the tree is.
                        zoom = Math.max(0.10, Math.min(zoom, fit));
                    }
                }
            }
            // The opening zoom is kept in both slot 2 (current) and slot 3. The wheel clamp uses
            // slot 3 as a floor, so a tree fitted below minZoom can always return to its opening
            // view.
            c = new double[] { cx, cy, zoom, zoom };
            cams.put(tree, c);
        }
        return c;
    }

    /** The clan root the player owns (Rinnegan path roots excluded), or null if none. */
    private static JutsuTreeNode myClanRoot() {
        // Returns the first match in TreeNodes.inTree order. A root counts as the player's when it
        // has owner unlocks and TreeNodes.ownerMissing is false; the id prefix filter skips
        // Rinnegan path roots.
        for (JutsuTreeNode n : TreeNodes.inTree("clan")) {
            if (TreeNodes.clanRoot(n) && !n.getOwnerUnlocks().isEmpty() && !TreeNodes.ownerMissing(n)
                    && !n.getId().startsWith("clan_root_rinnegan_")) return n;
        }
        return null;
    }

    // --- body: tabs, JP, the canvas, the detail ---

    @Override
    public void render(ScrollUi ui, ScrollHubScreen hub, int x, int y, int w, int h) {
        MatrixStack ms = ui.ms;
        // Runs before anything is drawn, so a learn that came through since the last frame is
        // toasted at once.
        toastLearned(hub);

        int tx = x;
        for (String[] t : TABS) {
            String label = t[1];
            int tw = ScrollText.width(ScrollText.Face.BODY, label) + 16;
            boolean sel = t[0].equals(tree);
            // The `&& !sel` means clicking the tab that is already open does nothing; it does not
            // clear the selection or reset the scroll.
            if (ScrollWidgets.button(ui, "tr.tab." + t[0], tx, y, tw, 20,
                    sel ? HubSection.JUTSU.buttonStyle() : ScrollWidgets.QUIET, label,
                    (sel ? 1 : 0) | 8) && !sel) {
                tree = t[0];
                selected = "";
                // Resets the detail pane scroll so the next tree's content starts at the top.
                ScrollWidgets.resetScroll(ui, "tr.detail");
            }
            tx += tw + 4;
        }

        // the JP ledger
        int jp = (int) HubData.num("jutsu_points_available", 0);
        String jpText = jp + " JP";
        String jpSub = "TO SPEND · EARNED " + (int) HubData.num("jutsu_points_earned", 0)
                + " · SPENT " + (int) HubData.num("jutsu_points_spent", 0);
        int pw = ScrollText.width(ScrollText.Face.LABEL, jpText) + ScrollText.width(ScrollText.Face.BODY, jpSub) + 20;
        // The ledger is right-aligned: its width is both texts plus 20 px of padding, measured
        // back from the right edge of the page.
        int px = x + w - pw;
        ScrollKit.washi(ms, px, y - 1, pw, 22);
        ScrollDraw.frame(ms, px, y - 1, pw, 22, 1, HubSection.JUTSU.accent);
        // ScrollText.draw returns the x where the text ended; the smaller sub line starts 6 px
        // after it.
        int ex = ScrollText.draw(ms, ScrollText.Face.LABEL, jpText, px + 7, y + 5, HubSection.JUTSU.dye);
        ScrollText.draw(ms, ScrollText.Face.BODY, jpSub, ex + 6, y + 7, 0xFF4A3B2A);

        // Layout: the body starts 28 px below the tabs, the detail pane is a fixed 226 px wide,
        // and the map takes the rest less a 10 px gap. A 700 px body gives a 464 px map.
        int my = y + 28;
        int dw = 226;
        int mw = w - dw - 10;
        int mh = (y + h) - my;

        // map must run before detail: a node click inside map changes `selected`, and detail then
        // reads the new selection in the same frame.
        map(ui, hub, x, my, mw, mh);
        detail(ui, hub, x + mw + 10, my, dw, mh);
    }

    /** Band dividers on the clan canvas: which tier, on one spine. */
    private void tierBands(MatrixStack ms, double ox, double oy, double zoom, int x, int w) {
        // one spine down the left, by tier
        int lx = (int) Math.round(ox + -1180.0 * zoom);
        // The labels array sets the count; CLAN_TIER_BAND_ROWS is read at the same index, so it
        // needs at least as many entries.
        for (int i = 0; i < JutsuTreeRegistry.CLAN_TIER_BAND_LABELS.length; i++) {
            // The band's y is the first value of its row entry, 110 world units higher up,
            // projected with the current zoom.
            int ty = (int) Math.round(oy + (JutsuTreeRegistry.CLAN_TIER_BAND_ROWS[i][0]
                    - 110) * zoom);
            String label = JutsuTreeRegistry.CLAN_TIER_BAND_LABELS[i];
            int tw = ScrollText.width(ScrollText.Face.LABEL, label);
            ScrollText.draw(ms, ScrollText.Face.LABEL, label, lx, ty - 6,
                    ScrollPalette.withAlpha(0xFF2A2118, 176));
            int rx = lx + tw + 6;
            // The rule runs from just past the label to 4 px short of the map's right edge.
            // Math.max(0, …) keeps a label that reaches the edge from giving a negative width.
            ScrollDraw.hline(ms, rx, ty, Math.max(0, (x + w - 4) - rx),
                    ScrollPalette.withAlpha(0xFF2A2118, 64));
        }
    }

    /** Once a pending learn comes through, confirm it with a toast. */
    private void toastLearned(ScrollHubScreen hub) {
        if (learning.isEmpty()) return;
        JutsuTreeNode n = JutsuTreeRegistry.get(learning);
        // A pending id missing from the registry is dropped silently, with no toast.
        if (n == null) { learning = ""; return; }
        // While the node is not yet unlocked, `learning` stays set and is checked again next
        // frame.
        if (TreeNodes.unlocked(n)) {
            learning = "";
            hub.toast(TreeNodes.icon(n), TreeNodes.name(n) + " learned. Find it in Loadout.");
        }
    }

    // --- the canvas ---

    private void map(ScrollUi ui, ScrollHubScreen hub, int x, int y, int w, int h) {
        MatrixStack ms = ui.ms;
        ScrollKit.washi(ms, x, y, w, h);
        ScrollDraw.fill(ms, x, y, w, h, ScrollPalette.withAlpha(ScrollPalette.PAPER_DEEP, 112));
        ScrollDraw.frame(ms, x, y, w, h, 2, 0xFF2A2118);
        // The size is stored before anything else happens, so a tree opened later by focus() is
        // fitted to this map.
        mapW = w;
        mapH = h;

        List<JutsuTreeNode> nodes = TreeNodes.inTree(tree);

        // An empty Kage clan tree draws the sealed panel instead and returns before any camera,
        // input or node work.
        if ("kage_clan".equals(tree) && nodes.isEmpty()) {
            sealedKage(ui, hub, x, y, w, h);
            return;
        }

        // a faint emblem behind the canvas
        ScrollIcons.silhouette(ms, ScrollIcons.set("sec_jutsu"), x + w / 2 - 80, y + h / 2 - 80, 160,
                ScrollPalette.withAlpha(0xFF2A2118, 16));

        double[] c = cam(tree);
        // `mapHover` is true while the pointer is inside the map frame; the hover test below needs
        // it.
        boolean mapHover = ui.region("tr.map", x, y, w, h);
        ui.wheelRegion("tr.map", x, y, w, h);
        double wheel = ui.wheel("tr.map");
        if (wheel != 0) {
            double z0 = c[2];
            // Each wheel step multiplies the zoom by 1.15 or divides it by 1.15. For example, 0.30
            // becomes 0.345. The lower bound is the smaller of minZoom and the opening zoom; the
            // upper bound is maxZoom.
            double z1 = Math.max(Math.min(minZoom(tree), c[3]),
                    Math.min(maxZoom(tree), z0 * (wheel > 0 ? 1.15 : 1 / 1.15)));
            // keep the point under the cursor fixed on screen
            double mx = ui.mouseX - (x + w / 2.0);
            double myy = ui.mouseY - (y + h / 2.0);
            // The world point under the cursor is centre + m / zoom. Keeping it fixed means moving
            // the centre by m/z0 − m/z1. With mx = 100, z0 = 0.30 and z1 = 0.345, the centre moves
            // 333.3 − 289.9 ≈ 43.5 world units right.
            c[0] += mx / z0 - mx / z1;
            c[1] += myy / z0 - myy / z1;
            c[2] = z1;
        }
        // drag to pan; a click (no real movement) selects
        boolean dragging = false;
        // A press counts as a pan whether it started on empty map or on a node. A press held
        // anywhere else, such as the detail pane, neither pans nor resets `dragged`.
        if (ui.anyHeld() && (ui.held("tr.map") || heldNode(ui, nodes))) {
            double dx = ui.dragX();
            double dy = ui.dragY();
            dragged += Math.abs(dx) + Math.abs(dy);
            if (dragged > 4) {
                // Screen movement is divided by the zoom to get world units. The camera moves
                // against the drag, so the tree follows the pointer.
                c[0] -= dx / c[2];
                c[1] -= dy / c[2];
                dragging = true;
            }
        } else if (!ui.anyHeld()) {
            dragged = 0;
        }
        // Clamping comes after both wheel and drag, so neither can leave the tree out of reach.
        clampCamera(c, nodes, w, h);

        double zoom = c[2];
        // The projection puts the camera centre at the map centre: screen = origin + world × zoom.
        double ox = x + w / 2.0 - c[0] * zoom;
        double oy = y + h / 2.0 - c[1] * zoom;
        // node size tracks zoom, within limits
        double scale = Math.max(0.35, Math.min(1.0, 0.45 + 0.55 * zoom / defaultZoom(tree)));

        // project everything first: edges need every endpoint, hover needs the whole field
        Map<String, int[]> pos = new HashMap<>();
        for (JutsuTreeNode n : nodes) {
            // Every node in the tree is projected, including those far off screen. Node ids act as
            // keys, so ids must be unique within a tree.
            pos.put(n.getId(), new int[] {
                    (int) Math.round(ox + n.getX() * zoom), (int) Math.round(oy + n.getY() * zoom) });
        }

        // everything drawn on the map stays inside its frame
        ui.pushClip(x + 2, y + 2, w - 4, h - 4);

        // Bands are drawn first, so edges, labels and nodes all paint over them.
        if ("clan".equals(tree)) tierBands(ms, ox, oy, zoom, x, w);

        // hover: what is under the cursor right now, so its path lights up
        String hover = null;
        for (JutsuTreeNode n : nodes) {
            int[] p = pos.get(n.getId());
            int s = nodeSize(n, scale);
            // `&&` binds tighter than `||`: a node counts either when the pointer is in its box
            // inside the map, or when the UI reports its region as hovered. When boxes overlap,
            // the last node in list order wins.
            if (ui.mouseIn(p[0] - s / 2, p[1] - s / 2, s, s) && mapHover
                    || ui.hovered("tr.n." + n.getId())) hover = n.getId();
        }
        // the focus is what the cursor is ON, falling back to what was clicked
        String focusId = hover != null ? hover : pos.containsKey(selected) ? selected : null;

        // only nodes on or near the canvas take part in label placement
        List<JutsuTreeNode> near = new ArrayList<>();
        List<int[]> nodeBoxes = new ArrayList<>();
        for (JutsuTreeNode n : nodes) {
            int[] p = pos.get(n.getId());
            int s = nodeSize(n, scale);
            // Each side is widened by LABEL_REACH, so a node just off the canvas can still block a
            // label that hangs over the edge.
            if (p[0] + s >= x - LABEL_REACH && p[0] - s <= x + w + LABEL_REACH && p[1] + s >= y - LABEL_REACH && p[1] - s <= y + h + LABEL_REACH) {
                near.add(n);
                // Obstacle boxes are 3 px larger on every side than the node, so labels keep a
                // small gap from it.
                nodeBoxes.add(new int[] { p[0] - s / 2 - 3, p[1] - s / 2 - 3, s + 6, s + 6 });
            }
        }

        // Labels: the focused, selected and clan-root nodes always get one; every other node
        // only gets a label when it is large enough and the label collides with nothing.
        boolean lowZoom = zoom / defaultZoom(tree) < 0.70;
        List<int[]> placed = new ArrayList<>();
        List<Runnable> labelDraws = new ArrayList<>();
        List<Runnable> topLabelDraws = new ArrayList<>();
        for (JutsuTreeNode n : labelOrder(near, focusId)) {
            int[] p = pos.get(n.getId());
            int s = nodeSize(n, scale);
            boolean must = n.getId().equals(focusId) || n.getId().equals(selected)
                    || TreeNodes.clanRoot(n);
            // small nodes, and non-root nodes when zoomed out, stay unlabelled
            if (!must && (s < 20 || (lowZoom && !TreeNodes.root(n)))) continue;
            String name = TreeNodes.name(n);
            // Names are cut to at most 96 px with the quiet fit before measuring, so the candidate
            // boxes below use the fitted width.
            String fitted = ScrollText.fitQuiet(ScrollText.Face.BODY, name, 96);
            // try below, right, left and above; pick the spot with the least overlap
            int lw = ScrollText.width(ScrollText.Face.BODY, fitted) + 6, lh = 11, gap = 4;
            int[][] opts = {
                    { p[0] - lw / 2, p[1] + s / 2 + gap, lw, lh },                  // below
                    { p[0] + s / 2 + gap, p[1] - lh / 2, lw, lh },                  // right
                    { p[0] - s / 2 - gap - lw, p[1] - lh / 2, lw, lh },             // left
                    { p[0] - lw / 2, p[1] - s / 2 - gap - lh, lw, lh }              // above
            };
            int best = 0;
            int bestCost = Integer.MAX_VALUE;
            for (int i = 0; i < opts.length; i++) {
                int[] r = opts[i];
                // Any box that crosses the map frame inset by 3 px starts at 400, so a label that
                // stays inside nearly always wins.
                int cost = (r[0] < x + 3 || r[1] < y + 3 || r[0] + r[2] > x + w - 3 || r[1] + r[3] > y + h - 3) ? 400 : 0;
                for (int[] q : nodeBoxes) {
                    // The node's own padded box is skipped, matched by its top-left corner.
                    // Another node at exactly the same screen spot is skipped as well.
                    if (q[0] == p[0] - s / 2 - 3 && q[1] == p[1] - s / 2 - 3) continue;
                    // Covering a node costs 3 per square pixel and covering a placed label costs
                    // 2, so labels give way to nodes first.
                    cost += overlap(r, q) * 3;
                }
                for (int[] q : placed) cost += overlap(r, q) * 2;
                // Strict `<` means ties go to the earlier spot, in the order below, right, left,
                // above.
                if (cost < bestCost) { bestCost = cost; best = i; }
            }
            // an optional label is dropped on any collision, including the map edge
            if (!must && bestCost > 0) continue;
            int[] r = opts[best];
            // Added to `placed` before any later node is tried, so labels placed first, the
            // must-label nodes from labelOrder, claim their spots.
            placed.add(r);
            boolean sel = n.getId().equals(selected);
            TreeNodes.State st = TreeNodes.state(n);
            int labelInk = sel ? ScrollTheme.brushText() : st == TreeNodes.State.LOCKED ? 0xFF6E5B42 : 0xFF2A2118;
            boolean onTop = n.getId().equals(focusId) || sel;
            (onTop ? topLabelDraws : labelDraws).add(() -> {
            ScrollDraw.fill(ms, r[0], r[1], r[2], r[3], sel ? ScrollTheme.brush() : ScrollPalette.PAPER_LIT);
            ScrollDraw.frame(ms, r[0], r[1], r[2], r[3], 1, sel ? ScrollTheme.brush() : ScrollPalette.PAPER_LINE);
            ScrollText.draw(ms, ScrollText.Face.BODY, fitted, r[0] + 3, r[1] + 2, labelInk);
            });
        }

        // edges up and down from the focus, or every edge on the clan tree
        boolean allEdges = "clan".equals(tree);
        if (focusId != null || allEdges) {
            // Edges are stored as "parent>child" strings in a set, so an edge reached more than
            // once is drawn once.
            Set<String> edges = new HashSet<>();
            if (allEdges) {
                for (JutsuTreeNode n : nodes) for (String p : TreeNodes.parents(n)) {
                    // Only parents inside this tree are drawn; a parent in another tree has no
                    // position here.
                    if (pos.containsKey(p)) edges.add(p + ">" + n.getId());
                }
            } else {
                ancestors(focusId, edges, pos);
                // Going down, only direct children of the focus are added. Going up, ancestors
                // follows the whole chain.
                for (JutsuTreeNode n : nodes) if (TreeNodes.parents(n).contains(focusId))
                    edges.add(focusId + ">" + n.getId());
            }
            boolean straight = "natures".equals(tree);
            for (String e : edges) {
                // The key is split on '>', so this relies on node ids having no '>' in them.
                String[] ab = e.split(">");
                int[] a = pos.get(ab[0]);
                int[] b = pos.get(ab[1]);
                JutsuTreeNode pa = JutsuTreeRegistry.get(ab[0]);
                JutsuTreeNode ch = JutsuTreeRegistry.get(ab[1]);
                if (a == null || b == null || pa == null || ch == null) continue;
                // an edge is solid once its parent is learned, and thickest when both ends are
                boolean pu = TreeNodes.unlocked(pa);
                boolean cu = TreeNodes.unlocked(ch);
                // The colour comes from the child. Sage edges override it first, then any edge
                // touching a Rinnegan node takes a darkened violet.
                int col = TreeNodes.deep(ch);
                if (SageModeTreePresentation.isSageEdge(pa, ch)) {
                    col = ScrollPalette.darken(SageModeTreePresentation.colorForNode(ch), 0.30F);
                } else if (RinneganPathTreeRouting.isRinneganNode(pa) || RinneganPathTreeRouting.isRinneganNode(ch)) {
                    col = ScrollPalette.darken(0xFFB780FF, 0.25F);
                }
                // Both ends learned: 3 px solid at full colour. Parent learned only: 2 px solid at
                // alpha 192. Parent not learned: 2 px, dashed with step 4, at alpha 160.
                int t = (pu && cu) ? 3 : 2;
                int dash = pu ? 0 : 4;
                int lineCol = pu && !cu ? ScrollPalette.withAlpha(col, 192) : pu ? col : ScrollPalette.withAlpha(col, 160);
                // Rinnegan spine edges bend once, going across at the parent's height and then
                // straight to the child. This only applies when the ends differ on both axes.
                if (RinneganPathTreeRouting.isSpineEdge(pa, ch) && a[0] != b[0] && a[1] != b[1]) {
                    ScrollDraw.line(ms, a[0], a[1], b[0], a[1], t, dash, lineCol);
                    ScrollDraw.line(ms, b[0], a[1], b[0], b[1], t, dash, lineCol);
                } else if (straight) {
                    ScrollDraw.line(ms, a[0], a[1], b[0], b[1], t, dash, lineCol);
                } else if (a[0] == b[0] || a[1] == b[1]) {
                    ScrollDraw.line(ms, a[0], a[1], b[0], b[1], t, dash, lineCol);
                } else {
                    // Other diagonal edges bend twice at the midpoint x. From (100,50) to
                    // (200,120): (100,50)→(150,50), (150,50)→(150,120), (150,120)→(200,120).
                    int midX = (a[0] + b[0]) / 2;
                    ScrollDraw.line(ms, a[0], a[1], midX, a[1], t, dash, lineCol);
                    ScrollDraw.line(ms, midX, a[1], midX, b[1], t, dash, lineCol);
                    ScrollDraw.line(ms, midX, b[1], b[0], b[1], t, dash, lineCol);
                }
            }
        }

        for (Runnable draw : labelDraws) draw.run();

        for (JutsuTreeNode n : nodes) {
            int[] p = pos.get(n.getId());
            int s = nodeSize(n, scale);
            // anything off the canvas is simply not drawn
            if (p[0] + s < x || p[0] - s > x + w || p[1] + s < y || p[1] - s > y + h) continue;
            String rid = "tr.n." + n.getId();
            // The node's region is registered before the click check below asks about it.
            ui.region(rid, p[0] - s / 2, p[1] - s / 2, s, s);
            node(ui, hub, n, p[0] - s / 2, p[1] - s / 2, s, n.getId().equals(selected));
            // A press that travelled more than 4 px is a pan, not a click. Clicking the selected
            // node again clears the selection.
            if (ui.clicked(rid) && dragged <= 4 && !dragging) {
                selected = n.getId().equals(selected) ? "" : n.getId();
                ScrollWidgets.resetScroll(ui, "tr.detail");
            }
        }

        for (Runnable draw : topLabelDraws) draw.run();

        ui.popClip();

        // The chips are drawn after popClip, over the frame top, so the clip does not hide them.
        if ("clan".equals(tree)) uchihaChips(ui, nodes, c, x, y, w);

        // the tooltip is drawn after everything else on the map so nothing covers it
        if (hover != null && !dragging) {
            JutsuTreeNode n = JutsuTreeRegistry.get(hover);
            if (n != null && !n.getId().equals(selected)) tooltip(ui, n);
        }

        // The readout is relative to the working zoom: natures at 0.3 reads 100%, and at the
        // wheel's 0.06 floor it reads 20%.
        String zt = Math.round(zoom / defaultZoom(tree) * 100) + "%";
        int zw = ScrollText.width(ScrollText.Face.BODY, zt) + 8;
        ScrollDraw.fill(ms, x + w - zw - 5, y + h - 16, zw, 11, ScrollPalette.withAlpha(ScrollPalette.PAPER_LIT, 224));
        ScrollDraw.frame(ms, x + w - zw - 5, y + h - 16, zw, 11, 1, ScrollPalette.PAPER_LINE);
        ScrollText.draw(ms, ScrollText.Face.BODY, zt, x + w - zw - 1, y + h - 14, 0xFF4A3B2A);
    }

    /** When the camera is nearest the Uchiha root: one chip per branch that jumps to it. */
    private void uchihaChips(ScrollUi ui, List<JutsuTreeNode> nodes, double[] c, int x, int y, int w) {
        // The nearest clan root is found by squared world distance to the camera centre.
        JutsuTreeNode nearest = null;
        double best = Double.MAX_VALUE;
        for (JutsuTreeNode n : nodes) {
            if (!TreeNodes.clanRoot(n)) continue;
            double d = (n.getX() - c[0]) * (n.getX() - c[0]) + (n.getY() - c[1]) * (n.getY() - c[1]);
            if (d < best) { best = d; nearest = n; }
        }
        // Chips show only while that nearest root is the Uchiha root; every other clan gets none.
        if (nearest == null || !"clan_root_uchiha".equals(nearest.getId())) return;
        String[][] branches = {
                { "uchiha_sasuke", "SASUKE" }, { "uchiha_obito", "OBITO" },
                { "uchiha_kakashi", "KAKASHI" }, { "uchiha_itachi", "ITACHI" }
        };
        int total = 0;
        // The total includes a 4 px gap after every chip, the last one too, and the row is centred
        // on that width.
        for (String[] b : branches) total += ScrollText.width(ScrollText.Face.BODY, b[1]) + 16 + 4;
        int bx = x + (w - total) / 2;
        for (String[] b : branches) {
            int bw = ScrollText.width(ScrollText.Face.BODY, b[1]) + 16;
            if (ScrollWidgets.button(ui, "tr.br." + b[0], bx, y + 6, bw, 18,
                    ScrollWidgets.QUIET, b[1], 8)) {
                JutsuTreeNode first = null;
                double fd = Double.MAX_VALUE;
                for (JutsuTreeNode n : nodes) {
                    if (b[0].equals(n.getClusterKey())) {
                        // The branch's entry node is the node in that cluster nearest the Uchiha
                        // root by Manhattan distance.
                        double d = Math.abs(n.getX() - nearest.getX()) + Math.abs(n.getY() - nearest.getY());
                        if (d < fd) { fd = d; first = n; }
                    }
                }
                if (first != null) {
                    // The camera centre is put 360 world units right of the entry node, so the
                    // node ends up left of centre; the zoom is unchanged and the node is selected.
                    c[0] = first.getX() + 360;
                    c[1] = first.getY();
                    selected = first.getId();
                }
            }
            bx += bw + 4;
        }
    }

    /** True if the pointer is holding a node, so a drag that starts on a node still pans. */
    private static boolean heldNode(ScrollUi ui, List<JutsuTreeNode> nodes) {
        // Checks every node in the tree, including those culled this frame.
        for (JutsuTreeNode n : nodes) if (ui.held("tr.n." + n.getId())) return true;
        return false;
    }

    /** Focused, selected and clan-root nodes first, then the rest. */
    private List<JutsuTreeNode> labelOrder(List<JutsuTreeNode> nodes, String focusId) {
        List<JutsuTreeNode> first = new ArrayList<>();
        List<JutsuTreeNode> rest = new ArrayList<>();
        for (JutsuTreeNode n : nodes) {
            // The two groups keep their original relative order.
            if (n.getId().equals(focusId) || n.getId().equals(selected) || TreeNodes.clanRoot(n)) first.add(n);
            else rest.add(n);
        }
        first.addAll(rest);
        return first;
    }

    private static int overlap(int[] a, int[] b) {
        // Area of the intersection in square pixels, 0 when the rectangles only touch or are
        // apart. For (0,0,10,10) and (5,5,10,10): 5 × 5 = 25.
        int ox = Math.max(0, Math.min(a[0] + a[2], b[0] + b[2]) - Math.max(a[0], b[0]));
        int oy = Math.max(0, Math.min(a[1] + a[3], b[1] + b[3]) - Math.max(a[1], b[1]));
        return ox * oy;
    }

    /** Collects the edges up to every ancestor that is on the map. */
    private void ancestors(String id, Set<String> edges, Map<String, int[]> pos) {
        JutsuTreeNode n = JutsuTreeRegistry.get(id);
        if (n == null) return;
        for (String p : TreeNodes.parents(n)) {
            if (!pos.containsKey(p)) continue;
            // The recursion only continues when the edge is new, so shared ancestors are walked
            // once and a cycle ends. A parent not on the map stops that branch.
            if (edges.add(p + ">" + id)) ancestors(p, edges, pos);
        }
    }

    /** Clan roots are drawn larger than other nodes. */
    private static int nodeSize(JutsuTreeNode n, double scale) {
        int base = TreeNodes.clanRoot(n) ? 39 : 31;
        // At scale 1.0, an ordinary node is 31 → 30 px and a clan root is 39 → 38 px. At scale
        // 0.35, 10.85 rounds to 11, becomes 10, and is raised to 12.
        int s = (int) Math.round(base * scale);
        return Math.max(12, s / 2 * 2);  // keep it even: the rings and frames centre on it
    }

    /** { minX, minY, maxX, maxY } of the nodes in world coordinates. */
    private static double[] bounds(List<JutsuTreeNode> nodes) {
        // An empty list would give inverted infinite bounds; both callers check for an empty list
        // first.
        double minX = Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;
        for (JutsuTreeNode n : nodes) {
            minX = Math.min(minX, n.getX());
            minY = Math.min(minY, n.getY());
            maxX = Math.max(maxX, n.getX());
            maxY = Math.max(maxY, n.getY());
        }
        return new double[] { minX, minY, maxX, maxY };
    }

    /** Keeps the camera centre near the node field, so a pan never loses the tree. */
    private void clampCamera(double[] c, List<JutsuTreeNode> nodes, int w, int h) {
        if (nodes.isEmpty()) return;
        double[] b = bounds(nodes);
        double minX = b[0];
        double minY = b[1];
        double maxX = b[2];
        double maxY = b[3];
        // The pad is half the map less 40 px, converted to world units. With the centre at maxX +
        // padX, the outermost node sits 40 px inside the opposite edge, so at least that much of
        // the tree stays in view.
        double padX = (w / 2.0 - 40) / c[2];
        double padY = (h / 2.0 - 40) / c[2];
        c[0] = Math.max(minX - padX, Math.min(maxX + padX, c[0]));
        c[1] = Math.max(minY - padY, Math.min(maxY + padY, c[1]));
    }

    private void node(ScrollUi ui, ScrollHubScreen hub, JutsuTreeNode n, int x, int y, int s, boolean sel) {
        MatrixStack ms = ui.ms;
        TreeNodes.State st = TreeNodes.state(n);
        String icon = TreeNodes.icon(n);

        // The selected node gets a 2 px red ring. Otherwise the ring colour comes from the state,
        // and 0 means no outline.
        int ring = sel ? 0xFFA82E24 : TreeNodes.ring(n, st);
        int rw = sel ? 2 : 1;
        if (icon != null) {
            if (ring != 0) ScrollIcons.outline(ms, icon, x, y, s, rw, ring);
            // The shadow is the same icon offset 2 px down and right in a translucent brown, drawn
            // before the icon.
            ScrollIcons.shadow(ms, icon, x + 2, y + 2, s, 0x40281408);
            // learned, ready and root nodes draw untinted; the rest are dimmed
            int tint = st == TreeNodes.State.LEARNED || st == TreeNodes.State.READY || st == TreeNodes.State.ROOT
                    ? 0xFFFFFFFF
                    : st == TreeNodes.State.LOCKED ? 0xFF8E8678 : 0xFFC4BCAC;
            ScrollIcons.draw(ms, hub.canvas(), icon, x, y, s, tint);
        } else {
            // With no icon, a medallion shows the first letter of the node's name in the ring
            // colour, or in dark ink when there is no ring.
            ScrollKit.medallion(ms, x, y, s, ring != 0 ? ring : 0xFF2A2118, ScrollPalette.PAPER_LIT);
            ScrollText.drawCentered(ms, ScrollText.Face.LABEL, TreeNodes.name(n).substring(0, 1),
                    x + s / 2, y + s / 2 - 5, 0xFF2A2118);
        }
        // a node ready to learn gets a blinking corner marker
        if (st == TreeNodes.State.READY && (ui.now / 600) % 2 == 0) {
            ScrollDraw.fill(ms, x + s - 4, y, 4, 4, 0xFFE8B23A);
        }
    }

    /** Hover tooltip: state, what is missing, stat gates, then the ability summary. */
    private void tooltip(ScrollUi ui, JutsuTreeNode n) {
        JutsuRequirement r = TreeNodes.requirement(n);
        // Nodes with no requirement get no tooltip at all.
        if (r == null) return;
        TreeNodes.State st = TreeNodes.state(n);
        StringBuilder b = new StringBuilder(TreeNodes.stateLabel(n, st));
        String miss = TreeNodes.missing(n);
        // The missing text is added only for LOCKED; other states show just their label.
        if (st == TreeNodes.State.LOCKED && !miss.isEmpty()) b.append(": ").append(miss);
        String gates = JutsuData.statGateTooltip(r);
        if (!gates.isEmpty()) b.append('\n').append(gates);
        JutsuAbilityDetailRegistry.AbilityDetail d = TreeNodes.detail(n, r);
        // The ability detail's summary wins; the node's own description is the fallback.
        String summary = d != null ? d.getSummary() : n.getDescription();
        if (summary != null && !summary.isEmpty()) b.append('\n').append(summary);
        ui.tooltip(TreeNodes.name(n), b.toString(), TreeNodes.icon(n));
    }

    /** No Kage clan nodes: show the sealed state, dim the icons, explain the rule. */
    private void sealedKage(ScrollUi ui, ScrollHubScreen hub, int x, int y, int w, int h) {
        MatrixStack ms = ui.ms;
        int cx = x + w / 2;
        int iy = y + h / 2 - 70;
        // Icons are 32 px on a 40 px pitch, so the row is count × 40 − 8 wide and centred on cx.
        // Three clans would give 112 px, starting 56 px left of centre.
        int ix = cx - (KageClanId.values().length * 40 - 8) / 2;
        for (KageClanId k : KageClanId.values()) {
            // keep a namespaced id as is and only qualify bare ids
            String t = k.getIconTexture();
            // A null texture is passed through as null.
            ScrollIcons.draw(ms, hub.canvas(), t == null ? null : t.indexOf(':') >= 0 ? t : "iceeramen:" + t, ix, iy, 32, 0xFF8E8678);
            ix += 40;
        }
        ScrollText.drawCentered(ms, ScrollText.Face.LABEL, "The Kage clans are sealed", cx, iy + 46, 0xFF2A2118);
        ScrollText.drawWrapped(ms, ScrollText.Face.BODY,
                "Each Kage clan belongs to the sitting Kage of its village. While you hold the seat, its two "
                        + "jutsu open here for JP. If you leave the seat, they are removed and the JP you spent "
                        + "comes back.", x + 50, iy + 64, w - 100, 10, 5, 0xFF4A3B2A);
    }

    // --- the detail pane: what the jutsu is, what it needs, how to learn it ---

    private void detail(ScrollUi ui, ScrollHubScreen hub, int x, int y, int w, int h) {
        MatrixStack ms = ui.ms;
        ScrollKit.document(ms, x, y, w, h);

        JutsuTreeNode n = selected.isEmpty() ? null : JutsuTreeRegistry.get(selected);
        // Also shows the legend when the selected node belongs to another tree, for example after
        // focus() chose one and the tab changed.
        if (n == null || !n.getTreeKey().equals(tree)) {
            ScrollText.draw(ms, ScrollText.Face.LABEL, "Pick a jutsu", x + 10, y + 12, 0xFF2A2118);
            ScrollText.drawWrapped(ms, ScrollText.Face.BODY,
                    "Click any jutsu on the map to see what it does, what it needs and how to learn it. "
                            + "Rings show its state:", x + 10, y + 30, w - 20, 10, 4, 0xFF4A3B2A);
            int ly = y + 76;
            // Each legend call returns the y 14 px lower, where the next row starts.
            ly = legend(ms, x + 10, ly, 0xFFE8B23A, "Ready to learn");
            ly = legend(ms, x + 10, ly, 0xFF7A3B7E, "Needs its DNA");
            ly = legend(ms, x + 10, ly, 0xFF3E7B4A, "Clan mission reward");
            ly = legend(ms, x + 10, ly, 0xFFA87B1C, "Rolled or earned elsewhere");
            legend(ms, x + 10, ly, 0xFF6E5B42, "Locked (dimmed, no ring)");
            return;
        }

        JutsuRequirement r = TreeNodes.requirement(n);
        TreeNodes.State st = TreeNodes.state(n);
        String icon = TreeNodes.icon(n);

        int cy = y + 10;
        if (icon != null) ScrollIcons.draw(ms, hub.canvas(), icon, x + 10, cy, 40);
        ScrollText.drawWrapped(ms, ScrollText.Face.LABEL, TreeNodes.name(n), x + 56, cy + 2, w - 64, 12, 2, 0xFF2A2118);
        String tag = TreeNodes.stateLabel(n, st);
        int ring = TreeNodes.ring(n, st);
        if (st == TreeNodes.State.LEARNED) {
            // A learned node gets a solid chip. Other states get a dashed chip, in brown when the
            // state has no ring colour.
            ScrollKit.chip(ms, x + 56, cy + 28, ScrollText.fit(ScrollText.Face.BODY, tag, w - 72), ring);
        } else {
            ScrollKit.dashedChip(ms, x + 56, cy + 28, ScrollText.fit(ScrollText.Face.BODY, tag, w - 72),
                    ring == 0 ? 0xFF6E5B42 : ring);
        }

        // action buttons anchor the bottom; the facts above scroll. The action band is only
        // reserved in states that draw a button.
        int actionH = actionHeight(n, st);
        // The button band is placed first from the bottom. The scroll body above then ends 6 px
        // over it, or near the bottom of the pane when no band is reserved.
        int by = y + h - 8 - actionH;
        actions(ui, hub, n, r, st, x + 10, by, w - 20);

        int top = cy + 46;
        int bodyH = (by - 6) - top;
        // The content height is the one measured at the end of the previous frame; the first frame
        // after a change uses 0 or an old value.
        int contentH = ui.get("tr.detail.h", 0).intValue();
        int off = ScrollWidgets.beginScroll(ui, "tr.detail", x + 4, top, w - 6, bodyH, contentH);
        // yy starts above `top` by the scroll offset, and every row below is laid out from it.
        int yy = top - off;
        int bx = x + 10;
        int bw = w - 26;

        yy = ScrollText.drawWrapped(ms, ScrollText.Face.BODY, description(n, st, r), bx, yy, bw, 10, 0,
                0xFF4A3B2A) + 4;
        String prog = TreeNodes.acquisitionProgress(n);
        if (!prog.isEmpty()) {
            yy = ScrollText.drawWrapped(ms, ScrollText.Face.BODY, prog, bx, yy, bw, 10, 0,
                    ScrollPalette.readableOnPaper(0xFF8A6516)) + 4;
        }

        // prerequisite tree nodes: what must already be learned
        List<String> pre = n.getPrerequisiteNodeIds();
        if (!pre.isEmpty()) {
            ScrollText.draw(ms, ScrollText.Face.BODY, "REQUIRES", bx, yy, 0xFF6E5B42);
            yy += 11;
            for (String pid : pre) {
                JutsuTreeNode p = JutsuTreeRegistry.get(pid);
                if (p == null) continue;
                boolean ok = TreeNodes.unlocked(p);
                ScrollDraw.frame(ms, bx, yy + 1, 7, 7, 1, ok ? 0xFF3E7B4A : 0xFFB89B6A);
                if (ok) ScrollDraw.fill(ms, bx + 2, yy + 3, 3, 3, 0xFF3E7B4A);
                // Prerequisites missing from the registry are skipped with no row. A learned one
                // gets a green filled box; an unlearned one gets an empty tan box.
                ScrollText.drawFit(ms, ScrollText.Face.BODY, TreeNodes.name(p), bx + 11, yy, bw - 11,
                        ok ? 0xFF2A2118 : 0xFF4A3B2A);
                yy += 10;
            }
            yy += 3;
        }

        // stat gates, checked against the player's synced stats
        if (r != null && !r.getStatRequirements().isEmpty()) {
            ScrollText.draw(ms, ScrollText.Face.BODY, "REQUIRES STATS (TO EQUIP AND CAST)", bx, yy, 0xFF6E5B42);
            yy += 11;
            for (Map.Entry<String, Integer> gate : r.getStatRequirements().entrySet()) {
                double you = JutsuData.clientStat(gate.getKey());
                // A gate passes when the player's stat from JutsuData.clientStat is at least the
                // required value. A failed gate is drawn in red.
                boolean ok = you >= gate.getValue();
                ScrollDraw.frame(ms, bx, yy + 1, 7, 7, 1, ok ? 0xFF3E7B4A : 0xFFA82E24);
                if (ok) ScrollDraw.fill(ms, bx + 2, yy + 3, 3, 3, 0xFF3E7B4A);
                ScrollText.drawFit(ms, ScrollText.Face.BODY,
                        StatGateText.gateLabel(gate.getKey(), gate.getValue(), you),
                        bx + 11, yy, bw - 11, ok ? 0xFF2A2118 : 0xFFA82E24);
                yy += 10;
            }
            yy += 3;
        }

        yy = fact(ms, bx, yy, bw, "UNLOCK", unlockText(n, st));
        yy = fact(ms, bx, yy, bw, "TREE", tabLabel(tree));
        if (r != null) {
            // The slot shows the requirement's slot type when it is set, "passive" for
            // passive-only requirements, and "-" otherwise.
            String slot = r.getSlotType() != null && !r.getSlotType().isEmpty() ? r.getSlotType()
                    : r.isPassiveOnly() ? "passive" : "-";
            yy = fact(ms, bx, yy, bw, "SLOT", JutsuData.words(slot));
        }
        yy += 4;

        // TCM's appearance toggles
        if (r != null && "tenseigan_chakra_mode".equals(r.getId())) {
            yy = tcm(ui, hub, n, bx, yy, bw);
        }
        // Only shown for masterable modes the player has learned. Level, max, xp and next come
        // from client state, with the system's values as defaults.
        if (r != null && ModeMasterySystem.isMasterableMode(r.getId()) && JutsuData.learned(r)) {
            int lv = IceeMenuClientState.getModeMasteryInt(r.getId(), "level", 0);
            int max = Math.max(1, IceeMenuClientState.getModeMasteryInt(r.getId(), "max_level",
                    ModeMasterySystem.getMaxLevel(r.getId())));
            int xp = IceeMenuClientState.getModeMasteryInt(r.getId(), "xp", 0);
            int next = IceeMenuClientState.getModeMasteryInt(r.getId(), "next_xp",
                    ModeMasterySystem.getNextLevelXp(r.getId(), lv));
            ScrollText.draw(ms, ScrollText.Face.BODY, "MODE MASTERY · LEVEL " + lv + " / " + max, bx, yy, 0xFF6E5B42);
            // At max level the bar is full and green. Otherwise it fills by min(xp, next) / next:
            // 150 of 400 xp gives 0.375.
            ScrollKit.bar(ms, bx, yy + 11, bw, 6, lv >= max ? 1 : (float) Math.min(xp, next) / Math.max(1, next),
                    lv >= max ? 0xFF3E7B4A : 0xFFD4A83A, 0);
            yy += 22;
        }

        // requirement rows, then the ability's own detail rows
        JutsuAbilityDetailRegistry.AbilityDetail d = TreeNodes.detail(n, r);
        List<String[]> reqRows = TreeNodes.requirementRows(r, d);
        // The whole "Move details" block is skipped when there is neither an ability detail nor
        // any requirement rows.
        if (d != null || !reqRows.isEmpty()) {
            ScrollKit.rule(ms, bx, yy, bw);
            yy += 5;
            ScrollText.draw(ms, ScrollText.Face.LABEL, "Move details", bx, yy, 0xFF2A2118);
            yy += 15;
            if (d != null && d.getSummary() != null && !d.getSummary().isEmpty()) {
                yy = ScrollText.drawWrapped(ms, ScrollText.Face.BODY, d.getSummary(), bx, yy, bw, 10, 0, 0xFF4A3B2A) + 4;
            }
            for (String[] row : reqRows) {
                // Requirement rows always use green labels; the ability rows below take their
                // label colour from their colour key, and a "warning" key makes the value red.
                yy = detailRow(ms, bx, yy, bw, row[0], row[1], 0xFF3E7B4A, 0xFF2A2118);
            }
            if (d != null) for (JutsuAbilityDetailRegistry.DetailRow row : d.getRows()) {
                if (row == null) continue;
                int col = TreeNodes.rowColor(row.getColorKey());
                yy = detailRow(ms, bx, yy, bw, row.getLabel(), TreeNodes.displayValue(row), col,
                        "warning".equals(row.getColorKey()) ? 0xFF8C2019 : 0xFF2A2118);
            }
        }
        // Adding back the offset gives the unscrolled content height, plus 4 px. The next frame's
        // beginScroll uses it.
        ui.put("tr.detail.h", (yy + off) - top + 4);
        ScrollWidgets.endScroll(ui, "tr.detail");
    }

    private static int legend(MatrixStack ms, int x, int y, int color, String text) {
        ScrollDraw.frame(ms, x, y, 9, 9, 2, color);
        ScrollText.draw(ms, ScrollText.Face.BODY, text, x + 14, y + 1, 0xFF4A3B2A);
        return y + 14;
    }

    private static String tabLabel(String tree) {
        // Known keys show their caption, lower-cased and passed through JutsuData.words. An
        // unknown key is returned as it is.
        for (String[] t : TABS) if (t[0].equals(tree)) return JutsuData.words(t[1].toLowerCase(Locale.ROOT));
        return tree;
    }

    private int fact(MatrixStack ms, int x, int y, int w, String key, String value) {
        ScrollText.draw(ms, ScrollText.Face.BODY, key, x, y, 0xFF6E5B42);
        // The value is cut to the width less 60 px, leaving room for the key on the left. Each
        // fact takes 14 px including its dashed rule.
        ScrollText.drawRight(ms, ScrollText.Face.BODY, ScrollText.fit(ScrollText.Face.BODY, value, w - 60),
                x + w, y, 0xFF2A2118);
        ScrollKit.dashedRule(ms, x, y + 10, w);
        return y + 14;
    }

    /** Label and value on one line when they fit (value right), otherwise the value wraps beneath. */
    private int detailRow(MatrixStack ms, int x, int y, int w, String label, String value, int labelColor, int valueColor) {
        ScrollDraw.fill(ms, x, y, 2, 9, labelColor);
        int lw = ScrollText.width(ScrollText.Face.BODY, label);
        int vw = ScrollText.width(ScrollText.Face.BODY, value);
        // One line when both texts plus 14 px fit. A 40 px label and a 150 px value need 204 px;
        // in a narrower pane the value wraps on the next line.
        if (lw + vw + 14 <= w) {
            ScrollText.draw(ms, ScrollText.Face.BODY, label, x + 5, y + 1, labelColor);
            ScrollText.drawRight(ms, ScrollText.Face.BODY, value, x + w, y + 1, valueColor);
            return y + 12;
        }
        ScrollText.draw(ms, ScrollText.Face.BODY, label, x + 5, y + 1, labelColor);
        return ScrollText.drawWrapped(ms, ScrollText.Face.BODY, value, x + 5, y + 11, w - 5, 10, 0, valueColor) + 3;
    }

    private String unlockText(JutsuTreeNode n, TreeNodes.State st) {
        // Clan chapter nodes always show their acquisition label, whatever their state.
        if (TreeNodes.clanChapter(n)) return TreeNodes.acquisitionLabel(n);
        switch (st) {
            case ROOT: return "Path root";
            case MISSION: return "Clan mission";
            case ROLL:
            case EARN: {
                String a = TreeNodes.acquisitionLabel(n);
                return a.isEmpty() ? "Earned elsewhere" : a;
            }
            default: {
                // Every other state, including READY, LEARNED, DNA and LOCKED, shows the JP cost,
                // or "Free" when it is 0 or less.
                int c = TreeNodes.cost(n);
                return c > 0 ? c + " JP" : "Free";
            }
        }
    }

    private String description(JutsuTreeNode n, TreeNodes.State st, JutsuRequirement r) {
        switch (st) {
            case ROOT: return n.getDescription() != null && !n.getDescription().isEmpty()
                    ? n.getDescription() : "The root of this path.";
            case MISSION: return "Earned by finishing its clan mission.";
            case ROLL:
            case EARN: {
                String a = TreeNodes.acquisitionLabel(n);
                // ROLL and EARN share this text; an empty acquisition label falls back to the
                // generic wording.
                return "It cannot be bought with JP. " + (a.isEmpty() ? "It is earned elsewhere." : "It comes from: " + a + ".");
            }
            case LEARNED: return r != null && JutsuRequirementRegistry.isBattleBarAssignable(r)
                    ? "Already yours. Put it on the combat bar from Loadout." : "Already yours.";
            case READY: return TreeNodes.cost(n) > 0
                    ? "Spend " + TreeNodes.cost(n) + " JP to learn it. Then equip it from Loadout."
                    : "Free to learn now that its path is open.";
            case DNA: return "Your body does not carry this nature yet. Inject its DNA in Bloodline › Collection to open it.";
            default: {
                String miss = TreeNodes.missing(n);
                // LOCKED and any state not listed above end here; the missing list is added when
                // TreeNodes reports one.
                return miss.isEmpty() ? "Locked." : "Locked. Needs: " + miss + ".";
            }
        }
    }

    private int actionHeight(JutsuTreeNode n, TreeNodes.State st) {
        // EARN reserves the band only for the tailed beast root, the one EARN node actions() can
        // give a button.
        return st == TreeNodes.State.ROOT || st == TreeNodes.State.LOCKED
                || (st == TreeNodes.State.EARN && !"mode_root_tailed_beast".equals(n.getId())) ? 0 : 24;
    }

    private void actions(ScrollUi ui, ScrollHubScreen hub, JutsuTreeNode n, JutsuRequirement r,
                         TreeNodes.State st, int x, int y, int w) {
        switch (st) {
            // All buttons share the id "tr.go" except the learn button, and only one is drawn per
            // frame, since the state picks a single case.
            case MISSION:
                if (ScrollWidgets.button(ui, "tr.go", x, y, w, 22, HubSection.MISSIONS.buttonStyle(),
                        "GO TO CLAN MISSIONS", 0)) hub.open(HubSection.MISSIONS, "clan");
                break;
            case ROLL:
                if (ScrollWidgets.button(ui, "tr.go", x, y, w, 22, HubSection.TREASURY.buttonStyle(),
                        "OPEN YOUR VAULT", 0)) hub.open(HubSection.TREASURY, "vault");
                break;
            case EARN:
                // only the tailed beast root has a page to send the player to
                if ("mode_root_tailed_beast".equals(n.getId()) && hub.pageById("tailedbeast") != null
                        && ScrollWidgets.button(ui, "tr.go", x, y, w, 22, HubSection.SHINOBI.buttonStyle(),
                        "OPEN TAILED BEAST", 0)) hub.open(HubSection.SHINOBI, "tailedbeast");
                break;
            case LEARNED:
                if (r != null && JutsuRequirementRegistry.isBattleBarAssignable(r)
                        && ScrollWidgets.button(ui, "tr.go", x, y, w, 22, ScrollWidgets.QUIET,
                        "PUT IN LOADOUT", 0)) hub.open(HubSection.JUTSU, "loadout");
                break;
            case READY: {
                int cost = TreeNodes.cost(n);
                int jp = (int) HubData.num("jutsu_points_available", 0);
                // When the player can't afford it, the button shows the shortfall label and a
                // click is ignored.
                boolean afford = jp >= cost;
                String label = cost > 0 ? "LEARN · " + cost + " JP" : "LEARN · FREE";
                if (ScrollWidgets.iconButton(ui, "tr.learn", x, y, w, 22, ScrollWidgets.GOLD_BTN,
                        ScrollIcons.set("act_seal"), afford ? label : "NEED " + cost + " JP",
                        afford ? 0 : 2) && afford) learn(hub, n, cost, jp);
                break;
            }
            case DNA:
                if (ScrollWidgets.button(ui, "tr.go", x, y, w, 22, HubSection.BLOODLINE.buttonStyle(),
                        "UNLOCK IN BLOODLINE", 0)) hub.open(HubSection.BLOODLINE, "collection");
                break;
            default: break;
        }
    }

    private void learn(ScrollHubScreen hub, JutsuTreeNode n, int cost, int jp) {
        // The request sets `learning`, sends the unlock packet and asks for a refresh. The toast
        // comes later from toastLearned, once the synced state shows the node unlocked.
        Runnable send = () -> {
            learning = n.getId();
            hub.send(new IceeMenuNetwork.UnlockJutsuTreeNodeC2SPacket(n.getId()));
            hub.refreshSoon();
        };
        // Free nodes are sent right away with no prompt, except the Eternal Mangekyo node, which
        // always asks to confirm because it also uses an item.
        if (cost <= 0 && !"eternal_mangekyo_sharingan".equals(n.getId())) {
            send.run();
            return;
        }
        ScrollModal m = new ScrollModal(TreeNodes.icon(n), "Learn " + TreeNodes.name(n) + "?",
                "Jutsu Points are spent for good.", "Seal it", send)
                .row("You spend", cost + " JP")
                .row("You learn", TreeNodes.name(n))
                .row("JP left after", (jp - cost) + " JP");
        if ("eternal_mangekyo_sharingan".equals(n.getId())) {
            m.note("This also uses one Mangekyo Sharingan Eye Drop.");
        }
        hub.openModal(m);
    }

    /** TCM's two appearance toggles. */
    private int tcm(ScrollUi ui, ScrollHubScreen hub, JutsuTreeNode n, int x, int y, int w) {
        MatrixStack ms = ui.ms;
        boolean unlocked = TreeNodes.unlocked(n);
        ScrollText.draw(ms, ScrollText.Face.BODY, "TCM APPEARANCE", x, y, 0xFF6E5B42);
        y += 12;
        // one row per toggle: title, explanation below, switch on the right
        String[][] rows = {
                { "Cosmetics over TCM", "Show equipped clothes and skin layers." },
                { "TCM Susanoo colour", "Off uses your selected Susanoo colour." }
        };
        // Row 0 is the cosmetics toggle (cosmetics = true); row 1 is the Susanoo colour toggle.
        for (int i = 0; i < 2; i++) {
            boolean cosmetics = i == 0;
            boolean on = IceeMenuClientState.getTenseiganAppearance(cosmetics);
            ScrollText.drawFit(ms, ScrollText.Face.BODY, rows[i][0], x, y + 2, w - 44,
                    unlocked ? 0xFF2A2118 : 0xFF6E5B42);
            ScrollText.drawFit(ms, ScrollText.Face.BODY, rows[i][1], x, y + 12, w - 44, 0xFF6E5B42);
            // The switch shows the client state value, and a click sends the opposite value to the
            // server. While TCM is locked, clicks send nothing.
            if (ScrollWidgets.toggle(ui, "tr.tcm." + i, x + w - 36, y + 2, on) && unlocked) {
                hub.send(new IceeMenuNetwork.TenseiganAppearanceC2SPacket(cosmetics, !on));
            }
            y += 26;
        }
        if (!unlocked) {
            ScrollText.draw(ms, ScrollText.Face.BODY, "Unlock TCM to customise.", x, y, 0xFF6E5B42);
            y += 12;
        }
        return y + 4;
    }

}
