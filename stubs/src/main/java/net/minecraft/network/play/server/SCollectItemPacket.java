// Stand-in for Minecraft (host, not rebuilt): net.minecraft.network.play.server.SCollectItemPacket, only the members the mod calls.
package net.minecraft.network.play.server;

import net.minecraft.network.IPacket;

/** An item picked up by an entity. */
public class SCollectItemPacket implements IPacket<Object> {
	private final int collectedId, collectorId, amount;

	public SCollectItemPacket(int collectedId, int collectorId, int amount) { this.collectedId = collectedId; this.collectorId = collectorId; this.amount = amount; }

	@Override public String toString() { return "SCollectItemPacket[" + collectedId + " by " + collectorId + " x" + amount + "]"; }
}
