/*
 * Keeps a per-entity jutsu tree in NBT data from ShinobiBuildSystem: a version number, a compound
 * of boolean flags keyed by node id, and a point ledger of earned, spent and level-granted points.
 * ensureInitialized validates and repairs that data once per entity and data compound, then caches
 * the result in weak maps until the data compound changes or the entity is marked dirty. Unlocking
 * a node runs a fixed set of checks, grants the node's unlock ids through ShinobiUnlockService,
 * sets the flag, records spent points and sends a menu snapshot. Snapshot building reads the same
 * data through a captured evaluation context so that every node is judged from one view of the
 * player.
 */
package net.mcreator.iceeramen.systems.progression;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.mcreator.iceeramen.systems.jutsu.TailedBeastModeSystem;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.text.StringTextComponent;

/**
 * Static-only holder; all shared state lives in the four weak collections below, and every access
 * to them locks on VALIDATED_ROOTS.
 */
public final class JutsuTreeSystem {
    public static final String KEY_UNLOCKED = "jutsu_tree_unlocked";
    public static final String KEY_VERSION = "jutsu_tree_version";
    public static final String KEY_EARNED = "jutsu_points_earned";
    public static final String KEY_SPENT = "jutsu_points_spent";
    /**
     * Records how many points have already been added to the earned total from player level, so
     * syncEarnedPointsFromLevel adds only the difference.
     */
    private static final String KEY_LEVEL_GRANTED = "jutsu_points_level_granted";
    /**
     * Saved versions above this value make initialization throw; missing or lower versions are
     * rewritten to it.
     */
    public static final int TREE_VERSION = 1;
    /**
     * NBT tag type id for a byte, which is how NBT stores boolean unlock flags.
     */
    private static final int TAG_BYTE = 1;
    private static final int TAG_COMPOUND = 10;

    /**
     * Passing 99 as the type to an NBT contains check matches any numeric tag type (byte, short,
     * int, long, float or double).
     */
    private static final int TAG_ANY_NUMERIC = 99;

    /**
     * Maps each validated entity to the exact data compound that was checked; a different compound
     * instance forces a new validation. Weak keys let unloaded entities drop out.
     */
    private static final Map<Entity, CompoundNBT> VALIDATED_ROOTS = new WeakHashMap<>();
    /**
     * Entities whose unlocks changed since the last validation; membership bypasses the cache in
     * ensureInitialized.
     */
    private static final Set<Entity> UNLOCK_DIRTY = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Entities currently inside ensureInitialized, used to stop nested calls from validating again
     * while the first call is still running.
     */
    private static final Set<Entity> INITIALIZING = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Players with a Tailed Beast Stage 1 revocation in progress, so a nested revocation for the
     * same player returns false instead of running twice.
     */
    private static final Set<Entity> TAILED_BEAST_REVOKING =
            Collections.newSetFromMap(new WeakHashMap<Entity, Boolean>());

    private JutsuTreeSystem() {
    }

    /**
     * Validates and repairs the entity's saved tree, then syncs node flags from held unlocks for
     * server players. Missing keys are created with defaults, stale node ids are dropped, and
     * malformed, negative, non-finite or overspent values throw IllegalStateException. If
     * validation throws, the cache is not updated and the next call tries again.
     */
    public static void ensureInitialized(final net.minecraft.entity.Entity entity) {
        requireEntity(entity, "initialization");
        final CompoundNBT data = ShinobiBuildSystem.getData(entity);
        synchronized (VALIDATED_ROOTS) {
            // Fast path: the same data compound was already validated and no unlock change has
            // been reported since.
            if (VALIDATED_ROOTS.get(entity) == data && !UNLOCK_DIRTY.contains(entity)) {
                return;
            }
            if (INITIALIZING.contains(entity)) {
                // Re-entrant call while this entity is already being initialized.
                return;
            }
            // The flag is set under the lock but the work below runs outside it, so the finally
            // block must clear it even when validation throws.
            INITIALIZING.add(entity);
        }
        try {
            boolean changed = false;

            // A missing version means fresh data, so it is stamped with the current version rather
            // than treated as an error.
            if (!data.func_74764_b(KEY_VERSION)) {
                data.func_74768_a(KEY_VERSION, TREE_VERSION);
                changed = true;
            } else {
                // Rejects fractional or negative saved versions; for example 1.0 passes and reads
                // back as 1, while 1.5 throws.
                final int savedVersion = getRequiredNonNegativeWholeNumber(
                        data, KEY_VERSION, "jutsu tree version");
                if (savedVersion > TREE_VERSION) {
                    throw new IllegalStateException(
                            "Saved jutsu tree version " + savedVersion
                            + " is newer than supported version " + TREE_VERSION + ".");
                }
                if (savedVersion < TREE_VERSION) {
                    data.func_74768_a(KEY_VERSION, TREE_VERSION);
                    changed = true;
                }
            }
            // Missing unlock compound is created empty; a present key of another tag type is
            // treated as corrupt rather than replaced.
            if (!data.func_74764_b(KEY_UNLOCKED)) {
                data.func_218657_a(KEY_UNLOCKED, new CompoundNBT());
                changed = true;
            } else if (!data.func_150297_b(KEY_UNLOCKED, TAG_COMPOUND)) {
                throw new IllegalStateException("Saved jutsu tree unlocks must be a compound tag.");
            } else if (sanitizeSavedUnlockedNodeIds(data.func_74775_l(KEY_UNLOCKED))) {
                changed = true;
            }
            // The three point fields each default to 0 when missing; present values must be
            // numeric, finite and non-negative or initialization throws.
            if (!data.func_74764_b(KEY_EARNED)) {
                data.func_74780_a(KEY_EARNED, 0D);
                changed = true;
            } else {
                getRequiredNonNegativeNumber(data, KEY_EARNED, "saved earned jutsu points");
            }
            if (!data.func_74764_b(KEY_SPENT)) {
                data.func_74780_a(KEY_SPENT, 0D);
                changed = true;
            } else {
                getRequiredNonNegativeNumber(data, KEY_SPENT, "saved spent jutsu points");
            }
            if (!data.func_74764_b(KEY_LEVEL_GRANTED)) {
                data.func_74780_a(KEY_LEVEL_GRANTED, 0D);
                changed = true;
            } else {
                getRequiredNonNegativeNumber(
                        data, KEY_LEVEL_GRANTED, "saved level-granted jutsu points");
            }
            // Checks earned is at least spent after all defaults are in place; for example earned
            // 3 and spent 5 throws here.
            validatePointLedger(data, "saved jutsu point ledger");

            if (changed) {
                ShinobiBuildSystem.getData(entity);
            }
            // Only server players have their flags reconciled with unlocks; other entities get the
            // data checks alone.
            if (entity instanceof ServerPlayerEntity) {
                syncUnlockedNodesFromUnlocks((ServerPlayerEntity) entity);
            }
            // Caching happens only after every check above succeeded, so a failed validation is
            // retried on the next call.
            synchronized (VALIDATED_ROOTS) {
                VALIDATED_ROOTS.put(entity, data);
                UNLOCK_DIRTY.remove(entity);
            }
        } finally {
            // Runs even on failure so a thrown validation does not leave the entity stuck in the
            // re-entrancy guard.
            synchronized (VALIDATED_ROOTS) {
                INITIALIZING.remove(entity);
            }
        }
    }

