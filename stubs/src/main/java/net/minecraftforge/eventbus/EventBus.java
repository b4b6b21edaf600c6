// Stand-in for Forge (host, not rebuilt): net.minecraftforge.eventbus.EventBus, posts each event to the
// @SubscribeEvent methods and listeners whose parameter matches (a listener added without its event type takes that of
// its lambda's parameter, as Forge resolves it), by priority, honouring cancel.
package net.minecraftforge.eventbus;

import java.lang.reflect.Executable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.GenericEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class EventBus implements IEventBus {
	private static final class Listener {
		final Object owner;
		final EventPriority priority;
		final boolean receiveCanceled;
		final Class<?> eventType;
		final Type genericType;
		final Consumer<Event> call;
		final long order;

		Listener(Object owner, EventPriority priority, boolean receiveCanceled, Class<?> eventType, Type genericType, Consumer<Event> call, long order) {
			this.owner = owner;
			this.priority = priority;
			this.receiveCanceled = receiveCanceled;
			this.eventType = eventType;
			this.genericType = genericType;
			this.call = call;
			this.order = order;
		}
	}

	private final List<Listener> listeners = new ArrayList<>();
	private long order;

	@Override
	public synchronized void register(Object target) {
		boolean isClass = target instanceof Class;
		Class<?> type = isClass ? (Class<?>) target : target.getClass();
		int found = 0;
		for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Method method : c.getDeclaredMethods()) {
				SubscribeEvent sub = method.getAnnotation(SubscribeEvent.class);
				if (sub == null || Modifier.isStatic(method.getModifiers()) != isClass)
					continue;
				if (method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0]))
					throw new IllegalArgumentException("Method " + method + " has @SubscribeEvent but does not take one Event");
				method.setAccessible(true);
				Object receiver = isClass ? null : target;
				Type generic = null;
				Type param = method.getGenericParameterTypes()[0];
				if (param instanceof ParameterizedType && GenericEvent.class.isAssignableFrom(method.getParameterTypes()[0]))
					generic = rawType(((ParameterizedType) param).getActualTypeArguments()[0]);
				listeners.add(new Listener(target, sub.priority(), sub.receiveCanceled(), method.getParameterTypes()[0], generic, event -> invoke(method, receiver, event), order++));
				found++;
			}
		}
		if (found == 0 && !isClass)
			throw new IllegalArgumentException(type.getName() + " has no @SubscribeEvent methods, but register was called anyway.");
	}

	private static Type rawType(Type type) {
		return type instanceof ParameterizedType ? ((ParameterizedType) type).getRawType() : type;
	}

	private static void invoke(Method method, Object receiver, Event event) {
		try {
			method.invoke(receiver, event);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException)
				throw (RuntimeException) cause;
			if (cause instanceof Error)
				throw (Error) cause;
			throw new RuntimeException(cause);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public synchronized void unregister(Object target) {
		listeners.removeIf(listener -> listener.owner == target);
	}

	@Override
	public <T extends Event> void addListener(Consumer<T> consumer) {
		addListener(EventPriority.NORMAL, false, null, consumer);
	}

	@Override
	public <T extends Event> void addListener(EventPriority priority, Consumer<T> consumer) {
		addListener(priority, false, null, consumer);
	}

	@SuppressWarnings("unchecked")
	@Override
	public synchronized <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> eventType, Consumer<T> consumer) {
		listeners.add(new Listener(consumer, priority, receiveCanceled, eventType == null ? eventType(consumer) : eventType, null, (Consumer<Event>) consumer, order++));
	}

	/**
	 * The event type of a listener given without one, as Forge's TypeTools reads it: the lambda's class calls the method
	 * it stands for (its constant pool names it), whose last parameter takes the event.
	 */
	private static Class<?> eventType(Consumer<?> consumer) {
		try {
			Method poolOf = Class.class.getDeclaredMethod("getConstantPool");
			poolOf.setAccessible(true);
			Object pool = poolOf.invoke(consumer.getClass());
			Method memberAt = pool.getClass().getMethod("getMethodAt", int.class);
			for (int i = (int) pool.getClass().getMethod("getSize").invoke(pool) - 1; i > 0; i--) {
				Executable member;
				try {
					member = (Executable) memberAt.invoke(pool, i);
				} catch (InvocationTargetException notAMethod) {
					continue;
				}
				Class<?>[] parameters = member.getParameterTypes();
				Class<?> type = parameters.length == 0 ? member.getDeclaringClass() : parameters[parameters.length - 1];
				if (Event.class.isAssignableFrom(type))
					return type;
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Failed to resolve consumer event type: " + consumer, e);
		}
		throw new IllegalStateException("Failed to resolve consumer event type: " + consumer);
	}

	/**
	 * Not in Forge's EventBus: counts registered listeners, one per subscribed method and one per
	 * added consumer.
	 */
	public synchronized int listenerCount() {
		return listeners.size();
	}

	@Override
	public boolean post(Event event) {
		List<Listener> matching = new ArrayList<>();
		synchronized (this) {
			for (Listener listener : listeners) {
				if (!listener.eventType.isInstance(event))
					continue;
				if (listener.genericType != null && (!(event instanceof GenericEvent) || !listener.genericType.equals(((GenericEvent<?>) event).getGenericType())))
					continue;
				matching.add(listener);
			}
		}
		matching.sort(Comparator.comparing((Listener listener) -> listener.priority).thenComparingLong(listener -> listener.order));
		for (Listener listener : matching) {
			if (event.isCanceled() && !listener.receiveCanceled)
				continue;
			// A listener's exception leaves post here unlogged; Forge first passes it to the bus's
			// exception handler, then rethrows it.
			listener.call.accept(event);
		}
		return event.isCanceled();
	}
}
