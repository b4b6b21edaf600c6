// Stand-in for LuckPerms (server plugin, host, not rebuilt): net.luckperms.api.LuckPerms, only the members the mod calls (by reflection).
package net.luckperms.api;

import net.luckperms.api.context.ContextManager;
import net.luckperms.api.event.EventBus;
import net.luckperms.api.model.user.UserManager;

/** The API of a loaded LuckPerms: its event bus, its users (held in memory) and its context manager. */
public class LuckPerms {
	private final EventBus eventBus = new EventBus();
	private final UserManager userManager = new UserManager(eventBus);
	private final ContextManager contextManager = new ContextManager();

	public UserManager getUserManager() { return userManager; }
	public EventBus getEventBus() { return eventBus; }
	public ContextManager getContextManager() { return contextManager; }
}
