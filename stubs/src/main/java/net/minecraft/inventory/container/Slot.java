// Stand-in for Minecraft (host, not rebuilt): net.minecraft.inventory.container.Slot, only the members the mod calls.
package net.minecraft.inventory.container;

import net.minecraft.inventory.IInventory;
import net.minecraft.item.ItemStack;

/**
 * A view of one inventory index that reads and writes that inventory and marks it changed on a
 * set.
 */
public class Slot {
	public final IInventory field_75224_c;
	private final int slotIndex;
	public int field_75222_d;
	public final int field_75223_e, field_75221_f;

	public Slot(IInventory inventory, int index, int x, int y) { this.field_75224_c = inventory; this.slotIndex = index; this.field_75223_e = x; this.field_75221_f = y; }
	public boolean func_75214_a(ItemStack stack) { return true; }
	public ItemStack func_75211_c() { return field_75224_c.func_70301_a(slotIndex); }
	public boolean func_75216_d() { return !func_75211_c().func_190926_b(); }
	public void func_75215_d(ItemStack stack) { field_75224_c.func_70299_a(slotIndex, stack); func_75218_e(); }
	public void func_75218_e() { field_75224_c.func_70296_d(); }
	public int func_75219_a() { return field_75224_c.func_70297_j_(); }
	public int func_178170_b(ItemStack stack) { return func_75219_a(); }

	public ItemStack func_190901_a(net.minecraft.entity.player.PlayerEntity player, ItemStack stack) { func_75218_e(); return stack; }
}
