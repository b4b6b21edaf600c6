/*
 * Draws the senbon shower entity on the client in three passes. First, one paper umbrella per unit
 * is built vertex by vertex from the shared open fraction and spin. Second, the baked needle model
 * is placed along each needle's flight line. Third, translucent ground shadows and falling streaks
 * are drawn. The entity renderer reads age, open, spin and shadow strength once per frame and
 * passes positions relative to the interpolated entity position to static helpers, which all write
 * through the same quad and vertex code. The needle model must be registered on the model registry
 * event before it can be baked and found by bakedOrNull.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import java.util.List;

import net.mcreator.iceeramen.client.render.jutsu.StoryNpcPoseClientState;
import net.mcreator.iceeramen.systems.jutsu.AmeSenbonShower;
import net.mcreator.iceeramen.systems.jutsu.AmeSenbonShowerMath;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.ItemRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.WorldRenderer;
import net.minecraft.client.renderer.culling.ClippingHelper;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.client.renderer.model.IBakedModel;
import net.minecraft.client.renderer.texture.AtlasTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.entity.LivingEntity;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Matrix3f;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.math.vector.Vector3f;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ModelRegistryEvent;
import net.minecraftforge.client.model.ModelLoader;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.client.registry.RenderingRegistry;

/**
 * Renderer for the senbon shower entity.
 *
 * Three layers: an umbrella per unit, drawn live so the canopy follows the
 * opening animation, the baked senbon model for every needle, and falling
 * trails plus ground shadows under each hang grip.
 */
@OnlyIn(Dist.CLIENT)
public final class AmeSenbonShowerRenderer {
    /** Special model used for each needle. */
    public static final ResourceLocation SENBON_MODEL =
            new ResourceLocation("iceeramen", "projectile/ame_senbon");
    /**
     * One texture serves all three layers: canopy top upper-left, underside upper-right, shaft
     * bands, caps and streak along the lower-left, shadow lower-right.
     */
    public static final ResourceLocation UMBRELLA_TEXTURE =
            new ResourceLocation("iceeramen",
                    "textures/entity/ame_senbon/umbrella.png");
    /**
     * Uniform scale for the baked needle, applied after aiming and before recentring its unit cube
     * on the origin.
     */
    static final float NEEDLE_SCALE = 0.72F;
    /** Distance from a needle's drawn centre back from its flight position. */
    static final double NEEDLE_TIP = 0.342000013589859;
    /** Max falling-trail length in blocks. */
    static final double TRAIL_LENGTH = 1.1;
    /**
     * Canopy top region is u 0..0.5, v 0..0.5; with RINGS at 4 each ring band takes an eighth of
     * the texture height.
     */
    private static final float TOP_U0 = 0.0F;
    private static final float TOP_U1 = 0.5F;
    private static final float TOP_V0 = 0.0F;
    private static final float TOP_V1 = 0.5F;
    /**
     * The underside uses the same v range as the top but the right half of the texture, so the two
     * faces can carry different artwork.
     */
    private static final float UNDER_U0 = 0.5F;
    private static final float UNDER_U1 = 1.0F;
    /** bamboo band: u 0..6/48 */
    private static final float BAMBOO_U0 = 0.0F;
    private static final float BAMBOO_U1 = 0.125F;
    /** wrap accent ring: u 6/48..12/48 */
    private static final float WRAP_U0 = 0.125F;
    private static final float WRAP_U1 = 0.25F;
    /** collar ring + apex cap: u 12/48..18/48 */
    private static final float CAP_U0 = 0.25F;
    private static final float CAP_U1 = 0.375F;
    /**
     * Caps and collars stop at v 0.625 instead of running to the bottom of the lower half.
     */
    private static final float CAP_V1 = 0.625F;
    /** falling-needle streak quad sample */
    private static final float STREAK_U0 = 0.375F;
    private static final float STREAK_U1 = 0.5F;
    /**
     * The lower half of the texture, shared by the shaft bands, the streak quads and the shadow's
     * V mapping.
     */
    private static final float LOW_V0 = 0.5F;
    private static final float LOW_V1 = 1.0F;
    /**
     * Same u span as the underside, but paired with the lower v range in shadowV.
     */
    private static final float SHADOW_U0 = 0.5F;
    private static final float SHADOW_U1 = 1.0F;
    /** rib U patch: u 0.502..0.510, clear of the 0.5 underside edge */
    private static final float RIB_U0 = 0.502F;
    private static final float RIB_U1 = 0.510F;
    private static final float RIB_V0 = 0.2F;
    private static final float RIB_V1 = 0.4F;
    /**
     * Segments per rib from apex to rim; the rib and fold arrays hold RINGS + 1 points, and the
     * struts read ring 2, so this must stay at least 2.
     */
    private static final int RINGS = 4;

