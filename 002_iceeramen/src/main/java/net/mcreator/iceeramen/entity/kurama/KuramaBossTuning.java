/*
 * Holds the boss's fixed numbers and maps elapsed runtime ticks onto authored animation ticks, 13
 * authored for every 10 runtime. Every tick check goes through authoredTickFloor, so "reached",
 * "crossed" and "inside window" agree on any given tick. Other helpers scale authored sizes and
 * damage, and size the render and spawn boxes.
 */
package net.mcreator.iceeramen.entity.kurama;

import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.vector.Vector3d;

/**
 * Kurama tuning values, plus conversions between runtime ticks and authored
 * animation ticks, which run at 1.3x the runtime rate.
 */
public final class KuramaBossTuning {
	public static final float SCALE = 1.5F;
	public static final double ACTION_SPEED_MULTIPLIER = 1.3D;
	public static final float OUTGOING_DAMAGE_MULTIPLIER = 1.3F;
	/**
	 * The same 1.3 rate kept as the integer fraction 13/10, so loop periods can be found with
	 * exact integer math.
	 */
	private static final int ACTION_SPEED_NUMERATOR = 13;
	private static final int ACTION_SPEED_DENOMINATOR = 10;

	public static final float ATTACK_FACING_DEGREES = 10.0F;
	public static final int ATTACK_FACING_TICKS = 3;
	public static final float WALK_TURN_DEGREES = 15.6F;
	public static final float ATTACK_TURN_DEGREES = 23.4F;

	public static final int ATTACK_SETUP_TIMEOUT_TICKS = 15;
	public static final int TARGET_SCAN_INTERVAL_TICKS = 5;
	public static final double CLOSE_VISIBLE_ACQUISITION_DISTANCE = 32.0;
	public static final double UNROUTED_TARGET_SCORE_PENALTY = 30.0;

	public static final int ACTIVITY_WATCHDOG_TICKS = 10;
	public static final int REPATH_INTERVAL_TICKS = 20;
	// Repath whenever the target moves about 3 blocks.
	public static final double REPATH_TARGET_MOVEMENT_SQ = 9.0;
	public static final int BLOCKED_SIDE_STEP_TICKS = 10;
	public static final int BLOCKED_ESCAPE_TICKS = 30;
	public static final int UNREACHABLE_TARGET_TICKS = 100;

	public static final float BASE_CORE_WIDTH = 5.625F;
	public static final float BASE_CORE_HEIGHT = 4.03125F;
	// Scaled core hitbox.
	public static final float CORE_WIDTH = 8.4375F;
	public static final float CORE_HEIGHT = 6.046875F;
	public static final double CORE_HALF_WIDTH = 4.21875D;

	public static final int DEFAULT_SUMMON_DISTANCE = 24;
	/**
	 * ceil(8.4375) = 9, matching the 9-block floor width that isSpawnSafe checks.
	 */
	public static final int SPAWN_SUPPORT_FOOTPRINT_BLOCKS = (int) Math.ceil(CORE_WIDTH);

	public static final float BOMB_SIZE = 2.25F;
	/** Decorative-only graphics caps used to size render bounds. */
	public static final float BOMB_VISUAL_RADIUS = 1.29F;
	public static final float BOMB_IMPACT_MAX_VISUAL_SCALE = 3.0F;
	public static final double BOMB_IMPACT_SURFACE_ENVELOPE = 1.028D;
	public static final double BOMB_IMPACT_RENDER_PADDING = 1.5D;

	public static final float ROAR_WAVE_MAX_VISUAL_SCALE = 1.6153846F;
	public static final double ROAR_WAVE_SURFACE_ENVELOPE = 1.028D;
	public static final double ROAR_WAVE_RENDER_PADDING = 1.5D;
	/** A 7 x 4 authored ellipsoid, scaled. */
	public static final float DISSOLVE_RADIUS = 10.5F;
	public static final float DISSOLVE_HEIGHT = 6.0F;
	public static final double CATACLYSM_SAFE_LANE_HALF_ANGLE = 0.12D;

