// Stand-in for LuckPerms (server plugin, host, not rebuilt): net.luckperms.api.event.EventSubscription, only the members the mod calls (by reflection).
package net.luckperms.api.event;

import java.util.List;
import java.util.function.Consumer;

/** A handler subscribed to one event class; close() takes it off the bus. */
public class EventSubscription<T> implements AutoCloseable {
	private final Class<T> eventClass;
	private final Consumer<? super T> handler;
	private final List<EventSubscription<?>> bus;

	EventSubscription(Class<T> eventClass, Consumer<? super T> handler, List<EventSubscription<?>> bus) {
		this.eventClass = eventClass;
		this.handler = handler;
		this.bus = bus;
	}

	void accept(Object event) {
		if (eventClass.isInstance(event))
			handler.accept(eventClass.cast(event));
	}

	@Override
	public void close() {
		bus.remove(this);
	}
}
