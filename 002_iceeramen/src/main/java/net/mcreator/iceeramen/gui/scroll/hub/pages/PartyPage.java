/*
 * A hub page that draws the player's party from the party compound in IceeMenuClientState and
 * turns clicks into party action packets. render() draws a header with the create, disband or
 * leave control and the village PvP protection toggle. It then lays out members in the left
 * column, and invites above online players in the right one. Every action goes through act(),
 * which sends the packet and asks the hub to refresh soon. Disband, leave, kick and leader
 * transfer first pass through a confirmation modal built by confirm(). The only state kept between
 * frames is the search text for the online list.
 */
package net.mcreator.iceeramen.gui.scroll.hub.pages;

import com.mojang.blaze3d.matrix.MatrixStack;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.mcreator.iceeramen.gui.scroll.ScrollDraw;
import net.mcreator.iceeramen.gui.scroll.ScrollIcons;
import net.mcreator.iceeramen.gui.scroll.ScrollKit;
import net.mcreator.iceeramen.gui.scroll.ScrollModal;
import net.mcreator.iceeramen.gui.scroll.ScrollText;
import net.mcreator.iceeramen.gui.scroll.ScrollUi;
import net.mcreator.iceeramen.gui.scroll.ScrollWidgets;
import net.mcreator.iceeramen.gui.scroll.hub.HubData;
import net.mcreator.iceeramen.gui.scroll.hub.HubPage;
import net.mcreator.iceeramen.gui.scroll.hub.HubSection;
import net.mcreator.iceeramen.gui.scroll.hub.ScrollHubScreen;
import net.mcreator.iceeramen.systems.progression.IceeMenuClientState;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork.PartyActionC2SPacket;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;

/**
 * Party page: members, pending invites, online players to invite, and the
 * village PvP protection toggle.
 */
public final class PartyPage implements HubPage {

    /**
     * Kept across frames because textField gets the current text each render and online() stores
     * the returned value back here.
     */
    private String search = "";

    @Override public String id() { return "party"; }

    @Override public String label() { return "Party"; }

    @Override public String tip() {
        // Math.max keeps a missing or zero maxSize from reading "Up to 0".
        return "Up to " + Math.max(1, IceeMenuClientState.getParty().func_74762_e("maxSize"))
                + " in a party";
    }

    @Override public int badge() {
        // The badge is the number of pending invites, the same list that invites() draws.
        return IceeMenuClientState.getParty().func_150295_c("pendingInvites", 10).size();
    }

    /** Parses a player id, or null when it is malformed. */
    private static UUID uuid(String id) {
        // A malformed id gives null instead of throwing, so rendering carries on and the face icon
        // receives null.
        try { return UUID.fromString(id); } catch (IllegalArgumentException e) { return null; }
    }

    private static void act(ScrollHubScreen hub, PartyActionC2SPacket.Action action, String target) {
        // The local party compound is not edited here; what the page shows changes only when
        // IceeMenuClientState changes.
        hub.send(new PartyActionC2SPacket(action, target));
        hub.refreshSoon();
    }

    /** Destructive party actions never fire on the first click. */
    private static void confirm(ScrollHubScreen hub, String icon, String title, String sub,
                                String label, PartyActionC2SPacket.Action action, String target) {
        // The action runs only from the modal's callback, not on the click that opened it.
        hub.openModal(new ScrollModal(icon, title, sub, label,
                () -> act(hub, action, target)));
    }

