/*
 * Drives the client-side screen effects of a genjutsu from screen bursts that acceptScreenBurst
 * receives, keeping at most one ScreenState in the static field current. Bursts start a held
 * screen or a weaker tell screen, refresh a held screen's watchdog, or start its fade; the client
 * tick drops finished or expired screens and clears everything when there is no living local
 * player. While a screen exists, the fog, camera and overlay event handlers read its time-based
 * intensity each frame to tint and thicken fog, sway the camera and draw vignettes. Camera shakes
 * are sent to LavaJutsuClientEffects at onset, on release and as a heartbeat. The escape prompt
 * from ShacklingStakesClientState is drawn over all of this, with or without a screen.
 */
package net.mcreator.iceeramen.client.render.jutsu;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.systems.RenderSystem;

import net.mcreator.iceeramen.client.jutsu.ShacklingStakesClientState;
import net.mcreator.iceeramen.client.render.shackling.ShacklingStakesClientRenderer;
import net.mcreator.iceeramen.gui.shinobi.SasukeGenjutsuOverlay;
import net.mcreator.iceeramen.systems.jutsu.GenjutsuReleaseRules;
import net.mcreator.iceeramen.systems.jutsu.LavaJutsuClientEffects;
import net.minecraft.client.MainWindow;
import net.minecraft.client.Minecraft;
import net.minecraft.util.math.MathHelper;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.EntityViewRenderEvent;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "iceeramen", value = Dist.CLIENT)
public final class GenjutsuClientEffects {
    private static final String VIGNETTE =
            "jutsu_feedback/genjutsu_vignette.png";
    private static final long ONSET_MS = 420L;
    private static final long FADE_MS = 520L;
    private static final long RELEASE_FLASH_MS = 260L;
    /** Extra time past the expected hold before a screen that never got its
     *  end burst is dropped. */
    private static final long WATCHDOG_GRACE_MS = 2500L;
    private static final float HELD_ALPHA = 0.84F;
    /** Alpha for tell screens. */
    private static final float TELL_ALPHA = 0.4F;

    /**
     * The single active screen; handlers copy it into a local before use, so a reset between
     * checks cannot cause a null dereference.
     */
    private static ScreenState current;
    /**
     * Counts client ticks toward the next heartbeat shake, and resets whenever no held, non-ending
     * HELL_VIEWING screen is active.
     */
    private static int heartbeatTicks;

    private GenjutsuClientEffects() {
    }

    /**
     * The variant is decoded into a profile and a state: 0 starts or refreshes a held screen, 1
     * starts a tell screen, and any other value ends the matching held screen, with 2 meaning a
     * release. Invalid variants are ignored.
     */
    public static void acceptScreenBurst(int variant, int sessionId,
            float holdSeconds) {
        if (!GenjutsuReleaseRules.isValidScreenVariant(variant))
            return;
        GenjutsuReleaseRules.Screen profile =
                GenjutsuReleaseRules.decodeScreen(variant);
        int state = GenjutsuReleaseRules.decodeScreenState(variant);
        // Wall-clock milliseconds, not ticks, so every fade and pulse keeps running while the game
        // is paused or lagging.
        long now = System.currentTimeMillis();
        // Held screens are session bursts; this watchdog only catches a
        // missed end burst, it is not a normal lifetime.
        long expectedEnd = now + (long) (Math.max(0.05F, holdSeconds) * 1000.0F)
                + WATCHDOG_GRACE_MS;
        ScreenState screen = current;
        if (state == 0) {
            // A repeated held burst for the same live session only extends the watchdog, so the
            // onset animation and shake do not restart.
            if (screen != null && !screen.tell
                    && screen.sessionId == sessionId && !screen.isEnding()) {
                // Keepalive: refresh the lifetime watchdog only.
                screen.expectedEndMs = expectedEnd;
            } else {
                // Any other held burst replaces the current screen outright, including a tell
                // screen or a screen from a different session.
                current = new ScreenState(profile, sessionId, false, now,
                        expectedEnd, holdSeconds);
                // The shake's last argument comes from the session id XORed with a fixed constant,
                // which differs from the one the release shake uses.
                LavaJutsuClientEffects.acceptImpactShake(8,
                        onsetShake(profile), sessionId ^ 0x5F3759DF);
            }
        } else if (state == 1) {
            // A tell never replaces an active held screen; it only replaces nothing, another tell,
            // or a screen that is already fading. Tell screens always store session id 0.
            if (screen == null || screen.tell || screen.isEnding())
                current = new ScreenState(profile, 0, true, now, expectedEnd,
                        holdSeconds);
        } else if (screen != null && screen.sessionId == sessionId
                && !screen.isEnding()) {
            // First matching end burst starts the fade; duplicates while
            // ending are ignored.
            screen.endStartMs = now;
            // Any end state other than 2 fades out without the white release flash or the release
            // shake.
            screen.released = state == 2;
            if (screen.released)
                LavaJutsuClientEffects.acceptImpactShake(5, 0.45F,
                        sessionId ^ 0x2545F491);
        }
    }

