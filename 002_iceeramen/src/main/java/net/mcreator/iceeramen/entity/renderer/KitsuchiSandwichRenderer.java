/*
 * Draws a client-side effect entity as two seeded rock half-domes that rise out of the ground,
 * close, flash for one tick and sink again, together with ground cracks, dust billows and flying
 * rubble. drawSandwich is the single entry point. On first sight of an entity it builds a Cache,
 * held in a weak map, from the entity id and axes; the Cache holds both Half shapes with their
 * carved marks and a fixed plan of puffs, chunks and cracks. Each frame it picks a quality tier,
 * positions the halves through Cache.place and then streams quads into four render types. Shell
 * tessellations are rebuilt only when the tier changes, and dust lobes only when the tick or the
 * tier changes.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.mcreator.iceeramen.systems.jutsu.GroundBurstProfile;
import net.mcreator.iceeramen.systems.jutsu.JutsuVisualBudget;
import net.mcreator.iceeramen.systems.jutsu.KitsuchiSandwich;
import net.mcreator.iceeramen.systems.jutsu.KitsuchiSandwichMath;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.IRenderTypeBuffer;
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
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ModelRegistryEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.client.registry.RenderingRegistry;

/**
 * Renders the Kitsuchi sandwich: two rock half-domes that rise out of the
 * ground, close together, then sink back under it, with ground cracks, dust
 * billows and flying rubble around them.
 */
@OnlyIn(Dist.CLIENT)
public final class KitsuchiSandwichRenderer {
    /**
     * Never instantiated; everything is reached through the static members and the nested classes.
     */
    private KitsuchiSandwichRenderer() {
    }

    // ===================================================================== textures

    private static final String DIR = "textures/entity/kitsuchi_sandwich/";
    /**
     * All four textures share one folder in the iceeramen namespace. ROCK doubles as the entity
     * texture that Render reports, while the draw code binds each texture through its own render
     * type.
     */
    static final ResourceLocation ROCK = new ResourceLocation(
            "iceeramen", DIR + "rock.png");
    static final ResourceLocation MARKS = new ResourceLocation(
            "iceeramen", DIR + "marks.png");
    static final ResourceLocation BANDS = new ResourceLocation(
            "iceeramen", DIR + "bands.png");
    static final ResourceLocation KIT = new ResourceLocation(
            "iceeramen", DIR + "kit_ramp.png");

    /** Lit stone of the dome shells. */
    private static final RenderType ROCK_TYPE = SandwichTypes.rock(ROCK);
    /** Alpha-cutout carved crest, seam and crack strokes, over the stone. */
    private static final RenderType MARKS_TYPE = SandwichTypes.marks(MARKS);
    /** Shading bands multiplied over the hull. */
    private static final RenderType BANDS_TYPE = SandwichTypes.bands(BANDS);
    /** The shared impact-kit ramp (flash, dust, rubble). */
    private static final RenderType KIT_TYPE =
            CelImpactKit.ImpactTypes.solid("iceeramen_sandwich_kit", KIT);

    // ===================================================================== geometry

    /** Half superellipsoid in the half's local frame (|x| <= A, y in [0, H],
     *  z in [0, D]; exponent E). */
    static final double HALF_PI = Math.PI / 2.0;
    /**
     * Shape.at spans x within plus or minus A, y from 0 to H and z from 0 to D. Because E is below
     * 1, the powered sines and cosines push the cross-section toward a rounded box rather than an
     * ellipse.
     */
    static final double A = 3.0, H = 4.5, D = 2.8, E = 0.8;
    /**
     * The skirt ring is placed at y = -SKIRT, and Shell starts its v coordinate at the same value,
     * so the skirt's texture distance matches its real drop below the equator.
     */
    static final double SKIRT = 1.6;           // skirt depth below the equator
    /**
     * A half is lowered by (1 - rise) * SINK. At rise 0 it drops 4.95 blocks, which is more than H
     * = 4.5, so even the top of a fully lowered dome sits 0.45 below ground level.
     */
    static final double SINK = 4.95;           // depth of a fully lowered half

    /** Blocks per texture repeat. */
    static final float TILE = 8.0F;

    /** Shell resolutions {shellRows, shellCols, flatCols} per quality tier. */
    static final int[][] SHELL_RES = {{10, 20, 8}, {7, 14, 5}, {5, 10, 3}};

    // seam band + crack geometry (in world blocks)
    static final double CREST_SIZE = 2.0;      // crest patch size
    /**
     * buildMarks walks inward from each end of a row, in small theta steps, until this much
     * surface distance is covered, and places the seam there.
     */
    static final double SEAM_INSET = 0.42;     // seam distance in from each end
    /**
     * ribbon spreads half of this width to each side of the path: 0.13 per side in the middle, cut
     * to 0.078 at the two tapered end rows.
     */
    static final double SEAM_WIDTH = 0.26;     // band width
    /**
     * Crack ribbons get 0.075 per side in the middle and 0.045 at their ends.
     */
    static final double CRACK_WIDTH = 0.15;
    /**
     * Patch.set pushes each mark position outward along the surface normal by this amount, while
     * the stored normal stays the unlifted one.
     */
    static final double MARK_LIFT = 0.03;      // marks lifted off the hull along its normals

    /**
     * The hull quads carry these as vertex colour, so they darken whatever texture they sample.
     * drawFlash reuses them so the outline stays dark even during the flash tick.
     */
    static final int HULL_R = 0x1e, HULL_G = 0x28, HULL_B = 0x28;  // outline hull colour

    // colour of the flash frame
    static final int FLASH = 0x00EFECDF;

    // ================================================================== entity handler

    public static final class ModelRegisterHandler {
        /**
         * Binds the sandwich entity type to Render. The method only runs if an instance of this
         * class is registered on the bus that fires ModelRegistryEvent.
         */
        @SubscribeEvent
        @OnlyIn(Dist.CLIENT)
        public void registerModels(ModelRegistryEvent event) {
            RenderingRegistry.registerEntityRenderingHandler(
                    KitsuchiSandwich.SANDWICH, Render::new);
        }
    }

    /**
     * Thin adapter that turns the entity callbacks into drawSandwich calls. It has no per-entity
     * state; that lives in CACHE.
     */
    private static final class Render extends EntityRenderer<KitsuchiSandwich.SandwichEntity> {
        private Render(EntityRendererManager manager) {
            super(manager);
            this.field_76989_e = 0.0F; // no shadow
        }

        @Override
        public void func_225623_a_(KitsuchiSandwich.SandwichEntity entity, float entityYaw,
                                   float partialTicks, MatrixStack stack, IRenderTypeBuffer buffers, int packedLight) {
            // Adding partialTicks to the integer tick field gives the fractional age that the
            // whole timeline is keyed on; drawSandwich floors it again where it needs whole ticks.
            drawSandwich(entity, entity.field_70173_aa + partialTicks, stack, buffers, packedLight);
            super.func_225623_a_(entity, entityYaw, partialTicks, stack, buffers, packedLight);
        }

        @Override
        public ResourceLocation func_110775_a(KitsuchiSandwich.SandwichEntity entity) {
            // Only reported as the entity texture; each render type below binds its own texture.
            return ROCK;
        }

        @Override
        public boolean func_225626_a_(KitsuchiSandwich.SandwichEntity entity, ClippingHelper camera,
                                      double x, double y, double z) {
            // always drawn: domes, dust and rubble reach far beyond the entity's bounds
            return true;
        }
    }

    // ========================================================= caches & paint space

    private static final Map<KitsuchiSandwich.SandwichEntity, Cache> CACHE = new WeakHashMap<>();

    /**
     * Runs once per entity per frame. Everything it draws is expressed relative to the entity
     * origin that the matrix stack is already translated to.
     */
    static void drawSandwich(KitsuchiSandwich.SandwichEntity entity, float age, MatrixStack stack,
                             IRenderTypeBuffer buffers, int light) {
        // The timeline lasts 74 ticks: hasCracks stops at 74, and the latest chunk sinkEnd is 74,
        // so nothing is left to draw at or after that age.
        if (age < 0.0F || age >= 74.0F) {
            return;
        }
        // Built lazily on the first draw. The weak keys let an entry drop once the entity object
        // is no longer referenced anywhere else, so the map does not keep dead effects alive.
        Cache cache = CACHE.get(entity);
        if (cache == null) {
            cache = new Cache(entity);
            CACHE.put(entity, cache);
        }

        Vector3d cam = Minecraft.func_71410_x().field_71460_t.func_215316_n().func_216785_c();
        // camera is the camera position relative to the entity, which is the space every vertex
        // here is built in. shade, Half's inside test and the lobe skipping all compare against
        // this value.
        Vector3d camera = cam.func_178788_d(entity.func_213303_ch());
        double camDist = camera.func_72433_c();
        // Distance sets a base tier: under 24 blocks gives 0, under 48 gives 1, and anything
        // further gives 2. For example, 30 blocks gives 1.
        int byDistance = camDist < 24.0 ? 0 : camDist < 48.0 ? 1 : 2;
        // The budget tier can only coarsen the result, never refine it. The clamp keeps the value
        // a valid index into SHELL_RES and the lobe resolution table; for example, distance 10
        // with budget tier 2 gives 2.
        int tier = Math.min(2, Math.max(byDistance, JutsuVisualBudget.qualityTier()));
        // Whole-tick events such as the flash tick, crack growth, mark reveal, jitter and lobe
        // rebuilds key off this floor of age, while rubble motion uses the fractional age.
        int t = MathHelper.func_76141_d(age);

        Matrix4f matrix = stack.func_227866_c_().func_227870_a_();
        Matrix3f normals = stack.func_227866_c_().func_227872_b_();
        // The same outline width is scaled by 1.6 to give the hull push-out distance for the
        // domes, and is passed unscaled to the kit context for dust and rubble.
        float outline = CelImpactKit.outlineFor(camDist);

        // ---- ground cracks
        if (cache.hasCracks(t)) {
            // Cracks go to the shared decal type, which is requested before any dome geometry.
            IVertexBuilder decal = buffers.getBuffer(CelImpactKit.DECAL);
            cache.drawGroundCracks(decal, matrix, t);
        }

        // ---- the two halves: stone, marks, shading bands
        double rise = KitsuchiSandwichMath.visualRise(age);
        // Below 0.005 the halves count as buried, and none of their geometry is placed or drawn.
        // Dust, cracks and rubble are still handled further down.
        boolean domes = rise > 0.005;
        // Tick 34 is the slam. For that whole tick the stone, marks and bands are replaced by a
        // flat-coloured copy of the same shells.
        boolean flashNow = t == 34;
        if (domes) {
            // place must run before any Half draw call in the same frame, because it fills the
            // world-space arrays, the origin and the cameraInside flag that those calls read.
            cache.place(age, t, rise, tier, camera, outline * 1.6F);
        }
        if (domes && !flashNow) {
            // Each layer loops over both halves before moving to the next buffer, so each render
            // type is requested once per layer and not once per half.
            IVertexBuilder rock = buffers.getBuffer(ROCK_TYPE);
            for (Half half : cache.halves) {
                half.drawStone(rock, matrix, normals, light);
            }
            IVertexBuilder marks = buffers.getBuffer(MARKS_TYPE);
            for (Half half : cache.halves) {
                half.drawMarks(marks, matrix, normals, light, t);
            }
            IVertexBuilder bands = buffers.getBuffer(BANDS_TYPE);
            for (Half half : cache.halves) {
                half.drawBands(bands, matrix);
            }
        }

        // ---- flash frame, dust and rubble on the kit ramp
        CelImpactKit.Ctx c = new CelImpactKit.Ctx(matrix, camera, tier, outline,
                CelImpactKit.lightTint(light));
        // The context's builder is set here, before drawFlash, drawDust and drawRubble, because
        // all three write through it.
        c.b = buffers.getBuffer(KIT_TYPE);
        if (domes && flashNow) {
            for (Half half : cache.halves) {
                half.drawFlash(c);
            }
        }
        cache.drawDust(c, t);
        // Rubble is dropped entirely at the coarsest tier.
        if (tier < 2) {
            cache.drawRubble(c, age, t);
        }
    }

