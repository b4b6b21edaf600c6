/*
 * Runs dungeon runs on the server, from the leader's queue request to each member's trip home. A
 * queue opens a DungeonReadyCheck keyed by the leader. When the check reaches GO, enter builds an
 * Instance, records each member's return point, tags them and teleports them to the arrival
 * marker. Every server tick then advances checks, instances, stage encounters, gate seals and the
 * return loop, and finally sends a client snapshot to each player marked dirty. Shared state lives
 * in static maps and sets that are emptied when the server stops. Vault claims pay a reward roll
 * once per member per run token.
 */
package net.mcreator.iceeramen.systems.dungeons.run;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.dungeons.DungeonBuilder;
import net.mcreator.iceeramen.systems.dungeons.DungeonDefinition;
import net.mcreator.iceeramen.systems.dungeons.run.encounter.TayuyaDungeonEncounters;
import net.mcreator.iceeramen.systems.dungeons.run.isolation.DungeonIsolation;
import net.mcreator.iceeramen.systems.economy.BossDropEconomyService;
import net.mcreator.iceeramen.systems.missions.fight.NpcEncounterPrivacy;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightRuntime;
import net.mcreator.iceeramen.systems.party.ShinobiPartySavedData;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.mcreator.iceeramen.systems.progression.RewardGrantService;
import net.mcreator.iceeramen.systems.progression.ShinobiDnaService;
import net.minecraft.entity.Entity;
import net.minecraft.entity.item.ItemEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.nbt.StringNBT;
import net.minecraft.network.play.server.SChangeBlockPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ActionResultType;
import net.minecraft.util.Direction;
import net.minecraft.util.Hand;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.util.text.TextFormatting;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.world.ChunkWatchEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.server.FMLServerStoppedEvent;
import net.minecraftforge.fml.server.ServerLifecycleHooks;
import net.minecraftforge.registries.ForgeRegistries;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Server-side authority for dungeon runs: ready checks, open instances, stage
 * seals, the reward vault and the trip back to each member's return point.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class DungeonRunService {
    private static final Logger LOGGER = LogManager.getLogger("IceeRamen/DungeonRuns");

    static final long REVEAL_TIMEOUT_TICKS = 900L;
    /**
     * Arrival teleports allowed before a member who never reaches the bounds is released. enter
     * makes attempt 1, and tickInstance retries every 10 or more ticks until the count reaches 5.
     * The next retry after that releases them, so a member who never arrives goes home about 50
     * ticks after entering.
     */
    private static final int MAX_ENTER_ATTEMPTS = 5;
    /**
     * Return teleports tried, at least 20 ticks apart, before tickReturns gives up and clears the
     * record wherever the player stands.
     */
    private static final int MAX_RETURN_ATTEMPTS = 12;
    /**
     * addClaimReceipt trims the oldest entries so the list holds at most this many run tokens. A
     * 25th claim pushes out the first receipt.
     */
    private static final int CLAIM_HISTORY = 24;
    /**
     * Persistent-data key of a string list of claimed run tokens. onClone copies it to the new
     * player entity, and a claim checks it alongside Member.claimed.
     */
    static final String CLAIMS_KEY = "iceeramen_dungeon_claims";
    /**
     * Passed as the accent argument of every drop notification that grant sends.
     */
    private static final int ACCENT = 0x8e44ad;

    // ================================================================== data

    /** Client-display facts; the enterability decision lives in DungeonBuilder. */
    static final class Info {
        final String id;
        final String name;
        final String line;
        final String rank;
        /**
         * queueBlock requires the count of online party members, the leader included, to lie in
         * [minParty, maxParty]. A solo player always counts as 1.
         */
        final int minParty;
        final int maxParty;

        Info(String id, String name, String line, String rank, int minParty, int maxParty) {
            this.id = id;
            this.name = name;
            this.line = line;
            this.rank = rank;
            this.minParty = minParty;
            this.maxParty = maxParty;
        }
    }

    /**
     * Ready checks keyed by their leader's UUID. A member is found by scanning values in checkFor,
     * not by key. An entry leaves on cancel or GO.
     */
    private static final Map<UUID, DungeonReadyCheck> CHECKS = new LinkedHashMap<>();
    /**
     * Open instances keyed by instance id ("dungeonId#serial"). Player tags hold this id, and
     * instanceOf resolves them here, so a tag whose id has been removed resolves to null.
     */
    private static final Map<String, Instance> INSTANCES = new LinkedHashMap<>();
    /**
     * Per-dungeon run counter. onServerStopped does not clear it, so ids keep counting up for as
     * long as the class stays loaded. The first run of a dungeon is "#1", the next "#2".
     */
    private static final Map<String, Integer> SERIALS = new HashMap<>();
    /**
     * Players owed a fresh snapshot. A linked set, so repeated markDirty calls in one tick
     * collapse into one send in flushState.
     */
    private static final Set<UUID> DIRTY = new LinkedHashSet<>();
    /**
     * Players whose fake gate blocks must be sent again. It is filled when a member first enters
     * the bounds or watches a chunk, and drained at the end of the tick.
     */
    private static final Set<UUID> RESEND = new LinkedHashSet<>();
    /**
     * Players tickReturns must handle this tick even when it is not a 20-tick scan tick. release,
     * login, clone and commandLeave add to it.
     */
    private static final Set<UUID> RETURN_NOW = new LinkedHashSet<>();
    /**
     * One-shot message per player. snapshot removes it as it reads, so each notice reaches the
     * client once.
     */
    private static final Map<UUID, String> NOTICES = new HashMap<>();
    private static final Random RANDOM = new Random();
    /**
     * Bumped by every snapshot built and sent as its revision.
     */
    private static long stateRevision;

    /**
     * Only IN counts as a live member for seals, stages, claims and closing. Shown code moves a
     * member out of IN (DEAD on death, OUT on logout or going offline, LEFT otherwise) and never
     * back.
     */
    enum MemberStatus { IN, DEAD, OUT, LEFT }

    /**
     * A stage goes PENDING, then ACTIVE, then CLEARED. clearStage can also jump a PENDING stage
     * straight to CLEARED.
     */
    enum StageState { PENDING, ACTIVE, CLEARED }

    /**
     * Per-player state for one instance, created in enter only for members who were online and not
     * busy.
     */
    static final class Member {
        final UUID id;
        final String name;
        MemberStatus status = MemberStatus.IN;
        /**
         * False until the member is first seen inside the bounds. Until then tickInstance retries
         * the arrival teleport instead of checking bounds, and pushBack leaves them alone.
         */
        boolean inside;
        int enterAttempts;
        long lastEnterAttempt;
        boolean claimed;
        /**
         * Game time of the claim, or -1 before it. tickInstance counts the reveal timeout from
         * here.
         */
        long rewardAt = -1;
        /**
         * Set by handleRewardDone. Once true, the next tickInstance releases the member home.
         */
        boolean revealDone;
        /**
         * Wire form of the paid roll, kept so a second click on the chest can resend an unrevealed
         * reward.
         */
        CompoundNBT reward;

        Member(UUID id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    /**
     * One open run of a dungeon. stageStates and stageMobs are parallel arrays indexed by
     * stage.index.
     */
    public static final class Instance {
        public final String id;
        public final String dungeonId;
        /**
         * dungeonId + "-" + the low 48 bits of a random long in hex, so at most 12 hex digits.
         * Claim receipts, reward keys and reveal callbacks are matched against it.
         */
        public final String runToken;
        public final DungeonNetwork.Difficulty difficulty;
        final DungeonLayout layout;
        final Map<UUID, Member> members = new LinkedHashMap<>();
        final StageState[] stageStates;
        final List<List<UUID>> stageMobs = new ArrayList<>();
        /**
         * Open spawn doors as "segment/doorId" keys. sendSeals re-sends them as fakes.
         */
        final Set<String> openDoors = new LinkedHashSet<>();
        final long created;
        /**
         * Highest value ever passed to notePartyPower for this run.
         */
        int peakPartyPower;
        final DungeonEncounterConfig.Progress progress = new DungeonEncounterConfig.Progress();
        /**
         * Signature of the last progress sent. It is 0 when progress reported nothing or failed,
         * so only a change of signature marks members dirty.
         */
        long progressSig;
        // Far in the past, but far enough from Long.MIN_VALUE that "now - this" cannot overflow.
        long progressCheckedAt = Long.MIN_VALUE / 2;

        /**
         * Every stage starts PENDING with an empty mob list. dungeonId is taken from the layout's
         * definition.
         */
        Instance(String id, String runToken, DungeonLayout layout,
                 DungeonNetwork.Difficulty difficulty, long now) {
            this.id = id;
            this.dungeonId = layout.def.id;
            this.runToken = runToken;
            this.layout = layout;
            this.difficulty = difficulty;
            this.stageStates = new StageState[layout.stages.size()];
            for (int i = 0; i < stageStates.length; i++) {
                stageStates[i] = StageState.PENDING;
                stageMobs.add(new ArrayList<>());
            }
            this.created = now;
        }

        /**
         * True while any member is IN. tickInstance marks offline members OUT first, so by the
         * time it calls this only online members are counted.
         */
        boolean hasLivingMembers() {
            for (Member m : members.values()) {
                if (m.status == MemberStatus.IN) {
                    return true;
                }
            }
            return false;
        }

        /** The first uncleared non-vault stage, or null once only the vault remains. */
        @Nullable
        DungeonLayout.Stage currentStage() {
            for (DungeonLayout.Stage stage : layout.stages) {
                if (stageStates[stage.index] != StageState.CLEARED && !stage.isVault()) {
                    return stage;
                }
            }
            return null;
        }

        /**
         * Also true when the layout has no non-vault stage at all.
         */
        boolean vaultOpen() {
            return currentStage() == null;
        }

        /** Is this gate physically closed right now? */
        boolean gateClosed(DungeonLayout.Stage stage, DungeonLayout.Gate gate) {
            StageState state = stageStates[stage.index];
            if ("in".equals(gate.id)) {
                return state == StageState.ACTIVE;
            }
            return state != StageState.CLEARED;
        }
    }

    /** What an encounter sees of one stage of one instance: spawning, counting and doors. */
    public static final class EncounterContext {
        public final Instance instance;
        public final DungeonLayout.Stage stage;
        public final ServerWorld world;

        EncounterContext(Instance instance, DungeonLayout.Stage stage, ServerWorld world) {
            this.instance = instance;
            this.stage = stage;
            this.world = world;
        }

        /** Spawn a mob into this instance and count it for the stage. */
        public boolean spawn(Entity entity) {
            if (entity == null) {
                return false;
            }
            prepare(entity);
            boolean added;
            try (DungeonIsolation.Scope scope = DungeonIsolation.emitAs(instance.id)) {
                added = world.func_217376_c(entity);
            }
            if (added) {
                instance.stageMobs.get(stage.index).add(entity.func_110124_au());
            }
            return added;
        }

        /** Tag an entity to this instance; shinobi NPCs become private to the party. */
        public void prepare(Entity entity) {
            if (entity == null) {
                return;
            }
            DungeonInstanceTags.tag(entity, instance.id);
            if (entity instanceof ShinobiNpcEntity.CustomEntity) {
                List<UUID> party = new ArrayList<>(instance.members.keySet());
                if (!party.isEmpty()) {
                    NpcEncounterPrivacy.makePrivate((ShinobiNpcEntity.CustomEntity) entity, party.get(0), party);
                }
            }
        }

        /**
         * Re-prepares only when the entity's own tag is another instance, and never counts a UUID
         * twice for the stage.
         */
        public void adopt(Entity entity) {
            if (entity == null) {
                return;
            }
            if (!instance.id.equals(DungeonInstanceTags.ownTag(entity))) {
                prepare(entity);
            }
            List<UUID> mobs = instance.stageMobs.get(stage.index);
            if (!mobs.contains(entity.func_110124_au())) {
                mobs.add(entity.func_110124_au());
            }
        }

        public boolean isCounted(Entity entity) {
            return entity != null && instance.stageMobs.get(stage.index).contains(entity.func_110124_au());
        }

        /** Adopt this instance's living private NPCs near the stage; returns how many. */
        public int adoptStrays() {
            int alive = 0;
            for (ShinobiNpcEntity.CustomEntity npc : world.func_217357_a(ShinobiNpcEntity.CustomEntity.class,
                    stage.box.func_186662_g(4.0))) {
                if (npc.func_70089_S() && NpcEncounterPrivacy.isPrivate(npc)
                        && instance.id.equals(DungeonIsolation.instanceOf(npc))
                        && (!NpcFightRuntime.isAttached(npc) || NpcFightRuntime.isHostileMember(npc))) {
                    adopt(npc);
                    alive++;
                }
            }
            return alive;
        }

        public int peakPartyPower() {
            return instance.peakPartyPower;
        }

        public void notePartyPower(int power) {
            // Keeps the maximum: noting 40 and then 30 leaves 40.
            instance.peakPartyPower = Math.max(instance.peakPartyPower, power);
        }

        public long gameTime() {
            return world.func_82737_E();
        }

        /**
         * The caller owns the returned scope and must close it, as the try-with-resources blocks
         * in tickStages do.
         */
        public DungeonIsolation.Scope emit() {
            return DungeonIsolation.emitAs(instance.id);
        }

        /**
         * Counts living counted mobs without pruning dead or missing UUIDs from the list.
         */
        public int livingMobs() {
            return DungeonRunService.livingMobs(world, instance.stageMobs.get(stage.index));
        }

        /**
         * Online members whose status is IN, as a new list.
         */
        public List<ServerPlayerEntity> members() {
            return DungeonRunService.livingMembers(world.func_73046_m(), instance);
        }

        public DungeonNetwork.Difficulty difficulty() {
            return instance.difficulty;
        }

        /** Markers of one kind in this stage's segment. */
        public List<DungeonDefinition.Marker> markers(String kind) {
            List<DungeonDefinition.Marker> out = new ArrayList<>();
            for (DungeonDefinition.Marker m : instance.layout.def.markers) {
                if (m.kind.equals(kind) && stage.segment.equals(m.segment)) {
                    out.add(m);
                }
            }
            return out;
        }

        /**
         * The set add returns false for a door already open, so fake blocks go out only on the
         * change. An unknown door id is ignored. Members who join the view later get the door from
         * sendSeals.
         */
        public void openSpawnDoor(String doorId) {
            DungeonLayout.Gate door = stage.spawnDoor(doorId);
            if (door != null && instance.openDoors.add(stage.segment + "/" + doorId)) {
                for (ServerPlayerEntity p : members()) {
                    DungeonRunService.sendCells(p, world, door, true);
                }
            }
        }

        /**
         * Sends the real world blocks back, and only if the door was recorded as open.
         */
        public void closeSpawnDoor(String doorId) {
            DungeonLayout.Gate door = stage.spawnDoor(doorId);
            if (door != null && instance.openDoors.remove(stage.segment + "/" + doorId)) {
                for (ServerPlayerEntity p : members()) {
                    DungeonRunService.sendCells(p, world, door, false);
                }
            }
        }
    }

    /** Static catalog: the display card for every dungeon known to the client. */
    private static final List<Info> CATALOG = new ArrayList<>();
    /**
     * An ACTIVE stage recomputes its progress signature at most once per this many ticks per
     * instance.
     */
    static final long PROGRESS_CHECK_TICKS = 10L;

    static {
        CATALOG.add(new Info("tayuya", "Hollow of the Demon Flute",
            "Tayuya's flute calls the Sound's beasts out of the hollow. Break the Four Violet Flames and claim her vault.",
            "Chunin", 1, 6));
        TayuyaDungeonEncounters.register();
    }

    @Nullable
    static Info info(String id) {
        for (Info i : CATALOG) {
            if (i.id.equals(id)) {
                return i;
            }
        }
        return null;
    }

    private DungeonRunService() {
    }

    // ================================================================= query

    /** In a run, or still on the way back to the return point. */
    public static boolean isInRun(@Nullable PlayerEntity player) {
        return player != null && (DungeonInstanceTags.ownTag(player) != null
            || player.getPersistentData().func_150297_b("iceeramen_dungeon_return", 10));
    }

    public static boolean hasOpenInstances() {
        return !INSTANCES.isEmpty();
    }

    /** Is this instance open right now? */
    public static boolean isActiveInstance(@Nullable String instanceId) {
        return instanceId != null && INSTANCES.containsKey(instanceId);
    }

    /** Is any run of this dungeon open? */
    public static boolean hasActiveInstances(String dungeonId) {
        for (Instance instance : INSTANCES.values()) {
            if (instance.dungeonId.equals(dungeonId)) {
                return true;
            }
        }
        return false;
    }

    /** Online members of one open run. */
    public static List<ServerPlayerEntity> instancePlayers(MinecraftServer server,
                                                           String instanceId) {
        Instance instance = INSTANCES.get(instanceId);
        return instance == null || server == null
            ? new ArrayList<>() : livingMembers(server, instance);
    }

    // ================================================================ queue

    static void handleAction(ServerPlayerEntity player, DungeonNetwork.Action action,
                             String dungeonId, DungeonNetwork.Difficulty difficulty) {
        MinecraftServer server = player == null ? null : player.func_184102_h();
        if (server == null) {
            return;
        }
        long now = now(server);
        switch (action) {
            case QUEUE: {
                String error = queue(player, dungeonId, difficulty, now);
                if (error != null) {
                    tell(player, error, TextFormatting.RED);
                }
                break;
            }
            case CANCEL: {
                DungeonReadyCheck check = CHECKS.get(player.func_110124_au());
                if (check != null && check.isOpen()) {
                    cancelCheck(server, check,
                        player.func_200200_C_().getString() + " cancelled the ready check.");
                }
                break;
            }
            case READY: {
                DungeonReadyCheck check = checkFor(player.func_110124_au());
                if (check != null && check.markReady(player.func_110124_au(), now)) {
                    markDirty(check.members());
                }
                break;
            }
            case DECLINE: {
                DungeonReadyCheck check = checkFor(player.func_110124_au());
                if (check != null && check.isOpen()) {
                    cancelCheck(server, check,
                        player.func_200200_C_().getString() + " declined the ready check.");
                }
                break;
            }
            case LEAVE: {
                Instance instance = instanceOf(player);
                Member member = instance == null ? null
                    : instance.members.get(player.func_110124_au());
                if (member != null && member.status == MemberStatus.IN) {
                    release(server, instance, member, MemberStatus.LEFT);
                    tell(player, "You left the dungeon run.", TextFormatting.GRAY);
                }
                break;
            }
            default:
                break;
        }
        markDirty(player.func_110124_au());
    }

    /** The client finished revealing this run's reward. */
    static void handleRewardDone(ServerPlayerEntity player, String runToken) {
        Instance instance = instanceOf(player);
        Member member = instance == null ? null : instance.members.get(player.func_110124_au());
        if (member != null && member.claimed && instance.runToken.equals(runToken)) {
            member.revealDone = true;
        }
    }

    /** Null when the requester may queue; otherwise a line for the client to show. */
    @Nullable
    static String queueBlock(ServerPlayerEntity player, String dungeonId) {
        MinecraftServer server = player.func_184102_h();
        Info info = info(dungeonId);
        DungeonDefinition def = DungeonBuilder.definition(dungeonId);
        if (info == null || def == null) {
            return "That dungeon does not exist.";
        }
        String locked = lockReason(server, dungeonId);
        if (locked != null) {
            return locked;
        }
        if (isInRun(player)) {
            return "You are already in a dungeon run.";
        }
        if (checkFor(player.func_110124_au()) != null) {
            return "A ready check is already running.";
        }
        ShinobiPartySavedData.PartyRecord party = party(server, player.func_110124_au());
        if (party != null && !player.func_110124_au().equals(party.leaderId)) {
            return "Only the party leader can queue.";
        }
        List<ServerPlayerEntity> online = onlineMembers(server, party, player);
        if (online.size() > info.maxParty) {
            return "Too many members online for this dungeon (" + info.maxParty + " at most).";
        }
        if (online.size() < info.minParty) {
            return "This dungeon needs at least " + info.minParty + " members.";
        }
        for (ServerPlayerEntity member : online) {
            if (checkFor(member.func_110124_au()) != null) {
                return member.func_200200_C_().getString() + " is in another ready check.";
            }
            String busy = DungeonBusyCheck.reason(member);
            if (busy != null) {
                return (member == player ? "You are busy: "
                    : member.func_200200_C_().getString() + " is busy: ") + busy + ".";
            }
        }
        return null;
    }

    /** Null when the dungeon is open, otherwise the line the locked card shows. */
    @Nullable
    static String lockReason(MinecraftServer server, String dungeonId) {
        ServerWorld overworld = server == null ? null : server.func_71218_a(World.field_234918_g_);
        return overworld == null || !DungeonBuilder.isReady(overworld, dungeonId)
            ? "This dungeon is not open on this world yet."
            : null;
    }

    @Nullable
    private static String queue(ServerPlayerEntity player, String dungeonId,
                                DungeonNetwork.Difficulty difficulty, long now) {
        String block = queueBlock(player, dungeonId);
        if (block != null) {
            return block;
        }
        MinecraftServer server = player.func_184102_h();
        ShinobiPartySavedData.PartyRecord party = party(server, player.func_110124_au());
        List<UUID> ids = new ArrayList<>();
        for (ServerPlayerEntity member : onlineMembers(server, party, player)) {
            ids.add(member.func_110124_au());
        }
        DungeonReadyCheck check = new DungeonReadyCheck(player.func_110124_au(), ids,
            dungeonId, difficulty, now);
        CHECKS.put(player.func_110124_au(), check);
        String title = title(dungeonId);
        for (UUID id : ids) {
            ServerPlayerEntity member = server.func_184103_al().func_177451_a(id);
            if (member != null && member != player) {
                tell(member, player.func_200200_C_().getString() + " started a ready check for "
                    + title + " (" + pretty(difficulty) + "). Open Missions > Dungeons to answer.",
                    TextFormatting.LIGHT_PURPLE);
            }
        }
        if (ids.size() > 1) {
            tell(player, "Ready check sent for " + title + ".", TextFormatting.LIGHT_PURPLE);
        }
        markDirty(ids);
        return null;
    }

    /**
     * Removes the check by its leader key, queues the reason as each member's one-shot notice and
     * tells the online ones in chat, the leader in red.
     */
    private static void cancelCheck(MinecraftServer server, DungeonReadyCheck check, String reason) {
        check.cancel(reason);
        CHECKS.remove(check.leader);
        // Each member's next snapshot carries the reason once.
        for (UUID id : check.members()) {
            NOTICES.put(id, reason);
            ServerPlayerEntity member = server.func_184103_al().func_177451_a(id);
            if (member != null) {
                tell(member, reason, id.equals(check.leader)
                    ? TextFormatting.RED : TextFormatting.GRAY);
            }
        }
        markDirty(check.members());
    }

    @Nullable
    private static DungeonReadyCheck checkFor(UUID id) {
        for (DungeonReadyCheck check : CHECKS.values()) {
            if (check.isOpen() && check.isMember(id)) {
                return check;
            }
        }
        return null;
    }

    // ================================================================= tick

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return;
        }
        long now = now(server);
        try {
            tickChecks(server, now);
            ServerWorld overworld = server.func_71218_a(World.field_234918_g_);
            if (overworld != null) {
                for (Instance instance : new ArrayList<>(INSTANCES.values())) {
                    tickInstance(server, overworld, instance, now);
                }
            }
            tickReturns(server, now);
            flushResends(server, overworld);
            flushState(server);
        } catch (RuntimeException e) {
            LOGGER.error("Dungeon run tick failed", e);
        }
    }

    /**
     * Iterates a copy because cancel and GO remove entries from CHECKS.
     */
    private static void tickChecks(MinecraftServer server, long now) {
        if (CHECKS.isEmpty()) {
            return;
        }
        for (DungeonReadyCheck check : new ArrayList<>(CHECKS.values())) {
            // The countdown is the only clock worth ticking every tick.
            if (now % 5 != 0 && check.phase() != DungeonReadyCheck.Phase.COUNTDOWN) {
                continue;
            }
            ServerPlayerEntity leader = server.func_184103_al().func_177451_a(check.leader);
            ShinobiPartySavedData.PartyRecord party = party(server, check.leader);
            List<UUID> online = new ArrayList<>();
            // The online list stays empty when the leader is offline or no longer leads their
            // party, so check.tick sees no one online.
            if (leader != null && (party == null || check.leader.equals(party.leaderId))) {
                for (ServerPlayerEntity member : onlineMembers(server, party, leader)) {
                    online.add(member.func_110124_au());
                }
            }
            // Packs both timers into one number so a change in either is detected: 42 seconds left
            // and countdown 3 give 342, and one second later 341, which marks the members dirty.
            int before = check.secondsLeft(now) + check.countdown(now) * 100;
            DungeonReadyCheck.Phase phase = check.tick(now, online,
                id -> busyForCheck(server, id), id -> name(server, id));
            if (phase == DungeonReadyCheck.Phase.CANCELLED) {
                cancelCheck(server, check, check.cancelReason());
            } else if (phase == DungeonReadyCheck.Phase.GO) {
                CHECKS.remove(check.leader);
                enter(server, check, now);
            } else if (before != check.secondsLeft(now) + check.countdown(now) * 100) {
                markDirty(check.members());
            }
        }
    }

    @Nullable
    private static String busyForCheck(MinecraftServer server, UUID id) {
        ServerPlayerEntity player = server.func_184103_al().func_177451_a(id);
        return player == null ? "Offline" : DungeonBusyCheck.reason(player);
    }

    /**
     * Aborts with a chat line to each online member when the world, definition or arrival marker
     * is missing, or the dungeon is locked. Otherwise a serial and a token are taken and every
     * online, non-busy member is brought in.
     */
    private static void enter(MinecraftServer server, DungeonReadyCheck check, long now) {
        ServerWorld overworld = server.func_71218_a(World.field_234918_g_);
        DungeonDefinition def = DungeonBuilder.definition(check.dungeonId);
        DungeonDefinition.Marker arrival = def == null ? null : def.marker("arrival", null);
        if (overworld == null || def == null || arrival == null
            || lockReason(server, check.dungeonId) != null) {
            for (UUID id : check.members()) {
                ServerPlayerEntity p = server.func_184103_al().func_177451_a(id);
                if (p != null) {
                    tell(p, "The dungeon could not be opened.", TextFormatting.RED);
                }
            }
            markDirty(check.members());
            return;
        }
        // The first run of a dungeon gets 1 and the next 2. The serial is taken even if no one
        // ends up entering.
        int serial = SERIALS.containsKey(def.id) ? SERIALS.get(def.id) + 1 : 1;
        SERIALS.put(def.id, serial);
        String token = def.id + "-" + Long.toHexString(RANDOM.nextLong() & 0xffffffffffffL);
        // The id is interned so equal ids share one string instance.
        Instance instance = new Instance((def.id + "#" + serial).intern(), token,
            DungeonLayout.of(def), check.difficulty, now);
        for (UUID id : check.members()) {
            ServerPlayerEntity p = server.func_184103_al().func_177451_a(id);
            if (p == null || DungeonBusyCheck.reason(p) != null) {
                continue; // offline or busy: skipped, the rest still enter
            }
            // The return record is written before the teleport, so it holds where the member stood
            // when the check passed.
            DungeonReturnRecord.capture(p, instance.id, token, def.id).write(p);
            DungeonInstanceTags.tag(p, instance.id);
            Member member = new Member(id, p.func_200200_C_().getString());
            instance.members.put(id, member);
            sendToArrival(p, overworld, instance, member, now);
            tell(p, "You enter " + def.title + " (" + pretty(check.difficulty) + ").",
                TextFormatting.LIGHT_PURPLE);
        }
        // No one could enter: the instance is never registered and is dropped.
        if (instance.members.isEmpty()) {
            return;
        }
        INSTANCES.put(instance.id, instance);
        DungeonIsolation.refresh(server);
        LOGGER.info("Dungeon instance {} opened for {} ({})", instance.id,
            instance.members.size(), check.difficulty);
        markDirty(check.members());
    }

    /**
     * Centres the player on the arrival block and turns them toward the first stage's box. Facing
     * +z gives yaw 0: a centre 10 blocks along +z gives atan2(0, 10) = 0, and a centre 10 blocks
     * along -x gives atan2(10, 0) = 90. The caller must make sure the arrival marker exists, as
     * enter does.
     */
    private static void sendToArrival(ServerPlayerEntity p, ServerWorld overworld,
                                      Instance instance, Member member, long now) {
        DungeonDefinition def = instance.layout.def;
        DungeonDefinition.Marker arrival = def.marker("arrival", null);
        Vector3d target = new Vector3d(arrival.pos.func_177958_n() + 0.5, arrival.pos.func_177956_o(),
            arrival.pos.func_177952_p() + 0.5);
        // Face the center of the first stage.
        float yaw = p.field_70177_z;
        if (!instance.layout.stages.isEmpty()) {
            AxisAlignedBB first = instance.layout.stages.get(0).box;
            double dx = (first.field_72340_a + first.field_72336_d) / 2 - target.field_72450_a;
            double dz = (first.field_72339_c + first.field_72334_f) / 2 - target.field_72449_c;
            yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        }
        member.enterAttempts++;
        member.lastEnterAttempt = now;
        teleport(p, overworld, target, yaw, 0.0F);
    }

    /**
     * The bounds are grown by 2 blocks for every check. Offline members become OUT. A member not
     * yet inside either enters (their record moves from OUTBOUND to INSIDE and seals are queued)
     * or gets another arrival attempt. An inside member who is alive and out of bounds, or who has
     * claimed and finished or timed out the reveal, is released. Stages, the 20-tick seal refresh
     * and pushBack follow, and the instance closes once no one is IN.
     */
    private static void tickInstance(MinecraftServer server, ServerWorld overworld,
                                     Instance instance, long now) {
        AxisAlignedBB bounds = instance.layout.def.bounds.func_186662_g(2.0);
        for (Member member : instance.members.values()) {
            if (member.status != MemberStatus.IN) {
                continue;
            }
            ServerPlayerEntity p = server.func_184103_al().func_177451_a(member.id);
            if (p == null) {
                member.status = MemberStatus.OUT;
                continue;
            }
            boolean inBounds = p.field_70170_p == overworld && bounds.func_72318_a(p.func_213303_ch());
            if (!member.inside) {
                if (inBounds) {
                    member.inside = true;
                    DungeonReturnRecord record = DungeonReturnRecord.read(p);
                    if (record != null && record.phase == DungeonReturnRecord.Phase.OUTBOUND) {
                        record.phase = DungeonReturnRecord.Phase.INSIDE;
                        record.write(p);
                    }
                    RESEND.add(member.id);
                    markDirty(member.id);
                } else if (now - member.lastEnterAttempt >= 10) {
                    if (member.enterAttempts >= MAX_ENTER_ATTEMPTS) {
                        // Could not get them in: release them home rather than strand them.
                        LOGGER.warn("Could not move {} into {}; sending them home.",
                            member.name, instance.id);
                        release(server, instance, member, MemberStatus.LEFT);
                        continue;
                    }
                    sendToArrival(p, overworld, instance, member, now);
                }
                continue;
            }
            // Dead players are skipped here, since onDeath has already released them as DEAD.
            if (!inBounds && p.func_70089_S()) {
                // Walked out of the hollow while alive: they leave the run.
                LOGGER.info("{} left the bounds of {}; ending their run.", member.name, instance.id);
                release(server, instance, member, MemberStatus.LEFT);
                continue;
            }
            // With timeout T from the reward table, a member who claimed at tick 1000 and never
            // reports the reveal is released at tick 1000 + T.
            if (member.claimed && (member.revealDone
                || now - member.rewardAt >= DungeonRewardTable.revealTimeoutTicks(
                    instance.difficulty))) {
                // Reward revealed or the reveal timed out: send them home.
                release(server, instance, member, MemberStatus.LEFT);
            }
        }
        tickStages(server, overworld, instance, now);
        if (now % 20 == 0) {
            // Re-assert the seals on an interval so a missed update never leaves a room open.
            for (ServerPlayerEntity p : livingMembers(server, instance)) {
                sendSeals(p, overworld, instance);
            }
        }
        pushBack(server, overworld, instance);
        if (!instance.hasLivingMembers()) {
            close(server, overworld, instance, "no members left");
        }
    }

    /**
     * Only the current stage is ticked. A PENDING stage wakes every 5th tick, once an inside
     * member stands in its box. With no encounter config it clears at once. Otherwise it turns
     * ACTIVE, pulls members standing outside in through the in gate, sends the seals and starts
     * the encounter. An ACTIVE stage ticks its encounter and clears when the encounter reports it
     * cleared and no strays remain.
     */
    private static void tickStages(MinecraftServer server, ServerWorld overworld,
                                   Instance instance, long now) {
        DungeonLayout.Stage stage = instance.currentStage();
        if (stage == null) {
            return;
        }
        StageState state = instance.stageStates[stage.index];
        DungeonEncounterConfig config = DungeonEncounterConfig.get(instance.dungeonId, stage.segment);
        if (state == StageState.PENDING) {
            if (now % 5 != 0) {
                return;
            }
            boolean entered = false;
            for (ServerPlayerEntity p : livingMembers(server, instance)) {
                if (instance.members.get(p.func_110124_au()).inside
                    && stage.contains(p.func_226277_ct_(), p.func_226278_cu_(), p.func_226281_cx_())) {
                    entered = true;
                    break;
                }
            }
            if (!entered) {
                return;
            }
            if (config == null) {
                clearStage(server, overworld, instance, stage);
                return;
            }
            // ACTIVE closes the in gate, so the seals sent below now include it.
            instance.stageStates[stage.index] = StageState.ACTIVE;
            DungeonLayout.Gate in = stage.gate("in");
            for (ServerPlayerEntity p : livingMembers(server, instance)) {
                if (in != null && !stage.contains(p.func_226277_ct_(), p.func_226278_cu_(), p.func_226281_cx_())) {
                    // insideSpot returns x, y, z as array entries 0 to 2.
                    double[] spot = in.insideSpot(); // caught outside the stage: bring them in
                    teleport(p, overworld, new Vector3d(spot[0], spot[1], spot[2]),
                        p.field_70177_z, p.field_70125_A);
                }
                sendSeals(p, overworld, instance);
            }
            try {
                EncounterContext context = new EncounterContext(instance, stage, overworld);
                try (DungeonIsolation.Scope scope = context.emit()) {
                    config.start(context);
                }
            } catch (RuntimeException e) {
                LOGGER.error("Encounter start failed for {} {}; clearing the stage.",
                    instance.id, stage.segment, e);
                // A failed start clears the stage so the run cannot stall on it.
                clearStage(server, overworld, instance, stage);
                return;
            }
            markDirty(instance.members.keySet());
            return;
        }
        if (state == StageState.ACTIVE) {
            EncounterContext context = new EncounterContext(instance, stage, overworld);
            boolean cleared;
            try {
                if (config != null) {
                    try (DungeonIsolation.Scope scope = context.emit()) {
                        config.tick(context);
                    }
                }
                cleared = config == null || config.isCleared(context);
                if (cleared && config != null && context.adoptStrays() > 0) {
                    // Living strays of this instance still stand near the stage:
                    // count them and keep the stage active.
                    cleared = false;
                }
            } catch (RuntimeException e) {
                LOGGER.error("Encounter tick failed for {} {}; clearing the stage.",
                    instance.id, stage.segment, e);
                // A failing tick also clears the stage and lets the party move on.
                cleared = true;
            }
            if (cleared) {
                clearStage(server, overworld, instance, stage);
            } else if (config != null
                && now - instance.progressCheckedAt >= PROGRESS_CHECK_TICKS) {
                instance.progressCheckedAt = now;
                long sig = 0;
                try {
                    // reset() gives a blank progress object to refill. The signature stays 0 when
                    // progress returns false or throws.
                    if (config.progress(context, instance.progress.reset())) {
                        sig = instance.progress.signature();
                    }
                } catch (RuntimeException e) {
                    LOGGER.warn("Encounter progress failed for {} {}", instance.id, stage.segment, e);
                }
                if (sig != instance.progressSig) {
                    instance.progressSig = sig;
                    markDirty(instance.members.keySet());
                }
            }
        }
    }

    /** The progress fragment for the HUD: live wave data, else the last clear cue. */
    private static void writeEncounter(CompoundNBT run, Instance instance,
                                       @Nullable DungeonLayout.Stage stage, MinecraftServer server) {
        ServerWorld overworld = server.func_71218_a(World.field_234918_g_);
        if (overworld == null) {
            return;
        }
        if (stage != null && instance.stageStates[stage.index] == StageState.ACTIVE) {
            DungeonEncounterConfig config = DungeonEncounterConfig.get(instance.dungeonId, stage.segment);
            DungeonEncounterConfig.Progress p = new DungeonEncounterConfig.Progress();
            try {
                if (config != null && config.progress(
                    new EncounterContext(instance, stage, overworld), p)) {
                    DungeonStateWire.encounter(run, p, config.roomName());
                }
            } catch (RuntimeException e) {
                LOGGER.warn("Encounter progress failed for {} {}", instance.id, stage.segment, e);
            }
            return;
        }
        int upTo = stage == null ? instance.layout.stages.size() : stage.index;
        for (int i = upTo - 1; i >= 0; i--) {
            DungeonLayout.Stage done = instance.layout.stages.get(i);
            DungeonEncounterConfig config = done.isVault() ? null
                : DungeonEncounterConfig.get(instance.dungeonId, done.segment);
            if (config != null && instance.stageStates[i] == StageState.CLEARED
                && !config.roomName().isEmpty()) {
                DungeonStateWire.encounter(run, "clear", config.roomName(), "clear",
                    0, 0, "", 0, done.isBoss() ? "The way to the vault is open"
                        : "Room clear: the seal is open", 0);
                return;
            }
        }
    }

    /**
     * Safe to call twice: a cleared stage returns at once. Counted mobs are removed without drops,
     * and every gate of the stage shows its real blocks to each online member. The vault line goes
     * out when a boss stage clears or nothing non-vault is left.
     */
    static void clearStage(MinecraftServer server, ServerWorld overworld,
                           Instance instance, DungeonLayout.Stage stage) {
        if (instance.stageStates[stage.index] == StageState.CLEARED) {
            return;
        }
        instance.stageStates[stage.index] = StageState.CLEARED;
        removeMobs(overworld, instance.stageMobs.get(stage.index));
        for (ServerPlayerEntity p : livingMembers(server, instance)) {
            for (DungeonLayout.Gate gate : stage.gates) {
                sendCells(p, overworld, gate, false);
            }
            if (stage.isBoss() || instance.vaultOpen()) {
                tell(p, "The way to the vault is open.", TextFormatting.LIGHT_PURPLE);
            }
        }
        markDirty(instance.members.keySet());
    }

    /**
     * Enforce the seals server-side: members inside the hollow and the run's
     * living mobs are pushed back out of closed gates.
     */
    private static void pushBack(MinecraftServer server, ServerWorld overworld, Instance instance) {
        List<Entity> entities = null;
        for (DungeonLayout.Stage stage : instance.layout.stages) {
            for (DungeonLayout.Gate gate : stage.gates) {
                if (!instance.gateClosed(stage, gate)) {
                    continue;
                }
                if (entities == null) {
                    entities = new ArrayList<>(livingMembers(server, instance));
                    for (List<UUID> mobs : instance.stageMobs) {
                        for (UUID id : mobs) {
                            Entity e = overworld.func_217461_a(id);
                            if (e != null && e.func_70089_S()) {
                                entities.add(e);
                            }
                        }
                    }
                }
                // Entities in another world are skipped, and so are members not yet inside, so an
                // arriving player is not pushed off the arrival point.
                for (Entity e : entities) {
                    if (e.field_70170_p != overworld || e instanceof ServerPlayerEntity
                        && !instance.members.get(e.func_110124_au()).inside) {
                        continue;
                    }
                    AxisAlignedBB box = e.func_174813_aQ();
                    double intrusion = gate.intrusion(box);
                    if (intrusion <= 0.0 || intrusion > 6.0
                        || !gate.laterallyCovers(box, 0.0)) {
                        continue;
                    }
                    double half = gate.axis == Direction.Axis.Y ? 0 : e.func_213311_cf() / 2.0;
                    double c = gate.insideCoordinate(half);
                    double x = gate.axis == Direction.Axis.X ? c : e.func_226277_ct_();
                    double y = gate.axis == Direction.Axis.Y ? c : e.func_226278_cu_();
                    double z = gate.axis == Direction.Axis.Z ? c : e.func_226281_cx_();
                    Vector3d motion = e.func_213322_ci();
                    e.func_213293_j(
                        gate.axis == Direction.Axis.X ? 0 : motion.field_72450_a,
                        motion.field_72448_b,
                        gate.axis == Direction.Axis.Z ? 0 : motion.field_72449_c);
                    // Players are moved through their connection so their client lands in the same
                    // place. Mobs are moved directly.
                    if (e instanceof ServerPlayerEntity) {
                        ((ServerPlayerEntity) e).field_71135_a.func_147364_a(
                            x, y, z, e.field_70177_z, e.field_70125_A);
                    } else {
                        e.func_70634_a(x, y, z);
                    }
                }
            }
        }
    }

    /**
     * The instance leaves the map first, so nothing during the release sees it as open. All
     * counted mobs are removed, and every member still IN is released as LEFT. Members already
     * DEAD, OUT or LEFT keep their status.
     */
    private static void close(MinecraftServer server, ServerWorld overworld,
                              Instance instance, String why) {
        INSTANCES.remove(instance.id);
        for (List<UUID> mobs : instance.stageMobs) {
            removeMobs(overworld, mobs);
        }
        for (Member member : instance.members.values()) {
            if (member.status == MemberStatus.IN) {
                release(server, instance, member, MemberStatus.LEFT);
            }
        }
        DungeonIsolation.refresh(server);
        LOGGER.info("Dungeon instance {} closed ({})", instance.id, why);
        markDirty(instance.members.keySet());
    }

    /** Cut a member from the run and start them on the return loop. */
    static void release(MinecraftServer server, Instance instance, Member member, MemberStatus status) {
        member.status = status;
        ServerPlayerEntity p = server.func_184103_al().func_177451_a(member.id);
        if (p != null) {
            ServerWorld overworld = server.func_71218_a(World.field_234918_g_);
            // Show the leaving member the real blocks behind every gate and door again.
            if (overworld != null && p.field_70170_p == overworld) {
                for (DungeonLayout.Stage stage : instance.layout.stages) {
                    for (DungeonLayout.Gate gate : stage.gates) {
                        sendCells(p, overworld, gate, false);
                    }
                    for (DungeonLayout.Gate door : stage.spawnDoors) {
                        sendCells(p, overworld, door, false);
                    }
                }
            }
            DungeonReturnRecord record = DungeonReturnRecord.read(p);
            if (record != null && record.phase != DungeonReturnRecord.Phase.RETURNING) {
                record.phase = DungeonReturnRecord.Phase.RETURNING;
                record.attempts = 0;
                record.lastAttempt = 0L;
                record.write(p);
            }
            RETURN_NOW.add(member.id);
        }
        markDirty(member.id);
    }

    // =============================================================== seals

    /** Resend a member's fake blocks: every closed gate and every opened spawn door. */
    private static void sendSeals(ServerPlayerEntity p, ServerWorld world, Instance instance) {
        if (p.field_70170_p != world) {
            return;
        }
        for (DungeonLayout.Stage stage : instance.layout.stages) {
            for (DungeonLayout.Gate gate : stage.gates) {
                if (instance.gateClosed(stage, gate)) {
                    sendCells(p, world, gate, true);
                }
            }
            for (DungeonLayout.Gate door : stage.spawnDoors) {
                if (instance.openDoors.contains(stage.segment + "/" + door.id)) {
                    sendCells(p, world, door, true);
                }
            }
        }
    }

    /** Send a gate's fake states to one player, or the world's real blocks when fake is false. */
    static void sendCells(ServerPlayerEntity p, ServerWorld world, DungeonLayout.Gate gate, boolean fake) {
        if (p.field_71135_a == null || p.field_70170_p != world) {
            return;
        }
        // The packets go out under the player's own instance scope.
        try (DungeonIsolation.Scope scope = DungeonIsolation.emitAs(DungeonInstanceTags.ownTag(p))) {
            for (int i = 0; i < gate.positions.size(); i++) {
                BlockPos pos = gate.positions.get(i);
                p.field_71135_a.func_147359_a(fake
                    ? new SChangeBlockPacket(pos, gate.states.get(i))
                    : new SChangeBlockPacket(world, pos));
            }
        }
    }

    /**
     * Players no longer IN are skipped, and the whole set is cleared afterwards, skipped ones
     * included.
     */
    private static void flushResends(MinecraftServer server, @Nullable ServerWorld overworld) {
        if (RESEND.isEmpty() || overworld == null) {
            return;
        }
        for (UUID id : RESEND) {
            ServerPlayerEntity p = server.func_184103_al().func_177451_a(id);
            Instance instance = p == null ? null : instanceOf(p);
            if (instance == null || instance.members.get(id) == null
                || instance.members.get(id).status != MemberStatus.IN) {
                continue;
            }
            sendSeals(p, overworld, instance);
        }
        RESEND.clear();
    }

    @SubscribeEvent
    public static void onChunkWatch(ChunkWatchEvent.Watch event) {
        ServerPlayerEntity p = event.getPlayer();
        if (p == null || DungeonInstanceTags.ownTag(p) == null) {
            return;
        }
        RESEND.add(p.func_110124_au());
    }

    // =============================================================== return

    private static void tickReturns(MinecraftServer server, long now) {
        boolean scan = now % 20 == 0;
        if (!scan && RETURN_NOW.isEmpty()) {
            return;
        }
        Collection<ServerPlayerEntity> players = scan
            ? server.func_184103_al().func_181057_v() : resolve(server, RETURN_NOW);
        RETURN_NOW.clear();
        for (ServerPlayerEntity p : new ArrayList<>(players)) {
            DungeonReturnRecord record = DungeonReturnRecord.read(p);
            if (record == null) {
                String tag = DungeonInstanceTags.ownTag(p);
                if (tag != null && !INSTANCES.containsKey(tag)) {
                    DungeonInstanceTags.clear(p); // stale tag: nothing owns it anymore
                }
                continue;
            }
            if (record.phase != DungeonReturnRecord.Phase.RETURNING) {
                // A record not yet returning goes home once its member is no longer in the run.
                Instance instance = INSTANCES.get(record.instanceId);
                Member member = instance == null ? null : instance.members.get(p.func_110124_au());
                if (member != null && member.status == MemberStatus.IN) {
                    continue; // still legitimately inside
                }
                record.phase = DungeonReturnRecord.Phase.RETURNING;
                record.attempts = 0;
                record.lastAttempt = 0L;
            }
            if (!p.func_70089_S() || p.field_71135_a == null) {
                continue;
            }
            if (hasReturned(p, record)) {
                finishReturn(p);
                continue;
            }
            // lastAttempt 0 means teleport now. With lastAttempt 100, tick 115 waits and tick 120
            // tries again.
            if (record.lastAttempt != 0L && now - record.lastAttempt < 20L) {
                continue;
            }
            if (record.attempts >= MAX_RETURN_ATTEMPTS) {
                LOGGER.warn("Could not return {} from a dungeon after {} attempts;"
                    + " clearing the record at {}.", p.func_200200_C_().getString(),
                    record.attempts, p.func_213303_ch());
                finishReturn(p);
                continue;
            }
            ServerWorld target = server.func_71218_a(record.dimensionKey());
            if (target == null) {
                // An unloaded or unknown home dimension falls back to the overworld.
                target = server.func_71218_a(World.field_234918_g_);
            }
            record.attempts++;
            record.lastAttempt = now;
            record.write(p);
            teleport(p, target, record.position(), record.yaw, record.pitch);
        }
    }

    /**
     * Same dimension and a squared distance under 4: a player 1.9 blocks away (3.61) has returned,
     * one 2.1 blocks away (4.41) has not.
     */
    private static boolean hasReturned(ServerPlayerEntity p, DungeonReturnRecord record) {
        return p.field_70170_p.func_234923_W_().equals(record.dimensionKey())
            && p.func_213303_ch().func_72436_e(record.position()) < (2.0 * 2.0);
    }

    /**
     * Clears the record and tag together, so isInRun turns false, and refreshes the client.
     */
    private static void finishReturn(ServerPlayerEntity p) {
        DungeonReturnRecord.clear(p);
        DungeonInstanceTags.clear(p);
        p.field_70143_R = 0.0F;
        markDirty(p.func_110124_au());
    }

    @SubscribeEvent
    public static void onLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayerEntity)) {
            return;
        }
        ServerPlayerEntity p = (ServerPlayerEntity) event.getPlayer();
        DungeonReturnRecord record = DungeonReturnRecord.read(p);
        if (record != null) {
            Instance instance = INSTANCES.get(record.instanceId);
            Member member = instance == null ? null : instance.members.get(p.func_110124_au());
            if (member != null && member.status == MemberStatus.IN) {
                member.status = MemberStatus.OUT;
            }
            record.phase = DungeonReturnRecord.Phase.RETURNING;
            record.attempts = 0;
            record.lastAttempt = 0L;
            record.write(p);
            RETURN_NOW.add(p.func_110124_au());
        } else if (DungeonInstanceTags.ownTag(p) != null) {
            DungeonInstanceTags.clear(p);
        }
        markDirty(p.func_110124_au());
    }

    @SubscribeEvent
    public static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayerEntity)) {
            return;
        }
        // Logging out ends the member's run; the record sends them home on the next login.
        ServerPlayerEntity p = (ServerPlayerEntity) event.getPlayer();
        Instance instance = instanceOf(p);
        Member member = instance == null ? null : instance.members.get(p.func_110124_au());
        if (member != null && member.status == MemberStatus.IN) {
            member.status = MemberStatus.OUT;
            DungeonReturnRecord record = DungeonReturnRecord.read(p);
            if (record != null) {
                record.phase = DungeonReturnRecord.Phase.RETURNING;
                record.attempts = 0;
                record.lastAttempt = 0L;
                record.write(p);
            }
            markDirty(instance.members.keySet());
        }
        DIRTY.remove(p.func_110124_au());
        NOTICES.remove(p.func_110124_au());
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (!(event.getEntityLiving() instanceof ServerPlayerEntity) || event.isCanceled()) {
            return;
        }
        ServerPlayerEntity p = (ServerPlayerEntity) event.getEntityLiving();
        Instance instance = instanceOf(p);
        Member member = instance == null ? null : instance.members.get(p.func_110124_au());
        if (member == null || member.status != MemberStatus.IN) {
            return;
        }
        release(p.func_184102_h(), instance, member, MemberStatus.DEAD);
        tell(p, "You fell in the dungeon. You are out of this run.", TextFormatting.RED);
        for (ServerPlayerEntity other : livingMembers(p.func_184102_h(), instance)) {
            tell(other, p.func_200200_C_().getString() + " fell and is out of the run.",
                TextFormatting.GRAY);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onDrops(LivingDropsEvent event) {
        if (!(event.getEntityLiving() instanceof ServerPlayerEntity) || event.isCanceled()) {
            return;
        }
        ServerPlayerEntity p = (ServerPlayerEntity) event.getEntityLiving();
        DungeonReturnRecord record = DungeonReturnRecord.read(p);
        DungeonDefinition def = record == null ? null : DungeonBuilder.definition(record.dungeonId);
        if (record == null || p.func_184102_h() == null || def == null
            || !def.bounds.func_186662_g(2.0).func_72318_a(p.func_213303_ch())) {
            return;
        }
        ServerWorld target = p.func_184102_h().func_71218_a(record.dimensionKey());
        if (target == null) {
            return; // dimension not loaded: let the drops land where they are
        }
        if (target == p.field_70170_p) {
            for (ItemEntity drop : event.getDrops()) {
                drop.func_70107_b(record.x, record.y + 0.25, record.z);
                drop.func_213317_d(Vector3d.field_186680_a);
            }
        } else {
            // Move the drops to the return point in the record's dimension.
            for (ItemEntity drop : event.getDrops()) {
                ItemEntity moved = new ItemEntity(target, record.x, record.y + 0.25, record.z,
                    drop.func_92059_d().func_77946_l());
                moved.func_213317_d(Vector3d.field_186680_a);
                moved.func_174869_p();
                target.func_217376_c(moved);
            }
            event.getDrops().clear();
        }
    }

    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        // The return record and the claim receipts always carry over; the
        // instance tag only when the clone is not a respawn after death.
        CompoundNBT original = event.getOriginal().getPersistentData();
        CompoundNBT copy = event.getPlayer().getPersistentData();
        if (original.func_150297_b("iceeramen_dungeon_return", 10)) {
            copy.func_218657_a("iceeramen_dungeon_return",
                original.func_74775_l("iceeramen_dungeon_return").func_74737_b());
            RETURN_NOW.add(event.getPlayer().func_110124_au());
        }
        if (!event.isWasDeath() && original.func_150297_b("iceeramen_dungeon_instance", 8)) {
            DungeonInstanceTags.tag(event.getPlayer(), original.func_74779_i("iceeramen_dungeon_instance"));
        }
        if (original.func_150297_b(CLAIMS_KEY, 9)) {
            copy.func_218657_a(CLAIMS_KEY, original.func_150295_c(CLAIMS_KEY, 8).func_74737_b());
        }
    }

    @SubscribeEvent
    public static void onServerStopped(FMLServerStoppedEvent event) {
        // Instances die with the server; the players' records bring them home on the next login.
        CHECKS.clear();
        INSTANCES.clear();
        DIRTY.clear();
        RESEND.clear();
        RETURN_NOW.clear();
        NOTICES.clear();
    }

    // =============================================================== vault

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (event.getWorld().func_201670_d() || !(event.getPlayer() instanceof ServerPlayerEntity)) {
            return;
        }
        BlockPos pos = event.getPos();
        DungeonDefinition def = vaultChestAt(pos);
        if (def == null) {
            return;
        }
        event.setCanceled(true);
        event.setUseBlock(Event.Result.DENY);
        event.setUseItem(Event.Result.DENY);
        event.setCancellationResult(ActionResultType.SUCCESS);
        // The event fires once per hand: claim on the main hand only.
        if (event.getHand() == Hand.MAIN_HAND) {
            claim((ServerPlayerEntity) event.getPlayer(), def);
        }
    }

    @Nullable
    private static DungeonDefinition vaultChestAt(BlockPos pos) {
        for (DungeonDefinition def : DungeonBuilder.definitions().values()) {
            if (!def.bounds.func_197744_e(pos.func_177958_n() + 0.5, pos.func_177956_o() + 0.5,
                    pos.func_177952_p() + 0.5)) {
                continue;
            }
            for (DungeonDefinition.Marker m : def.markers) {
                if ("chest".equals(m.kind) && (m.pos.equals(pos) || m.pos.func_177977_b().equals(pos))) {
                    return def;
                }
            }
        }
        return null;
    }

    /**
     * Claim the vault from the server's own memory. One receipt per member per
     * run token keeps a member from claiming twice.
     */
    static void claim(ServerPlayerEntity p, DungeonDefinition def) {
        Instance instance = instanceOf(p);
        Member member = instance == null ? null : instance.members.get(p.func_110124_au());
        if (instance == null || member == null || member.status != MemberStatus.IN
            || !instance.dungeonId.equals(def.id)) {
            tell(p, "The vault only opens for a party that cleared the hollow.", TextFormatting.GRAY);
            return;
        }
        if (!instance.vaultOpen()) {
            tell(p, "The vault stays sealed until the boss falls.", TextFormatting.GRAY);
            return;
        }
        if (member.claimed || hasClaimReceipt(p, instance.runToken)) {
            if (member.reward != null && !member.revealDone) {
                DungeonNetwork.sendReward(p, member.reward); // resend the unrevealed reward
            } else {
                tell(p, "You already claimed this vault.", TextFormatting.GRAY);
            }
            return;
        }
        member.claimed = true;
        addClaimReceipt(p, instance.runToken);
        DungeonRewardTable.Roll roll = DungeonRewardTable.roll(RANDOM, instance.difficulty);
        // Pay the roll first, then show what actually landed.
        roll = grant(p, instance, roll);
        member.reward = DungeonRewardTable.toWire(instance.runToken, instance.dungeonId, roll);
        member.rewardAt = now(p.func_184102_h());
        DungeonNetwork.sendReward(p, member.reward);
        markDirty(p.func_110124_au());
    }

    /**
     * Pay a roll: the first roll's ryo, then every draw. Returns the roll with
     * any draw that could not be granted replaced by its ryo fallback.
     */
    static DungeonRewardTable.Roll grant(ServerPlayerEntity p, Instance instance,
                                         DungeonRewardTable.Roll roll) {
        MinecraftServer server = p.func_184102_h();
        String title = title(instance.dungeonId);
        String base = instance.dungeonId + "." + instance.runToken;
        if (!BossDropEconomyService.grantProgressionRyo(server, p.func_110124_au(), "dungeon",
            DungeonRewardTable.ryo1Key(base), roll.ryo1)) {
            LOGGER.warn("Dungeon roll 1 ({} ryo) for {} in {} was not paid.",
                roll.ryo1, p.func_200200_C_().getString(), instance.id);
        }
        DungeonRewardTable.Roll paid = roll;
        for (int i = 0; i < roll.draws.size(); i++) {
            DungeonRewardTable.Draw draw = roll.draws.get(i);
            DungeonRewardTable.Draw paidDraw = grantDraw(p, instance, draw, i);
            if (paidDraw != draw) {
                paid = paid.withDraw(i, paidDraw);
            }
            if (paidDraw.kind == DungeonRewardTable.Kind.RYO
                && !BossDropEconomyService.grantProgressionRyo(server, p.func_110124_au(), "dungeon",
                    DungeonRewardTable.ryo2Key(base, i), paidDraw.ryo2)) {
                LOGGER.warn("Dungeon roll 2 draw {} ({} ryo) for {} in {} was not paid.",
                    i, paidDraw.ryo2, p.func_200200_C_().getString(), instance.id);
            }
        }
        try {
            IceeMenuNetwork.sendDropNotification(p, roll.ryo1 + " Ryo", title,
                "DUNGEON", ACCENT, 1);
            for (DungeonRewardTable.Notice notice : DungeonRewardTable.drawNotices(paid.draws)) {
                IceeMenuNetwork.sendDropNotification(p, notice.name, title,
                    "DUNGEON", ACCENT, notice.amount);
            }
            IceeMenuNetwork.sendSnapshot(p, false);
        } catch (RuntimeException e) {
            LOGGER.warn("Dungeon reward notice failed for {}", p.func_200200_C_().getString(), e);
        }
        return paid;
    }

    /** Settle one draw and return it as it actually landed (its ryo fallback when the grant failed). */
    private static DungeonRewardTable.Draw grantDraw(ServerPlayerEntity p, Instance instance,
            DungeonRewardTable.Draw draw, int index) {
        String receipt = DungeonRewardTable.itemReceipt(instance.runToken, p.func_110124_au(), index);
        switch (draw.kind) {
            case CLAN_REROLL:
                ShinobiDnaService.addClanRollCredits(p, 1);
                return draw;
            case ENHANCED_CLAN_REROLL:
                return BossDropEconomyService.grantBossClanRerollCredits(p, 1L, receipt)
                    ? draw : draw.asRyoFallback();
            case ENHANCED_DNA:
                return BossDropEconomyService.grantBossEnhancedDnaCredits(p, 1L, receipt)
                    ? draw : draw.asRyoFallback();
            case SEAL1_SET:
            case SEAL2_SET:
                return grantSet(p, DungeonRewardTable.setPieces(draw.kind))
                    ? draw : draw.asRyoFallback();
            default:
                return draw;
        }
    }

    /**
     * Grant a set piece by piece. False when the set is unknown, a piece is not
     * registered, or a grant fails before any piece landed.
     */
    private static boolean grantSet(ServerPlayerEntity p, String[] pieces) {
        if (pieces == null) {
            return false;
        }
        for (String piece : pieces) {
            if (!ForgeRegistries.ITEMS.containsKey(
                    new ResourceLocation("iceeramen", piece))) {
                LOGGER.warn("Dungeon set piece iceeramen:{} is not registered;"
                    + " paying the ryo fallback instead.", piece);
                return false;
            }
        }
        boolean any = false;
        for (String piece : pieces) {
            try {
                any |= RewardGrantService.grantItem(p, piece, 1);
            } catch (RuntimeException e) {
                LOGGER.warn("Could not grant dungeon set piece {} to {}",
                    piece, p.func_200200_C_().getString(), e);
                if (!any) {
                    return false;
                }
            }
        }
        return any;
    }

    /**
     * Linear scan of the stored token strings.
     */
    static boolean hasClaimReceipt(PlayerEntity p, String runToken) {
        ListNBT list = p.getPersistentData().func_150295_c(CLAIMS_KEY, 8);
        for (int i = 0; i < list.size(); i++) {
            if (runToken.equals(list.func_150307_f(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Appends then trims from the front: a 25th token drops the oldest. The list is stored back so
     * a list read for a missing key is kept.
     */
    static void addClaimReceipt(PlayerEntity p, String runToken) {
        ListNBT list = p.getPersistentData().func_150295_c(CLAIMS_KEY, 8);
        list.add(StringNBT.func_229705_a_(runToken));
        while (list.size() > CLAIM_HISTORY) {
            list.remove(0);
        }
        p.getPersistentData().func_218657_a(CLAIMS_KEY, list);
    }

    // ========================================================== snapshots

    /** Mark a player for a fresh snapshot on the next tick (cheap, coalesced). */
    static void markDirty(UUID id) {
        if (id != null) {
            DIRTY.add(id);
        }
    }

    static void markDirty(Collection<UUID> ids) {
        if (ids != null) {
            DIRTY.addAll(ids);
        }
    }

    /**
     * The set is copied and cleared before sending, so markDirty calls made while sending wait for
     * the next tick. Offline players are dropped.
     */
    private static void flushState(MinecraftServer server) {
        if (DIRTY.isEmpty()) {
            return;
        }
        List<UUID> batch = new ArrayList<>(DIRTY);
        DIRTY.clear();
        for (UUID id : batch) {
            ServerPlayerEntity p = server.func_184103_al().func_177451_a(id);
            if (p != null) {
                DungeonNetwork.sendState(p, snapshot(p));
            }
        }
    }

    /**
     * The whole client view: catalog, viewer's party, live check, and the run
     * part if they have one.
     */
    static CompoundNBT snapshot(ServerPlayerEntity viewer) {
        MinecraftServer server = viewer.func_184102_h();
        long now = now(server);
        ListNBT dungeons = new ListNBT();
        for (Info info : CATALOG) {
            String locked = DungeonBuilder.definition(info.id) == null
                ? "Not available." : lockReason(server, info.id);
            dungeons.add(DungeonStateWire.dungeon(info.id, info.name, info.line,
                info.rank, info.minParty, info.maxParty, locked));
        }
        CompoundNBT run = new CompoundNBT();
        Instance instance = instanceOf(viewer);
        Member self = instance == null ? null : instance.members.get(viewer.func_110124_au());
        boolean inRun = self != null && self.status == MemberStatus.IN;
        // True for someone not IN who still holds a compound return record.
        run.func_74757_a("returning", !inRun
            && viewer.getPersistentData().func_150297_b("iceeramen_dungeon_return", 10));
        if (inRun) {
            DungeonLayout.Stage stage = instance.currentStage();
            run.func_74778_a("dungeonId", instance.dungeonId);
            run.func_74778_a("instance", instance.id);
            run.func_74778_a("difficulty", instance.difficulty.name());
            run.func_74778_a("stage", self.claimed ? "done"
                : stage == null ? "vault" : stage.segment);
            run.func_74778_a("stageRole", self.claimed ? "done"
                : stage == null ? "vault" : stage.role);
            run.func_74768_a("stageIndex", stage == null ? instance.layout.stages.size() : stage.index + 1);
            run.func_74768_a("stageCount", instance.layout.stages.size());
            run.func_74757_a("claimed", self.claimed);
            if (!self.claimed) {
                writeEncounter(run, instance, stage, server);
            }
            int alive = 0;
            for (Member m : instance.members.values()) {
                if (m.status == MemberStatus.IN) {
                    alive++;
                }
            }
            run.func_74768_a("membersLeft", alive);
        }
        ShinobiPartySavedData.PartyRecord party = party(server, viewer.func_110124_au());
        DungeonReadyCheck check = checkFor(viewer.func_110124_au());
        UUID leaderId = party == null ? viewer.func_110124_au() : party.leaderId;
        String role = party == null ? "SOLO"
            : viewer.func_110124_au().equals(party.leaderId) ? "LEADER" : "MEMBER";
        List<UUID> ids = new ArrayList<>();
        Map<UUID, String> names = new LinkedHashMap<>();
        if (party == null) {
            ids.add(viewer.func_110124_au());
            names.put(viewer.func_110124_au(), viewer.func_200200_C_().getString());
        } else {
            for (ShinobiPartySavedData.MemberRecord record : party.members) {
                ids.add(record.uuid);
                names.put(record.uuid, record.name);
            }
        }
        ListNBT members = new ListNBT();
        String selfBusy = null;
        for (UUID id : ids) {
            ServerPlayerEntity p = server.func_184103_al().func_177451_a(id);
            String status;
            String reason = "";
            if (p == null) {
                status = "OFFLINE";
            } else if (check != null && check.isMember(id)) {
                status = check.isReady(id) ? "READY" : "WAITING";
            } else {
                String busy = DungeonBusyCheck.reason(p);
                status = busy == null ? "ONLINE" : "BUSY";
                reason = busy == null ? "" : busy;
                if (p == viewer) {
                    selfBusy = busy;
                }
            }
            members.add(DungeonStateWire.member(id, p != null
                ? p.func_200200_C_().getString() : names.get(id), status, reason,
                id.equals(leaderId), id.equals(viewer.func_110124_au())));
        }
        CompoundNBT checkTag = DungeonStateWire.check(check != null,
            check == null ? "" : check.dungeonId,
            check == null ? "" : check.difficulty.name(),
            check == null ? 0 : check.secondsLeft(now), 60,
            check == null ? 0 : check.countdown(now),
            check != null && check.isReady(viewer.func_110124_au()));
        String blocked = "";
        if (check != null) {
            blocked = "";
        } else if ("MEMBER".equals(role)) {
            blocked = selfBusy == null ? "" : "You are busy: " + selfBusy + ".";
        } else {
            String block = queueBlock(viewer, CATALOG.get(0).id);
            blocked = block == null ? "" : block;
        }
        String notice = NOTICES.remove(viewer.func_110124_au());
        return DungeonStateWire.root(++stateRevision, dungeons, role,
            members, checkTag, blocked, notice, inRun, run);
    }

    // ============================================================== status

    static List<String> statusLines() {
        List<String> lines = new ArrayList<>();
        lines.add("Dungeon runs: " + INSTANCES.size() + " instance(s), "
            + CHECKS.size() + " ready check(s).");
        for (Instance instance : INSTANCES.values()) {
            StringBuilder stages = new StringBuilder();
            for (DungeonLayout.Stage stage : instance.layout.stages) {
                stages.append(stages.length() == 0 ? "" : ", ")
                    .append(stage.index + 1).append(' ').append(stage.segment).append('=')
                    .append(instance.stageStates[stage.index].name().toLowerCase(Locale.ROOT));
            }
            StringBuilder members = new StringBuilder();
            for (Member m : instance.members.values()) {
                members.append(members.length() == 0 ? "" : ", ")
                    .append(m.name).append(' ')
                    .append(m.status.name().toLowerCase(Locale.ROOT))
                    .append(m.claimed ? " (claimed)" : "");
            }
            lines.add(" " + instance.id + " [" + instance.difficulty.name().toLowerCase(Locale.ROOT)
                + "] " + members);
            lines.add("   " + stages);
        }
        for (DungeonReadyCheck check : CHECKS.values()) {
            lines.add(" check by " + check.leader + " for " + check.dungeonId
                + ": " + check.phase());
        }
        return lines;
    }

    /**
     * With no name, every non-vault stage is cleared, which opens the vault. A named stage is
     * cleared even if earlier stages are still pending, and currentStage keeps returning the
     * earliest uncleared one.
     */
    static String commandClear(ServerPlayerEntity p, @Nullable String stageName) {
        Instance instance = instanceOf(p);
        if (instance == null) {
            return "You are not in a dungeon run.";
        }
        ServerWorld overworld = p.func_184102_h().func_71218_a(World.field_234918_g_);
        if (stageName == null) {
            for (DungeonLayout.Stage stage : instance.layout.stages) {
                if (!stage.isVault()) {
                    clearStage(p.func_184102_h(), overworld, instance, stage);
                }
            }
            return "Cleared every stage of " + instance.id + "; the vault is open.";
        }
        DungeonLayout.Stage stage = instance.layout.stage(stageName);
        if (stage == null) {
            return "No stage " + stageName + " in " + instance.dungeonId + ".";
        }
        clearStage(p.func_184102_h(), overworld, instance, stage);
        return "Cleared stage " + (stage.index + 1) + " (" + stage.segment + ").";
    }

    /**
     * Releases an IN member. Otherwise a player still holding a record is queued for another
     * return attempt.
     */
    static String commandLeave(ServerPlayerEntity p) {
        Instance instance = instanceOf(p);
        Member member = instance == null ? null : instance.members.get(p.func_110124_au());
        if (member != null && member.status == MemberStatus.IN) {
            release(p.func_184102_h(), instance, member, MemberStatus.LEFT);
            return "You left " + instance.id + ".";
        }
        if (DungeonReturnRecord.read(p) != null) {
            RETURN_NOW.add(p.func_110124_au());
            return "Sending you to your return point.";
        }
        return "You are not in a dungeon run.";
    }

    /**
     * The counts are taken before the loops empty the maps. Closing releases every IN member home.
     */
    static String commandReset(MinecraftServer server) {
        int checks = CHECKS.size();
        for (DungeonReadyCheck check : new ArrayList<>(CHECKS.values())) {
            cancelCheck(server, check, "The ready check was reset by an operator.");
        }
        CHECKS.clear();
        int instances = INSTANCES.size();
        ServerWorld overworld = server.func_71218_a(World.field_234918_g_);
        for (Instance instance : new ArrayList<>(INSTANCES.values())) {
            close(server, overworld, instance, "reset by an operator");
        }
        return "Reset " + instances + " instance(s) and " + checks
            + " ready check(s); members are sent home.";
    }

    // ================================================================ shared

    @Nullable
    static Instance instanceOf(PlayerEntity p) {
        String tag = DungeonInstanceTags.ownTag(p);
        return tag == null ? null : INSTANCES.get(tag);
    }

    /**
     * Members with status IN who are online, in join order.
     */
    static List<ServerPlayerEntity> livingMembers(MinecraftServer server, Instance instance) {
        List<ServerPlayerEntity> out = new ArrayList<>();
        for (Member m : instance.members.values()) {
            if (m.status == MemberStatus.IN) {
                ServerPlayerEntity p = server.func_184103_al().func_177451_a(m.id);
                if (p != null) {
                    out.add(p);
                }
            }
        }
        return out;
    }

    /**
     * Counts only; dead or missing UUIDs stay in the list.
     */
    static int livingMobs(ServerWorld world, List<UUID> ids) {
        int alive = 0;
        for (Iterator<UUID> it = ids.iterator(); it.hasNext();) {
            Entity e = world.func_217461_a(it.next());
            if (e != null && e.func_70089_S()) {
                alive++;
            }
        }
        return alive;
    }

    /**
     * Players are never removed. The list is emptied even for UUIDs no longer found.
     */
    private static void removeMobs(@Nullable ServerWorld world, List<UUID> ids) {
        if (world == null) {
            return;
        }
        for (UUID id : ids) {
            Entity e = world.func_217461_a(id);
            if (e != null && !(e instanceof PlayerEntity)) {
                e.func_70106_y(); // removed outright, no death drops
            }
        }
        ids.clear();
    }

    /**
     * Null when the overworld is missing or the player has no party.
     */
    @Nullable
    private static ShinobiPartySavedData.PartyRecord party(MinecraftServer server, UUID id) {
        ServerWorld overworld = server == null ? null : server.func_71218_a(World.field_234918_g_);
        return overworld == null ? null
            : ShinobiPartySavedData.get(overworld).getPartyForPlayer(id);
    }

    /**
     * A solo player gets just themself. Otherwise the online leader comes first, then online
     * members in record order, without duplicates.
     */
    private static List<ServerPlayerEntity> onlineMembers(MinecraftServer server,
                                                          @Nullable ShinobiPartySavedData.PartyRecord party,
                                                          ServerPlayerEntity self) {
        List<ServerPlayerEntity> out = new ArrayList<>();
        if (party == null) {
            out.add(self);
            return out;
        }
        ServerPlayerEntity leader = party.leaderId == null ? null
            : server.func_184103_al().func_177451_a(party.leaderId);
        if (leader != null) {
            out.add(leader);
        }
        for (ShinobiPartySavedData.MemberRecord member : party.members) {
            ServerPlayerEntity p = server.func_184103_al().func_177451_a(member.uuid);
            if (p != null && !out.contains(p)) {
                out.add(p);
            }
        }
        return out;
    }

    private static List<ServerPlayerEntity> resolve(MinecraftServer server, Collection<UUID> ids) {
        List<ServerPlayerEntity> out = new ArrayList<>();
        for (UUID id : ids) {
            ServerPlayerEntity p = server.func_184103_al().func_177451_a(id);
            if (p != null) {
                out.add(p);
            }
        }
        return out;
    }

    private static String name(MinecraftServer server, UUID id) {
        ServerPlayerEntity p = server.func_184103_al().func_177451_a(id);
        // Offline players are named by the first 8 characters of their UUID.
        return p != null ? p.func_200200_C_().getString() : id.toString().substring(0, 8);
    }

    static String title(String dungeonId) {
        DungeonDefinition def = DungeonBuilder.definition(dungeonId);
        return def == null ? dungeonId : def.title;
    }

    static String pretty(DungeonNetwork.Difficulty difficulty) {
        // Capitalises the constant's name: a constant such as EXAMPLE becomes Example.
        String n = difficulty.name().toLowerCase(Locale.ROOT);
        return Character.toUpperCase(n.charAt(0)) + n.substring(1);
    }

    private static long now(MinecraftServer server) {
        // Game time, or 0 without a server.
        return server == null ? 0L : server.func_71259_af();
    }

    private static void tell(ServerPlayerEntity p, String text, TextFormatting color) {
        p.func_146105_b(new StringTextComponent(text).func_240699_a_(color), false);
    }

    /** Teleport across dimensions, clearing motion and fall distance on both sides. */
    private static void teleport(ServerPlayerEntity p, ServerWorld world,
                                 Vector3d destination, float yaw, float pitch) {
        p.func_184210_p();
        p.func_213317_d(Vector3d.field_186680_a);
        p.field_70143_R = 0.0F;
        p.func_200619_a(world, destination.field_72450_a, destination.field_72448_b, destination.field_72449_c,
            yaw, pitch);
        p.field_70143_R = 0.0F;
        p.func_213317_d(Vector3d.field_186680_a);
        p.field_70133_I = true;
    }
}
