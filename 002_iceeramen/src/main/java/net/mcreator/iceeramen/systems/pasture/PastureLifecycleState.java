package net.mcreator.iceeramen.systems.pasture;

/** Explicit lifecycle mode; ordinary zero-health pastures remain operational. */
public enum PastureLifecycleState {
	OPERATIONAL,
	AUTO_RECONSTRUCTING
}
