/*
 * Renders the Stats hub page and keeps a client-side draft of six stat values in a CompoundNBT,
 * separate from the sealed values read from IceeMenuClientState. Each render first calls
 * ensureDraft, then draws a points ledger, a live buff line, the reset/discard/seal buttons, an
 * effects strip and a 3x2 grid of stat cards. The plus and minus buttons change the draft only
 * through step, which enforces the -20..60 range, the rule that sealed points cannot move back
 * toward zero, and the point budget. Confirming the seal dialog sends the draft to the server and
 * clears dirty and loadedAt, so the draft is rebuilt from the sealed values on the next render.
 */
package net.mcreator.iceeramen.gui.scroll.hub.pages;

import com.mojang.blaze3d.matrix.MatrixStack;

import java.util.Locale;
import java.util.function.DoubleFunction;
import java.util.function.DoubleUnaryOperator;

import net.mcreator.iceeramen.gui.scroll.ScrollDraw;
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
import net.mcreator.iceeramen.systems.items.StoryOutfitBonuses;
import net.mcreator.iceeramen.systems.items.StoryOutfitSets;
import net.mcreator.iceeramen.systems.progression.GenjutsuContestSystem;
import net.mcreator.iceeramen.systems.progression.IceeMenuClientState;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
import net.mcreator.iceeramen.systems.progression.StatusController;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.player.ClientPlayerEntity;
import net.minecraft.client.gui.screen.Screen;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.inventory.EquipmentSlotType;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompoundNBT;

// Stats hub page: stat points are edited in a local draft and sent to the server in one
// sealing confirm. Sealed points can only be undone with a reset token.
public final class StatsPage implements HubPage {
    /**
     * The array order sets the effects-strip order and the card grid: index i goes to column i % 3
     * and row i / 3. Each key is used as the draft tag key, the client-state lookup key, the
     * effects switch case and part of the UI region ids.
     */
    private static final Stat[] STATS = {
            new Stat("strength", "Strength", "stat_str", "Taijutsu"),
            new Stat("agility", "Agility", "stat_agi", "Move speed"),
            new Stat("fortitude", "Fortitude", "stat_fort", "Health"),
            new Stat("chakra", "Chakra", "stat_chakra", "Max chakra"),
            new Stat("genjutsu", "Genjutsu", "stat_gen", "Genjutsu"),
            new Stat("medical", "Medical", "stat_med", "Healing")
    };

    /**
     * Holds one double per stat key. It is rebuilt from the sealed values by ensureDraft and is
     * changed directly only by step and canStep.
     */
    private final CompoundNBT draft = new CompoundNBT();
    /**
     * Set when a button step succeeds and cleared once the draft matches the sealed values again.
     * While it is true, ensureDraft does not reload, DISCARD and SEAL are enabled, and RESET is
     * disabled.
     */
    private boolean dirty;
    // Client-state update time the draft was last loaded from; -1 forces a reload.
    private long loadedAt = -1L;

    @Override public String id() { return "stats"; }
    @Override public String label() { return "Stats"; }
    @Override public String tip() { return "Shift-click moves 5 points"; }
    /**
     * The tab badge is the count HubData reports for the SHINOBI section.
     */
    @Override public int badge() { return HubData.sectionBadge(HubSection.SHINOBI); }

    @Override
    public void onShow(ScrollHubScreen hub) {
        // Showing the page always drops unsaved edits, and the -1 timestamp makes the next render
        // reload the draft from the sealed values.
        dirty = false;
        loadedAt = -1L;
    }

    // Reloads the draft from the sealed stats whenever the client state has been updated,
    // unless the draft holds unsaved edits.
    private void ensureDraft() {
        long at = IceeMenuClientState.getLastUpdatedMs();
        // A loadedAt of -1 differs from the timestamp the client state reports, so a clean draft
        // reloads. A dirty draft keeps the player's edits even after a server update arrives.
        if (dirty || at == loadedAt) return;
        // Overwrites every stat key, so no value from an earlier draft survives a reload.
        for (Stat s : STATS) draft.func_74780_a(s.key, sealed(s.key));
        loadedAt = at;
    }

    private static double sealed(String key) {
        return IceeMenuClientState.getStat(key, 0.0D);
    }

    private double draft(String key) {
        return draft.func_74769_h(key);
    }

    // The stat value the mechanics run at: the given value plus the live modifier, clamped to
    // -20..60, with the outfit bonus kept outside the clamp.
    private double effective(String key, double value) {
        // The modifier is the gap the client state reports between the effective stat and the
        // sealed stat. It is computed from the sealed value even when a draft value is being
        // previewed.
        double modifier = IceeMenuClientState.getEffectiveStat(key, sealed(key)) - sealed(key);
        // The outfit share is bounded by the modifier itself and never negative.
        double outfit = Math.max(0.0D, Math.min(modifier,
                StoryOutfitBonuses.statBonus(Minecraft.func_71410_x().field_71439_g, key)));
        // Only the base-plus-live part is clamped. For example, value 55, modifier 10 and outfit 1
        // give 55 + 10 - 1 = 64, which clamps to 60, and adding the outfit back gives 61.
        return Math.max(-20.0D, Math.min(60.0D, value + modifier - outfit)) + outfit;
    }

