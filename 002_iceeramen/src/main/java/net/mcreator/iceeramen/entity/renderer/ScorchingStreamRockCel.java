package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.mcreator.iceeramen.systems.jutsu.LavaScorchingVisualTimeline;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Geometry layer of the scorching stream. Rocks and trail/ejected lava are built on
 * the {@link GreatFireballCel} blob machinery; the impact is either a burst (flash,
 * splash, rays, shockwave ring, scar, spatter, steam) or an eruption (geyser columns,
 * sparks, an expanding ring and steam). Whole-effect timing lives in
 * {@code LavaScorchingVisualTimeline}.
 */
@OnlyIn(value = Dist.CLIENT)
final class ScorchingStreamRockCel
{
    /** Rock resolution [lat, lon] near / mid / far; blob shells are smaller. */
    private static final int[][] ROCK_RES = {{30, 46}, {20, 30}, {12, 18}};
    private static final int[][] BLOB_RES = {{10, 16}, {7, 11}, {5, 8}};
    /** Coarse debris chunks: angular and cheap. */
    private static final int[][]  CHUNK_RES      = {{5, 7}, {4, 6}, {3, 5}};
    private static final int[]    RING_SEGMENTS  = {48, 32, 24};
    private static final int CELLS = 28;

    private static final int ROCK_OUTLINE = 0x1E0A06;
    private static final int CRUST_OUTLINE = 0x24100A;
    private static final int LAVA_RED = 0xC8301A;

    private ScorchingStreamRockCel()
    {
    }

    // region rocks & trail

    /**
     * One irregular rock: a sphere split into Voronoi plates whose seams glow with
     * heat, lit by a fixed light with a camera rim. Everything below wallY is
     * flattened onto it (NaN disables the cut).
     */
    static void drawRock(GreatFireballCel.Ctx k, Vector3d center, float r, double yaw,
            double[] axisE, float heat, float river, double wallY, int seed)
    {
        if (r <= 0.02f) return;
        // k.tier indexes three-row tables, so it must be 0, 1 or 2.
        int[] res = ROCK_RES[k.tier];
        int lat = res[0], lon = res[1];
        float[] dir = GreatFireballCel.directions(lat, lon);
        // The pole-to-pole rows are inclusive, so there are lat+1 rows of lon vertices. The near
        // tier has 31·46 = 1426. dir is read as count xyz triples.
        int count = (lat + 1) * lon;

        // Fracture cells: golden-angle directions over the sphere, rotated by the spin.
        int cells = CELLS;
        double[] bl = new double[cells * 3];
        double cy = Math.cos(yaw), sy = Math.sin(yaw);
        for (int i = 0; i < cells; i++)
        {
            // Heights step evenly from about +1 down to −1, one slot per cell. The hash shifts
            // each one by up to ±0.175 of a slot.
            double yy = 1.0 - 2.0 * (i + 0.5 + 0.35 * (GreatFireballCel.hash01(seed, i, 41) - 0.5))
                    / cells;
            // Jitter can push the end cells past ±1, so the height is clamped to keep the sqrt
            // below real.
            yy = Math.max(-1.0, Math.min(1.0, yy));
            double rr = Math.sqrt(Math.max(0.0, 1.0 - yy * yy));
            // 2.3999632 rad is the golden angle, which spreads the cells evenly around the sphere.
            // Each seed adds a fixed twist of up to 255·0.05 = 12.75 rad, plus ±0.25 rad of jitter
            // per cell.
            double ga = i * 2.399963229728653 + (seed & 0xFF) * 0.05
                    + 0.5 * (GreatFireballCel.hash01(seed, i, 42) - 0.5);
            double[] u = rotate(rr * Math.cos(ga), yy, rr * Math.sin(ga), axisE, cy, sy);
            bl[i * 3] = u[0]; bl[i * 3 + 1] = u[1]; bl[i * 3 + 2] = u[2];
        }
        float[] pos = new float[count * 3];
        float[] rClean = new float[count];
        int[] faceOf = new int[count];
        // Seam width in radians: 0.055 at heat 0, up to 0.125 at heat 1.
        double seam = 0.055 + 0.07 * heat;
        for (int i = 0; i < count; i++)
        {
            int b = i * 3;
            double dx = dir[b], dy = dir[b + 1], dz = dir[b + 2];
            // Nearest + second-nearest cell center: the border is where the angular
            // distance to both converges, measured in radians.
            double best = -2, second = -2;
            // −2 is below any dot of two unit vectors, so the first cell always replaces it.
            int bi = 0;
            for (int c = 0; c < cells; c++)
            {
                double dot = dx * bl[c * 3] + dy * bl[c * 3 + 1] + dz * bl[c * 3 + 2];
                if (dot > best)
                {
                    second = best;
                    best = dot;
                    bi = c;
                }
                else if (dot > second) second = dot;
            }
            // The angles are clamped before acos because float rounding can put a dot just past
            // ±1, which would give NaN. Since second ≤ best, gap is never negative.
            double gap = Math.acos(Math.max(-1.0, Math.min(1.0, second)))
                    - Math.acos(Math.max(-1.0, Math.min(1.0, best)));
            double border = 1.0 - LavaScorchingVisualTimeline.smooth((float) (gap / seam));
            rClean[i] = (float) border;
            faceOf[i] = bi;
            // Plates bulge slightly, seams sink, each plate gets its own small offset.
            double rr = r * (1.0 + 0.045 * (1.0 - border) - 0.035 * border
                    + 0.03 * GreatFireballCel.hash01(seed, bi, 43));
            // wallY == wallY is false only for NaN, so a NaN wallY skips the cut. A point below
            // the wall keeps 15% of its depth, so a point 0.4 under it ends 0.06 under.
            double sy2 = center.field_72448_b + dy * rr;
            // Flat ground cut: whatever dips below wallY is squashed onto it.
            if (wallY == wallY && sy2 < wallY) sy2 = wallY + (sy2 - wallY) * 0.15;
            pos[b] = (float) (center.field_72450_a + dx * rr);
            pos[b + 1] = (float) sy2;
            pos[b + 2] = (float) (center.field_72449_c + dz * rr);
        }
        float[] nor = GreatFireballCel.normals(pos, dir, lat, lon);
        GreatFireballCel.Blob blob = new GreatFireballCel.Blob(lat, lon, pos, nor, dir);
        float[] u = k.scratch(count);
        for (int i = 0; i < count; i++)
        {
            int b = i * 3;
            // Per-vertex facing toward the camera, for the rim light.
            double vx = k.camX - pos[b], vy = k.camY - pos[b + 1], vz = k.camZ - pos[b + 2];
            // The 0.0001 floor avoids dividing by zero when the camera sits on a vertex.
            double vl = 1.0 / Math.max(0.0001, Math.sqrt(vx * vx + vy * vy + vz * vz));
            double facing = Math.max(0.0, (nor[b] * vx + nor[b + 1] * vy + nor[b + 2] * vz)
                    * vl);
            // Half-lambert shading from a fixed light direction.
            double light = 0.5 + 0.5 * (nor[b] * -0.24 + nor[b + 1] * 0.92
                    + nor[b + 2] * 0.31);
            double fh = GreatFireballCel.hash01(seed, faceOf[i], 44);
            // Base shade is 0.03–0.16. Plates whose hash is above 0.7 (about 30%) get +0.14, and
            // heat adds up to 0.3 more, scaled by the plate hash.
            double s = 0.03 + 0.13 * light + (fh > 0.7 ? 0.14 : 0.0) + 0.3 * heat * fh;
            // Voronoi seams: bright cracks that get hotter with heat and flare.
            double crack = 0.86 + 0.12 * heat + 0.1 * river;
            s = s + (crack - s) * rClean[i];
            // Camera rim: the last sliver of the silhouette catches the light instead
            // of going black.
            double rim = Math.pow(1.0 - facing, 3.0);
            // rim > 0.5 only when facing < 1 − 0.5^(1/3) ≈ 0.21, so only the grazing edge gets the
            // floor of 0.7–0.8.
            if (rim > 0.5) s = Math.max(s, 0.6 + 0.2 * rim);
            u[i] = GreatFireballCel.clampU(s);
        }
        GreatFireballCel.drawShaded(k, blob, u, 8, 0xFFFFFF, ROCK_OUTLINE, 1.1f);
    }

