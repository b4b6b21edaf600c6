/*
 * Routes player actions and periodic server ticks into village mission instances that are stored
 * per ServerWorld in VillageMissionSavedData. Damage, escort rallies and objective interactions
 * first look up the player's instance, then check that the instance is not terminal, that the
 * player is an ACTIVE participant and that the objective, actor identity and lifecycle all match;
 * only then do they change state. Completing an objective sets its progress to the target, calls
 * advance and then func_76185_a on the saved data. tickInstance drives one mission step per call,
 * and tickCompetitiveRecovery and tickEvents handle recovery windows and live-event startup.
 */
package net.mcreator.iceeramen.systems.villagemissions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.bosses.ManagedWorldBossActorPolicy;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.server.ServerWorld;

public final class VillageMissionEngine {

	/**
	 * Finds the carrier's active instance in the carrier's own world data and stores the
	 * carried-scroll flag on the carrier without broadcasting it (the false argument). It then
	 * sends that same flag only to this viewer. It returns without doing anything when the viewer
	 * is null, the target is not a server player or the world is not a ServerWorld.
	 */
	public static void syncCarriedScrollVisualTo(ServerPlayerEntity viewer, Entity target) {
		if (viewer == null || !(target instanceof ServerPlayerEntity) || !(target.field_70170_p instanceof ServerWorld))
			return;
		ServerPlayerEntity carrier = (ServerPlayerEntity) target;
		VillageMissionInstance instance = VillageMissionSavedData.get((ServerWorld) carrier.field_70170_p)
				.getActive(carrier.func_110124_au());
		boolean active = isCarryingScroll(instance, carrier.func_110124_au());
		VillageMissionCarriedScrollVisual.set(carrier, active, false);
		VillageMissionCarriedScrollVisual.sendTo(viewer, carrier, active);
	}

	/**
	 * A scroll counts as carried only when the instance exists and is not terminal, its current
	 * objective passes shouldDisplayFor, and the player is listed with state ACTIVE; disconnected
	 * or eliminated participants get false.
	 */
	private static boolean isCarryingScroll(VillageMissionInstance instance, UUID playerId) {
		if (instance == null || instance.isTerminal() || playerId == null
				|| !VillageMissionCarriedScrollVisual.shouldDisplayFor(instance.currentObjective()))
			return false;
		VillageMissionInstance.Participant participant = instance.participants.get(playerId);
		return participant != null && participant.state == VillageMissionTypes.ParticipantState.ACTIVE;
	}

	/**
	 * Runs reconcileCarriedScrollVisual for each participant whose player lookup is not null, so
	 * offline participants are skipped rather than failing.
	 */
	private static void syncCarriedScrollVisual(VillageMissionInstance instance, MinecraftServer server) {
		if (instance == null || server == null)
			return;
		for (UUID playerId : instance.participants.keySet()) {
			ServerPlayerEntity player = server.func_184103_al().func_177451_a(playerId);
			if (player != null)
				reconcileCarriedScrollVisual(player, false);
		}
	}

	/**
	 * The boss policy is checked first so that managed boss actors can cross mission isolation.
	 * Otherwise both entities are turned into mission combatants by their instance ids, and
	 * VillageMissionCombatPolicy makes the final decision.
	 */
	public static boolean canDamage(Entity attacker, Entity target) {
		if (ManagedWorldBossActorPolicy.bypassesVillageMissionIsolation(attacker, target))
			return true;
		UUID attackerId = instanceId(attacker);
		UUID targetId = instanceId(target);
		return VillageMissionCombatPolicy.canDamage(missionCombatant(attacker, attackerId),
				missionCombatant(target, targetId));
	}

	public static boolean canTarget(Entity attacker, Entity target) {
		// The null and func_70089_S checks are done here because canDamage itself does no null
		// checks before resolving instance ids.
		return attacker != null && target != null && target.func_70089_S() && canDamage(attacker, target);
	}

