/*
 * Builds the per-mission tag rows that a mission board shows to a player. For each row it decides
 * eligibility and lock reasons, progress, turn-in readiness, rewards and navigation. It caches
 * each player's village membership from LuckPermsVillageIntegration and cancels a player's normal
 * mission when an authoritative snapshot shows the village has changed. Before any item turn-in
 * can be offered, it checks that the player still stands at a bound Mission Coordinator session.
 * It also resolves required items by exact registry id and counts them in the player's inventory.
 */
package net.mcreator.iceeramen.systems.villagemissions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.fishing.FishingMissionRewardService;
import net.mcreator.iceeramen.systems.integration.LuckPermsVillageIntegration;
import net.mcreator.iceeramen.systems.integration.VillageWarpRegistry;
import net.mcreator.iceeramen.systems.progression.ProgressionSystem;
import net.mcreator.iceeramen.systems.story.GeninExamStorySystem;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.registries.ForgeRegistries;

public final class VillageMissionEngine {
    // Cached village membership per player, re-inspected after five minutes or on request.
    private static final Map<UUID, Membership> MEMBERSHIP = new HashMap<>();

    /**
     * Immutable membership snapshot with checkedAt in milliseconds; authoritative is true only
     * when LuckPerms was detected and the user was loaded, and only authoritative snapshots can
     * cancel a mission in shouldCancelNormalMission.
     */
    private static final class Membership {
        final VillageMissionTypes.VillageId village;
        final boolean kage;
        final boolean authoritative;
        final long checkedAt;

        Membership(VillageMissionTypes.VillageId village, boolean kage, boolean authoritative, long checkedAt) {
            this.village = village;
            this.kage = kage;
            this.authoritative = authoritative;
            this.checkedAt = checkedAt;
        }
    }

