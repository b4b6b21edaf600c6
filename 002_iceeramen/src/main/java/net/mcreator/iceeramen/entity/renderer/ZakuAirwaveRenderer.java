/*
 * Draws the client-side visuals of an airwave effect entity each frame as textured quads in
 * entity-local space. render reads the effect's age, kind, end tick and backfire tick. It caches
 * the pose, the camera offset and a detail tier in fields, and works out the two palm positions.
 * It then hands off to at most one of the backfire, charge-up (tell), tube or cone routines,
 * adding a post-fire palm glow before a blast. These routines build geometry from rings, tubes,
 * camera-facing strips and billboards that share the cached fields and a perpendicular basis, so
 * the fields must be set before any primitive runs.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.mcreator.iceeramen.systems.jutsu.JutsuVisualBudget;
import net.mcreator.iceeramen.systems.jutsu.ZakuAirwaveMath;
import net.mcreator.iceeramen.systems.jutsu.ZakuAirwaves;
import net.mcreator.iceeramen.systems.jutsu.ZakuAirwavesClient;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderState;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.ClippingHelper;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.entity.Entity;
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
 * Renders the Zaku airwave effect.
 *
 * <p>Before the fire tick each palm shows a glow and contracting rings (the
 * tell). After it, the ordinary kind draws a tube blast with a leading ring,
 * trailing rings and streaks; the extreme kind draws palm jets, a curling
 * frontal sheet, speed lanes, ground scars, torn clods and a dust roll. Once
 * the backfire tick is reached only a short backfire burst at the palms is
 * drawn.</p>
 */
@OnlyIn(Dist.CLIENT)
public final class ZakuAirwaveRenderer extends EntityRenderer<ZakuAirwaves.FxEntity> {

    /**
     * Texture ids in the iceeramen namespace. Each one is bound through its own render type below,
     * so ring, glow, streak and cone layers go to separate buffers.
     */
    public static final ResourceLocation RING_TEXTURE = new ResourceLocation("iceeramen", "textures/effects/zaku_airwave_ring.png");
    public static final ResourceLocation GLOW_TEXTURE = new ResourceLocation("iceeramen", "textures/effects/zaku_airwave_glow.png");
    public static final ResourceLocation STREAK_TEXTURE = new ResourceLocation("iceeramen", "textures/effects/zaku_airwave_streak.png");
    public static final ResourceLocation CONE_TEXTURE = new ResourceLocation("iceeramen", "textures/effects/zaku_airwave_cone.png");

    /**
     * The ring texture is used twice: alpha-blended here for the band body, and additively in
     * RING_SHEEN for a brightening gloss drawn over it.
     */
    private static final RenderType RING =
            Types.translucent("iceeramen_zaku_airwave_ring", RING_TEXTURE);
    private static final RenderType RING_SHEEN =
            Types.additive("iceeramen_zaku_airwave_ring_sheen", RING_TEXTURE);
    /**
     * Glow is additive, so overlapping palm and flash glows add up in brightness instead of hiding
     * each other.
     */
    private static final RenderType GLOW =
            Types.additive("iceeramen_zaku_airwave_glow", GLOW_TEXTURE);
    private static final RenderType STREAK =
            Types.translucent("iceeramen_zaku_airwave_streak", STREAK_TEXTURE);
    private static final RenderType CONE =
            Types.translucent("iceeramen_zaku_airwave_cone", CONE_TEXTURE);

    /** Palest blue. */
    private static final int AIR = 0xF4F9FF;
    /** Sky blue. */
    private static final int SKY = 0xBFE3F7;
    /** Slate blue, used by the backfire. */
    private static final int SLATE = 0x9CB0C6;
    /** White, for speed lanes, rune streaks and the frontal sheet. */
    private static final int WHITE = 0xFFFFFF;
    /** Pale tan for the dust roll. */
    private static final int DUST_TINT = 0xE8D0A8;
    /** Clod colour. */
    private static final int CLOD_TINT = 0xE2CDB0;
    /** Full-bright lightmap value used for every effect vertex. */
    private static final int FULL_BRIGHT = 0xF000F0;

    /** Atlas tie: outer hoop then inner hoop on the ring texture. */
    private static final float BAND_OUTER_V = 0.10f;
    /**
     * annulus puts vInner on the inner edge and vOuter on the outer edge, so these two stretch the
     * hoop across the band's width. Tubes use them for their start and end.
     */
    private static final float BAND_INNER_V = 0.68f;

    /** Frontal sheet bands: crest -> mid body -> foot. */
    private static final float ATLAS_RING = 0.25f;
    /**
     * The sheet's three vertex heights sample these v values. The crest takes the smallest v and
     * the foot the largest, so the texture runs upright along the wall.
     */
    private static final float FRONT_CREST_V = 0.28125f;
    private static final float FRONT_MID_V = 0.4765625f;
    private static final float FRONT_FOOT_V = 0.671875f;

    /** Thin streak strip on the atlas. */
    private static final float LINE_V0 = 0.8125f;
    private static final float LINE_V1 = 0.9375f;
    /**
     * Upper bound for ring and tube segment counts. annulus and tube clamp to it because the trig
     * tables below only go this far.
     */
    private static final int MAX_SEGMENTS = 32;

    /**
     * COS[n][j] and SIN[n][j] hold the unit circle split into n steps. Row n has n + 1 entries, so
     * the last one repeats angle 2π and loops can read j + 1 without wrapping. Row 0 stays null,
     * so callers must clamp segment counts to at least 3 before indexing.
     */
    private static final double[][] COS = new double[MAX_SEGMENTS + 1][];
    private static final double[][] SIN = new double[MAX_SEGMENTS + 1][];

    static {
        for (int n = 1; n <= MAX_SEGMENTS; n++) {
            COS[n] = new double[n + 1];
            SIN[n] = new double[n + 1];
            for (int j = 0; j <= n; j++) {
                // For n = 4 the angles are 0, 90, 180, 270 and 360 degrees, giving cosines 1, 0,
                // −1, 0 and 1 up to rounding.
                COS[n][j] = Math.cos(j * Math.PI * 2.0 / n);
                SIN[n][j] = Math.sin(j * Math.PI * 2.0 / n);
            }
        }
    }

    /**
     * When subscribed to an event bus, this binds the renderer's constructor to the effect entity
     * type during model registration.
     */
    public static final class ModelRegisterHandler {
        @SubscribeEvent
        public void registerModels(ModelRegistryEvent event) {
            RenderingRegistry.registerEntityRenderingHandler(ZakuAirwaves.FX,
                    ZakuAirwaveRenderer::new);
        }
    }

    public ZakuAirwaveRenderer(EntityRendererManager manager) {
        super(manager);
        // The shadow radius is zeroed, so no shadow is drawn under the effect.
        this.field_76989_e = 0.0F;
    }

    @Override
    public boolean func_225626_a_(ZakuAirwaves.FxEntity entity, ClippingHelper camera,
                                  double camX, double camY, double camZ) {
        // Visibility is a plain distance test. The effect is drawn while its squared distance to
        // the camera is under 112², and comparing squares avoids a square root. The clipping
        // helper is not consulted.
        return entity.func_70092_e(camX, camY, camZ) < 112.0 * 112.0;
    }

    @Override
    @SuppressWarnings("deprecation")
    public ResourceLocation func_110775_a(ZakuAirwaves.FxEntity entity) {
        // The geometry draws through render types that carry their own textures. This getter
        // returns the ring texture.
        return RING_TEXTURE;
    }

    /**
     * Camera position relative to the entity, set once per frame at the top of
     * {@code render} and read by the LOD choice and every camera-facing quad.
     */
    private double camX;
    private double camY;
    private double camZ;

