/*
 * Acquires Sage Mode for an online server player by resolving the requirement to its Definition,
 * then either taking the Sage key path that PowerChainGate offers or granting the unlock and
 * completing the requirement's jutsu tree node. acquire, grantForStory and isApplied each resolve
 * the definition and call ShinobiUnlockService.registerKnownUnlocks before reading or changing
 * unlock state. grantForStory re-checks through isApplied after granting and throws if the grant
 * did not take. AcquisitionResult reports one of three outcomes: a fresh unlock, a newly opened
 * key, or neither.
 */
package net.mcreator.iceeramen.systems.progression;

import net.mcreator.iceeramen.systems.jutsu.SageModeSystem;
import net.mcreator.iceeramen.systems.jutsu.SageModeSystem.Definition;
import net.minecraft.entity.player.ServerPlayerEntity;

/**
 * Sage Mode acquisition for online server players.
 * <p>
 * Acquisition goes through the unlock service and the jutsu tree node of the requirement.
 */
public final class SageModeAcquisitionService {
    private SageModeAcquisitionService() {
    }

    public static AcquisitionResult acquire(ServerPlayerEntity player, String requirementId) {
        if (player == null) {
            throw new IllegalArgumentException("Sage Mode acquisition requires an online server player.");
        }
        Definition definition = SageModeSystem.requireDefinition(requirementId);
        ShinobiUnlockService.registerKnownUnlocks();
        // The key state is read before sageKeyInstead runs so the result can tell whether this
        // call opened it: not held beforehand gives keyOpened true, already held gives keyOpened
        // false and so isAlreadyOwned true.
        boolean keyHeld = PowerChainGate.holdsSageKey(player, requirementId);
        if (PowerChainGate.sageKeyInstead(player, definition)) {
            return new AcquisitionResult(definition, false, !keyHeld);
        }
        // When the key path is not taken, acquisition falls through to the same grant used by
        // story progression.
        return grantForStory(player, requirementId);
    }

    public static AcquisitionResult grantForStory(ServerPlayerEntity player, String requirementId) {
        if (player == null) {
            throw new IllegalArgumentException("Sage Mode acquisition requires an online server player.");
        }
        Definition definition = SageModeSystem.requireDefinition(requirementId);
        ShinobiUnlockService.registerKnownUnlocks();
        // grantUnlock's return value becomes newUnlock, so re-granting an unlock the player
        // already owns yields a result that is not new.
        boolean newUnlock = ShinobiUnlockService.grantUnlock(player, definition.getUnlockId());
        JutsuTreeSystem.completeAcquisitionNode(player, definition.getRequirementId(), false);
        // If the unlock or tree node is not in place afterwards, the caller gets an
        // IllegalStateException instead of a result.
        if (!isApplied(player, definition.getRequirementId())) {
            throw new IllegalStateException("Sage Mode acquisition did not apply " + definition.getRequirementId() + ".");
        }
        return new AcquisitionResult(definition, newUnlock, false);
    }

    /**
     * A null player is reported as not applied rather than rejected, unlike the acquisition
     * methods.
     */
    public static boolean isApplied(ServerPlayerEntity player, String requirementId) {
        if (player == null) {
            return false;
        }
        Definition definition = SageModeSystem.requireDefinition(requirementId);
        ShinobiUnlockService.registerKnownUnlocks();
        // Without the unlock, holding the Sage key alone counts as applied; with it, the
        // requirement's tree node must also exist and be unlocked, so a missing node gives false.
        if (!ShinobiUnlockService.hasUnlock(player, definition.getUnlockId())) {
            return PowerChainGate.holdsSageKey(player, requirementId);
        }
        JutsuTreeNode node = JutsuTreeRegistry.getNodeForRequirement(definition.getRequirementId());
        return node != null && JutsuTreeSystem.isNodeUnlocked(player, node);
    }

    public static Definition requireDefinitionForUnlockId(String unlockId) {
        // Rejects null, empty, and ids with leading or trailing whitespace, so "abc " fails here
        // instead of reaching the lookup.
        if (unlockId == null || unlockId.isEmpty() || !unlockId.trim().equals(unlockId)) {
            throw new IllegalArgumentException("Released Sage Mode unlock id must be a non-empty canonical id.");
        }
        // Linear scan; the first definition whose unlock id matches exactly is returned.
        for (Definition definition : SageModeSystem.definitions()) {
            if (unlockId.equals(definition.getUnlockId())) {
                return definition;
            }
        }
        throw new IllegalArgumentException("Unknown released Sage Mode unlock id: " + unlockId + ".");
    }

    public static final class AcquisitionResult {
        private final Definition definition;
        private final boolean newUnlock;
        private final boolean keyOpened;

        private AcquisitionResult(Definition definition, boolean newUnlock, boolean keyOpened) {
            if (definition == null) {
                throw new IllegalArgumentException("Sage Mode acquisition result requires a definition.");
            }
            this.definition = definition;
            this.newUnlock = newUnlock;
            this.keyOpened = keyOpened;
        }

        public Definition getDefinition() {
            return definition;
        }

        public boolean isNewUnlock() {
            return newUnlock;
        }

        /**
         * True only when neither flag is set, e.g. the key path ran with the key already held, or
         * grantUnlock returned false on the story path.
         */
        public boolean isAlreadyOwned() {
            return !newUnlock && !keyOpened;
        }

        public boolean isKeyOpened() {
            return keyOpened;
        }
    }
}
