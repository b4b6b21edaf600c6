/*
 * Keeps each entity's jutsu point (JP) ledger and its map of unlocked tree nodes inside the build
 * data compound from ShinobiBuildSystem.getData, and decides which nodes a player may buy,
 * complete through missions or other progression, or lose. Entry points such as the point getters,
 * grants and unlockNode first call ensureInitialized, which repairs missing keys, rejects
 * malformed ones, checks that spent JP never exceeds earned JP and, for server players, reconciles
 * the node map against the player's actual unlocks. The result is cached per entity until a
 * different data compound appears or markUnlockStateDirty is called. Purchases run through
 * unlockNode, server-owned completions through completeServerOwnedNode, and menu state through
 * putSnapshot, which reuses one evaluation context for every node. Administrative commands
 * complete, reset or clear whole clusters and lower spent JP so the ledger stays balanced.
 */
package net.mcreator.iceeramen.systems.progression;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.mcreator.iceeramen.config.SinglePlayerAdventureConfig;
import net.mcreator.iceeramen.systems.clanmissions.ClanMissionSystem;
import net.mcreator.iceeramen.systems.economy.BossDropEconomyService;
import net.mcreator.iceeramen.systems.economy.EconomyLedger;
import net.mcreator.iceeramen.systems.economy.VirtualAssetKey;
import net.mcreator.iceeramen.systems.jutsu.SusanooWeaponRegistry;
import net.mcreator.iceeramen.systems.jutsu.TailedBeastModeSystem;
import net.mcreator.iceeramen.systems.singleplayer.LocalSinglePlayerPolicy;
import net.mcreator.iceeramen.systems.story.ClanLineAuthority;
import net.mcreator.iceeramen.systems.story.chronicle.ChronicleClanLines;
import net.mcreator.iceeramen.systems.story.chronicle.ChronicleState;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.text.StringTextComponent;

/**
 * All ledger values and node flags live in the entity's build data; the static collections below
 * only track validation progress per entity and hold no JP values themselves.
 */
public final class JutsuTreeSystem {
    /**
     * Keys inside the build data compound. Earned and spent are stored as doubles, and available
     * JP is not stored here at all: it is computed each time as earned minus spent.
     */
    public static final String KEY_EARNED = "jutsu_points_earned";
    public static final String KEY_SPENT = "jutsu_points_spent";
    public static final String KEY_UNLOCKED = "jutsu_tree_unlocked";
    /**
     * Compound of reward sources, each itself a compound mapping receipt id to the JP amount
     * granted; grantJutsuPointsOnce reads it so a receipt pays out once, and
     * retainJutsuPointRewardReceipts prunes it.
     */
    public static final String KEY_REWARD_RECEIPTS = "jutsu_point_reward_receipts";
    /**
     * Maps a Kage Clan node id to the whole JP cost paid for it, written by unlockNode, so
     * revokePurchasedNode can refund exactly that amount and then delete the entry.
     */
    public static final String KEY_KAGE_PURCHASE_RECEIPTS = "kage_jutsu_purchase_receipts";
    public static final String KEY_VERSION = "jutsu_tree_version";
    /**
     * Running total of JP already credited for reaching levels; syncEarnedPointsFromLevel only
     * adds the difference between the level formula and this value, so repeated syncs never
     * double-credit.
     */
    private static final String KEY_LEVEL_GRANTED = "jutsu_points_level_granted";
    /**
     * Newest saved layout this code accepts; ensureInitialized rewrites older saves to this number
     * and throws for any newer one.
     */
    public static final int TREE_VERSION = 1;
    /**
     * Type ids passed to the tag type checks: TAG_BYTE for the boolean node flags, TAG_COMPOUND
     * for nested maps, and TAG_ANY_NUMERIC so ledger numbers of any numeric type pass.
     */
    private static final int TAG_BYTE = 1;
    private static final int TAG_COMPOUND = 10;
    private static final int TAG_ANY_NUMERIC = 99;
    /**
     * Last data compound that passed ensureInitialized for each entity. The fast path compares by
     * reference, so a different compound object for the same entity is validated again; the weak
     * keys let entries disappear with their entities. This map and the three sets below are only
     * read or changed while holding this map's monitor.
     */
    private static final Map<Entity, CompoundNBT> VALIDATED_ROOTS =
            new WeakHashMap<>();
    /**
     * Entities whose unlock map changed since their last validation; membership forces the sync
     * pass to run again even when the cached compound is still the same object.
     */
    private static final Set<Entity> UNLOCK_DIRTY =
            Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Entities with an ensureInitialized call in progress; a nested call for the same entity
     * returns at once instead of running the repair pass again.
     */
    private static final Set<Entity> INITIALIZING =
            Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Entities inside removeTailedBeastStageOneForLoreRevocation, so a nested revocation for the
     * same player returns false instead of refunding a second time.
     */
    private static final Set<Entity> TAILED_BEAST_REVOKING =
            Collections.newSetFromMap(new WeakHashMap<>());

    /**
     * Static helpers only; the class is never instantiated.
     */
    private JutsuTreeSystem() {
    }

    /**
     * Validates and repairs the JP section of the build data in a fixed order: version, unlock
     * map, earned, spent, level-granted, reward receipts, then the earned-versus-spent balance.
     * Missing entries are created as empty compounds or zero; present entries of the wrong type or
     * out of range throw IllegalStateException. A throw skips the caching at the end, so the next
     * call checks everything again.
     */
    public static void ensureInitialized(Entity entity) {
        requireEntity(entity, "initialization");
        CompoundNBT data = ShinobiBuildSystem.getData(entity);
        synchronized (VALIDATED_ROOTS) {
            // Fast path: the same compound object as the last successful pass, and no unlock
            // change marked since then.
            if (VALIDATED_ROOTS.get(entity) == data
                    && !UNLOCK_DIRTY.contains(entity)) {
                return;
            }
            // Re-entrant calls made while this entity is being initialized
            // skip the repair pass.
            if (INITIALIZING.contains(entity)) {
                return;
            }
            // Claimed under the monitor so the checks above and this add happen as one step; the
            // finally block below releases the claim even when validation throws.
            INITIALIZING.add(entity);
        }
        try {
        boolean changed = false;
        // A save with no version entry is treated as fresh and stamped with TREE_VERSION. Example:
        // a saved version 0 is rewritten to 1, while a saved 2 throws because this code cannot
        // read that layout.
        if (!data.func_74764_b(KEY_VERSION)) {
            data.func_74768_a(KEY_VERSION, TREE_VERSION);
            changed = true;
        } else {
            // Throws first for a fractional, negative or non-numeric version, before the range
            // checks run.
            int version = getRequiredNonNegativeWholeNumber(
                            data,
                            KEY_VERSION,
                            "jutsu tree version"
                    );
            if (version > TREE_VERSION) {
                throw new IllegalStateException(
                        "Saved jutsu tree version " + version
                                + " is newer than supported version "
                                + TREE_VERSION + "."
                );
            }
            if (version < TREE_VERSION) {
                data.func_74768_a(KEY_VERSION, TREE_VERSION);
                changed = true;
            }
        }
        // The unlock map must be a compound of byte flags; sanitizing throws on other entry types
        // and drops node ids the registry no longer knows, which counts as a repair.
        if (!data.func_74764_b(KEY_UNLOCKED)) {
            data.func_218657_a(KEY_UNLOCKED, new CompoundNBT());
            changed = true;
        } else {
            if (!data.func_150297_b(KEY_UNLOCKED, TAG_COMPOUND)) {
                throw new IllegalStateException(
                        "Saved jutsu tree unlocks must be a compound tag."
                );
            }
            if (sanitizeSavedUnlockedNodeIds(
                    data.func_74775_l(KEY_UNLOCKED)
            )) {
                changed = true;
            }
        }
        // Earned, spent and level-granted are only checked here for being finite and non-negative;
        // how earned and spent relate is checked by validatePointLedger below.
        if (!data.func_74764_b(KEY_EARNED)) {
            data.func_74780_a(KEY_EARNED, 0.0D);
            changed = true;
        } else {
            getRequiredNonNegativeNumber(
                    data,
                    KEY_EARNED,
                    "saved earned jutsu points"
            );
        }
        if (!data.func_74764_b(KEY_SPENT)) {
            data.func_74780_a(KEY_SPENT, 0.0D);
            changed = true;
        } else {
            getRequiredNonNegativeNumber(
                    data,
                    KEY_SPENT,
                    "saved spent jutsu points"
            );
        }
        if (!data.func_74764_b(KEY_LEVEL_GRANTED)) {
            data.func_74780_a(KEY_LEVEL_GRANTED, 0.0D);
            changed = true;
        } else {
            getRequiredNonNegativeNumber(
                    data,
                    KEY_LEVEL_GRANTED,
                    "saved level-granted jutsu points"
            );
        }
        // Only the outer receipts compound is type-checked here; each source inside it is checked
        // when grantJutsuPointsOnce or retainJutsuPointRewardReceipts reads it.
        if (!data.func_74764_b(KEY_REWARD_RECEIPTS)) {
            data.func_218657_a(KEY_REWARD_RECEIPTS, new CompoundNBT());
            changed = true;
        } else if (!data.func_150297_b(KEY_REWARD_RECEIPTS, TAG_COMPOUND)) {
            throw new IllegalStateException(
                    "Saved jutsu point reward receipts must be a compound tag."
            );
        }
        // Throws when spent exceeds earned, so a corrupt ledger stops every caller of
        // ensureInitialized instead of showing negative available JP.
        validatePointLedger(data, "saved jutsu point ledger");
        if (changed) {
            // Re-read the build data after repairs.
            ShinobiBuildSystem.getData(entity);
        }
        // Only server players have unlocks to reconcile; any other entity gets just the ledger
        // checks above.
        if (entity instanceof ServerPlayerEntity) {
            syncUnlockedNodesFromUnlocks((ServerPlayerEntity) entity);
        }
        // Reached only after every check and the sync pass succeeded; clearing the dirty mark here
        // also drops any mark the sync pass set for its own changes.
        synchronized (VALIDATED_ROOTS) {
            VALIDATED_ROOTS.put(entity, data);
            UNLOCK_DIRTY.remove(entity);
        }
        } finally {
            synchronized (VALIDATED_ROOTS) {
                INITIALIZING.remove(entity);
            }
        }
    }

    /**
     * Marks the cached validation stale after unlock state changes, so the
     * next initialization pass re-runs the unlock sync.
     */
    static void markUnlockStateDirty(Entity entity) {
        // A null entity is ignored rather than rejected.
        if (entity == null) {
            return;
        }
        synchronized (VALIDATED_ROOTS) {
            UNLOCK_DIRTY.add(entity);
        }
    }

    /**
     * Cumulative JP for reaching a level: one per level after the first plus one bonus per full
     * ten levels. Examples: level 1 gives 0, level 10 gives 9 + 1 = 10, level 25 gives 24 + 2 =
     * 26, level 100 gives 99 + 10 = 109. Levels outside 1 to 100 throw.
     */
    public static int getEarnedPointsForLevel(int level) {
        requireProgressionLevel(level, "jutsu-point level grant");
        return level - 1 + level / 10;
    }

    /**
     * Credits only the JP not yet granted for the current level and returns that amount. Example:
     * level-granted is 10 and the entity is now level 12, so the expected total is 11 + 1 = 12,
     * earned rises by 2 and level-granted becomes 12. When the expected total is at or below what
     * was granted, nothing is taken back and 0 is returned.
     */
    public static double syncEarnedPointsFromLevel(Entity entity) {
        requireEntity(entity, "level point sync");
        ensureInitialized(entity);
        CompoundNBT data = ShinobiBuildSystem.getData(entity);
        double expectedLevelJp = getEarnedPointsForLevel(ProgressionSystem.getLevel(entity));
        double alreadyGranted = data.func_74769_h(KEY_LEVEL_GRANTED);
        if (expectedLevelJp <= alreadyGranted) {
            return 0.0D;
        }
        double delta = expectedLevelJp - alreadyGranted;
        data.func_74780_a(KEY_LEVEL_GRANTED, expectedLevelJp);
        // Earned is raised by the delta rather than set, so JP from rewards and other grants stays
        // in the total.
        data.func_74780_a(KEY_EARNED, data.func_74769_h(KEY_EARNED) + delta);
        return delta;
    }

    /**
     * Raw double totals; unlike getAvailablePoints they are not floored.
     */
    public static double getEarnedPoints(Entity entity) {
        ensureInitialized(entity);
        return ShinobiBuildSystem.getData(entity).func_74769_h(KEY_EARNED);
    }

    public static double getSpentPoints(Entity entity) {
        ensureInitialized(entity);
        return ShinobiBuildSystem.getData(entity).func_74769_h(KEY_SPENT);
    }

    /**
     * Floors the balance so fractional JP can never be spent. Example: earned 12.7 and spent 5
     * give 7.7, reported as 7. Throws if spent exceeds earned.
     */
    public static double getAvailablePoints(Entity entity) {
        ensureInitialized(entity);
        CompoundNBT data = ShinobiBuildSystem.getData(entity);
        return Math.floor(
                getAvailablePointBalance(
                        data,
                        "available point read"
                )
        );
    }

