/*
 * Runs a client-side picker that cannot be closed. It takes the player from an optional removal
 * notice, through a village map and list, to a welcome gate animation. The server's context
 * compound sets the starting phase, the heading wording, which villages are open, and whether
 * joining is enabled. renderCanvas dispatches on the phase every frame, and each draw method reads
 * and writes the shared phase, selected, status and phaseAt fields. Joining opens a confirmation
 * modal whose callback switches to JOINING and sends the choice with the context token; failed or
 * succeeded then move the phase back to MAP or on to WELCOME.
 */
package net.mcreator.iceeramen.gui.scroll.firstjoin;

import com.mojang.blaze3d.matrix.MatrixStack;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.gui.scroll.ScrollDraw;
import net.mcreator.iceeramen.gui.scroll.ScrollIcons;
import net.mcreator.iceeramen.gui.scroll.ScrollKit;
import net.mcreator.iceeramen.gui.scroll.ScrollModal;
import net.mcreator.iceeramen.gui.scroll.ScrollPalette;
import net.mcreator.iceeramen.gui.scroll.ScrollScreen;
import net.mcreator.iceeramen.gui.scroll.ScrollStrip;
import net.mcreator.iceeramen.gui.scroll.ScrollText;
import net.mcreator.iceeramen.gui.scroll.ScrollUi;
import net.mcreator.iceeramen.gui.scroll.ScrollWidgets;
import net.mcreator.iceeramen.systems.integration.VillageSelectionNetwork;
import net.mcreator.iceeramen.systems.integration.VillageWarpRegistry;
import net.mcreator.iceeramen.systems.kage.KageClanId;
import net.minecraft.client.gui.screen.MainMenuScreen;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.text.StringTextComponent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The village picker: a removal notice, the map with the village list, and
 * the welcome gate once the server accepts the choice.
 */
@OnlyIn(Dist.CLIENT)
public final class VillagePickScreen extends ScrollScreen {

    /**
     * Prefix for art textures; each path built from it adds a subfolder and a lower-cased village
     * name, so "Sand" gives .../village_gates/welcome/sand.png.
     */
    private static final String ART = "iceeramen:textures/gui/scroll/art/";

    /**
     * Fixes the order in which pins are drawn and list rows are stacked; only names in this array
     * ever get a pin, a row or a click region.
     */
    private static final String[] ORDER = {"Leaf", "Sand", "Mist", "Cloud", "Stone", "Rain"};

    /**
     * Gate animation strips: frame size and frame count.
     */
    private static final int GATE_W = 160;
    private static final int GATE_H = 90;
    /**
     * Frame indices run from 0 to 25; the gate animations clamp at index 25, so the last frame
     * holds.
     */
    private static final int GATE_FRAMES = 26;

    /**
     * MAP and JOINING are both drawn by map(); they differ only in the button label and in whether
     * clicks on pins, rows and the join button are accepted.
     */
    private enum Phase {
        /**
         * The removal notice, with the exile gate for the former village.
         */
        NOTICE,
        /**
         * The map and the village list, with the join button.
         */
        MAP,
        /**
         * The choice was sent; picking and joining are disabled until the
         * server answers.
         */
        JOINING,
        /**
         * The welcome gate.
         */
        WELCOME
    }

    /**
     * The selection context sent by the server.
     */
    private CompoundNBT context;

    /**
     * Set by the constructor, then moved by the notice's choose button, confirm's callback, failed
     * and succeeded; nothing moves it back to NOTICE once it has left.
     */
    private Phase phase;

    /**
     * When the current phase began.
     */
    private long phaseAt = System.currentTimeMillis();

    /**
     * Empty means nothing is picked. It is set only by clicking an open pin or row during MAP, and
     * it is kept through JOINING and WELCOME so the welcome gate shows the same village.
     */
    private String selected = "";

    /**
     * The last failed join's message.
     */
    private String status = "";

