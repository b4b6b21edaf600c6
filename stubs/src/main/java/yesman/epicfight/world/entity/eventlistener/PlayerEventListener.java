// Stand-in for the Epic Fight mod (host, not rebuilt): yesman.epicfight.world.entity.eventlistener.PlayerEventListener, only the members the mod calls.
package yesman.epicfight.world.entity.eventlistener;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import yesman.epicfight.world.capabilities.entitypatch.player.PlayerPatch;
import yesman.epicfight.world.capabilities.entitypatch.player.ServerPlayerPatch;

/** A player patch's listeners, by event type and listener id; triggering calls them in the order added. */
public class PlayerEventListener {
	private final Map<EventType<?>, Map<UUID, Consumer<?>>> map = new HashMap<>();
	private final PlayerPatch<?> playerpatch;

	public PlayerEventListener(PlayerPatch<?> playerpatch) { this.playerpatch = playerpatch; }

	public <T extends PlayerEvent<?>> void addEventListener(EventType<T> eventType, UUID uuid, Consumer<T> function) {
		map.computeIfAbsent(eventType, type -> new LinkedHashMap<>()).put(uuid, function);
	}

	public <T extends PlayerEvent<?>> void removeListener(EventType<T> eventType, UUID uuid) {
		Map<UUID, Consumer<?>> listeners = map.get(eventType);
		if (listeners != null) listeners.remove(uuid);
	}

	/** Calls every listener of the type with the event; true when the event ends up canceled. */
	@SuppressWarnings("unchecked")
	public <T extends PlayerEvent<?>> boolean triggerEvents(EventType<T> eventType, T event) {
		Map<UUID, Consumer<?>> listeners = map.get(eventType);
		if (listeners != null)
			for (Consumer<?> listener : new java.util.ArrayList<>(listeners.values())) ((Consumer<T>) listener).accept(event);
		return event.isCanceled();
	}

	/** A kind of player event, typed by the event object its listeners receive. */
	public static class EventType<T extends PlayerEvent<?>> {
		public static final EventType<ActionEvent<ServerPlayerPatch>> ACTION_EVENT_SERVER = new EventType<>();
		public static final EventType<DealtDamageEvent<ServerPlayerPatch>> DEALT_DAMAGE_EVENT_POST = new EventType<>();
	}
}
