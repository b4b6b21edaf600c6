// Stand-in for LuckPerms (server plugin, host, not rebuilt): net.luckperms.api.model.user.UserManager, only the members the mod calls (by reflection).
package net.luckperms.api.model.user;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.luckperms.api.event.EventBus;
import net.luckperms.api.event.user.UserDataRecalculateEvent;
import net.luckperms.api.event.user.UserLoadEvent;

/**
 * The users as plain state in memory: every user known (its storage) and those loaded. Loading posts UserLoadEvent;
 * saving posts UserDataRecalculateEvent. The futures come back completed; as with LuckPerms' own, the users may be
 * read from any thread.
 */
public class UserManager {
	private final EventBus eventBus;
	private final Map<UUID, User> stored = new ConcurrentHashMap<>();
	private final Set<UUID> loaded = ConcurrentHashMap.newKeySet();

	public UserManager(EventBus eventBus) {
		this.eventBus = eventBus;
	}

	public User getUser(UUID uniqueId) {
		return loaded.contains(uniqueId) ? stored.get(uniqueId) : null;
	}

	public User getUser(String username) {
		for (UUID id : loaded)
			if (username.equalsIgnoreCase(stored.get(id).getUsername()))
				return stored.get(id);
		return null;
	}

	public CompletableFuture<User> loadUser(UUID uniqueId) {
		return loadUser(uniqueId, null);
	}

	/** Loads the user (made new on its first load), as LuckPerms does when the player logs in. */
	public CompletableFuture<User> loadUser(UUID uniqueId, String username) {
		User user = stored.computeIfAbsent(uniqueId, id -> new User(id, username));
		loaded.add(uniqueId);
		eventBus.post(new UserLoadEvent(user));
		return CompletableFuture.completedFuture(user);
	}

	public CompletableFuture<Void> saveUser(User user) {
		eventBus.post(new UserDataRecalculateEvent(user));
		return CompletableFuture.completedFuture(null);
	}

	public CompletableFuture<Set<UUID>> getUniqueUsers() {
		return CompletableFuture.completedFuture(new HashSet<>(stored.keySet()));
	}

	public void cleanupUser(User user) {
		loaded.remove(user.getUniqueId());
	}
}
