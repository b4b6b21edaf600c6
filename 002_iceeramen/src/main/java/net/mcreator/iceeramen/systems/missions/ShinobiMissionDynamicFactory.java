/*
 * Builds per-player lists of repeatable kill missions for one rank tier by generating them from
 * registries: the player's unlocked natures and DNA, unlocked jutsu tree nodes, village names,
 * clan and DNA definitions, and spawnable NPC templates. Each public candidate method collects raw
 * definitions through the private add helpers, which all build through criteriaMission. It then
 * hands the pool to filter, which drops duplicate ids, ineligible missions and ids the caller
 * lists as current or recent. Daily candidates are derived from the other two pools by rewriting
 * ids, counts and descriptions. No state is kept between calls, and isStillEligible re-applies the
 * same unlock and tier rules to a mission already issued.
 */
package net.mcreator.iceeramen.systems.missions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.mcreator.iceeramen.systems.integration.VillageWarpRegistry;
import net.mcreator.iceeramen.systems.progression.JutsuRequirement;
import net.mcreator.iceeramen.systems.progression.JutsuRequirementRegistry;
import net.mcreator.iceeramen.systems.progression.JutsuTreeNode;
import net.mcreator.iceeramen.systems.progression.JutsuTreeRegistry;
import net.mcreator.iceeramen.systems.progression.JutsuTreeSystem;
import net.mcreator.iceeramen.systems.progression.ShinobiRollService;
import net.mcreator.iceeramen.systems.progression.ShinobiUnlockService;
import net.minecraft.entity.player.ServerPlayerEntity;

/**
 * Holds no fields; every list is rebuilt from the registries on each call, so registry or unlock
 * changes show up on the next call.
 */
public final class ShinobiMissionDynamicFactory {

    /**
     * Static helpers only; never instantiated.
     */
    private ShinobiMissionDynamicFactory() {
    }

    /**
     * Builds the PvE pool: every helper here runs with pvp false, so missions target NPCs with PvP
     * mode NONE and level override 0. Village ring missions are included and no general PvP
     * missions are. At tier D the clan and KG target helpers add nothing.
     */
    public static List<ShinobiMissionDefinition> normalCandidates(ServerPlayerEntity player,
                                                                  ShinobiRankTier tier,
                                                                  List<String> currentIds,
                                                                  List<String> recentIds,
                                                                  boolean respectRecent) {
        List<ShinobiMissionDefinition> result = new ArrayList<>();

        // Helper order sets the order of the returned list, and because filter keeps the first
        // mission with a given id, it also decides which copy survives a repeat.
        addNatureKillMissions(player, tier, false, result);
        addKgKillMissions(player, tier, false, result);
        addSpecificMoveMissions(player, tier, false, result);
        addVillagePveMissions(tier, result);
        addClanTargetMissions(tier, false, result);
        addKgTargetMissions(tier, false, result);

        return filter(player, result, currentIds, recentIds, respectRecent);
    }

    /**
     * Builds the PvP pool: the same helpers run with pvp true, plus the two general duels and the
     * village PvP missions. Every mission here targets players and sets level override 6; all but
     * the arena mission use OPEN_WORLD mode.
     */
    public static List<ShinobiMissionDefinition> pvpCandidates(ServerPlayerEntity player,
                                                               ShinobiRankTier tier,
                                                               List<String> currentIds,
                                                               List<String> recentIds,
                                                               boolean respectRecent) {
        List<ShinobiMissionDefinition> result = new ArrayList<>();

        addGeneralPvpMissions(tier, result);
        addNatureKillMissions(player, tier, true, result);
        addKgKillMissions(player, tier, true, result);
        addSpecificMoveMissions(player, tier, true, result);
        addVillagePvpMissions(tier, result);
        addClanTargetMissions(tier, true, result);
        addKgTargetMissions(tier, true, result);

        return filter(player, result, currentIds, recentIds, respectRecent);
    }

