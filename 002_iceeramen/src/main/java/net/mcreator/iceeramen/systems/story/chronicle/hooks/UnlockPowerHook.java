/*
 * Lets a story step decide when a power unlocks and hands the unlock itself to
 * PowerChainGate.release. tick completes only when a release reports done, and stores a done flag
 * so later ticks return at once. Between attempts, step data keeps the earliest tick for the next
 * attempt and the last waiting reason, which progress shows. autopilot stages a key holder once,
 * calls release with its last argument true, and clears the wait so the next tick checks right
 * away. The announcement goes out only on the tick that first records success.
 */
package net.mcreator.iceeramen.systems.story.chronicle.hooks;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.mcreator.iceeramen.systems.progression.PowerChainGate;
import net.mcreator.iceeramen.systems.story.chronicle.ChronicleHookAccess;
import net.mcreator.iceeramen.systems.story.chronicle.ChronicleHooks;
import net.mcreator.iceeramen.systems.story.chronicle.ChroniclePowerKeys;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.util.text.TextFormatting;

/**
 * unlock_power(power) — the story decides when a power unlocks; the unlock
 * itself is done by {@link PowerChainGate}.
 *
 * The step only completes once the release reports done. Until then it records
 * why it is waiting and retries every {@link #RETRY_TICKS} ticks.
 */
public final class UnlockPowerHook implements ChronicleHooks.Hook {
    static final String DONE_KEY = "unlocked";
    static final String NEXT = "next";
    static final String WHY = "why";
    static final String STAGED = "autopilot_staged";
    /**
     * For example, a failed attempt at tick 1000 holds off the next one until tick 1040.
     */
    static final long RETRY_TICKS = 40;

    @Override
    public List<String> validate(JsonObject params) {
        List<String> problems = new ArrayList<>();
        String power = ChroniclePowerKeys.power(params);
        if (power == null) problems.add("needs \"power\": one of " + PowerChainGate.powers());
        else if (!PowerChainGate.isPower(power)) problems.add("power " + power + " is not a power chain (" + PowerChainGate.powers() + ")");
        for (Map.Entry<String, JsonElement> e : params.entrySet()) {
            if (!"power".equals(e.getKey())) problems.add("unknown parameter " + e.getKey());
        }
        return problems;
    }

    @Override
    public boolean runsOnCredit() {
        return true;
    }

    @Override
    @Nullable
    public String tick(ChronicleHooks.Context ctx) {
        if (ctx.data.func_74767_n(DONE_KEY)) return "+";

        long now = ctx.now();
        // Ticks that fall before the stored next-attempt time do no work at all.
        if (now < ctx.data.func_74763_f(NEXT)) return null;

        String power = ChroniclePowerKeys.power(ctx.params);
        if (power == null) return "+"; // validated at load; belt and braces

        PowerChainGate.Release result = null;
        // An exception leaves result null, so it is treated as a failed attempt and retried, not
        // passed on out of tick.
        try {
            result = PowerChainGate.release(ctx.player, power, false);
        } catch (RuntimeException e) {
            IceeramenMod.LOGGER.error("Chronicle {}.{}: unlocking {} failed", ctx.mission.id, ctx.step.id, power, e);
        }
        if (result != null && result.done) {
            ctx.data.func_74757_a(DONE_KEY, true);
            // Removing the reason clears the waiting line from progress once the power is
            // unlocked.
            ctx.data.func_82580_o(WHY);
            announce(ctx, power);
            return "+";
        }
        // Not ready or the unlock failed: record why for the progress line,
        // and try again shortly.
        String why = result == null ? "the unlock failed; trying again" : result.note;
        // Callers are told about a change only when the reason text differs, so the same note
        // repeated every 40 ticks does not trigger again.
        if (!why.equals(ctx.data.func_74779_i(WHY))) {
            ctx.data.func_74778_a(WHY, why);
            ChronicleHookAccess.changed(ctx.player, "power unlock waiting");
        }
        ctx.data.func_74772_a(NEXT, now + RETRY_TICKS);
        return null;
    }

    @Override
    @Nullable
    public String progress(ChronicleHooks.Context ctx) {
        String why = ctx.data.func_74779_i(WHY);
        // The line shows only while a reason is stored and disappears once tick removes it.
        return why.isEmpty() ? null : "Waiting: " + why;
    }

    @Override
    public void autopilot(ChronicleHooks.Context ctx) {
        String power = ChroniclePowerKeys.power(ctx.params);
        if (power == null || ctx.data.func_74767_n(DONE_KEY)) return;
        // Stage the key holder only once per step.
        if (!ctx.data.func_74767_n(STAGED)) {
            ctx.data.func_74757_a(STAGED, true);
            // The flag is set before staging, so even if staging throws it is not tried again for
            // this step.
            PowerChainGate.stageKeyHolderForAutopilot(ctx.player, power);
        }
        // The result is ignored here; tick's next call does the checking and completion.
        PowerChainGate.release(ctx.player, power, true);
        ctx.data.func_74772_a(NEXT, 0L); // let the next tick check right away
    }

    private static void announce(ChronicleHooks.Context ctx, String power) {
        String name = PowerChainGate.displayName(power);
        ctx.player.func_146105_b(new StringTextComponent("Power unlocked: ")
                .func_240699_a_(TextFormatting.GOLD)
                .func_230529_a_(new StringTextComponent(name).func_240699_a_(TextFormatting.YELLOW))
                .func_230529_a_(new StringTextComponent(" (Progression tab)").func_240699_a_(TextFormatting.GRAY)), false);
        try {
            IceeMenuNetwork.sendDropNotification(ctx.player, name, "Power unlocked", "POWER", 0xFFE0A040, 1);
        } catch (RuntimeException ignored) {
            // A missing notification must never become a missing power.
        }
    }
}
