/*
 * Client-side renderers for three effect entities, drawn from view-dependent primitives in one
 * translucent "air" buffer plus the fire helpers of GreatFireballCel. ModelRegisterHandler binds
 * each entity type to its renderer. The pose renderer follows the owner's animation rig to draw a
 * fist trail or a charge sphere between the hands. The fan renderer draws timed punch flames and a
 * final burst, and the tiger renderer switches from a flying head to a ground dome once its burst
 * age is reached. All geometry is expressed relative to the entity's interpolated position, so the
 * camera is moved into that frame before an Air context is built.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.mcreator.iceeramen.client.render.jutsu.StoryNpcPoseClientState;
import net.mcreator.iceeramen.systems.jutsu.MightGuyFx;
import net.mcreator.iceeramen.systems.jutsu.MightGuyTaijutsuMath;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderState;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.ClippingHelper;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.util.Direction;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ModelRegistryEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.client.registry.RenderingRegistry;

/**
 * Renderers for Might Guy's taijutsu effects, drawn with the Cel helpers (see {@link GreatFireballCel}):
 *  - the pose-linked fist blur and the Tiger's charge sphere;
 *  - the Peacock Fan punch flames and the final burst;
 *  - the Tiger's flying head and its landing dome with ground cracks.
 */
@OnlyIn(Dist.CLIENT)
public final class MightGuyFxRenderer
{
    /**
     * Holds only static renderers and helpers, so it is not instantiated.
     */
    private MightGuyFxRenderer() {}

    /**
     * The renderer classes are private, so registerModels is the only place in this file where
     * they are bound to their entity types.
     */
    public static final class ModelRegisterHandler
    {
        @SubscribeEvent
        @OnlyIn(Dist.CLIENT)
        public void registerModels(ModelRegistryEvent event)
        {
            // Each call pairs an entity type with a renderer constructor that receives the
            // renderer manager.
            RenderingRegistry.registerEntityRenderingHandler(MightGuyFx.POSE, PoseRender::new);
            RenderingRegistry.registerEntityRenderingHandler(MightGuyFx.PEACOCK_FAN, FanRender::new);
            RenderingRegistry.registerEntityRenderingHandler(MightGuyFx.TIGER, TigerRender::new);
        }
    }

    /** Client tick: registers the pose and keeps the owner's body yaw locked to its facing yaw. */
    public static void tickPose(MightGuyFx.PoseEntity pose)
    {
        // Does nothing unless the pose has a world that reports itself as remote, so a server-side
        // call is a no-op.
        if (pose == null || pose.field_70170_p == null || !pose.field_70170_p.field_72995_K) return;
        // Registration is repeated on every qualifying call, keyed by the owner's id.
        StoryNpcPoseClientState.register(pose.getOwnerId(), pose);
        LivingEntity owner = pose.getOwnerEntity();
        // The lock is released once the pose reports it is ending, and a missing owner is simply
        // skipped.
        if (owner != null && !pose.isEnding())
        {
            owner.field_70761_aq = owner.field_70177_z;
        }
    }

    // ----- shared air (heat-haze) pipeline -----

    /** Translucent buffer for the air shells, textured from the ramp. */
    private static final RenderType AIR = AirTypes.translucent("iceeramen_guy_air", GreatFireballCel.RAMP);
    /** Pale air colours plus the dark ink used for outlines and the face. */
    private static final int AIR_PALE = 0xDCEEFF;
    private static final int AIR_CORE = 0xF6FBFF;
    private static final int AIR_RIM = 0xB4D8FF;
    /**
     * OUTLINE_NAVY is only drawn through shell in outline mode, so it shows as the grazing
     * silhouette band; FACE_DARK serves the ear cones and face details.
     */
    private static final int OUTLINE_NAVY = 0x1E2E66;
    private static final int FACE_DARK = 0x18245A;
    private static final int GLINT = 0xFFFFFF;

    /**
     * The shared air context: camera-relative vertex emission into the translucent air buffer.
     */
    static final class Air
    {
        /**
         * Captured once from the stack top at construction, so later push or translate calls on
         * the stack do not move geometry emitted through this context; drawDome relies on this
         * when it pushes for the crack decal after building its Air.
         */
        final Matrix4f matrix;
        final IVertexBuilder builder;
        /**
         * Camera position in the same origin-relative frame as the emitted points; ribbon, shell,
         * cone and billboardRing all measure toward it.
         */
        final Vector3d cam;
        /**
         * Every vertex samples the ramp at column 0.5 and the row from rowV(6), so colour varies
         * only through the vertex colour.
         */
        final float texV;

        Air(MatrixStack stack, IRenderTypeBuffer buffers, Vector3d cam)
        {
            this.matrix = stack.func_227866_c_().func_227870_a_();
            this.builder = buffers.getBuffer(AIR);
            this.cam = cam;
            this.texV = GreatFireballCel.rowV(6);
        }

        /**
         * Unpacks rgb as 0xRRGGBB, so AIR_PALE 0xDCEEFF gives 220, 238, 255. Alpha is clamped to
         * 0..255 so interpolated or scaled alphas that overshoot or go negative stay valid.
         * Position, colour, texture and end must follow the vertex format of AIR.
         */
        void vertex(double x, double y, double z, int rgb, int alpha)
        {
            builder.func_227888_a_(matrix, (float) x, (float) y, (float) z)
                   .func_225586_a_(rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255, MathHelper.func_76125_a(alpha, 0, 255))
                   .func_225583_a_(0.5f, texV)
                   .func_181675_d();
        }

        /**
         * Emits the corners in the given order; AIR draws in quad mode, so callers must list
         * corners around the outline, not crosswise.
         */
        void quad(Vector3d a, Vector3d b, Vector3d c, Vector3d d, int rgb, int alpha)
        {
            vertex(a.field_72450_a, a.field_72448_b, a.field_72449_c, rgb, alpha);
            vertex(b.field_72450_a, b.field_72448_b, b.field_72449_c, rgb, alpha);
            vertex(c.field_72450_a, c.field_72448_b, c.field_72449_c, rgb, alpha);
            vertex(d.field_72450_a, d.field_72448_b, d.field_72449_c, rgb, alpha);
        }

        /**
         * Repeats the last corner to make a degenerate quad, which is how a triangle is drawn in a
         * quad-mode buffer.
         */
        void tri(Vector3d a, Vector3d b, Vector3d c, int rgb, int alpha)
        {
            quad(a, b, c, c, rgb, alpha);
        }

        /** A camera-facing tapered ribbon along polyline points, width {@code w0 → w1}, fading in alpha. */
        void ribbon(Vector3d[] points, double w0, double w1, int rgb, int a0, int a1)
        {
            // Each consecutive pair of points becomes one quad, so n points give n-1 quads and
            // fewer than two draw nothing. Widths are half-widths: the quad spans ±w around the
            // line. With 7 points, w0 0.15 and w1 0.02, segment 3 starts at t 0.5 with half-width
            // 0.085 and alpha halfway from a0 to a1.
            for (int i = 0; i + 1 < points.length; i++)
            {
                Vector3d p = points[i];
                Vector3d q = points[i + 1];
                Vector3d along = q.func_178788_d(p);
                // Zero-length segments, such as a trail sample that did not move, have no
                // direction and are skipped.
                if (along.func_189985_c() < 1.0E-8) continue;
                Vector3d toCam = cam.func_178788_d(p.func_178787_e(q).func_186678_a(0.5));
                // Side is perpendicular to both the segment and the line from its midpoint to the
                // camera, so the strip faces the viewer. It vanishes when the camera looks
                // straight along the segment, and that segment is then skipped.
                Vector3d side = along.func_72431_c(toCam);
                if (side.func_189985_c() < 1.0E-8) continue;
                side = side.func_72432_b();
                double t0 = (double) i / (points.length - 1);
                double t1 = (double) (i + 1) / (points.length - 1);
                double wa = w0 + (w1 - w0) * t0;
                double wb = w0 + (w1 - w0) * t1;
                // Alphas are truncated to int after interpolation; vertex clamps them later.
                int aa = (int) (a0 + (a1 - a0) * t0);
                int ab = (int) (a0 + (a1 - a0) * t1);
                vertex(p.field_72450_a - side.field_72450_a * wa, p.field_72448_b - side.field_72448_b * wa,
                       p.field_72449_c - side.field_72449_c * wa, rgb, aa);
                vertex(p.field_72450_a + side.field_72450_a * wa, p.field_72448_b + side.field_72448_b * wa,
                       p.field_72449_c + side.field_72449_c * wa, rgb, aa);
                vertex(q.field_72450_a + side.field_72450_a * wb, q.field_72448_b + side.field_72448_b * wb,
                       q.field_72449_c + side.field_72449_c * wb, rgb, ab);
                vertex(q.field_72450_a - side.field_72450_a * wb, q.field_72448_b - side.field_72448_b * wb,
                       q.field_72449_c - side.field_72449_c * wb, rgb, ab);
            }
        }

