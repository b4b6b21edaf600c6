/*
 * Walks a two-card clan roll through the server. Credits are granted by command, and a roll packet
 * sends a reveal. A second roll is refused while the first batch is pending, and two claim packets
 * clear the batch and leave a clan unlocked. The batch lives under pending_clan_batch in the
 * player's DNA data and is addressed by its id and card index.
 */
package net.mcreator.iceeramen.systems.progression;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.LaunchedMod;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;

class ShinobiRollServiceTest {
	@Test
	void aClanRollOfTwoIsRevealedAndClaimedAndNoSecondRollStartsMeanwhile() throws Exception {
		ServerPlayerEntity player = LaunchedMod.launcher().getPlayer();
		LaunchedMod.run("skiptutorial @s");
		int credits = ShinobiDnaService.getClanRollCredits(player);
		// Two credits are granted and the roll of two spends them, so afterwards the count equals
		// the count from before the grant.
		LaunchedMod.run("clan reroll grant Player 2");
		int sent = IceeramenMod.PACKET_HANDLER.keptFor(player).size();
		IceeramenMod.PACKET_HANDLER.receiveFromClient(player, new IceeMenuNetwork.RollClanC2SPacket(2));
		// Only packets sent after the roll are searched, starting from the size recorded before
		// it.
		assertTrue(IceeramenMod.PACKET_HANDLER.keptFor(player).subList(sent, IceeramenMod.PACKET_HANDLER.keptFor(player).size())
				.stream().anyMatch(m -> m instanceof IceeMenuNetwork.ShinobiRollRevealS2CPacket));
		assertEquals(credits, ShinobiDnaService.getClanRollCredits(player));
		int before = LaunchedMod.output().length();
		IceeramenMod.PACKET_HANDLER.receiveFromClient(player, new IceeMenuNetwork.RollClanC2SPacket(1));
		// Output is read only from the length taken before the second roll, so earlier messages
		// cannot match.
		assertTrue(LaunchedMod.output().substring(before).contains("Roll process already running."));
		CompoundNBT batch = ShinobiDnaService.getData(player).func_74775_l("pending_clan_batch");
		// List type 10 selects compound entries. Each result's rarity must be the display name of
		// some ShinobiRollRarity.
		ListNBT results = batch.func_150295_c("results", 10);
		assertEquals(2, results.size());
		for (int i = 0; i < 2; i++) {
			String rarity = results.func_150305_b(i).func_74779_i("rarity");
			assertTrue(Arrays.stream(ShinobiRollRarity.values()).anyMatch(r -> r.getDisplayName().equals(rarity)), rarity);
		}
		for (int i = 0; i < 2; i++)
			IceeramenMod.PACKET_HANDLER.receiveFromClient(player,
					new IceeMenuNetwork.ClaimClanBatchCardC2SPacket(batch.func_74779_i("id"), i));
		// Once both cards are claimed, the batch key is gone.
		assertFalse(ShinobiDnaService.getData(player).func_74764_b("pending_clan_batch"));
		assertFalse(ShinobiRollService.detectUnlockedClan(player).isEmpty());
	}
}
