/*
 * Drives a placed Chakra mining facility through the mod's network handlers on a launched server.
 * One test places it, lets it produce, opens its management screen with a START and RELEASE
 * interaction pair, then runs collect and upgrade actions; raid runs a capture on a dedicated
 * start in its own JVM. Client messages are handed to the server for a player by
 * receiveKeptFromClient, and each answer is read back as the last kept message of its type. Each
 * action carries the session and revision of the snapshot before it, so action() returns the
 * snapshot the next call uses.
 */
package net.mcreator.iceeramen.systems.facilities;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.LaunchedMod;
import net.mcreator.iceeramen.systems.integration.DedicatedStart;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.ActionResultType;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.server.ServerWorld;

class MiningFacilityJobTest {
	@Test
	void placedFacilityProducesAndIsManagedFromItsScreen() throws Exception {
		// The player stands 8.5 blocks from the facility spot at (0, 64, 0) on a 25 by 25 floor,
		// and is logged out even if run throws.
		StandInTerrain.asPlayerOnFloor("Miner", 0, 64, 0, 12, 0.5, -8.5, MiningFacilityJobTest::run);
	}

	private static void run(ServerPlayerEntity player, ServerWorld world) throws Exception {
		// Using the item on the ground block at y 63 puts the facility at y 64, where the tile
		// entity is read below.
		assertEquals(ActionResultType.SUCCESS, StandInTerrain.useOn(player, MiningFacilityContent.CHAKRA_FACILITY_ITEM, new BlockPos(0, 63, 0)));
		// One facility of a resource per owner.
		assertEquals(ActionResultType.FAIL, StandInTerrain.useOn(player, MiningFacilityContent.CHAKRA_FACILITY_ITEM, new BlockPos(8, 63, 8)));
		// The refusal reaches the player as a notice message, not only through the FAIL result.
		assertEquals("You already have an active Chakra mining facility.", lastNotice(player).func_74779_i("message"));
		MiningFacilityTileEntity tile = (MiningFacilityTileEntity) world.func_175625_s(new BlockPos(0, 64, 0));
		// Tier I works 4 units a tick against 4,800 a unit: one Chakra Ore a minute.
		StandInTerrain.tick(2500);
		// 2,500 ticks at 4 units give 10,000 units, two whole units of 4,800 with 400 left over,
		// so 2 are stored.
		assertEquals(2L, tile.state().getProductionState().getStoredOutput());

		// A short press on the facility opens its management screen.
		UUID facility = tile.state().getFacilityId();
		int sequence = 1;
		// START and RELEASE share one sequence number so the server sees a single short press;
		// nothing is answered until the kept messages are received below.
		MiningFacilityNetwork.sendInteraction(facility, tile.func_174877_v(), MiningFacilityNetwork.InteractionAction.START, sequence);
		MiningFacilityNetwork.sendInteraction(facility, tile.func_174877_v(), MiningFacilityNetwork.InteractionAction.RELEASE, sequence);
		IceeramenMod.PACKET_HANDLER.receiveKeptFromClient(player);
		CompoundNBT screen = lastSnapshot(player);
		// Counted before collecting so the check after it measures only what collect added.
		int oreBefore = player.field_71071_by.func_213901_a(MiningFacilityContent.CHAKRA_ORE);
		CompoundNBT collected = action(player, tile, screen, 1, "collect");
		assertEquals("success", collected.func_74779_i("action_result"));
		// The whole stored output of 2 is accepted.
		assertEquals(2L, collected.func_74763_f("action_accepted_amount"));
		assertEquals(oreBefore + 2, player.field_71071_by.func_213901_a(MiningFacilityContent.CHAKRA_ORE));
		// The upgrade to Tier II costs Ryo the player does not have.
		StandInTerrain.tick(1);
		// Built on the snapshot returned by collect, which carries the current revision; the nonce
		// differs from collect's.
		CompoundNBT upgrade = action(player, tile, collected, 2, "upgrade");
		// The whole snapshot is the failure message, showing why the result differed.
		assertEquals("rejected", upgrade.func_74779_i("action_result"), upgrade.toString());
		assertEquals(MiningFacilityTier.TIER_I, tile.state().getTier());
	}

