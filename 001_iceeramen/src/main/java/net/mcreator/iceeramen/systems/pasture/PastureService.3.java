/*
 * Finds which pasture a player is aiming at, for normal interaction and for creative removal, and
 * runs the server-side interaction sessions and raid damage for pastures. Both targeting paths
 * scan loaded pasture roots near the player and drop tiles that are uninitialized, quarantined,
 * missing an id or in another world. A candidate must then be hit by a short look ray with nothing
 * in the way, and PastureInteractionTargeting.compare picks among those left. Sessions live in
 * static maps keyed by player UUID. Adding, replacing or removing a session goes through
 * putInteractionSession and removeInteractionSession, which keep HOSTILE_SESSION_INDEX in step
 * with SESSIONS; a mode change to HOSTILE must add its own index entry. Damage passes the village
 * damage policy and the raid engine, then is saved, and destruction is handled last.
 */
package net.mcreator.iceeramen.systems.pasture;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.facilities.MiningFacilityVillageAccess;
import net.mcreator.iceeramen.systems.facilities.VillageFacilityDamagePolicy;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionTypes;
import net.minecraft.block.BlockState;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;

public final class PastureService {
    /**
     * At most one interaction session per player UUID; putting a new one replaces the previous.
     */
    private static final Map<UUID, InteractionSession> SESSIONS = new HashMap<>();
    private static final Map<UUID, ManagementSession> MANAGEMENT_SESSIONS = new HashMap<>();
    /**
     * Last start sequence accepted per player, checked by acceptStartSequence.
     */
    private static final Map<UUID, Integer> LAST_INTERACTION_SEQUENCE = new HashMap<>();
    /**
     * Tick of the last accepted interaction work per player, used by acceptInteractionWork to
     * throttle requests.
     */
    private static final Map<UUID, Long> LAST_INTERACTION_WORK_TICK = new HashMap<>();
    /**
     * Tracks which players hold HOSTILE sessions on each pasture id and must mirror SESSIONS.
     */
    private static final PastureHostileSessionIndex HOSTILE_SESSION_INDEX =
            new PastureHostileSessionIndex();

    /**
     * FRIENDLY is for owners. ADMIN_PENDING is for non-owners who may assign villages, and it
     * carries no village until transitionAdministratorToCapture turns it into HOSTILE. HOSTILE is
     * for players capturing with their own village.
     */
    private enum InteractionMode { FRIENDLY, ADMIN_PENDING, HOSTILE }

    @Nullable
    public static PastureTileEntity resolveInteractionTarget(World world, PlayerEntity player) {
        // Returns null at once when the world or player is null, the player belongs to another
        // world, or either player-state check fails.
        if (world == null || player == null || player.field_70170_p != world || !player.func_70089_S()
                || player.func_175149_v()) {
            return null;
        }
        PastureTileEntity best = null;
        // bestDirect ends up true whenever best is set, because tiles the ray misses are skipped
        // below; it is still passed to compare so both sides are ranked the same way.
        boolean bestDirect = false;
        double bestDistance = Double.POSITIVE_INFINITY;
        Vector3d eye = player.func_174824_e(1.0F);
        // The look ray runs 6 blocks from the eye position taken at partial tick 1.0.
        Vector3d end = eye.func_178787_e(player.func_70040_Z().func_186678_a(6.0));
        for (PastureTileEntity tile : loadedRootsNear(world, player.func_233580_cy_())) {
            // Skips tiles that cannot be used and tiles the player's bounding box may not interact
            // from, before any ray work is done.
            if (!tile.isInitialized() || tile.isQuarantined() || tile.getPastureId() == null
                    || tile.func_145831_w() != world
                    || !PastureFootprint.canInteractFrom(
                            tile.func_174877_v(), tile.getFacing(), player.func_174813_aQ())) {
                continue;
            }
            AxisAlignedBB hotspot = PastureFootprint.interactionBounds(
                    tile.func_174877_v(), tile.getFacing());
            boolean direct = rayIntersects(eye, end, hotspot);
            // Only tiles whose interaction hotspot is hit by the ray and visible from the eye stay
            // in the running, so direct is always true past this point.
            if (!direct || !hasLineOfSight(world, player, tile, eye)) {
                continue;
            }
            // Ranks by the squared distance from the eye to the hotspot box, not to the root
            // block.
            double distance = PastureFootprint.distanceSquaredToBounds(hotspot, eye);
            // The first survivor is taken as best. A later tile replaces it only when compare
            // returns a negative value, and compare also gets both roots and ids so it can order
            // equal distances.
            if (best == null
                    || PastureInteractionTargeting.compare(
                            direct, distance, tile.func_174877_v(), tile.getPastureId(),
                            bestDirect, bestDistance, best.func_174877_v(), best.getPastureId()) < 0) {
                best = tile;
                bestDirect = direct;
                bestDistance = distance;
            }
        }
        return best;
    }