    /**
     * Builds one board row; the definition counts as current only when the player's active
     * instance is non-terminal and has the same definition id, otherwise the row shows the first
     * objective with zero progress, so a definition with an empty objective list would fail at
     * get(0) here.
     */
    private static CompoundNBT entry(ServerPlayerEntity player, VillageMissionSavedData data,
            VillageMissionDefinition definition, VillageMissionInstance active) {
        boolean current = active != null && !active.isTerminal() && active.definition.id.equals(definition.id);
        VillageMissionDefinition.Objective shown = current && active.currentObjective() != null
                ? active.currentObjective()
                : definition.objectives.get(0);
        boolean procurement = definition.offerFamily == VillageMissionTypes.MissionOfferFamily.PROCUREMENT;
        // Turn-in progress is recounted live from the inventory rather than read from the
        // instance; e.g. needing 10 of one item and 5 of another while holding 12 and 2 gives 10 +
        // 2 = 12, compared against progressTarget.
        int target = progressTarget(shown), progress = current
                ? (shown.type == VillageMissionTypes.ObjectiveType.TURN_IN_ITEMS ? inventoryProgress(player, shown)
                        : active.objectiveProgress)
                : 0;
        // Building the row writes the fresh inventory count back into the active instance, so
        // rendering the board updates its stored progress; nothing here marks the saved data
        // dirty.
        if (current && shown.type == VillageMissionTypes.ObjectiveType.TURN_IN_ITEMS) {
            active.objectiveProgress = progress;
        }
        CompoundNBT tag = new CompoundNBT();
        tag.func_74778_a("id", definition.id.toString());
        // Empty when the row is not the player's current mission, so the client can tell offered
        // rows from the active one.
        tag.func_74778_a("instance_id", current ? active.instanceId.toString() : "");
        tag.func_74778_a("title", definition.title);
        tag.func_74778_a("description", definition.briefing);
        tag.func_74778_a("tier", definition.rank.name() + "-Rank");
        tag.func_74778_a("village", definition.village.displayName());
        tag.func_74778_a("category", definition.category.name());
        tag.func_74778_a("scope", definition.scope.name());
        tag.func_74778_a("offer_family", definition.offerFamily.name());
        tag.func_74778_a("levelRange", "Lv " + definition.minimumLevel + "+");
        // levelLockText and levelLocked come from two separate functions that run the same five
        // checks, so the text reads "Eligible" exactly when levelLocked is false.
        tag.func_74778_a("levelLockText", eligibilityReason(player, data, definition));
        tag.func_74757_a("procurement", procurement);
        tag.func_74757_a("active", current);
        tag.func_74757_a("completed", false);
        tag.func_74757_a("completeReady", false);
        tag.func_74757_a("daily", false);
        tag.func_74757_a("pvp", definition.category == VillageMissionTypes.MissionCategory.PVP);
        tag.func_74757_a("levelLocked", !eligible(player, data, definition));
        // Set when the player already holds a different live mission, which blocks accepting this
        // one.
        tag.func_74757_a("activeSlotLocked", active != null && !current && !active.isTerminal());
        tag.func_74768_a("target", target);
        tag.func_74768_a("progress", progress);
        tag.func_74778_a("category_label", procurement ? "PROCUREMENT" : definition.category.name());
        if (shown.type == VillageMissionTypes.ObjectiveType.TURN_IN_ITEMS) {
            boolean allItems = progress >= target;
            boolean coordinatorBound = current && hasBoundCoordinatorSession(player, definition.village);
            // True only when these two player container fields refer to the same object; turn-in
            // is withheld otherwise.
            boolean containerClear = player.field_71070_bA == player.field_71069_bz;
            boolean settling = current && active.hasPreparedTurnIn();
            tag.func_74757_a("auto_ready", false);
            tag.func_74757_a("all_items_present", allItems);
            // All five conditions must hold; e.g. holding every item while more than the allowed
            // distance from the coordinator makes coordinatorBound false, so the button stays off
            // and turn_in_reason explains why.
            tag.func_74757_a("turn_in_available",
                    current && allItems && coordinatorBound && containerClear && !settling);
            tag.func_74757_a("turn_in_settling", settling);
            tag.func_74778_a("turn_in_reason",
                    turnInAvailabilityReason(current, allItems, coordinatorBound, containerClear, settling,
                    definition.village));
            tag.func_74778_a("turn_in_confirmation",
                    "Confirm turn-in: the listed items will be consumed permanently.");
            tag.func_74778_a("progress_text",
                    current ? itemProgressText(player, shown) : shown.label + ": 0 / " + target);
            tag.func_74778_a("warning_text",
                    allItems
                            ? "Return to the " + definition.village.displayName()
                                    + " Mission Coordinator to turn in"
                            : "Gather every listed item; partial holdings are not donated.");
            tag.func_74778_a("ready_text", "Confirm the item debit with your Mission Coordinator");
            putItemRequirements(tag, player, shown);
        } else {
            tag.func_74778_a("progress_text",
                    current ? trackerProgressText(active, shown) : shown.label + ": 0 / " + target);
            tag.func_74778_a("warning_text",
                    definition.scope == VillageMissionTypes.MissionScope.COMPETITIVE ? "One life | Instance isolated"
                            : "");
            tag.func_74778_a("ready_text", "Resolved automatically by the village office");
        }
        // A current instance shows the points it locked earlier; otherwise a single-participant
        // success preview is shown.
        long points = current && active.villagePointsLocked ? active.lockedVillagePoints
                : previewVillagePoints(player, data, definition);
        // Uses the cached membership without forcing a refresh, so the cycle bonus can lag a
        // village change by up to the cache window.
        Membership membership = membership(player, false);
        // The previous-cycle XP bonus applies only when the player's own village issued this
        // mission.
        double cycleBonus = membership.village == definition.village
                ? data.previousCycleXpBonus(definition.village, membership.kage)
                : 0.0;
        // Level is floored at 1 before the XP calculation, with a fixed multiplier of 1.0.
        double xpReward = calculateMissionXpReward(Math.max(1, ProgressionSystem.getLevel(player)),
                definition.xpFraction, 1.0, cycleBonus);
        // The current mission shows the Ryo locked into the instance, not the definition's present
        // value.
        long ryoReward = current ? active.lockedRyoReward : definition.ryoReward;
        int repeats = data.completionCount(player.func_110124_au(), definition.id.toString());
        String baitReward = FishingMissionRewardService.preview(data, player.func_110124_au(), definition.rank,
                repeats);
        tag.func_74780_a("xp_reward", xpReward);
        tag.func_74772_a("ryo_reward", ryoReward);
        tag.func_74772_a("village_points", points);
        tag.func_74778_a("bait_reward", baitReward);
        tag.func_74778_a("reward", formatMissionXpReward(xpReward) + " XP + " + ryoReward + " Ryo + "
                + definition.standingReward + " standing + " + baitReward + " | " + points + " village points");
        tag.func_74768_a("objective_index", current ? active.objectiveIndex : 0);
        tag.func_74768_a("objective_count", definition.objectives.size());
        tag.func_74768_a("time_limit_seconds", definition.timeLimitSeconds);
        // Navigation data is added only for the current mission, since only the active instance
        // has route progress.
        if (current) {
            putNavigation(tag, active, shown, player.func_71121_q());
        }
        return tag;
    }