    /**
     * Per-frame entry. age is the tick count plus the partial tick, so animation moves smoothly
     * between ticks. A negative backfire or end tick means that event has not happened. The
     * backfire check comes first and overrides everything, then the pre-fire tell, then the blast.
     * The pose, camera and LOD fields are set before any of them because every primitive reads
     * them.
     */
    @Override
    @SuppressWarnings("deprecation")
    public void func_225623_a_(ZakuAirwaves.FxEntity fx, float entityYaw, float partialTicks,
                               MatrixStack stack, IRenderTypeBuffer buffer, int light) {
        final Vector3d here = lerpPos(fx, partialTicks);
        final float age = fx.field_70173_aa + partialTicks;
        final int kind = fx.kind();
        // The fire moment depends only on the kind, so both hands and every layer share one
        // timeline.
        final int fire = ZakuAirwaveMath.fireAge(kind);
        final int end = fx.getEndTick();
        final int back = fx.getBackfireTick();

        // Entity-local base: all geometry below is relative to the entity.
        Matrix4f pose = stack.func_227866_c_().func_227870_a_();
        Matrix3f normal = stack.func_227866_c_().func_227872_b_();

        // vertex() writes through these matrices, so they must be refreshed before the first draw
        // of each frame.
        this.pose = pose;
        this.normal = normal;
        // Cache the camera once per frame: the LOD distance and the
        // camera-facing quads need it.
        final Vector3d camera = cameraPos();
        // The camera offset is stored relative to the interpolated entity position, so it lives in
        // the same entity-local frame as every vertex.
        this.camX = camera.field_72450_a - here.field_72450_a;
        this.camY = camera.field_72448_b - here.field_72448_b;
        this.camZ = camera.field_72449_c - here.field_72449_c;
        // One read of the quality tier per frame; every sub-method shares it.
        this.lod = ZakuAirwaveMath.coneLod(Math.sqrt(camX * camX + camY * camY + camZ * camZ),
                JutsuVisualBudget.qualityTier());

        final Entity ownerEntity = fx.ownerEntity();
        // Only a living owner can supply hand positions. Any other owner entity, or no owner, goes
        // down the fallback path.
        final LivingEntity owner = ownerEntity instanceof LivingEntity
                ? (LivingEntity) ownerEntity : null;
        // Client-side hand positions of the owner; without them, fall back to
        // the mirrored palms at the owner's (or the effect's) position.
        Vector3d[] palms = owner == null ? null : ZakuAirwavesClient.hands(fx, owner, partialTicks);
        if (palms == null) {
            Vector3d anchor = owner != null ? lerpPos(owner, partialTicks) : here;
            palms = ZakuAirwaves.palmsAt(anchor, fx.getAimYaw());
        }

        // Palm offsets are packed as x, y, z of the first palm, then x, y, z of the second,
        // relative to the effect's interpolated position. Palm h starts at index h * 3.
        double[] p = {
                palms[0].field_72450_a - here.field_72450_a,
                palms[0].field_72448_b - here.field_72448_b,
                palms[0].field_72449_c - here.field_72449_c,
                palms[1].field_72450_a - here.field_72450_a,
                palms[1].field_72448_b - here.field_72448_b,
                palms[1].field_72449_c - here.field_72449_c};

        // Once the backfire tick is reached only the backfire is drawn.
        if (back >= 0 && age >= back) {
            // Backfire age counts from the backfire tick, so 0 is the moment it triggers.
            renderBackfire(fx, buffer, p, age - back);
            return;
        }

        // The glow strength is computed once and shared by the tell and the post-fire palm glow
        // below.
        float glow = ZakuAirwaveMath.palmGlow(kind, age, end, back);
        if (age < fire) {
            // A release cancelled before the fire tick draws nothing.
            if (end >= 0 && end < fire) return;
            renderTell(fx, buffer, p, age, glow);
            return;
        }

        // Ended before the fire tick: nothing left to draw.
        if (!(end < 0 || end >= fire)) return;

        // Blast age counts from the fire tick. For example, fire = 10 and age = 13.5 give 3.5.
        final float since = age - fire;
        // The blast itself starts from the palm anchors at the effect's position.
        Vector3d[] rest = ZakuAirwaves.palmsAt(here, fx.getAimYaw());
        // Unlike p, which follows the hands, origin is the rest-palm layout around the effect's
        // own position. The blast therefore does not sway with the owner's arms, while the glow
        // below still does.
        double[] origin = {
                rest[0].field_72450_a - here.field_72450_a,
                rest[0].field_72448_b - here.field_72448_b,
                rest[0].field_72449_c - here.field_72449_c,
                rest[1].field_72450_a - here.field_72450_a,
                rest[1].field_72448_b - here.field_72448_b,
                rest[1].field_72449_c - here.field_72449_c};
        // Each palm gets two glows: a wide sky-blue halo and a smaller near-white core. At glow 1
        // they measure 1.4 and 0.52 across.
        if (glow > 0.01f) {
            IVertexBuilder g = buffer.getBuffer(GLOW);
            for (int h = 0; h < 2; h++) {
                billboard(g, p[h * 3], p[h * 3 + 1], p[h * 3 + 2],
                        0.5f + 0.9f * glow, SKY, 0.8f * glow);
                billboard(g, p[h * 3], p[h * 3 + 1], p[h * 3 + 2],
                        0.22f + 0.3f * glow, AIR, glow);
            }
        }

        // Kind 1 is the extreme blast. Every other kind value draws the ordinary tube.
        if (kind == 1) {
            renderCone(fx, buffer, origin, since, light);
        } else {
            renderTube(fx, buffer, origin, since);
        }
    }

    /** Current frame's LOD tier, resolved once per {@code render} call. */
    private int lod;

    // ── Palm charge ──────────────────────────────────────────────────────

    private void renderTell(ZakuAirwaves.FxEntity fx, IRenderTypeBuffer buffer, double[] p, float age, float glow) {
        // build rises linearly from 0 to 1 over the fire ticks, and opening fades everything in
        // over the first two ticks. For example, fire = 12 and age = 3 give build 0.25 and opening
        // 1.
        final boolean extreme = fx.kind() == 1;
        int fire = ZakuAirwaveMath.fireAge(fx.kind());
        final float build = MathHelper.func_76131_a(age / (float) fire, 0.0f, 1.0f);
        final float opening = MathHelper.func_76131_a(age / 2.0f, 0.0f, 1.0f);
        Vector3d dir = fx.direction();
        final double ux = dir.field_72450_a;
        final double uy = dir.field_72448_b;
        final double uz = dir.field_72449_c;

        IVertexBuilder g = buffer.getBuffer(GLOW);
        // Extreme rings use the top strip of the cone texture (v 0.025 to 0.17). Ordinary ones use
        // the ring texture's hoop band.
        IVertexBuilder ring = buffer.getBuffer(extreme ? CONE : RING);
        float ringV0 = extreme ? 0.025f : BAND_OUTER_V;
        float ringV1 = extreme ? 0.17f : BAND_INNER_V;
        // The segment count per ring is picked by the frame's LOD tier.
        int segments = ZakuAirwaveMath.RING_SEGMENTS[lod];
        // surge pulses the halo size by ±12%. The extreme pulse runs faster.
        float surge = 1.0f + 0.12f * MathHelper.func_76126_a(age * (extreme ? 2.2f : 1.6f));
        for (int h = 0; h < 2; h++) {
            double x = p[h * 3];
            double y = p[h * 3 + 1];
            double z = p[h * 3 + 2];
            // Extreme palms shiver harder as the charge builds.
            if (extreme) {
                // Shiver amplitude grows from 0.012 at build 0 to 0.042 at build 1. x and y wobble
                // at different rates, so the jitter does not follow a straight line.
                double shiver = 0.012 + 0.03 * build * build;
                x += MathHelper.func_76126_a(age * 3.1f + h) * shiver;
                y += MathHelper.func_76126_a(age * 4.3f + h * 2) * shiver;
            }
            // The halo is 0.42 + 0.75·glow across for extreme and 0.30 + 0.4·glow otherwise. The
            // core is 42% of that size with alpha capped at 1.
            float size = (extreme ? 0.42f : 0.30f) + (extreme ? 0.75f : 0.4f) * glow;
            billboard(g, x, y, z, size * surge, SKY, 0.7f * glow * opening);
            billboard(g, x, y, z, size * 0.42f, AIR,
                    Math.min(1.0f, glow * 1.2f) * opening);

            int runes = extreme ? 3 : 2;
            // Extreme rings speed up as the charge builds.
            float spin = (extreme ? 0.09f + 0.16f * build : 0.16f);
            for (int i = 0; i < runes; i++) {
                // Each ring starts wide in front of the palm and contracts
                // toward it, fading in and out; the hands are offset in phase.
                float phase = frac(age * spin + i / (float) runes + h * 0.5f / runes);
                // Size runs from the start width (0.95 or 0.55) at phase 0 down to 0.07 at phase
                // 1. The 4p(1−p) term is 0 at both ends and 1 mid-cycle, so rings appear and
                // vanish without popping. Depth slides from 0.28 to 0.06 ahead of the palm.
                // Example for extreme at phase 0.5: size 0.51, depth 0.17.
                float size2 = MathHelper.func_219799_g(phase, extreme ? 0.95f : 0.55f, 0.07f);
                float alpha = 4.0f * phase * (1.0f - phase) * (extreme ? 0.55f + 0.35f * build : 0.6f) * opening;
                double depth = 0.06 + (1.0 - phase) * 0.22;
                // Ring thickness is 45% of its radius. The turn argument slowly rotates the
                // texture and differs per hand.
                annulus(ring, x + ux * depth, y + uy * depth, z + uz * depth,
                        ux, uy, uz, size2, size2 * 0.45f, AIR, alpha,
                        age * 0.05f + h * 0.3f, segments, ringV0, ringV1);
            }
        }

        if (!extreme) return;
        // Extreme only: a soft glow just ahead of the hands' midpoint.
        double mx = (p[0] + p[3]) * 0.5 + ux * 0.25;
        double my = (p[1] + p[4]) * 0.5 + uy * 0.25;
        double mz = (p[2] + p[5]) * 0.5 + uz * 0.25;
        // This glow grows with the charge: about 0.6 across at build 0 and about 1.8 at full
        // build.
        billboard(g, mx, my, mz, 0.6f + 1.2f * build * surge, SKY, 0.32f * build * opening);
        // Streaks drawn in toward each palm from a 42 degree cone around the aim.
        basis(ux, uy, uz);
        // Each palm gets six lanes, or three at tier 2 and above. The second palm's lanes are
        // rotated by half a step.
        int lanes = lod >= 2 ? 3 : 6;
        // Each lane direction is cos 42° times the aim plus sin 42° times a unit radial vector.
        // Because the basis is orthonormal, every lane is a unit vector at 42° from the aim.
        double cx = Math.cos(Math.toRadians(42.0));
        double cy = Math.sin(Math.toRadians(42.0));
        for (int h = 0; h < 2; h++) {
            for (int i = 0; i < lanes; i++) {
                double a = Math.PI * 2.0 * (i + h * 0.5) / lanes;
                double rx = ux * cx + (bux * Math.cos(a) + bvx * Math.sin(a)) * cy;
                double ry = uy * cx + (buy * Math.cos(a) + bvy * Math.sin(a)) * cy;
                double rz = uz * cx + (buz * Math.cos(a) + bvz * Math.sin(a)) * cy;
                // As phase goes from 0 to 1, the streak's near end moves from 2.02 to 0.12 along
                // its lane, so streaks travel inward. They cycle faster as build rises.
                float phase = frac(age * (0.11f + 0.10f * build) + i / (float) lanes);
                double base = 0.12 + 1.9 * (1.0 - phase);
                double length = 0.35 + 0.40 * build;
                double fromX = p[h * 3] + rx * base;
                double fromY = p[h * 3 + 1] + ry * base;
                double fromZ = p[h * 3 + 2] + rz * base;
                // Alpha follows sin(phase·π), so each streak fades in and out over its pass. It
                // also grows with build.
                float alpha = MathHelper.func_76126_a(phase * (float) Math.PI) * (0.35f + 0.5f * build) * opening;
                // Each strip runs from the outer point (near end plus length) to the near end,
                // 0.05 to 0.09 wide.
                line(ring, fromX + rx * length, fromY + ry * length, fromZ + rz * length,
                        fromX, fromY, fromZ, 0.05f + 0.04f * build, WHITE, alpha, LINE_V0, LINE_V1);
            }
        }
    }

