/*
 * Runs server-side hold and take interactions between players and mission objective props, keyed
 * by player UUID. handleInput takes client CANCEL, KEEPALIVE and start messages. A start that
 * passes the sequence check and validate either completes a TAKE objective at once or opens a
 * Session, which tick later completes after its required ticks or cancels when validation fails or
 * keepalives stop. The three static maps are shared mutable state, and only putSession,
 * removeSession and clearRuntime write SESSIONS and the per-world counts, which keeps them in
 * step. Results reach the client through VillageMissionInteractionNetwork.sendState.
 */
package net.mcreator.iceeramen.systems.villagemissions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.mcreator.iceeramen.systems.villagemissions.testing.VillageMissionCoordinateTestSystem;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.network.play.server.SCollectItemPacket;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;

/** Owns all authoritative E/right-click interaction sessions for mission props. */
public final class VillageMissionInteractionService {

    /**
     * Reach along the look ray; isAimedAt compares squared distances against 5.0 * 5.0 = 25.0.
     */
    private static final double MAX_REACH = 5.0D;
    /**
     * tick cancels a session once now minus lastHeartbeatTick exceeds this value, so a gap of
     * exactly 10 still passes.
     */
    private static final long HEARTBEAT_TIMEOUT_TICKS = 10L;
    /**
     * Holds at most one active hold Session per player UUID.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    /**
     * Counts SESSIONS entries per world through incrementWorld and decrementWorld; a world with no
     * sessions has no key rather than a stored zero.
     */
    private static final Map<ServerWorld, Integer> SESSION_COUNTS_BY_WORLD = new HashMap<>();
    /**
     * Holds the last accepted start sequence per player and outlives the session itself; only
     * cancelPlayer and clearRuntime remove entries.
     */
    private static final Map<UUID, Integer> LAST_START_SEQUENCES = new HashMap<>();

    private VillageMissionInteractionService() {}

    /**
     * CANCEL and KEEPALIVE only act on the current session when both entityId and sequence match
     * it; any other action is handled as a start request. Input is ignored for a null player or
     * action, or when the player's world is not a ServerWorld.
     */
    public static void handleInput(ServerPlayerEntity player, VillageMissionInteractionNetwork.InputAction action,
                                   int entityId, int sequence) {
        if (player == null || action == null || !(player.field_70170_p instanceof ServerWorld)) return;
        UUID playerId = player.func_110124_au();
        Session current = SESSIONS.get(playerId);
        if (action == VillageMissionInteractionNetwork.InputAction.CANCEL) {
            if (current != null && current.matches(entityId, sequence)) cancelSession(player, current, true);
            return;
        }
        if (action == VillageMissionInteractionNetwork.InputAction.KEEPALIVE) {
            // A keepalive for another entity or sequence, such as one left over from an earlier
            // start, is ignored instead of cancelling the current session.
            if (current == null || !current.matches(entityId, sequence)) return;
            VillageMissionObjectivePropEntity prop = current.resolveTarget();
            // Each keepalive reruns the full validate check, so looking away, moving out of reach
            // or a change of objective ends the session here without waiting for tick.
            if (prop == null || validate(player, prop) == null) {
                cancelSession(player, current, true);
                return;
            }
            // Only a keepalive that passes validation refreshes the heartbeat that tick measures
            // against HEARTBEAT_TIMEOUT_TICKS.
            current.lastHeartbeatTick = player.func_71121_q().func_82737_E();
            return;
        }

        // Never allow a stale/reordered START to replace a newer interaction.
        if (!acceptStartSequence(playerId, sequence)) return;
        // The sequence is recorded before the target is checked, so even a start that fails below
        // replaces any running session, which is cancelled with a notice to the client.
        if (current != null) cancelSession(player, current, true);

        // A missing entity, or one of another type, gets a CANCELLED reply carrying the requested
        // id and sequence.
        Entity raw = player.func_71121_q().func_73045_a(entityId);
        if (!(raw instanceof VillageMissionObjectivePropEntity)) {
            sendCanonicalState(player, VillageMissionInteractionNetwork.InteractionState.CANCELLED, entityId, sequence);
            return;
        }
        VillageMissionObjectivePropEntity prop = (VillageMissionObjectivePropEntity) raw;
        TargetContext context = validate(player, prop);
        if (context == null) {
            sendCanonicalState(player, VillageMissionInteractionNetwork.InteractionState.CANCELLED, entityId, sequence);
            return;
        }

        // TAKE objectives need no hold: they finish on the start message itself and no Session is
        // stored.
        if (context.objective.interactionAction == VillageMissionTypes.InteractionAction.TAKE) {
            complete(player, prop, context, entityId, sequence);
            return;
        }
        long now = player.func_71121_q().func_82737_E();
        // The session records both the prop's UUID and its numeric id, and resolveTarget later
        // requires both, plus the instance and objective ids, to match. requiredTicks comes from
        // the prop's hold ticks, which validate has just confirmed equal the objective's
        // holdTicks.
        Session session = new Session(player.func_71121_q(), prop.func_110124_au(), prop.func_145782_y(),
                context.instance.instanceId, context.objective.id, sequence, now, prop.getHoldTicks());
        putSession(playerId, session);
        // STARTED carries the start tick and required ticks, while sendCanonicalState sends 0 for
        // both fields.
        VillageMissionInteractionNetwork.sendState(player, VillageMissionInteractionNetwork.InteractionState.STARTED,
                entityId, sequence, now, session.requiredTicks);
    }

