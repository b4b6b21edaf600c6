package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.math.MathHelper;

/**
 * Math and timing constants for the Eighth Gate sequence (Evening Elephant
 * pillars, then Night Guy with The Great Dragon): damage, knock and animation
 * curves.
 */
public final class MightGuyEighthGateMath {

	public static final String EVENING_ELEPHANT_ID = "npc_evening_elephant";
	public static final String NIGHT_GUY_ID = "npc_night_guy";

	// --- Evening Elephant -------------------------------------------------
	// Five punches alternating right and left, each raising a pillar of air
	// pressure; the fifth is the heavy, guard-breaking finale.
	public static final float MELEE_BASE_DAMAGE = 3.2F;
	public static final double EE_MIN_RANGE = 4.0D;
	public static final double EE_MAX_RANGE = 20.0D;
	public static final double EE_MAX_HEIGHT = 8.0D;
	public static double minRange(double safeRadius, double baseRange) {
		// A NaN radius returns baseRange without the 1.5 floor. Otherwise, for example, safeRadius
		// 1.0 with base 4.0 gives 1.5.
		if (Double.isNaN(safeRadius)) return baseRange;
		return Math.max(MIN_RANGE_FLOOR, Math.min(baseRange, safeRadius));
	}

	static final int[] EE_PUNCH_TICKS = { 14, 25, 33, 39, 43 };
	/**
	 * +1 is the right arm and -1 the left, matching armTrack's side test.
	 */
	static final int[] EE_PUNCH_SIDE = { 1, -1, 1, -1, 1 };

	public static int punchTick(int index) {
		// Indices outside 0..4 clamp to the first or last punch.
		return EE_PUNCH_TICKS[MathHelper.func_76125_a(index, 0, 4)];
	}

	public static int punchSide(int index) {
		return EE_PUNCH_SIDE[MathHelper.func_76125_a(index, 0, 4)];
	}

	public static final int EE_PUNCHES = 5;
	public static final int EE_PILLAR_LEAD_TICKS = 1;
	public static final int EE_PILLAR_TRAVEL_TICKS = 2;
	public static final int EE_PILLAR_HOLD_TICKS = 2;
	public static final int EE_PILLAR_FADE_TICKS = 12;
	public static final int EE_PILLAR_LIFETIME = 18;
	public static final double EE_PILLAR_EXTRA = 2.0D;

	/** Per-punch tables; the last entry is the finale. */
	static final double[] EE_PILLAR_RADIUS = { 1.25D, 1.3D, 1.35D, 1.4D, 1.6D };
	static final float[] EE_DAMAGE_MELEE = { 2.0F, 2.2F, 2.4F, 2.6F, 4.0F };
	static final double[] EE_KNOCK = { 0.95D, 1.05D, 1.15D, 1.3D, 2.3D };
	static final double[] EE_LIFT = { 0.16D, 0.18D, 0.2D, 0.22D, 0.5D };
	public static final double EE_STEP = 0.9D;
	public static final int EE_STEP_TICKS = 3;
	public static final double EE_MIN_STANDOFF = 3.5D;
	public static final double EE_CHASE_BEYOND = 11.0D;
	public static final double EE_STANDOFF = 6.5D;
	public static final double EE_DASH_SPEED = 2.4D;
	public static final double EE_DASH_CLIMB = 0.9D;
	/** Length of the whole Evening Elephant animation. */
	public static final int EE_TOTAL_TICKS = 56;
	public static final int EE_BLEND_IN_TICKS = 4;
	public static final int EE_BLEND_OUT_TICKS = 6;
	public static final int EE_COOLDOWN_TICKS = 400;
	/** Palm shimmer before the first fist drops. */
	public static final int EE_SHIMMER_TICKS = 8;

	public static int impactTick(int index) {
		// This gives the punch tick plus one; for example, punch 0 at 14 lands at 15.
		return punchTick(index) - EE_PILLAR_LEAD_TICKS + EE_PILLAR_TRAVEL_TICKS;
	}

