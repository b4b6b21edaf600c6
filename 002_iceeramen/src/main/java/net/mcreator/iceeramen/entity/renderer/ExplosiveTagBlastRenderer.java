/*
 * Draws an explosive-tag blast on the client, rebuilding its look each frame from the entity's
 * kind, seed, age, fire radius, blast radius and ground state. The render call interpolates the
 * position and builds one Ctx, which holds the camera offset, timeline beat, detail tier and light
 * grade. It then draws every layer into the SOLID buffer and, for grounded blasts, the scorch into
 * the DECAL buffer. Shapes come from hash01 keyed on seed, index and channel, so nothing random is
 * stored and a given age always looks the same. Sphere meshes sit in the entity's MeshCache under
 * per-layer keys, and Ctx empties that cache when the age or tier changes. drawFire sets the
 * shared mass state before its spheres and resets it afterwards.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.mcreator.iceeramen.systems.jutsu.ExplosiveTagBlastEntity;
import net.mcreator.iceeramen.systems.jutsu.ExplosiveTagBlastTimeline;
import net.mcreator.iceeramen.systems.jutsu.JutsuVisualBudget;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.RenderState;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.client.world.ClientWorld;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Renders the explosive-tag blast as faceted, deterministic sphere blobs shaded
 * through rows of a ramp texture, with outlines made from the same mesh pushed
 * out along its normals. On top come rays, shock/air rings, a dust skirt, smoke,
 * shards, paper scraps and embers; grounded blasts also get a scorch decal pass.
 *
 * <p>Blob meshes are cached per entity and rebuilt only when the age or the
 * detail tier changes. The tier is the highest of distance LOD, the global
 * visual budget and the number of blasts already drawn this frame.
 * {@link #drawGatherStar} is public for use outside this renderer.
 */
@OnlyIn(Dist.CLIENT)
public final class ExplosiveTagBlastRenderer extends EntityRenderer<ExplosiveTagBlastEntity> {

    /** The whole blast's palette: all eight rows of one ramp sheet. */
    static final ResourceLocation RAMP_TEXTURE =
            new ResourceLocation("iceeramen", "textures/entity/explosive_tag/blast_ramp.png");

    /**
     * Render type for the blobs, rays, rings, shards, scraps and embers, and for drawGatherStar;
     * only the scorch uses DECAL.
     */
    private static final RenderType SOLID = BlastRenderTypes.solid(
            "iceeramen_explosive_tag_blast", RAMP_TEXTURE);
    /** Render type for the scorch and char marks. */
    private static final RenderType DECAL = BlastRenderTypes.decal(
            "iceeramen_explosive_tag_scorch", RAMP_TEXTURE);

    // Ramp rows.
    private static final int ROW_COUNT = 8;

    /**
     * Fire row picked by drawFire when the timeline's palette value is 1.
     */
    private static final int ROW_FIRE = 0;

    /**
     * Smoke row used while ExplosiveTagBlastTimeline.smokeLit is false.
     */
    private static final int ROW_SMOKE = 1;

    /**
     * Smoke row used while the timeline reports the smoke as lit; the smoke tint's light factor is
     * then also floored at 0.8.
     */
    private static final int ROW_SMOKE_LIT = 2;

    private static final int ROW_DUST = 3;

    /**
     * Row sampled at u = 0.5 by every flat quad, every outline shell and every SHADE_FLAT blob, so
     * their colour is the vertex colour times that one texel.
     */
    private static final int ROW_WHITE = 4;

    /**
     * Fire row for palette value 0.
     */
    private static final int ROW_FIRE_HOT = 5;

    /**
     * Fire row for any palette value other than 0 and 1.
     */
    private static final int ROW_FIRE_COOL = 6;

    /**
     * Row shading the dust skirt lumps.
     */
    private static final int ROW_SOFT_DUST = 7;

    /** Shade styles. */
    private static final int SHADE_FLAT = 0;

    /**
     * Shade from camera facing raised to the power 1.25, plus some fixed light and a lift on
     * vertices low in the fire's height range; normals may also be bent toward Ctx's mass centre.
     */
    private static final int SHADE_FIRE = 1;

    /**
     * Shade led by the fixed light, with less weight on facing and no mass bending.
     */
    private static final int SHADE_SMOKE = 2;

    // Outline colours.
    private static final int OUTLINE_FIRE = 0x3A0A14;

    /**
     * Outline of the smoke lobes and their bumps.
     */
    private static final int OUTLINE_SMOKE = 0x1A1020;

    /**
     * White base that shadeColour scales by Ctx.lightTint to tint the dust skirt and the smoke.
     */
    private static final int STORY_DUST = 0xFFFFFF;

    /**
     * Outline of the dust skirt lumps.
     */
    private static final int OUTLINE_STORY_DUST = 0x6A5A4C;

    private static final double STORY_SMOKE_LUMPS = 0.08;

    // Palette colours.
    private static final int INVERT_BODY = 0x1C060A;

    private static final int WHITE_HOT = 0xFFFDF0;

    private static final int PALE_YELLOW = 0xFFF0A8;

    private static final int YELLOW = 0xFFC836;

    private static final int ORANGE = 0xFF7A1A;

    /** Rim of the white impact core. */
    private static final int FLASH_RIM = 0xFFAA28;

    /**
     * Burnt half of the paper scraps, and shard colour from their fifth tick on.
     */
    private static final int CHAR = 0x2A1C18;

    /** Char shade used while shards are fresh. */
    private static final int CHAR_EDGE = 0x5A2A1A;

    /** Unburnt side of the paper scraps. */
    private static final int PAPER = 0xE8D6A6;

    /** Fixed light direction for side shading (y = up). */
    private static final double LX = -0.24;

    private static final double LY = 0.92;

    /**
     * Together with LX and LY this vector has length about 1 (0.0576 + 0.8464 + 0.0961 = 1.0001),
     * so light = 0.5 + 0.5 n·L in drawBlob stays within about 0..1.
     */
    private static final double LZ = 0.31;

    /**
     * Latitude and longitude counts for the fire core, one {lat, lon} pair per tier 0 to 2;
     * drawSphere indexes it by Ctx.tier.
     */
    private static final int[][] FIRE_RES = { { 12, 20 }, { 9, 14 }, { 6, 10 } };

    /**
     * Mesh resolution per tier for the surrounding fire lumps, the satellite puffs and the smoke
     * bumps.
     */
    private static final int[][] PUFF_RES = { { 7, 11 }, { 5, 8 }, { 4, 6 } };

    /**
     * Mesh resolution per tier for the smoke lobes and the dust lumps.
     */
    private static final int[][] SMOKE_RES = { { 8, 13 }, { 6, 9 }, { 4, 7 } };

    /**
     * Segment count per tier for flat discs, flat rings and billboard rings.
     */
    private static final int[] RING_SEGMENTS = { 48, 32, 24 };

    /**
     * Blob cache per entity. A WeakHashMap holds its keys weakly, so an entry can go once nothing
     * else references that entity.
     */
    private static final Map<ExplosiveTagBlastEntity, MeshCache> CACHE = new WeakHashMap<>();

    /**
     * Shared unit-direction grids keyed by lat * 1000 + lon. The three resolution tables hold nine
     * distinct pairs, so this map holds at most nine arrays.
     */
    private static final Map<Integer, float[]> DIRECTIONS = new HashMap<>();

    /** Per-frame blast count: many live blasts step detail down everywhere. */
    private static int frameId = Integer.MIN_VALUE;

    /**
     * Blasts counted so far in the frame named by frameId; Ctx restarts the count when the frame
     * value changes.
     */
    private static int blastsThisFrame;

    public ExplosiveTagBlastRenderer(EntityRendererManager renderManager) {
        super(renderManager);
        field_76989_e = 0.0f; // No entity shadow.
    }

    /**
     * The same ramp sheet backs both render types, so every pass samples one texture.
     */
    @Override
    public ResourceLocation func_110775_a(ExplosiveTagBlastEntity entity) {
        return RAMP_TEXTURE;
    }

    /**
     * Entry point for each frame. It interpolates the position, builds one Ctx, draws the solid
     * layers into the SOLID buffer, then points Ctx.b at the DECAL buffer for the scorch. The two
     * passes use separate builders because they use different render types.
     */
    @Override
    public void func_225623_a_(ExplosiveTagBlastEntity entity, float yaw, float partialTicks,
            MatrixStack matrices, IRenderTypeBuffer buffer, int packedLight) {
        // Age counts whole ticks, so the geometry changes once per tick; partialTicks only moves
        // the position and the light grade.
        int age = entity.field_70173_aa;
        if (age > entity.getDurationTicks()) return; // Past its duration: draw nothing.
        // Runs on every frame drawn while age is 0, not just once.
        if (age == 0) entity.markImpactSeen();

        // Interpolates between the last-tick and current coordinates by partialTicks, so the blast
        // moves smoothly between ticks.
        Vector3d pos = new Vector3d(
                MathHelper.func_219803_d(partialTicks, entity.field_70142_S, entity.func_226277_ct_()),
                MathHelper.func_219803_d(partialTicks, entity.field_70137_T, entity.func_226278_cu_()),
                MathHelper.func_219803_d(partialTicks, entity.field_70136_U, entity.func_226281_cx_()));
        // Camera position minus blast position: the camera in the blast's local frame, where all
        // geometry is built around the origin.
        Vector3d cam = field_76990_c.field_217783_c.func_216785_c().func_178788_d(pos);
        // Ctx also picks the detail tier and may clear this entity's blob cache, so it must exist
        // before any layer draws.
        Ctx ctx = new Ctx(entity, age, cam, matrices.func_227866_c_().func_227870_a_(),
                packedLight, partialTicks);

        ctx.b = buffer.getBuffer(SOLID);
        drawSolidLayers(ctx);

        // Only grounded blasts get a scorch, and only while the timeline gives a positive alpha;
        // at zero alpha the decal buffer is not even fetched.
        if (ctx.grounded) {
            float scorch = ExplosiveTagBlastTimeline.scorchAlpha(ctx.beat);
            if (scorch > 0f) {
                ctx.b = buffer.getBuffer(DECAL);
                drawScorch(ctx, scorch);
            }
        }
    }

    // === Solid layers ======================================================

    private static void drawSolidLayers(Ctx c) {
        int beat = c.beat;
        // Beats 0 and 1 replace the shaded fire with the flat impact frames; every later beat uses
        // drawFire.
        if (beat == 0) drawImpactWhite(c);
        else if (beat == 1) drawImpactInverted(c);
        else drawFire(c);
        // Rays run on every beat; drawRays returns early when the timeline gives zero length or
        // width.
        drawRays(c);
        // Grounded blasts get the shock ring, the dust and the ground specks; airborne ones only
        // get the camera-facing ring.
        if (c.grounded) {
            drawShockRing(c);
            drawDustSkirt(c);
            drawGroundEmbers(c);
        } else {
            drawAirRing(c);
        }
        drawSmoke(c);
        // Shards and scraps are left out entirely at tier 2.
        if (c.tier < 2) {
            drawShards(c);
            drawScraps(c);
        }
        drawEmbers(c);
    }

    // === Fire ==============================================================

