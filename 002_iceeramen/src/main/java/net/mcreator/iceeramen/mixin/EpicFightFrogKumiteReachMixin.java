/*
 * Adjusts Epic Fight attack animations for several jutsu and weapon effects. It records which hand
 * dealt each Epic Fight damage source. For basic attacks it raises the animation play speed
 * through Frog Kumite and a Lee bare-fist speed bonus. Inside hurtCollidingEntities it adds extra
 * targets to the collider's list when the attacker has a reach bonus. It also wraps the
 * hit-particle call so that a Frog Kumite shockwave can follow each hit, with the spark skipped
 * when RockLeeTaijutsu asks for that.
 */
package net.mcreator.iceeramen.mixin;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.iceeramen.compat.epicfight.EpicFightSusanooPilotCompat;
import net.mcreator.iceeramen.systems.integration.EpicFightExtendedReachSupport;
import net.mcreator.iceeramen.systems.jutsu.AkimichiJutsuSystem;
import net.mcreator.iceeramen.systems.jutsu.AsuraPathJutsu;
import net.mcreator.iceeramen.systems.jutsu.FrogKumiteSystem;
import net.mcreator.iceeramen.systems.jutsu.LeeClanMath;
import net.mcreator.iceeramen.systems.jutsu.LeeEightGatesSystem;
import net.mcreator.iceeramen.systems.jutsu.RockLeeTaijutsu;
import net.mcreator.iceeramen.systems.jutsu.ShinobiMeleeCombatPolicy;
import net.mcreator.iceeramen.systems.jutsu.SusanooGroundedStageThreeCombat;
import net.mcreator.iceeramen.systems.jutsu.SusanooPilotCombatOwnership;
import net.mcreator.iceeramen.systems.weapons.HiramekareiReleaseService;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.util.DamageSource;
import net.minecraft.util.Hand;
import net.minecraft.world.server.ServerWorld;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import yesman.epicfight.api.animation.types.AttackAnimation;
import yesman.epicfight.api.animation.types.EntityState;
import yesman.epicfight.api.collider.Collider;
import yesman.epicfight.api.utils.ExtendedDamageSource;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/**
 * Applies Frog Kumite and Rock Lee Eight Gates attack-speed contributions through Epic Fight's
 * animation play speed, records the attacking hand on Epic Fight damage sources, extends melee
 * reach for several jutsu, and spawns the Frog Kumite shockwave on a confirmed hit.
 */
@Mixin(value = AttackAnimation.class, remap = false)
public abstract class EpicFightFrogKumiteReachMixin
{
    /**
     * Runs after Epic Fight builds the damage source for a phase, so FrogKumiteSystem can later
     * tell which hand landed the blow.
     */
    @Inject(method = "getExtendedDamageSource", at = @At("RETURN"))
    private void iceeramen$capturePunchHand(LivingEntityPatch<?> patch, Entity target,
            AttackAnimation.Phase phase, CallbackInfoReturnable<ExtendedDamageSource> callback)
    {
        // The source is typed as ExtendedDamageSource. It is recorded only when it is also a
        // vanilla DamageSource and a phase is known.
        Object damageSource = callback.getReturnValue();
        if (damageSource instanceof DamageSource && phase != null)
            FrogKumiteSystem.recordEpicFightHand((DamageSource) damageSource, phase.getHand());
    }

