/*
 * Runs a stand-still-then-crouch exercise for one player within a chronicle step. tick keeps a
 * meter and timing in the context's scratch map and the catch count in the context's data, and
 * returns "+" once the count reaches the target. latchSneaks, run from outside the hook, polls
 * every watched player's sneak state and records presses and changes in static maps shared by all
 * players; tick renews the watch and consumes those records. autopilot only leaves a one-shot flag
 * that the next tick treats as a crouch.
 */
package net.mcreator.iceeramen.systems.story.chronicle.hooks;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.story.chronicle.ChronicleHooks;

/**
 * Natural energy: the hold-to-balance technique.
 * Standing still fills a meter; once it reaches the gold channel at `band`
 * the bar shows "CROUCH NOW", and a crouch while the meter is in that
 * channel catches the energy. Crouching too early bleeds the meter. Pushing
 * past full turns the player to stone for a short while. Each clean catch is
 * a cycle toward `cycles`. The server also latches sneak changes between hook
 * ticks so a quick crouch is not missed; autopilot only injects the timing.
 */
public final class NaturalEnergyHook implements ChronicleHooks.Hook {
    public static final String ID = "natural_energy";

    /**
     * The only keys validate accepts; any other key is reported as unknown.
     */
    private static final String[] PARAMS = {"cycles", "seconds", "band", "label"};

    /**
     * Key in the context's data, so the count outlives the scratch map; package-visible for other
     * hooks in this package.
     */
    static final String CAUGHT = "caught";
    private static final String METER = "meter";
    private static final String LAST = "last";
    private static final String SNEAK = "sneak";
    private static final String STONE_UNTIL = "stone_until";
    private static final String QA = "qa_catch";
    private static final String LAST_TICK = "last_tick";
    /**
     * Stone lasts this many ticks of context time, three seconds at the 20 ticks per second that
     * the fill rate assumes.
     */
    private static final int STONE_TICKS = 60;
    private static final String STONE_SOURCE = "chronicle_natural_energy_stone";

    /** Standing-still tuning (blocks per tick of elapsed time). */
    private static final double STILL_HORIZONTAL = 0.035;
    /**
     * Limits scale with elapsed ticks: after 5 ticks a player may drift 0.175 blocks sideways and
     * 0.4 vertically and still count as still.
     */
    private static final double STILL_VERTICAL = 0.08;

    // Players whose sneak state is polled every server tick until their watch expires.
    private static final long WATCH_TICKS = 40L;
    /**
     * Player id to the world time after which latchSneaks stops polling; tick pushes it forward by
     * WATCH_TICKS each call, so a player whose hook stops ticking drops out after about 40 ticks.
     */
    private static final java.util.Map<java.util.UUID, Long> WATCH = new java.util.HashMap<>();
    /**
     * Time of the latest press seen since tick last consumed it; tick only checks whether an entry
     * exists.
     */
    private static final java.util.Map<java.util.UUID, Long> PRESSED_AT = new java.util.HashMap<>();
    private static final java.util.Map<java.util.UUID, Long> CHANGED_AT = new java.util.HashMap<>();
    /**
     * Sneak state from latchSneaks' last poll, used to detect transitions.
     */
    private static final java.util.Set<java.util.UUID> SNEAKING = new java.util.HashSet<>();

    /**
     * Must run once per server tick to catch crouches shorter than the gap between hook ticks;
     * offline or expired players are purged from all four structures.
     */
    public static void latchSneaks(net.minecraft.server.MinecraftServer server) {
        if (WATCH.isEmpty()) {
            return;
        }
        java.util.Iterator<java.util.Map.Entry<java.util.UUID, Long>> it = WATCH.entrySet().iterator();
        while (it.hasNext()) {
            java.util.Map.Entry<java.util.UUID, Long> entry = it.next();
            java.util.UUID id = entry.getKey();
            net.minecraft.entity.player.ServerPlayerEntity player = server.func_184103_al().func_177451_a(id);
            if (player == null || player.field_70170_p.func_82737_E() > entry.getValue()) {
                it.remove();
                SNEAKING.remove(id);
                PRESSED_AT.remove(id);
                CHANGED_AT.remove(id);
                continue;
            }
            boolean sneaking = player.func_225608_bj_();
            Long time = player.field_70170_p.func_82737_E();
            // Set.add and Set.remove return true only on a transition, so a held crouch records
            // one press, not one per poll.
            if (sneaking && SNEAKING.add(id)) {
                PRESSED_AT.put(id, time);
                CHANGED_AT.put(id, time);
            } else if (!sneaking && SNEAKING.remove(id)) {
                CHANGED_AT.put(id, time);
            }
        }
    }

