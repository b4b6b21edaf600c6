/*
 * Grants a per-village item set once per mission step. tick builds a receipt flag from the
 * lowercased mission id and the step id, returns at once if the player already has that flag, and
 * otherwise picks the player's village entry or the "else" entry. The flag is set before any item
 * is granted; an item that throws is logged and skipped while the others still go through.
 * validate checks keys against the village list of VillageBranchHook and each item against an
 * iceeramen: id with a count of 1 to 64.
 */
package net.mcreator.iceeramen.systems.story.chronicle.hooks;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.systems.progression.RewardGrantService;
import net.mcreator.iceeramen.systems.story.chronicle.ChronicleHookAccess;
import net.mcreator.iceeramen.systems.story.chronicle.ChronicleHooks;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.util.text.TextFormatting;

/**
 * village_gift — grants items depending on the player's village:
 * {"LEAF": {"iceeramen:ceramic_kunai": 5}, "else": {...}}. Grants once;
 * the receipt flag keeps a rerun from granting a second set.
 */
public final class VillageGiftHook implements ChronicleHooks.Hook {
    public static final String ID = "village_gift";

    @Override
    public List<String> validate(JsonObject params) {
        List<String> problems = new ArrayList<>();
        for (Map.Entry<String, JsonElement> e : params.entrySet()) {
            if (!VillageBranchHook.VILLAGES.contains(e.getKey()) && !"else".equals(e.getKey())) {
                problems.add("unknown key " + e.getKey());
                continue;
            }
            if (!e.getValue().isJsonObject()) {
                problems.add(e.getKey() + " must be {\"iceeramen:item\": count}");
                continue;
            }
            for (Map.Entry<String, JsonElement> item : e.getValue().getAsJsonObject().entrySet()) {
                // Item keys must begin with "iceeramen:" followed by lowercase letters, digits,
                // underscores, dots, slashes or hyphens.
                if (!item.getKey().matches("iceeramen:[a-z0-9_./\\-]+"))
                    problems.add(e.getKey() + ": " + item.getKey() + " is not an iceeramen: item");
                // A count must be a number whose integer value is between 1 and 64.
                boolean count = item.getValue().isJsonPrimitive() && item.getValue().getAsJsonPrimitive().isNumber()
                        && item.getValue().getAsInt() >= 1 && item.getValue().getAsInt() <= 64;
                if (!count) problems.add(e.getKey() + ": " + item.getKey() + " needs a count 1-64");
            }
        }
        return problems;
    }

    @Override
    public boolean runsOnCredit() {
        return true;
    }

    @Override
    @Nullable
    public String tick(ChronicleHooks.Context c) {
        // For example, mission "M1" with step "s_gift" gives "m1.gift.s_gift"; only the mission id
        // is lowercased.
        String receipt = c.mission.id.toLowerCase(Locale.ROOT) + ".gift." + c.step.id;
        if (ChronicleHookAccess.hasFlag(c.player, receipt)) return "+";
        String village = ChronicleHookAccess.village(c.player);
        JsonElement own = village == null ? null : c.params.get(village);
        JsonElement gift = own != null ? own : c.params.get("else");
        // Setting the flag before granting means that a rerun, even after a failure partway
        // through, never grants a second set.
        ChronicleHookAccess.setFlag(c.player, receipt, true);
        // With neither a village entry nor "else", the step completes with nothing granted, but
        // the receipt is still recorded.
        if (gift == null || !gift.isJsonObject()) return "+";
        for (Map.Entry<String, JsonElement> item : gift.getAsJsonObject().entrySet()) {
            try {
                // Removes the "iceeramen:" prefix, so "iceeramen:ceramic_kunai" with 5 is granted
                // as ceramic_kunai and shown as "Received: 5x ceramic kunai".
                RewardGrantService
                        .grantItem(c.player, item.getKey().substring("iceeramen:".length()), item.getValue().getAsInt());
                c.player.func_146105_b(new StringTextComponent("Received: "
                        + item.getValue().getAsInt() + "x " + item.getKey().substring("iceeramen:".length()).replace('_', ' '))
                        .func_240699_a_(TextFormatting.GOLD), false);
            } catch (RuntimeException e) {
                // Only the message is logged, and the loop goes on with the remaining items.
                IceeramenMod.LOGGER.warn("Chronicle gift {} in {}.{} failed: {}", item.getKey(), c.mission.id, c.step.id, e.getMessage());
            }
        }
        return "+";
    }
}
