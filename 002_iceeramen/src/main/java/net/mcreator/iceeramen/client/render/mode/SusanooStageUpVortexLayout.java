/*
 * Computes the size, placement, particle rate, particle size and view distance of the vortex shown
 * when a Susanoo moves to a destination stage from 1 to 5. Stages 1 and 2 use fixed bounds, while
 * stages 3 to 5 read the runtime visible bounds from a rig profile. forStage pads those bounds per
 * stage and derives a radius from the widest horizontal side. Particle density then follows from
 * the square root of radius times height, and everything is returned in an immutable Dimensions.
 */
package net.mcreator.iceeramen.client.render.mode;

import net.mcreator.iceeramen.systems.progression.SusanooPilotedRigProfile;
import net.mcreator.iceeramen.systems.progression.SusanooPilotedRigProfiles;
import net.mcreator.iceeramen.systems.progression.SusanooStageThreeRigProfile;
import net.mcreator.iceeramen.systems.progression.SusanooType;

public final class SusanooStageUpVortexLayout {
	/**
	 * Used only for stage 5, where the radius is this fraction of the widest horizontal side and
	 * no formation padding is applied.
	 */
	private static final double PERFECT_RADIUS_SCALE = 0.44D;

	/**
	 * Fixed bounds for stages 1 and 2, given as width, height, depth, then center X, Y, Z;
	 * building them runs the Bounds checks when the class loads.
	 */
	private static final Bounds STAGE_ONE = new Bounds(4.0D, 3.5D, 4.0D, 0.0D, 1.25D, 0.0D);
	private static final Bounds STAGE_TWO = new Bounds(13.0D, 6.5D, 13.0D, 0.0D, 2.75D, 0.0D);

	private SusanooStageUpVortexLayout() {
	}

	/**
	 * Throws for a null type or a stage outside 1 to 5. Stage 1 traced: height 3.5×1.05=3.675,
	 * center Y 1.25+0.0875=1.3375, radius min(4×0.52, 3.5×0.55)=1.925, padded ×1.05 to about
	 * 2.021, density √(2.021×3.675)≈2.725, giving 25 particles per tick, scale about 1.13 and max
	 * distance about 76.4.
	 */
	static Dimensions forStage(SusanooType type, int stage) {
		if (type == null || stage < 1 || stage > 5) {
			throw new IllegalArgumentException("Susanoo vortex layout requires a type and destination stage 1-5.");
		}

		Bounds source = sourceBounds(type, stage);
		double radiusPadding = formationPadding(stage);
		double height = source.height * heightPadding(stage);
		// Raising the center by half the added height keeps the bottom edge where the source
		// bottom was, so padding grows the column upward only.
		double centerY = source.centerY + (height - source.height) * 0.5D;

		double widest = Math.max(source.width, source.depth);
		double radius;
		if (stage == 5) {
			radius = widest * PERFECT_RADIUS_SCALE;
		} else {
			// The outer radius is capped by both the wider horizontal side and the height; for
			// stage 2 the height wins, min(6.76, 3.575)=3.575, which padding by 1.08 turns into
			// about 3.861.
			double humanoidOuterRadius = Math.min(widest * 0.52D, source.height * 0.55D);
			radius = humanoidOuterRadius * radiusPadding;
		}
		radius = Math.max(0.85D, radius);

		// The geometric mean of radius and height drives particle count, size and range together;
		// count is clamped to 20–112, scale to 0.85–8, and distance is capped at 192.
		double densityMeasure = Math.sqrt(radius * height);
		int particlesPerTick = clamp((int) Math.ceil(8.0D + densityMeasure * 6.0D), 20, 112);
		float particleScale = (float) Math.max(0.85D, Math.min(8.0D, 0.72D + densityMeasure * 0.15D));
		double maxDistance = Math.min(192.0D, 72.0D + radius * 2.2D);
		return new Dimensions(
				stage, source.width, source.height, source.depth, source.centerX, centerY, source.centerZ,
				radius, height, particlesPerTick, particleScale, maxDistance);
	}

	/**
	 * Top edge of the unpadded source bounds, for example 1.25 + 3.5/2 = 3.0 for stage 1; it
	 * applies the same argument checks as forStage.
	 */
	private static double relativeVisibleTop(SusanooType type, int stage) {
		if (type == null || stage < 1 || stage > 5) {
			throw new IllegalArgumentException("Susanoo visible top requires a type and stage 1-5.");
		}
		Bounds source = sourceBounds(type, stage);
		return source.centerY + source.height * 0.5D;
	}