    // ── Ordinary: tube blast ─────────────────────────────────────────────

    private void renderTube(ZakuAirwaves.FxEntity fx, IRenderTypeBuffer buffer, double[] p, float age) {
        // The ordinary front moves at frontSpeed(0). arrivalAge is when it reaches reach, and
        // lifeTail fades the throat and sleeve over the seven ticks after that. For example, reach
        // 12 and speed 1.5 give arrival at tick 8, and lifeTail is 0.5 at blast age 11.5.
        final double reach = fx.getReach();
        final double speed = ZakuAirwaveMath.frontSpeed(0);
        final double front = ZakuAirwaveMath.front(0, age, reach);
        final float arrivalAge = (float) (reach / speed);
        final float lifeTail = 1.0f - MathHelper.func_76131_a((age - arrivalAge) / 7.0f, 0.0f, 1.0f);
        Vector3d dir = fx.direction();
        final double ux = dir.field_72450_a;
        final double uy = dir.field_72448_b;
        final double uz = dir.field_72449_c;
        // The blast axis starts at the midpoint of the two palm anchors passed in.
        final double cx = (p[0] + p[3]) * 0.5;
        final double cy = (p[1] + p[4]) * 0.5;
        final double cz = (p[2] + p[5]) * 0.5;
        final float scroll = age * 0.22f;
        // Tube, sleeve and gloss segment counts drop with each LOD tier.
        int tube = lod == 0 ? 12 : lod == 1 ? 8 : 6;
        int sleeve = lod == 0 ? 16 : lod == 1 ? 10 : 6;
        int gloss = lod == 0 ? 12 : lod == 1 ? 8 : 6;

        IVertexBuilder ring = buffer.getBuffer(RING);
        IVertexBuilder sheen = buffer.getBuffer(RING_SHEEN);

        // Throat: a tube from each palm into the merge point.
        if (lifeTail > 0.0f && front > 0.05) {
            // Both palms' throats meet at a merge point on the axis. It sits at most 1.4 out, and
            // nearer while the front is still shorter than that.
            double mergeLen = Math.min(front, 1.4);
            double mx = cx + ux * mergeLen;
            double my = cy + uy * mergeLen;
            double mz = cz + uz * mergeLen;
            // The throat thins after the first few ticks.
            float release = 1.0f - MathHelper.func_76131_a((age - 3.0f) / 6.0f, 0.0f, 1.0f) * 0.6f;
            // release stays 1 for the first three ticks and falls to 0.4 by tick 9 (age 6 gives
            // 0.7). taper also folds in the after-arrival fade.
            float taper = lifeTail * release;
            for (int h = 0; h < 2; h++) {
                // Each throat widens from 0.12 at the palm to 0.30 at the merge point. The sheen
                // pass repeats it additively in sky blue at half the alpha.
                tube(ring, p[h * 3], p[h * 3 + 1], p[h * 3 + 2], mx, my, mz,
                        0.12f, 0.30f, tube, AIR, 0.7f * taper, scroll, 0f, 1f);
                tube(sheen, p[h * 3], p[h * 3 + 1], p[h * 3 + 2], mx, my, mz,
                        0.12f, 0.30f, tube, SKY, 0.35f * taper, scroll, 0f, 1f);
            }

            // Sleeve: tapered tube sections from the merge point out to the
            // front, brightest near the head.
            if (front > mergeLen) {
                // Sections are about grade blocks long, and longer at lower detail. For example,
                // front 10, merge 1.4 and lod 0 give ceil(8.6 / 0.9) = 10 sections of 0.86 each.
                // The max keeps at least one section.
                double grade = lod == 0 ? 0.90 : lod == 1 ? 1.40 : 2.20;
                int cone = Math.max(1, (int) Math.ceil((front - mergeLen) / grade));
                double segment = (front - mergeLen) / cone;
                for (int i = 0; i < cone; i++) {
                    double d0 = mergeLen + segment * i;
                    double d1 = d0 + segment;
                    // head is 1 for the section ending at the front and 0 for one ending 4.5 or
                    // more behind it. So c falls from 0.52·lifeTail at the head to 0.10·lifeTail
                    // at the back.
                    float head = 1.0f - MathHelper.func_76131_a((float) ((front - d1) / 4.5), 0.0f, 1.0f);
                    float c = lifeTail * (0.10f + 0.42f * head);
                    // Radii are 62% of the blast half-width at each section end, so the sleeve
                    // follows the same widening profile.
                    float r0 = (float) (ZakuAirwaveMath.airwavesHalfWidth(d0) * 0.62);
                    float r1 = (float) (ZakuAirwaveMath.airwavesHalfWidth(d1) * 0.62);
                    // The hoop layer is skipped on faded sections. The sheen layer is drawn on
                    // every section at 70% radius, scrolling the opposite way.
                    if (head > 0.05f) {
                        tube(ring, cx + ux * d0, cy + uy * d0, cz + uz * d0,
                                cx + ux * d1, cy + uy * d1, cz + uz * d1, r0, r1, sleeve,
                                AIR, 0.45f * c, scroll + i * 0.13f,
                                BAND_OUTER_V, BAND_INNER_V);
                    }
                    tube(sheen, cx + ux * d0, cy + uy * d0, cz + uz * d0,
                            cx + ux * d1, cy + uy * d1, cz + uz * d1,
                            r0 * 0.70f, r1 * 0.70f, gloss, SKY,
                            0.40f * c, -scroll, 0f, 1f);
                }
            }
        }

        int sides = ZakuAirwaveMath.RING_SEGMENTS[lod];

        // Leading ring at the front.
        final float leadLife = 1.0f - MathHelper.func_76131_a((age - arrivalAge) / 4.0f, 0.0f, 1.0f);
        // The lead ring waits until the front is 0.2 out and fades over four ticks after arrival.
        // Its radius is 85% of the half-width there, and it uses eight more segments than the
        // other rings.
        if (leadLife > 0.0f && front > 0.2) {
            double ax = cx + ux * front;
            double ay = cy + uy * front;
            double az = cz + uz * front;
            float radius = (float) (ZakuAirwaveMath.airwavesHalfWidth(front) * 0.85);
            annulus(ring, ax, ay, az, ux, uy, uz, radius, radius * 0.5f,
                    AIR, 0.9f * leadLife, scroll, sides + 8, BAND_OUTER_V, BAND_INNER_V);
            annulus(sheen, ax, ay, az, ux, uy, uz, radius * 1.05f, radius * 0.35f,
                    SKY, 0.50f * leadLife, -scroll, sides + 8, BAND_OUTER_V, BAND_INNER_V);
            billboard(buffer.getBuffer(GLOW), ax, ay, az, radius * 1.6f, SKY,
                    0.30f * leadLife);
        }

        // Trailing rings, released every 1.6 ticks and travelling a little
        // slower than the front.
        for (int b = 1; b <= 4; b++) {
            // Ring b is released at 1.6·b ticks. At age 4, rings 1 and 2 are out (ring ages 2.4
            // and 0.8), and rings 3 and 4 are skipped.
            float bandAge = age - b * 1.6f;
            if (bandAge <= 0.0f) continue;
            // Rings travel at 82% of front speed, capped at reach. bandLife starts once the ring's
            // own arrival time, reach / (0.82·speed), has passed, and takes four ticks to reach 1.
            double traveled = Math.min(reach, bandAge * speed * 0.82);
            float bandLife = MathHelper.func_76131_a((float) (bandAge - reach / (speed * 0.82)) / 4.0f, 0.0f, 1.0f);
            // clarity starts at 0.55 at the origin and drops to about 0.25 at reach, then fades to
            // zero as bandLife rises.
            float clarity = 0.55f * (1.0f - (float) (traveled / reach) * 0.55f)
                    * (1.0f - bandLife);
            if (clarity <= 0.01f) continue;
            // The radius is 70% of the half-width where the ring is, plus 0.035 per tick of ring
            // age, so rings keep spreading after they stop.
            float radius = (float) (ZakuAirwaveMath.airwavesHalfWidth(traveled) * 0.7) + bandAge * 0.035f;
            annulus(ring, cx + ux * traveled, cy + uy * traveled, cz + uz * traveled,
                    ux, uy, uz, radius, radius * 0.30f, AIR, clarity,
                    scroll + b * 0.21f, sides, BAND_OUTER_V, BAND_INNER_V);
        }

        IVertexBuilder streak = buffer.getBuffer(STREAK);
        // basis must be taken here, after the last annulus, because annulus overwrites the shared
        // frame that the streak offsets read.
        basis(ux, uy, uz);
        // Streak properties are drawn from hash01 keyed on this derived seed, the streak index and
        // a separate channel number per property.
        int seed = fx.seed() * 131 + 7;
        // Eighteen streaks are drawn, or nine at tier 2 and above.
        int cockpits = lod >= 2 ? 9 : 18;
        for (int i = 0; i < cockpits; i++) {
            float spawn = ZakuAirwaveMath.hash01(seed, i, 1) * 3.5f;
            double speedMul = 1.10 + ZakuAirwaveMath.hash01(seed, i, 2) * 0.45;
            double spin = ZakuAirwaveMath.hash01(seed, i, 3) * Math.PI * 2.0;
            // Taking the square root of the draw pushes values toward 1 when draws lie in 0..1,
            // placing more streaks toward the rim.
            double span = Math.sqrt(ZakuAirwaveMath.hash01(seed, i, 4)) * 0.85;
            double length = 1.2 + ZakuAirwaveMath.hash01(seed, i, 5) * 1.5;
            float width = 0.05f + ZakuAirwaveMath.hash01(seed, i, 6) * 0.05f;
            float cockpitAge = age - spawn;
            if (cockpitAge <= 0.0f) continue;
            // The head moves at speedMul times the front speed. The tail trails by length but
            // never comes closer than 0.3 to the origin. A streak whose tail is past reach + 1.5
            // is dropped, and otherwise the head is capped there.
            double head = cockpitAge * speed * speedMul;
            double tail = Math.max(0.3, head - length);
            if (tail >= reach + 1.5) continue;
            head = Math.min(head, reach + 1.5);
            // Alpha is 0.85 until the tail is within 0.5 of reach, then fades to zero over the
            // next two blocks. A tail at reach + 0.5 gives 0.425.
            float alpha = 0.85f * (1.0f - MathHelper.func_76131_a((float) ((tail - reach + 0.5) / 2.0), 0.0f, 1.0f));
            // spin picks a direction in the plane across the aim. The offset scales with the
            // half-width at each end, so streaks follow the flare.
            double rx = Math.cos(spin);
            double rz = Math.sin(spin);
            double tr = ZakuAirwaveMath.airwavesHalfWidth(tail) * span;
            double hr = ZakuAirwaveMath.airwavesHalfWidth(head) * span;
            line(streak,
                    cx + ux * tail + (bux * rx + bvx * rz) * tr,
                    cy + uy * tail + (buy * rx + bvy * rz) * tr,
                    cz + uz * tail + (buz * rx + bvz * rz) * tr,
                    cx + ux * head + (bux * rx + bvx * rz) * hr,
                    cy + uy * head + (buy * rx + bvy * rz) * hr,
                    cz + uz * head + (buz * rx + bvz * rz) * hr,
                    width, AIR, alpha, 0f, 1f);
        }
    }

