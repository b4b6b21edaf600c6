/*
 * Builds a fixed, ordered catalogue of mission definitions once, in the static initializer, and
 * then answers id lookups and per-tier lists from it. Each add helper fixes one objective type and
 * forwards to add, which keys the shared map by mission id. Daily targets are scaled by the tuning
 * multiplier when they are registered. Village PvP missions are generated for each tier from the
 * village list. After class loading, the map is only read, so every accessor sees the same
 * contents in registration order.
 */
package net.mcreator.iceeramen.systems.missions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class ShinobiMissionRegistry {
    /**
     * A LinkedHashMap keeps insertion order, so all(), ids() and the tier filters list missions in
     * the order the static block adds them rather than in hash order.
     */
    private static final Map<String, ShinobiMissionDefinition> MISSIONS = new LinkedHashMap<>();
    /**
     * Each name is used both as the target id of a generated village PvP mission and, lowercased,
     * as the suffix of its id. The array has six entries, so each addVillagePvpMissions call adds
     * six missions.
     */
    private static final String[] VILLAGE_PVP_TARGETS = {"Sand", "Leaf", "Rain", "Mist", "Cloud", "Stone"};

    static {
        // The grouping by tier below only sets listing order; the filters match on the stored
        // tier, not on position, so a line can move between groups without changing which list it
        // lands in.
        addTier("shinobi_basics", "Shinobi Basics", "Defeat three D-rank threats near your position.", ShinobiRankTier.D, 3, 150.0D, 0.0D, 0.0D);
        addTemplate("bandit_roadblock", "Bandit Roadblock", "Break up a bandit roadblock before it reaches the village roads.", ShinobiRankTier.D, "bandit", 3, 145.0D, 0.0D, 0.0D);
        addTemplate("academy_deserter_watch", "Academy Deserter Watch", "Track down three academy deserters before they reach the outer route.", ShinobiRankTier.D, "academy_deserter", 3, 155.0D, 0.0D, 0.0D);
        addTemplate("sand_bandit_sweep", "Sand Bandit Sweep", "Clear three sand bandits setting ambushes near the dunes.", ShinobiRankTier.D, "sand_bandit", 3, 165.0D, 0.0D, 0.0D);
        addTier("rookie_field_drill", "Rookie Field Drill", "Defeat four D-rank threats during the rookie field drill.", ShinobiRankTier.D, 4, 175.0D, 0.0D, 0.0D);
        addTier("supply_route_guard", "Supply Route Guard", "Secure the supply route by defeating five D-rank opponents.", ShinobiRankTier.D, 5, 195.0D, 1.0D, 0.0D);
        addTemplate("deserter_recovery", "Deserter Recovery", "Stop academy deserters before they reach a hostile cell.", ShinobiRankTier.D, "academy_deserter", 4, 190.0D, 0.0D, 0.0D);

        addTier("village_patrol", "Village Patrol", "Clear five C-rank rogue shinobi or bandits.", ShinobiRankTier.C, 5, 260.0D, 0.0D, 1.0D);
        addTemplate("rogue_scout_report", "Rogue Scout Report", "Defeat rogue scouts gathering information near the border.", ShinobiRankTier.C, "rogue_scout", 4, 275.0D, 0.0D, 0.0D);
        addTemplate("leaf_genin_sparring", "Leaf Genin Sparring", "Win field sparring rounds against Leaf Genin patrols.", ShinobiRankTier.C, "leaf_genin", 4, 280.0D, 0.0D, 0.0D);
        addTemplate("mist_scout_pressure", "Mist Scout Pressure", "Disrupt Mist Scouts before they establish a water-style screen.", ShinobiRankTier.C, "mist_scout", 4, 285.0D, 0.0D, 0.0D);
        addTemplate("wind_chunin_skirmish", "Wind Chunin Skirmish", "Defeat Wind Chunin before their pressure cuts off the approach.", ShinobiRankTier.C, "wind_chunin", 4, 300.0D, 1.0D, 0.0D);
        addTier("border_intercept", "Border Intercept", "Defeat six C-rank opponents crossing the outer border.", ShinobiRankTier.C, 6, 315.0D, 0.0D, 1.0D);
        addTemplate("mist_recon_route", "Mist Recon Route", "Clear Mist Scouts from a suspected recon route.", ShinobiRankTier.C, "mist_scout", 5, 320.0D, 0.0D, 0.0D);
        addTemplate("scout_chain_break", "Scout Chain Break", "Break a chain of rogue scouts before they can relay reports.", ShinobiRankTier.C, "rogue_scout", 5, 325.0D, 0.0D, 0.0D);

        addTier("nature_training", "Nature Training", "Defeat four B-rank nature users assigned to the training route.", ShinobiRankTier.B, 4, 420.0D, 0.0D, 0.0D);
        addTemplate("cloud_chunin_contract", "Cloud Chunin Contract", "Defeat three Cloud Chunin before they regroup.", ShinobiRankTier.B, "cloud_chunin", 3, 430.0D, 0.0D, 0.0D);
        addTemplate("stone_chunin_pressure", "Stone Chunin Pressure", "Stop Stone Chunin before they reinforce with earth armor.", ShinobiRankTier.B, "stone_chunin", 3, 435.0D, 0.0D, 0.0D);
        addTemplate("nara_tactician_hunt", "Nara Tactician Hunt", "Defeat Nara tacticians before their shadow control locks down the route.", ShinobiRankTier.B, "nara_tactician", 2, 450.0D, 2.0D, 0.0D);
        addTemplate("kaguya_specialist_hunt", "Kaguya Specialist Hunt", "Defeat Kaguya specialists before their bone armor turns the fight.", ShinobiRankTier.B, "kaguya_specialist", 2, 465.0D, 0.0D, 0.0D);
        addTemplate("aburame_handler_cleanup", "Aburame Handler Cleanup", "Clear Aburame handlers before their swarm drains the patrol line.", ShinobiRankTier.B, "aburame_handler", 3, 470.0D, 0.0D, 0.0D);
        addTemplate("hyuga_guard_drill", "Hyuga Guard Drill", "Defeat Hyuga guards and survive their close-range palm pressure.", ShinobiRankTier.B, "hyuga_guard", 3, 480.0D, 0.0D, 0.0D);
        addTemplate("iburi_smoke_screen", "Iburi Smoke Screen", "Break through Iburi Smoke Users before they disappear into the field.", ShinobiRankTier.B, "iburi_smoke_user", 3, 485.0D, 0.0D, 0.0D);
        addTier("chunin_linebreaker", "Chunin Linebreaker", "Defeat five B-rank opponents in succession.", ShinobiRankTier.B, 5, 500.0D, 0.0D, 1.0D);
        addTemplate("stonewall_crackdown", "Stonewall Crackdown", "Break a Stone Chunin defensive cell.", ShinobiRankTier.B, "stone_chunin", 4, 505.0D, 0.0D, 0.0D);

        addTier("missing_nin_contract", "Missing-Nin Contract", "Defeat an A-rank missing-nin target.", ShinobiRankTier.A, 1, 780.0D, 0.0D, 1.0D);
        addTemplate("lava_specialist_suppression", "Lava Specialist Suppression", "Suppress Lava Specialists before their terrain control hardens the battlefield.", ShinobiRankTier.A, "lava_specialist", 2, 790.0D, 0.0D, 0.0D);
        addTemplate("water_jonin_contract", "Water Jonin Contract", "Defeat Jonin Water Users skilled in mist and dragon techniques.", ShinobiRankTier.A, "jonin_water_user", 2, 795.0D, 0.0D, 0.0D);
        addTemplate("elite_ice_intercept", "Elite Ice Intercept", "Intercept Elite Ice Users before they lock down the field.", ShinobiRankTier.A, "elite_ice_user", 2, 810.0D, 0.0D, 0.0D);
        addTemplate("akatsuki_guard_sweep", "Akatsuki Guard Sweep", "Defeat Akatsuki Guards protecting a high-value route.", ShinobiRankTier.A, "akatsuki_guard", 2, 825.0D, 0.0D, 0.0D);
        addTemplate("dust_cell_disruption", "Dust Cell Disruption", "Disrupt a Dust Release Specialist before the particle release forms.", ShinobiRankTier.A, "dust_release_specialist", 1, 850.0D, 3.0D, 1.0D);
        addTemplate("boil_specialist_pressure", "Boil Specialist Pressure", "Defeat Boil Specialists before steam control shuts down the route.", ShinobiRankTier.A, "boil_specialist", 2, 860.0D, 0.0D, 0.0D);
        addTemplate("scorch_specialist_intercept", "Scorch Specialist Intercept", "Intercept Scorch Specialists before their heat pressure spreads.", ShinobiRankTier.A, "scorch_specialist", 2, 870.0D, 0.0D, 0.0D);
        addTemplate("uzumaki_elite_guard", "Uzumaki Elite Guard", "Defeat Uzumaki Elite guards before their chains lock down the fight.", ShinobiRankTier.A, "uzumaki_elite", 2, 890.0D, 0.0D, 0.0D);
        addTier("jonin_threat_response", "Jonin Threat Response", "Defeat three A-rank opponents during a high-risk response.", ShinobiRankTier.A, 3, 900.0D, 0.0D, 1.0D);

        // addBoss hard-codes tier S, so these boss missions come back from normalForTier(S)
        // together with the S-rank template contracts.
        addBoss("akatsuki_trace", "Akatsuki Trace", "Defeat one S-rank named threat.", 1, 1400.0D, 0.0D, 2.0D);
        addTemplate("sasuke_boss_contract", "Sasuke Contract", "Defeat Sasuke in an S-rank boss encounter.", ShinobiRankTier.S, "sasuke_boss", 1, 1450.0D, 0.0D, 2.0D);
        addTemplate("itachi_boss_contract", "Itachi Contract", "Defeat Itachi in an S-rank boss encounter.", ShinobiRankTier.S, "itachi_boss", 1, 1450.0D, 0.0D, 2.0D);
        addTemplate("kisame_boss_contract", "Kisame Contract", "Defeat Kisame in an S-rank boss encounter.", ShinobiRankTier.S, "kisame_boss", 1, 1500.0D, 0.0D, 2.0D);
        addTemplate("kakuzu_boss_contract", "Kakuzu Contract", "Defeat Kakuzu in an S-rank boss encounter.", ShinobiRankTier.S, "kakuzu_boss", 1, 1500.0D, 0.0D, 2.0D);
        addBoss("s_rank_disaster_response", "S-Rank Disaster Response", "Defeat one S-rank boss before the fight spreads beyond containment.", 1, 1525.0D, 0.0D, 2.0D);
        addTemplate("tsuchikage_boss_contract", "Tsuchikage Contract", "Defeat the Tsuchikage in an S-rank boss encounter.", ShinobiRankTier.S, "tsuchikage_boss", 1, 1550.0D, 4.0D, 2.0D);
        addBoss("s_rank_boss_linebreak", "S-Rank Boss Linebreak", "Defeat one S-rank boss during a high-threat linebreak.", 1, 1475.0D, 0.0D, 2.0D);

        // The count passed here is a base value that dailyTargetCount multiplies by 3 before
        // storing, so 6 becomes 18, matching the description text. The XP, JP and build-point
        // rewards are stored as given.
        addDaily("daily_patrol", "Daily Patrol", "Complete today's D-rank patrol by defeating 18 D-rank or stronger encounters.", ShinobiRankTier.D, 6, 300.0D, 0.0D, 0.0D);
        addDaily("daily_rookie_cleanup", "Daily Rookie Cleanup", "Defeat 15 D-rank or stronger opponents for today's local cleanup.", ShinobiRankTier.D, 5, 260.0D, 0.0D, 0.0D);
        addDaily("daily_c_border_watch", "Daily Border Watch", "Defeat 18 C-rank or stronger opponents for today's border watch.", ShinobiRankTier.C, 6, 420.0D, 0.0D, 0.0D);
        addDaily("daily_c_scout_intercept", "Daily Scout Intercept", "Defeat 15 C-rank or stronger opponents before they report back.", ShinobiRankTier.C, 5, 390.0D, 0.0D, 0.0D);
        addDaily("daily_b_combat_rotation", "Daily Combat Rotation", "Defeat 15 B-rank or stronger opponents in today's combat rotation.", ShinobiRankTier.B, 5, 620.0D, 0.0D, 1.0D);
        addDaily("daily_b_specialist_pressure", "Daily Specialist Pressure", "Defeat 12 B-rank or stronger opponents for today's specialist pressure.", ShinobiRankTier.B, 4, 580.0D, 0.0D, 1.0D);
        addDaily("daily_a_elite_contract", "Daily Elite Contract", "Defeat 9 A-rank or stronger opponents for today's elite contract.", ShinobiRankTier.A, 3, 940.0D, 0.0D, 1.0D);
        addDaily("daily_a_missing_nin", "Daily Missing-Nin", "Defeat 6 A-rank or stronger opponents for today's missing-nin posting.", ShinobiRankTier.A, 2, 880.0D, 0.0D, 1.0D);
        addDaily("daily_s_threat_trace", "Daily Threat Trace", "Defeat 3 S-rank named threats for today's S-rank trace.", ShinobiRankTier.S, 1, 1600.0D, 4.0D, 2.0D);
        addDaily("daily_s_boss_watch", "Daily Boss Watch", "Defeat 3 S-rank bosses for today's village-wide warning.", ShinobiRankTier.S, 1, 1700.0D, 0.0D, 2.0D);

        addPvp("pvp_c_arena_win", "Arena Field Test", "Defeat 1 queued opponent by winning a PvP arena fight.", ShinobiRankTier.C, 1, 360.0D, 0.0D, 0.0D);
        addPvp("pvp_b_arena_pressure", "Arena Pressure Test", "Defeat 2 queued opponents through PvP arena wins.", ShinobiRankTier.B, 2, 640.0D, 0.0D, 0.0D);
        addPvp("pvp_a_arena_command", "Arena Command Trial", "Defeat 2 queued opponents through PvP arena wins.", ShinobiRankTier.A, 2, 960.0D, 0.0D, 1.0D);
        addPvp("pvp_s_arena_legend", "Arena Legend Trial", "Defeat 3 queued opponents through PvP arena wins.", ShinobiRankTier.S, 3, 1500.0D, 4.0D, 2.0D);
        // Each call expands to one mission per village at this tier, all sharing the same target
        // count and rewards.
        addVillagePvpMissions(ShinobiRankTier.C, 2, 420.0D, 0.0D, 0.0D);
        addVillagePvpMissions(ShinobiRankTier.B, 3, 700.0D, 0.0D, 0.0D);
        addVillagePvpMissions(ShinobiRankTier.A, 4, 1060.0D, 0.0D, 1.0D);
        addVillagePvpMissions(ShinobiRankTier.S, 5, 1650.0D, 0.0D, 2.0D);
    }

    private ShinobiMissionRegistry() {
    }

    /**
     * An unknown id, or a null id, yields null, so callers must check the result before using it.
     */
    public static ShinobiMissionDefinition get(String id) {
        return id == null ? null : MISSIONS.get(id);
    }

    /**
     * This alias delegates to get with the same null behaviour.
     */
    public static ShinobiMissionDefinition find(String id) {
        return get(id);
    }

    /**
     * The wrapper is read-only, so callers cannot remove entries through it. It reflects the map
     * directly, in registration order.
     */
    public static Collection<ShinobiMissionDefinition> all() {
        return Collections.unmodifiableCollection(MISSIONS.values());
    }

    /**
     * Returns a fresh copy of the keys, so callers may sort or edit the list without affecting the
     * registry.
     */
    public static List<String> ids() {
        return new ArrayList<>(MISSIONS.keySet());
    }

    /**
     * A "normal" mission here is one whose daily and PvP flags are both false. A mission with both
     * flags set would appear in none of these three lists.
     */
    public static List<ShinobiMissionDefinition> normalForTier(ShinobiRankTier tier) {
        return filter(tier, false, false);
    }

    public static List<ShinobiMissionDefinition> dailyForTier(ShinobiRankTier tier) {
        return filter(tier, true, false);
    }

    public static List<ShinobiMissionDefinition> pvpForTier(ShinobiRankTier tier) {
        return filter(tier, false, true);
    }

    /**
     * Scans every mission linearly and keeps only exact tier matches, so lower-tier missions are
     * not included; for example, normalForTier(B) holds only B missions. It builds a new list on
     * each call, which is empty when nothing matches.
     */
    private static List<ShinobiMissionDefinition> filter(ShinobiRankTier tier, boolean daily, boolean pvp) {
        List<ShinobiMissionDefinition> result = new ArrayList<>();
        for (ShinobiMissionDefinition mission : MISSIONS.values()) {
            if (mission.getRequiredTier() == tier && mission.isDaily() == daily && mission.isPvp() == pvp) {
                result.add(mission);
            }
        }
        return result;
    }

    private static void add(ShinobiMissionDefinition mission) {
        // A repeated id replaces the earlier definition but keeps the earlier entry's position in
        // iteration order, so a duplicate id in the static block would drop the first mission
        // silently.
        MISSIONS.put(mission.getId(), mission);
    }

    private static void addTier(String id, String title, String description, ShinobiRankTier tier, int targetCount, double rewardXp, double rewardJp, double rewardBuildPoints) {
        // Tier-kill missions carry an empty target id, because only the tier and the count define
        // the objective.
        add(new ShinobiMissionDefinition(id, title, description, ShinobiMissionDefinition.ObjectiveType.KILL_TIER, tier, "", targetCount, rewardXp, rewardJp, rewardBuildPoints, true));
    }

    private static void addTemplate(String id, String title, String description, ShinobiRankTier tier, String templateId, int targetCount, double rewardXp, double rewardJp, double rewardBuildPoints) {
        // The templateId string is passed straight through as the target id for KILL_TEMPLATE; it
        // is not checked against anything here.
        add(new ShinobiMissionDefinition(id, title, description, ShinobiMissionDefinition.ObjectiveType.KILL_TEMPLATE, tier, templateId, targetCount, rewardXp, rewardJp, rewardBuildPoints, true));
    }

    private static void addBoss(String id, String title, String description, int targetCount, double rewardXp, double rewardJp, double rewardBuildPoints) {
        // Unlike the other helpers, this one takes no tier argument and always registers the
        // mission at tier S.
        add(new ShinobiMissionDefinition(id, title, description, ShinobiMissionDefinition.ObjectiveType.DEFEAT_BOSS, ShinobiRankTier.S, "", targetCount, rewardXp, rewardJp, rewardBuildPoints, true));
    }

    private static void addDaily(String id, String title, String description, ShinobiRankTier tier, int baseTargetCount, double rewardXp, double rewardJp, double rewardBuildPoints) {
        // The target count is scaled here, at registration, so the definition already holds the
        // multiplied value. Callers must not apply the multiplier again.
        add(new ShinobiMissionDefinition(id, title, description, ShinobiMissionDefinition.ObjectiveType.DAILY_KILL, tier, "", dailyTargetCount(baseTargetCount), rewardXp, rewardJp, rewardBuildPoints, true));
    }

    private static void addPvp(String id, String title, String description, ShinobiRankTier tier, int targetCount, double rewardXp, double rewardJp, double rewardBuildPoints) {
        add(new ShinobiMissionDefinition(id, title, description, ShinobiMissionDefinition.ObjectiveType.PVP_ARENA_WIN, tier, "", targetCount, rewardXp, rewardJp, rewardBuildPoints, true));
    }

    private static void addVillagePvpMissions(ShinobiRankTier tier, int targetCount, double rewardXp, double rewardJp, double rewardBuildPoints) {
        for (String village : VILLAGE_PVP_TARGETS) {
            // Lowercasing with Locale.ROOT keeps the id independent of the server's default
            // locale, which could otherwise change letters such as "I".
            String key = village.toLowerCase(Locale.ROOT);
            // For tier A and "Mist", this builds the id "pvp_a_eliminate_mist", the title
            // "Eliminate Mist Shinobi" and the description "Eliminate 4 Mist shinobi in open-world
            // PvP.". The target id keeps the original capitalised "Mist".
            add(new ShinobiMissionDefinition("pvp_" + tier.name().toLowerCase(Locale.ROOT) + "_eliminate_" + key,
                    "Eliminate " + village + " Shinobi",
                    "Eliminate " + targetCount + " " + village + " shinobi in open-world PvP.",
                    ShinobiMissionDefinition.ObjectiveType.PVP_OPEN_WORLD_VILLAGE_KILL,
                    tier,
                    village,
                    targetCount,
                    rewardXp,
                    rewardJp,
                    rewardBuildPoints,
                    true));
        }
    }

    /**
     * The floor of 1 means a zero or negative base still gives a reachable target; for example, a
     * base of 6 gives 18 and a base of 0 gives 1.
     */
    private static int dailyTargetCount(int baseTargetCount) {
        return Math.max(1, baseTargetCount * ShinobiMissionTuning.DAILY_TARGET_COUNT_MULTIPLIER);
    }
}