    /** A validated Forge fallback E/right-click uses the same authority path. */
    public static boolean handleVanillaInteract(ServerPlayerEntity player, VillageMissionObjectivePropEntity prop) {
        TargetContext context = validate(player, prop);
        if (context == null) return false;
        if (context.objective.interactionAction != VillageMissionTypes.InteractionAction.TAKE) return true; // E is owned by hold input.
        boolean completed = VillageMissionEngine.completeObjectivePropInteraction(player, prop);
        if (completed) {
            // On success the player receives a pickup packet for the prop with count 1, and a
            // sound plays at the player with a pitch from 1.2 up to just below 1.4.
            player.field_71135_a.func_147359_a(new SCollectItemPacket(prop.func_145782_y(), player.func_145782_y(), 1));
            player.func_71121_q().func_184148_a(null, player.func_226277_ct_(), player.func_226278_cu_(), player.func_226281_cx_(),
                    SoundEvents.field_187638_cR, SoundCategory.PLAYERS, 0.35F,
                    1.2F + player.func_70681_au().nextFloat() * 0.2F);
        }
        return completed;
    }

    /**
     * Handles only sessions of the given world. A session is dropped without a message when its
     * player cannot be found, is in another world or is not alive. It is cancelled with a notice
     * when the target no longer validates, the objective is no longer HOLD_INSPECT or keepalives
     * have stopped. Otherwise it completes once the hold time is reached.
     */
    public static void tick(ServerWorld world) {
        // The per-world count lets a world with no sessions skip the copy of SESSIONS made below.
        if (!hasSessionsFor(world)) return;
        long now = world.func_82737_E();
        // Iterate over a copy so sessions can be removed inside the loop.
        for (Map.Entry<UUID, Session> entry : new ArrayList<>(SESSIONS.entrySet())) {
            Session session = entry.getValue();
            if (session.world != world) continue;
            // The player is looked up by the session's UUID key; when that finds no one, the
            // session is removed with no message.
            ServerPlayerEntity player = world.func_73046_m().func_184103_al().func_177451_a(entry.getKey());
            if (player == null || player.field_70170_p != world || player.field_70128_L || !player.func_70089_S()) {
                removeSession(entry.getKey());
                continue;
            }
            VillageMissionObjectivePropEntity prop = session.resolveTarget();
            TargetContext context = prop == null ? null : validate(player, prop);
            // Example: a last keepalive at tick 105 survives until now is 115, a gap of 10, and is
            // cancelled at 116, a gap of 11.
            if (context == null || context.objective.interactionAction != VillageMissionTypes.InteractionAction.HOLD_INSPECT
                    || now - session.lastHeartbeatTick > HEARTBEAT_TIMEOUT_TICKS) {
                cancelSession(player, session, true);
                continue;
            }
            // Example: startTick 100 with requiredTicks 40 completes on the first tick where now
            // is 140 or later. Because the heartbeat check runs first, such a hold also needs
            // keepalives no more than 10 ticks apart.
            if (now - session.startTick >= session.requiredTicks) {
                // Remove the session before completing it.
                removeSession(entry.getKey());
                complete(player, prop, context, session.entityId, session.sequence);
            }
        }
    }

