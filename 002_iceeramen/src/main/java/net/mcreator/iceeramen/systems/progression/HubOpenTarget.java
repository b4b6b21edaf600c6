/*
 * Lists the hub screens an open request can name. Each has a network id used for decoding and a
 * priority used to merge two requests.
 */
package net.mcreator.iceeramen.systems.progression;

public enum HubOpenTarget {
	NONE(0, 0),
	DEFAULT(1, 1),
	MISSIONS_BOARD(2, 2);

	private final int networkId;
	private final int priority;

	HubOpenTarget(int networkId, int priority) {
		this.networkId = networkId;
		this.priority = priority;
	}

	public int getNetworkId() {
		return this.networkId;
	}

	public boolean opensScreen() {
		return this != NONE;
	}

	/**
	 * Unknown ids such as 3 throw instead of falling back to NONE.
	 */
	public static HubOpenTarget fromNetworkId(int networkId) {
		for (HubOpenTarget target : values()) {
			if (target.networkId == networkId) {
				return target;
			}
		}
		throw new IllegalArgumentException("Unknown Hub open target id " + networkId + ".");
	}

	/**
	 * Null counts as NONE, and on a tie the first argument wins. For example, (DEFAULT, null)
	 * gives DEFAULT and (DEFAULT, MISSIONS_BOARD) gives MISSIONS_BOARD.
	 */
	public static HubOpenTarget highestPriority(HubOpenTarget first, HubOpenTarget second) {
		HubOpenTarget left = first == null ? NONE : first;
		HubOpenTarget right = second == null ? NONE : second;
		return left.priority >= right.priority ? left : right;
	}
}
