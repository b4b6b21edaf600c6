/*
 * Builds and draws the hub's vault page from client-side state every frame. render calls collect,
 * which makes a fresh list of rows from the reward stash in the DNA compound, the per-product
 * records from TreasuryActions, the Story Seal credits and the server's holdings list. It then
 * checks for a pending open intent, draws the tabs and a status line or Rinnegan boost toggle,
 * filters the rows by tab and draws them in a scroll region. Clicking a row's count button or
 * action button sends a packet or boss-drop request and asks the hub to refresh. Only the selected
 * tab and the id of the last confirmation shown carry over between frames.
 */
package net.mcreator.iceeramen.gui.scroll.hub.pages;

import com.mojang.blaze3d.matrix.MatrixStack;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.IntConsumer;

import net.mcreator.iceeramen.gui.scroll.ScrollIcons;
import net.mcreator.iceeramen.gui.scroll.ScrollKit;
import net.mcreator.iceeramen.gui.scroll.ScrollModal;
import net.mcreator.iceeramen.gui.scroll.ScrollPalette;
import net.mcreator.iceeramen.gui.scroll.ScrollText;
import net.mcreator.iceeramen.gui.scroll.ScrollUi;
import net.mcreator.iceeramen.gui.scroll.ScrollWidgets;
import net.mcreator.iceeramen.gui.scroll.hub.HubData;
import net.mcreator.iceeramen.gui.scroll.hub.HubPage;
import net.mcreator.iceeramen.gui.scroll.hub.HubSection;
import net.mcreator.iceeramen.gui.scroll.hub.ScrollHubScreen;
import net.mcreator.iceeramen.gui.scroll.hub.TreasuryActions;
import net.mcreator.iceeramen.gui.scroll.roll.RollBoard;
import net.mcreator.iceeramen.gui.scroll.roll.RollScreen;
import net.mcreator.iceeramen.gui.scroll.roll.StorySealClient;
import net.mcreator.iceeramen.systems.economy.VirtualAssetKey;
import net.mcreator.iceeramen.systems.progression.IceeMenuClientState;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.mcreator.iceeramen.systems.progression.ShinobiTutorialClientState;
import net.minecraft.client.Minecraft;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;

/**
 * Vault: the one place holdings live. Reward stash, roll credits, Story Seals,
 * DNA, boosts and tokens, and tradable holdings are listed together by tab.
 */
public final class VaultPage implements HubPage {
    /**
     * Tab names double as category values matched against Item.category and as widget ids; "ALL"
     * shows every row, and "TRADABLE" also matches any row whose tradable flag is set.
     */
    private static final String[] TABS = {"ALL", "CREDITS", "TRADABLE", "DNA", "BOOSTS & TOKENS"};
    /**
     * Open quantities; row lays the buttons out from the right, starting at the last entry, so
     * they read ×1 ×5 ×10 ×20 from left to right.
     */
    private static final int[] COUNTS = {1, 5, 10, 20};

    /**
     * Selected tab, kept across frames; changing it also resets the list's scroll.
     */
    private String tab = "ALL";
    /**
     * Id of the last open intent turned into a modal; intents with an empty id are skipped, so the
     * empty start value never matches one.
     */
    private String handledIntent = "";

    @Override public String id() { return "vault"; }
    @Override public String label() { return "Vault"; }
    /**
     * Counts raw stash entries, including any that decode to an empty stack and are left out of
     * the stash row's text.
     */
    @Override public int badge() { return stash().size(); }
    @Override
    public String tip() { return "Tradable items can go in a trade from Village › Trade"; }

    /**
     * One vault row: a non-null open gives count buttons, otherwise a non-null action gives one
     * labelled button, and count decides whether they are enabled.
     */
    private static final class Item {
        String key; String icon; String name; String sub;
        String tip = ""; long count; boolean tradable; String category; String rarity = "";
        IntConsumer open;
        boolean reviewed; String actionLabel; Runnable action;
        ScrollWidgets.Style actionStyle = ScrollWidgets.GOLD_BTN;
        /**
         * Only the stash row replaces this, so every other row draws its icon glyph instead.
         */
        ItemStack stack = ItemStack.field_190927_a; // real stack when the reward is an item
        boolean pinned;
    }

