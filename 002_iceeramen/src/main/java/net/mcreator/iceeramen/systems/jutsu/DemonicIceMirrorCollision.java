/*
 * Picks the nearest entity hit along a segment from start to end, weighing an existing candidate
 * against hits on live mirror shells. On the client, mirrors come from a world query; on the
 * server they come from DemonicIceMirrorRegistry. A mirror hit replaces the result only when
 * strictly nearer, so ties keep the candidate.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.entity.Entity;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.EntityRayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;

public final class DemonicIceMirrorCollision {
	private DemonicIceMirrorCollision() {
		// Prevent instantiation of this utility type.
	}

	public static EntityRayTraceResult merge(World world, Entity source, Vector3d start,
			Vector3d end, Predicate<Entity> candidates, double triangleVisualSize,
			double distanceSq, EntityRayTraceResult candidate) {
		// distanceSq is an upper bound; mirror hits beyond it are dropped even with no candidate.
		double nearestSq = distanceSq;
		EntityRayTraceResult result = candidate;
		if (candidate != null) {
			// A positive triangleVisualSize overrides the candidate's own border value.
			double originalBorder = triangleVisualSize > 0.0D ? triangleVisualSize
					: candidate.func_216348_a().func_70111_Y();
			AxisAlignedBB originalBounds = candidate.func_216348_a().func_174813_aQ()
					.func_186662_g(originalBorder);
			// Distance is zero when start is inside the grown box. When the segment misses it, the
			// candidate's recorded hit point is used.
			Vector3d originalHit = originalBounds.func_72318_a(start) ? start : originalBounds
					.func_216365_b(start, end).orElse(candidate.func_216347_e());
			nearestSq = Math.min(nearestSq, start.func_72436_e(originalHit));
		}
		AxisAlignedBB segment = new AxisAlignedBB(start, end).func_186662_g(triangleVisualSize + 0.1D);
		// The client search box is grown by 6 more blocks than the server one.
		List<IceJutsuEntities.DemonicIceMirrorsEntity> mirrors = world.field_72995_K
				? world.func_217357_a(IceJutsuEntities.DemonicIceMirrorsEntity.class, segment.func_186662_g(6.0D))
				: DemonicIceMirrorRegistry.findPotential(world, segment);
		for (IceJutsuEntities.DemonicIceMirrorsEntity mirror : mirrors) {
			if (!mirror.func_70089_S() || mirror.getMirrorHealth() <= 0.0F) {
				continue;
			}
			EntityRayTraceResult hit = mirror.traceShell(start, end, triangleVisualSize);
			// Hits the caller's filter rejects, or that the jutsu collision rules ignore for this
			// source, are skipped.
			if (hit == null || !candidates.test(hit.func_216348_a())
					|| JutsuCollisionRules.shouldIgnoreForJutsuCollision(source, hit.func_216348_a())) {
				continue;
			}
			double hitSq = start.func_72436_e(hit.func_216347_e());
			if (hitSq < nearestSq) {
				nearestSq = hitSq;
				result = hit;
			}
		}
		return result;
	}
}
