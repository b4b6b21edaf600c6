package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.iceeramen.systems.story.setpieces.StorySetPieceEntities;
import net.mcreator.iceeramen.systems.story.setpieces.StorySetPieceEntity;
import net.mcreator.iceeramen.systems.story.setpieces.StorySetPieceSpec;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ActiveRenderInfo;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderState;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.ClippingHelper;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Matrix3f;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.math.vector.Vector3f;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ModelRegistryEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.client.registry.RenderingRegistry;

/**
 * Draws every set-piece kind from its {@link
 * net.mcreator.iceeramen.systems.story.setpieces.StorySetPieceSpec}, written in
 * the entity's local frame:
 * <ul>
 *   <li>The four-violet-flames kind renders a box-shaped barrier: tinted
 *       walls and roof skinned with the {@link BarrierChakraField} noise and,
 *       at close range, its layer pattern, glowing edges and corner beacons,
 *       plus ripples and a surge where the barrier was touched.</li>
 *   <li>The lantern kinds draw a faceted lantern mesh under a view-facing
 *       glow halo.</li>
 * </ul>
 */
@OnlyIn(Dist.CLIENT)
public final class StorySetPieceRenderer extends EntityRenderer<StorySetPieceEntity> {
    private static final ResourceLocation WHITE = tex("white");
    private static final ResourceLocation GLOW = tex("soft_glow");
    private static final ResourceLocation LANTERN = tex("paper_lantern");

    private static final int FULL_BRIGHT = 0x00F000F0;
    private static final int BASE_R = 58;
    private static final int BASE_G = 16;
    private static final int BASE_B = 122;
    /** Tint of the noise skin. */
    private static final float[] NOISE_TINT = {0.50f, 0.22f, 1.0f};
    /** Tint of the layer skin. */
    private static final float[] LAYER_TINT = {0.82f, 0.72f, 1.0f};
    private static final float WALL_NOISE_ALPHA = 0.38f;
    private static final float WALL_LAYER_ALPHA = 0.34f;
    private static final float ROOF_ENERGY = 0.72f;
    /** Gain of a face the viewer is neither in front of nor inside. */
    private static final float FAR_FACE = 0.45f;
    /** How long a touch keeps its ripple and surge drawn, in ticks. */
    private static final int FLARE_TICKS = 24;
    /**
     * Viewer distance, beyond the barrier's box, at which the layer starts to
     * fade; past {@link #LAYER_LOD_FAR} it is not drawn at all.
     */
    private static final double LAYER_LOD_NEAR = 64.0;
    private static final double LAYER_LOD_FAR = 112.0;

    /**
     * Per-entity touch state {@code {lastSeenId, anchorAge}}, used to time the
     * touch effects. WeakHashMap lets a removed entity's entry be collected.
     */
    private final Map<StorySetPieceEntity, float[]> flareSeen = new WeakHashMap<>();

    private StorySetPieceRenderer(EntityRendererManager rm) {
        super(rm);
        // No shadow is drawn under the set piece.
        this.field_76989_e = 0.0F;
    }

    private static ResourceLocation tex(String name) {
        return new ResourceLocation("iceeramen", "textures/entity/story_setpiece/" + name + ".png");
    }

    public static final class ModelRegisterHandler {
        @SubscribeEvent
        public void registerModels(ModelRegistryEvent event) {
            RenderingRegistry.registerEntityRenderingHandler(StorySetPieceEntities.SET_PIECE,
                    rm -> new StorySetPieceRenderer(rm));
        }
    }

    @Override
    public boolean func_225626_a_(StorySetPieceEntity entity, ClippingHelper frustum, double camX, double camY,
            double camZ) {
        // Decides by distance alone and ignores the frustum, so the set piece is never
        // frustum-culled; only the render-distance check applies.
        return entity.func_70112_a(entity.func_70092_e(camX, camY, camZ));
    }

    @Override
    public ResourceLocation func_110775_a(StorySetPieceEntity entity) {
        return WHITE;
    }

    @Override
    public void func_225623_a_(StorySetPieceEntity entity, float entityYaw, float partialTicks,
            MatrixStack poseStack, IRenderTypeBuffer buffer, int packLight) {
        StorySetPieceSpec spec = entity.getSpec();
        // Partial ticks keep the animation smooth between ticks.
        float age = entity.field_70173_aa + partialTicks;
        float fade = StorySetPieceSpec.fade(age, entity.getStopAge());
        // Returns before the push, so push and pop stay paired.
        if (fade <= 0.0F) {
            return;
        }
        poseStack.func_227860_a_();
        if (spec.kind == StorySetPieceSpec.Kind.FOUR_VIOLET_FLAMES) {
            renderBarrier(entity, spec, age, fade, poseStack, buffer);
        } else {
            renderLanterns(entity, spec, age, fade, poseStack, buffer);
        }
        poseStack.func_227865_b_();
    }

    // ---- The barrier ----

