package net.mcreator.iceeramen.systems.jutsu;

import java.util.Locale;

import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;

/**
 * Math behind Moon Mercenary's four kits: the Petrification Gauntlet, Stone Levitation, Dulling
 * Powder and A Hundred Blooming Flowers.
 *
 * <p>Everything multi-stage is a <b>pure function of (seed, age)</b>: shard rings, crust growth,
 * the tag arc, the cloud and the petal storm can be evaluated at any age without stored state.
 */
public final class MoonMercenaryMath {

	private MoonMercenaryMath() {
	}

	// =================================================================================
	// 1. Petrification Gauntlet — stone touch, stack combinations
	// =================================================================================
	public static final String PETRIFY_ID = "npc_petrification_gauntlet";

	// --- grab: telegraph, lunge, contact ---
	public static final int GRAB_WINDUP_TICKS = 12;
	public static final int GRAB_WINDUP_MIN = 6;
	public static final int GRAB_WINDUP_MAX = 20;
	/** The last ticks of windup lock the target's heading: the lunge is dodgeable up to here. */
	public static final int GRAB_LOCK_TICKS = 3;
	/** How long the lunge carries the user toward the locked position. */
	public static final int GRAB_LUNGE_TICKS = 6;
	public static final double GRAB_LUNGE_SPEED = 0.62;
	public static final double GRAB_MAX_RANGE = 3.5;
	public static final double GRAB_MAX_HEIGHT = 1.8;
	/** Horizontal reach of the palm on contact. */
	public static final double GRAB_REACH = 1.15;
	public static final float GRIP_DAMAGE = 3.0f;
	public static final int HOLD_TICKS = 24;

	// --- stacking ---
	public static final int STACKS_ON_CONTACT = 1;
	/** Holding the full duration stacks again. */
	public static final int STACKS_ON_FULL_HOLD = 1;
	public static final int MAX_STACKS = 3;
	public static final double SLOW_PER_STACK = 0.2;
	/** Lifetime of one stack's slow. */
	public static final int STACK_FADE_TICKS = 160;
	/** Three live stacks leave the limbs brittle: the next real hit shatters for bonus damage. */
	public static final int BRITTLE_TICKS = 100;
	public static final float BRITTLE_MULTIPLIER = 1.6f;
	/** A hit shatters when it is a jutsu impact or at least this share of max health. */
	public static final float BRITTLE_HEAVY_SHARE = 0.08f;
	/** The Stone Substitution sheds one stack instead of resetting them. */
	public static final int SUBSTITUTION_SHEDS = 1;

	// --- cooldown ---
	public static final int GRAB_COOLDOWN_TICKS = 140;
	/** Minimum time after release before the gauntlet can grab again. */
	public static final int GRAB_RECOVERY_TICKS = 10;

	// --- skin: crust, heavy veins, shatter flare ---
	public static final int CRUST_GROW_TICKS = 14;
	public static final int CRUST_CRUMBLE_TICKS = 12;
	public static final int SHATTER_FLARE_TICKS = 6;
	public static final int VEIN_FRAMES = 12;

	/** Surface coverage per stack count. Plates never reach 1.0. */
	private static final float[] CRUST_FRACTION = { 0.0f, 0.34f, 0.64f, 0.90f };

	/**
	 * Sums are clamped to 0..MAX_STACKS, so a negative add such as shedding a stack never goes
	 * below zero. For example, 3 + 1 stays 3 and 0 - 1 stays 0.
	 */
	public static int addStacks(int current, int add) {
		return MathHelper.func_76125_a(current + add, 0, MAX_STACKS);
	}

	/** Slow strength the stacks impose on the victim. */
	public static double slowFor(int stacks) {
		// Out-of-range counts are clamped first, so the slow tops out at 3 × 0.2 = 0.6.
		return SLOW_PER_STACK * MathHelper.func_76125_a(stacks, 0, MAX_STACKS);
	}

	/** Three live stacks make the limbs brittle. */
	public static boolean brittleAt(int stacks) {
		return stacks >= MAX_STACKS;
	}

