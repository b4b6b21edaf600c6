package net.mcreator.iceeramen.systems.jutsu;

/** Lets a Namikaze kunai impact resolve only once. */
final class NamikazeSingleImpactGate {
	private boolean resolved;

	/**
	 * Succeeds once only. Later calls, or a call for an already removed projectile, return false.
	 */
	boolean claim(final boolean projectileAlreadyRemoved) {
		if (resolved || projectileAlreadyRemoved) {
			return false;
		}
		resolved = true;
		return true;
	}

	boolean isResolved() {
		return resolved;
	}
}