    /**
     * The 0.01 threshold treats a screen that is still ramping in or has almost faded out as
     * inactive.
     */
    public static boolean isScreenActive() {
        ScreenState screen = current;
        return screen != null
                && screen.intensity(System.currentTimeMillis()) > 0.01F;
    }

    /** Intensity for one profile only; other profiles' state cannot gate. */
    public static float profileIntensity(GenjutsuReleaseRules.Screen profile) {
        ScreenState screen = current;
        if (screen == null || screen.tell || screen.profile != profile)
            return 0.0F;
        return screen.intensity(System.currentTimeMillis());
    }

    /** Session id of the current screen; 0 for tell screens or none. */
    public static int activeSessionId() {
        ScreenState screen = current;
        return screen == null ? 0 : screen.sessionId;
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase is handled, so this work runs once per tick.
        if (event.phase != TickEvent.Phase.END)
            return;
        Minecraft minecraft = Minecraft.func_71410_x();
        if (minecraft == null || minecraft.field_71441_e == null
                || minecraft.field_71439_g == null || !minecraft.field_71439_g.func_70089_S()) {
            // Dropping the screen on a missing world, a missing player or a dead player stops
            // stale effects from carrying over.
            current = null;
            return;
        }
        ScreenState screen = current;
        long now = System.currentTimeMillis();
        // A screen is removed when its fade has finished, or when its watchdog has passed without
        // an end burst. A screen that is already ending is left to isFinished instead.
        if (screen != null && (screen.isFinished(now)
                || now > screen.expectedEndMs && !screen.isEnding()))
            current = screen = null;
        // Every tick while the local escape is active, the two float fields and two flags on the
        // player's field_71158_b object are reset, and func_70031_b(false) is called.
        if (ShacklingStakesClientState.isLocalGenjutsuEscapeActive()) {
            minecraft.field_71439_g.field_71158_b.field_192832_b = 0.0F;
            minecraft.field_71439_g.field_71158_b.field_78902_a = 0.0F;
            minecraft.field_71439_g.field_71158_b.field_78901_c = false;
            minecraft.field_71439_g.field_71158_b.field_228350_h_ = false;
            minecraft.field_71439_g.func_70031_b(false);
        }
        // Viewer-local heartbeat pulse (~70 bpm).
        if (screen != null && !screen.tell && !screen.isEnding()
                && screen.profile == GenjutsuReleaseRules.Screen.HELL_VIEWING) {
            // At 20 client ticks per second, 17 ticks is 0.85 s, which is about 70 pulses per
            // minute.
            if (++heartbeatTicks >= 17) {
                heartbeatTicks = 0;
                LavaJutsuClientEffects.acceptImpactShake(4, 0.32F,
                        screen.sessionId ^ (int) (now >>> 6));
            }
        } else {
            heartbeatTicks = 0;
        }
    }

    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggedOutEvent event) {
        current = null;
    }

    @SubscribeEvent
    public static void onRespawn(ClientPlayerNetworkEvent.RespawnEvent event) {
        current = null;
    }

    /** Blends the fog colour toward the profile palette. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onFogColors(EntityViewRenderEvent.FogColors event) {
        // Tell screens blend at most 0.45 toward the profile fog and held screens at most 0.92.
        // For example, a held screen at intensity 0.5 blends 0.46 of the way.
        ScreenState screen = current;
        if (screen == null)
            return;
        long now = System.currentTimeMillis();
        float blend = screen.intensity(now)
                * (screen.tell ? 0.45F : 0.92F);
        if (blend <= 0.002F)
            return;
        int rgb = fogColour(screen, now);
        // Each channel is taken from the packed 0xRRGGBB value and scaled to 0..1 before blending
        // with the vanilla colour.
        event.setRed(lerp(event.getRed(), ((rgb >> 16) & 255) / 255.0F, blend));
        event.setGreen(lerp(event.getGreen(), ((rgb >> 8) & 255) / 255.0F, blend));
        event.setBlue(lerp(event.getBlue(), (rgb & 255) / 255.0F, blend));
    }

    /** Overrides the fog density with the profile's density. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onFogDensity(EntityViewRenderEvent.FogDensity event) {
        ScreenState screen = current;
        if (screen == null)
            return;
        // Tell screens leave the fog density untouched.
        if (!screen.tell) {
            // Profile fog is held-screen only.
            float density = screen.profile.fogDensity
                    * screen.intensity(System.currentTimeMillis());
            if (density <= 0.004F)
                return;
            event.setDensity(density);
            // Forge only applies a density set on this event when the event is cancelled, so the
            // override needs both calls.
            event.setCanceled(true);
            return;
        }
    }

    /** Profile camera life: slow bell sway for the chime, drowsy roll and
     *  pitch for sleep. Scaled by the held-state intensity so nothing snaps. */
    @SubscribeEvent
    public static void onCameraSetup(EntityViewRenderEvent.CameraSetup event) {
        ScreenState screen = current;
        // The sway is skipped for tell screens and while the shackling cinematic camera is active,
        // so it never fights that camera.
        if (screen == null || screen.tell
                || ShacklingStakesClientRenderer.isCinematicCameraActive())
            return;
        if (screen.profile == GenjutsuReleaseRules.Screen.BELL_CHIME) {
            float bell = screen.intensity(System.currentTimeMillis());
            if (bell <= 0.01F)
                return;
            double seconds = (System.currentTimeMillis() - screen.startMs) / 1000.0;
            // The two roll sines add up to at most 5.3 degrees at full intensity, and the added
            // yaw and pitch are smaller than that.
            event.setRoll(event.getRoll() + ((float) (Math.sin(seconds * 2.3) * 4.2
                    + Math.sin(seconds * 5.1 + 0.7) * 1.1) * bell));
            event.setYaw(event.getYaw()
                    + (float) Math.sin(seconds * 1.7 + 1.3) * 2.6F * bell);
            event.setPitch(event.getPitch()
                    + (float) Math.sin(seconds * 2.9) * 1.4F * bell);
            return;
        }
        if (screen.profile != GenjutsuReleaseRules.Screen.TEMPLE_SLEEP)
            return;
        float intensity = screen.intensity(System.currentTimeMillis());
        if (intensity <= 0.01F)
            return;
        double seconds = (System.currentTimeMillis() - screen.startMs) / 1000.0;
        event.setRoll(event.getRoll()
                + (float) Math.sin(seconds * 0.9) * 2.4F * intensity);
        // Slow droop toward the floor, like fighting sleep.
        event.setPitch(event.getPitch() + (float) (0.5 + 0.5
                * Math.sin(seconds * 0.55 - 1.2)) * 4.0F * intensity);
    }

    /** Hides the crosshair while the local genjutsu escape is active. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onOverlayPre(RenderGameOverlayEvent.Pre event) {
        // Hides the crosshair while the escape is active.
        if (event.getType() == RenderGameOverlayEvent.ElementType.CROSSHAIRS
                && ShacklingStakesClientState.isLocalGenjutsuEscapeActive())
            event.setCanceled(true);
    }

    /**
     * LOWEST priority on the ALL element draws these layers after the other handlers of this
     * event.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onOverlayPost(RenderGameOverlayEvent.Post event) {
        if (event.getType() != RenderGameOverlayEvent.ElementType.ALL)
            return;
        Minecraft minecraft = Minecraft.func_71410_x();
        MainWindow window = minecraft.func_228018_at_();
        MatrixStack stack = event.getMatrixStack();
        ScreenState screen = current;
        long now = System.currentTimeMillis();
        if (screen != null) {
            // The alpha test is changed only for the screen layers, and the finally restores the
            // default even if rendering throws.
            RenderSystem.alphaFunc(516, 0.0F);
            try {
                renderScreen(stack, window, screen, now);
            } finally {
                RenderSystem.defaultAlphaFunc();
            }
        }
        // Escape panel: always over the screen, even outside the hold.
        ShacklingStakesClientState.EscapeSession escape =
                ShacklingStakesClientState.getLocalGenjutsuEscape();
        if (escape != null) {
            // With no screen, the escape prompt falls back to TREE_BIND colours. For example,
            // darken(0x808080, 0.45) gives channels of 70, so the frame is 0xFF464646.
            GenjutsuReleaseRules.Screen profile = screen != null
                    ? screen.profile : GenjutsuReleaseRules.Screen.TREE_BIND;
            int frame = 0xFF000000 | darken(profile.vignetteRgb, 0.45F);
            ShacklingStakesClientRenderer.renderEscapePrompt(stack,
                    window.func_198107_o(), window.func_198087_p(), escape,
                    0xFFFFFFFF, 0xFFF4EDEE, frame,
                    0xFF000000 | lighten(profile.accentRgb, 0.55F), frame);
        }
    }

    private static void renderScreen(MatrixStack stack, MainWindow window,
            ScreenState screen, long now) {
        float intensity = screen.intensity(now);
        // The elapsed time is clamped at zero in case the system clock moves backwards.
        long elapsed = Math.max(0L, now - screen.startMs);
        if (intensity > 0.01F) {
            // Slow pulse of the vignette.
            float pulse = 1.0F + 0.07F * (float) Math.sin(
                    (elapsed / 1000.0) * Math.PI * 2.0 / 2.2);
            // Held screens open with an impact that settles over 600 ms;
            // tell screens have none.
            float flash = screen.tell ? 0.0F
                    : 1.0F - smoothstep(MathHelper.func_76131_a(
                            elapsed / 600.0F, 0.0F, 1.0F));
            // Clamped because the pulse can push intensity·alpha above 1.
            float alpha = MathHelper.func_76131_a((screen.tell ? TELL_ALPHA : HELD_ALPHA)
                    * intensity * pulse, 0.0F, 1.0F);
            SasukeGenjutsuOverlay.renderScreen(stack, window, elapsed, flash,
                    alpha, SasukeGenjutsuOverlay.ScreenStyle.tinted(
                            VIGNETTE, vignetteColour(screen, now),
                            screen.profile.accentRgb));
            // Held-state extras: sleep breathing dim, hell heartbeat and
            // phantom sound chains.
            if (!screen.tell && screen.profile
                    == GenjutsuReleaseRules.Screen.TEMPLE_SLEEP) {
                // Breathing has a 3.4 s period, and its squared term keeps the dim alpha between
                // 0.22 and 0.62 times intensity.
                double breath = 0.5 + 0.5 * Math.sin(
                        (elapsed / 1000.0) * Math.PI * 2.0 / 3.4 - 1.0);
                SasukeGenjutsuOverlay.renderScreen(stack, window, elapsed,
                        0.0F, (float) (intensity * (0.22 + 0.40
                                * breath * breath)),
                        SasukeGenjutsuOverlay.ScreenStyle.tinted(VIGNETTE,
                                0x0B0B12, 0x0B0B12));
            } else if (!screen.tell && screen.profile
                    == GenjutsuReleaseRules.Screen.HELL_VIEWING) {
                float beat = heartbeat(elapsed);
                if (beat > 0.01F)
                    SasukeGenjutsuOverlay.renderScreen(stack, window,
                            elapsed, 0.0F, intensity * beat * 0.55F,
                            SasukeGenjutsuOverlay.ScreenStyle.tinted(
                                    VIGNETTE, 0x1E0000, 0x1E0000));
            } else if (!screen.tell && screen.profile
                    == GenjutsuReleaseRules.Screen.PHANTOM_SOUND_CHAINS) {
                PhantomSoundChainsScreen.renderOverlay(stack, window,
                        elapsed, intensity, screen.sessionId);
            }
        }
        // Release burst: one brief bright flash afterward.
        if (screen.released && screen.endStartMs > 0L) {
            long since = now - screen.endStartMs;
            if (since < RELEASE_FLASH_MS) {
                float flash = 1.0F - (float) since / RELEASE_FLASH_MS;
                SasukeGenjutsuOverlay.renderScreen(stack, window, since, 0.0F,
                        0.62F * flash * flash, SasukeGenjutsuOverlay.ScreenStyle
                                .tinted(VIGNETTE, 0xFFFFFF, 0xFFFFFF));
            }
        }
    }

    private static int vignetteColour(ScreenState screen, long now) {
        // Only FALSE_SURROUNDINGS animates its vignette. Its cycle period is 2π/1.7, about 3.7 s,
        // and it blends at most 55% toward the accent.
        if (screen.profile
                != GenjutsuReleaseRules.Screen.FALSE_SURROUNDINGS)
            return screen.profile.vignetteRgb;
        // Vignette slowly drifts toward the accent colour and back.
        double cycle = 0.5 + 0.5 * Math.sin(
                ((now - screen.startMs) / 1000.0) * 1.7);
        return mix(screen.profile.vignetteRgb, screen.profile.accentRgb,
                (float) (cycle * 0.55));
    }

    private static int fogColour(ScreenState screen, long now) {
        // Uses the same cycle as the vignette, offset by 1.1 rad so the two drift out of step, and
        // blends at most 60% toward the accent darkened by 55%.
        if (screen.profile != GenjutsuReleaseRules.Screen.FALSE_SURROUNDINGS)
            return screen.profile.fogRgb;
        // Fog slowly drifts toward a darkened accent colour and back.
        double cycle = 0.5 + 0.5 * Math.sin(
                ((now - screen.startMs) / 1000.0) * 1.7 + 1.1);
        return mix(screen.profile.fogRgb,
                darken(screen.profile.accentRgb, 0.55F), (float) (cycle * 0.6));
    }

    /** Double-pump envelope at ~70 bpm (0.85 s period). */
    private static float heartbeat(long elapsedMs) {
        // Within each 850 ms period, the first beat peaks at phase 0.08 and the second peaks at
        // 0.26 with 70% strength, each 0.07 of a phase wide on each side. For example, at elapsed
        // 900 the phase is about 0.059, so the first beat gives about 0.70.
        float phase = (elapsedMs % 850L) / 850.0F;
        float lub = Math.max(0.0F, 1.0F - Math.abs(phase - 0.08F) / 0.07F);
        float dub = Math.max(0.0F, 1.0F - Math.abs(phase - 0.26F) / 0.07F)
                * 0.7F;
        return Math.max(lub, dub);
    }

    /**
     * Sets the onset shake strength for each profile; any profile not listed here gets 0.38.
     */
    private static float onsetShake(GenjutsuReleaseRules.Screen profile) {
        switch (profile) {
            case TREE_BIND:
                return 0.62F;
            case HELL_VIEWING:
                return 0.55F;
            case TEMPLE_SLEEP:
                return 0.22F;
            default:
                return 0.38F;
        }
    }

    /**
     * Blends each 0..255 channel separately and truncates toward zero. For amounts between 0 and
     * 1, every channel stays within range and the result has no alpha byte.
     */
    private static int mix(int a, int b, float amount) {
        int red = (int) lerp((a >> 16) & 255, (b >> 16) & 255, amount);
        int green = (int) lerp((a >> 8) & 255, (b >> 8) & 255, amount);
        int blue = (int) lerp(a & 255, b & 255, amount);
        return (red << 16) | (green << 8) | blue;
    }

    private static int darken(int rgb, float amount) {
        return mix(rgb, 0x000000, amount);
    }

    private static int lighten(int rgb, float amount) {
        return mix(rgb, 0xFFFFFF, amount);
    }

    private static float lerp(float a, float b, float amount) {
        return a + (b - a) * amount;
    }

    /**
     * The usual 3t²−2t³ curve, with the input clamped first, so the result is always within 0..1.
     */
    private static float smoothstep(float value) {
        float t = MathHelper.func_76131_a(value, 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    private static final class ScreenState {
        final GenjutsuReleaseRules.Screen profile;
        final int sessionId;
        final boolean tell;
        final long startMs;
        /**
         * Stores the hold time, clamped to at least 0.1 s, which a tell screen uses as its ramp-in
         * length. Held screens ignore it and use ONSET_MS.
         */
        final float tellSeconds;
        /**
         * The only field besides endStartMs and released that changes after construction, and only
         * through the keepalive burst.
         */
        long expectedEndMs;
        /**
         * A value of -1 means the screen is not ending. Wall-clock times are always positive, so
         * any timestamp set here marks the start of the fade.
         */
        long endStartMs = -1L;
        boolean released;

        ScreenState(GenjutsuReleaseRules.Screen profile, int sessionId,
                boolean tell, long startMs, long expectedEndMs,
                float tellSeconds) {
            this.profile = profile;
            this.sessionId = sessionId;
            this.tell = tell;
            this.startMs = startMs;
            this.expectedEndMs = expectedEndMs;
            this.tellSeconds = Math.max(0.1F, tellSeconds);
        }

        boolean isEnding() {
            return endStartMs > 0L;
        }

        boolean isFinished(long now) {
            // 780 ms is past both the 520 ms fade and the 260 ms release flash, so a screen is
            // removed only after it has finished drawing.
            return isEnding() && now - endStartMs > 780L;
        }

        float intensity(long now) {
            float in = tell
                    ? MathHelper.func_76131_a((now - startMs) / (tellSeconds * 1000.0F),
                            0.0F, 1.0F)
                    : MathHelper.func_76131_a((now - startMs) / (float) ONSET_MS,
                            0.0F, 1.0F);
            float out = isEnding()
                    ? 1.0F - MathHelper.func_76131_a((now - endStartMs) / (float) FADE_MS,
                            0.0F, 1.0F)
                    : 1.0F;
            // Ramp-in multiplied by fade-out. For example, a held screen 210 ms after onset gives
            // smoothstep(0.5) = 0.5, and 260 ms into its fade gives 0.5 again, so the result is
            // 0.25.
            return smoothstep(in) * out;
        }
    }
}