    private void renderBarrier(StorySetPieceEntity entity, StorySetPieceSpec spec, float age, float fade,
            MatrixStack poseStack, IRenderTypeBuffer buffer) {
        Matrix4f pose = poseStack.func_227866_c_().func_227870_a_();
        Matrix3f normal = poseStack.func_227866_c_().func_227872_b_();
        float rise = spec.riseProgress(age);
        float h = spec.height * rise;
        // Nothing is drawn until the barrier has risen above 0.02.
        if (h <= 0.02F) {
            return;
        }
        // Seconds, at 20 ticks per second.
        float time = age / 20.0F;
        float hx = spec.halfX;
        float hz = spec.halfZ;
        // This corner order fixes the face order shared by along, energySkin, faceGains and
        // touchedSurface. Side i runs from corners[i] to corners[i+1] in N, E, S, W order, and the
        // roof is index 4. Reordering one breaks the others.
        float[][] corners = {{-hx, -hz}, {hx, -hz}, {hx, hz}, {-hx, hz}};
        // Perimeter coordinate of each corner, so the field runs continuously
        // around the walls.
        float[] along = {0.0F, 2.0F * hx, 2.0F * hx + 2.0F * hz, 4.0F * hx + 2.0F * hz};
        float perimeter = 4.0F * (hx + hz);

        float[] flare = entity.getFlare();
        float flareSince = flareSince(entity, flare, age);
        Surface touched = flareSince >= 0.0F && flareSince < FLARE_TICKS
                ? touchedSurface(spec, flare, corners, along, h)
                : null;
        // Touch effects advance in 2-tick steps: flareSince 5.7 gives step 4. Every timing below
        // (touchOut, grow, the core and the rings) reads step, so the touch animation moves in
        // discrete steps.
        float step = touched == null ? 0.0F : (float) Math.floor(flareSince / 2.0F) * 2.0F;
        // The touch effects ease out over the later part of the touch.
        float touchOut = touched == null ? 0.0F
                : 1.0F - MathHelper.func_76131_a((step - 6.0F) / 16.0F, 0.0F, 1.0F);
        // riseSurge is 1 at spawn and reaches 0 at riseTicks + 6, the same bound the base flash
        // below checks.
        float riseSurge = MathHelper.func_76131_a(1.0F - age / (spec.riseTicks + 6.0F), 0.0F, 1.0F);
        // gain starts at 1.6 on spawn and settles to 1.0 from tick 12, scaled by fade.
        float gain = (1.0F + 0.6F * MathHelper.func_76131_a(1.0F - age / 12.0F, 0.0F, 1.0F)) * fade;

        double[] eye = eyeLocal(entity, spec);
        float[] faceGain = faceGains(spec, eye, h);
        if (touched != null) {
            // The touched face brightens up to 1.45 times and eases back with touchOut.
            faceGain[touched.index] *= 1.0F + 0.45F * touchOut;
        }

        IVertexBuilder materialVb = buffer.getBuffer(MembraneRenderType.get(WHITE));

        // --- Plain tinted walls and roof.
        for (int side = 0; side < 4; side++) {
            float[] a = corners[side];
            float[] b = corners[(side + 1) % 4];
            // The walls split at 35% of the height. The lower band starts more opaque, so the base
            // reads denser than the top.
            wall(materialVb, pose, normal, spec, a, b, 0.0F, h * 0.35F, 0.0F, 1.0F, 0.0F, 1.0F,
                    BASE_R, BASE_G, BASE_B, 0.44F * fade, 0.34F * fade);
            wall(materialVb, pose, normal, spec, a, b, h * 0.35F, h, 0.0F, 1.0F, 0.0F, 1.0F,
                    BASE_R, BASE_G, BASE_B, 0.34F * fade, 0.26F * fade);
        }
        roof(materialVb, pose, normal, spec, h, 0.0F, 0.0F, 1.0F, 1.0F,
                52, 12, 112, 0.22F * fade);

        // --- The noise skin.
        IVertexBuilder vb = buffer.getBuffer(BarrierChakraMaterial.noise());
        energySkin(vb, pose, normal, spec, corners, along, h,
                BarrierChakraField.noise(perimeter, age, spec.seed),
                NOISE_TINT, WALL_NOISE_ALPHA * gain, faceGain);

        // --- The layer skin: close range only, fading out with distance.
        float layerLod = layerLod(spec, eye, h);
        if (layerLod > 0.0F) {
            BarrierChakraField layerField = BarrierChakraField.layer(perimeter, age, spec.seed);
            IVertexBuilder lvb = buffer.getBuffer(BarrierChakraMaterial.layer());
            energySkin(lvb, pose, normal, spec, corners, along, h,
                    layerField, LAYER_TINT, WALL_LAYER_ALPHA * gain * layerLod, faceGain);
            if (touched != null) {
                // grow reaches 1 by step 4, so the surge radius widens from 1.4 to 4.6.
                float grow = MathHelper.func_76131_a(step / 4.0F, 0.0F, 1.0F);
                surge(lvb, pose, normal, spec, touched, 1.4F + 3.2F * grow,
                        layerField, 0.95F * touchOut * fade * layerLod);
            }
        }

        // --- Edges and corner beacons.
        IVertexBuilder ribbon = buffer.getBuffer(RenderType.func_228652_i_(WHITE));
        float pulse = 0.80F + 0.20F * MathHelper.func_76126_a(time * 3.1F);
        // Brightness scales the colour, not alpha. The float-tint vertex always writes alpha 255,
        // so these layers fade by darkening.
        int er = (int) (200 * fade * pulse);
        int eg = (int) (110 * fade * pulse);
        int eb = (int) (255 * fade * pulse);
        for (int side = 0; side < 4; side++) {
            float[] a = corners[side];
            float[] b = corners[(side + 1) % 4];
            edge(ribbon, pose, normal, spec, a[0], 0.04F, a[1], b[0], 0.04F, b[1], 0.14F, er, eg, eb);
            edge(ribbon, pose, normal, spec, a[0], h, a[1], b[0], h, b[1], 0.12F, er, eg, eb);
            // Only the vertical at each side's a corner is drawn here; the four sides cover all
            // four corners.
            edge(ribbon, pose, normal, spec, a[0], 0.0F, a[1], a[0], h, a[1], 0.14F, er, eg, eb);
        }
        if (spec.corners) {
            for (int c = 0; c < 4; c++) {
                float[] cn = corners[c];
                // Each corner is offset 1.7 radians in phase, and beacon runs from 0.4 to 1.0.
                float beacon = 0.7F + 0.3F * MathHelper.func_76126_a(time * 4.0F + c * 1.7F);
                int br = (int) (150 * fade * beacon);
                int bg = (int) (60 * fade * beacon);
                int bb = (int) (230 * fade * beacon);
                // A wide beam at a third of the colour sits under a narrow full-colour one. Both
                // grow taller with rise.
                edge(ribbon, pose, normal, spec, cn[0], 0.0F, cn[1], cn[0], h + 3.0F * rise, cn[1], 0.7F, br / 3, bg / 3, bb / 3);
                edge(ribbon, pose, normal, spec, cn[0], 0.0F, cn[1], cn[0], h + 2.0F * rise, cn[1], 0.3F, br, bg, bb);
            }
        }
        // A brief flash along the base while the barrier rises.
        if (age < spec.riseTicks + 6) {
            float flash = riseSurge * fade;
            int f = (int) (255 * flash);
            for (int side = 0; side < 4; side++) {
                float[] a = corners[side];
                float[] b = corners[(side + 1) % 4];
                // The width never drops below 0.1, but the colour reaches 0 with flash.
                edge(ribbon, pose, normal, spec, a[0], 0.30F, a[1], b[0], 0.30F, b[1],
                        0.90F * flash + 0.10F, f, (int) (f * 0.6F), f);
            }
        }
        if (touched != null) {
            ripple(ribbon, pose, normal, spec, touched, step, fade, flare);
        }
    }

