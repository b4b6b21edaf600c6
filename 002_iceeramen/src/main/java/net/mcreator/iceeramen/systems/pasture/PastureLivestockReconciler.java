/*
 * Brings the managed livestock of one pasture into line with the requested cow and sheep counts,
 * and keeps each managed animal in check while it ticks. reconcile checks the request and that the
 * area is loaded, then gathers every managed animal in the pasture's query bounds as Candidates.
 * It hands them to plan, which needs no world access and sorts the entity ids into keep and remove
 * lists plus a list of empty slots to fill. reconcile then removes the listed entities, creates,
 * binds and places one animal per empty slot, and reports the counts in a Result. removeAll clears
 * every animal bound to a pasture, and tickManaged removes or corrects animals whose binding or
 * state has drifted.
 */
package net.mcreator.iceeramen.systems.pasture;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.entity.passive.AnimalEntity;
import net.minecraft.util.Direction;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;

public final class PastureLivestockReconciler {
	/**
	 * Orders candidates by entity UUID through UUID.compareTo, so plan keeps the same duplicate
	 * whatever order the world query returned them in.
	 */
	private static final Comparator<Candidate> CANDIDATE_ORDER = new Comparator<Candidate>() {
		@Override
		public int compare(Candidate left, Candidate right) {
			return left.entityId.compareTo(right.entityId);
		}
	};

	private PastureLivestockReconciler() {
	}

	/**
	 * Returns a deferred Result without changing the world when the area is not loaded, so the
	 * caller can retry. A Result that is neither complete nor deferred means at least one slot
	 * could not be filled. Throws IllegalArgumentException on an incomplete identity, on counts
	 * outside the authored slot range, or on a null factory.
	 */
	public static Result reconcile(ServerWorld world, UUID pastureId, BlockPos root, Direction facing, long generation, int cowCount, int sheepCount, Factory factory) {
		validateRequest(world, pastureId, root, facing, generation, cowCount, sheepCount);
		if (factory == null) {
			throw new IllegalArgumentException("A livestock entity factory is required.");
		}
		AxisAlignedBB query = PastureSceneGeometry.livestockQueryBounds(root, facing);
		if (!isLoaded(world, root, query)) {
			return Result.deferred();
		}

		// Only entities implementing ManagedPastureAnimal are gathered; animals bound to other
		// pastures still become candidates, and plan skips them.
		List<AnimalEntity> discovered = world.func_175647_a(AnimalEntity.class, query, entity -> entity instanceof ManagedPastureAnimal);
		List<Candidate> candidates = new ArrayList<Candidate>(discovered.size());
		// Maps ids back to entities so the id-only plan can be applied.
		Map<UUID, AnimalEntity> entities = new HashMap<UUID, AnimalEntity>();
		for (AnimalEntity animal : discovered) {
			ManagedPastureAnimal managed = (ManagedPastureAnimal) animal;
			PastureLivestockBinding binding = managed.getPastureBinding();
			UUID entityId = animal.func_110124_au();
			candidates.add(new Candidate(entityId, binding));
			entities.put(entityId, animal);
		}

		Plan plan = plan(pastureId, root, facing, generation, cowCount, sheepCount, candidates);
		int removed = 0;
		for (UUID entityId : plan.removeEntityIds) {
			AnimalEntity animal = entities.get(entityId);
			// Entities already flagged as removed are skipped, so removed counts only the entities
			// this call removed.
			if (animal != null && !animal.field_70128_L) {
				animal.func_70106_y();
				removed++;
			}
		}

		int spawned = 0;
		boolean spawnFailure = false;
		for (SlotKey slot : plan.spawnSlots) {
			// A null animal or one of the wrong species is recorded as a failure, but the
			// remaining slots are still filled.
			ManagedPastureAnimal managed = factory.create(slot.species, world);
			if (managed == null || managed.getPastureSpecies() != slot.species) {
				spawnFailure = true;
				continue;
			}
			AnimalEntity animal = managed.asAnimalEntity();
			// Rejects a missing entity, an animal made for another world, or a living animal whose
			// UUID matches one already found in the pasture bounds.
			if (animal == null || animal.field_70170_p != world || animal.func_70089_S()
					&& entities.containsKey(animal.func_110124_au())) {
				spawnFailure = true;
				continue;
			}
			// The binding carries the requested generation, root and facing, so on the next
			// reconcile plan treats this animal as an exact match for its slot and keeps it.
			PastureLivestockBinding binding = new PastureLivestockBinding(pastureId,
					generation, slot.species, slot.slot, root, facing);
			managed.bindToPasture(binding);
			Vector3d position = PastureSceneGeometry.livestockSlotPosition(root, facing, slot.species, slot.slot);
			float yaw = stableYaw(pastureId, slot);
			animal.func_70012_b(position.field_72450_a, position.field_72448_b, position.field_72449_c, yaw, 0.0F);
			animal.func_70873_a(0);
			animal.func_110163_bv();
			// If the world does not accept the entity, it is flagged as removed and the failure is
			// recorded.
			if (world.func_217376_c(animal)) {
				spawned++;
			} else {
				animal.func_70106_y();
				spawnFailure = true;
			}
		}
		// kept is the size of the plan's keep list, taken from the animals found before any
		// removal.
		return new Result(!spawnFailure, false, plan.keepEntityIds.size(), spawned, removed);
	}

