package net.mcreator.iceeramen.systems.jutsu;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * Scopes the area-of-effect claim so one real damage impulse cannot strike the same durable entity
 * repeatedly when several barriers or several beams overlap the same body.
 */
public final class DurableJutsuBarrierDamageContext {
	/**
	 * Per thread, so pulses on different threads never share claims.
	 */
	private static final ThreadLocal<Pulse> CURRENT = new ThreadLocal<Pulse>();

	private DurableJutsuBarrierDamageContext() {}

	/** One damage emission, for example a particular projectile impact. */
	public static void runPulse(Object pulseSource, long pulseSequence, Runnable action) {
		runPulse(pulseSource, pulseSequence, true, action);
	}

	/** Area damage that does not coalesce: every claim on a barrier succeeds. */
	public static void runAreaImpact(Runnable action) {
		// A fresh source never matches an enclosing pulse, so every area impact opens its own
		// pulse.
		runPulse(new Object(), 0L, false, action);
	}

	private static void runPulse(Object pulseSource, long pulseSequence, boolean coalesceDamage,
			Runnable action) {
		if (pulseSource == null || action == null)
			throw new IllegalArgumentException("Durable barrier damage pulse requires a source and action.");
		Pulse previous = CURRENT.get();
		// A nested call with the same source instance and sequence reuses the outer pulse, keeping
		// its claims and protections.
		if (previous != null && previous.matches(pulseSource, pulseSequence)) {
			action.run();
			return;
		}
		CURRENT.set(new Pulse(pulseSource, pulseSequence, coalesceDamage));
		try {
			action.run();
		} finally {
			// Restores the enclosing pulse, or clears the thread-local when there was none.
			if (previous == null) CURRENT.remove();
			else CURRENT.set(previous);
		}
	}

	/** Claims a durable entity for the current pulse, or returns true outside any pulse. */
	public static boolean claim(Object barrierIdentity) {
		if (barrierIdentity == null)
			throw new IllegalArgumentException("Durable barrier damage claim requires a barrier identity.");
		Pulse pulse = CURRENT.get();
		// Outside any pulse, every claim succeeds.
		return pulse == null || pulse.claim(barrierIdentity);
	}

	/** Marks a target as protected for the current pulse. */
	public static void protectTarget(Object targetIdentity) {
		Pulse pulse = CURRENT.get();
		if (pulse != null && targetIdentity != null)
			pulse.protectedTargets.add(targetIdentity);
	}

	/** Whether the target was marked protected during the current pulse. */
	public static boolean isTargetProtected(Object targetIdentity) {
		Pulse pulse = CURRENT.get();
		return pulse != null && pulse.protectedTargets.contains(targetIdentity);
	}

	private static final class Pulse {
		private final Object source;
		private final long sequence;
		private final boolean coalesceDamage;
		/**
		 * Identity sets, so equals overrides never merge two barriers or targets.
		 */
		private final Set<Object> claimedBarriers =
				Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
		private final Set<Object> protectedTargets =
				Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());

		private Pulse(Object source, long sequence, boolean coalesceDamage) {
			this.source = source;
			this.sequence = sequence;
			this.coalesceDamage = coalesceDamage;
		}

		private boolean matches(Object otherSource, long otherSequence) {
			return source == otherSource && sequence == otherSequence;
		}

		private boolean claim(Object barrierIdentity) {
			// When coalescing, only the first claim of a barrier per pulse succeeds.
			return !coalesceDamage || claimedBarriers.add(barrierIdentity);
		}
	}
}