    /**
     * A client notice is requested only when the player has the handler that packets are sent
     * through.
     */
    public static void cancelPlayer(ServerPlayerEntity player) {
        cancelPlayer(player, player != null && player.field_71135_a != null);
    }

    /** Drops the player's session and start sequence; notifyClient controls whether a cancelled state is sent. */
    public static void cancelPlayer(ServerPlayerEntity player, boolean notifyClient) {
        if (player == null) return;
        Session session = removeSession(player.func_110124_au());
        if (session != null && notifyClient) sendCanonicalState(player, VillageMissionInteractionNetwork.InteractionState.CANCELLED,
                session.entityId, session.sequence);
        // With the entry gone, the next start from this player is accepted whatever its number.
        LAST_START_SEQUENCES.remove(player.func_110124_au());
    }

    /** Cancels hold sessions belonging to the given mission instance. */
    public static void cancelInstance(UUID instanceId) {
        if (instanceId == null || SESSIONS.isEmpty()) return;
        for (Map.Entry<UUID, Session> entry : new ArrayList<>(SESSIONS.entrySet())) {
            Session session = entry.getValue();
            if (!instanceId.equals(session.instanceId)) continue;
            removeSession(entry.getKey());
            ServerPlayerEntity player = session.world.func_73046_m().func_184103_al().func_177451_a(entry.getKey());
            if (player != null && player.field_70170_p == session.world && player.field_71135_a != null) {
                sendCanonicalState(player, VillageMissionInteractionNetwork.InteractionState.CANCELLED,
                        session.entityId, session.sequence);
            }
        }
    }

    /**
     * Coordinate test props stay valid while their test is active; other props need a current identity and
     * either an activated objective or a pending placement validation.
     */
    public static boolean isPropStillValid(VillageMissionObjectivePropEntity prop) {
        UUID coordinateTestOwner = VillageMissionInteractables.coordinateTestOwner(prop);
        if (coordinateTestOwner != null) {
            return VillageMissionCoordinateTestSystem.isEncounterTestActive(coordinateTestOwner);
        }
        if (!isPropIdentityCurrent(prop)) return false;

        // The cast is unchecked here because isPropIdentityCurrent has already returned false for
        // any world that is not a ServerWorld.
        VillageMissionInstance instance = VillageMissionSavedData.get((ServerWorld) prop.field_70170_p)
                .getInstance(prop.getMissionInstanceId());
        VillageMissionDefinition.Objective objective = instance == null ? null : instance.currentObjective();
        // A pending placement validation counts in favour of validity here, while validate rejects
        // such props outright.
        return instance != null && objective != null && (instance.objectiveActivated
                || VillageMissionEngine.isLoadedObjectivePropPlacementValidationPending(prop));
    }

    /** Checks that the prop still matches the current objective of its mission, ignoring activation. */
    public static boolean isPropIdentityCurrent(VillageMissionObjectivePropEntity prop) {
        // Props without a world, outside a ServerWorld or without mission identity return false
        // before any saved data is read.
        if (prop == null || prop.field_70170_p == null || prop.field_70170_p.field_72995_K
                || !prop.hasValidMissionIdentity() || !(prop.field_70170_p instanceof ServerWorld)) return false;

        VillageMissionInstance instance = VillageMissionSavedData.get((ServerWorld) prop.field_70170_p)
                .getInstance(prop.getMissionInstanceId());
        if (instance == null || instance.isTerminal()) return false;
        VillageMissionDefinition.Objective objective = instance.currentObjective();
        // These are the same objective checks validate makes, without the participant, activation
        // and aim checks.
        return objective != null && objective.id.equals(prop.getMissionObjectiveId())
                && (objective.type == VillageMissionTypes.ObjectiveType.INTERACT
                || objective.type == VillageMissionTypes.ObjectiveType.DELIVER)
                && objective.interactionAction != null
                && objective.interactionAction != VillageMissionTypes.InteractionAction.CONTACT
                && objective.interactionAction == prop.getInteractionAction()
                && objective.interactionVisual == prop.getInteractionVisual()
                && objective.holdTicks == prop.getHoldTicks();
    }

