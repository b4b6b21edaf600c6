/*
 * Forge event handlers that stop harmful projectiles, explosions, attacks and hurt events between
 * protected entities, deferring each decision to ShinobiPartyRelations, which also sends the
 * notification. They also keep the village PvP protection service's per-player state in step with
 * logins, logouts and server shutdown. The damage handlers run at highest priority so they act
 * before normal listeners. For player targets, a pending Uzumaki heal bite may consume a melee hit
 * before the party rules are checked.
 */
package net.mcreator.iceeramen.systems.party;

import java.util.Iterator;

import net.mcreator.iceeramen.systems.jutsu.ShinobiMeleeHitContext;
import net.mcreator.iceeramen.systems.jutsu.UzumakiJutsuCastHelper;
import net.mcreator.iceeramen.systems.weapons.MoonWeaponProjectiles;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.item.ExperienceBottleEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.entity.projectile.PotionEntity;
import net.minecraft.potion.EffectInstance;
import net.minecraft.potion.EffectType;
import net.minecraft.potion.PotionUtils;
import net.minecraft.util.DamageSource;
import net.minecraft.util.math.EntityRayTraceResult;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.world.ExplosionEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.server.FMLServerStoppedEvent;

@Mod.EventBusSubscriber
public final class ShinobiPartyEvents {
	private ShinobiPartyEvents() {
	}

	@SubscribeEvent
	public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
		if (event.getPlayer() instanceof ServerPlayerEntity) {
			// The protection entry for this UUID is invalidated before the party manager sees the
			// player, so no entry from an earlier session is reused.
			VillagePvpProtectionService.invalidate(event.getPlayer().func_110124_au());
			ShinobiPartyManager.onLogin((ServerPlayerEntity) event.getPlayer());
		}
	}

	@SubscribeEvent
	public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getPlayer() instanceof ServerPlayerEntity) {
			// The party manager handles the logout first; only then is the player's protection
			// state dropped.
			ShinobiPartyManager.onLogout((ServerPlayerEntity) event.getPlayer());
			VillagePvpProtectionService.clearPlayer(event.getPlayer().func_110124_au());
		}
	}

	@SubscribeEvent
	public static void onServerStopped(FMLServerStoppedEvent event) {
		VillagePvpProtectionService.clearRuntime();
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onProjectileImpact(ProjectileImpactEvent event) {
		// Already-cancelled impacts are left alone, beneficial projectiles are never blocked, and
		// block hits pass because only entity hits have a target to protect.
		if (event.isCanceled() || isBeneficialProjectile(event.getEntity())
				|| !(event.getRayTraceResult() instanceof EntityRayTraceResult)) {
			return;
		}
		Entity target = ((EntityRayTraceResult) event.getRayTraceResult()).func_216348_a();
		if (target instanceof LivingEntity
				&& ShinobiPartyRelations.shouldBlockVillagePvpProtectionAndNotify(event.getEntity(), (LivingEntity) target)) {
			event.setCanceled(true);
		}
	}

	private static boolean isBeneficialProjectile(Entity projectile) {
		if (projectile instanceof ExperienceBottleEntity) {
			return true;
		}
		// A moon projectile counts as beneficial unless it reports a hostile impact.
		if (projectile instanceof MoonWeaponProjectiles.MoonProjectile
				&& !((MoonWeaponProjectiles.MoonProjectile) projectile).isHostileImpact()) {
			return true;
		}
		if (!(projectile instanceof PotionEntity)) {
			return false;
		}
		// A thrown potion counts as beneficial only if none of its effects is harmful
		for (EffectInstance effect : PotionUtils.func_185189_a(((PotionEntity) projectile).func_184543_l())) {
			// A healing potion that also carries weakness returns false here, while a potion with
			// no effects falls through to true.
			if (effect.func_188419_a().func_220303_e() == EffectType.HARMFUL) {
				return false;
			}
		}
		return true;
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onExplosionDetonate(ExplosionEvent.Detonate event) {
		// Client worlds are skipped, so only the server edits the affected list.
		if (event == null || event.getWorld().field_72995_K) {
			return;
		}
		Entity source = event.getExplosion().func_94613_c();
		if (source == null) {
			// With no entity from the first lookup, the exploder is tried; with neither, the
			// explosion cannot be attributed and nothing is filtered.
			source = event.getExplosion().getExploder();
		}
		if (source == null) {
			return;
		}
		Iterator<Entity> affected = event.getAffectedEntities().iterator();
		while (affected.hasNext()) {
			Entity target = affected.next();
			if (target instanceof LivingEntity
					&& ShinobiPartyRelations.shouldBlockVillagePvpProtectionAndNotify(source, (LivingEntity) target)) {
				// Removing through the iterator avoids a ConcurrentModificationException and
				// spares the target from this explosion's damage and knockback.
				affected.remove();
			}
		}
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onFriendlyAttack(LivingAttackEvent event) {
		if (!event.isCanceled() && shouldCancel(event.getSource(), event.getEntityLiving())) {
			event.setCanceled(true);
		}
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onFriendlyHurt(LivingHurtEvent event) {
		if (!event.isCanceled() && shouldCancel(event.getSource(), event.getEntityLiving())) {
			// The amount is zeroed as well as cancelled, so a listener that still receives
			// cancelled events sees no damage.
			event.setAmount(0);
			event.setCanceled(true);
		}
	}

	private static boolean shouldCancel(DamageSource source, LivingEntity target) {
		// Only server player targets are protected against direct damage here.
		if (!(target instanceof ServerPlayerEntity)) {
			return false;
		}
		// A melee hit used as the Uzumaki heal bite support is consumed instead of dealing damage
		ShinobiMeleeHitContext melee = ShinobiMeleeHitContext.from(source, target);
		// The && order matters: the claim happens only with a player attacker, and the heal bite
		// is consumed only after a successful claim.
		if (melee != null && melee.getPlayerAttacker() != null && melee.claim("uzumaki_heal_bite")
				&& UzumakiJutsuCastHelper.consumeHealBiteSupportHit(melee.getPlayerAttacker(), target)) {
			return true;
		}
		// Otherwise the party relations decide, notifying when they block.
		return ShinobiPartyRelations.shouldBlockPlayerDamageAndNotify(source, target);
	}
}
