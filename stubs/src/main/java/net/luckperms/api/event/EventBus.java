// Stand-in for LuckPerms (server plugin, host, not rebuilt): net.luckperms.api.event.EventBus, only the members the mod calls (by reflection).
package net.luckperms.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/** LuckPerms' own event bus: subscriptions by event class, each closeable; post (LuckPerms' own) hands an event to the active ones. */
public class EventBus {
	private final List<EventSubscription<?>> subscriptions = new CopyOnWriteArrayList<>();

	public <T> EventSubscription<T> subscribe(Class<T> eventClass, Consumer<? super T> handler) {
		EventSubscription<T> subscription = new EventSubscription<>(eventClass, handler, subscriptions);
		subscriptions.add(subscription);
		return subscription;
	}

	public void post(Object event) {
		for (EventSubscription<?> subscription : subscriptions)
			subscription.accept(event);
	}
}
