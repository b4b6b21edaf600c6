/*
 * Raises a legendary weapon's main-hand attack damage according to its tier. For stacks that
 * LegendaryWeaponRegistry recognizes, the handler finds the item's original base damage modifier
 * and asks calculateTierDamageBonus for the extra amount. It adds that amount as a second additive
 * modifier, so the total equals base damage times the progression multiplier.
 */
package net.mcreator.iceeramen.systems.weapons;

import java.util.Collection;
import java.util.UUID;

import net.minecraft.entity.ai.attributes.AttributeModifier;
import net.minecraft.entity.ai.attributes.Attributes;
import net.minecraft.inventory.EquipmentSlotType;
import net.minecraft.item.ItemStack;
import net.minecraftforge.event.ItemAttributeModifierEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class LegendaryWeaponCombatEvents {
	/**
	 * Compared with each original attack-damage modifier's id to find the weapon's base damage.
	 */
	private static final UUID BASE_ATTACK_DAMAGE_MODIFIER_ID =
			UUID.fromString("cb3f55d3-645c-4f38-a497-9c13a33db5cf");
	private static final UUID TIER_DAMAGE_MODIFIER_ID =
			UUID.fromString("7ad2a569-f6dc-4c80-a894-d178133446c8");

	private LegendaryWeaponCombatEvents() {
	}

	@SubscribeEvent
	public static void onItemAttributeModifiers(ItemAttributeModifierEvent event) {
		if (event == null || event.getSlotType() != EquipmentSlotType.MAINHAND) {
			return;
		}
		ItemStack stack = event.getItemStack();
		if (LegendaryWeaponRegistry.findCombatIdentity(stack) == null) {
			return;
		}
		AttributeModifier baseDamage = findBaseWeaponDamage(event);
		if (baseDamage == null) {
			return;
		}
		// Nothing is added unless the bonus is positive, so multipliers at or below 1 leave damage
		// unchanged.
		double bonus = calculateTierDamageBonus(baseDamage.func_111164_d(), stack);
		if (bonus <= 0.0) {
			return;
		}
		event.addModifier(
				Attributes.field_233823_f_,
				new AttributeModifier(
						TIER_DAMAGE_MODIFIER_ID,
						"IceeRamen legendary weapon tier damage",
						bonus,
						AttributeModifier.Operation.ADDITION));
	}

	/**
	 * Extra damage is base × (multiplier − 1): a base of 7 with multiplier 1.5 gives 3.5, and 7 +
	 * 3.5 = 10.5 = 7 × 1.5. A non-positive base or an unrecognized weapon gives 0.
	 */
	public static double calculateTierDamageBonus(double baseWeaponDamage, ItemStack stack) {
		if (baseWeaponDamage <= 0.0 || LegendaryWeaponRegistry.findCombatIdentity(stack) == null) {
			return 0.0;
		}
		return baseWeaponDamage
				* (LegendaryWeaponProgression.getCombatDamageMultiplier(stack) - 1.0);
	}

	/**
	 * Reads the original modifiers, not the event's current ones, and returns the first additive
	 * one with the base id, or null.
	 */
	private static AttributeModifier findBaseWeaponDamage(ItemAttributeModifierEvent event) {
		Collection<AttributeModifier> modifiers = event.getOriginalModifiers().get(Attributes.field_233823_f_);
		for (AttributeModifier modifier : modifiers) {
			if (modifier != null
					&& BASE_ATTACK_DAMAGE_MODIFIER_ID.equals(modifier.func_111167_a())
					&& modifier.func_220375_c() == AttributeModifier.Operation.ADDITION) {
				return modifier;
			}
		}
		return null;
	}
}