	/**
	 * Does a received hit shatter brittle stone? Jutsu impacts always do; other sources need to be
	 * a heavy hit relative to max health.
	 */
	public static boolean shatters(float amount, float maxHealth, boolean jutsuHit) {
		// The negated comparison also rejects NaN, because NaN > 0 is false.
		if (!(amount > 0))
			return false;
		// Negative max health counts as 0, so then any positive hit shatters. With 20 max health,
		// a non-jutsu hit needs at least 1.6.
		return jutsuHit || amount >= Math.max(0f, maxHealth) * BRITTLE_HEAVY_SHARE;
	}

	public static float shatterDamage(float amount) {
		// Negative amounts give 0. A 10-point hit becomes 16.
		return Math.max(0f, amount) * BRITTLE_MULTIPLIER;
	}

	/** Crust coverage for a stack level. */
	public static float crustFraction(int stacks) {
		// CRUST_FRACTION must keep MAX_STACKS + 1 entries. The clamp keeps the index inside it.
		return CRUST_FRACTION[MathHelper.func_76125_a(stacks, 0, MAX_STACKS)];
	}

	/**
	 * Coverage while transitioning between two stack levels: {@code since} is ticks since the last
	 * change, eased so growth shimmers in and crumbles away rather than popping plate by plate.
	 */
	public static float crustHeight(int from, int to, float since) {
		// This is a smoothstep over CRUST_GROW_TICKS. Going from 1 to 2 stacks, at since = 7 the
		// eased value is 0.5, so coverage is 0.34 + 0.30 × 0.5 = 0.49.
		float t = MathHelper.func_76131_a(since / (float) CRUST_GROW_TICKS, 0f, 1f);
		float eased = t * t * (3f - 2f * t);
		return crustFraction(from) + (crustFraction(to) - crustFraction(from)) * eased;
	}

	/**
	 * Coverage easing from an arbitrary current height toward the level {@code to}, so a stack
	 * change mid-growth carries on from where the crust is instead of snapping.
	 */
	public static float crustHeight(float fromHeight, int to, float since) {
		float t = MathHelper.func_76131_a(since / (float) CRUST_GROW_TICKS, 0f, 1f);
		float eased = t * t * (3f - 2f * t);
		float from = MathHelper.func_76131_a(fromHeight, 0f, 1f);
		return from + (crustFraction(to) - from) * eased;
	}

	/** Heavy veins appear only once the surface is nearly closed — reuse of the crust drivers. */
	public static float veinSpread(float height) {
		// Dividing by the three-stack coverage (0.90) makes a fully grown crust read as spread 1.
		// A height of 0.45 gives 0.5.
		return MathHelper.func_76131_a(height / crustFraction(MAX_STACKS), 0f, 1f);
	}

	/**
	 * Vein frame blending for a spread: returns {@code (frameA, frameB, blend)} with frameA == -1
	 * meaning "not visible yet".
	 */
	public static float[] veinFrames(float spread) {
		// Spread is scaled onto frames and shifted down by one, so spread 0 stays hidden. Spread
		// 0.5 gives frames 5 and 6 with blend 0. Spread 1 holds the last frame.
		float scaled = MathHelper.func_76131_a(spread, 0f, 1f) * VEIN_FRAMES - 1f;
		if (scaled <= -1f)
			return new float[] { -1f, -1f, 0f };
		int lower = MathHelper.func_76141_d(scaled);
		if (lower >= VEIN_FRAMES - 1)
			return new float[] { VEIN_FRAMES - 1, VEIN_FRAMES - 1, 0f };
		return new float[] { lower, lower + 1, scaled - lower };
	}

	/** Operator-tunable windup, clamped so a typo cannot make it uninterruptible or instant. */
	public static int grabWindup(double param) {
		// Zero, negative and NaN parameters all fall back to the default windup.
		if (!(param > 0))
			return GRAB_WINDUP_TICKS;
		// For example, 3.4 becomes 6 and 25 becomes 20.
		return MathHelper.func_76125_a((int) Math.round(param), GRAB_WINDUP_MIN, GRAB_WINDUP_MAX);
	}