    /**
     * All checks must pass: a procurement offer needs a resolvable first turn-in objective, then
     * level, village standing, the prerequisite lore flag and story rank are tested in that order.
     */
    private static boolean eligible(ServerPlayerEntity player, VillageMissionSavedData data,
            VillageMissionDefinition definition) {
        if (definition.offerFamily == VillageMissionTypes.MissionOfferFamily.PROCUREMENT
                && (definition.objectives.isEmpty() || !requirementsResolve(definition.objectives.get(0)))) {
            return false;
        }
        if (ProgressionSystem.getLevel(player) < definition.minimumLevel) {
            return false;
        }
        if (data.standing(player.func_110124_au(), definition.village) < definition.minimumStanding) {
            return false;
        }
        if (!data.loreFlag(definition.prerequisiteFlag)) {
            return false;
        }
        // The story rank is read as a string from a freshly built story snapshot and mapped by
        // storyEligible.
        String storyRank = GeninExamStorySystem.createSnapshot(player).func_74779_i("story_rank");
        if (!storyEligible(storyRank, definition.rank)) {
            return false;
        }
        return true;
    }

    /**
     * Returns the text of the first failing check or "Eligible"; story rank is checked here before
     * standing and lore, so when several checks fail the story message wins.
     */
    private static String eligibilityReason(ServerPlayerEntity player, VillageMissionSavedData data,
            VillageMissionDefinition definition) {
        if (definition.offerFamily == VillageMissionTypes.MissionOfferFamily.PROCUREMENT
                && (definition.objectives.isEmpty() || !requirementsResolve(definition.objectives.get(0)))) {
            return "Requires an unavailable optional item";
        }
        if (ProgressionSystem.getLevel(player) < definition.minimumLevel) {
            return "Requires level " + definition.minimumLevel;
        }
        // The story snapshot is built once for the test and again for the message when the check
        // fails.
        if (!storyEligible(GeninExamStorySystem.createSnapshot(player).func_74779_i("story_rank"), definition.rank)) {
            return storyLock(GeninExamStorySystem.createSnapshot(player).func_74779_i("story_rank"), definition.rank,
                    definition.minimumLevel);
        }
        int standing = data.standing(player.func_110124_au(), definition.village);
        if (standing < definition.minimumStanding) {
            return "Requires " + definition.minimumStanding + " village standing";
        }
        if (!data.loreFlag(definition.prerequisiteFlag)) {
            return "Requires earlier village story progress";
        }
        return "Eligible";
    }

    /**
     * Preview score for a successful solo completion, using this player's repeat count plus the
     * village's definition volume and underpopulation bonus.
     */
    private static long previewVillagePoints(ServerPlayerEntity player, VillageMissionSavedData data,
            VillageMissionDefinition definition) {
        int repeats = data.completionCount(player.func_110124_au(), definition.id.toString());
        return VillageMissionScoring.calculatePoints(definition, VillageMissionTypes.Outcome.SUCCESS, 1, repeats,
                data.definitionVolume(definition.village, definition.id.toString()),
                data.underpopulationBonus(definition.village));
    }

