/*
 * Renders a memory effect over the HUD while the synced story snapshot's tracker compound has its
 * memory flag set. A client tick handler feeds that flag into one shared fade envelope, and the
 * pre-HUD render handler reads the envelope's level, advances a film clock from frame deltas, and
 * picks a mode from the client config and from whether the GPU resources exist. Bands mode fills
 * the screen with a translucent tint plus top and bottom gradients. The other modes draw one unit
 * quad several times with different blend states and textures. Resources are built lazily the
 * first time a memory is visible, and a failed build keeps the overlay on bands from then on.
 */
package net.mcreator.iceeramen.gui.shinobi;

import com.google.common.collect.ImmutableList;
import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.function.IntBinaryOperator;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.config.IceeRamenClientConfig;
import net.mcreator.iceeramen.systems.progression.IceeMenuClientState;
import net.minecraft.client.MainWindow;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.AbstractGui;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.NativeImage;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.renderer.vertex.VertexFormatElement;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.Util;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The "you are remembering" look, drawn over the screen while the synced story tracker
 * flags a memory: a warm tone, a wash, a vignette and, in film mode, flicker and grain.
 * Falls back to plain sepia bands when the film layers are off or could not be created.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(Dist.CLIENT)
public final class ChronicleMemoryOverlay {
    // Raw GL enum values.
    private static final int GL_ARRAY_BUFFER = 34962;
    /**
     * Static-draw hint for the quad buffer, which is uploaded once in unitQuad and not written
     * again.
     */
    private static final int GL_STATIC_DRAW = 35044;
    /**
     * Matrix modes and texture unit for the grain pass, which switches to the texture matrix and
     * must switch back to modelview before drawing.
     */
    private static final int GL_MODELVIEW = 5888;
    private static final int GL_TEXTURE = 5890;
    private static final int GL_TEXTURE0 = 33984;

    /** Alpha and colour of the fallback bands' outer edges. */
    private static final int EDGE_ALPHA = 112;
    private static final int EDGE_RGB = 0x5A3A16;

    /**
     * Written by tick once per client tick and read by render each frame for the level, and by the
     * film vignette for its pulse; a client world unload resets it so a fade does not carry into
     * the next world.
     */
    private static final ChronicleMemoryLook.Envelope ENVELOPE = new ChronicleMemoryLook.Envelope();

    /**
     * Both are 128x128 and built by resourcesReady; they are null until built, and set back to
     * null after a failed build.
     */
    private static DynamicTexture grain;
    private static DynamicTexture vignette;
    /** Unit quad over {@code [0,1]}, scaled to the window each frame; -1 until first needed. */
    private static int quadBuffer = -1;
    /** Remembered permanently: a failed allocation must not retry itself every frame. */
    private static boolean resourcesFailed;

    /** Film clock, held still while the game is paused. */
    private static long filmClock;
    /**
     * Starts at -1 so the first frame adds zero to the film clock instead of the whole time since
     * startup.
     */
    private static long lastFrameMs = -1L;

    private ChronicleMemoryOverlay() {
    }