	public static int punchGap(int index) {
		// Index 0 measures from the start of the sequence. The gaps are 14, 11, 8, 6 and 4, so the
		// punches speed up.
		return index <= 0 ? punchTick(0) : punchTick(index) - punchTick(index - 1);
	}

	public static double pillarRadius(int index) {
		return EE_PILLAR_RADIUS[MathHelper.func_76125_a(index, 0, EE_PUNCHES - 1)];
	}

	/**
	 * Damage for the pillar at this sequence index, scaled by level (never
	 * below 1x).
	 */
	public static float pillarDamage(int index, float levelScale) {
		// At 1x the first pillar deals 3.2 * 2.0 = 6.4 and the finale 3.2 * 4.0 = 12.8. Scales
		// below 1 count as 1.
		return MELEE_BASE_DAMAGE * EE_DAMAGE_MELEE[MathHelper.func_76125_a(index, 0, EE_PUNCHES - 1)]
				* Math.max(1.0F, levelScale);
	}

	public static float eveningElephantTotal(float levelScale) {
		float total = 0.0F;
		for (int i = 0; i < EE_PUNCHES; i++) {
			total += pillarDamage(i, levelScale);
		}
		// At 1x the total is 3.2 * 13.2 = 42.24.
		return total;
	}

	public static double knock(int index) {
		return EE_KNOCK[MathHelper.func_76125_a(index, 0, EE_PUNCHES - 1)];
	}

	public static double lift(int index) {
		return EE_LIFT[MathHelper.func_76125_a(index, 0, EE_PUNCHES - 1)];
	}

	/** The finale breaks through guard. */
	public static boolean breaksGuard(int index) {
		// The index is not clamped, so only exactly 4 breaks guard.
		return index == EE_PUNCHES - 1;
	}

	/** Eased progress of the step that precedes a strike. */
	public static double stepProgress(int index, float age) {
		int end = punchTick(index);
		// The step spans the 3 ticks ending on the punch tick, for example 11-14 for punch 0.
		int start = end - EE_STEP_TICKS;
		float t = MathHelper.func_76131_a((age - start) / EE_STEP_TICKS, 0.0F, 1.0F);
		return RockLeeTaijutsuMath.smootherstep(t);
	}

	/**
	 * Rise of the pillar head: eases out over the two travel ticks.
	 */
	public static float pillarHead(float age) {
		float t = MathHelper.func_76131_a(age / (float) EE_PILLAR_TRAVEL_TICKS, 0.0F, 1.0F);
		return (float) RockLeeTaijutsuMath.easeOutCubic(t);
	}

	public static float pillarDissipate(float age) {
		// Fading runs from age 4 (travel plus hold) to 16, two ticks before EE_PILLAR_LIFETIME.
		float t = (age - EE_PILLAR_TRAVEL_TICKS - EE_PILLAR_HOLD_TICKS) / (float) EE_PILLAR_FADE_TICKS;
		return RockLeeTaijutsuMath.smootherstep(MathHelper.func_76131_a(t, 0.0F, 1.0F));
	}

	/**
	 * Radius of the column at a fraction {@code s} up the pillar at the given
	 * age: narrow at the base, widening upward with a bulge at the head, then
	 * spreading outward as it dissipates.
	 */
	public static double pillarShapeRadius(int index, float age, double s) {
		double base = pillarRadius(index);
		double a = MathHelper.func_151237_a(s, 0.0D, 1.0D);
		double column = 0.55D + 0.45D * Math.sqrt(a);
		double fist = 1.0D + 0.12D * Math.exp(-Math.pow((a - 1.0D) / 0.12D, 2.0D));
		// For the finale at the top when fully dissipated: 1.6 * 1.0 * 1.12 * 1.25 = 2.24.
		return base * column * fist * (1.0D + 0.25D * pillarDissipate(age));
	}

	/** Ground-shock ring scale: expands fast, then settles. */
	public static double shockRingScale(float sinceImpact) {
		float t = MathHelper.func_76131_a(sinceImpact / 7.0F, 0.0F, 1.0F);
		// Grows from 1.0 to 2.7 over 7 ticks. A negative time stays at 1.0.
		return 1.0D + 1.7D * RockLeeTaijutsuMath.easeOutCubic(t);
	}

