// Stand-in for Forge (host, not rebuilt): net.minecraftforge.eventbus.api.GenericEvent, an event for one generic type (such as a registry's).
package net.minecraftforge.eventbus.api;

import java.lang.reflect.Type;

public class GenericEvent<T> extends Event {
	private final Class<T> type;

	public GenericEvent(Class<T> type) {
		this.type = type;
	}

	public Type getGenericType() {
		return type;
	}
}
