/*
 * Draws the whole settings page inside one render call, with widget clicks handled in the same
 * pass. The left column is a fixed 300 pixels wide and holds the eye height card and a memories
 * card pinned to its bottom. The right column takes the remaining width and holds the key list,
 * the night scroll card and a Discord card that fills what height is left. Each widget returns
 * true on the click frame, and the page acts at once: eye height is set locally and sent to the
 * server, the film and theme flags are written, and a Discord link request is sent.
 */
package net.mcreator.iceeramen.gui.scroll.hub.pages;

import com.mojang.blaze3d.matrix.MatrixStack;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.config.IceeRamenClientConfig;
import net.mcreator.iceeramen.gui.scroll.ScrollCanvas;
import net.mcreator.iceeramen.gui.scroll.ScrollDraw;
import net.mcreator.iceeramen.gui.scroll.ScrollIcons;
import net.mcreator.iceeramen.gui.scroll.ScrollKit;
import net.mcreator.iceeramen.gui.scroll.ScrollText;
import net.mcreator.iceeramen.gui.scroll.ScrollTheme;
import net.mcreator.iceeramen.gui.scroll.ScrollUi;
import net.mcreator.iceeramen.gui.scroll.ScrollWidgets;
import net.mcreator.iceeramen.gui.scroll.hub.HubPage;
import net.mcreator.iceeramen.gui.scroll.hub.ScrollHubScreen;
import net.mcreator.iceeramen.gui.shinobi.IceeCombatBarOverlay;
import net.mcreator.iceeramen.systems.integration.discord.DiscordAction;
import net.mcreator.iceeramen.systems.progression.IceeMenuClientState;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.mcreator.iceeramen.systems.progression.ShinobiProfile;
import net.mcreator.iceeramen.systems.progression.ShinobiProfileSyncService;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.I18n;
import net.minecraft.client.settings.KeyBinding;
import net.minecraft.nbt.CompoundNBT;

/**
 * The settings page of the scroll hub.
 *
 * <p>Holds the eye height picker with a live preview of the player, the memory
 * film toggle, a read-only list of the mod's key bindings, the night scroll
 * toggle and the Discord link status.</p>
 */
public final class SettingsPage implements HubPage {

    /** The memories card's height. */
    private static final int MEMORY_CARD_H = 76;
    /** The theme card's height. */
    private static final int THEME_CARD_H = 64;
    /**
     * Indexed by step - 4, so index 0 is step 4 (LOWEST) and index 4 is step 8 (the default); the
     * eye loop below touches exactly these five entries.
     */
    private static final String[] STEP_LABELS = {
            "LOWEST", "STEP 5", "STEP 6", "STEP 7", "DEFAULT \u00b7 TALLEST"};

    @Override public String id() { return "settings"; }

    @Override public String label() { return "Settings"; }

    @Override
    public String tip() { return "Eye height saves as soon as you pick it"; }

