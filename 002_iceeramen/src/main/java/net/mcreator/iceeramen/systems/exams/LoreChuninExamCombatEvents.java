/*
 * Forge hooks that enforce the exam rules. Item use and cancelable interactions are stopped for
 * players that LoreChuninEventService.canAct rejects. Attacks, damage, mob targeting, entity
 * projectile hits and explosion effects are cut off whenever LoreChuninExamCombatPolicy returns 0
 * for the pair. Every handler is registered at HIGHEST priority.
 */
package net.mcreator.iceeramen.systems.exams;

import java.util.Iterator;
import java.util.UUID;

import net.mcreator.iceeramen.systems.party.ShinobiPartyRelations;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.MobEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.math.EntityRayTraceResult;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.LivingSetAttackTargetEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.world.ExplosionEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class LoreChuninExamCombatEvents {
	private LoreChuninExamCombatEvents() {}
	@SubscribeEvent(priority = EventPriority.HIGHEST) public static void onUseItem(LivingEntityUseItemEvent.Start event) {
		if (event.getEntityLiving() instanceof ServerPlayerEntity && !LoreChuninEventService.canAct((ServerPlayerEntity) event.getEntityLiving()))
			event.setCanceled(true);
	}
	@SubscribeEvent(priority = EventPriority.HIGHEST) public static void onInteract(PlayerInteractEvent event) {
		// Only cancelable interact events are cancelled, because calling setCanceled on one that
		// isn't cancelable would throw.
		if (event.isCancelable() && event.getPlayer() instanceof ServerPlayerEntity
				&& !LoreChuninEventService.canAct((ServerPlayerEntity) event.getPlayer()))
			event.setCanceled(true);
	}
	@SubscribeEvent(priority = EventPriority.HIGHEST) public static void onAttack(LivingAttackEvent event) {
		if (LoreChuninExamCombatPolicy.decision(event.getSource(), event.getEntityLiving()) == 0) event.setCanceled(true);
	}
	@SubscribeEvent(priority = EventPriority.HIGHEST) public static void onHurt(LivingHurtEvent event) {
		// The amount is zeroed as well as cancelled, so a later listener that still receives the
		// cancelled event sees no damage.
		if (LoreChuninExamCombatPolicy.decision(event.getSource(), event.getEntityLiving()) == 0) {
			event.setAmount(0f);
			event.setCanceled(true);
		}
	}
	@SubscribeEvent(priority = EventPriority.HIGHEST) public static void onTarget(LivingSetAttackTargetEvent event) {
		// A blocked target is cleared by calling func_70624_b with null rather than by cancelling
		// the event.
		if (event.getEntityLiving() instanceof MobEntity && LoreChuninExamCombatPolicy.blocks(event.getEntityLiving(), event.getTarget()))
			((MobEntity) event.getEntityLiving()).func_70624_b(null);
	}
	@SubscribeEvent(priority = EventPriority.HIGHEST) public static void onProjectile(ProjectileImpactEvent event) {
		// Only hits on an entity are checked; block hits go through.
		if (event.getRayTraceResult() instanceof EntityRayTraceResult
				&& LoreChuninExamCombatPolicy.blocks(event.getEntity(), ((EntityRayTraceResult) event.getRayTraceResult()).func_216348_a()))
			event.setCanceled(true);
	}
	@SubscribeEvent(priority = EventPriority.HIGHEST) public static void onExplosion(ExplosionEvent.Detonate event) {
		if (event.getWorld().field_72995_K) return;
		// The source is func_94613_c, falling back to getExploder when that is null.
		Entity source = event.getExplosion().func_94613_c();
		if (source == null) source = event.getExplosion().getExploder();
		Iterator<Entity> affected = event.getAffectedEntities().iterator();
		while (affected.hasNext()) {
			Entity target = affected.next();
			if (!(target instanceof LivingEntity)) continue;
			// Removing a target from the affected list spares it from this explosion. This happens
			// when the target's responsible player is combat-locked, whatever the source, or when
			// the policy blocks the source against the target.
			UUID owner = ShinobiPartyRelations.resolveResponsiblePlayerId(target, (ServerWorld) event.getWorld());
			if ((owner != null && LoreChuninEventService.isCombatLocked(owner))
					|| LoreChuninExamCombatPolicy.blocks(source, target))
				affected.remove();
		}
	}
}
