package net.mcreator.iceeramen.systems.pasture;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.LaunchedMod;
import net.mcreator.iceeramen.systems.facilities.StandInTerrain;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.item.ItemStack;
import net.minecraft.item.ItemUseContext;
import net.minecraft.item.Items;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.ActionResultType;
import net.minecraft.util.Direction;
import net.minecraft.util.Hand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;

class PastureJobTest {
	@Test
	void pastureKeepsCowsAndProducesLeather() throws Exception {
		ServerPlayerEntity player = LaunchedMod.launcher().getPlayer();
		ServerWorld world = (ServerWorld) player.field_70170_p;
		StandInTerrain.floor(world, 100, 64, 100, 16);
		player.func_70107_b(100.5, 64, 88.5);
		player.func_184611_a(Hand.MAIN_HAND, new ItemStack(PastureContent.PASTURE_ITEM));
		BlockPos ground = new BlockPos(100, 63, 100);
		ActionResultType placed = PastureContent.PASTURE_ITEM.func_195939_a(new ItemUseContext(player, Hand.MAIN_HAND,
				new BlockRayTraceResult(Vector3d.func_237489_a_(ground), Direction.UP, ground, false)));
		for (PastureNetwork.NoticeS2CPacket n : StandInTerrain.sent(player, PastureNetwork.NoticeS2CPacket.class)) System.out.println("NOTICE " + n.payload);
		assertEquals(ActionResultType.SUCCESS, placed);
		PastureTileEntity tile = (PastureTileEntity) world.func_175625_s(ground.func_177984_a());
		tick(20);
		UUID pasture = tile.state().getPastureId();
		Vector3d hotspot = PastureFootprint.interactionBounds(tile.func_174877_v(), tile.getFacing()).func_189972_c();
		player.func_70107_b(hotspot.field_72450_a + tile.getFacing().func_82601_c() * 4, 64, hotspot.field_72449_c + tile.getFacing().func_82599_e() * 4);
		StandInTerrain.aimAt(player, hotspot);
		System.out.println("FACING " + tile.getFacing() + " hotspot " + hotspot + " player " + player.func_213303_ch());
		PastureNetwork.sendInteraction(pasture, tile.func_174877_v(), PastureNetwork.InteractionAction.START, 1);
		PastureNetwork.sendInteraction(pasture, tile.func_174877_v(), PastureNetwork.InteractionAction.RELEASE, 1);
		IceeramenMod.PACKET_HANDLER.receiveKeptFromClient(player);
		for (PastureNetwork.SessionS2CPacket n : StandInTerrain.sent(player, PastureNetwork.SessionS2CPacket.class)) System.out.println("SESSION " + n.payload);
		CompoundNBT snapshot = last(player).payload;
		System.out.println("SNAP " + snapshot);
		player.field_71071_by.func_70441_a(new ItemStack(Items.field_151015_O, 64));
		action(player, tile, snapshot, 1, "select_cow");
		System.out.println("WHEAT " + player.field_71071_by.func_213901_a(Items.field_151015_O));
		action(player, tile, last(player).payload, 2, "deposit_all");
		for (PastureNetwork.NoticeS2CPacket n : StandInTerrain.sent(player, PastureNetwork.NoticeS2CPacket.class)) System.out.println("NOTICE " + n.payload);
		tick(3000);
		System.out.println("STORED " + tile.state().getProductionState().getStoredLeather());
		action(player, tile, last(player).payload, 3, "collect");
		System.out.println("INV " + player.field_71071_by.func_213901_a(Items.field_151116_aA));
	}

	private static void action(ServerPlayerEntity player, PastureTileEntity tile, CompoundNBT snapshot, int nonce, String id) throws Exception {
		tick(1);
		PastureNetwork.sendAction(tile.state().getPastureId(), tile.func_174877_v().func_218275_a(), "minecraft:overworld",
				snapshot.func_186857_a("management_session"), snapshot.func_74763_f("management_revision"), nonce, id);
		IceeramenMod.PACKET_HANDLER.receiveKeptFromClient(player);
		System.out.println("ACTION " + id + " " + last(player).payload.func_74779_i("action_id") + " " + last(player).payload.func_74779_i("action_result") + " " + last(player).payload.func_74779_i("action_message"));
	}

	private static void tick(int ticks) throws Exception {
		for (int tick = 0; tick < ticks; tick++)
			LaunchedMod.launcher().getServer().func_71217_p(() -> true);
	}

	private static PastureNetwork.SnapshotS2CPacket last(ServerPlayerEntity player) {
		List<PastureNetwork.SnapshotS2CPacket> sent = StandInTerrain.sent(player, PastureNetwork.SnapshotS2CPacket.class);
		return sent.get(sent.size() - 1);
	}
}
