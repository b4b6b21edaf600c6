package net.mcreator.iceeramen.systems.villagemissions;
import java.util.UUID;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.bosses.ManagedWorldBossActorPolicy;
import net.mcreator.iceeramen.systems.clanmissions.ClanMissionSystem;
import net.mcreator.iceeramen.systems.facilitydefense.FacilityDefenseActorControl;
import net.mcreator.iceeramen.systems.jutsu.TsuchigumoExplosionProtectionSystem;
import net.mcreator.iceeramen.systems.squad.ShinobiSquadSystem;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.server.ServerWorld;

/**
 * Server-side rules that keep village mission instances apart: which instance an entity belongs
 * to, who may see, interact with or damage whom, and how objective interactions complete.
 */
public final class VillageMissionEngine {

	/** Only hostile NPC defeats in eliminate or defend objectives count toward direct combat progress. */
	static boolean countsTowardDirectCombatProgress(VillageMissionDefinition.Objective objective,
			VillageMissionSpawnRoster.Requirement requirement, String team) {
		// All four conditions must hold, and the team must be exactly "hostile"; a null team never
		// counts.
		return objective != null && requirement != null &&
				(objective.type == VillageMissionTypes.ObjectiveType.ELIMINATE
						|| objective.type == VillageMissionTypes.ObjectiveType.DEFEND) &&
				requirement.kind == VillageMissionSpawnRoster.Kind.HOSTILE_NPC &&
				"hostile".equals(team);
	}

	/** Contact NPCs recover after death unless their death fails the mission. */
	static boolean recoversAfterActorDeath(VillageMissionDefinition.Objective objective,
			VillageMissionSpawnRoster.Requirement requirement, String actorKey, String team) {
		return requirement != null && requirement.kind == VillageMissionSpawnRoster.Kind.CONTACT_NPC &&
				!failsMissionOnActorDeath(objective, requirement, actorKey, team);
	}

	/** Centralized policy for mission-relevant actor deaths. */
	static boolean failsMissionOnActorDeath(VillageMissionDefinition.Objective objective,
			VillageMissionSpawnRoster.Requirement requirement, String actorKey, String team) {
		// A null objective or a missing actor key never fails the mission, so callers without an
		// actor identity cannot trigger a failure.
		if(objective == null || actorKey == null || actorKey.isEmpty()) return false;
		// An escort objective with an empty actor key means the actor "escort", the same fallback
		// rallyEscort uses. A civilian death fails the mission whatever the objective type.
		return isProtectedActor(objective, actorKey) ||
				(objective.type == VillageMissionTypes.ObjectiveType.ESCORT &&
						actorKey.equals(objective.actorKey.isEmpty() ? "escort" : objective.actorKey)) ||
				"civilian".equals(team);
	}

	/** Returns true when the supplied entity is the village mission coordinator NPC. */
	public static boolean isMissionCoordinator(net.minecraft.entity.Entity entity) {
		return entity instanceof ShinobiNpcEntity.CustomEntity &&
				"village_mission_coordinator".equals(((ShinobiNpcEntity.CustomEntity) entity).getEncounterType());
	}

	/**
	 * Two entities outside any mission are not the same instance; canInteract treats that same
	 * case the other way.
	 */
	public static boolean sameActiveInstance(net.minecraft.entity.Entity first, net.minecraft.entity.Entity second) {
		UUID firstId = instanceId(first);
		UUID secondId = instanceId(second);
		return firstId != null && firstId.equals(secondId);
	}

