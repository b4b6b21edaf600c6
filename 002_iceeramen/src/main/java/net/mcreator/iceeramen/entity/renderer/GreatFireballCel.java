package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.vertex.IVertexBuilder;

import java.util.HashMap;
import java.util.Map;

import net.mcreator.iceeramen.systems.jutsu.GreatFireballVisualTimeline;
import net.mcreator.iceeramen.systems.jutsu.JutsuVisualBudget;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.RenderState;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Shared math, materials, and primitive emitters for the renderer that draws the Great Fireball on
 * the client.
 * <p>The shading is a 3-D cel: every blob is lit and banded by {@link #drawBlob}, outlined by
 * re-drawing its mesh pushed out along the normals ({@link #drawShaded}), and accented by
 * screen-facing shapes. Every colour band lives in one ramp texture, selected per draw by a row.
 */
@OnlyIn(Dist.CLIENT)
final class GreatFireballCel {
    private GreatFireballCel() {
    }

    // =====<Materials>=====

    static final ResourceLocation RAMP = new ResourceLocation("iceeramen",
            "textures/entity/great_fireball/fireball_ramp.png");
    static final RenderType SOLID = CelTypes.solid("iceeramen_great_fireball_cel", RAMP);
    static final RenderType DECAL = CelTypes.decal("iceeramen_great_fireball_scorch", RAMP);

    /**
     * rowV divides by this, so it must equal the number of rows in the ramp texture, and every row
     * index must stay below it.
     */
    static final int ROW_COUNT = 16;
    static final int ROW_ORB = 0;
    static final int ROW_FIRE = 1;
    static final int ROW_FIRE_HOT = 2;
    static final int ROW_FIRE_COOL = 3;
    static final int ROW_SMOKE = 4;
    static final int ROW_SMOKE_LIT = 5;
    static final int ROW_WHITE = 6;
    static final int ROW_TAIL = 7;
    static final int ROW_LAVA_ROCK = 8;
    static final int ROW_STEAM = 9;
    static final int ROW_LAVA_SPLASH = 10;

    static final int SHADE_FLAT = 0;
    static final int SHADE_FIRE = 1;
    static final int SHADE_SMOKE = 2;

    /** Outline colours for fire and smoke bodies. */
    static final int OUTLINE_FIRE = 0x3A0A14;
    static final int OUTLINE_SMOKE = 0x1A1020;
    static final int INVERT_BODY = 0x1C060A;
    static final int WHITE_HOT = 0xFFFDF0;
    static final int PALE_YELLOW = 0xFFF0A8;
    static final int YELLOW = 0xFFC836;
    static final int ORANGE = 0xFF7A1A;
    static final int RED_ORANGE = 0xE2401A;
    static final int FLASH_RIM = 0xFFAA28;
    static final int CHAR = 0x2A1C18;

    /** Light direction used by the cel shade. */
    static final double LX = -0.24;
    static final double LY = 0.92;
    static final double LZ = 0.31;

    // =====<Geometry>=====

    /** Cached unit-sphere directions per (lat, lon) tessellation. */
    private static final Map<Integer, float[]> DIRECTIONS = new HashMap<>();

    private static final int TONGUE_STEPS = 9;

    /**
     * One deformed blob: the sphere mesh ({@link #buildBlob}) carrying baked per-vertex position and
     * normal.
     *
     * <p>Positions include the lumps and the grounded squash. Normals are recomputed from the mesh by
     * central differences, and set straight up or down at the poles.
     */
    static final class Blob {
        final int lat;
        final int lon;
        final float[] p;
        final float[] n;
        final float[] dirs;

        Blob(int lat, int lon, float[] p, float[] n, float[] dirs) {
            this.lat = lat;
            this.lon = lon;
            this.p = p;
            this.n = n;
            this.dirs = dirs;
        }

        int count() {
            // Matches the layout built by directions: lat + 1 rows of lon vertices.
            return (lat + 1) * lon;
        }
    }

    /** Builds, or returns the cached, unit-sphere directions for the given tessellation. */
    static float[] directions(int lat, int lon) {
        // The key is unique only while lon stays below 1000. The cached array is shared by every
        // blob of that tessellation and must not be written to.
        int key = lat * 1000 + lon;
        float[] dirs = DIRECTIONS.get(key);
        if (dirs != null) {
            return dirs;
        }
        // lat must be at least 1, since with 0 the first angle is 0/0, NaN. Each pole is repeated
        // lon times so every row has the same stride. Example: lat 8, lon 12 gives 108 vertices
        // and 324 floats.
        dirs = new float[(lat + 1) * lon * 3];
        for (int i = 0; i <= lat; i++) {
            double v = Math.PI * i / lat;
            for (int j = 0; j < lon; j++) {
                double u = Math.PI * 2.0 * j / lon;
                int k = (i * lon + j) * 3;
                dirs[k] = (float) (Math.sin(v) * Math.cos(u));
                dirs[k + 1] = (float) Math.cos(v);
                dirs[k + 2] = (float) (Math.sin(v) * Math.sin(u));
            }
        }
        DIRECTIONS.put(key, dirs);
        return dirs;
    }

    /** A blob whose lump phase is derived from an integer seed. */
    static Blob buildBlob(int lat, int lon, double cx, double cy, double cz, double radius, double squash,
            double lumps, int lumpSeed, double floorY) {
        // Example: seed 3 gives phase 1.11.
        return buildBlob(lat, lon, cx, cy, cz, radius, squash, lumps, lumpSeed * 0.37, floorY);
    }

    /**
     * Builds {@code radius * (1 + lumps * lump(dir, phase))} on a sphere, with the grounded squash
     * pulling any vertex that dips under {@code floorY} to ten percent of its depth. A NaN
     * {@code floorY} disables the floor.
     */
    static Blob buildBlob(int lat, int lon, double cx, double cy, double cz, double radius, double squash,
            double lumps, double lumpPhase, double floorY) {
        float[] dirs = directions(lat, lon);
        int count = (lat + 1) * lon;
        float[] p = new float[count * 3];
        double salt = lumpPhase;
        for (int v = 0; v < count; v++) {
            int k = v * 3;
            double dx = dirs[k];
            double dy = dirs[k + 1];
            double dz = dirs[k + 2];
            double r = radius;
            // lump stays within about [-1, 1], so lumps of 1 or more can drive r to zero or below
            // and fold the surface through the centre. Example: 0.3 keeps r between 0.7 and 1.3
            // times radius.
            if (lumps > 0.0) {
                r *= 1.0 + lumps * lump(dx, dy, dz, salt);
            }
            // Squash scales only the vertical offset and is applied before the floor test. x and z
            // keep the unsquashed radius.
            double y = cy + dy * r * squash;
            // `floorY == floorY` is false only for NaN, so a NaN floor skips the squash. Example
            // with floor 0: a vertex at y -0.5 ends at -0.05, a tenth of its depth.
            if (floorY == floorY && y < floorY) {
                y = floorY + (y - floorY) * 0.1;
            }
            p[k] = (float) (cx + dx * r);
            p[k + 1] = (float) y;
            p[k + 2] = (float) (cz + dz * r);
        }
        // dirs is kept with the blob and is the same array the normals fall back to.
        return new Blob(lat, lon, p, normals(p, dirs, lat, lon), dirs);
    }

    /** Smooth low-frequency displacement in roughly {@code [-1, 1]}: big lobes, never a surface grain. */
    static double lump(double dx, double dy, double dz, double salt) {
        return 0.6 * Math.sin(3.0 * dx + 2.2 * dz + salt) * Math.sin(2.6 * dy + 1.7 * dx + salt * 1.3)
                + 0.4 * Math.sin(5.2 * dz - 3.9 * dy + salt * 0.7);
    }

    /** Per-vertex normals from central differences over the mesh, vertical at the poles. */
    static float[] normals(float[] p, float[] dirs, int lat, int lon) {
        int count = (lat + 1) * lon;
        float[] n = new float[count * 3];
        for (int i = 0; i <= lat; i++) {
            for (int j = 0; j < lon; j++) {
                int k = (i * lon + j) * 3;
                // A pole row has no usable differences because all its vertices coincide. Row 0 is
                // the +Y pole and row lat the -Y pole, which fixes the signs.
                if (i == 0 || i == lat) {
                    n[k + 1] = i == 0 ? 1.0F : -1.0F;
                    continue;
                }
                int east = (i * lon + (j + 1) % lon) * 3;
                int west = (i * lon + (j - 1 + lon) % lon) * 3;
                int north = ((i - 1) * lon + j) * 3;
                int south = ((i + 1) * lon + j) * 3;
                double tx = p[east] - p[west];
                double ty = p[east + 1] - p[west + 1];
                double tz = p[east + 2] - p[west + 2];
                double sx = p[south] - p[north];
                double sy = p[south + 1] - p[north + 1];
                double sz = p[south + 2] - p[north + 2];
                // Cross of the east-west tangent with the south-north tangent, which points
                // outward. Example: at the equator with u = 0 it is (1, 0, 0).
                double nx = ty * sz - tz * sy;
                double ny = tz * sx - tx * sz;
                double nz = tx * sy - ty * sx;
                double len = Math.sqrt(nx * nx + ny * ny + nz * nz);
                // Degenerate neighbourhood: fall back to the sphere direction.
                if (len < 1.0e-7) {
                    n[k] = dirs[k];
                    n[k + 1] = dirs[k + 1];
                    n[k + 2] = dirs[k + 2];
                } else {
                    n[k] = (float) (nx / len);
                    n[k + 1] = (float) (ny / len);
                    n[k + 2] = (float) (nz / len);
                }
            }
        }
        return n;
    }

    // =====<The furnace shader>=====

    /**
     * Draws any deformed blob as a 3-D cel: lighting + facing + height bands, a flat {@code focus}
     * bias to aim each body's value range, then an outline hull behind it.
     *
     * <p>The shade is baked per vertex and interpolated. {@link #SHADE_FLAT} samples the white row at
     * a constant value; {@link #SHADE_FIRE} also bends the normals toward the mass centre and darkens
     * with height over the mass band; other modes are light-dominant.
     *
     * @param rim tint multiplied over the ramp colour
     * @param outlinePx outline thickness scale; &le; 0 draws no outline
     */
    static void drawBlob(Ctx c, Blob g, int mode, int accentRow, float focus, int rim, int outlineRgb, float outlinePx) {
        int count = g.count();
        float[] p = g.p;
        float[] n = g.n;
        // The scratch buffer belongs to the Ctx and is overwritten by the next drawBlob, so shade
        // is only valid until drawShaded below has consumed it.
        float[] shade = c.scratch(count);
        // The 0.05 floor keeps a zero or tiny massHeight from dividing by zero.
        double invH = 1.0 / Math.max(0.05, c.massHeight);
        for (int v = 0; v < count; v++) {
            int k = v * 3;
            if (mode == SHADE_FLAT) {
                // The flat mode gives every vertex the same column, 0.5, on the white row.
                shade[v] = 0.5F;
                continue;
            }
            double vx = c.camX - p[k];
            double vy = c.camY - p[k + 1];
            double vz = c.camZ - p[k + 2];
            double ilen = 1.0 / Math.max(1.0e-4, Math.sqrt(vx * vx + vy * vy + vz * vz));
            double nx = n[k];
            double ny = n[k + 1];
            double nz = n[k + 2];
            // Bending normals away from the mass centre makes neighbouring blobs shade as one
            // rounded mass. The result is renormalised so facing and lighting stay in range.
            if (mode == SHADE_FIRE && c.massBlend > 0.0F) {
                double mx = p[k] - c.massX;
                double my = p[k + 1] - c.massY;
                double mz = p[k + 2] - c.massZ;
                double dlen = Math.sqrt(mx * mx + my * my + mz * mz);
                if (dlen > 1.0e-4) {
                    nx += mx / dlen * c.massBlend;
                    ny += my / dlen * c.massBlend;
                    nz += mz / dlen * c.massBlend;
                    double nlen = Math.sqrt(nx * nx + ny * ny + nz * nz);
                    nx /= nlen;
                    ny /= nlen;
                    nz /= nlen;
                }
            }
            // Points facing away score 0 here, never a negative value.
            double fres = Math.max(0.0, (nx * vx + ny * vy + nz * vz) * ilen);
            // The light direction is close to unit length (0.24² + 0.92² + 0.31² ≈ 1.0), so lit
            // stays within [0, 1].
            double lit = 0.5 + 0.5 * (nx * LX + ny * LY + nz * LZ);
            double v01;
            if (mode == SHADE_FIRE) {
                double h = MathHelper.func_151237_a((p[k + 1] - c.massBaseY) * invH, 0.0, 1.0);
                // Facing raised to the 1.25th power.
                double curve = fres * Math.sqrt(Math.sqrt(fres));
                // Before focus the weights span -0.02 to 0.96. A fully facing, lit, low vertex
                // gets 0.96; an averted one at the top of the band gets -0.02, clamped to 0.004.
                // focus shifts the whole range along the row.
                v01 = 0.6 * curve + 0.2 * lit + 0.18 * (1.0 - h) + focus - 0.02;
            } else {
                // Spans 0.1 to 0.95 before focus.
                v01 = 0.6 * lit + 0.25 * fres + 0.1 + focus;
            }
            // The shade becomes the U coordinate, so it picks a column along the ramp row, while
            // the row picks the palette.
            shade[v] = clampU(v01);
        }
        drawShaded(c, g, shade, mode == SHADE_FLAT ? ROW_WHITE : accentRow, rim, outlineRgb, outlinePx);
    }

    /**
     * Draws a blob from precomputed per-vertex shade: the body quads, then, if {@code outlinePx > 0},
     * a hull pushed out along the normals with reversed winding in the outline colour.
     */
    static void drawShaded(Ctx c, Blob g, float[] shade, int accentRow, int rim, int outlineRgb, float outlinePx) {
        int lat = g.lat;
        int lon = g.lon;
        float[] p = g.p;
        float[] n = g.n;
        float star = rowV(accentRow);
        int r = rim >> 16 & 255;
        int gr = rim >> 8 & 255;
        int b = rim & 255;
        Matrix4f m = c.m;
        IVertexBuilder builder = c.b;
        // Every vertex of row 0, and every vertex of row lat, sits on one point, so the first and
        // last rings of quads collapse to triangles.
        for (int i = 0; i < lat; i++) {
            for (int j = 0; j < lon; j++) {
                int a = i * lon + j;
                int bb = i * lon + (j + 1) % lon;
                int cc = (i + 1) * lon + (j + 1) % lon;
                int d = (i + 1) * lon + j;
                vertex(builder, m, p, a, r, gr, b, shade[a], star);
                vertex(builder, m, p, bb, r, gr, b, shade[bb], star);
                vertex(builder, m, p, cc, r, gr, b, shade[cc], star);
                vertex(builder, m, p, d, r, gr, b, shade[d], star);
            }
        }
        if (outlinePx <= 0.0F) {
            return;
        }
        float notch = c.outline * outlinePx;
        int qr = outlineRgb >> 16 & 255;
        int qg = outlineRgb >> 8 & 255;
        int qb = outlineRgb & 255;
        float hull = rowV(ROW_WHITE);
        for (int i = 0; i < lat; i++) {
            for (int j = 0; j < lon; j++) {
                int a = i * lon + j;
                int bb = i * lon + (j + 1) % lon;
                int cc = (i + 1) * lon + (j + 1) % lon;
                int d = (i + 1) * lon + j;
                // The hull walks a, d, cc, bb, the reverse of the body order. It is pushed out
                // along the baked normals, so lumps and squash carry into the outline.
                hull(builder, m, p, n, a, notch, qr, qg, qb, hull);
                hull(builder, m, p, n, d, notch, qr, qg, qb, hull);
                hull(builder, m, p, n, cc, notch, qr, qg, qb, hull);
                hull(builder, m, p, n, bb, notch, qr, qg, qb, hull);
            }
        }
    }

    /** Emits one baked vertex. U/V sample the ramp row. */
    private static void vertex(IVertexBuilder b, Matrix4f m, float[] p, int v, int r, int g, int bl, float u, float star) {
        int k = v * 3;
        b.func_227888_a_(m, p[k], p[k + 1], p[k + 2]).func_225586_a_(r, g, bl, 255).func_225583_a_(u, star).func_181675_d();
    }

    /** Emits one outline vertex: the body position pushed out along the baked normal, on the white row. */
    private static void hull(IVertexBuilder b, Matrix4f m, float[] p, float[] n, int v, float notch,
            int r, int g, int bl, float white) {
        int k = v * 3;
        b.func_227888_a_(m, p[k] + n[k] * notch, p[k + 1] + n[k + 1] * notch, p[k + 2] + n[k + 2] * notch)
                .func_225586_a_(r, g, bl, 255).func_225583_a_(0.5F, white).func_181675_d();
    }

    // =====<Accents>=====

    /** The tongue: an outline-coloured backing, the body, then an optional smaller inner shape. */
    static void tongue(Ctx c, double ox, double oy, double oz, double[] up, double[] side, double[] out,
            double length, double baseHalf, double lick, int fillRgb, int lowRgb) {
        // Too small a tongue is skipped entirely, border included.
        if (length <= 0.02 || baseHalf <= 0.005) {
            return;
        }
        // A slightly larger outline-coloured shape set back behind the body gives the tongue its border.
        double notchHalf = Math.max(0.02, c.outline);
        // These floors keep the border visible when the outline is thin. The backing is set back
        // along out and dropped along up by 0.4 × notchHalf, and it is drawn first.
        double notchRetract = Math.max(0.012, c.outline * 0.5);
        tongueShape(c, ox - up[0] * notchHalf * 0.4 - out[0] * notchRetract,
                oy - up[1] * notchHalf * 0.4 - out[1] * notchRetract,
                oz - up[2] * notchHalf * 0.4 - out[2] * notchRetract,
                up, side, length + notchHalf * 1.6, baseHalf + notchHalf * 0.75, lick, OUTLINE_FIRE);
        tongueShape(c, ox, oy, oz, up, side, length, baseHalf, lick, fillRgb);
        // A negative lowRgb such as -1 turns off the inner shape, since packed colours are
        // non-negative. The inner shape is moved forward along out so it sits in front of the
        // body.
        if (lowRgb >= 0) {
            tongueShape(c, ox + out[0] * notchRetract, oy + out[1] * notchRetract, oz + out[2] * notchRetract,
                    up, side, length * 0.62, baseHalf * 0.55, lick * 0.8, lowRgb);
        }
    }

    private static void tongueShape(Ctx c, double ox, double oy, double oz, double[] up, double[] side,
            double length, double baseHalf, double lick, int rgb) {
        // TONGUE_STEPS 9 gives 10 points per edge and 18 triangles per shape.
        double[][] upper = new double[TONGUE_STEPS + 1][];
        double[][] lower = new double[TONGUE_STEPS + 1][];
        for (int i = 0; i <= TONGUE_STEPS; i++) {
            double t = i / (double) TONGUE_STEPS;
            // Half-width is zero at both ends and peaks near t 0.3 at about 1.02 × baseHalf. At t
            // 0.5 it is about 0.89 × baseHalf.
            double half = baseHalf * 2.8 * Math.sqrt(t) * Math.pow(1.0 - t, 1.15);
            // Sideways bend of the centre line along the tongue.
            double bend = lick * length * (0.38 * t * t - 0.13 * Math.sin(Math.PI * 2.0 * t));
            // The bend is 0 at the base and 0.38 × lick × length at the tip.
            upper[i] = at(ox, oy, oz, up, side, bend - half, t * length);
            lower[i] = at(ox, oy, oz, up, side, bend + half, t * length);
        }
        // Both edges fan from one root point, 0.32 of the way up and nudged sideways by 0.04 ×
        // lick × length.
        double[] root = at(ox, oy, oz, up, side, lick * length * 0.04, length * 0.32);
        for (int i = 0; i < TONGUE_STEPS; i++) {
            tri(c, root, upper[i], upper[i + 1], rgb);
            // The lower fan uses the reverse order of the upper; quad emits both windings either
            // way.
            tri(c, root, lower[i + 1], lower[i], rgb);
        }
    }

    private static double[] at(double ox, double oy, double oz, double[] up, double[] side, double along, double rise) {
        return new double[] { ox + side[0] * along + up[0] * rise,
                oy + side[1] * along + up[1] * rise,
                oz + side[2] * along + up[2] * rise };
    }

    // =====<Rays and stars>=====

    /** A camera-facing ray along {@code dir}, wide at {@code from} and tapering to a point at {@code to}. */
    static void ray(Ctx c, double ax, double ay, double az, double[] dir,
            double from, double to, double halfPx, double poke, int rgb) {
        double nx = ax + dir[0] * from;
        double ny = ay + dir[1] * from;
        double nz = az + dir[2] * from;
        double fx = ax + dir[0] * to;
        double fy = ay + dir[1] * to;
        double fz = az + dir[2] * to;
        double[] toward = toward(c, (nx + fx) * 0.5, (ny + fy) * 0.5, (nz + fz) * 0.5);
        // The half-width is divided by len so it stays halfPx at any angle. len nears 0 when the
        // ray points at the camera, and then nothing is drawn.
        double[] side = cross(dir, toward);
        double len = Math.sqrt(side[0] * side[0] + side[1] * side[1] + side[2] * side[2]);
        if (len < 1.0e-4) {
            return;
        }
        double w = halfPx / len;
        // Lift the ray toward the camera by poke.
        nx += toward[0] * poke;
        ny += toward[1] * poke;
        nz += toward[2] * poke;
        fx += toward[0] * poke;
        fy += toward[1] * poke;
        fz += toward[2] * poke;
        // Both far corners are the same point, so the quad is a triangle tapering to the to end.
        quad(c,
                nx + side[0] * w, ny + side[1] * w, nz + side[2] * w,
                fx, fy, fz,
                fx, fy, fz,
                nx - side[0] * w, ny - side[1] * w, nz - side[2] * w, rgb);
    }

    /** A camera-facing star with alternating outer and inner points, over a slightly larger rim copy. */
    static void starburst(Ctx c, double px, double py, double pz, double length, double width,
            int arms, int rgb, int rim, int salt) {
        double[] toward = toward(c, px, py, pz);
        double[][] basis = basis(toward);
        double phase = salt * 0.19;
        // The rim pass is scaled out and pushed away from the camera, behind the fill.
        for (int pass = 0; pass < 2; pass++) {
            // The rim pass runs first. It is scaled out by at least 5 percent and moved 0.03 away
            // from the camera.
            double outer = pass == 0 ? 1.0 + Math.max(0.05, c.outline / length * 1.4) : 1.0;
            double pull = pass == 0 ? -0.03 : 0.0;
            int colour = pass == 0 ? rim : rgb;
            double cx = px + toward[0] * pull;
            double cy = py + toward[1] * pull;
            double cz = pz + toward[2] * pull;
            for (int k = 0; k < arms * 2; k++) {
                // The star has 2 × arms wedges of PI / arms each. Example: arms 5 gives ten 36°
                // wedges.
                double a0 = phase + Math.PI * k / arms;
                double a1 = phase + Math.PI * (k + 1) / arms;
                // Even k are outer points at 0.85 to 1.15 of length; odd k are inner points at
                // width. r1 of step k and r0 of step k + 1 hash the same index, so neighbouring
                // wedges share their corner.
                double r0 = (k % 2 == 0 ? length * (0.85 + 0.3 * hash01(salt, k, 131)) : width) * outer;
                double r1 = ((k + 1) % 2 == 0 ? length * (0.85 + 0.3 * hash01(salt, k + 1, 131)) : width) * outer;
                double[] tip = onPlane(cx, cy, cz, basis, Math.cos(a0) * r0, Math.sin(a0) * r0);
                double[] up = onPlane(cx, cy, cz, basis, Math.cos(a1) * r1, Math.sin(a1) * r1);
                // The last two corners repeat, so each wedge is the triangle centre, tip, next
                // point.
                quad(c, cx, cy, cz, tip[0], tip[1], tip[2], up[0], up[1], up[2], up[0], up[1], up[2], colour);
            }
        }
    }

    // =====<Ground and flats>=====

    /** A horizontal disc at {@code y}, centred on the origin. */
    static void flatDisc(Ctx c, double y, double radius, int steps, int rgb) {
        // A fan of triangles around the origin. steps 0 draws nothing.
        for (int i = 0; i < steps; i++) {
            double a0 = Math.PI * 2.0 * i / steps;
            double a1 = Math.PI * 2.0 * (i + 1) / steps;
            quad(c,
                    0, y, 0,
                    Math.cos(a0) * radius, y, Math.sin(a0) * radius,
                    Math.cos(a1) * radius, y, Math.sin(a1) * radius,
                    Math.cos(a1) * radius, y, Math.sin(a1) * radius, rgb);
        }
    }

    /** A horizontal annulus ring at {@code y}. */
    static void flatRing(Ctx c, double y, double radius, double half, int steps, int rgb) {
        if (half <= 0.0) {
            return;
        }
        // ro is radius - half and ri is radius + half. ro is floored at 0, so a half width at or
        // above radius fills to the centre.
        double ro = Math.max(0.0, radius - half);
        double ri = radius + half;
        for (int i = 0; i < steps; i++) {
            double a0 = Math.PI * 2.0 * i / steps;
            double a1 = Math.PI * 2.0 * (i + 1) / steps;
            double cos0 = Math.cos(a0);
            double sin0 = Math.sin(a0);
            double cos1 = Math.cos(a1);
            double sin1 = Math.sin(a1);
            quad(c,
                    cos0 * ro, y, sin0 * ro,
                    cos0 * ri, y, sin0 * ri,
                    cos1 * ri, y, sin1 * ri,
                    cos1 * ro, y, sin1 * ro, rgb);
        }
    }

    /** An annulus ring facing {@code toward} around an arbitrary world point. */
    static void billboardRing(Ctx c, double px, double py, double pz, double[] toward, double push,
            double radius, double half, int steps, int rgb) {
        double[][] basis = basis(toward);
        double ro = Math.max(0.0, radius - half);
        double ri = radius + half;
        double cx = px + toward[0] * push;
        double cy = py + toward[1] * push;
        double cz = pz + toward[2] * push;
        for (int i = 0; i < steps; i++) {
            double a0 = Math.PI * 2.0 * i / steps;
            double a1 = Math.PI * 2.0 * (i + 1) / steps;
            double[] ao = onPlane(cx, cy, cz, basis, Math.cos(a0) * ro, Math.sin(a0) * ro);
            double[] ai = onPlane(cx, cy, cz, basis, Math.cos(a0) * ri, Math.sin(a0) * ri);
            double[] bi = onPlane(cx, cy, cz, basis, Math.cos(a1) * ri, Math.sin(a1) * ri);
            double[] bo = onPlane(cx, cy, cz, basis, Math.cos(a1) * ro, Math.sin(a1) * ro);
            quad(c, ao[0], ao[1], ao[2], ai[0], ai[1], ai[2], bi[0], bi[1], bi[2], bo[0], bo[1], bo[2], rgb);
        }
    }

    /** A small camera-facing four-point diamond. */
    static void diamond(Ctx c, double px, double py, double pz, double size, double spin, int rgb) {
        double[][] basis = basis(toward(c, px, py, pz));
        // a and cc lie at full size along spin; b and d lie at 0.55 × size across it.
        double[] a = onPlane(px, py, pz, basis, Math.cos(spin) * size, Math.sin(spin) * size);
        double[] b = onPlane(px, py, pz, basis, -Math.sin(spin) * size * 0.55, Math.cos(spin) * size * 0.55);
        double[] cc = onPlane(px, py, pz, basis, -Math.cos(spin) * size, -Math.sin(spin) * size);
        double[] d = onPlane(px, py, pz, basis, Math.sin(spin) * size * 0.55, -Math.cos(spin) * size * 0.55);
        quad(c, a[0], a[1], a[2], b[0], b[1], b[2], cc[0], cc[1], cc[2], d[0], d[1], d[2], rgb);
    }

    static void tri(Ctx c, double[] a, double[] b, double[] cc, int rgb) {
        quad(c, a[0], a[1], a[2], b[0], b[1], b[2], cc[0], cc[1], cc[2], cc[0], cc[1], cc[2], rgb);
    }

    // =====<Emitters>=====

    /** Emits a flat-coloured quad in both windings. */
    static void quad(Ctx c,
            double ax, double ay, double az,
            double bx, double by, double bz,
            double cx, double cy, double cz,
            double dx, double dy, double dz, int rgb) {
        int r = rgb >> 16 & 255;
        int g = rgb >> 8 & 255;
        int b = rgb & 255;
        float star = rowV(ROW_WHITE);
        IVertexBuilder builder = c.b;
        Matrix4f m = c.m;
        builder.func_227888_a_(m, (float) ax, (float) ay, (float) az).func_225586_a_(r, g, b, 255).func_225583_a_(0.5F, star).func_181675_d();
        builder.func_227888_a_(m, (float) bx, (float) by, (float) bz).func_225586_a_(r, g, b, 255).func_225583_a_(0.5F, star).func_181675_d();
        builder.func_227888_a_(m, (float) cx, (float) cy, (float) cz).func_225586_a_(r, g, b, 255).func_225583_a_(0.5F, star).func_181675_d();
        builder.func_227888_a_(m, (float) dx, (float) dy, (float) dz).func_225586_a_(r, g, b, 255).func_225583_a_(0.5F, star).func_181675_d();
        // Second pass in the order a, d, c, b.
        builder.func_227888_a_(m, (float) ax, (float) ay, (float) az).func_225586_a_(r, g, b, 255).func_225583_a_(0.5F, star).func_181675_d();
        builder.func_227888_a_(m, (float) dx, (float) dy, (float) dz).func_225586_a_(r, g, b, 255).func_225583_a_(0.5F, star).func_181675_d();
        builder.func_227888_a_(m, (float) cx, (float) cy, (float) cz).func_225586_a_(r, g, b, 255).func_225583_a_(0.5F, star).func_181675_d();
        builder.func_227888_a_(m, (float) bx, (float) by, (float) bz).func_225586_a_(r, g, b, 255).func_225583_a_(0.5F, star).func_181675_d();
    }

    /** A flat-coloured decal triangle with alpha, emitted as a degenerate quad. */
    static void decalTri(Ctx c, double ax, double ay, double az, double bx, double by, double bz,
            double cx, double cy, double cz, int rgb, int alpha) {
        int r = rgb >> 16 & 255;
        int g = rgb >> 8 & 255;
        int b = rgb & 255;
        int a = MathHelper.func_76125_a(alpha, 0, 255);
        float star = rowV(ROW_WHITE);
        // One winding only. The third vertex is repeated to fill the four-vertex primitive.
        c.b.func_227888_a_(c.m, (float) ax, (float) ay, (float) az).func_225586_a_(r, g, b, a).func_225583_a_(0.5F, star).func_181675_d();
        c.b.func_227888_a_(c.m, (float) bx, (float) by, (float) bz).func_225586_a_(r, g, b, a).func_225583_a_(0.5F, star).func_181675_d();
        c.b.func_227888_a_(c.m, (float) cx, (float) cy, (float) cz).func_225586_a_(r, g, b, a).func_225583_a_(0.5F, star).func_181675_d();
        c.b.func_227888_a_(c.m, (float) cx, (float) cy, (float) cz).func_225586_a_(r, g, b, a).func_225583_a_(0.5F, star).func_181675_d();
    }

    // =====<Numbers>=====

    /** Texel centre for a ramp row: {@code (row + 0.5) / 16}. */
    static float rowV(int row) {
        // Example: row 1 maps to 1.5 / 16 = 0.09375, the centre of its texel row.
        return (row + 0.5F) / ROW_COUNT;
    }

    /** Keeps U off the texture edges. */
    static float clampU(double u) {
        // Example: -0.02 becomes 0.004 and 1.3 becomes 0.996.
        return (float) (u <= 0.004 ? 0.004 : u >= 0.996 ? 0.996 : u);
    }

    /** Scales a packed RGB by a factor, clamping each channel. */
    static int shade(int rgb, float factor) {
        // A factor above 1 clamps per channel. Example: ORANGE times 1.5 gives red 255, green 183,
        // blue 39. Any byte above the low 24 bits is dropped.
        int r = (int) ((rgb >> 16 & 255) * factor);
        int g = (int) ((rgb >> 8 & 255) * factor);
        int b = (int) ((rgb & 255) * factor);
        return MathHelper.func_76125_a(r, 0, 255) << 16 | MathHelper.func_76125_a(g, 0, 255) << 8
                | MathHelper.func_76125_a(b, 0, 255);
    }

    static double[] toward(Ctx c, double x, double y, double z) {
        return normalize(c.camX - x, c.camY - y, c.camZ - z);
    }

    /** An orthonormal frame {right, up} perpendicular to the given axis. */
    static double[][] basis(double[] axis) {
        double[] right = cross(axis, new double[] { 0, 1, 0 });
        double len = Math.sqrt(right[0] * right[0] + right[1] * right[1] + right[2] * right[2]);
        // When the axis is nearly vertical the cross product vanishes, and the x axis is used
        // instead. up is unit length only if axis is.
        right = len < 1.0e-4 ? new double[] { 1, 0, 0 } : new double[] { right[0] / len, right[1] / len, right[2] / len };
        return new double[][] { right, cross(right, axis) };
    }

    static double[] onPlane(double ox, double oy, double oz, double[][] basis, double u, double v) {
        return new double[] { ox + basis[0][0] * u + basis[1][0] * v,
                oy + basis[0][1] * u + basis[1][1] * v,
                oz + basis[0][2] * u + basis[1][2] * v };
    }

    static double[] cross(double[] a, double[] b) {
        return new double[] { a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0] };
    }

    static double[] normalize(double x, double y, double z) {
        double len = Math.sqrt(x * x + y * y + z * z);
        // A zero vector falls back to straight up, so a camera on the point still yields a frame.
        if (len < 1.0e-6) {
            return new double[] { 0, 1, 0 };
        }
        return new double[] { x / len, y / len, z / len };
    }

    /** Deterministic per-(salt, index, channel) noise in [0, 1). */
    static float hash01(int salt, int index, int channel) {
        // int multiplications wrap in 32 bits, and the result depends only on the three inputs.
        int h = salt * 0x9E3779B1 ^ index * 0x85EBCA77 ^ channel * 0xC2B2AE3D;
        h ^= h >>> 15;
        h *= 0x2C1B3C6D;
        h ^= h >>> 12;
        h *= 0x297A2D39;
        h ^= h >>> 15;
        // The top 24 bits scaled by 2^-24 give a float in [0, 1), never 1.
        return (h >>> 8) * (1.0F / (1 << 24));
    }

    /** {@link #hash01} between adjacent integer steps, eased, so inputs slide instead of stepping. */
    static double stepHash(int salt, int index, int channel, float input) {
        // Floor, so negative inputs step down. Example: 2.25 blends channels channel + 2 and
        // channel + 3 by smooth(0.25). Adjacent integer inputs read neighbouring channels, so
        // nearby channel arguments share hash values.
        int base = MathHelper.func_76141_d(input);
        float f = GreatFireballVisualTimeline.smooth(input - base);
        double a = hash01(salt, index, channel + base);
        // When the eased fraction is zero only one hash is taken.
        if (f <= 0.0F) {
            return a;
        }
        double b = hash01(salt, index, channel + base + 1);
        return a + (b - a) * f;
    }

    /** Render tier (0 full .. 2 minimal) by eye distance, capped by {@link JutsuVisualBudget}. */
    static int tierFor(double eyeDistance) {
        // Example: distance 30 gives tier 1. A budget tier of 2 raises it to 2, while a budget of
        // 0 leaves it at 1. The budget can only lower quality.
        int byDistance = eyeDistance < 22.0 ? 0 : eyeDistance < 44.0 ? 1 : 2;
        return Math.min(2, Math.max(byDistance, JutsuVisualBudget.qualityTier()));
    }

    /** Light tint in [0.45, 1]: packed block/sky light, with sky light scaled by daylight. */
    static float lightTint(int packedLight, float partialTicks) {
        float block = LightTexture.func_228450_a_(packedLight) / 15.0F;
        float sky = LightTexture.func_228454_b_(packedLight) / 15.0F;
        Minecraft mc = Minecraft.func_71410_x();
        float sun = mc.field_71441_e != null ? mc.field_71441_e.func_228326_g_(partialTicks) : 1.0F;
        // Example: block 0, sky 15, daylight 0.5 gives 0.45 + 0.55 × 0.5 = 0.725. With no world
        // loaded, daylight counts as 1.
        return 0.45F + 0.55F * MathHelper.func_76131_a(Math.max(block, sky * sun), 0.0F, 1.0F);
    }

    // =====<Context>=====

    /**
     * Per-frame state shared by every emitter: the camera, the outline thickness, the mass-centre
     * shading state and a reusable shade scratch buffer.
     */
    static class Ctx {
        final Matrix4f m;
        final double camX;
        final double camY;
        final double camZ;
        final int tier;
        /** World-space outline thickness at this eye distance. */
        final float outline;
        IVertexBuilder b;
        float[] scratch = new float[0];

        /** The mass centre used by {@link GreatFireballCel#SHADE_FIRE}. */
        double massX;
        double massY;
        double massZ;
        /** Blend toward the centre direction in shade mode. */
        float massBlend;
        /** World y of the height band floor. */
        double massBaseY;
        /** Height band extent. */
        double massHeight = 1;

        /**
         * Until mass() is called, massBlend 0 turns the normal bend off and massHeight 1 gives a
         * one-unit height band from y 0.
         */
        Ctx(Matrix4f m, double camX, double camY, double camZ, int tier, float outlineScale) {
            this.m = m;
            this.camX = camX;
            this.camY = camY;
            this.camZ = camZ;
            this.tier = tier;
            // The camera is relative to the render origin, so this is the eye distance. Example:
            // eye 10 gives 0.06. Below about 4.7 the 0.028 floor holds, and from 100 on the 0.6
            // cap.
            double eye = Math.sqrt(camX * camX + camY * camY + camZ * camZ);
            this.outline = (float) MathHelper.func_151237_a(eye * 0.006, 0.028, 0.6) * outlineScale;
        }

        /** Sets the mass-centre state used by the fire shade. */
        void mass(double massX, double massY, double massZ, float massBlend, double massBaseY, double massHeight) {
            this.massX = massX;
            this.massY = massY;
            this.massZ = massZ;
            this.massBlend = massBlend;
            this.massBaseY = massBaseY;
            this.massHeight = massHeight;
        }

        float[] scratch(int count) {
            // Grows only, never shrinks. One buffer per Ctx.
            if (scratch.length < count) {
                scratch = new float[count];
            }
            return scratch;
        }
    }

    // =====<The two cel render types>=====

    /** Render types for the opaque cel body and the sorted, blended scorch decals. */
    static final class CelTypes extends RenderType {
        /** Opaque, textured quads sampling the ramp. */
        static RenderType solid(String name, ResourceLocation texture) {
            // Draw mode 7 takes four vertices per primitive, so every emitter writes vertices in
            // multiples of four; triangles repeat a corner to fill the fourth slot. The decal type
            // is the sorted one.
            return RenderType.func_228633_a_(name, DefaultVertexFormats.field_227851_o_, 7, 262_144, false, false,
                    RenderType.State.func_228694_a_()
                            .func_228724_a_(new RenderState.TextureState(texture, false, false))
                            .func_228726_a_(RenderState.field_228510_b_)
                            .func_228716_a_(RenderState.field_228533_y_)
                            .func_228713_a_(RenderState.field_228517_i_)
                            .func_228714_a_(RenderState.field_228534_z_)
                            .func_228719_a_(RenderState.field_228529_u_)
                            .func_228722_a_(RenderState.field_228531_w_)
                            .func_228727_a_(RenderState.field_228495_E_)
                            .func_228728_a_(false));
        }

        /** Alpha-blended, sorted overlay for scorch decals. */
        static RenderType decal(String name, ResourceLocation texture) {
            return RenderType.func_228633_a_(name, DefaultVertexFormats.field_227851_o_, 7, 16_384, false, true,
                    RenderType.State.func_228694_a_()
                            .func_228724_a_(new RenderState.TextureState(texture, false, false))
                            .func_228726_a_(RenderState.field_228515_g_)
                            .func_228716_a_(RenderState.field_228533_y_)
                            .func_228713_a_(RenderState.field_228517_i_)
                            .func_228714_a_(RenderState.field_228491_A_)
                            .func_228719_a_(RenderState.field_228529_u_)
                            .func_228722_a_(RenderState.field_228531_w_)
                            .func_228718_a_(RenderState.field_228499_I_)
                            .func_228727_a_(RenderState.field_228496_F_)
                            .func_228728_a_(false));
        }

        private CelTypes(String name, VertexFormat format, int drawMode, int bufferSize, boolean useDelegate,
                boolean needsSorting, Runnable setupTask, Runnable clearTask) {
            super(name, format, drawMode, bufferSize, useDelegate, needsSorting, setupTask, clearTask);
        }
    }
}
