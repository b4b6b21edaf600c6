/*
 * Names the lifecycle states a facility's domain state can take.
 */
package net.mcreator.iceeramen.systems.facilities;

public enum MiningFacilityLifecycleState{OPERATIONAL,AWAITING_REPAIR,@Deprecated AUTOMATIC_RECONSTRUCTION}
