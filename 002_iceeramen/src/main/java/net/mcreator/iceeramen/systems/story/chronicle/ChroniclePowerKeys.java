package net.mcreator.iceeramen.systems.story.chronicle;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightScriptRegistry;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightSpec;
import net.mcreator.iceeramen.systems.missions.storytemplates.LaunchStoryTemplatesPower;
import net.mcreator.iceeramen.systems.progression.PowerChainGate;
import net.minecraft.entity.player.ServerPlayerEntity;

/**
 * One point of truth for what (if anything) gates a Chronicle power mission.
 *
 * <p>A mission delivers a power when one of its HOOK steps carries the
 * {@link #UNLOCK_HOOK} hook with a {@link #POWER_PARAM} parameter. Entry into
 * a POWER mission is blocked by the Power-Key system's own reasons for each
 * delivered power, and by any fight step whose skin is still missing.
 */
public final class ChroniclePowerKeys {

    /** The hook every power-revealing node carries. */
    public static final String UNLOCK_HOOK = "unlock_power";
    public static final String POWER_PARAM = "power";

    private ChroniclePowerKeys() { }

    /**
     * Why this player can't enter this mission yet — empty = open.
     */
    public static List<String> blockers(@Nullable ServerPlayerEntity player, ChronicleMission mission) {
        // Only POWER missions are gated; a missing player or mission also reads as open.
        if (player == null || mission == null || mission.kind != ChronicleArc.Kind.POWER) {
            return Collections.emptyList();
        }
        List<String> out = new ArrayList<>();
        for (String power : powers(mission)) {
            // A gate that throws becomes a blocker, so a failed check keeps the mission closed
            // instead of letting the player in.
            try {
                out.addAll(PowerChainGate.keyBlockers(player, power));
            } catch (RuntimeException broken) {
                IceeramenMod.LOGGER.error("Power chain gate failed for {} on {}",
                        player.func_195047_I_(), mission.id, broken);
                out.add("power key check failed (" + power + ")");
            }
        }
        // A fight whose skin is still missing blocks the mission.
        for (ChronicleMission.Step step : mission.steps) {
            if (step.fight == null) continue;
            try {
                // A step without its own variant resolves the fight under the mission id.
                NpcFightSpec spec = NpcFightScriptRegistry.resolve(step.fight,
                        step.variant != null ? step.variant : mission.id);
                String skin = spec == null ? null : LaunchStoryTemplatesPower.missingSkin(spec.template);
                if (skin != null) out.add("waiting for the " + skin + " skin (an original draft awaiting review)");
            } catch (RuntimeException ignored) {
                // resolution failures are skipped here so this check never throws
            }
        }
        return out;
    }

    /** Ordered, de-duplicated powers the mission delivers. */
    public static List<String> powers(ChronicleMission mission) {
        List<String> out = new ArrayList<>();
        for (ChronicleMission.Step step : mission.steps) {
            String power = power(step);
            // Keeps first-seen order, so steps revealing a, b, a give [a, b].
            if (power != null && !out.contains(power)) out.add(power);
        }
        return out;
    }

    /** The power a step unlocks, or null for non-reveal steps. */
    @Nullable
    public static String power(ChronicleMission.Step step) {
        if (step == null || step.type != ChronicleMission.StepType.HOOK
                || !UNLOCK_HOOK.equals(step.hook)) return null;
        return power(step.params);
    }

    /**
     * Reads the power name from hook params; a missing key, JSON null, number or object all give
     * null.
     */
    @Nullable
    public static String power(@Nullable JsonObject params) {
        if (params == null || !params.has(POWER_PARAM)) return null;
        JsonElement value = params.get(POWER_PARAM);
        // Only a JSON string counts, so {"power": 3} is not a reveal.
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()
                ? value.getAsString() : null;
    }

    /** The POWER mission that reveals {@code power} — null if none exists. */
    @Nullable
    public static ChronicleMission missionFor(String power) {
        if (power == null) return null;
        // If several POWER missions reveal the same power, the first one the snapshot's map yields
        // wins.
        for (ChronicleMission mission : ChronicleRegistry.snapshot().missions.values()) {
            if (mission.kind == ChronicleArc.Kind.POWER && powers(mission).contains(power)) return mission;
        }
        return null;
    }

    /** The revealing mission's title, or null if no mission reveals {@code power}. */
    @Nullable
    public static String missionTitle(String power) {
        // Null also when power is null, since missionFor returns null for it.
        ChronicleMission mission = missionFor(power);
        return mission == null ? null : ChronicleText.get(mission.titleKey());
    }
}
