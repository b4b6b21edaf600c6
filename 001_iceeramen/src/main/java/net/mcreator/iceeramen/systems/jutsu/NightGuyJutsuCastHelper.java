/*
 * Casts the Night Guy jutsu for a server player after resolving the cast context against the
 * night_guy requirement. A player whose effective strength is below 60 gets a chat message and the
 * cast fails. Otherwise the requirement's chakra cost is spent, and only if that succeeds is a
 * look-aimed projectile fired and the requirement's cooldown started.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.mcreator.iceeramen.systems.progression.JutsuCastContext;
import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.entity.projectile.AbstractArrowEntity;
import net.minecraft.util.text.StringTextComponent;

public final class NightGuyJutsuCastHelper {
	public static final String REQUIREMENT_ID = "night_guy";
	public static final double REQUIRED_STRENGTH = 60.0D;
	public static final int COOLDOWN_TICKS = 200;

	private NightGuyJutsuCastHelper() {
	}

	public static boolean cast(JutsuCastContext context) {
		JutsuCastContext castContext = JutsuCastContext.require(context, "Night Guy cast", REQUIREMENT_ID);
		ServerPlayerEntity player = castContext.getPlayer();

		if (ShinobiBuildSystem.getEffectiveStat(player, "strength") < REQUIRED_STRENGTH) {
			player.func_146105_b(new StringTextComponent("Cannot use Night Guy: requires Strength 60."), false);
			return false;
		}
		// Strength is checked first, so a rejected player loses no chakra.
		if (!castContext.spendChakra(castContext.getRequirement().getChakraCost())) {
			return false;
		}

		NightGuyProjectiles.NightGuyProjectile projectile = NightGuyProjectiles.shootFromLook(player);
		projectile.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
		castContext.setCooldown(castContext.getRequirement().getCooldownTicks());
		return true;
	}
}
