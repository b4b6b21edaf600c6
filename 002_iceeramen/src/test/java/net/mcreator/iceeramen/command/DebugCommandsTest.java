/*
 * Runs debug and check commands from both the server console and a player. Console runs use a
 * hand-built CommandSource; player runs use LaunchedMod.run. This checks the console branches,
 * which need an explicit target, position or player sender, as well as the player branches.
 */
package net.mcreator.iceeramen.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import net.mcreator.iceeramen.LaunchedMod;
import net.mcreator.iceeramen.systems.facilities.StandInTerrain;
import net.minecraft.command.CommandSource;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.math.vector.Vector2f;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.server.ServerWorld;

class DebugCommandsTest {
	/** Runs the command from the server console and answers what the console was told. */
	private static String console(String command) throws Exception {
		MinecraftServer server = LaunchedMod.launcher().getServer();
		// A permission level 4 source named "Server", at the origin in the player's world. Its
		// feedback goes to the server itself, so replies land in the console message list.
		CommandSource source = new CommandSource(server, Vector3d.field_186680_a, new Vector2f(0F, 0F),
				(ServerWorld) LaunchedMod.launcher().getPlayer().field_70170_p, 4, "Server", new StringTextComponent("Server"), server, null);
		// Only messages added after this size are returned, so earlier console output does not
		// leak into the answer.
		int before = server.getConsoleMessages().size();
		server.func_195571_aL().func_197054_a().execute(command, source);
		return server.getConsoleMessages().subList(before, server.getConsoleMessages().size()).stream()
				.map(ITextComponent::getString).collect(Collectors.joining("\n"));
	}

	@Test
	void playerChecksAnswerTheConsoleAndAskItForATarget() throws Exception {
		String village = console("icevillagecheck Player");
		assertTrue(village.contains("IceeRamen LuckPerms check for Player") && village.contains("Kage groups checked: Kazekage, Hokage"), village);
		assertTrue(console("icevillagecheck").contains("Console must specify a player: /icevillagecheck <target>"));
		// Run by a player with no target, the check falls back to the sender.
		assertTrue(LaunchedMod.run("icevillagecheck").contains("IceeRamen LuckPerms check for Player"));
		assertTrue(console("iceuchiha testsasukegenjutsu Player 40").contains("Triggered Sasuke Genjutsu overlay for Player (40 ticks requested)."));
		assertTrue(console("emsboss spawn").contains("A position is required when /emsboss is run from the server console."));
		assertTrue(LaunchedMod.run("summonmountdebug").contains("No summons within 64 blocks."));
		assertTrue(LaunchedMod.run("iceccstats player Nobody").contains("Unknown player. Use their name or UUID."));
	}

	@Test
	void aGenjutsuTestRunsOnTheSenderOnlyByAKnownName() throws Exception {
		ServerWorld world = (ServerWorld) LaunchedMod.launcher().getPlayer().field_70170_p;
		ServerPlayerEntity kurenai = StandInTerrain.secondPlayer(world, "Kurenai", 0, 64, 0);
		LaunchedMod.launcher().getServer().func_184103_al().func_152605_a(kurenai.func_146103_bH());
		try {
			// The command runs as Kurenai's own source and must return 1. The console run below is
			// refused because it has no player.
			assertEquals(1, LaunchedMod.launcher().getServer().func_195571_aL().func_197054_a()
					.execute("test genjutsu crow_genjutsu", kurenai.func_195051_bN()));
			assertTrue(LaunchedMod.run("test genjutsu nosuch").contains("Unknown Genjutsu 'nosuch'. Available: crow_genjutsu, sharingan_genjutsu"));
			assertTrue(console("test genjutsu crow_genjutsu").contains("/test genjutsu must be run by a player."));
		} finally {
			StandInTerrain.logout(kurenai);
		}
	}
}