    /** Beat 0: flat white impact core behind a pale-yellow starburst, plus a
     *  white disc and rim on the ground when grounded. */
    private static void drawImpactWhite(Ctx c) {
        // fireScale(0) sizes the core: with scale s the core radius is 0.72 * R * s.
        float scale = ExplosiveTagBlastTimeline.fireScale(0);
        double cy = fireCenterY(c, scale);
        double[] cam = towardCamera(c, 0, cy, 0);
        // The starburst sits behind the core, pushed away from the camera.
        double flash = c.R * 0.7;
        // Example: with R = 2 the starburst centre sits 1.4 units behind the core, away from the
        // camera, with outer points around 3.1 and inner points at 2.1.
        drawStarburst(c, -cam[0] * flash, cy - cam[1] * flash, -cam[2] * flash,
                c.R * 1.55, c.R * 1.05, 12, PALE_YELLOW, OUTLINE_FIRE, c.seed);
        double[] s = firePuff(c, 0, scale, 0);
        // Key 0 is also the core key of later beats. It cannot return a stale mesh, because a
        // different beat needs a different age, and a new age clears the cache.
        drawSphere(c, 0, s, FIRE_RES, SHADE_FLAT, ROW_WHITE, 0f, WHITE_HOT, FLASH_RIM, 1.5f);
        if (c.grounded) {
            // The disc sits 0.03 above the ground and its rim 0.004 below the disc.
            double y = c.groundY + 0.03;
            drawFlatDisc(c, y, c.D * 0.36, WHITE_HOT);
            drawFlatRing(c, y - 0.004, c.D * 0.36, c.D * 0.045, FLASH_RIM);
        }
    }

    /** Beat 1: an inverted fire — dark flat body with a white-hot outline. */
    private static void drawImpactInverted(Ctx c) {
        float scale = ExplosiveTagBlastTimeline.fireScale(1);
        int puffs = topPuffCount(c);
        // k runs from 0 to puffs, giving puffs + 1 spheres: the core plus one per lump. Outline
        // scale 2.3 makes the bright shell thicker than on fire beats.
        for (int k = 0; k <= puffs; k++) {
            drawSphere(c, k, firePuff(c, k, scale, 1), k == 0 ? FIRE_RES : PUFF_RES,
                    SHADE_FLAT, ROW_WHITE, 0f,
                    INVERT_BODY, WHITE_HOT, 2.3f);
        }
    }

    private static void drawFire(Ctx c) {
        int beat = c.beat;
        float scale = ExplosiveTagBlastTimeline.fireScale(beat);
        int palette = ExplosiveTagBlastTimeline.firePalette(beat);
        int row = palette == 0 ? ROW_FIRE_HOT : palette == 1 ? ROW_FIRE : ROW_FIRE_COOL;
        float bias = ExplosiveTagBlastTimeline.fireBias(beat);
        // shapeStep feeds the jitter channels, so lump shapes hold still while the step stays the
        // same and jump when it changes.
        int step = ExplosiveTagBlastTimeline.shapeStep(beat);
        // Normals of the fire lumps bend toward one shared centre so the puffs
        // shade as a single body.
        double massY = fireCenterY(c, Math.max(scale, 0.45f));
        // Blend 0.85, a base at the ground (or at -R when airborne) and a height of 2.1 fire radii
        // set the range over which SHADE_FIRE lifts low vertices. Scale is floored at 0.45 so the
        // range never collapses.
        c.mass(0, massY, 0, 0.85f, c.grounded ? c.groundY : -c.R,
                c.R * Math.max(scale, 0.45f) * 2.1);
        // A zero fire scale skips the body, but satellites may still draw.
        if (scale > 0f) {
            int puffs = topPuffCount(c);
            for (int k = 0; k <= puffs; k++) {
                drawSphere(c, k, firePuff(c, k, scale, step), k == 0 ? FIRE_RES : PUFF_RES, SHADE_FIRE,
                        row, k == 0 ? bias : bias - 0.03f, 0xFFFFFF, OUTLINE_FIRE, 1.0f);
            }
        }
        // Satellite puffs around the main body.
        float puff = ExplosiveTagBlastTimeline.satelliteScale(beat);
        if (puff > 0f && c.tier < 2) {
            // Kind 1 gets six satellites, kind 2 none and any other kind four. Keys start at 100,
            // so they never collide with a fire lump's cached blob.
            int base = c.kind == 1 ? 6
                    : c.kind == 2 ? 0 : 4;
            for (int i = 0; i < base; i++) {
                // Example: R = 2, puff = 1 and both hashes at 0.5 give 0.84 * 1.0 * 1.0 = 0.84.
                double radius = c.R * 0.42 * puff * (0.85 + 0.3 * hash01(c.seed, i, 31))
                        * (0.92 + 0.16 * hash01(c.seed, i, 400 + step));
                double angle = Math.PI * 2 * (i + (hash01(c.seed, i, 32) - 0.5) * 0.7) / base
                        + c.seed * 0.37 + (hash01(c.seed, i, 420 + step) - 0.5) * 0.3;
                // Satellites sit 0.80 to 0.96 fire radii out. Their centres are lifted by 0.55 of
                // their radius, so the bottoms end near the ground or the origin.
                double distance = c.R * (0.80 + 0.16 * hash01(c.seed, i, 33));
                double[] sphere = new double[] { Math.cos(angle) * distance,
                        (c.grounded ? c.groundY : 0.0) + radius * 0.55, Math.sin(angle) * distance, radius };
                drawSphere(c, 100 + i, sphere, PUFF_RES, SHADE_FIRE, row,
                        bias - 0.06f, 0xFFFFFF, OUTLINE_FIRE, 0.9f);
            }
        }
        // Clears the shared centre and blend so they do not carry into the later layers drawn with
        // this Ctx.
        c.mass(0, 0, 0, 0, 0, 1);
    }

    private static int topPuffCount(Ctx c) {
        int count = c.kind == 1 ? 8
                : c.kind == 2 ? 5 : 6;
        // Kind 1 has 8 lumps, kind 2 has 5 and others have 6. Tier 2 keeps two thirds, rounded
        // down: 5, 3 and 4.
        return c.tier >= 2 ? (count * 2) / 3 : count;
    }

    /** One fire lump as {cx, cy, cz, radius}; k == 0 is the core. */
    private static double[] firePuff(Ctx c, int k, float scale, int step) {
        double r = c.R * scale;
        double coreY = fireCenterY(c, scale);
        if (k == 0) return new double[] { 0, coreY, 0, r * 0.72 };
        int i = k - 1;
        int count = topPuffCount(c);
        // Lumps are spread evenly around the core. Each is shifted by up to a quarter of its slot,
        // the whole set is turned by the seed, and each shape step nudges a lump by up to 0.175
        // rad.
        double angle = Math.PI * 2 * (i + (hash01(c.seed, i, 201) - 0.5) * 0.5) / count
                + c.seed * 0.37 + (hash01(c.seed, i, 300 + step) - 0.5) * 0.35;
        double elevation; // radians above horizontal
        if (c.grounded) { // Upper hemisphere only.
            // Grounded lumps rise 8 to 72 degrees above horizontal, plus up to 0.125 rad of step
            // jitter, so they stay above the core centre.
            elevation = Math.toRadians(8 + 64 * hash01(c.seed, i, 202))
                    + (hash01(c.seed, i, 320 + step) - 0.5) * 0.25;
        } else {
            // asin of a value uniform in -0.9..0.9 spreads airborne lumps evenly by height over
            // the sphere, up to about 64 degrees above or below the core.
            elevation = Math.asin(hash01(c.seed, i, 202) * 1.8 - 0.9)
                    + (hash01(c.seed, i, 320 + step) - 0.5) * 0.25;
        }
        // Example: R = 2, scale 1 and mid hashes put a lump 1.36 from the core centre with a
        // radius of 0.87.
        double dist = r * 0.68 * (0.88 + 0.24 * hash01(c.seed, i, 203));
        double size = r * (0.36 + 0.15 * hash01(c.seed, i, 204))
                * (0.9 + 0.2 * hash01(c.seed, i, 340 + step));
        return new double[] { Math.cos(elevation) * Math.cos(angle) * dist, coreY
                + Math.sin(elevation) * dist,
                Math.cos(elevation) * Math.sin(angle) * dist, size };
    }

    private static void drawSphere(Ctx c, int key, double[] s, int[][] resolution, int mode,
            int row, float bias, int tint, int outlineRgb, float outlineScale) {
        // Spheres of radius 0.01 or less are skipped and never cached.
        if (s[3] <= 0.01) return;
        // A hit means the same key at the same age and tier, because the cache is emptied on any
        // change of either. Position changes from shape steps are already built into the cached
        // mesh.
        Blob blob = c.cache.blobs.get(key);
        if (blob == null) {
            // The mesh resolution comes from the current tier, which is why a tier change has to
            // clear the cache.
            int[] res = resolution[c.tier];
            // Optional fifth and sixth entries give vertical squash (default 1) and lump amplitude
            // (default 0). Grounded blobs are flattened 0.01 above the ground; airborne ones pass
            // NaN to turn that off.
            blob = buildBlob(res[0], res[1], s[0], s[1], s[2], s[3],
                    s.length > 4 ? s[4] : 1.0, s.length > 5 ? s[5] : 0,
                    key * 7 + c.seed, c.grounded ? (c.groundY + 0.01) : Double.NaN);
            c.cache.blobs.put(key, blob);
        }
        // Shading runs on every frame from the cached mesh, since it depends on the camera and the
        // mass state.
        drawBlob(c, blob, mode, row, bias, c.massBaseY, c.massHeight,
                tint, outlineRgb, outlineScale);
    }

    /** Fireball centre: grounded blasts rise from the ground; airborne ones
     *  stay at the origin. */
    private static double fireCenterY(Ctx c, float scale) {
        // Example: R = 2 and scale 1 put the centre 1.1 above the ground. Scales below 0.45 count
        // as 0.45, so a shrinking fire does not sink into the ground.
        return c.grounded ? (c.groundY + 0.55 * c.R * Math.max(scale, 0.45f)) : 0.0;
    }

    private static void drawRays(Ctx c) {
        float length = ExplosiveTagBlastTimeline.rayLength(c.beat);
        float width = ExplosiveTagBlastTimeline.rayWidth(c.beat);
        if (length <= 0f || width <= 0f) return;
        int outer;
        int inner;
        // Beat 0 is pale yellow with a white core, beat 1 is white with no inner ray (inner -1),
        // beats 2 and 3 are yellow with white, and later beats are orange with yellow.
        if (c.beat == 0) {
            outer = PALE_YELLOW;
            inner = WHITE_HOT;
        } else if (c.beat == 1) {
            outer = WHITE_HOT;
            inner = -1;
        } else if (c.beat < 4) {
            outer = YELLOW;
            inner = WHITE_HOT;
        } else {
            outer = ORANGE;
            inner = YELLOW;
        }
        // Kind 1 has 14 rays, kind 2 has 8 and others have 11; tier 2 cuts these to 9, 5 and 7.
        int count = c.kind == 1 ? 14
                : c.kind == 2 ? 8 : 11;
        if (c.tier >= 2) count = (count * 2) / 3;
        // The ray origin follows the fire centre up to beat 3 and then stays there.
        double cy = fireCenterY(c, ExplosiveTagBlastTimeline.fireScale(Math.min(c.beat, 3)));
        for (int i = 0; i < count; i++) {
            double[] dir;
            if (c.grounded) { // Spray up and radially out.
                // Raising 0..1 to the power 0.8 never lowers the value, so grounded rays lean
                // toward steeper angles within 8 to 78 degrees.
                double elevation = Math.toRadians(8 + 70 * Math.pow(hash01(c.seed, i, 51), 0.8));
                double azimuth = Math.PI * 2 * (i + (hash01(c.seed, i, 52) - 0.5) * 0.7)
                        / count + c.seed * 0.61;
                dir = new double[] { Math.cos(azimuth) * Math.cos(elevation),
                        Math.sin(elevation), Math.sin(azimuth) * Math.cos(elevation) };
            } else {
                dir = sphereDir(c.seed, i, 53, 0.0);
            }
            // Example: R = 2, kind 0, length 1 and a mid hash give a reach of 2 * 2.25 * 0.95 =
            // 4.275.
            double reach = c.R * (c.kind == 2 ? 2.5 : 2.25)
                    * length * (0.7 + 0.5 * hash01(c.seed, i, 54));
            double half = c.R * 0.15 * width * (0.8 + 0.45 * hash01(c.seed, i, 55));
            // The outer ray starts a quarter radius from the centre. The inner ray starts at 0.35
            // R, is 0.72 as long and 0.42 as wide.
            drawRay(c, 0, cy, 0, dir, c.R * 0.25, reach, half, outer);
            if (inner >= 0) drawRay(c, 0, cy, 0, dir, c.R * 0.35, reach * 0.72, half * 0.42, inner);
        }
    }