    /**
     * Checks a marker entity recognised by VillageMissionInteractables. It needs a non-terminal,
     * activated instance whose current objective id the marker carries and whose action is not
     * CONTACT. Unlike isPropIdentityCurrent, it does not check objective type, visual or hold
     * ticks.
     */
    public static boolean isLegacyMarkerStillValid(Entity marker) {
        if (marker == null || marker.field_70170_p == null || marker.field_70170_p.field_72995_K
                || !(marker.field_70170_p instanceof ServerWorld) || !VillageMissionInteractables.isLegacyInteractable(marker)) {
            return false;
        }
        UUID instanceId = VillageMissionInteractables.instanceId(marker);
        VillageMissionInstance instance = VillageMissionSavedData.get((ServerWorld) marker.field_70170_p).getInstance(instanceId);
        // A missing or terminal instance leaves objective null, which also guards the instance
        // dereference on the next statement.
        VillageMissionDefinition.Objective objective = instance == null || instance.isTerminal()
                ? null : instance.currentObjective();
        return objective != null && instance.objectiveActivated
                && objective.id.equals(VillageMissionInteractables.objectiveId(marker))
                && objective.interactionAction != VillageMissionTypes.InteractionAction.CONTACT;
    }

    /**
     * Shared finish for instant TAKE and for held interactions. The engine decides the outcome,
     * and a refusal becomes CANCELLED for the same entity and sequence.
     */
    private static void complete(ServerPlayerEntity player, VillageMissionObjectivePropEntity prop,
                                 TargetContext context, int entityId, int sequence) {
        VillageMissionTypes.InteractionAction action = context.objective.interactionAction;
        if (!VillageMissionEngine.completeObjectivePropInteraction(player, prop)) {
            sendCanonicalState(player, VillageMissionInteractionNetwork.InteractionState.CANCELLED, entityId, sequence);
            return;
        }
        // TAKE sends a pickup packet and a varied-pitch sound at the player; any other action
        // plays a fixed sound at the prop.
        if (action == VillageMissionTypes.InteractionAction.TAKE) {
            player.field_71135_a.func_147359_a(new SCollectItemPacket(entityId, player.func_145782_y(), 1));
            player.func_71121_q().func_184148_a(null, player.func_226277_ct_(), player.func_226278_cu_(), player.func_226281_cx_(),
                    SoundEvents.field_187638_cR, SoundCategory.PLAYERS, 0.35F,
                    1.2F + player.func_70681_au().nextFloat() * 0.2F);
        } else {
            player.func_71121_q().func_184148_a(null, prop.func_226277_ct_(), prop.func_226278_cu_(), prop.func_226281_cx_(),
                    SoundEvents.field_190021_aL, SoundCategory.PLAYERS, 0.45F, 1.15F);
        }
        sendCanonicalState(player, VillageMissionInteractionNetwork.InteractionState.COMPLETED, entityId, sequence);
    }

    /**
     * Returns null on any failure, or else the instance with its current objective. The instance
     * must exist, must not be terminal and must be activated, and the player must be an ACTIVE
     * participant. The objective must match the prop's objective id, action, visual and hold
     * ticks, have type INTERACT or DELIVER, and have an action other than null or CONTACT.
     */
    private static TargetContext validate(ServerPlayerEntity player, VillageMissionObjectivePropEntity prop) {
        // isAimedAt is the last condition, so the ray and block traces run only after every
        // cheaper check has passed.
        if (player == null || prop == null || player.func_175149_v() || player.field_70128_L || !player.func_70089_S()
                || player.field_71070_bA != player.field_71069_bz || player.field_70170_p != prop.field_70170_p
                || !(player.field_70170_p instanceof ServerWorld) || !prop.func_70089_S() || !prop.hasValidMissionIdentity()
                || VillageMissionEngine.isLoadedObjectivePropPlacementValidationPending(prop)
                || !isAimedAt(player, prop)) return null;

        ServerWorld world = (ServerWorld) player.field_70170_p;
        VillageMissionInstance instance = VillageMissionSavedData.get(world).getInstance(prop.getMissionInstanceId());
        if (instance == null || instance.isTerminal() || !instance.objectiveActivated) return null;
        VillageMissionInstance.Participant participant = instance.participants.get(player.func_110124_au());
        VillageMissionDefinition.Objective objective = instance.currentObjective();
        if (participant == null || participant.state != VillageMissionTypes.ParticipantState.ACTIVE
                || objective == null || !objective.id.equals(prop.getMissionObjectiveId())
                || (objective.type != VillageMissionTypes.ObjectiveType.INTERACT
                && objective.type != VillageMissionTypes.ObjectiveType.DELIVER)
                || objective.interactionAction == null
                || objective.interactionAction == VillageMissionTypes.InteractionAction.CONTACT
                || objective.interactionAction != prop.getInteractionAction()
                || objective.interactionVisual != prop.getInteractionVisual()
                || objective.holdTicks != prop.getHoldTicks()) return null;
        return new TargetContext(instance, objective);
    }

