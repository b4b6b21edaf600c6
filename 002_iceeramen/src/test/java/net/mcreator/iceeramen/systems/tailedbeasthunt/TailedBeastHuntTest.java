/*
 * Tests tailed beast hunts at three levels: commands on the launched server, transfers that edit
 * an offline player's saved file, and a full declaration on a dedicated start. The cooldown
 * command must list every village, and declaring without the ANBU captain role is refused. In the
 * transfer test, a saved player file is built by hand, its allocation is checked against the
 * capture id, and it is then revoked. In the declaration test, declareHunt logs in the hunters and
 * the holder, sets villages and roles, builds the ANBU roster with anbu, and declares twice, once
 * with a wrong team.
 */
package net.mcreator.iceeramen.systems.tailedbeasthunt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.LaunchedMod;
import net.mcreator.iceeramen.client.ClientLaunch;
import net.mcreator.iceeramen.systems.governance.VillageLeadershipNetwork;
import net.mcreator.iceeramen.systems.governance.VillageLeadershipSavedData;
import net.mcreator.iceeramen.systems.governance.VillageLeadershipService;
import net.mcreator.iceeramen.systems.integration.DedicatedStart;
import net.mcreator.iceeramen.systems.persistence.ServerTargetedPersistence;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.ListNBT;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.common.ForgeConfigSpec;

class TailedBeastHuntTest {
	@Test
	void cooldownsListEveryVillageAndOnlyAnAnbuCaptainDeclaresAHunt() throws Exception {
		String cooldowns = LaunchedMod.run("tbhuntcooldown");
		for (String village : new String[] {"Leaf", "Sand", "Stone", "Cloud", "Mist"})
			assertTrue(cooldowns.contains(village + ": declare ready, defense ready."), cooldowns);
		int before = LaunchedMod.output().length();
		// The hunt card's declare, as the client's DeclareC2SPacket hands it on.
		TailedBeastHuntService.declare(LaunchedMod.launcher().getPlayer(), "Holder", Collections.emptySet());
		String told = LaunchedMod.output().substring(before);
		assertTrue(told.contains("Only your ANBU captain can declare a hunt."), told);
	}

	@Test
	void anOfflineFormerHolderLosesTheCapturedBeastInTheSavedPlayerFile() throws Exception {
		MinecraftServer server = LaunchedMod.launcher().getServer();
		UUID former = UUID.randomUUID();
		UUID capture = UUID.randomUUID();
		// A saved player file is built by hand: ForgeData holds the collection, with a shukaku
		// assignment tied to the capture id through its audit source, and shukaku selected.
		CompoundNBT assignment = new CompoundNBT();
		assignment.func_74778_a("beast_id", "shukaku");
		assignment.func_74778_a("audit_source", TailedBeastHuntTransfers.audit(capture));
		ListNBT assignments = new ListNBT();
		assignments.add(assignment);
		CompoundNBT collection = new CompoundNBT();
		collection.func_74768_a("version", 2);
		collection.func_218657_a("lore_assignments", assignments);
		collection.func_74778_a("selected", "shukaku");
		CompoundNBT forge = new CompoundNBT();
		forge.func_218657_a("iceeramen_tailed_beast_collection", collection);
		CompoundNBT root = new CompoundNBT();
		root.func_218657_a("ForgeData", forge);
		File file = ServerTargetedPersistence.playerDataFile(server, former);
		file.getParentFile().mkdirs();
		CompressedStreamTools.func_244264_a(root, file);

		// allocationSaved needs both the beast and the capture id to match; any other capture id
		// gives false.
		assertTrue(TailedBeastHuntTransfers.allocationSaved(server, former, "shukaku", capture));
		assertFalse(TailedBeastHuntTransfers.allocationSaved(server, former, "shukaku", UUID.randomUUID()));
		// revoke rewrites the offline player's file, so afterwards the allocation is gone and
		// selected reads as an empty string.
		TailedBeastHuntTransfers.revoke(server, former, "shukaku");
		assertFalse(TailedBeastHuntTransfers.allocationSaved(server, former, "shukaku", capture));
		CompoundNBT saved = CompressedStreamTools.func_244263_a(file).func_74775_l("ForgeData").func_74775_l("iceeramen_tailed_beast_collection");
		assertEquals("", saved.func_74779_i("selected"));
	}

