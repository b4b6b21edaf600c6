/*
 * Draws a client-side effect entity in one of two forms: kind 1 is a short burst along the
 * entity's stored direction, and any other kind is a growing ellipsoidal dome with flashes, rays,
 * ground rings, surface streaks and sheets, orbiting tube bands, a dust skirt, thrown clods and
 * ground decals. The entry override picks a detail tier from camera distance and the global
 * budget. renderDome or renderContact then reads per-tick scales and steps from
 * RevolvingHeavenTimeline and passes geometry to CelImpactKit helpers through a Ctx carrying the
 * pose, camera position, tier, outline width, tint and vertex builder. Shell and band meshes live
 * in a DomeCache per entity; build and buildBands must run before drawDome and drawBands, which
 * read the arrays they fill. Colour comes from a horizontal coordinate on a ramp-texture row
 * chosen per vertex, and jitter comes from CelImpactKit.hash01 keyed by seed, index and a salt.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import java.util.Map;
import java.util.WeakHashMap;

import net.mcreator.iceeramen.systems.jutsu.GroundBurstProfile;
import net.mcreator.iceeramen.systems.jutsu.JutsuVisualBudget;
import net.mcreator.iceeramen.systems.jutsu.RevolvingHeavenDome;
import net.mcreator.iceeramen.systems.jutsu.RevolvingHeavenTimeline;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.ClippingHelper;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ModelRegistryEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.client.registry.RenderingRegistry;

/**
 * The Revolving Heaven dome and its contact burst. The dome is a cel-shaded
 * hemispherical lat-long shell (luminance-ramp skin + inverted-hull outline)
 * with value-noise cloud shading, surface streaks and sheets, orbiting band
 * tubes, a dust skirt, clods and ground cracks. Everything is driven by the
 * integer-tick timeline in {@link RevolvingHeavenTimeline}; the shell and band
 * meshes are cached per entity and rebuilt only when the tick or the quality
 * tier changes.
 */
@OnlyIn(Dist.CLIENT)
public final class RevolvingHeavenRenderer extends EntityRenderer<RevolvingHeavenDome.DomeEntity> {
    /**
     * Texture bound to the SOLID render type and also returned by func_110775_a. Each vertex
     * written through SOLID picks its colour from it by a ramp coordinate in 0.004..0.996 and a
     * row coordinate from CelImpactKit.rowV.
     */
    static final ResourceLocation RAMP = new ResourceLocation("iceeramen",
            "textures/jutsu/hyuga/revolving_heaven_ramp.png");
    /**
     * One solid render type serves the shell, bands, streaks, sheets, rays, discs and puffs, so
     * both Ctx objects in renderDome write into the same vertex builder.
     */
    private static final RenderType SOLID = CelImpactKit.ImpactTypes.solid("iceeramen_revolving_heaven", RAMP);

    // luminance-ramp rows: 0 = chakra body, 1 = dust, 3 = white
    static final int R_CHAKRA = 0, R_DUST = 1, R_WHITE = 3;
    // dome height relative to its radius
    static final double HEIGHT = 0.90;
    /**
     * Colours are packed 0xRRGGBB and split by shifts into 0..255 channels where they are drawn;
     * NAVY, for example, gives r = 0x1C (28), g = 0x2C (44), b = 0x6A (106).
     */
    static final int NAVY = 0x1C2C6A, INVERT_BODY = 0x141F4A, WHITE = 0xFFFFFF;
    static final int FLASH_RIM = 0x8FCBFF;
    static final int STAR_PALE = 0xC4E8FF, RIM_BLUE = 0x3A64C0;
    static final int RAY_PALE = 0xA6DAFF, STREAK_WHITE = 0xF4FBFF, STREAK_DEEP = 0x3A5FB4;
    static final int SHEET_OUT = 0xF2FAFF, SHEET_IN = 0x92C4EE;
    static final int RING_EDGE = 0x2A468F, RING_PALE = 0x9FD3F7;
    static final int DUST_OUTLINE = 0x4A3A2A, PLOUGH = 0x5E4630;

    // Per quality tier [0, 1, 2]: mesh resolutions and element counts.
    static final int[][] DOME_RES = {{24, 96}, {16, 64}, {10, 40}};
    /**
     * Band meshes per tier as {tube rings, columns}; tier 0 gives (6 + 1) * 60 = 420 vertices per
     * band, and tier 2 gives (4 + 1) * 26 = 130.
     */
    static final int[][] BAND_RES = {{6, 60}, {5, 42}, {4, 26}};
    /**
     * Passed as the first two mesh arguments of CelImpactKit.buildBand in drawSkirt.
     */
    static final int[][] SKIRT_MESH = {{5, 54}, {4, 40}, {3, 26}};
    /**
     * Each group draws up to three streaks, so tier 0 gives at most 30 streaks per tick.
     */
    static final int[] STREAK_GROUPS = {10, 7, 4};
    static final int[] SHEETS = {4, 3, 2};
    /**
     * Voronoi cell count for the tear; fewer cells at the far tiers give larger fragments.
     */
    static final int[] VORONOI = {38, 26, 16};
    /**
     * Segment count shared by flat discs, flat rings and the ploughed annulus in drawCracks.
     */
    static final int[] RING_SEGMENTS = {56, 40, 28};

    // Band crown: three inclined tube rings orbiting the shell, each its own
    // small mesh with per-vertex shading and a per-column presence envelope.
    static final double[] BAND_PHI = {0.32, 0.70, 1.04};   // elevation of each band (rad)
    /**
     * All four band arrays are indexed by band number and must match BAND_PHI in length, since
     * DomeCache sizes its per-band arrays from BAND_PHI.length.
     */
    static final double[] BAND_TILT = {0.10, 0.15, 0.10};  // inclination wobble (rad)
    static final double[] BAND_THICK = {0.13, 0.11, 0.08}; // tube radius along the normal × unit
    static final double[] BAND_HALF = {0.17, 0.14, 0.10};  // tube radius along the surface × unit

    // Per-entity mesh cache, rebuilt when the tick or quality tier changes.
    // Weak keys: entries vanish with their entities.
    private static final Map<RevolvingHeavenDome.DomeEntity, DomeCache> CACHE = new WeakHashMap<>();

    public static final class ModelRegisterHandler {
        @SubscribeEvent
        public void registerModels(ModelRegistryEvent event) {
            // Binds the dome entity type to this renderer through the package-private constructor.
            RenderingRegistry.registerEntityRenderingHandler(
                    RevolvingHeavenDome.DOME, RevolvingHeavenRenderer::new);
        }
    }

    /**
     * Created only through the method reference in ModelRegisterHandler.
     */
    RevolvingHeavenRenderer(EntityRendererManager manager) {
        super(manager);
        // no entity shadow
        this.field_76989_e = 0.0F;
    }

    @Override
    public boolean func_225626_a_(RevolvingHeavenDome.DomeEntity entity, ClippingHelper camera,
            double camX, double camY, double camZ) {
        // The ClippingHelper argument is not consulted, so the answer depends only on the entity's
        // own checks of the camera coordinates and not on the view frustum.
        return entity.func_70112_a(entity.func_70092_e(camX, camY, camZ));
    }

    @Override
    public ResourceLocation func_110775_a(RevolvingHeavenDome.DomeEntity entity) {
        // The ramp texture; the drawing itself goes through the render types fetched from the
        // buffer.
        return RAMP;
    }

    @Override
    public void func_225623_a_(RevolvingHeavenDome.DomeEntity entity, float yaw,
            float partialTicks, MatrixStack stack, IRenderTypeBuffer buffer, int light) {
        int age = entity.field_70173_aa;
        // Ticks before 0 or at and after the timeline's visualsEnd for this kind draw nothing, so
        // the timeline lookups below only see ages inside that window.
        if (age < 0 || age >= RevolvingHeavenTimeline.visualsEnd(entity.kind())) {
            return;
        }
        // Each axis passes partialTicks with a pair of the entity's coordinates to the same
        // MathHelper call, so the point moves smoothly between ticks.
        Vector3d feet = new Vector3d(
                MathHelper.func_219803_d(partialTicks, entity.field_70142_S, entity.func_226277_ct_()),
                MathHelper.func_219803_d(partialTicks, entity.field_70137_T, entity.func_226278_cu_()),
                MathHelper.func_219803_d(partialTicks, entity.field_70136_U, entity.func_226281_cx_()));
        // Later code uses this vector as the viewer's position relative to the entity, the same
        // frame as all mesh coordinates, which are built around the origin.
        Vector3d camera = this.field_76990_c.field_217783_c.func_216785_c().func_178788_d(feet);
        double distance = camera.func_72433_c();
        // Distance picks the detail tier, and a higher (coarser) budget tier wins; at distance 25
        // the tier is 1, and a budget of 2 raises it to 2.
        int tier = distance < 20.0D ? 0 : (distance < 40.0D ? 1 : 2);
        tier = Math.min(2, Math.max(tier, JutsuVisualBudget.qualityTier()));
        // Light-derived brightness multiplier used to shade body colours; the chakra parts floor
        // it at 0.82.
        float tint = CelImpactKit.lightTint(light);
        // kind 1 is the contact burst, everything else the dome
        if (entity.kind() == 1) {
            renderContact(entity, age, camera, distance, tier, tint, stack, buffer);
            return;
        }
        // The float progress (tick plus partial tick) only drives the clods; everything else steps
        // by whole ticks.
        renderDome(entity, age, entity.field_70173_aa + partialTicks, camera, distance, tier, tint,
                stack, buffer);
    }

    // ───────────────────────────── dome ─────────────────────────────

    private static void renderDome(RevolvingHeavenDome.DomeEntity e, int age, float prog,
            Vector3d camera, double distance, int tier, float tint, MatrixStack stack,
            IRenderTypeBuffer buffer) {
        // All geometry is written with this one matrix, so every position below is relative to the
        // entity's interpolated feet.
        Matrix4f pose = stack.func_227866_c_().func_227870_a_();
        // Outline width depends on camera distance and sets the hull offsets, rim widths and ring
        // edges.
        float outline = CelImpactKit.outlineFor(distance);
        // the chakra body keeps a minimum brightness in dark places; dust follows the light
        CelImpactKit.Ctx white = new CelImpactKit.Ctx(pose, camera, tier, outline,
                Math.max(0.82F, tint));
        CelImpactKit.Ctx dust = new CelImpactKit.Ctx(pose, camera, tier, outline, tint);
        // Both contexts write into the same SOLID buffer; they differ only in tint, so the dust
        // parts follow the light fully.
        IVertexBuilder vc = buffer.getBuffer(SOLID);
        white.b = vc;
        dust.b = vc;

        double radius = e.radius();
        double height = radius * HEIGHT;
        int seed = e.seed();
        // Timeline scale of the shell; at 0 the shell, streaks and sheets are skipped and the
        // inside test is false.
        float s = RevolvingHeavenTimeline.domeScale(age);
        // The weak-keyed map lets an entry be dropped with its entity; a new entity starts with an
        // empty cache, so its first build always computes.
        DomeCache cache = CACHE.get(e);
        if (cache == null) {
            cache = new DomeCache();
            CACHE.put(e, cache);
        }
        // inside-the-volume: camera within the (slightly expanded) ellipsoid →
        // the outline hull is skipped
        double ix = camera.field_72450_a / Math.max(0.1D, radius * s * 1.03D);
        double iy = camera.field_72448_b / Math.max(0.1D, height * s * 1.03D);
        double iz = camera.field_72449_c / Math.max(0.1D, radius * s * 1.03D);
        // The camera also has to be above y = -0.6; the max(0.1) divisors stop a zero radius from
        // dividing by zero.
        boolean inside = s > 0.0F && camera.field_72448_b > -0.6D
                && ix * ix + iy * iy + iz * iz < 1.0D;

        if (s > 0.0F) {
            // build must run before drawDome, which reads the positions, normals, cloud values and
            // cell table it fills.
            cache.build(age, tier, radius, height, s, seed);
            drawDome(white, cache, age, radius, height, s, seed, inside);
        }
        // impact flash and rays for the first three ticks, unless viewed from inside
        if (age <= 2 && !inside) {
            drawImpact(white, age, radius, height, seed);
        }
        // A negative ring age means no ring this tick; values from 0 to 3 index the four-entry
        // reach and width tables in drawPressureRing.
        int gx = RevolvingHeavenTimeline.ringAge(age);
        if (gx >= 0) {
            drawPressureRing(white, gx, radius, RevolvingHeavenTimeline.ringStrength(age));
        }
        // surface streaks and sheets once the shell stands
        if (age >= 2 && s > 0.0F) {
            drawStreaks(white, age, radius, height, s, seed);
            drawSheets(white, age, radius, height, s, seed);
        }
        float bscale = RevolvingHeavenTimeline.bandScale(age);
        if (bscale > 0.0F) {
            // bandScale is passed as the tube size factor and must be above zero here, since
            // buildBands divides by the tube radii when computing normals.
            cache.buildBands(age, tier, radius, height, s, bscale,
                    RevolvingHeavenTimeline.bandReach(age), seed);
            // Bands use the dust context, so their white body is not lifted to the 0.82 tint
            // floor.
            drawBands(dust, cache);
        }
        float skirt = RevolvingHeavenTimeline.skirtScale(age);
        if (skirt > 0.0F) {
            drawSkirt(dust, age, radius, skirt, seed);
        }
        // clods are dropped at the far tier
        if (tier < 2) {
            drawClods(dust, prog, age, radius, seed);
        }
        float spread = RevolvingHeavenTimeline.crackSpread(age);
        float fade = RevolvingHeavenTimeline.crackAlpha(age);
        if (spread > 0.0F && fade > 0.0F) {
            // Cracks go through the separate decal render type, after all solid geometry.
            drawCracks(buffer.getBuffer(CelImpactKit.DECAL), pose, radius, spread, fade, seed, tier);
        }
    }

