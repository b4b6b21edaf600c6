/*
 * Draws jutsu effects attached to a pose entity owner's right arm, both as client particles each
 * tick and as additive geometry each frame. tickClient registers the pose with
 * StoryNpcPoseClientState and spawns sparks or smoke, while Render picks an effect by pose kind.
 * Both paths go through armPoints, which turns the rig's shoulder and hand offsets into world
 * positions from the owner's interpolated feet and body yaw. drawCoat and drawChakraBlade build
 * their shapes from sleeve quads written through vertex into the GLOW and BOLTS render types, so
 * overlapping layers brighten rather than hide each other.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.mcreator.iceeramen.client.render.effects.LayeredLightningGeometry;
import net.mcreator.iceeramen.client.render.jutsu.StoryNpcPoseClientState;
import net.mcreator.iceeramen.particle.BoilVacuumSmokeParticle;
import net.mcreator.iceeramen.particle.LightningBallSparkParticle;
import net.mcreator.iceeramen.systems.jutsu.StoryKitPose;
import net.mcreator.iceeramen.systems.jutsu.StoryKitPoseMath;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderState;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.entity.LivingEntity;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Matrix3f;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ModelRegistryEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.client.registry.RenderingRegistry;

/**
 * Renders the story-kit pose entity: jutsu effects drawn along the owner's
 * right arm, computed from the owner's current position and body yaw.
 */
@OnlyIn(Dist.CLIENT)
public final class StoryKitPoseRenderer {
    private StoryKitPoseRenderer() {}

    /**
     * Subscribes through an instance method, so an instance of this handler, not the class, must
     * be registered on the event bus for the renderer factory to be installed.
     */
    public static final class ModelRegisterHandler {
        @SubscribeEvent
        @OnlyIn(Dist.CLIENT)
        public void registerModels(ModelRegistryEvent event) {
            RenderingRegistry.registerEntityRenderingHandler(StoryKitPose.POSE,
                    renderManager -> new Render(renderManager));
        }
    }

    /**
     * Runs once per client tick for a pose. Kind 13 emits hand smoke and stops. Kind 2 emits two
     * sparks per tick at random points between shoulder and hand once rig[0] reaches 0.6. Every
     * other kind is only registered.
     */
    public static void tickClient(StoryKitPose.PoseEntity pose) {
        // Nothing is done for a null pose or a null world, or when the world's field_72995_K flag
        // is false, so registration and particles happen only on that side.
        if (pose == null || pose.field_70170_p == null || !pose.field_70170_p.field_72995_K) return;
        // Register this pose for its owner on the client.
        StoryNpcPoseClientState.register(pose.getOwnerId(), pose);
        if (pose.getKind() == 13) {
            gauntletMotes(pose);
            return;
        }
        if (!coatsArm(pose.getKind())) return;

        LivingEntity owner = pose.getOwnerEntity();
        // The rig is sampled at the whole tick age here, while the renderer samples it at age plus
        // partial ticks.
        float[] rig = pose.storyPoseRig(pose.field_70173_aa);
        if (owner == null || rig == null || rig[0] < 0.6F) return;
        // A partial value of 1.0 makes armPoints use the owner's current position and yaw, with no
        // blend toward the previous tick.
        Vector3d[] arm = armPoints(owner, rig, 1.0F);
        for (int i = 0; i < 2; i++) {
            double t = pose.field_70170_p.field_73012_v.nextDouble();
            // t from 0 to 1 slides from shoulder to hand: t 0.25 with shoulder (0,1.4,0) and hand
            // (0,1.0,0.8) gives (0,1.3,0.2).
            Vector3d at = arm[0].func_178787_e(arm[1].func_178788_d(arm[0]).func_186678_a(t));
            LightningBallSparkParticle.setNextScale(0.7F);
            // Velocities are random: horizontal parts within plus or minus 0.06 and vertical from
            // 0 up to 0.08, so sparks drift sideways and rise.
            pose.field_70170_p.func_195594_a(LightningBallSparkParticle.particle,
                    at.field_72450_a, at.field_72448_b, at.field_72449_c,
                    (pose.field_70170_p.field_73012_v.nextDouble() - 0.5D) * 0.12D,
                    pose.field_70170_p.field_73012_v.nextDouble() * 0.08D,
                    (pose.field_70170_p.field_73012_v.nextDouble() - 0.5D) * 0.12D);
            LightningBallSparkParticle.setNextScale(1.0F);
        }
    }

