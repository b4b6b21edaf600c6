/*
 * Checks the whole hourly sage boss run on the server. With the player on a floor at the spawn
 * anchor, server ticks run until the saved encounter state turns ACTIVE. The boss is then found
 * among the world's entities and its death event is posted. Afterwards the encounter must be IDLE,
 * and the encounter id must be in the reward outbox file in the server's save folder.
 */
package net.mcreator.iceeramen.systems.bosses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import net.mcreator.iceeramen.LaunchedMod;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.facilities.StandInTerrain;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.DamageSource;
import net.minecraft.world.server.ServerWorld;
import net.minecraft.world.storage.FolderName;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDeathEvent;

class HourlySageBossJobTest {
	@Test
	void sageBossAppearsNearAPlayerAtTheAnchorAndItsDeathIsSettledIntoTheOutbox() throws Exception {
		ServerPlayerEntity player = LaunchedMod.launcher().getPlayer();
		ServerWorld world = (ServerWorld) player.field_70170_p;
		// Builds a floor at the anchor and puts the player on it, so the encounter has a player
		// nearby to appear beside.
		StandInTerrain.floor(world, 4972, 130, 3759, 10);
		player.func_70107_b(4975.5, 130, 3762.5);
		HourlySageBossSavedData data = HourlySageBossSavedData.get(world);
		// The first window is selected 30 minutes (36,000 ticks) after the schedule starts.
		for (int tick = 0; tick < 40_000 && data.getEncounterState() != HourlySageBossSavedData.EncounterState.ACTIVE; tick++)
			LaunchedMod.launcher().getServer().func_71217_p(() -> true);
		// The loop stops as soon as the state is ACTIVE, and its 40,000-tick cap is above the
		// 36,000 the first window needs, so failing here means the encounter never started.
		assertEquals(HourlySageBossSavedData.EncounterState.ACTIVE, data.getEncounterState());
		ShinobiNpcEntity.CustomEntity boss = null;
		// Every loaded entity is checked, and the last managed actor found is kept as the boss.
		for (Entity entity : world.func_241136_z_())
			if (HourlySageBossSystem.isManagedActor(entity))
				boss = (ShinobiNpcEntity.CustomEntity) entity;
		assertNotNull(boss);
		// Read before the death, since settling the death moves the state back to IDLE.
		UUID encounter = data.getEncounterId();
		// Posting the Forge event directly runs the death handling without any damage being dealt.
		MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(boss, DamageSource.func_76365_a(player)));
		assertEquals(HourlySageBossSavedData.EncounterState.IDLE, data.getEncounterState());
		Path folder = LaunchedMod.launcher().getServer().func_240776_a_(FolderName.field_237253_i_);
		// A fresh outbox opened on the save folder shows what the settlement wrote to disk, not
		// what is held in memory.
		HourlySageBossRewardOutbox outbox = HourlySageBossRewardOutbox.open(folder);
		assertTrue(outbox.hasEncounter(encounter));
		// No damage was recorded, so no one qualified for a roll.
		assertTrue(outbox.pendingFor(player.func_110124_au()).isEmpty());
	}
}
