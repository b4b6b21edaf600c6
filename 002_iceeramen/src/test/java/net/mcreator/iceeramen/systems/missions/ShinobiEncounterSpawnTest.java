/*
 * Tests shinobi encounter spawning, solo mission offers, kill attribution and story fight scripts
 * on the launched server, mostly through command output. onFloor wraps commands that need solid
 * ground and a given tutorial state. It saves the player's position and tutorial flag, lays a
 * floor, runs the commands, and then in finally removes NPCs near the origin, clears the floor and
 * writes back what it saved. setFloor is the only floor writer. It fills a square around the
 * origin at y 63, just under a player standing at y 64.
 */
package net.mcreator.iceeramen.systems.missions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.LaunchedMod;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.jutsu.ElementalJutsuDamage;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
import net.mcreator.iceeramen.systems.progression.ShinobiTutorialSystem;
import net.minecraft.block.BlockState;
import net.minecraft.block.Blocks;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.vector.Vector3d;

class ShinobiEncounterSpawnTest {
	/** Runs the commands with the player on a stone floor (the stand-in world has no terrain) and the tutorial in the given state; then takes the floor and the spawned NPCs away again. */
	private static String onFloor(boolean tutorialDone, String... commands) throws Exception {
		ServerPlayerEntity player = LaunchedMod.launcher().getPlayer();
		Vector3d start = player.func_213303_ch();
		setFloor(player, Blocks.field_150348_b.func_176223_P());
		player.func_70107_b(0.5, 64, 0.5);
		ShinobiTutorialSystem.isActive(player);
		CompoundNBT tutorial = ShinobiBuildSystem.getData(player).func_74775_l("tutorial");
		// The old completed flag is held in wasDone and written back in finally, so a forced
		// tutorial state does not outlive the call.
		boolean wasDone = tutorial.func_74767_n("completed");
		tutorial.func_74757_a("completed", tutorialDone);
		try {
			StringBuilder told = new StringBuilder();
			// Each command's output is appended in order, so a caller can check the last command's
			// reply with endsWith.
			for (String command : commands)
				told.append(LaunchedMod.run(command));
			return told.toString();
		} finally {
			// Every ShinobiNpcEntity.CustomEntity within 32 blocks of the origin on x and z,
			// between y 0 and 256, is removed, whichever command spawned it.
			for (Entity npc : player.field_70170_p.func_175674_a(null, new AxisAlignedBB(-32, 0, -32, 32, 256, 32),
					entity -> entity instanceof ShinobiNpcEntity.CustomEntity))
				npc.func_70106_y();
			setFloor(player, Blocks.field_150350_a.func_176223_P());
			player.func_70107_b(start.field_72450_a, start.field_72448_b, start.field_72449_c);
			tutorial.func_74757_a("completed", wasDone);
		}
	}

	/**
	 * Writes the given state to every block from -12 to 12 on x and on z at y 63, which is 25
	 * times 25, or 625 blocks. The same flags value 3 is passed to each write.
	 */
	private static void setFloor(ServerPlayerEntity player, BlockState state) {
		for (int x = -12; x <= 12; x++)
			for (int z = -12; z <= 12; z++)
				player.field_70170_p.func_180501_a(new BlockPos(x, 63, z), state, 3);
	}

	@Test
	void commandSpawnsAnEncounterOnTheGroundAheadAndRefusesAnUnknownTemplate() throws Exception {
		// With 5 as its extra argument, the command still reports one Bandit encounter.
		String spawned = onFloor(true, "iceshinobi spawn bandit 5");
		assertTrue(spawned.contains("Spawned 1 Bandit encounter(s)."), spawned);
		// The unknown template is tried without onFloor, and only the refusal text is checked.
		String unknown = LaunchedMod.run("iceshinobi spawn nosuch");
		assertTrue(unknown.contains("Unknown shinobi template: nosuch"), unknown);
	}

