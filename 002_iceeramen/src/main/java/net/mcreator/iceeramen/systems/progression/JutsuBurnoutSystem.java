/*
 * Limits how quickly a player can chain normal-slot jutsu: FREE_CASTS casts in a burst are free,
 * after which a lockout starts, and each attempt made during a lockout lengthens it. Callers run
 * tryBeginCast before a cast and recordSuccessfulCast after it succeeds; both load a State from
 * the player's persistent data, advance it to the current tick, write it back and send the
 * resulting snapshot to the client. createSnapshot reads the same data without recording a cast,
 * and clear removes it. Tracking is skipped for slots that aren't normal slots and while the
 * cooldown-disabling game rule is on.
 */
package net.mcreator.iceeramen.systems.progression;

import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.text.StringTextComponent;

public final class JutsuBurnoutSystem {
	public static final int FREE_CASTS = 2;
	public static final int BASE_DELAY_TICKS = 20;
	public static final int DELAY_STEP_TICKS = 10;
	public static final int MAX_DELAY_TICKS = 60;
	public static final int IDLE_RESET_TICKS = 20;

	private static final String ROOT_KEY = "iceeramen_jutsu_burnout";
	private static final String RECENT_CASTS_KEY = "recent_casts";
	private static final String DELAY_TICKS_KEY = "delay_ticks";
	private static final String NEXT_ALLOWED_TICK_KEY = "next_allowed_tick";
	private static final String LAST_ACTIVITY_TICK_KEY = "last_activity_tick";
	private static final String LAST_SUCCESS_TICK_KEY = "last_success_tick";
	private static final String BLOCKED_PULSE_TICK_KEY = "blocked_pulse_tick";

	private JutsuBurnoutSystem() {
	}

	public static boolean shouldTrackSlot(int slot) {
		return ShinobiBuildSystem.isNormalSlot(slot);
	}

	/**
	 * Returns true with no state change when tracking doesn't apply. Trace: successes at ticks 100
	 * and 110 set nextAllowedTick to 130; an attempt at 120 is blocked, raising delayTicks to 30
	 * and nextAllowedTick to 150, and the player is told to wait getSeconds(30) = 2s.
	 */
	public static boolean tryBeginCast(ServerPlayerEntity player, int slot) {
		if (!shouldTrack(player, slot))
			return true;

		long now = getGameTime(player);
		CompoundNBT root = getRoot(player, true);
		State state = State.fromNbt(root);
		state.refresh(now);
		if (!state.isBlocked(now)) {
			state.write(root);
			sync(player, state.snapshot(now));
			return true;
		}

		state.blockedAttempt(now);
		state.write(root);
		StateSnapshot snapshot = state.snapshot(now);
		sync(player, snapshot);
		player.func_146105_b(new StringTextComponent("Jutsu burnout: wait " + getSeconds(snapshot.remainingTicks) + "s."), false);
		return false;
	}

	/**
	 * Each success sets delayTicks back to BASE_DELAY_TICKS, so penalties from earlier blocked
	 * attempts don't carry into the next lockout.
	 */
	public static void recordSuccessfulCast(ServerPlayerEntity player, int slot) {
		if (!shouldTrack(player, slot))
			return;

		long now = getGameTime(player);
		CompoundNBT root = getRoot(player, true);
		State state = State.fromNbt(root);
		state.recordSuccess(now);
		state.write(root);
		sync(player, state.snapshot(now));
	}

	/**
	 * Does nothing when no burnout data exists; otherwise removes it and syncs the same values
	 * StateSnapshot.ready() holds.
	 */
	public static void clear(ServerPlayerEntity player) {
		if (player == null)
			return;
		CompoundNBT persistent = player.getPersistentData();
		if (!persistent.func_74764_b(ROOT_KEY))
			return;
		persistent.func_82580_o(ROOT_KEY);
		IceeMenuNetwork.sendJutsuBurnoutState(player, 0, 0, FREE_CASTS, 0, 0L);
	}

	/**
	 * The refreshed state is written back, so an expired burst noticed here is also cleared in
	 * persistent data; a null player, no world, the rule being on, or no stored data all report
	 * the ready state.
	 */
	public static CompoundNBT createSnapshot(ServerPlayerEntity player) {
		CompoundNBT snapshot = new CompoundNBT();
		if (player == null || player.field_70170_p == null || JutsuCooldownGameRules.areJutsuCooldownsDisabled(player)) {
			putSnapshot(snapshot, StateSnapshot.ready());
			return snapshot;
		}

		CompoundNBT root = getRoot(player, false);
		if (root == null) {
			putSnapshot(snapshot, StateSnapshot.ready());
			return snapshot;
		}

		long now = getGameTime(player);
		State state = State.fromNbt(root);
		state.refresh(now);
		state.write(root);
		putSnapshot(snapshot, state.snapshot(now));
		return snapshot;
	}