    /**
     * Both base lists are already filtered, so a daily variant is offered only when its non-daily
     * mission passed. For example, if currentIds holds dyn_c_pve_village_ring_x, then
     * dyn_daily_c_pve_village_ring_x is also left out.
     */
    public static List<ShinobiMissionDefinition> dailyCandidates(ServerPlayerEntity player,
                                                                 ShinobiRankTier tier,
                                                                 List<String> currentIds,
                                                                 List<String> recentIds,
                                                                 boolean respectRecent) {
        List<ShinobiMissionDefinition> base = new ArrayList<>();
        base.addAll(normalCandidates(player, tier, currentIds, recentIds, respectRecent));
        base.addAll(pvpCandidates(player, tier, currentIds, recentIds, respectRecent));

        List<ShinobiMissionDefinition> result = new ArrayList<>();
        for (ShinobiMissionDefinition mission : base) {
            // Missions that are not dynamic yield null and are skipped.
            ShinobiMissionDefinition daily = asDailyVariant(mission);
            if (daily != null) {
                result.add(daily);
            }
        }

        // Filtering again checks the new dyn_daily_ ids against currentIds and recentIds and
        // removes repeated daily ids.
        return filter(player, result, currentIds, recentIds, respectRecent);
    }

    /**
     * Applies four rules: the kill requirement must be unlocked, a KG target must be a KG the
     * player has unlocked, clan targets are never D tier, and KG targets need a tier at or above B
     * by ordinal. A null player or mission counts as eligible. The last two rules repeat the early
     * returns in addClanTargetMissions and addKgTargetMissions, so they also catch missions built
     * elsewhere.
     */
    public static boolean isStillEligible(ServerPlayerEntity player, ShinobiMissionDefinition mission) {
        if (player == null || mission == null) {
            return true;
        }

        ShinobiMissionCriteria criteria = mission.getCriteria();

        if (!isKillRequirementUnlocked(player, criteria)) {
            return false;
        }

        // addKgTargetMissions builds hunts for every non-basic DNA; this check narrows them to KGs
        // the player has unlocked.
        if (criteria.getTargetTraitKind() == ShinobiMissionCriteria.TraitKind.KG
                && !unlockedKgs(player).contains(key(criteria.getTargetTraitValue()))) {
            return false;
        }

        if (criteria.getTargetTraitKind() == ShinobiMissionCriteria.TraitKind.CLAN
                && mission.getRequiredTier() == ShinobiRankTier.D) {
            return false;
        }

        if (criteria.getTargetTraitKind() == ShinobiMissionCriteria.TraitKind.KG
                && mission.getRequiredTier().ordinal() < ShinobiRankTier.B.ordinal()) {
            return false;
        }

        return true;
    }

    /**
     * Adds the two general duels, which carry no kill requirement and so pay 0 JP. At tier D both
     * read "Defeat 1 player…" and "Defeat 1 queued opponent…". A tier at or above B but below A by
     * ordinal gets 1 open-world kill and 2 arena kills, and tiers at or above A get 2 of each.
     */
    private static void addGeneralPvpMissions(ShinobiRankTier tier, List<ShinobiMissionDefinition> result) {
        result.add(criteriaMission(
                "dyn_" + tierKey(tier) + "_pvp_open_world",
                "Open-World Duel",
                "Defeat " + pvpCount(tier) + " player" + plural(pvpCount(tier)) + " in open-world PvP.",
                tier,
                ShinobiMissionCriteria.builder()
                        .targetKind(ShinobiMissionCriteria.TargetKind.PLAYER)
                        .pvpMode(ShinobiMissionCriteria.PvpMode.OPEN_WORLD)
                        .minLevelOverride(6)
                        .dynamic(true)
                        .build(),
                pvpCount(tier),
                true));

        result.add(criteriaMission(
                "dyn_" + tierKey(tier) + "_pvp_arena_kills",
                "Arena Knockout Order",
                "Defeat " + arenaCount(tier) + " queued opponent" + plural(arenaCount(tier)) + " in the PvP arena.",
                tier,
                ShinobiMissionCriteria.builder()
                        .targetKind(ShinobiMissionCriteria.TargetKind.PLAYER)
                        .pvpMode(ShinobiMissionCriteria.PvpMode.ARENA)
                        .minLevelOverride(6)
                        .dynamic(true)
                        .build(),
                arenaCount(tier),
                true));
    }