    // === Ground ============================================================

    /** Airborne blasts: a camera-facing ring for beats 1 to 3. */
    private static void drawAirRing(Ctx c) {
        int beat = c.beat;
        if (beat < 1 || beat > 3) return;
        // Index 0 is never read, because beat is already limited to 1..3 here.
        double[] radii = new double[] { 0, 1.2, 1.6, 1.85 };
        double[] widths = new double[] { 0, 0.12, 0.08, 0.045 };
        double r = c.R * radii[beat], half = c.R * widths[beat];
        double[] f = towardCamera(c, 0, 0, 0);
        double[][] basis = basis(f);
        // The dark rim is wider than the band by the outline push, with a minimum of 0.025.
        double edge = Math.max(0.025, c.outline * 0.8);
        // The rings are pushed -0.02, 0 and 0.02 along the camera direction, so the rim sits
        // behind and the white core in front.
        drawBillboardRing(c, f, basis, -0.02, r, half + edge, OUTLINE_FIRE);
        drawBillboardRing(c, f, basis, 0.0, r, half, beat <= 2 ? PALE_YELLOW : ORANGE);
        drawBillboardRing(c, f, basis, 0.02, r, half * 0.42, WHITE_HOT);
    }

    /** Grounded shock ring: a flat annulus just above the ground with a dark
     *  rim, a bright band and a white core. */
    private static void drawShockRing(Ctx c) {
        float radius = ExplosiveTagBlastTimeline.ringRadius(c.beat);
        if (radius <= 0f) return;
        // Radius and width are fractions of the blast radius D, taken from the timeline.
        double r = c.D * radius;
        double half = c.D * ExplosiveTagBlastTimeline.ringWidth(c.beat);
        // Layers step up by 0.008, so each sits above the one before.
        double y = c.groundY + 0.025;
        double edge = Math.max(0.03, c.outline * 0.9);
        boolean white = c.beat <= 2; // Pale-yellow -> orange cooling, like the fire.
        drawFlatRing(c, y, r, half + edge, OUTLINE_FIRE);
        drawFlatRing(c, y + 0.008, r, half, white ? PALE_YELLOW : ORANGE);
        drawFlatRing(c, y + 0.016, r, half * 0.42, WHITE_HOT);
    }

    /** Low dust lumps in a ring around the blast, sinking as they shrink. */
    private static void drawDustSkirt(Ctx c) {
        float scale = ExplosiveTagBlastTimeline.dustScale(c.beat);
        // Dust is skipped below 40% scale and at tier 2.
        if (scale < 0.4f || c.tier >= 2) return;
        boolean vest = c.kind == 1;
        double height = (vest ? 0.72 : 0.44) * scale;
        double ring = c.D * ExplosiveTagBlastTimeline.dustRadius(c.beat);
        int step = ExplosiveTagBlastTimeline.shapeStep(c.beat);
        int count = vest ? 24 : 18;
        // Tier 1 drops six lumps, leaving 18 for kind 1 and 12 otherwise.
        count -= c.tier * 6;
        int tint = shadeColour(STORY_DUST, c.lightTint);
        for (int i = 0; i < count; i++) {
            // About one lump in ten is skipped. The choice depends only on seed and index, so the
            // gaps stay in place.
            if (hash01(c.seed, i, 610) < 0.1) continue; // Leave a few gaps.
            double angle = Math.PI * 2 * (i + (hash01(c.seed, i, 611) - 0.5) * 0.6)
                    / count + c.seed * 0.13;
            double reach = ring * (0.86 + 0.2 * hash01(c.seed, i, 612));
            double radius = height * (1.15 + 0.95 * hash01(c.seed, i, 613))
                    * (0.92 + 0.16 * hash01(c.seed, i, 614 + step));
            // The centre sits a quarter radius above the ground and climbs by (1 - scale) times
            // 1.1 for kind 1 or 0.75 otherwise; kind 1 at scale 0.5 gains 0.55.
            double lift = c.groundY + radius * 0.25 + (1 - scale) * (vest ? 1.1 : 0.75) + 0.02;
            // The fifth entry, 0.78, squashes each lump vertically.
            double[] lump = new double[] { Math.cos(angle) * reach, lift,
                    Math.sin(angle) * reach, radius, 0.78 };
            drawSphere(c, 600 + i, lump, SMOKE_RES, SHADE_SMOKE, ROW_SOFT_DUST,
                    0.14f, tint, OUTLINE_STORY_DUST, 0.30f);
        }
    }

    // === Smoke =============================================================

    private static void drawSmoke(Ctx c) {
        int beat = c.beat;
        // Smoke draws only from beat 8 through beat 39.
        if (beat < 8 || beat >= 40) return;
        boolean lit = ExplosiveTagBlastTimeline.smokeLit(beat);
        int row = lit ? ROW_SMOKE_LIT : ROW_SMOKE;
        int tint = shadeColour(STORY_DUST, lit ? Math.max(c.lightTint, 0.8f) : c.lightTint);
        int rise = ExplosiveTagBlastTimeline.smokeRiseTicks(beat);
        int step = ExplosiveTagBlastTimeline.smokeShapeStep(beat);
        double fireY = c.grounded ? (c.groundY + 0.62 * c.R) : 0.0;
        int count = smokeLobeCount(c);
        for (int i = 0; i < count; i++) {
            boolean low = isLowSmokeLobe(c, i);
            // Low lobes read the scale of a beat 16 later. They show only while that scale is at
            // least 0.5 and the beat is below 16.
            float scale = low
                    ? (beat < 8 ? 0f : ExplosiveTagBlastTimeline.smokeScale(beat + 16, i))
                    : ExplosiveTagBlastTimeline.smokeScale(beat, i);
            if (scale <= 0f || (low && (scale < 0.5f || beat >= 16))) continue;

            double[] lobe = smokeLobe(c, i, fireY, rise);
            double radius = lobe[3] * scale;
            // Per-step jitter so the plume boils.
            double jitter = 0.9 + 0.2 * hash01(c.seed, i, 500 + step);
            // Each centre shifts by up to 6% of the lobe radius in x and z, and the radius varies
            // from 0.9 to 1.1 with each shape step. Low lobes are squashed to 0.55 height.
            double[] s = new double[] {
                    lobe[0] + (hash01(c.seed, i, 520 + step) - 0.5) * 0.12 * lobe[3],
                    lobe[1],
                    lobe[2] + (hash01(c.seed, i, 540 + step) - 0.5) * 0.12 * lobe[3],
                    radius * jitter, low ? 0.55 : 1.0 };
            drawSphere(c, 200 + i, s, SMOKE_RES, SHADE_SMOKE, row, 0f, tint,
                    OUTLINE_SMOKE, 1.0f);
            // Two small bumps per lobe break up the silhouette.
            if (c.tier < 2 && !low) {
                for (int j = 0; j < 2; j++) {
                    // Bump angles use step / 2, so they change half as often as the lobe jitter.
                    // Keys 700 + i * 3 + j keep the two bumps per lobe apart from every other
                    // layer.
                    double angle = Math.PI * 2 * hash01(c.seed, i * 3 + j, 560 + step / 2);
                    double elevation = 0.25 + 0.9 * hash01(c.seed, i * 3 + j, 570);
                    // Bumps sit at 0.78 of the lobe radius and 0.25 to 1.15 rad above horizontal.
                    // Their radius is 0.36 to 0.48 of the lobe, with a lump amplitude of 0.08.
                    double distance = s[3] * 0.78;
                    double[] bump = new double[] {
                            s[0] + Math.cos(elevation) * Math.cos(angle) * distance,
                            s[1] + Math.sin(elevation) * distance,
                            s[2] + Math.cos(elevation) * Math.sin(angle) * distance,
                            s[3] * (0.36 + 0.12 * hash01(c.seed, i * 3 + j, 580)),
                            1.0, 0.08 };
                    drawSphere(c, 700 + i * 3 + j, bump, PUFF_RES, SHADE_SMOKE, row,
                            0.02f, tint, OUTLINE_SMOKE, 0.80f);
                }
            }
        }
    }

    private static int smokeLobeCount(Ctx c) {
        // Kind 1 gets 14 lobes, kind 2 gets 4 and others get 11. Only tier 2 trims them, to 9, 3
        // and 7, and never below 3.
        int count = c.kind == 1 ? 14
                : c.kind == 2 ? 4 : 11;
        if (c.tier == 2) count = Math.max(3, (count * 2) / 3);
        return count;
    }

    private static boolean isLowSmokeLobe(Ctx c, int i) {
        // Kind 1 lobes 11 to 13 and kind 0 lobes 9 and 10 are low. At tier 2 the trimmed counts
        // stop before these indices, so no low lobes draw there.
        if (c.kind == 1) return i >= 11;
        return c.kind == 0 && i >= 9;
    }

