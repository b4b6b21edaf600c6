/*
 * Checks the import of old player data into the shinobi profile: a player file carrying legacy
 * variables under ForgeCaps, plus an advancements file, is posted as a load event, and the tests
 * read back level, chakra, unlocks and the migration flags. A further test checks which
 * advancement entries count as completed. Each load spawns a second player into the launcher's
 * world, and the veteran field lets the cleanup log that player out after each test.
 */
package net.mcreator.iceeramen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.mcreator.iceeramen.systems.facilities.StandInTerrain;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.systems.progression.ProgressionSystem;
import net.mcreator.iceeramen.systems.progression.ShinobiProfile;
import net.mcreator.iceeramen.systems.progression.ShinobiUnlockService;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

class LegacyProfileCapabilityMigrationTest {
	@TempDir
	Path world;
	private ServerPlayerEntity veteran;

	@AfterEach
	void veteranLeaves() {
		if (veteran != null)
			StandInTerrain.logout(veteran);
	}

	/** The player's file in the world's playerdata, with the given legacy variables under ForgeCaps, as the host loads it. */
	private PlayerEvent.LoadFromFile load(String name, CompoundNBT variables, String advancements) throws Exception {
		// The player joins the world of the launcher's own player; the files below are named by
		// the player's string id, which the event also receives as the file name.
		veteran = StandInTerrain.secondPlayer((ServerWorld) LaunchedMod.launcher().getPlayer().field_70170_p, name, 0, 64, 0);
		File playerdata = Files.createDirectories(world.resolve("playerdata")).toFile();
		CompoundNBT caps = new CompoundNBT();
		caps.func_218657_a("iceeramen:player_variables", variables);
		CompoundNBT file = new CompoundNBT();
		file.func_218657_a("ForgeCaps", caps);
		// The variables sit under ForgeCaps with the key iceeramen:player_variables in the
		// playerdata file, and the advancements JSON goes in an advancements directory beside
		// playerdata in the same world root.
		CompressedStreamTools.func_244264_a(file, new File(playerdata, veteran.func_189512_bd() + ".dat"));
		Files.write(Files.createDirectories(world.resolve("advancements")).resolve(veteran.func_189512_bd() + ".json"),
				advancements.getBytes(StandardCharsets.UTF_8));
		return new PlayerEvent.LoadFromFile(veteran, playerdata, veteran.func_189512_bd());
	}

	private static CompoundNBT variables(double level, double chakra) {
		CompoundNBT variables = new CompoundNBT();
		variables.func_74780_a("level", level);
		variables.func_74780_a("experience", 30);
		variables.func_74780_a("current_chakra", chakra);
		variables.func_74780_a("Byakugan", 1);
		return variables;
	}

	@Test
	void aLegacyPlayerFileAndItsAdvancementsAreTakenIntoTheProfileOnce() throws Exception {
		MinecraftForge.EVENT_BUS.post(load("Veteran", variables(12, 150),
				"{\"iceeramen:death_repaer\":{\"done\":true},\"minecraft:story/root\":{\"done\":true}}"));
		assertEquals(12, ProgressionSystem.getLevel(veteran));
		assertEquals(150, JutsuCombatService.getRawChakra(veteran, "test"), 1e-6);
		assertTrue(ShinobiUnlockService.hasUnlock(veteran, "iceeramen:death_reaper"));
		assertTrue(ShinobiProfile.hasMigratedLegacyPlayerVariables(veteran));
		assertTrue(ShinobiProfile.hasMigratedLegacyUnlockProgress(veteran));
		// Posting the same load again, with both migration flags already set, must leave the level
		// at 12.
		MinecraftForge.EVENT_BUS.post(new PlayerEvent.LoadFromFile(veteran, world.resolve("playerdata").toFile(), veteran.func_189512_bd()));
		assertEquals(12, ProgressionSystem.getLevel(veteran));
	}

	@Test
	void anUnknownLegacyCompoundStopsTheLoadAndLeavesTheProfileToBeMigratedAgain() throws Exception {
		CompoundNBT variables = variables(12, 150);
		variables.func_218657_a("mystery", new CompoundNBT());
		PlayerEvent.LoadFromFile event = load("Stranger", variables, "{}");
		// An extra compound the migration does not know makes the posted load throw; the level
		// stays at the default 1 and the variables flag stays unset.
		assertThrows(IllegalStateException.class, () -> MinecraftForge.EVENT_BUS.post(event));
		assertEquals(1, ProgressionSystem.getLevel(veteran));
		assertFalse(ShinobiProfile.hasMigratedLegacyPlayerVariables(veteran));
	}

	@Test
	void onlyCompletedIceeRamenProgressCounts() {
		// Only a, whose done is boolean true, and d, with no done flag and every criterion
		// non-blank, are expected: b's done is a string, c is marked not done, e has a blank
		// criterion, f has no criteria, the id with a leading space does not match, and the
		// minecraft entry is outside the mod.
		Set<String> done = LegacyUnlockProgressMigration.readCompletedLegacyProgressIds(new StringReader("{"
				+ "\"iceeramen:a\":{\"done\":true},"
				+ "\"iceeramen:b\":{\"done\":\"true\"},"
				+ "\"iceeramen:c\":{\"done\":false,\"criteria\":{\"x\":\"2020\"}},"
				+ "\"iceeramen:d\":{\"criteria\":{\"x\":\"2020\",\"y\":\"2021\"}},"
				+ "\"iceeramen:e\":{\"criteria\":{\"x\":\"2020\",\"y\":\" \"}},"
				+ "\"iceeramen:f\":{\"criteria\":{}},"
				+ "\" iceeramen:a\":{\"done\":true},"
				+ "\"minecraft:story/root\":{\"done\":true}}"));
		assertEquals(Set.of("iceeramen:a", "iceeramen:d"), done);
		// A top-level array instead of an object is refused with IllegalStateException.
		assertThrows(IllegalStateException.class, () -> LegacyUnlockProgressMigration.readCompletedLegacyProgressIds(new StringReader("[]")));
	}
}
