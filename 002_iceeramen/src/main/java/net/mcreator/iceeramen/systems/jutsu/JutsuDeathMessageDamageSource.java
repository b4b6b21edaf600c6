/*
 * Damage source that must have an owning entity and renders its death message from a translation
 * key built from the damage type. The key gains an ".item" suffix when the owner is a living
 * entity holding a custom-named item. The constructor rejects a null or blank type and a null
 * owner, so the message code can read the owner without a null check.
 */
package net.mcreator.iceeramen.systems.jutsu;

import javax.annotation.Nullable;

import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.item.ItemStack;
import net.minecraft.util.EntityDamageSource;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.TranslationTextComponent;

/** Entity-attributed damage that renders a jutsu-specific Minecraft death message. */
class JutsuDeathMessageDamageSource extends EntityDamageSource {
    JutsuDeathMessageDamageSource(String damageType, Entity owner) {
        super(requireDamageType(damageType), requireOwner(owner, damageType));
    }

    @Override
    public ITextComponent func_151519_b(LivingEntity victim) {
        // The owner's main-hand item name, or null, picks between the two key forms.
        return buildAttributedMessage(
                func_76355_l(), victim.func_145748_c_(), field_76386_o.func_145748_c_(),
                namedHeldItem(field_76386_o));
    }

    static TranslationTextComponent buildAttributedMessage(String damageType, ITextComponent victimName,
             ITextComponent ownerName, @Nullable ITextComponent heldItemName) {
        // For damage type "t" the key is "death.attack.t.player", or "death.attack.t.player.item"
        // when an item name is passed.
        String base = "death.attack." + requireDamageType(damageType) + ".player";
        if (heldItemName != null) {
            return new TranslationTextComponent(base + ".item", victimName, ownerName, heldItemName);
        }
        return new TranslationTextComponent(base, victimName, ownerName);
    }

    static @Nullable ITextComponent namedHeldItem(Entity owner) {
        // Only living owners hold items; any other owner yields null so the shorter key is used.
        if (!(owner instanceof LivingEntity)) return null;
        ItemStack held = ((LivingEntity) owner).func_184614_ca();
        // An item without a custom name also yields null, so ordinary held items leave the message
        // unchanged.
        return !held.func_190926_b() && held.func_82837_s() ? held.func_151000_E() : null;
    }

    static String requireDamageType(String damageType) {
        // A type made only of whitespace is rejected too, but a valid type is returned untrimmed.
        if (damageType == null || damageType.trim().isEmpty()) {
            throw new IllegalArgumentException("Jutsu death messages require a damage type.");
        }
        return damageType;
    }

    private static Entity requireOwner(Entity owner, String damageType) {
        if (owner == null) {
            throw new IllegalArgumentException("Jutsu damage " + damageType + " requires an owner.");
        }
        return owner;
    }
}