        /**
         * A soft ellipsoid: alpha rises toward grazing angles, or — when {@code outline} — only the
         * grazing band is drawn, as an outline.
         */
        void shell(Vector3d c, Vector3d f, Vector3d r, Vector3d u, double af, double ar, double au,
                   int lat, int lon, int rgb, int base, int rim, boolean outline)
        {
            // Holds the previous latitude row and its alphas. Each new row is joined to it by lon
            // quads, so lat+1 rows of points give lat bands.
            Vector3d[] ring = null;
            int[] ringAlpha = null;
            for (int i = 0; i <= lat; i++)
            {
                // phi runs 0..π along the f axis and theta 0..2π around it; the last column
                // repeats the first angle, closing the seam without wrap-around indexing. The phi
                // 0 and π rows each collapse to a single pole point, so their quads become
                // triangles.
                double phi = Math.PI * i / lat;
                Vector3d[] row = new Vector3d[lon + 1];
                int[] rowAlpha = new int[lon + 1];
                for (int j = 0; j <= lon; j++)
                {
                    double theta = 2.0 * Math.PI * j / lon;
                    double x = Math.cos(phi);
                    double y = Math.sin(phi) * Math.cos(theta);
                    double z = Math.sin(phi) * Math.sin(theta);
                    Vector3d p = c.func_178787_e(f.func_186678_a(x * af)).func_178787_e(r.func_186678_a(y * ar))
                                  .func_178787_e(u.func_186678_a(z * au));
                    // Dividing the coordinates by the semi-axes gives the gradient direction of
                    // the ellipsoid surface; for a sphere with af = ar = au it is just the radial
                    // direction.
                    Vector3d n = f.func_186678_a(x / af).func_178787_e(r.func_186678_a(y / ar))
                                  .func_178787_e(u.func_186678_a(z / au)).func_72432_b();
                    Vector3d view = cam.func_178788_d(p).func_72432_b();
                    // The absolute value makes back-facing points grade like front-facing ones, so
                    // both halves of the translucent shell fade the same way.
                    double facing = Math.abs(n.func_72430_b(view));
                    double graze = 1.0 - facing;
                    int alpha;
                    if (outline)
                    {
                        // Outline mode is a smoothstep of graze over 0.78..0.92: below 0.78 alpha
                        // is 0, at 0.85 s is 0.5 and alpha is half of rim, and from 0.92 up it is
                        // rim. The base argument is ignored here.
                        double s = MathHelper.func_151237_a((graze - 0.78) / 0.14, 0.0, 1.0);
                        alpha = (int) (rim * s * s * (3.0 - 2.0 * s));
                    }
                    else
                    {
                        // Body mode rises quadratically from base when face-on to rim at grazing;
                        // with base 30, rim 150 and graze 0.5 the alpha is 30 + 120·0.25 = 60.
                        alpha = (int) (base + (rim - base) * graze * graze);
                    }
                    row[j] = p;
                    rowAlpha[j] = alpha;
                }
                // Skipped for the first row, which has no predecessor.
                if (ring != null) for (int j = 0; j < lon; j++)
                {
                    vertex(ring[j].field_72450_a, ring[j].field_72448_b, ring[j].field_72449_c, rgb, ringAlpha[j]);
                    vertex(ring[j + 1].field_72450_a, ring[j + 1].field_72448_b, ring[j + 1].field_72449_c, rgb, ringAlpha[j + 1]);
                    vertex(row[j + 1].field_72450_a, row[j + 1].field_72448_b, row[j + 1].field_72449_c, rgb, rowAlpha[j + 1]);
                    vertex(row[j].field_72450_a, row[j].field_72448_b, row[j].field_72449_c, rgb, rowAlpha[j]);
                }
                ring = row;
                ringAlpha = rowAlpha;
            }
        }

        /** A cone from {@code base} along {@code axis}, one triangle per segment, alpha rising toward grazing angles. */
        void cone(Vector3d base, Vector3d axis, double radius, double height, int segments, int rgb, int baseAlpha, int rim)
        {
            // Builds two unit vectors perpendicular to the axis, seeding with x instead of y when
            // the axis is near vertical so the cross product does not collapse.
            Vector3d a = axis.func_72432_b();
            Vector3d side = Math.abs(a.field_72448_b) > 0.9 ? new Vector3d(1, 0, 0) : new Vector3d(0, 1, 0);
            Vector3d s1 = a.func_72431_c(side).func_72432_b();
            Vector3d s2 = a.func_72431_c(s1).func_72432_b();
            Vector3d tip = base.func_178787_e(a.func_186678_a(height));
            for (int k = 0; k < segments; k++)
            {
                double t0 = 2.0 * Math.PI * k / segments;
                double t1 = 2.0 * Math.PI * (k + 1) / segments;
                Vector3d p0 = base.func_178787_e(s1.func_186678_a(Math.cos(t0) * radius)).func_178787_e(s2.func_186678_a(Math.sin(t0) * radius));
                Vector3d p1 = base.func_178787_e(s1.func_186678_a(Math.cos(t1) * radius)).func_178787_e(s2.func_186678_a(Math.sin(t1) * radius));
                Vector3d n = s1.func_186678_a(Math.cos((t0 + t1) * 0.5)).func_178787_e(s2.func_186678_a(Math.sin((t0 + t1) * 0.5))).func_72432_b();
                // Uses the segment's radial midpoint direction as its normal, ignoring the slant
                // toward the tip, and the alpha grows linearly with graze rather than with its
                // square as in shell.
                double graze = 1.0 - Math.abs(n.func_72430_b(cam.func_178788_d(p0).func_72432_b()));
                int alpha = (int) (baseAlpha + (rim - baseAlpha) * graze);
                // No base cap is drawn; each segment is one triangle up to the shared tip.
                tri(p0, p1, tip, rgb, alpha);
            }
        }

        /** A camera-facing annulus. */
        void billboardRing(Vector3d c, double radius, double half, int segments, int rgb, int alpha)
        {
            // f points from the centre toward the camera, so the ring's plane is perpendicular to
            // the view line.
            Vector3d f = cam.func_178788_d(c).func_72432_b();
            Vector3d right = f.func_72431_c(new Vector3d(0, 1, 0));
            // When the camera is straight above or below the centre, f crossed with world up is
            // near zero, so x is used as right instead.
            right = right.func_189985_c() < 1.0E-6 ? new Vector3d(1, 0, 0) : right.func_72432_b();
            Vector3d up = right.func_72431_c(f).func_72432_b();
            for (int k = 0; k < segments; k++)
            {
                double t0 = 2.0 * Math.PI * k / segments;
                double t1 = 2.0 * Math.PI * (k + 1) / segments;
                Vector3d d0 = right.func_186678_a(Math.cos(t0)).func_178787_e(up.func_186678_a(Math.sin(t0)));
                Vector3d d1 = right.func_186678_a(Math.cos(t1)).func_178787_e(up.func_186678_a(Math.sin(t1)));
                // Each segment is one quad from radius-half to radius+half, so half is half the
                // band width.
                quad(c.func_178787_e(d0.func_186678_a(radius - half)), c.func_178787_e(d0.func_186678_a(radius + half)),
                     c.func_178787_e(d1.func_186678_a(radius + half)), c.func_178787_e(d1.func_186678_a(radius - half)),
                     rgb, alpha);
            }
        }
    }

    /**
     * World position of the active render camera; callers subtract the entity origin to bring it
     * into the frame the geometry uses.
     */
    static Vector3d camera()
    {
        return Minecraft.func_71410_x().field_71460_t.func_215316_n().func_216785_c();
    }

