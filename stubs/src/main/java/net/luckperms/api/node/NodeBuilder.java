// Stand-in for LuckPerms (server plugin, host, not rebuilt): net.luckperms.api.node.NodeBuilder, only the members the mod calls (by reflection).
package net.luckperms.api.node;

/** Builds a node. */
public abstract class NodeBuilder {
	public abstract Node build();
}
