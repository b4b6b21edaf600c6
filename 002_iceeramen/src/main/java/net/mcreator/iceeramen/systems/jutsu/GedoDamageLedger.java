/*
 * Lets each identity claim once per tick: a claim in a new tick empties the set first, and
 * rejected frees an identity to claim again in the same tick.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.HashSet;
import java.util.Set;

final class GedoDamageLedger {
	private long tick = Long.MIN_VALUE;
	private final Set<Object> accepted = new HashSet<>();

	boolean claim(long now, Object identity) {
		if (tick != now) {
			tick = now;
			accepted.clear();
		}
		return accepted.add(identity);
	}

	void rejected(Object identity) {
		accepted.remove(identity);
	}
}
