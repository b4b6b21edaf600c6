package net.mcreator.iceeramen.mixin;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.dungeons.run.isolation.DungeonIsolation;
import net.minecraft.entity.EntityPredicate;
import net.minecraft.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Cross-instance targeting exclusion through {@code EntityPredicate.canTarget}.
 *
 * <p>Only applies while {@link DungeonIsolation#isActive()} is true and an attacker is given; predicates
 * without an attacker pass through unchanged.
 */
@Mixin(EntityPredicate.class)
public abstract class DungeonIsolationTargetingMixin {

    @Inject(method = "canTarget", at = @At("HEAD"), cancellable = true)
    private void iceeramen$noCrossInstanceTarget(@Nullable LivingEntity attacker, LivingEntity target,
            CallbackInfoReturnable<Boolean> callback) {
        // Only false is ever forced. When canInteract allows the pair, vanilla canTarget still
        // applies its own rules, so this hook can narrow targeting but never widen it.
        if (DungeonIsolation.isActive() && attacker != null && !DungeonIsolation.canInteract(attacker, target))
            callback.setReturnValue(false);
    }
}
