package net.mcreator.iceeramen.systems.villagemissions;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.missions.ShinobiEncounterSpawner;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplate;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplateRegistry;
import net.mcreator.iceeramen.systems.movement.ChakraClimbSystem;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;

public final class VillageMissionEngine
{
	/**
	 * Drops detour, wall-climb, climb timing and stuck-sample state together, so a later recovery
	 * starts from scratch.
	 */
	private static void clearEscortRecovery(ShinobiNpcEntity.CustomEntity escort)
	{
		if (escort == null)
			return;
		clearEscortDetour(escort);
		ChakraClimbSystem.clearNpcRouteWallClimb(escort);
		CompoundNBT data = escort.getPersistentData();
		data.func_82580_o("iceeramen_village_escort_climb_expires");
		data.func_82580_o("iceeramen_village_escort_climb_max_y");
		data.func_82580_o("iceeramen_village_escort_climb_last_upward_tick");
		data.func_82580_o("iceeramen_village_escort_climb_cooldown_until");
		data.func_82580_o("iceeramen_village_escort_sample_active");
		data.func_82580_o("iceeramen_village_escort_sample_x");
		data.func_82580_o("iceeramen_village_escort_sample_y");
		data.func_82580_o("iceeramen_village_escort_sample_z");
		data.func_82580_o("iceeramen_village_escort_sample_path_index");
	}

	private static ServerPlayerEntity escortGuide(ServerWorld world, VillageMissionInstance instance, ShinobiNpcEntity.CustomEntity escort)
	{
		if (world == null || instance == null || escort == null)
			return null;
		CompoundNBT persistent = escort.getPersistentData();
		// A stored guide that is no longer an active participant is dropped together with its
		// slot, so the replacement guide assigns a fresh one.
		if (persistent.func_186855_b("iceeramen_village_escort_guide"))
		{
			ServerPlayerEntity current = activeEscortParticipant(world, instance, persistent.func_186857_a("iceeramen_village_escort_guide"));
			if (current != null)
				return current;
			persistent.func_82580_o("iceeramen_village_escort_guide");
			persistent.func_82580_o("iceeramen_village_escort_formation_slot");
		}

		// The owner is preferred as guide. Otherwise the nearest active participant is used.
		ServerPlayerEntity selected = activeEscortParticipant(world, instance, escort.getOwnerUUID());
		if (selected == null)
			selected = nearestActiveParticipant(world, instance, escort.func_233580_cy_());
		if (selected != null)
			bindEscortGuide(escort, selected);
		return selected;
	}

	private static ServerPlayerEntity activeEscortParticipant(ServerWorld world, VillageMissionInstance instance, UUID playerId)
	{
		if (world == null || instance == null || playerId == null)
			return null;
		VillageMissionInstance.Participant participant = instance.participants.get(playerId);
		if (participant == null || participant.state != VillageMissionTypes.ParticipantState.ACTIVE)
			return null;
		ServerPlayerEntity player = world.func_73046_m().func_184103_al().func_177451_a(playerId);
		// Only a player in this world who is not removed, alive and not a spectator counts.
		return player != null && player.field_70170_p == world && ! player.field_70128_L && player.func_70089_S() && ! player.func_175149_v() ? player : null;
	}

	private static void bindEscortGuide(ShinobiNpcEntity.CustomEntity escort, ServerPlayerEntity guide)
	{
		if (escort == null || guide == null)
			return;
		CompoundNBT persistent = escort.getPersistentData();
		UUID guideId = guide.func_110124_au();
		// Rebinding the same guide does nothing, so calling this every tick does not keep stopping
		// the escort.
		if (persistent.func_186855_b("iceeramen_village_escort_guide") && guideId.equals(persistent.func_186857_a("iceeramen_village_escort_guide")))
			return;

		// Heading, slot and path target belong to the previous guide and are cleared once the
		// guide changes.
		stopEscortMovement(escort, true);
		persistent.func_186854_a("iceeramen_village_escort_guide", guideId);
		persistent.func_82580_o("iceeramen_village_escort_formation_slot");
		persistent.func_82580_o("iceeramen_village_escort_heading_active");
		persistent.func_82580_o("iceeramen_village_escort_heading_x");
		persistent.func_82580_o("iceeramen_village_escort_heading_z");
		clearEscortPathRequest(escort);
	}

