// Stand-in for Minecraft (host, not rebuilt): net.minecraft.item.crafting.IRecipe, only the members the mod calls.
package net.minecraft.item.crafting;

import net.minecraft.inventory.IInventory;
import net.minecraft.item.ItemStack;
import net.minecraft.util.NonNullList;
import net.minecraft.util.ResourceLocation;
import net.minecraft.world.World;

public interface IRecipe<C extends IInventory> {
	boolean func_77569_a(C inventory, World world);
	ItemStack func_77572_b(C inventory);
	boolean func_194133_a(int width, int height);
	ItemStack func_77571_b();
	default NonNullList<ItemStack> func_179532_b(C inventory) {
		NonNullList<ItemStack> list = NonNullList.func_191197_a(inventory.func_70302_i_(), ItemStack.field_190927_a);
		// Only the item's fixed container item is used here, whereas Forge asks the stack, so a
		// remainder there may depend on the stack.
		for (int i = 0; i < list.size(); i++) { ItemStack s = inventory.func_70301_a(i); if (s.func_77973_b().func_77668_q() != null) list.set(i, new ItemStack(s.func_77973_b().func_77668_q())); }
		return list;
	}
	default boolean func_192399_d() { return false; }
	ResourceLocation func_199560_c();
	IRecipeSerializer<?> func_199559_b();
	IRecipeType<?> func_222127_g();
}
