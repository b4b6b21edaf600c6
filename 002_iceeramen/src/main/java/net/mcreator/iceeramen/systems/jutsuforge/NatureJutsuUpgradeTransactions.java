/*
 * Plans and applies a Jutsu Forge upgrade that spends materials from a player's inventory and
 * raises one move's nature tier by one step. The public planUpgrade resolves the player's learned
 * state and build data, then the private overload checks the tier and quote, copies the main and
 * offhand lists and debits only the copy. The resulting Plan keeps the live inventory and
 * build-data objects so that apply can compare against them by identity, and keeps the stack
 * copies so it can compare slot by slot. Apart from a rollback that itself throws, every outcome
 * is a Failure value, not an exception.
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

/**
 * Jutsu Forge upgrade transactions.
 *
 * <p>Planning snapshots the main and offhand inventory, debits the quoted
 * materials from a copy and prepares the advanced nature-tier root. Applying a
 * plan checks that the inventory and build data are still the planned ones and
 * unchanged, then commits the tier root and the changed stacks, rolling both
 * back if the commit throws. A plan can be applied only once.</p>
 */
public final class NatureJutsuUpgradeTransactions {
	/**
	 * Static-only holder; never instantiated.
	 */
	private NatureJutsuUpgradeTransactions() {
	}

	/** Sums one material across main and offhand stacks. */
	public static long count(ServerPlayerEntity player, NatureJutsuUpgradeCatalog.MaterialCost cost) {
		// A null player yields 0 instead of throwing, so callers can show counts without checking
		// first.
		return player == null ? 0L : count(player.field_71071_by, cost);
	}

	/** Sums one material across main and offhand stacks, saturating at Long.MAX_VALUE. */
	public static long count(PlayerInventory inventory, NatureJutsuUpgradeCatalog.MaterialCost cost) {
		if (inventory == null || cost == null) {
			return 0L;
		}
		long total = count(inventory.field_70462_a, cost, 0L);
		// The main-list total becomes the starting value of the offhand pass, so the overflow
		// check covers the combined sum.
		return count(inventory.field_184439_c, cost, total);
	}

	/**
	 * Creates a single-use plan. The expectedCurrentTier must match the stored
	 * tier, otherwise the plan is stale; learned eligibility is checked here and
	 * again when the plan is applied.
	 */
	public static Plan planUpgrade(ServerPlayerEntity player,
			String requirementId,
			@Nullable NatureJutsuUpgradeTier expectedCurrentTier) {
		if (player == null) {
			return Plan.invalid(Failure.INVALID_PLAYER);
		}
		if (!NatureJutsuUpgradeCatalog.isEligible(requirementId)) {
			return Plan.invalid(Failure.UNKNOWN_MOVE);
		}
		// Learned state is resolved here against the live player and passed down as a plain flag;
		// a false value becomes NOT_LEARNED in the private overload.
		boolean learned = NatureJutsuUpgradeService.isLearnedEligible(player, requirementId);
		CompoundNBT buildData;
		try {
			// Malformed build data throws from the build system; it is turned into
			// INVALID_UPGRADE_DATA and no plan is made.
			buildData = ShinobiBuildSystem.getData(player);
		} catch (RuntimeException malformedBuild) {
			return Plan.invalid(Failure.INVALID_UPGRADE_DATA);
		}
		return planUpgrade(player.field_71071_by, buildData, requirementId, expectedCurrentTier, learned, player);
	}

	/** Package-level overload taking an explicit build-data root and learned state. */
	static Plan planUpgrade(PlayerInventory inventory,
			CompoundNBT buildData,
			String requirementId,
			@Nullable NatureJutsuUpgradeTier expectedCurrentTier,
			boolean learned) {
		// With a null planned player, a plan from this overload can only be applied through the
		// package apply, because apply(ServerPlayerEntity) rejects any player that is not the
		// planned one.
		return planUpgrade(inventory, buildData, requirementId, expectedCurrentTier, learned, null);
	}

