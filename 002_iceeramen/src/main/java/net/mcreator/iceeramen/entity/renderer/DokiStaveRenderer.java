/*
 * Builds one frame of a music-stave effect from its age alone. Timing values decide which stretch
 * of a wobbling Bézier curve is visible. The curve is sampled into spine points with tangent and
 * cross vectors, and a faint band, five staff lines and a set of notes become quads in one batch
 * queued at the end. Notes are rebuilt every frame from randomness seeded by the effect seed and
 * note index, so a note keeps its glyph and pitch with no stored state. Every position is made
 * camera-relative before any quad is built.
 */
package net.mcreator.iceeramen.entity.renderer;

import java.util.Random;

import net.mcreator.iceeramen.systems.jutsu.DokiVfx;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ActiveRenderInfo;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.entity.Entity;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Quaternion;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.math.vector.Vector3f;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * A music stave unrolling from the flute toward its target. Five staff lines
 * over a faint band follow a wobbling curve, and every few ticks a note is
 * picked up and carried along it. Notes are drawn from the {@code doki_notes}
 * atlas, filled with the variant's colour, with a halo, a shine and a periodic
 * sheen sweep. Band, lines and notes share one translucent deferred batch.
 */
@OnlyIn(Dist.CLIENT)
public final class DokiStaveRenderer {
    public static final ResourceLocation TEXTURE =
            new ResourceLocation("iceeramen", "textures/effects/doki_notes.png");

    // Note fill per variant. Variant 3 ignores the stored value and cycles
    // through the three per note instead. Fill only: the halo is a lightened
    // fill, and the shine and sheen passes stay white.
    static final int[] FILL = {0x1FD167, 0xFFA21C, 0xA259FF};
    // The staff lines: a pale, faintly blue white.
    static final int STAVE = 0xEEE6FF;
    /**
     * Peak opacities of the staff lines and the band; each is multiplied by the per-sample alpha
     * computed in render.
     */
    static final float STAVE_ALPHA = 0.78f;
    static final float BAND_ALPHA = 0.10f;
    /** A new note falls due every this many ticks. */
    static final int NOTE_EVERY = 3;
    /**
     * Segments the visible part of the curve is split into; the spine arrays hold SAMPLES + 1
     * points.
     */
    static final int SAMPLES = 40;
    /**
     * Spacing between adjacent staff lines, also the unit for note pitch offsets (half a GAP per
     * pitch step).
     */
    static final double GAP = 0.15D;
    /**
     * Half-width of each staff-line ribbon.
     */
    static final double LINE_HALF = 0.07D;
    /** Base half-size of a note quad. */
    static final double NOTE_HALF = 0.42D;

    /** Each glyph's head-centre as {u_frac, v_frac} within its cell — for centring. */
    private static final double[][] HEAD = {
            {0.417D, 0.719D},
            {0.417D, 0.719D},
            {0.292D, 0.729D},
            {0.417D, 0.719D},
    };

    /**
     * Atlas size in pixels; every UV constant below is a pixel position divided by it, e.g. HALO_U
     * = 128 / 512 = 0.25.
     */
    private static final float ATLAS = 512f;
    private static final float CELL = 64f / ATLAS; // 0.125
    private static final float FILL_U = 0f;
    private static final float HALO_U = 128f / ATLAS;
    private static final float SHINE_U = 256f / ATLAS;
    private static final float SHEEN_V = 256f / ATLAS;
    /** Frames of the sheen sweep, laid out along u with one row per glyph. */
    static final int SHEEN_FRAMES = 8;
    /** Ticks between sweeps, and how much of that is the sweep itself. The rest
     *  of the period the sheen is off. */
    static final float SHEEN_PERIOD = 17f;
    /**
     * With a 17-tick period and a 7-tick sweep, the sheen is visible for 7 ticks of every 17.
     */
    static final float SHEEN_SWEEP = 7f;
    /**
     * A single texel sampled at every band vertex, so the band shows plain vertex colour.
     */
    private static final float SOLID_U = 392f / ATLAS;
    private static final float SOLID_V = 8f / ATLAS;

    /**
     * The line ribbon maps across v 128..160 px; u runs along the line and repeats.
     */
    private static final float LINE_V0 = 128f / ATLAS;
    private static final float LINE_V1 = 160f / ATLAS;
    /**
     * Blocks of arc length per texture repeat along a staff line.
     */
    private static final double LINE_REPEAT = 6.0D;