	public static float shockRingAlpha(float sinceImpact) {
		if (sinceImpact < 0.0F) return 0.0F;
		float t = MathHelper.func_76131_a(sinceImpact / 9.0F, 0.0F, 1.0F);
		return 1.0F - t * t;
	}

	// --- Gate 8 -----------------------------------------------------------
	public static final double NG_MIN_RANGE = 4.0D;
	public static final double MIN_RANGE_FLOOR = 1.5D;
	public static final double NG_MAX_RANGE = 24.0D;
	public static final double NG_MAX_HEIGHT = 8.0D;
	/** Wind-up before the flight starts. */
	public static final int NG_TELL_TICKS = 30;
	/** Tick of the coil-and-spring, one tick before the wind-up ends. */
	public static final int NG_SPRING_TICK = 29;
	/** Blocks travelled per tick of flight. */
	public static final double NG_SPEED = 3.2D;
	public static final int NG_MIN_FLIGHT_TICKS = 3;
	public static final int NG_MAX_FLIGHT_TICKS = 9;
	/** Reach within which the strike connects. */
	public static final double NG_HIT_REACH = 2.2D;
	/** Recoil after the hit. */
	public static final int NG_RECOIL_TICKS = 10;
	public static final double NG_RECOIL_BACK = 1.8D;
	public static final double NG_RECOIL_HOP = 0.9D;
	/** 16x the striker's base melee, against mobs. */
	public static final float NG_DAMAGE_MELEE = 16.0F;
	/** Share of a player's max health the strike may deal. */
	public static final float NG_PLAYER_CAP = 0.6F;
	public static final double NG_KNOCK = 2.6D;
	public static final double NG_LIFT = 0.75D;
	/** Collapse after the strike. */
	public static final int NG_COLLAPSE_TICKS = 100;
	public static final float NG_COLLAPSE_DAMAGE_TAKEN = 1.5F;
	/** Duration of the ash colour fade. */
	public static final int NG_ASH_TICKS = 160;
	public static final int NG_COOLDOWN_TICKS = 2400;
	public static final double NG_SHAKE_RADIUS = 48.0D;
	public static final float NG_SHAKE_STRENGTH = 2.0F;
	public static final int NG_SHAKE_TICKS = 18;
	public static final double NG_FOOT_FORWARD = 0.75D;
	public static final double NG_FOOT_UP = 0.82D;

	public static int flightTicks(double distance) {
		// For example, 20 blocks gives ceil(6.25) = 7 ticks and 5 blocks gives 2, raised to 3.
		// Nine ticks cover 28.8 blocks, beyond NG_MAX_RANGE.
		int ticks = (int) Math.ceil(Math.max(0.0D, distance) / NG_SPEED);
		return MathHelper.func_76125_a(ticks, NG_MIN_FLIGHT_TICKS, NG_MAX_FLIGHT_TICKS);
	}

	/** Gate 8 damage against a mob, scaled by level. */
	public static float nightGuyDamage(float levelScale) {
		// At 1x this is 3.2 * 16 = 51.2.
		return MELEE_BASE_DAMAGE * NG_DAMAGE_MELEE * Math.max(1.0F, levelScale);
	}

	/**
	 * Against a player: the mob damage, capped at 60% of the player's max
	 * health, with the cap never below 1.
	 */
	public static float nightGuyDamageOnPlayer(float levelScale, float playerMaxHealth) {
		// A 20-health player takes at most 12.
		return Math.min(nightGuyDamage(levelScale), Math.max(1.0F, playerMaxHealth * NG_PLAYER_CAP));
	}

	public static int nightGuyTotalTicks(int flight) {
		// This gives 43 to 49 ticks for flights of 3 to 9.
		return NG_TELL_TICKS + flight + NG_RECOIL_TICKS;
	}