    /**
     * Adds JP with no receipt, so each call adds again; grantJutsuPointsOnce is the variant that
     * refuses repeats. NaN, infinite and negative amounts throw, and zero returns without touching
     * the data or sending a message. The action-bar text shows the floored amount, so 2.9 reads as
     * +2 JP.
     */
    public static void grantJutsuPoints(Entity entity, double amount) {
        requireEntity(entity, "point grant");
        requireFiniteJutsuPoints(amount, "grant");
        if (amount < 0.0D) {
            throw new IllegalArgumentException(
                    "Cannot grant negative jutsu points: " + amount
            );
        }
        if (amount == 0.0D) {
            return;
        }
        ensureInitialized(entity);
        CompoundNBT data = ShinobiBuildSystem.getData(entity);
        data.func_74780_a(KEY_EARNED, data.func_74769_h(KEY_EARNED) + amount);
        sendMessage(entity, "+" + (int) Math.floor(amount) + " JP", true);
    }

    /**
     * Grants JP at most once per source and receipt pair. Being static synchronized, it shares the
     * class lock with retainJutsuPointRewardReceipts, which prunes the same receipts. Returns
     * false when the receipt already exists with the same amount, and throws when it exists with a
     * different amount, so a changed reward value surfaces as an error.
     */
    public static synchronized boolean grantJutsuPointsOnce(
            Entity entity,
            String sourceId,
            String receiptId,
            double amount
    ) {
        requireEntity(entity, "idempotent point grant");
        ShinobiProfile.validateId(
                sourceId,
                "jutsu point reward source"
        );
        ShinobiProfile.validateId(
                receiptId,
                "jutsu point reward receipt"
        );
        requireFiniteJutsuPoints(amount, "idempotent grant");
        // Zero is rejected here, unlike grantJutsuPoints, because a zero receipt would record a
        // grant that paid nothing.
        if (amount <= 0.0D) {
            throw new IllegalArgumentException(
                    "Idempotent jutsu point grants must be positive: " + amount
            );
        }
        ensureInitialized(entity);
        CompoundNBT data =
                ShinobiBuildSystem.getData(entity);
        CompoundNBT sources =
                data.func_74775_l(KEY_REWARD_RECEIPTS);
        // A source entry of any other type throws rather than being replaced by a fresh ledger.
        if (sources.func_74764_b(sourceId)
                && !sources.func_150297_b(sourceId, TAG_COMPOUND)) {
            throw new IllegalStateException(
                    "Jutsu point reward source '" + sourceId
                            + "' must be a compound receipt ledger."
            );
        }
        CompoundNBT receipts = sources.func_74775_l(sourceId);
        if (receipts.func_74764_b(receiptId)) {
            double recorded = getRequiredNonNegativeNumber(
                    receipts,
                    receiptId,
                    "saved jutsu point reward receipt"
            );
            // Amounts are compared within 0.000001 to absorb double rounding; a recorded 5.0
            // against a requested 5.0000001 counts as the same receipt and returns false.
            if (Math.abs(recorded - amount) > 0.000001D) {
                throw new IllegalStateException(
                        "Jutsu point reward receipt '" + sourceId + ":"
                                + receiptId + "' changed amount from "
                                + recorded + " to " + amount + "."
                );
            }
            return false;
        }
        // Adding two finite values can still overflow to infinity, so the sum is checked before it
        // is written.
        double earned = data.func_74769_h(KEY_EARNED) + amount;
        requireFiniteJutsuPoints(
                earned,
                "idempotent grant result"
        );
        data.func_74780_a(
                KEY_EARNED,
                earned
        );
        // Each level is stored back on its parent, from the receipt up to the data compound, so
        // the new receipt is reachable from the build data even when the source was new.
        receipts.func_74780_a(receiptId, amount);
        sources.func_218657_a(sourceId, receipts);
        data.func_218657_a(KEY_REWARD_RECEIPTS, sources);
        // Acts as a final balance assertion; since earned only rose, it can fail only if spent
        // already exceeded earned.
        validatePointLedger(
                data,
                "idempotent jutsu point grant"
        );
        sendMessage(entity, "+" + (int) Math.floor(amount)
                + " JP", true);
        return true;
    }

    /**
     * Sets available JP by rewriting earned as spent plus the requested amount, leaving spent
     * unchanged. Example: spent 40 and a requested 15 store earned as 55, so getAvailablePoints
     * then returns 15. Negative, NaN and infinite values throw.
     */
    public static void setAvailableJutsuPoints(Entity entity, double available) {
        requireEntity(entity, "available point set");
        requireFiniteJutsuPoints(available, "available point set");
        if (available < 0.0D) {
            throw new IllegalArgumentException(
                    "Available jutsu points cannot be negative: " + available
            );
        }
        ensureInitialized(entity);
        CompoundNBT data = ShinobiBuildSystem.getData(entity);
        double earned = data.func_74769_h(KEY_SPENT) + available;
        requireFiniteJutsuPoints(
                earned,
                "available point set result"
        );
        data.func_74780_a(
                KEY_EARNED,
                earned
        );
    }

    /**
     * Runs the purchase checks in order and returns false with a message at the first failure:
     * path marker, server-only node, clan chapter for JP purchases, release availability, Susanoo
     * weapon stage, tailed-beast lore, already unlocked, remaining requirements, then JP balance;
     * an unknown id throws. With spendPoints false the cost is neither checked nor charged and
     * clan chapters are skipped, so the same path serves free unlocks.
     */
    public static boolean unlockNode(ServerPlayerEntity player, String nodeId, boolean spendPoints) {
        requirePlayer(player, "node unlock");
        ensureInitialized(player);
        JutsuTreeNode node = JutsuTreeRegistry.get(nodeId);
        if (node == null) {
            throw new IllegalArgumentException("Unknown jutsu tree node id: " + nodeId);
        }
        if (node.isVisualOnly()) {
            sendMessage(player, node.getDisplayName() + " is a path marker.", true);
            return false;
        }
        // Chapter-sold mission nodes pass this check, because isServerOnlyFor treats them as
        // ordinary JP purchases.
        if (isServerOnlyFor(player, node)) {
            sendMessage(player, node.getDisplayName() + " is earned through " + describeAcquisitionSource(node) + ".", false);
            return false;
        }
        // Clan chapters only gate JP purchases.
        final String clanChapter = spendPoints
                ? ChronicleClanLines.lockingChapter(player, node)
                : null;
        if (clanChapter != null) {
            sendMessage(player, node.getDisplayName()
                    + " opens for JP once you finish its "
                    + ChronicleClanLines.chapterNoun(clanChapter)
                    + ": " + ChronicleClanLines.chapterLabel(clanChapter)
                    + " (Story tab).", false);
            return false;
        }
        if (!isPlayerExecutableNode(node)) {
            sendMessage(player, node.getDisplayName() + " is not available in this release.", false);
            return false;
        }
        int weaponStage = SusanooWeaponRegistry.stageForRequirement(node.getRequirementId());
        if (weaponStage != 0 && !SusanooWeaponRegistry.canPurchaseSlot(player, weaponStage)) {
            sendMessage(player, "Coming Soon: this Susanoo type does not yet have a Stage " + weaponStage + " weapon.", false);
            return false;
        }
        if (!TailedBeastModeSystem.canUseLoreAssignedRequirement(player, node.getRequirementId(), true)) {
            return false;
        }
        if (isNodeUnlocked(player, node)) {
            sendMessage(player, node.getDisplayName() + " is already unlocked.", true);
            return false;
        }
        // spendPoints is passed as the chapter flag, matching the clan chapter check above, so
        // free unlocks ignore chapters here as well.
        if (!isNodeAvailable(player, node, spendPoints)) {
            sendMessage(player, node.getDisplayName() + " locked: " + describeMissingRequirements(player, node), true);
            return false;
        }
        // Compares against the floored balance; a 3 JP node with 2.9 JP available is refused.
        if (spendPoints && node.getCost() > getAvailablePoints(player)) {
            sendMessage(player, node.getDisplayName() + " requires " + node.getCost() + " JP.", true);
            return false;
        }
        // The EMS node never reaches the spending code below: it costs one Eye Drop from the
        // economy ledger instead of JP, and every outcome of this branch resends the menu
        // snapshot.
        if ("eternal_mangekyo_sharingan".equals(node.getId())) {
            if (PowerChainGate.refusesEmsNode(player)) {
                IceeMenuNetwork.sendSnapshot(player, false);
                return false;
            }
            BossDropEconomyService.EmsEyeDropConsumptionResult result =
                    BossDropEconomyService.consumeEmsEyeDropForUnlock(player);
            IceeMenuNetwork.sendSnapshot(player, false);
            // Only UNLOCKED returns true. A pending delivery has already consumed the drop;
            // completeEmsUnlockFromConsumedEyeDrop accepts receipts in that pending state.
            if (result == BossDropEconomyService.EmsEyeDropConsumptionResult.UNLOCKED) {
                sendMessage(player, node.getDisplayName() + " unlocked. One Mangekyo Sharingan Eye Drop was consumed.", true);
                return true;
            }
            if (result == BossDropEconomyService.EmsEyeDropConsumptionResult.DELIVERY_PENDING) {
                sendMessage(player, "The Eye Drop was consumed, but EMS delivery is pending. Reconnect to finish the unlock safely.", false);
                return false;
            }
            if (result == BossDropEconomyService.EmsEyeDropConsumptionResult.MISSING_EYE_DROP) {
                sendMessage(player, "Eternal Mangekyo Sharingan requires one available Mangekyo Sharingan Eye Drop. Drops reserved in a trade cannot be consumed.", false);
                return false;
            }
            if (result == BossDropEconomyService.EmsEyeDropConsumptionResult.NOT_ELIGIBLE) {
                sendMessage(player, "EMS requirements changed before the Eye Drop could be consumed. Reopen the progression tab and try again.", false);
                return false;
            }
            // Any remaining result falls through to this generic failure with nothing granted.
            sendMessage(player, "EMS could not access the economy ledger safely. No progression was granted.", false);
            return false;
        }
        // Grant unlocks are applied before the node is flagged and before JP is spent; granted
        // counts only unlocks that were newly added, which picks the already-granted wording of
        // the final message.
        int granted = grantNodeUnlocks(player, node, false);
        markUnlocked(player, node.getId(), true);
        // Zero-cost nodes leave the ledger untouched even on a paid unlock.
        if (spendPoints && node.getCost() > 0) {
            CompoundNBT data = ShinobiBuildSystem.getData(player);
            double spent =
                    data.func_74769_h(KEY_SPENT)
                            + node.getCost();
            requireFiniteJutsuPoints(
                    spent,
                    "node unlock spent point result"
            );
            data.func_74780_a(
                    KEY_SPENT,
                    spent
            );
            // Only Kage Clan purchases get a receipt, and revokePurchasedNode only refunds nodes
            // of that tree. The cost is stored as a whole number under the node id, replacing any
            // older receipt for it.
            if ("kage_clan".equals(node.getTreeKey())) {
                CompoundNBT receipts =
                        data.func_74775_l(
                                KEY_KAGE_PURCHASE_RECEIPTS
                        );
                receipts.func_74768_a(
                        node.getId(),
                        node.getCost()
                );
                data.func_218657_a(
                        KEY_KAGE_PURCHASE_RECEIPTS,
                        receipts
                );
            }
            // Throws if the purchase pushed spent above earned; the balance check above prevents
            // that when the ledger started valid.
            validatePointLedger(
                    data,
                    "node unlock point ledger"
            );
        }
        IceeMenuNetwork.sendSnapshot(player, false);
        sendMessage(player, node.getDisplayName() + " unlocked" + (granted > 0 ? "." : " (already granted)."), true);
        return true;
    }

    /**
     * Removes every receipt of one reward source that is not in the retained
     * set. A source left without receipts is removed entirely.
     *
     * @param sourceId reward-source namespace; never null
     * @param retainedIds receipt identifiers to keep; never null
     */
    public static synchronized void retainJutsuPointRewardReceipts(
            Entity entity,
            String sourceId,
            Set<String> retainedIds
    ) {
        requireEntity(
                entity,
                "jutsu point receipt pruning"
        );
        ShinobiProfile.validateId(
                sourceId,
                "jutsu point reward source"
        );
        // An empty set is allowed and removes the whole source.
        if (retainedIds == null) {
            throw new IllegalArgumentException(
                    "Jutsu point receipt pruning requires retained ids."
            );
        }
        ensureInitialized(entity);
        CompoundNBT data =
                ShinobiBuildSystem.getData(entity);
        CompoundNBT sources =
                data.func_74775_l(KEY_REWARD_RECEIPTS);
        // A source that was never written has nothing to prune, so the data is left untouched.
        if (!sources.func_74764_b(sourceId)) {
            return;
        }
        if (!sources.func_150297_b(
                sourceId,
                TAG_COMPOUND
        )) {
            throw new IllegalStateException(
                    "Jutsu point reward source '"
                            + sourceId
                            + "' must be a compound receipt ledger."
            );
        }
        CompoundNBT receipts =
                sources.func_74775_l(sourceId);
        // Iterates over a copy of the keys so the removals below do not disturb the loop.
        for (String receiptId : new ArrayList<>(
                receipts.func_150296_c()
        )) {
            if (!retainedIds.contains(receiptId)) {
                receipts.func_82580_o(receiptId);
            }
        }
        // Pruning never changes earned JP; it only means a later grantJutsuPointsOnce with a
        // removed receipt id pays again.
        if (receipts.isEmpty()) {
            sources.func_82580_o(sourceId);
        } else {
            sources.func_218657_a(
                    sourceId,
                    receipts
            );
        }
        data.func_218657_a(
                KEY_REWARD_RECEIPTS,
                sources
        );
    }

