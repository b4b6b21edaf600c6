/*
 * Decides whether a collateral target may be hit in a given pass. The ledger keeps one state per
 * target UUID and at most one active Sweep. A caller captures a Sweep for a pass ordinal, calls
 * tryClaim on it for each target and closes it, while observeSeparations records which known
 * targets have stopped touching. Target states are never removed.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Tracks collateral Wood Dragon contact per pass.
 * Capturing a sweep first invalidates the prior sweep. A target is admitted on
 * its first claim, and again only in a later pass after it has been observed
 * separated since its last admitted claim.
 */
final class WoodDragonCollateralHitLedger {
    /**
     * Valid ordinals run from 0 to maximumPasses - 1; with 3, they are 0, 1 and 2.
     */
    private final int maximumPasses;
    private final Map<UUID, TargetState> targets = new HashMap<>();
    private Sweep activeSweep;

    WoodDragonCollateralHitLedger(int maximumPasses) {
        if (maximumPasses <= 0) {
            throw new IllegalArgumentException(
                    "Wood Dragon collateral pass bounds are invalid."
            );
        }
        this.maximumPasses = maximumPasses;
    }

    Sweep captureSweep(int passOrdinal) {
        // The previous sweep is invalidated even when the new ordinal is invalid, so in that case
        // no sweep is left active.
        if (activeSweep != null) {
            activeSweep.invalidate();
            activeSweep = null;
        }
        if (!isValidOrdinal(passOrdinal)) {
            // An invalid ordinal yields a sweep that starts inactive and is not stored, so every
            // claim on it fails and closing it does nothing.
            return new Sweep(this, passOrdinal, false);
        }
        Sweep sweep = new Sweep(this, passOrdinal, true);
        activeSweep = sweep;
        return sweep;
    }


    /**
     * Marks every known target as separated unless it is in the currently
     * touching set. A null set, or a set containing a null id, is ignored.
     */
    void observeSeparations(Set<UUID> currentlyTouching) {
        if (currentlyTouching == null) {
            return;
        }
        for (UUID targetId : currentlyTouching) {
            if (targetId == null) {
                return;
            }
        }
        // Each call overwrites the flag, so a target seen touching in a later observation loses an
        // earlier separation; only targets already in the map are updated.
        for (Map.Entry<UUID, TargetState> entry : targets.entrySet()) {
            entry.getValue().separatedSinceAttempt =
                    !currentlyTouching.contains(entry.getKey());
        }
    }

    private boolean tryClaim(Sweep sweep, UUID targetId) {
        if (sweep == null || sweep != activeSweep || !sweep.active
                || targetId == null || !isValidOrdinal(sweep.passOrdinal)) {
            return false;
        }
        TargetState state = targets.get(targetId);
        if (state == null) {
            // A new target starts out not separated, so its next claim needs a separation observed
            // first.
            targets.put(targetId, new TargetState(sweep.passOrdinal));
            return true;
        }
        // For example, a target claimed in pass 0 and then observed apart can be claimed in pass
        // 1, but another claim in pass 1 fails because the ordinal must be strictly greater.
        if (sweep.passOrdinal > state.lastAttemptedOrdinal
                && state.separatedSinceAttempt) {
            state.lastAttemptedOrdinal = sweep.passOrdinal;
            state.separatedSinceAttempt = false;
            return true;
        }
        return false;
    }

    private void close(Sweep sweep) {
        // Only the active sweep clears the slot, so closing a stale sweep cannot remove a newer
        // one.
        if (sweep != null && sweep == activeSweep) {
            sweep.invalidate();
            activeSweep = null;
        }
    }

    private boolean isValidOrdinal(int passOrdinal) {
        return passOrdinal >= 0 && passOrdinal < maximumPasses;
    }

    static final class Sweep implements AutoCloseable {
        private final WoodDragonCollateralHitLedger ledger;
        private final int passOrdinal;
        private boolean active;

        private Sweep(
                WoodDragonCollateralHitLedger ledger,
                int passOrdinal,
                boolean active
        ) {
            this.ledger = ledger;
            this.passOrdinal = passOrdinal;
            this.active = active;
        }

        int getPassOrdinal() {
            return passOrdinal;
        }

        boolean tryClaim(UUID targetId) {
            // active is checked first, so an invalidated sweep never reaches the ledger.
            return active && ledger.tryClaim(this, targetId);
        }

        @Override
        public void close() {
            // Repeated calls are harmless; a sweep already invalidated by a newer capture returns
            // here without touching the ledger.
            if (!active) {
                return;
            }
            ledger.close(this);
            active = false;
        }

        private void invalidate() {
            active = false;
        }
    }

    private static final class TargetState {
        private int lastAttemptedOrdinal;
        private boolean separatedSinceAttempt;

        private TargetState(int passOrdinal) {
            lastAttemptedOrdinal = passOrdinal;
        }
    }
}