    /**
     * Adds one mission per unlocked basic nature. The nature strings come from unlockedNatures
     * already keyed, so the value stored as the kill requirement matches what
     * isKillRequirementUnlocked compares against later. At tier C in PvE the text reads "Defeat 4
     * NPC's with <Display> final blows." and the id is dyn_c_pve_nature_final_<nature>.
     */
    private static void addNatureKillMissions(ServerPlayerEntity player,
                                              ShinobiRankTier tier,
                                              boolean pvp,
                                              List<ShinobiMissionDefinition> result) {
        for (String nature : unlockedNatures(player)) {
            String display = title(displayForNature(nature));

            ShinobiMissionCriteria.Builder criteria = ShinobiMissionCriteria.builder()
                    .targetKind(pvp ? ShinobiMissionCriteria.TargetKind.PLAYER
                            : ShinobiMissionCriteria.TargetKind.NPC)
                    .pvpMode(pvp ? ShinobiMissionCriteria.PvpMode.OPEN_WORLD
                            : ShinobiMissionCriteria.PvpMode.NONE)
                    .killRequirement(ShinobiMissionCriteria.KillRequirementKind.NATURE, nature)
                    .minLevelOverride(pvp ? 6 : 0)
                    .dynamic(true);

            result.add(criteriaMission(
                    "dyn_" + tierKey(tier) + "_" + (pvp ? "pvp" : "pve") + "_nature_final_" + key(nature),
                    display + " Final Blows",
                    "Defeat " + objectiveCount(tier, pvp) + " " + targetText(pvp, objectiveCount(tier, pvp))
                            + " with " + display + " final blows.",
                    tier,
                    criteria.build(),
                    objectiveCount(tier, pvp),
                    true));
        }
    }

    /**
     * Same shape as the nature missions, for non-basic DNA the player has unlocked. Both kinds use
     * the " Final Blows" title pattern; the _kg_final_ and _nature_final_ id segments keep their
     * ids apart.
     */
    private static void addKgKillMissions(ServerPlayerEntity player,
                                          ShinobiRankTier tier,
                                          boolean pvp,
                                          List<ShinobiMissionDefinition> result) {
        for (String kg : unlockedKgs(player)) {
            String display = title(displayForKg(kg));

            ShinobiMissionCriteria.Builder criteria = ShinobiMissionCriteria.builder()
                    .targetKind(pvp ? ShinobiMissionCriteria.TargetKind.PLAYER
                            : ShinobiMissionCriteria.TargetKind.NPC)
                    .pvpMode(pvp ? ShinobiMissionCriteria.PvpMode.OPEN_WORLD
                            : ShinobiMissionCriteria.PvpMode.NONE)
                    .killRequirement(ShinobiMissionCriteria.KillRequirementKind.KG, kg)
                    .minLevelOverride(pvp ? 6 : 0)
                    .dynamic(true);

            result.add(criteriaMission(
                    "dyn_" + tierKey(tier) + "_" + (pvp ? "pvp" : "pve") + "_kg_final_" + key(kg),
                    display + " Final Blows",
                    "Defeat " + objectiveCount(tier, pvp) + " " + targetText(pvp, objectiveCount(tier, pvp))
                            + " with " + display + " final blows.",
                    tier,
                    criteria.build(),
                    objectiveCount(tier, pvp),
                    true));
        }
    }

    /**
     * Adds a "Contract" mission for each jutsu tree node that has a requirement id, is not
     * visual-only, resolves to a requirement whose slot type is exactly "jutsu", passes
     * ShinobiMissionAttribution.hasReliableAttribution, and is unlocked for this player. The kill
     * requirement stores the raw requirement id, which isKillRequirementUnlocked resolves back to
     * a node; only the mission id uses the keyed form.
     */
    private static void addSpecificMoveMissions(ServerPlayerEntity player,
                                                ShinobiRankTier tier,
                                                boolean pvp,
                                                List<ShinobiMissionDefinition> result) {
        for (JutsuTreeNode node : JutsuTreeRegistry.all().values()) {
            if (node == null || node.isVisualOnly() || node.getRequirementId().isEmpty()) {
                continue;
            }

            JutsuRequirement requirement = JutsuRequirementRegistry.get(node.getRequirementId());
            if (requirement == null || !"jutsu".equals(requirement.getSlotType())) {
                continue;
            }

            if (!ShinobiMissionAttribution.hasReliableAttribution(requirement.getId())) {
                continue;
            }

            if (!JutsuTreeSystem.isNodeUnlocked(player, node)) {
                continue;
            }

            String display = title(requirement.getDisplayName());

            ShinobiMissionCriteria.Builder criteria = ShinobiMissionCriteria.builder()
                    .targetKind(pvp ? ShinobiMissionCriteria.TargetKind.PLAYER
                            : ShinobiMissionCriteria.TargetKind.NPC)
                    .pvpMode(pvp ? ShinobiMissionCriteria.PvpMode.OPEN_WORLD
                            : ShinobiMissionCriteria.PvpMode.NONE)
                    .killRequirement(ShinobiMissionCriteria.KillRequirementKind.MOVE, requirement.getId())
                    .minLevelOverride(pvp ? 6 : 0)
                    .dynamic(true);

            // moveCount is one fewer than the PvE objective count, with a floor of 1: D gives 2, C
            // gives 3, S gives 1 and other tiers give 2. In PvP it equals pvpCount.
            result.add(criteriaMission(
                    "dyn_" + tierKey(tier) + "_" + (pvp ? "pvp" : "pve") + "_move_final_"
                            + key(requirement.getId()),
                    display + " Contract",
                    "Defeat " + moveCount(tier, pvp) + " " + targetText(pvp, moveCount(tier, pvp))
                            + " with " + display + " as the final blow.",
                    tier,
                    criteria.build(),
                    moveCount(tier, pvp),
                    true));
        }
    }