    /**
     * Whether the EMS node is currently available, so that an Eye Drop may be
     * consumed to unlock it.
     */
    public static boolean isEmsNodeAvailableForConsumption(
            ServerPlayerEntity player
    ) {
        // A null player reads as unavailable instead of throwing.
        if (player == null) {
            return false;
        }
        // Goes through the public availability check, so clan chapters, the Eye Drop balance,
        // unlocks, level and prerequisites all apply.
        JutsuTreeNode node = JutsuTreeRegistry.get("eternal_mangekyo_sharingan");
        return node != null && isNodeAvailable(player, node);
    }

    /**
     * Completes EMS after a verified Eye Drop consumption receipt, without
     * repeating the normal availability checks.
     *
     * @return whether new progression changed
     */
    public static boolean completeEmsUnlockFromConsumedEyeDrop(
            ServerPlayerEntity player,
            EconomyLedger.ReceiptSnapshot receipt
    ) {
        requirePlayer(
                player,
                "consumed EMS Eye Drop delivery"
        );
        // The receipt must match this player and the exact consumption record before any
        // progression is written.
        requireCanonicalEmsConsumptionReceipt(
                player,
                receipt
        );
        ensureInitialized(player);
        JutsuTreeNode node =
                JutsuTreeRegistry.get("eternal_mangekyo_sharingan");
        // The node must exist and still grant the EMS unlock; otherwise the consumed drop would
        // buy nothing, so this throws instead of returning false.
        if (node == null || !node.getGrantUnlocks().contains(
                "iceeramen:eternal_mangekyo_sharingan_unlock"
        )) {
            throw new IllegalStateException(
                    "Consumed EMS Eye Drop delivery requires the canonical EMS node."
            );
        }
        // Returns true when the node was newly flagged or any grant unlock was restored, so a
        // repeated delivery of the same receipt reports false once everything is in place.
        boolean wasUnlocked = isNodeUnlocked(player, node);
        int granted =
                grantNodeUnlocks(player, node, false);
        markUnlocked(player, node.getId(), true);
        // Called on every completion, including repeated ones.
        UchihaEmsProgression.onEmsNodeUnlocked(player);
        return !wasUnlocked || granted > 0;
    }

    /** Completes EMS from story progress once its unlocks and prerequisite nodes are held. */
    public static boolean completeEmsUnlockFromStory(
            ServerPlayerEntity player
    ) {
        requirePlayer(
                player,
                "story EMS unlock"
        );
        ensureInitialized(player);
        JutsuTreeNode node =
                JutsuTreeRegistry.get("eternal_mangekyo_sharingan");
        if (node == null || !node.getGrantUnlocks().contains(
                "iceeramen:eternal_mangekyo_sharingan_unlock"
        )) {
            throw new IllegalStateException(
                    "Story EMS unlock requires the canonical EMS node."
            );
        }
        // Unlike a purchase, this path skips level, Eye Drop, clan chapter and cost checks; only
        // owner unlocks, required unlocks and prerequisite nodes are enforced.
        if (!hasOwnerUnlocks(player, node)
                || !areUnlocksDone(
                player,
                node.getRequiredUnlocks()
        )) {
            return false;
        }
        for (String prerequisiteId
                : node.getPrerequisiteNodeIds()) {
            JutsuTreeNode prerequisite = JutsuTreeRegistry.get(
                    prerequisiteId
            );
            // A prerequisite id missing from the registry reads as not held here, while the
            // availability checks throw for it.
            if (prerequisite == null
                    || !isNodeUnlocked(player, prerequisite)) {
                return false;
            }
        }
        boolean wasUnlocked =
                isNodeUnlocked(player, node);
        int granted =
                grantNodeUnlocks(player, node, false);
        markUnlocked(player, node.getId(), true);
        UchihaEmsProgression.onEmsNodeUnlocked(player);
        return !wasUnlocked || granted > 0;
    }

    /**
     * Accepts only a successful asset_application receipt whose actor equals this player's
     * func_110124_au(), for exactly one Mangekyo Sharingan Eye Drop at zero cost, with no target
     * and no results, the EMS pending detail string, and a status of pending_delivery or complete.
     * Any mismatch, or a null receipt, throws IllegalArgumentException.
     */
    private static void requireCanonicalEmsConsumptionReceipt(
            ServerPlayerEntity player,
            EconomyLedger.ReceiptSnapshot receipt
    ) {
        if (receipt == null
                || !player.func_110124_au().equals(receipt.getActor())
                || !"asset_application".equals(
                        receipt.getKind()
                )
                || !receipt.isSuccessful()
                || receipt.getAmount() != 1L
                || receipt.getCost() != 0L
                || receipt.getTarget() != null
                || !receipt.getResults().isEmpty()
                || !VirtualAssetKey.mangekyoSharinganEyeDrop().equals(
                        receipt.getAsset()
                )
                || !"ems_eye_drop_consumption_pending:v1"
                        .equals(receipt.getDetail())
                || (
                        !"pending_delivery".equals(
                                receipt.getStatus()
                        )
                                && !"complete".equals(
                                        receipt.getStatus()
                                )
                        )) {
            throw new IllegalArgumentException(
                    "EMS completion requires the player's canonical"
                            + " consumed Eye Drop receipt."
            );
        }
    }

    /**
     * Revokes one Kage Clan node and refunds the JP recorded in its purchase
     * receipt. The receipt is removed, so the same purchase is refunded once.
     */
    public static boolean revokePurchasedNode(
            ServerPlayerEntity player,
            String requirementOrNodeId
    ) {
        requirePlayer(
                player,
                "Kage node revocation"
        );
        JutsuTreeNode node =
                findNode(requirementOrNodeId);
        // Nodes outside the Kage Clan tree are never revoked here and report false.
        if (node == null
                || !"kage_clan".equals(
                        node.getTreeKey()
                )) {
            return false;
        }
        CompoundNBT data =
                ShinobiBuildSystem.getData(player);
        CompoundNBT unlocked =
                getUnlockedNodes(player);
        // Reads the raw saved flag, so the result reflects the map as stored without running the
        // sync pass first.
        boolean wasUnlocked =
                unlocked.func_74767_n(
                        node.getId()
                );
        // Grant unlocks are revoked before the flag is removed; owner, required and completion
        // unlocks stay with the player.
        if (wasUnlocked) {
            revokeNodeGrantUnlocks(
                    player,
                    node
            );
            markUnlocked(
                    player,
                    node.getId(),
                    false
            );
        }
        CompoundNBT receipts =
                data.func_74775_l(
                        KEY_KAGE_PURCHASE_RECEIPTS
                );
        // A receipt that reads zero or less refunds nothing, and the receipt is removed either
        // way, so a second call cannot refund the same purchase again.
        int paid =
                Math.max(
                        0,
                        receipts.func_74762_e(
                                node.getId()
                        )
                );
        receipts.func_82580_o(
                node.getId()
        );
        data.func_218657_a(
                KEY_KAGE_PURCHASE_RECEIPTS,
                receipts
        );
        if (paid > 0) {
            // Spent is clamped at zero. Example: spent 12 and a receipt of 5 leave spent 7; spent
            // 3 and a receipt of 5 leave spent 0.
            double spent = Math.max(
                    0.0D,
                    data.func_74769_h(KEY_SPENT)
                            - paid
            );
            data.func_74780_a(
                    KEY_SPENT,
                    spent
            );
            validatePointLedger(
                    data,
                    "Kage node refund ledger"
            );
        }
        // Marked dirty even when nothing changed, so the next ensureInitialized reruns the sync
        // pass.
        markUnlockStateDirty(player);
        // True when the node flag or a refund was removed.
        return wasUnlocked || paid > 0;
    }

    /**
     * Only mode-tree nodes with a requirement are filtered: they must name a known requirement
     * that can be assigned to the battle bar or is passive-only. Every other non-null node counts
     * as executable.
     */
    public static boolean isPlayerExecutableNode(JutsuTreeNode node) {
        if (node == null) {
            return false;
        }
        if ("mode".equals(node.getTreeKey()) && !node.getRequirementId().isEmpty()) {
            JutsuRequirement requirement = JutsuRequirementRegistry.get(node.getRequirementId());
            return requirement != null && (JutsuRequirementRegistry.isBattleBarAssignable(requirement) || requirement.isPassiveOnly());
        }
        return true;
    }

    /**
     * True when the linked Clan Mission is replaced by a Jutsu Point
     * purchase for this player.
     */
    public static boolean isChapterSoldMissionNode(
            Entity entity,
            JutsuTreeNode node
    ) {
        // All four must hold: a clan-mission node, a positive JP cost, a server player, and a
        // player whose clan line is chapter-only. Such a node is then sold for JP like an ordinary
        // node instead of needing its mission.
        return node != null
                && node.isClanMissionAcquired()
                && node.getCost() > 0
                && entity instanceof ServerPlayerEntity
                && ClanLineAuthority.chapterOnly(
                (ServerPlayerEntity) entity
        );
    }

    /**
     * Per-player view of server-only completion used by purchases, availability, snapshots and
     * resets: a chapter-sold mission node stops being server-only for that player.
     */
    private static boolean isServerOnlyFor(
            Entity entity,
            JutsuTreeNode node
    ) {
        return node.isServerOnlyCompletion()
                && !isChapterSoldMissionNode(
                entity,
                node
        );
    }

    /**
     * Completes a clan_mission node through the shared server-owned path and sends the menu
     * snapshot.
     */
    public static boolean completeMissionNode(ServerPlayerEntity player, String requirementOrNodeId) {
        requirePlayer(player, "clan mission node completion");
        requireRequirementId(requirementOrNodeId, "clan mission node completion");
        return completeServerOwnedNode(player, requirementOrNodeId, "clan_mission", "clan mission reward");
    }

    /**
     * Convenience overload that always sends the menu snapshot.
     */
    public static boolean completeAcquisitionNode(
            ServerPlayerEntity player,
            String requirementOrNodeId
    ) {
        return completeAcquisitionNode(
                player,
                requirementOrNodeId,
                true
        );
    }

    /**
     * Completes an external progression reward node. A batch caller can pass
     * {@code sendSnapshot = false} and send one snapshot after all completions.
     */
    public static boolean completeAcquisitionNode(
            ServerPlayerEntity player,
            String requirementOrNodeId,
            boolean sendSnapshot
    ) {
        requirePlayer(player, "external acquisition node completion");
        requireRequirementId(requirementOrNodeId, "external acquisition node completion");
        // The acquisition type passed on is read from this node, so the type comparison in
        // completeServerOwnedNode only adds the server-only check for this path.
        JutsuTreeNode node = findNode(requirementOrNodeId);
        if (node == null || !node.isExternalProgressionAcquired()) {
            throw new IllegalArgumentException("Jutsu tree node or requirement "
                    + requirementOrNodeId + " is not an external progression reward.");
        }
        return completeServerOwnedNode(
                player,
                requirementOrNodeId,
                node.getAcquisitionType(),
                "external progression reward",
                sendSnapshot
        );
    }

    /**
     * Overload that always sends the menu snapshot.
     */
    private static boolean completeServerOwnedNode(ServerPlayerEntity player, String requirementOrNodeId,
                                                   String expectedType, String sourceLabel) {
        return completeServerOwnedNode(
                player,
                requirementOrNodeId,
                expectedType,
                sourceLabel,
                true
        );
    }

    /**
     * Completes a node owned by server logic rather than a JP purchase, returning true only when
     * the node becomes newly unlocked. Checks run in order: node lookup and type,
     * work-in-progress, Rinnegan completion unlocks, owner and required unlocks, then
     * prerequisites. Level, cost, visibility and clan chapters are not checked, and no JP is
     * spent.
     */
    private static boolean completeServerOwnedNode(
            ServerPlayerEntity player,
            String requirementOrNodeId,
            String expectedType,
            String sourceLabel,
            boolean sendSnapshot
    ) {
        ensureInitialized(player);
        JutsuTreeNode node = findNode(requirementOrNodeId);
        if (node == null) {
            throw new IllegalArgumentException("Unknown " + sourceLabel
                    + " jutsu tree node or requirement id: " + requirementOrNodeId);
        }
        // A node of another acquisition type, or one not flagged server-only, throws, so a mission
        // reward can never complete a purchasable node.
        if (!expectedType.equals(node.getAcquisitionType()) || !node.isServerOnlyCompletion()) {
            throw new IllegalArgumentException("Jutsu tree node " + node.getId()
                    + " is not a " + sourceLabel + ".");
        }
        // Work-in-progress nodes pass the type check but can never complete.
        if ("work_in_progress".equals(expectedType)) {
            return false;
        }
        // Rinnegan nodes also need all their completion unlocks, the same rule the sync pass uses
        // to flag them.
        if (("rinnegan_base_technique".equals(expectedType)
                        || "rinnegan_path_roll".equals(expectedType)
                        || "rinnegan_all_paths".equals(expectedType))
                && !areUnlocksDone(player, node.getCompletionUnlocks())) {
            return false;
        }
        if (!hasOwnerUnlocks(player, node) || !areUnlocksDone(player, node.getRequiredUnlocks())) {
            return false;
        }
        // A prerequisite id missing from the registry throws, because the node data is then
        // inconsistent.
        for (String prerequisiteId : node.getPrerequisiteNodeIds()) {
            JutsuTreeNode prerequisite = JutsuTreeRegistry.get(prerequisiteId);
            if (prerequisite == null) {
                throw new IllegalStateException("Jutsu tree node " + node.getId()
                        + " references missing prerequisite node " + prerequisiteId + ".");
            }
            if (!isNodeUnlocked(player, prerequisite)) {
                return false;
            }
        }
        if (isNodeUnlocked(player, node)) {
            grantNodeUnlocks(player, node, false);
            // Already unlocked: restore missing grants but report no new completion.
            return false;
        }
        grantNodeUnlocks(player, node, false);
        markUnlocked(player, node.getId(), true);
        if (sendSnapshot) {
            IceeMenuNetwork.sendSnapshot(player, false);
        }
        return true;
    }

