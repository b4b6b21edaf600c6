/*
 * Keeps a shared cooldown for major NPC casts, keyed by dimension, source and group. Only one
 * reservation per key succeeds until its cooldown passes, and cleanup periodically drops keys that
 * expired long ago.
 */
package net.mcreator.iceeramen.systems.missions;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.server.ServerWorld;

public final class ShinobiEncounterCoordinator {
	private static final Map<String, Long> GROUP_MAJOR_CASTS = new HashMap<>();

	private ShinobiEncounterCoordinator() {
	}

	public static boolean reserveMajorCast(ServerWorld world, UUID sourceId, String groupKey, int cooldownTicks) {
		if (world == null)
			throw new IllegalArgumentException("Major NPC cast reservation requires a server world.");
		if (groupKey == null || groupKey.trim().isEmpty())
			throw new IllegalArgumentException("Major NPC cast reservation requires a group key.");
		if (cooldownTicks < 1)
			throw new IllegalArgumentException("Major NPC cast reservation requires a positive cooldown.");
		// The key has the form dimension:source:group, where a null sourceId becomes "ambient".
		String key = world.func_234923_W_().func_240901_a_().toString() + ":"
				+ majorCastSourceKey(sourceId) + ":" + groupKey;
		long now = world.func_82737_E();
		long readyAt = GROUP_MAJOR_CASTS.containsKey(key) ? GROUP_MAJOR_CASTS.get(key) : 0L;
		// Example: a reservation at time 1000 with a cooldown of 200 stores 1200; a call at 1199
		// is refused, and one at 1200 succeeds and stores a new ready time.
		if (readyAt > now)
			return false;
		GROUP_MAJOR_CASTS.put(key, now + cooldownTicks);
		return true;
	}

	static String majorCastSourceKey(UUID sourceId) {
		return sourceId == null ? "ambient" : sourceId.toString();
	}

	public static void cleanup(ServerWorld world) {
		// Does work only when the time is a multiple of 600, and then removes keys whose ready
		// time is more than 1200 ticks in the past.
		if (world == null || world.func_82737_E() % 600L != 0L)
			return;
		long now = world.func_82737_E();
		GROUP_MAJOR_CASTS.entrySet().removeIf(entry -> entry.getValue() + 1200L < now);
	}
}