    /**
     * Detail level by distance; the callers here give tier 0 the most segments and use less detail
     * as the tier rises.
     */
    static int tier(double distance)
    {
        return GreatFireballCel.tierFor(distance);
    }

    // ===================== pose-linked effects =====================

    private static final class PoseRender extends EntityRenderer<MightGuyFx.PoseEntity>
    {
        /**
         * Shadow size 0, so these effect entities cast no shadow.
         */
        PoseRender(EntityRendererManager manager)
        {
            super(manager);
            this.field_76989_e = 0.0F;
        }

        @Override
        public boolean func_225626_a_(MightGuyFx.PoseEntity entity, ClippingHelper camera, double x, double y, double z)
        {
            return true; // never culled
        }

        @Override
        public void func_225623_a_(MightGuyFx.PoseEntity pose, float yaw, float partialTicks,
                                   MatrixStack stack, IRenderTypeBuffer buffers, int light)
        {
            // Nothing is drawn for a missing or invisible owner, since all geometry hangs off the
            // owner's hands.
            LivingEntity owner = pose.getOwnerEntity();
            if (owner == null || owner.func_82150_aj()) return;
            // age includes partialTicks so the rig and all time-based motion advance smoothly
            // between ticks.
            float age = pose.field_70173_aa + partialTicks;
            float[] rig = pose.storyPoseRig(age);
            // A null rig, or one whose first value is below 0.05, skips the frame.
            if (rig == null || rig[0] < 0.05F) return;

            int id = pose.getGuyPose();
            Vector3d origin = lerp(pose, partialTicks);

            // Pose ids select the effect: 9 and 10 draw the fist blur, with 10 as the single final
            // fist; 12 and 13 draw the charge, and 14 draws it only for its first 4 ticks of pose
            // age, because && binds tighter than ||. Any other id draws nothing.
            if (id == 9 || id == 10)
            {
                fistBlur(pose, owner, age, partialTicks, origin, stack, buffers, id == 10);
            }
            else if (id == 12 || id == 13 || id == 14 && pose.poseAge(age) < 4.0F)
            {
                tigerCharge(pose, owner, rig, age, partialTicks, origin, stack, buffers);
            }
        }

        @Override
        public ResourceLocation func_110775_a(MightGuyFx.PoseEntity entity)
        {
            return GreatFireballCel.RAMP;
        }
    }

    /**
     * Interpolates from the last tick's position to the current one, so partialTicks 0.25 lies a
     * quarter of the way along.
     */
    static Vector3d lerp(Entity entity, float partialTicks)
    {
        return new Vector3d(
                MathHelper.func_219803_d(partialTicks, entity.field_70142_S, entity.func_226277_ct_()),
                MathHelper.func_219803_d(partialTicks, entity.field_70137_T, entity.func_226278_cu_()),
                MathHelper.func_219803_d(partialTicks, entity.field_70136_U, entity.func_226281_cx_()));
    }

    /**
     * Maps a rig hand offset to world space. MightGuyTaijutsuMath.hand gives right, up and forward
     * offsets, which are scaled by owner height over 1.8 and rotated by the interpolated body yaw.
     * With yaw 0, forward is +z and right is -x.
     */
    static Vector3d hand(LivingEntity owner, float[] rig, int side, float partialTicks)
    {
        double scale = owner.func_213302_cg() / 1.8;
        float yaw = MathHelper.func_219805_h(partialTicks, owner.field_70760_ar, owner.field_70761_aq);
        double rad = Math.toRadians(yaw);
        Vector3d forward = new Vector3d(-Math.sin(rad), 0, Math.cos(rad));
        Vector3d right = new Vector3d(-Math.cos(rad), 0, -Math.sin(rad));
        double[] h = MightGuyTaijutsuMath.hand(rig, side);
        return lerp(owner, partialTicks).func_178787_e(right.func_186678_a(h[0] * scale))
                                       .func_72441_c(0.0, h[1] * scale, 0.0)
                                       .func_178787_e(forward.func_186678_a(h[2] * scale));
    }

    /**
     * The fist blur: a trail of each fist's recent positions drawn as air ribbons, with a fire
     * tongue at the fist. With {@code last} only the first fist is drawn, wider and longer.
     */
    private static void fistBlur(MightGuyFx.PoseEntity pose, LivingEntity owner, float age,
                                 float partialTicks, Vector3d origin, MatrixStack stack,
                                 IRenderTypeBuffer buffers, boolean last)
    {
        // The camera and every trail point are made relative to the pose origin, matching the
        // stack the renderer was given.
        Vector3d cam = camera().func_178788_d(origin);
        // Trail polylines per fist: head plus samples at increasing past ages.
        int samples = 7;
        Vector3d[][] trails = new Vector3d[2][samples];
        for (int s = 0; s < 2; s++)
        {
            int side = s == 0 ? 1 : -1;
            for (int i = 0; i < samples; i++)
            {
                // Sample i looks back i·0.33 ticks, or i·0.25 for the final fist, so the 7 samples
                // cover 1.98 or 1.5 ticks. Ages clamp at 0, and a null past rig is replaced by the
                // current one. Only the rig is sampled in the past while the owner's position and
                // yaw are current, so the trail follows arm motion relative to the body.
                float back = i * (last ? 0.25F : 0.33F);
                float[] rig = pose.storyPoseRig(Math.max(0.0F, age - back));
                if (rig == null) rig = pose.storyPoseRig(age);
                trails[s][i] = hand(owner, rig, side, partialTicks).func_178788_d(origin);
            }
        }
        // All air geometry is emitted before the solid buffer is requested below; with a batching
        // buffer source, fetching another render type can end the previous builder.
        Air air = new Air(stack, buffers, cam);
        for (int s = 0; s < 2; s++)
        {
            if (last && s == 1) continue;
            // Two passes per fist, a wide warm ribbon and then a narrower white core; both taper
            // and fade to alpha 0 at the oldest sample. With last set only side 1 (s == 0) is
            // drawn.
            air.ribbon(trails[s], last ? 0.2 : 0.15, 0.02, 0xFFF0C8, 200, 0);
            air.ribbon(trails[s], last ? 0.1 : 0.07, 0.01, 0xFFFFFF, 230, 0);
        }
        // Fire tongues curling up around each fist.
        GreatFireballCel.Ctx c = new GreatFireballCel.Ctx(stack.func_227866_c_().func_227870_a_(),
                 cam.field_72450_a, cam.field_72448_b, cam.field_72449_c, 0, 1.0F);
        c.b = buffers.getBuffer(GreatFireballCel.SOLID);
        for (int s = 0; s < 2; s++)
        {
            if (last && s == 1) continue;
            // Index 0 is the current fist position, and index 2 gives its travel over two samples.
            Vector3d fist = trails[s][0];
            Vector3d motion = trails[s][0].func_178788_d(trails[s][2]);
            // The tongue leans against the fist's motion with an upward bias of 0.6 before
            // normalising; a still fist gets straight up.
            Vector3d up = motion.func_189985_c() < 1.0E-6 ? new Vector3d(0, 1, 0)
                    : motion.func_72432_b().func_186678_a(-1.0).func_72441_c(0, 0.6, 0).func_72432_b();
            double[] f = GreatFireballCel.toward(c, fist.field_72450_a, fist.field_72448_b, fist.field_72449_c);
            double[] u = {up.field_72450_a, up.field_72448_b, up.field_72449_c};
            // side is u × f, normalised, giving the tongue's width axis.
            double[] side = GreatFireballCel.normalize(
                    u[1] * f[2] - u[2] * f[1], u[2] * f[0] - u[0] * f[2], u[0] * f[1] - u[1] * f[0]);
            // Flicker scales the tongue height between 0.7 and 1.0, out of phase between the two
            // fists.
            double flicker = 0.85 + 0.15 * Math.sin(age * 1.7 + s * 2.0);
            GreatFireballCel.tongue(c, fist.field_72450_a, fist.field_72448_b, fist.field_72449_c, u, side, f,
                    (last ? 0.5 : 0.3) * flicker, 0.07, 0.35 * Math.sin(age * 0.8 + s),
                    0xFF7A1A, 0xFFC836);
        }
    }

