/*
 * Splits an item count across inventory slots. The planner first fills slots that can merge with
 * existing stacks, in list order, and then fills empty slots, also in list order. A plan is valid
 * only if the whole count fits, so callers can check before changing any inventory.
 */
package net.mcreator.iceeramen.systems.market;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class BuilderMarketSlotPlanner {

	private BuilderMarketSlotPlanner() {
	}

	/**
	 * Example: 40 items with [merge slot 3 holding 10, empty slot 5 holding 64, merge slot 7
	 * holding 16] gives (3,10), (7,16), (5,14). If the count exceeds the total capacity, or is
	 * zero or less, the result is an invalid plan with no additions, and any partial additions are
	 * discarded.
	 */
	static Plan plan(int totalCount, List<Capacity> capacities) {
		if (totalCount <= 0 || capacities == null) {
			return Plan.invalid();
		}
		int remaining = totalCount;
		List<Addition> additions = new ArrayList<>();
		remaining = planKind(remaining, capacities, Kind.MERGE, additions);
		remaining = planKind(remaining, capacities, Kind.EMPTY, additions);
		return remaining == 0 ? Plan.valid(additions) : Plan.invalid();
	}

	/**
	 * Sums the positive capacities and skips null entries. If the sum would exceed Long.MAX_VALUE,
	 * it returns Long.MAX_VALUE instead of wrapping.
	 */
	static long totalCapacity(List<Capacity> capacities) {
		if (capacities == null) {
			return 0L;
		}
		long total = 0L;
		for (Capacity capacity : capacities) {
			if (capacity == null || capacity.available <= 0) {
				continue;
			}
			if (Long.MAX_VALUE - total < capacity.available) {
				return Long.MAX_VALUE;
			}
			total += capacity.available;
		}
		return total;
	}

	/**
	 * Returns the count still unplaced after visiting only the capacities of the target kind, and
	 * appends one addition for each slot used.
	 */
	private static int planKind(int remaining, List<Capacity> capacities, Kind targetKind, List<Addition> additions) {
		for (Capacity capacity : capacities) {
			if (remaining <= 0) {
				break;
			}
			if (capacity == null || capacity.kind != targetKind || capacity.available <= 0) {
				continue;
			}
			int addition = Math.min(remaining, capacity.available);
			additions.add(new Addition(capacity.slot, addition));
			remaining -= addition;
		}
		return remaining;
	}

	final static class Capacity {
		private final int slot;
		private final Kind kind;
		private final int available;

		private Capacity(int slot, Kind kind, int available) {
			this.slot = slot;
			this.kind = kind;
			// Negative capacity is clamped to zero, so the planner skips that entry.
			this.available = Math.max(0, available);
		}

		static Capacity merge(int slot, int available) {
			return new Capacity(slot, Kind.MERGE, available);
		}

		static Capacity empty(int slot, int availableCapacity) {
			return new Capacity(slot, Kind.EMPTY, availableCapacity);
		}
	}

	final static class Addition {
		private final int slot;
		private final int count;

		private Addition(int slot, int count) {
			this.slot = slot;
			this.count = count;
		}

		int getSlot() {
			return slot;
		}

		int getCount() {
			return count;
		}
	}

	final static class Plan {
		private final boolean valid;
		private final List<Addition> additions;

		private Plan(boolean valid, List<Addition> additions) {
			this.valid = valid;
			// Copied into an unmodifiable list, so later changes to the working list or by callers
			// cannot alter the plan.
			this.additions = Collections.unmodifiableList(new ArrayList<>(additions));
		}

		private static Plan invalid() {
			return new Plan(false, Collections.emptyList());
		}

		private static Plan valid(List<Addition> additions) {
			return new Plan(true, additions);
		}

		boolean isValid() {
			return valid;
		}

		List<Addition> getAdditions() {
			return additions;
		}
	}

	private enum Kind {
		MERGE,
		EMPTY
	}
}
