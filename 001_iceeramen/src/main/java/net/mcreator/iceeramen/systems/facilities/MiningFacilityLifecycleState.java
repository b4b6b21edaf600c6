package net.mcreator.iceeramen.systems.facilities;

/** Whether a facility is operational or awaiting repair. */
public enum MiningFacilityLifecycleState {
	/**
	 * A facility is in exactly one of these two states.
	 */
	OPERATIONAL, AWAITING_REPAIR
}