	/**
	 * Recoil offset {backward, up} at the given tick: the body slides back
	 * off the impact in a short hop.
	 */
	public static double[] recoilOffset(float t) {
		float u = MathHelper.func_76131_a(t / NG_RECOIL_TICKS, 0.0F, 1.0F);
		double back = NG_RECOIL_BACK * RockLeeTaijutsuMath.easeOutCubic(u);
		// The hop is a parabola peaking at 0.9 at u = 0.5 and back to 0 at u = 1.
		double hop = NG_RECOIL_HOP * 4.0D * u * (1.0D - u);
		return new double[] { back, hop };
	}

	// --- Rig poses ----------------------------------------------------------
	// Fighting stance: legs split, body leaned forward and lowered.
	private static final float[] STANCE_RIGHT_LEG = { -12.0F, 6.0F, 14.0F };
	private static final float[] STANCE_LEFT_LEG = { 22.0F, 4.0F, 26.0F };
	private static final float STANCE_LEAN = 8.0F;
	private static final float STANCE_DROP = 0.07F;

	/** Arm poses, three angles each. */
	private static final float[] ARM_REST = { 6.0F, 10.0F, 5.0F };
	private static final float[] ARM_CHAMBER = { 12.0F, 30.0F, 70.0F };
	private static final float[] ARM_GUARD = { 4.0F, 64.0F, 72.0F };
	/** Arm thrust forward for a punch. */
	private static final float[] ARM_PUNCH = { -8.0F, 100.0F, 0.0F };

	/** Evening Elephant rig: alternating right-left punches from a lowered
	    stance, with extra lean and dip on each strike. */
	public static float[] eveningElephantRig(float age) {
		float[] right = armTrack(1, age);
		float[] left = armTrack(-1, age);
		float into = RockLeeTaijutsuMath.smootherstep(MathHelper.func_76131_a(age / 8.0F, 0.0F, 1.0F));
		float lean = STANCE_LEAN * into;
		float dip = STANCE_DROP * into;
		for (int i = 0; i < EE_PUNCHES; i++) {
			float pulse = punchPulse(i, age);
			lean += (breaksGuard(i) ? 14.0F : 8.0F) * pulse;
			dip += (breaksGuard(i) ? 0.08F : 0.04F) * pulse;
		}
		// The channel order must match the columns of NG_TELL_KEYS after the age column. Each
		// armTrack triple is reordered, not copied straight.
		float[] channels = new float[] {
			lean,
			right[1], right[0], right[2],
			left[1], left[0], left[2],
			STANCE_RIGHT_LEG[0] * into, STANCE_RIGHT_LEG[1] * into, STANCE_RIGHT_LEG[2] * into,
			STANCE_LEFT_LEG[0] * into, STANCE_LEFT_LEG[1] * into, STANCE_LEFT_LEG[2] * into,
			dip
		};
		float in = RockLeeTaijutsuMath.smootherstep(MathHelper.func_76131_a(age / 4.0F, 0.0F, 1.0F));
		// The weight rises over ticks 0-4 and falls over ticks 50-56. Taking the min of the two
		// applies both ends.
		float out = 1.0F - RockLeeTaijutsuMath.smootherstep(MathHelper.func_76131_a((age - (EE_TOTAL_TICKS - EE_BLEND_OUT_TICKS)) / (float) EE_BLEND_OUT_TICKS, 0.0F, 1.0F));
		return StoryNpcLimbRig.fromPose(channels, Math.min(in, out));
	}

	/**
	 * Offset of the right ({@code side > 0}) or left hand, from the arm's
	 * flex, abduction and elbow angles and the body lean in the rig.
	 */
	public static double[] hand(float[] rig, int side) {
		// The rig indices 1, 13-18 and 25 address the array returned by StoryNpcLimbRig.fromPose.
		// The 14-entry channel array cannot hold index 25, so this depends on that layout.
		boolean right = side > 0;
		double shoulderY = 0.625D, shoulderX = 0.3125D * (right ? 1 : -1);
		double lean = Math.toRadians(rig[1]);
		double flex = Math.toRadians(rig[right ? 13 : 16]);
		double abduct = Math.toRadians(rig[right ? 14 : 17]) * (right ? 1 : -1);
		double elbow = Math.toRadians(rig[right ? 15 : 18]);
		double upper = 0.3125D, fore = 0.34375D;
		double uy = -upper - fore * Math.cos(elbow);
		double uz = fore * Math.sin(elbow);
		double fy = uy * Math.cos(flex) - uz * Math.sin(flex);
		double fz = -uy * Math.sin(flex) + uz * Math.cos(flex);
		double ax = -fy * Math.sin(abduct), ay = fy * Math.cos(abduct);
		double px = shoulderX + ax, py = shoulderY + ay;
		double y = py * Math.cos(lean) - fz * Math.sin(lean);
		double z = py * Math.sin(lean) + fz * Math.cos(lean);
		return new double[] { px, 0.75D + y - rig[25], z };
	}

