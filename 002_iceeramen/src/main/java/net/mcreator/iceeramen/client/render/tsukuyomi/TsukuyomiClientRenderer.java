/*
 * Draws the client-side Tsukuyomi visuals. For each known public field within 72 blocks of the
 * camera it draws up to three crosses with smoke at their bases, plus a smoke crawl and a boundary
 * ring that follow the terrain. For a local victim session it also draws a cross, twenty illusion
 * figures carrying katanas, and a pinned copy of the player. Client ticks advance a static
 * cinematic camera (previous and current position, yaw, pitch and fade), which the camera-setup
 * handler and the public getters interpolate by partial ticks. Ticks also manage a post-processing
 * color-grade shader, which is created per victim session, resized with the window, released on
 * resource reload, world unload or session end, and retried after failures. Fog, hand, crosshair
 * and screen-edge handlers change the frame only while the local victim session is active.
 */
package net.mcreator.iceeramen.client.render.tsukuyomi;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.client.jutsu.TsukuyomiClientState;
import net.mcreator.iceeramen.client.render.geo.GeoAnimationPlayback;
import net.mcreator.iceeramen.client.render.geo.GeoAssetException;
import net.mcreator.iceeramen.client.render.geo.GeoModelAsset;
import net.mcreator.iceeramen.client.render.geo.GeoModelRenderer;
import net.mcreator.iceeramen.systems.jutsu.JutsuVisualBudget;
import net.mcreator.iceeramen.systems.jutsu.TsukuyomiFacingLock;
import net.mcreator.iceeramen.systems.jutsu.YamatoWoodLockingWallEntities;
import net.mcreator.iceeramen.systems.weapons.StarterKatanaProgression;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.player.ClientPlayerEntity;
import net.minecraft.client.gui.AbstractGui;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.ItemRenderer;
import net.minecraft.client.renderer.RenderState;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.WorldRenderer;
import net.minecraft.client.renderer.entity.PlayerRenderer;
import net.minecraft.client.renderer.entity.model.BipedModel;
import net.minecraft.client.renderer.entity.model.PlayerModel;
import net.minecraft.client.renderer.model.IBakedModel;
import net.minecraft.client.renderer.model.ItemCameraTransforms;
import net.minecraft.client.renderer.model.ModelRenderer;
import net.minecraft.client.renderer.texture.AtlasTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.client.settings.PointOfView;
import net.minecraft.client.shader.ShaderGroup;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.Pose;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.resources.IReloadableResourceManager;
import net.minecraft.resources.IResourceManager;
import net.minecraft.resources.IResourceManagerReloadListener;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.vector.Matrix3f;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.math.vector.Vector3f;
import net.minecraft.world.World;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityViewRenderEvent;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.RenderWorldLastEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "iceeramen", value = Dist.CLIENT)
public final class TsukuyomiClientRenderer {
    /**
     * Packed lightmap value with block and sky light both at maximum. Crosses, figures, katanas
     * and smoke quads therefore ignore world lighting and always render fully lit.
     */
    private static final int FULL_LIGHT = 0xF000F0;

    private static final ResourceLocation CROSS_TEXTURE =
            new ResourceLocation("iceeramen", "textures/effect/tsukuyomi_cross.png");
    /**
     * Static cross geometry. renderCross always draws it with GeoAnimationPlayback.staticPose(),
     * so no animation plays.
     */
    private static final GeoModelAsset CROSS_ASSET = GeoModelAsset.staticModel(
            new ResourceLocation("iceeramen", "geo/tsukuyomi_cross.geo.json"),
            "geometry.tsukuyomi_cross");

    private static final ResourceLocation ITACHI_SKIN =
            new ResourceLocation("iceeramen", "textures/entity/shinobi_imported/itachi1.png");
    private static final ResourceLocation REALM_SHADER =
            new ResourceLocation("iceeramen", "shaders/post/tsukuyomi.json");

    /**
     * Built once from the cross texture and reused for every cross in every frame.
     */
    private static final RenderType CROSS_RENDER = RenderType.func_228644_e_(CROSS_TEXTURE);
    /**
     * Static initializers run top to bottom, so this field must stay above SMOKE_RENDERS.
     * createSmokeRenders reads SMOKE_TEXTURES and would see null if the order were swapped.
     */
    private static final ResourceLocation[] SMOKE_TEXTURES = createSmokeTextures();
    private static final RenderType[] SMOKE_RENDERS = createSmokeRenders();
    /**
     * One model instance is shared by every illusion actor. configureItachiModel fully resets and
     * reposes it before each draw, so no pose carries over from the previous actor.
     */
    private static final PlayerModel<LivingEntity> ITACHI_MODEL = new PlayerModel<>(0f, false);

    /**
     * 33984 is the OpenGL constant GL_TEXTURE0. restoreRealmRenderState reactivates this unit
     * after the post-processing pass, which may leave another unit active.
     */
    private static final int DEFAULT_TEXTURE_UNIT = 33984;
    /**
     * Near-black fog color and density, applied only while the local victim session is active.
     */
    private static final float REALM_FOG_RED = 0.035f;
    private static final float REALM_FOG_GREEN = 0.035f;
    private static final float REALM_FOG_BLUE = 0.035f;
    private static final float REALM_FOG_DENSITY = 0.016f;
    /**
     * Fraction of the remaining distance the camera closes each tick. For example, a target 10
     * blocks away is approached by 2.8 blocks on the first tick and by 2.016 on the next.
     */
    private static final float CAMERA_POSITION_EASE = 0.28f;
    /**
     * Rotation easing per tick. Yaw uses the wrapped angle difference and pitch uses a linear
     * blend, both at 34% of the gap.
     */
    private static final float CAMERA_ROTATION_EASE = 0.34f;
    /**
     * Fade rises by this much per tick after a session starts (0.2, 0.4, ... 1.0), so blending
     * from the normal camera takes five ticks.
     */
    private static final float CAMERA_FADE_STEP = 0.20f;
    /**
     * Half the edge length of the cube whose eight corners cast the collision rays in clipCamera,
     * making the camera behave like a 0.2-block box rather than a point.
     */
    private static final double CAMERA_HALF_SIZE = 0.10D;
    /**
     * Distance kept between a ray's block hit and the camera, so the near plane does not clip into
     * the wall it stopped at.
     */
    private static final double CAMERA_CLEARANCE = 0.08D;
    /**
     * Number of evenly spaced points checked along the camera path for build height, world border
     * and loaded chunks.
     */
    private static final int CAMERA_PATH_SAMPLES = 20;

    /**
     * Post-processing chain for the victim color grade. It is null when not created, released, or
     * waiting to retry after a failure.
     */
    private static ShaderGroup realmShader;
    /**
     * Victim session the current shader was created for. 0 after a release, so the next
     * ensureRealmShader call always treats its session as new.
     */
    private static int shaderSessionId;
    /**
     * Countdown of ensureRealmShader calls to skip before creating the shader again after a
     * failure.
     */
    private static int shaderRetryTicks;
    /**
     * Framebuffer size last passed to the shader. The value -1 guarantees a resize check mismatch
     * after a release or failure.
     */
    private static int shaderWidth = -1;
    private static int shaderHeight = -1;
    /**
     * Resource manager the reload listener is attached to. The identity check against it keeps one
     * listener per manager instance.
     */
    private static IResourceManager shaderReloadManager;
    /**
     * Set by the reload listener. The shader is released on the next tick or ensureRealmShader
     * call, because old shader resources may no longer match reloaded assets.
     */
    private static boolean shaderReloadPending;
    /**
     * Set when the world unloads off the render thread. Whichever runs first, the queued render
     * call or onClientTick, performs the release.
     */
    private static boolean shaderReleasePending;
    /**
     * Keeps shader failures to one warning until a successful creation or a reload re-arms
     * logging.
     */
    private static boolean shaderFailureLogged;

    /**
     * Camera state advanced once per tick. previous* holds the last tick's values, so render
     * frames can interpolate between the two ticks by partialTicks.
     */
    private static Vector3d previousCameraPos;
    private static Vector3d currentCameraPos;
    private static float previousCameraYaw;
    private static float currentCameraYaw;
    private static float previousCameraPitch;
    private static float currentCameraPitch;
    private static float previousCameraFade;
    private static float cameraFade;
    /**
     * Session the camera is currently easing within. A mismatch with the victim's session makes
     * tickCamera snap to the new target instead of gliding from an unrelated position.
     */
    private static int cameraSessionId;

