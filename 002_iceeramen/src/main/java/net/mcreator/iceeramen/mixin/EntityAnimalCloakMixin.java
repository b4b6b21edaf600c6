package net.mcreator.iceeramen.mixin;

import net.mcreator.iceeramen.systems.jutsu.AnimalSummonEntity;
import net.minecraft.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Reports a cloaked animal summon, and any entity riding one, as invisible.
 */
@Mixin(Entity.class)
public abstract class EntityAnimalCloakMixin {

    @Inject(method = "isInvisible", at = @At("HEAD"), cancellable = true)
    private void iceeramen$animalCloak(CallbackInfoReturnable<Boolean> ci) {
        Entity self = (Entity) (Object) this;
        // Check the summon itself, or the vehicle the entity is riding.
        Entity mount = self instanceof AnimalSummonEntity ? self : self.func_184187_bx();
        if (mount instanceof AnimalSummonEntity && ((AnimalSummonEntity) mount).cloaked()) {
            // Only true is forced. An entity that is invisible for other reasons keeps its vanilla
            // result.
            ci.setReturnValue(true);
        }
    }
}
