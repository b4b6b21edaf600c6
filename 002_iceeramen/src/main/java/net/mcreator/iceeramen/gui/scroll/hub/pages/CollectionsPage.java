/*
 * Renders the collections page as two cards side by side: a scrolling mode-mastery list on the
 * left and a summons column on the right. Mastery rows come from jutsu requirements that
 * ModeMasterySystem treats as masterable and JutsuData reports as visible. Their level, XP,
 * duration and bonus are read from IceeMenuClientState, with ModeMasterySystem figures passed as
 * defaults. The summon column walks SummoningContractCatalog.ENTRIES and marks each entry by
 * whether NinjaWay holds its unlock and its Sage Mode unlock. It ends with a button that opens the
 * treasury's vault.
 */
package net.mcreator.iceeramen.gui.scroll.hub.pages;

import com.mojang.blaze3d.matrix.MatrixStack;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.mcreator.iceeramen.gui.scroll.ScrollIcons;
import net.mcreator.iceeramen.gui.scroll.ScrollKit;
import net.mcreator.iceeramen.gui.scroll.ScrollPalette;
import net.mcreator.iceeramen.gui.scroll.ScrollText;
import net.mcreator.iceeramen.gui.scroll.ScrollUi;
import net.mcreator.iceeramen.gui.scroll.ScrollWidgets;
import net.mcreator.iceeramen.gui.scroll.hub.HubPage;
import net.mcreator.iceeramen.gui.scroll.hub.HubSection;
import net.mcreator.iceeramen.gui.scroll.hub.ScrollHubScreen;
import net.mcreator.iceeramen.systems.progression.IceeMenuClientState;
import net.mcreator.iceeramen.systems.progression.JutsuRequirement;
import net.mcreator.iceeramen.systems.progression.JutsuRequirementRegistry;
import net.mcreator.iceeramen.systems.progression.ModeMasterySystem;
import net.mcreator.iceeramen.systems.progression.ShinobiRollService;
import net.mcreator.iceeramen.systems.progression.SummoningContractCatalog;

public final class CollectionsPage implements HubPage {
    @Override
    public String id() {
        return "collections";
    }

    @Override
    public String label() {
        return "Collections";
    }

    @Override
    public String tip() {
        return "Summons come from contracts in your vault";
    }

    private static String duration(int ticks) {
        // Converts at 20 ticks per second with integer division: 1500 gives "1m 15s", 1200 gives
        // "1m", 59 gives "2s" and a negative count gives "0s".
        int seconds = Math.max(0, ticks / 20);
        if (seconds >= 60) {
            int minutes = seconds / 60;
            int remainder = seconds % 60;
            return remainder == 0 ? minutes + "m" : minutes + "m " + remainder + "s";
        }
        return seconds + "s";
    }

    @Override
    public void render(ScrollUi ui, ScrollHubScreen hub, int x, int y, int w, int h) {
        // The left card gets 11/20 of the width after the 12 px gap; for w = 412 that is 220,
        // leaving 180 for summons.
        int lw = (w - 12) * 11 / 20;
        mastery(ui, hub, x, y, lw, h);
        summons(ui, hub, x + lw + 12, y, w - lw - 12, h);
    }

    // -------------------------- mode mastery strip --------------------------

    private void mastery(ScrollUi ui, ScrollHubScreen hub, int x, int y, int w, int h) {
        MatrixStack ms = ui.ms;
        ScrollKit.card(ms, x, y, w, h);
        ScrollText.draw(ms, ScrollText.Face.LABEL, "Mode Mastery", x + 10, y + 8, -14016232);
        ScrollText.drawRight(ms, ScrollText.Face.BODY, "GROWS AS YOU FIGHT IN THE MODE", x + w - 10, y + 10, -9544894);

        List<JutsuRequirement> modes = new ArrayList<>();
        for (JutsuRequirement requirement : JutsuRequirementRegistry.all().values()) {
            // Both conditions must hold, so a masterable mode that is not visible is left out
            // entirely.
            if (ModeMasterySystem.isMasterableMode(requirement.getId()) && JutsuData.visible(requirement)) {
                modes.add(requirement);
            }
        }
        int ry = y + 26;
        int rowH = 58;
        // The content height is 62 px per mode; the viewport runs from the first row to 6 px above
        // the card's bottom.
        int off = ScrollWidgets.beginScroll(ui, "col.modes", x + 6, ry, w - 8, y + h - 6 - ry,
                modes.size() * (rowH + 4));
        for (int i = 0; i < modes.size(); i++) {
            modeRow(ui, hub, modes.get(i), x + 6, ry + i * (rowH + 4) - off, w - 24, rowH);
        }
        // Shown only when no requirement passes the filter, inside the same scroll region.
        if (modes.isEmpty()) {
            ScrollText.drawWrapped(ms, ScrollText.Face.BODY,
                    "Learn a mode such as Byakugan, Sharingan, Smoke Form or Bone Armor to start its mastery.",
                    x + 12, ry + 6, w - 24, 10, 3, -9544894);
        }
        ScrollWidgets.endScroll(ui, "col.modes");
    }

