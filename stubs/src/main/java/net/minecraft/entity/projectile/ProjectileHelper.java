// Stand-in for Minecraft (host, not rebuilt): net.minecraft.entity.projectile.ProjectileHelper, only the members the mod calls.
package net.minecraft.entity.projectile;

import java.util.function.Predicate;
import net.minecraft.entity.Entity;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.EntityRayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;

public class ProjectileHelper {
	/** Ray tracing against entities is the game's own computation; the stand-in finds nothing. */
	public static EntityRayTraceResult func_221269_a(World world, Entity projectile, Vector3d start, Vector3d end, AxisAlignedBB box, Predicate<Entity> filter) { return null; }
}