    /**
     * The server's message, shown under the welcome gate.
     */
    private String joinedNotice = "";

    public VillagePickScreen(CompoundNBT context) {
        super(new StringTextComponent("Choose Village"));
        this.context = context.func_74737_b();
        // reason() reads the stored context, so this line must follow the assignment above; a
        // REMOVED reason, or a forced open with no reason, starts on the notice, and anything else
        // starts on the map.
        this.phase = "REMOVED".equals(reason()) ? Phase.NOTICE : Phase.MAP;
    }

    /**
     * Read from the current context on each call, so after updateContext the next choice carries
     * the new token.
     */
    public UUID token() {
        return context.func_186857_a("Token");
    }

    /**
     * Replaces the whole context and leaves phase, selection and status untouched; the allowed
     * villages, headings and join button follow the new context on the next frame.
     */
    public void updateContext(CompoundNBT context) {
        this.context = context.func_74737_b();
    }

    /**
     * The server refused the village: back to the map, selectable again.
     */
    public void failed(String notice) {
        // The join button needs this flag as well as the MAP phase, so restoring both lets the
        // player try again.
        this.context.func_74757_a("Selectable", true);
        this.status = notice;
        this.phase = Phase.MAP;
    }

    /**
     * Restarting the clock makes the welcome gate play from frame 0; a null notice becomes empty,
     * which hides the extra line under the gate.
     */
    public void succeeded(String notice) {
        this.joinedNotice = notice == null ? "" : notice;
        this.phase = Phase.WELCOME;
        this.phaseAt = System.currentTimeMillis();
    }

    private boolean forced() {
        return context.func_74767_n("Forced");
    }

    private String former() {
        return context.func_74779_i("Former");
    }

    private String reason() {
        String r = context.func_74779_i("Reason");
        /*
         * A forced open without a reason is treated as a removal.
         */
        return r.isEmpty() && forced() ? "REMOVED" : r;
    }

    /**
     * Built afresh on each call; map() calls it once per frame and shares the set between pins,
     * rows and the join check. Tag type 8 is the NBT string type.
     */
    private Set<String> allowed() {
        Set<String> out = new HashSet<>();
        ListNBT l = context.func_150295_c("Allowed", 8);
        for (int i = 0; i < l.size(); i++) out.add(l.func_150307_f(i));
        return out;
    }

    /*
     *  The land each village stands in.
     */
    private static String land(String v) {
        // Any name outside the first five, Rain included, falls to the default.
        switch (v) {
            case "Leaf": return "Land of Fire";
            case "Sand": return "Land of Wind";
            case "Mist": return "Land of Water";
            case "Cloud": return "Land of Lightning";
            case "Stone": return "Land of Earth";
            default: return "Land of Rain";
        }
    }

    /**
     * Linear scan over every clan; returns null when none names the village, and the list row then
     * skips the hat and title.
     */
    private static KageClanId kage(String v) {
        for (KageClanId k : KageClanId.values())
            if (k.getVillage().equals(v)) return k;
        return null;
    }

    /**
     * For example, "Mist" gives .../village_icons/mist.png; Locale.ROOT keeps the lower-casing
     * independent of the system locale.
     */
    private static String icon(String v) {
        return "iceeramen:textures/gui/village_icons/" + v.toLowerCase(Locale.ROOT) + ".png";
    }

    /**
     * There is no way back from the picker.
     */
    @Override
    protected void onBack() {
    }

    /**
     * The picker cannot be closed; only joining or disconnecting leaves it.
     */
    @Override
    public void func_231164_f_() {
    }

    /**
     * Ends on the main menu. Besides the welcome's continue button, this is the only way off the
     * picker.
     */
    private void disconnect() {
        field_230706_i_.field_71441_e.func_72882_A();
        field_230706_i_.func_213254_o();
        field_230706_i_.func_147108_a(new MainMenuScreen());
    }