    /**
     * Forces the next ensureInitialized for this entity to revalidate and resync flags. A null
     * entity is ignored rather than rejected.
     */
    static void markUnlockStateDirty(final Entity entity) {
        if (entity == null) {
            return;
        }
        synchronized (VALIDATED_ROOTS) {
            UNLOCK_DIRTY.add(entity);
        }
    }

    /**
     * Points a player has earned from reaching a level, for levels 1 to 100: one per level after
     * the first plus one bonus per full ten levels.
     */
    public static int getEarnedPointsForLevel(final int level) {
        requireProgressionLevel(level, "jutsu-point level grant");
        // Worked values: level 1 gives 0, level 10 gives 9 + 1 = 10, level 25 gives 24 + 2 = 26,
        // level 100 gives 99 + 10 = 109.
        return level - 1 + (level / 10);
    }

    /**
     * Adds to the earned total only the level points not yet granted and returns the amount added.
     * For example at level 12 the target is 11 + 1 = 12; with 10 already granted it stores 12 as
     * granted, adds 2 to earned and returns 2.
     */
    public static double syncEarnedPointsFromLevel(final net.minecraft.entity.Entity entity) {
        requireEntity(entity, "level point sync");
        ensureInitialized(entity);
        final CompoundNBT data = ShinobiBuildSystem.getData(entity);
        final int level = ProgressionSystem.getLevel(entity);
        final double expectedLevelJp = getEarnedPointsForLevel(level);
        final double alreadyGranted = data.func_74769_h(KEY_LEVEL_GRANTED);
        // A lower target, such as after a level drop, returns 0 and takes nothing back from earned
        // or level-granted.
        if (expectedLevelJp <= alreadyGranted) {
            return 0D;
        }
        final double delta = expectedLevelJp - alreadyGranted;
        data.func_74780_a(KEY_LEVEL_GRANTED, expectedLevelJp);
        data.func_74780_a(KEY_EARNED, data.func_74769_h(KEY_EARNED) + delta);
        return delta;
    }

    /**
     * Raw stored totals, possibly fractional; only the available balance is floored.
     */
    public static double getEarnedPoints(final net.minecraft.entity.Entity entity) {
        ensureInitialized(entity);
        return ShinobiBuildSystem.getData(entity).func_74769_h(KEY_EARNED);
    }

    public static double getSpentPoints(final net.minecraft.entity.Entity entity) {
        ensureInitialized(entity);
        return ShinobiBuildSystem.getData(entity).func_74769_h(KEY_SPENT);
    }

    /**
     * Returns earned minus spent rounded down, and throws if spent exceeds earned. For example
     * earned 12.7 and spent 5 gives 7.7, returned as 7.
     */
    public static double getAvailablePoints(final net.minecraft.entity.Entity entity) {
        ensureInitialized(entity);
        final CompoundNBT data = ShinobiBuildSystem.getData(entity);
        return Math.floor(getAvailablePointBalance(data, "available point read"));
    }

    /**
     * Adds a finite, non-negative amount to earned and tells a player about it on the action bar.
     * Zero returns before initialization and sends no message.
     */
    public static void grantJutsuPoints(final net.minecraft.entity.Entity entity, final double amount) {
        requireEntity(entity, "point grant");
        requireFiniteJutsuPoints(amount, "grant");
        if (amount < 0D) {
            throw new IllegalArgumentException(
                    "Cannot grant negative jutsu points: " + amount);
        }
        if (amount == 0D) {
            return;
        }
        ensureInitialized(entity);
        final CompoundNBT data = ShinobiBuildSystem.getData(entity);
        data.func_74780_a(KEY_EARNED, data.func_74769_h(KEY_EARNED) + amount);
        // The message floors the amount, so granting 2.9 shows "+2 JP" while 2.9 is stored.
        sendMessage(entity, "+" + (int) Math.floor(amount) + " JP", true);
    }

    /**
     * Makes the available balance equal the given value by rewriting earned and leaving spent and
     * level-granted untouched.
     */
    public static void setAvailableJutsuPoints(
            final net.minecraft.entity.Entity entity,
            final double available) {
        requireEntity(entity, "available point set");
        requireFiniteJutsuPoints(available, "available point set");
        if (available < 0D) {
            throw new IllegalArgumentException(
                    "Available jutsu points cannot be negative: " + available);
        }
        ensureInitialized(entity);
        final CompoundNBT data = ShinobiBuildSystem.getData(entity);
        // Sets the spendable balance by placing earned points on top of the spent total.
        final double earned = data.func_74769_h(KEY_SPENT) + available;
        // The sum can overflow to infinity for very large inputs, so it is checked again before
        // being stored. For example spent 8 and available 3 store earned 11.
        requireFiniteJutsuPoints(earned, "available point set result");
        data.func_74780_a(KEY_EARNED, earned);
    }

    /**
     * Returns true only when the node was newly unlocked; every rejected case tells the player why
     * and returns false. Checks run in this order: unknown id throws, then path markers,
     * server-only nodes, nodes that are not player-executable, lore-assigned Tailed Beast
     * requirements, already unlocked, unmet requirements and cost.
     */
    public static boolean unlockNode(final ServerPlayerEntity player, final String nodeId, final boolean spendPoints) {
        requirePlayer(player, "node unlock");
        ensureInitialized(player);
        final JutsuTreeNode node = JutsuTreeRegistry.get(nodeId);
        if (node == null) {
            throw new IllegalArgumentException("Unknown jutsu tree node id: " + nodeId);
        }
        if (node.isVisualOnly()) {
            sendMessage(player, node.getDisplayName() + " is a path marker.", true);
            return false;
        }
        // Server-only nodes are completed only through completeMissionNode or
        // completeAcquisitionNode, never by the player directly.
        if (node.isServerOnlyCompletion()) {
            sendMessage(player, node.getDisplayName() + " is earned through "
                    + describeAcquisitionSource(node) + ".", false);
            return false;
        }
        if (!isPlayerExecutableNode(node)) {
            sendMessage(player, node.getDisplayName() + " is not available in this release.", false);
            return false;
        }
        // The lore check runs before the already-unlocked check, so a player without lore
        // authority is refused even for a node they hold.
        if (!net.mcreator.iceeramen.systems.jutsu.TailedBeastModeSystem
                .canUseLoreAssignedRequirement(player, node.getRequirementId(), true)) {
            return false;
        }
        if (isNodeUnlocked(player, node)) {
            sendMessage(player, node.getDisplayName() + " is already unlocked.", true);
            return false;
        }
        if (!isNodeAvailable(player, node)) {
            sendMessage(player, node.getDisplayName() + " locked: " + describeMissingRequirements(player, node), true);
            return false;
        }
        // Cost is compared with the floored balance; for example cost 5 with earned 9.6 and spent
        // 5 gives available 4, so the unlock is refused.
        if (spendPoints && node.getCost() > getAvailablePoints(player)) {
            sendMessage(player, node.getDisplayName() + " requires " + node.getCost() + " JP.", true);
            return false;
        }

        // Grants only the node's grant list; the returned count is 0 when the player already held
        // every one, which selects the "(already granted)" wording below.
        final int granted = grantNodeUnlocks(player, node, false);
        markUnlocked(player, node.getId(), true);
        // Points are spent only after the flag is set and only for positive costs; with
        // spendPoints false the node is unlocked for free.
        if (spendPoints && node.getCost() > 0) {
            final CompoundNBT data = ShinobiBuildSystem.getData(player);
            final double spent = data.func_74769_h(KEY_SPENT) + node.getCost();
            requireFiniteJutsuPoints(spent, "node unlock spent point result");
            data.func_74780_a(KEY_SPENT, spent);
            // Since the cost was checked against the floored balance, spent should stay at or
            // below earned; this check throws if it does not.
            validatePointLedger(data, "node unlock point ledger");
        }
        // Sends the updated menu snapshot before the chat message so the client view matches the
        // new state.
        IceeMenuNetwork.sendSnapshot(player, false);
        sendMessage(player, node.getDisplayName() + " unlocked" + (granted > 0 ? "." : " (already granted)."), true);
        return true;
    }