    /**
     * The tick-cached dome shell for one entity: positions, normals, the
     * value-noise cloud shade, the per-vertex ramp coordinate, the Voronoi cell
     * bank used when the shell tears, and the band tube meshes.
     */
    static final class DomeCache {
        /**
         * Sentinels that no real call matches, so the first build always computes; ages are at
         * least 0 and tiers 0..2.
         */
        int t = Integer.MIN_VALUE, tier = -1, rows, segs;
        /**
         * p and n hold three floats per vertex and cloud and u one; vertex ri * segs + si lies on
         * ring ri (0 = ground ring, rows = pole) at column si.
         */
        float[] p = new float[0], n = new float[0], cloud = new float[0], u = new float[0];
        // Voronoi cells: cell id per mesh quad + per-cell fling direction and
        // the opening level at which the cell drops out
        int cellTier = -1;
        /**
         * One cell id per quad, indexed ri * segs + si with ri below rows.
         */
        int[] cell = new int[0];
        float[] cellDir = new float[0];
        float[] cellLife = new float[0];
        // ── band cache (own mesh per band) ──
        int bandT = Integer.MIN_VALUE, bandTier = -1, bandRows, bandCols;
        /**
         * A null entry means that band is not drawn this tick; drawBands skips it.
         */
        final float[][] bandP = new float[BAND_PHI.length][];
        final float[][] bandN = new float[BAND_PHI.length][];
        final float[][] bandEnv = new float[BAND_PHI.length][]; // per-column presence
        final float[][] bandC = new float[BAND_PHI.length][];   // per-column centre
        final float[] bandSize = new float[BAND_PHI.length];    // centre clearance
        /**
         * Scratch shade buffer for drawBands, grown to the largest band vertex count seen.
         */
        float[] bandU = new float[0];

        void build(int age, int tier, double radius, double height, float domeScale, int seed) {
            // The cache key is only the tick and tier; a change of radius, scale or seed within
            // the same tick reuses the previous mesh.
            if (this.t == age && this.tier == tier) return;
            this.t = age;
            this.tier = tier;
            // DOME_RES gives {rings, columns}; tier 0 has 24 rings and 96 columns, so (24 + 1) *
            // 96 = 2400 vertices.
            this.rows = DOME_RES[tier][0];
            this.segs = DOME_RES[tier][1];
            int verts = (this.rows + 1) * this.segs;
            // Arrays are reallocated only when the vertex count changes, that is on a tier change;
            // otherwise they are overwritten in place.
            if (this.cloud.length != verts) {
                this.p = new float[verts * 3];
                this.n = new float[verts * 3];
                this.cloud = new float[verts];
                this.u = new float[verts];
            }
            // The ripple phases change with each timeline shape step rather than every tick, so
            // the ripple jumps step by step while the cloud drifts smoothly.
            int bulgeStep = RevolvingHeavenTimeline.shapeStep(age);
            double ph1 = CelImpactKit.hash01(seed, bulgeStep, 901) * Math.PI * 2.0;
            double ph2 = CelImpactKit.hash01(seed, bulgeStep, 902) * Math.PI * 2.0;
            // Cloud angle offset of 0.21 rad per tick; at tick 10 the first noise octave has
            // turned by 2.1 rad.
            double vortex = 0.21F * age; // cloud drift
            // from tick 2 on, a small ripple deforms the shell radially
            boolean ripple = age >= 2;
            for (int ri = 0; ri <= this.rows; ri++) {
                // phi runs from 0 at the ground ring to π/2 at the pole, so the shell is a
                // hemisphere stretched to height by the y axis.
                double phi = Math.PI * 0.5D * ri / this.rows;
                double cosP = Math.cos(phi);
                double sinP = Math.sin(phi);
                for (int si = 0; si < this.segs; si++) {
                    double theta = Math.PI * 2.0D * si / this.segs;
                    double cosT = Math.cos(theta);
                    double sinT = Math.sin(theta);
                    double bulge = 1.0D;
                    if (ripple) {
                        // Two angular harmonics of amplitude 0.028 and 0.016, scaled by cosP, give
                        // at most a 4.4% swell at the ground ring and none at the pole.
                        bulge += (0.028D * Math.sin(5.0D * theta + ph1)
                                + 0.016D * Math.sin(9.0D * theta - 3.0D * phi + ph2)) * cosP;
                    }
                    int i = ri * this.segs + si;
                    int k = i * 3;
                    this.p[k] = (float) (radius * domeScale * bulge * cosP * cosT);
                    this.p[k + 1] = (float) (height * domeScale * bulge * sinP);
                    this.p[k + 2] = (float) (radius * domeScale * bulge * cosP * sinT);
                    // ellipsoid normal = (x/r², y/h², z/r²) — outward, analytic
                    double nx = height * cosP * cosT;
                    double ny = radius * sinP;
                    double nz = height * cosP * sinT;
                    double len = Math.sqrt(nx * nx + ny * ny + nz * nz);
                    this.n[k] = (float) (nx / len);
                    this.n[k + 1] = (float) (ny / len);
                    this.n[k + 2] = (float) (nz / len);
                    // The cloud is sampled at an angle moved back by the drift, so the noise
                    // pattern turns around the dome over time.
                    this.cloud[i] = cloud(theta - vortex, phi, seed, age);
                }
            }
            // the pole ring takes the average cloud of the ring below it
            float apex = 0.0F;
            // All segs vertices of the pole ring sit on one point (cosP = 0), so shading sampled
            // per column would give that point many values; averaging ring rows - 1 gives them one
            // shared value.
            for (int si = 0; si < this.segs; si++) {
                apex += this.cloud[(this.rows - 1) * this.segs + si];
            }
            apex /= this.segs;
            for (int si = 0; si < this.segs; si++) {
                this.cloud[this.rows * this.segs + si] = apex; // pole ring
            }
            // Cells depend only on mesh size and seed, so they are rebuilt only when the tier
            // changes, not every tick.
            if (this.cellTier != tier) {
                buildCells(tier, seed);
            }
        }

        /**
         * Voronoi partition for the tear: seeded cell centres on the upper
         * hemisphere, every mesh quad assigned to its nearest centre, giving
         * irregular fragments.
         */
        private void buildCells(int tier, int seed) {
            this.cellTier = tier;
            // Cell count comes from VORONOI; the direction and life arrays are always rebuilt at
            // this size.
            int n = VORONOI[tier];
            this.cellDir = new float[n * 3];
            this.cellLife = new float[n];
            for (int c = 0; c < n; c++) {
                // seeded point on the upper hemisphere
                double y = 0.08D + 0.90D * CelImpactKit.hash01(seed, c, 911);
                double th = Math.PI * 2.0D * CelImpactKit.hash01(seed, c, 912);
                // rr = sqrt(1 - y²) makes each centre a unit vector on the upper hemisphere.
                double rr = Math.sqrt(1.0D - y * y);
                this.cellDir[c * 3] = (float) (rr * Math.cos(th));
                this.cellDir[c * 3 + 1] = (float) y;
                this.cellDir[c * 3 + 2] = (float) (rr * Math.sin(th));
                // Life falls between 0.32 and 1.24; drawTorn drops the whole cell once the tear
                // opening exceeds it, so cells drop out at different moments.
                this.cellLife[c] = 0.32F + 0.92F * CelImpactKit.hash01(seed, c, 913);
            }
            // Sized from the rows and segs already set by build, so buildCells must run after
            // them.
            this.cell = new int[this.rows * this.segs];
            for (int ri = 0; ri < this.rows; ri++) {
                // Quad centres are sampled half a step into the cell and mapped onto the unit
                // hemisphere, not the ellipsoid.
                double phi = Math.PI * 0.5D * (ri + 0.5D) / this.rows;
                for (int si = 0; si < this.segs; si++) {
                    double theta = Math.PI * 2.0D * (si + 0.5D) / this.segs;
                    double mx = Math.cos(phi) * Math.cos(theta);
                    double my = Math.sin(phi);
                    double mz = Math.cos(phi) * Math.sin(theta);
                    int best = 0;
                    // Starting below -1, the lowest possible dot product of two unit vectors,
                    // ensures the first cell is taken, and a tie keeps the lower index. Tier 0
                    // costs 2304 quads × 38 cells = 87,552 dot products, paid only on a tier
                    // change.
                    double dot = -2.0D;
                    for (int c = 0; c < n; c++) {
                        double d = mx * this.cellDir[c * 3] + my * this.cellDir[c * 3 + 1]
                                + mz * this.cellDir[c * 3 + 2];
                        // The largest dot product marks the smallest angle, so each quad joins its
                        // angularly nearest centre.
                        if (d > dot) {
                            dot = d;
                            best = c;
                        }
                    }
                    this.cell[ri * this.segs + si] = best;
                }
            }
        }

