/*
 * Chooses the damage of a player's melee hit while the Susanoo weapon modes apply. Armed hits get
 * a flat value by stage, unarmed hits are rebuilt from the attack attribute, and invalid input
 * passes through unchanged.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
import net.minecraft.entity.Entity;
import net.minecraft.entity.ai.attributes.Attributes;
import net.minecraft.entity.ai.attributes.ModifiableAttributeInstance;
import net.minecraft.entity.player.PlayerEntity;

public final class PerfectSusanooSwordDamage {
	public static final float COMPLETE_DAMAGE_PER_HIT = 35F;
	public static final float DAMAGE_PER_HIT = 50F;

	private PerfectSusanooSwordDamage() {
	}

	public static boolean appliesTo(Entity attacker) {
		return attacker instanceof PlayerEntity && SusanooWeaponEquipmentView.usesShellWeaponsOnly((PlayerEntity) attacker);
	}

	public static boolean isEquipped(Entity attacker) {
		return attacker instanceof PlayerEntity && SusanooModeSystem.isActiveStage((PlayerEntity) attacker, 5)
				&& SusanooWeaponEquipmentView.isSwordEquipped((PlayerEntity) attacker);
	}

	public static float apply(Entity attacker, float damage) {
		// NaN, infinite, zero or negative damage and non-player attackers keep their original
		// damage, so only real hits are replaced.
		if (!Float.isFinite(damage) || damage <= 0F || !(attacker instanceof PlayerEntity))
			return damage;
		PlayerEntity player = (PlayerEntity) attacker;
		if (!SusanooWeaponEquipmentView.isArmed(player))
			return unarmedDamage(player);
		// An active stage 5 gives 50 per hit, and any other armed state gives 35.
		return SusanooModeSystem.isActiveStage(player, 5) ? DAMAGE_PER_HIT : COMPLETE_DAMAGE_PER_HIT;
	}

	public static float apply(float damage) {
		// Any positive finite damage becomes 50, with no check of the attacker.
		return Float.isFinite(damage) && damage > 0F ? DAMAGE_PER_HIT : damage;
	}

	static float unarmedDamage(PlayerEntity player) {
		net.minecraft.entity.ai.attributes.ModifiableAttributeInstance attack =
				player.func_110148_a(Attributes.field_233823_f_);
		// A missing attribute counts as a base of 1, and a negative base is raised to 0 before the
		// build multiplier applies.
		double base = attack == null ? 1D : attack.func_111125_b();
		return (float) (Math.max(0D, base) * ShinobiBuildSystem.getDamageMultiplier(player));
	}
}
