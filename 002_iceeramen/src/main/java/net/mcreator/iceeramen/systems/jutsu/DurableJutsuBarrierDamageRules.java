/*
 * Computes the damage a player's melee hit or jutsu deals to a durable jutsu barrier, and the
 * barrier health left after a hit. Restricted melee goes only through the melee combat policy, and
 * non-player sources pass through unchanged. Otherwise the damage is stat-scaled, gets at most one
 * eye bonus, then the tailed beast bonus, the Hiramekarei cap and the Perfect Susanoo sword step,
 * in that order.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
import net.mcreator.iceeramen.systems.progression.ShinobiStatLanes;
import net.mcreator.iceeramen.systems.weapons.LegendaryWeaponAbilityService;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.DamageSource;

public final class DurableJutsuBarrierDamageRules {
	private DurableJutsuBarrierDamageRules() {}

	public static float normalizeOffensiveDamage(DamageSource source, float rawAmount) {
		if (ShinobiMeleeCombatPolicy.isRestricted(source, null)) {
			return ShinobiMeleeCombatPolicy.normalizeBaseDamage(source, null, rawAmount);
		}
		Entity attacker = source == null ? null : source.func_76346_g();
		if (!(attacker instanceof PlayerEntity)) {
			return rawAmount;
		}
		boolean intrinsic = LegendaryWeaponAbilityService.isIntrinsicDamageSource(source);
		boolean melee = ShinobiMeleeDamageHelper.isPlayerMelee(source);
		// Intrinsic legendary weapon damage counts as neither scaled melee nor jutsu, so it skips
		// stat scaling, the eye bonuses and the tailed beast bonus.
		boolean jutsu = ElementalJutsuDamage.isJutsuDamage(source) && !intrinsic;
		boolean statScaled = false;
		boolean hiramekareiMeleeScaled = false;
		float normalized = rawAmount;
		if (melee && !intrinsic) {
			hiramekareiMeleeScaled = LegendaryWeaponAbilityService.isActiveHiramekarei((PlayerEntity) attacker);
			normalized = LegendaryWeaponAbilityService
					.scalePlayerMeleeDamageForNonLivingTarget((PlayerEntity) attacker, source, normalized);
			statScaled = true;
		} else if (jutsu && !ElementalJutsuDamage.isGenjutsu(source)) {
			normalized = ShinobiBuildSystem.scaleOutgoingDamageForLane(attacker,
					ShinobiStatLanes.outgoingLaneStat(source, attacker), normalized);
			statScaled = true;
		}
		// Only one eye bonus applies. A positive Tenseigan or Rinnegan bonus beats Sharingan and
		// Byakugan: 10 damage with an elite bonus of 0.25 becomes 12.5, and an unarmed Byakugan
		// hit of 10 becomes 13.
		if (statScaled) {
			double eliteBonus = Math.max(TenseiganJutsuCastHelper.getAttackDamageBonus(attacker),
					RinneganJutsuCastHelper.getAttackDamageBonus(attacker));
			if (eliteBonus > 0.0D) {
				normalized = (float) (normalized * (1.0D + eliteBonus));
			} else if (melee && UchihaJutsuCastHelper.isSharinganActive(attacker)) {
				normalized = (float) (normalized * (1.0D
						+ UchihaJutsuCastHelper.getSharinganM1DamageBonus(attacker)));
			} else if (melee && HyugaJutsuCastHelper.hasByakuganUnarmedM1Bonus(attacker)) {
				normalized = (float) (normalized * 1.3D);
			}
		}
		if (jutsu && attacker instanceof ServerPlayerEntity
				&& TailedBeastModeSystem.isActive((LivingEntity) attacker)) {
			normalized = TailedBeastModeSystem.applyJutsuDamageBonus(
					(ServerPlayerEntity) attacker, normalized);
		}
		// The cap runs after the eye and tailed beast bonuses, so it also bounds them. The Susanoo
		// step runs later and is not capped.
		normalized = hiramekareiMeleeScaled
				? LegendaryWeaponAbilityService.capHiramekareiDamageAfterOffensiveModifiers(
						(PlayerEntity) attacker, normalized)
				: normalized;
		if (melee && PerfectSusanooSwordDamage.appliesTo(attacker)) {
			normalized = PerfectSusanooSwordDamage.apply(attacker, normalized);
		}
		return normalized;
	}

	/**
	 * Rejects negative or non-finite health and non-positive or non-finite damage, then clamps at
	 * zero: 5 health taking 8 damage leaves 0.
	 */
	public static float remainingHealth(float currentHealth, float damage) {
		if (!Float.isFinite(currentHealth) || currentHealth < 0.0F) {
			throw new IllegalArgumentException("Durable barrier health must be finite and non-negative.");
		}
		if (!Float.isFinite(damage) || damage <= 0.0F) {
			throw new IllegalArgumentException("Durable barrier HP damage must be finite and positive.");
		}
		return Math.max(0.0F, currentHealth - damage);
	}
}