	/** Is the target within palm range of the hand? */
	public static boolean grabReaches(net.minecraft.util.math.vector.Vector3d hand,
			net.minecraft.util.math.vector.Vector3d feet, double height, double width) {
		// Reach is horizontal only and is widened by half the target's width. Height only has to
		// fall within half a block below the feet to half a block above the head.
		double dx = feet.field_72450_a - hand.field_72450_a;
		double dz = feet.field_72449_c - hand.field_72449_c;
		double flat = Math.sqrt(dx * dx + dz * dz);
		return flat <= GRAB_REACH + width * 0.5 && hand.field_72448_b >= feet.field_72448_b - 0.5
				&& hand.field_72448_b <= feet.field_72448_b + height + 0.5;
	}

	// =================================================================================
	// 2. Stone Levitation
	// =================================================================================
	public static final String LEVITATION_ID = "npc_stone_levitation";
	public static final double LEVITATION_MIN_RANGE = 6;
	public static final double LEVITATION_MAX_RANGE = 16;
	public static final int MIN_SHARDS = 3;
	public static final int MAX_SHARDS = 5;

	/** Lift-off: the ground visibly rips before shards appear. */
	public static final int RIP_TICKS = 8;
	public static final int GRIND_START_TICK = 10;
	public static final int GRIND_END_TICK = 24;
	/** One aim lock for the whole volley, just before the first launch. */
	public static final int AIM_LOCK_TICK = 24;
	public static final int LAUNCH_TICK = 28;
	public static final int LAUNCH_STAGGER_TICKS = 2;

	public static final double RING_RADIUS = 1.7;
	public static final double HOVER_HEIGHT = 1.9;
	/** Idle ring rotation per tick, degrees. */
	public static final double RING_SPIN_DEGREES = 3.0;

	// --- launch ---
	public static final double SHARD_SPEED = 1.15;
	public static final double SHARD_MAX_TRAVEL = 22;
	/** Total fan spread, centered on the locked aim. */
	public static final double SPREAD_DEGREES = 22;
	public static final float SHARD_DAMAGE = 4f;
	/** Hit margin around a shard. */
	public static final double SHARD_HIT_RADIUS = 0.45;

	/** Cooldown before levitation can be chosen again. */
	public static final int LEVITATION_COOLDOWN_TICKS = 180;
	/** Safety net: a volley never lives longer than this. */
	public static final int LEVITATION_MAX_LIFETIME_TICKS = 100;

	/** Shard count for a volley: the parameter clamped to the allowed range, else a roll over it. */
	public static int shardCount(double param, double roll) {
		// A positive parameter always wins over the roll. A roll in [0,1) maps to three equal
		// bands: 0.7 gives floor(2.1) = 2, so 5 shards.
		if (param > 0)
			return MathHelper.func_76125_a((int) Math.round(param), MIN_SHARDS, MAX_SHARDS);
		return MIN_SHARDS + MathHelper.func_76125_a((int) Math.floor(roll * (MAX_SHARDS - MIN_SHARDS + 1)), 0,
				MAX_SHARDS - MIN_SHARDS);
	}

	/** Launch time for shard {@code index}. */
	public static int launchTick(int index) {
		// Shards launch two ticks apart. Index 0 launches at tick 28 and index 4 at tick 36.
		return LAUNCH_TICK + Math.max(0, index) * LAUNCH_STAGGER_TICKS;
	}

	public static int lastLaunchTick(int count) {
		// A count of zero is treated as one shard.
		return launchTick(Math.max(1, count) - 1);
	}

	/** Travel time to max range at launch speed, ticks. */
	public static int flightTicks() {
		// 22 / 1.15 ≈ 19.13, rounded up to 20 ticks.
		return (int) Math.ceil(SHARD_MAX_TRAVEL / SHARD_SPEED);
	}

	/** Hard ceiling on a volley's lifetime. */
	public static int volleyLifetime(int count) {
		// The 4 ticks are slack past the last arrival. Five shards give 36 + 20 + 4 = 60, which is
		// under the 100-tick ceiling.
		return Math.min(LEVITATION_MAX_LIFETIME_TICKS, lastLaunchTick(count) + flightTicks() + 4);
	}