    @Override
    protected void renderCanvas(ScrollUi ui) {
        MatrixStack ms = ui.ms;
        // The scroll body sits at a fixed 40,26 on the canvas and measures 880 by 488; every phase
        // lays itself out from these four values.
        int x = 40;
        int y = 26;
        int w = 880;
        int h = 488;

        /*
         * Rollers above and below the scroll body, with a drop shadow behind it.
         */
        ScrollKit.roller(ms, x - 10, y - 12, w + 20);
        ScrollKit.roller(ms, x - 10, y + h - 4, w + 20);
        ScrollDraw.fill(ms, x + 3, y + 3, w, h, 0x40281408);
        ScrollKit.scrollBody(ms, x, y, w, h);

        // MAP and JOINING both take the default branch.
        switch (phase) {
            case NOTICE: notice(ui, x, y, w, h); break;
            case WELCOME: welcome(ui, x, y, w, h); break;
            default: map(ui, x, y, w, h); break;
        }
    }

    /**
     * The subtitle sits 26 units below the title, and both are centred on cx.
     */
    private void title(MatrixStack ms, int cx, int y, String title, String sub) {
        ScrollText.drawCentered(ms, ScrollText.Face.TITLE, title, cx, y, 0xFF2A2118);
        ScrollText.drawCentered(ms, ScrollText.Face.BODY, sub, cx, y + 26, 0xFF4A3B2A);
    }