	private static BlockPos escortFormationAnchor(ServerWorld world, ShinobiNpcEntity.CustomEntity escort, ServerPlayerEntity guide)
	{
		CompoundNBT persistent = escort.getPersistentData();
		Vector3d guideMotion = guide.func_213322_ci();
		double headingX = guideMotion.field_72450_a;
		double headingZ = guideMotion.field_72449_c;
		double headingLengthSq = headingX * headingX + headingZ * headingZ;

		// Keep the last stored heading while the guide is nearly stopped.
		if (headingLengthSq < 0.0025 && persistent.func_74767_n("iceeramen_village_escort_heading_active"))
		{
			headingX = persistent.func_74769_h("iceeramen_village_escort_heading_x");
			headingZ = persistent.func_74769_h("iceeramen_village_escort_heading_z");
			headingLengthSq = headingX * headingX + headingZ * headingZ;
		}
		// The heading comes from the first usable source in this order: guide motion, stored
		// heading, escort-to-guide direction, guide look vector, UUID angle. Each later source
		// runs only if the earlier one is non-finite or nearly zero.
		if (! Double.isFinite(headingLengthSq) || headingLengthSq < 1.0e-6D)
		{
			headingX = guide.func_226277_ct_() - escort.func_226277_ct_();
			headingZ = guide.func_226281_cx_() - escort.func_226281_cx_();
			headingLengthSq = headingX * headingX + headingZ * headingZ;
		}
		if (! Double.isFinite(headingLengthSq) || headingLengthSq < 1.0e-6D)
		{
			Vector3d look = guide.func_70040_Z();
			headingX = look.field_72450_a;
			headingZ = look.field_72449_c;
			headingLengthSq = headingX * headingX + headingZ * headingZ;
		}
		if (! Double.isFinite(headingLengthSq) || headingLengthSq < 1.0e-6D)
		{
			// Last-resort heading from the escort's own UUID. floorMod keeps it in 0..6282, so the
			// angle is 0 to 6.282 radians, nearly a full turn, and stays the same every tick for
			// that escort. For example, bits congruent to 3142 give 3.142 rad, a heading of about
			// (-1, 0).
			double angle = Math.floorMod(escort.func_110124_au().getLeastSignificantBits(), 6283L) / 1000.0D;
			headingX = Math.cos(angle);
			headingZ = Math.sin(angle);
			headingLengthSq = 1.0D;
		}

		// Every branch leaves headingLengthSq at least 1e-6 and finite, so this division is always
		// defined.
		double inverseLength = 1.0D / Math.sqrt(headingLengthSq);
		headingX *= inverseLength;
		headingZ *= inverseLength;
		persistent.func_74757_a("iceeramen_village_escort_heading_active", true);
		persistent.func_74780_a("iceeramen_village_escort_heading_x", headingX);
		persistent.func_74780_a("iceeramen_village_escort_heading_z", headingZ);

		int slot = escortFormationSlot(world, escort, guide);
		int lane = VillageMissionEscortNavigation.formationLane(slot);
		int row = VillageMissionEscortNavigation.formationRow(slot);
		// The trailing distance depends on the formation row. Lanes sit 1.80 apart sideways.
		double trailingDistance = VillageMissionEscortNavigation.formationTrailingDistance(2.25D, row, 2.25D);
		return VillageMissionEscortNavigation.formationAnchor(
				guide.func_226277_ct_(), guide.func_226278_cu_(), guide.func_226281_cx_(),
				headingX, headingZ, lane, trailingDistance, 1.80D);
	}