	/** Authored model pivot offset, before scaling. */
	public static final double MODEL_OFFSET_X = 0.02474625D;
	public static final double MODEL_OFFSET_Y = -0.025566875D;
	public static final double MODEL_OFFSET_Z = -1.660475625D;

	/** Body part hitbox sizes. */
	public static final float HEAD_PART_WIDTH = 3.375F;
	public static final float HEAD_PART_HEIGHT = 3.0F;
	public static final float FORELIMB_PART_WIDTH = 2.25F;
	public static final float FORELIMB_PART_HEIGHT = 3.375F;
	public static final float HINDLIMB_PART_WIDTH = 2.4F;
	public static final float HINDLIMB_PART_HEIGHT = 3.375F;
	public static final float TAIL_PART_WIDTH = 4.125F;
	public static final float TAIL_PART_HEIGHT = 3.75F;

	/** Base radii multiplied once by SCALE. */
	public static final double CLAW_CONTACT_RADIUS = 1.75D * SCALE;
	public static final double BITE_CONTACT_RADIUS = 2.25D * SCALE;
	public static final double BITE_FINISH_CONTACT_RADIUS = 2.5D * SCALE;
	public static final double CYCLONE_CONTACT_RADIUS = 4.96875D;
	public static final double EXECUTION_GRAB_RADIUS = 2.4000000000000004D;

	public static final float POUNCE_IMPACT_RADIUS = 6.0F * SCALE;
	public static final float SKYFALL_IMPACT_RADIUS = 14.0F;
	public static final int POUNCE_IMPACT_VFX_DURATION_TICKS = 24;
	public static final int SKYFALL_IMPACT_VFX_DURATION_TICKS = 30;
	/**
	 * Tells the two impact effects apart by duration alone, so the two duration values must stay
	 * different: 24 gives true and 30 gives false.
	 */
	public static boolean isPounceImpactVfx(int durationTicks) {
		return durationTicks == POUNCE_IMPACT_VFX_DURATION_TICKS;
	}

	/**
	 * Negative input clamps to 0; 10 runtime ticks give 13 authored ticks.
	 */
	public static double authoredTicks(double runtimeTicks) {
		return Math.max(0.0D, runtimeTicks) * ACTION_SPEED_MULTIPLIER;
	}

	public static int authoredTickFloor(int runtimeTicks) {
		// The small epsilon stops a product that falls a hair under a whole number from flooring
		// one tick low. Runtime 7 gives 9.1, which floors to 9.
		return (int) Math.floor(authoredTicks(runtimeTicks) + 1.0e-9D);
	}

	public static int runtimeTicksForAuthored(double authoredTicks) {
		// Also returns 0 for NaN, because the negated comparison fails for it.
		if (!(authoredTicks > 0.0D)) {
			return 0;
		}
		// Returns the earliest runtime tick whose authoredTickFloor reaches the given tick.
		// Authored 10 gives ceil(7.69) = 8, and authoredTickFloor(8) is 10 while tick 7 only
		// reaches 9. The epsilon keeps 13 / 1.3 at 10 rather than 11.
		return (int) Math.ceil(authoredTicks / ACTION_SPEED_MULTIPLIER - 1.0e-9D);
	}

	/** Converts a stored legacy authored countdown to runtime ticks. */
	public static int migrateLegacyAuthoredTicks(int legacyTicks) {
		// A legacy value of 26 gives 20 runtime ticks; negative values give 0.
		return runtimeTicksForAuthored(Math.max(0, legacyTicks));
	}

	/** Migrates a looping legacy clock to the new phase it represented. */
	public static int migrateLegacyLoopElapsed(int legacyElapsed, int authoredDuration) {
		if (legacyElapsed <= 0 || authoredDuration <= 0) {
			return 0;
		}
		// Keeps only the position within the loop, divides it by 1.3 and rounds to the nearest
		// runtime tick. Elapsed 50 with duration 20 gives phase 10, and floor(7.69 + 0.5) = 8.
		int authoredPhase = legacyElapsed % authoredDuration;
		return (int) Math.floor(authoredPhase / ACTION_SPEED_MULTIPLIER + 0.5D);
	}

