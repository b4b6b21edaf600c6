package net.mcreator.iceeramen.systems.story.chronicle;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.mcreator.iceeramen.LaunchedMod;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

class ChronicleCommandsTest {
	@Test
	void anOfferedStoryMissionBeginsRunsItsStepsAndOpensTheNext() throws Exception {
		String list = LaunchedMod.run("chronicle list");
		assertTrue(list.contains("academy_drills [SIDE LEAF P]: drill_stance, drill_focus"), list);
		ServerPlayerEntity player = LaunchedMod.launcher().getPlayer();
		int before = LaunchedMod.output().length();
		// The story tab's begin action, as the client's ChronicleStoryActionC2SPacket hands it on.
		ChronicleOffers.onAction(player, ChronicleOffers.BEGIN, "drill_stance");
		String begun = LaunchedMod.output().substring(before);
		assertTrue(begun.contains("Story: Stance Drill"), begun);
		String active = LaunchedMod.run("chronicle status");
		assertTrue(active.contains("active drill_stance / hold"), active);
		for (int tick = 0; tick < 40; tick++) {
			LaunchedMod.launcher().getServer().func_71217_p(() -> true);
			MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
		}
		String done = LaunchedMod.run("chronicle status");
		assertTrue(done.contains("completed 1"), done);
		assertTrue(done.contains("can start: drill_focus"), done);
		String again = LaunchedMod.run("chronicle offers");
		assertTrue(again.contains("can begin drill_focus"), again);
	}

	@Test
	void storyModeSwitchesAndADutyOfAPlayerWithoutAContractIsRefused() throws Exception {
		String legend = LaunchedMod.run("storymode legend");
		assertTrue(legend.contains("Story missions you start now play in Legend mode."), legend);
		String shinobi = LaunchedMod.run("storymode shinobi");
		assertTrue(shinobi.contains("Story missions you start now play in Shinobi mode."), shinobi);
		String join = LaunchedMod.run("dutyjoin Player");
		assertTrue(join.contains("That contract is gone."), join);
	}
}
