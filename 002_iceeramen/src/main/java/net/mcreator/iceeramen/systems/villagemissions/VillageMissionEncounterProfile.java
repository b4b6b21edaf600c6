/*
 * Chooses hostile NPC templates for Village Mission checkpoints and objective combat, keyed to the
 * mission rank. hasCheckpointEncounter and attackerCount decide where attackers appear and how
 * many. template and combatTemplate both go through selectRankMatched. That method builds a
 * duplicate-free list of registered, spawn-active templates of the rank's tier, taken from a Duty
 * faction pool when one is returned and from the fallback table otherwise. Its start point rotates
 * by a seed from mission id, objective id and encounter index. validate makes these same calls
 * ahead of time, so a missing template throws during validation.
 */
package net.mcreator.iceeramen.systems.villagemissions;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplate;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplateRegistry;
import net.mcreator.iceeramen.systems.missions.ShinobiRankTier;
import net.mcreator.iceeramen.systems.villagemissions.duty.DutyEra;
import net.mcreator.iceeramen.systems.villagemissions.duty.DutyFactions;

/**
 * Deterministic checkpoint attacker composition used by Village Missions.
 *
 * <p>Every selected template must match the tier of the mission rank. Duty
 * faction pools are used when available; otherwise the per-rank fallback
 * table below is consulted.
 */
public final class VillageMissionEncounterProfile {
    /**
     * Row order follows rankIndex: D is 0, C is 1, B is 2, A is 3 and every other rank is 4; rows
     * differ in length.
     */
    private static final String[][] TEMPLATES = {
            {"bandit", "academy_deserter", "sand_bandit", "duty_bandit_lookout"},
            {"rogue_scout", "leaf_genin", "mist_scout", "wind_chunin", "duty_bandit_thug", "duty_smuggler"},
            {"cloud_chunin", "stone_chunin", "iburi_smoke_user", "jonin_rescue_guard", "duty_ronin", "duty_bandit_chief"},
            {"elite_ice_user", "jonin_water_user", "mission_cloud_storm_elite", "duty_ronin_blademaster", "duty_bandit_mercenary"},
            {"duty_outlaw_warlord", "duty_ronin_master", "duty_mist_hunter_captain"}
    };

    /** All template IDs of the per-rank fallback table, in rank order. */
    public static List<String> legacyRankPoolTemplateIds() {
        // A new list is built on each call, so callers may change it freely.
        List<String> ids = new ArrayList<>();
        // Flattens row by row, so all D ids come first, then all C ids, and so on.
        for (String[] rank : TEMPLATES) for (String id : rank) ids.add(id);
        return ids;
    }

    private VillageMissionEncounterProfile() {}

    /**
     * A null objective or an index outside the route yields false. For a four-waypoint route,
     * CAPTURE fights only at index 3, ESCORT at 1 to 3, and DELIVER, REACH and INTERACT at all
     * four; any other type gets none.
     */
    public static boolean hasCheckpointEncounter(VillageMissionDefinition.Objective objective,
                                                 int checkpointIndex) {
        if (objective == null || checkpointIndex < 0
                || checkpointIndex >= objective.route.size()) {
            return false;
        }
        if (objective.type == VillageMissionTypes.ObjectiveType.CAPTURE) {
            // Capture only has attackers at the final waypoint.
            return checkpointIndex == objective.route.size() - 1;
        }
        if (objective.type == VillageMissionTypes.ObjectiveType.ESCORT) {
            return checkpointIndex > 0; // no attackers at the starting waypoint
        }
        return objective.type == VillageMissionTypes.ObjectiveType.DELIVER
                || objective.type == VillageMissionTypes.ObjectiveType.REACH
                || objective.type == VillageMissionTypes.ObjectiveType.INTERACT;
    }

