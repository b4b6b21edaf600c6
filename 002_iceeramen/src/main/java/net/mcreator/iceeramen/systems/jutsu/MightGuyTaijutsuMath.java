package net.mcreator.iceeramen.systems.jutsu;

import java.util.UUID;

import net.minecraft.util.math.MathHelper;

/**
 * Pure formulas and tunables behind Might Guy's Eight Gates: the per-gate bonuses and health
 * drain, the Dynamic Entry lunge, the Morning Peacock barrage, the Daytime Tiger charge with its
 * dome, and the pose table his rig reads.
 */
public final class MightGuyTaijutsuMath {
	/** Ids of Guy's timed techniques. */
	public static final String DYNAMIC_ENTRY_ID = "npc_dynamic_entry";
	public static final String MORNING_PEACOCK_ID = "npc_morning_peacock";
	public static final String DAYTIME_TIGER_ID = "npc_daytime_tiger";

	public static final float MELEE_BASE_DAMAGE = 3.2F;
	public static final int MAX_GATE = 8;
	public static final double DEFAULT_DRAIN = 0.01;
	public static final double DEFAULT_DRAIN_FLOOR = 0.05;
	public static final int DRAIN_INTERVAL_TICKS = 20;
	public static final int GATE_POSE_TICKS = 20;
	public static final int GATE_STEP_GAP = 6;
	public static final int GATE_FIRST_STEP_TICK = 2;
	public static final double GATE_POSE_BREAK_FRACTION = 0.08;
	public static final double VIEW_PUSH_RADIUS = 4.0;
	public static final double VIEW_PUSH_SPEED = 0.75;
	public static final int EIGHTH_OPEN_TICK = 14;
	public static final int EIGHTH_POSE_TICKS = 36;
	/**
	 * Kept fixed so that the same modifier id is used on every run.
	 */
	public static final UUID GATES_SPEED_MODIFIER_ID =
			UUID.fromString("3f8a2c71-6d4e-4b19-a0c5-8e27d61b9f43");

	private MightGuyTaijutsuMath() {
	}

	// ─────────────────────────── Gates ───────────────────────────

	public static int clampGate(int gate) {
		// Every gate table has nine entries, for gates 0 through MAX_GATE, so all lookups go
		// through this clamp.
		return MathHelper.func_76125_a(gate, 0, MAX_GATE);
	}

	/** Movement-speed bonus per gate. */
	public static double gateSpeedBonus(int gate) {
		return SPEED_BONUS[clampGate(gate)];
	}

	/** Stepping-cadence scale per gate (lower = faster). */
	public static float gatePaceScale(int gate) {
		return PACE[clampGate(gate)];
	}

	/** Melee damage multiplier per gate. */
	public static float gateMeleeDamage(int gate) {
		return MELEE_DAMAGE[clampGate(gate)];
	}

	/** Health drain multiplier per gate. */
	public static double gateDrainScale(int gate) {
		return DRAIN_SCALE[clampGate(gate)];
	}

	public static String gateName(int gate) {
		return GATE_NAMES[clampGate(gate)];
	}

	/**
	 * Length of a gate-ascent pose injection: the step pulses land one after another, and the
	 * injection never runs shorter than {@link #GATE_POSE_TICKS}.
	 */
	public static int gatePoseTicks(int from, int to) {
		// Equal or falling gates still count as one pulse, so they get the 20-tick minimum.
		int pulses = Math.max(1, clampGate(to) - clampGate(from));
		// Equals max(20, 14 + 6 * (pulses - 1)), which leaves 12 ticks after the last pulse. Gate
		// 0 to 8 gives 56 ticks; 0 to 2 gives exactly 20.
		return Math.max(GATE_POSE_TICKS, GATE_FIRST_STEP_TICK + GATE_STEP_GAP * (pulses - 1)
				+ GATE_POSE_TICKS - 8);
	}

	/** Injection tick of the pulse for step {@code step}. */
	public static int gateStepTick(int step) {
		// Step 1 lands at tick 2 and step 3 at tick 14. Step 0 or below also maps to tick 2.
		return GATE_FIRST_STEP_TICK + GATE_STEP_GAP * Math.max(0, step - 1);
	}

	// ─────────────────────────── Turnover drain ───────────────────────────

