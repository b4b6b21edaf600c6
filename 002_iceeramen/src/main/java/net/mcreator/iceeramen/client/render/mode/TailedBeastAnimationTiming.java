/*
 * Converts elapsed time into animation positions for the tailed beast sprite frames and action
 * clips; each of the four time functions treats negative input as zero and caps its result at the
 * clip end.
 */
package net.mcreator.iceeramen.client.render.mode;

/** Shared timing for the tailed beast sprite cycle and action animation phases. */
public final class TailedBeastAnimationTiming {
	public static final double SWIPE_SECONDS = 0.500D;
	public static final double WALK_SPEED = 1.3D;
	public static final double RUN_SPEED = 1.3D;
	public static final double JUMP_TAKEOFF_SECONDS = 0.450D;
	public static final double JUMP_AIR_END_SECONDS = 1.200D;
	public static final double JUMP_SPEED = 3.000D;
	public static final int JUMP_LANDING_TICKS = 4;
	public static final double CROUCH_ENTRY_SECONDS = 0.200D;
	public static final int TEXTURE_FPS = 14;

	private TailedBeastAnimationTiming() {}

	/** Cycles through 32 texture frames at TEXTURE_FPS. */
	public static int textureFrame(double ticks) {
		// Ticks times 14 divided by 20, modulo 32: 40 ticks gives frame 28, and 50 ticks wraps
		// from 35 to 3.
		return Math.floorMod((int) Math.floor(ticks * TEXTURE_FPS / 20.0D), 32);
	}

	/**
	 * Maps 0..0.5 s onto 0..1.6, so 0.25 s gives 0.8.
	 */
	public static double swipeTime(double seconds) { return Math.min(1.6D, Math.max(0D, seconds) * 1.6D / SWIPE_SECONDS); }

	public static double jumpAirTime(double seconds) {
		// Starts at 0.45 and advances at 3 times real time, reaching the 1.2 cap after 0.25 s.
		return Math.min(JUMP_AIR_END_SECONDS,
				JUMP_TAKEOFF_SECONDS + Math.max(0D, seconds) * JUMP_SPEED);
	}

	public static double jumpLandingTime(double seconds) {
		// Continues from 1.2 up to 1.8 in 0.2 s.
		return Math.min(1.8D, JUMP_AIR_END_SECONDS + Math.max(0D, seconds) * JUMP_SPEED);
	}

	public static double crouchEntryTime(double seconds) {
		// 0.1 s gives 0.6, and the clip holds at 1.2 from 0.2 s on.
		return Math.min(1.2D, Math.max(0D, seconds) * 1.2D / CROUCH_ENTRY_SECONDS);
	}
}
