/*
 * Runs a per-player shinobi tutorial as a stage machine whose state lives in a "tutorial" compound
 * inside the build-system data. Forge events (login, respawn, dimension change, death and a
 * once-per-second player tick) and calls from the hub, roll, combat-slot and NPC code move the
 * stored stage forward, or back when a prerequisite is missing. Each change is written back with
 * putRoot and pushed to the client with ShinobiTutorialNetwork.sendSync. ensureInitialized
 * validates, fills and migrates the compound before most reads, so public checks can throw on
 * malformed data. The stages run from waiting for a village, through hub tabs, the nature roll,
 * the first jutsu and combat training, to a sparring mission at a fixed overworld arena, a clan
 * roll, a final travel step and COMPLETE.
 */
package net.mcreator.iceeramen.systems.progression;

import java.util.Locale;
import java.util.UUID;

import net.mcreator.iceeramen.config.SinglePlayerAdventureConfig;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.integration.FastTravelSystem;
import net.mcreator.iceeramen.systems.integration.LuckPermsVillageIntegration;
import net.mcreator.iceeramen.systems.integration.VillageWarpRegistry;
import net.mcreator.iceeramen.systems.missions.ShinobiEncounterSpawner;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplate;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplateRegistry;
import net.mcreator.iceeramen.systems.singleplayer.LocalSinglePlayerPolicy;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.RegistryKey;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.registry.Registry;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class ShinobiTutorialSystem {
   /**
    * getRoot and putRoot read and write the compound under the literal "tutorial", not through
    * this constant, so the two must stay equal if either one changes.
    */
   public static final String KEY = "tutorial";
   /**
    * Written into the compound by ensureInitialized. A stored version above this value makes
    * readTutorialVersion throw, so raising it belongs with any new migration step placed beside
    * the version-2 and version-3 steps.
    */
   public static final int VERSION = 4;
   /**
    * Stages are stored and compared as literal strings rather than through these constants, and
    * ensureStageField rejects any stored value that isKnownStage does not list, so a renamed or
    * added stage must be changed in both places.
    */
   public static final String STAGE_WAIT_VILLAGE = "WAIT_VILLAGE";
   public static final String STAGE_PRESS_E = "PRESS_E";
   public static final String STAGE_HUB_TABS = "HUB_TABS";
   public static final String STAGE_DNA_ROLL = "DNA_ROLL";
   public static final String STAGE_ASSIGN_FIRST_JUTSU = "ASSIGN_FIRST_JUTSU";
   public static final String STAGE_CLOSE_HUB = "CLOSE_HUB";
   public static final String STAGE_VANILLA_INVENTORY = "VANILLA_INVENTORY";
   public static final String STAGE_PRESS_B = "PRESS_B";
   public static final String STAGE_CHAKRA_JUMP = "CHAKRA_JUMP";
   public static final String STAGE_SUBSTITUTION = "SUBSTITUTION";
   public static final String STAGE_TUTORIAL_MISSION = "TUTORIAL_MISSION";
   public static final String STAGE_CLAN_ROLL = "CLAN_ROLL";
   public static final String STAGE_FINAL_LORE = "FINAL_LORE";
   public static final String STAGE_COMPLETE = "COMPLETE";
   public static final String TAB_OVERVIEW = "overview";
   public static final String TAB_STATS = "stats";
   public static final String TAB_JUTSU = "jutsu";
   public static final String TAB_PROGRESSION = "progression";
   public static final String TAB_DNA = "dna";
   public static final String TAB_MISSIONS = "missions";
   public static final String TAB_PARTY = "party";
   public static final String TUTORIAL_NPC_TEMPLATE_ID = "tutorial_academy_spar";
   /**
    * Array order fixes each tab's bit (index i gives 1 << i: overview 1, stats 2, jutsu 4,
    * progression 8, dna 16, missions 32, party 64, all together 127). It also fixes the order in
    * which the hub-tab step expects the tabs to be visited.
    */
   private static final String[] HUB_TABS = new String[]{"overview", "stats", "jutsu", "progression", "dna", "missions", "party"};
   /**
    * The lore checks below use the squares of LORE_VILLAGE_RADIUS and LORE_TRAVEL_DISTANCE as
    * literals, so a change to either must be made there too.
    */
   private static final double TUTORIAL_AREA_X = -5361.5;
   /**
    * Centre of the training area in the overworld, used for the teleports and by
    * isNearTutorialArea, which measures distance in X and Z only.
    */
   private static final double TUTORIAL_AREA_Y = 47.0;
   private static final double TUTORIAL_AREA_Z = 5643.5;
   private static final double LORE_VILLAGE_RADIUS = 300.0;
   private static final double LORE_TRAVEL_DISTANCE = 256.0;
   /**
    * Share of maximum health restored on each once-per-second regen call during the training
    * stages; tickTutorialHealthRegen caps it at the missing health.
    */
   private static final double TUTORIAL_HEALTH_REGEN_PERCENT_PER_SECOND = 25.0;
   private static final double TUTORIAL_RETRY_EXTRA_RADIUS = 96.0;
   /**
    * Horizontal radius around the area centre within which the mission treats the player as
    * already in the arena, so no teleport is made.
    */
   private static final double TUTORIAL_ARENA_RADIUS = 128.0;
   /**
    * Half-width of the box searched around the player, in every loaded world, when leftover
    * sparring partners are removed.
    */
   private static final double TUTORIAL_NPC_CLEANUP_RADIUS = 512.0;
   /**
    * NBT tag type ids for the type checks in getRequiredBoolean, getRequiredString, getRequiredInt
    * and getRoot. 99 matches any numeric tag, so an int, short or double value all pass and are
    * then range-checked.
    */
   private static final int TAG_BYTE = 1;
   private static final int TAG_STRING = 8;
   private static final int TAG_COMPOUND = 10;
   private static final int TAG_ANY_NUMERIC = 99;

   private ShinobiTutorialSystem() {
   }

   @SubscribeEvent
   public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
      // Login, respawn and dimension change all go through onLifecycleSync, so stored data is
      // validated, advanced and resent whenever the player enters or re-enters a world.
      if (event.getPlayer() instanceof ServerPlayerEntity) {
         onLifecycleSync((ServerPlayerEntity)event.getPlayer());
      }
   }

   @SubscribeEvent
   public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
      if (event.getPlayer() instanceof ServerPlayerEntity) {
         onLifecycleSync((ServerPlayerEntity)event.getPlayer());
      }
   }

   @SubscribeEvent
   public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
      if (event.getPlayer() instanceof ServerPlayerEntity) {
         onLifecycleSync((ServerPlayerEntity)event.getPlayer());
      }
   }

   @SubscribeEvent
   public static void onLivingDeath(LivingDeathEvent event) {
      // Only player deaths are passed on; other living entities are ignored here.
      if (event.getEntityLiving() instanceof ServerPlayerEntity) {
         onTutorialPlayerDeath((ServerPlayerEntity)event.getEntityLiving());
      }
   }

   @SubscribeEvent
   public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
      // The END phase and the client-world check keep this to one run per tick on the server.
      if (event.phase == TickEvent.Phase.END && event.player != null && !event.player.field_70170_p.func_201670_d()) {
         // Runs once per second on the server side.
         if (!(event.player instanceof ServerPlayerEntity) || event.player.field_70173_aa % 20 != 0) {
            return;
         }

         ServerPlayerEntity player = (ServerPlayerEntity)event.player;
         // Progress is updated before regen, so a stage that moves to FINAL_LORE this second gets
         // no further healing. A sync is sent when the compound changed, and every 100 ticks
         // (every fifth run) even without a change, so the client catches up on writes made
         // elsewhere.
         boolean changed = updateAutomaticProgress(player);
         tickTutorialHealthRegen(player);
         if (changed || player.field_70173_aa % 100 == 0) {
            ShinobiTutorialNetwork.sendSync(player);
         }
      }
   }

   /**
    * Initialization comes first so automatic progress reads validated fields, and one sync
    * follows; a null player throws IllegalArgumentException.
    */
   public static void onLifecycleSync(ServerPlayerEntity player) {
      ServerPlayerEntity owner = requirePlayer(player, "tutorial lifecycle sync");
      ensureInitialized(owner);
      updateAutomaticProgress(owner);
      ShinobiTutorialNetwork.sendSync(owner);
   }

   /**
    * Builds the client view from the stored root plus derived values: the next hub tab and its
    * label, roll and DNA state, the clan, the first starter jutsu, and the travel village during
    * FINAL_LORE. single_player_final_promo is only ever written as true, so a client should read
    * its absence as false.
    */
   public static CompoundNBT createSnapshot(ServerPlayerEntity player) {
      if (player == null) {
         throw new IllegalArgumentException("Shinobi tutorial snapshot requires a server player.");
      } else {
         ensureInitialized(player);
         CompoundNBT root = getRoot(player);
         CompoundNBT snapshot = root.func_74737_b();
         // Once all seven tabs are visited, the expected tab is "" and getTabLabel then returns ""
         // as well.
         snapshot.func_74778_a("expected_tab", getExpectedHubTab(root));
         snapshot.func_74778_a("expected_tab_label", getTabLabel(snapshot.func_74779_i("expected_tab")));
         snapshot.func_74757_a("starter_nature_done", ShinobiDnaService.hasStarterNatureRolled(player));
         snapshot.func_74757_a("pending_roll_active", ShinobiRollService.hasAnyPendingRoll(player));
         snapshot.func_74768_a("unidentified_dna", ShinobiDnaService.getUnidentifiedDna(player));
         snapshot.func_74778_a("current_clan", ShinobiRollService.detectUnlockedClan(player));
         // Mirrors canRetryMissionSpawnNow, where only the dedicated runtime makes a retry wait
         // for the village and arena conditions.
         snapshot.func_74757_a("mission_retry_requires_village", root.func_74767_n("mission_retry_pending") && FastTravelSystem.isDedicatedServerRuntime(player));
         if ("FINAL_LORE".equals(root.func_74779_i("stage"))) {
            snapshot.func_74778_a("warp_village", warpVillage(player));
         }

         if ("FINAL_LORE".equals(root.func_74779_i("stage")) && LocalSinglePlayerPolicy.isEnabledFor(player) && SinglePlayerAdventureConfig.values().enabled.get()) {
            snapshot.func_74757_a("single_player_final_promo", true);
         }

         String firstJutsuId = getTutorialFirstJutsuRequirementId(player);
         // An empty id (no starter nature yet) falls back to a generic label. A non-empty id that
         // is not in the registry throws instead of sending a blank label.
         JutsuRequirement firstJutsu = firstJutsuId.isEmpty() ? null : JutsuRequirementRegistry.get(firstJutsuId);
         if (!firstJutsuId.isEmpty() && firstJutsu == null) {
            throw new IllegalStateException("Tutorial first jutsu references unregistered requirement id: " + firstJutsuId);
         } else {
            snapshot.func_74778_a("first_jutsu_id", firstJutsuId);
            snapshot.func_74778_a("first_jutsu_label", firstJutsu == null ? "your first jutsu" : firstJutsu.getDisplayName());
            snapshot.func_74757_a("first_jutsu_assigned", isTutorialFirstJutsuAssigned(player, firstJutsuId));
            return snapshot;
         }
      }
   }

   /**
    * Fills each missing field with its default, and throws IllegalStateException on a wrong tag
    * type, an unknown stage, or an out-of-range version or tab mask. It then reconciles active,
    * completed and stage, refills chakra once at the start, and applies the migrations. It returns
    * true when anything was written, and always stores the root back.
    */
   public static boolean ensureInitialized(ServerPlayerEntity player) {
      ServerPlayerEntity owner = requirePlayer(player, "tutorial initialization");
      CompoundNBT root = getRoot(owner);
      boolean changed = false;
      // Read before the version is overwritten, so the migration checks below still see the saved
      // value. A compound with no version reads as 0, which makes both migrations eligible.
      int savedVersion = readTutorialVersion(root);
      if (savedVersion < VERSION) {
         root.func_74768_a("version", VERSION);
         changed = true;
      }

      changed |= ensureBooleanField(root, "completed", false);
      // Depends on completed being filled on the line above: a fresh compound ends up with
      // completed false, active true and stage WAIT_VILLAGE.
      changed |= ensureBooleanField(root, "active", !getRequiredBoolean(root, "completed"));
      changed |= ensureStageField(root, getRequiredBoolean(root, "completed") ? "COMPLETE" : "WAIT_VILLAGE");
      changed |= ensureTabMaskField(root);
      changed |= ensureBooleanField(root, "dna_granted", false);
      changed |= ensureBooleanField(root, "dna_identify_started", false);
      changed |= ensureBooleanField(root, "mission_completed", false);
      changed |= ensureBooleanField(root, "mission_retry_pending", false);
      changed |= ensureBooleanField(root, "first_jutsu_assigned", false);
      changed |= ensureBooleanField(root, "chakra_filled_on_start", false);
      changed |= ensureBooleanField(root, "chakra_filled_on_complete", false);
      changed |= ensureBooleanField(root, "chakra_jump_completed", false);
      changed |= ensureBooleanField(root, "chakra_jump_refilled_before_mission", false);
      changed |= ensureBooleanField(root, "substitution_completed", false);
      changed |= ensureBooleanField(root, "substitution_cooldown_cleared", false);
      changed |= ensureBooleanField(root, "clan_roll_started", false);
      changed |= ensureBooleanField(root, "tutorial_area_teleported", false);
      // completed takes precedence: it forces active off and the stage to COMPLETE. An unfinished
      // tutorial is forced active, so an inactive but unfinished state cannot persist past this
      // call.
      if (getRequiredBoolean(root, "completed")) {
         if (getRequiredBoolean(root, "active") || !"COMPLETE".equals(getRequiredString(root, "stage"))) {
            root.func_74757_a("active", false);
            root.func_74778_a("stage", "COMPLETE");
            changed = true;
         }
      } else if (!getRequiredBoolean(root, "active")) {
         root.func_74757_a("active", true);
         changed = true;
      }

      // The chakra_filled_on_start flag limits the starting refill to once per tutorial run
      // instead of once per login.
      if (!getRequiredBoolean(root, "completed") && getRequiredBoolean(root, "active") && !getRequiredBoolean(root, "chakra_filled_on_start")) {
         refillChakra(player);
         root.func_74757_a("chakra_filled_on_start", true);
         changed = true;
      }

      // Saves older than version 2: an unfinished mission without the chakra jump goes back to that step.
      if (savedVersion < 2
         && !getRequiredBoolean(root, "completed")
         && getRequiredBoolean(root, "active")
         && "TUTORIAL_MISSION".equals(getRequiredString(root, "stage"))
         && !getRequiredBoolean(root, "mission_completed")
         && !getRequiredBoolean(root, "chakra_jump_completed")) {
         // The sparring partner from the interrupted mission is removed and its stored id dropped,
         // so the mission spawns a fresh one when the player returns to that stage.
         removeOwnedTutorialNpcs(owner, root);
         root.func_82580_o("mission_spawned_uuid");
         root.func_74757_a("mission_retry_pending", false);
         root.func_74778_a("stage", "CHAKRA_JUMP");
         changed = true;
      }

      // Saves older than version 3: an unfinished mission without the substitution goes back to the training steps.
      if (savedVersion < 3
         && !getRequiredBoolean(root, "completed")
         && getRequiredBoolean(root, "active")
         && "TUTORIAL_MISSION".equals(getRequiredString(root, "stage"))
         && !getRequiredBoolean(root, "mission_completed")
         && !getRequiredBoolean(root, "substitution_completed")) {
         // Example: a version-1 save in TUTORIAL_MISSION with the jump done but no substitution
         // skips the version-2 step and lands here, going back to SUBSTITUTION. Had the jump not
         // been done, the version-2 step would already have moved the stage to CHAKRA_JUMP, and
         // this test no longer matches.
         removeOwnedTutorialNpcs(owner, root);
         root.func_82580_o("mission_spawned_uuid");
         root.func_74757_a("mission_retry_pending", false);
         root.func_74757_a("chakra_jump_refilled_before_mission", false);
         root.func_74778_a("stage", getRequiredBoolean(root, "chakra_jump_completed") ? "SUBSTITUTION" : "CHAKRA_JUMP");
         changed = true;
      }

      // The root is stored back even when nothing changed.
      putRoot(owner, root);
      return changed;
   }

   /**
    * Both flags are checked. After ensureInitialized's reconciliation they are always opposites,
    * so in practice this means the tutorial is not completed.
    */
   public static boolean isActive(ServerPlayerEntity player) {
      ServerPlayerEntity owner = requirePlayer(player, "tutorial active check");
      ensureInitialized(owner);
      CompoundNBT root = getRoot(owner);
      return root.func_74767_n("active") && !root.func_74767_n("completed");
   }

   public static boolean isComplete(ServerPlayerEntity player) {
      ServerPlayerEntity owner = requirePlayer(player, "tutorial completion check");
      ensureInitialized(owner);
      return getRoot(owner).func_74767_n("completed");
   }

   /**
    * Finishes the tutorial from any stage, skipping the FINAL_LORE requirement that complete()
    * enforces. It clears mission state and removes the sparring partner, but makes no return
    * teleport, unlike complete().
    */
   public static void completeForCommand(ServerPlayerEntity player) {
      ServerPlayerEntity owner = requirePlayer(player, "tutorial command completion");
      ensureInitialized(owner);
      CompoundNBT root = getRoot(owner);
      removeOwnedTutorialNpcs(owner, root);
      root.func_82580_o("mission_spawned_uuid");
      root.func_74757_a("mission_retry_pending", false);
      root.func_74757_a("mission_retry_requires_village", false);
      root.func_74757_a("completed", true);
      root.func_74757_a("active", false);
      root.func_74778_a("stage", "COMPLETE");
      root.func_74757_a("chakra_filled_on_complete", true);
      putRoot(owner, root);
      refillChakra(owner);
      tutorialMessage(owner, "Tutorial marked complete.");
      ShinobiTutorialNetwork.sendSync(owner);
      IceeMenuNetwork.sendSnapshot(owner, false);
   }

   /**
    * Unlike most entry points, a null player yields false instead of throwing. Any unfinished
    * tutorial counts, whatever its stage.
    */
   public static boolean shouldRouteVillageSelectionToTutorial(ServerPlayerEntity player) {
      if (player == null) {
         return false;
      } else {
         ensureInitialized(player);
         return !getRoot(player).func_74767_n("completed");
      }
   }

   /**
    * A one-time move guarded by tutorial_area_teleported: once the flag is set it returns true
    * without moving the player again. It does not record a return point, unlike
    * sendToTutorialArena. It returns false for a null player, no server, a finished tutorial or a
    * missing overworld.
    */
   public static boolean teleportToTutorialArea(ServerPlayerEntity player) {
      if (player != null && player.func_184102_h() != null && shouldRouteVillageSelectionToTutorial(player)) {
         CompoundNBT root = getRoot(player);
         if (root.func_74767_n("tutorial_area_teleported")) {
            return true;
         } else {
            ServerWorld overworld = player.func_184102_h().func_71218_a(World.field_234918_g_);
            if (overworld == null) {
               return false;
            } else {
               player.func_200619_a(overworld, TUTORIAL_AREA_X, TUTORIAL_AREA_Y, TUTORIAL_AREA_Z, player.field_70177_z, player.field_70125_A);
               player.field_70143_R = 0.0F;
               root.func_74757_a("tutorial_area_teleported", true);
               putRoot(player, root);
               return true;
            }
         }
      } else {
         return false;
      }
   }

   /**
    * Outside the dedicated runtime the player goes back to the return point recorded by
    * sendToTutorialArena. On a dedicated server that point is discarded, and the village from the
    * permission snapshot is used through its warp, with a chat message explaining any failure.
    */
   public static boolean returnToSelectedVillage(ServerPlayerEntity player) {
      if (player == null) {
         return false;
      } else if (!FastTravelSystem.isDedicatedServerRuntime(player)) {
         return returnFromTutorialArea(player);
      } else {
         clearTutorialReturnPoint(player);
         LuckPermsVillageIntegration.PlayerVillageSnapshot snapshot = LuckPermsVillageIntegration.inspect(player);
         if (snapshot.luckPermsDetected && snapshot.userLoaded && snapshot.isInVillage()) {
            if (!VillageWarpRegistry.teleportExact(player, snapshot.village)) {
               tutorialMessage(player, "Tutorial complete, but the " + snapshot.village + " village warp could not be found.");
               return false;
            } else {
               tutorialMessage(player, "Warped to the " + snapshot.village + " village.");
               return true;
            }
         } else {
            tutorialMessage(player, "Tutorial complete, but your selected village could not be found.");
            return false;
         }
      }
   }

   /**
    * Gives the lowercased village name only on the dedicated runtime, when the snapshot resolves a
    * village and a warp is registered for it; otherwise "". An empty result means the final step
    * finishes on acknowledgement instead of by travel.
    */
   static String warpVillage(ServerPlayerEntity player) {
      if (player != null && FastTravelSystem.isDedicatedServerRuntime(player)) {
         LuckPermsVillageIntegration.PlayerVillageSnapshot snapshot = LuckPermsVillageIntegration.inspect(player);
         return snapshot.luckPermsDetected && snapshot.userLoaded && snapshot.isInVillage() && VillageWarpRegistry.get(snapshot.village) != null
            ? snapshot.village.toLowerCase(Locale.ROOT)
            : "";
      } else {
         return "";
      }
   }

   // True once the player reaches the village warp area, changes dimension, or moves far from where the final step began.
   private static boolean finalLoreTraveled(ServerPlayerEntity player, CompoundNBT root) {
      String village = warpVillage(player);
      if (village.isEmpty()) {
         return false;
      } else {
         // The first call in FINAL_LORE only records the starting dimension and X/Z and returns
         // false, so completion by travel can happen no earlier than the next run.
         String dimension = player.field_70170_p.func_234923_W_().func_240901_a_().toString();
         if (!root.func_74764_b("lore_dimension")) {
            root.func_74778_a("lore_dimension", dimension);
            root.func_74780_a("lore_x", player.func_226277_ct_());
            root.func_74780_a("lore_z", player.func_226281_cx_());
            return false;
         } else {
            VillageWarpRegistry.VillageWarp warp = VillageWarpRegistry.get(village);
            boolean overworld = World.field_234918_g_.func_240901_a_().toString().equals(dimension);
            // Reaching the warp counts only in the overworld. Example: 100 blocks east and 200
            // south of the warp gives 10000 + 40000 = 50000, which is inside the radius.
            if (overworld && warp != null) {
               double vx = player.func_226277_ct_() - warp.x;
               double vz = player.func_226281_cx_() - warp.z;
               if (vx * vx + vz * vz <= 90000.0) {
                  return true;
               }
            }

            // Otherwise any change of dimension counts, or horizontal distance from the start.
            // Example: an offset of (200, 250) gives 102500, which is at least 65536 and so true;
            // an offset of (150, 150) gives 45000, which is false.
            if (!dimension.equals(root.func_74779_i("lore_dimension"))) {
               return true;
            } else {
               double dx = player.func_226277_ct_() - root.func_74769_h("lore_x");
               double dz = player.func_226281_cx_() - root.func_74769_h("lore_z");
               return dx * dx + dz * dz >= 65536.0;
            }
         }
      }
   }

   /**
    * Goes through isActive and so through ensureInitialized, which makes malformed data throw
    * here. For an inactive player it returns false for every stage, COMPLETE included.
    */
   public static boolean isStage(ServerPlayerEntity player, String stage) {
      return stage != null && isActive(player) && stage.equals(getRoot(player).func_74779_i("stage"));
   }

   /**
    * Opening the menu during PRESS_E advances the stage and marks overview (bit 1) visited at
    * once, so the next expected tab is stats. The sync is sent in any active stage.
    */
   public static void markMenuOpened(ServerPlayerEntity player) {
      if (isActive(player)) {
         CompoundNBT root = getRoot(player);
         if ("PRESS_E".equals(root.func_74779_i("stage"))) {
            root.func_74778_a("stage", "HUB_TABS");
            root.func_74768_a("tab_mask", root.func_74762_e("tab_mask") | bitForTab("overview"));
            putRoot(player, root);
         }

         ShinobiTutorialNetwork.sendSync(player);
      }
   }

   /**
    * A null or empty action throws before any data is touched. An inactive tutorial only resyncs.
    * An unknown action, or a tab payload that is not a hub tab, throws IllegalArgumentException.
    * Payloads are lowercased and trimmed, so " Stats " matches "stats".
    */
   public static void handleAction(ServerPlayerEntity player, String action, String payload) {
      ServerPlayerEntity owner = requirePlayer(player, "tutorial action");
      if (action != null && !action.isEmpty()) {
         ensureInitialized(owner);
         if (!isActive(owner)) {
            ShinobiTutorialNetwork.sendSync(owner);
         } else if ("hub_tab".equals(action)) {
            String tab = normalizeTab(payload);
            if (!isHubTabId(tab)) {
               throw new IllegalArgumentException("Tutorial hub tab action has unknown payload: " + payload);
            }

            markHubTab(owner, tab);
         } else if ("hub_closed".equals(action)) {
            markHubClosed(owner);
         } else if ("vanilla_inventory".equals(action)) {
            markVanillaInventoryOpened(owner);
         } else {
            if (!"final_ack".equals(action)) {
               throw new IllegalArgumentException("Unknown tutorial action id: " + action);
            }

            // With no warp village, the acknowledgement completes the tutorial at once. Otherwise
            // it only gives directions, and completion comes later from finalLoreTraveled during
            // the tick.
            String village = warpVillage(owner);
            if (village.isEmpty()) {
               complete(owner);
            } else {
               tutorialMessage(owner, "Travel to your village to finish: type /warp " + village + ", or press M and right-click your village on the map.");
               ShinobiTutorialNetwork.sendSync(owner);
            }
         }
      } else {
         throw new IllegalArgumentException("Tutorial action requires an action id.");
      }
   }

   /**
    * True lets the roll go ahead. It always does when the tutorial is inactive; during the
    * tutorial it does only while no starter nature has been rolled, at any stage.
    */
   public static boolean prepareStarterNatureRoll(ServerPlayerEntity player) {
      if (!isActive(player)) {
         return true;
      } else {
         return !ShinobiDnaService.hasStarterNatureRolled(player);
      }
   }

   /**
    * While the tutorial is active this returns false in both branches; only the message differs,
    * with the DNA_ROLL stage getting the longer explanation.
    */
   public static boolean prepareDnaIdentify(ServerPlayerEntity player) {
      if (!isActive(player)) {
         return true;
      } else {
         if (!isStage(player, "DNA_ROLL")) {
            tutorialMessage(player, "DNA identification unlocks after the tutorial.");
            ShinobiTutorialNetwork.sendSync(player);
            return false;
         } else {
            tutorialMessage(player, "Only your starter nature roll is part of the tutorial. DNA identification unlocks after it.");
            ShinobiTutorialNetwork.sendSync(player);
            return false;
         }
      }
   }

   /**
    * All four must hold: the stage is CLAN_ROLL, no tutorial clan roll has started, no DNA roll is
    * pending, and no clan is unlocked yet.
    */
   public static boolean canStartTutorialClanRoll(ServerPlayerEntity player) {
      if (!isStage(player, "CLAN_ROLL")) {
         return false;
      } else {
         CompoundNBT root = getRoot(player);
         return !root.func_74767_n("clan_roll_started")
            && !ShinobiDnaService.hasPendingRoll(player)
            && ShinobiRollService.detectUnlockedClan(player).isEmpty();
      }
   }

   /**
    * Sets the flag without checking the stage. From then on handleClanStage resends the pending
    * reveal instead of rolling again.
    */
   public static void markTutorialClanRollStarted(ServerPlayerEntity player) {
      ServerPlayerEntity owner = requirePlayer(player, "tutorial clan roll start");
      CompoundNBT root = getRoot(owner);
      root.func_74757_a("clan_roll_started", true);
      putRoot(owner, root);
      ShinobiTutorialNetwork.sendSync(owner);
   }

   /**
    * Has the same effect as the clan branch of onPendingRollFinalized, but without checking the
    * roll type or source.
    */
   public static void markTutorialClanRollCompleted(ServerPlayerEntity player) {
      if (isStage(player, "CLAN_ROLL")) {
         CompoundNBT root = getRoot(player);
         root.func_74757_a("clan_roll_started", true);
         root.func_74778_a("stage", "FINAL_LORE");
         putRoot(player, root);
         ShinobiTutorialNetwork.sendSync(player);
      }
   }

   /**
    * In DNA_ROLL a finalized starter_nature roll always advances, and a dna_identify roll does so
    * only if dna_identify_started is set. In CLAN_ROLL only a clan roll whose pending data has
    * source "tutorial" advances. Finalizations in any other stage just resync.
    */
   public static void onPendingRollFinalized(ServerPlayerEntity player, String type, CompoundNBT pending) {
      if (isActive(player)) {
         CompoundNBT root = getRoot(player);
         String stage = root.func_74779_i("stage");
         if ("DNA_ROLL".equals(stage)) {
            if ("starter_nature".equals(type)) {
               root.func_74778_a("stage", "ASSIGN_FIRST_JUTSU");
               putRoot(player, root);
            } else if ("dna_identify".equals(type) && root.func_74767_n("dna_identify_started")) {
               root.func_74778_a("stage", "ASSIGN_FIRST_JUTSU");
               putRoot(player, root);
            }
         } else if ("CLAN_ROLL".equals(stage)) {
            if ("clan".equals(type) && pending != null && "tutorial".equals(pending.func_74779_i("source"))) {
               root.func_74778_a("stage", "FINAL_LORE");
               putRoot(player, root);
            }
         }

         ShinobiTutorialNetwork.sendSync(player);
      }
   }

   /**
    * With the tutorial inactive, any assignment is allowed. During it, only ASSIGN_FIRST_JUTSU
    * allows one, and only the expected starter jutsu into slots 1 to 6; slot 7 or another id is
    * refused with a message, and every other stage refuses outright.
    */
   public static boolean canAssignCombatSlot(ServerPlayerEntity player, int slot, String requirementId) {
      if (!isActive(player)) {
         return true;
      } else {
         CompoundNBT root = getRoot(player);
         if ("ASSIGN_FIRST_JUTSU".equals(root.func_74779_i("stage"))) {
            String expected = getTutorialFirstJutsuRequirementId(player);
            if (!expected.isEmpty() && expected.equals(requirementId) && slot >= 1 && slot <= 6) {
               return true;
            } else {
               tutorialMessage(player, "Assign the highlighted starter jutsu to a normal combat slot.");
               ShinobiTutorialNetwork.sendSync(player);
               return false;
            }
         } else {
            tutorialMessage(player, "Finish the current tutorial step before changing combat slots.");
            ShinobiTutorialNetwork.sendSync(player);
            return false;
         }
      }
   }

   /**
    * While the tutorial is active, clearing is refused for every slot and every stage.
    */
   public static boolean canClearCombatSlot(ServerPlayerEntity player, int slot) {
      if (!isActive(player)) {
         return true;
      } else {
         tutorialMessage(player, "Combat slots are locked until the tutorial is complete.");
         ShinobiTutorialNetwork.sendSync(player);
         return false;
      }
   }

   /**
    * Checks again that the jutsu is really in one of the six slots, so a refused or failed write
    * leaves the stage where it was. The client is resynced either way.
    */
   public static void onCombatSlotAssigned(ServerPlayerEntity player, int slot, String requirementId) {
      if (isStage(player, "ASSIGN_FIRST_JUTSU")) {
         String expected = getTutorialFirstJutsuRequirementId(player);
         if (!expected.isEmpty() && expected.equals(requirementId) && slot >= 1 && slot <= 6 && isTutorialFirstJutsuAssigned(player, expected)) {
            CompoundNBT root = getRoot(player);
            root.func_74757_a("first_jutsu_assigned", true);
            root.func_74778_a("stage", "CLOSE_HUB");
            putRoot(player, root);
            ShinobiTutorialNetwork.sendSync(player);
         } else {
            ShinobiTutorialNetwork.sendSync(player);
         }
      }
   }

   /**
    * Acts only in PRESS_B and only once combat mode is actually on. If the starter jutsu has gone
    * from the slots, the stage drops back to ASSIGN_FIRST_JUTSU. Otherwise chakra_jump_completed
    * is reset, so the jump has to be done after this point.
    */
   public static void onCombatModeEnabled(ServerPlayerEntity player) {
      if (isStage(player, "PRESS_B")) {
         if (ShinobiBuildSystem.isCombatMode(player)) {
            CompoundNBT root = getRoot(player);
            if (!isTutorialFirstJutsuReady(player, root)) {
               root.func_74778_a("stage", "ASSIGN_FIRST_JUTSU");
               putRoot(player, root);
               tutorialMessage(player, "Open the Shinobi Hub and assign your starter jutsu before combat training.");
               ShinobiTutorialNetwork.sendSync(player);
            } else {
               root.func_74757_a("chakra_jump_completed", false);
               root.func_74778_a("stage", "CHAKRA_JUMP");
               putRoot(player, root);
               ShinobiTutorialNetwork.sendSync(player);
            }
         }
      }
   }

   /**
    * Each jump starts the substitution step fresh: the substitution and pre-mission refill flags
    * are reset, and the substitution cooldown is cleared so the technique can be used at once.
    */
   public static void onChakraJumpPerformed(ServerPlayerEntity player) {
      if (isStage(player, "CHAKRA_JUMP")) {
         CompoundNBT root = getRoot(player);
         if (!isTutorialFirstJutsuReady(player, root)) {
            root.func_74778_a("stage", "ASSIGN_FIRST_JUTSU");
            putRoot(player, root);
            tutorialMessage(player, "Open the Shinobi Hub and assign your starter jutsu before combat training.");
            ShinobiTutorialNetwork.sendSync(player);
         } else {
            root.func_74757_a("chakra_jump_completed", true);
            root.func_74757_a("substitution_completed", false);
            root.func_74757_a("substitution_cooldown_cleared", false);
            root.func_74757_a("chakra_jump_refilled_before_mission", false);
            root.func_74778_a("stage", "SUBSTITUTION");
            clearSubstitutionCooldown(player);
            putRoot(player, root);
            ShinobiTutorialNetwork.sendSync(player);
         }
      }
   }

   /**
    * Keeps the order jutsu assigned, then jump, then substitution. The pre-mission refill happens
    * once per chakra_jump_refilled_before_mission flag, which each new chakra jump resets.
    */
   public static void onSubstitutionPerformed(ServerPlayerEntity player) {
      if (isStage(player, "SUBSTITUTION")) {
         CompoundNBT root = getRoot(player);
         if (!isTutorialFirstJutsuReady(player, root)) {
            root.func_74778_a("stage", "ASSIGN_FIRST_JUTSU");
            putRoot(player, root);
            tutorialMessage(player, "Open the Shinobi Hub and assign your starter jutsu before combat training.");
            ShinobiTutorialNetwork.sendSync(player);
         } else if (!root.func_74767_n("chakra_jump_completed")) {
            root.func_74778_a("stage", "CHAKRA_JUMP");
            putRoot(player, root);
            ShinobiTutorialNetwork.sendSync(player);
         } else {
            root.func_74757_a("substitution_completed", true);
            root.func_74778_a("stage", "TUTORIAL_MISSION");
            clearSubstitutionCooldown(player);
            if (!root.func_74767_n("chakra_jump_refilled_before_mission")) {
               refillChakra(player);
               root.func_74757_a("chakra_jump_refilled_before_mission", true);
            }

            putRoot(player, root);
            ShinobiTutorialNetwork.sendSync(player);
         }
      }
   }

   /**
    * Only the player's own tutorial sparring partner counts: the template id, the "tutorial"
    * encounter type and the owner UUID must all match. Any other kill, or a null argument, is
    * ignored without a sync.
    */
   public static void onNpcKilled(ServerPlayerEntity player, ShinobiNpcEntity.CustomEntity npc) {
      if (player != null && npc != null) {
         if (isStage(player, "TUTORIAL_MISSION")) {
            UUID ownerId = npc.getOwnerUUID();
            if (!"tutorial_academy_spar".equals(npc.getTemplateId())
               || !"tutorial".equals(npc.getEncounterType())
               || ownerId == null
               || !ownerId.equals(player.func_110124_au())) {
               return;
            }

            CompoundNBT root = getRoot(player);
            root.func_74757_a("mission_completed", true);
            root.func_74757_a("mission_retry_pending", false);
            root.func_82580_o("mission_spawned_uuid");
            root.func_74778_a("stage", "CLAN_ROLL");
            putRoot(player, root);
            tutorialMessage(player, "Tutorial mission complete.");
            ShinobiTutorialNetwork.sendSync(player);
         }
      }
   }

   /**
    * Advances the stages that depend on world state rather than on an explicit action. It returns
    * true when the compound's text differs from its state before the handlers, which also catches
    * writes made by isTutorialFirstJutsuReady, or when the tutorial was just completed.
    */
   public static boolean updateAutomaticProgress(ServerPlayerEntity player) {
      ServerPlayerEntity owner = requirePlayer(player, "tutorial automatic progress");
      ensureInitialized(owner);
      if (!isActive(owner)) {
         return false;
      } else {
         CompoundNBT root = getRoot(owner);
         String before = root.toString();
         String stage = root.func_74779_i("stage");
         if ("WAIT_VILLAGE".equals(stage) && isVillageReady(owner)) {
            // PRESS_E has no handler below, so WAIT_VILLAGE moves on by exactly one step per call.
            root.func_74778_a("stage", "PRESS_E");
         }

         stage = root.func_74779_i("stage");
         if ("DNA_ROLL".equals(stage)) {
            handleDnaStage(owner, root);
         } else if ("ASSIGN_FIRST_JUTSU".equals(stage)) {
            handleFirstJutsuStage(owner, root);
         } else if ("CHAKRA_JUMP".equals(stage)) {
            handleChakraJumpStage(owner, root);
         } else if ("SUBSTITUTION".equals(stage)) {
            handleSubstitutionStage(owner, root);
         } else if ("TUTORIAL_MISSION".equals(stage)) {
            ensureTutorialMissionNpc(owner, root);
         } else if ("CLAN_ROLL".equals(stage)) {
            handleClanStage(owner, root);
            // The stored root is read again after the clan handler, so the save and the change
            // check below use the compound as it is stored once the roll services have run.
            root = getRoot(owner);
         }

         // Checked after the handlers, so a stage that became FINAL_LORE in this call records its
         // travel baseline at once. The root is stored before complete() so that the baseline is
         // saved and complete() reads current data.
         boolean traveled = "FINAL_LORE".equals(root.func_74779_i("stage")) && finalLoreTraveled(owner, root);
         putRoot(owner, root);
         if (traveled) {
            complete(owner);
            return true;
         } else {
            return !before.equals(root.toString());
         }
      }
   }

   /**
    * A death during the mission marks a retry, records the game time, and removes the sparring
    * partner, so ensureTutorialMissionNpc spawns a new one once a retry is allowed.
    */
   private static void onTutorialPlayerDeath(ServerPlayerEntity player) {
      if (isStage(player, "TUTORIAL_MISSION")) {
         CompoundNBT root = getRoot(player);
         root.func_74757_a("mission_retry_pending", true);
         root.func_74772_a("mission_retry_started_tick", getGameTime(player));
         removeOwnedTutorialNpcs(player, root);
         root.func_82580_o("mission_spawned_uuid");
         putRoot(player, root);
         ShinobiTutorialNetwork.sendSync(player);
      }
   }

   /**
    * Heals up to 25% of maximum health per call, capped at the health still missing. Example: at
    * max 20 and health 12, min(8, 5) = 5 gives 17, and the next call adds min(3, 5) = 3. No
    * healing happens in FINAL_LORE or COMPLETE.
    */
   private static void tickTutorialHealthRegen(ServerPlayerEntity player) {
      if (player != null && !player.func_184812_l_() && !player.func_175149_v() && player.func_70089_S() && isActive(player)) {
         String stage = getRoot(player).func_74779_i("stage");
         if (!"FINAL_LORE".equals(stage) && !"COMPLETE".equals(stage)) {
            if (!(player.func_110143_aJ() >= player.func_110138_aP())) {
               float amount = (float)Math.min((double)(player.func_110138_aP() - player.func_110143_aJ()), player.func_110138_aP() * TUTORIAL_HEALTH_REGEN_PERCENT_PER_SECOND / 100.0);
               if (amount > 0.0F) {
                  player.func_70691_i(amount);
               }
            }
         }
      }
   }

   /**
    * Tabs must be visited in HUB_TABS order; a tab out of order, or any tab outside HUB_TABS, only
    * resyncs. Example: mask 7 (overview, stats, jutsu) expects progression, so opening dna changes
    * nothing. Setting bit 64 brings the mask to 127 and moves the stage to DNA_ROLL.
    */
   private static void markHubTab(ServerPlayerEntity player, String tabKey) {
      CompoundNBT root = getRoot(player);
      if (!"HUB_TABS".equals(root.func_74779_i("stage"))) {
         ShinobiTutorialNetwork.sendSync(player);
      } else {
         String expected = getExpectedHubTab(root);
         if (!tabKey.equals(expected)) {
            ShinobiTutorialNetwork.sendSync(player);
         } else {
            root.func_74768_a("tab_mask", root.func_74762_e("tab_mask") | bitForTab(tabKey));
            if (allHubTabsVisited(root)) {
               root.func_74778_a("stage", "DNA_ROLL");
            }

            putRoot(player, root);
            ShinobiTutorialNetwork.sendSync(player);
         }
      }
   }

   private static void markVanillaInventoryOpened(ServerPlayerEntity player) {
      CompoundNBT root = getRoot(player);
      if ("VANILLA_INVENTORY".equals(root.func_74779_i("stage"))) {
         root.func_74778_a("stage", "PRESS_B");
         putRoot(player, root);
      }

      ShinobiTutorialNetwork.sendSync(player);
   }

   /**
    * Closing the hub in CLOSE_HUB moves the stage on and turns combat mode off, so the later
    * PRESS_B step has a mode to switch on.
    */
   private static void markHubClosed(ServerPlayerEntity player) {
      CompoundNBT root = getRoot(player);
      if ("CLOSE_HUB".equals(root.func_74779_i("stage"))) {
         root.func_74778_a("stage", "VANILLA_INVENTORY");
         putRoot(player, root);
         if (ShinobiBuildSystem.isCombatMode(player)) {
            JutsuCombatService.setCombatMode(player, false);
         }
      }

      ShinobiTutorialNetwork.sendSync(player);
   }

   /**
    * Acts only from FINAL_LORE; any other stage just resyncs. On a dedicated server the return
    * point is dropped, since the player has already travelled. Elsewhere returnToSelectedVillage
    * sends the player back to the point recorded before the arena.
    */
   private static void complete(ServerPlayerEntity player) {
      CompoundNBT root = getRoot(player);
      if (!"FINAL_LORE".equals(root.func_74779_i("stage"))) {
         ShinobiTutorialNetwork.sendSync(player);
      } else {
         root.func_74757_a("completed", true);
         root.func_74757_a("active", false);
         root.func_74778_a("stage", "COMPLETE");
         root.func_74757_a("chakra_filled_on_complete", true);
         putRoot(player, root);
         refillChakra(player);
         if (FastTravelSystem.isDedicatedServerRuntime(player)) {
            clearTutorialReturnPoint(player);
         } else {
            returnToSelectedVillage(player);
         }

         tutorialMessage(player, "Welcome to IceeRamen Evolution.");
         ShinobiTutorialNetwork.sendSync(player);
         IceeMenuNetwork.sendSnapshot(player, false);
      }
   }

   /**
    * Advances once the starter nature is rolled and no DNA roll is pending; handleFirstJutsuStage
    * uses the same test as its fallback.
    */
   private static void handleDnaStage(ServerPlayerEntity player, CompoundNBT root) {
      if (ShinobiDnaService.hasStarterNatureRolled(player) && !ShinobiDnaService.hasPendingRoll(player)) {
         root.func_74778_a("stage", "ASSIGN_FIRST_JUTSU");
      }
   }

   /**
    * When no starter jutsu id can be derived, the stage still moves on once the roll has settled.
    * Otherwise it waits until the jutsu sits in a combat slot.
    */
   private static void handleFirstJutsuStage(ServerPlayerEntity player, CompoundNBT root) {
      String expected = getTutorialFirstJutsuRequirementId(player);
      if (expected.isEmpty()) {
         if (ShinobiDnaService.hasStarterNatureRolled(player) && !ShinobiDnaService.hasPendingRoll(player)) {
            root.func_74778_a("stage", "CLOSE_HUB");
         }
      } else if (isTutorialFirstJutsuAssigned(player, expected)) {
         root.func_74757_a("first_jutsu_assigned", true);
         root.func_74778_a("stage", "CLOSE_HUB");
      }
   }

   /**
    * While in CHAKRA_JUMP, any spawned sparring partner is removed and a pending retry cleared. A
    * missing assignment sends the stage back to ASSIGN_FIRST_JUTSU, and a jump already recorded
    * moves it on to SUBSTITUTION with that step's flags reset.
    */
   private static void handleChakraJumpStage(ServerPlayerEntity player, CompoundNBT root) {
      if (!isTutorialFirstJutsuReady(player, root)) {
         if (root.func_186855_b("mission_spawned_uuid")) {
            removeOwnedTutorialNpcs(player, root);
            root.func_82580_o("mission_spawned_uuid");
         }

         root.func_74757_a("mission_retry_pending", false);
         root.func_74778_a("stage", "ASSIGN_FIRST_JUTSU");
      } else {
         if (root.func_186855_b("mission_spawned_uuid")) {
            removeOwnedTutorialNpcs(player, root);
            root.func_82580_o("mission_spawned_uuid");
         }

         root.func_74757_a("mission_retry_pending", false);
         if (root.func_74767_n("chakra_jump_completed")) {
            root.func_74757_a("substitution_completed", false);
            root.func_74757_a("substitution_cooldown_cleared", false);
            root.func_74757_a("chakra_jump_refilled_before_mission", false);
            root.func_74778_a("stage", "SUBSTITUTION");
         }
      }
   }

   /**
    * Checks run in the same order as in onSubstitutionPerformed. The cooldown is cleared once on
    * entering the stage, tracked by substitution_cooldown_cleared, and again when the step
    * completes.
    */
   private static void handleSubstitutionStage(ServerPlayerEntity player, CompoundNBT root) {
      if (!isTutorialFirstJutsuReady(player, root)) {
         if (root.func_186855_b("mission_spawned_uuid")) {
            removeOwnedTutorialNpcs(player, root);
            root.func_82580_o("mission_spawned_uuid");
         }

         root.func_74757_a("mission_retry_pending", false);
         root.func_74778_a("stage", "ASSIGN_FIRST_JUTSU");
      } else if (!root.func_74767_n("chakra_jump_completed")) {
         if (root.func_186855_b("mission_spawned_uuid")) {
            removeOwnedTutorialNpcs(player, root);
            root.func_82580_o("mission_spawned_uuid");
         }

         root.func_74757_a("mission_retry_pending", false);
         root.func_74778_a("stage", "CHAKRA_JUMP");
      } else {
         if (root.func_186855_b("mission_spawned_uuid")) {
            removeOwnedTutorialNpcs(player, root);
            root.func_82580_o("mission_spawned_uuid");
         }

         root.func_74757_a("mission_retry_pending", false);
         if (!root.func_74767_n("substitution_cooldown_cleared")) {
            clearSubstitutionCooldown(player);
            root.func_74757_a("substitution_cooldown_cleared", true);
         }

         if (root.func_74767_n("substitution_completed")) {
            clearSubstitutionCooldown(player);
            if (!root.func_74767_n("chakra_jump_refilled_before_mission")) {
               refillChakra(player);
               root.func_74757_a("chakra_jump_refilled_before_mission", true);
            }

            root.func_74778_a("stage", "TUTORIAL_MISSION");
         }
      }
   }

   /**
    * If a clan is already unlocked, the stage moves to FINAL_LORE. If the roll has started, the
    * pending reveal is resent on every run (once a second) until it resolves. Otherwise the
    * tutorial clan roll starts once no DNA roll is pending.
    */
   private static void handleClanStage(ServerPlayerEntity player, CompoundNBT root) {
      if (!ShinobiRollService.detectUnlockedClan(player).isEmpty()) {
         root.func_74778_a("stage", "FINAL_LORE");
      } else if (root.func_74767_n("clan_roll_started")) {
         ShinobiRollService.resendPendingClanBatchReveal(player);
      } else {
         if (!root.func_74767_n("clan_roll_started") && !ShinobiDnaService.hasPendingRoll(player)) {
            ShinobiRollService.rollTutorialClan(player);
         }
      }
   }

   /**
    * Does nothing once the mission is done, when the player is not in a server world, or when the
    * player is not alive. Missing prerequisites send the stage back to the earliest unmet step.
    * The player must already be in the arena, or be sent there, before any spawn.
    */
   private static void ensureTutorialMissionNpc(ServerPlayerEntity player, CompoundNBT root) {
      if (!root.func_74767_n("mission_completed") && player.field_70170_p instanceof ServerWorld && player.func_70089_S()) {
         if (!root.func_74767_n("chakra_jump_completed")) {
            removeOwnedTutorialNpcs(player, root);
            root.func_82580_o("mission_spawned_uuid");
            root.func_74757_a("mission_retry_pending", false);
            root.func_74778_a("stage", "CHAKRA_JUMP");
         } else if (!root.func_74767_n("substitution_completed")) {
            removeOwnedTutorialNpcs(player, root);
            root.func_82580_o("mission_spawned_uuid");
            root.func_74757_a("mission_retry_pending", false);
            root.func_74778_a("stage", root.func_74767_n("chakra_jump_completed") ? "SUBSTITUTION" : "CHAKRA_JUMP");
         } else if (!isTutorialFirstJutsuReady(player, root)) {
            removeOwnedTutorialNpcs(player, root);
            root.func_82580_o("mission_spawned_uuid");
            root.func_74757_a("mission_retry_pending", false);
            root.func_74778_a("stage", "ASSIGN_FIRST_JUTSU");
         } else if (isInTutorialArena(player) || sendToTutorialArena(player, root)) {
            // Read after the possible teleport, so the spawn happens in the overworld.
            ServerWorld world = (ServerWorld)player.field_70170_p;
            // After a death the old partner is removed each run, and spawning waits for
            // canRetryMissionSpawnNow. The retry flag stays set until a spawn succeeds.
            if (root.func_74767_n("mission_retry_pending")) {
               removeOwnedTutorialNpcs(player, root);
               root.func_82580_o("mission_spawned_uuid");
               if (!canRetryMissionSpawnNow(player)) {
                  return;
               }
            }

            // Keep the sparring partner that is still alive instead of spawning another.
            if (root.func_186855_b("mission_spawned_uuid")) {
               Entity existing = world.func_217461_a(root.func_186857_a("mission_spawned_uuid"));
               if (existing instanceof ShinobiNpcEntity.CustomEntity && existing.func_70089_S()) {
                  ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity)existing;
                  UUID owner = npc.getOwnerUUID();
                  if ("tutorial_academy_spar".equals(npc.getTemplateId()) && "tutorial".equals(npc.getEncounterType()) && owner != null && owner.equals(player.func_110124_au())) {
                     return;
                  }
               }
            }

            // require throws if the template is missing. Command-style placement is tried first,
            // then placement near the player; if both return null, nothing is stored and the next
            // run tries again.
            ShinobiNpcTemplate template = ShinobiNpcTemplateRegistry.require("tutorial_academy_spar", "Tutorial mission spawn");
            ShinobiNpcEntity.CustomEntity npc = ShinobiEncounterSpawner.spawnForCommand(world, player, template, 1, "tutorial");
            if (npc == null) {
               npc = ShinobiEncounterSpawner.spawnNear(world, player, template, 1, "tutorial");
            }

            if (npc != null) {
               npc.func_174805_g(true);
               // The stored id lets later runs keep the same partner alive and lets cleanup find
               // it in any world.
               root.func_186854_a("mission_spawned_uuid", npc.func_110124_au());
               root.func_74757_a("mission_retry_pending", false);
            }
         }
      }
   }

   /**
    * Outside the dedicated runtime a retry can spawn at once. On a dedicated server the player
    * must be alive in the overworld, in a resolved village, and within 192 blocks horizontally of
    * the area centre.
    */
   private static boolean canRetryMissionSpawnNow(ServerPlayerEntity player) {
      ServerPlayerEntity owner = requirePlayer(player, "tutorial mission retry check");
      if (!owner.func_70089_S() || !(owner.field_70170_p instanceof ServerWorld)) {
         return false;
      } else if (!FastTravelSystem.isDedicatedServerRuntime(owner)) {
         return true;
      } else if (!((Object)World.field_234918_g_).equals(owner.field_70170_p.func_234923_W_())) {
         return false;
      } else {
         LuckPermsVillageIntegration.PlayerVillageSnapshot snapshot = LuckPermsVillageIntegration.inspect(owner);
         if (!snapshot.luckPermsDetected || !snapshot.userLoaded || !snapshot.isInVillage()) {
            return false;
         } else {
            return isNearTutorialArea(owner, Math.max(192.0, 96.0));
         }
      }
   }

   /**
    * The player must be in the overworld and within 128 blocks horizontally of the area centre.
    */
   private static boolean isInTutorialArena(ServerPlayerEntity player) {
      return ((Object)World.field_234918_g_).equals(player.field_70170_p.func_234923_W_()) && isNearTutorialArea(player, TUTORIAL_ARENA_RADIUS);
   }

   /**
    * Removes the old partner before moving the player, so the caller spawns a fresh one in the
    * arena in the same run.
    */
   private static boolean sendToTutorialArena(ServerPlayerEntity player, CompoundNBT root) {
      ServerWorld overworld = player.func_184102_h() == null ? null : player.func_184102_h().func_71218_a(World.field_234918_g_);
      if (overworld == null) {
         return false;
      } else {
         removeOwnedTutorialNpcs(player, root);
         root.func_82580_o("mission_spawned_uuid");
         // Remember only the first position so repeated trips keep the original return point.
         if (!root.func_74764_b("return_dimension")) {
            root.func_74778_a("return_dimension", player.field_70170_p.func_234923_W_().func_240901_a_().toString());
            root.func_74780_a("return_x", player.func_226277_ct_());
            root.func_74780_a("return_y", player.func_226278_cu_());
            root.func_74780_a("return_z", player.func_226281_cx_());
         }

         player.func_200619_a(overworld, TUTORIAL_AREA_X, TUTORIAL_AREA_Y, TUTORIAL_AREA_Z, player.field_70177_z, player.field_70125_A);
         player.field_70143_R = 0.0F;
         tutorialMessage(player, "Brought to the academy training grounds. Defeat your sparring partner.");
         return true;
      }
   }

   /**
    * Returns true when no return point was recorded, since there is nothing to do. An unknown
    * saved dimension falls back to the overworld. The return point is cleared even when neither
    * world exists, and false is then returned.
    */
   private static boolean returnFromTutorialArea(ServerPlayerEntity player) {
      CompoundNBT root = getRoot(player);
      if (root.func_74764_b("return_dimension") && player.func_184102_h() != null) {
         ServerWorld world = player.func_184102_h()
            .func_71218_a(RegistryKey.func_240903_a_(Registry.field_239699_ae_, new ResourceLocation(root.func_74779_i("return_dimension"))));
         if (world == null) {
            world = player.func_184102_h().func_71218_a(World.field_234918_g_);
         }

         if (world != null) {
            player.func_200619_a(world, root.func_74769_h("return_x"), root.func_74769_h("return_y"), root.func_74769_h("return_z"), player.field_70177_z, player.field_70125_A);
            player.field_70143_R = 0.0F;
         }

         clearTutorialReturnPoint(player);
         return world != null;
      } else {
         return true;
      }
   }

   private static void clearTutorialReturnPoint(ServerPlayerEntity player) {
      CompoundNBT root = getRoot(player);
      root.func_82580_o("return_dimension");
      root.func_82580_o("return_x");
      root.func_82580_o("return_y");
      root.func_82580_o("return_z");
      putRoot(player, root);
   }

   /**
    * Horizontal distance only. Example: a player at X -5261.5 and Z 5643.5 has dx = 100, and 10000
    * ≤ 16384, so they are within a radius of 128. A zero or negative radius, or a null player,
    * gives false.
    */
   private static boolean isNearTutorialArea(ServerPlayerEntity player, double radius) {
      if (player != null && !(radius <= 0.0)) {
         double dx = player.func_226277_ct_() - TUTORIAL_AREA_X;
         double dz = player.func_226281_cx_() - TUTORIAL_AREA_Z;
         return dx * dx + dz * dz <= radius * radius;
      } else {
         return false;
      }
   }

   /**
    * For each loaded world, removes the partner found by the stored id (even far from the player),
    * then any owned partner in a box around the player's block position. The same coordinates are
    * used in every world. Only NPCs that pass isOwnedTutorialNpc are removed. It throws with no
    * attached server or a null root.
    */
   private static void removeOwnedTutorialNpcs(ServerPlayerEntity player, CompoundNBT root) {
      ServerPlayerEntity owner = requirePlayer(player, "tutorial NPC cleanup");
      if (owner.func_184102_h() == null) {
         throw new IllegalStateException("Tutorial NPC cleanup requires an attached server.");
      } else if (root == null) {
         throw new IllegalArgumentException("Tutorial NPC cleanup requires tutorial root data.");
      } else {
         UUID storedId = root.func_186855_b("mission_spawned_uuid") ? root.func_186857_a("mission_spawned_uuid") : null;

         for(ServerWorld world : owner.func_184102_h().func_212370_w()) {
            if (storedId != null) {
               Entity existing = world.func_217461_a(storedId);
               if (existing instanceof ShinobiNpcEntity.CustomEntity && isOwnedTutorialNpc(owner, (ShinobiNpcEntity.CustomEntity)existing)) {
                  existing.func_70106_y();
               }
            }

            AxisAlignedBB area = new AxisAlignedBB(owner.func_233580_cy_()).func_186662_g(TUTORIAL_NPC_CLEANUP_RADIUS);

            for(ShinobiNpcEntity.CustomEntity npc : world.func_217357_a(ShinobiNpcEntity.CustomEntity.class, area)) {
               if (isOwnedTutorialNpc(owner, npc)) {
                  npc.func_70106_y();
               }
            }
         }
      }
   }

   private static boolean isOwnedTutorialNpc(ServerPlayerEntity player, ShinobiNpcEntity.CustomEntity npc) {
      if (player != null && npc != null) {
         UUID ownerId = npc.getOwnerUUID();
         return "tutorial_academy_spar".equals(npc.getTemplateId())
            && "tutorial".equals(npc.getEncounterType())
            && ownerId != null
            && ownerId.equals(player.func_110124_au());
      } else {
         return false;
      }
   }

   /**
    * When the jutsu is found but not yet flagged, this sets first_jutsu_assigned on the given
    * root, which the caller's putRoot persists. An empty expected id gives false, which keeps a
    * player with no nature out of combat training.
    */
   private static boolean isTutorialFirstJutsuReady(ServerPlayerEntity player, CompoundNBT root) {
      String expected = getTutorialFirstJutsuRequirementId(player);
      if (expected.isEmpty()) {
         return false;
      } else {
         boolean assigned = isTutorialFirstJutsuAssigned(player, expected);
         if (assigned && root != null && !root.func_74767_n("first_jutsu_assigned")) {
            root.func_74757_a("first_jutsu_assigned", true);
         }

         return assigned;
      }
   }

   /**
    * Outside the dedicated runtime every player counts as ready, so WAIT_VILLAGE passes on the
    * first run.
    */
   private static boolean isVillageReady(ServerPlayerEntity player) {
      if (!FastTravelSystem.isDedicatedServerRuntime(player)) {
         return true;
      } else {
         LuckPermsVillageIntegration.PlayerVillageSnapshot snapshot = LuckPermsVillageIntegration.inspect(player);
         return snapshot.luckPermsDetected && snapshot.userLoaded && snapshot.isInVillage();
      }
   }

   private static boolean allHubTabsVisited(CompoundNBT root) {
      int mask = root.func_74762_e("tab_mask");

      for(String tab : HUB_TABS) {
         if ((mask & bitForTab(tab)) == 0) {
            return false;
         }
      }

      return true;
   }

   /**
    * Returns the first tab, in HUB_TABS order, whose bit is clear, or "" when all are set.
    * Example: mask 1 gives "stats".
    */
   private static String getExpectedHubTab(CompoundNBT root) {
      int mask = root.func_74762_e("tab_mask");

      for(String tab : HUB_TABS) {
         if ((mask & bitForTab(tab)) == 0) {
            return tab;
         }
      }

      return "";
   }

   /**
    * An unknown tab gives 0, so OR-ing it into the mask leaves the mask unchanged.
    */
   private static int bitForTab(String tab) {
      for(int i = 0; i < HUB_TABS.length; ++i) {
         if (HUB_TABS[i].equals(tab)) {
            return 1 << i;
         }
      }

      return 0;
   }

   private static boolean isHubTabId(String tab) {
      for(String hubTab : HUB_TABS) {
         if (hubTab.equals(tab)) {
            return true;
         }
      }

      return false;
   }

   private static String normalizeTab(String tab) {
      return tab == null ? "" : tab.toLowerCase(Locale.ROOT).trim();
   }

   private static String getTabLabel(String tab) {
      if ("overview".equals(tab)) {
         return "Overview";
      } else if ("stats".equals(tab)) {
         return "Stats";
      } else if ("jutsu".equals(tab)) {
         return "Jutsu";
      } else if ("progression".equals(tab)) {
         return "Progression";
      } else if ("dna".equals(tab)) {
         return "DNA";
      } else if ("missions".equals(tab)) {
         return "Missions";
      } else {
         return "party".equals(tab) ? "Party" : "";
      }
   }

   /**
    * Uses the stored starter nature first and falls back to detection from unlocks; it returns ""
    * when neither yields a nature.
    */
   public static String getTutorialFirstJutsuRequirementId(ServerPlayerEntity player) {
      ServerPlayerEntity owner = requirePlayer(player, "tutorial first jutsu lookup");
      String nature = ShinobiDnaService.getStarterNatureId(owner);
      if (nature == null || nature.isEmpty()) {
         nature = ShinobiRollService.detectUnlockedStarterNature(owner);
      }

      return getStarterJutsuRequirementId(nature);
   }

   /**
    * Input is lowercased and trimmed, so " Fire " gives fire_phoenix_flower. Any other non-empty
    * nature throws IllegalStateException, which reaches every caller, including the per-tick
    * handlers.
    */
   private static String getStarterJutsuRequirementId(String nature) {
      String id = nature == null ? "" : nature.toLowerCase(Locale.ROOT).trim();
      if (id.isEmpty()) {
         return "";
      } else if ("fire".equals(id)) {
         return "fire_phoenix_flower";
      } else if ("water".equals(id)) {
         return "water_release_shark_bullet";
      } else if ("earth".equals(id)) {
         return "earth_release_earth_spikes";
      } else if ("lightning".equals(id)) {
         return "lightning_release_lightning_ball";
      } else if ("wind".equals(id)) {
         return "wind_release_vacuum_wave";
      } else {
         throw new IllegalStateException("Unknown starter nature id for tutorial first jutsu: " + nature);
      }
   }

   /**
    * Scans slots 1 to 6, the same range canAssignCombatSlot accepts; a null or empty id gives
    * false.
    */
   private static boolean isTutorialFirstJutsuAssigned(ServerPlayerEntity player, String requirementId) {
      ServerPlayerEntity owner = requirePlayer(player, "tutorial first jutsu assignment check");
      if (requirementId != null && !requirementId.isEmpty()) {
         for(int slot = 1; slot <= 6; ++slot) {
            if (requirementId.equals(ShinobiBuildSystem.getCombatSlot(owner, slot))) {
               return true;
            }
         }

         return false;
      } else {
         return false;
      }
   }

   /**
    * An absent version reads as 0, the oldest schema. A present one must be a whole number from 0
    * to VERSION.
    */
   private static int readTutorialVersion(CompoundNBT root) {
      if (!root.func_74764_b("version")) {
         return 0;
      } else {
         return getRequiredInt(root, "version", "Tutorial schema version", 0, VERSION);
      }
   }

   /**
    * An existing value is checked for the boolean tag type and left as it is; true is returned
    * only when the default was added.
    */
   private static boolean ensureBooleanField(CompoundNBT root, String key, boolean defaultValue) {
      if (!root.func_74764_b(key)) {
         root.func_74757_a(key, defaultValue);
         return true;
      } else {
         getRequiredBoolean(root, key);
         return false;
      }
   }

   private static boolean ensureStageField(CompoundNBT root, String defaultValue) {
      if (!root.func_74764_b("stage")) {
         root.func_74778_a("stage", defaultValue);
         return true;
      } else {
         String stage = getRequiredString(root, "stage");
         if (!isKnownStage(stage)) {
            throw new IllegalStateException("Tutorial stage is unknown: " + stage);
         } else {
            return false;
         }
      }
   }

   /**
    * An existing mask must be a whole number from 0 to 127, the value with all seven tab bits set.
    */
   private static boolean ensureTabMaskField(CompoundNBT root) {
      if (!root.func_74764_b("tab_mask")) {
         root.func_74768_a("tab_mask", 0);
         return true;
      } else {
         getRequiredInt(root, "tab_mask", "Tutorial tab mask", 0, getAllTabMask());
         return false;
      }
   }

   private static boolean getRequiredBoolean(CompoundNBT root, String key) {
      if (!root.func_150297_b(key, TAG_BYTE)) {
         throw new IllegalStateException("Tutorial field " + key + " must be boolean.");
      } else {
         return root.func_74767_n(key);
      }
   }

   private static String getRequiredString(CompoundNBT root, String key) {
      if (!root.func_150297_b(key, TAG_STRING)) {
         throw new IllegalStateException("Tutorial field " + key + " must be a string.");
      } else {
         String value = root.func_74779_i(key);
         if (value.isEmpty()) {
            throw new IllegalStateException("Tutorial field " + key + " cannot be empty.");
         } else {
            return value;
         }
      }
   }

   /**
    * Checks for a numeric tag, then reads the value as a double to reject fractional, non-finite
    * or out-of-range values before returning it as an int. Example: 2.0 returns 2; 2.5 is
    * rejected, and so is 5 when max is 4.
    */
   private static int getRequiredInt(CompoundNBT root, String key, String source, int min, int max) {
      if (!root.func_150297_b(key, TAG_ANY_NUMERIC)) {
         throw new IllegalStateException(source + " must be numeric.");
      } else {
         double value = root.func_74769_h(key);
         if (Double.isFinite(value) && Math.floor(value) == value && !(value < (double)min) && !(value > (double)max)) {
            return root.func_74762_e(key);
         } else {
            throw new IllegalStateException(source + " must be a whole number from " + min + " to " + max + ": " + value + ".");
         }
      }
   }

   private static boolean isKnownStage(String stage) {
      return "WAIT_VILLAGE".equals(stage)
         || "PRESS_E".equals(stage)
         || "HUB_TABS".equals(stage)
         || "DNA_ROLL".equals(stage)
         || "ASSIGN_FIRST_JUTSU".equals(stage)
         || "CLOSE_HUB".equals(stage)
         || "VANILLA_INVENTORY".equals(stage)
         || "PRESS_B".equals(stage)
         || "CHAKRA_JUMP".equals(stage)
         || "SUBSTITUTION".equals(stage)
         || "TUTORIAL_MISSION".equals(stage)
         || "CLAN_ROLL".equals(stage)
         || "FINAL_LORE".equals(stage)
         || "COMPLETE".equals(stage);
   }

   private static int getAllTabMask() {
      int mask = 0;

      for(String tab : HUB_TABS) {
         mask |= bitForTab(tab);
      }

      return mask;
   }

   /**
    * The first call for a new player creates an empty compound under the key; a value of any other
    * tag type throws.
    */
   private static CompoundNBT getRoot(ServerPlayerEntity player) {
      CompoundNBT data = ShinobiBuildSystem.getData(player);
      if (!data.func_74764_b("tutorial")) {
         data.func_218657_a("tutorial", new CompoundNBT());
      } else if (!data.func_150297_b("tutorial", TAG_COMPOUND)) {
         throw new IllegalStateException("Shinobi tutorial root must be a compound.");
      }

      return data.func_74775_l("tutorial");
   }

   /**
    * Stores root under the key, replacing what was there; every change in this class ends with
    * this call.
    */
   private static void putRoot(ServerPlayerEntity player, CompoundNBT root) {
      if (player == null) {
         throw new IllegalArgumentException("Shinobi tutorial root write requires a server player.");
      } else if (root == null) {
         throw new IllegalArgumentException("Shinobi tutorial root write requires data.");
      } else {
         CompoundNBT data = ShinobiBuildSystem.getData(player);
         data.func_218657_a("tutorial", root);
      }
   }

   /**
    * An empty message is skipped silently, while null throws.
    */
   private static void tutorialMessage(ServerPlayerEntity player, String message) {
      ServerPlayerEntity owner = requirePlayer(player, "tutorial message");
      if (message == null) {
         throw new IllegalArgumentException("Tutorial message requires text.");
      } else {
         if (!message.isEmpty()) {
            owner.func_146105_b(new StringTextComponent(message), false);
         }
      }
   }

   private static void clearSubstitutionCooldown(ServerPlayerEntity player) {
      ShinobiProfile.clearSubstitutionCooldown(requirePlayer(player, "tutorial substitution cooldown clear"));
   }

   private static long getGameTime(ServerPlayerEntity player) {
      ServerPlayerEntity owner = requirePlayer(player, "tutorial game time");
      if (owner.field_70170_p == null) {
         throw new IllegalStateException("Tutorial game time requires an attached world.");
      } else {
         return owner.field_70170_p.func_82737_E();
      }
   }

   /**
    * Derived stats are applied before the refill, so it works against the stats as they stand now.
    */
   private static void refillChakra(ServerPlayerEntity player) {
      ServerPlayerEntity owner = requirePlayer(player, "tutorial chakra refill");
      ShinobiBuildSystem.applyDerivedStats(owner);
      JutsuCombatService.refillPlayerRawChakra(owner, "tutorial chakra refill");
   }

   private static ServerPlayerEntity requirePlayer(ServerPlayerEntity player, String source) {
      if (player == null) {
         throw new IllegalArgumentException(source + " requires a server player.");
      } else {
         return player;
      }
   }
}