    /**
     * A null rank gives 1. Capture only differs at D, which gets 2 instead of 1: a D-rank capture
     * spawns 2, a D-rank delivery 1, and a B-rank of either kind 3.
     */
    public static int attackerCount(VillageMissionTypes.MissionRank rank,
                                    VillageMissionTypes.ObjectiveType objectiveType) {
        if (rank == null) {
            return 1;
        }
        if (objectiveType == VillageMissionTypes.ObjectiveType.CAPTURE) {
            return rank == VillageMissionTypes.MissionRank.D
                    || rank == VillageMissionTypes.MissionRank.C
                    ? 2 : rank == VillageMissionTypes.MissionRank.B
                    ? 3 : rank == VillageMissionTypes.MissionRank.A ? 4 : 5;
        }
        return rank == VillageMissionTypes.MissionRank.D ? 1
                : rank == VillageMissionTypes.MissionRank.C ? 2
                : rank == VillageMissionTypes.MissionRank.B ? 3
                : rank == VillageMissionTypes.MissionRank.A ? 4 : 5;
    }

    public static String actorKey(VillageMissionDefinition.Objective objective,
                                  int checkpointIndex,
                                  int attackerIndex) {
        if (objective == null) {
            throw new IllegalArgumentException(
                    "Checkpoint encounter actor key requires an objective.");
        }
        // attackerIndex is zero-based but the key is one-based, so objective "o1", checkpoint 2,
        // attacker 0 gives "o1_checkpoint_2_hostile_1".
        return objective.id + "_checkpoint_" + checkpointIndex
                + "_hostile_" + (attackerIndex + 1);
    }

    public static String actorPrefix(VillageMissionDefinition.Objective objective) {
        // Every key from actorKey for this objective starts with this prefix.
        return objective == null ? "" : objective.id + "_checkpoint_";
    }

    public static ShinobiNpcTemplate template(VillageMissionDefinition mission,
                                              VillageMissionDefinition.Objective objective,
                                              int checkpointIndex,
                                              int attackerIndex) {
        if (mission == null || objective == null) {
            throw new IllegalArgumentException(
                    "Checkpoint encounter template selection requires mission content.");
        }
        // The empty preferred id is skipped by addIfEligible, so checkpoint attackers come only
        // from the faction pool or the fallback row.
        return selectRankMatched(mission, objective, "", checkpointIndex, attackerIndex);
    }

    /**
     * Objective combat enemies must also obey the mission tier. The objective's
     * template ID is preferred only when its tier matches the mission rank;
     * the deterministic selector fills the rest from the matching tier.
     */
    public static ShinobiNpcTemplate combatTemplate(VillageMissionDefinition mission,
                                                    VillageMissionDefinition.Objective objective,
                                                    int enemyIndex) {
        if (mission == null || objective == null) {
            throw new IllegalArgumentException(
                    "Mission combat template selection requires mission content.");
        }
        // encounterIndex is fixed at 0, so all combat enemies of one objective share one rotation
        // and only enemyIndex walks through it.
        return selectRankMatched(
                mission, objective, objective.templateId, 0, enemyIndex);
    }

    /**
     * Validates that every checkpoint and combat encounter of an enabled
     * mission can select an eligible template.
     */
    public static void validate(VillageMissionDefinition mission) {
        // Null or disabled missions are never checked.
        if (mission == null || !mission.enabled) {
            return;
        }
        // Missions spanning several eras are validated once per era.
        if (mission.eras.size() > 1) {
            for (DutyEra era : mission.eras) {
                // Each era is checked on the mission returned by withEra for that era, so a
                // faction pool missing in any era is caught.
                validateOneEra(mission.withEra(era));
            }
            return;
        }
        validateOneEra(mission);
    }

    private static void validateOneEra(VillageMissionDefinition mission) {
        for (VillageMissionDefinition.Objective objective : mission.objectives) {
            for (int checkpointIndex = 0; checkpointIndex < objective.route.size();
                 checkpointIndex++) {
                if (!hasCheckpointEncounter(objective, checkpointIndex)) {
                    continue;
                }
                // Only the count matters here; the attacker index is what varies the pick.
                int count = attackerCount(mission.rank, objective.type);
                for (int attackerIndex = 0; attackerIndex < count; attackerIndex++) {
                    // The result is discarded; the call is made for the exception it throws when
                    // no template fits.
                    template(mission, objective, checkpointIndex, attackerIndex);
                }
            }
        }
        for (VillageMissionDefinition.Objective objective : mission.objectives) {
            // Only ELIMINATE and DEFEND objectives without authored actors draw combat templates.
            if ((objective.type == VillageMissionTypes.ObjectiveType.ELIMINATE
                    || objective.type == VillageMissionTypes.ObjectiveType.DEFEND)
                    && objective.actors.isEmpty()) {
                // Math.max keeps at least one check, so a target of 0 still validates one enemy.
                for (int enemyIndex = 0; enemyIndex < Math.max(1, objective.target);
                     enemyIndex++) {
                    combatTemplate(mission, objective, enemyIndex);
                }
            }
        }
    }

