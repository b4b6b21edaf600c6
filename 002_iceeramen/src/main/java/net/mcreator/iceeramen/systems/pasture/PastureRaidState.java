/*
 * Holds a pasture's raid data: phase, village lock, capture progress, phase end tick, protection
 * window and raid generations, plus checks that these fit the current phase. Public code reads the
 * state and asks whether the pasture is protected or may be damaged by a village. Package code
 * changes it through unchecked setters and restore, so validate is what enforces the phase rules
 * after a change. Capture progress counts up to 300 ticks, the mark that separates CAPTURING from
 * VULNERABLE and RECOVERING.
 */
package net.mcreator.iceeramen.systems.pasture;

import java.util.UUID;

/** Raid phase, capture progress and timers of a pasture. */
public final class PastureRaidState {
	/**
	 * The defaults match the IDLE rules in validate: no villages, no progress, and
	 * phaseEndsAtGameTick at -1.
	 */
	private PastureRaidPhase phase = PastureRaidPhase.IDLE;
	private String lockedCaptureVillage;
	private String capturingVillage;
	private long captureProgressTicks;
	private long abandonedCaptureTicks;
	private UUID captureInitiator;
	private long phaseEndsAtGameTick = -1L;
	private long protectionUntilGameTick;
	private long raidGeneration;
	/**
	 * -1 means no raid generation has been resolved yet; validate keeps this between -1 and
	 * raidGeneration.
	 */
	private long lastResolvedRaidGeneration = -1L;
	private long lastProcessedGameTick;

	private PastureRaidState(long initialGameTick) {
		if (initialGameTick < 0L) {
			throw new IllegalArgumentException("Initial pasture raid tick cannot be negative.");
		}
		this.lastProcessedGameTick = initialGameTick;
	}

	public static PastureRaidState create(long initialGameTick) {
		return new PastureRaidState(initialGameTick);
	}

	/**
	 * Fields are set without checks, except that the constructor rejects a negative
	 * lastProcessedGameTick; call validate on the result.
	 */
	static PastureRaidState restore(PastureRaidPhase phase, String lockedCaptureVillage, String capturingVillage,
			long captureProgressTicks, long abandonedCaptureTicks, UUID captureInitiator,
			long phaseEndsAtGameTick, long protectionUntilGameTick, long raidGeneration,
			long lastResolvedRaidGeneration, long lastProcessedGameTick) {
		PastureRaidState state = new PastureRaidState(lastProcessedGameTick);
		state.phase = phase;
		state.lockedCaptureVillage = lockedCaptureVillage;
		state.capturingVillage = capturingVillage;
		state.captureProgressTicks = captureProgressTicks;
		state.abandonedCaptureTicks = abandonedCaptureTicks;
		state.captureInitiator = captureInitiator;
		state.phaseEndsAtGameTick = phaseEndsAtGameTick;
		state.protectionUntilGameTick = protectionUntilGameTick;
		state.raidGeneration = raidGeneration;
		state.lastResolvedRaidGeneration = lastResolvedRaidGeneration;
		return state;
	}

