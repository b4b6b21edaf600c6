/*
 * Grants legendary weapons extra main-hand attack damage scaled by their progression tier, and
 * switches a flat +1 reach bonus on or off depending on whether an unsealed Hiramekarei form is
 * active. Forge calls onItemAttributeModifiers when an item's modifiers are gathered. It finds the
 * base attack-damage modifier by its fixed id and adds a second modifier worth base × (multiplier
 * − 1). onLivingUpdate runs on living-entity updates and hands off to updateMeleeReach, which adds
 * or removes the reach modifier by its own fixed id.
 */
package net.mcreator.iceeramen.systems.weapons;

import java.util.Collection;
import java.util.UUID;

import net.mcreator.iceeramen.systems.jutsu.ShinobiMeleeCombatPolicy;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.ai.attributes.AttributeModifier;
import net.minecraft.entity.ai.attributes.Attributes;
import net.minecraft.entity.ai.attributes.ModifiableAttributeInstance;
import net.minecraft.inventory.EquipmentSlotType;
import net.minecraft.item.ItemStack;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.event.ItemAttributeModifierEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class LegendaryWeaponCombatEvents {
	/**
	 * Only an ADDITION modifier carrying this id is treated as the weapon's base damage.
	 */
	private static final UUID BASE_ATTACK_DAMAGE_MODIFIER_ID =
			UUID.fromString("cb3f55d3-645c-4f38-a497-9c13a33db5cf");

	/**
	 * A separate fixed id lets the tier bonus sit beside the base modifier instead of replacing
	 * it.
	 */
	private static final UUID TIER_DAMAGE_MODIFIER_ID =
			UUID.fromString("7ad2a569-f6dc-4c80-a894-d178133446c8");

	/**
	 * The same id is used to look up, add and remove the reach bonus, so all three steps act on
	 * one modifier.
	 */
	private static final UUID HIRAMEKAREI_REACH_MODIFIER_ID =
			UUID.fromString("04d24761-605d-4b98-933d-b013cf020b86");

	private LegendaryWeaponCombatEvents() {
	}

	/**
	 * Adds the tier's extra share of the base weapon attack damage as a
	 * separate main-hand modifier. Non-legendary weapons and unrelated
	 * modifiers are untouched.
	 */
	@SubscribeEvent
	public static void onItemAttributeModifiers(ItemAttributeModifierEvent event) {
		// Modifiers for every other slot are left exactly as gathered.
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

		// Example: a base amount of 6 with a tier multiplier of 1.5 gives a bonus of 3, so the
		// main hand totals 9 from these two modifiers.
		double bonus = calculateTierDamageBonus(baseDamage.func_111164_d(), stack);
		// A multiplier of 1 or less yields zero or a negative bonus, and nothing is added, so a
		// tier never lowers damage below base.
		if (bonus <= 0.0D) {
			return;
		}

		event.addModifier(
				Attributes.field_233823_f_,
				new AttributeModifier(
						TIER_DAMAGE_MODIFIER_ID,
						"IceeRamen legendary weapon tier damage",
						bonus,
						AttributeModifier.Operation.ADDITION
				)
		);
	}

	@SubscribeEvent
	public static void onLivingUpdate(LivingEvent.LivingUpdateEvent event) {
		updateMeleeReach(event.getEntityLiving());
	}

	public static void updateMeleeReach(LivingEntity wielder) {
		// Reach is managed only in a server-side world; a missing or client-side world leaves the
		// modifier as it is.
		if (wielder == null || wielder.field_70170_p == null || wielder.field_70170_p.field_72995_K) {
			return;
		}

		ModifiableAttributeInstance reach =
				wielder.func_110148_a(ForgeMod.REACH_DISTANCE.get());
		if (reach == null) {
			return;
		}

		// The bonus requires both the shinobi offensive-effects check and an active unsealed
		// Hiramekarei form; losing either one removes it on the next update.
		boolean active = ShinobiMeleeCombatPolicy.canUseOffensiveEffects(wielder)
				&& HiramekareiReleaseService.hasActiveUnsealedForm(wielder);
		if (!active) {
			reach.func_188479_b(HIRAMEKAREI_REACH_MODIFIER_ID);
		} else if (reach.func_111127_a(HIRAMEKAREI_REACH_MODIFIER_ID) == null) {
			reach.func_233767_b_(new AttributeModifier(
					HIRAMEKAREI_REACH_MODIFIER_ID,
					"IceeRamen unsealed Hiramekarei reach",
					1.0D,
					AttributeModifier.Operation.ADDITION
			));
		}
	}

	/**
	 * Returns only the extra damage above base: base × (multiplier − 1), or 0 for a non-positive
	 * base or a stack with no combat identity. A multiplier below 1 gives a negative result, which
	 * onItemAttributeModifiers discards.
	 */
	public static double calculateTierDamageBonus(
			double baseWeaponDamage,
			ItemStack stack
	) {
		if (baseWeaponDamage <= 0.0D
				|| LegendaryWeaponRegistry.findCombatIdentity(stack) == null) {
			return 0.0D;
		}

		return baseWeaponDamage
				* (LegendaryWeaponProgression.getCombatDamageMultiplier(stack)
				- 1.0D);
	}

	private static AttributeModifier findBaseWeaponDamage(
			ItemAttributeModifierEvent event
	) {
		// Reading the original modifiers means a tier bonus added earlier in this event is never
		// taken for the base. An item with no attack-damage entry gives an empty collection, so
		// the method returns null.
		Collection<AttributeModifier> modifiers =
				event.getOriginalModifiers().get(Attributes.field_233823_f_);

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
