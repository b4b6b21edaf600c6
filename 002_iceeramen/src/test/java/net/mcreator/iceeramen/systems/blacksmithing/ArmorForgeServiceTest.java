package net.mcreator.iceeramen.systems.blacksmithing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.jupiter.api.Test;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.LaunchedMod;
import net.mcreator.iceeramen.systems.facilities.StandInTerrain;
import net.mcreator.iceeramen.systems.items.VillageArmorItem;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.item.ItemStack;
import net.minecraft.item.ItemUseContext;
import net.minecraft.item.Items;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.ActionResultType;
import net.minecraft.util.Direction;
import net.minecraft.util.Hand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.vector.Vector3d;

class ArmorForgeServiceTest {
	/** The snapshot the client reads, from the last one sent to the player. */
	private static CompoundNBT lastSnapshot(ServerPlayerEntity player) throws ReflectiveOperationException {
		List<ArmorForgeNetwork.SnapshotS2CPacket> sent = StandInTerrain.sent(player, ArmorForgeNetwork.SnapshotS2CPacket.class);
		Field payload = ArmorForgeNetwork.SnapshotS2CPacket.class.getDeclaredField("payload");
		payload.setAccessible(true);
		return (CompoundNBT) payload.get(sent.get(sent.size() - 1));
	}

	private static boolean holdsVillageArmor(ServerPlayerEntity player) {
		return player.field_71071_by.field_70462_a.stream().anyMatch(s -> s.func_77973_b() instanceof VillageArmorItem);
	}

	@Test
	void aPlacedForgeCraftsVillageArmorFromItsMaterialsOnly() throws Exception {
		ServerPlayerEntity player = LaunchedMod.launcher().getPlayer();
		StandInTerrain.floor(player.field_70170_p, -40, 64, 40, 4);
		player.func_184611_a(Hand.MAIN_HAND, new ItemStack(ArmorForgeContent.ARMOR_FORGE_ITEM));
		BlockPos below = new BlockPos(-40, 63, 40);
		assertEquals(ActionResultType.SUCCESS, ArmorForgeContent.ARMOR_FORGE_ITEM.func_195939_a(new ItemUseContext(player,
				Hand.MAIN_HAND, new BlockRayTraceResult(Vector3d.func_237489_a_(below), Direction.UP, below, false))));
		BlockPos root = below.func_177984_a();
		player.func_70107_b(-39.5, 64, 42.5);
		// The tag loader's part: white wool is wool.
		if (!ItemTags.field_199904_a.func_230235_a_(Items.field_221603_aE))
			ItemTags.field_199904_a.func_230236_b_().add(Items.field_221603_aE);
		player.field_71071_by.func_70441_a(new ItemStack(Items.field_151116_aA, 6));
		player.field_71071_by.func_70441_a(new ItemStack(Items.field_221603_aE, 4));

		ArmorForgeNetwork.sendOpen(root);
		IceeramenMod.PACKET_HANDLER.receiveKeptFromClient(player);
		CompoundNBT opened = lastSnapshot(player);
		ArmorForgeNetwork.sendAction(root, opened.func_186857_a("session_id"), opened.func_74763_f("revision"), 1,
				ArmorForgeNetwork.Action.CRAFT, "leaf_armor_boots", ArmorForgeNetwork.MIN_SLOT_ID, 1);
		IceeramenMod.PACKET_HANDLER.receiveKeptFromClient(player);
		assertEquals("success", lastSnapshot(player).func_74779_i("result_status"), lastSnapshot(player).toString());
		assertTrue(holdsVillageArmor(player));

		LaunchedMod.launcher().getServer().func_71217_p(() -> true);
		LaunchedMod.launcher().getServer().func_71217_p(() -> true);
		ArmorForgeNetwork.sendAction(root, opened.func_186857_a("session_id"), lastSnapshot(player).func_74763_f("revision"), 2,
				ArmorForgeNetwork.Action.CRAFT, "leaf_armor_boots", ArmorForgeNetwork.MIN_SLOT_ID, 1);
		IceeramenMod.PACKET_HANDLER.receiveKeptFromClient(player);
		assertEquals("rejected", lastSnapshot(player).func_74779_i("result_status"));
	}
}