    /** One smoke lobe as {cx, cy, cz, radius}. */
    private static double[] smokeLobe(Ctx c, int i, double fireY, int riseTicks) {
        // In every layout, heights and ring reaches grow linearly with riseTicks.
        double R = c.R;
        double jx = (hash01(c.seed, i, 71) - 0.5) * 0.3 * R;
        double jz = (hash01(c.seed, i, 72) - 0.5) * 0.3 * R;
        double spread = 0.85 + 0.35 * hash01(c.seed, i, 73);
        if (c.kind == 1) {
            // Example for kind 1: R = 2, riseTicks 10 and mid hashes give a rise of 0.7. Lobe 2
            // then sits 3.08 + 0.595 = 3.675 above fireY, with a radius of 1.04 times spread.
            double rise = 0.07 * riseTicks * (0.9 + 0.2 * hash01(c.seed, i, 74));
            if (i < 4) { // Central column.
                return new double[] { jx * 0.4, fireY + R * (0.7 + 0.42 * i)
                        + rise * (0.45 + 0.2 * i), jz * 0.4, R * (0.58 - 0.03 * i) * spread };
            }
            if (i < 10) { // Ring of six around the top.
                double angle = Math.PI * 2 * (i - 4 + (hash01(c.seed, i, 75) - 0.5) * 0.4) / 6
                        + c.seed * 0.17;
                double reach = R * 0.82 + 0.01 * riseTicks;
                return new double[] { Math.cos(angle) * reach, fireY + R * (2.15 + 0.15 * (i % 2))
                        + rise * 1.2, Math.sin(angle) * reach, R * 0.6 * spread };
            }
            // Lobe 10 caps the column, the highest and widest of the fixed lobes.
            if (i == 10) return new double[] { jx, fireY + R * 2.6 + rise * 1.25, jz, R * 0.72 };
            // Low lobes near the ground around the footprint.
            double angle = Math.PI * 2 * (i - 11) / 3 + c.seed * 0.29;
            double reach = R * 0.95 + 0.03 * riseTicks;
            return new double[] { Math.cos(angle) * reach,
                    (c.grounded ? c.groundY : -R) + R * 0.26,
                    Math.sin(angle) * reach, R * 0.50 * spread };
        }
        // Kind 2 lobes are placed from the origin rather than from fireY, and they rise slowly.
        if (c.kind == 2) {
            double rise = 0.03 * riseTicks;
            if (i == 0) return new double[] { jx * 0.3, R * 0.35 + rise, jz * 0.3, R * 0.6 };
            // Lobes 1 to 3 sit 120 degrees apart at 0.45 R.
            double angle = Math.PI * 2 * i / 3 + c.seed * 0.41;
            return new double[] { Math.cos(angle) * R * 0.45, R * (0.05 + 0.10 * i) + rise,
                    Math.sin(angle) * R * 0.45, R * 0.45 * spread };
        }
        // For any other kind, lobe 0 is the top, 1 to 5 form a ring of five, 6 to 8 an inner ring
        // of three, and 9 and 10 are low lobes half a turn apart.
        double rise = 0.035 * riseTicks * (0.8 + 0.45 * hash01(c.seed, i, 74));
        if (i == 0) return new double[] { jx, fireY + R * 0.95 + rise, jz, R * 0.66 };
        if (i >= 9) { // Low lobes near the ground.
            double angle = Math.PI * (i - 9 + hash01(c.seed, i, 75) * 0.3)
                    + c.seed * 0.71;
            double reach = R * 0.80 + 0.03 * riseTicks;
            return new double[] { Math.cos(angle) * reach,
                    (c.grounded ? c.groundY : -R) + R * 0.22,
                    Math.sin(angle) * reach, R * 0.52 * spread };
        }
        if (i >= 6) {
            double angle = Math.PI * 2 * (i - 6 + hash01(c.seed, i, 75) * 0.5) / 3
                    + c.seed * 0.29;
            double reach = R * 0.44 + 0.012 * riseTicks;
            return new double[] { Math.cos(angle) * reach,
                    fireY + R * 0.78 + rise, Math.sin(angle) * reach, R * 0.42 * spread };
        }
        double angle = Math.PI * 2 * (i - 1 + (hash01(c.seed, i, 75) - 0.5) * 0.5) / 5
                + c.seed * 0.53;
        double reach = R * 0.58 * spread + 0.015 * riseTicks;
        return new double[] { Math.cos(angle) * reach,
                fireY + R * (0.36 + 0.20 * (i % 2)) + rise, Math.sin(angle) * reach,
                R * 0.5 * spread };
    }

    // === Shrapnel / scraps / embers ========================================

    private static void drawShards(Ctx c) {
        int count = c.kind == 1 ? 12
                : c.kind == 2 ? 3 : 7;
        // Tier 1 halves the count, rounding up: 6, 2 and 4.
        if (c.tier == 1) count = (count + 1) / 2;
        // Shards start one tick after impact, and t counts ticks from then.
        int t = c.age - 1;
        if (t < 0) return;
        double speedScale = c.kind == 1 ? 1.35
                : c.kind == 2 ? 0.6 : 1.0;
        double sizeScale = c.kind == 1 ? 1.30
                : c.kind == 2 ? 0.6 : 1.0;
        double originY = c.grounded ? (c.groundY + c.R * 0.4) : 0.0;
        int tint = shadeColour(CHAR, c.lightTint);
        int edge = shadeColour(CHAR_EDGE, Math.max(0.7f, c.lightTint));
        for (int i = 0; i < count; i++) {
            // Each shard lives 10 to 17 ticks.
            int life = 10 + (int) (8 * hash01(c.seed, i, 81));
            if (t > life) continue;
            double[] dir = launchDir(c, i, 82, 18, 68);
            double speed = (0.22 + 0.18 * hash01(c.seed, i, 83)) * speedScale;
            double x = dir[0] * speed * t;
            // Straight flight at the launch speed, minus 0.0175 t squared. Example: speed 0.3
            // straight up at t = 10 gives 3.0 - 1.75 = 1.25 above the origin.
            double y = originY + dir[1] * speed * t - 0.0175 * t * t;
            double z = dir[2] * speed * t;
            if (c.grounded && y < c.groundY + 0.06) continue; // Hidden once it reaches the ground.
            double size = (0.07 + 0.06 * hash01(c.seed, i, 84)) * sizeScale;
            // Spin grows with t at a rate set per shard. Shards younger than five ticks use
            // CHAR_EDGE, whose light factor is floored at 0.7.
            drawChunk(c, x, y, z, size, t * (0.9 + 1.2 * hash01(c.seed, i, 85)), i, t < 5 ? edge : tint);
        }
    }

    private static void drawScraps(Ctx c) {
        int count = c.kind == 1 ? 8
                : c.kind == 2 ? 1 : 4;
        // Tier 1 halves the count, rounding up: 4, 1 and 2.
        if (c.tier == 1) count = (count + 1) / 2;
        // Scraps start two ticks after impact.
        int t = c.age - 2;
        if (t < 0) return;
        double originY = c.grounded ? (c.groundY + c.R * 0.5) : 0.0;
        int paper = shadeColour(PAPER, c.lightTint);
        int burnt = shadeColour(CHAR, c.lightTint);
        for (int i = 0; i < count; i++) {
            // Each scrap lives 22 to 33 ticks.
            int life = 22 + (int) (12 * hash01(c.seed, i, 91));
            if (t > life) continue;
            double angle = Math.PI * 2 * hash01(c.seed, i, 92);
            double lateral = 0.06 + 0.08 * hash01(c.seed, i, 93);
            double vy = (0.28 + 0.14 * hash01(c.seed, i, 94))
                    * (c.kind == 1 ? 1.3 : 1.0);
            // Step the flight tick by tick: lateral drag and a capped fall speed.
            double x = 0, y = originY, z = 0, drag = 1.0;
            // The loop runs t steps, at most 33, so the cost per scrap grows with age. Lateral
            // drift shrinks 10% each tick and sums to at most ten first steps; vertical speed
            // falls by 0.045 per tick down to -0.032.
            for (int tick = 0; tick < t; tick++) {
                x += Math.cos(angle) * lateral * drag;
                z += Math.sin(angle) * lateral * drag;
                drag *= 0.90;
                vy = Math.max(vy - 0.045, -0.032);
                y += vy;
            }
            // Side-to-side flutter.
            double phase = hash01(c.seed, i, 95) * 6.28;
            x += Math.sin(t * 0.7 + phase) * 0.06;
            if (c.grounded) y = Math.max(y, c.groundY + 0.02); // Rests on the ground.
            double burn = Math.min(1.0, t / (double) life);
            // floor(burn * 3) shrinks the scrap in steps: 0.10, about 0.082, about 0.063, and
            // 0.045 on its last tick.
            double size = 0.10 * (1.0 - 0.55 * Math.floor(burn * 3) / 3);
            drawScrap(c, x, y, z, size, t * 0.55 + phase, i, paper, burnt);
        }
    }

    private static void drawEmbers(Ctx c) {
        int count = c.kind == 1 ? 22
                : c.kind == 2 ? 7 : 12;
        // Tiers 1 and 2 halve the count, rounding up: 11, 4 and 6.
        if (c.tier >= 1) count = (count + 1) / 2;
        int t = c.age - 1;
        if (t < 0) return;
        double speedScale = c.kind == 1 ? 1.35
                : c.kind == 2 ? 0.6 : 1.0;
        double sizeScale = c.kind == 1 ? 1.30
                : c.kind == 2 ? 0.65 : 1.0;
        double originY = c.grounded ? (c.groundY + c.R * 0.45) : 0.0;
        for (int i = 0; i < count; i++) {
            // Each ember lives 5 to 14 ticks.
            int life = 5 + (int) (10 * hash01(c.seed, i, 101));
            if (t > life || (t > life - 3 && (t & 1) == 1)) continue; // Flicker out in the tail ticks.
            // Grounded embers launch 10 to 80 degrees upward.
            double[] dir = launchDir(c, i, 102, 10, 80);
            double speed = (0.18 + 0.32 * hash01(c.seed, i, 103)) * speedScale;
            double x = dir[0] * speed * t;
            double y = originY + dir[1] * speed * t - 0.010 * t * t; // Lighter gravity than shards.
            double z = dir[2] * speed * t;
            if (c.grounded && y < c.groundY + 0.04) continue;
            double size = (0.05 + 0.05 * hash01(c.seed, i, 104)) * sizeScale;
            // Colour cycles every two ticks, with one ember in three orange at any moment.
            int colour = ((i + t / 2) % 3 == 0) ? ORANGE : YELLOW;
            double[] f = towardCamera(c, x, y, z);
            double[][] basis = basis(f);
            drawDiamond(c, x, y, z, basis, size, colour, 0.0);
            // Embers larger than 0.075 get a half-size white core pushed 0.01 toward the camera.
            if (size > 0.075) {
                drawDiamond(c, x + f[0] * 0.01, y + f[1] * 0.01, z + f[2] * 0.01, basis, size * 0.5, WHITE_HOT, 0.0);
            }
        }
    }

    /** Glowing specks lying in the scorch area. */
    private static void drawGroundEmbers(Ctx c) {
        if (c.beat < 3 || c.tier >= 2) return;
        // Kind 1 places 10 specks, any other kind 6.
        int count = c.kind == 1 ? 10 : 6;
        double reach = scorchRadius(c) * 0.85;
        for (int i = 0; i < count; i++) {
            int end = 12 + (int) (20 * hash01(c.seed, i, 111)); // Die off staggered.
            if (c.beat > end) continue;
            double angle = Math.PI * 2 * hash01(c.seed, i, 112);
            // The square root of a uniform value spreads specks evenly over the disc's area
            // instead of bunching them at the centre.
            double distance = reach * Math.sqrt(hash01(c.seed, i, 113));
            double x = Math.cos(angle) * distance;
            double z = Math.sin(angle) * distance;
            double size = 0.06 + 0.05 * hash01(c.seed, i, 114);
            // Colour flips every three ticks, with neighbouring specks out of phase.
            int colour = ((c.age / 3 + i) % 2 == 0) ? ORANGE : YELLOW;
            double y = c.groundY + 0.03;
            // A flat diamond on the ground whose corners sit size away from the speck centre.
            flatQuad(c, x - size, y, z, x, y, z - size, x + size, y, z, x, y, z + size, colour);
        }
    }

    // === Scorch (decal pass) ===============================================

    private static double scorchRadius(Ctx c) {
        // Shared by the decal and the ground specks, so the specks stay within the scorch.
        return c.D * (c.kind == 1 ? 0.52 : 0.50);
    }