    /**
     * The walls and roof skinned with {@code field}. Walls are mapped through
     * {@link BarrierChakraField#u} on the perimeter coordinate, so the skin runs
     * continuously from one wall to the next.
     */
    private static void energySkin(IVertexBuilder vb, Matrix4f pose, Matrix3f normal,
                                   StorySetPieceSpec spec, float[][] corners, float[] along, float h,
                                   BarrierChakraField field, float[] tintFactor, float alpha, float[] faceGain) {
        int r = clamp255(tintFactor[0]);
        int g = clamp255(tintFactor[1]);
        int b = clamp255(tintFactor[2]);
        for (int side = 0; side < 4; side++) {
            float[] a = corners[side];
            float[] bb = corners[(side + 1) % 4];
            float segment = (float) Math.hypot(bb[0] - a[0], bb[1] - a[1]);
            float c = alpha * faceGain[side];
            // u1 continues from this wall's start by the wall's length, so the next wall's u0
            // begins where this one ends.
            float u0 = field.u(along[side]);
            float u1 = field.u(along[side] + segment);
            // This is the same 35% split as the plain walls, so the skin bands line up with them.
            // Alpha falls from c at the base to 0.78c at the top.
            float mid = h * 0.35F;
            wall(vb, pose, normal, spec, a, bb, 0.0F, mid, u0, u1, field.v(0.0F), field.v(mid),
                    r, g, b, c, c * 0.85F);
            wall(vb, pose, normal, spec, a, bb, mid, h, u0, u1, field.v(mid), field.v(h),
                    r, g, b, c * 0.85F, c * 0.78F);
        }
        float c = alpha * ROOF_ENERGY * faceGain[4];
        // The roof maps local x 0..2*halfX to u and z to v, the same mapping Surface.fieldU uses
        // on the roof.
        roof(vb, pose, normal, spec, h, field.u(0.0F), field.v(0.0F),
                field.u(2.0F * spec.halfX), field.v(2.0F * spec.halfZ), r, g, b, c);
    }

    /** The camera position in entity-local coordinates (x, y, z). */
    private static double[] eyeLocal(StorySetPieceEntity entity, StorySetPieceSpec spec) {
        Vector3d cam = Minecraft.func_71410_x().field_71460_t.func_215316_n().func_216785_c();
        double[] xz = spec.toLocal(cam.field_72450_a - entity.func_226277_ct_(),
                cam.field_72449_c - entity.func_226281_cx_());
        return new double[] {xz[0], cam.field_72448_b - entity.func_226278_cu_(), xz[1]};
    }

    /**
     * Per-face view gain in face order (N E S W roof): full when the viewer is
     * inside the box or in front of the face, {@link #FAR_FACE} otherwise.
     */
    private static float[] faceGains(StorySetPieceSpec spec, double[] eye, float h) {
        double ex = eye[0];
        double ey = eye[1];
        double ez = eye[2];
        // The bounds are strict. A viewer exactly on a face plane counts as neither inside nor in
        // front, so that face gets FAR_FACE. From a corner region two faces can be in front, e.g.
        // north and east. A viewer below the box, within its footprint, gets FAR_FACE on every
        // face.
        boolean inside = Math.abs(ex) < spec.halfX && Math.abs(ez) < spec.halfZ
                && ey > 0.0 && ey < h;
        boolean outsideN = ez < -spec.halfZ;
        boolean outsideS = ez > spec.halfZ;
        boolean outsideE = ex > spec.halfX;
        boolean outsideW = ex < -spec.halfX;
        boolean outsideUp = ey > h;
        boolean[] front = {outsideN, outsideE, outsideS, outsideW, outsideUp};
        float[] gain = new float[5];
        for (int face = 0; face < 5; face++) {
            gain[face] = !inside && !front[face] ? FAR_FACE : 1.0F;
        }
        return gain;
    }

    /**
     * Layer visibility 0..1 for the viewer's distance to the box edge (not the
     * centre). Full inside {@link #LAYER_LOD_NEAR}, fading linearly to zero by
     * {@link #LAYER_LOD_FAR}.
     */
    private static float layerLod(StorySetPieceSpec spec, double[] eye, float h) {
        double dx = Math.max(0.0, Math.abs(eye[0]) - spec.halfX);
        double dz = Math.max(0.0, Math.abs(eye[2]) - spec.halfZ);
        // Vertical distance from the slab 0..h, or 0 when the viewer is between its planes.
        double dy = eye[1] < 0.0 ? -eye[1] : Math.max(0.0, eye[1] - h);
        double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // E.g. 88 blocks from the box gives (112 - 88) / 48 = 0.5. Inside the box the distance is
        // 0.
        return (float) MathHelper.func_151237_a((LAYER_LOD_FAR - distance) / (LAYER_LOD_FAR - LAYER_LOD_NEAR), 0.0, 1.0);
    }

