package net.mcreator.iceeramen.mixin;

import net.mcreator.iceeramen.systems.exams.LoreChuninExamCombatPolicy;
import net.minecraft.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets the Chunin exam combat policy decide same-team checks: a decision of 0 means same team, a
 * positive decision means not, and a negative decision leaves the vanilla check in place.
 */
@Mixin(Entity.class)
public abstract class EntityChuninExamTeamMixin {

    @Inject(method = "isOnSameTeam", at = @At("HEAD"), cancellable = true)
    private void iceeramen$examTeam(Entity other, CallbackInfoReturnable<Boolean> callback) {
        // This runs on every isOnSameTeam call, so decision must be negative for vanilla teams to
        // apply. For example, 0 gives true, 1 gives false, and -1 gives vanilla.
        int decision = LoreChuninExamCombatPolicy.decision((Entity) (Object) this, other);
        if (decision >= 0)
            callback.setReturnValue(decision == 0);
    }
}