    /**
     * Adds one sweep per registered village, with the village name used unchanged in the title,
     * description and criteria and keyed only in the id. No level override is set, so the
     * builder's default applies. The count follows pveAreaCount, for example 4 at tier C.
     */
    private static void addVillagePveMissions(ShinobiRankTier tier, List<ShinobiMissionDefinition> result) {
        for (String village : VillageWarpRegistry.villageNames()) {
            result.add(criteriaMission(
                    "dyn_" + tierKey(tier) + "_pve_village_ring_" + key(village),
                    village + " Outskirts Sweep",
                    "Defeat " + pveAreaCount(tier) + " NPC threat" + plural(pveAreaCount(tier))
                            + " outside the " + village + " village safe zone.",
                    tier,
                    ShinobiMissionCriteria.builder()
                            .targetKind(ShinobiMissionCriteria.TargetKind.NPC)
                            .areaKind(ShinobiMissionCriteria.AreaKind.VILLAGE_PVE_RING)
                            .village(village)
                            .dynamic(true)
                            .build(),
                    pveAreaCount(tier),
                    true));
        }
    }

    /**
     * Adds one PvP mission per village, using the VILLAGE_PVP_RADIUS area kind and pvpCount kills
     * with level override 6.
     */
    private static void addVillagePvpMissions(ShinobiRankTier tier, List<ShinobiMissionDefinition> result) {
        for (String village : VillageWarpRegistry.villageNames()) {
            result.add(criteriaMission(
                    "dyn_" + tierKey(tier) + "_pvp_village_area_" + key(village),
                    village + " Village PvP",
                    "Defeat " + pvpCount(tier) + " player" + plural(pvpCount(tier))
                            + " in or near " + village + " Village.",
                    tier,
                    ShinobiMissionCriteria.builder()
                            .targetKind(ShinobiMissionCriteria.TargetKind.PLAYER)
                            .pvpMode(ShinobiMissionCriteria.PvpMode.OPEN_WORLD)
                            .areaKind(ShinobiMissionCriteria.AreaKind.VILLAGE_PVP_RADIUS)
                            .village(village)
                            .minLevelOverride(6)
                            .dynamic(true)
                            .build(),
                    pvpCount(tier),
                    true));
        }
    }

    /**
     * Adds clan hunts from tier C upward. A PvE hunt is added only when some spawnable, non-boss
     * NPC template at this tier or higher carries the clan. PvP hunts skip that check and are
     * added for every defined clan.
     */
    private static void addClanTargetMissions(ShinobiRankTier tier,
                                              boolean pvp,
                                              List<ShinobiMissionDefinition> result) {
        if (tier == ShinobiRankTier.D) {
            return;
        }

        for (String clan : activeClanTargets()) {
            if (!pvp && !hasNpcTrait(tier, ShinobiMissionCriteria.TraitKind.CLAN, clan)) {
                continue;
            }

            String display = title(displayForClan(clan));
            result.add(criteriaMission(
                    "dyn_" + tierKey(tier) + "_" + (pvp ? "pvp" : "pve") + "_target_clan_" + key(clan),
                    display + " Target Hunt",
                    "Defeat " + targetHuntCount(tier, pvp) + " " + targetText(pvp, targetHuntCount(tier, pvp))
                            + " with the " + display + " clan.",
                    tier,
                    ShinobiMissionCriteria.builder()
                            .targetKind(pvp ? ShinobiMissionCriteria.TargetKind.PLAYER
                                    : ShinobiMissionCriteria.TargetKind.NPC)
                            .pvpMode(pvp ? ShinobiMissionCriteria.PvpMode.OPEN_WORLD
                                    : ShinobiMissionCriteria.PvpMode.NONE)
                            .targetTrait(ShinobiMissionCriteria.TraitKind.CLAN, clan)
                            .minLevelOverride(pvp ? 6 : 0)
                            .dynamic(true)
                            .build(),
                    targetHuntCount(tier, pvp),
                    true));
        }
    }

