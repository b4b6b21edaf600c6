package net.mcreator.iceeramen.client.render.jutsu;

import net.minecraft.util.math.vector.Vector3d;

/** Pure constants and curves shared by ink rendering. */
public final class SaiInkFlushVisualMath {
	/**
	 * Timeline in ticks: out to the capture point by 10, hold until 14, back by 24; the return leg
	 * also lasts 10 ticks.
	 */
	public static final float REACTION_TICKS = 24F;
	public static final float CAPTURE_TICK = 10F;
	public static final float RETRACT_TICK = 14F;
	/** Size multiplier applied to the rendered Ink Tiger. */
	public static final float TIGER_SIZE_MULTIPLIER = 2.25F;
	private static final double TIGER_ENVELOPE_SCALE = 0.75D;

	private SaiInkFlushVisualMath() {
	}

	public static float reactionAge(long worldTick, long startTick, float partialTicks) {
		// e.g. world tick 105, start 100, partial 0.5 gives age 5.5.
		return worldTick - startTick + partialTicks;
	}

	/** Smooth-stepped arc out to the capture point, a hold there, then the arc back. */
	public static Vector3d reactionPosition(Vector3d start, Vector3d capture, Vector3d end, float age) {
		if (age < CAPTURE_TICK) {
			float t = SaiInkRenderMath.smooth(age / CAPTURE_TICK);
			// Arc height is 18% of the start-capture separation clamped to 1.1..4.5; a separation
			// of 10 gives 1.8.
			double lift = Math.min(4.5D, Math.max(1.1D, start.func_72438_d(capture) * 0.18D));
			return arc(start, capture, t, lift);
		}
		if (age < RETRACT_TICK)
			return capture;
		// The input to smooth runs from 1 at age 14 down to 0 at age 24, so the path retraces the
		// outbound arc toward start.
		float t = SaiInkRenderMath.smooth((REACTION_TICKS - age) / CAPTURE_TICK);
		double lift = Math.min(4.5D, Math.max(1.1D, start.func_72438_d(capture) * 0.18D));
		return arc(start, capture, t, lift);
	}

	private static Vector3d arc(Vector3d start, Vector3d end, float t, double lift) {
		return start.func_178787_e(end.func_178788_d(start).func_186678_a(t))
				.func_72441_c(0D, Math.sin(Math.PI * t) * lift, 0D);
	}

	/** Unit direction from start to capture, or +Z when the two points coincide. */
	public static Vector3d reactionDirection(Vector3d start, Vector3d capture, Vector3d end, float age) {
		Vector3d direction = capture.func_178788_d(start);
		// Near-coincident points fall back to +Z rather than producing a zero or undefined
		// direction.
		return direction.func_189985_c() < 1.0E-6D ? new Vector3d(0D, 0D, 1D)
				: direction.func_72432_b();
	}

	/**
	 * Rendered tiger height: a base growing slightly with the capture radius, times the Ink Tiger multiplier
	 * and the age-dependent scale.
	 */
	public static float tigerHeight(double captureRadius, float age) {
		// Negative radii count as 0 and growth caps at +1 from radius 12.5; radius 5 gives (2.4 +
		// 0.4) * 2.25 = 6.3 before tigerScale.
		return (float) (2.4D + Math.min(1D, Math.max(0D, captureRadius) * 0.08D))
				* TIGER_SIZE_MULTIPLIER * tigerScale(age);
	}

	public static Vector3d torsoPoint(Vector3d anchor, Vector3d head, double along) {
		double t = Math.max(0D, Math.min(1D, along));
		// Arch is 14% of the anchor-head separation, capped at 2.8, and is highest at the midpoint
		// t = 0.5.
		double arch = Math.min(2.8D, anchor.func_72438_d(head) * 0.14D);
		return anchor.func_178787_e(head.func_178788_d(anchor).func_186678_a(t))
				.func_72441_c(0D, Math.sin(Math.PI * t) * arch, 0D);
	}

	/** Half-height of the reaction capped to a fraction of the view at the given depth, faded near the camera. */
	public static double reactionHalfHeight(double depth, double focalX, double focalY, double boundingAspect,
			double requested) {
		// Depths at or under 0.25, non-finite values and non-positive requests all yield 0.
		if (!visibleDepth(depth) || !Double.isFinite(requested) || requested <= 0.0D)
			return 0D;
		boundingAspect = Double.isFinite(boundingAspect) && boundingAspect > 0.0D ? boundingAspect : 1.0D;
		// Caps at 33% of view height and 46% of width divided by the aspect, then scales by 0.75;
		// depth 4, focals 1, aspect 1 gives min(1.32, 1.84) * 0.75 = 0.99.
		double cap = Math.min(0.33D * depth / focal(focalY), 0.46D * depth / (focal(focalX) * boundingAspect))
				* TIGER_ENVELOPE_SCALE;
		return Math.min(requested, cap) * nearFade(depth);
	}