    /**
     * Only Kage Clan nodes can be hidden: they show for players holding all their owner unlocks.
     * Every other non-null node is visible.
     */
    public static boolean isNodeVisible(ServerPlayerEntity player, JutsuTreeNode node) {
        if (player == null || node == null) {
            return false;
        }

        if ("kage_clan".equals(node.getTreeKey())) {
            return hasOwnerUnlocks(player, node);
        }

        if (node.isVisualOnly()) {
            return true;
        }

        if ("basic_nature".equals(node.getCategory())
                || "advanced_release".equals(node.getCategory())) {
            return true;
        }

        return true;
    }

    /**
     * Public form; clan chapters always count.
     */
    public static boolean isNodeAvailable(ServerPlayerEntity player, JutsuTreeNode node) {
        return isNodeAvailable(player, node, true);
    }

    /**
     * Checks in order and stops at the first failure: already unlocked, marker or server-only,
     * chapter lock, Susanoo weapon stage, visibility, EMS Eye Drop, owner and required unlocks,
     * level, then prerequisites. Cost is not part of availability; callers compare it separately.
     * A prerequisite id missing from the registry throws.
     */
    private static boolean isNodeAvailable(
            ServerPlayerEntity player,
            JutsuTreeNode node,
            boolean honourClanChapters
    ) {
        if (player == null || node == null || isNodeUnlocked(player, node)) {
            return false;
        }
        if (node.isVisualOnly() || isServerOnlyFor(player, node)) {
            return false;
        }
        if (honourClanChapters
                && ChronicleClanLines.lockingChapter(
                player,
                node
        ) != null) {
            return false;
        }
        int weaponStage =
                SusanooWeaponRegistry.stageForRequirement(node.getRequirementId());
        if (weaponStage != 0
                && !SusanooWeaponRegistry.canPurchaseSlot(
                        player,
                        weaponStage
                )) {
            return false;
        }
        if (!isNodeVisible(player, node)) {
            return false;
        }
        if (isEmsNode(node) && !hasConsumableEmsEyeDrop(player)) {
            return false;
        }
        if (!hasOwnerUnlocks(player, node) || !areUnlocksDone(player, node.getRequiredUnlocks())) {
            return false;
        }
        // A required level of 0 or less means the node has no level gate.
        if (node.getRequiredLevel() > 0 && ProgressionSystem.getLevel(player) < node.getRequiredLevel()) {
            return false;
        }
        for (String prerequisiteId : node.getPrerequisiteNodeIds()) {
            JutsuTreeNode prerequisite = JutsuTreeRegistry.get(prerequisiteId);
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
     * Grants or revokes a tailed-beast node to match the mastery result.
     * Returns whether the node's unlocked state changed.
     */
    public static boolean reconcileTailedBeastMasteryNode(
            ServerPlayerEntity player,
            String requirementId,
            boolean earned
    ) {
        // A requirement without a tree node reports no change and touches nothing.
        JutsuTreeNode node = getNodeForRequirement(
                requirementId
        );
        if (node == null) {
            return false;
        }
        // Reads the raw flag rather than isNodeUnlocked, which would already read false for a node
        // the current mastery does not allow.
        boolean previous = getUnlockedNodes(
                player
        ).func_74767_n(node.getId());
        // Grant unlocks are granted or revoked on every call, even when the flag already matches,
        // so missing or leftover grants are repaired.
        if (earned) {
            grantNodeUnlocks(
                    player,
                    node,
                    false
            );
        } else {
            revokeNodeGrantUnlocks(
                    player,
                    node
            );
        }
        markUnlocked(
                player,
                node.getId(),
                earned
        );
        // Only a real flag change marks the unlock state dirty.
        if (previous != earned) {
            markUnlockStateDirty(player);
        }
        return previous != earned;
    }

    /**
     * Markers always read as unlocked. For tailed-beast requirements the saved flag only counts
     * while the player's current mastery allows that requirement, so a saved true can still read
     * false.
     */
    public static boolean isNodeUnlocked(ServerPlayerEntity player, JutsuTreeNode node) {
        if (player == null || node == null) {
            return false;
        }

        if (node.isVisualOnly()) {
            return true;
        }

        // Runs the sync pass first when needed, so the flag below reflects the player's current
        // unlocks.
        ensureInitialized(player);

        CompoundNBT unlocked = getUnlockedNodes(player);
        if (TailedBeastCollectionService
                .isTailedBeastRequirementId(
                        node.getRequirementId()
                )
                && !TailedBeastMasterySystem.canUseRequirement(
                        player,
                        node.getRequirementId()
                )) {
            return false;
        }
        return unlocked.func_74767_n(node.getId());
    }

    /**
     * Strict status check for callers outside this progression package. A
     * missing node throws instead of reading as locked.
     */
    public static boolean isRequirementNodeUnlocked(
            ServerPlayerEntity player,
            String requirementId
    ) {
        requirePlayer(player, "requirement node unlock check");
        requireRequirementId(requirementId, "requirement node unlock check");
        ensureInitialized(player);
        // Unlike the internal lookups, a requirement without a node throws instead of reading as
        // locked.
        JutsuTreeNode node = getNodeForRequirement(requirementId);
        if (node == null) {
            throw new IllegalStateException("Missing jutsu tree node for requirement id: " + requirementId);
        }
        return isNodeUnlocked(player, node);
    }

    /**
     * Throws for a blank id or a requirement without a node rather than returning an empty name.
     */
    public static String getRequirementNodeDisplayName(String requirementId) {
        requireRequirementId(requirementId, "requirement node display lookup");
        JutsuTreeNode node = getNodeForRequirement(requirementId);
        if (node == null) {
            throw new IllegalStateException("Missing jutsu tree node for requirement id: " + requirementId);
        }
        return node.getDisplayName();
    }

    private static JutsuTreeNode getNodeForRequirement(String requirementId) {
        return JutsuTreeRegistry.getNodeForRequirement(requirementId);
    }

    /**
     * Tries the id as a node id first and as a requirement id second, so a string that is both
     * resolves to the node with that id.
     */
    private static JutsuTreeNode findNode(String requirementOrNodeId) {
        JutsuTreeNode node = JutsuTreeRegistry.get(requirementOrNodeId);
        return node == null ? getNodeForRequirement(requirementOrNodeId) : node;
    }

    /**
     * Builds the live lock reason from level, missing prerequisites, owner and required unlocks,
     * the EMS Eye Drop, the acquisition source and cost, in that order, joined with commas; with
     * nothing listed the text is requirements not met. Clan chapters and Susanoo weapon stages are
     * not reported here.
     */
    public static String describeMissingRequirements(ServerPlayerEntity player, JutsuTreeNode node) {
        List<String> missing = new ArrayList<>();

        if (node.getRequiredLevel() > 0 && ProgressionSystem.getLevel(player) < node.getRequiredLevel()) {
            missing.add("Level " + node.getRequiredLevel());
        }

        for (String prerequisiteId : node.getPrerequisiteNodeIds()) {
            JutsuTreeNode prerequisite = JutsuTreeRegistry.get(prerequisiteId);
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

        if (isEmsNode(node)
                && !hasConsumableEmsEyeDrop(player)) {
            missing.add("1 available Mangekyo Sharingan Eye Drop (consumed on unlock)");
        }
        // A chapter-sold mission node is bought with JP, so its mission or progress line is not
        // listed as missing.
        if (!isChapterSoldMissionNode(player, node)) {
            if (node.isClanMissionAcquired()) {
                missing.add("Complete the linked Clan Mission");
            } else if (node.isExternalProgressionAcquired()) {
                missing.add(describeAcquisitionProgress(player, node));
            }
        }

        // Cost is listed whenever it exceeds the floored balance, even for nodes completed by the
        // server.
        if (node.getCost() > getAvailablePoints(player)) {
            missing.add(node.getCost() + " JP");
        }

        return join(missing, ", ");
    }

    /**
     * Entry point for callers without a context; callers that already hold one for this player use
     * the package overload.
     */
    public static void putSnapshot(ServerPlayerEntity player, CompoundNBT root) {
        // Capture a fresh evaluation context for this player.
        putSnapshot(
                player,
                root,
                JutsuRequirementEvaluationContext.capture(
                        player
                )
        );
    }

    /**
     * Writes JP totals and per-node status into the menu compound using the
     * caller's evaluation context.
     *
     * @param player owner associated with {@code evaluation}
     * @param root destination menu compound
     * @param evaluation live requirement context for {@code player}
     */
    static void putSnapshot(
            ServerPlayerEntity player,
            CompoundNBT root,
            JutsuRequirementEvaluationContext evaluation
    ) {
        // The context must belong to the same player object, because the unlock and level answers
        // below are read from it.
        if (player == null || root == null
                || evaluation == null
                || evaluation.getEntity() != player) {
            throw new IllegalArgumentException(
                    "Jutsu tree snapshot requires one matching player"
                            + " evaluation context."
            );
        }
        ensureInitialized(player);
        CompoundNBT data = ShinobiBuildSystem.getData(player);
        // Floored once and reused for every node's cost comparison in the missing text.
        double availablePoints = Math.floor(
                getAvailablePointBalance(
                        data,
                        "snapshot available point read"
                )
        );
        // Raw earned and spent are sent together with the floored available figure.
        root.func_74780_a(KEY_EARNED, data.func_74769_h(KEY_EARNED));
        root.func_74780_a(KEY_SPENT, data.func_74769_h(KEY_SPENT));
        root.func_74780_a("jutsu_points_available", availablePoints);

        CompoundNBT unlockedNodes =
                getUnlockedNodes(player);
        // The chronicle compound is read once per snapshot and only for chapter-only clan lines;
        // for other players no chapter lock is ever applied.
        boolean clanChapters =
                ClanLineAuthority.chapterOnly(player);
        CompoundNBT chronicle = clanChapters ? ChronicleState.peek(player) : null;
        CompoundNBT nodes = new CompoundNBT();
        // For each node the base status is computed first and then overridden in order:
        // tailed-beast mastery, clan chapter, then the Mangekyo key note, so later overrides win
        // for the fields they share.
        for (JutsuTreeNode node : JutsuTreeRegistry.all().values()) {
            CompoundNBT status = new CompoundNBT();
            boolean visible =
                    isNodeVisible(player, node);
            // Uses the saved map directly instead of isNodeUnlocked; the tailed-beast mastery rule
            // is applied separately below.
            boolean unlocked =
                    isSnapshotNodeUnlocked(
                            node,
                            unlockedNodes
                    );
            // A locking clan chapter makes the node unavailable.
            String clanChapter = clanChapters
                    ? ChronicleClanLines.lockingChapter(chronicle, node)
                    : null;
            boolean available =
                    clanChapter == null
                            && isSnapshotNodeAvailable(
                            node,
                            unlockedNodes,
                            evaluation
                    );
            if (clanChapter != null
                    && ChronicleClanLines.hidesChapterFor(
                            player,
                            clanChapter
                    )) {
                // A chapter hidden for this player is not reported as the lock.
                clanChapter = null;
            }
            // A node whose tailed-beast mastery is insufficient is shown neither unlocked nor
            // available, whatever the saved flag says.
            boolean masteryLocked =
                    TailedBeastModeSystem
                            .isTailedBeastRequirement(
                                    node.getRequirementId()
                            )
                            && !TailedBeastMasterySystem
                            .canUseRequirement(
                                    player,
                                    node.getRequirementId()
                            );
            if (masteryLocked) {
                unlocked = false;
                available = false;
            }
            status.func_74757_a("visible", visible);
            status.func_74757_a("unlocked", unlocked);
            status.func_74757_a("available", available);
            status.func_74768_a("cost", node.getCost());
            status.func_74768_a("requiredLevel", node.getRequiredLevel());
            status.func_74778_a("acquisition_type", node.getAcquisitionType());
            status.func_74778_a("acquisition_id", node.getAcquisitionId());
            boolean chapterSold =
                    isChapterSoldMissionNode(
                            player,
                            node
                    );
            // Chapter-sold mission nodes show Jutsu Points as their source and no progress line.
            status.func_74778_a("acquisition_label",
                    chapterSold ? "Jutsu Points"
                            : describeAcquisitionSource(node));
            status.func_74778_a("acquisition_progress",
                    chapterSold ? ""
                            : describeAcquisitionProgress(player, node));
            status.func_74757_a(
                    "server_only_completion",
                    isServerOnlyFor(player, node)
            );
            JutsuRequirement requirement = node.getRequirementId().isEmpty()
                    ? null : JutsuRequirementRegistry.get(node.getRequirementId());
            int weaponStage =
                    SusanooWeaponRegistry.stageForRequirement(
                            node.getRequirementId()
                    );
            // Stage 0 means the requirement has no Susanoo weapon, so it counts as available.
            boolean weaponAvailable =
                    weaponStage == 0
                            || SusanooWeaponRegistry
                            .canPurchaseSlot(player, weaponStage);
            status.func_74757_a(
                    "current_variant_available",
                    weaponAvailable
            );
            status.func_74757_a(
                    "weapon_placeholder",
                    weaponStage != 0 && !weaponAvailable
            );
            status.func_74778_a(
                    "resolved_weapon_name",
                    weaponStage == 0
                            ? ""
                            : SusanooWeaponRegistry.resolvedDisplayName(
                            player,
                            weaponStage
                    )
            );
            // Placeholder requirements and missing Susanoo weapons are flagged.
            status.func_74757_a("placeholder",
                    requirement != null && requirement.isPlaceholder()
                            || weaponStage != 0 && !weaponAvailable);
            // The missing text is only built for nodes that are neither available nor unlocked,
            // reusing the context and the floored balance.
            status.func_74778_a("missing",
                    available || unlocked ? "" : describeSnapshotMissingRequirements(node, unlockedNodes, evaluation, availablePoints));
            // Mastery-locked nodes replace that text with a fixed beast-mastery explanation,
            // worded for Full Beast Form when the requirement is tailed_beast_mode.
            if (masteryLocked) {
                status.func_74778_a(
                        "missing",
                        "tailed_beast_mode"
                                .equals(
                                        node.getRequirementId()
                                )
                                ? "Full Beast Form requires 100h selected beast mastery."
                                : "Requires selected beast mastery: Stage 2 at 20h; Stage 3 at 50h."
                );
            }
            // A chapter lock rewrites the node as a server-completed clan_chapter acquisition and
            // shows the chapter label as the missing item while the node is locked.
            if (clanChapter != null) {
                String label = ChronicleClanLines.chapterLabel(clanChapter);
                status.func_74757_a("server_only_completion", true);
                status.func_74778_a("acquisition_type", "clan_chapter");
                status.func_74778_a("acquisition_id", clanChapter);
                status.func_74778_a("acquisition_label", label);
                status.func_74778_a("acquisition_progress",
                        ChronicleClanLines.chapterProgress(clanChapter));
                status.func_74778_a("missing", unlocked ? "" : label);
            }
            // Locked nodes may get a Mangekyo key note placed in front of any existing progress
            // text, joined by a separator.
            String mangekyoKey = unlocked
                    ? null : PowerChainGate.mangekyoKeyNote(player, node);
            if (mangekyoKey != null) {
                String progress =
                        status.func_74779_i("acquisition_progress");
                status.func_74778_a("acquisition_progress",
                        progress.isEmpty()
                                ? mangekyoKey
                                : mangekyoKey + " \u00b7 " + progress);
            }
            nodes.func_218657_a(node.getId(), status);
        }
        root.func_218657_a("jutsu_tree_nodes", nodes);
    }

    /**
     * Snapshot counterpart of isNodeUnlocked without the mastery rule or the sync pass; markers
     * count as unlocked.
     */
    private static boolean isSnapshotNodeUnlocked(
            JutsuTreeNode node,
            CompoundNBT unlockedNodes
    ) {
        return node != null
                && (
                node.isVisualOnly()
                        || unlockedNodes.func_74767_n(
                                node.getId()
                        )
        );
    }

    /**
     * Snapshot counterpart of the availability check that reads unlocks and level from the
     * captured context. Clan chapters are handled by the caller, and cost is not part of
     * availability.
     */
    private static boolean isSnapshotNodeAvailable(
            JutsuTreeNode node,
            CompoundNBT unlockedNodes,
            JutsuRequirementEvaluationContext evaluation
    ) {
        if (node == null
                || node.isVisualOnly()
                || isServerOnlyFor(evaluation.getEntity(), node)
                || isSnapshotNodeUnlocked(
                node,
                unlockedNodes
        )
                || !evaluation.areUnlockIdsDone(
                node.getOwnerUnlocks()
        )
                || !evaluation.areUnlockIdsDone(
                node.getRequiredUnlocks()
        )
                || evaluation.getLevel()
                < node.getRequiredLevel()) {
            return false;
        }
        // The Eye Drop balance and the Susanoo slot are still read live, not from the context.
        if (isEmsNode(node)
                && !hasConsumableEmsEyeDrop(
                (ServerPlayerEntity) evaluation.getEntity()
        )) {
            return false;
        }
        int weaponStage =
                SusanooWeaponRegistry.stageForRequirement(
                        node.getRequirementId()
                );
        if (weaponStage != 0
                && !SusanooWeaponRegistry.canPurchaseSlot(
                (ServerPlayerEntity) evaluation.getEntity(),
                weaponStage)
        ) {
            return false;
        }
        for (String prerequisiteId
                : node.getPrerequisiteNodeIds()) {
            JutsuTreeNode prerequisite =
                    JutsuTreeRegistry.get(prerequisiteId);
            if (prerequisite == null) {
                throw new IllegalStateException(
                        "Jutsu tree node " + node.getId()
                                + " references missing prerequisite node "
                                + prerequisiteId + "."
                );
            }
            if (!isSnapshotNodeUnlocked(
                    prerequisite,
                    unlockedNodes
            )) {
                return false;
            }
        }
        return true;
    }

    /**
     * Lists reasons in this order: Susanoo weapon stage, level, prerequisites, owner unlocks,
     * required unlocks, EMS Eye Drop, acquisition source and cost; each missing unlock is shown as
     * its cleaned label.
     */
    private static String describeSnapshotMissingRequirements(
            JutsuTreeNode node,
            CompoundNBT unlockedNodes,
            JutsuRequirementEvaluationContext evaluation,
            double availablePoints
    ) {
        List<String> missing =
                new ArrayList<>();
        int weaponStage =
                SusanooWeaponRegistry.stageForRequirement(
                        node.getRequirementId()
                );
        if (weaponStage != 0
                && !SusanooWeaponRegistry.canPurchaseSlot(
                (ServerPlayerEntity) evaluation.getEntity(),
                weaponStage)
        ) {
            missing.add("Coming Soon for current Susanoo type");
        }
        if (node.getRequiredLevel() > 0
                && evaluation.getLevel() < node.getRequiredLevel()) {
            missing.add("Level " + node.getRequiredLevel());
        }
        for (String prerequisiteId
                : node.getPrerequisiteNodeIds()) {
            JutsuTreeNode prerequisite = JutsuTreeRegistry.get(prerequisiteId);
            if (prerequisite == null) {
                throw new IllegalStateException("Jutsu tree node " + node.getId()
                        + " references missing prerequisite node " + prerequisiteId + ".");
            }
            if (!isSnapshotNodeUnlocked(
                    prerequisite,
                    unlockedNodes
            )) {
                missing.add(prerequisite.getDisplayName());
            }
        }
        for (String unlockId : node.getOwnerUnlocks()) {
            if (!evaluation.hasUnlock(unlockId)) {
                missing.add(cleanUnlockLabel(unlockId));
            }
        }
        for (String unlockId : node.getRequiredUnlocks()) {
            if (!evaluation.hasUnlock(unlockId)) {
                missing.add(cleanUnlockLabel(unlockId));
            }
        }
        if (isEmsNode(node)
                && !hasConsumableEmsEyeDrop(
                (ServerPlayerEntity) evaluation.getEntity()
        )) {
            missing.add("1 available Mangekyo Sharingan Eye Drop (consumed on unlock)");
        }
        if (!isChapterSoldMissionNode(
                evaluation.getEntity(),
                node
        )) {
            if (node.isClanMissionAcquired()) {
                missing.add("Complete the linked Clan Mission");
            } else if (node.isExternalProgressionAcquired()) {
                missing.add(
                        describeAcquisitionProgress(
                                evaluation.getEntity(),
                                node
                        )
                );
            }
        }
        if (node.getCost() > availablePoints) {
            missing.add(node.getCost() + " JP");
        }
        return join(missing, ", ");
    }

    /**
     * Matched by node id, not by the unlock the node grants.
     */
    private static boolean isEmsNode(JutsuTreeNode node) {
        return node != null
                && "eternal_mangekyo_sharingan".equals(node.getId());
    }

    /**
     * Any positive available quantity counts; a single drop is enough.
     */
    private static boolean hasConsumableEmsEyeDrop(
            ServerPlayerEntity player
    ) {
        return BossDropEconomyService.getAvailableAssetQuantity(
                player,
                VirtualAssetKey.mangekyoSharinganEyeDrop()
        ) > 0L;
    }

    /**
     * Names where a node comes from, checked in order: the power-chain gate first, then clan
     * missions, then each acquisition type. Anything else is progression when free or Jutsu Points
     * when it costs JP.
     */
    private static String describeAcquisitionSource(JutsuTreeNode node) {
        if (node == null) return "progression";
        String powerChain = PowerChainGate.treeSource(node);
        if (powerChain != null) return powerChain;
        if (node.isClanMissionAcquired()) {
            return "the linked Clan Mission";
        }
        if ("work_in_progress"
                .equals(
                        node.getAcquisitionType()
                )) {
            return "a future update (work in progress)";
        }
        if ("rinnegan_base_technique"
                .equals(
                        node.getAcquisitionType()
                )) {
            return "the existing base Rinnegan technique";
        }
        if ("rinnegan_path_roll".equals(node.getAcquisitionType())) {
            return "clan rerolls after awakening Rinnegan";
        }
        if ("rinnegan_all_paths".equals(node.getAcquisitionType())) {
            return "owning all six Paths of Pain";
        }
        if ("hyuga_rolls"
                .equals(
                        node.getAcquisitionType()
                )) {
            return "lifetime Hyuga clan-roll awards";
        }
        if ("yamato_rolls"
                .equals(
                        node.getAcquisitionType()
                )) {
            return "two finalized Yamato clan-roll awards";
        }
        if ("uchiha_kills"
                .equals(
                        node.getAcquisitionType()
                )) {
            return "eligible Uchiha PvE or PvP kills";
        }
        if ("perfect_susanoo_quest"
                .equals(
                        node.getAcquisitionType()
                )) {
            return "the Perfect Susanoo quest";
        }
        if ("hourly_sage_boss"
                .equals(
                        node.getAcquisitionType()
                )) {
            return "a Sage Mode Store roll or the corresponding hourly Sage boss's 1% reward roll";
        }
        if ("hybrid_clans"
                .equals(
                        node.getAcquisitionType()
                )) {
            return "owning Uchiha and either Yamato or Hashirama Senju";
        }
        if ("kakashi_obito_combo"
                .equals(
                        node.getAcquisitionType()
                )) {
            return "awakening both the Kakashi and Obito Mangekyo";
        }
        return node.getCost() <= 0 ? "progression" : "Jutsu Points";
    }

    /**
     * Returns the live progress line for server-only nodes, and an empty string for any other node
     * or for an unmatched type. Text from the power-chain gate takes precedence.
     */
    private static String describeAcquisitionProgress(Entity entity, JutsuTreeNode node) {
        if (node == null || !node.isServerOnlyCompletion()) return "";
        String powerChain = PowerChainGate.treeProgress(entity, node);
        if (powerChain != null) return powerChain;
        if ("work_in_progress"
                .equals(
                        node.getAcquisitionType()
                )) {
            return "Work in progress \u2014 cannot be purchased or equipped yet";
        }
        if ("rinnegan_base_technique"
                .equals(
                        node.getAcquisitionType()
                )) {
            return "Completes automatically with Deva Path and the base Rinnegan unlock; no extra jutsu or JP";
        }
        if ("rinnegan_path_roll".equals(node.getAcquisitionType())) {
            return "Requires awakened Rinnegan. Each Path: 1% normal / 2% enhanced within Mythical";
        }
        if ("rinnegan_all_paths".equals(node.getAcquisitionType())) {
            // Counts held unlocks among the rollable paths and shows them out of a fixed 6.
            int owned = 0;
            for (RinneganPathProgression.PathDefinition path : RinneganPathProgression.getRollablePaths()) {
                if (ShinobiUnlockService.hasUnlock(entity, path.getUnlockId())) owned++;
            }
            return "Paths of Pain owned: " + owned + " / 6";
        }
        if (node.isClanMissionAcquired()) {
            return "Complete the linked Clan Mission";
        }
        if ("hyuga_rolls"
                .equals(
                        node.getAcquisitionType()
                )) {
            // Tenseigan Chakra Mode needs 10 Hyuga rolls; any other Hyuga node needs 2.
            int target = "tenseigan_chakra_mode"
                    .equals(
                            node.getAcquisitionId()
                    ) ? 10 : 2;
            return "Hyuga rolls: "
                    + ShinobiDnaService.getHyugaRollCount(
                    entity
            ) + " / " + target;
        }
        if ("yamato_rolls"
                .equals(
                        node.getAcquisitionType()
                )) {
            return "Yamato rolls: "
                    + ShinobiDnaService.getYamatoRollCount(
                    entity
            ) + " / "
                    + 2;
        }
        if ("uchiha_kills"
                .equals(
                        node.getAcquisitionType()
                )) {
            // Maps the acquisition id to a Susanoo stage, with any unmatched id treated as stage
            // 1. Example: susanoo_stage_3 reads stage 3 and asks SusanooProgressionTuning for that
            // stage's kill count.
            int stage =
                    "susanoo_stage_4"
                    .equals(
                            node.getAcquisitionId()
                    ) ? 4 :
                            "susanoo_stage_3"
                                    .equals(
                                            node.getAcquisitionId()
                                    ) ? 3 :
                                    "susanoo_stage_2"
                                            .equals(
                                                    node.getAcquisitionId()
                                            ) ? 2 : 1;
            return "Eligible kills: "
                    + UchihaSusanooProgression
                    .getEligibleKills(
                            entity
                    ) + " / "
                    + SusanooProgressionTuning
                    .requiredKills(
                            stage
                    );
        }
        if ("perfect_susanoo_quest"
                .equals(
                        node.getAcquisitionType()
                )) {
            int kills =
                    UchihaSusanooProgression
                            .getPerfectUchihaPlayerKills(
                                    entity
                            );
            // Single-player worlds count hostile shinobi NPC kills instead.
            if (usesSinglePlayerSusanooKills(
                    entity
            )) {
                return describePerfectSusanooSinglePlayerProgress(
                        kills
                );
            }
            return describePerfectSusanooAcquisitionProgress(
                    kills
            );
        }
        if ("hourly_sage_boss"
                .equals(
                        node.getAcquisitionType()
                )) {
            return "Obtain from a Sage Mode Store roll or win the corresponding hourly Sage boss's independent 1% reward roll as an eligible contributor";
        }
        if ("hybrid_clans"
                .equals(
                        node.getAcquisitionType()
                )) {
            return "Requires Uchiha and either Yamato or Hashirama Senju";
        }
        if ("kakashi_obito_combo"
                .equals(
                        node.getAcquisitionType()
                )) {
            return "Awakens automatically with both Mangekyo. Obito: "
                    + (ShinobiUnlockService.hasUnlock(entity,
                    "iceeramen:uchiha_obito_mangekyo_unlock")
                    ? "awakened" : "not yet") + ", Kakashi: "
                    + (ShinobiUnlockService.hasUnlock(entity,
                    "iceeramen:uchiha_kakashi_mangekyo_unlock")
                    ? "awakened" : "not yet");
        }
        return "";
    }

    /**
     * Clamps the count into 0 to 100 before showing it; 130 kills read as 100 / 100 and -3 as 0 /
     * 100.
     */
    static String describePerfectSusanooAcquisitionProgress(int kills) {
        int boundedKills = Math.max(0, Math.min(kills, 100));
        return "Uchiha player kills in Complete Susanoo: " + boundedKills + " / "
                + 100
                + " (same victim counts once per 10 minutes)";
    }

    /**
     * Single-player wording of the Perfect Susanoo progress line.
     */
    static String describePerfectSusanooSinglePlayerProgress(
            int kills
    ) {
        // Same clamp as the multiplayer wording; only the text differs.
        int boundedKills =
                Math.max(
                        0,
                        Math.min(
                                kills,
                                100
                        )
                );
        return "Hostile shinobi NPC kills in Complete Susanoo: "
                + boundedKills + " / "
                + 100
                + " (each marked shinobi counts once)";
    }

    /**
     * Whether this player's Perfect Susanoo progress counts single-player
     * NPC kills, as set by the local single-player policy and adventure config.
     */
    private static boolean usesSinglePlayerSusanooKills(
            Entity entity
    ) {
        // Non-players never use the single-player count; players need the local policy plus both
        // config switches enabled.
        if (!(entity instanceof ServerPlayerEntity)) {
            return false;
        }
        ServerPlayerEntity player =
                (ServerPlayerEntity) entity;
        SinglePlayerAdventureConfig.Values config =
                SinglePlayerAdventureConfig.values();
        return LocalSinglePlayerPolicy.isEnabledFor(
                player
        )
                && (boolean) config.enabled.get()
                && (boolean) config.susanooNpcKillsEnabled.get();
    }

    /**
     * Unlocks every ordinary node at no JP cost and grants all its owner, required, completion and
     * grant unlocks except summoning contracts. Kage Clan nodes, markers, server-only nodes, and
     * tailed-beast nodes the player lacks lore or mastery for are skipped. Spent JP is left as it
     * was.
     */
    public static void unlockAllNodes(ServerPlayerEntity player) {
        requirePlayer(player, "unlock all");
        ensureInitialized(player);
        // Lore authority is checked once, against stage 1, and applied to every tailed-beast node.
        boolean hasTailedBeastLoreAuthority =
                TailedBeastModeSystem.canUseLoreAssignedRequirement(player, "tailed_beast_stage_1", false);
        CompoundNBT unlocked = getUnlockedNodes(player);
        for (JutsuTreeNode node : JutsuTreeRegistry.all().values()) {
            if ("kage_clan".equals(node.getTreeKey())) {
                continue;
            }
            // Tailed-beast nodes need the lore assignment and matching mastery.
            if (TailedBeastModeSystem.isTailedBeastRequirement(node.getRequirementId())
                    && (!hasTailedBeastLoreAuthority
                    || !TailedBeastMasterySystem.canUseRequirement(player, node.getRequirementId()))) {
                continue;
            }
            if (node.isVisualOnly() || node.isServerOnlyCompletion()) {
                continue;
            }
            grantNodeUnlocks(player, node, true);
            // Written straight into the unlock map, without markUnlocked, a dirty mark or a
            // snapshot.
            unlocked.func_74757_a(node.getId(), true);
        }
    }

    /** Public cluster identities used by the administrative tree command. */
    public static List<String> getAdminClusterKeys() {
        // A linked set removes duplicate cluster keys; the list is then sorted and returned
        // read-only.
        Set<String> values = new LinkedHashSet<>();
        for (JutsuTreeNode node : JutsuTreeRegistry.all().values()) {
            if (isAdminClusterNode(node)) {
                values.add(node.getClusterKey());
            }
        }
        List<String> result = new ArrayList<>(values);
        Collections.sort(result);
        return Collections.unmodifiableList(result);
    }

    /**
     * Completes every node of one administrative cluster for a player who
     * holds the cluster's owner unlocks.
     */
    public static boolean completeClusterForCommand(ServerPlayerEntity player, String rawCluster) {
        requirePlayer(player, "administrative tree completion");
        // Example: ' Wood-Release ' normalizes to wood_release.
        String cluster = normalizeCluster(rawCluster);
        List<JutsuTreeNode> nodes = adminClusterNodes(cluster);
        if (nodes.isEmpty()) {
            return false;
        }
        // The cluster's identity is the union of its nodes' owner unlocks; the player must hold
        // every one, and a cluster with no owner unlocks is refused.
        Set<String> identityUnlocks = new LinkedHashSet<>();
        for (JutsuTreeNode node : nodes) {
            identityUnlocks.addAll(node.getOwnerUnlocks());
        }
        if (identityUnlocks.isEmpty() || !areUnlocksDone(player, new ArrayList<>(identityUnlocks))) {
            return false;
        }
        if ("uchiha_susanoo".equals(cluster)) {
            // Susanoo stages are granted through their own progression.
            boolean changed = UchihaSusanooProgression.grantAllStagesForCommand(player);
            markUnlockStateDirty(player);
            IceeMenuNetwork.sendSnapshot(player, false);
            return changed || !nodes.isEmpty();
        }
        // Grant and complete the parent natures of visual category markers first.
        for (JutsuTreeNode node : nodes) {
            if (!node.isVisualOnly()) {
                continue;
            }
            // A parent nature that cannot be granted stops the command with false, leaving earlier
            // changes in place; each granted parent cluster is then completed recursively.
            for (String parent : node.getParentNatureKeys()) {
                if (!ShinobiRollService.grantReleaseForCommand(player, parent)) {
                    return false;
                }
                completeClusterForCommand(player, parent);
            }
        }
        boolean changed = false;
        CompoundNBT unlocked = getUnlockedNodes(player);
        for (JutsuTreeNode node : nodes) {
            if (node.isVisualOnly()) {
                continue;
            }
            // Server-only nodes go through their own completion paths: clan mission nodes have
            // their mission force-completed first, then the node completed.
            if (node.isServerOnlyCompletion()) {
                if (node.isClanMissionAcquired()) {
                    ClanMissionSystem.forceCompleteForCommand(player, node.getClanMissionId());
                    changed |= completeMissionNode(player, node.getId());
                } else {
                    changed |= completeAcquisitionNode(player, node.getId());
                }
                continue;
            }
            // Other nodes get their grant unlocks and flag directly, bypassing availability checks
            // and JP.
            int granted = grantNodeUnlocks(player, node, false);
            if (!unlocked.func_74767_n(node.getId())) {
                unlocked.func_74757_a(node.getId(), true);
                changed = true;
            }
            changed |= granted > 0;
        }
        markUnlockStateDirty(player);
        IceeMenuNetwork.sendSnapshot(player, false);
        return changed || !nodes.isEmpty();
    }

    /**
     * Administrative inverse of {@link #completeClusterForCommand}. Removes the
     * cluster's non-root nodes and their unlocks, clears combat slots holding
     * their requirements and caps spent JP at the cost of nodes still unlocked.
     */
    public static boolean resetClusterForCommand(ServerPlayerEntity player, String rawCluster) {
        requirePlayer(player, "administrative tree reset");
        String cluster = normalizeCluster(rawCluster);
        List<JutsuTreeNode> nodes = adminClusterNodes(cluster);
        if (nodes.isEmpty()) {
            return false;
        }
        CompoundNBT data = ShinobiBuildSystem.getData(player);
        CompoundNBT unlocked = getUnlockedNodes(player);
        // Stop active channels before slots and unlocks are removed.
        JutsuCombatService.cancelActiveModernChannels(player);
        // Owner unlocks of every node, plus the completion and grant unlocks of root nodes, form
        // the protected identity that this reset never revokes.
        Set<String> protectedIdentity = new HashSet<>();
        Set<String> resetRequirements = new HashSet<>();
        boolean changed = false;
        for (JutsuTreeNode node : nodes) {
            protectedIdentity.addAll(node.getOwnerUnlocks());
            // Base Rinnegan technique nodes are left alone: their requirements are not cleared
            // from slots and their flags and unlocks stay.
            if ("rinnegan_base_technique".equals(
                    node.getAcquisitionType())) {
                continue;
            }
            if (!node.getRequirementId().isEmpty()) {
                resetRequirements.add(node.getRequirementId());
            }
            // Root nodes are the cluster's identity; their unlocks are kept.
            if (node.getNodeKind().endsWith("_root")) {
                protectedIdentity.addAll(node.getCompletionUnlocks());
                protectedIdentity.addAll(node.getGrantUnlocks());
            }
        }
        // Clear every combat slot that holds a reset requirement.
        for (int hotbar = 1; hotbar <= 3; hotbar++) {
            for (int slot = 1; slot <= 8; slot++) {
                if (resetRequirements.contains(ShinobiBuildSystem.getCombatSlot(player, hotbar, slot))) {
                    JutsuCombatService.clearSlotForProgressionReset(player, hotbar, slot);
                    changed = true;
                }
            }
        }
        // Remove non-root nodes and revoke their unprotected unlocks.
        for (JutsuTreeNode node : nodes) {
            if (node.getNodeKind().endsWith("_root")
                    || "rinnegan_base_technique".equals(
                    node.getAcquisitionType())) {
                continue;
            }
            // changed records whether the flag was set before it is removed.
            changed |= unlocked.func_74767_n(node.getId());
            unlocked.func_82580_o(node.getId());
            for (String unlock : node.getGrantUnlocks()) {
                if (!protectedIdentity.contains(unlock) && hasUnlock(player, unlock)) {
                    revokeUnlock(player, unlock);
                    changed = true;
                }
            }
            for (String unlock : node.getCompletionUnlocks()) {
                if (!protectedIdentity.contains(unlock) && hasUnlock(player, unlock)) {
                    revokeUnlock(player, unlock);
                    changed = true;
                }
            }
        }
        // Recomputes what the still-unlocked ordinary nodes cost; Kage Clan, markers and
        // server-only nodes are left out.
        double remainingPaidCost = 0.0D;
        for (JutsuTreeNode node : JutsuTreeRegistry.all().values()) {
            if (unlocked.func_74767_n(node.getId())
                    && !node.isVisualOnly()
                    && !isServerOnlyFor(player, node)
                    && !"kage_clan".equals(node.getTreeKey())) {
                remainingPaidCost += Math.max(0, node.getCost());
            }
        }
        // Spent can only fall here. Example: spent 30 with 12 JP of nodes still unlocked becomes
        // 12; spent 8 with 12 still unlocked stays 8.
        double spent = Math.min(
                getRequiredNonNegativeNumber(
                        data,
                        KEY_SPENT,
                        "cluster reset spent jutsu points"
                ),
                remainingPaidCost
        );
        data.func_74780_a(KEY_SPENT, spent);
        validatePointLedger(
                data,
                "cluster reset jutsu point ledger"
        );
        // Revalidate Tenseigan after its unlocks may have been removed.
        DojutsuStateSystem.reconcileTenseiganAuthority(player);
        markUnlockStateDirty(player);
        IceeMenuNetwork.sendSnapshot(player, false);
        return changed;
    }

    /** Returns the administrative nodes of one cluster. */
    private static List<JutsuTreeNode> adminClusterNodes(String cluster) {
        // Returns the nodes in registry iteration order; an unknown cluster gives an empty list.
        List<JutsuTreeNode> nodes = new ArrayList<>();
        for (JutsuTreeNode node : JutsuTreeRegistry.all().values()) {
            if (isAdminClusterNode(node)
                    && cluster.equals(node.getClusterKey())) {
                nodes.add(node);
            }
        }
        return nodes;
    }

    /** Kage Clan nodes and the tailed-beast mode cluster are excluded. */
    private static boolean isAdminClusterNode(JutsuTreeNode node) {
        // Nodes with an empty cluster key are excluded as well.
        return node != null
                && !node.getClusterKey().isEmpty()
                && !"kage_clan".equals(node.getTreeKey())
                && (
                !"mode".equals(node.getTreeKey())
                        || !"tailed_beast".equals(node.getClusterKey())
        );
    }

    private static String normalizeCluster(String value) {
        // Null becomes the empty string, which matches no admin cluster because nodes with an
        // empty cluster key are excluded.
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT)
                .replace(' ', '_').replace('-', '_');
    }

    /**
     * Zeroes the saved JP ledger and the Kage purchase receipts for prestige.
     */
    static void resetPointLedgerForPrestige(
            Entity entity
    ) {
        requireEntity(
                entity,
                "prestige point reset"
        );
        ensureInitialized(entity);
        CompoundNBT data =
                ShinobiBuildSystem.getData(
                        entity
                );
        data.func_74780_a(
                KEY_EARNED,
                0.0D
        );
        data.func_74780_a(
                KEY_SPENT,
                0.0D
        );
        // Zeroing level-granted lets syncEarnedPointsFromLevel credit the full level formula again
        // from scratch.
        data.func_74780_a(
                KEY_LEVEL_GRANTED,
                0.0D
        );
        // Reward receipts are not cleared, so rewards already paid through grantJutsuPointsOnce
        // are not paid again after prestige.
        data.func_218657_a(
                KEY_KAGE_PURCHASE_RECEIPTS,
                new CompoundNBT()
        );
        validatePointLedger(
                data,
                "prestige jutsu point reset"
        );
        markUnlockStateDirty(entity);
    }

    /**
     * Refunds all spent JP by zeroing spent while keeping earned, and clears every node except
     * server-only ones the player had unlocked. With revokeUnlocks the grant unlocks of nodes that
     * are not server-only are revoked first.
     */
    public static void resetTree(ServerPlayerEntity player, boolean revokeUnlocks) {
        requirePlayer(player, "reset");
        ensureInitialized(player);
        if (revokeUnlocks) {
            for (JutsuTreeNode node : JutsuTreeRegistry.all().values()) {
                // Server-only nodes keep their granted unlocks.
                if (!isServerOnlyFor(player, node)) {
                    revokeNodeGrantUnlocks(player, node);
                }
            }
        }
        CompoundNBT data = ShinobiBuildSystem.getData(player);
        CompoundNBT previous = getUnlockedNodes(player);
        CompoundNBT retained = new CompoundNBT();
        // Server-only flags are copied into a fresh map; every other entry, including stale ones,
        // is dropped.
        for (JutsuTreeNode node : JutsuTreeRegistry.all().values()) {
            if (isServerOnlyFor(player, node)
                    && previous.func_74767_n(node.getId())) {
                retained.func_74757_a(node.getId(), true);
            }
        }
        data.func_218657_a(KEY_UNLOCKED, retained);
        data.func_74780_a(KEY_SPENT, 0.0D);
        IceeMenuNetwork.sendSnapshot(player, false);
    }

    /** Deletes ordinary tree nodes without revoking any underlying identity unlock. */
    public static void clearAllNodesForCommand(ServerPlayerEntity player) {
        requirePlayer(player, "administrative jutsu clear");
        ensureInitialized(player);
        CompoundNBT data = ShinobiBuildSystem.getData(player);
        // Server-only nodes are cleared too; the dirty mark makes the next ensureInitialized run
        // the sync pass, which can re-add nodes whose completion unlocks the player still holds.
        data.func_218657_a(KEY_UNLOCKED, new CompoundNBT());
        data.func_74780_a(KEY_SPENT, 0.0D);
        markUnlockStateDirty(player);
    }

    /**
     * Removes the Tailed Beast Stage 1 node after its lore assignment is
     * revoked and refunds its cost. Re-entrant calls for the same player
     * return false.
     */
    public static boolean removeTailedBeastStageOneForLoreRevocation(
            ServerPlayerEntity player
    ) {
        requirePlayer(player, "Tailed Beast Stage 1 lore revocation");
        synchronized (VALIDATED_ROOTS) {
            // The add fails when this player is already being revoked, which turns the nested call
            // into a no-op.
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

    private static boolean removeTailedBeastStageOneForLoreRevocationInternal(
            ServerPlayerEntity player
    ) {
        JutsuTreeNode node =
                JutsuTreeRegistry.get(
                        "tailed_beast_stage_1"
                );
        // A missing or marker node throws, since the refund below needs a real purchasable node.
        if (node == null || node.isVisualOnly()) {
            throw new IllegalStateException(
                    "Missing purchasable Tailed Beast Stage 1 tree node."
            );
        }
        // Read the saved flag before initialization can change it.
        CompoundNBT data =
                ShinobiBuildSystem.getData(player);
        boolean hadEntry = false;
        boolean wasUnlocked = false;
        if (data.func_74764_b(KEY_UNLOCKED)) {
            if (!data.func_150297_b(
                    KEY_UNLOCKED,
                    TAG_COMPOUND
            )) {
                throw new IllegalStateException(
                        "Saved jutsu tree unlocks must be a compound tag."
                );
            }
            CompoundNBT saved =
                    data.func_74775_l(
                            KEY_UNLOCKED
                    );
            // Any entry other than a byte flag throws rather than being read as locked.
            if (saved.func_74764_b(node.getId())) {
                if (!saved.func_150297_b(
                        node.getId(),
                        TAG_BYTE
                )) {
                    throw new IllegalStateException(
                            "Saved Tailed Beast Stage 1 node must be a"
                                    + " boolean unlock flag."
                    );
                }
                hadEntry = true;
                wasUnlocked =
                        saved.func_74767_n(
                                node.getId()
                        );
            }
        }
        ensureInitialized(player);
        data = ShinobiBuildSystem.getData(player);
        CompoundNBT unlocked =
                getUnlockedNodes(player);
        // After initialization the entry is removed from the current map whatever its state.
        unlocked.func_82580_o(node.getId());
        // Without a saved unlock nothing is refunded; the return only says whether an entry
        // existed.
        if (!wasUnlocked) {
            return hadEntry;
        }
        double spent = getRequiredNonNegativeNumber(
                data,
                KEY_SPENT,
                "Tailed Beast Stage 1 revocation spent jutsu points"
        );
        // The refund is the node's cost capped by current spent. Example: cost 10 with spent 4
        // refunds 4 and leaves spent 0; cost 10 with spent 25 leaves 15.
        double refunded = Math.min(
                spent,
                Math.max(
                        0,
                        node.getCost()
                )
        );
        data.func_74780_a(
                KEY_SPENT,
                spent - refunded
        );
        validatePointLedger(
                data,
                "Tailed Beast Stage 1 revocation jutsu point ledger"
        );
        return true;
    }

    /**
     * Rebuilds the unlock map from the player's actual unlocks node by node, after dropping
     * unknown ids and running the two legacy Itachi migrations. Tailed-beast nodes follow mastery,
     * work-in-progress nodes are removed, Rinnegan nodes are set exactly from their unlocks, and
     * the rest are kept, restored or removed by owner, required and completion unlocks. Nodes that
     * stay unlocked get their grant unlocks re-granted.
     */
    private static void syncUnlockedNodesFromUnlocks(ServerPlayerEntity player) {
        CompoundNBT unlocked = getUnlockedNodes(player);
        // Sanitized again here because this map is read directly by the loop below.
        sanitizeSavedUnlockedNodeIds(unlocked);
        migrateLegacyItachiMangekyoReward(player);
        migrateLegacyItachiAmaterasuReward(player, unlocked);
        for (JutsuTreeNode node : JutsuTreeRegistry.all().values()) {
            if (node.isVisualOnly()) {
                continue;
            }
            // Tailed-beast nodes follow the current mastery result.
            if (TailedBeastModeSystem.isTailedBeastRequirement(node.getRequirementId())) {
                // Reconcile grants or revokes this node's grant unlocks and flag, and marks dirty
                // only when the flag changes.
                reconcileTailedBeastMasteryNode(
                        player,
                        node.getRequirementId(),
                        TailedBeastMasterySystem.canUseRequirement(
                                player,
                                node.getRequirementId()
                        )
                );
                continue;
            }
            if ("work_in_progress"
                    .equals(
                            node.getAcquisitionType()
                    )) {
                unlocked.func_82580_o(node.getId());
                continue;
            }
            // Rinnegan nodes are unlocked exactly when all of their unlocks are held.
            if ("rinnegan_base_technique".equals(node.getAcquisitionType())
                    || "rinnegan_path_roll".equals(node.getAcquisitionType())
                    || "rinnegan_all_paths".equals(node.getAcquisitionType())) {
                if (hasOwnerUnlocks(player, node)
                        && areUnlocksDone(player, node.getRequiredUnlocks())
                        && !node.getCompletionUnlocks().isEmpty()
                        && areUnlocksDone(player, node.getCompletionUnlocks())) {
                    unlocked.func_74757_a(node.getId(), true);
                } else {
                    unlocked.func_82580_o(node.getId());
                }
                continue;
            }
            // A node whose summoning contract is missing keeps an existing
            // unlock, or gains one only through its completion unlocks.
            boolean missingContract = false;
            for (String required : node.getRequiredUnlocks()) {
                if (SummoningContractCatalog.isContractUnlock(required)
                        && !hasUnlock(player, required)) {
                    missingContract = true;
                }
            }
            // Only nodes whose owner unlocks are held take this branch; without them the node
            // falls through and is removed unless it is server-only.
            if (missingContract && hasOwnerUnlocks(player, node)) {
                if (unlocked.func_74767_n(node.getId())
                        || !node.getCompletionUnlocks().isEmpty()
                        && areUnlocksDone(player, node.getCompletionUnlocks())) {
                    grantNodeUnlocks(player, node, false);
                    unlocked.func_74757_a(node.getId(), true);
                }
                continue;
            }
            if (hasOwnerUnlocks(player, node)
                    && areUnlocksDone(player, node.getRequiredUnlocks())) {
                // An EMS flag without the EMS unlock itself is dropped, so the node then goes
                // through the rules below as if it had never been unlocked.
                if (isEmsNode(node)
                        && unlocked.func_74767_n(node.getId())
                        && !hasUnlock(
                        player,
                        "iceeramen:eternal_mangekyo_sharingan_unlock"
                )) {
                    unlocked.func_82580_o(
                            node.getId()
                    );
                }
                if (unlocked.func_74767_n(node.getId())) {
                    // Already unlocked: restore any missing grants.
                    grantNodeUnlocks(
                            player,
                            node,
                            false
                    );
                } else if (node.isServerOnlyCompletion()) {
                    // Server-only nodes are only added here, when all their completion unlocks are
                    // held; they are never removed by this pass.
                    if (!node.getCompletionUnlocks().isEmpty()
                            && areUnlocksDone(player, node.getCompletionUnlocks())) {
                        grantNodeUnlocks(player, node, false);
                        unlocked.func_74757_a(node.getId(), true);
                    }
                } else {
                    // Requirement unlocks alone are not enough; the node needs
                    // its completion unlocks, and the base Sharingan node is not
                    // restored while another unlocked node already grants it.
                    if (!node.getCompletionUnlocks().isEmpty()
                            && areUnlocksDone(player, node.getCompletionUnlocks())
                            && !isSharedSharinganHeldThroughBranch(unlocked, node)) {
                        grantNodeUnlocks(player, node, false);
                        unlocked.func_74757_a(node.getId(), true);
                    }
                }
            } else if (!node.isServerOnlyCompletion()) {
                unlocked.func_82580_o(node.getId());
            }
        }
    }

    /**
     * Whether the given node is the base Sharingan node and another unlocked
     * node already grants the base Sharingan unlock.
     */
    static boolean isSharedSharinganHeldThroughBranch(
            CompoundNBT unlocked,
            JutsuTreeNode node
    ) {
        // Only base_sharingan can be held back: it stays off while any other unlocked node grants
        // the base Sharingan unlock.
        if (node == null || !"base_sharingan".equals(node.getId())) {
            return false;
        }
        for (JutsuTreeNode other : JutsuTreeRegistry.all().values()) {
            if (other != node
                    && unlocked.func_74767_n(other.getId())
                    && other.getGrantUnlocks().contains(
                    "iceeramen:base_sharingan_unlock"
            )) {
                return true;
            }
        }
        return false;
    }

    /** Grants the current Itachi Mangekyo unlock to holders of the legacy boss-drop unlock. */
    private static void migrateLegacyItachiMangekyoReward(ServerPlayerEntity player) {
        // Players holding the legacy boss-drop unlock gain the current Itachi Mangekyo unlock; the
        // legacy unlock itself is kept.
        if (hasUnlock(player, "iceeramen:itachi_ms_boss_drop")
                && !hasUnlock(
                player,
                "iceeramen:itachi_ms_unlock"
        )) {
            grantUnlock(player, "iceeramen:itachi_ms_unlock");
        }
    }

    /**
     * Grants the Amaterasu unlock to players who hold the legacy Amaterasu
     * tree node.
     */
    private static void migrateLegacyItachiAmaterasuReward(
            ServerPlayerEntity player,
            CompoundNBT unlocked
    ) {
        // The legacy node flag is left in place; only the Amaterasu unlock is added when missing.
        if (unlocked.func_74767_n(
                "itachi_amatersu_fireball"
        ) && !hasUnlock(player, "iceeramen:itachi_amaterasu_unlock")) {
            grantUnlock(player, "iceeramen:itachi_amaterasu_unlock");
        }
    }

    /**
     * Throws on any entry that is not a byte flag and removes ids the registry does not know,
     * returning whether any were removed; null throws.
     */
    static boolean sanitizeSavedUnlockedNodeIds(CompoundNBT unlocked) {
        if (unlocked == null) {
            throw new IllegalArgumentException(
                    "Jutsu tree unlock validation requires an unlock compound."
            );
        }
        boolean changed = false;
        // Stale ids are collected first and removed after the scan so the key set is not changed
        // while it is iterated.
        List<String> staleNodeIds = new ArrayList<>();
        for (String nodeId : unlocked.func_150296_c()) {
            if (!unlocked.func_150297_b(
                    nodeId,
                    TAG_BYTE
            )) {
                throw new IllegalStateException(
                        "Saved jutsu tree node " + nodeId
                                + " must be a boolean unlock flag."
                );
            }
            if (JutsuTreeRegistry.get(nodeId) == null) {
                staleNodeIds.add(nodeId);
            }
        }
        for (String nodeId : staleNodeIds) {
            // Unknown node ids are dropped instead of rejecting the whole save.
            unlocked.func_82580_o(nodeId);
            changed = true;
        }
        return changed;
    }

    private static void requireEntity(
            Entity entity,
            String action
    ) {
        if (entity == null) {
            throw new IllegalArgumentException(
                    "Jutsu tree " + action
                            + " requires an entity."
            );
        }
    }

    private static void requirePlayer(
            ServerPlayerEntity player,
            String action
    ) {
        if (player == null) {
            throw new IllegalArgumentException(
                    "Jutsu tree " + action
                            + " requires a server player."
            );
        }
    }

    private static void requireRequirementId(
            String requirementId,
            String action
    ) {
        // Whitespace-only ids are rejected the same as null.
        if (requirementId == null
                || requirementId.trim().isEmpty()) {
            throw new IllegalArgumentException(
                    "Jutsu tree " + action
                            + " requires a requirement id."
            );
        }
    }

    private static void requireFiniteJutsuPoints(
            double amount,
            String action
    ) {
        // Negative values pass here; callers check the sign where it matters.
        if (Double.isNaN(amount)
                || Double.isInfinite(amount)) {
            throw new IllegalArgumentException(
                    "Jutsu tree " + action
                            + " requires a finite point value: "
                            + amount
            );
        }
    }

    /**
     * Creates and stores an empty unlock map when the key is absent, so a read can also write the
     * key; a value of the wrong type throws.
     */
    private static CompoundNBT getUnlockedNodes(Entity entity) {
        CompoundNBT data = ShinobiBuildSystem.getData(entity);
        if (!data.func_74764_b(KEY_UNLOCKED)) {
            data.func_218657_a(KEY_UNLOCKED, new CompoundNBT());
        } else if (!data.func_150297_b(KEY_UNLOCKED, TAG_COMPOUND)) {
            throw new IllegalStateException(
                    "Saved jutsu tree unlocks must be a compound tag."
            );
        }
        return data.func_74775_l(KEY_UNLOCKED);
    }

    /**
     * Locking removes the key rather than storing false, so this method only ever leaves true
     * flags behind.
     */
    private static void markUnlocked(Entity entity, String nodeId, boolean value) {
        CompoundNBT unlocked = getUnlockedNodes(entity);
        if (value) {
            unlocked.func_74757_a(nodeId, true);
        } else {
            unlocked.func_82580_o(nodeId);
        }
    }

    /**
     * Returns how many unlocks were newly granted, counting each grantUnlock that reported true.
     * Without grantEverything only the node's grant unlocks are given; with it, owner, required
     * and completion unlocks are granted too, except summoning contracts among the required ones.
     */
    private static int grantNodeUnlocks(ServerPlayerEntity player, JutsuTreeNode node, boolean grantEverything) {
        int granted = 0;
        if (grantEverything) {
            for (String unlockId : node.getOwnerUnlocks()) {
                if (grantUnlock(player, unlockId)) granted++;
            }

            for (String unlockId : node.getRequiredUnlocks()) {
                // Summoning contracts are never granted here.
                if (SummoningContractCatalog.isContractUnlock(unlockId)) {
                    continue;
                }
                if (grantUnlock(player, unlockId)) granted++;
            }

            for (String unlockId : node.getCompletionUnlocks()) {
                if (grantUnlock(player, unlockId)) granted++;
            }
        }
        for (String unlockId : node.getGrantUnlocks()) {
            if (grantUnlock(player, unlockId)) granted++;
        }
        return granted;
    }

    /**
     * Revokes only grant unlocks; owner, required and completion unlocks stay with the player.
     */
    private static void revokeNodeGrantUnlocks(ServerPlayerEntity player, JutsuTreeNode node) {
        for (String unlockId : node.getGrantUnlocks()) revokeUnlock(player, unlockId);
    }

    private static boolean grantUnlock(ServerPlayerEntity player, String unlockId) {
        return ShinobiUnlockService.grantUnlock(player, unlockId);
    }

    private static void revokeUnlock(ServerPlayerEntity player, String unlockId) {
        ShinobiUnlockService.revokeUnlock(player, unlockId);
    }

    /**
     * An empty list counts as done.
     */
    private static boolean areUnlocksDone(ServerPlayerEntity player, List<String> unlockIds) {
        for (String unlockId : unlockIds) {
            if (!hasUnlock(player, unlockId)) {
                return false;
            }
        }
        return true;
    }

    private static boolean hasOwnerUnlocks(
            ServerPlayerEntity player,
            JutsuTreeNode node
    ) {
        return node != null
                && areUnlocksDone(
                player,
                node.getOwnerUnlocks()
        );
    }

    /**
     * Appends one cleaned label per unlock the player lacks, in list order.
     */
    private static void addMissingUnlocks(ServerPlayerEntity player, List<String> unlockIds, List<String> missing) {
        for (String unlockId : unlockIds) {
            if (!hasUnlock(player, unlockId)) {
                missing.add(cleanUnlockLabel(unlockId));
            }
        }
    }

    /**
     * Each check validates the id first, so a malformed unlock id in node data throws here instead
     * of reading as missing.
     */
    private static boolean hasUnlock(ServerPlayerEntity player, String unlockId) {
        requirePlayer(player, "unlock check");
        ShinobiProfile.validateId(unlockId, "jutsu tree unlock requirement");
        return ShinobiUnlockService.hasUnlock(player, unlockId);
    }

    /**
     * Turns an unlock id into a display label: a few ids have fixed labels, DNA unlocks use their
     * DNA label, and the rest drop the namespace, remove _unlock and capitalize each word.
     * Example: iceeramen:wind_release_unlock gives Wind Release. If nothing remains the raw id is
     * returned; null or empty gives an empty string.
     */
    static String cleanUnlockLabel(String unlockId) {
        if (unlockId == null || unlockId.isEmpty()) return "";
        if ("iceeramen:tailed_beast_stage_1_unlock"
                .equals(unlockId)
                || "iceeramen:shukaku_unlock"
                .equals(unlockId)) {
            return "Lore-assigned Tailed Beast";
        }
        String dnaLabel = JutsuRequirementHelper.getDnaUnlockLabel(unlockId);
        if (!dnaLabel.isEmpty()) return dnaLabel;

        if ("iceeramen:sasuke_ms_boss_drop"
                .equals(
                        unlockId
                )) {
            return "Sasuke Clan Mission path";
        }

        if ("iceeramen:itachi_ms_boss_drop"
                .equals(
                        unlockId
                )) {
            return "Legacy Itachi Mangekyo reward";
        }

        if ("iceeramen:obito_ms_boss_drop"
                .equals(
                        unlockId
                )) {
            return "Obito Mangekyo Boss Drop";
        }

        if ("iceeramen:one_eyed_ms_boss_drop"
                .equals(
                        unlockId
                )) {
            return "One Eyed Mangekyo Boss Drop";
        }

        if ("iceeramen:mangekyo_sharingan_unlocked"
                .equals(
                        unlockId
                )) {
            return "Mangekyo Sharingan";
        }

        if ("iceeramen:mangekyo_sharingan_eye_drop"
                .equals(
                        unlockId
                )) {
            return "Mangekyo Sharingan Eye Drop";
        }

        if ("iceeramen:eternal_mangekyo_sharingan_unlock".equals(unlockId)) return "Eternal Mangekyo Sharingan";

        int separator = unlockId.indexOf(':');
        // The namespace is only dropped when text follows the first colon; abc: keeps its colon
        // and becomes Abc:.
        String key = separator >= 0 && separator + 1 < unlockId.length() ? unlockId.substring(separator + 1) : unlockId;
        // Every _unlock occurrence is removed, not only a trailing one.
        key = key.replace("_unlock", "").replace("_", " ");
        StringBuilder builder = new StringBuilder();
        for (String word : key.split(" ")) {
            if (!word.isEmpty()) {
                if (builder.length() > 0) builder.append(' ');
                builder.append(Character.toUpperCase(word.charAt(0)));
                if (word.length() > 1) builder.append(word.substring(1));
            }
        }
        return builder.length() == 0 ? unlockId : builder.toString();
    }

    private static String join(List<String> parts, String delimiter) {
        // An empty list still yields text, requirements not met, rather than an empty reason.
        if (parts.isEmpty()) return "requirements not met";
        StringBuilder builder = new StringBuilder();
        for (int index = 0; index < parts.size(); index++) {
            if (index > 0) builder.append(delimiter);
            builder.append(parts.get(index));
        }
        return builder.toString();
    }

    private static void sendMessage(Entity entity, String message, boolean actionBar) {
        // Entities other than server players, and players whose field_71135_a is null, get no
        // message; the flag is passed on as actionBar.
        if (entity instanceof ServerPlayerEntity
                && ((ServerPlayerEntity) entity).field_71135_a != null
        ) {
            ((ServerPlayerEntity) entity).func_146105_b(
                    new StringTextComponent(
                            message
                    ),
                    actionBar
            );
        }
    }

    private static void requireProgressionLevel(
            int level,
            String context
    ) {
        // Accepts 1 to 100 inclusive.
        if (level
                < 1
                || level
                > 100) {
            throw new IllegalArgumentException(
                    "Jutsu tree " + context
                            + " requires level 1-100: "
                            + level
            );
        }
    }

    private static double getRequiredFiniteNumber(
            CompoundNBT data,
            String key,
            String label
    ) {
        // Rejects entries that are absent or not numeric under TAG_ANY_NUMERIC, then values that
        // read as NaN or infinite.
        if (!data.func_150297_b(
                key,
                TAG_ANY_NUMERIC
        )) {
            throw new IllegalStateException(
                    label + " must be numeric."
            );
        }
        double value =
                data.func_74769_h(key);
        if (!Double.isFinite(value)) {
            throw new IllegalStateException(
                    label + " must be finite: "
                            + value
            );
        }
        return value;
    }

    private static double getRequiredNonNegativeNumber(
            CompoundNBT data,
            String key,
            String label
    ) {
        double value =
                getRequiredFiniteNumber(
                        data,
                        key,
                        label
                );
        // Zero passes; only values below zero throw.
        if (value < 0.0D) {
            throw new IllegalStateException(
                    label
                            + " cannot be negative: "
                            + value
            );
        }
        return value;
    }

    /**
     * Reads earned minus spent JP. Spent points above earned points throw
     * instead of being clamped to zero.
     */
    private static double getAvailablePointBalance(
            CompoundNBT data,
            String source
    ) {
        double earned =
                getRequiredNonNegativeNumber(
                        data,
                        KEY_EARNED,
                        source + " earned jutsu points"
                );
        double spent =
                getRequiredNonNegativeNumber(
                        data,
                        KEY_SPENT,
                        source + " spent jutsu points"
                );
        // Example: earned 20 and spent 12.5 give 7.5; earned 10 and spent 12 throw.
        double available =
                earned - spent;
        if (available < 0.0D) {
            throw new IllegalStateException(
                    source
                            + " has spent jutsu points greater than earned jutsu points: "
                            + spent
                            + " > "
                            + earned
            );
        }
        return available;
    }

    private static void validatePointLedger(
            CompoundNBT data,
            String source
    ) {
        // Used only for its exceptions; the balance is discarded.
        getAvailablePointBalance(
                data,
                source
        );
    }

    private static int getRequiredNonNegativeWholeNumber(
            CompoundNBT data,
            String key,
            String label
    ) {
        double value =
                getRequiredNonNegativeNumber(
                        data,
                        key,
                        label
                );
        // Example: 1.0 passes and 1.5 throws; the value is then read back from the data as an int.
        if (Math.floor(value) != value) {
            throw new IllegalStateException(
                    label + " must be a whole number: "
                            + value
            );
        }
        return data.func_74762_e(
                key
        );
    }
}