    @Override
    public java.util.List<String> validate(JsonObject params) {
        java.util.List<String> problems = new java.util.ArrayList<>();
        for (java.util.Map.Entry<String, JsonElement> entry : params.entrySet()) {
            boolean known = false;
            for (String name : PARAMS) {
                known |= name.equals(entry.getKey());
            }
            if (!known) {
                problems.add("unknown parameter " + entry.getKey());
            }
        }
        // Whole-number ranges reject fractions, so a cycles value of 2.5 fails.
        checkNumber(params, "cycles", 1, 6, true, problems);
        checkNumber(params, "seconds", 4, 60, true, problems);
        checkNumber(params, "band", 0.08, 0.4, false, problems);
        // The emptiness check trims spaces, but the 32-character limit counts the untrimmed text.
        if (params.has("label")) {
            JsonElement label = params.get("label");
            if (!label.isJsonPrimitive() || !label.getAsJsonPrimitive().isString()
                    || label.getAsString().trim().isEmpty() || label.getAsString().length() > 32) {
                problems.add("label must be a short text (1-32 characters)");
            }
        }
        return problems;
    }

    @Override
    public @Nullable String tick(ChronicleHooks.Context context) {
        net.minecraft.entity.player.ServerPlayerEntity player = context.player;
        // The cast truncates, so an unvalidated 3.7 would mean 3 cycles.
        int target = (int) number(context.params, "cycles", 3);
        if (context.data.func_74762_e(CAUGHT) >= target) {
            return "+";
        }
        long now = context.now();
        // With no earlier tick, 5 ticks are assumed.
        long previous = context.scratch.get(LAST_TICK) instanceof Long
                ? (Long) context.scratch.get(LAST_TICK) : now - 5;
        // Clamped to 1..20: previous 100 and now 137 gives 20, so a long gap fills at most one
        // second's worth.
        long elapsed = Math.max(1, Math.min(20, now - previous));
        context.scratch.put(LAST_TICK, now);

        // Standing-still detection from position deltas.
        double[] last = (double[]) context.scratch.get(LAST);
        double[] here = {player.func_226277_ct_(), player.func_226278_cu_(), player.func_226281_cx_()};
        // Stored before any early return, so the next tick always compares against this position.
        context.scratch.put(LAST, here);
        java.util.UUID id = player.func_110124_au();
        // Read before the put below, so latches only count once this player was already watched on
        // an earlier tick.
        boolean watched = WATCH.containsKey(id);
        WATCH.put(id, now + WATCH_TICKS);
        boolean sneaking = player.func_225608_bj_();
        boolean wasSneaking = Boolean.TRUE.equals(context.scratch.get(SNEAK));
        // A direct sample misses a crouch pressed and released between hook ticks; the latches
        // below cover that case.
        boolean pressed = sneaking && !wasSneaking;
        boolean changed = sneaking != wasSneaking;
        context.scratch.put(SNEAK, sneaking);
        // Both latches are removed even when unused, so stale records never carry into a later
        // tick.
        Long latchedPress = PRESSED_AT.remove(id);
        Long latchedChange = CHANGED_AT.remove(id);
        if (watched && latchedPress != null) {
            pressed = true;
        }
        if (watched && latchedChange != null) {
            changed = true;
        }
        // remove makes the autopilot flag one-shot.
        if (Boolean.TRUE.equals(context.scratch.remove(QA))) {
            pressed = true;
            changed = true;
        }

        double meter = context.scratch.get(METER) instanceof Double
                ? (Double) context.scratch.get(METER) : 0;
        long stoneUntil = context.scratch.get(STONE_UNTIL) instanceof Long
                ? (Long) context.scratch.get(STONE_UNTIL) : 0L;
        double band = number(context.params, "band", 0.2);

        // Any crouch consumed above is discarded here, and the meter restarts from zero.
        if (now < stoneUntil || !context.there()) {
            // Still turned to stone, or not in place: the meter stays empty.
            context.scratch.put(METER, 0.0);
            bar(context, 0, band, target, now < stoneUntil, "", false);
            return null;
        }
        // Needs a previous sample, so the first tick never counts as still; both player flags
        // checked at the end must also be false.
        boolean still = last != null
                && Math.abs(here[0] - last[0]) < STILL_HORIZONTAL * elapsed
                && Math.abs(here[2] - last[2]) < STILL_HORIZONTAL * elapsed
                && Math.abs(here[1] - last[1]) < STILL_VERTICAL * elapsed
                && !player.field_82175_bq && !player.func_70051_ag();
        // Full charge in `seconds` seconds of standing still.
        double fill = elapsed / (20.0 * number(context.params, "seconds", 10));
        // Moving drains 0.04 per tick, 0.2 after 5 ticks.
        meter = still ? meter + fill : Math.max(0, meter - 0.04 * elapsed);

        // With band 0.2 the window is 0.8 up to 1.0 plus this tick's fill; the slack lets a meter
        // that just passed 1.0 still be caught before the overfill check below.
        boolean inBand = meter >= 1.0 - band && meter <= 1.0 + fill;
        // Inside the channel any sneak change counts, releasing included; outside, only a fresh
        // press counts as early.
        if (inBand ? changed : pressed) {
            if (inBand) {
                int caught = context.data.func_74762_e(CAUGHT) + 1;
                context.data.func_74768_a(CAUGHT, caught);
                meter = 0;
                player.field_70170_p.func_184133_a(null, player.func_233580_cy_(),
                        net.minecraft.util.SoundEvents.field_187802_ec,
                        net.minecraft.util.SoundCategory.PLAYERS, 0.6f, 1.4f);
                say(context, "caught", net.minecraft.util.text.TextFormatting.GREEN,
                        "You draw it in and hold the balance (" + caught + "/" + target + ").");
                net.mcreator.iceeramen.systems.story.chronicle.ChronicleHookAccess.changed(player,
                        "natural energy caught");
                if (caught >= target) {
                    return "+";
                }
            } else if (meter > 0.05) {
                // Crouched too early: the energy slips away.
                meter = Math.max(0, meter - 0.25);
                say(context, "early", net.minecraft.util.text.TextFormatting.GRAY,
                        "Too soon: the energy slips away. Crouch when the bar turns gold and says CROUCH NOW.");
            }
        }
        // Reached when a meter above 1.0 was not caught this tick, for example 1.01 with no
        // crouch.
        if (meter > 1.0) {
            // Overfilled: the player turns to stone for a while and starts again.
            net.mcreator.iceeramen.systems.progression.StatusController.applyMovementSlow(
                    player, STONE_TICKS, 3, STONE_SOURCE);
            net.mcreator.iceeramen.systems.progression.StatusController.applyMiningFatigue(
                    player, STONE_TICKS, 1, STONE_SOURCE);
            player.field_70170_p.func_184133_a(null, player.func_233580_cy_(),
                    net.minecraft.util.SoundEvents.field_187845_fY,
                    net.minecraft.util.SoundCategory.PLAYERS, 1.0f, 0.6f);
            say(context, "stone", net.minecraft.util.text.TextFormatting.RED,
                    "Too much! Your skin hardens like stone. Let it go and start again.");
            context.scratch.put(STONE_UNTIL, now + STONE_TICKS);
            meter = 0;
        }
        context.scratch.put(METER, meter);
        // Uses the same lower bound as the catch window, so the gold hint appears exactly when a
        // crouch would catch.
        boolean gold = meter >= 1.0 - band;
        String hint = gold ? "  CROUCH NOW" : (still ? "" : "  stand still");
        bar(context, meter, band, target, false, hint, gold);
        return null;
    }

