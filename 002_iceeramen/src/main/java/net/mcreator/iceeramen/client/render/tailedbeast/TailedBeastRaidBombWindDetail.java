/*
 * Decides whether a raid bomb's wind bursts use reduced detail. That happens for any nonzero
 * quality tier, for a camera more than 64 blocks away, or when two or more impacting bombs are
 * visible near the camera. The costly overlap count is kept in shared static state and recomputed
 * only when the world or its game time changes, so every bomb rendered in the same tick reuses one
 * answer.
 */
package net.mcreator.iceeramen.client.render.tailedbeast;

import java.lang.ref.WeakReference;

import net.mcreator.iceeramen.systems.bosses.tailedbeast.TailedBeastRaidBombEntity;
import net.mcreator.iceeramen.systems.bosses.tailedbeast.TailedBeastRaidBombRules;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ActiveRenderInfo;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;

/** Client-only wind level of detail; the overlap check is sampled once per world tick. */
public final class TailedBeastRaidBombWindDetail {
	private static final double NEARBY_RADIUS = 64.0;
	private static WeakReference<World> sampledWorld = new WeakReference<>(null);
	private static long sampledTick = Long.MIN_VALUE;
	private static long queryCount;
	private static boolean overlapping;

	private TailedBeastRaidBombWindDetail() {
	}

	static boolean reduce(TailedBeastRaidBombEntity bomb, Vector3d camera, int tier) {
		double distanceSq = camera.func_72436_e(bomb.func_213303_ch());
		// The cheap checks come first: tier or distance alone already forces reduced wind, so the
		// entity query is skipped.
		if (reducedWind(tier, distanceSq, false)) return true;
		long tick = bomb.field_70170_p.func_82737_E();
		// A collected world makes get() return null, which never matches a live world, so a new
		// world always triggers a fresh sample.
		if (sampledWorld.get() != bomb.field_70170_p || sampledTick != tick) {
			sampledWorld = new WeakReference<>(bomb.field_70170_p);
			sampledTick = tick;
			queryCount++;
			ActiveRenderInfo view = Minecraft.func_71410_x().field_71460_t.func_215316_n();
			Vector3d forward = Vector3d.func_189986_a(view.func_216777_e(), view.func_216778_f());
			// The view cone half-angle is three quarters of the field of view, clamped to 45 to 89
			// degrees. A 70 degree setting gives 52.5 degrees, with a cosine of about 0.61.
			double half = Math.toRadians(Math.min(89.0,
				Math.max(45.0,
					Minecraft.func_71410_x().field_71474_y.field_74334_X * 0.75)));
			double angle = Math.cos(half);
			final int[] admitted = {0};
			overlapping = bomb.field_70170_p.func_175647_a(TailedBeastRaidBombEntity.class,
				new AxisAlignedBB(camera, camera).func_186662_g(NEARBY_RADIUS), candidate -> {
					// The filter counts admissions and rejects everything after the second one.
					// The list therefore holds at most 2, and size() >= 2 means at least two live,
					// impacting, visible bombs are in range.
					if (admitted[0] >= 2 || candidate.field_70128_L
						|| candidate.phase() != 1
						|| candidate.phaseAge(0.0F) >= 100.0) return false;
					double extent = TailedBeastRaidBombRules.impactRenderExtent(candidate.visualRadius());
					if (!visibleNearby(camera, forward, angle, candidate.func_213303_ch(), extent)) return false;
					admitted[0]++; return true;
				}).size() >= 2;
		}
		return reducedWind(tier, distanceSq, overlapping);
	}

	static boolean reducedWind(int tier, double distanceSq, boolean overlapping) {
		// 4096 is 64 squared, so distance alone reduces the wind beyond 64 blocks.
		return tier > 0 || distanceSq > 4096.0 || overlapping;
	}

	static boolean visibleNearby(Vector3d camera, Vector3d forward, double fovCos, Vector3d position, double warpRadius) {
		Vector3d relative = position.func_178788_d(camera);
		double distanceSq = relative.func_189985_c();
		// The bomb must be inside 64 blocks and pass a cone test widened by the effect extent. It
		// passes when its distance along the view direction plus warpRadius reaches its distance
		// times the cone cosine, so an effect whose centre is just off-screen still counts.
		return distanceSq <= NEARBY_RADIUS * NEARBY_RADIUS
			&& relative.func_72430_b(forward) + warpRadius >= Math.sqrt(distanceSq) * fovCos;
	}

}
