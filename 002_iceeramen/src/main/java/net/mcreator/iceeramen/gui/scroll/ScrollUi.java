package net.mcreator.iceeramen.gui.scroll;

import com.mojang.blaze3d.matrix.MatrixStack;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Per-frame immediate-mode kit over a ScrollCanvas: call {@link #begin} with
 * the hosting context, emit draw + region calls in any order, then query what
 * happened.
 *
 * Hover is computed against the PREVIOUS frame's region list (one-frame lag);
 * regions declared later occlude hits on earlier ones.
 * Click = hovered-at-press AND hovered-at-release.
 */
@OnlyIn(Dist.CLIENT)
public final class ScrollUi {

    public MatrixStack ms;
    public ScrollCanvas canvas;
    public int mouseX;
    public int mouseY;
    public long now;
    public float partial;

    private final List<Region> regions = new ArrayList<>();
    private List<Region> lastRegions = new ArrayList<>();
    private int layer;
    private int inputLayer;
    public Predicate<String> inputFilter;

    private String hoveredId;
    private String activeId;
    private String clickedId;
    private int clickedButton;
    private String pressedId;
    private boolean pressShift;
    private String focusId;
    private String wheelId;
    private double wheelDelta;
    private double dragDX, dragDY;
    private double pendingDragDX, pendingDragDY;
    private final Deque<int[]> clips = new ArrayDeque<>();

    // ============================= frame lifecycle ===========================

    public void begin(MatrixStack ms, ScrollCanvas canvas, double guiMouseX, double guiMouseY, float partial) {
        this.ms = ms;
        this.canvas = canvas;
        this.mouseX = (int) Math.floor(canvas.unitX(guiMouseX));
        this.mouseY = (int) Math.floor(canvas.unitY(guiMouseY));
        this.partial = partial;
        this.now = System.currentTimeMillis();
        regions.clear();
        layer = 0;
        tooltip = null;
        hoveredId = topAt(lastRegions, mouseX, mouseY, false);
        dragDX = pendingDragDX;
        dragDY = pendingDragDY;
        pendingDragDX = 0;
        pendingDragDY = 0;
    }

    public void end() {
        lastRegions = new ArrayList<>(regions);
        clickedId = null;
        pressedId = null;
        wheelId = null;
        wheelDelta = 0;
        typed.setLength(0);
        keys.clear();
        // unwind any unbalanced clip pushes
        while (!clips.isEmpty()) {
            clips.pop();
            ScrollCanvas.endScissor();
        }
    }

    // ============================= regions ====================================

    public void layer(int layer) {
        this.layer = layer;
    }

    /** Regions on a layer below this one never hover, click or capture wheel
     * input, so a modal can swallow the input of everything beneath it.
     * Drawing is NOT gated. */
    public void inputLayer(int layer) {
        this.inputLayer = layer;
    }

    public int inputLayer() {
        return inputLayer;
    }

    /** Declare an interactive area; automatically clipped to the active scissor. */
    public boolean region(String id, int x, int y, int w, int h) {
        return region(id, x, y, w, h, false);
    }

    /** Declare a scrollable area that captures wheel input. Ordinary regions
     * never take wheel input, so hovering a list row does not steal scrolling
     * from the enclosing viewport. */
    public boolean wheelRegion(String id, int x, int y, int w, int h) {
        return region(id, x, y, w, h, true);
    }

    private boolean region(String id, int x, int y, int w, int h, boolean wheel) {
        int[] clip = clips.peek();
        if (clip != null) {
            int cx = Math.max(x, clip[0]);
            int cy = Math.max(y, clip[1]);
            int cr = Math.min(x + w, clip[0] + clip[2]);
            int cb = Math.min(y + h, clip[1] + clip[3]);
            x = cx;
            y = cy;
            w = cr - cx;
            h = cb - cy;
        }
        if (w <= 0 || h <= 0) return false;
        regions.add(new Region(id, x, y, w, h, layer, wheel));
        return layer >= inputLayer && id.equals(hoveredId);
    }

    public boolean hovered(String id) {
        return id.equals(hoveredId);
    }

    /** Consumed click on this region (edge, not level). */
    public boolean clicked(String id) {
        if (id.equals(clickedId)) {
            clickedId = null;
            return true;
        }
        return false;
    }

    /** 0 = primary, 1 = secondary. Valid while a click is being handled. */
    public int clickedButton() {
        return clickedButton;
    }

    /** Consumed press edge on this region (fires before release/click). */
    public boolean pressed(String id) {
        if (id.equals(pressedId)) {
            pressedId = null;
            return true;
        }
        return false;
    }

    /** Shift was held on the {@link #pressed} edge. */
    public boolean shiftOnPress() {
        return pressShift;
    }

    public boolean held(String id) {
        return id.equals(activeId);
    }

    public boolean anyHeld() {
        return activeId != null;
    }

    /** Drag delta (unit-space) accumulated since the last frame. */
    public double dragX() {
        return dragDX;
    }

    public double dragY() {
        return dragDY;
    }

    /** Consumed wheel scroll over this region; the caller owns the scroll state.
     * Returns 0 when none. */
    public double wheel(String id) {
        if (id.equals(wheelId)) {
            double d = wheelDelta;
            wheelId = null;
            wheelDelta = 0;
            return d;
        }
        return 0;
    }

    public void focus(String id) {
        focusId = id;
    }

    public boolean focused(String id) {
        return id != null && id.equals(focusId);
    }

    public String focusId() {
        return focusId;
    }

    // ============================= input feed =================================

    /** Called by the hosting GUI. Coordinates are GUI-space as Minecraft reports them. */
    public boolean onPress(double guiX, double guiY, int button, boolean shift) {
        int x = (int) Math.floor(canvas == null ? guiX : canvas.unitX(guiX));
        int y = (int) Math.floor(canvas == null ? guiY : canvas.unitY(guiY));
        String hit = topAt(lastRegions, x, y, false);
        activeId = hit;
        pressedId = hit;
        pressShift = shift;
        clickedButton = button;
        if (hit == null || !hit.equals(focusId)) focusId = null; // clicking elsewhere drops focus
        return hit != null;
    }

    public boolean onRelease(double guiX, double guiY, int button) {
        int x = (int) Math.floor(canvas == null ? guiX : canvas.unitX(guiX));
        int y = (int) Math.floor(canvas == null ? guiY : canvas.unitY(guiY));
        String hit = topAt(lastRegions, x, y, false);
        boolean handled = activeId != null;
        if (activeId != null && activeId.equals(hit)) {
            clickedId = hit;
            clickedButton = button;
        }
        activeId = null;
        return handled;
    }

    public void onDrag(double guiDX, double guiDY) {
        if (canvas == null) return;
        pendingDragDX += canvas.unitDelta(guiDX);
        pendingDragDY += canvas.unitDelta(guiDY);
    }

    public boolean onWheel(double guiX, double guiY, double delta) {
        int x = (int) Math.floor(canvas == null ? guiX : canvas.unitX(guiX));
        int y = (int) Math.floor(canvas == null ? guiY : canvas.unitY(guiY));
        String hit = topAt(lastRegions, x, y, true);
        if (hit == null) return false;
        wheelId = hit;
        wheelDelta += delta;
        return true;
    }

    /** Last frame's rect for a region id (for anchoring popups/drop-downs). */
    public int[] regionRect(String id) {
        for (Region r : lastRegions) {
            if (r.id.equals(id)) return new int[]{r.x, r.y, r.w, r.h};
        }
        return null;
    }

    /** Last frame's rect for the first region whose id starts with {@code prefix}. */
    public int[] findRegion(String prefix) {
        for (Region r : lastRegions) {
            if (r.id.startsWith(prefix)) return new int[]{r.x, r.y, r.w, r.h};
        }
        return null;
    }

    private String topAt(List<Region> list, int x, int y, boolean wheel) {
        for (int i = list.size() - 1; i >= 0; i--) {
            Region r = list.get(i);
            if (r.layer < inputLayer) continue;
            if (r.wheel != wheel) continue;
            if (x >= r.x && y >= r.y && x < r.x + r.w && y < r.y + r.h) {
                // inputFilter: a screen-level guard that vetoes input on a region.
                // A vetoed top region blocks the whole hit rather than falling
                // through to whatever sits below.
                return inputFilter != null && !inputFilter.test(r.id) ? null : r.id;
            }
        }
        return null;
    }

    // ============================= keyboard ==================================

    private final StringBuilder typed = new StringBuilder();
    private final List<int[]> keys = new ArrayList<>();
    private final Set<Integer> heldKeys = new HashSet<>();

    /** Buffer a typed character for the focused field. */
    public void onChar(char c) {
        typed.append(c);
    }

    /** Buffer a key-down (GLFW key code + modifier bits). */
    public void onKey(int key, int modifiers) {
        keys.add(new int[]{key, modifiers});
        heldKeys.add(key);
    }

    /** Record a key-up so {@link #keyHeld} stops reporting it. */
    public void onKeyRelease(int key) {
        heldKeys.remove(key);
    }

    /** Whether {@code key} is currently held. Always false while a field holds
     *  focus, so keystrokes meant for the field don't trigger shortcuts. */
    public boolean keyHeld(int key) {
        return focusId == null && heldKeys.contains(key);
    }

    /** Consume a key-down for a bare-key verb while no text field holds
     *  keyboard focus. While a field holds focus the keys stay in the buffer
     *  for {@link #consumeTyping}. */
    public boolean takeKey(int key) {
        if (focusId != null) return false;
        for (int i = 0; i < keys.size(); i++) {
            if (keys.get(i)[0] == key) {
                keys.remove(i);
                return true;
            }
        }
        return false;
    }

    /** ---- select-all-to-replace idiom ----
     * While the field is focused, ctrl+A arms an "all" state; the next typed
     * text, Backspace or Delete replaces/clears the whole value and disarms
     * it. Escape or Enter drops focus. The state is kept under
     * {@code focusId + ".all"} in the state map. Call this once per frame
     * while the field is focused, after {@link #onChar}/{@link #onKey} buffer
     * the input. */
    public String consumeTyping(String value, int maxLength) {
        String v = value == null ? "" : value;
        String allKey = focusId + ".all";
        boolean all = get(allKey, Boolean.FALSE);
        // one pass over the key buffer; it is cleared afterwards
        for (int[] k : keys) {
            boolean ctrl = (k[1] & 2) != 0; // GLFW_MOD_CONTROL
            if (ctrl && k[0] == 65 /* GLFW_KEY_A */) {
                all = true;
                continue;
            }
            if (k[0] == 259 /* GLFW_KEY_BACKSPACE */ || k[0] == 261 /* GLFW_KEY_DELETE */) {
                // with "all" armed the whole value is cleared, otherwise the last character
                v = all ? "" : (v.isEmpty() ? v : v.substring(0, v.length() - 1));
                all = false;
            } else if (k[0] == 256 /* ESCAPE */ || k[0] == 257 /* ENTER */) {
                focusId = null;
            }
        }
        keys.clear();
        // typed characters: replace everything if "all" is armed, then append
        // printable characters up to maxLength
        if (typed.length() > 0) {
            if (all) {
                v = "";
                all = false;
            }
            for (int i = 0; i < typed.length(); i++) {
                char c = typed.charAt(i);
                if (c >= 32 && v.length() < maxLength) {
                    v = v + c;
                }
            }
            typed.setLength(0);
        }
        put(allKey, all);
        return v;
    }

    // ============================= clipping ==================================

    public void pushClip(int x, int y, int w, int h) {
        int[] top = clips.peek();
        int[] c = top == null ? new int[]{x, y, w, h} : intersect(top, x, y, w, h);
        if (!clips.isEmpty()) ScrollCanvas.endScissor();
        clips.push(c);
        canvas.scissor(c[0], c[1], c[2], c[3]);
    }

    public void popClip() {
        if (clips.isEmpty()) return;
        clips.pop();
        ScrollCanvas.endScissor();
        int[] top = clips.peek();
        if (top != null) canvas.scissor(top[0], top[1], top[2], top[3]);
    }

    private static int[] intersect(int[] a, int x, int y, int w, int h) {
        int nx = Math.max(a[0], x);
        int ny = Math.max(a[1], y);
        int nr = Math.min(a[0] + a[2], x + w);
        int nb = Math.min(a[1] + a[3], y + h);
        return new int[]{nx, ny, Math.max(0, nr - nx), Math.max(0, nb - ny)};
    }

    // ============================= misc =======================================

    /** Mouse-over test that declares no region (ignores layers and clipping). */
    public boolean mouseIn(int x, int y, int w, int h) {
        return mouseX >= x && mouseY >= y && mouseX < x + w && mouseY < y + h;
    }

    public <T> T get(String key, T fallback) {
        Object v = state.get(key);
        return v == null ? fallback : (T) v;
    }

    public void put(String key, Object value) {
        state.put(key, value);
    }

    /** Drop stale state (per-id purge when a panel disappears). */
    public void forget(String prefix) {
        state.keySet().removeIf(k -> k.startsWith(prefix));
    }

    private final Map<String, Object> state = new HashMap<>();
    private Tooltip tooltip;

    public static final class Tooltip {
        public final String title;
        public final String body;
        public final String icon; // registry id of an icon shown with the box, or null
        Tooltip(String title, String body, String icon) { this.title = title; this.body = body; this.icon = icon; }
    }

    /** Marker characters for unmet/met conditions in tooltip bodies. */
    public static final char TIP_UNMET = '\u0001';
    public static final char TIP_MET = '\u0002';

    /** Arm a tooltip for this frame. */
    public void tooltip(String title, String body) {
        this.tooltip = new Tooltip(title, body, null);
    }

    /** Arm a tooltip with a registry-id icon. */
    public void tooltip(String title, String body, String icon) {
        this.tooltip = new Tooltip(title, body, icon);
    }

    /** Host draws the tooltip after all regions. One-shot. */
    public Tooltip takeTooltip() {
        Tooltip t = tooltip;
        tooltip = null;
        return t;
    }

    private static final class Region {
        final String id;
        final int x, y, w, h;
        final int layer;
        final boolean wheel;

        Region(String id, int x, int y, int w, int h, int layer, boolean wheel) {
            this.id = id;
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            this.layer = layer;
            this.wheel = wheel;
        }
    }
}
