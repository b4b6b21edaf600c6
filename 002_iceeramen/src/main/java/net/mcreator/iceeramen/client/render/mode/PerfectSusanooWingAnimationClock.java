/*
 * Tracks a wing-animation phase in seconds for each pilot entity. On each sample, the phase grows
 * by the elapsed render ticks converted to seconds, times the playback rate. sample builds the
 * render tick from the world's func_82737_E value plus the clamped partial tick. It then either
 * starts a new PhaseState or advances the stored one, and reset discards it. The weak map lets an
 * entry go once nothing else references its entity, and both sample and reset hold the class lock.
 */
package net.mcreator.iceeramen.client.render.mode;

import java.util.Map;
import java.util.WeakHashMap;

import net.mcreator.iceeramen.entity.SusanooPilotEntity;
import net.minecraft.util.math.MathHelper;

/**
 * Converts per-flight interpolated playback speed into a monotonic animation phase.
 *
 * <p>The playback rate is clamped to [1, 3] (1 for non-finite multipliers) and averaged between
 * consecutive samples, so the phase keeps advancing continuously across partial-tick draws.</p>
 */
final class PerfectSusanooWingAnimationClock {
	private static final double TICKS_PER_SECOND = 20.0D;
	private static final Map<SusanooPilotEntity, PhaseState> STATES = new WeakHashMap<SusanooPilotEntity, PhaseState>();

	private PerfectSusanooWingAnimationClock() {
	}

	static synchronized double sample(SusanooPilotEntity proxy, float partialTicks) {
		// With no entity, no field_70170_p, or flight inactive, the stored phase is dropped, so
		// the next flight starts again from zero.
		if (proxy == null || proxy.field_70170_p == null || !proxy.isPerfectFlightActive()) {
			reset(proxy);
			return 0.0D;
		}
		long startTick = proxy.getPerfectFlightStartGameTick();
		if (startTick < 0L) {
			// No known flight start tick: drop any stored phase.
			reset(proxy);
			return 0.0D;
		}
		// For example, 5000 plus a partial tick of 0.4 gives 5000.4. Values outside [0, 1] are
		// clamped first.
		double renderTick = (double) proxy.field_70170_p.func_82737_E()
				+ MathHelper.func_76131_a(partialTicks, 0.0F, 1.0F);
		double multiplier = proxy.getPerfectFlightMultiplier();
		PhaseState previous = STATES.get(proxy);
		PhaseState next;
		// Restarts at phase 0 when there is no state, when the start tick has changed (a new
		// flight, e.g. 100 then 340), or when the render tick went backwards.
		if (previous == null || previous.startTick != startTick || renderTick < previous.renderTick)
			next = PhaseState.begin(startTick, renderTick, multiplier);
		else
			next = previous.advance(renderTick, multiplier);
		STATES.put(proxy, next);
		return next.phaseSeconds;
	}

	static synchronized void reset(SusanooPilotEntity proxy) {
		if (proxy != null)
			STATES.remove(proxy);
	}

	/**
	 * Examples: 2.4 stays 2.4, 0.5 becomes 1, 7 becomes 3.
	 */
	static double playbackRate(double effectiveMultiplier) {
		if (!Double.isFinite(effectiveMultiplier))
			return 1.0D;
		return Math.max(1.0D, Math.min(3.0D, effectiveMultiplier));
	}

	/**
	 * Immutable: advance returns a new instance, which sample stores back into the map.
	 */
	static final class PhaseState {
		private final long startTick;
		private final double renderTick;
		private final double phaseSeconds;
		private final double playbackRate;

		private PhaseState(long startTick, double renderTick, double phaseSeconds, double playbackRate) {
			this.startTick = startTick;
			this.renderTick = renderTick;
			this.phaseSeconds = phaseSeconds;
			this.playbackRate = playbackRate;
		}

		static PhaseState begin(long startTick, double renderTick, double effectiveMultiplier) {
			return new PhaseState(startTick, renderTick, 0.0D, playbackRate(effectiveMultiplier));
		}

		PhaseState advance(double nextRenderTick, double effectiveMultiplier) {
			// A non-finite or earlier tick restarts at phase 0. If the new tick is non-finite, the
			// old tick is kept.
			if (!Double.isFinite(nextRenderTick) || nextRenderTick < renderTick)
				return begin(startTick, Double.isFinite(nextRenderTick) ? nextRenderTick : renderTick,
						effectiveMultiplier);
			double nextRate = playbackRate(effectiveMultiplier);
			// For example, going from tick 5000.0 at rate 1 to tick 5002.0 with multiplier 2 gives
			// 0.1 s × (1 + 2) / 2 = 0.15 s added to the phase.
			double deltaSeconds = (nextRenderTick - renderTick) / TICKS_PER_SECOND;
			double averageRate = (playbackRate + nextRate) * 0.5D;
			return new PhaseState(startTick, nextRenderTick, phaseSeconds + deltaSeconds * averageRate, nextRate);
		}

		double getPhaseSeconds() {
			return phaseSeconds;
		}

		double getPlaybackRate() {
			return playbackRate;
		}
	}
}
