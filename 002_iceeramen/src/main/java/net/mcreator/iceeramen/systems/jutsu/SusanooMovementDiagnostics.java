/*
 * Writes tagged info lines for rejected movement states, received inputs, resyncs and
 * authoritative snapshots, each gated by the same flag.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.entity.SusanooPilotEntity;

/**
 * Logging for Susanoo movement and resynchronization. Disabled unless the
 * iceeramen.susanooMovementDiagnostics system property is set.
 */
public final class SusanooMovementDiagnostics {
	/**
	 * Read once when the class loads. Boolean.getBoolean is true only for the value "true",
	 * ignoring case, so changing the property later has no effect.
	 */
	private static final boolean ENABLED = Boolean.getBoolean("iceeramen.susanooMovementDiagnostics");

	private SusanooMovementDiagnostics() {
	}

	public static void rejectedState(SusanooMovementState state, String reason) {
		if (ENABLED)
			IceeramenMod.LOGGER.info("SUSANOO_STATE_REJECT proxy={} entity={} tick={} reason={}", state.proxyId,
					state.entityId, state.serverTick, reason);
	}

	/**
	 * Unlike the other methods, this one reads identity, world time and position from the live
	 * proxy entity rather than from a state object.
	 */
	public static void input(SusanooPilotEntity proxy, int sequence, String result) {
		if (ENABLED)
			IceeramenMod.LOGGER.info("SUSANOO_INPUT proxy={} tick={} seq={} result={} pos={}",
					proxy.func_110124_au(), proxy.field_70170_p.func_82737_E(), sequence, result,
					proxy.func_213303_ch());
	}

	public static void resync(SusanooPilotEntity proxy, SusanooMovementState state) {
		if (ENABLED)
			IceeramenMod.LOGGER.info("SUSANOO_RESYNC proxy={} stage={} revision={} pos={}", state.proxyId, state.stage,
					state.teleportRevision, state.position);
	}

	public static void snapshot(SusanooMovementState state) {
		if (ENABLED)
			IceeramenMod.LOGGER.info("SUSANOO_AUTH proxy={} stage={} revision={} tick={} pos={} velocity={}",
					state.proxyId, state.stage, state.teleportRevision, state.serverTick, state.position,
					state.velocity);
	}
}
