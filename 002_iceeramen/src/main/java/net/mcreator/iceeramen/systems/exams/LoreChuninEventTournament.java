/*
 * Runs the knockout stage of the event. begin turns every qualified, unremoved participant into a
 * shuffled bracket padded with byes, and tick then drives one current match at a time through
 * READY, ACTIVE, SUSPENDED and DONE. schedule takes the next playable match off the event queue.
 * When the queue runs dry, finishRound gathers the round's winners and either pairs them into a
 * half-size round or completes the event with a champion. resolve ends every queued match: it
 * sends both fighters back to the lobby, eliminates the loser and records placement payouts. State
 * changes bump e.revision and are followed by persist.
 */
package net.mcreator.iceeramen.systems.exams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.math.vector.Vector3d;

/** Shuffled randomized bracket, waiting room, promotion and payout outcomes. */
final class LoreChuninEventTournament {
	private LoreChuninEventTournament() {}

	/**
	 * Builds the first round. Each contender gets a lobby pendingReturn with resetOnReturn, the
	 * same pair that resolve sets after every match, and has eliminated cleared.
	 */
	static void begin(LoreChuninEventSavedData.Event e) {
		List<UUID> contenders = new ArrayList<>();
		for (LoreChuninEventSavedData.Participant p : e.players.values()) {
			if (p.qualified && !p.removed) {
				contenders.add(p.id);
				p.pendingReturn = lobbyPosition(p);
				p.resetOnReturn = true;
				p.eliminated = false;
			}
		}
		// Shuffling happens before padding, so only real entrants are randomized and the null byes
		// always sit at the tail of the list.
		Collections.shuffle(contenders);
		// entrants and promotionSlots come from the count before padding, so byes never widen the
		// promotion slots.
		e.entrants = contenders.size();
		e.promotionSlots = LoreChuninEventRules.promotionSlots(contenders.size());
		e.phase = LoreChuninEventSavedData.Phase.TOURNAMENT;
		e.remaining = 0L;
		e.revision++;
		e.notice = "Forest qualifiers: prepare for the 1v1 tournament.";
		if (contenders.isEmpty()) {
			LoreChuninEventService.complete(e, "No tournament entrants remain.");
			return;
		}
		// A sole qualifier is owed promotion but gets no payout or placement, because no match was
		// played.
		if (contenders.size() == 1) {
			e.players.get(contenders.get(0)).promotionOwed = true;
			LoreChuninEventService.complete(e,
					"The sole qualifier has earned lore Chunin. No unplayed tournament prize is awarded.");
			return;
		}
		e.roundCapacity = LoreChuninEventRules.bracketCapacity(contenders.size());
		// Pad the bracket with byes up to its capacity
		while (contenders.size() < e.roundCapacity) {
			contenders.add(null);
		}
		// initial=true pairs slot i with slot i + capacity/2, so the padding at the tail meets the
		// earliest shuffled entrants rather than each other.
		createRound(e, contenders, true);
		LoreChuninEventService.persist();
		LoreChuninEventService.snapshotAll();
	}

	/**
	 * Picks a grid cell from the id hash, with the sign bit masked so the remainder is never
	 * negative. For example, n=0 gives an offset of (-6, 0, -4), n=17 gives (0, 0, 0) and n=34
	 * gives (6, 0, 4), so several ids can share a cell.
	 */
	static Vector3d lobbyPosition(LoreChuninEventSavedData.Participant p) {
		// Spread participants over a 7x5 grid around the lobby
		int n = (p.id.hashCode() & Integer.MAX_VALUE) % 35;
		return LoreChuninEventService.TOURNAMENT_LOBBY.func_72441_c((n % 7 - 3) * 2.0, 0.0, (n / 7 - 2) * 2.0);
	}