    /** Validates a target by pasture id and root against reach and line of sight. */
    public static boolean isClientInteractionTargetValid(
            World world, PlayerEntity player, UUID pastureId, BlockPos root) {
        // Every guard must pass, including the world check on root, before the tile entity at root
        // is read.
        if (world == null || player == null || pastureId == null || root == null
                || player.field_70170_p != world || !world.func_175667_e(root)
                || !player.func_70089_S() || player.func_175149_v()) return false;
        TileEntity candidate = world.func_175625_s(root);
        if (!(candidate instanceof PastureTileEntity)) return false;
        PastureTileEntity tile = (PastureTileEntity) candidate;
        // The id must match, so a different pasture that now sits at the same root is rejected.
        return tile.isInitialized() && !tile.isQuarantined()
                && pastureId.equals(tile.getPastureId())
                && validateReachAndSight(player, tile);
    }

    public static boolean isClientInteractionTargetValid(
            World world, PlayerEntity player, PastureTileEntity tile) {
        // A null tile or null id gives false. Otherwise the tile is looked up again from the world
        // at its own root, so a stale reference is checked against what the world now holds.
        return tile != null && tile.getPastureId() != null
                && isClientInteractionTargetValid(
                        world, player, tile.getPastureId(), tile.func_174877_v());
    }

    /** Resolves the pasture visually represented by the Creative pick vector. */
    @Nullable
    public static PastureTileEntity resolveCreativeRemovalTarget(
            World world, PlayerEntity player) {
        // Beyond the guards shared with interaction targeting, this path needs one more player
        // check to pass.
        if (world == null || player == null || player.field_70170_p != world
                || !player.func_70089_S() || player.func_175149_v()
                || !player.func_184812_l_()) return null;
        // Only a server world supplies world data; on the client data stays null, which skips the
        // quarantine and index checks below.
        PastureWorldData data = world instanceof ServerWorld
                ? PastureWorldData.get((ServerWorld) world) : null;
        // A quarantined world data set gives no removal target at all.
        if (data != null && data.isQuarantined()) return null;
        PastureTileEntity best = null;
        double bestDistance = Double.POSITIVE_INFINITY;
        Vector3d eye = player.func_174824_e(1.0F);
        for (PastureTileEntity tile : loadedRootsNear(world, player.func_233580_cy_())) {
            // On the server, a tile whose indexed record does not match it is skipped.
            if (!tile.isInitialized() || tile.isQuarantined()
                    || tile.getPastureId() == null
                    || tile.func_145831_w() != world
                    || data != null && !indexMatchesTile(
                            data.get(tile.getPastureId()), tile)) continue;
            Vector3d target = creativeRemovalTargetPoint(world, player, tile, eye);
            if (target == null) continue;
            double distance = eye.func_72436_e(target);
            // Both sides pass true as direct, so the ranking depends only on distance, root and
            // id.
            if (best == null
                    || PastureInteractionTargeting.compare(
                            true, distance, tile.func_174877_v(), tile.getPastureId(),
                            true, bestDistance, best.func_174877_v(),
                            best.getPastureId()) < 0) {
                best = tile;
                bestDistance = distance;
            }
        }
        return best;
    }

    /** Squared distance from the eye to the creative removal point, or infinity when there is none. */
    public static double creativeRemovalDistanceSquared(
            World world, PlayerEntity player, PastureTileEntity tile) {
        // Null input gives infinity, so callers can compare distances without checking for null.
        if (world == null || player == null || tile == null) {
            return Double.POSITIVE_INFINITY;
        }
        Vector3d eye = player.func_174824_e(1.0F);
        Vector3d target = creativeRemovalTargetPoint(world, player, tile, eye);
        return target == null
                ? Double.POSITIVE_INFINITY : eye.func_72436_e(target);
    }