    private static final RenderType TYPE = DokiDeferredPass.Types.translucent(
            "iceeramen_doki_stave", TEXTURE, false);

    private DokiStaveRenderer() {}

    static void render(DokiVfx.VfxEntity fx, Entity owner, float pt) {
        // Age in ticks plus the partial tick, so motion is smooth between ticks.
        float age = fx.field_70173_aa + pt;
        // A non-negative endTick takes precedence over duration as the tick when the stave starts
        // rolling up.
        int span = fx.endTick() >= 0 ? fx.endTick() : fx.duration();
        // The stave unrolls over a short window, stays a while, then rolls up
        // from the tail and fades.
        float window = MathHelper.func_76131_a(span * 0.40f, 6f, 14f);
        float reveal = smooth(MathHelper.func_76131_a(age / window, 0f, 1f));
        // The tail rolls up over 12 ticks after span; the fade starts 4.2 ticks after span and
        // ends about 7.8 ticks later, near when the tail finishes.
        float tail = smooth(MathHelper.func_76131_a((age - span) / 12f, 0f, 1f));
        float fade = 1f - smooth(MathHelper.func_76131_a((age - span - 4.2f) / 7.7999997f, 0f, 1f));
        // Skip the frame when under 2% of the curve is visible or it is almost fully faded.
        if (reveal - tail < 0.02f || fade <= 0.01f) {
            return;
        }

        ActiveRenderInfo cam = Minecraft.func_71410_x().field_71460_t.func_215316_n();
        Vector3d cp = cam.func_216785_c();
        Quaternion rot = cam.func_227995_f_();
        // Camera right and up axes, used to turn notes to face the viewer.
        Vector3d camRight = rotate(rot, 1f, 0f, 0f);
        Vector3d camUp = rotate(rot, 0f, 1f, 0f);

        Vector3d flute = DokiVfxRenderer.flute(owner, pt).func_178788_d(cp);
        Vector3d forward = DokiVfxRenderer.forward(owner, pt);
        // Aimed at the target entity: take its interpolated position and land
        // on its body.
        Entity aim = fx.targetEntity();
        // Seeding from the effect seed keeps the wobble phase and the fallback destination offset
        // fixed across frames.
        Random rng = new Random(fx.seed() * 6151L + 77L);
        double signature = rng.nextDouble() * Math.PI * 2D;

        // Horizontal perpendicular to forward, with zero y.
        Vector3d side = new Vector3d(forward.field_72449_c, 0D, -forward.field_72450_a);
        Vector3d dest;
        if (aim != null) {
            // Interpolates between the target's previous-tick and current positions using the
            // partial tick.
            double ax = MathHelper.func_219803_d(pt, aim.field_70142_S, aim.func_226277_ct_());
            double ay = MathHelper.func_219803_d(pt, aim.field_70137_T, aim.func_226278_cu_());
            double az = MathHelper.func_219803_d(pt, aim.field_70136_U, aim.func_226281_cx_());
            // A point near the top of the body.
            dest = new Vector3d(ax, ay + aim.func_213302_cg() * 0.92D, az).func_178788_d(cp);
        } else {
            // With no target, the stave ends 5.2 blocks ahead, 2.1 up and 1.0 to 1.6 blocks to the
            // side.
            dest = flute.func_178787_e(forward.func_186678_a(5.2D)).func_72441_c(0D, 2.1D, 0D)
                    .func_178787_e(side.func_186678_a(1.0D + rng.nextDouble() * 0.6D));
        }
        Curve curve = new Curve(flute, dest, forward, side, age, signature);

        // Arc length of the whole curve, so the stave's repeat pitch is a true
        // wavelength — wiggles read a constant size up close and far away.
        double length = 0D;
        Vector3d prev = curve.at(0D);
        // Sums 16 chords to approximate arc length, which slightly underestimates a curved path.
        for (int i = 1; i <= 16; i++) {
            Vector3d p = curve.at(i / 16D);
            length += p.func_72438_d(prev);
            prev = p;
        }

        int n = SAMPLES;
        Vector3d[] spine = new Vector3d[n + 1];
        Vector3d[] along = new Vector3d[n + 1];
        Vector3d[] across = new Vector3d[n + 1];
        float[] alp = new float[n + 1];
        for (int i = 0; i <= n; i++) {
            // Maps i in 0..n onto tail..reveal; with tail 0, reveal 0.5 and n 40, i = 20 gives s =
            // 0.25.
            double s = tail + (double) ((reveal - tail) * i) / n;
            spine[i] = curve.at(s);
            along[i] = curve.tangent(s);
            across[i] = curve.across(s, along[i]);
            // Alpha rises over the first 0.05 of s past the tail and over the last 0.22 before the
            // reveal point, softening both ends.
            float live = smooth(MathHelper.func_76131_a((float) (s - tail) / 0.05f, 0f, 1f));
            float unroll = smooth(MathHelper.func_76131_a((float) (reveal - s) / 0.22f, 0f, 1f));
            alp[i] = fade * live * Math.max(0f, unroll);
        }

        DokiDeferredPass.Batch b = new DokiDeferredPass.Batch(TYPE);

        // The STAVE colour split into channels.
        float pr = 0xEE / 255f;
        float pg = 0xE6 / 255f;
        float pb = 1.0f;

        for (int i = 0; i < n; i++) {
            // The band is 0.6 wide around the spine, so the outer staff lines at ±0.30 lie on its
            // edges.
            Vector3d a0 = spine[i].func_178787_e(across[i].func_186678_a(-0.3D));
            Vector3d a1 = spine[i].func_178787_e(across[i].func_186678_a(0.3D));
            Vector3d b0 = spine[i + 1].func_178787_e(across[i + 1].func_186678_a(-0.3D));
            Vector3d b1 = spine[i + 1].func_178787_e(across[i + 1].func_186678_a(0.3D));
            float aa = BAND_ALPHA * alp[i];
            float ab = BAND_ALPHA * alp[i + 1];
            put(b, a0, pr, pg, pb, aa, SOLID_U, SOLID_V);
            put(b, a1, pr, pg, pb, aa, SOLID_U, SOLID_V);
            put(b, b1, pr, pg, pb, ab, SOLID_U, SOLID_V);
            put(b, b0, pr, pg, pb, ab, SOLID_U, SOLID_V);
        }

        for (int rep = 0; rep < 5; rep++) {
            // Offsets -0.30, -0.15, 0, 0.15 and 0.30 for the five lines.
            double offset = (rep - 2) * GAP;
            Vector3d lastA = null;
            Vector3d lastA0 = null;
            float lastU = 0f;
            for (int i = 0; i <= n; i++) {
                double s = tail + (double) ((reveal - tail) * i) / n;
                // One texture repeat per LINE_REPEAT blocks of arc length; rep * 0.29 staggers the
                // lines and age * 0.012 scrolls them. With length 12 and s 0.5, rep 0 at age 0
                // gives u = 1.0.
                float u = (float) (s * length / LINE_REPEAT + rep * 0.29D - age * 0.012D);
                Vector3d center = spine[i].func_178787_e(across[i].func_186678_a(offset));
                // Crossing the tangent with the camera-relative position turns the ribbon toward
                // the camera; across is the fallback when the two are nearly parallel.
                Vector3d side0 = along[i].func_72431_c(center);
                side0 = side0.func_189985_c() < 1.0E-8D ? across[i] : side0.func_72432_b();
                side0 = side0.func_186678_a(LINE_HALF);
                // Each quad joins the previous sample to this one, so the first sample only seeds
                // lastA, lastA0 and lastU.
                if (lastA != null) {
                    float la = STAVE_ALPHA * alp[i - 1];
                    float lb = STAVE_ALPHA * alp[i];
                    put(b, lastA.func_178788_d(lastA0), pr, pg, pb, la, lastU, LINE_V0);
                    put(b, lastA.func_178787_e(lastA0), pr, pg, pb, la, lastU, LINE_V1);
                    put(b, center.func_178787_e(side0), pr, pg, pb, lb, u, LINE_V1);
                    put(b, center.func_178788_d(side0), pr, pg, pb, lb, u, LINE_V0);
                }
                lastA = center;
                lastA0 = side0;
                lastU = u;
            }
        }

        // Note lifetime is 85% of span clamped to 12..28 ticks: span 20 gives 17.
        float life = MathHelper.func_76131_a(span * 0.85f, 12f, 28f);
        // Note k is born at tick k * NOTE_EVERY, and age is capped at span so no notes are added
        // once rolling up starts. At age 10 with span 20, due is 4, for notes born at 0, 3, 6 and
        // 9.
        int due = Math.max(0, (int) Math.floor(Math.min(age, span) / (float) NOTE_EVERY) + 1);
        int kept = 0;
        double[][] notes = new double[due][];
        for (int k = 0; k < due; k++) {
            float na = age - k * (float) NOTE_EVERY;
            if (na < 0f || na > life) {
                continue;
            }
            // Reseeding per index makes glyph and pitch depend only on the effect seed and k,
            // stable from frame to frame.
            rng.setSeed(fx.seed() * 7919L + k * 104729L);
            int sprite = rng.nextInt(4);
            int pitch = 1 + rng.nextInt(7);
            // A note moves along the curve at 1 / life per tick but never past the reveal point.
            double s = Math.min(reveal, na / life);
            // Notes overtaken by the rolling tail are dropped.
            if (s < tail + 0.015d) {
                continue;
            }
            // Fades in over the first NOTE_EVERY ticks and out over the last 20% of life.
            float ar = MathHelper.func_76131_a(na / NOTE_EVERY, 0f, 1f);
            float dur = MathHelper.func_76131_a((life - na) / (life * 0.20f), 0f, 1f);
            float live = ar * dur * MathHelper.func_76131_a((float) (s - tail) / 0.06f, 0f, 1f) * fade;
            if (live <= 0.02f) {
                continue;
            }
            Vector3d t = curve.tangent(s);
            // Pitches 1..7 sit -3..+3 half-gaps from the centre line (pitch 4 is on it), plus a
            // ±0.018 wobble.
            Vector3d slot = curve.at(s).func_178787_e(curve.across(s, t)
                    .func_186678_a((pitch - 4) * GAP * 0.5D + Math.sin(na * 0.55D + k) * 0.018D));
            // Size grows from 55% to full over 4 ticks, then swells up to 18% larger in the last
            // 20% of life.
            double size = NOTE_HALF * (0.55D + 0.45D * smooth(
                    MathHelper.func_76131_a(na / 4f, 0f, 1f)))
                    * (1.0D + 0.18D * smooth(MathHelper.func_76131_a((na - life * 0.80f) / (life * 0.20f), 0f, 1f)));
            // A tilt of at most ±8 degrees.
            double roll = Math.toRadians(Math.sin(na * 0.30D + k * 1.7D) * 8.0D);
            int v = fx.variant();
            // Variant 3 cycles colours by note index; other variants are clamped to 0..2.
            int d = FILL[v == 3 ? k % 3 : MathHelper.func_76125_a(v, 0, 2)];
            // Row layout: x, y, z, size, roll, sprite, colour, alpha, age, index; integers are
            // stored as doubles and cast back when read. Only the first kept rows are filled and
            // read.
            notes[kept++] = new double[]{slot.field_72450_a, slot.field_72448_b, slot.field_72449_c,
                    size, roll, sprite, d, live, na, k};
        }
        // Draw the notes in passes by layer, not note by note: every halo
        // first, then the fills, then the shine, then the sheen sweep.
        for (int pass = 0; pass < 4; pass++) {
            // Because the passes are emitted in order, each layer of every note is emitted after
            // the previous layer of all notes.
            for (int k = 0; k < kept; k++) {
                double[] o = notes[k];
                int sprite = (int) o[5];
                int d = (int) o[6];
                // Unpacks the 0xRRGGBB fill into 0..1 channels.
                float dr = ((d >> 16) & 0xFF) / 255f;
                float dgc = ((d >> 8) & 0xFF) / 255f;
                float dbc = (d & 0xFF) / 255f;
                float la = (float) o[7];
                float na = (float) o[8];
                int index = (int) o[9];
                Vector3d slot = new Vector3d(o[0], o[1], o[2]);
                // Sprites 0..3 occupy a 2x2 block of cells: column sprite % 2, row sprite / 2,
                // offset from each layer's base u.
                float u = (sprite % 2) * CELL;
                float v = (sprite / 2) * CELL;
                if (pass == 0) {
                    // The halo is the fill moved 62% toward white: a channel of 0x1F (0.12)
                    // becomes about 0.67.
                    float hr = dr + (1f - dr) * 0.62f;
                    float hg = dgc + (1f - dgc) * 0.62f;
                    float hb = dbc + (1f - dbc) * 0.62f;
                    noteQuad(b, slot, camRight, camUp, o[3], o[4], sprite, HALO_U + u, v, hr, hg, hb, la * 0.90f);
                } else if (pass == 1) {
                    noteQuad(b, slot, camRight, camUp, o[3], o[4], sprite, FILL_U + u, v, dr, dgc, dbc, la);
                } else if (pass == 2) {
                    // Shine alpha pulses between 0.72 and 1.0, phase-shifted per note by its
                    // index.
                    float gl = 0.86f + 0.14f * MathHelper.func_76126_a(na * 0.9f + index * 2.3f);
                    noteQuad(b, slot, camRight, camUp, o[3], o[4], sprite, SHINE_U + u, v, 1f, 1f, 1f, la * gl);
                } else {
                    // The sheen runs through its frames one per tick during the
                    // sweep, crossfading between neighbouring frames.
                    float phase = (na + index * 5.3f) % SHEEN_PERIOD;
                    if (phase < SHEEN_SWEEP) {
                        // f runs 0..7 across the sweep; a is capped at 6 so a + 1 stays a valid
                        // frame. At phase 3.5, f = 3.5, a = 3 and mix = 0.5, giving both frames
                        // half alpha.
                        float f = phase / SHEEN_SWEEP * (SHEEN_FRAMES - 1);
                        int a = Math.min(SHEEN_FRAMES - 2, (int) f);
                        float mix = f - a;
                        // One sheen row per glyph below SHEEN_V, with the frames laid out along u
                        // from 0.
                        float sv = SHEEN_V + sprite * CELL;
                        // Frames with near-zero weight are skipped instead of drawn invisibly.
                        if (mix < 0.99f) {
                            noteQuad(b, slot, camRight, camUp, o[3], o[4], sprite,
                                    a * CELL, sv, 1f, 1f, 1f, la * (1f - mix));
                        }
                        if (mix > 0.01f) {
                            noteQuad(b, slot, camRight, camUp, o[3], o[4], sprite,
                                    (a + 1) * CELL, sv, 1f, 1f, 1f, la * mix);
                        }
                    }
                }
            }
        }

        DokiDeferredPass.queue(b);
    }

