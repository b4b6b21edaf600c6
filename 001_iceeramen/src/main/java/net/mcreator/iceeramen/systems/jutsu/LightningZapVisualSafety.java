/*
 * Clamps lightning-zap radii into the 0.05 to 8 range that packets accept, with a default of 0.9
 * for unusable input.
 */
package net.mcreator.iceeramen.systems.jutsu;

/**
 * Shared numeric guard for lightning-zap visual radii and packets.
 */
final class LightningZapVisualSafety {
	static final float MIN_PACKET_RADIUS = 0.05F;
	static final float MAX_PACKET_RADIUS = 8.0F;
	static final float DEFAULT_TARGET_RADIUS = 0.9F;

	private static final float MIN_TARGET_RADIUS = 0.82F;
	private static final double TARGET_WIDTH_SCALE = 1.08D;

	private LightningZapVisualSafety() {
	}

	/**
	 * Scales the width by 1.08, then clamps the result to 0.82..8. A width of 0.5 gives 0.82, 1.0
	 * gives 1.08 and 10 gives 8; NaN or a negative width gives 0.9.
	 */
	static float targetRadiusForWidth(float targetWidth) {
		if (!Float.isFinite(targetWidth) || targetWidth < 0.0F) {
			return DEFAULT_TARGET_RADIUS;
		}
		double scaledRadius = targetWidth * TARGET_WIDTH_SCALE;
		return (float) Math.max(MIN_TARGET_RADIUS, Math.min(MAX_PACKET_RADIUS, scaledRadius));
	}

	/**
	 * The fallback is used only for a non-finite radius; finite radii are clamped instead.
	 */
	static float sanitizeOutboundRadius(float radius, float fallback) {
		float safeFallback = isPacketRadius(fallback) ? fallback : DEFAULT_TARGET_RADIUS;
		if (!Float.isFinite(radius)) {
			return safeFallback;
		}
		return Math.max(MIN_PACKET_RADIUS, Math.min(MAX_PACKET_RADIUS, radius));
	}

	static boolean isPacketRadius(float radius) {
		return Float.isFinite(radius) && radius >= MIN_PACKET_RADIUS && radius <= MAX_PACKET_RADIUS;
	}
}
