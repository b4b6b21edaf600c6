// Stand-in for Minecraft (host, not rebuilt): net.minecraft.network.datasync.EntityDataManager, only the members the mod calls.
package net.minecraft.network.datasync;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import net.minecraft.entity.Entity;

public class EntityDataManager {
	private static final Map<Class<?>, Integer> NEXT_IDS = new HashMap<>();
	private final Entity entity;
	private final Map<DataParameter<?>, Object> values = new IdentityHashMap<>();
	private boolean dirty;

	public EntityDataManager(Entity entity) { this.entity = entity; }

	public static synchronized <T> DataParameter<T> func_187226_a(Class<? extends Entity> clazz, IDataSerializer<T> serializer) {
		int id = NEXT_IDS.merge(clazz, 1, Integer::sum) - 1;
		return new DataParameter<>(id, serializer);
	}

	public <T> void func_187214_a(DataParameter<T> key, T value) { values.put(key, value); }

	@SuppressWarnings("unchecked")
	public <T> T func_187225_a(DataParameter<T> key) { return (T) values.get(key); }

	/**
	 * Always marks dirty and notifies, unlike Minecraft, which does so only when the value
	 * changes.
	 */
	public <T> void func_187227_b(DataParameter<T> key, T value) {
		values.put(key, value);
		dirty = true;
		if (entity != null) entity.func_184206_a(key);
	}

}
