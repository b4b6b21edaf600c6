/*
 * Intercepts player melee hits at the highest event priority so Uzumaki hand techniques can take
 * the hit over instead of normal damage. An attack event first lets a pending heal-bite support
 * hit be consumed, and the swing is then cancelled. A hurt event from a player's melee hit is
 * routed into a held Rasengan's impact, with the damage zeroed and cancelled. Hurts caused by the
 * Rasengan itself are left alone.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.DamageSource;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class UzumakiJutsuStatusSystem {

	private UzumakiJutsuStatusSystem() {
	}

	/**
	 * Highest priority runs this before normal-priority listeners, so a consumed support hit
	 * cancels the attack before they see it.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onAttackEntity(AttackEntityEvent event) {
		if (event == null || event.isCanceled() || !(event.getPlayer() instanceof ServerPlayerEntity))
			return;
		Entity target = event.getTarget();
		if (!(target instanceof LivingEntity) || target.field_70170_p == null || target.field_70170_p.field_72995_K)
			return;
		ServerPlayerEntity source = (ServerPlayerEntity) event.getPlayer();
		// Cancelling the attack event stops the vanilla attack, so a consumed support hit deals no
		// normal damage as well.
		if (UzumakiJutsuCastHelper.consumeHealBiteSupportHit(source, (LivingEntity) target)) {
			event.setCanceled(true);
		}
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onLivingHurt(LivingHurtEvent event) {
		LivingEntity target = event.getEntityLiving();
		if (target == null || target.field_70170_p == null || target.field_70170_p.field_72995_K || event.isCanceled())
			return;
		DamageSource source = event.getSource();
		if (source == null)
			return;
		ShinobiMeleeHitContext meleeContext = ShinobiMeleeHitContext.from(event);
		ServerPlayerEntity player = meleeContext == null ? null : meleeContext.getPlayerAttacker();
		if (player == null)
			return;
		// Damage from the Rasengan's own impact passes through untouched, so that impact is never
		// taken over a second time.
		if (ElementalJutsuDamage.isUzumakiRasengan(source)) {
			return;
		}

		// A held Rasengan turns the melee hit into its own impact instead of normal damage.
		UzumakiJutsuEntities.RasenganEntity rasengan = UzumakiJutsuCastHelper.getActiveRasengan(player);
		// The takeover needs the Rasengan to accept melee input and the hit context's claim to
		// return true.
		if (rasengan != null && rasengan.consumesPlayerMeleeInput() && meleeContext.claim("uzumaki_rasengan")) {
			// A Rasengan that is already lunging swallows the hit without starting a new impact;
			// otherwise the hit is cancelled only if beginImpact succeeds.
			if (rasengan.isLunging()
					|| rasengan.beginImpact(player, target)) {
				event.setAmount(0.0F);
				event.setCanceled(true);
			}
		}
	}
}
