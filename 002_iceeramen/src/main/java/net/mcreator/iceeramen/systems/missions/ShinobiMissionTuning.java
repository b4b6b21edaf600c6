/*
 * Holds package-private constants that scale daily mission targets and rewards.
 */
package net.mcreator.iceeramen.systems.missions;

final class ShinobiMissionTuning {
    static final int DAILY_TARGET_COUNT_MULTIPLIER = 3;
    static final double DAILY_REWARD_XP_MULTIPLIER = 3.5D;

    private ShinobiMissionTuning() {
    }
}