    // ── Extreme: cone blast ──────────────────────────────────────────────

    private void renderCone(ZakuAirwaves.FxEntity fx, IRenderTypeBuffer buffer, double[] p, float age, int u3dBlockLight) {
        // All extreme timings count from the fire tick, and speed and front position come from the
        // kind-1 values.
        final double reach = fx.getReach();
        final double speed = ZakuAirwaveMath.frontSpeed(1);
        final double front = ZakuAirwaveMath.front(1, age, reach);
        final float aim = fx.getAimYaw();
        final int seed = fx.seed();
        // Local copy of the frame's tier, read by every LOD choice below.
        final int lod = this.lod;

        Vector3d bodyFwd = fx.direction();
        final double ux = bodyFwd.field_72450_a;
        final double uy = bodyFwd.field_72448_b;
        final double uz = bodyFwd.field_72449_c;
        final double cx = (p[0] + p[3]) * 0.5;
        final double cy = (p[1] + p[4]) * 0.5;
        final double cz = (p[2] + p[5]) * 0.5;
        // Ground height and half-angle of the cone, in degrees.
        final double floor = 0.03;
        final double sweep = 30.0;

        // Jets, flash ring, sheet and lanes share the cone texture buffer. Glow, decal and dust
        // use their own buffers.
        IVertexBuilder air = buffer.getBuffer(CONE);

        // Palm jets: a tube from each palm, fading over the first ten ticks.
        if (age < 10.0f) {
            // stage fades the jets from 1 to 0 over ten ticks. jetLen grows 0.5 per tick from 0.4
            // and stops at 1.4 after two ticks.
            float stage = 1.0f - MathHelper.func_76131_a(age / 10.0f, 0.0f, 1.0f);
            // The jets reach further out along the aim as they grow.
            double jetLen = Math.min(1.4, 0.4 + age * 0.5);
            double mx = cx + ux * jetLen;
            double my = cy + uy * jetLen;
            double mz = cz + uz * jetLen;
            for (int h = 0; h < 2; h++) {
                // Jets widen from 0.15 at the palm to 0.5 and sample the top quarter of the cone
                // texture in v.
                tube(air, p[h * 3], p[h * 3 + 1], p[h * 3 + 2], mx, my, mz,
                        0.15f, 0.5f,
                        ZakuAirwaveMath.JET_SEGMENTS[lod], AIR, 0.75f * stage, age * 0.3f + h * 0.5f,
                        0f, 0.25f);
            }
        }

        // Fire moment: a glow flash and an expanding ring ahead of the palms.
        if (age < 5.0f) {
            // burstT goes from 1 to 0 over five ticks. Over that time the outer flash grows from
            // 1.2 to 3.6 across while fading, and the ring moves from 0.5 to 3.0 out as its radius
            // grows from 0.5 to 2.75.
            float burstT = 1.0f - age / 5.0f;
            IVertexBuilder g = buffer.getBuffer(GLOW);
            billboard(g, cx + ux * 0.7, cy + uy * 0.7, cz + uz * 0.7,
                    1.2f + 2.4f * (1.0f - burstT), SKY, 0.75f * burstT);
            billboard(g, cx + ux * 0.4, cy + uy * 0.4, cz + uz * 0.4,
                    0.9f, AIR, burstT);
            double ringCenter = 0.5 + age * 0.5;
            annulus(air, cx + ux * ringCenter, cy + uy * ringCenter, cz + uz * ringCenter,
                    ux, uy, uz, 0.5f + age * 0.45f, 0.35f + age * 0.10f,
                    AIR, 0.85f * burstT, 0f, ZakuAirwaveMath.RING_SEGMENTS[lod],
                    0.025f, 0.17f);
        }

        // Frontal sheet: the curling wall at the front of the cone.
        float coneLife = ZakuAirwaveMath.coneFrontFade(age, reach);
        // The sheet appears once the front is 0.9 out and spans 2° more on each side than the 30°
        // half-angle.
        if (front > 0.90 && coneLife > 0.004f) {
            frontSheet(air, cx, cz, floor, aim, front, sweep + 2.0, coneLife, seed, age);
        }

        // Speed lanes: horizontal streaks fanned across the cone at two
        // heights; every other lane is dropped at low detail.
        for (int i = 0; i < 9; i++) {
            if (lod >= 2 && (i & 1) == 1) continue;
            // rank is how far a lane's head has run. A lane shows between 0.9 and reach + 2 and
            // fades over the last two blocks past reach.
            double rank = age * speed - 0.30 - ZakuAirwaveMath.speedLaneLag(i);
            if (rank <= 0.90 || rank >= reach + 2.0) continue;
            float alpha = 0.80f * (1.0f - MathHelper.func_76131_a((float) ((rank - reach) / 2.0), 0.0f, 1.0f));
            double clothLen = 1.8 + 0.08 * rank;
            // The tail sits clothLen behind the head but never nearer than 0.6 to the centre.
            // Lanes grow longer and wider as they travel.
            double from = Math.max(0.6, rank - clothLen);
            // The direction (−sin, cos) of the lane's yaw lies flat. Heights here are absolute in
            // the entity frame, not offset by the palm height cy.
            double swing = Math.toRadians(aim + ZakuAirwaveMath.speedLaneOffsetDegrees(i));
            double lx = -Math.sin(swing);
            double lz = Math.cos(swing);
            // Even lanes run 0.45 above the floor. Odd lanes start at 1.05 and climb 0.07 per
            // block of travel. At low detail only the even ones remain.
            double height = floor + ((i & 1) == 0 ? 0.45 : 1.05 + 0.07 * rank);
            line(air,
                    cx + lx * from, height, cz + lz * from,
                    cx + lx * rank, height, cz + lz * rank,
                    0.090f + 0.004f * (float) rank, WHITE, alpha,
                    LINE_V0, LINE_V1);
        }

        // Ground scars, one arc per row.
        final float tint = CelImpactKit.lightTint(u3dBlockLight);
        IVertexBuilder decal = buffer.getBuffer(CelImpactKit.DECAL);
        for (int r = 0; r < 5; r++) {
            // Each row fades on its own clock; the decal sits just under the
            // ground line.
            float fade = ZakuAirwaveMath.tearScarAlpha(r, reach, age);
            if (fade <= 0.004f) continue;
            furrow(decal, cx, cz, floor - 0.01, aim, r, seed, fade);
        }

        // Torn clods along each row; every other slot is dropped at low detail.
        IVertexBuilder cel = buffer.getBuffer(CelImpactKit.DUST);
        // Outline thickness is picked from the camera distance in blocks.
        float outline = CelImpactKit.outlineFor(Math.sqrt(camX * camX + camY * camY + camZ * camZ));
        for (int r = 0; r < 5; r++) {
            // clod() fills the shared clod array and returns false for slots not live at this age.
            // The calls below read [0] as distance along the aim, [1] as yaw offset in degrees,
            // [2] as extra lift, [3] as size and [4] as lean.
            int slots = ZakuAirwaveMath.tearRowSlots(r);
            for (int k = 0; k < slots; k++) {
                if (lod >= 2 && (k & 1) == 1) continue;
                if (!ZakuAirwaveMath.clod(seed, r, k, age, reach, clod)) continue;
                double az = Math.toRadians(aim + clod[1]);
                double along = clod[0];
                float scale = clod[3];
                // The centre is raised by 32% of the size above the floor. The seed seed·37 + r·16
                // + k gives each slot its own jitter, and the outline hull is drawn only at lod 0.
                drawClod(cel, cx - Math.sin(az) * along, floor + scale * 0.32 + clod[2], cz + Math.cos(az) * along,
                        scale, aim + clod[1], clod[4], seed * 37 + r * 16 + k, lod == 0, tint, outline);
            }
        }

        // Dust roll just behind the front.
        float crown = ZakuAirwaveMath.coneRollHeight(age, reach);
        if (front > 1.2 && crown > 0.03f) {
            // The roll sits 0.35 behind the front, but never nearer than 0.9 to the centre.
            dustRoll(cel, cx, cz, floor, aim, Math.max(0.9, front - 0.35), crown, seed, age, tint, outline);
        }
    }