    /**
     * Only positive draft values count as spent. Negative values feed rawSacrifice instead. For
     * example, a draft of +10 and -5 gives allocated 10 and rawSacrifice 5.
     */
    private double allocated() {
        double t = 0.0D;
        for (Stat s : STATS) t += Math.max(0.0D, draft(s.key));
        return t;
    }

    private double rawSacrifice() {
        double t = 0.0D;
        for (Stat s : STATS) t += Math.max(0.0D, -draft(s.key));
        return t;
    }

    /**
     * The budget is the earned points, plus whatever refund ShinobiBuildSystem grants for the
     * total sacrificed points, minus the spent points. A negative result means the draft is over
     * budget.
     */
    private double available() {
        return HubData.num("earned_build_points", 0.0D)
                + ShinobiBuildSystem.sacrificeRefundForNegativePoints(rawSacrifice())
                - allocated();
    }

    private boolean budgetValid() {
        // A draft is fundable only if at most 40 points are sacrificed and the remaining points
        // are not negative. step rejects any change that breaks either condition.
        return rawSacrifice() <= 40.0D && available() >= 0.0D;
    }

    // Sealed points cannot be moved back toward zero without a reset.
    private static boolean stepAllowed(String key, double desired) {
        // With sealed 10, desired 9 is refused and 11 is allowed. With sealed -5, desired -4 is
        // refused and -6 is allowed. A sealed 0 allows movement in both directions.
        double committed = sealed(key);
        return !(committed > 0.0D && desired < committed)
                && !(committed < 0.0D && desired > committed);
    }

    private boolean step(String key, int delta) {
        double current = draft(key);
        double next = current + delta;
        // The range and seal rules are checked before writing. The budget can only be checked
        // after writing, because available() reads the draft.
        if (next < -20.0D || next > 60.0D || !stepAllowed(key, next)) return false;
        draft.func_74780_a(key, next);
        // An over-budget step is rolled back to the prior value, so step never leaves the draft in
        // an invalid state. It does not touch dirty; the caller sets it.
        if (!budgetValid()) {
            draft.func_74780_a(key, current);
            return false;
        }
        return true;
    }

    /**
     * This is a dry run used every frame to enable the +/- buttons. It calls the real step and
     * then always restores the previous value, whether or not the step succeeded.
     */
    private boolean canStep(String key, int delta) {
        double current = draft(key);
        boolean ok = step(key, delta);
        draft.func_74780_a(key, current);
        return ok;
    }

    // A reset only does something when at least one sealed stat is non-zero.
    private boolean resettable() {
        // For example, sealed values of all 0 except medical -3 still count as resettable.
        for (Stat s : STATS) if (sealed(s.key) != 0.0D) return true;
        return false;
    }

    // Where reset tokens come from, shown in the reset tooltip.
    public static String resetTokenSources() {
        return "Every story arc you complete or replay has a 10% chance to drop one. Also from 7-day login streaks and the Store.";
    }

    private static int resetTokens() {
        // The count is truncated to an int, and a missing or negative value is shown as 0.
        return Math.max(0, (int) HubData.num("stat_reset_tokens", 0.0D));
    }

    /**
     * One displayed consequence of a stat, shown on the cards, the strip, the tooltip and the seal
     * dialog.
     */
    private static final class Effect {
        final String label;
        // The change one more point buys at the given value.
        final DoubleFunction<String> perPoint;
        // The effect at the given value.
        final DoubleFunction<String> value;
        // The same effect as a number, used to colour deltas.
        final DoubleUnaryOperator raw;
        // Which direction of the number helps the player.
        final boolean higherIsBetter;

        Effect(String label, DoubleFunction<String> perPoint, DoubleFunction<String> value,
                DoubleUnaryOperator raw, boolean higherIsBetter) {
            this.label = label;
            this.perPoint = perPoint;
            this.value = value;
            this.raw = raw;
            this.higherIsBetter = higherIsBetter;
        }
    }

