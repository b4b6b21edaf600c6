/*
 * Decides, one gate at a time, whether a server-side forge touch action may run. begin checks that
 * the session is present, that the session ids match and that the root positions match. The caller
 * then chains acceptNonce, acceptDimension, acceptAccess and acceptRevision, and finally calls
 * runIfAdmitted. The single failure field is shared by all of these calls, so once it holds a
 * rejection every later gate returns false without checking, and getFailure reports the first
 * cause.
 */
package net.mcreator.iceeramen.systems.jutsuforge;

import java.util.UUID;

import javax.annotation.Nullable;

/**
 * Sequential authority check for one server touch action. The first rejected gate is retained and all later gates
 * return false, so the mutation only runs when every gate the caller asked about has passed.
 */
final class JutsuForgeActionAdmission {
    /**
     * NONE means every gate called so far has passed; any other value names the gate that rejected
     * first.
     */
    enum Failure {
        NONE,
        LOST_SESSION,
        WRONG_SESSION,
        WRONG_ROOT,
        REPLAYED_NONCE,
        WRONG_DIMENSION,
        ACCESS_DENIED,
        WRONG_FORGE,
        STALE_REVISION
    }

    private Failure failure;
    /**
     * Set by runIfAdmitted so that a second call on the same admission returns false instead of
     * repeating the mutation.
     */
    private boolean mutationInvoked;

    private JutsuForgeActionAdmission(Failure failure) {
        // A null argument falls back to LOST_SESSION, so failure is never null and the gates can
        // compare it with ==.
        this.failure = failure == null ? Failure.LOST_SESSION : failure;
    }

    /**
     * Checks run in order and stop at the first miss: for example, with present true and a null
     * submitted session, the result is WRONG_SESSION even when the roots match.
     */
    static JutsuForgeActionAdmission begin(boolean present, @Nullable UUID expectedSessionId,
            long expectedRootPacked, @Nullable UUID submittedSessionId, long submittedRootPacked) {
        if (!present) {
            return new JutsuForgeActionAdmission(Failure.LOST_SESSION);
        }
        if (expectedSessionId == null || submittedSessionId == null
                || !expectedSessionId.equals(submittedSessionId)) {
            return new JutsuForgeActionAdmission(Failure.WRONG_SESSION);
        }
        if (expectedRootPacked != submittedRootPacked) {
            return new JutsuForgeActionAdmission(Failure.WRONG_ROOT);
        }
        return new JutsuForgeActionAdmission(Failure.NONE);
    }

    boolean credentialsAccepted() {
        return failure == Failure.NONE;
    }

    /**
     * Only compares the two values; the caller stores the accepted nonce. With last 5, submitting
     * 5 rejects and submitting 6 passes.
     */
    boolean acceptNonce(int lastAcceptedNonce, int submittedNonce) {
        if (failure != Failure.NONE) {
            return false;
        }
        // Nonces must strictly increase; anything at or below the last accepted one is a replay.
        if (submittedNonce <= lastAcceptedNonce) {
            return reject(Failure.REPLAYED_NONCE);
        }
        return true;
    }

    boolean acceptDimension(@Nullable String expectedDimension, @Nullable String currentDimension) {
        if (failure != Failure.NONE) {
            return false;
        }
        // A null expected dimension always rejects, so two null dimensions never count as a match.
        if (expectedDimension == null || !expectedDimension.equals(currentDimension)) {
            return reject(Failure.WRONG_DIMENSION);
        }
        return true;
    }

    boolean acceptAccess(@Nullable UUID expectedForgeId, @Nullable UUID accessedForgeId) {
        if (failure != Failure.NONE) {
            return false;
        }
        // A null accessed id means no access was granted (ACCESS_DENIED), which is kept apart from
        // a mismatched forge (WRONG_FORGE); that is why it is checked first.
        if (accessedForgeId == null) {
            return reject(Failure.ACCESS_DENIED);
        }
        if (expectedForgeId == null || !expectedForgeId.equals(accessedForgeId)) {
            return reject(Failure.WRONG_FORGE);
        }
        return true;
    }

    boolean acceptRevision(long expectedRevision, long submittedRevision) {
        if (failure != Failure.NONE) {
            return false;
        }
        // Requires exact equality, so a submitted revision that is newer than expected is rejected
        // just like an older one.
        if (expectedRevision != submittedRevision) {
            return reject(Failure.STALE_REVISION);
        }
        return true;
    }

    boolean runIfAdmitted(Runnable mutation) {
        // Runs the mutation at most once, and only if no gate has rejected the action.
        if (failure != Failure.NONE || mutationInvoked || mutation == null) {
            return false;
        }
        // The flag is set before running, so if the mutation throws, a retry on this admission
        // still returns false.
        mutationInvoked = true;
        mutation.run();
        return true;
    }

    Failure getFailure() {
        return failure;
    }

    /**
     * Always returns false, so a gate can return this call directly as its own rejection result.
     */
    private boolean reject(Failure rejected) {
        failure = rejected;
        return false;
    }
}