    /** Rotate a direction around a unit axis (Rodrigues), cos/sin precomputed per rock. */
    private static double[] rotate(double x, double y, double z, double[] e,
            double cosA, double sinA)
    {
        // Rodrigues form: v·cos + (e×v)·sin + e(e·v)(1−cos). The axis e must be unit length, or
        // the result is scaled as well as turned.
        double dot = e[0] * x + e[1] * y + e[2] * z;
        // These three terms are the cross product e×v.
        double xx = e[1] * z - e[2] * y, yy = e[2] * x - e[0] * z, zz = e[0] * y - e[1] * x;
        return new double[] {x * cosA + xx * sinA + e[0] * dot * (1 - cosA),
                y * cosA + yy * sinA + e[1] * dot * (1 - cosA),
                z * cosA + zz * sinA + e[2] * dot * (1 - cosA)};
    }

    /**
     * Trailing stream: camera-facing tongues streaming back from the rock, one hot
     * core tongue plus thinner side tongues.
     */
    static void drawTrail(GreatFireballCel.Ctx k, Vector3d center, Vector3d forward,
            float r, float speed, float age, int seed)
    {
        // This is the horizontal perpendicular to forward. It vanishes for a vertical stream,
        // which is why there is an x-axis fallback.
        Vector3d side = safe(new Vector3d(-forward.field_72449_c, 0, forward.field_72450_a),
                new Vector3d(1, 0, 0));
        // up2 is side × forward, at right angles to both.
        Vector3d up2 = safe(side.func_72431_c(forward), new Vector3d(0, 1, 0));
        // Input reaches 1 at age 3.5. At age 0 it is already 0.125.
        double grow = LavaScorchingVisualTimeline.smooth(Math.min(1.0f, (age + 0.5f) / 4.0f));
        int n = k.tier == 0 ? 4 : k.tier == 1 ? 3 : 2;
        float flick = age * 1.1f;
        for (int i = 0; i < n; i++)
        {
            boolean core = i == 0;
            double ga = Math.PI * 2 * GreatFireballCel.hash01(seed, i, 60);
            // The core tongue starts on the axis. Side tongues ring it at 0.45–0.85r.
            double gr = core ? 0.0 : r * (0.45 + 0.4 * GreatFireballCel.hash01(seed, i, 61));
            // The stream starts behind the rock.
            Vector3d base = center.func_178788_d(forward.func_186678_a(r * (core ? 0.4 : 0.15)))
                    .func_178787_e(side.func_186678_a(Math.cos(ga) * gr))
                    .func_178787_e(up2.func_186678_a(Math.sin(ga) * gr));
            // Tongue length grows in and flickers per tongue.
            double len = r * (core ? 2.6 : 1.8 + 1.2 * GreatFireballCel.hash01(seed, i, 62))
                    * speed * grow * (0.85 + 0.3 * GreatFireballCel.stepHash(seed, i, 63,
                    flick + i * 0.4f));
            double wid = r * (core ? 0.3 : 0.07 + 0.04 * GreatFireballCel.hash01(seed, i, 64));
            double curl = (GreatFireballCel.stepHash(seed, i, 65, flick * 0.8f + i * 0.3f)
                    - 0.5) * 0.5;
            streak(k, base, forward.func_186678_a(-1.0), len, wid, curl,
                    core ? 0xE2401A : LAVA_RED, core ? 0xFF7A1A : -1);
        }
    }

