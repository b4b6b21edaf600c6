// Stand-in for Minecraft (host, not rebuilt): net.minecraft.network.NetworkManager, only the members the mod calls.
package net.minecraft.network;

public class NetworkManager {
}
