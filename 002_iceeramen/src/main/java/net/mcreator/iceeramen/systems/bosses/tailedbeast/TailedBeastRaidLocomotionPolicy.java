package net.mcreator.iceeramen.systems.bosses.tailedbeast;

/** Movement modes a raid boss can use. */
public enum TailedBeastRaidLocomotionPolicy {
	GROUND_FOLLOWING,
	NATIVE_FLOATING_GROUND_FOLLOWING,
}
