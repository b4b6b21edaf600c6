/*
 * Drives a pasture block through the mod's server code. The first test places a pasture and opens
 * its management screen with a press and release. It then runs collect, select_cow and
 * deposit_all, and checks the herd size and the leather collected. A second test round-trips a
 * pasture state through its byte codec, and a third runs raid under DedicatedStart. Requests go
 * out through PastureNetwork and are handled only when receiveKeptFromClient drains them for a
 * player. Each reply is read as the newest SnapshotS2CPacket sent to that player, and each action
 * sends back the session and revision of the snapshot before it.
 */
package net.mcreator.iceeramen.systems.pasture;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.LaunchedMod;
import net.mcreator.iceeramen.systems.integration.DedicatedStart;
import net.mcreator.iceeramen.systems.facilities.StandInTerrain;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.item.ItemStack;
import net.minecraft.item.Items;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.ActionResultType;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;

class PastureJobTest {
	@Test
	void pastureKeepsCowsThatTurnWheatIntoLeather() throws Exception {
		// Runs keepCows for a player named Rancher, with the same floor and player position that
		// raid sets up by hand.
		StandInTerrain.asPlayerOnFloor("Rancher", 100, 64, 100, 16, 100.5, 88.5, PastureJobTest::keepCows);
	}

	private static void keepCows(ServerPlayerEntity player, ServerWorld world) throws Exception {
		BlockPos ground = new BlockPos(100, 63, 100);
		// Placement must succeed before there is a tile entity to read back on the next line.
		assertEquals(ActionResultType.SUCCESS, StandInTerrain.useOn(player, PastureContent.PASTURE_ITEM, ground));
		PastureTileEntity tile = (PastureTileEntity) world.func_175625_s(ground.func_177984_a());
		// Advances the world 20 ticks before any interaction, as raid does too.
		StandInTerrain.tick(20);
		// A short press on the coop, in reach and in sight, opens the management screen.
		Vector3d hotspot = PastureFootprint.interactionBounds(tile.func_174877_v(), tile.getFacing()).func_189972_c();
		// The player is moved four times the facing's two offsets away from the hotspot's centre
		// and then aimed at it, so the press is made within reach and in sight.
		player.func_70107_b(hotspot.field_72450_a + tile.getFacing().func_82601_c() * 4, 64,
				hotspot.field_72449_c + tile.getFacing().func_82599_e() * 4);
		StandInTerrain.aimAt(player, hotspot);
		UUID pasture = tile.state().getPastureId();
		// START and RELEASE both carry this one sequence value, which makes them a single short
		// press.
		int sequence = 1;
		PastureNetwork.sendInteraction(pasture, tile.func_174877_v(), PastureNetwork.InteractionAction.START, sequence);
		PastureNetwork.sendInteraction(pasture, tile.func_174877_v(), PastureNetwork.InteractionAction.RELEASE, sequence);
		// Neither queued packet is handled until this drains them for the player; the snapshot
		// read next comes from that handling.
		IceeramenMod.PACKET_HANDLER.receiveKeptFromClient(player);
		CompoundNBT screen = last(player);
		// With nothing produced yet, collect answers no_op rather than failing. The nonces 1 to 4
		// rise by one per action, and each call is given the newest snapshot.
		assertEquals("no_op", action(player, tile, screen, 1, "collect").func_74779_i("action_result"));
		assertEquals("success", action(player, tile, last(player), 2, "select_cow").func_74779_i("action_result"));
		// A stack of 64 is given so deposit_all has something to move into the pasture.
		player.field_71071_by.func_70441_a(new ItemStack(Items.field_151015_O, 64));
		assertEquals("success", action(player, tile, last(player), 3, "deposit_all").func_74779_i("action_result"));
		// Both checks below rely on this long run: the managed cow count near the tile and the
		// leather gained by collect.
		StandInTerrain.tick(3000);
		assertEquals(PastureBalance.stats(PastureTier.TIER_I).animalCount(PastureSpecies.COW, PastureSpecies.COW),
				world.func_217357_a(ManagedPastureCowEntity.class, new AxisAlignedBB(tile.func_174877_v()).func_186662_g(16)).size());
		// The count is read before collecting, so the check below sees exactly the two leather
		// added by collect.
		int leather = player.field_71071_by.func_213901_a(Items.field_151116_aA);
		CompoundNBT collected = action(player, tile, last(player), 4, "collect");
		assertEquals("success", collected.func_74779_i("action_result"));
		assertEquals(leather + 2, player.field_71071_by.func_213901_a(Items.field_151116_aA));
	}

	@Test
	void aStateImageKeepsTheSpecies() throws Exception {
		UUID placer = UUID.randomUUID();
		// Creates a state for a random pasture id, owned through forPlacer with a null first
		// argument, and with 5L as its last value.
		PastureDomainState state = PastureDomainState.create(UUID.randomUUID(), PastureOwnership.forPlacer(null, placer), placer, 5L);
		state.selectPrimarySpecies(PastureSpecies.SHEEP);
		byte[] image = PastureStateCodec.encode(state);
		PastureDomainState restored = PastureStateCodec.decode(image);
		assertEquals(PastureSpecies.SHEEP, restored.getPrimarySpecies());
		// Encoding the decoded state again must give identical bytes, so the codec has to keep
		// every field it writes, not only the species.
		assertArrayEquals(image, PastureStateCodec.encode(restored));
		assertEquals(PastureSpecies.COW, PastureSpecies.parse("cow"));
		// A name outside the species set, such as goat, throws IllegalArgumentException instead of
		// mapping to a default.
		assertThrows(IllegalArgumentException.class, () -> PastureSpecies.parse("goat"));
	}

