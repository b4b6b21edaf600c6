/*
 * Wraps three calls inside AttackAnimation's damage computation, passes each result to
 * AkimichiJutsuSystem keyed by the vanilla DamageSource, and hands back exactly the value Epic
 * Fight produced. Damage math is therefore unchanged here; only the anchor bookkeeping is fed. The
 * patch-damage redirect and the phase-corrector lambda both rebase the anchors from the actual
 * value they see. The lambda then also pushes the stored normal anchor through the same corrector,
 * so both anchors stay in step. The flat-extra redirect adds Epic Fight's extra amount for the
 * same source.
 */
package net.mcreator.iceeramen.mixin;

import net.mcreator.iceeramen.systems.jutsu.AkimichiJutsuSystem;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.util.DamageSource;
import net.minecraft.util.Hand;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

import yesman.epicfight.api.animation.types.AttackAnimation;
import yesman.epicfight.api.utils.ExtendedDamageSource;
import yesman.epicfight.api.utils.math.ExtraDamageType;
import yesman.epicfight.api.utils.math.ValueCorrector;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/**
 * Two-anchor seam around Epic Fight's attack animation damage pipeline.
 *
 * <p>The patch damage value, the phase corrector output and the flat extra
 * damage are mirrored into {@link AkimichiJutsuSystem} so that the actual and
 * the normal (without multi-size) damage anchors of the same
 * {@link DamageSource} are tracked through every step.</p>
 */
@Mixin(value = AttackAnimation.class, remap = false)
public abstract class EpicFightAkimichiDamagePipelineMixin {

    /**
     * Matches the single LivingEntityPatch.getDamageTo call inside AttackAnimation.getDamageTo;
     * require and allow of 1 make the mixin fail unless there is exactly one match. The parameters
     * after the call's own arguments are the enclosing method's arguments.
     */
    @Redirect(
            method = "getDamageTo(Lyesman/epicfight/world/capabilities/entitypatch/LivingEntityPatch;Lnet/minecraft/entity/LivingEntity;Lyesman/epicfight/api/animation/types/AttackAnimation$Phase;Lyesman/epicfight/api/utils/ExtendedDamageSource;)F",
            at = @At(value = "INVOKE",
                    target = "Lyesman/epicfight/world/capabilities/entitypatch/LivingEntityPatch;getDamageTo(Lnet/minecraft/entity/Entity;Lyesman/epicfight/api/utils/ExtendedDamageSource;Lnet/minecraft/util/Hand;)F"),
            remap = false, require = 1, allow = 1)
    private float iceeramen$mirrorEpicFightPreDamage(LivingEntityPatch<?> patch, Entity callTarget,
                                                      ExtendedDamageSource callSource, Hand hand,
                                                      LivingEntityPatch<?> entityPatch, LivingEntity target,
                                                      AttackAnimation.Phase phase, ExtendedDamageSource source) {
        // Invokes the original call with its original arguments, so the damage Epic Fight
        // continues with is identical.
        float actual = patch.getDamageTo(callTarget, callSource, hand);
        // The anchor key is the same object as the Epic Fight source, or null when that source is
        // not a vanilla DamageSource.
        DamageSource vanillaSource = iceeramen$damageSource(callSource);
        // Rebasing happens before the value is returned, so the anchors reflect this attack before
        // the phase corrector runs on it.
        AkimichiJutsuSystem.rebaseMultiSizeNpcMeleeDamageAnchorsFromActual(vanillaSource, actual);
        return actual;
    }

    /**
     * Targets the lambda that applies a phase's ValueCorrector; its captured values follow the
     * corrector receiver and its float input.
     */
    @Redirect(
            method = "lambda$getDamageTo$2(Lyesman/epicfight/world/capabilities/entitypatch/LivingEntityPatch;Lnet/minecraft/entity/LivingEntity;Lyesman/epicfight/api/utils/ExtendedDamageSource;Lyesman/epicfight/api/animation/types/AttackAnimation$Phase;Lyesman/epicfight/api/utils/math/ValueCorrector;)Ljava/lang/Float;",
            at = @At(value = "INVOKE",
                    target = "Lyesman/epicfight/api/utils/math/ValueCorrector;getTotalValue(F)F"),
            remap = false, require = 1, allow = 1)
    private static float iceeramen$mirrorEpicFightPhaseDamage(ValueCorrector corrector,
                                                               float actualInput,
                                                               LivingEntityPatch<?> entityPatch,
                                                               LivingEntity target,
                                                               ExtendedDamageSource source,
                                                               AttackAnimation.Phase phase,
                                                               ValueCorrector lambdaCorrector) {
        // Uses the lambda's captured source, which keys the same anchors as the pre-damage
        // redirect when both see the same DamageSource object.
        DamageSource vanillaSource = iceeramen$damageSource(source);
        // Rebased again from the input the corrector actually receives, in case it differs from
        // the value recorded earlier.
        AkimichiJutsuSystem.rebaseMultiSizeNpcMeleeDamageAnchorsFromActual(vanillaSource, actualInput);
        // Read after the rebase so the normal anchor matches this actual input.
        float normalInput = AkimichiJutsuSystem.getMultiSizeNpcMeleeNormalAnchor(vanillaSource);
        // The corrector is applied to the actual input exactly as the original call did.
        float actualOutput = corrector.getTotalValue(actualInput);
        // A NaN, infinite or negative normal anchor skips the normal path entirely; resolve is
        // then not called and only the actual output is returned.
        if (Float.isFinite(normalInput) && normalInput >= 0.0F) {
            // The same corrector instance transforms the normal input, so both anchors receive
            // identical phase adjustments.
            float normalOutput = corrector.getTotalValue(normalInput);
            AkimichiJutsuSystem.resolveMultiSizeNpcMeleeDamageAnchors(vanillaSource, actualOutput, normalOutput);
        }
        // Only the actual output flows back into Epic Fight; the normal output exists solely
        // inside AkimichiJutsuSystem.
        return actualOutput;
    }

    /**
     * Matches the single ExtraDamageType.get call in getDamageTo, again requiring exactly one
     * site.
     */
    @Redirect(
            method = "getDamageTo(Lyesman/epicfight/world/capabilities/entitypatch/LivingEntityPatch;Lnet/minecraft/entity/LivingEntity;Lyesman/epicfight/api/animation/types/AttackAnimation$Phase;Lyesman/epicfight/api/utils/ExtendedDamageSource;)F",
            at = @At(value = "INVOKE",
                    target = "Lyesman/epicfight/api/utils/math/ExtraDamageType;get(Lnet/minecraft/entity/LivingEntity;Lnet/minecraft/entity/LivingEntity;)F"),
            remap = false, require = 1, allow = 1)
    private float iceeramen$mirrorEpicFightFlatExtra(ExtraDamageType extraDamage,
                                                      LivingEntity attacker,
                                                      LivingEntity victim,
                                                      LivingEntityPatch<?> entityPatch,
                                                      LivingEntity target,
                                                      AttackAnimation.Phase phase,
                                                      ExtendedDamageSource source) {
        float extra = extraDamage.get(attacker, victim);
        // The flat extra is reported under the same DamageSource key before being returned
        // unchanged.
        AkimichiJutsuSystem.addFlatMultiSizeNpcMeleeDamageAnchor(iceeramen$damageSource(source), extra);
        return extra;
    }

    /**
     * Converts an ExtendedDamageSource to the vanilla type used as the anchor key, yielding null
     * for any source that is not a DamageSource.
     */
    private static DamageSource iceeramen$damageSource(ExtendedDamageSource source) {
        return source instanceof DamageSource ? (DamageSource) source : null;
    }
}
