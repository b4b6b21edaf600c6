// Stand-in for LuckPerms (server plugin, host, not rebuilt): net.luckperms.api.model.PermissionHolder, only the members the mod calls (by reflection).
package net.luckperms.api.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.luckperms.api.model.data.NodeMap;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.node.Node;
import net.luckperms.api.node.types.InheritanceNode;
import net.luckperms.api.query.QueryOptions;

/** A holder of permission nodes (a user here): its own nodes, changed through data(). */
public abstract class PermissionHolder {
	private final NodeMap data = new NodeMap();

	public NodeMap data() { return data; }
	public Collection<Node> getNodes() { return data.nodes(); }

	/** The groups it inherits: those of its inheritance nodes (groups here hold no parents of their own). */
	public Collection<Group> getInheritedGroups(QueryOptions options) {
		List<Group> groups = new ArrayList<>();
		for (Node node : data.nodes())
			if (node instanceof InheritanceNode)
				groups.add(new Group(((InheritanceNode) node).getGroupName()));
		return groups;
	}
}