    /**
     * The Tiger's charge sphere between the palms: air body, outline, pale core, spinning white arcs
     * and two camera-facing rings — growing over poses 12 and 13, fading out in pose 14.
     */
    private static void tigerCharge(MightGuyFx.PoseEntity pose, LivingEntity owner, float[] rig, float age,
                                    float partialTicks, Vector3d origin, MatrixStack stack,
                                    IRenderTypeBuffer buffers)
    {
        // Centre between the hands, nudged forward.
        Vector3d right = hand(owner, rig, 1, partialTicks);
        // Centre is the midpoint of the two hands, made origin-relative and then pushed 0.18 along
        // the horizontal body facing.
        Vector3d left = hand(owner, rig, -1, partialTicks);
        Vector3d centre = right.func_178787_e(left).func_186678_a(0.5).func_178788_d(origin);
        float yaw = MathHelper.func_219805_h(partialTicks, owner.field_70760_ar, owner.field_70761_aq);
        Vector3d forward = Vector3d.func_189986_a(0.0F, yaw);
        centre = centre.func_178787_e(forward.func_186678_a(0.18));

        float since = pose.poseAge(age);
        int id = pose.getGuyPose();
        float charge; // grows over the wind-up variants, decays after a release
        // Charge rises from 0.15 to 0.55 over the first 10 ticks of pose 12 and from 0.55 to 1.0
        // over pose 13, so the two poses join at 0.55; any other id, here 14, falls from 1 to 0
        // over 4 ticks. Five ticks into pose 13 charge is 0.775.
        if (id == 12) charge = 0.15F + 0.4F * MathHelper.func_76131_a(since / 10.0F, 0F, 1F);
        else if (id == 13) charge = 0.55F + 0.45F * MathHelper.func_76131_a(since / 10.0F, 0F, 1F);
        else charge = 1.0F - MathHelper.func_76131_a(since / 4.0F, 0F, 1F);
        // Ends the draw once the release has nearly faded, about 3.92 ticks into pose 14.
        if (charge <= 0.02F) return;

        Vector3d cam = camera().func_178788_d(origin);
        Air air = new Air(stack, buffers, cam);
        Vector3d up = new Vector3d(0, 1, 0);
        // side is forward × up, horizontal and perpendicular to the facing; forward, side and up
        // are the sphere's axes.
        Vector3d side = forward.func_72431_c(up).func_72432_b();
        // The radius goes from 0.18 at charge 0.15 to 0.52 at full charge, breathing by ±5 %.
        double radius = (0.12 + 0.4 * charge) * (1.0 + 0.05 * Math.sin(age * 2.3));

        // body + solid grazing outline + pale core.
        air.shell(centre, forward, side, up, radius, radius, radius, 8, 14, AIR_PALE, 30, 150, false);
        // The outline shell is 4 % larger than the body, so its grazing band sits just outside the
        // body's edge.
        air.shell(centre, forward, side, up, radius * 1.04, radius * 1.04, radius * 1.04, 8, 14,
                  OUTLINE_NAVY, 0, 150, true);
        // The core at half radius has a higher base alpha, so the centre reads brighter even
        // face-on.
        air.shell(centre, forward, side, up, radius * 0.5, radius * 0.5, radius * 0.5, 6, 10,
                  AIR_CORE, 120, 200, false);

        // White arcs circling the sphere at different tilts.
        for (int k = 0; k < 4; k++)
        {
            // The 4 arc planes are tilted by about 0.40, 1.19, 1.97 and 2.76 rad between up and
            // side, and each also contains forward.
            double tilt = k * Math.PI / 4.0 + 0.4;
            Vector3d a1 = up.func_186678_a(Math.cos(tilt)).func_178787_e(side.func_186678_a(Math.sin(tilt)));
            Vector3d a2 = forward;
            Vector3d[] arc = new Vector3d[8];
            // Arcs spin at 0.9 to 1.35 rad per tick, sit at 1.35 to 1.8 times the sphere radius,
            // and each covers 7·0.28 = 1.96 rad.
            double spin = age * (0.9 + 0.15 * k) + k * 1.7;
            double r = radius * (1.35 + 0.15 * k);
            for (int i = 0; i < arc.length; i++)
            {
                double t = spin + i * 0.28;
                arc[i] = centre.func_178787_e(a1.func_186678_a(Math.cos(t) * r)).func_178787_e(a2.func_186678_a(Math.sin(t) * r));
            }
            // Width and alpha scale with charge, so the arcs thin and fade as the charge drops.
            air.ribbon(arc, 0.035 * charge + 0.010, 0.005, 0xFFFFFF, (int) (200 * charge), 0);
        }

        // Two faint camera-facing rings around the sphere.
        double bend = 0.9 + 0.6 * charge + 0.1 * Math.sin(age * 0.7);
        // Ring radius grows with charge, about 1.5 at full charge before the ±0.1 wobble; the
        // outer ring is 1.45 times larger and fainter.
        air.billboardRing(centre, bend, 0.03, 28, AIR_RIM, (int) (70 * charge));
        air.billboardRing(centre, bend * 1.45, 0.02, 32, AIR_RIM, (int) (40 * charge));
    }

    // ===================== Peacock Fan projectiles + final burst =====================

    private static final class FanRender extends EntityRenderer<MightGuyFx.PeacockFanEntity>
    {
        FanRender(EntityRendererManager manager)
        {
            super(manager);
            this.field_76989_e = 0.0F;
        }

        @Override
        public boolean func_225626_a_(MightGuyFx.PeacockFanEntity entity, ClippingHelper camera, double x, double y, double z)
        {
            // Only distance is checked: the squared distance to the camera is tested against the
            // entity's render range, and the frustum is not consulted.
            return entity.func_70112_a(entity.func_70092_e(x, y, z));
        }