    /** Drips shed behind the rock: a few born per tick, drifting out, sagging and fading. */
    static void drawDrips(GreatFireballCel.Ctx k, Vector3d center, Vector3d forward, double speed,
            float r, float age, int seed)
    {
        // The far tier draws no drips.
        if (k.tier >= 2) return;
        Vector3d side = safe(new Vector3d(-forward.field_72449_c, 0, forward.field_72450_a),
                new Vector3d(1, 0, 0));
        Vector3d up2 = safe(side.func_72431_c(forward), new Vector3d(0, 1, 0));
        int perTick = k.tier == 0 ? 2 : 1;
        int newest = MathHelper.func_76141_d(age);
        // Drips born during the last nine ticks.
        for (int born = newest; born >= 0 && born > newest - 9; born--)
        {
            float since = age - born;
            for (int j = 0; j < perTick; j++)
            {
                // The ids stay distinct only while perTick is at most 4, since each tick reserves
                // four slots.
                int id = born * 4 + j;
                // Life is 4–9 ticks. The nine-tick window of birth times is just long enough to
                // cover the longest-lived drip.
                float life = 4.0f + GreatFireballCel.hash01(seed, id, 70) * 5.0f;
                if (since >= life) continue;
                double ga = Math.PI * 2 * GreatFireballCel.hash01(seed, id, 71);
                double rim = r * (0.6 + 0.3 * GreatFireballCel.hash01(seed, id, 72));
                double out = rim + r * 0.08 * since;
                // Sag grows with the square of time, so 0.27 after 3 ticks and 0.75 after 5.
                double sag = 0.03 * since * since;
                // Each drip falls back by speed per tick from 0.3r behind the centre, while its
                // ring radius widens by 0.08r per tick.
                Vector3d at = center.func_178788_d(forward.func_186678_a(r * 0.3 + speed * since))
                        .func_178787_e(side.func_186678_a(Math.cos(ga) * out))
                        .func_178787_e(up2.func_186678_a(Math.sin(ga) * out - sag));
                double grow = LavaScorchingVisualTimeline.smooth(since * 2.0f);
                // Fade bottoms out at 0.2, not 0, at the end of life. Expiry itself is handled by
                // the life check.
                double fade = 1.0 - 0.8 * LavaScorchingVisualTimeline.smooth(since / life);
                double height = r * (0.22 + 0.12 * GreatFireballCel.hash01(seed, id, 73)) * grow * fade;
                if (height <= 0.01) continue;
                // Tail points back along the stream and slightly up.
                double[] tail = {-forward.field_72450_a * 0.6 + up2.field_72450_a * 0.5,
                        -forward.field_72448_b * 0.6 + up2.field_72448_b * 0.5 + 0.2,
                        -forward.field_72449_c * 0.6 + up2.field_72449_c * 0.5};
                // Every drip is hot for its first 2.5 ticks, and every third one stays hot.
                boolean hot = since < 2.5f || (born + j) % 3 == 0;
                streak(k, at, new Vector3d(tail[0], tail[1], tail[2]), height, height * 0.38,
                        (GreatFireballCel.stepHash(seed, id, 74, since) - 0.5) * 1.2,
                        hot ? 0xFF7A1A : LAVA_RED, hot ? 0xFFC836 : -1);
            }
        }
    }

    /** A lava strand spat from the mouth to the rock; keys scales its width and gates it. */
    static void drawSpit(GreatFireballCel.Ctx k, Vector3d mouth, Vector3d center,
            float r, float keys, int seed, float age)
    {
        if (keys <= 0.01f) return;
        Vector3d d = center.func_178788_d(mouth);
        double len = d.func_72433_c();
        // Strands shorter than 0.3 are skipped. The 1.05 factor below runs the strand slightly
        // into the rock.
        if (len < 0.3) return;
        streak(k, mouth, d, len * 1.05, r * 0.45 * keys,
                (GreatFireballCel.stepHash(seed, 0, 80, age) - 0.5) * 0.4, 0xE2401A, 0xFFC836);
    }

    /** Camera-facing tongue along a direction; skipped when it points at the camera. */
    private static void streak(GreatFireballCel.Ctx k, Vector3d from, Vector3d alongAim,
            double len, double width, double curl, int colorIn, int colorOut)
    {
        double[] cam = GreatFireballCel.toward(k, from.field_72450_a, from.field_72448_b,
                from.field_72449_c);
        double[] aim = GreatFireballCel.normalize(alongAim.field_72450_a, alongAim.field_72448_b,
                alongAim.field_72449_c);
        double ip = aim[0] * cam[0] + aim[1] * cam[1] + aim[2] * cam[2];
        // This takes the aim direction with its camera-facing part removed, so the quad faces the
        // camera. When aim is parallel to the view, the result collapses.
        double[] right = GreatFireballCel.normalize(aim[0] - cam[0] * ip, aim[1] - cam[1] * ip,
                aim[2] - cam[2] * ip);
        double[] up = GreatFireballCel.cross(cam, right);
        // A short up vector means aim and view are nearly parallel. The check below drops that
        // case before dividing by ul.
        double ul = Math.sqrt(up[0] * up[0] + up[1] * up[1] + up[2] * up[2]);
        if (ul < 0.2) return; // stream pointed straight at the camera: a dot, skip it
        up = new double[] {up[0] / ul, up[1] / ul, up[2] / ul};
        // visible is the sine of the angle between aim and view. End-on the tongue keeps 30% of
        // its length; side-on it keeps all of it.
        double visible = Math.sqrt(Math.max(0.0, 1.0 - ip * ip));
        // Foreshortened length, floored so a tongue seen nearly end-on stays visible.
        GreatFireballCel.tongue(k, from.field_72450_a, from.field_72448_b, from.field_72449_c,
                right, up, cam, len * (0.3 + 0.7 * visible), width, curl, colorIn, colorOut);
    }

    // endregion
    // region scorch pool