    /** Requires the look ray to reach the prop within reach without a block in between. */
    private static boolean isAimedAt(ServerPlayerEntity player, VillageMissionObjectivePropEntity prop) {
        Vector3d eye = player.func_174824_e(1.0F);
        Vector3d look = player.func_70040_Z();
        // A look vector below 1.0E-6 by this measure is treated as aiming at nothing, before it is
        // normalized on the next line.
        if (look.func_189985_c() < 1.0E-6D) return false;
        // The segment end lies MAX_REACH along the look direction from the eye.
        Vector3d end = eye.func_178787_e(look.func_72432_b().func_186678_a(MAX_REACH));
        AxisAlignedBB bounds = prop.getInteractionBoundingBox();
        // If the eye is already inside the prop's interaction box, the hit point is the eye itself
        // at distance 0; otherwise it is where the segment first meets the box, if it does.
        Optional<Vector3d> intersection = bounds.func_72318_a(eye)
                ? Optional.of(eye) : bounds.func_216365_b(eye, end);
        if (!intersection.isPresent()) return false;

        // Compare squared distance to avoid sqrt on this server-side validation path.
        double entityDistanceSq = eye.func_72436_e(intersection.get());
        // Example: a hit 4 units away gives 16, within the limit of 25; a hit 6 units away gives
        // 36 and fails.
        if (entityDistanceSq > MAX_REACH * MAX_REACH) return false;

        // Blocks are traced from the eye only as far as the prop hit point, using collision shapes
        // and ignoring fluids.
        RayTraceContext traceContext = new RayTraceContext(eye, intersection.get(),
                RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, player);
        BlockRayTraceResult blockHit = player.field_70170_p.func_217299_a(traceContext);
        // A block blocks only if it is nearer than the prop. The 0.01 added to the block's squared
        // distance lets a block hit at almost the same point still pass: with the prop at squared
        // distance 9.0, a block at 8.995 gives 9.005 and passes.
        return blockHit.func_216346_c() == RayTraceResult.Type.MISS
                || eye.func_72436_e(blockHit.func_216347_e()) + 0.01D >= entityDistanceSq;
    }

    /**
     * A player's first start is always accepted; later ones must be newer by isNewerSequence, and
     * each accepted one becomes the new baseline. Repeating the same sequence gives a distance of
     * 0 and is rejected.
     */
    private static boolean acceptStartSequence(UUID playerId, int sequence) {
        Integer previous = LAST_START_SEQUENCES.get(playerId);
        if (previous != null && !isNewerSequence(previous, sequence)) return false;
        LAST_START_SEQUENCES.put(playerId, sequence);
        return true;
    }

    /**
     * Compares sequences on a circle of 1,000,000,000 values, so a number that wraps past the top
     * still counts as newer. Example: previous 999,999,998 and candidate 2 give (2 - 999,999,998 +
     * 1,000,000,000) % 1,000,000,000 = 4, which is newer. Candidate 5 after previous 10 gives
     * 999,999,995, more than half the modulus, so it is older.
     */
    static boolean isNewerSequence(int previous, int candidate) {
        long modulus = 1000000000L;
        long forwardDistance = ((long) candidate - previous + modulus) % modulus;
        return forwardDistance > 0L && forwardDistance <= modulus / 2L;
    }

    /**
     * Removes whatever session the player currently holds; the session argument only supplies the
     * entity id and sequence for the notice. Callers here pass that same session.
     */
    private static void cancelSession(ServerPlayerEntity player, Session session, boolean notifyClient) {
        if (player != null) removeSession(player.func_110124_au());
        if (notifyClient && player != null && player.field_71135_a != null) {
            sendCanonicalState(player, VillageMissionInteractionNetwork.InteractionState.CANCELLED,
                    session.entityId, session.sequence);
        }
    }

