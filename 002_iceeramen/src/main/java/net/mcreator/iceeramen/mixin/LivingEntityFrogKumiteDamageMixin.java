/*
 * Lets punch damage from the frog kumite system bypass both the armor step and the
 * potion-and-enchantment reduction step of a living entity's damage pipeline.
 */
package net.mcreator.iceeramen.mixin;

import net.mcreator.iceeramen.systems.jutsu.FrogKumiteSystem;
import net.minecraft.entity.LivingEntity;
import net.minecraft.util.DamageSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
public abstract class LivingEntityFrogKumiteDamageMixin {
    @Inject(method = {"applyArmorCalculations", "applyPotionDamageCalculations"}, at = @At("HEAD"), cancellable = true)
    private void iceeramen$keepPunchHealthDamage(DamageSource source, float amount, CallbackInfoReturnable<Float> callback) {
        // Setting the incoming amount as the result at the head of either method skips its body,
        // so the value passes through unchanged.
        if (FrogKumiteSystem.isPunch(source, (LivingEntity) (Object) this))
            callback.setReturnValue(amount);
    }
}