	/**
	 * Adds roundCapacity/2 matches, each tagged with the current roundCapacity, which finishRound
	 * later uses to pick out this round. A pair with both sides present is queued. Any other pair
	 * is closed at once as a BYE whose winner is the present side, or null when both sides are
	 * empty.
	 */
	private static void createRound(LoreChuninEventSavedData.Event e, List<UUID> slots, boolean initial) {
		int matches = e.roundCapacity / 2;
		for (int i = 0; i < matches; i++) {
			// With capacity 8 and 5 entrants, the first round pairs (0,4), (1,5), (2,6) and (3,7),
			// so the padding slots 5 to 7 hand byes to entrants 1 to 3. Only entrants 0 and 4
			// fight. Later rounds pair neighbours 2i and 2i+1, which keeps winners in bracket
			// order.
			UUID left = slots.get(initial ? i : i * 2);
			UUID right = slots.get(initial ? i + matches : i * 2 + 1);
			LoreChuninEventSavedData.Match m = new LoreChuninEventSavedData.Match(UUID.randomUUID(), e.roundCapacity,
					left, right);
			e.matches.add(m);
			if (left != null && right != null)
				e.queue.add(m.id);
			else {
				m.state = LoreChuninEventSavedData.MatchState.DONE;
				m.winner = left == null ? right : left;
				m.outcome = "BYE";
			}
		}
	}

