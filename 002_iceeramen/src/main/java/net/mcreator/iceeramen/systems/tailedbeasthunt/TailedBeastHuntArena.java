/*
 * Keeps players, their owned entities, damage and block changes in line with the circular arenas
 * of active tailed beast hunts that are in the ASSEMBLY or COMBAT phase. Placement helpers pick a
 * random overworld centre away from other arenas and find standable surface spots, and the
 * ejection and home-warp paths reuse them. Forge handlers at highest priority and the movement
 * hooks all find the arena under a position through one shared lookup. They then check membership
 * sets on the hunt: target, attackers, entered and eliminated. A per-tick player check ejects
 * intruders, pulls locked participants back to their last recorded inside position and draws part
 * of the border. Teleports made by that check set a thread-local flag so the movement and teleport
 * gates let them through.
 */
package net.mcreator.iceeramen.systems.tailedbeasthunt;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.mcreator.iceeramen.systems.integration.VillageWarpRegistry;
import net.mcreator.iceeramen.systems.party.ShinobiPartyRelations;
import net.mcreator.iceeramen.systems.party.VillagePvpProtectionService;
import net.mcreator.iceeramen.systems.progression.ShinobiDamageFeedbackAttribution;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionTypes;
import net.minecraft.block.BlockState;
import net.minecraft.block.Blocks;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.particles.RedstoneParticleData;
import net.minecraft.util.DamageSource;
import net.minecraft.util.RegistryKey;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.EntityRayTraceResult;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.registry.Registry;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.IWorld;
import net.minecraft.world.World;
import net.minecraft.world.gen.Heightmap;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinWorldEvent;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.FillBucketEvent;
import net.minecraftforge.event.world.BlockEvent;
import net.minecraftforge.event.world.ExplosionEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.server.FMLServerStoppedEvent;

