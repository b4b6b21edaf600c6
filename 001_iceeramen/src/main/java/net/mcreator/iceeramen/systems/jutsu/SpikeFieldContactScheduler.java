/*
 * Tracks stationary spike fields per server dimension and, once each tick, applies their contacts
 * to nearby living entities in a fixed order. Each field must call register every tick it is
 * alive, because process drops any registration not refreshed during the current game tick.
 * Registrations are indexed both by entity id and by an 8-block XZ grid cell. findReusable uses
 * that index to look up an owner's nearby field. On END-phase world ticks, fields are grouped by
 * family and cell, and each group checks one merged box for targets. With family dedup on, a
 * target that one field has already hit is skipped by later fields of the same family in that
 * tick.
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
     * Grid cell width in blocks on X and Z. CellKey.at floors position/8, so a center at x=15.9
     * lands in cell 1 and x=-0.5 lands in cell -1.
     */
    private static final int CELL_SIZE = 8;
    /**
     * Per-dimension state. It is created on the first register and removed when a tick leaves it
     * empty, when the world unloads, or when the server stops.
     */
    private static final Map<RegistryKey<World>, WorldFields> FIELDS_BY_WORLD = new HashMap<>();

    private SpikeFieldContactScheduler() {
    }

    public enum Family {
        ICE,
        BONE,
        EARTH
    }

    /**
     * Contract for a field entity that stays in place and damages what touches it. The scheduler
     * only calls these methods and keeps no field state of its own beyond the registration.
     */
    public interface StationaryField {
        Entity getFieldEntity();

        UUID getFieldOwnerId();

        Family getFieldFamily();

        Vector3d getFieldCenter();

        AxisAlignedBB getContactBounds();

        boolean isCeilingField();

        boolean isMovingField();

        /**
         * With the default gate, each field runs on every second tick, chosen by entity id parity.
         * For example, id 7 skips at gameTime 100 (1 vs 0) and runs at 101. Fields with opposite
         * parity alternate ticks.
         */
        default boolean shouldProcessContact(long gameTime) {
            Entity entity = getFieldEntity();
            return entity != null && Math.floorMod(entity.func_145782_y(), 2) == Math.floorMod(gameTime, 2L);
        }

        /**
         * Only the group's lowest-id field is asked, so its answer governs every field in that
         * group.
         */
        default boolean deduplicateSuccessfulTargetsByFamily() {
            return true;
        }

        /**
         * Called once on every field of a group before that group's targets are queried, including
         * when no target is found.
         */
        default void onContactPass(long gameTime) {
        }

        /**
         * Return true only for a hit that counts. When dedup is on, that target is then closed to
         * the rest of the family for this tick.
         */
        boolean applyStationaryContact(LivingEntity target, long gameTime);
    }

    public static void register(StationaryField field) {
        if (field == null) {
            return;
        }

        Entity entity = field.getFieldEntity();
        // Client-side entities, dead entities and moving fields are never indexed, so calling
        // register for them has no effect.
        if (entity == null || !(entity.field_70170_p instanceof ServerWorld) || !entity.func_70089_S() || field.isMovingField()) {
            return;
        }

        ServerWorld world = (ServerWorld) entity.field_70170_p;
        WorldFields fields = FIELDS_BY_WORLD.computeIfAbsent(world.func_234923_W_(), ignored -> new WorldFields());
        int entityId = entity.func_145782_y();
        CellKey cell = CellKey.at(field.getFieldCenter());
        // Re-registering the same entity id replaces the old record and refreshes lastSeenTick. If
        // the center moved to another cell, the id is taken out of the old cell set, so each id
        // sits in exactly one cell set.
        Registration previous = fields.registrations.put(entityId,
                new Registration(field, entity.func_110124_au(), cell, world.func_82737_E()));
        if (previous != null && !previous.cell.equals(cell)) {
            fields.removeFromCell(previous.cell, entityId);
        }
        fields.byCell.computeIfAbsent(cell, ignored -> new HashSet<>()).add(entityId);
    }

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
            // The UUID check keeps a recycled entity id that now belongs to another entity from
            // being removed.
            fields.remove(entity.func_145782_y(), entity.func_110124_au());
        }
    }

    /**
     * Returns the nearest usable field with the same owner, family and ceiling flag, no farther
     * than maxDistance horizontally. It returns null on null or invalid arguments, when the
     * dimension has no state, or when nothing matches.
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
        double maximumDistanceSq = maxDistance * maxDistance;
        StationaryField best = null;
        double bestDistanceSq = Double.MAX_VALUE;
        int bestEntityId = Integer.MAX_VALUE;
        // Only the center's cell and its eight neighbours are scanned. A field whose registered
        // cell lies farther out is not considered, even if it is within maxDistance.
        for (int cellX = originCell.x - 1; cellX <= originCell.x + 1; ++cellX) {
            for (int cellZ = originCell.z - 1; cellZ <= originCell.z + 1; ++cellZ) {
                Set<Integer> ids = fields.byCell.get(new CellKey(cellX, cellZ));
                if (ids == null) {
                    continue;
                }
                for (Integer id : ids) {
                    Registration registration = fields.registrations.get(id);
                    if (registration == null || !registration.isUsable(world)
                            || registration.field.getFieldFamily() != family
                            || registration.field.isMovingField()
                            || registration.field.isCeilingField() != ceiling
                            || !ownerId.equals(registration.field.getFieldOwnerId())) {
                        continue;
                    }
                    Vector3d candidateCenter = registration.field.getFieldCenter();
                    double dx = candidateCenter.field_72450_a - center.field_72450_a;
                    double dz = candidateCenter.field_72449_c - center.field_72449_c;
                    // Distance ignores Y, so fields at different heights above the same spot
                    // compare as equally close.
                    double distanceSq = dx * dx + dz * dz;
                    int candidateId = registration.field.getFieldEntity().func_145782_y();
                    // Ties in distance go to the lower entity id, so the answer does not depend on
                    // HashSet iteration order.
                    if (distanceSq <= maximumDistanceSq
                            && (distanceSq < bestDistanceSq
                            || (distanceSq == bestDistanceSq && candidateId < bestEntityId))) {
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
        // Runs in the END phase, after entities have ticked and re-registered for this game time.
        if (event.phase != TickEvent.Phase.END || !(event.world instanceof ServerWorld)) {
            return;
        }
        ServerWorld world = (ServerWorld) event.world;
        WorldFields fields = FIELDS_BY_WORLD.get(world.func_234923_W_());
        if (fields == null) {
            return;
        }
        fields.process(world);
        // A dimension with no registrations left is dropped so the map holds no empty state.
        if (fields.registrations.isEmpty()) {
            FIELDS_BY_WORLD.remove(world.func_234923_W_());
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

    /**
     * Invariant: every id in registrations appears in byCell under its registration's cell, and
     * empty cell sets are removed.
     */
    private static final class WorldFields {
        private final Map<Integer, Registration> registrations = new HashMap<>();
        private final Map<CellKey, Set<Integer>> byCell = new HashMap<>();

        private void process(ServerWorld world) {
            long gameTime = world.func_82737_E();
            Iterator<Map.Entry<Integer, Registration>> iterator = registrations.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Integer, Registration> entry = iterator.next();
                Registration registration = entry.getValue();
                // A record is kept only if registered this tick and still usable. For example, a
                // field registered at tick 500 survives process at 500, but if it does not
                // register again, lastSeenTick 500 < 501 removes it at 501.
                if (registration.lastSeenTick >= gameTime && registration.isUsable(world)) {
                    continue;
                }
                iterator.remove();
                removeFromCell(registration.cell, entry.getKey());
            }

            Map<GroupKey, FieldGroup> grouped = new HashMap<>();
            for (Registration registration : registrations.values()) {
                StationaryField field = registration.field;
                field.getFieldEntity();
                // Ceiling fields and fields outside their parity tick are left out of contact this
                // tick, but they stay registered.
                if (field.isCeilingField() || !field.shouldProcessContact(gameTime)) {
                    continue;
                }
                // Groups are split by family and by registration cell, so one query covers all
                // same-family fields in an 8x8 column.
                GroupKey key = new GroupKey(field.getFieldFamily(), registration.cell);
                grouped.computeIfAbsent(key, ignored -> new FieldGroup()).add(field);
            }

            List<FieldGroup> groups = new ArrayList<>(grouped.values());
            for (FieldGroup group : groups) {
                group.sort();
            }
            // Fields are sorted by id within each group and groups are sorted by their lowest id,
            // so hit order stays deterministic across HashMap orderings.
            groups.sort(Comparator.comparingInt(FieldGroup::firstEntityId));

            // Hit sets are per family and are shared by all groups of that family, so a target hit
            // in one cell is skipped by same-family groups processed later. A fresh map each tick
            // resets them.
            Map<Family, Set<UUID>> successfulTargets = new EnumMap<>(Family.class);
            for (FieldGroup group : groups) {
                Set<UUID> familyHits = successfulTargets.computeIfAbsent(group.family(), ignored -> new HashSet<>());
                for (StationaryField field : group.fields) {
                    field.onContactPass(gameTime);
                }

                // One search over the merged bounds of the group. Each field's
                // applyStationaryContact decides whether the target actually touches it. Dead
                // entities and spectator players are excluded.
                List<LivingEntity> targets = world.func_175647_a(LivingEntity.class, group.bounds,
                        candidate -> candidate != null && candidate.func_70089_S()
                                && (!(candidate instanceof PlayerEntity) || !((PlayerEntity) candidate).func_175149_v()));
                targets.sort(Comparator.comparingInt(Entity::func_145782_y));
                for (LivingEntity target : targets) {
                    boolean deduplicate = group.deduplicateSuccessfulTargetsByFamily();
                    if (deduplicate && familyHits.contains(target.func_110124_au())) {
                        continue;
                    }
                    // Fields are tried in id order. With dedup on, the first success records the
                    // target and stops. With dedup off, the condition never breaks, so every field
                    // is called for every target.
                    for (StationaryField field : group.fields) {
                        if (field.applyStationaryContact(target, gameTime) && deduplicate) {
                            familyHits.add(target.func_110124_au());
                            break;
                        }
                    }
                }
            }
        }

        private void remove(int entityId, UUID entityUuid) {
            Registration registration = registrations.get(entityId);
            if (registration == null || !registration.entityUuid.equals(entityUuid)) {
                return;
            }
            registrations.remove(entityId);
            removeFromCell(registration.cell, entityId);
        }

        /**
         * Removes the id from a cell set and deletes the set once it is empty, which keeps
         * findReusable and process from seeing empty cells.
         */
        private void removeFromCell(CellKey cell, int entityId) {
            Set<Integer> ids = byCell.get(cell);
            if (ids == null) {
                return;
            }
            ids.remove(entityId);
            if (ids.isEmpty()) {
                byCell.remove(cell);
            }
        }
    }

    /**
     * Snapshot taken at register time. The cell stays fixed until the next register, even if the
     * field's center changes.
     */
    private static final class Registration {
        private final StationaryField field;
        private final UUID entityUuid;
        private final CellKey cell;
        private final long lastSeenTick;

        private Registration(StationaryField field, UUID entityUuid, CellKey cell, long lastSeenTick) {
            this.field = field;
            this.entityUuid = entityUuid;
            this.cell = cell;
            this.lastSeenTick = lastSeenTick;
        }

        /**
         * Fails if the field's entity is gone, in another world, dead, moving, or is a different
         * entity than the one registered (UUID mismatch).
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

        private void add(StationaryField field) {
            fields.add(field);
            AxisAlignedBB next = field.getContactBounds();
            // Bounds grow into the union of all contact boxes. For example, boxes [0,0,0..2,1,2]
            // and [1,0,-1..4,3,1] merge to [0,0,-1..4,3,2].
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
         * Groups are created only through add, so index 0 always exists.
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
            if (this == other) {
                return true;
            }
            if (!(other instanceof GroupKey)) {
                return false;
            }
            GroupKey key = (GroupKey) other;
            return family == key.family && cell.equals(key.cell);
        }

        @Override
        public int hashCode() {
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
         * Only X and Z are used, so fields stacked vertically share a cell.
         */
        private static CellKey at(Vector3d center) {
            return new CellKey(MathHelper.func_76128_c(center.field_72450_a / (double) CELL_SIZE),
                    MathHelper.func_76128_c(center.field_72449_c / (double) CELL_SIZE));
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof CellKey)) {
                return false;
            }
            CellKey key = (CellKey) other;
            return x == key.x && z == key.z;
        }

        @Override
        public int hashCode() {
            return 31 * x + z;
        }
    }
}