    /**
     * Story Seal row keys are this prefix plus the arc id, and the same key is passed to the roll
     * screen as its return key.
     */
    static final String STORY_SEAL_PREFIX = "story_seal:";

    /** Rewards that didn't fit in the inventory, kept until claimed. */
    public static ListNBT stash() {
        // Type 10 is the NBT compound tag, so only compound entries under "reward_stash" are read.
        return IceeMenuClientState.getDna().func_150295_c("reward_stash", 10);
    }

    private void rewardStash(List<Item> out, ScrollHubScreen hub) {
        ListNBT stash = stash();
        // The pinned stash row exists only while something is stashed.
        if (stash.isEmpty()) return;
        Item it = new Item();
        it.key = "reward_stash";
        it.name = "Reward Stash";
        it.category = "STASH";
        it.pinned = true;
        it.count = stash.size();
        it.icon = ScrollIcons.set("act_notice");
        StringBuilder list = new StringBuilder();
        String first = "";
        // The first non-empty stack becomes the row's drawn item and its headline; every non-empty
        // stack is added to the tooltip list, one per line.
        for (int i = 0; i < stash.size(); i++) {
            ItemStack s = ItemStack.func_199557_a(stash.func_150305_b(i));
            if (s.func_190926_b()) continue;
            String name = s.func_200301_q().getString() + (s.func_190916_E() > 1 ? " ×" + s.func_190916_E() : "");
            if (it.stack.func_190926_b()) { it.stack = s; first = name; }
            list.append(list.length() == 0 ? "" : "\n").append(name);
        }
        int free = freeSlots();
        // Example: three entries, the first "Iron Sword ×2", one free slot gives "Iron Sword ×2 +2
        // more · 1 free slot". The "+N more" part counts raw entries, and if no entry decodes,
        // only the slot text remains.
        it.sub = (first.isEmpty() ? "" : stash.size() > 1 ? first + " +" + (stash.size() - 1) + " more · " : first + " · ")
                + (free > 0 ? free + " free slot" + (free == 1 ? "" : "s") : "Inventory full: free a slot first");
        it.tip = "Rewards that didn't fit in your inventory are kept here, safe, until you claim them.\n\n" + list;
        it.actionLabel = "CLAIM ALL";
        // Claiming sends the packet and then asks the hub to refresh, so the rebuilt list reflects
        // what the server moved into the inventory.
        it.action = () -> {
            hub.send(new IceeMenuNetwork.ClaimRewardStashC2SPacket());
            hub.refreshSoon();
        };
        out.add(it);
    }

    private static int freeSlots() {
        // No player yet: report no free slots.
        Minecraft mc = Minecraft.func_71410_x();
        // With no player there is nothing to count, so the stash row reports a full inventory.
        if (mc.field_71439_g == null) return 0;
        int free = 0;
        for (ItemStack s : mc.field_71439_g.field_71071_by.field_70462_a) if (s.func_190926_b()) free++;
        return free;
    }

    /**
     * True while any pending roll or batch flag in the DNA compound is set or a boss-drop reveal
     * batch is active; render uses it both for the status text and to block open and spend
     * buttons.
     */
    private static boolean rollPending() {
        CompoundNBT dna = IceeMenuClientState.getDna();
        return dna.func_74767_n("pending_any_roll_active")
                || dna.func_74767_n("pending_roll_active")
                || dna.func_74767_n("pending_clan_batch_active")
                || dna.func_74767_n("pending_sword_batch_active")
                || dna.func_74767_n("pending_sage_batch_active")
                || dna.func_74767_n("pending_outfit_batch_active")
                || dna.func_74767_n("pending_story_seal_batch_active")
                || dna.func_74767_n("pending_halloween_weapon_batch_active")
                || TreasuryActions.bossDrops()
                .func_74775_l("reveal_batch").func_74767_n("active");
    }

