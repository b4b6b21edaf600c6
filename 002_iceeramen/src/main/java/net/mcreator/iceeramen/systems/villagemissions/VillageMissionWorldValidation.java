/*
 * Audits the route, objective spawn and actor spawn points of every enabled mission that lie in
 * the given world, checking each distinct position once. Each counted point is sorted into safe,
 * unsafe or unloaded, and a null world gives an all-zero audit.
 */
package net.mcreator.iceeramen.systems.villagemissions;

import java.util.LinkedHashSet;
import java.util.Set;

import net.mcreator.iceeramen.systems.missions.ShinobiEncounterSpawner;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.server.ServerWorld;

public final class VillageMissionWorldValidation {
	private VillageMissionWorldValidation() {}

	public static Audit audit(ServerWorld world) {
		Audit result = new Audit();
		if (world == null) return result;

		// Insertion-ordered set of x:y:z keys shared across all definitions, so a position reused
		// by several missions is counted once.
		Set<String> visited = new LinkedHashSet<>();
		for (VillageMissionDefinition definition : VillageMissionContent.all()) {
			if (!definition.enabled) continue;
			for (VillageMissionDefinition.Objective objective : definition.objectives) {
				for (VillageMissionDefinition.Point point : objective.route) inspect(world, point, visited, result);
				for (VillageMissionDefinition.Point point : objective.spawnPoints) inspect(world, point, visited, result);
				for (VillageMissionDefinition.ActorSpec actor : objective.actors)
					for (VillageMissionDefinition.Point point : actor.spawnPoints) inspect(world, point, visited, result);
			}
		}
		return result;
	}

	private static void inspect(ServerWorld world, VillageMissionDefinition.Point point, Set<String> visited, Audit result) {
		// Points for other dimensions are dropped before keying, so the coordinate-only key cannot
		// collide across dimensions.
		if (point == null || !world.func_234923_W_().func_240901_a_().toString().equals(point.dimension)) return;
		BlockPos requested = new BlockPos(point.x, point.y, point.z);
		String key = requested.func_177958_n() + ":" + requested.func_177956_o() + ":" + requested.func_177952_p();
		if (!visited.add(key)) return;
		result.total++;
		if (!world.func_175667_e(requested)) {
			// Points in unloaded terrain are counted separately instead of as unsafe.
			result.unloaded++;
			return;
		}
		// A null result from the spawner's safe-position search marks the point unsafe.
		if (ShinobiEncounterSpawner.findSafeMissionPosition(world, requested, 4) == null) result.unsafe++;
		else result.safe++;
	}

	public static final class Audit {
		/**
		 * total equals safe + unsafe + unloaded, since each counted point lands in exactly one
		 * bucket.
		 */
		public int total, safe, unsafe, unloaded;
		public String summary() {
			// E.g. "safe=3, unsafe=1, unloaded=2, unique=6".
			return "safe=" + safe + ", unsafe=" + unsafe + ", unloaded=" + unloaded + ", unique=" + total;
		}
	}
}