    private static void drawScorch(Ctx c, float alpha) {
        double rs = scorchRadius(c);
        double y = c.groundY + 0.012;
        int points = c.tier >= 2 ? 12 : 18;
        // Alphas scale with the timeline value; alpha 0.5 gives 107 outer, 117 inner and 95 for
        // streaks. decalQuad clamps these to 0..255.
        int outerAlpha = (int) (215 * alpha);
        int innerAlpha = (int) (235 * alpha);

        // Jittered polygons instead of circles.
        double[] outer = new double[points];
        double[] inner = new double[points];
        for (int i = 0; i < points; i++) {
            // One radius per vertex: 0.72 to 1.0 of rs for the outer polygon and 0.42 to 0.58 for
            // the inner one.
            outer[i] = rs * (0.72 + 0.28 * hash01(c.seed, i, 121));
            inner[i] = rs * (0.42 + 0.16 * hash01(c.seed, i, 122));
        }
        double turn = c.seed * 0.13;
        // Outer char area.
        for (int i = 0; i < points; i++) {
            // The modulo closes the fan, so the last wedge reuses vertex 0's radius.
            int j = (i + 1) % points;
            double a0 = turn + Math.PI * 2 * i / points;
            double a1 = turn + Math.PI * 2 * (i + 1) / points;
            decalQuad(c, 0, y, 0, Math.cos(a0) * outer[i], y, Math.sin(a0) * outer[i],
                    Math.cos(a1) * outer[j], y, Math.sin(a1) * outer[j], 0x2E201A, outerAlpha);
        }
        // Char streaks radiating past the rim.
        int streaks = c.kind == 1 ? 10 : 8;
        // Each streak is a triangle running from a base 0.55 rs out, 0.18 to 0.30 rs wide, to a
        // tip 1.2 to 1.7 rs out, drawn 0.001 above the outer area.
        for (int i = 0; i < streaks; i++) {
            double angle = turn + Math.PI * 2 * (i + 0.6 * hash01(c.seed, i, 123)) / streaks;
            double tip = rs * (1.2 + 0.50 * hash01(c.seed, i, 124));
            double half = rs * (0.09 + 0.06 * hash01(c.seed, i, 125));
            double bx = Math.cos(angle) * rs * 0.55, bz = Math.sin(angle) * rs * 0.55;
            double sx = -Math.sin(angle) * half, sz = Math.cos(angle) * half;
            decalQuad(c, bx + sx, y + 0.001, bz + sz, Math.cos(angle) * tip, y + 0.001, Math.sin(angle) * tip,
                    bx - sx, y + 0.001, bz - sz, 0x281C16, (int) (190 * alpha));
        }
        // Darker inner core, rotated half a step against the outer polygon.
        for (int i = 0; i < points; i++) {
            int j = (i + 1) % points;
            double a0 = turn + Math.PI * 2 * (i + 0.5) / points;
            double a1 = turn + Math.PI * 2 * (i + 1.5) / points;
            decalQuad(c, 0, y + 0.003, 0, Math.cos(a0) * inner[i], y + 0.003, Math.sin(a0) * inner[i],
                    Math.cos(a1) * inner[j], y + 0.003, Math.sin(a1) * inner[j], 0x120C0A, innerAlpha);
        }
    }

    // === Gather star =======================================================

    /** Camera-facing 4-point star: dark rim, yellow body and white-hot core,
     *  rotated by {@code step} eighths of a turn. */
    public static void drawGatherStar(MatrixStack matrices, IRenderTypeBuffer buffer,
            Vector3d centre, Vector3d cameraOffset, float size, int step) {
        if (size <= 0.01f) return;
        IVertexBuilder b = buffer.getBuffer(SOLID);
        Matrix4f m = matrices.func_227866_c_().func_227870_a_();
        // f points from the star to the camera, so centre and cameraOffset must be given in the
        // space of the matrix stack.
        double fx = cameraOffset.field_72450_a - centre.field_72450_a;
        double fy = cameraOffset.field_72448_b - centre.field_72448_b;
        double fz = cameraOffset.field_72449_c - centre.field_72449_c;
        double length = Math.sqrt(fx * fx + fy * fy + fz * fz);
        // A camera sitting on the centre gives no facing direction, so nothing is drawn.
        if (length < 1e-4) return;
        double[] f = new double[] { fx / length, fy / length, fz / length };
        double[][] basis = basis(f);
        // step counts eighths of a turn; step 3 turns the star by 135 degrees.
        double turn = step * (Math.PI / 4);
        // The rim is 1.25 times larger and 0.02 behind, the body sits in the middle, and the core
        // is 0.55 times as large, 0.02 in front and turned an extra eighth.
        star(b, m, centre.field_72450_a - f[0] * 0.02, centre.field_72448_b - f[1] * 0.02,
                centre.field_72449_c - f[2] * 0.02, basis, size * 1.25, turn, OUTLINE_FIRE);
        star(b, m, centre.field_72450_a, centre.field_72448_b, centre.field_72449_c, basis,
                size, turn, YELLOW);
        star(b, m, centre.field_72450_a + f[0] * 0.02, centre.field_72448_b + f[1] * 0.02,
                centre.field_72449_c + f[2] * 0.02, basis, size * 0.55, turn + Math.PI / 4, WHITE_HOT);
    }

    private static void star(IVertexBuilder b, Matrix4f m, double cx, double cy, double cz,
            double[][] basis, double size, double turn, int rgb) {
        // Each point is a kite of centre, inner point 45 degrees back, tip and inner point 45
        // degrees forward, with an inner radius of 0.22 times size.
        double inner = size * 0.22;
        for (int k = 0; k < 4; k++) {
            double a = turn + k * Math.PI / 2;
            double[] tip = onPlane(cx, cy, cz, basis, Math.cos(a) * size, Math.sin(a) * size);
            double[] l = onPlane(cx, cy, cz, basis, Math.cos(a - Math.PI / 4) * inner, Math.sin(a - Math.PI / 4) * inner);
            double[] r = onPlane(cx, cy, cz, basis, Math.cos(a + Math.PI / 4) * inner, Math.sin(a + Math.PI / 4) * inner);
            quadBoth(b, m, cx, cy, cz, l[0], l[1], l[2], tip[0], tip[1], tip[2],
                    r[0], r[1], r[2], rgb, 255);
        }
    }

    // === Geometry primitives ===============================================

    /** A flat ray along dir from {@code start} to {@code reach}: wide at the
     *  base, tapering to a point, turned to face the camera. */
    private static void drawRay(Ctx c, double cx, double cy, double cz, double[] dir,
            double start, double reach, double half, int rgb) {
        double bx = cx + dir[0] * start, by = cy + dir[1] * start, bz = cz + dir[2] * start;
        double tx = cx + dir[0] * reach, ty = cy + dir[1] * reach, tz = cz + dir[2] * reach;
        double mx = (bx + tx) * 0.5, my = (by + ty) * 0.5, mz = (bz + tz) * 0.5;
        double[] f = towardCamera(c, mx, my, mz);
        // The side vector is dir crossed with the camera direction, so the ray's width faces the
        // camera. A ray pointing straight at the camera has no side and is skipped.
        double sx = dir[1] * f[2] - dir[2] * f[1], sy = dir[2] * f[0] - dir[0] * f[2],
                sz = dir[0] * f[1] - dir[1] * f[0];
        double sl = Math.sqrt(sx * sx + sy * sy + sz * sz);
        if (sl < 1e-4) return;
        sx *= half / sl; sy *= half / sl; sz *= half / sl;
        // Inner colours sit slightly in front of the outer ray.
        double lift = (rgb == WHITE_HOT || rgb == YELLOW) ? 0.015 : 0.0;
        bx += f[0] * lift; by += f[1] * lift; bz += f[2] * lift;
        tx += f[0] * lift; ty += f[1] * lift; tz += f[2] * lift;
        // The tip is repeated, so the quad draws as a triangle.
        flatQuad(c, bx + sx, by + sy, bz + sz, tx, ty, tz, tx, ty, tz, bx - sx, by - sy, bz - sz, rgb);
    }

    /** Camera-facing star with alternating outer and inner points, drawn as an
     *  enlarged outline pass behind a fill pass. */
    private static void drawStarburst(Ctx c, double cx, double cy, double cz, double outerR,
            double innerR, int points, int fillRgb, int outlineRgb, int seed) {
        double[] f = towardCamera(c, cx, cy, cz);
        double[][] basis = basis(f);
        double turn = seed * 0.19;
        for (int pass = 0; pass < 2; pass++) {
            // The outline pass grows radii by at least 5%. Example: outerR 3.1 with outline 0.06
            // gives 0.027, so 1.05 is used.
            double grow = pass == 0 ? 1.0 + Math.max(0.05, c.outline / outerR * 1.4) : 1.0;
            double push = pass == 0 ? -0.03 : 0.0; // Slightly behind the fill.
            int colour = pass == 0 ? outlineRgb : fillRgb;
            double ox = cx + f[0] * push, oy = cy + f[1] * push, oz = cz + f[2] * push;
            for (int i = 0; i < points * 2; i++) {
                double a0 = turn + Math.PI * i / points;
                double a1 = turn + Math.PI * (i + 1) / points;
                // Even indices are outer points jittered to 0.85 to 1.15 of outerR; odd ones are
                // inner points. r1 hashes index i + 1, so neighbouring wedges share their edge
                // vertex.
                double r0 = (i % 2 == 0 ? outerR * (0.85 + 0.3 * hash01(seed, i, 131)) : innerR) * grow;
                double r1 = ((i + 1) % 2 == 0 ? outerR * (0.85 + 0.3 * hash01(seed, i + 1, 131)) : innerR) * grow;
                double[] p0 = onPlane(ox, oy, oz, basis, Math.cos(a0) * r0, Math.sin(a0) * r0);
                double[] p1 = onPlane(ox, oy, oz, basis, Math.cos(a1) * r1, Math.sin(a1) * r1);
                // Repeating p1 turns each quad into a wedge from the centre.
                flatQuad(c, ox, oy, oz, p0[0], p0[1], p0[2], p1[0], p1[1], p1[2], p1[0], p1[1], p1[2], colour);
            }
        }
    }

    private static void drawFlatDisc(Ctx c, double y, double radius, int rgb) {
        // A fan of triangles, each padded to four vertices by repeating its last corner.
        int segments = RING_SEGMENTS[c.tier];
        for (int i = 0; i < segments; i++) {
            double a0 = Math.PI * 2 * i / segments;
            double a1 = Math.PI * 2 * (i + 1) / segments;
            flatQuad(c, 0, y, 0, Math.cos(a0) * radius, y, Math.sin(a0) * radius,
                    Math.cos(a1) * radius, y, Math.sin(a1) * radius,
                    Math.cos(a1) * radius, y, Math.sin(a1) * radius, rgb);
        }
    }

    private static void drawFlatRing(Ctx c, double y, double radius, double half, int rgb) {
        // A width of zero or less draws nothing. The inner edge is clamped at the centre when half
        // is larger than the radius.
        if (half <= 0) return;
        int segments = RING_SEGMENTS[c.tier];
        double r0 = Math.max(0, radius - half);
        double r1 = radius + half;
        for (int i = 0; i < segments; i++) {
            double a0 = Math.PI * 2 * i / segments;
            double a1 = Math.PI * 2 * (i + 1) / segments;
            double ca = Math.cos(a0), sa = Math.sin(a0), cb = Math.cos(a1), sb = Math.sin(a1);
            flatQuad(c, ca * r0, y, sa * r0, ca * r1, y, sa * r1,
                    cb * r1, y, sb * r1, cb * r0, y, sb * r0, rgb);
        }
    }

