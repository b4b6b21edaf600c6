// Stand-in for Minecraft (host, not rebuilt): net.minecraft.network.datasync.DataSerializers, only the members the mod calls.
package net.minecraft.network.datasync;

import java.util.Optional;
import java.util.UUID;
import net.minecraft.nbt.CompoundNBT;

public class DataSerializers {
	/**
	 * Each serializer here is an empty marker that encodes nothing, unlike Minecraft's.
	 */
	public static final IDataSerializer<Byte> field_187191_a = new IDataSerializer<Byte>() {};
	public static final IDataSerializer<Integer> field_187192_b = new IDataSerializer<Integer>() {};
	public static final IDataSerializer<Float> field_187193_c = new IDataSerializer<Float>() {};
	public static final IDataSerializer<String> field_187194_d = new IDataSerializer<String>() {};
	public static final IDataSerializer<Boolean> field_187198_h = new IDataSerializer<Boolean>() {};
	public static final IDataSerializer<Optional<UUID>> field_187203_m = new IDataSerializer<Optional<UUID>>() {};
	public static final IDataSerializer<CompoundNBT> field_192734_n = new IDataSerializer<CompoundNBT>() {};
}