    @Override
    public @Nullable String progress(ChronicleHooks.Context context) {
        int target = (int) number(context.params, "cycles", 3);
        return "Caught " + context.data.func_74762_e(CAUGHT) + "/" + target
                + " · stand still, crouch when the bar turns gold";
    }

    @Override
    public void autopilot(ChronicleHooks.Context context) {
        Object meter = context.scratch.get(METER);
        double band = number(context.params, "band", 0.2);
        if (meter instanceof Double && (Double) meter >= 1.0 - band * 0.5) {
            context.scratch.put(QA, Boolean.TRUE);
        }
    }

    /**
     * Builds a 20-cell bar and sends it with flag true, unlike say, which passes false.
     */
    private static void bar(ChronicleHooks.Context context, double meter, double band,
                            int target, boolean stone, String hint, boolean inGold) {
        String label = context.params.has("label") ? context.params.get("label").getAsString()
                : "Natural energy";
        StringBuilder bar = new StringBuilder();
        int cells = 20;
        // Capped at 20 cells; meter 0.5 fills 10, and band 0.2 makes cells 16 to 19 the gold
        // channel since round(0.8 * 20) is 16.
        int filled = (int) Math.round(Math.min(1.0, meter) * cells);
        int gold = (int) Math.round((1.0 - band) * cells);
        // Filled cells are green, or gold inside the gold channel;
        // empty cells are gray, or dark gray inside the gold channel.
        net.minecraft.util.text.StringTextComponent line =
                new net.minecraft.util.text.StringTextComponent(label + " ");
        for (int i = 0; i < cells; i++) {
            net.minecraft.util.text.TextFormatting color = i < filled
                    ? (i >= gold ? net.minecraft.util.text.TextFormatting.GOLD
                    : net.minecraft.util.text.TextFormatting.GREEN)
                    : (i >= gold ? net.minecraft.util.text.TextFormatting.DARK_GRAY
                    : net.minecraft.util.text.TextFormatting.GRAY);
            line.func_230529_a_(new net.minecraft.util.text.StringTextComponent(i < filled ? "|" : ".")
                    .func_240699_a_(color));
        }
        // The percentage uses the uncapped meter and is replaced by the stone text while stone.
        bar.append(java.lang.String.format(java.util.Locale.ROOT, " %d%%  %d/%d",
                (int) Math.round(meter * 100), context.data.func_74762_e(CAUGHT), target));
        line.func_230529_a_(new net.minecraft.util.text.StringTextComponent(
                stone ? "  stone... breathe" : bar.toString())
                .func_240699_a_(stone ? net.minecraft.util.text.TextFormatting.RED
                        : net.minecraft.util.text.TextFormatting.WHITE));
        if (!stone && !hint.isEmpty()) {
            line.func_230529_a_(new net.minecraft.util.text.StringTextComponent(hint)
                    .func_240701_a_(inGold ? net.minecraft.util.text.TextFormatting.GOLD
                            : net.minecraft.util.text.TextFormatting.GRAY,
                            net.minecraft.util.text.TextFormatting.BOLD));
        }
        context.player.func_146105_b(line, true);
    }

