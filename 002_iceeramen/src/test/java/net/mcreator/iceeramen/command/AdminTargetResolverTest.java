/*
 * Covers the admin target resolver. A target list splits only on commas outside brackets and
 * quotes, and the start of the segment being typed can be found. Also checks that a saved player
 * file without a ForgeData compound is left unchanged by an offline edit.
 */
package net.mcreator.iceeramen.command;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

import net.mcreator.iceeramen.LaunchedMod;
import net.mcreator.iceeramen.systems.facilities.StandInTerrain;
import net.mcreator.iceeramen.systems.persistence.ServerTargetedPersistence;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.world.server.ServerWorld;

class AdminTargetResolverTest {
	@Test
	void onlyTopLevelCommasSplitTheTargetList() {
		// Commas inside brackets, or inside a quoted name after an escaped quote, stay in their
		// segment. Leading spaces are kept, and a trailing comma yields an empty last segment.
		assertArrayEquals(new String[] {"@a[name=\"a,b\",limit=2]", " Steve", "@p[name=\"x\\\",y\"]", ""},
				AdminTargetResolver.splitTopLevel("@a[name=\"a,b\",limit=2], Steve,@p[name=\"x\\\",y\"],").toArray());
		// The last top-level comma sits at 22 and is followed by two spaces, so the segment starts
		// at 25, the index of "N".
		assertEquals(25, AdminTargetResolver.currentSegmentStart("Lee, @a[tag=x,limit=1],  Ne"));
		// An unclosed bracket keeps its inner comma from splitting, so the segment starts at 0.
		assertEquals(0, AdminTargetResolver.currentSegmentStart("@a[tag=x,limit=1"));
	}

	@Test
	void aSavedFileWithoutForgeDataIsLeftAsItWas() throws Exception {
		ServerWorld world = (ServerWorld) LaunchedMod.launcher().getPlayer().field_70170_p;
		ServerPlayerEntity yamato = StandInTerrain.secondPlayer(world, "Yamato", 0, 64, 0);
		// Unlike the offline case in ShinobiAdminCommandsTest, persistent data is not touched
		// before saving.
		ServerTargetedPersistence.savePlayer(yamato);
		StandInTerrain.logout(yamato);
		File saved = ServerTargetedPersistence.playerDataFile(world.func_73046_m(), yamato.func_110124_au());
		long length = saved.length();
		String out = LaunchedMod.run("setlevel 5 Yamato");
		assertTrue(out.contains("Yamato: Existing player data has no valid ForgeData compound.") && out.contains("Processed 0/1"), out);
		// Neither the file's length nor the number of files named by the UUID changes, so the
		// refused edit wrote nothing.
		assertEquals(length, saved.length());
		assertEquals(1, saved.getParentFile().list((dir, name) -> name.startsWith(yamato.func_110124_au().toString())).length);
	}
}
