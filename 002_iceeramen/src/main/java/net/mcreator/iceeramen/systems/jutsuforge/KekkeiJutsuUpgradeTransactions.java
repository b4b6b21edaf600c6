/*
 * Plans and applies one kekkei-jutsu tier upgrade as a two-phase transaction. planUpgrade checks
 * the move, the learned flag, the stored tier and the quote. It then debits the costs from copies
 * of the main and offhand slot lists and returns a Plan holding the before and after slot copies
 * plus the planned upgrade root. Plan.apply re-checks that the same player, inventory object and
 * build compound are used and that they still equal the snapshots, then writes the new root and
 * only the changed slots. The first apply call consumes a Plan, and a commit that throws restores
 * the before slots and the stored root.
 */
package net.mcreator.iceeramen.systems.jutsuforge;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
import net.minecraft.entity.player.PlayerInventory;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.NonNullList;

/** Material transactions for kekkei-jutsu upgrades, with rollback if the commit fails. */
public final class KekkeiJutsuUpgradeTransactions {
    private KekkeiJutsuUpgradeTransactions() {}

    /**
     * A null player yields 0 rather than an exception.
     */
    public static long count(ServerPlayerEntity player, NatureJutsuUpgradeCatalog.MaterialCost cost) {
        return player == null ? 0L : count(player.field_71071_by, cost);
    }

    public static long count(PlayerInventory inventory, NatureJutsuUpgradeCatalog.MaterialCost cost) {
        if (inventory == null || cost == null) {
            return 0L;
        }
        // Sums the main slots first and then the offhand slots, passing the running total along so
        // overflow saturation covers both lists.
        long total = count(inventory.field_70462_a, cost, 0L);
        return count(inventory.field_184439_c, cost, total);
    }

    /**
     * Server entry point: resolves the learned flag and build data from the player and binds the
     * resulting plan to that player object, so apply(player) later requires the very same object.
     */
    public static Plan planUpgrade(ServerPlayerEntity player, String requirementId, int expectedCurrentTier) {
        if (player == null) {
            return Plan.invalid(Failure.INVALID_PLAYER);
        }
        // Eligibility is checked before any player data is read; the private overload also looks
        // the move up with get and reports UNKNOWN_MOVE if that returns null.
        if (!KekkeiJutsuUpgradeCatalog.isEligible(requirementId)) {
            return Plan.invalid(Failure.UNKNOWN_MOVE);
        }
        boolean learned = KekkeiJutsuUpgradeService.isLearnedEligible(player, requirementId);
        CompoundNBT buildData;
        // A build compound that cannot be read throws a RuntimeException, which becomes
        // INVALID_UPGRADE_DATA instead of escaping.
        try {
            buildData = ShinobiBuildSystem.getData(player);
        } catch (RuntimeException malformedBuild) {
            return Plan.invalid(Failure.INVALID_UPGRADE_DATA);
        }
        return planUpgrade(player.field_71071_by, buildData, requirementId, expectedCurrentTier, learned, player);
    }

    /** Package-private variant taking an explicit learned flag; the plan is bound to no player. */
    static Plan planUpgrade(PlayerInventory inventory, CompoundNBT buildData, String requirementId,
            int expectedCurrentTier, boolean learned) {
        // With a null planned player, apply(ServerPlayerEntity) always fails with WRONG_PLAYER, so
        // such a plan can only commit through the package-private apply.
        return planUpgrade(inventory, buildData, requirementId, expectedCurrentTier, learned, null);
    }

