/*
 * Runs a one-versus-one PvP arena on dedicated servers. Players join a first-come queue, and every
 * 20 server ticks the queue is pruned and pairs are placed into free arenas in the overworld. A
 * match ends by kill, by forfeit (logout or dimension change) or by draw when its timer runs out.
 * The static maps must stay in step: QUEUE mirrors QUEUED_PLAYERS, and every live ArenaMatch is
 * indexed in both MATCH_BY_PLAYER and MATCH_BY_ARENA. Each player's return point is persisted at
 * match start and used to send them home at once, or after they respawn or log in again.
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
import net.mcreator.iceeramen.systems.party.ShinobiPartyManager;
import net.mcreator.iceeramen.systems.party.ShinobiPartyRelations;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.mcreator.iceeramen.systems.progression.IceeMenuSnapshotScheduler;
import net.minecraft.command.CommandSource;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.DamageSource;
import net.minecraft.util.RegistryKey;
import net.minecraft.util.ResourceLocation;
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
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class ShinobiPvpArenaSystem {

    /**
     * Waiting players in join order. QUEUED_PLAYERS holds the same entry objects by id for quick
     * membership checks, so every removal has to update both collections.
     */
    private static final Deque<QueueEntry> QUEUE = new ArrayDeque<>();
    private static final Map<UUID, QueueEntry> QUEUED_PLAYERS = new HashMap<>();
    /**
     * Each live match is stored here under both player ids and in MATCH_BY_ARENA under its arena
     * id. As a result, MATCH_BY_ARENA.size() counts both the active matches and the occupied
     * arenas.
     */
    private static final Map<UUID, ArenaMatch> MATCH_BY_PLAYER = new HashMap<>();
    private static final Map<Integer, ArenaMatch> MATCH_BY_ARENA = new HashMap<>();
    /**
     * Return points for players who could not be sent home when their match ended because they
     * were dead, offline or the loser. Respawn or login consumes them.
     */
    private static final Map<UUID, ReturnPoint> PENDING_RETURNS = new HashMap<>();
    /**
     * Sixty ticks (three seconds) after a match starts, during which a dimension change is not
     * treated as a forfeit. The start teleport into the overworld can itself change a player's
     * dimension.
     */
    private static final int MATCH_START_DIMENSION_GRACE_TICKS = 60;
    /**
     * Persistent-data key that holds a player's return point while they are in a match, so it
     * outlives a server restart.
     */
    private static final String RECOVERY_KEY = "iceeramen_pvp_arena_recovery";
    /**
     * NBT type ids used in contains checks: 8 matches only a string tag, and 99 matches any
     * numeric tag, so the double and float fields accept any number type.
     */
    private static final int TAG_STRING = 8;
    private static final int TAG_ANY_NUMERIC = 99;
    /**
     * Root command names, lower-case and without a namespace, that onCommand cancels for a player
     * in a match.
     */
    private static final Set<String> BLOCKED_MATCH_COMMANDS = new HashSet<>();

    static {
        BLOCKED_MATCH_COMMANDS.add("suicide");
        BLOCKED_MATCH_COMMANDS.add("warp");
        BLOCKED_MATCH_COMMANDS.add("spawn");
    }

    /**
     * Built lazily by getArenas and then kept as an unmodifiable list. Its order decides which
     * free arena firstOpenArena hands out first.
     */
    private static List<Arena> arenas;

    /**
     * Counts END-phase server ticks so the arena logic runs on every 20th tick, about once per
     * second at normal speed.
     */
    private static int tickCounter;
    /**
     * Pre-incremented when a match is created, so the first match gets id 1. Here it only appears
     * in timer error messages.
     */
    private static long matchSequence;

    private ShinobiPvpArenaSystem() {
    }

    /**
     * Builds the NBT the arena menu reads. When the server is not dedicated, every counter is zero
     * and queue_locked is true with an explanation, and the same keys are still written so the
     * client reads a complete tag either way.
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
        List<Arena> arenas = getArenas();
        tag.func_74768_a("arena_count", arenas.size());
        tag.func_74768_a("active_matches", MATCH_BY_ARENA.size());
        // Free arenas are the total minus those with a match, clamped so the value cannot go below
        // zero.
        tag.func_74768_a("available_arenas", Math.max(0, arenas.size() - MATCH_BY_ARENA.size()));
        tag.func_74768_a("queue_size", QUEUE.size());
        tag.func_74768_a("match_seconds", getMatchDurationSeconds());
        tag.func_74757_a("queued", QUEUED_PLAYERS.containsKey(id));
        tag.func_74757_a("queue_locked", false);
        tag.func_74778_a("queue_lock_text", "");
        // 1-based position in the queue, or 0 when the player is not queued.
        tag.func_74768_a("queue_position", getQueuePosition(id));
        tag.func_74757_a("in_match", match != null);
        if (match != null) {
            tag.func_74778_a("arena", match.arena.name);
            tag.func_74778_a("opponent", match.getOpponentName(id));
            // Remaining ticks are rounded up to whole seconds, so 21 ticks shows as 2.
            tag.func_74768_a("remaining_seconds", ticksToSeconds(match.getRemainingTicks()));
        } else {
            tag.func_74778_a("arena", "");
            tag.func_74778_a("opponent", "");
            tag.func_74768_a("remaining_seconds", 0);
        }

        return tag;
    }

    /**
     * Puts the player at the back of the queue after checking they are on a dedicated server, not
     * in a match and not already queued. Each refusal sends a chat message and a fresh snapshot
     * and returns false. The return point is captured now, so after the match the player goes back
     * to where they queued, not to where they stood when it began. Joining then tries to start
     * matches immediately, so a second waiting player is paired without waiting for the next tick
     * cycle.
     */
    public static boolean joinQueue(ServerPlayerEntity player) {
        player = requirePlayer(player, "PvP arena queue join");
        // Rejects a player with no world or with a client-side world, since the queue only exists
        // on the server.
        if (player.field_70170_p == null || player.field_70170_p.field_72995_K) {
            throw new IllegalStateException("PvP arena queue join must run on the server.");
        }
        if (!isArenaEnabledFor(player)) {
            player.func_146105_b(new StringTextComponent("PvP arena is only available on the multiplayer server."), false);
            IceeMenuNetwork.sendSnapshot(player, false);
            return false;
        }
        UUID id = player.func_110124_au();
        if (MATCH_BY_PLAYER.containsKey(id)) {
            player.func_146105_b(new StringTextComponent("You are already in a PvP arena match."), false);
            IceeMenuNetwork.sendSnapshot(player, false);
            return false;
        }
        if (QUEUED_PLAYERS.containsKey(id)) {
            player.func_146105_b(new StringTextComponent("You are already queued for a PvP arena."), false);
            IceeMenuNetwork.sendSnapshot(player, false);
            return false;
        }

        QueueEntry entry = new QueueEntry(id, player.func_200200_C_().getString(), ReturnPoint.of(player));
        QUEUE.addLast(entry);
        QUEUED_PLAYERS.put(id, entry);
        player.func_146105_b(new StringTextComponent("Joined the PvP arena queue."), false);
        // Refreshes every queued player's menu, because the queue size and positions they see have
        // just changed.
        syncQueuedPlayers();
        tryStartMatches();
        return true;
    }

    /**
     * Removes the player from both queue structures. If they were not queued, it only refreshes
     * their menu and returns false. A player already pulled into a match is not affected.
     */
    public static boolean leaveQueue(ServerPlayerEntity player) {
        player = requirePlayer(player, "PvP arena queue leave");
        UUID id = player.func_110124_au();
        QueueEntry entry = QUEUED_PLAYERS.remove(id);
        if (entry == null) {
            IceeMenuNetwork.sendSnapshot(player, false);
            return false;
        }

        // QueueEntry does not override equals, so this removes exactly the object that was stored
        // for this player.
        QUEUE.remove(entry);
        player.func_146105_b(new StringTextComponent("Left the PvP arena queue."), false);
        syncQueuedPlayers();
        IceeMenuNetwork.sendSnapshot(player, false);
        return true;
    }

    /**
     * True only on a dedicated server while MATCH_BY_PLAYER still holds the player. finishMatch
     * removes that entry before any result handling.
     */
    public static boolean isInMatch(ServerPlayerEntity player) {
        player = requirePlayer(player, "PvP arena match lookup");
        return isArenaEnabledFor(player) && MATCH_BY_PLAYER.containsKey(player.func_110124_au());
    }

    /**
     * True only when both players are distinct and enabled and share one match. A null player, the
     * same player twice, or an unmatched pair gives false.
     */
    public static boolean areOpponents(ServerPlayerEntity first, ServerPlayerEntity second) {
        if (first == null || second == null || first == second) {
            return false;
        }
        if (!isArenaEnabledFor(first) || !isArenaEnabledFor(second)) {
            return false;
        }
        ArenaMatch match = MATCH_BY_PLAYER.get(first.func_110124_au());
        return match != null && match.hasPlayer(second.func_110124_au());
    }

    /**
     * Arena features exist only on a dedicated server, so on integrated single-player or LAN
     * worlds every entry point refuses or ignores the request.
     */
    public static boolean isArenaEnabledFor(ServerPlayerEntity player) {
        player = requirePlayer(player, "PvP arena availability lookup");
        MinecraftServer server = player.func_184102_h();
        return server != null && server.func_71262_S();
    }

    /**
     * Fails fast with the action name in the message instead of letting a null player reach map
     * lookups.
     */
    private static ServerPlayerEntity requirePlayer(ServerPlayerEntity player, String action) {
        if (player == null) {
            throw new IllegalArgumentException(action + " requires a server player.");
        }
        return player;
    }

    /**
     * Runs at the end of every server tick but works only every 20th. It first prunes offline,
     * dead and matched entries so pairing sees valid players only, then fills free arenas, then
     * checks timers and missing players in running matches.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !isArenaEnabledRuntime()) {
            return;
        }
        tickCounter++;
        // For example, a counter of 40 runs the cycle, and 41 through 59 return here.
        if (tickCounter % 20 != 0) {
            return;
        }
        pruneInvalidQueueEntries();
        tryStartMatches();
        tickMatches();
    }

    /**
     * Ends a match when one of its players dies. The killer is found from the damage source. If
     * there is no killer, the killer is outside this match, or the killer is the loser, the result
     * is a draw. Otherwise the killer gets a kill win. Passing the dead player as loser makes
     * returnPlayer hold their return point until they respawn.
     */
    @SubscribeEvent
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
            return;
        }

        // A non-server world is passed as null, which makes resolveResponsiblePlayer return null
        // and the death count as a draw.
        ServerPlayerEntity winner = resolveResponsiblePlayer(event.getSource(), loser.field_70170_p instanceof ServerWorld ? (ServerWorld) loser.field_70170_p : null);
        if (winner == null || !match.hasPlayer(winner.func_110124_au()) || winner.func_110124_au() == loser.func_110124_au()) {
            finishMatch(match, MatchOutcome.DRAW, null, loser.func_110124_au());
            return;
        }

        finishMatch(match, MatchOutcome.KILL_WIN, winner.func_110124_au(), loser.func_110124_au());
    }

    /**
     * Drops a leaving player from the queue. If they are in a match, their opponent wins by
     * forfeit. Because the leaver is named as loser, returnPlayer parks their return point in
     * PENDING_RETURNS for their next login, and the persisted recovery tag stays in place as well.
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
        ArenaMatch match = MATCH_BY_PLAYER.get(player.func_110124_au());
        if (match != null) {
            // A null opponent only occurs when the id is not part of the match, and that case is
            // scored as a draw instead of a forfeit.
            UUID opponent = match.getOpponentId(player.func_110124_au());
            finishMatch(match, opponent == null ? MatchOutcome.DRAW : MatchOutcome.FORFEIT_WIN, opponent, player.func_110124_au());
        }
    }

    /**
     * On login, sends the player back to a return point left from a match that ended while they
     * were away or dead, then schedules a menu snapshot in every case.
     */
    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayerEntity)) {
            return;
        }
        ServerPlayerEntity player = (ServerPlayerEntity) event.getPlayer();
        if (!isArenaEnabledFor(player)) {
            IceeMenuSnapshotScheduler.request(player, false, "pvp arena login lifecycle snapshot");
            return;
        }
        // An in-memory pending return wins. Otherwise the persisted recovery tag is used, which
        // covers a restart mid-match. A malformed tag throws from here.
        // A player still dead at login keeps the pending return for the respawn handler.
        ReturnPoint pending = player.func_70089_S() ? consumePendingReturn(player) : null;
        if (pending != null) {
            pending.teleport(player);
            // Removing the persisted tag after a successful teleport stops a later login or
            // respawn from sending the player back a second time.
            clearRecovery(player);
        }
        IceeMenuSnapshotScheduler.request(player, false, "pvp arena login lifecycle snapshot");
    }

    /**
     * Respawn is the first moment a player killed in the arena can be moved, so any return point
     * parked by finishMatch is applied here. No alive check is needed, unlike at login.
     */
    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayerEntity)) {
            return;
        }
        ServerPlayerEntity player = (ServerPlayerEntity) event.getPlayer();
        if (!isArenaEnabledFor(player)) {
            IceeMenuSnapshotScheduler.request(player, false, "pvp arena respawn lifecycle snapshot");
            return;
        }
        // Takes the in-memory point first and otherwise reads the persisted tag. A malformed tag
        // throws from fromNbt.
        ReturnPoint pending = consumePendingReturn(player);
        if (pending != null) {
            pending.teleport(player);
            clearRecovery(player);
        }
        IceeMenuSnapshotScheduler.request(player, false, "pvp arena respawn lifecycle snapshot");
    }

    /**
     * Any dimension change by a player in a match counts as a forfeit once the start grace has
     * passed. The grace window covers the event fired by startMatch's own teleport for players who
     * queued from another dimension.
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
     * Cancels blocked commands typed by a player in a match, tells them why, and refreshes their
     * menu. Sources that are not players, such as the console, resolve to null and are ignored.
     */
    @SubscribeEvent
    public static void onCommand(CommandEvent event) {
        if (!isArenaEnabledRuntime()) {
            return;
        }
        if (event == null || event.getParseResults() == null) {
            return;
        }
        ServerPlayerEntity player = getCommandPlayer(event);
        if (player == null || !isInMatch(player)) {
            return;
        }
        String command = getRootCommand(event);
        if (!BLOCKED_MATCH_COMMANDS.contains(command)) {
            return;
        }

        event.setCanceled(true);
        player.func_146105_b(new StringTextComponent("You cannot use /" + command + " during a PvP arena match."), false);
        IceeMenuNetwork.sendSnapshot(player, false);
    }

    /**
     * Pairs queued players into free arenas until fewer than two entries remain, no arena is free,
     * or no valid pair exists. The first live entry is taken, then the next live entry outside
     * that player's party. Party members passed over go back to the front in their original order.
     * If no partner is found, the first entry is pushed back ahead of them so it keeps its turn
     * for the next attempt.
     */
    private static void tryStartMatches() {
        if (!isArenaEnabledRuntime()) {
            return;
        }
        List<Arena> arenas = getArenas();
        // Quick exit: a match needs two entries and at least one free arena.
        if (QUEUE.size() < 2 || MATCH_BY_ARENA.size() >= arenas.size()) {
            return;
        }
        // All arenas are in the overworld. Without a running server there is nowhere to send
        // players.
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
                if (first != null) {
                    QUEUE.addFirst(first);
                    QUEUED_PLAYERS.put(first.playerId, first);
                }
                break;
            }
            ServerPlayerEntity playerA = getPlayer(first.playerId);
            ServerPlayerEntity playerB = getPlayer(second.playerId);
            // Both poll helpers already skip offline players. If one is still missing here, both
            // entries have left the queue and the loop moves on to the next pair.
            if (playerA == null || playerB == null) {
                changed = true;
                continue;
            }

            startMatch(arenaWorld, arena, first, second, playerA, playerB);
            changed = true;
        }
        // A single sync after the loop covers every queue change. Players moved into a match get
        // their own snapshots in startMatch.
        if (changed) {
            syncQueuedPlayers();
        }
    }

    /**
     * Registers the match in both maps before teleporting, so events fired by the teleport, such
     * as a dimension change, find it and apply the start grace. The duration is at least 20 ticks
     * and in practice at least 600, because of the 30-second floor. For example, 180 configured
     * seconds gives 3600 ticks and an end at the current game time plus 3600.
     */
    private static void startMatch(ServerWorld world, Arena arena, QueueEntry first, QueueEntry second, ServerPlayerEntity playerA, ServerPlayerEntity playerB) {
        long durationTicks = Math.max(20L, getMatchDurationSeconds() * 20L);
        long endTick = world.func_82737_E() + durationTicks;
        ArenaMatch match = new ArenaMatch(++matchSequence, arena, first, second, world.func_82737_E(), endTick);
        MATCH_BY_ARENA.put(arena.id, match);
        MATCH_BY_PLAYER.put(first.playerId, match);
        MATCH_BY_PLAYER.put(second.playerId, match);
        // Persisting the queue-time return points now lets login send players home even if the
        // server restarts mid-match.
        rememberRecovery(playerA, first.returnPoint);
        rememberRecovery(playerB, second.returnPoint);

        // Each player is turned to face the other spawn. A gets spawnA and B gets spawnB.
        playerA.func_200619_a(world, arena.spawnA.field_72450_a, arena.spawnA.field_72448_b, arena.spawnA.field_72449_c, yawFacing(arena.spawnA, arena.spawnB), 0.0F);
        playerB.func_200619_a(world, arena.spawnB.field_72450_a, arena.spawnB.field_72448_b, arena.spawnB.field_72449_c, yawFacing(arena.spawnB, arena.spawnA), 0.0F);
        playerA.func_70606_j(playerA.func_110138_aP());
        playerB.func_70606_j(playerB.func_110138_aP());
        // Resetting fall distance stops fall damage built up before the teleport from landing on
        // arrival.
        playerA.field_70143_R = 0.0F;
        playerB.field_70143_R = 0.0F;

        playerA.func_146105_b(new StringTextComponent("PvP arena match started against " + playerB.func_200200_C_().getString() + "."), false);
        playerB.func_146105_b(new StringTextComponent("PvP arena match started against " + playerA.func_200200_C_().getString() + "."), false);
        // The first timer packet. The remaining time is positive here because the duration is at
        // least 20 ticks, which syncMatchTimer requires.
        syncMatchTimer(match, true);
        IceeMenuNetwork.sendSnapshot(playerA, false);
        IceeMenuNetwork.sendSnapshot(playerB, false);
    }

    /**
     * Checks each running match once per second. A missing player gives the other a forfeit win.
     * Otherwise, if both are alive, the timer either ends the match as a draw or is resent to the
     * clients. When a player is dead, the timer is left alone because onLivingDeath decides that
     * match.
     */
    private static void tickMatches() {
        if (MATCH_BY_ARENA.isEmpty()) {
            return;
        }
        // Works on a copy, because finishMatch removes entries from MATCH_BY_ARENA during the
        // loop.
        List<ArenaMatch> matches = new ArrayList<>(new HashSet<>(MATCH_BY_ARENA.values()));
        for (ArenaMatch match : matches) {
            ServerPlayerEntity playerA = getPlayer(match.playerAId);
            ServerPlayerEntity playerB = getPlayer(match.playerBId);
            if (playerA == null || playerB == null) {
                // If A is offline, B wins and A loses. If A is online, B must be the missing one,
                // so A wins.
                UUID winner = playerA == null ? match.playerBId : match.playerAId;
                UUID loser = playerA == null ? match.playerAId : match.playerBId;
                finishMatch(match, MatchOutcome.FORFEIT_WIN, winner, loser);
                continue;
            }

            if (playerA.func_70089_S() && playerB.func_70089_S()) {
                long remaining = match.getRemainingTicks();
                // A remaining time of zero also results when the overworld is unavailable, so that
                // case ends as a draw too.
                if (remaining <= 0L) {
                    finishMatch(match, MatchOutcome.DRAW, null, null);
                    continue;
                }
                syncMatchTimer(match, false);
            }
        }
    }

    /**
     * Runs at most once per match because of the finished flag. It removes the match from both
     * maps first, so events fired while players are returned find no match. It then clears both
     * clients' timers, sends result messages, reports to the mission engine, returns both players,
     * refreshes menus, and refills the freed arena from the queue.
     */
    private static void finishMatch(ArenaMatch match, MatchOutcome outcome, UUID winnerId, UUID loserId) {
        if (match == null || match.finished) {
            return;
        }
        match.finished = true;
        MATCH_BY_ARENA.remove(match.arena.id);
        MATCH_BY_PLAYER.remove(match.playerAId);
        MATCH_BY_PLAYER.remove(match.playerBId);

        ServerPlayerEntity playerA = getPlayer(match.playerAId);
        ServerPlayerEntity playerB = getPlayer(match.playerBId);
        syncClear(playerA);
        syncClear(playerB);

        // Winner and loser are looked up among online players, so an offline one is passed on as
        // null and gets no message.
        ServerPlayerEntity winner = winnerId == null ? null : getPlayer(winnerId);
        ServerPlayerEntity loser = loserId == null ? null : getPlayer(loserId);
        if (outcome == MatchOutcome.DRAW) {
            notifyMatch(playerA, "PvP arena match ended in a draw.");
            notifyMatch(playerB, "PvP arena match ended in a draw.");
        } else if (winner != null) {
            notifyMatch(winner, outcome == MatchOutcome.KILL_WIN ? "PvP arena victory." : "PvP arena victory by forfeit.");
            if (loser != null) {
                notifyMatch(loser, outcome == MatchOutcome.KILL_WIN ? "PvP arena defeat." : "PvP arena defeat by forfeit.");
            }
        }
        ShinobiMissionEngine.onPvpArenaMatchFinished(winner, loser, match.arena.name, outcome == MatchOutcome.DRAW,
                outcome == MatchOutcome.KILL_WIN);

        // The loser's point is always deferred, because a player killed in the arena is dead and a
        // forfeiting player is usually offline. The other player is returned at once if online and
        // alive.
        returnPlayer(match.playerAId, playerA, match.returnA, loserId != null && loserId.equals(match.playerAId));
        returnPlayer(match.playerBId, playerB, match.returnB, loserId != null && loserId.equals(match.playerBId));
        IceeMenuNetwork.sendSnapshot(playerA, false);
        IceeMenuNetwork.sendSnapshot(playerB, false);
        tryStartMatches();
    }

    /**
     * Teleports at once only an online, living player who does not have to wait for respawn, and
     * clears their persisted tag. Otherwise the point is parked in PENDING_RETURNS. The persisted
     * tag then stays as a fallback if the server restarts before the player returns.
     */
    private static void returnPlayer(UUID playerId, ServerPlayerEntity player, ReturnPoint point, boolean waitForRespawn) {
        if (point == null) {
            return;
        }
        if (player != null && !waitForRespawn && player.func_70089_S()) {
            point.teleport(player);
            clearRecovery(player);
            return;
        }
        if (playerId != null) {
            PENDING_RETURNS.put(playerId, point);
        }
    }

    /**
     * Sends each online player the remaining ticks, the arena name and their opponent's name.
     * Callers must guarantee a positive remaining time: tickMatches checks it first, and
     * startMatch has just set at least 20 ticks. The int range check protects the cast, since the
     * packet carries an int.
     */
    private static void syncMatchTimer(ArenaMatch match, boolean force) {
        if (match == null) {
            return;
        }
        long rawRemainingTicks = match.getRemainingTicks();
        if (rawRemainingTicks <= 0L) {
            throw new IllegalStateException("PvP arena timer sync requires a positive active timer for match "
                    + match.id + ": " + rawRemainingTicks + ".");
        }
        if (rawRemainingTicks > Integer.MAX_VALUE) {
            throw new IllegalStateException("PvP arena timer sync exceeds packet range for match "
                    + match.id + ": " + rawRemainingTicks + ".");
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
     * Sends zero ticks with empty names. This is the only call that passes true as the last
     * argument to sendPvpArenaTimer.
     */
    private static void syncClear(ServerPlayerEntity player) {
        if (player != null) {
            IceeMenuNetwork.sendPvpArenaTimer(player, 0, "", "", true);
        }
    }

    private static void notifyMatch(ServerPlayerEntity player, String message) {
        if (player != null && message != null && !message.isEmpty()) {
            player.func_146105_b(new StringTextComponent(message), false);
        }
    }

    /**
     * Takes entries from the front, dropping those whose player is offline, dead or already
     * matched from both queue structures. Returns null once the queue runs out.
     */
    private static QueueEntry pollNextOnlineEntry() {
        while (!QUEUE.isEmpty()) {
            QueueEntry entry = QUEUE.pollFirst();
            QUEUED_PLAYERS.remove(entry.playerId);
            ServerPlayerEntity player = getPlayer(entry.playerId);
            if (player == null || !player.func_70089_S() || MATCH_BY_PLAYER.containsKey(entry.playerId)) {
                continue;
            }
            return entry;
        }
        return null;
    }

    /**
     * Searches behind first for a live partner who is not in first's party. Party members are held
     * in skipped and restored to the front in their original order: removeLast with addFirst turns
     * skipped [B, C] into a queue of B, C and then the rest. Invalid entries are dropped for good.
     */
    private static QueueEntry pollNextCompatibleEntry(QueueEntry first) {
        if (first == null) {
            return null;
        }
        ServerPlayerEntity firstPlayer = getPlayer(first.playerId);
        // If first's player went offline between the two polls, no search happens, and the caller
        // pushes first back to the front.
        if (firstPlayer == null) {
            return null;
        }
        Deque<QueueEntry> skipped = new ArrayDeque<>();
        QueueEntry match = null;
        while (!QUEUE.isEmpty()) {
            QueueEntry entry = QUEUE.pollFirst();
            QUEUED_PLAYERS.remove(entry.playerId);
            ServerPlayerEntity candidate = getPlayer(entry.playerId);
            if (candidate == null || !candidate.func_70089_S() || MATCH_BY_PLAYER.containsKey(entry.playerId)) {
                continue;
            }
            if (ShinobiPartyManager.areInSameParty(firstPlayer, candidate)) {
                skipped.addLast(entry);
                continue;
            }
            match = entry;
            break;
        }
        while (!skipped.isEmpty()) {
            QueueEntry skippedEntry = skipped.removeLast();
            QUEUE.addFirst(skippedEntry);
            QUEUED_PLAYERS.put(skippedEntry.playerId, skippedEntry);
        }
        return match;
    }

    /**
     * Rebuilds the queue keeping only online, living, unmatched players in their original order,
     * so a player who dies while queued loses their place. Menus are refreshed only if something
     * was removed.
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
            if (player != null && player.func_70089_S() && !MATCH_BY_PLAYER.containsKey(entry.playerId)) {
                kept.addLast(entry);
            } else {
                QUEUED_PLAYERS.remove(entry.playerId);
                changed = true;
            }
        }
        // The queue is empty at this point, so adding kept to the back restores the original
        // order.
        QUEUE.addAll(kept);
        if (changed) {
            syncQueuedPlayers();
        }
    }

    /**
     * Same removal as leaveQueue but without a message or a snapshot for the leaving player. The
     * remaining queued players are still refreshed.
     */
    private static void leaveQueueSilently(UUID playerId) {
        if (playerId == null) {
            return;
        }
        QueueEntry entry = QUEUED_PLAYERS.remove(playerId);
        if (entry != null) {
            QUEUE.remove(entry);
            syncQueuedPlayers();
        }
    }

    /**
     * Sends one menu snapshot to each queued player who is online, for example after the queue
     * size or their position changes.
     */
    private static void syncQueuedPlayers() {
        Set<UUID> ids = new HashSet<>();
        for (QueueEntry entry : QUEUE) {
            ids.add(entry.playerId);
        }
        for (UUID id : ids) {
            ServerPlayerEntity player = getPlayer(id);
            if (player != null) {
                IceeMenuNetwork.sendSnapshot(player, false);
            }
        }
    }

    /**
     * Walks the queue from the front, so the third entry returns 3 and an absent player returns 0.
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
     * Returns the first arena in list order that has no match, or null when all sixteen are taken.
     */
    private static Arena firstOpenArena() {
        for (Arena arena : getArenas()) {
            if (!MATCH_BY_ARENA.containsKey(arena.id)) {
                return arena;
            }
        }
        return null;
    }

    // Yaw that turns a player standing at 'from' to face 'to'.
    static float yawFacing(Vector3d from, Vector3d to) {
        if (from == null || to == null) {
            return 0.0F;
        }
        double dx = to.field_72450_a - from.field_72450_a;
        double dz = to.field_72449_c - from.field_72449_c;
        // Points that coincide in the horizontal plane have no direction, so they get yaw 0.
        if (Math.abs(dx) < 1.0E-6D && Math.abs(dz) < 1.0E-6D) {
            return 0.0F;
        }
        // atan2(dz, dx) measures the angle from +x. Subtracting 90 converts it to Minecraft yaw,
        // where 0 faces +z. For example, facing along +x gives 0 - 90 = -90, and the result is
        // wrapped into the range -180 to 180.
        return MathHelper.func_76142_g((float) (MathHelper.func_181159_b(dz, dx) * (180.0D / Math.PI)) - 90.0F);
    }

    /**
     * The source is cast to CommandSource because these events come from the server dispatcher.
     * Converting it to a player throws CommandSyntaxException for non-player sources, which
     * becomes null.
     */
    private static ServerPlayerEntity getCommandPlayer(CommandEvent event) {
        try {
            CommandSource source = (CommandSource) event.getParseResults().getContext().getSource();
            return source.func_197035_h();
        } catch (CommandSyntaxException ignored) {
            return null;
        }
    }

    /**
     * Extracts the lower-case root command without a leading slash or namespace. For example,
     * "/minecraft:spawn here" becomes "spawn".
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
        // A token ending in a colon, such as "spawn:", has nothing after the colon and is returned
        // whole.
        return namespace >= 0 && namespace + 1 < root.length() ? root.substring(namespace + 1) : root;
    }

    /**
     * Removes the in-memory point if one exists. Otherwise it reads the persisted tag without
     * removing it, so callers clear that tag only after the teleport succeeds.
     */
    private static ReturnPoint consumePendingReturn(ServerPlayerEntity player) {
        if (player == null) {
            return null;
        }
        ReturnPoint pending = PENDING_RETURNS.remove(player.func_110124_au());
        return pending == null ? readRecovery(player) : pending;
    }

    /**
     * Overwrites any earlier recovery tag with this match's return point.
     */
    private static void rememberRecovery(ServerPlayerEntity player, ReturnPoint point) {
        if (player == null || point == null) {
            return;
        }
        player.getPersistentData().func_218657_a(RECOVERY_KEY, point.toNbt());
    }

    private static ReturnPoint readRecovery(ServerPlayerEntity player) {
        // NBT type 10 is a compound tag. Anything else under the key counts as no recovery point
        // instead of an error.
        if (player == null || !player.getPersistentData().func_150297_b(RECOVERY_KEY, 10)) {
            return null;
        }
        return ReturnPoint.fromNbt(player.getPersistentData().func_74775_l(RECOVERY_KEY));
    }

    private static void clearRecovery(ServerPlayerEntity player) {
        if (player != null) {
            player.getPersistentData().func_82580_o(RECOVERY_KEY);
        }
    }

    /**
     * Returns the overworld, where every arena and every match's game-time clock lives. It is null
     * when the arena is disabled or there is no server.
     */
    private static ServerWorld getArenaWorld() {
        if (!isArenaEnabledRuntime() || ServerLifecycleHooks.getCurrentServer() == null) {
            return null;
        }
        return ServerLifecycleHooks.getCurrentServer().func_71218_a(World.field_234918_g_);
    }

    /**
     * Finds an online player by id through the server's player list. Offline players give null,
     * and callers treat that as absence or forfeit.
     */
    private static ServerPlayerEntity getPlayer(UUID id) {
        if (id == null || ServerLifecycleHooks.getCurrentServer() == null) {
            return null;
        }
        return ServerLifecycleHooks.getCurrentServer().func_184103_al().func_177451_a(id);
    }

    /**
     * Tries the damage source's true source first, such as the shooter of an arrow, and then the
     * immediate source. Each candidate entity is passed to
     * ShinobiPartyRelations.resolveResponsiblePlayer.
     */
    private static ServerPlayerEntity resolveResponsiblePlayer(DamageSource source, ServerWorld world) {
        if (source == null || world == null) {
            return null;
        }
        ServerPlayerEntity player = ShinobiPartyRelations.resolveResponsiblePlayer(source.func_76346_g(), world);
        return player == null ? ShinobiPartyRelations.resolveResponsiblePlayer(source.func_76364_f(), world) : player;
    }

    /**
     * The configured length has a 30-second floor, so a configured 10 becomes 30.
     */
    private static int getMatchDurationSeconds() {
        return Math.max(30, IceeRamenConfig.getPvpArenaMatchSeconds());
    }

    /**
     * Rounds up, so 41 ticks is 2.05 seconds and shows as 3. Zero or negative ticks give 0.
     */
    private static int ticksToSeconds(long ticks) {
        return ticks <= 0L ? 0 : (int) Math.ceil(ticks / 20.0D);
    }

    /**
     * Same dedicated-server test as isArenaEnabledFor, but it uses the current server, for events
     * that have no player at hand.
     */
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
     * Sixteen fixed overworld arenas. Each pair of spawns shares y and z and differs only in x,
     * with spawnA on the smaller-x side, so yawFacing turns the two players toward each other. The
     * ids match the names and are the keys in MATCH_BY_ARENA.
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
     * A fixed arena. Its id keys MATCH_BY_ARENA, and spawnA receives the player whose entry was
     * polled first.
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

    /**
     * One queued player, with the name and return point captured at join time. Equality is object
     * identity, which the queue removal calls rely on.
     */
    private static final class QueueEntry {
        private final UUID playerId;
        private final String playerName;
        private final ReturnPoint returnPoint;

        private QueueEntry(UUID playerId, String playerName, ReturnPoint returnPoint) {
            this.playerId = playerId;
            this.playerName = playerName == null ? "Unknown" : playerName;
            this.returnPoint = returnPoint;
        }
    }

    /**
     * One running match, in overworld game-time ticks. A is the first entry polled from the queue,
     * B the partner found after it. The finished flag is set only by finishMatch and makes
     * repeated calls do nothing.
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
         * Measured against the overworld clock and never negative. For example, endTick 5000 at
         * game time 4800 gives 200. It is 0 once the end has passed or if the overworld is
         * unavailable.
         */
        private long getRemainingTicks() {
            ServerWorld world = ShinobiPvpArenaSystem.getArenaWorld();
            return world == null ? 0L : Math.max(0L, endTick - world.func_82737_E());
        }

        private boolean hasPlayer(UUID id) {
            return id != null && (id.equals(playerAId) || id.equals(playerBId));
        }

        private boolean isWithinStartGrace() {
            ServerWorld world = ShinobiPvpArenaSystem.getArenaWorld();
            // Inclusive bound: a match started at tick 1000 is still within grace at tick 1060.
            return world != null && world.func_82737_E() - startTick <= MATCH_START_DIMENSION_GRACE_TICKS;
        }

        /**
         * Returns null for an id that is not in this match, and callers score that case as a draw.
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

        /**
         * Returns an empty string for an id that is not in this match, which the snapshot writes
         * as the opponent field.
         */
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
     * A player's dimension, position and facing, taken when they join the queue and restored when
     * their match ends.
     */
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

        private static ReturnPoint of(ServerPlayerEntity player) {
            return new ReturnPoint(player.field_70170_p.func_234923_W_(), player.func_226277_ct_(), player.func_226278_cu_(), player.func_226281_cx_(), player.field_70177_z, player.field_70125_A);
        }

        /**
         * Stores the dimension as its resource-location string, which fromNbt parses back into a
         * registry key.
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
         * Checks every field by type before reading and throws IllegalStateException instead of
         * falling back, since a missing number would otherwise read as 0. The exception reaches
         * the login or respawn handler that asked for recovery.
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
            // tryCreate returns null for a malformed id instead of throwing, which the next check
            // turns into a clear error.
            ResourceLocation dimensionId = ResourceLocation.func_208304_a(tag.func_74779_i("dimension"));
            if (dimensionId == null) {
                throw new IllegalStateException("PvP arena recovery point has invalid dimension id '"
                        + tag.func_74779_i("dimension") + "'.");
            }
            // Only the key is rebuilt here. Whether that dimension is actually loaded is checked
            // in teleport.
            RegistryKey<World> dimension = RegistryKey.func_240903_a_(Registry.field_239699_ae_, dimensionId);
            return new ReturnPoint(dimension, tag.func_74769_h("x"), tag.func_74769_h("y"), tag.func_74769_h("z"),
                    tag.func_74760_g("yaw"), tag.func_74760_g("pitch"));
        }

        /**
         * Requires a running server and a loaded target dimension, and throws otherwise instead of
         * leaving the player where they are. Fall distance is reset after the move.
         */
        private void teleport(ServerPlayerEntity player) {
            if (player == null || ServerLifecycleHooks.getCurrentServer() == null) {
                throw new IllegalStateException("PvP arena return teleport requires an online server player.");
            }
            ServerWorld world = ServerLifecycleHooks.getCurrentServer().func_71218_a(dimension);
            if (world == null) {
                throw new IllegalStateException("PvP arena return dimension is not loaded: " + dimension.func_240901_a_());
            }
            player.func_200619_a(world, x, y, z, yaw, pitch);
            player.field_70143_R = 0.0F;
        }

        /**
         * Throws unless the key holds a tag of the given type, where 99 accepts any numeric type.
         */
        private static void requireRecoveryField(CompoundNBT tag, String key, int type) {
            if (!tag.func_150297_b(key, type)) {
                throw new IllegalStateException("PvP arena recovery point is missing field '" + key + "'.");
            }
        }
    }

    /**
     * KILL_WIN and FORFEIT_WIN choose different victory and defeat messages and the kill flag sent
     * to the mission engine. DRAW sends the draw message to both players and passes the draw flag.
     */
    public enum MatchOutcome {
        KILL_WIN,
        FORFEIT_WIN,
        DRAW
    }
}