    // ===================================================================== primitives

    /** Power that keeps the sign of negative bases. */
    static double spow(double v, double e) {
        // Keeps odd symmetry under fractional exponents: spow(-0.5, 2) is -0.25. Math.pow with a
        // negative base and a non-integer exponent would give NaN.
        return v < 0.0 ? -Math.pow(-v, e) : Math.pow(v, e);
    }

    /** One half's seeded surface: a superellipsoid quarter with small bumps. */
    static final class Shape {
        /**
         * Four phase offsets for the bump terms in at. Each is a full turn (four quarter turns)
         * scaled by hash01 of the seed, so different seeds shift the bumps around the dome.
         */
        final double p1, p2, p3, p4;

        Shape(int seed) {
            p1 = HALF_PI * 4.0 * CelImpactKit.hash01(seed, 1, 701);
            p2 = HALF_PI * 4.0 * CelImpactKit.hash01(seed, 2, 701);
            p3 = HALF_PI * 4.0 * CelImpactKit.hash01(seed, 3, 701);
            p4 = HALF_PI * 4.0 * CelImpactKit.hash01(seed, 4, 701);
        }

        /** Position in the half frame. theta runs from -pi/2 (the -x end) over 0
         *  (the middle of the curved side) to +pi/2 (the +x end); phi is the
         *  latitude from the equator (0) to the top (pi/2). */
        double[] at(double theta, double phi) {
            // c falls to 0 at the top (phi = pi/2), which pinches x and z to the axis there.
            double c = spow(Math.cos(phi), E);
            double ct = Math.cos(theta);
            double st = Math.sin(theta);
            // b2 = |sin theta|^6 is close to 0 over the middle of the curved side and rises to 1
            // at the ends; at theta = pi/4 it is about 0.125. This confines the third bump term
            // mostly to the two ends.
            double b2 = Math.pow(Math.abs(st), 6.0);
            // The bump factors add at most 0.034 + 0.016 + 0.030 = 0.08, so mod stays between 0.92
            // and 1.08. It scales x and z only.
            double mod = 1.0
                    + 0.034 * Math.sin(3.0 * theta + p1) * Math.cos(1.6 * phi + p2)
                    + 0.016 * Math.sin(7.0 * theta + 3.0 * phi + p3)
                    + 0.030 * b2 * Math.sin(9.0 * phi + p4);
            // At the extreme ends z is forced to exactly 0. The end columns then lie on the flat
            // face at z = 0, which Shell builds from those same columns.
            double z = Math.abs(theta) >= 1.5707963257948965 ? 0.0
                    : D * c * spow(Math.max(0.0, ct), E) * mod;
            // y depends on phi alone, so every row of constant phi is a level ring at one height.
            // Shell and the seam walk both rely on this.
            return new double[]{A * c * spow(st, E) * mod,
                    H * spow(Math.sin(phi), E),
                    z};
        }

        /** Surface normal from finite differences, turned outward by the
         *  ellipsoid radial test. */
        double[] normal(double theta, double phi) {
            // At the pole the surface pinches to a point and the finite differences collapse, so
            // the normal is returned as straight up.
            if (phi >= 1.5706963267948966) {
                return new double[]{0, 1, 0};
            }
            // The neighbouring samples are clamped to the parameter domain. At the ends and at the
            // equator this becomes a one-sided difference, which is still a usable tangent.
            final double he = 0.001;
            double[] tm = at(Math.max(-HALF_PI, theta - he), phi);
            double[] tp = at(Math.min(HALF_PI, theta + he), phi);
            double[] pm = at(theta, Math.max(0.0, phi - he));
            double[] pq = at(theta, Math.min(HALF_PI, phi + he));
            double tx = tp[0] - tm[0], ty = tp[1] - tm[1], tz = tp[2] - tm[2];
            double qx = pq[0] - pm[0], qy = pq[1] - pm[1], qz = pq[2] - pm[2];
            // The normal is the cross product of the theta tangent and the phi tangent. Its sign
            // depends on the parameter direction, which the dot test below corrects.
            double nx = ty * qz - tz * qy;
            double ny = tz * qx - tx * qz;
            double nz = tx * qy - ty * qx;
            double len = Math.sqrt(nx * nx + ny * ny + nz * nz);
            // A degenerate tangent pair, where the two tangents give a zero cross product, falls
            // back to straight up rather than dividing by zero.
            if (len < 1e-12) {
                return new double[]{0, 1, 0};
            }
            double[] p = at(theta, phi);
            // This is the dot product with the gradient of the enclosing ellipsoid (x/A², y/H²,
            // z/D²). A negative result means the cross product points inward, so both
            // normalisation and flipping are folded into s.
            double dot = nx * p[0] / (A * A) + ny * p[1] / (H * H) + nz * p[2] / (D * D);
            double s = dot < 0.0 ? -1.0 / len : 1.0 / len;
            return new double[]{nx * s, ny * s, nz * s};
        }

        /** Surface length of a horizontal row between two thetas. */
        double rowLength(double thetaFrom, double thetaTo, double phi) {
            // Sums 24 straight chords, so the result slightly underestimates the true arc length.
            // The seam walk uses it only as a threshold test.
            int segs = 24;
            double length = 0.0;
            double[] prev = at(thetaFrom, phi);
            for (int i = 1; i <= segs; i++) {
                double[] p = at(thetaFrom + (thetaTo - thetaFrom) * i / segs, phi);
                length += dist(p, prev);
                prev = p;
            }
            return length;
        }
    }

    /**
     * Tessellated half in local space: the curved skin (a skirt ring below the
     * equator plus the dome rows) and the flat face closing it at z = 0. The
     * {@code ch}/{@code fh} arrays hold the directions the outline hull is pushed
     * along.
     */
    static final class Shell {
        /**
         * Curved arrays are laid out ring by ring: column j of ring r sits at index r*(cols+1)+j,
         * with three floats per vertex for positions and directions and two for UVs. The flat
         * arrays use the same layout with flat+1 columns per ring.
         */
        final int rows;
        final int cols;
        final int flat;
        final int rings;
        final float[] cp;
        final float[] cn;
        final float[] ch;
        final float[] cuv;
        final float[] fp;
        final float[] fh;
        final float[] fuv;
        /**
         * Chosen once per tessellation so that quad() emits the skin and the flat face with the
         * winding that matches their outward normals.
         */
        final boolean curvedCcw;
        final boolean flatCcw;

        Shell(Shape shape, int rows, int cols, int flat, float uOff, float vOff) {
            this.rows = rows;
            this.cols = cols;
            this.flat = flat;
            // Ring 0 is the skirt and ring 1 is the equator, because both take phi = 0 below. The
            // remaining rows step up to the pole, which is why there are rows + 2 rings.
            rings = rows + 2;
            int cw = cols + 1;
            int count = rings * cw;
            cp = new float[count * 3];
            cn = new float[count * 3];
            ch = new float[count * 3];
            cuv = new float[count * 2];
            for (int r = 0; r < rings; r++) {
                // For rows = 10, ring 6 gets phi = pi/2 * 5/10 = pi/4, and ring 11 reaches the
                // pole.
                double phi = HALF_PI * Math.max(0, r - 1) / rows;
                for (int j = 0; j < cw; j++) {
                    // Columns sweep theta from -pi/2 to +pi/2. Columns 0 and cols are the two ends
                    // where the curved skin meets the flat face.
                    double theta = -HALF_PI + Math.PI * j / cols;
                    double[] p = shape.at(theta, phi);
                    double[] n = shape.normal(theta, phi);
                    if (r == 0) {
                        // skirt ring: dropped below the equator, horizontal normal
                        p[1] = -SKIRT;
                        double l = Math.sqrt(n[0] * n[0] + n[2] * n[2]);
                        // The skirt normal is the dome normal flattened to horizontal. If that is
                        // nearly vertical, it falls back to local +z.
                        n = l < 1e-06 ? new double[]{0.0, 0.0, 1.0} : new double[]{n[0] / l, 0.0, n[2] / l};
                    }
                    int k = (r * cw + j) * 3;
                    for (int a = 0; a < 3; a++) {
                        cp[k + a] = (float) p[a];
                        cn[k + a] = (float) n[a];
                        ch[k + a] = (float) n[a];
                    }
                    if (j == 0 || j == cols) {
                        // edge vertices also push the hull back past the flat face
                        double[] m = CelImpactKit.norm(n[0], n[1], n[2] - 1.0);
                        ch[k] = (float) m[0];
                        ch[k + 1] = (float) m[1];
                        ch[k + 2] = (float) m[2];
                    }
                }
            }
            // UVs from surface distance, measured from the centre column and the equator
            int centre = cols / 2;
            // u accumulates chord lengths along each ring, outward from the centre column in both
            // directions, so texture density follows surface distance instead of angle.
            float[] u = new float[count];
            float[] v = new float[count];
            for (int r = 0; r < rings; r++) {
                for (int j = centre + 1; j < cw; j++) {
                    u[r * cw + j] = u[r * cw + j - 1] + gap(cp, r * cw + j, r * cw + j - 1);
                }
                for (int j = centre - 1; j >= 0; j--) {
                    u[r * cw + j] = u[r * cw + j + 1] - gap(cp, r * cw + j, r * cw + j + 1);
                }
            }
            // Ring 1 keeps v = 0 and ring 0 gets -SKIRT. Ring 0 shares ring 1's x and z and lies
            // exactly SKIRT lower, so that value equals the real chord between them; higher rings
            // add their own chords.
            for (int j = 0; j < cw; j++) {
                v[j] = (float) -SKIRT;
                for (int r = 2; r < rings; r++) {
                    v[r * cw + j] = v[(r - 1) * cw + j] + gap(cp, r * cw + j, (r - 1) * cw + j);
                }
            }
            // Dividing by TILE gives one texture repeat per 8 blocks of surface. v is negated so
            // the texture's upward direction follows the surface upward, and the per-half offsets
            // keep the two halves from showing the same texels.
            for (int i = 0; i < count; i++) {
                cuv[i * 2] = uOff + u[i] / TILE;
                cuv[i * 2 + 1] = vOff - v[i] / TILE;
            }
            // Each flat-face row spans straight from the ring's first column to its last at z = 0,
            // split into flat equal steps.
            int fw = flat + 1;
            int fcount = rings * fw;
            fp = new float[fcount * 3];
            fh = new float[fcount * 3];
            fuv = new float[fcount * 2];
            for (int r = 0; r < rings; r++) {
                int left = r * cw * 3;
                int right = (r * cw + cols) * 3;
                for (int k = 0; k < fw; k++) {
                    float f = (float) k / flat;
                    int o = (r * fw + k) * 3;
                    fp[o] = cp[left] + (cp[right] - cp[left]) * f;
                    fp[o + 1] = cp[left + 1] + (cp[right + 1] - cp[left + 1]) * f;
                    fp[o + 2] = 0.0F;
                    // Interior flat vertices push their hull straight back along -z. The two end
                    // vertices copy the curved skin's hull direction, so both hulls meet along the
                    // same edge.
                    if (k != 0 && k != flat) {
                        fh[o + 2] = -1.0F;
                    } else {
                        int src = k == 0 ? left : right;
                        fh[o] = ch[src];
                        fh[o + 1] = ch[src + 1];
                        fh[o + 2] = ch[src + 2];
                    }
                    // The flat face is textured planarly from its x and y, with fixed offsets
                    // added to the per-half ones.
                    fuv[(r * fw + k) * 2] = uOff + 0.37F + fp[o] / TILE;
                    fuv[(r * fw + k) * 2 + 1] = vOff + 0.21F - fp[o + 1] / TILE;
                }
            }
            // Winding is tested on the quad at the centre column between rings 2 and 3, against
            // that vertex's outward normal. This needs at least two dome rows, which every
            // SHELL_RES tier provides.
            curvedCcw = ccw(cp, 2 * cw + centre, 2 * cw + centre + 1, 3 * cw + centre + 1,
                    cn[(2 * cw + centre) * 3], cn[(2 * cw + centre) * 3 + 1], cn[(2 * cw + centre) * 3 + 2]);
            // The flat winding is tested on the first quad between flat rings 1 and 2, against the
            // flat face's outward direction, which is local -z.
            flatCcw = ccw(fp, fw, fw + 1, 2 * fw + 1, 0.0F, 0.0F, -1.0F);
        }