    /**
     * The scar: a flat disc of Voronoi plates with a ragged edge and a dark rim.
     * Heat (0..1) brightens the seams and the centre.
     */
    static void drawPool(GreatFireballCel.Ctx k, double cx, double cy, double cz, double radius,
            float heat, float river, int seed)
    {
        if (radius <= 0.05) return;
        int rings = k.tier == 0 ? 7 : k.tier == 1 ? 5 : 4;
        int segments = k.tier == 0 ? 36 : k.tier == 1 ? 26 : 18;
        // Voronoi plate centres in the unit disc; the seams between them glow.
        int cellCount = 14;
        double[] cells = new double[cellCount * 2];
        for (int i = 0; i < cellCount; i++)
        {
            double ga = Math.PI * 2 * GreatFireballCel.hash01(seed, i, 90);
            // The sqrt of a uniform value spreads centres evenly over the disc's area. The ×1.05
            // lets a few sit just past the edge, so edge plates are cut open.
            double gr = Math.sqrt(GreatFireballCel.hash01(seed, i, 91)) * 1.05;
            cells[i * 2] = Math.cos(ga) * gr;
            cells[i * 2 + 1] = Math.sin(ga) * gr;
        }
        // Per-segment edge radius keeps the border ragged.
        double[] bnd = new double[segments];
        // The edge radius is 82–100% of the pool radius per segment.
        for (int s = 0; s < segments; s++)
            bnd[s] = 0.82 + 0.18 * GreatFireballCel.hash01(seed, s, 92);
        // Dark rim: a slightly larger disc drawn just below the pool.
        double pen = Math.max(0.05, k.outline * 1.6);
        for (int s = 0; s < segments; s++)
        {
            // The segment index wraps, so the last segment closes onto the first.
            int s1 = (s + 1) % segments;
            double a0 = Math.PI * 2 * s / segments, a1 = Math.PI * 2 * s1 / segments;
            double r0 = radius * bnd[s] + pen, r1 = radius * bnd[s1] + pen;
            // Repeating the last corner makes this quad a triangle of a fan. The 0.004 drop keeps
            // the rim under the pool surface without z-fighting.
            GreatFireballCel.quad(k, cx, cy - 0.004, cz,
                    cx + Math.cos(a0) * r0, cy - 0.004, cz + Math.sin(a0) * r0,
                    cx + Math.cos(a1) * r1, cy - 0.004, cz + Math.sin(a1) * r1,
                    cx + Math.cos(a1) * r1, cy - 0.004, cz + Math.sin(a1) * r1, CRUST_OUTLINE);
        }
        float v = GreatFireballCel.rowV(8);
        // Seam width in unit-disc units: 0.06 cold, up to 0.14 at full heat.
        double seam = 0.06 + 0.08 * heat;
        // Ring 0 has radius 0, so the innermost quads collapse to triangles at the centre.
        for (int i = 0; i < rings; i++)
        {
            for (int s = 0; s < segments; s++)
            {
                int s1 = (s + 1) % segments;
                double[] a = poolPoint(i, s, rings, segments, bnd, radius);
                double[] b = poolPoint(i, s1, rings, segments, bnd, radius);
                double[] c = poolPoint(i + 1, s1, rings, segments, bnd, radius);
                double[] d = poolPoint(i + 1, s, rings, segments, bnd, radius);
                float ua = poolShade(a, radius, cells, cellCount, seam, heat, river, seed);
                float ub = poolShade(b, radius, cells, cellCount, seam, heat, river, seed);
                float uc = poolShade(c, radius, cells, cellCount, seam, heat, river, seed);
                float ud = poolShade(d, radius, cells, cellCount, seam, heat, river, seed);
                shadedQuad(k, cx + a[0], cy, cz + a[1], ua, cx + b[0], cy, cz + b[1], ub,
                        cx + c[0], cy, cz + c[1], uc, cx + d[0], cy, cz + d[1], ud, v);
            }
        }
    }

    /** Point on ring i of segment s, scaled by that segment's edge radius. */
    private static double[] poolPoint(int i, int s, int rings, int segments,
            double[] bnd, double radius)
    {
        // t runs 0..1, so ring i = rings lands exactly on the ragged edge, radius·bnd[s].
        double t = (double) i / rings;
        double a = Math.PI * 2 * s / segments;
        double r = radius * bnd[s] * t;
        return new double[] {Math.cos(a) * r, Math.sin(a) * r};
    }

    /** Hot-at-center, cool-at-rim plate shade with crack seams. */
    private static float poolShade(double[] p, double radius, double[] cells, int cellCount,
            double seam, float heat, float river, int seed)
    {
        // Positions are divided by radius, matching the unit-disc plate centres. The start value 9
        // exceeds any distance possible here (about 2.05 at most).
        double x = p[0] / radius, z = p[1] / radius;
        double best = 9, second = 9;
        int bi = 0;
        for (int c = 0; c < cellCount; c++)
        {
            double d = Math.sqrt((x - cells[c * 2]) * (x - cells[c * 2]) + (z - cells[c * 2 + 1])
                    * (z - cells[c * 2 + 1]));
            if (d < best)
            {
                second = best;
                best = d;
                bi = c;
            }
            else if (d < second) second = d;
        }
        // Seam weight: 1 on the border between the two nearest plates.
        double crack = 1.0 - LavaScorchingVisualTimeline.smooth((float) ((second - best) / seam));
        // hot is 1 at the centre, falls linearly, and is 0 at the edge and beyond.
        double hot = 1.0 - Math.min(1.0, Math.sqrt(x * x + z * z));
        double stone = 0.03 + 0.1 * GreatFireballCel.hash01(seed, bi, 93) + 0.3 * heat * hot;
        // Seam brightness rises with heat, flare and closeness to the centre.
        double channel = 0.5 + 0.3 * heat + 0.15 * river + 0.1 * hot;
        return GreatFireballCel.clampU(stone + (channel - stone) * crack);
    }

