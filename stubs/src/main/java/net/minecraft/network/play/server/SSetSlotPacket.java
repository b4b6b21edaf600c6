// Stand-in for Minecraft (host, not rebuilt): net.minecraft.network.play.server.SSetSlotPacket, only the members the mod calls.
package net.minecraft.network.play.server;

import net.minecraft.item.ItemStack;
import net.minecraft.network.IPacket;

/** An item in a window slot (-1/-1: the carried item). */
public class SSetSlotPacket implements IPacket<Object> {
	private final int windowId, slot;
	private final ItemStack item;

	public SSetSlotPacket(int windowId, int slot, ItemStack item) { this.windowId = windowId; this.slot = slot; this.item = item.func_77946_l(); }

	@Override public String toString() { return "SSetSlotPacket[" + windowId + ":" + slot + " " + item + "]"; }
}
