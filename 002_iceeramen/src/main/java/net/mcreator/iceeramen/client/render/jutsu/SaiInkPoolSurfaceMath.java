/*
 * Pure functions that turn a patch's bounds, a seed and a tick into its wavy border, moving
 * glints, reflection bounds, ripple radii and droplet offsets, so equal inputs always give equal
 * geometry.
 */
package net.mcreator.iceeramen.client.render.jutsu;

import net.minecraft.util.math.vector.Vector3d;

/** Deterministic geometry for the Sai ink pool surface. */
public final class SaiInkPoolSurfaceMath {
    /**
     * Side bits follow contour order: side k uses bit 1 << k, from west as side 0 to north as side
     * 3.
     */
    public static final int WEST = 1, SOUTH = 2, EAST = 4, NORTH = 8;
    public static final int EDGE_SEGMENTS = 8, MAX_GLINTS_PER_TILE = 40;

    private SaiInkPoolSurfaceMath() { }

    /**
     * Rounds the position down to 1/16 block across and 1/32 block up before mixing.
     */
    public static int seed(int castSeed, double cx, double cy, double cz) {
        return castSeed ^ ((int) Math.floor(cx * 16.0D) * 73428767)
            ^ ((int) Math.floor(cz * 16.0D) * 912931)
            ^ ((int) Math.floor(cy * 32.0D) * 19349663);
    }

    public static Vector3d contour(double x0, double z0, double x1, double z1, double y,
                                   int exposed, int seed, int vertex) {
        // Vertex indices wrap modulo 32. The edge value picks the side: 0 west runs z0 to z1, 1
        // south x0 to x1, 2 east z1 to z0, 3 north x1 to x0. t is the position along that side in
        // eighths.
        int edge = Math.floorMod(vertex, EDGE_SEGMENTS * 4) / EDGE_SEGMENTS;
        double t = Math.floorMod(vertex, EDGE_SEGMENTS) / (double) EDGE_SEGMENTS;
        double w = x1 - x0, d = z1 - z0;
        // The bulge is zero at t = 0, so sides meet at corners, and it peaks mid-side at 0.045 to
        // 0.115 of the shorter side. For vertex 12 on a 1x1 patch, t = 0.5 and the bulge is 0.08
        // plus the seeded wobble times 0.035.
        double amount = Math.min(w, d) * Math.sin(Math.PI * t)
            * (0.08D + 0.035D * Math.sin(t * Math.PI * 3.0D
                + SaiInkSplatMath.unit(seed, edge) * 6.2831853D));
        switch (edge) {
            default: return new Vector3d(x0 + ((exposed & WEST) == 0 ? 0.0D : amount), y, z0 + d * t);
            case 1: return new Vector3d(x0 + w * t, y, z1 - ((exposed & SOUTH) == 0 ? 0.0D : amount));
            case 2: return new Vector3d(x1 - ((exposed & EAST) == 0 ? 0.0D : amount), y, z1 - d * t);
            case 3: return new Vector3d(x1 - w * t, y, z0 + ((exposed & NORTH) == 0 ? 0.0D : amount));
        }
    }

    public static Vector3d glint(double x0, double z0, double x1, double z1, double y, int seed,
                                 double tick, double t, double side) {
        double w = x1 - x0, d = z1 - z0, scale = Math.min(w, d);
        double phase = SaiInkSplatMath.unit(seed, 101) * Math.PI * 2.0D;
        // t sweeps the glint along an arc of an offset ellipse. side shifts it across the arc by
        // up to gleam, which is zero at t = 0 and t = 1.
        double angle = phase + (t - 0.5D) * (1.5D + SaiInkSplatMath.unit(seed, 105))
            + Math.sin(tick * 0.055D + phase) * 0.18D;
        double cx = (x0 + x1) * 0.5D + w * (SaiInkSplatMath.unit(seed, 107) - 0.5D) * 0.21D;
        double cz = (z0 + z1) * 0.5D + d * (SaiInkSplatMath.unit(seed, 109) - 0.5D) * 0.21D;
        double rx = w * (0.19D + SaiInkSplatMath.unit(seed, 113) * 0.08D);
        double rz = d * (0.07D + SaiInkSplatMath.unit(seed, 127) * 0.07D);
        double gleam = 0.012D * scale * Math.sin(Math.PI * t)
            * (0.72D + Math.sin(tick * 0.07D + phase) * 0.28D);
        return new Vector3d(cx + Math.cos(angle) * (rx + side * gleam),
            y + 0.009D, cz + Math.sin(angle) * (rz + side * gleam));
    }

    public static boolean containsReflection(double x0, double z0, double x1, double z1,
                                             int exposed, Vector3d point) {
        // Exposed sides are inset past the bulge, e.g. 0.115 + 0.002 = 0.117 on a 1x1 patch;
        // straight sides only by 0.002.
        double inset = Math.min(x1 - x0, z1 - z0) * 0.115D + 0.002D;
        return point.field_72450_a >= x0 + ((exposed & WEST) == 0 ? 0.002D : inset)
            && point.field_72450_a <= x1 - ((exposed & EAST) == 0 ? 0.002D : inset)
            && point.field_72449_c >= z0 + ((exposed & NORTH) == 0 ? 0.002D : inset)
            && point.field_72449_c <= z1 - ((exposed & SOUTH) == 0 ? 0.002D : inset);
    }

    public static double rippleRadius(double tick, int ring) {
        // Repeats every 1/0.048, about 20.8 ticks; rings are a third of a cycle apart and grow
        // from 0.12 to just under 1.17.
        return 0.12D + ((tick * 0.048D + ring / 3.0D) % 1.0D) * 1.05D;
    }

    public static Vector3d contactDrop(int seed, int index, double tick) {
        double t = (tick * 0.085D + SaiInkSplatMath.unit(seed, index + 401)) % 1.0D;
        double angle = SaiInkSplatMath.dropAngle(seed, index);
        double reach = 0.18D + t * (0.24D + SaiInkSplatMath.unit(seed, index + 433) * 0.32D);
        // Height 1.32*t*(1 - t) peaks at 0.33 when t = 0.5 and falls back to 0 as t wraps.
        return new Vector3d(Math.cos(angle) * reach, 1.32D * t * (1.0D - t),
            Math.sin(angle) * reach);
    }
}
