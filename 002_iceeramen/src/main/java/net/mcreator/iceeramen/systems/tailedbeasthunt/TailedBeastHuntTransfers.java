package net.mcreator.iceeramen.systems.tailedbeasthunt;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

import net.mcreator.iceeramen.systems.persistence.ServerTargetedPersistence;
import net.mcreator.iceeramen.systems.progression.TailedBeastCollectionService;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.ListNBT;
import net.minecraft.server.MinecraftServer;

/**
 * Moves a captured beast's lore assignment between players' saved data. Every step ends with the
 * player file written and flushed, or throws, so the capture stays in its phase for recovery.
 */
final class TailedBeastHuntTransfers {
	private TailedBeastHuntTransfers() {
	}
	/** The audit source a capture writes into the recipient's lore assignment. */
	static String audit(UUID capture) {
		return "tailed_beast_hunt:" + capture;
	}
	static boolean hasAssignment(CompoundNBT persistent, String beastId, String audit) {
		ListNBT list = persistent.func_74775_l(TailedBeastCollectionService.ROOT_KEY)
				.func_150295_c(TailedBeastCollectionService.LORE_ASSIGNMENTS_KEY, 10);
		for(int i = 0; i < list.size(); i++) {
			CompoundNBT a = list.func_150305_b(i);
			if(beastId.equals(a.func_74779_i("beast_id")) && audit.equals(a.func_74779_i("audit_source"))) {
				return true;
			}
		}
		return false;
	}
	/**
	 * Takes the beast from its former holder: through the collection service when online, else by
	 * editing the saved player file.
	 */
	static void revoke(MinecraftServer s, UUID former, String beastId) throws IOException {
		ServerPlayerEntity p = s.func_184103_al().func_177451_a(former);
		if(p != null) {
			TailedBeastCollectionService.revokeLoreAssignment(p, beastId);
			save(p);
			return;
		}
		File file = ServerTargetedPersistence.playerDataFile(s, former);
		CompoundNBT root = CompressedStreamTools.func_244263_a(file);
		if(root != null && TailedBeastHuntOwnership.revokeOffline(root.func_74775_l("ForgeData"), beastId)) {
			// The edit lands in a sibling file first and replaces the player file in one move.
			File next = new File(file.getParentFile(), file.getName() + ".hunt");
			CompressedStreamTools.func_244264_a(root, next);
			Files.move(next.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
			if(!ServerTargetedPersistence.forceFile(file)) {
				throw new IOException("Player file " + file + " could not be flushed.");
			}
		}
		TailedBeastHuntOwnership.onOfflineRevoked(s, former, beastId);
	}
	/** True once the recipient's saved player file holds this capture's assignment. */
	static boolean allocationSaved(MinecraftServer s, UUID recipient, String beastId, UUID capture) throws IOException {
		CompoundNBT root = CompressedStreamTools.func_244263_a(ServerTargetedPersistence.playerDataFile(s, recipient));
		return root != null && hasAssignment(root.func_74775_l("ForgeData"), beastId, audit(capture));
	}
	static void grant(ServerPlayerEntity p, String beastId, UUID capture) throws IOException {
		TailedBeastCollectionService.grantLoreAssignment(p, beastId, audit(capture));
		save(p);
		if(!allocationSaved(p.func_184102_h(), p.func_110124_au(), beastId, capture)) {
			throw new IOException("The granted assignment is not in the saved player file.");
		}
	}
	private static void save(ServerPlayerEntity p) throws IOException {
		ServerTargetedPersistence.savePlayer(p);
		if(!ServerTargetedPersistence.forceFile(ServerTargetedPersistence.playerDataFile(p.func_184102_h(), p.func_110124_au()))) {
			throw new IOException("Player file of " + p.func_110124_au() + " could not be flushed.");
		}
	}
}