	/**
	 * Adds weighted damage credit to the attacker's participant record, but only when the combat
	 * policy counts the hit as mission contribution; hits on NPCs whose generic rewards are
	 * suppressed are ignored.
	 */
	public static void recordDamage(ServerPlayerEntity player, LivingEntity target, float amount, double creditFactor) {
		if (player == null || !(player.field_70170_p instanceof ServerWorld) || amount <= 0.0F)
			return;
		if (target instanceof ShinobiNpcEntity.CustomEntity && ManagedWorldBossActorPolicy
				.suppressesGenericNpcRewards((ShinobiNpcEntity.CustomEntity) target))
			return;
		VillageMissionInstance instance = VillageMissionSavedData.get((ServerWorld) player.field_70170_p).getActive(player.func_110124_au());
		// The attacker's combatant is built from the active instance's id rather than from
		// instanceId(player), so the player is always judged as a member of that mission.
		if (instance == null || instance.isTerminal() || !VillageMissionCombatPolicy.countsAsMissionContribution(
				missionCombatant(player, instance.instanceId), missionCombatant(target, instanceId(target))))
			return;
		VillageMissionInstance.Participant participant = instance.participants.get(player.func_110124_au());
		if (participant != null) {
			// creditFactor is clamped to the range 0 to 1: amount 8 with factor 1.5 adds 8, factor
			// 0.5 adds 4, and factor -0.2 adds nothing.
			participant.damage += amount * Math.max(0.0, Math.min(1.0, creditFactor));
			// Once the running total reaches 10, for example after two hits of 6 at factor 1
			// giving 12, meaningfulActions is raised to at least 1 and is never lowered.
			if (participant.damage >= 10.0)
				participant.meaningfulActions = Math.max(1, participant.meaningfulActions);
			VillageMissionSavedData.get((ServerWorld) player.field_70170_p).func_76185_a();
		}
	}

	/**
	 * Binds a live escort NPC to the player as its guide and resets the escort's progress
	 * tracking. It succeeds only when the escort belongs to the player's own active instance and
	 * matches the current ESCORT objective.
	 */
	public static boolean rallyEscort(ServerPlayerEntity player, ShinobiNpcEntity.CustomEntity escort) {
		if (player == null || escort == null || !(player.field_70170_p instanceof ServerWorld)
				|| player.field_70170_p != escort.field_70170_p || !escort.func_70089_S() || !escort.isVillageMissionEscortControlled())
			return false;
		ServerWorld world = (ServerWorld) player.field_70170_p;
		VillageMissionSavedData data = VillageMissionSavedData.get(world);
		VillageMissionInstance instance = data.getActive(player.func_110124_au());
		UUID escortInstanceId = instanceId(escort);
		if (instance == null || instance.isTerminal() || escortInstanceId == null
				|| !instance.instanceId.equals(escortInstanceId))
			return false;
		VillageMissionInstance.Participant participant = instance.participants.get(player.func_110124_au());
		VillageMissionDefinition.Objective objective = instance.currentObjective();
		// A missing objective or an empty actorKey falls back to the role "escort", and the
		// escort's mission role must equal that key.
		String actorKey = objective == null || objective.actorKey.isEmpty() ? "escort" : objective.actorKey;
		if (participant == null || participant.state != VillageMissionTypes.ParticipantState.ACTIVE
				|| objective == null || objective.type != VillageMissionTypes.ObjectiveType.ESCORT
				|| !actorKey.equals(escort.getMissionRole()))
			return false;
		VillageMissionInstance.MissionActorState state = instance.actorState(actorKey);
		// Stale escorts are rejected: the actor state is not ACTIVE, placement validation is still
		// pending, the objective id differs, or the materialization generation no longer matches.
		if (state == null || state.lifecycle != VillageMissionInstance.ActorLifecycle.ACTIVE
				|| isLoadedPlacementValidationPending(escort)
				|| !objective.id.equals(escort.getMissionObjectiveId())
				|| !materializationGenerationMatches(escort, state))
			return false;
		// The escort is reconfigured, stopped and cleared of recovery before the player is bound
		// as guide, so the new guide starts from a stationary escort.
		configureMissionEscort(instance, objective, escort);
		stopEscortMovement(escort, true);
		clearEscortRecovery(escort);
		bindEscortGuide(escort, player);
		// MAX_VALUE makes the next measured distance count as an improvement. lastProgressTick is
		// moved 120 ticks back and clamped at zero: world time 500 gives 380, and time 50 gives 0.
		state.bestDistance = Double.MAX_VALUE;
		state.lastProgressTick = Math.max(0L, world.func_82737_E() - 120L);
		state.recoveryStage = 0;
		instance.escortWaitingForParticipants = false;
		instance.lastEscortProgressTick = world.func_82737_E();
		data.func_76185_a();
		player.func_146105_b(new StringTextComponent(
				"Escort rallied. It will follow you; lead it through the route marker."), false);
		return true;
	}

