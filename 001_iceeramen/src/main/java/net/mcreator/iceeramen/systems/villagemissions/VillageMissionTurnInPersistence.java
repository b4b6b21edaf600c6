/*
 * Confirms that mission turn-in records actually reached disk. Each world save method marks the
 * mission saved data dirty, flushes the overworld's data storage, then reads the world data file
 * back and compares the stored NBT with the live records. Settlement checks match the compound
 * stored under a receipt, its State string and the owning instance's TurnIn block, while the
 * "without settlement" variants require that no settlement exists under the receipt. Player
 * markers follow the same flush-then-read path against the player's own data file and report one
 * of four MarkerState values. Exceptions during a check become false or UNAVAILABLE instead of
 * propagating.
 */
package net.mcreator.iceeramen.systems.villagemissions;

import java.io.File;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.ListNBT;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraft.world.storage.FolderName;

/** Flushes mission data and player markers to disk, then reads the files back to verify the persisted records. */
final class VillageMissionTurnInPersistence {
	/**
	 * Folder passed to the server's world-path lookup; worldDataFile resolves the mission file
	 * inside it.
	 */
	private static final FolderName DATA_FOLDER = new FolderName("data");

	/**
	 * MATCH when the stored marker equals the expected one, ABSENT when no player file or no
	 * marker compound exists, MISMATCH when it differs or no expected marker was given,
	 * UNAVAILABLE when inputs are missing or the read fails.
	 */
	enum MarkerState { MATCH, ABSENT, MISMATCH, UNAVAILABLE }

	private VillageMissionTurnInPersistence() {}

	/**
	 * True only when the flushed file holds a settlement for receipt equal to the in-memory one,
	 * its State equals expectedState and the instance's TurnIn agrees; expectedState "COMMITTED"
	 * also needs TurnIn.Committed to be true.
	 */
	static boolean saveWorldSettlement(MinecraftServer server, VillageMissionSavedData data, VillageMissionInstance instance, String receipt, String expectedState) {
		if (server == null || data == null || instance == null || receipt == null || expectedState == null) return false;
		ServerWorld overworld = server.func_71218_a(World.field_234918_g_);
		if (overworld == null) return false;
		try {
			// Marking the data dirty before the storage save makes that save write it, so the
			// read-back checks current data rather than an older file.
			data.func_76185_a();
			overworld.func_217481_x().func_212775_b();
			CompoundNBT root = read(worldDataFile(server));
			return persistedSettlementMatches(root, data, instance, receipt, expectedState);
		} catch (Exception ignored) {
			return false;
		}
	}

	/**
	 * Same flush and settlement check with the state fixed to "COMMITTED", plus the stored
	 * instance State must equal the live terminal state; a non-terminal instance fails at once.
	 */
	static boolean saveTerminalWorld(MinecraftServer server, VillageMissionSavedData data, VillageMissionInstance instance, String receipt) {
		if (server == null || data == null || instance == null || !instance.isTerminal()) return false;
		ServerWorld overworld = server.func_71218_a(World.field_234918_g_);
		if (overworld == null) return false;
		try {
			data.func_76185_a();
			overworld.func_217481_x().func_212775_b();
			CompoundNBT root = read(worldDataFile(server));
			return persistedSettlementMatches(root, data, instance, receipt, "COMMITTED")
					&& persistedTerminalInstanceMatches(root, instance);
		} catch (Exception ignored) {
			return false;
		}
	}

	/**
	 * Succeeds only when, after the flush, no settlement compound exists under receipt and the
	 * instance is stored without a TurnIn compound; an instance missing from the file also gives
	 * false.
	 */
	static boolean saveWorldWithoutSettlement(MinecraftServer server, VillageMissionSavedData data, VillageMissionInstance instance, String receipt) {
		if (server == null || data == null || instance == null || receipt == null) return false;
		ServerWorld overworld = server.func_71218_a(World.field_234918_g_);
		if (overworld == null) return false;
		try {
			data.func_76185_a();
			overworld.func_217481_x().func_212775_b();
			CompoundNBT saved = savedData(read(worldDataFile(server)));
			// Tag type 10 is the NBT compound type, so a non-compound value under the receipt key
			// does not count as a settlement.
			if (saved.func_74775_l("TurnInSettlements").func_150297_b(receipt, 10)) return false;
			CompoundNBT persisted = findInstance(saved, instance.instanceId);
			return !persisted.isEmpty() && !persisted.func_150297_b("TurnIn", 10);
		} catch (Exception ignored) {
			return false;
		}
	}

	/**
	 * Terminal variant: no settlement under receipt, and the stored instance's State equals the
	 * live terminal state name.
	 */
	static boolean saveTerminalWorldWithoutSettlement(MinecraftServer server, VillageMissionSavedData data, VillageMissionInstance instance, String receipt) {
		if (server == null || data == null || instance == null || receipt == null || !instance.isTerminal()) return false;
		ServerWorld overworld = server.func_71218_a(World.field_234918_g_);
		if (overworld == null) return false;
		try {
			data.func_76185_a();
			overworld.func_217481_x().func_212775_b();
			CompoundNBT root = read(worldDataFile(server));
			CompoundNBT saved = savedData(root);
			return !saved.func_74775_l("TurnInSettlements").func_150297_b(receipt, 10)
					&& persistedTerminalInstanceMatches(root, instance);
		} catch (Exception ignored) {
			return false;
		}
	}

	static MarkerState savePlayerMarker(ServerPlayerEntity player, String markerRoot, String receipt, CompoundNBT expectedMarker) {
		if (player == null || player.func_184102_h() == null) return MarkerState.UNAVAILABLE;
		// Saving all player data first makes the file read below reflect current player NBT; a
		// failed save is swallowed so the read still reports what is on disk.
		try { player.func_184102_h().func_184103_al().func_72389_g(); } catch (RuntimeException ignored) {}
		return readPlayerMarker(player.func_184102_h(), player.func_110124_au(), markerRoot, receipt, expectedMarker);
	}