    /**
     * Only kind 2 coats the arm. tickClient and the renderer both use this test, so changing it
     * moves spark emission and coat drawing together.
     */
    static boolean coatsArm(int kind) {
        return kind == 2;
    }

    /**
     * Each point is feet plus x along the body's right, y straight up and z along its forward, all
     * times s. With yaw 0, forward is (0,0,1) and right is (-1,0,0), so an offset (0.3,1.4,0.1) at
     * s 1 lands at feet plus (-0.3,1.4,0.1). Returns the shoulder first, then the hand.
     */
    static Vector3d[] armPoints(LivingEntity owner, float[] pose, float partial) {
        // s is the owner's func_213302_cg value over 1.8, so a value of 1.8 leaves offsets
        // unchanged and 0.9 halves them.
        double s = owner.func_213302_cg() / 1.8D;
        // Yaw and feet are both blended from previous to current by partial, which keeps the arm
        // in step with the owner's drawn position between ticks.
        float yaw = MathHelper.func_219799_g(partial, owner.field_70760_ar, owner.field_70761_aq);
        double a = Math.toRadians(yaw);
        Vector3d forward = new Vector3d(-Math.sin(a), 0.0D, Math.cos(a));
        Vector3d right = new Vector3d(-Math.cos(a), 0.0D, -Math.sin(a));
        Vector3d feet = new Vector3d(
                MathHelper.func_219803_d(partial, owner.field_70169_q, owner.func_226277_ct_()),
                MathHelper.func_219803_d(partial, owner.field_70167_r, owner.func_226278_cu_()),
                MathHelper.func_219803_d(partial, owner.field_70166_s, owner.func_226281_cx_()));
        double[] shoulder = StoryKitPoseMath.rightShoulder(pose);
        double[] hand = StoryKitPoseMath.rightHand(pose);
        Vector3d ss = feet.func_178787_e(right.func_186678_a(shoulder[0] * s)).func_72441_c(0.0D, shoulder[1] * s, 0.0D).func_178787_e(forward.func_186678_a(shoulder[2] * s));
        Vector3d hh = feet.func_178787_e(right.func_186678_a(hand[0] * s)).func_72441_c(0.0D, hand[1] * s, 0.0D).func_178787_e(forward.func_186678_a(hand[2] * s));
        return new Vector3d[] { ss, hh };
    }

    // ===================================================================
    //  Renderer
    // ===================================================================

    private static final class Render extends EntityRenderer<StoryKitPose.PoseEntity> {
        private Render(EntityRendererManager renderManager) {
            super(renderManager);
            this.field_76989_e = 0.0F;
        }