        /**
         * Straight-line distance between two vertices of a packed position array, used as the
         * surface step when building UVs.
         */
        private float gap(float[] p, int a, int b) {
            float dx = p[a * 3] - p[b * 3];
            float dy = p[a * 3 + 1] - p[b * 3 + 1];
            float dz = p[a * 3 + 2] - p[b * 3 + 2];
            return MathHelper.func_76129_c(dx * dx + dy * dy + dz * dz);
        }

        /**
         * Curved vertex count, which place uses to size its world-space arrays.
         */
        int curvedCount() {
            return rings * (cols + 1);
        }

        /**
         * Flat-face vertex count, which place uses to size its flat world-space arrays.
         */
        int flatCount() {
            return rings * (flat + 1);
        }
    }

    /** Whether triangle a-b-c winds counter-clockwise seen along the given normal. */
    static boolean ccw(float[] p, int a, int b, int c, float nx, float ny, float nz) {
        // Computes the cross product of edges a→b and a→c and tests its dot product with the
        // reference normal. Positive means counter-clockwise when looking down the normal onto the
        // triangle.
        float ux = p[b * 3] - p[a * 3];
        float uy = p[b * 3 + 1] - p[a * 3 + 1];
        float uz = p[b * 3 + 2] - p[a * 3 + 2];
        float vx = p[c * 3] - p[a * 3];
        float vy = p[c * 3 + 1] - p[a * 3 + 1];
        float vz = p[c * 3 + 2] - p[a * 3 + 2];
        return (uy * vz - uz * vy) * nx + (uz * vx - ux * vz) * ny + (ux * vy - uy * vx) * nz > 0.0F;
    }