	/**
	 * Advances the current match by one step per call, and hands over to schedule when there is no
	 * match. READY and ACTIVE count down m.remaining, while SUSPENDED counts down each absent
	 * participant's duelGrace instead.
	 */
	static void tick(LoreChuninEventSavedData.Event e) {
		LoreChuninEventSavedData.Match m = e.match();
		if (m == null) {
			schedule(e);
			return;
		}
		switch (m.state) {
		case READY: {
			if (m.readyA && m.readyB)
				start(e, m);
			else {
				if (m.remaining > 0)
					m.remaining--;
				if (m.remaining == 0) {
					// schedule raises attempts each time the match is offered, so the first two
					// expired windows requeue it and the third resolves it. A lone ready side wins
					// the NO_SHOW; if neither side was ready, nobody wins.
					if (m.attempts >= 3)
						resolve(e, m, m.readyA && !m.readyB ? m.a : m.readyB && !m.readyA ? m.b : null, "NO_SHOW");
					else {
						m.state = LoreChuninEventSavedData.MatchState.QUEUED;
						m.readyA = false;
						m.readyB = false;
						// A requeued match goes to the end, so other waiting matches get their
						// window first.
						e.queue.add(m.id);
						e.currentMatch = null;
						e.revision++;
						LoreChuninEventService.persist();
						LoreChuninEventService.snapshotAll();
					}
				}
			}
			break;
		}
		case ACTIVE: {
			ServerPlayerEntity a = LoreChuninEventService.online(m.a);
			ServerPlayerEntity b = LoreChuninEventService.online(m.b);
			// A fighter who is no longer online pauses the fight instead of ending it.
			if (a == null || b == null)
				suspend(e, m, null);
			else if (!a.func_70089_S() || !b.func_70089_S()) {
				UUID w = a.func_70089_S() ? m.a : b.func_70089_S() ? m.b : null;
				if (a.func_110143_aJ() <= 0)
					a.func_70606_j(1f);
				if (b.func_110143_aJ() <= 0)
					b.func_70606_j(1f);
				resolve(e, m, w, "KNOCKOUT");
			} else {
				m.savedHealthA = a.func_110143_aJ();
				m.savedHealthB = b.func_110143_aJ();
				if (m.remaining > 0)
					m.remaining--;
				if (m.remaining == 0) {
					// A negative timeoutWinner result is a DRAW with no winner. A result of 0
					// gives m.a the TIMEOUT win, and any other value gives it to m.b.
					int r = LoreChuninEventRules.timeoutWinner(a.func_110143_aJ(), a.func_110138_aP(),
							b.func_110143_aJ(), b.func_110138_aP());
					resolve(e, m, r < 0 ? null : r == 0 ? m.a : m.b, r < 0 ? "DRAW" : "TIMEOUT");
				}
			}
			break;
		}
		case SUSPENDED: {
			ServerPlayerEntity a = LoreChuninEventService.online(m.a);
			ServerPlayerEntity b = LoreChuninEventService.online(m.b);
			LoreChuninEventSavedData.Participant pa = e.players.get(m.a), pb = e.players.get(m.b);
			// Grace is spent only by a side that is offline, and it is stored on the participant
			// rather than the match. Time used in one disconnect therefore carries over to a later
			// one in the same match. One expiry forfeits the match to the other side, two expiries
			// leave no winner, and with both sides online resume is retried on each tick until it
			// succeeds.
			if (a == null && pa.duelGrace > 0)
				pa.duelGrace--;
			if (b == null && pb.duelGrace > 0)
				pb.duelGrace--;
			boolean aExpired = a == null && pa.duelGrace == 0;
			boolean bExpired = b == null && pb.duelGrace == 0;
			if (aExpired || bExpired)
				resolve(e, m, aExpired && bExpired ? null : aExpired ? m.b : m.a, "FORFEIT");
			else if (a != null && b != null)
				resume(e, m, a, b);
			break;
		}
		case DONE: {
			e.currentMatch = null;
			LoreChuninEventService.persist();
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Pops ids from the front of the queue until one names an existing match that is not DONE;
	 * stale or finished ids are dropped. That match gets a fresh ready window of 600, and attempts
	 * is raised before the notice is built, so the first offer reads attempt 1/3. An empty queue
	 * may mean the round is over, so finishRound is tried.
	 */
	private static void schedule(LoreChuninEventSavedData.Event e) {
		while (!e.queue.isEmpty()) {
			UUID id = e.queue.remove(0);
			LoreChuninEventSavedData.Match m = e.matches.stream().filter(x -> x.id.equals(id)).findFirst().orElse(null);
			if (m != null && m.state != LoreChuninEventSavedData.MatchState.DONE) {
				m.state = LoreChuninEventSavedData.MatchState.READY;
				m.readyA = false;
				m.readyB = false;
				m.remaining = 600L;
				m.attempts++;
				e.currentMatch = m.id;
				e.revision++;
				m.windowRevision = e.revision;
				// Both sides get 1200 of duelGrace only the first time a match is offered, so a
				// requeued match does not refill it.
				if (!m.graceInitialized) {
					e.players.get(m.a).duelGrace = 1200L;
					e.players.get(m.b).duelGrace = 1200L;
					m.graceInitialized = true;
				}
				e.notice = "Ready up: " + e.players.get(m.a).name + " vs " + e.players.get(m.b).name + " (attempt "
						+ m.attempts + "/3).";
				LoreChuninEventService.persist();
				LoreChuninEventService.snapshotAll();
				return;
			}
		}
		finishRound(e);
	}

	/**
	 * Looks only at matches whose capacity equals the current roundCapacity, and returns without
	 * any change while one of them is unfinished. Null winners stay in the list as placeholders so
	 * the next round's 2i/2i+1 pairing keeps its shape. played counts only non-null winners, and
	 * BYE winners are included.
	 */
	private static void finishRound(LoreChuninEventSavedData.Event e) {
		List<UUID> winners = new ArrayList<>();
		int played = 0;
		for (LoreChuninEventSavedData.Match m : e.matches) {
			if (m.capacity != e.roundCapacity)
				continue;
			if (m.state != LoreChuninEventSavedData.MatchState.DONE)
				return;
			winners.add(m.winner);
			if (m.winner != null)
				played++;
		}
		// When the remaining winners fit within the promotion slots, all of them are owed
		// promotion even if play continues. For example, with 4 slots and 3 winners left, all 3
		// are flagged.
		if (played <= e.promotionSlots)
			for (UUID id : winners)
				if (id != null)
					e.players.get(id).promotionOwed = true;
		// The event ends after the capacity-2 round or after a round with no winner. A champion
		// exists only when exactly one winner remains, so a drawn final leaves no champion.
		if (e.roundCapacity == 2 || played == 0) {
			UUID champion = played == 1 ? firstNonNull(winners) : null;
			if (champion != null) {
				LoreChuninEventSavedData.Participant p = e.players.get(champion);
				p.promotionOwed = true;
				p.payout = 30000L;
				p.placement = "champion";
			}
			LoreChuninEventService.complete(e,
					champion == null ? "Tournament ended with no champion."
							: e.players.get(champion).name + " wins the Chunin tournament!");
			return;
		}
		// Halving the capacity tags the new matches, so the next finishRound sees only them.
		e.roundCapacity /= 2;
		createRound(e, winners, false);
		e.revision++;
		e.notice = "Tournament advances to the next round.";
		LoreChuninEventService.persist();
		LoreChuninEventService.snapshotAll();
	}

	private static UUID firstNonNull(List<UUID> ids) {
		for (UUID id : ids)
			if (id != null)
				return id;
		return null;
	}

	/**
	 * Called on each READY tick while both ready flags are set. Every early return leaves the
	 * match READY, so the next tick runs the whole sequence again, including the combat reset.
	 */
	private static void start(LoreChuninEventSavedData.Event e, LoreChuninEventSavedData.Match m) {
		ServerPlayerEntity a = LoreChuninEventService.online(m.a);
		ServerPlayerEntity b = LoreChuninEventService.online(m.b);
		if (a == null || b == null || !a.func_70089_S() || !b.func_70089_S()
				|| a.field_70170_p != LoreChuninEventService.world() || b.field_70170_p != LoreChuninEventService.world()) {
			// A side that is offline, fails func_70089_S or is in another world loses its ready
			// flag. The other side keeps its flag only if it passes the same checks.
			m.readyA = a != null && a.func_70089_S() && a.field_70170_p == LoreChuninEventService.world() && m.readyA;
			m.readyB = b != null && b.func_70089_S() && b.field_70170_p == LoreChuninEventService.world() && m.readyB;
			return;
		}
		// A fighter who still has a pendingReturn is waited for rather than moved.
		if (e.players.get(m.a).pendingReturn != null || e.players.get(m.b).pendingReturn != null)
			return;
		Vector3d pa = LoreChuninEventPlacement.safeNear(LoreChuninEventService.world(), LoreChuninEventService.DUEL_A,
				false);
		Vector3d pb = LoreChuninEventPlacement.safeNear(LoreChuninEventService.world(), LoreChuninEventService.DUEL_B,
				false);
		if (pa == null || pb == null) {
			e.notice = "Preparing safe duel positions...";
			return;
		}
		LoreChuninExamCombatReset.reset(a);
		LoreChuninExamCombatReset.reset(b);
		LoreChuninEventService.move(a, pa, -90f);
		LoreChuninEventService.move(b, pb, 90f);
		// If either player ends more than 1.0 from its target by func_72436_e, the fight is not
		// started.
		if (a.func_213303_ch().func_72436_e(pa) > 1.0 || b.func_213303_ch().func_72436_e(pb) > 1.0)
			return;
		e.players.get(m.a).last = pa;
		e.players.get(m.b).last = pb;
		m.state = LoreChuninEventSavedData.MatchState.ACTIVE;
		// This count is decremented once per ACTIVE tick until it reaches 0 and forces a timeout
		// decision.
		m.remaining = 8_400L;
		e.revision++;
		e.notice = "Fight: " + e.players.get(m.a).name + " vs " + e.players.get(m.b).name;
		LoreChuninEventService.persist();
		LoreChuninEventService.snapshotAll();
	}

	/**
	 * Only an ACTIVE fight that involves the leaving player is paused. The departing entity is
	 * passed along so its state can still be captured.
	 */
	static void onLogout(LoreChuninEventSavedData.Event e, ServerPlayerEntity p) {
		LoreChuninEventSavedData.Match m = e.match();
		if (m != null && m.state == LoreChuninEventSavedData.MatchState.ACTIVE && m.involves(p.func_110124_au()))
			suspend(e, m, p);
	}

	/**
	 * Each side that can be found has its pause state and position saved under ExamPosition. A
	 * side that can't be found keeps whatever pauseA or pauseB it already held.
	 */
	private static void suspend(LoreChuninEventSavedData.Event e, LoreChuninEventSavedData.Match m, ServerPlayerEntity departed) {
		m.state = LoreChuninEventSavedData.MatchState.SUSPENDED;
		ServerPlayerEntity a = departed != null && departed.func_110124_au().equals(m.a) ? departed
				: LoreChuninEventService.online(m.a);
		ServerPlayerEntity b = departed != null && departed.func_110124_au().equals(m.b) ? departed
				: LoreChuninEventService.online(m.b);
		if (a != null) {
			m.pauseA = LoreChuninExamCombatReset.capturePause(a);
			LoreChuninEventSavedData.putVector(m.pauseA, "ExamPosition", a.func_213303_ch());
		}
		if (b != null) {
			m.pauseB = LoreChuninExamCombatReset.capturePause(b);
			LoreChuninEventSavedData.putVector(m.pauseB, "ExamPosition", b.func_213303_ch());
		}
		e.revision++;
		e.notice = "Fight paused for reconnect grace.";
		LoreChuninEventService.persist();
		LoreChuninEventService.snapshotAll();
	}

	/**
	 * Each fighter goes to its saved spot if resumePosition accepts it, or else near its duel
	 * spawn. The pause state is restored only once both fighters are in the event world within 1.0
	 * of their targets. Any failed step leaves the match SUSPENDED for another try on the next
	 * tick.
	 */
	private static void resume(LoreChuninEventSavedData.Event e, LoreChuninEventSavedData.Match m, ServerPlayerEntity a, ServerPlayerEntity b) {
		if (!a.func_70089_S() || !b.func_70089_S())
			return;
		Vector3d pa = LoreChuninEventSavedData.vector(m.pauseA, "ExamPosition");
		Vector3d pb = LoreChuninEventSavedData.vector(m.pauseB, "ExamPosition");
		pa = resumePosition(pa, LoreChuninEventService.DUEL_A);
		pb = resumePosition(pb, LoreChuninEventService.DUEL_B);
		if (pa == null || pb == null) {
			e.notice = "Preparing safe fight resume positions...";
			return;
		}
		LoreChuninEventService.move(a, pa, a.field_70177_z);
		LoreChuninEventService.move(b, pb, b.field_70177_z);
		if (a.field_70170_p != LoreChuninEventService.world() || b.field_70170_p != LoreChuninEventService.world()
				|| a.func_213303_ch().func_72436_e(pa) > 1.0 || b.func_213303_ch().func_72436_e(pb) > 1.0)
			return;
		if (!m.pauseA.isEmpty())
			LoreChuninExamCombatReset.restorePause(a, m.pauseA);
		if (!m.pauseB.isEmpty())
			LoreChuninExamCombatReset.restorePause(b, m.pauseB);
		e.players.get(m.a).last = a.func_213303_ch();
		e.players.get(m.b).last = b.func_213303_ch();
		m.state = LoreChuninEventSavedData.MatchState.ACTIVE;
		e.revision++;
		e.notice = "Both fighters returned. Fight resumed.";
		LoreChuninEventService.persist();
		LoreChuninEventService.snapshotAll();
	}

	/**
	 * For example, a safe spot with x of -5030 is 62 from -4968, which exceeds 55, so the fallback
	 * is used. Returns null when neither spot yields a safe position, and callers then wait and
	 * retry.
	 */
	private static Vector3d resumePosition(Vector3d saved, Vector3d fallback) {
		Vector3d safeSaved = saved == null ? null
				: LoreChuninEventPlacement.safeNear(LoreChuninEventService.world(), saved, false);
		// Only reuse the saved spot if it is still inside the arena bounds
		if (safeSaved != null && Math.abs(safeSaved.field_72450_a + 4968.0) <= 55.0
				&& Math.abs(safeSaved.field_72449_c - 5812.0) <= 45.0
				&& safeSaved.field_72448_b >= 65.0 && safeSaved.field_72448_b < 256.0)
			return safeSaved;
		return LoreChuninEventPlacement.safeNear(LoreChuninEventService.world(), fallback, false);
	}

	/**
	 * Ignores a match that is already DONE, so a second call can't overwrite its result. Each
	 * present side returns to the lobby with a reset. Every side that isn't the winner is
	 * eliminated, so a null winner eliminates both.
	 */
	static void resolve(LoreChuninEventSavedData.Event e, LoreChuninEventSavedData.Match m, UUID winner, String outcome) {
		if (m.state == LoreChuninEventSavedData.MatchState.DONE)
			return;
		m.state = LoreChuninEventSavedData.MatchState.DONE;
		m.winner = winner;
		m.outcome = outcome;
		// Only losers of decided KNOCKOUT or TIMEOUT fights in rounds of capacity 4 or less are
		// paid. The final pays 10000 as runner_up, and other such rounds pay 5000 as semifinalist.
		// NO_SHOW, FORFEIT and DRAW losses earn nothing.
		boolean getsPlacement = winner != null && ("KNOCKOUT".equals(outcome) || "TIMEOUT".equals(outcome));
		for (UUID id : new UUID[] { m.a, m.b }) {
			if (id == null)
				continue;
			LoreChuninEventSavedData.Participant p = e.players.get(id);
			p.pendingReturn = lobbyPosition(p);
			p.resetOnReturn = true;
			if (!id.equals(winner)) {
				p.eliminated = true;
				if (getsPlacement && m.capacity <= 4) {
					p.payout = m.capacity == 2 ? 10_000L : 5_000L;
					p.placement = m.capacity == 2 ? "runner_up" : "semifinalist";
				}
			}
		}
		e.currentMatch = null;
		e.revision++;
		e.notice = winner == null ? "Both fighters are eliminated."
				: e.players.get(winner).name + " advances (" + outcome.toLowerCase() + ").";
		LoreChuninEventService.persist();
		LoreChuninEventService.broadcast(e.notice);
		LoreChuninEventService.snapshotAll();
	}
}