    // The effects of one stat; the first entry is the stat's headline effect.
    private static Effect[] effects(String key) {
        // Any key that is not listed, including "medical", falls through to the medical effects.
        switch (key) {
            case "strength":
                return new Effect[]{
                        mult("Taijutsu damage", ShinobiBuildSystem::getStrengthDamageMultiplierForStat, true),
                        mult("Taijutsu cooldown", ShinobiBuildSystem::getLaneCooldownMultiplierForStat, false)};
            case "agility":
                return new Effect[]{
                        new Effect("Move speed",
                                v -> perPointPercent(ShinobiBuildSystem::getAgilityMovementPercentForStat, v),
                                v -> signedPct(ShinobiBuildSystem.getAgilityMovementPercentForStat(v)),
                                ShinobiBuildSystem::getAgilityMovementPercentForStat, true),
                        mult("Kenjutsu damage", ShinobiBuildSystem::getLaneDamageMultiplierForStat, true),
                        mult("Kenjutsu cooldown", ShinobiBuildSystem::getLaneCooldownMultiplierForStat, false)};
            case "fortitude":
                return new Effect[]{
                        new Effect("Health",
                                v -> "+" + one(ShinobiBuildSystem.getFortitudeHealthBonus(v + 1.0D)
                                        - ShinobiBuildSystem.getFortitudeHealthBonus(v)) + " HP/PT" + bandNote(v),
                                v -> one(ShinobiBuildSystem.calculateFortitudeDerivedPlayerMaxHealth(v, level())) + " HP",
                                ShinobiBuildSystem::getFortitudeHealthBonus, true),
                        mult("Physical taken", ShinobiBuildSystem::getIncomingDamageMultiplierForStat, false)};
            case "chakra":
                return new Effect[]{
                        new Effect("Max chakra",
                                v -> "+" + one(ShinobiBuildSystem.getMaxChakraForStat(v + 1.0D)
                                        - ShinobiBuildSystem.getMaxChakraForStat(v)) + "/PT" + bandNote(v),
                                v -> String.valueOf(Math.round(ShinobiBuildSystem.getMaxChakraForStat(v))),
                                ShinobiBuildSystem::getMaxChakraForStat, true),
                        mult("Ninjutsu damage", ShinobiBuildSystem::getLaneDamageMultiplierForStat, true),
                        mult("Chakra cost", ShinobiBuildSystem::getChakraCostMultiplierForStat, false),
                        mult("Ninjutsu taken", ShinobiBuildSystem::getNinjutsuDamageTakenMultiplierForStat, false),
                        mult("Ninjutsu cooldown", ShinobiBuildSystem::getLaneCooldownMultiplierForStat, false)};
            case "genjutsu":
                return new Effect[]{
                        mult("Genjutsu power", GenjutsuContestSystem::getMultiplierForDifference, true),
                        // Incoming illusions use the same contest with the gap reversed.
                        mult("Illusions taken", v -> GenjutsuContestSystem.getMultiplierForDifference(-v), false),
                        mult("Dojutsu damage", ShinobiBuildSystem::getLaneDamageMultiplierForStat, true),
                        mult("Dojutsu taken", ShinobiBuildSystem::getDojutsuDamageTakenMultiplierForStat, false),
                        mult("Genjutsu cooldown", ShinobiBuildSystem::getLaneCooldownMultiplierForStat, false)};
            default:
                return new Effect[]{
                        mult("Healing", ShinobiBuildSystem::getMedicalHealingMultiplierForStat, true),
                        mult("Status duration", ShinobiBuildSystem::getStatusDurationMultiplierForStat, false),
                        mult("Medical damage", ShinobiBuildSystem::getLaneDamageMultiplierForStat, true),
                        mult("Medical cooldown", ShinobiBuildSystem::getMedicalCooldownMultiplierForStat, false)};
        }
    }

    /**
     * Any fraction in the level is truncated, and the level defaults to 1 when absent.
     */
    private static int level() {
        return (int) HubData.num("level", 1.0D);
    }

    /**
     * Wraps a multiplier curve as a signed percent. For example, a curve value of 1.15 shows as
     * "+15.0%" and 0.9 shows as "-10.0%". The raw curve is kept for colouring.
     */
    private static Effect mult(String label, DoubleUnaryOperator curve, boolean higherIsBetter) {
        return new Effect(label,
                v -> perPointPercent(p -> (curve.applyAsDouble(p) - 1.0D) * 100.0D, v),
                v -> signedPct((curve.applyAsDouble(v) - 1.0D) * 100.0D),
                curve, higherIsBetter);
    }

    // "+0.60%/PT": the signed percent one more point adds at v, plus the band note.
    private static String perPointPercent(DoubleUnaryOperator percentAt, double v) {
        // For example, if the curve gives 6.0% at v and 6.6% at v + 1, d is 0.6 and the text
        // becomes "+0.6%/PT" for v below 20.
        double d = percentAt.applyAsDouble(v + 1.0D) - percentAt.applyAsDouble(v);
        return signedPct(d) + "/PT" + bandNote(v);
    }

    // Soft-cap band of a point value: full value below 20, half value below 40, soft cap above.
    static String bandNote(double v) {
        // For example, 19.9 and every negative value give no note, 20 through 39.9 give HALF
        // VALUE, and 40 and above give SOFT CAP.
        if (v < 20.0D) return "";
        return v < 40.0D ? " \u00b7 HALF VALUE" : " \u00b7 SOFT CAP";
    }

    private static String signedPct(double pct) {
        // First rounds to two decimals. For example, 12.345 becomes 12.35 and prints as "+12.35%",
        // 12.3 prints as "+12.3%", a negative value takes its minus sign from the format, and zero
        // prints as "±0.0%".
        double r = Math.round(pct * 100.0D) / 100.0D;
        // One decimal when that one decimal carries the value exactly, otherwise two.
        String body = Math.abs(r * 10.0D - Math.rint(r * 10.0D)) < 1.0e-6D
                ? String.format(Locale.ROOT, "%.1f%%", r) : String.format(Locale.ROOT, "%.2f%%", r);
        return (r > 0.0D ? "+" : r < 0.0D ? "" : "\u00b1") + body;
    }

    private static String one(double v) {
        // Whole values print without decimals (120.0 becomes "120"); other values print with one
        // decimal (7.5 becomes "7.5").
        return v == Math.rint(v) ? String.valueOf((long) v) : String.format(Locale.ROOT, "%.1f", v);
    }

    private static String signed(int v) {
        // Zero prints as "0" with no sign, and negative values keep their own minus sign.
        return v > 0 ? "+" + v : String.valueOf(v);
    }