	@Test
	void theOwnerOfALocalWorldTakesOneOfferedSoloMissionAtATime() throws Exception {
		ServerPlayerEntity player = LaunchedMod.launcher().getPlayer();
		// The player is made server owner here, and finally sets the owner back to null.
		LaunchedMod.launcher().getServer().setServerOwner(player.func_146103_bH());
		try {
			// Takes the ids of the first two offers in the first rank section of the mission
			// snapshot. The 10 passed to each list read is the compound tag type.
			ListNBT offers = ShinobiMissionEngine.createSnapshot(player).func_150295_c("rank_sections", 10).func_150305_b(0).func_150295_c("offers", 10);
			String first = offers.func_150305_b(0).func_74779_i("id"), second = offers.func_150305_b(1).func_74779_i("id");
			// Marks the output length, so only text printed by the packets below is examined.
			int before = LaunchedMod.output().length();
			// The mission board's accept and abandon, as the client sends them.
			for (String id : new String[] {"iceeramen:nosuch", first, second})
				IceeramenMod.PACKET_HANDLER.receiveFromClient(player, new IceeMenuNetwork.StartMissionC2SPacket(id));
			// Trace: the unknown id is refused as no longer offered, first is accepted, and second
			// is refused while first is active. The abandon then ends first, and all four messages
			// must appear in the slice.
			IceeramenMod.PACKET_HANDLER.receiveFromClient(player, new IceeMenuNetwork.AbandonMissionC2SPacket(first));
			String told = LaunchedMod.output().substring(before);
			assertTrue(told.contains("That solo mission is no longer in your current offers.") && told.contains("Mission accepted: ")
					&& told.contains("Finish or abandon your active solo mission first.") && told.contains("Mission abandoned: "), told);
		} finally {
			LaunchedMod.launcher().getServer().setServerOwner(null);
		}
	}

	@Test
	void aChidoriSpearKillCountsAsAFinalBlowOfItsJutsu() throws Exception {
		ServerPlayerEntity player = LaunchedMod.launcher().getPlayer();
		// The damage built for the chidori spear maps to the requirement id
		// sasuke_uchiha_chidori_spear, so a kill with it counts for that jutsu.
		assertEquals("sasuke_uchiha_chidori_spear",
				ShinobiMissionAttribution.fromDamageSource(ElementalJutsuDamage.chidoriSpear(player)).getRequirementId());
	}

	@Test
	void aPlayerStillInTheTutorialGetsNoOtherEncounter() throws Exception {
		// With the tutorial flag cleared, the same spawn reports zero encounters.
		String spawned = onFloor(false, "iceshinobi spawn bandit");
		assertTrue(spawned.contains("Spawned 0 Bandit encounter(s)."), spawned);
	}

	@Test
	void theShippedFightScriptRunsUntilStoppedAndAnUnknownCharacterIsRefused() throws Exception {
		String list = LaunchedMod.run("iceshinobi fight list");
		// Exactly one script, mizuki, is listed, and nothing is marked Disabled.
		assertTrue(list.contains("1 fight script(s): [mizuki]") && !list.contains("Disabled"), list);
		// The script and its template's mob patch pass the validator; the actor joins the world ahead of the player
		// (the start's own line), and the stop aborts the running fight, after which there is none to stop.
		String fought = onFloor(true, "iceshinobi fight start mizuki", "iceshinobi fight stop", "iceshinobi fight stop");
		assertTrue(fought.contains("Mizuki Lv. ") && fought.contains("Story fight: Mizuki - aborted (stopped by an admin)")
				&& fought.contains("Story fight aborted.") && fought.endsWith("You are not in a story fight.\n"), fought);
		// A name one letter off from mizuki is refused rather than matched to it.
		String unknown = LaunchedMod.run("iceshinobi fight start mizukii");
		assertTrue(unknown.contains("No loaded fight script for mizukii."), unknown);
	}
}