    /** Double-sided quad with per-vertex U (shade ramp position). */
    private static void shadedQuad(GreatFireballCel.Ctx k, double ax, double ay, double az, float ua,
            double bx, double by, double bz, float ub, double cx, double cy, double cz, float uc,
            double dx, double dy, double dz, float ud, float v)
    {
        // Each call writes eight vertices, the front and back faces. U carries the shade and
        // colour stays white.
        IVertexBuilder b = k.b;
        Matrix4f m = k.m;
        b.func_227888_a_(m, (float) ax, (float) ay, (float) az).func_225586_a_(255, 255, 255, 255)
                .func_225583_a_(ua, v).func_181675_d();
        b.func_227888_a_(m, (float) bx, (float) by, (float) bz).func_225586_a_(255, 255, 255, 255)
                .func_225583_a_(ub, v).func_181675_d();
        b.func_227888_a_(m, (float) cx, (float) cy, (float) cz).func_225586_a_(255, 255, 255, 255)
                .func_225583_a_(uc, v).func_181675_d();
        b.func_227888_a_(m, (float) dx, (float) dy, (float) dz).func_225586_a_(255, 255, 255, 255)
                .func_225583_a_(ud, v).func_181675_d();
        // Back face: same corners in reverse winding.
        b.func_227888_a_(m, (float) ax, (float) ay, (float) az).func_225586_a_(255, 255, 255, 255)
                .func_225583_a_(ua, v).func_181675_d();
        b.func_227888_a_(m, (float) dx, (float) dy, (float) dz).func_225586_a_(255, 255, 255, 255)
                .func_225583_a_(ud, v).func_181675_d();
        b.func_227888_a_(m, (float) cx, (float) cy, (float) cz).func_225586_a_(255, 255, 255, 255)
                .func_225583_a_(uc, v).func_181675_d();
        b.func_227888_a_(m, (float) bx, (float) by, (float) bz).func_225586_a_(255, 255, 255, 255)
                .func_225583_a_(ub, v).func_181675_d();
    }

    // endregion
    // region impact

    /**
     * Burst or eruption around the impact point; cameraLocal is the camera in that
     * frame and sinkBelow the drop to the ground (NaN when there is none).
     */
    static void renderImpact(MatrixStack mat, IRenderTypeBuffer bufferSource,
            Vector3d cameraLocal, float radius, float age, int seed, boolean geyser,
            double sinkBelow)
    {
        // Detail tier comes from the camera's distance to the impact point.
        GreatFireballCel.Ctx k = new GreatFireballCel.Ctx(mat.func_227866_c_().func_227870_a_(),
                cameraLocal.field_72450_a, cameraLocal.field_72448_b, cameraLocal.field_72449_c,
                GreatFireballCel.tierFor(cameraLocal.func_72433_c()), 1.0f);
        k.b = bufferSource.getBuffer(GreatFireballCel.SOLID);
        // sinkBelow == sinkBelow is false only for NaN, which is how a missing floor is signalled.
        boolean floorKnown = sinkBelow == sinkBelow;
        // The impact frame puts the burst at the origin, so the floor sits at minus the drop. With
        // no floor, 0 is only a placeholder, and every floor-dependent step checks floorKnown
        // first.
        double sinkY = floorKnown ? -sinkBelow : 0.0;
        if (geyser) drawEruption(k, radius, age, seed, sinkY);
        else drawBlast(k, radius, age, seed, floorKnown, sinkY);
    }

    /** Ground burst: flash, splash, rays, shockwave, settled scar, spatter, steam. */
    private static void drawBlast(GreatFireballCel.Ctx k, float r, float age, int seed,
            boolean floorKnown, double sinkY)
    {
        // sub is the whole beat. Beats 0 and 1 are the flash domes, and the splash starts at beat
        // 2.
        int sub = MathHelper.func_76141_d(age);
        // Every burst size derives from pr, which is 30% of the impact radius.
        double pr = r * 0.3;
        // Burst centre sits half a radius above the ground when the floor is known.
        double eyeY = floorKnown ? sinkY + pr * 0.5 : 0.0;
        if (sub == 0)
        {
            // First beat: a starburst just behind the core plus a small hot dome.
            double[] cam = GreatFireballCel.toward(k, 0, eyeY, 0);
            // The starburst is pushed 0.7pr away from the camera, so it sits behind the dome.
            GreatFireballCel.starburst(k, -cam[0] * pr * 0.7, eyeY - cam[1] * pr * 0.7, -cam[2] * pr * 0.7,
                    pr * 1.6, pr * 1.05, 12, 0xFFF0A8, ROCK_OUTLINE, seed);
            blob(k, 0, eyeY, 0, pr * 0.5, 0, 6, 0.0f, 0xFFFDF0, 0xFFAA28, 1.5f, seed,
                    BLOB_RES, Double.NaN);
        }
        else if (sub == 1)
        {
            // Second beat: a larger dome with a heavy outline.
            blob(k, 0, eyeY, 0, pr * 0.75, 0, 6, 0.0f, 0x1C060A, 0xFFFDF0, 2.3f, seed,
                    BLOB_RES, Double.NaN);
        }
        else drawSplash(k, pr, age, seed, floorKnown, sinkY, eyeY);
        drawRays(k, pr, age, seed, eyeY);
        // Ground shockwave and settled scar, only when there is a floor.
        if (floorKnown)
        {
            float ring = LavaScorchingVisualTimeline.ringRadius(age);
            if (ring > 0.0f)
            {
                double core = r * LavaScorchingVisualTimeline.ringWidth(age) * 0.6;
                double sy = sinkY + 0.03;
                int segs = RING_SEGMENTS[k.tier];
                // The outline ring is drawn first and wider, by at least 0.03. The coloured ring
                // goes 0.008 above it so it stays on top.
                GreatFireballCel.flatRing(k, sy, r * 0.7 * ring,
                        core + Math.max(0.03, k.outline * 0.9), segs, ROCK_OUTLINE); // crust line
                GreatFireballCel.flatRing(k, sy + 0.008, r * 0.7 * ring, core,
                        segs, age < 3 ? 0xFFF0A8 : 0xFF7A1A); // pale early, orange later
            }
            float scar = LavaScorchingVisualTimeline.scarScale(age);
            // The scar grows to 1.25pr at full scarScale and takes its heat from the timeline. The
            // river term is 0.
            if (scar > 0.0f) drawPool(k, 0, sinkY + 0.02, 0,
                    pr * 1.25 * scar, LavaScorchingVisualTimeline.scarHeat(age), 0, seed);
        }
        drawSpatter(k, pr, age, seed, floorKnown, sinkY, eyeY);
        drawSteam(k, pr, age, seed, eyeY);
    }

