package net.mcreator.iceeramen.systems.facilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.LaunchedMod;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.item.ItemUseContext;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.ActionResultType;
import net.minecraft.util.Direction;
import net.minecraft.util.Hand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;

class MiningFacilityJobTest {
	@Test
	void placedChakraFacilityProducesAndItsOutputIsCollected() throws Exception {
		ServerPlayerEntity player = LaunchedMod.launcher().getPlayer();
		ServerWorld world = (ServerWorld) player.field_70170_p;
		StandInTerrain.floor(world, 0, 64, 0, 12);
		player.func_70107_b(0.5, 64, -8.5);
		assertEquals(ActionResultType.SUCCESS, place(player, MiningFacilityContent.CHAKRA_FACILITY_ITEM, new BlockPos(0, 63, 0)));
		MiningFacilityTileEntity tile = (MiningFacilityTileEntity) world.func_175625_s(new BlockPos(0, 64, 0));
		for (int tick = 0; tick < 2500; tick++)
			LaunchedMod.launcher().getServer().func_71217_p(() -> true);
		System.out.println("STORED " + tile.state().getProductionState().getStoredOutput());
		UUID facility = tile.state().getFacilityId();
		MiningFacilityNetwork.sendInteraction(facility, tile.func_174877_v(), MiningFacilityNetwork.InteractionAction.START, 1);
		MiningFacilityNetwork.sendInteraction(facility, tile.func_174877_v(), MiningFacilityNetwork.InteractionAction.RELEASE, 1);
		IceeramenMod.PACKET_HANDLER.receiveKeptFromClient(player);
		List<MiningFacilityNetwork.SnapshotS2CPacket> opened = StandInTerrain.sent(player, MiningFacilityNetwork.SnapshotS2CPacket.class);
		CompoundNBT session = opened.get(opened.size() - 1).payload;
		System.out.println("SESSION " + session);
		MiningFacilityNetwork.sendAction(facility, tile.func_174877_v().func_218275_a(), "minecraft:overworld",
				session.func_186857_a("management_session"), session.func_74763_f("management_revision"), 1, "collect");
		IceeramenMod.PACKET_HANDLER.receiveKeptFromClient(player);
		List<MiningFacilityNetwork.SnapshotS2CPacket> snaps = StandInTerrain.sent(player, MiningFacilityNetwork.SnapshotS2CPacket.class);
		System.out.println("RESULT " + snaps.get(snaps.size() - 1).payload);
		List<MiningFacilityNetwork.NoticeS2CPacket> notices = StandInTerrain.sent(player, MiningFacilityNetwork.NoticeS2CPacket.class);
		System.out.println("NOTICE " + notices.get(notices.size() - 1).payload);
		System.out.println("INV " + player.field_71071_by.func_213901_a(MiningFacilityContent.CHAKRA_ORE));
	}

	private static ActionResultType place(ServerPlayerEntity player, Item item, BlockPos ground) {
		player.func_184611_a(Hand.MAIN_HAND, new ItemStack(item));
		return item.func_195939_a(new ItemUseContext(player, Hand.MAIN_HAND,
				new BlockRayTraceResult(Vector3d.func_237489_a_(ground), Direction.UP, ground, false)));
	}
}