	/**
	 * Slots are settled over every escort sharing this guide, in UUID order, so each caller sees
	 * the same result. An escort keeps a stored slot unless an earlier escort already claimed it.
	 * Missing or duplicate slots get the lowest free number. For example, stored slots 0, 0, 2
	 * become 0, 1, 2.
	 */
	private static int escortFormationSlot(ServerWorld world, ShinobiNpcEntity.CustomEntity escort, ServerPlayerEntity guide)
	{
		if (world == null || escort == null || guide == null)
			return 0;
		UUID guideId = guide.func_110124_au();
		AxisAlignedBB search = guide.func_174813_aQ().func_186662_g(128.0D);
		List<ShinobiNpcEntity.CustomEntity> escorts =
				world.func_175647_a(ShinobiNpcEntity.CustomEntity.class, search, entity -> sharesEscortGuide(entity, guideId));
		// The escort is counted even if it lies outside the 128-block search box or fails the
		// guide filter, so it always ends up with a slot written.
		if (! escorts.contains(escort))
			escorts.add(escort);
		escorts.sort((left, right) -> left.func_110124_au().compareTo(right.func_110124_au()));

		Set<Integer> claimed = new HashSet<>();
		for (ShinobiNpcEntity.CustomEntity candidate : escorts)
		{
			CompoundNBT persistent = candidate.getPersistentData();
			int slot = persistent.func_74764_b("iceeramen_village_escort_formation_slot") ? persistent.func_74762_e("iceeramen_village_escort_formation_slot") : -1;
			if (slot < 0 || ! claimed.add(slot))
			{
				slot = 0;
				while (claimed.contains(slot))
					slot++;
				persistent.func_74768_a("iceeramen_village_escort_formation_slot", slot);
				claimed.add(slot);
			}
		}
		return Math.max(0, escort.getPersistentData().func_74762_e("iceeramen_village_escort_formation_slot"));
	}

	private static boolean sharesEscortGuide(ShinobiNpcEntity.CustomEntity escort, UUID guideId)
	{
		if (escort == null || guideId == null || escort.field_70128_L || ! escort.func_70089_S() || ! escort.isVillageMissionEscortControlled())
			return false;
		CompoundNBT persistent = escort.getPersistentData();
		UUID assignedGuide = persistent.func_186855_b("iceeramen_village_escort_guide")
				? persistent.func_186857_a("iceeramen_village_escort_guide") : escort.getOwnerUUID();
		return guideId.equals(assignedGuide);
	}

	private static double escortPathTargetMovementSquared(ShinobiNpcEntity.CustomEntity escort, BlockPos target)
	{
		if (escort == null || target == null)
			return 0.0D;
		CompoundNBT persistent = escort.getPersistentData();
		// With no earlier target, MAX_VALUE makes any new target look far away, so a path is
		// requested. Null input reports no movement.
		if (! persistent.func_74764_b("iceeramen_village_escort_path_target"))
			return Double.MAX_VALUE;
		BlockPos previous = BlockPos.func_218283_e(persistent.func_74763_f("iceeramen_village_escort_path_target"));
		return previous.func_177951_i(target);
	}

	private static long escortPathRequestTick(ShinobiNpcEntity.CustomEntity escort)
	{
		// A missing key reads as 0, and negative stored ticks are clamped to 0.
		return escort == null ? 0L : Math.max(0L, escort.getPersistentData().func_74763_f("iceeramen_village_escort_path_request_tick"));
	}

	private static void storeEscortPathRequest(ShinobiNpcEntity.CustomEntity escort, BlockPos target, long gameTime)
	{
		if (escort == null || target == null)
			return;
		CompoundNBT persistent = escort.getPersistentData();
		persistent.func_74772_a("iceeramen_village_escort_path_target", target.func_218275_a());
		persistent.func_74772_a("iceeramen_village_escort_path_request_tick", Math.max(0L, gameTime));
	}

	private static void clearEscortPathRequest(ShinobiNpcEntity.CustomEntity escort)
	{
		if (escort == null)
			return;
		CompoundNBT persistent = escort.getPersistentData();
		persistent.func_82580_o("iceeramen_village_escort_path_target");
		persistent.func_82580_o("iceeramen_village_escort_path_request_tick");
	}

	private static void markEscortSteering(ShinobiNpcEntity.CustomEntity escort)
	{
		if (escort != null)
			escort.getPersistentData().func_74757_a("iceeramen_village_escort_steering_active", true);
	}