    /**
     * Changes only the returned play speed, so Epic Fight's own speed calculation still runs first
     * and its result becomes the base value.
     */
    @Inject(method = "getPlaySpeed", at = @At("RETURN"), cancellable = true)
    private void iceeramen$accelerateBareFistCombo(LivingEntityPatch<?> patch,
            CallbackInfoReturnable<Float> callback)
    {
        AttackAnimation animation = (AttackAnimation) (Object) this;
        // Only basic attack animations with at least one phase, played by a living entity, are
        // accelerated. Skills and empty animations keep their speed.
        if (patch == null || !animation.isBasicAttackAnimation()
                || !(patch.getOriginal() instanceof LivingEntity) || animation.phases.length == 0)
            return;

        LivingEntity attacker = (LivingEntity) patch.getOriginal();
        boolean frogEligible = true;
        boolean bareFistEligible = true;

        // Every phase must qualify. A single phase whose hand is not Frog Kumite eligible, or that
        // holds an item, turns off that bonus for the whole animation.
        for (AttackAnimation.Phase phase : animation.phases)
        {
            if (!FrogKumiteSystem.isEligible(attacker, phase.getHand()))
                frogEligible = false;
            // A non-empty held item in any phase's hand means the combo is not bare-fisted.
            if (!attacker.func_184586_b(phase.getHand()).func_190926_b())
                bareFistEligible = false;
        }

        double attackSpeed = LeeEightGatesSystem.bareFistPunchSpeed(attacker, bareFistEligible);
        // Leave the play speed untouched without Frog Kumite or a Lee speed bonus.
        if (!frogEligible && attackSpeed <= 1.0D)
            return;

        // Passes the original speed, the Lee attack speed and a multiplier to LeeClanMath. The
        // multiplier is 1.5 when Frog Kumite applies and 1.0 otherwise.
        callback.setReturnValue(LeeClanMath.epicFightPlaySpeed(callback.getReturnValue(),
                attackSpeed, frogEligible ? 1.5D : 1.0D));
    }

    /**
     * Gives access to Epic Fight's own hit-particle method, so the redirect below can still call
     * it.
     */
    @Shadow
    protected abstract void spawnHitParticle(ServerWorld level, LivingEntityPatch<?> entitypatch, Entity hurtTarget,
            AttackAnimation.Phase phase);

    /**
     * Replaces the collider query inside hurtCollidingEntities. Everything after playSpeed is the
     * enclosing method's own arguments, captured for context. With require = 1, mixin application
     * fails if the call site is not found.
     */
    @Redirect(method =
            "hurtCollidingEntities(Lyesman/epicfight/world/capabilities/entitypatch/LivingEntityPatch;"
                    + "FFLyesman/epicfight/api/animation/types/EntityState;"
                    + "Lyesman/epicfight/api/animation/types/EntityState;"
                    + "Lyesman/epicfight/api/animation/types/AttackAnimation$Phase;)V",
            at = @At(value = "INVOKE",
                    target = "Lyesman/epicfight/api/collider/Collider;updateAndSelectCollideEntity("
                            + "Lyesman/epicfight/world/capabilities/entitypatch/LivingEntityPatch;"
                            + "Lyesman/epicfight/api/animation/types/AttackAnimation;"
                            + "FFLjava/lang/String;F)Ljava/util/List;"),
            require = 1)
    private List<Entity> iceeramen$extendReachCandidates(Collider collider,
            LivingEntityPatch<?> collisionPatch, AttackAnimation collisionAnimation,
            float minTime, float maxTime, String jointName, float playSpeed,
            LivingEntityPatch<?> entitypatch, float previousElapsedTime, float elapsedTime,
            EntityState previousState, EntityState currentState, AttackAnimation.Phase phase)
    {
        // Epic Fight's own selection always runs first. Every return below is built on this list,
        // so vanilla targets are never dropped here.
        List<Entity> candidates = collider.updateAndSelectCollideEntity(collisionPatch,
                collisionAnimation, minTime, maxTime, jointName, playSpeed);
        if (entitypatch == null || phase == null
                || !(entitypatch.getOriginal() instanceof LivingEntity))
            return candidates;

        // Reach bonuses are read from the combat owner, for example the pilot of a Susanoo, and
        // not from the entity whose collider swung.
        LivingEntity attacker = SusanooPilotCombatOwnership.resolveCombatOwner((LivingEntity) entitypatch.getOriginal());
        if (!ShinobiMeleeCombatPolicy.canUseOffensiveEffects(attacker))
            return candidates;
        // Let a piloted Susanoo's sword collider contribute its own targets.
        candidates = EpicFightSusanooPilotCompat.augmentSusanooSwordCollider(collisionPatch, candidates,
                phase.getHand());
        // The same hand feeds both the Frog Kumite eligibility check and the Susanoo sword
        // augmentation above.
        Hand hand = phase.getHand();
        boolean frogKumite = FrogKumiteSystem.isEligible(attacker, hand);
        double asuraReach = AsuraPathJutsu.bonusReach(attacker);
        boolean heavenlyBinding = HiramekareiReleaseService.hasActiveUnsealedForm(attacker);
        double akimichiReach = AkimichiJutsuSystem.getAdditionalMeleeReach(attacker, 3.0D);
        double susanooReach = SusanooGroundedStageThreeCombat.additionalMeleeReach(attacker, 3.0D);
        // Nothing is added on the client side, or when no source gives any extra reach.
        if (attacker.field_70170_p.field_72995_K || (!frogKumite && !heavenlyBinding && akimichiReach <= 0.0D
                && susanooReach <= 0.0D && asuraReach <= 0.0D))
            return candidates;

        // Reach bonuses do not stack; the largest one wins. For example, Frog Kumite (2.0),
        // Hiramekarei (1.0) and an Akimichi bonus of 0.5 give a radius of 2.0.
        double bonusRadius = Math.max(asuraReach,
                Math.max(susanooReach, Math.max(akimichiReach,
                        Math.max(frogKumite ? 2.0D : 0.0D, heavenlyBinding ? 1.0D : 0.0D))));
        List<LivingEntity> bonusTargets = EpicFightExtendedReachSupport.findBonusReachTargets(attacker, bonusRadius);

        // Keep Epic Fight's selected list and append the bonus-reach targets it missed.
        List<Entity> extended = candidates == null ? new ArrayList<Entity>()
                : new ArrayList<Entity>(candidates);
        // Targets already selected by the collider are skipped, so no entity appears twice in the
        // returned list.
        for (LivingEntity bonusTarget : bonusTargets)
            if (!extended.contains(bonusTarget))
                extended.add(bonusTarget);
        return extended;
    }