	/**
	 * Removes any animal whose binding belongs to pastureId, whatever its generation, root or
	 * facing. The zero counts and generation are passed only to satisfy validation. Returns
	 * deferred when the area is not loaded.
	 */
	public static Result removeAll(ServerWorld world, UUID pastureId, BlockPos root, Direction facing) {
		validateRequest(world, pastureId, root, facing, 0L, 0, 0);
		AxisAlignedBB query = PastureSceneGeometry.livestockQueryBounds(root, facing);
		if (!isLoaded(world, root, query)) {
			return Result.deferred();
		}
		int removed = 0;
		for (AnimalEntity animal : world.func_175647_a(AnimalEntity.class, query, entity -> entity instanceof ManagedPastureAnimal)) {
			PastureLivestockBinding binding = ((ManagedPastureAnimal) animal).getPastureBinding();
			if (binding != null && binding.belongsTo(pastureId)) {
				animal.func_70106_y();
				removed++;
			}
		}
		return new Result(true, false, 0, 0, removed);
	}

	/**
	 * Runs on each tick of a managed animal and does nothing on the client side or when no entity
	 * backs the animal.
	 */
	static void tickManaged(ManagedPastureAnimal managed) {
		if (managed == null || managed.asAnimalEntity() == null) {
			return;
		}
		AnimalEntity animal = managed.asAnimalEntity();
		if (animal.field_70170_p.field_72995_K) {
			return;
		}
		PastureLivestockBinding binding = managed.getPastureBinding();
		if (binding == null) {
			// Unbound animals are removed after a short grace period.
			if (animal.field_70173_aa > 20) {
				animal.func_70106_y();
			}
			return;
		}
		// The index check and the state reset each run only on ticks that
		// PasturePerformancePolicy.isStaggeredTick selects from the animal's UUID and age, with
		// 200 and 20 as the period arguments. When neither is selected, the tick ends here.
		boolean validateBinding = PasturePerformancePolicy.isStaggeredTick(
				animal.func_110124_au(), animal.field_70173_aa, 200L);
		boolean enforceLocalState = PasturePerformancePolicy.isStaggeredTick(
				animal.func_110124_au(), animal.field_70173_aa, 20L);
		if (!validateBinding && !enforceLocalState) {
			return;
		}
		// The index check runs only on a server world whose bound root block is loaded; otherwise
		// the animal is left alone until a later selected tick.
		if (validateBinding && animal.field_70170_p instanceof ServerWorld
				&& animal.field_70170_p.func_175667_e(binding.getRoot())) {
			// Managed animals outside the overworld are removed outright.
			if (!World.field_234918_g_.equals(animal.field_70170_p.func_234923_W_())) {
				animal.func_70106_y();
				return;
			}
			PastureWorldData data = PastureWorldData.get((ServerWorld) animal.field_70170_p);
			PastureWorldData.PastureIndexEntry active = data.get(binding.getPastureId());
			// While the world data is quarantined, no animal is removed for an index mismatch.
			// Otherwise an animal is removed if its pasture is missing from the index or has a
			// different root or facing.
			if (!data.isQuarantined() && (active == null || !active.rootPos.equals(binding.getRoot())
					|| active.facing != binding.getFacing())) {
				animal.func_70106_y();
				return;
			}
		}
		if (!enforceLocalState) {
			return;
		}
		// Reset growth and love state, extinguish, heal, unleash and keep the animal inside the pasture.
		animal.func_70873_a(0);
		animal.func_70875_t();
		if (animal.func_70027_ad()) {
			animal.func_70066_B();
		}
		if (animal.func_110143_aJ() != animal.func_110138_aP()) {
			animal.func_70606_j(animal.func_110138_aP());
		}
		if (animal.func_110167_bD()) {
			animal.func_110160_i(true, false);
		}
		Vector3d current = animal.func_213303_ch();
		// Clamping also needs the root loaded. The path is cleared and the motion zeroed so the
		// animal does not keep moving after it is placed at the clamped point.
		if (!PastureSceneGeometry.containsLivestock(binding.getRoot(), binding.getFacing(), current)
				&& animal.field_70170_p.func_175667_e(binding.getRoot())) {
			Vector3d clamped = PastureSceneGeometry.clampLivestockPosition(binding.getRoot(), binding.getFacing(), current);
			animal.func_70661_as().func_75499_g();
			animal.func_213317_d(Vector3d.field_186680_a);
			animal.func_70107_b(clamped.field_72450_a, clamped.field_72448_b, clamped.field_72449_c);
		}
	}

