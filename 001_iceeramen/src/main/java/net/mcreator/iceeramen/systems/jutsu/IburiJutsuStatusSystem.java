/*
 * Adjusts damage around an active smoke form in a Forge handler for server-side hurt events. For a
 * player with a form, air or wind damage is raised by half and reported to the form, and all other
 * damage is cut to 65%. When a player with an armed smoke fist lands a claimed melee hit, the
 * original hit is cancelled and replaced by a smoke-fist hit of the original amount plus 12.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.DamageSource;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class IburiJutsuStatusSystem {
	private IburiJutsuStatusSystem() {
	}

	@SubscribeEvent(priority = EventPriority.NORMAL)
	public static void onLivingHurt(LivingHurtEvent event) {
		LivingEntity entity = event.getEntityLiving();
		// Skips client worlds and events already cancelled by earlier handlers.
		if (entity == null || entity.field_70170_p == null || entity.field_70170_p.field_72995_K || event.isCanceled())
			return;
		// Defense runs first, so the victim's own form scales the amount that the fist then adds
		// 12 to.
		applySmokeFormDefense(event, entity);
		applySmokeFistMelee(event, entity);
	}

	private static void applySmokeFormDefense(LivingHurtEvent event, LivingEntity target) {
		if (!(target instanceof ServerPlayerEntity))
			return;
		IburiJutsuEntities.IburiSmokeFormEntity smokeForm = IburiJutsuCastHelper.getActiveSmokeForm(target);
		if (smokeForm == null)
			return;
		DamageSource source = event.getSource();
		if (ElementalJutsuDamage.isAirOrWind(source)) {
			event.setAmount(event.getAmount() * 1.50F);
			smokeForm.handleAirWindHit();
		} else {
			event.setAmount(event.getAmount() * 0.65F);
		}
	}

	private static void applySmokeFistMelee(LivingHurtEvent event, LivingEntity victim) {
		DamageSource source = event.getSource();
		// Ignores damage from the smoke aura and from the smoke fist itself, so the replacement
		// hit below does not trigger this again.
		if (source == null || ElementalJutsuDamage.isIburiSmokeAura(source) || ElementalJutsuDamage.isIburiSmokeFist(source))
			return;
		ShinobiMeleeHitContext meleeHit = ShinobiMeleeHitContext.from(source, victim);
		ServerPlayerEntity attacker = meleeHit == null ? null : meleeHit.getPlayerAttacker();
		// Returns unless the hit has a player attacker and the claim under the smoke-fist id
		// succeeds.
		if (attacker == null || !meleeHit.claim(IburiJutsuCastHelper.SMOKE_FIST_REQUIREMENT_ID))
			return;
		IburiJutsuEntities.IburiSmokeFormEntity smokeForm = IburiJutsuCastHelper.getActiveSmokeForm(attacker);
		if (smokeForm == null || !smokeForm.isSmokeFistArmed() || !IburiJutsuEntities.isValidTarget(attacker, victim))
			return;
		// Example: a 4-damage punch becomes one 16-damage hit. The event is zeroed and cancelled
		// so the original 4 is not also applied. Hurt-resistance ticks are cleared for the new hit
		// and restored if it is refused.
		if (smokeForm.consumeSmokeFist(victim)) {
			float damage = event.getAmount() + 12.0F;
			event.setAmount(0.0F);
			event.setCanceled(true);
			int previousInvulnerableTime = victim.field_70172_ad;
			victim.field_70172_ad = 0;
			if (!victim.func_70097_a(ElementalJutsuDamage.forRequirement(IburiJutsuCastHelper.SMOKE_FIST_REQUIREMENT_ID, attacker), damage)) {
				victim.field_70172_ad = previousInvulnerableTime;
			}
		}
	}
}
