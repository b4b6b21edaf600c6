/*
 * Plays a timed full-screen flash with an eye image for one entity id on the client. show records
 * the target, a duration bounded to 16..MAX_DURATION_TICKS ticks and a start time in shared static
 * fields, and passes shake values to LavaJutsuClientEffects. Each later ALL post-overlay pass
 * checks isActive, confirms the client's entity id matches, turns elapsed time into progress from
 * 0 to 1, and draws through renderFixed. The state is cleared once time runs 120 ms past the
 * duration or the ids differ. Drawing works in physical window pixels and divides by the GUI scale
 * at each draw call.
 */
package net.mcreator.iceeramen.gui.shinobi;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import net.mcreator.iceeramen.systems.jutsu.LavaJutsuClientEffects;
import net.mcreator.iceeramen.systems.jutsu.UchihaJutsuCastHelper;
import net.minecraft.client.MainWindow;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.AbstractGui;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.MathHelper;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Full-screen genjutsu flash with glowing eyes, shown only to the player who was hit.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(Dist.CLIENT)
public final class SasukeGenjutsuOverlay {
    private static final ResourceLocation EYE_TEXTURE =
            new ResourceLocation("iceeramen", "textures/screens/sasuke_genjutsu_eyes_overlay.png");

    /**
     * Pixel size of the eye texture; drawEyes scales by box size over these values, so the whole
     * image fills whatever box it is given.
     */
    private static final int TEXTURE_WIDTH = 300;
    private static final int TEXTURE_HEIGHT = 120;

    //16:9 内框按这个参考换算，但允许窗口比例不同时等比例缩小。
    //这样可以避免这个特效 Overlay 在超宽屏上画到内框外面。
    private static final double REFERENCE_PHYSICAL_WIDTH = 2048.0D;
    private static final double REFERENCE_PHYSICAL_HEIGHT = 1152.0D;

    /**
     * Eye box size and vertical nudge in physical pixels at the 2048×1152 reference; renderFixed
     * multiplies them by fitScale, and the size also by the impact pop.
     */
    private static final int EYES_PHYSICAL_WIDTH = 1580;
    private static final int EYES_PHYSICAL_HEIGHT = 632;
    private static final int EYES_PHYSICAL_Y_OFFSET = -18;

    private static final int IMPACT_SHAKE_TICKS = 8;
    private static final float IMPACT_SHAKE_STRENGTH = 0.72F;
    /**
     * Lower bound for show's duration; 16 ticks is 800 ms at 50 ms per tick.
     */
    private static final int MIN_DURATION_TICKS = 16;
    private static final int MAX_DURATION_TICKS = UchihaJutsuCastHelper.SASUKE_GENJUTSU_MAX_EFFECT_TICKS;

    /**
     * -1 marks no effect; isActive only proceeds when both this and durationTicks are positive.
     */
    private static int targetId = -1;
    private static int durationTicks;
    private static long startedMs;

    private SasukeGenjutsuOverlay() {
    }