    /**
     * Redirects the spawnHitParticle call inside hurtCollidingEntities, so the custom impact runs
     * at the same point where Epic Fight would spawn a hit spark for a target.
     */
    @Redirect(method =
            "hurtCollidingEntities(Lyesman/epicfight/world/capabilities/entitypatch/LivingEntityPatch;"
                    + "FFLyesman/epicfight/api/animation/types/EntityState;"
                    + "Lyesman/epicfight/api/animation/types/EntityState;"
                    + "Lyesman/epicfight/api/animation/types/AttackAnimation$Phase;)V",
            at = @At(value = "INVOKE",
                    target = "Lyesman/epicfight/api/animation/types/AttackAnimation;"
                            + "spawnHitParticle(Lnet/minecraft/world/server/ServerWorld;"
                            + "Lyesman/epicfight/world/capabilities/entitypatch/LivingEntityPatch;"
                            + "Lnet/minecraft/entity/Entity;"
                            + "Lyesman/epicfight/api/animation/types/AttackAnimation$Phase;)V"),
            require = 1)
    private void iceeramen$spawnFrogKumiteImpactAfterConfirmedHit(AttackAnimation animation,
            ServerWorld level, LivingEntityPatch<?> entitypatch, Entity hurtTarget,
            AttackAnimation.Phase phase)
    {
        // When the Rock Lee technique suppresses sparks, only the particle is skipped. The Frog
        // Kumite shockwave attempt below still runs.
        boolean lotusSuppressesSpark = entitypatch != null && entitypatch.getOriginal() instanceof LivingEntity
                && RockLeeTaijutsu.suppressesEpicFightHitSparks((LivingEntity) entitypatch.getOriginal());
        if (!lotusSuppressesSpark)
            spawnHitParticle(level, entitypatch, hurtTarget, phase);
        // A shockwave needs a living attacker, a living target and a known phase hand.
        if (entitypatch == null || phase == null || !(hurtTarget instanceof LivingEntity)
                || !(entitypatch.getOriginal() instanceof LivingEntity))
            return;

        LivingEntity attacker = SusanooPilotCombatOwnership.resolveCombatOwner((LivingEntity) entitypatch.getOriginal());
        // The shockwave is attributed to the resolved combat owner. Whether it actually spawns is
        // left to FrogKumiteSystem.
        FrogKumiteSystem.trySpawnHitShockwave(attacker, (LivingEntity) hurtTarget, phase.getHand(), true);
    }
}
