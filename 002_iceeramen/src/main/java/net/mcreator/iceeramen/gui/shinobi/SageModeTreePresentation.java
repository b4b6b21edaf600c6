/*
 * Recognises nodes of the "sage" cluster in the "mode" tree, and edges between two such nodes
 * where the target lists the source as a visual parent. colorForNode gives each node a fixed
 * colour, taken from its own id or, failing that, from its first visual parent with a known
 * colour; otherwise it uses a default green.
 */
package net.mcreator.iceeramen.gui.shinobi;

import net.mcreator.iceeramen.systems.progression.JutsuTreeNode;

/** Client-only Sage Mode topology and deterministic lineage colours. */
public final class SageModeTreePresentation {
	private SageModeTreePresentation() {
	}

	public static boolean isSageNode(JutsuTreeNode node) {
		return node != null && "mode".equals(node.getTreeKey()) && "sage".equals(node.getClusterKey());
	}

	public static boolean isSageEdge(JutsuTreeNode from, JutsuTreeNode to) {
		return isSageNode(from) && isSageNode(to) && to.getVisualParentNodeIds().contains(from.getId());
	}

	public static int colorForNode(JutsuTreeNode node) {
		int color = colorForMode(node.getId());
		// Zero means "no colour known". It cannot clash with a real colour, because every mapped
		// colour has a full alpha byte.
		if (color != 0) {
			return color;
		}
		// Parents are tried in list order, so the first parent with a mapped colour wins.
		for (String parentId : node.getVisualParentNodeIds()) {
			color = colorForMode(parentId);
			if (color != 0) {
				return color;
			}
		}
		return 0xFF70E8B0;
	}

	/**
	 * Maps only the five named sage ids; every other id returns 0.
	 */
	private static int colorForMode(String id) {
		switch (id) {
			case "sage_dragon":
				return 0xFF70E8B0;
			case "sage_snake":
				return 0xFFB276FF;
			case "sage_perfect_toad":
				return 0xFFFFDF4A;
			case "sage_imperfect_toad":
				return 0xFFFF4A4A;
			case "sage_hashirama":
				return 0xFF32B84A;
			default:
				return 0;
		}
	}
}
