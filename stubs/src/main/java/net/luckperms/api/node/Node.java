// Stand-in for LuckPerms (server plugin, host, not rebuilt): net.luckperms.api.node.Node, only the members the mod calls (by reflection).
package net.luckperms.api.node;

/** A permission node, equal to another of the same key. */
public abstract class Node {
	private final String key;

	protected Node(String key) { this.key = key; }

	@Override
	public boolean equals(Object other) { return other instanceof Node && ((Node) other).key.equals(key); }

	@Override
	public int hashCode() { return key.hashCode(); }
}