    /**
     * Runs at most once per instance; every participant is scored with the same head count and
     * their own repeat count, and whichever score is highest becomes the locked value.
     */
    private static void lockVillagePoints(VillageMissionSavedData data, VillageMissionInstance instance,
            VillageMissionTypes.VillageId scoringVillage) {
        if (instance.villagePointsLocked) {
            return;
        }
        // Math.max keeps the head count at least 1, but with an empty participant map the loop
        // never runs and 0 is locked.
        int humans = Math.max(1, instance.participants.size());
        long highest = 0L;
        for (VillageMissionInstance.Participant participant : instance.participants.values()) {
            int repeats = data.completionCount(participant.playerId, instance.definition.id.toString());
            highest = Math.max(highest,
                    VillageMissionScoring.calculatePoints(instance.definition, VillageMissionTypes.Outcome.SUCCESS,
                    humans, repeats, data.definitionVolume(scoringVillage, instance.definition.id.toString()),
                    data.underpopulationBonus(scoringVillage)));
        }
        instance.lockedVillagePoints = highest;
        instance.villagePointsLocked = true;
    }

    /**
     * Maps JONIN, CHUNIN and GENIN to 3, 2 and 1, and any other string, including empty, to 0; D
     * needs 0, C needs 1, B needs 2 and any other rank needs 3; e.g. GENIN passes C (1 >= 1) but
     * fails B (1 < 2).
     */
    private static boolean storyEligible(String rank, VillageMissionTypes.MissionRank missionRank) {
        int value = "JONIN".equals(rank) ? 3 : "CHUNIN".equals(rank) ? 2 : "GENIN".equals(rank) ? 1 : 0;
        int required = missionRank == VillageMissionTypes.MissionRank.D ? 0
                : missionRank == VillageMissionTypes.MissionRank.C ? 1
                : missionRank == VillageMissionTypes.MissionRank.B ? 2 : 3;
        return value >= required;
    }

    /**
     * Builds the lock message from the same rank thresholds; e.g. rank B and level 20 give
     * "Requires Chunin rank and level 20".
     */
    private static String storyLock(String rank, VillageMissionTypes.MissionRank missionRank, int level) {
        String needed = missionRank == VillageMissionTypes.MissionRank.D ? "Academy"
                : missionRank == VillageMissionTypes.MissionRank.C ? "Genin"
                : missionRank == VillageMissionTypes.MissionRank.B ? "Chunin" : "Jonin";
        return "Requires " + needed + " rank and level " + level;
    }

    /**
     * Passing refresh as true skips the cache and always re-inspects; the stored village is
     * whatever VillageId.parse makes of the snapshot's village string.
     */
    private static Membership membership(ServerPlayerEntity player, boolean refresh) {
        long now = System.currentTimeMillis();
        Membership cached = MEMBERSHIP.get(player.func_110124_au());
        if (!refresh && cached != null && now - cached.checkedAt < 300000L) {
            return cached;
        }
        LuckPermsVillageIntegration.PlayerVillageSnapshot snapshot = LuckPermsVillageIntegration.inspect(player);
        Membership value = new Membership(VillageMissionTypes.VillageId.parse(snapshot.village), snapshot.isKage(),
                snapshot.luckPermsDetected && snapshot.userLoaded, now);
        MEMBERSHIP.put(player.func_110124_au(), value);
        return value;
    }

    /**
     * Returns true when the normal mission ended, either because turn-in reconciliation made it
     * terminal or because it was cancelled. A mission with a turn-in still prepared after
     * reconciliation is left alone.
     */
    private static boolean reconcileNormalMissionVillage(ServerPlayerEntity player, VillageMissionSavedData data,
            Membership membership) {
        if (player == null || data == null || membership == null) {
            return false;
        }
        VillageMissionInstance instance = data.getNormalActive(player.func_110124_au());
        if (instance != null && instance.hasPreparedTurnIn()) {
            reconcileProcurementTurnIn(player, data, false);
            if (instance.isTerminal()) {
                return true;
            }
            if (instance.hasPreparedTurnIn()) {
                return false;
            }
        }
        if (!shouldCancelNormalMission(instance, membership.village, membership.authoritative)) {
            return false;
        }
        // The mission's village is read before cancelling so the message can name the office that
        // issued it.
        VillageMissionTypes.VillageId missionVillage = instance.definition.village;
        cancelInstance(instance, data, player.func_184102_h());
        // Both desk session keys and the coordinator binding are cleared, so the player must open
        // a new session with their new village's coordinator.
        player.getPersistentData().func_82580_o("village_mission_desk_village");
        player.getPersistentData().func_82580_o("village_mission_desk_expires");
        clearCoordinatorBinding(player);
        // A null village means the player belongs to no village and is told to join one.
        String destination = membership.village == null ? "Join a village before accepting another contract."
                : "Speak with the " + membership.village.displayName() + " Mission Coordinator for a new contract.";
        player.func_146105_b(new StringTextComponent(missionVillage.displayName()
                + " mission cleared because your village assignment changed. " + destination), false);
        return true;
    }

