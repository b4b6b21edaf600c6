package net.mcreator.iceeramen.systems.jutsu;

/**
 * Pure Tsuchigumo dome-scale and scroll calculations.
 */
public final class TsuchigumoDomeVisualProfile {
    /**
     * Kept alongside the live speeds; nothing in this class reads it.
     */
    public static final float LEGACY_SCROLL_SPEED = 0.003F;
    public static final float MINIMUM_SCROLL_SPEED = 0.009F;
    public static final float MAXIMUM_SCROLL_SPEED = 0.018F;
    public static final float WORLD_SCALE = 0.75F;

    /** Smallest dome radius and the lowest model-local centre height used for the dome. */
    public static final float MINIMUM_SPHERE_RADIUS = WORLD_SCALE * 1.5F;
    public static final float STANDARD_MODEL_CENTER_Y = WORLD_SCALE * 1.25F;
    public static final int VISIBLE_START_TICK = 20;
    public static final int EXPANSION_TICKS = 8;
    public static final int FINAL_FADE_TICKS = 10;

    /** Full dome tint colour. */
    public static final int FULL_RED = 255;
    public static final int FULL_GREEN = 32;
    public static final int FULL_BLUE = 32;
    public static final int FULL_ALPHA = 178; // 70% opaque (approx. 30% translucent)
    public static final float UV_WARP_U_AMPLITUDE = 0.018F;
    public static final float UV_WARP_V_AMPLITUDE = 0.024F;
    public static final float UV_WARP_RADIANS_PER_TICK = 0.11F;

    private static final int CHARGE_RAMP_TICKS = 500;

    private TsuchigumoDomeVisualProfile() {
    }

    /**
     * Uses the larger of the horizontal and vertical envelopes so a large hitbox grows the dome,
     * never going below the minimum radius.
     */
    public static float radiusForDimensions(float width, float height) {
        // Negative sizes count as zero. For width 0.6 and height 1.8: horizontal 1.41 * 0.75 =
        // 1.0575 and vertical 1.5 * 0.75 = 1.125, so the radius is 1.125, which equals the
        // minimum.
        float horizontalEnvelope = Math.max(0.0F, width) * 0.85F + 0.90F;
        float verticalEnvelope = Math.max(0.0F, height) * 0.50F + 0.60F;
        return Math.max(MINIMUM_SPHERE_RADIUS,
                Math.max(horizontalEnvelope * WORLD_SCALE, verticalEnvelope * WORLD_SCALE));
    }

    /** Converts normal player render dimensions to model-local units before applying the same formula. */
    public static float radiusForRenderedPlayer(float renderWidth, float renderHeight, float renderScale) {
        // Dividing and then multiplying back makes the fixed offsets and the minimum radius grow
        // with the player. Scales below 1, NaN and infinity all use the unscaled formula.
        float scale = safeRenderScale(renderScale);
        return radiusForDimensions(renderWidth / scale, renderHeight / scale) * scale;
    }

    public static float modelCenterYOffset(float height) {
        // The centre is never below 0.9375 (0.75 * 1.25). It rises only when half the height
        // exceeds that.
        return Math.max(STANDARD_MODEL_CENTER_Y, Math.max(0.0F, height) * 0.50F);
    }

    public static float modelCenterYOffsetForRenderedPlayer(float renderHeight, float renderScale) {
        float scale = safeRenderScale(renderScale);
        return modelCenterYOffset(renderHeight / scale) * scale;
    }

    public static float expansionProgress(float creationAge) {
        // Smoothstep from 0 at tick 20 to 1 at tick 28. At tick 24 the progress is 0.5 and the
        // result is 0.5.
        float progress = clamp((creationAge - VISIBLE_START_TICK) / EXPANSION_TICKS, 0.0F, 1.0F);
        return progress * progress * (3.0F - 2.0F * progress);
    }

    /** Phase from the ticks spent forming plus the ticks spent being held; negative ages count as zero. */
    public static float uvWarpPhase(float chargingTime, float ageSinceCharged) {
        return (Math.max(0.0F, chargingTime) + Math.max(0.0F, ageSinceCharged)) * UV_WARP_RADIANS_PER_TICK;
    }

    /** Live orb scroll speed, rising quadratically with the charge percentage. */
    public static float scrollSpeedForCharge(int charge) {
        // Charge is clamped to 0..100. At charge 50: progress 0.5, then 0.25, so the speed is
        // 0.009 + 0.009 * 0.25 = 0.01125.
        float progress = clamp(charge / 100.0F, 0.0F, 1.0F);
        float acceleration = progress * progress;
        return MINIMUM_SCROLL_SPEED + (MAXIMUM_SCROLL_SPEED - MINIMUM_SCROLL_SPEED) * acceleration;
    }

    /** Smoothly fades from full to zero opacity over the last ticks before the blast tick. */
    public static float preBlastOpacity(float creationAge, int blastTick) {
        // A blast tick of zero or below is treated as 1. With blast tick 100 the fade runs from
        // tick 90 to 100, with opacity 0.5 at tick 95. Below 10 the fade starts at tick 0.
        int safeBlastTick = Math.max(1, blastTick);
        int fadeStartTick = Math.max(0, safeBlastTick - FINAL_FADE_TICKS);
        float fadeDuration = Math.max(1.0F, safeBlastTick - fadeStartTick);
        float progress = clamp((creationAge - fadeStartTick) / fadeDuration, 0.0F, 1.0F);
        float smooth = progress * progress * (3.0F - 2.0F * progress);
        return 1.0F - smooth;
    }

    public static float accumulatedScroll(float chargingTime,
            float ageSinceCharged,
            int heldCharge) {
        // Tier 1 is the default upgrade tier.
        return accumulatedScroll(chargingTime, ageSinceCharged, heldCharge, 1);
    }

    /** Total UV displacement: base speed while forming, the integrated charge ramp, then the held speed. */
    public static float accumulatedScroll(float chargingTime,
            float ageSinceCharged,
            int heldCharge,
            int upgradeTier) {
        // The base speed applies from tick 20 onward, including all charging time after forming.
        float formingTime = Math.max(0.0F, chargingTime - VISIBLE_START_TICK);
        float ramp = chargeRampTicksForTier(upgradeTier);
        // The ramp starts at tick 60 and stops growing after ramp ticks. The extra speed (MAX -
        // MIN) * (t / ramp)^2 integrates to (MAX - MIN) * t^3 / (3 * ramp^2). At a full ramp this
        // is 0.009 * ramp / 3.
        float chargeTime = clamp(chargingTime - 60.0F, 0.0F, ramp);
        float acceleration = (MAXIMUM_SCROLL_SPEED - MINIMUM_SCROLL_SPEED)
                * chargeTime * chargeTime * chargeTime / (3.0F * ramp * ramp);

        return MINIMUM_SCROLL_SPEED * formingTime
                + acceleration
                + Math.max(0.0F, ageSinceCharged) * scrollSpeedForCharge(heldCharge);
    }

    public static float chargeRampTicksForTier(int upgradeTier) {
        // A 100 percent charge speed gives 500 ticks. Higher percentages shorten the ramp.
        return 50000.0F / TsuchigumoChargeBalance.chargeSpeedPercentForTier(upgradeTier);
    }

    private static float clamp(float value, float minimum, float maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    private static float safeRenderScale(float renderScale) {
        return Float.isNaN(renderScale) || Float.isInfinite(renderScale)
                ? 1.0F
                : Math.max(1.0F, renderScale);
    }
}
