/*
 * Runs one Chunin exam event per server as a phase machine driven by the server tick. A completed
 * exam record with automation requested starts an event, and its passing players are admitted to
 * staging. The phases then run in order: team selection, a deployment countdown, Forest of Death
 * preparation and active play with Heaven and Earth scrolls, a tower grace period, and a
 * tournament handed to LoreChuninEventTournament, ending as COMPLETE or CANCELLED. All state lives
 * in static fields bound to one server by initialize, and almost every mutation is followed by
 * persist. persist reads the saved file back to check a receipt, and if that fails it sets
 * persistenceBlocked, which freezes participants until a later retry succeeds. Forge event
 * handlers and the movement and teleport hooks consult the same state to gate combat and position,
 * and snapshot pushes each participant's view to the client.
 */
package net.mcreator.iceeramen.systems.exams;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.mcreator.iceeramen.systems.economy.BossDropEconomyService;
import net.mcreator.iceeramen.systems.missions.ShinobiPvpArenaSystem;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registered as a static Forge bus subscriber, so every handler below shares the static fields;
 * the service follows at most one current event through the field event.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class LoreChuninEventService {
	/**
	 * Anchor for admission positions, and the return target for removed, disqualified or cancelled
	 * non-qualified participants.
	 */
	static final Vector3d STAGING = new Vector3d(925D, 48D, 4520D);
	/**
	 * Return target for fighters whose match was interrupted by a restart, for cancelled qualified
	 * participants, and the tournament-phase fallback for players not in the active match.
	 */
	static final Vector3d TOURNAMENT_LOBBY = new Vector3d(-4968D, 108D, 5864D);
	/**
	 * enforcePosition falls back here for an active-match fighter whose id equals match.a; DUEL_B
	 * is used for the other fighter.
	 */
	static final Vector3d DUEL_A = new Vector3d(-5001D, 87D, 5812D);
	static final Vector3d DUEL_B = new Vector3d(-4935D, 87D, 5812D);
	/**
	 * Bound by initialize and cleared by stopping; a null value makes world() and online() return
	 * null and persist return false.
	 */
	private static MinecraftServer server;
	/**
	 * Holds every event ever launched, keyed by exam id, so reconcileObligations can still settle
	 * returns, promotions and payouts for finished events.
	 */
	static LoreChuninEventSavedData data;
	/**
	 * The event the tick drives: data.active() after binding, or the event most recently created
	 * by launch.
	 */
	private static LoreChuninEventSavedData.Event event;
	/**
	 * True after a failed persist or persistReturnedPlayer; while set, tick only retries persist
	 * once per second, actions are refused and admitted participants are frozen.
	 */
	private static boolean persistenceBlocked;
	/**
	 * Counts END ticks since binding; it drives the once-per-second (20-tick) and 100-tick
	 * cadences.
	 */
	private static int ticks;
	/**
	 * Per-thread nesting depth of move(); while it is non-null, the teleport and dimension hooks
	 * let this service's own moves through unchecked.
	 */
	private static final ThreadLocal<Integer> INTERNAL_TELEPORT = new ThreadLocal<>();

	private LoreChuninEventService() {
	}

	/**
	 * Returns null until a server is bound.
	 */
	static ServerWorld world() {
		return server == null ? null : server.func_71218_a(World.field_234918_g_);
	}

	static ServerPlayerEntity online(UUID id) {
		return server == null || id == null ? null : server.func_184103_al().func_177451_a(id);
	}

	/**
	 * Binding happens at most once per server instance; calls with null or the already-bound
	 * server return at once, so every public entry point can call this cheaply.
	 */
	private static void initialize(MinecraftServer target) {
		if (target == null || target == server)
			return;
		server = target;
		data = LoreChuninEventSavedData.get(world());
		event = data.active();
		persistenceBlocked = false;
		ticks = 0;
		if (event == null)
			return;
		// A match still running when the server went down cannot resume, so it goes back to QUEUED
		// at the head of the queue with both ready flags cleared, and attempts is lowered by one
		// but never below zero.
		LoreChuninEventSavedData.Match interrupted = event.match();
		if (interrupted != null && interrupted.state != LoreChuninEventSavedData.MatchState.DONE) {
			interrupted.state = LoreChuninEventSavedData.MatchState.QUEUED;
			interrupted.readyA = false;
			interrupted.readyB = false;
			if (interrupted.attempts > 0)
				interrupted.attempts--;
			// Skips the insert if the id is already queued, so a restart cannot queue the same
			// match twice.
			if (!event.queue.contains(interrupted.id))
				event.queue.add(0, interrupted.id);
			event.currentMatch = null;
			// Both fighters are sent back to the lobby with a combat reset once they are online
			// again.
			for (UUID id : new UUID[]{interrupted.a, interrupted.b}) {
				LoreChuninEventSavedData.Participant participant = event.players.get(id);
				if (participant != null) {
					participant.pendingReturn = TOURNAMENT_LOBBY;
					participant.resetOnReturn = true;
				}
			}
		}
		// The revision bump makes clients and stale actions see that the state changed during
		// restoration.
		event.revision++;
		persist();
	}

	public static boolean hasActiveEvent(MinecraftServer target) {
		initialize(target);
		// Reports an event as active while persistence is blocked, even when no unfinished event
		// exists, so launch refuses to start a new event until the last save is confirmed.
		return persistenceBlocked || event != null && !event.finished();
	}

	public static void launch(MinecraftServer target, LoreChuninExamSavedData.ExamRecord exam) {
		initialize(target);
		// Events are keyed by exam id, so each exam launches at most one event; an exam that is
		// incomplete, lacks an automation request or is null is ignored.
		if (exam == null || !exam.isCompleted() || !exam.isAutomationRequested() || data.events.containsKey(exam.getId())) {
			return;
		}
		if (hasActiveEvent(target))
			return;
		LoreChuninEventSavedData.Event next = new LoreChuninEventSavedData.Event(exam.getId());
		for (LoreChuninExamSavedData.Submission passing : exam.getPassingSubmissions()) {
			LoreChuninEventSavedData.Participant participant = new LoreChuninEventSavedData.Participant(
					passing.getPlayerId(), passing.getPlayerName());
			next.players.put(participant.id, participant);
		}
		// Works out ceil(players / 3) team slots of three; for example, 7 passers give (7 + 2) / 3
		// = 3 slots, and 0 passers give 0.
		next.teamSlots = (next.players.size() + 2) / 3;
		// An exam with no passers produces an event that is already COMPLETE, so it still counts
		// as launched.
		if (next.players.isEmpty())
			next.phase = LoreChuninEventSavedData.Phase.COMPLETE;
		data.events.put(next.id, next);
		event = next;
		// If the new event cannot be saved, nobody is admitted; the blocked tick retries the save
		// and the per-second admission loop picks the players up later.
		if (!persist())
			return;
		// Stops early once a save fails, because each admission persists before it teleports.
		for (LoreChuninEventSavedData.Participant participant : next.players.values()) {
			tryAdmission(participant);
			if (persistenceBlocked)
				break;
		}
		snapshotAll();
	}

	/**
	 * Admits one participant. The player must be online, returned true by func_70089_S, not yet
	 * admitted or removed, and accepted by ShinobiPvpArenaSystem.prepareForExamAdmission; the
	 * player is then placed near STAGING.
	 */
	private static void tryAdmission(LoreChuninEventSavedData.Participant p) {
		ServerPlayerEntity player = online(p.id);
		if (p.removed || p.admitted || player == null || !player.func_70089_S())
			return;
		if (!ShinobiPvpArenaSystem.prepareForExamAdmission(player))
			return;
		// The x offset is players.size() % 7 - 3, so it is the same for everyone in one event (5
		// players give +2). The z offset uses hashCode % 11 - 5, and because Java's remainder
		// keeps the sign, it spans -15 to +5 (a hashCode of -4 gives -9).
		Vector3d target = LoreChuninEventPlacement.safeNear(world(),
				STAGING.func_72441_c(event.players.size() % 7 - 3, 0D, p.id.hashCode() % 11 - 5), false);
		// Without a usable point inside the staging box the player stays unadmitted, and the
		// per-second TEAM_SELECTION loop tries again.
		if (target == null || !insideStaging(target)) {
			event.notice = "Preparing safe staging positions...";
			return;
		}
		p.admitted = true;
		p.pendingReturn = target;
		p.resetOnReturn = true;
		// Clears return and respawn obligations left in older events, so reconcileObligations does
		// not pull a newly admitted player back to an old destination.
		for (LoreChuninEventSavedData.Event historical : data.events.values()) {
			if (historical == event)
				continue;
			LoreChuninEventSavedData.Participant stale = historical.players.get(p.id);
			if (stale != null) {
				stale.pendingReturn = null;
				stale.needsRespawn = false;
				stale.resetOnReturn = false;
			}
		}
		// The admission is saved before the teleport, so a crash cannot leave a moved player who
		// is recorded as not admitted.
		if (!persist())
			return;
		deliverReturn(p, player);
	}

	/**
	 * Applies a client action. The revision must be above the actor's lastActionRevision and no
	 * higher than event.revision, so each revision is accepted once per actor; with event.revision
	 * 12 and lastActionRevision 10, revisions 11 and 12 pass while 10 and 13 are dropped.
	 */
	public static void handleAction(ServerPlayerEntity player, UUID eventId, int revision, String action, int teamId) {
		initialize(player == null ? null : player.func_184102_h());
		if (player == null || event == null || event.finished() || !event.id.equals(eventId) || persistenceBlocked) {
			return;
		}
		LoreChuninEventSavedData.Participant actor = event.players.get(player.func_110124_au());
		if (actor == null || actor.removed || !actor.admitted
				|| revision > event.revision || revision <= actor.lastActionRevision)
			return;
		// Keeps the prior values so CONFIRM_TEAM and READY can be undone if the save below fails.
		int oldTeam = actor.team;
		int oldRevision = actor.lastActionRevision;
		boolean oldConfirmed = actor.confirmed;
		LoreChuninEventSavedData.Match oldMatch = event.match();
		boolean oldReadyA = oldMatch != null && oldMatch.readyA;
		boolean oldReadyB = oldMatch != null && oldMatch.readyB;
		if ("CONFIRM_TEAM".equals(action)) {
			// A rejected team choice still sends a snapshot, so the client redraws the
			// authoritative teams; teams are capped at three admitted members and the ids must
			// fall inside the teamSlots range.
			if (event.phase != LoreChuninEventSavedData.Phase.TEAM_SELECTION || event.remaining <= 0
					|| actor.confirmed || teamId < 0 || teamId >= event.teamSlots
					|| teamMembers(teamId).size() >= 3) {
				snapshot(player);
				return;
			}
			actor.team = teamId;
			actor.confirmed = true;
			actor.lastActionRevision = revision;
		} else if ("READY".equals(action)) {
			LoreChuninEventSavedData.Match match = event.match();
			// READY counts only for a fighter in a READY-state match, in world(), for whom
			// func_70089_S returns true, and with a revision at or after the match's
			// windowRevision, so clicks from an earlier ready window are ignored.
			if (event.phase != LoreChuninEventSavedData.Phase.TOURNAMENT || match == null
					|| match.state != LoreChuninEventSavedData.MatchState.READY
					|| !match.involves(actor.id) || !player.func_70089_S() || player.field_70170_p != world()
					|| revision < match.windowRevision) {
				return;
			}
			if (actor.id.equals(match.a)) {
				match.readyA = true;
			} else {
				match.readyB = true;
			}
			actor.lastActionRevision = revision;
		} else if ("DROP_HEAVEN".equals(action) || "DROP_EARTH".equals(action)) {
			// Drops are not rolled back on save failure, because dropScrolls changes scroll
			// positions and persists on its own.
			if (event.phase != LoreChuninEventSavedData.Phase.FOD_ACTIVE) {
				return;
			}
			actor.lastActionRevision = revision;
			dropScrolls(actor, "DROP_HEAVEN".equals(action));
		} else {
			return;
		}
		event.revision++;
		// Only the team choice and ready flags are reverted when the save fails; the revision bump
		// stays, and persistenceBlocked is now set.
		if (!persist() && ("CONFIRM_TEAM".equals(action) || "READY".equals(action))) {
			actor.team = oldTeam;
			actor.confirmed = oldConfirmed;
			actor.lastActionRevision = oldRevision;
			if (oldMatch != null) {
				oldMatch.readyA = oldReadyA;
				oldMatch.readyB = oldReadyB;
			}
		}
		snapshotAll();
	}

	/**
	 * Counts only admitted, non-removed players; a negative team id or no current event gives an
	 * empty list.
	 */
	static List<LoreChuninEventSavedData.Participant> teamMembers(int team) {
		List<LoreChuninEventSavedData.Participant> result = new ArrayList<>();
		if (event == null || team < 0)
			return result;
		for (LoreChuninEventSavedData.Participant p : event.players.values()) {
			if (!p.removed && p.admitted && p.team == team)
				result.add(p);
		}
		return result;
	}

	/**
	 * Keeps team ids in the iteration order of event.players; deployForest relies on this order to
	 * match plan positions to teams.
	 */
	static Set<Integer> teams() {
		Set<Integer> result = new LinkedHashSet<>();
		if (event != null)
			for (LoreChuninEventSavedData.Participant p : event.players.values())
				if (!p.removed && p.admitted && p.team >= 0)
					result.add(p.team);
		return result;
	}

	/**
	 * Each player may hold at most one scroll of each kind, which pickupScroll enforces through
	 * this check.
	 */
	static boolean hasScroll(UUID holder, boolean heaven) {
		if (event != null)
			for (LoreChuninEventSavedData.Scroll s : event.scrolls.values())
				if (holder.equals(s.holder) && s.heaven == heaven)
					return true;
		return false;
	}

	/**
	 * Counts a scroll only if its holder is a non-removed member of the team, is online, and
	 * returns true from func_70089_S; with inside set, the holder must also pass insideTower.
	 * Callers must ensure event is non-null.
	 */
	static boolean teamHasBoth(int team, boolean inside) {
		boolean h = false;
		boolean e = false;
		for (LoreChuninEventSavedData.Scroll s : event.scrolls.values()) {
			LoreChuninEventSavedData.Participant p = s.holder == null ? null : event.players.get(s.holder);
			ServerPlayerEntity player = p == null ? null : online(p.id);
			if (p == null || p.removed || p.team != team || player == null || !player.func_70089_S()
					|| inside && !insideTower(p, player))
				continue;
			if (s.heaven)
				h = true;
			else
				e = true;
		}
		return h && e;
	}

	/**
	 * Needs both the towerEntered flag, which is set only by recordMovement through the entrance,
	 * and a position in the building footprint with y in [50, 70).
	 */
	static boolean insideTower(LoreChuninEventSavedData.Participant p, ServerPlayerEntity player) {
		return p.towerEntered && player.field_70170_p == world()
				&& LoreChuninEventGeometry.insideBuilding(player.func_226277_ct_(), player.func_226281_cx_())
				&& player.func_226278_cu_() >= 50D && player.func_226278_cu_() < 70D;
	}

	public static boolean pickupScroll(ServerPlayerEntity player, UUID scrollId) {
		// Pickup is possible only during FOD_ACTIVE and never while persistence is blocked.
		if (player == null || event == null || persistenceBlocked
				|| event.phase != LoreChuninEventSavedData.Phase.FOD_ACTIVE) {
			return false;
		}
		LoreChuninEventSavedData.Participant p = event.players.get(player.func_110124_au());
		LoreChuninEventSavedData.Scroll s = event.scrolls.get(scrollId);
		// Only grounded scrolls can be taken, and a player cannot take a second scroll of a kind
		// already held.
		if (p == null || p.removed || s == null || s.holder != null || s.position == null
				|| player.field_70170_p != world() || !player.func_70089_S()
				|| hasScroll(p.id, s.heaven))
			return false;
		// The scroll must be within reach: the func_72436_e value between the player's position
		// and the scroll must not exceed 25.
		if (player.func_213303_ch().func_72436_e(s.position) > 25D)
			return false;
		Vector3d old = s.position;
		s.holder = p.id;
		s.position = null;
		// If the pickup cannot be saved, the scroll returns to the ground where it was and the
		// pickup reports failure.
		if (!persist()) {
			s.holder = null;
			s.position = old;
			return false;
		}
		event.revision++;
		snapshotAll();
		return true;
	}

	public static boolean isGroundScroll(UUID examId, UUID scrollId) {
		// With no current event, this answers true only while no server is bound, and false
		// otherwise.
		if (event == null)
			return server == null;
		LoreChuninEventSavedData.Scroll scroll = event.id.equals(examId) ? event.scrolls.get(scrollId) : null;
		// A scroll counts as on the ground only during forest preparation or play, in the
		// unfinished event with a matching exam id, and while nobody holds it.
		return !event.finished()
				&& (event.phase == LoreChuninEventSavedData.Phase.FOD_PREPARATION
				|| event.phase == LoreChuninEventSavedData.Phase.FOD_ACTIVE)
				&& scroll != null && scroll.holder == null;
	}

	public static boolean isGroundScrollAt(UUID examId, UUID scrollId, Vector3d position) {
		// Answers true before any server is bound, matching isGroundScroll.
		if (server == null)
			return true;
		if (!isGroundScroll(examId, scrollId) || position == null)
			return false;
		LoreChuninEventSavedData.Scroll scroll = event.scrolls.get(scrollId);
		// The position must match the recorded one almost exactly (func_72436_e below 1.0E-6), and
		// a scroll still awaiting ground resolution never matches.
		return !scroll.needsGroundResolution && scroll.position != null
				&& scroll.position.func_72436_e(position) < 1.0E-6D;
	}

	/**
	 * type selects Heaven (true), Earth (false) or, when null, every held scroll. The origin is
	 * the live position, then last, then spawn, then STAGING; an origin inside the building is
	 * replaced by the fixed point (925, 50, 4194).
	 */
	private static void dropScrolls(LoreChuninEventSavedData.Participant p, Boolean type) {
		ServerPlayerEntity player = online(p.id);
		Vector3d origin = player == null ? p.last : player.func_213303_ch();
		if (origin == null)
			origin = p.spawn == null ? STAGING : p.spawn;
		boolean tower = LoreChuninEventGeometry.insideBuilding(origin.field_72450_a, origin.field_72449_c);
		if (tower)
			origin = new Vector3d(925D, 50D, 4194D);
		for (LoreChuninEventSavedData.Scroll s : event.scrolls.values()) {
			if (!p.id.equals(s.holder) || (type != null && s.heaven != type))
				continue;
			// Each scroll gets its own safeNear lookup; if none is found, the scroll lies at the
			// origin flagged needsGroundResolution, and materializeScrolls retries it.
			Vector3d ground = LoreChuninEventPlacement.safeNear(world(), origin, true);
			s.holder = null;
			s.position = ground == null ? origin : ground;
			s.needsGroundResolution = ground == null;
		}
		// Dropping everything means the player is no longer a tower holder.
		if (type == null)
			p.towerEntered = false;
		persist();
		// Losing scrolls can leave a team without both kinds, so tower occupants are checked again
		// straight away.
		evictInvalidTeams();
	}

	/**
	 * During FOD_ACTIVE, pushes out any tower occupant whose team no longer has both scroll kinds
	 * among its online living holders. The return spot depends on the id hash: x is 922 + |hash| %
	 * 7 and z is 4194 - |hash| % 5, so a hash of 23 gives (924, 50, 4191).
	 */
	private static void evictInvalidTeams() {
		if (event == null || event.phase != LoreChuninEventSavedData.Phase.FOD_ACTIVE)
			return;
		boolean changed = false;
		for (LoreChuninEventSavedData.Participant p : event.players.values()) {
			if (!p.removed && p.towerEntered && !teamHasBoth(p.team, false)) {
				p.towerEntered = false;
				p.pendingReturn = new Vector3d(922 + Math.abs(p.id.hashCode()) % 7, 50D,
						4194 - Math.abs(p.id.hashCode()) % 5);
				tell(online(p.id),
						"Your team no longer carries both scrolls. Reclaim the pair to enter the tower.");
				changed = true;
			}
		}
		if (changed)
			persist();
	}

	@SubscribeEvent
	public static void tick(TickEvent.ServerTickEvent tick) {
		// Runs once per tick on the END phase only.
		if (tick.phase != TickEvent.Phase.END)
			return;
		// Binds to the current server on the first tick and again after a restart.
		initialize(net.minecraftforge.fml.server.ServerLifecycleHooks.getCurrentServer());
		if (server == null)
			return;
		ticks++;
		// While blocked, nothing advances; one save attempt each second, and on success everyone
		// gets a fresh snapshot on the next normal pass.
		if (persistenceBlocked) {
			if (ticks % 20 == 0 && persist())
				snapshotAll();
			return;
		}
		// At most one new event launches per second, taking the newest completed exam with
		// automation requested that has no event yet; launch itself refuses while an event is
		// active.
		if (ticks % 20 == 0) {
			for (LoreChuninExamSavedData.ExamRecord exam : LoreChuninExamSavedData.get(world())
					.completedExamsNewestFirst()) {
				if (exam.isAutomationRequested() && !data.events.containsKey(exam.getId())) {
					launch(server, exam);
					break;
				}
			}
			// Settles returns, promotions and payouts across all events, including finished ones,
			// once per second.
			reconcileObligations();
		}
		if (persistenceBlocked)
			return;
		if (event == null || event.finished())
			return;
		for (LoreChuninEventSavedData.Participant p : event.players.values()) {
			if (p.removed)
				continue;
			ServerPlayerEntity player = online(p.id);
			// Team selection retries admission once per second for online players. Once the
			// attendance window has run out, an unadmitted participant who is offline or for whom
			// func_70089_S returns false is dropped.
			if (event.phase == LoreChuninEventSavedData.Phase.TEAM_SELECTION) {
				if (!p.admitted && player != null && ticks % 20 == 0)
					tryAdmission(p);
				if (event.attendance == 0L && !p.admitted
						&& (player == null || !player.func_70089_S())) {
					p.removed = true;
					event.revision++;
				}
			} else if ((event.phase == LoreChuninEventSavedData.Phase.FOD_ACTIVE
					|| event.phase == LoreChuninEventSavedData.Phase.FOD_PREPARATION)
					&& p.admitted && player == null) {
				// Offline admitted players in the forest use up grace one tick at a time; at zero
				// they are removed, sent to STAGING, and lose their scrolls.
				if (p.grace > 0)
					p.grace--;
				if (p.grace == 0) {
					p.removed = true;
					p.pendingReturn = STAGING;
					event.revision++;
					dropScrolls(p, null);
				}
			}
			// Pending returns are delivered before position checks, and enforcePosition runs only
			// when no return is left pending.
			if (player != null && p.admitted && !p.removed) {
				if (p.pendingReturn != null)
					deliverReturn(p, player);
				if (player.func_70089_S() && p.pendingReturn == null)
					enforcePosition(p, player);
			}
			if (persistenceBlocked)
				return;
		}
		switch (event.phase) {
			case TEAM_SELECTION:
				// The selection timer pauses while any online, living participant still awaits
				// admission, so late admissions are not cut short.
				if (event.attendance > 0)
					event.attendance--;
				boolean pendingAdmission = false;
				for (LoreChuninEventSavedData.Participant p : event.players.values()) {
					ServerPlayerEntity player = online(p.id);
					if (!p.removed && !p.admitted && player != null && player.func_70089_S())
						pendingAdmission = true;
				}
				if (!pendingAdmission && event.remaining > 0)
					event.remaining--;
				boolean allChoicesClosed = true;
				boolean awaitingStaging = false;
				for (LoreChuninEventSavedData.Participant p : event.players.values()) {
					if (p.removed)
						continue;
					if (!p.admitted)
						awaitingStaging = true;
					else if (!p.confirmed)
						allChoicesClosed = false;
				}
				// Teams lock when the timer hits zero, or earlier when every admitted player has
				// confirmed and nobody is left unadmitted, but never while an admission is
				// pending.
				if (!pendingAdmission && (event.remaining == 0L || allChoicesClosed && !awaitingStaging))
					lockTeams();
				break;
			case DEPLOY_COUNTDOWN:
				if (event.remaining > 0)
					event.remaining--;
				// If deployForest finds no plan, the phase stays DEPLOY_COUNTDOWN with remaining
				// at zero, so it is retried every tick.
				if (event.remaining == 0)
					deployForest();
				break;
			case FOD_PREPARATION:
				boolean movementFrozen = false;
				for (LoreChuninEventSavedData.Participant p : event.players.values())
					if (!p.removed && online(p.id) != null && p.pendingReturn != null)
						movementFrozen = true;
				// The preparation timer pauses while any online participant is still waiting to be
				// moved to a forest spawn.
				if (!movementFrozen && event.remaining > 0)
					event.remaining--;
				if (event.remaining == 0) {
					event.phase = LoreChuninEventSavedData.Phase.FOD_ACTIVE;
					// The forest lasts 18000 ticks, and placement reservations are cleared only
					// after the phase change has been saved.
					event.remaining = 18000L;
					event.notice = "Forest of Death has begun!";
					event.revision++;
					if (persist())
						LoreChuninEventPlacement.clear(world());
					snapshotAll();
				}
				break;
			case FOD_ACTIVE:
				// Eviction runs before the countdown; if its save fails, the tick stops here.
				evictInvalidTeams();
				if (persistenceBlocked)
					return;
				if (event.remaining > 0)
					event.remaining--;
				// Rounds the remaining time up to whole seconds: 1201 ticks gives 61. Each warning
				// fires once, when seconds drops to nextWarning, which then moves down by 60; with
				// nextWarning 300 and 6000 ticks left, "5m 0s" is broadcast and the next warning
				// is set to 240.
				int seconds = (int) ((event.remaining + 19) / 20);
				if (seconds <= event.nextWarning && event.nextWarning >= 0) {
					broadcast("Forest of Death: " + seconds / 60 + "m " + seconds % 60 + "s remaining.");
					event.nextWarning -= 60;
				}
				if (event.remaining == 0)
					finishForest();
				break;
			case TOWER_GRACE:
				if (event.remaining > 0)
					event.remaining--;
				if (event.remaining == 0)
					LoreChuninEventTournament.begin(event);
				break;
			case TOURNAMENT:
				LoreChuninEventTournament.tick(event);
				break;
			default:
				break;
		}
		if (persistenceBlocked)
			return;
		// Every second the revision advances, grounded scrolls are spawned again through
		// materializeScrolls, and all participants get snapshots; a full save happens every 100
		// ticks.
		if (ticks % 20 == 0) {
			event.revision++;
			materializeScrolls();
			snapshotAll();
		}
		if (ticks % 100 == 0)
			persist();
	}

	private static void lockTeams() {
		// Players never admitted by lock time are removed before teams are filled.
		for (LoreChuninEventSavedData.Participant p : event.players.values())
			if (!p.removed && !p.admitted)
				p.removed = true;
		List<LoreChuninEventSavedData.Participant> unconfirmed = new ArrayList<>();
		for (LoreChuninEventSavedData.Participant p : event.players.values())
			if (!p.removed && !p.confirmed)
				unconfirmed.add(p);
		// Shuffling gives unconfirmed players a random fill order. Each goes to the fullest team
		// still under three members, with the lowest id winning ties because of the strict
		// comparison; slots with sizes 2, 1 and 0 send the next player to team 0.
		Collections.shuffle(unconfirmed);
		for (LoreChuninEventSavedData.Participant p : unconfirmed) {
			int chosen = -1;
			int count = -1;
			for (int id = 0; id < event.teamSlots; id++) {
				int members = teamMembers(id).size();
				if (members < 3 && members > count) {
					chosen = id;
					count = members;
				}
			}
			// A player who finds every slot full is removed rather than overfilling a team.
			if (chosen < 0)
				p.removed = true;
			else {
				p.team = chosen;
				p.confirmed = true;
			}
		}
		// With no team left, the event completes instead of deploying.
		if (teams().isEmpty()) {
			complete(event, "No participants attended the exam.");
			return;
		}
		event.phase = LoreChuninEventSavedData.Phase.DEPLOY_COUNTDOWN;
		event.remaining = 1200L;
		event.notice = "Teams locked. Forest deployment in one minute.";
		event.revision++;
		persist();
		snapshotAll();
	}

	private static void deployForest() {
		// Plan positions are indexed by each team's place in teams() order and by member index, so
		// the plan must give each team as many positions as it has members.
		List<Integer> teams = new ArrayList<>(teams());
		LoreChuninEventPlacement.Plan plan = LoreChuninEventPlacement.plan(world(), teams.size(),
				LoreChuninEventRules.scrollPairs(teams.size()));
		// No plan leaves the phase unchanged, so the DEPLOY_COUNTDOWN branch retries next tick.
		if (plan == null) {
			event.notice = "Preparing safe forest spawns and reachable scroll positions...";
			return;
		}
		for (int i = 0; i < teams.size(); i++) {
			List<LoreChuninEventSavedData.Participant> members = teamMembers(teams.get(i));
			for (int j = 0; j < members.size(); j++) {
				LoreChuninEventSavedData.Participant p = members.get(j);
				p.spawn = plan.teamPositions.get(i).get(j);
				p.pendingReturn = p.spawn;
				p.towerEntered = false;
			}
		}
		// Scroll ids are new random UUIDs, one for each planned position of each kind.
		for (Vector3d pos : plan.heavenPositions) {
			LoreChuninEventSavedData.Scroll s = new LoreChuninEventSavedData.Scroll(UUID.randomUUID(), true, pos);
			event.scrolls.put(s.id, s);
		}
		for (Vector3d pos : plan.earthPositions) {
			LoreChuninEventSavedData.Scroll s = new LoreChuninEventSavedData.Scroll(UUID.randomUUID(), false, pos);
			event.scrolls.put(s.id, s);
		}
		event.phase = LoreChuninEventSavedData.Phase.FOD_PREPARATION;
		event.remaining = 600L;
		event.notice = "Hold position. Forest of Death begins in 30 seconds.";
		event.revision++;
		// Players are moved only after the forest state has been saved; if the save fails, their
		// pendingReturn still points at the spawn for a later delivery.
		if (!persist())
			return;
		for (LoreChuninEventSavedData.Participant p : event.players.values())
			if (!p.removed && p.admitted)
				deliverReturn(p, online(p.id));
		materializeScrolls();
		snapshotAll();
	}

	private static void finishForest() {
		// A team qualifies only if it holds both kinds, with each holder online, alive by
		// func_70089_S and inside the tower at the moment the timer ends.
		Set<Integer> qualified = new LinkedHashSet<>();
		for (int team : teams())
			if (teamHasBoth(team, true))
				qualified.add(team);
		for (LoreChuninEventSavedData.Participant p : event.players.values()) {
			if (p.removed || !p.admitted)
				continue;
			p.qualified = qualified.contains(p.team);
			if (p.qualified) {
				// Qualified members who are not yet in the tower are placed by id hash at x 924 to
				// 926 and z 4213 to 4217; unqualified members are removed and sent to STAGING.
				if (!p.towerEntered)
					p.pendingReturn = new Vector3d(924 + Math.abs(p.id.hashCode()) % 3, 50D,
							4213 + Math.abs(p.id.hashCode()) % 5);
			} else {
				p.removed = true;
				p.pendingReturn = STAGING;
			}
		}
		// Scrolls are discarded at the end of the forest, so hasScroll is false for everyone from
		// the tower grace phase on.
		event.scrolls.clear();
		event.phase = LoreChuninEventSavedData.Phase.TOWER_GRACE;
		event.remaining = 3600L;
		event.notice = qualified.size() + " team(s) passed. Tournament begins in three minutes.";
		event.revision++;
		persist();
		snapshotAll();
		// With no qualified team, complete overwrites the TOWER_GRACE phase set just above.
		if (qualified.isEmpty())
			complete(event, "No teams completed Forest of Death.");
	}

	/**
	 * Runs every second and after deployment. Grounded scrolls on a point isSafeGroundPoint
	 * rejects, or flagged for resolution, are moved to a safeNear point; scrolls that still have
	 * no point are skipped and spawn no entity this pass.
	 */
	private static void materializeScrolls() {
		if (event == null)
			return;
		boolean changed = false;
		for (LoreChuninEventSavedData.Scroll s : event.scrolls.values()) {
			if (s.holder != null || s.position == null)
				continue;
			if (s.needsGroundResolution || !LoreChuninEventPlacement.isSafeGroundPoint(world(), s.position, true)) {
				Vector3d safe = LoreChuninEventPlacement.safeNear(world(), s.position, true);
				if (safe == null) {
					s.needsGroundResolution = true;
					continue;
				}
				s.position = safe;
				s.needsGroundResolution = false;
				changed = true;
			}
			LoreChuninScrollEntity.spawn(world(), event.id, s.id, s.heaven, s.position);
		}
		if (changed)
			persist();
	}

	/**
	 * Saves the event data and confirms it on disk. After saving, the file is forced, read back,
	 * and its data.Receipt compared with data.receipt; any mismatch, IOException or
	 * RuntimeException sets persistenceBlocked. With no server or data it returns false and leaves
	 * the flag unchanged.
	 */
	static boolean persist() {
		if (server == null || data == null) {
			return false;
		}
		data.changed();
		try {
			net.mcreator.iceeramen.systems.persistence.ServerTargetedPersistence.saveWorldData(server, data);
			File file = net.mcreator.iceeramen.systems.persistence.ServerTargetedPersistence.worldDataFile(server,
					"iceeramen_lore_chunin_events");
			if (!net.mcreator.iceeramen.systems.persistence.ServerTargetedPersistence.forceFile(file))
				throw new IOException("could not force exam state");
			net.minecraft.nbt.CompoundNBT saved = net.minecraft.nbt.CompressedStreamTools.func_244263_a(file)
					.func_74775_l("data");
			if (!saved.func_186855_b("Receipt") || !data.receipt.equals(saved.func_186857_a("Receipt")))
				throw new IOException("exam receipt mismatch");
			// A confirmed save lifts the block, which is how the once-per-second retry in tick
			// resumes the event.
			persistenceBlocked = false;
			return true;
		} catch (IOException | RuntimeException failure) {
			persistenceBlocked = true;
			return false;
		}
	}

	/**
	 * Every internal teleport goes through here. The depth counter lets nested calls keep the
	 * marker, and finally restores the outer depth or removes it, so a thrown exception cannot
	 * leave the thread marked as internal.
	 */
	static void move(ServerPlayerEntity player, Vector3d pos, float yaw) {
		if (player == null || pos == null)
			return;
		Integer depth = INTERNAL_TELEPORT.get();
		INTERNAL_TELEPORT.set(depth == null ? 1 : depth + 1);
		try {
			player.func_184210_p();
			player.func_213317_d(Vector3d.field_186680_a);
			player.field_70143_R = 0F;
			player.func_200619_a(world(), pos.field_72450_a, pos.field_72448_b, pos.field_72449_c, yaw, 0F);
		} finally {
			if (depth == null)
				INTERNAL_TELEPORT.remove();
			else
				INTERNAL_TELEPORT.set(depth);
		}
	}

	private static void deliverReturn(LoreChuninEventSavedData.Participant p, ServerPlayerEntity player) {
		deliverReturn(event, p, player);
	}

	/**
	 * Moves a participant to their pending return and clears the obligation only after proof.
	 * Proof means the player is in world() with func_72436_e to the destination below 1, the
	 * player file has been verified, and the event data has been saved; otherwise pendingReturn
	 * stays for a later attempt.
	 */
	private static void deliverReturn(LoreChuninEventSavedData.Event owningEvent,
	                                  LoreChuninEventSavedData.Participant p,
	                                  ServerPlayerEntity player) {
		if (player == null || !player.func_70089_S() || p.pendingReturn == null)
			return;
		// Only a forest death awaiting respawn passes true as the third argument of safeNear.
		boolean naturalRespawn = owningEvent != null
				&& owningEvent.phase == LoreChuninEventSavedData.Phase.FOD_ACTIVE
				&& p.needsRespawn;
		Vector3d dest = LoreChuninEventPlacement.safeNear(world(), p.pendingReturn, naturalRespawn);
		if (dest == null)
			return;
		// The combat reset is applied before the move, so the saved player file checked below
		// already reflects it.
		if (p.resetOnReturn) {
			LoreChuninExamCombatReset.reset(player);
		}
		move(player, dest, player.field_70177_z);
		if (player.field_70170_p != world() || !(player.func_213303_ch().func_72436_e(dest) < 1.0))
			return;
		if (!persistReturnedPlayer(player, dest))
			return;
		// Keeps the previous values so the in-memory obligation can be restored if the event save
		// fails after the player has already moved.
		Vector3d previousLast = p.last;
		Vector3d previousReturn = p.pendingReturn;
		boolean previousRespawn = p.needsRespawn;
		boolean previousReset = p.resetOnReturn;
		p.last = dest;
		p.pendingReturn = null;
		p.needsRespawn = false;
		p.resetOnReturn = false;
		if (persist()) {
			// Players still in the current event get a normal snapshot; players returned from an
			// older event get a release snapshot.
			if (event != null && event.players.containsKey(p.id))
				snapshot(player);
			else
				returnSnapshot(player, owningEvent, false);
			return;
		}
		p.last = previousLast;
		p.pendingReturn = previousReturn;
		p.needsRespawn = previousRespawn;
		p.resetOnReturn = previousReset;
		// The restored state is marked changed so the next successful save writes it.
		data.changed();
	}

	/**
	 * Writes a fresh random receipt into the player's persistent data, saves and forces the player
	 * file, and reads it back. The file must show that receipt, a three-entry Pos list of NBT
	 * doubles (tag type 6) within func_72436_e 1 of the destination, the world() dimension id, and
	 * health within 0.001; otherwise persistence is blocked.
	 */
	private static boolean persistReturnedPlayer(ServerPlayerEntity player, Vector3d dest) {
		String receiptKey = "iceeramen_chunin_return_receipt";
		UUID receipt = UUID.randomUUID();
		player.getPersistentData().func_186854_a(receiptKey, receipt);
		try {
			net.mcreator.iceeramen.systems.persistence.ServerTargetedPersistence.savePlayer(player);
			File file = net.mcreator.iceeramen.systems.persistence.ServerTargetedPersistence.playerDataFile(server, player.func_110124_au());
			if (!net.mcreator.iceeramen.systems.persistence.ServerTargetedPersistence.forceFile(file))
				throw new IOException("could not force returned exam player");
			net.minecraft.nbt.CompoundNBT saved = net.minecraft.nbt.CompressedStreamTools.func_244263_a(file);
			net.minecraft.nbt.ListNBT position = saved.func_150295_c("Pos", 6);
			if (!saved.func_74775_l("ForgeData").func_186855_b(receiptKey)
					|| !receipt.equals(saved.func_74775_l("ForgeData").func_186857_a(receiptKey))
					|| position.size() != 3
					|| new Vector3d(position.func_150309_d(0), position.func_150309_d(1), position.func_150309_d(2))
					.func_72436_e(dest) >= 1.0
					|| !world().func_234923_W_().func_240901_a_().toString()
					.equals(saved.func_74779_i("Dimension"))
					|| Math.abs(saved.func_74760_g("Health") - player.func_110143_aJ()) > 0.001F)
				throw new IOException("returned exam player receipt mismatch");
			return true;
		} catch (IOException | RuntimeException failure) {
			persistenceBlocked = true;
			return false;
		}
	}

	/**
	 * Works through every event in data, not just the current one, and stops as soon as
	 * persistence becomes blocked, so no later obligation runs on unsaved state.
	 */
	private static void reconcileObligations() {
		if (persistenceBlocked)
			return;
		for (LoreChuninEventSavedData.Event historical : data.events.values()) {
			for (LoreChuninEventSavedData.Participant p : historical.players.values()) {
				if (persistenceBlocked)
					return;
				ServerPlayerEntity player = online(p.id);
				if (p.pendingReturn != null && player != null)
					deliverReturn(historical, p, player);
				if (persistenceBlocked) {
					return;
				}
				// A return that could not be delivered yet gets a snapshot, which for players
				// owned by an older event is the waiting return view.
				if (p.pendingReturn != null && player != null)
					snapshot(player);
				// Promotion is marked done only when the re-read player file shows lore_rank
				// "chunin" or "jonin"; any failure is swallowed and retried on the next per-second
				// pass.
				if (p.promotionOwed && !p.promoted && player != null) {
					try {
						net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem.promoteLoreRank(player,
								net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem.LoreRank.CHUNIN);
						net.mcreator.iceeramen.systems.persistence.ServerTargetedPersistence.savePlayer(player);
						File file = net.mcreator.iceeramen.systems.persistence.ServerTargetedPersistence
								.playerDataFile(server, p.id);
						if (net.mcreator.iceeramen.systems.persistence.ServerTargetedPersistence.forceFile(file)) {
							String rank = net.minecraft.nbt.CompressedStreamTools.func_244263_a(file)
									.func_74775_l("ForgeData").func_74775_l("iceeramen_shinobi_build")
									.func_74779_i("lore_rank");
							if ("chunin".equals(rank) || "jonin".equals(rank)) {
								p.promoted = true;
								persist();
								tell(player, "You have earned lore Chunin rank!");
							}
						}
					} catch (IOException | RuntimeException ignored) {
					}
				}
				if (persistenceBlocked)
					return;
				// A payout is marked paid only when BossDropEconomyService.grantChuninExamRyo
				// reports success; tell ignores a null player, so offline winners are paid
				// silently.
				if (p.payout > 0 && !p.paid && BossDropEconomyService.grantChuninExamRyo(
						historical.id, p.id, p.placement, p.payout)) {
					p.paid = true;
					persist();
					tell(player, "Chunin tournament prize: " + p.payout + " Ryo.");
				}
			}
		}
	}

	/**
	 * Ends an event: scrolls and the current match are dropped, the result is broadcast to
	 * non-removed participants, and placement reservations are released.
	 */
	static void complete(LoreChuninEventSavedData.Event e, String message) {
		e.phase = LoreChuninEventSavedData.Phase.COMPLETE;
		e.notice = message;
		e.currentMatch = null;
		e.scrolls.clear();
		e.revision++;
		persist();
		broadcast(message);
		snapshotAll();
		LoreChuninEventPlacement.clear(world());
	}

	public static boolean cancel(MinecraftServer target) {
		initialize(target);
		if (event == null || event.finished())
			return false;
		// Qualified players go to the tournament lobby with a combat reset, and the rest go to
		// STAGING without one.
		for (LoreChuninEventSavedData.Participant p : event.players.values())
			if (p.admitted && !p.removed) {
				p.pendingReturn = p.qualified ? TOURNAMENT_LOBBY : STAGING;
				p.resetOnReturn = p.qualified;
			}
		event.phase = LoreChuninEventSavedData.Phase.CANCELLED;
		event.currentMatch = null;
		event.scrolls.clear();
		event.revision++;
		persist();
		snapshotAll();
		// Obligations are reconciled at once, so online participants start their returns without
		// waiting for the next second.
		reconcileObligations();
		LoreChuninEventPlacement.clear(world());
		return true;
	}

	public static String status(MinecraftServer target) {
		initialize(target);
		if (event == null)
			return "No hosted Chunin stages are running.";
		LoreChuninEventSavedData.Match m = event.match();
		// Shows the current match's remaining time if there is a match, otherwise the phase timer,
		// rounded up to seconds.
		return "Chunin event " + event.id + ": " + event.phase + ", " + ((m == null ? event.remaining : m.remaining) + 19L)
				/ 20L + "s; " + teams().size() + " teams; " + (m == null ? "no current duel" : m.state + " (attempt " + m.attempts + ")")
				+ ". " + notice();
	}

	private static String notice() {
		// While blocked, every client notice is replaced by the pause message.
		return persistenceBlocked ? "Exam paused: event state could not be saved. Retrying automatically." : event.notice;
	}

	/**
	 * A pending return in any event makes a player a participant. While persistence is blocked,
	 * admitted players of a finished current event also stay participants, so they remain frozen
	 * until the save goes through.
	 */
	public static boolean isParticipant(UUID id) {
		if (outstandingReturn(id) != null)
			return true;
		return event != null && event.players.containsKey(id) && event.players.get(id).admitted
				&& (persistenceBlocked || !event.finished() && !event.players.get(id).removed);
	}

	/**
	 * Returns the first event, in data.events iteration order, in which this player is admitted
	 * and still owed a return.
	 */
	private static LoreChuninEventSavedData.Event outstandingReturn(UUID id) {
		if (id == null || data == null)
			return null;
		for (LoreChuninEventSavedData.Event historical : data.events.values()) {
			LoreChuninEventSavedData.Participant participant = historical.players.get(id);
			if (participant != null && participant.admitted && participant.pendingReturn != null)
				return historical;
		}
		return null;
	}

	public static boolean isCombatLocked(UUID id) {
		return isParticipant(id) && !canAct(online(id));
	}

	/**
	 * Non-participants can always act, and participants waiting on persistence or a return never
	 * can. In FOD_ACTIVE a participant can act outside the tower; in TOURNAMENT only the two
	 * fighters of the ACTIVE match can act; in every other phase no participant can.
	 */
	public static boolean canAct(ServerPlayerEntity player) {
		if (player == null)
			return false;
		if (!isParticipant(player.func_110124_au()))
			return true;
		if (persistenceBlocked || outstandingReturn(player.func_110124_au()) != null || event == null) {
			return false;
		}
		LoreChuninEventSavedData.Participant p = event.players.get(player.func_110124_au());
		if (p == null || p.pendingReturn != null)
			return false;
		if (event.phase == LoreChuninEventSavedData.Phase.FOD_ACTIVE)
			return !insideTower(p, player);
		LoreChuninEventSavedData.Match m = event.match();
		return event.phase == LoreChuninEventSavedData.Phase.TOURNAMENT && m != null
				&& m.state == LoreChuninEventSavedData.MatchState.ACTIVE && m.involves(p.id);
	}

	public static int combatDecision(ServerPlayerEntity a, ServerPlayerEntity b) {
		return combatDecision(a == null ? null : a.func_110124_au(), b == null ? null : b.func_110124_au());
	}

	/**
	 * Returns -1 when neither side is a participant, 0 to forbid the hit, and 1 to allow it.
	 */
	public static int combatDecision(UUID a, UUID b) {
		boolean aa = isParticipant(a);
		boolean bb = isParticipant(b);
		if (!aa && !bb)
			return -1;
		if (persistenceBlocked || aa && isCombatLocked(a) || bb && isCombatLocked(b) || event == null)
			return 0;
		if (event.phase == LoreChuninEventSavedData.Phase.FOD_ACTIVE) {
			LoreChuninEventSavedData.Participant pa = event.players.get(a);
			LoreChuninEventSavedData.Participant pb = event.players.get(b);
			if (aa && isCombatLocked(a) || bb && isCombatLocked(b))
				return 0;
			// In the forest, teammates cannot hit each other, while a participant and a
			// non-participant, or members of different teams, can.
			return aa && bb && pa.team == pb.team ? 0 : 1;
		}
		LoreChuninEventSavedData.Match m = event.match();
		// Outside the forest, a hit is allowed only between the two distinct fighters of the
		// ACTIVE tournament match.
		return aa && bb && event.phase == LoreChuninEventSavedData.Phase.TOURNAMENT
				&& m != null && m.state == LoreChuninEventSavedData.MatchState.ACTIVE
				&& m.involves(a) && m.involves(b) && !a.equals(b) ? 1 : 0;
	}

	/**
	 * Freezes a participant with a pending return, during deployment and forest preparation,
	 * during team selection until their choice is confirmed, during a SUSPENDED match they fight
	 * in, and whenever persistence is blocked.
	 */
	private static boolean movementLocked(LoreChuninEventSavedData.Participant p) {
		LoreChuninEventSavedData.Match m = event.match();
		return persistenceBlocked || p.pendingReturn != null
				|| event.phase == LoreChuninEventSavedData.Phase.DEPLOY_COUNTDOWN
				|| event.phase == LoreChuninEventSavedData.Phase.FOD_PREPARATION
				|| event.phase == LoreChuninEventSavedData.Phase.TEAM_SELECTION && !p.confirmed
				|| m != null && m.state == LoreChuninEventSavedData.MatchState.SUSPENDED && m.involves(p.id);
	}

	/**
	 * The staging box spans x 886.5 to 963.5, z 4490.5 to 4550.5 and y 40 to 64.
	 */
	private static boolean insideStaging(Vector3d pos) {
		return pos.field_72450_a >= 886.5D && pos.field_72450_a <= 963.5D && pos.field_72449_c >= 4490.5D
				&& pos.field_72449_c <= 4550.5D && pos.field_72448_b >= 40D && pos.field_72448_b <= 64D;
	}

	/**
	 * The tower approach box, x 922 to 927, z 4198 to 4207 and y 48 to 57, can be entered without
	 * holding both scrolls.
	 */
	private static boolean approach(Vector3d pos) {
		return pos.field_72450_a >= 922D && pos.field_72450_a <= 927D && pos.field_72449_c <= 4207D
				&& pos.field_72449_c >= 4198D && pos.field_72448_b >= 48D && pos.field_72448_b <= 57D;
	}

	/**
	 * Returns the motion a participant may actually make. It is zero when the participant is
	 * frozen or owed a return; outside the forest phases it is either the requested motion or, if
	 * the destination is not allowed, only its downward part, so (0.3, -0.5, 0) becomes (0, -0.5,
	 * 0).
	 */
	public static Vector3d restrictMovement(ServerPlayerEntity player, Vector3d requested) {
		if (!isParticipant(player.func_110124_au()))
			return requested;
		if (outstandingReturn(player.func_110124_au()) != null || event == null)
			return Vector3d.field_186680_a;
		LoreChuninEventSavedData.Participant p = event.players.get(player.func_110124_au());
		if (p == null)
			return Vector3d.field_186680_a;
		if (movementLocked(p))
			return Vector3d.field_186680_a;
		Vector3d pos = player.func_213303_ch();
		Vector3d dest = pos.func_178787_e(requested);
		if (event.phase != LoreChuninEventSavedData.Phase.FOD_ACTIVE
				&& event.phase != LoreChuninEventSavedData.Phase.FOD_PREPARATION)
			return isTeleportAllowed(player, dest.field_72450_a, dest.field_72448_b, dest.field_72449_c)
					? requested : new Vector3d(0D, Math.min(0D, requested.field_72448_b), 0D);
		// In the forest, motion is clipped by LoreChuninEventGeometry.clipMovement with half of
		// func_213311_cf, and clipped again at the tower when the team lacks either scroll.
		Vector3d clipped = LoreChuninEventGeometry.clipMovement(pos, requested,
				player.func_213311_cf() / 2F, true);
		dest = pos.func_178787_e(clipped);
		if (!teamHasBoth(p.team, false))
			return LoreChuninEventGeometry.clipUnauthorizedTowerMovement(pos, clipped, player.func_213311_cf() / 2F);
		return clipped;
	}

	public static boolean isTeleportAllowed(ServerPlayerEntity player, double x, double y, double z) {
		// Internal moves and non-participants pass; coordinates that are NaN or infinite never
		// pass.
		if (INTERNAL_TELEPORT.get() != null || !isParticipant(player.func_110124_au()))
			return true;
		if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z))
			return false;
		Vector3d dest = new Vector3d(x, y, z);
		// A frozen or returning participant may only stay put, within func_72436_e 0.01 of the
		// current position.
		if (outstandingReturn(player.func_110124_au()) != null || event == null)
			return player.func_213303_ch().func_72436_e(dest) < 0.01D;
		LoreChuninEventSavedData.Participant p = event.players.get(player.func_110124_au());
		if (p == null)
			return player.func_213303_ch().func_72436_e(dest) < 0.01D;
		if (movementLocked(p))
			return player.func_213303_ch().func_72436_e(dest) < 0.01D;
		switch (event.phase) {
			case TEAM_SELECTION:
			case DEPLOY_COUNTDOWN:
				return insideStaging(dest);
			case FOD_PREPARATION:
			case FOD_ACTIVE:
				// In the forest, a participant may reach the building only through the approach
				// box, or anywhere inside it once the team holds both kinds.
				return LoreChuninEventGeometry.insideForest(x, z) && y >= 1D && y < 256D
						&& (!LoreChuninEventGeometry.insideBuilding(x, z) || approach(dest) || teamHasBoth(p.team, false));
			case TOWER_GRACE:
				return LoreChuninEventGeometry.insideBuilding(x, z) && y >= 50D && y < 70D;
			case TOURNAMENT:
				LoreChuninEventSavedData.Match m = event.match();
				if (m != null && m.state == LoreChuninEventSavedData.MatchState.ACTIVE && m.involves(p.id))
					return Math.abs(x + 4968D) <= 55D && Math.abs(z - 5812D) <= 45D && y >= 65D && y < 256D;
				return Math.abs(x + 4968D) <= 20D && Math.abs(z - 5864D) <= 20D && y >= 100D && y <= 130D;
			default:
				// COMPLETE, CANCELLED and any other phase impose no area.
				return true;
		}
	}

	public static boolean isDimensionTravelAllowed(ServerPlayerEntity player) {
		return INTERNAL_TELEPORT.get() != null || !isParticipant(player.func_110124_au());
	}

	/**
	 * Updates last for outside teleports. Teleporting into the building during FOD_ACTIVE from an
	 * outside last position clears the tower flag, so entry counts only through the entrance.
	 */
	public static void recordExternalTeleport(ServerPlayerEntity player, double x, double y, double z) {
		if (INTERNAL_TELEPORT.get() != null || !isParticipant(player.func_110124_au()))
			return;
		if (event == null)
			return;
		LoreChuninEventSavedData.Participant p = event.players.get(player.func_110124_au());
		if (p == null)
			return;
		Vector3d dest = new Vector3d(x, y, z);
		if (event.phase == LoreChuninEventSavedData.Phase.FOD_ACTIVE && p.last != null
				&& !LoreChuninEventGeometry.insideBuilding(p.last.field_72450_a, p.last.field_72449_c)
				&& LoreChuninEventGeometry.insideBuilding(x, z))
			p.towerEntered = false;
		p.last = dest;
	}

	public static void recordMovement(ServerPlayerEntity player, Vector3d from, Vector3d to) {
		if (event == null || event.phase != LoreChuninEventSavedData.Phase.FOD_ACTIVE
				|| !isParticipant(player.func_110124_au()) || from == null || to == null)
			return;
		LoreChuninEventSavedData.Participant p = event.players.get(player.func_110124_au());
		if (p == null)
			return;
		// Tower entry is granted only when the move crosses the entrance while the team holds both
		// kinds.
		if (teamHasBoth(p.team, false) && LoreChuninEventGeometry.crossesEntrance(from, to))
			p.towerEntered = true;
	}

	/**
	 * Leaving the tower's footprint or height band clears tower status. An allowed position is
	 * recorded as a move from last (which may enter the tower) and becomes the new last. Otherwise
	 * the player is returned to last if still allowed, else to a phase-specific fallback.
	 */
	private static void enforcePosition(LoreChuninEventSavedData.Participant p, ServerPlayerEntity player) {
		// Checks the participant's current position against the phase area each tick and records
		// allowed moves into last.
		Vector3d pos = player.func_213303_ch();
		if (event.phase == LoreChuninEventSavedData.Phase.FOD_ACTIVE && p.towerEntered
				&& (!LoreChuninEventGeometry.insideBuilding(pos.field_72450_a, pos.field_72449_c)
				|| pos.field_72448_b < 50D || pos.field_72448_b >= 70D)) {
			p.towerEntered = false;
		}
		if (player.field_70170_p == world()
				&& isTeleportAllowed(player, pos.field_72450_a, pos.field_72448_b, pos.field_72449_c)) {
			recordMovement(player, p.last, pos);
			p.last = pos;
			return;
		}
		Vector3d last = p.last;
		// A stored last position that the current phase no longer allows, for example a staging
		// point after deployment, is discarded in favour of the fallbacks below.
		if (last != null && !isTeleportAllowed(player, last.field_72450_a, last.field_72448_b, last.field_72449_c)) {
			last = null;
		}
		LoreChuninEventSavedData.Match current = event.match();
		// Fallbacks: an active fighter goes to DUEL_A or DUEL_B by side; a forest player inside
		// the building goes to (925, 50, 4194), and other forest players go to spawn or STAGING;
		// tower grace uses (925, 50, 4214).
		Vector3d duelFallback = current != null && current.state == LoreChuninEventSavedData.MatchState.ACTIVE
				&& current.involves(p.id) ? (p.id.equals(current.a) ? DUEL_A : DUEL_B) : TOURNAMENT_LOBBY;
		p.pendingReturn = last != null ? last
				: event.phase == LoreChuninEventSavedData.Phase.TOURNAMENT ? duelFallback
				: event.phase == LoreChuninEventSavedData.Phase.TOWER_GRACE ? new Vector3d(925D, 50D, 4214D)
				: event.phase == LoreChuninEventSavedData.Phase.FOD_ACTIVE
				|| event.phase == LoreChuninEventSavedData.Phase.FOD_PREPARATION
				? (LoreChuninEventGeometry.insideBuilding(pos.field_72450_a, pos.field_72449_c)
				? new Vector3d(925D, 50D, 4194D) : p.spawn != null ? p.spawn : STAGING) : p.spawn != null
				? p.spawn : STAGING;
		deliverReturn(p, player);
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void protect(LivingAttackEvent e) {
		if (e.getEntityLiving() instanceof ServerPlayerEntity) {
			ServerPlayerEntity p = (ServerPlayerEntity) e.getEntityLiving();
			if (isParticipant(p.func_110124_au()) && !canAct(p))
				e.setCanceled(true);
		}
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void preventAttack(net.minecraftforge.event.entity.player.AttackEntityEvent e) {
		// canAct is true for non-participants, so only participants have outgoing attacks blocked.
		if (e.getPlayer() instanceof ServerPlayerEntity && !canAct((ServerPlayerEntity) e.getPlayer()))
			e.setCanceled(true);
	}

	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void knockout(LivingDeathEvent e) {
		if (!(e.getEntityLiving() instanceof ServerPlayerEntity) || event == null
				|| event.phase != LoreChuninEventSavedData.Phase.TOURNAMENT)
			return;
		ServerPlayerEntity p = (ServerPlayerEntity) e.getEntityLiving();
		LoreChuninEventSavedData.Match m = event.match();
		if (!isParticipant(p.func_110124_au()))
			return;
		e.setCanceled(true);
		p.func_70606_j(Math.max(1F, p.func_110143_aJ()));
		if (m != null && m.state == LoreChuninEventSavedData.MatchState.ACTIVE && m.involves(p.func_110124_au()))
			LoreChuninEventTournament.resolve(event, m, p.func_110124_au().equals(m.a) ? m.b : m.a, "KNOCKOUT");
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void forestDeath(LivingDeathEvent e) {
		if (e.isCanceled() || !(e.getEntityLiving() instanceof ServerPlayerEntity) || event == null
				|| event.phase != LoreChuninEventSavedData.Phase.FOD_ACTIVE)
			return;
		LoreChuninEventSavedData.Participant p = event.players.get(e.getEntityLiving().func_110124_au());
		if (p != null && !p.removed) {
			dropScrolls(p, null);
			p.needsRespawn = true;
			p.towerEntered = false;
			persist();
		}
	}

	@SubscribeEvent
	public static void respawn(net.minecraftforge.event.entity.player.PlayerEvent.PlayerRespawnEvent e) {
		if (!(e.getPlayer() instanceof ServerPlayerEntity) || event == null)
			return;
		LoreChuninEventSavedData.Participant p = event.players.get(e.getPlayer().func_110124_au());
		if (p == null || p.removed)
			return;
		if (event.phase == LoreChuninEventSavedData.Phase.FOD_ACTIVE) {
			Vector3d dest = p.spawn;
			for (LoreChuninEventSavedData.Participant mate : teamMembers(p.team)) {
				ServerPlayerEntity live = online(mate.id);
				if (live != null && live.func_70089_S() && !mate.id.equals(p.id)
						&& !LoreChuninEventGeometry.insideBuilding(live.func_226277_ct_(), live.func_226281_cx_())) {
					dest = live.func_213303_ch().func_72441_c(3D, 0D, 0D);
					break;
				}
			}
			p.pendingReturn = dest;
			p.last = dest;
		} else if (event.phase == LoreChuninEventSavedData.Phase.TOWER_GRACE && p.qualified)
			p.pendingReturn = new Vector3d(925D, 50D, 4214D);
		else
			p.pendingReturn = event.phase == LoreChuninEventSavedData.Phase.TOURNAMENT ? TOURNAMENT_LOBBY : STAGING;
		persist();
	}

	@SubscribeEvent
	public static void login(net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent e) {
		if (!(e.getPlayer() instanceof ServerPlayerEntity)) {
			return;
		}
		ServerPlayerEntity p = (ServerPlayerEntity) e.getPlayer();
		initialize(p.func_184102_h());
		if (event != null) {
			LoreChuninEventSavedData.Participant state = event.players.get(p.func_110124_au());
			if (state != null && !state.removed && !event.finished()) {
				if (event.phase == LoreChuninEventSavedData.Phase.TEAM_SELECTION)
					tryAdmission(state);
				else if ((event.phase != LoreChuninEventSavedData.Phase.TOURNAMENT || event.match() == null
						|| !event.match().involves(state.id)
						|| event.match().state != LoreChuninEventSavedData.MatchState.SUSPENDED)
						&& state.pendingReturn == null && state.last != null)
					state.pendingReturn = state.last;
			}
		}
		// Every login gets a snapshot, including return-only snapshots for obligations left in
		// older events.
		snapshot(p);
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void logout(net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent e) {
		if (event == null)
			return;
		LoreChuninEventSavedData.Participant p = event.players.get(e.getPlayer().func_110124_au());
		if (p != null) {
			p.last = e.getPlayer().func_213303_ch();
			if (event.phase == LoreChuninEventSavedData.Phase.FOD_ACTIVE)
				evictInvalidTeams();
			if (event.phase == LoreChuninEventSavedData.Phase.TOURNAMENT && e.getPlayer() instanceof ServerPlayerEntity)
				LoreChuninEventTournament.onLogout(event, (ServerPlayerEntity) e.getPlayer());
			persist();
		}
	}

	@SubscribeEvent
	public static void stopping(net.minecraftforge.fml.event.server.FMLServerStoppingEvent e) {
		if (server != null) {
			persist();
		}
		LoreChuninEventPlacement.clearAll();
		server = null;
		data = null;
		event = null;
		persistenceBlocked = false;
	}

	static void tell(ServerPlayerEntity p, String message) {
		if (p != null)
			p.func_145747_a(new net.minecraft.util.text.StringTextComponent(message), p.func_110124_au());
	}

	static void broadcast(String message) {
		if (event != null)
			for (LoreChuninEventSavedData.Participant p : event.players.values())
				if (!p.removed)
					tell(online(p.id), message);
	}

	/**
	 * Removed players are included; their snapshot shows phase NONE so their client clears the
	 * event view.
	 */
	static void snapshotAll() {
		if (event != null)
			for (LoreChuninEventSavedData.Participant p : event.players.values())
				snapshot(online(p.id));
	}

	static void snapshot(ServerPlayerEntity player) {
		if (player == null) {
			return;
		}
		LoreChuninEventSavedData.Event returning = outstandingReturn(player.func_110124_au());
		LoreChuninEventSavedData.Participant p = event == null ? null : event.players.get(player.func_110124_au());
		// A player owed a return by another event, and not active here, gets the waiting return
		// view instead of this event's state.
		if (returning != null && (p == null || !p.admitted || p.removed || event.finished())) {
			returnSnapshot(player, returning, true);
			return;
		}
		if (p == null) {
			return;
		}
		net.minecraft.nbt.CompoundNBT n = new net.minecraft.nbt.CompoundNBT();
		n.func_186854_a("EventId", event.id);
		n.func_74768_a("Revision", event.revision);
		n.func_74778_a("Phase",
				persistenceBlocked && p.admitted ? "DEPLOY_COUNTDOWN"
						: event.finished() || p.removed ? "NONE" : event.phase.name());
		LoreChuninEventSavedData.Match m = event.match();
		n.func_74768_a("Seconds", (int) (((m == null ? event.remaining : m.remaining) + 19L) / 20L));
		n.func_74757_a("SelectionRequired", p.admitted && !p.removed && event.phase == LoreChuninEventSavedData.Phase.TEAM_SELECTION && !p.confirmed);
		n.func_74768_a("TeamId", p.team);
		n.func_74757_a("Heaven", hasScroll(p.id, true));
		n.func_74757_a("Earth", hasScroll(p.id, false));
		n.func_74757_a("CanAct", canAct(player));
		n.func_74757_a("MovementLocked", persistenceBlocked && p.admitted || !p.removed && !event.finished() && movementLocked(p));
		n.func_74778_a("Notice", notice());
		n.func_74757_a("ReadyRequired", !p.removed && m != null && m.state == LoreChuninEventSavedData.MatchState.READY
				&& m.involves(p.id) && (p.id.equals(m.a) ? !m.readyA : !m.readyB));
		n.func_74768_a("Attempt", m == null ? 0 : m.attempts);
		if (m != null) {
			n.func_186854_a("MatchId", m.id);
			UUID opponent = p.id.equals(m.a) ? m.b : m.a;
			LoreChuninEventSavedData.Participant other = event.players.get(opponent);
			n.func_74778_a("Opponent", other == null ? "" : other.name);
		}
		net.minecraft.nbt.ListNBT teams = new net.minecraft.nbt.ListNBT();
		// All team slots are listed, even empty ones, so the client can offer every slot during
		// selection.
		for (int id = 0; id < event.teamSlots; id++) {
			net.minecraft.nbt.CompoundNBT t = new net.minecraft.nbt.CompoundNBT();
			t.func_74768_a("Id", id);
			net.minecraft.nbt.ListNBT members = new net.minecraft.nbt.ListNBT();
			for (LoreChuninEventSavedData.Participant member : teamMembers(id)) {
				net.minecraft.nbt.CompoundNBT v = new net.minecraft.nbt.CompoundNBT();
				v.func_186854_a("Id", member.id);
				v.func_74778_a("Name", member.name);
				members.add(v);
			}
			t.func_218657_a("Members", members);
			teams.add(t);
		}
		n.func_218657_a("Teams", teams);
		net.minecraft.nbt.ListNBT bracket = new net.minecraft.nbt.ListNBT();
		for (LoreChuninEventSavedData.Match match : event.matches) {
			net.minecraft.nbt.CompoundNBT v = new net.minecraft.nbt.CompoundNBT();
			LoreChuninEventSavedData.Participant a = event.players.get(match.a);
			LoreChuninEventSavedData.Participant b = event.players.get(match.b);
			// A match whose side id has no participant shows that side as BYE; Round carries
			// match.capacity, and Winner is "A", "B" or empty.
			v.func_74778_a("Text", (a == null ? "BYE" : a.name) + " vs "
					+ (b == null ? "BYE" : b.name) + " \u2014 " + match.state
					+ (match.outcome.isEmpty() ? "" : " / " + match.outcome));
			v.func_74778_a("A", a == null ? "BYE" : a.name);
			v.func_74778_a("B", b == null ? "BYE" : b.name);
			v.func_74778_a("State", match.state.name());
			v.func_74778_a("Outcome", match.outcome);
			v.func_74768_a("Round", match.capacity);
			v.func_74778_a("Winner", match.winner == null ? ""
					: match.winner.equals(match.a) ? "A" : match.winner.equals(match.b) ? "B" : "");
			bracket.add(v);
		}
		n.func_218657_a("Bracket", bracket);
		LoreChuninEventNetwork.sendSnapshot(player, n);
	}

	/**
	 * Sends a minimal view for an obligation from another event: waiting shows a locked
	 * DEPLOY_COUNTDOWN state, and false releases the player with phase NONE and CanAct set.
	 */
	private static void returnSnapshot(ServerPlayerEntity player,
	                                   LoreChuninEventSavedData.Event owningEvent,
	                                   boolean waiting) {
		if (owningEvent == null)
			return;
		net.minecraft.nbt.CompoundNBT n = new net.minecraft.nbt.CompoundNBT();
		n.func_186854_a("EventId", owningEvent.id);
		n.func_74768_a("Revision", owningEvent.revision);
		n.func_74778_a("Phase", waiting ? "DEPLOY_COUNTDOWN" : "NONE");
		n.func_74768_a("Seconds", 0);
		n.func_74768_a("TeamId", -1);
		n.func_74757_a("CanAct", !waiting);
		n.func_74757_a("MovementLocked", waiting);
		n.func_74778_a("Notice", waiting ? "Preparing your safe return..." : "");
		LoreChuninEventNetwork.sendSnapshot(player, n);
	}
}
