package net.mcreator.iceeramen.systems.villagemissions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.mcreator.iceeramen.systems.fishing.FishingMissionRewardService;
import net.mcreator.iceeramen.systems.integration.LuckPermsVillageIntegration;
import net.mcreator.iceeramen.systems.progression.ProgressionSystem;
import net.mcreator.iceeramen.systems.story.GeninExamStorySystem;
import net.mcreator.iceeramen.systems.story.chronicle.ChronicleDutyOrders;
import net.mcreator.iceeramen.systems.story.chronicle.ChronicleSummons;
import net.mcreator.iceeramen.systems.villagemissions.duty.DutyEras;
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
   private static final Map<UUID, Membership> MEMBERSHIP = new HashMap<>();

   /**
    * Records a completion at most once per participant per instance, and only for outcomes whose
    * ryo factor is above zero. The receipt key is "instanceId:playerId:completion". The summons
    * hook fires only for the call that opened the receipt, so repeated calls do not re-announce.
    */
   private static void recordCompletionOnce(VillageMissionSavedData data, VillageMissionInstance instance, VillageMissionInstance.Participant participant, VillageMissionTypes.Outcome outcome, long now) {
      if (!(VillageMissionRyoPolicy.outcomeFactor(outcome) <= 0.0)) {
         String receipt = instance.instanceId + ":" + participant.playerId + ":completion";
         // The receipt is opened before the write and closed after it. The completion count and
         // the receipt then move together.
         if (data.beginReceiptMutation(receipt)) {
            data.recordCompletion(participant.playerId, instance.definition.id.toString(), now);
            data.completeReceiptMutation(receipt);
            ChronicleSummons.onDutyCompleted(participant.playerId, instance.definition.rank, instance.definition.id.toString());
         }
      }
   }

   static double calculateMissionXpReward(int level, double xpFraction, double outcomeMultiplier, double cycleBonusFraction) {
      // NaN, infinite or negative inputs are rejected with IllegalArgumentException before any
      // arithmetic runs.
      if (Double.isFinite(xpFraction) && !(xpFraction < 0.0)) {
         if (Double.isFinite(outcomeMultiplier) && !(outcomeMultiplier < 0.0)) {
            if (Double.isFinite(cycleBonusFraction) && !(cycleBonusFraction < 0.0)) {
               // The reward is doubled on top of the other factors. Example: if getXpForLevel
               // returns 1000, with fraction 0.05, multiplier 1.0 and bonus 0.1, the result is
               // 1000 × 0.05 × 1.0 × 1.1 × 2 = 110.
               double rawReward = ProgressionSystem.getXpForLevel(level) * xpFraction * outcomeMultiplier * (1.0 + cycleBonusFraction) * 2.0;
               // The bound is Long.MAX_VALUE as a double. Above it Math.round would saturate
               // silently, so the method throws instead.
               if (!Double.isFinite(rawReward) || rawReward > 9.223372036854776E18) {
                  throw new IllegalStateException("Mission XP reward overflowed for level " + level + ".");
               } else {
                  // Rounds to a whole number but keeps the double type, so callers and NBT carry
                  // an integral double.
                  return (double)Math.round(rawReward);
               }
            } else {
               throw new IllegalArgumentException("Mission XP cycle bonus must be finite and non-negative: " + cycleBonusFraction);
            }
         } else {
            throw new IllegalArgumentException("Mission XP outcome multiplier must be finite and non-negative: " + outcomeMultiplier);
         }
      } else {
         throw new IllegalArgumentException("Mission XP fraction must be finite and non-negative: " + xpFraction);
      }
   }

   static String missionXpLabel(int level) {
      // From level 100 upward the reward is labelled as Mastery XP.
      return level >= 100 ? " Mastery XP + " : " XP + ";
   }

   static String formatMissionXpReward(double reward) {
      if (Double.isFinite(reward) && !(reward < 0.0)) {
         // Display rounds half up, so 110.5 shows as "111".
         return Long.toString(Math.round(reward));
      } else {
         throw new IllegalArgumentException("Mission XP display requires a finite non-negative reward: " + reward);
      }
   }

   private static void consumeOwnerOffer(VillageMissionSavedData data, VillageMissionInstance instance) {
      // Live events never draw from the deck. The owner is whichever participant the map yields
      // first.
      if (data != null && instance != null && !instance.definition.liveEvent && !instance.participants.isEmpty()) {
         UUID ownerId = instance.participants.keySet().iterator().next();
         VillageMissionDeckService.consume(data, ownerId, instance.definition);
      }
   }

   /**
    * Builds one board row for a definition. Only a non-terminal active instance of the same
    * definition counts as current. Otherwise the first objective is shown, so the definition must
    * have at least one objective.
    */
   private static CompoundNBT entry(ServerPlayerEntity player, VillageMissionSavedData data, VillageMissionDefinition definition, VillageMissionInstance active) {
      boolean current = active != null && !active.isTerminal() && active.definition.id.equals(definition.id);
      VillageMissionDefinition.Objective shown = current && active.currentObjective() != null ? active.currentObjective() : definition.objectives.get(0);
      boolean procurement = definition.offerFamily == VillageMissionTypes.MissionOfferFamily.PROCUREMENT;
      int target = progressTarget(shown);
      // Turn-in progress is recounted from the inventory on every render. Other objectives use the
      // stored tracker value.
      int progress = current
         ? (
            shown.type == VillageMissionTypes.ObjectiveType.TURN_IN_ITEMS
               ? inventoryProgress(player, shown)
               : active.objectiveProgress
         )
         : 0;
      // Rendering the board writes the recount back onto the active instance, so its stored
      // progress follows the inventory.
      if (current && shown.type == VillageMissionTypes.ObjectiveType.TURN_IN_ITEMS) {
         active.objectiveProgress = progress;
      }

      CompoundNBT tag = new CompoundNBT();
      tag.func_74778_a("id", definition.id.toString());
      tag.func_74778_a("instance_id", current ? active.instanceId.toString() : "");
      tag.func_74778_a("title", definition.title);
      tag.func_74778_a("description", definition.briefing);
      tag.func_74778_a("tier", definition.rank.name() + "-Rank");
      tag.func_74778_a("village", definition.village.displayName());
      tag.func_74778_a("category", definition.category.name());
      tag.func_74778_a("scope", definition.scope.name());
      tag.func_74778_a("offer_family", definition.offerFamily.name());
      tag.func_74778_a("levelRange", "Lv " + definition.minimumLevel + "+");
      tag.func_74778_a("levelLockText", eligibilityReason(player, data, definition));
      tag.func_74757_a("procurement", procurement);
      tag.func_74757_a("active", current);
      // These three flags are always false in this row.
      tag.func_74757_a("completed", false);
      tag.func_74757_a("completeReady", false);
      tag.func_74757_a("daily", false);
      tag.func_74757_a("pvp", definition.category == VillageMissionTypes.MissionCategory.PVP);
      // Despite the key name, this reflects every eligibility check, not only level.
      tag.func_74757_a("levelLocked", !eligible(player, data, definition));
      // Set when another unfinished mission already occupies the slot.
      tag.func_74757_a("activeSlotLocked", active != null && !current && !active.isTerminal());
      tag.func_74768_a("target", target);
      tag.func_74768_a("progress", progress);
      tag.func_74778_a("category_label", procurement ? "PROCUREMENT" : definition.category.name());
      ChronicleDutyOrders.Pick storyOrder = ChronicleDutyOrders.orderedPick(player.func_110124_au(), definition.id.toString());
      tag.func_74757_a("story_order", storyOrder != null);
      if (storyOrder != null) {
         tag.func_74778_a("story_order_theme", storyOrder.theme);
         // Story orders replace the description written above with a marked copy.
         tag.func_74778_a("description", ChronicleDutyOrders.boardMark(storyOrder) + definition.briefing);
      }

      if (shown.type == VillageMissionTypes.ObjectiveType.TURN_IN_ITEMS) {
         // Progress caps each requirement at its amount. A surplus of one item never covers a
         // shortfall in another.
         boolean allItems = progress >= target;
         boolean boardAvailable = current && canUseVillageBoard(player, definition.village);
         // Turn-in stays unavailable while these two container fields differ.
         boolean containerClear = player.field_71070_bA == player.field_71069_bz;
         // A prepared turn-in still being settled blocks a second turn-in.
         boolean settling = current && active.hasPreparedTurnIn();
         tag.func_74757_a("auto_ready", false);
         tag.func_74757_a("all_items_present", allItems);
         tag.func_74757_a("turn_in_available", current && allItems && boardAvailable && containerClear && !settling);
         tag.func_74757_a("turn_in_settling", settling);
         tag.func_74778_a("turn_in_reason", turnInAvailabilityReason(current, allItems, boardAvailable, containerClear, settling, definition.village));
         tag.func_74778_a("turn_in_confirmation", "Confirm turn-in: the listed items will be consumed permanently.");
         tag.func_74778_a("progress_text", current ? itemProgressText(player, shown) : shown.label + ": 0 / " + target);
         tag.func_74778_a("warning_text", allItems ? "Turn in from the Missions board" : "Gather every listed item; partial holdings are not donated.");
         tag.func_74778_a("ready_text", "Confirm the item debit on the Missions board");
         putItemRequirements(tag, player, shown);
      } else {
         tag.func_74778_a("progress_text", current ? trackerProgressText(active, shown) : shown.label + ": 0 / " + target);
         tag.func_74778_a("warning_text", definition.scope == VillageMissionTypes.MissionScope.COMPETITIVE ? "One life | Instance isolated" : "");
         tag.func_74778_a("ready_text", "Resolved automatically by the village office");
      }

      // Once points are locked, the board shows the locked value instead of a fresh preview.
      long points = current && active.villagePointsLocked ? active.lockedVillagePoints : previewVillagePoints(player, data, definition);
      Membership membership = membership(player, false);
      // The previous-cycle XP bonus applies only when the cached membership village matches the
      // mission's village.
      double cycleBonus = membership.village == definition.village ? data.previousCycleXpBonus(definition.village, membership.kage) : 0.0;
      // The level is floored at 1 for the XP calculation. The outcome multiplier 1.0 previews a
      // plain success.
      double xpReward = calculateMissionXpReward(Math.max(1, ProgressionSystem.getLevel(player)), definition.xpFraction, 1.0, cycleBonus);
      int repeats = data.completionCount(player.func_110124_au(), definition.id.toString());
      // A current mission shows its locked ryo. Otherwise the definition's base ryo is used,
      // adjusted for this player's repeat count.
      long ryoReward = VillageMissionRyoPolicy.calculateFinalReward(current ? active.lockedRyoReward : definition.ryoReward, VillageMissionTypes.Outcome.SUCCESS, repeats);
      String baitReward = FishingMissionRewardService.preview(data, player.func_110124_au(), definition.rank, repeats);
      String xpLabel = missionXpLabel(ProgressionSystem.getLevel(player));
      tag.func_74780_a("xp_reward", xpReward);
      tag.func_74772_a("ryo_reward", ryoReward);
      tag.func_74772_a("village_points", points);
      tag.func_74778_a("bait_reward", baitReward);
      tag.func_74778_a(
         "reward",
         formatMissionXpReward(xpReward) + xpLabel + ryoReward + " Ryo + " + definition.standingReward + " standing + " + baitReward + " | " + points + " village points"
      );
      tag.func_74768_a("objective_index", current ? active.objectiveIndex : 0);
      tag.func_74768_a("objective_count", definition.objectives.size());
      tag.func_74768_a("time_limit_seconds", definition.timeLimitSeconds);
      if (current) {
         putNavigation(tag, active, shown, player.func_71121_q());
      }

      return tag;
   }

   private static boolean eligible(ServerPlayerEntity player, VillageMissionSavedData data, VillageMissionDefinition definition) {
      if (definition.offerFamily == VillageMissionTypes.MissionOfferFamily.PROCUREMENT && (definition.objectives.isEmpty() || !requirementsResolve(definition.objectives.get(0)))) {
         return false;
      } else {
         // All of level, standing, lore flag, story rank and era must pass.
         return ProgressionSystem.getLevel(player) < definition.minimumLevel ? false
            : data.standing(player.func_110124_au(), definition.village) >= definition.minimumStanding
               && data.loreFlag(definition.prerequisiteFlag)
               && storyEligible(GeninExamStorySystem.createSnapshot(player).func_74779_i("story_rank"), definition.rank)
               && DutyEras.allows(definition, player);
      }
   }

   private static String eligibilityReason(ServerPlayerEntity player, VillageMissionSavedData data, VillageMissionDefinition definition) {
      if (definition.offerFamily == VillageMissionTypes.MissionOfferFamily.PROCUREMENT && (definition.objectives.isEmpty() || !requirementsResolve(definition.objectives.get(0)))) {
         return "Requires an unavailable optional item";
      } else {
         // Reports only the first failing check, in the order level, story rank, standing, era.
         return ProgressionSystem.getLevel(player) < definition.minimumLevel
            ? "Requires level " + definition.minimumLevel
            : (
               !storyEligible(GeninExamStorySystem.createSnapshot(player).func_74779_i("story_rank"), definition.rank)
                  ? storyLock(GeninExamStorySystem.createSnapshot(player).func_74779_i("story_rank"), definition.rank, definition.minimumLevel)
                  : (
                     data.standing(player.func_110124_au(), definition.village) < definition.minimumStanding
                        ? "Requires " + definition.minimumStanding + " village standing"
                        : (DutyEras.allows(definition, player) ? "Eligible" : "Belongs to another era of your story")
                  )
            );
      }
   }

   private static long previewVillagePoints(ServerPlayerEntity player, VillageMissionSavedData data, VillageMissionDefinition definition) {
      int repeats = data.completionCount(player.func_110124_au(), definition.id.toString());
      // The preview assumes success with a single participant.
      return VillageMissionScoring.calculatePoints(
         definition,
         VillageMissionTypes.Outcome.SUCCESS,
         1,
         repeats,
         data.definitionVolume(definition.village, definition.id.toString()),
         data.underpopulationBonus(definition.village)
      );
   }

   private static void lockVillagePoints(VillageMissionSavedData data, VillageMissionInstance instance, VillageMissionTypes.VillageId scoringVillage) {
      // Points lock only once. Later joins or repeats do not change them.
      if (!instance.villagePointsLocked) {
         // Counts at least one human, so an empty party still scores. In that case no loop runs
         // and 0 is locked.
         int humans = Math.max(1, instance.participants.size());
         long highest = 0L;

         for (VillageMissionInstance.Participant participant : instance.participants.values()) {
            int repeats = data.completionCount(participant.playerId, instance.definition.id.toString());
            // Takes the best score across participants, each using their own repeat count. The
            // scoring village may differ from the definition's village.
            highest = Math.max(
               highest,
               VillageMissionScoring.calculatePoints(
                  instance.definition,
                  VillageMissionTypes.Outcome.SUCCESS,
                  humans,
                  repeats,
                  data.definitionVolume(scoringVillage, instance.definition.id.toString()),
                  data.underpopulationBonus(scoringVillage)
               )
            );
         }

         instance.lockedVillagePoints = highest;
         instance.villagePointsLocked = true;
      }
   }

   private static boolean storyEligible(String rank, VillageMissionTypes.MissionRank missionRank) {
      // A null or unrecognised story rank counts as 0, which is academy level.
      int value = "JONIN".equals(rank) ? 3 : ("CHUNIN".equals(rank) ? 2 : ("GENIN".equals(rank) ? 1 : 0));
      // D needs 0, C needs Genin, B needs Chunin, and every other rank needs Jonin.
      int required = missionRank == VillageMissionTypes.MissionRank.D ? 0
         : (missionRank == VillageMissionTypes.MissionRank.C ? 1 : (missionRank == VillageMissionTypes.MissionRank.B ? 2 : 3));
      return value >= required;
   }

   private static String storyLock(String rank, VillageMissionTypes.MissionRank missionRank, int level) {
      String needed = missionRank == VillageMissionTypes.MissionRank.D ? "Academy"
         : (missionRank == VillageMissionTypes.MissionRank.C ? "Genin" : (missionRank == VillageMissionTypes.MissionRank.B ? "Chunin" : "Jonin"));
      return "Requires " + needed + " rank and level " + level;
   }

   // Cached village membership is re-inspected after five minutes or on request.
   private static Membership membership(ServerPlayerEntity player, boolean refresh) {
      long now = System.currentTimeMillis();
      Membership cached = MEMBERSHIP.get(player.func_110124_au());
      if (refresh || cached == null || now - cached.checkedAt >= 300_000L) {
         LuckPermsVillageIntegration.PlayerVillageSnapshot snapshot = LuckPermsVillageIntegration.inspect(player);
         // Membership is authoritative only when LuckPerms was detected and the user was loaded.
         Membership value = new Membership(VillageMissionTypes.VillageId.parse(snapshot.village), snapshot.isKage(), snapshot.luckPermsDetected && snapshot.userLoaded, now);
         // Entries are keyed by player UUID and replaced on refresh, never removed here.
         MEMBERSHIP.put(player.func_110124_au(), value);
         return value;
      } else {
         return cached;
      }
   }

   private static boolean reconcileNormalMissionVillage(ServerPlayerEntity player, VillageMissionSavedData data, Membership membership) {
      if (player != null && data != null && membership != null) {
         VillageMissionInstance instance = data.getNormalActive(player.func_110124_au());
         // A pending turn-in is settled first so that items already debited are not lost to a
         // cancellation.
         if (instance != null && instance.hasPreparedTurnIn()) {
            reconcileProcurementTurnIn(player, data, false);
            if (instance.isTerminal()) {
               return true;
            }

            // The turn-in is still pending after reconciling, so leave the mission alone for now.
            if (instance.hasPreparedTurnIn()) {
               return false;
            }
         }

         // Cancels only with authoritative membership, a live non-event mission, and a village
         // that differs. A null current village also differs.
         if (!shouldCancelNormalMission(instance, membership.village, membership.authoritative)) {
            return false;
         } else {
            VillageMissionTypes.VillageId missionVillage = instance.definition.village;
            cancelInstance(instance, data, player.func_184102_h());
            String destination = membership.village == null ? "Join a village before accepting another contract." : "Pick a new contract from the " + membership.village.displayName() + " Missions board.";
            player.func_146105_b(new StringTextComponent(missionVillage.displayName() + " mission cleared because your village assignment changed. " + destination), false);
            // Returns true whenever the mission ended during this call.
            return true;
         }
      } else {
         return false;
      }
   }

   public static boolean isObjectivePropPlacementCurrent(ServerWorld world, VillageMissionInstance instance, VillageMissionDefinition.Objective objective, VillageMissionObjectivePropEntity prop) {
      return objectivePropPlacementStatus(world, instance, objective, prop) == VillageMissionObjectivePropPlacement.ExistingPropValidation.VALID;
   }

   private static VillageMissionObjectivePropPlacement.ExistingPropValidation objectivePropPlacementStatus(ServerWorld world, VillageMissionInstance instance, VillageMissionDefinition.Objective objective, VillageMissionObjectivePropEntity prop) {
      if (world != null && instance != null && objective != null && prop != null && !objective.route.isEmpty()) {
         // The prop belongs at the last route point. A wrong dimension or an empty route is
         // INVALID.
         VillageMissionDefinition.Point destination = objective.route.get(objective.route.size() - 1);
         if (!sameDimension(world, destination)) {
            return VillageMissionObjectivePropPlacement.ExistingPropValidation.INVALID;
         } else {
            BlockPos logicalBlock = new BlockPos(destination.x, destination.y, destination.z);
            // The observer is the nearest active participant within the activation radius, if any.
            ServerPlayerEntity observer = nearestActiveParticipantWithin(world, instance, logicalBlock, objective.activationRadius);
            return VillageMissionObjectivePropPlacement.validateExistingProp(
               world, new Vector3d(destination.x + 0.5, destination.y, destination.z + 0.5), prop, observer, objective.interactionVisual
            );
         }
      } else {
         return VillageMissionObjectivePropPlacement.ExistingPropValidation.INVALID;
      }
   }

   static boolean shouldCancelNormalMission(VillageMissionInstance instance, VillageMissionTypes.VillageId currentVillage, boolean authoritative) {
      return authoritative && instance != null && !instance.isTerminal() && !instance.definition.liveEvent && instance.definition.village != currentVillage;
   }

   private static void cancelInstance(VillageMissionInstance instance, VillageMissionSavedData data, MinecraftServer server) {
      // A mission with a prepared turn-in is never cancelled here.
      if (instance != null && !instance.hasPreparedTurnIn()) {
         // The state is set before cleanup, release and sync, so each of them sees a cancelled
         // instance.
         instance.state = VillageMissionTypes.MissionState.CANCELLED;
         cleanup(instance, server);
         data.release(instance);
         syncCarriedScrollVisual(instance, server);
         data.func_76185_a();
         sync(instance, server);
      }
   }

   private static boolean canUseVillageBoard(ServerPlayerEntity player, VillageMissionTypes.VillageId village) {
      // The village is only null-checked. Being alive and in play is what gates the board.
      return player != null && village != null && player.func_70089_S() && !player.field_70128_L && !player.func_175149_v();
   }

   // A turn-in objective resolves only with one to three requirements that all map to registered items.
   private static boolean requirementsResolve(VillageMissionDefinition.Objective objective) {
      // More than three requirements or any unresolved item disqualifies the objective.
      if (objective != null && objective.type == VillageMissionTypes.ObjectiveType.TURN_IN_ITEMS && !objective.requirements.isEmpty() && objective.requirements.size() <= 3) {
         for (VillageMissionDefinition.ItemRequirement requirement : objective.requirements) {
            if (resolveExactItem(requirement.itemId) == null) {
               return false;
            }
         }

         return true;
      } else {
         return false;
      }
   }

   private static Item resolveExactItem(ResourceLocation itemId) {
      if (itemId != null && ForgeRegistries.ITEMS.containsKey(itemId)) {
         Item item = ForgeRegistries.ITEMS.getValue(itemId);
         // The key must be registered, and the returned item's name must match it exactly. Any
         // substitute the registry hands back is rejected.
         return item != null && itemId.equals(item.getRegistryName()) ? item : null;
      } else {
         return null;
      }
   }

   // Counts the item across the main inventory and offhand, capped at 4096.
   private static int countAllowedItem(ServerPlayerEntity player, Item item) {
      if (player != null && item != null) {
         // The sum is taken in a long so large stacks cannot overflow before the 4096 cap.
         long total = 0L;

         // Only the main inventory and offhand are counted. Armor slots are not.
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

         return (int)Math.min(4096L, total);
      } else {
         return 0;
      }
   }

   private static int inventoryProgress(ServerPlayerEntity player, VillageMissionDefinition.Objective objective) {
      if (player != null && objective != null && objective.type == VillageMissionTypes.ObjectiveType.TURN_IN_ITEMS) {
         int total = 0;

         // Example: needing 10 and 5 while holding 20 and 2 gives progress 10 + 2 = 12.
         for (VillageMissionDefinition.ItemRequirement requirement : objective.requirements) {
            Item item = resolveExactItem(requirement.itemId);
            // One unresolvable requirement makes the whole objective read 0.
            if (item == null) {
               return 0;
            }

            total += Math.min(requirement.amount, countAllowedItem(player, item));
         }

         return total;
      } else {
         return 0;
      }
   }

   private static List<VillageMissionItemTurnIn.Requirement> turnInRequirements(VillageMissionDefinition.Objective objective) {
      List<VillageMissionItemTurnIn.Requirement> requirements = new ArrayList<>();

      // Order follows the definition. Each itemId must be non-null here.
      for (VillageMissionDefinition.ItemRequirement requirement : objective.requirements) {
         requirements.add(VillageMissionItemTurnIn.requirement(requirement.itemId.toString(), requirement.amount));
      }

      return requirements;
   }

   private static void putItemRequirements(CompoundNBT target, ServerPlayerEntity player, VillageMissionDefinition.Objective objective) {
      ListNBT rows = new ListNBT();
      // The list is always written, and is empty for objectives that are not turn-ins.
      if (objective != null && objective.type == VillageMissionTypes.ObjectiveType.TURN_IN_ITEMS) {
         for (VillageMissionDefinition.ItemRequirement requirement : objective.requirements) {
            Item item = resolveExactItem(requirement.itemId);
            CompoundNBT row = new CompoundNBT();
            row.func_74778_a("item", requirement.itemId.toString());
            row.func_74778_a(
               "display", item == null ? requirement.itemId.toString() : boundedDisplayName(new ItemStack(item).func_200301_q().getString())
            );
            row.func_74768_a("owned", item == null ? 0 : countAllowedItem(player, item));
            row.func_74768_a("required", requirement.amount);
            row.func_74757_a("satisfied", item != null && countAllowedItem(player, item) >= requirement.amount);
            rows.add(row);
         }
      }

      target.func_218657_a("item_requirements", rows);
   }

   /**
    * Immutable cached snapshot of a player's village, kage status and whether the lookup was
    * authoritative.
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
}
