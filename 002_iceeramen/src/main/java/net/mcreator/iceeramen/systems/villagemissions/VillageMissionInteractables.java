/*
 * Creates and identifies mission interactables in a server world: objective props of
 * VillageMissionObjectivePropEntity and armor-stand cache markers, plus readers that return the
 * mission instance, objective and kind for either. Prop spawns that carry a materialization key
 * and generation follow one sequence: validate the identity, derive a yaw, create the prop, tag
 * its persistent data, register it in a bounded in-flight map, add it to the world, unregister it,
 * then keep it only if the tags still match and any post-add check passes. The in-flight map is
 * static and shared across all calls, and isAdmissionInProgress lets other code recognise a prop
 * while it is being added. Entities that are not props keep their identity in persistent-data keys
 * written by tag, and are read back as legacy interactables.
 */
package net.mcreator.iceeramen.systems.villagemissions;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.entity.Entity;
import net.minecraft.entity.item.ArmorStandEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.inventory.EquipmentSlotType;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.server.ServerWorld;

/**
 * Shared conventions and factories for mission interactables.
 * Mission props are dedicated entities; cache markers are plain vanilla
 * armor stands tagged with mission data.
 */
public final class VillageMissionInteractables {
	/**
	 * Persistent-data keys. The first three hold the identity that tag writes and the legacy
	 * readers require, the next two hold materialization data, and the last marks
	 * coordinate-preview owners.
	 */
	private static final String INSTANCE = "iceeramen_mission_interaction_instance";
	private static final String OBJECTIVE = "iceeramen_mission_interaction_objective";
	private static final String KIND = "iceeramen_mission_interaction_kind";
	private static final String MATERIALIZATION_GENERATION = "iceeramen_village_mission_generation";
	private static final String MATERIALIZATION_KEY = "iceeramen_village_mission_materialization_key";
	private static final String COORDINATE_TEST_OWNER = "iceeramen_village_mission_coordinate_test_owner";
	/**
	 * Cap on simultaneous entries in ADMISSIONS_IN_PROGRESS. Once 256 props are in flight,
	 * beginAdmission refuses and the spawn returns null.
	 */
	private static final int MAX_ADMISSIONS_IN_PROGRESS = 256;
	/**
	 * Props currently being added to the world, keyed by UUID. A concurrent map is used so that
	 * putIfAbsent and the two-argument remove are atomic.
	 */
	private static final Map<UUID, VillageMissionObjectivePropEntity> ADMISSIONS_IN_PROGRESS =
			new ConcurrentHashMap<>();

	private VillageMissionInteractables() {
	}

	/**
	 * Centres the block coordinates horizontally (x + 0.5, z + 0.5, y unchanged) and spawns
	 * exactly there, with no placement search and no materialization tags.
	 */
	public static VillageMissionObjectivePropEntity spawnProp(ServerWorld world, UUID instanceId, String objectiveId,
			VillageMissionTypes.InteractionAction action, VillageMissionTypes.InteractionVisual visual,
			int holdTicks, double x, double y, double z) {
		Vector3d anchor = new Vector3d(x + 0.5D, y, z + 0.5D);
		return spawnPropAtAnchor(world, instanceId, objectiveId, action, visual, holdTicks, anchor);
	}

	/**
	 * Applies the same block-centring as the overload above. It then searches for an admissible
	 * placement near that centre and tags the prop with the given materialization key and
	 * generation.
	 */
	public static VillageMissionObjectivePropEntity spawnProp(ServerWorld world, UUID instanceId, String objectiveId,
			VillageMissionTypes.InteractionAction action, VillageMissionTypes.InteractionVisual visual, int holdTicks,
			double x, double y, double z, @Nullable ServerPlayerEntity observer, String materializationKey, int materializationGeneration) {
		Vector3d anchor = new Vector3d(x + 0.5D, y, z + 0.5D);
		return spawnPropNearLogicalAnchor(world, instanceId, objectiveId, action, visual, holdTicks, anchor,
				observer, materializationKey, materializationGeneration);
	}

