/*
 * Works out, on the server, how much each player melee hit would deal without the Akimichi
 * multi-size boost, and hands both the real and that normal damage to AkimichiJutsuSystem around
 * the damage call for non-player living victims. Within one attack call, the head hook clears the
 * two shared fields. The cooldown redirect then stores the boosted share of base attack damage,
 * and the critical redirect scales that share. The primary-hit redirect subtracts it to get normal
 * primary damage, and the sweep redirect derives normal sweep damage from that value.
 */
package net.mcreator.iceeramen.mixin;

import net.mcreator.iceeramen.systems.jutsu.AkimichiJutsuSystem;
import net.minecraft.enchantment.EnchantmentHelper;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.ai.attributes.Attributes;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.DamageSource;
import net.minecraftforge.event.entity.player.CriticalHitEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PlayerEntity.class)
public abstract class PlayerEntityAkimichiNpcDamageMixin {
	/**
	 * Boosted share of the primary hit. It stays zero when multi-size is inactive or the computed
	 * difference is not finite.
	 */
	@Unique private float iceeramen$akimichiPrimaryDifference;
	/**
	 * NaN means no primary hit has been seen during this attack, so a sweep then reports its
	 * actual damage as the normal value too.
	 */
	@Unique private float iceeramen$akimichiNormalPrimaryDamage = Float.NaN;

	@Inject(method = "attackTargetEntityWithCurrentItem", at = @At("HEAD"))
	private void iceeramen$prepareAkimichiCounterfactual(final Entity target, final CallbackInfo callback) {
		iceeramen$akimichiPrimaryDifference = 0.0F;
		iceeramen$akimichiNormalPrimaryDamage = Float.NaN;
	}

	@Redirect(method = "attackTargetEntityWithCurrentItem",
			at = @At(value = "INVOKE", target = "Lnet/minecraft/entity/player/PlayerEntity;getCooledAttackStrength(F)F"),
			require = 1, allow = 1)
	private float iceeramen$captureAkimichiCooldown(final PlayerEntity player, final float adjustTicks) {
		final float cooled = player.func_184825_o(adjustTicks);
		if (player instanceof ServerPlayerEntity && AkimichiJutsuSystem.isMultiSizeActive(player)) {
			// Same curve the vanilla attack applies to base damage: for example cooled 0.5 gives
			// 0.2 + 0.25 × 0.8 = 0.4, and full strength 1.0 gives 1.0.
			final float cooldownCurve = 0.2F + cooled * cooled * 0.8F;
			final float actualComponent = (float) player.func_233637_b_(Attributes.field_233823_f_) * cooldownCurve;
			final float normalComponent = (float) AkimichiJutsuSystem.getAttackDamageWithoutMultiSize(player) * cooldownCurve;
			final float difference = actualComponent - normalComponent;
			// A non-finite difference leaves the zero set at the head, and a negative one is
			// clamped to zero, so normal damage never exceeds actual.
			if (Float.isFinite(difference)) {
				iceeramen$akimichiPrimaryDifference = Math.max(0.0F, difference);
			}
			// Returns the strength unchanged on every path, so the vanilla damage math is not
			// altered.
			return cooled;
		}
		return cooled;
	}

	@Redirect(method = "attackTargetEntityWithCurrentItem",
			at = @At(value = "INVOKE", target = "Lnet/minecraftforge/event/entity/player/CriticalHitEvent;getDamageModifier()F", remap = false),
			require = 1, allow = 1)
	private float iceeramen$captureAkimichiCriticalMultiplier(final CriticalHitEvent criticalHit) {
		final float modifier = criticalHit.getDamageModifier();
		// The critical modifier multiplies the whole damage, so the boosted share grows with it: a
		// share of 4 with modifier 1.5 becomes 6.
		iceeramen$akimichiPrimaryDifference *= modifier;
		return modifier;
	}

	@Redirect(method = "attackTargetEntityWithCurrentItem",
			at = @At(value = "INVOKE", target = "Lnet/minecraft/entity/Entity;attackEntityFrom(Lnet/minecraft/util/DamageSource;F)Z", ordinal = 0),
			require = 1, allow = 1)
	private boolean iceeramen$captureAkimichiPrimaryHit(final Entity victim, final DamageSource source,
			final float actualDamage, final Entity selectedTarget) {
		// For example actual 12 and share 6 give normal 6. Enchantment bonus stays in both values
		// because only the attribute share is removed.
		iceeramen$akimichiNormalPrimaryDamage = Math.max(0.0F, actualDamage - iceeramen$akimichiPrimaryDifference);
		return iceeramen$attackWithCounterfactual(victim, source, actualDamage, iceeramen$akimichiNormalPrimaryDamage);
	}

	@Redirect(method = "attackTargetEntityWithCurrentItem",
			at = @At(value = "INVOKE", target = "Lnet/minecraft/entity/LivingEntity;attackEntityFrom(Lnet/minecraft/util/DamageSource;F)Z", ordinal = 0),
			require = 1, allow = 1)
	private boolean iceeramen$captureAkimichiSweepHit(final LivingEntity victim, final DamageSource source,
			final float actualSweepDamage, final Entity selectedTarget) {
		final PlayerEntity player = (PlayerEntity) (Object) this;
		float normalSweepDamage = actualSweepDamage;
		if (Float.isFinite(iceeramen$akimichiNormalPrimaryDamage)) {
			// Sweep damage recomputed from the primary damage without multi-size
			final float ratio = EnchantmentHelper.func_191527_a(player);
			// Mirrors the vanilla sweep formula on the normal primary value: a ratio of 0.5 and a
			// normal primary of 6 give 1 + 3 = 4.
			normalSweepDamage = 1.0F + ratio * iceeramen$akimichiNormalPrimaryDamage;
		}
		return iceeramen$attackWithCounterfactual(victim, source, actualSweepDamage, normalSweepDamage);
	}

	@Unique
	private boolean iceeramen$attackWithCounterfactual(final Entity victim, final DamageSource source,
			final float actualDamage, final float normalDamage) {
		final PlayerEntity player = (PlayerEntity) (Object) this;
		// Only server players with multi-size active hitting non-player living entities, with both
		// damages finite and non-negative, produce anchors.
		final boolean eligible = player instanceof ServerPlayerEntity && victim instanceof LivingEntity
				&& !(victim instanceof PlayerEntity) && AkimichiJutsuSystem.isMultiSizeActive(player)
				&& Float.isFinite(actualDamage) && actualDamage >= 0.0F && Float.isFinite(normalDamage)
				&& normalDamage >= 0.0F;
		// Anchors are recorded before the real damage call so that handlers running inside it can
		// read them, and they are discarded right after it.
		if (eligible)
			AkimichiJutsuSystem.recordMultiSizeNpcMeleeDamageAnchors(source, actualDamage, normalDamage);
		// The real damage is always applied with the actual amount, whether or not anchors were
		// recorded.
		final boolean accepted = victim.func_70097_a(source, actualDamage);
		if (eligible)
			AkimichiJutsuSystem.discardMultiSizeNpcMeleeDamageAnchors(source);
		return accepted;
	}
}
