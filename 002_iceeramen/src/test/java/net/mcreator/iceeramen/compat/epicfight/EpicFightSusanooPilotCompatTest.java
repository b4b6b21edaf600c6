package net.mcreator.iceeramen.compat.epicfight;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.jupiter.api.Test;

import net.mcreator.iceeramen.LaunchedMod;
import net.mcreator.iceeramen.client.ClientLaunch;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.jutsu.SusanooPilotEntities;
import net.minecraft.entity.Entity;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.fml.ModList;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;

class EpicFightSusanooPilotCompatTest {
	private static boolean registered() throws Exception {
		Field registered = EpicFightSusanooPilotCompat.class.getDeclaredField("registered");
		registered.setAccessible(true);
		return (boolean) registered.get(null);
	}

	private static String patchOf(Entity entity) {
		Object patch = entity.getCapability(EpicFightCapabilities.CAPABILITY_ENTITY).orElse(null);
		return patch == null ? "none" : patch.getClass().getSimpleName();
	}

	/** With Epic Fight loaded: the compat registered, a pilot proxy's patch, and an NPC's (no provider maps its type). */
	static String pilotPatch() throws Exception {
		ServerWorld world = ClientLaunch.launcher().getPlayer().func_71121_q();
		return registered() + " " + patchOf(SusanooPilotEntities.SUSANOO_PILOT.func_200721_a(world)) + " "
				+ patchOf(ShinobiNpcEntity.createForTemplate(world, "bandit"));
	}

	@Test
	void withoutEpicFightLoadedTheStartLeavesTheCompatUnregistered() throws Exception {
		LaunchedMod.launcher();
		assertFalse(ModList.get().isLoaded("epicfight"));
		// SusanooPilotEntities registers the compat (delegate, pose provider, weapon compat, patch
		// registry listener) from its constructor and common setup only when Epic Fight is loaded.
		assertFalse(registered());
	}

	@Test
	void withEpicFightLoadedThePilotProxyGetsItsEntityPatch() throws Exception {
		assertEquals("true SusanooPilotEntityPatch none",
				ClientLaunch.start(List.of("--mods", "epicfight"), EpicFightSusanooPilotCompatTest.class, "pilotPatch").result);
	}
}