    public static void show(int hitTargetId, int ticks) {
        targetId = hitTargetId;
        // Example: ticks 5 becomes 16, and ticks above the cap become MAX_DURATION_TICKS.
        durationTicks = Math.max(MIN_DURATION_TICKS, Math.min(MAX_DURATION_TICKS, ticks));
        startedMs = System.currentTimeMillis();
        // The third argument mixes the nanosecond clock with the target id times 73428767, with
        // int overflow wrapping.
        LavaJutsuClientEffects.acceptImpactShake(
                IMPACT_SHAKE_TICKS,
                IMPACT_SHAKE_STRENGTH,
                (int) (System.nanoTime() ^ (hitTargetId * 73428767))
        );
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void render(RenderGameOverlayEvent.Post event) {
        if (event.getType() != RenderGameOverlayEvent.ElementType.ALL || !isActive()) {
            return;
        }

        Minecraft minecraft = Minecraft.func_71410_x();
        // A missing client or entity, or an entity id other than targetId, wipes the state so
        // later frames stop at isActive.
        if (minecraft == null || minecraft.field_71439_g == null || minecraft.field_71439_g.func_145782_y() != targetId) {
            clear();
            return;
        }

        long elapsedMs = Math.max(0L, System.currentTimeMillis() - startedMs);
        // Ticks become milliseconds at 50 ms each; the floor of 1 keeps the division finite.
        float durationMs = Math.max(1.0F, durationTicks * 50.0F);
        float progress = MathHelper.func_76131_a(elapsedMs / durationMs, 0.0F, 1.0F);
        float alpha = getFlashAlpha(progress);
        if (alpha <= 0.01F) {
            return;
        }

        MatrixStack ms = event.getMatrixStack();
        renderFixed(ms, minecraft.func_228018_at_(), elapsedMs, progress, alpha);
    }

    private static boolean isActive() {
        if (targetId <= 0 || durationTicks <= 0) {
            return false;
        }

        long durationMs = Math.max(1L, durationTicks * 50L);
        // Allows 120 ms of slack past the duration before the state is cleared.
        if (System.currentTimeMillis() - startedMs > durationMs + 120L) {
            clear();
            return false;
        }
        return true;
    }

    private static void clear() {
        targetId = -1;
        durationTicks = 0;
        startedMs = 0L;
    }

    private static void renderFixed(MatrixStack ms, MainWindow window, long elapsedMs, float progress, float alpha) {
        if (window == null) {
            return;
        }

        // Each size is floored at 1, so the later divisions by the GUI scale and the reference
        // sizes stay finite.
        double guiScale = Math.max(1.0D, window.func_198100_s());
        double physicalWidth = Math.max(1.0D, window.func_198105_m());
        double physicalHeight = Math.max(1.0D, window.func_198083_n());

        //只是缩放原版 Overlay 的绘制单位，依旧由 GUI Scale 正常处理。
        double fitScale = Math.min(1.0D,
                Math.min(physicalWidth / REFERENCE_PHYSICAL_WIDTH, physicalHeight / REFERENCE_PHYSICAL_HEIGHT));
        // Example: 1280×720 gives min(0.625, 0.625) = 0.625 and 1920×1080 gives 0.9375; any window
        // larger than the reference stays at 1, and this call with 0.55 and 1.0 then bounds the
        // result.
        fitScale = MathHelper.func_151237_a(fitScale, 0.55D, 1.0D);

        // impact eases from 1 to 0 over the first 18% of progress, e.g. progress 0.09 gives 1 -
        // smoothstep(0.5) = 0.5; it drives the shake, the 20% pop and the brighter red layer.
        float impact = 1.0F - smoothstep(MathHelper.func_76131_a(progress / 0.18F, 0.0F, 1.0F));
        double shakeX = getImpactShakeX(elapsedMs, impact, fitScale);
        double shakeY = getImpactShakeY(elapsedMs, impact, fitScale);
        float pop = 1.0F + 0.20F * impact;

        // Three full-window layers: a near-black base at up to 188 × alpha, a dark red tint at 46
        // × alpha, and a brighter red at 70 × alpha × impact that fades with the impact phase.
        fillPhysical(ms, 0.0D, 0.0D, physicalWidth, physicalHeight, guiScale,
                withAlpha(0xFF020005, MathHelper.func_76125_a((int) (188.0F * alpha), 0, 188)));

        fillPhysical(ms, 0.0D, 0.0D, physicalWidth, physicalHeight, guiScale,
                withAlpha(0xFF200006, MathHelper.func_76125_a((int) (46.0F * alpha), 0, 46)));

        fillPhysical(ms, 0.0D, 0.0D, physicalWidth, physicalHeight, guiScale,
                withAlpha(0xFF510006, MathHelper.func_76125_a((int) (70.0F * alpha * impact), 0, 70)));

        double visualScale = fitScale * pop;
        double eyesW = EYES_PHYSICAL_WIDTH * visualScale;
        double eyesH = EYES_PHYSICAL_HEIGHT * visualScale;
        double eyesX = (physicalWidth - eyesW) * 0.5D + shakeX;
        // Centers the eye box, then adds the shake and the scaled upward offset, e.g. 1280 wide
        // with fitScale 0.625 and no pop gives eyesW 987.5 and eyesX 146.25 before shake.
        double eyesY = (physicalHeight - eyesH) * 0.5D + (EYES_PHYSICAL_Y_OFFSET * fitScale) + shakeY;

        RenderSystem.enableBlend();
        try {
            // Additive pass: the source is weighted by its alpha and the destination kept, so the
            // red-tinted copy brightens what lies under it; the box grows by 18 and 12 scaled
            // pixels on each side to form a halo.
            RenderSystem.blendFuncSeparate(
                    GlStateManager.SourceFactor.SRC_ALPHA,
                    GlStateManager.DestFactor.ONE,
                    GlStateManager.SourceFactor.ONE,
                    GlStateManager.DestFactor.ZERO
            );
            drawEyes(ms, eyesX - 18.0D * visualScale, eyesY - 12.0D * visualScale,
                    eyesW + 36.0D * visualScale, eyesH + 24.0D * visualScale, guiScale,
                    1.0F, 0.05F, 0.035F, alpha * 0.42F);

            // Standard alpha blending for the untinted eyes, drawn over the halo at 94% of the
            // flash alpha.
            RenderSystem.blendFuncSeparate(
                    GlStateManager.SourceFactor.SRC_ALPHA,
                    GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                    GlStateManager.SourceFactor.ONE,
                    GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA
            );
            drawEyes(ms, eyesX, eyesY, eyesW, eyesH, guiScale, 1.0F, 1.0F, 1.0F, alpha * 0.94F);
        } finally {
            // Runs even if drawing throws, restoring white color and default blending so later HUD
            // drawing is neither tinted nor additive.
            RenderSystem.color4f(1.0F, 1.0F, 1.0F, 1.0F);
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableBlend();
        }
    }

    private static void fillPhysical(MatrixStack ms, double physicalX, double physicalY, double physicalWidth,
                                     double physicalHeight, double guiScale, int color) {
        // Physical pixels become GUI units by dividing by the GUI scale and rounding, e.g. 1920
        // physical at scale 2 ends at 960.
        int x1 = (int) Math.round(physicalX / guiScale);
        int y1 = (int) Math.round(physicalY / guiScale);
        int x2 = (int) Math.round((physicalX + physicalWidth) / guiScale);
        int y2 = (int) Math.round((physicalY + physicalHeight) / guiScale);
        AbstractGui.func_238467_a_(ms, x1, y1, x2, y2, color);
    }

    private static void drawEyes(MatrixStack ms, double physicalX, double physicalY, double physicalWidth,
                                 double physicalHeight, double guiScale, float red, float green, float blue, float alpha) {
        // Passes at 1% alpha or less return before the texture is bound.
        if (alpha <= 0.01F) {
            return;
        }

        Minecraft.func_71410_x().func_110434_K().func_110577_a(EYE_TEXTURE);
        RenderSystem.color4f(red, green, blue, MathHelper.func_76131_a(alpha, 0.0F, 1.0F));
        ms.func_227860_a_();
        // Position is in GUI units, and the scale is box size over texture size, e.g. a
        // 987.5-pixel-wide box at GUI scale 2 scales the 300-wide texture by about 1.646.
        ms.func_227861_a_(physicalX / guiScale, physicalY / guiScale, 0.0D);
        ms.func_227862_a_((float) (physicalWidth / guiScale / TEXTURE_WIDTH),
                (float) (physicalHeight / guiScale / TEXTURE_HEIGHT), 1.0F);
        AbstractGui.func_238463_a_(ms, 0, 0, 0.0F, 0.0F, TEXTURE_WIDTH, TEXTURE_HEIGHT, TEXTURE_WIDTH, TEXTURE_HEIGHT);
        ms.func_227865_b_();
    }

    private static int withAlpha(int color, int alpha) {
        // Keeps the low 24 color bits and puts the alpha byte on top, e.g. 0xFF020005 with alpha
        // 94 becomes 0x5E020005.
        return (MathHelper.func_76125_a(alpha, 0, 255) << 24) | (color & 0x00FFFFFF);
    }

    private static float getFlashAlpha(float progress) {
        // At progress 0.38 the input is 0 and alpha is 1; it then falls to 0 at progress 1, e.g.
        // 0.69 gives 1 - smoothstep(0.5) = 0.5.
        float out = 1.0F - smoothstep(MathHelper.func_76131_a((progress - 0.38F) / 0.62F, 0.0F, 1.0F));
        return MathHelper.func_76131_a(out, 0.0F, 1.0F);
    }

    private static double getImpactShakeX(long elapsedMs, float impact, double fitScale) {
        if (impact <= 0.01F) {
            return 0.0D;
        }
        // Two sine waves at different frequencies on a 12 ms time base give an irregular sway of
        // up to about 15 × 1.46 physical pixels, scaled by impact and fitScale; it returns 0 once
        // impact reaches 0.01.
        double time = elapsedMs / 12.0D;
        double wave = Math.sin(time * 2.35D) + Math.sin(time * 5.10D + 1.7D) * 0.46D;
        return wave * 15.0D * impact * fitScale;
    }

    private static double getImpactShakeY(long elapsedMs, float impact, double fitScale) {
        if (impact <= 0.01F) {
            return 0.0D;
        }
        double time = elapsedMs / 12.0D;
        // Vertical sway uses its own frequencies and a 9-pixel amplitude.
        double wave = Math.cos(time * 2.85D + 0.4D) + Math.sin(time * 4.35D) * 0.34D;
        return wave * 9.0D * impact * fitScale;
    }

    private static float smoothstep(float value) {
        float x = MathHelper.func_76131_a(value, 0.0F, 1.0F);
        // Cubic ease 3x² − 2x³, which gives 0 and 1 at the ends with a flat slope there and 0.5 at
        // 0.5.
        return x * x * (3.0F - 2.0F * x);
    }
}
