package net.mcreator.iceeramen.client.render.jutsu;

import net.minecraft.client.MainWindow;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.AbstractGui;
import net.minecraft.util.math.MathHelper;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * A smooth fade-to-black overlay. Driven by {@code System.currentTimeMillis()}, not by the render
 * partial tick: fade in to a near-black hold, then fade out once the hold ends.
 *
 * <p>{@link #begin} may be called again while a fade is still running; it pushes the end of the
 * hold out, so the screen stays dark instead of fading back up in between.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "iceeramen", value = Dist.CLIENT)
public final class StoryTravelFade {
    private static final long FADE_IN_MS = 450L;
    private static final long FADE_OUT_MS = 900L;
    private static final float MAX_ALPHA = 0.97F;

    // -1 = idle. Both are wall-clock millis.
    private static long startMs = -1L;
    private static long darkUntilMs = -1L;

    private StoryTravelFade() {}

    /**
     * Fade to black now and hold for {@code seconds}. A call during an existing fade extends the
     * hold to its own end time (never shortens it), and one after the screen has fully cleared
     * starts a fresh fade.
     */
    public static void begin(float seconds) {
        long now = System.currentTimeMillis();
        long darkUntil = now + (long) (MathHelper.func_76131_a(seconds, 0.05F, 32.0F) * 1000.0F);
        // The start is reset only when idle or after the previous fade has fully cleared. A call
        // mid-fade keeps the progress of the fade in, so the screen does not flash back.
        if (startMs < 0L || now > darkUntilMs + FADE_OUT_MS) startMs = now;
        // Taking the later end means a shorter second call never cuts the hold.
        darkUntilMs = Math.max(darkUntilMs, darkUntil);
    }

    static float alpha(long now) {
        if (startMs < 0L) return 0.0F;
        // Once the fade out completes, this call itself returns the state to idle.
        if (now > darkUntilMs + FADE_OUT_MS) {
            startMs = -1L;
            darkUntilMs = -1L;
            return 0.0F;
        }
        float in = MathHelper.func_76131_a((now - startMs) / (float) FADE_IN_MS, 0.0F, 1.0F);
        float out = now <= darkUntilMs ? 1.0F
                : 1.0F - MathHelper.func_76131_a((now - darkUntilMs) / (float) FADE_OUT_MS, 0.0F, 1.0F);
        // Worked numbers: 225 ms after the start, in = 0.5 and alpha ≈ 0.485. 450 ms into the fade
        // out, out = 0.5.
        return MAX_ALPHA * Math.min(in, out);
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onOverlayPre(RenderGameOverlayEvent.Pre event) {
        // Only the ALL element is handled, so the fill is drawn once per frame and not once per
        // HUD element.
        if (event.getType() != RenderGameOverlayEvent.ElementType.ALL) return;
        float a = alpha(System.currentTimeMillis());
        if (a <= 0.002F) return;
        MainWindow window = Minecraft.func_71410_x().func_228018_at_();
        // At MAX_ALPHA this gives 247. Shifted into the top byte with zero RGB, it makes a black
        // fill.
        int alpha = MathHelper.func_76125_a((int) (a * 255.0F), 0, 255);
        // Fill the whole screen with black at the computed alpha before the HUD draws.
        AbstractGui.func_238467_a_(event.getMatrixStack(), 0, 0, window.func_198107_o(), window.func_198087_p(), alpha << 24);
    }

    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggedOutEvent event) {
        // Logging out clears any fade, so it cannot carry into the next session.
        startMs = -1L;
        darkUntilMs = -1L;
    }
}