    /**
     * Ticks since the entity's current {@link
     * net.mcreator.iceeramen.systems.story.setpieces.StorySetPieceEntity#getFlare()}
     * touch was first seen, or -1 when there is none. A new touch is anchored
     * at the current age, unless its own age is more than 64 ticks behind.
     */
    private float flareSince(StorySetPieceEntity entity, float[] flare, float age) {
        float[] seen = flareSeen.get(entity);
        if (seen == null) {
            // On first sight the anchor is the touch's own stamp, not the current age, so a touch
            // made before this renderer saw the entity is not replayed. With no touch, -1 is
            // stored as the seen id, so a later touch with any other stamp takes the branch below.
            seen = new float[] {flare == null ? -1.0F : flare[3], flare == null ? age : flare[3]};
            flareSeen.put(entity, seen);
        }
        if (flare == null) {
            return -1.0F;
        }
        if (seen[0] != flare[3]) {
            seen[0] = flare[3];
            // flare[3] is compared with the entity age, so it serves as both the touch's identity
            // and its start tick. A new touch at most 64 ticks old restarts from zero at the
            // current age. An older one keeps its own start, so it already reads past FLARE_TICKS
            // and draws nothing. E.g. at age 100, a touch stamped 90 returns 0 and one stamped 20
            // returns 80.
            seen[1] = age - flare[3] > 64.0F ? flare[3] : age;
        }
        return age - seen[1];
    }

    /** One skin plane a touch can land on: a wall, or the roof. */
    private static final class Surface {
        static final int ROOF = 4;
        /** Wall index (segment a→b along the perimeter) or {@link #ROOF}. */
        final int index;
        final float ax, az;
        /** Unit tangent along a wall; unused on the roof. */
        final float dx, dz;
        /** Perimeter coordinate of a wall's a corner; 0 on the roof. */
        final float along0;
        final float sMax, tMax;
        /** Roof plane height; unused on a wall. */
        final float y;
        /** Touch position in the surface's own (s, t) coordinates. */
        final float s0, t0;

        Surface(int index, float ax, float az, float dx, float dz, float along0,
                float sMax, float tMax, float y, float s0, float t0) {
            this.index = index;
            this.ax = ax;
            this.az = az;
            this.dx = dx;
            this.dz = dz;
            this.along0 = along0;
            this.sMax = sMax;
            this.tMax = tMax;
            this.y = y;
            this.s0 = s0;
            this.t0 = t0;
        }

        boolean roof() {
            return this.index == ROOF;
        }

        float clampS(float s) {
            return MathHelper.func_76131_a(s, 0.0F, this.sMax);
        }
        float clampT(float t) {
            return MathHelper.func_76131_a(t, 0.0F, this.tMax);
        }
        boolean contains(float s, float t) {
            return s >= 0.0F && s <= this.sMax && t >= 0.0F && t <= this.tMax;
        }

        /** Surface (s, t) as an entity-local point (x, y, z). */
        float[] local(float s, float t) {
            return this.roof()
                    ? new float[] {this.ax + s, this.y, this.az + t}
                    : new float[] {this.ax + this.dx * s, t, this.az + this.dz * s};
        }

        /** The continuous {@link BarrierChakraField#u} coordinate of a surface s. */
        float fieldU(float s) {
            // Matches energySkin: a wall is offset by its perimeter start, and the roof by x from
            // its -halfX edge. This keeps touch effects lined up with the skin pattern.
            return this.roof() ? s : this.along0 + s;
        }
    }

    /**
     * The skin plane a touch lands on: the roof when the touch is above the
     * footprint and closer to the roof height than to a wall, otherwise the
     * nearest wall.
     */
    private static Surface touchedSurface(StorySetPieceSpec spec, float[] flare, float[][] corners,
                                          float[] along, float h) {
        double[] xz = spec.toLocal(flare[0], flare[2]);
        float lx = (float) xz[0];
        float lz = (float) xz[1];
        float y = flare[1];
        float hx = spec.halfX;
        float hz = spec.halfZ;
        float toWallX = Math.abs(hx - Math.abs(lx));
        float toWallZ = Math.abs(hz - Math.abs(lz));
        boolean over = Math.abs(lx) <= hx + 1.0F && Math.abs(lz) <= hz + 1.0F;
        // The roof wins only when the touch lies over the footprint, with 1 block of slack, and is
        // nearer the roof height than the nearest wall plane.
        if (over && Math.abs(h - y) < Math.min(toWallX, toWallZ)) {
            // On the roof, s runs along x from -halfX and t along z from -halfZ. The touch point
            // is clamped into the footprint.
            return new Surface(Surface.ROOF, -hx, -hz, 1.0F, 0.0F, 0.0F,
                    2.0F * hx, 2.0F * hz, h,
                    MathHelper.func_76131_a(lx + hx, 0.0F, 2.0F * hx),
                    MathHelper.func_76131_a(lz + hz, 0.0F, 2.0F * hz));
        }
        // The index follows the corner order: 0 north (z = -halfZ), 1 east (x = +halfX), 2 south,
        // 3 west. A tie goes to a Z wall.
        int side = toWallX < toWallZ ? (lx > 0.0F ? 1 : 3) : (lz > 0.0F ? 2 : 0);
        float[] a = corners[side];
        float[] b = corners[(side + 1) % 4];
        // The floor keeps the tangent division finite if a wall has zero length.
        float segment = (float) Math.max(0.0001, Math.hypot(b[0] - a[0], b[1] - a[1]));
        float dx = (b[0] - a[0]) / segment;
        float dz = (b[1] - a[1]) / segment;
        float s0 = MathHelper.func_76131_a((lx - a[0]) * dx + (lz - a[1]) * dz, 0.0F, segment);
        // Keeps the touch at least 0.4 from the wall's bottom and top. A wall lower than 0.8 pins
        // it to mid-height. E.g. h 3 gives 0.4..2.6, and h 0.6 gives 0.3.
        float t0 = MathHelper.func_76131_a(y, Math.min(0.4F, h * 0.5F), Math.max(h * 0.5F, h - 0.4F));
        return new Surface(side, a[0], a[1], dx, dz, along[side], segment, h, 0.0F, s0, t0);
    }

