// Stand-in for Minecraft (host, not rebuilt): net.minecraft.network.play.client.CClickWindowPacket, only the members the mod calls.
package net.minecraft.network.play.client;

import net.minecraft.inventory.container.ClickType;
import net.minecraft.item.ItemStack;
import net.minecraft.network.IPacket;

/** A click in a container window. */
public class CClickWindowPacket implements IPacket<Object> {
	private final int windowId, slotId, packedClickData;
	private final short actionNumber;
	private final ItemStack clickedItem;
	private final ClickType mode;

	public CClickWindowPacket(int windowId, int slotId, int packedClickData, ClickType mode, ItemStack clickedItem, short actionNumber) {
		this.windowId = windowId; this.slotId = slotId; this.packedClickData = packedClickData; this.mode = mode; this.clickedItem = clickedItem.func_77946_l(); this.actionNumber = actionNumber;
	}

	public int func_149544_d() { return slotId; }
	public int func_149543_e() { return packedClickData; }
	public ItemStack func_149546_g() { return clickedItem; }
	public ClickType func_186993_f() { return mode; }
}