    /** One note, centred on its head, facing the camera. Four vertices. */
    private static void noteQuad(DokiDeferredPass.Batch b, Vector3d slot, Vector3d camRight, Vector3d camUp,
                                 double size, double roll, int sprite, float u, float v,
                                 float r, float g, float bl, float a) {
        // Rotates the camera axes within the view plane by the note's tilt.
        double cos = Math.cos(roll);
        double sin = Math.sin(roll);
        Vector3d rt = camRight.func_186678_a(cos).func_178787_e(camUp.func_186678_a(sin));
        Vector3d up = camUp.func_186678_a(cos).func_178788_d(camRight.func_186678_a(sin));
        // Shifts the quad centre (held in head) so the glyph's head, not the cell centre, lands on
        // slot. With h = (0.417, 0.719) and size 0.42, the centre moves about 0.070 right and
        // 0.184 up.
        double[] h = HEAD[sprite];
        Vector3d head = slot
                .func_178787_e(rt.func_186678_a((0.5D - h[0]) * 2D * size))
                .func_178787_e(up.func_186678_a((h[1] - 0.5D) * 2D * size));
        // The quad covers one full cell; bottom vertices take v1 so the glyph is upright.
        float u0 = u, v0 = v, u1 = u + CELL, v1 = v + CELL;
        Vector3d ru = rt.func_186678_a(size);
        Vector3d uu = up.func_186678_a(size);
        Vector3d p0 = head.func_178788_d(ru).func_178788_d(uu);
        Vector3d p1 = head.func_178787_e(ru).func_178788_d(uu);
        Vector3d p2 = head.func_178787_e(ru).func_178787_e(uu);
        Vector3d p3 = head.func_178788_d(ru).func_178787_e(uu);
        put(b, p0, r, g, bl, a, u0, v1);
        put(b, p1, r, g, bl, a, u1, v1);
        put(b, p2, r, g, bl, a, u1, v0);
        put(b, p3, r, g, bl, a, u0, v0);
    }

