/*
 * Keeps a per-world registry of stationary spike fields and runs their contact hits at the end of
 * each server world tick. A field calls register every tick, which files it under a horizontal
 * 8-block cell and stamps the current game time. The tick handler then drops any field not stamped
 * that tick, groups the rest by family and cell, and applies contacts to living targets inside
 * each group's combined bounds. findReusable lets a caller reuse a nearby field of the same owner,
 * family and ceiling flag. DeepForestAreaControlSystem can refuse, suppress or cancel a field at
 * registration and at each contact.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.util.RegistryKey;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.server.FMLServerStoppedEvent;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class SpikeFieldContactScheduler {
	/**
	 * Groups are keyed by family, and when deduplicating, a target hit once by one field of a
	 * family is skipped by the family's other fields for the rest of that tick.
	 */
	public enum Family { ICE, BONE, EARTH }

	/**
	 * Cell width in blocks on X and Z; findReusable scans only the 3x3 cells around a point, so a
	 * field more than one cell away is never found, whatever maxDistance is.
	 */
	private static final int CELL_SIZE = 8;
	/**
	 * Entries are removed when their world unloads, when a tick leaves no registrations, or when
	 * the server stops.
	 */
	private static final Map<RegistryKey<World>, WorldFields> FIELDS_BY_WORLD = new HashMap<>();

	private SpikeFieldContactScheduler() {
	}

	public interface StationaryField {
		Entity getFieldEntity();

		UUID getFieldOwnerId();

		Family getFieldFamily();

		String getFieldRequirementId();

		Vector3d getFieldCenter();

		AxisAlignedBB getContactBounds();

		/**
		 * Builds a vertical cylinder at the field center whose radius is half of func_216364_b of
		 * the contact bounds and whose height runs from that box's field_72338_b to field_72337_e.
		 */
		default Predicate<AxisAlignedBB> getInkFlushIntersection() {
			AxisAlignedBB bounds = getContactBounds();
			Vector3d center = getFieldCenter();
			double radius = bounds.func_216364_b() * 0.5D;
			return candidate -> JutsuAreaIntersection.cylinder(center, radius,
					bounds.field_72338_b, bounds.field_72337_e, candidate);
		}

		boolean isCeilingField();

		boolean isMovingField();

		/**
		 * Splits fields into two halves by entity id parity so each is processed every other tick;
		 * e.g. id 7 gives 1, so it is skipped at game time 100 and runs at 101. floorMod keeps
		 * negative values at 0 or 1.
		 */
		default boolean shouldProcessContact(long gameTime) {
			Entity entity = getFieldEntity();
			return entity != null
					&& Math.floorMod(entity.func_145782_y(), 2)
							== Math.floorMod(gameTime, 2L);
		}

		default boolean deduplicateSuccessfulTargetsByFamily() {
			return true;
		}

		default void onContactPass(long gameTime) {
		}

		void cancelByDeepForest();

		boolean applyStationaryContact(LivingEntity target, long gameTime);
	}

	/**
	 * Must be called again on every tick the field should stay active, before the world tick ends,
	 * because the tick handler drops registrations whose stamp is older than the current game
	 * time.
	 */
	public static void register(StationaryField field) {
		if (field == null) {
			return;
		}
		Entity entity = field.getFieldEntity();
		if (entity == null || !(entity.field_70170_p instanceof ServerWorld)) {
			return;
		}
		// Moving fields are never stored, and isUsable rejects a field that starts moving after it
		// was stored.
		if (!entity.func_70089_S() || field.isMovingField()) {
			return;
		}
		ServerWorld world = (ServerWorld) entity.field_70170_p;
		StationaryAreaEffect activeEffect = new StationaryAreaEffect(world, field);
		// If the Deep Forest system refuses the effect, the field is not registered, and a
		// registration from an earlier tick stays stale and is dropped at the next pass.
		if (!DeepForestAreaControlSystem.updateActiveAreaEffect(activeEffect)) {
			return;
		}
		WorldFields fields = FIELDS_BY_WORLD.computeIfAbsent(world.func_234923_W_(), ignored -> new WorldFields());
		int entityId = entity.func_145782_y();
		CellKey cell = CellKey.at(field.getFieldCenter());
		// Keyed by entity id, so re-registering replaces the old record; if the field has moved to
		// another cell, the old cell entry is cleared so it is not listed in two cells.
		Registration previous = fields.registrations.put(entityId,
				new Registration(field, entity.func_110124_au(), cell, world.func_82737_E()));
		if (previous != null && !previous.cell.equals(cell)) {
			fields.removeFromCell(previous.cell, entityId);
		}
		fields.byCell.computeIfAbsent(cell, ignored -> new HashSet<>()).add(entityId);
	}

	/**
	 * Removal also checks the UUID, so a later entity that has the same integer id keeps its
	 * registration.
	 */
	public static void unregister(StationaryField field) {
		if (field == null) {
			return;
		}
		Entity entity = field.getFieldEntity();
		if (entity == null || !(entity.field_70170_p instanceof ServerWorld)) {
			return;
		}
		WorldFields fields = FIELDS_BY_WORLD.get(((ServerWorld) entity.field_70170_p).func_234923_W_());
		if (fields != null) {
			fields.remove(entity.func_145782_y(), entity.func_110124_au());
		}
		DeepForestAreaControlSystem.unregisterActiveAreaEffect(
				new StationaryAreaEffect((ServerWorld) entity.field_70170_p, field));
	}

	/**
	 * Returns null for null arguments, a non-finite or negative maxDistance, or when no field
	 * matches.
	 */
	public static StationaryField findReusable(ServerWorld world, UUID ownerId, Family family, Vector3d center,
			boolean ceiling, double maxDistance) {
		if (world == null || ownerId == null || family == null || center == null
				|| !Double.isFinite(maxDistance) || maxDistance < 0.0D) {
			return null;
		}
		WorldFields fields = FIELDS_BY_WORLD.get(world.func_234923_W_());
		if (fields == null) {
			return null;
		}
		CellKey originCell = CellKey.at(center);
		// Distances are compared squared, and only on X and Z, so height differences never count.
		double maximumDistanceSq = maxDistance * maxDistance;
		StationaryField best = null;
		double bestDistanceSq = Double.MAX_VALUE;
		int bestEntityId = Integer.MAX_VALUE;
		for (int cellX = originCell.x - 1; cellX <= originCell.x + 1; cellX++) {
			for (int cellZ = originCell.z - 1; cellZ <= originCell.z + 1; cellZ++) {
				Set<Integer> ids = fields.byCell.get(new CellKey(cellX, cellZ));
				if (ids == null) {
					continue;
				}
				for (Integer id : ids) {
					Registration registration = fields.registrations.get(id);
					if (registration == null || !registration.isUsable(world)) {
						continue;
					}
					if (registration.field.getFieldFamily() != family
							|| registration.field.isMovingField()
							|| registration.field.isCeilingField() != ceiling
							|| !ownerId.equals(registration.field.getFieldOwnerId())) {
						continue;
					}
					Vector3d candidateCenter = registration.field.getFieldCenter();
					double dx = candidateCenter.field_72450_a - center.field_72450_a;
					double dz = candidateCenter.field_72449_c - center.field_72449_c;
					double distanceSq = dx * dx + dz * dz;
					int candidateId = registration.field.getFieldEntity().func_145782_y();
					// Keeps the nearest match; on an exact tie, the lower entity id wins, so the
					// result does not depend on set iteration order.
					if (distanceSq <= maximumDistanceSq
							&& (distanceSq < bestDistanceSq
									|| distanceSq == bestDistanceSq && candidateId < bestEntityId)) {
						best = registration.field;
						bestDistanceSq = distanceSq;
						bestEntityId = candidateId;
					}
				}
			}
		}
		return best;
	}

	@SubscribeEvent
	public static void onWorldTick(TickEvent.WorldTickEvent event) {
		// Runs once per tick, in the END phase, and only on the server.
		if (!(event.phase == TickEvent.Phase.END && event.world instanceof ServerWorld)) {
			return;
		}
		ServerWorld world = (ServerWorld) event.world;
		WorldFields fields = FIELDS_BY_WORLD.get(world.func_234923_W_());
		if (fields != null) {
			fields.process(world);
			// Drops the world entry once no fields remain, so idle worlds hold no state.
			if (fields.registrations.isEmpty()) {
				FIELDS_BY_WORLD.remove(world.func_234923_W_());
			}
		}
	}

	@SubscribeEvent
	public static void onWorldUnload(WorldEvent.Unload event) {
		if (event.getWorld() instanceof ServerWorld) {
			FIELDS_BY_WORLD.remove(((ServerWorld) event.getWorld()).func_234923_W_());
		}
	}

	@SubscribeEvent
	public static void onServerStopped(FMLServerStoppedEvent event) {
		FIELDS_BY_WORLD.clear();
	}

	private static final class WorldFields {
		private final Map<Integer, Registration> registrations = new HashMap<>();
		private final Map<CellKey, Set<Integer>> byCell = new HashMap<>();

		/**
		 * Pass order: remove stale fields, group the rest, sort for a stable order, then apply
		 * contacts.
		 */
		private void process(ServerWorld world) {
			long gameTime = world.func_82737_E();
			// Fields must re-register every tick; drop the ones that did not or are no longer usable.
			Iterator<Map.Entry<Integer, Registration>> iterator = registrations.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<Integer, Registration> entry = iterator.next();
				Registration registration = entry.getValue();
				if (registration.lastSeenTick < gameTime || !registration.isUsable(world)) {
					iterator.remove();
					removeFromCell(registration.cell, entry.getKey());
				}
			}

			Map<GroupKey, FieldGroup> grouped = new HashMap<>();
			for (Registration registration : registrations.values()) {
				StationaryField field = registration.field;
				field.getFieldEntity();
				// Ceiling fields are kept registered for findReusable but never deal contact here.
				if (field.isCeilingField() || !field.shouldProcessContact(gameTime)) {
					continue;
				}
				Family family = field.getFieldFamily();
				GroupKey key = new GroupKey(family, registration.cell);
				grouped.computeIfAbsent(key, ignored -> new FieldGroup()).add(field);
			}

			// Fields inside each group and the groups themselves are ordered by entity id, so the
			// hit order for a given tick does not depend on HashMap order.
			List<FieldGroup> groups = new ArrayList<>(grouped.values());
			for (FieldGroup group : groups) {
				group.sort();
			}
			groups.sort(Comparator.comparingInt(group -> group.firstEntityId()));

			// Shared by all groups of the same family in this pass, so a target hit in one cell is
			// skipped by another cell of that family.
			Map<Family, Set<UUID>> successfulTargets = new EnumMap<>(Family.class);
			for (FieldGroup group : groups) {
				Set<UUID> familyHits = successfulTargets.computeIfAbsent(group.family(), ignored -> new HashSet<>());
				for (StationaryField field : group.fields) {
					field.onContactPass(gameTime);
				}
				// One query per group over the union of its fields' bounds; entities that fail
				// func_70089_S and players for which func_175149_v holds are left out.
				List<LivingEntity> targets = MultipartCombatTargets.livingEntities(world, group.bounds,
						candidate -> candidate != null && candidate.func_70089_S()
								&& !(candidate instanceof PlayerEntity && ((PlayerEntity) candidate).func_175149_v()));
				targets.sort(Comparator.comparingInt(Entity::func_145782_y));
				for (LivingEntity target : targets) {
					// Decided by the group's first field, the one with the lowest entity id, for
					// the whole group.
					boolean deduplicate = group.deduplicateSuccessfulTargetsByFamily();
					if (deduplicate && familyHits.contains(target.func_110124_au())) {
						continue;
					}
					for (StationaryField field : group.fields) {
						UUID fieldOwnerId = field.getFieldOwnerId();
						Entity fieldOwner = fieldOwnerId == null ? null : world.func_217461_a(fieldOwnerId);
						if (DeepForestAreaControlSystem.isTargetSuppressed(world, target, fieldOwner)) {
							continue;
						}
						Entity controller = field.getFieldEntity();
						if (controller == null || controller.field_70128_L) {
							continue;
						}
						try (JutsuEffectContext.Scope scope = JutsuEffectContext.enterArea(world,
								field.getFieldRequirementId(), controller.func_110124_au(), fieldOwner,
								field.getContactBounds(), field.getFieldCenter(), field.getInkFlushIntersection())) {
							// If the area effect is absorbed, the field is cancelled and the next
							// field is tried for the same target.
							if (JutsuEffectContext.current().tryAbsorb()) {
								field.cancelByDeepForest();
								continue;
							}
							// One successful hit per target and family is enough when deduplicating.
							if (field.applyStationaryContact(target, gameTime) && deduplicate) {
								familyHits.add(target.func_110124_au());
								break;
							}
						}
					}
				}
			}
		}

		/**
		 * Does nothing when the stored record belongs to a different UUID.
		 */
		private void remove(int entityId, UUID entityUuid) {
			Registration registration = registrations.get(entityId);
			if (registration != null && registration.entityUuid.equals(entityUuid)) {
				registrations.remove(entityId);
				removeFromCell(registration.cell, entityId);
			}
		}

		/**
		 * Empty cell sets are removed so the cell map does not grow with used-up cells.
		 */
		private void removeFromCell(CellKey cell, int entityId) {
			Set<Integer> ids = byCell.get(cell);
			if (ids != null) {
				ids.remove(entityId);
				if (ids.isEmpty()) {
					byCell.remove(cell);
				}
			}
		}
	}

	private static final class Registration {
		private final StationaryField field;
		private final UUID entityUuid;
		private final CellKey cell;
		/**
		 * Game time of the last register call; a record is fresh only while this equals the
		 * current game time.
		 */
		private final long lastSeenTick;

		private Registration(StationaryField field, UUID entityUuid, CellKey cell, long lastSeenTick) {
			this.field = field;
			this.entityUuid = entityUuid;
			this.cell = cell;
			this.lastSeenTick = lastSeenTick;
		}

		/**
		 * Fails when the field entity is gone, has moved to another world, fails func_70089_S, was
		 * replaced by an entity with another UUID, or has started moving.
		 */
		private boolean isUsable(ServerWorld world) {
			Entity entity = field.getFieldEntity();
			return entity != null && entity.field_70170_p == world && entity.func_70089_S()
					&& entityUuid.equals(entity.func_110124_au()) && !field.isMovingField();
		}
	}

	private static final class FieldGroup {
		private final List<StationaryField> fields = new ArrayList<>();
		private AxisAlignedBB bounds;

		/**
		 * Grows the group box to cover every field; e.g. boxes (0,0,0)-(2,1,2) and
		 * (1,0,-1)-(3,2,1) merge into (0,0,-1)-(3,2,2).
		 */
		private void add(StationaryField field) {
			fields.add(field);
			AxisAlignedBB next = field.getContactBounds();
			bounds = bounds == null ? next : new AxisAlignedBB(
					Math.min(bounds.field_72340_a, next.field_72340_a),
					Math.min(bounds.field_72338_b, next.field_72338_b),
					Math.min(bounds.field_72339_c, next.field_72339_c),
					Math.max(bounds.field_72336_d, next.field_72336_d),
					Math.max(bounds.field_72337_e, next.field_72337_e),
					Math.max(bounds.field_72334_f, next.field_72334_f));
		}

		private void sort() {
			fields.sort(Comparator.comparingInt(field -> field.getFieldEntity().func_145782_y()));
		}

		/**
		 * Only called on groups that got at least one field from add, so index 0 exists.
		 */
		private int firstEntityId() {
			return fields.get(0).getFieldEntity().func_145782_y();
		}

		private Family family() {
			return fields.get(0).getFieldFamily();
		}

		private boolean deduplicateSuccessfulTargetsByFamily() {
			return fields.get(0).deduplicateSuccessfulTargetsByFamily();
		}
	}

	private static final class GroupKey {
		private final Family family;
		private final CellKey cell;

		private GroupKey(Family family, CellKey cell) {
			this.family = family;
			this.cell = cell;
		}

		@Override
		public boolean equals(Object other) {
			if (this == other) return true;
			if (!(other instanceof GroupKey)) return false;
			GroupKey key = (GroupKey) other;
			return family == key.family && cell.equals(key.cell);
		}

		@Override
		public int hashCode() {
			// Consistent with equals, which compares family by identity and cell by value.
			return 31 * family.hashCode() + cell.hashCode();
		}
	}

	private static final class CellKey {
		private final int x;
		private final int z;

		private CellKey(int x, int z) {
			this.x = x;
			this.z = z;
		}

		/**
		 * Divides the center's X and Z by CELL_SIZE and passes each quotient to func_76128_c; Y is
		 * ignored.
		 */
		private static CellKey at(Vector3d center) {
			return new CellKey(MathHelper.func_76128_c(center.field_72450_a / CELL_SIZE),
					MathHelper.func_76128_c(center.field_72449_c / CELL_SIZE));
		}

		@Override
		public boolean equals(Object other) {
			if (this == other) return true;
			if (!(other instanceof CellKey)) return false;
			CellKey key = (CellKey) other;
			return x == key.x && z == key.z;
		}

		@Override
		public int hashCode() {
			return 31 * x + z;
		}
	}

	/**
	 * Adapts a field to the Deep Forest interface, and the field's entity UUID serves as the
	 * effect id, so the new wrapper made in register and unregister describes the same effect.
	 */
	private static final class StationaryAreaEffect implements DeepForestAreaControlSystem.ActiveAreaEffect {
		private final ServerWorld world;
		private final StationaryField field;

		private StationaryAreaEffect(ServerWorld world, StationaryField field) {
			this.world = world;
			this.field = field;
		}

		@Override
		public UUID getEffectId() {
			return field.getFieldEntity().func_110124_au();
		}

		@Override
		public ServerWorld getWorld() {
			return world;
		}

		@Override
		public String getRequirementId() {
			return field.getFieldRequirementId();
		}

		@Override
		public net.minecraft.util.math.AxisAlignedBB getBounds() {
			return field.getContactBounds();
		}

		@Override
		public Predicate<AxisAlignedBB> getInkFlushIntersection() {
			return field.getInkFlushIntersection();
		}

		@Override
		public UUID getSourceOwnerId() {
			return field.getFieldOwnerId();
		}

		/**
		 * Unlike isUsable, this also needs field_70128_L to be false, and it does not check the
		 * UUID.
		 */
		@Override
		public boolean isActive() {
			Entity entity = field.getFieldEntity();
			return entity != null && entity.field_70170_p == world && entity.func_70089_S()
					&& !entity.field_70128_L && !field.isMovingField();
		}

		@Override
		public void cancelByDeepForest() {
			field.cancelByDeepForest();
		}
	}
}
