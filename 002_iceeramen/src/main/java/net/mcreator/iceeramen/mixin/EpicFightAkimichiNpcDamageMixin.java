/*
 * Seeds the actual and normal damage anchors for one LivingEntityPatch.getDamageTo call using two
 * per-instance fields. The HEAD hook clears them, and the redirect on the first attribute read
 * sets them only for an eligible attack. The RETURN hook then reads them to record both anchors
 * from the final return value. The fields are only meaningful between HEAD and RETURN of the same
 * call.
 */
package net.mcreator.iceeramen.mixin;

import net.mcreator.iceeramen.systems.jutsu.AkimichiJutsuSystem;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.ai.attributes.Attribute;
import net.minecraft.entity.ai.attributes.Attributes;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.DamageSource;
import net.minecraft.util.Hand;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import yesman.epicfight.api.utils.ExtendedDamageSource;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/**
 * Establishes the attack-attribute seed observed by the outer damage seam.
 *
 * <p>For a server player's main-hand basic attack on a non-player living
 * target while multi-size is active, the first attack attribute read is
 * compared with the attack damage without multi-size. The returned damage and
 * the damage reduced by that difference are recorded as the actual and normal
 * anchors for the {@link DamageSource}.</p>
 */
@Mixin(value = LivingEntityPatch.class, remap = false)
public abstract class EpicFightAkimichiNpcDamageMixin {

    /**
     * Attack attribute value above the value without multi-size, stored as a float and clamped to
     * zero or more.
     */
    @Unique
    private float iceeramen$akimichiAttackAttributeDifference;

    /**
     * Set only when the current call passed every eligibility check and produced a finite
     * difference.
     */
    @Unique
    private boolean iceeramen$akimichiNpcBasicAttack;

    @Inject(
            method = "getDamageTo(Lnet/minecraft/entity/Entity;Lyesman/epicfight/api/utils/ExtendedDamageSource;Lnet/minecraft/util/Hand;)F",
            at = @At("HEAD"),
            remap = false)
    private void iceeramen$resetAkimichiDamageSeed(Entity target, ExtendedDamageSource source,
                                                   Hand hand, CallbackInfoReturnable<Float> callback) {
        // Both fields are cleared on every entry so a previous call's seed cannot be recorded for
        // this one.
        iceeramen$akimichiAttackAttributeDifference = 0.0F;
        iceeramen$akimichiNpcBasicAttack = false;
    }

    /**
     * Ordinal 0 restricts the redirect to the first getAttributeValue call in getDamageTo; later
     * attribute reads pass through untouched.
     */
    @Redirect(
            method = "getDamageTo(Lnet/minecraft/entity/Entity;Lyesman/epicfight/api/utils/ExtendedDamageSource;Lnet/minecraft/util/Hand;)F",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/entity/LivingEntity;getAttributeValue(Lnet/minecraft/entity/ai/attributes/Attribute;)D",
                    ordinal = 0,
                    remap = true),
            remap = false, require = 1, allow = 1)
    private double iceeramen$captureAkimichiAttackAttribute(LivingEntity original, Attribute attribute,
                                                            Entity target, ExtendedDamageSource source,
                                                            Hand hand) {
        // Performs the original attribute read; the returned value is never altered, whether or
        // not the attack is eligible.
        double actual = original.func_233637_b_(attribute);
        // Every condition must hold: the attribute is the specific Attributes field checked, main
        // hand, basic attack, a server player attacker, and a living non-player target. The
        // target's world must also be set with its field_72995_K flag false, and multi-size must
        // be active on the attacker.
        boolean eligible = attribute == Attributes.field_233823_f_
                && hand == Hand.MAIN_HAND
                && source != null
                && source.isBasicAttack()
                && original instanceof ServerPlayerEntity
                && target instanceof LivingEntity
                && !(target instanceof PlayerEntity)
                && target.field_70170_p != null
                && !target.field_70170_p.field_72995_K
                && AkimichiJutsuSystem.isMultiSizeActive(original);
        // Ineligible reads leave the fields reset, so the RETURN hook records nothing.
        if (!eligible) {
            return actual;
        }

        // Attack damage the player would have without multi-size, used as the baseline for the
        // difference.
        double normal = AkimichiJutsuSystem.getAttackDamageWithoutMultiSize(original);
        // Clamped at zero so multi-size can only lower the normal anchor; e.g. actual 12 and
        // normal 8 give 4, while actual 5 and normal 8 give 0.
        double difference = Math.max(0.0D, actual - normal);
        // A NaN or infinite difference leaves the call unseeded instead of recording an unusable
        // anchor.
        if (Double.isFinite(difference)) {
            iceeramen$akimichiAttackAttributeDifference = (float) difference;
            iceeramen$akimichiNpcBasicAttack = true;
        }
        return actual;
    }

    /**
     * Runs at each return point of getDamageTo, after Epic Fight has finished computing the
     * damage.
     */
    @Inject(
            method = "getDamageTo(Lnet/minecraft/entity/Entity;Lyesman/epicfight/api/utils/ExtendedDamageSource;Lnet/minecraft/util/Hand;)F",
            at = @At("RETURN"),
            remap = false)
    private void iceeramen$recordAkimichiDamageSeed(Entity target, ExtendedDamageSource source,
                                                    Hand hand, CallbackInfoReturnable<Float> callback) {
        // Recording needs both an eligible seed and a vanilla DamageSource to key the anchors.
        if (iceeramen$akimichiNpcBasicAttack && source instanceof DamageSource) {
            float actual = callback.getReturnValue();
            // Example: a returned 15 with a seed difference of 4 gives a normal anchor of 11, and
            // a difference of 20 clamps it to 0.
            float normal = Math.max(0.0F, actual - iceeramen$akimichiAttackAttributeDifference);
            AkimichiJutsuSystem.recordMultiSizeNpcMeleeDamageAnchors(
                    (DamageSource) source, actual, normal);
        }
    }
}