    @Nullable
    private static Vector3d creativeRemovalTargetPoint(
            World world, PlayerEntity player, PastureTileEntity tile, Vector3d eye) {
        Vector3d look = player.func_70040_Z();
        // A look vector below the 1.0E-8 threshold gives no target.
        if (look.func_189985_c() < 1.0E-8D) return null;
        // Creative removal reaches 6.25 blocks along the normalized look vector, a little past the
        // 6.0 used for interaction.
        Vector3d end = eye.func_178787_e(look.func_72432_b().func_186678_a(6.25));
        PastureSceneGeometry.SelectionHit hit =
                PastureSceneGeometry.nearestCreativeSelectionHit(
                        tile.func_174877_v(), tile.getFacing(), eye, end);
        Vector3d target = hit == null ? null : hit.getPoint();
        // A hit point within 0.01 blocks of the eye (squared distance under 1.0E-4) is rejected,
        // as is a point hidden by a block or by a pickable entity.
        if (target == null || target.func_72436_e(eye) < 1.0E-4D
                || !isClearCreativeRay(world, player, tile, eye, target)
                || hasCreativeForegroundEntity(world, player, tile, eye, target)) {
            return null;
        }
        return target;
    }

    /** Accepts the ray only if it hits no block or first hits a block of this pasture. */
    private static boolean isClearCreativeRay(
            World world, PlayerEntity player, PastureTileEntity tile,
            Vector3d eye, Vector3d target) {
        // Traces block outline shapes only and ignores fluids, from the eye to the hit point.
        BlockRayTraceResult hit = world.func_217299_a(new RayTraceContext(
                eye, target, RayTraceContext.BlockMode.OUTLINE,
                RayTraceContext.FluidMode.NONE, player));
        // If no block is hit, nothing stands between the eye and the pasture.
        if (hit.func_216346_c() == RayTraceResult.Type.MISS) return true;
        BlockPos pos = hit.func_216350_a();
        // The first block hit must lie inside this pasture's occupied positions and must be a
        // pasture or pasture part block. A foreign block placed inside the footprint therefore
        // still blocks the ray.
        if (!PastureSceneGeometry.occupied(
                tile.func_174877_v(), tile.getFacing()).contains(pos)) return false;
        BlockState state = world.func_180495_p(pos);
        return state.func_177230_c() == PastureContent.PASTURE_BLOCK
                || state.func_177230_c() == PastureContent.PASTURE_PART_BLOCK;
    }

    /**
     * Whether a pickable entity, other than this pasture's own damage receiver,
     * lies in front of the target point.
     */
    private static boolean hasCreativeForegroundEntity(
            World world, PlayerEntity player, PastureTileEntity tile,
            Vector3d eye, Vector3d target) {
        // The search box is the player's box stretched along the ray and then grown by 1 on every
        // side, so it covers every entity the ray could pass through.
        Vector3d ray = target.func_178788_d(eye);
        AxisAlignedBB search = player.func_174813_aQ()
                .func_216361_a(ray).func_186662_g(1.0D);
        double pastureDistance = eye.func_72436_e(target);
        // The filter leaves out this pasture's own damage receiver, so the pasture never hides
        // itself.
        for (Entity candidate : world.func_175674_a(player, search,
                entity -> !entity.func_175149_v() && entity.func_70067_L()
                        && !(entity instanceof PastureDamageReceiverEntity
                                && tile.getPastureId().equals(
                                        ((PastureDamageReceiverEntity) entity)
                                                .getPastureId())))) {
            // Entity boxes are grown by 0.1. When the eye is already inside one, the hit is the
            // eye itself at distance 0, which always counts as blocking.
            AxisAlignedBB bounds = candidate.func_174813_aQ().func_186662_g(0.1D);
            Vector3d intersection = bounds.func_72318_a(eye)
                    ? eye : bounds.func_216365_b(eye, target).orElse(null);
            // The comparison uses <=, so an entity exactly at the pasture's distance still counts
            // as in front.
            if (intersection != null
                    && eye.func_72436_e(intersection) <= pastureDistance) {
                return true;
            }
        }
        return false;
    }