    private void map(ScrollUi ui, int x, int y, int w, int h) {
        MatrixStack ms = ui.ms;
        String reason = reason();

        /*
         * The heading depends on why the picker opened.
         */
        String title = "ROGUE".equals(reason) ? "You cannot stay rogue"
                : forced() ? "Pick a new village" : "Choose your village";
        // Uses the same precedence as the title: ROGUE first, then forced, then the plain welcome,
        // so a forced open with reason ROGUE still reads as rogue.
        String sub = "ROGUE".equals(reason) ? "You betrayed " + former() + ". You can't stay rogue."
                : forced() ? "You were removed from " + former() + "."
                : "Welcome to IceeRamen Evolution. Your village is your home.";
        title(ms, x + w / 2, y + 16, title, sub);

        // Map box of 384 by 344, inset 24 across and 64 down from the scroll's corner.
        int mx = x + 24;
        int my = y + 64;
        int mw = 384;
        int mh = 344;
        ScrollDraw.frame(ms, mx - 2, my - 2, mw + 4, mh + 4, 2, 0xFF2A2118);
        /*
         * The map art is 256x229.
         */
        ScrollDraw.image(ms, new ResourceLocation(ART + "village_map.png"),
                mx, my, mw, mh, 0, 0, 256, 229, 256, 229);

        /*
         * Pins: each village's warp position, offset and scaled onto the map.
         */
        Set<String> allowed = allowed();
        for (String v : ORDER) {
            VillageWarpRegistry.VillageWarp warp = VillageWarpRegistry.get(v);
            // A village with no registered warp gets no pin and no pin region, but it can still be
            // chosen from its list row.
            if (warp == null) continue;
            // Each 48 world blocks become 1.5 map units. Warp x = 0 gives (0 + 6144) / 48 * 1.5 =
            // 192, the middle of the 384-wide map, and z = 0 gives 144; x from -6144 to 6144 spans
            // exactly 0 to 384.
            int px = mx + (int) Math.round((warp.x + 6144.0) / 48.0 * 1.5);
            int py = my + (int) Math.round((warp.z + 4608.0) / 48.0 * 1.5);
            boolean open = allowed.contains(v);
            boolean sel = v.equals(selected);
            // A selected pin grows from 20 to 26, so its outer ring radius goes from 12 to 15 and
            // turns red.
            int s = sel ? 26 : 20;
            ScrollDraw.disc(ms, px, py, s / 2 + 2, sel ? 0xFFA82E24 : 0xFF2A2118);
            ScrollDraw.disc(ms, px, py, s / 2, open ? ScrollPalette.PAPER_LIT : ScrollPalette.PAPER_DEEP);
            // The icon is inset 3 on each side, so it is s - 6 wide.
            ScrollIcons.draw(ms, ui.canvas, icon(v), px - s / 2 + 3, py - s / 2 + 3, s - 6,
                    open ? 0xFFFFFFFF : 0x80FFFFFF);
            /*
             * Name label under the pin; Rain's sits above it and is marked closed.
             */
            String name = "Rain".equals(v) ? "RAIN \u00B7 CLOSED" : v.toUpperCase(Locale.ROOT);
            int lw = ScrollText.width(ScrollText.Face.BODY, name) + 6;
            // Rain's label sits 14 above the pin's top edge; every other label sits 3 below its
            // bottom edge.
            int ly = "Rain".equals(v) ? py - s / 2 - 14 : py + s / 2 + 3;
            ScrollDraw.fill(ms, px - lw / 2, ly, lw, 11,
                    ScrollPalette.withAlpha(ScrollPalette.PAPER_LIT, 224));
            ScrollText.draw(ms, ScrollText.Face.BODY, name, px - lw / 2 + 3, ly + 2,
                    open ? 0xFF2A2118 : 0xFF6E5B42);
            // The clickable area is the pin plus a 2-unit margin. Closed villages get a region
            // too, but clicks on them are ignored, as are all clicks outside MAP, which locks the
            // selection while joining.
            ui.region("vp.pin." + v, px - s / 2 - 2, py - s / 2 - 2, s + 4, s + 4);
            if (open && phase == Phase.MAP && ui.clicked("vp.pin." + v))
                selected = v;
        }

        /*
         * The selected village's scene card in the map's corner.
         */
        if (!selected.isEmpty()) {
            // Scene card of 164 by 148, tucked 6 in from the map's bottom-right corner.
            int cw = 164;
            int ch = 148;
            int cx = mx + mw - cw - 6;
            int cy = my + mh - ch - 6;
            ScrollDraw.fill(ms, cx + 3, cy + 3, cw, ch, 0x40281408);
            ScrollKit.washi(ms, cx, cy, cw, ch);
            ScrollDraw.frame(ms, cx, cy, cw, ch, 2, 0xFF2A2118);
            // The 76 by 54 scene art is drawn at double size, 152 by 108.
            ScrollDraw.image(ms, new ResourceLocation(ART + "village_gates/scenes/scene_"
                            + selected.toLowerCase(Locale.ROOT) + ".png"),
                    cx + 6, cy + 6, 152, 108, 0, 0, 76, 54, 76, 54);
            ScrollText.draw(ms, ScrollText.Face.LABEL, selected + " Village", cx + 8, cy + 118, 0xFF2A2118);
            ScrollText.draw(ms, ScrollText.Face.BODY, land(selected).toUpperCase(Locale.ROOT),
                    cx + 8, cy + 133, 0xFF6E5B42);
        }

        /*
         * Right panel: one row per village; clicking a row or a pin selects it.
         */
        int lx = mx + mw + 22;
        // The list fills from 22 right of the map to 24 short of the scroll's right edge: lx = x +
        // 430, so lw = 880 - 24 - 430 = 426.
        int lw = x + w - 24 - lx;
        int ly = my;
        for (String v : ORDER) {
            boolean open = allowed.contains(v);
            // The former-village note takes precedence over Rain's CLOSED note and over the land
            // name.
            boolean isFormer = v.equals(former());
            boolean sel = v.equals(selected);
            int rh = 34;
            if (sel) ScrollKit.cardSelected(ms, lx, ly, lw, rh, 0xFFA82E24);
            else ScrollKit.card(ms, lx, ly, lw, rh);
            ScrollIcons.draw(ms, ui.canvas, icon(v), lx + 6, ly + 5, 24,
                    open ? 0xFFFFFFFF : 0x70FFFFFF);
            ScrollText.draw(ms, ScrollText.Face.LABEL, v + " Village", lx + 36, ly + 5,
                    open ? 0xFF2A2118 : 0xFF6E5B42);
            String note = isFormer
                    ? ("ROGUE".equals(reason) ? "THE VILLAGE YOU BETRAYED" : "YOUR FORMER VILLAGE")
                    : "Rain".equals(v) ? "CLOSED" : land(v).toUpperCase(Locale.ROOT);
            ScrollText.draw(ms, ScrollText.Face.BODY, note, lx + 36, ly + 20,
                    isFormer ? 0xFF7A1C16 : 0xFF6E5B42);
            /*
             * The village's Kage hat and title on the row's right.
             */
            KageClanId k = kage(v);
            if (k != null) {
                // Icon paths without a namespace get the "iceeramen:" prefix; paths that already
                // contain a colon pass through unchanged.
                String hat = k.getIconTexture().indexOf(':') >= 0 ? k.getIconTexture()
                        : "iceeramen:" + k.getIconTexture();
                ScrollIcons.draw(ms, ui.canvas, hat, lx + lw - 30, ly + 5, 24,
                        open ? 0xFFFFFFFF : 0x70FFFFFF);
                ScrollText.drawRight(ms, ScrollText.Face.BODY, k.getTitle().toUpperCase(Locale.ROOT),
                        lx + lw - 36, ly + 13, 0xFF6E5B42);
            }
            ui.region("vp.row." + v, lx, ly, lw, rh);
            if (open && phase == Phase.MAP && ui.clicked("vp.row." + v))
                selected = v;
            // Rows are stacked 38 apart, 34 high plus a gap of 4, so the six rows take 228 units
            // before the facts box.
            ly += rh + 4;
        }

        /*
         * What joining means, as a bulleted list.
         */
        int fy = ly + 4;
        ScrollKit.washi(ms, lx, fy, lw, 92);
        ScrollDraw.frame(ms, lx, fy, lw, 92, 1, ScrollPalette.PAPER_LINE);
        ScrollText.draw(ms, ScrollText.Face.BODY, "WHAT JOINING MEANS", lx + 8, fy + 6, 0xFFA82E24);
        // The cooldown shown defaults to 14 days when the context has no RogueCooldownDays entry.
        String[] facts = {
                "Leaving later means going rogue: it costs Ryo, after at least "
                        + (context.func_74764_b("RogueCooldownDays")
                        ? context.func_74762_e("RogueCooldownDays") : 14) + " days.",
                "You can't fight members of your own village.",
                "You take part in your village's missions.",
                forced() ? "You travel to the village as soon as you join."
                        : "You travel to the village after the tutorial."};
        int ty = fy + 20;
        for (String f : facts) {
            ScrollDraw.fill(ms, lx + 8, ty + 3, 3, 3, 0xFF4A3B2A);
            // drawWrapped returns the y where its text ends, and the next bullet starts 2 below
            // that.
            ty = ScrollText.drawWrapped(ms, ScrollText.Face.BODY, f, lx + 16, ty, lw - 24, 10, 2, 0xFF4A3B2A) + 2;
        }

        int by = y + h - 40;
        boolean selectable = context.func_74767_n("Selectable") && phase == Phase.MAP;
        // Besides the Selectable flag and the MAP phase, the selection must still be in the
        // allowed set, which can shrink after an updateContext.
        boolean can = selectable && !selected.isEmpty() && allowed.contains(selected);
        String label = phase == Phase.JOINING ? "JOINING THE " + selected.toUpperCase(Locale.ROOT) + " VILLAGE..."
                : selected.isEmpty() ? "PICK A VILLAGE"
                : "JOIN THE " + selected.toUpperCase(Locale.ROOT) + " VILLAGE";
        // When can is false the button is drawn in style 2, and the trailing check keeps confirm
        // from running even if the button reports a click.
        if (ScrollWidgets.button(ui, "vp.join", lx, by, lw, 26, ScrollWidgets.SEAL, label,
                can ? 0 : 2) && can) confirm();

        // On the map, the disconnect button appears only when the picker was forced open.
        if (forced() && ScrollWidgets.button(ui, "vp.disconnect", mx, by, 120, 26,
                ScrollWidgets.QUIET, "DISCONNECT", 0)) disconnect();

        // The error text shifts right past the disconnect button when that button is shown, and it
        // is fitted to stop short of the list column.
        if (!status.isEmpty())
            ScrollText.drawFit(ms, ScrollText.Face.BODY, status, mx + (forced() ? 130 : 0),
                    by + 9, lx - mx - 140, 0xFF7A1C16);
    }

