/*
 * Stops the generic rewards for hurting an entity, namely the player-hurt-entity advancement
 * criterion and the damage statistics, when the policy marks the damaged living entity as
 * rewardless. Each redirect swaps one vanilla call for a guarded copy. When the policy allows
 * rewards, the original call must still be made with the same arguments, or the criterion or stat
 * would silently stop counting.
 */
package net.mcreator.iceeramen.mixin;

import net.mcreator.iceeramen.systems.progression.RewardlessCombatEntityPolicy;
import net.minecraft.advancements.criterion.PlayerHurtEntityTrigger;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.DamageSource;
import net.minecraft.util.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(LivingEntity.class)
public abstract class LivingEntityRewardlessAdvancementMixin {
    @Redirect(method = "attackEntityFrom",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/advancements/criterion/PlayerHurtEntityTrigger;trigger(Lnet/minecraft/entity/player/ServerPlayerEntity;Lnet/minecraft/entity/Entity;Lnet/minecraft/util/DamageSource;FFZ)V",
                    ordinal = 0))
    private void iceeramen$suppressRewardlessHurtCriterion(
            PlayerHurtEntityTrigger trigger,
            ServerPlayerEntity player,
            Entity target,
            DamageSource source,
            float initialAmount,
            float finalAmount,
            boolean blocked
    ) {
        // Only the first trigger call is redirected (ordinal 0), and the check uses the entity
        // passed to the criterion.
        if (!RewardlessCombatEntityPolicy.suppressesGenericRewards(target))
            trigger.func_192220_a(player, target, source, initialAmount, finalAmount, blocked);
    }

    /**
     * With no ordinal, every matching stat call in this method goes through the same check on the
     * damaged entity.
     */
    @Redirect(method = "applyPotionDamageCalculations",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/entity/player/ServerPlayerEntity;addStat(Lnet/minecraft/util/ResourceLocation;I)V"))
    private void iceeramen$suppressRewardlessResistanceStats(ServerPlayerEntity player, ResourceLocation stat, int amount) {
        if (!iceeramen$isRewardlessTarget())
            player.func_195067_a(stat, amount);
    }

    /**
     * With require = 0, loading continues even when this call is not found in the running damage
     * method.
     */
    @Redirect(method = "damageEntity",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/entity/player/ServerPlayerEntity;addStat(Lnet/minecraft/util/ResourceLocation;I)V",
                    ordinal = 0),
            require = 0)
    private void iceeramen$suppressRewardlessAbsorptionStats(ServerPlayerEntity player, ResourceLocation stat, int amount) {
        if (!iceeramen$isRewardlessTarget())
            player.func_195067_a(stat, amount);
    }

    /**
     * Targets a differently named damage method by its runtime name with remapping off, at the
     * third matching stat call; require = 0 keeps it optional when that method is absent.
     */
    @Redirect(method = "damageEntity0(Lnet/minecraft/util/DamageSource;F)Z",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/entity/player/ServerPlayerEntity;func_195067_a(Lnet/minecraft/util/ResourceLocation;I)V",
                    ordinal = 2,
                    remap = false),
            require = 0,
            remap = false)
    private void iceeramen$suppressRewardlessCatServerAbsorptionStats(ServerPlayerEntity player, ResourceLocation stat, int amount) {
        if (!iceeramen$isRewardlessTarget())
            player.func_195067_a(stat, amount);
    }

    private boolean iceeramen$isRewardlessTarget() {
        return RewardlessCombatEntityPolicy.suppressesGenericRewards((LivingEntity) (Object) this);
    }
}