        @Override
        public void func_225623_a_(MightGuyFx.PeacockFanEntity fan, float yaw, float partialTicks,
                                   MatrixStack stack, IRenderTypeBuffer buffers, int light)
        {
            float age = fan.field_70173_aa + partialTicks;
            Vector3d origin = lerp(fan, partialTicks);
            Vector3d cam = camera().func_178788_d(origin);
            // The origin-relative camera distance picks the detail tier passed to the flame
            // helpers.
            int tier = tier(cam.func_72433_c());
            // Fan geometry follows the fan's own yaw, not the camera; right is forward × up.
            Vector3d forward = Vector3d.func_189986_a(0.0F, fan.getFanYaw());
            Vector3d up = new Vector3d(0, 1, 0);
            Vector3d right = forward.func_72431_c(up).func_72432_b();
            // The seed comes from the entity id, so each punch's jitter stays the same for this
            // fan from frame to frame and differs between fans.
            int seed = fan.func_145782_y() * 7919;
            // A negative broken age means the fan was not broken.
            int broken = fan.getBrokenAge();

            GreatFireballCel.Ctx c = new GreatFireballCel.Ctx(stack.func_227866_c_().func_227870_a_(),
                     cam.field_72450_a, cam.field_72448_b, cam.field_72449_c, tier, 1.0F);
            c.b = buffers.getBuffer(GreatFireballCel.SOLID);

            // Flame tongues for each punch, fanned out and growing with its age; punches after a break are skipped.
            Vector3d tail = forward.func_186678_a(0.35);
            // Each of the 24 punches is drawn only during the 11 ticks after its punch age. The
            // break skips every later k too, once one punch falls after the break age, so the
            // cutoff relies on fanPunchAge growing with k.
            for (int k = 0; k < 24; k++)
            {
                float punch = MightGuyTaijutsuMath.fanPunchAge(k);
                if (broken >= 0 && punch > broken) break;
                float since = age - punch;
                if (since < 0 || since >= 11.0F) continue;
                float grow = MightGuyTaijutsuMath.flameScale(since);
                // Farther tiers draw 2 feathers per punch instead of 3.
                int feathers = tier >= 2 ? 2 : 3;
                for (int f = 0; f < feathers; f++)
                {
                    float jitter = GreatFireballCel.hash01(seed, k, 11 + f);
                    // The feather direction combines a fan angle in the up/right plane with a 0.45
                    // forward lean, normalised; its base sits 0.8 of the reach out from a point
                    // 0.35 ahead.
                    double angle = Math.toRadians(MightGuyTaijutsuMath.fanAngle(k, f, jitter));
                    Vector3d dir = up.func_186678_a(Math.cos(angle))
                            .func_178787_e(right.func_186678_a(Math.sin(angle)))
                            .func_178787_e(forward.func_186678_a(0.45)).func_72432_b();
                    double reach = MightGuyTaijutsuMath.flameReach(since, jitter);
                    Vector3d base = tail.func_178787_e(dir.func_186678_a(reach * 0.8));
                    // Height and half-width vary per punch and feather through separate hash
                    // salts, 21+f and 31+f, and both scale with the growth curve.
                    double height = (0.75 + 0.55 * GreatFireballCel.hash01(seed, k, 21 + f)) * grow;
                    double half = (0.16 + 0.08 * GreatFireballCel.hash01(seed, k, 31 + f)) * grow;
                    // Camera-relative basis for the ribbon half-axis.
                    double[] fc = GreatFireballCel.toward(c, base.field_72450_a, base.field_72448_b, base.field_72449_c);
                    double[] u = {dir.field_72450_a, dir.field_72448_b, dir.field_72449_c};
                    double[] side = GreatFireballCel.normalize(
                            u[1] * fc[2] - u[2] * fc[1], u[2] * fc[0] - u[0] * fc[2], u[0] * fc[1] - u[1] * fc[0]);
                    double sway = 0.45 * Math.sin(since * 0.6 + k + f * 2.1);
                    // Flames younger than 4 ticks use hotter colours.
                    boolean young = since < 4.0F;
                    GreatFireballCel.tongue(c, base.field_72450_a, base.field_72448_b, base.field_72449_c, u, side, fc,
                            height, half, sway, young ? 0xFF7A1A : 0xE2401A, young ? 0xFFF0A8 : 0xFFC836);
                }
                // Short starburst at each punch's hit point.
                if (since < 1.6F)
                {
                    // The starburst shrinks from 0.44 at the punch to 0.12 at 1.6 ticks; at 0.8
                    // ticks it is 0.28.
                    double s = 0.32 * (1.0 - since / 1.6) + 0.12;
                    // The hit point sits 0.35 behind the origin along the fan, offset sideways and
                    // vertically by seeded hashes per punch.
                    Vector3d hit = forward.func_186678_a(-0.35).func_178787_e(
                            right.func_186678_a((GreatFireballCel.hash01(seed, k, 41) - 0.5) * 0.5))
                            .func_72441_c(0, (GreatFireballCel.hash01(seed, k, 42) - 0.5) * 0.6, 0);
                    GreatFireballCel.starburst(c, hit.field_72450_a, hit.field_72448_b, hit.field_72449_c,
                            s, s * 0.4, 6, 0xFFFDF0, 0xFF7A1A, seed + k);
                }
            }

            // Final burst, unless the fan broke before the final punch.
            float finalAge = MightGuyTaijutsuMath.fanFinalAge();
            // The burst is drawn only when the fan is unbroken or broke at or after the final
            // punch age. Before that age since is negative, and finalBurst returns early whenever
            // the scale is 0.01 or less.
            if (broken < 0 || broken >= finalAge)
            {
                finalBurst(c, age - finalAge, forward, right, up, seed, tier);
            }
        }

        @Override
        public ResourceLocation func_110775_a(MightGuyFx.PeacockFanEntity entity)
        {
            return GreatFireballCel.RAMP;
        }
    }

    /** The layered burst after the final punch: mass, blobs, ring of tongues, starburst. */
    private static void finalBurst(GreatFireballCel.Ctx c, float since, Vector3d forward, Vector3d right,
                                   Vector3d up, int seed, int tier)
    {
        float scale = MightGuyTaijutsuMath.finalBurstScale(since);
        if (scale <= 0.01F) return;
        // Blob mesh detail drops with tier: 8×12, then 6×9, then 5×7.
        int lat = tier == 0 ? 8 : tier == 1 ? 6 : 5, lon = tier == 0 ? 12 : tier == 1 ? 9 : 7;
        // The burst centre drifts forward from 0.3 to 1.2 as the scale goes from 0 to 1.
        Vector3d centre = forward.func_186678_a(0.3 + 0.9 * scale);
        c.mass(centre.field_72450_a, centre.field_72448_b, centre.field_72449_c, 0.55F,
                 centre.field_72448_b - 1.0, 2.0);
        // A core blob plus six around it.
        for (int i = 0; i < 7; i++)
        {
            // i == 0 is the core: spread 0 puts it at the centre with radius 0.85·scale. The other
            // six sit on a jittered ring in the right/up plane, 0.55 plus a hashed share of 0.25
            // out, and are pushed forward by a hashed amount.
            double a = 2.0 * Math.PI * (i + GreatFireballCel.hash01(seed, i, 51)) / 7;
            double spread = i == 0 ? 0.0 : 0.55 + 0.25 * GreatFireballCel.hash01(seed, i, 52);
            Vector3d p = centre.func_178787_e(right.func_186678_a(Math.cos(a) * spread * scale))
                    .func_178787_e(up.func_186678_a(Math.sin(a) * spread * scale))
                    .func_178787_e(forward.func_186678_a(0.3 * GreatFireballCel.hash01(seed, i, 53) * scale));
            double radius = (i == 0 ? 0.85 : 0.45 + 0.25 * GreatFireballCel.hash01(seed, i, 54)) * scale;
            GreatFireballCel.Blob blob = GreatFireballCel.buildBlob(lat, lon, p.field_72450_a, p.field_72448_b,
                    p.field_72449_c, radius, 1.0, 0.18, since * 0.35 + i, Double.NaN);
            GreatFireballCel.drawBlob(c, blob, 1, 1, 0.0F, 0xFFFFFF, 0x3A0A14, 1.0F);
        }
        // Ring of tongues pointing outward and forward.
        int tongues = tier >= 2 ? 8 : 12;
        // Uses 8 tongues at far tiers and 12 otherwise, evenly spaced and rotated by seed·0.01 so
        // fans differ; each points outward with a 0.6 forward lean and starts 0.7·scale from the
        // centre.
        for (int i = 0; i < tongues; i++)
        {
            double a = 2.0 * Math.PI * i / tongues + seed * 0.01;
            Vector3d dir = right.func_186678_a(Math.cos(a)).func_178787_e(up.func_186678_a(Math.sin(a)))
                    .func_178787_e(forward.func_186678_a(0.6)).func_72432_b();
            Vector3d base = centre.func_178787_e(dir.func_186678_a(0.7 * scale));
            double[] f = GreatFireballCel.toward(c, base.field_72450_a, base.field_72448_b, base.field_72449_c);
            double[] u = {dir.field_72450_a, dir.field_72448_b, dir.field_72449_c};
            double[] side = GreatFireballCel.normalize(
                    u[1] * f[2] - u[2] * f[1], u[2] * f[0] - u[0] * f[2], u[0] * f[1] - u[1] * f[0]);
            GreatFireballCel.tongue(c, base.field_72450_a, base.field_72448_b, base.field_72449_c, u, side, f,
                    (1.0 + 0.6 * GreatFireballCel.hash01(seed, i, 61)) * scale, 0.22 * scale,
                    0.4 * Math.sin(since * 0.5 + i), 0xFF7A1A, 0xFFC836);
        }
        // The final starburst lasts 3 ticks, shrinking from 1.8 to 0.4; at 1.5 ticks it is 1.1.
        if (since < 3.0F)
        {
            double s = 1.4 * (1.0 - since / 3.0) + 0.4;
            GreatFireballCel.starburst(c, centre.field_72450_a, centre.field_72448_b, centre.field_72449_c,
                    s, s * 0.35, 9, 0xFFFDF0, 0xFFAA28, seed + 99);
        }
    }

    // ===================== the Tiger (projectile head + landing dome) =====================

    private static final class TigerRender extends EntityRenderer<MightGuyFx.TigerEntity>
    {
        TigerRender(EntityRendererManager manager)
        {
            super(manager);
            this.field_76989_e = 0.0F;
        }

        @Override
        public boolean func_225626_a_(MightGuyFx.TigerEntity entity, ClippingHelper camera, double x, double y, double z)
        {
            // Distance-only check, as for the fan: the squared camera distance is tested against
            // the entity's render range.
            return entity.func_70112_a(entity.func_70092_e(x, y, z));
        }