        /**
         * The band tubes: inclined elliptical-section tubes orbiting the shell.
         * A per-column envelope gates presence and thickness; the far tier
         * drops the third band.
         */
        void buildBands(int age, int tier, double radius, double height,
                float domeScale, float envScale, float reach, int seed) {
            // As in build, only the tick and tier key the band mesh; scale, reach and seed are
            // taken as fixed for a given tick.
            if (this.bandT == age && this.bandTier == tier) return;
            this.bandT = age;
            this.bandTier = tier;
            this.bandRows = BAND_RES[tier][0];
            this.bandCols = BAND_RES[tier][1];
            int rows = this.bandRows, cols = this.bandCols;
            int verts = (rows + 1) * cols;
            int shapeStep = RevolvingHeavenTimeline.shapeStep(age);
            // Tube sizes scale with radius / 3, so a radius-3 dome has unit 1.
            double unit = radius / 3.0D;
            // Tear level that raises the presence threshold: the higher it is, the fewer columns
            // stay present.
            double readiness = RevolvingHeavenTimeline.bandTear(age);
            // Tier 2 keeps bands 0 and 1; band 2 is set to null below.
            int live = tier >= 2 ? 2 : BAND_PHI.length;
            for (int b = 0; b < BAND_PHI.length; b++) {
                if (b >= live) {
                    this.bandP[b] = null;
                    continue;
                }
                // Per-band arrays are reallocated only when the vertex count changes; otherwise
                // they are overwritten in place.
                if (this.bandP[b] == null || this.bandP[b].length != verts * 3) {
                    this.bandP[b] = new float[verts * 3];
                    this.bandN[b] = new float[verts * 3];
                    this.bandEnv[b] = new float[cols];
                    this.bandC[b] = new float[cols * 3];
                }
                float[] p = this.bandP[b], n = this.bandN[b], env = this.bandEnv[b], ctr = this.bandC[b];
                // With radius 3 and size factor 1, band 0 has r0 = 0.13 along the normal and r1 =
                // 0.17 along the surface, and its clearance is 0.17 * 1.15 ≈ 0.196.
                double r0 = BAND_THICK[b] * unit * envScale;
                double r1 = BAND_HALF[b] * unit * envScale;
                this.bandSize[b] = (float) Math.max(r0, r1) * 1.15F;
                double nodeA = Math.PI * 2.0D * CelImpactKit.hash01(seed, b, 801);
                // 0.42 rad per tick, with bands 1 and 3 moving 1.18 times faster, so neighbouring
                // bands slide at different speeds.
                double drift = 0.42F * age * (b % 2 == 0 ? 1.0D : 1.18D);
                double seg1 = Math.PI * 2.0D * CelImpactKit.hash01(seed, b, 802);
                double seg2 = Math.PI * 2.0D * CelImpactKit.hash01(seed, b, 803);
                // the bands rise less than they spread outward
                double heightRide = 1.0D + 0.35D * (reach - 1.0D);
                for (int si = 0; si < cols; si++) {
                    double theta = Math.PI * 2.0D * si / cols;
                    // The presence pattern uses the drifted angle, so gaps travel with the band's
                    // rotation.
                    double phase = theta - drift;
                    // per-column presence: two harmonics thresholded by the tear
                    // level, plus a seeded flicker
                    double arcs = 0.6D * Math.sin(2.0D * phase + seg1)
                            + 0.4D * Math.sin(3.0D * phase + seg2 + 0.9D * shapeStep);
                    // At tear level 0 any arcs of -0.2 or more give a full gate, and arcs of -0.5
                    // or less remove the column; at tear level 0.5, arcs of 0.1 give 0.1 / 0.3 ≈
                    // 0.33.
                    double gate = MathHelper.func_151237_a((arcs + 0.5D - readiness) / 0.30D, 0.0D, 1.0D);
                    // The square root widens partial gates (0.33 becomes 0.58), then a seeded
                    // factor of 0.72..1.14 that changes with each shape step makes the thickness
                    // flicker, so gates can exceed 1.
                    gate = Math.sqrt(gate) * (0.72D + 0.42D * CelImpactKit.hash01(seed, b * 1000 + si, 810 + shapeStep));
                    env[si] = (float) gate;
                    // The band's elevation sways by up to its tilt around the base value as the
                    // column angle goes round, giving an inclined ring.
                    double phi = BAND_PHI[b] + BAND_TILT[b] * Math.sin(theta - nodeA - drift * 0.5D);
                    double cosP = Math.cos(phi), sinP = Math.sin(phi);
                    double cosT = Math.cos(theta), sinT = Math.sin(theta);
                    // tube centre on the scaled shell, lifted outward so the
                    // tube sits outside the surface
                    double ccx = radius * domeScale * reach * cosP * cosT;
                    double ccy = height * domeScale * heightRide * sinP;
                    double ccz = radius * domeScale * reach * cosP * sinT;
                    // Unit ellipsoid normal at this angle, built the same way as the shell
                    // normals.
                    double[] up = CelImpactKit.norm(height * cosP * cosT, radius * sinP, height * cosP * sinT);
                    // second cross-section axis, perpendicular to the normal
                    double bx = -cosT * up[1];
                    double by = cosT * up[0] + sinT * up[2];
                    double bz = -sinT * up[1];
                    // The centre is lifted by the tube's own normal half-size plus 0.04, so the
                    // tube's inner edge stays 0.04 outside the reach-scaled shell point.
                    double lift = r0 * gate + 0.04D;
                    ccx += up[0] * lift;
                    ccy += up[1] * lift;
                    ccz += up[2] * lift;
                    ctr[si * 3] = (float) ccx;
                    ctr[si * 3 + 1] = (float) ccy;
                    ctr[si * 3 + 2] = (float) ccz;
                    // rows + 1 rings per column; ring rows repeats ring 0 (omega = 2π), which
                    // closes the tube seam.
                    for (int ti = 0; ti <= rows; ti++) {
                        double omega = Math.PI * 2.0D * ti / rows;
                        double co = Math.cos(omega), so = Math.sin(omega);
                        int k = (ti * cols + si) * 3;
                        // Both cross-section radii scale with the gate, so a gate of 0 collapses
                        // the column's ring onto the centre point.
                        p[k] = (float) (ccx + up[0] * r0 * gate * co + bx * r1 * gate * so);
                        p[k + 1] = (float) (ccy + up[1] * r0 * gate * co + by * r1 * gate * so);
                        p[k + 2] = (float) (ccz + up[2] * r0 * gate * co + bz * r1 * gate * so);
                        // elliptical-section normal
                        double[] nn = CelImpactKit.norm(up[0] * co / r0 + bx * so / r1,
                                up[1] * co / r0 + by * so / r1,
                                up[2] * co / r0 + bz * so / r1);
                        n[k] = (float) nn[0];
                        n[k + 1] = (float) nn[1];
                        n[k + 2] = (float) nn[2];
                    }
                }
            }
            // Grows only, so the buffer also fits a smaller tier later on.
            if (this.bandU.length < verts) this.bandU = new float[verts];
        }
    }

    /**
     * Draws the intact shell with its outline hull, or hands over to
     * {@link #drawTorn} once the break has started. Tick 0 is a white flash,
     * tick 1 an inverted body.
     */
    private static void drawDome(CelImpactKit.Ctx c, DomeCache cache, int age, double radius,
            double height, float domeScale, int seed, boolean inside) {
        // Same vertex layout as build: rows + 1 rings of segs vertices.
        int rows = cache.rows, segs = cache.segs, verts = (rows + 1) * segs;
        float[] p = cache.p, n = cache.n, u = cache.u;
        boolean cross = age == 0;
        boolean invertedChakra = age == 1;
        // A negative break step means the shell is intact; from 0 up, drawing goes to drawTorn.
        int cut = RevolvingHeavenTimeline.breakStep(age);
        // brighter shading at tick 2 and with each break step
        float rimShade = age == 2 ? 0.1F : 0.0F;
        if (cut >= 0) rimShade += 0.05F * cut;
        // shadeDome must fill u before the vertex loops read it; ticks 0 and 1 skip it because
        // they use a fixed ramp coordinate of 0.5.
        if (!cross && !invertedChakra) {
            shadeDome(c, cache, height * domeScale, rimShade);
        }
        // Tick 0 draws plain white, tick 1 the dark inverted body, and later ticks white scaled by
        // the tint.
        int body = cross ? WHITE : invertedChakra ? INVERT_BODY
                : CelImpactKit.shade(WHITE, c.tint);
        int br = (body >> 16) & 0xFF, bg = (body >> 8) & 0xFF, bb = body & 0xFF;
        float row = !cross && !invertedChakra ? CelImpactKit.rowV(R_CHAKRA)
                : CelImpactKit.rowV(R_WHITE);
        // The hull colour and thickness swap with the body: a pale rim on the white flash, a white
        // rim 2.4 outlines wide on the dark body, and navy afterwards.
        int hullRgb = cross ? FLASH_RIM : invertedChakra ? WHITE : NAVY;
        float hullT = c.outline * (cross ? 1.60F : invertedChakra ? 2.40F : 1.25F);
        int hr = (hullRgb >> 16) & 0xFF, hg = (hullRgb >> 8) & 0xFF, hb = hullRgb & 0xFF;
        float wrow = CelImpactKit.rowV(R_WHITE);
        if (cut < 0) {
            for (int ri = 0; ri < rows; ri++) {
                for (int si = 0; si < segs; si++) {
                    // The column after the last wraps to column 0, closing the ring without a
                    // seam.
                    int a0 = ri * segs + si, a1 = ri * segs + (si + 1) % segs;
                    int b1 = (ri + 1) * segs + (si + 1) % segs, b0 = (ri + 1) * segs + si;
                    // Body corner order is a0, b0, b1, a1; the hull below uses the reverse, as the
                    // inverted-hull outline needs.
                    domeVertex(c, p, a0, br, bg, bb, cross || invertedChakra ? 0.5F : u[a0], row);
                    domeVertex(c, p, b0, br, bg, bb, cross || invertedChakra ? 0.5F : u[b0], row);
                    domeVertex(c, p, b1, br, bg, bb, cross || invertedChakra ? 0.5F : u[b1], row);
                    domeVertex(c, p, a1, br, bg, bb, cross || invertedChakra ? 0.5F : u[a1], row);
                }
            }
            // From inside, the outward-pushed hull would surround the camera, so only the body is
            // drawn.
            if (inside) return;
            for (int ri = 0; ri < rows; ri++) {
                for (int si = 0; si < segs; si++) {
                    int a0 = ri * segs + si, a1 = ri * segs + (si + 1) % segs;
                    int b1 = (ri + 1) * segs + (si + 1) % segs, b0 = (ri + 1) * segs + si;
                    // Each hull vertex is pushed hullT along the stored normal and coloured on the
                    // white row.
                    CelImpactKit.hullVertex(c, p, n, a0, hullT, hr, hg, hb, wrow);
                    CelImpactKit.hullVertex(c, p, n, a1, hullT, hr, hg, hb, wrow);
                    CelImpactKit.hullVertex(c, p, n, b1, hullT, hr, hg, hb, wrow);
                    CelImpactKit.hullVertex(c, p, n, b0, hullT, hr, hg, hb, wrow);
                }
            }
            return;
        }

        drawTorn(c, cache, age, radius, domeScale, seed, inside, br, bg, bb, row,
                hullT, hr, hg, hb);
    }

