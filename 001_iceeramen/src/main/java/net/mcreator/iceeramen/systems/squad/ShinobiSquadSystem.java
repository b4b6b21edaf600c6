/*
 * Runs a Jonin player's permanent NPC squad. Squad state lives in a compound under "squad" inside
 * the player's build data. Members move from generated candidates into an arsenal and up to three
 * active slots, and active members are spawned as live NPCs that follow FOLLOW, ATTACK or RETREAT
 * orders each player tick. A member points to its NPC through a stored entity UUID, the NPC points
 * back through member-id and slot tags in its persistent data, and most lookups try the UUID link
 * before scanning around the player. Public entry points call ensureInitialized first, which
 * migrates any compound not at version 4 and fills missing keys; Forge damage events decide which
 * hits are cancelled or forced through and record two-way open-world PvP aggro in a static
 * in-memory map.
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
import net.mcreator.iceeramen.systems.jutsu.CombatControlStatusSystem;
import net.mcreator.iceeramen.systems.jutsu.ShacklingStakesStatusSystem;
import net.mcreator.iceeramen.systems.jutsu.SubstitutionJutsuSystem;
import net.mcreator.iceeramen.systems.missions.NpcJutsuRegistry;
import net.mcreator.iceeramen.systems.missions.NpcTacticalSpacingController;
import net.mcreator.iceeramen.systems.missions.ShinobiEncounterSpawner;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplate;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplateRegistry;
import net.mcreator.iceeramen.systems.missions.ShinobiPvpArenaSystem;
import net.mcreator.iceeramen.systems.movement.ChakraClimbSystem;
import net.mcreator.iceeramen.systems.movement.ChakraWaterWalkSystem;
import net.mcreator.iceeramen.systems.party.ShinobiPartyManager;
import net.mcreator.iceeramen.systems.party.ShinobiPartyRelations;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.mcreator.iceeramen.systems.progression.IceeMenuSnapshotScheduler;
import net.mcreator.iceeramen.systems.progression.ProgressionSystem;
import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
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
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Forge registers the static methods marked with SubscribeEvent on the mod event bus; the
 * remaining public methods are entry points called directly with a server player.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class ShinobiSquadSystem {
    /**
     * Weak keys let an entry go away once its NPC is no longer referenced elsewhere, so removed or
     * unloaded NPCs do not keep cached lists alive.
     */
    private static final Map<ShinobiNpcEntity.CustomEntity, CachedNpcLoadout> NPC_LOADOUT_CACHE =
            new WeakHashMap<>();

    /**
     * Pairs the fingerprint and length of the stored id list with the already filtered,
     * unmodifiable loadout that resolveNpcLoadout returns while both still match.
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
     * Encounter type given to spawned squad NPCs; isSquadNpc treats an NPC as part of a squad
     * purely by this value.
     */
    public static final String ENCOUNTER_PERMANENT_SQUAD = "jonin_permanent_squad";

    /**
     * Stored under the squad "command" key; normalizeCommand maps any other text, including null
     * and a different letter case, to FOLLOW.
     */
    public static final String COMMAND_FOLLOW = "FOLLOW";
    public static final String COMMAND_ATTACK = "ATTACK";
    public static final String COMMAND_RETREAT = "RETREAT";

    /**
     * String list on the NPC's persistent data holding its jutsu ids, written at spawn and on
     * level-up and read back through resolveNpcLoadout.
     */
    public static final String NPC_DYNAMIC_LOADOUT_KEY = "iceeramen_squad_loadout";

    /**
     * Keys inside the squad compound. The arsenal list holds every owned member; the roster list
     * is only reset during migration and is not read for membership.
     */
    private static final String SQUAD_KEY = "squad";
    private static final String ROSTER_KEY = "roster";
    private static final String ARSENAL_KEY = "arsenal";
    private static final String ACTIVE_SLOTS_KEY = "active_slots";
    private static final String CANDIDATES_KEY = "candidates";
    private static final String SQUAD_TOKENS_KEY = "squad_tokens";
    private static final String SQUAD_REROLLS_KEY = "squad_rerolls";
    private static final String INITIAL_JONIN_SQUAD_GRANTED_KEY = "initial_jonin_squad_granted";
    private static final String SKIN_POOL_VERSION_KEY = "skin_pool_version";
    private static final String SQUAD_VERSION_KEY = "squad_version";
    private static final String COMMAND_KEY = "command";
    private static final String DEPLOYED_KEY = "deployed";

    private static final String MEMBER_ID_KEY = "member_id";

    /**
     * Member-side link to its spawned NPC; lookups drop it whenever the entity no longer resolves
     * as that member's live squad NPC.
     */
    private static final String ENTITY_UUID_KEY = "entity_uuid";
    private static final String STATUS_KEY = "status";
    private static final String DOWNED_UNTIL_KEY = "downed_until";
    /**
     * Keys written on the NPC's persistent data so an entity can be traced back to its member by
     * id, with the slot number as a fallback.
     */
    private static final String NPC_MEMBER_ID_KEY = "iceeramen_squad_member_id";
    private static final String NPC_SLOT_KEY = "iceeramen_squad_slot";
    private static final String NPC_ROLE_KEY = "iceeramen_squad_role";

    /**
     * Per-NPC cooldown deadlines, each holding the world tick before which the action is skipped.
     */
    private static final String NEXT_SQUAD_JUMP_UNTIL_KEY = "iceeramen_squad_next_jump";
    private static final String SQUAD_SUBSTITUTION_UNTIL_KEY = "iceeramen_squad_substitution_until";
    private static final String NEXT_SUPPORT_HEAL_UNTIL_KEY = "iceeramen_squad_next_support_heal";
    private static final String NEXT_COMBO_SCAN_UNTIL_KEY = "iceeramen_squad_next_combo_scan";
    /**
     * Kept on the owner's persistent data; until world time passes this tick, onPlayerTick sends a
     * HUD snapshot every tick instead of every fifth.
     */
    private static final String HEALTH_SYNC_UNTIL_KEY = "iceeramen_squad_health_sync_until";
    private static final String NEXT_DEPLOY_AFTER_KEY = "next_deploy_after";
    private static final String NPC_LAST_HUD_HEALTH_KEY = "iceeramen_squad_last_hud_health";
    private static final String NPC_LAST_HUD_MAX_HEALTH_KEY = "iceeramen_squad_last_hud_max_health";
    private static final String NPC_LAST_HUD_SYNC_TICK_KEY = "iceeramen_squad_last_hud_sync_tick";
    /**
     * Last world tick each periodic cleanup ran for this player, read by shouldRunPeriodic; zero
     * means it has not run yet.
     */
    private static final String LAST_SHADOW_CLEANUP_TICK_KEY = "iceeramen_squad_last_shadow_cleanup_tick";
    private static final String LAST_DUPLICATE_CLEANUP_TICK_KEY = "iceeramen_squad_last_duplicate_cleanup_tick";
    /**
     * Per-NPC target caches: the chosen entity UUID, the tick until which it may be reused, and
     * for combat targets the command it was chosen under.
     */
    private static final String NPC_TARGET_CACHE_UUID_KEY = "iceeramen_squad_target_cache_uuid";
    private static final String NPC_TARGET_CACHE_UNTIL_KEY = "iceeramen_squad_target_cache_until";
    private static final String NPC_TARGET_CACHE_COMMAND_KEY = "iceeramen_squad_target_cache_command";
    private static final String NPC_HEAL_TARGET_CACHE_UUID_KEY = "iceeramen_squad_heal_target_cache_uuid";
    private static final String NPC_HEAL_TARGET_CACHE_UNTIL_KEY = "iceeramen_squad_heal_target_cache_until";

    /**
     * Three active slots and three candidate slots. At 20 ticks per second, a knockout lasts 2,400
     * ticks (two minutes) and the redeploy lockout 3,600 ticks, the three minutes named in the
     * damage message.
     */
    private static final int MAX_MEMBERS = 3;
    private static final int MAX_ACTIVE_MEMBERS = 3;
    private static final int CANDIDATE_COUNT = 3;
    private static final int SQUAD_XP_SHARE_RANGE = 48;
    private static final int KNOCKOUT_TICKS = 20 * 120;
    private static final int REDEPLOY_LOCKOUT_TICKS = 20 * 180;
    private static final int SQUAD_HEALTH_SYNC_INTERVAL_TICKS = 5;
    private static final int SQUAD_HEALTH_HURT_SYNC_TICKS = 3;
    private static final int RETREAT_SUBSTITUTION_COOLDOWN_TICKS = 600;
    private static final int RETREAT_CHAKRA_JUMP_COOLDOWN_TICKS = 45;
    private static final int SUPPORT_HEAL_COOLDOWN_TICKS = 240;
    private static final int SUPPORT_HEAL_SCAN_INTERVAL_TICKS = 8;
    private static final int TEAM_COMBO_SCAN_INTERVAL_TICKS = 10;
    private static final int SQUAD_SHADOW_CLEANUP_INTERVAL_TICKS = 20;
    private static final int SQUAD_DUPLICATE_CLEANUP_INTERVAL_TICKS = 40;
    private static final int SQUAD_TARGET_CACHE_TICKS = 5;
    /**
     * 600 ticks, so a PvP aggro mark lasts 30 seconds from the latest qualifying hit.
     */
    private static final int OPEN_WORLD_PVP_AGGRO_TICKS = 20 * 30;
    /**
     * Looked up in the mod's sound table when a substitution plays; a stock sound is used when the
     * lookup is empty.
     */
    private static final ResourceLocation SUBSTITUTION_SOUND =
            new ResourceLocation("iceeramen", "substitution");
    /**
     * Maps a player UUID to a map from the other player's UUID to an expiry tick. Entries are
     * written for both directions and are not saved with the world. An expired entry is removed
     * only when hasRecentPvpAggro reads it.
     */
    private static final Map<UUID, Map<UUID, Long>> OPEN_WORLD_PVP_AGGRO = new HashMap<>();
    /**
     * Template ids that isSquadTemplateId accepts besides the generated-member template.
     */
    private static final String[] COMPATIBILITY_SQUAD_TEMPLATE_IDS = new String[] {
            "squad_balanced_genin",
            "squad_fire_striker",
            "squad_water_pressure",
            "squad_wind_scout",
            "squad_lightning_skirmisher",
            "squad_control_trainee"
    };

    /**
     * Order matters: allocateSquadLevelStat keeps the first of equally scored stats, and
     * updateEffectiveStats walks the stats in this order.
     */
    private static final String[] STAT_KEYS = new String[] {
            "strength",
            "agility",
            "fortitude",
            "chakra",
            "genjutsu",
            "medical"
    };

    /**
     * Holds only static state and methods, so no instances are made.
     */
    private ShinobiSquadSystem() {
    }

    /**
     * Client-side worlds are skipped. Otherwise data is initialized, the one-time starter squad is
     * granted, and deployed NPCs are removed silently when the player lacks the Jonin rank or is
     * in a restricted mode.
     */
    public static void onLifecycleSync(ServerPlayerEntity player) {
        if (player == null || player.field_70170_p == null || player.field_70170_p.func_201670_d()) {
            return;
        }
        ensureInitialized(player);
        grantInitialJoninSquadIfNeeded(player);
        if (!isUnlocked(player) || isRestrictedForSquad(player)) {
            despawnSquad(player, false);
        }
    }

    /**
     * Removes the squad NPCs without a chat message so they are not left in the world without an
     * online owner.
     */
    public static void onPlayerLoggedOut(ServerPlayerEntity player) {
        if (player != null) {
            despawnSquad(player, false);
        }
    }

    /**
     * Expired knockouts are cleared before the deployed check. Loss of rank or a restricted mode
     * recalls the squad with a message, and only after that do the squad AI and the HUD refresh
     * run.
     */
    public static void onPlayerTick(ServerPlayerEntity player) {
        if (player == null || player.field_70170_p == null || player.field_70170_p.func_201670_d()) {
            return;
        }
        ensureInitialized(player);
        updateRecoveryStates(player);
        CompoundNBT squad = getSquadData(player);
        if (!squad.func_74767_n(DEPLOYED_KEY)) {
            return;
        }
        if (!isUnlocked(player) || isRestrictedForSquad(player)) {
            despawnSquad(player, true);
            return;
        }
        tickDeployedSquad(player, squad);
        // The pending-sync check comes first, so its window is consumed and cleared on every tick
        // it runs. Otherwise the HUD goes out when the player's tick counter is a multiple of
        // five, for example at 10, 15 and 20.
        if (consumePendingHealthSync(player) || player.field_70173_aa % SQUAD_HEALTH_SYNC_INTERVAL_TICKS == 0) {
            sendSquadHudSnapshot(player);
        }
    }

    /**
     * Builds the full squad-panel snapshot. roster_count and active_count both count members
     * holding an active slot. can_deploy repeats toggleDeploy's conditions: unlocked, at least one
     * active non-downed member, not deployed, not restricted and no lockout left.
     */
    public static CompoundNBT createSnapshot(ServerPlayerEntity player) {
        ensureInitialized(player);
        updateRecoveryStates(player);
        CompoundNBT squad = getSquadData(player);
        CompoundNBT snapshot = new CompoundNBT();
        boolean unlocked = isUnlocked(player);
        snapshot.func_74757_a("unlocked", unlocked);
        snapshot.func_74757_a("deployed", squad.func_74767_n(DEPLOYED_KEY));
        snapshot.func_74757_a("restricted", isRestrictedForSquad(player));
        snapshot.func_74778_a("command", normalizeCommand(squad.func_74779_i(COMMAND_KEY)));
        snapshot.func_74768_a("squad_version", squad.func_74762_e(SQUAD_VERSION_KEY));
        snapshot.func_74768_a("max_members", MAX_MEMBERS);
        snapshot.func_74768_a("max_active_members", MAX_ACTIVE_MEMBERS);
        snapshot.func_74768_a("squad_tokens", getSquadTokens(squad));
        snapshot.func_74768_a("squad_rerolls", getSquadRerolls(squad));
        snapshot.func_74768_a("roster_count", countActiveMembers(squad));
        snapshot.func_74768_a("active_count", countActiveMembers(squad));
        snapshot.func_74768_a("arsenal_count", getArsenal(squad).size());
        snapshot.func_74757_a("has_roster", countActiveMembers(squad) > 0);
        int deployCooldownSeconds = getDeployCooldownSeconds(player, squad);
        snapshot.func_74757_a("deploy_locked", deployCooldownSeconds > 0);
        snapshot.func_74768_a("deploy_cooldown_seconds", deployCooldownSeconds);
        snapshot.func_74757_a("can_deploy", unlocked
                && countReadyRoster(player, squad) > 0
                && !squad.func_74767_n(DEPLOYED_KEY)
                && !isRestrictedForSquad(player)
                && deployCooldownSeconds <= 0);
        snapshot.func_74757_a("can_despawn", squad.func_74767_n(DEPLOYED_KEY));
        snapshot.func_218657_a("roster", createRosterSnapshot(player, squad));
        snapshot.func_218657_a("arsenal", createArsenalSnapshot(player, squad));
        snapshot.func_218657_a("active_slots", getActiveSlots(squad).func_74737_b());
        snapshot.func_218657_a("candidates", squad.func_150295_c(CANDIDATES_KEY, 10).func_74737_b());
        // The 192-block scan is done once and shared by the health list and the alive count, so
        // each slot does not run its own area search; an undeployed squad skips the scan.
        Map<String, ShinobiNpcEntity.CustomEntity> liveNpcs = squad.func_74767_n(DEPLOYED_KEY)
                ? collectLiveSquadNpcs(player, 192)
                : Collections.emptyMap();
        snapshot.func_218657_a("member_health", createHealthSnapshot(player, squad, liveNpcs));
        snapshot.func_74768_a("members_alive", countLivingSquadNpcs(player, squad, liveNpcs));
        return snapshot;
    }

    /**
     * Lighter HUD payload that resolves NPCs only through stored entity UUID links. It reports the
     * squad as not deployed while the player is locked or restricted, even if the stored flag is
     * still set.
     */
    public static CompoundNBT createHudSnapshot(ServerPlayerEntity player) {
        CompoundNBT hud = new CompoundNBT();
        if (player == null || player.field_70170_p == null || player.field_70170_p.func_201670_d()) {
            hud.func_74757_a("deployed", false);
            return hud;
        }
        ensureInitialized(player);
        updateRecoveryStates(player);
        CompoundNBT squad = getSquadData(player);
        boolean deployed = squad.func_74767_n(DEPLOYED_KEY)
                && isUnlocked(player)
                && !isRestrictedForSquad(player);
        Map<String, ShinobiNpcEntity.CustomEntity> liveNpcs = deployed
                ? collectLinkedSquadNpcs(player, squad)
                : Collections.emptyMap();
        hud.func_74757_a("deployed", deployed);
        hud.func_74778_a("command", normalizeCommand(squad.func_74779_i(COMMAND_KEY)));
        hud.func_74768_a("roster_count", countActiveMembers(squad));
        hud.func_74768_a("members_alive", deployed ? countLivingSquadNpcs(player, squad, liveNpcs) : 0);
        hud.func_218657_a("member_health", deployed ? createHealthSnapshot(player, squad, liveNpcs) : emptyHealthSnapshot());
        return hud;
    }

    private static void sendSquadHudSnapshot(ServerPlayerEntity player) {
        IceeMenuNetwork.sendSquadHudHealth(player, createHudSnapshot(player));
    }

    /**
     * Three "Away" placeholder rows with no entity id; a max health of 1 keeps the health-to-max
     * ratio defined for readers of the list.
     */
    private static ListNBT emptyHealthSnapshot() {
        ListNBT out = new ListNBT();
        for (int slot = 1; slot <= MAX_ACTIVE_MEMBERS; slot++) {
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

    public static boolean isSquadNpc(@Nullable Entity entity) {
        return entity instanceof ShinobiNpcEntity.CustomEntity
                && ENCOUNTER_PERMANENT_SQUAD.equals(((ShinobiNpcEntity.CustomEntity) entity).getEncounterType());
    }

    /**
     * Accepts the generated-member template id or any compatibility id; any other id, null
     * included, returns false.
     */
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
     * Reads the clan root and branch that spawnMember copied onto the NPC from its member; both
     * must match for true.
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
     * Tag type 8 reads the list as strings. Non-squad NPCs and empty lists give the fallback.
     * Otherwise ids unknown to NpcJutsuRegistry are dropped; if none remain, the cache entry is
     * removed and the fallback returned.
     */
    public static List<String> resolveNpcLoadout(ShinobiNpcEntity.CustomEntity npc, List<String> fallback) {
        if (npc == null || !isSquadNpc(npc)) {
            return fallback;
        }
        ListNBT list = npc.getPersistentData().func_150295_c(NPC_DYNAMIC_LOADOUT_KEY, 8);
        if (list.isEmpty()) {
            return fallback;
        }
        // The cached result is reused while the stored id list is unchanged.
        int fingerprint = 1;
        // Same recurrence as a Java list hash: for a single id "a", 31 * 1 + 97 gives 128.
        for (int i = 0; i < list.size(); i++) {
            fingerprint = 31 * fingerprint + list.func_150307_f(i).hashCode();
        }
        CachedNpcLoadout cached = NPC_LOADOUT_CACHE.get(npc);
        // Checking the length next to the hash lowers the chance that a different list with an
        // equal hash returns a stale loadout.
        if (cached != null && cached.fingerprint == fingerprint && cached.size == list.size()) {
            return cached.loadout;
        }
        ArrayList<String> resolved = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            String id = list.func_150307_f(i);
            if (id != null && !id.isEmpty() && NpcJutsuRegistry.find(id) != null) {
                resolved.add(id);
            }
        }
        if (resolved.isEmpty()) {
            NPC_LOADOUT_CACHE.remove(npc);
            return fallback;
        }
        List<String> immutable = Collections.unmodifiableList(resolved);
        NPC_LOADOUT_CACHE.put(npc, new CachedNpcLoadout(fingerprint, list.size(), immutable));
        return immutable;
    }

    /**
     * Rerolling all candidates costs one reroll per slot, three in total, and also replaces
     * cleared slots. The panel snapshot is resent on success and on failure so the menu shows
     * current counts.
     */
    public static void rerollCandidates(ServerPlayerEntity player) {
        if (!canUseSquadPanel(player)) {
            sendLockedMessage(player);
            return;
        }
        CompoundNBT squad = getSquadData(player);
        if (!spendSquadRerolls(squad, CANDIDATE_COUNT)) {
            player.func_146105_b(new StringTextComponent("You need 3 Squad Rerolls to reroll all candidates."), false);
            IceeMenuNetwork.sendSnapshot(player, false);
            return;
        }
        squad.func_218657_a(CANDIDATES_KEY, generateCandidates(player));
        IceeMenuNetwork.sendSnapshot(player, false);
    }

    /**
     * The index is checked before anything is spent, so an out-of-range slot costs no reroll.
     */
    public static void rerollCandidate(ServerPlayerEntity player, int candidateIndex) {
        if (!canUseSquadPanel(player)) {
            sendLockedMessage(player);
            return;
        }
        CompoundNBT squad = getSquadData(player);
        if (candidateIndex < 0 || candidateIndex >= CANDIDATE_COUNT) {
            player.func_146105_b(new StringTextComponent("That recruit slot is not available."), false);
            IceeMenuNetwork.sendSnapshot(player, false);
            return;
        }
        if (!spendSquadRerolls(squad, 1)) {
            player.func_146105_b(new StringTextComponent("You need 1 Squad Reroll to scout that candidate slot."), false);
            IceeMenuNetwork.sendSnapshot(player, false);
            return;
        }
        rerollCandidateSlot(player, squad, candidateIndex);
        IceeMenuNetwork.sendSnapshot(player, false);
    }

    /**
     * Tokens are spent before the member is built. The recruit takes the lowest free active slot,
     * or waits in the arsenal when all three are held, and its candidate slot becomes an empty
     * placeholder rather than being refilled.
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
            IceeMenuNetwork.sendSnapshot(player, false);
            return;
        }
        int cost = SquadCandidateGenerator.recruitCost(candidate);
        if (!spendSquadTokens(player, squad, cost)) {
            player.func_146105_b(new StringTextComponent("You need " + cost + " Squad Token"
                    + (cost == 1 ? "" : "s") + " to recruit " + candidate.func_74779_i("name") + "."), false);
            IceeMenuNetwork.sendSnapshot(player, false);
            return;
        }
        // Returns -1 when slots 1 to 3 are all held, which memberFromCandidate turns into slot 0,
        // meaning arsenal only; with slots 1 and 3 taken the result is 2.
        int slot = firstEmptySlot(squad);
        CompoundNBT member = memberFromCandidate(candidate, slot);
        ListNBT arsenal = getArsenal(squad);
        arsenal.add(member);
        squad.func_218657_a(ARSENAL_KEY, arsenal);
        clearCandidateSlot(squad, candidateIndex);
        syncActiveSlotsFromMembers(squad);
        String slotText = slot > 0 ? " and was assigned to slot " + slot : " and is waiting in your arsenal";
        player.func_146105_b(new StringTextComponent(candidate.func_74779_i("name") + " joined your squad" + slotText + "."), false);
        IceeMenuNetwork.sendSnapshot(player, false);
    }

    /**
     * The slot is clamped first, so 0 becomes 1 and 7 becomes 3. Tokens are spent before the NPC
     * in that slot is removed. The previous member stays in the arsenal with slot 0 instead of
     * being deleted.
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
            IceeMenuNetwork.sendSnapshot(player, false);
            return;
        }
        int cost = SquadCandidateGenerator.recruitCost(candidate);
        if (!spendSquadTokens(player, squad, cost)) {
            player.func_146105_b(new StringTextComponent("You need " + cost + " Squad Token"
                    + (cost == 1 ? "" : "s") + " to recruit " + candidate.func_74779_i("name") + "."), false);
            IceeMenuNetwork.sendSnapshot(player, false);
            return;
        }
        // Removes owned squad NPCs within 192 blocks tagged with this slot, whatever member they
        // belong to.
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
        IceeMenuNetwork.sendSnapshot(player, false);
    }

    /**
     * Benches the slot's member, which keeps its arsenal entry and progress with slot 0. When no
     * active member is left, the deployed flag is cleared so the tick loop stops.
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
            squad.func_74757_a(DEPLOYED_KEY, false);
        }
        if (member != null) {
            player.func_146105_b(new StringTextComponent("Squad slot " + slot + " cleared."), false);
        }
        IceeMenuNetwork.sendSnapshot(player, false);
    }

    /**
     * Deletes the member from the arsenal. The loop runs from the end so a removal does not skip
     * the next entry. Every entry sharing the id is removed, and an active one has its slot NPC
     * despawned first.
     */
    public static void dismissMember(ServerPlayerEntity player, String memberId) {
        if (!canUseSquadPanel(player)) {
            sendLockedMessage(player);
            return;
        }
        if (memberId == null || memberId.isEmpty()) {
            IceeMenuNetwork.sendSnapshot(player, false);
            return;
        }
        CompoundNBT squad = getSquadData(player);
        ListNBT arsenal = getArsenal(squad);
        boolean removed = false;
        for (int i = arsenal.size() - 1; i >= 0; i--) {
            CompoundNBT member = arsenal.func_150305_b(i);
            if (memberId.equals(member.func_74779_i(MEMBER_ID_KEY))) {
                int slot = activeSlot(member);
                if (slot > 0) {
                    despawnSlot(player, slot);
                }
                arsenal.remove(i);
                removed = true;
            }
        }
        squad.func_218657_a(ARSENAL_KEY, arsenal);
        syncActiveSlotsFromMembers(squad);
        if (countActiveMembers(squad) <= 0) {
            squad.func_74757_a(DEPLOYED_KEY, false);
        }
        if (removed) {
            player.func_146105_b(new StringTextComponent("Squad member released from your arsenal."), false);
        }
        IceeMenuNetwork.sendSnapshot(player, false);
    }

    /**
     * Whoever holds the target slot is despawned and benched first; an empty member id stops there
     * and just clears the slot. A member moved from another slot loses its old NPC, leaving that
     * slot empty, and is spawned at once when the squad is deployed and it is not downed.
     */
    public static void assignActiveMember(ServerPlayerEntity player, String memberId, int slot) {
        if (!canUseSquadPanel(player)) {
            sendLockedMessage(player);
            return;
        }
        slot = clampSlot(slot);
        CompoundNBT squad = getSquadData(player);
        CompoundNBT old = findActiveMemberBySlot(squad, slot);
        if (old != null) {
            despawnSlot(player, slot);
            old.func_74768_a("active_slot", 0);
            old.func_74768_a("slot", 0);
        }
        if (memberId != null && !memberId.isEmpty()) {
            CompoundNBT member = findMemberById(squad, memberId);
            if (member == null) {
                player.func_146105_b(new StringTextComponent("That squad member is not in your arsenal."), false);
                IceeMenuNetwork.sendSnapshot(player, false);
                return;
            }
            int previousSlot = activeSlot(member);
            if (previousSlot > 0 && previousSlot != slot) {
                despawnSlot(player, previousSlot);
            }
            // Both fields are written because activeSlot prefers active_slot while
            // findMemberBySlot also matches the raw slot value.
            member.func_74768_a("active_slot", slot);
            member.func_74768_a("slot", slot);
            if (squad.func_74767_n(DEPLOYED_KEY) && !isMemberDowned(player, member)) {
                spawnMember(player, member);
            }
        }
        syncActiveSlotsFromMembers(squad);
        if (countActiveMembers(squad) <= 0) {
            squad.func_74757_a(DEPLOYED_KEY, false);
        }
        IceeMenuNetwork.sendSnapshot(player, false);
    }

    /**
     * Non-positive amounts are ignored; the sum is floored at zero before storing.
     */
    public static void addSquadTokens(ServerPlayerEntity player, int amount) {
        if (player == null || amount <= 0) {
            return;
        }
        CompoundNBT squad = getSquadData(player);
        squad.func_74768_a(SQUAD_TOKENS_KEY, Math.max(0, getSquadTokens(squad) + amount));
        IceeMenuNetwork.sendSnapshot(player, false);
    }

    /**
     * The granted flag is set even when nothing was added, such as when all three slots were
     * already held, so the grant is tried at most once per squad compound.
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
        IceeMenuNetwork.sendSnapshot(player, false);
    }

    /**
     * Negative amounts are stored as zero, so -5 leaves the player with 0 tokens.
     */
    public static void setSquadTokens(ServerPlayerEntity player, int amount) {
        if (player == null) {
            return;
        }
        CompoundNBT squad = getSquadData(player);
        squad.func_74768_a(SQUAD_TOKENS_KEY, Math.max(0, amount));
        IceeMenuNetwork.sendSnapshot(player, false);
    }

    /**
     * A null player reads as zero rerolls without touching any data.
     */
    public static int getSquadRerolls(ServerPlayerEntity player) {
        return player == null ? 0 : getSquadRerolls(getSquadData(player));
    }

    public static void addSquadRerolls(ServerPlayerEntity player, int amount) {
        if (player == null || amount <= 0) {
            return;
        }
        CompoundNBT squad = getSquadData(player);
        squad.func_74768_a(SQUAD_REROLLS_KEY, Math.max(0, getSquadRerolls(squad) + amount));
        IceeMenuNetwork.sendSnapshot(player, false);
    }

    public static void setSquadRerolls(ServerPlayerEntity player, int amount) {
        if (player == null) {
            return;
        }
        CompoundNBT squad = getSquadData(player);
        squad.func_74768_a(SQUAD_REROLLS_KEY, Math.max(0, amount));
        IceeMenuNetwork.sendSnapshot(player, false);
    }

    /**
     * Kills of squad NPCs give nothing. Other NPCs give XP by tier, which awardSquadExperience
     * hands out only while the squad is deployed.
     */
    public static void onOwnerNpcKilled(ServerPlayerEntity player, ShinobiNpcEntity.CustomEntity killed) {
        if (player == null || killed == null || player.field_70170_p == null || player.field_70170_p.func_201670_d()
                || !isUnlocked(player)) {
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
     * A flat 55 squad XP for killing another player; self-kills and a null victim give nothing.
     */
    public static void onOwnerPlayerKilled(ServerPlayerEntity player, ServerPlayerEntity victim) {
        if (player == null || victim == null || player == victim || player.field_70170_p == null
                || player.field_70170_p.func_201670_d() || !isUnlocked(player)) {
            return;
        }
        awardSquadExperience(player, 55);
    }

    /**
     * Mission XP is rounded and floored at 1, so 0.3 gives 1 and 12.6 gives 13.
     */
    public static void onOwnerMissionExperience(ServerPlayerEntity player, double amount) {
        if (player == null || amount <= 0.0 || player.field_70170_p == null || player.field_70170_p.func_201670_d()
                || !isUnlocked(player)) {
            return;
        }
        awardSquadExperience(player, Math.max(1, (int) Math.round(amount)));
    }

    /**
     * Acts as a toggle: a deployed squad is recalled with a message. Otherwise the checks run in
     * order of restriction, damage lockout, then ready members, each failure sending its own
     * message and refreshing the HUD.
     */
    public static void toggleDeploy(ServerPlayerEntity player) {
        if (!canUseSquadPanel(player)) {
            sendLockedMessage(player);
            return;
        }
        CompoundNBT squad = getSquadData(player);
        if (squad.func_74767_n(DEPLOYED_KEY)) {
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
            player.func_146105_b(new StringTextComponent("Your squad is recovering from combat. Redeploy in "
                    + formatDuration(deployCooldownSeconds) + "."), false);
            sendSquadHudSnapshot(player);
            return;
        }
        int ready = countReadyRoster(player, squad);
        if (ready <= 0) {
            player.func_146105_b(new StringTextComponent("No squad members are ready to deploy."), false);
            sendSquadHudSnapshot(player);
            return;
        }
        // The flag is set before spawning and put back when no NPC could be spawned, so a failed
        // deploy leaves the squad undeployed.
        squad.func_74757_a(DEPLOYED_KEY, true);
        int spawned = spawnReadyMembers(player, squad);
        if (spawned <= 0) {
            squad.func_74757_a(DEPLOYED_KEY, false);
            player.func_146105_b(new StringTextComponent("Could not find room to deploy your squad."), false);
        } else {
            player.func_146105_b(new StringTextComponent("Squad deployed. Press G to command them."), false);
        }
        sendSquadHudSnapshot(player);
    }

    /**
     * True when the player holds the Jonin rank and the stored deployed flag is set; restriction
     * is not checked here.
     */
    public static boolean isCommandActive(ServerPlayerEntity player) {
        return player != null
                && isUnlocked(player)
                && getSquadData(player).func_74767_n(DEPLOYED_KEY);
    }

    /**
     * Builds a one-line text report per slot. Duplicate cleanup runs first so each member resolves
     * to at most one NPC. Health is rounded to one decimal, so 37.46 becomes round(374.6) / 10 =
     * 37.5.
     */
    public static String describeLiveSquadHealth(ServerPlayerEntity player) {
        if (player == null || !(player.field_70170_p instanceof ServerWorld)) {
            return "No server player.";
        }
        ensureInitialized(player);
        updateRecoveryStates(player);
        CompoundNBT squad = getSquadData(player);
        cleanupDuplicateSquadNpcs(player, squad);
        StringBuilder builder = new StringBuilder();
        builder.append("Squad deployed=").append(squad.func_74767_n(DEPLOYED_KEY))
                .append(", command=").append(normalizeCommand(squad.func_74779_i(COMMAND_KEY)));
        for (int slot = 1; slot <= MAX_ACTIVE_MEMBERS; slot++) {
            CompoundNBT member = findActiveMemberBySlot(squad, slot);
            if (member == null) {
                builder.append(" | S").append(slot).append(": empty");
                continue;
            }
            ShinobiNpcEntity.CustomEntity npc = findSquadNpc(player, member);
            builder.append(" | S").append(slot).append(" ").append(member.func_74779_i("name"));
            if (npc == null) {
                builder.append(": no live npc");
            } else {
                builder.append(": id=").append(npc.func_145782_y())
                        .append(" hp=").append(Math.round(npc.func_110143_aJ() * 10.0F) / 10.0F)
                        .append("/").append(Math.round(npc.func_110138_aP() * 10.0F) / 10.0F)
                        .append(" alive=").append(npc.func_70089_S())
                        .append(" uuid=").append(npc.func_110124_au());
            }
        }
        return builder.toString();
    }

    /**
     * Ignored unless the squad is deployed and unlocked. Unrecognized text is stored as FOLLOW,
     * and the confirmation shows the display label such as "Attack".
     */
    public static void setSquadCommand(ServerPlayerEntity player, String command) {
        if (!isCommandActive(player)) {
            return;
        }
        CompoundNBT squad = getSquadData(player);
        String normalized = normalizeCommand(command);
        squad.func_74778_a(COMMAND_KEY, normalized);
        player.func_146105_b(new StringTextComponent("Squad command: " + commandLabel(normalized) + "."), true);
        sendSquadHudSnapshot(player);
    }

    /**
     * Null when neither entity is a squad NPC, or when a squad NPC faces a non-living entity. True
     * for two squads with the same owner or encounter team, a squad facing its owner or the
     * owner's party, and squad pairs or squad-versus-player pairs whose owners lack mutual recent
     * aggro or are offline. A squad NPC facing another non-friendly living entity, or hit by a
     * non-friendly source, gets false.
     */
    @Nullable
    public static Boolean shouldOverrideNpcInteraction(Entity source, Entity target) {
        ShinobiNpcEntity.CustomEntity sourceSquad = asSquadNpc(source);
        ShinobiNpcEntity.CustomEntity targetSquad = asSquadNpc(target);
        if (sourceSquad == null && targetSquad == null) {
            return null;
        }
        if (sourceSquad != null && targetSquad != null) {
            if (sameSquadOwner(sourceSquad, targetSquad) || sameEncounterTeam(sourceSquad, targetSquad)) {
                return true;
            }
            ServerPlayerEntity sourceOwner = ownerOf(sourceSquad);
            ServerPlayerEntity targetOwner = ownerOf(targetSquad);
            return sourceOwner == null || targetOwner == null || !hasRecentPvpAggro(sourceOwner, targetOwner);
        }
        if (sourceSquad != null && target instanceof LivingEntity) {
            ServerPlayerEntity owner = ownerOf(sourceSquad);
            if (owner != null && isFriendlyToOwner(owner, (LivingEntity) target)) {
                return true;
            }
            if (target instanceof ServerPlayerEntity) {
                return owner == null || !hasRecentPvpAggro(owner, (ServerPlayerEntity) target);
            }
            return false;
        }
        if (targetSquad != null) {
            ServerPlayerEntity owner = ownerOf(targetSquad);
            if (source instanceof LivingEntity && owner != null && isFriendlyToOwner(owner, (LivingEntity) source)) {
                return true;
            }
            return false;
        }
        return null;
    }

    /**
     * Highest priority, so friendly damage is zeroed and cancelled before other handlers see it. A
     * cancelled friendly hit or a retreat substitution returns early, so neither marks PvP aggro.
     * Any other hit, including on plain players, goes on to the aggro check.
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
                && tryRetreatingSquadSubstitution((ShinobiNpcEntity.CustomEntity) target, event)) {
            return;
        }
        if (!event.isCanceled() && event.getAmount() > 0.0F && target instanceof ShinobiNpcEntity.CustomEntity
                && isSquadNpc(target)) {
            markSquadHealthSync((ShinobiNpcEntity.CustomEntity) target);
        }
        markPvpAggroFromDamage(event.getSource(), target, (ServerWorld) target.field_70170_p);
    }

    /**
     * Lowest priority with receiveCanceled runs this after other handlers and lets it undo their
     * cancellation. An attack on a squad NPC from a non-friendly source goes through unless the
     * NPC is shackled or the source is fully stunned.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onSquadLivingAttackFinal(LivingAttackEvent event) {
        LivingEntity target = event.getEntityLiving();
        if (target instanceof ShinobiNpcEntity.CustomEntity && isSquadNpc(target)
                && target.field_70170_p instanceof ServerWorld
                && !ShacklingStakesStatusSystem.isActive(target)
                && !isFullyStunnedSource(event.getSource())
                && shouldForceAllowHostileDamageToSquad(event.getSource(), (ShinobiNpcEntity.CustomEntity) target)) {
            event.setCanceled(false);
        }
    }

    /**
     * Same rule as the attack hook for the hurt stage; it also opens a HUD sync window for the
     * owner.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onSquadLivingHurtFinal(LivingHurtEvent event) {
        LivingEntity target = event.getEntityLiving();
        if (target instanceof ShinobiNpcEntity.CustomEntity && isSquadNpc(target)
                && target.field_70170_p instanceof ServerWorld
                && !ShacklingStakesStatusSystem.isActive(target)
                && !isFullyStunnedSource(event.getSource())
                && shouldForceAllowHostileDamageToSquad(event.getSource(), (ShinobiNpcEntity.CustomEntity) target)) {
            event.setCanceled(false);
            markSquadHealthSync((ShinobiNpcEntity.CustomEntity) target);
        }
    }

    /**
     * True when either the true source or the direct source of the damage is fully stunned.
     */
    private static boolean isFullyStunnedSource(DamageSource source) {
        return source != null && (CombatControlStatusSystem.isFullyStunned(source.func_76346_g())
                || CombatControlStatusSystem.isFullyStunned(source.func_76364_f()));
    }

    /**
     * Runs last, when the damage amount is settled. Any positive damage to a squad NPC queues a
     * HUD refresh and restarts the three-minute redeploy lockout.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDamage(LivingDamageEvent event) {
        LivingEntity target = event.getEntityLiving();
        if (!(target instanceof ShinobiNpcEntity.CustomEntity) || !isSquadNpc(target)
                || !(target.field_70170_p instanceof ServerWorld) || !(event.getAmount() > 0.0F)) {
            return;
        }
        ShinobiNpcEntity.CustomEntity squadNpc = (ShinobiNpcEntity.CustomEntity) target;
        markSquadHealthSync(squadNpc);
        markSquadRedeployLockout(squadNpc);
    }

    /**
     * Shadow clones are skipped, and a squad NPC whose owner is offline or not deployed pushes no
     * HUD updates.
     */
    @SubscribeEvent
    public static void onLivingUpdate(LivingEvent.LivingUpdateEvent event) {
        LivingEntity entity = event.getEntityLiving();
        if (!(entity instanceof ShinobiNpcEntity.CustomEntity) || !(entity.field_70170_p instanceof ServerWorld)
                || !isSquadNpc(entity)) {
            return;
        }
        ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) entity;
        if (npc.getPersistentData().func_74767_n("iceeramen_squad_shadow_clone")) {
            return;
        }
        ServerPlayerEntity owner = ownerOf(npc);
        if (owner == null || !getSquadData(owner).func_74767_n(DEPLOYED_KEY)) {
            return;
        }
        syncHudIfNpcHealthChanged(owner, npc);
    }

    /**
     * The member becomes DOWNED until 2,400 ticks from now and loses its entity link; once no
     * active member is ready, the deployed flag is cleared. An offline owner, or an NPC matched
     * neither by id nor by slot, leaves the death unrecorded.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDeath(LivingDeathEvent event) {
        LivingEntity target = event.getEntityLiving();
        if (!(target instanceof ShinobiNpcEntity.CustomEntity) || !isSquadNpc(target)
                || !(target.field_70170_p instanceof ServerWorld)) {
            return;
        }
        ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) target;
        ServerPlayerEntity owner = ownerOf(npc);
        if (owner == null) {
            return;
        }
        CompoundNBT squad = getSquadData(owner);
        CompoundNBT member = findMemberForNpc(owner, npc);
        if (member == null) {
            return;
        }
        member.func_74778_a(STATUS_KEY, "DOWNED");
        member.func_74772_a(DOWNED_UNTIL_KEY, target.field_70170_p.func_82737_E() + KNOCKOUT_TICKS);
        member.func_82580_o(ENTITY_UUID_KEY);
        owner.func_146105_b(new StringTextComponent(member.func_74779_i("name")
                + " is down and needs time to recover."), false);
        if (countReadyRoster(owner, squad) <= 0) {
            squad.func_74757_a(DEPLOYED_KEY, false);
        }
        sendSquadHudSnapshot(owner);
        IceeMenuSnapshotScheduler.request(owner, false, "squad member downed");
    }

    /**
     * A compound at any version other than 4 goes through migrateToV4 first, and missing keys get
     * defaults afterwards. Each call also rewrites the version, the unlocked flag and a normalized
     * command, so later readers can rely on them.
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
        // Regenerates the whole candidate list only when it is missing or shorter than three.
        // Empty placeholders count toward the length, so cleared slots stay cleared.
        if (!squad.func_74764_b(CANDIDATES_KEY)
                || squad.func_150295_c(CANDIDATES_KEY, 10).size() < CANDIDATE_COUNT) {
            squad.func_218657_a(CANDIDATES_KEY, generateCandidates(player));
        }
        ensureArsenalMembers(squad);
        ensureCurrentSkinPools(player, squad);
        syncActiveSlotsFromMembers(squad);
        squad.func_74768_a(SQUAD_VERSION_KEY, 4);
        squad.func_74757_a("unlocked", isUnlocked(player));
        squad.func_74778_a(COMMAND_KEY, normalizeCommand(squad.func_74779_i(COMMAND_KEY)));
    }

    /**
     * Owned squad NPCs within 192 blocks are removed before the lists are reset, so no spawned
     * entity points at a member that no longer exists. Tokens and rerolls carry over while
     * arsenal, roster and slots start empty. The skin pool version is set to 2 so the skin pass is
     * skipped.
     */
    private static void migrateToV4(ServerPlayerEntity player, CompoundNBT squad) {
        if (squad == null) {
            return;
        }
        int tokens = getSquadTokens(squad);
        int rerolls = getSquadRerolls(squad);
        if (player != null && player.field_70170_p instanceof ServerWorld) {
            List<ShinobiNpcEntity.CustomEntity> npcs = ((ServerWorld) player.field_70170_p).func_217357_a(
                    ShinobiNpcEntity.CustomEntity.class,
                    new AxisAlignedBB(player.func_233580_cy_()).func_186662_g(192.0));
            for (ShinobiNpcEntity.CustomEntity npc : npcs) {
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
        squad.func_74768_a(SKIN_POOL_VERSION_KEY, 2);
        syncActiveSlotsFromMembers(squad);
    }

    /**
     * The compound lookup returns a fresh empty compound when the key is absent, and putting it
     * into the build data makes later writes persist. getRoster and getArsenal use the same
     * pattern.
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
     * Unlocked exactly when the story rank stored in the build data is "JONIN".
     */
    private static boolean isUnlocked(ServerPlayerEntity player) {
        if (player == null) {
            return false;
        }
        CompoundNBT story = ShinobiBuildSystem.getData(player).func_74775_l("story");
        return "JONIN".equals(story.func_74779_i("story_rank"));
    }

    private static boolean canUseSquadPanel(ServerPlayerEntity player) {
        return player != null
                && player.field_70170_p != null
                && !player.field_70170_p.func_201670_d()
                && isUnlocked(player);
    }

    private static void sendLockedMessage(ServerPlayerEntity player) {
        if (player != null) {
            player.func_146105_b(new StringTextComponent("Complete the Jonin Trials to unlock the Squad Panel."), false);
            IceeMenuNetwork.sendSnapshot(player, false);
        }
    }

    /**
     * A null player counts as restricted. Otherwise any active arena match, tutorial, scripted
     * exam fight, restricted clan mission or Jonin trial spawn block forbids the squad.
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
                || JoninTrialStorySystem.shouldBlockAmbientSpawns(player);
    }

    public static void recallForClanMission(ServerPlayerEntity player) {
        if (player == null || player.field_70170_p == null || player.field_70170_p.func_201670_d()) {
            return;
        }
        despawnSquad(player, false);
    }

    private static ListNBT generateCandidates(ServerPlayerEntity player) {
        ListNBT list = new ListNBT();
        for (int i = 0; i < CANDIDATE_COUNT; i++) {
            list.add(generateCandidate(player));
        }
        return list;
    }

    /**
     * The stored recruit_cost is for display; recruiting recomputes the cost from the candidate.
     */
    private static CompoundNBT generateCandidate(ServerPlayerEntity player) {
        CompoundNBT candidate = SquadCandidateGenerator.generate(player);
        putDefaultRanks(candidate);
        ensureMemberProgressionFields(candidate);
        candidate.func_74768_a("recruit_cost", SquadCandidateGenerator.recruitCost(candidate));
        return candidate;
    }

    /**
     * Pads the list with empty placeholders up to three entries so setting the requested index
     * stays in range.
     */
    private static boolean rerollCandidateSlot(ServerPlayerEntity player, CompoundNBT squad, int candidateIndex) {
        if (player == null || squad == null || candidateIndex < 0 || candidateIndex >= CANDIDATE_COUNT) {
            return false;
        }
        ListNBT candidates = squad.func_150295_c(CANDIDATES_KEY, 10);
        while (candidates.size() < CANDIDATE_COUNT) {
            candidates.add(emptyCandidateSlot());
        }
        candidates.set(candidateIndex, generateCandidate(player));
        squad.func_218657_a(CANDIDATES_KEY, candidates);
        return true;
    }

    private static void clearCandidateSlot(CompoundNBT squad, int candidateIndex) {
        if (squad == null || candidateIndex < 0 || candidateIndex >= CANDIDATE_COUNT) {
            return;
        }
        ListNBT candidates = squad.func_150295_c(CANDIDATES_KEY, 10);
        while (candidates.size() < CANDIDATE_COUNT) {
            candidates.add(emptyCandidateSlot());
        }
        candidates.set(candidateIndex, emptyCandidateSlot());
        squad.func_218657_a(CANDIDATES_KEY, candidates);
    }

    /**
     * Marked with the "empty" flag that isEmptyCandidate checks, so getCandidate skips it.
     */
    private static CompoundNBT emptyCandidateSlot() {
        CompoundNBT empty = new CompoundNBT();
        empty.func_74757_a("empty", true);
        return empty;
    }

    /**
     * Ranks are floored at 1, and a blank template id becomes the generated-member template,
     * giving the stat defaults a base to derive from.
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
     * Null for an index outside the stored list or for an empty placeholder.
     */
    @Nullable
    private static CompoundNBT getCandidate(CompoundNBT squad, int candidateIndex) {
        ListNBT candidates = squad.func_150295_c(CANDIDATES_KEY, 10);
        if (candidateIndex < 0 || candidateIndex >= candidates.size()) {
            return null;
        }
        CompoundNBT candidate = candidates.func_150305_b(candidateIndex);
        return isEmptyCandidate(candidate) ? null : candidate;
    }

    /**
     * A candidate with no id or no name is also treated as an empty slot.
     */
    private static boolean isEmptyCandidate(CompoundNBT candidate) {
        return candidate == null
                || candidate.func_74767_n("empty")
                || candidate.func_74779_i("candidate_id").isEmpty()
                || candidate.func_74779_i("name").isEmpty();
    }

    /**
     * Works on a copy, so the candidate list is not changed here. The member gets a random member
     * id, any slot outside 1 to 3 becomes 0 (arsenal only), and it starts READY with no entity
     * link.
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
     * Each pass sees the added member because the list from getArsenal is the one stored in the
     * compound, so countActiveMembers rises by one per pass. With slot 2 already held, members are
     * generated for slots 1 and 3 and 2 is returned.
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
            granted++;
        }
        squad.func_218657_a(ARSENAL_KEY, arsenal);
        return granted;
    }

    private static ListNBT getRoster(CompoundNBT squad) {
        ListNBT roster = squad.func_150295_c(ROSTER_KEY, 10);
        if (!squad.func_74764_b(ROSTER_KEY)) {
            squad.func_218657_a(ROSTER_KEY, roster);
        }
        return roster;
    }

    private static ListNBT getArsenal(CompoundNBT squad) {
        ListNBT arsenal = squad.func_150295_c(ARSENAL_KEY, 10);
        if (!squad.func_74764_b(ARSENAL_KEY)) {
            squad.func_218657_a(ARSENAL_KEY, arsenal);
        }
        return arsenal;
    }

    /**
     * Rebuilt from the members when the list is missing or has fewer than three entries; tag type
     * 8 reads it as member-id strings.
     */
    private static ListNBT getActiveSlots(CompoundNBT squad) {
        ListNBT slots = squad.func_150295_c(ACTIVE_SLOTS_KEY, 8);
        if (!squad.func_74764_b(ACTIVE_SLOTS_KEY) || slots.size() < MAX_ACTIVE_MEMBERS) {
            syncActiveSlotsFromMembers(squad);
            slots = squad.func_150295_c(ACTIVE_SLOTS_KEY, 8);
        }
        return slots;
    }

    /**
     * Negative stored balances read as zero, and a null compound gives zero.
     */
    private static int getSquadTokens(CompoundNBT squad) {
        return squad == null ? 0 : Math.max(0, squad.func_74762_e(SQUAD_TOKENS_KEY));
    }

    private static int getSquadRerolls(CompoundNBT squad) {
        return squad == null ? 0 : Math.max(0, squad.func_74762_e(SQUAD_REROLLS_KEY));
    }

    /**
     * A negative cost is treated as free. With 5 tokens and a cost of 3 the balance becomes 2;
     * with 2 tokens the call returns false and nothing changes.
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

    /**
     * Same rule as tokens: the balance changes only when it covers the cost.
     */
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
     * Index 0 of the used array stays unused so slot numbers index it directly.
     */
    private static int firstEmptySlot(CompoundNBT squad) {
        boolean[] used = new boolean[MAX_ACTIVE_MEMBERS + 1];
        ListNBT arsenal = getArsenal(squad);
        for (int i = 0; i < arsenal.size(); i++) {
            int slot = activeSlot(arsenal.func_150305_b(i));
            if (slot >= 1 && slot <= MAX_ACTIVE_MEMBERS) {
                used[slot] = true;
            }
        }
        for (int slot = 1; slot <= MAX_ACTIVE_MEMBERS; slot++) {
            if (!used[slot]) {
                return slot;
            }
        }
        return -1;
    }

    private static int countRoster(CompoundNBT squad) {
        return countActiveMembers(squad);
    }

    /**
     * Counts members whose resolved slot is 1 to 3, downed ones included.
     */
    private static int countActiveMembers(CompoundNBT squad) {
        int count = 0;
        ListNBT arsenal = getArsenal(squad);
        for (int i = 0; i < arsenal.size(); i++) {
            if (activeSlot(arsenal.func_150305_b(i)) > 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * Recovery states are refreshed first so members whose knockout just ended count as ready.
     */
    private static int countReadyRoster(ServerPlayerEntity player, CompoundNBT squad) {
        updateRecoveryStates(player);
        int count = 0;
        ListNBT arsenal = getArsenal(squad);
        for (int i = 0; i < arsenal.size(); i++) {
            CompoundNBT member = arsenal.func_150305_b(i);
            if (activeSlot(member) > 0 && !isMemberDowned(player, member)) {
                count++;
            }
        }
        return count;
    }

    /**
     * A member downed at tick 1,000 has downed_until 3,400 and turns READY on the first call at or
     * after tick 3,400.
     */
    private static void updateRecoveryStates(ServerPlayerEntity player) {
        if (player == null || player.field_70170_p == null) {
            return;
        }
        long now = player.field_70170_p.func_82737_E();
        CompoundNBT squad = getSquadData(player);
        ListNBT arsenal = getArsenal(squad);
        for (int i = 0; i < arsenal.size(); i++) {
            CompoundNBT member = arsenal.func_150305_b(i);
            if ("DOWNED".equals(member.func_74779_i(STATUS_KEY)) && member.func_74763_f(DOWNED_UNTIL_KEY) <= now) {
                member.func_74778_a(STATUS_KEY, "READY");
                member.func_74772_a(DOWNED_UNTIL_KEY, 0L);
            }
        }
    }

    /**
     * Needs both the DOWNED status and a deadline still in the future, so an expired knockout
     * counts as not downed even before updateRecoveryStates rewrites the status.
     */
    private static boolean isMemberDowned(ServerPlayerEntity player, @Nullable CompoundNBT member) {
        return member != null
                && "DOWNED".equals(member.func_74779_i(STATUS_KEY))
                && player != null
                && player.field_70170_p != null
                && member.func_74763_f(DOWNED_UNTIL_KEY) > player.field_70170_p.func_82737_E();
    }

    /**
     * Prefers active_slot and falls back to the plain slot field when active_slot is absent; any
     * value outside 1 to 3 means not active.
     */
    private static int activeSlot(@Nullable CompoundNBT member) {
        if (member == null) {
            return 0;
        }
        int slot = member.func_74764_b("active_slot") ? member.func_74762_e("active_slot") : member.func_74762_e("slot");
        return slot >= 1 && slot <= MAX_ACTIVE_MEMBERS ? slot : 0;
    }

    /**
     * Gives any member without an id a random one and fills missing progression fields.
     */
    private static void ensureArsenalMembers(CompoundNBT squad) {
        ListNBT arsenal = getArsenal(squad);
        for (int i = 0; i < arsenal.size(); i++) {
            CompoundNBT member = arsenal.func_150305_b(i);
            if (member.func_74779_i(MEMBER_ID_KEY).isEmpty()) {
                member.func_74778_a(MEMBER_ID_KEY, UUID.randomUUID().toString());
            }
            ensureMemberProgressionFields(member);
        }
    }

    /**
     * One-time pass guarded by the skin pool version: members and candidates get a skin from the
     * current pool, and the version is raised to 2. Deployed NPCs are refreshed only if at least
     * one skin changed.
     */
    private static void ensureCurrentSkinPools(ServerPlayerEntity player, CompoundNBT squad) {
        if (player == null || squad == null || squad.func_74762_e(SKIN_POOL_VERSION_KEY) >= 2) {
            return;
        }
        boolean changed = false;
        ListNBT arsenal = getArsenal(squad);
        for (int i = 0; i < arsenal.size(); i++) {
            CompoundNBT member = arsenal.func_150305_b(i);
            String before = member.func_74779_i("skin");
            SquadCandidateGenerator.applyCurrentSkinPool(member, player.func_70681_au());
            changed |= !before.equals(member.func_74779_i("skin"));
        }
        ListNBT candidates = squad.func_150295_c(CANDIDATES_KEY, 10);
        for (int i = 0; i < candidates.size(); i++) {
            CompoundNBT candidate = candidates.func_150305_b(i);
            String before = candidate.func_74779_i("skin");
            SquadCandidateGenerator.applyCurrentSkinPool(candidate, player.func_70681_au());
            changed |= !before.equals(candidate.func_74779_i("skin"));
        }
        squad.func_74768_a(SKIN_POOL_VERSION_KEY, 2);
        if (changed) {
            refreshDeployedSquadSkins(player, squad);
        }
    }

    private static void refreshDeployedSquadSkins(ServerPlayerEntity player, CompoundNBT squad) {
        if (player == null || squad == null || !squad.func_74767_n(DEPLOYED_KEY)) {
            return;
        }
        ListNBT arsenal = getArsenal(squad);
        for (int i = 0; i < arsenal.size(); i++) {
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
     * Opens a three-tick window during which onPlayerTick sends the HUD every tick.
     */
    private static void markSquadHealthSync(ShinobiNpcEntity.CustomEntity npc) {
        ServerPlayerEntity owner = ownerOf(npc);
        if (owner == null || owner.field_70170_p == null) {
            return;
        }
        owner.getPersistentData().func_74772_a(HEALTH_SYNC_UNTIL_KEY,
                owner.field_70170_p.func_82737_E() + SQUAD_HEALTH_HURT_SYNC_TICKS);
    }

    /**
     * Each hit pushes the lockout to now plus 3,600 ticks. The chat warning goes out only when no
     * lockout was running, so repeated hits do not spam it.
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
        sendSquadHudSnapshot(owner);
    }

    /**
     * Rounds up to whole seconds: 21 ticks left gives 1.05 and reports 2, and a past or zero
     * deadline reports 0.
     */
    private static int getDeployCooldownSeconds(ServerPlayerEntity player, CompoundNBT squad) {
        if (player == null || player.field_70170_p == null || squad == null) {
            return 0;
        }
        long remaining = squad.func_74763_f(NEXT_DEPLOY_AFTER_KEY) - player.field_70170_p.func_82737_E();
        return remaining <= 0L ? 0 : (int) Math.ceil(remaining / 20.0);
    }

    /**
     * Under a minute prints seconds only, such as "45s"; 125 prints "2m 05s" with the seconds
     * padded to two digits.
     */
    private static String formatDuration(int seconds) {
        int safe = Math.max(0, seconds);
        if (safe < 60) {
            return safe + "s";
        }
        return (safe / 60) + "m " + (safe % 60 < 10 ? "0" : "") + (safe % 60) + "s";
    }

    /**
     * Forces damage through only when neither the true nor the direct source is friendly to the
     * owner. An offline owner, or a hit with no source entity at all, is left alone.
     */
    private static boolean shouldForceAllowHostileDamageToSquad(DamageSource source,
            ShinobiNpcEntity.CustomEntity targetSquad) {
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
        return !isFriendlySquadDamageSource(owner, trueSource)
                && !isFriendlySquadDamageSource(owner, immediateSource);
    }

    /**
     * The checks run in order: the owner, then players by party, then NPCs (squad NPCs by owner,
     * others by Jonin-ally status, returning directly). After that come friendly living entities,
     * and last whichever player is responsible for the entity, such as a projectile's shooter.
     */
    private static boolean isFriendlySquadDamageSource(ServerPlayerEntity owner, @Nullable Entity source) {
        if (owner == null || source == null || !(owner.field_70170_p instanceof ServerWorld)) {
            return false;
        }
        if (source == owner) {
            return true;
        }
        if (source instanceof ServerPlayerEntity) {
            return ShinobiPartyManager.areInSameParty(owner, (ServerPlayerEntity) source);
        }
        if (source instanceof ShinobiNpcEntity.CustomEntity) {
            ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) source;
            if (isSquadNpc(npc)) {
                return owner.func_110124_au().equals(npc.getOwnerUUID());
            }
            return JoninTrialStorySystem.isJoninAlly(npc);
        }
        if (source instanceof LivingEntity && isFriendlyToOwner(owner, (LivingEntity) source)) {
            return true;
        }
        ServerPlayerEntity responsible = ShinobiPartyRelations.resolveResponsiblePlayer(source, (ServerWorld) owner.field_70170_p);
        return responsible != null && (responsible == owner || ShinobiPartyManager.areInSameParty(owner, responsible));
    }

    /**
     * A hostile NPC is any shinobi NPC that is neither a squad NPC nor a Jonin ally; other entity
     * types never count.
     */
    private static boolean isHostileNpcDamageSourceForSquad(ServerPlayerEntity owner, @Nullable Entity source) {
        if (owner == null || !(source instanceof ShinobiNpcEntity.CustomEntity)) {
            return false;
        }
        ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) source;
        return !isSquadNpc(npc) && !JoninTrialStorySystem.isJoninAlly(npc);
    }

    /**
     * Health and max health are compared with the last values sent, within 0.01, so ticks without
     * change send nothing; a dead NPC counts as 0 health.
     */
    private static void syncHudIfNpcHealthChanged(ServerPlayerEntity owner, ShinobiNpcEntity.CustomEntity npc) {
        if (owner == null || npc == null || npc.field_70170_p == null) {
            return;
        }
        CompoundNBT data = npc.getPersistentData();
        float health = npc.func_70089_S() ? Math.max(0.0F, npc.func_110143_aJ()) : 0.0F;
        float maxHealth = Math.max(1.0F, npc.func_110138_aP());
        boolean initialized = data.func_74764_b(NPC_LAST_HUD_HEALTH_KEY) && data.func_74764_b(NPC_LAST_HUD_MAX_HEALTH_KEY);
        if (initialized
                && Math.abs(data.func_74760_g(NPC_LAST_HUD_HEALTH_KEY) - health) <= 0.01F
                && Math.abs(data.func_74760_g(NPC_LAST_HUD_MAX_HEALTH_KEY) - maxHealth) <= 0.01F) {
            return;
        }
        long now = npc.field_70170_p.func_82737_E();
        // At most one HUD packet per NPC per tick; further changes are deferred to the next tick.
        if (data.func_74763_f(NPC_LAST_HUD_SYNC_TICK_KEY) == now) {
            owner.getPersistentData().func_74772_a(HEALTH_SYNC_UNTIL_KEY, now + 1L);
            return;
        }
        rememberNpcHudHealth(npc);
        data.func_74772_a(NPC_LAST_HUD_SYNC_TICK_KEY, now);
        sendSquadHudSnapshot(owner);
    }

    /**
     * Records what the HUD last showed for this NPC, using the same 0-when-dead and at-least-1 max
     * health as the comparison.
     */
    private static void rememberNpcHudHealth(ShinobiNpcEntity.CustomEntity npc) {
        if (npc == null) {
            return;
        }
        CompoundNBT data = npc.getPersistentData();
        data.func_74776_a(NPC_LAST_HUD_HEALTH_KEY, npc.func_70089_S() ? Math.max(0.0F, npc.func_110143_aJ()) : 0.0F);
        data.func_74776_a(NPC_LAST_HUD_MAX_HEALTH_KEY, Math.max(1.0F, npc.func_110138_aP()));
    }

    /**
     * True while world time is at or before the stored deadline; the key is removed on the
     * deadline tick or later. A mark at tick 100 stores 103, giving true at ticks 100 to 103 and
     * clearing on 103.
     */
    private static boolean consumePendingHealthSync(ServerPlayerEntity player) {
        if (player == null || player.field_70170_p == null) {
            return false;
        }
        CompoundNBT data = player.getPersistentData();
        long until = data.func_74763_f(HEALTH_SYNC_UNTIL_KEY);
        if (until <= 0L) {
            return false;
        }
        long now = player.field_70170_p.func_82737_E();
        if (now > until) {
            data.func_82580_o(HEALTH_SYNC_UNTIL_KEY);
            return false;
        }
        if (now == until) {
            data.func_82580_o(HEALTH_SYNC_UNTIL_KEY);
        }
        return true;
    }

    /**
     * Level 1 and 0 XP are filled when absent, and the level cap is rewritten as 100 on every
     * call. Missing stat entries derive from the ranks: a damage rank of 8 gives strength base 4,
     * bonus 7 and growth 38, while a rank of 3 gives base 1, bonus 1 and growth 28.
     */
    private static void ensureMemberProgressionFields(CompoundNBT member) {
        if (member == null) {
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
        putStatDefault(member, "strength", Math.max(1, damageRank / 2),
                damageRank >= 7 ? 7 : Math.max(0, damageRank - 2), 22 + damageRank * 2);
        putStatDefault(member, "agility", Math.max(1, speedRank / 2),
                speedRank >= 7 ? 6 : Math.max(0, speedRank - 2), 20 + speedRank * 2);
        putStatDefault(member, "fortitude", Math.max(1, healthRank / 2),
                healthRank >= 7 ? 8 : Math.max(0, healthRank - 2), 22 + healthRank * 2);
        putStatDefault(member, "chakra", Math.max(1, cooldownRank / 2),
                Math.max(0, cooldownRank - 2), 18 + cooldownRank * 2);
        putStatDefault(member, "genjutsu", 0,
                "uchiha".equals(squadClanRoot(member)) || "controller".equals(member.func_74779_i("role")) ? 5 : 0,
                "controller".equals(member.func_74779_i("role")) ? 30 : 10);
        putStatDefault(member, "medical", 0,
                isSupportHealer(member) ? 8 : 0, isSupportHealer(member) ? 34 : 8);
        updateEffectiveStats(member);
    }

    /**
     * Fills only absent keys, so existing progress is kept. The base is clamped to 0..60 and
     * growth floored at 1; the bonus is stored as given.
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
     * The effective value is the stat clamped to -20..60 plus its bonus, and the projected value
     * assumes the stat at 60. Ranks are recomputed as ceil(effective / 8) within 1..10, so
     * fortitude 4 with bonus 8 gives 12 and a health rank of 2. Cooldown rank uses the larger of
     * agility and chakra.
     */
    private static void updateEffectiveStats(CompoundNBT member) {
        for (String stat : STAT_KEYS) {
            int leveled = Math.max(-20, Math.min(60,
                    member.func_74762_e("stat_" + stat)));
            int bonus = member.func_74762_e("bonus_" + stat);
            member.func_74768_a("effective_" + stat, leveled + bonus);
            member.func_74768_a("projected_" + stat, 60 + bonus);
        }
        int str = effectiveStat(member, "strength");
        int agi = effectiveStat(member, "agility");
        int fort = effectiveStat(member, "fortitude");
        int chakra = effectiveStat(member, "chakra");
        member.func_74768_a("health", Math.max(1, Math.min(10, (int) Math.ceil(fort / 8.0))));
        member.func_74768_a("damage", Math.max(1, Math.min(10, (int) Math.ceil(str / 8.0))));
        member.func_74768_a("speed", Math.max(1, Math.min(10, (int) Math.ceil(agi / 8.0))));
        member.func_74768_a("cooldown", Math.max(1, Math.min(10, (int) Math.ceil(Math.max(agi, chakra) / 8.0))));
    }

    /**
     * Computes effective values on demand for members that have never had them stored.
     */
    private static int effectiveStat(CompoundNBT member, String stat) {
        if (member == null || stat == null) {
            return 0;
        }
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
     * Rebuilds the three-entry id list from the members, with an empty string for a free slot.
     */
    private static void syncActiveSlotsFromMembers(CompoundNBT squad) {
        ListNBT slots = new ListNBT();
        for (int slot = 1; slot <= MAX_ACTIVE_MEMBERS; slot++) {
            CompoundNBT member = findActiveMemberBySlot(squad, slot);
            slots.add(StringNBT.func_229705_a_(member == null ? "" : member.func_74779_i(MEMBER_ID_KEY)));
        }
        squad.func_218657_a(ACTIVE_SLOTS_KEY, slots);
    }

    /**
     * Tier letters match without regard to case; any other tier, null included, gives 14.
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
     * Runs only while deployed. Each active, non-downed member whose live NPC is within 48 blocks
     * (2,304 as a squared distance) gets the full amount rather than a share. Any level-up asks
     * for a panel refresh.
     */
    private static void awardSquadExperience(ServerPlayerEntity player, int amount) {
        if (player == null || amount <= 0 || !(player.field_70170_p instanceof ServerWorld)) {
            return;
        }
        CompoundNBT squad = getSquadData(player);
        if (!squad.func_74767_n(DEPLOYED_KEY)) {
            return;
        }
        boolean leveled = false;
        for (int slot = 1; slot <= MAX_ACTIVE_MEMBERS; slot++) {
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
        if (leveled) {
            IceeMenuSnapshotScheduler.request(player, false, "squad member level-up");
        }
    }

    /**
     * At level 100 XP is held at 0. Otherwise XP is added and levels are taken while enough
     * remains: with 50 stored, 70 gained and 60 needed, one level is gained and 60 is carried into
     * the next check. A live NPC gets the new stats and loadout at the same health fraction.
     */
    private static boolean addExperienceToMember(ServerPlayerEntity player, CompoundNBT member, int amount,
            @Nullable ShinobiNpcEntity.CustomEntity liveNpc) {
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
            level++;
            allocateSquadLevelStat(member);
            leveled = true;
        }
        member.func_74768_a("level", level);
        member.func_74768_a("experience", level >= 100 ? 0 : xp);
        updateEffectiveStats(member);

        if (liveNpc != null && liveNpc.func_70089_S()) {
            // The health fraction is taken before applyMemberStats changes the maximum, so
            // levelling neither heals nor hurts the NPC.
            float ratio = liveNpc.func_110138_aP() <= 0.0F ? 1.0F : liveNpc.func_110143_aJ() / liveNpc.func_110138_aP();
            applyMemberStats(liveNpc, member);
            liveNpc.getPersistentData().func_218657_a(NPC_DYNAMIC_LOADOUT_KEY,
                    toStringList(SquadCandidateGenerator.loadoutFrom(member)));
            liveNpc.func_70606_j(Math.max(1.0F, Math.min(liveNpc.func_110138_aP(), liveNpc.func_110138_aP() * Math.max(0.0F, Math.min(1.0F, ratio)))));
            sendSquadHudSnapshot(player);
        }
        if (leveled && player != null) {
            player.func_146105_b(new StringTextComponent(member.func_74779_i("name")
                    + " reached squad level " + level + "."), false);
        }
        return leveled;
    }

    /**
     * Half of the player's requirement for the same level, but never below 60.
     */
    static int squadXpForLevel(int level) {
        return Math.max(60, ProgressionSystem.getBaseXpForLevel(Math.max(1, level)) / 2);
    }

    /**
     * Raises the highest-scoring stat below 60 by one. The stored level read here predates the
     * current award, because addExperienceToMember writes the new level after its loop. If every
     * stat is at 60, strength is picked and stays at 60.
     */
    private static void allocateSquadLevelStat(CompoundNBT member) {
        String best = "strength";
        // Starts at the lowest int so the first stat below 60 always takes the lead.
        int bestScore = Integer.MIN_VALUE;
        int level = Math.max(1, member.func_74762_e("level"));
        for (String stat : STAT_KEYS) {
            int value = Math.max(-20, Math.min(60,
                    member.func_74762_e("stat_" + stat)));
            if (value >= 60) {
                continue;
            }
            // Growth dominates; the hash term is a stable per-member tie-breaker.
            int growth = Math.max(1, member.func_74762_e("growth_" + stat));
            // A stat with growth 38 and value 4 scores 38,000 - 36 plus a hash term from 0 to 996.
            int score = growth * 1000 - value * 9
                    + Math.abs((member.func_74779_i(MEMBER_ID_KEY) + stat + level).hashCode() % 997);
            if (score > bestScore) {
                bestScore = score;
                best = stat;
            }
        }
        member.func_74768_a("stat_" + best, Math.min(60,
                member.func_74762_e("stat_" + best) + 1));
    }

    /**
     * Covers only members holding a slot, in slot order, with the slot number written onto each
     * copy.
     */
    private static ListNBT createRosterSnapshot(ServerPlayerEntity player, CompoundNBT squad) {
        ListNBT out = new ListNBT();
        for (int slot = 1; slot <= MAX_ACTIVE_MEMBERS; slot++) {
            CompoundNBT member = findActiveMemberBySlot(squad, slot);
            if (member == null) {
                continue;
            }
            CompoundNBT copy = memberSnapshot(player, member);
            copy.func_74768_a("slot", slot);
            out.add(copy);
        }
        return out;
    }

    /**
     * Sorted by tier from mythic down, then by higher level, then by name ignoring case.
     */
    private static ListNBT createArsenalSnapshot(ServerPlayerEntity player, CompoundNBT squad) {
        ListNBT out = new ListNBT();
        ListNBT arsenal = getArsenal(squad);
        ArrayList<CompoundNBT> sorted = new ArrayList<>();
        for (int i = 0; i < arsenal.size(); i++) {
            sorted.add(memberSnapshot(player, arsenal.func_150305_b(i)));
        }
        Collections.sort(sorted, new Comparator<CompoundNBT>() {
            @Override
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
     * Unknown or missing tiers rank 0 and sort after common.
     */
    private static int squadTierSortRank(CompoundNBT member) {
        if (member == null) {
            return 0;
        }
        String tier = member.func_74779_i("tier");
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
     * Progression fields are filled on the stored member before copying, so building a snapshot
     * may update saved data. The status reads Down; otherwise, with no live NPC, Ready or Arsenal
     * by slot; otherwise Deployed. Remaining knockout seconds round up.
     */
    private static CompoundNBT memberSnapshot(ServerPlayerEntity player, CompoundNBT member) {
        ensureMemberProgressionFields(member);
        CompoundNBT copy = member.func_74737_b();
        ShinobiNpcEntity.CustomEntity npc = findSquadNpc(player, member);
        boolean downed = isMemberDowned(player, member);
        int slot = activeSlot(member);
        copy.func_74768_a("slot", slot);
        copy.func_74768_a("active_slot", slot);
        copy.func_74757_a("active", slot > 0);
        copy.func_74757_a("deployed", npc != null && npc.func_70089_S());
        copy.func_74757_a("alive", npc != null && npc.func_70089_S() && !downed);
        copy.func_74776_a("health_value", npc == null ? 0.0F : npc.func_110143_aJ());
        copy.func_74776_a("max_health_value", npc == null ? 1.0F : npc.func_110138_aP());
        copy.func_74768_a("downed_remaining_seconds", downed && player != null && player.field_70170_p != null
                ? Math.max(0, (int) Math.ceil((member.func_74763_f(DOWNED_UNTIL_KEY) - player.field_70170_p.func_82737_E()) / 20.0))
                : 0);
        copy.func_74778_a("status_label", downed ? "Down" : npc == null || !npc.func_70089_S() ? (slot > 0 ? "Ready" : "Arsenal") : "Deployed");
        copy.func_74778_a("stat_summary", statSummary(member));
        copy.func_74778_a("projected_summary", projectedSummary(member));
        return copy;
    }

    /**
     * Passing no live map makes each slot fall back to an area scan.
     */
    private static ListNBT createHealthSnapshot(ServerPlayerEntity player, CompoundNBT squad) {
        return createHealthSnapshot(player, squad, null);
    }

    /**
     * One entry per slot; a slot without a member is reported as Empty. Percent is rounded within
     * 0..100, so 15 of 40 health gives 37.5 and then 38.
     */
    private static ListNBT createHealthSnapshot(ServerPlayerEntity player, CompoundNBT squad,
            @Nullable Map<String, ShinobiNpcEntity.CustomEntity> liveNpcs) {
        ListNBT out = new ListNBT();
        for (int slot = 1; slot <= MAX_ACTIVE_MEMBERS; slot++) {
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
                float health = !alive ? 0.0F : Math.max(0.0F, Math.min(maxHealth, npc.func_110143_aJ()));
                entry.func_74757_a("alive", alive);
                entry.func_74778_a("label", squadHudLabel(member, slot));
                entry.func_74778_a("role_label", member.func_74779_i("role_label"));
                entry.func_74768_a("tier_color", member.func_74762_e("tier_color"));
                entry.func_74778_a("status", downed ? "Down" : npc != null && npc.func_70089_S() ? "Ready" : "Away");
                entry.func_74768_a("entity_id", npc == null ? -1 : npc.func_145782_y());
                entry.func_74776_a("health", health);
                entry.func_74776_a("max_health", maxHealth);
                entry.func_74768_a("percent", Math.max(0, Math.min(100, Math.round((health / maxHealth) * 100.0F))));
            }
            out.add(entry);
        }
        return out;
    }

    /**
     * The first matching rule wins, so a healer who is also a Nara still shows H; the fallback
     * letter is S.
     */
    private static String squadHudLabel(@Nullable CompoundNBT member, int slot) {
        if (member == null) {
            return "S" + slot;
        }
        String role = member.func_74779_i("role");
        String clan = squadClanRoot(member);
        String branch = squadClanBranch(member);
        if ("support_healer".equals(role)
                || ("uzumaki".equals(clan) && "red_hair".equals(branch))) {
            return "H" + slot;
        }
        if ("controller".equals(role) || "nara".equals(clan)) {
            return "C" + slot;
        }
        if ("tank".equals(role) || "vanguard".equals(role)) {
            return "V" + slot;
        }
        if ("backline_caster".equals(role)) {
            return "B" + slot;
        }
        if ("scout".equals(role) || "hyuga".equals(clan)) {
            return "P" + slot;
        }
        return "S" + slot;
    }

    /**
     * Matches either the resolved active slot or the raw slot field and returns the first entry in
     * list order.
     */
    @Nullable
    private static CompoundNBT findMemberBySlot(ListNBT roster, int slot) {
        for (int i = 0; i < roster.size(); i++) {
            CompoundNBT member = roster.func_150305_b(i);
            if (activeSlot(member) == slot || member.func_74762_e("slot") == slot) {
                return member;
            }
        }
        return null;
    }

    @Nullable
    private static CompoundNBT findActiveMemberBySlot(CompoundNBT squad, int slot) {
        ListNBT arsenal = getArsenal(squad);
        for (int i = 0; i < arsenal.size(); i++) {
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
        for (int i = 0; i < arsenal.size(); i++) {
            CompoundNBT member = arsenal.func_150305_b(i);
            if (memberId.equals(member.func_74779_i(MEMBER_ID_KEY))) {
                return member;
            }
        }
        return null;
    }

    /**
     * Matches by the member id tagged on the NPC first, then by its slot tag; an NPC with neither
     * gives null.
     */
    @Nullable
    private static CompoundNBT findMemberForNpc(ServerPlayerEntity owner, ShinobiNpcEntity.CustomEntity npc) {
        CompoundNBT squad = getSquadData(owner);
        ListNBT roster = getArsenal(squad);
        String memberId = npc.getPersistentData().func_74779_i(NPC_MEMBER_ID_KEY);
        for (int i = 0; i < roster.size(); i++) {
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
     * Members that already have a linked live NPC are skipped, so deploying does not duplicate
     * them; only newly spawned NPCs are counted.
     */
    private static int spawnReadyMembers(ServerPlayerEntity player, CompoundNBT squad) {
        int spawned = 0;
        Map<String, ShinobiNpcEntity.CustomEntity> liveNpcs = collectLinkedSquadNpcs(player, squad);
        for (int slot = 1; slot <= MAX_ACTIVE_MEMBERS; slot++) {
            CompoundNBT member = findActiveMemberBySlot(squad, slot);
            if (member == null || isMemberDowned(player, member)) {
                continue;
            }
            if (findSquadNpc(player, member, liveNpcs) == null) {
                ShinobiNpcEntity.CustomEntity spawnedNpc = spawnMember(player, member);
                if (spawnedNpc != null) {
                    liveNpcs.put(member.func_74779_i(MEMBER_ID_KEY), spawnedNpc);
                    spawned++;
                }
            }
        }
        return spawned;
    }

    /**
     * Each cleanup runs on its own interval. Every active, non-downed member without a live NPC is
     * respawned this tick. The deployed flag drops only when nobody is alive and nobody is ready.
     */
    private static void tickDeployedSquad(ServerPlayerEntity player, CompoundNBT squad) {
        if (shouldRunPeriodic(player, LAST_SHADOW_CLEANUP_TICK_KEY, SQUAD_SHADOW_CLEANUP_INTERVAL_TICKS)) {
            cleanupSquadShadowClones(player);
        }
        if (shouldRunPeriodic(player, LAST_DUPLICATE_CLEANUP_TICK_KEY, SQUAD_DUPLICATE_CLEANUP_INTERVAL_TICKS)) {
            cleanupDuplicateSquadNpcs(player, squad);
        }
        Map<String, ShinobiNpcEntity.CustomEntity> liveNpcs = collectLinkedSquadNpcs(player, squad);
        int active = 0;
        for (int slot = 1; slot <= MAX_ACTIVE_MEMBERS; slot++) {
            CompoundNBT member = findActiveMemberBySlot(squad, slot);
            if (member == null || isMemberDowned(player, member)) {
                continue;
            }
            ShinobiNpcEntity.CustomEntity npc = findSquadNpc(player, member, liveNpcs);
            if (npc == null || !npc.func_70089_S()) {
                npc = spawnMember(player, member);
                if (npc != null) {
                    // Newly spawned NPCs are added to the map so later lookups in this pass see
                    // them.
                    liveNpcs.put(member.func_74779_i(MEMBER_ID_KEY), npc);
                }
            }
            if (npc != null && npc.func_70089_S()) {
                active++;
                tickSquadMemberCommand(player, squad, member, npc);
            }
        }
        if (active <= 0 && countReadyRoster(player, squad) <= 0) {
            squad.func_74757_a(DEPLOYED_KEY, false);
        }
    }

    /**
     * A last tick of 0 runs at once. With an interval of 20 and a last run at tick 100, tick 115
     * is skipped and tick 120 runs and stores 120.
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
     * Shadow clones are removed only after a stored expiry tick; clones with no expiry are left
     * alone.
     */
    private static void cleanupSquadShadowClones(ServerPlayerEntity player) {
        if (player == null || !(player.field_70170_p instanceof ServerWorld)) {
            return;
        }
        ServerWorld world = (ServerWorld) player.field_70170_p;
        long now = world.func_82737_E();
        List<ShinobiNpcEntity.CustomEntity> npcs = world.func_217357_a(
                ShinobiNpcEntity.CustomEntity.class,
                new AxisAlignedBB(player.func_233580_cy_()).func_186662_g(96.0));
        for (ShinobiNpcEntity.CustomEntity npc : npcs) {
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
     * Scans 256 blocks for the player's non-clone squad NPCs and matches each to a member by id,
     * falling back to slot. NPCs without an active, non-downed member, or tagged with another
     * member's id, are removed. Survivors get their tags rewritten, only the preferred one per
     * member is kept, and member links then point at the kept NPCs.
     */
    private static void cleanupDuplicateSquadNpcs(ServerPlayerEntity player, CompoundNBT squad) {
        if (player == null || squad == null || !(player.field_70170_p instanceof ServerWorld)) {
            return;
        }
        ServerWorld world = (ServerWorld) player.field_70170_p;
        Map<String, ShinobiNpcEntity.CustomEntity> canonical = new HashMap<>();
        List<ShinobiNpcEntity.CustomEntity> npcs = world.func_217357_a(
                ShinobiNpcEntity.CustomEntity.class,
                new AxisAlignedBB(player.func_233580_cy_()).func_186662_g(256.0));
        for (ShinobiNpcEntity.CustomEntity npc : npcs) {
            if (!isSquadNpc(npc)
                    || !player.func_110124_au().equals(npc.getOwnerUUID())
                    || npc.getPersistentData().func_74767_n("iceeramen_squad_shadow_clone")) {
                continue;
            }
            CompoundNBT data = npc.getPersistentData();
            String npcMemberId = data.func_74779_i(NPC_MEMBER_ID_KEY);
            CompoundNBT member = findMemberById(squad, npcMemberId);
            int npcSlot = data.func_74762_e(NPC_SLOT_KEY);
            if (member == null && npcSlot >= 1 && npcSlot <= MAX_ACTIVE_MEMBERS) {
                member = findActiveMemberBySlot(squad, npcSlot);
            }
            int activeSlot = activeSlot(member);
            if (member == null || activeSlot <= 0 || isMemberDowned(player, member)) {
                npc.func_70106_y();
                continue;
            }
            String memberId = member.func_74779_i(MEMBER_ID_KEY);
            // An NPC with an empty member id is adopted through the slot match and retagged; one
            // carrying a different id is removed.
            if (memberId.isEmpty() || (!npcMemberId.isEmpty() && !memberId.equals(npcMemberId))) {
                npc.func_70106_y();
                continue;
            }
            data.func_74778_a(NPC_MEMBER_ID_KEY, memberId);
            data.func_74768_a(NPC_SLOT_KEY, activeSlot);
            ShinobiNpcEntity.CustomEntity current = canonical.get(memberId);
            if (current == null) {
                // The first NPC seen for a member is kept until a preferred one turns up;
                // whichever loses is removed.
                canonical.put(memberId, npc);
            } else if (isPreferredSquadNpc(player, npc, current)) {
                current.func_70106_y();
                canonical.put(memberId, npc);
            } else {
                npc.func_70106_y();
            }
        }
        for (Map.Entry<String, ShinobiNpcEntity.CustomEntity> entry : canonical.entrySet()) {
            CompoundNBT member = findMemberById(squad, entry.getKey());
            ShinobiNpcEntity.CustomEntity npc = entry.getValue();
            // Only living kept NPCs are linked; members with no surviving NPC keep whatever link
            // they had.
            if (member != null && npc != null && npc.func_70089_S()) {
                member.func_186854_a(ENTITY_UUID_KEY, npc.func_110124_au());
            }
        }
    }

    /**
     * A missing or dead current NPC always loses. Otherwise the one closer to the player wins when
     * the squared distances differ by more than 1; for 10.0 against 10.5, the larger entity id
     * wins instead.
     */
    private static boolean isPreferredSquadNpc(ServerPlayerEntity player, ShinobiNpcEntity.CustomEntity candidate,
            @Nullable ShinobiNpcEntity.CustomEntity current) {
        if (candidate == null) {
            return false;
        }
        if (current == null || !current.func_70089_S()) {
            return true;
        }
        double candidateDistance = player == null ? 0.0 : candidate.func_70068_e(player);
        double currentDistance = player == null ? 0.0 : current.func_70068_e(player);
        if (Math.abs(candidateDistance - currentDistance) > 1.0) {
            return candidateDistance < currentDistance;
        }
        return candidate.func_145782_y() > current.func_145782_y();
    }

    /**
     * Spawning is refused in restricted modes, and null is returned when the spawner fails. The
     * team id shared by all of the player's squad NPCs is what sameEncounterTeam compares, and the
     * member receives the new entity's UUID as its link.
     */
    @Nullable
    private static ShinobiNpcEntity.CustomEntity spawnMember(ServerPlayerEntity player, CompoundNBT member) {
        if (!(player.field_70170_p instanceof ServerWorld) || isRestrictedForSquad(player)) {
            return null;
        }
        String templateId = "squad_generated_member";
        ShinobiNpcTemplate template = ShinobiNpcTemplateRegistry.get(templateId);
        // Falls back to the balanced genin template when the generated-member template is not
        // registered.
        if (template == null) {
            template = ShinobiNpcTemplateRegistry.get("squad_balanced_genin");
        }
        int level = Math.max(15, Math.min(100, ProgressionSystem.getLevel(player) - 8));
        // The NPC spawns at the member's own stored level, clamped to 1..100, which also appears
        // in its name.
        level = Math.max(1, Math.min(100, member.func_74762_e("level")));
        ShinobiNpcEntity.CustomEntity npc = ShinobiEncounterSpawner.spawnForCommand(
                (ServerWorld) player.field_70170_p, player, template, level, ENCOUNTER_PERMANENT_SQUAD);
        if (npc == null) {
            return null;
        }
        npc.setEncounterTeamId("squad_" + player.func_110124_au().toString());
        npc.setSkinPath(member.func_74779_i("skin"));
        npc.getPersistentData().func_74778_a(NPC_ROLE_KEY, "permanent_squad");
        npc.getPersistentData().func_74778_a(NPC_MEMBER_ID_KEY, member.func_74779_i(MEMBER_ID_KEY));
        npc.getPersistentData().func_74768_a(NPC_SLOT_KEY, activeSlot(member));
        npc.getPersistentData().func_74778_a("iceeramen_squad_role_id", member.func_74779_i("role"));
        npc.getPersistentData().func_74778_a("iceeramen_squad_clan_id", member.func_74779_i("clan"));
        npc.getPersistentData().func_74778_a("iceeramen_squad_clan_root", squadClanRoot(member));
        npc.getPersistentData().func_74778_a("iceeramen_squad_clan_branch", squadClanBranch(member));
        npc.getPersistentData().func_74778_a("iceeramen_squad_tier_id", member.func_74779_i("tier"));
        npc.getPersistentData().func_74757_a("iceeramen_squad_has_sharingan", hasAnyUnlock(member,
                "base_sharingan",
                "base_sharingan_itachi",
                "uchiha_sasuke_genjutsu",
                "uchiha_itachi_crow_genjutsu"));
        npc.getPersistentData().func_74757_a("iceeramen_squad_has_byakugan", hasAnyUnlock(member, "byakugan"));
        // Uses the member's saved cooldown scale, or 1 when it has none yet; applyMemberStats then
        // overwrites it with a freshly computed value.
        npc.getPersistentData().func_74780_a("iceeramen_squad_cooldown_scale",
                member.func_74764_b("cooldown_scale") ? member.func_74769_h("cooldown_scale") : 1.0D);
        // The loadout written here is what resolveNpcLoadout reads and caches.
        npc.getPersistentData().func_218657_a(NPC_DYNAMIC_LOADOUT_KEY, toStringList(SquadCandidateGenerator.loadoutFrom(member)));
        npc.func_200203_b(new StringTextComponent(member.func_74779_i("name") + " Lv. " + level));
        applyMemberStats(npc, member);
        // Health is filled to the new maximum after stats are applied and then remembered, so the
        // first HUD comparison does not fire.
        npc.func_70606_j(npc.func_110138_aP());
        rememberNpcHudHealth(npc);
        member.func_186854_a(ENTITY_UUID_KEY, npc.func_110124_au());
        return npc;
    }

    /**
     * Null or empty ids are left out; a null list gives an empty tag list.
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
     * Checks the ids in the unlock schedule entries first, then the plain loadout strings.
     */
    private static boolean hasAnyUnlock(CompoundNBT member, String... ids) {
        if (member == null || ids == null || ids.length == 0) {
            return false;
        }
        ListNBT schedule = member.func_150295_c("unlock_schedule", 10);
        for (int i = 0; i < schedule.size(); i++) {
            String id = schedule.func_150305_b(i).func_74779_i("id");
            for (String expected : ids) {
                if (expected != null && expected.equals(id)) {
                    return true;
                }
            }
        }
        ListNBT loadout = member.func_150295_c("loadout", 8);
        for (int i = 0; i < loadout.size(); i++) {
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
     * Fortitude 12 at level 10 gives 50 + 90 + 8 = 148 health, and strength 8 at level 10 gives
     * 4.2 + 0.72 + 0.18 = 5.1 attack. Agility 10 gives 0.322 speed, and agility 10 with chakra 10
     * gives a cooldown scale of 0.963. The values are also saved on the member.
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
        double healthBase = 50.0D + fortitude * 7.5D + level * 0.80D;
        double damageBase = 4.2D + strength * 0.09D + level * 0.018D;
        double speedBase = Math.max(0.24D, Math.min(0.49D, 0.30D + agility * 0.0022D));
        double cooldownScale = Math.max(0.62D, Math.min(1.18D, 1.0D - (agility * 0.0022D + chakra * 0.0015D)));
        member.func_74780_a("health_base", healthBase);
        member.func_74780_a("attack_base", damageBase);
        member.func_74780_a("speed_base", speedBase);
        member.func_74780_a("cooldown_scale", cooldownScale);
        if (npc.func_110148_a(Attributes.field_233818_a_) != null) {
            // Keep the current health fraction when the maximum changes.
            float previousMax = Math.max(1.0F, npc.func_110138_aP());
            float previousHealth = Math.max(0.0F, npc.func_110143_aJ());
            float previousRatio = Math.max(0.0F, Math.min(1.0F, previousHealth / previousMax));
            // Max health is floored at 24 even if the formula gives less.
            npc.func_110148_a(Attributes.field_233818_a_).func_111128_a(Math.max(24.0D, healthBase));
            npc.func_70606_j(Math.max(1.0F, Math.min(npc.func_110138_aP(), npc.func_110138_aP() * previousRatio)));
        }
        if (npc.func_110148_a(Attributes.field_233823_f_) != null) {
            npc.func_110148_a(Attributes.field_233823_f_).func_111128_a(Math.max(2.0D, damageBase));
        }
        if (npc.func_110148_a(Attributes.field_233821_d_) != null) {
            // Speed is clamped to 0.48 here, though the stored base may reach 0.49.
            npc.func_110148_a(Attributes.field_233821_d_).func_111128_a(Math.max(0.24D, Math.min(0.48D, speedBase)));
        }
        npc.getPersistentData().func_74780_a("iceeramen_squad_cooldown_scale", cooldownScale);
    }

    /**
     * A healer busy with a wounded ally skips the command entirely. RETREAT drops the target and
     * heads for the leader, and ATTACK chases targets within 34 blocks, regrouping when none is
     * found. FOLLOW fights only targets within 15 blocks (225 squared) and otherwise stays with
     * the leader.
     */
    private static void tickSquadMemberCommand(ServerPlayerEntity player, CompoundNBT squad,
            CompoundNBT member, ShinobiNpcEntity.CustomEntity npc) {
        String command = normalizeCommand(squad.func_74779_i(COMMAND_KEY));
        if (trySupportHealerAction(player, member, npc, command)) {
            return;
        }
        if (COMMAND_RETREAT.equals(command)) {
            // Clearing the target stops the NPC fighting while it runs back.
            npc.func_70624_b(null);
            if (trySquadTraversalTo(npc, player, 1.72D)) {
                return;
            }
            npc.func_70661_as().func_75497_a(player, 1.72D);
            tryChakraJumpToLeader(player, npc);
            return;
        }
        LivingEntity target = selectSquadTargetCached(player, npc, command, member);
        if (COMMAND_ATTACK.equals(command)) {
            npc.func_70624_b(target);
            if (target != null) {
                if (!trySquadTraversalTo(npc, target, 1.18D)
                        && !NpcTacticalSpacingController.applyCombatMovement(npc, target, 1.18D)) {
                    // Beyond 14 blocks (196 squared) the chase uses the faster speed.
                    npc.func_70661_as().func_75497_a(target,
                            npc.func_70068_e(target) > 196.0D ? 1.36D : 1.16D);
                }
            } else {
                regroupToLeader(player, npc);
            }
            return;
        }
        npc.func_70624_b(target);
        if (target == null || npc.func_70068_e(target) > 225.0D) {
            regroupToLeader(player, npc);
            return;
        }
        if (!NpcTacticalSpacingController.applyCombatMovement(npc, target, 1.08D)) {
            regroupToLeader(player, npc);
        }
    }

    /**
     * Returns true whenever a wounded ally was found, even while the heal is cooling down, so the
     * healer does not fight meanwhile. It moves closer beyond 4.5 blocks (20.25 squared). The heal
     * is 6 + 0.28 per medical + 0.08 per chakra, capped at 22, so medical 8 and chakra 10 heal
     * 9.04.
     */
    private static boolean trySupportHealerAction(ServerPlayerEntity player, @Nullable CompoundNBT member,
            ShinobiNpcEntity.CustomEntity npc, String command) {
        if (player == null || member == null || npc == null || !(npc.field_70170_p instanceof ServerWorld)
                || !isSupportHealer(member)) {
            return false;
        }
        LivingEntity ally = findWoundedSquadAllyCached(player, member, npc);
        if (ally == null) {
            return false;
        }
        // The attack target is dropped so the NPC does not keep fighting while it tends the ally.
        npc.func_70624_b(null);
        double distanceSq = npc.func_70068_e(ally);
        if (distanceSq > 20.25D) {
            double speed = COMMAND_RETREAT.equals(command) ? 1.68D : 1.42D;
            if (!trySquadTraversalTo(npc, ally, speed)
                    && !NpcTacticalSpacingController.applyRegroupMovement(npc, ally, speed)) {
                npc.func_70661_as().func_75497_a(ally, speed);
                if (ally == player || npc.func_70068_e(player) > 400.0D) {
                    tryChakraJumpToLeader(player, npc);
                }
            }
            return true;
        }
        ServerWorld world = (ServerWorld) npc.field_70170_p;
        long now = world.func_82737_E();
        CompoundNBT data = npc.getPersistentData();
        if (data.func_74763_f(NEXT_SUPPORT_HEAL_UNTIL_KEY) > now) {
            return true;
        }
        int medical = Math.max(0, effectiveStat(member, "medical"));
        int chakra = Math.max(0, effectiveStat(member, "chakra"));
        float heal = (float) Math.min(22.0D, 6.0D + medical * 0.28D + chakra * 0.08D);
        float before = ally.func_110143_aJ();
        ally.func_70691_i(heal);
        // The swing, the 24-tick cast cooldown, the heal cooldown and the particles apply only if
        // health actually rose, so a full or immune ally does not use up the heal.
        if (ally.func_110143_aJ() > before) {
            npc.func_184609_a(Hand.MAIN_HAND);
            npc.setCastCooldown(24);
            data.func_74772_a(NEXT_SUPPORT_HEAL_UNTIL_KEY,
                    now + calculateSupportHealCooldownTicks(member, medical));
            world.func_195598_a(ParticleTypes.field_197633_z, ally.func_226277_ct_(),
                    ally.func_226278_cu_() + ally.func_213302_cg() * 0.72D, ally.func_226281_cx_(), 8, 0.28D, 0.25D, 0.28D, 0.02D);
            world.func_195598_a(ParticleTypes.field_197632_y, npc.func_226277_ct_(), npc.func_226278_cu_() + npc.func_213302_cg() * 0.65D,
                    npc.func_226281_cx_(), 6, 0.22D, 0.18D, 0.22D, 0.01D);
            sendSquadHudSnapshot(player);
        }
        return true;
    }

    // The longer of the trait-scaled cooldown and the medical-stat cooldown wins; both floor at 80 ticks.
    static int calculateSupportHealCooldownTicks(@Nullable CompoundNBT member, int medical) {
        // Non-finite or non-positive scales count as 1. A scale of 0.8 gives 192 ticks and medical
        // 8 gives 240 - 32 = 208, so 208 is returned. A huge scale returns Integer.MAX_VALUE
        // rather than overflowing the cast.
        double cooldownScale = member == null || !member.func_74764_b("cooldown_scale")
                ? 1.0D
                : member.func_74769_h("cooldown_scale");
        if (!Double.isFinite(cooldownScale) || cooldownScale <= 0.0D) {
            cooldownScale = 1.0D;
        }
        double scaledTicks = (double) SUPPORT_HEAL_COOLDOWN_TICKS * cooldownScale;
        int traitCooldown = scaledTicks >= (double) Integer.MAX_VALUE
                ? Integer.MAX_VALUE
                : Math.max(80, (int) Math.round(scaledTicks));
        long medicalReduction = (long) Math.max(0, medical) * 4L;
        int medicalCooldown = (int) Math.max(80L, (long) SUPPORT_HEAL_COOLDOWN_TICKS - medicalReduction);
        return Math.max(traitCooldown, medicalCooldown);
    }

    /**
     * A cached ally is reused while the window lasts and it is still valid. If it has become
     * invalid, null is returned until the window ends instead of a fresh scan, so scans happen at
     * most every 8 ticks; an empty result is cached the same way.
     */
    @Nullable
    private static LivingEntity findWoundedSquadAllyCached(ServerPlayerEntity player, CompoundNBT member,
            ShinobiNpcEntity.CustomEntity healer) {
        if (player == null || healer == null || !(healer.field_70170_p instanceof ServerWorld)) {
            return null;
        }
        ServerWorld world = (ServerWorld) healer.field_70170_p;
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
            data.func_74772_a(NPC_HEAL_TARGET_CACHE_UNTIL_KEY,
                    now + SUPPORT_HEAL_SCAN_INTERVAL_TICKS);
            return null;
        }
        data.func_186854_a(NPC_HEAL_TARGET_CACHE_UUID_KEY, selected.func_110124_au());
        data.func_74772_a(NPC_HEAL_TARGET_CACHE_UNTIL_KEY, now + SUPPORT_HEAL_SCAN_INTERVAL_TICKS);
        return selected;
    }

    /**
     * Validity thresholds sit above the selection thresholds: 0.84 for the player and 0.86 for
     * squad allies, against 0.82 and 0.84. A chosen target therefore stays valid until it heals a
     * little past the level that picked it. It must also be within 24 blocks.
     */
    private static boolean isValidSupportHealTarget(ServerPlayerEntity player,
            ShinobiNpcEntity.CustomEntity healer, @Nullable LivingEntity target) {
        if (player == null || healer == null || target == null || !target.func_70089_S()
                || healer.func_70068_e(target) > 24.0D * 24.0D) {
            return false;
        }
        if (target == player) {
            return player.func_70089_S() && healthRatio(player) < 0.84D;
        }
        if (target instanceof ShinobiNpcEntity.CustomEntity) {
            ShinobiNpcEntity.CustomEntity ally = (ShinobiNpcEntity.CustomEntity) target;
            return ally != healer
                    && isSquadNpc(ally)
                    && player.func_110124_au().equals(ally.getOwnerUUID())
                    && healthRatio(ally) < 0.86D;
        }
        return false;
    }

    /**
     * The lowest score wins, starting at 0.82, so only allies below that are picked. The player
     * scores its plain health ratio, while squad allies add up to 0.10 for distance: an ally at
     * 0.70 health 12 blocks away scores 0.70 + 144 / 576 * 0.10 = 0.725.
     */
    @Nullable
    private static LivingEntity findWoundedSquadAlly(ServerPlayerEntity player, ShinobiNpcEntity.CustomEntity healer) {
        if (player == null || healer == null || !(healer.field_70170_p instanceof ServerWorld)) {
            return null;
        }
        LivingEntity best = null;
        double bestScore = 0.82D;
        if (player.func_70089_S() && healer.func_70068_e(player) <= 24.0D * 24.0D) {
            double ratio = healthRatio(player);
            if (ratio < bestScore) {
                bestScore = ratio;
                best = player;
            }
        }
        AxisAlignedBB box = healer.func_174813_aQ().func_186662_g(24.0D);
        List<ShinobiNpcEntity.CustomEntity> allies = ((ServerWorld) healer.field_70170_p).func_217357_a(
                ShinobiNpcEntity.CustomEntity.class, box);
        for (ShinobiNpcEntity.CustomEntity ally : allies) {
            if (ally == healer || !ally.func_70089_S() || !isSquadNpc(ally)
                    || !player.func_110124_au().equals(ally.getOwnerUUID())) {
                continue;
            }
            double ratio = healthRatio(ally);
            double score = ratio + Math.min(0.10D, healer.func_70068_e(ally) / (24.0D * 24.0D) * 0.10D);
            if (ratio < 0.84D && score < bestScore) {
                bestScore = score;
                best = ally;
            }
        }
        return best;
    }

    /**
     * Treats a null entity or a zero max as full health and clamps the ratio to 0..1.
     */
    private static double healthRatio(LivingEntity entity) {
        return entity == null || entity.func_110138_aP() <= 0.0F
                ? 1.0D
                : Math.max(0.0D, Math.min(1.0D, entity.func_110143_aJ() / entity.func_110138_aP()));
    }

    /**
     * A member heals when its role is support_healer, its clan is the red-hair Uzumaki branch, or
     * its loadout holds heal_bite.
     */
    private static boolean isSupportHealer(@Nullable CompoundNBT member) {
        if (member == null) {
            return false;
        }
        if ("support_healer".equals(member.func_74779_i("role"))
                || ("uzumaki".equals(squadClanRoot(member)) && "red_hair".equals(squadClanBranch(member)))) {
            return true;
        }
        ListNBT loadout = member.func_150295_c("loadout", 8);
        for (int i = 0; i < loadout.size(); i++) {
            if ("heal_bite".equals(loadout.func_150307_f(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * An explicit clan_root wins. Otherwise Uzumaki and Uchiha variants map to their root, and any
     * other clan string is returned unchanged.
     */
    private static String squadClanRoot(@Nullable CompoundNBT member) {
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
     * An explicit clan_branch wins. Otherwise known clan strings map to branch names, and any
     * other clan string is returned unchanged.
     */
    private static String squadClanBranch(@Nullable CompoundNBT member) {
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
     * Beyond 18 blocks (324 squared) the faster speed is used. Plain pathing starts only beyond 7
     * blocks (49 squared). A chakra jump is tried at the end, which itself needs 13 blocks.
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
            npc.func_70661_as().func_75497_a(player, npc.func_70068_e(player) > 324.0D ? 1.72D : 1.46D);
        }
        tryChakraJumpToLeader(player, npc);
    }

    /**
     * Climbing is tried before water walking; a climb holds the NPC's cast cooldown at two ticks
     * or more.
     */
    private static boolean trySquadTraversalTo(ShinobiNpcEntity.CustomEntity npc, @Nullable LivingEntity target,
            double speed) {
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
     * The cache is tied to the command, so switching commands forces a new selection. Unlike the
     * heal cache, an invalid cached target triggers an immediate rescan. Each selection, empty or
     * not, is reused for 5 ticks.
     */
    @Nullable
    private static LivingEntity selectSquadTargetCached(ServerPlayerEntity owner,
            ShinobiNpcEntity.CustomEntity npc, String command, @Nullable CompoundNBT member) {
        if (owner == null || npc == null || !(npc.field_70170_p instanceof ServerWorld)) {
            return null;
        }
        String normalized = normalizeCommand(command);
        boolean aggressive = COMMAND_ATTACK.equals(normalized);
        ServerWorld world = (ServerWorld) npc.field_70170_p;
        long now = world.func_82737_E();
        CompoundNBT data = npc.getPersistentData();
        if (normalized.equals(data.func_74779_i(NPC_TARGET_CACHE_COMMAND_KEY))
                && data.func_186855_b(NPC_TARGET_CACHE_UUID_KEY)
                && data.func_74763_f(NPC_TARGET_CACHE_UNTIL_KEY) > now) {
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
     * Looks the UUID up in this world only; anything not living or not loaded gives null.
     */
    @Nullable
    private static LivingEntity resolveCachedLiving(ServerWorld world, CompoundNBT data, String key) {
        if (world == null || data == null || key == null || !data.func_186855_b(key)) {
            return null;
        }
        Entity entity = world.func_217461_a(data.func_186857_a(key));
        return entity instanceof LivingEntity ? (LivingEntity) entity : null;
    }

    @Nullable
    private static LivingEntity selectSquadTarget(ServerPlayerEntity owner, ShinobiNpcEntity.CustomEntity npc,
            boolean aggressive, @Nullable CompoundNBT member) {
        if (owner == null || npc == null || !(npc.field_70170_p instanceof ServerWorld)) {
            return null;
        }
        // Candidates held in either of the owner's two combat references get 300 off, players 120
        // and shinobi NPCs 40. A monster 10 blocks away scores 100, while a player 15 blocks away
        // scores 225 - 120 = 105.
        double range = aggressive ? 34.0D : 18.0D;
        AxisAlignedBB box = npc.func_174813_aQ().func_186662_g(range);
        LivingEntity best = null;
        double bestScore = Double.MAX_VALUE;
        // Lower score is better: squared distance minus priority bonuses.
        for (LivingEntity candidate : npc.field_70170_p.func_175647_a(LivingEntity.class, box,
                entity -> isValidSquadTarget(owner, npc, entity, aggressive))) {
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

    private static boolean shouldCapitalizeOnOpening(@Nullable CompoundNBT member, LivingEntity candidate) {
        if (member == null || candidate == null) {
            return false;
        }
        String role = member.func_74779_i("role");
        String clan = member.func_74779_i("clan");
        boolean finisher = "striker".equals(role)
                || "glass_cannon".equals(role)
                || "vanguard".equals(role)
                || "uchiha".equals(clan)
                || "uzumaki".equals(clan)
                || "kaguya".equals(clan);
        if (!finisher) {
            return false;
        }
        return false;
    }

    /**
     * Tanks, vanguards and Hyuga members prefer targets within 9 blocks of the owner.
     */
    private static boolean shouldProtectBackline(@Nullable CompoundNBT member, ServerPlayerEntity owner,
            LivingEntity candidate) {
        if (member == null || owner == null || candidate == null) {
            return false;
        }
        String role = member.func_74779_i("role");
        boolean defender = "tank".equals(role)
                || "vanguard".equals(role)
                || "hyuga".equals(member.func_74779_i("clan"));
        return defender && candidate.func_70068_e(owner) <= 9.0D * 9.0D;
    }

    /**
     * The owner, the NPC itself, dead or spectating entities, teammates and anything friendly to
     * the owner are refused. Players need recent mutual PvP aggro and must not be in creative
     * mode. NPCs owned by someone else need aggro with that online owner, and unowned NPCs are
     * targets unless they are Jonin allies. Other entities must be monsters, and outside ATTACK
     * also within 16 blocks of the owner.
     */
    private static boolean isValidSquadTarget(ServerPlayerEntity owner, ShinobiNpcEntity.CustomEntity squadNpc,
            LivingEntity candidate, boolean aggressive) {
        if (candidate == null || candidate == owner || candidate == squadNpc || !candidate.func_70089_S()
                || candidate.func_175149_v() || squadNpc.func_184191_r(candidate)) {
            return false;
        }
        if (isFriendlyToOwner(owner, candidate)) {
            return false;
        }
        if (candidate instanceof ServerPlayerEntity) {
            ServerPlayerEntity player = (ServerPlayerEntity) candidate;
            return !player.func_184812_l_() && !player.func_175149_v()
                    && hasRecentPvpAggro(owner, player);
        }
        if (candidate instanceof ShinobiNpcEntity.CustomEntity) {
            ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) candidate;
            if (isSquadNpc(npc) && sameSquadOwner(squadNpc, npc)) {
                return false;
            }
            UUID npcOwner = npc.getOwnerUUID();
            if (npcOwner != null && !npcOwner.equals(owner.func_110124_au())) {
                // The other owner must be online; an NPC whose owner is offline is not a target.
                ServerPlayerEntity otherOwner = ((ServerWorld) owner.field_70170_p).func_73046_m().func_184103_al().func_177451_a(npcOwner);
                return otherOwner != null && hasRecentPvpAggro(owner, otherOwner);
            }
            return !JoninTrialStorySystem.isJoninAlly(npc);
        }
        return aggressive ? candidate instanceof IMob : candidate instanceof IMob && candidate.func_70068_e(owner) <= 16.0D * 16.0D;
    }

    /**
     * Friendly means the owner, a player in the owner's party, or one of the owner's own squad
     * NPCs.
     */
    private static boolean isFriendlyToOwner(ServerPlayerEntity owner, LivingEntity target) {
        if (owner == null || target == null) {
            return false;
        }
        if (target == owner) {
            return true;
        }
        if (target instanceof ServerPlayerEntity) {
            ServerPlayerEntity player = (ServerPlayerEntity) target;
            return player.func_110124_au().equals(owner.func_110124_au()) || ShinobiPartyManager.areInSameParty(owner, player);
        }
        if (target instanceof ShinobiNpcEntity.CustomEntity) {
            ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) target;
            return isSquadNpc(npc) && owner.func_110124_au().equals(npc.getOwnerUUID());
        }
        return false;
    }

    /**
     * Hits on a squad NPC from a hostile shinobi NPC are never cancelled here; otherwise, damage
     * traced to the owner or the owner's party is. A squad NPC's hit on a player is cancelled
     * unless its owner is online, outside the player's party, and has recent mutual aggro with
     * them.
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
                if (isHostileNpcDamageSourceForSquad(owner, source.func_76346_g())
                        || isHostileNpcDamageSourceForSquad(owner, source.func_76364_f())) {
                    return false;
                }
                ServerPlayerEntity attacker = ShinobiPartyRelations.resolveResponsiblePlayer(
                        source.func_76346_g(), (ServerWorld) target.field_70170_p);
                if (attacker == null) {
                    attacker = ShinobiPartyRelations.resolveResponsiblePlayer(
                            source.func_76364_f(), (ServerWorld) target.field_70170_p);
                }
                if (attacker != null && (attacker == owner || ShinobiPartyManager.areInSameParty(attacker, owner))) {
                    return true;
                }
            }
        }
        if (sourceSquad != null && target instanceof ServerPlayerEntity) {
            ServerPlayerEntity owner = ownerOf(sourceSquad);
            ServerPlayerEntity victim = (ServerPlayerEntity) target;
            return owner == null || owner == victim || ShinobiPartyManager.areInSameParty(owner, victim)
                    || !hasRecentPvpAggro(owner, victim);
        }
        return false;
    }

    /**
     * Hitting another player's squad NPC counts as hitting that owner, so aggro is set against the
     * owner. Self-hits, unresolved attackers and party members set nothing.
     */
    private static void markPvpAggroFromDamage(DamageSource source, LivingEntity target, ServerWorld world) {
        if (source == null || target == null || world == null) {
            return;
        }
        ServerPlayerEntity attacker = ShinobiPartyRelations.resolveResponsiblePlayer(source.func_76346_g(), world);
        if (attacker == null) {
            attacker = ShinobiPartyRelations.resolveResponsiblePlayer(source.func_76364_f(), world);
        }
        ServerPlayerEntity victim = target instanceof ServerPlayerEntity ? (ServerPlayerEntity) target : null;
        if (victim == null && target instanceof ShinobiNpcEntity.CustomEntity && isSquadNpc(target)) {
            victim = ownerOf((ShinobiNpcEntity.CustomEntity) target);
        }
        if (attacker == null || victim == null || attacker == victim
                || ShinobiPartyManager.areInSameParty(attacker, victim)) {
            return;
        }
        markRecentPvpAggro(attacker, victim);
    }

    /**
     * Both directions share one expiry 600 ticks ahead, so either player's squad may target the
     * other.
     */
    private static void markRecentPvpAggro(ServerPlayerEntity first, ServerPlayerEntity second) {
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
     * Expired entries are removed when read, measured against the first player's world time. Only
     * the first player's map is checked, which is enough because marks are always written in both
     * directions.
     */
    private static boolean hasRecentPvpAggro(ServerPlayerEntity first, ServerPlayerEntity second) {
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
     * Needs at least 13 blocks to the leader and a 45-tick cooldown. The NPC keeps 18% of its
     * horizontal motion and adds a push of 1.95 beyond 26 blocks, or 1.55 nearer. It rises 0.66
     * plus 12% of any upward speed, and fall distance is reset.
     */
    private static void tryChakraJumpToLeader(ServerPlayerEntity leader, ShinobiNpcEntity.CustomEntity npc) {
        if (leader == null || npc == null || !(npc.field_70170_p instanceof ServerWorld) || !npc.func_70089_S()) {
            return;
        }
        double distanceSq = npc.func_70068_e(leader);
        if (distanceSq < 13.0D * 13.0D) {
            return;
        }
        ServerWorld world = (ServerWorld) npc.field_70170_p;
        long now = world.func_82737_E();
        CompoundNBT data = npc.getPersistentData();
        if (data.func_74763_f(NEXT_SQUAD_JUMP_UNTIL_KEY) > now) {
            return;
        }
        Vector3d direction = new Vector3d(
                leader.func_226277_ct_() - npc.func_226277_ct_(),
                0.0D,
                leader.func_226281_cx_() - npc.func_226281_cx_());
        // A leader straight above or below gives no horizontal direction, so the jump is skipped.
        if (direction.func_189985_c() < 1.0E-5D) {
            return;
        }
        Vector3d normalized = direction.func_72432_b();
        Vector3d current = npc.func_213322_ci();
        double push = distanceSq > 26.0D * 26.0D ? 1.95D : 1.55D;
        npc.func_213293_j(current.field_72450_a * 0.18D + normalized.field_72450_a * push,
                0.66D + Math.max(0.0D, current.field_72448_b) * 0.12D,
                current.field_72449_c * 0.18D + normalized.field_72449_c * push);
        npc.field_70133_I = true;
        npc.field_70143_R = 0.0F;
        data.func_74772_a(NEXT_SQUAD_JUMP_UNTIL_KEY, now + RETREAT_CHAKRA_JUMP_COOLDOWN_TICKS);
        world.func_195598_a(ParticleTypes.field_197613_f, npc.func_226277_ct_(), npc.func_226278_cu_() + 0.15D,
                npc.func_226281_cx_(), 8, 0.25D, 0.05D, 0.25D, 0.025D);
    }

    /**
     * Works only under RETREAT for a deployed, unlocked owner, at most once per 600 ticks. The
     * damage is set to zero rather than cancelled. The NPC is moved behind the leader and its path
     * and target are cleared.
     */
    private static boolean tryRetreatingSquadSubstitution(ShinobiNpcEntity.CustomEntity npc, LivingHurtEvent event) {
        if (npc == null || event == null || event.getAmount() <= 0.0F
                || !isSquadNpc(npc) || !(npc.field_70170_p instanceof ServerWorld)) {
            return false;
        }
        ServerPlayerEntity leader = ownerOf(npc);
        if (leader == null || !isCommandActive(leader)
                || !COMMAND_RETREAT.equals(normalizeCommand(getSquadData(leader).func_74779_i(COMMAND_KEY)))) {
            return false;
        }
        ServerWorld world = (ServerWorld) npc.field_70170_p;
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
        // The cooldown is written only after a destination is found, so a failed search leaves the
        // substitution available for the next hit.
        data.func_74772_a(SQUAD_SUBSTITUTION_UNTIL_KEY,
                now + RETREAT_SUBSTITUTION_COOLDOWN_TICKS);
        event.setAmount(0.0F);
        spawnSubstitutionVisuals(world, original, true);
        // Motion is reset to a small upward push of at least 0.12, so the NPC does not keep
        // momentum from before the jump.
        npc.func_70634_a(destination.field_72450_a, destination.field_72448_b, destination.field_72449_c);
        npc.func_213293_j(0.0D, Math.max(0.12D, npc.func_213322_ci().field_72448_b), 0.0D);
        npc.field_70133_I = true;
        npc.field_70143_R = 0.0F;
        npc.func_70661_as().func_75499_g();
        npc.func_70624_b(null);
        spawnSubstitutionVisuals(world, destination, false);
        return true;
    }

    @Nullable
    private static Vector3d findRetreatSubstitutionDestination(ServerWorld world,
            ServerPlayerEntity leader, ShinobiNpcEntity.CustomEntity npc) {
        // The side vector is the look direction turned a quarter turn on the ground plane. Each
        // attempt offsets 2 to 5 blocks back and up to 2.75 blocks to either side, and the highest
        // motion-blocking, non-leaf block there sets the height. After 16 misses the result is
        // null.
        Vector3d look = flattenedDirection(leader.func_70040_Z(), new Vector3d(0.0D, 0.0D, 1.0D));
        Vector3d side = new Vector3d(-look.field_72449_c, 0.0D, look.field_72450_a);
        // Try random spots behind the leader, snapped to the ground, until one has room for the NPC.
        for (int attempt = 0; attempt < 16; attempt++) {
            double behind = 2.0D + world.field_73012_v.nextDouble() * 3.0D;
            double sideOffset = (world.field_73012_v.nextDouble() - 0.5D) * 5.5D;
            Vector3d candidate = leader.func_213303_ch()
                    .func_178788_d(look.func_186678_a(behind))
                    .func_178787_e(side.func_186678_a(sideOffset));
            BlockPos pos = world.func_205770_a(Heightmap.Type.MOTION_BLOCKING_NO_LEAVES,
                    new BlockPos(candidate.field_72450_a, leader.func_226278_cu_(), candidate.field_72449_c));
            Vector3d destination = new Vector3d(pos.func_177958_n() + 0.5D, pos.func_177956_o(),
                    pos.func_177952_p() + 0.5D);
            AxisAlignedBB shifted = npc.func_174813_aQ().func_72317_d(destination.field_72450_a - npc.func_226277_ct_(),
                    destination.field_72448_b - npc.func_226278_cu_(), destination.field_72449_c - npc.func_226281_cx_());
            // The NPC's bounding box, moved to the spot, must fit without collisions.
            if (world.func_226665_a__(npc, shifted)) {
                return destination;
            }
        }
        return null;
    }

    /**
     * The log appears 4 blocks above the vacated spot with a larger smoke burst (32 particles
     * against 18). Both ends play the substitution sound, or a stock sound when the mod sound is
     * missing.
     */
    private static void spawnSubstitutionVisuals(ServerWorld world, Vector3d position, boolean spawnLog) {
        if (spawnLog) {
            SubstitutionJutsuSystem.SubstitutionLogEntity log =
                    new SubstitutionJutsuSystem.SubstitutionLogEntity(
                            SubstitutionJutsuSystem.SUBSTITUTION_LOG, world);
            log.func_70107_b(position.field_72450_a, position.field_72448_b + 4.0D, position.field_72449_c);
            world.func_217376_c(log);
        }
        world.func_195598_a(ParticleTypes.field_197613_f, position.field_72450_a, position.field_72448_b + 0.9D, position.field_72449_c,
                spawnLog ? 32 : 18, 0.42D, 0.55D, 0.42D, 0.055D);
        SoundEvent sound = IceeramenModElements.sounds.get(SUBSTITUTION_SOUND);
        world.func_184148_a(null, position.field_72450_a, position.field_72448_b, position.field_72449_c,
                sound == null ? SoundEvents.field_187534_aX : sound,
                SoundCategory.PLAYERS, 0.72F, 1.0F);
    }

    /**
     * Drops the vertical part. A null or near-vertical look gives a near-zero vector, so the
     * normalized fallback, or plain +Z, is used instead.
     */
    private static Vector3d flattenedDirection(@Nullable Vector3d direction, Vector3d fallback) {
        Vector3d flat = direction == null
                ? Vector3d.field_186680_a
                : new Vector3d(direction.field_72450_a, 0.0D, direction.field_72449_c);
        if (flat.func_189985_c() < 1.0E-5D) {
            return fallback == null || fallback.func_189985_c() < 1.0E-5D
                    ? new Vector3d(0.0D, 0.0D, 1.0D)
                    : fallback.func_72432_b();
        }
        return flat.func_72432_b();
    }

    /**
     * UUID links are tried first; the 96-block scan runs only when no member had a link. Either
     * way the flag is cleared and the links dropped, so a later deploy starts fresh.
     */
    private static void despawnSquad(ServerPlayerEntity player, boolean notify) {
        if (player == null || !(player.field_70170_p instanceof ServerWorld)) {
            return;
        }
        CompoundNBT squad = getSquadData(player);
        if (!removeLinkedSquadNpcs(player, squad)) {
            removeNearbyOwnedSquadNpcs(player);
        }
        squad.func_74757_a(DEPLOYED_KEY, false);
        clearEntityLinks(squad);
        sendSquadHudSnapshot(player);
        if (notify) {
            player.func_146105_b(new StringTextComponent("Squad recalled."), false);
        }
    }

    /**
     * Returns whether any member had a link, not whether an entity was removed.
     */
    private static boolean removeLinkedSquadNpcs(ServerPlayerEntity player, CompoundNBT squad) {
        if (player == null || squad == null || !(player.field_70170_p instanceof ServerWorld)) {
            return false;
        }
        ServerWorld world = (ServerWorld) player.field_70170_p;
        boolean hadLinks = false;
        ListNBT arsenal = getArsenal(squad);
        for (int i = 0; i < arsenal.size(); i++) {
            CompoundNBT member = arsenal.func_150305_b(i);
            if (!member.func_186855_b(ENTITY_UUID_KEY)) {
                continue;
            }
            hadLinks = true;
            Entity entity = world.func_217461_a(member.func_186857_a(ENTITY_UUID_KEY));
            if (entity instanceof ShinobiNpcEntity.CustomEntity
                    && isSquadNpc(entity)
                    && player.func_110124_au().equals(((ShinobiNpcEntity.CustomEntity) entity).getOwnerUUID())) {
                entity.func_70106_y();
            }
        }
        return hadLinks;
    }

    private static void removeNearbyOwnedSquadNpcs(ServerPlayerEntity player) {
        if (player == null || !(player.field_70170_p instanceof ServerWorld)) {
            return;
        }
        List<ShinobiNpcEntity.CustomEntity> npcs = ((ServerWorld) player.field_70170_p).func_217357_a(
                ShinobiNpcEntity.CustomEntity.class,
                new AxisAlignedBB(player.func_233580_cy_()).func_186662_g(96.0));
        for (ShinobiNpcEntity.CustomEntity npc : npcs) {
            if (isSquadNpc(npc) && player.func_110124_au().equals(npc.getOwnerUUID())) {
                npc.func_70106_y();
            }
        }
    }

    private static void despawnSlot(ServerPlayerEntity player, int slot) {
        if (player == null || !(player.field_70170_p instanceof ServerWorld)) {
            return;
        }
        List<ShinobiNpcEntity.CustomEntity> npcs = ((ServerWorld) player.field_70170_p).func_217357_a(
                ShinobiNpcEntity.CustomEntity.class,
                new AxisAlignedBB(player.func_233580_cy_()).func_186662_g(192.0));
        for (ShinobiNpcEntity.CustomEntity npc : npcs) {
            if (isSquadNpc(npc)
                    && player.func_110124_au().equals(npc.getOwnerUUID())
                    && npc.getPersistentData().func_74762_e(NPC_SLOT_KEY) == slot) {
                npc.func_70106_y();
            }
        }
        sendSquadHudSnapshot(player);
    }

    private static void clearEntityLinks(CompoundNBT squad) {
        ListNBT arsenal = getArsenal(squad);
        for (int i = 0; i < arsenal.size(); i++) {
            arsenal.func_150305_b(i).func_82580_o(ENTITY_UUID_KEY);
        }
    }

    /**
     * Lookup order: the member's linked UUID, then the supplied live map, then a 192-block scan.
     * With a map supplied, the scan is skipped and a miss clears the link; a scan hit relinks the
     * member.
     */
    @Nullable
    private static ShinobiNpcEntity.CustomEntity findSquadNpc(ServerPlayerEntity player, CompoundNBT member) {
        return findSquadNpc(player, member, null);
    }

    @Nullable
    private static ShinobiNpcEntity.CustomEntity findSquadNpc(ServerPlayerEntity player, CompoundNBT member,
            @Nullable Map<String, ShinobiNpcEntity.CustomEntity> liveNpcs) {
        if (player == null || member == null || !(player.field_70170_p instanceof ServerWorld)) {
            return null;
        }
        ServerWorld world = (ServerWorld) player.field_70170_p;
        String memberId = member.func_74779_i(MEMBER_ID_KEY);
        if (member.func_186855_b(ENTITY_UUID_KEY)) {
            Entity byId = world.func_217461_a(member.func_186857_a(ENTITY_UUID_KEY));
            if (byId instanceof ShinobiNpcEntity.CustomEntity
                    && isSquadNpc(byId)
                    && byId.func_70089_S()) {
                ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) byId;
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
        List<ShinobiNpcEntity.CustomEntity> npcs = world.func_217357_a(
                ShinobiNpcEntity.CustomEntity.class,
                new AxisAlignedBB(player.func_233580_cy_()).func_186662_g(192.0));
        for (ShinobiNpcEntity.CustomEntity npc : npcs) {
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
     * The radius is at least 16 blocks. Clones and NPCs without a member id are skipped, and
     * duplicates for one member are settled by isPreferredSquadNpc.
     */
    private static Map<String, ShinobiNpcEntity.CustomEntity> collectLiveSquadNpcs(ServerPlayerEntity player, double range) {
        Map<String, ShinobiNpcEntity.CustomEntity> out = new HashMap<>();
        if (player == null || !(player.field_70170_p instanceof ServerWorld)) {
            return out;
        }
        AxisAlignedBB box = new AxisAlignedBB(player.func_233580_cy_()).func_186662_g(Math.max(16.0D, range));
        List<ShinobiNpcEntity.CustomEntity> npcs = ((ServerWorld) player.field_70170_p).func_217357_a(
                ShinobiNpcEntity.CustomEntity.class,
                box);
        for (ShinobiNpcEntity.CustomEntity npc : npcs) {
            if (!isSquadNpc(npc)
                    || !npc.func_70089_S()
                    || !player.func_110124_au().equals(npc.getOwnerUUID())
                    || npc.getPersistentData().func_74767_n("iceeramen_squad_shadow_clone")) {
                continue;
            }
            String memberId = npc.getPersistentData().func_74779_i(NPC_MEMBER_ID_KEY);
            if (!memberId.isEmpty()) {
                ShinobiNpcEntity.CustomEntity current = out.get(memberId);
                if (current == null || isPreferredSquadNpc(player, npc, current)) {
                    out.put(memberId, npc);
                }
            }
        }
        return out;
    }

    /**
     * Uses only stored links, without scanning. Links that no longer resolve to this member's
     * live, non-clone NPC are cleared as a side effect.
     */
    private static Map<String, ShinobiNpcEntity.CustomEntity> collectLinkedSquadNpcs(ServerPlayerEntity player,
            CompoundNBT squad) {
        Map<String, ShinobiNpcEntity.CustomEntity> out = new HashMap<>();
        if (player == null || squad == null || !(player.field_70170_p instanceof ServerWorld)) {
            return out;
        }
        ServerWorld world = (ServerWorld) player.field_70170_p;
        for (int slot = 1; slot <= MAX_ACTIVE_MEMBERS; slot++) {
            CompoundNBT member = findActiveMemberBySlot(squad, slot);
            if (member == null || !member.func_186855_b(ENTITY_UUID_KEY)) {
                continue;
            }
            Entity entity = world.func_217461_a(member.func_186857_a(ENTITY_UUID_KEY));
            if (!(entity instanceof ShinobiNpcEntity.CustomEntity) || !entity.func_70089_S()) {
                member.func_82580_o(ENTITY_UUID_KEY);
                continue;
            }
            ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) entity;
            String memberId = member.func_74779_i(MEMBER_ID_KEY);
            if (!memberId.isEmpty()
                    && isSquadNpc(npc)
                    && player.func_110124_au().equals(npc.getOwnerUUID())
                    && !npc.getPersistentData().func_74767_n("iceeramen_squad_shadow_clone")
                    && memberId.equals(npc.getPersistentData().func_74779_i(NPC_MEMBER_ID_KEY))) {
                out.put(memberId, npc);
            } else {
                member.func_82580_o(ENTITY_UUID_KEY);
            }
        }
        return out;
    }

    private static int countLivingSquadNpcs(ServerPlayerEntity player) {
        if (player == null || !(player.field_70170_p instanceof ServerWorld)) {
            return 0;
        }
        return countLivingSquadNpcs(player, getSquadData(player), null);
    }

    /**
     * Counts slots whose NPC is alive and not a clone and whose member is not downed.
     */
    private static int countLivingSquadNpcs(ServerPlayerEntity player, CompoundNBT squad,
            @Nullable Map<String, ShinobiNpcEntity.CustomEntity> liveNpcs) {
        if (player == null || !(player.field_70170_p instanceof ServerWorld) || squad == null) {
            return 0;
        }
        int count = 0;
        for (int slot = 1; slot <= MAX_ACTIVE_MEMBERS; slot++) {
            CompoundNBT member = findActiveMemberBySlot(squad, slot);
            ShinobiNpcEntity.CustomEntity npc = member == null ? null : findSquadNpc(player, member, liveNpcs);
            if (npc != null
                    && npc.func_70089_S()
                    && !npc.getPersistentData().func_74767_n("iceeramen_squad_shadow_clone")
                    && !isMemberDowned(player, member)) {
                count++;
            }
        }
        return count;
    }

    @Nullable
    private static ShinobiNpcEntity.CustomEntity asSquadNpc(@Nullable Entity entity) {
        return entity instanceof ShinobiNpcEntity.CustomEntity && isSquadNpc(entity)
                ? (ShinobiNpcEntity.CustomEntity) entity : null;
    }

    /**
     * Finds the owner among online players only; an offline owner gives null, and most handlers
     * then leave the NPC alone.
     */
    @Nullable
    private static ServerPlayerEntity ownerOf(ShinobiNpcEntity.CustomEntity npc) {
        if (npc == null || !(npc.field_70170_p instanceof ServerWorld) || npc.getOwnerUUID() == null) {
            return null;
        }
        return ((ServerWorld) npc.field_70170_p).func_73046_m().func_184103_al().func_177451_a(npc.getOwnerUUID());
    }

    /**
     * An NPC without an owner never matches, even another ownerless one.
     */
    private static boolean sameSquadOwner(ShinobiNpcEntity.CustomEntity first, ShinobiNpcEntity.CustomEntity second) {
        return first != null
                && second != null
                && first.getOwnerUUID() != null
                && first.getOwnerUUID().equals(second.getOwnerUUID());
    }

    private static boolean sameEncounterTeam(ShinobiNpcEntity.CustomEntity first, ShinobiNpcEntity.CustomEntity second) {
        if (first == null || second == null) {
            return false;
        }
        String firstTeam = first.getEncounterTeamId();
        return firstTeam != null && !firstTeam.isEmpty() && firstTeam.equals(second.getEncounterTeamId());
    }

    /**
     * Case-sensitive, so "attack" in lower case becomes FOLLOW.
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
     * Clamps into 1..3, so 0 becomes 1 and 9 becomes 3.
     */
    private static int clampSlot(int slot) {
        return Math.max(1, Math.min(MAX_ACTIVE_MEMBERS, slot));
    }
}
