// Stand-in for LuckPerms (server plugin, host, not rebuilt): net.luckperms.api.model.group.Group, only the members the mod calls (by reflection).
package net.luckperms.api.model.group;

/** A group, by its name. */
public class Group {
	private final String name;

	public Group(String name) { this.name = name; }
	public String getName() { return name; }
}