    /**
     * Row order is the draw order: stash, roll credits, Story Seals, DNA, boosts and tokens,
     * holdings by rarity, then fallback enhanced credits. The list is rebuilt on every call.
     */
    private List<Item> collect(ScrollHubScreen hub) {
        List<Item> out = new ArrayList<>();
        CompoundNBT bd = TreasuryActions.bossDrops();
        rewardStash(out, hub);

        // Each roll credit opens its board with its own product id as the return key, which row
        // later matches against hub.returnProduct() to highlight the row.
        credit(out, "clan_reroll", "CREDITS", n -> openRoll(RollBoard.CLAN, n, "clan_reroll"));
        credit(out, "sage_mode_reroll", "CREDITS", n -> openRoll(RollBoard.SAGE, n, "sage_mode_reroll"));
        credit(out, "legendary_sword", "CREDITS", n -> openRoll(RollBoard.SWORD, n, "legendary_sword"));
        credit(out, "halloween_outfit_roll", "CREDITS", n -> openRoll(RollBoard.OUTFIT, n, "halloween_outfit_roll"));
        credit(out, "halloween_weapon_roll", "CREDITS", n -> openRoll(RollBoard.HALLOWEEN_WEAPON, n, "halloween_weapon_roll"));
        for (String arc : StorySealClient.arcsWithSeals()) storySeal(out, arc);
        // credit returns null when the product record is empty, so each block below only runs for
        // products the player has data for.
        Item dna = credit(out, "unidentified_dna", "DNA", null);
        if (dna != null) {
            // Unidentified DNA is decoded on the Lab page.
            dna.actionLabel = "DECODE IN LAB";
            dna.actionStyle = HubSection.BLOODLINE.buttonStyle();
            dna.action = () -> hub.open(HubSection.BLOODLINE, "lab");
        }
        Item xp = credit(out, "xp_boost", "BOOSTS & TOKENS", null);
        if (xp != null) {
            xp.actionLabel = "ACTIVATE";
            // The confirm modal shows the boost count before and after, e.g. "3 → 2"; the packet
            // is sent only when the player confirms.
            xp.action = () -> hub.openModal(new ScrollModal(ScrollIcons.set("shop_xp"),
                    "Use a 2× XP boost?", "Double experience starts now.",
                    "Activate", () -> {
                hub.send(new IceeMenuNetwork.ActivateXpBoostC2SPacket());
                hub.refreshSoon();
            }).row("Boosts", xp.count + " → " + (xp.count - 1L)).gold());
        }
        Item reset = credit(out, "stat_reset", "BOOSTS & TOKENS", null);
        if (reset != null) {
            reset.actionLabel = "USE IN STATS";
            // The token's tooltip lists where reset tokens come from, as given by the Stats page.
            reset.tip = StatsPage.resetTokenSources();
            // Tokens are spent on the Stats tab.
            reset.actionStyle = HubSection.SHINOBI.buttonStyle();
            reset.action = () -> hub.open(HubSection.SHINOBI, "stats");
        }
        Item squad = credit(out, "squad_reroll", "BOOSTS & TOKENS", null);
        if (squad != null) {
            squad.actionLabel = "USE IN SQUAD";
            squad.actionStyle = HubSection.VILLAGE.buttonStyle();
            squad.action = () -> hub.open(HubSection.VILLAGE, "squad");
        }
        for (String color : new String[]{"chakra_color_reroll", "susanoo_color_reroll"}) {
            Item c = credit(out, color, "BOOSTS & TOKENS", null);
            // Colour reroll tokens are dropped at zero, while the other credits stay listed and
            // greyed out.
            if (c != null && c.count <= 0) out.remove(c);
            else if (c != null) {
                c.actionLabel = "USE IN SHOP";
                c.actionStyle = ScrollWidgets.QUIET;
                c.action = () -> hub.open(HubSection.TREASURY, "shop");
            }
        }

        // Server inventory holdings take precedence for their exact keys.
        ListNBT holdings = bd.func_150295_c("holdings", 10);
        List<Item> held = new ArrayList<>();
        // These record whether the server listed the enhanced credits itself; if not, fallback
        // rows are built from the boss-drop counters after the loop.
        boolean sawDnaCredit = false; boolean sawClanCredit = false;
        for (int i = 0; i < holdings.size(); i++) {
            CompoundNBT row = holdings.func_150305_b(i);
            String key = row.func_74779_i("asset_key");
            Item it = new Item();
            it.key = key;
            it.name = row.func_74779_i("display");
            it.sub = row.func_74779_i("subtitle");
            // Holdings use the server's display name, subtitle and quantity as given.
            it.count = row.func_74763_f("quantity");
            // Example: subtitle "Epic" with two reserved gives "Epic · RESERVED ×2"; an empty
            // subtitle gives just the reserved part.
            if (row.func_74763_f("reserved_quantity") > 0) it.sub = (it.sub.isEmpty() ? "" : it.sub + " · ") + "RESERVED ×" + HubData.fmt(row.func_74763_f("reserved_quantity"));
            it.tradable = true;
            it.icon = holdingIcon(key, row.func_74779_i("icon"));
            it.rarity = row.func_74779_i("rarity");
            // Any key beginning "enhanced_dna" starts as DNA, but the exact-match credits below
            // are moved back to TRADABLE.
            it.category = key.startsWith("enhanced_dna") ? "DNA" : "TRADABLE";
            if (isOpenCredit(key)) {
                sawDnaCredit |= key.startsWith("enhanced_dna_roll_credit");
                sawClanCredit |= key.startsWith("enhanced_clan_reroll_credit");
                it.reviewed = true;
                it.category = "TRADABLE";
                // Clan credits open the enhanced clan board directly, the summoning contract opens
                // the summon board, and the DNA credit goes through a server review request.
                it.open = key.startsWith("enhanced_clan_reroll_credit") ? (n -> openRoll(RollBoard.CLAN_ENHANCED, n, key))
                        : VirtualAssetKey.summoningContract().serialize().equals(key) ? (n -> openRoll(RollBoard.SUMMON, n, key))
                        : n -> reviewOpen(hub, key, n);
            } else if (VirtualAssetKey.rinneganPathHistory().serialize().equals(key)) {
                it.actionLabel = "CONSUME";
                it.action = () -> hub.openModal(new ScrollModal(it.icon, "Consume Rinnegan Path History?",
                        "One History gives a permanent +100% Rinnegan Path Boost on enhanced clan rerolls. Needs a base Rinnegan. Maximum +300%.",
                        "Consume", () -> {
                    TreasuryActions.bossDrop("consume_rinnegan_history", new CompoundNBT());
                    hub.refreshSoon();
                }).row("Boost stacks", bd.func_74762_e("rinnegan_history_stacks") + " / 3"));
            } else if (!row.func_74779_i("action").isEmpty()) {
                String action = row.func_74779_i("action");
                it.actionLabel = action.toUpperCase(Locale.ROOT);
                it.action = () -> hub.openModal(new ScrollModal(it.icon, action + " " + it.name + "?",
                        it.sub, action, () -> {
                    TreasuryActions.bossDropId("apply_asset", "asset_key", key);
                    hub.refreshSoon();
                }));
            }
            held.add(it);
        }
        // Highest rarity first; List.sort is stable, so holdings of equal rank keep the server's
        // order.
        held.sort((a, b) -> Integer.compare(rarityRank(b.rarity), rarityRank(a.rarity)));
        out.addAll(held);
        // Fallback rows are added even at a zero count, so both enhanced credits always appear
        // once, whether or not the server listed them.
        if (!sawDnaCredit) enhancedCredit(out, hub, "enhanced_dna", "enhanced_dna_roll_credit:credit",
                bd.func_74763_f("dna_roll_credits"), bd.func_74763_f("dna_roll_credits_reserved"));
        if (!sawClanCredit) enhancedCredit(out, hub, "enhanced_clan_reroll", "enhanced_clan_reroll_credit:credit",
                bd.func_74763_f("reroll_credits"), bd.func_74763_f("reroll_credits_reserved"));
        return out;
    }

