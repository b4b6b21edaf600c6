package net.mcreator.iceeramen.systems.story.chronicle;

import java.util.ArrayList;
import java.util.Locale;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.missions.fight.StoryPowerCurve;
import net.mcreator.iceeramen.systems.missions.fight.StoryPowerService;
import net.mcreator.iceeramen.systems.missions.fight.StoryScalingPolicy;
import net.mcreator.iceeramen.systems.progression.ProgressionSystem;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraftforge.common.util.Constants;

/**
 * The story modes (Shinobi, the designed fight, and Legend), as actions on the tab's fight card and as
 * commands.
 *
 * <p>The choice is remembered per mission id, with a default choice for missions started later.</p>
 */
public final class StoryDifficulty {
    /**
     * The key in the chronicle root holding the per-mission choices and the default entry.
     */
    static final String MODES = "modes";
    /** The key of the default mode in the modes map. */
    static final String DEFAULT_KEY = "*";

    /** Action-key prefixes: mode for the active mission / default for missions started later. */
    public static final String ACTION_MISSION = "mode.";
    public static final String ACTION_DEFAULT = "mode_default.";

    private StoryDifficulty() {
    }

    /**
     * A null action is never a mode action. Note that "mode_default." does not start with "mode.",
     * so the two prefixes never overlap.
     */
    static boolean isAction(@Nullable String action) {
        return action != null && (action.startsWith(ACTION_MISSION) || action.startsWith(ACTION_DEFAULT));
    }

    /**
     * Strict mode parse for command input: null for anything unknown, so a typo is refused. Retired modes are
     * checked before this call (see {@link StoryScalingPolicy.Mode#isRetired}).
     */
    @Nullable
    public static StoryScalingPolicy.Mode parseStrict(@Nullable String name) {
        // A null name is treated as unknown.
        if (name == null) {
            return null;
        }
        // Input is trimmed and lowercased before it is compared with each mode's command name, so
        // " LEGEND " matches legend.
        String word = name.trim().toLowerCase(Locale.ROOT);
        for (StoryScalingPolicy.Mode mode : StoryScalingPolicy.Mode.values()) {
            if (mode.commandName().equals(word)) {
                return mode;
            }
        }
        return null;
    }

    /** Apply one mode action. Returns a failure line, or null when it took. */
    @Nullable
    static String onAction(ServerPlayerEntity player, String action, String missionId) {
        // The mode word follows the prefix. "mode_default.legend" sets the default to legend.
        // "mode.legend" sets it for missionId.
        boolean asDefault = action.startsWith(ACTION_DEFAULT);
        String word = action.substring((asDefault ? ACTION_DEFAULT : ACTION_MISSION).length());
        if (StoryScalingPolicy.Mode.isRetired(word)) {
            return REMOVED;
        }
        return pick(player, asDefault ? null : missionId, parseStrict(word));
    }

    /** The refusal for a retired mode. */
    public static final String REMOVED = "The Hero mode was removed. Story missions play in Shinobi (the "
            + "default) or Legend.";

    /**
     * Set the mode for a mission (or the default when {@code missionId} is null). Refuses an unknown mode
     * and a mission id the chronicle does not know. Returns a failure line, or null when it took.
     */
    @Nullable
    public static String pick(ServerPlayerEntity player, @Nullable String missionId,
                               @Nullable StoryScalingPolicy.Mode mode) {
        // Only a named mission id is checked against the registry. The default, where missionId is
        // null, needs no check.
        if (mode == null) {
            return "That isn't a story mode.";
        }
        if (missionId != null && ChronicleRegistry.mission(missionId) == null) {
            return "That story isn't known.";
        }
        choose(player, missionId, mode);
        return null;
    }

    /** Whether this mission has its own stored mode (false = it plays the default). */
    static boolean hasOwnChoice(ServerPlayerEntity player, String missionId) {
        CompoundNBT root = ChronicleState.peek(player);
        return root != null && root.func_74775_l(MODES).func_150297_b(missionId, Constants.NBT.TAG_STRING);
    }

    /**
     * The fight's mode: a step's explicit mode wins; everything else follows the player's per-mission choice,
     * falling back to the default choice.
     */
    public static StoryScalingPolicy.Mode modeFor(ServerPlayerEntity player, @Nullable ChronicleMission mission,
                                                  @Nullable ChronicleMission.Step step) {
        // A step's own mode overrides even the player's per-mission choice.
        if (step != null && step.mode != null) {
            return StoryScalingPolicy.Mode.parseOrDefault(step.mode);
        }
        return chosen(player, mission == null ? null : mission.id);
    }

    /** The player's chosen mode: the per-mission choice, else the default choice, else Shinobi. */
    public static StoryScalingPolicy.Mode chosen(ServerPlayerEntity player, @Nullable String missionId) {
        CompoundNBT root = ChronicleState.peek(player);
        // With no modes compound, every mission plays Shinobi.
        if (root == null || !root.func_150297_b(MODES, Constants.NBT.TAG_COMPOUND)) {
            return StoryScalingPolicy.Mode.SHINOBI;
        }
        CompoundNBT modes = root.func_74775_l(MODES);
        // Only a string entry counts as a per-mission choice. Anything else falls through to the
        // default entry.
        if (missionId != null && modes.func_150297_b(missionId, Constants.NBT.TAG_STRING)) {
            return StoryScalingPolicy.Mode.parseOrDefault(modes.func_74779_i(missionId));
        }
        return StoryScalingPolicy.Mode.parseOrDefault(modes.func_74779_i(DEFAULT_KEY));
    }