    /**
     * The surge at the touch, drawn on the layer so its pattern shows through:
     * a disc that is opaque at the centre and clear at the rim.
     */
    private static void surge(IVertexBuilder vb, Matrix4f pose, Matrix3f normal, StorySetPieceSpec spec,
                              Surface face, float radius, BarrierChakraField field, float alpha) {
        if (alpha <= 0.01F) {
            return;
        }
        int r = clamp255(0.97F);
        int g = clamp255(0.90F);
        int b = 255;
        int centre = (int) (MathHelper.func_76131_a(alpha, 0.0F, 1.0F) * 255);
        int segments = 14;
        for (int i = 0; i < segments; i++) {
            double a0 = 2.0 * Math.PI * i / segments;
            double a1 = 2.0 * Math.PI * (i + 1) / segments;
            // Rim points are clamped onto the face, so near a border the disc flattens against it.
            float s1 = face.clampS(face.s0 + (float) Math.cos(a0) * radius);
            float t1 = face.clampT(face.t0 + (float) Math.sin(a0) * radius);
            float s2 = face.clampS(face.s0 + (float) Math.cos(a1) * radius);
            float t2 = face.clampT(face.t0 + (float) Math.sin(a1) * radius);
            // The centre is emitted twice, so each quad collapses to a triangle wedge. The rim
            // vertices carry alpha 0, so each of the 14 wedges blends from opaque to clear.
            faceVertex(vb, pose, normal, spec, face, face.s0, face.t0, field, r, g, b, centre);
            faceVertex(vb, pose, normal, spec, face, face.s0, face.t0, field, r, g, b, centre);
            faceVertex(vb, pose, normal, spec, face, s1, t1, field, r, g, b, 0);
            faceVertex(vb, pose, normal, spec, face, s2, t2, field, r, g, b, 0);
        }
    }

    /** One layer vertex of a touch effect, positioned and mapped on its touch face. */
    private static void faceVertex(IVertexBuilder vb, Matrix4f pose, Matrix3f normal, StorySetPieceSpec spec,
                                   Surface face, float s, float t, BarrierChakraField field, int r, int g, int b, int alpha) {
        float[] p = face.local(s, t);
        double[] w = spec.toWorld(p[0], p[2]);
        vertex(vb, pose, normal, w[0], p[1], w[1], field.u(face.fieldU(s)), field.v(t), r, g, bl(b), alpha);
    }

    private static int bl(int b) {
        return b;
    }

    /**
     * The touched point: first a bright core and four spokes at a seeded
     * angle, then two expanding rings, staggered in time.
     */
    private static void ripple(IVertexBuilder vb, Matrix4f pose, Matrix3f normal,
                               StorySetPieceSpec spec, Surface face, float step, float fade, float[] flare) {
        // The cast applies before the multiply. The same touch stamp and seed give the same spokes
        // every frame.
        int seed = (int) flare[3] * 31 + spec.seed;
        if (step < 4.0F) {
            // The touch itself: a growing, fading core.
            float k = (1.0F - step / 6.0F) * fade;
            float[] hot = {k, 0.9F * k, k};
            float radius = 0.7F + 0.3F * step;
            int segments = 12;
            for (int i = 0; i < segments; i++) {
                double a0 = 2.0 * Math.PI * i / segments;
                double a1 = 2.0 * Math.PI * (i + 1) / segments;
                // The centre fills the first two corners, so each quad is a triangle wedge of the
                // core fan.
                faceQuad(vb, pose, normal, spec, face, face.s0, face.t0,
                        face.s0, face.t0,
                        face.s0 + (float) Math.cos(a0) * radius, face.t0 + (float) Math.sin(a0) * radius,
                        face.s0 + (float) Math.cos(a1) * radius, face.t0 + (float) Math.sin(a1) * radius, hot, true);
            }
            float[] spark = {0.80F * k, 0.55F * k, k};
            // hash is 0..1, so turn spans a quarter turn. With four spokes 90 degrees apart, that
            // covers every orientation.
            double turn = hash(seed) * Math.PI * 0.5;
            for (int i = 0; i < 4; i++) {
                double angle = turn + Math.PI * 0.5 * i;
                float length = (1.7F + hash(seed + i) * 0.9F) * (1.0F + 0.35F * step);
                float c = (float) Math.cos(angle);
                float sn = (float) Math.sin(angle);
                float w = 0.20F;
                // Sliver quad along the spoke, narrow across it.
                faceQuad(vb, pose, normal, spec, face, face.s0 - sn * w, face.t0 + c * w,
                        face.s0 + sn * w, face.t0 - c * w,
                        face.s0 + c * length, face.t0 + sn * length,
                        face.s0 + c * length, face.t0 + sn * length, spark, true);
            }
        }
        // Two expanding rings, the second starting later.
        for (int ring = 0; ring < 2; ring++) {
            // Ring 0 shows from step 2 to 16 and ring 1 from step 7 to 21, so from step 8 to 20
            // since step is even. Each ring grows from radius 0.8 to 5.4 while its band narrows
            // from 0.4 to 0.1 wide and dims to 0.
            float p = (step - 2.0F - ring * 5.0F) / 14.0F;
            if (p < 0.0F || p > 1.0F) {
                continue;
            }
            float radius = 0.8F + 4.6F * p;
            float half = (0.10F + 0.30F * (1.0F - p)) * 0.5F;
            float k = (1.0F - p) * fade;
            float[] c = {0.90F * k, 0.74F * k, k};
            int segments = 24;
            for (int i = 0; i < segments; i++) {
                double a0 = 2.0 * Math.PI * i / segments;
                double a1 = 2.0 * Math.PI * (i + 1) / segments;
                float c0 = (float) Math.cos(a0);
                float n0 = (float) Math.sin(a0);
                float c1 = (float) Math.cos(a1);
                float n1 = (float) Math.sin(a1);
                // Unclamped: a ring segment that reaches past the face is dropped rather than
                // squashed onto its border.
                faceQuad(vb, pose, normal, spec, face,
                        face.s0 + c0 * (radius - half), face.t0 + n0 * (radius - half),
                        face.s0 + c1 * (radius - half), face.t0 + n1 * (radius - half),
                        face.s0 + c1 * (radius + half), face.t0 + n1 * (radius + half),
                        face.s0 + c0 * (radius + half), face.t0 + n0 * (radius + half), c, false);
            }
        }
    }

