package net.mcreator.iceeramen.systems.bosses;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraft.world.storage.WorldSavedData;

/** Overworld-owned administrative authority records for Kurama world actors. */
public final class KuramaCommandSpawnData extends WorldSavedData {
	private static final String DATA_NAME = "iceeramen_kurama_command_spawns";
	private final Set<UUID> authorizedEntities = new HashSet<>();

	public KuramaCommandSpawnData() {
		super(DATA_NAME);
	}

	/**
	 * This constructor takes a name for storage code that builds by name, and discards it because
	 * DATA_NAME is fixed.
	 */
	public KuramaCommandSpawnData(String ignoredName) {
		this();
	}

	@Override
	public void func_76184_a(CompoundNBT nbt) {
		// Clearing first makes a reload replace the set rather than merge into it, and entries
		// without a readable Id are skipped silently.
		authorizedEntities.clear();
		ListNBT list = nbt.func_150295_c("Entities", 10);
		for (int index = 0; index < list.size(); index++) {
			CompoundNBT entry = list.func_150305_b(index);
			if (entry.func_186855_b("Id"))
				authorizedEntities.add(entry.func_186857_a("Id"));
		}
	}

	@Override
	public CompoundNBT func_189551_b(CompoundNBT nbt) {
		ListNBT list = new ListNBT();
		for (UUID id : authorizedEntities) {
			CompoundNBT entry = new CompoundNBT();
			entry.func_186854_a("Id", id);
			list.add(entry);
		}
		nbt.func_218657_a("Entities", list);
		return nbt;
	}

	public boolean isAuthorized(UUID entityId) {
		return entityId != null && authorizedEntities.contains(entityId);
	}

	public void authorize(UUID entityId) {
		// Set.add returns false for an id already present, so authorizing it again flags nothing
		// for saving; revoke works the same way with remove.
		if (entityId != null && authorizedEntities.add(entityId))
			func_76185_a();
	}

	public void revoke(UUID entityId) {
		if (entityId != null && authorizedEntities.remove(entityId))
			func_76185_a();
	}

	public static KuramaCommandSpawnData get(ServerWorld world) {
		if (world == null || world.func_73046_m() == null)
			throw new IllegalArgumentException("Kurama command authorization requires a server world.");
		MinecraftServer server = world.func_73046_m();
		// The record is always read from the overworld, so every dimension shares one set.
		ServerWorld overworld = server.func_71218_a(World.field_234918_g_);
		if (overworld == null)
			throw new IllegalStateException("Kurama command authorization requires the overworld.");
		return overworld.func_217481_x().func_215752_a(KuramaCommandSpawnData::new, DATA_NAME);
	}
}