    private void modeRow(ScrollUi ui, ScrollHubScreen hub, JutsuRequirement requirement, int x, int y, int w, int h) {
        MatrixStack ms = ui.ms;
        // Unlearned modes return early after the lock text and never read mastery data.
        boolean learned = JutsuData.learned(requirement);
        ScrollKit.well(ms, x, y, w, h);
        ScrollKit.medallion(ms, x + 6, y + 6, 30, learned ? -14016232 : -4678806,
                learned ? -1519996 : ScrollPalette.PAPER_DEEP);
        ScrollIcons.draw(ms, hub.canvas(), JutsuData.icon(requirement), x + 8, y + 8, 26,
                learned ? -1 : -5199720);
        int tx = x + 44;
        int tw = w - 52;
        String id = requirement.getId();
        if (!learned) {
            ScrollText.drawFit(ms, ScrollText.Face.LABEL, JutsuData.name(requirement), tx, y + 6, tw - 60, -11912406);
            ScrollKit.dashedChip(ms, x + w - 8 - ScrollKit.chipWidth("LOCKED"), y + 6, "LOCKED");
            ScrollText.drawFit(ms, ScrollText.Face.BODY, JutsuData.lockText(requirement) + ".", tx, y + 22, tw,
                    -9544894);
            return;
        }

        int level = IceeMenuClientState.getModeMasteryInt(id, "level", 0);
        // maxLevel is clamped to at least 1, so the level chip and the maxed check never work
        // against 0.
        int maxLevel = Math.max(1, IceeMenuClientState.getModeMasteryInt(id, "max_level",
                ModeMasterySystem.getMaxLevel(id)));
        int xp = IceeMenuClientState.getModeMasteryInt(id, "xp", 0);
        int nextXp = IceeMenuClientState.getModeMasteryInt(id, "next_xp",
                ModeMasterySystem.getNextLevelXp(id, level));
        int dur = IceeMenuClientState.getModeMasteryInt(id, "duration_ticks",
                ModeMasterySystem.getModeDurationTicks(id, level));
        int nextDur = IceeMenuClientState.getModeMasteryInt(id, "next_duration_ticks",
                ModeMasterySystem.getModeDurationTicks(id, Math.min(maxLevel, level + 1)));
        boolean maxed = level >= maxLevel;

        String lv = "LEVEL " + level + " / " + maxLevel;
        int lvW = ScrollKit.chipWidth(lv);
        if (maxed) ScrollKit.chip(ms, x + w - 8 - lvW, y + 6, lv, -12682422);
        else ScrollKit.paperChip(ms, x + w - 8 - lvW, y + 6, lv, -6523872, -14016232);
        ScrollText.drawFit(ms, ScrollText.Face.LABEL, JutsuData.name(requirement), tx, y + 6,
                tw - lvW - 8, -14016232);

        // Fill is min(xp, nextXp) / max(1, nextXp): 150 of 100 gives a full bar, and a nextXp of 0
        // divides by 1 rather than 0.
        ScrollKit.bar(ms, tx, y + 22, tw, 7, maxed ? 1 : (float) Math.min(xp, nextXp) / Math.max(1, nextXp),
                maxed ? -12682422 : -2840518, 0);
        String xpText = maxed ? "XP MAX" : "XP " + xp + " / " + nextXp;
        ScrollText.draw(ms, ScrollText.Face.BODY, xpText, tx, y + 33, -11912406);
        String durText = maxed ? "Lasts " + duration(dur) : "Lasts " + duration(dur) + " → " + duration(nextDur);
        // The duration line is skipped when both durations are 0.
        if (dur > 0 || nextDur > 0) ScrollText.drawRight(ms, ScrollText.Face.BODY, durText, x + w - 8, y + 33,
                -11912406);

        String bonusLabel = IceeMenuClientState.getModeMasteryString(id, "bonus_label", "");
        if (!bonusLabel.isEmpty()) {
            String bonus = IceeMenuClientState.getModeMasteryString(id, "bonus_value", "");
            // The next bonus defaults to the current bonus, so a missing value shows no arrow.
            String nextBonus = IceeMenuClientState.getModeMasteryString(id, "next_bonus_value", bonus);
            String text = bonusLabel + ": " + (!maxed && !bonus.equals(nextBonus) ? bonus + " → " + nextBonus : bonus);
            ScrollText.drawFit(ms, ScrollText.Face.BODY, text, tx, y + 45, tw, HubSection.JUTSU.accent);
            // The tooltip appears only when ui.region returns true for the bonus line and the text
            // is wider than tw, so text that fits gets none.
            if (ui.region("col.m." + id, tx, y + 44, tw, 10)
                    && ScrollText.width(ScrollText.Face.BODY, text) > tw) {
                ui.tooltip(bonusLabel,
                        !maxed && !bonus.equals(nextBonus) ? bonus + "\nNext level: " + nextBonus : bonus,
                        JutsuData.icon(requirement));
            }
        }
    }

