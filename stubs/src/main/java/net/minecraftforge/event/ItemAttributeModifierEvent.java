// Stand-in for Forge (host, not rebuilt): net.minecraftforge.event.ItemAttributeModifierEvent, only the members the mod calls.
package net.minecraftforge.event;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import net.minecraft.entity.ai.attributes.Attribute;
import net.minecraft.entity.ai.attributes.AttributeModifier;
import net.minecraft.inventory.EquipmentSlotType;
import net.minecraft.item.ItemStack;
import net.minecraftforge.eventbus.api.Event;

public class ItemAttributeModifierEvent extends Event {
	private final ItemStack stack;
	private final EquipmentSlotType slotType;
	private final Multimap<Attribute, AttributeModifier> originalModifiers;
	private final Multimap<Attribute, AttributeModifier> modifiers;

	public ItemAttributeModifierEvent(ItemStack stack, EquipmentSlotType slotType, Multimap<Attribute, AttributeModifier> modifiers) {
		this.stack = stack;
		this.slotType = slotType;
		this.originalModifiers = Multimaps.unmodifiableMultimap(modifiers);
		// Copies eagerly into a HashMultimap, so getModifiers loses the passed map's order at
		// once; Forge returns the passed map until the first change.
		this.modifiers = HashMultimap.create(modifiers);
	}

	public Multimap<Attribute, AttributeModifier> getModifiers() {
		return Multimaps.unmodifiableMultimap(modifiers);
	}

	public Multimap<Attribute, AttributeModifier> getOriginalModifiers() {
		return originalModifiers;
	}

	public boolean addModifier(Attribute attribute, AttributeModifier modifier) {
		return modifiers.put(attribute, modifier);
	}

	public EquipmentSlotType getSlotType() {
		return slotType;
	}

	public ItemStack getItemStack() {
		return stack;
	}
}
