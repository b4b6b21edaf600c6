package net.mcreator.iceeramen.systems.jutsu;

/**
 * Tracks the contact passes claimed by one Wood Dragon launch. After a claim,
 * contact must be re-armed by target separation before a later pass can be
 * claimed.
 */
final class WoodDragonPassGate {

	private final int maximumPasses;
	private final int minimumIntervalTicks;

	private int claimedPasses;
	/**
	 * Sentinel value, never read while claimedPasses is 0 because both readers check that first.
	 */
	private int lastClaimTick = Integer.MIN_VALUE;
	private boolean contactArmed = true;
	private boolean blockPhasing;

	WoodDragonPassGate(int maximumPasses, int minimumIntervalTicks) {
		if (maximumPasses <= 0 || minimumIntervalTicks < 0) {
			throw new IllegalArgumentException("Wood Dragon pass-gate bounds are invalid.");
		}
		this.maximumPasses = maximumPasses;
		this.minimumIntervalTicks = minimumIntervalTicks;
	}

	boolean tryClaim(int currentTick) {
		return tryClaim(currentTick, false);
	}

	boolean tryClaim(int currentTick, boolean damageAccepted) {
		if (!canClaim(currentTick)) {
			return false;
		}

		claimedPasses++;
		lastClaimTick = currentTick;
		// One unbroken contact yields at most one pass; only observeTargetSeparation re-arms it.
		contactArmed = false;
		// OR keeps phasing on for the rest of the launch once any accepted claim set it.
		blockPhasing |= damageAccepted;
		return true;
	}

	boolean phasesThroughBlocks() {
		return blockPhasing;
	}

	boolean canClaim(int currentTick) {
		if (currentTick < 0 || !contactArmed || claimedPasses >= maximumPasses) {
			return false;
		}
		// Long subtraction keeps widely separated ticks from overflowing. With an interval of 10
		// and a claim at tick 100, tick 110 is the first claimable one.
		return claimedPasses == 0 || (long) currentTick - lastClaimTick >= (long) minimumIntervalTicks;
	}

	void rejectContact() {
		// After the last pass is claimed, the armed flag stays frozen.
		if (claimedPasses < maximumPasses) {
			contactArmed = false;
		}
	}

	void observeTargetSeparation(boolean clearlySeparated) {
		if (clearlySeparated && claimedPasses < maximumPasses) {
			contactArmed = true;
		}
	}

	int getClaimedPasses() {
		return claimedPasses;
	}

	boolean isContactArmed() {
		return contactArmed;
	}

	int getEarliestNextClaimTick() {
		if (claimedPasses == 0) {
			return 0;
		}
		if (claimedPasses >= maximumPasses) {
			return Integer.MAX_VALUE;
		}
		long earliest = (long) lastClaimTick + (long) minimumIntervalTicks;
		return earliest >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) earliest;
	}

	boolean isComplete() {
		return claimedPasses >= maximumPasses;
	}

	/**
	 * Invalid bounds or a negative age count as expired. Once a target is locked,
	 * the age is measured from the lock tick against the targeted bound.
	 */
	static boolean hasFlightLifetimeExpired(int entityAge, int targetLockTick, int maximumUnlockedAge,
			int maximumTargetedAge) {
		if (entityAge < 0 || maximumUnlockedAge <= 0 || maximumTargetedAge <= 0) {
			return true;
		}
		if (targetLockTick < 0) {
			return entityAge >= maximumUnlockedAge;
		}
		// A lock tick later than the current age gives a negative difference, which never counts
		// as expired.
		return (long) entityAge - (long) targetLockTick >= (long) maximumTargetedAge;
	}

	/**
	 * A launch that has claimed no pass expires once it travels past
	 * maximumDistance or outlives maximumWorldTicks. Invalid input, including a
	 * negative elapsed time, counts as expired.
	 */
	static boolean hasMissedFlightExpired(int claimedPasses, double launchDistanceSquared,
			long elapsedWorldTicks, double maximumDistance, long maximumWorldTicks) {
		if (claimedPasses > 0) {
			return false;
		}
		if (claimedPasses < 0 || !Double.isFinite(launchDistanceSquared) || launchDistanceSquared < 0.0
				|| !Double.isFinite(maximumDistance) || maximumDistance <= 0.0 || elapsedWorldTicks < 0L
				|| maximumWorldTicks <= 0L) {
			return true;
		}
		// Comparing squared values avoids a square root; a maximumDistance of 16 is checked
		// against 256.
		return launchDistanceSquared >= maximumDistance * maximumDistance
				|| elapsedWorldTicks >= maximumWorldTicks;
	}

}