    /**
     * The phase changes only when the modal's Join action runs, so a dialog dismissed without
     * joining leaves the map in MAP with the selection kept.
     */
    private void confirm() {
        String v = selected;
        openModal(new GateConfirm(v, () -> {
            phase = Phase.JOINING;
            status = "";
            // Clearing status first hides an earlier failure message while the request is pending.
            IceeramenMod.PACKET_HANDLER.sendToServer(new VillageSelectionNetwork.ChooseVillageC2SPacket(v, token()));
        }));
    }

    /**
     * Confirmation dialog showing the first frame of the village's welcome gate.
     */
    private static final class GateConfirm extends ScrollModal {
        private final String village;

        GateConfirm(String village, Runnable go) {
            super(icon(village),
                    "Join the " + village + " Village?",
                    "This is permanent. The only way out later is going rogue.",
                    "Join", go);
            this.village = village;
            // A width of 420 leaves room for the centred 320-wide gate strip.
            this.width = 420;
        }

        @Override
        protected int bodyHeight(int innerW) {
            // 186 fits the 180-high gate strip plus a small margin.
            return 186;
        }

        @Override
        protected void renderBody(ScrollUi ui, int x, int y, int w) {
            // Centres the 320-wide strip and always draws frame 0, so the dialog shows a still
            // picture of the gate.
            int gx = x + (w - 320) / 2;
            ScrollStrip.draw(ui.ms, new ResourceLocation(ART + "village_gates/welcome/"
                            + village.toLowerCase(Locale.ROOT) + ".png"),
                    gx, y, 320, 180, 0, GATE_W, GATE_H, GATE_FRAMES);
        }
    }

