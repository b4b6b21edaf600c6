/*
 * Draws a bloom glow for golden-wheel dust beams on the client. Beams passed to capture during a
 * frame are collected by entity id. At the end of world rendering they are drawn into a mask
 * framebuffer that shares the scene's depth, blurred by two shader passes into half-size buffers,
 * and added onto the main framebuffer. Buffers and shaders are built lazily, resized with the
 * window, and released on reload, client world unload or any failure. The pending map is emptied
 * every frame, so a beam must be captured again each frame to keep glowing.
 */
package net.mcreator.iceeramen.client.render;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.entity.renderer.KekkeiJutsuEntityRenderer;
import net.mcreator.iceeramen.systems.jutsu.KekkeiJutsuEntities;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.WorldVertexBufferUploader;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.shader.Framebuffer;
import net.minecraft.client.shader.Shader;
import net.minecraft.resources.IReloadableResourceManager;
import net.minecraft.resources.IResourceManager;
import net.minecraft.resources.IResourceManagerReloadListener;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderWorldLastEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import org.lwjgl.opengl.GL11;

@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "iceeramen", value = Dist.CLIENT)
public final class GoldenWheelBloomClient {
    private static final String HORIZONTAL_SHADER = "iceeramen:golden_wheel_bloom_horizontal";
    private static final String HALO_SHADER = "iceeramen:golden_wheel_bloom_halo";
    /**
     * Applied as the filter mode of all three framebuffers, and applied again after each resize.
     */
    private static final int LINEAR_FILTER = 9729;
    private static final int DEFAULT_TEXTURE_UNIT = 33984;
    private static final int MASK_BUFFER_BYTES = 262144;
    /**
     * Beams to draw this frame, keyed by entity id, so a beam captured twice in one frame is drawn
     * once. Insertion order sets the draw order. The map is filled by capture and cleared at the
     * end of every onRenderWorldLast.
     */
    private static final Map<Integer, KekkeiJutsuEntities.DustBeamEntity> PENDING_BEAMS = new LinkedHashMap<Integer, KekkeiJutsuEntities.DustBeamEntity>();
    private static final BufferBuilder MASK_BUFFER = new BufferBuilder(MASK_BUFFER_BYTES);
    private static final BufferBuilder COMPOSITE_BUFFER = new BufferBuilder(256);

    /**
     * The mask is full size with depth, and the other two buffers are half size without depth. All
     * three are null together before ensureResources runs and after releaseResources.
     */
    private static Framebuffer maskFramebuffer;
    private static Framebuffer horizontalFramebuffer;
    private static Framebuffer glowFramebuffer;
    private static Shader horizontalPass;
    private static Shader haloPass;
    private static IResourceManager reloadManager;
    /**
     * Size the framebuffers were last built for. The value -1 means none exist, so the next size
     * comparison cannot match.
     */
    private static int framebufferWidth = -1;
    private static int framebufferHeight = -1;
    /**
     * Set by the reload listener and the world-unload handler, and consumed at the start of the
     * next onRenderWorldLast. That call releases everything, so it is rebuilt from the reloaded
     * resources.
     */
    private static volatile boolean reloadPending;
    private static volatile boolean releasePending;
    /**
     * Set after a rendering failure to skip bloom until a reload or release clears it.
     * failureLogged limits the error to one log entry for each such period.
     */
    private static boolean unavailableUntilReload;
    private static boolean failureLogged;

    private GoldenWheelBloomClient() {
    }

