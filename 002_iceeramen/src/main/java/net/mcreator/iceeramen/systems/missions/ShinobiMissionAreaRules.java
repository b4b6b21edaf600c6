/*
 * Tests whether an x, z point lies within a distance band around a named village's warp point in
 * the dimension World.field_234918_g_. A null world, a world in any other dimension, or an unknown
 * village name always gives false.
 */
package net.mcreator.iceeramen.systems.missions;

import net.mcreator.iceeramen.systems.integration.VillageWarpRegistry;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;

public final class ShinobiMissionAreaRules {
	public static final double VILLAGE_PVE_SAFE_RADIUS = 100.0D;
	public static final double VILLAGE_PVE_MAX_RADIUS = 300.0D;
	public static final double VILLAGE_PVP_RADIUS = 200.0D;

	private ShinobiMissionAreaRules() {
	}

	public static boolean isInVillagePveRing(ServerWorld world, double x, double z, String villageName) {
		return isInOverworldVillageRange(world, x, z, villageName, VILLAGE_PVE_SAFE_RADIUS, VILLAGE_PVE_MAX_RADIUS, true);
	}

	public static boolean isInVillagePvpRadius(ServerWorld world, double x, double z, String villageName) {
		return isInOverworldVillageRange(world, x, z, villageName, 0.0D, VILLAGE_PVP_RADIUS, false);
	}

	/**
	 * Works on squared distances, so no square root is taken. Example for the PvE ring: a point
	 * 150 units away gives 22500, which is above 100 squared (10000) and within 300 squared
	 * (90000), so it passes.
	 */
	private static boolean isInOverworldVillageRange(ServerWorld world, double x, double z, String villageName,
			double minExclusive, double maxInclusive, boolean requireOutsideSafe) {
		if (world == null || !World.field_234918_g_.equals(world.func_234923_W_()))
			return false;
		VillageWarpRegistry.VillageWarp warp = VillageWarpRegistry.get(villageName);
		if (warp == null)
			return false;
		double dx = x - warp.x;
		double dz = z - warp.z;
		double distanceSq = dx * dx + dz * dz;
		if (distanceSq > maxInclusive * maxInclusive)
			return false;
		// When requireOutsideSafe is false, as for the PvP check, minExclusive is ignored and the
		// whole disc up to maxInclusive counts.
		return !requireOutsideSafe || distanceSq > minExclusive * minExclusive;
	}
}