        @Override
        public void func_225623_a_(StoryKitPose.PoseEntity entity, float entityYaw, float partialTicks,
                                   MatrixStack matrix, IRenderTypeBuffer buffer, int packedLight) {
            // Kinds 4 and 6 share one path; kind 4 draws the hammer shape and kind 6 the blade.
            if (entity.getKind() == 4
                    || entity.getKind() == 6) {
                LivingEntity owner = entity.getOwnerEntity();
                float age = entity.field_70173_aa + partialTicks;
                float[] pose = entity.storyPoseRig(age);
                // Drawing waits until pose[0] passes 0.05 and skips owners whose func_82150_aj is
                // true. pose[0] is also passed on as the alpha weight.
                if (owner != null && !owner.func_82150_aj() && pose != null && pose[0] > 0.05F) {
                    // Arm points are made relative to this entity's interpolated position.
                    Vector3d origin = new Vector3d(
                            MathHelper.func_219803_d(partialTicks, entity.field_70142_S, entity.func_226277_ct_()),
                            MathHelper.func_219803_d(partialTicks, entity.field_70137_T, entity.func_226278_cu_()),
                            MathHelper.func_219803_d(partialTicks, entity.field_70136_U, entity.func_226281_cx_()));
                    Vector3d[] arm = armPoints(owner, pose, partialTicks);
                    // The matrix stack is positioned at this entity rather than at the world
                    // origin, so world coordinates passed without subtracting origin would place
                    // the shape far away.
                    drawChakraBlade(matrix, buffer, arm[0].func_178788_d(origin), arm[1].func_178788_d(origin), age,
                            entity.getKind() == 4, pose[0]);
                }
            }
            if (coatsArm(entity.getKind())) {
                LivingEntity owner = entity.getOwnerEntity();
                float age = entity.field_70173_aa + partialTicks;
                float[] pose = entity.storyPoseRig(age);
                if (owner != null && !owner.func_82150_aj() && pose != null && pose[0] > 0.05F) {
                    // Arm points are made relative to this entity's interpolated position.
                    Vector3d origin = new Vector3d(
                            MathHelper.func_219803_d(partialTicks, entity.field_70142_S, entity.func_226277_ct_()),
                            MathHelper.func_219803_d(partialTicks, entity.field_70137_T, entity.func_226278_cu_()),
                            MathHelper.func_219803_d(partialTicks, entity.field_70136_U, entity.func_226281_cx_()));
                    Vector3d[] arm = armPoints(owner, pose, partialTicks);
                    // The seed mixes the owner's func_145782_y value with the kind: 10 times 31
                    // plus 2 gives 312, so different owners feed different seeds.
                    drawCoat(matrix, buffer, arm[0].func_178788_d(origin), arm[1].func_178788_d(origin), age,
                            owner.func_145782_y() * 31 + entity.getKind(), pose[0]);
                }
            }
            // The base renderer gets FULL_LIGHT instead of packedLight, matching the light written
            // into every vertex here.
            super.func_225623_a_(entity, entityYaw, partialTicks, matrix, buffer, FULL_LIGHT);
        }

        @Override
        public ResourceLocation func_110775_a(StoryKitPose.PoseEntity entity) {
            // Every pose returns WHITE, the same texture the GLOW type binds.
            return WHITE;
        }
    }

    private static final int FULL_LIGHT = 15728880;
    private static final ResourceLocation LIGHTNING_ARC =
            new ResourceLocation("iceeramen", "textures/particle/lightning_vfx_arc_1.png");
    private static final ResourceLocation WHITE =
            new ResourceLocation("iceeramen", "textures/jutsu/dust_release_longcube_white.png");

    /**
     * BOLTS binds the lightning arc texture and GLOW the white texture; both blend additively.
     */
    private static final RenderType BOLTS = PoseRenderTypes.additive("iceeramen_story_pose_bolts", LIGHTNING_ARC);
    private static final RenderType GLOW = PoseRenderTypes.additive("iceeramen_story_pose_glow", WHITE);

    @OnlyIn(Dist.CLIENT)
    private static final class PoseRenderTypes extends RenderType {
        private PoseRenderTypes(String name, VertexFormat format, int drawMode, int bufferSize, boolean useDelegate,
                                boolean needsSorting, Runnable setupTask, Runnable clearTask) {
            super(name, format, drawMode, bufferSize, useDelegate, needsSorting, setupTask, clearTask);
        }

        /**
         * Each call makes a new type from a name and a texture. The state chain sets ADDITIVE as
         * the transparency, and the other states come from RenderType's own constants.
         */
        private static RenderType additive(String name, ResourceLocation texture) {
            return RenderType.func_228633_a_(name, DefaultVertexFormats.field_227849_i_, 7, 2048, true, true,
                    RenderType.State.func_228694_a_()
                            .func_228724_a_(new RenderState.TextureState(texture, false, false))
                            .func_228726_a_(ADDITIVE)
                            .func_228716_a_(field_228533_y_)
                            .func_228713_a_(field_228517_i_)
                            .func_228714_a_(field_228491_A_)
                            .func_228715_a_(field_228494_D_)
                            .func_228719_a_(field_228529_u_)
                            .func_228722_a_(field_228531_w_)
                            .func_228727_a_(field_228496_F_)
                            .func_228728_a_(true));
        }