	/**
	 * Treats the supplied position as the mission's intended objective location.
	 * Placement candidates near it are tried in turn; when none can be admitted,
	 * nothing is summoned and null is returned.
	 */
	public static VillageMissionObjectivePropEntity spawnPropNearLogicalAnchor(ServerWorld world, UUID instanceId,
			String objectiveId, VillageMissionTypes.InteractionAction action, VillageMissionTypes.InteractionVisual visual,
			int holdTicks, Vector3d logicalAnchor, @Nullable ServerPlayerEntity observer, String materializationKey,
			int materializationGeneration) {
		// Rejects a null world or instance id, a blank objective or key, and a generation of 0 or
		// less. Because of this check, tagMaterialization below cannot throw.
		if (!validSpawnIdentity(world, instanceId, objectiveId, materializationKey, materializationGeneration)) {
			return null;
		}
		// Derive a deterministic yaw from the mission instance and objective identity.
		int orientationSeed = 31 * instanceId.hashCode() + objectiveId.hashCode();
		// Int arithmetic may wrap, but floorMod keeps the yaw in 0..359. Instance hash 10 and
		// objective hash 5 give 315, and a seed of -7 gives 353, so a given mission and objective
		// always face the same way.
		float yaw = Math.floorMod(orientationSeed, 360);
		for (VillageMissionObjectivePropPlacement.Placement placement : VillageMissionObjectivePropPlacement
				.resolveCandidates(world, logicalAnchor, observer, visual)) {
			// Candidates that fail the pre-add check are skipped. A candidate that fails
			// construction or admission ends the whole search with null instead.
			if (!VillageMissionObjectivePropPlacement.isPlacementValid(world, placement, observer)) {
				continue;
			}
			final VillageMissionObjectivePropEntity prop;
			try {
				prop = VillageMissionObjectivePropEntity.create(world, instanceId, objectiveId, action, visual,
						holdTicks, placement.getPhysicalAnchor(), yaw);
			} catch (IllegalArgumentException constructionFailure) {
				return null;
			}
			// Tags are written before the add, so they are present while the prop sits in
			// ADMISSIONS_IN_PROGRESS, where isAdmissionInProgress requires them.
			tagMaterialization(prop, materializationKey, materializationGeneration);
			// Fails when the cap is reached or when another prop with the same UUID is already
			// being admitted.
			if (!beginAdmission(prop)) {
				return null;
			}
			boolean added;
			try {
				// A rejected prop is removed below before the next candidate is tried.
				added = world.func_217376_c(prop);
			} finally {
				// Runs in finally so the map entry is released even if adding throws. A leftover
				// entry would keep counting against the 256 cap.
				endAdmission(prop);
			}
			// After the add, the tags are checked again, and then the placement solver's post-add
			// validation must accept the prop where it landed.
			if (added && materializationMatches(prop, materializationKey, materializationGeneration)
					&& VillageMissionObjectivePropPlacement.isPostAddValid(world, prop, placement, observer)) {
				return prop;
			}
			// Reached when the add failed or a later check rejected the prop. The loop then moves
			// on to the next candidate.
			if (!prop.field_70128_L) {
				prop.func_70106_y();
			}
		}
		// Reached when the solver offered no candidates or every candidate was skipped or
		// rejected.
		return null;
	}