	private static void stopEscortMovement(ShinobiNpcEntity.CustomEntity escort, boolean brakeHorizontalMotion)
	{
		if (escort == null)
			return;
		CompoundNBT persistent = escort.getPersistentData();
		// This is read before the navigation and steering flag are cleared below. Reversing the
		// order would always make it false.
		boolean controllerOwnedMotion = persistent.func_74767_n("iceeramen_village_escort_steering_active")
				|| ! escort.func_70661_as().func_75500_f();
		escort.func_70661_as().func_75499_g();
		persistent.func_82580_o("iceeramen_village_escort_steering_active");
		if (controllerOwnedMotion)
		{
			escort.func_70605_aq().func_75642_a(
					escort.func_226277_ct_(), escort.func_226278_cu_(), escort.func_226281_cx_(), 0.0D);
			escort.func_70659_e(0.0F);
			escort.func_191989_p(0.0F);
		}
		if (! brakeHorizontalMotion)
			return;

		Vector3d motion = escort.func_213322_ci();
		double horizontalSpeedSq = motion.field_72450_a * motion.field_72450_a + motion.field_72449_c * motion.field_72449_c;
		// No braking when the escort is already still. Also no braking when this controller did
		// not own the motion and the escort moves faster than 0.2 blocks per tick, so outside
		// pushes such as knockback keep their speed.
		if (horizontalSpeedSq <= 1.0e-6D || (! controllerOwnedMotion && horizontalSpeedSq > 0.04D))
			return;
		// Zero horizontal motion, keeping only the vertical component.
		escort.func_213293_j(0.0D, motion.field_72448_b, 0.0D);
		// Marks the changed motion so it is sent to clients.
		escort.field_70133_I = true;
	}

	private static void clearEscortFollowState(ShinobiNpcEntity.CustomEntity escort)
	{
		if (escort == null)
			return;
		CompoundNBT persistent = escort.getPersistentData();
		persistent.func_82580_o("iceeramen_village_escort_guide");
		persistent.func_82580_o("iceeramen_village_escort_formation_slot");
		persistent.func_82580_o("iceeramen_village_escort_heading_active");
		persistent.func_82580_o("iceeramen_village_escort_heading_x");
		persistent.func_82580_o("iceeramen_village_escort_heading_z");
		persistent.func_82580_o("iceeramen_village_escort_steering_active");
		clearEscortPathRequest(escort);
	}

	/**
	 * Each retained NPC that is neither dead nor killed for this objective is re-registered if it
	 * is found. If it is not found, a replacement is spawned only once it has been missing long
	 * enough and an attempt is allowed.
	 */
	private static void reconcileRetainedObjectiveRoster(
			ServerWorld world, VillageMissionInstance instance, VillageMissionDefinition.Objective objective, ServerPlayerEntity leader)
	{
		if (world == null || instance == null || objective == null || leader == null)
			return;
		for (VillageMissionSpawnRoster.Requirement requirement
				: VillageMissionSpawnRoster.potentialRequirements(instance.definition, objective))
		{
			if (requirement.kind != VillageMissionSpawnRoster.Kind.RETAINED_NPC)
				continue;
			ShinobiNpcTemplate template = ShinobiNpcTemplateRegistry.find(requirement.templateId);
			if (template == null)
				continue;
			VillageMissionInstance.MissionActorState state = instance.actorState(requirement.key);
			if ((state != null && state.lifecycle == VillageMissionInstance.ActorLifecycle.DEAD)
					|| instance.isActorKilled(objective.id, requirement.key))
			{
				continue;
			}

			ShinobiNpcEntity.CustomEntity existing = findActor(world, instance, requirement.key);
			if (existing != null)
			{
				registerActor(world, instance, existing, objective.id, requirement.key, requirement.templateId, requirement.role);
				continue;
			}

			state = instance.actorState(requirement.key, objective.id, requirement.templateId, requirement.role);
			long gameTime = world.func_82737_E();
			// An ACTIVE actor that is not found is left alone until missingReplacementReady allows
			// a replacement. Only then is it marked missing.
			if (state.lifecycle == VillageMissionInstance.ActorLifecycle.ACTIVE && ! missingReplacementReady(world, state, gameTime))
				continue;
			if (state.lifecycle == VillageMissionInstance.ActorLifecycle.ACTIVE)
				VillageMissionMaterialization.markMissing(state, gameTime);
			if (! VillageMissionMaterialization.canAttempt(state, instance.isActorKilled(objective.id, requirement.key), gameTime))
				continue;
			BlockPos authored = retainedRecoveryAnchor(world, instance, objective, state, leader);
			// The anchor is checked before the attempt is claimed, so a null anchor uses up no
			// claim.
			if (authored == null || ! claimMaterializationAttempt(world, instance, requirement.key))
				continue;
			// Health is captured before the attempt is recorded. It is reapplied only when
			// positive, capped at the new actor's maximum.
			float preservedHealth = state.health;
			VillageMissionMaterialization.beginAttempt(state, gameTime, 20L);

			boolean hostile = "hostile".equals(requirement.role);
			// floorMod keeps the index in 0..7 even for a negative hashCode. For example, -3 gives
			// 5. It also stays the same for the same key.
			int fallbackIndex = Math.floorMod(requirement.key.hashCode(), 8);
			ShinobiEncounterSpawner.MissionActorSpawnRequest request = ShinobiEncounterSpawner.missionActorRequest(
					world, leader, template, VillageMissionDifficulty.effectiveNpcLevel(instance.definition, leader),
					"village_mission_retained", instance.instanceId, objective.id, requirement.key,
					requirement.role, state.generation, hostile)
					.withAuthoredPosition(authored).withLocalSearch(authored, 8).withFallbackIndex(fallbackIndex)
					.withAttemptOrdinal(Math.max(1, state.spawnAttempts))
					.withEligiblePendingTicks(state.eligiblePendingTicks);
			BlockPos activationAnchor = currentObjectiveAnchor(objective, instance.routeIndex, authored);
			List<ServerPlayerEntity> participants = activeParticipantsWithin(
					world, instance, activationAnchor, objective.activationRadius);
			if (! participants.isEmpty())
			{
				request.withVisibilityParticipants(participants, activationAnchor, objective.activationRadius);
				request.withParticipantFallback(
						participants.get(0), activationAnchor, objective.activationRadius, fallbackIndex);
			}
			ShinobiEncounterSpawner.MissionActorSpawnResult spawnResult =
					ShinobiEncounterSpawner.spawnMissionActorResult(request);
			ShinobiNpcEntity.CustomEntity spawned = spawnResult.getActor();
			if (spawned == null)
			{
				VillageMissionMaterialization.rejectAttempt(state, spawnResult.retryReason());
				adjustRejectedMaterializationAttempt(state, spawnResult, gameTime);
				continue;
			}
			if (preservedHealth > 0.0F)
				spawned.func_70606_j(Math.min(spawned.func_110138_aP(), preservedHealth));
			registerActor(world, instance, spawned, objective.id, requirement.key, requirement.templateId, requirement.role);
		}
	}