	// --- the visual/sim curves, all pure functions of age ---

	/** Ease-out lift: shards rise fast out of the ground and settle toward hover. 0..1 -> 0..1. */
	public static double lift(float age) {
		// At age 4, t is 0.5 and the lift is already 0.875.
		float t = MathHelper.func_76131_a(age / RIP_TICKS, 0f, 1f);
		return 1.0 - (1.0 - t) * (1.0 - t) * (1.0 - t);
	}

	/** The grinding bloom: rubble ground flat and raised rock twists into sharpened slabs. */
	public static float grind(float age) {
		// The grind runs from tick 10 to tick 24 and is half done at tick 17.
		float t = MathHelper.func_76131_a((age - GRIND_START_TICK) / (float) (GRIND_END_TICK - GRIND_START_TICK), 0f,
				1f);
		return t * t * (3f - 2f * t);
	}

	/**
	 * Ring angle: a seeded base offset, even spacing per index, and a slow spin that stops at
	 * launch.
	 */
	public static double ringAngle(int index, int count, float age, int seed) {
		// Only the low 16 bits of the seed pick the base angle.
		double base = ((seed & 0xffff) / 65536.0) * Math.PI * 2.0;
		// The spin is capped at 28 × 3 = 84 degrees.
		double spin = Math.toRadians(RING_SPIN_DEGREES) * Math.min(age, LAUNCH_TICK); // frozen from launch onward
		return base + Math.PI * 2.0 * index / Math.max(1, count) + spin;
	}

	/**
	 * Position of a shard in the ring around {@code center}: rising with the lift, the radius
	 * tightening as it settles, with a small per-shard hover bob.
	 */
	public static net.minecraft.util.math.vector.Vector3d ringPosition(net.minecraft.util.math.vector.Vector3d center,
			int index, int count, float age, int seed) {
		double angle = ringAngle(index, count, age, seed);
		double lift = lift(age);
		// The radius goes from 1.955 at lift 0 to 1.7 at full lift.
		double radius = RING_RADIUS * (1.15 - 0.15 * lift); // tightens as it settles
		double bob = Math.sin(age * 0.21 + index * 1.7) * 0.08 * lift;
		// Shards start 0.35 below the center. At full lift, even indices hover at 1.9 and odd ones
		// at 2.12.
		double y = -0.35 + (2.25 + (index % 2 == 0 ? 0.0 : 0.22)) * lift + bob;
		return new net.minecraft.util.math.vector.Vector3d(
				center.field_72450_a + Math.cos(angle) * radius, center.field_72448_b + y,
				center.field_72449_c + Math.sin(angle) * radius);
	}

	/** Fan spread of one shard around the locked aim, degrees. */
	public static double spreadDegrees(int index, int count) {
		if (count <= 1)
			return 0.0;
		// Angles are spread evenly across the fan. Five shards get -11, -5.5, 0, 5.5 and 11
		// degrees.
		return -SPREAD_DEGREES * 0.5 + SPREAD_DEGREES * index / (count - 1);
	}

	/** Launch direction: the frozen aim turned by the shard's spread angle about Y. */
	public static net.minecraft.util.math.vector.Vector3d flightDirection(
			net.minecraft.util.math.vector.Vector3d from, net.minecraft.util.math.vector.Vector3d aim,
			double yawDegrees) {
		net.minecraft.util.math.vector.Vector3d to = aim.func_178788_d(from);
		// When the aim sits on the origin, +Z is used so the normalize below never sees a zero
		// vector.
		if (to.func_189985_c() < 1.0e-6)
			to = new net.minecraft.util.math.vector.Vector3d(0, 0, 1);
		double rad = Math.toRadians(yawDegrees);
		double cos = Math.cos(rad);
		double sin = Math.sin(rad);
		// This rotates about Y only. The vertical component is kept, so after normalizing the
		// shard still keeps the aim's pitch.
		net.minecraft.util.math.vector.Vector3d turned = new net.minecraft.util.math.vector.Vector3d(
				to.field_72450_a * cos - to.field_72449_c * sin, to.field_72448_b,
				to.field_72450_a * sin + to.field_72449_c * cos);
		return turned.func_72432_b();
	}

