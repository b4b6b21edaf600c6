package net.mcreator.iceeramen.systems.jutsu;

import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.entity.Entity;

/**
 * Client-local, self-expiring marker for storyline NPCs that are moving fast.
 * Marks are only recorded in a client world and expire by world time.
 */
public final class StoryNpcFastMotion {
	/**
	 * Weak keys mean entities that have been dropped from the client can be collected. Expired
	 * entries are removed only when isMarked reads them.
	 */
	private static final Map<Entity, Long> MARKED = new WeakHashMap<>();

	private StoryNpcFastMotion() {
	}

	/** Marks a client-side entity for the given number of ticks (at least one). */
	public static void mark(@Nullable Entity entity, int durationTicks) {
		if (entity == null || entity.field_70170_p == null || !entity.field_70170_p.field_72995_K)
			return;
		// The end tick is inclusive. Marking at game time 100 for 5 ticks keeps the entity marked
		// through 105, and it reads false from 106.
		MARKED.put(entity, entity.field_70170_p.func_82737_E() + Math.max(1, durationTicks));
	}

	public static boolean isMarked(@Nullable Entity entity) {
		if (entity == null || entity.field_70170_p == null || MARKED.isEmpty())
			return false;
		Long end = MARKED.get(entity);
		if (end == null)
			return false;
		// Server entities are never recorded, so they always read false here.
		if (entity.field_70170_p.func_82737_E() > end) {
			MARKED.remove(entity);
			return false;
		}
		return true;
	}
}
