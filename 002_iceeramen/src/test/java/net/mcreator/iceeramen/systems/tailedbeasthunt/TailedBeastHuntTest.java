package net.mcreator.iceeramen.systems.tailedbeasthunt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Collections;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import net.mcreator.iceeramen.LaunchedMod;
import net.mcreator.iceeramen.systems.persistence.ServerTargetedPersistence;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.ListNBT;
import net.minecraft.server.MinecraftServer;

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

		assertTrue(TailedBeastHuntTransfers.allocationSaved(server, former, "shukaku", capture));
		assertFalse(TailedBeastHuntTransfers.allocationSaved(server, former, "shukaku", UUID.randomUUID()));
		TailedBeastHuntTransfers.revoke(server, former, "shukaku");
		assertFalse(TailedBeastHuntTransfers.allocationSaved(server, former, "shukaku", capture));
		CompoundNBT saved = CompressedStreamTools.func_244263_a(file).func_74775_l("ForgeData").func_74775_l("iceeramen_tailed_beast_collection");
		assertEquals("", saved.func_74779_i("selected"));
	}
}