	/**
	 * One drain step: takes {@code drain} of max health, but never below a floor of the larger of
	 * {@code floorFraction} and {@code boundary} of max health (plus one).
	 *
	 * @return the new health - never raised; left untouched when already at or below the floor
	 */
	public static float drainedHealth(float health, float maxHealth, double drain,
									  double floorFraction, double boundary) {
		// Dead bodies, a zero max and no drain all return health unchanged.
		if (health <= 0.0f || maxHealth <= 0.0f || drain <= 0.0) return health;
		// The floor is never below 1 health. With max 20, floorFraction 0.05 and boundary 0 the
		// floor is 20 * 0.05 + 1 = 2.
		float floor = Math.max(1.0f, (float) (maxHealth * Math.max(Math.max(0, floorFraction), boundary)) + 1.0f);
		// With max 20 and drain 0.01 one step takes 0.2, so 10 becomes 9.8.
		float drained = health - (float) (maxHealth * drain);
		// Health already under the floor stays where it is: at 1.5 with floor 2 the max gives 2
		// and the min keeps 1.5.
		return Math.min(health, Math.max(floor, drained));
	}

	/** One drain tick's share of max health for the given gate. */
	public static double drainShare(int gate, double drainPerSecond) {
		// Gate 0 scales by 0, so a closed gate never drains. Negative rates count as none; gate 8
		// at 0.01 gives 0.04 of max health.
		return Math.max(0.0, drainPerSecond) * gateDrainScale(gate);
	}

	public static float dynamicEntryDamage(float levelScale) {
		return MELEE_BASE_DAMAGE * ENTRY_DAMAGE_MULTIPLIER * levelScale;
	}

	public static float peacockLaunchDamage(float levelScale) {
		return MELEE_BASE_DAMAGE * PEACOCK_LAUNCH_MULTIPLIER * levelScale;
	}

	public static float peacockPunchDamage(float levelScale) {
		return MELEE_BASE_DAMAGE * PEACOCK_PUNCH_MULTIPLIER * levelScale;
	}

	public static float peacockFinalDamage(float levelScale) {
		return MELEE_BASE_DAMAGE * PEACOCK_FINAL_MULTIPLIER * levelScale;
	}

	/** The whole Morning Peacock: launch, every punch and the final blow. */
	public static float peacockTotalDamage(float levelScale) {
		// At levelScale 1 this is 1.92 + 24 * 0.8 + 10.88 = 32.0.
		return peacockLaunchDamage(levelScale)
				+ PEACOCK_PUNCHES * peacockPunchDamage(levelScale)
				+ peacockFinalDamage(levelScale);
	}

	/** Tiger dome damage at its centre. */
	public static float tigerCentreDamage(float levelScale) {
		return MELEE_BASE_DAMAGE * TIGER_DAMAGE_MULTIPLIER * levelScale;
	}

	/**
	 * Tiger dome damage at {@code distance} blocks from the dome centre: full at the burst,
	 * down to {@link #TIGER_EDGE_SHARE} at the rim, nothing beyond it.
	 */
	public static float tigerDamageAt(float levelScale, double distance) {
		// The rim itself still takes the edge share; only targets past it are spared.
		if (distance > TIGER_DOME_RADIUS) return 0.0F;
		double t = MathHelper.func_151237_a(distance / TIGER_DOME_RADIUS, 0.0, 1.0);
		// At levelScale 1 the centre takes 38.4, a target 2.5 blocks out takes 38.4 * 0.8 = 30.72,
		// and the rim takes 23.04.
		return (float) (tigerCentreDamage(levelScale) * (1.0 - (1.0F - TIGER_EDGE_SHARE) * t));
	}

	// ─────────────────────────── Dynamic entry lunge ───────────────────────────

	/** Airborne ticks for the lunge at {@link #ENTRY_SPEED}, clamped to the flight bounds. */
	public static int entryFlightTicks(double distance) {
		// 7 blocks is 7.37 ticks and rounds to 7, so it is raised to 10. 12 blocks gives 13, and
		// 18 blocks gives 19, which is capped at 18.
		return MathHelper.func_76125_a((int) Math.round(distance / ENTRY_SPEED),
				ENTRY_MIN_FLIGHT, ENTRY_MAX_FLIGHT);
	}

