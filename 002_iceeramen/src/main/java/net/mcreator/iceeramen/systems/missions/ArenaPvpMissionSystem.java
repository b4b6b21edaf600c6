/*
 * Tracks one assigned Arena PvP mission per player on the server, advancing it from damage events,
 * chakra-drain, kill and control-effect callbacks and match results, then pushing a fresh snapshot
 * to the player's menu. Persistent state is a compound inside the player's Shinobi build data,
 * read through getState (which creates, validates and migrates it) and written back through
 * saveState. In-memory maps hold each player's pinned assignment for a running match, the players
 * currently in a match, and open combo setups keyed by match, performer, target and mission. The
 * arena calls onMatchStarted to pin assignments, the progress hooks during combat, then
 * onMatchFinished and onMatchEnded to settle wins and streaks, rotate granted assignments and
 * release the pin. Reaching a target moves that mission's reward from none to pending to granted,
 * saving the player at each step; every public entry point either is a synchronized static method
 * or locks the class monitor itself.
 */
package net.mcreator.iceeramen.systems.missions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.systems.jutsu.CombatControlStatusSystem;
import net.mcreator.iceeramen.systems.jutsu.ElementalJutsuDamage;
import net.mcreator.iceeramen.systems.jutsu.ShinobiMeleeHitContext;
import net.mcreator.iceeramen.systems.persistence.ServerTargetedPersistence;
import net.mcreator.iceeramen.systems.progression.DojutsuStateSystem;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.mcreator.iceeramen.systems.progression.JutsuRequirement;
import net.mcreator.iceeramen.systems.progression.JutsuRequirementRegistry;
import net.mcreator.iceeramen.systems.progression.RewardGrantService;
import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
import net.mcreator.iceeramen.systems.progression.ShinobiDamageFeedbackAttribution;
import net.mcreator.iceeramen.systems.progression.StatusController;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.DamageSource;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.server.ServerLifecycleHooks;