    /**
     * Checks run in a fixed order and the first failure wins; nothing in the live inventory or
     * build data is modified here, because debiting works on copies.
     */
    private static Plan planUpgrade(PlayerInventory inventory, CompoundNBT buildData, String requirementId,
            int expectedCurrentTier, boolean learned, @Nullable ServerPlayerEntity plannedPlayer) {
        if (inventory == null) {
            return Plan.invalid(Failure.INVALID_INVENTORY);
        }
        KekkeiJutsuUpgradeDefinition definition = KekkeiJutsuUpgradeCatalog.get(requirementId);
        if (definition == null) {
            return Plan.invalid(Failure.UNKNOWN_MOVE);
        }
        if (!learned) {
            return Plan.invalid(Failure.NOT_LEARNED);
        }
        KekkeiJutsuUpgradeData.State state = KekkeiJutsuUpgradeData.readBuildData(buildData);
        if (!state.isValid()) {
            return Plan.invalid(Failure.INVALID_UPGRADE_DATA);
        }
        // The caller must state the tier it saw; a negative value or any mismatch with the stored
        // tier is STALE_TIER, e.g. a request made at tier 1 while storage already holds 2.
        if (expectedCurrentTier < 0 || state.getTier(requirementId) != expectedCurrentTier) {
            return Plan.invalid(Failure.STALE_TIER);
        }
        // Example: with a max tier of 3, expected tiers 0 to 2 go on to targets 1 to 3, while
        // expected tier 3 stops here.
        if (expectedCurrentTier >= definition.getMaxTier()) {
            return Plan.invalid(Failure.MAXIMUM_TIER);
        }
        int targetTier = expectedCurrentTier + 1;
        KekkeiJutsuUpgradeCatalog.UpgradeQuote quote = KekkeiJutsuUpgradeCatalog.quote(definition, targetTier);
        if (!validQuote(quote)) {
            return Plan.invalid(Failure.INVALID_REQUIREMENTS);
        }

        // Two layers of copies: the before lists stay untouched for the staleness check and
        // rollback, and the after lists are copies of those that debit shrinks.
        List<ItemStack> beforeMain = snapshot(inventory.field_70462_a);
        List<ItemStack> beforeOffhand = snapshot(inventory.field_184439_c);
        List<ItemStack> afterMain = snapshot(beforeMain);
        List<ItemStack> afterOffhand = snapshot(beforeOffhand);
        // A shortfall on any cost rejects the whole plan; the partly debited after lists are
        // simply dropped.
        if (!debit(afterMain, afterOffhand, quote.getCosts())) {
            return Plan.invalid(Failure.INSUFFICIENT_MATERIALS);
        }
        // planAdvance returns null when the tier cannot advance from the expected value, and that
        // is reported as a stale tier.
        CompoundNBT afterRoot = KekkeiJutsuUpgradeData.planAdvance(state, requirementId, expectedCurrentTier);
        if (afterRoot == null) {
            return Plan.invalid(Failure.STALE_TIER);
        }
        return Plan.valid(plannedPlayer, inventory, buildData, state,
                requirementId, expectedCurrentTier, targetTier, quote, beforeMain, beforeOffhand, afterMain,
                afterOffhand, afterRoot);
    }

