/*
 * Checks the jutsu forge end to end on the launched server. The test places the forge item, opens
 * a forge session and sends upgrade actions through the same packet handler the client uses. It
 * reads each reply from the last snapshot packet recorded for the player. place and lastSnapshot
 * are its two helpers. Each sendOpen or sendAction is followed by receiveKeptFromClient before a
 * snapshot is read, so the reply being asserted is the one for that request.
 */
package net.mcreator.iceeramen.systems.jutsuforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.jupiter.api.Test;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.LaunchedMod;
import net.mcreator.iceeramen.systems.facilities.StandInTerrain;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.item.ItemStack;
import net.minecraft.item.ItemUseContext;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.ActionResultType;
import net.minecraft.util.Direction;
import net.minecraft.util.Hand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.registries.ForgeRegistries;

class JutsuForgeServiceTest {
	/**
	 * Puts a fresh forge item in the main hand and uses it on the up face of the given block. It
	 * returns the item's own result, so callers can assert whether placement was accepted.
	 */
	private static ActionResultType place(ServerPlayerEntity player, BlockPos below) {
		player.func_184611_a(Hand.MAIN_HAND, new ItemStack(JutsuForgeContent.JUTSU_FORGE_ITEM));
		return JutsuForgeContent.JUTSU_FORGE_ITEM.func_195939_a(new ItemUseContext(player, Hand.MAIN_HAND,
				new BlockRayTraceResult(Vector3d.func_237489_a_(below), Direction.UP, below, false)));
	}

	/** The snapshot the client reads, from the last one sent to the player. */
	private static CompoundNBT lastSnapshot(ServerPlayerEntity player) throws ReflectiveOperationException {
		// Takes the newest recorded snapshot packet. If none was recorded, sent.get(size - 1)
		// fails with an index error.
		List<JutsuForgeNetwork.SnapshotS2CPacket> sent = StandInTerrain.sent(player, JutsuForgeNetwork.SnapshotS2CPacket.class);
		Field payload = JutsuForgeNetwork.SnapshotS2CPacket.class.getDeclaredField("payload");
		// setAccessible lets the reflective read of payload succeed whatever the field's access.
		payload.setAccessible(true);
		return (CompoundNBT) payload.get(sent.get(sent.size() - 1));
	}

	@Test
	void aPlacedForgeOpensAndUpgradesALearnedMoveForItsMaterials() throws Exception {
		ServerPlayerEntity player = LaunchedMod.launcher().getPlayer();
		// With no ground, the use returns FAIL. Once a floor is laid around x 40, z 40 at y 64
		// with size 4, the same use succeeds, and the forge's root is taken as 40, 64, 40.
		assertEquals(ActionResultType.FAIL, place(player, new BlockPos(40, 63, 40)));
		StandInTerrain.floor(player.field_70170_p, 40, 64, 40, 4);
		assertEquals(ActionResultType.SUCCESS, place(player, new BlockPos(40, 63, 40)));
		BlockPos root = new BlockPos(40, 64, 40);
		player.func_70107_b(40.5, 64, 42.5);
		// The fire release grant and the tree-node unlock packet make fire_phoenix_flower a
		// learned move, which the upgrade needs.
		LaunchedMod.run("grant release fire @s");
		IceeramenMod.PACKET_HANDLER.receiveFromClient(player, new IceeMenuNetwork.UnlockJutsuTreeNodeC2SPacket("fire_phoenix_flower"));
		for (NatureJutsuUpgradeCatalog.MaterialCost cost
				: NatureJutsuUpgradeCatalog.quote("fire_phoenix_flower", NatureJutsuUpgradeTier.TIER_I).getCosts()) {
			player.field_71071_by.func_70441_a(new ItemStack(ForgeRegistries.ITEMS.getValue(cost.getItemId()), cost.getCount()));
		}

		JutsuForgeNetwork.sendOpen(root);
		IceeramenMod.PACKET_HANDLER.receiveKeptFromClient(player);
		CompoundNBT opened = lastSnapshot(player);
		// The action carries the session id and revision from the opened snapshot, with 1 where
		// the later action passes 2.
		JutsuForgeNetwork.sendAction(root, opened.func_186857_a("session_id"), opened.func_74763_f("revision"), 1,
				JutsuForgeNetwork.Action.UPGRADE, "fire_phoenix_flower", 0);
		IceeramenMod.PACKET_HANDLER.receiveKeptFromClient(player);
		assertEquals("upgraded", lastSnapshot(player).func_74779_i("result_code"));
		assertEquals(NatureJutsuUpgradeTier.TIER_I, NatureJutsuUpgradeData.read(player).getTier("fire_phoenix_flower"));

		// A second upgrade finds no materials left.
		LaunchedMod.launcher().getServer().func_71217_p(() -> true);
		// Two runs of the server loop come between the actions. The second action reuses the
		// opened session id but takes its revision from the newest snapshot.
		LaunchedMod.launcher().getServer().func_71217_p(() -> true);
		JutsuForgeNetwork.sendAction(root, opened.func_186857_a("session_id"), lastSnapshot(player).func_74763_f("revision"), 2,
				JutsuForgeNetwork.Action.UPGRADE, "fire_phoenix_flower", 1);
		IceeramenMod.PACKET_HANDLER.receiveKeptFromClient(player);
		// Only the prefix rejected is matched. The tier still reading TIER_I shows that the second
		// upgrade changed nothing.
		assertTrue(lastSnapshot(player).func_74779_i("result_status").startsWith("rejected"), lastSnapshot(player).toString());
		assertEquals(NatureJutsuUpgradeTier.TIER_I, NatureJutsuUpgradeData.read(player).getTier("fire_phoenix_flower"));
	}
}