	/** Lunge apex: grows with the distance. */
	public static double entryApex(double distance) {
		// 10 blocks gives an apex of 3.4.
		return 2.2 + 0.12 * distance;
	}

	/** The fixed lunge arc: rise, apex at mid-flight, land. */
	public static double entryArcHeight(double s, double apex) {
		double x = MathHelper.func_151237_a(s, 0.0, 1.0);
		// Zero at both ends, and at s = 0.5 this is apex * 4 * 0.25, exactly the apex.
		return apex * 4.0 * x * (1.0 - x);
	}

	// ─────────────────────────── Morning Peacock ───────────────────────────

	/** Tick at which the launch uppercut lands. */
	public static int peacockLaunchTick() {
		return 14;
	}

	/** The barrage begins once the victim has risen. */
	public static int peacockBarrageStart() {
		return PEACOCK_RISE_TICKS;
	}

	public static int peacockPunchTick(int k) {
		// Punch 0 lands at tick 6 and punch 23 at tick 52.
		return peacockBarrageStart() + PEACOCK_PUNCH_GAP * k;
	}

	/** Tick of the final blow, after the last punch. */
	public static int peacockFinalTick() {
		// 52 + 4 = 56.
		return peacockPunchTick(PEACOCK_PUNCHES - 1)
				+ PEACOCK_FINAL_GAP;
	}

	/** The punch index landing at this tick, or -1. */
	public static int peacockPunchAt(int g) {
		int from = peacockBarrageStart();
		// The inverse of peacockPunchTick: tick 6 gives 0, tick 7 gives -1 and tick 52 gives 23.
		// Tick 54 would be punch 24, which is past the last and so gives -1.
		if (g < from || (g - from) % PEACOCK_PUNCH_GAP != 0) return -1;
		int k = (g - from) / PEACOCK_PUNCH_GAP;
		return k < PEACOCK_PUNCHES ? k : -1;
	}

	/** Stun length: lasts a few ticks past the final blow. */
	public static int peacockStunTicks() {
		// 56 + 6 = 62.
		return peacockFinalTick() + 6;
	}

	/**
	 * Height the launched target is lifted to: eased up to {@link #PEACOCK_LIFT} over the rise,
	 * then bobbing there.
	 */
	public static double peacockVictimHeight(double g) {
		if (g <= 0.0) return 0.0;
		if (g <= PEACOCK_RISE_TICKS) {
			return PEACOCK_LIFT
					* RockLeeTaijutsuMath.easeOutCubic(g / PEACOCK_RISE_TICKS);
		}
		// The sine is 0 when the rise ends, so the bob starts exactly at PEACOCK_LIFT with no
		// jump.
		return PEACOCK_LIFT + 0.12 * Math.sin(0.55 * (g - PEACOCK_RISE_TICKS));
	}

	/** Guy's own height offset during the barrage. */
	public static double peacockGuyHeightOffset(double g) {
		if (g <= PEACOCK_RISE_TICKS) {
			return -1.1 * RockLeeTaijutsuMath.smooth(g / PEACOCK_RISE_TICKS);
		}
		return -1.1 + 0.05 * Math.sin(0.9 * g);
	}

	/** Ticks into the barrage at which punch {@code k} sprays its feather burst. */
	public static float fanPunchAge(int k) {
		return k * PEACOCK_PUNCH_GAP;
	}

	/** Ticks into the barrage of the final blow. */
	public static float fanFinalAge() {
		// 56 - 6 = 50. This is the same clock as fanPunchAge, which matches peacockPunchTick(k)
		// minus the barrage start.
		return peacockFinalTick() - peacockBarrageStart();
	}

	/**
	 * Spread angle in degrees of feather {@code f} in punch {@code k}'s fan: 24 evenly spaced
	 * slots across ±100°, shuffled per punch and jittered by up to ±7°.
	 */
	public static double fanAngle(int k, int f, float jitter) {
		// 11 shares no factor with 24, so distinct feathers of one punch land in distinct slots.
		// For k = 0, f = 1 the slot is 11 and the base is -100 + 200 * 11.5 / 24 ≈ -4.17°.
		// Negative k or f would give a negative slot.
		double base = -100.0 + 200.0 * (((k * 7 + f * 11) % 24) + 0.5)
				/ 24.0;
		// A jitter of 0.5 adds nothing; 0 and 1 give -7° and +7°.
		return base + (jitter - 0.5) * 14.0;
	}