    /** Checks the player's position, look ray and line of sight against the pasture's interaction bounds. */
    static boolean validateReachAndSight(PlayerEntity player, PastureTileEntity tile) {
        // The player and tile must share a world, and the tile must be initialized.
        if (player == null || tile == null || player.field_70170_p != tile.func_145831_w()
                || !tile.isInitialized()) return false;
        if (!PastureFootprint.canInteractFrom(
                tile.func_174877_v(), tile.getFacing(), player.func_174813_aQ())) return false;
        Vector3d eye = player.func_174824_e(1.0F);
        Vector3d end = eye.func_178787_e(player.func_70040_Z().func_186678_a(6.0));
        // Uses the same 6-block ray and hotspot as resolveInteractionTarget, so choosing a target
        // and checking it later follow one rule.
        return rayIntersects(eye, end, PastureFootprint.interactionBounds(
                tile.func_174877_v(), tile.getFacing()))
                && hasLineOfSight(player.field_70170_p, player, tile, eye);
    }

    @Nullable
    static PastureTileEntity resolveTile(
            ServerWorld world, UUID pastureId, BlockPos root) {
        // Unlike the client check, this lookup does not look at quarantine; it only needs an
        // initialized tile whose id matches.
        if (world == null || pastureId == null || root == null || !world.func_175667_e(root)) return null;
        TileEntity tile = world.func_175625_s(root);
        if (!(tile instanceof PastureTileEntity)) return null;
        PastureTileEntity pasture = (PastureTileEntity) tile;
        return pasture.isInitialized() && pastureId.equals(pasture.getPastureId()) ? pasture : null;
    }

    @Nullable
    public static PastureTileEntity resolveDamageTarget(
            ServerWorld world, PastureDamageReceiverEntity receiver) {
        if (world == null || receiver == null || receiver.getPastureId() == null) return null;
        PastureTileEntity tile = resolveTile(world, receiver.getPastureId(), receiver.getRootPos());
        // The facing must also match the receiver's, so a receiver bound to an older facing
        // resolves to nothing.
        return tile != null && tile.getFacing() == receiver.getFacing() ? tile : null;
    }

    public static boolean isValidReceiver(
            ServerWorld world, PastureDamageReceiverEntity receiver) {
        PastureTileEntity tile = resolveDamageTarget(world, receiver);
        // Only the receiver whose UUID the tile records is valid; other receivers bound to the
        // same pasture fail here.
        return tile != null && tile.getReceiverId() != null
                && tile.getReceiverId().equals(receiver.func_110124_au());
    }

    /** Applies raid damage from an attacking village when the damage policy allows it. */
    public static void applyAuthorizedDamage(
            ServerWorld world, PastureTileEntity tile, VillageMissionTypes.VillageId attackerVillage,
            @Nullable UUID responsiblePlayerId, double damage) {
        // Zero or negative damage and missing inputs are ignored before the policy is asked.
        if (world == null || tile == null || attackerVillage == null || damage <= 0.0D) return;
        if (!VillageFacilityDamagePolicy.allowsDamage(world, responsiblePlayerId)) return;
        // The raid engine gets the attacker village's enum name and the world's current game time.
        PastureRaidEngine.DamageResult result = PastureRaidEngine.applyDamage(
                tile.state(), attackerVillage.name(), responsiblePlayerId, damage, world.func_82737_E());
        if (!result.isAccepted()) return;
        // The tile is marked changed and the index snapshot saved before destruction is handled,
        // so the saved index already holds the damaged state when destruction runs.
        tile.markStateChanged(true);
        persistIndexSnapshot(world, tile);
        if (result.isDestroyed()) resolveRaidDestruction(world, tile);
    }

