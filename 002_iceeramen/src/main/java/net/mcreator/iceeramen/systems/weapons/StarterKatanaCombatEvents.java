/*
 * Checks the item-attribute event for a starter katana in the main hand whose original modifiers
 * hold the base damage and speed ADDITION modifiers under their fixed ids. It then reads the tier
 * bonuses through StarterKatanaProgression and adds each positive one as a further ADDITION
 * modifier under its own fixed id. The calculators and id getters are public so other code can
 * compute the same bonuses or recognize the added modifiers.
 */
package net.mcreator.iceeramen.systems.weapons;

import java.util.Collection;
import java.util.UUID;

import net.minecraft.entity.ai.attributes.Attribute;
import net.minecraft.entity.ai.attributes.AttributeModifier;
import net.minecraft.entity.ai.attributes.Attributes;
import net.minecraft.inventory.EquipmentSlotType;
import net.minecraft.item.ItemStack;
import net.minecraftforge.event.ItemAttributeModifierEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Adds the starter katana's tier progression bonuses to its main-hand attribute modifiers.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class StarterKatanaCombatEvents {
    /**
     * Fixed ids let the base modifiers be found and keep the tier modifiers distinct from them;
     * each tier modifier keeps one id whatever the tier.
     */
    private static final UUID BASE_ATTACK_DAMAGE_MODIFIER_ID =
            UUID.fromString("CB3F55D3-645C-4F38-A497-9C13A33DB5CF");
    private static final UUID BASE_ATTACK_SPEED_MODIFIER_ID =
            UUID.fromString("FA233E1C-4180-4865-B01B-BCCE9785ACA3");
    private static final UUID TIER_ATTACK_DAMAGE_MODIFIER_ID =
            UUID.fromString("1173AD8F-4F0B-4C3C-9E1F-57E188F3BB4A");
    private static final UUID TIER_ATTACK_SPEED_MODIFIER_ID =
            UUID.fromString("7BD94A3C-7263-437E-9A8E-95F7D41EF17B");

    private StarterKatanaCombatEvents() {
    }

    @SubscribeEvent
    public static void onItemAttributeModifiers(ItemAttributeModifierEvent event) {
        // Other slots, such as the off hand, get no bonus.
        if (event == null || event.getSlotType() != EquipmentSlotType.MAINHAND) return;
        ItemStack stack = event.getItemStack();
        // The check reads the original modifiers, so modifiers that other listeners add to this
        // event don't count.
        if (!StarterKatanaProgression.isStarterKatana(stack)
                || findOriginalModifier(event, Attributes.field_233823_f_,
                        BASE_ATTACK_DAMAGE_MODIFIER_ID) == null
                || findOriginalModifier(event, Attributes.field_233825_h_,
                        BASE_ATTACK_SPEED_MODIFIER_ID) == null) {
            return;
        }

        double damageBonus = calculateTierAttackDamageBonus(stack);
        double speedBonus = calculateTierAttackSpeedBonus(stack);
        // Only positive bonuses add a modifier.
        if (damageBonus > 0.0) {
            // For example, a tier with a damage bonus of 2.0 and a speed bonus of 0.0 adds only a
            // flat +2.0 attack damage modifier and skips the speed branch.
            event.addModifier(Attributes.field_233823_f_, new AttributeModifier(
                    TIER_ATTACK_DAMAGE_MODIFIER_ID, "IceeRamen starter katana tier damage",
                    damageBonus, AttributeModifier.Operation.ADDITION));
        }
        if (speedBonus > 0.0) {
            event.addModifier(Attributes.field_233825_h_, new AttributeModifier(
                    TIER_ATTACK_SPEED_MODIFIER_ID, "IceeRamen starter katana tier speed",
                    speedBonus, AttributeModifier.Operation.ADDITION));
        }
    }

    public static double calculateTierAttackDamageBonus(ItemStack stack) {
        // Any other stack yields 0.0, and readState is only called for a starter katana.
        return StarterKatanaProgression.isStarterKatana(stack)
                 ? StarterKatanaProgression.readState(stack).getTier().getAttackDamageBonus() : 0.0;
    }

    public static double calculateTierAttackSpeedBonus(ItemStack stack) {
        return StarterKatanaProgression.isStarterKatana(stack)
                 ? StarterKatanaProgression.readState(stack).getTier().getAttackSpeedBonus() : 0.0;
    }

    public static UUID getTierAttackDamageModifierId() {
        return TIER_ATTACK_DAMAGE_MODIFIER_ID;
    }

    public static UUID getTierAttackSpeedModifierId() {
        return TIER_ATTACK_SPEED_MODIFIER_ID;
    }

    private static AttributeModifier findOriginalModifier(ItemAttributeModifierEvent event,
                                                          Attribute attribute, UUID modifierId) {
        Collection<AttributeModifier> modifiers = event.getOriginalModifiers().get(attribute);
        // A match needs both the id and the ADDITION operation, so a modifier with the right id
        // but another operation is not accepted.
        for (AttributeModifier modifier : modifiers) {
            if (modifier != null && modifierId.equals(modifier.func_111167_a())
                    && modifier.func_220375_c() == AttributeModifier.Operation.ADDITION) {
                return modifier;
            }
        }
        return null;
    }
}