	/** Scale of the Peacock's flame silhouette: flares up, holds, fades back. */
	public static float flameScale(float age) {
		if (age < 0.0F || age >= PEACOCK_FLAME_LIFE) return 0.0F;
		// Grows over ticks 0 to 2 and holds at 1 until tick 5. The fade then runs from 5 to 5 + 6
		// = 11, matching PEACOCK_FLAME_LIFE, so these numbers move together.
		if (age < 2.0F) return RockLeeTaijutsuMath.smootherstep(age / 2.0F);
		float out = (age - 5.0F) / 6.0F;
		return out <= 0.0F ? 1.0F : 1.0F - RockLeeTaijutsuMath.smootherstep(out);
	}

	/** Per-petal reach out of the flame: fast flare that settles, scaled by the jitter. */
	public static double flameReach(float age, float jitter) {
		double t = MathHelper.func_76131_a(age / PEACOCK_FLAME_LIFE, 0.0F, 1.0F);
		// Starts at 0.35 and ends between 1.7 and 2.4 depending on the jitter.
		return 0.35 + (1.35 + 0.7 * jitter) * RockLeeTaijutsuMath.easeOutCubic(t);
	}

	/** The final blow's burst swells out fast, then holds and fades away. */
	public static float finalBurstScale(float since) {
		if (since < 0.0F || since >= PEACOCK_FINAL_BURST_TICKS) return 0.0F;
		// Swells over 4 ticks and holds until tick 9. The fade then runs from 9 to 18, matching
		// PEACOCK_FINAL_BURST_TICKS.
		if (since < 4.0F) return (float) RockLeeTaijutsuMath.easeOutCubic(since / 4.0F);
		float out = (since - 9.0F) / 9.0F;
		return out <= 0.0F ? 1.0F : 1.0F - RockLeeTaijutsuMath.smootherstep(out);
	}

	// ─────────────────────────── Daytime Tiger ───────────────────────────

	/** Release tick: after the step back, the tap and the seal. */
	public static int tigerReleaseTick() {
		// 6 + 10 + 10 = 26, so the aim locks at tick 18.
		return TIGER_STEP_TICKS + TIGER_TAP_TICKS + TIGER_SEAL_TICKS;
	}

	/** Aim stops updating this long before release. */
	public static int tigerAimLockTick() { return tigerReleaseTick() - TIGER_AIM_LOCK_BEFORE; }

	/** Longest flight: the range covered at {@link #TIGER_SPEED}. */
	public static int tigerMaxFlightTicks() {
		// ceil(24 / 1.5) = 16 ticks.
		return (int) Math.ceil(TIGER_RANGE / TIGER_SPEED);
	}

	/** Charge from the end of the step back up to the release, smoothed. */
	public static float tigerCharge(float age) {
		float from = TIGER_STEP_TICKS;
		float to = tigerReleaseTick();
		// Flat 0 through the step back; it rises across ticks 6 to 26.
		if (age <= from) return 0.0F;
		if (age >= to) return 1.0F;
		return RockLeeTaijutsuMath.smootherstep((age - from) / (to - from));
	}

	/** The beast's growth in flight - easeOutCubic over the first ticks, then holds. */
	public static float tigerGrowth(float age) {
		return (float) RockLeeTaijutsuMath.easeOutCubic(
				MathHelper.func_76131_a(age / 3.0F, 0.0F, 1.0F));
	}

	/** Dome radius: bursts out to {@link #TIGER_DOME_RADIUS}, then swells slightly. */
	public static double tigerDomeRadius(float since) {
		if (since <= 0.0F) return 0.0;
		if (since < 5.0F) {
			// Reaches 5 blocks at tick 5.
			return TIGER_DOME_RADIUS
					* RockLeeTaijutsuMath.easeOutCubic(since / 5.0F);
		}
		// Continues from 5 and grows by at most 6 %, to 5.3 by tick 25.
		return TIGER_DOME_RADIUS * (1.0
				+ 0.06 * RockLeeTaijutsuMath.smooth((since - 5.0F) / 20.0F));
	}