	/** Distance traveled at a given age since its launch, clamped to max range (rests there). */
	public static double travel(float sinceLaunch) {
		// After 10 ticks a shard has gone 11.5 blocks. It rests at 22 from about 19.1 ticks on.
		return Math.min(SHARD_MAX_TRAVEL, Math.max(0f, sinceLaunch) * SHARD_SPEED);
	}

	// --- persistent shard positions ------------------------------------------------
	// Stop distances are synced as ints in 1/64-block steps; a negative value means "no stop".
	public static int packStop(double travel) {
		// The cap of 1472 / 64 is 23 blocks. Packing never yields a negative, so "no stop" has to
		// be stored separately as a negative value.
		return MathHelper.func_76125_a((int) Math.round(travel * 64.0), 0, 1472);
	}

	public static double unpackStop(int packed) {
		// Every negative value decodes to -1.
		return packed < 0 ? -1.0 : packed / 64.0;
	}

	// =================================================================================
	// 3. Dulling Powder
	// =================================================================================
	public static final String POWDER_ID = "npc_dulling_powder";
	public static final double POWDER_MIN_RANGE = 3;
	public static final double POWDER_MAX_RANGE = 14;

	public static final int THROW_RELEASE_TICK = 5;
	/** Capsule travel to the landing spot. */
	public static final int TAG_FLIGHT_TICKS = 10;
	/** The fuse: the tag capsule waits over the landing spot before the cloud bursts. */
	public static final int FUSE_TICKS = 30;
	/**
	 * 5 + 10 + 30 = 45, so the cloud ends at tick 245.
	 */
	public static final int CLOUD_START_TICK = THROW_RELEASE_TICK + TAG_FLIGHT_TICKS + FUSE_TICKS; // 45
	public static final int CLOUD_TICKS = 200; // 10 seconds of lilac haze
	public static final int CLOUD_FADE_IN_TICKS = 12;
	public static final int CLOUD_FADE_OUT_TICKS = 30;
	public static final int CLOUD_END_TICK = CLOUD_START_TICK + CLOUD_TICKS;

	public static final double CLOUD_RADIUS = 5.0;
	public static final double CLOUD_HEIGHT = 3.5;

	/** Continuous exposure (~1s) leaves a shinobi dulled... */
	public static final int EXPOSURE_TICKS = 20;
	/** ...for this long. */
	public static final int DULLED_TICKS = 160;
	/** Refresh threshold for the dulled marker, in remaining ticks. */
	public static final int DULLED_REFRESH_BELOW = DULLED_TICKS - 20;
	public static final int POWDER_COOLDOWN_TICKS = 440;

	/** Dispersal wind: a Wind-Release-family blowout clears the haze. */
	public static final double WIND_REACH = 12.0;
	public static final int DISPERSE_TICKS = 16;
	/** Margin added to the cloud radius when judging "actually breathing it". */
	public static final double AVOID_MARGIN = 1.5;

	/** The cloud's one visual color. */
	public static final int LILAC = 0xC8A8F0;

	/** Position of the thrown tag along its arc at progress {@code t} in [0,1]. */
	public static Vector3d tagArc(Vector3d from, Vector3d to, float t) {
		float clamped = MathHelper.func_76131_a(t, 0f, 1f);
		// The apex sits peak blocks above the straight line at t = 0.5. A 10-block throw gives
		// 1.8, and throws of 15 blocks or more cap at 2.2.
		double peak = 1.0 + Math.min(1.2, from.func_72438_d(to) * 0.08); // longer throws arc higher
		Vector3d line = from.func_178787_e(to.func_178788_d(from).func_186678_a(clamped));
		return line.func_72441_c(0, 4.0 * peak * clamped * (1.0 - clamped), 0);
	}

