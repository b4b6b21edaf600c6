/*
 * Computes how far the effect's render box grows around its origin-to-end span, based on the
 * impact radius.
 */
package net.mcreator.iceeramen.entity;

final class GreatFireballImpactRenderBounds {
	private static final double RENDER_EXTENT_MULTIPLIER = 2.35D;
	private static final double RENDER_EXTENT_PADDING = 2.0D;

	private GreatFireballImpactRenderBounds() {
	}

	static double growth(float impactRadius) {
		// Radius times 2.35 plus 2, floored at 8; radius 1 gives 4.35, so 8 is used, while radius
		// 4 gives 11.4.
		return Math.max(8.0D, impactRadius * RENDER_EXTENT_MULTIPLIER + RENDER_EXTENT_PADDING);
	}
}