    /**
     * A double-sided quad on a face. With {@code clamp} its corners are pinned
     * to the face; otherwise it is dropped unless all corners lie on the face.
     */
    private static void faceQuad(IVertexBuilder vb, Matrix4f pose, Matrix3f normal, StorySetPieceSpec spec,
                                 Surface face, float s0, float t0, float s1, float t1, float s2, float t2,
                                 float s3, float t3, float[] tint, boolean clamp) {
        float[] s = {s0, s1, s2, s3};
        float[] t = {t0, t1, t2, t3};
        for (int i = 0; i < 4; i++) {
            if (clamp) {
                s[i] = face.clampS(s[i]);
                t[i] = face.clampT(t[i]);
            } else if (!face.contains(s[i], t[i])) {
                return;
            }
        }
        double[][] w = new double[4][];
        float[] y = new float[4];
        for (int i = 0; i < 4; i++) {
            float[] p = face.local(s[i], t[i]);
            w[i] = spec.toWorld(p[0], p[2]);
            y[i] = p[1];
        }
        // Both windings, so the quad shows from either side.
        for (int pass = 0; pass < 2; pass++) {
            for (int j = 0; j < 4; j++) {
                int i = pass == 0 ? j : 3 - j;
                vertex(vb, pose, normal, w[i][0], y[i], w[i][1], 0.5F, 0.5F, tint);
            }
        }
    }

    /** One wall quad from a to b between local heights y0..y1. */
    private static void wall(IVertexBuilder vb, Matrix4f pose, Matrix3f normal, StorySetPieceSpec spec,
                             float[] a, float[] b, float y0, float y1, float u0, float u1, float v0, float v1,
                             int r, int g, int bl, float alpha0, float alpha1) {
        double[] wa = spec.toWorld(a[0], a[1]);
        double[] wb = spec.toWorld(b[0], b[1]);
        int a0 = (int) (MathHelper.func_76131_a(alpha0, 0.0F, 1.0F) * 255);
        int a1 = (int) (MathHelper.func_76131_a(alpha1, 0.0F, 1.0F) * 255);
        vertex(vb, pose, normal, wa[0], y0, wa[1], u0, v0, r, g, bl, a0);
        vertex(vb, pose, normal, wb[0], y0, wb[1], u1, v0, r, g, bl, a0);
        vertex(vb, pose, normal, wb[0], y1, wb[1], u1, v1, r, g, bl, a1);
        vertex(vb, pose, normal, wa[0], y1, wa[1], u0, v1, r, g, bl, a1);
    }

    /** The roof quad: the four footprint corners at height y. */
    private static void roof(IVertexBuilder vb, Matrix4f pose, Matrix3f normal, StorySetPieceSpec spec,
                             float y, float u0, float v0, float u1, float v1, int r, int g, int bl, float alpha) {
        float hx = spec.halfX;
        float hz = spec.halfZ;
        double[] c0 = spec.toWorld(-hx, -hz);
        double[] c1 = spec.toWorld(hx, -hz);
        double[] c2 = spec.toWorld(hx, hz);
        double[] c3 = spec.toWorld(-hx, hz);
        int a = (int) (MathHelper.func_76131_a(alpha, 0.0F, 1.0F) * 255);
        vertex(vb, pose, normal, c0[0], y, c0[1], u0, v0, r, g, bl, a);
        vertex(vb, pose, normal, c1[0], y, c1[1], u1, v0, r, g, bl, a);
        vertex(vb, pose, normal, c2[0], y, c2[1], u1, v1, r, g, bl, a);
        vertex(vb, pose, normal, c3[0], y, c3[1], u0, v1, r, g, bl, a);
    }

    /**
     * A beam between two entity-local points with the given world width, as an
     * X-cross of double-sided quads so it reads from any viewing angle.
     */
    private static void edge(IVertexBuilder vb, Matrix4f pose, Matrix3f normal, StorySetPieceSpec spec,
                             float ax, float ay, float az, float bx, float by, float bz, float widthWorld,
                             int r, int g, int bl) {
        double[] wa = spec.toWorld(ax, az);
        double[] wb = spec.toWorld(bx, bz);
        Vector3d from = new Vector3d(wa[0], ay, wa[1]);
        Vector3d to = new Vector3d(wb[0], by, wb[1]);
        Vector3d dir = to.func_178788_d(from);
        // A segment with squared length below 1.0E-6, i.e. shorter than 0.001, has no usable
        // direction to build the cross from.
        if (dir.func_189985_c() < 1.0E-6) {
            return;
        }
        dir = dir.func_72432_b();
        // A reference axis nearly parallel to dir would collapse the cross product, so
        // near-vertical beams use x instead of up.
        Vector3d up = Math.abs(dir.field_72448_b) > 0.9 ? new Vector3d(1.0, 0.0, 0.0) : new Vector3d(0.0, 1.0, 0.0);
        Vector3d s1 = dir.func_72431_c(up).func_72432_b().func_186678_a(widthWorld * 0.5);
        // s1 and s2 are perpendicular to dir and to each other, so the two quads form an X.
        Vector3d s2 = dir.func_72431_c(s1).func_72432_b().func_186678_a(widthWorld * 0.5);
        float[] tint = {r / 255.0F, g / 255.0F, bl / 255.0F};
        for (Vector3d s : new Vector3d[] {s1, s2}) {
            for (int pass = 0; pass < 2; pass++) {
                // Negating the offset reverses the winding, so each quad shows from both sides.
                Vector3d o = pass == 0 ? s : s.func_186678_a(-1.0);
                vertex(vb, pose, normal, from.field_72450_a - o.field_72450_a, from.field_72448_b - o.field_72448_b, from.field_72449_c - o.field_72449_c, 0.0F, 0.0F, tint);
                vertex(vb, pose, normal, from.field_72450_a + o.field_72450_a, from.field_72448_b + o.field_72448_b, from.field_72449_c + o.field_72449_c, 1.0F, 0.0F, tint);
                vertex(vb, pose, normal, to.field_72450_a + o.field_72450_a, to.field_72448_b + o.field_72448_b, to.field_72449_c + o.field_72449_c, 1.0F, 1.0F, tint);
                vertex(vb, pose, normal, to.field_72450_a - o.field_72450_a, to.field_72448_b - o.field_72448_b, to.field_72449_c - o.field_72449_c, 0.0F, 1.0F, tint);
            }
        }
    }