    /**
     * Lava splash: a central dome with puffs thrown around it, every blob clipped at
     * the floor when the floor is known.
     */
    private static void drawSplash(GreatFireballCel.Ctx k, double pr, float age, int seed,
            boolean floorKnown, double sinkY, double eyeY)
    {
        float sp = LavaScorchingVisualTimeline.splashScale(age);
        // This return comes before the mass correction is switched on, so leaving early never
        // leaves it enabled.
        if (sp <= 0f) return;
        double floor = floorKnown ? sinkY + 0.01 : Double.NaN;
        // pace halves age, so the stepped jitter changes every second tick. husk falls 0.012 per
        // tick: 0.12 at age 0, 0 at age 10, then held at −0.12 from age 20.
        float pace = age / 2f;
        // Shading bias of the molten blobs eases off as the splash ages.
        float husk = (float) (0.12 - 0.012 * Math.min(age, 20f));

        // Shared mass shading for the splash, turned off again at the end.
        k.mass(0, eyeY, 0, 0.85f, floorKnown ? sinkY : eyeY - pr, pr * 2.0);
        // Central dome.
        blob(k, 0, eyeY, 0, pr * 0.72 * sp, 1, 10, husk, 0xFFFFFF, 0x3A0A14, 1f, seed,
                BLOB_RES, floor);
        // Puffs around the dome: grounded ones stay above the floor.
        int lobes = k.tier >= 2 ? 5 : 8;
        for (int i = 0; i < lobes; i++)
        {
            double ga = Math.PI * 2 * (i + 0.5 * (GreatFireballCel.hash01(seed, i, 201)
                    - 0.5)) / lobes + (GreatFireballCel.stepHash(seed, i, 300, pace) - 0.5) * 0.35;
            // Grounded puffs rise 6–70° so none sink into the floor. Airborne ones fill −60..60°.
            double elev = Math.toRadians(floorKnown ? 6.0 + 64.0 * GreatFireballCel.hash01(seed, i, 202)
                    : -60.0 + 120.0 * GreatFireballCel.hash01(seed, i, 202)); // airborne: wide cap
            double lr = pr * 0.7 * sp * (0.88 + 0.24 * GreatFireballCel.hash01(seed, i, 203));
            double sz = pr * sp * (0.36 + 0.16 * GreatFireballCel.hash01(seed, i, 204))
                    * (0.9 + 0.2 * GreatFireballCel.stepHash(seed, i, 340, pace));
            double lx = Math.cos(elev) * Math.cos(ga) * lr;
            double ly = eyeY + Math.sin(elev) * lr;
            double lz = Math.cos(elev) * Math.sin(ga) * lr;
            // Crust puffs are 20% smaller and use a cooler bias and the crust outline.
            if (i % 3 == 2) // every third puff is cooled crust
                blob(k, lx, ly, lz, sz * 0.8, 2, 8, -0.42f, 0xFFFFFF, CRUST_OUTLINE, 1f,
                        seed + i * 17, BLOB_RES, floor);
            else blob(k, lx, ly, lz, sz, 1, 10, husk - 0.04f, 0xFFFFFF, 0x3A0A14, 1f,
                    seed + i * 17, BLOB_RES, floor);
        }

        // This must stay after every splash blob. Later layers of the frame would otherwise
        // inherit the splash mass shading.
        k.mass(0, 0, 0, 0, 0, 1); // mass correction off again
    }

    /** Radiating rays, each with a thinner bright core. */
    private static void drawRays(GreatFireballCel.Ctx k, double pr, float age, int seed,
            double eyeY)
    {
        float length = LavaScorchingVisualTimeline.rayLength(age);
        if (length <= 0.0f) return;
        int n = k.tier >= 2 ? 8 : 12;
        // Ray colour cools by beat: pale below age 2, yellow below 4, then orange.
        int crust = age < 2 ? 0xFFF0A8 : age < 4 ? 0xFFC836 : 0xFF7A1A;
        for (int i = 0; i < n; i++)
        {
            // Elevation between 6 and 78 degrees, so no ray points into the floor.
            double elev = Math.toRadians(6.0 + 72.0 * GreatFireballCel.hash01(seed, i, 51));
            double az = Math.PI * 2 * (i + 0.7 * (GreatFireballCel.hash01(seed, i, 52)
                    - 0.5)) / n;
            double[] dir = {Math.cos(az) * Math.cos(elev), Math.sin(elev), Math.sin(az) * Math.cos(elev)};
            double rl = pr * 2.2 * length * (0.7 + 0.5 * GreatFireballCel.hash01(seed, i, 54));
            double rw = pr * 0.13 * length * (0.8 + 0.45 * GreatFireballCel.hash01(seed, i, 55));
            // outer ray, then the hot core filament inside it
            GreatFireballCel.ray(k, 0, eyeY, 0, dir, pr * 0.25, rl, rw, 0.0, crust);
            GreatFireballCel.ray(k, 0, eyeY, 0, dir, pr * 0.35, rl * 0.7, rw * 0.42, 0.015, 0xFFFDF0);
        }
    }

