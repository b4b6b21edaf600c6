/*
 * Casts Night Guy for a player. It checks effective Strength against 60 unless copy authority
 * grants the jutsu, spends the registered chakra cost, fires a projectile along the player's look
 * and sets the registered cooldown.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.mcreator.iceeramen.systems.progression.JutsuCastContext;
import net.mcreator.iceeramen.systems.progression.JutsuCopyAuthority;
import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.entity.projectile.AbstractArrowEntity;
import net.minecraft.util.text.StringTextComponent;

public final class NightGuyJutsuCastHelper {
	public static final String REQUIREMENT_ID = "night_guy";
	public static final double REQUIRED_STRENGTH = 60.0D;
	public static final int COOLDOWN_TICKS = 20 * 20;

	private NightGuyJutsuCastHelper() {
	}

	public static boolean cast(JutsuCastContext context) {
		JutsuCastContext castContext = JutsuCastContext.require(context, "Night Guy cast", REQUIREMENT_ID);
		ServerPlayerEntity player = castContext.getPlayer();
		double strength = ShinobiBuildSystem.getEffectiveStat(player, "strength");
		// A copy grant bypasses the Strength gate; failing the gate sends a message and spends
		// nothing.
		if (strength < REQUIRED_STRENGTH && !JutsuCopyAuthority.grants(player, REQUIREMENT_ID)) {
			player.func_146105_b(new StringTextComponent("Cannot use Night Guy: requires Strength 60."), false);
			return false;
		}
		if (!castContext.spendChakra(castContext.getRequirement().getChakraCost())) {
			return false;
		}
		NightGuyProjectiles.NightGuyProjectile projectile = NightGuyProjectiles.shootFromLook(player);
		// Disallows pickup, so the projectile cannot be collected as an item.
		projectile.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
		castContext.setCooldown(castContext.getRequirement().getCooldownTicks());
		return true;
	}
}