    @Override
    public void render(ScrollUi ui, ScrollHubScreen hub, int x, int y, int w, int h) {
        MatrixStack ms = ui.ms;
        // This must run before any budget or draft read in this frame. Otherwise the first frame
        // after showing the page would read a stale or empty draft.
        ensureDraft();
        double avail = available();
        boolean reachable = resettable();

        double ledgerW = 62.0D;
        ScrollKit.well(ms, x, y, (int) ledgerW, 34);
        ScrollText.drawCentered(ms, ScrollText.Face.BODY, "TO SPEND", x + (int) (ledgerW / 2), y + 4, -9544894);
        // The spendable count is floored for display. The colour changes with the sign: one colour
        // below zero, another above zero and a neutral colour at exactly zero.
        ScrollText.drawCentered(ms, ScrollText.Face.LABEL, String.valueOf((int) Math.floor(avail)),
                x + (int) (ledgerW / 2), y + 17, avail < 0.0D ? -5755356 : avail > 0.0D ? -12682422 : -14016232);

        // The refund is truncated to whole points for the totals text and its tooltip.
        int refund = (int) ShinobiBuildSystem.sacrificeRefundForNegativePoints(rawSacrifice());
        String totals = "EARNED " + (int) HubData.num("earned_build_points", 0.0D)
                + " \u00b7 SPENT " + (int) allocated()
                + " \u00b7 SACRIFICE " + (int) Math.min(40.0D, rawSacrifice()) + "/" + 40
                + " (+" + refund + ")";
        // The totals line fills the space between the ledger and the button row.
        int totalsWidth = Math.max(0, (x + w - 336 - 6) - (x + 72));
        totals = ScrollText.fitQuiet(ScrollText.Face.BODY, totals, totalsWidth);
        ScrollText.draw(ms, ScrollText.Face.BODY, totals, x + 72, y + 5, rawSacrifice() > 40.0D ? -5755356 : -11912406);
        if (ui.region("stats.totals", x + 72, y + 3,
                Math.min(totalsWidth, ScrollText.width(ScrollText.Face.BODY, totals)), 12)) {
            ui.tooltip("Build points",
                    "Earned: points from levels, rank and prestige. Spent: points in positive stats.\nSacrifice: points sunk into negative stats (max 40). Each sacrificed point refunds half a point, so you get +"
                    + refund + " to spend.");
        }

        int bx0 = x + 72;
        bx0 = ScrollText.draw(ms, ScrollText.Face.BODY, "BUFFS / DEBUFFS", bx0, y + 20, -9544894) + 6;
        // The values stay null when there is no client player, and modifier() then draws "--".
        Double buffStr = null, buffSpd = null, buffDef = null;
        ClientPlayerEntity me = Minecraft.func_71410_x().field_71439_g;
        if (me != null) {
            buffStr = StatusController.getCombatStrengthModifierPercent(me);
            buffSpd = StatusController.getCombatSpeedModifierPercent(me);
            buffDef = StatusController.getCombatDefenseModifierPercent(me);
        }
        bx0 = modifier(ms, "STR", buffStr, bx0, y + 20);
        bx0 = modifier(ms, "SPD", buffSpd, bx0, y + 20);
        bx0 = modifier(ms, "DEF", buffDef, bx0, y + 20);
        if (ui.region("stats.buffs", x + 72, y + 18, bx0 - x - 72, 12)) {
            ui.tooltip("Buffs / Debuffs", "Live strength, speed and defense changes from active jutsu, modes and status effects. Sealed stats need a reset token to undo; you have "
                    + resetTokens() + " token" + (resetTokens() == 1 ? "" : "s") + ".");
        }

        int bx = x + w - 336;
        // Reset is enabled (flag 0) only when there are no unsaved edits, at least one token and
        // at least one non-zero sealed stat. Otherwise it gets flag 2, the same value the other
        // buttons use when their action is not allowed.
        int resetFlags = !dirty && resetTokens() > 0 && reachable ? 0 : 2;
        if (ScrollWidgets.button(ui, "stats.reset", bx, y + 4, 104, 26, ScrollWidgets.QUIET,
                "RESET BUILD (" + resetTokens() + ")", resetFlags | 8)) {
            // The modal sends the reset request only from its confirm action. Its row previews the
            // token count before and after, for example "3 → 2".
            hub.openModal(new ScrollModal(ScrollIcons.set("shop_reset"), "Reset your build?",
                    "Every stat returns to 0 and all points come back to spend. This uses 1 reset token.",
                    "Reset build", () -> {
                        hub.send(new IceeMenuNetwork.RequestBuildResetC2SPacket());
                        // Sending the request does not change local state. The sealed values
                        // change only after the client state is refreshed, and ensureDraft then
                        // picks them up.
                        hub.refreshSoon();
                    }).row("Reset tokens", resetTokens() + " \u2192 " + (resetTokens() - 1)));
        }
        if (ui.hovered("stats.reset")) {
            ui.tooltip("Stat Reset Tokens",
                    "You have " + resetTokens() + " token" + (resetTokens() == 1 ? "" : "s")
                    + ". One token returns every sealed stat to 0 so you can spend all your points again.\n"
                    + resetTokenSources(), ScrollIcons.set("shop_reset"));
        }
        if (ScrollWidgets.button(ui, "stats.discard", bx + 108, y + 4, 84, 26, ScrollWidgets.QUIET,
                "DISCARD", dirty ? 8 : 10)) {
            // With dirty cleared and loadedAt reset, the next ensureDraft overwrites the draft
            // with the sealed values, which discards the edits.
            dirty = false;
            loadedAt = -1L;
        }
        if (ScrollWidgets.iconButton(ui, "stats.seal", bx + 196, y + 4, 140, 26, ScrollWidgets.SEAL, ScrollIcons.set("act_seal"),
                "SEAL CHANGES", (dirty && budgetValid()) ? 0 : 2)) {
            openSealDialog(hub);
        }

        // Effects strip: one cell per stat showing its headline effect at the draft value.
        int sy = y + 42;
        int sh = 30;
        // The label block is filled with the warning colour while a draft is being previewed, and
        // the normal colour otherwise.
        ScrollDraw.fill(ms, x, sy, 96, sh, dirty ? -5755356 : -11912406);
        ScrollText.draw(ms, ScrollText.Face.BODY, "BUILD EFFECTS", x + 6, sy + 6, -265244);
        ScrollText.draw(ms, ScrollText.Face.BODY, dirty ? "PREVIEWING DRAFT" : "CURRENT BUILD",
                x + 6, sy + 18, dirty ? -10040 : -2570337);
        OutfitLine outfit = OutfitLine.of(me);
        // A seventh cell is added only when an outfit piece is worn.
        int ew = (w - 100) / (outfit == null ? 6 : 7);
        if (outfit != null) {
            int ox = x + 100 + 6 * ew;
            ScrollKit.card(ms, ox, sy, ew - 3, sh);
            ScrollText.drawFit(ms, ScrollText.Face.BODY, "OUTFIT", ox + 5, sy + 5, ew - 11, -9544894);
            ScrollText.drawFit(ms, ScrollText.Face.BODY, outfit.value, ox + 5, sy + 17, ew - 11, outfit.complete ? -12682422 : -14016232);
            if (ui.region("fx.outfit", ox, sy, ew - 3, sh)) {
                ui.tooltip("Story outfit", outfit.detail);
            }
        }
        for (int i = 0; i < STATS.length; i++) {
            Stat st = STATS[i];
            Effect head = effects(st.key)[0];
            // Both values go through effective(), so the strip shows values after the live
            // modifier and the clamp. For example, sealed 58 and draft 59 with a modifier of 10
            // both clamp to 60 and show as unchanged.
            double now = effective(st.key, sealed(st.key));
            double then = effective(st.key, draft(st.key));
            int ex = x + 100 + i * ew;
            boolean changed = now != then;
            if (changed) ScrollKit.cardSelected(ms, ex, sy, ew - 3, sh, -4896740);
            else ScrollKit.card(ms, ex, sy, ew - 3, sh);
            ScrollIcons.draw(ms, hub.canvas(), ScrollIcons.set(st.icon), ex + 3, sy + 7, 16);
            ScrollText.drawFit(ms, ScrollText.Face.BODY, ScrollText.upper(st.headline), ex + 22, sy + 5, ew - 28, -9544894);
            ScrollText.drawFit(ms, ScrollText.Face.BODY, head.value.apply(then), ex + 22, sy + 17, ew - 28,
                    changed ? deltaColor(head, now, then) : -14016232);
            if (ui.region("fx." + st.key, ex, sy, ew - 3, sh)) {
                ui.tooltip(st.label, effectSummary(st.key, then), ScrollIcons.set(st.icon));
            }
        }

        // The stat cards form three columns of width (w - 16) / 3 with 8px gaps. Two rows share
        // the height left below the strip.
        int cy = sy + sh + 8;
        int cw = (w - 16) / 3;
        int ch = (y + h - cy - 8) / 2;
        for (int i = 0; i < STATS.length; i++) {
            card(ui, hub, STATS[i], x + (i % 3) * (cw + 8), cy + (i / 3) * (ch + 8), cw, ch);
        }
    }