        /**
         * Color times source alpha is added to what is already drawn. A pixel with alpha 0.5 and
         * blue 200 adds 100 of blue and never darkens the background. The clear step turns
         * blending off and restores the default function so later types are not affected.
         */
        private static final RenderState.TransparencyState ADDITIVE = new RenderState.TransparencyState(
                "iceeramen_story_pose_additive",
                () -> {
                    RenderSystem.enableBlend();
                    RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
                },
                () -> {
                    RenderSystem.disableBlend();
                    RenderSystem.defaultBlendFunc();
                });
    }

    // ===================================================================
    //  Kind 2 - lightning coat on the right arm
    // ===================================================================

    private static void drawCoat(MatrixStack matrix, IRenderTypeBuffer buffer, Vector3d shoulder, Vector3d fist,
                                 float age, int seed, float weight) {
        Vector3d along = fist.func_178788_d(shoulder);
        double length = Math.sqrt(along.func_189985_c());
        // A shoulder and fist closer than 0.001 give no usable direction, so nothing is drawn
        // rather than dividing by a near-zero length.
        if (length < 0.001D) return;
        Vector3d direction = along.func_186678_a(1.0D / length);
        // The cuff tip lies 0.28 past the fist along the arm, so the coat also covers the hand.
        Vector3d cuffTip = fist.func_178787_e(direction.func_186678_a(0.28D));
        // The weight is clamped to 0..1 before it scales the alphas; at 0.5 the two sleeves get
        // alpha 30 and 55.
        float clamped = MathHelper.func_76131_a(weight, 0.0F, 1.0F);

        IVertexBuilder solid = buffer.getBuffer(GLOW);
        // Two nested sleeves: a colored body and a brighter core.
        float glowPulse = 0.85F + 0.15F * MathHelper.func_76126_a(age * 1.7F);
        // glowPulse swings between 0.7 and 1.0, so the outer sleeve's half-width runs from 0.14 to
        // 0.20 and the core's from 0.07 to 0.10.
        sleeve(matrix, solid, shoulder, cuffTip, 0.20F * glowPulse, 70, 160, 255, (int) (60 * clamped));
        sleeve(matrix, solid, shoulder, cuffTip, 0.10F * glowPulse, 170, 225, 255, (int) (110 * clamped));

        IVertexBuilder bolts = buffer.getBuffer(BOLTS);
        // side and up form a frame around the arm axis for placing the bolts. Crossing the axis
        // with world up gives zero for a vertical arm, so the x axis is used as a fallback.
        Vector3d side = direction.func_72431_c(new Vector3d(0.0D, 1.0D, 0.0D));
        if (side.func_189985_c() < 1.0E-6D) side = new Vector3d(1.0D, 0.0D, 0.0D);
        side = side.func_72432_b();
        Vector3d up = side.func_72431_c(direction).func_72432_b();
        // Three bolts winding around the arm axis, each with its own seed.
        for (int bolt = 0; bolt < 3; bolt++) {
            // 2.094 is about a third of a turn, so the three bolts sit 120 degrees apart and the
            // whole set turns 0.9 radians per tick of age.
            double spin = bolt * 2.094D + age * 0.9D;
            Vector3d radial = side.func_186678_a(Math.cos(spin) * 0.13D)
                    .func_178787_e(up.func_186678_a(Math.sin(spin) * 0.13D));
            // Each bolt starts 0.13 out from the shoulder and ends at the cuff tip on the opposite
            // side at 60 percent of that radius, so it crosses the arm. Seeds differ by 977 per
            // bolt.
            LayeredLightningGeometry.drawGappedBolt(matrix, bolts,
                    shoulder.func_178787_e(radial), cuffTip.func_178787_e(radial.func_186678_a(-0.6D)),
                    0.022F, seed + bolt * 977, 6, age, clamped,
                    LayeredLightningGeometry.TopologyClock.FINE);
        }
    }