        @Override
        public void func_225623_a_(MightGuyFx.TigerEntity tiger, float yaw, float partialTicks,
                                   MatrixStack stack, IRenderTypeBuffer buffers, int light)
        {
            float age = tiger.field_70173_aa + partialTicks;
            Vector3d origin = lerp(tiger, partialTicks);
            // A negative burst age means no burst yet. Otherwise the head is drawn until age
            // reaches the burst age, and the dome from then on, with its time starting at 0.
            int burst = tiger.getBurstAge();
            if (burst < 0 || age < burst)
            {
                // Flight: the glowing head.
                Vector3d head = tiger.flightAt(age).func_178788_d(origin);
                // flightAt gives a world position that is made origin-relative, and so is the
                // camera.
                drawTigerHead(stack, buffers, head, tiger.direction(), age, camera().func_178788_d(origin));
            }
            else
            {
                Vector3d centre = tiger.burstPoint().func_178788_d(origin);
                drawDome(stack, buffers, centre, age - burst, tiger, camera().func_178788_d(origin), light);
            }
        }

        @Override
        public ResourceLocation func_110775_a(MightGuyFx.TigerEntity entity)
        {
            return GreatFireballCel.RAMP;
        }
    }

    // ----- tiger head -----

    private static void drawTigerHead(MatrixStack stack, IRenderTypeBuffer buffers, Vector3d centre,
                                      Vector3d f, float age, Vector3d cam)
    {
        // g is the overall scale for every offset below; nothing is drawn while it stays at 0.02
        // or less.
        double g = MightGuyTaijutsuMath.tigerGrowth(age) * 1.45; // growth-scaled, then upscaled
        if (g <= 0.02) return;
        Vector3d worldUp = new Vector3d(0, 1, 0);
        // r is f × world up, falling back to x when flying vertically; u = r × f is perpendicular
        // to both.
        Vector3d r = f.func_72431_c(worldUp);
        r = r.func_189985_c() < 1.0E-6 ? new Vector3d(1, 0, 0) : r.func_72432_b();
        Vector3d u = r.func_72431_c(f).func_72432_b();
        // Shell detail follows camera distance to the head: 12×20, then 9×15, then 7×11.
        int tier = tier(cam.func_178788_d(centre).func_72433_c());
        int lat = tier == 0 ? 12 : tier == 1 ? 9 : 7, lon = tier == 0 ? 20 : tier == 1 ? 15 : 11;
        double pulse = 1.0 + 0.04 * Math.sin(age * 1.9); // gentle pulse

        Air air = new Air(stack, buffers, cam);
        // Five white spiral ropes trailing behind the head.
        for (int i = 0; i < 5; i++)
        {
            // Each rope has 10 points from 0.6g to 5.0g behind the centre, spiralling 3.2 rad
            // along its length as its radius shrinks from 0.95g to 0.5g. The -age·0.9 term spins
            // it, and the five ropes start 72° apart.
            Vector3d[] rope = new Vector3d[10];
            double phase = i * Math.PI * 2 / 5;
            for (int k = 0; k < rope.length; k++)
            {
                double s = (double) k / (rope.length - 1);
                double phi = phase + s * 3.2 - age * 0.9;
                double radius = (0.95 - 0.45 * s) * g;
                rope[k] = centre.func_178788_d(f.func_186678_a((0.6 + 4.4 * s) * g))
                        .func_178787_e(r.func_186678_a(Math.cos(phi) * radius))
                        .func_178787_e(u.func_186678_a(Math.sin(phi) * radius));
            }
            air.ribbon(rope, 0.065 * g, 0.008, 0xFFFFFF, 140, 0);
        }
        // Streaks trailing back from around the head.
        for (int i = 0; i < 6; i++)
        {
            // Six straight two-point streaks, 60° apart on an ellipse of 0.7g by 0.55g, run from
            // 0.9g to 3.2g behind the centre.
            double a = i * Math.PI / 3 + 0.3;
            Vector3d off = r.func_186678_a(Math.cos(a) * 0.7 * g).func_178787_e(u.func_186678_a(Math.sin(a) * 0.55 * g));
            air.ribbon(new Vector3d[] {centre.func_178787_e(off).func_178788_d(f.func_186678_a(0.9 * g)),
                    centre.func_178787_e(off).func_178788_d(f.func_186678_a(3.2 * g))}, 0.035 * g, 0.005, AIR_PALE, 150, 0);
        }

        // Ears.
        for (int side = -1; side <= 1; side += 2)
        {
            // Ears sit ±0.55g to the side, 0.62g up and slightly back, with the cone axis leaning
            // outward and back. A dark inner cone, 0.04g further forward, sits inside the pale
            // one.
            Vector3d earBase = centre.func_178787_e(r.func_186678_a(side * 0.55 * g)).func_178787_e(u.func_186678_a(0.62 * g))
                    .func_178788_d(f.func_186678_a(0.15 * g));
            Vector3d axis = u.func_186678_a(1.0).func_178787_e(r.func_186678_a(side * 0.35)).func_178788_d(f.func_186678_a(0.35));
            air.cone(earBase, axis, 0.27 * g, 0.55 * g, 10, AIR_PALE, 60, 0xC8);
            air.cone(earBase.func_178787_e(f.func_186678_a(0.04 * g)), axis, 0.12 * g, 0.36 * g, 8, FACE_DARK, 120, 0xA0);
        }

        // Head, snout, jaw and cheeks.
        double[][] parts = {
            {0.0, 0.0, 0.05, 1.1, 1.0, 0.86},
            {0.85, 0.0, -0.18, 0.58, 0.62, 0.44}, // snout
            {0.62, 0.0, -0.62, 0.52, 0.5, 0.22},  // jaw
            {0.18, 0.68, -0.26, 0.52, 0.4, 0.44},
            {0.18, -0.68, -0.26, 0.52, 0.4, 0.44},
        };
        // Each parts row gives an ellipsoid centre as forward, right and up offsets in units of g,
        // then its semi-axes along f, r and u; all are scaled by g and the pulse.
        for (double[] p : parts)
        {
            Vector3d c = centre.func_178787_e(f.func_186678_a(p[0] * g)).func_178787_e(r.func_186678_a(p[1] * g))
                   .func_178787_e(u.func_186678_a(p[2] * g));
            air.shell(c, f, r, u, p[3] * g * pulse, p[4] * g * pulse, p[5] * g * pulse, lat, lon,
                      AIR_PALE, 44, 0xA0, false);
        }
        // Only the head and snout rows get an outline, 4 % larger, with the head's rim stronger at
        // 0xDC than the snout's 0x78.
        for (int k = 0; k < 2; k++)
        {
            double[] p = parts[k];
            Vector3d c = centre.func_178787_e(f.func_186678_a(p[0] * g)).func_178787_e(r.func_186678_a(p[1] * g))
                   .func_178787_e(u.func_186678_a(p[2] * g));
            air.shell(c, f, r, u, p[3] * g * pulse * 1.04, p[4] * g * pulse * 1.04, p[5] * g * pulse * 1.04,
                      lat, lon, OUTLINE_NAVY, 0, k == 0 ? 0xDC : 0x78, true);
        }
        // Bright core toward the front.
        air.shell(centre.func_178787_e(f.func_186678_a(0.2 * g)), f, r, u, 0.55 * g, 0.5 * g, 0.42 * g,
                  Math.max(6, lat - 4), Math.max(8, lon - 6), AIR_CORE, 110, 0x28, false);

        // The face details are placed near the front of the shells, from about 0.5g to 1.42g
        // forward.
        face(air, centre, f, r, u, g);
    }

