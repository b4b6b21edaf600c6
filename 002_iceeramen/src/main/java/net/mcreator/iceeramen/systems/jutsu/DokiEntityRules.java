package net.mcreator.iceeramen.systems.jutsu;

/**
 * Pure rules behind the living Kyubi Dokis (TayuyaClanMath is the Tayuya
 * constant source): the rampage/hunt/guard modes, target scoring, the contact
 * clocks, geometry numbers and the clip table, all as plain arithmetic.
 *
 * <p>Kind mapping: club -&gt; rampage, claw -&gt; hunt, needle (and any other
 * kind) -&gt; guard.
 */
public final class DokiEntityRules {

	// --- the ten clip names ---
	public static final String IDLE = "idle";
	public static final String WALK = "walk";
	public static final String RUN = "run";
	public static final String DANCE = "dance";
	public static final String ATTACK = "attack";
	public static final String SPECIAL = "special";  // one-shot signature attack/ability
	public static final String SPECIAL_HOLD = "special_hold"; // looping held signature
	public static final String SUMMON_RISE = "summon_rise";   // one-shot summon rise
	public static final String DISMISS = "dismiss";           // one-shot dismiss poof
	public static final String HURT = "hurt";        // one-shot reaction to a hit
	public static final String DEATH = "death";      // one-shot death fall

	/**
	 * SPECIAL_HOLD is not in this list, so the array has ten entries while eleven clip names are
	 * declared above.
	 */
	public static final String[] CLIPS = {
			IDLE, WALK, RUN, DANCE, ATTACK, SPECIAL,
			SUMMON_RISE, DISMISS, HURT, DEATH
	};

	public static final float WIDTH = 1.38f;
	public static final float HEIGHT = 4.49f;
	public static final float EYE_HEIGHT = 3.8f;
	public static final float RENDER_SCALE = 1.0f;
	public static final float SHADOW_RADIUS = 1.10f;
	/** Height of the render-culling box. */
	public static final double RENDER_BOX_HEIGHT = 6.0;

	// --- one-shot attack contact clocks, seconds into the clip ----------
	public static final double ATTACK_HIT_SECONDS = 0.48;
	public static final double CLUB_SLAM_IMPACT_SECONDS = 0.90; // club slam hits the ground
	public static final double CLAW_LUNGE_START_SECONDS = 0.35; // claw lunge engages
	public static final double CLAW_LUNGE_LAND_SECONDS = 0.75;  // claw lunge lands
	public static final double CLAW_HIT_ONE_SECONDS = 0.92;     // claw swipes
	public static final double CLAW_HIT_TWO_SECONDS = 1.15;
	public static final double NEEDLE_GRAB_SECONDS = 0.60;      // needle grab
	public static final double DISMISS_SMOKE_SECONDS = 0.45;    // poof inside the dismiss clip

	/**
	 * Server ticks run at 20 per second, so 0.48 s becomes 9.6 and rounds to 10 ticks.
	 */
	public static int tickOf(double seconds) {
		return (int) Math.round(seconds * 20.0);
	}

	/**
	 * Playback rate divides the tick count: 0.90 s at rate 2 is 9 ticks. The 0.001 floor keeps a
	 * zero or negative rate from dividing by zero.
	 */
	public static int tickOf(double seconds, double rate) {
		return (int) Math.round(seconds * 20.0 / Math.max(0.001, rate));
	}

	// --- the three modes --------------------------------------------------------
	public enum Mode {
		RAMPAGE, HUNT, GUARD;

		/**
		 * Any ordinal outside 0..2, such as -1 or 3, falls back to GUARD.
		 */
		public static Mode of(int ordinal) {
			Mode[] all = values();
			return ordinal >= 0 && ordinal < all.length ? all[ordinal] : GUARD;
		}

		/** Club = rampage, claw = hunt, everything else = guard. */
		public static Mode forKind(TayuyaClanMath.DokiKind kind) {
			switch (kind) {
				case CLUB:
					return RAMPAGE;
				case CLAW:
					return HUNT;
				default:
					return GUARD;
			}
		}
	}

	public static final double GUARD_RADIUS = 4.0;
	public static final double GUARD_ENGAGE = 6.0;
	public static final double GUARD_STEP_OUT = 2.6;
	public static final double RAMPAGE_SPLASH = 5.0;
	public static final double SQUAD_SPACING = 2.4;