	/**
	 * Sends the action for this tile's facility in the overworld with the session and revision
	 * from the given snapshot, has the server receive it, and returns the newest snapshot kept for
	 * the player.
	 */
	private static CompoundNBT action(ServerPlayerEntity player, MiningFacilityTileEntity tile, CompoundNBT snapshot, int nonce, String id) {
		MiningFacilityNetwork.sendAction(tile.state().getFacilityId(), tile.func_174877_v().func_218275_a(), "minecraft:overworld",
				snapshot.func_186857_a("management_session"), snapshot.func_74763_f("management_revision"), nonce, id);
		IceeramenMod.PACKET_HANDLER.receiveKeptFromClient(player);
		return lastSnapshot(player);
	}

	/**
	 * Throws IndexOutOfBoundsException when no snapshot was kept, since get(-1) is out of range.
	 */
	private static CompoundNBT lastSnapshot(ServerPlayerEntity player) {
		List<MiningFacilityNetwork.SnapshotS2CPacket> sent = StandInTerrain.sent(player, MiningFacilityNetwork.SnapshotS2CPacket.class);
		return sent.get(sent.size() - 1).payload;
	}

	/**
	 * Same as lastSnapshot, for notices.
	 */
	private static CompoundNBT lastNotice(ServerPlayerEntity player) {
		List<MiningFacilityNetwork.NoticeS2CPacket> sent = StandInTerrain.sent(player, MiningFacilityNetwork.NoticeS2CPacket.class);
		return sent.get(sent.size() - 1).payload;
	}

	/**
	 * Gaara, of Sand, holds the interaction on the player's facility, renewing it every 5 ticks as the client does, and
	 * captures it in 300 ticks; Kiba, of no village, may not start.
	 */
	static String raid() throws Exception {
		ServerPlayerEntity player = DedicatedStart.player();
		ServerWorld world = (ServerWorld) player.field_70170_p;
		ServerPlayerEntity[] raiders = DedicatedStart.raiders();
		ServerPlayerEntity gaara = raiders[0], kiba = raiders[1];
		// A 25 by 25 floor; all three players then stand at the same spot 8.5 blocks from the
		// facility.
		StandInTerrain.floor(world, 0, 64, 0, 12);
		for (ServerPlayerEntity standing : new ServerPlayerEntity[] {player, gaara, kiba})
			standing.func_70107_b(0.5, 64, -8.5);
		StandInTerrain.useOn(player, MiningFacilityContent.CHAKRA_FACILITY_ITEM, new BlockPos(0, 63, 0));
		MiningFacilityTileEntity tile = (MiningFacilityTileEntity) world.func_175625_s(new BlockPos(0, 64, 0));
		// The owner, standing by, would defend it.
		player.func_70107_b(0.5, 64, -60.5);
		// Kiba's START is received with Kiba as sender, so the refusal is read from Kiba's last
		// session message.
		MiningFacilityNetwork.sendInteraction(tile.getFacilityId(), tile.func_174877_v(), MiningFacilityNetwork.InteractionAction.START, 1);
		IceeramenMod.PACKET_HANDLER.receiveKeptFromClient(kiba);
		String refused = lastSession(kiba).func_74779_i("message");
		MiningFacilityNetwork.sendInteraction(tile.getFacilityId(), tile.func_174877_v(), MiningFacilityNetwork.InteractionAction.START, 1);
		IceeramenMod.PACKET_HANDLER.receiveKeptFromClient(gaara);
		// 62 rounds of 5 ticks, 310 ticks in all, pass the 300 ticks of channeling, with a
		// KEEPALIVE after each round.
		for (int tick = 0; tick < 310; tick += 5) {
			DedicatedStart.ticks(5);
			MiningFacilityNetwork.sendInteraction(tile.getFacilityId(), tile.func_174877_v(), MiningFacilityNetwork.InteractionAction.KEEPALIVE, 1);
			IceeramenMod.PACKET_HANDLER.receiveKeptFromClient(gaara);
		}
		// The refusal and the raid phase joined by " / ", which the test compares as one string.
		return refused + " / " + tile.state().getRaidState().getPhase();
	}

	@Test
	void aMemberOfAnotherVillageCapturesAFacility() throws Exception {
		// The raid runs in the dedicated start's JVM; only its returned string comes back.
		assertEquals("A canonical village is required to capture this facility. / VULNERABLE",
				DedicatedStart.run(MiningFacilityJobTest.class, "raid").result);
	}

	/**
	 * Throws IndexOutOfBoundsException when no session message was kept.
	 */
	private static CompoundNBT lastSession(ServerPlayerEntity player) {
		List<MiningFacilityNetwork.SessionS2CPacket> sent = StandInTerrain.sent(player, MiningFacilityNetwork.SessionS2CPacket.class);
		return sent.get(sent.size() - 1).payload;
	}
}