    private static void drawBillboardRing(Ctx c, double[] f, double[][] basis, double push,
            double radius, double half, int rgb) {
        int segments = RING_SEGMENTS[c.tier];
        double r0 = Math.max(0, radius - half), r1 = radius + half;
        // Centred on the blast origin and moved by push along the camera direction. The caller
        // supplies f and basis, so stacked rings share one orientation.
        double ox = f[0] * push, oy = f[1] * push, oz = f[2] * push;
        for (int i = 0; i < segments; i++) {
            double a0 = Math.PI * 2 * i / segments;
            double a1 = Math.PI * 2 * (i + 1) / segments;
            double[] p0 = onPlane(ox, oy, oz, basis, Math.cos(a0) * r0, Math.sin(a0) * r0);
            double[] p1 = onPlane(ox, oy, oz, basis, Math.cos(a0) * r1, Math.sin(a0) * r1);
            double[] p2 = onPlane(ox, oy, oz, basis, Math.cos(a1) * r1, Math.sin(a1) * r1);
            double[] p3 = onPlane(ox, oy, oz, basis, Math.cos(a1) * r0, Math.sin(a1) * r0);
            flatQuad(c, p0[0], p0[1], p0[2], p1[0], p1[1], p1[2], p2[0], p2[1], p2[2], p3[0], p3[1], p3[2], rgb);
        }
    }

    /** Flat diamond in the given plane, 0.6 as wide as it is long. */
    private static void drawDiamond(Ctx c, double cx, double cy, double cz, double[][] basis,
            double size, int rgb, double twist) {
        // twist rotates the diamond in its plane; every caller here passes 0.
        double[] p0 = onPlane(cx, cy, cz, basis, Math.cos(twist) * size, Math.sin(twist) * size);
        double[] p1 = onPlane(cx, cy, cz, basis, -Math.sin(twist) * size * 0.6, Math.cos(twist) * size * 0.6);
        double[] p2 = onPlane(cx, cy, cz, basis, -Math.cos(twist) * size, -Math.sin(twist) * size);
        double[] p3 = onPlane(cx, cy, cz, basis, Math.sin(twist) * size * 0.6, -Math.cos(twist) * size * 0.6);
        flatQuad(c, p0[0], p0[1], p0[2], p1[0], p1[1], p1[2], p2[0], p2[1], p2[2], p3[0], p3[1], p3[2], rgb);
    }

    /** A shrapnel chunk: a jittered camera-facing quad. */
    private static void drawChunk(Ctx c, double cx, double cy, double cz, double size, double spin, int seed, int rgb) {
        double[] f = towardCamera(c, cx, cy, cz);
        double[][] basis = basis(f);
        double[][] corners = new double[4][];
        for (int k = 0; k < 4; k++) {
            // Corners sit a quarter turn apart, each nudged by up to 0.35 rad and placed 0.65 to
            // 1.25 size out. The offsets depend only on seed and corner, so a chunk keeps its
            // shape while it spins.
            double a = spin + k * Math.PI / 2 + (hash01(seed, k, 141) - 0.5) * 0.7;
            double r = size * (0.65 + 0.6 * hash01(seed, k, 142));
            corners[k] = onPlane(cx, cy, cz, basis, Math.cos(a) * r, Math.sin(a) * r);
        }
        flatQuad(c, corners[0][0], corners[0][1], corners[0][2], corners[1][0], corners[1][1], corners[1][2],
                corners[2][0], corners[2][1], corners[2][2], corners[3][0], corners[3][1], corners[3][2], rgb);
    }

    /** A paper scrap spinning about its own axis: a rectangle split into a
     *  paper-coloured and a burnt half, drawn two-sided. */
    private static void drawScrap(Ctx c, double cx, double cy, double cz, double size,
            double turn, int seed, int paper, int burnt) {
        double ax = hash01(seed, 1, 151) - 0.5, ay = hash01(seed, 2, 151) - 0.5, az = hash01(seed, 3, 151) - 0.5;
        // A spin axis per scrap from three hashes, tilted upward by the 0.3 added to y.
        double[] axis = normalize(ax, ay + 0.3, az);
        double[] u = normalize(axis[1], -axis[0], 0.2); // Any direction roughly perpendicular to the axis.
        double[] v = cross(axis, u);
        double cos = Math.cos(turn), sin = Math.sin(turn);
        // e1 turns from u toward v by the angle turn, and e2 is perpendicular to both axis and e1,
        // so the rectangle spins about the axis.
        double[] e1 = new double[] { u[0] * cos + v[0] * sin, u[1] * cos + v[1] * sin, u[2] * cos + v[2] * sin };
        double[] e2 = cross(axis, e1);
        double w = size, h = size * 0.62;
        double ax0 = cx - e1[0] * w - e2[0] * h, ay0 = cy - e1[1] * w - e2[1] * h, az0 = cz - e1[2] * w - e2[2] * h;
        double ax1 = cx + e1[0] * w - e2[0] * h, ay1 = cy + e1[1] * w - e2[1] * h, az1 = cz + e1[2] * w - e2[2] * h;
        double ax2 = cx + e1[0] * w + e2[0] * h, ay2 = cy + e1[1] * w + e2[1] * h, az2 = cz + e1[2] * w + e2[2] * h;
        double ax3 = cx - e1[0] * w + e2[0] * h, ay3 = cy - e1[1] * w + e2[1] * h, az3 = cz - e1[2] * w + e2[2] * h;
        // The diagonal from corner 0 to corner 2 splits the rectangle into a paper triangle and a
        // burnt one.
        flatQuad(c, ax0, ay0, az0, ax1, ay1, az1, ax2, ay2, az2, ax2, ay2, az2, paper);
        flatQuad(c, ax0, ay0, az0, ax2, ay2, az2, ax3, ay3, az3, ax3, ay3, az3, burnt);
    }

    // === Sphere blob mesh ==================================================

    private static final class Blob {
        /**
         * Latitude steps; rows run from 0 to lat, so there are lat + 1 rings.
         */
        final int lat;

        /**
         * Vertices per ring; the last column wraps back to column 0.
         */
        final int lon;

        /**
         * Positions, three floats per vertex, in row-major order by ring and column.
         */
        final float[] p;

        /**
         * Unit normals in the same layout as p.
         */
        final float[] n;

        Blob(int lat, int lon, float[] p, float[] n) {
            this.lat = lat; this.lon = lon; this.p = p; this.n = n;
        }
    }

    /** Unit directions per (lat, lon), built once per resolution and shared by
     *  every blob. */
    private static float[] directions(int lat, int lon) {
        // The key stays unique while lon is below 1000.
        int key = lat * 1000 + lon;
        float[] dirs = DIRECTIONS.get(key);
        if (dirs != null) return dirs;
        // The grid has (lat + 1) * lon vertices. Rows 0 and lat are the poles, where every column
        // lands on the same point.
        dirs = new float[(lat + 1) * lon * 3];
        for (int i = 0; i <= lat; i++) {
            // phi runs from the top pole to the bottom pole, so the y component is cos(phi).
            double phi = Math.PI * i / lat;
            for (int j = 0; j < lon; j++) {
                double theta = Math.PI * 2 * j / lon;
                int k = (i * lon + j) * 3;
                dirs[k] = (float) (Math.sin(phi) * Math.cos(theta));
                dirs[k + 1] = (float) Math.cos(phi);
                dirs[k + 2] = (float) (Math.sin(phi) * Math.sin(theta));
            }
        }
        DIRECTIONS.put(key, dirs);
        return dirs;
    }

    private static Blob buildBlob(int lat, int lon, double cx, double cy, double cz,
            double radius, double squash, double lumps, int lumpSeed, double floorY) {
        float[] dirs = directions(lat, lon);
        int count = (lat + 1) * lon;
        float[] p = new float[count * 3];
        for (int v = 0; v < count; v++) {
            int k = v * 3;
            double dx = dirs[k], dy = dirs[k + 1], dz = dirs[k + 2];
            double r = radius;
            // The lump factor stays within 1 ± lumps, since its two terms span at most 0.6 and
            // 0.4. With lumps at 0.08 the radius varies by at most 8%.
            if (lumps > 0) { // Sinusoidal surface lumps.
                double a = lumpSeed * 0.37;
                r *= 1 + lumps * (0.6 * Math.sin(3.0 * dx + 2.2 * dz + a) * Math.sin(2.6 * dy + 1.7 * dx + a * 1.3)
                        + 0.4 * Math.sin(5.2 * dz - 3.9 * dy + a * 0.7));
            }
            // squash scales only the height about the centre; x and z keep the full radius.
            double y = cy + dy * r * squash;
            // Example: with floorY 0, y = -0.5 becomes -0.05, because points below the floor keep
            // a tenth of their depth.
            if (floorY == floorY && y < floorY) y = floorY + (y - floorY) * 0.1; // Flatten against the ground (floorY is NaN when airborne).
            p[k] = (float) (cx + dx * r);
            p[k + 1] = (float) y;
            p[k + 2] = (float) (cz + dz * r);
        }
        // Normals are taken from the final positions, after lumps and flattening.
        return new Blob(lat, lon, p, normals(p, dirs, lat, lon, true));
    }

    /** Per-vertex normals from neighbour differences, so they follow lumps and
     *  ground flattening. Pole rows point straight up/down; degenerate cross
     *  products fall back to the base direction. */
    private static float[] normals(float[] p, float[] dirs, int lat, int lon, boolean poles) {
        int count = (lat + 1) * lon;
        float[] n = new float[count * 3];
        for (int i = 0; i <= lat; i++) {
            for (int j = 0; j < lon; j++) {
                int k = (i * lon + j) * 3;
                if (poles && (i == 0 || i == lat)) {
                    n[k] = 0; n[k + 1] = i == 0 ? 1f : -1f; n[k + 2] = 0;
                    continue;
                }
                // Neighbours wrap around the ring. On the rows next to a pole, north or south
                // reaches the pole row, and on pole rows the clamp reuses the same row.
                int east = (i * lon + (j + 1) % lon) * 3;
                int west = (i * lon + (j + lon - 1) % lon) * 3;
                int north = (Math.max(0, i - 1) * lon + j) * 3;
                int south = (Math.min(lat, i + 1) * lon + j) * 3;
                double tx = p[east] - p[west], ty = p[east + 1] - p[west + 1], tz = p[east + 2] - p[west + 2];
                double sx = p[south] - p[north], sy = p[south + 1] - p[north + 1], sz = p[south + 2] - p[north + 2];
                // The east-west tangent crossed with the north-south one points outward; at the
                // equator's +x point it gives +x.
                double nx = ty * sz - tz * sy, ny = tz * sx - tx * sz, nz = tx * sy - ty * sx;
                double ln = Math.sqrt(nx * nx + ny * ny + nz * nz);
                if (ln < 1e-7) {
                    n[k] = dirs[k]; n[k + 1] = dirs[k + 1]; n[k + 2] = dirs[k + 2];
                } else {
                    n[k] = (float) (nx / ln); n[k + 1] = (float) (ny / ln); n[k + 2] = (float) (nz / ln);
                }
            }
        }
        return n;
    }

