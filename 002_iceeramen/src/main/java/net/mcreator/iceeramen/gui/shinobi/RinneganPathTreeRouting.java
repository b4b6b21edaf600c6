/*
 * Decides which jutsu tree nodes belong to the rinnegan clusters, and which edges run from the
 * rinnegan_tengai_shinsei node to one of the rollable path nodes. spinePoint gives a position
 * along the L-shaped connector for such an edge, moving sideways first and then vertically.
 */
package net.mcreator.iceeramen.gui.shinobi;

import net.mcreator.iceeramen.systems.progression.JutsuTreeNode;
import net.mcreator.iceeramen.systems.progression.RinneganPathProgression;

/** Client geometry for the Tengai Shinsei spine edges. */
public final class RinneganPathTreeRouting {
	public static final int CONNECTOR_COLOR = 0xFFB780FF;

	private RinneganPathTreeRouting() {}

	public static boolean isRinneganNode(JutsuTreeNode node) {
		// Matches the bare "rinnegan" cluster key or any key with the "rinnegan_" prefix.
		return node != null && ("rinnegan".equals(node.getClusterKey()) || node.getClusterKey().startsWith("rinnegan_"));
	}

	public static boolean isSpineEdge(JutsuTreeNode from, JutsuTreeNode to) {
		if (from == null || to == null || !"rinnegan_tengai_shinsei".equals(from.getId()))
			return false;
		// A linear scan: the edge counts only when its target id equals the node id of some
		// rollable path definition.
		for (RinneganPathProgression.PathDefinition path : RinneganPathProgression.getRollablePaths()) {
			if (path.getNodeId().equals(to.getId()))
				return true;
		}
		return false;
	}

	/** Point along an L-shaped path: horizontal leg first, then vertical, with progress normalized by total length. */
	public static double[] spinePoint(JutsuTreeNode from, JutsuTreeNode to, double progress) {
		double horizontal = Math.abs(to.getX() - from.getX());
		double vertical = Math.abs(to.getY() - from.getY());
		// Progress is clamped to 0..1 and scaled by the total leg length. For example, from (0,0)
		// to (30,40) at 0.5, the distance travelled is 35, which is past the 30-unit horizontal
		// leg, so the point is (30, 5).
		double travelled = Math.max(0.0D, Math.min(1.0D, progress)) * (horizontal + vertical);
		if (travelled <= horizontal && horizontal > 0.0D) {
			return new double[] { from.getX() + (to.getX() - from.getX()) * travelled / horizontal, from.getY() };
		}
		// Covers the vertical leg. It also covers a zero-length horizontal leg, and when the
		// vertical leg is zero it returns the endpoint, which avoids dividing by zero.
		return new double[] {
				to.getX(),
				vertical == 0.0D ? to.getY() : from.getY() + (to.getY() - from.getY()) * (travelled - horizontal) / vertical};
	}
}
