/*
 * Runs a server-side queue that pairs players into one-on-one PvP matches across a fixed list of
 * arenas, teleporting them in and later sending them back to where they queued. Players enter
 * through joinQueue. The end-phase server tick prunes the queue, starts matches when two eligible
 * players and an open arena exist, and ends matches that time out. Deaths, logouts, dimension
 * changes and exam admission can end a match early. finishMatch records each return both in
 * PENDING_RETURNS and in the player's persistent data, and processPendingReturns then teleports
 * the player and confirms arrival on later ticks. All state is static and keyed by player UUID or
 * arena id, and changes raise one flag that is flushed to menu clients at most once per tick.
 */
package net.mcreator.iceeramen.systems.missions;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.mcreator.iceeramen.config.IceeRamenConfig;
import net.mcreator.iceeramen.systems.diagnostics.IceeServerDiagnostics;
import net.mcreator.iceeramen.systems.dungeons.run.DungeonRunService;
import net.mcreator.iceeramen.systems.exams.LoreChuninEventService;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.mcreator.iceeramen.systems.progression.IceeMenuSnapshotScheduler;
import net.mcreator.iceeramen.systems.progression.ShinobiDamageFeedbackAttribution;
import net.mcreator.iceeramen.systems.progression.ShinobiHubSessionSystem;
import net.minecraft.command.CommandSource;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RegistryKey;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.registry.Registry;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.CommandEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.server.FMLServerStoppedEvent;
import net.minecraftforge.fml.server.ServerLifecycleHooks;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class ShinobiPvpArenaSystem {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * QUEUE and QUEUED_PLAYERS hold the same entries: the deque keeps first-come order and gives
     * queue positions, and the map gives lookup by UUID. Every add and remove in this class
     * touches both, except that pruning drops an entry from the deque by not re-adding it.
     */
    private static final Deque<QueueEntry> QUEUE = new ArrayDeque<>();
    private static final Map<UUID, QueueEntry> QUEUED_PLAYERS = new HashMap<>();
    /**
     * Each running match appears under both players' UUIDs here and once under its arena id in
     * MATCH_BY_ARENA. startMatch fills all three entries and finishMatch removes them;
     * sharedMatchId checks that they still agree.
     */
    private static final Map<UUID, ArenaMatch> MATCH_BY_PLAYER = new HashMap<>();
    private static final Map<Integer, ArenaMatch> MATCH_BY_ARENA = new HashMap<>();
    /**
     * Holds players whose return teleport has not yet been confirmed. isArenaOpen keeps an arena
     * closed while a player returning from it is online and alive.
     */
    private static final Map<UUID, PendingReturn> PENDING_RETURNS = new HashMap<>();
    /**
     * 60 ticks is three seconds at 20 ticks per second. A dimension change inside this window,
     * such as the teleport into the arena world itself, is not treated as a forfeit.
     */
    private static final int MATCH_START_DIMENSION_GRACE_TICKS = 60;
    /**
     * Key under the player's persistent data that holds the return point and arena id. Outside a
     * match, the key's mere presence counts as an unfinished return in hasPendingReturn.
     */
    private static final String RECOVERY_KEY = "iceeramen_pvp_arena_recovery";
    /**
     * NBT type ids passed to func_150297_b by requireRecoveryField when checking each saved
     * recovery field.
     */
    private static final int TAG_STRING = 8;
    private static final int TAG_ANY_NUMERIC = 99;
    /**
     * Compared against the output of getRootCommand, which lowercases the root and strips any
     * namespace, so "/Warp home" matches "warp".
     */
    private static final Set<String> BLOCKED_MATCH_COMMANDS = new HashSet<>();
    /**
     * Built on first use by getArenas and reset to null when the server stops.
     */
    private static List<Arena> arenas;
    /**
     * Advances only while the arena is enabled; every 20th tick runs the slower queue and match
     * work.
     */
    private static int tickCounter;
    /**
     * Pre-incremented in startMatch, so the first match id is 1; sharedMatchId treats ids of 0 or
     * below as no match.
     */
    private static long matchSequence;
    /**
     * Set by markStateSyncPending and cleared by flushPendingStateSync after a broadcast.
     */
    private static boolean stateSyncPending;
    /**
     * -1 means no duration observed yet, so the first observation only records the value and does
     * not trigger a sync.
     */
    private static int lastObservedMatchSeconds = -1;

    static {
        BLOCKED_MATCH_COMMANDS.add("suicide");
        BLOCKED_MATCH_COMMANDS.add("warp");
        BLOCKED_MATCH_COMMANDS.add("spawn");
    }

    private ShinobiPvpArenaSystem() {
    }

    /**
     * Builds the menu tag for one player. When the arena is disabled, every key is still written
     * with zero, false or empty values and queue_locked set to true, so the client always gets the
     * same set of keys.
     */
    public static CompoundNBT createSnapshot(ServerPlayerEntity player) {
        player = requirePlayer(player, "PvP arena snapshot");
        CompoundNBT tag = new CompoundNBT();
        if (!isArenaEnabledFor(player)) {
            tag.func_74768_a("arena_count", 0);
            tag.func_74768_a("active_matches", 0);
            tag.func_74768_a("available_arenas", 0);
            tag.func_74768_a("queue_size", 0);
            tag.func_74768_a("match_seconds", getMatchDurationSeconds());
            tag.func_74757_a("queued", false);
            tag.func_74757_a("queue_locked", true);
            tag.func_74778_a("queue_lock_text", "PvP arena is only available on the multiplayer server.");
            tag.func_74768_a("queue_position", 0);
            tag.func_74757_a("in_match", false);
            tag.func_74778_a("arena", "");
            tag.func_74778_a("opponent", "");
            tag.func_74768_a("remaining_seconds", 0);
            return tag;
        }
        UUID id = player.func_110124_au();
        ArenaMatch match = MATCH_BY_PLAYER.get(id);
        // A match already marked finished is treated as absent, so the snapshot never reports a
        // match that finishMatch has ended but not yet removed from the maps.
        if (match != null && match.finished) {
            match = null;
        }

        List<Arena> arenas = getArenas();
        // An arena counts as available only if it has no match and no live player returning from
        // it, so active_matches also includes arenas held by pending returns. For example, with 16
        // arenas, 3 matches and 1 arena held by a return, available is 12 and active_matches is 4.
        int available = (int) arenas.stream().filter(arena -> isArenaOpen(arena.id)).count();
        tag.func_74768_a("arena_count", arenas.size());
        tag.func_74768_a("active_matches", arenas.size() - available);
        tag.func_74768_a("available_arenas", available);
        tag.func_74768_a("queue_size", QUEUE.size());
        tag.func_74768_a("match_seconds", getMatchDurationSeconds());
        tag.func_74757_a("queued", QUEUED_PLAYERS.containsKey(id));
        // The queue is shown as locked while a return is pending, which matches the rejection
        // joinQueue gives in that state.
        tag.func_74757_a("queue_locked", hasPendingReturn(player));
        tag.func_74778_a("queue_lock_text", hasPendingReturn(player)
                ? "Returning you from the previous arena match."
                : "");
        // The position is 1-based, and 0 when the player is not queued.
        tag.func_74768_a("queue_position", getQueuePosition(id));
        tag.func_74757_a("in_match", match != null);
        if (match != null) {
            tag.func_74778_a("arena", match.arena.name);
            tag.func_74778_a("opponent", match.getOpponentName(id));
            // Seconds are rounded up by ticksToSeconds, so 21 remaining ticks show as 2 seconds.
            tag.func_74768_a("remaining_seconds", ticksToSeconds(match.getRemainingTicks()));
        } else {
            tag.func_74778_a("arena", "");
            tag.func_74778_a("opponent", "");
            tag.func_74768_a("remaining_seconds", 0);
        }
        return tag;
    }

    /**
     * Checks run in a fixed order. Each rejection messages the player, resends the arena state and
     * returns false. The return point is captured at join time, so after a match the player goes
     * back to where they joined, not to where they stood when the match began.
     */
    public static boolean joinQueue(ServerPlayerEntity player) {
        player = requirePlayer(player, "PvP arena queue join");
        // Rejects calls when the player's world is missing or has field_72995_K set, so the queue
        // is only changed from the server side.
        if (player.field_70170_p == null || player.field_70170_p.field_72995_K) {
            throw new IllegalStateException("PvP arena queue join must run on the server.");
        }
        if (!isArenaEnabledFor(player)) {
            player.func_146105_b(new StringTextComponent("PvP arena is only available on the multiplayer server."), false);
            IceeMenuNetwork.sendPvpArenaState(player);
            return false;
        }
        UUID id = player.func_110124_au();
        if (LoreChuninEventService.isParticipant(id)) {
            player.func_146105_b(new StringTextComponent("Finish the Chunin Exams before joining the PvP arena."), false);
            IceeMenuNetwork.sendPvpArenaState(player);
            return false;
        }
        if (DungeonRunService.isInRun(player)) {
            player.func_146105_b(new StringTextComponent("Leave your dungeon run before joining the PvP arena."), false);
            IceeMenuNetwork.sendPvpArenaState(player);
            return false;
        }
        // A return may exist only in persistent data, for example after a restart. In that case
        // restorePendingReturn loads it into PENDING_RETURNS so the tick loop starts the teleport.
        if (hasPendingReturn(player)) {
            if (!PENDING_RETURNS.containsKey(id)) {
                restorePendingReturn(player);
            }
            player.func_146105_b(new StringTextComponent("Please wait while you are returned from the previous arena match."), false);
            IceeMenuNetwork.sendPvpArenaState(player);
            return false;
        }
        if (MATCH_BY_PLAYER.containsKey(id)) {
            player.func_146105_b(new StringTextComponent("You are already in a PvP arena match."), false);
            IceeMenuNetwork.sendPvpArenaState(player);
            return false;
        }
        if (QUEUED_PLAYERS.containsKey(id)) {
            player.func_146105_b(new StringTextComponent("You are already queued for a PvP arena."), false);
            IceeMenuNetwork.sendPvpArenaState(player);
            return false;
        }

        QueueEntry entry = new QueueEntry(id, player.func_200200_C_().getString(), ReturnPoint.of(player));
        QUEUE.addLast(entry);
        QUEUED_PLAYERS.put(id, entry);
        player.func_146105_b(new StringTextComponent("Joined the PvP arena queue."), false);
        markStateSyncPending();
        // Matching is tried at once, so two queued players do not wait up to 20 ticks for the
        // periodic pass.
        tryStartMatches();
        return true;
    }

    /**
     * Returns false with no chat message when the player was not queued, but still resends the
     * state so a stale client menu is corrected.
     */
    public static boolean leaveQueue(ServerPlayerEntity player) {
        player = requirePlayer(player, "PvP arena queue leave");
        UUID id = player.func_110124_au();
        QueueEntry entry = QUEUED_PLAYERS.remove(id);
        if (entry == null) {
            IceeMenuNetwork.sendPvpArenaState(player);
            return false;
        }

        QUEUE.remove(entry);
        player.func_146105_b(new StringTextComponent("Left the PvP arena queue."), false);
        markStateSyncPending();
        return true;
    }

    public static boolean isInMatch(ServerPlayerEntity player) {
        player = requirePlayer(player, "PvP arena match lookup");
        return isArenaEnabledFor(player) && MATCH_BY_PLAYER.containsKey(player.func_110124_au());
    }

    /**
     * True only when sharedMatchId finds both players in the same live, consistently mapped match.
     */
    public static boolean areOpponents(ServerPlayerEntity first, ServerPlayerEntity second) {
        return sharedMatchId(first, second) > 0L;
    }

    /**
     * Clears queue and match state before the exams take the player. An active match is forfeited
     * to the opponent. The method returns true only when no return is pending. Right after a
     * forfeit, finishMatch has just queued a return, so that case returns false.
     */
    public static boolean prepareForExamAdmission(ServerPlayerEntity player) {
        player = requirePlayer(player, "Chunin Exams admission");
        UUID id = player.func_110124_au();
        leaveQueueSilently(id);
        ArenaMatch match = MATCH_BY_PLAYER.get(id);
        if (match != null) {
            UUID opponent = match.getOpponentId(id);
            // The opponent is null only if the player is not one of the match's two ids; that case
            // is recorded as a draw.
            finishMatch(match, opponent == null ? MatchOutcome.DRAW : MatchOutcome.FORFEIT_WIN, opponent, id);
        }
        if (hasPendingReturn(player)) {
            if (!PENDING_RETURNS.containsKey(id)) {
                restorePendingReturn(player);
            }
            return false;
        }
        return true;
    }

    /**
     * Returns false for null players, the same player, players on different servers, or a disabled
     * arena. Returns true if either player has a return pending. Otherwise it blocks only when at
     * least one player is in a match and the two are not opponents. For example, if A fights B and
     * C is outside, A and C are blocked while A and B are not.
     */
    public static boolean shouldBlockInteraction(ServerPlayerEntity first, ServerPlayerEntity second) {
        if (first == null || second == null || first.func_110124_au().equals(second.func_110124_au())
                || first.func_184102_h() != second.func_184102_h() || !isArenaEnabledFor(first)) {
            return false;
        }
        if (hasPendingReturn(first) || hasPendingReturn(second)) {
            return true;
        }
        return (MATCH_BY_PLAYER.containsKey(first.func_110124_au())
                || MATCH_BY_PLAYER.containsKey(second.func_110124_au()))
                && !areOpponents(first, second);
    }

    /**
     * Because && binds tighter than ||, this reads as: a map entry exists, or the player is not in
     * a match and carries the persistent key. The key is written at match start too, so the match
     * check stops an ongoing match from counting as a return.
     */
    private static boolean hasPendingReturn(ServerPlayerEntity player) {
        UUID id = player.func_110124_au();
        return PENDING_RETURNS.containsKey(id)
                || !MATCH_BY_PLAYER.containsKey(id)
                && player.getPersistentData().func_74764_b(RECOVERY_KEY);
    }

    /**
     * Returns the match id only when both players map to the same match object, the arena map
     * points to that match as well, and the match lists both UUIDs. Any mismatch gives 0.
     */
    public static long sharedMatchId(ServerPlayerEntity first, ServerPlayerEntity second) {
        if (first == null || second == null || first == second
                || first.func_110124_au().equals(second.func_110124_au())) {
            return 0L;
        }
        if (!isArenaEnabledFor(first) || !isArenaEnabledFor(second)) {
            return 0L;
        }
        if (first.func_184102_h() != second.func_184102_h()) {
            return 0L;
        }
        ArenaMatch match = MATCH_BY_PLAYER.get(first.func_110124_au());
        if (match == null || match.id <= 0L || MATCH_BY_PLAYER.get(second.func_110124_au()) != match
                || MATCH_BY_ARENA.get(match.arena.id) != match
                || !match.hasPlayer(first.func_110124_au())
                || !match.hasPlayer(second.func_110124_au())) {
            return 0L;
        }
        return match.id;
    }

    /**
     * The arena is enabled only when the player's server exists and func_71262_S reports true;
     * every public entry point checks this.
     */
    public static boolean isArenaEnabledFor(ServerPlayerEntity player) {
        player = requirePlayer(player, "PvP arena availability lookup");
        MinecraftServer server = player.func_184102_h();
        return server != null && server.func_71262_S();
    }

    private static ServerPlayerEntity requirePlayer(ServerPlayerEntity player, String action) {
        if (player == null) {
            throw new IllegalArgumentException(action + " requires a server player.");
        }
        return player;
    }

    /**
     * Works only in the END phase. Pending returns are processed every tick so teleport
     * confirmation is quick, while queue and match work runs every 20 ticks. The diagnostics load
     * figure counts each match twice, since MATCH_BY_PLAYER holds one key per player.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        try (IceeServerDiagnostics.Scope ignored = IceeServerDiagnostics.begin(
                "pvp_arena.server_tick", QUEUE.size() + MATCH_BY_PLAYER.size())) {
            if (isArenaEnabledRuntime()) {
                tickCounter++;
                processPendingReturns();
                if (tickCounter % 20 == 0) {
                    observeMatchDuration();
                    // Pruning runs before matching so stale entries are dropped and reported
                    // before any pairing.
                    pruneInvalidQueueEntries();
                    tryStartMatches();
                    tickMatches();
                }
            }
            // The flush runs even when the arena is disabled, so a flag raised earlier is still
            // delivered.
            flushPendingStateSync();
        }
    }

    /**
     * Resets all in-memory state. Recovery tags stored in player persistent data are left in
     * place, so returns resume through restorePendingReturn at the next login.
     */
    @SubscribeEvent
    public static void onServerStopped(FMLServerStoppedEvent event) {
        QUEUE.clear();
        QUEUED_PLAYERS.clear();
        MATCH_BY_PLAYER.clear();
        MATCH_BY_ARENA.clear();
        PENDING_RETURNS.clear();
        arenas = null;
        tickCounter = 0;
        matchSequence = 0L;
        stateSyncPending = false;
        lastObservedMatchSeconds = -1;
        ArenaPvpMissionSystem.onServerStopped();
    }

    /**
     * Registered at the lowest priority, so it runs after handlers of higher priority. Deaths
     * outside a match only trigger a sync when the player has a return pending.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDeath(LivingDeathEvent event) {
        if (!isArenaEnabledRuntime()) {
            return;
        }
        if (!(event.getEntityLiving() instanceof ServerPlayerEntity)) {
            return;
        }

        ServerPlayerEntity loser = (ServerPlayerEntity) event.getEntityLiving();
        ArenaMatch match = MATCH_BY_PLAYER.get(loser.func_110124_au());
        if (match == null) {
            if (hasPendingReturn(loser)) {
                markStateSyncPending();
            }
            return;
        }

        ServerPlayerEntity winner = ShinobiDamageFeedbackAttribution.resolveResponsiblePlayer(
                event.getSource(), loser, loser.field_70170_p instanceof ServerWorld
                        ? (ServerWorld) loser.field_70170_p : null);
        // No attributed killer, a killer outside this match, or self-inflicted death all end the
        // match as a draw, with the dead player passed as loser.
        if (winner == null || !match.hasPlayer(winner.func_110124_au()) || winner.func_110124_au().equals(loser.func_110124_au())) {
            finishMatch(match, MatchOutcome.DRAW, null, loser.func_110124_au());
            return;
        }

        // Kill credit is passed as a callback so finishMatch runs it after both returns are
        // recorded, with runCleanup guarding it.
        finishMatch(match, MatchOutcome.KILL_WIN, winner.func_110124_au(), loser.func_110124_au(),
                () -> ArenaPvpMissionSystem.onArenaKill(
                        match.id, winner, loser, event.getSource()));
    }

    /**
     * Logging out removes the player from the queue and forfeits any match to the opponent.
     */
    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!isArenaEnabledRuntime()) {
            return;
        }
        if (!(event.getPlayer() instanceof ServerPlayerEntity)) {
            return;
        }

        ServerPlayerEntity player = (ServerPlayerEntity) event.getPlayer();
        leaveQueueSilently(player.func_110124_au());
        if (hasPendingReturn(player)) {
            markStateSyncPending();
        }
        ArenaMatch match = MATCH_BY_PLAYER.get(player.func_110124_au());
        if (match != null) {
            UUID opponent = match.getOpponentId(player.func_110124_au());
            finishMatch(match, opponent == null ? MatchOutcome.DRAW : MatchOutcome.FORFEIT_WIN, opponent, player.func_110124_au());
        }
    }

    /**
     * When the arena is enabled, a saved return from an earlier session is reloaded before the
     * menu snapshot is requested, so the snapshot shows the locked queue.
     */
    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayerEntity)) {
            return;
        }
        ServerPlayerEntity player = (ServerPlayerEntity) event.getPlayer();
        if (!isArenaEnabledFor(player)) {
            IceeMenuSnapshotScheduler.request(
                    player, false, "pvp arena login lifecycle snapshot");
            return;
        }
        restorePendingReturn(player);
        IceeMenuSnapshotScheduler.request(
                player, false, "pvp arena login lifecycle snapshot");
    }

    /**
     * A respawn re-arms any pending return, so a player who died mid-return is teleported again
     * once alive.
     */
    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayerEntity)) {
            return;
        }
        ServerPlayerEntity player = (ServerPlayerEntity) event.getPlayer();
        if (!isArenaEnabledFor(player)) {
            IceeMenuSnapshotScheduler.request(
                    player, false, "pvp arena respawn lifecycle snapshot");
            return;
        }
        restorePendingReturn(player);
        IceeMenuSnapshotScheduler.request(
                player, false, "pvp arena respawn lifecycle snapshot");
    }

    /**
     * Carries the recovery tag over to the new player entity so persistent recovery survives the
     * clone. Any in-flight teleport state is reset so the next tick teleports the new entity from
     * scratch.
     */
    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        if (event.getOriginal().getPersistentData().func_74764_b(RECOVERY_KEY)) {
            event.getPlayer().getPersistentData().func_218657_a(RECOVERY_KEY,
                    event.getOriginal().getPersistentData().func_74775_l(RECOVERY_KEY).func_74737_b());
        }
        PendingReturn pending = PENDING_RETURNS.get(event.getPlayer().func_110124_au());
        if (pending != null) {
            pending.destination = null;
            pending.nextAttempt = 0L;
        }
    }

    /**
     * Leaving the dimension after the start grace counts as a forfeit to the opponent; changes
     * within the grace are ignored.
     */
    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!isArenaEnabledRuntime()) {
            return;
        }
        if (!(event.getPlayer() instanceof ServerPlayerEntity)) {
            return;
        }

        ServerPlayerEntity player = (ServerPlayerEntity) event.getPlayer();
        ArenaMatch match = MATCH_BY_PLAYER.get(player.func_110124_au());
        if (match != null) {
            if (match.isWithinStartGrace()) {
                return;
            }
            UUID opponent = match.getOpponentId(player.func_110124_au());
            finishMatch(match, opponent == null ? MatchOutcome.DRAW : MatchOutcome.FORFEIT_WIN, opponent, player.func_110124_au());
        }
    }

    /**
     * Cancels suicide, warp and spawn commands for players in a match and explains why. Non-player
     * sources and players outside matches pass through untouched.
     */
    @SubscribeEvent
    public static void onCommand(CommandEvent event) {
        if (!isArenaEnabledRuntime() || event == null || event.getParseResults() == null) {
            return;
        }

        ServerPlayerEntity player = getCommandPlayer(event);
        if (player == null || !isInMatch(player)) {
            return;
        }

        String command = getRootCommand(event);
        if (BLOCKED_MATCH_COMMANDS.contains(command)) {
            event.setCanceled(true);
            player.func_146105_b(new StringTextComponent("You cannot use /" + command + " during a PvP arena match."), false);
        }
    }

    /**
     * Returns early unless at least two players are queued, an arena is free and the arena world
     * exists. Each pass of the loop dequeues at least one entry or breaks, so it always ends.
     */
    private static void tryStartMatches() {
        if (!isArenaEnabledRuntime()) {
            return;
        }
        List<Arena> arenas = getArenas();
        if (QUEUE.size() < 2 || MATCH_BY_ARENA.size() >= arenas.size()) {
            return;
        }

        ServerWorld arenaWorld = getArenaWorld();
        if (arenaWorld == null) {
            return;
        }

        boolean changed = false;
        while (QUEUE.size() >= 2) {
            Arena arena = firstOpenArena();
            if (arena == null) {
                break;
            }

            QueueEntry first = pollNextOnlineEntry();
            QueueEntry second = pollNextCompatibleEntry(first);
            if (first == null || second == null) {
                // When no second eligible player exists, the first one is put back at the front of
                // both structures and keeps their place.
                if (first != null) {
                    QUEUE.addFirst(first);
                    QUEUED_PLAYERS.put(first.playerId, first);
                }
                break;
            }

            ServerPlayerEntity playerA = getPlayer(first.playerId);
            ServerPlayerEntity playerB = getPlayer(second.playerId);
            // Both entries were already dequeued, so a pair whose player lookup now fails is
            // dropped and the loop tries the next pair.
            if (playerA == null || playerB == null) {
                changed = true;
                continue;
            }

            startMatch(arenaWorld, arena, first, second, playerA, playerB);
            changed = true;
        }
        if (changed) {
            markStateSyncPending();
        }
    }

    /**
     * Duration is at least 20 ticks; with the 30-second minimum from getMatchDurationSeconds it is
     * really at least 600. For example, 120 seconds gives endTick = now + 2400. All maps are
     * filled and recovery tags written before the teleports, so the dimension-change handler sees
     * the match, and a crash mid-match still leaves a saved return.
     */
    private static void startMatch(ServerWorld world, Arena arena, QueueEntry first, QueueEntry second, ServerPlayerEntity playerA, ServerPlayerEntity playerB) {
        long durationTicks = Math.max(20L, getMatchDurationSeconds() * 20L);
        long endTick = world.func_82737_E() + durationTicks;
        ArenaMatch match = new ArenaMatch(
                ++matchSequence, arena, first, second, world.func_82737_E(), endTick);
        MATCH_BY_ARENA.put(arena.id, match);
        MATCH_BY_PLAYER.put(first.playerId, match);
        MATCH_BY_PLAYER.put(second.playerId, match);
        ArenaPvpMissionSystem.onMatchStarted(match.id, playerA, playerB);
        rememberRecovery(playerA, first.returnPoint, arena.id);
        rememberRecovery(playerB, second.returnPoint, arena.id);

        // Each player is placed at their spawn and turned toward the opponent's spawn, with pitch
        // 0.
        playerA.func_200619_a(world, arena.spawnA.field_72450_a, arena.spawnA.field_72448_b, arena.spawnA.field_72449_c, yawFacing(arena.spawnA, arena.spawnB), 0.0F);
        playerB.func_200619_a(world, arena.spawnB.field_72450_a, arena.spawnB.field_72448_b, arena.spawnB.field_72449_c, yawFacing(arena.spawnB, arena.spawnA), 0.0F);
        // Health and field_70143_R are reset for both players after the teleport, so both start
        // the fight on equal terms.
        playerA.func_70606_j(playerA.func_110138_aP());
        playerB.func_70606_j(playerB.func_110138_aP());
        playerA.field_70143_R = 0.0F;
        playerB.field_70143_R = 0.0F;

        playerA.func_146105_b(new StringTextComponent("PvP arena match started against " + playerB.func_200200_C_().getString() + "."), false);
        playerB.func_146105_b(new StringTextComponent("PvP arena match started against " + playerA.func_200200_C_().getString() + "."), false);
        syncMatchTimer(match, true);
        markStateSyncPending();
    }

    /**
     * The matches are copied before the loop because finishMatch removes map entries during it. A
     * missing player forfeits to the one still online. A dead player or an expired timer ends the
     * match as a draw with no winner or loser ids.
     */
    private static void tickMatches() {
        if (MATCH_BY_ARENA.isEmpty()) {
            return;
        }

        List<ArenaMatch> matches = new ArrayList<>(new HashSet<>(MATCH_BY_ARENA.values()));
        for (ArenaMatch match : matches) {
            ServerPlayerEntity playerA = getPlayer(match.playerAId);
            ServerPlayerEntity playerB = getPlayer(match.playerBId);
            if (playerA == null || playerB == null) {
                UUID winner = playerA == null ? match.playerBId : match.playerAId;
                UUID loser = playerA == null ? match.playerAId : match.playerBId;
                finishMatch(match, MatchOutcome.FORFEIT_WIN, winner, loser);
                continue;
            }
            if (!playerA.func_70089_S() || !playerB.func_70089_S()) {
                finishMatch(match, MatchOutcome.DRAW, null, null);
                continue;
            }

            long remaining = match.getRemainingTicks();
            if (remaining <= 0L) {
                finishMatch(match, MatchOutcome.DRAW, null, null);
            } else {
                syncMatchTimer(match, false);
            }
        }
    }

    /**
     * Used where no kill credit applies; the empty callback keeps a single code path.
     */
    private static void finishMatch(ArenaMatch match, MatchOutcome outcome, UUID winnerId, UUID loserId) {
        finishMatch(match, outcome, winnerId, loserId, () -> {
        });
    }

    /**
     * Setting finished first makes repeated calls harmless, for example a death followed by a
     * logout. Returns are recorded before any callback, so a failing mission handler cannot leave
     * a player stuck in the arena. Map entries are removed only after onMatchFinished has run, and
     * every later step runs under runCleanup.
     */
    private static void finishMatch(ArenaMatch match, MatchOutcome outcome, UUID winnerId, UUID loserId,
            Runnable killCredit) {
        if (match == null || match.finished) {
            return;
        }
        match.finished = true;

        ServerPlayerEntity playerA = getPlayer(match.playerAId);
        ServerPlayerEntity playerB = getPlayer(match.playerBId);
        ServerPlayerEntity winner = winnerId == null ? null : getPlayer(winnerId);
        ServerPlayerEntity loser = loserId == null ? null : getPlayer(loserId);

        returnPlayer(match.playerAId, playerA, match.returnA, match.arena.id);
        returnPlayer(match.playerBId, playerB, match.returnB, match.arena.id);
        runCleanup("kill mission credit", killCredit);
        runCleanup("match mission credit", () -> ArenaPvpMissionSystem.onMatchFinished(
                match.id, playerA, playerB, winner, loser,
                outcome == MatchOutcome.KILL_WIN));
        MATCH_BY_ARENA.remove(match.arena.id);
        MATCH_BY_PLAYER.remove(match.playerAId);
        MATCH_BY_PLAYER.remove(match.playerBId);
        runCleanup("mission cleanup", () -> ArenaPvpMissionSystem.onMatchEnded(match.id));

        runCleanup("first timer clear", () -> syncClear(playerA));
        runCleanup("second timer clear", () -> syncClear(playerB));
        // A draw notifies both players. Otherwise only a resolved winner, and a loser if present,
        // receive a message, with the wording chosen by outcome.
        if (outcome == MatchOutcome.DRAW) {
            notifyMatch(playerA, "PvP arena match ended in a draw.");
            notifyMatch(playerB, "PvP arena match ended in a draw.");
        } else if (winner != null) {
            notifyMatch(winner, outcome == MatchOutcome.KILL_WIN
                    ? "PvP arena victory."
                    : "PvP arena victory by forfeit.");
            if (loser != null) {
                notifyMatch(loser, outcome == MatchOutcome.KILL_WIN
                        ? "PvP arena defeat."
                        : "PvP arena defeat by forfeit.");
            }
        }

        runCleanup("legacy mission cleanup", () -> ShinobiMissionEngine.onPvpArenaMatchFinished(
                winner, loser, match.arena.name, outcome == MatchOutcome.DRAW,
                outcome == MatchOutcome.KILL_WIN));
        // Queue state changes because the arena stays closed until the returning players are
        // confirmed home.
        markStateSyncPending();
    }

    /**
     * The in-memory entry is always created. The persistent copy is written only when the player
     * object is present, because rememberRecovery ignores null.
     */
    private static void returnPlayer(UUID playerId, ServerPlayerEntity player, ReturnPoint point, int arenaId) {
        PENDING_RETURNS.put(playerId, new PendingReturn(point, arenaId));
        runCleanup("persist return for " + playerId,
                () -> rememberRecovery(player, point, arenaId));
    }

    /**
     * Logs any runtime exception and carries on, so one failing step does not skip the steps after
     * it.
     */
    private static void runCleanup(String action, Runnable work) {
        try {
            work.run();
        } catch (RuntimeException error) {
            LOGGER.error("PvP arena {} failed; player recovery remains independent.",
                    action, error);
        }
    }

    /**
     * For each entry: when it is due and no destination is set, teleport to the saved point (or
     * spawn) and record the destination. On a later tick, a player found at the destination
     * completes the return; a player not found there clears the destination and waits 20 ticks
     * before teleporting again. Entries are skipped while the player is offline, dead or back in a
     * match. The entry set is copied because completed entries are removed inside the loop.
     */
    private static void processPendingReturns() {
        for (Map.Entry<UUID, PendingReturn> entry : new ArrayList<>(PENDING_RETURNS.entrySet())) {
            ServerPlayerEntity player = getPlayer(entry.getKey());
            PendingReturn pending = entry.getValue();
            if (player == null || !player.func_70089_S() || MATCH_BY_PLAYER.containsKey(entry.getKey())) {
                continue;
            }
            long now = getArenaWorld().func_82737_E();
            if (now < pending.nextAttempt) {
                continue;
            }
            try {
                if (pending.destination != null && pending.destination.contains(player)) {
                    PENDING_RETURNS.remove(entry.getKey());
                    clearRecovery(player);
                    markStateSyncPending();
                    runCleanup("recovered timer clear", () -> syncClear(player));
                    runCleanup("recovered queue state",
                            () -> IceeMenuNetwork.sendPvpArenaState(player));
                    continue;
                }
                if (pending.destination != null) {
                    pending.destination = null;
                    pending.nextAttempt = now + 20L;
                    continue;
                }
                // The 20-tick backoff is set before resolving and teleporting, so if either
                // throws, the catch leaves the one-second retry delay in place. After a successful
                // teleport it is replaced by a one-tick check.
                pending.nextAttempt = now + 20L;
                ReturnPoint target = pending.point == null ? ReturnPoint.spawn() : pending.point.resolve();
                target.teleport(player);
                pending.destination = target;
                pending.nextAttempt = now + 1L;
            } catch (RuntimeException error) {
                LOGGER.warn("PvP arena return failed for {}; retrying in one second.",
                        entry.getKey(), error);
            }
        }
    }

    /**
     * Throws for a non-positive or int-overflowing remaining time, so callers must only call it
     * for a live timer. tickMatches does this by checking remaining first, and startMatch by
     * creating at least 20 ticks. Each player is sent the opponent's name captured at match start.
     */
    private static void syncMatchTimer(ArenaMatch match, boolean force) {
        if (match == null) {
            return;
        }
        long rawRemainingTicks = match.getRemainingTicks();
        if (rawRemainingTicks <= 0L) {
            throw new IllegalStateException(
                    "PvP arena timer sync requires a positive active timer for match "
                            + match.id + ": " + rawRemainingTicks + ".");
        }
        if (rawRemainingTicks > Integer.MAX_VALUE) {
            throw new IllegalStateException(
                    "PvP arena timer sync exceeds packet range for match " + match.id
                            + ": " + rawRemainingTicks + ".");
        }
        int remainingTicks = (int) rawRemainingTicks;
        ServerPlayerEntity playerA = getPlayer(match.playerAId);
        ServerPlayerEntity playerB = getPlayer(match.playerBId);
        if (playerA != null) {
            IceeMenuNetwork.sendPvpArenaTimer(playerA, remainingTicks, match.arena.name, match.playerBName, false);
        }
        if (playerB != null) {
            IceeMenuNetwork.sendPvpArenaTimer(playerB, remainingTicks, match.arena.name, match.playerAName, false);
        }
    }

    /**
     * Sends zero ticks, empty names and a true final flag to clear the client timer.
     */
    private static void syncClear(ServerPlayerEntity player) {
        if (player != null) {
            IceeMenuNetwork.sendPvpArenaTimer(player, 0, "", "", true);
        }
    }

    private static void notifyMatch(ServerPlayerEntity player, String message) {
        if (player == null || message == null || message.isEmpty()) {
            return;
        }
        runCleanup("result notification",
                () -> player.func_146105_b(new StringTextComponent(message), false));
    }

    /**
     * Pops entries from the front until one belongs to an online, alive player who is not in a
     * match, has no pending return and is not an exam participant. Each skipped entry leaves both
     * structures and marks a sync. Returns null once the queue is empty.
     */
    private static QueueEntry pollNextOnlineEntry() {
        while (!QUEUE.isEmpty()) {
            QueueEntry entry = QUEUE.pollFirst();
            QUEUED_PLAYERS.remove(entry.playerId);
            ServerPlayerEntity player = getPlayer(entry.playerId);
            if (player != null && player.func_70089_S()
                    && !MATCH_BY_PLAYER.containsKey(entry.playerId)
                    && !hasPendingReturn(player)
                    && !LoreChuninEventService.isParticipant(entry.playerId)) {
                return entry;
            }
            markStateSyncPending();
        }
        return null;
    }

    /**
     * Returns null without touching the queue when there is no first entry; otherwise returns the
     * next eligible entry.
     */
    private static QueueEntry pollNextCompatibleEntry(QueueEntry first) {
        if (first == null) {
            return null;
        }
        return pollNextOnlineEntry();
    }

    /**
     * Rebuilds the queue in its original order, keeping only entries that pass the same checks as
     * pollNextOnlineEntry. Dropped entries also leave QUEUED_PLAYERS.
     */
    private static void pruneInvalidQueueEntries() {
        if (QUEUE.isEmpty()) {
            return;
        }
        boolean changed = false;
        Deque<QueueEntry> kept = new ArrayDeque<>();
        while (!QUEUE.isEmpty()) {
            QueueEntry entry = QUEUE.pollFirst();
            ServerPlayerEntity player = getPlayer(entry.playerId);
            if (player == null || !player.func_70089_S()
                    || MATCH_BY_PLAYER.containsKey(entry.playerId)
                    || hasPendingReturn(player)
                    || LoreChuninEventService.isParticipant(entry.playerId)) {
                QUEUED_PLAYERS.remove(entry.playerId);
                changed = true;
                continue;
            }
            kept.addLast(entry);
        }
        QUEUE.addAll(kept);
        if (changed) {
            markStateSyncPending();
        }
    }

    /**
     * Removes the player from the queue with no chat message; a player who was not queued changes
     * nothing and triggers no sync.
     */
    private static void leaveQueueSilently(UUID playerId) {
        if (playerId == null) {
            return;
        }
        QueueEntry entry = QUEUED_PLAYERS.remove(playerId);
        if (entry != null) {
            QUEUE.remove(entry);
            markStateSyncPending();
        }
    }

    private static void markStateSyncPending() {
        stateSyncPending = true;
    }

    /**
     * Pushes a changed configured duration to open menus. For example, changing the config from 60
     * to 90 seconds marks a sync once; a config value of 20 is clamped to 30 and so may not
     * register as a change.
     */
    private static void observeMatchDuration() {
        int matchSeconds = getMatchDurationSeconds();
        if (lastObservedMatchSeconds < 0) {
            lastObservedMatchSeconds = matchSeconds;
            return;
        }
        if (lastObservedMatchSeconds != matchSeconds) {
            lastObservedMatchSeconds = matchSeconds;
            markStateSyncPending();
        }
    }

    /**
     * Only players with an active hub session receive the state. When no server exists the flag
     * stays set and is retried on the next tick.
     */
    private static void flushPendingStateSync() {
        if (!stateSyncPending) {
            return;
        }
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return;
        }
        for (ServerPlayerEntity player : server.func_184103_al().func_181057_v()) {
            if (ShinobiHubSessionSystem.hasActiveSession(player)) {
                IceeMenuNetwork.sendPvpArenaState(player);
            }
        }
        stateSyncPending = false;
    }

    /**
     * Linear scan of the deque that returns a 1-based index; a null id or a player who is not
     * queued gives 0.
     */
    private static int getQueuePosition(UUID playerId) {
        if (playerId == null) {
            return 0;
        }
        int index = 1;
        for (QueueEntry entry : QUEUE) {
            if (playerId.equals(entry.playerId)) {
                return index;
            }
            index++;
        }
        return 0;
    }

    /**
     * Arenas are checked in list order, so the open arena with the lowest id is used first.
     */
    private static Arena firstOpenArena() {
        for (Arena arena : getArenas()) {
            if (isArenaOpen(arena.id)) {
                return arena;
            }
        }
        return null;
    }

    /**
     * An arena stays closed while a player returning from it is online and alive, so a new pair is
     * not sent in before that player leaves. Offline or dead returning players do not block it.
     */
    private static boolean isArenaOpen(int arenaId) {
        if (MATCH_BY_ARENA.containsKey(arenaId)) {
            return false;
        }
        for (Map.Entry<UUID, PendingReturn> entry : PENDING_RETURNS.entrySet()) {
            if (entry.getValue().arenaId != arenaId) {
                continue;
            }
            ServerPlayerEntity player = getPlayer(entry.getKey());
            if (player != null && player.func_70089_S()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Turns the horizontal offset between two points into a yaw, offset by -90 degrees and wrapped
     * by func_76142_g. Null points, or points that coincide within 1.0E-6 on both x and z, give 0.
     * For Arena 1, dx is 58 and dz is 0.
     */
    static float yawFacing(Vector3d from, Vector3d to) {
        if (from == null || to == null) {
            return 0.0F;
        }
        double dx = to.field_72450_a - from.field_72450_a;
        double dz = to.field_72449_c - from.field_72449_c;
        if (Math.abs(dx) < 1.0E-6 && Math.abs(dz) < 1.0E-6) {
            return 0.0F;
        }
        return MathHelper.func_76142_g((float) (MathHelper.func_181159_b(dz, dx) * (180.0D / Math.PI)) - 90.0F);
    }

    /**
     * A source for which func_197035_h throws CommandSyntaxException yields null, so commands from
     * non-player sources are never blocked.
     */
    private static ServerPlayerEntity getCommandPlayer(CommandEvent event) {
        try {
            CommandSource source = event.getParseResults().getContext().getSource();
            return source.func_197035_h();
        } catch (CommandSyntaxException ignored) {
            return null;
        }
    }

    /**
     * Strips a leading slash, keeps the first word, lowercases it and drops any namespace prefix.
     * For example, "/minecraft:Spawn now" becomes "spawn". A root ending in a colon, such as
     * "foo:", is kept whole.
     */
    private static String getRootCommand(CommandEvent event) {
        String raw = event.getParseResults().getReader().getString();
        if (raw == null) {
            return "";
        }
        String trimmed = raw.trim();
        if (trimmed.startsWith("/")) {
            trimmed = trimmed.substring(1);
        }
        if (trimmed.isEmpty()) {
            return "";
        }
        String root = trimmed.split("\\s+", 2)[0].toLowerCase(Locale.ROOT);
        int namespace = root.indexOf(':');
        return namespace >= 0 && namespace + 1 < root.length() ? root.substring(namespace + 1) : root;
    }

    /**
     * Does nothing while the player is in a match. When only persistent data holds the return, it
     * is loaded into memory; an unreadable point becomes null and the player is later sent to
     * spawn. Any return found is re-armed for the next tick and removes the player from the queue.
     */
    private static void restorePendingReturn(ServerPlayerEntity player) {
        UUID id = player.func_110124_au();
        if (MATCH_BY_PLAYER.containsKey(id)) {
            return;
        }
        PendingReturn pending = PENDING_RETURNS.get(id);
        if (pending == null && player.getPersistentData().func_74764_b(RECOVERY_KEY)) {
            CompoundNBT recovery = player.getPersistentData().func_74775_l(RECOVERY_KEY);
            ReturnPoint point = null;
            try {
                point = readRecovery(player);
            } catch (RuntimeException error) {
                LOGGER.warn("Invalid PvP arena recovery for {}; using server spawn.", id, error);
            }
            // The arena id is read from the raw recovery tag even when the point failed to parse,
            // so the arena stays held while the player is returned.
            pending = new PendingReturn(point, recovery.func_74762_e("arena_id"));
            PENDING_RETURNS.put(id, pending);
        }
        if (pending != null) {
            pending.destination = null;
            pending.nextAttempt = 0L;
            leaveQueueSilently(id);
            markStateSyncPending();
        }
    }

    /**
     * With a null point only arena_id is written. fromNbt then fails on the missing dimension when
     * the tag is read back, and restorePendingReturn falls back to spawn.
     */
    private static void rememberRecovery(ServerPlayerEntity player, ReturnPoint point, int arenaId) {
        if (player != null) {
            CompoundNBT tag = point == null ? new CompoundNBT() : point.toNbt();
            tag.func_74768_a("arena_id", arenaId);
            player.getPersistentData().func_218657_a(RECOVERY_KEY, tag);
        }
    }

    /**
     * Returns null when there is no player or the recovery entry is not of the type checked here;
     * fromNbt may still throw on missing fields.
     */
    private static ReturnPoint readRecovery(ServerPlayerEntity player) {
        if (player != null && player.getPersistentData().func_150297_b(RECOVERY_KEY, 10)) {
            return ReturnPoint.fromNbt(player.getPersistentData().func_74775_l(RECOVERY_KEY));
        }
        return null;
    }

    private static void clearRecovery(ServerPlayerEntity player) {
        if (player != null) {
            player.getPersistentData().func_82580_o(RECOVERY_KEY);
        }
    }

    /**
     * Matches and timers use the world under World.field_234918_g_, and only while the arena is
     * enabled.
     */
    private static ServerWorld getArenaWorld() {
        return isArenaEnabledRuntime() && ServerLifecycleHooks.getCurrentServer() != null
                ? ServerLifecycleHooks.getCurrentServer().func_71218_a(World.field_234918_g_)
                : null;
    }

    private static ServerPlayerEntity getPlayer(UUID id) {
        return id == null || ServerLifecycleHooks.getCurrentServer() == null
                ? null
                : ServerLifecycleHooks.getCurrentServer().func_184103_al().func_177451_a(id);
    }

    /**
     * The configured duration is never used below 30 seconds.
     */
    private static int getMatchDurationSeconds() {
        return Math.max(30, IceeRamenConfig.getPvpArenaMatchSeconds());
    }

    /**
     * Rounds partial seconds up: 1 tick gives 1, 40 gives 2, 41 gives 3; zero or less gives 0.
     */
    private static int ticksToSeconds(long ticks) {
        return ticks <= 0L ? 0 : (int) Math.ceil(ticks / 20.0D);
    }

    private static boolean isArenaEnabledRuntime() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return server != null && server.func_71262_S();
    }

    private static List<Arena> getArenas() {
        if (arenas == null) {
            arenas = createArenas();
        }
        return arenas;
    }

    /**
     * Sixteen arenas with ids 1 to 16, each with two spawns at the same y and z, 57 or 58 blocks
     * apart on x. The list cannot be modified after creation.
     */
    private static List<Arena> createArenas() {
        List<Arena> arenas = new ArrayList<>();
        arenas.add(new Arena(1, "Arena 1", point(-4241.5D, 84.0D, 5875.5D), point(-4183.5D, 84.0D, 5875.5D)));
        arenas.add(new Arena(2, "Arena 2", point(-4036.5D, 84.0D, 5875.5D), point(-3979.5D, 84.0D, 5875.5D)));
        arenas.add(new Arena(3, "Arena 3", point(-3870.5D, 84.0D, 5881.5D), point(-3812.5D, 84.0D, 5881.5D)));
        arenas.add(new Arena(4, "Arena 4", point(-3665.5D, 84.0D, 5881.5D), point(-3607.5D, 84.0D, 5881.5D)));
        arenas.add(new Arena(5, "Arena 5", point(-4239.5D, 84.0D, 5698.5D), point(-4181.5D, 84.0D, 5698.5D)));
        arenas.add(new Arena(6, "Arena 6", point(-4034.5D, 84.0D, 5698.5D), point(-3976.5D, 84.0D, 5698.5D)));
        arenas.add(new Arena(7, "Arena 7", point(-3868.5D, 84.0D, 5704.5D), point(-3810.5D, 84.0D, 5704.5D)));
        arenas.add(new Arena(8, "Arena 8", point(-3663.5D, 84.0D, 5704.5D), point(-3606.5D, 84.0D, 5704.5D)));
        arenas.add(new Arena(9, "Arena 9", point(-4245.5D, 84.0D, 5505.5D), point(-4187.5D, 84.0D, 5505.5D)));
        arenas.add(new Arena(10, "Arena 10", point(-4040.5D, 84.0D, 5505.5D), point(-3983.5D, 84.0D, 5505.5D)));
        arenas.add(new Arena(11, "Arena 11", point(-3874.5D, 84.0D, 5511.5D), point(-3816.5D, 84.0D, 5511.5D)));
        arenas.add(new Arena(12, "Arena 12", point(-3669.5D, 84.0D, 5511.5D), point(-3612.5D, 84.0D, 5511.5D)));
        arenas.add(new Arena(13, "Arena 13", point(-4243.5D, 84.0D, 5328.5D), point(-4185.5D, 84.0D, 5328.5D)));
        arenas.add(new Arena(14, "Arena 14", point(-4038.5D, 84.0D, 5328.5D), point(-3980.5D, 84.0D, 5328.5D)));
        arenas.add(new Arena(15, "Arena 15", point(-3872.5D, 84.0D, 5334.5D), point(-3814.5D, 84.0D, 5334.5D)));
        arenas.add(new Arena(16, "Arena 16", point(-3667.5D, 84.0D, 5334.5D), point(-3609.5D, 84.0D, 5334.5D)));
        return Collections.unmodifiableList(arenas);
    }

    private static Vector3d point(double x, double y, double z) {
        return new Vector3d(x, y, z);
    }

    /**
     * KILL_WIN comes from an attributed death. FORFEIT_WIN comes from logout, a dimension change,
     * exam admission or a missing player. DRAW covers everything else, including timeouts.
     */
    public enum MatchOutcome {
        KILL_WIN,
        FORFEIT_WIN,
        DRAW
    }

    /**
     * spawnA is used for the first player taken from the queue and spawnB for the second.
     */
    private static final class Arena {
        private final int id;
        private final String name;
        private final Vector3d spawnA;
        private final Vector3d spawnB;

        private Arena(int id, String name, Vector3d spawnA, Vector3d spawnB) {
            this.id = id;
            this.name = name;
            this.spawnA = spawnA;
            this.spawnB = spawnB;
        }
    }

    private static final class QueueEntry {
        private final UUID playerId;
        private final String playerName;
        private final ReturnPoint returnPoint;

        private QueueEntry(UUID playerId, String playerName, ReturnPoint returnPoint) {
            this.playerId = playerId;
            // A null name becomes "Unknown" so timer packets and snapshots always carry text.
            this.playerName = playerName == null ? "Unknown" : playerName;
            this.returnPoint = returnPoint;
        }
    }

    /**
     * Names and return points are copied from the queue entries at start, so they stay available
     * after a player goes offline.
     */
    private static final class ArenaMatch {
        private final long id;
        private final Arena arena;
        private final UUID playerAId;
        private final UUID playerBId;
        private final String playerAName;
        private final String playerBName;
        private final ReturnPoint returnA;
        private final ReturnPoint returnB;
        private final long startTick;
        private final long endTick;
        private boolean finished;

        private ArenaMatch(long id, Arena arena, QueueEntry first, QueueEntry second, long startTick, long endTick) {
            this.id = id;
            this.arena = arena;
            this.playerAId = first.playerId;
            this.playerBId = second.playerId;
            this.playerAName = first.playerName;
            this.playerBName = second.playerName;
            this.returnA = first.returnPoint;
            this.returnB = second.returnPoint;
            this.startTick = startTick;
            this.endTick = endTick;
        }

        /**
         * Never negative, and 0 when the arena world is unavailable.
         */
        private long getRemainingTicks() {
            ServerWorld world = getArenaWorld();
            return world == null ? 0L : Math.max(0L, endTick - world.func_82737_E());
        }

        private boolean hasPlayer(UUID id) {
            return id != null && (id.equals(playerAId) || id.equals(playerBId));
        }

        /**
         * The bound is inclusive: a tick difference of exactly 60 is still within the grace.
         */
        private boolean isWithinStartGrace() {
            ServerWorld world = getArenaWorld();
            return world != null && world.func_82737_E() - startTick <= MATCH_START_DIMENSION_GRACE_TICKS;
        }

        /**
         * Returns null for an id that is neither player, which callers turn into a draw.
         */
        private UUID getOpponentId(UUID id) {
            if (id == null) {
                return null;
            }
            if (id.equals(playerAId)) {
                return playerBId;
            }
            return id.equals(playerBId) ? playerAId : null;
        }

        private String getOpponentName(UUID id) {
            if (id == null) {
                return "";
            }
            if (id.equals(playerAId)) {
                return playerBName;
            }
            return id.equals(playerBId) ? playerAName : "";
        }
    }

    /**
     * A null point means return to spawn. destination is set after a teleport and awaits
     * confirmation, and nextAttempt is the world tick before which the entry is skipped.
     */
    private static final class PendingReturn {
        private final ReturnPoint point;
        private final int arenaId;
        private ReturnPoint destination;
        private long nextAttempt;

        private PendingReturn(ReturnPoint point, int arenaId) {
            this.point = point;
            this.arenaId = arenaId;
        }
    }

    private static final class ReturnPoint {
        private final RegistryKey<World> dimension;
        private final double x;
        private final double y;
        private final double z;
        private final float yaw;
        private final float pitch;

        private ReturnPoint(RegistryKey<World> dimension, double x, double y, double z, float yaw, float pitch) {
            this.dimension = dimension;
            this.x = x;
            this.y = y;
            this.z = z;
            this.yaw = yaw;
            this.pitch = pitch;
        }

        /**
         * Captures the player's current dimension, position, yaw and pitch.
         */
        private static ReturnPoint of(ServerPlayerEntity player) {
            return new ReturnPoint(player.field_70170_p.func_234923_W_(), player.func_226277_ct_(), player.func_226278_cu_(), player.func_226281_cx_(), player.field_70177_z, player.field_70125_A);
        }

        /**
         * The dimension is stored as the string form of func_240901_a_, which fromNbt parses back.
         */
        private CompoundNBT toNbt() {
            CompoundNBT tag = new CompoundNBT();
            tag.func_74778_a("dimension", dimension.func_240901_a_().toString());
            tag.func_74780_a("x", x);
            tag.func_74780_a("y", y);
            tag.func_74780_a("z", z);
            tag.func_74776_a("yaw", yaw);
            tag.func_74776_a("pitch", pitch);
            return tag;
        }

        /**
         * Throws when any of the six fields is missing or of the wrong type, or when the dimension
         * string does not parse; callers catch this and fall back to spawn.
         */
        private static ReturnPoint fromNbt(CompoundNBT tag) {
            if (tag == null) {
                throw new IllegalStateException("PvP arena recovery point cannot be null.");
            }
            requireRecoveryField(tag, "dimension", TAG_STRING);
            requireRecoveryField(tag, "x", TAG_ANY_NUMERIC);
            requireRecoveryField(tag, "y", TAG_ANY_NUMERIC);
            requireRecoveryField(tag, "z", TAG_ANY_NUMERIC);
            requireRecoveryField(tag, "yaw", TAG_ANY_NUMERIC);
            requireRecoveryField(tag, "pitch", TAG_ANY_NUMERIC);
            ResourceLocation dimensionId = ResourceLocation.func_208304_a(tag.func_74779_i("dimension"));
            if (dimensionId == null) {
                throw new IllegalStateException("PvP arena recovery point has invalid dimension id '"
                        + tag.func_74779_i("dimension") + "'.");
            }
            RegistryKey<World> dimension = RegistryKey.func_240903_a_(Registry.field_239699_ae_, dimensionId);
            return new ReturnPoint(dimension, tag.func_74769_h("x"), tag.func_74769_h("y"), tag.func_74769_h("z"), tag.func_74760_g("yaw"), tag.func_74760_g("pitch"));
        }

        /**
         * Throws when there is no server or the target dimension is not loaded;
         * processPendingReturns catches this and retries. Before teleporting it calls
         * func_184210_p and zeroes motion, and afterwards it resets field_70143_R.
         */
        private void teleport(ServerPlayerEntity player) {
            if (player == null || ServerLifecycleHooks.getCurrentServer() == null) {
                throw new IllegalStateException(
                        "PvP arena return teleport requires an online server player.");
            }
            ServerWorld world = ServerLifecycleHooks.getCurrentServer().func_71218_a(dimension);
            if (world == null) {
                throw new IllegalStateException(
                        "PvP arena return dimension is not loaded: "
                                + dimension.func_240901_a_());
            }
            player.func_184210_p();
            player.func_213317_d(Vector3d.field_186680_a);
            player.func_200619_a(world, x, y, z, yaw, pitch);
            player.field_70143_R = 0.0F;
        }

        /**
         * Arrival means the same dimension, func_184218_aH false, and a func_70092_e value to the
         * point of at most 4.0.
         */
        private boolean contains(ServerPlayerEntity player) {
            return player.field_70170_p.func_234923_W_().equals(dimension)
                    && !player.func_184218_aH()
                    && player.func_70092_e(x, y, z) <= 4.0D;
        }

        /**
         * Falls back to spawn when the saved dimension is not loaded or any coordinate fails
         * validCoordinates.
         */
        private ReturnPoint resolve() {
            ServerWorld world = ServerLifecycleHooks.getCurrentServer().func_71218_a(dimension);
            if (world == null || !validCoordinates(x, y, z, yaw, pitch)) {
                return spawn();
            }
            return this;
        }

        /**
         * Centres the player on the spawn block by adding 0.5 to x and z, with zero yaw and pitch.
         */
        private static ReturnPoint spawn() {
            ServerWorld world = ServerLifecycleHooks.getCurrentServer().func_71218_a(World.field_234918_g_);
            BlockPos spawn = world.func_241135_u_();
            return new ReturnPoint(World.field_234918_g_, spawn.func_177958_n() + 0.5D, spawn.func_177956_o(), spawn.func_177952_p() + 0.5D, 0.0F, 0.0F);
        }

        private static void requireRecoveryField(CompoundNBT tag, String key, int type) {
            if (!tag.func_150297_b(key, type)) {
                throw new IllegalStateException(
                        "PvP arena recovery point is missing field '" + key + "'.");
            }
        }
    }

    /**
     * Requires all values to be finite, |x| and |z| below 30,000,000, and y in the range 0
     * inclusive to 256 exclusive. For example, a saved y of -5 fails and the player is sent to
     * spawn.
     */
    static boolean validCoordinates(double x, double y, double z, float yaw, float pitch) {
        return Double.isFinite(x)
                && Double.isFinite(y)
                && Double.isFinite(z)
                && Float.isFinite(yaw)
                && Float.isFinite(pitch)
                && Math.abs(x) < 30_000_000.0D
                && Math.abs(z) < 30_000_000.0D
                && y >= 0.0D
                && y < 256.0D;
    }
}
