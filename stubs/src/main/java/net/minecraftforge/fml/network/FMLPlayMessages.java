// Stand-in for Forge (host, not rebuilt): net.minecraftforge.fml.network.FMLPlayMessages, only the members the mod calls.
package net.minecraftforge.fml.network;

import net.minecraft.network.PacketBuffer;

public class FMLPlayMessages {
	// The spawn message of a modded entity: its type id and the extra data it wrote.
	public static class SpawnEntity {
		private final int typeId;
		private final PacketBuffer buf;

		public SpawnEntity(int typeId, PacketBuffer buf) {
			this.typeId = typeId;
			this.buf = buf;
		}

		public int getTypeId() {
			return typeId;
		}

		public PacketBuffer getAdditionalData() {
			return buf;
		}
	}
}
