/*
 * Turns a released Tsuchigumo blast radius into camera placement and screen-shake settings for two
 * stages: an eruption shake over the 60-tick windup taken from TsuchigumoChargeBalance, then a
 * cascade shake that lasts one tick per block of radius. normalizedRadius maps the radius from
 * 10..60 onto 0..1, and lerp uses that fraction to blend each min/max pair, so results stay inside
 * their pairs for any radius. validRadius sits under every radius input: it throws on NaN or
 * infinity and treats negatives as zero.
 */
package net.mcreator.iceeramen.systems.jutsu;

/**
 * Side-effect-free timing and sizing rules for Tsuchigumo's cinematic camera and screen shake.
 * Everything is scaled by the released blast radius.
 */
public final class TsuchigumoCinematicProfile {
    /**
     * Pulses fire at ages 0, 24, 48 and so on; a 60-block cascade gets three, since age 72 is past
     * its last tick.
     */
    public static final int SHAKE_PULSE_INTERVAL_TICKS = 24;
    public static final int ERUPTION_SHAKE_PULSE_INTERVAL_TICKS = 24;

    private static final double MINIMUM_CAMERA_DISTANCE = 26.0D;
    private static final double MAXIMUM_CAMERA_DISTANCE = 112.0D;
    private static final double MINIMUM_CAMERA_HEIGHT = 6.0D;
    private static final double MAXIMUM_CAMERA_HEIGHT = 28.0D;

    private static final double MINIMUM_SHAKE_RANGE = 48.0D;
    private static final double MAXIMUM_SHAKE_RANGE = 150.0D;
    private static final float MINIMUM_SHAKE_STRENGTH = 0.65F;
    private static final float MAXIMUM_SHAKE_STRENGTH = 1.75F;
    private static final int MINIMUM_SHAKE_DURATION_TICKS = 18;
    private static final int MAXIMUM_SHAKE_DURATION_TICKS = 40;

    private static final double MINIMUM_ERUPTION_SHAKE_RANGE = 24.0D;
    private static final double MAXIMUM_ERUPTION_SHAKE_RANGE = 90.0D;
    private static final float MINIMUM_ERUPTION_SHAKE_STRENGTH = 0.38F;
    private static final float MAXIMUM_ERUPTION_SHAKE_STRENGTH = 0.85F;
    private static final int ERUPTION_SHAKE_DURATION_TICKS = 32;

    private TsuchigumoCinematicProfile() {
    }

    public static double cameraDistance(double blastRadius) {
        // A 35-block radius maps to 0.5, so the camera sits 69 blocks away and 17 up.
        return lerp(MINIMUM_CAMERA_DISTANCE, MAXIMUM_CAMERA_DISTANCE, normalizedRadius(blastRadius));
    }

    public static double cameraHeight(double blastRadius) {
        return lerp(MINIMUM_CAMERA_HEIGHT, MAXIMUM_CAMERA_HEIGHT, normalizedRadius(blastRadius));
    }

    /** One tick per block of radius for the cascade, plus the shell visual lifetime. */
    public static int cinematicDurationTicks(double blastRadius, int shellVisualLifetimeTicks) {
        // A 30.2-block radius gives 31 cascade ticks plus the visual lifetime; a negative lifetime
        // adds nothing.
        return (int) Math.ceil(validRadius(blastRadius)) + Math.max(0, shellVisualLifetimeTicks);
    }

    public static double shakeRange(double blastRadius) {
        return lerp(MINIMUM_SHAKE_RANGE, MAXIMUM_SHAKE_RANGE, normalizedRadius(blastRadius));
    }

    public static int shakeDurationTicks(double blastRadius) {
        // Rounded to whole ticks; 35 blocks gives 29.
        return (int) Math.round(lerp(
                MINIMUM_SHAKE_DURATION_TICKS,
                MAXIMUM_SHAKE_DURATION_TICKS,
                normalizedRadius(blastRadius)));
    }