	/**
	 * Candidates that are null, lack an id or binding, or belong to another pasture are ignored,
	 * not removed. Example: with cows 2 and sheep 1, the expected slots are COW[0], COW[1] and
	 * SHEEP[0]. Suppose there are two exact animals at COW[0] and one older-generation animal at
	 * SHEEP[0]. The lower id at COW[0] is kept, and the other COW[0] animal and the SHEEP[0]
	 * animal are removed. COW[1] and SHEEP[0] are then spawned.
	 */
	public static Plan plan(UUID pastureId, BlockPos root, Direction facing, long generation, int cowCount, int sheepCount, List<Candidate> candidates) {
		if (pastureId == null || root == null || facing == null || !facing.func_176740_k().func_176722_c() || generation < 0L) {
			throw new IllegalArgumentException("A complete pasture identity is required.");
		}
		validateCount(PastureSpecies.COW, cowCount);
		validateCount(PastureSpecies.SHEEP, sheepCount);
		List<Candidate> safeCandidates = candidates == null ? Collections.emptyList() : candidates;
		List<SlotKey> expected = expectedSlots(cowCount, sheepCount);
		Set<SlotKey> expectedSet = new HashSet<SlotKey>(expected);
		Map<SlotKey, List<Candidate>> current = new HashMap<SlotKey, List<Candidate>>();
		List<UUID> remove = new ArrayList<UUID>();

		for (Candidate candidate : safeCandidates) {
			if (candidate == null || candidate.entityId == null || candidate.binding == null
					|| !candidate.binding.belongsTo(pastureId)) {
				continue;
			}
			PastureLivestockBinding binding = candidate.binding;
			SlotKey key = new SlotKey(binding.getSpecies(), binding.getSlot());
			// Any mismatch in generation, root or facing, or a slot no longer wanted (such as
			// COW[3] after the cow count drops to 3), sends the animal to removal.
			boolean exactIdentity = binding.isCurrentGeneration(generation)
					&& binding.getRoot().equals(root)
					&& binding.getFacing() == facing
					&& expectedSet.contains(key);
			if (!exactIdentity) {
				remove.add(candidate.entityId);
				continue;
			}
			List<Candidate> group = current.get(key);
			if (group == null) {
				group = new ArrayList<Candidate>();
				current.put(key, group);
			}
			group.add(candidate);
		}

		List<UUID> keep = new ArrayList<UUID>();
		List<SlotKey> spawn = new ArrayList<SlotKey>();
		// Walking expected rather than current fixes the spawn order: cows by slot, then sheep by
		// slot.
		for (SlotKey slot : expected) {
			List<Candidate> group = current.get(slot);
			if (group == null || group.isEmpty()) {
				spawn.add(slot);
				continue;
			}
			Collections.sort(group, CANDIDATE_ORDER);
			keep.add(group.get(0).entityId);
			for (int index = 1; index < group.size(); index++) {
				remove.add(group.get(index).entityId);
			}
		}
		// Sorting both id lists makes the plan the same for the same input, whatever the candidate
		// order.
		Collections.sort(keep);
		Collections.sort(remove);
		return new Plan(keep, remove, spawn);
	}