	public static boolean inCloud(double dx, double dy, double dz) {
		// The cloud is a cylinder around its origin, reaching from one block below up to
		// CLOUD_HEIGHT.
		return dx * dx + dz * dz <= CLOUD_RADIUS * CLOUD_RADIUS && dy >= -1.0 && dy <= CLOUD_HEIGHT;
	}

	/** Cloud opacity at an age: fades in after the cloud starts and out before it ends. */
	public static float cloudAlpha(float age) {
		// The fades are float divisions, since age is a float. Age 51 gives fade-in 0.5, and age
		// 230 gives fade-out 15/30 = 0.5.
		if (age < CLOUD_START_TICK || age > CLOUD_END_TICK)
			return 0f;
		float in = MathHelper.func_76131_a((age - CLOUD_START_TICK) / CLOUD_FADE_IN_TICKS, 0f, 1f);
		float out = MathHelper.func_76131_a((CLOUD_END_TICK - age) / CLOUD_FADE_OUT_TICKS, 0f, 1f);
		return Math.min(in, out);
	}

	/** Is the settled cloud worth simulating at this age? */
	public static boolean cloudLive(int age) {
		// The end tick is excluded here. The alpha is already 0 there.
		return age >= CLOUD_START_TICK && age < CLOUD_END_TICK;
	}

	/** Wind-Release family gate: the real jutsu ids and their composed shapes all read as wind. */
	public static boolean isWindJutsu(String requirementId) {
		if (requirementId == null)
			return false;
		// Locale.ROOT keeps lowercasing independent of the JVM's default locale, as with the
		// Turkish dotless i.
		String id = requirementId.toLowerCase(Locale.ROOT);
		return id.startsWith("wind_release") || id.contains("rasenshuriken") || id.contains("vacuum")
				|| id.contains("breakthrough") || id.contains("_fan_") || id.endsWith("_fan");
	}

	/**
	 * Does a jutsu clear the dulled state? Unstoppable ones always do; otherwise only a mode that
	 * is active now but was not when the target was dulled.
	 */
	public static boolean clearsDulled(boolean unstoppable, boolean modeNow, boolean modeWhenDulled) {
		// && binds tighter than ||, so an unstoppable jutsu clears regardless of mode.
		return unstoppable || modeNow && !modeWhenDulled;
	}

	// =================================================================================
	// 4. A Hundred Blooming Flowers
	// =================================================================================
	public static final String PETALS_ID = "npc_hundred_blooming_flowers";
	public static final double PETALS_MIN_RANGE = 1.5;
	public static final double PETALS_MAX_RANGE = 10;
	public static final int DISSOLVE_TICKS = 8;
	public static final int MAX_HIDDEN_TICKS = 120;

	// --- the storm (three seeded strikes, one visible at a time) ---
	public static final int[] STRIKE_TICKS = { 34, 68, 102 };
	/** The next stab is announced this long beforehand... */
	public static final int TELL_LEAD_TICKS = 10;
	/** ...and the strike pose stays visible this long. */
	public static final int STRIKE_VISIBLE_TICKS = 7;

	public static final double CIRCLE_DISTANCE = 4.5;
	public static final double APPROACH_DISTANCE = 3.0;
	public static final double STRIKE_DISTANCE = 1.4;

	public static final float STAB_BASE_DAMAGE = 3.2f;
	public static final float STAB_MULTIPLIER = 1.25f;
	public static final int STAGGER_TICKS = 20;

	public static final double PETAL_RING_RADIUS = 6.0;
	public static final int PETALS_COOLDOWN_TICKS = 360;

	/** Chance that an undulled window is open, re-rolled per 2s window. */
	public static final double UNDULLED_CHANCE = 0.3;
	public static final int UNDULLED_WINDOW_TICKS = 40;

	/** The storm's drama fades out over this window when the activation ends. */
	public static final int STORM_FADE_OUT_TICKS = 16;

