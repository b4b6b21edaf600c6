package net.mcreator.iceeramen.entity.renderer;

import java.util.List;

import net.mcreator.iceeramen.systems.jutsu.GaaraSandCoffinMath;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Procedural sand shapes for the sand coffin and its related techniques, built
 * from MagnetCel tubes, lumps, shards, boxes and grains.
 */
@OnlyIn(Dist.CLIENT)
final class SandCoffinShapes {

    private static final Vector3d UP = new Vector3d(0, 1, 0);

    private SandCoffinShapes() {}

    /**
     * The pour from the hand to the ground, and a small mound collecting where
     * it lands.
     */
    static void pour(MagnetCel.Sand s, Vector3d hand, Vector3d floor, double amount,
                     double time, int seed) {
        if (amount <= 0.01) {
            return;
        }
        // Straight line from hand to floor with one slight sway.
        int count = 7;
        Vector3d[] points = new Vector3d[count];
        double[] radii = new double[count];
        for (int i = 0; i < count; i++) {
            double f = i / (double) (count - 1);
            Vector3d p = hand.func_178787_e(floor.func_178788_d(hand).func_186678_a(f));
            double sway = 0.05 * Math.sin(time * 0.7 + f * 5 + seed);
            points[i] = p.func_72441_c(sway, 0, -sway * 0.6);
            radii[i] = (0.045 + 0.05 * f) * amount;
        }
        // Flow scrolls downward.
        MagnetCel.tube(s, points, radii, count, s.detail ? 7 : 5, -time * 0.5, 0,
                0, 0, 0, 0.10F);
        MagnetCel.lump(s, floor.func_72441_c(0, 0.04, 0), 0.18 + 0.20 * amount, UP,
                0.35, seed, time, 0.18, 0);
    }

    /**
     * The river: a tube from the head along the trail, sinking back into the
     * ground as sink goes to 1.
     *
     * @param trail  sampled world positions the river follows
     * @param origin world point the trail is made local to
     * @param head   first point of the tube, in local coordinates
     */
    static void river(MagnetCel.Sand s, List<Vector3d> trail, Vector3d origin,
                      Vector3d head, double sink, double time, int seed) {
        // Nothing to draw with no samples, and a fully sunk river has zero radius throughout.
        if (trail.isEmpty() || sink >= 1.0) {
            return;
        }
        // One slot for the head plus at most one per trail sample, so count can never overflow the
        // array.
        Vector3d[] points = new Vector3d[trail.size() + 1];
        points[0] = head;
        int count = 1;
        // The trail is walked from its last sample to its first, so the last sample sits right
        // behind the head.
        for (int i = trail.size() - 1; i >= 0; i--) {
            Vector3d local = trail.get(i).func_178788_d(origin);
            // Skip points lying almost on top of the previous one.
            if (local.func_72436_e(points[count - 1]) < 0.0025) {
                // 0.0025 is a squared distance, so samples closer than 0.05 to the previous kept
                // point are dropped.
                continue;
            }
            points[count++] = local;
        }
        // A tube needs at least two points; this happens when every sample collapsed onto the
        // head.
        if (count < 2) {
            return;
        }
        Vector3d[] path = MagnetCel.smooth(points, count, 3);
        // keep falls from 1 to 0 as sink goes from 0 to 1 and scales every radius.
        double keep = 1 - MagnetCel.smoothstep(0, 1, sink);
        double[] radii = new double[path.length];
        Vector3d[] lifted = new Vector3d[path.length];
        for (int i = 0; i < path.length; i++) {
            // Math.max guards against dividing by zero when the smoothed path has a single point.
            double f = i / (double) Math.max(1, path.length - 1);
            // Thick at the head, tapering toward the tail.
            double r = MathHelper.func_219803_d(Math.pow(f, 0.6), 0.34, 0.20)
                    * (1.0 + 0.14 * Math.sin(f * 14 - time * 0.8 + seed));
            radii[i] = Math.max(0, r * keep);
            // The centre rises by 35% of the radius so the tube sits on the ground, and drops up
            // to 0.12 as it sinks.
            lifted[i] = path[i].func_72441_c(0, radii[i] * 0.35 - 0.12 * (1 - keep), 0);
        }
        // Blunts the tail to 60% of its tapered radius.
        radii[path.length - 1] *= 0.6;
        MagnetCel.tube(s, lifted, radii, path.length, s.detail ? 9 : 6,
                -time * 0.55, 0, 0, 0, 0, 0);
        // Grains only in detailed mode and while at least 30% of the thickness remains.
        if (!s.detail || keep < 0.3) {
            return;
        }
        // Grains drifting along it.
        for (int i = 0; i < 12; i++) {
            // Each grain's phase advances 0.06 per time unit, so it travels the whole path about
            // every 16.7 units.
            double f = (CelImpactKit.hash01(seed, i, 911) + time * 0.06) % 1.0;
            // Math.min keeps the index inside the path when f rounds up to the last point.
            int at = Math.min(path.length - 1, (int) (f * (path.length - 1)));
            double around = 2.0 * Math.PI * CelImpactKit.hash01(seed, i, 912) + time * 0.25;
            double out = radii[at] + 0.06 + 0.18 * CelImpactKit.hash01(seed, i, 913);
            // The absolute sine keeps grains on or above the tube's centre line.
            Vector3d p = lifted[at].func_72441_c(Math.cos(around) * out,
                    Math.abs(Math.sin(around * 1.3)) * out, Math.sin(around) * out);
            MagnetCel.grain(s, p, 0.025 + 0.02 * CelImpactKit.hash01(seed, i, 914),
                    seed + 60 + i, time);
        }
    }

