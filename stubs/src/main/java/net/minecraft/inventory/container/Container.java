// Stand-in for Minecraft (host, not rebuilt): net.minecraft.inventory.container.Container, only the members the mod calls.
package net.minecraft.inventory.container;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.item.ItemStack;

/**
 * Slots are kept in the order added, each given its list index; syncing changes does nothing here.
 */
public abstract class Container {
	public final List<Slot> field_75151_b = new ArrayList<>();
	public int field_75152_c;

	protected Container(ContainerType<?> type, int id) { this.field_75152_c = id; }
	protected Slot func_75146_a(Slot slot) { slot.field_75222_d = field_75151_b.size(); field_75151_b.add(slot); return slot; }
	public Slot func_75139_a(int index) { return field_75151_b.get(index); }
	public void func_75142_b() {}
	public abstract boolean func_75145_c(PlayerEntity player);

	public static boolean func_195929_a(ItemStack a, ItemStack b) { return a.func_77973_b() == b.func_77973_b() && ItemStack.func_77970_a(a, b); }
	public void func_75130_a(net.minecraft.inventory.IInventory inventory) { func_75142_b(); }
}