	/**
	 * The counts have already been checked against the authored maximum, so every SlotKey built
	 * here passes its own range check.
	 */
	private static List<SlotKey> expectedSlots(int cowCount, int sheepCount) {
		List<SlotKey> result = new ArrayList<SlotKey>(cowCount + sheepCount);
		for (int slot = 0; slot < cowCount; slot++) {
			result.add(new SlotKey(PastureSpecies.COW, slot));
		}
		for (int slot = 0; slot < sheepCount; slot++) {
			result.add(new SlotKey(PastureSpecies.SHEEP, slot));
		}
		return result;
	}

	private static void validateRequest(ServerWorld world, UUID pastureId, BlockPos root, Direction facing,
			long generation, int cowCount, int sheepCount) {
		if (world == null || pastureId == null || root == null || facing == null
				|| !facing.func_176740_k().func_176722_c() || generation < 0L) {
			throw new IllegalArgumentException("Livestock reconciliation requires a complete pasture identity.");
		}
		validateCount(PastureSpecies.COW, cowCount);
		validateCount(PastureSpecies.SHEEP, sheepCount);
	}

	private static void validateCount(PastureSpecies species, int count) {
		// A count may equal the authored maximum, because slots run from 0 to the maximum minus
		// one.
		if (count < 0 || count > PastureSceneGeometry.maximumAuthoredSlots(species)) {
			throw new IllegalArgumentException("Managed " + species.getId()
					+ " count exceeds authored slots.");
		}
	}

	private static boolean isLoaded(ServerWorld world, BlockPos root, AxisAlignedBB bounds) {
		// radius is the largest horizontal distance from the root block's centre to any edge of
		// bounds, rounded up, plus one. For example, an edge at root x minus 4.0 lies 4.5 from the
		// centre, giving ceil 5 plus 1, which is 6.
		int radius = (int) Math.ceil(Math.max(Math.max(
				Math.abs(bounds.field_72340_a - (root.func_177958_n() + 0.5D)),
				Math.abs(bounds.field_72336_d - (root.func_177958_n() + 0.5D))),
				Math.max(Math.abs(bounds.field_72339_c - (root.func_177952_p() + 0.5D)),
						Math.abs(bounds.field_72334_f - (root.func_177952_p() + 0.5D))))) + 1;
		if (!world.isAreaLoaded(root, radius)) {
			return false;
		}
		// The four horizontal corners of bounds are also checked, at the root's height.
		int y = root.func_177956_o();
		return world.func_175667_e(new BlockPos(bounds.field_72340_a, y, bounds.field_72339_c))
			&& world.func_175667_e(new BlockPos(bounds.field_72340_a, y, bounds.field_72334_f))
			&& world.func_175667_e(new BlockPos(bounds.field_72336_d, y, bounds.field_72339_c))
			&& world.func_175667_e(new BlockPos(bounds.field_72336_d, y, bounds.field_72334_f));
	}