    /** Ballistic spatter: lava drops + a few crust chunks lofted by the blast. */
    private static void drawSpatter(GreatFireballCel.Ctx k, double pr, float age, int seed,
            boolean floorKnown, double sinkY, double eyeY)
    {
        // Spatter starts one beat after impact. The 26-tick cap also trims chunks, whose life can
        // reach 28.
        float vAge = age - 1;
        if (vAge <= 0 || vAge > 26) return;
        int drops = k.tier == 0 ? 18 : k.tier == 1 ? 11 : 6;
        // The far tier draws no chunks at all.
        int chunks = k.tier == 0 ? 7 : k.tier == 1 ? 4 : 0;
        for (int i = 0; i < drops + chunks; i++)
        {
            boolean chunk = i >= drops;
            // Drops last 10–20 ticks, chunks 18–28.
            float life = (chunk ? 18 : 10) + GreatFireballCel.hash01(seed, i, 81) * 10;
            if (vAge >= life) continue;
            // With a floor, elevation is 25–80°; airborne, it spans −40..70°.
            double el = Math.toRadians((floorKnown ? 25.0 : -40.0)
                    + (floorKnown ? 55.0 : 110.0) * GreatFireballCel.hash01(seed, i, 82));
            double az = Math.PI * 2 * GreatFireballCel.hash01(seed, i, 83);
            double[] dir = {Math.cos(az) * Math.cos(el), Math.sin(el), Math.sin(az) * Math.cos(el)};
            double speed = pr * (chunk ? 0.2 : 0.26) * (0.6 + 0.6 * GreatFireballCel.hash01(seed, i, 85));
            double g = chunk ? 0.03 : 0.02;
            double px = dir[0] * speed * vAge;
            double py = eyeY + dir[1] * speed * vAge - g * vAge * vAge;
            double pz = dir[2] * speed * vAge;
            // A drop below the floor is simply not drawn for the rest of its life.
            if (floorKnown && py < sinkY + 0.05) continue; // fell back into the pool
            // Spatter grows in over its first half tick.
            double grow = LavaScorchingVisualTimeline.smooth(vAge * 2f);
            if (chunk)
            {
                double sz = pr * (0.12 + 0.08 * GreatFireballCel.hash01(seed, i, 86)) * grow;
                blob(k, px, py, pz, sz, 2, 8, -0.42f, 0xFFFFFF, CRUST_OUTLINE, 0.9f, seed + i * 31,
                        CHUNK_RES, Double.NaN);
            }
            else
            {
                // Drops are streaks trailing back along their current velocity.
                double length = pr * 0.26 * (1.0 - 0.75
                        * LavaScorchingVisualTimeline.smooth(vAge / life)) * grow;
                // This is the time derivative of py above. It is negated below so the streak
                // trails behind the drop's motion.
                double vyNow = dir[1] * speed - 2 * g * vAge;
                Vector3d vel = new Vector3d(-dir[0] * speed, -vyNow, -dir[2] * speed);
                boolean hot = i % 3 == 0 || vAge < 4;
                streak(k, new Vector3d(px, py, pz), vel, length, length * 0.36,
                        (GreatFireballCel.stepHash(seed, i, 87, vAge) - 0.5) * 1.2,
                        hot ? 0xFF7A1A : 0xE2401A, hot ? 0xFFC836 : -1);
            }
        }
    }

    /** Rising steam puffs above the burst. */
    private static void drawSteam(GreatFireballCel.Ctx k, double pr, float age, int seed, double eyeY)
    {
        // Steam starts at beat 5; steamScale shapes each puff's growth.
        if (age < 5) return;
        // rise is 0.075 per unit of steamRise, scaled per puff by 0.85–1.15.
        float lift = LavaScorchingVisualTimeline.steamRise(age);
        double rise = 0.075 * lift;
        float drift = age / 4f; // stepped puff jiggle
        int n = k.tier == 2 ? 6 : 10;
        for (int i = 0; i < n; i++)
        {
            float scale = LavaScorchingVisualTimeline.steamScale(age, i);
            if (scale <= 0f) continue;
            double ga = Math.PI * 2 * (i + 0.5 * GreatFireballCel.hash01(seed, i, 101)) / n;
            // The first four puffs form a tight inner ring, 0.4pr out. The rest sit at 0.95pr.
            double gr = pr * (i < 4 ? 0.4 : 0.95) * (0.85 + 0.3 * GreatFireballCel.hash01(seed, i, 102));
            double big = pr * (i < 4 ? 0.62 : 0.5) * (0.85 + 0.3 * GreatFireballCel.hash01(seed, i, 103));
            double px = Math.cos(ga) * gr + (GreatFireballCel.stepHash(seed, i, 104, drift) - 0.5) * 0.12 * big;
            double pz = Math.sin(ga) * gr + (GreatFireballCel.stepHash(seed, i, 105, drift) - 0.5) * 0.12 * big;
            // Inner puffs sit higher; all of them climb with steamRise.
            double py = eyeY + pr * (i < 4 ? 0.75 : 0.3)
                    + rise * (0.85 + 0.3 * GreatFireballCel.hash01(seed, i, 106));
            int row = age < 16 ? 5 : 4; // shade ramp row switches late in the steam
            blob(k, px, py, pz, big * scale * 0.75, 2, row, 0.0f, 0xFFFFFF, 0x1A1020, 0.9f,
                    seed + i * 7, BLOB_RES, Double.NaN);
        }
    }