	/**
	 * Reduces a runtime loop clock modulo the shortest runtime period after
	 * which the authored loop phase repeats.
	 */
	public static int rebaseRuntimeLoopElapsed(int runtimeElapsed, int authoredDuration) {
		if (runtimeElapsed <= 0 || authoredDuration <= 0) {
			return 0;
		}
		// The authored phase after n runtime ticks is 13n / 10 modulo the duration. It repeats
		// once 13n is a multiple of 10 times the duration. Duration 13 gives a period of 130 / 13
		// = 10. Duration 20 gives 200, so elapsed 450 rebases to 50.
		int scaledDuration = authoredDuration * ACTION_SPEED_DENOMINATOR;
		int supercycle = scaledDuration / greatestCommonDivisor(ACTION_SPEED_NUMERATOR, scaledDuration);
		return runtimeElapsed % supercycle;
	}

	private static int greatestCommonDivisor(int first, int second) {
		int a = Math.abs(first);
		int b = Math.abs(second);
		while (b != 0) {
			int next = a % b;
			a = b;
			b = next;
		}
		// Euclid's loop; the max keeps a zero pair from returning a zero divisor.
		return Math.max(1, a);
	}

	public static boolean hasReachedAuthoredTick(int runtimeElapsedTicks, int authoredEventTick) {
		return authoredTickFloor(runtimeElapsedTicks) >= authoredEventTick;
	}

	/**
	 * True on exactly one runtime tick per event: the first tick whose floor reaches it. Some
	 * authored ticks are skipped (tick 9 reaches 11, tick 10 reaches 13), yet event 12 still fires
	 * once, on tick 10. A reached event at tick 0 or below counts as crossed.
	 */
	public static boolean crossedAuthoredTick(int runtimeElapsedTicks, int authoredEventTick) {
		return hasReachedAuthoredTick(runtimeElapsedTicks, authoredEventTick)
				&& (runtimeElapsedTicks <= 0
						|| authoredTickFloor(runtimeElapsedTicks - 1) < authoredEventTick);
	}

	/**
	 * Both bounds are inclusive.
	 */
	public static boolean isInsideAuthoredWindow(int runtimeElapsedTicks, int firstAuthoredTick, int lastAuthoredTick) {
		int authoredTick = authoredTickFloor(runtimeElapsedTicks);
		return authoredTick >= firstAuthoredTick && authoredTick <= lastAuthoredTick;
	}

	public static float scale(float authoredValue) {
		return authoredValue * SCALE;
	}

	public static double scale(double authoredValue) {
		return authoredValue * SCALE;
	}

	/**
	 * Authored damage of 10 comes out as 13.
	 */
	public static float scaleOutgoingDamage(float authoredDamage) {
		return authoredDamage * OUTGOING_DAMAGE_MULTIPLIER;
	}

	public static Vector3d scaleModelVector(Vector3d authoredVector) {
		if (authoredVector == null) {
			throw new IllegalArgumentException("Kurama model vector cannot be null.");
		}
		return authoredVector.func_186678_a(SCALE);
	}

	public static Vector3d scaledModelOffset() {
		return scaleModelVector(new Vector3d(MODEL_OFFSET_X, MODEL_OFFSET_Y, MODEL_OFFSET_Z));
	}

	/**
	 * Multiplies the gameplay radius by the largest visual scale and the surface envelope, then
	 * adds padding. Radius 4 gives 4 * 3 * 1.028 + 1.5 = 13.836. A negative radius leaves only the
	 * 1.5 padding.
	 */
	public static double bombImpactRenderExtent(double gameplayRadius) {
		return Math.max(0.0D, gameplayRadius) * BOMB_IMPACT_MAX_VISUAL_SCALE * BOMB_IMPACT_SURFACE_ENVELOPE
				+ BOMB_IMPACT_RENDER_PADDING;
	}