    /**
     * Case-insensitive; null and unknown rarities rank 0, so they sort after common.
     */
    static int rarityRank(String rarity) {
        switch (rarity == null ? "" : rarity.toLowerCase(Locale.ROOT)) {
            case "unique": return 7;
            case "mythic": return 6;
            case "legendary": return 5;
            case "epic": return 4;
            case "rare": return 3;
            case "uncommon": return 2;
            case "common": return 1;
            default: return 0;
        }
    }

    /**
     * Replaces the current screen, so the hub is left while the roll runs.
     */
    private static void openRoll(RollBoard board, int count, String returnKey) {
        Minecraft.func_71410_x().func_147108_a(new RollScreen(board, count, returnKey));
    }

    /**
     * Exact matches only: keys that merely share a prefix are treated as ordinary holdings here,
     * even though holdingIcon still gives them the credit glyph.
     */
    private static boolean isOpenCredit(String key) {
        return VirtualAssetKey.summoningContract().serialize().equals(key)
                || "enhanced_dna_roll_credit:credit".equals(key)
                || "enhanced_clan_reroll_credit:credit".equals(key);
    }

    /**
     * Checks the prefixes first, then enhanced DNA results by parsed result id; a key that fails
     * to parse falls through to the server icon, and an empty or null icon gives the notice glyph.
     */
    static String holdingIcon(String key, String icon) {
        if (key.startsWith("enhanced_dna_roll_credit")) return ScrollIcons.set("dna_enhanced");
        if (key.startsWith("enhanced_clan_reroll_credit")) return ScrollIcons.set("shop_eclan");
        if (key.startsWith("summoning_contract")) return ScrollIcons.set("shop_contract");
        try {
            VirtualAssetKey asset = VirtualAssetKey.parse(key);
            if (asset.getKind() == VirtualAssetKey.Kind.ENHANCED_DNA
                    && !asset.getResultId().isEmpty()) return ScrollIcons.set("dna_" + asset.getResultId());
        } catch (RuntimeException ignored) { }
        return icon == null || icon.isEmpty() ? ScrollIcons.set("act_notice") : "iceeramen:" + icon;
    }

