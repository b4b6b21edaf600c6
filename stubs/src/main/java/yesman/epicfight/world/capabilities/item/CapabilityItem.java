// Stand-in for the Epic Fight mod (host, not rebuilt): yesman.epicfight.world.capabilities.item.CapabilityItem, only the members the mod calls.
package yesman.epicfight.world.capabilities.item;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import net.minecraft.entity.ai.attributes.Attribute;
import net.minecraft.entity.ai.attributes.AttributeModifier;
import net.minecraft.inventory.EquipmentSlotType;

import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/** An item's combat capability; the stand-in's carry no attribute modifiers. */
public class CapabilityItem {
	public static final CapabilityItem EMPTY = new CapabilityItem();

	public boolean isEmpty() { return this == EMPTY; }

	public Multimap<Attribute, AttributeModifier> getAttributeModifiers(EquipmentSlotType slot, LivingEntityPatch<?> entitypatch) {
		return HashMultimap.create();
	}
}
