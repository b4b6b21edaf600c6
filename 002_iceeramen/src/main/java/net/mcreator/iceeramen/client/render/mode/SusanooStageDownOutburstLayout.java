/*
 * Turns the stage-up vortex dimensions of a source stage into a fixed Profile for an outburst
 * particle effect: an ellipsoid with per-axis radii and a vertical offset, plus particle count,
 * scale, outward and upward speed, turbulence and a cull distance. forSource reads the source
 * Dimensions once and picks an outburst radius and height through the two stage-specific helpers.
 * Every other value is then derived from those two numbers with clamped formulas.
 */
package net.mcreator.iceeramen.client.render.mode;

import net.mcreator.iceeramen.systems.progression.SusanooType;

final class SusanooStageDownOutburstLayout {
	private SusanooStageDownOutburstLayout() {
	}

	static Profile forSource(SusanooType type, int sourceStage) {
		SusanooStageUpVortexLayout.Dimensions source = SusanooStageUpVortexLayout.forStage(type, sourceStage);
		double sourceDiameter = Math.max(source.getSourceWidth(), source.getSourceDepth());
		double outburstRadius = sourceOutburstRadius(source, sourceStage, sourceDiameter);
		// Scales the footprint half-extents so the wider axis matches the outburst radius; the
		// 0.01 floor keeps a zero-size footprint from dividing by zero. Example: width 4, depth 2,
		// radius 3 give diameter 4, radialScale 1.5, radiusX 3 and radiusZ 1.5.
		double radialScale = outburstRadius / Math.max(0.01, sourceDiameter * 0.5);
		double radiusX = Math.max(0.55, source.getSourceWidth() * 0.5 * radialScale);
		double fullHeight = sourceOutburstHeight(source, sourceStage);
		// Puts the bottom of a box of height fullHeight where the bottom of a vortex-height box
		// centred on the source offset would be, so a change in fullHeight moves only the top.
		double centerOffsetY = source.getCenterOffsetY() - (source.getHeight() - source.getSourceHeight()) * 0.5
				+ (fullHeight - source.getSourceHeight()) * 0.5;
		double radiusY = Math.max(0.75, fullHeight * 0.5);
		double radiusZ = Math.max(0.55, source.getSourceDepth() * 0.5 * radialScale);
		double largestAxis = Math.max(radiusY, Math.max(radiusX, radiusZ));
		// Grows with the square root of radius times height. Example: radius 3 and height 12 give
		// 6, then 44 source particles, 57 per tick, and scale 1.62 times 1.18, about 1.91.
		double densityScale = Math.sqrt(outburstRadius * fullHeight);
		int sourceParticles = clamp((int) Math.ceil(8.0 + densityScale * 6.0), 20, 112);
		int particlesPerTick = clamp((int) Math.ceil(sourceParticles * 1.28), 32, 128);
		float sourceParticleScale = (float) Math.max(0.85, Math.min(8.00, 0.72 + densityScale * 0.15));
		float particleScale = (float) Math.min(8.00, Math.max(0.95, sourceParticleScale * 1.18));
		double outwardSpeed = clamp(0.34 + Math.sqrt(largestAxis) * 0.12, 0.48, 1.60);
		double upwardSpeed = clamp(0.18 + Math.sqrt(fullHeight) * 0.055, 0.26, 0.88);
		double turbulence = clamp(0.10 + Math.sqrt(Math.max(radiusX, radiusZ)) * 0.035, 0.14, 0.48);
		// Stage 5 widens the cull distance with its radius, up to 192, so radius 20 gives 116;
		// other stages keep the vortex's own distance.
		double maxDistance = sourceStage == 5 ? Math.min(192.0, 72.0 + outburstRadius * 2.2) : source.getMaxDistance();
		return new Profile(sourceStage, source.getSourceWidth(), source.getSourceHeight(), source.getSourceDepth(), source.getCenterOffsetX(), centerOffsetY, source.getCenterOffsetZ(), radiusX, radiusY, radiusZ, particlesPerTick, particleScale, outwardSpeed, upwardSpeed, turbulence, maxDistance);
	}