    /**
     * Mode nodes with a requirement are only executable when that requirement
     * exists and can be assigned to the battle bar; all other nodes are.
     */
    public static boolean isPlayerExecutableNode(JutsuTreeNode node) {
        if (node == null) {
            return false;
        }
        // The requirement id is used only by mode nodes here; a mode node without one is
        // executable like any other node.
        if ("mode".equals(node.getTreeKey())
                && !node.getRequirementId().isEmpty()) {
            final JutsuRequirement requirement =
                    JutsuRequirementRegistry.get(node.getRequirementId());
            return requirement != null && JutsuRequirementRegistry.isBattleBarAssignable(requirement);
        }
        return true;
    }

    /**
     * Completes a server-only node of acquisition type clan_mission, found by node id or
     * requirement id. Returns true only on a new unlock.
     */
    public static boolean completeMissionNode(final ServerPlayerEntity player, final String requirementOrNodeId) {
        requirePlayer(player, "clan mission node completion");
        requireRequirementId(requirementOrNodeId, "clan mission node completion");
        return completeServerOwnedNode(player, requirementOrNodeId, "clan_mission", "clan mission reward");
    }

    /**
     * Convenience form that always sends a menu snapshot after a successful completion.
     */
    public static boolean completeAcquisitionNode(final ServerPlayerEntity player, final String requirementOrNodeId) {
        return completeAcquisitionNode(player, requirementOrNodeId, true);
    }

    /**
     * Completes a server-only external progression node found by node id or requirement id. Throws
     * when no node matches or the node is not an external progression reward; otherwise delegates
     * using the node's own acquisition type.
     */
    public static boolean completeAcquisitionNode(
            final ServerPlayerEntity player,
            final String requirementOrNodeId,
            final boolean sendSnapshot) {
        requirePlayer(player, "external acquisition node completion");
        requireRequirementId(requirementOrNodeId, "external acquisition node completion");
        final JutsuTreeNode node = findNode(requirementOrNodeId);
        if (node == null || !node.isExternalProgressionAcquired()) {
            throw new IllegalArgumentException("Jutsu tree node or requirement "
                    + requirementOrNodeId + " is not an external progression reward.");
        }
        // Because the expected type is taken from the node itself, the type check in
        // completeServerOwnedNode always matches here, but the server-only check still applies.
        return completeServerOwnedNode(player, requirementOrNodeId,
                node.getAcquisitionType(), "external progression reward", sendSnapshot);
    }

    private static boolean completeServerOwnedNode(
            final ServerPlayerEntity player,
            final String requirementOrNodeId,
            final String expectedType,
            final String sourceLabel) {
        return completeServerOwnedNode(
                player, requirementOrNodeId, expectedType, sourceLabel, true);
    }

    /**
     * Shared completion path for server-owned nodes. Unknown ids and nodes of the wrong type or
     * not server-only throw; unmet owner unlocks, required unlocks or prerequisites return false
     * without a message.
     */
    private static boolean completeServerOwnedNode(
            final ServerPlayerEntity player,
            final String requirementOrNodeId,
            final String expectedType,
            final String sourceLabel,
            final boolean sendSnapshot) {
        ensureInitialized(player);
        final JutsuTreeNode node = findNode(requirementOrNodeId);
        if (node == null) {
            throw new IllegalArgumentException("Unknown " + sourceLabel
                    + " jutsu tree node or requirement id: " + requirementOrNodeId);
        }
        // Guards against completing a node through the wrong source, such as a clan mission id
        // passed to the external progression path.
        if (!expectedType.equals(node.getAcquisitionType()) || !node.isServerOnlyCompletion()) {
            throw new IllegalArgumentException("Jutsu tree node " + node.getId()
                    + " is not a " + sourceLabel + ".");
        }
        // Unlike isNodeAvailable, level is not checked here; only unlocks and prerequisite flags
        // gate completion.
        if (!hasOwnerUnlocks(player, node) || !areUnlocksDone(player, node.getRequiredUnlocks())) {
            return false;
        }
        for (final String prerequisiteId : node.getPrerequisiteNodeIds()) {
            final JutsuTreeNode prerequisite = JutsuTreeRegistry.get(prerequisiteId);
            if (prerequisite == null) {
                throw new IllegalStateException("Jutsu tree node " + node.getId()
                        + " references missing prerequisite node " + prerequisiteId + ".");
            }
            if (!isNodeUnlocked(player, prerequisite)) {
                return false;
            }
        }
        // An already completed node still has its grant unlocks granted again, so repeated
        // completion calls restore any that were removed, but the call reports false.
        if (isNodeUnlocked(player, node)) {
            grantNodeUnlocks(player, node, false);
            return false;
        }
        // The grant runs before the flag is set, matching the order used in unlockNode.
        grantNodeUnlocks(player, node, false);
        markUnlocked(player, node.getId(), true);
        if (sendSnapshot) {
            IceeMenuNetwork.sendSnapshot(player, false);
        }
        return true;
    }

    /**
     * Returns true for any non-null player and node, including path markers and every category.
     */
    public static boolean isNodeVisible(final ServerPlayerEntity player, final JutsuTreeNode node) {
        if (player == null || node == null) {
            return false;
        }
        if (node.isVisualOnly()) {
            return true;
        }

        if (!"basic_nature".equals(node.getCategory()) && !"advanced_release".equals(node.getCategory())) {
            return true;
        }

        return true;
    }

