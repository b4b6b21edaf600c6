// Stand-in for Forge (host, not rebuilt): net.minecraftforge.fml.common.registry.IEntityAdditionalSpawnData, only the members the mod calls.
package net.minecraftforge.fml.common.registry;

import net.minecraft.network.PacketBuffer;

public interface IEntityAdditionalSpawnData {
	void writeSpawnData(PacketBuffer buffer);

	void readSpawnData(PacketBuffer additionalData);
}