    /**
     * Per-vertex ramp coordinate for the shell: diffuse light, camera facing,
     * a darker base, the noise cloud and a tight specular highlight.
     */
    private static void shadeDome(CelImpactKit.Ctx c, DomeCache cache, double top, float rimShade) {
        float[] p = cache.p, n = cache.n, u = cache.u, cl = cache.cloud;
        // u has one entry per shell vertex, the same count as the positions.
        int verts = u.length;
        for (int i = 0; i < verts; i++) {
            int k = i * 3;
            // Vector from the vertex to the camera, normalised; the 0.0001 floor keeps a camera
            // sitting on a vertex from dividing by zero.
            double vx = c.camX - p[k], vy = c.camY - p[k + 1], vz = c.camZ - p[k + 2];
            double vl = 1.0D / Math.max(0.0001D,
                    Math.sqrt(vx * vx + vy * vy + vz * vz));
            vx *= vl;
            vy *= vl;
            vz *= vl;
            // Half-Lambert term with the fixed light direction (-0.24, 0.92, 0.31), of length
            // about 1, mapped into 0..1; drawBands and drawChakraBlob use the same direction.
            double lit = 0.5D + 0.5D * (n[k] * -0.24D + n[k + 1] * 0.92D + n[k + 2] * 0.31D);
            double face = Math.max(0.0D, n[k] * vx + n[k + 1] * vy + n[k + 2] * vz);
            // half-vector specular, raised to the 16th power
            double hx0 = -0.24D + vx, hy0 = 0.92D + vy, hz0 = 0.31D + vz;
            double hl = Math.sqrt(hx0 * hx0 + hy0 * hy0 + hz0 * hz0);
            double spec = hl < 1.0e-4D ? 0.0D
                    : Math.max(0.0D, (n[k] * hx0 + n[k + 1] * hy0 + n[k + 2] * hz0) / hl);
            // Four squarings give the 16th power, so 0.9 falls to about 0.185 and only near-mirror
            // angles stay bright.
            spec *= spec;
            spec *= spec;
            spec *= spec;
            spec *= spec;
            // belly is 1 at the ground ring and 0 at the top; its square darkens the base.
            double belly = 1.0D - MathHelper.func_151237_a(
                    p[k + 1] / Math.max(0.1D, top), 0.0D, 1.0D);
            // An upward-facing top vertex with cloud 0.5, no highlight and face 0.5 gets 0.15 +
            // 0.384 + 0.04 = 0.574.
            double s = 0.15D + 0.40D * lit + 0.08D * face - 0.12D * belly * belly
                    + 0.52D * (cl[i] - 0.5D) + 0.20D * spec + rimShade;
            // Clamped into 0.004..0.996 so the sample stays inside the ramp texture.
            u[i] = (float) (s <= 0.004D ? 0.004D : (s >= 0.996D ? 0.996D : s));
        }
    }

    /**
     * The breaking shell: cells whose life is below the opening drop out,
     * seeded circular pockets punch holes, and the remaining quads are shrunk
     * toward their cell centre and flung outward. Each kept quad gets a front
     * face, and from outside a back face and an outline hull.
     */
    private static void drawTorn(CelImpactKit.Ctx c, DomeCache cache, int age, double radius,
            float domeScale, int seed, boolean inside, int br, int bg, int bb, float row,
            float hullT, int hr, int hg, int hb) {
        int rows = cache.rows, segs = cache.segs;
        float[] p = cache.p, n = cache.n, u = cache.u, cl = cache.cloud;
        // Opening level grows with the break; it removes cells whose life is lower and widens the
        // pockets.
        float opening = RevolvingHeavenTimeline.tearOpening(age);
        // Fling distance scales with radius / 3, like the other sizes.
        double spread = RevolvingHeavenTimeline.scatter(age) * radius / 3.0D;
        float piece = RevolvingHeavenTimeline.pieceScale(age);
        int pockets = 7;
        double[] pocket = new double[pockets * 4];
        for (int m = 0; m < pockets; m++) {
            // Pocket centres lie on the unit upper hemisphere and turn 0.21 rad per tick, the same
            // rate as the cloud drift.
            double y = 0.10D + 0.85D * CelImpactKit.hash01(seed, m, 921);
            double th = Math.PI * 2.0D * CelImpactKit.hash01(seed, m, 922) + 0.21F * age;
            double rr = Math.sqrt(1.0D - y * y);
            pocket[m * 4] = rr * Math.cos(th);
            pocket[m * 4 + 1] = y;
            pocket[m * 4 + 2] = rr * Math.sin(th);
            // Each pocket's angular radius is 0.38..0.72 times the opening; at opening 0.5 and a
            // hash of 0.5 it is 0.275 rad.
            pocket[m * 4 + 3] = opening * (0.38D + 0.34D * CelImpactKit.hash01(seed, m, 923));
        }
        // Scratch corner arrays reused for every quad.
        float[] quad = new float[12];
        float[] inner = new float[12];
        float wrow = CelImpactKit.rowV(R_WHITE), drow = CelImpactKit.rowV(R_CHAKRA);
        int fill = CelImpactKit.shade(WHITE, c.tint);
        int fr = (fill >> 16) & 0xFF, fg = (fill >> 8) & 0xFF, fb = fill & 0xFF;
        for (int ri = 0; ri < rows; ri++) {
            // Quad centre angles, matching the centres used to assign cells in buildCells.
            double phi = Math.PI * 0.5D * (ri + 0.5D) / rows;
            for (int si = 0; si < segs; si++) {
                int qi = ri * segs + si;
                int cellId = cache.cell[qi];
                // Whole cells disappear before any pocket test.
                if (opening > cache.cellLife[cellId]) continue;
                double theta = Math.PI * 2.0D * (si + 0.5D) / segs;
                double dx = Math.cos(phi) * Math.cos(theta);
                double dy = Math.sin(phi);
                double dz = Math.cos(phi) * Math.sin(theta);
                // A per-quad factor of 0.9..1.1 that changes every tick roughens the pocket edges.
                float noise = 0.9F + 0.2F * CelImpactKit.hash01(seed, qi, 924 + age);
                boolean drop = false;
                for (int mi = 0; mi < pockets && !drop; mi++) {
                    double d = dx * pocket[mi * 4] + dy * pocket[mi * 4 + 1]
                            + dz * pocket[mi * 4 + 2];
                    // Compares the cosine of the angle to the pocket centre with the cosine of the
                    // pocket radius; with a 0.275 rad pocket and noise 1, any quad within about
                    // 15.8° is removed.
                    drop = d > Math.cos(pocket[mi * 4 + 3] * noise);
                }
                if (drop) continue;

                // Same corner order as the intact body: a0, b0, b1, a1.
                int a0 = ri * segs + si, a1 = (ri + 1) * segs + si;
                int a2 = (ri + 1) * segs + (si + 1) % segs;
                int a3 = ri * segs + (si + 1) % segs;
                int[] ids = {a0, a1, a2, a3};
                float sx = cache.cellDir[cellId * 3];
                float sy = cache.cellDir[cellId * 3 + 1];
                float sz = cache.cellDir[cellId * 3 + 2];
                // The cell centre is placed on the scaled ellipsoid, with y scaled by HEIGHT.
                double cx = sx * radius * domeScale;
                double cy = sy * radius * HEIGHT * domeScale;
                double cz = sz * radius * domeScale;
                // Each cell flies 0.7..1.3 times the spread along its own direction, plus a shared
                // upward lift of a quarter spread.
                double travel = spread * (0.7D + 0.6D * CelImpactKit.hash01(seed, cellId, 925));
                double ox = sx * travel, oy = sy * travel + spread * 0.25D, oz = sz * travel;
                for (int q = 0; q < 4; q++) {
                    int k = ids[q] * 3;
                    // Corners move toward the cell centre by the piece factor: at 0.8 each corner
                    // keeps 80% of its distance, which opens cracks between neighbouring quads of
                    // one cell.
                    quad[q * 3] = (float) (cx + (p[k] - cx) * piece + ox);
                    quad[q * 3 + 1] = (float) (cy + (p[k + 1] - cy) * piece + oy);
                    quad[q * 3 + 2] = (float) (cz + (p[k + 2] - cz) * piece + oz);
                    // Hull corners use the normal of the unmoved shell vertex, pushed out by the
                    // hull thickness.
                    inner[q * 3] = quad[q * 3] + n[k] * hullT;
                    inner[q * 3 + 1] = quad[q * 3 + 1] + n[k + 1] * hullT;
                    inner[q * 3 + 2] = quad[q * 3 + 2] + n[k + 2] * hullT;
                }
                // The front face uses the ramp coordinates from shadeDome.
                for (int q = 0; q < 4; q++) {
                    c.b.func_227888_a_(c.m, quad[q * 3], quad[q * 3 + 1], quad[q * 3 + 2])
                            .func_225586_a_(br, bg, bb, 255).func_225583_a_(u[ids[q]], row)
                            .func_181675_d();
                }
                // from outside: the fragment's back face, then its outline hull
                if (!inside) {
                    for (int q = 3; q >= 0; q--) {
                        // The back face takes low ramp coordinates from 0.06 + 0.26 × cloud,
                        // clamped to 0.004..0.4, on the chakra row.
                        float white = (float) MathHelper.func_151237_a(
                                0.06D + 0.26D * cl[ids[q]], 0.004D, 0.400D);
                        c.b.func_227888_a_(c.m, quad[q * 3], quad[q * 3 + 1], quad[q * 3 + 2])
                                .func_225586_a_(fr, fg, fb, 255).func_225583_a_(white, drow)
                                .func_181675_d();
                    }
                    // Hull corners go in reverse order, like the intact hull.
                    for (int q = 3; q >= 0; q--) {
                        c.b.func_227888_a_(c.m, inner[q * 3], inner[q * 3 + 1], inner[q * 3 + 2])
                                .func_225586_a_(hr, hg, hb, 255)
                                .func_225583_a_(0.5F, wrow).func_181675_d();
                    }
                }
            }
        }
    }

    /** One opaque vertex of a cached mesh. */
    private static void domeVertex(CelImpactKit.Ctx c, float[] p, int i, int r, int g, int b,
            float sample, float row) {
        // Used for both the shell and the band tubes, which share the three-floats-per-vertex
        // layout.
        int k = i * 3;
        c.b.func_227888_a_(c.m, p[k], p[k + 1], p[k + 2]).func_225586_a_(r, g, b, 255)
                .func_225583_a_(sample, row).func_181675_d();
    }

    /** Two value-noise octaves over the shell's angles, the second drifting
     *  with the tick, folded through a contrast curve. */
    static float cloud(double theta, double phi, int seed, int age) {
        // The first octave has ten lattice cells around the full circle and four from the ground
        // ring to the pole; period 10 makes theta = 2π meet theta = 0.
        double u = theta / (Math.PI * 2.0D) * 10.0D;
        double v = phi / (Math.PI * 0.5D) * 4.0D;
        float a = valueNoise(u, v, 10, seed);
        // The second octave, with 22 cells around, turns a further 0.12 rad per tick.
        double u2 = (theta - 0.12D * age) / (Math.PI * 2.0D) * 22.0D;
        // age / 2 is integer division, so this vertical shift steps every two ticks; age 5 gives
        // 0.82.
        double v2 = phi / (Math.PI * 0.5D) * 8.0D + 0.41D * (age / 2);
        float b = valueNoise(u2, v2, 22, seed + 71);
        float fused = 0.62F * a + 0.38F * b;
        // Contrast around 0.5 with gain 1.7, then clamped: 0.6 becomes 0.67, and 0.8 becomes 1.01,
        // clamped to 1.
        return MathHelper.func_76131_a((fused - 0.5F) * 1.7F + 0.5F, 0.0F, 1.0F);
    }

    /** Smoothstep value noise on a lattice; u wraps with the period, v does not. */
    static float valueNoise(double u, double v, int period, int seed) {
        // The floor values are the lattice cell and the fractions the position inside it; negative
        // u from the drift is handled by the floorMod calls below.
        int ui = MathHelper.func_76128_c(u), vi = MathHelper.func_76128_c(v);
        float fu = (float) (u - ui), fv = (float) (v - vi);
        // Smoothstep 3f² − 2f³ removes the creases of straight bilinear interpolation at cell
        // borders.
        fu = fu * fu * (3.0F - 2.0F * fu);
        fv = fv * fv * (3.0F - 2.0F * fv);
        // Only u wraps by the period; v keeps growing, so the pole and the ground ring do not
        // match.
        int u0 = Math.floorMod(ui, period), u1 = Math.floorMod(ui + 1, period);
        // The hash key mixes the lattice coordinates as u * 1009 + v * 7 with a fixed salt 931.
        float a = CelImpactKit.hash01(seed, u0 * 1009 + vi * 7, 931);
        float b = CelImpactKit.hash01(seed, u1 * 1009 + vi * 7, 931);
        float c0 = CelImpactKit.hash01(seed, u0 * 1009 + (vi + 1) * 7, 931);
        float c1 = CelImpactKit.hash01(seed, u1 * 1009 + (vi + 1) * 7, 931);
        float top = a + (b - a) * fu;
        float bot = c0 + (c1 - c0) * fu;
        return top + (bot - top) * fv;
    }