/** Arena placement plus the movement, combat and block-edit rules enforced inside hunt arenas. */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class TailedBeastHuntArena {

    /**
     * Last in-arena position per player, tagged with the hunt id and world, which restore uses to
     * pull a locked participant back. recordEntry writes it, the tick handler drops it when no
     * hunts are active, and server stop clears it.
     */
    private static final Map<UUID, Position> LAST_INSIDE = new HashMap<UUID, Position>();
    /**
     * Mostly red dust particle used to draw the border wall.
     */
    private static final RedstoneParticleData BORDER = new RedstoneParticleData(1.0F, 0.12F, 0.08F, 1.0F);
    /**
     * Set only while correct is teleporting a player. isTeleportAllowed, restrictMovement,
     * isPositionAllowed and onDimension all let movement through while it is TRUE, so the
     * corrective teleport is not blocked by these same rules.
     */
    private static final ThreadLocal<Boolean> CORRECTING = new ThreadLocal<Boolean>();

    private TailedBeastHuntArena() {
    }

    /**
     * Returns a random standable centre in the overworld, or null when the world is not the
     * overworld, the usable box is empty, or every attempt fails. The box is the configured search
     * square around world spawn, intersected with the area settings and shrunk by radius on each
     * side so the whole circle fits. Example: spawn x 0, search radius 2000, settings minX -1000
     * and radius 100 give minX = max(-1000, -2000) + 100 = -900.
     */
    public static BlockPos findArenaCenter(ServerWorld world, int radius, Random random) {
        if (world == null || random == null || !World.field_234918_g_.equals(world.func_234923_W_())) {
            return null;
        }
        TailedBeastHuntArenaAreas.Settings sea = TailedBeastHuntArenaAreas.settings();
        BlockPos spawn = world.func_241135_u_();
        int bound = TailedBeastHuntConfig.arenaSearchRadius();
        int minX = Math.max(sea.minX, spawn.func_177958_n() - bound) + radius;
        int maxX = Math.min(sea.maxX, spawn.func_177958_n() + bound) - radius;
        int minZ = Math.max(sea.minZ, spawn.func_177952_p() - bound) + radius;
        int maxZ = Math.min(sea.maxZ, spawn.func_177952_p() + bound) - radius;
        int widthX = maxX - minX;
        int widthZ = maxZ - minZ;
        // nextInt needs a positive bound, so a box narrower than one block returns null. The upper
        // edge itself is never drawn, because nextInt excludes widthX.
        if (widthX < 1 || widthZ < 1) {
            return null;
        }
        int unloaded = 0;
        for (int attempt = 0; attempt < TailedBeastHuntConfig.arenaSearchAttempts(); attempt++) {
            int x = minX + random.nextInt(widthX);
            int z = minZ + random.nextInt(widthZ);
            // Candidates outside the allowed areas, or touching another active arena in the same
            // dimension, are dropped before any chunk work.
            if (!TailedBeastHuntArenaAreas.allowed(world, x, z, radius) || overlaps(world, x, z, radius)) {
                continue;
            }
            // safeSurface loads the chunk when it is not loaded, so unloaded candidates are
            // capped. The post-increment lets the first eight through (counter 0 to 7) and skips
            // every later unloaded one; loaded candidates are never limited.
            boolean loaded = world.func_175667_e(new BlockPos(x, 0, z));
            if (!loaded && unloaded++ >= 8) {
                continue;
            }
            BlockPos safe = safeSurface(world, x, z);
            if (safe != null) {
                return safe;
            }
        }
        return null;
    }

    /**
     * True when a circle of this radius at the block centre would meet the circle of any active
     * hunt with a live arena in the same dimension. Hunts with no centre, no radius or no arena
     * phase are ignored.
     */
    private static boolean overlaps(ServerWorld world, int x, int z, int radius) {
        for (TailedBeastHuntSavedData.Hunt other : TailedBeastHuntService.active(world.func_73046_m())) {
            if (hasArena(other) && dimension(world).equals(other.dimension)
                    && TailedBeastHuntArenaGeometry.circlesOverlap(x + 0.5D, z + 0.5D, radius,
                    other.center.func_177958_n() + 0.5, other.center.func_177952_p() + 0.5, other.radius)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tries up to 48 random points within radius minus two of the named village's warp, skipping
     * any point inside an active arena. Returns the first standable surface block, or null.
     */
    public static BlockPos safeNearVillage(ServerPlayerEntity player, String villageId, int radius) {
        ServerWorld world = VillageWarpRegistry.getOverworld(player);
        VillageWarpRegistry.VillageWarp warp = VillageWarpRegistry.get(villageId);
        if (player == null || world == null || warp == null || radius < 1) {
            return null;
        }
        for (int attempt = 0; attempt < 48; attempt++) {
            double angle = player.func_70681_au().nextDouble() * Math.PI * 2.0D;
            // Taking the square root of the uniform draw spreads points evenly over the disc
            // instead of bunching them at the centre. The scale is at least one, so radius 2 still
            // allows distances up to 1 block.
            double distance = Math.sqrt(player.func_70681_au().nextDouble()) * Math.max(1, radius - 2);
            int x = MathHelper.func_76128_c(warp.x + Math.cos(angle) * distance);
            int z = MathHelper.func_76128_c(warp.z + Math.sin(angle) * distance);
            if (at(world, x + 0.5D, z + 0.5D) != null) {
                continue;
            }
            BlockPos safe = safeSurface(world, x, z);
            if (safe != null) {
                return safe;
            }
        }
        return null;
    }

    /**
     * Sends a player who is not locked into a hunt to a safe spot near their current village in
     * the overworld. Returns true only when the player ends up in that world within two blocks of
     * the destination (squared distance under 4), so a refused or redirected teleport reports
     * failure.
     */
    public static boolean teleportAfkHome(ServerPlayerEntity player, int radius) {
        if (player == null || isLocked(player)) {
            return false;
        }
        VillageMissionTypes.VillageId village = VillagePvpProtectionService.currentVillage(player);
        if (village == null) {
            return false;
        }
        BlockPos destination = safeNearVillage(player, village.displayName(), radius);
        ServerWorld world = VillageWarpRegistry.getOverworld(player);
        if (destination == null || world == null) {
            return false;
        }
        player.func_200619_a(world, destination.func_177958_n() + 0.5D, destination.func_177956_o(),
                destination.func_177952_p() + 0.5D, player.field_70177_z, player.field_70125_A);
        return player.field_70170_p == world && player.func_213303_ch()
                .func_72436_e(new Vector3d(destination.func_177958_n() + 0.5D, destination.func_177956_o(),
                        destination.func_177952_p() + 0.5D)) < 4.0D;
    }

    /**
     * Returns the surface block at x, z where a player can stand, or null. The column must lie
     * inside the world border, with the heightmap top above y 0 and two blocks of headroom under
     * build height. The block below must block movement, hold no fluid and not be one of four
     * excluded block types. The feet and head blocks must be fluid-free with empty collision
     * shapes.
     */
    private static BlockPos safeSurface(ServerWorld world, int x, int z) {
        BlockPos horizontal = new BlockPos(x, 0, z);
        if (!world.func_175723_af().func_177746_a(horizontal)) {
            return null;
        }
        // Loads the chunk so the heightmap read below reflects real terrain.
        if (!world.func_175667_e(horizontal)) {
            world.func_212866_a_(x >> 4, z >> 4);
        }
        int y = world.func_201676_a(Heightmap.Type.MOTION_BLOCKING_NO_LEAVES, x, z);
        BlockPos position = new BlockPos(x, y, z);
        if (y <= 0 || y + 2 >= world.func_217301_I()) {
            return null;
        }
        BlockState support = world.func_180495_p(position.func_177977_b());
        if (!support.func_185904_a().func_76230_c()
                || !support.func_204520_s().func_206888_e()
                || support.func_177230_c() == Blocks.field_196814_hQ
                || support.func_177230_c() == Blocks.field_150434_aF
                || support.func_177230_c() == Blocks.field_222433_lV
                || support.func_177230_c() == Blocks.field_235367_mf_) {
            return null;
        }
        if (!world.func_204610_c(position).func_206888_e() || !world.func_204610_c(position.func_177984_a()).func_206888_e()) {
            return null;
        }
        if (!world.func_180495_p(position).func_196952_d(world, position).func_197766_b()
                || !world.func_180495_p(position.func_177984_a()).func_196952_d(world, position.func_177984_a()).func_197766_b()) {
            return null;
        }
        // Last check: a player-sized box, 0.6 wide and 1.9 tall and centred in the block, must
        // collide with nothing.
        AxisAlignedBB player = new AxisAlignedBB(x + 0.2D, y, z + 0.2D, x + 0.8D, y + 1.9D, z + 0.8D);
        return world.func_226665_a__(null, player) ? position : null;
    }

    /**
     * A player is locked while they are the target of, or have entered, the arena of any active
     * hunt, unless they are an observer or eliminated in it. Locked players cannot change
     * dimension and are not sent home by teleportAfkHome.
     */
    public static boolean isLocked(ServerPlayerEntity player) {
        if (player == null || player.func_184102_h() == null) {
            return false;
        }
        UUID id = player.func_110124_au();
        for (TailedBeastHuntSavedData.Hunt hunt : TailedBeastHuntService.active(player.func_184102_h())) {
            if (!hasArena(hunt) || observer(hunt, player) || hunt.eliminated.contains(id)) {
                continue;
            }
            if (hunt.target.equals(id) || hunt.entered.contains(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gate for a teleport or move to x, z in destination; y is not used. Dead players, players
     * without a server and corrective moves pass. For each arena, the move fails if it lands
     * inside an arena the player may not enter, or if it would leave a non-eliminated target or
     * entrant outside. A null destination counts as outside.
     */
    public static boolean isTeleportAllowed(ServerPlayerEntity player, ServerWorld destination,
                                            double x, double y, double z) {
        if (player == null || player.func_184102_h() == null || Boolean.TRUE.equals(CORRECTING.get())
                || !player.func_70089_S()) {
            return true;
        }
        for (TailedBeastHuntSavedData.Hunt hunt : TailedBeastHuntService.active(player.func_184102_h())) {
            if (!hasArena(hunt) || observer(hunt, player)) {
                continue;
            }
            boolean inside = destination != null && hunt.dimension.equals(dimension(destination))
                    && inside(hunt, x, z);
            UUID id = player.func_110124_au();
            if (inside && !canEnter(hunt, player)) {
                return false;
            }
            if (!hunt.eliminated.contains(id) && (hunt.entered.contains(id) || hunt.target.equals(id))
                    && !inside) {
                return false;
            }
        }
        return true;
    }

    /**
     * Adjusts one step of an entity's movement against every active arena in its world. A player
     * is first checked with isTeleportAllowed at the predicted position and stopped completely if
     * refused. Then, for each arena whose boundary the step crosses, the code acts by entity type.
     * An entity that resolves to a responsible player is removed and stopped. Unowned non-players
     * carry on. A player whose start and end both lie outside is stopped, so a fast step cannot
     * cut across the circle.
     */
    public static Vector3d restrictMovement(Entity entity, Vector3d movement) {
        if (!(entity.field_70170_p instanceof ServerWorld) || movement == null) {
            return movement;
        }
        ServerWorld world = (ServerWorld) entity.field_70170_p;
        // Early exit: with no active hunts, no rule below can apply.
        if (TailedBeastHuntService.active(world.func_73046_m()).isEmpty()) {
            return movement;
        }
        double predictedX = entity.func_226277_ct_() + movement.field_72450_a;
        double predictedZ = entity.func_226281_cx_() + movement.field_72449_c;
        if (entity instanceof ServerPlayerEntity) {
            ServerPlayerEntity player = (ServerPlayerEntity) entity;
            if (!player.func_70089_S() || Boolean.TRUE.equals(CORRECTING.get())) {
                return movement;
            }
            if (!isTeleportAllowed(player, world, predictedX, entity.func_226278_cu_() + movement.field_72448_b,
                    predictedZ)) {
                return Vector3d.field_186680_a;
            }
        }
        for (TailedBeastHuntSavedData.Hunt hunt : TailedBeastHuntService.active(world.func_73046_m())) {
            // Observers are skipped per hunt, so an operator who is not taking part moves through
            // the border freely.
            if (!hasArena(hunt) || !dimension(world).equals(hunt.dimension)
                    || (entity instanceof ServerPlayerEntity && observer(hunt, (ServerPlayerEntity) entity))) {
                continue;
            }
            if (!TailedBeastHuntArenaGeometry.segmentCrossesBoundary(
                    entity.func_226277_ct_(), entity.func_226281_cx_(), predictedX, predictedZ,
                    hunt.center.func_177958_n() + 0.5D, hunt.center.func_177952_p() + 0.5D, hunt.radius)) {
                continue;
            }
            if (!(entity instanceof ServerPlayerEntity)) {
                UUID owner = ShinobiPartyRelations.resolveResponsiblePlayerId(entity, world);
                if (owner != null) {
                    entity.func_70106_y();
                    return Vector3d.field_186680_a;
                }
                continue;
            }
            // Only players who already passed isTeleportAllowed reach this point, so a crossing
            // with one endpoint inside is a permitted entry or exit.
            if (!inside(hunt, entity.func_226277_ct_(), entity.func_226281_cx_()) && !inside(hunt, predictedX, predictedZ)) {
                return Vector3d.field_186680_a;
            }
        }
        return movement;
    }

    /**
     * Gate for direct position sets. Entities on their first tick (ticks existed zero or less) are
     * always allowed, so new entities can be placed anywhere. Players defer to isTeleportAllowed.
     * Any other entity is removed and refused when the jump crosses an arena boundary and the
     * entity resolves to a responsible player.
     */
    public static boolean isPositionAllowed(Entity entity, double x, double y, double z) {
        if (!(entity.field_70170_p instanceof ServerWorld) || entity.field_70173_aa <= 0
                || Boolean.TRUE.equals(CORRECTING.get())) {
            return true;
        }
        ServerWorld world = (ServerWorld) entity.field_70170_p;
        if (entity instanceof ServerPlayerEntity) {
            return isTeleportAllowed((ServerPlayerEntity) entity, world, x, y, z);
        }
        for (TailedBeastHuntSavedData.Hunt hunt : TailedBeastHuntService.active(world.func_73046_m())) {
            if (!hasArena(hunt) || !dimension(world).equals(hunt.dimension)) {
                continue;
            }
            if (TailedBeastHuntArenaGeometry.segmentCrossesBoundary(entity.func_226277_ct_(),
                    entity.func_226281_cx_(), x, z, hunt.center.func_177958_n() + 0.5D,
                    hunt.center.func_177952_p() + 0.5D, hunt.radius)
                    && ShinobiPartyRelations.resolveResponsiblePlayerId(entity, world) != null) {
                entity.func_70106_y();
                return false;
            }
        }
        return true;
    }

    /**
     * Marks a living player who stands inside an arena they may enter as an entrant, which makes
     * them admitted for combat and locked. Saved data is persisted only when add reports a new
     * member, so repeated ticks do not write again. The last inside position is refreshed on every
     * call.
     */
    public static void recordEntry(ServerPlayerEntity player) {
        if (player == null || !(player.field_70170_p instanceof ServerWorld) || !player.func_70089_S()
                || player.func_184102_h() == null) {
            return;
        }
        TailedBeastHuntSavedData.Hunt hunt = at((ServerWorld) player.field_70170_p,
                player.func_226277_ct_(), player.func_226281_cx_());
        if (hunt == null || observer(hunt, player) || !canEnter(hunt, player)) {
            return;
        }
        if (hunt.entered.add(player.func_110124_au())) {
            TailedBeastHuntSavedData.get(player.func_184102_h()).persist(player.func_184102_h());
        }
        LAST_INSIDE.put(player.func_110124_au(), new Position(hunt.id, (ServerWorld) player.field_70170_p,
                player.func_213303_ch()));
    }

    /**
     * Jutsu is blocked for everyone inside an arena that is assembling. During combat it is
     * blocked only for players who may not enter that arena.
     */
    public static boolean isJutsuBlocked(ServerPlayerEntity player) {
        if (player == null || !(player.field_70170_p instanceof ServerWorld)) {
            return false;
        }
        TailedBeastHuntSavedData.Hunt hunt = at((ServerWorld) player.field_70170_p,
                player.func_226277_ct_(), player.func_226281_cx_());
        return hunt != null && ("ASSEMBLY".equals(hunt.phase) || !canEnter(hunt, player));
    }

    /** 1 = allowed, 0 = cancelled, -1 = this arena layer has no authority. */
    public static int combatDecision(Entity source, Entity target) {
        // This layer only decides when the source or the target stands in an arena. Damage with no
        // source inside a combat arena is left to other layers. Any other mix is cancelled: one
        // side outside, two different arenas, or a phase other than combat.
        if (target == null || !(target.field_70170_p instanceof ServerWorld)) {
            return -1;
        }
        ServerWorld world = (ServerWorld) target.field_70170_p;
        TailedBeastHuntSavedData.Hunt targetArea = at(world, target.func_226277_ct_(), target.func_226281_cx_());
        TailedBeastHuntSavedData.Hunt sourceArea = (source != null && source.field_70170_p instanceof ServerWorld)
                ? at((ServerWorld) source.field_70170_p, source.func_226277_ct_(), source.func_226281_cx_()) : null;
        if (targetArea == null && sourceArea == null) {
            return -1;
        }
        if (source == null && targetArea != null && "COMBAT".equals(targetArea.phase)) {
            return -1;
        }
        // Hits across the border, or between two different arenas, are cancelled.
        if (targetArea == null || sourceArea == null || targetArea != sourceArea) {
            return 0;
        }
        if (!"COMBAT".equals(targetArea.phase)) {
            return 0;
        }
        // Both sides are reduced to responsible player ids, so summons and projectiles count as
        // their owners, and both ids must be admitted.
        UUID attacker = source == null ? null : ShinobiPartyRelations.resolveResponsiblePlayerId(source, world);
        UUID victim = ShinobiPartyRelations.resolveResponsiblePlayerId(target, world);
        if (attacker == null || victim == null || !admitted(targetArea, attacker) || !admitted(targetArea, victim)) {
            return 0;
        }
        // Owning players who are online must also stand inside this same arena in this world. An
        // owner who is not online skips this check.
        ServerPlayerEntity attackerPlayer = world.func_73046_m().func_184103_al().func_177451_a(attacker);
        ServerPlayerEntity victimPlayer = world.func_73046_m().func_184103_al().func_177451_a(victim);
        if (attackerPlayer != null && (!world.equals(attackerPlayer.field_70170_p)
                || !inside(targetArea, attackerPlayer.func_226277_ct_(), attackerPlayer.func_226281_cx_()))) {
            return 0;
        }
        if (victimPlayer != null && (!world.equals(victimPlayer.field_70170_p)
                || !inside(targetArea, victimPlayer.func_226277_ct_(), victimPlayer.func_226281_cx_()))) {
            return 0;
        }
        // Only hits between opposite sides pass. An attacker hitting the target or a defender
        // gives true != false and returns 1. Two attackers, or two defenders, give equal flags and
        // 0, so there is no friendly fire.
        if (targetArea.attackers.contains(attacker) != targetArea.attackers.contains(victim)) {
            return 1;
        }
        return 0;
    }

    /**
     * Combines the arena decisions for the immediate entity and the true source of a damage
     * source. An assembling arena refuses all damage to its occupants. A 0 from either check
     * cancels; otherwise the highest non-negative result wins, so immediate -1 and owner 1 gives
     * 1. Only when both are -1 does it ask the attribution service for the current responsible
     * source.
     */
    public static int combatDecision(DamageSource cause, LivingEntity target) {
        if (cause == null || target == null || !(target.field_70170_p instanceof ServerWorld)) {
            return -1;
        }
        TailedBeastHuntSavedData.Hunt targetArea = at((ServerWorld) target.field_70170_p,
                target.func_226277_ct_(), target.func_226281_cx_());
        if (targetArea != null && "ASSEMBLY".equals(targetArea.phase)) {
            return 0;
        }
        Entity immediate = cause.func_76364_f();
        int attackDecision = combatDecision(immediate, target);
        if (attackDecision == 0) {
            return 0;
        }
        int ownerDecision = combatDecision(cause.func_76346_g(), target);
        if (ownerDecision == 0) {
            return 0;
        }
        if (attackDecision >= 0 || ownerDecision >= 0) {
            return Math.max(attackDecision, ownerDecision);
        }
        // Neither the direct nor the owning entity decided; fall back to the currently responsible source.
        return combatDecision(ShinobiDamageFeedbackAttribution.getCurrentResponsibleSource(), target);
    }

    /**
     * Admitted means not eliminated and either the hunt target or a recorded entrant. Attackers
     * become entrants only through recordEntry.
     */
    private static boolean admitted(TailedBeastHuntSavedData.Hunt hunt, UUID player) {
        return player != null && !hunt.eliminated.contains(player)
                && (hunt.target.equals(player) || hunt.entered.contains(player));
    }

    /**
     * Observers may always be inside; eliminated players never; the target and attackers always.
     * Anyone else may enter only when their current village's display name equals the hunt's
     * defending village.
     */
    private static boolean canEnter(TailedBeastHuntSavedData.Hunt hunt, ServerPlayerEntity player) {
        if (observer(hunt, player)) {
            return true;
        }
        UUID id = player.func_110124_au();
        if (hunt.eliminated.contains(id)) {
            return false;
        }
        if (hunt.target.equals(id) || hunt.attackers.contains(id)) {
            return true;
        }
        VillageMissionTypes.VillageId village = VillagePvpProtectionService.currentVillage(player);
        return village != null && village.displayName().equals(hunt.defendingVillage);
    }

    /**
     * An observer has permission level 2 or higher and is neither the target nor an attacker. An
     * operator who takes part is treated as a normal participant.
     */
    private static boolean observer(TailedBeastHuntSavedData.Hunt hunt, ServerPlayerEntity player) {
        UUID id = player.func_110124_au();
        return player.func_211513_k(2) && !hunt.target.equals(id) && !hunt.attackers.contains(id);
    }

    /**
     * Returns the first active arena hunt in this world's dimension that contains x, z, in the
     * service's iteration order.
     */
    private static TailedBeastHuntSavedData.Hunt at(ServerWorld world, double x, double z) {
        if (world == null) {
            return null;
        }
        for (TailedBeastHuntSavedData.Hunt hunt : TailedBeastHuntService.active(world.func_73046_m())) {
            if (hasArena(hunt) && hunt.dimension.equals(dimension(world)) && inside(hunt, x, z)) {
                return hunt;
            }
        }
        return null;
    }

    /**
     * Distance is measured from the middle of the centre block, hence the 0.5 offsets. y is
     * ignored, so each arena is a vertical cylinder.
     */
    private static boolean inside(TailedBeastHuntSavedData.Hunt hunt, double x, double z) {
        return TailedBeastHuntArenaGeometry.inside(x, z, hunt.center.func_177958_n() + 0.5D,
                hunt.center.func_177952_p() + 0.5D, hunt.radius);
    }

    /**
     * Only hunts with a centre, a positive radius and a phase of ASSEMBLY or COMBAT have a live
     * arena. In any other phase, no rule in this class applies to that hunt.
     */
    private static boolean hasArena(TailedBeastHuntSavedData.Hunt hunt) {
        return hunt != null && hunt.center != null && hunt.radius > 0
                && ("ASSEMBLY".equals(hunt.phase) || "COMBAT".equals(hunt.phase));
    }

    /**
     * Dimension key as a resource location string, the form compared against hunt.dimension.
     */
    private static String dimension(ServerWorld world) {
        return world.func_234923_W_().func_240901_a_().toString();
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onAttack(LivingAttackEvent event) {
        // A 0 cancels the attack; 1 and -1 let it through so other layers can still decide.
        if (combatDecision(event.getSource(), event.getEntityLiving()) == 0) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onHurt(LivingHurtEvent event) {
        // Besides cancelling, the amount is set to zero, so a listener that still receives
        // cancelled events sees no damage.
        if (combatDecision(event.getSource(), event.getEntityLiving()) == 0) {
            event.setAmount(0.0F);
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onProjectile(ProjectileImpactEvent event) {
        // Only entity hits are judged, with the projectile itself as the source. A refused hit
        // also removes the projectile so it cannot strike again.
        if (event.getRayTraceResult() instanceof EntityRayTraceResult
                && combatDecision(event.getEntity(), ((EntityRayTraceResult) event.getRayTraceResult()).func_216348_a()) == 0) {
            event.setCanceled(true);
            event.getEntity().func_70106_y();
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onOwnedActorJoin(EntityJoinWorldEvent event) {
        // Cancels the spawn of an owned non-player entity inside an arena unless its owner is
        // admitted, online, in the same world and standing inside that arena. Unowned entities
        // spawn normally.
        Entity entity = event.getEntity();
        if (!(event.getWorld() instanceof ServerWorld) || entity instanceof ServerPlayerEntity) {
            return;
        }
        ServerWorld world = (ServerWorld) event.getWorld();
        TailedBeastHuntSavedData.Hunt area = at(world, entity.func_226277_ct_(), entity.func_226281_cx_());
        if (area == null) {
            return;
        }
        UUID owner = ShinobiPartyRelations.resolveResponsiblePlayerId(entity, world);
        if (owner == null) {
            return;
        }
        ServerPlayerEntity ownerPlayer = world.func_73046_m().func_184103_al().func_177451_a(owner);
        if (!admitted(area, owner) || ownerPlayer == null || ownerPlayer.field_70170_p != world
                || !inside(area, ownerPlayer.func_226277_ct_(), ownerPlayer.func_226281_cx_())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onDimension(EntityTravelToDimensionEvent event) {
        // Locked players cannot change dimension, except during a corrective teleport.
        if (event.getEntity() instanceof ServerPlayerEntity && !Boolean.TRUE.equals(CORRECTING.get())
                && isLocked((ServerPlayerEntity) event.getEntity())) {
            event.setCanceled(true);
        }
    }

    /**
     * An edit is denied when the block lies in an arena. It is also denied when the block is
     * outside but the actor stands in an arena in the same world, so editing across the border is
     * refused both ways. Observers are exempt. With a null actor, edits are denied only for blocks
     * inside an arena.
     */
    public static boolean isBlockEditDenied(Entity actor, IWorld rawWorld, BlockPos pos) {
        if (!(rawWorld instanceof ServerWorld) || pos == null) {
            return false;
        }
        ServerWorld world = (ServerWorld) rawWorld;
        TailedBeastHuntSavedData.Hunt area = at(world, pos.func_177958_n() + 0.5D, pos.func_177952_p() + 0.5D);
        if (area == null && actor != null && actor.field_70170_p == world) {
            area = at(world, actor.func_226277_ct_(), actor.func_226281_cx_());
        }
        return area != null && !(actor instanceof ServerPlayerEntity && observer(area, (ServerPlayerEntity) actor));
    }

    private static void denyBlockEdit(Entity actor) {
        // Only players receive the notice, shown above the hotbar because of the true flag.
        if (actor instanceof ServerPlayerEntity) {
            ((ServerPlayerEntity) actor).func_146105_b(new StringTextComponent(
                    "Blocks cannot be broken or placed in a tailed beast hunt arena."), true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onBreak(BlockEvent.BreakEvent event) {
        if (isBlockEditDenied(event.getPlayer(), event.getWorld(), event.getPos())) {
            event.setCanceled(true);
            denyBlockEdit(event.getPlayer());
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        if (isBlockEditDenied(event.getEntity(), event.getWorld(), event.getPos())) {
            event.setCanceled(true);
            denyBlockEdit(event.getEntity());
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onBucket(FillBucketEvent event) {
        RayTraceResult target = event.getTarget();
        // When the bucket is not aimed at a block, the player's own block position is checked
        // instead.
        BlockPos pos = target instanceof BlockRayTraceResult
                && target.func_216346_c() == RayTraceResult.Type.BLOCK
                ? ((BlockRayTraceResult) target).func_216350_a() : event.getPlayer().func_233580_cy_();
        if (isBlockEditDenied(event.getPlayer(), event.getWorld(), pos)) {
            event.setCanceled(true);
            denyBlockEdit(event.getPlayer());
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onExplosion(ExplosionEvent.Detonate event) {
        // An entity is dropped from the blast when this layer cancels the exploder's hit on it.
        // With no exploder, the placer is used instead. If the exploder stands in an arena, every
        // block is kept intact; otherwise only blocks inside an arena are kept.
        if (!(event.getWorld() instanceof ServerWorld)) {
            return;
        }
        ServerWorld world = (ServerWorld) event.getWorld();
        Entity exploder = event.getExplosion().getExploder();
        if (exploder == null) {
            exploder = event.getExplosion().func_94613_c();
        }
        Iterator<Entity> entities = event.getAffectedEntities().iterator();
        while (entities.hasNext()) {
            if (combatDecision(exploder, entities.next()) == 0) {
                entities.remove();
            }
        }
        TailedBeastHuntSavedData.Hunt area = exploder == null ? null
                : at(world, exploder.func_226277_ct_(), exploder.func_226281_cx_());
        event.getAffectedBlocks().removeIf(pos -> area != null
                || at(world, pos.func_177958_n() + 0.5D, pos.func_177952_p() + 0.5D) != null);
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Enforcement runs at the end of each server player tick.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayerEntity)) {
            return;
        }
        ServerPlayerEntity player = (ServerPlayerEntity) event.player;
        if (player.func_184102_h() == null || !player.func_70089_S()) {
            return;
        }
        // With no active hunts, no saved position can still be needed.
        if (TailedBeastHuntService.active(player.func_184102_h()).isEmpty()) {
            LAST_INSIDE.remove(player.func_110124_au());
            return;
        }
        for (TailedBeastHuntSavedData.Hunt hunt : TailedBeastHuntService.active(player.func_184102_h())) {
            if (!hasArena(hunt) || observer(hunt, player)) {
                continue;
            }
            boolean sameWorld = hunt.dimension.equals(player.field_70170_p.func_234923_W_().func_240901_a_().toString());
            boolean inside = sameWorld && inside(hunt, player.func_226277_ct_(), player.func_226281_cx_());
            UUID id = player.func_110124_au();
            // Branch order matters. Intruders are pushed out first, locked participants found
            // outside are pulled back, and only a permitted player inside is recorded, which also
            // refreshes the restore position.
            if (inside && !canEnter(hunt, player)) {
                eject(player, hunt);
            } else if (!inside && !hunt.eliminated.contains(id)
                    && (hunt.target.equals(id) || hunt.entered.contains(id))) {
                restore(player, hunt);
            } else if (inside) {
                recordEntry(player);
            }
            // Border particles appear once every 20 ticks for each arena in the player's
            // dimension.
            if (sameWorld && player.field_70173_aa % 20 == 0) {
                showBorder(player, hunt);
            }
        }
    }

    /**
     * Returns the player to the last recorded inside spot when it belongs to this hunt and the
     * same world instance; otherwise to the centre block at its stored height. Nothing happens
     * when the hunt's dimension has no loaded world.
     */
    private static void restore(ServerPlayerEntity player, TailedBeastHuntSavedData.Hunt hunt) {
        Position last = LAST_INSIDE.get(player.func_110124_au());
        ServerWorld world = player.func_184102_h().func_71218_a(RegistryKey.func_240903_a_(Registry.field_239699_ae_,
                new ResourceLocation(hunt.dimension)));
        if (world == null) {
            return;
        }
        Vector3d position = last != null && hunt.id.equals(last.huntId) && last.world == world
                ? last.position
                : new Vector3d(hunt.center.func_177958_n() + 0.5D, hunt.center.func_177956_o(),
                hunt.center.func_177952_p() + 0.5D);
        correct(player, world, position);
    }

    /**
     * Pushes an intruder to a standable spot eight blocks past the edge, trying angles around
     * their bearing from the centre. Attempt 0 gives +0.15 rad, 1 gives -0.15, 2 gives +0.30, and
     * attempt 31 reaches -2.4 rad. If all 32 fail it falls back to the defending village; if that
     * also fails, the player stays where they are.
     */
    private static void eject(ServerPlayerEntity player, TailedBeastHuntSavedData.Hunt hunt) {
        if (!(player.field_70170_p instanceof ServerWorld)) {
            return;
        }
        ServerWorld world = (ServerWorld) player.field_70170_p;
        double angle = Math.atan2(player.func_226281_cx_() - hunt.center.func_177952_p() - 0.5D,
                player.func_226277_ct_() - hunt.center.func_177958_n() - 0.5D);
        for (int attempt = 0; attempt < 32; attempt++) {
            double candidate = angle + ((attempt / 2) + 1) * 0.15D * (attempt % 2 == 0 ? 1 : -1);
            int x = MathHelper.func_76128_c(hunt.center.func_177958_n() + 0.5D + Math.cos(candidate) * (hunt.radius + 8));
            int z = MathHelper.func_76128_c(hunt.center.func_177952_p() + 0.5D + Math.sin(candidate) * (hunt.radius + 8));
            BlockPos target = safeSurface(world, x, z);
            if (target != null) {
                correct(player, world, new Vector3d(x + 0.5D, target.func_177956_o(), z + 0.5D));
                return;
            }
        }
        BlockPos fallback = safeNearVillage(player, hunt.defendingVillage, TailedBeastHuntConfig.afkHomeRadius());
        if (fallback != null) {
            correct(player, VillageWarpRegistry.getOverworld(player),
                    new Vector3d(fallback.func_177958_n() + 0.5D, fallback.func_177956_o(), fallback.func_177952_p() + 0.5D));
        }
    }

    /**
     * Teleports under the CORRECTING flag so the gates above let the move through; finally clears
     * the flag even if the teleport throws. The player dismounts first so they are moved without a
     * vehicle. Clearing motion and fall distance keeps momentum and fall damage from carrying over
     * the jump.
     */
    private static void correct(ServerPlayerEntity player, ServerWorld world, Vector3d position) {
        CORRECTING.set(Boolean.TRUE);
        try {
            player.func_184210_p();
            player.func_200619_a(world, position.field_72450_a, position.field_72448_b, position.field_72449_c,
                    player.field_70177_z, player.field_70125_A);
            player.func_213317_d(Vector3d.field_186680_a);
            player.field_70143_R = 0.0F;
        } finally {
            CORRECTING.remove();
        }
    }

    /**
     * Draws a short arc of the border nearest the player, only when the player is within 80 blocks
     * of the ring. The 21 samples, 0.012 rad apart, span 0.24 rad, about 24 blocks of arc at
     * radius 100. Each sample has 7 layers from 3 below to 15 above the player's feet, so 147
     * particles go to this player alone.
     */
    private static void showBorder(ServerPlayerEntity player, TailedBeastHuntSavedData.Hunt hunt) {
        double distance = Math.hypot(player.func_226277_ct_() - hunt.center.func_177958_n() - 0.5D,
                player.func_226281_cx_() - hunt.center.func_177952_p() - 0.5D);
        if (Math.abs(distance - hunt.radius) > 80.0D || !(player.field_70170_p instanceof ServerWorld)) {
            return;
        }
        double center = Math.atan2(player.func_226281_cx_() - hunt.center.func_177952_p() - 0.5D,
                player.func_226277_ct_() - hunt.center.func_177958_n() - 0.5D);
        ServerWorld world = (ServerWorld) player.field_70170_p;
        for (int index = -10; index <= 10; index++) {
            double angle = center + index * 0.012D;
            double x = hunt.center.func_177958_n() + 0.5D + Math.cos(angle) * hunt.radius;
            double z = hunt.center.func_177952_p() + 0.5D + Math.sin(angle) * hunt.radius;
            for (int y = -3; y <= 15; y += 3) {
                world.func_195600_a(player, BORDER, true, x, player.func_226278_cu_() + y, z,
                        1, 0.0D, 0.0D, 0.0D, 0.0D);
            }
        }
    }

    @SubscribeEvent
    public static void onStopped(FMLServerStoppedEvent event) {
        // Static runtime state is dropped so it does not carry into a later server in the same
        // process.
        LAST_INSIDE.clear();
        CORRECTING.remove();
        TailedBeastHuntArenaAreas.clearRuntime();
    }

    /**
     * Snapshot of an inside position. restore compares its world by identity, so a reloaded world
     * instance makes the snapshot unusable.
     */
    private static final class Position {
        private final UUID huntId;
        private final ServerWorld world;
        private final Vector3d position;

        private Position(UUID huntId, ServerWorld world, Vector3d position) {
            this.huntId = huntId;
            this.world = world;
            this.position = position;
        }
    }
}