    /** Reuses the indexed receiver, removes stray or duplicate ones, and spawns one only when none remains. */
    private static boolean ensureReceiver(
            ServerWorld world, PastureTileEntity tile, boolean auditDuplicates) {
        if (world == null || tile == null || tile.getPastureId() == null
                || PastureContent.DAMAGE_RECEIVER == null) return false;
        PastureDamageReceiverEntity indexed = null;
        // Fast path: the recorded receiver is found by UUID and still bound to this tile. When no
        // duplicate audit is asked for, the method returns right away.
        if (tile.getReceiverId() != null) {
            Entity candidate = world.func_217461_a(tile.getReceiverId());
            if (candidate instanceof PastureDamageReceiverEntity
                    && isReceiverBoundToTile((PastureDamageReceiverEntity) candidate, tile)) {
                indexed = (PastureDamageReceiverEntity) candidate;
                if (!auditDuplicates) return true;
            }
        }
        // Searches the damage bounds grown by 2 blocks on every side.
        AxisAlignedBB query = PastureSceneGeometry.damageBounds(
                tile.func_174877_v(), tile.getFacing()).func_186662_g(2.0D);
        // If that area is not loaded, nothing is removed or spawned and the method returns false.
        if (!isBoundsLoaded(world, query)) return false;
        // Matches on id and root only, so receivers with a stale facing are found here and removed
        // below.
        List<PastureDamageReceiverEntity> matches = world.func_175647_a(
                PastureDamageReceiverEntity.class, query,
                other -> tile.getPastureId().equals(other.getPastureId())
                        && tile.func_174877_v().equals(other.getRootPos()));
        PastureDamageReceiverEntity keep = indexed;
        // Unbound receivers are removed. A bound one is kept if none is kept yet, or if its UUID
        // is the recorded one, which removes the earlier keep; any other bound receiver is
        // removed. For example, with recorded id B, no indexed receiver and matches A then B, A is
        // kept first, then B replaces it and A is removed.
        for (PastureDamageReceiverEntity receiver : matches) {
            if (!isReceiverBoundToTile(receiver, tile)) {
                receiver.func_70106_y();
            } else if (keep == null
                    || tile.getReceiverId() != null
                    && tile.getReceiverId().equals(receiver.func_110124_au())) {
                if (keep != null && keep != receiver) {
                    keep.func_70106_y();
                }
                keep = receiver;
            } else if (keep != receiver) {
                receiver.func_70106_y();
            }
        }
        // Spawns a fresh bound receiver only when none survived. If the world refuses it, the
        // entity is removed and false is returned.
        if (keep == null) {
            keep = new PastureDamageReceiverEntity(PastureContent.DAMAGE_RECEIVER, world);
            keep.bind(tile.getPastureId(), tile.func_174877_v(), tile.getFacing());
            if (!world.func_217376_c(keep)) {
                keep.func_70106_y();
                return false;
            }
        }
        // The tile now records the kept receiver, which is what isValidReceiver checks against.
        tile.setReceiverId(keep.func_110124_au());
        return true;
    }

    private static boolean isReceiverBoundToTile(
            PastureDamageReceiverEntity receiver, PastureTileEntity tile) {
        // Expects the tile to carry a pasture id, since that id is compared directly.
        return receiver != null && tile != null
                && tile.getPastureId().equals(receiver.getPastureId())
                && tile.func_174877_v().equals(receiver.getRootPos())
                && tile.getFacing() == receiver.getFacing();
    }

    private static void startInteraction(
            ServerPlayerEntity player, PastureTileEntity tile, int sequence) {
        // Any management session for this player is dropped first, so a player never holds both
        // kinds of session.
        MANAGEMENT_SESSIONS.remove(player.func_110124_au());
        // Village access is refreshed and the tile reconciled before ownership is read, so the
        // checks below see current state.
        MiningFacilityVillageAccess.refreshAuthoritative(player);
        reconcileForAccess((ServerWorld) player.field_70170_p, tile);
        boolean friendly = PastureOwnership.isOwnedBy(player, tile.state());
        // Administrator is false for owners, so owners always take the FRIENDLY path.
        boolean administrator = !friendly
                && MiningFacilityVillageAccess.canAssignVillage(player);
        VillageMissionTypes.VillageId playerVillage = MiningFacilityVillageAccess.village(player);
        // A would-be capturer with no village gets an inactive-session reply that echoes the
        // sequence.
        if (!friendly && !administrator && playerVillage == null) {
            sendInactiveSession(player, tile.getPastureId(), sequence,
                    "A canonical village is required to capture this pasture.");
            return;
        }
        long now = player.field_70170_p.func_82737_E();
        PastureRaidState raid = tile.state().getRaidState();
        // Owners and administrators are turned away while the raid phase locks management.
        if ((friendly || administrator) && raid.getPhase().locksManagement()) {
            sendInactiveSession(player, tile.getPastureId(), sequence,
                    "Pasture collection is locked during capture or vulnerability.");
            return;
        }
        // Capturers are turned away during VULNERABLE or RECOVERING, or while the raid state is
        // protected at the current tick.
        if (!friendly && !administrator && (raid.getPhase() == PastureRaidPhase.VULNERABLE
                || raid.getPhase() == PastureRaidPhase.RECOVERING
                || raid.isProtectedAt(now))) {
            sendInactiveSession(player, tile.getPastureId(), sequence,
                    "This pasture cannot be captured right now.");
            return;
        }
        InteractionMode mode = friendly ? InteractionMode.FRIENDLY
                : administrator ? InteractionMode.ADMIN_PENDING : InteractionMode.HOSTILE;
        // The heartbeat and validation ticks both start at now, and ADMIN_PENDING sessions carry
        // no village. The interaction revision is captured so later changes to the tile end the
        // session.
        InteractionSession session = new InteractionSession(
                player.func_110124_au(), tile.getPastureId(), tile.func_174877_v(), sequence,
                now, now, mode, mode == InteractionMode.ADMIN_PENDING
                        ? null : playerVillage, tile.getInteractionRevision());
        // Goes through putInteractionSession so a HOSTILE session is indexed and any previous one
        // is unindexed.
        putInteractionSession(session);
        sendSessionProgress(player, tile, session, true, "");
    }

