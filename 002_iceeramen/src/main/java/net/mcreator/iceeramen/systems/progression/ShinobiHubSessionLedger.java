/*
 * Keeps a per-player lease deadline keyed by UUID: the game tick at which that session expires.
 * open always overwrites the deadline, while refresh extends only a lease that is still live.
 * isActive evicts expired entries lazily when it reads them.
 */
package net.mcreator.iceeramen.systems.progression;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

final class ShinobiHubSessionLedger {

	private final long leaseTicks;
	private final Map<UUID, Long> expirations = new HashMap<>();

	ShinobiHubSessionLedger(long leaseTicks) {
		if (leaseTicks <= 0L) {
			throw new IllegalArgumentException("Shinobi Hub session lease must be positive.");
		}
		this.leaseTicks = leaseTicks;
	}

	void open(UUID playerId, long gameTick) {
		expirations.put(requirePlayerId(playerId), expirationFrom(gameTick));
	}

	boolean refresh(UUID playerId, long gameTick) {
		UUID id = requirePlayerId(playerId);
		if (!isActive(id, gameTick)) {
			return false;
		}
		expirations.put(id, expirationFrom(gameTick));
		return true;
	}

	boolean isActive(UUID playerId, long gameTick) {
		UUID id = requirePlayerId(playerId);
		Long expiration = expirations.get(id);
		if (expiration == null) {
			return false;
		}
		// Expiry is exclusive: for a 100-tick lease opened at tick 500, tick 599 is still active
		// and tick 600 removes the entry.
		if (gameTick >= expiration) {
			expirations.remove(id);
			return false;
		}
		return true;
	}

	void close(UUID playerId) {
		if (playerId != null) {
			expirations.remove(playerId);
		}
	}

	private long expirationFrom(long gameTick) {
		// Saturates instead of letting the sum wrap negative, which would make the lease look
		// expired at once.
		if (gameTick > Long.MAX_VALUE - leaseTicks) {
			return Long.MAX_VALUE;
		}
		return gameTick + leaseTicks;
	}

	private static UUID requirePlayerId(UUID playerId) {
		if (playerId == null) {
			throw new IllegalArgumentException("Shinobi Hub session requires a player id.");
		}
		return playerId;
	}
}