	private static boolean shouldTrack(ServerPlayerEntity player, int slot) {
		return player != null && player.field_70170_p != null && shouldTrackSlot(slot) && !JutsuCooldownGameRules.areJutsuCooldownsDisabled(player);
	}

	/**
	 * With create false a missing root gives null, so read-only callers add no empty entry. With
	 * create true the compound is stored back under ROOT_KEY so that State.write into it reaches
	 * the persistent data.
	 */
	private static CompoundNBT getRoot(ServerPlayerEntity player, boolean create) {
		if (player == null)
			return null;
		CompoundNBT persistent = player.getPersistentData();
		if (!persistent.func_74764_b(ROOT_KEY) && !create)
			return null;
		CompoundNBT root = persistent.func_74775_l(ROOT_KEY);
		if (create)
			persistent.func_218657_a(ROOT_KEY, root);
		return root;
	}

	private static long getGameTime(ServerPlayerEntity player) {
		return player != null && player.field_70170_p != null ? player.field_70170_p.func_82737_E() : 0L;
	}

	/**
	 * Divides by 20 and rounds up, with a floor of 1: 30 ticks gives 2, 0 ticks gives 1.
	 */
	private static int getSeconds(int ticks) {
		return Math.max(1, (int) Math.ceil(Math.max(0, ticks) / 20.0));
	}

	private static void sync(ServerPlayerEntity player, StateSnapshot snapshot) {
		if (player == null || snapshot == null)
			return;
		IceeMenuNetwork.sendJutsuBurnoutState(player, snapshot.remainingTicks, snapshot.totalTicks, snapshot.freeCastsRemaining,
				snapshot.delayTicks, snapshot.blockedPulseTick);
	}

	/**
	 * Clamps every value again, so the NBT form never carries negatives or more than FREE_CASTS
	 * free casts.
	 */
	private static void putSnapshot(CompoundNBT nbt, StateSnapshot snapshot) {
		nbt.func_74768_a("remaining_ticks", Math.max(0, snapshot.remainingTicks));
		nbt.func_74768_a("total_ticks", Math.max(0, snapshot.totalTicks));
		nbt.func_74768_a("free_casts_remaining", Math.max(0, Math.min(FREE_CASTS, snapshot.freeCastsRemaining)));
		nbt.func_74768_a("delay_ticks", Math.max(0, snapshot.delayTicks));
		nbt.func_74772_a("blocked_pulse_tick", Math.max(0L, snapshot.blockedPulseTick));
	}

	/**
	 * Mutable working copy of one player's burnout data; the long fields hold game-time ticks, and
	 * a nextAllowedTick of 0 means no lockout is pending.
	 */
	public static final class State {
		private int recentCasts;
		private int delayTicks;
		private long nextAllowedTick;
		private long lastActivityTick;
		private long lastSuccessTick;
		private long blockedPulseTick;

		public static State fromNbt(CompoundNBT nbt) {
			State state = new State();
			if (nbt == null)
				return state;
			// Loaded values are clamped, so out-of-range stored data falls back into 0..FREE_CASTS
			// casts and 0..MAX_DELAY_TICKS delay.
			state.recentCasts = clamp(nbt.func_74762_e(RECENT_CASTS_KEY), 0, FREE_CASTS);
			state.delayTicks = clamp(nbt.func_74762_e(DELAY_TICKS_KEY), 0, MAX_DELAY_TICKS);
			state.nextAllowedTick = Math.max(0L, nbt.func_74763_f(NEXT_ALLOWED_TICK_KEY));
			state.lastActivityTick = Math.max(0L, nbt.func_74763_f(LAST_ACTIVITY_TICK_KEY));
			state.lastSuccessTick = Math.max(0L, nbt.func_74763_f(LAST_SUCCESS_TICK_KEY));
			state.blockedPulseTick = Math.max(0L, nbt.func_74763_f(BLOCKED_PULSE_TICK_KEY));
			return state;
		}

		public void write(CompoundNBT nbt) {
			if (nbt == null)
				return;
			nbt.func_74768_a(RECENT_CASTS_KEY, recentCasts);
			nbt.func_74768_a(DELAY_TICKS_KEY, delayTicks);
			nbt.func_74772_a(NEXT_ALLOWED_TICK_KEY, nextAllowedTick);
			nbt.func_74772_a(LAST_ACTIVITY_TICK_KEY, lastActivityTick);
			nbt.func_74772_a(LAST_SUCCESS_TICK_KEY, lastSuccessTick);
			nbt.func_74772_a(BLOCKED_PULSE_TICK_KEY, blockedPulseTick);
		}

