// Stand-in for LuckPerms (server plugin, host, not rebuilt): net.luckperms.api.node.types.InheritanceNode, only the members the mod calls (by reflection).
package net.luckperms.api.node.types;

import net.luckperms.api.node.Node;
import net.luckperms.api.node.NodeBuilder;

/** A node that makes its holder a member of a group (key "group.<name>"). */
public class InheritanceNode extends Node {
	private final String groupName;

	private InheritanceNode(String groupName) {
		super("group." + groupName);
		this.groupName = groupName;
	}

	public String getGroupName() { return groupName; }

	public static Builder builder(String groupName) { return new Builder(groupName); }

	/** Builds an inheritance node for one group. */
	public static final class Builder extends NodeBuilder {
		private final String groupName;

		private Builder(String groupName) { this.groupName = groupName; }

		@Override
		public InheritanceNode build() { return new InheritanceNode(groupName); }
	}
}