    /**
     * Decides whether the player may unlock a purchasable node now. Already unlocked, path marker,
     * server-only and hidden nodes are never available; then owner and required unlocks, level and
     * prerequisite flags must all pass. Cost is not checked here; unlockNode checks it separately.
     */
    public static boolean isNodeAvailable(final ServerPlayerEntity player, final JutsuTreeNode node) {
        if (player == null || node == null || isNodeUnlocked(player, node)) {
            return false;
        }
        // Server-only nodes are excluded so that they cannot be bought through the normal unlock
        // path.
        if (node.isVisualOnly() || node.isServerOnlyCompletion() || !isNodeVisible(player, node)) {
            return false;
        }
        if (!hasOwnerUnlocks(player, node) || !areUnlocksDone(player, node.getRequiredUnlocks())) {
            return false;
        }
        // A required level of 0 or below means no level gate.
        if (node.getRequiredLevel() > 0 && ProgressionSystem.getLevel(player) < node.getRequiredLevel()) {
            return false;
        }
        for (final String prerequisiteId : node.getPrerequisiteNodeIds()) {
            final JutsuTreeNode prerequisite = JutsuTreeRegistry.get(prerequisiteId);
            if (prerequisite == null) {
                throw new IllegalStateException("Jutsu tree node " + node.getId()
                        + " references missing prerequisite node " + prerequisiteId + ".");
            }
            if (!isNodeUnlocked(player, prerequisite)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads the saved flag for the node; an absent flag reads as false.
     */
    public static boolean isNodeUnlocked(final ServerPlayerEntity player, final JutsuTreeNode node) {
        if (player == null || node == null) {
            return false;
        }
        // Path markers count as unlocked without any saved flag, so they always satisfy
        // prerequisite checks.
        if (node.isVisualOnly()) {
            return true;
        }
        ensureInitialized(player);
        final CompoundNBT unlocked = getUnlockedNodes(player);
        return unlocked.func_74767_n(node.getId());
    }

    /**
     * Looks up the tree node linked to a requirement id and reports its flag. A blank id throws
     * IllegalArgumentException, and a requirement with no node throws IllegalStateException.
     */
    public static boolean isRequirementNodeUnlocked(
            final ServerPlayerEntity player,
            final String requirementId) {
        requirePlayer(player, "requirement node unlock check");
        requireRequirementId(requirementId, "requirement node unlock check");
        ensureInitialized(player);
        final JutsuTreeNode node = getNodeForRequirement(requirementId);
        if (node == null) {
            throw new IllegalStateException(
                    "Missing jutsu tree node for requirement id: " + requirementId);
        }
        return isNodeUnlocked(player, node);
    }

    /**
     * Same lookup as isRequirementNodeUnlocked but returns the node's display name and needs no
     * player.
     */
    public static String getRequirementNodeDisplayName(final String requirementId) {
        requireRequirementId(requirementId, "requirement node display lookup");
        final JutsuTreeNode node = getNodeForRequirement(requirementId);
        if (node == null) {
            throw new IllegalStateException(
                    "Missing jutsu tree node for requirement id: " + requirementId);
        }
        return node.getDisplayName();
    }

    private static JutsuTreeNode getNodeForRequirement(final String requirementId) {
        return JutsuTreeRegistry.getNodeForRequirement(requirementId);
    }

    /**
     * Tries the id as a node id first and falls back to a requirement id, so a node id wins if
     * both could match.
     */
    private static JutsuTreeNode findNode(final String requirementOrNodeId) {
        final JutsuTreeNode node = JutsuTreeRegistry.get(requirementOrNodeId);
        return node == null ? getNodeForRequirement(requirementOrNodeId) : node;
    }

    /**
     * Builds the comma-separated text shown when an unlock is refused, listing the level, locked
     * prerequisites, missing unlocks, the acquisition step and the cost in that order. An empty
     * list becomes "requirements not met".
     */
    public static String describeMissingRequirements(final ServerPlayerEntity player, final JutsuTreeNode node) {
        final List<String> missing = new ArrayList<>();
        if (node.getRequiredLevel() > 0 && ProgressionSystem.getLevel(player) < node.getRequiredLevel()) {
            missing.add("Level " + node.getRequiredLevel());
        }
        for (final String prerequisiteId : node.getPrerequisiteNodeIds()) {
            final JutsuTreeNode prerequisite = JutsuTreeRegistry.get(prerequisiteId);
            if (prerequisite == null) {
                throw new IllegalStateException("Jutsu tree node " + node.getId()
                        + " references missing prerequisite node " + prerequisiteId + ".");
            }
            if (!isNodeUnlocked(player, prerequisite)) {
                missing.add(prerequisite.getDisplayName());
            }
        }
        addMissingUnlocks(player, node.getOwnerUnlocks(), missing);
        addMissingUnlocks(player, node.getRequiredUnlocks(), missing);
        if (node.isClanMissionAcquired()) {
            missing.add("Complete the linked Clan Mission");
        } else if (node.isExternalProgressionAcquired()) {
            missing.add(describeAcquisitionProgress(player, node));
        }
        // Uses the floored balance, so cost 5 with 4.9 available is listed as "5 JP".
        if (node.getCost() > getAvailablePoints(player)) {
            missing.add(node.getCost() + " JP");
        }
        return join(missing, ", ");
    }

    /**
     * Captures a fresh evaluation context for the player and writes the full tree snapshot into
     * root.
     */
    public static void putSnapshot(final ServerPlayerEntity player, final CompoundNBT root) {
        putSnapshot(player, root, JutsuRequirementEvaluationContext.capture(player));
    }

    /**
     * Writes the ledger and one status compound per registered node under "jutsu_tree_nodes".
     * Unlock ids and level come from the captured evaluation context rather than live lookups, so
     * every node in one snapshot is judged from the same state.
     */
    static void putSnapshot(
            final ServerPlayerEntity player,
            final CompoundNBT root,
            final JutsuRequirementEvaluationContext evaluation) {
        // The context must belong to this exact player instance; a context captured for another
        // entity would mix two players' data.
        if (player == null || root == null || evaluation == null
                || evaluation.getEntity() != player) {
            throw new IllegalArgumentException(
                    "Jutsu tree snapshot requires one matching player evaluation context.");
        }
        ensureInitialized(player);
        final CompoundNBT data = ShinobiBuildSystem.getData(player);
        // Read once and floored so every node's cost text compares against the same whole-number
        // balance.
        final double availablePoints = Math.floor(getAvailablePointBalance(
                data, "snapshot available point read"));
        root.func_74780_a(KEY_EARNED, data.func_74769_h(KEY_EARNED));
        root.func_74780_a(KEY_SPENT, data.func_74769_h(KEY_SPENT));
        root.func_74780_a("jutsu_points_available", availablePoints);
        // Read once before the loop; the snapshot helpers below take this compound instead of
        // querying the player per node.
        final CompoundNBT unlockedNodes = getUnlockedNodes(player);
        final CompoundNBT nodes = new CompoundNBT();
        // Every registered node gets a status entry, including path markers and server-only nodes,
        // keyed by node id.
        for (final JutsuTreeNode node : JutsuTreeRegistry.all().values()) {
            final CompoundNBT status = new CompoundNBT();
            final boolean visible = isNodeVisible(player, node);
            // Snapshot availability does not call isNodeVisible and checks the required level even
            // when it is 0 or below.
            final boolean unlocked = isSnapshotNodeUnlocked(node, unlockedNodes);
            final boolean available = isSnapshotNodeAvailable(
                    node, unlockedNodes, evaluation);
            status.func_74757_a("visible", visible);
            status.func_74757_a("unlocked", unlocked);
            status.func_74757_a("available", available);
            status.func_74768_a("cost", node.getCost());
            status.func_74768_a("requiredLevel", node.getRequiredLevel());
            status.func_74778_a("acquisition_type", node.getAcquisitionType());
            status.func_74778_a("acquisition_id", node.getAcquisitionId());
            status.func_74778_a("acquisition_label", describeAcquisitionSource(node));
            status.func_74778_a("acquisition_progress", describeAcquisitionProgress(player, node));
            status.func_74757_a("server_only_completion", node.isServerOnlyCompletion());
            final JutsuRequirement requirement = node.getRequirementId().isEmpty()
                    ? null
                    : JutsuRequirementRegistry.get(node.getRequirementId());
            status.func_74757_a(
                    "placeholder",
                    requirement != null && requirement.isPlaceholder());
            // The missing text is left empty for nodes that are already unlocked or available now,
            // so the client shows reasons only for locked nodes.
            status.func_74778_a("missing", available || unlocked
                    ? ""
                    : describeSnapshotMissingRequirements(
                            node, unlockedNodes, evaluation, availablePoints));
            nodes.func_218657_a(node.getId(), status);
        }
        root.func_218657_a("jutsu_tree_nodes", nodes);
    }

    /**
     * Snapshot form of isNodeUnlocked that reads the given compound instead of the player; a null
     * node is not unlocked.
     */
    private static boolean isSnapshotNodeUnlocked(
            final JutsuTreeNode node,
            final CompoundNBT unlockedNodes) {
        return node != null
                && (node.isVisualOnly() || unlockedNodes.func_74767_n(node.getId()));
    }

    /**
     * Snapshot form of isNodeAvailable using the evaluation context's unlocks and level and the
     * pre-read flags. A missing prerequisite node still throws IllegalStateException.
     */
    private static boolean isSnapshotNodeAvailable(
            final JutsuTreeNode node,
            final CompoundNBT unlockedNodes,
            final JutsuRequirementEvaluationContext evaluation) {
        if (node == null || node.isVisualOnly() || node.isServerOnlyCompletion()
                || isSnapshotNodeUnlocked(node, unlockedNodes)
                || !evaluation.areUnlockIdsDone(node.getOwnerUnlocks())
                || !evaluation.areUnlockIdsDone(node.getRequiredUnlocks())
                || evaluation.getLevel() < node.getRequiredLevel()) {
            return false;
        }
        for (final String prerequisiteId : node.getPrerequisiteNodeIds()) {
            final JutsuTreeNode prerequisite = JutsuTreeRegistry.get(prerequisiteId);
            if (prerequisite == null) {
                throw new IllegalStateException("Jutsu tree node " + node.getId()
                        + " references missing prerequisite node " + prerequisiteId + ".");
            }
            if (!isSnapshotNodeUnlocked(prerequisite, unlockedNodes)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Snapshot form of describeMissingRequirements, built from the evaluation context and the
     * given balance instead of live lookups.
     */
    private static String describeSnapshotMissingRequirements(
            final JutsuTreeNode node,
            final CompoundNBT unlockedNodes,
            final JutsuRequirementEvaluationContext evaluation,
            final double availablePoints) {
        final List<String> missing = new ArrayList<>();
        if (node.getRequiredLevel() > 0 && evaluation.getLevel() < node.getRequiredLevel()) {
            missing.add("Level " + node.getRequiredLevel());
        }
        for (final String prerequisiteId : node.getPrerequisiteNodeIds()) {
            final JutsuTreeNode prerequisite = JutsuTreeRegistry.get(prerequisiteId);
            if (prerequisite == null) {
                throw new IllegalStateException("Jutsu tree node " + node.getId()
                        + " references missing prerequisite node " + prerequisiteId + ".");
            }
            if (!isSnapshotNodeUnlocked(prerequisite, unlockedNodes)) {
                missing.add(prerequisite.getDisplayName());
            }
        }
        for (final String unlockId : node.getOwnerUnlocks()) {
            if (!evaluation.hasUnlock(unlockId)) {
                missing.add(cleanUnlockLabel(unlockId));
            }
        }
        for (final String unlockId : node.getRequiredUnlocks()) {
            if (!evaluation.hasUnlock(unlockId)) {
                missing.add(cleanUnlockLabel(unlockId));
            }
        }
        if (node.isClanMissionAcquired()) {
            missing.add("Complete the linked Clan Mission");
        } else if (node.isExternalProgressionAcquired()) {
            missing.add(describeAcquisitionProgress(evaluation.getEntity(), node));
        }
        if (node.getCost() > availablePoints) {
            missing.add(node.getCost() + " JP");
        }
        return join(missing, ", ");
    }

    /**
     * Turns a node's acquisition type into player-facing text. Clan mission nodes are checked
     * first; unrecognised types fall back to cost.
     */
    private static String describeAcquisitionSource(final JutsuTreeNode node) {
        if (node == null) {
            return "progression";
        }
        if (node.isClanMissionAcquired()) {
            return "the linked Clan Mission";
        }
        if ("hyuga_rolls".equals(node.getAcquisitionType())) {
            return "lifetime Hyuga clan-roll awards";
        }
        if ("uchiha_kills".equals(node.getAcquisitionType())) {
            return "eligible Uchiha PvE or PvP kills";
        }
        if ("hourly_sage_boss".equals(node.getAcquisitionType())) {
            return "a Sage Mode Store roll or the corresponding hourly Sage boss's 1% reward roll";
        }
        if ("hybrid_clans".equals(node.getAcquisitionType())) {
            return "owning both Uchiha and Hashirama Senju";
        }
        // A cost of 0 or less reads as "progression", a positive cost as "Jutsu Points".
        return node.getCost() <= 0 ? "progression" : "Jutsu Points";
    }

    /**
     * Returns progress text for server-only nodes and an empty string for every other node,
     * including a null node.
     */
    private static String describeAcquisitionProgress(
            final net.minecraft.entity.Entity entity,
            final JutsuTreeNode node) {
        if (node == null || !node.isServerOnlyCompletion()) {
            return "";
        }
        if (node.isClanMissionAcquired()) {
            return "Complete the linked Clan Mission";
        }
        if ("hyuga_rolls".equals(node.getAcquisitionType())) {
            // The roll target is 10 for the tenseigan_chakra_mode acquisition id and 2 for any
            // other Hyuga roll node.
            final int target = "tenseigan_chakra_mode".equals(node.getAcquisitionId()) ? 10 : 2;
            return "Hyuga rolls: " + ShinobiDnaService
                    .getHyugaRollCount(entity) + " / " + target;
        }
        if ("uchiha_kills".equals(node.getAcquisitionType())) {
            // Maps the acquisition id to a Susanoo stage: susanoo_stage_3 gives 3, susanoo_stage_2
            // gives 2, and any other id gives 1, which picks the required kill count.
            final int stage = "susanoo_stage_3".equals(node.getAcquisitionId())
                    ? 3
                    : "susanoo_stage_2".equals(node.getAcquisitionId()) ? 2 : 1;
            return "Eligible kills: " + UchihaSusanooProgression.getEligibleKills(entity)
                    + " / " + SusanooProgressionTuning
                    .requiredKills(stage);
        }
        if ("hourly_sage_boss".equals(node.getAcquisitionType())) {
            return "Obtain from a Sage Mode Store roll or win the corresponding hourly Sage "
                    + "boss's independent 1% reward roll as an eligible contributor";
        }
        if ("hybrid_clans".equals(node.getAcquisitionType())) {
            return "Requires both Uchiha and Hashirama Senju clan ownership";
        }
        return "";
    }

    /**
     * Sets the flag on every purchasable node without spending points, skipping path markers,
     * server-only nodes and Tailed Beast nodes when lore authority is missing. No menu snapshot is
     * sent here.
     */
    public static void unlockAllNodes(final ServerPlayerEntity player) {
        requirePlayer(player, "unlock all");
        ensureInitialized(player);
        // Tailed Beast nodes are only included when the player holds lore authority for them.
        final boolean hasTailedBeastLoreAuthority =
                net.mcreator.iceeramen.systems.jutsu.TailedBeastModeSystem
                        .canUseLoreAssignedRequirement(
                                player, "tailed_beast_stage_1", false);
        final CompoundNBT unlocked = getUnlockedNodes(player);
        // Lore authority is checked once before the loop, so every Tailed Beast node is either
        // kept or skipped together.
        for (final JutsuTreeNode node : JutsuTreeRegistry.all().values()) {
            if (net.mcreator.iceeramen.systems.jutsu.TailedBeastModeSystem
                    .isTailedBeastRequirement(node.getRequirementId())
                    && !hasTailedBeastLoreAuthority) {
                continue;
            }
            if (node.isVisualOnly() || node.isServerOnlyCompletion()) {
                continue;
            }
            // With grantEverything true the owner, required and completion unlocks are granted
            // too, so the node's own requirements become satisfied along with the node.
            grantNodeUnlocks(player, node, true);
            unlocked.func_74757_a(node.getId(), true);
        }
    }

    /**
     * Clears all purchasable node flags and resets spent to 0 while keeping earned, so all earned
     * points become available again; for example earned 20 and spent 15 go from 5 to 20 available.
     * Flags of server-only nodes are kept.
     */
    public static void resetTree(final ServerPlayerEntity player, final boolean revokeUnlocks) {
        requirePlayer(player, "reset");
        ensureInitialized(player);
        // When revoking, the grant unlocks of every non-server-only node are removed, whether or
        // not that node was unlocked.
        if (revokeUnlocks) {
            for (final JutsuTreeNode node : JutsuTreeRegistry.all().values()) {
                if (!node.isServerOnlyCompletion()) {
                    revokeNodeGrantUnlocks(player, node);
                }
            }
        }
        final CompoundNBT data = ShinobiBuildSystem.getData(player);
        // Previous flags are read before the compound is replaced so completed server-only nodes
        // can be copied into the new one.
        final CompoundNBT previous = getUnlockedNodes(player);
        final CompoundNBT retained = new CompoundNBT();
        for (final JutsuTreeNode node : JutsuTreeRegistry.all().values()) {
            if (node.isServerOnlyCompletion() && previous.func_74767_n(node.getId())) {
                retained.func_74757_a(node.getId(), true);
            }
        }
        // A fresh compound replaces the old one, so any flag not copied above is gone, including
        // stale ids.
        data.func_218657_a(KEY_UNLOCKED, retained);
        // Level-granted is left as it is, so syncEarnedPointsFromLevel will not grant the level
        // points a second time.
        data.func_74780_a(KEY_SPENT, 0D);
        IceeMenuNetwork.sendSnapshot(player, false);
    }

    /**
     * Removes the Tailed Beast Stage 1 node and refunds its cost. Re-entrant
     * calls for the same player while a revocation is in progress return false.
     */
    public static boolean removeTailedBeastStageOneForLoreRevocation(
            final ServerPlayerEntity player) {
        requirePlayer(player, "Tailed Beast Stage 1 lore revocation");
        // Set.add returns false when the player is already in the set, which makes the guard and
        // the membership check one step under the lock.
        synchronized (VALIDATED_ROOTS) {
            if (!TAILED_BEAST_REVOKING.add(player)) {
                return false;
            }
        }
        try {
            return removeTailedBeastStageOneForLoreRevocationInternal(player);
        } finally {
            synchronized (VALIDATED_ROOTS) {
                TAILED_BEAST_REVOKING.remove(player);
            }
        }
    }

    /**
     * Removes the Stage 1 flag and refunds its cost from spent when the flag was set. Returns true
     * when the flag was set or a false flag was saved, and false when no saved entry existed.
     */
    private static boolean removeTailedBeastStageOneForLoreRevocationInternal(
            final ServerPlayerEntity player) {
        final JutsuTreeNode node = JutsuTreeRegistry.get("tailed_beast_stage_1");
        if (node == null || node.isVisualOnly()) {
            throw new IllegalStateException(
                    "Missing purchasable Tailed Beast Stage 1 tree node.");
        }
        // These record what the saved data held before ensureInitialized runs, since that call may
        // already remove the flag.
        boolean hadEntry = false;
        boolean wasUnlocked = false;
        CompoundNBT data = ShinobiBuildSystem.getData(player);
        if (data.func_74764_b(KEY_UNLOCKED)) {
            if (!data.func_150297_b(KEY_UNLOCKED, TAG_COMPOUND)) {
                throw new IllegalStateException(
                        "Saved jutsu tree unlocks must be a compound tag.");
            }
            final CompoundNBT saved = data.func_74775_l(KEY_UNLOCKED);
            // A present entry must be a byte tag; any other type throws instead of being treated
            // as locked.
            if (saved.func_74764_b(node.getId())) {
                if (!saved.func_150297_b(node.getId(), TAG_BYTE)) {
                    throw new IllegalStateException(
                            "Saved Tailed Beast Stage 1 node must be a boolean unlock flag.");
                }
                hadEntry = true;
                wasUnlocked = saved.func_74767_n(node.getId());
            }
        }

        // The saved flag is read before initialization, which may already drop the node.
        ensureInitialized(player);
        data = ShinobiBuildSystem.getData(player);
        final CompoundNBT unlocked = getUnlockedNodes(player);
        // The flag is removed in every case, even when it was false or already dropped by
        // initialization.
        unlocked.func_82580_o(node.getId());
        // A false or absent flag means nothing was spent on it, so no refund is made.
        if (!wasUnlocked) {
            return hadEntry;
        }
        final double spent = getRequiredNonNegativeNumber(
                data, KEY_SPENT,
                "Tailed Beast Stage 1 revocation spent jutsu points");
        // The refund is the node cost clamped to at least 0 and at most the current spent total;
        // for example spent 3 and cost 5 refunds 3, leaving spent 0.
        final double refunded = Math.min(spent, Math.max(0, node.getCost()));
        data.func_74780_a(KEY_SPENT, spent - refunded);
        validatePointLedger(
                data, "Tailed Beast Stage 1 revocation jutsu point ledger");
        return true;
    }

    /**
     * Brings saved flags in line with the player's current unlocks. Nodes whose owner or required
     * unlocks are no longer held lose their flag unless server-only; flagged nodes have their
     * grant unlocks granted again; unflagged nodes whose non-empty completion list is fully held
     * are granted and flagged.
     */
    private static void syncUnlockedNodesFromUnlocks(final ServerPlayerEntity player) {
        final CompoundNBT unlocked = getUnlockedNodes(player);
        // Runs the stale-id cleanup on the live compound again, so the later loop sees only
        // registered node ids.
        sanitizeSavedUnlockedNodeIds(unlocked);
        migrateLegacyItachiMangekyoReward(player);
        migrateLegacyItachiAmaterasuReward(player, unlocked);
        for (final JutsuTreeNode node : JutsuTreeRegistry.all().values()) {
            if (node.isVisualOnly()) {
                continue;
            }
            // Server-only flags survive losing the requirement unlocks, so completed missions and
            // external rewards are not lost.
            if (!hasOwnerUnlocks(player, node) || !areUnlocksDone(player, node.getRequiredUnlocks())) {
                if (!node.isServerOnlyCompletion()) {
                    unlocked.func_82580_o(node.getId());
                }
                continue;
            }
            // Re-granting on every sync restores grant unlocks that were removed elsewhere while
            // the node stays flagged.
            if (unlocked.func_74767_n(node.getId())) {
                grantNodeUnlocks(player, node, false);
            } else if (node.isServerOnlyCompletion()) {
                if (!node.getCompletionUnlocks().isEmpty() && areUnlocksDone(player, node.getCompletionUnlocks())) {
                    grantNodeUnlocks(player, node, false);
                    unlocked.func_74757_a(node.getId(), true);
                }
            } else if (!node.getCompletionUnlocks().isEmpty()
                    && areUnlocksDone(player, node.getCompletionUnlocks())) {
                grantNodeUnlocks(player, node, false);
                unlocked.func_74757_a(node.getId(), true);
            }
        }
    }

    /**
     * Players holding the boss drop unlock also receive the Mangekyo unlock if they lack it.
     */
    private static void migrateLegacyItachiMangekyoReward(final ServerPlayerEntity player) {
        if (hasUnlock(player, "iceeramen:itachi_ms_boss_drop")
                && !hasUnlock(player, "iceeramen:itachi_ms_unlock")) {
            grantUnlock(player, "iceeramen:itachi_ms_unlock");
        }
    }

    /**
     * A set flag for this node id also grants the Amaterasu unlock if it is missing.
     */
    private static void migrateLegacyItachiAmaterasuReward(
            final ServerPlayerEntity player, final CompoundNBT unlocked) {
        if (unlocked.func_74767_n("itachi_amatersu_fireball")
                && !hasUnlock(player, "iceeramen:itachi_amaterasu_unlock")) {
            grantUnlock(player, "iceeramen:itachi_amaterasu_unlock");
        }
    }

    /**
     * Removes saved flags for node ids that are no longer registered and
     * returns whether anything was removed. Non-boolean entries are rejected.
     */
    static boolean sanitizeSavedUnlockedNodeIds(final CompoundNBT unlocked) {
        if (unlocked == null) {
            throw new IllegalArgumentException(
                    "Jutsu tree unlock validation requires an unlock compound.");
        }
        boolean changed = false;
        final List<String> staleNodeIds = new ArrayList<>();
        // Stale ids are gathered first and removed afterwards, because removing keys while
        // iterating the key set can throw a concurrent modification error.
        for (final String nodeId : unlocked.func_150296_c()) {
            if (!unlocked.func_150297_b(nodeId, TAG_BYTE)) {
                throw new IllegalStateException("Saved jutsu tree node " + nodeId
                        + " must be a boolean unlock flag.");
            }
            if (JutsuTreeRegistry.get(nodeId) == null) {
                staleNodeIds.add(nodeId);
            }
        }
        for (final String nodeId : staleNodeIds) {
            unlocked.func_82580_o(nodeId);
            changed = true;
        }
        return changed;
    }

    /**
     * Throws IllegalArgumentException naming the action when the entity is null.
     */
    private static void requireEntity(
            final net.minecraft.entity.Entity entity, final String action) {
        if (entity == null) {
            throw new IllegalArgumentException(
                    "Jutsu tree " + action + " requires an entity.");
        }
    }

    private static void requirePlayer(
            final ServerPlayerEntity player, final String action) {
        if (player == null) {
            throw new IllegalArgumentException(
                    "Jutsu tree " + action + " requires a server player.");
        }
    }

    /**
     * Blank and whitespace-only ids are rejected as well as null.
     */
    private static void requireRequirementId(
            final String requirementId, final String action) {
        if (requirementId == null || requirementId.trim().isEmpty()) {
            throw new IllegalArgumentException(
                    "Jutsu tree " + action + " requires a requirement id.");
        }
    }

    /**
     * Rejects NaN and both infinities; negative values pass here and are checked by callers.
     */
    private static void requireFiniteJutsuPoints(
            final double amount, final String action) {
        if (Double.isNaN(amount) || Double.isInfinite(amount)) {
            throw new IllegalArgumentException(
                    "Jutsu tree " + action + " requires a finite point value: "
                    + amount);
        }
    }

    /**
     * Returns the stored unlock compound, creating an empty one if absent. Writes to the returned
     * compound change the saved data directly, which the unlock, reset and revoke paths rely on.
     */
    private static CompoundNBT getUnlockedNodes(final net.minecraft.entity.Entity entity) {
        final CompoundNBT data = ShinobiBuildSystem.getData(entity);
        if (!data.func_74764_b(KEY_UNLOCKED)) {
            data.func_218657_a(KEY_UNLOCKED, new CompoundNBT());
        } else if (!data.func_150297_b(KEY_UNLOCKED, TAG_COMPOUND)) {
            throw new IllegalStateException("Saved jutsu tree unlocks must be a compound tag.");
        }
        return data.func_74775_l(KEY_UNLOCKED);
    }

    /**
     * Setting stores a true byte flag; clearing removes the key instead of storing false.
     */
    private static void markUnlocked(final net.minecraft.entity.Entity entity, final String nodeId, final boolean value) {
        final CompoundNBT unlocked = getUnlockedNodes(entity);
        if (value) {
            unlocked.func_74757_a(nodeId, true);
        } else {
            unlocked.func_82580_o(nodeId);
        }
    }

    /**
     * Grants the node's grant unlocks and, with grantEverything, its owner, required and
     * completion unlocks first. Returns how many calls to ShinobiUnlockService.grantUnlock
     * returned true, so 0 means nothing new was granted.
     */
    private static int grantNodeUnlocks(final ServerPlayerEntity player, final JutsuTreeNode node, final boolean grantEverything) {
        int granted = 0;
        if (grantEverything) {
            for (final String unlockId : node.getOwnerUnlocks()) {
                if (grantUnlock(player, unlockId)) granted++;
            }
            for (final String unlockId : node.getRequiredUnlocks()) {
                if (grantUnlock(player, unlockId)) granted++;
            }
            for (final String unlockId : node.getCompletionUnlocks()) {
                if (grantUnlock(player, unlockId)) granted++;
            }
        }
        for (final String unlockId : node.getGrantUnlocks()) {
            if (grantUnlock(player, unlockId)) granted++;
        }
        return granted;
    }

    /**
     * Removes only the grant list; owner, required and completion unlocks are left alone.
     */
    private static void revokeNodeGrantUnlocks(final ServerPlayerEntity player, final JutsuTreeNode node) {
        for (final String unlockId : node.getGrantUnlocks()) {
            revokeUnlock(player, unlockId);
        }
    }

    private static boolean grantUnlock(final ServerPlayerEntity player, final String unlockId) {
        return net.mcreator.iceeramen.systems.progression.ShinobiUnlockService.grantUnlock(player, unlockId);
    }

    private static void revokeUnlock(final ServerPlayerEntity player, final String unlockId) {
        net.mcreator.iceeramen.systems.progression.ShinobiUnlockService.revokeUnlock(player, unlockId);
    }

    /**
     * An empty list counts as done, so a node with no required unlocks always passes this check.
     */
    private static boolean areUnlocksDone(final ServerPlayerEntity player, final List<String> unlockIds) {
        for (final String unlockId : unlockIds) {
            if (!hasUnlock(player, unlockId)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A null node fails, unlike areUnlocksDone on an empty list.
     */
    private static boolean hasOwnerUnlocks(final ServerPlayerEntity player, final JutsuTreeNode node) {
        return node != null && areUnlocksDone(player, node.getOwnerUnlocks());
    }

    /**
     * Appends a readable label for each unlock id the player lacks, keeping list order.
     */
    private static void addMissingUnlocks(final ServerPlayerEntity player, final List<String> unlockIds, final List<String> missing) {
        for (final String unlockId : unlockIds) {
            if (!hasUnlock(player, unlockId)) {
                missing.add(cleanUnlockLabel(unlockId));
            }
        }
    }

    /**
     * Every unlock check passes through ShinobiProfile.validateId before the lookup, so a
     * malformed id from node data fails here rather than reading as missing.
     */
    private static boolean hasUnlock(final ServerPlayerEntity player, final String unlockId) {
        requirePlayer(player, "unlock check");
        ShinobiProfile
                .validateId(unlockId, "jutsu tree unlock requirement");
        return net.mcreator.iceeramen.systems.progression.ShinobiUnlockService.hasUnlock(player, unlockId);
    }

    /**
     * Turns an unlock id into player-facing text; a null or empty id gives an empty string.
     * Special ids get fixed labels, then the DNA label lookup is tried, then a generic form is
     * built from the id.
     */
    static String cleanUnlockLabel(final String unlockId) {
        if (unlockId == null || unlockId.isEmpty()) {
            return "";
        }
        if ("iceeramen:tailed_beast_stage_1_unlock".equals(unlockId)
                || "iceeramen:shukaku_unlock".equals(unlockId)) {
            return "Lore-assigned Tailed Beast";
        }
        final String dnaLabel = JutsuRequirementHelper.getDnaUnlockLabel(unlockId);
        if (!dnaLabel.isEmpty()) {
            return dnaLabel;
        }
        if ("iceeramen:sasuke_ms_boss_drop".equals(unlockId)) {
            return "Sasuke Clan Mission path";
        }
        if ("iceeramen:itachi_ms_boss_drop".equals(unlockId)) {
            return "Legacy Itachi Mangekyo reward";
        }
        if ("iceeramen:obito_ms_boss_drop".equals(unlockId)) return "Obito Mangekyo Boss Drop";
        if ("iceeramen:one_eyed_ms_boss_drop".equals(unlockId)) return "One Eyed Mangekyo Boss Drop";
        if ("iceeramen:mangekyo_sharingan_unlocked".equals(unlockId)) return "Mangekyo Sharingan";
        // Drops the namespace before the first colon unless the colon is the last character, in
        // which case the whole id is kept.
        final int separator = unlockId.indexOf(':');
        final String key = separator >= 0 && separator + 1 < unlockId.length()
                ? unlockId.substring(separator + 1)
                : unlockId;
        // Every "_unlock" is removed and underscores become spaces; for example
        // "iceeramen:fire_release_unlock" becomes "fire release".
        final String spaced = key.replace("_unlock", "").replace("_", " ");
        final StringBuilder builder = new StringBuilder();
        // Capitalises the first letter of each word and skips empty words from doubled spaces, so
        // "fire release" becomes "Fire Release".
        for (final String word : spaced.split(" ")) {
            if (word.isEmpty()) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(Character.toUpperCase(word.charAt(0)));
            if (word.length() > 1) {
                builder.append(word.substring(1));
            }
        }
        // If nothing is left, such as for "x:_unlock", the raw id is returned instead of an empty
        // label.
        return builder.length() == 0 ? unlockId : builder.toString();
    }

    /**
     * Joins with the delimiter, but an empty list yields "requirements not met" so callers always
     * have text to show.
     */
    private static String join(final List<String> parts, final String delimiter) {
        if (parts.isEmpty()) {
            return "requirements not met";
        }
        final StringBuilder builder = new StringBuilder();
        for (int i = 0; i < parts.size(); i++) {
            if (i > 0) {
                builder.append(delimiter);
            }
            builder.append(parts.get(i));
        }
        return builder.toString();
    }

    private static void sendMessage(final net.minecraft.entity.Entity entity, final String message, final boolean actionBar) {
        // Messages go to chat when actionBar is false, and to the action bar when it is true.
        if (entity instanceof ServerPlayerEntity) {
            ((ServerPlayerEntity) entity).func_146105_b(new StringTextComponent(message), actionBar);
        }
    }

    /**
     * Accepts levels 1 through 100 inclusive and throws IllegalArgumentException otherwise.
     */
    private static void requireProgressionLevel(final int level, final String context) {
        if (level < 1 || level > 100) {
            throw new IllegalArgumentException("Jutsu tree " + context + " requires level 1-100"
                    + ": " + level);
        }
    }

    /**
     * Reads any numeric NBT type as a double and throws IllegalStateException if the key is
     * missing, non-numeric, NaN or infinite.
     */
    private static double getRequiredFiniteNumber(
            final CompoundNBT data, final String key, final String label) {
        // A missing key fails this check too, so callers must create defaults before reading.
        if (!data.func_150297_b(key, TAG_ANY_NUMERIC)) {
            throw new IllegalStateException(label + " must be numeric.");
        }
        final double value = data.func_74769_h(key);
        if (!Double.isFinite(value)) {
            throw new IllegalStateException(label + " must be finite: " + value);
        }
        return value;
    }

    /**
     * Adds a sign check to the finite read; -0.0 compares equal to 0 and passes.
     */
    private static double getRequiredNonNegativeNumber(
            final CompoundNBT data, final String key, final String label) {
        final double value = getRequiredFiniteNumber(data, key, label);
        if (value < 0D) {
            throw new IllegalStateException(label + " cannot be negative: " + value);
        }
        return value;
    }

    /**
     * Returns earned minus spent points, rejecting a ledger where more points
     * were spent than earned.
     */
    private static double getAvailablePointBalance(
            final CompoundNBT data, final String source) {
        final double earned = getRequiredNonNegativeNumber(
                data, KEY_EARNED, source + " earned jutsu points");
        final double spent = getRequiredNonNegativeNumber(
                data, KEY_SPENT, source + " spent jutsu points");
        final double available = earned - spent;
        if (available < 0D) {
            throw new IllegalStateException(source
                    + " has spent jutsu points greater than earned jutsu points: "
                    + spent + " > " + earned);
        }
        return available;
    }

    /**
     * Runs the balance check only for its exception; the computed balance is discarded.
     */
    private static void validatePointLedger(
            final CompoundNBT data, final String source) {
        getAvailablePointBalance(data, source);
    }

    /**
     * Requires a whole, non-negative numeric value; for example 2.0 passes and 2.5 throws.
     */
    private static int getRequiredNonNegativeWholeNumber(
            final CompoundNBT data, final String key, final String label) {
        final double value = getRequiredNonNegativeNumber(data, key, label);
        if (Math.floor(value) != value) {
            throw new IllegalStateException(label + " must be a whole number: " + value);
        }
        // Read as an int from the tag after the whole-number check, so a stored double of 1.0
        // returns 1.
        return data.func_74762_e(key);
    }
}