    /**
     * Every state sent through here goes out with 0 for the tick and required-tick fields.
     */
    private static void sendCanonicalState(ServerPlayerEntity player,
                                           VillageMissionInteractionNetwork.InteractionState state,
                                           int entityId, int sequence) {
        VillageMissionInteractionNetwork.sendState(player, state, entityId, sequence, 0L, 0);
    }

    /**
     * A null world and a missing entry both mean no sessions.
     */
    static boolean hasSessionsFor(ServerWorld world) {
        if (world == null) return false;
        Integer count = SESSION_COUNTS_BY_WORLD.get(world);
        return count != null && count > 0;
    }

    /**
     * Empties all three maps without sending any client notices.
     */
    static void clearRuntime() {
        SESSIONS.clear();
        SESSION_COUNTS_BY_WORLD.clear();
        LAST_START_SEQUENCES.clear();
    }

    /**
     * Replacing a player's session moves one count from the old session's world to the new one, so
     * the counts stay equal to the SESSIONS entries per world.
     */
    private static void putSession(UUID playerId, Session session) {
        Session previous = SESSIONS.put(playerId, session);
        if (previous != null) decrementWorld(previous.world);
        incrementWorld(session.world);
    }

    /**
     * Returns the removed session, or null when the player had none, in which case no count
     * changes.
     */
    private static Session removeSession(UUID playerId) {
        Session removed = SESSIONS.remove(playerId);
        if (removed != null) decrementWorld(removed.world);
        return removed;
    }

    private static void incrementWorld(ServerWorld world) {
        Integer count = SESSION_COUNTS_BY_WORLD.get(world);
        SESSION_COUNTS_BY_WORLD.put(world, count == null ? 1 : count + 1);
    }

    /**
     * A count of 1 or a missing entry removes the key, so no world is ever stored with a zero
     * count.
     */
    private static void decrementWorld(ServerWorld world) {
        Integer count = SESSION_COUNTS_BY_WORLD.get(world);
        if (count == null || count <= 1) SESSION_COUNTS_BY_WORLD.remove(world);
        else SESSION_COUNTS_BY_WORLD.put(world, count - 1);
    }

    /**
     * Result of a successful validate: the instance and the objective that was checked against the
     * prop.
     */
    private static final class TargetContext {
        private final VillageMissionInstance instance;
        private final VillageMissionDefinition.Objective objective;
        private TargetContext(VillageMissionInstance instance, VillageMissionDefinition.Objective objective) {
            this.instance = instance;
            this.objective = objective;
        }
    }

    /**
     * One player's hold in progress. Every field is fixed at start except lastHeartbeatTick, which
     * begins at startTick so the first timeout check measures from the start.
     */
    private static final class Session {
        private final ServerWorld world;
        private final UUID targetId;
        private final int entityId;
        private final UUID instanceId;
        private final String objectiveId;
        private final int sequence;
        private final long startTick;
        private final int requiredTicks;
        private long lastHeartbeatTick;

        private Session(ServerWorld world, UUID targetId, int entityId, UUID instanceId,
                        String objectiveId, int sequence, long startTick, int requiredTicks) {
            this.world = world;
            this.targetId = targetId;
            this.entityId = entityId;
            this.instanceId = instanceId;
            this.objectiveId = objectiveId;
            this.sequence = sequence;
            this.startTick = startTick;
            this.lastHeartbeatTick = startTick;
            this.requiredTicks = requiredTicks;
        }

        /**
         * Both the numeric entity id and the start sequence must match, so messages about an
         * earlier start on the same prop are ignored.
         */
        private boolean matches(int entityId, int sequence) {
            return this.entityId == entityId && this.sequence == sequence;
        }

        /**
         * Finds the prop by UUID in the session's world. Returns null unless its numeric id,
         * instance id and objective id all still equal those recorded at start.
         */
        private VillageMissionObjectivePropEntity resolveTarget() {
            Entity entity = world.func_217461_a(targetId);
            if (!(entity instanceof VillageMissionObjectivePropEntity)) return null;
            VillageMissionObjectivePropEntity prop = (VillageMissionObjectivePropEntity) entity;
            return entityId == prop.func_145782_y() && instanceId.equals(prop.getMissionInstanceId())
                    && objectiveId.equals(prop.getMissionObjectiveId()) ? prop : null;
        }
    }
}