	/**
	 * Read-only check that saves nothing first; a missing file is ABSENT rather than UNAVAILABLE,
	 * while a read or parse exception becomes UNAVAILABLE.
	 */
	static MarkerState readPlayerMarker(MinecraftServer server, UUID playerId, String markerRoot, String receipt, CompoundNBT expectedMarker) {
		if (server == null || playerId == null || markerRoot == null || markerRoot.isEmpty()
				|| receipt == null || receipt.isEmpty()) return MarkerState.UNAVAILABLE;
		File file = playerDataFile(server, playerId);
		if (!file.isFile()) return MarkerState.ABSENT;
		try { return persistedPlayerMarkerState(read(file), markerRoot, receipt, expectedMarker); }
		catch (Exception ignored) { return MarkerState.UNAVAILABLE; }
	}

	static boolean persistedSettlementMatches(CompoundNBT root, VillageMissionSavedData data, VillageMissionInstance instance, String receipt, String expectedState) {
		if (root == null || data == null || instance == null || receipt == null || expectedState == null) return false;
		CompoundNBT saved = savedData(root);
		CompoundNBT settlements = saved.func_74775_l("TurnInSettlements");
		if (!settlements.func_150297_b(receipt, 10)) return false;
		// Comparing whole compounds means any field difference between memory and disk fails the
		// check; an empty in-memory settlement never matches.
		CompoundNBT expected = data.turnInSettlement(receipt), actual = settlements.func_74775_l(receipt);
		if (expected.isEmpty() || !expected.equals(actual) || !expectedState.equals(actual.func_74779_i("State"))) return false;
		CompoundNBT persistedInstance = findInstance(saved, instance.instanceId);
		if (persistedInstance.isEmpty() || !persistedInstance.func_150297_b("TurnIn", 10)) return false;
		CompoundNBT turnIn = persistedInstance.func_74775_l("TurnIn");
		// For any expectedState other than "COMMITTED", the stored Committed flag must be false.
		return receipt.equals(turnIn.func_74779_i("Receipt"))
				&& instance.getTurnInObjectiveId().equals(turnIn.func_74779_i("ObjectiveId"))
				&& instance.getTurnInObjectiveIndex() == turnIn.func_74762_e("ObjectiveIndex")
				&& ("COMMITTED".equals(expectedState) ? turnIn.func_74767_n("Committed") : !turnIn.func_74767_n("Committed"));
	}

	static MarkerState persistedPlayerMarkerState(CompoundNBT playerRoot, String markerRoot, String receipt, CompoundNBT expectedMarker) {
		if (playerRoot == null || markerRoot == null || markerRoot.isEmpty() || receipt == null || receipt.isEmpty()) return MarkerState.UNAVAILABLE;
		// Markers sit under the player's ForgeData compound, keyed first by markerRoot and then by
		// receipt; missing levels read as empty compounds, which ends in ABSENT.
		CompoundNBT markers = playerRoot.func_74775_l("ForgeData").func_74775_l(markerRoot);
		if (!markers.func_150297_b(receipt, 10)) return MarkerState.ABSENT;
		// A present marker with no expected value counts as MISMATCH, so callers must pass the
		// marker they expect.
		if (expectedMarker == null || expectedMarker.isEmpty()) return MarkerState.MISMATCH;
		return expectedMarker.equals(markers.func_74775_l(receipt)) ? MarkerState.MATCH : MarkerState.MISMATCH;
	}

	static boolean persistedTerminalInstanceMatches(CompoundNBT root, VillageMissionInstance instance) {
		if (root == null || instance == null || !instance.isTerminal()) return false;
		CompoundNBT persisted = findInstance(savedData(root), instance.instanceId);
		// Compares against the enum constant name, e.g. a COMPLETED instance needs State
		// "COMPLETED" on disk.
		return !persisted.isEmpty() && instance.state.name().equals(persisted.func_74779_i("State"));
	}

	private static CompoundNBT savedData(CompoundNBT root) {
		// Accepts both layouts: fields wrapped in a "data" compound, or fields at the root.
		return root.func_150297_b("data", 10) ? root.func_74775_l("data") : root;
	}

	private static CompoundNBT findInstance(CompoundNBT saved, UUID instanceId) {
		// Returns an empty compound instead of null when nothing matches, so callers test
		// isEmpty(); entries without an InstanceId are skipped and the first match wins.
		if (saved == null || instanceId == null) return new CompoundNBT();
		ListNBT instances = saved.func_150295_c("Instances", 10);
		for (int index = 0; index < instances.size(); index++) {
			CompoundNBT candidate = instances.func_150305_b(index);
			if (candidate.func_186855_b("InstanceId") && instanceId.equals(candidate.func_186857_a("InstanceId")))
				return candidate;
		}
		return new CompoundNBT();
	}

	private static File worldDataFile(MinecraftServer server) {
		Path dataFolder = server.func_240776_a_(DATA_FOLDER);
		// Only the world-level data folder is read, the same storage the save methods flush
		// through the overworld.
		return dataFolder.resolve("iceeramen_village_missions.dat").toFile();
	}

	private static File playerDataFile(MinecraftServer server, UUID playerId) {
		// Player files are named by the UUID's string form inside the world's player data folder.
		return server.func_240776_a_(FolderName.field_237247_c_).resolve(playerId.toString() + ".dat").toFile();
	}

	private static CompoundNBT read(File file) throws Exception {
		return CompressedStreamTools.func_244263_a(file);
	}
}