	/** Smoothed impact envelope for one punch: snap up, hold, ease back. */
	static float punchPulse(int index, float age) {
		int at = punchTick(index);
		float attack = 3.0F;
		float rise = (age - (at - attack)) / attack;
		if (rise < 0.0F) return 0.0F;
		if (rise < 1.0F) return RockLeeTaijutsuMath.smootherstep(rise);
		float held = age - at;
		if (held <= 1.0F) return 1.0F;
		// The fall lasts until the next punch starts its 3-tick rise, or 8 ticks for the finale.
		// For punch 0 at tick 14: rise 11-14, hold to 15, fall 15-22.
		int next = index + 1 < EE_PUNCHES ? punchTick(index + 1) - 3 : at + 8;
		// The span never drops below one tick; for punch 3 at tick 39 the next rise starts at 43 -
		// 3 = 40, so next - (at + 1) is 0 and would otherwise divide by zero.
		float span = Math.max(1.0F, (next - (at + 1.0F)));
		return 1.0F - RockLeeTaijutsuMath.smootherstep(MathHelper.func_76131_a((age - at - 1.0F) / span, 0.0F, 1.0F));
	}

	/**
	 * One arm across the whole sequence: rest, then its stance pose, then for
	 * each of its own punches a chamber, the punch with a one-tick hold, and a
	 * return to chamber (or to the stance after its last punch).
	 */
	static float[] armTrack(int side, float age) {
		float[] stance = side > 0 ? ARM_CHAMBER : ARM_GUARD;
		List<float[]> keys = new ArrayList<>();
		keys.add(key(0.0F, ARM_REST));
		keys.add(key(8.0F, stance));
		for (int i = 0; i < EE_PUNCHES; i++) {
			if (punchSide(i) != side) continue;
			int at = punchTick(i);
			float[] last = keys.get(keys.size() - 1);
			// Adds a chamber key only when the previous key is earlier, so ticks stay ascending
			// for track(). Right arm: 0, 8, 11, 14, 15, 20, 30, 33, 34, 39, 40, 43, 44, 50; left
			// arm: 0, 8, 22, 25, 26, 31, 36, 39, 40, 46, 50.
			if (last[0] < at - 3) keys.add(key(at - 3, ARM_CHAMBER));
			keys.add(key(at, ARM_PUNCH));
			keys.add(key(at + 1, ARM_PUNCH));
			int nextOwn = -1;
			for (int j = i + 1; j < EE_PUNCHES; j++) {
				if (punchSide(j) == side) {
					nextOwn = punchTick(j);
					break;
				}
			}
			if (nextOwn >= 0) {
				keys.add(key(Math.min(nextOwn - 3, at + 6), ARM_CHAMBER));
			} else {
				keys.add(key(at + 7, stance));
			}
		}
		// Tick 50 is EE_TOTAL_TICKS - EE_BLEND_OUT_TICKS, so the stance holds until the blend-out
		// starts. The right arm already has a key at 50, which gives a zero-length segment.
		keys.add(key(50.0F, stance));
		return track(keys, age);
	}

	private static float[] key(float tick, float[] values) {
		float[] row = new float[values.length + 1];
		row[0] = tick;
		System.arraycopy(values, 0, row, 1, values.length);
		return row;
	}