    /** Feeds the fade envelope once per client tick. */
    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Only the END phase, so the envelope advances once per tick rather than twice.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft minecraft = Minecraft.func_71410_x();
        // With no world or no player this counts as not remembering, so the envelope fades out
        // instead of holding its last level.
        boolean memory = minecraft != null && minecraft.field_71441_e != null && minecraft.field_71439_g != null
                && active();
        ENVELOPE.update(memory, Util.func_211177_b());
    }

    @SubscribeEvent
    public static void unload(WorldEvent.Unload event) {
        // Drops any fade in progress on unload; the check limits the reset to the client-side
        // world.
        if (event.getWorld().func_201670_d()) {
            ENVELOPE.reset();
        }
    }

    /** Draws the memory layers before the rest of the HUD. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void render(RenderGameOverlayEvent.Pre event) {
        // Pre fires once per HUD element; drawing only on the ALL pass puts the layers down once
        // per frame, under every element.
        if (event.getType() != RenderGameOverlayEvent.ElementType.ALL) {
            return;
        }
        Minecraft minecraft = Minecraft.func_71410_x();
        if (minecraft == null) {
            return;
        }
        long now = Util.func_211177_b();
        // The clock advances before the player and HUD checks so the next delta stays short even
        // after frames that draw nothing; frames at 1000 and 1016 ms add 16 ms, and the pause flag
        // lets the clock hold still.
        long delta = lastFrameMs < 0L ? 0L : now - lastFrameMs;
        lastFrameMs = now;
        filmClock = ChronicleMemoryLook.advanceFilmClock(filmClock, delta, minecraft.func_147113_T());

        if (minecraft.field_71439_g == null || minecraft.field_71474_y.field_74319_N) {
            return;
        }
        // A level of zero means fully faded: nothing is drawn and no GL resources are created.
        float level = ENVELOPE.level(now);
        if (level <= 0.0F) {
            return;
        }

        MainWindow window = event.getWindow();
        // Both arguments are evaluated, so resources are first built here, on the first visible
        // frame, even when film effects are off in the config.
        ChronicleMemoryLook.Mode mode = ChronicleMemoryLook.mode(
                IceeRamenClientConfig.memoryFilmEffects(), resourcesReady());
        if (mode == ChronicleMemoryLook.Mode.BANDS) {
            drawBands(event.getMatrixStack(), window.func_198107_o(), window.func_198087_p(), level);
            return;
        }
        // The GUI-scaled size sizes the quad; framebuffer pixels are passed as well so the grain
        // can size its texels in real pixels.
        draw(minecraft, mode, window.func_198107_o(), window.func_198087_p(),
                window.func_198109_k(), window.func_198091_l(), level, now);
    }

    /** True while the synced story tracker marks a memory. */
    static boolean active() {
        // An incomplete snapshot may throw IllegalStateException while being read; that is treated
        // as no memory so the tick does not fail.
        try {
            if (!IceeMenuClientState.hasSnapshot()) {
                return false;
            }
            CompoundNBT story = IceeMenuClientState.getStory();
            // A missing tracker compound or a missing memory key reads as false.
            return story.func_150297_b("tracker", 10) && story.func_74775_l("tracker").func_74767_n("memory");
        } catch (IllegalStateException incomplete) {
            return false;
        }
    }

    /**
     * Draws up to four passes over the shared unit quad: multiply by a tone, an alpha wash, the
     * textured vignette, and optionally grain. Vertex attribute setup happens once up front and is
     * torn down in finally, together with the blend, texture and colour state, so an exception
     * mid-pass cannot leave later HUD draws with this overlay's state.
     */
    private static void draw(Minecraft minecraft, ChronicleMemoryLook.Mode mode,
                             int width, int height, int framebufferWidth, int framebufferHeight,
                             float level, long now) {
        boolean film = mode == ChronicleMemoryLook.Mode.FILM;
        RenderSystem.activeTexture(GL_TEXTURE0);
        RenderSystem.disableAlphaTest();
        RenderSystem.enableBlend();
        RenderSystem.disableTexture();
        // The quad buffer must be bound before the format sets its attribute pointers at offset 0,
        // since GL ties those pointers to the buffer bound at that moment.
        GlStateManager.func_227724_g_(GL_ARRAY_BUFFER, quadBuffer);
        DefaultVertexFormats.field_181707_g.func_227892_a_(0L);
        try {
            // 1. Multiply everything already on screen by a warm tone.
            int tint = 0xFFE6C4;
            // DST_COLOR with ZERO gives framebuffer colour times quad colour, so this pass only
            // darkens and warms what is already drawn; the alpha of 1 has no effect here.
            RenderSystem.blendFunc(GlStateManager.SourceFactor.DST_COLOR, GlStateManager.DestFactor.ZERO);
            RenderSystem.color4f(ChronicleMemoryLook.toneChannel(tint >> 16, level) / 255.0F,
                    ChronicleMemoryLook.toneChannel(tint >> 8, level) / 255.0F,
                    ChronicleMemoryLook.toneChannel(tint, level) / 255.0F, 1.0F);
            screenQuad(width, height);

            // 2. The memory wash itself, straight alpha once more.
            RenderSystem.defaultBlendFunc();
            int wash = 0x6B4A1E;
            // Flicker applies only in film mode; other modes pass 0, so their wash alpha comes
            // from the level and mode alone.
            float flicker = film ? ChronicleMemoryLook.flicker(filmClock) : 0.0F;
            RenderSystem.color4f((wash >> 16 & 255) / 255.0F, (wash >> 8 & 255) / 255.0F, (wash & 255) / 255.0F,
                    ChronicleMemoryLook.washAlpha(level, flicker, mode) / 255.0F);
            screenQuad(width, height);

            // 3. The vignette.
            RenderSystem.enableTexture();
            vignette.func_229148_d_();
            // The envelope's pulse spikes the vignette only in film mode.
            float spike = film ? ENVELOPE.pulse(now) : 0.0F;
            RenderSystem.color4f(1.0F, 1.0F, 1.0F,
                    ChronicleMemoryLook.vignetteAlpha(level, spike, mode) / 255.0F);
            screenQuad(width, height);

            // 4. Film grain, scrolled and scaled through the texture matrix.
            if (ChronicleMemoryLook.grainVisible(mode, minecraft.field_71462_r != null)) {
                grain.func_229148_d_();
                long frame = ChronicleMemoryLook.grainFrame(filmClock);
                // Texel size is derived from framebuffer pixels rather than GUI units, and the UV
                // spans below use framebuffer size too, so grain density follows the real
                // resolution.
                int texel = ChronicleMemoryLook.grainTexelPixels(framebufferHeight);
                RenderSystem.color4f(1.0F, 1.0F, 1.0F, ChronicleMemoryLook.grainAlpha(level) / 255.0F);
                // Offset and scale go on the texture matrix so the shared quad's 0..1 UVs are
                // scrolled and scaled without a second buffer; the offsets are divided by 128, the
                // grain texture's size, to turn them into UV units.
                RenderSystem.matrixMode(GL_TEXTURE);
                RenderSystem.pushMatrix();
                RenderSystem.loadIdentity();
                RenderSystem.translatef(ChronicleMemoryLook.grainOffsetU(frame) / 128.0F,
                        ChronicleMemoryLook.grainOffsetV(frame) / 128.0F, 0.0F);
                RenderSystem.scalef(ChronicleMemoryLook.grainUvSpan(framebufferWidth, texel),
                        ChronicleMemoryLook.grainUvSpan(framebufferHeight, texel), 1.0F);
                // Back to modelview before drawing, because screenQuad pushes and scales the
                // modelview matrix.
                RenderSystem.matrixMode(GL_MODELVIEW);
                try {
                    screenQuad(width, height);
                } finally {
                    // Popped in finally so a failed draw cannot leave the scroll on the texture
                    // matrix for later textured HUD draws.
                    RenderSystem.matrixMode(GL_TEXTURE);
                    RenderSystem.popMatrix();
                    RenderSystem.matrixMode(GL_MODELVIEW);
                }
            }
        } finally {
            // Disables each attribute the format enabled and then unbinds the buffer, so later
            // draws do not read from the quad buffer.
            ImmutableList<VertexFormatElement> elements = DefaultVertexFormats.field_181707_g.func_227894_c_();
            for (int index = 0; index < elements.size(); index++) {
                elements.get(index).func_227898_g_();
            }
            GlStateManager.func_227724_g_(GL_ARRAY_BUFFER, 0);
            // Restore the state the rest of the HUD expects.
            RenderSystem.color4f(1.0F, 1.0F, 1.0F, 1.0F);
            RenderSystem.enableTexture();
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableBlend();
            RenderSystem.enableAlphaTest();
            // Rebind the GUI icons so the next HUD element doesn't draw from our overlay texture.
            minecraft.func_110434_K().func_110577_a(AbstractGui.field_230665_h_);
        }
    }

    /** Draws the unit quad scaled to cover the whole screen. */
    private static void screenQuad(int width, int height) {
        // Scales the unit quad to width by height in GUI units; push and pop keep that scale off
        // the caller's modelview.
        RenderSystem.pushMatrix();
        RenderSystem.scalef(width, height, 1.0F);
        RenderSystem.drawArrays(7, 0, 4);
        RenderSystem.popMatrix();
    }

    private static void drawBands(MatrixStack stack, int width, int height, float level) {
        // A sixth of the screen height, at least 24: 240 tall gives 40, while 120 tall gives 20,
        // raised to 24.
        int band = Math.max(24, height / 6);
        // Level scales the edge alpha into the top byte: at level 0.5 it is 56. EDGE_RGB has alpha
        // 0, so each band fades from the screen edge inward to nothing.
        int edge = Math.round(EDGE_ALPHA * level) << 24 | EDGE_RGB;
        RenderSystem.disableAlphaTest();
        // A full-screen wash whose alpha is at most 46, scaled by level; alpha test is off during
        // the fill so that low alphas at small levels are not discarded.
        AbstractGui.func_238467_a_(stack, 0, 0, width, height, Math.round(46 * level) << 24 | 0x6B4A1E);
        RenderSystem.enableAlphaTest();
        Gradient.vertical(stack, 0, 0, width, band, edge, EDGE_RGB);
        // The same gradient with its ends swapped, so the bottom band is opaque at the bottom
        // edge.
        Gradient.vertical(stack, 0, height - band, width, height, EDGE_RGB, edge);
    }

    /** Creates the layers and the quad once; a failure is remembered forever. */
    private static boolean resourcesReady() {
        // Fast path once the buffer and both textures exist.
        if (quadBuffer >= 0 && grain != null && vignette != null) {
            return true;
        }
        if (resourcesFailed) {
            return false;
        }
        try {
            // Builds only the missing pieces.
            if (quadBuffer < 0) {
                quadBuffer = unitQuad();
            }
            if (grain == null) {
                grain = texture(128, ChronicleMemoryLook::grainTexel);
            }
            if (vignette == null) {
                vignette = texture(128,
                        (x, y) -> ChronicleMemoryLook.vignetteTexel(x, y, 128));
            }
            return true;
        } catch (RuntimeException | OutOfMemoryError failure) {
            resourcesFailed = true;
            close(grain);
            close(vignette);
            grain = null;
            vignette = null;
            IceeramenMod.LOGGER.warn(
                    "Chronicle memory film layers couldn't be made; memories keep the plain sepia.", failure);
            return false;
        }
    }

    private static int unitQuad() {
        // Room for four vertices at the format's stride, in native byte order because GL reads the
        // buffer directly.
        ByteBuffer data = ByteBuffer.allocateDirect(4 * DefaultVertexFormats.field_181707_g.func_177338_f())
                .order(ByteOrder.nativeOrder());
        // The corners go around the square in order, so the four vertices outline one quad; each
        // vertex uses the same x and y as position and UV, which lets the texture matrix map
        // screen space straight onto texture space.
        corner(data, 0.0F, 1.0F);
        corner(data, 1.0F, 1.0F);
        corner(data, 1.0F, 0.0F);
        corner(data, 0.0F, 0.0F);
        // flip sets the limit to the bytes written, so the upload sends exactly four vertices.
        data.flip();
        int id = GlStateManager.func_227746_o_();
        GlStateManager.func_227724_g_(GL_ARRAY_BUFFER, id);
        GlStateManager.func_227655_a_(GL_ARRAY_BUFFER, data, GL_STATIC_DRAW);
        // Unbound after upload; draw binds it again each frame.
        GlStateManager.func_227724_g_(GL_ARRAY_BUFFER, 0);
        return id;
    }

    private static void corner(ByteBuffer data, float x, float y) {
        // Position x, y, 0 followed by u and v equal to x and y.
        data.putFloat(x).putFloat(y).putFloat(0.0F).putFloat(x).putFloat(y);
    }

    private static DynamicTexture texture(int size, IntBinaryOperator texel) {
        // Fills every texel from the operator; the image is closed here only if filling or upload
        // fails, and otherwise it stays with the texture.
        NativeImage image = new NativeImage(NativeImage.PixelFormat.RGBA, size, size, false);
        try {
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    image.func_195700_a(x, y, texel.applyAsInt(x, y));
                }
            }
            DynamicTexture texture = new DynamicTexture(image);
            // Bound first so that the filter flags set next apply to this texture.
            texture.func_229148_d_();
            texture.func_174937_a(true, false);
            return texture;
        } catch (RuntimeException | OutOfMemoryError failure) {
            image.close();
            throw failure;
        }
    }

    private static void close(DynamicTexture texture) {
        if (texture == null) {
            return;
        }
        try {
            texture.close();
        } catch (RuntimeException ignored) {
            // Cleanup of a half-built texture is best effort.
        }
    }

    /** Exposes {@code AbstractGui}'s protected gradient fill. */
    private static final class Gradient extends AbstractGui {
        /**
         * A single shared instance, needed only to reach the protected instance method.
         */
        private static final Gradient INSTANCE = new Gradient();

        static void vertical(MatrixStack stack, int x0, int y0, int x1, int y1, int top, int bottom) {
            INSTANCE.func_238468_a_(stack, x0, y0, x1, y1, top, bottom);
        }
    }
}
