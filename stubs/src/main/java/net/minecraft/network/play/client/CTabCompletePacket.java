// Stand-in for Minecraft (host, not rebuilt): net.minecraft.network.play.client.CTabCompletePacket, only the members the mod calls.
package net.minecraft.network.play.client;

import net.minecraft.network.IPacket;

/** A request for command suggestions. */
public class CTabCompletePacket implements IPacket<Object> {
	private final int transactionId;
	private final String command;

	public CTabCompletePacket(int transactionId, String command) { this.transactionId = transactionId; this.command = command; }

	public int func_197709_a() { return transactionId; }
	public String func_197707_b() { return command; }
}