	/**
	 * Coordinate-test preview prop owned by the given player. It uses the same
	 * placement solver and post-add validation as mission objectives.
	 */
	public static VillageMissionObjectivePropEntity spawnCoordinateTestProp(ServerWorld world, UUID ownerId,
			String objectiveId, VillageMissionTypes.InteractionAction action, VillageMissionTypes.InteractionVisual visual,
			int holdTicks, Vector3d logicalAnchor, @Nullable ServerPlayerEntity observer) {
		if (ownerId == null || world == null) {
			return null;
		}
		// Hashes the objective id into a fixed preview name, so any id is accepted. A null id
		// gives coordinate_test_0, and a hash of -1 gives coordinate_test_4294967295.
		final String previewObjective = "coordinate_test_"
				+ Integer.toUnsignedString(objectiveId == null ? 0 : objectiveId.hashCode());
		// Every preview uses this key with generation 1, so the materialization check compares
		// against the same pair for all previews.
		final String key = "coordinate_test_prop";
		// The yaw comes from the owner UUID and the preview name, using the same 0..359 rule as
		// mission props.
		int orientationSeed = 31 * ownerId.hashCode() + previewObjective.hashCode();
		float yaw = Math.floorMod(orientationSeed, 360);
		for (VillageMissionObjectivePropPlacement.Placement placement : VillageMissionObjectivePropPlacement
				.resolveCandidates(world, logicalAnchor, observer, visual)) {
			if (!VillageMissionObjectivePropPlacement.isPlacementValid(world, placement, observer)) {
				continue;
			}
			final VillageMissionObjectivePropEntity prop;
			try {
				// The owner id takes the place of the mission instance id.
				prop = VillageMissionObjectivePropEntity.create(world, ownerId, previewObjective, action,
						visual, holdTicks, placement.getPhysicalAnchor(), yaw);
			} catch (IllegalArgumentException constructionFailure) {
				return null;
			}
			// Written before admission so that coordinateTestOwner can tell this prop apart from a
			// mission prop.
			prop.getPersistentData().func_186854_a(COORDINATE_TEST_OWNER, ownerId);
			tagMaterialization(prop, key, 1);
			if (!beginAdmission(prop)) {
				return null;
			}
			boolean added;
			try {
				added = world.func_217376_c(prop);
			} finally {
				endAdmission(prop);
			}
			if (added && materializationMatches(prop, key, 1)
					&& VillageMissionObjectivePropPlacement.isPostAddValid(world, prop, placement, observer)) {
				return prop;
			}
			if (!prop.field_70128_L) {
				prop.func_70106_y();
			}
		}
		return null;
	}

	/** Spawns a prop directly at the given anchor without placement search or materialization tags. */
	public static VillageMissionObjectivePropEntity spawnPropAtAnchor(ServerWorld world, UUID instanceId,
			String objectiveId, VillageMissionTypes.InteractionAction action, VillageMissionTypes.InteractionVisual visual,
			int holdTicks, Vector3d anchor) {
		// Only null or empty ids are rejected. An exception from create reaches the caller, and
		// the prop never enters ADMISSIONS_IN_PROGRESS.
		if (world == null || instanceId == null || objectiveId == null || objectiveId.isEmpty()) {
			return null;
		}
		// Same identity-derived yaw as the placement-searching overload.
		int orientationSeed = 31 * instanceId.hashCode() + objectiveId.hashCode();
		float yaw = Math.floorMod(orientationSeed, 360);
		VillageMissionObjectivePropEntity prop = VillageMissionObjectivePropEntity.create(world, instanceId,
				objectiveId, action, visual, holdTicks, anchor, yaw);
		// Returns the prop only when the world reports that it was added.
		return world.func_217376_c(prop) ? prop : null;
	}

	/**
	 * Spawns at the exact anchor with materialization tags and admission tracking, but without a
	 * placement search.
	 */
	public static VillageMissionObjectivePropEntity spawnPropAtAnchor(ServerWorld world, UUID instanceId,
			String objectiveId, VillageMissionTypes.InteractionAction action,
			VillageMissionTypes.InteractionVisual visual, int holdTicks, Vector3d anchor,
			String materializationKey, int materializationGeneration) {
		if (!validSpawnIdentity(world, instanceId, objectiveId, materializationKey, materializationGeneration)) {
			return null;
		}
		int orientationSeed = 31 * instanceId.hashCode() + objectiveId.hashCode();
		float yaw = Math.floorMod(orientationSeed, 360);
		final VillageMissionObjectivePropEntity prop;
		try {
			prop = VillageMissionObjectivePropEntity.create(world, instanceId, objectiveId, action, visual,
					holdTicks, anchor, yaw);
		} catch (IllegalArgumentException constructionFailure) {
			return null;
		}
		tagMaterialization(prop, materializationKey, materializationGeneration);
		if (!beginAdmission(prop)) {
			return null;
		}
		boolean added;
		try {
			added = world.func_217376_c(prop);
		} finally {
			endAdmission(prop);
		}
		// With no placement solver involved, acceptance requires that the add succeeded, that the
		// field_70128_L and func_70089_S checks pass, that func_217461_a returns this same
		// instance for the prop's UUID, and that the expected tags are still present.
		if (added && !prop.field_70128_L && prop.func_70089_S()
				&& world.func_217461_a(prop.func_110124_au()) == prop
				&& materializationMatches(prop, materializationKey, materializationGeneration)) {
			return prop;
		}
		if (!prop.field_70128_L) {
			prop.func_70106_y();
		}
		return null;
	}