    @Override
    public void render(ScrollUi ui, ScrollHubScreen hub, int x, int y, int w, int h) {
        MatrixStack ms = ui.ms;
        CompoundNBT p = IceeMenuClientState.getParty();
        boolean in = p.func_74767_n("inParty");
        boolean leader = p.func_74767_n("isLeader");
        net.minecraft.nbt.ListNBT members = p.func_150295_c("members", 10);
        int max = Math.max(1, p.func_74762_e("maxSize"));

        // Header: membership state, the one create/leave control it implies,
        // and the always-visible PvP protection toggle.
        int hh = 84;
        // The header is 84 px tall; both columns start 10 px below it.
        ScrollKit.washi(ms, x, y, w, hh);
        ScrollDraw.frame(ms, x, y, w, hh, 2, 0xFF3A2E22);
        // The left stripe is green while in a party and uses the village section accent otherwise.
        ScrollDraw.fill(ms, x + 2, y + 2, 4, hh - 4, in ? 0xFF3E7B4A : HubSection.VILLAGE.accent);

        ScrollText.draw(ms, ScrollText.Face.LABEL, "Party", x + 14, y + 9, 0xFF2A2118);
        ScrollText.draw(ms, ScrollText.Face.BODY,
                in
                        ? "MEMBERS " + members.size() + " / " + max + " \u00b7 LEADER "
                                + p.func_74779_i("leaderName").toUpperCase(Locale.ROOT)
                        : "NO PARTY YET \u00b7 CREATE ONE OR ACCEPT AN INVITE",
                x + 64, y + 11, 0xFF4A3B2A);

        int bw = 96;
        // The one header button sits 12 px from the right edge; with w = 400 it starts at x + 292.
        int bx = x + w - 12 - bw;
        // Exactly one control appears: create outside a party, disband for the leader, and leave
        // for any other member.
        if (!in) {
            if (ScrollWidgets.button(ui, "pt.create", bx, y + 8, bw, 22,
                    ScrollWidgets.LEAF_BTN, "CREATE", 0)) {
                act(hub, PartyActionC2SPacket.Action.CREATE, "");
            }
        } else if (leader) {
            if (ScrollWidgets.button(ui, "pt.disband", bx, y + 8, bw, 22,
                    ScrollWidgets.SEAL, "DISBAND", 0)) {
                confirm(hub, ScrollIcons.set("act_abandon"), "Disband the party?",
                        "Everyone leaves the party.", "Disband",
                        PartyActionC2SPacket.Action.DISBAND, "");
            }
        } else if (ScrollWidgets.button(ui, "pt.leave", bx, y + 8, bw, 22,
                ScrollWidgets.QUIET, "LEAVE", 0)) {
            confirm(hub, ScrollIcons.set("act_abandon"), "Leave the party?",
                    "You can rejoin only with a new invite.", "Leave",
                    PartyActionC2SPacket.Action.LEAVE, "");
        }

        boolean prot = p.func_74767_n("villagePvpProtection");
        ScrollKit.dashedRule(ms, x + 14, y + 36, w - 28);
        ScrollText.draw(ms, ScrollText.Face.BODY, "VILLAGE PVP PROTECTION", x + 14, y + 44, 0xFF2A2118);
        ScrollText.drawWrapped(ms, ScrollText.Face.BODY,
                "Blocks hostile targeting and damage with players from your current"
                        + " village. Other villages stay hostile; no village means no"
                        + " protection.", x + 14, y + 56, w - 80, 10, 2, 0xFF6E5B42);
        // A click sends the opposite of the current flag, DISABLE when it is on and ENABLE when it
        // is off; the drawn state follows only once the party data reports the new value.
        if (ScrollWidgets.toggle(ui, "pt.prot", x + w - 50, y + 44, prot)) {
            act(hub, prot
                            ? PartyActionC2SPacket.Action.DISABLE_VILLAGE_PVP_PROTECTION
                            : PartyActionC2SPacket.Action.ENABLE_VILLAGE_PVP_PROTECTION,
                    "");
        }

        // Two columns: members on the left, invites over online players on the right.
        int by = y + hh + 10;
        int bh = y + h - by;
        // Column split: with w = 400, lw is 195 and the right column starts at x + 205, also 195
        // wide; with w = 401 the right column gets the extra pixel (196).
        int lw = (w - 10) / 2;
        members(ui, hub, p, members, leader, x, by, lw, bh);

        int rx = x + lw + 10;
        int rw = w - lw - 10;
        // Invites get a fixed 96 px box; online players take the rest of the column below an 8 px
        // gap.
        int ih = 96;
        invites(ui, hub, p, rx, by, rw, ih);
        online(ui, hub, p, in, leader, rx, by + ih + 8, rw, bh - ih - 8);
    }