    // ---- Lantern kinds: paper bodies + glow ----

    private void renderLanterns(StorySetPieceEntity entity, StorySetPieceSpec spec, float age, float fade,
            MatrixStack poseStack, IRenderTypeBuffer buffer) {
        // Lanterns fade in over the first 30 ticks.
        float appear = MathHelper.func_76131_a(age / 30.0F, 0.0F, 1.0F) * fade;
        double time = age / 20.0; // seconds
        // With pulsing, the value swings between 0.62 and 1.0. Without it, it holds at 0.85.
        float pulse = spec.pulse ? 0.62F + 0.38F * (0.5F + 0.5F * MathHelper.func_76126_a((float) (time * 1.25))) : 0.85F;
        ActiveRenderInfo camera = Minecraft.func_71410_x().field_71460_t.func_215316_n();

        // Phase 1: the paper bodies.
        IVertexBuilder paper = buffer.getBuffer(RenderType.func_228644_e_(LANTERN));
        Matrix4f pose = poseStack.func_227866_c_().func_227870_a_();
        Matrix3f normal = poseStack.func_227866_c_().func_227872_b_();
        for (int i = 0; i < spec.count; i++) {
            double[] p = spec.lantern(i, time);
            float alpha = (float) p[3] * appear;
            if (alpha <= 0.01F) {
                continue;
            }
            lanternBody(paper, pose, normal, p[0], p[1], p[2], (float) p[4], alpha, pulse);
        }

        // Phase 2: the lights — a view-facing halo plus a small inner core.
        IVertexBuilder halo = buffer.getBuffer(RenderType.func_228652_i_(GLOW));
        for (int i = 0; i < spec.count; i++) {
            double[] p = spec.lantern(i, time);
            float alpha = (float) p[3] * appear;
            if (alpha <= 0.01F) {
                continue;
            }
            // When pulsing, the halo shifts toward violet at the top of the pulse.
            float violet = spec.pulse ? Math.max(0.0F, pulse - 0.85F) * 2.2F : 0.0F;
            float glow = alpha * pulse;
            float[] warm = {glow * (0.95F - 0.25F * violet), glow * (0.50F - 0.20F * violet), glow * (0.16F + 0.50F * violet)};
            // 0.35 is the middle of the 0..0.70 body height. The halo edge is 2 * (1.30 + 0.40 *
            // pulse), about 3.1 to 3.4 blocks.
            billboard(halo, pose, normal, camera, entity, p[0], p[1] + 0.35D, p[2], 1.30F + pulse * 0.40F, warm);
            float[] core = {glow * 0.85F, glow * 0.62F, glow * 0.30F};
            billboard(halo, pose, normal, camera, entity, p[0], p[1] + 0.35D, p[2], 0.60F, core);
        }
    }

    /**
     * A faceted lantern: five eight-sided rings bulging out at the middle,
     * with short end caps mapped to the metal band of the texture. Spun by
     * {@code spinDeg} degrees about the vertical axis.
     */
    private static void lanternBody(IVertexBuilder vb, Matrix4f pose, Matrix3f normal,
                                    double cx, double cy, double cz, float spinDeg, float alpha, float pulse) {
        float[] ry = {0.00F, 0.18F, 0.36F, 0.54F, 0.70F};
        float[] rr = {0.17F, 0.29F, 0.33F, 0.29F, 0.17F};
        int sides = 8;
        // The light value is 234 at the pulse's low of 0.62 and 255 at its peak.
        int light = (int) (200 + 55 * pulse); // flat shading that brightens with the pulse
        int a = (int) (MathHelper.func_76131_a(alpha, 0.0F, 1.0F) * 255);
        double spin = Math.toRadians(spinDeg);
        for (int band = 0; band < ry.length - 1; band++) {
            // The four bands share v 0.12..0.88 at 0.19 each; band 0 covers 0.12..0.31.
            float v0 = 0.12F + 0.76F * band / (ry.length - 1);
            float v1 = 0.12F + 0.76F * (band + 1) / (ry.length - 1);
            for (int s = 0; s < sides; s++) {
                double a0 = spin + Math.PI * 2.0 * s / sides;
                double a1 = spin + Math.PI * 2.0 * (s + 1) / sides;
                float u0 = (float) s / sides;
                float u1 = (float) (s + 1) / sides;
                vertex(vb, pose, normal, cx + Math.cos(a0) * rr[band], cy + ry[band], cz + Math.sin(a0) * rr[band], u0, v0, light, light, light, a);
                vertex(vb, pose, normal, cx + Math.cos(a1) * rr[band], cy + ry[band], cz + Math.sin(a1) * rr[band], u1, v0, light, light, light, a);
                vertex(vb, pose, normal, cx + Math.cos(a1) * rr[band + 1], cy + ry[band + 1], cz + Math.sin(a1) * rr[band + 1], u1, v1, light, light, light, a);
                vertex(vb, pose, normal, cx + Math.cos(a0) * rr[band + 1], cy + ry[band + 1], cz + Math.sin(a0) * rr[band + 1], u0, v1, light, light, light, a);
            }
        }
        // End caps: a short stub cylinder in the metal band of the texture (u 0.1-0.2).
        for (int cap = 0; cap < 2; cap++) {
            float y = cap == 0 ? 0.0F : 0.70F;
            float r = 0.17F;
            float v = cap == 0 ? 0.97F : 0.03F;
            for (int s = 0; s < sides; s++) {
                double a0 = spin + Math.PI * 2.0 * s / sides;
                double a1 = spin + Math.PI * 2.0 * (s + 1) / sides;
                vertex(vb, pose, normal, cx + Math.cos(a0) * r, cy + y - 0.05F, cz + Math.sin(a0) * r, 0.10F, v, 255, 255, 255, a);
                vertex(vb, pose, normal, cx + Math.cos(a1) * r, cy + y - 0.05F, cz + Math.sin(a1) * r, 0.20F, v, 255, 255, 255, a);
                vertex(vb, pose, normal, cx + Math.cos(a1) * r, cy + y + 0.05F, cz + Math.sin(a1) * r, 0.20F, v, 255, 255, 255, a);
                vertex(vb, pose, normal, cx + Math.cos(a0) * r, cy + y + 0.05F, cz + Math.sin(a0) * r, 0.10F, v, 255, 255, 255, a);
            }
        }
    }

