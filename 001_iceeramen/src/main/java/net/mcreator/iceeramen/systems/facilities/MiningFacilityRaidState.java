/*
 * Holds one mining facility's raid state: its phase, capture lock, capturing village, capture
 * progress out of 300 ticks, initiator, phase end tick, protection deadline, generation counters
 * and tick cursor. New idle states come from create, stored values come back through restore, and
 * copy goes through restore as well. Same-package code moves the raid forward through the
 * package-private setters. validate checks the per-phase field rules afterwards, and restore does
 * not call it on its own. resetActiveRaid returns the state to the IDLE shape but keeps
 * protection, generations and the tick cursor.
 */
package net.mcreator.iceeramen.systems.facilities;

import java.util.UUID;

/**
 * Mutable view of one facility's raid lifecycle. The raid generation counter
 * only ever increases.
 */
public final class MiningFacilityRaidState {
	/**
	 * Starts in IDLE, which together with the null, zero and -1 defaults below already meets
	 * validate's idle rules.
	 */
	private MiningFacilityRaidPhase phase = MiningFacilityRaidPhase.IDLE;
	private String lockedCaptureVillage;
	private String capturingVillage;
	private long captureProgressTicks;
	private UUID captureInitiator;
	/**
	 * -1 means no deadline: IDLE and CAPTURING require exactly -1, while VULNERABLE and RECOVERING
	 * require zero or more.
	 */
	private long phaseEndsAtGameTick = -1L;
	private long protectionUntilGameTick;
	private long raidGeneration;
	/**
	 * -1 means no generation has been resolved yet, and validate accepts values from -1 up to
	 * raidGeneration.
	 */
	private long lastResolvedRaidGeneration = -1L;
	private long lastProcessedGameTick;

	/**
	 * Rejecting a negative tick here also guards restore, which passes its lastProcessedGameTick
	 * through this constructor.
	 */
	private MiningFacilityRaidState(long initialGameTick) {
		if (initialGameTick < 0L)
			throw new IllegalArgumentException("Initial raid game tick cannot be negative.");
		this.lastProcessedGameTick = initialGameTick;
	}

	public static MiningFacilityRaidState create(long initialGameTick) {
		return new MiningFacilityRaidState(initialGameTick);
	}

	/**
	 * Assigns every field as given with no per-phase checks, so phase may even be null until
	 * validate is called. Only a negative lastProcessedGameTick fails here, with
	 * IllegalArgumentException.
	 */
	static MiningFacilityRaidState restore(MiningFacilityRaidPhase phase, String lockedCaptureVillage,
			String capturingVillage, long captureProgressTicks, UUID captureInitiator, long phaseEndsAtGameTick,
			long protectionUntilGameTick, long raidGeneration, long lastResolvedRaidGeneration,
			long lastProcessedGameTick) {
		MiningFacilityRaidState state = new MiningFacilityRaidState(lastProcessedGameTick);
		state.phase = phase;
		state.lockedCaptureVillage = lockedCaptureVillage;
		state.capturingVillage = capturingVillage;
		state.captureProgressTicks = captureProgressTicks;
		state.captureInitiator = captureInitiator;
		state.phaseEndsAtGameTick = phaseEndsAtGameTick;
		state.protectionUntilGameTick = protectionUntilGameTick;
		state.raidGeneration = raidGeneration;
		state.lastResolvedRaidGeneration = lastResolvedRaidGeneration;
		return state;
	}

	public MiningFacilityRaidPhase getPhase() {
		return phase;
	}

	public String getLockedCaptureVillage() {
		return lockedCaptureVillage;
	}

	public String getCapturingVillage() {
		return capturingVillage;
	}

	public long getCaptureProgressTicks() {
		return captureProgressTicks;
	}

	/**
	 * 150 progress ticks give 0.5; the min caps the result at 1.0 for any value above 300.
	 */
	public double getCaptureProgressFraction() {
		return Math.min(1.0D, captureProgressTicks / 300.0D);
	}

	public UUID getCaptureInitiator() {
		return captureInitiator;
	}

	public long getPhaseEndsAtGameTick() {
		return phaseEndsAtGameTick;
	}

	public long getProtectionUntilGameTick() {
		return protectionUntilGameTick;
	}

	public long getRaidGeneration() {
		return raidGeneration;
	}

	public long getLastResolvedRaidGeneration() {
		return lastResolvedRaidGeneration;
	}

	public long getLastProcessedGameTick() {
		return lastProcessedGameTick;
	}

	/**
	 * RECOVERING protects at every tick, and otherwise the deadline is exclusive. With
	 * protectionUntilGameTick 1000, tick 999 is protected and tick 1000 is not. The default of 0
	 * never protects outside recovery.
	 */
	public boolean isProtectedAt(long gameTick) {
		if (gameTick < 0L)
			throw new IllegalArgumentException("Facility protection game tick cannot be negative.");
		return phase == MiningFacilityRaidPhase.RECOVERING || gameTick < protectionUntilGameTick;
	}