    /**
     * Set the chosen mode for a mission (or the default for missions not yet started when
     * {@code missionId} is null), then let the Legend seal react to the change against the active mission's
     * previous mode.
     */
    public static void choose(ServerPlayerEntity player, @Nullable String missionId, StoryScalingPolicy.Mode mode) {
        CompoundNBT root = ChronicleState.root(player);
        String activeMission = ChronicleState.activeMission(root);
        // The active mission's mode is read before any write, so the seal compares against the
        // previous mode.
        StoryScalingPolicy.Mode before = activeMission == null ? null : chosen(player, activeMission);
        CompoundNBT modes = root.func_74775_l(MODES);
        String key = missionId == null ? DEFAULT_KEY : missionId;
        // The default is read before this write. With a Legend default, choosing Shinobi for
        // mission X stores "SHINOBI" under X. With a Shinobi default, X's entry is removed.
        boolean shinobiDefault = StoryScalingPolicy.Mode.parseOrDefault(modes.func_74779_i(DEFAULT_KEY))
                == StoryScalingPolicy.Mode.SHINOBI;
        if (mode == StoryScalingPolicy.Mode.SHINOBI && (missionId == null || shinobiDefault)) {
            // Shinobi as the default, or under a Shinobi default, needs no stored entry.
            // Under a Legend default a mission's Shinobi choice is stored explicitly.
            modes.func_82580_o(key);
        } else {
            modes.func_74778_a(key, mode.name());
        }
        // The compound read above may be a fresh one if none was stored, so it is put back.
        root.func_218657_a(MODES, modes);
        ChronicleState.touch(root);
        ChronicleLegendSeal.onModeChosen(player, root, before);
        // Cached cards show the mode, so drop them.
        StoryCoopHud.invalidate(player.func_110124_au());
        ChronicleProgress.changed(player, "Chronicle mode");
    }

    /**
     * Remove stored modes that are no longer real: a retired default is dropped; a retired per-mission entry
     * is dropped under a Shinobi default and set to Shinobi otherwise. Returns whether anything changed so
     * the caller can write the save back.
     */
    static boolean dropRetired(CompoundNBT root) {
        // Example: a retired default is removed, which makes the default Shinobi, and then a
        // retired per-mission entry is removed too. Under a Legend default, that entry becomes
        // "SHINOBI" instead.
        if (!root.func_150297_b(MODES, Constants.NBT.TAG_COMPOUND)) {
            return false;
        }
        CompoundNBT modes = root.func_74775_l(MODES);
        boolean changed = false;
        if (modes.func_74764_b(DEFAULT_KEY) && !current(modes.func_74779_i(DEFAULT_KEY))) {
            modes.func_82580_o(DEFAULT_KEY);
            changed = true;
        }
        // The default is read after a retired default has been removed.
        boolean shinobiDefault = !modes.func_74764_b(DEFAULT_KEY)
                || StoryScalingPolicy.Mode.parseOrDefault(modes.func_74779_i(DEFAULT_KEY)) == StoryScalingPolicy.Mode.SHINOBI;
        // The keys are copied because entries are removed or rewritten inside the loop.
        for (String key : new ArrayList<>(modes.func_150296_c())) {
            if (DEFAULT_KEY.equals(key) || current(modes.func_74779_i(key))) {
                continue;
            }
            if (shinobiDefault) {
                modes.func_82580_o(key);
            } else {
                modes.func_74778_a(key, StoryScalingPolicy.Mode.SHINOBI.name());
            }
            changed = true;
        }
        if (changed) {
            root.func_218657_a(MODES, modes);
        }
        return changed;
    }

    /** Whether a stored name is still a real mode. */
    private static boolean current(String stored) {
        for (StoryScalingPolicy.Mode mode : StoryScalingPolicy.Mode.values()) {
            if (mode.name().equals(stored)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The level a solo Eliminate team must reach: what the player's chosen mode asks of Effective Power on
     * this mission's power curve, expressed as a level. Without a curve, the player's own level (at least 1).
     */
    public static int eliminateLevel(ServerPlayerEntity player, @Nullable ChronicleMission mission) {
        // A null mission or a curve below 1 returns the player's level, raised to at least 1. A
        // level-0 player gets 1.
        int curve = mission == null ? -1 : StoryPowerCurve.expected(mission.id);
        if (curve < 1) {
            return Math.max(1, ProgressionSystem.getLevel(player));
        }
        StoryScalingPolicy.Result result = StoryScalingPolicy.scale(
                StoryPowerService.effectivePower(player), StoryScalingPolicy.Challenge.of(curve),
                StoryScalingPolicy.Team.solo(), chosen(player, mission.id));
        return result.level;
    }
}
