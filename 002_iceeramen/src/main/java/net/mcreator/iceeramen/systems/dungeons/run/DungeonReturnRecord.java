/*
 * Holds one player's return point and run bookkeeping and moves it to and from a compound tag
 * stored under KEY in the player's persistent data. capture snapshots the live player in phase
 * OUTBOUND, write stores the record, read and fromNbt rebuild it, and clear removes it. Position,
 * rotation and ids are final, while phase, attempts and lastAttempt can change and need another
 * write to persist.
 */
package net.mcreator.iceeramen.systems.dungeons.run;

import javax.annotation.Nullable;

import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.RegistryKey;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.registry.Registry;
import net.minecraft.world.World;

/**
 * Return point for instanced dungeons: the snapshot of the real-world position is kept in the player's
 * persistent NBT, so it survives a disconnect while inside the instance. Plain fields only (dimension id
 * string + coordinates); an unparsable dimension id falls back to the overworld.
 */
public final class DungeonReturnRecord {

	/**
	 * read, write and clear all work on the compound stored under this one key.
	 */
	public static final String KEY = "iceeramen_dungeon_return";

	public enum Phase { OUTBOUND, INSIDE, RETURNING }

	public final String dimension;
	public final double x;
	public final double y;
	public final double z;
	public final float yaw;
	public final float pitch;
	public final String instanceId;
	public final String runToken;
	public final String dungeonId;
	/**
	 * Unlike the snapshot fields, phase, attempts and lastAttempt are mutable; changes stay in
	 * this object until write is called again.
	 */
	public Phase phase;
	public int attempts;
	public long lastAttempt;

	public DungeonReturnRecord(String dimension, double x, double y, double z, float yaw, float pitch,
			String instanceId, String runToken, String dungeonId, Phase phase) {
		// Null or empty strings are normalized here so toNbt never writes null; a null phase
		// becomes RETURNING.
		this.dimension = dimension == null || dimension.isEmpty() ? "minecraft:overworld" : dimension;
		this.x = x;
		this.y = y;
		this.z = z;
		this.yaw = yaw;
		this.pitch = pitch;
		this.instanceId = instanceId == null ? "" : instanceId;
		this.runToken = runToken == null ? "" : runToken;
		this.dungeonId = dungeonId == null ? "" : dungeonId;
		this.phase = phase == null ? Phase.RETURNING : phase;
	}

	public static DungeonReturnRecord capture(ServerPlayerEntity player, String instanceId, String runToken, String dungeonId) {
		// Records the player's current dimension id, coordinates, yaw and pitch, starting in
		// OUTBOUND.
		return new DungeonReturnRecord(player.field_70170_p.func_234923_W_().func_240901_a_().toString(),
				player.func_226277_ct_(), player.func_226278_cu_(), player.func_226281_cx_(), player.field_70177_z,
				player.field_70125_A, instanceId, runToken, dungeonId, Phase.OUTBOUND);
	}

	public RegistryKey<World> dimensionKey() {
		ResourceLocation id = ResourceLocation.func_208304_a(dimension);
		// When func_208304_a gives null for the stored string, World.field_234918_g_ is used
		// instead.
		return id == null ? World.field_234918_g_ : RegistryKey.func_240903_a_(Registry.field_239699_ae_, id);
	}

	public Vector3d position() {
		return new Vector3d(x, y, z);
	}

	public CompoundNBT toNbt() {
		CompoundNBT nbt = new CompoundNBT();
		nbt.func_74778_a("dimension", dimension);
		nbt.func_74780_a("x", x);
		nbt.func_74780_a("y", y);
		nbt.func_74780_a("z", z);
		nbt.func_74776_a("yaw", yaw);
		nbt.func_74776_a("pitch", pitch);
		nbt.func_74778_a("instance", instanceId);
		nbt.func_74778_a("run", runToken);
		nbt.func_74778_a("dungeon", dungeonId);
		nbt.func_74778_a("phase", phase.name());
		nbt.func_74768_a("attempts", attempts);
		nbt.func_74772_a("last_attempt", lastAttempt);
		return nbt;
	}

	@Nullable
	public static DungeonReturnRecord fromNbt(@Nullable CompoundNBT nbt) {
		// A record needs x, y and z of the checked type; if any one is absent the tag counts as no
		// record and null is returned.
		if (nbt == null || !nbt.func_150297_b("x", 99) || !nbt.func_150297_b("y", 99) || !nbt.func_150297_b("z", 99)) {
			return null;
		}
		Phase phase;
		try {
			// A phase name that valueOf does not recognise, such as a blank string, falls back to
			// RETURNING.
			phase = Phase.valueOf(nbt.func_74779_i("phase"));
		} catch (IllegalArgumentException e) {
			phase = Phase.RETURNING;
		}
		DungeonReturnRecord record = new DungeonReturnRecord(nbt.func_74779_i("dimension"),
				nbt.func_74769_h("x"), nbt.func_74769_h("y"), nbt.func_74769_h("z"),
				nbt.func_74760_g("yaw"), nbt.func_74760_g("pitch"),
				nbt.func_74779_i("instance"), nbt.func_74779_i("run"), nbt.func_74779_i("dungeon"), phase);
		// attempts and lastAttempt are not constructor parameters, so they are restored after
		// construction.
		record.attempts = nbt.func_74762_e("attempts");
		record.lastAttempt = nbt.func_74763_f("last_attempt");
		return record;
	}

	@Nullable
	public static DungeonReturnRecord read(@Nullable PlayerEntity player) {
		// The key must hold a tag of the expected type; a missing or differently typed entry gives
		// null.
		if (player == null || !player.getPersistentData().func_150297_b(KEY, 10)) {
			return null;
		}
		return fromNbt(player.getPersistentData().func_74775_l(KEY));
	}

	public void write(PlayerEntity player) {
		// Overwrites any earlier record under KEY.
		player.getPersistentData().func_218657_a(KEY, toNbt());
	}

	public static void clear(PlayerEntity player) {
		player.getPersistentData().func_82580_o(KEY);
	}
}