    /**
     * The impact: on tick 0 a starburst behind the dome plus a white ground
     * disc with a blue rim, then rays fanning out while the timeline gives
     * them a length.
     */
    private static void drawImpact(CelImpactKit.Ctx c, int age, double radius, double height,
            int seed) {
        // Centre height of the burst, at 40% of the dome height.
        double cy = height * 0.40D; // burst centre height
        if (age == 0) {
            // pushed back away from the camera so it shows around the dome
            double[] f = CelImpactKit.toward(c, 0.0D, cy, 0.0D);
            double back = radius * 0.75D;
            double bx = -f[0] * back;
            double by = cy - f[1] * back;
            double bz = -f[2] * back;
            // Starburst with 14 points, outer radius 1.55 and inner radius 0.90 dome radii, pale
            // with a blue rim.
            drawStarburst(c, bx, by, bz, radius * 1.55D, radius * 0.90D, 14, STAR_PALE, RIM_BLUE, seed);
            // The disc at y 0.024 covers the inner half of the rim ring drawn just below at 0.018
            // around the same radius, so only the outer half shows as a blue edge.
            drawFlatDisc(c, 0.024D, radius * 1.15D, WHITE);
            drawFlatRing(c, 0.018D, radius * 1.15D, Math.max(0.05D, c.outline * 1.20D),
                    RIM_BLUE);
        }
        float length = RevolvingHeavenTimeline.rayLength(age);
        if (length <= 0.0F) return;
        // Fewer rays at coarser tiers: 14, 10, then 8.
        int count = c.tier == 0 ? 14 : (c.tier == 1 ? 10 : 8);
        for (int i = 0; i < count; i++) {
            // Elevation lies between 4° and 56°.
            double elevation = Math.toRadians(4.0D + 52.0D * Math.pow(CelImpactKit.hash01(seed, i, 941), 0.9D));
            // Rays are spread evenly around the circle, each nudged by up to ±0.35 of a step, and
            // the whole fan is turned by the seed.
            double azimuth = Math.PI * 2.0D * (i + 0.7D * (CelImpactKit.hash01(seed, i, 942) - 0.5D)) / count
                    + seed * 0.61D;
            double[] dir = {Math.cos(azimuth) * Math.cos(elevation), Math.sin(elevation),
                    Math.sin(azimuth) * Math.cos(elevation)};
            // Reach is 1.7..2.6 dome radii times the timeline length.
            double reach = radius * (1.7D + 0.9D * CelImpactKit.hash01(seed, i, 943)) * length;
            // Blades are 0.056..0.091 radii at half width, thinned to 70% after tick 0.
            double half = radius * 0.07D * (0.8D + 0.5D * CelImpactKit.hash01(seed, i, 944))
                    * (age == 0 ? 1.0D : 0.7D);
            int outer = age == 1 ? WHITE : RAY_PALE;
            // Blades start 0.3 radii out from a point at 60% of the burst height.
            drawRay(c, 0.0D, cy * 0.6D, 0.0D, dir, radius * 0.3D, reach, half, outer);
            if (age == 0) {
                // white core inside each first-tick ray
                drawRay(c, 0.0D, cy * 0.6D, 0.0D, dir, radius * 0.4D, reach * 0.72D, half * 0.42D, WHITE);
            }
        }
    }

    /** Expanding ground ring: dark edge, pale band and white core, by ring age. */
    private static void drawPressureRing(CelImpactKit.Ctx c, int age, double radius, float strength) {
        // The ring age indexes these four-entry tables, so it has to stay between 0 and 3.
        double[] reach = {1.05D, 1.34D, 1.6D, 1.85D};
        double[] width = {0.13D, 0.1D, 0.07D, 0.04D};
        double r = radius * reach[age];
        // Radius 3, ring age 1 and strength 1 give a ring at 4.02 with half width 0.1.
        double half = radius / 3.0D * width[age] * strength;
        double edge = Math.max(0.03D, c.outline * 0.9D);
        // Three rings at rising heights (0.03, 0.038, 0.046), each narrower than the one below, so
        // the dark edge, the pale band and the white core show as nested stripes.
        drawFlatRing(c, 0.03D, r, half + edge, RING_EDGE);
        drawFlatRing(c, 0.038D, r, half, RING_PALE);
        drawFlatRing(c, 0.046D, r, half * 0.42D, WHITE);
    }

    /**
     * Short tapered streaks running along the shell in groups of three. Each
     * group lives for four ticks out of five and then respawns elsewhere;
     * they lift off and shorten as the shell breaks.
     */
    private static void drawStreaks(CelImpactKit.Ctx c, int age, double radius, double height,
            float domeScale, int seed) {
        int cut = RevolvingHeavenTimeline.breakStep(age);
        // From break step 3 on, no streaks are drawn.
        if (cut >= 3) return;
        int groups = STREAK_GROUPS[c.tier];
        // Far tiers draw fewer but wider streaks: 1.25 times wider at tier 1 and 1.7 times at tier
        // 2.
        double widthScale = c.tier == 2 ? 1.7D : (c.tier == 1 ? 1.25D : 1.0D);
        // Intact streaks sit 1.4% outside the shell; each break step lifts them a further 12%, so
        // step 0 gives 1.134 and step 2 gives 1.374.
        double lift = cut < 0 ? 1.014D : 1.014D + 0.12D * (cut + 1);
        int segments = c.tier == 0 ? 7 : 5;
        for (int g = 0; g < groups; g++) {
            for (int m = 0; m < 3; m++) {
                int slot = g * 3 + m;
                // Groups are staggered by two ticks; each hides on every fifth tick of its phase,
                // and gen then goes up, giving new hash keys and a new position. Group 1 hides at
                // tick 2 and returns elsewhere at tick 3.
                int phase = g * 2 + age;
                int gen = phase / 5;
                if (phase % 5 == 4) continue;
                // The latitude and heading are shared by the group, offset 0.075 and 0.16 rad per
                // member; length, width and colour vary per streak.
                double phi = 0.1D + 1.0D * CelImpactKit.hash01(seed, g * 31 + gen * 977, 602) + 0.075D * m;
                if (phi > 1.32D) continue;
                // Streaks run around the shell at 0.63 rad per tick.
                double head = Math.PI * 2.0D * CelImpactKit.hash01(seed, g * 31 + gen * 977, 603) + 0.16D * m
                        + 0.63F * age;
                // Length is 0.3..0.8 rad, cut to 70% at break step 0 and to 10% at break step 2.
                double length = (0.3D + 0.5D * CelImpactKit.hash01(seed, slot * 31 + gen * 977, 604))
                        * (cut < 0 ? 1.0D : 1.0D - 0.3D * (cut + 1));
                double width = (0.026D + 0.03D * CelImpactKit.hash01(seed, slot * 31 + gen * 977, 605)) * radius
                        / 3.0D * widthScale;
                // A hash below 0.26 makes the streak deep blue instead of white.
                int rgb = CelImpactKit.hash01(seed, slot * 31 + gen * 977, 606) < 0.26F ? STREAK_DEEP : STREAK_WHITE;
                surfaceStreak(c, radius * domeScale * lift, height * domeScale * lift, phi, head, length, width,
                        segments, rgb);
            }
        }
    }

    /** One streak along a latitude of the ellipsoid, tapered at both ends. */
    private static void surfaceStreak(CelImpactKit.Ctx c, double rx, double ry, double phi, double head,
            double length, double width, int segments, int rgb) {
        int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, bl = rgb & 0xFF;
        float wrow = CelImpactKit.rowV(R_WHITE);
        double cosP = Math.cos(phi), sinP = Math.sin(phi);
        double px = 0.0D, py = 0.0D, pz = 0.0D;
        double ax = 0.0D, ay = 0.0D, az = 0.0D;
        double hw = 0.0D;
        for (int s = 0; s <= segments; s++) {
            double f = (double) s / segments;
            // The streak covers the angles from head − length up to head.
            double theta = head - length * (1.0D - f);
            double cosT = Math.cos(theta), sinT = Math.sin(theta);
            double x = rx * cosP * cosT;
            double y = ry * sinP;
            double z = rx * cosP * sinT;
            // across = the meridian tangent
            double[] across = CelImpactKit.norm(-rx * sinP * cosT, ry * cosP, -rx * sinP * sinT);
            // Width grows over the first 80% of the streak and tapers over the last 20%; f = 0.4
            // gives about 0.54 of full width, f = 0.9 gives 0.5, and both ends give 0, so the ends
            // are pointed.
            double w = width * Math.pow(Math.min(1.0D, f / 0.8D), 0.9D) * Math.min(1.0D, (1.0D - f) / 0.2D);
            // Each quad joins the previous sample's edge to this one, so the first sample only
            // seeds the previous values.
            if (s > 0) {
                c.b.func_227888_a_(c.m, (float) (px - ax * hw), (float) (py - ay * hw), (float) (pz - az * hw))
                        .func_225586_a_(r, g, bl, 255).func_225583_a_(0.5F, wrow).func_181675_d();
                c.b.func_227888_a_(c.m, (float) (px + ax * hw), (float) (py + ay * hw), (float) (pz + az * hw))
                        .func_225586_a_(r, g, bl, 255).func_225583_a_(0.5F, wrow).func_181675_d();
                c.b.func_227888_a_(c.m, (float) (x + across[0] * w), (float) (y + across[1] * w),
                        (float) (z + across[2] * w)).func_225586_a_(r, g, bl, 255).func_225583_a_(0.5F, wrow)
                        .func_181675_d();
                c.b.func_227888_a_(c.m, (float) (x - across[0] * w), (float) (y - across[1] * w),
                        (float) (z - across[2] * w)).func_225586_a_(r, g, bl, 255).func_225583_a_(0.5F, wrow)
                        .func_181675_d();
            }
            px = x;
            py = y;
            pz = z;
            ax = across[0];
            ay = across[1];
            az = across[2];
            hw = w;
        }
    }