    /**
     * True only when the existing prop validates as VALID; any other status counts as out of
     * place.
     */
    public static boolean isObjectivePropPlacementCurrent(ServerWorld world, VillageMissionInstance instance,
            VillageMissionDefinition.Objective objective, VillageMissionObjectivePropEntity prop) {
        return objectivePropPlacementStatus(world, instance, objective, prop)
                == VillageMissionObjectivePropPlacement.ExistingPropValidation.VALID;
    }

    /**
     * The destination is the last point of the objective route, and the prop is checked against
     * that block's horizontal centre (x + 0.5, z + 0.5). It is validated for the nearest active
     * participant within the objective's activation radius.
     */
    private static VillageMissionObjectivePropPlacement.ExistingPropValidation objectivePropPlacementStatus(
            ServerWorld world, VillageMissionInstance instance, VillageMissionDefinition.Objective objective,
            VillageMissionObjectivePropEntity prop) {
        // Null arguments, an empty route or a destination in another dimension all give INVALID
        // without touching the world.
        if (world == null || instance == null || objective == null || prop == null || objective.route.isEmpty()
                || !sameDimension(world, objective.route.get(objective.route.size() - 1))) {
            return VillageMissionObjectivePropPlacement.ExistingPropValidation.INVALID;
        }
        VillageMissionDefinition.Point destination = objective.route.get(objective.route.size() - 1);
        BlockPos logicalBlock = new BlockPos(destination.x, destination.y, destination.z);
        ServerPlayerEntity observer = nearestActiveParticipantWithin(world, instance, logicalBlock,
                objective.activationRadius);
        return VillageMissionObjectivePropPlacement.validateExistingProp(world,
                new Vector3d(destination.x + 0.5D, destination.y, destination.z + 0.5D), prop, observer,
                objective.interactionVisual);
    }

    /**
     * Cancels only on an authoritative membership, a live non-terminal instance that is not a live
     * event, and a village mismatch; a null current village also counts as a mismatch.
     */
    static boolean shouldCancelNormalMission(VillageMissionInstance instance,
            VillageMissionTypes.VillageId currentVillage, boolean authoritative) {
        return authoritative && instance != null && !instance.isTerminal() && !instance.definition.liveEvent
                && instance.definition.village != currentVillage;
    }

    /**
     * A prepared turn-in blocks cancellation entirely. Otherwise the state is set to CANCELLED
     * before cleanup, release, scroll visual sync, marking the data dirty and the final sync, so
     * each later step sees the cancelled state.
     */
    private static void cancelInstance(VillageMissionInstance instance, VillageMissionSavedData data,
            MinecraftServer server) {
        if (instance == null || instance.hasPreparedTurnIn()) {
            return;
        }
        instance.state = VillageMissionTypes.MissionState.CANCELLED;
        cleanup(instance, server);
        data.release(instance);
        syncCarriedScrollVisual(instance, server);
        data.func_76185_a();
        sync(instance, server);
    }

    /**
     * A desk session is valid while the stored village name matches and the stored expiry is not
     * earlier than the world's current time value.
     */
    private static boolean hasDeskSession(ServerPlayerEntity player, VillageMissionTypes.VillageId village) {
        return village != null
                && village.name().equals(player.getPersistentData().func_74779_i("village_mission_desk_village"))
                && player.getPersistentData().func_74763_f("village_mission_desk_expires") >= player
                        .func_71121_q().func_82737_E();
    }

