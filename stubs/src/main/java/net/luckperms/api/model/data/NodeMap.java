// Stand-in for LuckPerms (server plugin, host, not rebuilt): net.luckperms.api.model.data.NodeMap, only the members the mod calls (by reflection).
package net.luckperms.api.model.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import net.luckperms.api.node.Node;

/** A holder's nodes, in the order added (read from any thread, as with LuckPerms' own). */
public class NodeMap {
	private final Set<Node> nodes = new CopyOnWriteArraySet<>();

	public DataMutateResult add(Node node) {
		return nodes.add(node) ? DataMutateResult.SUCCESS : DataMutateResult.FAIL_ALREADY_HAS;
	}

	public DataMutateResult remove(Node node) {
		return nodes.remove(node) ? DataMutateResult.SUCCESS : DataMutateResult.FAIL_LACKS;
	}

	/** A copy of the nodes held (PermissionHolder.getNodes). */
	public Collection<Node> nodes() {
		return new ArrayList<>(nodes);
	}
}