    /**
     * Adds KG user hunts only at tiers at or above B by ordinal. PvE hunts need an NPC template
     * carrying the KG. activeKgTargets can repeat a key, and filter then keeps only the first
     * mission with that id.
     */
    private static void addKgTargetMissions(ShinobiRankTier tier,
                                            boolean pvp,
                                            List<ShinobiMissionDefinition> result) {
        if (tier.ordinal() < ShinobiRankTier.B.ordinal()) {
            return;
        }

        for (String kg : activeKgTargets()) {
            if (!pvp && !hasNpcTrait(tier, ShinobiMissionCriteria.TraitKind.KG, kg)) {
                continue;
            }

            String display = title(displayForKg(kg));
            result.add(criteriaMission(
                    "dyn_" + tierKey(tier) + "_" + (pvp ? "pvp" : "pve") + "_target_kg_" + key(kg),
                    display + " User Hunt",
                    "Defeat " + targetHuntCount(tier, pvp) + " " + targetText(pvp, targetHuntCount(tier, pvp))
                            + " using " + display + ".",
                    tier,
                    ShinobiMissionCriteria.builder()
                            .targetKind(pvp ? ShinobiMissionCriteria.TargetKind.PLAYER
                                    : ShinobiMissionCriteria.TargetKind.NPC)
                            .pvpMode(pvp ? ShinobiMissionCriteria.PvpMode.OPEN_WORLD
                                    : ShinobiMissionCriteria.PvpMode.NONE)
                            .targetTrait(ShinobiMissionCriteria.TraitKind.KG, kg)
                            .minLevelOverride(pvp ? 6 : 0)
                            .dynamic(true)
                            .build(),
                    targetHuntCount(tier, pvp),
                    true));
        }
    }

    /**
     * Every generated mission is built here with objective type CRITERIA_KILL. Rewards are derived
     * from tier and criteria alone, so two missions of one tier with the same kind of kill
     * requirement pay the same.
     */
    private static ShinobiMissionDefinition criteriaMission(String id,
                                                            String title,
                                                            String description,
                                                            ShinobiRankTier tier,
                                                            ShinobiMissionCriteria criteria,
                                                            int targetCount,
                                                            boolean repeatable) {
        return new ShinobiMissionDefinition(
                id,
                title,
                description,
                ShinobiMissionDefinition.ObjectiveType.CRITERIA_KILL,
                tier,
                "",
                targetCount,
                0.0D,
                rewardJp(tier, criteria),
                rewardBuildPoints(tier),
                repeatable,
                criteria);
    }

    /**
     * Turns a dynamic mission into its daily form, or returns null for null or non-dynamic input.
     * The leading dyn_ is stripped and dyn_daily_ is added, so dyn_c_pvp_open_world becomes
     * dyn_daily_c_pvp_open_world. Tier, rewards and criteria are passed through from the base
     * mission.
     */
    private static ShinobiMissionDefinition asDailyVariant(ShinobiMissionDefinition mission) {
        if (mission == null || !mission.isDynamic()) {
            return null;
        }

        String id = mission.getId();
        if (id.startsWith("dyn_")) {
            id = id.substring("dyn_".length());
        }

        int baseTargetCount = mission.getTargetCount();
        // The daily count is three times the base count while JP and build point rewards stay the
        // same, so a base count of 4 becomes 12 kills for the same payout.
        int dailyTargetCount = dailyTargetCount(baseTargetCount);

        return new ShinobiMissionDefinition(
                "dyn_daily_" + id,
                "Daily " + mission.getTitle(),
                dailyDescription(mission.getDescription(), baseTargetCount, dailyTargetCount),
                ShinobiMissionDefinition.ObjectiveType.DAILY_KILL,
                mission.getRequiredTier(),
                "",
                dailyTargetCount,
                0.0D,
                mission.getRewardJp(),
                mission.getRewardBuildPoints(),
                true,
                mission.getCriteria());
    }