    private void welcome(ScrollUi ui, int x, int y, int w, int h) {
        MatrixStack ms = ui.ms;
        // Falls back to Leaf art and text when no village is selected.
        String v = selected.isEmpty() ? "Leaf" : selected;
        // e is measured from succeeded(). At e = 1000 ms the frame is 12, and the last frame, 25,
        // is reached from e = 2084 ms, since 2084 * 12 / 1000 = 25.
        long e = ui.now - phaseAt;
        /*
         * Twelve frames a second, holding on the last frame.
         */
        int f = Math.min(GATE_FRAMES - 1, (int) (e * 12L / 1000L));
        int gw = 480;
        int gh = 270;
        int gx = x + (w - gw) / 2;
        int gy = y + 40;
        ScrollDraw.frame(ms, gx - 2, gy - 2, gw + 4, gh + 4, 2, 0xFF2A2118);
        ScrollStrip.draw(ms, new ResourceLocation(ART + "village_gates/welcome/"
                + v.toLowerCase(Locale.ROOT) + ".png"), gx, gy, gw, gh, f, GATE_W, GATE_H, GATE_FRAMES);

        // The stamp, the text and the continue button appear only once the last frame holds, so
        // the screen cannot be left before the animation ends.
        if (f >= GATE_FRAMES - 1) {
            ScrollKit.stamp(ms, gx + gw - 110, gy + gh - 34, "SWORN IN", 0xFFA82E24);
            ScrollText.drawCentered(ms, ScrollText.Face.BODY, "VILLAGE ASSIGNED", x + w / 2, gy + gh + 16, 0xFF6E5B42);
            ScrollText.drawCentered(ms, ScrollText.Face.TITLE, "Welcome to the " + v + " Village",
                    x + w / 2, gy + gh + 30, 0xFF2A2118);
            // The generic "Village assigned." notice is not repeated, since VILLAGE ASSIGNED is
            // already shown above.
            if (!joinedNotice.isEmpty() && !"Village assigned.".equals(joinedNotice))
                ScrollText.drawCentered(ms, ScrollText.Face.BODY, joinedNotice, x + w / 2,
                        gy + gh + 58, 0xFF4A3B2A);

            /*
             * Only the button closes the screen.
             */
            if (ScrollWidgets.button(ui, "vp.continue", x + w / 2 - 90, y + h - 40, 180, 26,
                    ScrollWidgets.SEAL, "CONTINUE", 0))
                field_230706_i_.func_147108_a(null);
        }
    }

