/*
 * Shared constants with no logic: two tracking ranges and four update intervals that callers
 * choose from for each kind of jutsu entity.
 */
package net.mcreator.iceeramen.systems.jutsu;

/**
 * Tracking ranges and update intervals for jutsu entities.
 */
public final class JutsuNetworkProfiles {
    public static final int NORMAL_TRACKING_RANGE = 64;
    public static final int LARGE_EFFECT_TRACKING_RANGE = 96;

    public static final int STRAIGHT_PROJECTILE_INTERVAL = 3;
    public static final int FAST_OR_HOMING_INTERVAL = 2;
    public static final int CONTROLLER_INTERVAL = 3;
    public static final int STATIC_EFFECT_INTERVAL = 10;

    private JutsuNetworkProfiles() {
    }
}
