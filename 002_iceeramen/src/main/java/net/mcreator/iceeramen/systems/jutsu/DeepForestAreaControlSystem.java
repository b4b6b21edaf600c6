/*
 * Decides where Deep Forest fields suppress other jutsu on the server and enforces it through
 * Forge events. A per-world DimensionIndex holds the forest boundaries, the registered area
 * effects, the tracked combat projectiles and the tracked native area entities, with chunk-column
 * maps for faster lookup. A controller first registers with a zero radius, then calls update to
 * grow it; each update cancels registered effects its footprint now suppresses. Joins, impacts,
 * attacks and each world tick test entities against every boundary, giving Ink Flush absorption
 * the first chance at an area. A forest's owner and sources friendly to that owner are never
 * suppressed. Boundaries are dropped on unregister, travel, a missing controller, world unload or
 * server stop.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.entity.SharkBulletBarrageEntity;
import net.mcreator.iceeramen.systems.weapons.ChakraRodProjectileEntity;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.projectile.ProjectileEntity;
import net.minecraft.util.DamageSource;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.ChunkPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinWorldEvent;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.server.FMLServerStoppedEvent;
import net.minecraftforge.fml.event.server.FMLServerStoppingEvent;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class DeepForestAreaControlSystem {
    /**
     * Upper bound on a boundary's radius after update. canPlaceForest also uses it as the radius
     * of each existing forest, so placement reserves every forest's full final footprint even
     * while it is still growing.
     */
    public static final double MAX_RADIUS = 20.0D;
    /**
     * With the constant below, sets a forest's vertical extent: from anchor Y minus 4 to anchor Y
     * plus 20, so an anchor at y=64 covers 60 to 84.
     */
    public static final double VERTICAL_BELOW_ANCHOR = 4.0D;
    public static final double VERTICAL_ABOVE_ANCHOR = 20.0D;
    /**
     * At this many boundaries in one world, register throws and canPlaceForest returns false.
     */
    public static final int MAX_ACTIVE_FIELDS_PER_DIMENSION = 64;
    /**
     * Caps registered area effects per world. A new effect id beyond the cap is cancelled at once,
     * but re-registering an id that is already stored still succeeds.
     */
    public static final int MAX_ACTIVE_AREAS_PER_DIMENSION = 512;
    /**
     * Largest number of chunk columns one area may be indexed under. chunkKeys throws above it,
     * and effectChunkKeys returns null so the effect is kept in the oversized set.
     */
    private static final int MAX_INDEXED_CHUNKS_PER_AREA = 256;
    /**
     * Threshold for the ElementalJutsuEntity case in isCombatProjectileCandidate. Entities whose
     * squared motion value does not exceed it are not blocked as projectiles there, though they
     * stay tracked.
     */
    private static final double MOTION_EPSILON_SQUARED = 1.0E-8D;

    private static final String BLOCKED_CAST_MESSAGE = "Deep Forest Emergence suppresses that area jutsu.";

    /**
     * Keyed by the ServerWorld instance. dimension(world, true) creates entries, and they are
     * removed when empty after a private unregister, on world unload, or all at once when the
     * server stops. Plain HashMap, not synchronized.
     */
    private static final Map<ServerWorld, DimensionIndex> DIMENSIONS = new HashMap<>();
    /**
     * Built before the static block below because static initializers run in textual order. The
     * block reads this set, so it must be assigned first.
     */
    private static final Set<String> CONTROLLER_ADAPTER_REQUIREMENTS = createControllerAdapterRequirements();
    /**
     * Number of in-flight tailed beast bomb hits on one boundary that breaks that forest. Earlier
     * hits only absorb the bomb.
     */
    static final int TAILED_BEAST_BOMBS_TO_DESTROY = 2;
    /**
     * Class names that cancelNativeAreaEffect has already logged as lacking a teardown branch, so
     * each class is logged only once.
     */
    private static final Set<String> MISSING_TEARDOWN_ADAPTERS;

    static {
        // Every requirement the registry marks as a CONTROLLER_ENTITY must appear in the adapter
        // set. Otherwise class initialization fails, and the system cannot be loaded at all. The
        // LinkedHashSet keeps the registry's order in the error message.
        Set<String> missing = new LinkedHashSet<>(JutsuAreaEffectRegistry.requirementIds(
                JutsuAreaEffectRegistry.RuntimeForm.CONTROLLER_ENTITY));
        missing.removeAll(CONTROLLER_ADAPTER_REQUIREMENTS);
        if (!missing.isEmpty()) {
            throw new IllegalStateException("Deep Forest has no native/owned controller adapter for " + missing + '.');
        }
        MISSING_TEARDOWN_ADAPTERS = new HashSet<>();
    }

    /**
     * Static-only holder; never instantiated.
     */
    private DeepForestAreaControlSystem() {
    }

    /**
     * Returns the unmodifiable set built below, so callers cannot add or remove ids.
     */
    public static Set<String> controllerAdapterRequirementIds() {
        return CONTROLLER_ADAPTER_REQUIREMENTS;
    }

    /**
     * Insertion order is kept by the LinkedHashSet, and the result is wrapped unmodifiable before
     * it is stored in the static field.
     */
    private static Set<String> createControllerAdapterRequirements() {
        LinkedHashSet<String> ids = new LinkedHashSet<>();
        Collections.addAll(ids,
                // Requirement ids handled by a native or owned controller adapter.
                "naruto_uzumaki_rasenshuriken",
                "lightning_release_lightning_ball",
                "boil_skilled_mist",
                "lava_release_quicklime_congealing",
                "iburi_smoke_form",
                "ice_demonic_ice_mirrors",
                "nara_shadow_possession",
                "nara_shadow_strangle",
                "wood_locking_wall",
                "ice_shattering_ice_spear",
                "kaguya_finger_bullets",
                "sage_art_frog_call",
                "sasuke_uchiha_chidori_current",
                "rinnegan_universal_pull",
                "rinnegan_almighty_push",
                "fire_destroyer_flame",
                "shino_aburame_kikaichu_sphere",
                "shino_aburame_chakra_drain_insect",
                "magnet_black_iron",
                "magnet_iron_sand_gathering_assault",
                "water_release_shark_bullet",
                "sasuke_uchiha_chidori_spear",
                "tenseigan_golden_wheel_rebirth",
                "scorch_extremely_steaming_murder",
                "sasuke_uchiha_kirin",
                "tenseigan_silver_wheel_rebirth",
                "tenseigan_rebirth_barrage",
                "tsuchigumo_creation_of_heaven_and_earth",
                "dust_primitive_world_cube",
                "dust_primitive_world_cylinder",
                "dust_primitive_world_drill",
                "deep_forest_emergence");
        return Collections.unmodifiableSet(ids);
    }


    /**
     * Registers a live server controller, using its declared owner and its current
     * position as the forest anchor.
     */
    public static void register(Entity controller) {
        // Rejects anything that is not a live controller in a ServerWorld on the server side; the
        // check order keeps the world null test ahead of the field reads on it.
        if (controller == null || controller.field_70170_p == null || controller.field_70170_p.field_72995_K
                || !(controller.field_70170_p instanceof ServerWorld) || controller.field_70128_L
                || !controller.func_70089_S()) {
            throw new IllegalArgumentException("Deep Forest registration requires a live server controller.");
        }

        // Only the types handled in resolveDeclaredOwnerUuid yield an owner. Any other controller
        // class yields null and is refused here rather than registered without an owner.
        UUID ownerId = resolveDeclaredOwnerUuid(controller);
        if (ownerId == null) {
            throw new IllegalStateException("Deep Forest controller registration requires a typed owner UUID.");
        }
        // Delegates with the controller's current position as the anchor. All further validation
        // and the limit checks happen in the overload.
        register(controller, ownerId, controller.func_213303_ch());
    }

    /**
     * Registers a controller with an explicit owner and anchor. The boundary starts with
     * a zero radius and grows through {@link #update}.
     */
    public static void register(Entity controller, UUID ownerId, Vector3d anchor) {
        // Repeats the live-controller checks and adds owner and anchor checks. A NaN or infinite
        // anchor coordinate is rejected, because containment and chunk indexing would be
        // meaningless with it.
        if (controller == null || !(controller.field_70170_p instanceof ServerWorld)
                || controller.field_70170_p.field_72995_K || controller.field_70128_L || !controller.func_70089_S()
                || ownerId == null || anchor == null || !isFinite(anchor)) {
            throw new IllegalArgumentException("Deep Forest registration metadata is invalid.");
        }

        ServerWorld world = (ServerWorld) controller.field_70170_p;
        // Creates the world's index on first registration.
        DimensionIndex index = dimension(world, true);
        UUID controllerId = controller.func_110124_au();
        // A duplicate registration throws instead of replacing, so an existing boundary's radius
        // and bomb-hit count are never reset this way.
        if (index.boundaries.containsKey(controllerId)) {
            throw new IllegalStateException("Deep Forest controller is already registered: " + controllerId + '.');
        }
        if (index.boundaries.size() >= MAX_ACTIVE_FIELDS_PER_DIMENSION) {
            throw new IllegalStateException("Deep Forest active-field limit reached in "
                    + world.func_234923_W_().func_240901_a_() + '.');
        }
        // Tested with the full MAX_RADIUS rather than the starting radius of zero, so two forests
        // whose grown footprints would overlap cannot both start. canPlaceForest also repeats the
        // field-limit check.
        if (!canPlaceForest(world, anchor, MAX_RADIUS)) {
            throw new IllegalStateException("Deep Forest final footprint overlaps an active forest.");
        }

        // At radius zero the boundary blocks no projectiles, because blockAgainstBoundary requires
        // a positive radius. intersects still matches any box covering the anchor's exact X and Z,
        // since a distance of 0 is within radius 0.
        Boundary boundary = new Boundary(controllerId, ownerId, anchor, 0.0D);
        index.boundaries.put(controllerId, boundary);
        // Lists the boundary under the chunk columns of its current bounds; at radius zero that is
        // the single column holding the anchor.
        index.indexBoundary(boundary);
    }

    /**
     * Grows a registered boundary toward the revealed radius and then sweeps registered effects.
     * It silently returns for a client world, a non-finite radius, or a controller with no
     * boundary.
     */
    public static void update(Entity controller, double revealedRadius) {
        if (controller == null || !(controller.field_70170_p instanceof ServerWorld)
                || controller.field_70170_p.field_72995_K || !Double.isFinite(revealedRadius)) {
            return;
        }

        DimensionIndex index = dimension((ServerWorld) controller.field_70170_p, false);
        if (index == null) {
            return;
        }
        Boundary boundary = index.boundaries.get(controller.func_110124_au());
        if (boundary == null) {
            return;
        }

        // MathHelper is given the bounds 0 and MAX_RADIUS. The boundary keeps the larger of its
        // current radius and this result, so a smaller revealed value never shrinks the forest.
        double nextRadius = MathHelper.func_151237_a(revealedRadius, 0.0D, MAX_RADIUS);
        if (nextRadius > boundary.radius) {
            // unindexBoundary removes the stored chunk set, and indexBoundary recomputes from the
            // new radius. Indexing must come after the radius change, or the chunk lists would
            // still describe the old footprint.
            index.unindexBoundary(boundary);
            boundary.radius = nextRadius;
            index.indexBoundary(boundary);
        }
        // Runs on every update, even when the radius did not grow, so registered effects already
        // inside are re-tested each time. This also catches changes in the owner's combat
        // relations.
        cancelIntersectingRegisteredEffects((ServerWorld) controller.field_70170_p, index, boundary);
    }

    /**
     * Public entry point for removal by the controller's UUID. Entities not in a ServerWorld are
     * ignored.
     */
    public static void unregister(Entity controller) {
        if (controller == null || !(controller.field_70170_p instanceof ServerWorld)) {
            return;
        }
        unregister((ServerWorld) controller.field_70170_p, controller.func_110124_au());
    }

    /**
     * Whether a forest of the given final radius fits at the anchor without overlapping
     * an active forest or exceeding the per-dimension field limit.
     */
    public static boolean canPlaceForest(ServerWorld world, Vector3d anchor, double finalRadius) {
        // A radius of zero or less, a non-finite radius, or one above MAX_RADIUS cannot be placed.
        // So does a null world or a non-finite anchor.
        if (world == null || anchor == null || !isFinite(anchor)
                || !Double.isFinite(finalRadius)
                || finalRadius <= 0.0D
                || finalRadius > MAX_RADIUS) {
            return false;
        }

        // A world with no index has no forests to overlap.
        DimensionIndex index = dimension(world, false);
        if (index == null) {
            return true;
        }
        if (index.boundaries.size() >= MAX_ACTIVE_FIELDS_PER_DIMENSION) {
            return false;
        }

        // Scans all boundaries instead of the chunk index, because it tests the future footprint.
        // Example of the vertical test: anchors at y=64 and y=90 give 86 > 84, so stacked forests
        // 26 apart may share a column; at y=88 they would collide.
        for (Boundary boundary : index.boundaries.values()) {
            if (!verticalRangesOverlap(anchor.field_72448_b, boundary.anchor.field_72448_b)) {
                continue;
            }
            // Each existing forest is treated at MAX_RADIUS, not its current radius, matching the
            // reservation made in register.
            if (DeepForestBoundaryGeometry.horizontalCirclesOverlap(anchor.field_72450_a, anchor.field_72449_c,
                    finalRadius, boundary.anchor.field_72450_a, boundary.anchor.field_72449_c, MAX_RADIUS)) {
                return false;
            }
        }
        return true;
    }

    /**
     * True only while the world's index holds at least one boundary. Used to skip native-area
     * checks cheaply.
     */
    static boolean hasActiveForest(ServerWorld world) {
        DimensionIndex index = dimension(world, false);
        return index != null && !index.boundaries.isEmpty();
    }

    /**
     * Only registered area effects that are not exempt can be rejected. The caster's own box is
     * tested, and the caster is passed as the source, so a caster in their own or a friendly
     * forest is not rejected.
     */
    public static boolean shouldRejectCast(LivingEntity caster, String requirementId) {
        if (caster == null || !(caster.field_70170_p instanceof ServerWorld)
                || !JutsuAreaEffectRegistry.isAreaEffect(requirementId)
                || JutsuAreaEffectRegistry.isSuppressionExempt(requirementId)) {
            return false;
        }
        // The controller id is null, so a Deep Forest cast by a hostile caster inside another
        // forest is rejected like any other area jutsu.
        return intersectsAny((ServerWorld) caster.field_70170_p, caster.func_174813_aQ(), requirementId, null,
                caster);
    }

    /**
     * Text callers show when shouldRejectCast refuses a cast.
     */
    public static String blockedCastMessage() {
        return BLOCKED_CAST_MESSAGE;
    }

    /**
     * Tests a single point against only the boundaries indexed under the point's chunk column.
     * Because each boundary is indexed under every column its bounds touch, no containing boundary
     * is missed.
     */
    public static boolean isPointSuppressed(ServerWorld world, Vector3d point, String requirementId,
                                            UUID sourceControllerId, Entity source) {
        if (world == null || point == null || !isFinite(point)
                || JutsuAreaEffectRegistry.isSuppressionExempt(requirementId)) {
            return false;
        }

        DimensionIndex index = dimension(world, false);
        if (index == null) {
            return false;
        }

        for (Boundary boundary : index.boundariesAt(point.field_72450_a, point.field_72449_c)) {
            // The cheap geometric test runs before the friendliness test, which needs an entity
            // lookup.
            if (boundary.contains(point)
                    && isSourceSuppressedByBoundary(world, boundary, requirementId, sourceControllerId, source)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Null requirement and null controller: the target's box is tested against every forest, and
     * only the source's friendliness decides.
     */
    public static boolean isTargetSuppressed(ServerWorld world, LivingEntity target, Entity source) {
        return target != null && intersectsAny(world, target.func_174813_aQ(), null, null, source);
    }

    /**
     * Scans every boundary linearly (at most 64) rather than using the chunk index, since the box
     * may span many columns. The first boundary that both touches the box and is hostile to the
     * source returns true.
     */
    public static boolean intersectsAny(ServerWorld world, AxisAlignedBB bounds, String requirementId,
                                        UUID sourceControllerId, Entity source) {
        if (world == null || bounds == null || !isFinite(bounds)
                || JutsuAreaEffectRegistry.isSuppressionExempt(requirementId)) {
            return false;
        }
        DimensionIndex index = dimension(world, false);
        if (index == null) {
            return false;
        }
        for (Boundary boundary : index.boundaries.values()) {
            if (boundary.intersects(bounds)
                    && isSourceSuppressedByBoundary(world, boundary, requirementId, sourceControllerId, source)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param center the impact centre tested against the active forests
     */
    public static boolean isAreaImpactSuppressed(World world, Vector3d center, String requirementId, Entity source) {
        // Only server worlds and requirements the registry classes as area effects are tested;
        // other impacts are never suppressed here.
        return world instanceof ServerWorld
                && center != null
                && JutsuAreaEffectRegistry.isAreaEffect(requirementId)
                && isPointSuppressed((ServerWorld) world, center, requirementId, null, source);
    }

    /**
     * Whether an area-effect projectile's impact centre lies inside a forest that
     * suppresses it.
     */
    public static boolean isAreaProjectileImpactSuppressed(ServerWorld world, Entity projectile,
                                                           Vector3d impactCenter) {
        // A null requirement means the entity is not an area projectile, which makes the whole
        // result false.
        String requirementId = JutsuAreaEffectRegistry.areaProjectileRequirement(projectile);
        return world != null
                && requirementId != null
                && !JutsuAreaEffectRegistry.isSuppressionExempt(requirementId)
                && impactCenter != null
                && isFinite(impactCenter)
                && isPointSuppressed(world, impactCenter, requirementId, null, projectile);
    }

    /**
     * A forest never suppresses its own Deep Forest effect, recognized by its requirement id and
     * matching controller id. Every other case comes down to whether the source is friendly to the
     * field owner.
     */
    private static boolean isSourceSuppressedByBoundary(ServerWorld world, Boundary boundary,
                                                        String requirementId, UUID sourceControllerId,
                                                        Entity source) {
        if ("deep_forest_emergence".equals(requirementId)
                && boundary.controllerId.equals(sourceControllerId)) {
            return false;
        }
        return !isFriendlySource(world, boundary, source);
    }

    /**
     * The field owner and sources friendly to it by combat relation are not suppressed.
     * Without a live owner no source counts as friendly.
     */
    private static boolean isFriendlySource(ServerWorld world, Boundary boundary, Entity source) {
        // A null source or a source in another world is not friendly, so the forest suppresses it.
        if (world == null || boundary == null || source == null
                || source.field_70170_p != world) {
            return false;
        }
        // The owner is looked up in this world by UUID and must be a LivingEntity. If the owner is
        // not loaded, even sources carrying the owner's UUID are suppressed.
        LivingEntity fieldOwner = livingByUuid(world, boundary.ownerId);
        if (fieldOwner == null) {
            return false;
        }
        // Friendly means the owner itself, an entity with the owner's UUID, or one that
        // JutsuRadialCombat relates to the owner. For projectiles the source passed in is the
        // projectile itself.
        return source == fieldOwner
                || boundary.ownerId.equals(source.func_110124_au())
                || JutsuRadialCombat.isFriendlyOrProtectedByCombatRelation(source, fieldOwner);
    }

    /**
     * Returns true only when the effect is stored and indexed. validateEffect throws on bad
     * metadata. Ink Flush absorption comes first, and an absorbed effect has already been
     * cancelled inside that call.
     */
    public static boolean registerActiveAreaEffect(ActiveAreaEffect effect) {
        validateEffect(effect);
        if (absorbRegisteredAreaByInkFlush(effect)) {
            return false;
        }
        ServerWorld world = effect.getWorld();
        DimensionIndex index = dimension(world, true);
        // The cap applies only to new ids, so re-registering a stored effect at full capacity
        // still goes through.
        if (index.activeEffects.size() >= MAX_ACTIVE_AREAS_PER_DIMENSION
                && !index.activeEffects.containsKey(effect.getEffectId())) {
            effect.cancelByDeepForest();
            return false;
        }
        // An effect that starts inside a hostile forest is cancelled and never stored.
        if (isRegisteredEffectSuppressed(effect)) {
            effect.cancelByDeepForest();
            return false;
        }

        // The prior entry's chunk lists are cleared before reindexing. unindexEffect works by
        // effect id, so running it after indexEffect would erase the new entries too.
        ActiveAreaEffect prior = index.activeEffects.put(effect.getEffectId(), effect);
        if (prior != null) {
            index.unindexEffect(prior);
        }
        index.indexEffect(effect);
        return true;
    }

    /**
     * An id not yet stored is handed to registerActiveAreaEffect, so the cap and the initial
     * suppression check apply to it.
     */
    public static boolean updateActiveAreaEffect(ActiveAreaEffect effect) {
        validateEffect(effect);
        if (absorbRegisteredAreaByInkFlush(effect)) {
            return false;
        }
        DimensionIndex index = dimension(effect.getWorld(), false);
        if (index == null || !index.activeEffects.containsKey(effect.getEffectId())) {
            return registerActiveAreaEffect(effect);
        }

        // Unindexes before the suppression test, so a suppressed effect leaves no chunk entries or
        // oversized mark behind.
        ActiveAreaEffect prior = index.activeEffects.put(effect.getEffectId(), effect);
        index.unindexEffect(prior);
        if (isRegisteredEffectSuppressed(effect)) {
            index.activeEffects.remove(effect.getEffectId());
            effect.cancelByDeepForest();
            return false;
        }
        index.indexEffect(effect);
        return true;
    }

    /**
     * Null-tolerant removal. The world's index is kept even if it becomes empty; only the private
     * unregister drops empty indexes.
     */
    public static void unregisterActiveAreaEffect(ActiveAreaEffect effect) {
        if (effect == null || effect.getWorld() == null || effect.getEffectId() == null) {
            return;
        }
        DimensionIndex index = dimension(effect.getWorld(), false);
        if (index == null) {
            return;
        }
        ActiveAreaEffect removed = index.activeEffects.remove(effect.getEffectId());
        if (removed != null) {
            index.unindexEffect(removed);
        }
    }

    /**
     * Copies each boundary's current fields into a snapshot. Later radius growth does not change
     * the returned list, which is unmodifiable.
     */
    public static List<BoundarySnapshot> getActiveBoundaries(ServerWorld world) {
        DimensionIndex index = dimension(world, false);
        if (index == null || index.boundaries.isEmpty()) {
            return Collections.emptyList();
        }
        List<BoundarySnapshot> snapshots = new ArrayList<>(index.boundaries.size());
        for (Boundary boundary : index.boundaries.values()) {
            snapshots.add(boundary.snapshot());
        }
        return Collections.unmodifiableList(snapshots);
    }

    /**
     * HIGHEST priority makes cancellation happen before normal listeners, which by default are not
     * given cancelled events.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onProjectileImpact(ProjectileImpactEvent event) {
        if (event == null || event.getEntity() == null
                || !(event.getEntity().field_70170_p instanceof ServerWorld)) {
            return;
        }
        Entity projectile = event.getEntity();
        RayTraceResult result = event.getRayTraceResult();
        // The impact point is the ray-trace result's position, or the projectile's own position
        // when the event carries no result.
        Vector3d end = result == null ? projectile.func_213303_ch() : result.func_216347_e();
        ServerWorld world = (ServerWorld) projectile.field_70170_p;
        Vector3d start = previousPosition(projectile);
        // The area-projectile test runs first: an area projectile whose impact centre lies in a
        // hostile forest is discarded, even if its last segment did not cross the boundary.
        if (cancelAreaProjectileImpact(world, projectile, end)) {
            event.setCanceled(true);
            return;
        }
        // Otherwise the projectile's last-tick segment is swept against every boundary, and the
        // impact is cancelled if a hostile forest blocks it.
        if (blockHostileProjectile(world, projectile, start, end)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingAttack(LivingAttackEvent event) {
        if (event == null || event.getEntityLiving() == null
                || !(event.getEntityLiving().field_70170_p instanceof ServerWorld)) {
            return;
        }
        ServerWorld world = (ServerWorld) event.getEntityLiving().field_70170_p;
        DamageSource source = event.getSource();
        Entity immediate = source == null ? null : source.func_76364_f();
        // The direct entity is only tested when it is in the victim's world, since positions from
        // another world cannot be compared.
        if (immediate != null && immediate.field_70170_p == world) {
            // The projectile tests use the centre of the victim's box as the impact point.
            Vector3d impact = event.getEntityLiving().func_174813_aQ().func_189972_c();
            if (cancelAreaProjectileImpact(world, immediate, impact)
                    || blockHostileProjectile(world, immediate, previousPosition(immediate), impact)) {
                event.setCanceled(true);
                return;
            }
        }
        // Damage from a Deep Forest itself, or from an exempt requirement, is never cancelled by
        // the area stage.
        String requirementId = ElementalJutsuDamage.requirementFromDamageSource(source);
        if ("deep_forest_emergence".equals(requirementId)
                || JutsuAreaEffectRegistry.isSuppressionExempt(requirementId)) {
            return;
        }
        // For area damage the friendliness test uses func_76346_g when present, otherwise the same
        // direct entity used above. A target standing in a forest hostile to the attacker takes no
        // area damage.
        if (JutsuAreaEffectRegistry.isAreaDamage(source)
                && isTargetSuppressed(world, event.getEntityLiving(),
                source == null ? null : source.func_76346_g() == null ? source.func_76364_f() : source.func_76346_g())) {
            event.setCanceled(true);
        }
    }

    /**
     * Starts tracking joining combat projectiles and native areas, and refuses those that
     * are absorbed by Ink Flush, blocked by a hostile forest, or spawn already suppressed.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onEntityJoinWorld(EntityJoinWorldEvent event) {
        if (event == null || !(event.getWorld() instanceof ServerWorld) || event.getEntity() == null) {
            return;
        }

        ServerWorld world = (ServerWorld) event.getWorld();
        Entity entity = event.getEntity();
        // Creates the world's index for any join in a server world, even if the entity ends up
        // untracked.
        DimensionIndex index = dimension(world, true);
        if (isPotentialCombatProjectile(entity)) {
            index.trackedProjectiles.put(entity.func_110124_au(),
                    new TrackedProjectile(combatProjectilePosition(entity)));
        }
        if (isTrackedNativeArea(entity)) {
            index.trackedNativeAreas.add(entity.func_110124_au());
        }

        // Ink Flush gets the first claim on a native area. Absorption cancels the effect, and the
        // join is refused.
        if (absorbNativeAreaByInkFlush(world, entity)) {
            index.trackedNativeAreas.remove(entity.func_110124_au());
            event.setCanceled(true);
            return;
        }

        // start and end are the same spawn position, so this blocks a projectile that appears
        // inside a hostile forest, not one crossing into it.
        if (isCombatProjectileCandidate(entity)
                && blockHostileProjectile(world, entity, entity.func_213303_ch(), entity.func_213303_ch())) {
            index.trackedProjectiles.remove(entity.func_110124_au());
            event.setCanceled(true);
            return;
        }

        // A native area spawning already inside a hostile forest is cancelled and refused.
        if (cancelNativeAreaEffectIfSuppressed(world, entity)) {
            index.trackedNativeAreas.remove(entity.func_110124_au());
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onWorldTick(TickEvent.WorldTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.world instanceof ServerWorld)) {
            return;
        }
        ServerWorld world = (ServerWorld) event.world;
        DimensionIndex index = dimension(world, false);
        if (index == null) {
            return;
        }

        // Iterates a copy because unregister removes entries from the boundary map during the
        // loop.
        for (Boundary boundary : new ArrayList<>(index.boundaries.values())) {
            Entity controller = world.func_217461_a(boundary.controllerId);
            if (controller == null || controller.field_70128_L || !controller.func_70089_S()) {
                unregister(world, boundary.controllerId);
            }
        }

        // Uses the index fetched above. unregister only drops the world entry once tracked sets
        // are also empty, so nothing tracked is lost here.
        updateTrackedEntities(world, index);
    }

    @SubscribeEvent
    public static void onEntityTravel(EntityTravelToDimensionEvent event) {
        if (event == null || event.getEntity() == null
                || !(event.getEntity().field_70170_p instanceof ServerWorld)) {
            return;
        }
        ServerWorld world = (ServerWorld) event.getEntity().field_70170_p;
        UUID entityId = event.getEntity().func_110124_au();
        unregister(world, entityId);
        forgetTrackedEntity(world, entityId);
    }

    @SubscribeEvent
    public static void onWorldUnload(WorldEvent.Unload event) {
        if (event == null || !(event.getWorld() instanceof ServerWorld)) {
            return;
        }
        ServerWorld world = (ServerWorld) event.getWorld();
        terminateForestControllers(world);
        DIMENSIONS.remove(world);
    }

    @SubscribeEvent
    public static void onServerStopping(FMLServerStoppingEvent event) {
        for (ServerWorld world : new ArrayList<>(DIMENSIONS.keySet())) {
            terminateForestControllers(world);
        }
    }

    @SubscribeEvent
    public static void onServerStopped(FMLServerStoppedEvent event) {
        DIMENSIONS.clear();
    }

    /**
     * For a live forest entity only the entity is removed here. Its boundary is left to the next
     * tick's missing-controller sweep, or to the index being dropped on unload. Other controllers
     * are unregistered directly.
     */
    private static void terminateForestControllers(ServerWorld world) {
        DimensionIndex index = dimension(world, false);
        if (index == null) {
            return;
        }
        List<UUID> controllerIds = new ArrayList<>(index.boundaries.keySet());
        for (UUID controllerId : controllerIds) {
            Entity entity = world.func_217461_a(controllerId);
            if (entity instanceof DeepForestEmergenceEntities.DeepForestEmergenceEntity
                    && !entity.field_70128_L) {
                entity.func_70106_y();
            } else {
                unregister(world, controllerId);
            }
        }
    }

    /** Re-checks tracked projectiles and native areas against the active forests each tick. */
    private static void updateTrackedEntities(ServerWorld world, DimensionIndex index) {
        // Works on copies because blocking can remove entries, and a bomb breach can unregister a
        // boundary.
        for (Map.Entry<UUID, TrackedProjectile> entry : new ArrayList<>(index.trackedProjectiles.entrySet())) {
            Entity entity = world.func_217461_a(entry.getKey());
            // Entries whose entity vanished, died, changed world or no longer qualifies are
            // dropped without testing.
            if (entity == null || entity.field_70128_L || !entity.func_70089_S() || entity.field_70170_p != world
                    || !isPotentialCombatProjectile(entity)) {
                index.trackedProjectiles.remove(entry.getKey());
                continue;
            }

            Vector3d current = combatProjectilePosition(entity);
            TrackedProjectile tracked = entry.getValue();
            // When the entity is tracked but not currently a candidate, for example an attached
            // rod, its position still advances, so a later sweep starts from last tick rather than
            // from where it was first seen.
            if (isCombatProjectileCandidate(entity)
                    && blockHostileProjectile(world, entity, tracked.previousPosition, current)) {
                index.trackedProjectiles.remove(entry.getKey());
                index.trackedNativeAreas.remove(entry.getKey());
            } else {
                tracked.previousPosition = current;
            }
        }

        for (UUID entityId : new ArrayList<>(index.trackedNativeAreas)) {
            Entity entity = world.func_217461_a(entityId);
            if (entity == null || entity.field_70128_L || !entity.func_70089_S() || entity.field_70170_p != world
                    || !isTrackedNativeArea(entity)) {
                index.trackedNativeAreas.remove(entityId);
                continue;
            }
            // Native areas are re-tested each tick, since a forest may have grown over them or the
            // owner's relations may have changed.
            if (cancelNativeAreaEffectIfSuppressed(world, entity)) {
                index.trackedNativeAreas.remove(entityId);
                index.trackedProjectiles.remove(entityId);
            }
        }
    }

    /**
     * Removes the id from both tracked sets; no-op when the world has no index.
     */
    private static void forgetTrackedEntity(ServerWorld world, UUID entityId) {
        DimensionIndex index = dimension(world, false);
        if (index == null || entityId == null) {
            return;
        }
        index.trackedProjectiles.remove(entityId);
        index.trackedNativeAreas.remove(entityId);
    }

    /**
     * Discards the projectile only when the area-impact test says a hostile forest suppresses its
     * impact centre.
     */
    private static boolean cancelAreaProjectileImpact(ServerWorld world, Entity projectile,
                                                      Vector3d impactCenter) {
        if (!isAreaProjectileImpactSuppressed(world, projectile, impactCenter)) {
            return false;
        }
        safeDiscard(projectile);
        return true;
    }

    /**
     * The first boundary, in map order, whose segment test and hostility test pass handles the
     * projectile. Returns false for untracked types and for bombs not in flight.
     */
    private static boolean blockHostileProjectile(ServerWorld world, Entity projectile, Vector3d start,
                                                  Vector3d end) {
        if (!isPotentialCombatProjectile(projectile)) {
            return false;
        }
        if (projectile instanceof TailedBeastBombProjectile
                && !((TailedBeastBombProjectile) projectile).isInFlight()) {
            return false;
        }

        DimensionIndex index = dimension(world, false);
        if (index == null) {
            return false;
        }

        for (Boundary boundary : index.boundaries.values()) {
            if (blockAgainstBoundary(world, boundary, projectile, start, end)) {
                // Bombs go through the breach counter instead of being simply discarded.
                if (projectile instanceof TailedBeastBombProjectile) {
                    breachByTailedBeastBomb(world, boundary, (TailedBeastBombProjectile) projectile, start);
                } else {
                    safeDiscard(projectile);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Example: the first in-flight bomb to hit a boundary raises its count to 1, below 2, so the
     * bomb is only discarded. The second raises it to 2, detonates without damage and ends the
     * forest.
     */
    private static void breachByTailedBeastBomb(ServerWorld world, Boundary boundary,
                                                TailedBeastBombProjectile bomb, Vector3d at) {
        boundary.tailedBeastBombHits++;
        if (boundary.tailedBeastBombHits < TAILED_BEAST_BOMBS_TO_DESTROY) {
            // Below the breach threshold the bomb is only absorbed and counted.
            safeDiscard((Entity) bomb);
            return;
        }

        // Detonates at the sweep's start point. If detonation reports failure, the bomb is
        // discarded so it cannot continue.
        if (!bomb.detonateWithoutDamage(at)) {
            safeDiscard((Entity) bomb);
        }
        // A Deep Forest entity controller is terminated through its own method. Any other
        // controller type only loses its boundary.
        Entity controller = world.func_217461_a(boundary.controllerId);
        if (controller instanceof DeepForestEmergenceEntities.DeepForestEmergenceEntity) {
            ((DeepForestEmergenceEntities.DeepForestEmergenceEntity) controller).terminateImmediately();
        } else {
            unregister(world, boundary.controllerId);
        }
    }

    /**
     * Public access to the same sweep for code that moves entities itself and needs to test a
     * segment between two positions.
     */
    public static boolean blockHostileProjectileSweep(ServerWorld world, Entity projectile,
                                                      Vector3d start, Vector3d end) {
        return blockHostileProjectile(world, projectile, start, end);
    }

    /**
     * A zero-radius boundary never blocks. The null requirement and controller mean the own-forest
     * exemption never applies to projectiles; only friendliness of the projectile entity can let
     * it through.
     */
    private static boolean blockAgainstBoundary(ServerWorld world, Boundary boundary, Entity projectile,
                                                Vector3d start, Vector3d end) {
        return boundary.radius > 0.0D
                && start != null && end != null
                && isFinite(start) && isFinite(end)
                && boundary.segmentIntersects(start, end)
                && isSourceSuppressedByBoundary(world, boundary, null, null, projectile);
    }

    /**
     * Narrower than isPotentialCombatProjectile: an entity is blocked only while in its attacking
     * state. Examples are chains and wood arms in state 1, an unattached rod, and a Kirin in
     * animation state 2.
     */
    private static boolean isCombatProjectileCandidate(Entity entity) {
        // The tailed beast bomb is checked before the generic liveness checks: only a bomb in
        // phase 0 that is not removed qualifies.
        if (entity instanceof PlayerTailedBeastBombEntity) {
            return !entity.field_70128_L
                    && ((PlayerTailedBeastBombEntity) entity).phase() == 0;
        }
        if (entity == null || entity.field_70128_L || !entity.func_70089_S()
                || entity instanceof YamatoWoodLockingWallEntities.WoodLockingWallEntity
                || entity instanceof JutsuCollisionTransparent) {
            return false;
        }
        if (entity instanceof ProjectileEntity
                || entity instanceof RedirectableJutsuProjectile) {
            return true;
        }
        if (entity instanceof UzumakiJutsuEntities.UzumakiChainsEntity) {
            return ((UzumakiJutsuEntities.UzumakiChainsEntity) entity).getState() == 1;
        }
        if (entity instanceof ChakraRodProjectileEntity) {
            ChakraRodProjectileEntity rod = (ChakraRodProjectileEntity) entity;
            return !rod.isAttached() && !rod.isTerrainAttached();
        }
        if (entity instanceof SenjuJutsuEntities.WoodArmExtensionEntity) {
            return ((SenjuJutsuEntities.WoodArmExtensionEntity) entity).getState() == 1;
        }
        if (entity instanceof KirinProjectiles.KirinDragonProjectile) {
            return ((KirinProjectiles.KirinDragonProjectile) entity).getAnimationState() == 2;
        }
        // Any registered area projectile qualifies regardless of its state.
        if (JutsuAreaEffectRegistry.areaProjectileRequirement(entity) != null) {
            return true;
        }
        return entity instanceof ElementalJutsuEntity
                && entity.func_213322_ci().func_189985_c() > MOTION_EPSILON_SQUARED;
    }

    /** Broader set of entities tracked for swept boundary checks. */
    private static boolean isPotentialCombatProjectile(Entity entity) {
        return entity != null
                && !entity.field_70128_L
                && entity.func_70089_S()
                && !(entity instanceof YamatoWoodLockingWallEntities.WoodLockingWallEntity)
                && !(entity instanceof JutsuCollisionTransparent)
                && (entity instanceof ProjectileEntity
                || entity instanceof RedirectableJutsuProjectile
                || entity instanceof ElementalJutsuEntity
                || entity instanceof KirinProjectiles.KirinDragonProjectile
                || entity instanceof UzumakiJutsuEntities.UzumakiChainsEntity
                || entity instanceof ChakraRodProjectileEntity
                || entity instanceof SenjuJutsuEntities.WoodArmExtensionEntity
                || entity instanceof DestroyerFlameProjectiles.DestroyerFlameWave
                || entity instanceof PlayerTailedBeastBombEntity
                || JutsuAreaEffectRegistry.areaProjectileRequirement(entity) != null);
    }

    /**
     * For chains and wood arms the tracked point is the extending head, when finite, because that
     * is what crosses the boundary; for everything else it is the entity's position.
     */
    private static Vector3d combatProjectilePosition(Entity entity) {
        if (entity instanceof UzumakiJutsuEntities.UzumakiChainsEntity) {
            Vector3d chainHead = ((UzumakiJutsuEntities.UzumakiChainsEntity) entity).getEndPosition();
            if (isFinite(chainHead)) {
                return chainHead;
            }
        }
        if (entity instanceof SenjuJutsuEntities.WoodArmExtensionEntity) {
            Vector3d armHead = ((SenjuJutsuEntities.WoodArmExtensionEntity) entity).getEnd();
            if (isFinite(armHead)) {
                return armHead;
            }
        }
        return entity.func_213303_ch();
    }

    private static Entity resolveProjectileOwner(Entity projectile, ServerWorld world) {
        if (projectile instanceof KirinProjectiles.KirinDragonProjectile) {
            return ((KirinProjectiles.KirinDragonProjectile) projectile).getOwner();
        }
        if (projectile instanceof UzumakiJutsuEntities.UzumakiChainsEntity) {
            return ((UzumakiJutsuEntities.UzumakiChainsEntity) projectile).getOwnerLiving();
        }
        if (projectile instanceof ChakraRodProjectileEntity) {
            return ((ChakraRodProjectileEntity) projectile).getOwner();
        }
        if (projectile instanceof SenjuJutsuEntities.WoodArmExtensionEntity) {
            return ((SenjuJutsuEntities.WoodArmExtensionEntity) projectile).getOwnerLiving();
        }
        if (projectile instanceof DestroyerFlameProjectiles.DestroyerFlameWave) {
            UUID ownerId = ((DestroyerFlameProjectiles.DestroyerFlameWave) projectile).getOwnerUUID();
            return ownerId == null ? null : world.func_217461_a(ownerId);
        }
        if (projectile instanceof RedirectableJutsuProjectile) {
            Entity owner = ((RedirectableJutsuProjectile) projectile).getJutsuProjectileOwner();
            if (owner != null) {
                return owner;
            }
        }
        if (projectile instanceof ProjectileEntity) {
            Entity owner = ((ProjectileEntity) projectile).func_234616_v_();
            if (owner != null) {
                return owner;
            }
        }
        UUID ownerId = resolveDeclaredOwnerUuid(projectile);
        return ownerId == null ? null : world.func_217461_a(ownerId);
    }

    /**
     * The first matching branch wins. For example, an ElementalJutsuEntity that is also a
     * ProjectileEntity reports getJutsuOwnerUuid, not its projectile owner. Returns null for
     * unlisted types.
     */
    private static UUID resolveDeclaredOwnerUuid(Entity entity) {
        if (entity instanceof PlayerTailedBeastBombEntity) {
            return ((PlayerTailedBeastBombEntity) entity).ownerId();
        }
        if (entity instanceof RasenshurikenController) {
            return ((RasenshurikenController) entity).ownerUuid();
        }
        if (entity instanceof ElementalJutsuEntity) {
            return ((ElementalJutsuEntity) entity).getJutsuOwnerUuid();
        }
        if (entity instanceof UzumakiJutsuEntities.UzumakiChainsEntity) {
            return ((UzumakiJutsuEntities.UzumakiChainsEntity) entity).getJutsuOwnerUuid();
        }
        if (entity instanceof SenjuJutsuEntities.WoodArmExtensionEntity) {
            return ((SenjuJutsuEntities.WoodArmExtensionEntity) entity).getJutsuOwnerUuid();
        }
        if (entity instanceof DestroyerFlameProjectiles.DestroyerFlameWave) {
            return ((DestroyerFlameProjectiles.DestroyerFlameWave) entity).getOwnerUUID();
        }
        if (entity instanceof ProjectileEntity) {
            Entity owner = ((ProjectileEntity) entity).func_234616_v_();
            return owner == null ? null : owner.func_110124_au();
        }
        return null;
    }

    /**
     * Null when the id is null, no entity has it, or the entity is not living.
     */
    private static LivingEntity livingByUuid(ServerWorld world, UUID id) {
        Entity entity = id == null ? null : world.func_217461_a(id);
        return entity instanceof LivingEntity ? (LivingEntity) entity : null;
    }

    /**
     * Built from the entity's three stored previous coordinates. Falls back to the current
     * position when any of them is not finite.
     */
    private static Vector3d previousPosition(Entity entity) {
        Vector3d previous = new Vector3d(entity.field_70142_S, entity.field_70137_T, entity.field_70136_U);
        return isFinite(previous) ? previous : entity.func_213303_ch();
    }

    /**
     * Skips entities already removed, so repeated blocks of the same entity do nothing.
     */
    private static void safeDiscard(Entity projectile) {
        if (projectile != null && !projectile.field_70128_L) {
            // Stop the entity's motion before removing it.
            projectile.func_213317_d(Vector3d.field_186680_a);
            projectile.func_70106_y();
        }
    }

    /**
     * Ink Flush absorption is tried even when no forest exists. The forest checks after that are
     * skipped entirely in worlds without a boundary.
     */
    private static boolean cancelNativeAreaEffectIfSuppressed(ServerWorld world, Entity entity) {
        if (absorbNativeAreaByInkFlush(world, entity)) {
            return true;
        }
        if (world == null || entity == null || !hasActiveForest(world)) {
            return false;
        }
        // A Kirin dragon in animation state 2 is handled as a projectile instead, so it is not
        // also cancelled here as an area.
        if (entity instanceof KirinProjectiles.KirinDragonProjectile
                && ((KirinProjectiles.KirinDragonProjectile) entity).getAnimationState() == 2) {
            return false;
        }

        String requirementId = nativeAreaRequirement(entity);
        if (requirementId == null || JutsuAreaEffectRegistry.isSuppressionExempt(requirementId)) {
            return false;
        }

        // Anchored areas are suppressed only if their anchor point lies in a hostile forest. Other
        // areas are suppressed if any part of their bounds touches one.
        Vector3d suppressionAnchor = nativeSuppressionAnchor(entity, requirementId);
        boolean suppressed = suppressionAnchor == null
                ? intersectsAny(world, nativeAreaBounds(entity, requirementId), requirementId, null, entity)
                : isPointSuppressed(world, suppressionAnchor, requirementId, null, entity);
        if (!suppressed) {
            return false;
        }

        cancelNativeAreaEffect(entity);
        return true;
    }

    /**
     * Point at which a native area is tested for suppression, or null when its area bounds
     * are tested instead.
     */
    private static Vector3d nativeSuppressionAnchor(Entity entity, String requirementId) {
        if (entity instanceof IceJutsuEntities.IceSpikeChannelEntity
                || entity instanceof IceJutsuEntities.IceSpikePatchEntity
                || entity instanceof KaguyaJutsuEntities.BoneSpikeChannelEntity
                || entity instanceof KaguyaJutsuEntities.BoneSpikePatchEntity) {
            return null;
        }
        JutsuAreaEffectRegistry.Definition definition = JutsuAreaEffectRegistry.get(requirementId);
        if (definition != null
                && (definition.getKind() == JutsuAreaEffectRegistry.Kind.PERSISTENT_FIELD
                || definition.getKind() == JutsuAreaEffectRegistry.Kind.TRAP)) {
            return null;
        }
        if (entity instanceof TsuchigumoJutsuEntities.TsuchigumoChargeEntity) {
            // Charges are tested at their detonation point.
            return ((TsuchigumoJutsuEntities.TsuchigumoChargeEntity) entity).getDetonationAnchor();
        }
        return entity.func_213303_ch();
    }

    /**
     * Maps a native area entity to its requirement id. The first matching branch wins, and some
     * types count only in certain states: a Great Steaming Blast in state 0, a Kirin not in
     * animation state 2, and an attached Black Iron.
     */
    private static String nativeAreaRequirement(Entity entity) {
        if (entity instanceof PlayerTailedBeastBombEntity) {
            return "tailed_beast_mode_bomb";
        }
        if (entity instanceof RasenshurikenController) {
            return "naruto_uzumaki_rasenshuriken";
        }
        if (entity instanceof LightningBallFieldEntities.LightningOrbFieldEntity) {
            return "lightning_release_lightning_ball";
        }
        if (entity instanceof DestroyerFlameProjectiles.DestroyerFlameWave) {
            return "fire_destroyer_flame";
        }
        if (entity instanceof ChidoriCurrentControllerEntity) {
            return "sasuke_uchiha_chidori_current";
        }
        if (entity instanceof IceJutsuEntities.DemonicIceMirrorsEntity) {
            return "ice_demonic_ice_mirrors";
        }
        if (entity instanceof IburiJutsuEntities.IburiSmokeFormEntity) {
            return "iburi_smoke_form";
        }
        if (entity instanceof SageJutsuEntities.FrogCallController) {
            return "sage_art_frog_call";
        }
        if (entity instanceof AmaterasuProjectiles.AmaterasuFieldEntity) {
            return "susanoo_weapon_stage_4";
        }
        if (entity instanceof YamatoWoodLockingWallEntities.WoodLockingWallEntity) {
            return "wood_locking_wall";
        }
        if (entity instanceof AmaterasuFlameControlSystem.AmaterasuFlameControlEntity) {
            return "sasuke_uchiha_amaterasu_flame_control";
        }
        if (entity instanceof NaraJutsuEntities.ShadowPossessionEntity) {
            return "nara_shadow_possession";
        }
        if (entity instanceof NaraJutsuEntities.ShadowStrangleEntity) {
            return "nara_shadow_strangle";
        }
        if (entity instanceof AburameJutsuEntities.KikaichuSwarmEntity) {
            return "shino_aburame_kikaichu_sphere";
        }
        if (entity instanceof AburameJutsuEntities.ChakraDrainSwarmEntity) {
            return "shino_aburame_chakra_drain_insect";
        }
        if (entity instanceof RinneganJutsuEntities.UniversalPullEntity) {
            return "rinnegan_universal_pull";
        }
        if (entity instanceof RinneganJutsuEntities.AlmightyPushEntity) {
            return "rinnegan_almighty_push";
        }
        if (entity instanceof SharkBulletBarrageEntity.CustomEntity) {
            return "water_release_shark_bullet";
        }
        if (entity instanceof ChidoriSpearControllerEntity) {
            return "sasuke_uchiha_chidori_spear";
        }
        if (entity instanceof TenseiganRebirthEntities.SilverWheelControllerEntity) {
            return "tenseigan_silver_wheel_rebirth";
        }
        if (entity instanceof TenseiganRebirthEntities.RebirthBarrageControllerEntity) {
            return "tenseigan_rebirth_barrage";
        }
        if (entity instanceof TsuchigumoJutsuEntities.TsuchigumoChargeEntity) {
            return "tsuchigumo_creation_of_heaven_and_earth";
        }
        if (entity instanceof ScorchJutsuEntities.ScorchOrbControllerEntity) {
            return "scorch_extremely_steaming_murder";
        }
        if (entity instanceof ScorchJutsuEntities.GreatSteamingBlastEntity
                && ((ScorchJutsuEntities.GreatSteamingBlastEntity) entity).getState() == 0) {
            return "scorch_great_steaming_blast";
        }
        if (entity instanceof KirinProjectiles.KirinDragonProjectile
                && ((KirinProjectiles.KirinDragonProjectile) entity).getAnimationState() != 2) {
            return ((KirinProjectiles.KirinDragonProjectile) entity).getRequirementId();
        }
        if (entity instanceof MagnetJutsuEntities.BlackIronEntity) {
            return ((MagnetJutsuEntities.BlackIronEntity) entity).isAttached() ? "magnet_black_iron" : null;
        }
        if (entity instanceof MagnetJutsuEntities.IronSandAssaultEntity) {
            return "magnet_iron_sand_gathering_assault";
        }
        if (entity instanceof IceJutsuEntities.IceSpikeChannelEntity
                || entity instanceof IceJutsuEntities.IceSpikePatchEntity) {
            return "ice_shattering_ice_spear";
        }
        if (entity instanceof KaguyaJutsuEntities.BoneSpikeChannelEntity
                || entity instanceof KaguyaJutsuEntities.BoneSpikePatchEntity) {
            return "kaguya_finger_bullets";
        }

        // Area projectiles are handled by the projectile paths, not as native areas.
        if (JutsuAreaEffectRegistry.areaProjectileRequirement(entity) != null) {
            return null;
        }
        // A generic kekkei entity counts only when its own requirement id is registered as an area
        // effect.
        if (entity instanceof KekkeiJutsuEntities.BaseKekkeiEntity) {
            String requirementId = ((KekkeiJutsuEntities.BaseKekkeiEntity) entity).getRequirementId();
            return JutsuAreaEffectRegistry.isAreaEffect(requirementId) ? requirementId : null;
        }
        return null;
    }

    /**
     * Box used for native area suppression and, by default, Ink Flush. For example, a phase-4
     * Rasenshuriken gets a cube 24 wide around its position; other phases use its plain bounding
     * box.
     */
    private static AxisAlignedBB nativeAreaBounds(Entity entity, String requirementId) {
        if (entity instanceof RasenshurikenController) {
            return ((RasenshurikenController) entity).phase() == 4
                    ? new AxisAlignedBB(entity.func_213303_ch(), entity.func_213303_ch()).func_186662_g(12.0D)
                    : entity.func_174813_aQ();
        }
        if (entity instanceof DeepForestEmergenceEntities.DeepForestEmergenceEntity) {
            // The forest's area is its field bounds at MAX_RADIUS scaled by growth progress, so a
            // forest halfway grown reports a radius of 10.
            DeepForestEmergenceEntities.DeepForestEmergenceEntity forest =
                    (DeepForestEmergenceEntities.DeepForestEmergenceEntity) entity;
            return DeepForestEmergenceCastHelper.fieldBounds(forest.getAnchor(),
                    MAX_RADIUS * forest.getGrowthProgress(0.0F));
        }
        if (entity instanceof LavaJutsuEntities.ScorchingStreamRockEntity) {
            return ((LavaJutsuEntities.ScorchingStreamRockEntity) entity).getInkFlushAreaBounds();
        }
        if (entity instanceof ChidoriCurrentControllerEntity) {
            return entity.func_174813_aQ().func_186662_g(14.0D);
        }
        if (entity instanceof LightningBallFieldEntities.LightningOrbFieldEntity) {
            return entity.func_174813_aQ().func_186662_g(14.0D);
        }
        if (entity instanceof DestroyerFlameProjectiles.DestroyerFlameWave) {
            return ((DestroyerFlameProjectiles.DestroyerFlameWave) entity).getAreaControlBounds();
        }
        if (entity instanceof IceJutsuEntities.DemonicIceMirrorsEntity) {
            return ((IceJutsuEntities.DemonicIceMirrorsEntity) entity)
                    .getDurableBarrierSearchBounds()
                    .func_186662_g(2.0D);
        }
        if (entity instanceof NaraJutsuEntities.ShadowPossessionEntity) {
            return ((NaraJutsuEntities.ShadowPossessionEntity) entity).getAreaControlBounds();
        }
        if (entity instanceof NaraJutsuEntities.ShadowStrangleEntity) {
            return ((NaraJutsuEntities.ShadowStrangleEntity) entity).getAreaControlBounds();
        }
        if (entity instanceof YamatoWoodLockingWallEntities.WoodLockingWallEntity) {
            return ((YamatoWoodLockingWallEntities.WoodLockingWallEntity) entity).getAreaControlBounds();
        }
        if (entity instanceof IceJutsuEntities.IceSpikeChannelEntity
                || entity instanceof KaguyaJutsuEntities.BoneSpikeChannelEntity) {
            return entity.func_174813_aQ().func_186662_g(1.0D);
        }
        if (entity instanceof IburiJutsuEntities.IburiSmokeFormEntity) {
            return entity.func_174813_aQ().func_186662_g(3.25D);
        }
        if (entity instanceof SageJutsuEntities.FrogCallController) {
            SageJutsuEntities.FrogCallController frogCall = (SageJutsuEntities.FrogCallController) entity;
            Vector3d origin = frogCall.func_213303_ch();
            // Spans from the caster's position to the end of the visual range along the facing
            // direction, then pads 5 on each side.
            Vector3d end = origin.func_178787_e(frogCall.getDirection().func_186678_a(frogCall.getVisualRange()));
            return new AxisAlignedBB(origin, end).func_186662_g(5.0D);
        }
        if (entity instanceof AmaterasuProjectiles.AmaterasuFieldEntity) {
            return entity.func_174813_aQ().func_186662_g(8.0D);
        }
        if (entity instanceof RinneganJutsuEntities.AlmightyPushEntity) {
            // Pads by the push's maximum radius plus 2, so a push of radius 30 covers 32 beyond
            // its own box on every side.
            double reach = ((RinneganJutsuEntities.AlmightyPushEntity) entity).getMaximumRadius() + 2.0D;
            return entity.func_174813_aQ().func_186662_g(reach);
        }
        if (entity instanceof RinneganJutsuEntities.UniversalPullEntity) {
            RinneganJutsuEntities.UniversalPullEntity pull = (RinneganJutsuEntities.UniversalPullEntity) entity;
            AxisAlignedBB bounds = pull.func_174813_aQ();
            LivingEntity owner = pull.getOwnerLiving();
            LivingEntity target = pull.getTargetLiving();
            if (owner != null) {
                bounds = bounds.func_111270_a(owner.func_174813_aQ());
            }
            if (target != null) {
                bounds = bounds.func_111270_a(target.func_174813_aQ());
            }
            // Spans the pull, its owner, its target and its anchor.
            Vector3d anchor = pull.getAnchor();
            return bounds.func_111270_a(new AxisAlignedBB(anchor, anchor).func_186662_g(0.75D));
        }
        if (entity instanceof SharkBulletBarrageEntity.CustomEntity) {
            SharkBulletBarrageEntity.CustomEntity barrage =
                    (SharkBulletBarrageEntity.CustomEntity) entity;
            Vector3d start = barrage.func_213303_ch();
            Vector3d end = start.func_178787_e(barrage.getLockedDirection().func_186678_a(barrage.getRange()));
            // The padding widens with range: a range of 20 gives 0.72 + 1.8 = 2.52 around the line
            // from start to end.
            return new AxisAlignedBB(start, end).func_186662_g(0.72D + barrage.getRange() * 0.09D);
        }
        if (entity instanceof ChidoriSpearControllerEntity) {
            ChidoriSpearControllerEntity spear = (ChidoriSpearControllerEntity) entity;
            Vector3d start = spear.func_213303_ch();
            Vector3d end = start.func_178787_e(spear.getDirection().func_186678_a(spear.getEffectiveLength()));
            return new AxisAlignedBB(start, end).func_186662_g(0.95D);
        }
        if (entity instanceof TenseiganRebirthEntities.SilverWheelControllerEntity) {
            TenseiganRebirthEntities.SilverWheelControllerEntity wheel =
                    (TenseiganRebirthEntities.SilverWheelControllerEntity) entity;
            Vector3d start = wheel.func_213303_ch();
            // The silver wheel reach is fixed at 24 along its direction, with 8.3 padding.
            Vector3d end = start.func_178787_e(wheel.getJutsuDirection().func_186678_a(24.0D));
            return new AxisAlignedBB(start, end).func_186662_g(8.3D);
        }
        if (entity instanceof TsuchigumoJutsuEntities.TsuchigumoChargeEntity) {
            Vector3d anchor = ((TsuchigumoJutsuEntities.TsuchigumoChargeEntity) entity)
                    .getDetonationAnchor();
            return new AxisAlignedBB(anchor, anchor).func_186662_g(0.75D);
        }
        if (entity instanceof KirinProjectiles.KirinDragonProjectile
                || entity instanceof TenseiganRebirthEntities.RebirthBarrageControllerEntity
                || entity instanceof ScorchJutsuEntities.ScorchOrbControllerEntity) {
            return entity.func_174813_aQ().func_186662_g(0.75D);
        }
        if (entity instanceof AmaterasuFlameControlSystem.AmaterasuFlameControlEntity) {
            // The flame control box is padded more vertically (15) than horizontally (7.5).
            return entity.func_174813_aQ().func_72314_b(7.5D, 15.0D, 7.5D);
        }
        if (entity instanceof IceJutsuEntities.IceSpikePatchEntity) {
            return ((IceJutsuEntities.IceSpikePatchEntity) entity).getContactBounds();
        }
        if (entity instanceof KaguyaJutsuEntities.BoneSpikePatchEntity) {
            return ((KaguyaJutsuEntities.BoneSpikePatchEntity) entity).getContactBounds();
        }
        if (entity instanceof KekkeiJutsuEntities.MistChannelEntity) {
            return entity.func_174813_aQ().func_186662_g(22.0D);
        }
        if (entity instanceof KekkeiJutsuEntities.MistCloudEntity) {
            return entity.func_174813_aQ().func_186662_g(5.5D);
        }
        if (entity instanceof LavaJutsuEntities.QuicklimeSplatEntity) {
            double radius = ((LavaJutsuEntities.QuicklimeSplatEntity) entity).getRadius();
            Vector3d center = entity.func_213303_ch();
            // Quicklime covers its radius horizontally but a fixed 2.5 below and 3.5 above its
            // centre, whatever the radius.
            return new AxisAlignedBB(center.field_72450_a - radius, center.field_72448_b - 2.5D,
                    center.field_72449_c - radius, center.field_72450_a + radius, center.field_72448_b + 3.5D,
                    center.field_72449_c + radius);
        }
        if (entity instanceof ScorchJutsuEntities.GreatSteamingBlastEntity) {
            return entity.func_174813_aQ().func_186662_g(2.5D);
        }
        return entity.func_174813_aQ();
    }

    /**
     * Ends a native area with the teardown its type provides. Already removed entities are
     * skipped, and the Wood Locking Wall is deliberately left standing.
     */
    private static void cancelNativeAreaEffect(Entity entity) {
        if (entity == null || entity.field_70128_L) {
            return;
        }
        if (entity instanceof LavaJutsuEntities.ScorchingStreamRockEntity
                || entity instanceof DeepForestEmergenceEntities.DeepForestEmergenceEntity) {
            // These two types have no softer cancel branch and are removed outright.
            entity.func_70106_y();
            return;
        }
        if (entity instanceof YamatoWoodLockingWallEntities.WoodLockingWallEntity) {
            // The wall is left standing.
            return;
        }
        if (entity instanceof RasenshurikenController) {
            ((RasenshurikenController) entity).cancel();
        } else if (entity instanceof LightningBallFieldEntities.LightningOrbFieldEntity) {
            ((LightningBallFieldEntities.LightningOrbFieldEntity) entity).cancelByAreaSuppression();
        } else if (entity instanceof DestroyerFlameProjectiles.DestroyerFlameWave) {
            ((DestroyerFlameProjectiles.DestroyerFlameWave) entity).cancelByAreaSuppression();
        } else if (entity instanceof ChidoriCurrentControllerEntity) {
            ((ChidoriCurrentControllerEntity) entity).cancelByAreaSuppression();
        } else if (entity instanceof KekkeiJutsuEntities.MistChannelEntity) {
            ((KekkeiJutsuEntities.MistChannelEntity) entity).cancelImmediately();
        } else if (entity instanceof KekkeiJutsuEntities.MistCloudEntity) {
            ((KekkeiJutsuEntities.MistCloudEntity) entity).cancelByAreaSuppression();
        } else if (entity instanceof KekkeiJutsuEntities.SteamPlumeEntity) {
            ((KekkeiJutsuEntities.SteamPlumeEntity) entity).cancelByAreaSuppression();
        } else if (entity instanceof KekkeiJutsuEntities.DustCubeBarrageEntity) {
            ((KekkeiJutsuEntities.DustCubeBarrageEntity) entity).cancelImmediately();
        } else if (entity instanceof KekkeiJutsuEntities.DustBeamEntity) {
            ((KekkeiJutsuEntities.DustBeamEntity) entity).cancelImmediately();
        } else if (entity instanceof LavaJutsuEntities.QuicklimeSplatEntity) {
            ((LavaJutsuEntities.QuicklimeSplatEntity) entity).cancelImmediately();
        } else if (entity instanceof LavaJutsuEntities.ScorchingStreamRockChannelEntity) {
            ((LavaJutsuEntities.ScorchingStreamRockChannelEntity) entity).forceStop(true);
        } else if (entity instanceof IceJutsuEntities.DemonicIceMirrorsEntity) {
            ((IceJutsuEntities.DemonicIceMirrorsEntity) entity).cancelByAreaSuppression();
        } else if (entity instanceof IburiJutsuEntities.IburiSmokeFormEntity) {
            ((IburiJutsuEntities.IburiSmokeFormEntity) entity).cancelImmediately();
        } else if (entity instanceof SageJutsuEntities.FrogCallController) {
            ((SageJutsuEntities.FrogCallController) entity).cancelAndCommitCooldown();
        } else if (entity instanceof AmaterasuProjectiles.AmaterasuFieldEntity) {
            ((AmaterasuProjectiles.AmaterasuFieldEntity) entity).cancelByAreaSuppression();
        } else if (entity instanceof AmaterasuFlameControlSystem.AmaterasuFlameControlEntity) {
            ((AmaterasuFlameControlSystem.AmaterasuFlameControlEntity) entity).cancelByAreaSuppression();
        } else if (entity instanceof NaraJutsuEntities.ShadowPossessionEntity) {
            ((NaraJutsuEntities.ShadowPossessionEntity) entity).cancelImmediately();
        } else if (entity instanceof NaraJutsuEntities.ShadowStrangleEntity) {
            ((NaraJutsuEntities.ShadowStrangleEntity) entity).cancelImmediately();
        } else if (entity instanceof AburameJutsuEntities.KikaichuSwarmEntity) {
            ((AburameJutsuEntities.KikaichuSwarmEntity) entity).cancelImmediately();
        } else if (entity instanceof AburameJutsuEntities.ChakraDrainSwarmEntity) {
            ((AburameJutsuEntities.ChakraDrainSwarmEntity) entity).cancelImmediately();
        } else if (entity instanceof RinneganJutsuEntities.UniversalPullEntity) {
            ((RinneganJutsuEntities.UniversalPullEntity) entity).cancelByAreaSuppression();
        } else if (entity instanceof RinneganJutsuEntities.AlmightyPushEntity) {
            ((RinneganJutsuEntities.AlmightyPushEntity) entity).cancelByAreaSuppression();
        } else if (entity instanceof SharkBulletBarrageEntity.CustomEntity) {
            ((SharkBulletBarrageEntity.CustomEntity) entity).cancelByAreaSuppression();
        } else if (entity instanceof ChidoriSpearControllerEntity) {
            ((ChidoriSpearControllerEntity) entity).cancelByAreaSuppression();
        } else if (entity instanceof TenseiganRebirthEntities.SilverWheelControllerEntity) {
            ((TenseiganRebirthEntities.SilverWheelControllerEntity) entity).cancelImmediately();
        } else if (entity instanceof TenseiganRebirthEntities.RebirthBarrageControllerEntity) {
            ((TenseiganRebirthEntities.RebirthBarrageControllerEntity) entity).cancelImmediately();
        } else if (entity instanceof TsuchigumoJutsuEntities.TsuchigumoChargeEntity) {
            ((TsuchigumoJutsuEntities.TsuchigumoChargeEntity) entity).cancelByAreaSuppression();
        } else if (entity instanceof ScorchJutsuEntities.ScorchOrbControllerEntity) {
            ((ScorchJutsuEntities.ScorchOrbControllerEntity) entity).removeWithOrbs();
        } else if (entity instanceof KirinProjectiles.KirinDragonProjectile) {
            // Kirin has no cancel method branch here; the entity is simply removed.
            entity.func_70106_y();
        } else if (entity instanceof IceJutsuEntities.IceSpikeChannelEntity) {
            ((IceJutsuEntities.IceSpikeChannelEntity) entity).cancelImmediately();
        } else if (entity instanceof IceJutsuEntities.IceSpikePatchEntity) {
            ((IceJutsuEntities.IceSpikePatchEntity) entity).cancelByDeepForest();
        } else if (entity instanceof KaguyaJutsuEntities.BoneSpikeChannelEntity) {
            ((KaguyaJutsuEntities.BoneSpikeChannelEntity) entity).cancelImmediately();
        } else if (entity instanceof KaguyaJutsuEntities.BoneSpikePatchEntity) {
            ((KaguyaJutsuEntities.BoneSpikePatchEntity) entity).cancelImmediately();
        } else if (entity instanceof MagnetJutsuEntities.BlackIronEntity) {
            ((MagnetJutsuEntities.BlackIronEntity) entity).cancelByAreaSuppression();
        } else if (entity instanceof MagnetJutsuEntities.IronSandAssaultEntity) {
            ((MagnetJutsuEntities.IronSandAssaultEntity) entity).cancelByAreaSuppression();
        } else if (entity instanceof MagnetJutsuEntities.IronSandCoatingEntity) {
            ((MagnetJutsuEntities.IronSandCoatingEntity) entity).cancelImmediately();
        } else if (entity instanceof ScorchJutsuEntities.GreatSteamingBlastEntity) {
            ((ScorchJutsuEntities.GreatSteamingBlastEntity) entity).cancelByAreaSuppression();
        } else if (entity instanceof PlayerTailedBeastBombEntity) {
            // Only a bomb in flight is discarded.
            if (((PlayerTailedBeastBombEntity) entity).isInFlight()) {
                // safeDiscard also zeroes the bomb's motion before removing it.
                safeDiscard(entity);
            }
        } else if (MISSING_TEARDOWN_ADAPTERS.add(entity.getClass().getName())) {
            // Logged once per class; the effect keeps running.
            IceeramenMod.LOGGER.error("Deep Forest classified area controller has no native teardown adapter: {}"
                    + ". It was left running.", entity.getClass().getName());
        }
    }

    /** Cancels registered area effects that the boundary's current footprint suppresses. */
    private static void cancelIntersectingRegisteredEffects(ServerWorld world, DimensionIndex index,
                                                            Boundary boundary) {
        // Candidates are effects indexed in the boundary's chunk columns plus every oversized
        // effect; the geometric test below narrows them.
        Set<UUID> candidates = index.effectIdsIn(boundary.bounds());
        for (UUID effectId : candidates) {
            ActiveAreaEffect effect = index.activeEffects.get(effectId);
            // Stale entries found here are cleaned up lazily: an inactive effect is removed from
            // the index without being cancelled.
            if (effect == null || !effect.isActive()) {
                if (effect != null) {
                    index.unindexEffect(effect);
                    index.activeEffects.remove(effectId);
                }
                continue;
            }
            if (JutsuAreaEffectRegistry.isSuppressionExempt(effect.getRequirementId())) {
                continue;
            }
            // Anchored effects need their anchor inside the boundary; other effects need any of
            // their component boxes to touch it.
            boolean intersects = effect.getSuppressionAnchor() == null
                    ? intersectsEffect(boundary, effect)
                    : boundary.contains(effect.getSuppressionAnchor());
            if (intersects
                    && isSourceSuppressedByBoundary(world, boundary, effect.getRequirementId(),
                    effect.getSourceControllerId(), sourceEntity(effect))) {
                // The effect is removed from the index before cancelByDeepForest runs, so any
                // unregister that the cancel triggers finds nothing left to remove.
                index.unindexEffect(effect);
                index.activeEffects.remove(effectId);
                effect.cancelByDeepForest();
            }
        }
    }

    /**
     * Throws instead of returning false, so callers must pass a fully described, finite,
     * registry-classified effect. An anchor is optional, but must be finite if present.
     */
    private static void validateEffect(ActiveAreaEffect effect) {
        if (effect == null || effect.getEffectId() == null || effect.getWorld() == null
                || effect.getBounds() == null || !isFinite(effect.getBounds())
                || (effect.getSuppressionAnchor() != null && !isFinite(effect.getSuppressionAnchor()))
                || !JutsuAreaEffectRegistry.isAreaEffect(effect.getRequirementId())) {
            throw new IllegalArgumentException("Active area effect metadata is invalid or unclassified.");
        }
    }

    /**
     * Mirrors the boundary-side test in cancelIntersectingRegisteredEffects, but checks this one
     * effect against every forest.
     */
    private static boolean isRegisteredEffectSuppressed(ActiveAreaEffect effect) {
        Vector3d anchor = effect.getSuppressionAnchor();
        if (anchor != null) {
            return isPointSuppressed(effect.getWorld(), anchor, effect.getRequirementId(),
                    effect.getSourceControllerId(), sourceEntity(effect));
        }
        // A composite effect is suppressed as soon as any single component box touches a hostile
        // forest.
        for (AxisAlignedBB bounds : effect.getAreaBounds()) {
            if (intersectsAny(effect.getWorld(), bounds, effect.getRequirementId(),
                    effect.getSourceControllerId(), sourceEntity(effect))) {
                return true;
            }
        }
        return false;
    }
    private static boolean intersectsEffect(Boundary boundary, ActiveAreaEffect effect) {
        for (AxisAlignedBB bounds : effect.getAreaBounds()) {
            if (boundary.intersects(bounds)) {
                return true;
            }
        }
        return false;
    }


    /** Area requirement id of a live entity, or an empty string when it has none. */
    public static String areaRequirement(Entity entity) {
        if (entity == null) {
            return "";
        }
        String requirement = inkFlushAreaRequirement(entity);
        if (requirement == null) {
            requirement = nativeAreaRequirement(entity);
        }
        if (requirement == null) {
            requirement = JutsuAreaEffectRegistry.areaProjectileRequirement(entity);
        }
        return requirement == null ? "" : requirement;
    }

    /**
     * Builds the area effect context of a native area entity, with its Ink Flush bounds and
     * intersection test, or returns null when the entity has no such area.
     */
    public static JutsuEffectContext.Context inkFlushAreaContext(Entity entity) {
        if (entity == null || entity.field_70128_L || !(entity.field_70170_p instanceof ServerWorld)
                || entity instanceof YamatoWoodLockingWallEntities.WoodLockingWallEntity) {
            return null;
        }
        // Only a Kirin in animation state 2 is offered here; other states are refused.
        if (entity instanceof KirinProjectiles.KirinDragonProjectile
                && ((KirinProjectiles.KirinDragonProjectile) entity).getAnimationState() != 2) {
            return null;
        }
        String requirement = inkFlushAreaRequirement(entity);
        if (requirement == null) {
            return null;
        }
        AxisAlignedBB bounds = inkFlushAreaBounds(entity, requirement);
        try (JutsuEffectContext.Scope ignored = JutsuEffectContext.enterArea(
                (ServerWorld) entity.field_70170_p, requirement, entity.func_110124_au(), entity, bounds,
                bounds.func_189972_c())) {
            return JutsuEffectContext.current().withIntersection(nativeAreaIntersection(entity, bounds));
        }
    }

    /**
     * Offers every active registered area effect and tracked native area that intersects
     * the pool bounds to Ink Flush.
     */
    public static void absorbAreasByInkFlush(ServerWorld world, AxisAlignedBB poolBounds) {
        if (world == null || !isFinite(poolBounds)) {
            return;
        }
        DimensionIndex index = dimension(world, false);
        if (index == null) {
            return;
        }
        // Iterates copies because absorption unregisters effects and cancels entities while the
        // loop runs.
        for (ActiveAreaEffect effect : new ArrayList<>(index.activeEffects.values())) {
            if (effect != null && effect.isActive()
                    && effect.getBounds().func_72326_a(poolBounds)) {
                absorbRegisteredAreaByInkFlush(effect);
            }
        }
        for (UUID id : new ArrayList<>(index.trackedNativeAreas)) {
            Entity entity = world.func_217461_a(id);
            if (entity == null || entity.field_70128_L) {
                continue;
            }
            String requirement = inkFlushAreaRequirement(entity);
            if (requirement != null
                    && inkFlushAreaBounds(entity, requirement).func_72326_a(poolBounds)) {
                absorbNativeAreaByInkFlush(world, entity);
            }
        }
    }

    /**
     * Offers a native area entity to Ink Flush and, if absorbed, cancels it inside its area
     * effect context.
     */
    public static boolean absorbNativeAreaByInkFlush(ServerWorld world, Entity entity) {
        if (world == null || entity == null || entity.field_70128_L) {
            return false;
        }
        if (entity instanceof YamatoWoodLockingWallEntities.WoodLockingWallEntity) {
            return false;
        }
        if (entity instanceof KirinProjectiles.KirinDragonProjectile
                && ((KirinProjectiles.KirinDragonProjectile) entity).getAnimationState() != 2) {
            return false;
        }
        String requirement = inkFlushAreaRequirement(entity);
        if (requirement == null) {
            return false;
        }
        if (SaiInkFlushSystem.isExempt(requirement)) {
            return false;
        }
        AxisAlignedBB bounds = inkFlushAreaBounds(entity, requirement);
        if (!SaiInkFlushSystem.tryAbsorb(world, requirement, entity.func_110124_au(), entity, bounds,
                bounds.func_189972_c(), nativeAreaIntersection(entity, bounds))) {
            return false;
        }
        // Teardown runs inside the area's effect context, so code called during cancellation can
        // see which area it belongs to.
        try (JutsuEffectContext.Scope ignored = JutsuEffectContext.enter(inkFlushAreaContext(entity))) {
            cancelNativeAreaEffect(entity);
        }
        return true;
    }

    private static String inkFlushAreaRequirement(Entity entity) {
        return SaiInkFlushAreaAdapters.nativeAftermathRequirement(entity);
    }

    /**
     * Scorching stream rocks are always tracked. Other entities are tracked when either the native
     * mapping or the Ink Flush adapter gives them a requirement.
     */
    private static boolean isTrackedNativeArea(Entity entity) {
        return entity instanceof LavaJutsuEntities.ScorchingStreamRockEntity
                || nativeAreaRequirement(entity) != null
                || inkFlushAreaRequirement(entity) != null;
    }

    /**
     * Ink Flush bounds differ from suppression bounds for some types. For example, an Amaterasu
     * field uses a cube 16 wide around its position here, instead of its padded bounding box.
     */
    private static AxisAlignedBB inkFlushAreaBounds(Entity entity, String requirement) {
        if (entity instanceof SpikeFieldContactScheduler.StationaryField) {
            return ((SpikeFieldContactScheduler.StationaryField) entity).getContactBounds();
        }
        if (entity instanceof IburiJutsuEntities.IburiSmokeFormEntity) {
            return new AxisAlignedBB(entity.func_213303_ch(), entity.func_213303_ch())
                    .func_186662_g(2.75D);
        }
        if (entity instanceof AmaterasuProjectiles.AmaterasuFieldEntity) {
            return new AxisAlignedBB(entity.func_213303_ch(), entity.func_213303_ch()).func_186662_g(8.0D);
        }
        if (entity instanceof AburameJutsuEntities.KikaichuSwarmEntity) {
            return ((AburameJutsuEntities.KikaichuSwarmEntity) entity).getInkFlushAreaBounds();
        }
        if (entity instanceof AburameJutsuEntities.ChakraDrainSwarmEntity) {
            return ((AburameJutsuEntities.ChakraDrainSwarmEntity) entity).getInkFlushAreaBounds();
        }
        if (entity instanceof KekkeiJutsuEntities.MistChannelEntity) {
            return ((KekkeiJutsuEntities.MistChannelEntity) entity).getInkFlushAreaBounds();
        }
        if (entity instanceof KekkeiJutsuEntities.DustBeamEntity) {
            return ((KekkeiJutsuEntities.DustBeamEntity) entity).getInkFlushAreaBounds();
        }
        if (entity instanceof TsuchigumoJutsuEntities.TsuchigumoChargeEntity) {
            TsuchigumoJutsuEntities.TsuchigumoChargeEntity charge =
                    (TsuchigumoJutsuEntities.TsuchigumoChargeEntity) entity;
            return new AxisAlignedBB(charge.getDetonationAnchor(), charge.getDetonationAnchor())
                    .func_186662_g(charge.getBlastRadius());
        }
        // The lightning field's box is merged with a 20-wide cube around each orb at partial tick
        // 0, so distant orbs widen the absorbable area.
        if (entity instanceof LightningBallFieldEntities.LightningOrbFieldEntity) {
            LightningBallFieldEntities.LightningOrbFieldEntity field =
                    (LightningBallFieldEntities.LightningOrbFieldEntity) entity;
            AxisAlignedBB bounds = field.func_174813_aQ();
            for (int i = 0; i < field.getOrbCount(); i++) {
                Vector3d orb = field.getOrbWorldPosition(i, 0.0F);
                bounds = bounds.func_111270_a(new AxisAlignedBB(orb, orb).func_186662_g(10.0D));
            }
            return bounds;
        }
        return nativeAreaBounds(entity, requirement);
    }

    /**
     * Returns the exact shape Ink Flush uses on top of the box. Types not listed fall back to a
     * plain box overlap with the given bounds.
     */
    private static Predicate<AxisAlignedBB> nativeAreaIntersection(Entity entity, AxisAlignedBB bounds) {
        if (entity instanceof RasenshurikenController
                && ((RasenshurikenController) entity).phase() == 4) {
            return candidate -> JutsuEffectContext.sphereIntersects(
                    entity.func_213303_ch(), 12.0D, candidate);
        }
        if (entity instanceof AburameJutsuEntities.KikaichuSwarmEntity) {
            return ((AburameJutsuEntities.KikaichuSwarmEntity) entity).getInkFlushIntersection();
        }
        if (entity instanceof AburameJutsuEntities.ChakraDrainSwarmEntity) {
            return ((AburameJutsuEntities.ChakraDrainSwarmEntity) entity).getInkFlushIntersection();
        }
        if (entity instanceof SpikeFieldContactScheduler.StationaryField) {
            return ((SpikeFieldContactScheduler.StationaryField) entity).getInkFlushIntersection();
        }
        if (entity instanceof KekkeiJutsuEntities.MistChannelEntity) {
            return ((KekkeiJutsuEntities.MistChannelEntity) entity).getInkFlushIntersection();
        }
        if (entity instanceof KekkeiJutsuEntities.DustBeamEntity) {
            return ((KekkeiJutsuEntities.DustBeamEntity) entity).getInkFlushIntersection();
        }

        // The Deep Forest entity's shape is centred on its anchor rather than its current
        // position.
        Vector3d origin = entity instanceof DeepForestEmergenceEntities.DeepForestEmergenceEntity
                ? ((DeepForestEmergenceEntities.DeepForestEmergenceEntity) entity).getAnchor()
                : entity.func_213303_ch();
        if (entity instanceof IburiJutsuEntities.IburiSmokeFormEntity) {
            return candidate -> JutsuEffectContext.sphereIntersects(origin, 2.75D, candidate);
        }
        if (entity instanceof AmaterasuProjectiles.AmaterasuFieldEntity) {
            return candidate -> JutsuAreaIntersection.cylinder(origin, 8.0D,
                    bounds.field_72338_b, bounds.field_72337_e, candidate);
        }
        if (entity instanceof TsuchigumoJutsuEntities.TsuchigumoChargeEntity) {
            TsuchigumoJutsuEntities.TsuchigumoChargeEntity charge =
                    (TsuchigumoJutsuEntities.TsuchigumoChargeEntity) entity;
            Vector3d anchor = charge.getDetonationAnchor();
            double radius = charge.getBlastRadius();
            return candidate -> JutsuEffectContext.sphereIntersects(anchor, radius, candidate);
        }
        if (entity instanceof LightningBallFieldEntities.LightningOrbFieldEntity) {
            LightningBallFieldEntities.LightningOrbFieldEntity field =
                    (LightningBallFieldEntities.LightningOrbFieldEntity) entity;
            // Orb positions are captured now, so the predicate tests where the orbs were when it
            // was built.
            List<Vector3d> orbs = new ArrayList<>();
            for (int i = 0; i < field.getOrbCount(); i++) {
                orbs.add(field.getOrbWorldPosition(i, 0.0F));
            }
            return candidate -> {
                for (Vector3d orb : orbs) {
                    if (JutsuEffectContext.sphereIntersects(orb, 10.0D, candidate)) {
                        return true;
                    }
                }
                return false;
            };
        }
        if (entity instanceof RinneganJutsuEntities.AlmightyPushEntity) {
            RinneganJutsuEntities.AlmightyPushEntity push =
                    (RinneganJutsuEntities.AlmightyPushEntity) entity;
            // Tests only the ring the push front covers this tick. Example: maximum 30 at 5 ticks
            // gives a shell from 9 to 10.8; once both values reach 30, outer equals inner and
            // nothing intersects.
            double inner = Math.min(push.getMaximumRadius(), push.getElapsedTicks() * 1.8D);
            double outer = Math.min(push.getMaximumRadius(),
                    (push.getElapsedTicks() + 1) * 1.8D);
            return candidate -> outer > inner
                    && JutsuAreaIntersection.sphericalShell(origin, inner, outer, candidate);
        }
        if (entity instanceof DeepForestEmergenceEntities.DeepForestEmergenceEntity
                || entity instanceof LavaJutsuEntities.ScorchingStreamRockEntity
                || entity instanceof LavaJutsuEntities.QuicklimeSplatEntity) {
            // The cylinder radius is half the box's X width: a quicklime splat of radius 3 has
            // width 6, giving radius 3 again.
            double radius = (bounds.field_72336_d - bounds.field_72340_a) * 0.5D;
            return candidate -> JutsuAreaIntersection.cylinder(origin, radius,
                    bounds.field_72338_b, bounds.field_72337_e, candidate);
        }
        if (entity instanceof ChidoriCurrentControllerEntity) {
            double radius = ((ChidoriCurrentControllerEntity) entity).getCurrentRadius(1.0F);
            return candidate -> JutsuEffectContext.sphereIntersects(origin, radius, candidate);
        }
        if (entity instanceof SageJutsuEntities.FrogCallController) {
            SageJutsuEntities.FrogCallController frog = (SageJutsuEntities.FrogCallController) entity;
            Vector3d direction = frog.getDirection();
            double range = frog.getVisualRange();
            double startRadius = 0.25D;
            // The cone widens from 0.25 with range: a range of 12 gives an end radius of 4, and 24
            // gives 7.75.
            double endRadius = startRadius + (4.0D - startRadius) * range / 12.0D;
            return candidate -> JutsuAreaIntersection.cone(origin, direction, range,
                    startRadius, endRadius, candidate);
        }
        if (entity instanceof ChidoriSpearControllerEntity) {
            ChidoriSpearControllerEntity spear = (ChidoriSpearControllerEntity) entity;
            Vector3d direction = spear.getDirection();
            double length = spear.getEffectiveLength();
            return candidate -> JutsuAreaIntersection.cone(origin, direction, length,
                    0.7D, 0.7D, candidate);
        }
        if (entity instanceof TenseiganRebirthEntities.SilverWheelControllerEntity) {
            Vector3d direction = ((TenseiganRebirthEntities.SilverWheelControllerEntity) entity).getJutsuDirection();
            return candidate -> JutsuAreaIntersection.cone(origin, direction, 24.0D,
                    1.44D, 8.3D, candidate);
        }
        if (entity instanceof SharkBulletBarrageEntity.CustomEntity) {
            SharkBulletBarrageEntity.CustomEntity shark =
                    (SharkBulletBarrageEntity.CustomEntity) entity;
            Vector3d direction = shark.getLockedDirection();
            double range = shark.getRange();
            return candidate -> JutsuAreaIntersection.cone(origin, direction, range,
                    0.72D, 0.72D + range * 0.09D, candidate);
        }
        if (entity instanceof DestroyerFlameProjectiles.DestroyerFlameWave) {
            DestroyerFlameProjectiles.DestroyerFlameWave wave =
                    (DestroyerFlameProjectiles.DestroyerFlameWave) entity;
            Vector3d waveOrigin = wave.getOriginVec();
            Vector3d direction = wave.getDirectionVec();
            double front = wave.getInkFlushFrontRange();
            double endRadius = DestroyerFlameProjectiles.AdvancingDamageVolume.radiusAt(front);
            // The cone length is at least 0.05, so a wave whose front is at zero still has a
            // usable shape.
            return candidate -> JutsuAreaIntersection.cone(waveOrigin, direction,
                    Math.max(0.05D, front), 1.35D, endRadius, candidate);
        }
        // Other areas fall back to their bounding box.
        return bounds::func_72326_a;
    }

    /**
     * Only active effects in the AREA phase whose requirement Ink Flush does not exempt are
     * offered. Called before register and update store the effect, in which case the unregister
     * below finds nothing.
     */
    private static boolean absorbRegisteredAreaByInkFlush(ActiveAreaEffect effect) {
        if (!effect.isActive() || effect.getEffectPhase() != JutsuEffectContext.Phase.AREA
                || SaiInkFlushSystem.isExempt(effect.getRequirementId())) {
            return false;
        }
        if (!SaiInkFlushSystem.tryAbsorb(effect.getWorld(), effect.getRequirementId(),
                effect.getEffectId(), sourceEntity(effect), effect.getBounds(),
                effect.getBounds().func_189972_c(), effect.getInkFlushIntersection())) {
            return false;
        }
        // Unregisters before cancelling, so the effect is gone from the index even if its cancel
        // code registers or queries effects.
        unregisterActiveAreaEffect(effect);
        try (JutsuEffectContext.Scope ignored = JutsuEffectContext.enterArea(effect.getWorld(),
                effect.getRequirementId(), effect.getEffectId(), sourceEntity(effect),
                effect.getBounds(), effect.getBounds().func_189972_c(), effect.getInkFlushIntersection())) {
            effect.cancelByDeepForest();
        }
        return true;
    }

    /**
     * Resolves the effect's owner by UUID in its world; null when no owner id is set or the owner
     * is not loaded.
     */
    private static Entity sourceEntity(ActiveAreaEffect effect) {
        if (effect == null || effect.getWorld() == null || effect.getSourceOwnerId() == null) {
            return null;
        }
        return effect.getWorld().func_217461_a(effect.getSourceOwnerId());
    }

    /**
     * Removes the boundary and its chunk entries. Drops the whole world index only when
     * boundaries, effects and both tracked sets are all empty.
     */
    private static void unregister(ServerWorld world, UUID controllerId) {
        DimensionIndex index = dimension(world, false);
        if (index == null || controllerId == null) {
            return;
        }
        Boundary removed = index.boundaries.remove(controllerId);
        if (removed != null) {
            index.unindexBoundary(removed);
        }
        if (index.isEmpty()) {
            DIMENSIONS.remove(world);
        }
    }

    /**
     * With create false this never allocates, so read-only queries on worlds without forests cost
     * a single map lookup.
     */
    private static DimensionIndex dimension(ServerWorld world, boolean create) {
        if (world == null) {
            return null;
        }
        DimensionIndex index = DIMENSIONS.get(world);
        if (index == null && create) {
            index = new DimensionIndex();
            DIMENSIONS.put(world, index);
        }
        return index;
    }

    /**
     * Each forest spans anchor Y minus 4 to plus 20, and the two spans overlap when each bottom is
     * at or below the other's top. Example: anchors at 64 and 88 give 84 <= 84, which overlaps.
     */
    private static boolean verticalRangesOverlap(double firstAnchorY, double secondAnchorY) {
        return firstAnchorY - VERTICAL_BELOW_ANCHOR <= secondAnchorY + VERTICAL_ABOVE_ANCHOR
                && secondAnchorY - VERTICAL_BELOW_ANCHOR <= firstAnchorY + VERTICAL_ABOVE_ANCHOR;
    }

    private static boolean isFinite(Vector3d vector) {
        return vector != null
                && Double.isFinite(vector.field_72450_a)
                && Double.isFinite(vector.field_72448_b)
                && Double.isFinite(vector.field_72449_c);
    }

    /**
     * Besides finite coordinates, each minimum must not exceed its maximum, so an inverted box is
     * rejected.
     */
    private static boolean isFinite(AxisAlignedBB bounds) {
        return bounds != null
                && Double.isFinite(bounds.field_72340_a)
                && Double.isFinite(bounds.field_72338_b)
                && Double.isFinite(bounds.field_72339_c)
                && Double.isFinite(bounds.field_72336_d)
                && Double.isFinite(bounds.field_72337_e)
                && Double.isFinite(bounds.field_72334_f)
                && bounds.field_72340_a <= bounds.field_72336_d
                && bounds.field_72338_b <= bounds.field_72337_e
                && bounds.field_72339_c <= bounds.field_72334_f;
    }

    /**
     * Shifting right by 4 divides by 16 rounding toward negative infinity: 37 gives column 2 and
     * -1 gives column -1.
     */
    private static long chunkKey(double x, double z) {
        return ChunkPos.func_77272_a(MathHelper.func_76128_c(x) >> 4, MathHelper.func_76128_c(z) >> 4);
    }

    /**
     * Lists every chunk column the box touches. A maximum-size forest at x=0 spans -20 to 20,
     * which is columns -2 to 1, so 4 by 4 gives 16 keys.
     */
    private static Set<Long> chunkKeys(AxisAlignedBB bounds) {
        int minimumX = MathHelper.func_76128_c(bounds.field_72340_a) >> 4;
        int maximumX = MathHelper.func_76128_c(bounds.field_72336_d) >> 4;
        int minimumZ = MathHelper.func_76128_c(bounds.field_72339_c) >> 4;
        int maximumZ = MathHelper.func_76128_c(bounds.field_72334_f) >> 4;
        long count = (long) (maximumX - minimumX + 1) * (maximumZ - minimumZ + 1);
        // Throws above the cap. Boundaries stay far below it, and effects are pre-checked in
        // effectChunkKeys so they are not sent here when too large.
        if (count <= 0L || count > MAX_INDEXED_CHUNKS_PER_AREA) {
            throw new IllegalArgumentException("Area-effect bounds span too many chunks: " + count + '.');
        }

        Set<Long> keys = new LinkedHashSet<>((int) count);
        for (int chunkX = minimumX; chunkX <= maximumX; chunkX++) {
            for (int chunkZ = minimumZ; chunkZ <= maximumZ; chunkZ++) {
                keys.add(ChunkPos.func_77272_a(chunkX, chunkZ));
            }
        }
        return keys;
    }

    /**
     * Returns null whenever any component, or their union of columns, would exceed the cap. For
     * example, a box 300 wide on both axes spans 19 by 19 = 361 columns and is not indexed by
     * chunk.
     */
    private static Set<Long> effectChunkKeys(ActiveAreaEffect effect) {
        Set<Long> keys = new LinkedHashSet<>();
        for (AxisAlignedBB bounds : effect.getAreaBounds()) {
            if (!isFinite(bounds)) {
                throw new IllegalArgumentException("Active area component bounds are invalid.");
            }
            long width = (long) (MathHelper.func_76128_c(bounds.field_72336_d) >> 4)
                    - (MathHelper.func_76128_c(bounds.field_72340_a) >> 4) + 1L;
            long depth = (long) (MathHelper.func_76128_c(bounds.field_72334_f) >> 4)
                    - (MathHelper.func_76128_c(bounds.field_72339_c) >> 4) + 1L;
            if (width <= 0L || depth <= 0L || width * depth > MAX_INDEXED_CHUNKS_PER_AREA) {
                // Too large to index by chunk; the caller tracks the effect as oversized instead.
                return null;
            }
            keys.addAll(chunkKeys(bounds));
            if (keys.size() > MAX_INDEXED_CHUNKS_PER_AREA) {
                return null;
            }
        }
        return keys;
    }

    /**
     * A live area effect registered for Deep Forest suppression and Ink Flush absorption.
     */
    public interface ActiveAreaEffect {
        UUID getEffectId();

        ServerWorld getWorld();

        String getRequirementId();

        /**
         * The single overall box, used for validation, the Ink Flush overlap pre-filter and the
         * centre point handed to Ink Flush.
         */
        AxisAlignedBB getBounds();

        /** Default is one component; composite effects override this without replacing bounds. */
        default List<AxisAlignedBB> getAreaBounds() {
            return Collections.singletonList(getBounds());
        }

        /**
         * Inactive effects are not offered to Ink Flush and are dropped from the index the next
         * time a boundary sweep reaches them.
         */
        boolean isActive();

        /** Cancels the effect when it is suppressed or absorbed. */
        void cancelByDeepForest();

        /** Pipeline phase in which the effect can be absorbed by Ink Flush. */
        default JutsuEffectContext.Phase getEffectPhase() {
            return JutsuEffectContext.Phase.AREA;
        }

        /** Intersection test used by Ink Flush. */
        default Predicate<AxisAlignedBB> getInkFlushIntersection() {
            AxisAlignedBB bounds = getBounds();
            return bounds::func_72326_a;
        }

        /**
         * Point tested for suppression. When null, the area bounds are tested instead.
         */
        default Vector3d getSuppressionAnchor() {
            return null;
        }

        /** Controller that produced the effect, when available. */
        default UUID getSourceControllerId() {
            return null;
        }

        /** Owner of the effect, used to resolve its source entity. */
        default UUID getSourceOwnerId() {
            return null;
        }
    }

    /**
     * Read-only copy of a boundary's ids, anchor and radius at the time of the call. Its
     * constructor is private, so only Boundary.snapshot creates it.
     */
    public static final class BoundarySnapshot {
        private final UUID controllerId;
        private final UUID ownerId;
        private final Vector3d anchor;
        private final double radius;

        private BoundarySnapshot(UUID controllerId, UUID ownerId, Vector3d anchor, double radius) {
            this.controllerId = controllerId;
            this.ownerId = ownerId;
            this.anchor = anchor;
            this.radius = radius;
        }

        public UUID getControllerId() {
            return controllerId;
        }

        public UUID getOwnerId() {
            return ownerId;
        }

        public Vector3d getAnchor() {
            return anchor;
        }

        public double getRadius() {
            return radius;
        }
    }

    /**
     * Live state for one forest. The anchor and ids are fixed; the radius only grows through
     * update, and the bomb counter only rises.
     */
    private static final class Boundary {
        private final UUID controllerId;
        private final UUID ownerId;
        private final Vector3d anchor;
        private double radius;
        /**
         * The exact chunk keys this boundary is listed under, so unindexing removes what was added
         * even after the radius changes.
         */
        private Set<Long> indexedChunks = Collections.emptySet();
        /**
         * Counts in-flight tailed beast bombs this forest has absorbed; compared with
         * TAILED_BEAST_BOMBS_TO_DESTROY.
         */
        private int tailedBeastBombHits;

        private Boundary(UUID controllerId, UUID ownerId, Vector3d anchor, double radius) {
            this.controllerId = controllerId;
            this.ownerId = ownerId;
            this.anchor = anchor;
            this.radius = radius;
        }

        private boolean contains(Vector3d point) {
            return DeepForestBoundaryGeometry.contains(anchor.field_72450_a, anchor.field_72448_b,
                    anchor.field_72449_c, radius, VERTICAL_BELOW_ANCHOR, VERTICAL_ABOVE_ANCHOR,
                    point.field_72450_a, point.field_72448_b, point.field_72449_c);
        }

        private boolean segmentIntersects(Vector3d start, Vector3d end) {
            return DeepForestBoundaryGeometry.segmentIntersects(anchor.field_72450_a, anchor.field_72448_b,
                    anchor.field_72449_c, radius, VERTICAL_BELOW_ANCHOR, VERTICAL_ABOVE_ANCHOR,
                    start.field_72450_a, start.field_72448_b, start.field_72449_c,
                    end.field_72450_a, end.field_72448_b, end.field_72449_c);
        }

        /**
         * Example: anchor (100, 64, -50) with radius 10 gives x 90 to 110, y 60 to 84 and z -60 to
         * -40.
         */
        private AxisAlignedBB bounds() {
            return new AxisAlignedBB(anchor.field_72450_a - radius, anchor.field_72448_b - VERTICAL_BELOW_ANCHOR,
                    anchor.field_72449_c - radius, anchor.field_72450_a + radius,
                    anchor.field_72448_b + VERTICAL_ABOVE_ANCHOR, anchor.field_72449_c + radius);
        }

        /**
         * First rejects boxes outside the vertical span, then takes the box's nearest XZ point to
         * the anchor. Example: anchor (0, 64, 0) with radius 10 and a box at x 8 to 12, z 6 to 9
         * gives nearest point (8, 6); 64 + 36 = 100 <= 100, and touching counts.
         */
        private boolean intersects(AxisAlignedBB bounds) {
            if (bounds.field_72337_e < anchor.field_72448_b - VERTICAL_BELOW_ANCHOR
                    || bounds.field_72338_b > anchor.field_72448_b + VERTICAL_ABOVE_ANCHOR) {
                return false;
            }
            double nearestX = Math.max(bounds.field_72340_a, Math.min(anchor.field_72450_a, bounds.field_72336_d));
            double nearestZ = Math.max(bounds.field_72339_c, Math.min(anchor.field_72449_c, bounds.field_72334_f));
            double dx = nearestX - anchor.field_72450_a;
            double dz = nearestZ - anchor.field_72449_c;
            return dx * dx + dz * dz <= radius * radius;
        }

        private BoundarySnapshot snapshot() {
            return new BoundarySnapshot(controllerId, ownerId, anchor, radius);
        }
    }

    /**
     * Per-world state. The chunk maps mirror the boundary and effect maps and must be updated in
     * step through the index and unindex methods.
     */
    private static final class DimensionIndex {
        private final Map<UUID, Boundary> boundaries = new HashMap<>();
        /**
         * Chunk key to the ids of boundaries whose bounds touch that column; empty sets are
         * removed.
         */
        private final Map<Long, Set<UUID>> boundaryChunks = new HashMap<>();
        private final Map<UUID, ActiveAreaEffect> activeEffects = new HashMap<>();
        private final Map<Long, Set<UUID>> effectChunks = new HashMap<>();
        /**
         * Reverse map used by unindexEffect, so an effect is removed from exactly the columns it
         * was added to.
         */
        private final Map<UUID, Set<Long>> effectIndexedChunks = new HashMap<>();
        /**
         * Effects too large to index by chunk; every effectIdsIn query returns all of them as
         * candidates.
         */
        private final Set<UUID> oversizedEffects = new LinkedHashSet<>();
        private final Map<UUID, TrackedProjectile> trackedProjectiles = new HashMap<>();
        private final Set<UUID> trackedNativeAreas = new LinkedHashSet<>();

        /**
         * Recomputes keys from the current bounds and records them on the boundary; the caller
         * must unindex first if it was already indexed.
         */
        private void indexBoundary(Boundary boundary) {
            Set<Long> chunks = DeepForestAreaControlSystem.chunkKeys(boundary.bounds());
            boundary.indexedChunks = chunks;
            for (Long chunk : chunks) {
                boundaryChunks.computeIfAbsent(chunk, ignored -> new LinkedHashSet<>()).add(boundary.controllerId);
            }
        }

        private void unindexBoundary(Boundary boundary) {
            for (Long chunk : boundary.indexedChunks) {
                removeFromChunk(boundaryChunks, chunk, boundary.controllerId);
            }
            boundary.indexedChunks = Collections.emptySet();
        }

        /**
         * Returns the boundaries listed for the point's column, skipping ids no longer in the map.
         */
        private List<Boundary> boundariesAt(double x, double z) {
            Set<UUID> ids = boundaryChunks.get(chunkKey(x, z));
            if (ids == null || ids.isEmpty()) {
                return Collections.emptyList();
            }
            List<Boundary> result = new ArrayList<>(ids.size());
            for (UUID id : ids) {
                Boundary boundary = boundaries.get(id);
                if (boundary != null) {
                    result.add(boundary);
                }
            }
            return result;
        }

        /**
         * A null key set marks the effect oversized instead of indexing it.
         */
        private void indexEffect(ActiveAreaEffect effect) {
            Set<Long> chunks = DeepForestAreaControlSystem.effectChunkKeys(effect);
            if (chunks == null) {
                oversizedEffects.add(effect.getEffectId());
                return;
            }
            effectIndexedChunks.put(effect.getEffectId(), chunks);
            for (Long chunk : chunks) {
                effectChunks.computeIfAbsent(chunk, ignored -> new LinkedHashSet<>()).add(effect.getEffectId());
            }
        }

        /**
         * Clears both the oversized mark and any chunk entries, so it is safe whichever way the
         * effect was indexed.
         */
        private void unindexEffect(ActiveAreaEffect effect) {
            oversizedEffects.remove(effect.getEffectId());
            Set<Long> chunks = effectIndexedChunks.remove(effect.getEffectId());
            if (chunks == null) {
                return;
            }
            for (Long chunk : chunks) {
                removeFromChunk(effectChunks, chunk, effect.getEffectId());
            }
        }

        /**
         * Starts from every oversized effect, then adds the effects listed in each column the
         * bounds touch; the LinkedHashSet removes duplicates.
         */
        private Set<UUID> effectIdsIn(AxisAlignedBB bounds) {
            Set<UUID> result = new LinkedHashSet<>(oversizedEffects);
            for (Long chunk : DeepForestAreaControlSystem.chunkKeys(bounds)) {
                Set<UUID> ids = effectChunks.get(chunk);
                if (ids != null) {
                    result.addAll(ids);
                }
            }
            return result;
        }

        private boolean isEmpty() {
            return boundaries.isEmpty() && activeEffects.isEmpty()
                    && trackedProjectiles.isEmpty() && trackedNativeAreas.isEmpty();
        }

        /**
         * Deletes a chunk's set once it becomes empty, so the maps do not keep keys for vacated
         * columns.
         */
        private static void removeFromChunk(Map<Long, Set<UUID>> index, Long chunk, UUID id) {
            Set<UUID> ids = index.get(chunk);
            if (ids == null) {
                return;
            }
            ids.remove(id);
            if (ids.isEmpty()) {
                index.remove(chunk);
            }
        }
    }

    /**
     * Holds the position sampled at the last tick for one tracked projectile;
     * updateTrackedEntities replaces it after each unblocked sweep.
     */
    private static final class TrackedProjectile {
        private Vector3d previousPosition;

        private TrackedProjectile(Vector3d previousPosition) {
            this.previousPosition = previousPosition;
        }
    }
}
