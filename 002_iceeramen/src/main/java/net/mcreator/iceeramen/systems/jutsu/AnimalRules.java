/*
 * Pure static arithmetic for summoned animals: cooldowns scaled by remaining health, fixed-cadence
 * predicates over an age or tick counter, dog fusion and offspring health, per-kind body scales,
 * animation timing at playback speed, and wrapped angle easing. Two small stateful helpers sit
 * beside them. InputCadence throttles repeated input sends, and Absorption tracks a damage charge
 * that only grows, capped at a capacity. Nothing here touches the world, so every result depends
 * only on the arguments and the helpers' own fields.
 */
package net.mcreator.iceeramen.systems.jutsu;

/**
 * Pure summon arithmetic: costs, timings, scales, health and input cadence.
 */
public final class AnimalRules {
	public static final double SUMMON_COST = 100D, UPKEEP_PER_TICK = 0.2D, BIRD_SPEED_SCALE = 0.875D, BIRD_MAX_SPEED = 2.1D,
			EGG_BLAST_RADIUS = 2.6D, DOG_ATTACK_SPEED = 1.2D, DOG_PURSUIT_SPEED = 0.52D,
			CHAMELEON_SPEED_SCALE = 1.5D, BIRD_CAMERA_SCALE = 1.2D, CHAMELEON_LICK_RANGE = 10D,
			CHAMELEON_TAIL_RANGE = 16D, DOG_LUNGE_SPEED = 0.95D;
	public static final float RHINO_SCALE = 2F;
	public static final int DOG_LUNGE_TICKS = 8, SUMMON_TICKS = 20, PANDA_READY = 20, FUSION_DELAY = 600,
			REGROUP_LIMIT = 100;
	/** Summon burst progress in [0, 1] over the summon ticks. */
	public static float summonProgress(double age) {
		return (float) Math.max(0D, Math.min(1D, age / SUMMON_TICKS));
	}

	private AnimalRules() {}

	/**
	 * After a summon, the cooldown shrinks as lost health grows. For example, kind.cooldown 200 at
	 * 150 of 200 health gives ceil(200 * 0.25) = 50, and full health gives 0. Any other call uses
	 * the full cooldown.
	 */
	public static int cooldown(AnimalKind kind, boolean afterSummon, double health, double maxHealth) {
		return (int) Math.ceil(kind.cooldown * (afterSummon ? 1D - fraction(health, maxHealth) : 1D));
	}

	public static double fraction(double health, double maxHealth) {
		// A non-positive maximum counts as 0 instead of dividing by it, and the ratio is clamped
		// to [0, 1].
		return maxHealth <= 0D ? 0D : Math.max(0D, Math.min(1D, health / maxHealth));
	}

	public static boolean eggRelease(int age) {
		// The pattern repeats every 48 ages and releases at phases 6, 10, 14, 18 and 22, so five
		// eggs per cycle. A negative age gives a negative phase and never releases.
		int phase = age % 48;
		return phase >= 6 && phase <= 22 && (phase - 6) % 4 == 0;
	}

	public static boolean tailPulse(int age) {
		// True on the even ages 8 through 26, which is ten pulses.
		return age >= 8 && age <= 26 && (age & 1) == 0;
	}

	public static int fusedHealth(int lostSmallDogs) {
		// Each lost small dog costs 175, with a floor of 300. Losing 0 gives 1000, 2 gives 650,
		// and 4 or more gives 300.
		return Math.max(300, 1000 - 175 * lostSmallDogs);
	}

	public static int fusedHeads(int survivors) {
		return survivors >= 3 ? 3 : 2;
	}

	public static long fusionDeadline(long stored, long now) {
		// A negative stored value means no deadline yet, so one is set FUSION_DELAY ticks from
		// now. An existing deadline is kept, so repeated calls never push it back.
		return stored < 0 ? now + FUSION_DELAY : stored;
	}

	public static int childHealth(int generation, boolean fused) {
		// Generation 0 gets 350 and generation 1 gets 175. Fused dogs and generation 2 or later
		// get 0.
		return fused || generation >= 2 ? 0 : generation == 0 ? 350 : 175;
	}

	public static boolean diveCommitted(int tick) {
		return tick >= 11;
	}

	public static boolean cloakReady(long now, long still, long damaged) {
		// Ready once 80 ticks have passed since the later of the last still time and the last
		// damage time.
		return now - Math.max(still, damaged) >= 80L;
	}

	public static double dogScale(int generation) {
		return generation == 0 ? 4D : generation == 1 ? 3.2D : 2.4D;
	}

	public static float bodyScale(AnimalKind kind, int generation) {
		return kind == AnimalKind.DOG ? (float) dogScale(generation)
				: kind == AnimalKind.PANDA ? 2F : impactScale(kind);
	}

	public static float impactScale(AnimalKind kind) {
		return kind == AnimalKind.RHINO ? RHINO_SCALE : 1F;
	}