    @Override
    public void render(ScrollUi ui, ScrollHubScreen hub, int x, int y, int w, int h) {
        MatrixStack ms = ui.ms;
        Minecraft mc = Minecraft.func_71410_x();
        int ew = 300;

        // --- eye height ----------------------------------------------------
        ScrollKit.card(ms, x, y, ew, h - MEMORY_CARD_H - 10);
        ScrollText.draw(ms, ScrollText.Face.LABEL, "EYE HEIGHT", x + 12, y + 12,
                -14016232);
        ScrollText.drawWrapped(ms, ScrollText.Face.BODY,
                "Where the mod's eyes (and eye modes like Sharingan) sit on your skin's face. "
                        + "Lower them to match your skin's own eyes.",
                x + 12, y + 30, ew - 24, 10, 3, -11912406);

        // With no player the page shows step 8, the default, as selected.
        int current = mc.field_71439_g == null ? 8 : ShinobiProfile.getEyeHeightStep(mc.field_71439_g);
        int by = y + 66;
        // Buttons run top to bottom from tallest (8) to lowest (4), each 26 high on a 32-pixel
        // pitch, so the five span 154 pixels from y + 66.
        for (int step = 8; step >= 4; step--) {
            String label = STEP_LABELS[step - 4];
            boolean sel = step == current;
            // The !sel test means clicking the step already chosen neither saves nor toasts again;
            // the per-step id keeps the five buttons apart.
            if (ScrollWidgets.button(ui, "eye." + step, x + 12, by, 140, 26,
                    sel ? hub.section().buttonStyle() : ScrollWidgets.QUIET,
                    label, sel ? 1 : 0) && !sel) {
                // Saved immediately: locally and on the server.
                int committed = ShinobiProfile.clampEyeHeightStep(step);
                // The clamped value goes to both the local profile and the server packet, so the
                // two always agree.
                ShinobiProfile.setEyeHeightStep(mc.field_71439_g, committed);
                IceeramenMod.PACKET_HANDLER.sendToServer(
                        new ShinobiProfileSyncService.EyeHeightUpdateC2SMessage(committed));
                // The toast reuses the label in lower case, giving for example "Eye height saved:
                // step 6.".
                hub.toast(ScrollIcons.set("act_notice"),
                        "Eye height saved: " + label.toLowerCase(Locale.ROOT) + ".");
            }
            by += 32;
        }

        // Live preview of the player, clipped to the well.
        int fx = x + 164, fy = y + 66, fw = 124, fh = 156;
        ScrollKit.well(ms, fx, fy, fw, fh);
        // The clip sits one pixel inside the well's edge; the popClip below runs whether or not a
        // player exists, so the push and pop stay paired.
        ui.pushClip(fx + 1, fy + 1, fw - 2, fh - 2);
        if (mc.field_71439_g != null) {
            ScrollCanvas canvas = hub.canvas();
            int perBlock = 170;
            // Feet placed 1.9 blocks below the top margin, a standing player's height.
            int feet = fy + 20 + Math.round(1.9f * perBlock);
            // The portrait call is given GUI coordinates, so the well's centre, the feet line and
            // the 170-unit block size are each converted from canvas units.
            int gx = (int) Math.round(canvas.guiX(fx + fw / 2.0));
            int gy = (int) Math.round(canvas.guiY(feet));
            IceeCombatBarOverlay.renderPortrait(gx, gy,
                    (int) Math.round(perBlock * canvas.guiPerUnit()), 0f, 0f, mc.field_71439_g);
        }
        ui.popClip();
        // Shows the step now in effect under the well, for example "STEP 8 · DEFAULT".
        ScrollText.drawCentered(ms, ScrollText.Face.BODY,
                "STEP " + current + (current == 8 ? " \u00b7 DEFAULT" : ""),
                fx + fw / 2, fy + fh + 6, -9544894);

        // --- memories ------------------------------------------------------
        int my = y + h - MEMORY_CARD_H;
        // The memories card is bottom-aligned at y + h - 76; the eye card above was sized h - 76 -
        // 10, leaving a 10-pixel gap.
        ScrollKit.card(ms, x, my, ew, MEMORY_CARD_H);
        ScrollText.draw(ms, ScrollText.Face.LABEL, "MEMORIES", x + 12, my + 12, -14016232);
        boolean film = IceeRamenClientConfig.memoryFilmEffects();
        // The toast is chosen from the old value: if film was on, the click turns it off and
        // reports plain sepia.
        if (ScrollWidgets.toggle(ui, "memory.film", x + ew - 48, my + 8, film)) {
            IceeRamenClientConfig.setMemoryFilmEffects(!film);
            hub.toast(ScrollIcons.set("act_notice"), film
                    ? "Memories: plain sepia."
                    : "Memories: old-film grain and flicker.");
        }
        ScrollText.drawWrapped(ms, ScrollText.Face.BODY,
                "Film grain and a faint flicker while a Chronicle memory plays. "
                        + "Off keeps the plain sepia tint.",
                x + 12, my + 30, ew - 24, 10, 3, -11912406);

        // --- your keys (read-only) -----------------------------------------
        int kx = x + ew + 12, kw = w - ew - 12, kh = 200;
        // The right column starts 12 pixels after the left one and is w - 312 wide.
        ScrollKit.card(ms, kx, y, kw, kh);
        ScrollText.draw(ms, ScrollText.Face.LABEL, "YOUR KEYS", kx + 12, y + 12, -14016232);
        ScrollText.drawRight(ms, ScrollText.Face.BODY, "FROM YOUR CURRENT BINDINGS", kx + kw - 12, y + 14, -9544894);

        // Collects the mod's key bindings from the current game settings.
        List<KeyBinding> keys = new ArrayList<>();
        // Keeps only bindings whose translation key starts with the mod's prefix, in the order the
        // game settings list them.
        for (KeyBinding k : mc.field_71474_y.field_74324_K) {
            if (k.func_151464_g().startsWith("key.iceeramen.")) keys.add(k);
        }
        int colW = (kw - 36) / 2;
        // Keys fill the left column first: rows is half the count rounded up, so 5 keys give 3
        // rows, with keys 0–2 on the left and 3–4 on the right.
        int rows = (keys.size() + 1) / 2, listH = kh - 40, rowH = 14;
        // The returned scroll offset is subtracted from every row's y; the content height is rows
        // × 14 against a 160-pixel view, and endScroll with the same id closes the region.
        int off = ScrollWidgets.beginScroll(ui, "settings.keys", kx + 10, y + 32, kw - 20, listH, rows * rowH);
        for (int i = 0; i < keys.size(); i++) {
            KeyBinding k = keys.get(i);
            int col = i < rows ? 0 : 1, row = col == 0 ? i : i - rows;
            int rx = kx + 12 + col * (colW + 12), ry = y + 32 + row * rowH - off;
            // Unbound keys show "-"; otherwise the key's display name is upper-cased.
            String key = k.func_197986_j() ? "-" : k.func_238171_j_().getString().toUpperCase(Locale.ROOT);
            // The cap text is cut to 9 characters, and the returned cap width places the name
            // after it.
            int capW = ScrollKit.keycap(ms, rx, ry, key.length() > 9 ? key.substring(0, 9) : key);
            String name = I18n.func_135052_a(k.func_151464_g());
            int room = colW - capW - 6;
            if (ScrollText.width(ScrollText.Face.BODY, name) > room) {
                // The hover tooltip is set up before shortening, so it still shows the full name
                // and binding.
                if (ui.region("key." + i, rx, ry, colW, 12))
                    ui.tooltip(name, "Bound to " + key + ".");
                // A trailing parenthesised part is dropped first, turning "Open Hub (Scroll)" into
                // "Open Hub", then the rest is fitted to the room left.
                name = ScrollText.fit(ScrollText.Face.BODY, name.replaceAll(" \\(.*\\)$", ""), room);
            }
            ScrollText.draw(ms, ScrollText.Face.BODY, name, rx + capW + 6, ry + 3, -11912406);
        }
        ScrollWidgets.endScroll(ui, "settings.keys");

        // --- night scroll --------------------------------------------------
        int ty = y + kh + 10;
        // The night scroll card sits 10 pixels below the 200-pixel key card.
        ScrollKit.card(ms, kx, ty, kw, THEME_CARD_H);
        ScrollText.draw(ms, ScrollText.Face.LABEL, "NIGHT SCROLL", kx + 12, ty + 12, -14016232);
        boolean night = ScrollTheme.isDark();
        // Flips the palette and saves the game options.
        if (ScrollWidgets.toggle(ui, "theme.night", kx + kw - 48, ty + 8, night)) {
            ScrollTheme.setDark(!night);
            mc.field_71474_y.func_74303_b();
            hub.toast(ScrollIcons.set("act_notice"), night
                    ? "Light scroll: sumi ink on parchment."
                    : "Night scroll: bone ink on dark parchment.");
        }
        ScrollText.drawWrapped(ms, ScrollText.Face.BODY,
                "Dark aged parchment with pale ink for every scroll screen, the chat and the paper HUD cards. "
                        + "Off is the light scroll.",
                kx + 12, ty + 30, kw - 24, 10, 3, -11912406);

        // --- discord -------------------------------------------------------
        int dy = ty + THEME_CARD_H + 10, dh = h - kh - THEME_CARD_H - 20;
        // The Discord card gets the column height left after the 200-pixel key card, the 64-pixel
        // theme card and two 10-pixel gaps.
        CompoundNBT discord = IceeMenuClientState.getDiscord();
        // CompoundNBT reads missing booleans as false, so an empty compound shows as not available
        // and not linked.
        boolean available = discord.func_74767_n("available"), linked = discord.func_74767_n("linked"),
                benefit = discord.func_74767_n("benefit_active");
        ScrollKit.card(ms, kx, dy, kw, dh);
        ScrollText.draw(ms, ScrollText.Face.LABEL, "DISCORD", kx + 12, dy + 12, -14016232);
        // Unavailability wins over everything, then an active benefit, then linking; available,
        // benefit and unlinked reads "PATREON ACTIVE".
        String status = !available ? "NOT AVAILABLE" : benefit ? "PATREON ACTIVE" : linked ? "LINKED" : "NOT LINKED";
        ScrollKit.chip(ms, kx + 12 + ScrollText.width(ScrollText.Face.LABEL, "DISCORD") + 8, dy + 12,
                status, (benefit || linked) ? -12682422 : -9544894);
        String colorName = discord.func_74779_i("effective_chakra_color_name");
        int color = discord.func_74762_e("effective_chakra_ui_color");
        // The alpha bits are forced to full, so the swatch is always opaque; a missing colour
        // reads as 0 and draws black.
        ScrollDraw.fill(ms, kx + 12, dy + 34, 12, 12, 0xFF000000 | color);
        ScrollDraw.frame(ms, kx + 12, dy + 34, 12, 12, 1, -14016232);
        // A null or empty colour name shows as "UNKNOWN".
        ScrollText.draw(ms, ScrollText.Face.BODY,
                "CHAKRA COLOUR \u00b7 " + (colorName == null || colorName.isEmpty() ? "UNKNOWN" : colorName.toUpperCase(Locale.ROOT)),
                kx + 30, dy + 37, -11912406);
        // The button is drawn and clickable only when Discord is available and not yet linked;
        // short-circuiting skips the widget entirely otherwise.
        if (available && !linked && ScrollWidgets.button(ui, "discord.link", kx + kw - 152, dy + 30, 140, 24,
                ScrollWidgets.Style.dye(0xFF7A86F5, 0xFF5865F2, 0xFF3C45A5), "LINK DISCORD", 0)) {
            hub.send(new IceeMenuNetwork.DiscordActionC2SPacket(DiscordAction.LINK));
            // Asks the hub for a refresh soon after sending, so the link state shown can pick up
            // the server's reply.
            hub.refreshSoon();
        }
    }
}