	/**
	 * Stage 3 reads the stage-three rig profile, and stages 4 and 5 go through
	 * SusanooPilotedRigProfiles.require; a null profile throws, and non-positive or non-finite
	 * profile sizes throw in the Bounds constructor.
	 */
	private static Bounds sourceBounds(SusanooType type, int stage) {
		if (stage == 1) {
			return STAGE_ONE;
		}
		if (stage == 2) {
			return STAGE_TWO;
		}

		SusanooPilotedRigProfile profile = stage == 3
				? SusanooStageThreeRigProfile.forType(type)
				: SusanooPilotedRigProfiles.require(type, stage);
		if (profile == null) {
			throw new IllegalArgumentException("No Susanoo vortex bounds exist for "
					+ type.getId() + " stage " + stage + ".");
		}

		double centerY = profile.getRuntimeVisibleBoundsOffsetY();
		if (stage == 3) {
			centerY -= profile.getSeatHeight();
		}
		return new Bounds(
				profile.getRuntimeVisibleBoundsWidth(),
				profile.getRuntimeVisibleBoundsHeight(),
				profile.getRuntimeVisibleBoundsDepth(),
				profile.getRuntimeVisibleBoundsOffsetX(),
				centerY,
				profile.getRuntimeVisibleBoundsOffsetZ());
	}

	/**
	 * Radius multiplier per destination stage; stage 5 falls through to the final return, but
	 * forStage uses that value for stage 5 only through heightPadding.
	 */
	private static double formationPadding(int stage) {
		if (stage == 1) {
			return 1.05D;
		}
		if (stage == 2) {
			return 1.08D;
		}
		if (stage == 3) {
			return 1.12D;
		}
		if (stage == 4) {
			return 1.80D;
		}
		return 1.08D;
	}

	/**
	 * Stages 3 and 4 get their own height multipliers, while stages 1, 2 and 5 reuse the formation
	 * padding (1.05, 1.08, 1.08).
	 */
	private static double heightPadding(int stage) {
		if (stage == 3) {
			return 1.05D;
		}
		if (stage == 4) {
			return 1.45D;
		}
		return formationPadding(stage);
	}

	private static int clamp(int value, int minimum, int maximum) {
		return Math.max(minimum, Math.min(maximum, value));
	}

	/**
	 * Validated box: sizes must be finite and above zero and center offsets finite, otherwise the
	 * constructor throws IllegalArgumentException.
	 */
	private static final class Bounds {
		private final double width;
		private final double height;
		private final double depth;
		private final double centerX;
		private final double centerY;
		private final double centerZ;

		private Bounds(
				double width, double height, double depth,
				double centerX, double centerY, double centerZ) {
			if (!positiveFinite(width) || !positiveFinite(height) || !positiveFinite(depth)
				|| !finite(centerX) || !finite(centerY) || !finite(centerZ)) {
				throw new IllegalArgumentException("Susanoo vortex source bounds must be finite and positive.");
			}
			this.width = width;
			this.height = height;
			this.depth = depth;
			this.centerX = centerX;
			this.centerY = centerY;
			this.centerZ = centerZ;
		}
	}

	/**
	 * Immutable result of forStage: source sizes are unpadded and X and Z offsets come straight
	 * from the source, while the Y offset, radius and height are the padded values.
	 */
	static final class Dimensions {
		private final int stage;
		private final double sourceWidth;
		private final double sourceHeight;
		private final double sourceDepth;
		private final double centerOffsetX;
		private final double centerOffsetY;
		private final double centerOffsetZ;
		private final double radius;
		private final double height;
		private final int particlesPerTick;
		private final float particleScale;
		private final double maxDistance;

		private Dimensions(
				int stage, double sourceWidth, double sourceHeight, double sourceDepth,
				double centerOffsetX, double centerOffsetY, double centerOffsetZ,
				double radius, double height, int particlesPerTick, float particleScale,
				double maxDistance) {
			this.stage = stage;
			this.sourceWidth = sourceWidth;
			this.sourceHeight = sourceHeight;
			this.sourceDepth = sourceDepth;
			this.centerOffsetX = centerOffsetX;
			this.centerOffsetY = centerOffsetY;
			this.centerOffsetZ = centerOffsetZ;
			this.radius = radius;
			this.height = height;
			this.particlesPerTick = particlesPerTick;
			this.particleScale = particleScale;
			this.maxDistance = maxDistance;
		}

		int getStage() {
			return stage;
		}

		double getSourceWidth() {
			return sourceWidth;
		}

		double getSourceHeight() {
			return sourceHeight;
		}

		double getSourceDepth() {
			return sourceDepth;
		}

		double getCenterOffsetX() {
			return centerOffsetX;
		}

		double getCenterOffsetY() {
			return centerOffsetY;
		}

		double getCenterOffsetZ() {
			return centerOffsetZ;
		}

		double getRadius() {
			return radius;
		}

		double getHeight() {
			return height;
		}

		int getParticlesPerTick() {
			return particlesPerTick;
		}

		float getParticleScale() {
			return particleScale;
		}

		double getMaxDistance() {
			return maxDistance;
		}
	}

	private static boolean positiveFinite(double value) {
		return finite(value) && value > 0.0D;
	}

	private static boolean finite(double value) {
		return !Double.isNaN(value) && !Double.isInfinite(value);
	}
}