	/**
	 * Radius 10 gives about 10 * 1.6153846 * 1.028 + 1.5 = 18.11.
	 */
	public static double roarWaveRenderExtent(double gameplayRadius) {
		return Math.max(0.0D, gameplayRadius) * ROAR_WAVE_MAX_VISUAL_SCALE * ROAR_WAVE_SURFACE_ENVELOPE
				+ ROAR_WAVE_RENDER_PADDING;
	}
	public static final float SHADOW_SIZE = 4.8F;
	public static final double INTRO_VISUAL_DEPTH = 9.600000000000001D;
	/**
	 * Both are 8.5 * 1.5 = 12.75, so the visual box is 25.5 blocks across and 12.75 tall.
	 */
	public static final double VISUAL_HALF_EXTENT = 8.5D * SCALE;
	public static final double VISUAL_HEIGHT = 8.5D * SCALE;

	public static AxisAlignedBB visualBounds(double x, double y, double z) {
		// The box starts at y, the feet, and grows only upward, while x and z are centered.
		return new AxisAlignedBB(x - VISUAL_HALF_EXTENT, y, z - VISUAL_HALF_EXTENT, x + VISUAL_HALF_EXTENT, y + VISUAL_HEIGHT, z + VISUAL_HALF_EXTENT);
	}

	public static AxisAlignedBB renderBounds(double x, double y, double z, boolean includeIntroDepth) {
		// With the flag set, the box also reaches 9.6 blocks below the feet; otherwise it matches
		// visualBounds.
		double minimumY = includeIntroDepth ? y - INTRO_VISUAL_DEPTH : y;
		return new AxisAlignedBB(x - VISUAL_HALF_EXTENT, minimumY, z - VISUAL_HALF_EXTENT, x + VISUAL_HALF_EXTENT, y + VISUAL_HEIGHT, z + VISUAL_HALF_EXTENT);
	}

	public static final double ACTION_SETUP_RANGE_HYSTERESIS = 0.75D;
	public static final double POUNCE_MIN_SURFACE_DISTANCE = 5.25D;
	public static final double POUNCE_MAX_SURFACE_DISTANCE = 18.0D;
	public static final double POUNCE_SETUP_RANGE_GRACE = 1.5D;

	public static final double BITE_MAX_SURFACE_DISTANCE = 3.0D;
	public static final double CLAW_MAX_SURFACE_DISTANCE = 5.5D;

	public static final double CYCLONE_MIN_SURFACE_DISTANCE = 5.0D;
	public static final double CYCLONE_MAX_SURFACE_DISTANCE = 14.0D;

	public static final double BOMB_MIN_SURFACE_DISTANCE = 14.0D;
	public static final double BOMB_MAX_SURFACE_DISTANCE = 60.0D;
	public static final double SKYFALL_ELEVATION = 5.0D;

	public static final double MOVEMENT_SPEED = 0.494D;
	public static final double LOCOMOTION_SPEED_FACTOR = 1.25D;
	public static final double PURSUIT_CATCHUP_SPEED_FACTOR = LOCOMOTION_SPEED_FACTOR * 1.2D;
	public static final int PURSUIT_LEAD_TICKS = 8;
	public static final double PURSUIT_MAX_LEAD_DISTANCE = 5.0D;
	public static final double PURSUIT_MIN_CLOSURE_PER_TICK = 0.05D;

	public static final float MINIMUM_TURN_SPEED_FACTOR = 0.65F;

	// Yaw offsets, in degrees, for alternate headings.
	private static final double[] ALTERNATE_HEADING_OFFSETS = {0.0D, -20.0D, 20.0D, -40.0D, 40.0D, -60.0D, 60.0D};

	public static final float STEP_HEIGHT = 1.25F;

	private KuramaBossTuning() {
	}

	public static double[] alternateHeadingOffsets() {
		// Returns a copy, so a caller that changes the array cannot alter the shared offsets.
		return ALTERNATE_HEADING_OFFSETS.clone();
	}
}
