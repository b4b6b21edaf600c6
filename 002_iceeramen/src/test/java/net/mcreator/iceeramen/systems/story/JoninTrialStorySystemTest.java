package net.mcreator.iceeramen.systems.story;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.mcreator.iceeramen.LaunchedMod;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;

class JoninTrialStorySystemTest {
	@Test
	void theTrialStaysClosedToAPlayerWhoIsNotYetEligible() throws Exception {
		ServerPlayerEntity player = LaunchedMod.launcher().getPlayer();
		int before = LaunchedMod.output().length();
		// The trial card's start, as the client's investigation packet hands it on.
		JoninTrialStorySystem.startInvestigation(player);
		String told = LaunchedMod.output().substring(before);
		assertTrue(told.contains("Jonin Trials are not ready yet."), told);
		CompoundNBT snapshot = JoninTrialStorySystem.createSnapshot(player);
		assertFalse(snapshot.func_74767_n("eligible"));
		assertEquals(25, snapshot.func_74762_e("required_level"));
	}
}