    private void members(ScrollUi ui, ScrollHubScreen hub, CompoundNBT p,
                         net.minecraft.nbt.ListNBT members, boolean leader,
                         int x, int y, int w, int h) {
        MatrixStack ms = ui.ms;
        ScrollKit.card(ms, x, y, w, h);
        ScrollText.draw(ms, ScrollText.Face.LABEL, "Members", x + 10, y + 8, 0xFF2A2118);
        // This return comes before beginScroll, so beginScroll and endScroll stay paired for this
        // scroll id.
        if (members.isEmpty()) {
            ScrollText.drawWrapped(ms, ScrollText.Face.BODY,
                    "Party members will appear here once you create or join a party.",
                    x + 10, y + 28, w - 20, 10, 3, 0xFF6E5B42);
            return;
        }
        // The viewer's own id, used below to keep member controls off their own row.
        String self = HubData.uuidOf(p, "selfId");
        int ly = y + 26;
        int rowH = 30;
        // Content height is members × 34 px; the returned offset moves every row up, so offset 20
        // puts row 1 at ly + 14.
        int off = ScrollWidgets.beginScroll(ui, "pt.members", x + 4, ly, w - 6,
                y + h - 6 - ly, members.size() * (rowH + 4));

        for (int i = 0; i < members.size(); i++) {
            CompoundNBT m = members.func_150305_b(i);
            int ry = ly + i * (rowH + 4) - off;
            String id = HubData.uuidOf(m, "id");
            boolean isLeader = m.func_74767_n("leader");
            boolean online = m.func_74767_n("online");

            ScrollKit.well(ms, x + 6, ry, w - 22, rowH);
            ScrollIcons.face(ms, uuid(id), x + 11, ry + 5, 20);
            ScrollText.drawFit(ms, ScrollText.Face.LABEL, m.func_74779_i("name"),
                    x + 38, ry + 4, w - 160,
                    isLeader ? 0xFF8A6516 : (online ? 0xFF2A2118 : 0xFF6E5B42));
            ScrollText.draw(ms, ScrollText.Face.BODY,
                    isLeader ? "LEADER" : (online ? "ONLINE" : "OFFLINE"),
                    x + 38, ry + 18,
                    isLeader ? 0xFF8A6516 : (online ? 0xFF3E7B4A : 0xFF6E5B42));

            // Leader-only member controls; the leader never acts on themselves.
            if (leader && !isLeader && !id.equals(self)) {
                // Kick sits 68 px in from the right edge and lead 50 px further left; the member
                // id in each widget key keeps each row's buttons distinct.
                int kx = x + w - 22 - 46;
                if (ScrollWidgets.button(ui, "pt.kick." + id, kx, ry + 5, 46, 20,
                        ScrollWidgets.SEAL, "KICK", 8)) {
                    confirm(hub, ScrollIcons.set("act_abandon"),
                            "Kick " + m.func_74779_i("name") + "?",
                            "They leave the party at once.", "Kick",
                            PartyActionC2SPacket.Action.KICK, id);
                }
                if (ScrollWidgets.button(ui, "pt.lead." + id, kx - 50, ry + 5, 46, 20,
                        ScrollWidgets.QUIET, "LEAD", 8)) {
                    confirm(hub, ScrollIcons.set("act_seal"),
                            "Make " + m.func_74779_i("name") + " the leader?",
                            "You stop being the party leader.", "Hand over",
                            PartyActionC2SPacket.Action.TRANSFER, id);
                }
            }
        }
        ScrollWidgets.endScroll(ui, "pt.members");
    }

    private void invites(ScrollUi ui, ScrollHubScreen hub, CompoundNBT p,
                         int x, int y, int w, int h) {
        MatrixStack ms = ui.ms;
        ScrollKit.card(ms, x, y, w, h);
        // Read here again rather than passed in, the same list that badge() counts.
        net.minecraft.nbt.ListNBT inv = p.func_150295_c("pendingInvites", 10);
        ScrollText.draw(ms, ScrollText.Face.LABEL, "Invites", x + 10, y + 8, 0xFF2A2118);

        if (inv.isEmpty()) {
            ScrollText.draw(ms, ScrollText.Face.BODY, "No pending invites.",
                    x + 10, y + 28, 0xFF6E5B42);
            return;
        }
        int ly = y + 26;
        int rowH = 28;
        int off = ScrollWidgets.beginScroll(ui, "pt.inv", x + 4, ly, w - 6,
                y + h - 4 - ly, inv.size() * (rowH + 4));

        for (int i = 0; i < inv.size(); i++) {
            CompoundNBT v = inv.func_150305_b(i);
            String id = HubData.uuidOf(v, "id");
            int ry = ly + i * (rowH + 4) - off;
            ScrollKit.well(ms, x + 6, ry, w - 22, rowH);
            ScrollIcons.face(ms, uuid(id), x + 11, ry + 4, 20);
            ScrollText.drawFit(ms, ScrollText.Face.LABEL, v.func_74779_i("name"),
                    x + 38, ry + 8, w - 170, 0xFF2A2118);
            int bx = x + w - 22 - 60;
            // Accept and decline go straight through act() with no modal, and target the invite's
            // id.
            if (ScrollWidgets.button(ui, "pt.dec." + id, bx, ry + 4, 60, 20,
                    ScrollWidgets.QUIET, "DECLINE", 8)) {
                act(hub, PartyActionC2SPacket.Action.DECLINE, id);
            }
            if (ScrollWidgets.button(ui, "pt.acc." + id, bx - 64, ry + 4, 60, 20,
                    ScrollWidgets.LEAF_BTN, "ACCEPT", 8)) {
                act(hub, PartyActionC2SPacket.Action.ACCEPT, id);
            }
        }
        ScrollWidgets.endScroll(ui, "pt.inv");
    }

