package net.mcreator.iceeramen.systems.dungeons.run.encounter;

/**
 * Pure scheduler for a room's sub-waves: a break, a trigger, a loading hand-off
 * to the caller, a paced trickle of the reserve, then a clearing check before the
 * next break. No Minecraft types, all moments are explicit {@code long} ticks.
 */
public final class DungeonWavePacer {
    /** Break before the first sub-wave's trigger. */
    public static final int FIRST_BREAK_TICKS = 40;
    /** Break between a cleared sub-wave and the next one's trigger. */
    public static final int BREAK_TICKS = 80;

    /** Phases. LOADING waits for the caller's {@link #load}. */
    public enum Phase { IDLE, BREAK, TRIGGER, LOADING, SPAWNING, CLEARING, DONE }

    /** What to do this tick; {@link #begin} >= 0 consumes a sub-wave this tick. */
    public static final class Step {
        /** Sub-wave index to begin, or -1. */
        public int begin = -1;
        /** The set piece is now due -- the caller recruits it mid-wave. */
        public boolean setPiece;
        /** Reserve members to spawn this tick. */
        public int trickle;

        /**
         * Called at the top of every tick, so nothing from the previous tick carries over into
         * this one.
         */
        void reset() { begin = -1; setPiece = false; trickle = 0; }

        public boolean isEmpty() {
            return begin < 0 && !setPiece && trickle == 0;
        }
    }

    /** Number of sub-waves in the room. */
    private final int subWaves;

    /**
     * The same Step instance is returned on every tick, so the caller must read it before calling
     * tick again.
     */
    private final Step step = new Step();

    private Phase phase = Phase.IDLE;
    private int index;
    private long readyAt;

    public DungeonWavePacer(int subWaves) {
        // A negative count is treated as zero, which makes start go straight to DONE.
        this.subWaves = Math.max(0, subWaves);
    }

    /** Begin (or skip, with no sub-waves) the room at {@code now}. */
    public void start(long now) {
        index = 0;
        readyAt = now + FIRST_BREAK_TICKS;
        phase = subWaves == 0 ? Phase.DONE : Phase.BREAK;
    }

    /**
     * The caller answers the tick that opened the LOADING phase once the sub-wave
     * is loaded. {@code reserveCount} is the number still to trickle in;
     * {@code hasSetPiece} makes the set piece due on the first pulse.
     */
    public void load(int reserveCount, boolean hasSetPiece, long now) {
        // A load outside LOADING, including a repeated one, is ignored.
        if (phase != Phase.LOADING) {
            return;
        }
        this.reserve = Math.max(0, reserveCount);
        this.setPiecePending = hasSetPiece;
        // The first pulse is due immediately.
        this.nextPulse = now;
        this.phase = Phase.SPAWNING;
    }

    /** Spawn cadence: a pulse every 60 ticks, up to 2 reserve members per pulse. */
    public static final int PULSE_TICKS = 60;
    public static final int PER_PULSE = 2;

    private long nextPulse;
    private int reserve;
    private boolean setPiecePending;

    /**
     * Advance one tick. {@code alive} = group members alive, {@code cap} = the
     * population cap, {@code triggered} = the current sub-wave's trigger fired.
     */
    public Step tick(long now, int alive, int cap, boolean triggered) {
        step.reset();
        switch (phase) {
            case BREAK:
                if (now >= readyAt) {
                    // The trigger is checked on the same tick the break ends.
                    phase = Phase.TRIGGER;
                    break;
                }
                return step;
            case TRIGGER:
                break;
            case SPAWNING:
                // Pulses only while below the cap; the set piece goes out first,
                // then the reserve trickles in.
                if (now >= nextPulse && alive < cap) {
                    if (setPiecePending) {
                        setPiecePending = false;
                        step.setPiece = true;
                    } else {
                        // Never more than the remaining reserve or the room left under the cap.
                        // For example, reserve 5, cap 8 and alive 7 gives 1.
                        int n = Math.min(PER_PULSE, Math.min(reserve, cap - alive));
                        reserve -= n;
                        step.trickle = n;
                    }
                    // A set piece pulse spends a whole pulse, so the first trickle comes 60 ticks
                    // after it. Only a pulse that fired moves this, so a pulse held back by the
                    // cap fires as soon as alive drops below it.
                    nextPulse = now + PULSE_TICKS;
                }
                // This is checked even on ticks without a pulse, so a load with no reserve and no
                // set piece reaches CLEARING on the next tick.
                if (reserve <= 0 && !setPiecePending) {
                    phase = Phase.CLEARING;
                }
                return step;
            case CLEARING:
                // The next break is timed from the tick the group was found empty.
                if (alive <= 0) {
                    index++;
                    readyAt = now + BREAK_TICKS;
                    phase = index >= subWaves ? Phase.DONE : Phase.BREAK;
                }
                return step;
            default: // IDLE / LOADING / DONE advance externally
                return step;
        }
        // Reached from BREAK and TRIGGER. Without the trigger the phase stays TRIGGER and is
        // checked again each tick, and begin is set only once per sub-wave.
        if (triggered) {
            step.begin = index;
            phase = Phase.LOADING;
        }
        return step;
    }

    public Phase phase() { return phase; }
    public int index() { return index; }
    /** The sub-wave's unspawned reserve. */
    public int reserve() { return reserve; }
    /** The set piece is still owed to this sub-wave. */
    public boolean setPiecePending() { return setPiecePending; }
    public long readyAt() { return readyAt; }
    public boolean isDone() { return phase == Phase.DONE; }
}
