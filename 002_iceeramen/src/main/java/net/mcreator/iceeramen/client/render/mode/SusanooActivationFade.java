/*
 * Turns world ticks plus partialTicks into opacity multipliers between 0 and 1. Each method clamps
 * partialTicks to [0,1], takes elapsed = worldGameTime + partial − start, and maps it onto a fixed
 * window. The plain fade rises linearly over 30 ticks. A stage-up reveal holds for 8 ticks, then
 * eases in over 32. A dismissal falls linearly over 5 ticks.
 */
package net.mcreator.iceeramen.client.render.mode;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Timing helper for Susanoo activation and dismissal fades. */
@OnlyIn(Dist.CLIENT)
final class SusanooActivationFade {
    static final int FADE_TICKS = 30;
    static final int STAGE_UP_INVISIBLE_HOLD_TICKS = 8;
    static final int STAGE_UP_FADE_IN_TICKS = 32;
    /**
     * Full opacity is reached 40 ticks after the stage-up start.
     */
    static final int STAGE_UP_FULL_OPACITY_TICKS =
            STAGE_UP_INVISIBLE_HOLD_TICKS + STAGE_UP_FADE_IN_TICKS;
    static final int DISMISSAL_FADE_TICKS = 5;

    private SusanooActivationFade() {
    }

    static float multiplier(long worldGameTime, long fadeStartGameTick, float partialTicks) {
        double partial = Math.max(0.0D, Math.min(1.0D, partialTicks));
        double elapsedTicks = worldGameTime + partial - fadeStartGameTick;
        // For example, 15 elapsed ticks give 0.5. A start tick in the future gives a negative
        // elapsed time, which clamps to 0.
        return (float) Math.max(0.0D, Math.min(1.0D, elapsedTicks / FADE_TICKS));
    }

    /**
     * Stage-up reveals stay invisible for a short hold and then fade in along a
     * smooth S-curve; other activations fade in linearly.
     */
    static float multiplier(long worldGameTime, long fadeStartGameTick,
            float partialTicks, boolean stageUpReveal) {
        return stageUpReveal
                ? stageUpMultiplier(worldGameTime, fadeStartGameTick, partialTicks)
                : multiplier(worldGameTime, fadeStartGameTick, partialTicks);
    }

    static float stageUpMultiplier(long worldGameTime, long fadeStartGameTick,
            float partialTicks) {
        double partial = Math.max(0.0D, Math.min(1.0D, partialTicks));
        double elapsedTicks = worldGameTime + partial - fadeStartGameTick;
        double progress = Math.max(0.0D,
                Math.min(1.0D, (elapsedTicks - STAGE_UP_INVISIBLE_HOLD_TICKS)
                        / STAGE_UP_FADE_IN_TICKS));
        // Worked example: 24 elapsed ticks give progress 0.5, which returns 0.5. 16 elapsed ticks
        // give 0.25, which returns 0.15625.
        return (float) (progress * progress * (3.0D - 2.0D * progress));
    }

    static float dismissalMultiplier(long worldGameTime, long dismissalStartGameTick,
            float partialTicks) {
        double partial = Math.max(0.0D, Math.min(1.0D, partialTicks));
        double elapsedTicks = worldGameTime + partial - dismissalStartGameTick;
        // For example, 2 elapsed ticks give 0.6; at 5 ticks or more the result is 0.
        return (float) Math.max(0.0D,
                Math.min(1.0D, 1.0D - elapsedTicks / DISMISSAL_FADE_TICKS));
    }
}