	/** The Hokage makes itself ANBU captain and five Leaf members its ANBU, as from the leadership panel; each change is saved before the next. */
	private static Set<UUID> anbu(ServerPlayerEntity kage, List<ServerPlayerEntity> members) throws Exception {
		// A LinkedHashSet keeps the kage first, so the CAPTAIN action runs before any ADD_ANBU
		// action.
		Set<UUID> roster = new LinkedHashSet<>();
		roster.add(kage.func_110124_au());
		for (ServerPlayerEntity member : members)
			roster.add(member.func_110124_au());
		for (UUID member : roster) {
			VillageLeadershipService.Action action = member.equals(kage.func_110124_au()) ? VillageLeadershipService.Action.CAPTAIN : VillageLeadershipService.Action.ADD_ANBU;
			IceeramenMod.PACKET_HANDLER.receiveFromClient(kage, new VillageLeadershipNetwork.ActionC2SPacket(action, member));
			// LuckPerms is read off the server thread; the roster changes once its answer is back.
			for (int wait = 0; wait < 200 && !VillageLeadershipSavedData.get(kage.func_184102_h()).village("Leaf").anbu.containsKey(member); wait++) {
				Thread.sleep(5);
				DedicatedStart.ticks(1);
			}
			DedicatedStart.ticks(5);
		}
		return roster;
	}

	/**
	 * The Hokage, its ANBU captain, declares a hunt on Gaara of Sand, who holds Shukaku, with its five ANBU; a team with
	 * one hunter from outside the roster is refused. The server's config gives a new holder no protection.
	 */
	static String declareHunt() throws Exception {
		ServerPlayerEntity kage = DedicatedStart.player();
		List<ServerPlayerEntity> members = new java.util.ArrayList<>();
		for (String name : new String[] {"Ino", "Shikamaru", "Choji", "Kiba", "Shino"})
			members.add(DedicatedStart.login(name, 0, 64, 0));
		ServerPlayerEntity gaara = DedicatedStart.login("Gaara", 0, 64, 0);
		ClientLaunch.command("skiptutorial @a");
		DedicatedStart.ticks(41);
		DedicatedStart.choose(kage, "Leaf");
		for (ServerPlayerEntity member : members)
			DedicatedStart.choose(member, "Leaf");
		DedicatedStart.choose(gaara, "Sand");
		ClientLaunch.command("missionadmin kage set @s Leaf");
		((ForgeConfigSpec.IntValue) TailedBeastHuntConfig.SPEC.getValues().get(List.of("tailed_beast_hunts", "grant_protection_hours"))).set(0);
		// Gaara is granted the beast only after the config is set to zero hours.
		ClientLaunch.command("grant tb 1 Gaara");
		Set<UUID> team = anbu(kage, members);
		// The outsider team swaps Ino for Gaara, so it still has six ids but one is off the
		// roster, and the first declaration is refused.
		Set<UUID> outsider = new LinkedHashSet<>(team);
		outsider.remove(members.get(0).func_110124_au());
		outsider.add(gaara.func_110124_au());
		IceeramenMod.PACKET_HANDLER.receiveFromClient(kage, new TailedBeastHuntNetwork.DeclareC2SPacket("Gaara", outsider));
		// One hunt request a player every 250 ms.
		Thread.sleep(300);
		IceeramenMod.PACKET_HANDLER.receiveFromClient(kage, new TailedBeastHuntNetwork.DeclareC2SPacket("Gaara", team));
		ClientLaunch.command("tbhuntcooldown");
		ClientLaunch.command("tbhuntactivity");
		// The result is empty; the test checks only the printed lines.
		return "";
	}

	@Test
	void theAnbuCaptainDeclaresAHuntOnAnotherVillagesHolder() throws Exception {
		// Runs declareHunt on a dedicated start and checks that each listed line was printed to
		// its player.
		DedicatedStart.assertPrinted(DedicatedStart.run(TailedBeastHuntTest.class, "declareHunt"),
				"[to Player] Choose exactly six hunters from your ANBU roster: you, the captain, and five more.",
				"[to Player] Hunt declared. Only your six selected participants can trigger the hunt.",
				"[to Kiba] Hunt declared. The six selected ANBU have 15 minutes to find and hit Gaara.",
				"[to Player]   Active hunt: Leaf vs Sand for Gaara, SEARCH, ", "[to Player] Gaara [Shukaku] current holder, Sand: this week ");
	}
}