    private static void say(ChronicleHooks.Context context, String suffix,
                            net.minecraft.util.text.TextFormatting color, String fallback) {
        // Key is built from mission id, step id and suffix; when no text is registered for it, the
        // English fallback is sent.
        String key = "chronicle." + context.mission.id + "." + context.step.id + "." + suffix;
        String text = net.mcreator.iceeramen.systems.story.chronicle.ChronicleHookAccess.hasText(key)
                ? net.mcreator.iceeramen.systems.story.chronicle.ChronicleHookAccess.text(key, context.player)
                : fallback;
        context.player.func_146105_b(
                new net.minecraft.util.text.StringTextComponent(text)
                        .func_240699_a_(color), false);
    }

    /**
     * Falls back on null params, a missing key, or a non-numeric value, without reporting
     * anything.
     */
    static double number(JsonObject params, String name, double fallback) {
        if (params == null || !params.has(name)) {
            return fallback;
        }
        JsonElement value = params.get(name);
        return value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()
                ? value.getAsDouble() : fallback;
    }

    private static void checkNumber(JsonObject params, String name, double min, double max,
                                    boolean whole, java.util.List<String> problems) {
        // An absent parameter passes; defaults apply in tick.
        if (!params.has(name)) {
            return;
        }
        JsonElement value = params.get(name);
        if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()
                || value.getAsDouble() < min || value.getAsDouble() > max
                || (whole && value.getAsDouble() != Math.rint(value.getAsDouble()))) {
            problems.add(name + " must be " + (whole ? "a whole number" : "a number")
                    + " from " + trim(min) + " to " + trim(max));
        }
    }

    private static String trim(double value) {
        // Prints 4.0 as "4" but keeps 0.08 as "0.08".
        return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
    }
}