    /** Draws a blob with a per-vertex shade (camera facing plus a fixed light,
     *  and for fire a lift on low vertices) used as the u coordinate into the
     *  ramp row; then its outline shell. */
    private static void drawBlob(Ctx c, Blob blob, int mode, int row, float bias,
            double baseY, double height, int tint, int outlineRgb, float outlineScale) {
        int lat = blob.lat, lon = blob.lon;
        int count = (lat + 1) * lon;
        float[] p = blob.p, n = blob.n;
        // Per-vertex u lives in the entity's scratch buffer, which is valid only until the next
        // drawBlob call.
        float[] u = c.scratch(count);
        // Height is floored at 0.05 to keep the division bounded.
        double inverseHeight = 1.0 / Math.max(0.05, height);
        for (int v = 0; v < count; v++) {
            int k = v * 3;
            if (mode == SHADE_FLAT) {
                u[v] = 0.5f; // Flat: colour comes from the tint alone.
                continue;
            }
            // v runs from the vertex to the camera; its length is floored at 1e-4 before it is
            // inverted.
            double vx = c.camX - p[k], vy = c.camY - p[k + 1], vz = c.camZ - p[k + 2];
            double inverse = 1.0 / Math.max(1e-4, Math.sqrt(vx * vx + vy * vy + vz * vz));
            double nx = n[k], ny = n[k + 1], nz = n[k + 2];
            if (mode == SHADE_FIRE && c.massBlend > 0f) { // Bend the normal toward the shared fire centre.
                double mx = p[k] - c.massX, my = p[k + 1] - c.massY, mz = p[k + 2] - c.massZ;
                double ml = Math.sqrt(mx * mx + my * my + mz * mz);
                if (ml > 1e-4) {
                    nx += mx / ml * c.massBlend;
                    ny += my / ml * c.massBlend;
                    nz += mz / ml * c.massBlend;
                    double nl = Math.sqrt(nx * nx + ny * ny + nz * nz);
                    nx /= nl; ny /= nl; nz /= nl;
                }
            }
            // Vertices facing away from the camera get zero facing.
            double facing = Math.max(0, (nx * vx + ny * vy + nz * vz) * inverse);
            double light = 0.5 + 0.5 * (nx * LX + ny * LY + nz * LZ);
            double s;
            if (mode == SHADE_FIRE) {
                double low = 1.0 - MathHelper.func_151237_a((p[k + 1] - baseY) * inverseHeight, 0, 1);
                // Example: facing 1, light 1, low 0 and bias 0 give 0.60 + 0.20 - 0.02 = 0.78.
                // Facing 0.5 drops the first term to 0.60 * 0.42 = 0.25.
                s = 0.60 * facing * Math.sqrt(Math.sqrt(facing)) + 0.20 * light + 0.18 * low + bias - 0.02;
            }
            else s = 0.60 * light + 0.25 * facing + 0.10 + bias;
            // Keeps u at least 0.004 from either end of the ramp row.
            u[v] = (float) (s <= 0.004 ? 0.004 : s >= 0.996 ? 0.996 : s);
        }
        float vRow = mode == SHADE_FLAT ? rowV(ROW_WHITE) : rowV(row);
        int r = (tint >> 16) & 0xFF, g = (tint >> 8) & 0xFF, bl = tint & 0xFF;
        Matrix4f m = c.m;
        IVertexBuilder b = c.b;
        for (int i = 0; i < lat; i++) {
            for (int j = 0; j < lon; j++) {
                // a and e are neighbours on ring i, and d and f are the same columns on ring i +
                // 1; the modulo closes each ring.
                int a = i * lon + j, e = i * lon + (j + 1) % lon;
                int d = (i + 1) * lon + j, f = (i + 1) * lon + (j + 1) % lon;
                // Four vertices per quad, in the order a, e, f, d.
                blobVertex(b, m, p, a, r, g, bl, u[a], vRow);
                blobVertex(b, m, p, e, r, g, bl, u[e], vRow);
                blobVertex(b, m, p, f, r, g, bl, u[f], vRow);
                blobVertex(b, m, p, d, r, g, bl, u[d], vRow);
            }
        }
        // An outline scale of zero or less skips the shell.
        if (outlineScale <= 0f) return;
        // Outline: the same mesh pushed out along its normals in one flat
        // colour, with reversed winding so the shell shows its back faces.
        float t = c.outline * outlineScale;
        int or = (outlineRgb >> 16) & 0xFF, og = (outlineRgb >> 8) & 0xFF, ob = outlineRgb & 0xFF;
        float white = rowV(ROW_WHITE);
        for (int i = 0; i < lat; i++) {
            for (int j = 0; j < lon; j++) {
                int a = i * lon + j, e = i * lon + (j + 1) % lon;
                int d = (i + 1) * lon + j, f = (i + 1) * lon + (j + 1) % lon;
                // The order a, d, f, e reverses the fill's winding.
                hullVertex(b, m, p, n, a, t, or, og, ob, white);
                hullVertex(b, m, p, n, d, t, or, og, ob, white);
                hullVertex(b, m, p, n, f, t, or, og, ob, white);
                hullVertex(b, m, p, n, e, t, or, og, ob, white);
            }
        }
    }

    private static void blobVertex(IVertexBuilder b, Matrix4f m, float[] p, int v,
            int r, int g, int bl, float u, float vRow) {
        int k = v * 3;
        b.func_227888_a_(m, p[k], p[k + 1], p[k + 2]).func_225586_a_(r, g, bl, 255)
                .func_225583_a_(u, vRow).func_181675_d();
    }

    /** Outline shell vertex: position pushed out along the normal, u = 0.5. */
    private static void hullVertex(IVertexBuilder b, Matrix4f m, float[] p, float[] n, int v,
            float t, int r, int g, int bl, float vRow) {
        int k = v * 3;
        b.func_227888_a_(m, p[k] + n[k] * t, p[k + 1] + n[k + 1] * t, p[k + 2] + n[k + 2] * t)
                .func_225586_a_(r, g, bl, 255).func_225583_a_(0.5f, vRow).func_181675_d();
    }

    private static void flatQuad(Ctx c, double ax, double ay, double az, double bx, double by, double bz,
            double cx, double cy, double cz, double dx, double dy, double dz, int rgb) {
        // Solid quads always carry alpha 255.
        quadBoth(c.b, c.m, ax, ay, az, bx, by, bz, cx, cy, cz, dx, dy, dz, rgb, 255);
    }

    /** Flat quad emitted in both windings with u = 0.5 on the white row. */
    private static void quadBoth(IVertexBuilder b, Matrix4f m, double ax, double ay, double az,
            double bx, double by, double bz, double cx, double cy, double cz,
            double dx, double dy, double dz, int rgb, int alpha) {
        int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, bl = rgb & 0xFF;
        float v = rowV(ROW_WHITE);
        // Vertices go a, b, c, d and then a, d, c, b: the second quad reverses the first's
        // winding, so the face shows from either side.
        b.func_227888_a_(m, (float) ax, (float) ay, (float) az).func_225586_a_(r, g, bl, alpha).func_225583_a_(0.5f, v).func_181675_d();
        b.func_227888_a_(m, (float) bx, (float) by, (float) bz).func_225586_a_(r, g, bl, alpha).func_225583_a_(0.5f, v).func_181675_d();
        b.func_227888_a_(m, (float) cx, (float) cy, (float) cz).func_225586_a_(r, g, bl, alpha).func_225583_a_(0.5f, v).func_181675_d();
        b.func_227888_a_(m, (float) dx, (float) dy, (float) dz).func_225586_a_(r, g, bl, alpha).func_225583_a_(0.5f, v).func_181675_d();
        b.func_227888_a_(m, (float) ax, (float) ay, (float) az).func_225586_a_(r, g, bl, alpha).func_225583_a_(0.5f, v).func_181675_d();
        b.func_227888_a_(m, (float) dx, (float) dy, (float) dz).func_225586_a_(r, g, bl, alpha).func_225583_a_(0.5f, v).func_181675_d();
        b.func_227888_a_(m, (float) cx, (float) cy, (float) cz).func_225586_a_(r, g, bl, alpha).func_225583_a_(0.5f, v).func_181675_d();
        b.func_227888_a_(m, (float) bx, (float) by, (float) bz).func_225586_a_(r, g, bl, alpha).func_225583_a_(0.5f, v).func_181675_d();
    }

    /** Decal triangle (quad with a repeated last vertex), one winding only. */
    private static void decalQuad(Ctx c, double ax, double ay, double az, double bx, double by, double bz,
            double cx, double cy, double cz, int rgb, int alpha) {
        int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
        // The clamp keeps alpha within 0..255 whatever the caller's product.
        int a = MathHelper.func_76125_a(alpha, 0, 255);
        float v = rowV(ROW_WHITE);
        c.b.func_227888_a_(c.m, (float) ax, (float) ay, (float) az).func_225586_a_(r, g, b, a).func_225583_a_(0.5f, v).func_181675_d();
        c.b.func_227888_a_(c.m, (float) bx, (float) by, (float) bz).func_225586_a_(r, g, b, a).func_225583_a_(0.5f, v).func_181675_d();
        c.b.func_227888_a_(c.m, (float) cx, (float) cy, (float) cz).func_225586_a_(r, g, b, a).func_225583_a_(0.5f, v).func_181675_d();
        // c is sent twice to fill the quad's fourth slot.
        c.b.func_227888_a_(c.m, (float) cx, (float) cy, (float) cz).func_225586_a_(r, g, b, a).func_225583_a_(0.5f, v).func_181675_d();
    }

    /** v coordinate selecting ramp row {@code row} of the 8-row sheet. */
    private static float rowV(int row) {
        // Example: row 0 gives v = 0.0625 and row 4 gives 0.5625, the centre of each row.
        return (row + 0.5f) / ROW_COUNT;
    }

    /** Scales each channel by {@code factor}, clamped to 0..255. */
    private static int shadeColour(int rgb, float factor) {
        // Example: white at factor 0.45 gives 114 in each channel.
        int r = (int) (((rgb >> 16) & 0xFF) * factor);
        int g = (int) (((rgb >> 8) & 0xFF) * factor);
        int b = (int) ((rgb & 0xFF) * factor);
        return (MathHelper.func_76125_a(r, 0, 255) << 16)
                | (MathHelper.func_76125_a(g, 0, 255) << 8)
                | MathHelper.func_76125_a(b, 0, 255);
    }

    // === Direction math =====================================================

    private static double[] towardCamera(Ctx c, double x, double y, double z) {
        double fx = c.camX - x, fy = c.camY - y, fz = c.camZ - z;
        double length = Math.sqrt(fx * fx + fy * fy + fz * fz);
        // A camera sitting on the point gives no direction, so +z is used instead.
        if (length < 1e-4) return new double[] { 0, 0, 1 };
        return new double[] { fx / length, fy / length, fz / length };
    }

    private static double[][] basis(double[] f) {
        // right is f crossed with world up; when f is vertical that vanishes and +x is used. up =
        // right × f has unit length because right and f are unit and perpendicular.
        double[] right = cross(f, new double[] { 0, 1, 0 });
        double length = Math.sqrt(right[0] * right[0] + right[1] * right[1] + right[2] * right[2]);
        if (length < 1e-4) right = new double[] { 1, 0, 0 };
        else right = new double[] { right[0] / length, right[1] / length, right[2] / length };
        double[] up = cross(right, f);
        return new double[][] { right, up };
    }

