// Stand-in for Minecraft (host, not rebuilt): net.minecraft.network.play.server.SEntityMetadataPacket, only the members the mod calls.
package net.minecraft.network.play.server;

import net.minecraft.network.IPacket;
import net.minecraft.network.datasync.EntityDataManager;

/** An entity's data parameters. */
public class SEntityMetadataPacket implements IPacket<Object> {
	private final int entityId;

	public SEntityMetadataPacket(int entityId, EntityDataManager data, boolean sendAll) { this.entityId = entityId; }

	@Override public String toString() { return "SEntityMetadataPacket[" + entityId + "]"; }
}
