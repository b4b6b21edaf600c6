// Stand-in for Minecraft (host, not rebuilt): net.minecraft.entity.player.PlayerInventory, only the members the mod calls.
package net.minecraft.entity.player;

import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import net.minecraft.inventory.IInventory;
import net.minecraft.item.ItemStack;
import net.minecraft.util.NonNullList;

/**
 * Holds 36 main, 4 armour and 1 offhand slots as indexes 0 to 40, plus a cursor stack.
 */
public class PlayerInventory implements IInventory {
	public final NonNullList<ItemStack> field_70462_a = NonNullList.func_191197_a(36, ItemStack.field_190927_a);
	public final NonNullList<ItemStack> field_70460_b = NonNullList.func_191197_a(4, ItemStack.field_190927_a);
	public final NonNullList<ItemStack> field_184439_c = NonNullList.func_191197_a(1, ItemStack.field_190927_a);
	private final List<NonNullList<ItemStack>> compartments = Arrays.asList(field_70462_a, field_70460_b, field_184439_c);
	public int field_70461_c;
	public final PlayerEntity field_70458_d;
	private ItemStack carried = ItemStack.field_190927_a;
	private int changes;

	public PlayerInventory(PlayerEntity player) { this.field_70458_d = player; }

	public ItemStack func_70448_g() { return field_70461_c >= 0 && field_70461_c < 9 ? field_70462_a.get(field_70461_c) : ItemStack.field_190927_a; }
	public ItemStack func_70445_o() { return carried; }
	public void func_70437_b(ItemStack stack) { this.carried = stack; }
	public int func_70302_i_() { return field_70462_a.size() + field_70460_b.size() + field_184439_c.size(); }
	public boolean func_191420_l() {
		for (List<ItemStack> list : compartments) for (ItemStack s : list) if (!s.func_190926_b()) return false;
		return true;
	}
	public ItemStack func_70301_a(int index) {
		for (List<ItemStack> list : compartments) { if (index < list.size()) return list.get(index); index -= list.size(); }
		return ItemStack.field_190927_a;
	}
	public void func_70299_a(int index, ItemStack stack) {
		for (List<ItemStack> list : compartments) { if (index < list.size()) { list.set(index, stack); return; } index -= list.size(); }
	}
	public ItemStack func_70298_a(int index, int count) {
		ItemStack s = func_70301_a(index);
		if (s.func_190926_b() || count <= 0) return ItemStack.field_190927_a;
		ItemStack part = s.func_77979_a(count);
		if (s.func_190926_b()) func_70299_a(index, ItemStack.field_190927_a);
		return part;
	}
	public ItemStack func_70304_b(int index) { ItemStack s = func_70301_a(index); func_70299_a(index, ItemStack.field_190927_a); return s; }
	public int func_70447_i() { for (int i = 0; i < field_70462_a.size(); i++) if (field_70462_a.get(i).func_190926_b()) return i; return -1; }
	/**
	 * Merges into main slots in order only; the host first tries the held slot and the offhand,
	 * has a creative case, and returns true if any part was stored.
	 */
	public boolean func_70441_a(ItemStack stack) {
		if (stack.func_190926_b()) return false;
		for (int i = 0; i < field_70462_a.size() && !stack.func_190926_b(); i++) {
			ItemStack s = field_70462_a.get(i);
			if (!s.func_190926_b() && ItemStack.func_179545_c(s, stack) && ItemStack.func_77970_a(s, stack) && s.func_190916_E() < s.func_77976_d()) {
				int n = Math.min(stack.func_190916_E(), s.func_77976_d() - s.func_190916_E());
				s.func_190917_f(n); stack.func_190918_g(n);
			}
		}
		if (stack.func_190926_b()) return true;
		int free = func_70447_i();
		if (free < 0) return false;
		field_70462_a.set(free, stack.func_77946_l());
		stack.func_190920_e(0);
		return true;
	}
	public void func_184437_d(ItemStack stack) {
		for (List<ItemStack> list : compartments) for (int i = 0; i < list.size(); i++) if (list.get(i) == stack) { list.set(i, ItemStack.field_190927_a); return; }
	}
	public boolean func_70431_c(ItemStack stack) {
		for (List<ItemStack> list : compartments) for (ItemStack s : list) if (!s.func_190926_b() && s.func_77969_a(stack)) return true;
		return false;
	}
	public int func_213901_a(net.minecraft.item.Item item) {
		int n = 0;
		for (int i = 0; i < func_70302_i_(); i++) { ItemStack s = func_70301_a(i); if (s.func_77973_b() == item) n += s.func_190916_E(); }
		return n;
	}
	/**
	 * Ignores the crafting inventory and the cursor stack, which the host also takes from.
	 */
	public int func_234564_a_(Predicate<ItemStack> filter, int max, IInventory craftingInventory) {
		int removed = 0;
		for (int i = 0; i < func_70302_i_(); i++) {
			ItemStack s = func_70301_a(i);
			if (s.func_190926_b() || !filter.test(s)) continue;
			int n = max < 0 ? s.func_190916_E() : Math.min(max - removed, s.func_190916_E());
			removed += n;
			if (max != 0) { s.func_190918_g(n); if (s.func_190926_b()) func_70299_a(i, ItemStack.field_190927_a); }
			if (max > 0 && removed >= max) break;
		}
		return removed;
	}
	public void func_70296_d() { changes++; }
	/**
	 * Always true here; the host refuses a removed player or one more than 8 blocks away.
	 */
	public boolean func_70300_a(PlayerEntity player) { return true; }
	public void func_174888_l() { for (List<ItemStack> list : compartments) for (int i = 0; i < list.size(); i++) list.set(i, ItemStack.field_190927_a); }

	public static boolean func_184435_e(int slot) { return slot >= 0 && slot < 9; }
}
