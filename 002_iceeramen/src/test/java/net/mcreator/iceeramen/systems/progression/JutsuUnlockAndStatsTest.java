/*
 * Tests build stats and the jutsu tree against the launched mod's server. It checks that an
 * over-budget stat draft changes nothing and that a tree node is paid for once after its release
 * is granted. It also checks that a refusal reaches the action bar, that requirement nodes follow
 * granted unlocks, and that the requirement table parser rejects bad input. Client packets go
 * through PACKET_HANDLER.receiveFromClient. Two tests add a player of their own with addPlayer and
 * remove it in finally.
 */
package net.mcreator.iceeramen.systems.progression;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.LaunchedMod;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.play.ServerPlayNetHandler;
import net.minecraft.util.text.ITextComponent;

class JutsuUnlockAndStatsTest {
	/**
	 * Sets all six stats to 0, then sets strength and chakra. For example, draft(60, 60) asks for
	 * 120 points in those two.
	 */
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
		// Strength is read before the packet: an accepted draft would change it, and a refused one
		// leaves it equal.
		double strength = ShinobiBuildSystem.getStat(player, "strength");
		IceeramenMod.PACKET_HANDLER.receiveFromClient(player, new IceeMenuNetwork.ConfirmBuildStatsC2SPacket(draft(60, 60)));
		assertEquals(strength, ShinobiBuildSystem.getStat(player, "strength"));
	}

	@Test
	void aTreeNodeIsBoughtOnceWithJutsuPointsAfterItsNature() throws Exception {
		ServerPlayerEntity player = LaunchedMod.launcher().getPlayer();
		LaunchedMod.run("setlevel 10 @s");
		LaunchedMod.run("grant release fire @s");
		// This node is requested first, and the points are read only afterwards, so the check
		// below covers the fireball node alone.
		IceeramenMod.PACKET_HANDLER.receiveFromClient(player, new IceeMenuNetwork.UnlockJutsuTreeNodeC2SPacket("fire_phoenix_flower"));
		double points = JutsuTreeSystem.getAvailablePoints(player);
		IceeramenMod.PACKET_HANDLER.receiveFromClient(player, new IceeMenuNetwork.UnlockJutsuTreeNodeC2SPacket("fire_great_fireball"));
		// The repeated request must not charge again: the balance drops by one cost, not two.
		IceeramenMod.PACKET_HANDLER.receiveFromClient(player, new IceeMenuNetwork.UnlockJutsuTreeNodeC2SPacket("fire_great_fireball"));
		assertTrue(ShinobiUnlockService.hasUnlock(player, "iceeramen:great_fireball_unlock"));
		assertEquals(points - JutsuTreeRegistry.get("fire_great_fireball").getCost(), JutsuTreeSystem.getAvailablePoints(player));
	}

	@Test
	void aTreeNodeRefusedForItsMissingNatureTellsThePlayerWhyOnTheActionBar() throws Exception {
		ServerPlayerEntity launched = LaunchedMod.launcher().getPlayer();
		List<String> actionBar = new ArrayList<>();
		// This subclass records only action-bar messages; it keeps no other messages.
		ServerPlayerEntity player = new ServerPlayerEntity(launched.func_184102_h(), launched.func_71121_q(),
				new GameProfile(UUID.randomUUID(), "TreeBuyer")) {
			@Override
			public void func_146105_b(ITextComponent message, boolean onActionBar) {
				if (onActionBar)
					actionBar.add(message.getString());
			}
		};
		// The handler is not stored; it is only constructed with this player before addPlayer.
		new ServerPlayNetHandler(player.func_184102_h(), null, player);
		player.func_184102_h().func_184103_al().addPlayer(player);
		try {
			IceeramenMod.PACKET_HANDLER.receiveFromClient(player, new IceeMenuNetwork.UnlockJutsuTreeNodeC2SPacket("fire_great_fireball"));
			// TreeBuyer has no fire release granted. The message must start with the node's
			// display name followed by " locked: "; the reason after that is not checked.
			String refusal = JutsuTreeRegistry.get("fire_great_fireball").getDisplayName() + " locked: ";
			assertTrue(actionBar.stream().anyMatch(line -> line.startsWith(refusal)), actionBar.toString());
		} finally {
			player.func_184102_h().func_184103_al().removePlayer(player);
		}
	}

	@Test
	void theCylindersUnlockWithDustReleaseLeavesTheDrillLocked() throws Exception {
		ServerPlayerEntity launched = LaunchedMod.launcher().getPlayer();
		ServerPlayerEntity player = new ServerPlayerEntity(launched.func_184102_h(), launched.func_71121_q(),
				new GameProfile(UUID.randomUUID(), "DustHolder"));
		new ServerPlayNetHandler(player.func_184102_h(), null, player);
		player.func_184102_h().func_184103_al().addPlayer(player);
		try {
			// These two unlocks alone are enough for the cylinder node but not for the drill.
			ShinobiUnlockService.grantUnlock(player, "iceeramen:dust_release");
			ShinobiUnlockService.grantUnlock(player, "iceeramen:dust_beam");
			assertTrue(JutsuTreeSystem.isRequirementNodeUnlocked(player, "dust_primitive_world_cylinder"));
			assertFalse(JutsuTreeSystem.isRequirementNodeUnlocked(player, "dust_primitive_world_drill"));
		} finally {
			player.func_184102_h().func_184103_al().removePlayer(player);
		}
	}

	@Test
	void theRequirementTableRefusesUnknownStatsAndOutOfRangeGates() {
		// The capitalised Chakra is accepted. The unknown stat luck and the gate value 61 both
		// fail with IllegalStateException.
		assertNotNull(StatRequirementTable.parse(new JsonParser()
				.parse("{\"hard\":{\"x\":{\"req\":{\"Chakra\":12}}}}").getAsJsonObject()));
		assertThrows(IllegalStateException.class, () -> StatRequirementTable.parse(new JsonParser()
				.parse("{\"hard\":{\"x\":{\"req\":{\"luck\":1}}}}").getAsJsonObject()));
		assertThrows(IllegalStateException.class, () -> StatRequirementTable.parse(new JsonParser()
				.parse("{\"hard\":{\"x\":{\"req\":{\"chakra\":61}}}}").getAsJsonObject()));
		assertEquals(0.775, StatRequirementTable.softMultiplier(20, 40), 1e-9);
	}
}