    /**
     * Triples the count with a floor of 1: 1 becomes 3, 4 becomes 12, and 0 or negative becomes 1.
     */
    private static int dailyTargetCount(int baseTargetCount) {
        return Math.max(1, baseTargetCount * 3);
    }

    /**
     * Rewrites the sentence only when it starts with "Defeat <baseCount> ". For example, "Defeat 1
     * player in open-world PvP." with a daily count of 3 becomes "Daily order: Defeat 3 players in
     * open-world PvP." Any other text gets a generic "Complete N mission objectives." lead,
     * followed by the original when there is one.
     */
    private static String dailyDescription(String baseDescription,
                                           int baseTargetCount,
                                           int dailyTargetCount) {
        // The text is trimmed before matching, so leading spaces cannot break the prefix match.
        String safeDescription = baseDescription == null ? "" : baseDescription.trim();
        String prefix = "Defeat " + baseTargetCount + " ";

        if (safeDescription.startsWith(prefix)) {
            return "Daily order: Defeat " + dailyTargetCount + " "
                    + dailyPluralizeRemainder(safeDescription.substring(prefix.length()), dailyTargetCount);
        }

        if (safeDescription.isEmpty()) {
            return "Daily order: Complete " + dailyTargetCount
                    + " mission objective" + plural(dailyTargetCount) + ".";
        }

        return "Daily order: Complete " + dailyTargetCount
                + " mission objective" + plural(dailyTargetCount) + ". " + safeDescription;
    }

    /**
     * Fixes only the three singular nouns that the count-1 templates produce. Text that is already
     * plural, such as "players …", or that uses "NPC's", passes through unchanged. A daily count
     * of 1 only arises from a base count of 0 or less, and then the remainder is kept as is.
     */
    private static String dailyPluralizeRemainder(String remainder, int dailyTargetCount) {

        if (dailyTargetCount == 1 || remainder == null || remainder.isEmpty()) {
            return remainder == null ? "" : remainder;
        }

        if (remainder.startsWith("player ")) {
            return "players " + remainder.substring("player ".length());
        }

        if (remainder.startsWith("queued opponent ")) {
            return "queued opponents " + remainder.substring("queued opponent ".length());
        }

        if (remainder.startsWith("NPC threat ")) {
            return "NPC threats " + remainder.substring("NPC threat ".length());
        }

        return remainder;
    }

    /**
     * Keeps the first mission for each id, then drops ineligible missions, ids in currentIds, and
     * ids in recentIds when respectRecent is true. A null list skips its check, and pool order is
     * preserved.
     */
    private static List<ShinobiMissionDefinition> filter(ServerPlayerEntity player,
                                                         List<ShinobiMissionDefinition> pool,
                                                         List<String> currentIds,
                                                         List<String> recentIds,
                                                         boolean respectRecent) {
        List<ShinobiMissionDefinition> result = new ArrayList<>();
        Set<String> seen = new HashSet<>();

        for (ShinobiMissionDefinition mission : pool) {
            // The id is recorded before the eligibility check, so a later mission with the same id
            // is dropped even when the first one was rejected.
            if (mission == null || !seen.add(mission.getId())) {
                continue;
            }

            if (!isStillEligible(player, mission)) {
                continue;
            }

            if (currentIds != null && currentIds.contains(mission.getId())) {
                continue;
            }

            if (respectRecent && recentIds != null && recentIds.contains(mission.getId())) {
                continue;
            }

            result.add(mission);
        }

        return result;
    }

    /**
     * Null criteria or kind NONE need no unlock. MOVE looks up the tree node by requirement id and
     * requires it unlocked, NATURE and KG compare the keyed value with the player's unlocked
     * lists, and any other kind passes.
     */
    private static boolean isKillRequirementUnlocked(ServerPlayerEntity player,
                                                     ShinobiMissionCriteria criteria) {
        if (criteria == null || criteria.getKillRequirementKind() == ShinobiMissionCriteria.KillRequirementKind.NONE) {
            return true;
        }

        if (criteria.getKillRequirementKind() == ShinobiMissionCriteria.KillRequirementKind.MOVE) {
            JutsuTreeNode node = JutsuTreeRegistry.getNodeForRequirement(criteria.getKillRequirementValue());
            // A requirement id with no node in the tree counts as locked.
            return node != null && JutsuTreeSystem.isNodeUnlocked(player, node);
        }

        if (criteria.getKillRequirementKind() == ShinobiMissionCriteria.KillRequirementKind.NATURE) {
            return unlockedNatures(player).contains(key(criteria.getKillRequirementValue()));
        }

        if (criteria.getKillRequirementKind() == ShinobiMissionCriteria.KillRequirementKind.KG) {
            return unlockedKgs(player).contains(key(criteria.getKillRequirementValue()));
        }

        return true;
    }