    /** Eruption: lava geyser columns, arcing sparks, an expanding ring and steam. */
    private static void drawEruption(GreatFireballCel.Ctx k, float pr, float age, int seed,
            double sinkY)
    {
        float rise = LavaScorchingVisualTimeline.geyserHeight(age);
        int gNum = k.tier == 0 ? 6 : k.tier == 1 ? 4 : 3;
        for (int i = 0; i < gNum; i++)
        {
            double ga = Math.PI * 2 * (i + 0.6 * (GreatFireballCel.hash01(seed, i, 111) - 0.5)) / gNum;
            double gr = pr * (0.18 + 0.3 * GreatFireballCel.hash01(seed, i, 112));
            double px = Math.cos(ga) * gr, pz = Math.sin(ga) * gr;
            double top = pr * (0.35 + 0.35 * GreatFireballCel.hash01(seed, i, 113)) * rise;
            double w = pr * (0.07 + 0.04 * GreatFireballCel.hash01(seed, i, 114));
            // Columns shorter than 0.05 are skipped.
            if (top <= 0.05) continue;
            // Column of stacked blobs, narrowing toward the top.
            int segs = 3;
            for (int s = 0; s < segs; s++)
            {
                // The blob centres sit at 1/6, 1/2 and 5/6 of the column height.
                double t = (s + 0.5) / segs;
                // The lowest blob is 1.17w and the top one 0.83w, each scaled by 0.6–1.0 as the
                // geyser rises.
                double sz = w * (1.25 - 0.5 * t) * (0.6 + 0.4 * rise);
                blob(k, px, sinkY + top * t, pz, sz, 1, 10, 0.04f,
                        0xFFFFFF, 0x3A0A14, 0.9f, seed + i * 13 + s, BLOB_RES, sinkY + 0.01); // stops at the crater floor
            }
            // The flicker streak sits at 85% of the column height, pointing straight up.
            streak(k, new Vector3d(px, sinkY + top * 0.85, pz), new Vector3d(0, 1, 0),
                    w * 2.6, w * 0.9, (GreatFireballCel.stepHash(seed, i, 115, age * 0.8f) - 0.5) * 1.4,
                    0xFF7A1A, 0xFFC836);
        }
        // Traveling sparks arcing away from the columns.
        if (k.tier < 2) for (int i = 0; i < 10; i++)
        {
            // Spark starts are staggered over 0–4 ticks after the first beat.
            float vAge = age - 1 - GreatFireballCel.hash01(seed, i, 120) * 4;
            float life = 8 + GreatFireballCel.hash01(seed, i, 121) * 6;
            if (vAge <= 0 || vAge >= life) continue;
            double a = Math.PI * 2 * GreatFireballCel.hash01(seed, i, 122);
            double dist = pr * 0.05 * vAge, hop = pr * 0.12 * vAge;
            // The arc is linear lift minus a quadratic drop. At pr = 5 the drop is 0.03·vAge², and
            // the spark meets the floor again at vAge = 20, past every spark's life.
            double spark = sinkY + hop - 0.03 * vAge * vAge * pr / 5.0;
            if (spark < sinkY) continue; // landed in the crater
            double sz = pr * 0.06 * (1 - 0.6 * vAge / life)
                    * LavaScorchingVisualTimeline.smooth(vAge * 2f);
            streak(k, new Vector3d(Math.cos(a) * dist, spark, Math.sin(a) * dist),
                    new Vector3d(-Math.cos(a), 0.6, -Math.sin(a)), sz * 2.4, sz * 0.9, 0.3,
                    0xFF7A1A, 0xFFC836);
        }
        // Outlined ring expanding over the ground for the first 8 ticks, thinning out.
        float ringR = LavaScorchingVisualTimeline.eruptionRing(age);
        if (age < 8)
        {
            // The band width thins linearly to 0 at age 8, where the ring stops drawing.
            double core = pr * 0.035 * (1.0 - age / 8f);
            int segs = RING_SEGMENTS[k.tier];
            GreatFireballCel.flatRing(k, sinkY + 0.035, pr * ringR,
                    core + Math.max(0.03, k.outline * 0.8), segs, ROCK_OUTLINE); // crust line
            GreatFireballCel.flatRing(k, sinkY + 0.043, pr * ringR, core, segs,
                    0xFF7A1A);
        }
        // Three steam puffs rising over the vent.
        float stGain = LavaScorchingVisualTimeline.eruptionSteam(age);
        if (stGain > 0f) for (int i = 0; i < 3; i++)
        {
            // Each of the three puffs gets one third of the circle, offset within it by the hash.
            double ga = Math.PI * 2 * (i + GreatFireballCel.hash01(seed, i, 130)) / 3;
            double dist = pr * 0.22, sz = pr * (0.14 + 0.06 * GreatFireballCel.hash01(seed, i, 131)) * stGain;
            blob(k, Math.cos(ga) * dist, sinkY + pr * 0.25 + 0.05 * age, Math.sin(ga) * dist,
                    sz, 2, 5, 0.0f, 0xFFFFFF, 0x1A1020, 0.8f, seed + 500 + i, BLOB_RES,
                    Double.NaN);
        }
    }

    // endregion
    // region blob helper

    private static void blob(GreatFireballCel.Ctx k, double cx, double cy, double cz, double radius,
            int colorMode, int row, float depthBias, int colorIn, int colorOut,
            float outlineMul, int seed, int[][] resTable, double cleanBelow)
    {
        // resTable is indexed by tier. cleanBelow is NaN wherever no floor clip is wanted.
        if (radius <= 0.01) return;
        int[] res = resTable[k.tier];
        GreatFireballCel.drawBlob(k, GreatFireballCel.buildBlob(res[0], res[1], cx, cy, cz, radius, 1.0, 0.1, seed, cleanBelow),
                colorMode, row, depthBias, colorIn, colorOut, outlineMul);
    }

    /** Normalized value, or the normalized fallback when value is null or near zero. */
    static Vector3d safe(Vector3d v, Vector3d fallback)
    {
        // Squared length below 1e-6 means length below 0.001. The fallback is normalised too, so
        // callers always get a unit vector.
        if (v == null || v.func_189985_c() < 1e-6) return fallback.func_72432_b();
        return v.func_72432_b();
    }

    // endregion
}