    /**
     * The frontal sheet: a wall along the aimed arc at the given radius, a foot
     * to mid band topped by a crest that curls outward.
     */
    private void frontSheet(IVertexBuilder b,
                                                 double cx, double cz, double y0, float aim,
                                                 double r, double halfDeg, float fade, int seed, float age) {
        // Heights are absolute above y0. The crest sits at 1.6 + 0.12·r and rises up to 0.6 more
        // as fade drops. For example, r = 10 and fade 1 give the crest at y0 + 2.8, the mid line
        // at y0 + 1.54 and a curl of 0.65.
        int slices = ZakuAirwaveMath.FRONT_SEGMENTS[lod];
        double crestY = y0 + 1.6 + 0.12 * r + 0.60 * (1.0 - fade);
        double midY = y0 + (crestY - y0) * 0.55;

        // How far the crest leans out past the body.
        double curl = 0.35 + 0.03 * r;

        // Alpha steps from 0.9 at the foot to 0.8 mid and 0.7 at the crest, all scaled by fade.
        int fallPinned = alpha(0.90f * fade);
        int bodyPinned = alpha(0.80f * fade);
        int cleavePinned = alpha(0.70f * fade);

        // Seeded texture offset, then u advances with arc length.
        float phase = ZakuAirwaveMath.hash01(seed, 0, 41);
        // u advances one unit per three blocks of arc, so the texture scale holds as the sheet
        // widens. r = 10 at ±32° gives about 11.2 blocks, or 3.7 repeats.
        double arcLen = r * Math.toRadians(halfDeg * 2.0);
        for (int j = 0; j < slices; j++) {
            double t0 = j / (double) slices;
            double t1 = (j + 1) / (double) slices;
            // Slice angles sweep evenly from aim − halfDeg to aim + halfDeg. Direction (−sin, cos)
            // matches the lanes and clods.
            double ang0 = Math.toRadians(aim - halfDeg + 2.0 * halfDeg * t0);
            double ang1 = Math.toRadians(aim - halfDeg + 2.0 * halfDeg * t1);
            // Parabolic belly: full radius at dead aim, 6% shorter at both edges.
            double d0 = r * (1.0 - 0.06 * (2.0 * t0 - 1.0) * (2.0 * t0 - 1.0));
            double d1 = r * (1.0 - 0.06 * (2.0 * t1 - 1.0) * (2.0 * t1 - 1.0));
            double d0x = -Math.sin(ang0), d0z = Math.cos(ang0);
            double d1x = -Math.sin(ang1), d1z = Math.cos(ang1);

            float pa = phase + (float) (arcLen * t0 / 3.0);
            float pb = phase + (float) (arcLen * t1 / 3.0);
            // Lower band (foot to mid), then the crest leaning outward.
            vertex(b, cx + d0x * d0, midY, cz + d0z * d0,
                    pa, FRONT_MID_V, WHITE, bodyPinned);
            vertex(b, cx + d0x * d0, y0, cz + d0z * d0,
                    pa, FRONT_FOOT_V, WHITE, fallPinned);
            vertex(b, cx + d1x * d1, y0, cz + d1z * d1,
                    pb, FRONT_FOOT_V, WHITE, fallPinned);
            vertex(b, cx + d1x * d1, midY, cz + d1z * d1,
                    pb, FRONT_MID_V, WHITE, bodyPinned);

            // Crest vertices sit curl further out than the mid line, so the upper quad leans over
            // the lower one. Both quads share the mid edge and its alpha, so shading is continuous
            // across it.
            double c0r = d0 + curl, c1r = d1 + curl;
            vertex(b, cx + d0x * c0r, crestY, cz + d0z * c0r,
                    pa, FRONT_CREST_V, WHITE, cleavePinned);
            vertex(b, cx + d0x * d0, midY, cz + d0z * d0,
                    pa, FRONT_MID_V, WHITE, bodyPinned);
            vertex(b, cx + d1x * d1, midY, cz + d1z * d1,
                    pb, FRONT_MID_V, WHITE, bodyPinned);
            vertex(b, cx + d1x * c1r, crestY, cz + d1z * c1r,
                    pb, FRONT_CREST_V, WHITE, cleavePinned);
        }
    }

    /**
     * One scar row: an uneven dark band along the aimed arc at the row's
     * distance.
     */
    private void furrow(IVertexBuilder row, double cx, double cz, double y0,
                                         float aim, int screw, int seed, float fade) {
        // Each row's distance comes from tearRowDistance. Half-width grows 0.03 per row, and the
        // arc spans ±29°, inside the sheet's ±32°.
        int segments = ZakuAirwaveMath.SCAR_SEGMENTS[lod];
        double from = ZakuAirwaveMath.tearRowDistance(screw);
        double halfWidth = 0.20 + 0.03 * screw;
        double halfDeg = 29.0;
        // The shade value is 150 at fade 1 and is passed as the last decalQuad argument with the
        // dark earth colour.
        int tint = (int) (150.0f * fade);
        for (int j = 0; j < segments; j++) {
            double t0 = j / (double) segments;
            double t1 = (j + 1) / (double) segments;
            double ang0 = Math.toRadians(aim - halfDeg + 2.0 * halfDeg * t0);
            double ang1 = Math.toRadians(aim - halfDeg + 2.0 * halfDeg * t1);
            double belly0 = 1.0 - 0.06 * (2.0 * t0 - 1.0) * (2.0 * t0 - 1.0);
            double belly1 = 1.0 - 0.06 * (2.0 * t1 - 1.0) * (2.0 * t1 - 1.0);
            // Width swells toward the middle of the arc and is jittered per
            // segment.
            double open0 = halfWidth * Math.sqrt(Math.sin(Math.PI * t0))
                    * (0.70 + 0.60 * ZakuAirwaveMath.hash01(seed, screw * 64 + j, 7));
            // Segment j's far edge and segment j + 1's near edge use the same hash index, so
            // neighbouring quads meet exactly. The sine root pinches the band shut at both arc
            // ends. Indices stay distinct between rows only while segments stay below 64.
            double open1 = halfWidth * Math.sqrt(Math.sin(Math.PI * t1))
                    * (0.70 + 0.60 * ZakuAirwaveMath.hash01(seed, screw * 64 + j + 1, 7));
            double f0 = from * belly0, f1 = from * belly1;
            double d0x = -Math.sin(ang0), d0z = Math.cos(ang0);
            double d1x = -Math.sin(ang1), d1z = Math.cos(ang1);
            // Corner order is inner then outer edge at the start angle, then outer then inner at
            // the end angle.
            CelImpactKit.decalQuad(row, pose, cx + d0x * (f0 - open0), y0, cz + d0z * (f0 - open0),
                    cx + d0x * (f0 + open0), y0, cz + d0z * (f0 + open0),
                    cx + d1x * (f1 + open1), y0, cz + d1z * (f1 + open1),
                    cx + d1x * (f1 - open1), y0, cz + d1z * (f1 - open1),
                    0x2E261E, tint);
        }
    }

    /** Shared clod scratch: filled by clod() once per live slot. */
    private final float[] clod = new float[5];

    // Scratch buffers for clod corners and the roll grid, reused every call.
    private final float[] corner = new float[24];
    /**
     * grid holds seven floats per roll vertex. 924 floats fit 132 vertices, so (rows +
     * 1)·(segments + 1) from the roll tables must not exceed 132.
     */
    private final float[] grid = new float[924];