	/**
	 * The storm's drama alpha at {@code age}: fades in over 8 ticks, and — once {@code stormEnd}
	 * is set (non-negative) — fades back out across STORM_FADE_OUT_TICKS.
	 */
	public static float stormAlpha(float age, float stormEnd) {
		float in = MathHelper.func_76131_a(age / 8f, 0f, 1f);
		if (stormEnd < 0f)
			return in;
		// When stormEnd is 100, the alpha at age 108 is 0.5.
		return Math.min(in, MathHelper.func_76131_a(1f - (age - stormEnd) / STORM_FADE_OUT_TICKS, 0f, 1f));
	}

	/** The next strike at or after {@code age}, or -1 when the storm is exhausted. */
	public static int nextStrike(int age) {
		// STRIKE_TICKS must stay ascending so the first match is the earliest. Age 34 returns 34
		// itself.
		for (int tick : STRIKE_TICKS)
			if (tick >= age)
				return tick;
		return -1;
	}

	/** Index of the strike whose tell is currently showing, or -1. Each tell shows alone. */
	public static int tellIndex(float age) {
		// Tells run over ticks 24–33, 58–67 and 92–101. They stay separate only while strikes are
		// more than TELL_LEAD_TICKS apart.
		for (int i = 0; i < STRIKE_TICKS.length; i++)
			if (age >= STRIKE_TICKS[i] - TELL_LEAD_TICKS && age < STRIKE_TICKS[i])
				return i;
		return -1;
	}

	/** True while a strike pose should be showing. */
	public static boolean strikeVisible(int age) {
		for (int tick : STRIKE_TICKS)
			if (age >= tick && age < tick + STRIKE_VISIBLE_TICKS)
				return true;
		return false;
	}

	/**
	 * World angle of a strike around its target, by strike index: three distinct modes mirrored by
	 * {@code side} (discrete in {-1,+1}) plus bounded {@code jitter} (clamped to [-1,1]).
	 */
	public static double strikeAngle(int index, int side, double jitter) {
		// Any side that is not negative, including 0, counts as +1.
		double sign = side < 0 ? -1.0 : 1.0;
		double j = MathHelper.func_151237_a(jitter, -1.0, 1.0);
		// floorMod keeps negative indices in the range 0..2.
		switch (Math.floorMod(index, 3)) {
		case 0:
			// Base angles: index 0 gives 205 or 155, index 1 gives ±90, and index 2 gives 145 or
			// 215, each with up to ±15 of jitter.
			return 180.0 + sign * 25.0 + j * 15.0;
		case 1:
			return sign * 90.0 + j * 15.0;
		default:
			return 180.0 - sign * 35.0 + j * 15.0;
		}
	}

	public static float stabDamage(float levelScale) {
		// Scales below 1 are raised to 1. At scale 1 the stab deals 3.2 × 1.25 = 4.0.
		return STAB_BASE_DAMAGE * Math.max(1, levelScale) * STAB_MULTIPLIER;
	}

	/** Eligibility for the briefly-undullable window: one roll per window, deterministic. */
	public static boolean undulledWindowOpen(int entityId, long gameTime) {
		// floorDiv groups even negative game times into proper 40-tick windows.
		long window = Math.floorDiv(gameTime, UNDULLED_WINDOW_TICKS);
		// The same entity in the same window always gets the same answer, so every caller agrees
		// without storing the roll.
		long mixed = entityId * 0x9E3779B97F4A7C15L + window * 0xC2B2AE3D27D4EB4FL;
		mixed ^= mixed >>> 29;
		mixed *= 0xBF58476D1CE4E5B9L;
		mixed ^= mixed >>> 32;
		// The low 24 bits become a roll in [0,1).
		double roll = (mixed & 0xFFFFFF) / 16777216.0;
		return roll < UNDULLED_CHANCE;
	}

	/** Shared seeded noise in [0,1), reproducible from (seed, index, salt). */
	public static double noise(int seed, int index, int salt) {
		// The int inputs are widened to long by the long constants, so the products never overflow
		// as ints.
		long mixed = seed * 341873128712L + index * 132897987541L + salt * 42317861L;
		mixed ^= mixed >>> 13;
		mixed *= 0x5DEECE66DL;
		mixed ^= mixed >>> 17;
		return (mixed & 0xFFFFFF) / 16777216.0;
	}
}