	/**
	 * Completes a CONTACT objective when a participant interacts with the matching NPC. Objective
	 * props are passed to the interaction service, and every other entity type returns false.
	 */
	public static boolean interactWithObjective(ServerPlayerEntity player, Entity target) {
		if (player == null || target == null || !(player.field_70170_p instanceof ServerWorld)
				|| player.field_70170_p != target.field_70170_p || !VillageMissionInteractables.isInteractable(target))
			return false;
		if (target instanceof VillageMissionObjectivePropEntity)
			return VillageMissionInteractionService.handleVanillaInteract(player, (VillageMissionObjectivePropEntity) target);
		if (!(target instanceof ShinobiNpcEntity.CustomEntity))
			return false;
		ServerWorld world = (ServerWorld) player.field_70170_p;
		VillageMissionSavedData data = VillageMissionSavedData.get(world);
		// The instance comes from the id stored on the target, not from the player's active
		// mapping, so the player must also appear in that instance's participants.
		VillageMissionInstance instance = data.getInstance(VillageMissionInteractables.instanceId(target));
		if (instance == null || instance.isTerminal() || !instance.participants.containsKey(player.func_110124_au()))
			return false;
		VillageMissionInstance.Participant participant = instance.participants.get(player.func_110124_au());
		VillageMissionDefinition.Objective objective = instance.currentObjective();
		// Only INTERACT or DELIVER objectives that are activated, use the CONTACT action and carry
		// this target's objective id can be completed by an NPC.
		if (participant == null || participant.state != VillageMissionTypes.ParticipantState.ACTIVE
				|| objective == null || !instance.objectiveActivated
				|| !objective.id.equals(VillageMissionInteractables.objectiveId(target))
				|| (objective.type != VillageMissionTypes.ObjectiveType.INTERACT
				&& objective.type != VillageMissionTypes.ObjectiveType.DELIVER)
				|| objective.interactionAction != VillageMissionTypes.InteractionAction.CONTACT)
			return false;
		ShinobiNpcEntity.CustomEntity contact = (ShinobiNpcEntity.CustomEntity) target;
		String actorKey = interactionActorKey(objective);
		VillageMissionInstance.MissionActorState contactState = instance.actorState(actorKey);
		if (contactState == null || contactState.lifecycle != VillageMissionInstance.ActorLifecycle.ACTIVE
				|| isLoadedPlacementValidationPending(contact)
				|| !actorKey.equals(contact.getMissionRole())
				|| !materializationGenerationMatches(contact, contactState))
			return false;
		// If the final checkpoint encounter is not cleared, the interaction target is deactivated
		// and the data is saved, yet the call still returns false.
		if (!finalInteractionCheckpointEncounterCleared(world, instance, objective, player, true)) {
			deactivateInteractionTarget(world, instance, objective);
			data.func_76185_a();
			return false;
		}
		participant.meaningfulActions++;
		// Setting routeIndex to the route length and progress to the target marks the objective as
		// fully done before advance runs.
		instance.routeIndex = objective.route.size();
		instance.objectiveProgress = progressTarget(objective);
		// The contact is removed from the world and from the instance's actor map, so the instance
		// stops tracking it.
		target.func_70106_y();
		instance.actors.remove(target.func_110124_au());
		advance(world, data, instance, player);
		data.func_76185_a();
		return true;
	}

