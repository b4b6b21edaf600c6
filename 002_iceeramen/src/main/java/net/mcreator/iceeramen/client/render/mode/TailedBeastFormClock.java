/*
 * Turns each State's synchronized serverTick into a smooth playback time by adding the local ticks
 * elapsed since receipt, scaled by a smoothed rate.
 */
package net.mcreator.iceeramen.client.render.mode;

import net.minecraft.client.entity.player.AbstractClientPlayerEntity;
import net.minecraft.entity.Entity;

/** Client playback time estimated from the synchronized server time. */
public final class TailedBeastFormClock {
	/** Backward steps shorter than this are held instead of followed. */
	private static final double MAX_HELD_REWIND = 40.0D;

	private TailedBeastFormClock() {
	}

	/**
	 * partialTick is clamped to 0 to 1, and NaN or infinity becomes 0. Without a non-stage-4
	 * session the result is the world time plus partial, or 0 when there is no world.
	 */
	public static double now(Entity entity, float partialTick) {
		double partial = Float.isFinite(partialTick) ? Math.max(0.0F, Math.min(1.0F, partialTick)) : 0.0D;
		TailedBeastFormClientState.State state = entity instanceof AbstractClientPlayerEntity
				? TailedBeastFormClientState.get((AbstractClientPlayerEntity) entity) : null;
		if (state == null)
			return entity == null || entity.field_70170_p == null ? 0.0D : entity.field_70170_p.func_82737_E() + partial;
		return now(state, partial);
	}

	/**
	 * Holds rewinds shorter than 40 ticks: with lastNow 500, an estimate of 480 returns 500, while
	 * 450 is followed and stored.
	 */
	static double now(TailedBeastFormClientState.State state, double partialTick) {
		double localElapsed = Math.max(0.0D, TailedBeastBombClientClock.ticks() + partialTick - state.receivedLocal);
		double estimate = state.serverTick + localElapsed * state.rate;
		if (estimate < state.lastNow && state.lastNow - estimate < MAX_HELD_REWIND)
			return state.lastNow;
		state.lastNow = estimate;
		return estimate;
	}

	/**
	 * The sample needs server progress and at least 10 local ticks, is clamped to 0.25 to 1.25,
	 * and is blended 60/40. For example, rate 1.0 with 30 server ticks over 20 local ticks samples
	 * 1.5, clamped to 1.25, giving 0.6 + 0.5 = 1.1.
	 */
	static double nextRate(TailedBeastFormClientState.State previous, TailedBeastFormClientState.State next) {
		long serverAdvance = next.serverTick - previous.serverTick;
		long localAdvance = next.receivedLocal - previous.receivedLocal;
		if (serverAdvance <= 0L || localAdvance < 10L)
			return previous.rate;
		double sample = Math.max(0.25D, Math.min(1.25D, serverAdvance / (double) localAdvance));
		return previous.rate * 0.6D + sample * 0.4D;
	}
}