    /**
     * The river's leading edge: a swelling at the head with a few fingers of
     * sand reaching forward.
     */
    static void crest(MagnetCel.Sand s, Vector3d head, Vector3d heading, double size,
                      double time, int seed) {
        if (size <= 0.02) {
            return;
        }
        // Heading is flattened to the ground plane, so fingers rise only by their own angle.
        Vector3d forward = MagnetCel.unit(new Vector3d(heading.field_72450_a, 0,
                heading.field_72449_c), new Vector3d(0, 0, 1));
        MagnetCel.Frame frame = new MagnetCel.Frame(forward);
        Vector3d center = head.func_72441_c(0, 0.28 * size, 0);
        MagnetCel.lump(s, center, 0.42 * size, forward.func_72441_c(0, 0.35, 0),
                1.35, seed, time, 0.20, 0.05F);
        // Fingers of sand reaching forward and up off the crest.
        int fingers = s.detail ? 6 : 4;
        for (int i = 0; i < fingers; i++) {
            // Spreads fingers evenly from -0.5 to 0.5; with 6 that is -0.5, -0.3, -0.1, 0.1, 0.3,
            // 0.5.
            double spread = (i - (fingers - 1) * 0.5) / Math.max(1.0, fingers - 1);
            // Rise is 25 to 55 degrees per finger, plus a sway of up to 10.
            double rise = Math.toRadians(25 + 30 * CelImpactKit.hash01(seed, i, 921)
                    + 10 * Math.sin(time * 0.5 + i));
            Vector3d dir = frame.f.func_186678_a(Math.cos(rise))
                    .func_178787_e(frame.r.func_186678_a(spread * 0.9))
                    .func_178787_e(UP.func_186678_a(Math.sin(rise)));
            double reach = (0.55 + 0.35 * CelImpactKit.hash01(seed, i, 922)
                    + 0.10 * Math.sin(time * 0.6 + i * 1.9)) * size;
            MagnetCel.shard(s, center.func_178787_e(dir.func_186678_a(0.22 * size)),
                    dir, reach, (0.10 + 0.04 * CelImpactKit.hash01(seed, i, 923)) * size,
                    4, time * 0.05 + i, 0.12F);
        }
        if (!s.detail) {
            return;
        }
        // Spray lifting off the crest.
        for (int i = 0; i < 8; i++) {
            double life = (CelImpactKit.hash01(seed, i, 924) + time * 0.09) % 1.0;
            Vector3d dir = frame.r.func_186678_a((CelImpactKit.hash01(seed, i, 925) - 0.5) * 1.6)
                    .func_178787_e(frame.f.func_186678_a(-0.4))
                    .func_178787_e(UP.func_186678_a(0.8));
            // Grains drift outward and drop by 0.6·life², tracing a falling arc before the phase
            // wraps.
            Vector3d p = center.func_178787_e(dir.func_186678_a(0.30 + 0.9 * life))
                    .func_72441_c(0, -0.6 * life * life, 0);
            MagnetCel.grain(s, p, 0.03 * (1 - life * 0.6), seed + 80 + i, time);
        }
    }