    /**
     * Lists the keyed ids of basic-nature DNA the player has unlocked, in definition order. A null
     * player gives an empty list, so that player has no nature missions and every NATURE
     * requirement fails.
     */
    private static List<String> unlockedNatures(ServerPlayerEntity player) {
        List<String> result = new ArrayList<>();
        if (player == null) {
            return result;
        }

        for (ShinobiRollService.DnaDefinition dna : ShinobiRollService.getDnaDefinitions()) {
            if (dna.isBasicNature() && ShinobiUnlockService.hasUnlock(player, dna.getUnlockId())) {
                result.add(key(dna.getId()));
            }
        }

        return result;
    }

    /**
     * Mirror of unlockedNatures for non-basic DNA. It is recomputed on each call, so
     * isStillEligible can rebuild it twice for one KG mission.
     */
    private static List<String> unlockedKgs(ServerPlayerEntity player) {
        List<String> result = new ArrayList<>();
        if (player == null) {
            return result;
        }

        for (ShinobiRollService.DnaDefinition dna : ShinobiRollService.getDnaDefinitions()) {
            if (!dna.isBasicNature() && ShinobiUnlockService.hasUnlock(player, dna.getUnlockId())) {
                result.add(key(dna.getId()));
            }
        }

        return result;
    }

    /**
     * Collects keyed clan ids in definition order, skipping blanks and repeats; no player unlock
     * is consulted.
     */
    private static List<String> activeClanTargets() {
        List<String> result = new ArrayList<>();
        for (ShinobiRollService.ClanDefinition clan : ShinobiRollService.getClanDefinitions()) {
            String id = key(clan.getId());
            if (!id.isEmpty() && !result.contains(id)) {
                result.add(id);
            }
        }
        return result;
    }

    /**
     * Collects every non-basic DNA key, with no check for blanks or repeats and no player unlock
     * check.
     */
    private static List<String> activeKgTargets() {
        List<String> result = new ArrayList<>();
        for (ShinobiRollService.DnaDefinition dna : ShinobiRollService.getDnaDefinitions()) {
            if (dna.isBasicNature()) {
                continue;
            }

            result.add(key(dna.getId()));
        }
        return result;
    }

    /**
     * True when any template that is non-null, active for spawning, not a boss, and at or above
     * the mission tier by ordinal lists the trait. The value is keyed before lookup, so a match
     * needs the template's clans or KGs stored in trimmed lowercase form.
     */
    private static boolean hasNpcTrait(ShinobiRankTier tier,
                                       ShinobiMissionCriteria.TraitKind kind,
                                       String value) {
        for (ShinobiNpcTemplate template : ShinobiNpcTemplateRegistry.all()) {
            if (template == null || !template.isActiveForSpawning() || template.isBoss()) {
                continue;
            }

            if (template.getTier().ordinal() < tier.ordinal()) {
                continue;
            }

            if (kind == ShinobiMissionCriteria.TraitKind.CLAN
                    && template.getClans().contains(key(value))) {
                return true;
            }

            if (kind == ShinobiMissionCriteria.TraitKind.KG
                    && template.getKgs().contains(key(value))) {
                return true;
            }
        }

        return false;
    }

    /**
     * JP is paid only for missions with a kill requirement (nature, KG or move) at tiers at or
     * above B by ordinal. Village, general PvP and target-hunt missions pay 0.
     */
    private static double rewardJp(ShinobiRankTier tier, ShinobiMissionCriteria criteria) {
        if (criteria == null || criteria.getKillRequirementKind() == ShinobiMissionCriteria.KillRequirementKind.NONE) {
            return 0.0D;
        }

        return tier.ordinal() >= ShinobiRankTier.B.ordinal() ? 1.0D : 0.0D;
    }

    /**
     * Build points depend on tier alone: 1 at or above A by ordinal, otherwise 0.
     */
    private static double rewardBuildPoints(ShinobiRankTier tier) {
        return tier.ordinal() >= ShinobiRankTier.A.ordinal() ? 1.0D : 0.0D;
    }