	/**
	 * Completes a prop-based objective, meaning any action other than CONTACT. The prop's action,
	 * visual and hold ticks must each equal the objective's values. Unlike a contact NPC, the prop
	 * is not removed here.
	 */
	public static boolean completeObjectivePropInteraction(ServerPlayerEntity player,
			VillageMissionObjectivePropEntity prop) {
		if (player == null || prop == null || !(player.field_70170_p instanceof ServerWorld)
				|| player.field_70170_p != prop.field_70170_p || !prop.func_70089_S() || !prop.hasValidMissionIdentity()
				|| isLoadedObjectivePropPlacementValidationPending(prop))
			return false;
		ServerWorld world = (ServerWorld) player.field_70170_p;
		VillageMissionSavedData data = VillageMissionSavedData.get(world);
		VillageMissionInstance instance = data.getInstance(prop.getMissionInstanceId());
		if (instance == null || instance.isTerminal() || !instance.objectiveActivated)
			return false;
		VillageMissionInstance.Participant participant = instance.participants.get(player.func_110124_au());
		VillageMissionDefinition.Objective objective = instance.currentObjective();
		if (participant == null || participant.state != VillageMissionTypes.ParticipantState.ACTIVE
				|| objective == null
				|| !objective.id.equals(prop.getMissionObjectiveId())
				|| (objective.type != VillageMissionTypes.ObjectiveType.INTERACT
				&& objective.type != VillageMissionTypes.ObjectiveType.DELIVER)
				|| objective.interactionAction == null
				|| objective.interactionAction == VillageMissionTypes.InteractionAction.CONTACT
				|| objective.interactionAction != prop.getInteractionAction()
				|| objective.interactionVisual != prop.getInteractionVisual()
				|| objective.holdTicks != prop.getHoldTicks())
			return false;
		if (!finalInteractionCheckpointEncounterCleared(world, instance, objective, player, true)) {
			deactivateInteractionTarget(world, instance, objective);
			data.func_76185_a();
			return false;
		}
		participant.meaningfulActions++;
		instance.routeIndex = objective.route.size();
		instance.objectiveProgress = progressTarget(objective);
		advance(world, data, instance, player);
		data.func_76185_a();
		return true;
	}