	/** Interpolate a keyframe track (channel layout of StoryNpcLimbRig). */
	static float[] track(List<float[]> keys, float age) {
		// Keys must be non-empty, in ascending tick order, and all of the same length. Column 0 is
		// the tick and the rest are channels.
		int width = keys.get(0).length - 1;
		float[] out = new float[width];
		float[] from = keys.get(0), to = from;
		float t = 0.0F;
		// Ages at or past the last key hold it. Ages at or before the first key keep t = 0 and
		// hold the first.
		if (age >= keys.get(keys.size() - 1)[0]) {
			from = keys.get(keys.size() - 1);
			to = from;
		} else if (age > from[0]) {
			for (int i = 0; i + 1 < keys.size(); i++) {
				float[] earlier = keys.get(i), later = keys.get(i + 1);
				if (age >= earlier[0] && age <= later[0]) {
					from = earlier;
					to = later;
					// The 0.001 floor keeps zero-length segments such as a repeated tick from
					// dividing by zero. For equal ticks the first matching segment wins.
					t = RockLeeTaijutsuMath.smootherstep(MathHelper.func_76131_a((age - earlier[0]) / Math.max(0.001F, later[0] - earlier[0]), 0.0F, 1.0F));
					break;
				}
			}
		}
		for (int c = 0; c < width; c++) {
			out[c] = from[c + 1] + (to[c + 1] - from[c + 1]) * t;
		}
		return out;
	}

	/**
	 * Gate 8 wind-up keyframes at ticks 0, 9, 24, 29 and 35: rest, stance,
	 * stance held, coil, strike.
	 */
	static final float[][] NG_TELL_KEYS = {
		// age, lean, armR(3), armL(3), legR(3), legL(3), dip
		{  0,  0, 10,  6,  5, 10,  6,  5,  0,  0,   0,  0,   0,   0, 0.00f },
		// stance held as the tell builds
		{  9, 60, 60,  8,  8, 60,  8,  8, 95,  5, 130, 20,   6, 120, 0.40f },
		{ 24, 62, 62,  9,  8, 62,  9,  8, 97,  5, 132, 20,   7, 122, 0.42f },
		// coil
		{ 29, 64, 64,  9, 10, 64,  9, 10, 98,  5, 134, 20,   7, 124, 0.44f },
		// strike
		{ 35,-35,-25, 26, 30,-25, 26, 30, 95,  2,   0, 60,   6, 110, 0.00f },
	};
	/** Limp pose after the hit; its tick is set at runtime. */
	static final float[] NG_LIMP = {
		 0, 10, 30, 34, 40, 24, 30, 36, 30, 10, 50, 50,  8, 70, 0.00f
	};
	public static final double DRAGON_MAX_TRAIL = 18.0D;
	public static final double WARP_RING_SPACING = 1.4D;
	public static final float WARP_RING_LIFE = 12.0F;

	/** Gate 8 rig: the wind-up track up to impact, then a blend from the
	    impact pose into the limp pose. */
	public static float[] nightGuyRig(float age, int flight) {
		// The impact tick is 33 to 39 for flights of 3 to 9. With a flight below 5, impact comes
		// before the strike key at 35, so the pose at impact is only part-way to the strike.
		int impact = NG_TELL_TICKS + flight;
		List<float[]> tell = new ArrayList<>();
		for (float[] row : NG_TELL_KEYS) tell.add(row);
		float[] values;
		if (age <= impact) {
			values = track(tell, age);
		} else {
			float[] atImpact = track(tell, impact);
			float[] kick = new float[atImpact.length + 1];
			kick[0] = impact;
			System.arraycopy(atImpact, 0, kick, 1, atImpact.length);
			// Cloned so that writing the tick does not change the shared static NG_LIMP.
			float[] limp = NG_LIMP.clone();
			// The limp pose is reached 8 ticks after impact.
			limp[0] = impact + NG_RECOIL_TICKS - 2.0F;
			List<float[]> keys = new ArrayList<>();
			keys.add(kick);
			keys.add(limp);
			values = track(keys, age);
		}
		float in = RockLeeTaijutsuMath.smootherstep(MathHelper.func_76131_a(age / 4.0F, 0.0F, 1.0F));
		float end = nightGuyTotalTicks(flight);
		// The fade runs from end - 3 to end + 3, so the rig is still partly weighted 3 ticks past
		// nightGuyTotalTicks.
		float out = 1.0F - RockLeeTaijutsuMath.smootherstep(MathHelper.func_76131_a((age - (end - 3.0F)) / 6.0F, 0.0F, 1.0F));
		return StoryNpcLimbRig.fromPose(values, Math.min(in, out));
	}

