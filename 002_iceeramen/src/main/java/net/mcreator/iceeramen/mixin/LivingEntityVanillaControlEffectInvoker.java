/*
 * Exposes a living entity's own add-effect and remove-effect methods so other code can apply or
 * strip an effect and read the boolean each returns.
 */
package net.mcreator.iceeramen.mixin;

import net.minecraft.entity.LivingEntity;
import net.minecraft.potion.Effect;
import net.minecraft.potion.EffectInstance;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(LivingEntity.class)
public interface LivingEntityVanillaControlEffectInvoker {
    @Invoker("addPotionEffect")
    boolean iceeramen$applyVanillaControlEffect(EffectInstance effectInstance);

    @Invoker("removePotionEffect")
    boolean iceeramen$removeVanillaControlEffect(Effect effect);
}