	public PastureRaidPhase getPhase() {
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

	public long getAbandonedCaptureTicks() {
		return abandonedCaptureTicks;
	}

	/**
	 * Progress of 150 ticks gives 0.5, and the cap holds the fraction at 1.0 even if progress
	 * above 300 was restored.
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

	public boolean isProtectedAt(long gameTick) {
		if (gameTick < 0L) {
			throw new IllegalArgumentException("Pasture game tick cannot be negative.");
		}
		// RECOVERING is protected at any tick; otherwise protection lasts until
		// protectionUntilGameTick, exclusive, so the default of 0 never protects.
		return phase == PastureRaidPhase.RECOVERING || gameTick < protectionUntilGameTick;
	}

	/**
	 * Unlike isProtectedAt, a negative tick yields false instead of throwing; damage counts only
	 * while VULNERABLE, before the phase end tick, and only from the village held in
	 * capturingVillage.
	 */
	public boolean canAcceptDamageFrom(String villageId, long gameTick) {
		return villageId != null
				&& phase == PastureRaidPhase.VULNERABLE
				&& gameTick >= 0L
				&& gameTick < phaseEndsAtGameTick
				&& villageId.equals(capturingVillage);
	}

	/**
	 * Every field is a primitive, an enum constant, or an immutable String or UUID, so the copy
	 * shares no mutable data with this state.
	 */
	public PastureRaidState copy() {
		return restore(phase, lockedCaptureVillage, capturingVillage, captureProgressTicks,
				abandonedCaptureTicks, captureInitiator, phaseEndsAtGameTick, protectionUntilGameTick,
				raidGeneration, lastResolvedRaidGeneration, lastProcessedGameTick);
	}

	public void validate() {
		if (phase == null) {
			throw new IllegalStateException("Pasture raid phase is required.");
		}
		requireOwner(lockedCaptureVillage);
		requireOwner(capturingVillage);
		// These ranges hold in every phase: progress 0..300, non-negative timers and ticks, and
		// lastResolvedRaidGeneration within -1..raidGeneration.
		if (captureProgressTicks < 0L
				|| captureProgressTicks > 300L
				|| abandonedCaptureTicks < 0L || protectionUntilGameTick < 0L
				|| raidGeneration < 0L || lastResolvedRaidGeneration < -1L
				|| lastResolvedRaidGeneration > raidGeneration || lastProcessedGameTick < 0L) {
			throw new IllegalStateException("Pasture raid cursors are invalid.");
		}
		switch (phase) {
			case IDLE:
				if (lockedCaptureVillage != null || capturingVillage != null
						|| captureProgressTicks != 0L || abandonedCaptureTicks != 0L
						|| captureInitiator != null || phaseEndsAtGameTick != -1L) {
					throw new IllegalStateException("Idle pasture retains raid data.");
				}
				break;
			// CAPTURING keeps the locked village but no capturing one, with progress below 300, an
			// initiator and no end tick.
			case CAPTURING:
				if (lockedCaptureVillage == null || capturingVillage != null
						|| captureProgressTicks < 0L
						|| captureProgressTicks >= 300L
						|| captureInitiator == null || phaseEndsAtGameTick != -1L) {
					throw new IllegalStateException("Capturing pasture raid state is incomplete.");
				}
				break;
			// Both active phases need the capturing village set, the full 300 progress, no
			// abandoned ticks and a non-negative end tick.
			case VULNERABLE:
			case RECOVERING:
				if (lockedCaptureVillage != null || capturingVillage == null
						|| captureProgressTicks != 300L
						|| abandonedCaptureTicks != 0L || captureInitiator == null
						|| phaseEndsAtGameTick < 0L) {
					throw new IllegalStateException("Active pasture raid state is incomplete.");
				}
				break;
			default:
				throw new IllegalStateException("Unsupported pasture raid phase.");
		}
	}

	/**
	 * The setters do no checks, and states in the middle of a change can break the phase rules, so
	 * validate after a batch of changes.
	 */
	void setPhase(PastureRaidPhase value) { this.phase = value; }

	void setLockedCaptureVillage(String value) { this.lockedCaptureVillage = value; }

	void setCapturingVillage(String value) { this.capturingVillage = value; }

	void setCaptureProgressTicks(long value) { this.captureProgressTicks = value; }

	void setAbandonedCaptureTicks(long value) { this.abandonedCaptureTicks = value; }

	void setCaptureInitiator(UUID value) { this.captureInitiator = value; }

	void setPhaseEndsAtGameTick(long value) { this.phaseEndsAtGameTick = value; }

	void setProtectionUntilGameTick(long value) { this.protectionUntilGameTick = value; }

	/**
	 * Throws ArithmeticException on overflow instead of wrapping.
	 */
	void incrementRaidGeneration() { this.raidGeneration = Math.addExact(raidGeneration, 1L); }

	void setLastResolvedRaidGeneration(long value) { this.lastResolvedRaidGeneration = value; }

	void setLastProcessedGameTick(long value) { this.lastProcessedGameTick = value; }

	/**
	 * Resets to the IDLE values but keeps the protection window, generations and processing tick,
	 * so protection set for a raid still applies after the reset.
	 */
	void resetActiveRaid() {
		this.phase = PastureRaidPhase.IDLE;
		this.lockedCaptureVillage = null;
		this.capturingVillage = null;
		this.captureProgressTicks = 0L;
		this.abandonedCaptureTicks = 0L;
		this.captureInitiator = null;
		this.phaseEndsAtGameTick = -1L;
	}

	private static void requireOwner(String value) {
		// Null passes; a non-null id must be 1 to 64 characters with no leading or trailing
		// whitespace.
		if (value != null && (value.isEmpty() || value.length() > 64
				|| !value.equals(value.trim()))) {
			throw new IllegalStateException("Pasture raid village id is invalid.");
		}
	}
}