    /** The dark face detail painted onto the white mass. */
    private static void face(Air air, Vector3d centre, Vector3d f, Vector3d r, Vector3d u, double g)
    {
        // side runs -1 then 1, mirroring each feature across the head.
        for (int side = -1; side <= 1; side += 2)
        {
            // Eyes with a white glint.
            Vector3d eye = centre.func_178787_e(f.func_186678_a(0.86 * g)).func_178787_e(r.func_186678_a(side * 0.4 * g)).func_178787_e(u.func_186678_a(0.2 * g));
            // Each eye is a thin diamond: along is tilted upward toward the outer side, across = f
            // × along, and the quad runs a, top, b, bottom, 0.44g long and 0.15g wide.
            Vector3d along = r.func_186678_a(side).func_178787_e(u.func_186678_a(0.38)).func_72432_b();
            Vector3d across = f.func_72431_c(along).func_72432_b();
            double len = 0.22 * g, wid = 0.075 * g;
            Vector3d a = eye.func_178788_d(along.func_186678_a(len)), b = eye.func_178787_e(along.func_186678_a(len));
            Vector3d top = eye.func_178787_e(across.func_186678_a(wid)), bottom = eye.func_178788_d(across.func_186678_a(wid));
            air.quad(a, top, b, bottom, FACE_DARK, 225);
            // The glint is pushed a fixed 0.01 forward, so it sits just in front of the eye, and
            // shifted slightly along the eye.
            Vector3d glint = eye.func_178787_e(f.func_186678_a(0.01)).func_178787_e(along.func_186678_a(0.03 * g));
            air.quad(glint.func_178788_d(along.func_186678_a(0.08 * g)), glint.func_178787_e(across.func_186678_a(0.025 * g)),
                     glint.func_178787_e(along.func_186678_a(0.08 * g)), glint.func_178788_d(across.func_186678_a(0.025 * g)),
                     GLINT, 245);
            // Two brow stripes.
            for (int k = 0; k < 2; k++)
            {
                // Each brow stripe starts 0.5g or 0.56g up and slants outward, upward and back.
                Vector3d s0 = centre.func_178787_e(f.func_186678_a((0.8 - 0.1 * k) * g))
                        .func_178787_e(r.func_186678_a(side * (0.18 + 0.14 * k) * g)).func_178787_e(u.func_186678_a((0.5 + 0.06 * k) * g));
                Vector3d s1 = s0.func_178787_e(r.func_186678_a(side * 0.22 * g)).func_178787_e(u.func_186678_a(0.12 * g))
                        .func_178788_d(f.func_186678_a(0.1 * g));
                air.ribbon(new Vector3d[] {s0, s1}, 0.035 * g, 0.008, FACE_DARK, 215, 200);
            }
            // Cheek stripe.
            Vector3d c0 = centre.func_178787_e(f.func_186678_a(0.5 * g)).func_178787_e(r.func_186678_a(side * 0.95 * g)).func_178787_e(u.func_186678_a(-0.2 * g));
            // The cheek stripe runs outward and back from 0.95g to the side, just below centre
            // height.
            Vector3d c1 = c0.func_178787_e(r.func_186678_a(side * 0.25 * g)).func_178788_d(f.func_186678_a(0.2 * g)).func_178787_e(u.func_186678_a(0.05 * g));
            air.ribbon(new Vector3d[] {c0, c1}, 0.03 * g, 0.006, FACE_DARK, 200, 180);
        }
        // Forehead stripe.
        Vector3d m0 = centre.func_178787_e(f.func_186678_a(0.95 * g)).func_178787_e(u.func_186678_a(0.48 * g));
        // The forehead stripe climbs from 0.48g to 0.72g up while moving back toward the crown.
        Vector3d m1 = centre.func_178787_e(f.func_186678_a(0.75 * g)).func_178787_e(u.func_186678_a(0.72 * g));
        air.ribbon(new Vector3d[] {m0, m1}, 0.04 * g, 0.01, FACE_DARK, 220, 200);
        // Nose + mouth + fangs.
        Vector3d nose = centre.func_178787_e(f.func_186678_a(1.42 * g)).func_178787_e(u.func_186678_a(-0.06 * g));
        // The nose is a dark triangle at 1.42g forward, pointing down.
        air.tri(nose.func_178787_e(r.func_186678_a(0.1 * g)).func_178787_e(u.func_186678_a(0.05 * g)),
                nose.func_178788_d(r.func_186678_a(0.1 * g)).func_178787_e(u.func_186678_a(0.05 * g)),
                nose.func_178788_d(u.func_186678_a(0.08 * g)), FACE_DARK, 230);
        Vector3d mouth = centre.func_178787_e(f.func_186678_a(1.1 * g)).func_178787_e(u.func_186678_a(-0.42 * g));
        Vector3d mr = r.func_186678_a(0.36 * g), mu = u.func_186678_a(0.13 * g);
        // The mouth is a dark box 0.72g wide and 0.26g tall, 0.42g below the centre.
        air.quad(mouth.func_178788_d(mr).func_178787_e(mu), mouth.func_178787_e(mr).func_178787_e(mu),
                 mouth.func_178787_e(mr).func_178788_d(mu), mouth.func_178788_d(mr).func_178788_d(mu), FACE_DARK, 235);
        for (int side = -1; side <= 1; side += 2)
        {
            // Upper fangs are white triangles at ±0.22g hanging from the mouth's top edge; lower
            // fangs at ±0.12g rise from its bottom edge.
            Vector3d fang = mouth.func_178787_e(f.func_186678_a(0.02)).func_178787_e(r.func_186678_a(side * 0.22 * g));
            air.tri(fang.func_178787_e(mu).func_178787_e(r.func_186678_a(0.05 * g)),
                    fang.func_178787_e(mu).func_178788_d(r.func_186678_a(0.05 * g)),
                    fang.func_178788_d(mu.func_186678_a(0.6)), GLINT, 245);
            Vector3d low = mouth.func_178787_e(f.func_186678_a(0.02)).func_178787_e(r.func_186678_a(side * 0.12 * g));
            air.tri(low.func_178788_d(mu).func_178787_e(r.func_186678_a(0.04 * g)),
                    low.func_178788_d(mu).func_178788_d(r.func_186678_a(0.04 * g)),
                    low.func_178787_e(mu.func_186678_a(0.4)), GLINT, 235);
        }
    }

    // ----- the landing dome -----