    /**
     * Draw one clod: a jittered box spun and yawed about its centre, shaded
     * flat per face, plus an inverted outline hull when {@code chunky}.
     */
    private void drawClod(IVertexBuilder b, double wx, double wy, double wz,
                                           float w, float yaw, float lean, int seed,
                                           boolean chunky, float tint, float outline) {
        double yawRad = Math.toRadians(-yaw);
        double leanRad = Math.toRadians(lean);
        double cs = Math.cos(yawRad), sn = Math.sin(yawRad);
        double cL = Math.cos(leanRad), cK = Math.sin(leanRad);

        // Eight jittered box corners, scaled by size, spun about x then yawed,
        // kept relative to the clod centre.
        float[] v = corner;
        // Corner k uses bit 0 for the x side, bit 1 for y and bit 2 for z. The y half-height is
        // 0.24, scaled by 0.7 on the −z side and 1.2 on the +z side, so one end stands taller.
        // Each coordinate gets seeded jitter scaled by size.
        for (int k = 0; k < 8; k++) {
            double x = ((((k & 1) == 0) ? -0.5 : 0.5) + (ZakuAirwaveMath.hash01(seed, k, 501) - 0.5) * 0.36) * w;
            double y = ((((k & 2) == 0) ? -0.24 : 0.24)
                    * (((k & 4) == 0) ? 0.7 : 1.2)
                    + (ZakuAirwaveMath.hash01(seed, k, 502) - 0.5) * 0.2) * w;
            double z = ((((k & 4) == 0) ? -0.5 : 0.5) + (ZakuAirwaveMath.hash01(seed, k, 503) - 0.5) * 0.36) * w;
            double y1 = y * cL - z * cK, z1 = y * cK + z * cL; // spin about x
            // Then the corner is yawed about the vertical axis. v keeps offsets from the centre,
            // which are added to the world position when each vertex is emitted.
            v[k * 3] = (float) (x * cs + z1 * sn);
            v[k * 3 + 1] = (float) y1;
            v[k * 3 + 2] = (float) (-x * sn + z1 * cs);
        }

        // The clod colour is shaded by the light tint and split into 0–255 channels for the vertex
        // calls.
        int base = CelImpactKit.shade(CLOD_TINT, tint);
        int cr = (base >> 16) & 255, cg = (base >> 8) & 255, cb = base & 255;

        // Flat shade per face from a fixed light direction, picked as u on
        // the atlas row.
        float vOf = CelImpactKit.rowV(2);
        float tone;
        // Each face in ROCK_FACES lists four corner indices, and its normal comes from the first
        // three.
        for (int[] face : CelImpactKit.ROCK_FACES) {
            int i0 = face[0] * 3, i1 = face[1] * 3, i2 = face[2] * 3;
            double ux = v[i1] - v[i0], uy = v[i1 + 1] - v[i0 + 1], uz = v[i1 + 2] - v[i0 + 2];
            double vx = v[i2] - v[i0], vy = v[i2 + 1] - v[i0 + 1], vz = v[i2 + 2] - v[i0 + 2];
            double nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nz = ux * vy - uy * vx;
            double normal = Math.sqrt(nx * nx + ny * ny + nz * nz);
            // Brightness is the normal's dot with a fixed, mostly upward light direction, mapped
            // to 0..1. Degenerate faces get 0.5. tone = 0.08 + 0.86·that, clamped off the texture
            // edges and used as u, so the atlas row supplies the shading. A face pointing straight
            // up gives 0.96, which becomes tone 0.91.
            double directional = normal < 1.0e-9 ? 0.5
                    : 0.5 + 0.5 * (nx * -0.24 + ny * 0.92 + nz * 0.31) / normal;
            tone = (float) MathHelper.func_151237_a(0.08 + 0.86 * directional, 0.004, 0.996);
            for (int k = 0; k < 4; k++) {
                int i = face[k] * 3;
                b.func_227888_a_(pose, (float) (wx + v[i]), (float) (wy + v[i + 1]), (float) (wz + v[i + 2]))
                        .func_225586_a_(cr, cg, cb, 255).func_225583_a_(tone, vOf).func_181675_d();
            }
        }

        // Outline hull: the corners pushed outward from the centre.
        if (!chunky) return;
        // swell scales corners by the outline thickness relative to half the clod size, with the
        // push capped at 20% of size. For example, w = 0.4 and outline 0.02 give 1 + 0.03 / 0.2 =
        // 1.15.
        double swell = 1.0 + Math.min(outline * 1.5, w * 0.2) / (w * 0.5);
        // The outline colour is shaded with at least 0.75 light, so it never goes fully dark.
        int line = CelImpactKit.shade(0x332A21, Math.max(0.75f, tint));
        int lr = (line >> 16) & 255, lg = (line >> 8) & 255, lb = line & 255;
        float ridgeOfOutline = CelImpactKit.rowV(3);
        for (int[] face : CelImpactKit.ROCK_FACES) {
            // Reversed winding: the hull shows its inside.
            for (int k = 3; k >= 0; k--) {
                int i = face[k] * 3;
                b.func_227888_a_(pose, (float) (wx + v[i] * swell), (float) (wy + v[i + 1] * swell),
                                (float) (wz + v[i + 2] * swell))
                        .func_225586_a_(lr, lg, lb, 255).func_225583_a_(0.5f, ridgeOfOutline).func_181675_d();
            }
        }
    }

    /**
     * The dust roll: a half-tube of dirt bent along the aimed arc, its crest
     * height varying along the arc. At full detail it also gets an outline
     * hull.
     */
    private void dustRoll(IVertexBuilder b, double cx, double cz, double y0,
                                           float aim, double r, float mix, int seed, float age, float tint,
                                           float outline) {
        int lod = this.lod;
        // The row and segment counts per tier set the grid size and must fit in grid.
        int rings = ZakuAirwaveMath.ROLL_ROWS[lod];
        int slices = ZakuAirwaveMath.ROLL_SEGMENTS[lod];
        // The roll spans ±33°, wider than the sheet. Crown height scales with mix, and crown and
        // thickness both grow with radius. For example, r = 8 and mix 1 give crown 1.46 and
        // thickness 0.85.
        double halfDeg = 33.0;
        double crown = (0.50 + 0.12 * r) * mix;
        double thick = (0.45 + 0.05 * r) * (0.80 + 0.20 * mix);
        // phase is seeded and drifts with age, so the crest ripple slides along the arc over time.
        double phase = ZakuAirwaveMath.hash01(seed, 0, 43) * Math.PI - age * 0.35;
        // Pass 1: position, outward normal and baked shade for every grid
        // vertex, seven floats each.
        float[] g = grid;
        int span = slices + 1;
        for (int row = 0; row <= rings; row++) {
            // The row angle a runs from 0 to π across the half-tube. cos a moves the radius from
            // the inner edge to the outer edge, and sin a lifts the middle rows to the crest.
            double a = Math.PI * row / rings;
            double ca = Math.cos(a), sa = Math.sin(a);
            for (int col = 0; col <= slices; col++) {
                double u = col / (double) slices;
                double ang = Math.toRadians(aim - halfDeg + 2.0 * halfDeg * u);
                double dx = -Math.sin(ang), dz = Math.cos(ang);
                // Crest height varies along the arc and tapers to zero at both
                // ends.
                double taper = Math.pow(Math.sin(Math.PI * u), 0.6);
                // Before the taper, peak stays between 0.40 and 1.00, so no stretch of the roll
                // lies flat except the tapered ends.
                double peak = (0.40 + 0.60 * Math.pow(Math.abs(Math.sin(17.27875959474386 * u + phase)), 0.75))
                        * taper;
                // The parabolic belly matches the frontal sheet: full radius at dead aim and 6%
                // shorter at both ends.
                double ry = r * (1.0 - 0.06 * (2.0 * u - 1.0) * (2.0 * u - 1.0));
                // rho is clamped to 0.05 so that a thick roll near the centre does not pass
                // through it.
                double rho = Math.max(0.05, ry - thick * (0.80 + 0.20 * peak) * ca);
                // Vertex (row, col) starts at (row·(segments + 1) + col)·7. Its floats are
                // position, unit normal and shade.
                int i = (row * span + col) * 7;
                g[i] = (float) (cx + dx * rho);
                g[i + 1] = (float) (y0 + crown * peak * sa);
                g[i + 2] = (float) (cz + dz * rho);
                // Outward normal of the half-tube.
                double nx = -ca * dx, ny = sa, nz = -ca * dz;
                g[i + 3] = (float) nx;
                g[i + 4] = (float) ny;
                g[i + 5] = (float) nz;
                // facing is the cosine between the normal and the direction to the camera, floored
                // at 0. The length floor prevents division by zero.
                double tx = camX - g[i], ty = camY - g[i + 1], tz = camZ - g[i + 2];
                double inv = 1.0 / Math.max(1.0e-4, Math.sqrt(tx * tx + ty * ty + tz * tz));
                double facing = Math.max(0.0, (g[i + 3] * tx + g[i + 4] * ty + g[i + 5] * tz) * inv);
                // Shade from a fixed light direction plus a camera-facing term.
                double dot = 0.5 + 0.5 * (g[i + 3] * -0.24 + g[i + 4] * 0.92 + g[i + 5] * 0.31);
                // A fully lit face seen head-on reaches about 0.88. The value is stored as the u
                // coordinate for pass 2.
                double raw = 0.62 * dot + 0.24 * facing + 0.02;
                g[i + 6] = (float) MathHelper.func_151237_a(raw, 0.004, 0.996);
            }
        }
        // Pass 2: quads. With three or more rows the first and last rows use
        // the lower atlas row.
        int tint2 = CelImpactKit.shade(DUST_TINT, tint);
        int cr = (tint2 >> 16) & 255, cg = (tint2 >> 8) & 255, cb = tint2 & 255;
        float vOf = CelImpactKit.rowV(0), vMid = CelImpactKit.rowV(1);
        for (int row = 0; row < rings; row++) {
            float band = rings >= 3 && (row == 0 || row == rings - 1) ? vMid : vOf;
            for (int col = 0; col < slices; col++) {
                // Each cell's corners go p00, p01, p11, p10. The hull below lists them in reverse.
                int p00 = row * span + col, p01 = p00 + 1,
                        p11 = (row + 1) * span + col + 1, p10 = (row + 1) * span + col;
                celVertex(b, g, p00, cr, cg, cb, g[p00 * 7 + 6], band);
                celVertex(b, g, p01, cr, cg, cb, g[p01 * 7 + 6], band);
                celVertex(b, g, p11, cr, cg, cb, g[p11 * 7 + 6], band);
                celVertex(b, g, p10, cr, cg, cb, g[p10 * 7 + 6], band);
            }
        }
        // Only the full-detail tier draws the outline hull.
        if (lod > 0) return;
        // Outline hull: vertices pushed out along their normals, reversed
        // winding.
        int line = CelImpactKit.shade(0x5C5648, Math.max(0.75f, tint));
        int lr = (line >> 16) & 255, lg = (line >> 8) & 255, lb = line & 255;
        float vOutline = CelImpactKit.rowV(3);
        for (int row = 0; row < rings; row++) {
            for (int col = 0; col < slices; col++) {
                int p00 = row * span + col, p01 = p00 + 1,
                        p11 = (row + 1) * span + col + 1, p10 = (row + 1) * span + col;
                hullVertex(b, g, p00, outline, lr, lg, lb, vOutline);
                hullVertex(b, g, p10, outline, lr, lg, lb, vOutline);
                hullVertex(b, g, p11, outline, lr, lg, lb, vOutline);
                hullVertex(b, g, p01, outline, lr, lg, lb, vOutline);
            }
        }
    }