    private static double[] onPlane(double cx, double cy, double cz, double[][] b, double x, double y) {
        // Places plane coordinate x along right and y along up, offset from the centre.
        return new double[] { cx + b[0][0] * x + b[1][0] * y, cy + b[0][1] * x + b[1][1] * y,
                cz + b[0][2] * x + b[1][2] * y };
    }

    private static double[] cross(double[] a, double[] b) {
        return new double[] { a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0] };
    }

    private static double[] normalize(double x, double y, double z) {
        double length = Math.sqrt(x * x + y * y + z * z);
        // A near-zero vector falls back to straight up.
        if (length < 1e-6) return new double[] { 0, 1, 0 };
        return new double[] { x / length, y / length, z / length };
    }

    private static double[] sphereDir(int seed, int index, int channel, double upBias) {
        // y is uniform from 2 * upBias - 1 to 1, so for upBias 0.15 it runs from -0.7 to 1.
        // Uniform height with uniform azimuth spreads directions evenly over that band of the
        // sphere.
        double y = upBias + (1 - upBias) * (hash01(seed, index, channel) * 2 - 1);
        // The clamp to -0.92..0.95 keeps directions off the exact vertical.
        y = MathHelper.func_151237_a(y, -0.92, 0.95);
        double ring = Math.sqrt(1 - y * y);
        double azimuth = Math.PI * 2 * hash01(seed, index, channel + 1);
        return new double[] { ring * Math.cos(azimuth), y, ring * Math.sin(azimuth) };
    }

    /** Launch direction: grounded blasts pick an elevation between the given
     *  degrees; airborne ones any direction with a slight upward bias. */
    private static double[] launchDir(Ctx c, int index, int channel, double minUpDeg, double maxUpDeg) {
        if (!c.grounded) return sphereDir(c.seed, index, channel, 0.15);
        // Elevation is uniform in degrees, so directions crowd toward the top more than on a
        // uniform sphere.
        double elevation = Math.toRadians(minUpDeg + (maxUpDeg - minUpDeg) * hash01(c.seed, index, channel));
        double azimuth = Math.PI * 2 * hash01(c.seed, index, channel + 1);
        return new double[] { Math.cos(azimuth) * Math.cos(elevation), Math.sin(elevation),
                Math.sin(azimuth) * Math.cos(elevation) };
    }

    /** Integer hash -> [0,1): all decoration derives from the seed with no
     *  stored state. */
    static float hash01(int seed, int index, int channel) {
        // Seed, index and channel are mixed by multiplication and xor, then scrambled by shifts
        // and multiplies. Distinct channels give different values for the same seed and index.
        int h = seed * 0x9E3779B1 ^ index * 0x85EBCA77 ^ channel * 0xC2B2AE3D;
        h ^= h >>> 15; h *= 0x2C1B3C6D; h ^= h >>> 12; h *= 0x297A2D39; h ^= h >>> 15;
        return (h >>> 8) * 0.00000005960464477539062f;
    }

    // === Per-entity cache + frame context ==================================

    private static final class MeshCache {
        /**
         * Starts at values no real age or tier has, so the first Ctx for an entity always clears
         * and claims the cache.
         */
        int age = Integer.MIN_VALUE;

        int tier = -1;

        /**
         * Blobs by layer key: 0 to 8 for fire, 100 up for satellites, 200 up for smoke lobes, 600
         * up for dust and 700 up for smoke bumps.
         */
        final Map<Integer, Blob> blobs = new HashMap<>();

        /**
         * Reused u buffer for drawBlob; it grows but never shrinks.
         */
        float[] scratch = new float[0];
    }

    /** Everything the layer functions need, computed once per frame per blast. */
    private static final class Ctx {
        /**
         * Blast variant: kinds 1 and 2 get their own counts and layouts, and other values mostly
         * fall back to a default set.
         */
        final int kind;
        final int age;
        /**
         * Timeline step derived from kind and age; most layers key off it rather than the raw age.
         */
        final int beat;
        final int seed;
        /**
         * 0 is finest and 2 coarsest; it indexes the resolution and segment tables.
         */
        final int tier;
        /**
         * Fire radius, which scales the fire, rays, smoke and debris origins.
         */
        final float R;
        /**
         * Blast radius, which scales the shock ring, dust, impact disc and scorch.
         */
        final float D;
        final boolean grounded;
        /**
         * Ground height relative to the blast. Airborne blasts store -10000, and the layers check
         * grounded before reading it.
         */
        final double groundY;
        /**
         * Camera position relative to the blast origin.
         */
        final double camX;
        final double camY;
        final double camZ;
        /** Outline push in world units: grows with distance, clamped. */
        final float outline;
        /** Grade for baked colours from packed block/sky light and sky
         *  brightness, floored at 0.45. */
        final float lightTint;
        final MeshCache cache;
        final Matrix4f m;

        /**
         * Current vertex builder; the render method points it at the solid buffer and then at the
         * decal buffer.
         */
        IVertexBuilder b;

        /** Shared fire centre and height range used by fire shading. */
        double massX, massY, massZ;
        /**
         * Zero turns the normal bend off; drawFire sets 0.85.
         */
        float massBlend;
        double massBaseY;
        double massHeight = 1.0;

        /**
         * Set by drawFire before its spheres and reset by drawFire once they are drawn.
         */
        void mass(double x, double y, double z, float blend, double baseY, double height) {
            massX = x; massY = y; massZ = z; massBlend = blend;
            massBaseY = baseY; massHeight = height;
        }

        Ctx(ExplosiveTagBlastEntity blast, int age, Vector3d camOffset, Matrix4f m,
                int packedLight, float partialTicks) {
            this.kind = blast.getKind();
            this.age = age;
            this.beat = ExplosiveTagBlastTimeline.beat(kind, age);
            this.seed = blast.getVisualSeed();
            this.R = blast.getFireRadius();
            this.D = blast.getBlastRadius();
            this.grounded = blast.isGrounded();
            this.groundY = grounded ? -blast.getGroundDrop() : -10000.0;
            this.camX = camOffset.field_72450_a;
            this.camY = camOffset.field_72448_b;
            this.camZ = camOffset.field_72449_c;
            this.m = m;
            double distance = camOffset.func_72433_c();
            // Example: at 10 blocks the push is 0.06. It stays at 0.028 below about 4.7 blocks and
            // at 0.60 from 100 blocks, and kind 2 uses 85% of it.
            this.outline = (float) MathHelper.func_151237_a(distance * 0.006, 0.028, 0.60)
                    * (kind == 2 ? 0.85f : 1.0f);
            // Below 22 blocks is tier 0 and below 44 is tier 1, otherwise tier 2; the global
            // budget can only raise it.
            int distanceTier = distance < 22 ? 0 : distance < 44 ? 1 : 2;
            int tier = Math.max(distanceTier, JutsuVisualBudget.qualityTier());
            Minecraft minecraft = Minecraft.func_71410_x();
            int frame = minecraft.func_181539_aj().func_181750_b();
            // A new frame value restarts the count, so the nth blast drawn in a frame sees n here.
            if (frame != frameId) { frameId = frame; blastsThisFrame = 0; }
            blastsThisFrame++;
            // Blasts 4 to 8 in a frame drop to at least tier 1, and from the ninth on to tier 2,
            // so draw order decides which blasts keep their detail.
            if (blastsThisFrame > 8) tier = 2;
            else if (blastsThisFrame > 3) tier = Math.max(tier, 1);
            // Caps whatever the budget returned at 2, the last table index.
            this.tier = Math.min(2, tier);
            this.lightTint = lightTint(minecraft.field_71441_e, packedLight, partialTicks);
            MeshCache cache = CACHE.get(blast);
            if (cache == null) {
                cache = new MeshCache();
                CACHE.put(blast, cache);
            }
            // A change of age or tier drops every cached blob; frames within one tick reuse the
            // meshes.
            if (cache.age != age || cache.tier != this.tier) {
                cache.age = age;
                cache.tier = this.tier;
                cache.blobs.clear();
            }
            this.cache = cache;
        }

        /** Shared scratch buffer, grown on demand. */
        float[] scratch(int count) {
            // The returned array holds at least count floats and may be longer.
            if (cache.scratch.length < count) cache.scratch = new float[count];
            return cache.scratch;
        }

        private static float lightTint(ClientWorld world, int packedLight, float partialTicks) {
            // Block and sky light are unpacked to 0..1. Sky light is weighted by the world's
            // brightness value, or by 1 when there is no world.
            float block = LightTexture.func_228450_a_(packedLight) / 15.0f;
            float sky = LightTexture.func_228454_b_(packedLight) / 15.0f;
            float sun = world != null ? world.func_228326_g_(partialTicks) : 1.0f;
            float level = Math.max(block, sky * sun);
            // Example: block light 15 gives 1.0, full darkness gives 0.45, and sky light 15 at
            // half brightness gives 0.725.
            return 0.45f + 0.55f * MathHelper.func_76131_a(level, 0.0f, 1.0f);
        }
    }

    // === RenderType states =================================================

    /** Render types for the solid and the scorch passes. */
    static final class BlastRenderTypes extends RenderType {
        private BlastRenderTypes(String name, VertexFormat format, int mode, int bufferSize,
                boolean useDelegate, boolean sortTriangles, Runnable setupTask, Runnable clearTask) {
            super(name, format, mode, bufferSize, useDelegate, sortTriangles, setupTask, clearTask);
        }

        static RenderType solid(String name, ResourceLocation texture) {
            // Mode 7 is OpenGL's quad mode, so every four vertices form a quad. The buffer is
            // 0x40000 bytes and triangles are not sorted.
            return func_228633_a_(name, DefaultVertexFormats.field_227851_o_, 7, 0x40000,
                    false, false, RenderType.State.func_228694_a_()
                            .func_228724_a_(new RenderState.TextureState(texture, false, false))
                            .func_228726_a_(field_228510_b_)
                            .func_228716_a_(field_228533_y_)
                            .func_228713_a_(field_228517_i_)
                            .func_228714_a_(field_228534_z_)
                            .func_228719_a_(field_228529_u_)
                            .func_228722_a_(field_228531_w_)
                            .func_228727_a_(field_228495_E_)
                            .func_228728_a_(false));
        }

        /** Scorch pass: sorted, with its own transparency, cull, layering and
         *  write-mask states. */
        static RenderType decal(String name, ResourceLocation texture) {
            // Same vertex format, quad mode and texture as the solid type, with a 0x4000-byte
            // buffer and sorting on; drawScorch writes to it through decalQuad.
            return func_228633_a_(name, DefaultVertexFormats.field_227851_o_, 7, 0x4000,
                    false, true, RenderType.State.func_228694_a_()
                            .func_228724_a_(new RenderState.TextureState(texture, false, false))
                            .func_228726_a_(field_228515_g_)
                            .func_228716_a_(field_228533_y_)
                            .func_228713_a_(field_228517_i_)
                            .func_228714_a_(field_228491_A_)
                            .func_228719_a_(field_228529_u_)
                            .func_228722_a_(field_228531_w_)
                            .func_228718_a_(field_228499_I_)
                            .func_228727_a_(field_228496_F_)
                            .func_228728_a_(false));
        }
    }
}
