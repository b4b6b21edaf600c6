// Stand-in for Minecraft (host, not rebuilt): net.minecraft.entity.projectile.ProjectileHelper, only the members the mod calls.
package net.minecraft.entity.projectile;

import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.entity.Entity;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.EntityRayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;

public class ProjectileHelper {
	/** The nearest entity in the box (but the projectile) that the filter accepts whose box, grown by 0.3, the segment enters, as the host finds it. */
	public static EntityRayTraceResult func_221269_a(World world, Entity projectile, Vector3d start, Vector3d end, AxisAlignedBB box, Predicate<Entity> filter) {
		Entity nearest = null;
		double best = Double.MAX_VALUE;
		for (Entity entity : world.func_175674_a(projectile, box, filter)) {
			Optional<Vector3d> hit = entity.func_174813_aQ().func_186662_g(0.3D).func_216365_b(start, end);
			if (hit.isPresent() && start.func_72436_e(hit.get()) < best) {
				nearest = entity;
				best = start.func_72436_e(hit.get());
			}
		}
		return nearest == null ? null : new EntityRayTraceResult(nearest);
	}
}
