// Stand-in for Minecraft (host, not rebuilt): net.minecraft.item.ArmorItem, only the members the mod calls.
package net.minecraft.item;

import net.minecraft.inventory.EquipmentSlotType;

/**
 * An armour item whose durability, defence, toughness and repair ingredient come from its material
 * for its slot.
 */
public class ArmorItem extends Item {
	protected final EquipmentSlotType field_77881_a;
	protected final int field_77879_b;
	protected final float field_234655_c_;
	protected final IArmorMaterial field_200882_e;

	public ArmorItem(IArmorMaterial material, EquipmentSlotType slot, Properties properties) {
		super(properties.func_200915_b(material.func_200896_a(slot)));
		this.field_200882_e = material;
		this.field_77881_a = slot;
		this.field_77879_b = material.func_200902_b(slot);
		this.field_234655_c_ = material.func_200901_e();
	}
	public EquipmentSlotType func_185083_B_() { return field_77881_a; }
	public IArmorMaterial func_200880_d() { return field_200882_e; }
	@Override public int func_77619_b() { return field_200882_e.func_200900_a(); }
	@Override public boolean func_82789_a(ItemStack toRepair, ItemStack repair) { return field_200882_e.func_200898_c().test(repair); }
}
