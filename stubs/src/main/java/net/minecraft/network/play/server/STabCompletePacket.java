// Stand-in for Minecraft (host, not rebuilt): net.minecraft.network.play.server.STabCompletePacket, only the members the mod calls.
package net.minecraft.network.play.server;

import com.mojang.brigadier.suggestion.Suggestions;
import net.minecraft.network.IPacket;

/** Command suggestions answering a request. */
public class STabCompletePacket implements IPacket<Object> {
	private final int transactionId;
	private final Suggestions suggestions;

	public STabCompletePacket(int transactionId, Suggestions suggestions) { this.transactionId = transactionId; this.suggestions = suggestions; }

	@Override public String toString() { return "STabCompletePacket[" + transactionId + "]"; }
}