    /**
     * The coffin, grown to a share of its full height around the feet.
     *
     * @param share   fraction of the full height that has grown
     * @param squeeze scale applied to the profile radius
     * @param shudder strength of the fast wobble
     * @param climb   0..1, how hard the sand is climbing; speeds the flow and
     *                narrows the top
     */
    static void coffin(MagnetCel.Sand s, Vector3d feet, double width, double height,
                       double share, double squeeze, double shudder, double climb,
                       double time, int seed) {
        if (share <= 0.01) {
            return;
        }
        // Horizontal offset of the camera from the column's axis.
        double cx = s.camera.field_72450_a - feet.field_72450_a;
        double cz = s.camera.field_72449_c - feet.field_72449_c;
        // Camera inside the column: skip the fuzz pass and the lip.
        boolean inside = cx * cx + cz * cz < 0.36
                && s.camera.field_72448_b - feet.field_72448_b < height * share + 0.6;
        if (inside && s.fuzzPass) {
            return;
        }
        int rings = 11;
        Vector3d[] points = new Vector3d[rings];
        double[] radii = new double[rings];
        for (int i = 0; i < rings; i++) {
            double f = i / (double) (rings - 1);
            // The rings span only the grown share, and the profile is sampled at that fraction of
            // the full height.
            double at = share * f;
            double wobble = 1.0 + 0.035 * Math.sin(time * 0.45 + i * 1.7 + seed)
                    + shudder * 0.035 * Math.sin(time * 3.3 + i * 2.1);
            radii[i] = GaaraSandCoffinMath.profileRadius(at, width) * squeeze * wobble;
            // The base starts 0.04 below the feet so no gap shows at the ground.
            points[i] = feet.func_72441_c(0, -0.04 + height * at, 0);
        }
        // The top narrows as it climbs.
        radii[rings - 1] *= 0.86 + 0.14 * (1 - climb);
        // Flow and twist speed up while it climbs.
        double spin = time * (0.08 + 0.22 * climb);
        MagnetCel.tube(s, points, radii, rings, s.detail ? 14 : 9, time * (0.02 + 0.08 * climb),
                6, 0.10 + 0.06 * climb, 2.4, spin, 0);
        if (!inside) {
            lip(s, points[rings - 1], radii[rings - 1] * 0.98, 0.07 + 0.03 * climb,
                    time, seed);
        }
        // Mound at the base.
        MagnetCel.lump(s, feet.func_72441_c(0, 0.03, 0),
                GaaraSandCoffinMath.profileRadius(0, width) * 1.45,
                UP, 0.16, seed + 3, time, 0.12, 0);
        if (!s.detail) {
            return;
        }
        // Grains running up the walls while climbing, down them otherwise.
        int grains = climb > 0.05 ? 10 : 5;
        for (int i = 0; i < grains; i++) {
            double life = (CelImpactKit.hash01(seed, i, 931) + time * (climb > 0.05 ? 0.12 : 0.05)) % 1.0;
            double around = 2.0 * Math.PI * CelImpactKit.hash01(seed, i, 932) + time * 0.1;
            double y = climb > 0.05 ? share * height * life : share * height * (1 - life);
            // y is divided by height, so height must be nonzero.
            double r = GaaraSandCoffinMath.profileRadius(y / height, width) * squeeze + 0.07;
            MagnetCel.grain(s, feet.func_72441_c(Math.cos(around) * r, y,
                    Math.sin(around) * r), 0.028, seed + 100 + i, time);
        }
    }

    /** A bumpy ring of sand around center, used for rims and impact waves. */
    static void lip(MagnetCel.Sand s, Vector3d center, double radius, double thickness,
                    double time, int seed) {
        int sides = s.detail ? 16 : 10;
        // One extra point at angle 2π repeats the first, closing the ring.
        Vector3d[] ring = new Vector3d[sides + 1];
        double[] radii = new double[sides + 1];
        for (int i = 0; i <= sides; i++) {
            double a = 2.0 * Math.PI * i / sides;
            // Three bumps around the ring, each up to 25% thicker or thinner.
            double bump = 1.0 + 0.25 * Math.sin(a * 3 + time * 0.3 + seed);
            ring[i] = center.func_72441_c(Math.cos(a) * radius, 0.02 * Math.sin(a * 5 + seed),
                    Math.sin(a) * radius);
            radii[i] = thickness * bump;
        }
        MagnetCel.tube(s, ring, radii, sides + 1, 5, time * 0.04, 0, 0, 0, 0, 0.08F);
    }