    /**
     * Requires a live, present player in a valid desk session for this village, a stored
     * coordinator id whose dimension string matches the player's current dimension, and that
     * entity being the single canonical coordinator.
     */
    private static boolean hasBoundCoordinatorSession(ServerPlayerEntity player,
            VillageMissionTypes.VillageId village) {
        if (player == null || village == null || !player.func_70089_S() || player.field_70128_L
                || player.func_175149_v() || !hasDeskSession(player, village)) {
            return false;
        }
        CompoundNBT persistent = player.getPersistentData();
        if (!persistent.func_186855_b("village_mission_desk_coordinator")
                || !player.func_71121_q().func_234923_W_().func_240901_a_().toString()
                        .equals(persistent.func_74779_i("village_mission_desk_dimension"))) {
            return false;
        }
        // The coordinator is looked up by its stored UUID in the player's current world only.
        Entity entity = player.func_71121_q()
                .func_217461_a(persistent.func_186857_a("village_mission_desk_coordinator"));
        if (!(entity instanceof ShinobiNpcEntity.CustomEntity)) {
            return false;
        }
        ShinobiNpcEntity.CustomEntity coordinator = (ShinobiNpcEntity.CustomEntity) entity;
        if (!isCanonicalCoordinator(player.func_71121_q(), village, coordinator)) {
            return false;
        }

        // The coordinator must still stand where the session was opened, and the player must be close and in sight.
        double originX = persistent.func_74769_h("village_mission_desk_x");
        double originY = persistent.func_74769_h("village_mission_desk_y");
        double originZ = persistent.func_74769_h("village_mission_desk_z");
        return !(coordinator.func_70092_e(originX, originY, originZ) > 0.25D)
                && !(player.func_70068_e(coordinator) > 25.0D) && player.func_70685_l(coordinator);
    }

    /**
     * Removes only the coordinator id, dimension and origin keys; the desk village and expiry keys
     * are cleared separately where needed.
     */
    private static void clearCoordinatorBinding(ServerPlayerEntity player) {
        if (player == null) {
            return;
        }
        CompoundNBT persistent = player.getPersistentData();
        persistent.func_82580_o("village_mission_desk_coordinator");
        persistent.func_82580_o("village_mission_desk_dimension");
        persistent.func_82580_o("village_mission_desk_x");
        persistent.func_82580_o("village_mission_desk_y");
        persistent.func_82580_o("village_mission_desk_z");
    }

    /**
     * A coordinator is canonical when it is live in the given world and tagged as this village's
     * mission coordinator. It must also be within the distance limit of the expected site and be
     * the only such coordinator found there, so two matching NPCs at one site disqualify both.
     */
    private static boolean isCanonicalCoordinator(ServerWorld world, VillageMissionTypes.VillageId village,
            ShinobiNpcEntity.CustomEntity coordinator) {
        if (world == null || village == null || coordinator == null || coordinator.field_70170_p != world
                || coordinator.field_70128_L || !coordinator.func_70089_S()
                || !"village_mission_coordinator".equals(coordinator.getEncounterType())
                || !village.name().equals(coordinator.getEncounterTeamId())) {
            return false;
        }
        Vector3d site = coordinatorSite(world, village);
        if (site == null || coordinator.func_213303_ch().func_72436_e(site) > 16.0D) {
            return false;
        }
        List<ShinobiNpcEntity.CustomEntity> candidates = coordinatorsAt(world, village, site.field_72450_a,
                site.field_72448_b, site.field_72449_c);
        return candidates.size() == 1
                && candidates.get(0).func_110124_au().equals(coordinator.func_110124_au());
    }

    /**
     * Returns null when no warp is registered under the village display name; otherwise it uses a
     * saved override position when one exists, or else the warp offset by +4 on x and z, e.g. a
     * warp at (100, 64, -20) gives (104, 64, -16).
     */
    private static Vector3d coordinatorSite(ServerWorld world, VillageMissionTypes.VillageId village) {
        VillageWarpRegistry.VillageWarp warp = VillageWarpRegistry.get(village.displayName());
        if (warp == null) {
            return null;
        }
        CompoundNBT override = VillageMissionSavedData.get(world).coordinatorOverride(village);
        double x = override.isEmpty() ? warp.x + 4.0D : override.func_74769_h("X");
        double y = override.isEmpty() ? warp.y : override.func_74769_h("Y");
        double z = override.isEmpty() ? warp.z + 4.0D : override.func_74769_h("Z");
        return new Vector3d(x, y, z);
    }

