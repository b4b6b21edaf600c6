// Stand-in for LuckPerms (server plugin, host, not rebuilt): net.luckperms.api.model.user.User, only the members the mod calls (by reflection).
package net.luckperms.api.model.user;

import java.util.UUID;

import net.luckperms.api.model.PermissionHolder;
import net.luckperms.api.model.data.DataMutateResult;
import net.luckperms.api.node.types.InheritanceNode;

/** A player's LuckPerms user: id, name and primary group; a new user is in LuckPerms' group "default", as its primary group. */
public class User extends PermissionHolder {
	private final UUID uniqueId;
	private final String username;
	private String primaryGroup = "default";

	public User(UUID uniqueId, String username) {
		this.uniqueId = uniqueId;
		this.username = username;
		data().add(InheritanceNode.builder(primaryGroup).build());
	}

	public UUID getUniqueId() { return uniqueId; }
	public String getUsername() { return username; }
	public String getPrimaryGroup() { return primaryGroup; }

	public DataMutateResult setPrimaryGroup(String group) {
		primaryGroup = group;
		return DataMutateResult.SUCCESS;
	}
}