    private static void put(DokiDeferredPass.Batch b, Vector3d p, float r, float g, float bl, float a, float u, float v) {
        b.vertex(p.field_72450_a, p.field_72448_b, p.field_72449_c, r, g, bl, a, u, v);
    }

    /**
     * Rotates an axis vector by the camera quaternion.
     */
    private static Vector3d rotate(Quaternion q, float x, float y, float z) {
        Vector3f v = new Vector3f(x, y, z);
        v.func_214905_a(q);
        return new Vector3d(v.func_195899_a(), v.func_195900_b(), v.func_195902_c());
    }

    /**
     * Smoothstep 3t² − 2t³: 0, 0.5 and 1 map to themselves, with zero slope at both ends; inputs
     * are clamped to 0..1 first.
     */
    static float smooth(float t) {
        return t * t * (3f - 2f * t);
    }

    /**
     * The stave's spine: a cubic Bézier from the flute to the destination,
     * with a slow lateral and vertical wobble that fades out toward both ends.
     */
    static final class Curve {
        private static final Vector3d UP = new Vector3d(0D, 1D, 0D);
        final Vector3d p0, p1, p2, p3;
        final Vector3d side;
        final double age;
        final double phase;

        Curve(Vector3d flute, Vector3d dest, Vector3d forward, Vector3d side, double age, double phase) {
            Vector3d d = dest.func_178788_d(flute);
            // Length is floored at 0.5 so 2.6 / len stays bounded for a very short curve.
            double len = Math.max(0.5D, d.func_72433_c());
            this.p0 = flute;
            // The first control point bows 1.4 to the side, 0.45 forward and 0.5 up, so the stave
            // leaves the flute in an arc.
            this.p1 = flute.func_178787_e(side.func_186678_a(1.4D))
                    .func_178787_e(forward.func_186678_a(0.45D)).func_72441_c(0D, 0.5D, 0D);
            // The second control point sits min(0.40, 2.6 / len) of the way back from dest and is
            // raised 0.9 + 0.12 * len; for len 10 that is 2.6 blocks back and 2.1 up.
            this.p2 = dest.func_178788_d(d.func_186678_a(Math.min(0.40D, 2.6D / len)))
                    .func_72441_c(0D, 0.9D + len * 0.12D, 0D);
            this.p3 = dest;
            // Horizontal perpendicular to the flute-to-dest direction; when that is vertical the
            // caller's side is used.
            Vector3d flat = new Vector3d(-d.field_72449_c, 0D, d.field_72450_a);
            this.side = flat.func_189985_c() < 1.0E-6D ? side : flat.func_72432_b();
            this.age = age;
            this.phase = phase;
        }