    /**
     * Adds a row whenever the product record exists, whatever its owned count, and returns it so
     * the caller can attach an action.
     */
    private Item credit(List<Item> out, String productId, String category,
                        IntConsumer open) {
        CompoundNBT p = TreasuryActions.product(productId);
        if (p.isEmpty()) return null;
        Item it = new Item();
        it.key = productId;
        it.icon = ScrollIcons.set(TreasuryActions.productIcon(productId));
        it.name = p.func_74779_i("display");
        it.sub = p.func_74779_i("resource_label");
        it.count = p.func_74762_e("owned_count");
        it.category = category;
        it.open = open;
        out.add(it);
        return it;
    }

    private void storySeal(List<Item> out, String arc) {
        Item it = new Item();
        it.key = STORY_SEAL_PREFIX + arc;
        String icon = StorySealClient.arcIcon(arc);
        it.icon = icon != null ? icon : ScrollIcons.set("act_notice");
        it.name = StorySealClient.arcName(arc);
        it.sub = "Story Seals · one outfit piece each";
        it.count = StorySealClient.credits(arc);
        it.category = "CREDITS";
        String key = it.key;
        // The key is captured in a local, so the lambda passes the row key built here.
        it.open = n -> RollScreen.openStorySeal(arc, n, key);
        out.add(it);
    }