    // Buff/debuff value text: signed whole percent, "0%" at zero, "--" when unknown.
    private static String modifierValue(Double percent) {
        if (percent == null) return "--";
        // Rounds half away from zero on both sides: 2.5 becomes 3 and -2.5 becomes -3. The "%+d"
        // format then prints "+3%" or "-3%".
        long rounded = percent < 0.0D ? -Math.round(-percent) : Math.round(percent);
        return rounded == 0L ? "0%" : String.format(Locale.ROOT, "%+d%%", rounded);
    }

    private static int signColor(Double percent) {
        if (percent == null) return -9544894;
        // Uses the same rounding as modifierValue, so -0.4 shows as "0%" in the neutral colour
        // rather than the negative one.
        long rounded = percent < 0.0D ? -Math.round(-percent) : Math.round(percent);
        return rounded > 0L ? -12682422 : rounded < 0L ? -5755356 : -14016232;
    }

    // Draws "LABEL value" for one modifier and returns the next pen x.
    private static int modifier(MatrixStack ms, String label, Double percent, int x, int y) {
        x = ScrollText.draw(ms, ScrollText.Face.BODY, label, x, y, -11912406) + 3;
        return ScrollText.draw(ms, ScrollText.Face.BODY, modifierValue(percent), x, y, signColor(percent)) + 8;
    }

    // Colours a change by whether it helps or hurts the player.
    private static int deltaColor(Effect e, double now, double then) {
        // Compares the raw numeric effect, not the formatted strings. Equal raw values get the
        // neutral colour even when the stat value changed.
        double a = e.raw.applyAsDouble(now);
        double b = e.raw.applyAsDouble(then);
        boolean better = e.higherIsBetter ? b > a : b < a;
        return b == a ? -14016232 : better ? -12682422 : -5755356;
    }