    /**
     * Straight-line distance between two 3-vectors, used for surface steps in the seam walk, the
     * crest scaling and rowLength.
     */
    static double dist(double[] a, double[] b) {
        double dx = a[0] - b[0];
        double dy = a[1] - b[1];
        double dz = a[2] - b[2];
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** A grid of marks in half-local space. */
    static final class Patch {
        /**
         * Row-major grid of rows*cols vertices. ccw starts true and stays true only if wind() is
         * never called.
         */
        final int rows;
        final int cols;
        final float[] p;
        final float[] n;
        final float[] uv;
        boolean ccw = true;

        Patch(int rows, int cols) {
            this.rows = rows;
            this.cols = cols;
            p = new float[rows * cols * 3];
            n = new float[rows * cols * 3];
            uv = new float[rows * cols * 2];
        }

        /**
         * The position is lifted along the normal, while the normal itself is stored as given.
         * That keeps the marks' lighting the same as the stone's underneath.
         */
        void set(int r, int c, double[] p, double[] n, double lift, float u, float v) {
            int k = (r * cols + c) * 3;
            for (int a = 0; a < 3; a++) {
                this.p[k + a] = (float) (p[a] + n[a] * lift);
                this.n[k + a] = (float) n[a];
            }
            uv[(r * cols + c) * 2] = u;
            uv[(r * cols + c) * 2 + 1] = v;
        }

        void wind() {
            // Winding is sampled at the first column of the middle row against that vertex's
            // normal. It needs at least two rows and two columns.
            int mid = rows / 2 * cols;
            ccw = KitsuchiSandwichRenderer.ccw(p, mid, mid + 1, mid + cols + 1, n[mid * 3], n[mid * 3 + 1],
                    n[mid * 3 + 2]);
        }
    }

    /** A two-column strip of the given width along a path of surface points. */
    static Patch ribbon(Shape shape, double[] theta, double[] phi, double width, float u0, float u1, float v) {
        // Each path point becomes one row with a left and a right vertex. The side direction is
        // the surface normal crossed with the path tangent.
        int count = theta.length;
        Patch patch = new Patch(count, 2);
        for (int k = 0; k < count; k++) {
            double[] p = shape.at(theta[k], phi[k]);
            double[] n = shape.normal(theta[k], phi[k]);
            // The tangent comes from the neighbouring points, which gives a central difference
            // inside the path and a one-sided one at the two ends.
            double[] a = shape.at(theta[Math.max(0, k - 1)], phi[Math.max(0, k - 1)]);
            double[] b = shape.at(theta[Math.min(count - 1, k + 1)], phi[Math.min(count - 1, k + 1)]);
            double tx = b[0] - a[0];
            double ty = b[1] - a[1];
            double tz = b[2] - a[2];
            double[] side = CelImpactKit.norm(n[1] * tz - n[2] * ty, n[2] * tx - n[0] * tz, n[0] * ty - n[1] * tx);
            // the ends taper
            double w = width * 0.5 * (k != 0 && k != count - 1 ? 1.0 : 0.6);
            // Every row shares the same v, and the two columns take u0 and u1, so a ribbon
            // stretches one texture row across its width along its whole length.
            patch.set(k, 0, new double[]{p[0] - side[0] * w, p[1] - side[1] * w, p[2] - side[2] * w}, n,
                    MARK_LIFT, u0, v);
            patch.set(k, 1, new double[]{p[0] + side[0] * w, p[1] + side[1] * w, p[2] + side[2] * w}, n,
                    MARK_LIFT, u1, v);
        }
        patch.wind();
        return patch;
    }

    /** One rock half-dome: its shell, carved marks and per-frame world vertices. */
    static final class Half {
        /**
         * side is -1 or +1 and mirrors the local z axis, so the two halves are reflections of each
         * other across the middle.
         */
        final int side;
        final int seed;
        final Shape shape;
        final float uOff, vOff;
        // local x and z axes in world space
        final double xx, xz, zx, zz;
        /**
         * Tessellation for the current tier, built on demand by shell(tier).
         */
        Shell shell;
        int shellTier = -1;
        final List<Patch> seams = new ArrayList<>();
        final List<Patch> cracks = new ArrayList<>();
        Patch crest;
        /**
         * Set by place. While true, no outline hull is drawn for this half.
         */
        boolean cameraInside;
        /**
         * Scratch array filled by quad() for each cell. The draw methods reuse it and never keep
         * it between cells.
         */
        private final int[] q = new int[4];
        double ox, oy, oz;
        /**
         * World-space copies, recomputed by place: positions, normals, hull positions and band
         * coordinates for the skin (wp, wn, wh, ws), and the matching set for the flat face (fwp,
         * fwh, fws). They only ever grow.
         */
        float[] wp = new float[0];
        float[] wn = new float[0];
        float[] wh = new float[0];
        float[] ws = new float[0];
        float[] fwp = new float[0];
        float[] fwh = new float[0];
        float[] fws = new float[0];

        Half(int side, int seed, Vector3d along, Vector3d across) {
            this.side = side;
            this.seed = seed;
            shape = new Shape(seed);
            uOff = CelImpactKit.hash01(seed, 5, 702);
            vOff = CelImpactKit.hash01(seed, 6, 702);
            // Local z follows the across axis times side, so a half's curved side bulges away from
            // the middle and the flat faces of the two halves look at each other.
            zx = across.field_72450_a * side;
            zz = across.field_72449_c * side;
            // Local x is local z turned a quarter turn in the horizontal plane.
            xx = zz;
            xz = -zx;
            buildMarks(along);
        }

        /**
         * Builds the carved marks once, in the half's local frame. Later jitter and sinking only
         * move the origin they are drawn from.
         */
        private void buildMarks(Vector3d along) {
            // crest patch near the end of the half that faces against the along axis
            double toward = -(xx * along.field_72450_a + xz * along.field_72449_c);
            // The crest sits at theta ±1.02, toward whichever end was chosen. A zero dot product
            // defaults to the +theta end.
            double thetaC = Math.signum(toward == 0.0 ? 1.0 : toward) * 1.02;
            double phiC = 0.42;
            // Despite its name, centre is the surface normal at the crest middle. Only its x and z
            // are used below, to form a horizontal right vector (n_z, -n_x).
            double[] centre = shape.normal(thetaC, phiC);
            double he = 0.001;
            double[] t0 = shape.at(thetaC - he, phiC);
            double[] t1 = shape.at(thetaC + he, phiC);
            double[] f0 = shape.at(thetaC, phiC - he);
            double[] f1 = shape.at(thetaC, phiC + he);
            // These are surface distance per radian in each direction near the crest. Dividing
            // CREST_SIZE by them turns 2 blocks of surface into the matching theta and phi spans.
            double speedT = dist(t0, t1) / (2.0 * he);
            double speedF = dist(f0, f1) / (2.0 * he);
            double rightX = centre[2];
            double rightZ = -centre[0];
            // dirT flips the theta direction when increasing theta runs against the right vector,
            // so the crest texture reads the same way on both mirrored halves.
            double dirT = (t1[0] - t0[0]) * rightX + (t1[2] - t0[2]) * rightZ >= 0.0 ? 1.0 : -1.0;
            int res = 6;
            crest = new Patch(res + 1, res + 1);
            for (int r = 0; r <= res; r++) {
                // tv runs from 0.5 down to -0.5 over the rows and sv from -0.5 to 0.5 over the
                // columns. The UVs therefore fill u 0–0.5 and v 0–1, the half of the marks texture
                // that the ribbons (u 0.5–1) leave free.
                double tv = 0.5 - (double) r / res;
                for (int c = 0; c <= res; c++) {
                    double sv = (double) c / res - 0.5;
                    double theta = thetaC + dirT * sv * CREST_SIZE / speedT;
                    // phi is clamped to the dome so the top rows of the crest cannot wrap past the
                    // pole.
                    double phi = MathHelper.func_151237_a(phiC + tv * CREST_SIZE / speedF, 0.0, HALF_PI);
                    crest.set(r, c, shape.at(theta, phi), shape.normal(theta, phi), MARK_LIFT,
                            (float) (0.5 * (sv + 0.5)), (float) (0.5 - tv));
                }
            }
            crest.wind();
            // one vertical seam near each end, set in from the edge along the surface
            for (int end = -1; end <= 1; end += 2) {
                List<double[]> path = new ArrayList<>();
                // phi climbs in 16 equal steps up to a fixed bound, giving up to 17 seam points.
                int steps = 16;
                for (int k = 0; k <= steps; k++) {
                    double phi = 1.4451326206513049 * k / steps;
                    // The seam stops at the first row whose length from the middle to this end
                    // falls under the fixed limit, because there is no longer room to step in by
                    // the inset.
                    if (shape.rowLength(0.0, end * HALF_PI, phi) < 1.008) {
                        break;
                    }
                    double theta = end * HALF_PI;
                    double run = 0.0;
                    double[] last = shape.at(theta, phi);
                    // Steps inward by 0.004 radians at a time until SEAM_INSET of surface distance
                    // is covered. The walk also stops near the middle, so a short row cannot push
                    // the seam past centre.
                    while (run < SEAM_INSET && Math.abs(theta) > 0.05) {
                        theta -= end * 0.004;
                        double[] p = shape.at(theta, phi);
                        run += dist(p, last);
                        last = p;
                    }
                    path.add(new double[]{theta, phi});
                }
                // A ribbon needs at least three points. If the seam stopped sooner, that end gets
                // no seam, so seams may hold fewer than two patches.
                if (path.size() >= 3) {
                    double[] thetas = new double[path.size()];
                    double[] phis = new double[path.size()];
                    for (int k = 0; k < thetas.length; k++) {
                        thetas[k] = path.get(k)[0];
                        phis[k] = path.get(k)[1];
                    }
                    // Seams and cracks sample different texture rows (v 0.125 and 0.375) of the
                    // same u range.
                    seams.add(ribbon(shape, thetas, phis, SEAM_WIDTH, 0.5F, 1.0F, 0.125F));
                }
            }
            // five seeded cracks wandering down the dome
            for (int i = 0; i < 5; i++) {
                int segments = 6;
                double[] thetas = new double[segments + 1];
                double[] phis = new double[segments + 1];
                // Starts land within plus or minus 1.3 radians of theta and between 0.85 and 1.35
                // of phi.
                thetas[0] = (CelImpactKit.hash01(seed, i, 731) - 0.5) * 2.6;
                phis[0] = 0.85 + 0.5 * CelImpactKit.hash01(seed, i, 732);
                for (int k = 1; k <= segments; k++) {
                    // Each of the six steps wanders up to ±0.25 in theta, clamped inside the ends,
                    // and drops phi by 0.13 to 0.23, floored at the equator. The total drop of
                    // 0.78 to 1.38 can carry a crack all the way to the base.
                    thetas[k] = MathHelper.func_151237_a(thetas[k - 1]
                            + (CelImpactKit.hash01(seed, i * 16 + k, 733) - 0.5) * 0.5, -1.4907963267948965,
                            1.4907963267948965);
                    phis[k] = Math.max(0.0, phis[k - 1] - 0.13 - 0.1 * CelImpactKit.hash01(seed, i * 16 + k, 734));
                }
                cracks.add(ribbon(shape, thetas, phis, CRACK_WIDTH, 0.5F, 1.0F, 0.375F));
            }
        }

        /**
         * Rebuilt only when the tier changes. The per-half UV offsets are passed in again, so the
         * texture stays put across tier switches.
         */
        Shell shell(int tier) {
            if (shell == null || shellTier != tier) {
                int[] res = SHELL_RES[tier];
                shell = new Shell(shape, res[0], res[1], res[2], uOff, vOff);
                shellTier = tier;
            }
            return shell;
        }

        double[] world(double[] local, double inner, double sink) {
            // Maps a local point into the entity frame with the origin pushed inner along local z
            // and lowered by sink, without jitter. The Cache builders use it for fixed plan
            // positions.
            return new double[]{zx * inner + xx * local[0] + zx * local[2], local[1] - sink,
                    zz * inner + xz * local[0] + zz * local[2]};
        }

        double[] worldDirection(double[] local) {
            // Rotates a local direction into the entity frame; y is unchanged and there is no
            // translation.
            return new double[]{xx * local[0] + zx * local[2], local[1], xz * local[0] + zz * local[2]};
        }

        /**
         * Positions this half for the current frame and refills every world-space array from the
         * tier's shell. The draw methods of this half depend on it being called first.
         */
        void place(double inner, double sink, double jx, double jz, int tier, Vector3d camera, float hull) {
            Shell s = shell(tier);
            // The origin is the inner offset along local z plus jitter jx along local x and jz
            // along local z, lowered by sink.
            ox = zx * inner + xx * jx + zx * jz;
            oy = -sink;
            oz = zz * inner + xz * jx + zz * jz;
            int count = s.curvedCount();
            int fcount = s.flatCount();
            // Arrays are reallocated only when the tier's vertex count exceeds what they hold.
            // Switching to a coarser tier reuses the larger arrays, and the draw loops read only
            // the leading part.
            if (wp.length < count * 3) {
                wp = new float[count * 3];
                wn = new float[count * 3];
                wh = new float[count * 3];
                ws = new float[count];
            }
            if (fwp.length < fcount * 3) {
                fwp = new float[fcount * 3];
                fwh = new float[fcount * 3];
                fws = new float[fcount];
            }
            // The flat face's outward normal in world space is local -z, so its y component is 0.
            float flatNx = (float) -zx;
            float flatNz = (float) -zz;
            // camera inside a slightly grown superellipsoid around the half: no outline hulls
            double rx = camera.field_72450_a - ox;
            double ry = camera.field_72448_b - oy;
            double rz = camera.field_72449_c - oz;
            double localZ = rx * zx + rz * zz;
            // The camera is scaled into a rounded box whose fixed extents are a little larger than
            // A, H and D, each widened further by the hull width. Exponent 2.5 sets the box's
            // roundness.
            double lx = Math.abs(rx * xx + rz * xz) / (3.24 + hull);
            double ly = Math.max(0.0, ry) / (4.68 + hull);
            double lz = Math.max(0.0, localZ) / (3.024 + hull);
            double p = 2.5;
            // Small negative local z and height are allowed so that standing just behind the flat
            // face or just below the origin still counts as inside.
            cameraInside = localZ > -(hull + 0.2) && ry > -1.6
                    && Math.pow(lx, p) + Math.pow(ly, p) + Math.pow(lz, p) <= 1.0;
            for (int v = 0; v < count; v++) {
                int k = v * 3;
                toWorld(s.cp, k, wp);
                toDirection(s.cn, k, wn);
                toDirection(s.ch, k, wh);
                // A hull vertex is the world position pushed along its hull direction by hull
                // blocks.
                wh[k] = wp[k] + wh[k] * hull;
                wh[k + 1] = wp[k + 1] + wh[k + 1] * hull;
                wh[k + 2] = wp[k + 2] + wh[k + 2] * hull;
                // The band coordinate is computed per vertex from the world normal and the camera,
                // then stored for drawBands.
                ws[v] = shade(wp, k, wn[k], wn[k + 1], wn[k + 2], camera);
            }
            for (int v = 0; v < fcount; v++) {
                int k = v * 3;
                toWorld(s.fp, k, fwp);
                toDirection(s.fh, k, fwh);
                fwh[k] = fwp[k] + fwh[k] * hull;
                fwh[k + 1] = fwp[k + 1] + fwh[k + 1] * hull;
                fwh[k + 2] = fwp[k + 2] + fwh[k + 2] * hull;
                fws[v] = shade(fwp, k, flatNx, 0.0F, flatNz, camera);
            }
        }

        /**
         * Rotates and translates a packed local position into out at the same offset k, using the
         * origin set by place.
         */
        private void toWorld(float[] local, int k, float[] out) {
            float x = local[k];
            float z = local[k + 2];
            out[k] = (float) (ox + xx * x + zx * z);
            out[k + 1] = (float) (oy + local[k + 1]);
            out[k + 2] = (float) (oz + xz * x + zz * z);
        }

        /**
         * Rotation only. A horizontal rotation keeps the length, so unit directions stay unit.
         */
        private void toDirection(float[] local, int k, float[] out) {
            float x = local[k];
            float z = local[k + 2];
            out[k] = (float) (xx * x + zx * z);
            out[k + 1] = local[k + 1];
            out[k + 2] = (float) (xz * x + zz * z);
        }

        /** Stone skin and flat face, each with a reversed dark outline hull. */
        void drawStone(IVertexBuilder b, Matrix4f m, Matrix3f nm, int light) {
            Shell s = shell;
            int cw = s.cols + 1;
            for (int r = 0; r < s.rings - 1; r++) {
                for (int j = 0; j < s.cols; j++) {
                    int a = r * cw + j;
                    int[] q = quad(this.q, s.curvedCcw, a, cw);
                    for (int v : q) {
                        stoneVertex(b, m, nm, wp, wn, s.cuv, v, 255, 255, 255, light);
                    }
                    if (!cameraInside) {
                        for (int i = 3; i >= 0; i--) {
                            stoneVertex(b, m, nm, wh, wn, s.cuv, q[i], HULL_R, HULL_G, HULL_B, light);
                        }
                    }
                }
            }
            int fw = s.flat + 1;
            float nx = (float) -zx;
            float nz = (float) -zz;
            for (int r = 0; r < s.rings - 1; r++) {
                for (int k = 0; k < s.flat; k++) {
                    int a = r * fw + k;
                    int[] q = quad(this.q, s.flatCcw, a, fw);
                    for (int v : q) {
                        flatVertex(b, m, nm, fwp, s.fuv, v, 255, 255, 255, light, nx, nz);
                    }
                    if (!cameraInside) {
                        for (int i = 3; i >= 0; i--) {
                            flatVertex(b, m, nm, fwh, s.fuv, q[i], HULL_R, HULL_G, HULL_B, light, nx, nz);
                        }
                    }
                }
            }
        }

        /**
         * No hull and no normals here. Each vertex samples the band texture at u = ws, its shade
         * value, on the middle row v = 0.5, which is then multiplied over the stone.
         */
        void drawBands(IVertexBuilder b, Matrix4f m) {
            Shell s = shell;
            int cw = s.cols + 1;
            for (int r = 0; r < s.rings - 1; r++) {
                for (int j = 0; j < s.cols; j++) {
                    int a = r * cw + j;
                    int[] q = quad(this.q, s.curvedCcw, a, cw);
                    for (int v : q) {
                        b.func_227888_a_(m, wp[v * 3], wp[v * 3 + 1], wp[v * 3 + 2]).func_225586_a_(255, 255, 255, 255)
                                .func_225583_a_(ws[v], 0.5F).func_181675_d();
                    }
                }
            }
            int fw = s.flat + 1;
            for (int r = 0; r < s.rings - 1; r++) {
                for (int k = 0; k < s.flat; k++) {
                    int a = r * fw + k;
                    int[] q = quad(this.q, s.flatCcw, a, fw);
                    for (int v : q) {
                        b.func_227888_a_(m, fwp[v * 3], fwp[v * 3 + 1], fwp[v * 3 + 2])
                                .func_225586_a_(255, 255, 255, 255).func_225583_a_(fws[v], 0.5F).func_181675_d();
                    }
                }
            }
        }

        /**
         * Reuses the placed skin and hull arrays with one flat colour. Every vertex samples the
         * kit ramp at u 0.5 on the row that rowV(3) returns.
         */
        void drawFlash(CelImpactKit.Ctx c) {
            Shell s = shell;
            float v = CelImpactKit.rowV(3);
            // Splits FLASH into its red, green and blue bytes for the vertex colour.
            int fr = FLASH >> 16 & 0xFF;
            int fg = FLASH >> 8 & 0xFF;
            int fb = FLASH & 0xFF;
            int cw = s.cols + 1;
            for (int r = 0; r < s.rings - 1; r++) {
                for (int j = 0; j < s.cols; j++) {
                    int a = r * cw + j;
                    int[] q = quad(this.q, s.curvedCcw, a, cw);
                    for (int i : q) {
                        c.b.func_227888_a_(c.m, wp[i * 3], wp[i * 3 + 1], wp[i * 3 + 2]).func_225586_a_(fr, fg, fb, 255)
                                .func_225583_a_(0.5F, v).func_181675_d();
                    }
                    if (!cameraInside) {
                        for (int i = 3; i >= 0; i--) {
                            c.b.func_227888_a_(c.m, wh[q[i] * 3], wh[q[i] * 3 + 1], wh[q[i] * 3 + 2])
                                    .func_225586_a_(HULL_R, HULL_G, HULL_B, 255).func_225583_a_(0.5F, v)
                                    .func_181675_d();
                        }
                    }
                }
            }
            int fw = s.flat + 1;
            for (int r = 0; r < s.rings - 1; r++) {
                for (int k = 0; k < s.flat; k++) {
                    int a = r * fw + k;
                    int[] q = quad(this.q, s.flatCcw, a, fw);
                    for (int i : q) {
                        c.b.func_227888_a_(c.m, fwp[i * 3], fwp[i * 3 + 1], fwp[i * 3 + 2])
                                .func_225586_a_(fr, fg, fb, 255).func_225583_a_(0.5F, v).func_181675_d();
                    }
                    if (!cameraInside) {
                        for (int i = 3; i >= 0; i--) {
                            c.b.func_227888_a_(c.m, fwh[q[i] * 3], fwh[q[i] * 3 + 1], fwh[q[i] * 3 + 2])
                                    .func_225586_a_(HULL_R, HULL_G, HULL_B, 255).func_225583_a_(0.5F, v)
                                    .func_181675_d();
                        }
                    }
                }
            }
        }

        /** Crest and seams always; the cracks grow in from tick 44 and vanish at 62. */
        void drawMarks(IVertexBuilder b, Matrix4f m, Matrix3f nm, int light, int t) {
            drawPatch(b, m, nm, light, crest, crest.rows);
            for (Patch seam : seams) {
                drawPatch(b, m, nm, light, seam, seam.rows);
            }
            // Cracks appear from tick 44 and vanish at tick 62.
            int since = t - 44;
            if (since >= 0 && t < 62) {
                for (int i = 0; i < cracks.size(); i++) {
                    Patch crack = cracks.get(i);
                    // The number of rows shown grows by two every two ticks. Odd-numbered cracks
                    // lead by one tick: at since = 1, an even crack shows 3 rows and an odd one 5.
                    // Cracks have 7 rows, so all are complete once since + (i & 1) reaches 4.
                    int shown = Math.min(crack.rows, 2 + 2 * ((since + (i & 1)) / 2) + 1);
                    drawPatch(b, m, nm, light, crack, shown);
                }
            }
        }

        /**
         * Draws only the first rows rows of the patch, and each mark is transformed into the world
         * inline. Because it uses the current origin, marks follow the half's jitter and sink
         * exactly.
         */
        private void drawPatch(IVertexBuilder b, Matrix4f m, Matrix3f nm, int light, Patch patch, int rows) {
            int cols = patch.cols;
            for (int r = 0; r < rows - 1; r++) {
                for (int c = 0; c < cols - 1; c++) {
                    int a = r * cols + c;
                    int[] q = quad(this.q, patch.ccw, a, cols);
                    for (int v : q) {
                        int k = v * 3;
                        float x = patch.p[k];
                        float z = patch.p[k + 2];
                        float nx = patch.n[k];
                        float nz = patch.n[k + 2];
                        b.func_227888_a_(m, (float) (ox + xx * x + zx * z), (float) (oy + patch.p[k + 1]),
                                (float) (oz + xz * x + zz * z)).func_225586_a_(255, 255, 255, 255)
                                .func_225583_a_(patch.uv[v * 2], patch.uv[v * 2 + 1])
                                .func_227891_b_(OverlayTexture.field_229196_a_).func_227886_a_(light)
                                .func_227887_a_(nm, (float) (xx * nx + zx * nz), patch.n[k + 1],
                                        (float) (xz * nx + zz * nz)).func_181675_d();
                    }
                }
            }
        }
    }

    /** The four corner indices of a grid quad, in the given winding. */
    static int[] quad(int[] q, boolean ccw, int a, int w) {
        q[0] = a;
        q[1] = ccw ? a + 1 : a + w;
        q[2] = a + w + 1;
        q[3] = ccw ? a + w : a + 1;
        return q;
    }

    /**
     * One lit vertex from packed arrays, with colour, UV, overlay, light and normal written in the
     * order the builder chain lists them.
     */
    static void stoneVertex(IVertexBuilder b, Matrix4f m, Matrix3f nm, float[] p, float[] n, float[] uv, int v, int r,
                            int g, int bl, int light) {
        int k = v * 3;
        b.func_227888_a_(m, p[k], p[k + 1], p[k + 2]).func_225586_a_(r, g, bl, 255)
                .func_225583_a_(uv[v * 2], uv[v * 2 + 1]).func_227891_b_(OverlayTexture.field_229196_a_)
                .func_227886_a_(light).func_227887_a_(nm, n[k], n[k + 1], n[k + 2]).func_181675_d();
    }

    /**
     * Like stoneVertex, except that the normal is the fixed horizontal (nx, 0, nz) for the whole
     * flat face.
     */
    static void flatVertex(IVertexBuilder b, Matrix4f m, Matrix3f nm, float[] p, float[] uv, int v, int r, int g,
                           int bl, int light, float nx, float nz) {
        int k = v * 3;
        b.func_227888_a_(m, p[k], p[k + 1], p[k + 2]).func_225586_a_(r, g, bl, 255)
                .func_225583_a_(uv[v * 2], uv[v * 2 + 1]).func_227891_b_(OverlayTexture.field_229196_a_)
                .func_227886_a_(light).func_227887_a_(nm, nx, 0.0F, nz).func_181675_d();
    }

    /** Band texture coordinate from a fixed light, facing the camera, and darkening near the ground. */
    static float shade(float[] p, int k, float nx, float ny, float nz, Vector3d camera) {
        // The shade mixes a fixed light direction, how much the surface faces the camera, and a
        // darkening within 1.1 blocks of the bottom. For an upward normal at y = 2 seen from
        // straight above, facing = 1, light = 0.96 and foot = 0, so s = 0.68 * 0.96 + 0.22 + 0.07
        // ≈ 0.94.
        double vx = camera.field_72450_a - p[k];
        double vy = camera.field_72448_b - p[k + 1];
        double vz = camera.field_72449_c - p[k + 2];
        // Clamping the distance to at least 0.0001 avoids dividing by zero when the camera sits on
        // the vertex.
        double inverse = 1.0 / Math.max(0.0001, Math.sqrt(vx * vx + vy * vy + vz * vz));
        double facing = Math.max(0.0, (nx * vx + ny * vy + nz * vz) * inverse);
        double light = 0.5 + 0.5 * (nx * -0.24 + ny * 0.92 + nz * 0.31);
        double foot = 0.26 * MathHelper.func_151237_a(1.0 - p[k + 1] / 1.1, 0.0, 1.0);
        double s = 0.68 * light + 0.22 * facing + 0.07 - foot;
        // The clamp keeps the coordinate inside the band texture's span, even at its extremes.
        return (float) MathHelper.func_151237_a(s, 0.004, 0.996);
    }

    /** One ground crack as a tapering strip of decal quads. */
    static void groundCrack(IVertexBuilder decal, Matrix4f m, Crack crack, float grow, int alpha) {
        // Draws four segments, each turned from the crack heading by up to ±0.45 radians. Its
        // width tapers from full at the start to a quarter at the tip; the end of segment 0 is
        // 0.8125 of full width.
        int segs = 4;
        // y = 0.02 sets the crack just above ground level.
        double x0 = crack.x, z0 = crack.z, y = 0.02;
        double step = crack.length * grow / segs;
        for (int s = 0; s < segs; s++) {
            double ang = crack.heading
                    + (CelImpactKit.hash01(crack.seed, s, 421) - 0.5) * 0.9;
            double x1 = x0 + Math.cos(ang) * step;
            double z1 = z0 + Math.sin(ang) * step;
            double nx = -(z1 - z0);
            double nz = x1 - x0;
            double nl = Math.sqrt(nx * nx + nz * nz);
            // A zero-length step has no perpendicular, so it is skipped.
            if (nl < 1e-6) {
                continue;
            }
            nx /= nl;
            nz /= nl;
            double w = crack.width * (1.0 - 0.75 * s / segs);
            double w2 = crack.width * (1.0 - 0.75 * (s + 1) / segs);
            CelImpactKit.decalQuad(decal, m,
                    x0 - nx * w, y, z0 - nz * w, x0 + nx * w, y, z0 + nz * w,
                    x1 + nx * w2, y, z1 + nz * w2, x1 - nx * w2, y, z1 - nz * w2,
                    0x2e261e, alpha);
            x0 = x1;
            z0 = z1;
        }
    }

    /** Render types of the dome shells, their marks and their shading bands. */
    private static final class SandwichTypes extends RenderType {
        /**
         * The blend factors DST_COLOR and ZERO make the output the source colour times the colour
         * already drawn. The clear step disables blending and restores the default blend function.
         */
        private static final TransparencyState MULTIPLY = new TransparencyState(
                "iceeramen_sandwich_multiply",
                () -> {
                    RenderSystem.enableBlend();
                    RenderSystem.blendFunc(
                            GlStateManager.SourceFactor.DST_COLOR,
                            GlStateManager.DestFactor.ZERO);
                },
                () -> {
                    RenderSystem.disableBlend();
                    RenderSystem.defaultBlendFunc();
                });

        private SandwichTypes(String name, VertexFormat format, int drawMode,
                              int bufferSize, boolean useDelegate, boolean needsSorting,
                              Runnable setup, Runnable clear) {
            super(name, format, drawMode, bufferSize, useDelegate, needsSorting, setup, clear);
        }

        /** Opaque, lit stone. */
        static RenderType rock(ResourceLocation texture) {
            // Draw mode 7 takes four-vertex groups, which is what quad() and the vertex helpers
            // emit per cell.
            return func_228633_a_("iceeramen_sandwich_rock",
                    DefaultVertexFormats.field_227849_i_, 7, 262144, false, false,
                    RenderType.State.func_228694_a_()
                            .func_228724_a_(new TextureState(texture, false, false))
                            .func_228726_a_(field_228510_b_)
                            .func_228716_a_(field_228533_y_)
                            .func_228713_a_(field_228517_i_)
                            .func_228714_a_(field_228534_z_)
                            .func_228719_a_(field_228528_t_)
                            .func_228722_a_(field_228531_w_)
                            .func_228727_a_(field_228495_E_)
                            .func_228728_a_(false));
        }

        /** Carved strokes with a half-alpha cutout, over the stone. */
        static RenderType marks(ResourceLocation texture) {
            // Same set-up as rock, except for a 0.5 alpha cutoff, a smaller buffer and one
            // different state field.
            return func_228633_a_("iceeramen_sandwich_marks",
                    DefaultVertexFormats.field_227849_i_, 7, 65536, false, false,
                    RenderType.State.func_228694_a_()
                            .func_228724_a_(new TextureState(texture, false, false))
                            .func_228726_a_(field_228510_b_)
                            .func_228716_a_(field_228533_y_)
                            .func_228713_a_(new AlphaState(0.5F))
                            .func_228714_a_(field_228534_z_)
                            .func_228719_a_(field_228528_t_)
                            .func_228722_a_(field_228531_w_)
                            .func_228727_a_(field_228496_F_)
                            .func_228728_a_(false));
        }

        /** Shading bands multiplied onto what is already drawn. */
        static RenderType bands(ResourceLocation texture) {
            // Uses a different vertex format from the other two; drawBands writes only position,
            // colour and texture per vertex.
            return func_228633_a_("iceeramen_sandwich_bands",
                    DefaultVertexFormats.field_227851_o_, 7, 131072, false, false,
                    RenderType.State.func_228694_a_()
                            .func_228724_a_(new TextureState(texture, false, false))
                            .func_228726_a_(MULTIPLY)
                            .func_228716_a_(field_228533_y_)
                            .func_228713_a_(field_228517_i_)
                            .func_228714_a_(field_228534_z_)
                            .func_228715_a_(field_228494_D_)
                            .func_228719_a_(field_228529_u_)
                            .func_228722_a_(field_228531_w_)
                            .func_228717_a_(field_228501_K_)
                            .func_228727_a_(field_228496_F_)
                            .func_228728_a_(false));
        }
    }

    // =================================================================== the effect plan

    /** One dust billow. */
    static final class Puff {
        /**
         * start is the first tick, and hold the base number of ticks before shrinking. index both
         * staggers the hold and seeds the radius jitter. The dx/dy/dz drift is scaled by layer
         * growth, and squash flattens the blob. With minTier 0 the puff shows at every tier;
         * otherwise it is dropped at that tier and any coarser one.
         */
        int start;
        int hold;
        int layer;
        int index;
        double x, y, z;
        double dx, dy, dz;
        double radius;
        double squash;
        int minTier;
    }

    /** One rock chunk. */
    static final class Chunk {
        /**
         * start is the first tick, position and velocity feed the rubble profile, and sinkStart to
         * sinkEnd is the window over which the chunk shrinks to nothing.
         */
        int start;
        double x, y, z;
        double vx, vy, vz;
        float size;
        int seed;
        int sinkStart;
        int sinkEnd;
    }

    /** One ground crack. */
    static final class Crack {
        /**
         * start is the first tick, fade the tick at which its alpha starts stepping down, and
         * heading the base angle in radians in the x–z plane.
         */
        int start;
        int fade;
        double x, z;
        double heading;
        double length;
        double width;
        int seed;
    }

    /**
     * Everything the sandwich draws, derived once from the entity id and its
     * along/across axes, so it stays the same from frame to frame.
     */
    static final class Cache {
        /**
         * The two halves are index 0 (side -1) and index 1 (side +1). The three plan lists are
         * filled only in the constructor, while lobes is rebuilt as needed.
         */
        final Half[] halves = new Half[2];
        final List<Puff> puffs = new ArrayList<>();
        final List<Chunk> chunks = new ArrayList<>();
        final List<Crack> cracks = new ArrayList<>();
        final List<CelImpactKit.Lobe> lobes = new ArrayList<>();
        final int seed;
        final double ax, az, cx, cz;   // world along / across unit vectors
        // lobes are rebuilt only when the tick or the tier changes
        int lobeTick = Integer.MIN_VALUE;
        int lobeTier = -1;

        Cache(KitsuchiSandwich.SandwichEntity entity) {
            // The seed is derived from the entity id, so every client builds the same plan for the
            // same entity. The two halves get seed * 31 - 1 and seed * 31 + 1.
            seed = entity.func_145782_y() * 7919 + 211;
            Vector3d along = entity.along();
            Vector3d across = entity.across();
            ax = along.field_72450_a;
            az = along.field_72449_c;
            cx = across.field_72450_a;
            cz = across.field_72449_c;
            halves[0] = new Half(-1, seed * 31 - 1, along, across);
            halves[1] = new Half(1, seed * 31 + 1, along, across);
            // The builders read halves, so the halves must be created first.
            buildRise();
            buildSlam();
            buildCrumble();
        }

        /**
         * The rise: dust, rock chunks and ground cracks where the halves break
         * out of the ground.
         */
        private void buildRise() {
            // Rim positions are taken with the halves set 3.5 blocks out from the middle; that
            // fixed inner offset is used for the whole rise plan.
            double floor = 3.5;
            // Puff indices run on through both halves. The rise uses 2 * (9 + 4 + 2) = 30 of them,
            // and the slam and crumble start at 100 and 200, so no two puffs share an index.
            int pi = 0;
            for (Half half : halves) {
                int s = half.seed;
                // (a) low billows along the base rim, pushed out a little more at the ends
                for (int i = 0; i < 9; i++) {
                    // Nine slots spread over theta ±1.62, each jittered by up to a quarter slot
                    // and clamped to the ends. With no jitter, slot 0 lands at -1.62 + 3.24 *
                    // 0.5/9 = -1.44.
                    double theta = MathHelper.func_151237_a(
                            -1.62 + 3.24 * (i + 0.5 + (CelImpactKit.hash01(s, i, 741) - 0.5) * 0.5) / 9.0,
                            -HALF_PI, HALF_PI);
                    double size = 0.4 + 0.24 * CelImpactKit.hash01(s, i, 742);
                    double[] surface = half.world(half.shape.at(theta, 0.0), floor, 0.0);
                    double[] depth = level(half.worldDirection(half.shape.normal(theta, 0.0)));
                    // The first and last billow sit 0.35 further out than the rest.
                    double reach = 0.15 + size * 0.5 + ((i == 0 || i == 8) ? 0.35 : 0.0);
                    Puff puff = puff(0, 14, 0, pi++,
                            surface[0] + depth[0] * reach, 0.2 + size * 0.42,
                            surface[2] + depth[2] * reach, size, 0.75);
                    puff.dx = depth[0] * 0.25;
                    puff.dz = depth[2] * 0.25;
                    // Odd-numbered billows show only at tier 0.
                    if (i % 2 == 1) {
                        puff.minTier = 1;
                    }
                }
                // (b) higher billows drifting up from the rim
                for (int i = 0; i < 4; i++) {
                    double theta = (CelImpactKit.hash01(s, i, 743) - 0.5) * 2.6;
                    double size = 0.34 + 0.2 * CelImpactKit.hash01(s, i, 744);
                    double[] surface = half.world(half.shape.at(theta, 0.0), floor, 0.0);
                    double[] depth = level(half.worldDirection(half.shape.normal(theta, 0.0)));
                    double reach = 0.1 + size * 0.6;
                    Puff puff = puff(0, 12, 1, pi++,
                            surface[0] + depth[0] * reach, 0.75 + 0.5 * CelImpactKit.hash01(s, i, 745),
                            surface[2] + depth[2] * reach, size, 1.0);
                    puff.dy = 0.25;
                    // These upper billows are dropped at tier 2 only.
                    puff.minTier = 2;
                }
                // (c) small billows at the base of the flat face
                for (int i = 0; i < 2; i++) {
                    // Local z -0.35 places these billows just behind the flat face, in the space
                    // between the halves.
                    double[] surface = half.world(new double[]{
                            (i == 0 ? -1.0 : 1.0) * A * (0.45 + 0.2 * CelImpactKit.hash01(s, i, 746)),
                            0.0, -0.35}, floor, 0.0);
                    puff(0, 12, 0, pi++,
                            surface[0], 0.22, surface[2], 0.3 + 0.1 * CelImpactKit.hash01(s, i, 747), 0.8)
                            .minTier = 1;
                }
                // (d) rock chunks thrown off the rim as the stone rises
                for (int i = 0; i < 6; i++) {
                    double theta = -1.5 + 3.0 * (i + 0.5) / 6.0
                            + (CelImpactKit.hash01(s, i, 751) - 0.5) * 0.3;
                    double[] surface = half.world(half.shape.at(theta, 0.0), floor, 0.0);
                    double[] depth = level(half.worldDirection(half.shape.normal(theta, 0.0)));
                    double spd = 0.035 + 0.05 * CelImpactKit.hash01(s, i, 752);
                    // Start ticks cycle 1, 2, 3, so the chunks leave the rim in three waves.
                    Chunk chunk = chunk(1 + i % 3,
                            surface[0] + depth[0] * 0.15, 0.15, surface[2] + depth[2] * 0.15,
                            depth[0] * spd, 0.16 + 0.12 * CelImpactKit.hash01(s, i, 753),
                            depth[2] * spd, (float) (0.36 + 0.36 * CelImpactKit.hash01(s, i, 754)),
                            s * 13 + i);
                    chunk.sinkStart = 52;
                    chunk.sinkEnd = 62;
                }
                // (e) ground cracks running out from the rim
                for (int i = 0; i < 8; i++) {
                    double theta = -1.45 + 2.9 * (i + 0.5) / 8.0
                            + (CelImpactKit.hash01(s, i, 761) - 0.5) * 0.25;
                    double[] surface = half.world(half.shape.at(theta, 0.0), floor, 0.0);
                    double[] depth = level(half.worldDirection(half.shape.normal(theta, 0.0)));
                    crack(0, 30,
                            surface[0], surface[2],
                            Math.atan2(depth[2], depth[0]) + (CelImpactKit.hash01(s, i, 762) - 0.5) * 0.6,
                            1.1 + 1.3 * CelImpactKit.hash01(s, i, 763),
                            0.05 + 0.04 * CelImpactKit.hash01(s, i, 764), s * 17 + i);
                }
                for (int i = 0; i < 3; i++) {
                    double[] surface = half.world(new double[]{
                            A * (CelImpactKit.hash01(s, i, 765) - 0.5) * 1.4, 0.0, 0.0}, floor, 0.0);
                    // cracks from the flat face, heading toward the middle
                    double heading = Math.atan2(-half.zz, -half.zx)
                            + (CelImpactKit.hash01(s, i, 766) - 0.5) * 1.1;
                    crack(0, 30,
                            surface[0], surface[2], heading,
                            0.7 + 0.8 * CelImpactKit.hash01(s, i, 767), 0.04, s * 19 + i);
                }
            }
        }

        /**
         * The slam at tick 34: dust racing out along the closing axis, chunks
         * kicked out at both ends and from the top, a low dust ring and radial
         * ground cracks.
         */
        private void buildSlam() {
            // Slam puffs and cracks start at t0 = 34, the same tick as the flash.
            int t0 = 34;
            int s = seed + 3;
            int pi = 100;
            for (int side = -1; side <= 1; side += 2) {
                // billows racing out along the axis at both ends
                for (int i = 0; i < 4; i++) {
                    // The four billows sit 3.15, 3.53, 3.91 and 4.29 blocks out along the axis on
                    // each side, and drift faster the further out they start.
                    double run = side * (3.15 + 0.38 * i);
                    double drift = (CelImpactKit.hash01(s, pi, 771) - 0.5) * 0.9;
                    double size = 0.4 + 0.1 * i + 0.12 * CelImpactKit.hash01(s, pi, 772);
                    // pi is the puff's index and its hash key, and it is incremented in the call.
                    // The pi - 1 inside the arguments is evaluated after the increment and so
                    // points back to this puff.
                    Puff puff = puff(t0, 8, i / 2, pi++,
                            ax * run + cx * drift, 0.3 + 0.22 * i
                                    + 0.2 * CelImpactKit.hash01(s, pi - 1, 773),
                            az * run + cz * drift, size, 0.9);
                    puff.dx = ax * side * (0.6 + 0.45 * i);
                    puff.dz = az * side * (0.6 + 0.45 * i);
                    puff.dy = 0.15 * i;
                    if (i == 3) {
                        puff.minTier = 1;
                    }
                }
                // chunks thrown out along the axis
                for (int i = 0; i < 3; i++) {
                    double run = side * 3.2;
                    // The hash keys side * 10 + i run from -10 to -8 and from 10 to 12, distinct
                    // for each side and each chunk.
                    double drift = (CelImpactKit.hash01(s, side * 10 + i, 774) - 0.5) * 1.2;
                    double spd = 0.1 + 0.1 * CelImpactKit.hash01(s, side * 10 + i, 775);
                    double raking = (CelImpactKit.hash01(s, side * 10 + i, 776) - 0.5) * 0.12;
                    Chunk chunk = chunk(t0,
                            ax * run + cx * drift,
                            0.4 + 0.8 * CelImpactKit.hash01(s, side * 10 + i, 777),
                            az * run + cz * drift,
                            ax * side * spd + cx * raking,
                            0.22 + 0.15 * CelImpactKit.hash01(s, side * 10 + i, 778),
                            az * side * spd + cz * raking,
                            (float) (0.28 + 0.26 * CelImpactKit.hash01(s, side * 10 + i, 779)),
                            s * 23 + side * 7 + i);
                    chunk.sinkStart = t0 + 26;
                    chunk.sinkEnd = t0 + 38;
                }
            }
            // burst on top where the halves meet
            for (int i = 0; i < 3; i++) {
                double drift = (CelImpactKit.hash01(s, pi, 781) - 0.5) * 1.6;
                // These three start at y 4.55, just above the dome height H = 4.5, and rise at 0.6
                // per unit of growth.
                Puff puff = puff(t0, 7, 1, pi++, ax * drift, 4.55,
                        az * drift, 0.36 + 0.16 * CelImpactKit.hash01(s, pi - 1, 782), 1.0);
                puff.dy = 0.6;
                if (i == 2) {
                    puff.minTier = 1;
                }
            }
            for (int i = 0; i < 2; i++) {
                double sideways = i == 0 ? -0.14 : 0.14;
                Chunk chunk = chunk(t0, 0, 4.5, 0,
                        cx * sideways + ax * (CelImpactKit.hash01(s, i, 783) - 0.5) * 0.1,
                        0.28, cz * sideways + az * (CelImpactKit.hash01(s, i, 783) - 0.5) * 0.1,
                        0.32F, s * 29 + i);
                chunk.sinkStart = t0 + 26;
                chunk.sinkEnd = t0 + 38;
            }
            // a ring of 12 low billows around the closed halves, pushed outward
            for (int i = 0; i < 12; i++) {
                // Positions lie on an ellipse with radii A + 0.3 along the axis and D + 0.3 across
                // it. Each billow is pushed outward along its own horizontal direction from the
                // middle.
                double angle = Math.PI * 2.0 * (i + 0.3 * CelImpactKit.hash01(s, pi, 784)) / 12.0;
                double rx = Math.cos(angle) * (A + 0.3);
                double rz = Math.sin(angle) * (D + 0.3);
                double wx = ax * rx + cx * rz;
                double wz = az * rx + cz * rz;
                double[] horiz = CelImpactKit.norm(wx, 0.0, wz);
                Puff puff = puff(t0, 8, 0, pi++, wx, 0.28,
                        wz, 0.38 + 0.16 * CelImpactKit.hash01(s, pi - 1, 785), 0.75);
                puff.dx = horiz[0] * 0.45;
                puff.dz = horiz[2] * 0.45;
                if (i % 2 == 1) {
                    puff.minTier = 1;
                }
            }
            // radial ground cracks from the rim outward
            for (int i = 0; i < 10; i++) {
                double angle = Math.PI * 2.0 * (i + 0.5 * CelImpactKit.hash01(s, i, 786)) / 10.0;
                double rx = Math.cos(angle) * A;
                double rz = Math.sin(angle) * D;
                double wx = ax * rx + cx * rz;
                double wz = az * rx + cz * rz;
                // Slam cracks start at 34 and begin fading at 50, so drawGroundCracks drops them
                // from tick 66.
                crack(t0, t0 + 16, wx, wz, Math.atan2(wz, wx)
                                + (CelImpactKit.hash01(s, i, 787) - 0.5) * 0.5,
                        1.5 + 1.8 * CelImpactKit.hash01(s, i, 788),
                        0.06 + 0.04 * CelImpactKit.hash01(s, i, 789), s * 31 + i);
            }
        }

        /**
         * The crumble from tick 47: a ring of fat dust billows, a higher inner
         * ring, and chunks breaking off the halves as they sink.
         */
        private void buildCrumble() {
            // The crumble starts at t0 = 47.
            int t0 = 47;
            int s = seed + 7;
            int pi = 200;
            // 10 fat billows around the rim, pushed outward
            for (int i = 0; i < 10; i++) {
                double angle = Math.PI * 2.0 * (i + 0.4 * CelImpactKit.hash01(s, pi, 791)) / 10.0;
                double rx = Math.cos(angle) * (A + 0.15);
                double rz = Math.sin(angle) * (D + 0.15);
                double wx = ax * rx + cx * rz;
                double wz = az * rx + cz * rz;
                double[] horiz = CelImpactKit.norm(wx, 0.0, wz);
                double size = 0.52 + 0.24 * CelImpactKit.hash01(s, pi, 792);
                Puff puff = puff(t0, 13, 0, pi++, wx, 0.35 + 0.15 * CelImpactKit.hash01(s, pi - 1, 793),
                        wz, size, 0.8);
                puff.dx = horiz[0] * 0.5;
                puff.dz = horiz[2] * 0.5;
                if (i % 2 == 1) {
                    puff.minTier = 1;
                }
            }
            // a second, higher inner ring
            for (int i = 0; i < 6; i++) {
                double angle = Math.PI * 2.0 * (i + 0.5 * CelImpactKit.hash01(s, pi, 794)) / 6.0;
                double rx = Math.cos(angle) * 3.0 * 0.85;
                double rz = Math.sin(angle) * D * 0.85;
                // The inner ring starts two ticks after the outer one, at tick 49.
                Puff puff = puff(t0 + 2, 9, 1, pi++,
                        ax * rx + cx * rz, 0.8 + 0.3 * CelImpactKit.hash01(s, pi - 1, 795),
                        az * rx + cz * rz, 0.48 + 0.2 * CelImpactKit.hash01(s, pi - 1, 796), 1.0);
                puff.dy = 0.15;
                if (i % 2 == 1) {
                    puff.minTier = 2;
                }
            }
            // chunks breaking off the sinking halves, only where the surface is still above ground
            for (Half half : halves) {
                int hs = half.seed;
                for (int i = 0; i < 7; i++) {
                    double theta = (CelImpactKit.hash01(hs, i, 801) - 0.5) * 2.7;
                    double phi = 0.35 + 0.85 * CelImpactKit.hash01(hs, i, 802);
                    // Spall ticks run 47 to 50, and the surface point is taken at that tick's sink
                    // depth. The point is found with inner 0 and no jitter.
                    int spall = t0 + (i % 4);
                    double sink = (1.0 - KitsuchiSandwichMath.visualRise(spall)) * SINK;
                    double[] surface = half.world(half.shape.at(theta, phi), 0.0, sink);
                    double[] outward = half.worldDirection(half.shape.normal(theta, phi));
                    double[] depth = level(outward);
                    double spd = 0.05 + 0.06 * CelImpactKit.hash01(hs, i, 803);
                    // Points already below 0.3 are skipped, so each half can add fewer than seven
                    // chunks.
                    if (surface[1] < 0.3) {
                        continue;
                    }
                    Chunk chunk = chunk(spall,
                            surface[0] + outward[0] * 0.25, surface[1] + outward[1] * 0.25,
                            surface[2] + outward[2] * 0.25,
                            depth[0] * spd, 0.04 + 0.1 * CelImpactKit.hash01(hs, i, 804), depth[2] * spd,
                            (float) (0.45 + 0.5 * CelImpactKit.hash01(hs, i, 805)), hs * 37 + i);
                    // These chunks outlast the others and shrink from 64 to 74, the end of the
                    // timeline.
                    chunk.sinkStart = 64;
                    chunk.sinkEnd = 74;
                }
            }
        }

        /** Horizontal unit vector of a direction. */
        private double[] level(double[] normal) {
            // Drops the vertical component and renormalises; callers use it as a ground-level
            // outward direction.
            return CelImpactKit.norm(normal[0], 0.0, normal[2]);
        }

        /**
         * Adds the puff to the plan and returns it so callers can set drift and minTier, which
         * otherwise stay 0.
         */
        private Puff puff(int start, int hold, int layer, int index, double x, double y,
                          double z, double radius, double squash) {
            Puff puff = new Puff();
            puff.start = start;
            puff.hold = hold;
            puff.layer = layer;
            puff.index = index;
            puff.x = x;
            puff.y = y;
            puff.z = z;
            puff.radius = radius;
            puff.squash = squash;
            puffs.add(puff);
            return puff;
        }

        /**
         * Adds the chunk to the plan with a default shrink window of 62–74, which most callers
         * overwrite.
         */
        private Chunk chunk(int start, double x, double y, double z, double vx, double vy, double vz,
                            float size, int seed) {
            Chunk chunk = new Chunk();
            chunk.start = start;
            chunk.x = x;
            chunk.y = y;
            chunk.z = z;
            chunk.vx = vx;
            chunk.vy = vy;
            chunk.vz = vz;
            chunk.size = size;
            chunk.seed = seed;
            chunk.sinkStart = 62;
            chunk.sinkEnd = 74;
            chunks.add(chunk);
            return chunk;
        }

        /**
         * Adds the crack to the plan; unlike puff and chunk, there is nothing left for callers to
         * adjust.
         */
        private void crack(int start, int fade, double x, double z, double heading,
                           double length, double width, int seed) {
            Crack crack = new Crack();
            crack.start = start;
            crack.fade = fade;
            crack.x = x;
            crack.z = z;
            crack.heading = heading;
            crack.length = length;
            crack.width = width;
            crack.seed = seed;
            cracks.add(crack);
        }

        // ---------------------------------------------------------------- placement

        /**
         * Positions both halves for this frame: their offset from the middle,
         * how far they are sunk, and a small per-half shake early in the rise
         * and during the crumble.
         */
        void place(float age, int t, double rise, int tier, Vector3d camera, float gap) {
            double offset = KitsuchiSandwichMath.visualOffset(age);
            // The halves sit 0.65 blocks closer to the middle than the offset that the math class
            // reports.
            double inner = offset - 0.65;
            double sink = (1.0 - rise) * SINK;
            // The shake is 0.05 for ticks 0–14, none for ticks 15–45, and 0.04 from tick 46 on.
            double magnitude = t < 15 ? 0.05
                    : (t >= 46 ? 0.04 : 0.0);
            for (Half half : halves) {
                // The hash is keyed on t / 2, so the jitter holds for two ticks at a time.
                // Subtracting 0.5 and doubling centres it on zero, and each half's own seed shakes
                // it independently.
                double jx = magnitude * (CelImpactKit.hash01(half.seed, t / 2, 811) - 0.5) * 2.0;
                double jz = magnitude * (CelImpactKit.hash01(half.seed, t / 2, 812) - 0.5) * 2.0;
                half.place(inner, sink, jx, jz, tier, camera, gap);
            }
        }

        boolean hasCracks(int t) {
            // True from tick 0 to 73 whenever the plan holds any crack; drawGroundCracks still
            // filters cracks one by one.
            return t >= 0
                    && t < 74 && !cracks.isEmpty();
        }

        void drawGroundCracks(IVertexBuilder decal, Matrix4f m, int t) {
            for (Crack crack : cracks) {
                int age = t - crack.start;
                if (age < 0) {
                    continue;
                }
                // A new crack draws at 0.55 of its length on its first tick, 0.85 on the second,
                // and full length after that.
                float grow = age == 0 ? 0.55f : age == 1 ? 0.85f : 1.0f;
                int fadeAge = t - crack.fade;
                // Alpha steps 1, 0.65, 0.35 and 0.15, then the crack is gone 16 ticks after fade.
                // A rise crack (fade 30) at tick 33 draws at alpha (int) (230 * 0.65) = 149 and is
                // gone from tick 46.
                float fade = fadeAge < 0 ? 1.0f : fadeAge < 4 ? 0.65f
                        : fadeAge < 8 ? 0.35f : fadeAge < 16 ? 0.15f : 0.0f;
                if (fade <= 0.0f) {
                    continue;
                }
                groundCrack(decal, m, crack, grow, (int) (230.0f * fade));
            }
        }

        // --------------------------------------------------------------------- dust

        /**
         * The dust billows. Lobes are rebuilt only when the tick or tier
         * changes; a lobe the camera is inside is skipped.
         */
        void drawDust(CelImpactKit.Ctx c, int t) {
            // Lobes depend only on the integer tick and the tier, so frames within the same tick
            // reuse them.
            if (lobeTick != t || lobeTier != c.tier) {
                lobeTick = t;
                lobeTier = c.tier;
                lobes.clear();
                int[] res = CelImpactKit.LOBE_RES[c.tier];
                for (Puff puff : puffs) {
                    // A puff with minTier 1 shows only at tier 0; one with minTier 2 shows at
                    // tiers 0 and 1.
                    if (puff.minTier > 0 && c.tier >= puff.minTier) {
                        continue;
                    }
                    int age = t - puff.start;
                    float scale = billowScale(age, puff.layer, puff.hold, puff.index);
                    if (scale <= 0.01f) {
                        continue;
                    }
                    float grown = GroundBurstProfile.layerGrowth(age, puff.layer);
                    // The radius varies by ±6 percent, with the variation re-seeded every three
                    // ticks of the puff's age.
                    double rx = puff.radius * scale
                            * (0.94 + 0.12 * CelImpactKit.hash01(seed, puff.index, 820 + age / 3));
                    double cx1 = puff.x + puff.dx * grown;
                    // The centre height is never below 0.6 * radius * squash, even when the drift
                    // would take it lower.
                    double cy1 = Math.max(rx * puff.squash * 0.6, puff.y + puff.dy * grown);
                    double cz1 = puff.z + puff.dz * grown;
                    CelImpactKit.Lobe lobe = new CelImpactKit.Lobe();
                    lobe.cx = cx1;
                    lobe.cy = cy1;
                    lobe.cz = cz1;
                    lobe.radius = rx;
                    lobe.low = puff.layer == 0;
                    lobe.blob = CelImpactKit.buildBlob(res[0], res[1],
                            cx1, cy1, cz1, rx, puff.squash, 0.01);
                    lobes.add(lobe);
                }
            }
            for (CelImpactKit.Lobe lobe : lobes) {
                double dx = c.camX - lobe.cx;
                double dy = c.camY - lobe.cy;
                double dz = c.camZ - lobe.cz;
                // Lobes that contain the camera are skipped; the 1.15 factor on the squared radius
                // widens the test by about 7 percent of the radius.
                if (dx * dx + dy * dy + dz * dz < (lobe.radius * lobe.radius) * 1.15) {
                    continue;
                }
                CelImpactKit.drawBlob(c, lobe.blob, lobe.low ? 1 : 0, lobe.low ? 0.04f : 0f, 1f);
            }
        }

        /** Rock chunks flying, tumbling and resting, shrinking away over their sink ticks. */
        void drawRubble(CelImpactKit.Ctx c, float age, int t) {
            // Chunk motion uses the fractional age, while the shrink uses the integer tick.
            for (Chunk chunk : chunks) {
                float ca = age - chunk.start;
                if (ca < 0) {
                    continue;
                }
                float sink = sinkScale(t, chunk.sinkStart, chunk.sinkEnd);
                if (sink <= 0f) {
                    continue;
                }
                double[] d = GroundBurstProfile.chunkPosition(
                        ca, chunk.vx, chunk.vy, chunk.vz, chunk.y);
                boolean resting = GroundBurstProfile.chunkResting(ca, chunk.vy, chunk.y);
                float size = chunk.size * sink;
                // Spin grows with age at a seeded rate between 14 and 34 per unit of age. Once a
                // chunk rests, it gets a fixed seeded angle instead.
                float spin = resting ? 0f : ca * (14f + 20f * CelImpactKit.hash01(chunk.seed, 1, 445));
                // The chunk is raised by 0.3 of its current size.
                CelImpactKit.celRock(c, chunk.x + d[0], d[1] + size * 0.3f, chunk.z + d[2],
                        size,
                        360f * CelImpactKit.hash01(chunk.seed, 2, 446),
                        resting ? 8f + 60f * CelImpactKit.hash01(chunk.seed, 3, 447) : spin,
                        spin * 0.6f + 40f * CelImpactKit.hash01(chunk.seed, 4, 448),
                        chunk.seed);
            }
        }
    }

    /**
     * Billow scale: grows with its layer and swells slightly, holds until a
     * staggered tick, then shrinks in three steps and is gone. 0 before it starts.
     */
    static float billowScale(int age, int layer, int hold, int index) {
        // Returns 0 whenever layer growth has not started.
        float grow = GroundBurstProfile.layerGrowth(age, layer);
        if (grow <= 0f) {
            return 0f;
        }
        // Integer division truncates toward zero, so ages 0–3 get swell 1.0, ages 4–8 get 1.03,
        // ages 9–11 get 1.06, and age 12 on gets 1.09.
        float swell = 1.0f + 0.03f
                * Math.min(3, Math.max(0, (age - 6) / 3 + 1));
        // The hold end is staggered by 0, 3, 6 or 9 ticks from the index, and layer 1 ends one
        // tick earlier. For example, hold 8, layer 0, index 100 gives floorMod(700, 4) = 0, so the
        // hold ends at age 8.
        int holdEnd = hold + Math.floorMod(index * 7 + layer * 3, 4) * 3 - layer;
        if (age < holdEnd) {
            return grow * swell;
        }
        int since = (age - holdEnd) / 2;
        // After the hold the scale drops to 0.8, 0.55 and 0.3, each for two ticks, times swell,
        // and is 0 from the sixth tick on.
        return since >= 3 ? 0f : (0.8f - 0.25f * since) * swell;
    }

    /** Chunk scale: full until the sink start, then stepping down to zero at the end. */
    static float sinkScale(int t, int sinkStart, int sinkEnd) {
        if (t < sinkStart) {
            return 1f;
        }
        if (t >= sinkEnd) {
            return 0f;
        }
        // For the default window 62–74, steps = 6. Ticks 62–63 give 1 - 1/7 ≈ 0.86, ticks 72–73
        // give 1 - 6/7 ≈ 0.14, and tick 74 gives 0.
        int steps = Math.max(1, (sinkEnd - sinkStart) / 2);
        return 1f - ((t - sinkStart) / 2 + 1) / (float) (steps + 1);
    }
}