	/** Dogs play bite_* clips at the attack speed; everything else at normal speed. */
	public static double animationSpeed(AnimalKind kind, String animation) {
		return kind == AnimalKind.DOG && animation.startsWith("bite_") ? DOG_ATTACK_SPEED : 1D;
	}

	/**
	 * Clip length in ticks at its playback speed, rounded up so a clip is never
	 * reported finished early.
	 */
	public static int animationTicks(AnimalKind kind, String animation, double sourceSeconds) {
		// A 1-second bite clip at speed 1.2 takes 20 / 1.2 = 16.67 ticks, which rounds up to 17.
		// Subtracting 1e-6 keeps a result that should land exactly on an integer, but drifts just
		// above it, from gaining an extra tick.
		return (int) Math.ceil(sourceSeconds * 20D / animationSpeed(kind, animation) - 1e-6D);
	}

	/** Keyframe offsets for bite_snap, bite_shake and any other bite clip, staggered per head. */
	public static int biteTick(String animation, int headIndex) {
		int sourceTick = ("bite_snap".equals(animation) ? 6 : "bite_shake".equals(animation) ? 9 : 10)
				+ 3 * headIndex;
		// For bite_snap on head 1, the source tick is 6 + 3 = 9. Then 9 / 1.2 = 7.5, which rounds
		// up to tick 8.
		return (int) Math.ceil(sourceTick / DOG_ATTACK_SPEED - 1e-6D);
	}

	public static float interpolateAngle(float from, float to, float progress) {
		return from + angleDelta(from, to) * Math.max(0F, Math.min(1F, progress));
	}

	public static float approachAngle(float current, float target, float response, float maxStep) {
		float delta = angleDelta(current, target);
		// Within 0.1 degrees it snaps onto the target. Otherwise it moves delta * response,
		// clamped to ±maxStep; for example delta 90, response 0.5 and maxStep 20 moves 20.
		return Math.abs(delta) < 0.1F ? current + delta
				: current + Math.max(-maxStep, Math.min(maxStep, delta * response));
	}

	private static float angleDelta(float from, float to) {
		// Java's % keeps the sign of the dividend, so the raw delta lies in (-360, 360) and is
		// folded into [-180, 180). For example, 350 to 10 gives -340, which becomes 20.
		float delta = (to - from) % 360F;
		return delta >= 180F ? delta - 360F : delta < -180F ? delta + 360F : delta;
	}

	/** Sends input on change, otherwise at most once every 3 ticks. */
	public static final class InputCadence {
		private long tick = Long.MIN_VALUE;
		private int entity = -1;
		private int packed;
		private float forward;
		private float strafe;
		private float yaw;
		private float pitch;

		/**
		 * Resetting the entity to -1 makes the next call for any other entity id count as a
		 * change.
		 */
		public void reset() {
			entity = -1;
			tick = Long.MIN_VALUE;
		}

		public boolean shouldSend(long now, int entityId, int movement, float forwardValue, float strafeValue,
				float yawDegrees, float pitchDegrees) {
			boolean changed = entity != entityId || packed != movement || forward != forwardValue || strafe != strafeValue
					|| yaw != yawDegrees || pitch != pitchDegrees;
			// An unchanged input is skipped only while now is less than 3 ticks after the last
			// send. A clock that moved backwards, or any change, sends at once.
			if (!changed && now >= tick && now - tick < 3L)
				return false;
			// Each send stores the full snapshot and its time, so the 3-tick window restarts from
			// this send.
			entity = entityId;
			packed = movement;
			forward = forwardValue;
			strafe = strafeValue;
			yaw = yawDegrees;
			pitch = pitchDegrees;
			tick = now;
			return true;
		}
	}

	public static final class Absorption {
		public final double capacity;
		public final double damageFactor;
		private double charged;

		public Absorption(double panda) {
			this(panda, 0.9D);
		}

		public Absorption(double panda, double factor) {
			// Negative capacity is treated as zero, so charge never rises above 0 in that case.
			capacity = Math.max(0D, panda);
			damageFactor = factor;
		}

		public double charge(double mitigatedDamage) {
			// The charge only rises, to the larger of itself and the new damage, capped at
			// capacity, and the increase is returned. With capacity 100 and charge 40, damage 70
			// returns 30; a later damage of 50 then returns 0.
			double next = Math.min(capacity, Math.max(charged, mitigatedDamage));
			double delta = next - charged;
			charged = next;
			return delta;
		}

		public double ownerOverflow(double mitigatedOwnerDamage) {
			// The owner takes only the part above capacity / damageFactor. Capacity 90 with factor
			// 0.9 gives a threshold of 100, so 130 damage overflows by 30.
			return Math.max(0D, mitigatedOwnerDamage - capacity / damageFactor);
		}

		public double charged() {
			return charged;
		}
	}
}
