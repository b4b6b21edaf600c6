/*
 * Decides the white snake's behaviour state each tick from its current state, the time spent in it
 * and a set of sensed inputs, and maps each state to the animation clip, loop, rate, blend and
 * reverse it should play. Callers fill an Inputs object, call next, and build the matching
 * animation from the returned state's settings. BURROW reuses the emerge clip played in reverse.
 */
package net.mcreator.iceeramen.systems.jutsu;

public final class WhiteSnakeBrain {
	public enum State {
		EMERGE(WhiteSnakeAnim.EMERGE, false), IDLE(WhiteSnakeAnim.IDLE, true),
		CHASE(WhiteSnakeAnim.SLITHER, true), STRIKE(WhiteSnakeAnim.STRIKE, false),
		COIL(WhiteSnakeAnim.BITE_HOLD, true), RECOVER(WhiteSnakeAnim.IDLE, true),
		STUNNED(WhiteSnakeAnim.IDLE, true), BURROW(WhiteSnakeAnim.EMERGE, false),
		DYING(WhiteSnakeAnim.DEATH, false);

		public final String clip;
		public final boolean loop;

		State(String clip, boolean loop) {
			this.clip = clip;
			this.loop = loop;
		}

		public boolean reverse() { return this == BURROW; }

		/** Slither phase follows distance; discrete actions use elapsed time. */
		public boolean groundLocked() { return this == CHASE; }

		public float rate() { return this == STUNNED ? 0.30F : 1F; }

		/**
		 * For a 20-tick clip, EMERGE becomes hittable from age 8 and BURROW stays hittable below
		 * age 10.
		 */
		public boolean vulnerable(int age, int clipTicks) {
			if (this == DYING)
				return false;
			if (this == EMERGE)
				return age >= clipTicks * 2 / 5;
			if (this == BURROW)
				return age < clipTicks / 2;
			return true;
		}

		public boolean moves() { return this == CHASE; }

		public int blendTicks() {
			switch (this) {
			case STRIKE:
			case DYING:
				return 2;
			case RECOVER:
				return 5;
			case COIL:
				return 4;
			case EMERGE:
			case BURROW:
				return 0;
			default:
				return 3;
			}
		}
	}

	public static final class Inputs {
		public boolean dying;
		public boolean stunned;
		public boolean hasTarget;
		public double distance;
		public double verticalGap;
		public double facingError;
		public double strikeReach;
		public double maxStrikeGap;
		public boolean strikeReady;
		public boolean coilHolding;
		public int stuckTicks;
		public int unreachableTicks;
		public boolean burrowReady;
		public double leash = 28.0D;
	}

	private WhiteSnakeBrain() {}

	/**
	 * Works from a playing animation instead of a state, telling BURROW apart from EMERGE by the
	 * reverse flag, and gives the same answers as State.vulnerable.
	 */
	public static boolean vulnerable(WhiteSnakeAnim channel, long now) {
		if (WhiteSnakeAnim.DEATH.equals(channel.clip))
			return false;
		if (WhiteSnakeAnim.EMERGE.equals(channel.clip)) {
			int age = channel.age(now);
			return channel.reverse ? age < channel.durationTicks / 2 : age >= channel.durationTicks * 2 / 5;
		}
		return true;
	}

	public static boolean inStrikeWindow(Inputs in) {
		return in.hasTarget && in.distance <= in.strikeReach && Math.abs(in.facingError) <= 20.0D
				&& Math.abs(in.verticalGap) <= in.maxStrikeGap;
	}

	public static boolean shouldBurrow(Inputs in) {
		// Burrowing needs a target and readiness, plus any one of these: 50 stuck ticks, 40
		// unreachable ticks, or a target beyond the leash.
		return in.hasTarget && in.burrowReady
				&& (in.stuckTicks >= 50 || in.unreachableTicks >= 40 || in.distance > in.leash);
	}

	public static State next(State current, int age, int clipTicks, Inputs in) {
		// Death takes priority over everything and can never be left, and stunning interrupts any
		// state except emerging and burrowing.
		if (current == State.DYING || in.dying)
			return State.DYING;
		if (in.stunned && current != State.EMERGE && current != State.BURROW)
			return State.STUNNED;
		switch (current) {
		case EMERGE:
			return age >= clipTicks ? State.IDLE : State.EMERGE;
		case BURROW:
			// A finished burrow leads straight into emerging again.
			return age >= clipTicks ? State.EMERGE : State.BURROW;
		case STUNNED:
			return in.stunned ? State.STUNNED : State.IDLE;
		case STRIKE:
			return age >= clipTicks ? State.RECOVER : State.STRIKE;
		case COIL:
			// A coil lasts at most 40 ticks, even while the hold continues.
			return age < 40 && in.coilHolding ? State.COIL : State.RECOVER;
		case RECOVER:
			// A recovery always lasts at least 30 ticks before the snake can chase again.
			if (age < 30)
				return State.RECOVER;
			return in.hasTarget ? State.CHASE : State.IDLE;
		case IDLE:
			if (!in.hasTarget)
				return State.IDLE;
			return inStrikeWindow(in) && in.strikeReady ? State.STRIKE : State.CHASE;
		case CHASE:
			if (!in.hasTarget)
				return State.IDLE;
			// Striking is checked before burrowing, so a target within reach is attacked even when
			// the burrow conditions also hold.
			if (inStrikeWindow(in) && in.strikeReady)
				return State.STRIKE;
			if (shouldBurrow(in))
				return State.BURROW;
			return State.CHASE;
		default:
			return State.IDLE;
		}
	}
}
