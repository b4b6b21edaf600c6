// Stand-in for Minecraft (host, not rebuilt): net.minecraft.network.datasync.DataParameter, only the members the mod calls.
package net.minecraft.network.datasync;

public class DataParameter<T> {
	private final int id;
	private final IDataSerializer<T> serializer;
	public DataParameter(int id, IDataSerializer<T> serializer) { this.id = id; this.serializer = serializer; }
}
