/*
 * Lets players, shinobi NPCs, summons and Susanoo pilots stand on water by adding thin virtual
 * collision slabs at water surfaces to collision queries, and by clearing fall distance while an
 * entity is supported there. A player qualifies through the "chakra_control" movement flag, which
 * ShinobiProfile holds on the server and a persistent-data mirror holds on the client; toggling,
 * forced deactivation and legacy NBT migration all write that flag, and the toggle and forced
 * deactivation then sync the profile. canUseWaterWalk gates the collision, support and NPC
 * steering paths, and isWaterSurface defines a surface cell for every scan here. Support checks
 * and collision shapes for Susanoo pilots are memoized per entity for a few ticks in a weak map.
 * The NPC chase helpers replace path navigation with direct horizontal motion toward a target
 * whenever water lies under or along the route.
 */
package net.mcreator.iceeramen.systems.movement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.entity.SusanooPilotEntity;
import net.mcreator.iceeramen.systems.jutsu.CombatControlStatusSystem;
import net.mcreator.iceeramen.systems.jutsu.SummonWaterSupport;
import net.mcreator.iceeramen.systems.jutsu.SusanooPilotLifecycle;
import net.mcreator.iceeramen.systems.kage.KageClanRuntimeSystem;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.systems.progression.JutsuLockoutSystem;
import net.mcreator.iceeramen.systems.progression.ProgressionSystem;
import net.mcreator.iceeramen.systems.progression.ShinobiProfile;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.MobEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.fluid.FluidState;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.shapes.VoxelShape;
import net.minecraft.util.math.shapes.VoxelShapes;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public final class ChakraWaterWalkSystem {
    /**
     * Public key for the movement flag; every read and write of chakra control on the server goes
     * through ShinobiProfile under this name.
     */
    public static final String CHAKRA_CONTROL_MOVEMENT_FLAG = "chakra_control";
    /**
     * Height of each virtual slab below the surface top: water in the cell at y=62 gives a slab
     * from 62.9375 up to 63.001.
     */
    private static final double SURFACE_THICKNESS = 0.0625D;
    /**
     * How far the feet may sit below a surface top and still receive a floor there: with the top
     * at 63, feet at 62.85 qualify and feet at 62.8 do not.
     */
    private static final double FEET_SURFACE_GRACE = 0.18D;
    /**
     * Rising faster than this yields no slabs at all, so an entity jumping up out of water passes
     * through the surface instead of hitting its underside.
     */
    private static final double UPWARD_PASS_THROUGH_SPEED = 0.15D;
    /**
     * Minimum horizontal distance for NPC steering; the shorter overloads also pass it as
     * maximumSpeedScale, and it is the fallback scale when a non-finite scale arrives.
     */
    private static final double NPC_WATER_CHASE_MIN_DISTANCE = 1.35D;
    private static final double NPC_WATER_CHASE_MAX_DISTANCE = 48D;
    /**
     * Multiplied by the caller's speed and then clamped to 0.06..0.16 to give the per-call push.
     */
    private static final double NPC_WATER_CHASE_ACCELERATION = 0.12D;
    /**
     * Base horizontal speed cap for steering, scaled by the clamped speed value.
     */
    private static final double NPC_WATER_CHASE_MAX_HORIZONTAL_SPEED = 0.34D;
    /**
     * The scan band used by isOverWaterSurface runs from 0.85 below a surface top to 0.35 above
     * it.
     */
    private static final double WATER_SURFACE_SCAN_BELOW = 0.85D;
    private static final double WATER_SURFACE_SCAN_ABOVE = 0.35D;
    /**
     * Boolean key from older player-variable NBT, read only by migrateLegacyChakraControl.
     */
    private static final String LEGACY_CHAKRA_CONTROL_KEY = "ChakraControlActive";
    /**
     * NBT type id 1 is the byte tag type, which NBT booleans are stored as, so any other stored
     * type is rejected.
     */
    private static final int TAG_BYTE = 1;
    /**
     * A cached pilot result stays valid while the current game time is at most four ticks past the
     * time it was stored.
     */
    private static final int PILOT_SURFACE_CACHE_TICKS = 4;
    private static final String CLIENT_CHAKRA_CONTROL_MIRROR_KEY = "iceeramen_chakra_control_client_mirror";
    /**
     * Weak keys let entries disappear once a pilot entity is no longer referenced elsewhere; every
     * access to the map synchronizes on the map itself.
     */
    private static final Map<Entity, PilotSurfaceCache> PILOT_SURFACE_CACHE = new WeakHashMap<>();

    private ChakraWaterWalkSystem() {
    }

    /**
     * Switching on is refused while an exclusive jutsu lockout is live (the player gets the
     * lockout message) or while the player is fully stunned (silently); switching off always goes
     * through, then the profile is synced with a reason label.
     */
    public static void toggleChakraControl(ServerPlayerEntity player) {
        if (player == null)
            throw new IllegalArgumentException("Chakra Control requires a server player.");
        if (player.field_70170_p == null || player.field_70170_p.field_72995_K)
            throw new IllegalStateException("Chakra Control toggle must run on the server.");
        // Read through getServerChakraControlActive so the toggle flips the same value that
        // server-side movement checks use.
        boolean currentlyActive = getServerChakraControlActive(player);
        if (!currentlyActive && JutsuCombatService.hasLiveExclusiveJutsuLockout(player)) {
            JutsuLockoutSystem.sendActiveLockoutMessage(player);
            return;
        }
        if (!currentlyActive && CombatControlStatusSystem.isFullyStunned(player)) return;
        boolean active = !currentlyActive;
        ShinobiProfile.setMovementFlag(player, CHAKRA_CONTROL_MOVEMENT_FLAG, active);
        ProgressionSystem.syncProfile(player, "Chakra Control toggle");
    }

    /**
     * Returns true only when the flag was actually on and has been cleared; already-off players
     * return false and no sync is sent.
     */
    public static boolean forceDeactivateChakraControl(ServerPlayerEntity player) {
        if (player == null || player.field_70170_p == null || player.field_70170_p.field_72995_K) {
            throw new IllegalArgumentException("Chakra Control force deactivation requires a server player.");
        }
        if (!getServerChakraControlActive(player)) return false;
        ShinobiProfile.setMovementFlag(player, CHAKRA_CONTROL_MOVEMENT_FLAG, false);
        ProgressionSystem.syncProfile(player, "Chakra Control exclusive cancel");
        return true;
    }

    /**
     * An absent legacy key is a no-op and a present non-byte value throws; otherwise the stored
     * boolean is copied into the movement flag and the legacy key itself is left in the NBT.
     */
    public static void migrateLegacyChakraControl(Entity owner, CompoundNBT playerVariablesNbt) {
        if (owner == null) throw new IllegalArgumentException("Chakra Control migration requires a player owner.");
        if (playerVariablesNbt == null) {
            throw new IllegalArgumentException("Chakra Control migration requires player variable NBT.");
        }
        if (!playerVariablesNbt.func_74764_b(LEGACY_CHAKRA_CONTROL_KEY)) return;
        if (!playerVariablesNbt.func_150297_b(LEGACY_CHAKRA_CONTROL_KEY, TAG_BYTE)) {
            throw new IllegalStateException("Legacy Chakra Control value must be boolean.");
        }
        ShinobiProfile.setMovementFlag(owner, CHAKRA_CONTROL_MOVEMENT_FLAG,
                playerVariablesNbt.func_74767_n(LEGACY_CHAKRA_CONTROL_KEY));
    }

    /**
     * Rejects non-player entities outright rather than returning false, so callers must filter
     * first.
     */
    public static boolean getServerChakraControlActive(Entity entity) {
        if (!(entity instanceof PlayerEntity)) throw new IllegalArgumentException("Chakra Control state requires a player entity.");
        // Passes true as the third argument of ensureMovementFlag for the chakra control flag.
        return ShinobiProfile.ensureMovementFlag(entity, CHAKRA_CONTROL_MOVEMENT_FLAG, true);
    }

    /**
     * Writes the client-side copy that isChakraControlActive reads when field_72995_K is set.
     */
    public static void updateClientChakraControlActive(Entity entity, boolean active) {
        if (!(entity instanceof PlayerEntity)) throw new IllegalArgumentException("Chakra Control client mirror requires a player entity.");
        entity.getPersistentData().func_74757_a(CLIENT_CHAKRA_CONTROL_MIRROR_KEY, active);
    }

    /**
     * When field_72995_K is set, the answer comes from the persistent-data mirror, and a missing
     * mirror key counts as active until a value has been written; otherwise the server profile
     * flag decides.
     */
    public static boolean isChakraControlActive(PlayerEntity player) {
        if (player == null || player.field_70170_p == null) {
            throw new IllegalArgumentException("Chakra Control state requires a player with a world.");
        }
        if (player.field_70170_p.field_72995_K) {
            CompoundNBT clientData = player.getPersistentData();
            return !clientData.func_74764_b(CLIENT_CHAKRA_CONTROL_MIRROR_KEY)
                    || clientData.func_74767_n(CLIENT_CHAKRA_CONTROL_MIRROR_KEY);
        }
        return getServerChakraControlActive(player);
    }

    /**
     * Lets callers pass any entity; only players reach tickEntity through this path.
     */
    public static void tickPlayer(Entity entity) {
        if (entity instanceof PlayerEntity) tickEntity(entity);
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Filtering on the END phase makes the support check run once per player tick, after the
        // player's own update.
        if (event.phase == TickEvent.Phase.END) tickPlayer(event.player);
    }

    public static void tickEntity(Entity entity) {
        // Returns early when field_72995_K is set, so fall distance is only cleared on the server.
        if (entity == null || entity.field_70170_p == null || entity.field_70170_p.field_72995_K) return;
        // Standing on a water surface cancels accumulated fall distance.
        if (canUseWaterWalk(entity) && isSupportedByWaterSurface(entity)) entity.field_70143_R = 0.0F;
    }

    /**
     * Virtual water collision matters only for moving downward through a surface.
     */
    public static Stream<VoxelShape> getVirtualWaterWalkCollisionShapes(Entity entity, AxisAlignedBB queryBox) {
        // A null entity, box or world simply yields no extra collision.
        if (entity == null || queryBox == null || entity.field_70170_p == null) return Stream.empty();
        // An entity that cannot water-walk, or that passes the func_208600_a water-tag check, gets
        // no slabs, and a pilot's cache entry is dropped so stale results cannot come back later.
        if (!canUseWaterWalk(entity) || entity.func_208600_a(FluidTags.field_206959_a)) {
            forgetPilotSurfaceCache(entity);
            return Stream.empty();
        }
        if (entity.func_213322_ci().field_72448_b > UPWARD_PASS_THROUGH_SPEED) return Stream.empty();
        World world = entity.field_70170_p;
        double feetY = entity.func_174813_aQ().field_72338_b;
        // X and Z are widened by 1e-7 so a box edge lying exactly on a block boundary still scans
        // the neighbouring cell.
        int minX = MathHelper.func_76128_c(queryBox.field_72340_a - 1.0E-7D);
        int maxX = MathHelper.func_76128_c(queryBox.field_72336_d + 1.0E-7D);
        // Y reaches 0.25 below the box bottom, and the top is capped at feetY + 0.25: with box Y
        // 62.9..64.7 and feetY 63.0, rows 62 through 63 are scanned rather than 62 through 64.
        int minY = MathHelper.func_76128_c(queryBox.field_72338_b - 0.25D);
        int maxY = MathHelper.func_76128_c(Math.min(queryBox.field_72337_e + 0.25D, feetY + 0.25D));
        int minZ = MathHelper.func_76128_c(queryBox.field_72339_c - 1.0E-7D);
        int maxZ = MathHelper.func_76128_c(queryBox.field_72334_f + 1.0E-7D);
        long now = world.func_82737_E();
        PilotSurfaceCache cache = pilotSurfaceCache(entity);
        // Only pilots get a cache; a hit hands back the same stored list, and a miss collects,
        // wraps the list as unmodifiable because later calls share it, and stores it under the
        // current bounds.
        if (cache != null) {
            List<VoxelShape> cached = cache.collisionShapes(world, now, minX, maxX, minY, maxY, minZ, maxZ,
                    feetY, queryBox.field_72338_b, queryBox.field_72337_e);
            if (cached != null) return cached.stream();
            List<VoxelShape> shapes = new ArrayList<>();
            collectWaterWalkShapes(world, queryBox, feetY, minX, maxX, minY, maxY, minZ, maxZ, shapes::add);
            List<VoxelShape> immutable = Collections.unmodifiableList(shapes);
            cache.rememberCollisionShapes(world, now, minX, maxX, minY, maxY, minZ, maxZ, feetY,
                    queryBox.field_72338_b, queryBox.field_72337_e, immutable);
            return immutable.stream();
        }
        // Non-pilot entities build a fresh stream on every query with no caching.
        Stream.Builder<VoxelShape> shapes = Stream.builder();
        collectWaterWalkShapes(world, queryBox, feetY, minX, maxX, minY, maxY, minZ, maxZ, shapes::add);
        return shapes.build();
    }

    /**
     * Visits every cell in the inclusive bounds, Y outermost, and passes each one to
     * addShapeIfWaterSurface.
     */
    private static void collectWaterWalkShapes(World world, AxisAlignedBB queryBox, double feetY,
                                               int minX, int maxX, int minY, int maxY,
                                               int minZ, int maxZ, Consumer<VoxelShape> shapes) {
        BlockPos.Mutable pos = new BlockPos.Mutable();
        for (int y = minY; y <= maxY; y++) for (int x = minX; x <= maxX; x++)
            for (int z = minZ; z <= maxZ; z++) {
                pos.func_181079_c(x, y, z);
                addShapeIfWaterSurface(world, pos, queryBox, feetY, shapes);
            }
    }

    /**
     * Summon water support is checked first and wins over every other rule; entities of any type
     * not listed here never water-walk.
     */
    public static boolean canUseWaterWalk(Entity entity) {
        if (SummonWaterSupport.canStand(entity)) return true;
        if (entity instanceof PlayerEntity) return canUseChakraWaterWalk((PlayerEntity) entity);
        if (entity instanceof ShinobiNpcEntity.CustomEntity) return canUseNpcWaterWalk((ShinobiNpcEntity.CustomEntity) entity);
        if (entity instanceof SusanooPilotEntity) {
            SusanooPilotEntity pilot = (SusanooPilotEntity) entity;
            // Perfect flight overrides water walking for a Susanoo.
            if (pilot.isPerfectFlightActive()) return false;
            PlayerEntity owner = pilot.getOwnerPlayer();
            return canUseMountedPilotWaterWalk(owner);
        }
        return false;
    }

    /**
     * Requires the owner to be alive and in a world, fail the func_175149_v, func_184613_cA and
     * flying-ability checks, not be in desert movement, and have chakra control on; unlike the
     * player path it skips isLockedPilot and func_184218_aH.
     */
    private static boolean canUseMountedPilotWaterWalk(PlayerEntity owner) {
        return owner != null && owner.field_70170_p != null && owner.func_70089_S()
                && !owner.func_175149_v() && !owner.func_184613_cA() && !owner.field_71075_bZ.field_75100_b
                && !KageClanRuntimeSystem.isDesertMovementActive(owner)
                && isChakraControlActive(owner);
    }

    private static boolean canUseChakraWaterWalk(PlayerEntity player) {
        if (player == null || player.field_70170_p == null) return false;
        // A locked pilot's water collision is handled by its Susanoo entity.
        if (SusanooPilotLifecycle.isLockedPilot(player) || player.func_175149_v() || player.func_184218_aH()
                || player.func_184613_cA() || player.field_71075_bZ.field_75100_b) return false;
        if (KageClanRuntimeSystem.isDesertMovementActive(player)) return false;
        return isChakraControlActive(player);
    }

    /**
     * NPCs need no chakra flag; they must be alive, not a passenger and not pass the water-tag
     * check.
     */
    private static boolean canUseNpcWaterWalk(ShinobiNpcEntity.CustomEntity npc) {
        return npc != null && npc.field_70170_p != null && npc.func_70089_S()
                && !npc.func_184218_aH() && !npc.func_208600_a(FluidTags.field_206959_a);
    }

    private static void addShapeIfWaterSurface(World world, BlockPos pos, AxisAlignedBB queryBox,
                                               double feetY, Consumer<VoxelShape> shapes) {
        // Each cell must pass three height tests against surfaceTop: feet no lower than 0.18 below
        // it, box top reaching the slab bottom, and box bottom no higher than 0.75 above it.
        if (!isWaterSurface(world, pos)) return;
        double surfaceTop = pos.func_177956_o() + 1.0D;
        // Surfaces lying clearly above the feet are not turned into floor.
        if (feetY < surfaceTop - FEET_SURFACE_GRACE) return;
        // With the surface top at 63, a box topping out below 62.9375 never reaches the slab and
        // gets nothing.
        if (queryBox.field_72337_e < surfaceTop - SURFACE_THICKNESS) return;
        if (queryBox.field_72338_b > surfaceTop + 0.75D) return;
        // The slab covers the whole block horizontally and sits 0.0625 thick, poking 0.001 above
        // the surface top.
        shapes.accept(VoxelShapes.func_197873_a(pos.func_177958_n(), surfaceTop - SURFACE_THICKNESS,
                pos.func_177952_p(), pos.func_177958_n() + 1, surfaceTop + 0.001D, pos.func_177952_p() + 1));
    }

    public static boolean isWaterSurface(World world, BlockPos pos) {
        // Unloaded cells are never surfaces, so chunk edges give no floor rather than forcing a
        // load.
        if (world == null || !world.func_175667_e(pos)) return false;
        FluidState fluid = world.func_204610_c(pos);
        if (fluid.func_206888_e() || !fluid.func_206884_a(FluidTags.field_206959_a)) return false;
        BlockPos above = pos.func_177984_a();
        // The cell above must be loaded and hold no water, so only the top layer of a water column
        // counts and submerged cells do not.
        if (!world.func_175667_e(above) || world.func_204610_c(above).func_206884_a(FluidTags.field_206959_a)) return false;
        // A cell above with any collision shape, such as a solid block, means this water is
        // covered and not a surface.
        return world.func_180495_p(above).func_196952_d(world, above).func_197766_b();
    }

    public static boolean isSupportedByWaterSurface(PlayerEntity player) {
        return isSupportedByWaterSurface((Entity) player);
    }

    /**
     * A non-qualifying entity clears its pilot cache entry and reports false.
     */
    public static boolean isSupportedByWaterSurface(Entity entity) {
        if (!canUseWaterWalk(entity)) {
            forgetPilotSurfaceCache(entity);
            return false;
        }
        // Widening by 0.08 lets an entity partly hanging over a water cell's edge still count as
        // supported.
        AxisAlignedBB box = entity.func_174813_aQ().func_72314_b(0.08D, 0.0D, 0.08D);
        double feetY = entity.func_174813_aQ().field_72338_b;
        // Only the single row under the feet is tested: for a surface cell at y=62, feet from
        // 62.72 up to just under 63.08 count, because y is floor(feetY - 0.08) and the top must be
        // within 0.28.
        int y = MathHelper.func_76128_c(feetY - 0.08D);
        int minX = MathHelper.func_76128_c(box.field_72340_a);
        int maxX = MathHelper.func_76128_c(box.field_72336_d);
        int minZ = MathHelper.func_76128_c(box.field_72339_c);
        int maxZ = MathHelper.func_76128_c(box.field_72334_f);
        long now = entity.field_70170_p.func_82737_E();
        PilotSurfaceCache cache = pilotSurfaceCache(entity);
        if (cache != null) {
            // Pilots reuse a result stored within the last few ticks for identical bounds and
            // exact feetY; both true and false results are stored.
            Boolean cached = cache.supported(entity.field_70170_p, now, minX, maxX, y, minZ, maxZ, feetY);
            if (cached != null) return cached;
        }
        BlockPos.Mutable pos = new BlockPos.Mutable();
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                pos.func_181079_c(x, y, z);
                if (isWaterSurface(entity.field_70170_p, pos)
                        && Math.abs(feetY - (pos.func_177956_o() + 1.0D)) <= 0.28D) {
                    if (cache != null) cache.rememberSupported(entity.field_70170_p, now,
                            minX, maxX, y, minZ, maxZ, feetY, true);
                    return true;
                }
            }
        }
        if (cache != null) cache.rememberSupported(entity.field_70170_p, now,
                minX, maxX, y, minZ, maxZ, feetY, false);
        return false;
    }

    /**
     * Returns true when a water surface lies within the scan band around the
     * entity's feet.
     */
    public static boolean isOverWaterSurface(Entity entity) {
        // Unlike the support check this does not call canUseWaterWalk, so it can be asked about
        // any entity.
        if (entity == null || entity.field_70170_p == null) return false;
        AxisAlignedBB box = entity.func_174813_aQ().func_72314_b(0.12D, 0.0D, 0.12D);
        double feetY = entity.func_174813_aQ().field_72338_b;
        int minX = MathHelper.func_76128_c(box.field_72340_a);
        int maxX = MathHelper.func_76128_c(box.field_72336_d);
        // The cell rows cover the whole band, and each surface found is checked again against the
        // exact band, since whole rows reach past it.
        int minY = MathHelper.func_76128_c(feetY - WATER_SURFACE_SCAN_BELOW);
        int maxY = MathHelper.func_76128_c(feetY + WATER_SURFACE_SCAN_ABOVE);
        int minZ = MathHelper.func_76128_c(box.field_72339_c);
        int maxZ = MathHelper.func_76128_c(box.field_72334_f);
        BlockPos.Mutable pos = new BlockPos.Mutable();
        for (int y = minY; y <= maxY; y++) for (int x = minX; x <= maxX; x++) for (int z = minZ; z <= maxZ; z++) {
            pos.func_181079_c(x, y, z);
            if (!isWaterSurface(entity.field_70170_p, pos)) continue;
            double surfaceTop = pos.func_177956_o() + 1.0D;
            if (feetY >= surfaceTop - WATER_SURFACE_SCAN_BELOW && feetY <= surfaceTop + WATER_SURFACE_SCAN_ABOVE) return true;
        }
        return false;
    }

    /**
     * Steers a water-walking shinobi NPC toward its target, overriding its path
     * navigation while water lies beneath it or along the route.
     */
    public static boolean prioritizeNpcWaterWalkTowardTarget(LivingEntity living, LivingEntity target, double speed) {
        // Uses 1.35 as the maximum speed scale, so speed above 1.35 stops raising the cap.
        return prioritizeNpcWaterWalkTowardTarget(living, target, speed,
                NPC_WATER_CHASE_MIN_DISTANCE);
    }

    public static boolean prioritizeNpcWaterWalkTowardTarget(LivingEntity living, LivingEntity target,
                                                             double speed, double maximumSpeedScale) {
        // Rejects dead or null targets and non-qualifying NPCs before handing off to the position
        // variant.
        if (!(living instanceof ShinobiNpcEntity.CustomEntity) || !(living instanceof MobEntity)
                || target == null || !target.func_70089_S() || !canUseWaterWalk(living)) return false;
        return prioritizeNpcWaterWalkTowardPosition(living, target.func_226277_ct_(), target.func_226278_cu_(),
                target.func_226281_cx_(), speed, maximumSpeedScale);
    }

    public static boolean prioritizeNpcWaterWalkTowardPosition(LivingEntity living, double targetX,
                                                               double targetY, double targetZ, double speed) {
        return prioritizeNpcWaterWalkTowardPosition(living, targetX, targetY, targetZ, speed,
                NPC_WATER_CHASE_MIN_DISTANCE);
    }

    public static boolean prioritizeNpcWaterWalkTowardPosition(LivingEntity living, double targetX,
                                                               double targetY, double targetZ, double speed,
                                                               double maximumSpeedScale) {
        // Returns false without touching the mob whenever it does not steer, so the caller's own
        // navigation stays in charge.
        if (!(living instanceof ShinobiNpcEntity.CustomEntity) || !(living instanceof MobEntity)
                || !canUseWaterWalk(living)) return false;
        double dx = targetX - living.func_226277_ct_();
        double dy = targetY - living.func_226278_cu_();
        double dz = targetZ - living.func_226281_cx_();
        double distanceSq = dx * dx + dy * dy + dz * dz;
        if (distanceSq > NPC_WATER_CHASE_MAX_DISTANCE * NPC_WATER_CHASE_MAX_DISTANCE) return false;
        // Steering needs water either near the NPC or at the target or sampled points along the
        // way.
        boolean npcOverWater = isOverWaterSurface(living) || isSupportedByWaterSurface(living);
        boolean routeCrossesWater = isWaterSurfaceNearPosition(living.field_70170_p, targetX, targetY, targetZ)
                || hasWaterSurfaceToward(living, targetX, targetY, targetZ);
        // Only steer when water lies under the NPC or along the route to the target.
        if (!npcOverWater && !routeCrossesWater) return false;
        Vector3d toTarget = new Vector3d(targetX, targetY, targetZ).func_178788_d(living.func_213303_ch());
        Vector3d horizontal = new Vector3d(toTarget.field_72450_a, 0.0D, toTarget.field_72449_c);
        double horizontalSq = horizontal.func_189985_c();
        // Within 1.35 blocks horizontally nothing is done, leaving the final approach to ordinary
        // movement.
        if (horizontalSq < NPC_WATER_CHASE_MIN_DISTANCE * NPC_WATER_CHASE_MIN_DISTANCE) return false;

        MobEntity mob = (MobEntity) living;
        // The current path is cleared so navigation does not fight the motion written below.
        mob.func_70661_as().func_75499_g();
        mob.func_70671_ap().func_75650_a(targetX, targetY, targetZ, 35.0F, 35.0F);
        Vector3d direction = horizontal.func_72432_b();
        Vector3d motion = living.func_213322_ci();
        // Speed 1.0 gives a push of 0.12; speed 0.3 would give 0.036 and is raised to 0.06.
        double acceleration = MathHelper.func_151237_a(speed * NPC_WATER_CHASE_ACCELERATION, 0.06D, 0.16D);
        double nextX = motion.field_72450_a + direction.field_72450_a * acceleration;
        double nextZ = motion.field_72449_c + direction.field_72449_c * acceleration;
        // The scale is clamped to 0.75..2.0; with motion X 0.3 toward a target on +X at speed 1.0,
        // next X is 0.42, the cap is 0.34 times clamp(1.0, 0.75, 1.35), so 0.34, and the vector is
        // shrunk to 0.34.
        double safeMaximumSpeedScale = Double.isFinite(maximumSpeedScale)
                ? MathHelper.func_151237_a(maximumSpeedScale, 0.75D, 2.0D)
                : NPC_WATER_CHASE_MIN_DISTANCE;
        double maxSpeed = NPC_WATER_CHASE_MAX_HORIZONTAL_SPEED * MathHelper.func_151237_a(speed, 0.75D, safeMaximumSpeedScale);
        double nextHorizontalSq = nextX * nextX + nextZ * nextZ;
        if (nextHorizontalSq > maxSpeed * maxSpeed) {
            // Rescaling both components by the same factor keeps the heading while enforcing the
            // cap.
            double scale = maxSpeed / MathHelper.func_76133_a(nextHorizontalSq);
            nextX *= scale;
            nextZ *= scale;
        }
        double nextY = motion.field_72448_b;
        // Vertical motion is kept except that downward motion is zeroed while supported, so the
        // NPC stays on the surface.
        if (isSupportedByWaterSurface(living) && nextY < 0.0D) nextY = 0.0D;
        living.func_213293_j(nextX, nextY, nextZ);
        living.field_70133_I = true;
        // Fall distance is cleared because the NPC is being moved across water with its navigation
        // bypassed.
        living.field_70143_R = 0.0F;
        return true;
    }

    /**
     * Returns the requested feet position when it and the cell above it are
     * clear, fluid-free space resting on a water surface; otherwise null.
     */
    public static BlockPos findNpcWaterSurfaceFeetPosition(LivingEntity living, BlockPos requestedFeet) {
        if (!(living instanceof ShinobiNpcEntity.CustomEntity) || requestedFeet == null
                || !canUseWaterWalk(living) || !isWaterSurface(living.field_70170_p, requestedFeet.func_177977_b())) return null;
        BlockPos head = requestedFeet.func_177984_a();
        // Only the head cell still needs its own loaded check.
        if (!living.field_70170_p.func_175667_e(head)) return null;
        // Neither body cell may hold any fluid.
        if (!living.field_70170_p.func_204610_c(requestedFeet).func_206888_e()
                || !living.field_70170_p.func_204610_c(head).func_206888_e()) return null;
        // Both body cells must have an empty collision shape for the NPC to fit.
        if (!living.field_70170_p.func_180495_p(requestedFeet).func_196952_d(living.field_70170_p, requestedFeet).func_197766_b()
                || !living.field_70170_p.func_180495_p(head).func_196952_d(living.field_70170_p, head).func_197766_b()) return null;
        return requestedFeet;
    }

    /**
     * Tests the cell containing the point and the one beneath it, so a point standing on a surface
     * or sitting inside the surface cell both count.
     */
    private static boolean isWaterSurfaceNearPosition(World world, double x, double y, double z) {
        int blockX = MathHelper.func_76128_c(x);
        int blockY = MathHelper.func_76128_c(y);
        int blockZ = MathHelper.func_76128_c(z);
        return isWaterSurface(world, new BlockPos(blockX, blockY - 1, blockZ))
                || isWaterSurface(world, new BlockPos(blockX, blockY, blockZ));
    }

    /**
     * Samples only at 20%, 40%, 60% and 80% of the straight line; the start and end are covered by
     * the caller's other checks, and water narrower than the sample spacing (8 blocks on a
     * 40-block route) can fall between samples.
     */
    private static boolean hasWaterSurfaceToward(LivingEntity living, double targetX,
                                                 double targetY, double targetZ) {
        for (int sample = 1; sample <= 4; sample++) {
            double progress = sample / 5.0D;
            double x = living.func_226277_ct_() + (targetX - living.func_226277_ct_()) * progress;
            double y = living.func_226278_cu_() + (targetY - living.func_226278_cu_()) * progress;
            double z = living.func_226281_cx_() + (targetZ - living.func_226281_cx_()) * progress;
            if (isWaterSurfaceNearPosition(living.field_70170_p, x, y, z)) return true;
        }
        return false;
    }

    /**
     * Uses the player rules alone, so summon support does not count here; it asks whether the cell
     * directly above groundPos is a surface.
     */
    public static boolean hasVirtualWaterSurfaceAbove(PlayerEntity player, BlockPos groundPos) {
        if (!canUseChakraWaterWalk(player) || groundPos == null) return false;
        return isWaterSurface(player.field_70170_p, groundPos.func_177984_a());
    }

    /**
     * Non-pilots get null, which callers take as no caching; pilots get an entry created on first
     * use.
     */
    private static PilotSurfaceCache pilotSurfaceCache(Entity entity) {
        if (!(entity instanceof SusanooPilotEntity)) return null;
        synchronized (PILOT_SURFACE_CACHE) {
            return PILOT_SURFACE_CACHE.computeIfAbsent(entity, ignored -> new PilotSurfaceCache());
        }
    }

    private static void forgetPilotSurfaceCache(Entity entity) {
        if (!(entity instanceof SusanooPilotEntity)) return;
        synchronized (PILOT_SURFACE_CACHE) {
            PILOT_SURFACE_CACHE.remove(entity);
        }
    }

    /**
     * Long.MIN_VALUE marks a slot never filled, and a clock earlier than the stored tick misses; a
     * value stored at tick 100 is reused through tick 104.
     */
    private static boolean cacheTickMatches(long cachedTick, long now) {
        return cachedTick != Long.MIN_VALUE && now >= cachedTick
                && now - cachedTick <= PILOT_SURFACE_CACHE_TICKS;
    }

    /**
     * Holds two independent slots, one for the support answer and one for the collision list, each
     * keeping only its latest result; a hit needs the same world instance, a tick within the
     * window, identical integer bounds and bit-identical doubles.
     */
    private static final class PilotSurfaceCache {
        private World supportWorld;
        private long supportTick = Long.MIN_VALUE;
        private int supportMinX;
        private int supportMaxX;
        private int supportY;
        private int supportMinZ;
        private int supportMaxZ;
        /**
         * Comparing doubleToLongBits makes the feet height match only when it is exactly the same
         * double.
         */
        private long supportFeetYBits;
        private boolean supportValue;

        private World collisionWorld;
        private long collisionTick = Long.MIN_VALUE;
        private int collisionMinX;
        private int collisionMaxX;
        private int collisionMinY;
        private int collisionMaxY;
        private int collisionMinZ;
        private int collisionMaxZ;
        private long collisionFeetYBits;
        private long collisionQueryMinYBits;
        private long collisionQueryMaxYBits;
        private List<VoxelShape> collisionShapes;

        /**
         * Returns null on a miss so callers can tell "not cached" from a cached false.
         */
        private synchronized Boolean supported(World world, long now, int minX, int maxX, int y, int minZ,
                                  int maxZ, double feetY) {
            return supportWorld == world && cacheTickMatches(supportTick, now)
                    && supportMinX == minX && supportMaxX == maxX && supportY == y
                    && supportMinZ == minZ && supportMaxZ == maxZ
                    && supportFeetYBits == Double.doubleToLongBits(feetY)
                    ? supportValue : null;
        }

        /**
         * Overwrites the previous support entry entirely.
         */
        private synchronized void rememberSupported(World world, long now, int minX, int maxX, int y,
                                       int minZ, int maxZ, double feetY, boolean supported) {
            supportWorld = world;
            supportTick = now;
            supportMinX = minX;
            supportMaxX = maxX;
            supportY = y;
            supportMinZ = minZ;
            supportMaxZ = maxZ;
            supportFeetYBits = Double.doubleToLongBits(feetY);
            supportValue = supported;
        }

        /**
         * Also keys on the query box's bottom and top, since those decide which slabs
         * addShapeIfWaterSurface keeps.
         */
        private synchronized List<VoxelShape> collisionShapes(World world, long now, int minX, int maxX, int minY,
                                                 int maxY, int minZ, int maxZ, double feetY,
                                                 double queryMinY, double queryMaxY) {
            return collisionWorld == world && cacheTickMatches(collisionTick, now)
                    && collisionMinX == minX && collisionMaxX == maxX
                    && collisionMinY == minY && collisionMaxY == maxY
                    && collisionMinZ == minZ && collisionMaxZ == maxZ
                    && collisionFeetYBits == Double.doubleToLongBits(feetY)
                    && collisionQueryMinYBits == Double.doubleToLongBits(queryMinY)
                    && collisionQueryMaxYBits == Double.doubleToLongBits(queryMaxY)
                    ? collisionShapes : null;
        }

        /**
         * Stores the list as given, so callers pass it already wrapped as unmodifiable.
         */
        private synchronized void rememberCollisionShapes(World world, long now, int minX, int maxX, int minY,
                                             int maxY, int minZ, int maxZ, double feetY,
                                             double queryMinY, double queryMaxY,
                                             List<VoxelShape> shapes) {
            collisionWorld = world;
            collisionTick = now;
            collisionMinX = minX;
            collisionMaxX = maxX;
            collisionMinY = minY;
            collisionMaxY = maxY;
            collisionMinZ = minZ;
            collisionMaxZ = maxZ;
            collisionFeetYBits = Double.doubleToLongBits(feetY);
            collisionQueryMinYBits = Double.doubleToLongBits(queryMinY);
            collisionQueryMaxYBits = Double.doubleToLongBits(queryMaxY);
            collisionShapes = shapes;
        }
    }
}