    /**
     * Ribbon sheets wrapping the shell on tilted paths, with seeded gaps and
     * ragged width; pale on the outside, bluer on the inside.
     */
    private static void drawSheets(CelImpactKit.Ctx c, int age, double radius, double height,
            float domeScale, int seed) {
        int cut = RevolvingHeavenTimeline.breakStep(age);
        if (cut >= 3) return;
        int count = SHEETS[c.tier];
        int segments = c.tier == 0 ? 30 : (c.tier == 1 ? 20 : 12);
        int shapeStep = RevolvingHeavenTimeline.shapeStep(age);
        float wrow = CelImpactKit.rowV(R_WHITE);
        for (int s = 0; s < count; s++) {
            // Each sheet's path comes from seeded parameters: tilt 0.14..0.34, centre latitude
            // 0.28..0.83, and an arc of 1.7..3.3 rad.
            double tilt = 0.14D + 0.2D * CelImpactKit.hash01(seed, s, 701);
            double phiC = 0.28D + 0.55D * CelImpactKit.hash01(seed, s, 702);
            double psi = Math.PI * 2.0D * CelImpactKit.hash01(seed, s, 703);
            double arc = 1.7D + 1.6D * CelImpactKit.hash01(seed, s, 704);
            // Sheets slide around the dome at 0.55 to 0.63 rad per tick.
            double start = Math.PI * 2.0D * CelImpactKit.hash01(seed, s, 705)
                    + 0.55F * age * (1.0D + 0.15D * CelImpactKit.hash01(seed, s, 706));
            double width = (0.05D + 0.05D * CelImpactKit.hash01(seed, s, 707)) * radius / 3.0D
                    * (c.tier == 2 ? 1.6D : 1.0D);
            // Sheets float 7..12% outside the shell, plus 15% more per break step.
            double off = 1.07D + 0.05D * CelImpactKit.hash01(seed, s, 708) + (cut < 0 ? 0.0D : 0.15D * (cut + 1));
            double rx = radius * domeScale * off;
            double ry = height * domeScale * off;
            double[] prev = null;
            for (int i = 0; i <= segments; i++) {
                double f = (double) i / segments;
                double theta = start + arc * f;
                // The latitude wobble is clamped to 0.03..1.4 rad, keeping the sheet off the
                // ground and away from the pole.
                double phi = MathHelper.func_151237_a(phiC + tilt * Math.sin(theta - psi - 0.2D * age), 0.03D, 1.4D);
                // The gap test keys on (int)(f * 7), so a sheet breaks into runs of about a
                // seventh of its length, and the pattern changes with each shape step.
                boolean gap = CelImpactKit.hash01(seed, s * 97 + (int) (f * 7.0D) + shapeStep * 13, 709) < 0.24F;
                // Width ramps in over the first 25% and out over the last 12%.
                double env = Math.pow(Math.min(1.0D, f / 0.25D), 0.8D) * Math.min(1.0D, (1.0D - f) / 0.12D);
                double ragged = 0.75D + 0.45D * CelImpactKit.hash01(seed, s * 131 + i + shapeStep * 101, 710);
                double w = gap ? 0.0D : width * env * ragged;
                double cosP = Math.cos(phi), sinP = Math.sin(phi);
                double cosT = Math.cos(theta), sinT = Math.sin(theta);
                double[] across = CelImpactKit.norm(-rx * sinP * cosT, ry * cosP, -rx * sinP * sinT);
                // x, y, z, half width, across x, y, z
                double[] point = {rx * cosP * cosT, ry * sinP, rx * cosP * sinT, w, across[0], across[1], across[2]};
                // A segment is drawn when either end has width, so a run ends in a point that
                // tapers into the gap; segments with both ends in a gap are skipped.
                if (prev != null && (prev[3] > 0.0D || w > 0.0D)) {
                    double[] l0 = {prev[0] - prev[4] * prev[3], prev[1] - prev[5] * prev[3],
                            prev[2] - prev[6] * prev[3]};
                    double[] u0 = {prev[0] + prev[4] * prev[3], prev[1] + prev[5] * prev[3],
                            prev[2] + prev[6] * prev[3]};
                    double[] l1 = {point[0] - point[4] * w, point[1] - point[5] * w, point[2] - point[6] * w};
                    double[] u1 = {point[0] + point[4] * w, point[1] + point[5] * w, point[2] + point[6] * w};
                    // The second quad repeats the corners in reverse order with the inner colour,
                    // so each side of the sheet shows its own colour.
                    sheetQuad(c, l0, u0, u1, l1, SHEET_OUT, wrow);
                    sheetQuad(c, l1, u1, u0, l0, SHEET_IN, wrow);
                }
                prev = point;
            }
        }
    }

    private static void sheetQuad(CelImpactKit.Ctx c, double[] a, double[] b, double[] d, double[] e,
            int rgb, float row) {
        // All four corners use ramp coordinate 0.5 on the given row.
        int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, bl = rgb & 0xFF;
        c.b.func_227888_a_(c.m, (float) a[0], (float) a[1], (float) a[2]).func_225586_a_(r, g, bl, 255)
                .func_225583_a_(0.5F, row).func_181675_d();
        c.b.func_227888_a_(c.m, (float) b[0], (float) b[1], (float) b[2]).func_225586_a_(r, g, bl, 255)
                .func_225583_a_(0.5F, row).func_181675_d();
        c.b.func_227888_a_(c.m, (float) d[0], (float) d[1], (float) d[2]).func_225586_a_(r, g, bl, 255)
                .func_225583_a_(0.5F, row).func_181675_d();
        c.b.func_227888_a_(c.m, (float) e[0], (float) e[1], (float) e[2]).func_225586_a_(r, g, bl, 255)
                .func_225583_a_(0.5F, row).func_181675_d();
    }

    // ──────────── band crown: shade + draw (own mesh per band) ────────────

    /**
     * Per-vertex shaded band tubes on the dust row, then an outline hull that
     * thins out toward vanishing columns and is skipped where the camera is
     * close to the tube.
     */
    private static void drawBands(CelImpactKit.Ctx c, DomeCache cache) {
        int rows = cache.bandRows, cols = cache.bandCols;
        int verts = (rows + 1) * cols;
        // One scratch buffer serves every band, so each band's shade is computed and drawn before
        // the next band overwrites it.
        float[] shade = cache.bandU;
        float row = CelImpactKit.rowV(R_DUST);
        float wrow = CelImpactKit.rowV(R_WHITE);
        // The tube body is white scaled by the dust context's tint.
        int swell = CelImpactKit.shade(WHITE, c.tint);
        int wr = (swell >> 16) & 0xFF, wg = (swell >> 8) & 0xFF, wb = swell & 0xFF;
        // The outline is a dark earth colour dimmed by the tint, but never below 75% brightness.
        int hrgb = CelImpactKit.shade(DUST_OUTLINE, Math.max(0.75F, c.tint));
        int hr = (hrgb >> 16) & 0xFF, hg = (hrgb >> 8) & 0xFF, hb = hrgb & 0xFF;
        float hullT = c.outline * 0.85F;
        for (int b = 0; b < BAND_PHI.length; b++) {
            float[] p = cache.bandP[b];
            if (p == null) continue;
            float[] n = cache.bandN[b];
            float[] env = cache.bandEnv[b];
            // Same half-Lambert light direction as shadeDome; tube shade is 0.08 + 0.62 × light +
            // 0.24 × facing, at most 0.94.
            for (int i = 0; i < verts; i++) { // per-vertex shade
                int k = i * 3;
                double vx = c.camX - p[k], vy = c.camY - p[k + 1], vz = c.camZ - p[k + 2];
                double vl = 1.0D / Math.max(0.0001D, Math.sqrt(vx * vx + vy * vy + vz * vz));
                double facing = Math.max(0.0D, (n[k] * vx + n[k + 1] * vy + n[k + 2] * vz) * vl);
                double lit = 0.5D + 0.5D * (n[k] * -0.24D + n[k + 1] * 0.92D + n[k + 2] * 0.31D);
                double base = 0.62D * lit + 0.24D * facing + 0.08D;
                shade[i] = (float) (base <= 0.004D ? 0.004D : (base >= 0.996D ? 0.996D : base));
            }
            for (int ti = 0; ti < rows; ti++) {
                for (int si = 0; si < cols; si++) {
                    int sn = (si + 1) % cols;
                    // a segment whose both columns are absent draws nothing
                    if (env[si] <= 0.0F && env[sn] <= 0.0F) continue;
                    // Body corner order is a0, a3, a2, a1; the hull below reverses it.
                    int a0 = ti * cols + si, a1 = ti * cols + sn;
                    int a2 = (ti + 1) * cols + sn, a3 = (ti + 1) * cols + si;
                    domeVertex(c, p, a0, wr, wg, wb, shade[a0], row);
                    domeVertex(c, p, a3, wr, wg, wb, shade[a3], row);
                    domeVertex(c, p, a2, wr, wg, wb, shade[a2], row);
                    domeVertex(c, p, a1, wr, wg, wb, shade[a1], row);
                }
            }
            float[] gc = cache.bandC[b];
            // The outline is skipped near the camera: within the tube clearance plus the hull
            // thickness plus 0.30 of a column centre.
            double clear = cache.bandSize[b] + hullT + 0.30D;
            for (int ti = 0; ti < rows; ti++) {
                for (int si = 0; si < cols; si++) {
                    int sn = (si + 1) % cols;
                    if (env[si] <= 0.0F && env[sn] <= 0.0F) continue;
                    if (sharesSurface(c, gc, si, clear) || sharesSurface(c, gc, sn, clear)) continue;
                    // Hull width follows the presence value tripled and capped at 1, so a column
                    // with presence 0.1 gets 30% of the outline and fading columns thin out
                    // smoothly.
                    float e0 = hullT * Math.min(1.0F, env[si] * 3.0F);
                    float e1 = hullT * Math.min(1.0F, env[sn] * 3.0F);
                    bandHull(c, p, n, ti * cols + si, e0, hr, hg, hb, wrow);
                    bandHull(c, p, n, ti * cols + sn, e1, hr, hg, hb, wrow);
                    bandHull(c, p, n, (ti + 1) * cols + sn, e1, hr, hg, hb, wrow);
                    bandHull(c, p, n, (ti + 1) * cols + si, e0, hr, hg, hb, wrow);
                }
            }
        }
    }

    /** Whether the camera is within {@code clear} of the tube centre at column {@code si}. */
    private static boolean sharesSurface(CelImpactKit.Ctx c, float[] gc, int si, double clear) {
        // Compares squared distances, so no square root is taken.
        double cx = c.camX - gc[si * 3];
        double cy = c.camY - gc[si * 3 + 1];
        double cz = c.camZ - gc[si * 3 + 2];
        return cx * cx + cy * cy + cz * cz < clear * clear;
    }

    private static void bandHull(CelImpactKit.Ctx c, float[] p, float[] n, int i, float t,
            int r, int g, int b, float row) {
        // The hull vertex is offset t along the tube normal, with t set per column by drawBands.
        int k = i * 3;
        c.b.func_227888_a_(c.m, p[k] + n[k] * t, p[k + 1] + n[k + 1] * t, p[k + 2] + n[k + 2] * t)
                .func_225586_a_(r, g, b, 255).func_225583_a_(0.5F, row).func_181675_d();
    }

    // ───────────────────── skirt ─────────────────────

    /** Low dust band around the base, pushed outward by the skirt reach. */
    private static void drawSkirt(CelImpactKit.Ctx c, int age, double radius, float scale, int seed) {
        int[] res = SKIRT_MESH[c.tier];
        double unit = radius / 3.0D;
        // A reach of 1.5 widens the skirt to 1 + 0.6 × 0.5 = 1.3 dome radii; the skirt spreads
        // less than the reach itself.
        double reach = RevolvingHeavenTimeline.skirtReach(age);
        // The skirt's two thickness values are about a third of a unit, scaled by the skirt
        // factor; the phase argument turns 0.42 per tick.
        CelImpactKit.Blob blob = CelImpactKit.buildBand(res[0], res[1], 0.0D, 0.0D,
                radius * (1.0D + 0.6D * (reach - 1.0D)), 0.34D * unit * scale, 0.36D * unit * scale,
                15, seed * 0.29D + 0.42F * age, 0.01D);
        CelImpactKit.drawBlob(c, blob, 1, 0.04F, 0.75F);
    }

    // ───────────────────── clods + cracks ─────────────────────