    /**
     * Only static helpers and nested classes; never instantiated.
     */
    private AmeSenbonShowerRenderer() {
    }

    /**
     * Listens for the model registry event so the needle model and the entity renderer are set up
     * before any shower is drawn.
     */
    public static final class ModelRegisterHandler {
        @SubscribeEvent
        public void registerModels(final ModelRegistryEvent event) {
            // Requests baking of a model that no block or item references; without this,
            // bakedOrNull gets only the missing model and layer 2 is skipped.
            ModelLoader.addSpecialModel(SENBON_MODEL);
            // Binds the shower entity type to ShowerRenderer's constructor.
            RenderingRegistry.registerEntityRenderingHandler(AmeSenbonShower.SENBON_SHOWER, ShowerRenderer::new);
        }
    }

    /** Registers the owner's pose state during the first 24 ticks. */
    public static void tickClient(AmeSenbonShower.SenbonShowerEntity shower) {
        LivingEntity owner = shower.getOwnerEntity();
        // No owner means nothing to pose; field_70173_aa above 24 ends the window, so calls at
        // values 0 through 24 all register.
        if (owner == null || shower.field_70173_aa > 24) {
            return;
        }
        // State is keyed by the owner's numeric id from func_145782_y, with the shower passed
        // along as the source.
        StoryNpcPoseClientState.register(owner.func_145782_y(), shower);
    }

    /**
     * Per-frame renderer for a shower; all geometry comes from entity queries plus the static
     * helpers of the outer class.
     */
    public static final class ShowerRenderer extends EntityRenderer<AmeSenbonShower.SenbonShowerEntity> {
        ShowerRenderer(EntityRendererManager manager) {
            super(manager);
            // Zeroes the base renderer's field_76989_e so the standard round shadow is not drawn;
            // layer 3 supplies the ground shading instead.
            this.field_76989_e = 0.0F;
        }

        /**
         * Culls by distance alone and ignores the frustum: the shower draws while the squared
         * camera distance is under 9216 (96 blocks). Umbrellas far from the entity box therefore
         * stay visible even when the origin is off-screen.
         */
        @Override
        public boolean func_225626_a_(AmeSenbonShower.SenbonShowerEntity entity, ClippingHelper camera, double camX,
                              double camY, double camZ) {
            return entity.func_70092_e(camX, camY, camZ) < 96.0D * 96.0D;
        }