	/** Dome alpha - solid for the first third, then fades out. */
	public static float tigerDomeAlpha(float since) {
		if (since < 0.0F || since >= TIGER_DOME_TICKS) return 0.0F;
		// Solid for 10 ticks, then fades over the remaining 20.
		if (since < TIGER_DOME_TICKS / 3.0F) return 1.0F;
		return 1.0F - RockLeeTaijutsuMath.smootherstep(
				(since - TIGER_DOME_TICKS / 3.0F) / (TIGER_DOME_TICKS * 2.0F / 3.0F));
	}

	/**
	 * Horizontal distance a body thrown with {@code speed} and {@code up} from {@code height}
	 * travels before landing, simulated tick by tick with gravity and drag.
	 */
	public static double launchDistance(double speed, double up, double height) {
		double x = 0.0, y = height, vx = speed, vy = up;
		// The 200-tick cap bounds the loop even for very high starts. A height at or below 0 stops
		// after one tick.
		for (int tick = 0; tick < 200; tick++) {
			x += vx;
			y += vy;
			// Position moves before the velocity is updated, so the first tick travels the full
			// launch speed.
			vy = (vy - 0.08) * 0.98; // gravity and air drag
			vx *= 0.91;
			if (y <= 0.0) break;
		}
		return x + vx * 0.546;
	}

	// ─────────────────────────── Pose library ───────────────────────────

	public static final int POSE_NONE = 0;
	public static final int POSE_GATE_OPEN = 1;
	public static final int POSE_EIGHTH_HEART = 2;
	public static final int POSE_EIGHTH_ROAR = 3;
	public static final int POSE_ENTRY_CROUCH = 4;
	public static final int POSE_ENTRY_KICK = 5;
	public static final int POSE_ENTRY_LAND = 6;
	public static final int POSE_PEACOCK_STANCE = 7;
	public static final int POSE_PEACOCK_LAUNCH = 8;
	public static final int POSE_PEACOCK_BARRAGE = 9;
	public static final int POSE_PEACOCK_FINAL = 10;
	public static final int POSE_TIGER_STEP = 11;
	public static final int POSE_TIGER_TAP = 12;
	public static final int POSE_TIGER_SEAL = 13;
	public static final int POSE_TIGER_RELEASE = 14;
	public static final int POSE_COLLAPSE = 15;
	public static final int POSE_COUNT = 16;

	/** Default blend-in and blend-out lengths of a pose injection, in ticks. */
	public static final int POSE_BLEND_IN = 4;
	public static final int POSE_BLEND_OUT = 5;

	/** Blend lengths between poses, in ticks. */
	public static final int POSE_TRANSITION = 5;
	public static final int POSE_TRANSITION_LONG = 7;

	// Authored channel values per pose id, fourteen channels each.
	private static final float[][] POSES = {
			// none
			{0, 6, 6, 4, 6, 6, 4, 0, 0, 0, 0, 0, 0, 0},
			// gate open
			{-6, 16, 30, 62, 16, 30, 62, 6, 14, 20, 6, 14, 20, 0.06F},
			// eighth gate, heart
			{12, 66, -26, 112, 18, 24, 58, 10, 12, 26, 10, 12, 26, 0.08F},
			// eighth gate, roar
			{-16, -8, 38, 38, -8, 38, 38, 8, 18, 26, 8, 18, 26, 0.1F},
			// entry crouch
			{26, -38, 16, 22, -38, 16, 22, 44, 6, 74, 44, 6, 74, 0.28F},
			// entry kick
			{-32, -30, 30, 20, 70, 10, 80, 88, 4, 0, 42, 6, 115, 0.0F},
			// entry land
			{26, 30, 50, 20, 30, 50, 20, 70, 8, 95, -15, 8, 80, 0.38F},
			// peacock stance
			{6, 60, 10, 70, 30, 20, 100, 8, 18, 30, 8, 18, 30, 0.15F},
			// peacock launch
			{-24, 20, 44, 10, 20, 44, 10, 150, 4, 0, 0, 6, 10, 0},
			// peacock barrage
			{10, 62, 8, 45, 62, 8, 45, 36, 6, 60, 36, 6, 60, 0.0F},
			// peacock final
			{18, 92, 2, 0, -20, 18, 95, -20, 4, 10, 30, 4, 40, 0.0F},
			// tiger step
			{-10, 20, 18, 50, 20, 18, 50, -16, 6, 12, 10, 6, 18, 0.04F},
			// tiger tap
			{4, 94, -22, 70, 104, -12, 25, 6, 14, 20, 6, 14, 20, 0.08F},
			// tiger seal
			{8, 80, -50, 80, 80, -50, 80, 8, 18, 26, 8, 18, 26, 0.08F},
			// tiger release
			{20, 92, -14, 0, 92, -14, 0, -26, 4, 10, 36, 4, 30, 0.1F},
			// collapse
			{32, 48, 6, 30, 12, 8, 10, 85, 6, 92, -12, 4, 100, 0.42F},
	};

