// Stand-in for LuckPerms (server plugin, host, not rebuilt): net.luckperms.api.event.user.UserDataRecalculateEvent, only the members the mod calls (by reflection).
package net.luckperms.api.event.user;

import net.luckperms.api.model.user.User;

/** Posted when a user's data changed (here: when the user is saved). */
public class UserDataRecalculateEvent {
	private final User user;

	public UserDataRecalculateEvent(User user) { this.user = user; }
	public User getUser() { return user; }
}
