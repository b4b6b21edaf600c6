/*
 * Holds a client-side dungeon state tag and a bounded FIFO queue of reward tags. acceptState
 * replaces the state, acceptReward appends a reward, and reset empties both. Each of these bumps
 * revision and runs every listener through fire. Readers use state, pollReward and peekReward,
 * which return func_74737_b results of the held tags.
 */
package net.mcreator.iceeramen.client.dungeon;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundNBT;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Client-only dungeon state mirrored from the server. Rewards without a run token, or with the run token of an
 * already queued reward, are ignored.
 */
@OnlyIn(Dist.CLIENT)
public final class DungeonClientState {
	/**
	 * At the cap the oldest rewards are dropped first. With 8 queued, a ninth removes the head
	 * before it is appended.
	 */
	private static final int MAX_QUEUED_REWARDS = 8;
	private static CompoundNBT state = new CompoundNBT();
	private static int revision;
	private static final Deque<CompoundNBT> REWARDS = new ArrayDeque<>();
	/**
	 * Copy-on-write lets a listener add or remove listeners while fire is iterating.
	 */
	private static final List<Runnable> LISTENERS = new CopyOnWriteArrayList<>();

	private DungeonClientState() {
	}

	public static CompoundNBT state() {
		return state.func_74737_b();
	}

	public static int revision() {
		return revision;
	}

	public static boolean hasState() {
		return !state.isEmpty();
	}

	public static void addListener(Runnable listener) {
		if (listener != null && !LISTENERS.contains(listener))
			LISTENERS.add(listener);
	}

	public static void removeListener(Runnable listener) {
		LISTENERS.remove(listener);
	}

	@Nullable
	public static CompoundNBT pollReward() {
		CompoundNBT next = REWARDS.pollFirst();
		return next == null ? null : next.func_74737_b();
	}

	@Nullable
	public static CompoundNBT peekReward() {
		CompoundNBT next = REWARDS.peekFirst();
		return next == null ? null : next.func_74737_b();
	}

	public static void acceptState(CompoundNBT snapshot) {
		state = snapshot == null ? new CompoundNBT() : snapshot.func_74737_b();
		revision++;
		fire();
	}

	public static void acceptReward(CompoundNBT reward) {
		// The duplicate check only compares against rewards still in the queue. A runToken that
		// has already been polled out can be queued again.
		if (reward == null || reward.func_74779_i("runToken").isEmpty())
			return;
		for (CompoundNBT queued : REWARDS)
			if (queued.func_74779_i("runToken").equals(reward.func_74779_i("runToken")))
				return;
		while (REWARDS.size() >= MAX_QUEUED_REWARDS)
			REWARDS.pollFirst();
		REWARDS.addLast(reward.func_74737_b());
		revision++;
		fire();
	}

	public static void reset() {
		state = new CompoundNBT();
		REWARDS.clear();
		revision++;
		fire();
	}

	/**
	 * A listener that throws a RuntimeException is skipped so the later listeners still run.
	 */
	private static void fire() {
		for (Runnable listener : LISTENERS)
			try {
				listener.run();
			} catch (RuntimeException ignored) {
			}
	}
}