	/**
	 * Advances one ACTIVE instance by one step. Each call counts as 20 ticks both toward the time
	 * limit and toward participants' active time.
	 */
	private static void tickInstance(ServerWorld world, VillageMissionSavedData data,
			VillageMissionInstance instance, long now) {
		// Recovering live-event or competitive missions go to their own recovery handler; any
		// other recovering mission is set back to ACTIVE at once.
		if (instance.state == VillageMissionTypes.MissionState.RECOVERING
				&& (instance.definition.liveEvent || instance.definition.scope == VillageMissionTypes.MissionScope.COMPETITIVE)) {
			tickCompetitiveRecovery(world, data, instance, now);
			return;
		}
		if (instance.state == VillageMissionTypes.MissionState.RECOVERING)
			instance.state = VillageMissionTypes.MissionState.ACTIVE;
		if (instance.state != VillageMissionTypes.MissionState.ACTIVE)
			return;

		VillageMissionDefinition.Objective currentObjective = instance.currentObjective();
		if (currentObjective == null) {
			resolve(instance, data, world.func_73046_m(), VillageMissionTypes.Outcome.FAILURE);
			return;
		}
		// For TURN_IN_ITEMS objectives, a participant in any ServerWorld counts as present; for
		// other objectives the participant must be in this world.
		boolean portableProcurement = currentObjective.type == VillageMissionTypes.ObjectiveType.TURN_IN_ITEMS;
		boolean activeOnline = false;
		for (VillageMissionInstance.Participant participant : instance.participants.values()) {
			ServerPlayerEntity player = world.func_73046_m().func_184103_al().func_177451_a(participant.playerId);
			// A participant counts as active only when it passes the listed entity checks, has
			// state ACTIVE and, unless this mission is a live event, has no live event running.
			if (player != null && (player.field_70170_p == world || portableProcurement && player.field_70170_p instanceof ServerWorld)
					&& !player.field_70128_L && player.func_70089_S() && !player.func_175149_v()
					&& participant.state == VillageMissionTypes.ParticipantState.ACTIVE
					&& (instance.definition.liveEvent || data.getEventActive(participant.playerId) == null)) {
				participant.activeTicks += 20L;
				activeOnline = true;
			} else if (participant.state == VillageMissionTypes.ParticipantState.DISCONNECTED
					&& now - participant.disconnectedAtMillis > 90_000L
					&& (instance.definition.scope == VillageMissionTypes.MissionScope.COMPETITIVE
					|| instance.definition.liveEvent)) {
				participant.state = VillageMissionTypes.ParticipantState.ELIMINATED;
			}
		}
		// With no active participant online, neither the timer nor the objective advances; the
		// mission is only saved.
		if (!activeOnline) {
			data.func_76185_a();
			return;
		}
		if (!portableProcurement)
			snapshotActorHealth(world, instance);
		instance.activeTicks += 20L;
		instance.lastTickMillis = now;
		if (portableProcurement) {
			ServerPlayerEntity owner = onlineProcurementOwner(instance, world.func_73046_m());
			// If reconcileProcurementTurnIn reports that it handled the turn-in, this tick ends
			// immediately.
			if (owner != null && reconcileProcurementTurnIn(owner, data, true))
				return;
			if (!requirementsResolve(currentObjective)) {
				cancelInvalidProcurement(instance, data, world.func_73046_m());
				return;
			}
			if (owner != null)
				instance.objectiveProgress = inventoryProgress(owner, currentObjective);
		}
		// With a time limit of 300 seconds, the limit is 6000 ticks, reached after 300 calls.
		// TURN_IN_ITEMS always ends in FAILURE; other objectives end in PARTIAL if any progress
		// was made and in FAILURE otherwise.
		if (instance.activeTicks >= instance.definition.timeLimitSeconds * 20L) {
			resolve(instance, data, world.func_73046_m(), currentObjective != null
					&& currentObjective.type == VillageMissionTypes.ObjectiveType.TURN_IN_ITEMS
					? VillageMissionTypes.Outcome.FAILURE
					: instance.objectiveProgress > 0 ? VillageMissionTypes.Outcome.PARTIAL : VillageMissionTypes.Outcome.FAILURE);
			return;
		}
		if (instance.definition.scope == VillageMissionTypes.MissionScope.COMPETITIVE
				|| instance.definition.category == VillageMissionTypes.MissionCategory.PVP)
			enforceCompetitiveRegion(world, data, instance);
		// The objective is fetched again after region enforcement and checked for null again; a
		// null objective fails the mission.
		VillageMissionDefinition.Objective objective = instance.currentObjective();
		if (objective == null) {
			resolve(instance, data, world.func_73046_m(), VillageMissionTypes.Outcome.FAILURE);
			return;
		}
		if (instance.protectedActorKilled) {
			resolve(instance, data, world.func_73046_m(), VillageMissionTypes.Outcome.FAILURE);
			return;
		}
		// Turn-in objectives follow the procurement owner, and all other objectives follow the
		// online leader.
		ServerPlayerEntity leader = objective.type == VillageMissionTypes.ObjectiveType.TURN_IN_ITEMS
				? onlineProcurementOwner(instance, world.func_73046_m()) : onlineLeader(instance, world);
		if (leader == null) {
			// No online leader this tick; keep the mission as it is.
			data.func_76185_a();
			return;
		}
		if (objective.type == VillageMissionTypes.ObjectiveType.TURN_IN_ITEMS) {
			instance.objectiveProgress = inventoryProgress(leader, objective);
			sendProgressDelta(instance, world.func_73046_m());
			data.func_76185_a();
			return;
		}
		// The roster is reconciled and active actors are restored before the protected-actor check
		// reads their state.
		reconcileRetainedObjectiveRoster(world, instance, objective, leader);
		restoreActiveActors(world, instance, objective, leader);
		VillageMissionInstance.MissionActorState protectedState = objective.protectActor.isEmpty()
				? null : instance.actorState(objective.protectActor);
		// The mission fails if the protected actor is recorded as killed for this objective or if
		// its lifecycle is DEAD.
		if (!objective.protectActor.isEmpty() && (instance.isActorKilled(objective.id, objective.protectActor)
				|| protectedState != null && protectedState.lifecycle == VillageMissionInstance.ActorLifecycle.DEAD)) {
			resolve(instance, data, world.func_73046_m(), VillageMissionTypes.Outcome.FAILURE);
			return;
		}
		// ELIMINATE and DEFEND advance only once progress reaches the target and the non-hostile
		// combat requirements are settled; otherwise the tick goes on to send progress.
		if ((objective.type == VillageMissionTypes.ObjectiveType.ELIMINATE
				|| objective.type == VillageMissionTypes.ObjectiveType.DEFEND)
				&& instance.objectiveProgress >= objective.target) {
			if (VillageMissionSpawnRoster.nonHostileCombatRequirementsSettled(instance, objective)) {
				advance(world, data, instance, leader);
				return;
			}
		} else if (objective.type == VillageMissionTypes.ObjectiveType.REACH) {
			tickReach(world, data, instance, objective, leader);
		} else if (objective.type == VillageMissionTypes.ObjectiveType.INTERACT
				|| objective.type == VillageMissionTypes.ObjectiveType.DELIVER) {
			tickInteraction(world, data, instance, objective, leader);
		} else if (objective.type == VillageMissionTypes.ObjectiveType.CAPTURE) {
			tickCapture(world, data, instance, objective, leader);
		} else if (objective.type == VillageMissionTypes.ObjectiveType.SURVIVE) {
			creditSurvivalPresence(world, instance, objective);
			// SURVIVE progress is counted in ticks, 20 per call, so a target of 600 advances after
			// 30 calls.
			instance.objectiveProgress += 20;
			if (instance.objectiveProgress >= objective.target)
				advance(world, data, instance, leader);
		} else if (objective.type == VillageMissionTypes.ObjectiveType.ESCORT) {
			ensureEscortActor(world, data, instance, objective, leader);
		}
		sendProgressDelta(instance, world.func_73046_m());
		data.func_76185_a();
	}