    // Tooltip text: every effect at the given value, then the stat's scope note.
    private String effectSummary(String key, double stat) {
        StringBuilder sb = new StringBuilder();
        for (Effect e : effects(key)) {
            // Each line reads, for example, "Healing: +12.0% (+0.6%/pt)". The per-point part is
            // lowercased so that "/PT" and the band note read as running text.
            sb.append(e.label).append(": ").append(e.value.apply(stat))
              .append(" (").append(e.perPoint.apply(stat).toLowerCase(Locale.ROOT)).append(")\n");
        }
        if ("chakra".equals(key)) {
            // Chakra charge is computed here as 2 + stat / 15 percent. For example, a stat of 30
            // gives "4.0%".
            sb.append("Chakra charge: ").append(String.format(Locale.ROOT, "%.1f%%", 2.0D + stat / 15.0D))
              .append(" every 2 seconds\n");
        }
        sb.append("\n").append(scopeNote(key));
        // trim removes the trailing newlines left behind when scopeNote returns an empty string
        // for an unknown key.
        return sb.toString().trim();
    }

    // What a stat attacks with and defends against, followed by the soft-cap bands.
    public static String scopeNote(String key) {
        // Every known key ends with this shared band text.
        String bands = " Soft caps: full value per point to 20, about half to 40, then low to 60."
                + " Negative points cost full value, with no floor.";
        if ("strength".equals(key)) {
            // The multipliers at 20 and 40 are computed live from ShinobiBuildSystem, so the text
            // follows its curves.
            return String.format(Locale.ROOT,
                    "Attacks: taijutsu, fists and heavy weapons (outgoing melee/M1 without a sword,"
                    + " plus Strength-lane jutsu such as Lee, Hyuga, Kaguya and Inuzuka) for"
                    + " damage and cooldown, %.2fx at 20 and %.2fx at 40. Defends: nothing.",
                    ShinobiBuildSystem.getLaneDamageMultiplierForStat(20.0D),
                    ShinobiBuildSystem.getLaneDamageMultiplierForStat(40.0D)) + bands;
        }
        if ("agility".equals(key)) {
            return "Attacks: kenjutsu, so sword and katana M1 plus Agility-lane jutsu"
                    + " (Hatake, Iburi), for damage and cooldown. Also movement speed."
                    + " Defends: nothing." + bands;
        }
        if ("fortitude".equals(key)) {
            // The health figures are computed at a fixed level of 100 for Fortitude -20, 0, 20, 40
            // and 60, alongside the physical-damage-taken multipliers at 20 and 40.
            return String.format(Locale.ROOT,
                    "Max health is 50 + 3 per level + Fortitude (at level 100: %.0f HP at -20, %.0f at 0, %.0f at 20, %.0f at 40, %.0f at 60)."
                    + " Defends: physical damage only (melee, weapons, taijutsu, falls), %.2fx taken at 20 and %.2fx at 40."
                    + " Ninjutsu and genjutsu are not reduced.",
                    ShinobiBuildSystem.calculateFortitudeDerivedPlayerMaxHealth(-20.0D, 100),
                    ShinobiBuildSystem.calculateFortitudeDerivedPlayerMaxHealth(0.0D, 100),
                    ShinobiBuildSystem.calculateFortitudeDerivedPlayerMaxHealth(20.0D, 100),
                    ShinobiBuildSystem.calculateFortitudeDerivedPlayerMaxHealth(40.0D, 100),
                    ShinobiBuildSystem.calculateFortitudeDerivedPlayerMaxHealth(60.0D, 100),
                    ShinobiBuildSystem.getPhysicalDamageTakenMultiplierForStat(20.0D),
                    ShinobiBuildSystem.getPhysicalDamageTakenMultiplierForStat(40.0D)) + bands;
        }
        if ("chakra".equals(key)) {
            return "Attacks: ninjutsu, so every nature and element jutsu, for damage and"
                    + " cooldown. Also max chakra, cost and recovery. Defends: a little against"
                    + " ninjutsu damage." + bands;
        }
        if ("genjutsu".equals(key)) {
            // Unlike the other notes, the numbers here are fixed literals (1, 0.5 and 1.6) passed
            // to the format rather than read from a curve.
            return String.format(Locale.ROOT,
                    "Attacks: genjutsu (contest vs the target's Genjutsu, %+.0f%% per point of gap,"
                    + " %.2fx-%.2fx) and dojutsu-lane jutsu (Uchiha, Nara) for damage and cooldown."
                    + " Defends: genjutsu, through the same contest (equal Genjutsu cancels out),"
                    + " and dojutsu-lane jutsu (Susanoo, Amaterasu, Kamui), 0.3%% less per point"
                    + " down to 0.82x.",
                    1.0D, 0.5D, 1.6D) + bands;
        }
        if ("medical".equals(key)) {
            return String.format(Locale.ROOT,
                    "Attacks: Medical-lane jutsu (damage and cooldown). Authored Medical-jutsu healing output %.2fx at 20, %.2fx at 60."
                    + " Defends: status effects, so burn, poison, bleed, slow and stun last %.2fx at 20."
                    + " Natural, food, potion, scripted and fixed-mode healing are unchanged.",
                    ShinobiBuildSystem.getMedicalHealingMultiplierForStat(20.0D),
                    ShinobiBuildSystem.getMedicalHealingMultiplierForStat(60.0D),
                    ShinobiBuildSystem.getStatusDurationMultiplierForStat(20.0D)) + bands;
        }
        // Keys with no matching note get an empty string.
        return "";
    }

