// Stand-in for Forge (host, not rebuilt): net.minecraftforge.fml.network.NetworkHooks, only the members the mod calls.
package net.minecraftforge.fml.network;

import net.minecraft.entity.Entity;
import net.minecraft.network.IPacket;

public class NetworkHooks {
	// No client connection exists in the stand-in, so there is no spawn packet to build.
	public static IPacket<?> getEntitySpawningPacket(Entity entity) {
		return null;
	}
}