        @Override
        public void func_225623_a_(AmeSenbonShower.SenbonShowerEntity entity, float yaw, float partialTicks,
                      MatrixStack stack, IRenderTypeBuffer buffer, int light) {
            // Fractional ticks since spawn; every timing check below compares against this one
            // value.
            float age = entity.age(partialTicks);
            int endAt = entity.getEndAt();
            // Interpolated entity position; world points are drawn as offsets from it because the
            // incoming stack is already at the entity's render position.
            Vector3d here = new Vector3d(
                    MathHelper.func_219803_d(partialTicks, entity.field_70169_q, entity.func_226277_ct_()),
                    MathHelper.func_219803_d(partialTicks, entity.field_70167_r, entity.func_226278_cu_()),
                    MathHelper.func_219803_d(partialTicks, entity.field_70166_s, entity.func_226281_cx_()));
            // Computed once and shared by every unit, so all umbrellas open in step.
            float open = AmeSenbonShowerMath.openAt(age, endAt);
            float spin = AmeSenbonShowerMath.spinAngle(age, endAt);

            // Layer 1: one umbrella per unit.
            int count = entity.getCount();
            // Paper render type for the umbrellas; shadows and streaks use a second type from the
            // same texture.
            IVertexBuilder paper = buffer.getBuffer(
                    RenderType.func_228640_c_(UMBRELLA_TEXTURE));
            for (int k = 0; k < count; k++) {
                Vector3d grip = entity.umbrellaGrip(k, age, partialTicks);
                // A null grip means this unit is not shown this frame.
                if (grip == null) {
                    continue;
                }
                // Light sampled one block above the grip.
                int packed = WorldRenderer.func_228421_a_(
                        entity.field_70170_p, new BlockPos(grip.func_72441_c(0.0D, 1.0D, 0.0D)));
                // Matrix saved and restored around each unit, so one unit's translate and scale
                // never leak into the next.
                stack.func_227860_a_();
                stack.func_227861_a_(grip.field_72450_a - here.field_72450_a, grip.field_72448_b - here.field_72448_b,
                        grip.field_72449_c - here.field_72449_c);
                // Per-unit scale applies to the whole umbrella model, including shaft and cap.
                float s = entity.umbrellaScale(k, age);
                stack.func_227862_a_(s, s, s);
                // Each unit's spin is offset by 37 degrees per index, so unit 2 adds 74 degrees
                // and neighbouring canopies don't show aligned ribs.
                drawUmbrella(stack, paper, open, spin + k * 37F, packed);
                stack.func_227865_b_();
            }

            // Layer 2/3 inputs: where the fired needles hang and how dark the
            // ground shadows should be.
            boolean out = entity.isLaunched() && age >= 14.0F;
            // groundLight reads grips[0] whenever out is true, so hangGrips must then return at
            // least one grip.
            Vector3d[] grips = out ? entity.hangGrips() : new Vector3d[0];
            // Light for the falling layer, sampled above the ground at the first grip.
            int groundLight = out
                    ? WorldRenderer.func_228421_a_(
                            entity.field_70170_p, new BlockPos(grips[0].field_72450_a, entity.getGroundY() + 1.0D,
                                    grips[0].field_72449_c))
                    : light;

            // Layer 2: baked senbon model for each needle.
            IBakedModel senbon = bakedOrNull(SENBON_MODEL);
            // The same list is walked three times: to draw needles, to detect live trails and to
            // draw trails.
            List<AmeSenbonShower.SenbonShowerEntity.Needle> needles = entity.needles;
            // Layer 2 is skipped when the model is unbaked or the list is empty; shadows and
            // trails still draw.
            if (senbon != null && !needles.isEmpty()) {
                IVertexBuilder steel = ItemRenderer.func_229113_a_(buffer,
                        RenderType.func_228640_c_(AtlasTexture.field_110575_b), true, false);
                for (AmeSenbonShower.SenbonShowerEntity.Needle needle : needles) {
                    // Direction from launch to target; a zero-length path has no heading and is
                    // skipped.
                    Vector3d dir = needle.to.func_178788_d(needle.from);
                    if (dir.func_189985_c() < 1.0E-6D) {
                        continue;
                    }
                    dir = dir.func_72432_b();
                    Vector3d centre = needleCentre(needle, dir, age);
                    if (centre == null) {
                        continue; // not yet thrown, or expired
                    }
                    // Stack is pushed per needle so its rotation and scale stay local.
                    stack.func_227860_a_();
                    stack.func_227861_a_(centre.field_72450_a - here.field_72450_a,
                            centre.field_72448_b - here.field_72448_b, centre.field_72449_c - here.field_72449_c);
                    // Item's centreline is +Z; aim it down the flight path.
                    stack.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(
                            (float) Math.toDegrees(Math.atan2(dir.field_72450_a, dir.field_72449_c))));
                    // Pitch comes from asin of the normalised y, clamped so rounding past ±1 can't
                    // give NaN. For example, dir (1,0,0) yields yaw 90 and pitch 0, while straight
                    // down yields pitch +90.
                    stack.func_227863_a_(Vector3f.field_229179_b_.func_229187_a_(
                            (float) -Math.toDegrees(Math.asin(MathHelper.func_151237_a(dir.field_72448_b,
                                    -1.0D, 1.0D)))));
                    // Scale first, then shift by half a unit, so the model's 0..1 cube ends up
                    // centred on the needle centre at 0.72 size.
                    stack.func_227862_a_(NEEDLE_SCALE, NEEDLE_SCALE, NEEDLE_SCALE);
                    stack.func_227861_a_(-0.5D, -0.5D, -0.5D);
                    // Every needle uses groundLight rather than light sampled at its own position.
                    Minecraft.func_71410_x().func_175599_af().func_229114_a_(senbon,
                            ItemStack.field_190927_a, groundLight, OverlayTexture.field_229196_a_,
                            stack, steel);
                    stack.func_227865_b_();
                }
            }