    private TsukuyomiClientRenderer() {
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs only in the END phase, so the session state read below reflects the tick that has
        // just finished.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft minecraft = Minecraft.func_71410_x();
        // Called every tick. It is a cheap no-op once the current resource manager has a listener,
        // and it also picks up a manager that has been replaced.
        registerShaderReloadListener(minecraft);
        // Applies releases requested by a reload or by a world unload. Failure logging is
        // re-armed, so a problem with the reloaded shader is reported again.
        if (shaderReloadPending || shaderReleasePending) {
            releaseRealmShader();
            shaderReloadPending = false;
            shaderReleasePending = false;
            shaderFailureLogged = false;
        }
        // The local player must be the session's target. In every other case, including a missing
        // world or player, the camera and shader are torn down each tick.
        TsukuyomiClientState.VictimSession victim = TsukuyomiClientState.getLocalVictim();
        if (minecraft == null || minecraft.field_71439_g == null || minecraft.field_71441_e == null ||
                victim == null || victim.getTargetId() != minecraft.field_71439_g.func_145782_y()) {
            resetCamera();
            releaseRealmShader();
            return;
        }

        // The shader is created or resized before the camera is advanced. Both depend only on the
        // victim session, not on each other.
        ensureRealmShader(minecraft, victim.getSessionId());
        tickCamera(minecraft, victim);
    }

    @SubscribeEvent
    public static void onWorldUnload(WorldEvent.Unload event) {
        // Returns early unless the unloading world is the client-side one. Server-side unloads in
        // a single-player game then leave client state untouched.
        if (!event.getWorld().func_201670_d()) return;
        resetCamera();
        // Shader resources must be closed on the render thread. Off-thread unloads set a flag and
        // queue the release, and the flag check inside the lambda keeps a release that
        // onClientTick already performed from running a second time.
        if (RenderSystem.isOnRenderThread()) {
            releaseRealmShader();
            shaderReleasePending = false;
        } else {
            shaderReleasePending = true;
            RenderSystem.recordRenderCall(() -> {
                if (shaderReleasePending) {
                    releaseRealmShader();
                    shaderReleasePending = false;
                }
            });
        }
    }

    /**
     * HIGHEST priority places this drawing before the LOWEST-priority color grade on the same
     * event, so the grade also tints the crosses, smoke and figures.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRenderWorld(RenderWorldLastEvent event) {
        Minecraft minecraft = Minecraft.func_71410_x();
        if (minecraft == null || minecraft.field_71441_e == null || minecraft.field_71439_g == null) return;
        Collection<TsukuyomiClientState.FieldSession> fields = TsukuyomiClientState.getPublicFields();
        TsukuyomiClientState.VictimSession victim = TsukuyomiClientState.getLocalVictim();
        // Nothing to draw unless there is at least one public field or a local victim session.
        if ((fields == null || fields.isEmpty()) && victim == null) return;

        MatrixStack matrices = event.getMatrixStack();
        // Everything below batches into this shared buffer source, and it is flushed once at the
        // end of the method.
        IRenderTypeBuffer.Impl buffers = minecraft.func_228019_au_().func_228487_b_();
        // All geometry is translated relative to this camera position, so matrices stay near the
        // origin and avoid float precision loss at large world coordinates.
        Vector3d camera = minecraft.field_71460_t.func_215316_n().func_216785_c();
        float partialTicks = event.getPartialTicks();
        if (fields != null) {
            for (TsukuyomiClientState.FieldSession field : fields) {
                renderPublicField(minecraft, field, camera, partialTicks, matrices, buffers);
            }
        }
        if (victim != null) {
            // The victim's own cross is drawn at full presence only when no public field with the
            // victim's field id is known. Otherwise renderPublicField already draws crosses there.
            if (TsukuyomiClientState.getPublicField(victim.getFieldId()) == null) {
                renderCross(victim.getCrossAnchor(), victim.getFacingYaw(), 1.0f, camera, matrices, buffers);
            }
            renderIllusionSwarm(minecraft, victim, camera, partialTicks, matrices, buffers);
            renderCinematicLocalPlayer(minecraft, victim, camera, partialTicks, matrices, buffers);
        }
        // Flushes the batched buffers now, so this geometry is in the framebuffer before the color
        // grade reads it.
        buffers.func_228461_a_();
        // Reports the terminal frame only after the flush, so the state learns that the final tick
        // of the session has actually been drawn.
        if (victim != null && victim.getRemainingTicks() == 0) {
            TsukuyomiClientState.markTerminalVictimRendered(victim.getSessionId());
        }
    }

    /**
     * LOWEST priority lets the scene and onRenderWorld's effects finish drawing first, so the
     * post-processing pass grades the complete frame.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onApplyRealmColorGrade(RenderWorldLastEvent event) {
        Minecraft minecraft = Minecraft.func_71410_x();
        TsukuyomiClientState.VictimSession victim = TsukuyomiClientState.getLocalVictim();
        if (minecraft == null || minecraft.field_71441_e == null || minecraft.field_71439_g == null ||
                victim == null || victim.getTargetId() != minecraft.field_71439_g.func_145782_y()) {
            return;
        }

        // This can leave realmShader null (retry countdown or creation failure). The next line
        // then skips the pass for this frame.
        ensureRealmShader(minecraft, victim.getSessionId());
        if (realmShader == null || shaderSessionId != victim.getSessionId()) return;
        try {
            // Flushes anything still queued in the shared buffers, so it is drawn before the
            // shader reads the framebuffer.
            minecraft.func_228019_au_().func_228487_b_().func_228461_a_();
            // Puts the render state into the form the post pass expects: full color writes, no
            // blending, depth or alpha test, and texturing on.
            RenderSystem.colorMask(true, true, true, true);
            RenderSystem.disableBlend();
            RenderSystem.disableDepthTest();
            RenderSystem.disableAlphaTest();
            RenderSystem.enableTexture();
            realmShader.func_148018_a(event.getPartialTicks());
        } catch (RuntimeException failure) {
            // A runtime failure during the pass closes the shader and schedules a retry instead of
            // breaking the frame.
            handleShaderFailure(failure);
        } finally {
            // Always runs, including after a failure, so later rendering does not inherit the post
            // pass's GL state or framebuffer binding.
            restoreRealmRenderState(minecraft);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onFogColors(EntityViewRenderEvent.FogColors event) {
        // Fog is tinted only while the local victim session is active. Otherwise the world's own
        // fog colors pass through unchanged.
        if (!TsukuyomiClientState.isLocalVictimActive()) return;
        event.setRed(REALM_FOG_RED);
        event.setGreen(REALM_FOG_GREEN);
        event.setBlue(REALM_FOG_BLUE);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onFogDensity(EntityViewRenderEvent.FogDensity event) {
        if (!TsukuyomiClientState.isLocalVictimActive()) return;
        // Forge uses the density set on this event only when the event is canceled. Without the
        // cancel the realm density would be ignored.
        event.setDensity(REALM_FOG_DENSITY);
        event.setCanceled(true);
    }

    /**
     * LOWEST priority lets the cinematic rotation override changes made by other handlers of this
     * event.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onCameraSetup(EntityViewRenderEvent.CameraSetup event) {
        TsukuyomiClientState.VictimSession victim = TsukuyomiClientState.getLocalVictim();
        if (victim == null || !isCinematicCameraActive()) return;
        float partialTicks = (float) event.getRenderPartialTicks();
        event.setYaw(getCinematicCameraYaw(partialTicks, event.getYaw()));
        event.setPitch(getCinematicCameraPitch(partialTicks, event.getPitch()));
        float age = victim.getAgeTicks();
        float pulse = damagePulse(age);
        // Roll shake in degrees. damagePulse is nonzero only during the first 2.5 ticks of each
        // 20-tick interval. For example, at age 21 the pulse is 0.6, so the roll peaks at 0.33
        // times sin(15.33).
        event.setRoll((float) Math.sin(age * 0.73D) * pulse * 0.55f);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRenderHand(RenderHandEvent event) {
        // Hides the first-person hand while the camera is detached from the player.
        if (TsukuyomiClientState.isLocalVictimActive()) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onOverlayPre(RenderGameOverlayEvent.Pre event) {
        if (!TsukuyomiClientState.isLocalVictimActive()) return;
        // Only the crosshair is canceled. Other HUD elements still draw before the border added in
        // onOverlayPost.
        if (event.getType() == RenderGameOverlayEvent.ElementType.CROSSHAIRS) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onOverlayPost(RenderGameOverlayEvent.Post event) {
        // ALL fires once per frame after the HUD, so the border is drawn a single time on top of
        // it.
        if (event.getType() != RenderGameOverlayEvent.ElementType.ALL) return;
        TsukuyomiClientState.VictimSession victim = TsukuyomiClientState.getLocalVictim();
        if (victim == null) return;
        Minecraft minecraft = Minecraft.func_71410_x();
        // Scaled GUI size, the coordinate space used by AbstractGui fills.
        int width = minecraft.func_228018_at_().func_198107_o();
        int height = minecraft.func_228018_at_().func_198087_p();
        MatrixStack matrices = event.getMatrixStack();
        float pulse = damagePulse(victim.getAgeTicks());
        // Translucent black frame. Its thickness scales with the screen; for example, a 480 by 270
        // scaled screen gives edge max(4, 5) = 5 and side max(4, 5) = 5.
        int black = 0x52000000;
        int edge = Math.max(4, height / 48);
        int side = Math.max(4, width / 90);
        AbstractGui.func_238467_a_(matrices, 0, 0, width, edge, black);
        AbstractGui.func_238467_a_(matrices, 0, height - edge, width, height, black);
        AbstractGui.func_238467_a_(matrices, 0, edge, side, height - edge, black);
        AbstractGui.func_238467_a_(matrices, width - side, edge, width, height - edge, black);
        // White two-pixel flash around the edges, synced with the camera roll pulse. Alpha is
        // pulse times 34, so a pulse of 0.5 gives alpha 17, packed above the white color bits.
        if (pulse > 0.01f) {
            int alpha = MathHelper.func_76125_a((int) (pulse * 34f), 0, 34);
            int flash = (alpha << 24) | 0x00FFFFFF;
            AbstractGui.func_238467_a_(matrices, 0, 0, width, 2, flash);
            AbstractGui.func_238467_a_(matrices, 0, height - 2, width, height, flash);
            AbstractGui.func_238467_a_(matrices, 0, 2, 2, height - 2, flash);
            AbstractGui.func_238467_a_(matrices, width - 2, 2, width, height - 2, flash);
        }
    }

    /**
     * Returns null while the cinematic camera is inactive, so callers keep their own position.
     * Otherwise it interpolates the last two ticks and blends from the fallback by the fade; for
     * example, a fade of 0.4 places the camera 40% of the way from the fallback to the cinematic
     * point.
     */
    public static Vector3d getCinematicCameraPosition(float partialTicks, Vector3d fallback) {
        if (!isCinematicCameraActive() || currentCameraPos == null) return null;
        Vector3d previous = previousCameraPos == null ? currentCameraPos : previousCameraPos;
        Vector3d camera = lerp(previous, currentCameraPos, partialTicks);
        float fade = MathHelper.func_219799_g(partialTicks, previousCameraFade, cameraFade);
        // With no fallback, or with the fade effectively complete, the cinematic position is
        // returned directly without the extra blend.
        return fallback == null || fade >= 0.999f ? camera : lerp(fallback, camera, fade);
    }

