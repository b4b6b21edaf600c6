/*
 * Connects Forge server events to the village mission system, mostly by passing them on to
 * VillageMissionEngine, VillageMissionInteractionService and the persistence services. The
 * overworld tick drives the shared upkeep: journal compaction, reward-journal maintenance,
 * consuming durable checkpoint proofs and polling procurement checkpoints. After that it runs the
 * mission tick. World saves and server shutdown confirm fishing rewards only after
 * VillageMissionSavedData reports a durable write, and shutdown then waits for background writes
 * before clearing runtime caches. The remaining handlers guard mission coordinators from harm,
 * admit or reject mission entities as they load, credit damage to responsible players, and bar
 * competitive participants from changing blocks.
 */
package net.mcreator.iceeramen.systems.villagemissions;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.clanmissions.ClanMissionSystem;
import net.mcreator.iceeramen.systems.diagnostics.IceeServerDiagnostics;
import net.mcreator.iceeramen.systems.fishing.FishingMissionRewardService;
import net.mcreator.iceeramen.systems.party.ShinobiPartyRelations;
import net.mcreator.iceeramen.systems.progression.RewardlessCombatEntityPolicy;
import net.mcreator.iceeramen.systems.progression.ShinobiDamageFeedbackAttribution;
import net.mcreator.iceeramen.systems.squad.ShinobiSquadSystem;
import net.mcreator.iceeramen.systems.villagemissions.testing.VillageMissionCoordinateTestSystem;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.item.ArmorStandEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.ActionResultType;
import net.minecraft.util.DamageSource;
import net.minecraft.util.Hand;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinWorldEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.world.BlockEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.server.FMLServerStoppedEvent;
import net.minecraftforge.fml.event.server.FMLServerStoppingEvent;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class VillageMissionRuntimeEvents {
	private VillageMissionRuntimeEvents() {
	}

	@SubscribeEvent
	public static void onWorldTick(TickEvent.WorldTickEvent event) {
		// Acts only at the end of a tick, on the server side, in a ServerWorld.
		if (event.phase == TickEvent.Phase.END && !event.world.field_72995_K
				&& event.world instanceof ServerWorld) {
			ServerWorld world = (ServerWorld) event.world;
			// Other dimensions skip the persistence upkeep below, so it runs once per tick, from
			// the overworld only. If a dimension has no interaction sessions, it returns without
			// ticking at all.
			if (world.func_234923_W_() != World.field_234918_g_) {
				if (!VillageMissionInteractionService.hasSessionsFor(world))
					return;
				// The diagnostics scope measures the engine tick under a named label along with a
				// count taken from the world, and closes when the try block ends.
				try (IceeServerDiagnostics.Scope scope = IceeServerDiagnostics
						.begin("village_mission.world_tick", world.func_217369_A().size(), world)) {
					VillageMissionEngine.tick(world);
					return;
				}
			}
			// This upkeep has to run before the engine tick so that proofs and checkpoints made
			// durable since the last tick are handled first.
			VillageMissionTurnInJournal.pollCompaction(world.func_73046_m());
			FishingMissionRewardService.pollJournalMaintenance(world.func_73046_m());
			VillageMissionSavedData data = VillageMissionSavedData
					.getForPersistenceReceiptPoll(world);
			// A proof is consumed once, so a later poll or save event returns null and does not
			// confirm the same fishing rewards a second time.
			VillageMissionSavedData.FishingCheckpointProof proof = data
					.consumeDurableCheckpointProof();
			if (proof != null)
				FishingMissionRewardService.onWorldSaved(world.func_73046_m(), proof);
			VillageMissionEngine.pollTerminalProcurementCheckpoints(world, data);
			try (IceeServerDiagnostics.Scope scope = IceeServerDiagnostics
					.begin("village_mission.world_tick", world.func_217369_A().size(), world)) {
				VillageMissionEngine.tick(world);
			}
		}
	}

	@SubscribeEvent
	public static void onWorldSave(WorldEvent.Save event) {
		// Only the overworld's save confirms fishing rewards; other dimensions return early.
		if (!(event.getWorld() instanceof ServerWorld))
			return;
		ServerWorld world = (ServerWorld) event.getWorld();
		if (world.func_234923_W_() != World.field_234918_g_)
			return;
		try {
			VillageMissionSavedData data = VillageMissionSavedData
					.getForPersistenceReceiptPoll(world);
			// A proof is taken only when no write is pending and the durable copy matches the
			// canonical state. Otherwise it stays for a later tick or save.
			if (data.hasOutstandingPersistenceWrite() || !data.isDurableCanonicalCurrent())
				return;
			VillageMissionSavedData.FishingCheckpointProof proof = data
					.consumeDurableCheckpointProof();
			if (proof != null)
				FishingMissionRewardService.onWorldSaved(world.func_73046_m(), proof);
		} catch (RuntimeException ignored) {
		}
	}

	/**
	 * Lowest priority runs this after other stopping handlers, so mission state changed during
	 * shutdown is part of the final flush.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onServerStopping(FMLServerStoppingEvent event) {
		// When the flush fails, it returns before consuming any proof, so rewards tied to data
		// that did not become durable are not confirmed.
		if (!VillageMissionSavedData.flushForShutdown(event.getServer())) {
			IceeramenMod.LOGGER.error(
					"The final village mission SavedData checkpoint could not be made durable; it remains dirty.");
			return;
		}
		ServerWorld overworld = event.getServer().func_71218_a(World.field_234918_g_);
		if (overworld != null) {
			VillageMissionSavedData.FishingCheckpointProof proof = VillageMissionSavedData
					.getForPersistenceReceiptPoll(overworld).consumeDurableCheckpointProof();
			if (proof != null)
				FishingMissionRewardService.onWorldSaved(event.getServer(), proof);
		}
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onServerStopped(FMLServerStoppedEvent event) {
		// Each wait is tried even if an earlier one timed out. Runtime caches are cleared only
		// after all three have finished or given up.
		if (!VillageMissionSavedData.awaitAllPersistenceWrites())
			IceeramenMod.LOGGER.error(
					"Timed out waiting for the final village mission SavedData write during server shutdown.");
		if (!FishingMissionRewardService.drainJournalMaintenance(event.getServer()))
			IceeramenMod.LOGGER.error(
					"Timed out waiting for fishing reward WAL compaction during server shutdown.");
		// Procurement journal compaction gets at most 120 seconds before a timeout error is
		// logged.
		if (!VillageMissionTurnInJournal.drainCompactions(event.getServer(),
				120L, TimeUnit.SECONDS))
			IceeramenMod.LOGGER.error(
					"Timed out waiting for procurement turn-in WAL compaction during server shutdown.");
		VillageMissionInteractionService.clearRuntime();
		VillageMissionEngine.clearRuntimePerformanceCaches();
	}

	@SubscribeEvent
	public static void onPlayerSaved(PlayerEvent.SaveToFile event) {
		if (!(event.getPlayer() instanceof ServerPlayerEntity)
				|| !(event.getPlayer().field_70170_p instanceof ServerWorld)) {
			return;
		}
		ServerPlayerEntity player = (ServerPlayerEntity) event.getPlayer();
		try {
			// Player saves forward the overworld-independent mission data of the player's own
			// world to the fishing reward service; runtime failures are ignored so the player save
			// continues.
			FishingMissionRewardService.onPlayerSaved(player,
					VillageMissionSavedData.get((ServerWorld) player.field_70170_p));
		} catch (RuntimeException ignored) {
		}
	}

	@SubscribeEvent
	public static void onEntityJoinWorld(EntityJoinWorldEvent event) {
		Entity entity = event.getEntity();
		if (event.getWorld().field_72995_K || !(event.getWorld() instanceof ServerWorld))
			return;
		// Objective props are checked on every load. Returning false cancels the spawn, so a prop
		// the engine rejects never enters the world.
		if (entity instanceof VillageMissionObjectivePropEntity) {
			VillageMissionObjectivePropEntity prop = (VillageMissionObjectivePropEntity) entity;
			UUID coordinateTestOwner = VillageMissionInteractables.coordinateTestOwner(prop);
			boolean admitted;
			if (coordinateTestOwner != null) {
				// Coordinate-test props are admitted only while their owner's encounter test is active.
				admitted = VillageMissionInteractables.isAdmissionInProgress(prop)
						&& VillageMissionCoordinateTestSystem.isEncounterTestActive(coordinateTestOwner);
			} else {
				// A prop still in admission is being newly placed and must pass validation. Any
				// other prop is reloading from disk and must be adopted back into a live mission.
				admitted = VillageMissionInteractables.isAdmissionInProgress(prop)
						? VillageMissionEngine.validateNewObjectivePropAdmission(
								(ServerWorld) event.getWorld(), prop)
						: VillageMissionEngine.adoptLoadedObjectiveProp((ServerWorld) event.getWorld(),
								prop);
			}
			if (!admitted)
				event.setCanceled(true);
			return;
		}
		// Armor stands carrying the legacy interactable marking are adopted the same way; the
		// engine refuses unclaimed ones and they are cancelled.
		if (entity instanceof ArmorStandEntity
				&& VillageMissionInteractables.isLegacyInteractable(entity)) {
			ServerWorld world = (ServerWorld) event.getWorld();
			if (!VillageMissionEngine.adoptLoadedLegacyMarker(world, entity))
				event.setCanceled(true);
		}
	}

	@SubscribeEvent
	public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
		// Main hand only, because Forge fires this event once per hand and objectives would
		// otherwise trigger twice.
		if (event.getHand() != Hand.MAIN_HAND
				|| !(event.getPlayer() instanceof ServerPlayerEntity))
			return;
		ServerPlayerEntity player = (ServerPlayerEntity) event.getPlayer();
		Entity target = event.getTarget();
		// Rallying an escort NPC takes precedence. If the engine accepts the rally, the
		// interaction is consumed and objective handling is skipped.
		if (target instanceof ShinobiNpcEntity.CustomEntity
				&& VillageMissionEngine.rallyEscort(player,
						(ShinobiNpcEntity.CustomEntity) target)) {
			event.setCancellationResult(ActionResultType.SUCCESS);
			event.setCanceled(true);
			return;
		}
		if (VillageMissionInteractables.isInteractable(target)) {
			// The event is cancelled with SUCCESS before the engine runs, so the entity's own
			// interaction never happens even if objective handling fails.
			event.setCancellationResult(ActionResultType.SUCCESS);
			event.setCanceled(true);
			VillageMissionEngine.interactWithObjective(player, target);
		}
	}

	/**
	 * Highest priority lets coordinators and mission damage rules cancel the attack before any
	 * other listener reacts to it.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onLivingAttack(LivingAttackEvent event) {
		if (VillageMissionEngine.isMissionCoordinator(event.getEntityLiving())) {
			event.setCanceled(true);
			return;
		}
		// When the clan mission system claims this attacker/target pair, its rules apply and
		// village mission damage checks are skipped.
		if (ClanMissionSystem.handlesDamageInteraction(event.getSource().func_76346_g(),
				event.getSource().func_76364_f(), event.getEntityLiving())) {
			return;
		}
		Entity attacker = resolveDamageAttacker(event.getSource(), event.getEntityLiving());
		if (attacker != null && !VillageMissionEngine.canDamage(attacker, event.getEntityLiving()))
			event.setCanceled(true);
	}

	/**
	 * Picks the entity behind the damage by trying the source's first entity, then its other
	 * entity, then ShinobiDamageFeedbackAttribution's current source. In a server world, party
	 * relations may then map that entity to a responsible living entity, for example an owner; if
	 * none is found, the raw attacker is kept. Null source or target is allowed.
	 */
	public static Entity resolveDamageAttacker(DamageSource source, LivingEntity target) {
		Entity attacker = source == null ? null : source.func_76346_g();
		if (attacker == null && source != null)
			attacker = source.func_76364_f();
		if (attacker == null)
			attacker = ShinobiDamageFeedbackAttribution.getCurrentResponsibleSource();
		if (attacker != null && target != null && target.field_70170_p instanceof ServerWorld) {
			LivingEntity responsible = ShinobiPartyRelations
					.resolveResponsibleLivingEntity(attacker, (ServerWorld) target.field_70170_p);
			return responsible == null ? attacker : responsible;
		}
		return attacker;
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onCoordinatorDeath(LivingDeathEvent event) {
		if (!VillageMissionEngine.isMissionCoordinator(event.getEntityLiving()))
			return;
		// Coordinators cannot die: the death is cancelled and the entity's health is reset from
		// its own maximum-health accessor.
		event.setCanceled(true);
		event.getEntityLiving().func_70606_j(event.getEntityLiving().func_110138_aP());
	}

	@SubscribeEvent
	public static void onLivingHurt(LivingHurtEvent event) {
		if (!(event.getEntityLiving().field_70170_p instanceof ServerWorld))
			return;
		// Entities that suppress generic rewards earn no damage credit at all.
		if (RewardlessCombatEntityPolicy.suppressesGenericRewards(event.getEntityLiving()))
			return;
		// The responsible player is looked up from the source's first entity, then its other
		// entity, then damage-feedback attribution. Each step runs only if the previous one found
		// nobody.
		ServerPlayerEntity player = ShinobiPartyRelations.resolveResponsiblePlayer(
				event.getSource().func_76346_g(), (ServerWorld) event.getEntityLiving().field_70170_p);
		if (player == null)
			player = ShinobiPartyRelations.resolveResponsiblePlayer(
					event.getSource().func_76364_f(), (ServerWorld) event.getEntityLiving().field_70170_p);
		if (player == null)
			player = ShinobiDamageFeedbackAttribution.resolveResponsiblePlayer(event.getSource(),
					event.getEntityLiving(), (ServerWorld) event.getEntityLiving().field_70170_p);
		Entity trueSource = event.getSource().func_76346_g();
		Entity immediateSource = event.getSource().func_76364_f();
		// If a squad NPC is either source entity, the credit weight is halved. For example, a
		// squad-dealt hit of 8 is recorded as amount 8 with weight 0.5 instead of 1.0.
		boolean squadCredit = ShinobiSquadSystem.isSquadNpc(trueSource)
				|| ShinobiSquadSystem.isSquadNpc(immediateSource);
		if (player != null)
			VillageMissionEngine.recordDamage(player, event.getEntityLiving(), event.getAmount(),
					squadCredit ? 0.5D : 1.0D);
	}

	@SubscribeEvent
	public static void onPlayerDeath(LivingDeathEvent event) {
		if (event.getEntityLiving() instanceof ServerPlayerEntity)
			VillageMissionEngine.onPlayerDeath((ServerPlayerEntity) event.getEntityLiving());
	}

	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getPlayer() instanceof ServerPlayerEntity)
			VillageMissionEngine.onLogout((ServerPlayerEntity) event.getPlayer());
	}

	@SubscribeEvent
	public static void onPlayerClone(PlayerEvent.Clone event) {
		// Procurement progress is copied from the old player entity to its replacement whenever
		// Forge clones a player.
		if (event.getOriginal() instanceof ServerPlayerEntity
				&& event.getPlayer() instanceof ServerPlayerEntity)
			VillageMissionEngine.copyProcurementPersistence(
					(ServerPlayerEntity) event.getOriginal(), (ServerPlayerEntity) event.getPlayer());
	}

	@SubscribeEvent
	public static void onDimensionChanged(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (!(event.getPlayer() instanceof ServerPlayerEntity))
			return;
		ServerPlayerEntity player = (ServerPlayerEntity) event.getPlayer();
		// Changing dimension cancels the player's interaction sessions, and a competitive
		// participant is handled as if they had died.
		VillageMissionInteractionService.cancelPlayer(player);
		if (VillageMissionEngine.isCompetitiveParticipant(player))
			VillageMissionEngine.onPlayerDeath(player);
		// The carried-scroll visual is reconciled last, after any removal from competition.
		VillageMissionEngine.reconcileCarriedScrollVisual(player, true);
	}

	@SubscribeEvent
	public static void onStartTracking(PlayerEvent.StartTracking event) {
		// When a player starts tracking an entity, that entity's carried-scroll visual is sent to
		// the player.
		if (event.getPlayer() instanceof ServerPlayerEntity)
			VillageMissionEngine.syncCarriedScrollVisualTo((ServerPlayerEntity) event.getPlayer(),
					event.getTarget());
	}

	@SubscribeEvent
	public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
		if (event.getPlayer() instanceof ServerPlayerEntity)
			VillageMissionEngine.onRespawn((ServerPlayerEntity) event.getPlayer());
	}

	@SubscribeEvent
	public static void onBlockBreak(BlockEvent.BreakEvent event) {
		// Competitive participants cannot break blocks, place blocks, or right-click blocks; each
		// of these is cancelled for them.
		if (event.getPlayer() instanceof ServerPlayerEntity
				&& VillageMissionEngine.isCompetitiveParticipant(event.getPlayer()))
			event.setCanceled(true);
	}

	@SubscribeEvent
	public static void onBlockPlace(BlockEvent.EntityPlaceEvent event) {
		if (event.getEntity() instanceof ServerPlayerEntity
				&& VillageMissionEngine.isCompetitiveParticipant(event.getEntity()))
			event.setCanceled(true);
	}

	@SubscribeEvent
	public static void onBlockInteract(PlayerInteractEvent.RightClickBlock event) {
		if (event.getPlayer() instanceof ServerPlayerEntity
				&& VillageMissionEngine.isCompetitiveParticipant(event.getPlayer()))
			event.setCanceled(true);
	}
}