    /**
     * In PvP this defers to pvpCount. In PvE it gives D 3, C 4, S 1, and 3 for every other tier.
     */
    private static int objectiveCount(ShinobiRankTier tier, boolean pvp) {
        if (pvp) {
            return pvpCount(tier);
        }

        if (tier == ShinobiRankTier.D) return 3;
        if (tier == ShinobiRankTier.C) return 4;
        if (tier == ShinobiRankTier.S) return 1;
        return 3;
    }

    private static int moveCount(ShinobiRankTier tier, boolean pvp) {
        return pvp ? pvpCount(tier) : Math.max(1, objectiveCount(tier, false) - 1);
    }

    /**
     * Same table as the PvE branch of objectiveCount, kept separate for area sweeps.
     */
    private static int pveAreaCount(ShinobiRankTier tier) {
        if (tier == ShinobiRankTier.D) return 3;
        if (tier == ShinobiRankTier.C) return 4;
        if (tier == ShinobiRankTier.S) return 1;
        return 3;
    }

    /**
     * PvE hunts need 2 kills at or above A by ordinal and 3 below it; PvP hunts use pvpCount.
     */
    private static int targetHuntCount(ShinobiRankTier tier, boolean pvp) {
        if (pvp) {
            return pvpCount(tier);
        }

        return tier.ordinal() >= ShinobiRankTier.A.ordinal() ? 2 : 3;
    }

    /**
     * 1 kill below A by ordinal, 2 at or above it.
     */
    private static int pvpCount(ShinobiRankTier tier) {
        return tier.ordinal() >= ShinobiRankTier.A.ordinal() ? 2 : 1;
    }

    /**
     * Switches to 2 kills one step earlier than pvpCount, at B by ordinal.
     */
    private static int arenaCount(ShinobiRankTier tier) {
        return tier.ordinal() >= ShinobiRankTier.B.ordinal() ? 2 : 1;
    }

    /**
     * When the roll service answers "Unrolled", the key is shown with " release" appended; title
     * then capitalizes it, so <nature> becomes "<Nature> Release".
     */
    private static String displayForNature(String nature) {
        String display = ShinobiRollService.getNatureDisplayName(nature);
        return "Unrolled".equals(display) ? nature + " release" : display;
    }

    /**
     * Falls back to the raw key when no DNA definition exists, and turns a " DNA" suffix in the
     * display name into " Release".
     */
    private static String displayForKg(String kg) {
        ShinobiRollService.DnaDefinition dna = ShinobiRollService.getDnaDefinition(kg);
        String display = dna == null ? kg : dna.getDisplayName();
        return display.replace(" DNA", " Release");
    }

    private static String displayForClan(String clan) {
        return ShinobiRollService.getClanDisplayName(clan);
    }

    /**
     * PvE text is always "NPC's", whatever the count; only the player wording follows plural.
     */
    private static String targetText(boolean pvp, int count) {
        return pvp ? ("player" + plural(count)) : "NPC's";
    }

    private static String plural(int count) {
        return count == 1 ? "" : "s";
    }

    /**
     * A null tier is treated as D, so ids start with dyn_d_.
     */
    private static String tierKey(ShinobiRankTier tier) {
        return (tier == null ? ShinobiRankTier.D : tier).name().toLowerCase(Locale.ROOT);
    }

    /**
     * Used for every id and comparison in this class: null becomes "", and other values are
     * trimmed and lowercased with the root locale.
     */
    private static String key(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Turns underscores into spaces, drops empty words and capitalizes each word's first letter
     * while leaving the rest unchanged, so "foo_bar  baz" becomes "Foo Bar Baz". Null or empty
     * input gives "Unknown".
     */
    private static String title(String value) {
        if (value == null || value.isEmpty()) {
            return "Unknown";
        }

        String[] parts = value.replace('_', ' ').split(" ");
        StringBuilder builder = new StringBuilder();

        for (String part : parts) {
            if (part.isEmpty()) {
                continue;
            }

            if (builder.length() > 0) {
                builder.append(' ');
            }

            builder.append(part.substring(0, 1).toUpperCase(Locale.ROOT));
            builder.append(part.length() == 1 ? "" : part.substring(1));
        }

        // Input made only of separators, such as "__", leaves the builder empty and is returned
        // unchanged.
        return builder.length() == 0 ? value : builder.toString();
    }
}