	/** Each request in its own tick, as a player's clicks are. */
	private static CompoundNBT action(ServerPlayerEntity player, PastureTileEntity tile, CompoundNBT snapshot, int nonce, String id) throws Exception {
		StandInTerrain.tick(1);
		// Sends the pasture id, the packed tile position, the dimension name, and the session and
		// revision from the snapshot passed in.
		PastureNetwork.sendAction(tile.state().getPastureId(), tile.func_174877_v().func_218275_a(), "minecraft:overworld",
				snapshot.func_186857_a("management_session"), snapshot.func_74763_f("management_revision"), nonce, id);
		IceeramenMod.PACKET_HANDLER.receiveKeptFromClient(player);
		CompoundNBT result = last(player);
		// Each reply names the action it answers, so a mismatch means the newest snapshot belongs
		// to some other action.
		assertEquals(id, result.func_74779_i("action_id"));
		return result;
	}

	/**
	 * Returns the payload of the newest snapshot sent to the player. If none was sent, get(-1)
	 * throws an index error.
	 */
	private static CompoundNBT last(ServerPlayerEntity player) {
		List<PastureNetwork.SnapshotS2CPacket> sent = StandInTerrain.sent(player, PastureNetwork.SnapshotS2CPacket.class);
		return sent.get(sent.size() - 1).payload;
	}

	/**
	 * Gaara, of Sand, holds the interaction on the player's pasture, renewing it every 5 ticks as the client does, and
	 * captures it in 300 ticks; Kiba, of no village, may not start.
	 */
	static String raid() throws Exception {
		ServerPlayerEntity player = DedicatedStart.player();
		ServerWorld world = (ServerWorld) player.field_70170_p;
		// raiders[0] is the one who channels; raiders[1] only tries to start.
		ServerPlayerEntity[] raiders = DedicatedStart.raiders();
		StandInTerrain.floor(world, 100, 64, 100, 16);
		player.func_70107_b(100.5, 64, 88.5);
		StandInTerrain.useOn(player, PastureContent.PASTURE_ITEM, new BlockPos(100, 63, 100));
		PastureTileEntity tile = (PastureTileEntity) world.func_175625_s(new BlockPos(100, 64, 100));
		DedicatedStart.ticks(20);
		// The owner, standing by, would defend it.
		player.func_70107_b(100.5, 64, 40.5);
		Vector3d hotspot = PastureFootprint.interactionBounds(tile.func_174877_v(), tile.getFacing()).func_189972_c();
		for (ServerPlayerEntity raider : raiders) {
			// Every raider gets the same spot and aim that keepCows gives its player.
			raider.func_70107_b(hotspot.field_72450_a + tile.getFacing().func_82601_c() * 4, 64, hotspot.field_72449_c + tile.getFacing().func_82599_e() * 4);
			StandInTerrain.aimAt(raider, hotspot);
		}
		UUID pasture = tile.state().getPastureId();
		PastureNetwork.sendInteraction(pasture, tile.func_174877_v(), PastureNetwork.InteractionAction.START, 1);
		// The START from raiders[1] is drained first, and its session replies are kept in refused
		// for the message returned at the end.
		IceeramenMod.PACKET_HANDLER.receiveKeptFromClient(raiders[1]);
		List<PastureNetwork.SessionS2CPacket> refused = StandInTerrain.sent(raiders[1], PastureNetwork.SessionS2CPacket.class);
		PastureNetwork.sendInteraction(pasture, tile.func_174877_v(), PastureNetwork.InteractionAction.START, 1);
		IceeramenMod.PACKET_HANDLER.receiveKeptFromClient(raiders[0]);
		// The loop runs 62 times at 5 ticks each, which is 310 ticks in all, just past the 300
		// needed to capture. Every keepalive reuses sequence 1 from the START.
		for (int tick = 0; tick < 310; tick += 5) {
			DedicatedStart.ticks(5);
			PastureNetwork.sendInteraction(pasture, tile.func_174877_v(), PastureNetwork.InteractionAction.KEEPALIVE, 1);
			IceeramenMod.PACKET_HANDLER.receiveKeptFromClient(raiders[0]);
		}
		// Joins the last refusal message and the raid phase with " / ", which the test below
		// compares as one string.
		return refused.get(refused.size() - 1).payload.func_74779_i("message") + " / " + tile.state().getRaidState().getPhase();
	}

	@Test
	void aMemberOfAnotherVillageCapturesAPasture() throws Exception {
		// DedicatedStart.run invokes raid by name, and result holds the string that raid returns.
		assertEquals("A canonical village is required to capture this pasture. / VULNERABLE", DedicatedStart.run(PastureJobTest.class, "raid").result);
	}
}
