/*
 * Places a gold mining facility, then asks to remove it through the creative-remove interaction.
 * The first request comes while the player is not in Creative mode and is refused. After a
 * game-mode switch, the second request is accepted. Each request goes out through the facility
 * network and reaches the server through receiveKeptFromClient. The last notice sent to the player
 * gives the outcome, and at the end the root position must be air with no tile entity.
 */
package net.mcreator.iceeramen.systems.structures;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.LaunchedMod;
import net.mcreator.iceeramen.systems.facilities.MiningFacilityContent;
import net.mcreator.iceeramen.systems.facilities.MiningFacilityNetwork;
import net.mcreator.iceeramen.systems.facilities.MiningFacilityTileEntity;
import net.mcreator.iceeramen.systems.facilities.StandInTerrain;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.ActionResultType;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.GameType;
import net.minecraft.world.server.ServerWorld;

class CreativeStructureRemovalJobTest {
	@Test
	void creativePlayerRemovesAFacility() throws Exception {
		StandInTerrain.asPlayerOnFloor("Builder", 200, 64, 0, 12, 200.5, -8.5, CreativeStructureRemovalJobTest::remove);
	}

	private static void remove(ServerPlayerEntity player, ServerWorld world) throws Exception {
		// Using the item on the block at 200, 63, 0 puts the facility root at 200, 64, 0, which
		// the next lines read back.
		assertEquals(ActionResultType.SUCCESS, StandInTerrain.useOn(player, MiningFacilityContent.GOLD_FACILITY_ITEM, new BlockPos(200, 63, 0)));
		BlockPos root = new BlockPos(200, 64, 0);
		// Removal requests name the facility by the id held in its root tile entity.
		UUID facility = ((MiningFacilityTileEntity) world.func_175625_s(root)).getFacilityId();
		StandInTerrain.tick(20);
		MiningFacilityNetwork.sendInteraction(facility, root, MiningFacilityNetwork.InteractionAction.CREATIVE_REMOVE, 1);
		IceeramenMod.PACKET_HANDLER.receiveKeptFromClient(player);
		List<MiningFacilityNetwork.NoticeS2CPacket> notices = StandInTerrain.sent(player, MiningFacilityNetwork.NoticeS2CPacket.class);
		// Only the latest notice is checked, since the sent list may also hold notices from
		// placing the facility.
		assertEquals("Only a Creative-mode player can remove a mining facility.", notices.get(notices.size() - 1).payload.func_74779_i("message"));
		player.field_71134_c.func_73076_a(GameType.CREATIVE);
		MiningFacilityNetwork.sendInteraction(facility, root, MiningFacilityNetwork.InteractionAction.CREATIVE_REMOVE, 2);
		IceeramenMod.PACKET_HANDLER.receiveKeptFromClient(player);
		// Forty ticks let the removal finish before the notice and the empty block are checked.
		StandInTerrain.tick(40);
		notices = StandInTerrain.sent(player, MiningFacilityNetwork.NoticeS2CPacket.class);
		assertEquals("Gold Mining facility removed for repositioning.", notices.get(notices.size() - 1).payload.func_74779_i("message"));
		assertNull(world.func_175625_s(root));
		assertTrue(world.func_180495_p(root).isAir(world, root));
	}
}
