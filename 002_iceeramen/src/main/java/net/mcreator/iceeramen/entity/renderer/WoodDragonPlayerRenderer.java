/*
 * Renders the Wood Dragon from an imported mesh and rig. Each frame it reads both from the client
 * resource manager, maps the entity's visual state to 0, 1 or 2, and advances a per-entity
 * animation clock. From the state and phase time it derives an alpha. When that alpha is positive
 * it samples the state's clip, orients and scales the stack, then draws the body and eye layers.
 * Culling pairs a distance gate with a cube sized from the clip's envelope. Any runtime or linkage
 * failure is logged once and swallowed, leaving the dragon invisible.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.client.render.kirin.KirinRigSampler;
import net.mcreator.iceeramen.client.render.wooddragon.WoodDragonAnimationClock;
import net.mcreator.iceeramen.client.render.wooddragon.WoodDragonMeshData;
import net.mcreator.iceeramen.client.render.wooddragon.WoodDragonRigSampler;
import net.mcreator.iceeramen.client.render.wooddragon.WoodDragonVisualPlan;
import net.mcreator.iceeramen.systems.jutsu.WoodDragonPlayerEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.ClippingHelper;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.IResourceManager;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.math.vector.Vector3f;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ModelRegistryEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.client.registry.RenderingRegistry;

/** Wood Dragon renderer. */
@OnlyIn(Dist.CLIENT)
public final class WoodDragonPlayerRenderer {
    private WoodDragonPlayerRenderer() {
    }

    public static final class ModelRegisterHandler {
        @SubscribeEvent
        @OnlyIn(Dist.CLIENT)
        public void registerModels(ModelRegistryEvent event) {
            RenderingRegistry.registerEntityRenderingHandler(WoodDragonPlayerEntity.TYPE, CustomRender::new);
        }
    }

    /** Client entity renderer; mesh and rig loading happen in this nested type. */
    @OnlyIn(Dist.CLIENT)
    public static final class CustomRender extends EntityRenderer<WoodDragonPlayerEntity> {
        private static final ResourceLocation BODY_TEXTURE = new ResourceLocation("iceeramen",
                "textures/entity/wood_dragon.png");
        private static final int FULL_LIGHT = 0xF000F0;
        /**
         * Static, so one flag is shared by every renderer instance and by both the render and the
         * culling paths; once set, later failures are not logged.
         */
        private static boolean reportedAssetFailure;
        /**
         * Weak keys let a clock go once its entity is no longer referenced elsewhere. The
         * synchronized wrapper guards single calls, and animationClock() also locks the map so its
         * check-then-put happens as one step.
         */
        private final Map<WoodDragonPlayerEntity, WoodDragonAnimationClock> animationClocks =
                Collections.synchronizedMap(new WeakHashMap<>());

        public CustomRender(EntityRendererManager renderManager) {
            super(renderManager);
            // Shadow size zero, so nothing is drawn under the dragon.
            field_76989_e = 0.0F;
        }

        @Override
        public void func_225623_a_(WoodDragonPlayerEntity entity, float entityYaw, float partialTicks,
                MatrixStack stack, IRenderTypeBuffer buffers, int packedLight) {
            try {
                IResourceManager resources = Minecraft.func_71410_x().func_195551_G();
                WoodDragonMeshData mesh = WoodDragonMeshData.get(resources);
                WoodDragonRigSampler rig = WoodDragonRigSampler.get(resources);
                // FINAL becomes 1, CLEANUP 2 and every other state 0; that number then picks the
                // clip, alpha, sample time and looping below.
                int state = visualState(entity.getVisualState());
                WoodDragonAnimationClock clock = animationClock(entity);
                // The clock belongs to this entity, so two dragons on screen keep separate phase
                // times; it is fed the tick count, the partial tick and the entity's own elapsed
                // phase ticks.
                float phaseTicks = clock.sample(state, entity.field_70173_aa, partialTicks,
                        entity.getPhaseElapsedTicks(0.0F));
                float alpha = WoodDragonVisualPlan.alpha(state, phaseTicks);
                // An alpha of zero or below skips sampling and drawing, but the parent render
                // still runs.
                if (alpha > 0.0F) {
                    String clip = WoodDragonVisualPlan.clipForState(state);
                    KirinRigSampler.Pose pose = rig.sample(clip,
                            WoodDragonVisualPlan.sampleSeconds(state, clock.getAnimationTicks()),
                            WoodDragonVisualPlan.loops(state));
                    stack.func_227860_a_();
                    try {
                        // Orient the model by the entity's interpolated yaw, pitch and roll.
                        stack.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(
                                180.0F - entity.getInterpolatedYaw(partialTicks)));
                        stack.func_227863_a_(Vector3f.field_229179_b_.func_229187_a_(
                                entity.getInterpolatedPitch(partialTicks)));
                        stack.func_227863_a_(Vector3f.field_229183_f_.func_229187_a_(
                                entity.getInterpolatedRoll(partialTicks)));
                        stack.func_227862_a_(1.875F, 1.875F, 1.875F);
                        // State 0 draws the body with one render type and states 1 and 2 with
                        // another; both bind the mesh's own body texture, not BODY_TEXTURE.
                        RenderType bodyPass = state == 0
                                ? RenderType.func_228640_c_(mesh.getBodyTexture())
                                : RenderType.func_228644_e_(mesh.getBodyTexture());
                        mesh.renderBody(pose, stack,
                                buffers.getBuffer(bodyPass), packedLight, OverlayTexture.field_229196_a_, alpha);
                        // The eyes go to their own buffer and receive only the pose and alpha,
                        // with no packed light or overlay.
                        mesh.renderEyes(pose, stack, buffers.getBuffer(RenderType.func_228652_i_(mesh.getEyeTexture())), alpha);
                    } finally {
                        stack.func_227865_b_();
                    }
                }
            } catch (RuntimeException | LinkageError failure) {
                reportAssetFailure(failure);
            }

