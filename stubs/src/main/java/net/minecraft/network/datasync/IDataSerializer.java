// Stand-in for Minecraft (host, not rebuilt): net.minecraft.network.datasync.IDataSerializer, only the members the mod calls.
package net.minecraft.network.datasync;

public interface IDataSerializer<T> {
}
