/*
 * Makes entities whose stealth comes from the crow genjutsu source immune to jutsu damage on the
 * server, and ends that stealth on death, logout or dimension change. The attack and hurt handlers
 * run at highest priority and also receive events that are already canceled. Both ask
 * isProtectedFrom, which needs a server-side world, active stealth from that source, and a damage
 * source that ElementalJutsuDamage counts as jutsu damage. Stealth from any other source is never
 * cleared here.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.mcreator.iceeramen.systems.progression.StatusController;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.util.DamageSource;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class CrowGenjutsuDefenseSystem {
	private CrowGenjutsuDefenseSystem() {
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
	public static void onLivingAttack(LivingAttackEvent event) {
		if (event == null) {
			return;
		}
		if (isProtectedFrom(event.getEntityLiving(), event.getSource())) {
			// Cancelling at the attack stage stops the hit before any damage amount is computed.
			event.setCanceled(true);
		}
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
	public static void onLivingHurt(LivingHurtEvent event) {
		if (event == null) {
			return;
		}
		if (isProtectedFrom(event.getEntityLiving(), event.getSource())) {
			// Hurt events that still arrive are cancelled as well, and their amount is set to
			// zero.
			event.setAmount(0.0F);
			event.setCanceled(true);
		}
	}

	@SubscribeEvent
	public static void onLivingDeath(LivingDeathEvent event) {
		if (event == null) {
			return;
		}
		clearCrowStealth(event.getEntityLiving());
	}

	@SubscribeEvent
	public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event == null) {
			return;
		}
		clearCrowStealth(event.getPlayer());
	}

	@SubscribeEvent
	public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (event == null) {
			return;
		}
		clearCrowStealth(event.getPlayer());
	}

	static boolean isProtectedFrom(LivingEntity target, DamageSource source) {
		return isJutsuDamageProtected(target) && ElementalJutsuDamage.isJutsuDamage(source);
	}

	static boolean isJutsuDamageProtected(LivingEntity target) {
		// A null target or world returns false, and so does a client-side world, so protection is
		// decided only on the server.
		return target != null && target.field_70170_p != null && !target.field_70170_p.field_72995_K
				&& StatusController.isActiveFromSource(target, "stealth", "uchiha_itachi_crow_genjutsu");
	}

	/**
	 * Clears stealth only when its active source is the crow genjutsu, leaving stealth from other
	 * sources in place.
	 */
	private static void clearCrowStealth(Entity entity) {
		if (StatusController.isActiveFromSource(entity, "stealth", "uchiha_itachi_crow_genjutsu")) {
			StatusController.clear(entity, "stealth");
		}
	}
}
