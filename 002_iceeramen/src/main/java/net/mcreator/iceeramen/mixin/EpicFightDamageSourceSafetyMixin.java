package net.mcreator.iceeramen.mixin;

import net.minecraft.util.Hand;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

import yesman.epicfight.api.utils.EpicFightDamageSource;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/**
 * Null-safe construction for Epic Fight damage sources.
 *
 * <p>The {@code EpicFightDamageSource(String, Entity, StunType,
 * StaticAnimation, Hand)} constructor queries {@code getImpact(Hand)} and
 * {@code getArmorNegation(Hand)} on a patch that may be missing. Both queries
 * yield zero when the patch is null; a real patch's values are left to
 * Epic Fight.</p>
 */
@Mixin(value = EpicFightDamageSource.class, remap = false)
public abstract class EpicFightDamageSourceSafetyMixin {

    /**
     * Only the getImpact call in this constructor is redirected; require and allow pin it to
     * exactly one site.
     */
    @Redirect(
            method = "<init>(Ljava/lang/String;Lnet/minecraft/entity/Entity;"
                    + "Lyesman/epicfight/api/utils/ExtendedDamageSource$StunType;"
                    + "Lyesman/epicfight/api/animation/types/StaticAnimation;"
                    + "Lnet/minecraft/util/Hand;)V",
            at = @At(value = "INVOKE",
                    target = "Lyesman/epicfight/world/capabilities/entitypatch/LivingEntityPatch;"
                            + "getImpact(Lnet/minecraft/util/Hand;)F"),
            require = 1, allow = 1, remap = false)
    private float iceeramen$neutralImpactWhenPatchLookupIsEmpty(
            LivingEntityPatch<?> entityPatch, Hand hand) {
        // A null patch yields 0 impact instead of failing during construction. A non-null patch is
        // queried as before.
        return entityPatch == null ? 0.0F : entityPatch.getImpact(hand);
    }

    @Redirect(
            method = "<init>(Ljava/lang/String;Lnet/minecraft/entity/Entity;"
                    + "Lyesman/epicfight/api/utils/ExtendedDamageSource$StunType;"
                    + "Lyesman/epicfight/api/animation/types/StaticAnimation;"
                    + "Lnet/minecraft/util/Hand;)V",
            at = @At(value = "INVOKE",
                    target = "Lyesman/epicfight/world/capabilities/entitypatch/LivingEntityPatch;"
                            + "getArmorNegation(Lnet/minecraft/util/Hand;)F"),
            require = 1, allow = 1, remap = false)
    private float iceeramen$neutralArmorNegationWhenPatchLookupIsEmpty(
            LivingEntityPatch<?> entityPatch, Hand hand) {
        // Same rule for armor negation: 0 for a null patch, otherwise the patch's own value.
        return entityPatch == null ? 0.0F : entityPatch.getArmorNegation(hand);
    }
}