	private static boolean visibleDepth(double depth) {
		return Double.isFinite(depth) && depth > 0.25D;
	}

	private static double nearFade(double depth) {
		// The input rises from 0 at depth 0.25 to 1 at depth 0.65.
		return SaiInkRenderMath.smooth((float) ((depth - 0.25D) / 0.40D));
	}

	/**
	 * First-person half-height capped to a fixed fraction of the view at the given depth, faded out
	 * as the depth approaches the camera.
	 */
	public static double firstPersonHalfHeight(double depth, double focalX, double focalY, double boundingAspect,
			double requested) {
		if (!visibleDepth(depth) || !Double.isFinite(requested) || requested <= 0.0D)
			return 0D;
		focalX = focal(focalX);
		focalY = focal(focalY);
		// An invalid aspect defaults to 1.5 here, not 1.0 as in reactionHalfHeight.
		boundingAspect = Double.isFinite(boundingAspect) && boundingAspect > 0.0D ? boundingAspect : 1.5D;
		double cap = Math.min(0.12D * depth / focalY, 0.150D * depth / (focalX * boundingAspect));
		return Math.min(requested, cap) * nearFade(depth);
	}

	/**
	 * First-person radius capped so the sphere stays within a fixed fraction of the view and in front of
	 * the near limit, faded out as the depth approaches the camera.
	 */
	public static double firstPersonRadius(double depth, double focalX, double focalY, double requested) {
		if (!visibleDepth(depth) || !Double.isFinite(requested) || requested <= 0.0D)
			return 0D;
		double ratio = Math.min(0.12D / focal(focalY), 0.150D / focal(focalX));
		// r = depth * ratio / (1 + ratio) solves r / (depth - r) = ratio, keeping the near edge
		// within the view fraction; depth 2, ratio 0.12 gives about 0.214. The second bound keeps
		// the near surface at least 0.25 from the camera.
		double cap = Math.min(depth * ratio / (1.0D + ratio), depth - 0.25D);
		return Math.min(requested, cap) * nearFade(depth);
	}

	private static double focal(double value) {
		// Non-finite or near-zero focal lengths become 1, so the divisions above never divide by
		// zero.
		return Double.isFinite(value) && value > 1.0E-4D ? value : 1D;
	}

	/** Ticks 0-3 grow from nothing; ticks 20-24 decay rather than snapping to zero. */
	public static float tigerScale(float age) {
		// Growth input reaches 1 at age 3; the decay input runs 0 to 1 across ages 20-24.
		return SaiInkRenderMath.smooth(age / 3F) * (1F - SaiInkRenderMath.smooth((age - 20F) / 4F));
	}

	public static float capturedScale(float age) {
		// Shrink input runs 0 to 1 across ages 10-24.
		return 1F - SaiInkRenderMath.smooth((age - CAPTURE_TICK) / (REACTION_TICKS - CAPTURE_TICK));
	}

	public static int tigerFrame(float age, int seed) {
		// Frames change at ages 8, 12 and 18; a non-finite age shows frame 0.
		if (!Float.isFinite(age) || age < 8F)
			return 0;
		if (age < 12F)
			return 1;
		return age < 18F ? 2 : 3;
	}

	public static float streamRadius(float age, float along) {
		// Radius oscillates between 0.020 and 0.032, with the phase shifting along the stream as
		// age grows.
		return 0.026F + 0.006F * (float) Math.sin(age * 1.05F - along * 17F);
	}

	/**
	 * Whether the off-hand pass draws: while an item is in use, only for an off-hand shootable; otherwise
	 * only with an empty main hand and a charged off-hand crossbow.
	 */
	public static boolean useOffHandPass(boolean active, boolean activeOffHand, boolean activeShootable,
			boolean mainHandEmpty, boolean offHandChargedCrossbow) {
		return active ? activeOffHand && activeShootable : mainHandEmpty && offHandChargedCrossbow;
	}

	/** Rescales a view-space point from the hand camera's focal lengths to the world camera's. */
	public static Vector3d handViewToWorldView(Vector3d point, double handFocalX, double handFocalY,
			double worldFocalX, double worldFocalY) {
		handFocalX = focal(handFocalX);
		handFocalY = focal(handFocalY);
		worldFocalX = focal(worldFocalX);
		worldFocalY = focal(worldFocalY);
		// Only the first two components are rescaled; the third passes through. e.g. 0.5 at hand
		// focal 2 and world focal 1 becomes 1.0.
		return new Vector3d(point.field_72450_a * handFocalX / worldFocalX,
				point.field_72448_b * handFocalY / worldFocalY, point.field_72449_c);
	}
}
