/*
 * Fixed phase durations in ticks, plus pure helpers that size brackets, objective counts and
 * promotion slots, and decide timeout winners.
 */
package net.mcreator.iceeramen.systems.exams;

public final class LoreChuninEventRules {
    public static final int TEAM_SIZE = 3;
    /**
     * In ticks, at 20 per second 6000 is five minutes.
     */
    public static final long SELECTION_TICKS = 6000L;
    public static final long RECONNECT_TICKS = 1200L;
    public static final long DEPLOY_TICKS = 1200L;
    public static final long FREEZE_TICKS = 600L;
    public static final long FOREST_TICKS = 18000L;
    public static final long TOWER_GRACE_TICKS = 3600L;
    public static final long READY_TICKS = 600L;
    public static final long FIGHT_TICKS = 8400L;

    private LoreChuninEventRules() {
    }

    /**
     * Paired objective count grows sublinearly with team count and never exceeds the team count.
     */
    public static int scrollPairs(int completedTeams) {
        if (completedTeams <= 0) {
            return 0;
        }
        return Math.min(completedTeams, Math.max(1, (int) Math.floor(3.0 * Math.sqrt(completedTeams) - 2.0)));
    }

    /**
     * Returns the smallest power of two at or above the entrant count, so 5 gives 8 and 0 gives 0.
     * Counts outside 0 to 4096 throw.
     */
    public static int bracketCapacity(int entrants) {
        if (entrants < 0 || entrants > 4096) {
            throw new IllegalArgumentException("entrant count");
        }
        int capacity = 1;
        while (capacity < entrants) {
            capacity <<= 1;
        }
        return entrants == 0 ? 0 : capacity;
    }

    /**
     * Chooses the power-of-two slot count below the bracket capacity that is nearest to a 20%
     * advancement target.
     */
    public static int promotionSlots(int entrants) {
        if (entrants <= 0) {
            return 0;
        }
        int best = 1;
        double bestDistance = Math.abs(1.0 / entrants - 0.20);
        for (int candidate = 2; candidate < bracketCapacity(entrants); candidate <<= 1) {
            double distance = Math.abs((double) candidate / entrants - 0.20);
            if (distance < bestDistance - 1.0e-9) {
                best = candidate;
                bestDistance = distance;
            }
        }
        return best;
    }

    /**
     * Percentage-first timeout comparison. Ties in normalized health are reported as -1;
     * neither team's raw health determines the victor.
     */
    public static int timeoutWinner(float firstHealth, float firstMax,
                                    float secondHealth, float secondMax) {
        double first = firstMax > 0.0F ? clamp(firstHealth / firstMax) : 0.0;
        double second = secondMax > 0.0F ? clamp(secondHealth / secondMax) : 0.0;
        return Math.abs(first - second) < 1.0e-6 ? -1 : first > second ? 0 : 1;
    }

    private static double clamp(double value) {
        return Math.max(0.0, Math.min(1.0, value));
    }
}
