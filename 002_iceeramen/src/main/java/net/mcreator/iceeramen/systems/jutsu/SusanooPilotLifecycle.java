/*
 * Links a server player to a SusanooPilotEntity proxy that the player rides as a pilot, and keeps
 * that link consistent while it exists. It covers spawning, committing, reconciling and changing
 * stages, moving the body, tearing it down, and removing duplicate damage that reaches the owner
 * both directly and through the proxy. Shared static maps keyed by player UUID hold the linked
 * proxy id, proxies that are prepared but not yet committed, one link-validation result per tick,
 * and damage route counts per tick. Spawning, stage changes and teleports all follow a
 * prepare-then-commit pattern: the prepare step checks the change and returns a proxy or a token,
 * and the commit step checks the token against player, proxy and world before applying it. The
 * logout handler clears most per-player entries.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.SusanooPilotEntity;
import net.mcreator.iceeramen.mixin.EntityOnGroundAccessor;
import net.mcreator.iceeramen.systems.progression.SusanooAppearance;
import net.mcreator.iceeramen.systems.progression.SusanooPilotedRigProfile;
import net.mcreator.iceeramen.systems.progression.SusanooPilotedRigProfiles;
import net.mcreator.iceeramen.systems.progression.SusanooPilotedRigReadiness;
import net.minecraft.entity.Entity;
import net.minecraft.entity.Pose;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.INBT;
import net.minecraft.network.play.server.SEntityMetadataPacket;
import net.minecraft.network.play.server.SEntityTeleportPacket;
import net.minecraft.util.DamageSource;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class SusanooPilotLifecycle {
    /**
     * Player UUID to the UUID of its single linked proxy. findCachedLinkedProxy drops an entry as
     * soon as the id no longer resolves to a live owned proxy, and logout drops it as well.
     */
    private static final Map<UUID, UUID> LINKED_PROXY_IDS = new HashMap<>();
    /**
     * Ids of proxies spawned by preparePilotedTransition and not yet committed. isValidLink
     * accepts any proxy in this set without consulting mode state, so link checks pass during the
     * window between prepare and commit.
     */
    private static final Set<UUID> PREPARED_PROXIES = new HashSet<>();
    /**
     * Per-player route counters. Each deduplicator clears itself whenever a stamp from a different
     * game tick arrives, so it holds at most one tick of data.
     */
    private static final Map<UUID, DamageDeduplicator> DAMAGE_DEDUPLICATORS = new HashMap<>();
    /**
     * One cached isValidLink result per player. It is reused only within the same game tick and
     * only when every recorded input still matches.
     */
    private static final Map<UUID, CachedLinkValidation> LINK_VALIDATION_CACHE = new HashMap<>();
    /**
     * Holds the owner UUID while forwardProxyDamage is inside the owner's damage call, so
     * onOwnerAttacked on the same thread can label that hit as forwarded. The previous value is
     * saved and restored so nested forwarding keeps the outer owner.
     */
    private static final ThreadLocal<UUID> FORWARDING_DAMAGE = new ThreadLocal<>();
    /**
     * Decides isLockedPilot for players that are not ServerPlayerEntity. The default answers false
     * for everyone until installClientLockValidator replaces it, and volatile makes the
     * replacement visible to other threads.
     */
    private static volatile Predicate<PlayerEntity> CLIENT_LOCK_VALIDATOR = player -> false;

    private SusanooPilotLifecycle() {
    }

    /**
     * Shortcut for preparePilotedTransition with logical stage 4.
     */
    @Nullable
    public static SusanooPilotEntity prepareStageFourTransition(ServerPlayerEntity player, SusanooAppearance appearance, long activationTick, long visualSeed) {
        return preparePilotedTransition(player, appearance, 4, activationTick, visualSeed);
    }

    /**
     * Spawns a proxy for the given stage and links it without moving the player. It returns null
     * when the appearance is missing, the rig is not ready, a stage-5 rig does not fit, the world
     * rejects the entity, or the combat bridge throws. Any proxy already linked is removed first,
     * so the player keeps at most one cached link. The caller must finish with commitPreparedProxy
     * or abortPreparedProxy.
     */
    @Nullable
    public static SusanooPilotEntity preparePilotedTransition(ServerPlayerEntity player, SusanooAppearance appearance, int logicalStage, long activationTick, long visualSeed) {
        requirePlayer(player, "Susanoo proxy preparation");
        if (appearance == null || !SusanooPilotedRigReadiness.isProxyReady(appearance.getType(), logicalStage)) return null;

        SusanooPilotEntity existing = findCachedLinkedProxy(player);
        // The old proxy is removed without restoring a safe position, because the player is about
        // to be piloted again.
        if (existing != null) removeProxy(player, existing, false);

        // The position is captured before spawning. It is both the spawn point and the place
        // abortPreparedProxy returns the player to.
        Vector3d original = player.func_213303_ch();
        SusanooPilotPerformantCompatibility.ensureMainThreadMovementExclusion();
        SusanooPilotEntity proxy = new SusanooPilotEntity(SusanooPilotEntities.SUSANOO_PILOT, player.field_70170_p);
        proxy.configure(player, appearance, logicalStage, activationTick, visualSeed);
        // The proxy starts at the player's exact position with the player's yaw and zero pitch.
        proxy.func_70080_a(original.field_72450_a, original.field_72448_b, original.field_72449_c, player.field_70177_z, 0.0F);
        // Only stage 5 is collision-checked here, using the proxy's own profile and pose. Other
        // stages spawn without a fit test.
        if (logicalStage == 5 && !canFitProfileAt(player, proxy, proxy.getPilotedRigProfile(), original, proxy.func_213283_Z())) {
            proxy.func_70106_y();
            return null;
        }
        if (!player.func_71121_q().func_217376_c(proxy)) {
            proxy.func_70106_y();
            return null;
        }
        // The proxy is marked prepared and linked before the bridge runs. isValidLink returns true
        // for prepared proxies, so the bridge sees a valid link.
        PREPARED_PROXIES.add(proxy.func_110124_au());
        LINKED_PROXY_IDS.put(player.func_110124_au(), proxy.func_110124_au());
        try {
            SusanooPilotCombatBridge.onProxyLinked(proxy, player);
        } catch (RuntimeException integrationFailure) {
            abortPreparedProxy(player, proxy, original);
            return null;
        }
        return proxy;
    }

    /**
     * Turns a prepared proxy into a committed one, then moves the player into the cockpit.
     * Removing the id from PREPARED_PROXIES is also the check: a second commit of the same proxy,
     * or a proxy that was never prepared, throws IllegalStateException.
     */
    public static void commitPreparedProxy(ServerPlayerEntity player, SusanooPilotEntity proxy) {
        requirePlayer(player, "Susanoo proxy commit");
        if (proxy == null || proxy.field_70128_L
                || !player.func_110124_au().equals(proxy.getOwnerUuid())
                || !PREPARED_PROXIES.remove(proxy.func_110124_au())) {
            throw new IllegalStateException("Susanoo proxy commit requires its live prepared link.");
        }
        // Writing the link again restores it if something cleared the entry between prepare and
        // commit.
        LINKED_PROXY_IDS.put(player.func_110124_au(), proxy.func_110124_au());
        anchorPilot(player, proxy);
    }

    /**
     * Undoes a prepare. A null proxy is allowed, and then only the position is restored.
     * removeProxy is told not to find a dismount spot, because the player is sent straight to
     * originalPosition afterwards.
     */
    public static void abortPreparedProxy(ServerPlayerEntity player, @Nullable SusanooPilotEntity proxy, Vector3d originalPosition) {
        requirePlayer(player, "Susanoo proxy abort");
        if (proxy != null) {
            PREPARED_PROXIES.remove(proxy.func_110124_au());
            removeProxy(player, proxy, false);
        }
        if (originalPosition != null) {
            player.func_70634_a(originalPosition.field_72450_a, originalPosition.field_72448_b, originalPosition.field_72449_c);
        }
    }

    /**
     * Brings the proxy into line with the current mode state. If the mode is missing, not piloted
     * or not ready, every owned proxy is removed. Otherwise one proxy is kept, is replaced when
     * its type or activation tick differs, or is created when there is none. Its stage and
     * appearance are then updated and the player is anchored. Returns null when creation or the
     * stage change fails.
     */
    @Nullable
    public static SusanooPilotEntity reconcile(ServerPlayerEntity player) {
        requirePlayer(player, "Susanoo proxy reconciliation");
        SusanooModeSystem.ActiveState state = SusanooModeSystem.getActiveState(player);
        if (state == null || !SusanooModeSystem.usesPilotedHumanoidRuntime(state.getStage())
                || !SusanooPilotedRigReadiness.isProxyReady(state.getType(), state.getStage())) {
            removeLinkedProxiesForRecovery(player, true);
            return null;
        }

        SusanooPilotEntity retained = findLinkedProxyForRecovery(player);
        // A differing activation tick means a new activation, even for the same type. The old body
        // is removed and a new one is prepared and committed below.
        if (retained != null && (retained.getSusanooType() != state.getType()
                || retained.getActivationGameTick() != state.getActivationGameTick())) {
            removeProxy(player, retained, false);
            retained = null;
        }
        if (retained == null) {
            retained = preparePilotedTransition(player, state.getAppearance(), state.getStage(), state.getActivationGameTick(), state.getVisualSeed());
            if (retained == null) return null;
            commitPreparedProxy(player, retained);
        } else {
            // The link must point at the retained proxy before the stage change, because
            // prepareLogicalStageTransition requires ownsCachedProxy.
            LINKED_PROXY_IDS.put(player.func_110124_au(), retained.func_110124_au());
            if (retained.getLogicalStage() != state.getStage()) {
                LogicalStageTransition stageTransition = prepareLogicalStageTransition(
                        player, retained, state.getStage());
                // If the new stage cannot be prepared, for example because the larger rig does not
                // fit, the proxy stays at its old stage. The appearance refresh and the anchoring
                // are skipped.
                if (stageTransition == null) return null;
                commitLogicalStageTransition(player, retained, stageTransition);
            }
            retained.updateAppearance(state.getAppearance());
            anchorPilot(player, retained);
        }
        return retained;
    }

    /**
     * Resolves the stored proxy id through the server world and returns it only if it is a live
     * SusanooPilotEntity owned by this player. Any failed resolution deletes the map entry, so a
     * stale id is dropped on first use. A null player or a non-server world gives null.
     */
    @Nullable
    public static SusanooPilotEntity findCachedLinkedProxy(@Nullable ServerPlayerEntity player) {
        if (player == null || !(player.field_70170_p instanceof ServerWorld)) return null;
        UUID proxyId = LINKED_PROXY_IDS.get(player.func_110124_au());
        if (proxyId == null) return null;
        Entity entity = ((ServerWorld) player.field_70170_p).func_217461_a(proxyId);
        if (entity instanceof SusanooPilotEntity && !entity.field_70128_L
                && player.func_110124_au().equals(((SusanooPilotEntity) entity).getOwnerUuid())) {
            return (SusanooPilotEntity) entity;
        }
        LINKED_PROXY_IDS.remove(player.func_110124_au());
        return null;
    }

    /**
     * Same result as findCachedLinkedProxy.
     */
    @Nullable
    public static SusanooPilotEntity findLinkedProxy(@Nullable ServerPlayerEntity player) {
        return findCachedLinkedProxy(player);
    }

    public static boolean hasValidLinkedProxy(@Nullable ServerPlayerEntity player) {
        SusanooPilotEntity proxy = findCachedLinkedProxy(player);
        return proxy != null && isValidLink(player, proxy);
    }

    /**
     * Server players are checked against the link state kept here. Any other player goes through
     * the installed client validator. A missing world, or a player that fails func_70089_S, counts
     * as not locked.
     */
    public static boolean isLockedPilot(@Nullable PlayerEntity player) {
        if (player == null || player.field_70170_p == null || !player.func_70089_S()) return false;
        if (player instanceof ServerPlayerEntity) return hasValidLinkedProxy((ServerPlayerEntity) player);
        return CLIENT_LOCK_VALIDATOR.test(player);
    }

    /**
     * Null is rejected, so isLockedPilot never calls a null predicate.
     */
    public static void installClientLockValidator(Predicate<PlayerEntity> validator) {
        if (validator == null) {
            throw new IllegalArgumentException("Susanoo client lock validator cannot be null.");
        }
        CLIENT_LOCK_VALIDATOR = validator;
    }

    /**
     * A link is valid when player and proxy share a world, the player owns the proxy and the proxy
     * is live. A prepared proxy passes at once. Otherwise the mode state must be a piloted, ready
     * stage equal to the proxy's logical stage, with a matching type, and the map must point at
     * this proxy. The result is cached per player per tick.
     */
    public static boolean isValidLink(@Nullable ServerPlayerEntity player, @Nullable SusanooPilotEntity proxy) {
        if (player == null || proxy == null || proxy.field_70128_L
                || player.field_70170_p != proxy.field_70170_p
                || !player.func_110124_au().equals(proxy.getOwnerUuid())) return false;
        if (PREPARED_PROXIES.contains(proxy.func_110124_au())) return true;

        UUID playerId = player.func_110124_au();
        UUID proxyId = proxy.func_110124_au();
        UUID linkedProxyId = LINKED_PROXY_IDS.get(playerId);
        INBT activeStateIdentity = SusanooModeSystem.activeStateCacheToken(player);
        long now = player.field_70170_p.func_82737_E();
        CachedLinkValidation cached = LINK_VALIDATION_CACHE.get(playerId);
        // The cache is hit only on the same world and tick with identical ids, stage and type.
        // activeStateIdentity is compared by reference, so a new token object misses even when its
        // contents are equal.
        if (cached != null
                && cached.world == player.field_70170_p
                && cached.gameTick == now
                && cached.proxyId.equals(proxyId)
                && Objects.equals(cached.linkedProxyId, linkedProxyId)
                && cached.activeStateIdentity == activeStateIdentity
                && cached.logicalStage == proxy.getLogicalStage()
                && cached.susanooTypeOrdinal == proxy.getSusanooType().ordinal()) {
            return cached.valid;
        }

        SusanooModeSystem.ActiveState state = SusanooModeSystem.getActiveState(player);
        boolean valid = state != null
                && SusanooModeSystem.usesPilotedHumanoidRuntime(state.getStage())
                && state.getStage() == proxy.getLogicalStage()
                && proxyId.equals(linkedProxyId)
                && SusanooPilotedRigReadiness.isProxyReady(state.getType(), state.getStage())
                && state.getType() == proxy.getSusanooType();
        // Each call overwrites the player's single cache entry, so validating two different
        // proxies in one tick evicts the first result.
        LINK_VALIDATION_CACHE.put(playerId, new CachedLinkValidation((ServerWorld) player.field_70170_p, now, proxyId, linkedProxyId, activeStateIdentity, proxy.getLogicalStage(), proxy.getSusanooType().ordinal(), valid));
        return valid;
    }

    /**
     * Checks a stage change without applying it. The proxy must be the cached link, the
     * destination must differ and be ready, the mode must be the same type at either the current
     * or the destination stage, and a destination profile must exist. Returns a token holding
     * player, proxy, world and both stages.
     */
    @Nullable
    static LogicalStageTransition prepareLogicalStageTransition(
            ServerPlayerEntity player, SusanooPilotEntity proxy, int destinationStage) {
        if (!ownsCachedProxy(player, proxy)
                || proxy.getLogicalStage() == destinationStage
                || !SusanooPilotedRigReadiness.isProxyReady(proxy.getSusanooType(), destinationStage)) {
            return null;
        }
        SusanooModeSystem.ActiveState state = SusanooModeSystem.getActiveState(player);
        if (state == null || state.getType() != proxy.getSusanooType()
                || (state.getStage() != proxy.getLogicalStage() && state.getStage() != destinationStage)) {
            return null;
        }
        SusanooPilotedRigProfile destination = SusanooPilotedRigProfiles.forStage(
                proxy.getSusanooType(), destinationStage);
        SusanooPilotedRigProfile current = proxy.getPilotedRigProfile();
        // changesCollisionEnvelope is true only when a profile is null, and a null destination
        // already returns above. So the fit test runs only when the proxy's current profile is
        // null.
        if (destination == null || (changesCollisionEnvelope(current, destination)
                && !canFitProfileAt(
                player, proxy, destination, proxy.func_213303_ch(), proxy.func_213283_Z()))) {
            return null;
        }
        return new LogicalStageTransition(player.func_110124_au(), proxy.func_110124_au(),
                (ServerWorld) player.field_70170_p, proxy.getLogicalStage(), destinationStage);
    }

    /**
     * Applies a prepared stage token. It throws if the token does not match, which includes a
     * proxy no longer at previousStage. It also throws if the mode is not at the destination stage
     * with a ready rig. On success it publishes the movement state.
     */
    static void commitLogicalStageTransition(ServerPlayerEntity player, SusanooPilotEntity proxy,
                                             LogicalStageTransition transition) {
        if (transition == null || !transition.matches(player, proxy) || !ownsCachedProxy(player, proxy)) {
            throw new IllegalStateException("Susanoo logical-stage commit requires its prepared proxy.");
        }
        SusanooModeSystem.ActiveState state = SusanooModeSystem.getActiveState(player);
        if (state == null || state.getStage() != transition.destinationStage
                || state.getType() != proxy.getSusanooType()
                || !SusanooPilotedRigReadiness.isProxyReady(state.getType(), state.getStage())) {
            throw new IllegalStateException("Susanoo logical-stage commit received stale mode state.");
        }
        proxy.setLogicalStage(transition.destinationStage);
        anchorPilot(player, proxy);
        // The validation cache key includes the logical stage, so this check recomputes rather
        // than reusing the old result. On failure the stage is reverted and the player anchored
        // again before throwing, so the proxy is never left at a stage that fails validation.
        if (!isValidLink(player, proxy)) {
            proxy.setLogicalStage(transition.previousStage);
            anchorPilot(player, proxy);
            throw new IllegalStateException("Susanoo logical-stage commit produced an invalid link.");
        }
        SusanooMovementNetwork.publish(proxy);
    }

    /**
     * Best-effort undo that never throws. It matches identity only, not stage, so it also works
     * after a commit. The previous stage is restored only if that rig is still ready, and the
     * player is always anchored again.
     */
    static void rollbackLogicalStageTransition(
            ServerPlayerEntity player, @Nullable SusanooPilotEntity proxy,
            @Nullable LogicalStageTransition transition) {
        if (transition == null || proxy == null || proxy.field_70128_L
                || !transition.matchesIdentity(player, proxy)) {
            return;
        }
        if (proxy.getLogicalStage() != transition.previousStage
                && SusanooPilotedRigReadiness.isProxyReady(
                proxy.getSusanooType(), transition.previousStage)) {
            proxy.setLogicalStage(transition.previousStage);
        }
        anchorPilot(player, proxy);
    }

    /**
     * Tests the destination stage's profile at the proxy's current position and pose. A null proxy
     * or a missing profile gives false.
     */
    static boolean canFitLogicalStage(
            ServerPlayerEntity player, SusanooPilotEntity proxy, int destinationStage) {
        SusanooPilotedRigProfile profile = proxy == null ? null : SusanooPilotedRigProfiles.forStage(
                proxy.getSusanooType(), destinationStage);
        return profile != null && canFitProfileAt(
                player, proxy, profile, proxy.func_213303_ch(), proxy.func_213283_Z());
    }

    /**
     * The profile is only null-checked. The box itself comes from SusanooNavigationBounds using
     * origin and pose. A null argument or a non-finite origin throws instead of producing an
     * invalid box.
     */
    static AxisAlignedBB collisionBounds(
            Vector3d origin, Pose pose, SusanooPilotedRigProfile profile) {
        if (origin == null || pose == null || profile == null || !isFinite(origin)) {
            throw new IllegalArgumentException("Susanoo collision bounds require a finite profile pose.");
        }
        return SusanooNavigationBounds.at(origin, pose);
    }

    /**
     * A fit needs all box corners loaded, the box fully inside the world border, and every shape
     * from func_226666_b_ for the proxy in that box to pass func_197766_b. A non-server world, or
     * a proxy in a different world from the player, gives false.
     */
    private static boolean canFitProfileAt(
            ServerPlayerEntity player, SusanooPilotEntity proxy,
            SusanooPilotedRigProfile profile, Vector3d origin, Pose pose) {
        if (player == null || proxy == null || !(player.field_70170_p instanceof ServerWorld)
                || player.field_70170_p != proxy.field_70170_p) {
            return false;
        }
        AxisAlignedBB bounds = collisionBounds(origin, pose, profile);
        ServerWorld world = (ServerWorld) player.field_70170_p;
        return isBoundingBoxLoaded(world, bounds)
                && ChidoriTechniqueSupport.isFullyInsideWorldBorder(world, bounds)
                && world.func_226666_b_(proxy, bounds)
                .allMatch(shape -> shape.func_197766_b());
    }

    /**
     * True only when a profile is null. Any two non-null profiles count as the same envelope, so
     * no fit test is done between them.
     */
    static boolean changesCollisionEnvelope(
            SusanooPilotedRigProfile current, SusanooPilotedRigProfile destination) {
        return current == null || destination == null;
    }

    /**
     * Stricter than an ownership check: the player's map entry must name this exact proxy, and
     * both must be in the same server world.
     */
    private static boolean ownsCachedProxy(
            ServerPlayerEntity player, SusanooPilotEntity proxy) {
        return player != null
                && proxy != null
                && !proxy.field_70128_L
                && player.field_70170_p instanceof ServerWorld
                && player.field_70170_p == proxy.field_70170_p
                && player.func_110124_au().equals(proxy.getOwnerUuid())
                && proxy.func_110124_au().equals(LINKED_PROXY_IDS.get(player.func_110124_au()));
    }

    /**
     * Token returned by prepareLogicalStageTransition and consumed by the commit and rollback
     * methods. All of its fields are final.
     */
    static final class LogicalStageTransition {
        private final UUID playerId;
        private final UUID proxyId;
        private final ServerWorld world;
        private final int previousStage;
        private final int destinationStage;

        private LogicalStageTransition(UUID playerId, UUID proxyId, ServerWorld world,
                                       int previousStage, int destinationStage) {
            this.playerId = playerId;
            this.proxyId = proxyId;
            this.world = world;
            this.previousStage = previousStage;
            this.destinationStage = destinationStage;
        }

        /**
         * Also requires the proxy to still be at previousStage, so a token can be committed only
         * once.
         */
        private boolean matches(ServerPlayerEntity player, SusanooPilotEntity proxy) {
            return matchesIdentity(player, proxy)
                    && proxy.getLogicalStage() == previousStage;
        }

        /**
         * Identity only: same world for both, and the same player and proxy UUIDs as when the
         * token was prepared.
         */
        private boolean matchesIdentity(ServerPlayerEntity player, SusanooPilotEntity proxy) {
            return player != null && proxy != null
                    && player.field_70170_p == world && proxy.field_70170_p == world
                    && playerId.equals(player.func_110124_au())
                    && proxyId.equals(proxy.func_110124_au());
        }
    }
    /**
     * Applies the appearance only to a linked proxy of the same type. A mismatch, a missing link
     * or a null appearance returns false.
     */
    public static boolean updateAppearance(ServerPlayerEntity player, SusanooAppearance appearance) {
        SusanooPilotEntity proxy = findCachedLinkedProxy(player);
        if (proxy == null || appearance == null || proxy.getSusanooType() != appearance.getType()) {
            return false;
        }
        proxy.updateAppearance(appearance);
        return true;
    }

    /**
     * hadTrackedLink is read before the lookup because the lookup deletes a stale entry. With a
     * stale entry and no proxy, the player's pose and crouch are still reset.
     */
    public static void removeCachedLinkedProxy(ServerPlayerEntity player, boolean restoreSafePosition) {
        if (player == null) {
            return;
        }

        boolean hadTrackedLink = LINKED_PROXY_IDS.containsKey(player.func_110124_au());
        SusanooPilotEntity proxy = findCachedLinkedProxy(player);
        if (proxy != null) {
            removeProxy(player, proxy, restoreSafePosition);
        } else if (hadTrackedLink) {
            LINKED_PROXY_IDS.remove(player.func_110124_au());
            player.func_213301_b(Pose.STANDING);
            player.func_226284_e_(false);
        }
    }

    /**
     * For a proxy reached without its owner. If the owner is online as a server player, it gets
     * the full removal with a safe position. Otherwise the proxy is only unmarked, released and
     * removed, and any link entry is left to expire lazily.
     */
    public static void removeOrphan(SusanooPilotEntity proxy) {
        if (proxy == null || proxy.field_70128_L) {
            return;
        }

        ServerPlayerEntity owner = proxy.getOwnerPlayer() instanceof ServerPlayerEntity
                ? (ServerPlayerEntity) proxy.getOwnerPlayer()
                : null;
        if (owner != null) {
            removeProxy(owner, proxy, true);
        } else {
            PREPARED_PROXIES.remove(proxy.func_110124_au());
            proxy.releasePilotControl();
            proxy.func_70106_y();
        }
    }

    /**
     * If the owner is still in a piloted mode, ending that mode handles teardown. Otherwise the
     * proxy is removed directly and the player is moved to a safe spot.
     */
    public static void failInvalidLink(ServerPlayerEntity owner, SusanooPilotEntity proxy) {
        SusanooModeSystem.ActiveState state = SusanooModeSystem.getActiveState(owner);
        if (state != null && SusanooModeSystem.usesPilotedHumanoidRuntime(state.getStage())) {
            SusanooModeSystem.endActiveMode(owner, true);
            return;
        }
        removeProxy(owner, proxy, true);
    }

    /**
     * Rate-limited by the proxy's shouldValidateSafePilotPosition for the current tick. The
     * proxy's position is remembered only if the player's own box fits there, so
     * findSafeDismountPosition can use it later.
     */
    public static void updateLastSafePosition(ServerPlayerEntity player, SusanooPilotEntity proxy) {
        if (player == null || proxy == null || player.field_70170_p != proxy.field_70170_p) {
            return;
        }
        if (!proxy.shouldValidateSafePilotPosition(player.field_70170_p.func_82737_E())) {
            return;
        }

        Vector3d candidate = new Vector3d(proxy.func_226277_ct_(), proxy.func_226278_cu_(), proxy.func_226281_cx_());
        if (canPlacePlayerAt(player, candidate)) {
            proxy.rememberSafePilotPosition(candidate);
        }
    }

    /**
     * Refreshes the proxy's authoritative pose only while the link is valid. Non-server owners are
     * ignored.
     */
    public static void refreshExecutionAnchor(Entity owner) {
        if (!(owner instanceof ServerPlayerEntity) || !(owner.field_70170_p instanceof ServerWorld)) {
            return;
        }
        ServerPlayerEntity player = (ServerPlayerEntity) owner;
        SusanooPilotEntity proxy = findCachedLinkedProxy(player);
        if (isValidLink(player, proxy)) {
            proxy.refreshAuthoritativePose();
        }
    }

    /**
     * Puts the player at the cockpit point computed from the proxy and the player's rotations. It
     * copies the proxy's velocity and ground flag and clears fall distance. Mismatched world,
     * ownership or a removed proxy is ignored silently.
     */
    public static void anchorPilot(ServerPlayerEntity player, SusanooPilotEntity proxy) {
        if (player == null || proxy == null
                || player.field_70170_p != proxy.field_70170_p
                || proxy.field_70128_L
                || !player.func_110124_au().equals(proxy.getOwnerUuid())) {
            return;
        }

        Vector3d cockpit = SusanooPilotCockpitPosition.resolve(proxy,
                player.field_70177_z,
                player.field_70759_as,
                player.field_70125_A,
                proxy.func_213283_Z() == Pose.CROUCHING);
        player.func_70107_b(cockpit.field_72450_a, cockpit.field_72448_b, cockpit.field_72449_c);
        player.func_213317_d(proxy.func_213322_ci());
        ((EntityOnGroundAccessor) player).iceeramen$setOnGround(proxy.func_233570_aj_());
        // Crouching is mirrored only outside perfect flight. During flight the player stands even
        // when the proxy is crouching.
        boolean crouching = !proxy.isPerfectFlightActive() && proxy.func_213283_Z() == Pose.CROUCHING;
        player.func_213301_b(crouching ? Pose.CROUCHING : Pose.STANDING);
        player.func_226284_e_(crouching);
        // Clearing fall distance on every anchor stops the carried player from building up fall
        // damage.
        player.field_70143_R = 0.0F;
    }

    /**
     * Dry run that discards the token and reports only whether the move would fit.
     */
    public static boolean canRelocateControlledBody(
            ServerPlayerEntity player, SusanooPilotEntity proxy, Vector3d desiredCockpitPosition) {
        return prepareControlledBodyRelocation(
                player, proxy, desiredCockpitPosition) != null;
    }

    /**
     * Uses the player's current rotations. With a null player the zero angles never matter,
     * because isValidLink rejects the call first.
     */
    @Nullable
    static ControlledBodyRelocation prepareControlledBodyRelocation(
            ServerPlayerEntity player, SusanooPilotEntity proxy,
            Vector3d desiredCockpitPosition) {
        return prepareControlledBodyRelocation(player, proxy, desiredCockpitPosition,
                player == null ? 0.0F : player.field_70177_z,
                player == null ? 0.0F : player.field_70759_as,
                player == null ? 0.0F : player.field_70125_A);
    }

    /**
     * Same flow as removeCachedLinkedProxy, but the proxy fades out through dismissProxy instead
     * of being removed at once.
     */
    public static void dismissCachedLinkedProxy(ServerPlayerEntity player, boolean restoreSafePosition) {
        if (player == null) {
            return;
        }

        boolean hadTrackedLink = LINKED_PROXY_IDS.containsKey(player.func_110124_au());
        SusanooPilotEntity proxy = findCachedLinkedProxy(player);
        if (proxy != null) {
            dismissProxy(player, proxy, restoreSafePosition);
        } else if (hadTrackedLink) {
            LINKED_PROXY_IDS.remove(player.func_110124_au());
            player.func_213301_b(Pose.STANDING);
            player.func_226284_e_(false);
        }
    }

    /**
     * Finds the body origin that puts the cockpit at the desired point and shifts the proxy's
     * current box by the difference. The shifted box must be loaded, inside the border and free of
     * collisions. An invalid link or any non-finite input gives null.
     */
    @Nullable
    private static ControlledBodyRelocation prepareControlledBodyRelocation(
            ServerPlayerEntity player, SusanooPilotEntity proxy, Vector3d desiredCockpitPosition,
            float ownerYawDegrees, float ownerHeadYawDegrees, float ownerPitchDegrees) {
        if (!isValidLink(player, proxy)
                || desiredCockpitPosition == null
                || !Double.isFinite(desiredCockpitPosition.field_72450_a)
                || !Double.isFinite(desiredCockpitPosition.field_72448_b)
                || !Double.isFinite(desiredCockpitPosition.field_72449_c)
                || !Float.isFinite(ownerYawDegrees)
                || !Float.isFinite(ownerHeadYawDegrees)
                || !Float.isFinite(ownerPitchDegrees)) {
            return null;
        }
        Vector3d destination = controlledBodyOriginForCockpit(proxy,
                desiredCockpitPosition, ownerYawDegrees, ownerHeadYawDegrees, ownerPitchDegrees);
        // Example: origin (10,64,10), current cockpit (10,66.5,10.5), desired cockpit
        // (20,70,10.5). The destination is (20,67.5,10) and the delta is (10,3.5,0).
        Vector3d delta = destination.func_178788_d(proxy.func_213303_ch());
        AxisAlignedBB shifted = proxy.func_174813_aQ()
                .func_72317_d(delta.field_72450_a, delta.field_72448_b, delta.field_72449_c);
        ServerWorld world = (ServerWorld) player.field_70170_p;
        if (!isBoundingBoxLoaded(world, shifted)
                || !ChidoriTechniqueSupport.isFullyInsideWorldBorder(player.field_70170_p, shifted)
                || !player.field_70170_p.func_226666_b_(proxy, shifted)
                .allMatch(shape -> shape.func_197766_b())) {
            return null;
        }
        return new ControlledBodyRelocation(player.func_110124_au(), proxy.func_110124_au(), world, destination);
    }

    /**
     * Prepares a same-world teleport of a piloted player to (x,y,z). The body is placed so the
     * cockpit lands on that point under the new yaw. If it cannot fit, the whole mode ends. Other
     * worlds, an invalid link or non-finite inputs return without changes.
     */
    public static void prepareForSameWorldPlayerTeleport(
            ServerPlayerEntity player, ServerWorld destinationWorld,
            double x, double y, double z, float yaw, float pitch) {
        if (player == null || destinationWorld == null || destinationWorld != player.field_70170_p) {
            return;
        }
        SusanooPilotEntity proxy = findLinkedProxy(player);
        if (!isValidLink(player, proxy)) {
            return;
        }
        Vector3d desiredCockpit = new Vector3d(x, y, z);
        if (!isFinite(desiredCockpit) || !Float.isFinite(yaw) || !Float.isFinite(pitch)) {
            return;
        }
        // Flight and movement are reset before the fit check, so they stay reset even when the
        // relocation fails and the mode ends.
        proxy.stopPerfectFlightForTeleport();
        proxy.resetMovementAfterControlledTeleport();
        ControlledBodyRelocation relocation = prepareControlledBodyRelocation(
                player, proxy, desiredCockpit, yaw, yaw, pitch);
        if (relocation == null) {
            SusanooModeSystem.endActiveMode(player, true);
            return;
        }
        // The player's rotations are set before relocating, so later anchoring uses the new
        // facing.
        player.field_70177_z = yaw;
        player.field_70759_as = yaw;
        player.field_70125_A = pitch;
        relocateProxyForPlayerTeleport(player, proxy, relocation, yaw);
    }

    /**
     * Moves the proxy only; the player is not moved here. Every body and head yaw field, current
     * and previous, is set to the teleport yaw so no turn is interpolated. The proxy is published,
     * metadata and teleport packets go out through the world, and the destination is recorded as
     * safe.
     */
    private static void relocateProxyForPlayerTeleport(
            ServerPlayerEntity player, SusanooPilotEntity proxy,
            ControlledBodyRelocation relocation, float yaw) {
        if (relocation == null || !relocation.matches(player, proxy) || !isValidLink(player, proxy)) {
            return;
        }
        Vector3d destination = relocation.bodyDestination;
        proxy.field_70177_z = yaw;
        proxy.field_70126_B = yaw;
        proxy.field_70761_aq = yaw;
        proxy.field_70760_ar = yaw;
        proxy.field_70759_as = yaw;
        proxy.field_70758_at = yaw;
        proxy.func_70634_a(destination.field_72450_a, destination.field_72448_b, destination.field_72449_c);
        SusanooMovementNetwork.publish(proxy);
        relocation.world.func_72863_F().func_217216_a(proxy,
                new SEntityMetadataPacket(proxy.func_145782_y(), proxy.func_184212_Q(), true));
        relocation.world.func_72863_F().func_217216_a(proxy,
                new SEntityTeleportPacket(proxy));
        proxy.rememberSafePilotPosition(destination);
    }

    /**
     * Carries out a relocation token: it resets flight and movement, moves and broadcasts the
     * proxy, and records the safe position. It then sends the player its new cockpit position
     * through its connection, broadcasts the player's teleport and anchors. A mismatched token or
     * an invalid link returns false with no changes.
     */
    static boolean teleportControlledBody(
            ServerPlayerEntity player, SusanooPilotEntity proxy,
            ControlledBodyRelocation relocation) {
        if (relocation == null || !relocation.matches(player, proxy)
                || !isValidLink(player, proxy)) {
            return false;
        }
        Vector3d destination = relocation.bodyDestination;
        proxy.stopPerfectFlightForTeleport();
        proxy.resetMovementAfterControlledTeleport();
        proxy.func_70634_a(destination.field_72450_a, destination.field_72448_b, destination.field_72449_c);
        relocation.world.func_72863_F().func_217216_a(proxy,
                new SEntityMetadataPacket(proxy.func_145782_y(), proxy.func_184212_Q(), true));
        relocation.world.func_72863_F().func_217216_a(proxy,
                new SEntityTeleportPacket(proxy));
        proxy.rememberSafePilotPosition(destination);
        // The cockpit is resolved after the proxy has moved, so it reflects the new body position.
        Vector3d cockpit = SusanooPilotCockpitPosition.resolve(
                proxy, player.field_70177_z, player.field_70759_as, player.field_70125_A,
                proxy.func_213283_Z() == Pose.CROUCHING);
        SusanooMovementNetwork.publish(proxy);
        // The empty set passed as the last argument means no coordinates are sent as relative, so
        // the player gets absolute cockpit coordinates.
        player.field_71135_a.func_175089_a(cockpit.field_72450_a, cockpit.field_72448_b, cockpit.field_72449_c,
                player.field_70177_z, player.field_70125_A, Collections.emptySet());
        relocation.world.func_72863_F().func_217218_b(player,
                new SEntityTeleportPacket(player));
        anchorPilot(player, proxy);
        return true;
    }

    /**
     * Token from prepareControlledBodyRelocation. commit methods use it only after matches
     * confirms the same player, proxy and world.
     */
    static final class ControlledBodyRelocation {
        private final UUID playerId;
        private final UUID proxyId;
        private final ServerWorld world;
        private final Vector3d bodyDestination;

        private ControlledBodyRelocation(UUID playerId, UUID proxyId, ServerWorld world,
                                         Vector3d bodyDestination) {
            this.playerId = playerId;
            this.proxyId = proxyId;
            this.world = world;
            this.bodyDestination = bodyDestination;
        }

        private boolean matches(ServerPlayerEntity player, SusanooPilotEntity proxy) {
            return player != null && proxy != null
                    && player.field_70170_p == world && proxy.field_70170_p == world
                    && playerId.equals(player.func_110124_au())
                    && proxyId.equals(proxy.func_110124_au());
        }
    }

    /**
     * Overload that takes the rotations from the player.
     */
    private static Vector3d controlledBodyOriginForCockpit(
            ServerPlayerEntity player, SusanooPilotEntity proxy,
            Vector3d desiredCockpitPosition) {
        return controlledBodyOriginForCockpit(
                proxy, desiredCockpitPosition, player.field_70177_z,
                player.field_70759_as, player.field_70125_A);
    }

    /**
     * The current cockpit is resolved as if flight had ended, matching the state after
     * stopPerfectFlightForTeleport.
     */
    private static Vector3d controlledBodyOriginForCockpit(
            SusanooPilotEntity proxy, Vector3d desiredCockpitPosition,
            float ownerYawDegrees, float ownerHeadYawDegrees, float ownerPitchDegrees) {
        Vector3d currentCockpit = SusanooPilotCockpitPosition.resolveAfterFlightEnds(
                proxy, ownerYawDegrees, ownerHeadYawDegrees,
                ownerPitchDegrees, proxy.func_213283_Z() == Pose.CROUCHING);
        return controlledBodyOriginForCockpit(
                proxy.func_213303_ch(), currentCockpit, desiredCockpitPosition);
    }

    /**
     * The body moves by the same offset as the cockpit: origin plus (desired minus current
     * cockpit). Any non-finite vector throws.
     */
    static Vector3d controlledBodyOriginForCockpit(
            Vector3d currentBodyOrigin, Vector3d currentCockpitPosition,
            Vector3d desiredCockpitPosition) {
        if (!isFinite(currentBodyOrigin) || !isFinite(currentCockpitPosition)
                || !isFinite(desiredCockpitPosition)) {
            throw new IllegalArgumentException(
                    "Controlled body relocation requires finite positions.");
        }
        return currentBodyOrigin.func_178787_e(
                desiredCockpitPosition.func_178788_d(currentCockpitPosition));
    }

    /**
     * Null or any NaN or infinite component counts as not finite.
     */
    private static boolean isFinite(Vector3d value) {
        return value != null && Double.isFinite(value.field_72450_a)
                && Double.isFinite(value.field_72448_b) && Double.isFinite(value.field_72449_c);
    }

    /**
     * Checks only the eight corners of the box, one BlockPos each. Null arguments count as
     * unloaded.
     */
    private static boolean isBoundingBoxLoaded(ServerWorld world, AxisAlignedBB bounds) {
        if (world == null || bounds == null) {
            return false;
        }
        double[] xs = {bounds.field_72340_a, bounds.field_72336_d};
        double[] ys = {bounds.field_72338_b, bounds.field_72337_e};
        double[] zs = {bounds.field_72339_c, bounds.field_72334_f};
        for (double x : xs) {
            for (double y : ys) {
                for (double z : zs) {
                    if (!world.func_175667_e(new BlockPos(x, y, z))) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Sends proxy damage on to the owner. Null input, the field_76368_d source and non-positive
     * amounts are refused. If a direct copy of the same stamp is still unmatched this tick, that
     * copy is consumed and nothing is sent. During the call FORWARDING_DAMAGE marks the hit as
     * forwarded, and the previous value is restored afterwards.
     */
    public static boolean forwardProxyDamage(ServerPlayerEntity owner, DamageSource source, float amount) {
        if (owner == null || source == null || source == DamageSource.field_76368_d || amount <= 0.0F) {
            return false;
        }
        if (hasOppositeDamageRoute(owner, source, DamageRoute.PROXY_FORWARDED)) return false;

        UUID previous = FORWARDING_DAMAGE.get();
        FORWARDING_DAMAGE.set(owner.func_110124_au());
        try {
            return owner.func_70097_a(source, amount);
        } finally {
            if (previous == null) {
                FORWARDING_DAMAGE.remove();
            } else {
                FORWARDING_DAMAGE.set(previous);
            }
        }
    }

    /**
     * Runs first, even for events that are already cancelled, and only for players with a valid
     * link. field_76368_d is always cancelled. Example for one tick: a forwarded hit is claimed
     * (forwarded 0 not below direct 0, forwarded becomes 1). The same source then hitting directly
     * is cancelled (direct 0 below forwarded 1), so only one copy lands.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void onOwnerAttacked(LivingAttackEvent event) {
        if (!(event.getEntityLiving() instanceof ServerPlayerEntity)) {
            return;
        }

        ServerPlayerEntity player = (ServerPlayerEntity) event.getEntityLiving();
        SusanooPilotEntity proxy = findCachedLinkedProxy(player);
        if (proxy == null || !isValidLink(player, proxy)) {
            return;
        }

        if (event.getSource() == DamageSource.field_76368_d) {
            event.setCanceled(true);
            return;
        }

        boolean forwarding = player.func_110124_au().equals(FORWARDING_DAMAGE.get());
        DamageRoute route = forwarding ? DamageRoute.PROXY_FORWARDED : DamageRoute.OWNER_DIRECT;
        if (!claimDamageRoute(player, event.getSource(), route)) {
            event.setCanceled(true);
        }
    }

    /**
     * Same as removeCachedLinkedProxy.
     */
    public static void removeLinkedProxy(ServerPlayerEntity player, boolean restoreSafePosition) {
        removeCachedLinkedProxy(player, restoreSafePosition);
    }

    /**
     * Lowest priority, so other logout handlers still see the player's link. It clears the
     * player's deduplicator, validation cache entry and link entry.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLogoutCleanup(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID playerId = event.getPlayer().func_110124_au();
        DAMAGE_DEDUPLICATORS.remove(playerId);
        LINK_VALIDATION_CACHE.remove(playerId);
        LINKED_PROXY_IDS.remove(playerId);
    }

    /**
     * How a hit reached the owner: through forwardProxyDamage, or straight to the player.
     */
    enum DamageRoute {
        PROXY_FORWARDED,
        OWNER_DIRECT;

        private DamageRoute opposite() {
            return this == PROXY_FORWARDED ? OWNER_DIRECT : PROXY_FORWARDED;
        }
    }

    // Counts, per game tick, how often each damage stamp arrived by each route.
    static final class DamageDeduplicator {
        /**
         * Long.MIN_VALUE makes the first stamp always trigger a reset.
         */
        private long tick = Long.MIN_VALUE;
        private final Map<DamageStamp, RouteCounts> routes = new HashMap<>();

        /**
         * Always counts the arrival. It returns false when this route had fewer arrivals than the
         * opposite one this tick, meaning this copy pairs with one already taken. For example, the
         * second of two forwards against two direct copies is allowed, because the counts are
         * equal.
         */
        boolean claim(DamageStamp stamp, DamageRoute incomingRoute) {
            prepare(stamp);
            RouteCounts counts = routes.computeIfAbsent(stamp, ignored -> new RouteCounts());
            boolean unmatchedOpposite = counts.count(incomingRoute) < counts.count(incomingRoute.opposite());
            counts.increment(incomingRoute);
            return !unmatchedOpposite;
        }

        /**
         * Unlike claim, it counts only when it returns true, meaning it consumes a pending
         * opposite copy. A forward with nothing pending is not counted here; onOwnerAttacked
         * counts it through claim.
         */
        boolean hasOpposite(DamageStamp stamp, DamageRoute incomingRoute) {
            prepare(stamp);
            RouteCounts counts = routes.computeIfAbsent(stamp, ignored -> new RouteCounts());
            if (counts.count(incomingRoute) >= counts.count(incomingRoute.opposite())) {
                return false;
            }
            counts.increment(incomingRoute);
            return true;
        }

        /**
         * Keeps only the current tick. A stamp from any other tick, earlier or later, clears every
         * count.
         */
        private void prepare(DamageStamp stamp) {
            if (stamp.tick != tick) {
                tick = stamp.tick;
                routes.clear();
            }
        }
    }

    /**
     * Arrival counters for one stamp within one tick.
     */
    private static final class RouteCounts {
        private int proxyForwarded;
        private int ownerDirect;

        private int count(DamageRoute route) {
            return route == DamageRoute.PROXY_FORWARDED ? proxyForwarded : ownerDirect;
        }

        private void increment(DamageRoute route) {
            if (route == DamageRoute.PROXY_FORWARDED) {
                proxyForwarded++;
            } else {
                ownerDirect++;
            }
        }
    }

    /**
     * Identifies a damage instance within one tick by type, immediate and true source entity ids,
     * and a fallback identity.
     */
    static final class DamageStamp {
        private final long tick;
        private final String damageType;
        private final UUID immediateSource;
        private final UUID trueSource;
        private final int sourceIdentity;

        DamageStamp(long tick, String damageType, @Nullable UUID immediateSource,
                    @Nullable UUID trueSource, int sourceIdentity) {
            this.tick = tick;
            this.damageType = damageType;
            this.immediateSource = immediateSource;
            this.trueSource = trueSource;
            this.sourceIdentity = sourceIdentity;
        }

        private static DamageStamp create(long tick, DamageSource source) {
            Entity immediate = source.func_76364_f();
            Entity trueEntity = source.func_76346_g();
            UUID immediateId = immediate == null ? null : immediate.func_110124_au();
            UUID trueId = trueEntity == null ? null : trueEntity.func_110124_au();
            // Without any entity, the source object's identity hash keeps unrelated environmental
            // hits apart. With an entity, it is 0, so different source objects with the same type
            // and entities count as the same damage.
            int identity = immediateId == null && trueId == null ? System.identityHashCode(source) : 0;
            return new DamageStamp(tick, source.func_76355_l(), immediateId, trueId, identity);
        }

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof DamageStamp)) {
                return false;
            }
            DamageStamp stamp = (DamageStamp) other;
            return tick == stamp.tick
                    && sourceIdentity == stamp.sourceIdentity
                    && damageType.equals(stamp.damageType)
                    && equal(immediateSource, stamp.immediateSource)
                    && equal(trueSource, stamp.trueSource);
        }

        @Override
        public int hashCode() {
            // Combines the same fields equals compares, so equal stamps share a hash.
            int result = Long.valueOf(tick).hashCode();
            result = 31 * result + damageType.hashCode();
            result = 31 * result + (immediateSource == null ? 0 : immediateSource.hashCode());
            result = 31 * result + (trueSource == null ? 0 : trueSource.hashCode());
            return 31 * result + sourceIdentity;
        }

        /**
         * Null-safe equality for the optional UUIDs.
         */
        private static boolean equal(Object left, Object right) {
            return left == right || left != null && left.equals(right);
        }
    }

    /**
     * Snapshot of one validation: every input the cache checks against, plus the result.
     */
    private static final class CachedLinkValidation {
        private final ServerWorld world;
        private final long gameTick;
        private final UUID proxyId;
        @Nullable
        private final UUID linkedProxyId;
        @Nullable
        private final INBT activeStateIdentity;
        private final int logicalStage;
        private final int susanooTypeOrdinal;
        private final boolean valid;

        private CachedLinkValidation(ServerWorld world, long gameTick, UUID proxyId,
                                     @Nullable UUID linkedProxyId, @Nullable INBT activeStateIdentity,
                                     int logicalStage, int susanooTypeOrdinal, boolean valid) {
            this.world = world;
            this.gameTick = gameTick;
            this.proxyId = proxyId;
            this.linkedProxyId = linkedProxyId;
            this.activeStateIdentity = activeStateIdentity;
            this.logicalStage = logicalStage;
            this.susanooTypeOrdinal = susanooTypeOrdinal;
            this.valid = valid;
        }
    }

    /**
     * Read-mostly check used before forwarding. It only records an arrival when it consumes an
     * opposite copy.
     */
    private static boolean hasOppositeDamageRoute(ServerPlayerEntity player, DamageSource source,
                                                  DamageRoute incomingRoute) {
        DamageDeduplicator deduplicator = DAMAGE_DEDUPLICATORS.computeIfAbsent(
                player.func_110124_au(), ignored -> new DamageDeduplicator());
        return deduplicator.hasOpposite(
                DamageStamp.create(player.field_70170_p.func_82737_E(), source), incomingRoute);
    }

    /**
     * Records the arrival and tells onOwnerAttacked whether to let the hit through.
     */
    private static boolean claimDamageRoute(ServerPlayerEntity player, DamageSource source,
                                            DamageRoute route) {
        DamageDeduplicator deduplicator = DAMAGE_DEDUPLICATORS.computeIfAbsent(
                player.func_110124_au(), ignored -> new DamageDeduplicator());
        return deduplicator.claim(DamageStamp.create(player.field_70170_p.func_82737_E(), source), route);
    }

    /**
     * Full scan of the world's entities for live proxies owned by the player. It returns an empty,
     * modifiable list for a null player or a non-server world.
     */
    private static List<SusanooPilotEntity> findAllForOwner(ServerPlayerEntity player) {
        if (player == null || !(player.field_70170_p instanceof ServerWorld)) {
            return new ArrayList<>();
        }
        UUID ownerId = player.func_110124_au();
        return ((ServerWorld) player.field_70170_p).getEntities()
                .filter(entity -> entity instanceof SusanooPilotEntity)
                .map(entity -> (SusanooPilotEntity) entity)
                .filter(entity -> !entity.field_70128_L && ownerId.equals(entity.getOwnerUuid()))
                .collect(Collectors.toList());
    }

    /**
     * Prefers the cached proxy, otherwise takes the first owned proxy found in the world. It links
     * that proxy and removes every other owned proxy without restoring position, leaving exactly
     * one.
     */
    @Nullable
    private static SusanooPilotEntity findLinkedProxyForRecovery(ServerPlayerEntity player) {
        SusanooPilotEntity cached = findCachedLinkedProxy(player);
        List<SusanooPilotEntity> matches = findAllForOwner(player);
        SusanooPilotEntity retained = cached;
        if (retained == null && !matches.isEmpty()) {
            retained = matches.get(0);
        }
        if (retained == null) {
            return null;
        }

        LINKED_PROXY_IDS.put(player.func_110124_au(), retained.func_110124_au());
        for (SusanooPilotEntity match : matches) {
            if (match != retained) {
                removeProxy(player, match, false);
            }
        }
        return retained;
    }

    /**
     * Removes every owned proxy. Only the one chosen as restoreFrom moves the player to a safe
     * spot. A cached proxy missing from the scan is removed separately. When nothing is found, the
     * link is cleared and the pose reset.
     */
    private static void removeLinkedProxiesForRecovery(ServerPlayerEntity player, boolean restoreSafePosition) {
        SusanooPilotEntity cached = findCachedLinkedProxy(player);
        List<SusanooPilotEntity> matches = findAllForOwner(player);
        SusanooPilotEntity restoreFrom = cached;
        if (restoreFrom == null && !matches.isEmpty()) {
            restoreFrom = matches.get(0);
        }

        for (SusanooPilotEntity match : matches) {
            removeProxy(player, match, restoreSafePosition && match == restoreFrom);
        }
        if (cached != null && !matches.contains(cached)) {
            removeProxy(player, cached, restoreSafePosition);
        } else if (restoreFrom == null) {
            LINKED_PROXY_IDS.remove(player.func_110124_au());
            player.func_213301_b(Pose.STANDING);
            player.func_226284_e_(false);
        }
    }

    /**
     * The two-argument remove clears the link only if it still names this proxy, so removing an
     * old proxy keeps a newer link. The safe spot is found while the proxy still exists, and the
     * teleport happens after removal and only for a living player.
     */
    private static void removeProxy(ServerPlayerEntity player, SusanooPilotEntity proxy, boolean restoreSafePosition) {
        if (proxy == null) {
            return;
        }

        PREPARED_PROXIES.remove(proxy.func_110124_au());
        if (player != null) {
            LINKED_PROXY_IDS.remove(player.func_110124_au(), proxy.func_110124_au());
        }
        Vector3d safe = restoreSafePosition && player != null ? findSafeDismountPosition(player, proxy) : null;
        proxy.releasePilotControl();
        if (player != null) {
            player.func_213301_b(Pose.STANDING);
            player.func_226284_e_(false);
            player.field_70143_R = 0.0F;
        }
        proxy.func_70106_y();
        if (safe != null && player != null && player.func_70089_S() && !player.field_70128_L) {
            player.func_70634_a(safe.field_72450_a, safe.field_72448_b, safe.field_72449_c);
        }
    }

    /**
     * Same steps as removeProxy, but the proxy starts its dismissal fade instead of being removed
     * right away.
     */
    private static void dismissProxy(ServerPlayerEntity player, SusanooPilotEntity proxy, boolean restoreSafePosition) {
        if (proxy == null) {
            return;
        }

        PREPARED_PROXIES.remove(proxy.func_110124_au());
        if (player != null) {
            LINKED_PROXY_IDS.remove(player.func_110124_au(), proxy.func_110124_au());
        }
        Vector3d safe = restoreSafePosition && player != null ? findSafeDismountPosition(player, proxy) : null;
        proxy.beginDismissalFade();
        if (player != null) {
            player.func_213301_b(Pose.STANDING);
            player.func_226284_e_(false);
            player.field_70143_R = 0.0F;
        }
        if (safe != null && player != null && player.func_70089_S() && !player.field_70128_L) {
            player.func_70634_a(safe.field_72450_a, safe.field_72448_b, safe.field_72449_c);
        }
    }

    /**
     * Tries the proxy position first, then eight directions at radius 1.3 for height offsets 0 to
     * 3, then the last safe position, and returns the first spot where the player fits. Example:
     * direction 2 gives angle pi/2, so the offset is (0, y, 1.3). If nothing fits, it returns the
     * last safe position or the unchecked proxy position.
     */
    private static Vector3d findSafeDismountPosition(ServerPlayerEntity player, SusanooPilotEntity proxy) {
        List<Vector3d> candidates = new ArrayList<>();
        candidates.add(new Vector3d(proxy.func_226277_ct_(), proxy.func_226278_cu_(), proxy.func_226281_cx_()));
        double radius = 1.3F;
        for (int y = 0; y <= 3; y++) {
            for (int direction = 0; direction < 8; direction++) {
                double angle = Math.PI * 2.0D * direction / 8.0D;
                candidates.add(new Vector3d(
                        proxy.func_226277_ct_() + Math.cos(angle) * radius,
                        proxy.func_226278_cu_() + y,
                        proxy.func_226281_cx_() + Math.sin(angle) * radius));
            }
        }

        Vector3d fallback = proxy.getLastSafePilotPosition();
        if (fallback != null) {
            candidates.add(fallback);
        }

        for (Vector3d candidate : candidates) {
            if (canPlacePlayerAt(player, candidate)) {
                return candidate;
            }
        }

        return fallback == null
                ? new Vector3d(proxy.func_226277_ct_(), proxy.func_226278_cu_(), proxy.func_226281_cx_())
                : fallback;
    }

    /**
     * Checks that the candidate is finite and its block is inside the world border. Then the
     * player's current box, moved to the candidate, must have every collision shape pass
     * func_197766_b.
     */
    private static boolean canPlacePlayerAt(ServerPlayerEntity player, Vector3d candidate) {
        if (player == null || candidate == null || !Double.isFinite(candidate.field_72450_a)
                || !Double.isFinite(candidate.field_72448_b) || !Double.isFinite(candidate.field_72449_c)) {
            return false;
        }

        if (!player.field_70170_p.func_175723_af().func_177746_a(new BlockPos(candidate))) {
            return false;
        }
        AxisAlignedBB shifted = player.func_174813_aQ()
                .func_72317_d(candidate.field_72450_a - player.func_226277_ct_(),
                        candidate.field_72448_b - player.func_226278_cu_(),
                        candidate.field_72449_c - player.func_226281_cx_());
        return player.field_70170_p.func_226666_b_(player, shifted)
                .allMatch(shape -> shape.func_197766_b());
    }

    /**
     * Throws IllegalArgumentException for a null player, a missing world, or a world with
     * field_72995_K set. The source text names the calling operation in the message.
     */
    private static void requirePlayer(ServerPlayerEntity player, String source) {
        if (player == null || player.field_70170_p == null || player.field_70170_p.field_72995_K) {
            throw new IllegalArgumentException(source + " requires a server player with a world.");
        }
    }
}
