package net.mcreator.iceeramen.compat.epicfight;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.lang.reflect.Field;

import org.junit.jupiter.api.Test;

import net.mcreator.iceeramen.LaunchedMod;
import net.minecraftforge.fml.ModList;

class EpicFightSusanooPilotCompatTest {
	@Test
	void withoutEpicFightLoadedTheStartLeavesTheCompatUnregistered() throws Exception {
		LaunchedMod.launcher();
		assertFalse(ModList.get().isLoaded("epicfight"));
		// SusanooPilotEntities registers the compat (delegate, pose provider, weapon compat, patch
		// registry listener) from its constructor and common setup only when Epic Fight is loaded.
		Field registered = EpicFightSusanooPilotCompat.class.getDeclaredField("registered");
		registered.setAccessible(true);
		assertFalse((boolean) registered.get(null));
	}
}