    // ===================================================================
    //  Kinds 4 / 6 - chakra hammer or blade grown from the fist
    // ===================================================================

    private static void drawChakraBlade(MatrixStack matrix, IRenderTypeBuffer buffer, Vector3d shoulder, Vector3d fist,
                                        float age, boolean hammer, float visibility) {
        Vector3d along = fist.func_178788_d(shoulder);
        double length = Math.sqrt(along.func_189985_c());
        // Same short-arm guard as in drawCoat.
        if (length < 0.001D) return;
        Vector3d direction = along.func_186678_a(1.0D / length);
        IVertexBuilder solid = buffer.getBuffer(GLOW);

        float clamped = MathHelper.func_76131_a(visibility, 0.0F, 1.0F);
        // flicker runs between 0.8 and 1.0.
        float flicker = 0.9F + 0.1F * MathHelper.func_76126_a(age * 1.3F);
        if (!hammer) {
            // The blade grows to 4.6 blocks between ages 3 and 7.
            float grow = MathHelper.func_76131_a((age - 3.0F) / 4.0F, 0.0F, 1.0F);
            // Before age 3 grow is 0 and nothing is drawn; at age 5 grow is 0.5 and the tip sits
            // 2.3 blocks past the fist.
            if (grow <= 0.0F) return;
            Vector3d forwardTip = fist.func_178787_e(direction.func_186678_a(4.6D * grow));
            sleeve(matrix, solid, fist, forwardTip, 0.24F * flicker, 40, 110, 255, (int) (70 * clamped));
            sleeve(matrix, solid, fist, forwardTip, 0.11F * flicker, 140, 200, 255, (int) (150 * clamped));
            // The innermost core has a fixed half-width of 0.04 and does not flicker.
            sleeve(matrix, solid, fist, forwardTip, 0.040F, 235, 245, 255, (int) (200 * clamped));
            return;
        }

        // The hammer face swells between ages 2 and 10.
        float swell = MathHelper.func_76131_a((age - 2.0F) / 8.0F, 0.0F, 1.0F);
        // Before age 2 nothing is drawn; at age 6 swell is 0.5.
        if (swell <= 0.0F) return;
        // The handle runs a fixed 1.5 blocks from the fist whatever the swell.
        Vector3d end = fist.func_178787_e(direction.func_186678_a(1.5D));
        sleeve(matrix, solid, fist, end, 0.12F, 70, 150, 255, (int) (110 * clamped));
        Vector3d side = direction.func_72431_c(new Vector3d(0.0D, 1.0D, 0.0D));
        if (side.func_189985_c() < 1.0E-6D) side = new Vector3d(1.0D, 0.0D, 0.0D);
        side = side.func_72432_b();
        // face is perpendicular to both the handle and side, so the hammer head lies across the
        // handle.
        Vector3d face = side.func_72431_c(direction).func_72432_b();
        // With swell 1 and flicker 1 the head spans 1.5 across, 0.75 each way, with an outer
        // half-width of 0.48. The inner layers narrow to 62 and 22 percent of that.
        double broad = 0.75D * swell * flicker;
        double thick = 0.48D * swell * flicker;
        Vector3d faceRight = end.func_178787_e(face.func_186678_a(broad));
        Vector3d faceLeft = end.func_178788_d(face.func_186678_a(broad));
        sleeve(matrix, solid, faceRight, faceLeft, (float) thick, 40, 110, 255, (int) (90 * clamped));
        sleeve(matrix, solid, faceRight, faceLeft, (float) (thick * 0.62D), 110, 180, 255, (int) (130 * clamped));
        sleeve(matrix, solid, faceRight, faceLeft, (float) (thick * 0.22D), 230, 245, 255, (int) (170 * clamped));
    }

    // ===================================================================
    //  Kind 13 - smoke motes at the hand
    // ===================================================================