    private void online(ScrollUi ui, ScrollHubScreen hub, CompoundNBT p, boolean in,
                        boolean leader, int x, int y, int w, int h) {
        MatrixStack ms = ui.ms;
        ScrollKit.card(ms, x, y, w, h);
        ScrollText.draw(ms, ScrollText.Face.LABEL, "Online shinobi", x + 10, y + 8, 0xFF2A2118);

        // Anyone outside a party may invite; inside one, only the leader can.
        boolean canInvite = !in || leader;
        if (!canInvite) {
            ScrollText.drawRight(ms, ScrollText.Face.BODY, "ONLY THE LEADER INVITES",
                    x + w - 10, y + 10, 0xFF6E5B42);
        }

        this.search = ScrollWidgets.textField(ui, "pt.search", x + 10, y + 26, w - 20, 18,
                search, "Search players", 32);

        net.minecraft.nbt.ListNBT all = p.func_150295_c("availablePlayers", 10);
        java.util.List<CompoundNBT> shown = new java.util.ArrayList<>();
        // A case-insensitive substring match on the trimmed search; an empty search keeps every
        // player.
        String needle = this.search.trim().toLowerCase(Locale.ROOT);
        for (int i = 0; i < all.size(); i++) {
            CompoundNBT player = all.func_150305_b(i);
            if (needle.isEmpty()
                    || player.func_74779_i("name").toLowerCase(Locale.ROOT).contains(needle)) {
                shown.add(player);
            }
        }

        int ly = y + 50;
        if (shown.isEmpty()) {
            // Tells an empty player list apart from a search that matched nobody.
            ScrollText.draw(ms, ScrollText.Face.BODY,
                    all.isEmpty() ? "No available online players." : "No players match that search.",
                    x + 10, ly + 4, 0xFF6E5B42);
            return;
        }
        int rowH = 26;
        int off = ScrollWidgets.beginScroll(ui, "pt.online", x + 4, ly, w - 6,
                y + h - 4 - ly, shown.size() * (rowH + 4));

        for (int i = 0; i < shown.size(); i++) {
            CompoundNBT player = shown.get(i);
            String id = HubData.uuidOf(player, "id");
            int ry = ly + i * (rowH + 4) - off;
            ScrollKit.well(ms, x + 6, ry, w - 22, rowH);
            ScrollIcons.face(ms, uuid(id), x + 11, ry + 4, 18);
            ScrollText.drawFit(ms, ScrollText.Face.BODY, player.func_74779_i("name"),
                    x + 36, ry + 9, w - 120, 0xFF2A2118);
            int bx = x + w - 22 - 60;
            // Non-leaders still get a button, drawn with a different flag value; the canInvite
            // check below is what stops the packet.
            if (ScrollWidgets.button(ui, "pt.invite." + id, bx, ry + 3, 60, 20,
                    HubSection.VILLAGE.buttonStyle(), "INVITE",
                    (canInvite ? 0 : 2) | 8)) {
                if (canInvite) {
                    act(hub, PartyActionC2SPacket.Action.INVITE, id);
                    // The toast appears right after sending, before any reply to the invite.
                    hub.toast(ScrollIcons.set("act_notice"),
                            "Invite sent to " + player.func_74779_i("name") + ".");
                }
            }
        }
        // Closes the scroll region opened above, which is reached only when at least one player is
        // shown.
        ScrollWidgets.endScroll(ui, "pt.online");
    }
}
