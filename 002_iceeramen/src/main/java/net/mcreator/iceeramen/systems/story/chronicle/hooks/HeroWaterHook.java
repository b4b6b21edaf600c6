/*
 * Story chronicle hook that gives a player a timed boost or its aftermath, chosen by the phase
 * param. validate checks the params object and returns readable problems, where an empty list
 * means it is valid. tick refills raw chakra and applies strength, resistance and speed for drink;
 * for any other phase it applies weakness, slowness and hunger instead. Every effect uses the same
 * duration in ticks, amplifier 0 and the SOURCE tag.
 */
package net.mcreator.iceeramen.systems.story.chronicle.hooks;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.systems.progression.StatusController;
import net.mcreator.iceeramen.systems.story.chronicle.ChronicleHooks;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.util.text.TextFormatting;

/**
 * The Hero Water hook.
 *
 * Params: seconds (the length of the effects, default 90), phase (drink
 * refills chakra and grants strength, resistance and speed; price applies
 * weakness, slowness and hunger).
 */
public final class HeroWaterHook implements ChronicleHooks.Hook {
    public static final String ID = "hero_water";

    /**
     * Passed to every StatusController call in tick so the effects carry one shared tag.
     */
    static final String SOURCE = "chronicle_hero_water";
    /**
     * The only keys validate accepts; any other key adds a problem.
     */
    private static final String[] PARAMS = {"phase", "seconds"};

    @Override
    public List<String> validate(JsonObject params) {
        List<String> problems = new ArrayList<>();
        for (Map.Entry<String, JsonElement> entry : params.entrySet()) {
            boolean known = false;
            for (String allowed : PARAMS) {
                // The loop does not stop at a match: it ORs every comparison, and a single match
                // is enough.
                known |= allowed.equals(entry.getKey());
            }
            if (!known) {
                problems.add("unknown parameter " + entry.getKey());
            }
        }
        String phase = RaceHook.string(params, "phase");
        // phase is required, while seconds is optional.
        if (!"drink".equals(phase) && !"price".equals(phase)) {
            problems.add("phase must be drink or price");
        }
        if (params.has("seconds")) {
            JsonElement value = params.get("seconds");
            // Example: 90 passes, 90.5 fails the rint check, and 5 or 700 fail the range check.
            if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()
                    || value.getAsDouble() < 10 || value.getAsDouble() > 600
                    || value.getAsDouble() != Math.rint(value.getAsDouble())) {
                problems.add("seconds must be a whole number from 10 to 600");
            }
        }
        return problems;
    }

    @Override
    @Nullable
    public String tick(ChronicleHooks.Context context) {
        ServerPlayerEntity player = context.player;
        int seconds = RaceHook.integer(context.params, "seconds", 90);
        // Converts seconds at 20 ticks per second, so the default 90 gives 1800 ticks.
        int ticks = seconds * 20;
        // Any phase other than drink, including a missing one, falls through to the price branch
        // below.
        if ("drink".equals(RaceHook.string(context.params, "phase"))) {
            JutsuCombatService.refillPlayerRawChakra(player, "chronicle hero water");
            StatusController.applyStrength(player, ticks, 0, SOURCE);
            StatusController.applyResistance(player, ticks, 0, SOURCE);
            StatusController.applyMovementSpeed(player, ticks, 0, SOURCE);
            player.field_70170_p.func_184133_a(null, player.func_233580_cy_(), SoundEvents.field_187664_bz,
                    SoundCategory.PLAYERS, 1.0F, 0.8F);
            player.func_146105_b(new StringTextComponent("The Hero Water burns through you: your chakra roars back.")
                    .func_240699_a_(TextFormatting.AQUA), true);
            return "+";
        }
        // The price: weakness, slowness and hunger for the same duration.
        StatusController.applyWeakness(player, ticks, 0, SOURCE);
        StatusController.applyMovementSlow(player, ticks, 0, SOURCE);
        StatusController.applyHunger(player, ticks, 0, SOURCE);
        player.func_146105_b(new StringTextComponent("The surge fades and leaves you hollow.")
                .func_240699_a_(TextFormatting.GRAY), true);
        return "+";
    }
}