	/**
	 * Cache markers are armor stands centred on the block. They get the mission tags with kind
	 * CACHE, but no materialization tags and no admission tracking.
	 */
	public static ArmorStandEntity spawnCache(ServerWorld world, UUID instanceId, String objectiveId, String label,
			double x, double y, double z) {
		if (world == null || instanceId == null || objectiveId == null || objectiveId.isEmpty()) {
			return null;
		}
		ArmorStandEntity marker = new ArmorStandEntity(world, x + 0.5D, y, z + 0.5D);
		marker.func_82142_c(true);
		marker.func_189654_d(true);
		marker.func_184224_h(true);
		// A null or whitespace-only label falls back to Mission Intel.
		marker.func_200203_b(new StringTextComponent(label == null || label.trim().isEmpty() ? "Mission Intel" : label));
		marker.func_174805_g(true);
		// When MissionIntelItemElement.ITEM is null the head item is skipped, but the marker is
		// still spawned.
		if (MissionIntelItemElement.ITEM != null) {
			marker.func_184201_a(EquipmentSlotType.HEAD, new ItemStack(MissionIntelItemElement.ITEM));
		}
		tag(marker, instanceId, objectiveId, "CACHE");
		return world.func_217376_c(marker) ? marker : null;
	}

	/**
	 * Writes the identity that isLegacyInteractable and the readers below rely on. A null
	 * objective or kind is stored as an empty string, so a null objective leaves the entity
	 * non-interactable. A null entity or instance id writes nothing.
	 */
	public static void tag(Entity entity, UUID instanceId, String objectiveId, String kind) {
		if (entity == null || instanceId == null) {
			return;
		}
		CompoundNBT data = entity.getPersistentData();
		data.func_186854_a(INSTANCE, instanceId);
		data.func_74778_a(OBJECTIVE, objectiveId == null ? "" : objectiveId);
		data.func_74778_a(KIND, kind == null ? "" : kind);
	}

	/**
	 * Stores VillageMissionInstance.actorIdentity of the objective id and the trimmed key, not the
	 * key itself; entities that are not props use an empty objective id. Throws for a null entity,
	 * a blank key or a non-positive generation.
	 */
	public static void tagMaterialization(Entity entity, String materializationKey, int generation) {
		if (entity == null || materializationKey == null || materializationKey.trim().isEmpty() || generation <= 0) {
			throw new IllegalArgumentException(
					"Mission materialization tags require a stable key and positive generation.");
		}
		// Persist the objective-scoped actor identity rather than the raw key.
		String objectiveId = entity instanceof VillageMissionObjectivePropEntity
				? ((VillageMissionObjectivePropEntity) entity).getMissionObjectiveId() : "";
		entity.getPersistentData().func_74778_a(MATERIALIZATION_KEY,
				VillageMissionInstance.actorIdentity(objectiveId, materializationKey.trim()));
		entity.getPersistentData().func_74768_a(MATERIALIZATION_GENERATION, generation);
	}

	public static String materializationKey(Entity entity) {
		return entity == null ? "" : entity.getPersistentData().func_74779_i(MATERIALIZATION_KEY);
	}

	public static int materializationGeneration(Entity entity) {
		// Negative stored generations read as 0, so callers can treat any value above 0 as a real
		// generation.
		return entity == null ? 0 : Math.max(0, entity.getPersistentData().func_74762_e(MATERIALIZATION_GENERATION));
	}

	/** True only while this class is adding the tagged prop to the world. */
	public static boolean isAdmissionInProgress(VillageMissionObjectivePropEntity prop) {
		// Requires the map entry to be this exact instance, not merely one with the same UUID, and
		// the prop must carry materialization tags.
		return prop != null
				&& ADMISSIONS_IN_PROGRESS.get(prop.func_110124_au()) == prop
				&& !materializationKey(prop).isEmpty()
				&& materializationGeneration(prop) > 0;
	}