    private static void gauntletMotes(StoryKitPose.PoseEntity pose) {
        LivingEntity owner = pose.getOwnerEntity();
        float[] rig = pose.storyPoseRig(pose.field_70173_aa);
        // Smoke is emitted only on even ticks from age 4 on, once rig[0] reaches 0.5. Owners whose
        // func_82150_aj is true get none.
        if (owner == null || owner.func_82150_aj() || rig == null || rig[0] < 0.5F || pose.field_70173_aa < 4 || (pose.field_70173_aa & 1) != 0) return;
        Vector3d[] arm = armPoints(owner, rig, 1.0F);
        // One mote per qualifying tick, jittered up to 0.075 each way around the hand and drifting
        // upward at 0.01.
        pose.field_70170_p.func_195594_a(BoilVacuumSmokeParticle.clampedSmoke(0x50A878E0, 0.16F, 14, 60, 0.006F),
                arm[1].field_72450_a + (pose.field_70170_p.field_73012_v.nextDouble() - 0.5D) * 0.15D,
                arm[1].field_72448_b + (pose.field_70170_p.field_73012_v.nextDouble() - 0.5D) * 0.15D,
                arm[1].field_72449_c + (pose.field_70170_p.field_73012_v.nextDouble() - 0.5D) * 0.15D,
                0.0D, 0.01D, 0.0D);
    }

    /** Two crossed quads from start to end, narrowing and fading toward the end. */
    private static void sleeve(MatrixStack matrix, IVertexBuilder builder, Vector3d start, Vector3d end, float halfWidth,
                               int red, int green, int blue, int alpha) {
        // Layers whose alpha truncates to zero add no vertices at all, for example 60 times a
        // weight below one sixtieth.
        if (alpha <= 0) return;
        Vector3d direction = end.func_178788_d(start).func_72432_b();
        Vector3d side = direction.func_72431_c(new Vector3d(0.0D, 1.0D, 0.0D));
        // Same vertical-axis fallback as in the callers.
        if (side.func_189985_c() < 1.0E-6D) side = new Vector3d(1.0D, 0.0D, 0.0D);
        side = side.func_72432_b();
        Vector3d up = side.func_72431_c(direction).func_72432_b();
        // Quads are drawn in two perpendicular planes so the sleeve looks solid from any angle
        // around its axis.
        for (Vector3d plane : new Vector3d[] { side, up }) {
            Vector3d offset = plane.func_186678_a(halfWidth);
            MatrixStack.Entry entry = matrix.func_227866_c_();
            Matrix4f mat = entry.func_227870_a_();
            Matrix3f norm = entry.func_227872_b_();
            vertex(builder, mat, norm, start.func_178787_e(offset), 0.0F, 0.0F, red, green, blue, alpha);
            vertex(builder, mat, norm, start.func_178788_d(offset), 1.0F, 0.0F, red, green, blue, alpha);
            // The end edge is 60 percent of the start width and gets half the alpha by integer
            // division, so 55 becomes 27.
            vertex(builder, mat, norm, end.func_178788_d(offset.func_186678_a(0.6D)), 1.0F, 1.0F, red, green, blue, alpha / 2);
            vertex(builder, mat, norm, end.func_178787_e(offset.func_186678_a(0.6D)), 0.0F, 1.0F, red, green, blue, alpha / 2);
        }
    }

    private static void vertex(IVertexBuilder builder, Matrix4f matrix, Matrix3f normal, Vector3d pos, float u, float v,
                               int red, int green, int blue, int alpha) {
        // Alpha is clamped to 0..255 here but colors are not; every caller passes colors within
        // that range. Each vertex gets the same upward normal, no overlay and FULL_LIGHT.
        builder.func_227888_a_(matrix, (float) pos.field_72450_a, (float) pos.field_72448_b, (float) pos.field_72449_c)
                .func_225586_a_(red, green, blue, MathHelper.func_76125_a(alpha, 0, 255))
                .func_225583_a_(u, v)
                .func_227891_b_(OverlayTexture.field_229196_a_)
                .func_227886_a_(FULL_LIGHT)
                .func_227887_a_(normal, 0.0F, 1.0F, 0.0F)
                .func_181675_d();
    }
}
