/*
 * Clamps and checks the radii, vectors and pitch that lightning zap visuals put into packets. The
 * soft helpers replace bad input with a default or clamp it. The require methods throw
 * IllegalArgumentException for a radius outside 0.05 to 8, or for a vector that is null, not
 * finite or beyond 31,000,000 on any axis.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.minecraft.util.math.vector.Vector3d;

final class LightningZapVisualSafety {
static final float MIN_PACKET_RADIUS = 0.05F;
static final float MAX_PACKET_RADIUS = 8.0F;
static final float DEFAULT_TARGET_RADIUS = 0.9F;

private static final float MIN_TARGET_RADIUS = 0.82F;
private static final double TARGET_WIDTH_SCALE = 1.08D;

private LightningZapVisualSafety() {
}

static float targetRadiusForWidth(float targetWidth) {
    // Negative or non-finite widths give 0.9. Any other width is multiplied by 1.08 and clamped to
    // 0.82–8. Example: 0.6 gives 0.648, which is raised to 0.82; 2.0 gives 2.16; 0.0 gives 0.82,
    // not the default.
    if (!Float.isFinite(targetWidth) || targetWidth < 0.0F)
        return DEFAULT_TARGET_RADIUS;
    double scaledRadius = targetWidth * TARGET_WIDTH_SCALE;
    
    return (float) Math.max(MIN_TARGET_RADIUS, Math.min(MAX_PACKET_RADIUS, scaledRadius));
}

static float sanitizeOutboundRadius(float radius, float fallback) {
    // The fallback is used only for non-finite radii, and is itself replaced by 0.9 when it lies
    // outside the packet range. Finite radii are clamped instead, so 12 becomes 8 and 0.01 becomes
    // 0.05.
    float safeFallback = isPacketRadius(fallback) ? fallback : DEFAULT_TARGET_RADIUS;
    if (!Float.isFinite(radius))
        return safeFallback;
    return Math.max(MIN_PACKET_RADIUS, Math.min(MAX_PACKET_RADIUS, radius));
}

static boolean isPacketRadius(float radius) {
    return Float.isFinite(radius) && radius >= MIN_PACKET_RADIUS && radius <= MAX_PACKET_RADIUS;
}

static Vector3d requirePacketVector(Vector3d vector, String label) {
    if (vector == null
            || !Double.isFinite(vector.field_72450_a)
            || !Double.isFinite(vector.field_72448_b)
            || !Double.isFinite(vector.field_72449_c)
            || Math.abs(vector.field_72450_a) > 31_000_000.0D
            || Math.abs(vector.field_72448_b) > 31_000_000.0D
            || Math.abs(vector.field_72449_c) > 31_000_000.0D)
        throw new IllegalArgumentException("Lightning zap " + label + " must be finite and inside world bounds.");
    // Reached only when every component passed, and the vector is returned unchanged.
    return vector;
}

static float requirePacketRadius(float radius, String label) {
    if (!isPacketRadius(radius))
        throw new IllegalArgumentException("Lightning zap " + label + " must be 0.05-8: " + radius);
    return radius;
}

static float targetPitchForSeed(int seed) {
    // Integer hash of the seed mapped to a pitch in [1.92, 2.04]
    int mixed = seed;
    mixed ^= mixed >>> 16;
    mixed *= 0x7FEB352D;
    mixed ^= mixed >>> 15;
    mixed *= 0x846CA68B;
    mixed ^= mixed >>> 16;
    // The low 24 bits of the hash are divided by 2^24 − 1, so unit spans 0 to 1 inclusive and a
    // given seed always yields the same pitch.
    float unit = (mixed & 0x00FF_FFFF) / 16_777_215.0F;
    
    return 1.92F + unit * 0.12F;
}
}
