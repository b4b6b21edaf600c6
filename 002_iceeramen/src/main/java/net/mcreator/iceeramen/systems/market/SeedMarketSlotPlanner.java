/*
 * Plans how to place a requested item count across inventory slots without touching the inventory.
 * All MERGE capacities are filled first, then EMPTY ones, each in list order. A plan is valid only
 * when the whole count fits; otherwise it is invalid with no additions, so a caller can apply all
 * or nothing. totalCapacity sums the free space, stopping at Long.MAX_VALUE rather than
 * overflowing.
 */
package net.mcreator.iceeramen.systems.market;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class SeedMarketSlotPlanner {

	private SeedMarketSlotPlanner() {
	}

	/**
	 * Example: for a request of 20 with merge(3, 5), empty(0, 64) and merge(7, 10), the MERGE pass
	 * adds 5 to slot 3 and 10 to slot 7. The EMPTY pass then adds the remaining 5 to slot 0. A
	 * count of zero or less, or a null list, is invalid.
	 */
	static Plan plan(int requestedCount, List<Capacity> capacities) {
		if (requestedCount <= 0 || capacities == null)
			return Plan.invalid();
		int remaining = requestedCount;
		List<Addition> additions = new ArrayList<>();
		remaining = planKind(remaining, capacities, Kind.MERGE, additions);
		remaining = planKind(remaining, capacities, Kind.EMPTY, additions);
		return remaining == 0 ? Plan.valid(additions) : Plan.invalid();
	}

	static long totalCapacity(List<Capacity> capacities) {
		if (capacities == null)
			return 0L;
		long total = 0L;
		for (Capacity capacity : capacities) {
			if (capacity == null || capacity.available <= 0)
				continue;
			// If adding this entry would exceed Long.MAX_VALUE, the method returns that maximum
			// instead of wrapping negative.
			if (Long.MAX_VALUE - total < capacity.available)
				return Long.MAX_VALUE;
			total += capacity.available;
		}
		return total;
	}

	private static int planKind(int remaining, List<Capacity> capacities, Kind kind, List<Addition> additions) {
		for (Capacity capacity : capacities) {
			if (remaining <= 0)
				break;
			if (capacity == null || capacity.kind != kind || capacity.available <= 0)
				continue;
			int add = Math.min(remaining, capacity.available);
			additions.add(new Addition(capacity.slot, add));
			remaining -= add;
		}
		return remaining;
	}

	static final class Capacity {
		private final int slot;
		private final Kind kind;
		private final int available;

		private Capacity(int slot, Kind kind, int available) {
			this.slot = slot;
			this.kind = kind;
			// Negative capacity is clamped to zero, so both the planning passes and totalCapacity
			// skip that slot.
			this.available = Math.max(0, available);
		}

		static Capacity merge(int slot, int available) {
			return new Capacity(slot, Kind.MERGE, available);
		}

		static Capacity empty(int slot, int available) {
			return new Capacity(slot, Kind.EMPTY, available);
		}
	}

	static final class Addition {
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

	static final class Plan {
		private final boolean valid;
		private final List<Addition> additions;

		private Plan(boolean valid, List<Addition> additions) {
			this.valid = valid;
			// The plan holds its own unmodifiable copy, so later changes to the list passed in do
			// not alter it.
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
		MERGE, EMPTY
	}
}
