/*
 * Projects smoke puff positions onto the block collision surface near a reference height on the
 * client. A Frame binds one world and one reference Y. Its project method looks up or computes the
 * surface for an x/z point, caching results on a one-eighth-block grid so nearby puffs share one
 * scan. sampleSurface scans downward through a fixed height window and takes the highest collision
 * height covering the point, accepting it only if isOpenImmediatelyAbove finds free space just
 * over it. Any miss yields NaN, which project turns into null.
 */
package net.mcreator.iceeramen.client.render.tsukuyomi;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.world.ClientWorld;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.shapes.VoxelShape;
import net.minecraft.util.math.vector.Vector3d;

/** Client-only projection of smoke positions onto terrain near a reference height. */
public final class TsukuyomiTerrainSurfaceSampler
{
    /**
     * Surfaces may sit at most 1.25 blocks above or 2.5 below the reference Y; the lift raises the
     * drawn point slightly off the surface.
     */
    public static final double MAX_SURFACE_RISE = 1.25D;
    public static final double MAX_SURFACE_DROP = 2.5D;
    public static final double SURFACE_LIFT = 0.035D;
    public static final double MAX_CRAWL_STEP = 1.25D;

    private static final double EPSILON = 1.0E-5D;

    private TsukuyomiTerrainSurfaceSampler()
    {
    }

    /** Small per-render cache of sampled surface heights. */
    public static final class Frame
    {
        private final ClientWorld world;
        private final double referenceY;
        /**
         * Keyed by sampleKey; NaN results are cached too, so a missing surface is not rescanned
         * within the same Frame.
         */
        private final Map<Long, Double> surfaces = new HashMap<Long, Double>();

        public Frame(ClientWorld world, double referenceY)
        {
            if (world == null || !Double.isFinite(referenceY))
            {
                throw new IllegalArgumentException("Tsukuyomi terrain projection requires a world and finite Y.");
            }
            this.world = world;
            this.referenceY = referenceY;
        }

        /** Returns null when no surface is found within range. */
        public Vector3d project(double worldX, double worldZ, double hover)
        {
            if (!Double.isFinite(worldX) || !Double.isFinite(worldZ) || !Double.isFinite(hover))
            {
                return null;
            }
            // All points in the same eighth-block cell reuse the first sampled height, even if a
            // later point in that cell would hit a different box.
            long key = sampleKey(worldX, worldZ);
            Double cached = surfaces.get(key);
            double surface;
            if (cached == null)
            {
                surface = sampleSurface(world, worldX, worldZ, referenceY);
                surfaces.put(key, surface);
            }
            else
            {
                surface = cached.doubleValue();
            }
            return Double.isFinite(surface)
                    ? new Vector3d(worldX, surface + SURFACE_LIFT + hover, worldZ)
                    : null;
        }
    }

    static double sampleSurface(ClientWorld world, double worldX, double worldZ,
                                double referenceY)
    {
        // Example: referenceY 64.0 scans rows 65 down to 60, since floor(61.5) is 61 and one lower
        // is 60.
        int x = MathHelper.func_76128_c(worldX);
        int z = MathHelper.func_76128_c(worldZ);
        int maximumY = MathHelper.func_76128_c(referenceY + MAX_SURFACE_RISE);
        int minimumY = MathHelper.func_76128_c(referenceY - MAX_SURFACE_DROP) - 1;
        // Fractional position of the point inside its block, compared against each box's local
        // bounds.
        double insideX = worldX - x;
        double insideZ = worldZ - z;

        // Scanning from the top down means the first row with an accepted box returns, so the
        // highest valid surface wins.
        for (int y = maximumY; y >= minimumY; y--)
        {
            BlockPos pos = new BlockPos(x, y, z);
            if (!world.func_175723_af().func_177746_a(pos)
                    || !world.func_175667_e(pos))
            {
                // Out-of-bounds or unloaded terrain yields no surface.
                return Double.NaN;
            }
            VoxelShape shape = world.func_180495_p(pos).func_196952_d(world, pos);
            if (shape.func_197766_b())
            {
                continue;
            }
            // Only boxes covering the point in x and z count, and only heights inside the rise and
            // drop window; the highest candidate in this block is kept.
            double best = Double.NEGATIVE_INFINITY;
            for (AxisAlignedBB box : shape.func_197756_d())
            {
                if (insideX < box.field_72340_a - EPSILON
                        || insideX > box.field_72336_d + EPSILON
                        || insideZ < box.field_72339_c - EPSILON
                        || insideZ > box.field_72334_f + EPSILON)
                {
                    continue;
                }
                double candidate = y + box.field_72337_e;
                if (candidate <= referenceY + MAX_SURFACE_RISE + EPSILON
                        && candidate >= referenceY - MAX_SURFACE_DROP - EPSILON)
                {
                    best = Math.max(best, candidate);
                }
            }
            // A surface covered by another collision box just above it is rejected, and the scan
            // continues downward.
            if (best != Double.NEGATIVE_INFINITY
                    && isOpenImmediatelyAbove(world, worldX, best, worldZ))
            {
                return best;
            }
        }
        return Double.NaN;
    }

    /** True when the point just above the surface is loaded and outside every collision box. */
    private static boolean isOpenImmediatelyAbove(ClientWorld world, double worldX,
                                                  double surfaceY, double worldZ)
    {
        // Tests the point one lift above the surface, plus epsilon, so a surface exactly on a
        // block boundary checks the block above.
        double aboveY = surfaceY + SURFACE_LIFT + EPSILON;
        BlockPos pos = new BlockPos(worldX, aboveY, worldZ);
        if (!world.func_175723_af().func_177746_a(pos)
                || !world.func_175667_e(pos))
        {
            return false;
        }
        VoxelShape shape = world.func_180495_p(pos).func_196952_d(world, pos);
        if (shape.func_197766_b())
        {
            return true;
        }
        double localX = worldX - pos.func_177958_n();
        double localY = aboveY - pos.func_177956_o();
        double localZ = worldZ - pos.func_177952_p();
        for (AxisAlignedBB box : shape.func_197756_d())
        {
            if (localX >= box.field_72340_a - EPSILON && localX <= box.field_72336_d + EPSILON
                    && localY >= box.field_72338_b - EPSILON && localY <= box.field_72337_e + EPSILON
                    && localZ >= box.field_72339_c - EPSILON && localZ <= box.field_72334_f + EPSILON)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Floors the coordinates times eight, so x 10.3 becomes cell 82, then combines the two cells
     * into one long key.
     */
    private static long sampleKey(double worldX, double worldZ)
    {
        long x = MathHelper.func_76128_c(worldX * 8.0D);
        long z = MathHelper.func_76128_c(worldZ * 8.0D);
        return (x * 0x9E3779B97F4A7C15L) ^ z;
    }
}
