/*
 * Holds one node of a clan tree: a requirement id, a jpCost, a grid position, the ids it depends
 * on and the ids it is drawn from. Static factories build either ordinary nodes or placeholder
 * nodes that cost zero and carry a locked description.
 */
package net.mcreator.iceeramen.systems.progression;

public final class ClanTreeNodeSpec {
	/**
	 * These package-visible fields can be read directly by code in this package, without getters.
	 */
	final String requirementId;
	final int jpCost;
	final int x;
	final int y;
	final String[] prerequisites;
	final String[] visualParents;
	final String lockedDescription;

	private ClanTreeNodeSpec(String requirementId, int jpCost, int x, int y, String[] prerequisites, String[] visualParents) {
		this(requirementId, jpCost, x, y, prerequisites, visualParents, null);
	}

	private ClanTreeNodeSpec(String requirementId, int jpCost, int x, int y, String[] prerequisites, String[] visualParents, String lockedDescription) {
		this.requirementId = requirementId;
		this.jpCost = jpCost;
		this.x = x;
		this.y = y;
		this.prerequisites = prerequisites;
		this.visualParents = visualParents;
		this.lockedDescription = lockedDescription;
	}

	/**
	 * Placeholder node: zero cost, with one parent used both as prerequisite and as visual parent.
	 * Passing a null description makes isWorkInProgress return false, so the node looks ordinary.
	 */
	public static ClanTreeNodeSpec workInProgress(String requirementId, int x, int y, String parent, String description) {
		return new ClanTreeNodeSpec(requirementId, 0, x, y, new String[]{parent}, new String[]{parent}, description);
	}

	public boolean isWorkInProgress() {
		return lockedDescription != null;
	}

	public static ClanTreeNodeSpec node(String requirementId, int jpCost, int x, int y, String parent) {
		return new ClanTreeNodeSpec(requirementId, jpCost, x, y, new String[]{parent}, new String[]{parent});
	}

	/**
	 * The arrays are cloned, so later changes to the caller's arrays do not reach this node; the
	 * single-parent overload builds fresh arrays instead.
	 */
	public static ClanTreeNodeSpec node(String requirementId, int jpCost, int x, int y, String[] prerequisites, String[] visualParents) {
		return new ClanTreeNodeSpec(requirementId, jpCost, x, y, prerequisites.clone(), visualParents.clone());
	}

	public String getRequirementId() {
		return requirementId;
	}
}