	/**
	 * Waits for players from at least two villages to be online before resuming a recovering
	 * competitive mission. It gives up with PARTIAL once a five-minute deadline has passed.
	 */
	private static void tickCompetitiveRecovery(ServerWorld world, VillageMissionSavedData data,
			VillageMissionInstance instance, long now) {
		if (instance.recoveryDeadlineMillis <= 0L)
			instance.recoveryDeadlineMillis = now + 5 * 60_000L;
		// Teams are the distinct village values of online participants who are not eliminated, so
		// two players from the same village count as one team.
		Set<String> onlineTeams = new HashSet<>();
		for (VillageMissionInstance.Participant participant : instance.participants.values()) {
			ServerPlayerEntity player = world.func_73046_m().func_184103_al().func_177451_a(participant.playerId);
			if (player != null && participant.state != VillageMissionTypes.ParticipantState.ELIMINATED)
				onlineTeams.add(participant.village);
		}
		if (onlineTeams.size() >= 2) {
			// The ready timestamp and the broadcast happen only once per ready period; dropping
			// below two teams resets the timestamp, which restarts the 10-second countdown.
			if (instance.recoveryReadySinceMillis <= 0L) {
				instance.recoveryReadySinceMillis = now;
				for (VillageMissionInstance.Participant participant : instance.participants.values()) {
					ServerPlayerEntity player = world.func_73046_m().func_184103_al().func_177451_a(participant.playerId);
					if (player != null)
						player.func_146105_b(new StringTextComponent("Mission recovery ready. Combat resumes in 10 seconds."), false);
				}
			}
			// Once 10,000 ms have passed since readiness, the mission resumes: its timers are
			// cleared, players are staged again, and visibility and sync are refreshed.
			if (now - instance.recoveryReadySinceMillis >= 10_000L) {
				instance.state = VillageMissionTypes.MissionState.ACTIVE;
				instance.recoveryDeadlineMillis = 0L;
				instance.recoveryReadySinceMillis = 0L;
				stageCompetitivePlayers(world, instance);
				refreshVisibility(instance, world.func_73046_m());
				sync(instance, world.func_73046_m());
			}
		} else {
			instance.recoveryReadySinceMillis = 0L;
		}
		// Reaching the deadline ends the mission as PARTIAL only if it is still RECOVERING, so a
		// resume in the same call takes precedence.
		if (instance.state == VillageMissionTypes.MissionState.RECOVERING && now >= instance.recoveryDeadlineMillis)
			resolve(instance, data, world.func_73046_m(), VillageMissionTypes.Outcome.PARTIAL);
		data.func_76185_a();
	}

