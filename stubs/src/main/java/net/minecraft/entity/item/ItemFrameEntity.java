// Stand-in for Minecraft (host, not rebuilt): net.minecraft.entity.item.ItemFrameEntity, only the members the mod calls.
package net.minecraft.entity.item;

import net.minecraft.entity.EntityType;
import net.minecraft.item.ItemStack;
import net.minecraft.world.World;

public class ItemFrameEntity extends HangingEntity {
	private ItemStack item = ItemStack.field_190927_a;
	private int rotation;

	public ItemFrameEntity(EntityType<? extends ItemFrameEntity> type, World world) { super(type, world); }
	public ItemStack func_82335_i() { return item; }
	/**
	 * The update flag is ignored here; the host uses it to refresh nearby comparators.
	 */
	public void func_174864_a(ItemStack stack, boolean update) { this.item = stack.func_190926_b() ? ItemStack.field_190927_a : stack.func_77946_l(); if (!this.item.func_190926_b()) this.item.func_190920_e(1); }
}