	/**
	 * Resolution order: interactable identity first, then the NPC's stored id, then a squad NPC's
	 * owner, then a player's own active mission. Terminal instances resolve to null.
	 */
	public static UUID instanceId(net.minecraft.entity.Entity entity) {
		UUID interactionInstance = VillageMissionInteractables.instanceId(entity);
		if(interactionInstance != null) return interactionInstance;
		if(entity instanceof ShinobiNpcEntity.CustomEntity) {
			ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) entity;
			// Clan mission actors never belong to a village mission instance, even with a stored
			// id.
			if(ClanMissionSystem.isClanMissionActor(npc)) return null;
			String id = npc.getMissionInstanceId();
			// A stored id wins over the squad owner lookup. A malformed id yields null instead of
			// throwing.
			if(!id.isEmpty()) {
				try {
					return UUID.fromString(id);
				} catch(IllegalArgumentException ignored) {
					return null;
				}
			}
			if(ShinobiSquadSystem.isSquadNpc(npc) && npc.getOwnerUUID() != null &&
					entity.field_70170_p instanceof ServerWorld) {
				VillageMissionInstance instance = VillageMissionSavedData.get((ServerWorld) entity.field_70170_p)
						.getActive(npc.getOwnerUUID());
				return instance != null && !instance.isTerminal() ? instance.instanceId : null;
			}
			return null;
		}
		if(entity instanceof ServerPlayerEntity && entity.field_70170_p instanceof ServerWorld) {
			VillageMissionInstance instance = VillageMissionSavedData.get((ServerWorld) entity.field_70170_p)
					.getActive(entity.func_110124_au());
			return instance != null && !instance.isTerminal() ? instance.instanceId : null;
		}
		return null;
	}

	public static boolean canInteract(net.minecraft.entity.Entity actor, net.minecraft.entity.Entity target) {
		UUID actorId = instanceId(actor);
		UUID targetId = instanceId(target);
		// Two entities outside every mission may interact; if only one of them is in a mission,
		// they may not.
		if(actorId == null && targetId == null) return true;
		return actorId != null && actorId.equals(targetId);
	}

	/**
	 * Returns whether one viewer may receive tracker updates for another entity.
	 */
	public static boolean canTrack(ServerPlayerEntity viewer, net.minecraft.entity.Entity tracked) {
		// Missing arguments or a viewer not in a ServerWorld leave tracking unrestricted.
		if(viewer == null || tracked == null || !(viewer.field_70170_p instanceof ServerWorld)) return true;
		UUID trackedId = instanceId(tracked);
		// Objective props without a mission instance are never shown.
		if(tracked instanceof VillageMissionObjectivePropEntity && trackedId == null) return false;
		if(trackedId == null) return true;
		VillageMissionSavedData data = VillageMissionSavedData.get((ServerWorld) viewer.field_70170_p);
		VillageMissionInstance instance = data.getInstance(trackedId);
		boolean missionOwnedActor = tracked instanceof VillageMissionObjectivePropEntity ||
				tracked instanceof ShinobiNpcEntity.CustomEntity;
		// Mission-owned actors are visible only to active participants of their own live instance.
		if(missionOwnedActor) {
			// Actors of an unknown or finished instance are hidden from everyone, participants
			// included.
			if(instance == null || instance.isTerminal()) return false;
			VillageMissionInstance viewerInstance = data.getActive(viewer.func_110124_au());
			if(viewerInstance == null || !trackedId.equals(viewerInstance.instanceId)) return false;
			VillageMissionInstance.Participant viewerState = viewerInstance.participants.get(viewer.func_110124_au());
			return viewerState != null && viewerState.state == VillageMissionTypes.ParticipantState.ACTIVE;
		}
		// Other instance-bound entities stay visible to all unless the mission is competitive or
		// PvP; either one turns on isolation.
		if(instance == null || instance.isTerminal() ||
				(instance.definition.scope != VillageMissionTypes.MissionScope.COMPETITIVE &&
						instance.definition.category != VillageMissionTypes.MissionCategory.PVP)) return true;

		VillageMissionInstance viewerInstance = data.getActive(viewer.func_110124_au());
		// In a competitive or PvP mission, viewers outside that exact instance, or not ACTIVE in
		// it, see none of its entities.
		if(viewerInstance == null || !trackedId.equals(viewerInstance.instanceId)) return false;
		VillageMissionInstance.Participant viewerState = viewerInstance.participants.get(viewer.func_110124_au());
		if(viewerState == null || viewerState.state != VillageMissionTypes.ParticipantState.ACTIVE) return false;

		// A tracked player must also still be ACTIVE in the instance, so participants in any other
		// state vanish from their rivals' view.
		if(tracked instanceof ServerPlayerEntity) {
			VillageMissionInstance.Participant trackedState = instance.participants.get(tracked.func_110124_au());
			return trackedState != null && trackedState.state == VillageMissionTypes.ParticipantState.ACTIVE;
		}
		return true;
	}

	/** Returns true when the entity is a player in a live competitive or PvP mission. */
	public static boolean isCompetitiveParticipant(net.minecraft.entity.Entity entity) {
		if(!(entity instanceof ServerPlayerEntity) || !(entity.field_70170_p instanceof ServerWorld)) return false;
		VillageMissionInstance instance = VillageMissionSavedData.get((ServerWorld) entity.field_70170_p)
				.getActive(entity.func_110124_au());
		return instance != null && !instance.isTerminal() &&
				(instance.definition.scope == VillageMissionTypes.MissionScope.COMPETITIVE ||
						instance.definition.category == VillageMissionTypes.MissionCategory.PVP);
	}

	/** Updates the player's carried-scroll visual from their active mission instance. */
	public static void reconcileCarriedScrollVisual(ServerPlayerEntity player, boolean forceSync) {
		if(player == null || !(player.field_70170_p instanceof ServerWorld)) return;
		VillageMissionInstance instance = VillageMissionSavedData.get((ServerWorld) player.field_70170_p)
				.getActive(player.func_110124_au());
		VillageMissionCarriedScrollVisual.set(player, isCarryingScroll(instance, player.func_110124_au()), forceSync);
	}

	/** Sends the target player's carried-scroll state to one viewer. */
	public static void syncCarriedScrollVisualTo(ServerPlayerEntity viewer, net.minecraft.entity.Entity target) {
		if(viewer == null || !(target instanceof ServerPlayerEntity) ||
				!(target.field_70170_p instanceof ServerWorld)) return;
		ServerPlayerEntity carrier = (ServerPlayerEntity) target;
		VillageMissionInstance instance = VillageMissionSavedData.get((ServerWorld) carrier.field_70170_p)
				.getActive(carrier.func_110124_au());
		boolean active = isCarryingScroll(instance, carrier.func_110124_au());
		// The carrier's own state is updated without a forced sync before the packet goes out, so
		// the viewer and the carrier agree.
		VillageMissionCarriedScrollVisual.set(carrier, active, false);
		VillageMissionCarriedScrollVisual.sendTo(viewer, carrier, active);
	}

	/** The scroll is shown only for an active participant while the current objective displays it. */
	private static boolean isCarryingScroll(VillageMissionInstance instance, UUID playerId) {
		// False on a terminal instance or when the current objective does not display the scroll,
		// whatever the participant's state.
		if(instance == null || instance.isTerminal() || playerId == null ||
				!VillageMissionCarriedScrollVisual.shouldDisplayFor(instance.currentObjective())) return false;
		VillageMissionInstance.Participant participant = instance.participants.get(playerId);
		return participant != null && participant.state == VillageMissionTypes.ParticipantState.ACTIVE;
	}

	/** Reconciles the carried-scroll visual for every online participant of the instance. */
	private static void syncCarriedScrollVisual(VillageMissionInstance instance, MinecraftServer server) {
		if(instance == null || server == null) return;
		// Offline participants are skipped.
		for(UUID playerId : instance.participants.keySet()) {
			ServerPlayerEntity player = server.func_184103_al().func_177451_a(playerId);
			if(player != null) reconcileCarriedScrollVisual(player, false);
		}
	}

	public static boolean canDamage(net.minecraft.entity.Entity attacker, net.minecraft.entity.Entity target) {
		// Facility defense permissions take precedence over village mission isolation.
		Boolean stormsteelPermission = FacilityDefenseActorControl.damagePermission(attacker, target);
		if(stormsteelPermission != null) return stormsteelPermission;
		// Managed world bosses may bypass mission isolation.
		if(ManagedWorldBossActorPolicy.bypassesVillageMissionIsolation(attacker, target)) return true;
		UUID attackerId = instanceId(attacker);
		UUID targetId = instanceId(target);
		return VillageMissionCombatPolicy.canDamage(missionCombatant(attacker, attackerId),
				missionCombatant(target, targetId));
	}

	/** The target must be alive, not untargetable, and damageable by the attacker. */
	public static boolean canTarget(net.minecraft.entity.Entity attacker,
			net.minecraft.entity.Entity target) {
		// Null or dead targets are rejected before any policy lookup.
		if(attacker == null || target == null || !target.func_70089_S()) return false;
		if(target instanceof LivingEntity &&
				TsuchigumoExplosionProtectionSystem.isUntargetable((LivingEntity) target)) return false;
		return canDamage(attacker, target);
	}

	public static void recordDamage(ServerPlayerEntity player, LivingEntity target, float amount, double creditFactor) {
		// Zero or negative damage records nothing.
		if(player == null || !(player.field_70170_p instanceof ServerWorld) || amount <= 0f) return;
		// Bosses that suppress generic NPC rewards give no mission credit either.
		if(target instanceof ShinobiNpcEntity.CustomEntity &&
				ManagedWorldBossActorPolicy.suppressesGenericNpcRewards((ShinobiNpcEntity.CustomEntity) target)) return;
		VillageMissionInstance instance = VillageMissionSavedData.get((ServerWorld) player.field_70170_p)
				.getActive(player.func_110124_au());
		if(instance == null || instance.isTerminal() || !VillageMissionCombatPolicy.countsAsMissionContribution(
				missionCombatant(player, instance.instanceId), missionCombatant(target, instanceId(target)))) return;
		VillageMissionInstance.Participant participant = instance.participants.get(player.func_110124_au());
		if(participant != null) {
			// The credit factor is clamped to [0, 1]. For example, 8 damage at factor 1.5 credits
			// 8, and at 0.25 credits 2.
			participant.damage += amount * Math.max(0.0, Math.min(1.0, creditFactor));
			// Once the weighted damage reaches 10, the participant has at least one meaningful
			// action. Damage alone never raises the count above 1.
			if(participant.damage >= 10.0) {
				participant.meaningfulActions = Math.max(1, participant.meaningfulActions);
			}
			// Marks the saved data dirty so the credit persists; only done when the player is a
			// participant.
			VillageMissionSavedData.get((ServerWorld) player.field_70170_p).func_76185_a();
		}
	}

	/**
	 * Rebinds a mission escort so that it follows the rallying player.
	 *
	 * The player must currently belong to the escort's exact active mission instance.
	 */
	public static boolean rallyEscort(ServerPlayerEntity player, ShinobiNpcEntity.CustomEntity escort) {
		if(player == null || escort == null || !(player.field_70170_p instanceof ServerWorld) ||
				player.field_70170_p != escort.field_70170_p || !escort.func_70089_S() ||
				!escort.isVillageMissionEscortControlled()) return false;
		ServerWorld world = (ServerWorld) player.field_70170_p;
		VillageMissionSavedData data = VillageMissionSavedData.get(world);
		VillageMissionInstance instance = data.getActive(player.func_110124_au());
		UUID escortInstanceId = instanceId(escort);
		if(instance == null || instance.isTerminal() || escortInstanceId == null ||
				!instance.instanceId.equals(escortInstanceId)) return false;
		VillageMissionInstance.Participant participant = instance.participants.get(player.func_110124_au());
		VillageMissionDefinition.Objective objective = instance.currentObjective();
		String actorKey = objective == null || objective.actorKey.isEmpty() ? "escort" : objective.actorKey;
		if(participant == null || participant.state != VillageMissionTypes.ParticipantState.ACTIVE ||
				objective == null || objective.type != VillageMissionTypes.ObjectiveType.ESCORT ||
				!actorKey.equals(escort.getMissionRole())) return false;
		VillageMissionInstance.MissionActorState state = instance.actorState(actorKey);
		// A stale or re-materialized escort is refused through the lifecycle,
		// placement-validation, objective-id and generation checks.
		if(state == null || state.lifecycle != VillageMissionInstance.ActorLifecycle.ACTIVE ||
				isLoadedPlacementValidationPending(escort) ||
				!objective.id.equals(escort.getMissionObjectiveId()) ||
				!materializationGenerationMatches(escort, state)) return false;
		// The escort is reconfigured, halted and cleared of recovery before the new guide is
		// bound.
		configureMissionEscort(instance, objective, escort);
		stopEscortMovement(escort, true);
		clearEscortRecovery(escort);
		bindEscortGuide(escort, player);
		// With bestDistance at max, the next measured distance counts as progress.
		// lastProgressTick is set 120 ticks back, clamped at 0: game time 1000 gives 880, and game
		// time 50 gives 0.
		state.bestDistance = Double.MAX_VALUE;
		state.lastProgressTick = Math.max(0L, world.func_82737_E() - 120L);
		state.recoveryStage = 0;
		instance.escortWaitingForParticipants = false;
		instance.lastEscortProgressTick = world.func_82737_E();
		data.func_76185_a();
		player.func_146105_b(new StringTextComponent("Escort rallied. It will follow you; lead it through the route marker."),
				false);
		return true;
	}

	/**
	 * Validates and completes an objective interaction server-side.
	 */
	public static boolean interactWithObjective(ServerPlayerEntity player, net.minecraft.entity.Entity target) {
		// Player and target must share a world, and the target must be a registered interactable.
		if(player == null || target == null || !(player.field_70170_p instanceof ServerWorld)
				|| player.field_70170_p != target.field_70170_p
				|| !VillageMissionInteractables.isInteractable(target)) return false;
		// Objective props are handled by the interaction service; only contact NPCs are completed here.
		if(target instanceof VillageMissionObjectivePropEntity) {
			return VillageMissionInteractionService.handleVanillaInteract(player,
					(VillageMissionObjectivePropEntity) target);
		}
		if(!(target instanceof ShinobiNpcEntity.CustomEntity)) return false;
		ServerWorld world = (ServerWorld) player.field_70170_p;
		VillageMissionSavedData data = VillageMissionSavedData.get(world);
		// The instance comes from the target's identity, not from the player's active mission. The
		// player must be a participant in it.
		VillageMissionInstance instance = data.getInstance(VillageMissionInteractables.instanceId(target));
		if(instance == null || instance.isTerminal() || !instance.participants.containsKey(player.func_110124_au())) return false;
		VillageMissionInstance.Participant participant = instance.participants.get(player.func_110124_au());
		VillageMissionDefinition.Objective objective = instance.currentObjective();
		// This path accepts only a CONTACT action on an activated INTERACT or DELIVER objective
		// whose id matches the target.
		if(participant == null || participant.state != VillageMissionTypes.ParticipantState.ACTIVE
				|| objective == null || !instance.objectiveActivated
				|| !objective.id.equals(VillageMissionInteractables.objectiveId(target))
				|| (objective.type != VillageMissionTypes.ObjectiveType.INTERACT &&
						objective.type != VillageMissionTypes.ObjectiveType.DELIVER)
				|| objective.interactionAction != VillageMissionTypes.InteractionAction.CONTACT) return false;
		ShinobiNpcEntity.CustomEntity contact = (ShinobiNpcEntity.CustomEntity) target;
		String actorKey = interactionActorKey(objective);
		VillageMissionInstance.MissionActorState contactState = instance.actorState(actorKey);
		if(contactState == null || contactState.lifecycle != VillageMissionInstance.ActorLifecycle.ACTIVE ||
				isLoadedPlacementValidationPending(contact) ||
				!actorKey.equals(contact.getMissionRole()) ||
				!materializationGenerationMatches(contact, contactState)) return false;
		// If the final checkpoint encounter is not cleared, the target is deactivated and the
		// change saved, and the objective stays incomplete.
		if(!finalInteractionCheckpointEncounterCleared(world, instance, objective, player, true)) {
			deactivateInteractionTarget(world, instance, objective);
			data.func_76185_a();
			return false;
		}
		participant.meaningfulActions++;
		// Forces completion: route index to the end and progress to its target before advance
		// runs.
		instance.routeIndex = objective.route.size();
		instance.objectiveProgress = progressTarget(objective);
		// The contact is removed from the world and from the actor map before advancing.
		target.func_70106_y();
		instance.actors.remove(target.func_110124_au());
		advance(world, data, instance, player);
		data.func_76185_a();
		return true;
	}

	/**
	 * Completes an objective prop interaction.
	 *
	 * The prop's interaction fields must match the active objective exactly before the objective completes.
	 */
	public static boolean completeObjectivePropInteraction(ServerPlayerEntity player,
			VillageMissionObjectivePropEntity prop) {
		if(player == null || prop == null || !(player.field_70170_p instanceof ServerWorld) ||
				player.field_70170_p != prop.field_70170_p || !prop.func_70089_S() ||
				!prop.hasValidMissionIdentity() ||
				isLoadedObjectivePropPlacementValidationPending(prop)) return false;
		ServerWorld world = (ServerWorld) player.field_70170_p;
		VillageMissionSavedData data = VillageMissionSavedData.get(world);
		VillageMissionInstance instance = data.getInstance(prop.getMissionInstanceId());
		if(instance == null || instance.isTerminal() || !instance.objectiveActivated) return false;
		VillageMissionInstance.Participant participant = instance.participants.get(player.func_110124_au());
		VillageMissionDefinition.Objective objective = instance.currentObjective();
		// Every interaction field on the prop must equal the objective's: action, visual and hold
		// ticks. CONTACT is excluded because contact NPCs complete through interactWithObjective.
		if(participant == null || participant.state != VillageMissionTypes.ParticipantState.ACTIVE ||
				objective == null || !objective.id.equals(prop.getMissionObjectiveId()) ||
				(objective.type != VillageMissionTypes.ObjectiveType.INTERACT &&
						objective.type != VillageMissionTypes.ObjectiveType.DELIVER) ||
				objective.interactionAction == null ||
				objective.interactionAction == VillageMissionTypes.InteractionAction.CONTACT ||
				objective.interactionAction != prop.getInteractionAction() ||
				objective.interactionVisual != prop.getInteractionVisual() ||
				objective.holdTicks != prop.getHoldTicks()) return false;
		if(!finalInteractionCheckpointEncounterCleared(world, instance, objective, player, true)) {
			deactivateInteractionTarget(world, instance, objective);
			data.func_76185_a();
			return false;
		}
		participant.meaningfulActions++;
		instance.routeIndex = objective.route.size();
		instance.objectiveProgress = progressTarget(objective);
		// Unlike the contact path, the prop is neither removed nor dropped from the actor map
		// here.
		advance(world, data, instance, player);
		data.func_76185_a();
		return true;
	}

	/**
	 * Records every actor state as ineligible for materialization at the given game time.
	 */
	private static void pauseMaterializationEligibility(VillageMissionInstance instance, long gameTime) {
		for(VillageMissionInstance.MissionActorState state : instance.actorStates.values()) {
			VillageMissionMaterialization.observeEligibility(state, false, gameTime);
		}
	}

}
