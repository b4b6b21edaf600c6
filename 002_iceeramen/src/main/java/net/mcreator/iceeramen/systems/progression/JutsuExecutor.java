/*
 * Handles a jutsu key press, and optionally its release, which by default returns false.
 */
package net.mcreator.iceeramen.systems.progression;

public interface JutsuExecutor {
	boolean onPress(JutsuCastContext context);

	default boolean onRelease(JutsuCastContext context) {
		return false;
	}
}