	/**
	 * Stage 5 uses just under half the larger footprint side; every other stage reuses the vortex
	 * radius.
	 */
	private static double sourceOutburstRadius(SusanooStageUpVortexLayout.Dimensions source, int sourceStage, double sourceDiameter) {
		if (sourceStage == 5) {
			return sourceDiameter * 0.48;
		}
		return source.getRadius();
	}

	/**
	 * Stages 3 and 4 stretch the footprint height by 1.12 and 1.80; any other stage takes the
	 * vortex's full height.
	 */
	private static double sourceOutburstHeight(SusanooStageUpVortexLayout.Dimensions source, int sourceStage) {
		if (sourceStage == 3) {
			return source.getSourceHeight() * 1.12;
		}
		if (sourceStage == 4) {
			return source.getSourceHeight() * 1.80;
		}
		return source.getHeight();
	}

	private static int clamp(int value, int min, int max) {
		return Math.max(min, Math.min(max, value));
	}

	private static double clamp(double value, double min, double max) {
		return Math.max(min, Math.min(max, value));
	}

	/**
	 * Immutable result of forSource; footprint and X/Z offsets come straight from the vortex
	 * Dimensions, the rest is derived.
	 */
	static final class Profile {
		private final int sourceStage;
		private final double sourceWidth;
		private final double sourceHeight;
		private final double sourceDepth;
		private final double centerOffsetX;
		private final double centerOffsetY;
		private final double centerOffsetZ;
		private final double radiusX;
		private final double radiusY;
		private final double radiusZ;
		/**
		 * Holds the clamped per-tick count, so it lies in 32 to 128; the intermediate source count
		 * is not kept.
		 */
		private final int particlesPerPeakTick;
		private final float particleScale;
		private final double outwardSpeed;
		private final double upwardSpeed;
		private final double turbulence;
		private final double maxDistance;

		private Profile(int sourceStage, double sourceWidth, double sourceHeight, double sourceDepth, double centerOffsetX, double centerOffsetY, double centerOffsetZ, double radiusX, double radiusY, double radiusZ, int particlesPerPeakTick, float particleScale, double outwardSpeed, double upwardSpeed, double turbulence, double maxDistance) {
			this.sourceStage = sourceStage;
			this.sourceWidth = sourceWidth;
			this.sourceHeight = sourceHeight;
			this.sourceDepth = sourceDepth;
			this.centerOffsetX = centerOffsetX;
			this.centerOffsetY = centerOffsetY;
			this.centerOffsetZ = centerOffsetZ;
			this.radiusX = radiusX;
			this.radiusY = radiusY;
			this.radiusZ = radiusZ;
			this.particlesPerPeakTick = particlesPerPeakTick;
			this.particleScale = particleScale;
			this.outwardSpeed = outwardSpeed;
			this.upwardSpeed = upwardSpeed;
			this.turbulence = turbulence;
			this.maxDistance = maxDistance;
		}

		int getSourceStage() {
			return this.sourceStage;
		}

		double getSourceWidth() {
			return this.sourceWidth;
		}

		double getSourceHeight() {
			return this.sourceHeight;
		}

		double getSourceDepth() {
			return this.sourceDepth;
		}

		double getCenterOffsetX() {
			return this.centerOffsetX;
		}

		double getCenterOffsetY() {
			return this.centerOffsetY;
		}

		double getCenterOffsetZ() {
			return this.centerOffsetZ;
		}

		double getRadiusX() {
			return this.radiusX;
		}

		double getRadiusY() {
			return this.radiusY;
		}

		double getRadiusZ() {
			return this.radiusZ;
		}

		int getParticlesPerPeakTick() {
			return this.particlesPerPeakTick;
		}

		float getParticleScale() {
			return this.particleScale;
		}

		double getOutwardSpeed() {
			return this.outwardSpeed;
		}

		double getUpwardSpeed() {
			return this.upwardSpeed;
		}

		double getTurbulence() {
			return this.turbulence;
		}

		double getMaxDistance() {
			return this.maxDistance;
		}
	}
}
