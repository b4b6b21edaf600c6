/*
 * Gates pasture management actions on the client. It checks an action and its argument, allows at
 * most one mutating request in flight, sends it through a replaceable ActionSender, and matches
 * the server's ActionResult back to that request. pendingRequest, the result map, the
 * invalidated-session set and the nonce counter are touched only under REQUEST_LOCK, while the
 * send runs outside it. A request ends with a matching result, a timeout in expirePendingRequest,
 * a failed send, or invalidation. Accepted results wait until consumeActionResult takes them.
 */
package net.mcreator.iceeramen.client.pasture;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.mcreator.iceeramen.systems.pasture.PastureNetwork;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class PastureClientActions {
    public static final String COLLECT = "collect";
    public static final String UPGRADE = "upgrade";
    public static final String UPGRADE_GUARDS = "upgrade_guards";
    public static final String HIRE_BOSS = "hire_boss";
    public static final String DEPOSIT_ONE = "deposit_one";
    public static final String DEPOSIT_ALL = "deposit_all";
    public static final String WITHDRAW = "withdraw";
    public static final String SELECT_COW = "select_cow";
    public static final String SELECT_SHEEP = "select_sheep";
    public static final String CLOSE = "close";
    public static final String ASSIGN_VILLAGE = "assign_village";
    public static final String UNASSIGN_VILLAGE = "unassign_village";
    /**
     * Ten seconds in nanoseconds, compared with System.nanoTime differences in
     * expirePendingRequest.
     */
    public static final long REQUEST_TIMEOUT_NANOS = 10_000_000_000L;

    private static final Set<String> ALLOWED_ACTIONS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(COLLECT, UPGRADE,
            UPGRADE_GUARDS, HIRE_BOSS, DEPOSIT_ONE, DEPOSIT_ALL, WITHDRAW, SELECT_COW, SELECT_SHEEP, CLOSE,
            ASSIGN_VILLAGE, UNASSIGN_VILLAGE)));
    /**
     * Every allowed action except CLOSE. Only these claim pendingRequest, so CLOSE can go out even
     * while a mutation waits.
     */
    private static final Set<String> MUTATING_ACTIONS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(COLLECT, UPGRADE,
            UPGRADE_GUARDS, HIRE_BOSS, DEPOSIT_ONE, DEPOSIT_ALL, WITHDRAW, SELECT_COW, SELECT_SHEEP,
            ASSIGN_VILLAGE, UNASSIGN_VILLAGE)));

    private static final Object REQUEST_LOCK = new Object();
    /**
     * Keyed by pasture, so a newer accepted result replaces one for the same pasture that has not
     * been consumed.
     */
    private static final Map<UUID, PastureGuiSnapshot.ActionResult> COMPLETED_RESULTS = new HashMap<UUID, PastureGuiSnapshot.ActionResult>();
    /**
     * Sessions listed here reject every action except CLOSE; entries leave only through clear.
     */
    private static final Set<UUID> INVALIDATED_MANAGEMENT_SESSIONS = new HashSet<UUID>();
    /**
     * Default sender forwarding both overloads to PastureNetwork.sendAction; installSender falls
     * back to it on null.
     */
    private static final ActionSender NETWORK_SENDER = new ActionSender() {
        @Override
        public void sendAction(UUID pastureId, long rootPos, String dimensionId, UUID managementSessionId,
                long snapshotRevision, int requestNonce, String action) {
            PastureNetwork.sendAction(pastureId, rootPos, dimensionId, managementSessionId, snapshotRevision, requestNonce,
                    action);
        }

        @Override
        public void sendAction(UUID pastureId, long rootPos, String dimensionId, UUID managementSessionId,
                long snapshotRevision, int requestNonce, String action, String argument) {
            PastureNetwork.sendAction(pastureId, rootPos, dimensionId, managementSessionId, snapshotRevision, requestNonce,
                    action, argument);
        }
    };

    /**
     * volatile because installSender writes it without REQUEST_LOCK, so send calls on other
     * threads see the replacement.
     */
    private static volatile ActionSender sender = NETWORK_SENDER;
    /**
     * Next nonce to hand out; cycles through 1 to 1_000_000_000 and returns to 1 on clear.
     */
    private static int nextRequestNonce = 1;
    private static PendingRequest pendingRequest;

    private PastureClientActions() {}

    public static boolean close(PastureGuiSnapshot snapshot) {
        // Invalidation runs even when the send fails. A failed close therefore still ends the
        // session here and in PastureClientState, and drops the pasture's pending request and
        // stored result.
        boolean accepted = send(snapshot, CLOSE);
        if (snapshot != null && snapshot.getManagementSessionId() != null) {
            invalidatePastureState(snapshot.getPastureId(), snapshot.getManagementSessionId());
            PastureClientState.invalidateManagementSession(snapshot.getPastureId(), snapshot.getManagementSessionId());
        }
        return accepted;
    }

    public static boolean send(UUID pastureId, String action) {
        // A pasture with no snapshot reaches send's null check and yields false.
        return send(PastureClientState.getSnapshot(pastureId), action);
    }

    public static boolean send(UUID pastureId, String action, String argument) {
        return send(PastureClientState.getSnapshot(pastureId), action, argument);
    }

    public static boolean send(PastureGuiSnapshot snapshot, String action) {
        // Empty argument for actions that take none; requireActionArgument decides whether it is
        // acceptable.
        return send(snapshot, action, "");
    }

    public static boolean assignVillage(PastureGuiSnapshot snapshot, String villageId) {
        return send(snapshot, ASSIGN_VILLAGE, villageId);
    }

    public static boolean unassignVillage(PastureGuiSnapshot snapshot) {
        return send(snapshot, UNASSIGN_VILLAGE, "");
    }

    public static boolean hireBoss(PastureGuiSnapshot snapshot, String bossId) {
        return send(snapshot, HIRE_BOSS, bossId);
    }

    public static boolean send(PastureGuiSnapshot snapshot, String action, String argument) {
        if (snapshot == null || !snapshot.hasManagementSession() || !ALLOWED_ACTIONS.contains(action))
            return false;
        final String safeArgument;
        try {
            // An argument rejected by requireActionArgument with IllegalArgumentException makes
            // send return false before any nonce is taken.
            safeArgument = PastureNetwork.requireActionArgument(action, argument);
        } catch (IllegalArgumentException exception) {
            return false;
        }
        final boolean mutating = MUTATING_ACTIONS.contains(action);
        PendingRequest claimed = null;
        int requestNonce;
        synchronized (REQUEST_LOCK) {
            // CLOSE is exempt so an invalidated session can still be closed on the server.
            if (!CLOSE.equals(action) && INVALIDATED_MANAGEMENT_SESSIONS.contains(snapshot.getManagementSessionId())) {
                return false;
            }
            // A second mutation while one awaits its result is refused, not queued; CLOSE passes.
            if (mutating && pendingRequest != null)
                return false;
            // Every sent action consumes a nonce, CLOSE included, so nonces of mutating requests
            // are not always consecutive.
            requestNonce = claimRequestNonceLocked();
            if (mutating) {
                claimed = new PendingRequest(snapshot.getPastureId(), snapshot.getManagementSessionId(), requestNonce,
                        action, safeArgument, snapshot.getManagementRevision(), System.nanoTime());
                pendingRequest = claimed;
            }
        }
        try {
            // Runs outside the lock. The slot is already claimed, so a concurrent mutation is
            // still refused while this send is in progress.
            sender.sendAction(snapshot.getPastureId(), snapshot.getRootPos(), snapshot.getDimensionId(),
                    snapshot.getManagementSessionId(), snapshot.getManagementRevision(), requestNonce, action,
                    safeArgument);
            return true;
        } catch (RuntimeException ignored) {
            // A sender that throws releases the slot only if the slot still holds this request, so
            // a newer request is left alone.
            if (claimed != null)
                clearPendingIfSame(claimed);
            return false;
        }
    }

    private static int claimRequestNonceLocked() {
        int claimed = nextRequestNonce;
        // Example: after 1_000_000_000 is handed out, the next nonce is 1; otherwise it is the
        // claimed value plus 1.
        nextRequestNonce = claimed >= 1_000_000_000 ? 1 : claimed + 1;
        return claimed;
    }

    public static boolean isMutationPending() {
        synchronized (REQUEST_LOCK) {
            return pendingRequest != null;
        }
    }

    public static boolean isMutationPendingFor(UUID pastureId) {
        synchronized (REQUEST_LOCK) {
            return pendingRequest != null && pendingRequest.pastureId.equals(pastureId);
        }
    }

    /**
     * Returns the live object; its fields are final, so callers can read it without the lock.
     */
    public static PendingRequest getPendingRequest() {
        synchronized (REQUEST_LOCK) {
            return pendingRequest;
        }
    }

    public static PendingRequest expirePendingRequest(long nowNanos) {
        synchronized (REQUEST_LOCK) {
            // Expires once the full timeout has passed. Example: created at 5e9 ns and checked at
            // 15e9 ns gives exactly 1e10, so it expires; otherwise null is returned.
            if (pendingRequest == null || nowNanos - pendingRequest.createdAtNanos < REQUEST_TIMEOUT_NANOS)
                return null;
            PendingRequest expired = pendingRequest;
            pendingRequest = null;
            // A timed-out session becomes unusable: its id joins the invalidated set and any
            // stored result for the pasture is dropped.
            INVALIDATED_MANAGEMENT_SESSIONS.add(expired.managementSessionId);
            COMPLETED_RESULTS.remove(expired.pastureId);
            return expired;
        }
    }

    public static boolean acceptActionResult(PastureGuiSnapshot.ActionResult result) {
        if (result == null)
            return false;
        synchronized (REQUEST_LOCK) {
            // Stale, foreign or unsolicited results return false and change nothing.
            if (pendingRequest == null || !pendingRequest.matches(result))
                return false;
            pendingRequest = null;
            // A terminal result also ends its session for every later action except CLOSE.
            if (result.isTerminalSession())
                INVALIDATED_MANAGEMENT_SESSIONS.add(result.getManagementSessionId());
            COMPLETED_RESULTS.put(result.getPastureId(), result);
            return true;
        }
    }

    public static PastureGuiSnapshot.ActionResult consumeActionResult(UUID pastureId) {
        synchronized (REQUEST_LOCK) {
            // The result is removed, so each accepted result is handed out once.
            return pastureId == null ? null : COMPLETED_RESULTS.remove(pastureId);
        }
    }

    /**
     * Full reset, including restarting the nonce counter at 1.
     */
    public static void clear() {
        synchronized (REQUEST_LOCK) {
            pendingRequest = null;
            COMPLETED_RESULTS.clear();
            INVALIDATED_MANAGEMENT_SESSIONS.clear();
            nextRequestNonce = 1;
        }
    }

    /**
     * Unlike close, invalidates no session, so later actions under the same session are still
     * allowed.
     */
    public static void invalidatePasture(UUID pastureId) {
        if (pastureId == null)
            return;
        synchronized (REQUEST_LOCK) {
            if (pendingRequest != null && pastureId.equals(pendingRequest.pastureId))
                pendingRequest = null;
            COMPLETED_RESULTS.remove(pastureId);
        }
    }

    private static void invalidatePastureState(UUID pastureId, UUID managementSessionId) {
        synchronized (REQUEST_LOCK) {
            if (pendingRequest != null && pendingRequest.pastureId.equals(pastureId))
                pendingRequest = null;
            COMPLETED_RESULTS.remove(pastureId);
            INVALIDATED_MANAGEMENT_SESSIONS.add(managementSessionId);
        }
    }

    /**
     * Compares identity, so only the exact request claimed by the failing send is cleared.
     */
    private static void clearPendingIfSame(PendingRequest request) {
        synchronized (REQUEST_LOCK) {
            if (pendingRequest == request)
                pendingRequest = null;
        }
    }

    public static void installSender(ActionSender replacement) {
        sender = replacement == null ? NETWORK_SENDER : replacement;
    }

    public interface ActionSender {
        void sendAction(UUID pastureId, long rootPos, String dimensionId, UUID managementSessionId,
                long snapshotRevision, int requestNonce, String action);

        /**
         * The default drops the argument and calls the seven-parameter form; an implementation
         * that needs the argument must override it, as NETWORK_SENDER does.
         */
        default void sendAction(UUID pastureId, long rootPos, String dimensionId, UUID managementSessionId,
                long snapshotRevision, int requestNonce, String action, String argument) {
            sendAction(pastureId, rootPos, dimensionId, managementSessionId, snapshotRevision, requestNonce, action);
        }
    }

    /**
     * Immutable record of the in-flight mutating request, built only inside send.
     */
    public static final class PendingRequest {
        private final UUID pastureId;
        private final UUID managementSessionId;
        private final int requestNonce;
        private final String actionId;
        private final String actionArgument;
        private final long managementRevision;
        private final long createdAtNanos;

        private PendingRequest(UUID pastureId, UUID managementSessionId, int requestNonce, String actionId, String actionArgument,
                long managementRevision, long createdAtNanos) {
            this.pastureId = pastureId;
            this.managementSessionId = managementSessionId;
            this.requestNonce = requestNonce;
            this.actionId = actionId;
            this.actionArgument = actionArgument;
            this.managementRevision = managementRevision;
            this.createdAtNanos = createdAtNanos;
        }

        /**
         * Argument and revision are not compared; a result must agree on pasture, session, nonce
         * and action id.
         */
        private boolean matches(PastureGuiSnapshot.ActionResult result) {
            return pastureId.equals(result.getPastureId()) && managementSessionId.equals(result.getManagementSessionId())
                    && requestNonce == result.getRequestNonce() && actionId.equals(result.getActionId());
        }

        public UUID getPastureId() {
            return pastureId;
        }

        /**
         * Returns the same value as getPastureId.
         */
        public UUID getFacilityId() {
            return pastureId;
        }

        public UUID getManagementSessionId() {
            return managementSessionId;
        }

        public int getRequestNonce() {
            return requestNonce;
        }

        public String getActionId() {
            return actionId;
        }

        public String getActionArgument() {
            return actionArgument;
        }

        public long getManagementRevision() {
            return managementRevision;
        }

        public long getCreatedAtNanos() {
            return createdAtNanos;
        }
    }
}