	/**
	 * Every condition must hold, and the end tick is exclusive: with phaseEndsAtGameTick 500,
	 * damage is accepted at tick 499 and refused at 500. Only the village stored in
	 * capturingVillage qualifies.
	 */
	public boolean canAcceptDamageFrom(String villageId, long gameTick) {
		return villageId != null
				&& phase == MiningFacilityRaidPhase.VULNERABLE
				&& gameTick >= 0L
				&& gameTick < phaseEndsAtGameTick
				&& villageId.equals(capturingVillage);
	}

	/**
	 * Strings and UUID are immutable, so the copy shares no mutable data with this state.
	 */
	public MiningFacilityRaidState copy() {
		return restore(phase, lockedCaptureVillage, capturingVillage, captureProgressTicks, captureInitiator,
				phaseEndsAtGameTick, protectionUntilGameTick, raidGeneration, lastResolvedRaidGeneration,
				lastProcessedGameTick);
	}

	public void validate() {
		if (phase == null)
			throw new IllegalStateException("Facility raid phase is required.");
		requireVillageOrNull(lockedCaptureVillage, "capture lock");
		requireVillageOrNull(capturingVillage, "capturing village");
		// The 0 to 300 range matches the 300-tick divisor in getCaptureProgressFraction.
		if (captureProgressTicks < 0L || captureProgressTicks > 300L)
			throw new IllegalStateException("Facility capture progress is outside its configured duration.");
		if (protectionUntilGameTick < 0L || raidGeneration < 0L
				|| lastResolvedRaidGeneration < -1L || lastResolvedRaidGeneration > raidGeneration
				|| lastProcessedGameTick < 0L)
			throw new IllegalStateException("Facility raid cursors and generations are invalid.");

		switch (phase) {
			case IDLE -> {
				if (lockedCaptureVillage != null || capturingVillage != null || captureProgressTicks != 0L
						|| captureInitiator != null || phaseEndsAtGameTick != -1L)
					throw new IllegalStateException("Idle facility raid state retains active capture data.");
			}
			// While capturing, the village sits in the lock, progress lies strictly between 0 and
			// 300, and capturingVillage stays null.
			case CAPTURING -> {
				if (lockedCaptureVillage == null || capturingVillage != null || captureProgressTicks <= 0L
						|| captureProgressTicks >= 300L
						|| captureInitiator == null || phaseEndsAtGameTick != -1L)
					throw new IllegalStateException("Capturing facility raid state is incomplete.");
			}
			// Once capture is complete the village moves from the lock into capturingVillage, and
			// progress must equal 300 exactly.
			case VULNERABLE, RECOVERING -> {
				if (lockedCaptureVillage != null || capturingVillage == null
						|| captureProgressTicks != 300L
						|| captureInitiator == null || phaseEndsAtGameTick < 0L)
					throw new IllegalStateException("Active facility raid phase is incomplete.");
			}
			default -> throw new IllegalStateException("Unsupported facility raid phase: " + phase + ".");
		}
	}

	void setPhase(MiningFacilityRaidPhase phase) { this.phase = phase; }
	void setLockedCaptureVillage(String value) { this.lockedCaptureVillage = value; }
	void setCapturingVillage(String value) { this.capturingVillage = value; }
	void setCaptureProgressTicks(long value) { this.captureProgressTicks = value; }
	void setCaptureInitiator(UUID value) { this.captureInitiator = value; }
	void setPhaseEndsAtGameTick(long value) { this.phaseEndsAtGameTick = value; }
	void setProtectionUntilGameTick(long value) { this.protectionUntilGameTick = value; }
	/**
	 * addExact throws ArithmeticException at Long.MAX_VALUE instead of wrapping to a negative
	 * value, which validate would reject.
	 */
	void incrementRaidGeneration() { this.raidGeneration = Math.addExact(this.raidGeneration, 1L); }
	void setLastResolvedRaidGeneration(long value) { this.lastResolvedRaidGeneration = value; }
	void setLastProcessedGameTick(long value) { this.lastProcessedGameTick = value; }

	/**
	 * Produces exactly the IDLE shape that validate requires. protectionUntilGameTick, both
	 * generations and lastProcessedGameTick are left untouched.
	 */
	void resetActiveRaid() {
		this.phase = MiningFacilityRaidPhase.IDLE;
		this.lockedCaptureVillage = null;
		this.capturingVillage = null;
		this.captureProgressTicks = 0L;
		this.captureInitiator = null;
		this.phaseEndsAtGameTick = -1L;
	}

	/**
	 * Null passes. Otherwise the id must be 1 to 64 characters with no surrounding whitespace, so
	 * " v1" fails because trim changes it.
	 */
	private static void requireVillageOrNull(String value, String field) {
		if (value != null && (value.isEmpty() || value.length() > 64 || !value.equals(value.trim())))
			throw new IllegalStateException("Facility " + field + " id is invalid.");
	}
}
