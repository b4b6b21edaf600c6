/*
 * Lets the chunin exam rules override whether players may hurt each other, and blocks melee
 * attacks from server players the exam event currently holds.
 */
package net.mcreator.iceeramen.mixin;

import net.mcreator.iceeramen.systems.exams.LoreChuninEventService;
import net.mcreator.iceeramen.systems.exams.LoreChuninExamCombatPolicy;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PlayerEntity.class)
public abstract class PlayerChuninExamCombatMixin {
    @Inject(method = "canAttackPlayer", at = @At("HEAD"), cancellable = true)
    private void iceeramen$examFriendlyFire(PlayerEntity other, CallbackInfoReturnable<Boolean> callback) {
        int decision = LoreChuninExamCombatPolicy.decision((PlayerEntity) (Object) this, other);
        // A negative decision keeps the vanilla check; zero or above overrides it, allowing only
        // when the value is exactly 1, so 0 or 2 both deny.
        if (decision >= 0)
            callback.setReturnValue(decision == 1);
    }

    @Inject(method = "attackTargetEntityWithCurrentItem", at = @At("HEAD"), cancellable = true)
    private void iceeramen$examActionLock(Entity target, CallbackInfo callback) {
        Object self = this;
        // Client-side players never match, so only the server cancels the swing.
        if (self instanceof ServerPlayerEntity
                && !LoreChuninEventService.canAct((ServerPlayerEntity) self))
            callback.cancel();
    }
}