        Vector3d at(double s) {
            double it = 1D - s;
            // Cubic Bernstein blend of the four control points.
            Vector3d base = p0.func_186678_a(it * it * it)
                    .func_178787_e(p1.func_186678_a(3D * it * it * s))
                    .func_178787_e(p2.func_186678_a(3D * it * s * s))
                    .func_178787_e(p3.func_186678_a(s * s * s));
            // The damping is zero at s = 0 and s = 1, so the wobble never moves the ends off the
            // flute and destination.
            double damp = Math.pow(Math.max(0D, Math.sin(Math.PI * s)), 0.8D);
            // Sideways wobble of up to 0.30 and vertical rise of up to 0.18, both drifting with
            // age and offset by phase.
            double wob = 0.30D * Math.sin(Math.PI * 2.5D * s - age * 0.22D + phase) * damp;
            double rise = 0.18D * Math.sin(Math.PI * 1.8D * s - age * 0.17D + phase * 1.7D) * damp;
            return base.func_178787_e(side.func_186678_a(wob)).func_72441_c(0D, rise, 0D);
        }

        Vector3d tangent(double s) {
            // Central difference over ±0.01 in s, one-sided where it is clamped at the ends.
            double eps = 0.01D;
            double a = Math.max(0D, s - eps);
            double b = Math.min(1D, s + eps);
            Vector3d t = at(b).func_178788_d(at(a));
            return t.func_189985_c() < 1.0E-10D ? side : t.func_72432_b();
        }

        Vector3d across(double s, Vector3d tangent) {
            // Removes the tangent's component from world up, giving an up direction perpendicular
            // to the stave.
            Vector3d f = UP.func_178788_d(tangent.func_186678_a(UP.func_72430_b(tangent)));
            if (f.func_189985_c() < 1.0E-4D) {
                f = side;
            }
            f = f.func_72432_b();
            // Twists the cross vector about the tangent by up to ±0.45 radians, slowly varying
            // with s and age.
            double roll = 0.45D * Math.sin(Math.PI * 1.6D * s - age * 0.12D + phase);
            return f.func_186678_a(Math.cos(roll)).func_178787_e(tangent.func_72431_c(f).func_186678_a(Math.sin(roll)));
        }
    }
}
