package net.mcreator.iceeramen.systems.dungeons.run;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

/**
 * Pre-travel consent for a party: the leader opens a check, the other members ready up inside a timer, and
 * the party only travels when everyone is ready, still online and not busy. All pure state + time arithmetic,
 * no Minecraft types in the decision logic.
 */
public final class DungeonReadyCheck {

	/**
	 * 1200 ticks is 60 seconds at 20 ticks per second. The countdown is 100 ticks, or 5 seconds.
	 */
	public static final long CHECK_TICKS = 20L * 60;
	public static final long COUNTDOWN_TICKS = 20L * 5;

	public enum Phase { WAITING, COUNTDOWN, GO, CANCELLED }

	public final UUID leader;
	public final String dungeonId;
	public final DungeonNetwork.Difficulty difficulty;
	private final Set<UUID> members;
	private final Set<UUID> ready = new LinkedHashSet<>();
	private final long deadline;
	private long countdownEnd = -1L;
	private Phase phase = Phase.WAITING;
	private String cancelReason = "";

	public DungeonReadyCheck(UUID leader, Collection<UUID> members, String dungeonId,
			DungeonNetwork.Difficulty difficulty, long now) {
		if (leader == null || members == null || !members.contains(leader)) {
			throw new IllegalArgumentException("A ready check needs its leader among the members.");
		}
		this.leader = leader;
		this.members = Collections.unmodifiableSet(new LinkedHashSet<>(members));
		this.dungeonId = dungeonId;
		this.difficulty = difficulty;
		this.deadline = now + CHECK_TICKS;
		// This must run after members is assigned. For a one-member party it moves straight to
		// COUNTDOWN.
		markReady(leader, now); // starting the check is consent
	}

	public Set<UUID> members() { return members; }

	public boolean isMember(UUID playerId) { return members.contains(playerId); }

	/** True once the player has readied up (or is the starter). */
	public boolean isReady(UUID playerId) { return ready.contains(playerId); }

	public Phase phase() { return phase; }

	public String cancelReason() { return cancelReason; }

	public boolean isOpen() { return phase == Phase.WAITING || phase == Phase.COUNTDOWN; }

	public int secondsLeft(long now) {
		if (phase == Phase.WAITING) {
			// Rounds up to whole seconds at 20 ticks each: 21 ticks left gives (21 + 19) / 20 = 2.
			// Past the deadline it clamps to 0.
			return (int) Math.max(0, (deadline - now + 19) / 20);
		}
		return 0;
	}

	public int countdown(long now) {
		if (phase == Phase.COUNTDOWN) {
			return (int) Math.max(0, (countdownEnd - now + 19) / 20);
		}
		return 0;
	}

	public boolean markReady(UUID playerId, long now) {
		// A repeat ready, a non-member, or any call outside WAITING returns false and changes
		// nothing.
		if (phase != Phase.WAITING || !members.contains(playerId) || !ready.add(playerId)) {
			return false;
		}
		if (ready.size() == members.size()) {
			phase = Phase.COUNTDOWN;
			countdownEnd = now + COUNTDOWN_TICKS;
		}
		return true;
	}

	public void cancel(String reason) {
		// Only open checks change, so GO and the first cancel reason are never overwritten.
		if (isOpen()) {
			phase = Phase.CANCELLED;
			cancelReason = reason == null ? "" : reason;
		}
	}

	/**
	 * Advances the check: cancels it if the online members no longer match or one went busy, times out
	 * unready checks, and moves to GO once the countdown elapses.
	 *
	 * @param onlineMembers the members currently on the server
	 * @param busyProbe returns a non null reason string if that member may not travel now
	 */
	public Phase tick(long now, Collection<UUID> onlineMembers, Function<UUID, String> busyProbe,
			Function<UUID, String> nameOf) {
		if (!isOpen()) {
			return phase;
		}
		// Compared as sets: order is ignored, but a missing or extra player cancels.
		if (onlineMembers == null || !new LinkedHashSet<>(onlineMembers).equals(members)) {
			cancel("The party changed.");
			return phase;
		}
		// Busy checks also run during COUNTDOWN, so a member going busy still cancels in the last
		// seconds.
		for (UUID member : members) {
			String reason = busyProbe == null ? null : busyProbe.apply(member);
			if (reason != null) {
				cancel(nameOf.apply(member) + " became busy: " + reason);
				return phase;
			}
		}
		// The timeout applies only while waiting. Once everyone is ready, the countdown ignores
		// the deadline.
		if (phase == Phase.WAITING && now >= deadline) {
			List<String> missing = new ArrayList<>();
			for (UUID member : members) {
				if (!ready.contains(member)) {
					missing.add(nameOf.apply(member));
				}
			}
			cancel("The ready check timed out (" + String.join(", ", missing) + " not ready).");
			return phase;
		}
		if (phase == Phase.COUNTDOWN && now >= countdownEnd) {
			phase = Phase.GO;
		}
		return phase;
	}
}
