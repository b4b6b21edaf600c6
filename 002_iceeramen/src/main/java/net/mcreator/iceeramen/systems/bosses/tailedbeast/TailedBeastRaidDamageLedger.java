/*
 * Tracks two kinds of state for a raid boss hit through several parts. Within one tick, it records
 * the route on which each hit stamp was first accepted, so the same stamp is refused on any other
 * route. Per attacker, it keeps an immunity window and the amount last accepted. State is per
 * instance and not synchronized.
 */
package net.mcreator.iceeramen.systems.bosses.tailedbeast;

import java.util.HashMap;
import java.util.Map;

/** Per-tick route claims and per-attacker damage windows for raid boss parts. */
public final class TailedBeastRaidDamageLedger {
	private long routeTick = Long.MIN_VALUE;
	private final Map<String, Integer> routes = new HashMap<>();
	private final Map<String, Window> windows = new HashMap<>();

	public boolean canClaim(long tick, String stamp, int route) {
		// Route claims last only one tick; the first query or record in a new tick wipes the
		// previous tick's claims.
		if (tick != routeTick) { routeTick = tick; routes.clear(); }
		Integer accepted = routes.get(stamp);
		return accepted == null || accepted == route;
	}

	public int remainingTime(String attacker, long now) {
		Window window = windows.get(attacker);
		// The remaining immunity is clamped to 0..20 ticks.
		return window == null ? 0 : (int) Math.max(0, Math.min(20, window.until - now));
	}

	public float lastAmount(String attacker) {
		Window window = windows.get(attacker);
		return window == null ? 0 : window.amount;
	}

	public void recordAccepted(long now, String stamp, int route, String attacker, int immunityTicks, float lastAmount) {
		if (now != routeTick) { routeTick = now; routes.clear(); }
		routes.put(stamp, route);
		windows.put(attacker, new Window(now + Math.max(0, immunityTicks), lastAmount));
	}

	/**
	 * Windows are kept for 40 ticks past expiry; one ending at tick 100 is dropped once now
	 * exceeds 140.
	 */
	public void purge(long now) { windows.entrySet().removeIf(entry -> entry.getValue().until < now - 40); }

	public void clear() { windows.clear(); routes.clear(); routeTick = Long.MIN_VALUE; }

	private static final class Window {
		final long until;
		final float amount;
		Window(long until, float amount) { this.until = until; this.amount = amount; }
	}
}