    // ------------------------------ summon column ------------------------------

    private void summons(ScrollUi ui, ScrollHubScreen hub, int x, int y, int w, int h) {
        MatrixStack ms = ui.ms;
        ScrollKit.card(ms, x, y, w, h);
        ScrollText.draw(ms, ScrollText.Face.LABEL, "Summons", x + 10, y + 8, -14016232);
        // The header counts every catalog entry, including rows later cut off for lack of space.
        int owned = 0;
        for (SummoningContractCatalog.Entry entry : SummoningContractCatalog.ENTRIES) {
            if (NinjaWay.has(entry.unlock)) owned++;
        }
        ScrollText.drawRight(ms, ScrollText.Face.BODY, owned + " / " + SummoningContractCatalog.ENTRIES.size()
                + " BOUND", x + w - 10, y + 10, -9544894);

        // The value returned by drawWrapped places the first row 6 px below the wrapped text.
        int ty = ScrollText.drawWrapped(ms, ScrollText.Face.BODY, owned == 0
                        ? "No summon yet. Each Summoning Contract binds one of these for good."
                        : "Each Summoning Contract binds one of these for good. Calling one needs its Sage Mode.",
                x + 10, y + 26, w - 20, 10, 2, -11912406);
        int ry = ty + 6;
        int rowH = 40;
        // Rows stop short of the vault button so they never run underneath it.
        int btnY = y + h - 30;
        for (SummoningContractCatalog.Entry entry : SummoningContractCatalog.ENTRIES) {
            // Rows do not scroll; the loop stops at the first row that would pass 6 px above the
            // button, so with h = 200 rows fit while ry+40 is at most y+164 and later entries are
            // not drawn.
            if (ry + rowH > btnY - 6) {
                break;
            }
            boolean has = NinjaWay.has(entry.unlock);
            ShinobiRollService.SageModeRollDefinition sage = entry.roll();
            boolean sageOwned = NinjaWay.has(sage.getUnlockId());
            ScrollKit.well(ms, x + 8, ry, w - 16, rowH);
            // Icon ids without a namespace get the "iceeramen:" prefix.
            String path = entry.icon.indexOf(':') >= 0 ? entry.icon : "iceeramen:" + entry.icon;
            if (has) ScrollIcons.draw(ms, hub.canvas(), path, x + 14, ry + 4, 32);
            else ScrollIcons.silhouette(ms, path, x + 14, ry + 4, 32, ScrollPalette.withAlpha(-14016232, 85));
            // Three states: contract not held, held with its Sage Mode, or held without it.
            String state = !has ? "NOT YET" : sageOwned ? "READY" : "NEEDS SAGE MODE";
            int sw = ScrollKit.chipWidth(state);
            int sx = x + w - 14 - sw;
            if (!has) ScrollKit.dashedChip(ms, sx, ry + 6, state);
            else if (sageOwned) ScrollKit.chip(ms, sx, ry + 6, state, -12682422);
            else ScrollKit.dashedChip(ms, sx, ry + 6, state, -6523872);
            ScrollText.drawFit(ms, ScrollText.Face.LABEL, entry.name, x + 52, ry + 6, sx - x - 60,
                    has ? -14016232 : -11912406);
            ScrollText.drawFit(ms, ScrollText.Face.BODY,
                    "CALLED IN " + sage.getDisplayName().toUpperCase(Locale.ROOT), x + 52, ry + 24,
                    w - 66, -9544894);
            ry += rowH + 4;
        }

        // The button always sits at btnY whether or not every row was drawn.
        if (ScrollWidgets.button(ui, "col.vault", x + 8, btnY, w - 16, 22,
                ScrollWidgets.GOLD_BTN, "OPEN CONTRACTS IN THE VAULT", 8)) {
            hub.open(HubSection.TREASURY, "vault");
        }
    }
}