    private static ShinobiNpcTemplate selectRankMatched(
            VillageMissionDefinition mission,
            VillageMissionDefinition.Objective objective,
            String preferredTemplateId,
            int encounterIndex,
            int enemyIndex) {
        // The tier is looked up by the rank's enum name, so rank and tier names must match.
        ShinobiRankTier expected = ShinobiRankTier.byName(mission.rank.name());
        List<ShinobiNpcTemplate> choices = new ArrayList<>();
        // Added first so that, when eligible, the preferred template sits at index 0 and enemy 0
        // receives it.
        addIfEligible(choices, preferredTemplateId, expected);
        // Int arithmetic may overflow and wrap; floorMod below still yields a non-negative start
        // for negative seeds.
        int seed = mission.id.toString().hashCode();
        seed = 31 * seed + objective.id.hashCode();
        seed = 31 * seed + encounterIndex;
        List<ShinobiNpcTemplate> faction = DutyFactions.pool(mission, expected);
        // A non-null pool, even an empty one, never falls back to the table; an empty pool leaves
        // only the preferred template or throws.
        if (faction != null) {
            int start = faction.isEmpty() ? 0 : Math.floorMod(seed, faction.size());
            for (int step = 0; step < faction.size(); step++) {
                // With a pool of 3 and floorMod(seed, 3) equal to 1, entries are tried in the
                // order 1, 2, 0.
                addIfEligible(choices, faction.get((start + step) % faction.size()).getId(),
                        expected);
            }
            if (choices.isEmpty()) {
                throw new IllegalStateException("Mission " + mission.id
                        + " has no " + expected.name() + "-rank Duty faction for era "
                        + (mission.eras.isEmpty() ? "?" : mission.eras.get(0).name())
                        + (mission.region.isEmpty() ? "" : " in " + mission.region) + ".");
            }
            // Indexes wrap: with 2 choices, enemies 0, 1, 2 get choices 0, 1, 0.
            return choices.get(Math.floorMod(enemyIndex, choices.size()));
        }
        // For a B mission the row holds 6 ids; a seed of 8 gives start 2 and the order 2, 3, 4, 5,
        // 0, 1.
        String[] pool = TEMPLATES[rankIndex(mission.rank)];
        int start = Math.floorMod(seed, pool.length);
        for (int step = 0; step < pool.length; step++) {
            addIfEligible(choices, pool[(start + step) % pool.length], expected);
        }
        if (choices.isEmpty()) {
            throw new IllegalStateException("Mission " + mission.id
                    + " has no active " + expected.name() + "-rank NPC templates.");
        }
        return choices.get(Math.floorMod(enemyIndex, choices.size()));
    }

    private static void addIfEligible(List<ShinobiNpcTemplate> choices,
                                      String templateId,
                                      ShinobiRankTier expected) {
        // Null or blank ids are ignored, which is how template passes no preference.
        if (templateId == null || templateId.trim().isEmpty()) return;
        ShinobiNpcTemplate template =
                ShinobiNpcTemplateRegistry.find(templateId);
        // Unregistered, inactive or wrong-tier ids are dropped silently; only an empty final list
        // throws.
        if (template == null || !template.isActiveForSpawning()
                || template.getTier() != expected) {
            return;
        }
        // Comparing by id stops the preferred template from appearing twice when the pool also
        // contains it.
        for (ShinobiNpcTemplate existing : choices) {
            if (existing.getId().equals(template.getId())) return;
        }
        choices.add(template);
    }

    /**
     * Any rank other than D, C, B or A maps to the last row.
     */
    private static int rankIndex(VillageMissionTypes.MissionRank rank) {
        return rank == VillageMissionTypes.MissionRank.D ? 0
                : rank == VillageMissionTypes.MissionRank.C ? 1
                : rank == VillageMissionTypes.MissionRank.B ? 2
                : rank == VillageMissionTypes.MissionRank.A ? 3 : 4;
    }
}
