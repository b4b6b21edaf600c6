/*
 * Checks how ChakraClimbSystem.adjustChakraClimbMovement reshapes a player's own movement next to
 * stone. With chakra control on, a motion that pushes into a wall is lifted. The same motion comes
 * back unchanged once control is toggled off, or when the wall only runs beside the path. Each
 * test builds stone three blocks high far out on x, spawns a second player through StandInTerrain
 * and logs it out in finally.
 */
package net.mcreator.iceeramen.systems.movement;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.LaunchedMod;
import net.mcreator.iceeramen.keybind.ChakraControlInputNetwork;
import net.mcreator.iceeramen.systems.facilities.StandInTerrain;
import net.minecraft.block.Blocks;
import net.minecraft.entity.MoverType;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;

class ChakraClimbJobTest {
	@Test
	void aPlayerWithChakraControlOnClimbsTheWallItMovesIntoAndWithItOffIsLeftAsItMoved() throws Exception {
		ServerWorld world = (ServerWorld) LaunchedMod.launcher().getPlayer().field_70170_p;
		for (int y = 64; y < 67; y++)
			world.func_180501_a(new BlockPos(3300, y, 1), Blocks.field_150348_b.func_176223_P(), 3);
		// The climber stands at z 0.69 and the stone at z 1. With a player half-width of 0.3 its
		// side sits at 0.99, 0.01 from the wall, so a +z motion of 0.1 carries it in.
		ServerPlayerEntity climber = StandInTerrain.secondPlayer(world, "Climber", 3300.5D, 65.0D, 0.69D);
		try {
			// The key message toggles chakra control, so it is sent only when control is off. The
			// later send of the same message turns control off.
			if (!ChakraWaterWalkSystem.isChakraControlActive(climber))
				IceeramenMod.PACKET_HANDLER.receiveFromClient(climber, new ChakraControlInputNetwork.KeyBindingPressedMessage(1, 0));
			Vector3d intoWall = new Vector3d(0.0D, -0.08D, 0.1D);
			// Moved by its own input, as the movement hook passes it: lifted at a player's climb speed (0.17 x 2.5).
			assertEquals(0.425D, ChakraClimbSystem.adjustChakraClimbMovement(climber, MoverType.SELF, intoWall).field_72448_b, 1.0E-9);
			IceeramenMod.PACKET_HANDLER.receiveFromClient(climber, new ChakraControlInputNetwork.KeyBindingPressedMessage(1, 0));
			// With control off, the returned motion equals the one passed in.
			assertEquals(intoWall, ChakraClimbSystem.adjustChakraClimbMovement(climber, MoverType.SELF, intoWall));
		} finally {
			StandInTerrain.logout(climber);
		}
	}

	@Test
	void aPlayerWithChakraControlOnWalkingAlongAWallBesideItIsNotLifted() throws Exception {
		ServerWorld world = (ServerWorld) LaunchedMod.launcher().getPlayer().field_70170_p;
		for (int y = 64; y < 67; y++)
			for (int z = 0; z < 3; z++)
				world.func_180501_a(new BlockPos(3311, y, z), Blocks.field_150348_b.func_176223_P(), 3);
		// The walker's +x side sits at 3310.69 + 0.3 = 3310.99, 0.01 short of the wall at x 3311.
		ServerPlayerEntity walker = StandInTerrain.secondPlayer(world, "Walker", 3310.69D, 65.0D, 0.5D);
		try {
			if (!ChakraWaterWalkSystem.isChakraControlActive(walker))
				IceeramenMod.PACKET_HANDLER.receiveFromClient(walker, new ChakraControlInputNetwork.KeyBindingPressedMessage(1, 0));
			// The wall is 0.01 beside it (+X); it moves along the wall (+Z), where nothing stands.
			Vector3d alongWall = new Vector3d(0.0D, -0.08D, 0.1D);
			// The motion has no x part, so the walker moves along the wall without entering it and
			// gets no lift.
			assertEquals(alongWall, ChakraClimbSystem.adjustChakraClimbMovement(walker, MoverType.SELF, alongWall));
		} finally {
			StandInTerrain.logout(walker);
		}
	}
}
