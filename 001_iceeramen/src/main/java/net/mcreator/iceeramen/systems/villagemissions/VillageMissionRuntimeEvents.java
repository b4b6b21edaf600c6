/*
 * Forwards server-side Forge events to VillageMissionEngine and the helper systems it relies on.
 * Each world's end-of-tick drives the engine. Objective props and legacy armor-stand markers
 * entering a world are admitted or rejected. Right-clicks on coordinators, escorts and objectives
 * are consumed. Attacks and deaths are filtered so coordinators cannot be harmed and the engine's
 * damage rules apply. Hurt damage is credited to a responsible player, player lifecycle events
 * keep engine state in step, and competitive participants are kept from touching blocks.
 */
package net.mcreator.iceeramen.systems.villagemissions;

import java.util.UUID;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.clanmissions.ClanMissionSystem;
import net.mcreator.iceeramen.systems.party.ShinobiPartyRelations;
import net.mcreator.iceeramen.systems.progression.ShinobiDamageFeedbackAttribution;
import net.mcreator.iceeramen.systems.squad.ShinobiSquadSystem;
import net.mcreator.iceeramen.systems.villagemissions.testing.VillageMissionCoordinateTestSystem;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.item.ArmorStandEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.ActionResultType;
import net.minecraft.util.Hand;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinWorldEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.world.BlockEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Routes world, entity, player and block events that affect village missions
 * to the authoritative mission engine.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class VillageMissionRuntimeEvents {
	/**
	 * Holds only static handlers, so it is never instantiated.
	 */
	private VillageMissionRuntimeEvents() {
	}

	@SubscribeEvent
	public static void onWorldTick(TickEvent.WorldTickEvent event) {
		// Only the END phase of a server world passes, so the engine ticks once per world per
		// tick, after that world's own update.
		if (event.phase == TickEvent.Phase.END && !event.world.field_72995_K && event.world instanceof ServerWorld) {
			VillageMissionEngine.tick((ServerWorld) event.world);
		}
	}

	@SubscribeEvent
	public static void onEntityJoinWorld(EntityJoinWorldEvent event) {
		Entity entity = event.getEntity();
		// Admission decisions are made on the server only; any other world lets the entity join
		// untouched.
		if (event.getWorld().field_72995_K || !(event.getWorld() instanceof ServerWorld))
			return;

		if (entity instanceof VillageMissionObjectivePropEntity) {
			VillageMissionObjectivePropEntity prop = (VillageMissionObjectivePropEntity) entity;
			UUID coordinateTestOwner = VillageMissionInteractables.coordinateTestOwner(prop);
			boolean admitted;
			// A prop bound to a coordinate-test owner is admitted only while it is still
			// mid-admission and that owner's encounter test is active, so a test prop that reloads
			// after its test has ended is dropped.
			if (coordinateTestOwner != null) {
				admitted = VillageMissionInteractables.isAdmissionInProgress(prop)
						&& VillageMissionCoordinateTestSystem.isEncounterTestActive(coordinateTestOwner);
			} else if (VillageMissionInteractables.isAdmissionInProgress(prop)) {
				// A prop still flagged as being admitted is a fresh spawn, and the engine
				// validates it.
				admitted = VillageMissionEngine.validateNewObjectivePropAdmission((ServerWorld) event.getWorld(), prop);
			} else {
				// Any other prop is one being loaded back into the world, and the engine decides
				// whether to adopt it.
				admitted = VillageMissionEngine.adoptLoadedObjectiveProp((ServerWorld) event.getWorld(), prop);
			}
			if (!admitted) {
				// Canceling the join event keeps the entity out of the world.
				event.setCanceled(true);
			}
			return;
		}

		if (entity instanceof ArmorStandEntity && VillageMissionInteractables.isLegacyInteractable(entity)) {
			ServerWorld world = (ServerWorld) event.getWorld();
			// Legacy armor-stand markers follow the same rule: if the engine does not adopt one,
			// its join is canceled.
			if (!VillageMissionEngine.adoptLoadedLegacyMarker(world, entity)) {
				event.setCanceled(true);
			}
		}
	}

	@SubscribeEvent
	public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
		// Only the main-hand event is handled, so each right-click is processed once; off-hand
		// events and non-server players pass through.
		if (event.getHand() != Hand.MAIN_HAND || !(event.getPlayer() instanceof ServerPlayerEntity))
			return;
		final ServerPlayerEntity player = (ServerPlayerEntity) event.getPlayer();
		final Entity target = event.getTarget();
		// Branch order matters. The coordinator desk wins first. rallyEscort is called only for
		// NPCs that are not coordinators, and only its true result consumes the click. Generic
		// objectives come last. Each consumed click is canceled with SUCCESS so the normal
		// interaction does not run.
		if (target instanceof ShinobiNpcEntity.CustomEntity && "village_mission_coordinator"
				.equals(((ShinobiNpcEntity.CustomEntity) target).getEncounterType())) {
			event.setCancellationResult(ActionResultType.SUCCESS);
			event.setCanceled(true);
			VillageMissionEngine.openCoordinatorDesk(player, (ShinobiNpcEntity.CustomEntity) target);
		} else if (target instanceof ShinobiNpcEntity.CustomEntity
				&& VillageMissionEngine.rallyEscort(player, (ShinobiNpcEntity.CustomEntity) target)) {
			event.setCancellationResult(ActionResultType.SUCCESS);
			event.setCanceled(true);
		} else if (VillageMissionInteractables.isInteractable(target)) {
			event.setCancellationResult(ActionResultType.SUCCESS);
			event.setCanceled(true);
			VillageMissionEngine.interactWithObjective(player, target);
		}
	}

	/**
	 * Runs at HIGHEST priority so its cancellations come before lower-priority handlers.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onLivingAttack(LivingAttackEvent event) {
		// Mission coordinators ignore every attack, whatever the source.
		if (VillageMissionEngine.isMissionCoordinator(event.getEntityLiving())) {
			event.setCanceled(true);
			return;
		}
		// When the clan mission system claims the interaction, the village rules are skipped and
		// the attack is left uncanceled.
		if (ClanMissionSystem.handlesDamageInteraction(
				event.getSource().func_76346_g(), event.getSource().func_76364_f(),
				event.getEntityLiving())) {
			return;
		}
		Entity attacker = resolveDamageAttacker(event);
		// An attack with no attacker that can be resolved is never canceled here.
		if (attacker != null && !VillageMissionEngine.canDamage(attacker, event.getEntityLiving())) {
			event.setCanceled(true);
		}
	}

	/**
	 * Picks the true source first, then the immediate source, then the source currently recorded
	 * by damage-feedback attribution. In a server world it maps that entity through party
	 * relations and falls back to the raw entity when no responsible living entity resolves.
	 */
	private static Entity resolveDamageAttacker(LivingAttackEvent event) {
		Entity attacker = event.getSource().func_76346_g();
		if (attacker == null) {
			attacker = event.getSource().func_76364_f();
		}
		if (attacker == null) {
			attacker = ShinobiDamageFeedbackAttribution.getCurrentResponsibleSource();
		}
		if (attacker != null && event.getEntityLiving().field_70170_p instanceof ServerWorld) {
			LivingEntity responsible = ShinobiPartyRelations.resolveResponsibleLivingEntity(
					attacker, (ServerWorld) event.getEntityLiving().field_70170_p);
			return responsible == null ? attacker : responsible;
		}
		return attacker;
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onCoordinatorDeath(LivingDeathEvent event) {
		// Also at HIGHEST priority: a coordinator's death is always canceled, so it never dies.
		if (!VillageMissionEngine.isMissionCoordinator(event.getEntityLiving())) {
			return;
		}
		event.setCanceled(true);
		event.getEntityLiving().func_70606_j(event.getEntityLiving().func_110138_aP());
	}

	@SubscribeEvent
	public static void onLivingHurt(LivingHurtEvent event) {
		if (!(event.getEntityLiving().field_70170_p instanceof ServerWorld))
			return;
		// Credit goes to the player responsible for the true source, falling back to the immediate
		// source when that yields no player.
		ServerPlayerEntity player = ShinobiPartyRelations.resolveResponsiblePlayer(
				event.getSource().func_76346_g(), (ServerWorld) event.getEntityLiving().field_70170_p);
		if (player == null) {
			player = ShinobiPartyRelations.resolveResponsiblePlayer(
					event.getSource().func_76364_f(), (ServerWorld) event.getEntityLiving().field_70170_p);
		}
		Entity trueSource = event.getSource().func_76346_g();
		Entity immediateSource = event.getSource().func_76364_f();
		// Damage from a squad NPC counts at half weight. For example, 8 damage dealt through a
		// player's squad NPC is recorded with factor 0.5, while the same hit dealt directly uses
		// 1.0.
		boolean squadCredit = ShinobiSquadSystem.isSquadNpc(trueSource)
				|| ShinobiSquadSystem.isSquadNpc(immediateSource);
		// Damage with no responsible player is not recorded.
		if (player != null) {
			VillageMissionEngine.recordDamage(player, event.getEntityLiving(), event.getAmount(),
					squadCredit ? 0.5D : 1.0D);
		}
	}

	@SubscribeEvent
	public static void onPlayerDeath(LivingDeathEvent event) {
		// Every server player's death is forwarded, independent of the coordinator death handler
		// above.
		if (event.getEntityLiving() instanceof ServerPlayerEntity) {
			VillageMissionEngine.onPlayerDeath((ServerPlayerEntity) event.getEntityLiving());
		}
	}

	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getPlayer() instanceof ServerPlayerEntity) {
			VillageMissionEngine.onLogout((ServerPlayerEntity) event.getPlayer());
		}
	}

	@SubscribeEvent
	public static void onPlayerClone(PlayerEvent.Clone event) {
		if (event.getOriginal() instanceof ServerPlayerEntity
				&& event.getPlayer() instanceof ServerPlayerEntity) {
			// When the player object is replaced, procurement persistence moves from the old
			// object to the new one.
			VillageMissionEngine.copyProcurementPersistence(
					(ServerPlayerEntity) event.getOriginal(), (ServerPlayerEntity) event.getPlayer());
		}
	}

	@SubscribeEvent
	public static void onDimensionChanged(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (!(event.getPlayer() instanceof ServerPlayerEntity))
			return;
		ServerPlayerEntity player = (ServerPlayerEntity) event.getPlayer();
		// Pending interactions are canceled first. A competitive participant who changes dimension
		// is handled as if they had died. The carried-scroll visual and coordinator presence are
		// then rebuilt for the new dimension.
		VillageMissionInteractionService.cancelPlayer(player);
		if (VillageMissionEngine.isCompetitiveParticipant(player)) {
			VillageMissionEngine.onPlayerDeath(player);
		}
		VillageMissionEngine.reconcileCarriedScrollVisual(player, true);
		VillageMissionEngine.refreshCoordinatorPresence(player);
	}

	@SubscribeEvent
	public static void onStartTracking(PlayerEvent.StartTracking event) {
		if (event.getPlayer() instanceof ServerPlayerEntity) {
			// When a player starts tracking an entity, that player is sent the target's
			// carried-scroll visual.
			VillageMissionEngine.syncCarriedScrollVisualTo(
					(ServerPlayerEntity) event.getPlayer(), event.getTarget());
		}
	}

	@SubscribeEvent
	public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
		if (event.getPlayer() instanceof ServerPlayerEntity) {
			VillageMissionEngine.onRespawn((ServerPlayerEntity) event.getPlayer());
		}
	}

	@SubscribeEvent
	public static void onBlockBreak(BlockEvent.BreakEvent event) {
		// Competitive participants cannot break, place or right-click blocks. The place event uses
		// getEntity, because its placer need not be a player.
		if (event.getPlayer() instanceof ServerPlayerEntity
				&& VillageMissionEngine.isCompetitiveParticipant(event.getPlayer())) {
			event.setCanceled(true);
		}
	}

	@SubscribeEvent
	public static void onBlockPlace(BlockEvent.EntityPlaceEvent event) {
		if (event.getEntity() instanceof ServerPlayerEntity
				&& VillageMissionEngine.isCompetitiveParticipant(event.getEntity())) {
			event.setCanceled(true);
		}
	}

	@SubscribeEvent
	public static void onBlockInteract(PlayerInteractEvent.RightClickBlock event) {
		if (event.getPlayer() instanceof ServerPlayerEntity
				&& VillageMissionEngine.isCompetitiveParticipant(event.getPlayer())) {
			event.setCanceled(true);
		}
	}
}