    private void enhancedCredit(List<Item> out, ScrollHubScreen hub, String productId,
                                String assetKey, long count, long reserved) {
        CompoundNBT p = TreasuryActions.product(productId);
        Item it = new Item();
        it.key = assetKey;
        it.icon = ScrollIcons.set(TreasuryActions.productIcon(productId));
        it.name = p.isEmpty() ? assetKey : p.func_74779_i("display");
        it.sub = "Open after a review" + (reserved > 0 ? " · RESERVED ×" + HubData.fmt(reserved) : "");
        it.count = Math.max(0L, count); it.tradable = true;
        it.category = "TRADABLE"; it.reviewed = true;
        // The same routing as server-listed credits: clan credits open the roll board, and DNA
        // credits go through the review request.
        it.open = assetKey.startsWith("enhanced_clan_reroll_credit")
                ? (n -> openRoll(RollBoard.CLAN_ENHANCED, n, assetKey))
                : n -> reviewOpen(hub, assetKey, n);
        out.add(it);
    }

    /**
     * Sends only a review request; nothing opens here. A confirmation appears once an active
     * open_intent shows up in the boss-drop data and watchOpenIntent picks it up.
     */
    private void reviewOpen(ScrollHubScreen hub, String assetKey, int count) {
        CompoundNBT p = new CompoundNBT();
        p.func_74778_a("asset_key", assetKey);
        p.func_74768_a("count", count);
        TreasuryActions.bossDrop("review_open", p);
        hub.refreshSoon();
    }

    private void watchOpenIntent(ScrollHubScreen hub, List<Item> items) {
        CompoundNBT intent = TreasuryActions.bossDrops().func_74775_l("open_intent");
        String id = intent.func_74779_i("intent_id");
        // Runs every frame but shows each intent once; an intent that arrives while another modal
        // is open waits until that modal closes.
        if (!intent.func_74767_n("active") || id.isEmpty() || id.equals(handledIntent) || hub.hasModal()) return;
        // Marked handled before the modal is built, so later frames do not stack duplicate modals.
        handledIntent = id;
        String key = intent.func_74779_i("product_id");
        String name = key; String icon = holdingIcon(key, "");
        // Uses the matching row's name and icon if one is listed; otherwise the raw key and the
        // key-based icon.
        for (Item it : items) if (key.equals(it.key)) { name = it.name; icon = it.icon; }
        long amount = intent.func_74763_f("amount");
        ScrollModal seal = new ScrollModal(icon, "Open " + amount + " × " + name + "?",
                "Confirm within " + intent.func_74763_f("expires_seconds") + "s.",
                "Break the seal", () -> {
            TreasuryActions.bossDropId("confirm_open", "intent_id", id);
            hub.refreshSoon();
        }).gold().onCancel(() -> {
            TreasuryActions.bossDropId("cancel_intent", "intent_id", id);
            hub.refreshSoon();
        });
        seal.row("Opening", HubData.fmt(amount));
        // Example: 12 DNA roll credits and an amount of 5 shows 7 remaining; any non-DNA key reads
        // the reroll counter, and the result is clamped at zero.
        long total = TreasuryActions.bossDrops().func_74763_f(key.startsWith("enhanced_dna_roll_credit")
                ? "dna_roll_credits" : "reroll_credits");
        seal.row("Remaining after opening", HubData.fmt(Math.max(0L, total - amount)));
        seal.note("Opening is irreversible.");
        hub.openModal(seal);
    }