            super.func_225623_a_(entity, entityYaw, partialTicks, stack, buffers, packedLight);
        }

        /**
         * Anything other than FINAL or CLEANUP, including null, maps to 0.
         */
        private static int visualState(WoodDragonPlayerEntity.VisualState state) {
            if (state == WoodDragonPlayerEntity.VisualState.FINAL) {
                return 1;
            }
            return state == WoodDragonPlayerEntity.VisualState.CLEANUP
                    ? 2 : 0;
        }

        /**
         * Returns this entity's existing clock, or creates and stores one the first time the
         * entity is seen. All of this happens under the map's lock, so two callers cannot create
         * separate clocks.
         */
        private WoodDragonAnimationClock animationClock(WoodDragonPlayerEntity entity) {
            synchronized (animationClocks) {
                WoodDragonAnimationClock clock = animationClocks.get(entity);
                if (clock == null) {
                    clock = new WoodDragonAnimationClock();
                    animationClocks.put(entity, clock);
                }
                return clock;
            }
        }

        /**
         * Logs only the first failure, with its stack trace. The flag is never reset, so later
         * failures stay silent for the rest of the session.
         */
        private static void reportAssetFailure(Throwable failure) {
            if (!reportedAssetFailure) {
                reportedAssetFailure = true;
                IceeramenMod.LOGGER.error(
                        "Wood Dragon renderer could not load its imported resources; hiding the optional visual.",
                        failure);
            }
        }

        @Override
        public boolean func_225626_a_(WoodDragonPlayerEntity entity, ClippingHelper camera,
                double cameraX, double cameraY, double cameraZ) {
            double squaredDistance = entity.func_70092_e(cameraX, cameraY, cameraZ);
            // The bounds use the clip envelope's rotated radius, so culling stays conservative under rotation.
            return WoodDragonVisualPlan.isWithinRenderDistance(squaredDistance)
                    && camera.func_228957_a_(authoredBounds(entity));
        }

        /**
         * Builds a cube centred on the entity's position with a half-side equal to the radius. The
         * radius is 18 when the envelope is missing or loading fails; otherwise it is the rotated
         * envelope radius, floored at 1. For example, a radius of 0.4 becomes 1 and gives a
         * 2-block cube, while the fallback gives a 36-block one.
         */
        private static AxisAlignedBB authoredBounds(WoodDragonPlayerEntity entity) {
            double radius = 18.0D;
            try {
                WoodDragonRigSampler rig = WoodDragonRigSampler.get(
                        Minecraft.func_71410_x().func_195551_G());
                KirinRigSampler.Bounds envelope = rig.getClipBounds(
                        WoodDragonVisualPlan.clipForState(visualState(entity.getVisualState())));
                if (envelope != null) {
                    Vector3d min = envelope.getMin();
                    Vector3d max = envelope.getMax();
                    radius = Math.max(1.0D, WoodDragonVisualPlan.rotatedEnvelopeRadius(min, max));
                }
            } catch (RuntimeException | LinkageError failure) {
                // A failure here uses the same once-only log as rendering and leaves the 18-block
                // fallback in place.
                reportAssetFailure(failure);
            }

            Vector3d center = entity.func_213303_ch();
            return new AxisAlignedBB(
                    center.field_72450_a - radius, center.field_72448_b - radius, center.field_72449_c - radius,
                    center.field_72450_a + radius, center.field_72448_b + radius, center.field_72449_c + radius);
        }

        /**
         * This is only the value the renderer reports for the entity; drawing above uses the
         * textures held by the mesh.
         */
        @Override
        public ResourceLocation func_110775_a(WoodDragonPlayerEntity entity) {
            return BODY_TEXTURE;
        }
    }
}