    private static void drawDome(MatrixStack stack, IRenderTypeBuffer buffers, Vector3d centre,
                                 float since, MightGuyFx.TigerEntity tiger, Vector3d cam, int light)
    {
        // Opacity and size come from the time since the burst; at alpha 0.01 or less nothing is
        // drawn, including the ground ring and cracks.
        float alpha = MightGuyTaijutsuMath.tigerDomeAlpha(since);
        if (alpha <= 0.01F) return;
        double radius = MightGuyTaijutsuMath.tigerDomeRadius(since);
        // Fixed world axes: the dome is a sphere, so its orientation only sets where the mesh seam
        // falls.
        Vector3d up = new Vector3d(0, 1, 0), f = new Vector3d(1, 0, 0), r = new Vector3d(0, 0, 1);
        int tier = tier(cam.func_178788_d(centre).func_72433_c());
        // Detail is 18×36, then 13×26, then 9×18; the flash and inner sphere use 6 fewer rows and
        // 12 fewer columns, with floors of 8 and 12.
        int lat = tier == 0 ? 18 : tier == 1 ? 13 : 9, lon = tier == 0 ? 36 : tier == 1 ? 26 : 18;
        // The ground height is in the same relative frame as centre.
        double groundY = groundOffset(tiger, centre);
        Air air = new Air(stack, buffers, cam);

        // Bright flash in the first two ticks.
        if (since < 2.0F)
        {
            // The flash radius is 0.85 of the dome radius plus 0.4.
            double flash = radius * 0.85 + 0.4;
            air.shell(centre, f, r, up, flash, flash, flash, Math.max(8, lat - 6), Math.max(12, lon - 12),
                      0xFFFFFF, 200, 0xEB, false);
        }
        // The dome body and its outline.
        int a = (int) (255 * alpha);
        // Body alphas scale with the dome alpha, and the outline shell below is 1.5 % larger.
        air.shell(centre, f, r, up, radius, radius, radius, lat, lon, AIR_PALE, (int) (28 * alpha), (int) (0xAA * alpha), false);
        air.shell(centre, f, r, up, radius * 1.015, radius * 1.015, radius * 1.015, lat, lon,
                  OUTLINE_NAVY, 0, (int) (0xC8 * alpha), true);
        // A smaller, slowly breathing inner sphere.
        double inner = radius * (0.72 + 0.06 * Math.sin(since * 0.5));
        // The inner sphere breathes between 0.66 and 0.78 of the radius.
        air.shell(centre, f, r, up, inner, inner, inner, Math.max(8, lat - 6), Math.max(12, lon - 12),
                  AIR_CORE, (int) (22 * alpha), (int) (0x5A * alpha), false);
        // Bands of light spinning across the shell.
        for (int k = 0; k < 3; k++)
        {
            // In each of three bands, a1 is horizontal at angle k·2.1 and a2 tilts from up toward
            // a1 × up by 0.35, 0.85 or 1.35 rad. The 14 points, 0.16 rad apart, span 2.08 rad of a
            // circle 4 % outside the dome.
            double tilt = 0.35 + k * 0.5;
            Vector3d a1 = new Vector3d(Math.cos(k * 2.1), 0, Math.sin(k * 2.1));
            Vector3d a2 = up.func_186678_a(Math.cos(tilt)).func_178787_e(a1.func_72431_c(up).func_72432_b().func_186678_a(Math.sin(tilt)));
            Vector3d[] band = new Vector3d[14];
            double spin = since * (0.45 + 0.1 * k) + k;
            for (int i = 0; i < band.length; i++)
            {
                double t = spin + i * 0.16;
                band[i] = centre.func_178787_e(a1.func_186678_a(Math.cos(t) * radius * 1.04))
                        .func_178787_e(a2.func_186678_a(Math.sin(t) * radius * 1.04));
            }
            air.ribbon(band, 0.18, 0.02, 0xFFFFFF, (int) (200 * alpha), 0);
        }

        // Expanding ring on the ground, when the dome reaches it.
        double ring = radius * (1.0 + 0.35 * MathHelper.func_151237_a(since / 12.0, 0, 1));
        // The ground ring grows from 1.0 to 1.35 times the radius over 12 ticks and fades to 0
        // over 20; at 10 ticks with alpha 1, ringAlpha is 160·0.5 = 80.
        int ringAlpha = (int) (160 * alpha * (1.0 - MathHelper.func_151237_a(since / 20.0, 0, 1)));
        // Drawn only while the ground is less than one radius below the centre, so the dome
        // actually reaches it; with the centre 3 above the ground and radius 2 there is no ring.
        if (ringAlpha > 2 && centre.field_72448_b - groundY < radius)
        {
            int segments = 48;
            for (int k = 0; k < segments; k++)
            {
                double t0 = 2.0 * Math.PI * k / segments, t1 = 2.0 * Math.PI * (k + 1) / segments;
                // The ring sits 0.06 above the ground top, so it does not coincide with the block
                // face.
                double y = groundY + 0.06;
                // The band spans ring ± 0.3 and is split into 48 segments.
                Vector3d p0 = new Vector3d(centre.field_72450_a + Math.cos(t0) * (ring - 0.3), y, centre.field_72449_c + Math.sin(t0) * (ring - 0.3));
                Vector3d p1 = new Vector3d(centre.field_72450_a + Math.cos(t0) * (ring + 0.3), y, centre.field_72449_c + Math.sin(t0) * (ring + 0.3));
                Vector3d p2 = new Vector3d(centre.field_72450_a + Math.cos(t1) * (ring + 0.3), y, centre.field_72449_c + Math.sin(t1) * (ring + 0.3));
                Vector3d p3 = new Vector3d(centre.field_72450_a + Math.cos(t1) * (ring - 0.3), y, centre.field_72449_c + Math.sin(t1) * (ring - 0.3));
                air.quad(p0, p1, p2, p3, AIR_PALE, ringAlpha);
            }
        }

        // Radial crack decal on the ground under the dome.
        if (a > 0 && !(centre.field_72448_b - groundY >= radius))
        {
            // Push before translating to the ground point under the centre; the pop in finally
            // keeps the stack balanced even if decal drawing throws. The Air context was built
            // earlier, so its matrix is unaffected.
            stack.func_227860_a_();
            try
            {
                stack.func_227861_a_(centre.field_72450_a, groundY, centre.field_72449_c);
                IVertexBuilder decal = buffers.getBuffer(CelImpactKit.DECAL);
                Matrix4f matrix = stack.func_227866_c_().func_227870_a_();
                int seed = tiger.func_145782_y() * 131;
                // Cracks lengthen from 0 to full over 5 ticks, and crack alpha saturates at 230
                // once the dome alpha reaches about 0.71.
                float spread = MathHelper.func_76131_a(since / 5.0F, 0.0F, 1.0F);
                int crackAlpha = (int) (230 * Math.min(1.0F, alpha * 1.4F));
                for (int i = 0; i < 18; i++)
                {
                    // Each of the 18 cracks is jittered within its own angular slice, starting
                    // 5·(0.35 + 0.15·hash) from the point and running 5·(0.4 + 0.35·hash) times
                    // spread, in units around the ground point.
                    double angle = 2.0 * Math.PI * (i + 0.6 * CelImpactKit.hash01(seed, i, 501)) / 18;
                    double start = 5.0 * (0.35 + 0.15 * CelImpactKit.hash01(seed, i, 502));
                    double length = 5.0 * (0.4 + 0.35 * CelImpactKit.hash01(seed, i, 503)) * spread;
                    CelImpactKit.crackRibbon(decal, matrix, angle, start, length,
                            0.05 + 0.04 * CelImpactKit.hash01(seed, i, 504), seed + i, crackAlpha);
                }
            }
            finally
            {
                stack.func_227865_b_();
            }
        }
    }

    /** Render-relative y of the ground top below the burst point (searched up to 8 blocks down). */
    private static double groundOffset(MightGuyFx.TigerEntity tiger, Vector3d centre)
    {
        // The search starts from the burst point's world position, since block lookups need
        // absolute coordinates.
        Vector3d world = tiger.burstPoint();
        BlockPos.Mutable pos = new BlockPos.Mutable();
        // Probes 9 block positions, dy 0 through 8, and stops at the first with a non-empty
        // collision shape.
        for (int dy = 0; dy <= 8; dy++)
        {
            pos.func_189532_c(world.field_72450_a, world.field_72448_b - dy, world.field_72449_c);
            if (!tiger.field_70170_p.func_180495_p(pos).func_196952_d(tiger.field_70170_p, pos).func_197766_b())
            {
                // The ground top is the block's y plus its shape's maximum y, so slabs and other
                // partial blocks give their real surface. That height comes into the render frame
                // by taking the burst point's height above it off centre.y: a burst at world y
                // 70.4 over a full block at 68 gives top 69 and centre.y - 1.4.
                double top = pos.func_177956_o() + tiger.field_70170_p.func_180495_p(pos).func_196952_d(tiger.field_70170_p, pos).func_197758_c(Direction.Axis.Y);
                return centre.field_72448_b - (world.field_72448_b - top);
            }
        }
        // With nothing solid in range, the ground is taken as 8 below the centre.
        return centre.field_72448_b - 8.0;
    }

    /** The translucent render type used by the air shells. */
    static final class AirTypes extends RenderType
    {
        /**
         * Exists to reach RenderType's protected factory and state constants; the constructor only
         * forwards to the superclass.
         */
        private AirTypes(String name, VertexFormat format, int drawMode, int bufferSize, boolean useDelegate,
                         boolean needsSorting, Runnable setupTask, Runnable clearTask)
        {
            super(name, format, drawMode, bufferSize, useDelegate, needsSorting, setupTask, clearTask);
        }

        static RenderType translucent(String name, ResourceLocation texture)
        {
            // Mode 7 is GL_QUADS, matching quad and tri, and needsSorting is true so the
            // translucent quads are sorted. The vertex format must hold the position, colour and
            // texture elements that Air.vertex writes.
            return func_228633_a_(name, DefaultVertexFormats.field_227851_o_, 7, 256 * 1024, false, true,
                    RenderType.State.func_228694_a_()
                            .func_228724_a_(new RenderState.TextureState(texture, false, false))
                            .func_228726_a_(field_228515_g_)
                            .func_228716_a_(field_228533_y_)
                            .func_228713_a_(field_228517_i_)
                            .func_228714_a_(field_228491_A_)
                            .func_228719_a_(field_228529_u_)
                            .func_228722_a_(field_228531_w_)
                            .func_228727_a_(field_228496_F_)
                            .func_228728_a_(false));
        }
    }
}
