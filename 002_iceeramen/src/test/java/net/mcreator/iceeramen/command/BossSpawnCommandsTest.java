/*
 * Checks that the EMS boss and Pain paths spawn commands fail at coordinates with no floor laid,
 * succeed once a floor is laid there, and are cleaned up afterwards.
 */
package net.mcreator.iceeramen.command;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.mcreator.iceeramen.LaunchedMod;
import net.mcreator.iceeramen.systems.facilities.StandInTerrain;
import net.minecraft.world.server.ServerWorld;

class BossSpawnCommandsTest {
	@Test
	void theEmsBossAndThePainPathsSpawnOnlyOnGround() throws Exception {
		ServerWorld world = (ServerWorld) LaunchedMod.launcher().getPlayer().field_70170_p;
		// Before any floor is laid here, both spawns must report that they could not place.
		assertTrue(LaunchedMod.run("emsboss spawn 5000 64 5000").contains("could not be safely placed at or near 5000 64 5000"));
		assertTrue(LaunchedMod.run("painboss spawn 6000 64 6000").contains("Could not spawn the seven Paths"));
		StandInTerrain.floor(world, 5000, 64, 5000, 24);
		StandInTerrain.floor(world, 6000, 64, 6000, 24);
		try {
			assertTrue(LaunchedMod.run("emsboss spawn 5000 64 5000").contains("Spawned Eternal Uchiha in minecraft:overworld at 5000 64 5000."));
			assertTrue(LaunchedMod.run("painboss spawn 6000 64 6000").contains("Spawned Seven Paths of Pain."));
		} finally {
			LaunchedMod.run("iceboss site ems_uchiha clear");
			world.func_241136_z_().forEach(entity -> {
				if (entity.func_226277_ct_() > 5900 && entity.func_226281_cx_() > 5900)
					entity.func_70106_y();
			});
		}
	}
}