		/**
		 * Refreshing first lets an idle gap wipe the old burst before this cast counts. The
		 * lockout starts only when this cast reaches FREE_CASTS: at tick 110 after one earlier
		 * cast, nextAllowedTick becomes 110 + 20 = 130.
		 */
		public void recordSuccess(long now) {
			refresh(now);
			lastActivityTick = Math.max(0L, now);
			lastSuccessTick = Math.max(0L, now);
			delayTicks = BASE_DELAY_TICKS;
			recentCasts = clamp(recentCasts + 1, 0, FREE_CASTS);
			nextAllowedTick = recentCasts >= FREE_CASTS ? Math.max(0L, now) + delayTicks : 0L;
		}

		/**
		 * Starts from BASE_DELAY_TICKS when no delay is stored and adds DELAY_STEP_TICKS per
		 * attempt, capped at MAX_DELAY_TICKS: 20 becomes 30, 40, 50, then stays at 60. The lockout
		 * restarts from now and free casts are forced to zero.
		 */
		public void blockedAttempt(long now) {
			int currentDelay = delayTicks <= 0 ? BASE_DELAY_TICKS : delayTicks;
			delayTicks = clamp(currentDelay + DELAY_STEP_TICKS, BASE_DELAY_TICKS, MAX_DELAY_TICKS);
			lastActivityTick = Math.max(0L, now);
			nextAllowedTick = Math.max(0L, now) + delayTicks;
			blockedPulseTick = Math.max(0L, now);
			recentCasts = FREE_CASTS;
		}

		public boolean isBlocked(long now) {
			refresh(now);
			return remainingTicks(now) > 0;
		}

		/**
		 * Capping at Integer.MAX_VALUE keeps a far-future nextAllowedTick from overflowing the int
		 * cast.
		 */
		public int remainingTicks(long now) {
			long remaining = nextAllowedTick - Math.max(0L, now);
			if (remaining <= 0L)
				return 0;
			return remaining > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) remaining;
		}

		public StateSnapshot snapshot(long now) {
			refresh(now);
			int remaining = remainingTicks(now);
			// total is never shorter than remaining, and delay shows 0 only while free casts
			// remain with no lockout running. Right after the second cast at 110 this gives
			// remaining 20, total 20, free casts 0, delay 20.
			int total = remaining > 0 ? Math.max(remaining, delayTicks <= 0 ? BASE_DELAY_TICKS : delayTicks) : 0;
			int delay = recentCasts < FREE_CASTS && remaining <= 0 ? 0 : Math.max(BASE_DELAY_TICKS, delayTicks);
			return new StateSnapshot(remaining, total, Math.max(0, FREE_CASTS - recentCasts), delay, blockedPulseTick);
		}

		// Clears the burst once the lockout has passed and the player has been idle long enough.
		private void refresh(long now) {
			now = Math.max(0L, now);
			// During a lockout the burst clears only once now has reached nextAllowedTick and
			// IDLE_RESET_TICKS have passed since the last activity; a lockout ending at 130 after
			// activity at 110 clears at tick 130.
			if (nextAllowedTick > 0L) {
				if (now < nextAllowedTick || now - lastActivityTick < IDLE_RESET_TICKS)
					return;
				resetBurst();
				return;
			}

			// Without a lockout, a partial burst expires IDLE_RESET_TICKS after the last success:
			// a single cast at 100 is forgotten from tick 120.
			if (recentCasts <= 0 || now - lastSuccessTick < IDLE_RESET_TICKS)
				return;
			resetBurst();
		}

		/**
		 * blockedPulseTick is left alone, so the client still receives the tick of the last
		 * blocked attempt after a reset.
		 */
		private void resetBurst() {
			recentCasts = 0;
			delayTicks = 0;
			nextAllowedTick = 0L;
			lastActivityTick = 0L;
			lastSuccessTick = 0L;
		}

		private static int clamp(int value, int min, int max) {
			return Math.max(min, Math.min(max, value));
		}
	}

	/**
	 * Immutable values sent to the client; the constructor clamps them the same way putSnapshot
	 * does.
	 */
	public static final class StateSnapshot {
		public final int remainingTicks;
		public final int totalTicks;
		public final int freeCastsRemaining;
		public final int delayTicks;
		public final long blockedPulseTick;

		private StateSnapshot(int remainingTicks, int totalTicks, int freeCastsRemaining, int delayTicks, long blockedPulseTick) {
			this.remainingTicks = Math.max(0, remainingTicks);
			this.totalTicks = Math.max(0, totalTicks);
			this.freeCastsRemaining = Math.max(0, Math.min(FREE_CASTS, freeCastsRemaining));
			this.delayTicks = Math.max(0, delayTicks);
			this.blockedPulseTick = Math.max(0L, blockedPulseTick);
		}

		public static StateSnapshot ready() {
			return new StateSnapshot(0, 0, FREE_CASTS, 0, 0L);
		}
	}
}