    private void card(ScrollUi ui, ScrollHubScreen hub, Stat st, int x, int y, int w, int h) {
        MatrixStack ms = ui.ms;
        double value = draft(st.key);
        double committed = sealed(st.key);
        // Unlike the effects strip, this compares the raw draft with the raw sealed value, without
        // applying any modifier.
        boolean changed = value != committed;

        if (changed) ScrollKit.cardSelected(ms, x, y, w, h, -4896740);
        else ScrollKit.card(ms, x, y, w, h);
        ScrollIcons.draw(ms, hub.canvas(), ScrollIcons.set(st.icon), x + 6, y + 6, 28);
        ScrollText.draw(ms, ScrollText.Face.LABEL, st.label, x + 40, y + 8, -14016232);
        if (ui.region("stat.about." + st.key, x + 4, y + 4, 120, 30)) {
            ui.tooltip(st.label, scopeNote(st.key), ScrollIcons.set(st.icon));
        }
        if (changed) {
            ScrollKit.chip(ms, x + 40, y + 22,
                    signed((int) (value - committed)) + " DRAFT \u00b7 SEALED " + signed((int) committed),
                    -4896740);
        } else {
            ScrollText.draw(ms, ScrollText.Face.BODY, "-20 TO +60", x + 40, y + 24, -9544894);
        }
        ScrollText.drawRight(ms, ScrollText.Face.TITLE, signed((int) value), x + w - 8, y + 8,
                value < 0 ? -5755356 : -14016232);

        // Bar over -20..60: zero sits 20/80 of the way along, the fill grows from it toward the draft.
        int bx = x + 8;
        int bw = w - 16;
        int by = y + 38;
        ScrollDraw.fill(ms, bx, by, bw, 6, ScrollPalette.PAPER_TRACK);
        // For example, with bw = 200 zero sits at bx + 50, -20 maps to bx, 60 maps to bx + 200,
        // and 10 maps to bx + 75. That last case draws a 25px fill to the right of zero.
        int zero = bx + Math.round(bw * 20 / 80.0F);
        int vx = bx + Math.round((float) bw * (float) (value - -20.0D) / 80.0F);
        if (value > 0) ScrollDraw.fill(ms, zero, by + 1, vx - zero, 4, -4896740);
        else if (value < 0) ScrollDraw.fill(ms, vx, by + 1, zero - vx, 4, -7593959);
        ScrollDraw.frame(ms, bx, by, bw, 6, 1, -14016232);
        // The zero tick is drawn after the frame and extends 2px above and below the bar.
        ScrollDraw.fill(ms, zero, by - 2, 1, 10, -14016232);

        // The first two effects: label, per-point change, and the sealed-to-draft value.
        int ly = by + 12;
        Effect[] fx = effects(st.key);
        double now = effective(st.key, committed);
        double then = effective(st.key, value);
        // A card shows at most two effects even when a stat has more; chakra has five. The tooltip
        // in effectSummary lists all of them.
        for (int fi = 0; fi < Math.min(2, fx.length); fi++) {
            Effect e = fx[fi];
            ScrollText.draw(ms, ScrollText.Face.BODY, ScrollText.upper(e.label), x + 8, ly, -11912406);
            // The per-point text is taken at the effective draft value, so its band note follows
            // the previewed value.
            ScrollText.draw(ms, ScrollText.Face.BODY, e.perPoint.apply(then), x + 8, ly + 10, -9544894);
            String cur = e.value.apply(now);
            if (now != then) {
                String txt = cur + " \u2192 " + e.value.apply(then);
                ScrollText.drawRight(ms, ScrollText.Face.BODY, txt, x + w - 8, ly + 4, deltaColor(e, now, then));
            } else {
                ScrollText.drawRight(ms, ScrollText.Face.BODY, cur, x + w - 8, ly + 4, -14016232);
            }
            ly += 22;
        }

        int btnY = y + h - 26;
        // Shift is read at render time only to choose the "×5" hint. The click loops use
        // ui.shiftOnPress instead.
        boolean shift = Screen.func_231173_s_();
        int n = shift ? 5 : 1;
        if (ScrollWidgets.button(ui, "stat.minus." + st.key, x + 8, btnY, 44, 20, ScrollWidgets.QUIET, "-", canStep(st.key, -1) ? 0 : 2)) {
            // Each of the up to five steps is tried separately, so a run keeps every step that
            // succeeds. For example, +5 from draft 58 reaches 60 and the last three steps are
            // refused.
            for (int i = 0; i < (ui.shiftOnPress() ? 5 : 1); i++) if (step(st.key, -1)) dirty = true;
            // An edit that brings every stat back to its sealed value clears dirty. For example,
            // +1 and then -1 on a sealed stat of 10 works, because desired 10 is not below
            // committed 10.
            dirty = dirty && anyChanged();
        }
        if (ScrollWidgets.button(ui, "stat.plus." + st.key, x + 56, btnY, 44, 20, ScrollWidgets.QUIET, "+", canStep(st.key, 1) ? 0 : 2)) {
            for (int i = 0; i < (ui.shiftOnPress() ? 5 : 1); i++) if (step(st.key, 1)) dirty = true;
            dirty = dirty && anyChanged();
        }
        // Explains why a sealed stat will not step back toward zero.
        if (committed > 0.0D && value == committed) {
            ScrollText.drawRight(ms, ScrollText.Face.BODY, "SEALED \u00b7 RESET TO LOWER", x + w - 8, btnY + 7, -9544894);
        } else if (committed < 0.0D && value == committed) {
            ScrollText.drawRight(ms, ScrollText.Face.BODY, "SEALED \u00b7 RESET TO RAISE", x + w - 8, btnY + 7, -9544894);
        } else if (n == 5) {
            ScrollText.drawRight(ms, ScrollText.Face.BODY, "\u00d75", x + w - 8, btnY + 7, -9544894);
        }
    }

