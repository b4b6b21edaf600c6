/*
 * Forge event hooks that forward world ticks, player lifecycle events, interactions and combat
 * events to ClanMissionSystem, which decides the outcome. Attack, projectile, knockback, potion
 * and experience hooks run at HIGHEST priority and cancel or zero the event when the mission rules
 * say so. Death and drop hooks run at LOWEST, so they see the event after other listeners.
 * normalizeAndRecordFinalDamage carries no subscription, so damage is adjusted only when other
 * code calls it.
 */
package net.mcreator.iceeramen.systems.clanmissions;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.diagnostics.IceeServerDiagnostics;
import net.mcreator.iceeramen.systems.party.ShinobiPartyRelations;
import net.minecraft.entity.Entity;
import net.minecraft.entity.item.ItemEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.entity.projectile.ProjectileEntity;
import net.minecraft.util.ActionResultType;
import net.minecraft.util.Hand;
import net.minecraft.util.math.EntityRayTraceResult;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinWorldEvent;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingExperienceDropEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.event.entity.living.PotionEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.server.FMLServerStoppedEvent;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class ClanMissionRuntimeEvents {
	private ClanMissionRuntimeEvents() {
	}

	@SubscribeEvent
	public static void onWorldTick(TickEvent.WorldTickEvent event) {
		// Runs once per tick, at the end phase and on the server only, and wraps the mission tick
		// in a diagnostics scope tagged with the world's player count.
		if (event.phase == TickEvent.Phase.END && !event.world.field_72995_K
				&& event.world instanceof ServerWorld world) {
			try (var scope = IceeServerDiagnostics.begin("clan_mission.world_tick",
					world.func_217369_A().size(), world)) {
				ClanMissionSystem.onWorldTick(world);
			}
		}
	}

	@SubscribeEvent
	public static void onServerStopped(FMLServerStoppedEvent event) {
		ClanMissionSystem.onServerStopped();
	}

	@SubscribeEvent
	public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
		if (event.getPlayer() instanceof ServerPlayerEntity player)
			ClanMissionSystem.onLifecycleSync(player);
	}

	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		// Logging out and changing dimension both go through the same unavailable path, while
		// login and respawn resync the player.
		if (event.getPlayer() instanceof ServerPlayerEntity player)
			ClanMissionSystem.onPlayerUnavailable(player);
	}

	@SubscribeEvent
	public static void onDimensionChanged(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (event.getPlayer() instanceof ServerPlayerEntity player)
			ClanMissionSystem.onPlayerUnavailable(player);
	}

	@SubscribeEvent
	public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
		if (event.getPlayer() instanceof ServerPlayerEntity player)
			ClanMissionSystem.onLifecycleSync(player);
	}

	@SubscribeEvent
	public static void onInteract(PlayerInteractEvent.EntityInteract event) {
		// Only main-hand interactions are handled, so one right click cannot trigger mission logic
		// twice, once per hand.
		if (event.getHand() != Hand.MAIN_HAND || !(event.getPlayer() instanceof ServerPlayerEntity player)
				|| !(event.getTarget() instanceof ShinobiNpcEntity.CustomEntity npc)) {
			return;
		}
		if (ClanMissionSystem.interact(player, npc)) {
			// Cancelling with SUCCESS reports the click as handled and stops the normal entity
			// interaction once the mission system has consumed it.
			event.setCancellationResult(ActionResultType.SUCCESS);
			event.setCanceled(true);
		}
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onEntityJoinWorld(EntityJoinWorldEvent event) {
		// Registration happens only on the logical server, as soon as the entity enters the world.
		if (!event.getWorld().field_72995_K)
			ClanMissionSystem.registerItachiNightSpawnedEffect(event.getEntity());
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onLivingAttack(LivingAttackEvent event) {
		// Both the true source and the direct source are passed, so the mission rules can judge
		// thrown or shot attacks by their owner as well as by the projectile.
		if (!ClanMissionSystem.canDamage(event.getSource().func_76346_g(),
				event.getSource().func_76364_f(), event.getEntityLiving()))
			event.setCanceled(true);
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onProjectileImpact(ProjectileImpactEvent event) {
		// Only projectile hits that land on an entity are checked, and block hits pass through
		// untouched.
		if (!(event.getEntity() instanceof ProjectileEntity projectile)
				|| !(event.getRayTraceResult() instanceof EntityRayTraceResult entityHit))
			return;
		Entity hit = entityHit.func_216348_a();
		// Special mission projectiles follow their own impact rules and return early, so they
		// never reach the actor check below.
		if (ClanMissionSystem.isItachiNightEffect(projectile)) {
			if (!ClanMissionSystem.canItachiNightEffectImpact(projectile, hit))
				event.setCanceled(true);
			return;
		}
		if (ClanMissionSystem.isItachiAnbuProjectile(projectile)) {
			if (!ClanMissionSystem.canItachiAnbuProjectileImpact(projectile, hit))
				event.setCanceled(true);
			return;
		}
		// For ordinary projectiles, only hits on these mission actors are checked, using the
		// projectile's owner as the attacker.
		if (hit instanceof ShinobiNpcEntity.CustomEntity && (ClanMissionSystem.isSeveringBondsActor((ShinobiNpcEntity.CustomEntity) hit)
				|| ClanMissionSystem.isSurpassingSerpentOrochimaru((ShinobiNpcEntity.CustomEntity) hit)
				|| ClanMissionSystem.isHuntCombatItachi((ShinobiNpcEntity.CustomEntity) hit)
				|| ClanMissionSystem.isFatedBrothersActor((ShinobiNpcEntity.CustomEntity) hit)
				|| ClanMissionSystem.isItachiAnbuActor((ShinobiNpcEntity.CustomEntity) hit)
				|| ClanMissionSystem.isItachiNightActor((ShinobiNpcEntity.CustomEntity) hit)) && !ClanMissionSystem.canDamage(
						projectile.func_234616_v_(), projectile, (ShinobiNpcEntity.CustomEntity) hit)) {
			event.setCanceled(true);
		}
	}

	public static void normalizeAndRecordFinalDamage(LivingDamageEvent event) {
		// Cancelled events and events without a source or victim are left alone.
		if (event == null || event.isCanceled() || event.getSource() == null || event.getEntityLiving() == null)
			return;
		Entity trueSource = event.getSource().func_76346_g();
		Entity immediateSource = event.getSource().func_76364_f();
		float normalized = ClanMissionSystem.normalizeFinalDamage(event.getEntityLiving(), event.getSource(),
				event.getAmount());
		// The amount is replaced before recording, so the recorded damage matches the damage that
		// is actually dealt.
		event.setAmount(normalized);
		ClanMissionSystem.recordClanDamage(event.getEntityLiving(), trueSource, immediateSource, normalized);
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onLivingKnockBack(LivingKnockBackEvent event) {
		// Mission actors ignore all knockback.
		if (event.getEntityLiving() instanceof ShinobiNpcEntity.CustomEntity
				&& ClanMissionSystem.isClanMissionActor((ShinobiNpcEntity.CustomEntity) event.getEntityLiving())) {
			event.setCanceled(true);
		}
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onPotionApplicable(PotionEvent.PotionApplicableEvent event) {
		// Denying applicability blocks every potion effect on mission actors.
		if (event.getEntityLiving() instanceof ShinobiNpcEntity.CustomEntity
				&& ClanMissionSystem.isClanMissionActor((ShinobiNpcEntity.CustomEntity) event.getEntityLiving()))
			event.setResult(Event.Result.DENY);
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onLivingDeath(LivingDeathEvent event) {
		if (event.getEntityLiving() instanceof ServerPlayerEntity player) {
			ClanMissionSystem.onPlayerDeath(player);
		} else if (event.getEntityLiving() instanceof ShinobiNpcEntity.CustomEntity
				&& event.getEntityLiving().field_70170_p instanceof ServerWorld world) {
			// Credit goes to the player behind the true source first and then the direct source.
			// If neither resolves, null is passed on.
			ServerPlayerEntity player = ShinobiPartyRelations.resolveResponsiblePlayer(event.getSource().func_76346_g(), world);
			if (player == null)
				player = ShinobiPartyRelations.resolveResponsiblePlayer(event.getSource().func_76364_f(), world);
			ClanMissionSystem.onClanActorDeath((ShinobiNpcEntity.CustomEntity) event.getEntityLiving(), player);
		}
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onLivingDrops(LivingDropsEvent event) {
		if (!(event.getEntityLiving() instanceof ShinobiNpcEntity.CustomEntity npc))
			return;
		// These mission actors drop nothing, while prisoners keep all drops except the katana.
		if (ClanMissionSystem.isSeveringBondsActor(npc) || ClanMissionSystem.isSurpassingSerpentOrochimaru(npc)
				|| ClanMissionSystem.isHuntForItachiActor(npc) || ClanMissionSystem.isItachiAnbuActor(npc)
				|| ClanMissionSystem.isFatedBrothersActor(npc)
				|| ClanMissionSystem.isItachiShisui(npc)
				|| ClanMissionSystem.isItachiNightActor(npc))
			event.getDrops().clear();
		else if (ClanMissionSystem.isPrisoner(npc))
			event.getDrops().removeIf(ClanMissionRuntimeEvents::isPrisonerKatana);
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onExperienceDrop(LivingExperienceDropEvent event) {
		// Mission actors give no experience on death.
		if (event.getEntityLiving() instanceof ShinobiNpcEntity.CustomEntity
				&& ClanMissionSystem.isClanMissionActor((ShinobiNpcEntity.CustomEntity) event.getEntityLiving()))
			event.setDroppedExperience(0);
	}

	private static boolean isPrisonerKatana(ItemEntity drop) {
		// The katana is matched by comparing its registry name as a string, and an item without a
		// registry name never matches.
		return drop != null && drop.func_92059_d().func_77973_b().getRegistryName() != null
				&& "iceeramen:itachi_katana".equals(drop.func_92059_d().func_77973_b().getRegistryName().toString());
	}
}