	/** This pose's authored channels (independent copy). */
	public static float[] pose(int id) {
		// Returns a copy because poseAt adds idle motion into the array it gets; handing out the
		// table row itself would bend the stored pose for good. Ids outside 0..15 read the nearest
		// end row.
		return POSES[MathHelper.func_76125_a(id, POSE_NONE, POSE_COUNT - 1)].clone();
	}

	/**
	 * Channels of pose {@code id} at {@code t} ticks into it: the table holds the rest pose, and
	 * the held poses get their idle motion layered on here.
	 */
	public static float[] poseAt(int id, float t) {
		float[] p = pose(id);
		// The switch uses the raw id, so an out-of-range id gets the clamped pose but no idle
		// motion.
		switch (id) {
			case POSE_GATE_OPEN:
			case POSE_EIGHTH_ROAR:
			case POSE_TIGER_SEAL:
				// slight tremble while the pose is held
				float shake = (float) Math.sin(t * 2.1) * 1.4F;
				p[2] += shake;
				p[5] -= shake;
				break;
			case POSE_TIGER_TAP:
				p[3] += 8.0F * (float) Math.sin(t * 0.9);
				break;
			case POSE_COLLAPSE:
				p[0] += 3.0F * (float) Math.sin(t * 0.32);
				break;
			case POSE_PEACOCK_BARRAGE:
				// alternating swing with a four-tick period
				double phase = 2.0 * Math.PI * t / 4.0;
				float s = (float) Math.sin(phase);
				p[1] += 28.0F * s;
				p[3] -= 28.0F * s;
				p[4] -= 28.0F * s;
				p[6] += 28.0F * s;
				break;
			default:
				break;
		}
		return p;
	}

	// ─────────────────────────── The rig ───────────────────────────

	/**
	 * Rig channels for {@code pose}, blended in from {@code previous} over the transition window
	 * and faded in after spawn and out after {@code end} (negative = no end yet).
	 */
	public static float[] rig(int pose, float since, int previous, float previousSpan,
							  float age, float end) {
		float[] now = poseAt(pose, Math.max(0.0F, since));
		float[] channels = now;
		float transition = transitionTicks(pose);
		// Blends from the previous pose frozen at previousSpan; once since reaches the transition,
		// only the new pose remains.
		if (since < transition) {
			channels = StoryNpcLimbRig.mix(poseAt(previous, Math.max(0.0F, previousSpan)), now,
					RockLeeTaijutsuMath.smootherstep(Math.max(0.0F, since) / transition));
		}
		// Spawn fade-in over 4 ticks of age. Fade-out over the 5 ticks after end; the lower of the
		// two wins.
		float in = RockLeeTaijutsuMath.smootherstep(MathHelper.func_76131_a(age / 4.0F, 0.0F, 1.0F));
		float out = end < 0.0F ? 1.0F
				: 1.0F - RockLeeTaijutsuMath.smootherstep(MathHelper.func_76131_a((age - end) / 5.0F, 0.0F, 1.0F));
		return StoryNpcLimbRig.fromPose(channels, Math.min(in, out));
	}

	/** Blend length into a pose; the Peacock launch blends in longer. */
	public static float transitionTicks(int pose) {
		return pose == POSE_PEACOCK_LAUNCH ? POSE_TRANSITION_LONG : POSE_TRANSITION;
	}

