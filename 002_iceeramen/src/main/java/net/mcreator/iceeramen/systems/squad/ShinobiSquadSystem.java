/*
 * Runs each Jonin player's permanent NPC squad. That covers the stored roster, the recruit
 * economy, deploying and steering the spawned NPCs, menu and HUD snapshots, and damage and
 * targeting rules hooked into Forge events. All squad state is one compound inside the player's
 * build data. Members live in an "arsenal" list, and a member counts as active when its
 * active_slot is 1 to 3. A spawned NPC points back to its member through a member-id tag in its
 * persistent data, and the member points to the NPC through a stored entity UUID. Each player tick
 * runs ensureInitialized, then updateRecoveryStates, then tickDeployedSquad, then the HUD sync. A
 * static map holds open-world PvP aggro between players, and the damage handlers, targeting and
 * interaction checks all read it.
 */
package net.mcreator.iceeramen.systems.squad;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.clanmissions.ClanMissionSystem;
import net.mcreator.iceeramen.systems.diagnostics.IceeServerDiagnostics;
import net.mcreator.iceeramen.systems.engagement.EngagementActivityTracker;
import net.mcreator.iceeramen.systems.jutsu.CombatControlStatusSystem;
import net.mcreator.iceeramen.systems.jutsu.JutsuVisualBurstNetwork;
import net.mcreator.iceeramen.systems.jutsu.KamuiSpace;
import net.mcreator.iceeramen.systems.jutsu.ShacklingStakesStatusSystem;
import net.mcreator.iceeramen.systems.jutsu.SubstitutionJutsuSystem;
import net.mcreator.iceeramen.systems.jutsu.TsukuyomiFieldSystem;
import net.mcreator.iceeramen.systems.missions.NpcJutsuRegistry;
import net.mcreator.iceeramen.systems.missions.NpcNavigationThrottle;
import net.mcreator.iceeramen.systems.missions.NpcTacticalSpacingController;
import net.mcreator.iceeramen.systems.missions.ShinobiEncounterSpawner;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplate;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplateRegistry;
import net.mcreator.iceeramen.systems.missions.ShinobiPvpArenaSystem;
import net.mcreator.iceeramen.systems.movement.ChakraClimbSystem;
import net.mcreator.iceeramen.systems.movement.ChakraWaterWalkSystem;
import net.mcreator.iceeramen.systems.movement.NpcPathingStandard;
import net.mcreator.iceeramen.systems.party.ShinobiPartyManager;
import net.mcreator.iceeramen.systems.party.ShinobiPartyRelations;
import net.mcreator.iceeramen.systems.party.VillagePvpProtectionService;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.mcreator.iceeramen.systems.progression.IceeMenuSnapshotScheduler;
import net.mcreator.iceeramen.systems.progression.ProgressionSystem;
import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
import net.mcreator.iceeramen.systems.progression.ShinobiHubSessionSystem;
import net.mcreator.iceeramen.systems.progression.ShinobiTutorialSystem;
import net.mcreator.iceeramen.systems.story.ChuninExamStorySystem;
import net.mcreator.iceeramen.systems.story.GeninExamStorySystem;
import net.mcreator.iceeramen.systems.story.JoninTrialStorySystem;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.ai.attributes.Attributes;
import net.minecraft.entity.monster.IMob;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.nbt.StringNBT;
import net.minecraft.particles.ParticleTypes;
import net.minecraft.util.DamageSource;
import net.minecraft.util.Hand;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvent;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.gen.Heightmap;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.common.util.Constants;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.server.FMLServerStoppedEvent;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class ShinobiSquadSystem {
	/**
	 * Caches each squad NPC's resolved jutsu list. Because it is a WeakHashMap, an entry is
	 * dropped once nothing else holds that entity. resolveNpcLoadout checks the cached fingerprint
	 * before trusting an entry.
	 */
	private static final Map<ShinobiNpcEntity.CustomEntity, CachedNpcLoadout> NPC_LOADOUT_CACHE = new WeakHashMap<>();
 /**
  * Encounter type given to every spawned squad NPC. isSquadNpc and spawnMember use the same text
  * as a literal, so all three must change together.
  */
 public static final String ENCOUNTER_PERMANENT_SQUAD = "jonin_permanent_squad";
 /**
  * FOLLOW is the default command. normalizeCommand turns any unknown, empty or null command into
  * FOLLOW.
  */
 public static final String COMMAND_FOLLOW = "FOLLOW";
 public static final String COMMAND_ATTACK = "ATTACK";
 public static final String COMMAND_RETREAT = "RETREAT";
 /**
  * Key in a spawned NPC's persistent data for its list of jutsu ids. spawnMember and
  * addExperienceToMember write it, and resolveNpcLoadout reads it.
  */
 public static final String NPC_DYNAMIC_LOADOUT_KEY = "iceeramen_squad_loadout";
 /**
  * Name of the compound in the player's build data that holds all squad state. Many methods use
  * the literal keys "deployed" and "command" directly instead of the constants below, so a renamed
  * key must be changed in both places.
  */
 private static final String SQUAD_KEY = "squad";
 /**
  * Older list of members. migrateToV4 empties it, and current members live only in the arsenal
  * list.
  */
 private static final String ROSTER_KEY = "roster";
 private static final String ARSENAL_KEY = "arsenal";
 /**
  * Derived list of the member ids in slots 1 to 3. syncActiveSlotsFromMembers rebuilds it from
  * each member's active_slot, and that field stays the source of truth.
  */
 private static final String ACTIVE_SLOTS_KEY = "active_slots";
 private static final String CANDIDATES_KEY = "candidates";
 private static final String SQUAD_TOKENS_KEY = "squad_tokens";
 private static final String SQUAD_REROLLS_KEY = "squad_rerolls";
 /**
  * Flag set once the starter members have been granted, so the grant never repeats, even when it
  * placed no one.
  */
 private static final String INITIAL_JONIN_SQUAD_GRANTED_KEY = "initial_jonin_squad_granted";
 private static final String SKIN_POOL_VERSION_KEY = "skin_pool_version";
 /**
  * Version stamp for the squad compound. ensureInitialized migrates any value other than 4.
  */
 private static final String SQUAD_VERSION_KEY = "squad_version";
 private static final String MEMBER_SCHEMA_VERSION_KEY = "member_schema_version";
 /**
  * Stamped on each member once its progression fields are filled in, so
  * ensureMemberProgressionFields can skip the member on later calls.
  */
 private static final String MEMBER_PROGRESS_VERSION_KEY = "iceeramen_progression_version";
 private static final String COMMAND_KEY = "command";
 private static final String DEPLOYED_KEY = "deployed";
 private static final String MEMBER_ID_KEY = "member_id";
 private static final String ENTITY_UUID_KEY = "entity_uuid";
 private static final String STATUS_KEY = "status";
 /**
  * Game tick until which a downed member stays down. It pairs with the member's "DOWNED" status.
  */
 private static final String DOWNED_UNTIL_KEY = "downed_until";
 /**
  * Earliest downed_until across the arsenal, or NO_RECOVERY_SCHEDULED. updateRecoveryStates uses
  * it to skip scanning the arsenal on most ticks.
  */
 private static final String NEXT_RECOVERY_AT_KEY = "next_recovery_at";
 /**
  * The NPC-side keys below are stored in the spawned entity's persistent data, not in the player's
  * squad compound.
  */
 private static final String NPC_MEMBER_ID_KEY = "iceeramen_squad_member_id";
 private static final String NPC_SLOT_KEY = "iceeramen_squad_slot";
 private static final String NPC_ROLE_KEY = "iceeramen_squad_role";
 /**
  * The per-NPC cooldown keys below store the absolute game tick at which the action becomes
  * allowed again.
  */
 private static final String NEXT_SQUAD_JUMP_UNTIL_KEY = "iceeramen_squad_next_jump";
 private static final String SQUAD_SUBSTITUTION_UNTIL_KEY = "iceeramen_squad_substitution_until";
 private static final String NEXT_SUPPORT_HEAL_UNTIL_KEY = "iceeramen_squad_next_support_heal";
 private static final String NEXT_COMBO_SCAN_UNTIL_KEY = "iceeramen_squad_next_combo_scan";
 /**
  * Absolute tick before which the squad may not be deployed. markSquadRedeployLockout extends it
  * whenever a squad NPC takes damage.
  */
 private static final String NEXT_DEPLOY_AFTER_KEY = "next_deploy_after";
 /**
  * These two keys go in the player's persistent data, so shouldRunPeriodic can throttle cleanups
  * for each player.
  */
 private static final String LAST_SHADOW_CLEANUP_TICK_KEY = "iceeramen_squad_last_shadow_cleanup_tick";
 private static final String LAST_DUPLICATE_CLEANUP_TICK_KEY = "iceeramen_squad_last_duplicate_cleanup_tick";
 /**
  * The target cache stores the chosen target's UUID, an expiry tick and the command it was chosen
  * under. A cached target is reused only while the command is unchanged.
  */
 private static final String NPC_TARGET_CACHE_UUID_KEY = "iceeramen_squad_target_cache_uuid";
 private static final String NPC_TARGET_CACHE_UNTIL_KEY = "iceeramen_squad_target_cache_until";
 private static final String NPC_TARGET_CACHE_COMMAND_KEY = "iceeramen_squad_target_cache_command";
 private static final String NPC_HEAL_TARGET_CACHE_UUID_KEY = "iceeramen_squad_heal_target_cache_uuid";
 private static final String NPC_HEAL_TARGET_CACHE_UNTIL_KEY = "iceeramen_squad_heal_target_cache_until";
 /**
  * Slot-indexed arrays in this class are sized MAX + 1 so slots 1 to 3 can be used directly and
  * index 0 stays unused.
  */
 private static final int MAX_MEMBERS = 3;
 private static final int MAX_ACTIVE_MEMBERS = 3;
 private static final int CANDIDATE_COUNT = 3;
 private static final int MEMBER_PROGRESS_VERSION = 1;
 /**
  * Sentinel for "no downed member pending". updateRecoveryStates returns early when it sees this
  * value.
  */
 private static final long NO_RECOVERY_SCHEDULED = -1L;
 /**
  * Compared against squared distance, so the limit is 48 * 48 = 2304.
  */
 private static final int SQUAD_XP_SHARE_RANGE = 48;
 /**
  * onLivingDeath adds 2400 ticks as a literal rather than using this constant. At the
  * 20-ticks-per-second conversion used for cooldowns, that is 120 seconds.
  */
 private static final int KNOCKOUT_TICKS = 2400;
 /**
  * 3600 ticks is 180 seconds, which matches the "3 minutes" text in markSquadRedeployLockout.
  */
 private static final int REDEPLOY_LOCKOUT_TICKS = 3600;
 private static final int RETREAT_SUBSTITUTION_COOLDOWN_TICKS = 600;
 private static final int RETREAT_CHAKRA_JUMP_COOLDOWN_TICKS = 45;
 /**
  * Base gap between heals. calculateSupportHealCooldownTicks scales it and never goes below a
  * third of it, which is 80 ticks.
  */
 private static final int SUPPORT_HEAL_COOLDOWN_TICKS = 240;
 private static final int SUPPORT_HEAL_SCAN_INTERVAL_TICKS = 8;
 private static final int TEAM_COMBO_SCAN_INTERVAL_TICKS = 10;
 private static final int SQUAD_SHADOW_CLEANUP_INTERVAL_TICKS = 20;
 private static final int SQUAD_DUPLICATE_CLEANUP_INTERVAL_TICKS = 40;
 /**
  * A squad NPC reuses its chosen target for 5 ticks before scanning again.
  */
 private static final int SQUAD_TARGET_CACHE_TICKS = 5;
 /**
  * Once one player damages another player or that player's squad, both may fight each other for
  * 600 ticks.
  */
 private static final int OPEN_WORLD_PVP_AGGRO_TICKS = 600;
 /**
  * Sound played for a retreat substitution. spawnSubstitutionVisuals falls back to a vanilla sound
  * when it is not registered.
  */
 private static final ResourceLocation SUBSTITUTION_SOUND = new ResourceLocation("iceeramen", "substitution");
 /**
  * Maps a player's UUID to (other player's UUID → expiry tick). Entries are written in both
  * directions and removed only when hasRecentPvpAggro reads one that has expired.
  */
 private static final Map<UUID, Map<UUID, Long>> OPEN_WORLD_PVP_AGGRO = new HashMap<>();
 /**
  * Older template ids that isSquadTemplateId still reports as squad templates.
  * "squad_balanced_genin" is also spawnMember's fallback template.
  */
 private static final String[] COMPATIBILITY_SQUAD_TEMPLATE_IDS = {
      "squad_balanced_genin",
      "squad_fire_striker",
      "squad_water_pressure",
      "squad_wind_scout",
      "squad_lightning_skirmisher",
      "squad_control_trainee"
   };
 /**
  * The order matters: allocateSquadLevelStat keeps the earlier stat on a tied score.
  */
 private static final String[] STAT_KEYS = {"strength", "agility", "fortitude", "chakra", "genjutsu", "medical"};

 private ShinobiSquadSystem() {
   }

 /**
  * Runs when a player's session state is synced. The HUD cache is reset first so the next HUD send
  * goes out in full. Initialization runs before the starter grant because the grant needs migrated
  * data. A squad that is locked or restricted is recalled without a chat message.
  */
 public static void onLifecycleSync(ServerPlayerEntity player) {
      if (player != null && player.field_70170_p != null && !player.field_70170_p.func_201670_d()) {
         IceeMenuNetwork.resetSquadHudState(player);
         ensureInitialized(player);
         grantInitialJoninSquadIfNeeded(player);
         if (!isUnlocked(player) || isRestrictedForSquad(player)) {
            despawnSquad(player, false);
         }
      }
   }

 /**
  * On logout the squad is removed without a chat message and without a HUD send, since the player
  * is leaving. The cached HUD state is then reset so the next session starts fresh.
  */
 public static void onPlayerLoggedOut(ServerPlayerEntity player) {
      if (player != null) {
         despawnSquad(player, false, false);
         IceeMenuNetwork.resetSquadHudState(player);
      }
   }

 /**
  * Clears the runtime HUD cache kept by IceeMenuNetwork when the server stops.
  */
 @SubscribeEvent
   public static void onServerStopped(FMLServerStoppedEvent event) {
      IceeMenuNetwork.clearSquadHudStateRuntime();
   }

 /**
  * Per-tick driver. Recovery timers update even while the squad is stowed, so downed members come
  * back on time. A squad that is not deployed only sends HUD state if a send is pending.
  */
 public static void onPlayerTick(ServerPlayerEntity player) {
      if (player != null && player.field_70170_p != null && !player.field_70170_p.func_201670_d()) {
         ensureInitialized(player);
         updateRecoveryStates(player);
         CompoundNBT squad = getSquadData(player);
         if (!squad.func_74767_n("deployed")) {
            if (IceeMenuNetwork.hasPendingSquadHudState(player)) {
               CompoundNBT[] activeMembers = indexActiveMembers(squad);
               syncSquadHudState(player, createHudSyncState(player, squad, Collections.emptyMap(), activeMembers), false);
            }

            return;
         }

         // Losing the unlock or entering a restricted activity recalls the squad with a chat
         // message.
         if (!isUnlocked(player) || isRestrictedForSquad(player)) {
            despawnSquad(player, true);
            return;
         }

         // An AFK owner gets a silent recall, then a sweep of owned squad NPCs within 96 blocks in
         // case any were not linked.
         if (!EngagementActivityTracker.isActive(player)) {
            despawnSquad(player, false);
            removeNearbyOwnedSquadNpcs(player);
            player.func_146105_b(new StringTextComponent(
               "Your squad was recalled because you are AFK. Become active again to redeploy them."
            ), false);
            return;
         }

         // The diagnostics scope is closed by try-with-resources, so timing ends on the return
         // inside the block as well.
         try (IceeServerDiagnostics.Scope ignored = IceeServerDiagnostics.begin(
            "progression.player_tick.squad_deployed",
            1L,
            "active"
         )) {
            // The active members are indexed once and shared by the tick and the HUD build, so the
            // arsenal is not scanned twice.
            CompoundNBT[] activeMembers = indexActiveMembers(squad);
            Map<String, ShinobiNpcEntity.CustomEntity> liveNpcs = tickDeployedSquad(player, squad, activeMembers);
            syncSquadHudState(player, createHudSyncState(player, squad, liveNpcs, activeMembers), false);
            return;
         }
      }
   }

 /**
  * Builds the full squad-menu snapshot. roster_count and active_count carry the same value, the
  * number of members with a slot from 1 to 3.
  */
 public static CompoundNBT createSnapshot(ServerPlayerEntity player) {
      ensureInitialized(player);
      updateRecoveryStates(player);
      CompoundNBT squad = getSquadData(player);
      CompoundNBT out = new CompoundNBT();
      boolean unlocked = isUnlocked(player);
      out.func_74757_a("unlocked", unlocked);
      out.func_74757_a("deployed", squad.func_74767_n("deployed"));
      out.func_74757_a("restricted", isRestrictedForSquad(player));
      out.func_74778_a("command", normalizeCommand(squad.func_74779_i("command")));
      out.func_74768_a("squad_version", squad.func_74762_e("squad_version"));
      out.func_74768_a("max_members", 3);
      out.func_74768_a("max_active_members", 3);
      out.func_74768_a("squad_tokens", getSquadTokens(squad));
      out.func_74768_a("squad_rerolls", getSquadRerolls(squad));
      out.func_74768_a("roster_count", countActiveMembers(squad));
      out.func_74768_a("active_count", countActiveMembers(squad));
      out.func_74768_a("arsenal_count", getArsenal(squad).size());
      out.func_74757_a("has_roster", countActiveMembers(squad) > 0);
      int deployCooldownSeconds = getDeployCooldownSeconds(player, squad);
      out.func_74757_a("deploy_locked", deployCooldownSeconds > 0);
      out.func_74768_a("deploy_cooldown_seconds", deployCooldownSeconds);
      // The client's deploy button uses this flag. It follows the same checks toggleDeploy makes,
      // plus the requirement that the player is unlocked.
      out.func_74757_a(
         "can_deploy",
         unlocked
            && countReadyRoster(player, squad) > 0
            && !squad.func_74767_n("deployed")
            && !isRestrictedForSquad(player)
            && deployCooldownSeconds <= 0
            && EngagementActivityTracker.isActive(player)
      );
      out.func_74757_a("can_despawn", squad.func_74767_n("deployed"));
      // When the arsenal is empty, the area scan for live NPCs (192 blocks) is skipped.
      Map<String, ShinobiNpcEntity.CustomEntity> liveNpcs = getArsenal(squad).isEmpty() ? Collections.emptyMap() : collectLiveSquadNpcs(player, 192.0);
      out.func_218657_a("roster", createRosterSnapshot(player, squad, liveNpcs));
      out.func_218657_a("arsenal", createArsenalSnapshot(player, squad, liveNpcs));
      out.func_218657_a("active_slots", getActiveSlots(squad).func_74737_b());
      out.func_218657_a("candidates", squad.func_150295_c("candidates", 10).func_74737_b());
      out.func_218657_a("member_health", createHealthSnapshot(player, squad, liveNpcs));
      // Counts live, non-shadow-clone NPCs whose member is not downed.
      out.func_74768_a("members_alive", countLivingSquadNpcs(player, squad, liveNpcs));
      return out;
   }

 /**
  * Smaller HUD snapshot. The squad counts as deployed only while it is also unlocked and
  * unrestricted. Live NPCs are found through stored UUIDs rather than an area scan.
  */
 public static CompoundNBT createHudSnapshot(ServerPlayerEntity player) {
      CompoundNBT out = new CompoundNBT();
      if (player == null || player.field_70170_p == null || player.field_70170_p.func_201670_d()) {
         out.func_74757_a("deployed", false);
         return out;
      }

      ensureInitialized(player);
      updateRecoveryStates(player);
      CompoundNBT squad = getSquadData(player);
      boolean deployed = squad.func_74767_n("deployed") && isUnlocked(player) && !isRestrictedForSquad(player);
      Map<String, ShinobiNpcEntity.CustomEntity> liveNpcs = deployed ? collectLinkedSquadNpcs(player, squad) : Collections.emptyMap();
      out.func_74757_a("deployed", deployed);
      out.func_74778_a("command", normalizeCommand(squad.func_74779_i("command")));
      out.func_74768_a("roster_count", countActiveMembers(squad));
      out.func_74768_a("members_alive", deployed ? countLivingSquadNpcs(player, squad, liveNpcs) : 0);
      out.func_218657_a("member_health", deployed ? createHealthSnapshot(player, squad, liveNpcs) : emptyHealthSnapshot());
      return out;
   }

 /**
  * Forced HUD send, used after command changes and deploy or recall, so the client updates even if
  * nothing else looks changed.
  */
 private static void sendSquadHudSnapshot(ServerPlayerEntity player) {
      syncSquadHudState(player, createHudSyncState(player), true);
   }

 private static void syncSquadHudState(ServerPlayerEntity player, SquadHudSyncState state, boolean force) {
      IceeMenuNetwork.sendSquadHudState(player, state, force);
   }

 /**
  * Builds the HUD state from the player alone. Without a usable world it returns three empty slots
  * under FOLLOW.
  */
 private static SquadHudSyncState createHudSyncState(ServerPlayerEntity player) {
      if (player == null || player.field_70170_p == null || player.field_70170_p.func_201670_d()) {
         return SquadHudSyncState.permanent(false, COMMAND_FOLLOW, 0, 0, emptyHudSyncSlots());
      }

      ensureInitialized(player);
      updateRecoveryStates(player);
      CompoundNBT squad = getSquadData(player);
      boolean deployed = squad.func_74767_n("deployed") && isUnlocked(player) && !isRestrictedForSquad(player);
      CompoundNBT[] activeMembers = indexActiveMembers(squad);
      Map<String, ShinobiNpcEntity.CustomEntity> liveNpcs = deployed ? collectLinkedSquadNpcs(player, squad, activeMembers) : Collections.emptyMap();
      return createHudSyncState(player, squad, liveNpcs, activeMembers);
   }

 /**
  * Turns each of the three slots into an empty, away, down or ready entry. A slot with a member
  * adds to rosterCount. Only ready slots add to aliveCount.
  */
 private static SquadHudSyncState createHudSyncState(
      ServerPlayerEntity player,
      CompoundNBT squad,
      Map<String, ShinobiNpcEntity.CustomEntity> liveNpcs,
      CompoundNBT[] activeMembers
   ) {
      boolean deployed = player != null
         && player.field_70170_p != null
         && !player.field_70170_p.func_201670_d()
         && squad != null
         && squad.func_74767_n("deployed")
         && isUnlocked(player)
         && !isRestrictedForSquad(player);
      SquadHudSyncState.Slot[] slots = new SquadHudSyncState.Slot[MAX_MEMBERS];
      int rosterCount = 0;
      int aliveCount = 0;
      // activeMembers is indexed 1 to 3, while the slots array is indexed 0 to 2, hence slot - 1.
      for (int slot = 1; slot <= MAX_MEMBERS; ++slot) {
         CompoundNBT member = activeMembers == null ? null : activeMembers[slot];
         if (member == null) {
            slots[slot - 1] = SquadHudSyncState.Slot.empty();
            continue;
         }

         ++rosterCount;
         SquadHudSyncState.LabelCategory label = squadHudLabelCategory(member);
         int tierColor = member.func_74762_e("tier_color");
         // While not deployed, every occupied slot shows as away, without an NPC lookup.
         if (!deployed) {
            slots[slot - 1] = SquadHudSyncState.Slot.away(label, tierColor);
            continue;
         }

         ShinobiNpcEntity.CustomEntity npc = findSquadNpc(player, member, liveNpcs);
         boolean downed = isMemberDowned(player, member);
         int entityId = npc == null ? -1 : npc.func_145782_y();
         // Max health never falls below 1, so any health fraction the client computes never
         // divides by zero.
         float maxHealth = npc == null ? 1.0F : Math.max(1.0F, npc.func_110138_aP());
         // Downed is checked before liveness, so a member still marked down shows as down even if
         // an NPC for it is alive.
         if (downed) {
            slots[slot - 1] = SquadHudSyncState.Slot.down(label, entityId, maxHealth, tierColor);
         } else if (npc != null && npc.func_70089_S()) {
            // Health is clamped into 0..max. For example, an NPC at 30 of 40 health gives ready(…,
            // 30, 40, …) and raises aliveCount.
            float health = Math.max(0.0F, Math.min(maxHealth, npc.func_110143_aJ()));
            slots[slot - 1] = SquadHudSyncState.Slot.ready(label, entityId, health, maxHealth, tierColor);
            ++aliveCount;
         } else {
            slots[slot - 1] = SquadHudSyncState.Slot.away(label, tierColor);
         }
      }

      return SquadHudSyncState.permanent(
         deployed,
         squad == null ? COMMAND_FOLLOW : normalizeCommand(squad.func_74779_i("command")),
         rosterCount,
         aliveCount,
         slots
      );
   }

 private static SquadHudSyncState.Slot[] emptyHudSyncSlots() {
      SquadHudSyncState.Slot[] slots = new SquadHudSyncState.Slot[MAX_MEMBERS];
      for (int index = 0; index < slots.length; ++index) {
         slots[index] = SquadHudSyncState.Slot.empty();
      }
      return slots;
   }

 /**
  * Same layout as createHealthSnapshot's entries, but every slot reads "Away" with no role, tier
  * or percent fields.
  */
 private static ListNBT emptyHealthSnapshot() {
      ListNBT out = new ListNBT();
      for (int slot = 1; slot <= MAX_MEMBERS; ++slot) {
         CompoundNBT entry = new CompoundNBT();
         entry.func_74768_a("slot", slot);
         entry.func_74757_a("alive", false);
         entry.func_74778_a("label", "S" + slot);
         entry.func_74778_a("status", "Away");
         entry.func_74768_a("entity_id", -1);
         entry.func_74776_a("health", 0.0F);
         entry.func_74776_a("max_health", 1.0F);
         out.add(entry);
      }
      return out;
   }

 /**
  * Squad NPCs are identified only by their encounter type, so an entity is a squad NPC whatever
  * its owner.
  */
 public static boolean isSquadNpc(@Nullable Entity entity) {
      return entity instanceof ShinobiNpcEntity.CustomEntity
         && "jonin_permanent_squad".equals(((ShinobiNpcEntity.CustomEntity)entity).getEncounterType());
   }

 public static boolean isSquadTemplateId(String templateId) {
      if ("squad_generated_member".equals(templateId)) {
         return true;
      }
      for (String compatibilityId : COMPATIBILITY_SQUAD_TEMPLATE_IDS) {
         if (compatibilityId.equals(templateId)) {
            return true;
         }
      }
      return false;
   }

 /**
  * Checks the clan root and branch tags that spawnMember copies from the member onto the NPC.
  */
 public static boolean isNarutoBranchSquadNpc(@Nullable Entity entity) {
      if (!isSquadNpc(entity)) {
         return false;
      }
      CompoundNBT data = entity.getPersistentData();
      return "uzumaki".equals(data.func_74779_i("iceeramen_squad_clan_root"))
         && "rasengan".equals(data.func_74779_i("iceeramen_squad_clan_branch"));
   }

 /**
  * Returns the NPC's stored jutsu list, keeping only ids the registry knows. Non-squad NPCs, an
  * empty stored list, or a list with no known ids get the fallback.
  */
 public static List<String> resolveNpcLoadout(ShinobiNpcEntity.CustomEntity npc, List<String> fallback) {
      if (npc == null || !isSquadNpc(npc)) {
         return fallback;
      }

      ListNBT list = npc.getPersistentData().func_150295_c(NPC_DYNAMIC_LOADOUT_KEY, Constants.NBT.TAG_STRING);
      if (list.isEmpty()) {
         return fallback;
      }

      // The fingerprint folds the ids with the same 31 * h + x rule as List.hashCode. For ids a, b
      // it is 31 * (31 + hash(a)) + hash(b). Together with the size, it decides whether the stored
      // list changed since the last call.
      int fingerprint = 1;
      for (int i = 0; i < list.size(); ++i) {
         fingerprint = 31 * fingerprint + list.func_150307_f(i).hashCode();
      }
      CachedNpcLoadout cached = NPC_LOADOUT_CACHE.get(npc);
      // On a cache hit the registry is not checked again, so the cached list reflects the registry
      // at the time it was built.
      if (cached != null && cached.fingerprint == fingerprint && cached.size == list.size()) {
         return cached.loadout;
      }
      ArrayList<String> resolved = new ArrayList<>();
      for (int i = 0; i < list.size(); ++i) {
         String id = list.func_150307_f(i);
         if (id != null && !id.isEmpty() && NpcJutsuRegistry.find(id) != null) {
            resolved.add(id);
         }
      }
      // When no stored id is known, the cache entry is dropped and the caller's fallback is used.
      if (resolved.isEmpty()) {
         NPC_LOADOUT_CACHE.remove(npc);
         return fallback;
      }
      // The unmodifiable list is shared by every later call that hits the cache.
      List<String> immutable = Collections.unmodifiableList(resolved);
      NPC_LOADOUT_CACHE.put(npc, new CachedNpcLoadout(fingerprint, list.size(), immutable));
      return immutable;
   }

 /**
  * Cache entry holding the hash and length of the stored id list it was built from, plus the
  * filtered, unmodifiable result.
  */
 private static final class CachedNpcLoadout {
      private final int fingerprint;
      private final int size;
      private final List<String> loadout;

      private CachedNpcLoadout(int fingerprint, int size, List<String> loadout) {
         this.fingerprint = fingerprint;
         this.size = size;
         this.loadout = loadout;
      }
   }

 /**
  * Rerolling all candidates costs CANDIDATE_COUNT (3) rerolls and replaces every candidate slot,
  * including cleared ones. A snapshot is requested on both success and failure so the client shows
  * the current counts.
  */
 public static void rerollCandidates(ServerPlayerEntity player) {
      if (!canUseSquadPanel(player)) {
         sendLockedMessage(player);
         return;
      }

      CompoundNBT squad = getSquadData(player);
      if (!spendSquadRerolls(squad, CANDIDATE_COUNT)) {
         player.func_146105_b(new StringTextComponent("You need 3 Squad Rerolls to reroll all candidates."), false);
         requestSquadSnapshot(player, "squad reroll all rejected");
         return;
      }

      squad.func_218657_a(CANDIDATES_KEY, generateCandidates(player));
      requestSquadSnapshot(player, "squad reroll all");
   }

 /**
  * The index is checked before anything is spent, so an invalid slot costs nothing.
  */
 public static void rerollCandidate(ServerPlayerEntity player, int candidateIndex) {
      if (!canUseSquadPanel(player)) {
         sendLockedMessage(player);
         return;
      }

      CompoundNBT squad = getSquadData(player);
      if (candidateIndex < 0 || candidateIndex >= CANDIDATE_COUNT) {
         player.func_146105_b(new StringTextComponent("That recruit slot is not available."), false);
         requestSquadSnapshot(player, "squad reroll candidate rejected");
         return;
      }

      if (!spendSquadRerolls(squad, 1)) {
         player.func_146105_b(new StringTextComponent("You need 1 Squad Reroll to scout that candidate slot."), false);
         requestSquadSnapshot(player, "squad reroll candidate unaffordable");
         return;
      }

      rerollCandidateSlot(player, squad, candidateIndex);
      requestSquadSnapshot(player, "squad reroll candidate");
   }

 /**
  * Tokens are taken before the member is placed. firstEmptySlot returns -1 when all three slots
  * are full, and memberFromCandidate turns that into slot 0, so the recruit waits in the arsenal.
  */
 public static void recruitCandidate(ServerPlayerEntity player, int candidateIndex) {
      if (!canUseSquadPanel(player)) {
         sendLockedMessage(player);
         return;
      }

      CompoundNBT squad = getSquadData(player);
      CompoundNBT candidate = getCandidate(squad, candidateIndex);
      if (candidate == null) {
         player.func_146105_b(new StringTextComponent("That recruit candidate is no longer available."), false);
         requestSquadSnapshot(player, "squad recruit stale");
         return;
      }

      int cost = SquadCandidateGenerator.recruitCost(candidate);
      if (!spendSquadTokens(player, squad, cost)) {
         player.func_146105_b(new StringTextComponent(
            "You need " + cost + " Squad Token" + (cost == 1 ? "" : "s") + " to recruit " + candidate.func_74779_i("name") + "."
         ), false);
         requestSquadSnapshot(player, "squad recruit unaffordable");
         return;
      }

      int slot = firstEmptySlot(squad);
      CompoundNBT member = memberFromCandidate(candidate, slot);
      ListNBT arsenal = getArsenal(squad);
      arsenal.add(member);
      // The list is written back under its key so the stored squad holds the extended list, even
      // if getArsenal handed back a list that was not the stored one.
      squad.func_218657_a(ARSENAL_KEY, arsenal);
      // The recruited candidate is replaced with an empty placeholder instead of being removed, so
      // the other candidates keep their indices.
      clearCandidateSlot(squad, candidateIndex);
      syncActiveSlotsFromMembers(squad);
      String slotText = slot > 0 ? " and was assigned to slot " + slot : " and is waiting in your arsenal";
      player.func_146105_b(new StringTextComponent(candidate.func_74779_i("name") + " joined your squad" + slotText + "."), false);
      requestSquadSnapshot(player, "squad recruit");
   }

 /**
  * Recruits a candidate straight into a slot. clampSlot forces the slot into 1..3 (0 becomes 1, 7
  * becomes 3). The member already in that slot moves to the arsenal with slot 0 and is kept. The
  * new member is not spawned here: while deployed, tickDeployedSquad spawns it on a later tick.
  */
 public static void replaceMember(ServerPlayerEntity player, int candidateIndex, int slot) {
      if (!canUseSquadPanel(player)) {
         sendLockedMessage(player);
         return;
      }

      slot = clampSlot(slot);
      CompoundNBT squad = getSquadData(player);
      CompoundNBT candidate = getCandidate(squad, candidateIndex);
      if (candidate == null) {
         player.func_146105_b(new StringTextComponent("That recruit candidate is no longer available."), false);
         requestSquadSnapshot(player, "squad replace stale");
         return;
      }

      int cost = SquadCandidateGenerator.recruitCost(candidate);
      if (!spendSquadTokens(player, squad, cost)) {
         player.func_146105_b(new StringTextComponent(
            "You need " + cost + " Squad Token" + (cost == 1 ? "" : "s") + " to recruit " + candidate.func_74779_i("name") + "."
         ), false);
         requestSquadSnapshot(player, "squad replace unaffordable");
         return;
      }

      // The current occupant's NPC is removed before the slot changes hands, while its slot tag
      // still matches.
      despawnSlot(player, slot);
      CompoundNBT previous = findActiveMemberBySlot(squad, slot);
      if (previous != null) {
         previous.func_74768_a("active_slot", 0);
         previous.func_74768_a("slot", 0);
      }

      CompoundNBT member = memberFromCandidate(candidate, slot);
      ListNBT arsenal = getArsenal(squad);
      arsenal.add(member);
      squad.func_218657_a(ARSENAL_KEY, arsenal);
      clearCandidateSlot(squad, candidateIndex);
      syncActiveSlotsFromMembers(squad);
      player.func_146105_b(new StringTextComponent(candidate.func_74779_i("name") + " joined your arsenal and took squad slot " + slot + "."), false);
      requestSquadSnapshot(player, "squad replace");
   }

 /**
  * Removes the member from the given slot but keeps it in the arsenal with slot 0. When no active
  * member is left, the squad is marked as not deployed.
  */
 public static void dismissMember(ServerPlayerEntity player, int slot) {
      if (!canUseSquadPanel(player)) {
         sendLockedMessage(player);
         return;
      }

      slot = clampSlot(slot);
      despawnSlot(player, slot);
      CompoundNBT squad = getSquadData(player);
      CompoundNBT member = findActiveMemberBySlot(squad, slot);
      if (member != null) {
         member.func_74768_a("active_slot", 0);
         member.func_74768_a("slot", 0);
      }

      syncActiveSlotsFromMembers(squad);
      if (countActiveMembers(squad) <= 0) {
         squad.func_74757_a("deployed", false);
      }

      if (member != null) {
         player.func_146105_b(new StringTextComponent("Squad slot " + slot + " cleared."), false);
      }
      requestSquadSnapshot(player, "squad dismiss slot");
   }

 /**
  * Removes every arsenal entry with this member id. The loop runs backwards so removing an entry
  * does not shift entries it has not visited yet. The slots they held are gathered into one
  * bitmask and cleared in a single despawn pass; slot 2 adds 1 << 2 = 4.
  */
 public static void dismissMember(ServerPlayerEntity player, String memberId) {
      if (!canUseSquadPanel(player)) {
         sendLockedMessage(player);
         return;
      }

      if (memberId == null || memberId.isEmpty()) {
         requestSquadSnapshot(player, "squad release rejected");
         return;
      }

      CompoundNBT squad = getSquadData(player);
      ListNBT arsenal = getArsenal(squad);
      boolean removed = false;
      int slotsToDespawn = 0;

      for (int i = arsenal.size() - 1; i >= 0; --i) {
         CompoundNBT member = arsenal.func_150305_b(i);
         if (memberId.equals(member.func_74779_i(MEMBER_ID_KEY))) {
            int slot = activeSlot(member);
            if (slot > 0) {
               slotsToDespawn |= squadSlotMask(slot);
            }

            arsenal.remove(i);
            removed = true;
         }
      }

      despawnSlots(player, slotsToDespawn);
      squad.func_218657_a(ARSENAL_KEY, arsenal);
      syncActiveSlotsFromMembers(squad);
      if (countActiveMembers(squad) <= 0) {
         squad.func_74757_a("deployed", false);
      }

      if (removed) {
         player.func_146105_b(new StringTextComponent("Squad member released from your arsenal."), false);
      }
      requestSquadSnapshot(player, "squad release");
   }

 /**
  * Places a member in a slot, or clears the slot when memberId is empty. The previous occupant
  * moves to the arsenal. Example: moving a member from slot 1 to slot 3 builds the mask 8 | 2 =
  * 10, so both NPCs are removed before the member respawns in slot 3. Reassigning a member to its
  * own slot also removes and respawns it.
  */
 public static void assignActiveMember(ServerPlayerEntity player, String memberId, int slot) {
      if (!canUseSquadPanel(player)) {
         sendLockedMessage(player);
         return;
      }

      slot = clampSlot(slot);
      CompoundNBT squad = getSquadData(player);
      CompoundNBT member = null;
      int previousSlot = 0;
      if (memberId != null && !memberId.isEmpty()) {
         member = findMemberById(squad, memberId);
         if (member == null) {
            player.func_146105_b(new StringTextComponent("That squad member is not in your arsenal."), false);
            requestSquadSnapshot(player, "squad assign stale");
            return;
         }

         previousSlot = activeSlot(member);
      }

      CompoundNBT old = findActiveMemberBySlot(squad, slot);
      int slotsToDespawn = 0;
      if (old != null) {
         slotsToDespawn |= squadSlotMask(slot);
         old.func_74768_a("active_slot", 0);
         old.func_74768_a("slot", 0);
      }

      if (member != null) {
         if (previousSlot > 0 && previousSlot != slot) {
            slotsToDespawn |= squadSlotMask(previousSlot);
         }

         despawnSlots(player, slotsToDespawn);
         member.func_74768_a("active_slot", slot);
         member.func_74768_a("slot", slot);
         // A new NPC is spawned at once only while deployed and only for a member that is not
         // downed. Otherwise the per-tick loop takes over.
         if (squad.func_74767_n("deployed") && !isMemberDowned(player, member)) {
            spawnMember(player, member);
         }
      } else {
         despawnSlots(player, slotsToDespawn);
      }

      syncActiveSlotsFromMembers(squad);
      if (countActiveMembers(squad) <= 0) {
         squad.func_74757_a("deployed", false);
      }

      requestSquadSnapshot(player, "squad assign");
   }

 /**
  * Ignores zero or negative amounts. Math.max(0, …) turns a sum that wraps negative on int
  * overflow into 0.
  */
 public static void addSquadTokens(ServerPlayerEntity player, int amount) {
      if (player == null || amount <= 0) {
         return;
      }

      CompoundNBT squad = getSquadData(player);
      squad.func_74768_a("squad_tokens", Math.max(0, getSquadTokens(squad) + amount));
      requestSquadSnapshot(player, "squad tokens added");
   }

 public static int getSquadTokens(ServerPlayerEntity player) {
      return player == null ? 0 : getSquadTokens(getSquadData(player));
   }

 /**
  * Gives a newly unlocked Jonin starter members until all three slots are filled. The flag is set
  * even when nothing was granted, for example when the slots were already full, so this runs at
  * most once per player.
  */
 public static void grantInitialJoninSquadIfNeeded(ServerPlayerEntity player) {
      if (player == null || player.field_70170_p == null || player.field_70170_p.func_201670_d()) {
         return;
      }

      ensureInitialized(player);
      CompoundNBT squad = getSquadData(player);
      if (!isUnlocked(player) || squad.func_74767_n(INITIAL_JONIN_SQUAD_GRANTED_KEY)) {
         return;
      }

      int granted = grantStarterJoninMembers(player, squad);
      squad.func_74757_a(INITIAL_JONIN_SQUAD_GRANTED_KEY, true);
      syncActiveSlotsFromMembers(squad);
      if (granted > 0) {
         player.func_146105_b(new StringTextComponent("Your first squad has assembled."), false);
      }

      requestSquadSnapshot(player, "squad initial grant");
   }

 /**
  * An admin-style setter. Negative amounts are stored as 0.
  */
 public static void setSquadTokens(ServerPlayerEntity player, int amount) {
      if (player == null) {
         return;
      }

      CompoundNBT squad = getSquadData(player);
      squad.func_74768_a(SQUAD_TOKENS_KEY, Math.max(0, amount));
      requestSquadSnapshot(player, "squad tokens set");
   }

 public static int getSquadRerolls(ServerPlayerEntity player) {
      return player == null ? 0 : getSquadRerolls(getSquadData(player));
   }

 public static void addSquadRerolls(ServerPlayerEntity player, int amount) {
      if (!addSquadRerollsToState(player, amount)) {
         return;
      }

      requestSquadSnapshot(player, "squad rerolls added");
   }

 /**
  * Same as addSquadRerolls but without a menu snapshot request. The caller is left to refresh the
  * client.
  */
 public static void addSquadRerollsForLedgerDelivery(ServerPlayerEntity player, int amount) {
      addSquadRerollsToState(player, amount);
   }

 private static boolean addSquadRerollsToState(ServerPlayerEntity player, int amount) {
      if (player == null || amount <= 0) {
         return false;
      }

      CompoundNBT squad = getSquadData(player);
      squad.func_74768_a(SQUAD_REROLLS_KEY, Math.max(0, getSquadRerolls(squad) + amount));
      return true;
   }

 public static void setSquadRerolls(ServerPlayerEntity player, int amount) {
      if (player == null) {
         return;
      }

      CompoundNBT squad = getSquadData(player);
      squad.func_74768_a(SQUAD_REROLLS_KEY, Math.max(0, amount));
      requestSquadSnapshot(player, "squad rerolls set");
   }

 /**
  * Kill XP for the squad. Killing one of any player's squad NPCs gives nothing. Otherwise
  * squadXpForNpc picks the amount from the victim's tier, and awardSquadExperience gives it to
  * each eligible member.
  */
 public static void onOwnerNpcKilled(ServerPlayerEntity player, ShinobiNpcEntity.CustomEntity killed) {
      if (player == null || killed == null || player.field_70170_p == null || player.field_70170_p.func_201670_d() || !isUnlocked(player)) {
         return;
      }

      if (isSquadNpc(killed)) {
         return;
      }

      int xp = squadXpForNpc(killed);
      if (xp > 0) {
         awardSquadExperience(player, xp);
      }
   }

 /**
  * Any player kill other than one's own death gives a flat 55 squad XP.
  */
 public static void onOwnerPlayerKilled(ServerPlayerEntity player, ServerPlayerEntity victim) {
      if (player == null || victim == null || player == victim || player.field_70170_p == null || player.field_70170_p.func_201670_d() || !isUnlocked(player)) {
         return;
      }

      awardSquadExperience(player, 55);
   }

 public static void onOwnerMissionExperience(ServerPlayerEntity player, double amount) {
      if (player == null || amount <= 0.0D || player.field_70170_p == null || player.field_70170_p.func_201670_d() || !isUnlocked(player)) {
         return;
      }

      // Mission XP is rounded and floored at 1. An amount of 0.3 rounds to 0 and becomes 1, and
      // 12.6 becomes 13.
      awardSquadExperience(player, Math.max(1, (int)Math.round(amount)));
   }

 /**
  * Toggles deployment. A deployed squad is recalled. Otherwise the checks run in this order:
  * restricted activity, redeploy lockout, AFK, at least one ready member. Each failure sends a
  * chat reason and a forced HUD refresh.
  */
 public static void toggleDeploy(ServerPlayerEntity player) {
      if (!canUseSquadPanel(player)) {
         sendLockedMessage(player);
         return;
      }

      CompoundNBT squad = getSquadData(player);
      if (squad.func_74767_n("deployed")) {
         despawnSquad(player, true);
         return;
      }

      if (isRestrictedForSquad(player)) {
         player.func_146105_b(new StringTextComponent("Your squad cannot deploy during this encounter."), false);
         sendSquadHudSnapshot(player);
         return;
      }

      int deployCooldownSeconds = getDeployCooldownSeconds(player, squad);
      if (deployCooldownSeconds > 0) {
         // A 125-second lockout is shown as "2m 05s".
         player.func_146105_b(new StringTextComponent("Your squad is recovering from combat. Redeploy in " + formatDuration(deployCooldownSeconds) + "."), false);
         sendSquadHudSnapshot(player);
         return;
      }

      if (!EngagementActivityTracker.isActive(player)) {
         player.func_146105_b(new StringTextComponent("You are AFK. Move or perform a gameplay action before deploying your squad."), false);
         sendSquadHudSnapshot(player);
         return;
      }

      int ready = countReadyRoster(player, squad);
      if (ready <= 0) {
         player.func_146105_b(new StringTextComponent("No squad members are ready to deploy."), false);
         sendSquadHudSnapshot(player);
         return;
      }

      // The flag is set before spawning and reset when no NPC could be spawned, so a failed deploy
      // leaves the squad stowed.
      squad.func_74757_a("deployed", true);
      int spawned = spawnReadyMembers(player, squad);
      if (spawned <= 0) {
         squad.func_74757_a("deployed", false);
         player.func_146105_b(new StringTextComponent("Could not find room to deploy your squad."), false);
      } else {
         player.func_146105_b(new StringTextComponent("Squad deployed. Press G to command them."), false);
      }

      sendSquadHudSnapshot(player);
   }

 public static boolean isCommandActive(ServerPlayerEntity player) {
      return player != null && isUnlocked(player) && getSquadData(player).func_74767_n("deployed");
   }

 /**
  * Builds a one-line text dump of each slot's member and NPC. Duplicate cleanup runs first, so
  * each slot reports the NPC that survives it. Health is rounded to one decimal: 17.46 → 174.6 →
  * 175 → 17.5.
  */
 public static String describeLiveSquadHealth(ServerPlayerEntity player) {
      if (player == null || !(player.field_70170_p instanceof ServerWorld)) {
         return "No server player.";
      }

      ensureInitialized(player);
      updateRecoveryStates(player);
      CompoundNBT squad = getSquadData(player);
      cleanupDuplicateSquadNpcs(player, squad);

      StringBuilder out = new StringBuilder();
      out.append("Squad deployed=").append(squad.func_74767_n("deployed")).append(", command=").append(normalizeCommand(squad.func_74779_i("command")));
      for (int slot = 1; slot <= MAX_MEMBERS; ++slot) {
         CompoundNBT member = findActiveMemberBySlot(squad, slot);
         if (member == null) {
            out.append(" | S").append(slot).append(": empty");
            continue;
         }

         // With no live map, findSquadNpc falls back to a 192-block scan and relinks the member.
         ShinobiNpcEntity.CustomEntity npc = findSquadNpc(player, member);
         out.append(" | S").append(slot).append(" ").append(member.func_74779_i("name"));
         if (npc == null) {
            out.append(": no live npc");
         } else {
            out.append(": id=").append(npc.func_145782_y())
               .append(" hp=").append(Math.round(npc.func_110143_aJ() * 10.0F) / 10.0F)
               .append("/").append(Math.round(npc.func_110138_aP() * 10.0F) / 10.0F)
               .append(" alive=").append(npc.func_70089_S())
               .append(" uuid=").append(npc.func_110124_au());
         }
      }
      return out.toString();
   }

 /**
  * Does nothing unless the squad is deployed. The command is normalized, so anything unknown is
  * stored as FOLLOW.
  */
 public static void setSquadCommand(ServerPlayerEntity player, String command) {
      if (!isCommandActive(player)) {
         return;
      }

      CompoundNBT squad = getSquadData(player);
      String normalized = normalizeCommand(command);
      squad.func_74778_a("command", normalized);
      player.func_146105_b(new StringTextComponent("Squad command: " + commandLabel(normalized) + "."), true);
      sendSquadHudSnapshot(player);
   }

 /**
  * Tri-state answer for a squad NPC meeting another entity. true means the squad rules treat the
  * pair as non-hostile, false means they may fight, and null means neither side is a squad NPC so
  * the caller's own rules apply.
  */
 public static Boolean shouldOverrideNpcInteraction(Entity source, Entity target) {
      ShinobiNpcEntity.CustomEntity sourceSquad = asSquadNpc(source);
      ShinobiNpcEntity.CustomEntity targetSquad = asSquadNpc(target);

      if (sourceSquad == null && targetSquad == null) {
         return null;
      }

      // Two squad NPCs are non-hostile when they share an owner or encounter team. Otherwise they
      // may fight only when both owners are found and have recent aggro between them.
      if (sourceSquad != null && targetSquad != null) {
         if (sameSquadOwner(sourceSquad, targetSquad) || sameEncounterTeam(sourceSquad, targetSquad)) {
            return true;
         }

         ServerPlayerEntity sourceOwner = ownerOf(sourceSquad);
         ServerPlayerEntity targetOwner = ownerOf(targetSquad);
         return sourceOwner == null
            || targetOwner == null
            || !hasRecentPvpAggro(sourceOwner, targetOwner);
      }

      // A squad NPC against a living target is non-hostile when the target is friendly to its
      // owner. Against a player it is non-hostile unless the owner and that player have recent
      // aggro. Anything else may be fought.
      if (sourceSquad != null && target instanceof LivingEntity) {
         ServerPlayerEntity owner = ownerOf(sourceSquad);
         if (owner != null && isFriendlyToOwner(owner, (LivingEntity)target)) {
            return true;
         }
         if (target instanceof ServerPlayerEntity) {
            return owner == null || !hasRecentPvpAggro(owner, (ServerPlayerEntity)target);
         }
         return false;
      }

      // Another entity reaching a squad NPC is non-hostile only when that entity is friendly to
      // the NPC's owner.
      if (targetSquad != null) {
         ServerPlayerEntity owner = ownerOf(targetSquad);
         if (source instanceof LivingEntity && owner != null && isFriendlyToOwner(owner, (LivingEntity)source)) {
            return true;
         }
         return false;
      }

      return null;
   }

 /**
  * Runs at the highest priority so friendly-fire damage is zeroed and cancelled before other
  * handlers see it. A retreat substitution takes the hit instead and returns early, so that blow
  * records no PvP aggro.
  */
 @SubscribeEvent(priority = EventPriority.HIGHEST)
   public static void onLivingHurt(LivingHurtEvent event) {
      LivingEntity target = event.getEntityLiving();
      if (target == null || !(target.field_70170_p instanceof ServerWorld)) {
         return;
      }

      if (shouldCancelDamage(event.getSource(), target)) {
         event.setAmount(0.0F);
         event.setCanceled(true);
         return;
      }

      if (target instanceof ShinobiNpcEntity.CustomEntity && isSquadNpc(target)
         && tryRetreatingSquadSubstitution((ShinobiNpcEntity.CustomEntity)target, event)) {
         return;
      }

      markPvpAggroFromDamage(event.getSource(), target, (ServerWorld)target.field_70170_p);
   }

 /**
  * Runs last and also sees cancelled attacks. An attack on a squad NPC from a hostile source is
  * un-cancelled, which undoes cancellations from other handlers. While the NPC is shackled or
  * trapped, or the attacker is fully stunned, the event is left as it is.
  */
 @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
   public static void onSquadLivingAttackFinal(LivingAttackEvent event) {
      LivingEntity target = event.getEntityLiving();
      if (target instanceof ShinobiNpcEntity.CustomEntity && isSquadNpc(target) && target.field_70170_p instanceof ServerWorld) {
         if (ShacklingStakesStatusSystem.isActive(target) || TsukuyomiFieldSystem.isTrapped(target) || isFullyStunnedSource(event.getSource())) {
            return;
         }
         // shouldForceAllowHostileDamageToSquad returns false for every friendly source, so this
         // never undoes the friendly-fire cancel from onLivingHurt.
         if (shouldForceAllowHostileDamageToSquad(event.getSource(), (ShinobiNpcEntity.CustomEntity)target)) {
            event.setCanceled(false);
         }
      }
   }

 /**
  * Same rule as onSquadLivingAttackFinal, applied to the hurt stage of the damage chain.
  */
 @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
   public static void onSquadLivingHurtFinal(LivingHurtEvent event) {
      LivingEntity target = event.getEntityLiving();
      if (target instanceof ShinobiNpcEntity.CustomEntity && isSquadNpc(target) && target.field_70170_p instanceof ServerWorld) {
         if (ShacklingStakesStatusSystem.isActive(target) || TsukuyomiFieldSystem.isTrapped(target) || isFullyStunnedSource(event.getSource())) {
            return;
         }
         if (shouldForceAllowHostileDamageToSquad(event.getSource(), (ShinobiNpcEntity.CustomEntity)target)) {
            event.setCanceled(false);
         }
      }
   }

 /**
  * Checks both the true source and the immediate source, so a projectile from a fully stunned
  * shooter counts too.
  */
 private static boolean isFullyStunnedSource(DamageSource source) {
      return source != null && (CombatControlStatusSystem.isFullyStunned(source.func_76346_g())
         || CombatControlStatusSystem.isFullyStunned(source.func_76364_f()));
   }

 /**
  * Any positive damage that reaches this stage on a squad NPC restarts the owner's redeploy
  * lockout. Handlers without receiveCanceled do not see cancelled hits, so those never lock
  * deployment.
  */
 @SubscribeEvent(priority = EventPriority.LOWEST)
   public static void onLivingDamage(LivingDamageEvent event) {
      LivingEntity target = event.getEntityLiving();
      if (!(target instanceof ShinobiNpcEntity.CustomEntity) || !isSquadNpc(target) || !(target.field_70170_p instanceof ServerWorld)) {
         return;
      }

      if (event.getAmount() <= 0.0F) {
         return;
      }

      ShinobiNpcEntity.CustomEntity squadNpc = (ShinobiNpcEntity.CustomEntity)target;
      markSquadRedeployLockout(squadNpc);
   }

 /**
  * A squad NPC's death marks its member as down instead of removing it. A death at tick 10000
  * gives downed_until 12400. The entity link is cleared so the member spawns a new NPC after
  * recovering.
  */
 @SubscribeEvent(priority = EventPriority.LOWEST)
   public static void onLivingDeath(LivingDeathEvent event) {
      LivingEntity target = event.getEntityLiving();
      if (!(target instanceof ShinobiNpcEntity.CustomEntity) || !isSquadNpc(target) || !(target.field_70170_p instanceof ServerWorld)) {
         return;
      }

      ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity)target;
      ServerPlayerEntity owner = ownerOf(npc);
      if (owner == null) {
         return;
      }

      CompoundNBT squad = getSquadData(owner);
      CompoundNBT member = findMemberForNpc(owner, npc);
      if (member == null) {
         return;
      }

      long downedUntil = target.field_70170_p.func_82737_E() + 2400L;
      member.func_74778_a("status", "DOWNED");
      member.func_74772_a("downed_until", downedUntil);
      scheduleRecovery(squad, downedUntil);
      member.func_82580_o("entity_uuid");
      owner.func_146105_b(new StringTextComponent(member.func_74779_i("name") + " is down and needs time to recover."), false);
      // Deployment ends only when no slotted member is left standing. Otherwise the rest keep
      // fighting.
      if (countReadyRoster(owner, squad) <= 0) {
         squad.func_74757_a("deployed", false);
      }
      sendSquadHudSnapshot(owner);
      if (ShinobiHubSessionSystem.hasActiveSession(owner)) {
         IceeMenuSnapshotScheduler.request(owner, false, "squad member downed");
      }
   }

 /**
  * Runs on every tick and snapshot, and writes only when a value is missing or out of date. The
  * order matters: migration first, then defaults, candidates, the member schema, skin pools, the
  * version stamp, the unlock mirror and command normalization.
  */
 private static void ensureInitialized(ServerPlayerEntity player) {
      if (player == null) {
         return;
      }

      CompoundNBT squad = getSquadData(player);
      if (squad.func_74762_e(SQUAD_VERSION_KEY) != 4) {
         migrateToV4(player, squad);
      }
      if (!squad.func_74764_b(COMMAND_KEY)) {
         squad.func_74778_a(COMMAND_KEY, COMMAND_FOLLOW);
      }
      if (!squad.func_74764_b(DEPLOYED_KEY)) {
         squad.func_74757_a(DEPLOYED_KEY, false);
      }
      if (!squad.func_74764_b(ARSENAL_KEY)) {
         squad.func_218657_a(ARSENAL_KEY, new ListNBT());
      }
      if (!squad.func_74764_b(ACTIVE_SLOTS_KEY)) {
         syncActiveSlotsFromMembers(squad);
      }
      if (!squad.func_74764_b(SQUAD_TOKENS_KEY)) {
         squad.func_74768_a(SQUAD_TOKENS_KEY, 0);
      }

      if (!squad.func_74764_b(SQUAD_REROLLS_KEY)) {
         squad.func_74768_a(SQUAD_REROLLS_KEY, 0);
      }

      // Regenerates all candidates only when the list is missing or shorter than three. Cleared
      // slots are placeholder entries, so they still count toward three.
      if (!squad.func_74764_b(CANDIDATES_KEY) || squad.func_150295_c(CANDIDATES_KEY, Constants.NBT.TAG_COMPOUND).size() < CANDIDATE_COUNT) {
         squad.func_218657_a(CANDIDATES_KEY, generateCandidates(player));
      }

      if (squad.func_74762_e(MEMBER_SCHEMA_VERSION_KEY) != 1) {
         ensureArsenalMembers(squad);
         syncActiveSlotsFromMembers(squad);
         squad.func_74768_a(MEMBER_SCHEMA_VERSION_KEY, 1);
      }

      ensureCurrentSkinPools(player, squad);
      if (squad.func_74762_e(SQUAD_VERSION_KEY) != 4) {
         squad.func_74768_a(SQUAD_VERSION_KEY, 4);
      }
      boolean unlocked = isUnlocked(player);
      if (!squad.func_74764_b("unlocked") || squad.func_74767_n("unlocked") != unlocked) {
         squad.func_74757_a("unlocked", unlocked);
      }
      String command = squad.func_74779_i(COMMAND_KEY);
      String normalizedCommand = normalizeCommand(command);
      if (!normalizedCommand.equals(command)) {
         squad.func_74778_a(COMMAND_KEY, normalizedCommand);
      }
   }

 /**
  * Migration to version 4 keeps only tokens and rerolls. It removes the player's squad NPCs within
  * 192 blocks and empties the roster, arsenal and slots. It rolls new candidates and stamps the
  * skin pool version 3 so the new candidates are not re-skinned.
  */
 private static void migrateToV4(ServerPlayerEntity player, CompoundNBT squad) {
      if (squad == null) {
         return;
      }
      // Token and reroll counts are read before the compound is rewritten, then stored back
      // clamped at 0.
      int tokens = getSquadTokens(squad);
      int rerolls = getSquadRerolls(squad);
      if (player != null && player.field_70170_p instanceof ServerWorld) {
         for (ShinobiNpcEntity.CustomEntity npc : ((ServerWorld)player.field_70170_p).func_217357_a(
            ShinobiNpcEntity.CustomEntity.class,
            new AxisAlignedBB(player.func_233580_cy_()).func_186662_g(192.0D)
         )) {
            if (isSquadNpc(npc) && player.func_110124_au().equals(npc.getOwnerUUID())) {
               npc.func_70106_y();
            }
         }
      }
      squad.func_74768_a(SQUAD_VERSION_KEY, 4);
      squad.func_74757_a(DEPLOYED_KEY, false);
      squad.func_74778_a(COMMAND_KEY, COMMAND_FOLLOW);
      squad.func_74768_a(SQUAD_TOKENS_KEY, Math.max(0, tokens));
      squad.func_74768_a(SQUAD_REROLLS_KEY, Math.max(0, rerolls));
      squad.func_218657_a(ROSTER_KEY, new ListNBT());
      squad.func_218657_a(ARSENAL_KEY, new ListNBT());
      squad.func_218657_a(ACTIVE_SLOTS_KEY, new ListNBT());
      squad.func_218657_a(CANDIDATES_KEY, generateCandidates(player));
      squad.func_74768_a(SKIN_POOL_VERSION_KEY, 3);
      squad.func_74772_a(NEXT_RECOVERY_AT_KEY, NO_RECOVERY_SCHEDULED);
      syncActiveSlotsFromMembers(squad);
   }

 /**
  * When the build data has no squad entry yet, the new compound is attached at once, so anything
  * written to it later is stored.
  */
 private static CompoundNBT getSquadData(ServerPlayerEntity player) {
      CompoundNBT build = ShinobiBuildSystem.getData(player);
      CompoundNBT squad = build.func_74775_l(SQUAD_KEY);
      if (!build.func_74764_b(SQUAD_KEY)) {
         build.func_218657_a(SQUAD_KEY, squad);
      }
      return squad;
   }

 /**
  * The squad unlocks only when the story rank text is exactly "JONIN".
  */
 private static boolean isUnlocked(ServerPlayerEntity player) {
      if (player == null) {
         return false;
      }

      CompoundNBT story = ShinobiBuildSystem.getData(player).func_74775_l("story");
      return "JONIN".equals(story.func_74779_i("story_rank"));
   }

 /**
  * Every panel action needs an unlocked player with a world that passes the world check.
  */
 private static boolean canUseSquadPanel(ServerPlayerEntity player) {
      return player != null && player.field_70170_p != null && !player.field_70170_p.func_201670_d() && isUnlocked(player);
   }

 private static void sendLockedMessage(ServerPlayerEntity player) {
      if (player != null) {
         player.func_146105_b(new StringTextComponent("Complete the Jonin Trials to unlock the Squad Panel."), false);
         requestSquadSnapshot(player, "squad panel locked");
      }
   }

 private static void requestSquadSnapshot(ServerPlayerEntity player, String source) {
      IceeMenuNetwork.sendSnapshot(player, false, source);
   }

 /**
  * A null player counts as restricted. Arena matches, tutorials, exam or trial fights, the listed
  * clan missions and a pending Kamui return each block the squad.
  */
 private static boolean isRestrictedForSquad(ServerPlayerEntity player) {
      return player == null
         || ShinobiPvpArenaSystem.isInMatch(player)
         || ShinobiTutorialSystem.isActive(player)
         || GeninExamStorySystem.isIrukaFightActive(player)
         || ChuninExamStorySystem.isFinalsFightActive(player)
         || ClanMissionSystem.isSeveringBondsRestricted(player)
         || ClanMissionSystem.isSurpassingSerpentRestricted(player)
         || ClanMissionSystem.isHuntForItachiRestricted(player)
         || JoninTrialStorySystem.shouldBlockAmbientSpawns(player)
         || KamuiSpace.hasReturnRecord(player);
   }

 /**
  * Recalls without a chat message but with a HUD refresh.
  */
 public static void recallForClanMission(ServerPlayerEntity player) {
      if (player == null || player.field_70170_p == null || player.field_70170_p.func_201670_d()) {
         return;
      }

      despawnSquad(player, false);
   }

 private static ListNBT generateCandidates(ServerPlayerEntity player) {
      ListNBT list = new ListNBT();
      for (int i = 0; i < CANDIDATE_COUNT; ++i) {
         list.add(generateCandidate(player));
      }
      return list;
   }

 /**
  * Generated candidates get rank floors, progression fields and their recruit cost, so the menu
  * can show the price.
  */
 private static CompoundNBT generateCandidate(ServerPlayerEntity player) {
      CompoundNBT candidate = SquadCandidateGenerator.generate(player);
      putDefaultRanks(candidate);
      ensureMemberProgressionFields(candidate);
      candidate.func_74768_a("recruit_cost", SquadCandidateGenerator.recruitCost(candidate));
      return candidate;
   }

 /**
  * Pads the candidate list to three with placeholders so the index can be replaced even in a short
  * list.
  */
 private static boolean rerollCandidateSlot(ServerPlayerEntity player, CompoundNBT squad, int candidateIndex) {
      if (player == null || squad == null || candidateIndex < 0 || candidateIndex >= CANDIDATE_COUNT) {
         return false;
      }

      ListNBT candidates = squad.func_150295_c(CANDIDATES_KEY, Constants.NBT.TAG_COMPOUND);
      while (candidates.size() < CANDIDATE_COUNT) {
         candidates.add(emptyCandidateSlot());
      }
      candidates.set(candidateIndex, generateCandidate(player));
      squad.func_218657_a(CANDIDATES_KEY, candidates);
      return true;
   }

 /**
  * Writes a placeholder rather than removing the entry, so the client's index-based requests still
  * point at the right candidates.
  */
 private static void clearCandidateSlot(CompoundNBT squad, int candidateIndex) {
      if (squad == null || candidateIndex < 0 || candidateIndex >= CANDIDATE_COUNT) {
         return;
      }

      ListNBT candidates = squad.func_150295_c(CANDIDATES_KEY, Constants.NBT.TAG_COMPOUND);
      while (candidates.size() < CANDIDATE_COUNT) {
         candidates.add(emptyCandidateSlot());
      }
      candidates.set(candidateIndex, emptyCandidateSlot());
      squad.func_218657_a(CANDIDATES_KEY, candidates);
   }

 private static CompoundNBT emptyCandidateSlot() {
      CompoundNBT empty = new CompoundNBT();
      empty.func_74757_a("empty", true);
      return empty;
   }

 /**
  * Raises every rank to at least 1 and falls back to the generated-member template when none is
  * set.
  */
 private static void putDefaultRanks(CompoundNBT tag) {
      tag.func_74768_a("health", Math.max(1, tag.func_74762_e("health")));
      tag.func_74768_a("damage", Math.max(1, tag.func_74762_e("damage")));
      tag.func_74768_a("speed", Math.max(1, tag.func_74762_e("speed")));
      tag.func_74768_a("cooldown", Math.max(1, tag.func_74762_e("cooldown")));
      if (tag.func_74779_i("template_id").isEmpty()) {
         tag.func_74778_a("template_id", "squad_generated_member");
      }
   }

 /**
  * Returns null for indexes outside the list and for placeholders. recruitCandidate and
  * replaceMember report either case as "no longer available".
  */
 @Nullable
 private static CompoundNBT getCandidate(CompoundNBT squad, int candidateIndex) {
      ListNBT candidates = squad.func_150295_c(CANDIDATES_KEY, Constants.NBT.TAG_COMPOUND);
      if (candidateIndex < 0 || candidateIndex >= candidates.size()) {
         return null;
      }
      CompoundNBT candidate = candidates.func_150305_b(candidateIndex);
      return isEmptyCandidate(candidate) ? null : candidate;
   }

 /**
  * A candidate missing its id or name also counts as empty, not just an explicit placeholder.
  */
 private static boolean isEmptyCandidate(CompoundNBT candidate) {
      return candidate == null
         || candidate.func_74767_n("empty")
         || candidate.func_74779_i("candidate_id").isEmpty()
         || candidate.func_74779_i("name").isEmpty();
   }

 /**
  * Turns a candidate into a member. The candidate id is dropped, a fresh random member id is
  * assigned, and the member starts READY and unlinked. A slot outside 1..3, such as the -1 from
  * firstEmptySlot, becomes 0, which means arsenal only.
  */
 private static CompoundNBT memberFromCandidate(CompoundNBT candidate, int slot) {
      CompoundNBT member = candidate.func_74737_b();
      member.func_82580_o("candidate_id");
      member.func_74778_a(MEMBER_ID_KEY, UUID.randomUUID().toString());
      int activeSlot = slot >= 1 && slot <= MAX_ACTIVE_MEMBERS ? slot : 0;
      member.func_74768_a("active_slot", activeSlot);
      member.func_74768_a("slot", activeSlot);
      member.func_74778_a(STATUS_KEY, "READY");
      member.func_74772_a(DOWNED_UNTIL_KEY, 0L);
      member.func_82580_o(ENTITY_UUID_KEY);
      putDefaultRanks(member);
      ensureMemberProgressionFields(member);
      return member;
   }

 /**
  * Each pass fills the lowest free slot. The loop stops at three active members, or when
  * firstEmptySlot finds no slot.
  */
 private static int grantStarterJoninMembers(ServerPlayerEntity player, CompoundNBT squad) {
      if (player == null || squad == null) {
         return 0;
      }

      ListNBT arsenal = getArsenal(squad);
      int granted = 0;
      while (countActiveMembers(squad) < MAX_ACTIVE_MEMBERS) {
         int slot = firstEmptySlot(squad);
         if (slot < 1) {
            break;
         }

         CompoundNBT candidate = generateCandidate(player);
         arsenal.add(memberFromCandidate(candidate, slot));
         ++granted;
      }

      squad.func_218657_a(ARSENAL_KEY, arsenal);
      return granted;
   }

 private static ListNBT getRoster(CompoundNBT squad) {
      ListNBT roster = squad.func_150295_c(ROSTER_KEY, Constants.NBT.TAG_COMPOUND);
      if (!squad.func_74764_b(ROSTER_KEY)) {
         squad.func_218657_a(ROSTER_KEY, roster);
      }
      return roster;
   }

 /**
  * Fetches the arsenal list, attaching it when the key is absent, so entries added to it later are
  * stored.
  */
 private static ListNBT getArsenal(CompoundNBT squad) {
      ListNBT arsenal = squad.func_150295_c(ARSENAL_KEY, Constants.NBT.TAG_COMPOUND);
      if (!squad.func_74764_b(ARSENAL_KEY)) {
         squad.func_218657_a(ARSENAL_KEY, arsenal);
      }
      return arsenal;
   }

 /**
  * Rebuilds the slot-id list when it is missing or has fewer than three entries.
  */
 private static ListNBT getActiveSlots(CompoundNBT squad) {
      ListNBT slots = squad.func_150295_c(ACTIVE_SLOTS_KEY, Constants.NBT.TAG_STRING);
      if (!squad.func_74764_b(ACTIVE_SLOTS_KEY) || slots.size() < MAX_ACTIVE_MEMBERS) {
         syncActiveSlotsFromMembers(squad);
         slots = squad.func_150295_c(ACTIVE_SLOTS_KEY, Constants.NBT.TAG_STRING);
      }
      return slots;
   }

 /**
  * A null squad or a stored negative value reads as 0.
  */
 private static int getSquadTokens(CompoundNBT squad) {
      return squad == null ? 0 : Math.max(0, squad.func_74762_e(SQUAD_TOKENS_KEY));
   }

 private static int getSquadRerolls(CompoundNBT squad) {
      return squad == null ? 0 : Math.max(0, squad.func_74762_e(SQUAD_REROLLS_KEY));
   }

 /**
  * Negative amounts cost 0. When the player has too few tokens nothing changes and false is
  * returned.
  */
 private static boolean spendSquadTokens(ServerPlayerEntity player, CompoundNBT squad, int amount) {
      int cost = Math.max(0, amount);
      int tokens = getSquadTokens(squad);
      if (tokens < cost) {
         return false;
      }
      squad.func_74768_a(SQUAD_TOKENS_KEY, tokens - cost);
      return true;
   }

 private static boolean spendSquadRerolls(CompoundNBT squad, int amount) {
      int cost = Math.max(0, amount);
      int rerolls = getSquadRerolls(squad);
      if (rerolls < cost) {
         return false;
      }

      squad.func_74768_a(SQUAD_REROLLS_KEY, rerolls - cost);
      return true;
   }

 /**
  * Returns the lowest slot no arsenal member holds, or -1 when all three are taken. With slots 1
  * and 3 used, it returns 2.
  */
 private static int firstEmptySlot(CompoundNBT squad) {
      boolean[] used = new boolean[MAX_ACTIVE_MEMBERS + 1];
      ListNBT arsenal = getArsenal(squad);
      for (int i = 0; i < arsenal.size(); ++i) {
         int slot = activeSlot(arsenal.func_150305_b(i));
         if (slot >= 1 && slot <= MAX_ACTIVE_MEMBERS) {
            used[slot] = true;
         }
      }
      for (int slot = 1; slot <= MAX_ACTIVE_MEMBERS; ++slot) {
         if (!used[slot]) {
            return slot;
         }
      }
      return -1;
   }

 private static int countRoster(CompoundNBT squad) {
      return countActiveMembers(squad);
   }

 private static int countActiveMembers(CompoundNBT squad) {
      int count = 0;
      ListNBT arsenal = getArsenal(squad);
      for (int i = 0; i < arsenal.size(); ++i) {
         if (activeSlot(arsenal.func_150305_b(i)) > 0) {
            ++count;
         }
      }
      return count;
   }

 /**
  * Recovery is refreshed first, so members whose downtime has just ended count as ready.
  */
 private static int countReadyRoster(ServerPlayerEntity player, CompoundNBT squad) {
      updateRecoveryStates(player);
      int count = 0;
      ListNBT arsenal = getArsenal(squad);
      for (int i = 0; i < arsenal.size(); ++i) {
         CompoundNBT member = arsenal.func_150305_b(i);
         if (activeSlot(member) > 0 && !isMemberDowned(player, member)) {
            ++count;
         }
      }
      return count;
   }

 /**
  * Turns members whose downtime has ended back to READY. The stored next-recovery tick lets most
  * calls return early: when it is the sentinel or still in the future, nothing is scanned.
  * Example: members down until 500 and 900 at tick 600 → the first becomes READY, and the next
  * recovery is 900.
  */
 private static void updateRecoveryStates(ServerPlayerEntity player) {
      if (player == null || player.field_70170_p == null) {
         return;
      }

      long now = player.field_70170_p.func_82737_E();
      CompoundNBT squad = getSquadData(player);
      if (squad.func_74764_b(NEXT_RECOVERY_AT_KEY)) {
         long nextRecoveryAt = squad.func_74763_f(NEXT_RECOVERY_AT_KEY);
         if (nextRecoveryAt == NO_RECOVERY_SCHEDULED || nextRecoveryAt > now) {
            return;
         }
      }

      ListNBT arsenal = getArsenal(squad);
      long nextRecoveryAt = Long.MAX_VALUE;
      for (int i = 0; i < arsenal.size(); ++i) {
         CompoundNBT member = arsenal.func_150305_b(i);
         if (!"DOWNED".equals(member.func_74779_i("status"))) {
            continue;
         }

         long downedUntil = member.func_74763_f("downed_until");
         if (downedUntil <= now) {
            member.func_74778_a("status", "READY");
            member.func_74772_a("downed_until", 0L);
         } else {
            nextRecoveryAt = Math.min(nextRecoveryAt, downedUntil);
         }
      }
      // With no downed member left, the sentinel is stored so later calls stop scanning.
      squad.func_74772_a(NEXT_RECOVERY_AT_KEY, nextRecoveryAt == Long.MAX_VALUE ? NO_RECOVERY_SCHEDULED : nextRecoveryAt);
   }

 /**
  * Keeps the earliest pending recovery tick. A later downtime never moves it back.
  */
 private static void scheduleRecovery(CompoundNBT squad, long downedUntil) {
      if (squad == null || downedUntil <= 0L) {
         return;
      }

      long scheduled = squad.func_74764_b(NEXT_RECOVERY_AT_KEY)
         ? squad.func_74763_f(NEXT_RECOVERY_AT_KEY)
         : NO_RECOVERY_SCHEDULED;
      if (scheduled == NO_RECOVERY_SCHEDULED || downedUntil < scheduled) {
         squad.func_74772_a(NEXT_RECOVERY_AT_KEY, downedUntil);
      }
   }

 /**
  * Needs both the DOWNED status and an unexpired timer. A member whose timer has run out counts as
  * up even before updateRecoveryStates flips its status.
  */
 private static boolean isMemberDowned(ServerPlayerEntity player, CompoundNBT member) {
      return member != null
         && "DOWNED".equals(member.func_74779_i("status"))
         && player != null
         && player.field_70170_p != null
         && member.func_74763_f("downed_until") > player.field_70170_p.func_82737_E();
   }

 /**
  * Prefers active_slot and falls back to the older "slot" field. Any value outside 1..3 means not
  * active (0).
  */
 private static int activeSlot(CompoundNBT member) {
      if (member == null) {
         return 0;
      }
      int slot = member.func_74764_b("active_slot") ? member.func_74762_e("active_slot") : member.func_74762_e("slot");
      return slot >= 1 && slot <= MAX_ACTIVE_MEMBERS ? slot : 0;
   }

 /**
  * Gives old entries a member id and progression fields. Ids are needed to link NPCs and to pick
  * members in the menu.
  */
 private static void ensureArsenalMembers(CompoundNBT squad) {
      ListNBT arsenal = getArsenal(squad);
      for (int i = 0; i < arsenal.size(); ++i) {
         CompoundNBT member = arsenal.func_150305_b(i);
         if (member.func_74779_i(MEMBER_ID_KEY).isEmpty()) {
            member.func_74778_a(MEMBER_ID_KEY, UUID.randomUUID().toString());
         }
         ensureMemberProgressionFields(member);
      }
   }

 /**
  * Runs once per skin-pool version. Every member and candidate is re-skinned with the player's
  * random source. Deployed NPCs are only re-skinned when some skin text actually changed.
  */
 private static void ensureCurrentSkinPools(ServerPlayerEntity player, CompoundNBT squad) {
      if (player == null || squad == null || squad.func_74762_e(SKIN_POOL_VERSION_KEY) >= 3) {
         return;
      }

      boolean changed = false;
      ListNBT arsenal = getArsenal(squad);
      for (int i = 0; i < arsenal.size(); ++i) {
         CompoundNBT member = arsenal.func_150305_b(i);
         String before = member.func_74779_i("skin");
         SquadCandidateGenerator.applyCurrentSkinPool(member, player.func_70681_au());
         changed |= !before.equals(member.func_74779_i("skin"));
      }

      ListNBT candidates = squad.func_150295_c(CANDIDATES_KEY, Constants.NBT.TAG_COMPOUND);
      for (int i = 0; i < candidates.size(); ++i) {
         CompoundNBT candidate = candidates.func_150305_b(i);
         String before = candidate.func_74779_i("skin");
         SquadCandidateGenerator.applyCurrentSkinPool(candidate, player.func_70681_au());
         changed |= !before.equals(candidate.func_74779_i("skin"));
      }

      squad.func_74768_a(SKIN_POOL_VERSION_KEY, 3);
      if (changed) {
         refreshDeployedSquadSkins(player, squad);
      }
   }

 private static void refreshDeployedSquadSkins(ServerPlayerEntity player, CompoundNBT squad) {
      if (player == null || squad == null || !squad.func_74767_n("deployed")) {
         return;
      }

      ListNBT arsenal = getArsenal(squad);
      for (int i = 0; i < arsenal.size(); ++i) {
         CompoundNBT member = arsenal.func_150305_b(i);
         if (activeSlot(member) <= 0) {
            continue;
         }

         ShinobiNpcEntity.CustomEntity npc = findSquadNpc(player, member);
         if (npc != null && npc.func_70089_S()) {
            npc.setSkinPath(member.func_74779_i("skin"));
         }
      }
   }

 /**
  * Each hit pushes the lockout to now + 3600 ticks. The chat warning is sent only when the
  * previous lockout had already expired, so steady damage does not spam it.
  */
 private static void markSquadRedeployLockout(ShinobiNpcEntity.CustomEntity npc) {
      ServerPlayerEntity owner = ownerOf(npc);
      if (owner == null || owner.field_70170_p == null) {
         return;
      }

      CompoundNBT squad = getSquadData(owner);
      long now = owner.field_70170_p.func_82737_E();
      long previous = squad.func_74763_f(NEXT_DEPLOY_AFTER_KEY);
      squad.func_74772_a(NEXT_DEPLOY_AFTER_KEY, now + REDEPLOY_LOCKOUT_TICKS);
      if (previous <= now) {
         owner.func_146105_b(new StringTextComponent("Squad took damage. Redeploy locked for 3 minutes."), false);
      }
   }

 /**
  * Rounds the remaining ticks up to whole seconds: 3599 ticks → 180, 1 tick → 1. A lockout that
  * has passed gives 0.
  */
 private static int getDeployCooldownSeconds(ServerPlayerEntity player, CompoundNBT squad) {
      if (player == null || player.field_70170_p == null || squad == null) {
         return 0;
      }

      long remaining = squad.func_74763_f(NEXT_DEPLOY_AFTER_KEY) - player.field_70170_p.func_82737_E();
      return remaining <= 0L ? 0 : (int)Math.ceil((double)remaining / 20.0D);
   }

 /**
  * Under a minute gives "45s". Longer times get zero-padded seconds, so 65 gives "1m 05s".
  */
 private static String formatDuration(int seconds) {
      int safe = Math.max(0, seconds);
      if (safe < 60) {
         return safe + "s";
      }
      return (safe / 60) + "m " + ((safe % 60) < 10 ? "0" : "") + (safe % 60) + "s";
   }

 /**
  * Damage with no entity source at all is never force-allowed, and neither is damage to an NPC
  * with no owner found. Otherwise damage is force-allowed only when neither the true nor the
  * immediate source is friendly to the owner.
  */
 private static boolean shouldForceAllowHostileDamageToSquad(DamageSource source, ShinobiNpcEntity.CustomEntity targetSquad) {
      if (source == null || targetSquad == null || !(targetSquad.field_70170_p instanceof ServerWorld)) {
         return false;
      }

      ServerPlayerEntity owner = ownerOf(targetSquad);
      if (owner == null) {
         return false;
      }

      Entity trueSource = source.func_76346_g();
      Entity immediateSource = source.func_76364_f();
      if (trueSource == null && immediateSource == null) {
         return false;
      }

      return !isFriendlySquadDamageSource(owner, trueSource) && !isFriendlySquadDamageSource(owner, immediateSource);
   }

 /**
  * Friendly sources are the owner, protected party allies, the owner's own squad NPCs, Jonin-ally
  * NPCs, and entities friendly to the owner. Anything else is traced to a responsible player. Any
  * non-squad NPC returns right away, so it never reaches the responsible-player step.
  */
 private static boolean isFriendlySquadDamageSource(ServerPlayerEntity owner, @Nullable Entity source) {
      if (owner == null || source == null || !(owner.field_70170_p instanceof ServerWorld)) {
         return false;
      }

      if (source == owner) {
         return true;
      }

      if (source instanceof ServerPlayerEntity) {
         return areProtectedPartyAllies(owner, (ServerPlayerEntity)source);
      }

      if (source instanceof ShinobiNpcEntity.CustomEntity) {
         ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity)source;
         if (isSquadNpc(npc)) {
            // Squad NPCs belonging to other players are not friendly here, even when village
            // protection would otherwise apply.
            return owner.func_110124_au().equals(npc.getOwnerUUID());
         }

         return JoninTrialStorySystem.isJoninAlly(npc);
      }

      if (source instanceof LivingEntity && isFriendlyToOwner(owner, (LivingEntity)source)) {
         return true;
      }

      ServerPlayerEntity responsible = ShinobiPartyRelations.resolveResponsiblePlayer(source, (ServerWorld)owner.field_70170_p);
      return responsible != null && (responsible == owner || areProtectedPartyAllies(owner, responsible));
   }

 /**
  * Hostile means a non-squad NPC that is not a Jonin ally. shouldCancelDamage never cancels damage
  * from such an NPC.
  */
 private static boolean isHostileNpcDamageSourceForSquad(ServerPlayerEntity owner, @Nullable Entity source) {
      if (owner == null || !(source instanceof ShinobiNpcEntity.CustomEntity)) {
         return false;
      }

      ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity)source;
      return !isSquadNpc(npc) && !JoninTrialStorySystem.isJoninAlly(npc);
   }

 /**
  * Fills a member's progression fields once and stamps the version. Stats already present are
  * kept, and missing ones are derived from the member's ranks. Damage rank 8 gives strength base
  * 4, bonus 7 and growth 38.
  */
 private static void ensureMemberProgressionFields(CompoundNBT member) {
      if (member == null) {
         return;
      }
      if (member.func_74762_e(MEMBER_PROGRESS_VERSION_KEY) == MEMBER_PROGRESS_VERSION) {
         return;
      }

      if (!member.func_74764_b("level")) {
         member.func_74768_a("level", 1);
      }
      if (!member.func_74764_b("experience")) {
         member.func_74768_a("experience", 0);
      }
      member.func_74768_a("max_level", 100);

      int healthRank = Math.max(1, member.func_74762_e("health"));
      int damageRank = Math.max(1, member.func_74762_e("damage"));
      int speedRank = Math.max(1, member.func_74762_e("speed"));
      int cooldownRank = Math.max(1, member.func_74762_e("cooldown"));
      putStatDefault(member, "strength", Math.max(1, damageRank / 2), damageRank >= 7 ? 7 : Math.max(0, damageRank - 2), 22 + damageRank * 2);
      putStatDefault(member, "agility", Math.max(1, speedRank / 2), speedRank >= 7 ? 6 : Math.max(0, speedRank - 2), 20 + speedRank * 2);
      putStatDefault(member, "fortitude", Math.max(1, healthRank / 2), healthRank >= 7 ? 8 : Math.max(0, healthRank - 2), 22 + healthRank * 2);
      putStatDefault(member, "chakra", Math.max(1, cooldownRank / 2), Math.max(0, cooldownRank - 2), 18 + cooldownRank * 2);
      // Uchiha members and controllers get a genjutsu bonus of 5. Controllers also grow genjutsu
      // at 30 instead of 10.
      putStatDefault(member, "genjutsu", 0, "uchiha".equals(squadClanRoot(member)) || "controller".equals(member.func_74779_i("role")) ? 5 : 0, "controller".equals(member.func_74779_i("role")) ? 30 : 10);
      // Healers, as isSupportHealer decides, get medical bonus 8 and growth 34. Everyone else gets
      // 0 and 8.
      putStatDefault(member, "medical", 0, isSupportHealer(member) ? 8 : 0, isSupportHealer(member) ? 34 : 8);
      updateEffectiveStats(member);
      member.func_74768_a(MEMBER_PROGRESS_VERSION_KEY, MEMBER_PROGRESS_VERSION);
   }

 /**
  * Writes only missing fields. The base is clamped to 0..60 and growth is at least 1. The bonus is
  * stored as given.
  */
 private static void putStatDefault(CompoundNBT member, String stat, int base, int bonus, int growth) {
      if (!member.func_74764_b("stat_" + stat)) {
         member.func_74768_a("stat_" + stat, Math.max(0, Math.min(60, base)));
      }
      if (!member.func_74764_b("bonus_" + stat)) {
         member.func_74768_a("bonus_" + stat, bonus);
      }
      if (!member.func_74764_b("growth_" + stat)) {
         member.func_74768_a("growth_" + stat, Math.max(1, growth));
      }
   }

 /**
  * The effective value is the leveled stat, clamped to -20..60, plus its bonus. The projected
  * value is 60 plus the bonus, the value at the stat cap. Ranks are recomputed as (x + 7) / 8,
  * clamped to 1..10; fortitude 20 gives (27) / 8 = 3.
  */
 private static void updateEffectiveStats(CompoundNBT member) {
      for (String stat : STAT_KEYS) {
         int leveled = Math.max(-20, Math.min(60, member.func_74762_e("stat_" + stat)));
         int bonus = member.func_74762_e("bonus_" + stat);
         member.func_74768_a("effective_" + stat, leveled + bonus);
         member.func_74768_a("projected_" + stat, 60 + bonus);
      }
      int str = effectiveStat(member, "strength");
      int agi = effectiveStat(member, "agility");
      int fort = effectiveStat(member, "fortitude");
      int chakra = effectiveStat(member, "chakra");
      member.func_74768_a("health", Math.max(1, Math.min(10, (fort + 7) / 8)));
      member.func_74768_a("damage", Math.max(1, Math.min(10, (str + 7) / 8)));
      member.func_74768_a("speed", Math.max(1, Math.min(10, (agi + 7) / 8)));
      // The cooldown rank follows whichever is higher, agility or chakra.
      member.func_74768_a("cooldown", Math.max(1, Math.min(10, (Math.max(agi, chakra) + 7) / 8)));
   }

 /**
  * Computes effective stats on first use when the member has none stored yet.
  */
 private static int effectiveStat(CompoundNBT member, String stat) {
      if (member == null || stat == null) return 0;
      if (!member.func_74764_b("effective_" + stat)) {
         updateEffectiveStats(member);
      }
      return member.func_74762_e("effective_" + stat);
   }

 private static String statSummary(CompoundNBT member) {
      return "Str " + effectiveStat(member, "strength")
         + " Agi " + effectiveStat(member, "agility")
         + " Fort " + effectiveStat(member, "fortitude")
         + " Cha " + effectiveStat(member, "chakra")
         + " Gen " + effectiveStat(member, "genjutsu")
         + " Med " + effectiveStat(member, "medical");
   }

 private static String projectedSummary(CompoundNBT member) {
      return "Max Fort " + member.func_74762_e("projected_fortitude")
         + " Str " + member.func_74762_e("projected_strength")
         + " Agi " + member.func_74762_e("projected_agility");
   }

 /**
  * Rebuilds the three-entry id list, using an empty string for a free slot. It must be called
  * after any active_slot change, or the list goes stale.
  */
 private static void syncActiveSlotsFromMembers(CompoundNBT squad) {
      ListNBT slots = new ListNBT();
      for (int slot = 1; slot <= MAX_ACTIVE_MEMBERS; ++slot) {
         CompoundNBT member = findActiveMemberBySlot(squad, slot);
         slots.add(StringNBT.func_229705_a_(member == null ? "" : member.func_74779_i(MEMBER_ID_KEY)));
      }
      squad.func_218657_a(ACTIVE_SLOTS_KEY, slots);
   }

 /**
  * XP by victim tier, ignoring case: S 70, A 48, B 34, C 22, any other tier 14.
  */
 private static int squadXpForNpc(ShinobiNpcEntity.CustomEntity npc) {
      if (npc == null) {
         return 0;
      }
      String tier = npc.getTierName();
      if ("S".equalsIgnoreCase(tier)) {
         return 70;
      }
      if ("A".equalsIgnoreCase(tier)) {
         return 48;
      }
      if ("B".equalsIgnoreCase(tier)) {
         return 34;
      }
      if ("C".equalsIgnoreCase(tier)) {
         return 22;
      }
      return 14;
   }

 /**
  * Only a deployed squad gains XP. Each active member that is not downed and has a live NPC within
  * 48 blocks gets the full amount; it is not divided among them.
  */
 private static void awardSquadExperience(ServerPlayerEntity player, int amount) {
      if (player == null || amount <= 0 || !(player.field_70170_p instanceof ServerWorld)) {
         return;
      }

      CompoundNBT squad = getSquadData(player);
      if (!squad.func_74767_n("deployed")) {
         return;
      }

      boolean leveled = false;
      for (int slot = 1; slot <= MAX_ACTIVE_MEMBERS; ++slot) {
         CompoundNBT member = findActiveMemberBySlot(squad, slot);
         if (member == null || isMemberDowned(player, member)) {
            continue;
         }

         ShinobiNpcEntity.CustomEntity npc = findSquadNpc(player, member);
         if (npc == null || !npc.func_70089_S() || npc.func_70068_e(player) > SQUAD_XP_SHARE_RANGE * SQUAD_XP_SHARE_RANGE) {
            continue;
         }

         leveled |= addExperienceToMember(player, member, amount, npc);
      }

      if (leveled && ShinobiHubSessionSystem.hasActiveSession(player)) {
         IceeMenuSnapshotScheduler.request(player, false, "squad member level-up");
      }
   }

 /**
  * Adds XP and applies every level-up it pays for. The level is clamped to 1..100, and members at
  * 100 store 0 XP. Example: if squadXpForLevel(5) is 60 and a level 5 member with 50 XP gains 100,
  * it reaches level 6 with 90 XP left, and the loop then checks level 6's cost.
  */
 private static boolean addExperienceToMember(
      ServerPlayerEntity player,
      CompoundNBT member,
      int amount,
      @Nullable ShinobiNpcEntity.CustomEntity liveNpc
   ) {
      ensureMemberProgressionFields(member);
      int level = Math.max(1, Math.min(100, member.func_74762_e("level")));
      if (level >= 100) {
         member.func_74768_a("experience", 0);
         return false;
      }

      int xp = Math.max(0, member.func_74762_e("experience")) + amount;
      boolean leveled = false;
      while (level < 100) {
         int needed = squadXpForLevel(level);
         if (xp < needed) {
            break;
         }

         xp -= needed;
         ++level;
         allocateSquadLevelStat(member);
         leveled = true;
      }

      member.func_74768_a("level", level);
      member.func_74768_a("experience", level >= 100 ? 0 : xp);
      updateEffectiveStats(member);
      // Stats and loadout are pushed to a live NPC. Its health fraction is taken before the change
      // and put back after it, so a level-up does not heal it.
      if (liveNpc != null && liveNpc.func_70089_S()) {
         float ratio = liveNpc.func_110138_aP() <= 0.0F ? 1.0F : liveNpc.func_110143_aJ() / liveNpc.func_110138_aP();
         applyMemberStats(liveNpc, member);
         liveNpc.getPersistentData().func_218657_a(
            NPC_DYNAMIC_LOADOUT_KEY,
            toStringList(SquadCandidateGenerator.loadoutFrom(member))
         );
         liveNpc.func_70606_j(Math.max(1.0F, Math.min(liveNpc.func_110138_aP(), liveNpc.func_110138_aP() * Math.max(0.0F, Math.min(1.0F, ratio)))));
      }

      if (leveled && player != null) {
         player.func_146105_b(new StringTextComponent(member.func_74779_i("name") + " reached squad level " + level + "."), false);
      }
      return leveled;
   }

 /**
  * Squad levels cost half the player's XP for the same level, but never less than 60.
  */
 static int squadXpForLevel(int level) {
      return Math.max(60, ProgressionSystem.getBaseXpForLevel(Math.max(1, level)) / 2);
   }

 /**
  * Adds one point to the stat with the best score: growth * 1000 - value * 9 + a jitter of 0..996
  * from hashing the member id, stat and level. The value and jitter can swing the score by up to
  * 720 + 996 = 1716, so they can overturn one growth point (1000) but never two. Stats at 60 are
  * skipped. If all are capped, strength stays at 60.
  */
 private static void allocateSquadLevelStat(CompoundNBT member) {
      String best = "strength";
      int bestScore = Integer.MIN_VALUE;
      // Reads the stored level, which addExperienceToMember writes only after its loop. Every
      // point in one multi-level gain therefore uses the same level in its jitter.
      int level = Math.max(1, member.func_74762_e("level"));
      for (String stat : STAT_KEYS) {
         int value = Math.max(-20, Math.min(60, member.func_74762_e("stat_" + stat)));
         if (value >= 60) {
            continue;
         }
         int growth = Math.max(1, member.func_74762_e("growth_" + stat));
         int score = growth * 1000 - value * 9 + Math.abs((member.func_74779_i("member_id") + stat + level).hashCode() % 997);
         if (score > bestScore) {
            bestScore = score;
            best = stat;
         }
      }
      member.func_74768_a("stat_" + best, Math.min(60, member.func_74762_e("stat_" + best) + 1));
   }

 /**
  * Lists only slotted members, in slot order, each marked with its slot.
  */
 private static ListNBT createRosterSnapshot(ServerPlayerEntity player, CompoundNBT squad, Map<String, ShinobiNpcEntity.CustomEntity> liveNpcs) {
      ListNBT out = new ListNBT();
      for (int slot = 1; slot <= MAX_ACTIVE_MEMBERS; ++slot) {
         CompoundNBT member = findActiveMemberBySlot(squad, slot);
         if (member == null) {
            continue;
         }
         CompoundNBT copy = memberSnapshot(player, member, liveNpcs);
         copy.func_74768_a("slot", slot);
         out.add(copy);
      }
      return out;
   }

 /**
  * Sorts the arsenal by tier (highest first), then level (highest first), then name ignoring case.
  */
 private static ListNBT createArsenalSnapshot(ServerPlayerEntity player, CompoundNBT squad, Map<String, ShinobiNpcEntity.CustomEntity> liveNpcs) {
      ListNBT out = new ListNBT();
      ListNBT arsenal = getArsenal(squad);
      ArrayList<CompoundNBT> sorted = new ArrayList<>();
      for (int i = 0; i < arsenal.size(); ++i) {
         sorted.add(memberSnapshot(player, arsenal.func_150305_b(i), liveNpcs));
      }
      Collections.sort(sorted, new Comparator<CompoundNBT>() {
         public int compare(CompoundNBT left, CompoundNBT right) {
            int rarity = Integer.compare(squadTierSortRank(right), squadTierSortRank(left));
            if (rarity != 0) {
               return rarity;
            }
            int level = Integer.compare(Math.max(1, right.func_74762_e("level")), Math.max(1, left.func_74762_e("level")));
            if (level != 0) {
               return level;
            }
            return left.func_74779_i("name").compareToIgnoreCase(right.func_74779_i("name"));
         }
      });
      for (CompoundNBT member : sorted) {
         out.add(member);
      }
      return out;
   }

 /**
  * Known tiers rank from 7 (unique) down to 1 (common). Any other text ranks 0 and sorts last.
  */
 private static int squadTierSortRank(CompoundNBT member) {
      if (member == null) {
         return 0;
      }
      String tier = member.func_74779_i("tier");
      if ("unique".equals(tier)) {
         return 7;
      }
      if ("mythic".equals(tier)) {
         return 6;
      }
      if ("legendary".equals(tier)) {
         return 5;
      }
      if ("epic".equals(tier)) {
         return 4;
      }
      if ("rare".equals(tier)) {
         return 3;
      }
      if ("uncommon".equals(tier)) {
         return 2;
      }
      if ("common".equals(tier)) {
         return 1;
      }
      return 0;
   }

 /**
  * Builds a menu entry. It first fills progression fields on the stored member, then drops the
  * version stamp from the entry. The status reads Down, else Deployed, else Ready for a slotted
  * member, else Arsenal.
  */
 private static CompoundNBT memberSnapshot(ServerPlayerEntity player, CompoundNBT member, Map<String, ShinobiNpcEntity.CustomEntity> liveNpcs) {
      ensureMemberProgressionFields(member);
      CompoundNBT copy = member.func_74737_b();
      copy.func_82580_o(MEMBER_PROGRESS_VERSION_KEY);
      ShinobiNpcEntity.CustomEntity npc = findSquadNpc(player, member, liveNpcs);
      boolean downed = isMemberDowned(player, member);
      int slot = activeSlot(member);
      copy.func_74768_a("slot", slot);
      copy.func_74768_a("active_slot", slot);
      copy.func_74757_a("active", slot > 0);
      copy.func_74757_a("deployed", npc != null && npc.func_70089_S());
      copy.func_74757_a("alive", npc != null && npc.func_70089_S() && !downed);
      copy.func_74776_a("health_value", npc == null ? 0.0F : npc.func_110143_aJ());
      copy.func_74776_a("max_health_value", npc == null ? 1.0F : npc.func_110138_aP());
      // Remaining downtime in whole seconds, rounded up, and 0 when not down.
      copy.func_74768_a("downed_remaining_seconds", downed && player != null && player.field_70170_p != null
         ? Math.max(0, (int)Math.ceil((member.func_74763_f(DOWNED_UNTIL_KEY) - player.field_70170_p.func_82737_E()) / 20.0D))
         : 0);
      copy.func_74778_a("status_label", downed ? "Down" : npc != null && npc.func_70089_S() ? "Deployed" : slot > 0 ? "Ready" : "Arsenal");
      copy.func_74778_a("stat_summary", statSummary(member));
      copy.func_74778_a("projected_summary", projectedSummary(member));
      return copy;
   }

 /**
  * Passes a null map, so each slot's NPC is found by its stored UUID or a 192-block scan.
  */
 private static ListNBT createHealthSnapshot(ServerPlayerEntity player, CompoundNBT squad) {
      return createHealthSnapshot(player, squad, null);
   }

 /**
  * One entry per slot. Occupied slots carry label, role, tier color, status, entity id and health.
  * The percent is rounded, so 30 of 40 health gives 75.
  */
 private static ListNBT createHealthSnapshot(ServerPlayerEntity player, CompoundNBT squad, @Nullable Map<String, ShinobiNpcEntity.CustomEntity> liveNpcs) {
      ListNBT out = new ListNBT();
      for (int slot = 1; slot <= MAX_MEMBERS; ++slot) {
         CompoundNBT entry = new CompoundNBT();
         CompoundNBT member = findActiveMemberBySlot(squad, slot);
         entry.func_74768_a("slot", slot);
         if (member == null) {
            entry.func_74757_a("alive", false);
            entry.func_74778_a("label", "S" + slot);
            entry.func_74778_a("status", "Empty");
            entry.func_74776_a("health", 0.0F);
            entry.func_74776_a("max_health", 1.0F);
         } else {
            ShinobiNpcEntity.CustomEntity npc = findSquadNpc(player, member, liveNpcs);
            boolean downed = isMemberDowned(player, member);
            boolean alive = npc != null && npc.func_70089_S() && !downed;
            float maxHealth = npc == null ? 1.0F : Math.max(1.0F, npc.func_110138_aP());
            float health = alive ? Math.max(0.0F, Math.min(maxHealth, npc.func_110143_aJ())) : 0.0F;
            entry.func_74757_a("alive", alive);
            entry.func_74778_a("label", squadHudLabel(member, slot));
            entry.func_74778_a("role_label", member.func_74779_i("role_label"));
            entry.func_74768_a("tier_color", member.func_74762_e("tier_color"));
            entry.func_74778_a("status", downed ? "Down" : npc != null && npc.func_70089_S() ? "Ready" : "Away");
            entry.func_74768_a("entity_id", npc == null ? -1 : npc.func_145782_y());
            entry.func_74776_a("health", health);
            entry.func_74776_a("max_health", maxHealth);
            entry.func_74768_a("percent", Math.max(0, Math.min(100, Math.round(health / maxHealth * 100.0F))));
         }
         out.add(entry);
      }
      return out;
   }

 private static String squadHudLabel(CompoundNBT member, int slot) {
      return squadHudLabelCategory(member).label(slot);
   }

 /**
  * Picks the HUD label group. Checks run in order, so the first match wins: healer (role, or
  * red-hair Uzumaki), then controller (role or Nara), vanguard, backline, perception (scout or
  * Hyuga), else plain squad.
  */
 private static SquadHudSyncState.LabelCategory squadHudLabelCategory(CompoundNBT member) {
      if (member == null) {
         return SquadHudSyncState.LabelCategory.SQUAD;
      }
      String role = member.func_74779_i("role");
      String clan = squadClanRoot(member);
      String branch = squadClanBranch(member);
      if ("support_healer".equals(role) || ("uzumaki".equals(clan) && "red_hair".equals(branch))) {
         return SquadHudSyncState.LabelCategory.HEALER;
      }
      if ("controller".equals(role) || "nara".equals(clan)) {
         return SquadHudSyncState.LabelCategory.CONTROLLER;
      }
      if ("tank".equals(role) || "vanguard".equals(role)) {
         return SquadHudSyncState.LabelCategory.VANGUARD;
      }
      if ("backline_caster".equals(role)) {
         return SquadHudSyncState.LabelCategory.BACKLINE;
      }
      if ("scout".equals(role) || "hyuga".equals(clan)) {
         return SquadHudSyncState.LabelCategory.PERCEPTION;
      }
      return SquadHudSyncState.LabelCategory.SQUAD;
   }

 /**
  * Matches the derived active slot or the raw older "slot" field, for NPCs spawned before
  * active_slot existed.
  */
 @Nullable
 private static CompoundNBT findMemberBySlot(ListNBT roster, int slot) {
      for (int i = 0; i < roster.size(); ++i) {
         CompoundNBT member = roster.func_150305_b(i);
         if (activeSlot(member) == slot || member.func_74762_e("slot") == slot) {
            return member;
         }
      }
      return null;
   }

 /**
  * Returns the first arsenal member in that slot. Any later member claiming the same slot is not
  * returned.
  */
 @Nullable
 private static CompoundNBT findActiveMemberBySlot(CompoundNBT squad, int slot) {
      ListNBT arsenal = getArsenal(squad);
      for (int i = 0; i < arsenal.size(); ++i) {
         CompoundNBT member = arsenal.func_150305_b(i);
         if (activeSlot(member) == slot) {
            return member;
         }
      }
      return null;
   }

 @Nullable
 private static CompoundNBT findMemberById(CompoundNBT squad, String memberId) {
      if (memberId == null || memberId.isEmpty()) {
         return null;
      }
      ListNBT arsenal = getArsenal(squad);
      for (int i = 0; i < arsenal.size(); ++i) {
         CompoundNBT member = arsenal.func_150305_b(i);
         if (memberId.equals(member.func_74779_i(MEMBER_ID_KEY))) {
            return member;
         }
      }
      return null;
   }

 /**
  * Matches the NPC's member-id tag first. If no id matches, it falls back to the NPC's slot tag.
  * No slot tag (0) means no member.
  */
 @Nullable
 private static CompoundNBT findMemberForNpc(ServerPlayerEntity owner, ShinobiNpcEntity.CustomEntity npc) {
      CompoundNBT squad = getSquadData(owner);
      ListNBT roster = getArsenal(squad);
      String memberId = npc.getPersistentData().func_74779_i(NPC_MEMBER_ID_KEY);
      for (int i = 0; i < roster.size(); ++i) {
         CompoundNBT member = roster.func_150305_b(i);
         if (!memberId.isEmpty() && memberId.equals(member.func_74779_i(MEMBER_ID_KEY))) {
            return member;
         }
      }
      int slot = npc.getPersistentData().func_74762_e(NPC_SLOT_KEY);
      if (slot <= 0) {
         return null;
      }
      return findMemberBySlot(roster, slot);
   }

 /**
  * Spawns every slotted member that is not downed and has no live NPC. Each new NPC goes into the
  * map so the following slots see it. Returns how many spawned.
  */
 private static int spawnReadyMembers(ServerPlayerEntity player, CompoundNBT squad) {
      int spawned = 0;
      Map<String, ShinobiNpcEntity.CustomEntity> liveNpcs = collectLinkedSquadNpcs(player, squad);
      for (int slot = 1; slot <= MAX_ACTIVE_MEMBERS; ++slot) {
         CompoundNBT member = findActiveMemberBySlot(squad, slot);
         if (member == null || isMemberDowned(player, member) || findSquadNpc(player, member, liveNpcs) != null) {
            continue;
         }
         ShinobiNpcEntity.CustomEntity spawnedNpc = spawnMember(player, member);
         if (spawnedNpc != null) {
            liveNpcs.put(member.func_74779_i(MEMBER_ID_KEY), spawnedNpc);
            ++spawned;
         }
      }
      return spawned;
   }

 /**
  * Per-tick deployed work. Throttled cleanups run first so duplicates are gone before NPCs are
  * collected. Each slotted member that is not downed gets an NPC, spawned again if missing
  * (retried every tick on failure), and runs its command. Deployment ends when nothing is alive
  * and nobody is ready.
  */
 private static Map<String, ShinobiNpcEntity.CustomEntity> tickDeployedSquad(
      ServerPlayerEntity player,
      CompoundNBT squad,
      CompoundNBT[] activeMembers
   ) {
      if (shouldRunPeriodic(player, LAST_SHADOW_CLEANUP_TICK_KEY, SQUAD_SHADOW_CLEANUP_INTERVAL_TICKS)) {
         cleanupSquadShadowClones(player);
      }
      if (shouldRunPeriodic(player, LAST_DUPLICATE_CLEANUP_TICK_KEY, SQUAD_DUPLICATE_CLEANUP_INTERVAL_TICKS)) {
         cleanupDuplicateSquadNpcs(player, squad);
      }
      Map<String, ShinobiNpcEntity.CustomEntity> liveNpcs = collectLinkedSquadNpcs(player, squad, activeMembers);
      int active = 0;
      for (int slot = 1; slot <= MAX_ACTIVE_MEMBERS; ++slot) {
         CompoundNBT member = activeMembers[slot];
         if (member == null || isMemberDowned(player, member)) {
            continue;
         }

         ShinobiNpcEntity.CustomEntity npc = findSquadNpc(player, member, liveNpcs);
         if (npc == null || !npc.func_70089_S()) {
            npc = spawnMember(player, member);
            if (npc != null) {
               liveNpcs.put(member.func_74779_i(MEMBER_ID_KEY), npc);
            }
         }
         if (npc != null && npc.func_70089_S()) {
            active += 1;
            tickSquadMemberCommand(player, squad, member, npc);
         }
      }
      if (active <= 0 && countReadyRoster(player, squad) <= 0) {
         squad.func_74757_a("deployed", false);
      }
      return liveNpcs;
   }

 /**
  * Throttles a task using a tick stamp in the player's persistent data. A stamp of 0 means never
  * run. With interval 20 and a last run at 100, tick 115 is skipped and tick 120 runs and stores
  * 120.
  */
 private static boolean shouldRunPeriodic(ServerPlayerEntity player, String key, int intervalTicks) {
      if (player == null || player.field_70170_p == null || key == null || key.isEmpty()) {
         return false;
      }
      CompoundNBT data = player.getPersistentData();
      long now = player.field_70170_p.func_82737_E();
      long lastTick = data.func_74763_f(key);
      if (lastTick > 0L && now - lastTick < Math.max(1, intervalTicks)) {
         return false;
      }
      data.func_74772_a(key, now);
      return true;
   }

 /**
  * Removes the owner's squad shadow clones within 96 blocks once their expiry tick has passed. A
  * clone without an expiry (0) is kept.
  */
 private static void cleanupSquadShadowClones(ServerPlayerEntity player) {
      if (player == null || !(player.field_70170_p instanceof ServerWorld)) {
         return;
      }

      ServerWorld world = (ServerWorld)player.field_70170_p;
      long now = world.func_82737_E();
      for (ShinobiNpcEntity.CustomEntity npc : world.func_217357_a(
         ShinobiNpcEntity.CustomEntity.class,
         new AxisAlignedBB(player.func_233580_cy_()).func_186662_g(96.0D)
      )) {
         if (!isSquadNpc(npc) || !player.func_110124_au().equals(npc.getOwnerUUID())) {
            continue;
         }
         if (!npc.getPersistentData().func_74767_n("iceeramen_squad_shadow_clone")) {
            continue;
         }
         long expiresAt = npc.getPersistentData().func_74763_f("iceeramen_finals_clone_expires_at");
         if (expiresAt > 0L && now >= expiresAt) {
            npc.func_70106_y();
         }
      }
   }

 /**
  * Makes sure each member has at most one real NPC within 256 blocks. An NPC is removed when its
  * member is missing, benched or downed, or when the ids disagree. Survivors are re-tagged with
  * the member's id and slot. The last loop relinks each member to the NPC kept for it.
  */
 private static void cleanupDuplicateSquadNpcs(ServerPlayerEntity player, CompoundNBT squad) {
      if (player == null || squad == null || !(player.field_70170_p instanceof ServerWorld)) {
         return;
      }

      ServerWorld world = (ServerWorld)player.field_70170_p;
      Map<String, CompoundNBT> membersById = new HashMap<>();
      // Like indexActiveMembers, the first member to claim a slot wins. The slot table resolves
      // NPCs that have no member-id tag.
      CompoundNBT[] activeMembers = new CompoundNBT[MAX_ACTIVE_MEMBERS + 1];
      ListNBT arsenal = getArsenal(squad);
      for (int index = 0; index < arsenal.size(); ++index) {
         CompoundNBT member = arsenal.func_150305_b(index);
         String memberId = member.func_74779_i(MEMBER_ID_KEY);
         if (!memberId.isEmpty() && !membersById.containsKey(memberId)) {
            membersById.put(memberId, member);
         }
         int slot = activeSlot(member);
         if (slot >= 1 && slot <= MAX_ACTIVE_MEMBERS && activeMembers[slot] == null) {
            activeMembers[slot] = member;
         }
      }

      Map<String, ShinobiNpcEntity.CustomEntity> canonical = new HashMap<>();
      for (ShinobiNpcEntity.CustomEntity npc : world.func_217357_a(
         ShinobiNpcEntity.CustomEntity.class,
         new AxisAlignedBB(player.func_233580_cy_()).func_186662_g(256.0D)
      )) {
         if (!isSquadNpc(npc) || !player.func_110124_au().equals(npc.getOwnerUUID())) {
            continue;
         }
         if (npc.getPersistentData().func_74767_n("iceeramen_squad_shadow_clone")) {
            continue;
         }

         CompoundNBT data = npc.getPersistentData();
         String npcMemberId = data.func_74779_i(NPC_MEMBER_ID_KEY);
         CompoundNBT member = membersById.get(npcMemberId);
         int npcSlot = data.func_74762_e(NPC_SLOT_KEY);
         if (member == null && npcSlot >= 1 && npcSlot <= MAX_ACTIVE_MEMBERS) {
            member = activeMembers[npcSlot];
         }
         int activeSlot = activeSlot(member);
         if (member == null || activeSlot <= 0 || isMemberDowned(player, member)) {
            npc.func_70106_y();
            continue;
         }

         String memberId = member.func_74779_i(MEMBER_ID_KEY);
         if (memberId.isEmpty() || (!npcMemberId.isEmpty() && !memberId.equals(npcMemberId))) {
            npc.func_70106_y();
            continue;
         }

         data.func_74778_a(NPC_MEMBER_ID_KEY, memberId);
         data.func_74768_a(NPC_SLOT_KEY, activeSlot);
         ShinobiNpcEntity.CustomEntity current = canonical.get(memberId);
         if (current == null) {
            canonical.put(memberId, npc);
            continue;
         }

         // Between two NPCs for one member, isPreferredSquadNpc decides which to keep, and the
         // other is removed.
         if (isPreferredSquadNpc(player, npc, current)) {
            current.func_70106_y();
            canonical.put(memberId, npc);
         } else {
            npc.func_70106_y();
         }
      }

      for (Map.Entry<String, ShinobiNpcEntity.CustomEntity> entry : canonical.entrySet()) {
         CompoundNBT member = membersById.get(entry.getKey());
         ShinobiNpcEntity.CustomEntity npc = entry.getValue();
         if (member != null && npc != null && npc.func_70089_S()) {
            member.func_186854_a(ENTITY_UUID_KEY, npc.func_110124_au());
         }
      }
   }

 /**
  * A closer NPC wins when the squared distances differ by more than 1. Otherwise the higher entity
  * id wins; at 16 and 16.5, the id decides.
  */
 private static boolean isPreferredSquadNpc(
      ServerPlayerEntity player,
      ShinobiNpcEntity.CustomEntity candidate,
      ShinobiNpcEntity.CustomEntity current
   ) {
      if (candidate == null) {
         return false;
      }
      if (current == null || !current.func_70089_S()) {
         return true;
      }

      double candidateDistance = player == null ? 0.0D : candidate.func_70068_e(player);
      double currentDistance = player == null ? 0.0D : current.func_70068_e(player);
      if (Math.abs(candidateDistance - currentDistance) > 1.0D) {
         return candidateDistance < currentDistance;
      }

      return candidate.func_145782_y() > current.func_145782_y();
   }

 /**
  * Spawns the member's NPC unless the player is restricted. It uses the generated-member template,
  * or "squad_balanced_genin" when that is not registered. The level comes from the member, clamped
  * to 1..100.
  */
 @Nullable
 private static ShinobiNpcEntity.CustomEntity spawnMember(ServerPlayerEntity player, CompoundNBT member) {
      if (!(player.field_70170_p instanceof ServerWorld) || isRestrictedForSquad(player)) {
         return null;
      }

      String templateId = "squad_generated_member";
      ShinobiNpcTemplate template = ShinobiNpcTemplateRegistry.get(templateId);
      if (template == null) {
         template = ShinobiNpcTemplateRegistry.get("squad_balanced_genin");
      }
      int level = Math.max(15, Math.min(100, ProgressionSystem.getLevel(player) - 8));
      level = Math.max(1, Math.min(100, member.func_74762_e("level")));
      ShinobiNpcEntity.CustomEntity npc = ShinobiEncounterSpawner.spawnForCommand((ServerWorld)player.field_70170_p, player, template, level, "jonin_permanent_squad");
      if (npc == null) {
         return null;
      }

      // A team id shared by the owner's whole squad, so sameEncounterTeam treats all of that
      // player's squad NPCs as one team.
      npc.setEncounterTeamId("squad_" + player.func_110124_au().toString());
      npc.setSkinPath(member.func_74779_i("skin"));
      npc.getPersistentData().func_74778_a(NPC_ROLE_KEY, "permanent_squad");
      // The member id and slot tags are what findSquadNpc, the cleanups and despawnSlots use to
      // match this NPC to its member.
      npc.getPersistentData().func_74778_a(NPC_MEMBER_ID_KEY, member.func_74779_i(MEMBER_ID_KEY));
      npc.getPersistentData().func_74768_a(NPC_SLOT_KEY, activeSlot(member));
      npc.getPersistentData().func_74778_a("iceeramen_squad_role_id", member.func_74779_i("role"));
      npc.getPersistentData().func_74778_a("iceeramen_squad_clan_id", member.func_74779_i("clan"));
      npc.getPersistentData().func_74778_a("iceeramen_squad_clan_root", squadClanRoot(member));
      npc.getPersistentData().func_74778_a("iceeramen_squad_clan_branch", squadClanBranch(member));
      npc.getPersistentData().func_74778_a("iceeramen_squad_tier_id", member.func_74779_i("tier"));
      npc.getPersistentData().func_74757_a("iceeramen_squad_has_sharingan", hasAnyUnlock(member, "base_sharingan", "base_sharingan_itachi", "uchiha_sasuke_genjutsu", "uchiha_itachi_crow_genjutsu"));
      npc.getPersistentData().func_74757_a("iceeramen_squad_has_byakugan", hasAnyUnlock(member, "byakugan"));
      npc.getPersistentData().func_74780_a("iceeramen_squad_cooldown_scale", member.func_74764_b("cooldown_scale") ? member.func_74769_h("cooldown_scale") : 1.0D);
      npc.getPersistentData().func_218657_a(NPC_DYNAMIC_LOADOUT_KEY, toStringList(SquadCandidateGenerator.loadoutFrom(member)));
      npc.func_200203_b(new StringTextComponent(member.func_74779_i("name") + " Lv. " + level));
      // Stats are applied before health is set to the new maximum, so the NPC starts at full
      // health. The UUID is then stored so the member can find the NPC directly.
      applyMemberStats(npc, member);
      npc.func_70606_j(npc.func_110138_aP());
      member.func_186854_a(ENTITY_UUID_KEY, npc.func_110124_au());
      return npc;
   }

 /**
  * Skips null and empty strings. A null input gives an empty list.
  */
 private static ListNBT toStringList(List<String> values) {
      ListNBT list = new ListNBT();
      if (values == null) {
         return list;
      }
      for (String value : values) {
         if (value != null && !value.isEmpty()) {
            list.add(StringNBT.func_229705_a_(value));
         }
      }
      return list;
   }

 /**
  * True when any given id appears in the member's unlock schedule or in its loadout. An empty id
  * list gives false.
  */
 private static boolean hasAnyUnlock(CompoundNBT member, String... ids) {
      if (member == null || ids == null || ids.length == 0) {
         return false;
      }
      ListNBT schedule = member.func_150295_c("unlock_schedule", Constants.NBT.TAG_COMPOUND);
      for (int i = 0; i < schedule.size(); ++i) {
         String id = schedule.func_150305_b(i).func_74779_i("id");
         for (String expected : ids) {
            if (expected != null && expected.equals(id)) {
               return true;
            }
         }
      }
      ListNBT loadout = member.func_150295_c("loadout", Constants.NBT.TAG_STRING);
      for (int i = 0; i < loadout.size(); ++i) {
         String id = loadout.func_150307_f(i);
         for (String expected : ids) {
            if (expected != null && expected.equals(id)) {
               return true;
            }
         }
      }
      return false;
   }

 /**
  * Converts effective stats into NPC attributes. Fortitude 20 at level 10 gives 50 + 150 + 8 = 208
  * health. Strength 20 gives 4.2 + 1.8 + 0.18 = 6.18 attack. Agility 20 gives speed 0.344. With
  * chakra 20, the cooldown scale is 1 - (0.044 + 0.03) = 0.926.
  */
 private static void applyMemberStats(ShinobiNpcEntity.CustomEntity npc, CompoundNBT member) {
      if (npc == null || member == null) {
         return;
      }
      ensureMemberProgressionFields(member);
      int strength = effectiveStat(member, "strength");
      int agility = effectiveStat(member, "agility");
      int fortitude = effectiveStat(member, "fortitude");
      int chakra = effectiveStat(member, "chakra");
      int level = Math.max(1, member.func_74762_e("level"));
      // The bases are also stored on the member, so calculateSupportHealCooldownTicks and the menu
      // can read them without a live NPC.
      double healthBase = 50.0D + fortitude * 7.5D + level * 0.8D;
      double damageBase = 4.2D + strength * 0.09D + level * 0.018D;
      double speedBase = Math.max(0.24D, Math.min(0.49D, 0.30D + agility * 0.0022D));
      double cooldownScale = Math.max(0.62D, Math.min(1.18D, 1.0D - (agility * 0.0022D + chakra * 0.0015D)));
      member.func_74780_a("health_base", healthBase);
      member.func_74780_a("attack_base", damageBase);
      member.func_74780_a("speed_base", speedBase);
      member.func_74780_a("cooldown_scale", cooldownScale);
      // Health is raised or lowered while keeping the NPC's current health fraction, and never
      // below 1. An attribute that is missing is skipped.
      if (npc.func_110148_a(Attributes.field_233818_a_) != null) {
         float previousMax = Math.max(1.0F, npc.func_110138_aP());
         float previousHealth = Math.max(0.0F, npc.func_110143_aJ());
         float previousRatio = Math.max(0.0F, Math.min(1.0F, previousHealth / previousMax));
         npc.func_110148_a(Attributes.field_233818_a_).func_111128_a(Math.max(24.0D, healthBase));
         npc.func_70606_j(Math.max(1.0F, Math.min(npc.func_110138_aP(), npc.func_110138_aP() * previousRatio)));
      }
      if (npc.func_110148_a(Attributes.field_233823_f_) != null) {
         npc.func_110148_a(Attributes.field_233823_f_).func_111128_a(Math.max(2.0D, damageBase));
      }
      if (npc.func_110148_a(Attributes.field_233821_d_) != null) {
         // The attribute's speed cap is 0.48, slightly under the 0.49 allowed in the stored
         // speed_base.
         npc.func_110148_a(Attributes.field_233821_d_).func_111128_a(Math.max(0.24D, Math.min(0.48D, speedBase)));
      }
      npc.getPersistentData().func_74780_a("iceeramen_squad_cooldown_scale", cooldownScale);
   }

 /**
  * Per-tick orders. A healer with someone to tend takes over the tick. RETREAT drops the target
  * and heads to the owner, navigating only beyond 7 blocks (49 squared). ATTACK chases targets up
  * to 34 blocks away, faster beyond 14 blocks (196). FOLLOW engages only targets within 15 blocks
  * (225), and only when the spacing controller takes the move; otherwise it regroups.
  */
 private static void tickSquadMemberCommand(ServerPlayerEntity player, CompoundNBT squad, CompoundNBT member, ShinobiNpcEntity.CustomEntity npc) {
      String command = normalizeCommand(squad.func_74779_i("command"));
      if (trySupportHealerAction(player, member, npc, command)) {
         return;
      }
      if (COMMAND_RETREAT.equals(command)) {
         npc.func_70624_b(null);
         if (trySquadTraversalTo(npc, player, 1.72D)) {
            return;
         }
         if (npc.func_70068_e(player) > 49.0D) {
            NpcNavigationThrottle.moveToEntity(npc, player, 1.72D, false);
         }
         tryChakraJumpToLeader(player, npc);
         return;
      }

      LivingEntity target = selectSquadTargetCached(player, npc, command, member);
      if (COMMAND_ATTACK.equals(command)) {
         npc.func_70624_b(target);
         if (target != null) {
            if (!trySquadTraversalTo(npc, target, 1.18D) && !NpcTacticalSpacingController.applyCombatMovement(npc, target, 1.18D)) {
               NpcNavigationThrottle.moveToEntity(npc, target, npc.func_70068_e(target) > 196.0D ? 1.36D : 1.16D, false);
            }
         } else {
            regroupToLeader(player, npc);
         }
         return;
      }

      npc.func_70624_b(target);
      if (target != null && npc.func_70068_e(target) <= 225.0D && NpcTacticalSpacingController.applyCombatMovement(npc, target, 1.08D)) {
         return;
      }
      regroupToLeader(player, npc);
   }

 /**
  * Returns true whenever a wounded ally was found, which takes over the NPC's whole tick. Beyond
  * 4.5 blocks (20.25 squared) it only moves closer. Closer in, it heals if its own cooldown
  * allows.
  */
 private static boolean trySupportHealerAction(
      ServerPlayerEntity player,
      CompoundNBT member,
      ShinobiNpcEntity.CustomEntity npc,
      String command
   ) {
      if (player == null || member == null || npc == null || !(npc.field_70170_p instanceof ServerWorld) || !isSupportHealer(member)) {
         return false;
      }

      LivingEntity ally = findWoundedSquadAllyCached(player, member, npc);
      if (ally == null) {
         return false;
      }

      npc.func_70624_b(null);
      double distanceSq = npc.func_70068_e(ally);
      if (distanceSq > 20.25D) {
         double speed = COMMAND_RETREAT.equals(command) ? 1.68D : 1.42D;
         if (!trySquadTraversalTo(npc, ally, speed) && !NpcTacticalSpacingController.applyRegroupMovement(npc, ally, speed)) {
            NpcNavigationThrottle.moveToEntity(npc, ally, speed, false);
            // When navigating toward the owner, or when more than 20 blocks (400) from the owner,
            // the healer may also chakra-jump toward the owner.
            if (ally == player || npc.func_70068_e(player) > 400.0D) {
               tryChakraJumpToLeader(player, npc);
            }
         }
         return true;
      }

      ServerWorld world = (ServerWorld)npc.field_70170_p;
      long now = world.func_82737_E();
      CompoundNBT data = npc.getPersistentData();
      if (data.func_74763_f(NEXT_SUPPORT_HEAL_UNTIL_KEY) > now) {
         return true;
      }

      int medical = Math.max(0, effectiveStat(member, "medical"));
      int chakra = Math.max(0, effectiveStat(member, "chakra"));
      // Heal amount is 6 + medical * 0.28 + chakra * 0.08, capped at 22. Medical 30 and chakra 20
      // give 16.
      float heal = (float)Math.min(22.0D, 6.0D + medical * 0.28D + chakra * 0.08D);
      float before = ally.func_110143_aJ();
      ally.func_70691_i(heal);
      // The cooldown, animation and particles apply only when the heal actually raised health, so
      // a heal on an already-full target costs nothing.
      if (ally.func_110143_aJ() > before) {
         npc.func_184609_a(Hand.MAIN_HAND);
         npc.setCastCooldown(24);
         data.func_74772_a(
            NEXT_SUPPORT_HEAL_UNTIL_KEY,
            now + calculateSupportHealCooldownTicks(member, medical)
         );
         world.func_195598_a(ParticleTypes.field_197633_z, ally.func_226277_ct_(), ally.func_226278_cu_() + ally.func_213302_cg() * 0.72D, ally.func_226281_cx_(), 8, 0.28D, 0.25D, 0.28D, 0.02D);
         world.func_195598_a(ParticleTypes.field_197632_y, npc.func_226277_ct_(), npc.func_226278_cu_() + npc.func_213302_cg() * 0.65D, npc.func_226281_cx_(), 6, 0.22D, 0.18D, 0.22D, 0.01D);
      }
      return true;
   }

 /**
  * The gap is the larger of the trait-scaled 240 and the medical-reduced 240 - 4 per point, each
  * at least 80. Scale 0.9 with medical 30 gives max(216, 120) = 216. A missing, non-finite or
  * non-positive scale counts as 1.
  */
 static int calculateSupportHealCooldownTicks(CompoundNBT member, int medical) {
      double cooldownScale = member != null && member.func_74764_b("cooldown_scale")
         ? member.func_74769_h("cooldown_scale")
         : 1.0D;
      if (!Double.isFinite(cooldownScale) || cooldownScale <= 0.0D) {
         cooldownScale = 1.0D;
      }

      double scaledTicks = SUPPORT_HEAL_COOLDOWN_TICKS * cooldownScale;
      int traitCooldown = scaledTicks >= Integer.MAX_VALUE
         ? Integer.MAX_VALUE
         : Math.max(SUPPORT_HEAL_COOLDOWN_TICKS / 3, (int)Math.round(scaledTicks));

      long medicalReduction = Math.max(0L, medical) * 4L;
      int medicalCooldown = (int)Math.max(SUPPORT_HEAL_COOLDOWN_TICKS / 3, SUPPORT_HEAL_COOLDOWN_TICKS - medicalReduction);
      return Math.max(traitCooldown, medicalCooldown);
   }

 /**
  * Reuses a cached heal target while its cache is fresh and it still qualifies. A fresh cache that
  * no longer qualifies, or that cached "nobody", returns null without rescanning. After 8 ticks a
  * new scan runs and caches its result, empty or not.
  */
 @Nullable
 private static LivingEntity findWoundedSquadAllyCached(
      ServerPlayerEntity player,
      CompoundNBT member,
      ShinobiNpcEntity.CustomEntity healer
   ) {
      if (player == null || healer == null || !(healer.field_70170_p instanceof ServerWorld)) {
         return null;
      }

      ServerWorld world = (ServerWorld)healer.field_70170_p;
      long now = world.func_82737_E();
      CompoundNBT data = healer.getPersistentData();
      if (data.func_186855_b(NPC_HEAL_TARGET_CACHE_UUID_KEY)
         && data.func_74763_f(NPC_HEAL_TARGET_CACHE_UNTIL_KEY) > now) {
         LivingEntity cached = resolveCachedLiving(world, data, NPC_HEAL_TARGET_CACHE_UUID_KEY);
         if (isValidSupportHealTarget(player, healer, cached)) {
            return cached;
         }
      }

      if (data.func_74763_f(NPC_HEAL_TARGET_CACHE_UNTIL_KEY) > now) {
         return null;
      }

      LivingEntity selected = findWoundedSquadAlly(player, healer);
      if (selected == null) {
         data.func_82580_o(NPC_HEAL_TARGET_CACHE_UUID_KEY);
         data.func_74772_a(NPC_HEAL_TARGET_CACHE_UNTIL_KEY, now + SUPPORT_HEAL_SCAN_INTERVAL_TICKS);
         return null;
      }

      data.func_186854_a(NPC_HEAL_TARGET_CACHE_UUID_KEY, selected.func_110124_au());
      data.func_74772_a(NPC_HEAL_TARGET_CACHE_UNTIL_KEY, now + SUPPORT_HEAL_SCAN_INTERVAL_TICKS);
      return selected;
   }

 /**
  * Valid within 24 blocks (576 squared): the owner below 84% health, or another owned squad NPC
  * below 86%.
  */
 private static boolean isValidSupportHealTarget(
      ServerPlayerEntity player,
      ShinobiNpcEntity.CustomEntity healer,
      @Nullable LivingEntity target
   ) {
      if (player == null
         || healer == null
         || target == null
         || !target.func_70089_S()
         || healer.func_70068_e(target) > 576.0D) {
         return false;
      }

      if (target == player) {
         return player.func_70089_S() && healthRatio(player) < 0.84D;
      }

      if (target instanceof ShinobiNpcEntity.CustomEntity) {
         ShinobiNpcEntity.CustomEntity ally = (ShinobiNpcEntity.CustomEntity)target;
         return ally != healer
            && isSquadNpc(ally)
            && player.func_110124_au().equals(ally.getOwnerUUID())
            && healthRatio(ally) < 0.86D;
      }

      return false;
   }

 /**
  * Returns the lowest score under 0.82. The owner is scored on health fraction alone. Allies get a
  * distance penalty of up to 0.10: an ally at half health 12 blocks away scores 0.5 + 144 / 576 *
  * 0.10 = 0.525. Ties keep the earlier pick.
  */
 @Nullable
 private static LivingEntity findWoundedSquadAlly(ServerPlayerEntity player, ShinobiNpcEntity.CustomEntity healer) {
      if (player == null || healer == null || !(healer.field_70170_p instanceof ServerWorld)) {
         return null;
      }

      LivingEntity best = null;
      double bestScore = 0.82D;
      if (player.func_70089_S() && healer.func_70068_e(player) <= 576.0D) {
         double ratio = healthRatio(player);
         if (ratio < bestScore) {
            bestScore = ratio;
            best = player;
         }
      }

      AxisAlignedBB box = healer.func_174813_aQ().func_186662_g(24.0D);
      for (ShinobiNpcEntity.CustomEntity ally : ((ServerWorld)healer.field_70170_p).func_217357_a(ShinobiNpcEntity.CustomEntity.class, box)) {
         if (ally == healer
            || !ally.func_70089_S()
            || !isSquadNpc(ally)
            || !player.func_110124_au().equals(ally.getOwnerUUID())) {
            continue;
         }
         double ratio = healthRatio(ally);
         double score = ratio + Math.min(0.10D, healer.func_70068_e(ally) / 576.0D * 0.10D);
         if (ratio < 0.84D && score < bestScore) {
            bestScore = score;
            best = ally;
         }
      }
      return best;
   }

 /**
  * A non-positive maximum reads as full health. Otherwise the fraction is clamped to 0..1.
  */
 private static double healthRatio(LivingEntity entity) {
      if (entity == null || entity.func_110138_aP() <= 0.0F) return 1.0D;
      return Math.max(0.0D, Math.min(1.0D, entity.func_110143_aJ() / entity.func_110138_aP()));
   }

 /**
  * A healer has the support role, is a red-hair Uzumaki, or carries heal_bite in its loadout.
  */
 private static boolean isSupportHealer(CompoundNBT member) {
      if (member == null) {
         return false;
      }
      if ("support_healer".equals(member.func_74779_i("role"))
         || ("uzumaki".equals(squadClanRoot(member)) && "red_hair".equals(squadClanBranch(member)))) {
         return true;
      }
      ListNBT loadout = member.func_150295_c("loadout", Constants.NBT.TAG_STRING);
      for (int i = 0; i < loadout.size(); ++i) {
         if ("heal_bite".equals(loadout.func_150307_f(i))) return true;
      }
      return false;
   }

 /**
  * Uses clan_root when set. Otherwise it derives the root from the clan id: "uzumaki_x" or
  * "red_hair_uzumaki" → uzumaki, "uchiha_x" → uchiha, anything else is returned as it is.
  */
 private static String squadClanRoot(CompoundNBT member) {
      if (member == null) {
         return "";
      }
      String root = member.func_74779_i("clan_root");
      if (!root.isEmpty()) {
         return root;
      }
      String clan = member.func_74779_i("clan");
      if (clan.startsWith("uzumaki_") || "red_hair_uzumaki".equals(clan)) {
         return "uzumaki";
      }
      if (clan.startsWith("uchiha_")) {
         return "uchiha";
      }
      return clan;
   }

 /**
  * Uses clan_branch when set. Otherwise it maps known clan ids, so "uchiha" and "uchiha_sasuke" →
  * sasuke and "naruto_uzumaki" → rasengan. Unknown clans return the clan id itself.
  */
 private static String squadClanBranch(CompoundNBT member) {
      if (member == null) {
         return "";
      }
      String branch = member.func_74779_i("clan_branch");
      if (!branch.isEmpty()) {
         return branch;
      }
      String clan = member.func_74779_i("clan");
      if ("red_hair_uzumaki".equals(clan) || "uzumaki_red_hair".equals(clan)) {
         return "red_hair";
      }
      if ("uzumaki_rasengan".equals(clan) || "naruto_uzumaki".equals(clan)) {
         return "rasengan";
      }
      if ("uchiha_itachi".equals(clan)) {
         return "itachi";
      }
      if ("uchiha_sasuke".equals(clan) || "uchiha".equals(clan)) {
         return "sasuke";
      }
      return clan;
   }

 /**
  * Tries wall or water traversal, then spacing-based regrouping, then plain navigation beyond 7
  * blocks, and ends with a jump attempt. Beyond 18 blocks (324 squared) it uses the faster speed.
  */
 private static void regroupToLeader(ServerPlayerEntity player, ShinobiNpcEntity.CustomEntity npc) {
      double speed = npc.func_70068_e(player) > 324.0D ? 1.72D : 1.46D;
      if (trySquadTraversalTo(npc, player, speed)) {
         return;
      }
      if (NpcTacticalSpacingController.applyRegroupMovement(npc, player, speed)) {
         return;
      }
      if (npc.func_70068_e(player) > 49.0D) {
         NpcNavigationThrottle.moveToEntity(npc, player, npc.func_70068_e(player) > 324.0D ? 1.72D : 1.46D, false);
      }
      tryChakraJumpToLeader(player, npc);
   }

 /**
  * A climb also holds the NPC's cast cooldown at 2 or more, so it does not cast mid-climb.
  */
 private static boolean trySquadTraversalTo(ShinobiNpcEntity.CustomEntity npc, LivingEntity target, double speed) {
      if (npc == null || target == null || !(npc.field_70170_p instanceof ServerWorld) || !isSquadNpc(npc)) {
         return false;
      }
      if (ChakraClimbSystem.prioritizeNpcClimbTowardTarget(npc, target, speed)) {
         npc.setCastCooldown(Math.max(2, npc.getCastCooldown()));
         return true;
      }
      return ChakraWaterWalkSystem.prioritizeNpcWaterWalkTowardTarget(npc, target, speed);
   }

 /**
  * The cache is reused only under the same command and before it expires. A cached "no target"
  * returns null until then. A cached target that is no longer valid triggers a new scan, whose
  * result, empty or not, is cached for 5 ticks.
  */
 @Nullable
 private static LivingEntity selectSquadTargetCached(
      ServerPlayerEntity owner,
      ShinobiNpcEntity.CustomEntity npc,
      String command,
      CompoundNBT member
   ) {
      if (owner == null || npc == null || !(npc.field_70170_p instanceof ServerWorld)) {
         return null;
      }

      String normalized = normalizeCommand(command);
      boolean aggressive = COMMAND_ATTACK.equals(normalized);
      ServerWorld world = (ServerWorld)npc.field_70170_p;
      long now = world.func_82737_E();
      CompoundNBT data = npc.getPersistentData();
      if (normalized.equals(data.func_74779_i(NPC_TARGET_CACHE_COMMAND_KEY))
         && data.func_74763_f(NPC_TARGET_CACHE_UNTIL_KEY) > now) {
         if (!data.func_186855_b(NPC_TARGET_CACHE_UUID_KEY)) {
            return null;
         }
         LivingEntity cached = resolveCachedLiving(world, data, NPC_TARGET_CACHE_UUID_KEY);
         if (isValidSquadTarget(owner, npc, cached, aggressive)) {
            return cached;
         }
      }

      LivingEntity selected = selectSquadTarget(owner, npc, aggressive, member);
      data.func_74778_a(NPC_TARGET_CACHE_COMMAND_KEY, normalized);
      data.func_74772_a(NPC_TARGET_CACHE_UNTIL_KEY, now + SQUAD_TARGET_CACHE_TICKS);
      if (selected == null) {
         data.func_82580_o(NPC_TARGET_CACHE_UUID_KEY);
      } else {
         data.func_186854_a(NPC_TARGET_CACHE_UUID_KEY, selected.func_110124_au());
      }
      return selected;
   }

 /**
  * Looks the stored UUID up in the world. Entities that are not loaded or not living give null.
  */
 @Nullable
 private static LivingEntity resolveCachedLiving(ServerWorld world, CompoundNBT data, String key) {
      if (world == null || data == null || key == null || !data.func_186855_b(key)) {
         return null;
      }

      Entity entity = world.func_217461_a(data.func_186857_a(key));
      return entity instanceof LivingEntity ? (LivingEntity)entity : null;
   }

 /**
  * Picks the valid candidate with the lowest score: squared distance minus bonuses. The owner's
  * attacker or target gets -300, players -120, custom NPCs -40, and a defender protecting the
  * owner -140. A zombie 10 blocks away (100) beats a player 15 blocks away (225 - 120 = 105).
  */
 @Nullable
 private static LivingEntity selectSquadTarget(
      ServerPlayerEntity owner,
      ShinobiNpcEntity.CustomEntity npc,
      boolean aggressive,
      CompoundNBT member
   ) {
      if (owner == null || npc == null || !(npc.field_70170_p instanceof ServerWorld)) {
         return null;
      }

      // ATTACK searches 34 blocks around the NPC. Other commands search 18.
      double range = aggressive ? 34.0D : 18.0D;
      AxisAlignedBB box = npc.func_174813_aQ().func_186662_g(range);
      LivingEntity best = null;
      double bestScore = Double.MAX_VALUE;
      for (LivingEntity candidate : npc.field_70170_p.func_175647_a(LivingEntity.class, box, entity -> isValidSquadTarget(owner, npc, entity, aggressive))) {
         double score = npc.func_70068_e(candidate);
         if (candidate == owner.func_70643_av() || candidate == owner.func_110144_aD()) {
            score -= 300.0D;
         }
         if (candidate instanceof PlayerEntity) {
            score -= 120.0D;
         } else if (candidate instanceof ShinobiNpcEntity.CustomEntity) {
            score -= 40.0D;
         }
         if (shouldCapitalizeOnOpening(member, candidate)) {
            score -= 220.0D;
         }
         if (shouldProtectBackline(member, owner, candidate)) {
            score -= 140.0D;
         }
         if (score < bestScore) {
            bestScore = score;
            best = candidate;
         }
      }
      return best;
   }

 private static boolean shouldCapitalizeOnOpening(CompoundNBT member, LivingEntity candidate) {
      if (member == null || candidate == null) return false;

      String role = member.func_74779_i("role");
      String clan = member.func_74779_i("clan");
      boolean finisher = "striker".equals(role)
         || "glass_cannon".equals(role)
         || "vanguard".equals(role)
         || "uchiha".equals(clan)
         || "uzumaki".equals(clan)
         || "kaguya".equals(clan);
      if (!finisher) return false;
      return false;
   }

 /**
  * Tanks, vanguards and Hyuga prefer candidates within 9 blocks (81 squared) of the owner.
  */
 private static boolean shouldProtectBackline(CompoundNBT member, ServerPlayerEntity owner, LivingEntity candidate) {
      if (member == null || owner == null || candidate == null) return false;
      String role = member.func_74779_i("role");
      boolean defender = "tank".equals(role) || "vanguard".equals(role) || "hyuga".equals(member.func_74779_i("clan"));
      return defender && candidate.func_70068_e(owner) <= 81.0D;
   }

 /**
  * Rejects the owner, itself, dead or spectating entities, teammates and anything friendly to the
  * owner. A player is valid only as an arena opponent or with recent aggro. An NPC owned by
  * another player is valid only with aggro on that owner. An unowned NPC is valid unless it is a
  * Jonin ally. Monsters are always valid under ATTACK, and otherwise only within 16 blocks of the
  * owner.
  */
 private static boolean isValidSquadTarget(
      ServerPlayerEntity owner,
      ShinobiNpcEntity.CustomEntity squadNpc,
      LivingEntity candidate,
      boolean aggressive
   ) {
      if (candidate == null
         || candidate == owner
         || candidate == squadNpc
         || !candidate.func_70089_S()
         || candidate.func_175149_v()
         || squadNpc.func_184191_r(candidate)) {
         return false;
      }
      if (isFriendlyToOwner(owner, candidate)) {
         return false;
      }

      if (candidate instanceof ServerPlayerEntity) {
         ServerPlayerEntity player = (ServerPlayerEntity)candidate;
         return !player.func_184812_l_() && !player.func_175149_v() && (ShinobiPvpArenaSystem.areOpponents(owner, player) || hasRecentPvpAggro(owner, player));
      }

      if (candidate instanceof ShinobiNpcEntity.CustomEntity) {
         ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity)candidate;
         if (isSquadNpc(npc) && sameSquadOwner(squadNpc, npc)) {
            return false;
         }

         UUID npcOwner = npc.getOwnerUUID();
         if (npcOwner != null && !npcOwner.equals(owner.func_110124_au())) {
            ServerPlayerEntity otherOwner = ((ServerWorld)owner.field_70170_p).func_73046_m().func_184103_al().func_177451_a(npcOwner);
            return otherOwner != null && hasRecentPvpAggro(owner, otherOwner);
         }

         return !JoninTrialStorySystem.isJoninAlly(npc);
      }

      return aggressive ? candidate instanceof IMob : candidate instanceof IMob && candidate.func_70068_e(owner) <= 256.0D;
   }

 /**
  * Friendly means the owner, a protected party ally, a player covered by village PvP protection,
  * the owner's own squad NPCs, or another player's squad when village protection covers that
  * owner. Non-squad NPCs are never friendly here.
  */
 private static boolean isFriendlyToOwner(ServerPlayerEntity owner, LivingEntity target) {
      if (owner == null || target == null) {
         return false;
      }

      if (target == owner) {
         return true;
      }

      if (target instanceof ServerPlayerEntity) {
         ServerPlayerEntity player = (ServerPlayerEntity)target;
         return player.func_110124_au().equals(owner.func_110124_au())
            || areProtectedPartyAllies(owner, player)
            || VillagePvpProtectionService.shouldBlock(owner, player);
      }

      if (target instanceof ShinobiNpcEntity.CustomEntity) {
         ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity)target;
         if (!isSquadNpc(npc)) {
            return false;
         }
         ServerPlayerEntity otherOwner = ownerOf(npc);
         return owner.func_110124_au().equals(npc.getOwnerUUID())
            || VillagePvpProtectionService.shouldBlock(owner, otherOwner);
      }

      return false;
   }

 /**
  * Decides whether onLivingHurt cancels a hit. Damage from hostile NPCs to a squad NPC is never
  * cancelled here. Damage traced to the owner, a protected ally or a village-protected player is
  * cancelled.
  */
 private static boolean shouldCancelDamage(DamageSource source, LivingEntity target) {
      if (source == null || target == null || !(target.field_70170_p instanceof ServerWorld)) {
         return false;
      }

      ShinobiNpcEntity.CustomEntity sourceSquad = asSquadNpc(source.func_76346_g());
      if (sourceSquad == null) {
         sourceSquad = asSquadNpc(source.func_76364_f());
      }

      ShinobiNpcEntity.CustomEntity targetSquad = asSquadNpc(target);
      if (targetSquad != null) {
         ServerPlayerEntity owner = ownerOf(targetSquad);
         if (owner != null) {
            if (isHostileNpcDamageSourceForSquad(owner, source.func_76346_g()) || isHostileNpcDamageSourceForSquad(owner, source.func_76364_f())) {
               return false;
            }
            ServerPlayerEntity attacker = ShinobiPartyRelations.resolveResponsiblePlayer(source.func_76346_g(), (ServerWorld)target.field_70170_p);
            if (attacker == null) {
               attacker = ShinobiPartyRelations.resolveResponsiblePlayer(source.func_76364_f(), (ServerWorld)target.field_70170_p);
            }
            if (attacker != null && (attacker == owner || areProtectedPartyAllies(attacker, owner) || VillagePvpProtectionService.shouldBlockAndNotify(attacker, owner))) {
               return true;
            }
         }
      }

      // A squad NPC hitting a player is cancelled unless the two are arena opponents or have
      // recent aggro. It is also cancelled when the NPC has no owner found, when the player is its
      // owner, or when the player is protected.
      if (sourceSquad != null && target instanceof ServerPlayerEntity) {
         ServerPlayerEntity owner = ownerOf(sourceSquad);
         ServerPlayerEntity victim = (ServerPlayerEntity)target;
         return owner == null
            || owner == victim
            || areProtectedPartyAllies(owner, victim)
            || VillagePvpProtectionService.shouldBlockAndNotify(owner, victim)
            || !ShinobiPvpArenaSystem.areOpponents(owner, victim) && !hasRecentPvpAggro(owner, victim);
      }

      return false;
   }

 /**
  * Records aggro when a player, or a player's squad NPC, takes damage traced to another player.
  * Self-damage, protected allies and village-protected pairs record nothing.
  */
 private static void markPvpAggroFromDamage(DamageSource source, LivingEntity target, ServerWorld world) {
      if (source == null || target == null || world == null) {
         return;
      }

      ServerPlayerEntity victim = null;
      if (target instanceof ServerPlayerEntity) {
         victim = (ServerPlayerEntity)target;
      } else if (target instanceof ShinobiNpcEntity.CustomEntity && isSquadNpc(target)) {
         victim = ownerOf((ShinobiNpcEntity.CustomEntity)target);
      }
      if (victim == null) {
         return;
      }

      ServerPlayerEntity attacker = ShinobiPartyRelations.resolveResponsiblePlayer(source.func_76346_g(), world);
      if (attacker == null) {
         attacker = ShinobiPartyRelations.resolveResponsiblePlayer(source.func_76364_f(), world);
      }
      if (attacker == null || attacker == victim) {
         return;
      }
      if (areProtectedPartyAllies(attacker, victim) || VillagePvpProtectionService.shouldBlock(attacker, victim)) {
         return;
      }

      markRecentPvpAggro(attacker, victim);
   }

 /**
  * Arena opponents never count as allies, even in the same party.
  */
 private static boolean areProtectedPartyAllies(@Nullable ServerPlayerEntity first, @Nullable ServerPlayerEntity second) {
      return first != null
         && second != null
         && !ShinobiPvpArenaSystem.areOpponents(first, second)
         && ShinobiPartyManager.areInSameParty(first, second);
   }

 /**
  * Writes both directions with one expiry, 600 ticks after the first player's world time, so
  * either side's squad may engage the other.
  */
 private static void markRecentPvpAggro(@Nullable ServerPlayerEntity first, @Nullable ServerPlayerEntity second) {
      if (first == null || second == null || first == second || first.field_70170_p == null) {
         return;
      }

      long until = first.field_70170_p.func_82737_E() + OPEN_WORLD_PVP_AGGRO_TICKS;
      putAggro(first.func_110124_au(), second.func_110124_au(), until);
      putAggro(second.func_110124_au(), first.func_110124_au(), until);
   }

 private static void putAggro(UUID first, UUID second, long until) {
      Map<UUID, Long> map = OPEN_WORLD_PVP_AGGRO.get(first);
      if (map == null) {
         map = new HashMap<>();
         OPEN_WORLD_PVP_AGGRO.put(first, map);
      }
      map.put(second, until);
   }

 /**
  * Expiry is checked against the first player's world time. An expired entry is removed on this
  * read, so the map only shrinks when looked up.
  */
 private static boolean hasRecentPvpAggro(@Nullable ServerPlayerEntity first, @Nullable ServerPlayerEntity second) {
      if (first == null || second == null || first == second || first.field_70170_p == null) {
         return false;
      }

      Map<UUID, Long> map = OPEN_WORLD_PVP_AGGRO.get(first.func_110124_au());
      if (map == null) {
         return false;
      }

      Long until = map.get(second.func_110124_au());
      if (until == null) {
         return false;
      }

      if (until <= first.field_70170_p.func_82737_E()) {
         map.remove(second.func_110124_au());
         return false;
      }

      return true;
   }

 /**
  * Leaps toward the leader when at least 13 blocks away (169 squared), at most once per 45 ticks.
  * The push is 1.55, or 1.95 beyond 26 blocks (676). The NPC keeps 18% of its horizontal speed and
  * gets a 0.66 lift.
  */
 private static void tryChakraJumpToLeader(ServerPlayerEntity leader, ShinobiNpcEntity.CustomEntity npc) {
      if (leader == null || npc == null || !(npc.field_70170_p instanceof ServerWorld) || !npc.func_70089_S()) {
         return;
      }

      double distanceSq = npc.func_70068_e(leader);
      if (distanceSq < 169.0D) {
         return;
      }

      ServerWorld world = (ServerWorld)npc.field_70170_p;
      long now = world.func_82737_E();
      CompoundNBT data = npc.getPersistentData();
      if (data.func_74763_f(NEXT_SQUAD_JUMP_UNTIL_KEY) > now) {
         return;
      }

      Vector3d direction = new Vector3d(leader.func_226277_ct_() - npc.func_226277_ct_(), 0.0D, leader.func_226281_cx_() - npc.func_226281_cx_());
      // A leader straight above or below gives no horizontal direction, so no jump is made.
      if (direction.func_189985_c() < 1.0E-5D) {
         return;
      }

      Vector3d normalized = direction.func_72432_b();
      Vector3d current = npc.func_213322_ci();
      double push = distanceSq > 676.0D ? 1.95D : 1.55D;
      npc.func_213293_j(
         current.field_72450_a * 0.18D + normalized.field_72450_a * push,
         0.66D + Math.max(0.0D, current.field_72448_b) * 0.12D,
         current.field_72449_c * 0.18D + normalized.field_72449_c * push
      );
      npc.field_70133_I = true;
      npc.field_70143_R = 0.0F;
      data.func_74772_a(NEXT_SQUAD_JUMP_UNTIL_KEY, now + RETREAT_CHAKRA_JUMP_COOLDOWN_TICKS);
      JutsuVisualBurstNetwork.send(world, 14, npc.func_213303_ch(), new Vector3d(0.0D, 1.0D, 0.0D), 0.45F, 0, world.field_73012_v.nextInt(), 64.0D);
   }

 /**
  * While the owner's deployed squad is set to RETREAT, a damaged squad NPC may swap with a log
  * instead of taking the hit: damage is zeroed and the NPC teleports behind the leader. The
  * 600-tick cooldown is stamped only when a destination is found, so a failed search can be
  * retried on the next hit.
  */
 private static boolean tryRetreatingSquadSubstitution(ShinobiNpcEntity.CustomEntity npc, LivingHurtEvent event) {
      if (npc == null
         || event == null
         || event.getAmount() <= 0.0F
         || !isSquadNpc(npc)
         || !(npc.field_70170_p instanceof ServerWorld)) {
         return false;
      }

      ServerPlayerEntity leader = ownerOf(npc);
      if (leader == null || !isCommandActive(leader) || !COMMAND_RETREAT.equals(normalizeCommand(getSquadData(leader).func_74779_i("command")))) {
         return false;
      }

      ServerWorld world = (ServerWorld)npc.field_70170_p;
      long now = world.func_82737_E();
      CompoundNBT data = npc.getPersistentData();
      if (data.func_74763_f(SQUAD_SUBSTITUTION_UNTIL_KEY) > now) {
         return false;
      }

      Vector3d destination = findRetreatSubstitutionDestination(world, leader, npc);
      if (destination == null) {
         return false;
      }

      Vector3d original = npc.func_213303_ch();
      data.func_74772_a(SQUAD_SUBSTITUTION_UNTIL_KEY, now + RETREAT_SUBSTITUTION_COOLDOWN_TICKS);
      event.setAmount(0.0F);
      spawnSubstitutionVisuals(world, original, true);
      npc.func_70634_a(destination.field_72450_a, destination.field_72448_b, destination.field_72449_c);
      npc.func_213293_j(0.0D, Math.max(0.12D, npc.func_213322_ci().field_72448_b), 0.0D);
      npc.field_70133_I = true;
      npc.field_70143_R = 0.0F;
      npc.func_70661_as().func_75499_g();
      npc.func_70624_b(null);
      spawnSubstitutionVisuals(world, destination, false);
      return true;
   }

 /**
  * Tries 16 random points 2 to 5 blocks behind the direction the leader faces horizontally, spread
  * up to 2.75 blocks to either side. Each point is snapped to the top of the heightmap, and the
  * first one that passes the world check for the NPC's box moved there is used. Returns null if
  * every try fails.
  */
 @Nullable
 private static Vector3d findRetreatSubstitutionDestination(ServerWorld world, ServerPlayerEntity leader, ShinobiNpcEntity.CustomEntity npc) {
      Vector3d look = flattenedDirection(leader.func_70040_Z(), new Vector3d(0.0D, 0.0D, 1.0D));
      Vector3d side = new Vector3d(-look.field_72449_c, 0.0D, look.field_72450_a);
      for (int attempt = 0; attempt < 16; ++attempt) {
         double behind = 2.0D + world.field_73012_v.nextDouble() * 3.0D;
         double sideOffset = (world.field_73012_v.nextDouble() - 0.5D) * 5.5D;
         Vector3d candidate = leader.func_213303_ch()
            .func_178788_d(look.func_186678_a(behind))
            .func_178787_e(side.func_186678_a(sideOffset));
         BlockPos pos = world.func_205770_a(Heightmap.Type.MOTION_BLOCKING_NO_LEAVES, new BlockPos(candidate.field_72450_a, leader.func_226278_cu_(), candidate.field_72449_c));
         Vector3d destination = new Vector3d((double)pos.func_177958_n() + 0.5D, (double)pos.func_177956_o(), (double)pos.func_177952_p() + 0.5D);
         AxisAlignedBB shifted = npc.func_174813_aQ().func_72317_d(
            destination.field_72450_a - npc.func_226277_ct_(),
            destination.field_72448_b - npc.func_226278_cu_(),
            destination.field_72449_c - npc.func_226281_cx_()
         );
         if (world.func_226665_a__(npc, shifted)) {
            return destination;
         }
      }
      return null;
   }

 /**
  * Only the departure point gets a falling log, spawned 4 blocks up. Both points get smoke and
  * sound. An unregistered custom sound falls back to a vanilla one.
  */
 private static void spawnSubstitutionVisuals(ServerWorld world, Vector3d position, boolean spawnLog) {
      if (spawnLog) {
         SubstitutionJutsuSystem.SubstitutionLogEntity log = new SubstitutionJutsuSystem.SubstitutionLogEntity(SubstitutionJutsuSystem.SUBSTITUTION_LOG, world);
         log.func_70107_b(position.field_72450_a, position.field_72448_b + 4.0D, position.field_72449_c);
         world.func_217376_c(log);
      }
      NpcPathingStandard.smoke(world, position, false);
      SoundEvent sound = IceeramenModElements.sounds.get(SUBSTITUTION_SOUND);
      world.func_184148_a(null, position.field_72450_a, position.field_72448_b, position.field_72449_c, sound == null ? SoundEvents.field_187534_aX : sound, SoundCategory.PLAYERS, 0.72F, 1.0F);
   }

 /**
  * Drops the vertical part and normalizes. A look straight up or down falls back to the given
  * vector, or to +Z when that is unusable too.
  */
 private static Vector3d flattenedDirection(Vector3d direction, Vector3d fallback) {
      Vector3d flat = direction == null ? Vector3d.field_186680_a : new Vector3d(direction.field_72450_a, 0.0D, direction.field_72449_c);
      if (flat.func_189985_c() < 1.0E-5D) {
         return fallback == null || fallback.func_189985_c() < 1.0E-5D ? new Vector3d(0.0D, 0.0D, 1.0D) : fallback.func_72432_b();
      }
      return flat.func_72432_b();
   }

 private static void despawnSquad(ServerPlayerEntity player, boolean notify) {
      despawnSquad(player, notify, true);
   }

 /**
  * Removes NPCs through their stored links. Only when no member had a link does it fall back to a
  * 96-block sweep. The deployed flag and all links are cleared either way.
  */
 private static void despawnSquad(ServerPlayerEntity player, boolean notify, boolean syncHud) {
      if (player == null || !(player.field_70170_p instanceof ServerWorld)) {
         return;
      }

      CompoundNBT squad = getSquadData(player);
      if (!removeLinkedSquadNpcs(player, squad)) {
         removeNearbyOwnedSquadNpcs(player);
      }
      squad.func_74757_a("deployed", false);
      clearEntityLinks(squad);
      if (syncHud) {
         sendSquadHudSnapshot(player);
      }
      if (notify) {
         player.func_146105_b(new StringTextComponent("Squad recalled."), false);
      }
   }

 /**
  * Returns true when any member had a stored link, even if the entity was not found, for example
  * when unloaded. In that case the caller's area sweep is skipped.
  */
 private static boolean removeLinkedSquadNpcs(ServerPlayerEntity player, CompoundNBT squad) {
      if (player == null || squad == null || !(player.field_70170_p instanceof ServerWorld)) {
         return false;
      }

      ServerWorld world = (ServerWorld)player.field_70170_p;
      boolean hadLinks = false;
      ListNBT arsenal = getArsenal(squad);
      for (int i = 0; i < arsenal.size(); ++i) {
         CompoundNBT member = arsenal.func_150305_b(i);
         if (!member.func_186855_b(ENTITY_UUID_KEY)) {
            continue;
         }

         hadLinks = true;
         Entity entity = world.func_217461_a(member.func_186857_a(ENTITY_UUID_KEY));
         if (entity instanceof ShinobiNpcEntity.CustomEntity
            && isSquadNpc(entity)
            && player.func_110124_au().equals(((ShinobiNpcEntity.CustomEntity)entity).getOwnerUUID())) {
            entity.func_70106_y();
         }
      }
      return hadLinks;
   }

 private static void removeNearbyOwnedSquadNpcs(ServerPlayerEntity player) {
      if (player == null || !(player.field_70170_p instanceof ServerWorld)) {
         return;
      }

      for (ShinobiNpcEntity.CustomEntity npc : ((ServerWorld)player.field_70170_p).func_217357_a(
         ShinobiNpcEntity.CustomEntity.class,
         new AxisAlignedBB(player.func_233580_cy_()).func_186662_g(96.0D)
      )) {
         if (isSquadNpc(npc) && player.func_110124_au().equals(npc.getOwnerUUID())) {
            npc.func_70106_y();
         }
      }
   }

 private static void despawnSlot(ServerPlayerEntity player, int slot) {
      despawnSlots(player, squadSlotMask(slot));
   }

 /**
  * Slot n maps to bit 1 << n, so slots 1, 2 and 3 give 2, 4 and 8. Anything else gives 0, so NPCs
  * with no slot tag never match.
  */
 private static int squadSlotMask(int slot) {
      return slot >= 1 && slot <= MAX_ACTIVE_MEMBERS ? 1 << slot : 0;
   }

 /**
  * Removes the owner's squad NPCs within 192 blocks whose slot tag is in the mask. An empty mask
  * skips the world query.
  */
 private static void despawnSlots(ServerPlayerEntity player, int slotMask) {
      if (player == null || !(player.field_70170_p instanceof ServerWorld)) {
         return;
      }

      if (slotMask == 0) {
         return;
      }

      for (ShinobiNpcEntity.CustomEntity npc : ((ServerWorld)player.field_70170_p).func_217357_a(
         ShinobiNpcEntity.CustomEntity.class,
         new AxisAlignedBB(player.func_233580_cy_()).func_186662_g(192.0D)
      )) {
         int npcSlot = npc.getPersistentData().func_74762_e(NPC_SLOT_KEY);
         if (isSquadNpc(npc) && player.func_110124_au().equals(npc.getOwnerUUID())
            && (slotMask & squadSlotMask(npcSlot)) != 0) {
            npc.func_70106_y();
         }
      }
   }

 private static void clearEntityLinks(CompoundNBT squad) {
      ListNBT arsenal = getArsenal(squad);
      for (int i = 0; i < arsenal.size(); ++i) {
         arsenal.func_150305_b(i).func_82580_o(ENTITY_UUID_KEY);
      }
   }

 @Nullable
 private static ShinobiNpcEntity.CustomEntity findSquadNpc(ServerPlayerEntity player, CompoundNBT member) {
      return findSquadNpc(player, member, null);
   }

 /**
  * Finds a member's NPC in three steps. First the stored UUID, accepted only when owner and member
  * id match. Then the given map, which is authoritative: a miss clears the link. Last, with no
  * map, a 192-block scan. The member's link is updated to whatever is found, or cleared.
  */
 @Nullable
 private static ShinobiNpcEntity.CustomEntity findSquadNpc(
      ServerPlayerEntity player,
      CompoundNBT member,
      @Nullable Map<String, ShinobiNpcEntity.CustomEntity> liveNpcs
   ) {
      if (player == null || member == null || !(player.field_70170_p instanceof ServerWorld)) {
         return null;
      }

      ServerWorld world = (ServerWorld)player.field_70170_p;
      String memberId = member.func_74779_i(MEMBER_ID_KEY);
      if (member.func_186855_b(ENTITY_UUID_KEY)) {
         Entity byId = world.func_217461_a(member.func_186857_a(ENTITY_UUID_KEY));
         if (byId instanceof ShinobiNpcEntity.CustomEntity && isSquadNpc(byId) && byId.func_70089_S()) {
            ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity)byId;
            if (player.func_110124_au().equals(npc.getOwnerUUID())
               && memberId.equals(npc.getPersistentData().func_74779_i(NPC_MEMBER_ID_KEY))) {
               return npc;
            }
         }
      }
      if (liveNpcs != null) {
         ShinobiNpcEntity.CustomEntity npc = liveNpcs.get(memberId);
         if (npc != null && npc.func_70089_S()) {
            member.func_186854_a(ENTITY_UUID_KEY, npc.func_110124_au());
            return npc;
         }
         member.func_82580_o(ENTITY_UUID_KEY);
         return null;
      }

      for (ShinobiNpcEntity.CustomEntity npc : world.func_217357_a(
         ShinobiNpcEntity.CustomEntity.class,
         new AxisAlignedBB(player.func_233580_cy_()).func_186662_g(192.0D)
      )) {
         if (isSquadNpc(npc)
            && player.func_110124_au().equals(npc.getOwnerUUID())
            && memberId.equals(npc.getPersistentData().func_74779_i(NPC_MEMBER_ID_KEY))) {
            member.func_186854_a(ENTITY_UUID_KEY, npc.func_110124_au());
            return npc;
         }
      }

      member.func_82580_o(ENTITY_UUID_KEY);
      return null;
   }

 /**
  * Indexes the owner's live, non-clone squad NPCs by member id within the range (at least 16
  * blocks). When several claim one id, isPreferredSquadNpc picks the one kept.
  */
 private static Map<String, ShinobiNpcEntity.CustomEntity> collectLiveSquadNpcs(ServerPlayerEntity player, double range) {
      Map<String, ShinobiNpcEntity.CustomEntity> out = new HashMap<>();
      if (player == null || !(player.field_70170_p instanceof ServerWorld)) {
         return out;
      }

      AxisAlignedBB box = new AxisAlignedBB(player.func_233580_cy_()).func_186662_g(Math.max(16.0D, range));
      for (ShinobiNpcEntity.CustomEntity npc : ((ServerWorld)player.field_70170_p).func_217357_a(ShinobiNpcEntity.CustomEntity.class, box)) {
         if (!isSquadNpc(npc) || !npc.func_70089_S() || !player.func_110124_au().equals(npc.getOwnerUUID())) {
            continue;
         }
         if (npc.getPersistentData().func_74767_n("iceeramen_squad_shadow_clone")) {
            continue;
         }
         String memberId = npc.getPersistentData().func_74779_i(NPC_MEMBER_ID_KEY);
         if (memberId.isEmpty()) {
            continue;
         }
         ShinobiNpcEntity.CustomEntity current = out.get(memberId);
         if (current == null || isPreferredSquadNpc(player, npc, current)) {
            out.put(memberId, npc);
         }
      }
      return out;
   }

 private static Map<String, ShinobiNpcEntity.CustomEntity> collectLinkedSquadNpcs(ServerPlayerEntity player, CompoundNBT squad) {
      return collectLinkedSquadNpcs(player, squad, indexActiveMembers(squad));
   }

 /**
  * Indexes live NPCs by member id using only stored UUIDs, so nothing is scanned. A link that
  * points at a missing, dead, foreign or mismatched entity is cleared from the member.
  */
 private static Map<String, ShinobiNpcEntity.CustomEntity> collectLinkedSquadNpcs(
      ServerPlayerEntity player,
      CompoundNBT squad,
      CompoundNBT[] activeMembers
   ) {
      Map<String, ShinobiNpcEntity.CustomEntity> out = new HashMap<>();
      if (player == null
         || squad == null
         || activeMembers == null
         || !(player.field_70170_p instanceof ServerWorld)) {
         return out;
      }

      ServerWorld world = (ServerWorld)player.field_70170_p;
      for (int slot = 1; slot <= MAX_ACTIVE_MEMBERS; ++slot) {
         CompoundNBT member = activeMembers[slot];
         if (member == null || !member.func_186855_b(ENTITY_UUID_KEY)) {
            continue;
         }

         Entity entity = world.func_217461_a(member.func_186857_a(ENTITY_UUID_KEY));
         if (!(entity instanceof ShinobiNpcEntity.CustomEntity) || !entity.func_70089_S()) {
            member.func_82580_o(ENTITY_UUID_KEY);
            continue;
         }

         ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity)entity;
         String memberId = member.func_74779_i(MEMBER_ID_KEY);
         if (memberId.isEmpty()
            || !isSquadNpc(npc)
            || !player.func_110124_au().equals(npc.getOwnerUUID())
            || npc.getPersistentData().func_74767_n("iceeramen_squad_shadow_clone")
            || !memberId.equals(npc.getPersistentData().func_74779_i(NPC_MEMBER_ID_KEY))) {
            member.func_82580_o(ENTITY_UUID_KEY);
            continue;
         }

         out.put(memberId, npc);
      }

      return out;
   }

 /**
  * Slot-indexed view of the active members, with index 0 unused. As in findActiveMemberBySlot, the
  * first arsenal entry to claim a slot wins.
  */
 private static CompoundNBT[] indexActiveMembers(CompoundNBT squad) {
      CompoundNBT[] activeMembers = new CompoundNBT[MAX_ACTIVE_MEMBERS + 1];
      if (squad == null) {
         return activeMembers;
      }

      ListNBT arsenal = getArsenal(squad);
      for (int index = 0; index < arsenal.size(); ++index) {
         CompoundNBT member = arsenal.func_150305_b(index);
         int slot = activeSlot(member);
         if (slot >= 1 && slot <= MAX_ACTIVE_MEMBERS && activeMembers[slot] == null) {
            activeMembers[slot] = member;
         }
      }
      return activeMembers;
   }

 private static int countLivingSquadNpcs(ServerPlayerEntity player) {
      if (player == null || !(player.field_70170_p instanceof ServerWorld)) {
         return 0;
      }

      return countLivingSquadNpcs(player, getSquadData(player), null);
   }

 private static int countLivingSquadNpcs(
      ServerPlayerEntity player,
      CompoundNBT squad,
      @Nullable Map<String, ShinobiNpcEntity.CustomEntity> liveNpcs
   ) {
      if (player == null || !(player.field_70170_p instanceof ServerWorld) || squad == null) {
         return 0;
      }
      int count = 0;
      for (int slot = 1; slot <= MAX_ACTIVE_MEMBERS; ++slot) {
         CompoundNBT member = findActiveMemberBySlot(squad, slot);
         ShinobiNpcEntity.CustomEntity npc = member == null ? null : findSquadNpc(player, member, liveNpcs);
         if (npc != null && npc.func_70089_S()
            && !npc.getPersistentData().func_74767_n("iceeramen_squad_shadow_clone")
            && !isMemberDowned(player, member)) {
            ++count;
         }
      }
      return count;
   }

 @Nullable
 private static ShinobiNpcEntity.CustomEntity asSquadNpc(@Nullable Entity entity) {
      return entity instanceof ShinobiNpcEntity.CustomEntity && isSquadNpc(entity) ? (ShinobiNpcEntity.CustomEntity)entity : null;
   }

 /**
  * Looks the owner UUID up in the server's player list. Null when the NPC has no owner or the
  * owner is not found there.
  */
 @Nullable
 private static ServerPlayerEntity ownerOf(ShinobiNpcEntity.CustomEntity npc) {
      if (npc == null || !(npc.field_70170_p instanceof ServerWorld) || npc.getOwnerUUID() == null) {
         return null;
      }
      return ((ServerWorld)npc.field_70170_p).func_73046_m().func_184103_al().func_177451_a(npc.getOwnerUUID());
   }

 /**
  * A null owner never matches, so two unowned squad NPCs are not treated as one squad.
  */
 private static boolean sameSquadOwner(ShinobiNpcEntity.CustomEntity first, ShinobiNpcEntity.CustomEntity second) {
      return first != null && second != null && first.getOwnerUUID() != null && first.getOwnerUUID().equals(second.getOwnerUUID());
   }

 /**
  * An empty or missing team id never matches, so only tagged NPCs share a team.
  */
 private static boolean sameEncounterTeam(ShinobiNpcEntity.CustomEntity first, ShinobiNpcEntity.CustomEntity second) {
      if (first == null || second == null) {
         return false;
      }
      String firstTeam = first.getEncounterTeamId();
      return firstTeam != null && !firstTeam.isEmpty() && firstTeam.equals(second.getEncounterTeamId());
   }

 /**
  * Only the exact texts ATTACK and RETREAT are kept. Every other value, null included, becomes
  * FOLLOW.
  */
 private static String normalizeCommand(String command) {
      if (COMMAND_ATTACK.equals(command)) {
         return COMMAND_ATTACK;
      }
      if (COMMAND_RETREAT.equals(command)) {
         return COMMAND_RETREAT;
      }
      return COMMAND_FOLLOW;
   }

 private static String commandLabel(String command) {
      if (COMMAND_ATTACK.equals(command)) {
         return "Attack";
      }
      if (COMMAND_RETREAT.equals(command)) {
         return "Retreat";
      }
      return "Follow";
   }

 /**
  * Forces any slot number into 1..3, so bad input still points at a real slot.
  */
 private static int clampSlot(int slot) {
      return Math.max(1, Math.min(MAX_ACTIVE_MEMBERS, slot));
   }
}
