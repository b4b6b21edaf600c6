package net.mcreator.iceeramen.systems.villagemissions;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.progression.ProgressionSystem;
import net.minecraft.entity.player.ServerPlayerEntity;

/**
 * Computes the level assigned to each temporary mission NPC without changing a
 * player's progression: the higher of the mission's minimum level and the
 * player's level, clamped to the NPC level range.
 */
public final class VillageMissionDifficulty {
    private VillageMissionDifficulty() {
    }

    /**
     * A null mission uses minimum 1; a null player uses the mission minimum. Example: minimum 5
     * with player level 3 gives 5 before clamping.
     */
    public static int effectiveNpcLevel(VillageMissionDefinition mission,
            ServerPlayerEntity player) {
        int minimum = mission == null ? 1 : mission.minimumLevel;
        int playerLevel = player == null ? minimum : ProgressionSystem.getLevel(player);
        return ShinobiNpcEntity.CustomEntity.clampNpcLevel(Math.max(minimum, playerLevel));
    }

    public static boolean usesSplitWaves(VillageMissionDefinition.Objective objective) {
        if (objective == null)
            return false;
        // Objectives with a target of 6, 8 or 10 arrive in two waves.
        return objective.target == 6 || objective.target == 8 || objective.target == 10;
    }

    /**
     * Example: target 8 gives a first wave of 4. Other targets use the whole target, and null
     * gives 0.
     */
    public static int firstWaveSize(VillageMissionDefinition.Objective objective) {
        if (usesSplitWaves(objective))
            return objective.target / 2;
        return objective == null ? 0 : objective.target;
    }

    /**
     * Returns the highest number of enemies allowed to exist for the given progress.
     * Split objectives allow the first wave until that many have been defeated, then
     * the whole target; other objectives always allow the whole target.
     */
    public static int spawnLimit(VillageMissionDefinition.Objective objective, int progress) {
        if (objective == null)
            return 0;
        // Progress is clamped to 0..target.
        int current = Math.max(0, Math.min(objective.target, progress));
        if (!usesSplitWaves(objective))
            return objective.target;
        // Example: target 8 gives 4 while progress is 0–3, then 8 once 4 are defeated.
        return current < firstWaveSize(objective) ? firstWaveSize(objective) : objective.target;
    }
}