    /**
     * A camera-facing quad centred at (x, y, z) of edge length
     * {@code 2*size}, drawn with both windings.
     */
    private static void billboard(IVertexBuilder vb, Matrix4f pose, Matrix3f normal, ActiveRenderInfo camera,
                                  StorySetPieceEntity entity, double x, double y, double z, float size, float[] tint) {
        Vector3f up = camera.func_227997_m_().func_229195_e_();
        // The vector is copied first because the cross product changes the vector it is called on.
        // right ends up perpendicular to both the view and up.
        Vector3f right = up.func_229195_e_();
        right.func_195896_c(camera.func_227996_l_());
        double rw = right.func_195899_a() * size;
        double rh = right.func_195900_b() * size;
        double rl = right.func_195902_c() * size;
        double uw = up.func_195899_a() * size;
        double uh = up.func_195900_b() * size;
        double ul = up.func_195902_c() * size;
        vertex(vb, pose, normal, x - rw - uw, y - rh - uh, z - rl - ul, 0.0F, 1.0F, tint);
        vertex(vb, pose, normal, x + rw - uw, y + rh - uh, z + rl - ul, 1.0F, 1.0F, tint);
        vertex(vb, pose, normal, x + rw + uw, y + rh + uh, z + rl + ul, 1.0F, 0.0F, tint);
        vertex(vb, pose, normal, x - rw + uw, y - rh + uh, z - rl + ul, 0.0F, 0.0F, tint);
        // The same four corners in reverse order, so the quad shows from both sides.
        vertex(vb, pose, normal, x - rw + uw, y - rh + uh, z - rl + ul, 0.0F, 0.0F, tint);
        vertex(vb, pose, normal, x + rw + uw, y + rh + uh, z + rl + ul, 1.0F, 0.0F, tint);
        vertex(vb, pose, normal, x + rw - uw, y + rh - uh, z + rl - ul, 1.0F, 1.0F, tint);
        vertex(vb, pose, normal, x - rw - uw, y - rh - uh, z - rl - ul, 0.0F, 1.0F, tint);
    }

    /** The vertex tail every quad shares (full bright, up normal). */
    private static void vertex(IVertexBuilder vb, Matrix4f pose, Matrix3f normal,
                               double x, double y, double z, float u, float v, int r, int g, int b, int a) {
        // FULL_BRIGHT packs block and sky light at 15 each, so world light never dims a set piece.
        vb.func_227888_a_(pose, (float) x, (float) y, (float) z)
                .func_225586_a_(r, g, b, a)
                .func_225583_a_(u, v)
                .func_227891_b_(OverlayTexture.field_229196_a_)
                .func_227886_a_(FULL_BRIGHT)
                .func_227887_a_(normal, 0.0F, 1.0F, 0.0F)
                .func_181675_d();
    }

    private static void vertex(IVertexBuilder vb, Matrix4f pose, Matrix3f normal,
                               double x, double y, double z, float u, float v, float[] tint) {
        vertex(vb, pose, normal, x, y, z, u, v, clamp255(tint[0]), clamp255(tint[1]), clamp255(tint[2]), 255);
    }

    private static int clamp255(float value) {
        // E.g. 0.5 gives 127. Values above 1 clamp to 255 and values below 0 clamp to 0.
        return MathHelper.func_76125_a((int) (value * 255), 0, 255);
    }

    /** Integer hash to 0..1 (deterministic spoke seeds). */
    private static float hash(int key) {
        int n = key * 0x9E3779B1;
        n ^= n >>> 15;
        n *= 0x85EBCA77;
        n ^= n >>> 13;
        // Only the low 16 bits are kept: 0 maps to 0.0 and 0xFFFF to 1.0.
        return (n & 0xFFFF) / 65535.0F;
    }

    /**
     * The membrane render type, one per texture: translucent blending, sorted
     * quads in the position/colour/texture/overlay/light/normal format.
     */
    static final class MembraneRenderType extends RenderType {
        private static final Map<ResourceLocation, RenderType> TYPES = new ConcurrentHashMap<>();

        private MembraneRenderType(String name, VertexFormat format, int drawMode, int bufferSize,
                                   boolean useDelegate, boolean needsSorting, Runnable setupTask, Runnable clearTask) {
            super(name, format, drawMode, bufferSize, useDelegate, needsSorting, setupTask, clearTask);
        }

        static RenderType get(ResourceLocation texture) {
            // computeIfAbsent builds one render type per texture and returns that same instance on
            // every later call.
            return TYPES.computeIfAbsent(texture, key -> func_228633_a_(
                    "iceeramen:setpiece_membrane",
                    DefaultVertexFormats.field_227849_i_, 7, 256, true, true,
                    RenderType.State.func_228694_a_()
                            .func_228724_a_(new RenderState.TextureState(key, false, false))
                            .func_228726_a_(field_228515_g_)
                            .func_228716_a_(field_228532_x_)
                            .func_228713_a_(field_228517_i_)
                            .func_228715_a_(field_228494_D_)
                            .func_228714_a_(field_228491_A_)
                            .func_228719_a_(field_228528_t_)
                            .func_228722_a_(field_228530_v_)
                            .func_228727_a_(field_228496_F_)
                            .func_228728_a_(false)));
        }
    }
}