/**
 * Server-owned PvP mission system for Arena combat.
 *
 * <p>Each player holds one assigned Arena mission. Damage, chakra drain, kills,
 * wins, kill streaks and jutsu combos advance it; M1 and jutsu attacks are
 * distinguished. Combos are staged by a control effect (root and silence or
 * Shackling Stakes) and completed by a matching finisher. Progress, rewards
 * and the assignment persist in the player's Shinobi build data, and each
 * completed mission grants its JP reward once.</p>
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class ArenaPvpMissionSystem {
	/**
	 * Key under which the mission state compound sits in the player's build data.
	 */
	public static final String DATA_KEY = "arena_pvp_missions";
	/**
	 * Stored state with a higher version is rejected by ensureStateShape; state with a lower
	 * version is wiped and raised to this one.
	 */
	public static final int DATA_VERSION = 2;
	/**
	 * Written into every snapshot; it is separate from the stored data version.
	 */
	public static final int SNAPSHOT_VERSION = 1;
	/**
	 * Used in the snapshot's reward text and the completion chat message.
	 */
	public static final int REWARD_JP = 1;
	/**
	 * One hour; also the upper bound of any remaining-cooldown value reported.
	 */
	public static final int REROLL_COOLDOWN_SECONDS = 60 * 60;

	private static final String VERSION_KEY = "version";
	private static final String REVISION_KEY = "revision";
	private static final String PROGRESS_KEY = "progress";
	private static final String REWARD_STATE_KEY = "reward_state";
	private static final String KILL_STREAK_KEY = "kill_streak";
	private static final String ASSIGNED_MISSION_KEY = "assigned_mission_id";
	private static final String ASSIGNMENT_CYCLE_KEY = "assignment_cycle";
	private static final String REROLL_AVAILABLE_AT_KEY = "reroll_available_at_ms";
	private static final String REROLL_MATCH_LOCK_KEY = "reroll_match_locked";
	/**
	 * Per-mission reward states; rewardState maps any stored value outside 0..2 back to none.
	 */
	private static final int REWARD_NONE = 0;
	private static final int REWARD_PENDING = 1;
	private static final int REWARD_GRANTED = 2;
	/**
	 * NBT type id used to check that stored fields really are compounds.
	 */
	private static final int TAG_COMPOUND = 10;
	/** Assignment held by each player for the duration of an Arena match. */
	private static final Map<UUID, List<ArenaPvpMissionDefinition>> ACTIVE_DEFINITIONS =
			new HashMap<>();
	/**
	 * Match id per player, set at match start and removed on match end; a present entry locks
	 * rerolls and delays assignment rotation in reconcileReward.
	 */
	private static final Map<UUID, Long> ACTIVE_MATCH_BY_PLAYER = new HashMap<>();
	/**
	 * Open combo setups; a later control application with the same key replaces the earlier one.
	 */
	private static final Map<SetupKey, ComboSetup> COMBO_SETUPS = new HashMap<>();
	/**
	 * Weak keys let processed event objects be collected; onLivingDamage also locks the map around
	 * its put.
	 */
	private static final Map<LivingDamageEvent, Boolean> PROCESSED_DAMAGE_EVENTS =
			Collections.synchronizedMap(new WeakHashMap<>());
	/**
	 * Incremented before each new setup, so the first id is 1 and every id satisfies the
	 * applicationId > 0 check.
	 */
	private static long setupSequence;
	/**
	 * Counts ended server ticks so setup cleanup runs once every 20 ticks.
	 */
	private static int cleanupTicker;

	private ArenaPvpMissionSystem() {
	}

	/**
	 * Builds a snapshot of the player's currently assigned Arena mission after
	 * reconciling any pending rewards.
	 */
	public static synchronized CompoundNBT createSnapshot(ServerPlayerEntity player) {
		// Reconciling first means any mission already at target shows as granted, and a rotated
		// assignment is reflected in this snapshot.
		requirePlayer(player, "Arena PvP mission snapshot");
		reconcileCompletedRewards(player);
		CompoundNBT state = getState(player);
		List<ArenaPvpMissionDefinition> definitions = definitionsFor(player);
		// The lock flag is taken from both this system's match map and the arena system.
		CompoundNBT snapshot = createSnapshot(state, definitions, eligibleDefinitionsFor(player),
				System.currentTimeMillis(), isRerollMatchLocked(player));
		// The factory may bump the revision and flip the stored lock flag, so the state is written
		// back before returning.
		saveState(player, state);
		return snapshot;
	}

	/**
	 * Snapshot factory working on supplied state, definitions, eligibility and
	 * match lock. Bumps the revision when the match lock changes.
	 */
	static CompoundNBT createSnapshot(CompoundNBT state,
			List<ArenaPvpMissionDefinition> definitions,
			List<ArenaPvpMissionDefinition> eligible, long now, boolean inMatch) {
		// A change in match lock alone bumps the revision, so a client comparing revisions sees
		// the reroll button state change.
		if (state.func_74767_n(REROLL_MATCH_LOCK_KEY) != inMatch) {
			bumpRevision(state);
			state.func_74757_a(REROLL_MATCH_LOCK_KEY, inMatch);
		}
		ListNBT entries = new ListNBT();
		int completed = 0;
		for (ArenaPvpMissionDefinition definition : definitions) {
			double progress = getProgress(state, definition);
			// getProgress caps progress at the target, so equality is what marks completion.
			boolean isCompleted = progress >= definition.getTarget();
			if (isCompleted) {
				completed++;
			}
			CompoundNBT entry = new CompoundNBT();
			entry.func_74778_a("id", definition.getId());
			entry.func_74778_a("title", definition.getTitle());
			entry.func_74778_a("description", definition.getDescription());
			entry.func_74778_a("category", definition.getCategory());
			entry.func_74778_a("objective",
					definition.getObjective().name().toLowerCase(Locale.ROOT));
			entry.func_74778_a("progress_text", progressText(definition, progress));
			entry.func_74778_a("reward_text", "+" + REWARD_JP + " JP");
			entry.func_74778_a("sequence", definition.getSequence());
			entry.func_74780_a("progress", progress);
			entry.func_74780_a("target", definition.getTarget());
			entry.func_74757_a("completed", isCompleted);
			// True when the definition carries combo staging rules.
			entry.func_74757_a("combo", definition.getCombo() != null);
			entries.add(entry);
		}
		CompoundNBT snapshot = new CompoundNBT();
		snapshot.func_74768_a(VERSION_KEY, SNAPSHOT_VERSION);
		// The revision is copied from state; every state change bumps it.
		snapshot.func_74772_a(REVISION_KEY, state.func_74763_f(REVISION_KEY));
		snapshot.func_74768_a("reward_jp", REWARD_JP);
		// definitionsFor always yields an empty or single-element list, so this is 0 or 1.
		snapshot.func_74768_a("available_count", entries.size());
		snapshot.func_74768_a("completed_count", completed);
		snapshot.func_218657_a("entries", entries);
		// can_reroll is true exactly when no lock text was produced.
		String rerollLock = rerollLockText(state, eligible, now, inMatch);
		snapshot.func_74768_a("reroll_cooldown_seconds",
				rerollCooldownRemainingSeconds(state, now));
		snapshot.func_74757_a("can_reroll", rerollLock.isEmpty());
		snapshot.func_74778_a("reroll_lock_text", rerollLock);
		return snapshot;
	}

	/**
	 * Outcome of a reroll with a message; instances are built only through ok and fail.
	 */
	public static final class ActionResult {
		public final boolean success;
		public final String message;

		private ActionResult(boolean success, String message) {
			this.success = success;
			this.message = message;
		}

		private static ActionResult ok(String message) {
			return new ActionResult(true, message);
		}

		private static ActionResult fail(String message) {
			return new ActionResult(false, message);
		}
	}

	/** Rerolls the player's currently persisted assignment. */
	public static synchronized ActionResult reroll(ServerPlayerEntity player) {
		requirePlayer(player, "Arena mission reroll");
		// The stored id is passed as the expectation, so only lock checks can fail; with no
		// assignment stored the empty id fails as a changed mission.
		return reroll(player, getState(player).func_74779_i(ASSIGNED_MISSION_KEY));
	}

	/**
	 * Rerolls the supplied exact assignment, enforces a one-hour cooldown, and
	 * excludes every mission that is already complete or rewarded. A stale
	 * expectation or active Arena match fails without changing assignment.
	 */
	public static synchronized ActionResult reroll(ServerPlayerEntity player,
			String expectedMissionId) {
		requirePlayer(player, "Arena mission reroll");
		// Works on a copy so a failed reroll leaves the stored compound unchanged; the copy
		// replaces it only on success.
		CompoundNBT replacement = getState(player).func_74737_b();
		ActionResult result = rerollAssignment(replacement, eligibleDefinitionsFor(player),
				player.func_110124_au(), expectedMissionId, System.currentTimeMillis(),
				isRerollMatchLocked(player));
		if (!result.success) {
			return result;
		}
		saveState(player, replacement);
		// Setups staged for the old mission no longer apply, and any pinned list is dropped so
		// definitionsFor reads the new assignment.
		clearSetupsForPerformer(player.func_110124_au());
		ACTIVE_DEFINITIONS.remove(player.func_110124_au());
		// The player is saved immediately and the menu resynced with the new assignment.
		persistCompletionBoundary(player);
		sync(player);
		return result;
	}

	/** @return whole seconds before the current Arena reroll is allowed. */
	public static synchronized int rerollCooldownRemainingSeconds(ServerPlayerEntity player) {
		return rerollCooldownRemainingSeconds(getState(player), System.currentTimeMillis());
	}

	private static boolean isRerollMatchLocked(ServerPlayerEntity player) {
		// Either source reporting a match locks rerolls.
		return ACTIVE_MATCH_BY_PLAYER.containsKey(player.func_110124_au())
				|| ShinobiPvpArenaSystem.isInMatch(player);
	}

	/**
	 * Replaces the assignment on the supplied state copy. Validation occurs
	 * before any change, so a failed result leaves the state untouched. The
	 * cycle nonce makes the reroll choice deterministic for one player and state.
	 */
	static ActionResult rerollAssignment(CompoundNBT state,
			List<ArenaPvpMissionDefinition> eligible, UUID playerId, String expectedMissionId,
			long now, boolean inMatch) {
		String currentId = state.func_74779_i(ASSIGNED_MISSION_KEY);
		// A null, empty or different expected id means the caller acted on stale data, and nothing
		// is changed.
		if (expectedMissionId == null || expectedMissionId.isEmpty()
				|| !currentId.equals(expectedMissionId)) {
			return ActionResult.fail("Your Arena mission changed. Refresh the mission list.");
		}
		// All lock conditions are checked before any write, so a failure returns with the state
		// untouched.
		String lock = rerollLockText(state, eligible, now, inMatch);
		if (!lock.isEmpty()) {
			return ActionResult.fail(lock);
		}
		long cycle = state.func_74763_f(ASSIGNMENT_CYCLE_KEY);
		// Checked before use so the later cycle + 1 cannot overflow.
		if (cycle == Long.MAX_VALUE) {
			return ActionResult.fail("Arena mission assignment limit reached.");
		}
		// Same formula as ensureAssignedMission; the cycle increases with each assignment, so
		// successive rerolls by one player use different nonces.
		long nonce = playerId.getMostSignificantBits()
				^ Long.rotateLeft(playerId.getLeastSignificantBits(), 23)
				^ (cycle * 0x9E3779B97F4A7C15L);
		// Not null here, because rerollLockText already confirmed a candidate exists and the nonce
		// only changes which candidate is picked.
		ArenaPvpMissionDefinition selected = selectRerollAssignment(eligible, state, currentId, nonce);
		bumpRevision(state);
		// Partial progress is discarded for both the old mission and the new one, so the new
		// assignment starts at zero.
		CompoundNBT progress = state.func_74775_l(PROGRESS_KEY);
		progress.func_82580_o(currentId);
		progress.func_82580_o(selected.getId());
		state.func_218657_a(PROGRESS_KEY, progress);
		state.func_74778_a(ASSIGNED_MISSION_KEY, selected.getId());
		// Streak is tied to the assignment and restarts with it.
		state.func_74768_a(KILL_STREAK_KEY, 0);
		state.func_74772_a(ASSIGNMENT_CYCLE_KEY, cycle + 1L);
		// Saturating add: a negative clock reads as 0, and if adding 3,600,000 ms would overflow
		// the deadline is stored as Long.MAX_VALUE.
		long safeNow = Math.max(0L, now);
		long cooldownMillis = REROLL_COOLDOWN_SECONDS * 1000L;
		state.func_74772_a(REROLL_AVAILABLE_AT_KEY,
				safeNow > Long.MAX_VALUE - cooldownMillis ? Long.MAX_VALUE
						: safeNow + cooldownMillis);
		return ActionResult.ok("Arena mission rerolled: " + selected.getTitle()
				+ ". Next reroll available in 1 hour.");
	}

	/** Rounds partial seconds up so the value is positive until the deadline. */
	static int rerollCooldownRemainingSeconds(CompoundNBT state, long now) {
		// A missing deadline reads as 0, so a state that has never rerolled is unlocked.
		long deadline = state.func_74763_f(REROLL_AVAILABLE_AT_KEY);
		long safeNow = Math.max(0L, now);
		if (deadline <= safeNow) {
			return 0;
		}
		long remaining = deadline - safeNow;
		// Ceiling division: 1500 ms remaining gives 1 + 1499/1000 = 2 s, and exactly 1000 ms gives
		// 1 s; a deadline further away than an hour still reports at most 3600.
		return (int) Math.min(REROLL_COOLDOWN_SECONDS,
				1L + (remaining - 1L) / 1000L);
	}

	private static String rerollLockText(CompoundNBT state,
			List<ArenaPvpMissionDefinition> eligible, long now, boolean inMatch) {
		// Checks run in a fixed order, so the message names the first blocking reason: match,
		// cooldown, no current mission, completed mission, no alternative.
		if (inMatch) {
			return "Finish your Arena match before rerolling.";
		}
		int cooldown = rerollCooldownRemainingSeconds(state, now);
		if (cooldown > 0) {
			// For 3599 seconds the text reads "59m 59s".
			return "Arena reroll available in " + (cooldown / 60) + "m "
					+ (cooldown % 60) + "s.";
		}
		String currentId = state.func_74779_i(ASSIGNED_MISSION_KEY);
		// The current mission is looked up among eligible missions only, so one that is no longer
		// unlocked counts as absent.
		ArenaPvpMissionDefinition current = findById(eligible, currentId);
		if (current == null) {
			return "No Arena mission is available to reroll.";
		}
		// Any reward state or reached target blocks a reroll, so a pending reward is never
		// discarded by replacing the assignment.
		if (rewardState(state, currentId) != REWARD_NONE
				|| getProgress(state, current) >= current.getTarget()) {
			return "Your completed Arena mission reward must finish processing first.";
		}
		// Nonce 0 only tests whether any candidate exists; whether the result is null does not
		// depend on the nonce.
		if (selectRerollAssignment(eligible, state, currentId, 0L) == null) {
			return "No other unlocked, unfinished Arena mission is available.";
		}
		return "";
	}

	private static ArenaPvpMissionDefinition selectRerollAssignment(
			List<ArenaPvpMissionDefinition> eligible, CompoundNBT state,
			String currentId, long nonce) {
		// The current mission is always excluded, along with every eligible mission at target or
		// holding a reward state.
		Set<String> excluded = new LinkedHashSet<>();
		excluded.add(currentId);
		for (ArenaPvpMissionDefinition definition : eligible) {
			if (getProgress(state, definition) >= definition.getTarget()
					|| rewardState(state, definition.getId()) != REWARD_NONE) {
				excluded.add(definition.getId());
			}
		}
		// Passing an empty persisted id disables the keep-current branch, so the choice always
		// comes from the remaining candidates by nonce.
		return selectAssignment(eligible, excluded, "", nonce);
	}

	public static synchronized void onMatchStarted(long matchId, ServerPlayerEntity first,
			ServerPlayerEntity second) {
		// A start needs a positive id and both players; anything else throws rather than pinning
		// partial state.
		if (matchId <= 0L || first == null || second == null) {
			throw new IllegalArgumentException(
					"Arena mission match start requires an id and two players.");
		}
		// Rewards are reconciled before the players enter the match map, so a granted current
		// assignment rotates now instead of being pinned for the match.
		reconcileCompletedRewards(first);
		reconcileCompletedRewards(second);
		// Pins each player's assignment; while pinned, definitionsFor returns this list without
		// re-running selection.
		ACTIVE_DEFINITIONS.put(first.func_110124_au(),
				singletonAssignment(ensureAssignedMission(first, getState(first))));
		ACTIVE_DEFINITIONS.put(second.func_110124_au(),
				singletonAssignment(ensureAssignedMission(second, getState(second))));
		// Recorded only after pinning; from here rerolls are locked and reconcileReward defers
		// rotation.
		ACTIVE_MATCH_BY_PLAYER.put(first.func_110124_au(), matchId);
		ACTIVE_MATCH_BY_PLAYER.put(second.func_110124_au(), matchId);
		sync(first);
		sync(second);
	}

	public static synchronized void onArenaKill(long matchId, ServerPlayerEntity winner,
			ServerPlayerEntity loser, DamageSource source) {
		// The arena must still report this exact match for both distinct players.
		if (!validMatchParticipants(matchId, winner, loser)) {
			return;
		}
		Attack attack = Attack.from(source, winner, loser);
		List<ArenaPvpMissionDefinition> assignment = definitionsFor(winner);
		boolean changed = false;
		for (ArenaPvpMissionDefinition definition : assignment) {
			// Only kill objectives whose attack filter accepts the killing blow count.
			if (definition.getObjective() == ArenaPvpMissionDefinition.Objective.KILLS
					&& matches(definition.getAttackFilter(), attack, winner)) {
				changed |= advance(winner, definition, 1.0D, false);
			}
		}
		// Confirmed-kill mode lets must-kill finishers count and accepts a dead target.
		changed |= consumeCombos(matchId, winner, loser, attack, true, assignment);
		// The loser's setups end with the kill, whether the loser was the target or the performer.
		clearSetupsForTarget(matchId, loser.func_110124_au());
		if (changed) {
			sync(winner);
		}
	}

	/**
	 * Credits chakra drained from an Arena opponent to the responsible player's
	 * chakra-drain missions. Only a finite, positive drain between participants
	 * of the same match counts.
	 */
	public static synchronized void onArenaChakraDrained(Entity source,
			ServerPlayerEntity victim, DamageSource attribution, double drained) {
		// Drain must be finite and positive on a server-world victim; zero or NaN drain is
		// ignored.
		if (source == null || victim == null || attribution == null
				|| !(victim.field_70170_p instanceof ServerWorld)
				|| !Double.isFinite(drained) || drained <= 0.0D) {
			return;
		}
		// The source entity is mapped to the player held responsible; self-drain is ignored.
		ServerPlayerEntity attacker = ShinobiDamageFeedbackAttribution
				.resolveResponsiblePlayer(source, victim.field_70170_p);
		if (attacker == null || attacker == victim) {
			return;
		}
		long matchId = ShinobiPvpArenaSystem.sharedMatchId(attacker, victim);
		// sharedMatchId yields a non-positive id when they share no match, which
		// validMatchParticipants rejects.
		if (!validMatchParticipants(matchId, attacker, victim)) {
			return;
		}
		Attack attack = Attack.from(attribution, attacker, victim);
		boolean changed = false;
		for (ArenaPvpMissionDefinition definition : definitionsFor(attacker)) {
			if (definition.getObjective() == ArenaPvpMissionDefinition.Objective.CHAKRA_DRAIN
					&& matches(definition.getAttackFilter(), attack, attacker)) {
				// Drain amount is added directly to progress, capped at the target by advance.
				changed |= advance(attacker, definition, drained, false);
			}
		}
		if (changed) {
			sync(attacker);
		}
	}

	public static synchronized void onMatchFinished(long matchId, ServerPlayerEntity first,
			ServerPlayerEntity second, ServerPlayerEntity winner,
			ServerPlayerEntity loser, boolean killWin) {
		if (matchId <= 0L) {
			return;
		}
		// Only a kill win advances wins and streaks; every other outcome takes the reset path
		// below.
		if (killWin && winner != null && loser != null) {
			List<ArenaPvpMissionDefinition> assignment = definitionsFor(winner);
			// Only the first definition is checked, since the assignment list holds at most one.
			boolean tracksStreak = !assignment.isEmpty()
					&& assignment.get(0).getObjective()
					== ArenaPvpMissionDefinition.Objective.KILL_STREAK;
			// The streak grows only while the assignment is a streak mission; any other assignment
			// resets it, so a streak counts consecutive kill wins under such a mission.
			int streak = tracksStreak ? incrementStreak(winner) : 0;
			if (!tracksStreak) {
				resetStreak(winner);
			}
			for (ArenaPvpMissionDefinition definition : assignment) {
				if (definition.getObjective()
						== ArenaPvpMissionDefinition.Objective.WINS) {
					advance(winner, definition, 1.0D, false);
				} else if (definition.getObjective()
						== ArenaPvpMissionDefinition.Objective.KILL_STREAK) {
					// Streak objectives use set-at-least: progress 3 with a new streak of 2 stays
					// 3, while a streak of 4 raises it to 4.
					advance(winner, definition, streak, true);
				}
			}
			// A loss always breaks the loser's streak.
			resetStreak(loser);
			// Inside a match reconcileReward leaves a granted mission assigned; here it is cleared
			// and replaced, and the pinned list is updated to match.
			finalizeCompletedAssignment(winner);
			finalizeCompletedAssignment(loser);
			sync(winner);
			sync(loser);
			return;
		}
		// Without a kill win, both streaks break and finished assignments rotate;
		// progress already earned is kept.
		resetStreak(first);
		// Both participants may be null on this path; resetStreak, finalizeCompletedAssignment and
		// syncIfPresent each tolerate null.
		resetStreak(second);
		finalizeCompletedAssignment(first);
		finalizeCompletedAssignment(second);
		syncIfPresent(first);
		syncIfPresent(second);
	}

	public static synchronized void onMatchEnded(long matchId) {
		if (matchId <= 0L) {
			return;
		}
		// Removes every setup of the ended match, whatever its performer or target.
		Iterator<Map.Entry<SetupKey, ComboSetup>> iterator =
				COMBO_SETUPS.entrySet().iterator();
		while (iterator.hasNext()) {
			if (iterator.next().getKey().matchId == matchId) {
				iterator.remove();
			}
		}
		Iterator<Map.Entry<UUID, Long>> active =
				ACTIVE_MATCH_BY_PLAYER.entrySet().iterator();
		// Ids are collected so players can be resynced after the map is updated.
		List<UUID> endedPlayers = new ArrayList<>();
		while (active.hasNext()) {
			Map.Entry<UUID, Long> entry = active.next();
			if (entry.getValue() == matchId) {
				endedPlayers.add(entry.getKey());
				// Dropping the pin returns definitionsFor to the persisted assignment.
				ACTIVE_DEFINITIONS.remove(entry.getKey());
				active.remove();
			}
		}
		// Resync players of the ended match so their reroll lock is lifted.
		MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
		if (server != null) {
			for (UUID playerId : endedPlayers) {
				// A player not found yields null, which syncIfPresent skips.
				syncIfPresent(server.func_184103_al().func_177451_a(playerId));
			}
		}
	}

	/**
	 * Clears only in-memory state; persisted progress and rewards stay in player data.
	 */
	public static synchronized void onServerStopped() {
		ACTIVE_DEFINITIONS.clear();
		ACTIVE_MATCH_BY_PLAYER.clear();
		COMBO_SETUPS.clear();
		PROCESSED_DAMAGE_EVENTS.clear();
		setupSequence = 0L;
		cleanupTicker = 0;
	}

	public static synchronized void onControlApplied(Entity source, Entity target,
			String openerRequirementId, String appliedEffect, int activeTicks) {
		// Only a player target in a server world with a positive effect duration can stage a
		// combo.
		if (!(target instanceof ServerPlayerEntity)
				|| !(target.field_70170_p instanceof ServerWorld)
				|| source == null || activeTicks <= 0) {
			return;
		}
		ServerPlayerEntity victim = (ServerPlayerEntity) target;
		ServerPlayerEntity performer = ShinobiDamageFeedbackAttribution
				.resolveResponsiblePlayer(source, target.field_70170_p);
		// Self-applied control never opens a setup.
		if (performer == null || performer == victim) {
			return;
		}
		long matchId = ShinobiPvpArenaSystem.sharedMatchId(performer, victim);
		if (matchId <= 0L) {
			return;
		}
		// Normalized to trimmed lower case before exact comparison with the combo's opener and
		// effect.
		String opener = normalize(openerRequirementId);
		String effect = normalize(appliedEffect);
		// Game time of the target's world is the clock; consumeCombos and cleanup read world time
		// as well.
		long now = target.field_70170_p.func_82737_E();
		for (ArenaPvpMissionDefinition definition : definitionsFor(performer)) {
			ArenaPvpMissionDefinition.Combo combo = definition.getCombo();
			if (combo == null || !combo.getOpenerRequirementId().equals(opener)
					|| !combo.getRequiredEffect().equals(effect)) {
				continue;
			}
			// Combos finished after the effect get the full window; otherwise the window is cut to
			// the effect, e.g. window 60 and effect 40 ticks gives 40.
			long duration = combo.isFinisherAfterEffectEnds()
					? combo.getWindowTicks()
					: Math.min(combo.getWindowTicks(), activeTicks);
			// Skips a setup whose deadline would overflow.
			if (now > Long.MAX_VALUE - duration) {
				continue;
			}
			SetupKey key = new SetupKey(matchId, performer.func_110124_au(),
					victim.func_110124_au(), definition.getId());
			// A repeated application under the same key replaces the old setup, restarting its
			// window.
			COMBO_SETUPS.put(key, new ComboSetup(++setupSequence, now, now + duration,
					performer, victim, effect));
		}
	}

	/**
	 * Lowest priority runs after other handlers, so the amount read is the final one and
	 * cancellations are already known.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onLivingDamage(LivingDamageEvent event) {
		if (event == null || event.isCanceled()
				|| !(event.getEntityLiving() instanceof ServerPlayerEntity)) {
			return;
		}
		// An identity marker keeps a repeated delivery of the same event from
		// being counted twice.
		synchronized (PROCESSED_DAMAGE_EVENTS) {
			// A non-null previous value means this event object was already processed.
			if (PROCESSED_DAMAGE_EVENTS.put(event, Boolean.TRUE) != null) {
				return;
			}
		}
		ServerPlayerEntity victim = (ServerPlayerEntity) event.getEntityLiving();
		if (!(victim.field_70170_p instanceof ServerWorld)) {
			return;
		}
		// Credits at most the health the victim had: 8 damage on 5 health counts as 5.
		float damage = appliedDamage(event.getAmount(), victim.func_110143_aJ());
		// Zero/fully reduced damage has no health-loss amount to attribute. A
		// source that cannot be resolved to an actual player is ignored.
		if (damage <= 0.0F || event.getSource() == null) {
			return;
		}
		ServerPlayerEntity attacker = ShinobiDamageFeedbackAttribution.resolveResponsiblePlayer(
				event.getSource(), victim, (ServerWorld) victim.field_70170_p);
		if (attacker == null || attacker == victim) {
			return;
		}
		long matchId = ShinobiPvpArenaSystem.sharedMatchId(attacker, victim);
		if (matchId <= 0L) {
			return;
		}
		Attack attack = Attack.from(event.getSource(), attacker, victim);
		// For an M1 hit carrying a melee context, progress counts only when the claim under this
		// system's key succeeds.
		if (attack.m1 && attack.meleeContext != null
				&& !attack.meleeContext.claim("arena_pvp_missions_final_damage")) {
			return;
		}
		// Shared maps and player state are touched only under the class monitor, the same lock the
		// synchronized methods use.
		synchronized (ArenaPvpMissionSystem.class) {
			List<ArenaPvpMissionDefinition> assignment = definitionsFor(attacker);
			boolean changed = false;
			for (ArenaPvpMissionDefinition definition : assignment) {
				if (definition.getObjective()
						== ArenaPvpMissionDefinition.Objective.DAMAGE
						&& matches(definition.getAttackFilter(), attack, attacker)) {
					changed |= advance(attacker, definition, damage, false);
				}
			}
			// Not a confirmed kill, so must-kill finishers are skipped here and counted in
			// onArenaKill.
			changed |= consumeCombos(matchId, attacker, victim, attack, false,
					assignment);
			if (changed) {
				sync(attacker);
			}
		}
	}

	@SubscribeEvent
	public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
		if (!(event.getPlayer() instanceof ServerPlayerEntity)) {
			return;
		}
		ServerPlayerEntity player = (ServerPlayerEntity) event.getPlayer();
		synchronized (ArenaPvpMissionSystem.class) {
			// Grants rewards pending from an earlier session and selects an assignment if none is
			// valid; no snapshot is sent here.
			reconcileCompletedRewards(player);
			ensureAssignedMission(player, getState(player));
		}
	}

	@SubscribeEvent
	public static void onServerTick(TickEvent.ServerTickEvent event) {
		// Runs once per tick, at the end phase only.
		if (event.phase != TickEvent.Phase.END) {
			return;
		}
		synchronized (ArenaPvpMissionSystem.class) {
			// Cleanup runs every 20 ticks.
			if (++cleanupTicker < 20) {
				return;
			}
			cleanupTicker = 0;
			Iterator<Map.Entry<SetupKey, ComboSetup>> iterator =
					COMBO_SETUPS.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<SetupKey, ComboSetup> entry = iterator.next();
				ComboSetup setup = entry.getValue();
				// Evicts setups whose entities died, left or changed world, or whose deadline has
				// passed in the target's world time.
				if (!setup.isStructurallyValid()
						|| setup.target.field_70170_p.func_82737_E() > setup.deadline) {
					iterator.remove();
				}
			}
		}
	}

	/**
	 * Credits only health actually removed: the event amount clamped to the
	 * victim's remaining health.
	 */
	static float appliedDamage(float eventAmount, float victimHealth) {
		// NaN, infinite or non-positive values credit nothing.
		if (!Float.isFinite(eventAmount) || !Float.isFinite(victimHealth)
				|| eventAmount <= 0.0F || victimHealth <= 0.0F) {
			return 0.0F;
		}
		return Math.min(eventAmount, victimHealth);
	}

	/**
	 * For each combo in the assignment whose finisher filter accepts the attack, checks the staged
	 * setup for this exact match, performer, target and mission, credits one combo when the timing
	 * and effect state fit, and drops setups found expired or invalid.
	 */
	private static boolean consumeCombos(long matchId, ServerPlayerEntity attacker,
			ServerPlayerEntity victim, Attack attack, boolean confirmedKill,
			List<ArenaPvpMissionDefinition> assignment) {
		long now = victim.field_70170_p.func_82737_E();
		boolean changed = false;
		for (ArenaPvpMissionDefinition definition : assignment) {
			ArenaPvpMissionDefinition.Combo combo = definition.getCombo();
			if (combo == null || (combo.isFinisherMustKill() && !confirmedKill)
					|| !matches(combo.getFinisher(), attack, attacker)) {
				continue;
			}
			SetupKey key = new SetupKey(matchId, attacker.func_110124_au(),
					victim.func_110124_au(), definition.getId());
			ComboSetup setup = COMBO_SETUPS.get(key);
			// A confirmed kill uses the variant that does not require the target to be alive.
			boolean structurallyValid = setup != null
					&& (confirmedKill ? setup.isValidForConfirmedKill()
							: setup.isStructurallyValid());
			boolean effectActive = setup != null
					&& isRequiredEffectActive(setup, attacker, victim);
			// Some combos need the finisher after the effect has ended, the rest
			// while it is still active.
			boolean effectTimingMatches = combo.isFinisherAfterEffectEnds()
					? !effectActive : effectActive;
			// The window is inclusive at both ends in world ticks.
			if (setup != null && now >= setup.openedAt && now <= setup.deadline
					&& structurallyValid && effectTimingMatches) {
				// Once-per-setup combos consume the setup; others leave it open so each matching
				// finisher inside the window counts.
				if (combo.isOncePerSetup()) {
					COMBO_SETUPS.remove(key);
				}
				changed |= advance(attacker, definition, 1.0D, false);
			} else if (setup != null
					&& (now > setup.deadline || !structurallyValid)) {
				COMBO_SETUPS.remove(key);
			}
		}
		return changed;
	}

	private static boolean isRequiredEffectActive(ComboSetup setup,
			ServerPlayerEntity performer, ServerPlayerEntity target) {
		// Shackling Stakes is checked as a status on the target; any other effect is checked as
		// root and silence from this performer.
		if ("shackling_stakes".equals(setup.effect)) {
			return StatusController.isActive(target, "shackling_stakes");
		}
		return CombatControlStatusSystem.isRootAndSilenceRefreshFrom(performer,
				target, setup.effect);
	}

	private static boolean matches(ArenaPvpMissionDefinition.AttackFilter filter,
			Attack attack, ServerPlayerEntity performer) {
		// A null filter or attack never matches.
		if (filter == null || attack == null) {
			return false;
		}
		ArenaPvpMissionDefinition.AttackKind kind = filter.getKind();
		String value = filter.getValue();
		// ANY matches every attack, including ones neither M1 nor jutsu.
		if (kind == ArenaPvpMissionDefinition.AttackKind.ANY) {
			return true;
		}
		if (kind == ArenaPvpMissionDefinition.AttackKind.M1) {
			return attack.m1;
		}
		if (kind == ArenaPvpMissionDefinition.AttackKind.JUTSU) {
			return attack.jutsu;
		}
		if (kind == ArenaPvpMissionDefinition.AttackKind.REQUIREMENT) {
			// Attack fields are normalized, so a filter value with capitals or spaces can never
			// match.
			return value.equals(attack.requirementId);
		}
		if (kind == ArenaPvpMissionDefinition.AttackKind.CATEGORY) {
			return value.equals(attack.category);
		}
		if (kind == ArenaPvpMissionDefinition.AttackKind.RELEASE) {
			return value.equals(attack.releaseKey);
		}
		if (kind == ArenaPvpMissionDefinition.AttackKind.CATEGORY_RELEASE) {
			// Compares against "category:release", the two normalized fields joined by a colon.
			return value.equals(attack.category + ":" + attack.releaseKey);
		}
		if (kind == ArenaPvpMissionDefinition.AttackKind.DOJUTSU_ACTIVE) {
			// An IllegalArgumentException from the dojutsu lookup counts as no match.
			try {
				return DojutsuStateSystem.isDojutsuActive(performer, value);
			} catch (IllegalArgumentException ignored) {
				return false;
			}
		}
		return false;
	}

	private static boolean validMatchParticipants(long matchId,
			ServerPlayerEntity first, ServerPlayerEntity second) {
		// Requires distinct players who still share this exact positive match id.
		return matchId > 0L && first != null && second != null && first != second
				&& ShinobiPvpArenaSystem.sharedMatchId(first, second) == matchId;
	}

	private static List<ArenaPvpMissionDefinition> definitionsFor(
			ServerPlayerEntity player) {
		if (player == null) {
			return Collections.emptyList();
		}
		UUID playerId = player.func_110124_au();
		// A pinned match assignment takes precedence over persisted state.
		if (ACTIVE_DEFINITIONS.containsKey(playerId)) {
			return ACTIVE_DEFINITIONS.get(playerId);
		}
		// Outside an active match, use the persisted assignment, selecting a new
		// one if the current one is no longer valid.
		return singletonAssignment(ensureAssignedMission(player, getState(player)));
	}

	/**
	 * Single-assignment selector. A still-eligible, uncompleted current
	 * assignment is kept; otherwise a remaining candidate is chosen from the
	 * mixed selection nonce. Returns null when no candidate remains.
	 */
	static ArenaPvpMissionDefinition selectAssignment(
			List<ArenaPvpMissionDefinition> eligible, Set<String> completedIds,
			String persistedId, long selectionNonce) {
		// Null collections throw; an empty eligible list simply yields null.
		if (eligible == null || completedIds == null) {
			throw new IllegalArgumentException(
					"Arena mission selection requires eligible and completed collections.");
		}
		// A null persisted id is treated as empty and surrounding spaces are ignored.
		String currentId = persistedId == null ? "" : persistedId.trim();
		List<ArenaPvpMissionDefinition> candidates = new ArrayList<>();
		ArenaPvpMissionDefinition current = null;
		for (ArenaPvpMissionDefinition definition : eligible) {
			// Null entries and completed ids are never candidates.
			if (definition == null || completedIds.contains(definition.getId())) {
				continue;
			}
			candidates.add(definition);
			if (definition.getId().equals(currentId)) {
				current = definition;
			}
		}
		if (current != null) {
			return current;
		}
		if (candidates.isEmpty()) {
			return null;
		}
		// floorMod keeps the index in range when the mixed value is negative; with 3 candidates
		// any nonce maps to 0, 1 or 2.
		int index = Math.floorMod(mixAssignmentNonce(selectionNonce),
				candidates.size());
		return candidates.get(index);
	}

	private static ArenaPvpMissionDefinition ensureAssignedMission(ServerPlayerEntity player,
			CompoundNBT state) {
		List<ArenaPvpMissionDefinition> eligible = eligibleDefinitionsFor(player);
		String persistedId = state.func_74779_i(ASSIGNED_MISSION_KEY);
		ArenaPvpMissionDefinition persisted = findById(eligible, persistedId);
		// A mission waiting on a pending reward stays assigned until that reward is granted.
		if (persisted != null && rewardState(state, persisted.getId()) == REWARD_PENDING) {
			return persisted;
		}
		// Built from the whole catalog, so missions no longer eligible still count as completed.
		Set<String> completed = completedMissionIds(state);
		long cycle = state.func_74763_f(ASSIGNMENT_CYCLE_KEY);
		long nonce = player.func_110124_au().getMostSignificantBits()
				^ Long.rotateLeft(player.func_110124_au().getLeastSignificantBits(), 23)
				^ (cycle * 0x9E3779B97F4A7C15L);
		ArenaPvpMissionDefinition selected =
				selectAssignment(eligible, completed, persistedId, nonce);
		String selectedId = selected == null ? "" : selected.getId();
		// State is written only when the choice differs, so repeated calls with a valid assignment
		// change nothing and bump no revision.
		if (!selectedId.equals(persistedId)) {
			// Empty when no candidate remains.
			state.func_74778_a(ASSIGNED_MISSION_KEY, selectedId);
			state.func_74768_a(KILL_STREAK_KEY, 0);
			if (selected != null) {
				// Throws before the increment would overflow; the cycle only advances when a
				// mission is actually chosen.
				if (cycle == Long.MAX_VALUE) {
					throw new IllegalStateException(
							"Arena PvP mission assignment cycle exhausted.");
				}
				state.func_74772_a(ASSIGNMENT_CYCLE_KEY, cycle + 1L);
			}
			bumpRevision(state);
			saveState(player, state);
			// Updates the pinned list only if one exists, then drops setups for the old mission.
			updateActiveAssignment(player, selected);
			clearSetupsForPerformer(player.func_110124_au());
		}
		return selected;
	}

	private static List<ArenaPvpMissionDefinition> eligibleDefinitionsFor(
			ServerPlayerEntity player) {
		List<ArenaPvpMissionDefinition> eligible = new ArrayList<>();
		for (ArenaPvpMissionDefinition definition : ArenaPvpMissionCatalog.all()) {
			// Availability is decided per player by the catalog.
			if (ArenaPvpMissionCatalog.isAvailable(player, definition)) {
				eligible.add(definition);
			}
		}
		return eligible;
	}

	/** Missions that reached their target or have any reward state. */
	private static Set<String> completedMissionIds(CompoundNBT state) {
		Set<String> completed = new LinkedHashSet<>();
		for (ArenaPvpMissionDefinition definition : ArenaPvpMissionCatalog.all()) {
			if (getProgress(state, definition) >= definition.getTarget()
					|| rewardState(state, definition.getId()) != REWARD_NONE) {
				completed.add(definition.getId());
			}
		}
		return completed;
	}

	private static ArenaPvpMissionDefinition findById(
			List<ArenaPvpMissionDefinition> definitions, String missionId) {
		// Null or empty ids never match a definition.
		if (missionId == null || missionId.isEmpty()) {
			return null;
		}
		for (ArenaPvpMissionDefinition definition : definitions) {
			if (definition.getId().equals(missionId)) {
				return definition;
			}
		}
		return null;
	}

	private static List<ArenaPvpMissionDefinition> singletonAssignment(
			ArenaPvpMissionDefinition definition) {
		return definition == null ? Collections.emptyList()
				: Collections.singletonList(definition);
	}

	private static void updateActiveAssignment(ServerPlayerEntity player,
			ArenaPvpMissionDefinition definition) {
		UUID playerId = player.func_110124_au();
		// Only replaces an existing pin, so players outside a match are left unpinned.
		if (ACTIVE_DEFINITIONS.containsKey(playerId)) {
			ACTIVE_DEFINITIONS.put(playerId, singletonAssignment(definition));
		}
	}

	/**
	 * Scrambles the nonce with shifts and multiplies so nearby nonces map to unrelated indices.
	 */
	private static long mixAssignmentNonce(long value) {
		long mixed = value;
		mixed = (mixed ^ (mixed >>> 30)) * 0xBF58476D1CE4E5B9L;
		mixed = (mixed ^ (mixed >>> 27)) * 0x94D049BB133111EBL;
		return mixed ^ (mixed >>> 31);
	}

	private static boolean advance(ServerPlayerEntity player,
			ArenaPvpMissionDefinition definition, double amount, boolean setAtLeast) {
		// Rejects null, non-finite or negative amounts.
		if (player == null || definition == null || !Double.isFinite(amount)
				|| amount < 0.0D) {
			return false;
		}
		CompoundNBT state = getState(player);
		double before = getProgress(state, definition);
		// Additive example: progress 7, amount 5, target 10 gives candidate 12 and stored 10,
		// completing the mission.
		double candidate = setAtLeast ? Math.max(before, amount) : before + amount;
		double after = Math.min(definition.getTarget(), candidate);
		// No increase means no write, no revision bump and a false result, so callers skip the
		// sync.
		if (!Double.isFinite(after) || after <= before) {
			return false;
		}
		CompoundNBT progress = state.func_74775_l(PROGRESS_KEY);
		progress.func_74780_a(definition.getId(), after);
		state.func_218657_a(PROGRESS_KEY, progress);
		bumpRevision(state);
		saveState(player, state);
		// The reward starts only when this call crosses the target.
		if (before < definition.getTarget() && after >= definition.getTarget()) {
			beginAndReconcileReward(player, definition, state);
		}
		return true;
	}

	private static void reconcileCompletedRewards(ServerPlayerEntity player) {
		CompoundNBT state = getState(player);
		// Covers every catalog mission at target: starts a reward where none is recorded, then
		// grants any pending one.
		for (ArenaPvpMissionDefinition definition : ArenaPvpMissionCatalog.all()) {
			if (getProgress(state, definition) < definition.getTarget()) {
				continue;
			}
			int rewardState = rewardState(state, definition.getId());
			if (rewardState == REWARD_NONE) {
				beginReward(player, definition, state);
			}
			reconcileReward(player, definition, state);
		}
	}

	private static void beginAndReconcileReward(ServerPlayerEntity player,
			ArenaPvpMissionDefinition definition, CompoundNBT state) {
		// An existing pending or granted state is not restarted.
		if (rewardState(state, definition.getId()) == REWARD_NONE) {
			beginReward(player, definition, state);
		}
		reconcileReward(player, definition, state);
	}

	private static void beginReward(ServerPlayerEntity player,
			ArenaPvpMissionDefinition definition, CompoundNBT state) {
		CompoundNBT rewards = state.func_74775_l(REWARD_STATE_KEY);
		rewards.func_74768_a(definition.getId(), REWARD_PENDING);
		state.func_218657_a(REWARD_STATE_KEY, rewards);
		bumpRevision(state);
		saveState(player, state);
		// Saved with the reward marked pending before the grant, so a crash between the two is
		// finished by a later reconcile.
		persistCompletionBoundary(player);
	}

	private static void reconcileReward(ServerPlayerEntity player,
			ArenaPvpMissionDefinition definition, CompoundNBT state) {
		// Only pending rewards are granted; granted or none return at once.
		if (rewardState(state, definition.getId()) != REWARD_PENDING) {
			return;
		}
		// Grant is keyed by this system's name and the mission id.
		RewardGrantService.grantJutsuPointsOnce(player, "arena_pvp_missions",
				definition.getId(), 1.0D);
		CompoundNBT rewards = state.func_74775_l(REWARD_STATE_KEY);
		rewards.func_74768_a(definition.getId(), REWARD_GRANTED);
		state.func_218657_a(REWARD_STATE_KEY, rewards);
		boolean completedAssignment = definition.getId()
				.equals(state.func_74779_i(ASSIGNED_MISSION_KEY));
		// Rotation happens here only outside a match; inside one, finalizeCompletedAssignment
		// rotates at match finish.
		boolean rotateImmediately = completedAssignment
				&& !ACTIVE_MATCH_BY_PLAYER.containsKey(player.func_110124_au());
		if (rotateImmediately) {
			state.func_74778_a(ASSIGNED_MISSION_KEY, "");
		}
		bumpRevision(state);
		saveState(player, state);
		persistCompletionBoundary(player);
		// Pin update, setup clearing and the new selection follow the save so they see the cleared
		// assignment.
		if (rotateImmediately) {
			updateActiveAssignment(player, null);
			clearSetupsForPerformer(player.func_110124_au());
			ensureAssignedMission(player, state);
		}
		// Completion is announced in chat and the menu snapshot is refreshed.
		player.func_146105_b(new StringTextComponent(
				"Arena mission complete: " + definition.getTitle()
						+ ". +" + REWARD_JP + " JP."), false);
		IceeMenuNetwork.sendSnapshot(player, false,
				"arena PvP mission JP reward");
	}

	/**
	 * Saves the player right away at reward boundaries so a pending or granted
	 * reward state survives a crash.
	 */
	private static void persistCompletionBoundary(ServerPlayerEntity player) {
		// Without a server there is nothing to save to.
		if (player == null || player.func_184102_h() == null) {
			return;
		}
		// A failed save is logged and not rethrown; the in-memory state keeps the change.
		try {
			ServerTargetedPersistence.savePlayer(player);
		} catch (RuntimeException exception) {
			IceeramenMod.LOGGER.error(
					"Could not persist Arena PvP mission state boundary for {}.",
					player.func_110124_au(), exception);
		}
	}

	private static int incrementStreak(ServerPlayerEntity player) {
		CompoundNBT state = getState(player);
		// A negative stored streak reads as 0; the increment saturates at Integer.MAX_VALUE.
		int prior = Math.max(0, state.func_74762_e(KILL_STREAK_KEY));
		int next = prior == Integer.MAX_VALUE ? Integer.MAX_VALUE : prior + 1;
		state.func_74768_a(KILL_STREAK_KEY, next);
		bumpRevision(state);
		saveState(player, state);
		return next;
	}

	private static void resetStreak(ServerPlayerEntity player) {
		if (player == null) {
			return;
		}
		CompoundNBT state = getState(player);
		// Skips the write when already zero, avoiding a needless revision bump.
		if (state.func_74762_e(KILL_STREAK_KEY) == 0) {
			return;
		}
		state.func_74768_a(KILL_STREAK_KEY, 0);
		bumpRevision(state);
		saveState(player, state);
	}

	private static void clearSetupsForTarget(long matchId, UUID targetId) {
		// Removes this match's setups where the player was target or performer.
		Iterator<SetupKey> iterator = COMBO_SETUPS.keySet().iterator();
		while (iterator.hasNext()) {
			SetupKey key = iterator.next();
			if (key.matchId == matchId && (key.targetId.equals(targetId)
					|| key.performerId.equals(targetId))) {
				iterator.remove();
			}
		}
	}

	/** Combo objectives belong to exactly one current assignment. */
	private static void clearSetupsForPerformer(UUID performerId) {
		// Removes setups in every match for this performer.
		Iterator<SetupKey> iterator = COMBO_SETUPS.keySet().iterator();
		while (iterator.hasNext()) {
			if (iterator.next().performerId.equals(performerId)) {
				iterator.remove();
			}
		}
	}

	/**
	 * Clears an assignment whose reward has been granted and chooses the next
	 * assignment immediately.
	 */
	private static boolean finalizeCompletedAssignment(ServerPlayerEntity player) {
		if (player == null) {
			return false;
		}
		CompoundNBT state = getState(player);
		String assignedId = state.func_74779_i(ASSIGNED_MISSION_KEY);
		// Only a granted current assignment is rotated; pending or unfinished ones stay.
		if (assignedId.isEmpty()
				|| rewardState(state, assignedId) != REWARD_GRANTED) {
			return false;
		}
		state.func_74778_a(ASSIGNED_MISSION_KEY, "");
		bumpRevision(state);
		saveState(player, state);
		updateActiveAssignment(player, null);
		clearSetupsForPerformer(player.func_110124_au());
		// Reselects at once, so an eligible unfinished mission, if any, replaces the granted one.
		ensureAssignedMission(player, state);
		return true;
	}

	private static CompoundNBT getState(ServerPlayerEntity player) {
		// Throws on a null player, so every caller gets a non-null state.
		CompoundNBT build = ShinobiBuildSystem.getData(requirePlayer(player,
				"Arena PvP mission data"));
		CompoundNBT state;
		// Missing data is created fresh; a non-compound value throws instead of being overwritten.
		if (!build.func_74764_b(DATA_KEY)) {
			state = newState();
			build.func_218657_a(DATA_KEY, state);
		} else if (build.func_150297_b(DATA_KEY, TAG_COMPOUND)) {
			state = build.func_74775_l(DATA_KEY);
		} else {
			// Silently replacing this would erase reward state.
			throw new IllegalStateException("Arena PvP mission data must be a compound.");
		}
		ensureStateShape(state);
		// Written back so any repairs from ensureStateShape are stored.
		build.func_218657_a(DATA_KEY, state);
		return state;
	}

	private static CompoundNBT newState() {
		CompoundNBT state = new CompoundNBT();
		state.func_74768_a(VERSION_KEY, DATA_VERSION);
		// Revision starts at 1; bumpRevision and ensureStateShape keep it positive.
		state.func_74772_a(REVISION_KEY, 1L);
		state.func_218657_a(PROGRESS_KEY, new CompoundNBT());
		// Per-mission reward state: none, pending or granted.
		state.func_218657_a(REWARD_STATE_KEY, new CompoundNBT());
		state.func_74768_a(KILL_STREAK_KEY, 0);
		state.func_74778_a(ASSIGNED_MISSION_KEY, "");
		state.func_74772_a(ASSIGNMENT_CYCLE_KEY, 0L);
		// A zero deadline means no reroll cooldown.
		state.func_74772_a(REROLL_AVAILABLE_AT_KEY, 0L);
		return state;
	}

	private static void ensureStateShape(CompoundNBT state) {
		// A missing version reads as 0, so such data is reset like older data.
		int version = state.func_74762_e(VERSION_KEY);
		if (version > DATA_VERSION) {
			throw new IllegalStateException(
					"Unsupported Arena PvP mission data version: " + version);
		}
		// Non-positive revisions are repaired to 1.
		if (state.func_74763_f(REVISION_KEY) <= 0L) {
			state.func_74772_a(REVISION_KEY, 1L);
		}
		ensureCompound(state, PROGRESS_KEY);
		ensureCompound(state, REWARD_STATE_KEY);
		if (version < DATA_VERSION) {
			// Older data is reset once: progress, rewards, streak and
			// assignment start over at the current version.
			state.func_218657_a(PROGRESS_KEY, new CompoundNBT());
			state.func_218657_a(REWARD_STATE_KEY, new CompoundNBT());
			// Drops a key left by older data.
			state.func_82580_o("reward_before");
			state.func_74768_a(KILL_STREAK_KEY, 0);
			state.func_74778_a(ASSIGNED_MISSION_KEY, "");
			state.func_74772_a(ASSIGNMENT_CYCLE_KEY, 0L);
			state.func_74768_a(VERSION_KEY, DATA_VERSION);
			bumpRevision(state);
		}
		if (!state.func_74764_b(ASSIGNED_MISSION_KEY)) {
			state.func_74778_a(ASSIGNED_MISSION_KEY, "");
		}
		// Negative cycles and streaks are repaired to 0.
		if (state.func_74763_f(ASSIGNMENT_CYCLE_KEY) < 0L) {
			state.func_74772_a(ASSIGNMENT_CYCLE_KEY, 0L);
		}
		if (state.func_74762_e(KILL_STREAK_KEY) < 0) {
			state.func_74768_a(KILL_STREAK_KEY, 0);
		}
	}

	private static void ensureCompound(CompoundNBT state, String key) {
		// A missing field is created; a present field of another type throws.
		if (!state.func_74764_b(key)) {
			state.func_218657_a(key, new CompoundNBT());
		} else if (!state.func_150297_b(key, TAG_COMPOUND)) {
			throw new IllegalStateException(
					"Arena PvP mission field '" + key + "' must be a compound.");
		}
	}

	private static void saveState(ServerPlayerEntity player, CompoundNBT state) {
		// Replaces the stored compound with the given one.
		ShinobiBuildSystem.getData(player).func_218657_a(DATA_KEY, state);
	}

	private static double getProgress(CompoundNBT state,
			ArenaPvpMissionDefinition definition) {
		// A missing entry reads as 0; negative or non-finite values also read as 0, and values
		// above target read as the target.
		double value = state.func_74775_l(PROGRESS_KEY).func_74769_h(definition.getId());
		if (!Double.isFinite(value) || value < 0.0D) {
			return 0.0D;
		}
		return Math.min(value, definition.getTarget());
	}

	private static int rewardState(CompoundNBT state, String missionId) {
		// A missing entry reads as 0, which is none.
		int value = state.func_74775_l(REWARD_STATE_KEY).func_74762_e(missionId);
		return value < REWARD_NONE || value > REWARD_GRANTED ? REWARD_NONE : value;
	}

	private static void bumpRevision(CompoundNBT state) {
		long revision = state.func_74763_f(REVISION_KEY);
		// Throws rather than wrap to a negative revision.
		if (revision == Long.MAX_VALUE) {
			throw new IllegalStateException("Arena PvP mission revision exhausted.");
		}
		// max keeps the result at least 1: a stored -5 becomes 1.
		state.func_74772_a(REVISION_KEY, Math.max(1L, revision + 1L));
	}

	private static String progressText(ArenaPvpMissionDefinition definition,
			double progress) {
		String label;
		switch (definition.getObjective()) {
			case DAMAGE:
				label = "Damage";
				break;
			case CHAKRA_DRAIN:
				label = "Chakra drained";
				break;
			case KILLS:
				label = "Kills";
				break;
			case WINS:
				label = "Wins";
				break;
			case KILL_STREAK:
				label = "Best streak";
				break;
			case COMBOS:
				label = "Successful combos";
				break;
			default:
				label = "Progress";
				break;
		}
		// E.g. "Damage: 12.5/40" or "Best streak: 3/5".
		return label + ": " + number(progress) + "/" + number(definition.getTarget());
	}

	private static String number(double value) {
		double rounded = Math.rint(value);
		// Values within 0.05 of a whole number print as integers: 2.96 prints "3", 2.5 prints
		// "2.5".
		return Math.abs(value - rounded) < 0.05D
				? Long.toString((long) rounded)
				: String.format(Locale.ROOT, "%.1f", value);
	}

	private static void sync(ServerPlayerEntity player) {
		// Snapshots are sent only while the player is attached to a server.
		if (player != null && player.func_184102_h() != null) {
			IceeMenuNetwork.sendPvpArenaMissions(player, createSnapshot(player));
		}
	}

	private static void syncIfPresent(ServerPlayerEntity player) {
		if (player != null) {
			sync(player);
		}
	}

	private static ServerPlayerEntity requirePlayer(ServerPlayerEntity player,
			String action) {
		if (player == null) {
			throw new IllegalArgumentException(action + " requires a server player.");
		}
		return player;
	}

	private static String normalize(String value) {
		// Null becomes empty; values are trimmed and lower-cased with the root locale.
		return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
	}

	/**
	 * Classification of one hit: M1 or jutsu flags, normalized requirement id, category and
	 * release key, and the melee context for claiming.
	 */
	private static final class Attack {
		private final boolean m1;
		private final boolean jutsu;
		private final String requirementId;
		private final String category;
		private final String releaseKey;
		private final ShinobiMeleeHitContext meleeContext;

		private Attack(boolean m1, boolean jutsu, String requirementId, String category,
				String releaseKey, ShinobiMeleeHitContext meleeContext) {
			this.m1 = m1;
			this.jutsu = jutsu;
			this.requirementId = ArenaPvpMissionSystem.normalize(requirementId);
			this.category = ArenaPvpMissionSystem.normalize(category);
			this.releaseKey = ArenaPvpMissionSystem.normalize(releaseKey);
			this.meleeContext = meleeContext;
		}

		private static Attack from(DamageSource source, ServerPlayerEntity attacker,
				ServerPlayerEntity victim) {
			ShinobiMeleeHitContext melee = ShinobiMeleeHitContext.from(source, victim);
			// M1 only when the melee context names this same attacker.
			boolean isM1 = melee != null && melee.getPlayerAttacker() == attacker;
			String requirementId = ElementalJutsuDamage.requirementFromDamageSource(source);
			JutsuRequirement requirement = JutsuRequirementRegistry.get(requirementId);
			// When the damage source names no registered requirement, the mission attribution of
			// the source is tried instead.
			if (requirement == null) {
				ShinobiMissionAttribution legacy =
						ShinobiMissionAttribution.fromDamageSource(source);
				requirementId = legacy.getRequirementId();
				requirement = JutsuRequirementRegistry.get(requirementId);
			}
			// The jutsu flag is never set on an M1 hit, so the two flags are exclusive.
			return new Attack(isM1, !isM1 && ElementalJutsuDamage.isJutsuDamage(source),
					requirement == null ? "" : requirement.getId(),
					requirement == null ? "" : requirement.getCategory(),
					requirement == null ? "" : requirement.getReleaseKey(), melee);
		}
	}

	/**
	 * Identifies a setup by match, performer, target and mission; equality and hash use all four.
	 */
	private static final class SetupKey {
		private final long matchId;
		private final UUID performerId;
		private final UUID targetId;
		private final String missionId;

		private SetupKey(long matchId, UUID performerId, UUID targetId,
				String missionId) {
			this.matchId = matchId;
			this.performerId = performerId;
			this.targetId = targetId;
			this.missionId = missionId;
		}

		@Override
		public boolean equals(Object other) {
			if (this == other) {
				return true;
			}
			if (!(other instanceof SetupKey)) {
				return false;
			}
			SetupKey key = (SetupKey) other;
			return matchId == key.matchId && performerId.equals(key.performerId)
					&& targetId.equals(key.targetId)
					&& missionId.equals(key.missionId);
		}

		@Override
		public int hashCode() {
			// Folds the 64-bit match id into 32 bits before combining the other fields.
			int result = (int) (matchId ^ (matchId >>> 32));
			result = 31 * result + performerId.hashCode();
			result = 31 * result + targetId.hashCode();
			result = 31 * result + missionId.hashCode();
			return result;
		}
	}

	/**
	 * Live entity references plus a window in world ticks; entities are rechecked each time the
	 * setup is used.
	 */
	private static final class ComboSetup {
		private final long applicationId;
		private final long openedAt;
		private final long deadline;
		private final Entity performer;
		private final ServerPlayerEntity target;
		private final String effect;

		private ComboSetup(long applicationId, long openedAt, long deadline,
				Entity performer, ServerPlayerEntity target, String effect) {
			this.applicationId = applicationId;
			this.openedAt = openedAt;
			this.deadline = deadline;
			this.performer = performer;
			this.target = target;
			this.effect = effect;
		}

		/**
		 * Both entities must exist, be alive and not removed, and share a world.
		 */
		private boolean isStructurallyValid() {
			return applicationId > 0L && performer != null && target != null
					&& !performer.field_70128_L && !target.field_70128_L
					&& performer.func_70089_S() && target.func_70089_S()
					&& performer.field_70170_p == target.field_70170_p;
		}

		/** Like isStructurallyValid, but the killed target need not be alive. */
		private boolean isValidForConfirmedKill() {
			return applicationId > 0L && performer != null && target != null
					&& !performer.field_70128_L && !target.field_70128_L
					&& performer.func_70089_S()
					&& performer.field_70170_p == target.field_70170_p;
		}
	}
}
