// Stand-in for Minecraft (host, not rebuilt): net.minecraft.network.play.client.CEditBookPacket, only the members the mod calls.
package net.minecraft.network.play.client;

import net.minecraft.item.ItemStack;
import net.minecraft.network.IPacket;

/** A book edited (and maybe signed) in an inventory slot. */
public class CEditBookPacket implements IPacket<Object> {
	private final ItemStack stack;
	private final boolean updateAll;
	private final int slot;

	public CEditBookPacket(ItemStack stack, boolean updateAll, int slot) { this.stack = stack.func_77946_l(); this.updateAll = updateAll; this.slot = slot; }

	public ItemStack func_210346_a() { return stack; }
	public boolean func_210345_b() { return updateAll; }
	public int func_244708_d() { return slot; }
}