    public static float getCinematicCameraYaw(float partialTicks, float fallback) {
        // Yaw is interpolated through the wrapped difference, so crossing from 179 to -179 moves 2
        // degrees instead of 358.
        return isCinematicCameraActive() ? interpolateAngle(previousCameraYaw, currentCameraYaw, partialTicks) : fallback;
    }

    public static float getCinematicCameraPitch(float partialTicks, float fallback) {
        return isCinematicCameraActive() ? MathHelper.func_219799_g(partialTicks, previousCameraPitch, currentCameraPitch) : fallback;
    }

    /**
     * Requires an active victim session, a position produced by tickCamera, and a fade above 0.01.
     * The first tick of a session already yields a fade of 0.2, so the camera takes over on that
     * tick.
     */
    public static boolean isCinematicCameraActive() {
        return TsukuyomiClientState.isLocalVictimActive() && currentCameraPos != null && cameraFade > 0.01f;
    }

    private static void tickCamera(Minecraft minecraft, TsukuyomiClientState.VictimSession victim) {
        // Shifts current values to previous before updating, so render-frame interpolation always
        // spans exactly one tick.
        previousCameraPos = currentCameraPos;
        previousCameraYaw = currentCameraYaw;
        previousCameraPitch = currentCameraPitch;
        previousCameraFade = cameraFade;

        CameraTarget target = computeCameraTarget(minecraft, victim);
        // Without a target, for example when the session has no cross anchor, all camera state is
        // dropped and the cinematic camera turns off.
        if (target == null) {
            resetCamera();
            return;
        }
        // Within the same session the camera eases toward the target. A new session or a reset
        // camera instead snaps straight to the target with fade 0.
        if (cameraSessionId == victim.getSessionId() && currentCameraPos != null) {
            currentCameraPos = lerp(currentCameraPos, target.position, CAMERA_POSITION_EASE);
            // Wrapped difference: current 170 and target -170 differ by 20 after wrapping, so the
            // yaw moves +6.8 to 176.8. The stored yaw is not itself wrapped back into range.
            currentCameraYaw += MathHelper.func_76142_g(target.yaw - currentCameraYaw) * CAMERA_ROTATION_EASE;
            currentCameraPitch = MathHelper.func_219799_g(CAMERA_ROTATION_EASE, currentCameraPitch, target.pitch);
        } else {
            cameraSessionId = victim.getSessionId();
            previousCameraPos = target.position;
            currentCameraPos = target.position;
            previousCameraYaw = target.yaw;
            currentCameraYaw = target.yaw;
            previousCameraPitch = target.pitch;
            currentCameraPitch = target.pitch;
            previousCameraFade = 0f;
            cameraFade = 0f;
        }
        // Capped at 1. Because a snap sets the fade to 0 first, a new session ends its first tick
        // at 0.2.
        cameraFade = Math.min(1.0f, cameraFade + CAMERA_FADE_STEP);
    }

    private static CameraTarget computeCameraTarget(Minecraft minecraft,
                                                    TsukuyomiClientState.VictimSession victim) {
        if (minecraft == null || minecraft.field_71439_g == null || minecraft.field_71441_e == null ||
                victim == null || victim.getCrossAnchor() == null) {
            return null;
        }
        // The authored pose provides only the desired position. The rotation is recomputed below
        // from the clipped position, so the camera still looks at the focus after being pulled in.
        TsukuyomiVisualLayout.CameraPose authored = TsukuyomiVisualLayout.cameraPose(
                victim.getCrossAnchor(), victim.getFacingYaw());
        Vector3d focus = TsukuyomiVisualLayout.cameraFocus(victim.getCrossAnchor(), victim.getFacingYaw());
        Vector3d clipped = clipCamera(minecraft.field_71439_g, focus, authored.getPosition());
        // Index 0 is used as yaw and index 1 as pitch when building the target.
        float[] rotation = TsukuyomiVisualLayout.lookRotation(clipped, focus);
        return new CameraTarget(clipped, rotation[0], rotation[1]);
    }

