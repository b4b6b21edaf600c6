/*
 * Registers seven remade outfit pieces by queuing suppliers into the shared item list. Each
 * supplier builds its RemadeOutfitArmorItem only when it is invoked. All pieces of one set share a
 * single texture name.
 */
package net.mcreator.iceeramen.systems.items;

import java.util.function.Supplier;

import net.mcreator.iceeramen.IceeramenModElements;
import net.minecraft.inventory.EquipmentSlotType;
import net.minecraft.item.Item;

/** Registers the remade outfit armor pieces. */
@IceeramenModElements.ModElement.Tag
public final class RemadeOutfitArmorItems extends IceeramenModElements.ModElement {
	public RemadeOutfitArmorItems(IceeramenModElements elements) { super(elements, 9923); }

	@Override
	public void initElements() {
		add("sakumo_armor_helmet", EquipmentSlotType.HEAD, "flak_jacket_leaf_sakumo");
		add("sakumo_armor_chestplate", EquipmentSlotType.CHEST, "flak_jacket_leaf_sakumo");
		add("sakumo_armor_leggings", EquipmentSlotType.LEGS, "flak_jacket_leaf_sakumo");
		// The two akatsuki sets have only chest and legs pieces, with no head piece.
		add("akatsuki_cloak", EquipmentSlotType.CHEST, "akatsuki_cloak");
		add("akatsuki_leggings", EquipmentSlotType.LEGS, "akatsuki_cloak");
		add("akatsuki_cloak_white", EquipmentSlotType.CHEST, "akatsuki_cloak_white");
		add("akatsuki_white_leggings", EquipmentSlotType.LEGS, "akatsuki_cloak_white");
	}

	private void add(String id, EquipmentSlotType slot, String texture) {
		// The cast gives the lambda its Supplier<Item> target type. The lambda captures id, slot
		// and texture, so no item exists until the supplier is called.
		elements.items.add((Supplier<Item>)() -> new RemadeOutfitArmorItem(id, slot, texture));
	}
}