    /**
     * Nine earth clods thrown from the dome's rim, following the shared ground
     * burst trajectory; they stop tumbling once they come to rest.
     */
    private static void drawClods(CelImpactKit.Ctx c, float prog, int age, double radius, int seed) {
        // A zero or negative clod scale means no clods this tick.
        float scatter = RevolvingHeavenTimeline.clodScale(age);
        if (scatter <= 0.0F) return;
        double unit = radius / 3.0D;
        int count = 9;
        for (int i = 0; i < count; i++) {
            // Nine launch angles spread evenly around the rim, each nudged by up to 0.6 of a step.
            double ang = Math.PI * 2.0D * (i + 0.6D * CelImpactKit.hash01(seed, i, 951)) / count;
            double spacing = (0.09D + 0.09D * CelImpactKit.hash01(seed, i, 952)) * unit;
            double launch = 0.26D + 0.20D * CelImpactKit.hash01(seed, i, 953);
            // The shared trajectory is sampled at the float progress, so the clods move between
            // ticks rather than in tick steps.
            double[] sample = GroundBurstProfile.chunkPosition(
                    prog, Math.cos(ang) * spacing, launch, Math.sin(ang) * spacing, 0.2D);
            // Clod size is 0.15..0.30 units times the timeline scale; the 0.30 × size lift below
            // raises the rock by part of its size.
            float s = (float) ((0.15D + 0.15D * CelImpactKit.hash01(seed, i, 954)) * unit) * scatter;
            // resting clods keep a fixed seeded pitch instead of tumbling
            boolean settled = GroundBurstProfile.chunkResting(prog, launch, 0.2D);
            // Tumbling grows with progress at 14..34 per unit of progress; a resting clod gets 0
            // here and a fixed seeded value of 8..78 in the next-to-last rotation argument.
            float tumble = settled ? 0.0F : prog * (14.0F + 20.0F * CelImpactKit.hash01(seed, i, 955));
            // Each clod's path starts from a point at 92% of the radius, the rim of the dome.
            double ox = Math.cos(ang) * radius * 0.92D, oz = Math.sin(ang) * radius * 0.92D;
            CelImpactKit.celRock(c, ox + sample[0], sample[1] + s * 0.30F, oz + sample[2],
                    s, 360.0F * CelImpactKit.hash01(seed, i, 956),
                    settled ? 8.0F + 70.0F * CelImpactKit.hash01(seed, i, 957) : tumble,
                    tumble * 0.6F + 40.0F * CelImpactKit.hash01(seed, i, 958), seed * 37 + i);
        }
    }

    /**
     * Ground decals: a ploughed annulus spreading outward from under the rim,
     * radial crack ribbons, and (below the far tier) short concentric
     * fissures further out.
     */
    private static void drawCracks(IVertexBuilder decal, Matrix4f pose, double radius,
            float spread, float fade, int seed, int tier) {
        double yg = 0.02D;
        int segs = RING_SEGMENTS[tier];
        // The annulus alpha is 160 × the fade value.
        int soot = (int) (160.0F * fade);
        for (int i = 0; i < segs; i++) {
            double at = Math.PI * 2.0D * i / segs;
            double at2 = Math.PI * 2.0D * (i + 1) / segs;
            // Inner radius 0.80..0.88 and tip 1.10..1.24 dome radii, each hashed per segment
            // index.
            double reach = radius * (0.80D + 0.08D * CelImpactKit.hash01(seed, i, 852));
            // The next segment's edges use the hash of index (i + 1) % segs, the same key that
            // segment uses for its own start, so neighbouring quads share edges and the ring
            // closes at the wrap.
            double reach2 = radius * (0.80D + 0.08D * CelImpactKit.hash01(seed, (i + 1) % segs, 852));
            double tip = radius * (1.10D + 0.14D * CelImpactKit.hash01(seed, i, 851));
            double tip2 = radius * (1.10D + 0.14D * CelImpactKit.hash01(seed, (i + 1) % segs, 851));
            // outer edge moves from the inner edge toward the tip as the spread grows
            double out = reach + (tip - reach) * spread;
            double out2 = reach2 + (tip2 - reach2) * spread;
            // At spread 0.5, an inner edge of 0.84r and a tip of 1.17r give an outer edge near
            // 1.005r.
            CelImpactKit.decalQuad(decal, pose,
                    Math.cos(at) * reach, yg, Math.sin(at) * reach,
                    Math.cos(at) * out, yg, Math.sin(at) * out,
                    Math.cos(at2) * out2, yg, Math.sin(at2) * out2,
                    Math.cos(at2) * reach2, yg, Math.sin(at2) * reach2,
                    PLOUGH, soot);
        }
        // Crack ribbons per tier: 22, 16, then 10.
        int cracks = tier == 0 ? 22 : (tier == 1 ? 16 : 10);
        int fade2 = (int) (215.0F * fade);
        double u = radius / 3.0D;
        for (int i = 0; i < cracks; i++) {
            // Bearings are spread evenly, each nudged by up to 0.6 of a step.
            double bearing = Math.PI * 2.0D * (i + 0.6D * CelImpactKit.hash01(seed, i, 861)) / cracks;
            double throat = radius * (0.95D + 0.10D * CelImpactKit.hash01(seed, i, 862));
            // Length is 0.7..2.1 units times the spread; the 1.3 power on the hash favours shorter
            // cracks.
            double reach = (0.70D + 1.40D * Math.pow(CelImpactKit.hash01(seed, i, 863), 1.3D))
                    * u * spread;
            double width = (0.040D + 0.032D * CelImpactKit.hash01(seed, i, 864)) * u;
            CelImpactKit.crackRibbon(decal, pose, bearing, throat, reach, width,
                    seed * 13 + i, fade2);
        }
        // short concentric fissures — not at the far tier
        if (tier >= 2) return;
        for (int i = 0; i < 7; i++) {
            // Fissure arcs start 1.28..1.58 radii out and move out from 85% to 100% of that as the
            // spread grows.
            double base = radius * (1.28D + 0.30D * CelImpactKit.hash01(seed, i, 871))
                    * (0.85D + 0.15D * spread);
            double a0 = Math.PI * 2.0D * CelImpactKit.hash01(seed, i, 872);
            double sweep = 0.30D + 0.45D * CelImpactKit.hash01(seed, i, 873);
            double hw = 0.032D * u;
            int seg = 5;
            double pr = base;
            double pa = a0;
            for (int s = 1; s <= seg; s++) {
                double ang = a0 + sweep * s / seg;
                // Each joint's radius is jittered by up to ±0.08 units; the first joint uses the
                // unjittered base.
                double rad = base + (CelImpactKit.hash01(seed, i * 11 + s, 874) - 0.5D) * 0.16D * u;
                // Width peaks mid-arc: joints 0 and 5 get 0.7 of the half width, joints 2 and 3
                // get 0.94. Each segment's start width equals the previous segment's end width, so
                // the joints meet.
                double w0 = hw * (1.0D - 0.6D * Math.abs((s - 1) - seg * 0.5D) / seg);
                double w1 = hw * (1.0D - 0.6D * Math.abs(s - seg * 0.5D) / seg);
                CelImpactKit.decalQuad(decal, pose,
                        Math.cos(pa) * (pr - w0), yg, Math.sin(pa) * (pr - w0),
                        Math.cos(pa) * (pr + w0), yg, Math.sin(pa) * (pr + w0),
                        Math.cos(ang) * (rad + w1), yg, Math.sin(ang) * (rad + w1),
                        Math.cos(ang) * (rad - w1), yg, Math.sin(ang) * (rad - w1),
                        0x2E261E, fade2);
                pr = rad;
                pa = ang;
            }
        }
    }

    // ─────────────────────── the contact burst ───────────────────────

    /**
     * The contact burst along the hit direction: a white starburst with rays,
     * speed lines sliding along the direction, and chakra puffs.
     */
    private static void renderContact(RevolvingHeavenDome.DomeEntity e, int age, Vector3d camera,
            double distance, int tier, float tint, MatrixStack stack, IRenderTypeBuffer buffer) {
        Matrix4f pose = stack.func_227866_c_().func_227870_a_();
        // The burst keeps the 0.82 tint floor, like the chakra parts of the dome.
        CelImpactKit.Ctx c = new CelImpactKit.Ctx(pose, camera, tier, CelImpactKit.outlineFor(distance),
                Math.max(0.82F, tint));
        c.b = buffer.getBuffer(SOLID);
        // For the burst, the entity radius is used as the overall size.
        double s = e.radius();
        int seed = e.seed();
        double[] dir = CelImpactKit.norm(e.dirX(), e.dirY(), e.dirZ());
        // Two unit axes perpendicular to the hit direction, used to spread the rays, lines and
        // puffs.
        double[][] frame = basis(dir); // u/v perpendicular to the direction

        float flare = RevolvingHeavenTimeline.contactStar(age);
        if (flare > 0.0F) {
            // Eight-point starburst at the origin, sized by the flare value.
            drawStarburst(c, 0.0D, 0.0D, 0.0D, 0.80D * s * flare, 0.30D * s * flare, 8,
                    WHITE, RIM_BLUE, seed);
            int rays = tier == 2 ? 4 : 6;
            for (int i = 0; i < rays; i++) {
                // Offsets up to ±0.65 on each perpendicular axis, before normalising, tilt the
                // rays at most about 42.6° (atan(0.65 × √2)) from the hit direction.
                double rx = (CelImpactKit.hash01(seed, i, 961) - 0.5D) * 1.3D;
                double ry = (CelImpactKit.hash01(seed, i, 962) - 0.5D) * 1.3D;
                double[] d = CelImpactKit.norm(dir[0] + frame[0][0] * rx + frame[1][0] * ry,
                        dir[1] + frame[0][1] * rx + frame[1][1] * ry,
                        dir[2] + frame[0][2] * rx + frame[1][2] * ry);
                // Reach is 0.9..1.6 sizes, cut to 75% after tick 0; white rays turn pale blue at
                // the same time.
                double reach = (0.90D + 0.70D * CelImpactKit.hash01(seed, i, 963)) * s
                        * (age == 0 ? 1.0D : 0.75D);
                drawRay(c, 0.0D, 0.0D, 0.0D, d, 0.12D * s, reach, 0.06D * s,
                        age == 0 ? WHITE : RAY_PALE);
            }
        }
        // speed lines along the direction, sliding forward with age
        float fracture = RevolvingHeavenTimeline.contactLines(age);
        if (fracture > 0.0F) {
            for (int i = 0; i < 4; i++) {
                // Four lines are spread around the hit direction, each nudged by up to half a
                // quarter turn and set 0.28 sizes off the axis.
                double bearing = Math.PI * 2.0D * (i + 0.5D * CelImpactKit.hash01(seed, i, 964)) / 4.0D;
                double ox = (frame[0][0] * Math.cos(bearing) + frame[1][0] * Math.sin(bearing)) * 0.28D * s;
                double oy = (frame[0][1] * Math.cos(bearing) + frame[1][1] * Math.sin(bearing)) * 0.28D * s;
                double oz = (frame[0][2] * Math.cos(bearing) + frame[1][2] * Math.sin(bearing)) * 0.28D * s;
                // Both ends slide 0.3 sizes forward per tick; the start of −0.3 sizes puts the
                // line's base behind the origin at tick 0.
                double slide = 0.30D * age * s;
                drawRay(c, ox, oy, oz, dir, -0.3D * s + slide,
                        (1.10D + 0.30D * CelImpactKit.hash01(seed, i, 965)) * s + slide,
                        0.024D * s * fracture, STREAK_WHITE);
            }
        }
        // chakra puffs strung along the direction
        float puff = RevolvingHeavenTimeline.contactPuff(age);
        if (puff > 0.0F) {
            int[] lobes = CelImpactKit.LOBE_RES[tier];
            for (int i = 0; i < 4; i++) {
                double off = (CelImpactKit.hash01(seed, i, 966) - 0.5D) * 0.32D * s;
                double off2 = (CelImpactKit.hash01(seed, i, 967) - 0.5D) * 0.32D * s;
                // Puffs are strung 0.26 sizes apart along the direction, starting at 0.18, and
                // move out 0.12 sizes per tick.
                double along = (0.18D + 0.26D * i + 0.12D * age) * s;
                double px = dir[0] * along + frame[0][0] * off + frame[1][0] * off2;
                double py = dir[1] * along + frame[0][1] * off + frame[1][1] * off2;
                double pz = dir[2] * along + frame[0][2] * off + frame[1][2] * off2;
                // Each later puff is 13% smaller, so puff 3 has 61% of the first puff's radius.
                double rad = 0.27D * s * (1.0D - 0.13D * i) * puff;
                double cx = c.camX - px, cy = c.camY - py, cz = c.camZ - pz;
                // skip tiny puffs and puffs the camera is inside
                if (rad <= 0.02D || cx * cx + cy * cy + cz * cz < rad * rad * 1.15D) continue;
                CelImpactKit.Blob blob = CelImpactKit.buildBlob(lobes[0], lobes[1], px, py, pz,
                        rad, 1.0D, Double.NaN);
                // Only the first puff gets a brighter shade offset.
                drawChakraBlob(c, blob, i == 0 ? 0.08F : 0.0F);
            }
        }
    }