    /**
     * The removal notice: the former village's exile gate and what changed.
     */
    private void notice(ScrollUi ui, int x, int y, int w, int h) {
        MatrixStack ms = ui.ms;
        // Falls back to Leaf for both the heading and the exile art when the context names no
        // former village.
        String v = former().isEmpty() ? "Leaf" : former();
        // phaseAt is set only when the screen is built, so the exile gate plays from the moment
        // the picker opened.
        long e = ui.now - phaseAt;
        /*
         * Twelve frames a second, holding on the last frame.
         */
        int f = Math.min(GATE_FRAMES - 1, (int) (e * 12L / 1000L));

        title(ms, x + w / 2, y + 16, "You were removed from the " + v + " Village",
                "EXILED BY VILLAGE VOTE \u00B7 The " + v + " Village has cast you out");

        int gw = 320;
        int gh = 180;
        int gx = x + 40;
        int gy = y + 70;
        ScrollDraw.frame(ms, gx - 2, gy - 2, gw + 4, gh + 4, 2, 0xFF2A2118);
        ScrollStrip.draw(ms, new ResourceLocation(ART + "village_gates/exile/"
                + v.toLowerCase(Locale.ROOT) + ".png"), gx, gy, gw, gh, f, GATE_W, GATE_H, GATE_FRAMES);

        if (f >= GATE_FRAMES - 1)
            ScrollKit.stamp(ms, gx + gw - 90, gy + gh - 30, "EXILED", 0xFFA82E24);

        int lx = gx + gw + 30;
        int lw = x + w - 40 - lx;
        ScrollText.draw(ms, ScrollText.Face.LABEL, "What changed", lx, gy, 0xFF2A2118);
        String[] changed = {
                "You were sent to spawn.",
                "Your ANBU place, any advisor seat and the removal votes you cast are cleared.",
                "Your active village mission was cancelled; your standing stays with the old village.",
                "The " + v + " Village can't be picked this time, and choosing is free.",
                "This screen comes back, even after a relog, until you choose."};
        int ty = gy + 18;
        for (String c : changed) {
            ScrollDraw.fill(ms, lx, ty + 3, 3, 3, 0xFF4A3B2A);
            // Each change bullet starts 4 below where the previous one's wrapped text ended.
            ty = ScrollText.drawWrapped(ms, ScrollText.Face.BODY, c, lx + 8, ty, lw - 8, 10, 3, 0xFF4A3B2A) + 4;
        }

        int by = y + h - 40;
        if (ScrollWidgets.button(ui, "vp.disconnect", x + 40, by, 140, 26, ScrollWidgets.QUIET, "DISCONNECT", 0))
            disconnect();
        // Moves to MAP without touching phaseAt, which the map does not use.
        if (ScrollWidgets.button(ui, "vp.choose", x + w - 40 - 220, by, 220, 26, ScrollWidgets.SEAL,
                "CHOOSE A NEW VILLAGE", 0)) phase = Phase.MAP;
    }
}
