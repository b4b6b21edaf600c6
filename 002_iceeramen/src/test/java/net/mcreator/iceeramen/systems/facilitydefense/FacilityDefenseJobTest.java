/*
 * Checks facility guards in two ways. On the launched server a Coal facility is placed, its
 * management screen opened with a press, and a guard_upgrade action sent; the screen gives a
 * disabled reason, the action is rejected and the guard tier stays 0. The other test uses
 * FacilityDefenseState alone: guard tier upgrades, boss hiring and the penalty for a destroyed
 * facility.
 */
package net.mcreator.iceeramen.systems.facilitydefense;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.systems.facilities.MiningFacilityContent;
import net.mcreator.iceeramen.systems.facilities.MiningFacilityNetwork;
import net.mcreator.iceeramen.systems.facilities.MiningFacilityTileEntity;
import net.mcreator.iceeramen.systems.facilities.StandInTerrain;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.server.ServerWorld;

class FacilityDefenseJobTest {
	@Test
	void guardPurchasesAreOffOnThisServer() throws Exception {
		// Centred on z 300, so this floor spanning z 288 to 312 does not overlap the one the
		// mining test lays at the origin.
		StandInTerrain.asPlayerOnFloor("Warden", 0, 64, 300, 12, 0.5, 291.5, FacilityDefenseJobTest::guardUpgrade);
	}

	private static void guardUpgrade(ServerPlayerEntity player, ServerWorld world) throws Exception {
		StandInTerrain.useOn(player, MiningFacilityContent.COAL_FACILITY_ITEM, new BlockPos(0, 63, 300));
		MiningFacilityTileEntity tile = (MiningFacilityTileEntity) world.func_175625_s(new BlockPos(0, 64, 300));
		UUID facility = tile.getFacilityId();
		int sequence = 1;
		MiningFacilityNetwork.sendInteraction(facility, tile.func_174877_v(), MiningFacilityNetwork.InteractionAction.START, sequence);
		MiningFacilityNetwork.sendInteraction(facility, tile.func_174877_v(), MiningFacilityNetwork.InteractionAction.RELEASE, sequence);
		IceeramenMod.PACKET_HANDLER.receiveKeptFromClient(player);
		CompoundNBT screen = last(player);
		// The screen says guards are off before any action is tried.
		assertEquals("Facility defenses are disabled by server configuration.", screen.func_74779_i("guard_upgrade_disabled_reason"));
		MiningFacilityNetwork.sendAction(facility, tile.func_174877_v().func_218275_a(), "minecraft:overworld",
				screen.func_186857_a("management_session"), screen.func_74763_f("management_revision"), 1, "guard_upgrade");
		IceeramenMod.PACKET_HANDLER.receiveKeptFromClient(player);
		assertEquals("rejected", last(player).func_74779_i("action_result"));
		// The action's message differs from the screen's reason.
		assertEquals("Facility guard upgrades are retired.", last(player).func_74779_i("action_message"));
		assertEquals(0, tile.snapshot().getDefenseState().getGuardTier());
	}

	@Test
	void aBossIsHiredOnlyAtTheTopGuardTierAndLostWithTheFacility() {
		FacilityDefenseState defense = FacilityDefenseState.create();
		// A boss cannot be hired before the guard tier is raised.
		assertThrows(IllegalStateException.class, () -> defense.hireBoss("haku", 100L, 600L, 2));
		defense.upgradeGuardTier(2);
		defense.upgradeGuardTier(2);
		// Two upgrades reach the top tier, and a third throws.
		assertThrows(IllegalStateException.class, () -> defense.upgradeGuardTier(2));
		assertTrue(defense.hireBoss("haku", 100L, 600L, 2));
		// Hiring the same boss again returns false, not an error.
		assertFalse(defense.hireBoss("haku", 800L, 600L, 2));
		// Another boss is refused with IllegalStateException, while a capitalised id is refused as
		// an illegal argument.
		assertThrows(IllegalStateException.class, () -> defense.hireBoss("mei", 650L, 600L, 2));
		assertThrows(IllegalArgumentException.class, () -> defense.hireBoss("Mei", 800L, 600L, 2));
		// After the penalty the tier falls from 2 to 1, the guard epoch reads 3, and the boss
		// contract is gone.
		defense.applyDestructionPenalty();
		assertEquals(1, defense.getGuardTier());
		assertEquals(3L, defense.getGuardEpoch());
		assertFalse(defense.hasBossContract());
	}

	/**
	 * Throws IndexOutOfBoundsException when no snapshot was kept.
	 */
	private static CompoundNBT last(ServerPlayerEntity player) {
		List<MiningFacilityNetwork.SnapshotS2CPacket> sent = StandInTerrain.sent(player, MiningFacilityNetwork.SnapshotS2CPacket.class);
		return sent.get(sent.size() - 1).payload;
	}
}
