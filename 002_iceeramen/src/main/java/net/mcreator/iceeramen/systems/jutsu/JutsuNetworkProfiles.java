/*
 * Holds fixed tracking ranges and update intervals for jutsu entities, as named constants that
 * other code can read. KIRIN_EFFECT_TRACKING_RANGE is defined as the massive range, so changing
 * that one value changes both.
 */
package net.mcreator.iceeramen.systems.jutsu;

/** Server-owned tracking and sync ranges for expensive jutsu presentations. */
public final class JutsuNetworkProfiles {
	public static final int NORMAL_TRACKING_RANGE = 64;
	public static final int LARGE_EFFECT_TRACKING_RANGE = 96;
	public static final int MASSIVE_EFFECT_TRACKING_RANGE = 192;
	public static final int KIRIN_EFFECT_TRACKING_RANGE = MASSIVE_EFFECT_TRACKING_RANGE;

	public static final int STRAIGHT_PROJECTILE_INTERVAL = 3;
	public static final int FAST_OR_HOMING_INTERVAL = 2;
	public static final int CONTROLLER_INTERVAL = 3;
	public static final int STATIC_EFFECT_INTERVAL = 10;
	private JutsuNetworkProfiles() {
	}
}