	/**
	 * Hand position for {@code side} (positive = right) from the rig channels: the arm chain of
	 * flex, abduction and elbow, tilted by the lean channel.
	 */
	public static double[] hand(float[] rig, int side) {
		boolean right = side > 0;
		double lean = Math.toRadians(rig[1]);
		double flex = Math.toRadians(right ? rig[13] : rig[16]);
		// Abduction is multiplied by side so that the left arm mirrors the right. Pass 1 or -1,
		// because side also scales the shoulder offset below.
		double abduct = Math.toRadians(right ? rig[14] : rig[17]) * side;
		double elbow = Math.toRadians(right ? rig[15] : rig[18]);
		double ux = 0.0, uy = -0.3125 - 0.34375 * Math.cos(elbow), uz = 0.34375 * Math.sin(elbow);
		double fy = uy * Math.cos(flex) - uz * Math.sin(flex);
		double fz = -uy * Math.sin(flex) + uz * Math.cos(flex);
		double ax = ux * Math.cos(abduct) - fy * Math.sin(abduct);
		double ay = ux * Math.sin(abduct) + fy * Math.cos(abduct);
		double px = 0.3125 * side + ax, py = 0.625 + ay, pz = fz;
		double y = py * Math.cos(lean) - pz * Math.sin(lean);
		double z = py * Math.sin(lean) + pz * Math.cos(lean);
		// With every angle at 0 the hand sits at (0.3125 * side, 0.71875 - rig[25], 0).
		return new double[]{px, 0.75 + y - rig[25], z};
	}

	// ─────────────────────────── Tables ───────────────────────────

	private static final double[] SPEED_BONUS = {0.0, 0.20, 0.20, 0.30, 0.45, 0.45, 0.55, 0.65, 0.90};
	private static final float[] PACE = {1.0F, 0.90F, 0.90F, 0.85F, 0.75F, 0.75F, 0.70F, 0.65F, 0.50F};
	private static final float[] MELEE_DAMAGE = {1.0F, 1.1F, 1.15F, 1.2F, 1.3F, 1.35F, 1.45F, 1.6F, 2.2F};
	/**
	 * Gates 1 to 5 drain at the base rate; the last three gates scale it by 1.5, 2 and 4.
	 */
	private static final double[] DRAIN_SCALE = {0.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.5, 2.0, 4.0};
	private static final String[] GATE_NAMES = {"", "Gate of Opening", "Gate of Healing",
			"Gate of Life", "Gate of Pain", "Gate of Limit", "Gate of View", "Gate of Wonder",
			"Gate of Death"};

	// ─────────────────────────── Tunables ───────────────────────────

	/** Dynamic-entry trigger band. */
	public static final double ENTRY_MIN_RANGE = 7.0;
	public static final double ENTRY_MAX_RANGE = 18.0;
	public static final int ENTRY_CROUCH_TICKS = 5;
	public static final int ENTRY_MIN_FLIGHT = 10;
	public static final int ENTRY_MAX_FLIGHT = 18;
	/** Lunge speed in blocks per tick. */
	public static final double ENTRY_SPEED = 0.95;
	/** Impact radius of the flying kick. */
	public static final double ENTRY_CONTACT = 1.0;
	/** Homing: the lunge curves onto moving targets. */
	public static final double ENTRY_STEER = 0.35;
	public static final double ENTRY_STEER_MAX = 0.6;
	/** Steering stops this fraction of the way in. */
	public static final double ENTRY_STEER_UNTIL = 0.7;
	/** Lead applied when predicting where the target will be. */
	public static final double ENTRY_LEAD = 0.8;
	public static final float ENTRY_DAMAGE_MULTIPLIER = 2.4F;
	public static final double ENTRY_KNOCK_SPEED = 0.8;
	public static final double ENTRY_KNOCK_UP = 0.42;
	public static final int ENTRY_STAGGER_TICKS = 10;
	public static final int ENTRY_STAGGER_LATEST = 18;
	public static final int ENTRY_REBOUND_TICKS = 6;
	public static final int ENTRY_LAND_TICKS = 8;
	/** Recovery after a missed lunge. */
	public static final int ENTRY_WHIFF_TICKS = 16;
	public static final float ENTRY_WHIFF_TAKEN = 1.10F;
	public static final int ENTRY_WHIFF_DROP_TICKS = 4;
	public static final int ENTRY_COOLDOWN_TICKS = 120;