	private static BlockPos retainedRecoveryAnchor(
			ServerWorld world, VillageMissionInstance instance, VillageMissionDefinition.Objective objective,
			VillageMissionInstance.MissionActorState state, ServerPlayerEntity leader)
	{
		// Anchor priority: the actor's last finite position in this dimension, then the current
		// route point clamped to the route, then the leader if alive here, else null.
		String dimension = world.func_234923_W_().func_240901_a_().toString();
		if (dimension.equals(state.dimension) && Double.isFinite(state.x)
				&& Double.isFinite(state.y) && Double.isFinite(state.z))
		{
			return new BlockPos(state.x, state.y, state.z);
		}
		if (! objective.route.isEmpty())
		{
			int index = Math.max(0, Math.min(instance.routeIndex, objective.route.size() - 1));
			VillageMissionDefinition.Point point = objective.route.get(index);
			if (sameDimension(world, point))
				return new BlockPos(point.x, point.y, point.z);
		}
		return leader.field_70170_p == world && leader.func_70089_S() && ! leader.field_70128_L
				? leader.func_233580_cy_() : null;
	}

	private static BlockPos currentObjectiveAnchor(
			VillageMissionDefinition.Objective objective, int routeIndex, BlockPos fallback)
	{
		if (objective == null || objective.route.isEmpty())
			return fallback;
		// These objective types anchor to the last route point, whatever routeIndex says.
		if (objective.type == VillageMissionTypes.ObjectiveType.ELIMINATE
				|| objective.type == VillageMissionTypes.ObjectiveType.DEFEND
				|| objective.type == VillageMissionTypes.ObjectiveType.CAPTURE)
		{
			routeIndex = objective.route.size() - 1;
		}
		VillageMissionDefinition.Point point =
				objective.route.get(Math.max(0, Math.min(routeIndex, objective.route.size() - 1)));
		return new BlockPos(point.x, point.y, point.z);
	}