	public static final double ACQUIRE_RANGE = 18.0;
	public static final double LEASH_RANGE = 28.0;
	public static final double FOLLOW_START = 6.0;
	public static final double FOLLOW_STOP = 3.5;
	public static final double RANGED_DISTANCE = 5.0;
	public static final int RANGED_MEMORY_TICKS = 200;
	public static final double STRIKE_RADIUS = 1.75;
	public static final double FRONT_CONE_DEGREES = 65.0;
	public static final double CLUB_CRACK_START = 1.4;
	public static final double CLUB_CRACK_LENGTH = 3.0;
	public static final double CLAW_LUNGE_DISTANCE = 6.0;
	public static final double CLAW_LUNGE_STOP_SHORT = 2.2;
	public static final double CLAW_SWIPE_RADIUS = 2.2;
	public static final double NEEDLE_GRAB_OWNER_RANGE = 8.0;
	public static final double NEEDLE_GRAB_REACH = 2.6;
	public static final double NEEDLE_GRAB_APPROACH = 1.9;
	public static final int BLEND_TICKS = 4;

	// --- target scoring: highest score wins --------------------------------
	/** Snapshot of one target candidate. */
	public static final class Candidate {
		public final double toOwner;     // distance to the owner; beyond 24 the candidate is rejected
		public final double toDoki;      // distance to this Doki
		public final double toFocus;     // distance to the master's focus target
		public final double fleeing;     // how much it is moving away from this Doki
		public final boolean rangedAttacker;   // can attack while out of reach
		public final boolean attackingOwnerSide; // currently attacking the owner's side

		public Candidate(double toOwner, double toDoki, double toFocus,
						double fleeing, boolean rangedAttacker, boolean attackingOwnerSide) {
			this.toOwner = toOwner;
			this.toDoki = toDoki;
			this.toFocus = toFocus;
			this.fleeing = fleeing;
			this.rangedAttacker = rangedAttacker;
			this.attackingOwnerSide = attackingOwnerSide;
		}
	}

	/** Higher score = better pick; negative infinity rejects the candidate. */
	public static double score(Mode mode, Candidate c) {
		// This cutoff runs before the mode switch, so it rejects the candidate in every mode.
		if (c.toOwner > 24.0) {
			return Double.NEGATIVE_INFINITY;
		}
		switch (mode) {
			case RAMPAGE: {
				// Prefer the focus target, then foes near it, then plain proximity.
				double score = -c.toDoki * 0.5;
				if (c.toFocus <= 0.05) {
					score += 100.0;
				} else if (c.toFocus <= RANGED_DISTANCE) {
					score += 60.0 - c.toFocus * 4.0;
				}
				if (c.attackingOwnerSide) {
					score += 10.0;
				}
				return score;
			}

			case HUNT: {
				// Favour foes farther from the owner, ranged attackers and anything
				// fleeing from this Doki.
				double score = c.toOwner * 1.5 - c.toDoki * 0.25;
				if (c.rangedAttacker) {
					score += 40.0;
				}
				if (c.fleeing > 0.05) {
					score += 25.0 + c.fleeing * 60.0;
				}
				return score;
			}

			default: {
				// Only engage foes close to the owner; prefer those attacking the
				// owner's side.
				if (c.toOwner > GUARD_ENGAGE) {
					return Double.NEGATIVE_INFINITY;
				}
				double score = 50.0 - c.toOwner * 6.0;
				if (c.attackingOwnerSide) {
					score += 15.0;
				}
				return score;
			}
		}
	}

	/** Index of the highest-scoring candidate, or -1 for no usable target. */
	public static int choose(Mode mode, Candidate[] candidates) {
		// Because the comparison is strict, ties keep the earlier index. An empty array, or one
		// where every candidate is rejected, returns -1.
		int best = -1;
		double bestScore = Double.NEGATIVE_INFINITY;
		for (int i = 0; i < candidates.length; i++) {
			double s = score(mode, candidates[i]);
			if (s > bestScore) {
				bestScore = s;
				best = i;
			}
		}
		return best;
	}

	/**
	 * Attack clip playback rate sized to the per-kind hit interval: a clip longer
	 * than the interval is sped up so the whole swing fits before the next hit;
	 * otherwise it plays at 1.
	 */
	public static double attackRate(TayuyaClanMath.DokiKind kind, boolean focused, double attackClipSeconds) {
		// Example: a 1.0 s clip is 20 ticks. Against a 10-tick interval it plays at rate 2.0.
		int interval = kind.intervalTicks(focused);
		double clipTicks = attackClipSeconds * 20.0;
		return clipTicks > interval ? clipTicks / interval : 1.0;
	}