	/**
	 * Derives a yaw of 0 to 359 degrees from the pasture id, species and slot alone, so an animal
	 * respawned into the same slot faces the same way. floorMod keeps the result non-negative: a
	 * mixed value of -7 gives 353.
	 */
	private static float stableYaw(UUID pastureId, SlotKey slot) {
		long mixed = pastureId.getMostSignificantBits() ^ pastureId.getLeastSignificantBits()
				^ ((long) slot.species.ordinal()) * -7046029254386353131L
				^ ((long) slot.slot) * -4417276706812531889L;
		return (float) Math.floorMod(mixed, 360L);
	}

	/**
	 * Creates a new animal for a species; reconcile binds, positions and adds it, and rejects null
	 * results or the wrong species.
	 */
	public interface Factory {
		ManagedPastureAnimal create(PastureSpecies species, ServerWorld world);
	}


	/**
	 * Pairs an entity id with its binding, which may be null, so plan works on plain data.
	 */
	public static final class Candidate {
		private final UUID entityId;
		private final PastureLivestockBinding binding;

		public Candidate(UUID entityId, PastureLivestockBinding binding) {
			this.entityId = entityId;
			this.binding = binding;
		}

		public UUID getEntityId() {
			return entityId;
		}

		public PastureLivestockBinding getBinding() {
			return binding;
		}
	}

	/**
	 * Identifies one authored position by species and index. equals and hashCode both use the two
	 * fields, so it can key the maps and sets in plan.
	 */
	public static final class SlotKey {
		private final PastureSpecies species;
		private final int slot;

		public SlotKey(PastureSpecies species, int slot) {
			if (species == null || slot < 0 || slot >= PastureSceneGeometry.maximumAuthoredSlots(species)) {
				throw new IllegalArgumentException("Invalid pasture livestock slot.");
			}
			this.species = species;
			this.slot = slot;
		}

		public PastureSpecies getSpecies() {
			return species;
		}

		public int getSlot() {
			return slot;
		}

		@Override
		public boolean equals(Object value) {
			if (this == value) {
				return true;
			}
			if (!(value instanceof SlotKey)) {
				return false;
			}
			SlotKey other = (SlotKey) value;
			return species == other.species && slot == other.slot;
		}

		@Override
		public int hashCode() {
			return 31 * species.hashCode() + slot;
		}

		@Override
		public String toString() {
			return species.getId() + "[" + slot + "]";
		}
	}

	/**
	 * Read-only lists of ids to keep, ids to remove and slots to spawn. The constructor copies
	 * each list, so later changes to plan's working lists cannot alter it.
	 */
	public static final class Plan {
		private final List<UUID> keepEntityIds;
		private final List<UUID> removeEntityIds;
		private final List<SlotKey> spawnSlots;

		private Plan(List<UUID> keepEntityIds, List<UUID> removeEntityIds, List<SlotKey> spawnSlots) {
			this.keepEntityIds = Collections.unmodifiableList(new ArrayList<UUID>(keepEntityIds));
			this.removeEntityIds = Collections.unmodifiableList(new ArrayList<UUID>(removeEntityIds));
			this.spawnSlots = Collections.unmodifiableList(new ArrayList<SlotKey>(spawnSlots));
		}

		public List<UUID> getKeepEntityIds() {
			return keepEntityIds;
		}

		public List<UUID> getRemoveEntityIds() {
			return removeEntityIds;
		}

		public List<SlotKey> getSpawnSlots() {
			return spawnSlots;
		}
	}

	/**
	 * complete is true only when no spawn failed. deferred marks a call that changed nothing
	 * because the area was not loaded.
	 */
	public static final class Result {
		private final boolean complete;
		private final boolean deferred;
		private final int kept;
		private final int spawned;
		private final int removed;

		private Result(boolean complete, boolean deferred, int kept, int spawned, int removed) {
			this.complete = complete;
			this.deferred = deferred;
			this.kept = kept;
			this.spawned = spawned;
			this.removed = removed;
		}

		private static Result deferred() {
			return new Result(false, true, 0, 0, 0);
		}

		public boolean isComplete() {
			return complete;
		}

		public boolean isDeferred() {
			return deferred;
		}

		public int getKept() {
			return kept;
		}

		public int getSpawned() {
			return spawned;
		}

		public int getRemoved() {
			return removed;
		}
	}
}