	/**
	 * Returns a coordinate-preview owner, or null for an ordinary mission-owned
	 * prop.
	 */
	@Nullable
	public static UUID coordinateTestOwner(VillageMissionObjectivePropEntity prop) {
		// Present only on props created by spawnCoordinateTestProp.
		return prop != null && prop.getPersistentData().func_186855_b(COORDINATE_TEST_OWNER)
				? prop.getPersistentData().func_186857_a(COORDINATE_TEST_OWNER)
				: null;
	}

	public static boolean isInteractable(Entity entity) {
		// Evaluated as (valid prop) or legacy. A prop without a valid mission identity is never
		// treated as legacy, because isLegacyInteractable excludes props.
		return entity instanceof VillageMissionObjectivePropEntity
				&& ((VillageMissionObjectivePropEntity) entity).hasValidMissionIdentity()
				|| isLegacyInteractable(entity);
	}

	public static boolean isLegacyInteractable(Entity entity) {
		// Any entity that is not a prop qualifies once tag has given it an instance UUID and a
		// non-empty objective id.
		return entity != null && !(entity instanceof VillageMissionObjectivePropEntity)
				&& entity.getPersistentData().func_186855_b(INSTANCE)
				&& !entity.getPersistentData().func_74779_i(OBJECTIVE).isEmpty();
	}

	public static UUID instanceId(Entity entity) {
		if (entity instanceof VillageMissionObjectivePropEntity) {
			return ((VillageMissionObjectivePropEntity) entity).getMissionInstanceId();
		}
		return isLegacyInteractable(entity) ? entity.getPersistentData().func_186857_a(INSTANCE) : null;
	}

	public static String objectiveId(Entity entity) {
		if (entity instanceof VillageMissionObjectivePropEntity) {
			return ((VillageMissionObjectivePropEntity) entity).getMissionObjectiveId();
		}
		return isLegacyInteractable(entity) ? entity.getPersistentData().func_74779_i(OBJECTIVE) : "";
	}

	public static String kind(Entity entity) {
		if (entity instanceof VillageMissionObjectivePropEntity) {
			// Props report the enum name of their interaction action. Legacy entities return the
			// stored kind, such as CACHE for markers.
			return ((VillageMissionObjectivePropEntity) entity).getInteractionAction().name();
		}
		return isLegacyInteractable(entity) ? entity.getPersistentData().func_74779_i(KIND) : "";
	}

	private static boolean validSpawnIdentity(ServerWorld world, UUID instanceId, String objectiveId,
			String materializationKey, int materializationGeneration) {
		return world != null && instanceId != null && objectiveId != null && !objectiveId.trim().isEmpty()
				&& materializationKey != null && !materializationKey.trim().isEmpty()
				&& materializationGeneration > 0;
	}

	private static boolean beginAdmission(VillageMissionObjectivePropEntity prop) {
		// Returns false at the 256 cap or when the UUID is already registered, leaving any
		// existing entry untouched.
		if (prop == null || ADMISSIONS_IN_PROGRESS.size() >= MAX_ADMISSIONS_IN_PROGRESS) {
			return false;
		}
		return ADMISSIONS_IN_PROGRESS.putIfAbsent(prop.func_110124_au(), prop) == null;
	}

	private static void endAdmission(VillageMissionObjectivePropEntity prop) {
		if (prop != null) {
			// The two-argument remove deletes the entry only if it still maps to this prop, so
			// another prop registered under the same UUID is kept.
			ADMISSIONS_IN_PROGRESS.remove(prop.func_110124_au(), prop);
		}
	}

	/**
	 * Accepts either the raw expected key or its actorIdentity form as stored by
	 * tagMaterialization, and the generation must match exactly. A null expected key never
	 * matches.
	 */
	private static boolean materializationMatches(Entity entity, String expectedKey, int expectedGeneration) {
		String objectiveId = entity instanceof VillageMissionObjectivePropEntity
				? ((VillageMissionObjectivePropEntity) entity).getMissionObjectiveId() : "";
		String identity = VillageMissionInstance.actorIdentity(objectiveId, expectedKey);
		return expectedKey != null && (expectedKey.equals(materializationKey(entity))
				|| identity.equals(materializationKey(entity)))
				&& expectedGeneration == materializationGeneration(entity);
	}
}