    /**
     * A procurement objective is usable only as a turn-in with one to three requirements, each
     * naming an item that resolves exactly.
     */
    private static boolean requirementsResolve(VillageMissionDefinition.Objective objective) {
        if (objective == null || objective.type != VillageMissionTypes.ObjectiveType.TURN_IN_ITEMS
                || objective.requirements.isEmpty() || objective.requirements.size() > 3) {
            return false;
        }
        for (VillageMissionDefinition.ItemRequirement requirement : objective.requirements) {
            if (resolveExactItem(requirement.itemId) == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * The registry name must equal the requested id, so an item whose name differs from the id
     * asked for is rejected instead of substituted.
     */
    private static Item resolveExactItem(ResourceLocation itemId) {
        if (itemId == null || !ForgeRegistries.ITEMS.containsKey(itemId)) {
            return null;
        }
        Item item = ForgeRegistries.ITEMS.getValue(itemId);
        return item == null || !itemId.equals(item.getRegistryName()) ? null : item;
    }

    /**
     * Sums matching stacks across the two inventory lists scanned here; the running total is a
     * long so large sums cannot overflow, and the result is capped at 4096.
     */
    private static int countAllowedItem(ServerPlayerEntity player, Item item) {
        if (player == null || item == null) {
            return 0;
        }
        long total = 0L;
        for (ItemStack stack : player.field_71071_by.field_70462_a) {
            if (!stack.func_190926_b() && stack.func_77973_b() == item) {
                total += stack.func_190916_E();
            }
        }
        for (ItemStack stack : player.field_71071_by.field_184439_c) {
            if (!stack.func_190926_b() && stack.func_77973_b() == item) {
                total += stack.func_190916_E();
            }
        }
        return (int) Math.min(4096L, total);
    }

    /**
     * Each requirement contributes at most its required amount, so a surplus of one item cannot
     * make up for a shortfall of another; any unresolved item makes the whole progress 0.
     */
    private static int inventoryProgress(ServerPlayerEntity player, VillageMissionDefinition.Objective objective) {
        if (player == null || objective == null || objective.type != VillageMissionTypes.ObjectiveType.TURN_IN_ITEMS) {
            return 0;
        }
        int total = 0;
        for (VillageMissionDefinition.ItemRequirement requirement : objective.requirements) {
            Item item = resolveExactItem(requirement.itemId);
            if (item == null) {
                return 0;
            }
            total += Math.min(requirement.amount, countAllowedItem(player, item));
        }
        return total;
    }

    /**
     * Converts each requirement to an id string and amount for VillageMissionItemTurnIn; it
     * expects a non-null objective.
     */
    private static List<VillageMissionItemTurnIn.Requirement> turnInRequirements(
            VillageMissionDefinition.Objective objective) {
        List<VillageMissionItemTurnIn.Requirement> requirements = new ArrayList<>();
        for (VillageMissionDefinition.ItemRequirement requirement : objective.requirements) {
            requirements.add(VillageMissionItemTurnIn.requirement(requirement.itemId.toString(), requirement.amount));
        }
        return requirements;
    }

    /**
     * Always writes an item_requirements list, empty for objectives that are not turn-ins. An
     * unresolved item shows its raw id, 0 owned and unsatisfied.
     */
    private static void putItemRequirements(CompoundNBT target, ServerPlayerEntity player,
            VillageMissionDefinition.Objective objective) {
        ListNBT rows = new ListNBT();
        if (objective != null && objective.type == VillageMissionTypes.ObjectiveType.TURN_IN_ITEMS) {
            for (VillageMissionDefinition.ItemRequirement requirement : objective.requirements) {
                Item item = resolveExactItem(requirement.itemId);
                CompoundNBT row = new CompoundNBT();
                row.func_74778_a("item", requirement.itemId.toString());
                row.func_74778_a("display",
                        item == null ? requirement.itemId.toString()
                                : boundedDisplayName(new ItemStack(item).func_200301_q().getString()));
                // The inventory is counted once for owned and again for satisfied, so both values
                // are computed from the same inventory.
                row.func_74768_a("owned", item == null ? 0 : countAllowedItem(player, item));
                row.func_74768_a("required", requirement.amount);
                row.func_74757_a("satisfied",
                        item != null && countAllowedItem(player, item) >= requirement.amount);
                rows.add(row);
            }
        }
        target.func_218657_a("item_requirements", rows);
    }
}