	private static boolean tryEscortStepDown(ServerWorld world, ShinobiNpcEntity.CustomEntity escort, BlockPos target)
	{
		// A step down is tried only when the target is at least 0.35 below the escort's feet. A
		// horizontal gap under 0.1 gives no usable direction.
		if (world == null || escort == null || target == null || target.func_177956_o() >= escort.func_226278_cu_() - 0.35D)
			return false;
		double deltaX = target.func_177958_n() + 0.5D - escort.func_226277_ct_();
		double deltaZ = target.func_177952_p() + 0.5D - escort.func_226281_cx_();
		double horizontal = Math.sqrt(deltaX * deltaX + deltaZ * deltaZ);
		if (horizontal < 0.10D)
			return false;
		double directionX = deltaX / horizontal;
		double directionZ = deltaZ / horizontal;
		// Probes 0.9 blocks ahead, then one and then two blocks down.
		BlockPos forward = new BlockPos(escort.func_226277_ct_() + directionX * 0.90D,
				escort.func_226278_cu_(), escort.func_226281_cx_() + directionZ * 0.90D);
		for (int drop = 1; drop <= 2; drop++)
		{
			BlockPos landing = forward.func_177979_c(drop);
			BlockPos safe = ShinobiEncounterSpawner.findSafeMissionPosition(world, landing, 0);
			if (safe == null)
				continue;
			double landingDistance = Math.sqrt(escort.func_70092_e(safe.func_177958_n() + 0.5D, safe.func_177956_o(),
					safe.func_177952_p() + 0.5D));
			if (startEscortPath(escort, safe, escortMovementSpeed(landingDistance, true), false))
			{
				Vector3d motion = escort.func_213322_ci();
				// A small forward push of 0.13 with downward motion of at least 0.04 starts the
				// drop off the ledge.
				escort.func_213293_j(directionX * 0.13D, Math.min(motion.field_72448_b, -0.04D), directionZ * 0.13D);
				escort.field_70133_I = true;
				return true;
			}
		}
		return false;
	}

	private static boolean nudgeEscortForward(ServerWorld world, ShinobiNpcEntity.CustomEntity escort,
			BlockPos anchor, double distance, double stoppingDistance)
	{
		// The advance is the distance left after the stopping distance (at least 0.75) and a 0.5
		// margin, capped at 3. Distance 5 with stop 1 gives 3. Distance 2 with stop 1 gives 0.5,
		// which is rejected.
		double advance = Math.min(3.0D, distance - Math.max(0.75D, stoppingDistance) - 0.5D);
		if (advance <= 0.5D || distance <= 0.01D)
			return false;

		double targetX = anchor.func_177958_n() + 0.5D;
		double targetY = anchor.func_177956_o();
		double targetZ = anchor.func_177952_p() + 0.5D;
		BlockPos requested = VillageMissionEscortNavigation.projectedStep(
				escort.func_226277_ct_(), escort.func_226278_cu_(), escort.func_226281_cx_(),
				targetX, targetY, targetZ, advance);
		int currentFeetY = escort.func_233580_cy_().func_177956_o();
		// The requested feet height stays within one block of the current feet.
		requested = new BlockPos(requested.func_177958_n(),
				VillageMissionEscortNavigation.clampRecoveryFeetY(currentFeetY, requested.func_177956_o(), 1),
				requested.func_177952_p());
		BlockPos safe = resolveEscortNavigationPosition(world, escort, requested, false, 1, 1);
		if (safe == null)
			return false;
		if (! VillageMissionEscortNavigation.isRecoveryHeightAllowed(currentFeetY, safe.func_177956_o(), 1))
			return false;
		double before = escort.func_70092_e(targetX, targetY, targetZ);
		double afterX = safe.func_177958_n() + 0.5D;
		double afterY = safe.func_177956_o();
		double afterZ = safe.func_177952_p() + 0.5D;
		double after = (afterX - targetX) * (afterX - targetX)
				+ (afterY - targetY) * (afterY - targetY)
				+ (afterZ - targetZ) * (afterZ - targetZ);
		// Both values are squared distances. The step must bring the escort at least 0.25 closer
		// to the target, or it is refused.
		if (after >= before - 0.25D)
			return false;

		double recoveryDistance = Math.sqrt(escort.func_70092_e(afterX, afterY, afterZ));
		if (startEscortPath(escort, safe, escortMovementSpeed(recoveryDistance, true), true))
			return true;
		// Fall back to stepping down a ledge when no path could be started.
		return tryEscortStepDown(world, escort, safe);
	}

}