            // Layer 3: ground shadows under every hang grip + falling streaks.
            float shade = out ? AmeSenbonShowerMath.shadowAt(age, endAt) : 0.0F;
            // True if any needle is still in flight; the loop stops at the first one found.
            boolean trails = false;
            for (AmeSenbonShower.SenbonShowerEntity.Needle needle : needles) {
                if (age < needle.born + needle.flight) {
                    trails = true;
                    break;
                }
            }
            // Shadows fainter than 0.01 are dropped, and the translucent buffer is fetched only if
            // something will be drawn.
            if (shade > 0.01F || trails) {
                // Second render type for the shadow and streak quads, which carry vertex alpha
                // below 255.
                IVertexBuilder glass = buffer.getBuffer(
                        RenderType.func_228644_e_(UMBRELLA_TEXTURE));
                if (shade > 0.01F) {
                    // shade is only nonzero when out is true, so grips here is the real hang-grip
                    // array.
                    for (int k = 0; k < grips.length; k++) {
                        drawShadow(stack, glass,
                                entity.shadowColumns(k, grips[k]), grips[k], here,
                                shade, groundLight);
                    }
                }
                for (AmeSenbonShower.SenbonShowerEntity.Needle needle : needles) {
                    // Same flight-end test as needleCentre, so a streak ends on the tick its
                    // needle lands.
                    if (age >= needle.born + needle.flight) {
                        continue; // landed: no trail
                    }
                    drawTrail(stack, glass, needle, age, here, groundLight);
                }
            }
        }

