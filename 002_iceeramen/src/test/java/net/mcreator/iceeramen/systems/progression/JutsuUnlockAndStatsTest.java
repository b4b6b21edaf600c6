package net.mcreator.iceeramen.systems.progression;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonParser;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.LaunchedMod;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;

class JutsuUnlockAndStatsTest {
	private static CompoundNBT draft(double strength, double chakra) {
		CompoundNBT draft = new CompoundNBT();
		for (String stat : new String[] {"strength", "agility", "fortitude", "chakra", "genjutsu", "medical"})
			draft.func_74780_a(stat, 0);
		draft.func_74780_a("strength", strength);
		draft.func_74780_a("chakra", chakra);
		return draft;
	}

	@Test
	void aDraftBeyondTheBuildBudgetIsRefused() throws Exception {
		ServerPlayerEntity player = LaunchedMod.launcher().getPlayer();
		LaunchedMod.run("setlevel 10 @s");
		double strength = ShinobiBuildSystem.getStat(player, "strength");
		IceeramenMod.PACKET_HANDLER.receiveFromClient(player, new IceeMenuNetwork.ConfirmBuildStatsC2SPacket(draft(60, 60)));
		assertEquals(strength, ShinobiBuildSystem.getStat(player, "strength"));
	}

	@Test
	void aTreeNodeIsBoughtOnceWithJutsuPointsAfterItsNature() throws Exception {
		ServerPlayerEntity player = LaunchedMod.launcher().getPlayer();
		LaunchedMod.run("setlevel 10 @s");
		LaunchedMod.run("grant release fire @s");
		IceeramenMod.PACKET_HANDLER.receiveFromClient(player, new IceeMenuNetwork.UnlockJutsuTreeNodeC2SPacket("fire_phoenix_flower"));
		double points = JutsuTreeSystem.getAvailablePoints(player);
		IceeramenMod.PACKET_HANDLER.receiveFromClient(player, new IceeMenuNetwork.UnlockJutsuTreeNodeC2SPacket("fire_great_fireball"));
		IceeramenMod.PACKET_HANDLER.receiveFromClient(player, new IceeMenuNetwork.UnlockJutsuTreeNodeC2SPacket("fire_great_fireball"));
		assertTrue(ShinobiUnlockService.hasUnlock(player, "iceeramen:great_fireball_unlock"));
		assertEquals(points - JutsuTreeRegistry.get("fire_great_fireball").getCost(), JutsuTreeSystem.getAvailablePoints(player));
	}

	@Test
	void theRequirementTableRefusesUnknownStatsAndOutOfRangeGates() {
		assertNotNull(StatRequirementTable.parse(new JsonParser()
				.parse("{\"hard\":{\"x\":{\"req\":{\"Chakra\":12}}}}").getAsJsonObject()));
		assertThrows(IllegalStateException.class, () -> StatRequirementTable.parse(new JsonParser()
				.parse("{\"hard\":{\"x\":{\"req\":{\"luck\":1}}}}").getAsJsonObject()));
		assertThrows(IllegalStateException.class, () -> StatRequirementTable.parse(new JsonParser()
				.parse("{\"hard\":{\"x\":{\"req\":{\"chakra\":61}}}}").getAsJsonObject()));
		assertEquals(0.775, StatRequirementTable.softMultiplier(20, 40), 1e-9);
	}
}