    /** One roll vertex from the grid with its baked shade. */
    private void celVertex(IVertexBuilder b, float[] g, int v, int cr, int cg, int cb,
                                            float shade, float vOf) {
        // Emits position, colour and uv only, with the baked shade as u and the chosen atlas row
        // as v.
        int i = v * 7;
        b.func_227888_a_(pose, g[i], g[i + 1], g[i + 2])
                .func_225586_a_(cr, cg, cb, 255).func_225583_a_(shade, vOf).func_181675_d();
    }

    /** One outline-hull vertex, pushed out along its normal. */
    private void hullVertex(IVertexBuilder b, float[] g, int v, float outline, int lr, int lg, int lb,
                                             float vOutline) {
        // Normals in the grid have unit length (cos² + sin² over a unit arc direction), so each
        // hull vertex moves out exactly outline blocks.
        int i = v * 7;
        b.func_227888_a_(pose, g[i] + g[i + 3] * outline, g[i + 1] + g[i + 4] * outline,
                        g[i + 2] + g[i + 5] * outline)
                .func_225586_a_(lr, lg, lb, 255).func_225583_a_(0.5f, vOutline).func_181675_d();
    }

    // ── Backfire ─────────────────────────────────────────────────────────

    private void renderBackfire(ZakuAirwaves.FxEntity fx, IRenderTypeBuffer buffer, double[] p, float age) {
        // Nothing is left after 12 ticks.
        if (age > 12.0f) return;
        // flash lasts four ticks, and vanish fades the shards over all twelve.
        IVertexBuilder g = buffer.getBuffer(GLOW);
        IVertexBuilder ring = buffer.getBuffer(RING);
        IVertexBuilder streak = buffer.getBuffer(STREAK);
        float flash = 1.0f - MathHelper.func_76131_a(age / 4.0f, 0.0f, 1.0f);
        float vanish = 1.0f - MathHelper.func_76131_a(age / 12.0f, 0.0f, 1.0f);
        // The seed derivation differs from the tube's, so backfire draws do not repeat the streak
        // values.
        int seed = fx.seed() * 53 + 11;
        int segments = ZakuAirwaveMath.RING_SEGMENTS[lod];

        for (int h = 0; h < 2; h++) {
            double x = p[h * 3], y = p[h * 3 + 1], z = p[h * 3 + 2];

            // Flickering recoil flash at the palm.
            if (flash > 0.0f) {
                // shimmer flickers between 0.5 and 1.0, and its phase differs per hand.
                float shimmer = 0.75f + 0.25f
                        * MathHelper.func_76126_a(age * 5.0f + h);
                billboard(g, x, y, z, 0.7f + 0.8f * (1.0f - flash), SKY, 0.8f * flash * shimmer);
                billboard(g, x, y, z, 0.35f, AIR, flash);
            }

            // Expanding rings tilted in seeded directions.
            for (int i = 0; i < 3; i++) {
                // Rings start 1.2 ticks apart and fade over nine ticks of their own age. Later
                // rings grow faster: 0.10, 0.14 and 0.18 per tick.
                float ringAge = age - i * 1.2f;
                if (ringAge <= 0.0f) continue;
                double sx = ZakuAirwaveMath.hash01(seed, h * 8 + i, 1) - 0.5;
                double sy = ZakuAirwaveMath.hash01(seed, h * 8 + i, 2) - 0.5;
                double sz = ZakuAirwaveMath.hash01(seed, h * 8 + i, 3) - 0.5;
                // A near-zero random axis is replaced by straight up so the ring's plane stays
                // defined.
                if (sx * sx + sy * sy + sz * sz < 1.0e-3) sy = 1.0;
                float radius = 0.12f + ringAge * (0.10f + i * 0.04f);
                float alpha = 0.8f * (1.0f - MathHelper.func_76131_a(ringAge / 9.0f, 0.0f, 1.0f));
                annulus(ring, x, y, z, sx, sy, sz, radius, radius * 0.4f,
                        SLATE, alpha, i * 0.37f, segments, BAND_OUTER_V, BAND_INNER_V);
            }

            // Shards flying outward from the palm, biased slightly upward.
            for (int i = 0; i < 8; i++) {
                double sx = ZakuAirwaveMath.hash01(seed, h * 16 + i, 4) - 0.5;
                // y is scaled by 0.8 and shifted up by 0.15 before normalising, which tilts the
                // shards upward.
                double sy = (ZakuAirwaveMath.hash01(seed, h * 16 + i, 5) - 0.5) * 0.8 + 0.15;
                double sz = ZakuAirwaveMath.hash01(seed, h * 16 + i, 6) - 0.5;
                double len = Math.sqrt(sx * sx + sy * sy + sz * sz);
                if (len < 1.0e-3) continue;
                sx /= len; sy /= len; sz /= len;
                double flight = age * (0.16 + ZakuAirwaveMath.hash01(seed, h * 16 + i, 7) * 0.12);
                // The tail moves at full flight while the head moves at 45%, so each shard flies
                // out and stretches. At flight 1 it spans 0.55 to 1.25.
                double head = 0.10 + flight * 0.45;
                double tail = 0.25 + flight;
                line(streak, x + sx * head, y + sy * head, z + sz * head,
                        x + sx * tail, y + sy * tail, z + sz * tail, 0.05f,
                        (i % 3 == 0) ? SLATE : AIR, 0.8f * vanish, 0f, 1f);
            }
        }
    }

    // ── Primitives ───────────────────────────────────────────────────────────────

    private Matrix4f pose;
    private Matrix3f normal;

    /**
     * Scratch frame written by basis and read by annulus, tube and the streak loops. Any later
     * call to basis replaces it.
     */
    private double bux, buy, buz, bvx, bvy, bvz;

    /**
     * Degenerate-safe orthonormal frame around the axis: {@code bu*} and
     * {@code bv*} hold the perpendicular plane basis.
     */
    private void basis(double dx, double dy, double dz) {
        double dl = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // An axis of zero length falls back to +z.
        if (dl < 1.0e-8) {
            dx = 0;
            dy = 0;
            dz = 1;
        } else {
            dx /= dl;
            dy /= dl;
            dz /= dl;
        }
        // Pick a world axis not parallel to the line; cross twice.
        double ax = Math.abs(dy) > 0.9 ? 1.0 : 0.0;
        double ay = Math.abs(dy) > 0.9 ? 0.0 : 1.0;
        // u = axis × helper, where the helper is x when the axis is near vertical and y otherwise,
        // then normalised. v = u × axis is already unit because both are unit and perpendicular.
        // For axis +z this gives u = (−1, 0, 0) and v = (0, 1, 0).
        double ux = dy * 0.0 - dz * ay, uy = dz * ax - dx * 0.0, uz = dx * ay - dy * ax;
        double ul = Math.sqrt(ux * ux + uy * uy + uz * uz);
        ux /= ul;
        uy /= ul;
        uz /= ul;
        bux = ux;
        buy = uy;
        buz = uz;
        bvx = uy * dz - uz * dy;
        bvy = uz * dx - ux * dz;
        bvz = ux * dy - uy * dx;
    }

    /** Flat ring centred at (x, y, z), perpendicular to the given axis. */
    private void annulus(IVertexBuilder b,
                                          double x, double y, double z,
                                          double dx, double dy, double dz,
                                          float radius, float thickness, int rgb, float alpha,
                                          float turn, int segments, float vOuter, float vInner) {
        // Skips rings too faint or too small to matter.
        if (alpha <= 0.004f || radius <= 0.01f) return;
        basis(dx, dy, dz);
        // The count is clamped to 3..32, the range where a trig table row exists and the shape
        // still closes.
        int n = Math.min(MAX_SEGMENTS, Math.max(3, segments));
        // Edges sit at radius ± half the thickness, with the inner edge clamped at 0. Radius 1 and
        // thickness 0.5 give 0.75 to 1.25.
        double r0 = Math.max(0.0, radius - thickness * 0.5), r1 = radius + thickness * 0.5;
        int a = alpha(alpha);
        double[] cosT = COS[n], sinT = SIN[n];
        for (int j = 0; j < n; j++) {
            double d0x = bux * cosT[j] + bvx * sinT[j], d0y = buy * cosT[j] + bvy * sinT[j],
                    d0z = buz * cosT[j] + bvz * sinT[j];
            double d1x = bux * cosT[j + 1] + bvx * sinT[j + 1], d1y = buy * cosT[j + 1] + bvy * sinT[j + 1],
                    d1z = buz * cosT[j + 1] + bvz * sinT[j + 1];
            // u covers 0 to 2 around the ring, so the texture repeats twice. turn shifts it to
            // animate rotation.
            float t0 = turn + 2f * j / n, t1 = turn + 2f * (j + 1) / n;
            vertex(b, x + d0x * r0, y + d0y * r0, z + d0z * r0, t0, vInner, rgb, a);
            vertex(b, x + d0x * r1, y + d0y * r1, z + d0z * r1, t0, vOuter, rgb, a);
            vertex(b, x + d1x * r1, y + d1y * r1, z + d1z * r1, t1, vOuter, rgb, a);
            vertex(b, x + d1x * r0, y + d1y * r0, z + d1z * r0, t1, vInner, rgb, a);
        }
    }