    /** A chakra puff: per-vertex ramp shading on the chakra row plus a navy outline hull. */
    private static void drawChakraBlob(CelImpactKit.Ctx c, CelImpactKit.Blob blob,
            float shade) {
        int lat = blob.lat, lon = blob.lon, verts = (lat + 1) * lon;
        float[] p = blob.p, n = blob.n;
        // Per-vertex ramp values go into the context's scratch buffer, which is sized to the
        // blob's vertex count.
        float[] u = c.scratch(verts);
        for (int i = 0; i < verts; i++) {
            int k = i * 3;
            double vx = c.camX - p[k], vy = c.camY - p[k + 1], vz = c.camZ - p[k + 2];
            double vl = 1.0D / Math.max(0.0001D, Math.sqrt(vx * vx + vy * vy + vz * vz));
            // Facing term: the cosine between the normal and the view direction, zero on the far
            // side.
            double backlight = Math.max(0.0D, (n[k] * vx + n[k + 1] * vy + n[k + 2] * vz) * vl);
            double lit = 0.5D + 0.5D * (n[k] * -0.24D + n[k + 1] * 0.92D + n[k + 2] * 0.31D);
            // Ramp value is 0.08 + 0.50 × light + 0.22 × facing plus the offset, then clamped like
            // the other ramp values.
            double base = 0.50D * lit + 0.22D * backlight + 0.08D + shade;
            u[i] = (float) (base <= 0.004D ? 0.004D : (base >= 0.996D ? 0.996D : base));
        }
        float row = CelImpactKit.rowV(R_CHAKRA);
        int fill = CelImpactKit.shade(WHITE, c.tint);
        int r = (fill >> 16) & 0xFF, g = (fill >> 8) & 0xFF, b = fill & 0xFF;
        for (int i = 0; i < lat; i++) {
            for (int j = 0; j < lon; j++) {
                int a = i * lon + j, aR = i * lon + (j + 1) % lon;
                int abR = (i + 1) * lon + (j + 1) % lon, ab = (i + 1) * lon + j;
                CelImpactKit.blobVertex(c, p, a, r, g, b, u[a], row);
                CelImpactKit.blobVertex(c, p, aR, r, g, b, u[aR], row);
                CelImpactKit.blobVertex(c, p, abR, r, g, b, u[abR], row);
                CelImpactKit.blobVertex(c, p, ab, r, g, b, u[ab], row);
            }
        }
        // navy outline hull
        float t = c.outline;
        float wrow = CelImpactKit.rowV(R_WHITE);
        // The same channels as NAVY.
        int or = 0x1C, og = 0x2C, ob = 0x6A;
        for (int i = 0; i < lat; i++) {
            for (int j = 0; j < lon; j++) {
                int a = i * lon + j, aR = i * lon + (j + 1) % lon;
                int abR = (i + 1) * lon + (j + 1) % lon, ab = (i + 1) * lon + j;
                // Hull corners go in the reverse order of the body (a, ab, abR, aR against a, aR,
                // abR, ab).
                CelImpactKit.hullVertex(c, p, n, a, t, or, og, ob, wrow);
                CelImpactKit.hullVertex(c, p, n, ab, t, or, og, ob, wrow);
                CelImpactKit.hullVertex(c, p, n, abR, t, or, og, ob, wrow);
                CelImpactKit.hullVertex(c, p, n, aR, t, or, og, ob, wrow);
            }
        }
    }

    // ───────────────────── shared flat geometry ─────────────────────

    /**
     * A camera-facing blade from {@code start} to {@code reach} along dir,
     * full width at the base and pointed at the tip. White blades sit slightly
     * toward the camera so they draw over the others.
     */
    private static void drawRay(CelImpactKit.Ctx c, double cx, double cy, double cz, double[] dir,
            double start, double reach, double half, int rgb) {
        // Base and tip are start and reach along the direction from the given origin; a negative
        // start puts the base behind that origin.
        double bx = cx + dir[0] * start, by = cy + dir[1] * start, bz = cz + dir[2] * start;
        double tx = cx + dir[0] * reach, ty = cy + dir[1] * reach, tz = cz + dir[2] * reach;
        // The view vector is taken at the blade's midpoint, so long blades turn to the camera as a
        // whole.
        double[] f = CelImpactKit.toward(c, (bx + tx) * 0.5D, (by + ty) * 0.5D, (bz + tz) * 0.5D);
        // width axis = dir × view
        double sx = dir[1] * f[2] - dir[2] * f[1];
        double sy = dir[2] * f[0] - dir[0] * f[2];
        double sz = dir[0] * f[1] - dir[1] * f[0];
        double len = Math.sqrt(sx * sx + sy * sy + sz * sz);
        // A blade pointing straight along the view vector has no usable width axis and is skipped.
        if (len < 1.0e-4D) return;
        sx *= half / len;
        sy *= half / len;
        sz *= half / len;
        // Only colours exactly equal to WHITE are lifted 0.015 along the view vector; STREAK_WHITE
        // is not.
        double lift = rgb == WHITE ? 0.015D : 0.0D;
        bx += f[0] * lift;
        by += f[1] * lift;
        bz += f[2] * lift;
        tx += f[0] * lift;
        ty += f[1] * lift;
        tz += f[2] * lift;
        // Both tip corners are the same point, so the quad draws as a triangle with its full width
        // at the base.
        CelImpactKit.flatQuad(c, bx + sx, by + sy, bz + sz, tx, ty, tz, tx, ty, tz,
                bx - sx, by - sy, bz - sz, rgb);
    }

    /**
     * A camera-facing star with jittered points: first an enlarged rim pass
     * pushed slightly back, then the body.
     */
    private static void drawStarburst(CelImpactKit.Ctx c, double x, double y, double z, double outer,
            double inner, int points, int rgb, int rim, int seed) {
        // The star lies in the plane perpendicular to the view vector toward its centre.
        double[] f = CelImpactKit.toward(c, x, y, z);
        double[][] frame = basis(f);
        // The seed sets a fixed rotation of the star.
        double turn = seed * 0.19D;
        for (int pass = 0; pass < 2; pass++) {
            // The rim pass is enlarged by 1.4 × outline / outer, at least 5%; outer 4.65 with
            // outline 0.1 gives 1.03, raised to 1.05. It is also pushed 0.03 along the view vector
            // and drawn first, so the body covers all but its edge.
            double grow = pass == 0 ? 1.0D + Math.max(0.05D, c.outline / Math.max(0.01D, outer) * 1.4D) : 1.0D;
            double push = pass == 0 ? -0.03D : 0.0D;
            int colour = pass == 0 ? rim : rgb;
            double ox = x + f[0] * push, oy = y + f[1] * push, oz = z + f[2] * push;
            // 2 × points triangles around the centre, alternating between a jittered outer tip and
            // the inner radius.
            for (int i = 0; i < points * 2; i++) {
                double a0 = turn + Math.PI * i / points;
                double a1 = turn + Math.PI * (i + 1) / points;
                // A tip's jitter is keyed by its index, so the two triangles meeting at that tip
                // agree on its radius.
                double r0 = (i % 2 == 0 ? outer * (0.85D + 0.3D * CelImpactKit.hash01(seed, i, 131)) : inner) * grow;
                double r1 = ((i + 1) % 2 == 0 ? outer * (0.85D + 0.3D * CelImpactKit.hash01(seed, i + 1, 131)) : inner)
                        * grow;
                double[] p0 = onPlane(ox, oy, oz, frame, Math.cos(a0) * r0, Math.sin(a0) * r0);
                double[] p1 = onPlane(ox, oy, oz, frame, Math.cos(a1) * r1, Math.sin(a1) * r1);
                // A fan triangle from the centre, made from a quad whose last two corners are the
                // same point.
                CelImpactKit.flatQuad(c, ox, oy, oz, p0[0], p0[1], p0[2], p1[0], p1[1], p1[2],
                        p1[0], p1[1], p1[2], colour);
            }
        }
    }

    /** A flat horizontal disc at height y. */
    private static void drawFlatDisc(CelImpactKit.Ctx c, double y, double radius, int rgb) {
        int segs = RING_SEGMENTS[c.tier];
        for (int i = 0; i < segs; i++) {
            double b0 = Math.PI * 2.0D * i / segs, b1 = Math.PI * 2.0D * (i + 1) / segs;
            // Triangle fan around the entity origin at the given height, with RING_SEGMENTS
            // slices.
            CelImpactKit.flatQuad(c, 0.0D, y, 0.0D, Math.cos(b0) * radius, y, Math.sin(b0) * radius,
                    Math.cos(b1) * radius, y, Math.sin(b1) * radius,
                    Math.cos(b1) * radius, y, Math.sin(b1) * radius, rgb);
        }
    }

    /** A flat horizontal annulus strip, inner→outer. */
    private static void drawFlatRing(CelImpactKit.Ctx c, double y, double radius,
            double half, int rgb) {
        if (half <= 0.0D) return;
        int segs = RING_SEGMENTS[c.tier];
        // The inner radius is clamped at 0, so a band wider than its radius becomes a full disc.
        double ia = Math.max(0.0D, radius - half), oa = radius + half;
        for (int i = 0; i < segs; i++) {
            double b0 = Math.PI * 2.0D * i / segs, b1 = Math.PI * 2.0D * (i + 1) / segs;
            double x0 = Math.cos(b0), z0 = Math.sin(b0), x1 = Math.cos(b1), z1 = Math.sin(b1);
            CelImpactKit.flatQuad(c, x0 * ia, y, z0 * ia, x0 * oa, y, z0 * oa, x1 * oa, y, z1 * oa,
                    x1 * ia, y, z1 * ia, rgb);
        }
    }

    /** An orthonormal frame perpendicular to d (the helper axis is switched
     *  when d is near vertical so the cross product is never degenerate). */
    private static double[][] basis(double[] d) {
        // Near-vertical directions use the x axis as the helper, avoiding a near-zero cross
        // product; d = (0, 1, 0) gives u = (0, 0, −1) and v = (−1, 0, 0).
        double[] pick = Math.abs(d[1]) > 0.92D ? new double[] {1, 0, 0} : new double[] {0, 1, 0};
        double[] u = CelImpactKit.norm(d[1] * pick[2] - d[2] * pick[1],
                d[2] * pick[0] - d[0] * pick[2], d[0] * pick[1] - d[1] * pick[0]);
        // v = d × u is perpendicular to both d and u, and both results are normalised.
        double[] v = CelImpactKit.norm(d[1] * u[2] - d[2] * u[1],
                d[2] * u[0] - d[0] * u[2], d[0] * u[1] - d[1] * u[0]);
        return new double[][] {u, v};
    }

    /** The point at (u, v) in the plane spanned by the frame, around the origin given. */
    private static double[] onPlane(double ox, double oy, double oz, double[][] f, double u, double v) {
        return new double[] {ox + f[0][0] * u + f[1][0] * v,
                oy + f[0][1] * u + f[1][1] * v, oz + f[0][2] * u + f[1][2] * v};
    }
}