    /**
     * Moves the camera from the focus (origin) toward the desired point as far as the world
     * allows. The path is clamped to the world border, cut at the first sample that leaves build
     * height, the border or loaded chunks, and shortened by the nearest block hit among eight
     * corner rays. The result finally passes through the wood-wall clip.
     */
    private static Vector3d clipCamera(LivingEntity viewer, Vector3d origin, Vector3d desired) {
        if (viewer == null || viewer.field_70170_p == null || origin == null || desired == null) {
            return desired;
        }
        // Keeps the camera 0.18 blocks inside the world border on X and Z.
        double borderPadding = 0.18D;
        double minX = viewer.field_70170_p.func_175723_af().func_177726_b() + borderPadding;
        double maxX = viewer.field_70170_p.func_175723_af().func_177728_d() - borderPadding;
        double minZ = viewer.field_70170_p.func_175723_af().func_177736_c() + borderPadding;
        double maxZ = viewer.field_70170_p.func_175723_af().func_177733_e() - borderPadding;
        // If the border is narrower than twice the padding there is no valid range, and the camera
        // stays at the origin.
        if (minX > maxX || minZ > maxZ) return origin;
        // Only X and Z are clamped to the border. Height is left as desired and checked below by
        // the build-height test.
        Vector3d bounded = new Vector3d(
                MathHelper.func_151237_a(desired.field_72450_a, minX, maxX),
                desired.field_72448_b,
                MathHelper.func_151237_a(desired.field_72449_c, minZ, maxZ));
        Vector3d delta = bounded.func_178788_d(origin);
        // A near-zero path (squared length below 1e-8) has nothing to trace, so the origin is
        // returned.
        if (delta.func_189985_c() < 1.0E-8D) return origin;

        Vector3d loadedEnd = origin;
        // Walks 20 equal steps and keeps the last valid point. For example, if the 13th sample
        // lies in an unloaded chunk, the path ends at 12/20, 60% of the way.
        for (int sample = 1; sample <= CAMERA_PATH_SAMPLES; sample++) {
            Vector3d point = origin.func_178787_e(delta.func_186678_a(sample / (double) CAMERA_PATH_SAMPLES));
            BlockPos position = new BlockPos(point);
            if (World.func_189509_E(position) ||
                    !viewer.field_70170_p.func_175723_af().func_177746_a(position) ||
                    !viewer.field_70170_p.func_175667_e(position)) break;
            loadedEnd = point;
        }

        Vector3d loadedDelta = loadedEnd.func_178788_d(origin);
        double pathLength = loadedDelta.func_72433_c();
        // When even the first sample fails, the usable path is empty and the camera stays at the
        // origin.
        if (pathLength < 1.0E-5D) return origin;

        double safeDistance = pathLength;
        // Casts one ray from each corner of the camera cube, with both ends shifted by the same
        // offset. This keeps thin gaps that a single center ray could pass through from letting
        // the box clip a block. Fluids are ignored and collision shapes are used.
        for (int xSign = -1; xSign <= 1; xSign += 2) {
            for (int ySign = -1; ySign <= 1; ySign += 2) {
                for (int zSign = -1; zSign <= 1; zSign += 2) {
                    Vector3d offset = new Vector3d(
                            xSign * CAMERA_HALF_SIZE,
                            ySign * CAMERA_HALF_SIZE,
                            zSign * CAMERA_HALF_SIZE);
                    Vector3d rayStart = origin.func_178787_e(offset);
                    BlockRayTraceResult hit = viewer.field_70170_p.func_217299_a(new RayTraceContext(
                            rayStart,
                            loadedEnd.func_178787_e(offset),
                            RayTraceContext.BlockMode.COLLIDER,
                            RayTraceContext.FluidMode.NONE,
                            viewer));
                    // The distance is measured from the ray's own start and reduced by the
                    // clearance, never below 0. The shortest of the eight rays wins.
                    if (hit != null && hit.func_216346_c() == RayTraceResult.Type.BLOCK) {
                        safeDistance = Math.min(
                                safeDistance,
                                Math.max(0.0D, rayStart.func_72438_d(hit.func_216347_e()) - CAMERA_CLEARANCE));
                    }
                }
            }
        }
        // Scales the loaded path by safeDistance over pathLength. For example, a 4-block path with
        // the nearest hit at 2.5 gives 2.42 / 4, placing the camera 60.5% of the way along.
        Vector3d blockSafe = origin.func_178787_e(loadedDelta.func_186678_a(safeDistance / pathLength));
        // The block-safe point is passed to
        // YamatoWoodLockingWallEntities.clipThirdPersonCameraPosition, and that method's result is
        // returned.
        return YamatoWoodLockingWallEntities.clipThirdPersonCameraPosition(viewer, origin, blockSafe);
    }

    /**
     * Session id 0 makes the next tickCamera treat its session as new and snap with fade 0 instead
     * of easing from stale values.
     */
    private static void resetCamera() {
        previousCameraPos = null;
        currentCameraPos = null;
        previousCameraYaw = 0f;
        currentCameraYaw = 0f;
        previousCameraPitch = 0f;
        currentCameraPitch = 0f;
        previousCameraFade = 0f;
        cameraFade = 0f;
        cameraSessionId = 0;
    }

    /**
     * Linear blend along the wrapped difference. For example, from 350 to 10 at 0.5 the difference
     * wraps to 20, giving 360; the result is not wrapped.
     */
    private static float interpolateAngle(float first, float second, float amount) {
        return first + MathHelper.func_76142_g(second - first) * amount;
    }

    private static Vector3d lerp(Vector3d first, Vector3d second, float amount) {
        // Clamping keeps both partial-tick and fade blends between the two endpoints, even if an
        // amount leaves [0, 1].
        float clamped = MathHelper.func_76131_a(amount, 0f, 1f);
        return new Vector3d(
                MathHelper.func_219803_d(clamped, first.field_72450_a, second.field_72450_a),
                MathHelper.func_219803_d(clamped, first.field_72448_b, second.field_72448_b),
                MathHelper.func_219803_d(clamped, first.field_72449_c, second.field_72449_c));
    }

    private static void renderPublicField(Minecraft minecraft,
                                          TsukuyomiClientState.FieldSession field,
                                          Vector3d camera,
                                          float partialTicks,
                                          MatrixStack matrices,
                                          IRenderTypeBuffer.Impl buffers) {
        if (field == null || field.getAnchor() == null) return;
        // Compared squared (72 squared is 5184) to skip a square root. Fields farther from the
        // camera draw nothing at all.
        double visualRadius = 72.0D;
        if (camera.func_72436_e(field.getAnchor()) > visualRadius * visualRadius) return;

        float age = field.getAgeTicks();
        float emergence = TsukuyomiVisualLayout.emergence(age);
        // The coarser of the distance tier and the global quality tier decides detail.
        int lodTier = Math.max(
                JutsuVisualBudget.distanceTierAt(field.getAnchor()),
                JutsuVisualBudget.qualityTier());
        // Puff step is 2 raised to the clamped tier: tier 0 draws every puff, tier 1 every second
        // puff, and tier 2 or higher every fourth. The 64-puff ring then drops to 16.
        int puffStride = 1 << MathHelper.func_76125_a(lodTier, 0, 2);
        // One terrain sampling frame per field per frame is shared by all three smoke kinds, built
        // at the anchor's height.
        TsukuyomiTerrainSurfaceSampler.Frame terrain =
                new TsukuyomiTerrainSurfaceSampler.Frame(minecraft.field_71441_e, field.getAnchor().field_72448_b);

        // A field has up to three crosses. shouldRenderCross lets the session skip individual
        // ones.
        for (int index = 0; index < 3; index++) {
            if (!field.shouldRenderCross(index)) continue;
            int visualTicks = field.getCrossVisualTicks(index);
            float presence = TsukuyomiTerrainSmokeLayout.crossPresence(emergence, visualTicks);
            TsukuyomiVisualLayout.CrossTransform transform = TsukuyomiVisualLayout.crossTransform(
                    field.getAnchor(), field.getFacingYaw(), index);
            renderCross(transform.getPosition(), transform.getFacingYaw(), presence, camera, matrices, buffers);
            // Base smoke is drawn during the first 68 ticks, and afterwards only while the cross
            // has positive visual ticks.
            if (age < 68.0f || visualTicks > 0) {
                renderCrossBaseSmoke(minecraft, field, transform, index, age, visualTicks,
                        puffStride, terrain, camera, matrices, buffers);
            }
        }

        int ringVisualTicks = field.getRingVisualTicks();
        // The value -1 means the ring is not retracting, so crawl and ring render at full
        // presence. Other values fade them through retractionPresence.
        float terminalPresence = ringVisualTicks == -1
                ? 1f
                : TsukuyomiTerrainSmokeLayout.retractionPresence(ringVisualTicks);
        // A fully retracted ring skips both the crawl and ring loops for this frame.
        if (terminalPresence <= 0.001f) return;
        renderSmokeCrawl(minecraft, field, age, terminalPresence, puffStride, terrain, camera, matrices, buffers);
        renderSmokeRing(minecraft, field, age, terminalPresence, puffStride, terrain, camera, matrices, buffers);
    }

