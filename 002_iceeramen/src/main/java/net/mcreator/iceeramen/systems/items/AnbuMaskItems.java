/*
 * Registers one AnbuMaskItem per variant from 1 to VARIANT_COUNT and exposes the nine registered
 * items through @ObjectHolder fields, which stay null until Forge injects them. The static isMask
 * helpers recognise any variant by type.
 */
package net.mcreator.iceeramen.systems.items;

import net.mcreator.iceeramen.IceeramenModElements;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraftforge.registries.ObjectHolder;

@IceeramenModElements.ModElement.Tag
public final class AnbuMaskItems extends IceeramenModElements.ModElement {
	/**
	 * The loop registers anbu_mask_1 up to anbu_mask_VARIANT_COUNT, and the holder fields below
	 * cover only 1 through 9.
	 */
	public static final int VARIANT_COUNT = 9;

	@ObjectHolder("iceeramen:anbu_mask_1")
	public static final Item ANBU_MASK_1 = null;
	@ObjectHolder("iceeramen:anbu_mask_2")
	public static final Item ANBU_MASK_2 = null;
	@ObjectHolder("iceeramen:anbu_mask_3")
	public static final Item ANBU_MASK_3 = null;
	@ObjectHolder("iceeramen:anbu_mask_4")
	public static final Item ANBU_MASK_4 = null;
	@ObjectHolder("iceeramen:anbu_mask_5")
	public static final Item ANBU_MASK_5 = null;
	@ObjectHolder("iceeramen:anbu_mask_6")
	public static final Item ANBU_MASK_6 = null;
	@ObjectHolder("iceeramen:anbu_mask_7")
	public static final Item ANBU_MASK_7 = null;
	@ObjectHolder("iceeramen:anbu_mask_8")
	public static final Item ANBU_MASK_8 = null;
	@ObjectHolder("iceeramen:anbu_mask_9")
	public static final Item ANBU_MASK_9 = null;

	public AnbuMaskItems(IceeramenModElements elements) {
		super(elements, 9920);
	}

	@Override
	public void initElements() {
		for (int variant = 1; variant <= VARIANT_COUNT; variant++) {
			// A fresh effectively-final copy is needed because a lambda cannot capture the
			// changing loop variable.
			final int maskVariant = variant;
			elements.items.add(() -> new AnbuMaskItem(maskVariant));
		}
	}

	public static boolean isMask(ItemStack stack) {
		// Null stacks and stacks for which func_190926_b() is true are rejected before the item
		// check.
		return stack != null && !stack.func_190926_b() && isMask(stack.func_77973_b());
	}

	public static boolean isMask(Item item) {
		// instanceof accepts every variant and gives false for a null item.
		return item instanceof AnbuMaskItem;
	}
}