	/** Basic-attack reach by kind. */
	public static double attackReach(TayuyaClanMath.DokiKind kind) {
		switch (kind) {
			case CLUB:
				return 3.2;
			case CLAW:
				return 3.4;
			default:
				return 2.8;
		}
	}

	/** Server test for the basic hit: the target is either within close quarters,
	 *  or within reach (plus half its width) and inside the front cone. */
	public static boolean basicHitLands(double strikeDistance, double flatDistance,
										double angleDegrees, double reach, double targetWidth) {
		if (strikeDistance <= DokiEntityRules.STRIKE_RADIUS) {
			return true; // already practically inside the target
		}
		// The extra 0.4 is slack beyond the target's half width. For reach 3.2 and width 0.6 the
		// limit is 3.2 + 0.3 + 0.4 = 3.9.
		return flatDistance <= reach + targetWidth * 0.5 + 0.4
				&& Math.abs(angleDegrees) <= FRONT_CONE_DEGREES;
	}

	/** Server lunge drift: how far per server tick the Doki moves toward the lunge
	 *  target between engage and land; 0 outside that window. */
	public static double lungeStep(int t, double distance) {
		// This uses tickOf at rate 1, so t counts ticks into the clip at normal speed. Start is
		// tick 7 and end is tick 15, so a 6-block lunge moves 0.75 per tick.
		int start = tickOf(CLAW_LUNGE_START_SECONDS);
		int end = tickOf(CLAW_LUNGE_LAND_SECONDS);
		if (t < start || t >= end) {
			return 0.0;
		}
		return distance / (end - start);
	}

	/** Lunge length toward a target, stopping short so the swipe connects. */
	public static double lungeDistance(double flatDistanceToTarget) {
		// A target 5 away gives 2.8, one 10 away is capped at 6, and one 1 away gives 0.
		return Math.max(0.0, Math.min(CLAW_LUNGE_DISTANCE, flatDistanceToTarget - CLAW_LUNGE_STOP_SHORT));
	}

	/**
	 * Offset {sideways, forward} from the owner where each kind's summon emerges:
	 * club on one side, claw on the other, the rest straight ahead.
	 */
	public static double[] summonSpot(TayuyaClanMath.DokiKind kind) {
		switch (kind) {
			case CLUB:
				return new double[]{3.0, 3.2};
			case CLAW:
				return new double[]{-3.0, 3.2};
			default:
				return new double[]{0.0, 4.6};
		}
	}

	/** Incoming damage to a Doki, delegated to {@link DokiRules}. */
	public static float incomingDamage(float amount, boolean projectile, double attackerDistance) {
		return DokiRules.incomingDamage(amount, projectile, attackerDistance);
	}

	// --- movement speeds (blocks/second) and locomotion gait bands --------------
	public static double walkSpeed(TayuyaClanMath.DokiKind kind) {
		return kind == TayuyaClanMath.DokiKind.CLUB ? 2.28 : 1.90;
	}

	public static double runSpeed(TayuyaClanMath.DokiKind kind) {
		return kind == TayuyaClanMath.DokiKind.CLUB ? 5.78 : 6.10;
	}

	/** Gait for an observed flat speed (blocks/second): idle below 0.6, walk below
	 *  4.2, run above that. */
	public static String locomotion(double blocksPerSecond) {
		// These bands sit between the walk speeds (1.90/2.28) and the run speeds (5.78/6.10).
		if (blocksPerSecond < 0.6) {
			return IDLE;
		}
		return blocksPerSecond < 4.2 ? WALK : RUN;
	}

	/** Clip playback rate scaling the walk/run pair to actual flat speed so feet
	 *  never skate; other clips play at their own speed. */
	public static double locomotionRate(TayuyaClanMath.DokiKind kind, String clip, double blocksPerSecond) {
		if (WALK.equals(clip)) {
			// Example: a non-club walking at 3.0 blocks/second plays at 3.0 / 1.90, about 1.58.
			return clamp(blocksPerSecond / walkSpeed(kind), 0.5, 2.0);
		}
		if (RUN.equals(clip)) {
			return clamp(blocksPerSecond / runSpeed(kind), 0.6, 1.6);
		}
		return 1.0;
	}

	private static double clamp(double v, double lo, double hi) {
		return v < lo ? lo : (v > hi ? hi : v);
	}

	private DokiEntityRules() {
	}
}