	/** Morning Peacock trigger gate. */
	public static final int PEACOCK_GATE = 6;
	public static final double PEACOCK_CAST_RANGE = 6.0;
	public static final int PEACOCK_STANCE_TICKS = 10;
	public static final int PEACOCK_DASH_TICKS = 4;
	public static final int PEACOCK_LAUNCH_LEAD = 8;
	public static final double PEACOCK_GRAB_REACH = 2.6;
	public static final double PEACOCK_STAND_OFF = 1.3;
	/** The uppercut lifts the victim over these ticks, then holds them up until the final blow. */
	public static final int PEACOCK_RISE_TICKS = 6;
	public static final double PEACOCK_LIFT = 3.0;
	public static final int PEACOCK_PUNCHES = 24;
	public static final int PEACOCK_PUNCH_GAP = 2;
	public static final int PEACOCK_FINAL_GAP = 4;
	public static final int PEACOCK_FINAL_LEAD = 5;
	public static final float PEACOCK_LAUNCH_MULTIPLIER = 0.6F;
	public static final float PEACOCK_PUNCH_MULTIPLIER = 0.25F;
	public static final float PEACOCK_FINAL_MULTIPLIER = 3.4F;
	public static final double PEACOCK_THROW_SPEED = 1.20;
	public static final double PEACOCK_THROW_UP = 0.28;
	public static final int PEACOCK_DROP_TICKS = 5;
	public static final int PEACOCK_KNEEL_TICKS = 40;
	public static final float PEACOCK_KNEEL_TAKEN = 1.25F;
	public static final double PEACOCK_STANCE_BREAK_FRACTION = 0.06;
	public static final int PEACOCK_WHIFF_TICKS = 16;
	public static final int PEACOCK_COOLDOWN_TICKS = 300;
	/** Lifetime of the flame silhouette in ticks. */
	public static final int PEACOCK_FLAME_LIFE = 11;
	public static final int PEACOCK_FEATHERS = 3;
	/** Lifetime of the final blow's burst in ticks. */
	public static final int PEACOCK_FINAL_BURST_TICKS = 18;
	public static final float PEACOCK_ARM_PERIOD = 4.0F;

	/** Daytime Tiger trigger gate. */
	public static final int TIGER_GATE = 7;
	public static final double TIGER_MIN_RANGE = 4.0;
	public static final double TIGER_MAX_RANGE = 24.0;
	public static final int TIGER_STEP_TICKS = 6;
	public static final double TIGER_STEP_BACK = 3.0;
	public static final int TIGER_TAP_TICKS = 10;
	public static final int TIGER_SEAL_TICKS = 10;
	/** Target lock begins this far before release. */
	public static final int TIGER_AIM_LOCK_BEFORE = 8;
	public static final double TIGER_CHARGE_BREAK_FRACTION = 0.08;
	public static final int TIGER_INTERRUPT_RECOVERY = 20;
	public static final int TIGER_HOLD_TICKS = 8;
	public static final double TIGER_SPEED = 1.5;
	public static final double TIGER_RANGE = 24.0;
	public static final double TIGER_CONTACT_RADIUS = 1.1;
	public static final double TIGER_DOME_RADIUS = 5.0;
	public static final float TIGER_DAMAGE_MULTIPLIER = 12.0F;
	/** Share of the centre damage left at the dome's rim. */
	public static final float TIGER_EDGE_SHARE = 0.6F;
	public static final float TIGER_ABSORBED_SHARE = 0.25F;
	public static final double TIGER_KNOCK = 1.35;
	public static final double TIGER_KNOCK_UP = 0.5;
	public static final int TIGER_COLLAPSE_TICKS = 60;
	public static final float TIGER_COLLAPSE_TAKEN = 1.4F;
	public static final float TIGER_SELF_DAMAGE_FRACTION = 0.15F;
	public static final int TIGER_COOLDOWN_TICKS = 600;
	public static final int TIGER_DEFAULT_USES = 1;
	/** Dome lifetime in ticks. */
	public static final int TIGER_DOME_TICKS = 30;
}