    /**
     * Draws one cross at a position and yaw. emergence controls both opacity (clamped to 0..1) and
     * how far the cross sits sunk below its position.
     */
    private static void renderCross(Vector3d position,
                                    float facingYaw,
                                    float emergence,
                                    Vector3d camera,
                                    MatrixStack matrices,
                                    IRenderTypeBuffer.Impl buffers) {
        if (position == null) return;
        float opacity = MathHelper.func_76131_a(emergence, 0f, 1f);
        // A cross that is effectively invisible is skipped before any matrix work.
        if (opacity <= 0.001f) return;
        matrices.func_227860_a_();
        try {
            // Sinks the cross by (1 - emergence) * 2.725 blocks: half emerged it sits 1.3625
            // blocks low, and fully emerged it sits in place.
            matrices.func_227861_a_(
                    position.field_72450_a - camera.field_72450_a,
                    position.field_72448_b - camera.field_72448_b - (1f - emergence) * 2.7250001f,
                    position.field_72449_c - camera.field_72449_c);
            matrices.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(180f - facingYaw));
            // Lifts the model origin 1.875 blocks, then scales by 1.25 with Y negated. Everything
            // drawn afterwards is flipped vertically about the lifted point.
            matrices.func_227861_a_(0.0D, 1.875D, 0.0D);
            matrices.func_227862_a_(1.25f, -1.25f, 1.25f);
            try {
                GeoModelRenderer.INSTANCE.render(CROSS_ASSET, GeoAnimationPlayback.staticPose(), matrices,
                        buffers.getBuffer(CROSS_RENDER), FULL_LIGHT, OverlayTexture.field_229196_a_,
                        1f, 1f, 1f, opacity);
            } catch (GeoAssetException exception) {
                // An asset failure is reported to the geo renderer, and the rest of the frame
                // keeps drawing.
                GeoModelRenderer.INSTANCE.reportFailure(CROSS_ASSET, exception);
            }
        } finally {
            // The pop sits in finally, so the matrix stack stays balanced even if rendering throws
            // something other than GeoAssetException.
            matrices.func_227865_b_();
        }
    }

    private static void renderSmokeRing(Minecraft minecraft,
                                        TsukuyomiClientState.FieldSession field,
                                        float age,
                                        float terminalPresence,
                                        int puffStride,
                                        TsukuyomiTerrainSurfaceSampler.Frame terrain,
                                        Vector3d camera,
                                        MatrixStack matrices,
                                        IRenderTypeBuffer.Impl buffers) {
        // Ring of up to 64 puffs, thinned by puffStride. terminalPresence is passed into
        // boundaryPuff rather than multiplied into alpha here.
        for (int ordinal = 0; ordinal < 64; ordinal += puffStride) {
            TsukuyomiTerrainSmokeLayout.Puff puff = TsukuyomiTerrainSmokeLayout.boundaryPuff(
                    field.getSeed(), age, ordinal, terminalPresence);
            Vector3d position = terrain.project(
                    field.getAnchor().field_72450_a + puff.getOffsetX(),
                    field.getAnchor().field_72449_c + puff.getOffsetZ(),
                    puff.getHeight());
            // A null projection means the terrain sampler found no surface for that spot, so the
            // puff is dropped.
            if (position == null) continue;
            renderSmokeBillboard(minecraft, position, camera, puff.getSize(), puff.getAlpha(),
                    puff.getColorVariant(), puff.getFrame(), puff.getRotationDegrees(), matrices, buffers);
        }
    }

    private static void renderSmokeCrawl(Minecraft minecraft,
                                         TsukuyomiClientState.FieldSession field,
                                         float age,
                                         float terminalPresence,
                                         int puffStride,
                                         TsukuyomiTerrainSurfaceSampler.Frame terrain,
                                         Vector3d camera,
                                         MatrixStack matrices,
                                         IRenderTypeBuffer.Impl buffers) {
        // The 63 crawl puffs form nine tendrils of seven ordinals each (ordinal / 7 gives 0 to 8).
        // These arrays track each tendril's last surface height and whether it has stopped.
        double[] previousSurface = new double[9];
        boolean[] blocked = new boolean[previousSurface.length];
        // NaN marks a tendril with no accepted puff yet, so its first puff is never compared
        // against a previous height.
        Arrays.fill(previousSurface, Double.NaN);
        for (int ordinal = 0; ordinal < 63; ordinal += puffStride) {
            int tendril = ordinal / 7;
            if (blocked[tendril]) continue;
            TsukuyomiTerrainSmokeLayout.Puff puff = TsukuyomiTerrainSmokeLayout.crawlPuff(
                    field.getSeed(), age, ordinal);
            // Invisible puffs are skipped before projecting. They do not update the tendril's
            // stored surface height.
            if (puff.getAlpha() <= 0.001f) continue;
            Vector3d position = terrain.project(
                    field.getAnchor().field_72450_a + puff.getOffsetX(),
                    field.getAnchor().field_72449_c + puff.getOffsetZ(),
                    puff.getHeight());
            // A tendril stops for good once the terrain under it jumps too far
            if (position == null ||
                    (Double.isFinite(previousSurface[tendril]) &&
                            Math.abs(position.field_72448_b - previousSurface[tendril]) > 1.25)) {
                blocked[tendril] = true;
                continue;
            }
            // Only accepted puffs update the reference height, so the 1.25-block jump test always
            // compares against the last puff actually drawn.
            previousSurface[tendril] = position.field_72448_b;
            renderSmokeBillboard(minecraft, position, camera, puff.getSize(),
                    puff.getAlpha() * terminalPresence, puff.getColorVariant(), puff.getFrame(),
                    puff.getRotationDegrees(), matrices, buffers);
        }
    }

    private static void renderCrossBaseSmoke(Minecraft minecraft,
                                             TsukuyomiClientState.FieldSession field,
                                             TsukuyomiVisualLayout.CrossTransform transform,
                                             int crossIndex,
                                             float age,
                                             int visualTicks,
                                             int puffStride,
                                             TsukuyomiTerrainSurfaceSampler.Frame terrain,
                                             Vector3d camera,
                                             MatrixStack matrices,
                                             IRenderTypeBuffer.Impl buffers) {
        // Up to 12 puffs per cross, placed around that cross's position instead of the field
        // anchor.
        for (int ordinal = 0; ordinal < 12; ordinal += puffStride) {
            TsukuyomiTerrainSmokeLayout.Puff puff = TsukuyomiTerrainSmokeLayout.crossBasePuff(
                    field.getSeed(), age, crossIndex, ordinal, visualTicks);
            if (puff.getAlpha() <= 0.001f) continue;
            Vector3d position = terrain.project(
                    transform.getPosition().field_72450_a + puff.getOffsetX(),
                    transform.getPosition().field_72449_c + puff.getOffsetZ(),
                    puff.getHeight());
            if (position == null) continue;
            renderSmokeBillboard(minecraft, position, camera, puff.getSize(), puff.getAlpha(),
                    puff.getColorVariant(), puff.getFrame(), puff.getRotationDegrees(), matrices, buffers);
        }
    }

    private static void renderSmokeBillboard(Minecraft minecraft,
                                             Vector3d position,
                                             Vector3d camera,
                                             float size,
                                             float alpha,
                                             int colorVariant,
                                             int frame,
                                             float rotation,
                                             MatrixStack matrices,
                                             IRenderTypeBuffer.Impl buffers) {
        // Moves to the puff relative to the camera, then applies the camera's rotation so the quad
        // always faces the viewer. The second rotation spins it in the screen plane by the puff's
        // angle.
        matrices.func_227860_a_();
        matrices.func_227861_a_(
                position.field_72450_a - camera.field_72450_a,
                position.field_72448_b - camera.field_72448_b,
                position.field_72449_c - camera.field_72449_c);
        matrices.func_227863_a_(minecraft.field_71460_t.func_215316_n().func_227995_f_());
        matrices.func_227863_a_(Vector3f.field_229183_f_.func_229187_a_(rotation));
        // Three color variants: 2 gives (222, 14, 20), 1 gives (146, 7, 14), and any other value
        // gives (10, 5, 8).
        int redChannel = colorVariant == 2 ? 222 : colorVariant == 1 ? 146 : 10;
        int greenChannel = colorVariant == 2 ? 14 : colorVariant == 1 ? 7 : 5;
        int blueChannel = colorVariant == 2 ? 20 : colorVariant == 1 ? 14 : 8;
        // Alpha 0..1 becomes 0..255 with clamping. For example, 0.5 gives 127, and values above 1
        // stay at 255.
        int alphaChannel = MathHelper.func_76125_a((int) (alpha * 255f), 0, 255);
        // floorMod keeps the texture index in range for any frame value, including negatives:
        // frame 9 selects texture 1 and frame -1 selects texture 7.
        drawQuad(matrices,
                buffers.getBuffer(SMOKE_RENDERS[Math.floorMod(frame, SMOKE_RENDERS.length)]),
                size, redChannel, greenChannel, blueChannel, alphaChannel);
        matrices.func_227865_b_();
    }

    private static void renderIllusionSwarm(Minecraft minecraft,
                                            TsukuyomiClientState.VictimSession victim,
                                            Vector3d camera,
                                            float partialTicks,
                                            MatrixStack matrices,
                                            IRenderTypeBuffer.Impl buffers) {
        float age = victim.getAgeTicks();
        // All 20 actors are placed around the victim anchor derived from the cross, not around the
        // player's real position.
        Vector3d victimAnchor = TsukuyomiVisualLayout.victimAnchorFromCross(
                victim.getCrossAnchor(), victim.getFacingYaw());
        for (int ordinal = 0; ordinal < 20; ordinal++) {
            TsukuyomiIllusionSwarmLayout.Actor actor = TsukuyomiIllusionSwarmLayout.actor(
                    victimAnchor,
                    victim.getFacingYaw(),
                    victim.getSeed(),
                    age,
                    victim.getDurationTicks(),
                    ordinal);
            renderIllusionActor(minecraft, actor, age, camera, matrices, buffers);
        }
    }

    private static void renderIllusionActor(Minecraft minecraft,
                                            TsukuyomiIllusionSwarmLayout.Actor actor,
                                            float age,
                                            Vector3d camera,
                                            MatrixStack matrices,
                                            IRenderTypeBuffer.Impl buffers) {
        float opacity = actor.getOpacity();
        // Actors that are effectively invisible are skipped before the shared model is reposed.
        if (opacity <= 0.001f) return;
        // The shared model must be fully reposed here, because the previous actor left its own
        // pose on it.
        configureItachiModel(ITACHI_MODEL, actor, age);
        Vector3d position = actor.getPosition();
        matrices.func_227860_a_();
        try {
            matrices.func_227861_a_(
                    position.field_72450_a - camera.field_72450_a,
                    position.field_72448_b - camera.field_72448_b,
                    position.field_72449_c - camera.field_72449_c);
            matrices.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(180f - actor.getFacingYaw()));
            // Scales by 0.9375 with X and Y negated. The following -1.501 shift in that flipped
            // space raises the model about 1.407 blocks (1.501 times 0.9375) so its feet sit at
            // the actor position.
            matrices.func_227862_a_(-0.9375f, -0.9375f, 0.9375f);
            matrices.func_227861_a_(0.0D, -1.501f, 0.0D);
            IVertexBuilder skin = buffers.getBuffer(RenderType.func_228644_e_(ITACHI_SKIN));
            // Skin alpha is the actor opacity reduced slightly by a factor of 0.94.
            ITACHI_MODEL.func_225598_a_(matrices, skin, FULL_LIGHT,
                    OverlayTexture.field_229196_a_, 1f, 1f, 1f, opacity * 0.94f);
            // The katana is drawn inside the same pushed transform, so it follows the actor's
            // position, facing and flip.
            renderIllusionKatana(minecraft, ITACHI_MODEL, matrices, buffers, opacity);
        } finally {
            matrices.func_227865_b_();
        }
    }

    /**
     * Resets every part and flag first, then applies a walk cycle and a stab pose. Because the
     * model is shared, any field not reset here would leak the previous actor's pose.
     */
    private static void configureItachiModel(PlayerModel<LivingEntity> model,
                                             TsukuyomiIllusionSwarmLayout.Actor actor,
                                             float age) {
        model.func_178719_a(true);
        model.field_217112_c = 0f;
        model.field_217113_d = false;
        model.field_217114_e = false;
        model.field_228270_o_ = false;
        model.field_205061_a = 0f;
        model.field_187076_m = BipedModel.ArmPose.EMPTY;
        model.field_187075_l = BipedModel.ArmPose.EMPTY;
        // Restores the standard biped pivot points and zeroes all angles before new angles are
        // applied.
        resetPart(model.field_78116_c, 0f, 0f, 0f);
        resetPart(model.field_78115_e, 0f, 0f, 0f);
        resetPart(model.field_178723_h, -5f, 2f, 0f);
        resetPart(model.field_178724_i, 5f, 2f, 0f);
        resetPart(model.field_178721_j, -1.9f, 12f, 0f);
        resetPart(model.field_178722_k, 1.9f, 12f, 0f);
        // Leg swing in radians: sin(age * 0.38 + variant) * 0.48 * stride. With stride 1 the legs
        // peak at 0.48 rad in opposite directions, and the variant offsets each actor's phase.
        float walk = (float) Math.sin(age * 0.38D + actor.getVariant()) * 0.48f * actor.getStride();
        model.field_178721_j.field_78795_f = walk;
        model.field_178722_k.field_78795_f = -walk;
        model.field_178724_i.field_78795_f = walk * 0.45f;
        // Stab pulls the right arm's pitch from -1.10 toward -2.12 radians at stab 1 and tips the
        // body forward by up to 0.13 radians.
        float stab = actor.getStab();
        model.field_78115_e.field_78795_f = stab * 0.13f;
        model.field_178723_h.field_78795_f = -1.10f - stab * 1.02f;
        model.field_178723_h.field_78796_g = -0.08f;
        model.field_178723_h.field_78808_h = 0.08f;
        model.field_178724_i.field_78795_f = -0.22f + walk * 0.35f;
        model.field_178724_i.field_78796_g = 0.18f;
        // Wear layers copy the base parts' angles, so overlays follow the pose just set.
        synchronizeWearParts(model);
    }

    private static void renderIllusionKatana(Minecraft minecraft,
                                             PlayerModel<LivingEntity> model,
                                             MatrixStack matrices,
                                             IRenderTypeBuffer.Impl buffers,
                                             float opacity) {
        // If the starter katana id is not registered, no katana is drawn.
        Item katanaItem = ForgeRegistries.ITEMS.getValue(StarterKatanaProgression.STARTER_KATANA_ID);
        if (katanaItem == null) return;
        ItemStack katana = new ItemStack(katanaItem);
        ItemRenderer itemRenderer = minecraft.func_175599_af();
        IBakedModel itemModel = itemRenderer.func_184393_a(
                katana, minecraft.field_71441_e, minecraft.field_71439_g);
        matrices.func_227860_a_();
        try {
            // Moves into the right arm's pivot and rotation, so the blade follows the stab pose.
            // The rotations and offset then seat it in the hand.
            model.field_178723_h.func_228307_a_(matrices);
            matrices.func_227863_a_(Vector3f.field_229179_b_.func_229187_a_(-90f));
            matrices.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(180f));
            matrices.func_227861_a_(0.0625D, 0.125D, -0.625D);
            // Every buffer request, whatever render type the item renderer asks for, is answered
            // with one block-atlas render type wrapped to scale vertex alpha by the actor's
            // opacity.
            IRenderTypeBuffer fadingItemBuffer = ignored -> new AlphaVertexBuilder(
                    buffers.getBuffer(RenderType.func_228644_e_(AtlasTexture.field_110575_b)), opacity);
            itemRenderer.func_229111_a_(katana,
                    ItemCameraTransforms.TransformType.THIRD_PERSON_RIGHT_HAND,
                    false, matrices, fadingItemBuffer, FULL_LIGHT, OverlayTexture.field_229196_a_, itemModel);
        } finally {
            matrices.func_227865_b_();
        }
    }

    private static void renderCinematicLocalPlayer(Minecraft minecraft,
                                                   TsukuyomiClientState.VictimSession victim,
                                                   Vector3d camera,
                                                   float partialTicks,
                                                   MatrixStack matrices,
                                                   IRenderTypeBuffer.Impl buffers) {
        // Only in first person is the player drawn here, because the game itself already draws the
        // local player in the other views.
        if (minecraft.field_71474_y == null ||
                minecraft.field_71474_y.func_243230_g() != PointOfView.FIRST_PERSON ||
                !(minecraft.field_71439_g instanceof ClientPlayerEntity)) {
            return;
        }
        ClientPlayerEntity player = minecraft.field_71439_g;
        PlayerRenderer renderer = (PlayerRenderer) minecraft.func_175598_ae().func_78713_a(player);
        if (renderer == null) return;
        Vector3d position = TsukuyomiVisualLayout.victimAnchorFromCross(
                victim.getCrossAnchor(), victim.getFacingYaw());
        // Captures every field applyPinned or the render might change, so restore can write them
        // all back in the finally block.
        PlayerRenderState saved = new PlayerRenderState(player);
        matrices.func_227860_a_();
        // The copy is placed at the victim anchor next to the cross, not at the player's actual
        // location.
        matrices.func_227861_a_(
                position.field_72450_a - camera.field_72450_a,
                position.field_72448_b - camera.field_72448_b,
                position.field_72449_c - camera.field_72449_c);
        try {
            // Forces a standing, non-swimming, non-sneaking pose facing the session yaw, with limb
            // and swing animation zeroed, so the copy stands still.
            saved.applyPinned(player, victim.getFacingYaw());
            // Light is sampled at eye height at the pinned position, matching where the copy
            // appears rather than where the player is.
            int light = WorldRenderer.func_228421_a_(minecraft.field_71441_e,
                    new BlockPos(position.field_72450_a,
                            position.field_72448_b + (double) player.func_70047_e(),
                            position.field_72449_c));
            renderer.func_225623_a_(player, victim.getFacingYaw(), partialTicks, matrices, buffers, light);
        } finally {
            // Restoring in finally means a failed render never leaves the real player stuck in the
            // pinned pose.
            saved.restore(player);
            matrices.func_227865_b_();
        }
    }

    /**
     * Keeps the color grade shader matching the session and window. It applies pending reloads,
     * releases on a session change, resizes an existing shader, and otherwise creates one unless a
     * retry countdown is running.
     */
    private static void ensureRealmShader(Minecraft minecraft, int sessionId) {
        if (minecraft == null || minecraft.func_147110_a() == null) return;
        registerShaderReloadListener(minecraft);
        if (shaderReloadPending) {
            releaseRealmShader();
            shaderReloadPending = false;
            shaderFailureLogged = false;
        }
        if (shaderSessionId != sessionId) {
            releaseRealmShader();
            shaderSessionId = sessionId;
        }
        // Framebuffer size, floored at 1 so a minimized window never passes a zero size to the
        // shader.
        int width = Math.max(1, minecraft.func_228018_at_().func_198109_k());
        int height = Math.max(1, minecraft.func_228018_at_().func_198091_l());
        if (realmShader != null) {
            if (shaderWidth != width || shaderHeight != height) {
                realmShader.func_148026_a(width, height);
                shaderWidth = width;
                shaderHeight = height;
            }
            return;
        }
        // Counts down once per call. The method is called from both the client tick and the render
        // handler, so the countdown advances on both.
        if (shaderRetryTicks > 0) {
            shaderRetryTicks--;
            return;
        }

        ShaderGroup realm = null;
        try {
            realm = new ShaderGroup(minecraft.func_110434_K(), minecraft.func_195551_G(),
                    minecraft.func_147110_a(), REALM_SHADER);
            realm.func_148026_a(width, height);
        } catch (IOException | RuntimeException error) {
            // Closes a chain that was built but failed to resize, so a half-built shader is not
            // kept.
            closeShader(realm);
            shaderRetryTicks = 20;
            if (!shaderFailureLogged) {
                shaderFailureLogged = true;
                // Warns only once until a later success or a reload clears the flag.
                IceeramenMod.LOGGER.warn("Unable to create the Tsukuyomi victim color grade; retrying.", error);
            }
            return;
        }
        realmShader = realm;
        shaderWidth = width;
        shaderHeight = height;
        shaderFailureLogged = false;
    }

    /**
     * Closes the failing shader and waits 20 calls before rebuilding. Session id is kept, so the
     * rebuild is for the same session.
     */
    private static void handleShaderFailure(RuntimeException failure) {
        if (!shaderFailureLogged) {
            shaderFailureLogged = true;
            IceeramenMod.LOGGER.warn("Tsukuyomi victim color grading failed; retrying in one second.", failure);
        }
        closeShader(realmShader);
        realmShader = null;
        shaderWidth = -1;
        shaderHeight = -1;
        shaderRetryTicks = 20;
    }

    private static void registerShaderReloadListener(Minecraft minecraft) {
        if (minecraft == null) return;
        IResourceManager resources = minecraft.func_195551_G();
        // A manager that is already registered, or one that cannot take reload listeners, is left
        // alone. A replacement manager gets its own listener.
        if (resources == shaderReloadManager || !(resources instanceof IReloadableResourceManager)) {
            return;
        }
        shaderReloadManager = resources;
        ((IReloadableResourceManager) resources)
                .func_219534_a((IResourceManagerReloadListener) manager -> shaderReloadPending = true);
    }

    private static void restoreRealmRenderState(Minecraft minecraft) {
        RenderSystem.colorMask(true, true, true, true);
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        // 515 is GL_LEQUAL, the usual depth comparison for world rendering.
        RenderSystem.depthFunc(515);
        RenderSystem.enableAlphaTest();
        RenderSystem.enableCull();
        RenderSystem.activeTexture(DEFAULT_TEXTURE_UNIT);
        RenderSystem.enableTexture();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        RenderSystem.color4f(1f, 1f, 1f, 1f);
        if (minecraft != null && minecraft.func_147110_a() != null) {
            // Rebinds the main framebuffer with its viewport, because the post pass may leave
            // another target bound.
            minecraft.func_147110_a().func_147610_a(true);
        }
    }

    /**
     * Also clears the retry countdown and session id, so a new session creates its shader
     * immediately.
     */
    private static void releaseRealmShader() {
        closeShader(realmShader);
        realmShader = null;
        shaderSessionId = 0;
        shaderRetryTicks = 0;
        shaderWidth = -1;
        shaderHeight = -1;
    }

    /**
     * Cleanup failures are logged only at debug level and swallowed, so a broken shader cannot
     * stop a release or retry from finishing.
     */
    private static void closeShader(ShaderGroup shader) {
        if (shader == null) return;
        try {
            shader.close();
        } catch (RuntimeException error) {
            IceeramenMod.LOGGER.debug("Ignored a Tsukuyomi color-grade cleanup failure.", error);
        }
    }

    private static ResourceLocation[] createSmokeTextures() {
        // Eight smoke textures numbered 1 to 8. renderSmokeBillboard selects among them by frame
        // modulo the array length.
        ResourceLocation[] textures = new ResourceLocation[8];
        for (int index = 0; index < textures.length; index++) {
            textures[index] = new ResourceLocation(
                    "iceeramen",
                    "textures/particle/boil_vacuum_smoke_" + (index + 1) + ".png");
        }
        return textures;
    }

    private static RenderType[] createSmokeRenders() {
        RenderType[] renders = new RenderType[SMOKE_TEXTURES.length];
        for (int index = 0; index < renders.length; index++) {
            // One translucent render type per texture, with names suffixed 0 to 7 to keep them
            // distinct.
            renders[index] = SmokeRenderTypes.translucent(
                    "iceeramen_tsukuyomi_smoke_" + index,
                    SMOKE_TEXTURES[index]);
        }
        return renders;
    }

    /**
     * Sets the part's rotation point and zeroes all three rotation angles.
     */
    private static void resetPart(ModelRenderer part, float pivotX, float pivotY, float pivotZ) {
        part.func_78793_a(pivotX, pivotY, pivotZ);
        part.field_78795_f = 0f;
        part.field_78796_g = 0f;
        part.field_78808_h = 0f;
    }

    /**
     * Copies each base part's angles onto its matching wear layer.
     */
    private static void synchronizeWearParts(PlayerModel<?> model) {
        model.field_178720_f.func_217177_a(model.field_78116_c);
        model.field_178730_v.func_217177_a(model.field_78115_e);
        model.field_178732_b.func_217177_a(model.field_178723_h);
        model.field_178734_a.func_217177_a(model.field_178724_i);
        model.field_178731_d.func_217177_a(model.field_178721_j);
        model.field_178733_c.func_217177_a(model.field_178722_k);
    }

    /**
     * Returns 1 at the start of every 20-tick interval and falls linearly to 0 after 2.5 ticks.
     * For example, age 41 gives phase 1 and 0.6, age 45 gives 0, and ages of 0 or below give 0.
     */
    private static float damagePulse(float ageTicks) {
        if (ageTicks <= 0f) return 0f;
        float interval = 20.0f;
        float phase = ageTicks % interval;
        if (phase < 0f) phase += interval;
        return phase < 2.5f
                ? 1f - phase / 2.5f
                : 0f;
    }

    private static void drawQuad(MatrixStack matrices,
                                 IVertexBuilder builder,
                                 float size,
                                 int red,
                                 int green,
                                 int blue,
                                 int alpha) {
        // Square of side size centered on the current origin in the XY plane, with normal +Z. The
        // top vertices use v = 0, so the texture appears upright.
        float half = size * 0.5f;
        MatrixStack.Entry entry = matrices.func_227866_c_();
        Matrix4f matrix = entry.func_227870_a_();
        Matrix3f normal = entry.func_227872_b_();
        vertex(builder, matrix, normal, -half, -half, 0f, 0f, 1f, red, green, blue, alpha, 0f, 0f, 1f);
        vertex(builder, matrix, normal, half, -half, 0f, 1f, 1f, red, green, blue, alpha, 0f, 0f, 1f);
        vertex(builder, matrix, normal, half, half, 0f, 1f, 0f, red, green, blue, alpha, 0f, 0f, 1f);
        vertex(builder, matrix, normal, -half, half, 0f, 0f, 0f, red, green, blue, alpha, 0f, 0f, 1f);
    }

    private static void vertex(IVertexBuilder builder,
                               Matrix4f matrix,
                               Matrix3f normal,
                               float x,
                               float y,
                               float z,
                               float u,
                               float v,
                               int red,
                               int green,
                               int blue,
                               int alpha,
                               float nx,
                               float ny,
                               float nz) {
        // Attributes are written in the order the entity vertex format lists them: position,
        // color, texture, overlay, light, normal. A different order would misplace data in the
        // buffer.
        builder.func_227888_a_(matrix, x, y, z)
                .func_225586_a_(red, green, blue, alpha)
                .func_225583_a_(u, v)
                .func_227891_b_(OverlayTexture.field_229196_a_)
                .func_227886_a_(FULL_LIGHT)
                .func_227887_a_(normal, nx, ny, nz)
                .func_181675_d();
    }

    /**
     * Immutable result of computeCameraTarget: the clipped position plus the yaw and pitch that
     * look from it to the focus.
     */
    private static final class CameraTarget {
        private final Vector3d position;
        private final float yaw;
        private final float pitch;

        private CameraTarget(Vector3d position, float yaw, float pitch) {
            this.position = position;
            this.yaw = yaw;
            this.pitch = pitch;
        }
    }

    /**
     * Forwards every vertex call unchanged, except that color alpha is scaled by a fixed opacity.
     * For example, alpha 200 at opacity 0.5 becomes 100.
     */
    private static final class AlphaVertexBuilder implements IVertexBuilder {
        private final IVertexBuilder delegate;
        private final float opacity;

        private AlphaVertexBuilder(IVertexBuilder delegate, float opacity) {
            this.delegate = delegate;
            // Opacity is clamped to 0..1, so scaled alpha never exceeds the original value.
            this.opacity = MathHelper.func_76131_a(opacity, 0f, 1f);
        }

        @Override
        public IVertexBuilder func_225582_a_(double x, double y, double z) {
            delegate.func_225582_a_(x, y, z);
            return this;
        }

        @Override
        public IVertexBuilder func_225586_a_(int red, int green, int blue, int alpha) {
            delegate.func_225586_a_(red, green, blue,
                    MathHelper.func_76125_a(Math.round(alpha * opacity), 0, 255));
            return this;
        }

        @Override
        public IVertexBuilder func_225583_a_(float u, float v) {
            delegate.func_225583_a_(u, v);
            return this;
        }

        @Override
        public IVertexBuilder func_225585_a_(int u, int v) {
            delegate.func_225585_a_(u, v);
            return this;
        }

        @Override
        public IVertexBuilder func_225587_b_(int u, int v) {
            delegate.func_225587_b_(u, v);
            return this;
        }

        @Override
        public IVertexBuilder func_225584_a_(float x, float y, float z) {
            delegate.func_225584_a_(x, y, z);
            return this;
        }

        @Override
        public void func_181675_d() {
            delegate.func_181675_d();
        }
    }

    /**
     * Extends RenderType only to reach its protected factory and state constants. translucent is
     * the single entry point.
     */
    private static final class SmokeRenderTypes extends RenderType {
        /**
         * Color uses standard alpha blending, while destination alpha accumulates with ONE and
         * ONE_MINUS_SRC_ALPHA. The clear step disables blending and restores the default function.
         */
        private static final RenderState.TransparencyState TRANSPARENCY =
                new RenderState.TransparencyState(
                        "iceeramen_tsukuyomi_smoke_transparency",
                        () -> {
                            RenderSystem.enableBlend();
                            RenderSystem.blendFuncSeparate(
                                    GlStateManager.SourceFactor.SRC_ALPHA,
                                    GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                                    GlStateManager.SourceFactor.ONE,
                                    GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
                        },
                        () -> {
                            RenderSystem.disableBlend();
                            RenderSystem.defaultBlendFunc();
                        });

        private SmokeRenderTypes(String name,
                                 VertexFormat format,
                                 int drawMode,
                                 int bufferSize,
                                 boolean useDelegate,
                                 boolean needsSorting,
                                 Runnable setupTask,
                                 Runnable clearTask) {
            super(name, format, drawMode, bufferSize, useDelegate, needsSorting, setupTask, clearTask);
        }

        private static RenderType translucent(String name, ResourceLocation texture) {
            // Mode 7 is GL_QUADS, matching the four vertices drawQuad emits. The two true flags
            // enable the delegate and sorting, so translucent puffs are drawn in sorted order.
            return func_228633_a_(
                    name,
                    DefaultVertexFormats.field_227849_i_,
                    7,
                    65536,
                    true,
                    true,
                    RenderType.State.func_228694_a_()
                            .func_228724_a_(new RenderState.TextureState(texture, false, false))
                            .func_228726_a_(TRANSPARENCY)
                            .func_228716_a_(field_228533_y_)
                            .func_228713_a_(field_228517_i_)
                            .func_228714_a_(field_228491_A_)
                            .func_228719_a_(field_228529_u_)
                            .func_228722_a_(field_228531_w_)
                            .func_228727_a_(field_228496_F_)
                            .func_228728_a_(true));
        }
    }

    /**
     * Snapshot of the seventeen player fields the pinned render can change. restore writes all of
     * them back, including the yaw and head fields set through TsukuyomiFacingLock.
     */
    private static final class PlayerRenderState {
        private final Pose forcedPose;
        private final Pose pose;
        private final boolean swimming;
        private final boolean sneaking;
        private final float yaw;
        private final float previousYaw;
        private final float pitch;
        private final float previousPitch;
        private final float renderYaw;
        private final float previousRenderYaw;
        private final float headYaw;
        private final float previousHeadYaw;
        private final float limbSwing;
        private final float limbAmount;
        private final float previousLimbAmount;
        private final float swing;
        private final float previousSwing;

        private PlayerRenderState(ClientPlayerEntity player) {
            this.forcedPose = player.getForcedPose();
            this.pose = player.func_213283_Z();
            this.swimming = player.func_203007_ba();
            this.sneaking = player.func_225608_bj_();
            this.yaw = player.field_70177_z;
            this.previousYaw = player.field_70126_B;
            this.pitch = player.field_70125_A;
            this.previousPitch = player.field_70127_C;
            this.renderYaw = player.field_70761_aq;
            this.previousRenderYaw = player.field_70760_ar;
            this.headYaw = player.field_70759_as;
            this.previousHeadYaw = player.field_70758_at;
            this.limbSwing = player.field_184619_aG;
            this.limbAmount = player.field_70721_aZ;
            this.previousLimbAmount = player.field_184618_aE;
            this.swing = player.field_70733_aJ;
            this.previousSwing = player.field_70732_aI;
        }

        /**
         * Rotation is delegated to TsukuyomiFacingLock.apply. Only pose, swim, sneak, limb and
         * swing fields are set directly here.
         */
        private void applyPinned(ClientPlayerEntity player, float facingYaw) {
            player.setForcedPose(Pose.STANDING);
            player.func_213301_b(Pose.STANDING);
            player.func_204711_a(false);
            player.func_226284_e_(false);
            TsukuyomiFacingLock.apply(player, facingYaw);
            player.field_184619_aG = 0f;
            player.field_70721_aZ = 0f;
            player.field_184618_aE = 0f;
            player.field_70733_aJ = 0f;
            player.field_70732_aI = 0f;
        }

        /**
         * Writes back every captured value, in the same grouping the constructor read them.
         */
        private void restore(ClientPlayerEntity player) {
            player.setForcedPose(forcedPose);
            player.func_213301_b(pose);
            player.func_204711_a(swimming);
            player.func_226284_e_(sneaking);
            player.field_70177_z = yaw;
            player.field_70126_B = previousYaw;
            player.field_70125_A = pitch;
            player.field_70127_C = previousPitch;
            player.field_70761_aq = renderYaw;
            player.field_70760_ar = previousRenderYaw;
            player.field_70759_as = headYaw;
            player.field_70758_at = previousHeadYaw;
            player.field_184619_aG = limbSwing;
            player.field_70721_aZ = limbAmount;
            player.field_184618_aE = previousLimbAmount;
            player.field_70733_aJ = swing;
            player.field_70732_aI = previousSwing;
        }
    }
}