    private static String transitionAdministratorToCapture(
            ServerPlayerEntity player, PastureTileEntity tile,
            InteractionSession session, long now) {
        // Returns an empty string on success and a player-facing message otherwise; only
        // ADMIN_PENDING sessions can move on.
        if (player == null || tile == null || session == null
                || session.mode != InteractionMode.ADMIN_PENDING) {
            return "The pasture interaction is no longer valid.";
        }
        MiningFacilityVillageAccess.refreshAuthoritative(player);
        VillageMissionTypes.VillageId playerVillage = MiningFacilityVillageAccess.village(player);
        if (playerVillage == null) return "A canonical village is required to capture this pasture.";
        PastureDomainState state = tile.state();
        VillageMissionTypes.VillageId ownerVillage = PastureOwnership.village(state.getOwnerId());
        // Village ids are compared by identity, so an administrator cannot capture for the village
        // that already owns the pasture.
        if (ownerVillage == playerVillage) return "Your village already owns this pasture.";
        PastureRaidState raid = state.getRaidState();
        // Besides the phase and protection checks used at start, an unsettled upgrade in world
        // data also blocks capture.
        if (raid.getPhase() == PastureRaidPhase.VULNERABLE
                || raid.getPhase() == PastureRaidPhase.RECOVERING
                || raid.isProtectedAt(now)
                || hasUnsettledUpgrade(PastureWorldData.get(
                        (ServerWorld) player.field_70170_p), state)) {
            return "This pasture cannot be captured right now.";
        }
        // The raid is ticked up to now before the session turns hostile. Because the session is
        // already in SESSIONS, the index entry is added here directly.
        tickRaidWithoutPresence((ServerWorld) player.field_70170_p, tile, now);
        session.mode = InteractionMode.HOSTILE;
        session.village = playerVillage;
        HOSTILE_SESSION_INDEX.add(session.pastureId, session.playerId);
        return "";
    }

    /** Accepts only the next sequence number after the previous one, wrapping to 1 past 1000000000. */
    private static boolean acceptStartSequence(UUID playerId, int sequence) {
        // A player's first sequence is accepted whatever its value.
        Integer previous = LAST_INTERACTION_SEQUENCE.get(playerId);
        if (previous != null) {
            // Wraps to 1 after 1000000000; for example, previous 5 expects 6 and previous
            // 1000000000 expects 1. A rejected sequence leaves the stored value as it was.
            int expected = previous.intValue() >= 1000000000
                    ? 1 : previous.intValue() + 1;
            if (sequence != expected) return false;
        }
        LAST_INTERACTION_SEQUENCE.put(playerId, sequence);
        return true;
    }