        /**
         * Reports the shared umbrella texture.
         */
        @Override
        public ResourceLocation func_110775_a(AmeSenbonShower.SenbonShowerEntity entity) {
            return UMBRELLA_TEXTURE;
        }
    }

    /**
     * World point where the senbon's centre is drawn: its flight position
     * pulled back by NEEDLE_TIP along the flight direction.
     * Null means "not on screen right now" (not yet thrown / expired).
     */
    static Vector3d needleCentre(AmeSenbonShower.SenbonShowerEntity.Needle n,
                                 Vector3d dir, float age) {
        // Ticks since this needle was thrown. With born 10, flight 8 and age 14, into is 4, so the
        // head sits halfway from start to target.
        float into = age - n.born;
        if (into < 0F) {
            return null;
        }
        if (into < n.flight) {
            // Linear flight from from to to; the drawn centre is then pulled back NEEDLE_TIP along
            // the heading.
            Vector3d head = n.from.func_178787_e(n.to.func_178788_d(n.from).func_186678_a(into / n.flight));
            return head.func_178788_d(dir.func_186678_a(NEEDLE_TIP));
        }
        // Stuck: planted for 18 ticks at the target, then sinks up to 0.45
        // blocks deeper over 8 ticks before disappearing.
        if (!n.sticks) {
            // Needles that don't stick vanish the moment flight ends.
            return null;
        }
        float stuck = into - n.flight;
        // 26 is the 18 planted ticks plus the 8 sinking ticks.
        if (stuck > 26.0F) {
            return null;
        }
        // Sink stays 0 up to 18 stuck ticks and then grows linearly. At stuck 22, (22 − 18) / 8 =
        // 0.5, giving a sink of 0.225.
        double sink = MathHelper.func_151237_a((stuck - 18.0F) / 8.0D, 0.0D, 1.0D) * 0.45D;
        // Subtracting NEEDLE_TIP − sink moves the centre forward by sink; at 0.45 the centre
        // passes the target by 0.108.
        return n.to.func_178788_d(dir.func_186678_a(NEEDLE_TIP - sink));
    }

    /**
     * Faceted umbrella: 16 ribs with pleated panels between them, a darker
     * underside, struts from the runner to the ribs, a bamboo shaft, runner
     * and handle prisms and a flat apex cap.
     */
    static void drawUmbrella(MatrixStack stack, IVertexBuilder b, float open,
                             float spinDegrees, int light) {
        // Pose and normal matrices are taken once, after the caller's translate and scale, and
        // reused for every quad.
        MatrixStack.Entry entry = stack.func_227866_c_();
        Matrix4f m = entry.func_227870_a_();
        Matrix3f n = entry.func_227872_b_();
        // Rib angle from the downward shaft: at 0 ribs hang along the shaft, and at 90 they stand
        // out horizontally at radius 1.05 × s.
        double theta = Math.toRadians(AmeSenbonShowerMath.ribDegrees(open));
        double length = 1.05D;
        double crown = 1.05D;
        int ribs = 16;
        double step = (Math.PI * 2.0D) / ribs;
        double spin = Math.toRadians(spinDegrees);
        // Mid-panel fold points are pulled inward, less so as the canopy opens.
        double pleat = 0.55D + 0.425D * MathHelper.func_76131_a(open, 0.0F, 1.0F);

        // Indexed [rib][ring]; ring 0 is the apex, where every radius is zero, and ring RINGS is
        // the rim.
        double[][][] rib = new double[ribs][RINGS + 1][];
        double[][][] mid = new double[ribs][RINGS + 1][]; // pinched fold points
        for (int i = 0; i < ribs; i++) {
            double phi = spin + i * step;
            // Fold points sit halfway between neighbouring ribs.
            double phiMid = phi + step * 0.5D;
            for (int j = 0; j <= RINGS; j++) {
                double s = j / (double) RINGS;
                double radius = Math.sin(theta) * length * s;
                // The arch term is zero at apex and rim and peaks at mid-rib; at s 0.5 it lifts
                // the rib by 0.09 when fully open.
                double y = crown - Math.cos(theta) * length * s
                        + 0.09D * open * Math.sin(Math.PI * s);
                rib[i][j] = new double[]{Math.cos(phi) * radius, y,
                        Math.sin(phi) * radius};
                // Fold points shrink by pleat and drop 0.015 × open × s, so the dip deepens toward
                // the rim.
                double r2 = radius * pleat;
                mid[i][j] = new double[]{Math.cos(phiMid) * r2,
                        y - 0.015D * open * s,
                        Math.sin(phiMid) * r2};
            }
        }
        for (int i = 0; i < ribs; i++) {
            // Index 15 wraps to 0, closing the last panel back onto the first rib.
            int next = (i + 1) % ribs;
            for (int j = 0; j < RINGS; j++) {
                // v advances a quarter of the top range per ring; for j = 1 the band is v
                // 0.125..0.25.
                float v0 = lerp(TOP_V0, TOP_V1, j / (float) RINGS);
                float v1 = lerp(TOP_V0, TOP_V1, (j + 1) / (float) RINGS);
                // Top surface at full tone, the underside slightly darker.
                quad(b, m, n, rib[i][j], rib[i][j + 1], mid[i][j + 1], mid[i][j],
                        TOP_U0, v0, TOP_U0, v1, mid(TOP_U0,
                                TOP_U1), v1, mid(TOP_U0, TOP_U1), v0,
                        light, 255, true);
                // Second half-panel, from the fold to the next rib, takes u from the region
                // midpoint up to 0.5.
                quad(b, m, n, mid[i][j], mid[i][j + 1], rib[next][j + 1], rib[next][j],
                        mid(TOP_U0, TOP_U1), v0, mid(TOP_U0, TOP_U1), v1,
                        TOP_U1, v1, TOP_U1, v0, light, 255, true);
                // Underside points are offset copies so the two faces don't share exact depths.
                double[] a0 = under(rib[i][j]);
                double[] a1 = under(rib[i][j + 1]);
                double[] m0 = under(mid[i][j]);
                double[] m1 = under(mid[i][j + 1]);
                double[] b0 = under(rib[next][j]);
                double[] b1 = under(rib[next][j + 1]);
                // Underside quads use shade 235 with normals turned downward.
                quad(b, m, n, a0, a1, m1, m0, UNDER_U0, v0, UNDER_U0, v1, mid(UNDER_U0,
                        UNDER_U1), v1, mid(UNDER_U0, UNDER_U1), v0, light, 235, false);
                quad(b, m, n, m0, m1, b1, b0, mid(UNDER_U0, UNDER_U1), v0,
                        mid(UNDER_U0, UNDER_U1), v1, UNDER_U1, v1, UNDER_U1, v0,
                        light, 235, false);
            }
        }

        // Struts from the runner on the shaft out to the middle of every rib.
        double runner = crown - 0.95D + 0.5D * open;
        // The runner rises from 0.1 when closed to 0.6 when open, following the rib angle.
        for (int i = 0; i < ribs; i++) {
            // Ring 2 is the midpoint of each rib because RINGS is 4.
            double[] on = rib[i][2];
            double phi = spin + i * step;
            // The offset is perpendicular to the rib's azimuth, giving each strut a width of
            // 0.024.
            double tx = -Math.sin(phi) * 0.012D;
            double tz = Math.cos(phi) * 0.012D;
            // Strut tips sit 0.02 below the rib so they show beneath the underside surface.
            quad(b, m, n,
                    new double[]{tx, runner, tz},
                    new double[]{on[0] + tx, on[1] - 0.02D, on[2] + tz},
                    new double[]{on[0] - tx, on[1] - 0.02D, on[2] - tz},
                    new double[]{-tx, runner, -tz}, RIB_U0, RIB_V0, RIB_U0, RIB_V1,
                    RIB_U1, RIB_V1, RIB_U1, RIB_V0, light, 255, false);
        }
        // Bamboo shaft, runner collar, handle wrap and apex collar.
        prism(b, m, n, 0.028D, -0.25D, crown, BAMBOO_U0, BAMBOO_U1,
                LOW_V0, LOW_V1, light);
        // The shaft just above spans −0.25 to crown at half-width 0.028; this wider collar spans
        // 0.08 around the runner and moves with it.
        prism(b, m, n, 0.045D, runner - 0.05D, runner
                + 0.03D, CAP_U0, CAP_U1, LOW_V0, CAP_V1, light);
        // Handle wrap covers the shaft from −0.25 to 0.12 with a slightly wider half-width.
        prism(b, m, n, 0.042D, -0.25D, 0.12D, WRAP_U0, WRAP_U1, LOW_V0, LOW_V1, light);
        // Apex collar extends 0.08 above the crown, and the flat cap below closes its top.
        prism(b, m, n, 0.075D, crown - 0.03D, crown + 0.08D, CAP_U0, CAP_U1, LOW_V0, CAP_V1, light);
        // Flat top of the apex cap.
        double capTop = crown + 0.08D;
        // Cap square matches the collar's 0.075 half-width, so it seals the prism's open top.
        quad(b, m, n, new double[]{-0.075D, capTop, -0.075D}, new double[]{-0.075D, capTop, 0.075D},
                new double[]{0.075D, capTop, 0.075D}, new double[]{0.075D, capTop, -0.075D},
                CAP_U0, LOW_V0, CAP_U0, CAP_V1, CAP_U1, CAP_V1, CAP_U1, LOW_V0, light, 255, true);
    }

    /** Underside copy of a canopy point, pulled in slightly and lowered. */
    private static double[] under(double[] point) {
        // Scaling by 0.985 and lowering 0.014 keeps the underside just inside the top surface.
        return new double[]{point[0] * 0.985D, point[1] - 0.014D,
                point[2] * 0.985D};
    }

    /** The four side faces of a square prism around the local Y axis. */
    private static void prism(IVertexBuilder b, Matrix4f m, Matrix3f n, double half,
                              double y0, double y1, float u0, float u1, float v0,
                              float v1, int light) {
        // Corners in order around the square; only the four sides are emitted, with no end caps.
        double[][] corners = {{-half, -half}, {half, -half}, {half, half},
                {-half, half}};
        for (int i = 0; i < 4; i++) {
            double[] c0 = corners[i];
            double[] c1 = corners[(i + 1) % 4];
            // Side normals are horizontal, so the faceUp flip in quad never applies to them.
            quad(b, m, n,
                    new double[]{c0[0], y1, c0[1]}, new double[]{c1[0], y1, c1[1]},
                    new double[]{c1[0], y0, c1[1]}, new double[]{c0[0], y0, c0[1]},
                    u0, v0, u1, v0, u1, v1, u0, v1, light, 255, true);
        }
    }

    /**
     * One quad with a single normal from the cross product of its diagonals.
     * Unless nearly horizontal, the normal is turned to point up when faceUp
     * is set and down otherwise; degenerate quads get a straight up/down normal.
     */
    private static void quad(IVertexBuilder b, Matrix4f m, Matrix3f n, double[] c0,
                             double[] c1, double[] c2, double[] c3, float u0, float v0,
                             float u1, float v1, float u2, float v2, float u3, float v3,
                             int light, int shade, boolean faceUp) {
        // a and b are the two diagonals; their cross product gives a normal whose length is twice
        // the area for a planar quad.
        double ax = c2[0] - c0[0];
        double ay = c2[1] - c0[1];
        double az = c2[2] - c0[2];
        double bx = c3[0] - c1[0];
        double by = c3[1] - c1[1];
        double bz = c3[2] - c1[2];
        float nx = (float) (ay * bz - az * by);
        float ny = (float) (az * bx - ax * bz);
        float nz = (float) (ax * by - ay * bx);
        float len = MathHelper.func_76129_c(nx * nx + ny * ny + nz * nz);
        // Zero-area quads, such as those at the apex ring, take a straight vertical normal.
        if (len < 1.0E-6F) {
            nx = 0.0F;
            ny = faceUp ? 1.0F : -1.0F;
            nz = 0.0F;
        } else {
            nx /= len;
            ny /= len;
            nz /= len;
            // The flip happens when the sign of ny disagrees with faceUp: ny −0.8 with faceUp true
            // becomes 0.8. Faces within 0.05 of vertical keep their winding normal.
            if (ny < 0.0F == faceUp && Math.abs(ny) > 0.05F) {
                nx = -nx;
                ny = -ny;
                nz = -nz;
            }
        }
        // Vertices go out in c0..c3 order, so callers control the winding.
        vertex(b, m, n, c0, u0, v0, light, shade, nx, ny, nz);
        vertex(b, m, n, c1, u1, v1, light, shade, nx, ny, nz);
        vertex(b, m, n, c2, u2, v2, light, shade, nx, ny, nz);
        vertex(b, m, n, c3, u3, v3, light, shade, nx, ny, nz);
    }

    private static void vertex(IVertexBuilder b, Matrix4f m, Matrix3f n, double[] pos, float u,
                               float v, int light, int shade, float nx, float ny, float nz) {
        // Grey level shade on all three channels with full alpha, no overlay, and the normal
        // transformed by the normal matrix.
        b.func_227888_a_(m, (float) pos[0], (float) pos[1], (float) pos[2]).func_225586_a_(shade, shade, shade, 255)
                .func_225583_a_(u, v).func_227891_b_(OverlayTexture.field_229196_a_).func_227886_a_(light)
                .func_227887_a_(n, nx, ny, nz).func_181675_d();
    }

    /**
     * Shadow under a hang grip, tiled per footprint column
     * ({x, z, ground y}), each clipped to a box of 4 blocks around the grip.
     */
    static void drawShadow(MatrixStack stack, IVertexBuilder b,
                           List<float[]> columns, Vector3d grip, Vector3d here,
                           float shade, int light) {
        Matrix4f m = stack.func_227866_c_().func_227870_a_();
        Matrix3f n = stack.func_227866_c_().func_227872_b_();
        // Half-size of the square shadow box, giving 8 blocks per side around the grip.
        double r = 4.0D;
        // Shade maps to alpha and is clamped; shade 0.5 gives 127.
        int alpha = MathHelper.func_76125_a((int) (shade * 255.0F), 0, 255);
        for (float[] column : columns) {
            // Each column is a one-block cell clipped to the box. With grip x 10.3 and column 5,
            // x0 = 6.3 and x1 = 6, so the cell is skipped.
            double x0 = Math.max(column[0], grip.field_72450_a - r);
            double x1 = Math.min(column[0] + 1.0D, grip.field_72450_a + r);
            double z0 = Math.max(column[1], grip.field_72449_c - r);
            double z1 = Math.min(column[1] + 1.0D, grip.field_72449_c + r);
            if (x1 <= x0 || z1 <= z0) {
                continue;
            }
            // The 0.015 lift keeps the shadow above the column's ground surface.
            float y = (float) (column[2] + 0.015D - here.field_72448_b);
            float[] xs = {(float) (x0 - here.field_72450_a), (float) (x1 - here.field_72450_a)};
            float[] zs = {(float) (z0 - here.field_72449_c), (float) (z1 - here.field_72449_c)};
            // UVs come from the clipped bounds, so the texture runs continuously across tiles over
            // the whole box.
            float[] us = {shadowU(x0, grip.field_72450_a, r), shadowU(x1, grip.field_72450_a, r)};
            float[] vs = {shadowV(z0, grip.field_72449_c, r), shadowV(z1, grip.field_72449_c, r)};
            // Corner pairs index xs and zs, walking the quad's outline.
            int[][] order = {{0, 0}, {0, 1}, {1, 1}, {1, 0}};
            for (int[] corner : order) {
                b.func_227888_a_(m, xs[corner[0]], y, zs[corner[1]]).func_225586_a_(255, 255, 255,
                        alpha).func_225583_a_(us[corner[0]], vs[corner[1]]).func_227891_b_(
                                OverlayTexture.field_229196_a_).func_227886_a_(light).func_227887_a_(n, 0.0F,
                                        1.0F, 0.0F).func_181675_d();
            }
        }
    }

    /** Maps a world X within the shadow box to U 0.5..1. */
    private static float shadowU(double x, double centre, double r) {
        // x at centre gives u 0.75, and x at centre + 4 gives 1.0; values outside the box clamp to
        // the edges.
        return lerp(SHADOW_U0, SHADOW_U1, (float) MathHelper.func_151237_a((x - centre) / (2.0D * r)
                + 0.5D, 0.0D, 1.0D));
    }

    /** Maps a world Z within the shadow box to V 0.5..1. */
    private static float shadowV(double z, double centre, double r) {
        // Same mapping as shadowU, onto the lower-half V range.
        return lerp(LOW_V0, LOW_V1, (float) MathHelper.func_151237_a((z - centre) / (2.0D * r)
                + 0.5D, 0.0D, 1.0D));
    }

    /** Trail behind a flying needle: two perpendicular quads along the flight path. */
    static void drawTrail(MatrixStack stack, IVertexBuilder b,
                          AmeSenbonShower.SenbonShowerEntity.Needle n, float age,
                          Vector3d here, int light) {
        // Repeats the heading and flight-window checks from the caller, so this is also correct
        // when called on its own.
        Vector3d dir = n.to.func_178788_d(n.from);
        if (dir.func_189985_c() < 1.0E-6D) {
            return;
        }
        dir = dir.func_72432_b();
        float into = age - n.born;
        if (into < 0.0F || into >= n.flight) {
            return;
        }
        // Head sits just behind the needle's current flight position.
        Vector3d head = n.from.func_178787_e(n.to.func_178788_d(n.from).func_186678_a(into / n.flight))
                .func_178788_d(dir.func_186678_a(0.1D));
        // Trail length is capped by the distance flown. On a 5-block path at one tenth of the
        // flight, the head is 0.4 from the start, so the trail is 0.4 long.
        double length = Math.min(TRAIL_LENGTH, head.func_178788_d(n.from).func_72430_b(dir));
        // Trails shorter than 0.05 are dropped right after launch.
        if (length < 0.05D) {
            return;
        }
        Vector3d tail = head.func_178788_d(dir.func_186678_a(length));
        double w = 0.022D; // quad half-width
        // The cross with up vanishes for vertical flight, so the X axis is used instead.
        Vector3d side = dir.func_72431_c(new Vector3d(0.0D, 1.0D, 0.0D));
        if (side.func_189985_c() < 1.0E-4D) {
            side = dir.func_72431_c(new Vector3d(1.0D, 0.0D, 0.0D));
        }
        side = side.func_72432_b().func_186678_a(w);
        // A second ribbon at right angles to the first keeps the streak visible from any side.
        Vector3d other = dir.func_72431_c(side).func_72432_b().func_186678_a(w);
        Matrix4f m = stack.func_227866_c_().func_227870_a_();
        Matrix3f nm = stack.func_227866_c_().func_227872_b_();
        for (Vector3d p : new Vector3d[]{side, other}) {
            // The head edge takes v 0.5 and the tail edge v 1.0, so the streak texture runs along
            // the path.
            trailVertex(b, m, nm, head.func_178787_e(p), here, STREAK_U1, LOW_V0, light);
            trailVertex(b, m, nm, head.func_178788_d(p), here, STREAK_U0, LOW_V0, light);
            trailVertex(b, m, nm, tail.func_178788_d(p), here, STREAK_U0, LOW_V1, light);
            trailVertex(b, m, nm, tail.func_178787_e(p), here, STREAK_U1, LOW_V1, light);
        }
    }

    private static void trailVertex(IVertexBuilder b, Matrix4f m, Matrix3f n, Vector3d p, Vector3d here,
                                    float u, float v, int light) {
        // Fixed alpha 150 and an upward normal for every streak vertex.
        b.func_227888_a_(m, (float) (p.field_72450_a - here.field_72450_a),
                (float) (p.field_72448_b - here.field_72448_b), (float) (p.field_72449_c - here.field_72449_c))
                .func_225586_a_(255, 255, 255, 150).func_225583_a_(u, v).func_227891_b_(OverlayTexture.field_229196_a_)
                .func_227886_a_(light).func_227887_a_(n, 0.0F, 1.0F, 0.0F).func_181675_d();
    }

    private static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    /**
     * Region midpoint in u, used as the fold line's texture coordinate.
     */
    private static float mid(float a, float b) {
        return (a + b) * 0.5F;
    }

    private static IBakedModel bakedOrNull(ResourceLocation location) {
        // The special model is compared with the missing model, so an unregistered or failed bake
        // reads as null.
        IBakedModel model = Minecraft.func_71410_x().func_209506_al().getModel(location);
        IBakedModel missing = Minecraft.func_71410_x().func_209506_al().func_174951_a();
        return model != null && model != missing ? model : null;
    }
}