	// --- The Great Dragon ---------------------------------------------------
	/** Dragon formation progress over ticks 3 to 22. */
	public static float dragonForm(float age) {
		return RockLeeTaijutsuMath.smootherstep(MathHelper.func_76131_a((age - 3.0F) / 19.0F, 0.0F, 1.0F));
	}

	/** Head swell: grows to full size with a slight overshoot (ticks 13-23). */
	public static float dragonHeadScale(float age) {
		float t = MathHelper.func_76131_a((age - 13.0F) / 10.0F, 0.0F, 1.0F);
		if (t <= 0.0F) return 0.0F;
		double c = 1.4D, u = t - 1.0D;
		// At t = 0 the formula also gives 0. It overshoots 1 before settling at 1 when t = 1.
		return (float) (1.0D + (c + 1.0D) * u * u * u + c * u * u);
	}

	/** Jaw gape in degrees: nearly closed, then opening over ticks 22-30. */
	public static float dragonJaw(float age) {
		float rear = RockLeeTaijutsuMath.smootherstep(MathHelper.func_76131_a((age - 22.0F) / 8.0F, 0.0F, 1.0F));
		return 6.0F + 26.0F * rear;
	}

	/** Rear-up amount: rises over ticks 24-30, then drops quickly as the lunge begins. */
	public static float dragonRear(float age) {
		if (age >= 30.0F) {
			// Both branches give 1 at tick 30, so the switch is continuous.
			return 1.0F - RockLeeTaijutsuMath.smootherstep(MathHelper.func_76131_a((age - 30.0F) / 2.0F, 0.0F, 1.0F));
		}
		return RockLeeTaijutsuMath.smootherstep(MathHelper.func_76131_a((age - 24.0F) / 6.0F, 0.0F, 1.0F));
	}

	/**
	 * Point on the coiled body at fraction {@code u} (0..1), in dragon-local
	 * space. {@code age} sways the body; {@code dragonRear} lifts and pulls
	 * back the part near {@code u = 0}.
	 */
	public static double[] coilPoint(double u, float age) {
		double uu = MathHelper.func_151237_a(u, 0.0D, 1.0D);
		double rear = dragonRear(age);
		double coilR = 1.25D * (0.35D + 0.65D * uu);
		double freq = 6.5973445725385655D;
		double sway = 0.12D * Math.sin(age * 0.33D + uu * 9.0D);
		double x = coilR * Math.sin(freq * uu + 0.5D) + sway * 0.5D;
		double z = -0.7D - 2.4D * uu;
		double y = 3.0D - 2.75D * uu + 0.3D * Math.sin(3.0D * Math.PI * uu) + sway;
		// Near u = 0, full rear lifts the body up to 0.35 and pulls it back 0.5. It also narrows x
		// by 15%.
		y += 0.35D * rear * (1.0D - uu);
		z -= 0.5D * rear * (1.0D - uu);
		return new double[] { x * (1.0D - 0.15D * rear), y, z };
	}

	/**
	 * The serpentine wake the body leaves in flight, at arc-fraction
	 * {@code u} from the head (0) to the tail (1), weaving about the flight
	 * line. The trail grows from 3 blocks toward {@link #DRAGON_MAX_TRAIL} as
	 * the dragon travels.
	 */
	public static double[] trailPoint(double u, double travelled, float age) {
		double localLen = trailLength(travelled);
		double arcFromHead = MathHelper.func_151237_a(u, 0.0D, 1.0D) * localLen;
		// grows in from the immediate wake, then settles into an S-curve
		double amp = 0.55D * Math.min(1.0D, arcFromHead / 3.0D);
		double phase = arcFromHead * 0.72D - age * 1.1D;
		// The head sits 0.2 behind the travelled point.
		double along = travelled - 0.2D - arcFromHead;
		return new double[] { amp * Math.sin(phase), 0.95D + 0.6D * amp * Math.cos(phase * 0.9D + 0.6D), along };
	}