    /**
     * Compares raw draft and sealed values for each stat. It is used only to decide whether an
     * edit leaves the draft dirty.
     */
    private boolean anyChanged() {
        for (Stat s : STATS) if (draft(s.key) != sealed(s.key)) return true;
        return false;
    }

    // Confirm dialog listing each changed stat with its headline effect before and after.
    private void openSealDialog(ScrollHubScreen hub) {
        ScrollModal m = new ScrollModal(ScrollIcons.set("act_seal"), "Seal your stat changes?",
                "Sealed points need a reset token to undo.", "Seal changes", () -> {
                    // After the packet is sent, clearing dirty and loadedAt makes the next render
                    // reload from whatever the client state holds. It reloads again when the
                    // server update changes the timestamp.
                    hub.send(new IceeMenuNetwork.ConfirmBuildStatsC2SPacket(draft.func_74737_b()));
                    dirty = false;
                    loadedAt = -1L;
                    hub.refreshSoon();
                });
        for (Stat s : STATS) {
            double from = sealed(s.key);
            double to = draft(s.key);
            // Unchanged stats get no row. Each row pairs the truncated point change with the
            // headline effect, for example "+5 → +8 · MOVE SPEED +2.0% → +3.5%".
            if (from != to) {
                Effect head = effects(s.key)[0];
                m.row(s.label, signed((int) from) + " \u2192 " + signed((int) to) + " \u00b7 "
                        + ScrollText.upper(head.label) + " " + head.value.apply(effective(s.key, from))
                        + " \u2192 " + head.value.apply(effective(s.key, to)));
            }
        }
        // The width is set after the rows are added and before the modal opens.
        m.width = 460;
        hub.openModal(m);
    }

    // Summary of the worn story outfit pieces and the active set bonus, if any.
    private static final class OutfitLine {
        final String value;
        final String detail;
        // True when a full set is active.
        final boolean complete;

        private OutfitLine(String value, String detail, boolean complete) {
            this.value = value;
            this.detail = detail;
            this.complete = complete;
        }

        /**
         * Only the head, chest and legs slots are scanned. A slot counts as a piece when
         * pieceEntry recognises its item, and as torn when activeEntry returns null for it.
         */
        static OutfitLine of(PlayerEntity player) {
            if (player == null) return null;
            StringBuilder detail = new StringBuilder();
            int pieces = 0;
            int torn = 0;
            for (EquipmentSlotType slot : new EquipmentSlotType[]{
                    EquipmentSlotType.HEAD, EquipmentSlotType.CHEST, EquipmentSlotType.LEGS}) {
                ItemStack stack = player.func_184582_a(slot);
                StoryOutfitSets.Entry e = StoryOutfitBonuses.pieceEntry(stack);
                if (e == null) continue;
                boolean working = StoryOutfitBonuses.activeEntry(stack, slot) != null;
                pieces++;
                if (!working) torn++;
                detail.append(e.character()).append(' ')
                        .append(slot == EquipmentSlotType.HEAD ? "headgear"
                                : slot == EquipmentSlotType.CHEST ? "top" : "pants")
                        .append(": ")
                        .append(working ? "+1 " + ShinobiBuildSystem.getStatDisplayName(e.stat())
                                : "torn, needs a forge repair")
                        .append('\n');
            }
            // With no recognised piece the method returns null, and render then keeps the strip at
            // six cells.
            if (pieces == 0) return null;
            StoryOutfitSets.Entry set = StoryOutfitBonuses.activeSet(player);
            if (set == null) {
                detail.append("No full set: wear all three working pieces of one outfit for its set bonus.");
                // Without an active set, "TORN PIECE" takes priority over the count. Otherwise two
                // working pieces read "2 PIECES" and one reads "1 PIECE".
                return new OutfitLine(torn > 0 ? "TORN PIECE" : pieces + " PIECE" + (pieces == 1 ? "" : "S"),
                        detail.toString(), false);
            }
            // With an active set, the cell shows the upper-cased character name plus " SET" and
            // uses the positive colour, and the tooltip adds the set bonus and any signature.
            detail.append("Set bonus (").append(set.character()).append("): ").append(set.setBonusDescription());
            if (set.signature() != null) {
                detail.append("\nSignature, ").append(set.signature().name()).append(": ")
                        .append(set.signature().description());
            }
            return new OutfitLine(ScrollText.upper(set.character()) + " SET", detail.toString(), true);
        }
    }

    /**
     * A fixed stat definition. key drives all lookups, label names the card and tooltips, icon is
     * the icon set id, and headline labels the stat's cell in the effects strip.
     */
    private static final class Stat {
        final String key;
        final String label;
        final String icon;
        final String headline;

        Stat(String key, String label, String icon, String headline) {
            this.key = key;
            this.label = label;
            this.icon = icon;
            this.headline = headline;
        }
    }
}