	private static Plan planUpgrade(PlayerInventory inventory,
			CompoundNBT buildData,
			String requirementId,
			@Nullable NatureJutsuUpgradeTier expectedCurrentTier,
			boolean learned,
			@Nullable ServerPlayerEntity plannedPlayer) {
		if (inventory == null) {
			return Plan.invalid(Failure.INVALID_INVENTORY);
		}
		NatureJutsuUpgradeDefinition definition = NatureJutsuUpgradeCatalog.get(requirementId);
		if (definition == null) {
			return Plan.invalid(Failure.UNKNOWN_MOVE);
		}
		if (!learned) {
			return Plan.invalid(Failure.NOT_LEARNED);
		}
		NatureJutsuUpgradeData.State state = NatureJutsuUpgradeData.readBuildData(buildData);
		if (!state.isValid()) {
			return Plan.invalid(Failure.INVALID_UPGRADE_DATA);
		}
		// A null expected tier counts as stale. Example: the caller expects TIER_I but TIER_II is
		// stored, so STALE_TIER is returned.
		if (expectedCurrentTier == null || state.getTier(requirementId) != expectedCurrentTier) {
			return Plan.invalid(Failure.STALE_TIER);
		}
		// Only TIER_V has no next tier.
		if (!expectedCurrentTier.hasNextTier()) {
			return Plan.invalid(Failure.MAXIMUM_TIER);
		}

		// Example: an expected TIER_II gives a TIER_III target, and the quote is priced for
		// TIER_III.
		NatureJutsuUpgradeTier target = expectedCurrentTier.nextTier();
		NatureJutsuUpgradeCatalog.UpgradeQuote quote = NatureJutsuUpgradeCatalog.quote(definition, target);
		if (!validQuote(quote)) {
			return Plan.invalid(Failure.INVALID_REQUIREMENTS);
		}

		// Two copies are taken: the before lists are compared against the live inventory at apply
		// time, and the after lists take the debit. The live inventory is not touched while
		// planning.
		List<ItemStack> beforeMain = snapshot(inventory.field_70462_a);
		List<ItemStack> beforeOffhand = snapshot(inventory.field_184439_c);
		List<ItemStack> afterMain = snapshot(beforeMain);
		List<ItemStack> afterOffhand = snapshot(beforeOffhand);
		// A failed debit may leave the after copies partly reduced; this does not matter because
		// the plan is discarded.
		if (!debit(afterMain, afterOffhand, quote.getCosts())) {
			return Plan.invalid(Failure.INSUFFICIENT_MATERIALS);
		}
		// A null root from planAdvance is also reported as a stale tier.
		CompoundNBT afterUpgradeRoot = NatureJutsuUpgradeData.planAdvance(state, requirementId, expectedCurrentTier);
		if (afterUpgradeRoot == null) {
			return Plan.invalid(Failure.STALE_TIER);
		}
		return Plan.valid(plannedPlayer, inventory, buildData, state, requirementId, expectedCurrentTier,
				target, quote, beforeMain, beforeOffhand, afterMain, afterOffhand,
				afterUpgradeRoot);
	}

