// Stand-in for LuckPerms (server plugin, host, not rebuilt): net.luckperms.api.event.user.UserLoadEvent, only the members the mod calls (by reflection).
package net.luckperms.api.event.user;

import net.luckperms.api.model.user.User;

/** Posted when a user is loaded into memory. */
public class UserLoadEvent {
	private final User user;

	public UserLoadEvent(User user) { this.user = user; }
	public User getUser() { return user; }
}