    /**
     * The coffin bursting outward: slabs fly and fall, a ring spreads from the
     * feet, dust swells and fades and loose grains scatter. Draws nothing once
     * t reaches 16.
     *
     * @param feet  where the burst began
     * @param width coffin width, scales the dust
     * @param t     time since the burst
     */
    static void burst(MagnetCel.Sand s, Vector3d feet, double width, double height,
                      double t, double time, int seed) {
        double life = 16.0;
        if (t >= life) {
            return;
        }
        // k runs from 0 at the burst to 1 at t = 16.
        double k = t / life;
        // Slabs thrown outward, each with a seeded direction and speed.
        int slabs = s.detail ? 18 : 11;
        for (int i = 0; i < slabs; i++) {
            // Slabs take evenly spaced slots, each jittered up to half a slot.
            double around = 2.0 * Math.PI * (i + 0.5 * CelImpactKit.hash01(seed, i, 941)) / slabs;
            double up = 0.15 + 0.75 * CelImpactKit.hash01(seed, i, 942);
            double speed = 0.22 + 0.20 * CelImpactKit.hash01(seed, i, 943);
            Vector3d dir = new Vector3d(Math.cos(around),
                    0.35 + 0.5 * CelImpactKit.hash01(seed, i, 944), Math.sin(around));
            Vector3d start = feet.func_72441_c(Math.cos(around) * 0.5,
                    height * up * 0.83, Math.sin(around) * 0.5);
            // Position is a pure function of t: straight flight plus gravity.
            Vector3d p = start.func_178787_e(dir.func_186678_a(speed * t))
                    .func_72441_c(0, -0.035 * t * t, 0);
            // Keep slabs from sinking below the feet.
            if (p.field_72448_b < feet.field_72448_b) {
                p = new Vector3d(p.field_72450_a, feet.field_72448_b + 0.03, p.field_72449_c);
            }
            // Slabs shrink to 30% of their size by the end.
            double size = (0.11 + 0.08 * CelImpactKit.hash01(seed, i, 945)) * (1 - 0.7 * k);
            MagnetCel.Frame frame = new MagnetCel.Frame(new Vector3d(Math.sin(time * 0.4 + i), 0.6,
                    Math.cos(time * 0.33 + i)));
            MagnetCel.box(s, frame, p, size, size * 0.7, size * 1.2, 0.35, seed + i, 0, time * 0.02);
        }
        // Impact ring spreading out from the feet, then dust lumps swelling
        // and fading.
        double ringRadius = 0.6 + 2.2 * MagnetCel.smoothstep(0, 1, k * 1.3);
        lip(s, feet.func_72441_c(0, 0.05, 0), ringRadius, 0.16 * (1 - k), time, seed + 7);
        // Dust peaks at k ≈ 0.43 (t ≈ 7), is gone by k ≈ 0.87 (t ≈ 13.9) and stays at zero after.
        double swell = Math.sin(Math.PI * Math.min(1.0, k * 1.15));
        for (int i = 0; i < 5; i++) {
            double a = 2.0 * Math.PI * i / 5 + seed;
            Vector3d c = feet.func_72441_c(Math.cos(a) * 0.45 * (0.5 + k),
                    height * (0.35 + 0.15 * CelImpactKit.hash01(seed, i, 946)) * (1 - 0.5 * k),
                    Math.sin(a) * 0.45 * (0.5 + k));
            MagnetCel.lump(s, c, (0.22 + 0.30 * width) * swell, UP,
                    0.8, seed + 20 + i, time, 0.25, 0.1F);
        }
        if (!s.detail) {
            return;
        }
        // Loose grains, drawn only while above the feet.
        for (int i = 0; i < 14; i++) {
            double around = 2.0 * Math.PI * CelImpactKit.hash01(seed, i, 947);
            double speed = 0.15 + 0.25 * CelImpactKit.hash01(seed, i, 948);
            // Grains rise 0.2t - 0.03t² above half height, peaking near t ≈ 3.3.
            Vector3d p = feet.func_72441_c(Math.cos(around) * speed * t,
                    height * 0.5 + 0.2 * t - 0.03 * t * t, Math.sin(around) * speed * t);
            if (p.field_72448_b > feet.field_72448_b) {
                MagnetCel.grain(s, p, 0.035 * (1 - k), seed + 140 + i, time);
            }
        }
    }