	/** A quote needs one to eight costs with positive counts and distinct items. */
	private static boolean validQuote(NatureJutsuUpgradeCatalog.UpgradeQuote quote) {
		// A quote needs at least one cost and at most eight.
		if (quote == null || quote.getCosts().isEmpty() || quote.getCosts().size() > 8) {
			return false;
		}
		for (int i = 0; i < quote.getCosts().size(); i++) {
			NatureJutsuUpgradeCatalog.MaterialCost cost = quote.getCosts().get(i);
			if (cost == null || cost.getCount() <= 0) {
				return false;
			}
			// Pairwise check, so the same item id may appear only once in a quote.
			for (int j = i + 1; j < quote.getCosts().size(); j++) {
				if (cost.getItemId().equals(quote.getCosts().get(j).getItemId())) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Counts add up from the given initial value; a wrap past Long.MAX_VALUE shows up as a
	 * negative total.
	 */
	private static long count(List<ItemStack> stacks, NatureJutsuUpgradeCatalog.MaterialCost cost, long initial) {
		long total = initial;
		for (ItemStack stack : stacks) {
			if (!cost.matches(stack)) {
				continue;
			}
			total += stack.func_190916_E();
			if (total < 0L) {
				// A corrupt/extreme inventory saturates instead of overflowing.
				return Long.MAX_VALUE;
			}
		}
		return total;
	}

	private static boolean debit(List<ItemStack> main,
			List<ItemStack> offhand,
			List<NatureJutsuUpgradeCatalog.MaterialCost> costs) {
		// Each cost is taken from main first, and the offhand covers only what is left. Example: a
		// cost of 10 with 6 in main leaves 4 for the offhand; if the offhand holds 3, remaining is
		// 1 and the debit fails.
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
	 * Returns what could not be removed; a starting remaining of 0 leaves every stack untouched.
	 */
	private static int debitFrom(List<ItemStack> stacks, NatureJutsuUpgradeCatalog.MaterialCost cost, int remaining) {
		for (ItemStack stack : stacks) {
			if (remaining <= 0) {
				break;
			}
			if (!cost.matches(stack)) {
				continue;
			}
			// Takes no more than is still needed: a stack of 64 with 5 remaining shrinks to 59.
			int removed = Math.min(remaining, stack.func_190916_E());
			stack.func_190918_g(removed);
			remaining -= removed;
		}
		return remaining;
	}

	/**
	 * Each stack is copied, so changing the result never changes the source stacks.
	 */
	private static List<ItemStack> snapshot(List<ItemStack> source) {
		List<ItemStack> result = new ArrayList<>(source.size());
		for (ItemStack stack : source) {
			result.add(stack.func_77946_l());
		}
		return result;
	}

	/**
	 * Slot-by-slot comparison; a size difference alone fails the match.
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
	 * Only slots whose planned stack differs from the before copy are written, each as a fresh
	 * copy. This relies on the sizes already being equal, which snapshotMatches checked earlier.
	 */
	private static void replaceChanged(NonNullList<ItemStack> target, List<ItemStack> before, List<ItemStack> after) {
		for (int slot = 0; slot < target.size(); slot++) {
			if (!ItemStack.func_77989_b(before.get(slot), after.get(slot))) {
				target.set(slot, after.get(slot).func_77946_l());
			}
		}
	}

	/**
	 * Each constant carries a lowercase string code for callers to report.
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
			return code;
		}
	}

	/** Single-use debit/advance transaction. */
	public static final class Plan {
		private final ServerPlayerEntity plannedPlayer;
		/**
		 * Kept for identity checks in applyValidated, not for equality checks.
		 */
		private final PlayerInventory inventory;
		private final CompoundNBT buildData;
		/**
		 * The build state read at planning time; commit and rollback compare against it and
		 * restore it.
		 */
		private final NatureJutsuUpgradeData.State beforeUpgradeState;
		private final String requirementId;
		private final NatureJutsuUpgradeTier expectedTier;
		private final NatureJutsuUpgradeTier targetTier;
		private final NatureJutsuUpgradeCatalog.UpgradeQuote quote;
		private final List<ItemStack> beforeMain;
		private final List<ItemStack> beforeOffhand;
		private final List<ItemStack> afterMain;
		private final List<ItemStack> afterOffhand;
		private final CompoundNBT afterUpgradeRoot;
		/**
		 * NONE for a valid plan until apply records a failure through fail.
		 */
		private Failure failure;
		/**
		 * Set by the first apply call, whatever its outcome.
		 */
		private boolean attempted;

		private Plan(ServerPlayerEntity plannedPlayer,
				PlayerInventory inventory,
				CompoundNBT buildData,
				NatureJutsuUpgradeData.State beforeUpgradeState,
				String requirementId,
				NatureJutsuUpgradeTier expectedTier,
				NatureJutsuUpgradeTier targetTier,
				NatureJutsuUpgradeCatalog.UpgradeQuote quote,
				List<ItemStack> beforeMain,
				List<ItemStack> beforeOffhand,
				List<ItemStack> afterMain,
				List<ItemStack> afterOffhand,
				CompoundNBT afterUpgradeRoot,
				Failure failure) {
			this.plannedPlayer = plannedPlayer;
			this.inventory = inventory;
			this.buildData = buildData;
			this.beforeUpgradeState = beforeUpgradeState;
			// A null id is stored as an empty string, so getRequirementId never returns null.
			this.requirementId = requirementId == null ? "" : requirementId;
			this.expectedTier = expectedTier;
			this.targetTier = targetTier;
			this.quote = quote;
			this.beforeMain = immutableSnapshot(beforeMain);
			this.beforeOffhand = immutableSnapshot(beforeOffhand);
			this.afterMain = immutableSnapshot(afterMain);
			this.afterOffhand = immutableSnapshot(afterOffhand);
			// Keep a private copy of the planned tier root.
			this.afterUpgradeRoot = afterUpgradeRoot == null ? new CompoundNBT() : afterUpgradeRoot.func_74737_b();
			this.failure = failure;
		}

		private static Plan invalid(Failure failure) {
			// An invalid plan has no references and empty snapshots; a null failure defaults to
			// INVALID_REQUIREMENTS.
			return new Plan(null, null, null, null, "", null, null, null, Collections.emptyList(), Collections.emptyList(),
					Collections.emptyList(), Collections.emptyList(), new CompoundNBT(),
					failure == null ? Failure.INVALID_REQUIREMENTS : failure);
		}

		private static Plan valid(ServerPlayerEntity plannedPlayer,
				PlayerInventory inventory,
				CompoundNBT buildData,
				NatureJutsuUpgradeData.State beforeUpgradeState,
				String requirementId,
				NatureJutsuUpgradeTier expectedTier,
				NatureJutsuUpgradeTier targetTier,
				NatureJutsuUpgradeCatalog.UpgradeQuote quote,
				List<ItemStack> beforeMain,
				List<ItemStack> beforeOffhand,
				List<ItemStack> afterMain,
				List<ItemStack> afterOffhand,
				CompoundNBT afterUpgradeRoot) {
			return new Plan(plannedPlayer, inventory, buildData, beforeUpgradeState, requirementId, expectedTier, targetTier,
					quote, beforeMain, beforeOffhand, afterMain, afterOffhand, afterUpgradeRoot, Failure.NONE);
		}

		/**
		 * False after any apply call, including one that succeeded.
		 */
		public boolean isValid() {
			return failure == Failure.NONE && !attempted;
		}

		public Failure getFailure() {
			return failure;
		}

		public String getFailureCode() {
			return failure.getCode();
		}

		public String getRequirementId() {
			return requirementId;
		}

		@Nullable
		public NatureJutsuUpgradeTier getExpectedTier() {
			return expectedTier;
		}

		@Nullable
		public NatureJutsuUpgradeTier getTargetTier() {
			return targetTier;
		}

		@Nullable
		public NatureJutsuUpgradeCatalog.UpgradeQuote getQuote() {
			return quote;
		}

		/** Applies the plan for the planned player; rechecks learned state and live build data. */
		public boolean apply(ServerPlayerEntity player) {
			// A second call replaces the recorded failure with ALREADY_APPLIED, even after a
			// successful first apply.
			if (attempted) {
				return fail(Failure.ALREADY_APPLIED);
			}
			// Set before any other check, so a failed attempt also uses up the plan.
			attempted = true;
			// An invalid plan returns false and keeps its original failure.
			if (failure != Failure.NONE) {
				return false;
			}
			// Reference comparison: the exact player object used for planning is required.
			if (player == null || player != plannedPlayer) {
				return fail(Failure.WRONG_PLAYER);
			}
			if (!NatureJutsuUpgradeService.isLearnedEligible(player, requirementId)) {
				return fail(Failure.NOT_LEARNED);
			}
			CompoundNBT liveBuildData;
			try {
				liveBuildData = ShinobiBuildSystem.getData(player);
			} catch (RuntimeException malformedBuild) {
				return fail(Failure.INVALID_UPGRADE_DATA);
			}
			// Eligibility was just checked against the live player, so the learned flag is true.
			return applyValidated(player.field_71071_by, liveBuildData, true);
		}

		/** Package-level variant with explicit inventory, build data and learned state. */
		boolean apply(PlayerInventory inventory, CompoundNBT buildData, boolean learned) {
			if (attempted) {
				return fail(Failure.ALREADY_APPLIED);
			}
			attempted = true;
			if (failure != Failure.NONE) {
				return false;
			}
			if (!learned) {
				return fail(Failure.NOT_LEARNED);
			}
			return applyValidated(inventory, buildData, true);
		}

		private boolean applyValidated(PlayerInventory liveInventory, CompoundNBT liveBuildData, boolean learned) {
			if (!learned) {
				return fail(Failure.NOT_LEARNED);
			}
			// A different inventory object with identical contents is still rejected.
			if (liveInventory == null || liveInventory != inventory) {
				return fail(Failure.WRONG_INVENTORY);
			}
			// The build data must be the same compound and its stored root must still match the
			// state read at planning.
			if (liveBuildData == null || liveBuildData != buildData
					|| !NatureJutsuUpgradeData.storedRootMatches(liveBuildData, beforeUpgradeState)) {
				return fail(Failure.STALE_UPGRADE_DATA);
			}
			NatureJutsuUpgradeData.State liveState = NatureJutsuUpgradeData.readBuildData(liveBuildData);
			if (!liveState.isValid()) {
				return fail(Failure.INVALID_UPGRADE_DATA);
			}
			if (liveState.getTier(requirementId) != expectedTier) {
				return fail(Failure.STALE_TIER);
			}
			// Any slot changed since planning, for example a moved or used stack, makes the plan
			// stale.
			if (!snapshotMatches(beforeMain, liveInventory.field_70462_a) || !snapshotMatches(beforeOffhand, liveInventory.field_184439_c)) {
				return fail(Failure.STALE_INVENTORY);
			}
			try {
				// Commit into the live build data itself, or roll back.
				NatureJutsuUpgradeData.commitPlannedRoot(liveBuildData, afterUpgradeRoot);
				replaceChanged(liveInventory.field_70462_a, beforeMain, afterMain);
				replaceChanged(liveInventory.field_184439_c, beforeOffhand, afterOffhand);
				liveInventory.func_70296_d();
			} catch (RuntimeException commitFailure) {
				try {
					// Rollback rewrites every slot from the before copies, not only the changed
					// ones, and then restores the stored root.
					restore(liveInventory.field_70462_a, beforeMain);
					restore(liveInventory.field_184439_c, beforeOffhand);
					NatureJutsuUpgradeData.restoreStoredRoot(liveBuildData, beforeUpgradeState);
				} catch (RuntimeException rollbackFailure) {
					// When rollback fails, the commit exception is rethrown with the rollback
					// error attached. The plan's failure stays NONE, but attempted is true, so
					// isValid is false.
					commitFailure.addSuppressed(rollbackFailure);
					throw commitFailure;
				}
				// Reached only if the rollback itself completed.
				return fail(Failure.COMMIT_FAILED);
			}
			return true;
		}

		/**
		 * Always returns false, so callers can return fail(...) directly.
		 */
		private boolean fail(Failure nextFailure) {
			failure = nextFailure;
			return false;
		}

		private static List<ItemStack> immutableSnapshot(List<ItemStack> source) {
			return Collections.unmodifiableList(NatureJutsuUpgradeTransactions.snapshot(source));
		}

		private static void restore(NonNullList<ItemStack> target, List<ItemStack> snapshot) {
			// A size change throws here, and the rollback handler in applyValidated catches it.
			if (target.size() != snapshot.size()) {
				throw new IllegalStateException("Jutsu Forge inventory changed size during rollback.");
			}
			for (int slot = 0; slot < target.size(); slot++) {
				target.set(slot, snapshot.get(slot).func_77946_l());
			}
		}
	}
}