    /**
     * Shake strength for the cascade front, sized by the blast radius and fading by up to 16% as the front's
     * age crosses the radius.
     */
    public static float shakeStrength(double blastRadius, int cascadeAge) {
        double radius = validRadius(blastRadius);
        float sizeStrength = (float) lerp(
                MINIMUM_SHAKE_STRENGTH,
                MAXIMUM_SHAKE_STRENGTH,
                normalizedRadius(radius));
        // Dividing by at least 1 avoids division by zero at radius 0, where the fade is complete
        // from age 1. At radius 60 and age 30 progress is 0.5, so 1.75 × 0.92 = 1.61.
        float frontProgress = (float) clamp(Math.max(0, cascadeAge) / Math.max(1.0D, radius), 0.0D, 1.0D);
        return sizeStrength * (1.0F - frontProgress * 0.16F);
    }

    public static double eruptionShakeRange(double blastRadius) {
        return lerp(
                MINIMUM_ERUPTION_SHAKE_RANGE,
                MAXIMUM_ERUPTION_SHAKE_RANGE,
                normalizedRadius(blastRadius));
    }

    public static int eruptionShakeDurationTicks() {
        return ERUPTION_SHAKE_DURATION_TICKS;
    }

    public static float eruptionShakeStrength(double blastRadius, int eruptionAge) {
        float sizeStrength = (float) lerp(
                MINIMUM_ERUPTION_SHAKE_STRENGTH,
                MAXIMUM_ERUPTION_SHAKE_STRENGTH,
                normalizedRadius(blastRadius));
        // Rises linearly from 65% at age 0 to full strength at the end of the windup; a 60-block
        // blast starts at 0.85 × 0.65 ≈ 0.55.
        float buildup = 0.65F + 0.35F * (float) clamp(
                Math.max(0, eruptionAge) / Math.max(1.0D, TsuchigumoChargeBalance.WINDUP_TICKS), 0.0D, 1.0D);
        return sizeStrength * buildup;
    }

    /**
     * Sends one shake pulse per interval while the eruption is still within the windup.
     */
    public static boolean shouldSendEruptionShakePulse(int eruptionAge) {
        // Pulses at ages 0, 24 and 48; age 60 is past the windup and sends none.
        return eruptionAge >= 0
                && eruptionAge < TsuchigumoChargeBalance.WINDUP_TICKS
                && eruptionAge % ERUPTION_SHAKE_PULSE_INTERVAL_TICKS == 0;
    }

    public static boolean shouldSendShakePulse(double blastRadius, int cascadeAge) {
        return cascadeAge >= 0
                && cascadeAge <= (int) Math.ceil(validRadius(blastRadius))
                && cascadeAge % SHAKE_PULSE_INTERVAL_TICKS == 0;
    }

    private static double normalizedRadius(double blastRadius) {
        double radius = validRadius(blastRadius);
        double span = TsuchigumoChargeBalance.MAXIMUM_RADIUS - TsuchigumoChargeBalance.MINIMUM_RADIUS;
        // With the current constants the span is 50; a non-positive span returns 1 instead of
        // dividing by zero.
        if (span <= 0.0D) {
            return 1.0D;
        }
        // Radii up to 10 give 0 and radii of 60 or more give 1.
        return clamp((radius - TsuchigumoChargeBalance.MINIMUM_RADIUS) / span, 0.0D, 1.0D);
    }

    private static double validRadius(double blastRadius) {
        if (!Double.isFinite(blastRadius)) {
            throw new IllegalArgumentException("Tsuchigumo cinematic radius must be finite: " + blastRadius);
        }
        // Any negative radius becomes 0, which then maps to the bottom of each range.
        return Math.max(0.0D, blastRadius);
    }

    private static double lerp(double minimum, double maximum, double amount) {
        return minimum + (maximum - minimum) * amount;
    }

    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }
}