    @Override
    public void render(ScrollUi ui, ScrollHubScreen hub, int x, int y, int w, int h) {
        MatrixStack ms = ui.ms;
        // The rows are rebuilt from current state every frame, so there is no cached list to
        // invalidate after a refresh.
        List<Item> items = collect(hub);
        watchOpenIntent(hub, items);

        int tx = x;
        for (String t : TABS) {
            // Tab width is the label width plus 16 padding, with 4 between tabs.
            int tw = ScrollText.width(ScrollText.Face.BODY, t) + 16;
            boolean sel = t.equals(tab);
            if (ScrollWidgets.button(ui, "vault.tab." + t, tx, y, tw, 18,
                    sel ? HubSection.TREASURY.buttonStyle() : ScrollWidgets.QUIET,
                    t, (sel ? 1 : 0) | 8)) { tab = t; ScrollWidgets.resetScroll(ui, "vault.list"); }
            tx += tw + 4;
        }
        CompoundNBT bd = TreasuryActions.bossDrops();
        // A read-only server status wins over the pending-reveal message; any status replaces the
        // boost toggle on the right.
        String status = bd.func_74767_n("read_only") ? bd.func_74779_i("status")
                : rollPending() ? "A reveal is still open. Finish it first." : "";
        if (!status.isEmpty()) ScrollText.drawRight(ms, ScrollText.Face.BODY, status, x + w, y + 5, 0xFFA82E24);
        else rinneganBoost(ui, hub, bd, x + w, y);

        List<Item> shown = new ArrayList<>();
        for (Item it : items) {
            // Pinned rows, the stash, show on every tab, because "STASH" is not one of the tabs.
            if (it.pinned || "ALL".equals(tab) || it.category.equals(tab)
                    || ("TRADABLE".equals(tab) && it.tradable)) shown.add(it);
        }
        int ly = y + 26, rowH = 46;
        // The content height is one 46-pixel row plus a 4-pixel gap for each shown row.
        int off = ScrollWidgets.beginScroll(ui, "vault.list", x, ly, w, h - 26, shown.size() * (rowH + 4));
        // Blocked while a reveal is pending, the page is read-only, or the tutorial is running;
        // row still lets pinned and navigation buttons through.
        boolean blocked = rollPending() || bd.func_74767_n("read_only")
                || ShinobiTutorialClientState.isActive();
        for (int i = 0; i < shown.size(); i++)
            row(ui, hub, shown.get(i), x, ly + i * (rowH + 4) - off, w - 10, rowH, blocked);
        if (shown.isEmpty())
            ScrollText.drawCentered(ms, ScrollText.Face.BODY,
                    "Nothing here yet.", x + w / 2, ly + 40, 0xFF6E5B42);
        ScrollWidgets.endScroll(ui, "vault.list");
    }

    private void rinneganBoost(ScrollUi ui, ScrollHubScreen hub, CompoundNBT bd, int right, int y) {
        // Hidden unless the player is eligible or already holds stacks.
        if (!bd.func_74767_n("rinnegan_boost_eligible") && bd.func_74762_e("rinnegan_history_stacks") <= 0) return;
        // A missing flag counts as enabled.
        boolean enabled = !bd.func_74764_b("rinnegan_boost_enabled") || bd.func_74767_n("rinnegan_boost_enabled");
        // Example: 2 stacks shows "+200%".
        String text = "RINNEGAN PATH BOOST +" + bd.func_74762_e("rinnegan_history_stacks") * 100 + "%";
        ScrollText.drawRight(ui.ms, ScrollText.Face.BODY, text, right - 42, y + 5, 0xFF4A3B2A);
        // The toggle sends the opposite of the current state, and clicks are ignored unless the
        // player is eligible and the page is not read-only.
        if (ScrollWidgets.toggle(ui, "vault.rboost", right - 36, y, enabled)
                && bd.func_74767_n("rinnegan_boost_eligible") && !bd.func_74767_n("read_only")) {
            CompoundNBT p = new CompoundNBT();
            p.func_74757_a("enabled", !enabled);
            TreasuryActions.bossDrop("set_rinnegan_boost", p);
            hub.refreshSoon();
        }
    }