	/**
	 * Starts live events whose registration window has opened. Each event becomes a new instance,
	 * or is cancelled when too few eligible players or villages remain.
	 */
	private static void tickEvents(ServerWorld world, VillageMissionSavedData data, long now) {
		CompoundNBT events = data.eventsSnapshot();
		for (String eventId : new ArrayList<>(events.func_150296_c())) {
			CompoundNBT event = events.func_74775_l(eventId);
			// Only events in REGISTRATION whose Start time is at or before now are processed; the
			// others are left untouched.
			if (!"REGISTRATION".equals(event.func_74779_i("State")) || event.func_74763_f("Start") > now)
				continue;
			VillageMissionDefinition definition = VillageMissionContent.get(event.func_74779_i("Definition"));
			// Events whose definition is missing, disabled or not a live event are removed instead
			// of being cancelled.
			if (definition == null || !definition.enabled || !definition.liveEvent) {
				data.removeEvent(eventId);
				continue;
			}
			VillageMissionInstance instance = new VillageMissionInstance(UUID.randomUUID(), definition, now);
			Set<String> villages = new HashSet<>();
			ListNBT registrations = event.func_150295_c("Registrations", 10);
			for (int i = 0; i < registrations.size(); i++) {
				CompoundNBT registration = registrations.func_150305_b(i);
				if (!registration.func_186855_b("Player"))
					continue;
				ServerPlayerEntity player = world.func_73046_m().func_184103_al().func_177451_a(registration.func_186857_a("Player"));
				// Registrants who are offline or already in another live event are skipped.
				if (player != null && data.getEventActive(player.func_110124_au()) == null) {
					VillageMissionTypes.VillageId village = VillageMissionTypes.VillageId.parse(registration.func_74779_i("Village"));
					// The registered village only counts if it still matches the player's current membership.
					if (village != null && membership(player, true).village == village) {
						addParticipant(instance, player, village);
						villages.add(village.name());
					}
				}
			}
			// Every event needs at least two participants, and competitive or PVP events also need
			// two distinct villages; otherwise the event is stored as CANCELLED and the new
			// instance is dropped.
			if (instance.participants.size() < 2
					|| (definition.scope == VillageMissionTypes.MissionScope.COMPETITIVE
					|| definition.category == VillageMissionTypes.MissionCategory.PVP) && villages.size() < 2) {
				event.func_74778_a("State", "CANCELLED");
				event.func_74778_a("Reason", "Insufficient eligible teams");
				data.putEvent(eventId, event);
				continue;
			}
			// Points are locked and the instance is stored before players are staged, and the
			// event records ACTIVE with the instance id before visibility and sync go out.
			lockVillagePoints(data, instance, definition.village);
			data.putInstance(instance);
			stageCompetitivePlayers(world, instance);
			syncCarriedScrollVisual(instance, world.func_73046_m());
			queueMaterialization(instance);
			event.func_74778_a("State", "ACTIVE");
			event.func_186854_a("Instance", instance.instanceId);
			data.putEvent(eventId, event);
			refreshVisibility(instance, world.func_73046_m());
			sync(instance, world.func_73046_m());
		}
	}

	/**
	 * Builds a list of rows with id, title, state, start time and registration count, one row per
	 * event. Events whose definition is unknown are left out. The count includes every
	 * registration entry, whether or not it is still eligible.
	 */
	private static CompoundNBT publicEvents(VillageMissionSavedData data) {
		CompoundNBT root = new CompoundNBT();
		ListNBT rows = new ListNBT();
		CompoundNBT events = data.eventsSnapshot();
		for (String id : events.func_150296_c()) {
			CompoundNBT value = events.func_74775_l(id);
			VillageMissionDefinition definition = VillageMissionContent.get(value.func_74779_i("Definition"));
			if (definition == null)
				continue;
			CompoundNBT row = new CompoundNBT();
			row.func_74778_a("id", id);
			row.func_74778_a("title", definition.title);
			row.func_74778_a("state", value.func_74779_i("State"));
			row.func_74772_a("start", value.func_74763_f("Start"));
			row.func_74768_a("registrations", value.func_150295_c("Registrations", 10).size());
			rows.add(row);
		}
		root.func_218657_a("rows", rows);
		return root;
	}
}