    public static void capture(KekkeiJutsuEntities.DustBeamEntity beam, float partialTicks) {
        // Only live golden-wheel beams whose aperture is not fading and whose tick count plus
        // partialTicks is past 40 qualify. At 39 ticks with partialTicks 0.5 the sum is 39.5 and
        // the beam is rejected; at 40 with 0.25 the sum is 40.25 and it is accepted.
        if (beam == null || !beam.isGoldenWheel() || !beam.func_70089_S() || beam.isGoldenWheelApertureFading()
                || beam.field_70173_aa + partialTicks <= 40.0F) {
            return;
        }
        Minecraft minecraft = Minecraft.func_71410_x();
        // Beams belonging to any world other than the client's current one are ignored.
        if (minecraft.field_71441_e == null || beam.func_130014_f_() != minecraft.field_71441_e) {
            return;
        }
        PENDING_BEAMS.put(beam.func_145782_y(), beam);
    }

    /**
     * Binds the mask framebuffer if it exists; otherwise falls back to the main framebuffer, so
     * callers never draw into a released buffer.
     */
    public static void bindMaskFramebuffer() {
        if (maskFramebuffer != null) {
            maskFramebuffer.func_147610_a(true);
            return;
        }
        restoreMainFramebuffer();
    }

    public static void restoreMainFramebuffer() {
        Minecraft minecraft = Minecraft.func_71410_x();
        if (minecraft != null && minecraft.func_147110_a() != null) {
            minecraft.func_147110_a().func_147610_a(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRenderWorldLast(RenderWorldLastEvent event) {
        Minecraft minecraft = Minecraft.func_71410_x();
        // Called every frame, but it only registers a listener again when the resource manager
        // instance has changed.
        registerReloadListener(minecraft);
        // A pending reload or release drops all GPU resources and clears the failure flags, which
        // gives the effect a fresh attempt.
        if (reloadPending || releasePending) {
            releaseResources();
            reloadPending = false;
            releasePending = false;
            unavailableUntilReload = false;
            failureLogged = false;
        }
        // The frame is skipped when nothing was captured, bloom is disabled, or there is no world
        // or view entity. The map is still cleared so these beams do not carry into the next
        // frame.
        if (PENDING_BEAMS.isEmpty() || unavailableUntilReload || minecraft.field_71441_e == null
                || minecraft.func_175606_aa() == null) {
            PENDING_BEAMS.clear();
            return;
        }
        // The order matters: resources must exist at the current window size before the mask is
        // drawn, the passes read the mask, and the composite reads the passes' output.
        try {
            ensureResources(minecraft);
            renderMask(event, minecraft);
            runBloomPasses(event.getPartialTicks());
            compositeGlow(minecraft);
        } catch (Exception failure) {
            unavailableUntilReload = true;
            if (!failureLogged) {
                failureLogged = true;
                IceeramenMod.LOGGER.error("Golden Wheel bloom was disabled until the next resource reload; the base beam remains available.", failure);
            }
            releaseResources();
            restoreRenderState(minecraft);
        } finally {
            // Cleared on every path so each frame starts empty.
            PENDING_BEAMS.clear();
        }
    }

    @SubscribeEvent
    public static void onWorldUnload(WorldEvent.Unload event) {
        // Only client-side worlds are handled; other worlds return at once.
        if (!event.getWorld().func_201670_d()) {
            return;
        }
        PENDING_BEAMS.clear();
        // GL objects are freed on the render thread. From another thread the release is queued
        // instead. If the next onRenderWorldLast sees releasePending first and frees everything,
        // the queued call then finds the flag false and does nothing.
        if (RenderSystem.isOnRenderThread()) {
            releaseResources();
            releasePending = false;
            return;
        }
        releasePending = true;
        RenderSystem.recordRenderCall(() -> {
            if (releasePending) {
                releaseResources();
                releasePending = false;
            }
        });
    }

    private static void registerReloadListener(Minecraft minecraft) {
        IResourceManager resources = minecraft.func_195551_G();
        // Skips when a listener is already registered with this manager or when the manager cannot
        // accept listeners. A new manager instance gets its own listener.
        if (resources == reloadManager || !(resources instanceof IReloadableResourceManager)) {
            return;
        }
        reloadManager = resources;
        ((IReloadableResourceManager) resources).func_219534_a((IResourceManagerReloadListener) manager -> reloadPending = true);
    }

    private static void ensureResources(Minecraft minecraft) throws IOException {
        // Sizes are clamped to at least 1. The blur buffers use half size rounded up: a 1921x1081
        // window gives 961x541, and a 1x1 window gives 1x1.
        int width = Math.max(1, minecraft.func_228018_at_().func_198109_k());
        int height = Math.max(1, minecraft.func_228018_at_().func_198091_l());
        int halfWidth = Math.max(1, (width + 1) / 2);
        int halfHeight = Math.max(1, (height + 1) / 2);
        // On first use, the horizontal pass reads the mask and writes the horizontal buffer, and
        // the halo pass reads that buffer and writes the glow buffer. Both passes also sample the
        // mask's depth, and the halo pass samples the mask colour as well.
        if (maskFramebuffer == null) {
            maskFramebuffer = createFramebuffer(width, height, true);
            horizontalFramebuffer = createFramebuffer(halfWidth, halfHeight, false);
            glowFramebuffer = createFramebuffer(halfWidth, halfHeight, false);
            horizontalPass = new Shader(minecraft.func_195551_G(), HORIZONTAL_SHADER, maskFramebuffer, horizontalFramebuffer);
            haloPass = new Shader(minecraft.func_195551_G(), HALO_SHADER, horizontalFramebuffer, glowFramebuffer);
            horizontalPass.func_148041_a("DepthSampler", maskFramebuffer::func_242997_g, width, height);
            haloPass.func_148041_a("SourceSampler", maskFramebuffer::func_242996_f, width, height);
            haloPass.func_148041_a("DepthSampler", maskFramebuffer::func_242997_g, width, height);
            framebufferWidth = width;
            framebufferHeight = height;
            updateProjection(halfWidth, halfHeight);
            return;
        }
        if (framebufferWidth == width && framebufferHeight == height) {
            return;
        }
        // Resizing keeps the same framebuffer objects, so the shaders built around them stay
        // valid. The filter and clear colour are then reapplied to the resized buffers.
        maskFramebuffer.func_216491_a(width, height, Minecraft.field_142025_a);
        horizontalFramebuffer.func_216491_a(halfWidth, halfHeight, Minecraft.field_142025_a);
        glowFramebuffer.func_216491_a(halfWidth, halfHeight, Minecraft.field_142025_a);
        configureFramebuffer(maskFramebuffer);
        configureFramebuffer(horizontalFramebuffer);
        configureFramebuffer(glowFramebuffer);
        framebufferWidth = width;
        framebufferHeight = height;
        updateProjection(halfWidth, halfHeight);
    }

    private static Framebuffer createFramebuffer(int width, int height, boolean depth) {
        Framebuffer framebuffer = new Framebuffer(width, height, depth, Minecraft.field_142025_a);
        configureFramebuffer(framebuffer);
        return framebuffer;
    }

    private static void configureFramebuffer(Framebuffer framebuffer) {
        // A fully transparent clear colour, so cleared areas add nothing when composited.
        framebuffer.func_147604_a(0.0F, 0.0F, 0.0F, 0.0F);
        framebuffer.func_147607_a(LINEAR_FILTER);
    }

    /**
     * An orthographic projection sized to the half-size blur targets, set on both passes.
     */
    private static void updateProjection(int width, int height) {
        Matrix4f projection = Matrix4f.func_195877_a(width, height, 0.1F, 1000.0F);
        horizontalPass.func_195654_a(projection);
        haloPass.func_195654_a(projection);
    }

    private static void renderMask(RenderWorldLastEvent event, Minecraft minecraft) {
        Framebuffer main = minecraft.func_147110_a();
        RenderSystem.colorMask(true, true, true, true);
        RenderSystem.depthMask(true);
        // The mask is cleared and then given the main framebuffer's depth. Beam parts behind world
        // geometry fail the depth test and leave no glow.
        maskFramebuffer.func_216493_b(Minecraft.field_142025_a);
        maskFramebuffer.func_237506_a_(main);
        // A builder left mid-draw by an earlier failure is finished first so a new batch can
        // start.
        if (MASK_BUFFER.func_227834_j_()) {
            MASK_BUFFER.func_227833_h_();
        }
        IRenderTypeBuffer.Impl buffer = IRenderTypeBuffer.func_228455_a_(MASK_BUFFER);
        MatrixStack stack = event.getMatrixStack();
        Vector3d camera = minecraft.field_71460_t.func_215316_n().func_216785_c();
        float partialTicks = event.getPartialTicks();
        // Beams may have died or changed world since capture, so each one is checked again.
        for (KekkeiJutsuEntities.DustBeamEntity beam : PENDING_BEAMS.values()) {
            if (beam == null || !beam.func_70089_S() || beam.func_130014_f_() != minecraft.field_71441_e) {
                continue;
            }
            // Position is interpolated between the last tick and the current one. For example,
            // last 10, current 12 and partialTicks 0.25 give 10.5.
            double x = beam.field_70142_S + (beam.func_226277_ct_() - beam.field_70142_S) * partialTicks;
            double y = beam.field_70137_T + (beam.func_226278_cu_() - beam.field_70137_T) * partialTicks;
            double z = beam.field_70136_U + (beam.func_226281_cx_() - beam.field_70136_U) * partialTicks;
            stack.func_227860_a_();
            try {
                // Subtracting the camera position puts the beam in camera-relative space for the
                // event's matrix stack. The finally block keeps the stack balanced if the mask
                // renderer throws.
                stack.func_227861_a_(x - camera.field_72450_a, y - camera.field_72448_b, z - camera.field_72449_c);
                KekkeiJutsuEntityRenderer.CustomRender.renderGoldenWheelBloomMask(beam, partialTicks, stack, buffer);
            } finally {
                stack.func_227865_b_();
            }
        }
        // Flushes all batched mask geometry before switching back to the main framebuffer.
        buffer.func_228461_a_();
        main.func_147610_a(true);
    }

    private static void runBloomPasses(float partialTicks) {
        RenderSystem.colorMask(true, true, true, true);
        // Alpha testing is turned off before both passes run.
        RenderSystem.disableAlphaTest();
        horizontalPass.func_148042_a(partialTicks);
        haloPass.func_148042_a(partialTicks);
    }

    private static void compositeGlow(Minecraft minecraft) {
        Framebuffer main = minecraft.func_147110_a();
        int width = framebufferWidth;
        int height = framebufferHeight;
        // Texture coordinate limits, taken as the ratio between two of the glow buffer's size
        // fields. The ratio is 1.0 when the two values are equal.
        float textureWidth = glowFramebuffer.field_147621_c / (float) glowFramebuffer.field_147622_a;
        float textureHeight = glowFramebuffer.field_147618_d / (float) glowFramebuffer.field_147620_b;
        main.func_147610_a(true);
        // Alpha writes are masked so the main buffer keeps its alpha. SRC_ALPHA, ONE blending adds
        // the glow colour, scaled by its alpha, onto the scene.
        RenderSystem.colorMask(true, true, true, false);
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableAlphaTest();
        RenderSystem.disableCull();
        RenderSystem.disableLighting();
        RenderSystem.activeTexture(DEFAULT_TEXTURE_UNIT);
        RenderSystem.enableTexture();
        RenderSystem.enableBlend();
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        RenderSystem.matrixMode(GL11.GL_PROJECTION);
        RenderSystem.pushMatrix();
        RenderSystem.loadIdentity();
        // A screen-sized orthographic view with y pointing down. After the -2000 translation
        // below, the quad at z 0 lies at depth 2000, inside the 1000 to 3000 range.
        RenderSystem.ortho(0.0D, width, height, 0.0D, 1000.0D, 3000.0D);
        RenderSystem.matrixMode(GL11.GL_MODELVIEW);
        RenderSystem.pushMatrix();
        RenderSystem.loadIdentity();
        RenderSystem.translatef(0.0F, 0.0F, -2000.0F);
        try {
            glowFramebuffer.func_147612_c();
            if (COMPOSITE_BUFFER.func_227834_j_()) {
                COMPOSITE_BUFFER.func_227833_h_();
            }
            COMPOSITE_BUFFER.func_181668_a(GL11.GL_QUADS, DefaultVertexFormats.field_181709_i);
            // The edge at y = height takes v 0 and the edge at y = 0 takes the upper v limit, so
            // the texture is flipped vertically on screen.
            COMPOSITE_BUFFER.func_225582_a_(0.0D, height, 0.0D).func_225583_a_(0.0F, 0.0F).func_225586_a_(255, 255, 255, 255).func_181675_d();
            COMPOSITE_BUFFER.func_225582_a_(width, height, 0.0D).func_225583_a_(textureWidth, 0.0F).func_225586_a_(255, 255, 255, 255).func_181675_d();
            COMPOSITE_BUFFER.func_225582_a_(width, 0.0D, 0.0D).func_225583_a_(textureWidth, textureHeight).func_225586_a_(255, 255, 255, 255).func_181675_d();
            COMPOSITE_BUFFER.func_225582_a_(0.0D, 0.0D, 0.0D).func_225583_a_(0.0F, textureHeight).func_225586_a_(255, 255, 255, 255).func_181675_d();
            COMPOSITE_BUFFER.func_178977_d();
            WorldVertexBufferUploader.func_181679_a(COMPOSITE_BUFFER);
        } finally {
            // Runs even on failure, so both matrix stacks are popped in reverse push order and the
            // mode ends on modelview.
            glowFramebuffer.func_147606_d();
            RenderSystem.matrixMode(GL11.GL_MODELVIEW);
            RenderSystem.popMatrix();
            RenderSystem.matrixMode(GL11.GL_PROJECTION);
            RenderSystem.popMatrix();
            RenderSystem.matrixMode(GL11.GL_MODELVIEW);
            restoreRenderState(minecraft);
        }
    }

    /**
     * Puts masks, depth test, culling, alpha test, blending, colour and the bound framebuffer back
     * to one fixed state for the rendering that follows.
     */
    private static void restoreRenderState(Minecraft minecraft) {
        RenderSystem.colorMask(true, true, true, true);
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(GL11.GL_LEQUAL);
        RenderSystem.enableAlphaTest();
        RenderSystem.enableCull();
        RenderSystem.activeTexture(DEFAULT_TEXTURE_UNIT);
        RenderSystem.enableTexture();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        RenderSystem.color4f(1.0F, 1.0F, 1.0F, 1.0F);
        if (minecraft != null && minecraft.func_147110_a() != null) {
            minecraft.func_147110_a().func_147610_a(true);
        }
    }

    /**
     * Shaders are closed before the framebuffers they read. Every field is nulled and the stored
     * size reset so ensureResources rebuilds from scratch. Each step checks for null, so calling
     * this with nothing allocated has no effect.
     */
    private static void releaseResources() {
        if (horizontalPass != null) {
            horizontalPass.close();
            horizontalPass = null;
        }
        if (haloPass != null) {
            haloPass.close();
            haloPass = null;
        }
        deleteFramebuffer(maskFramebuffer);
        deleteFramebuffer(horizontalFramebuffer);
        deleteFramebuffer(glowFramebuffer);
        maskFramebuffer = null;
        horizontalFramebuffer = null;
        glowFramebuffer = null;
        framebufferWidth = -1;
        framebufferHeight = -1;
    }

    private static void deleteFramebuffer(Framebuffer framebuffer) {
        if (framebuffer != null) {
            framebuffer.func_147608_a();
        }
    }
}
