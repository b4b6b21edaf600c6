/*
 * Builds, for one mission objective, the keyed list of actors and props that must exist in the
 * world, and answers runtime questions about those actors. potentialRequirements validates the
 * objective and then collects Requirement entries from combat actors, route checkpoint encounters,
 * the escort, an interaction contact or prop, actors carried from earlier objectives, and the
 * protected actor. Every key must be unique within one objective, or building the list throws.
 * find and nonHostileCombatRequirementsSettled rebuild the list on each call. checkpointRemaining
 * and checkpointStarted look up a VillageMissionInstance's actor states and kill records under the
 * same checkpoint keys that potentialRequirements generates.
 */
package net.mcreator.iceeramen.systems.villagemissions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class VillageMissionSpawnRoster {

	/**
	 * propKey appends the objective id to this prefix, so objective id "gate" gives the key
	 * "objective_prop_gate".
	 */
	public static final String PROP_KEY_PREFIX = "objective_prop_";
	// Horizontal bound just inside the 30,000,000 world border. Only
	// minecraft:overworld positions are accepted; every other dimension
	// identifier is rejected.
	private static final double OVERWORLD_HORIZONTAL_LIMIT = 30_000_000.0D - 16.0D;
	/**
	 * Vertical range is half-open: y = 255.9 is accepted and y = 256 is rejected.
	 */
	private static final double OVERWORLD_MIN_Y = 0.0D;
	private static final double OVERWORLD_MAX_Y_EXCLUSIVE = 256.0D;

	private VillageMissionSpawnRoster() {
	}

	public enum Kind {
		HOSTILE_NPC,
		ALLIED_NPC,
		CONTACT_NPC,
		ESCORT_NPC,
		RETAINED_NPC,
		OBJECTIVE_PROP
	}

	/**
	 * One materialization entry; key identifies the actor or prop within the objective,
	 * checkpointIndex is -1 except for route checkpoint attackers, and ordinal is the position
	 * within its ActorSpec or encounter.
	 */
	public static final class Requirement {
		public final String key;
		public final String objectiveId;
		public final String templateId;
		public final String role;
		public final Kind kind;
		public final int checkpointIndex;
		public final int ordinal;

		private Requirement(String key, String objectiveId, String templateId, String role, Kind kind,
						   int checkpointIndex, int ordinal) {
			// A null or whitespace-only key is rejected because the key is the map identity used
			// for duplicate detection and lookups.
			if (key == null || key.trim().isEmpty())
				throw new IllegalArgumentException("Village mission materialization requires a stable key.");
			this.key = key;
			this.objectiveId = objectiveId;
			// A null template or role becomes "" so readers can compare without null checks;
			// objectiveId and kind are stored as given.
			this.templateId = templateId == null ? "" : templateId;
			this.role = role == null ? "" : role;
			this.kind = kind;
			this.checkpointIndex = checkpointIndex;
			this.ordinal = ordinal;
		}
	}

	/**
	 * Throws instead of returning the bare prefix when the id is null or empty.
	 */
	public static String propKey(VillageMissionDefinition.Objective objective) {
		if (objective == null || objective.id == null || objective.id.isEmpty())
			throw new IllegalArgumentException("Objective prop identity requires an objective id.");
		return PROP_KEY_PREFIX + objective.id;
	}

	/**
	 * Returns an empty list for a null mission or objective; otherwise it throws on an unknown
	 * type or an invalid enabled objective before building anything. The LinkedHashMap keeps
	 * insertion order, so entries come out as combat, checkpoint, escort, interaction, carried,
	 * then protected.
	 */
	public static List<Requirement> potentialRequirements(VillageMissionDefinition mission,
														   VillageMissionDefinition.Objective objective) {
		if (mission == null || objective == null)
			return Collections.emptyList();
		requireExplicitObjectiveContract(objective.type);
		validateEnabledMaterializability(mission, objective);

		Map<String, Requirement> requirements = new LinkedHashMap<>();
		if (objective.type == VillageMissionTypes.ObjectiveType.ELIMINATE
				|| objective.type == VillageMissionTypes.ObjectiveType.DEFEND) {
			if (objective.actors.isEmpty()) {
				// Without ActorSpecs, anonymous hostiles are generated from the target: target 3
				// on objective "a" gives keys a_hostile_1 to a_hostile_3 with ordinals 0 to 2; a
				// target of zero adds none.
				for (int i = 0; i < objective.target; i++) {
					add(requirements, new Requirement(objective.id + "_hostile_" + (i + 1), objective.id,
							VillageMissionEncounterProfile.combatTemplate(mission, objective, i).getId(),
							"hostile", Kind.HOSTILE_NPC, -1, i));
				}
			} else {
				for (VillageMissionDefinition.ActorSpec actor : objective.actors) {
					for (int i = 0; i < actor.count; i++) {
						// A single-count spec keeps its bare key, while count 2 of "guard" yields
						// guard_1 and guard_2; addCarriedRequirements and retainedRequirement use
						// the same scheme, so keys match across objectives.
						String key = actor.count == 1 ? actor.key : actor.key + "_" + (i + 1);
						// Any role other than exactly "hostile" becomes allied here; for enabled
						// missions, validation already limits roles to hostile or allied.
						boolean hostile = "hostile".equals(actor.role);
						add(requirements, new Requirement(key, objective.id, actor.templateId,
								hostile ? "hostile" : "allied", hostile ? Kind.HOSTILE_NPC : Kind.ALLIED_NPC,
								-1, i));
					}
				}
			}
		}

		// Each route checkpoint that has an encounter adds attackerCount(rank, type) hostiles
		// under actorKey keys; checkpointRemaining and checkpointStarted recompute these keys and
		// must stay in step with them.
		for (int checkpoint = 0; checkpoint < objective.route.size(); checkpoint++) {
			if (!VillageMissionEncounterProfile.hasCheckpointEncounter(objective, checkpoint))
				continue;
			int count = VillageMissionEncounterProfile.attackerCount(mission.rank, objective.type);
			for (int i = 0; i < count; i++) {
				add(requirements, new Requirement(
						VillageMissionEncounterProfile.actorKey(objective, checkpoint, i), objective.id,
						VillageMissionEncounterProfile.template(mission, objective, checkpoint, i).getId(),
						"hostile", Kind.HOSTILE_NPC, checkpoint, i));
			}
		}

		if (objective.type == VillageMissionTypes.ObjectiveType.ESCORT) {
			// An empty actorKey falls back to "escort", the same default that
			// addCarriedRequirements and retainedRequirement use.
			String key = objective.actorKey.isEmpty() ? "escort" : objective.actorKey;
			add(requirements, new Requirement(key, objective.id, objective.templateId,
					"allied", Kind.ESCORT_NPC, -1, 0));
		}

		if (objective.type == VillageMissionTypes.ObjectiveType.INTERACT
				|| objective.type == VillageMissionTypes.ObjectiveType.DELIVER) {
			// A missing interactionAction defaults to CONTACT for DELIVER and TAKE for INTERACT;
			// any action other than CONTACT produces an objective prop instead of a contact NPC.
			VillageMissionTypes.InteractionAction interaction = objective.interactionAction == null
					? (objective.type == VillageMissionTypes.ObjectiveType.DELIVER
					? VillageMissionTypes.InteractionAction.CONTACT
					: VillageMissionTypes.InteractionAction.TAKE)
					: objective.interactionAction;
			if (interaction == VillageMissionTypes.InteractionAction.CONTACT) {
				add(requirements, new Requirement("interaction_" + objective.id, objective.id,
						"village_mission_contact", "allied", Kind.CONTACT_NPC, -1, 0));
			} else {
				add(requirements, new Requirement(propKey(objective), objective.id, "",
						"prop", Kind.OBJECTIVE_PROP, -1, 0));
			}
		}

		// Carried actors are added after the objective's own entries and skip keys already
		// present, so own entries take precedence without raising a duplicate error.
		addCarriedRequirements(requirements, mission, objective);

		// The protected actor is added only when no earlier step produced its key;
		// retainedRequirement throws if neither this objective nor an earlier one defines it.
		if (!objective.protectActor.isEmpty() && !requirements.containsKey(objective.protectActor))
			add(requirements, retainedRequirement(mission, objective, objective.protectActor));

		return Collections.unmodifiableList(new ArrayList<>(requirements.values()));
	}

	private static void addCarriedRequirements(Map<String, Requirement> requirements,
											   VillageMissionDefinition mission,
											   VillageMissionDefinition.Objective current) {
		int currentIndex = objectiveIndex(mission, current);
		// Nothing is carried into the first objective or into an objective not found in the
		// mission (index -1).
		if (currentIndex <= 0)
			return;
		VillageMissionDefinition.Objective previous = mission.objectives.get(currentIndex - 1);
		// Only the immediately preceding objective's escort is carried, and only when that
		// objective retains its actor.
		if (previous.retainActor && previous.type == VillageMissionTypes.ObjectiveType.ESCORT) {
			String key = previous.actorKey.isEmpty() ? "escort" : previous.actorKey;
			if (!requirements.containsKey(key)) {
				add(requirements, new Requirement(key, current.id, previous.templateId,
						"allied", Kind.RETAINED_NPC, -1, 0));
			}
		}
		// Persistent ActorSpecs from every earlier objective are carried with their original role
		// and ordinal; a key already present, including one from another earlier objective, is
		// skipped silently.
		for (int sourceIndex = 0; sourceIndex < currentIndex; sourceIndex++) {
			VillageMissionDefinition.Objective source = mission.objectives.get(sourceIndex);
			for (VillageMissionDefinition.ActorSpec actor : source.actors) {
				if (!actor.persistent)
					continue;
				for (int ordinal = 0; ordinal < actor.count; ordinal++) {
					String key = actor.count == 1 ? actor.key : actor.key + "_" + (ordinal + 1);
					if (requirements.containsKey(key))
						continue;
					boolean hostile = "hostile".equals(actor.role);
					add(requirements, new Requirement(key, current.id, actor.templateId,
							hostile ? "hostile" : "allied", Kind.RETAINED_NPC, -1, ordinal));
				}
			}
		}
	}

	/**
	 * Rejects enabled missions whose objective cannot be materialized: only
	 * ELIMINATE and DEFEND may declare ActorSpecs, and those need a route
	 * anchor, a spawn source for every actor and a hostile actor count that
	 * matches the reachable wave ordinals. Disabled missions are not checked.
	 */
	public static void validateEnabledMaterializability(VillageMissionDefinition mission,
														 VillageMissionDefinition.Objective objective) {
		// Null inputs and disabled missions pass without any check.
		if (mission == null || objective == null || !mission.enabled)
			return;
		String context = "Mission " + mission.id + " objective " + objective.id;
		if (objective.type != VillageMissionTypes.ObjectiveType.ELIMINATE
				&& objective.type != VillageMissionTypes.ObjectiveType.DEFEND) {
			if (!objective.actors.isEmpty()) {
				throw new IllegalArgumentException(context
						+ " declares ActorSpecs, but " + objective.type
						+ " has no ActorSpec spawn contract.");
			}
			return;
		}
		// Combat needs at least one route point as its activation/navigation anchor.
		if (objective.route.isEmpty()) {
			throw new IllegalArgumentException(context + " has no route activation/navigation anchor.");
		}
		// Without ActorSpecs, the target-generated hostiles need objective-level spawnPoints.
		if (objective.actors.isEmpty()) {
			if (objective.spawnPoints.isEmpty()) {
				throw new IllegalArgumentException(context
						+ " has required combat actors but no objective spawnPoints.");
			}
			return;
		}
		for (VillageMissionDefinition.ActorSpec actor : objective.actors) {
			if (!"hostile".equals(actor.role) && !"allied".equals(actor.role))
				throw new IllegalArgumentException(context + " actor " + actor.key
						+ " uses unsupported ActorSpec role " + actor.role
						+ "; direct combat supports only hostile or allied ActorSpecs.");
			// An actor's own spawn points replace the objective's, which serve only as the
			// fallback when the actor list is empty.
			List<VillageMissionDefinition.Point> effectiveSource = actor.spawnPoints.isEmpty()
					? objective.spawnPoints
					: actor.spawnPoints;
			if (effectiveSource.isEmpty()) {
				throw new IllegalArgumentException(context + " actor " + actor.key
						+ " has no effective spawn source; define actor spawnPoints or objective spawnPoints.");
			}
		}
		// The authored hostile actors must cover exactly the ordinals reachable
		// under the spawnLimit wave sizes.
		int firstWaveLimit = VillageMissionDifficulty.spawnLimit(objective, 0);
		// These limits are computed as in reachableHostileOrdinalCount and are used here only to
		// build the error message.
		int finalWaveLimit = VillageMissionDifficulty.spawnLimit(objective, firstWaveLimit);
		int hostileCount = expandedHostileActorCount(objective);
		int requiredHostiles = reachableHostileOrdinalCount(objective);
		// Example: hostile specs of count 2 and 1 expand to 3; if the wave limits are 4 -> 2, then
		// 4 ordinals are required and this throws. Allied actors are not counted.
		if (hostileCount != requiredHostiles) {
			throw new IllegalArgumentException(context + " expands to " + hostileCount
					+ " hostile stable actor(s), but target " + objective.target
					+ " requires exactly " + requiredHostiles
					+ " reachable hostile ordinal(s) under the production wave limits "
					+ firstWaveLimit + " -> " + finalWaveLimit + ".");
		}
	}

	public static boolean isSupportedRuntimePoint(VillageMissionDefinition.Point point) {
		// A null point is unsupported rather than an error.
		return point != null && isSupportedRuntimePosition(point.dimension, point.x, point.y, point.z);
	}

	static boolean isSupportedRuntimePosition(String dimension, double x, double y, double z) {
		// The dimension must match exactly; NaN and infinite coordinates fail isFinite, and the
		// horizontal bounds are strict, so x = 29,999,984 itself is rejected.
		return "minecraft:overworld".equals(dimension)
				&& Double.isFinite(x)
				&& Double.isFinite(y)
				&& Double.isFinite(z)
				&& x > -OVERWORLD_HORIZONTAL_LIMIT && x < OVERWORLD_HORIZONTAL_LIMIT
				&& z > -OVERWORLD_HORIZONTAL_LIMIT && z < OVERWORLD_HORIZONTAL_LIMIT
				&& y >= OVERWORLD_MIN_Y && y < OVERWORLD_MAX_Y_EXCLUSIVE;
	}

	/** Sums the counts of all hostile ActorSpecs of the objective. */
	public static int expandedHostileActorCount(VillageMissionDefinition.Objective objective) {
		// A null objective counts 0; role is compared exactly, so a spec with role "Hostile" is
		// not counted.
		if (objective == null)
			return 0;
		int count = 0;
		for (VillageMissionDefinition.ActorSpec actor : objective.actors) {
			if ("hostile".equals(actor.role))
				count += actor.count;
		}
		return count;
	}

	/**
	 * Number of hostile ordinals reachable for ELIMINATE and DEFEND, taken
	 * from the larger of the first and the follow-up spawnLimit wave.
	 */
	public static int reachableHostileOrdinalCount(VillageMissionDefinition.Objective objective) {
		// Objective types other than ELIMINATE and DEFEND need no hostile ordinals, so they return
		// 0.
		if (objective == null || (objective.type != VillageMissionTypes.ObjectiveType.ELIMINATE
				&& objective.type != VillageMissionTypes.ObjectiveType.DEFEND))
			return 0;
		int firstWaveLimit = VillageMissionDifficulty.spawnLimit(objective, 0);
		return Math.max(firstWaveLimit, VillageMissionDifficulty.spawnLimit(objective, firstWaveLimit));
	}

	/** Objective types that explicitly spawn nothing. */
	public static boolean hasExplicitNoSpawnContract(VillageMissionTypes.ObjectiveType type) {
		return type == VillageMissionTypes.ObjectiveType.SURVIVE
				|| type == VillageMissionTypes.ObjectiveType.PVP
				|| type == VillageMissionTypes.ObjectiveType.TURN_IN_ITEMS;
	}

	/**
	 * Rebuilds the full requirement list on each call, so it can throw the same validation errors;
	 * returns null for a null or empty key or when nothing matches.
	 */
	public static Requirement find(VillageMissionDefinition mission,
								   VillageMissionDefinition.Objective objective, String key) {
		if (key == null || key.isEmpty())
			return null;
		for (Requirement requirement : potentialRequirements(mission, objective)) {
			if (key.equals(requirement.key))
				return requirement;
		}
		return null;
	}

	public static int checkpointRemaining(VillageMissionInstance instance,
										  VillageMissionDefinition.Objective objective,
										  int checkpointIndex) {
		// Returns 0 when the checkpoint has no encounter. Otherwise it counts attackers that are
		// neither recorded as killed for this objective nor in the DEAD lifecycle, so attackers
		// with no state yet count as remaining.
		if (instance == null || objective == null
				|| !VillageMissionEncounterProfile.hasCheckpointEncounter(objective, checkpointIndex))
			return 0;
		int remaining = 0;
		// Uses the same rank- and type-based count as potentialRequirements, so both walk the same
		// keys.
		int count = VillageMissionEncounterProfile.attackerCount(instance.definition.rank, objective.type);
		for (int i = 0; i < count; i++) {
			String key = VillageMissionEncounterProfile.actorKey(objective, checkpointIndex, i);
			VillageMissionInstance.MissionActorState state = instance.actorState(key);
			if (instance.isActorKilled(objective.id, key))
				continue;
			if (state != null && state.lifecycle == VillageMissionInstance.ActorLifecycle.DEAD)
				continue;
			remaining++;
		}
		return remaining;
	}

	public static boolean checkpointStarted(VillageMissionInstance instance,
											VillageMissionDefinition.Objective objective,
											int checkpointIndex) {
		// Unlike checkpointRemaining, this does not consult hasCheckpointEncounter; it returns
		// true as soon as any attacker key shows it has been spawned.
		if (instance == null || objective == null)
			return false;
		int count = VillageMissionEncounterProfile.attackerCount(instance.definition.rank, objective.type);
		for (int i = 0; i < count; i++) {
			String key = VillageMissionEncounterProfile.actorKey(objective, checkpointIndex, i);
			if (instance.isActorKilled(objective.id, key))
				return true;
			VillageMissionInstance.MissionActorState state = instance.actorState(key);
			if (state == null)
				continue;
			if (state.lifecycle == VillageMissionInstance.ActorLifecycle.ACTIVE
					|| state.lifecycle == VillageMissionInstance.ActorLifecycle.DEAD)
				return true;
			// A MISSING attacker counts as started only with evidence it was in the world; zero
			// ticks and an empty dimension are treated as never spawned.
			if (state.lifecycle == VillageMissionInstance.ActorLifecycle.MISSING
					&& (state.materializedAtTick > 0L || state.lastSeenTick > 0L
					|| !state.dimension.isEmpty())) {
				return true;
			}
		}
		return false;
	}

	public static boolean nonHostileCombatRequirementsSettled(VillageMissionInstance instance,
			VillageMissionDefinition.Objective objective) {
		// Returns false for non-combat types. For ELIMINATE and DEFEND it returns true only when
		// every allied or retained requirement is ACTIVE or DEAD, and it also returns true when
		// there are none.
		if (instance == null || objective == null
				|| (objective.type != VillageMissionTypes.ObjectiveType.ELIMINATE
				&& objective.type != VillageMissionTypes.ObjectiveType.DEFEND))
			return false;
		for (Requirement requirement : potentialRequirements(instance.definition, objective)) {
			if (requirement.kind != Kind.ALLIED_NPC && requirement.kind != Kind.RETAINED_NPC)
				continue;
			VillageMissionInstance.MissionActorState state = instance.actorState(requirement.key);
			if (state == null || (state.lifecycle != VillageMissionInstance.ActorLifecycle.ACTIVE
					&& state.lifecycle != VillageMissionInstance.ActorLifecycle.DEAD))
				return false;
		}
		return true;
	}

	private static void add(Map<String, Requirement> requirements, Requirement requirement) {
		// putIfAbsent keeps the first entry, and the exception reports which objective repeated
		// the key.
		Requirement previous = requirements.putIfAbsent(requirement.key, requirement);
		if (previous != null) {
			throw new IllegalArgumentException("Objective " + requirement.objectiveId
					+ " repeats materialization key " + requirement.key + ".");
		}
	}

	private static Requirement retainedRequirement(VillageMissionDefinition mission,
												   VillageMissionDefinition.Objective current,
												   String key) {
		// Searches objectives in mission order and stops after the current one; the first match
		// wins, and within an objective its escort key is checked before its ActorSpecs. ESCORT
		// keys match whether or not retainActor is set.
		for (VillageMissionDefinition.Objective source : mission.objectives) {
			if (source.type == VillageMissionTypes.ObjectiveType.ESCORT) {
				String escortKey = source.actorKey.isEmpty() ? "escort" : source.actorKey;
				if (key.equals(escortKey))
					return new Requirement(key, current.id, source.templateId,
							"allied", Kind.RETAINED_NPC, -1, 0);
			}
			for (VillageMissionDefinition.ActorSpec actor : source.actors) {
				for (int i = 0; i < actor.count; i++) {
					String actorKey = actor.count == 1 ? actor.key : actor.key + "_" + (i + 1);
					if (key.equals(actorKey)) {
						boolean hostile = "hostile".equals(actor.role);
						return new Requirement(key, current.id, actor.templateId,
								hostile ? "hostile" : "allied", Kind.RETAINED_NPC, -1, i);
					}
				}
			}
			if (source == current)
				break;
		}
		throw new IllegalArgumentException("Objective " + current.id + " protects actor " + key
				+ " but no current or earlier objective defines that retained actor.");
	}

	private static int objectiveIndex(VillageMissionDefinition mission,
									  VillageMissionDefinition.Objective objective) {
		for (int i = 0; i < mission.objectives.size(); i++) {
			VillageMissionDefinition.Objective candidate = mission.objectives.get(i);
			// Matches by identity or by id, so an equal-id copy resolves to the same position; the
			// first objective with that id wins, and -1 means not found.
			if (candidate == objective || candidate.id.equals(objective.id))
				return i;
		}
		return -1;
	}

	private static void requireExplicitObjectiveContract(VillageMissionTypes.ObjectiveType type) {
		if (type == null)
			throw new IllegalArgumentException("Village mission objective type is required.");
		// Only the types listed here have a materialization contract; any other constant throws,
		// as does a null type.
		switch (type) {
			case ELIMINATE, DEFEND, REACH, INTERACT, DELIVER, CAPTURE, ESCORT, TURN_IN_ITEMS, SURVIVE, PVP -> {
			}
			default -> throw new IllegalArgumentException(
					"Village mission objective type has no materialization contract: " + type);
		}
	}
}