    /**
     * A crust of plates around the lower body that crumbles away over the last
     * 20 units of its life.
     */
    static void crust(MagnetCel.Sand s, Vector3d feet, double width, double height,
                      double t, double life, double time, int seed) {
        // crumble ramps from 0 to 1 across [life - 20, life].
        double crumble = MagnetCel.smoothstep(life - 20, life, t);
        // Plates start slightly wider and settle in over the first 4 units.
        double bite = t < 4 ? 1.12 - 0.12 * t / 4 : 1.0;
        // Two rows of plates per column around the body.
        int columns = s.detail ? 8 : 6;
        // A fully crumbled crust keeps 20% of its height.
        double top = height * 0.27 * (1 - 0.8 * crumble);
        for (int c = 0; c < columns; c++) {
            for (int row = 0; row < 2; row++) {
                // The upper row is offset half a column, staggering the plates.
                double a = 2.0 * Math.PI * (c + 0.5 * row) / columns;
                double r = GaaraSandCoffinMath.profileRadius(0.2, width) * 0.92 * bite;
                Vector3d dir = new Vector3d(Math.cos(a), 0, Math.sin(a));
                Vector3d center = feet.func_178787_e(dir.func_186678_a(r))
                        .func_72441_c(0, top * (0.27 + 0.48 * row) - 0.25 * crumble
                                * CelImpactKit.hash01(seed, c, 951), 0);
                // Plates face outward from the body.
                MagnetCel.Frame frame = new MagnetCel.Frame(dir,
                        new Vector3d(-dir.field_72449_c, 0, dir.field_72450_a), UP);
                double size = 1.0 - 0.6 * crumble;
                MagnetCel.box(s, frame, center, 0.15 * size, top * 0.27 * size + 0.02,
                        0.07 * size, 0.30, seed + c * 3 + row, row == 1 ? 0.05F : 0, 0);
            }
        }
        // Early on, small chips fly out and fall back.
        if (t < 8.0) {
            for (int i = 0; i < 6; i++) {
                double a = 2.0 * Math.PI * CelImpactKit.hash01(seed, i, 952);
                // Chip height 0.25 + 0.15t - 0.03t² peaks at t = 2.5.
                Vector3d p = feet.func_72441_c(Math.cos(a) * (0.4 + 0.12 * t),
                        0.25 + 0.15 * t - 0.03 * t * t,
                        Math.sin(a) * (0.4 + 0.12 * t));
                MagnetCel.box(s, new MagnetCel.Frame(new Vector3d(Math.cos(a), 0.4, Math.sin(a))),
                        p, 0.05, 0.04, 0.06, 0.3, seed + 30 + i, 0, 0);
            }
        }
        // Grains trickling down the shell until it has crumbled.
        if (s.detail && crumble < 1) {
            for (int i = 0; i < 4; i++) {
                double fall = (CelImpactKit.hash01(seed, i, 953) + time * 0.04) % 1.0;
                double a = 2.0 * Math.PI * CelImpactKit.hash01(seed, i, 954);
                double r = GaaraSandCoffinMath.profileRadius(0.2, width) + 0.05;
                MagnetCel.grain(s, feet.func_72441_c(Math.cos(a) * r, top * (1 - fall),
                        Math.sin(a) * r), 0.025, seed + 160 + i, time);
            }
        }
    }

    /**
     * The coffin sagging into a mound at the feet while chunks drop free and
     * land on the ground.
     */
    static void slump(MagnetCel.Sand s, Vector3d feet, double width, double height,
                      double share, double k, double time, int seed) {
        double e = MagnetCel.smoothstep(0, 1, k);
        // Sagging: the top drops and the body spreads.
        double top = share * (1 - 0.85 * e);
        double squeeze = 1.0 + 0.55 * e;
        // Below 0.02 the column is skipped and only the mound and chunks remain.
        if (top > 0.02) {
            coffin(s, feet, width, height, top, squeeze, 0, 0, time, seed);
        }
        // The radius factor is 1.4 at e = 0, about 1.62 at e = 0.5 and 1.15 at e = 1.
        MagnetCel.lump(s, feet.func_72441_c(0, 0.03, 0),
                GaaraSandCoffinMath.profileRadius(0, width) * (1.4 + 0.9 * e) * (1 - 0.5 * e * e),
                UP, 0.2, seed + 9, time, 0.15, 0);
        // The chunks falling free and landing flat.
        int chunks = s.detail ? 8 : 5;
        for (int i = 0; i < chunks; i++) {
            double a = 2.0 * Math.PI * (i + CelImpactKit.hash01(seed, i, 961)) / chunks;
            // Each chunk starts falling after a seeded delay of up to 0.1 in k.
            double fall = MagnetCel.smoothstep(0.1 * CelImpactKit.hash01(seed, i, 962), 1, k);
            // Chunks move from 0.45 to 0.8 outward and from 80% to 2% of the grown height.
            Vector3d p = feet.func_72441_c(Math.cos(a) * (0.45 + 0.35 * fall),
                    height * share * (0.8 - 0.78 * fall),
                    Math.sin(a) * (0.45 + 0.35 * fall));
            double size = 0.10 * (1 - 0.6 * fall);
            MagnetCel.box(s, new MagnetCel.Frame(new Vector3d(Math.cos(a), 0.5 - fall, Math.sin(a))),
                    p, size, size * 0.7, size, 0.3, seed + 50 + i, 0, 0);
        }
    }
}