	/** Trail length: distance travelled plus 3, clamped to [3, DRAGON_MAX_TRAIL]. */
	public static double trailLength(double travelled) {
		// For example, 0 travelled gives 3, and 15 or more gives 18.
		return MathHelper.func_151237_a(travelled + 3.0D, 3.0D, DRAGON_MAX_TRAIL);
	}

	/** Body thickness, tapering along the body. */
	public static double dragonRadius(double u) {
		double uu = MathHelper.func_151237_a(u, 0.0D, 1.0D);
		// Over [0, 1] this runs from 0.68 at the head to about 0.12 at the tail.
		return Math.max(0.08D, 0.62D * (1.0D - 0.9D * Math.pow(uu, 1.4D)) + 0.06D);
	}

	/** 0 = coiled, 1 = converted to flight (over the 4-tick lunge blend). */
	public static float flightBlend(float age) {
		// Runs from tick 29 to 33, which is the earliest impact tick.
		return RockLeeTaijutsuMath.smootherstep(MathHelper.func_76131_a((age - NG_SPRING_TICK) / 4.0F, 0.0F, 1.0F));
	}

	/** Fade-out after impact. */
	public static float dragonAfterglow(float sinceImpact) {
		if (sinceImpact <= 0.0F) return 1.0F;
		return 1.0F - RockLeeTaijutsuMath.smootherstep(MathHelper.func_76131_a(sinceImpact / 14.0F, 0.0F, 1.0F));
	}

	/** Radius of one warp ring at {@code sinceSpawn} ticks: expands then holds. */
	public static double warpRingRadius(float sinceSpawn) {
		float t = MathHelper.func_76131_a(sinceSpawn / 10.0F, 0.0F, 1.0F);
		return 0.7D + 2.3D * RockLeeTaijutsuMath.easeOutCubic(t);
	}

	/** Alpha of a warp ring: fades in quickly, then out over its life. */
	public static float warpRingAlpha(float sinceSpawn) {
		if (sinceSpawn < 0.0F || sinceSpawn > WARP_RING_LIFE) return 0.0F;
		float t = sinceSpawn / WARP_RING_LIFE;
		float in = MathHelper.func_76131_a(sinceSpawn / 1.5F, 0.0F, 1.0F);
		// This is 0 outside [0, 12]. At 6 ticks it is 0.5^1.5, about 0.35.
		return in * (float) Math.pow(1.0F - t, 1.5D);
	}

	/** Ash tint: red glow to grey across the recovery window, with fading amount. */
	public static float[] ashColour(float sinceEnd) {
		float t = MathHelper.func_76131_a(sinceEnd / (float) NG_ASH_TICKS, 0.0F, 1.0F);
		float s = RockLeeTaijutsuMath.smootherstep(t);
		// Over the window red goes 0.78 to 0.47, green 0.14 to 0.44, blue 0.12 to 0.42, and the
		// amount 1.0 to 0.25.
		float r = 0.78F + -0.30999997F * s;
		float g = 0.14F + 0.3F * s;
		float b = 0.12F + 0.29999998F * s;
		float fade = 1.0F - 0.75F * s;
		return new float[] { r, g, b, fade };
	}

	/** Deterministic integer hash to [0,1) for stable particle placement. */
	public static float hash01(int seed, int index, int channel) {
		int h = seed * 668265261 ^ index * 374761393 ^ channel * -1640531527;
		h = (h ^ (h >>> 15)) * -2048144789;
		h = (h ^ (h >>> 13)) * -1028477387;
		h ^= (h >>> 16);
		// The top 24 bits scaled by 2^-24 give an exactly representable float in [0, 1). The int
		// multiplications rely on wrap-around.
		return (h >>> 8) * 0x1p-24F;
	}
}
