// Stand-in for Minecraft (host, not rebuilt): net.minecraft.inventory.Inventory, only the members the mod calls.
package net.minecraft.inventory;

import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.item.ItemStack;
import net.minecraft.util.NonNullList;

/**
 * A fixed-size array of stacks, all empty at first, with a change count.
 */
public class Inventory implements IInventory {
	private final ItemStack[] items;
	private int changes;

	public Inventory(int size) { items = new ItemStack[size]; java.util.Arrays.fill(items, ItemStack.field_190927_a); }
	public int func_70302_i_() { return items.length; }
	public boolean func_191420_l() { for (ItemStack s : items) if (!s.func_190926_b()) return false; return true; }
	public ItemStack func_70301_a(int index) { return index >= 0 && index < items.length ? items[index] : ItemStack.field_190927_a; }
	public ItemStack func_70298_a(int index, int count) { ItemStack s = func_70301_a(index); if (s.func_190926_b() || count <= 0) return ItemStack.field_190927_a; ItemStack part = s.func_77979_a(count); func_70296_d(); return part; }
	public ItemStack func_70304_b(int index) { ItemStack s = func_70301_a(index); if (index >= 0 && index < items.length) items[index] = ItemStack.field_190927_a; return s; }
	/**
	 * Unlike the host, does not cut a stack above the 64 limit.
	 */
	public void func_70299_a(int index, ItemStack stack) { items[index] = stack; func_70296_d(); }
	public void func_70296_d() { changes++; }
	public boolean func_70300_a(PlayerEntity player) { return true; }
	public void func_174888_l() { java.util.Arrays.fill(items, ItemStack.field_190927_a); func_70296_d(); }
}