    private void row(ScrollUi ui, ScrollHubScreen hub, Item it, int x, int y, int w, int h,
                     boolean blocked) {
        MatrixStack ms = ui.ms;
        // Pinned rows and the product the player returned to are drawn selected.
        boolean highlight = it.pinned || it.key.equals(hub.returnProduct());
        if (highlight) ScrollKit.cardSelected(ms, x, y, w, h, 0xFF9C7420);
        else ScrollKit.card(ms, x, y, w, h);
        // Real items render as themselves; credits and tokens use their glyph.
        if (it.stack.func_190926_b() || !ScrollIcons.drawStack(ms, hub.canvas(), it.stack, x + 7, y + 7, 32))
            ScrollIcons.draw(ms, hub.canvas(), it.icon, x + 7, y + 7, 32,
                    it.count > 0 ? 0xFFFFFFFF : 0x88A0A0A0);
        ScrollText.drawFit(ms, ScrollText.Face.LABEL, it.name, x + 46, y + 9, 230, 0xFF2A2118);
        ScrollText.drawFit(ms, ScrollText.Face.BODY, it.sub, x + 46, y + 26, 230, 0xFF6E5B42);
        // The tooltip region covers the icon and text area and is only checked for rows that have
        // tip text.
        if (!it.tip.isEmpty() && ui.region("vault.tip." + it.key, x + 7, y + 7, 270, h - 14))
            ui.tooltip(it.name, it.tip, it.icon);

        int cx = x + 290;
        ScrollText.draw(ms, ScrollText.Face.LABEL, "×" + HubData.fmt(it.count), cx, y + 9,
                it.count > 0 ? 0xFF2A2118 : 0xFF6E5B42);
        int chipX = cx;
        // chip returns its width, so the rarity chip sits after the TRADABLE chip.
        if (it.tradable) chipX += ScrollKit.chip(ms, cx, y + 26, "TRADABLE", HubSection.VILLAGE.accent) + 4;
        if (!it.rarity.isEmpty()) ScrollKit.chip(ms, chipX, y + 26, it.rarity.toUpperCase(Locale.ROOT), ScrollPalette.rarity(it.rarity));

        int bx = x + w - 8;
        if (it.open != null) {
            for (int k = COUNTS.length - 1; k >= 0; k--) {
                int n = COUNTS[k];
                bx -= 38;
                // Example: with 7 credits only ×1 and ×5 are enabled; ×10 and ×20 draw disabled.
                boolean can = !blocked && it.count >= n;
                if (ScrollWidgets.button(ui, "vault.open." + it.key + "." + n, bx, y + 12, 36, 22,
                        it.reviewed ? ScrollWidgets.SEAL : ScrollWidgets.GOLD_BTN,
                        "×" + n, (can ? 0 : 2) | 8))
                    it.open.accept(n);
            }
            // The label ends just left of the leftmost open button.
            ScrollText.drawRight(ms, ScrollText.Face.BODY, it.reviewed ? "REVIEW & OPEN" : "OPEN",
                    bx - 6, y + 19, 0xFF4A3B2A);
        } else if (it.action != null) {
            int bw = Math.max(90, ScrollText.width(ScrollText.Face.BODY, it.actionLabel) + 20);
            // Buttons that only move to another tab spend nothing, so they stay enabled while
            // blocked or at zero.
            boolean navigation = it.actionLabel.startsWith("USE IN") || it.actionLabel.startsWith("DECODE");
            // Otherwise a count is needed, and the pinned stash claim ignores the block: with 2
            // stashed items and a reveal pending, CLAIM ALL still works.
            boolean can = navigation || (it.pinned || !blocked) && it.count > 0;
            if (ScrollWidgets.button(ui, "vault.act." + it.key, bx - bw, y + 12, bw, 22,
                    it.actionStyle, it.actionLabel, (can ? 0 : 2) | 8))
                it.action.run();
        }
    }
}