    /** Admits explicit player contacts without allowing unlimited validation work per tick. */
    private static boolean acceptInteractionWork(UUID playerId, long now) {
        // A player with no earlier work passes -1 as the previous tick. The tick is stored only
        // when the policy accepts the request with its 5-tick interval.
        Long previous = LAST_INTERACTION_WORK_TICK.get(playerId);
        if (!PasturePerformancePolicy.shouldAcceptRequest(
                now, previous == null ? -1L : previous.longValue(),
                5L)) return false;
        LAST_INTERACTION_WORK_TICK.put(playerId, now);
        return true;
    }

    /** Stores the session and keeps the hostile session index in step with it. */
    private static void putInteractionSession(InteractionSession session) {
        if (session == null) return;
        // The prior session is always unindexed whatever its mode, and the new one is indexed only
        // when it is HOSTILE.
        InteractionSession prior = SESSIONS.put(session.playerId, session);
        if (prior != null) {
            HOSTILE_SESSION_INDEX.remove(prior.pastureId, prior.playerId);
        }
        if (session.mode == InteractionMode.HOSTILE) {
            HOSTILE_SESSION_INDEX.add(session.pastureId, session.playerId);
        }
    }

    @Nullable
    private static InteractionSession removeInteractionSession(UUID playerId) {
        // A null player id removes nothing and returns null.
        InteractionSession removed = playerId == null
                ? null : SESSIONS.remove(playerId);
        if (removed != null) {
            HOSTILE_SESSION_INDEX.remove(removed.pastureId, removed.playerId);
        }
        return removed;
    }

    private static boolean validateInteractionRelation(
            ServerPlayerEntity player, PastureTileEntity tile,
            InteractionSession session, long now) {
        return validateInteractionRelation(player, tile, session, now, true);
    }

    /** Performs bounded full revalidation only when the per-player relation is due. */
    private static boolean validateInteractionRelationForTick(
            ServerPlayerEntity player, PastureTileEntity tile,
            InteractionSession session, long now) {
        // Full checks run once at least 5 ticks have passed since the last successful full check;
        // validated at tick 100, tick 104 gets only the light checks and tick 105 the full ones.
        boolean fullValidation = session != null
                && now - session.lastValidatedTick
                >= 5L;
        return validateInteractionRelation(
                player, tile, session, now, fullValidation);
    }

    private static boolean validateInteractionRelation(
            ServerPlayerEntity player, PastureTileEntity tile,
            InteractionSession session, long now, boolean fullValidation) {
        // Light checks run every time: the player state, a heartbeat no older than 30 ticks (a
        // heartbeat at 200 fails at 231), an unchanged interaction revision and a shared world.
        if (player == null || tile == null || session == null || !player.func_70089_S()
                || player.func_175149_v()
                || now - session.lastHeartbeatTick > 30L
                || tile.getInteractionRevision() != session.interactionRevision
                || player.field_70170_p != tile.func_145831_w()) return false;
        if (!fullValidation) return true;
        if (!validateReachAndSight(player, tile)) return false;
        // Village access is refreshed only when it is more than 20 ticks old, which keeps per-tick
        // cost down.
        MiningFacilityVillageAccess.refreshIfOlderThan(player, 20L);
        boolean valid;
        if (session.mode == InteractionMode.FRIENDLY) {
            valid = PastureOwnership.isOwnedBy(player, tile.state());
        } else if (session.mode == InteractionMode.ADMIN_PENDING) {
            // An ADMIN_PENDING session stays valid only while the player can still assign villages
            // and management is not locked.
            valid = MiningFacilityVillageAccess.canAssignVillage(player)
                    && !tile.state().getRaidState().getPhase().locksManagement();
        } else {
            VillageMissionTypes.VillageId village = MiningFacilityVillageAccess.village(player);
            // A hostile session needs the player's current village to be the same one stored in
            // the session, and the player must not own the pasture by then.
            valid = village != null && village == session.village
                    && !PastureOwnership.isOwnedBy(player, tile.state());
        }
        // Only a passing full check moves lastValidatedTick, so after a failure the next call
        // checks fully again.
        if (valid) session.lastValidatedTick = now;
        return valid;
    }

    private static void cancelInteraction(
            ServerPlayerEntity player, InteractionSession session, String message) {
        // The session is removed before the inactive reply is sent, and the reply reuses the
        // session's pasture id and sequence so the client can match it.
        removeInteractionSession(player.func_110124_au());
        sendInactiveSession(player, session.pastureId, session.sequence, message);
    }
}
