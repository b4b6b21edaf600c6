/*
 * Tests recruiting a squad candidate. If the panel is still locked, a recruit request is refused
 * with the trials message and story skipall unlocks it. The first candidate is then refused with
 * one token short of its cost and recruited with exactly its cost. That adds one to the arsenal
 * and leaves zero tokens. Messages are checked only in output written after each request.
 */
package net.mcreator.iceeramen.systems.squad;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.LaunchedMod;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;

class ShinobiSquadSystemTest {
	@Test
	void aJoninRecruitsACandidateForItsTokenCost() throws Exception {
		ServerPlayerEntity player = LaunchedMod.launcher().getPlayer();
		// The locked branch runs only while the shared launched player has not unlocked the panel,
		// so the test passes whatever state earlier tests left.
		if (!ShinobiSquadSystem.createSnapshot(player).func_74767_n("unlocked")) {
			int before = LaunchedMod.output().length();
			IceeramenMod.PACKET_HANDLER.receiveFromClient(player, new IceeMenuNetwork.RecruitSquadMemberC2SPacket(0));
			assertTrue(LaunchedMod.output().substring(before).contains("Complete the Jonin Trials to unlock the Squad Panel."));
			LaunchedMod.run("story skipall @s");
		}
		CompoundNBT squad = ShinobiSquadSystem.createSnapshot(player);
		assertTrue(squad.func_74767_n("unlocked"));
		CompoundNBT candidate = squad.func_150295_c("candidates", 10).func_150305_b(0);
		int cost = candidate.func_74762_e("recruit_cost");
		// One token short: for example, a cost of 5 leaves 4 tokens, and the refusal names the
		// candidate.
		ShinobiSquadSystem.setSquadTokens(player, cost - 1);
		int before = LaunchedMod.output().length();
		IceeramenMod.PACKET_HANDLER.receiveFromClient(player, new IceeMenuNetwork.RecruitSquadMemberC2SPacket(0));
		assertTrue(LaunchedMod.output().substring(before).contains("to recruit " + candidate.func_74779_i("name")));
		ShinobiSquadSystem.setSquadTokens(player, cost);
		IceeramenMod.PACKET_HANDLER.receiveFromClient(player, new IceeMenuNetwork.RecruitSquadMemberC2SPacket(0));
		CompoundNBT after = ShinobiSquadSystem.createSnapshot(player);
		assertEquals(squad.func_74762_e("arsenal_count") + 1, after.func_74762_e("arsenal_count"));
		// Paying exactly the cost from a balance equal to it leaves 0.
		assertEquals(0, after.func_74762_e("squad_tokens"));
	}
}