    /** Open tube from a to b, radius ra at a tapering to rb at b. */
    private void tube(IVertexBuilder b,
                                       double ax, double ay, double az, double bx, double by, double bz,
                                       float ra, float rb, int segments, int rgb, float alpha, float turn,
                                       float v0, float v1) {
        if (alpha <= 0.004f) return;
        double dx = bx - ax, dy = by - ay, dz = bz - az;
        // Skips ends closer than 0.001 blocks, where no axis can be formed.
        if (dx * dx + dy * dy + dz * dz < 1.0e-6) return;
        basis(dx, dy, dz);
        int n = Math.min(MAX_SEGMENTS, Math.max(3, segments));
        int a = alpha(alpha);
        double[] cosT = COS[n], sinT = SIN[n];
        for (int j = 0; j < n; j++) {
            double d0x = bux * cosT[j] + bvx * sinT[j], d0y = buy * cosT[j] + bvy * sinT[j],
                    d0z = buz * cosT[j] + bvz * sinT[j];
            double d1x = bux * cosT[j + 1] + bvx * sinT[j + 1], d1y = buy * cosT[j + 1] + bvy * sinT[j + 1],
                    d1z = buz * cosT[j + 1] + bvz * sinT[j + 1];
            float t0 = turn + 2f * j / n, t1 = turn + 2f * (j + 1) / n;
            // One quad per side, from the a-end ring at radius ra to the b-end ring at radius rb.
            // v0 is at a and v1 at b.
            vertex(b, ax + d0x * ra, ay + d0y * ra, az + d0z * ra, t0, v0, rgb, a);
            vertex(b, bx + d0x * rb, by + d0y * rb, bz + d0z * rb, t0, v1, rgb, a);
            vertex(b, bx + d1x * rb, by + d1y * rb, bz + d1z * rb, t1, v1, rgb, a);
            vertex(b, ax + d1x * ra, ay + d1y * ra, az + d1z * ra, t1, v0, rgb, a);
        }
    }

    /** Camera-facing quad strip from a to b. */
    private void line(IVertexBuilder b,
                                       double ax, double ay, double az, double bx, double by, double bz,
                                       float width, int rgb, float alpha, float v0, float v1) {
        if (alpha <= 0.004f) return;
        double dx = bx - ax, dy = by - ay, dz = bz - az;
        // Widen perpendicular to both the strip and the direction to the camera.
        double vx = camX - (ax + bx) * 0.5, vy = camY - (ay + by) * 0.5, vz = camZ - (az + bz) * 0.5;
        // The widening vector is the strip direction crossed with the vector from the strip's
        // midpoint to the camera. This keeps the strip facing the viewer as it turns.
        double px = dy * vz - dz * vy, py = dz * vx - dx * vz, pz = dx * vy - dy * vx;
        double pl = Math.sqrt(px * px + py * py + pz * pz);
        // A strip pointing straight at the camera has no width direction and is skipped.
        if (pl < 1.0e-5) return;
        // Scales the perpendicular to half the width, so the two edges sit width apart.
        double k = width * 0.5 / pl;
        px *= k;
        py *= k;
        pz *= k;
        int a = alpha(alpha);
        vertex(b, ax + px, ay + py, az + pz, 0f, v0, rgb, a);
        vertex(b, ax - px, ay - py, az - pz, 0f, v1, rgb, a);
        vertex(b, bx - px, by - py, bz - pz, 1f, v1, rgb, a);
        vertex(b, bx + px, by + py, bz + pz, 1f, v0, rgb, a);
    }

    private void billboard(IVertexBuilder b,
                                            double cx, double cy, double cz, float size, int rgb, float alpha) {
        if (alpha <= 0.004f || size <= 0.0f) return;
        double vx = camX - cx, vy = camY - cy, vz = camZ - cz;
        double vl = Math.sqrt(vx * vx + vy * vy + vz * vz);
        if (vl < 1.0e-3) return;
        vx /= vl;
        vy /= vl;
        vz /= vl;
        double rx = vz, ry = 0.0, rz = -vx; // world-up cross view, degenerate-safe
        double rl = Math.sqrt(rx * rx + rz * rz);
        // When the camera is straight above or below, the horizontal right vector vanishes, so the
        // x axis is used instead.
        if (rl < 1.0e-3) {
            rx = 1.0;
            rz = 0.0;
            rl = 1.0;
        }
        rx /= rl;
        rz /= rl;
        // up = view × right, perpendicular to both, so the quad lies square to the line of sight.
        double ux = vy * rz - vz * ry, uy = vz * rx - vx * rz, uz = vx * ry - vy * rx;
        // size is the full edge length, and each corner sits half a size along right and up.
        double h = size * 0.5;
        int a = alpha(alpha);
        vertex(b, cx - (rx + ux) * h, cy - (ry + uy) * h, cz - (rz + uz) * h, 0f, 1f, rgb, a);
        vertex(b, cx + (ux - rx) * h, cy + (uy - ry) * h, cz + (uz - rz) * h, 0f, 0f, rgb, a);
        vertex(b, cx + (rx + ux) * h, cy + (ry + uy) * h, cz + (rz + uz) * h, 1f, 0f, rgb, a);
        vertex(b, cx + (rx - ux) * h, cy + (ry - uy) * h, cz + (rz - uz) * h, 1f, 1f, rgb, a);
    }

    /**
     * Writes position through the cached pose, then colour, uv, no overlay, full-bright light and
     * a fixed up normal through the cached normal matrix, then ends the vertex.
     */
    private void vertex(IVertexBuilder b, double x, double y, double z,
                                         float u, float v, int rgb, int a) {
        b.func_227888_a_(pose, (float) x, (float) y, (float) z)
                .func_225586_a_((rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255, a)
                .func_225583_a_(u, v)
                .func_227891_b_(OverlayTexture.field_229196_a_)
                .func_227886_a_(FULL_BRIGHT)
                .func_227887_a_(normal, 0f, 1f, 0f) // constant up normal
                .func_181675_d();
    }

    /**
     * Converts a 0..1 alpha to a byte by truncating and clamping. 0.5 gives 127 and any negative
     * value gives 0.
     */
    private static int alpha(float a) {
        return MathHelper.func_76125_a((int) (a * 255.0f), 0, 255);
    }

    /** Fractional part of {@code value}. */
    private static float frac(float value) {
        // Also works for negatives: −0.25 gives 0.75.
        return value - (float) Math.floor(value);
    }

    private static Vector3d cameraPos() {
        // World-space position of the game renderer's active camera. render subtracts the entity
        // position from it.
        return Minecraft.func_71410_x().field_71460_t.func_215316_n().func_216785_c();
    }

    private static Vector3d lerpPos(Entity entity, float partialTicks) {
        // Position interpolated between the previous and the current tick.
        return new Vector3d(
                MathHelper.func_219803_d(partialTicks, entity.field_70169_q, entity.func_226277_ct_()),
                MathHelper.func_219803_d(partialTicks, entity.field_70167_r, entity.func_226278_cu_()),
                MathHelper.func_219803_d(partialTicks, entity.field_70166_s, entity.func_226281_cx_()));
    }

    /** Render types for the effect textures: additive and alpha-blended. */
    @OnlyIn(Dist.CLIENT)
    private static final class Types extends RenderType {
        /**
         * Additive blending scales the source by its alpha and adds it to the destination, so
         * layers brighten. Clearing restores the default blend.
         */
        private static final TransparencyState ADDITIVE = new TransparencyState(
                "iceeramen_zaku_airwave_additive",
                () -> {
                    RenderSystem.enableBlend();
                    RenderSystem.blendFunc(
                            GlStateManager.SourceFactor.SRC_ALPHA,
                            GlStateManager.DestFactor.ONE);
                },
                () -> {
                    RenderSystem.disableBlend();
                    RenderSystem.defaultBlendFunc();
                });

        /**
         * Colour blends by source alpha over one minus source alpha. The alpha channel uses
         * factors one and one minus source alpha. Clearing restores the default blend.
         */
        private static final TransparencyState ALPHA = new TransparencyState(
                "iceeramen_zaku_airwave_alpha",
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

        private Types(String name, VertexFormat format, int mode, int buffer,
                      boolean crumbling, boolean sorted, Runnable setup, Runnable clear) {
            super(name, format, mode, buffer, crumbling, sorted, setup, clear);
        }

        /**
         * Quad mode (7) with a 16384-byte buffer in the entity vertex format.
         */
        static RenderType additive(String name, ResourceLocation texture) {
            return func_228633_a_(name,
                    DefaultVertexFormats.field_227849_i_, 7, 16384, true, true,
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
         * Same settings as additive() except the transparency state, which is the alpha blend.
         */
        static RenderType translucent(String name, ResourceLocation texture) {
            return func_228633_a_(name,
                    DefaultVertexFormats.field_227849_i_, 7, 16384, true, true,
                    RenderType.State.func_228694_a_()
                            .func_228724_a_(new RenderState.TextureState(texture, false, false))
                            .func_228726_a_(ALPHA)
                            .func_228716_a_(field_228533_y_)
                            .func_228713_a_(field_228517_i_)
                            .func_228714_a_(field_228491_A_)
                            .func_228715_a_(field_228494_D_)
                            .func_228719_a_(field_228529_u_)
                            .func_228722_a_(field_228531_w_)
                            .func_228727_a_(field_228496_F_)
                            .func_228728_a_(true));
        }
    }
}
