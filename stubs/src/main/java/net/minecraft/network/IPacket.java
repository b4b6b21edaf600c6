// Stand-in for Minecraft (host, not rebuilt): net.minecraft.network.IPacket, only the members the mod calls.
package net.minecraft.network;

/** A packet for a handler of type T. */
public interface IPacket<T> {
}
