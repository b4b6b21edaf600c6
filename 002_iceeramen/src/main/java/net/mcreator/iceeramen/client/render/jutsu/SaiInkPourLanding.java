/*
 * Finds where a vertical ink pour from a nozzle lands and gives points along that falling stream.
 * findLanding traces straight down and returns the nozzle's x and z with the height of the first
 * upward block face it hits, or null when any check fails. pointOnStream then moves only the
 * height between two endpoints.
 */
package net.mcreator.iceeramen.client.render.jutsu;

import net.minecraft.entity.Entity;
import net.minecraft.util.Direction;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;

public final class SaiInkPourLanding {
    private SaiInkPourLanding() { }

    /** Casts straight down from the nozzle to the first upward-facing block surface. */
    public static Vector3d findLanding(World world, Entity traceContext, Vector3d nozzleWorld) {
        // Rejects a missing world or entity, an entity in another world, a non-finite nozzle and a
        // nozzle at or below y = 0.
        if (world == null || traceContext == null || traceContext.field_70170_p != world
            || !finite(nozzleWorld) || nozzleWorld.field_72448_b <= 0.0D) return null;
        if (Math.abs(nozzleWorld.field_72450_a) > 3.0E7D || Math.abs(nozzleWorld.field_72449_c) > 3.0E7D) return null;
        // Only the column matters for the loaded and world-border checks, so y is fixed at 64.
        BlockPos column = new BlockPos(nozzleWorld.field_72450_a, 64.0D, nozzleWorld.field_72449_c);
        if (!world.func_175667_e(column) || !world.func_175723_af().func_177746_a(column)) return null;

        // The trace starts no higher than 256 and ends at y = 0.
        Vector3d start = new Vector3d(nozzleWorld.field_72450_a,
            Math.min(256.0D, nozzleWorld.field_72448_b), nozzleWorld.field_72449_c);
        Vector3d end = new Vector3d(start.field_72450_a, 0.0D, start.field_72449_c);
        BlockRayTraceResult hit = world.func_217299_a(new RayTraceContext(start, end,
            RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.ANY, traceContext));
        // Accepts only a block hit that does not start inside a block, lands on an upward face,
        // and has a finite height between 0 and the start.
        if (hit == null || hit.func_216346_c() != RayTraceResult.Type.BLOCK || hit.func_216353_d()
            || hit.func_216354_b() != Direction.UP || !finite(hit.func_216347_e())
            || hit.func_216347_e().field_72448_b < 0.0D
            || hit.func_216347_e().field_72448_b > start.field_72448_b) return null;
        // Keep the nozzle's horizontal position and take only the hit height.
        return new Vector3d(nozzleWorld.field_72450_a, hit.func_216347_e().field_72448_b, nozzleWorld.field_72449_c);
    }

    public static Vector3d pointOnStream(Vector3d start, Vector3d end, double along) {
        if (!finite(start) || !finite(end) || !Double.isFinite(along))
            throw new IllegalArgumentException("Ink pour interpolation requires finite endpoints and progress.");
        // Progress is clamped, so along = 1.5 acts as 1 and returns end's height; x and z always
        // come from start.
        double t = Math.max(0.0D, Math.min(1.0D, along));
        return new Vector3d(start.field_72450_a, start.field_72448_b * (1.0D - t) + end.field_72448_b * t,
            start.field_72449_c);
    }

    private static boolean finite(Vector3d point) {
        return point != null && Double.isFinite(point.field_72450_a)
            && Double.isFinite(point.field_72448_b) && Double.isFinite(point.field_72449_c);
    }
}
