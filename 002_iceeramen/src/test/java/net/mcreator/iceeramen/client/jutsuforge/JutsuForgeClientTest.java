/*
 * Drives the jutsu forge's client path end to end. The server-side structure service places a
 * forge in front of the player, and the client sends an open request for one block. After one
 * tick, the test reads whether a snapshot reached JutsuForgeClientState and which screen is open.
 * The two cases differ only in the block asked for: the block above the floor, where the forge
 * stands, or the floor itself. A refused request shows as "no snapshot,null".
 */
package net.mcreator.iceeramen.client.jutsuforge;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import net.mcreator.iceeramen.client.ClientLaunch;
import net.mcreator.iceeramen.systems.jutsuforge.JutsuForgeContent;
import net.mcreator.iceeramen.systems.jutsuforge.JutsuForgeNetwork;
import net.mcreator.iceeramen.systems.jutsuforge.JutsuForgeStructureService;
import net.minecraft.block.Blocks;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.item.ItemStack;
import net.minecraft.item.ItemUseContext;
import net.minecraft.util.Direction;
import net.minecraft.util.Hand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.vector.Vector3d;

/** The client's open request for a forge beside the player brings the forge's snapshot and screen. */
class JutsuForgeClientTest {
	/** Builds a forge two blocks ahead of the player on a stone floor, then asks to open the given block. */
	private static String open(boolean forgeTargeted) {
		ServerPlayerEntity player = ClientLaunch.launcher().getPlayer();
		// Puts the player at 0.5, 64, 0.5, so every block position below derives from one fixed
		// feet position.
		player.func_70634_a(0.5D, 64.0D, 0.5D);
		BlockPos feet = player.func_233580_cy_();
		// Lays a 9 by 9 floor one block below the feet, over x -4..4 and z -2..6, which reaches
		// past the forge placed at z+2.
		for (int x = -4; x <= 4; x++)
			for (int z = -2; z <= 6; z++)
				player.field_70170_p.func_180501_a(feet.func_177982_a(x, -1, z), Blocks.field_150348_b.func_176223_P(), 3);
		player.func_184611_a(Hand.MAIN_HAND, new ItemStack(JutsuForgeContent.JUTSU_FORGE_ITEM));
		// The floor block two ahead. The forge is placed on its UP face, so a targeted request
		// names the block above it.
		BlockPos floor = feet.func_177982_a(0, -1, 2);
		JutsuForgeStructureService.place(new ItemUseContext(player, Hand.MAIN_HAND,
				new BlockRayTraceResult(Vector3d.func_237489_a_(floor), Direction.UP, floor, false)));
		JutsuForgeNetwork.sendOpen(forgeTargeted ? floor.func_177984_a() : floor);
		// One tick lets the server answer and the client handle the reply before the state and
		// screen are read.
		ClientLaunch.tick();
		JutsuForgeSnapshot snapshot = JutsuForgeClientState.getSnapshot();
		Object screen = Minecraft.func_71410_x().field_71462_r;
		return (snapshot == null ? "no snapshot" : "snapshot") + "," + (screen == null ? null : screen.getClass().getSimpleName());
	}

	static Object forgeOpened() {
		return open(true);
	}

	static Object floorOpened() {
		return open(false);
	}

	@Test
	void openingTheForgeShowsItsScreenWithTheServersSnapshot() throws Exception {
		assertEquals("snapshot,JutsuForgeScreen", ClientLaunch.run(JutsuForgeClientTest.class, "forgeOpened", "skiptutorial Player", "", "").result);
	}

	@Test
	void aBlockThatIsNoForgeOpensNothing() throws Exception {
		assertEquals("no snapshot,null", ClientLaunch.run(JutsuForgeClientTest.class, "floorOpened", "skiptutorial Player", "", "").result);
	}
}