    /**
     * A quote is usable only with 1 to 8 costs, each non-null with a positive count and no item id
     * listed twice; duplicates are found by comparing every pair.
     */
    private static boolean validQuote(KekkeiJutsuUpgradeCatalog.UpgradeQuote quote) {
        if (quote == null || quote.getCosts().isEmpty() || quote.getCosts().size() > 8) {
            return false;
        }
        for (int first = 0; first < quote.getCosts().size(); first++) {
            NatureJutsuUpgradeCatalog.MaterialCost left = quote.getCosts().get(first);
            if (left == null || left.getCount() <= 0) {
                return false;
            }
            for (int second = first + 1; second < quote.getCosts().size(); second++) {
                if (left.getItemId().equals(quote.getCosts().get(second).getItemId())) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Adds the size of every stack the cost matches; if the long sum wraps negative, the result
     * saturates at Long.MAX_VALUE instead of reporting a small count.
     */
    private static long count(List<ItemStack> stacks, NatureJutsuUpgradeCatalog.MaterialCost cost, long initial) {
        long total = initial;
        for (ItemStack stack : stacks) {
            if (!cost.matches(stack)) {
                continue;
            }
            total += stack.func_190916_E();
            if (total < 0L) {
                return Long.MAX_VALUE;
            }
        }
        return total;
    }

    /**
     * Costs are settled one after another on the same lists, main slots first and offhand only for
     * the remainder; e.g. a cost of 10 against main stacks of 6 and 8 empties the first, leaves 4
     * in the second and never touches the offhand.
     */
    private static boolean debit(List<ItemStack> main, List<ItemStack> offhand,
            List<NatureJutsuUpgradeCatalog.MaterialCost> costs) {
        for (NatureJutsuUpgradeCatalog.MaterialCost cost : costs) {
            int remaining = debitFrom(main, cost, cost.getCount());
            remaining = debitFrom(offhand, cost, remaining);
            if (remaining != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Shrinks matching stacks in slot order by up to the amount still owed and returns what is
     * left; once remaining reaches 0, the loop stops.
     */
    private static int debitFrom(List<ItemStack> stacks, NatureJutsuUpgradeCatalog.MaterialCost cost, int remaining) {
        for (ItemStack stack : stacks) {
            if (remaining <= 0) {
                break;
            }
            if (!cost.matches(stack)) {
                continue;
            }
            int removed = Math.min(remaining, stack.func_190916_E());
            stack.func_190918_g(removed);
            remaining -= removed;
        }
        return remaining;
    }

    /**
     * Copies every stack, so shrinking stacks in the result leaves the source list's stacks
     * unchanged.
     */
    private static List<ItemStack> snapshot(List<ItemStack> source) {
        List<ItemStack> result = new ArrayList<ItemStack>(source.size());
        for (ItemStack stack : source) {
            result.add(stack.func_77946_l());
        }
        return result;
    }

    /**
     * Compares slot by slot with ItemStack's stack equality; a different slot count counts as a
     * mismatch.
     */
    private static boolean snapshotMatches(List<ItemStack> expected, List<ItemStack> actual) {
        if (expected.size() != actual.size()) {
            return false;
        }
        for (int slot = 0; slot < expected.size(); slot++) {
            if (!ItemStack.func_77989_b(expected.get(slot), actual.get(slot))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Writes a copy of the after stack only into slots whose before and after stacks differ,
     * leaving untouched slots' live stacks in place and keeping the plan's own stacks out of the
     * inventory.
     */
    private static void replaceChanged(NonNullList<ItemStack> target, List<ItemStack> before, List<ItemStack> after) {
        for (int slot = 0; slot < target.size(); slot++) {
            if (!ItemStack.func_77989_b(before.get(slot), after.get(slot))) {
                target.set(slot, after.get(slot).func_77946_l());
            }
        }
    }

    /**
     * Outcome codes for planning and applying; NONE marks a usable plan, and getCode gives the
     * lowercase string form.
     */
    public enum Failure {
        NONE("none"),
        INVALID_PLAYER("invalid_player"),
        INVALID_INVENTORY("invalid_inventory"),
        UNKNOWN_MOVE("unknown_move"),
        NOT_LEARNED("not_learned"),
        INVALID_UPGRADE_DATA("invalid_upgrade_data"),
        STALE_TIER("stale_tier"),
        MAXIMUM_TIER("maximum_tier"),
        INVALID_REQUIREMENTS("invalid_requirements"),
        INSUFFICIENT_MATERIALS("insufficient_materials"),
        STALE_INVENTORY("stale_inventory"),
        STALE_UPGRADE_DATA("stale_upgrade_data"),
        WRONG_PLAYER("wrong_player"),
        WRONG_INVENTORY("wrong_inventory"),
        COMMIT_FAILED("commit_failed"),
        ALREADY_APPLIED("already_applied");

        private final String code;

        Failure(String code) {
            this.code = code;
        }

        public String getCode() {
            return this.code;
        }
    }

    /**
     * Snapshots of the inventory before and after the material debit plus the
     * planned upgrade data; it can be applied at most once and only while the
     * live inventory and upgrade data still match the snapshots.
     */
    public static final class Plan {
        private final ServerPlayerEntity plannedPlayer;
        private final PlayerInventory inventory;
        private final CompoundNBT buildData;
        private final KekkeiJutsuUpgradeData.State beforeState;
        private final String requirementId;
        private final int expectedTier;
        private final int targetTier;
        private final KekkeiJutsuUpgradeCatalog.UpgradeQuote quote;
        private final List<ItemStack> beforeMain;
        private final List<ItemStack> beforeOffhand;
        private final List<ItemStack> afterMain;
        private final List<ItemStack> afterOffhand;
        private final CompoundNBT afterRoot;
        /**
         * Starts as the planning result and is overwritten by fail when an apply attempt is
         * rejected.
         */
        private Failure failure;
        /**
         * Set at the start of the first apply call, whether it succeeds or not, which makes every
         * later call fail with ALREADY_APPLIED.
         */
        private boolean attempted;

        private Plan(@Nullable ServerPlayerEntity plannedPlayer, @Nullable PlayerInventory inventory,
                @Nullable CompoundNBT buildData, @Nullable KekkeiJutsuUpgradeData.State beforeState,
                String requirementId, int expectedTier, int targetTier,
                @Nullable KekkeiJutsuUpgradeCatalog.UpgradeQuote quote,
                List<ItemStack> beforeMain, List<ItemStack> beforeOffhand,
                List<ItemStack> afterMain, List<ItemStack> afterOffhand,
                @Nullable CompoundNBT afterRoot, Failure failure) {
            this.plannedPlayer = plannedPlayer;
            this.inventory = inventory;
            this.buildData = buildData;
            this.beforeState = beforeState;
            this.requirementId = requirementId == null ? "" : requirementId;
            this.expectedTier = expectedTier;
            this.targetTier = targetTier;
            this.quote = quote;
            // The lists are copied again and made unmodifiable, so later changes to the lists
            // passed in cannot alter the snapshots.
            this.beforeMain = immutableSnapshot(beforeMain);
            this.beforeOffhand = immutableSnapshot(beforeOffhand);
            this.afterMain = immutableSnapshot(afterMain);
            this.afterOffhand = immutableSnapshot(afterOffhand);
            // The planned root is copied too, and a null one becomes an empty compound.
            this.afterRoot = afterRoot == null ? new CompoundNBT() : afterRoot.func_74737_b();
            this.failure = failure;
        }

        /**
         * Rejected plans carry no player, inventory or data, tiers of -1 and empty snapshots, and
         * apply returns false for them before any live data is checked.
         */
        private static Plan invalid(Failure failure) {
            return new Plan(null, null, null, null,
                    "", -1, -1, null, Collections.<ItemStack>emptyList(),
                    Collections.<ItemStack>emptyList(), Collections.<ItemStack>emptyList(),
                    Collections.<ItemStack>emptyList(), new CompoundNBT(), failure);
        }

        private static Plan valid(ServerPlayerEntity player, PlayerInventory inventory,
                CompoundNBT buildData, KekkeiJutsuUpgradeData.State beforeState,
                String requirementId, int expectedTier, int targetTier,
                KekkeiJutsuUpgradeCatalog.UpgradeQuote quote, List<ItemStack> beforeMain,
                List<ItemStack> beforeOffhand, List<ItemStack> afterMain,
                List<ItemStack> afterOffhand, CompoundNBT afterRoot) {
            return new Plan(player, inventory, buildData, beforeState, requirementId, expectedTier, targetTier,
                    quote, beforeMain, beforeOffhand, afterMain,
                    afterOffhand, afterRoot, Failure.NONE);
        }

        /**
         * A plan stops being valid after any apply attempt, even a successful one.
         */
        public boolean isValid() { return this.failure == Failure.NONE && !this.attempted; }

        public Failure getFailure() { return this.failure; }

        public String getFailureCode() { return this.failure.getCode(); }

        public String getRequirementId() { return this.requirementId; }

        public int getExpectedTier() { return this.expectedTier; }

        public int getTargetTier() { return this.targetTier; }

        @Nullable public KekkeiJutsuUpgradeCatalog.UpgradeQuote getQuote() { return this.quote; }

        /**
         * attempted is set before any check, so a plan rejected here for the wrong player or a
         * lost learned flag cannot be retried.
         */
        public boolean apply(ServerPlayerEntity player) {
            if (this.attempted) {
                return fail(Failure.ALREADY_APPLIED);
            }
            this.attempted = true;
            if (this.failure != Failure.NONE) {
                return false;
            }
            // Identity comparison: the exact player object bound at planning must apply.
            if (player == null || player != this.plannedPlayer) {
                return fail(Failure.WRONG_PLAYER);
            }
            if (!KekkeiJutsuUpgradeService.isLearnedEligible(player, this.requirementId)) {
                return fail(Failure.NOT_LEARNED);
            }
            CompoundNBT liveBuildData;
            try {
                liveBuildData = ShinobiBuildSystem.getData(player);
            } catch (RuntimeException malformedBuild) {
                return fail(Failure.INVALID_UPGRADE_DATA);
            }
            // The learned flag is passed as true because isLearnedEligible already succeeded
            // above.
            return applyValidated(player.field_71071_by, liveBuildData, true);
        }

        /**
         * Package-private entry that skips the player lookups; the caller supplies the learned
         * result, and false fails with NOT_LEARNED.
         */
        boolean apply(PlayerInventory liveInventory, CompoundNBT liveBuildData, boolean strongLearnedCheck) {
            if (this.attempted) {
                return fail(Failure.ALREADY_APPLIED);
            }
            this.attempted = true;
            if (this.failure != Failure.NONE) {
                return false;
            }
            return applyValidated(liveInventory, liveBuildData, strongLearnedCheck);
        }

        private boolean applyValidated(PlayerInventory liveInventory, CompoundNBT liveBuildData, boolean strongLearnedCheck) {
            if (!strongLearnedCheck) {
                return fail(Failure.NOT_LEARNED);
            }
            // The inventory and the build compound must be the very objects captured at planning;
            // equal copies are rejected.
            if (liveInventory == null || liveInventory != this.inventory) {
                return fail(Failure.WRONG_INVENTORY);
            }
            // The stored root must also still match the state read at planning, or the data counts
            // as stale.
            if (liveBuildData == null || liveBuildData != this.buildData
                    || !KekkeiJutsuUpgradeData.storedRootMatches(liveBuildData, this.beforeState)) {
                return fail(Failure.STALE_UPGRADE_DATA);
            }
            // The tier is read again even though the stored root matched, so an unreadable state
            // or a moved tier is still caught.
            KekkeiJutsuUpgradeData.State liveState = KekkeiJutsuUpgradeData.readBuildData(liveBuildData);
            if (!liveState.isValid()) {
                return fail(Failure.INVALID_UPGRADE_DATA);
            }
            if (liveState.getTier(this.requirementId) != this.expectedTier) {
                return fail(Failure.STALE_TIER);
            }
            // Any slot change since planning, such as a stack added, moved or partly used, aborts
            // with STALE_INVENTORY before anything is written.
            if (!snapshotMatches(this.beforeMain, liveInventory.field_70462_a)
                    || !snapshotMatches(this.beforeOffhand, liveInventory.field_184439_c)) {
                return fail(Failure.STALE_INVENTORY);
            }
            // Build data is written first, then the changed main and offhand slots, then the
            // inventory is marked dirty; a RuntimeException in any of these steps triggers
            // rollback.
            try {
                KekkeiJutsuUpgradeData.commitPlannedRoot(liveBuildData, this.afterRoot);
                replaceChanged(liveInventory.field_70462_a, this.beforeMain, this.afterMain);
                replaceChanged(liveInventory.field_184439_c, this.beforeOffhand, this.afterOffhand);
                liveInventory.func_70296_d();
            } catch (RuntimeException commitFailure) {
                // Rollback rewrites every slot from the before snapshots and restores the stored
                // root; if rollback itself throws, the commit exception is rethrown with the
                // rollback error suppressed and the failure field is left unchanged.
                try {
                    restore(liveInventory.field_70462_a, this.beforeMain);
                    restore(liveInventory.field_184439_c, this.beforeOffhand);
                    KekkeiJutsuUpgradeData.restoreStoredRoot(liveBuildData, this.beforeState);
                } catch (RuntimeException rollbackFailure) {
                    commitFailure.addSuppressed(rollbackFailure);
                    throw commitFailure;
                }
                // A clean rollback reports COMMIT_FAILED instead of throwing.
                return fail(Failure.COMMIT_FAILED);
            }
            return true;
        }

        /**
         * Records the reason for getFailure and always returns false, so callers can return its
         * result directly.
         */
        private boolean fail(Failure failure) {
            this.failure = failure;
            return false;
        }

        private static List<ItemStack> immutableSnapshot(List<ItemStack> source) {
            return Collections.unmodifiableList(snapshot(source));
        }

        /**
         * Throws if the slot count differs, since copying by index would then put stacks in the
         * wrong slots.
         */
        private static void restore(NonNullList<ItemStack> target, List<ItemStack> source) {
            if (target.size() != source.size()) {
                throw new IllegalStateException("KG Forge inventory changed size during rollback.");
            }
            for (int slot = 0; slot < target.size(); slot++) {
                target.set(slot, source.get(slot).func_77946_l());
            }
        }
    }
}
