/*
 * Tracks one summon's variant, phase, phase-start tick, used flag and end reason, driven by game
 * ticks that callers pass in. Each transition resets started, so elapsed counts from the start of
 * the current phase. MATERIALIZING becomes READY after 60 ticks, beginAction moves READY to
 * REPAIRING or PULLING, and PULLING becomes CHEWING after 64 ticks. dismiss moves any phase to
 * DISMISSING, and finished reports true after 60 ticks there. The static clip and clipTime turn a
 * phase and seconds into an animation clip name and time.
 */
package net.mcreator.iceeramen.systems.jutsu;

public final class KingOfHellLifecycle {
    public enum Variant {
        /**
         * Each value gives an id, health, chakra and cooldown; REPAIR has 500 health, 200 chakra
         * and a cooldown of 3600.
         */
        REPAIR("rinnegan_king_of_hell_repair", 500, 200, 3600), INTERROGATE("rinnegan_king_of_hell_interrogate", 1000, 500, 1200);

        public final String id;
        public final int health;
        public final int chakra;
        public final int cooldown;

        Variant(String id, int health, int chakra, int cooldown) {
            this.id = id;
            this.health = health;
            this.chakra = chakra;
            this.cooldown = cooldown;
        }

        /**
         * Linear search that returns null for an unknown id or for null.
         */
        public static Variant forId(String id) {
            for (Variant value : values())
                if (value.id.equals(id)) return value;
            return null;
        }
    }

    /**
     * KingOfHellEntity syncs these as ordinals, so their order matters.
     */
    public enum Phase {MATERIALIZING, READY, REPAIRING, PULLING, CHEWING, DISMISSING}

    public enum End {MANUAL, OWNER_CLEANUP, DESTROYED, COMPLETED, REVIVED}

    public final Variant variant;
    private Phase phase = Phase.MATERIALIZING;
    private long started;
    /**
     * used is set by beginAction; end is set once by dismiss.
     */
    private boolean used;
    private End end;

    public KingOfHellLifecycle(Variant variant, long now) {
        this.variant = variant;
        this.started = now;
    }

    public Phase phase() {
        return phase;
    }

    public long started() {
        return started;
    }

    /**
     * Clamped to 0 and Integer.MAX_VALUE, e.g. started 100 and now 160 give 60, and a now before
     * started gives 0.
     */
    public int elapsed(long now) {
        return (int) Math.max(0L, Math.min(Integer.MAX_VALUE, now - started));
    }

    public boolean unusedRepair() {
        return variant == Variant.REPAIR && !used && end == null;
    }

    public boolean canRevive() {
        return unusedRepair() && phase == Phase.READY;
    }

    public boolean vulnerable() {
        return phase != Phase.MATERIALIZING && phase != Phase.DISMISSING;
    }

    /**
     * Returns true only on the call that makes the transition.
     */
    public boolean ready(long now) {
        if (phase != Phase.MATERIALIZING || elapsed(now) < 60) return false;
        transition(Phase.READY, now);
        return true;
    }

    public boolean beginAction(long now) {
        if (phase != Phase.READY) return false;
        used = true;
        transition(variant == Variant.REPAIR ? Phase.REPAIRING : Phase.PULLING, now);
        return true;
    }

    /**
     * Chewing can start 64 ticks into pulling; canCapture already allows capture from tick 28.
     */
    public boolean beginChewing(long now) {
        if (phase != Phase.PULLING || elapsed(now) < 64) return false;
        transition(Phase.CHEWING, now);
        return true;
    }

    public boolean canCapture(long now) {
        return phase == Phase.PULLING && elapsed(now) >= 28;
    }

    /**
     * True at chewing ticks 20, 40 up to 120, which gives six pulses; tick 0 is excluded.
     */
    public boolean pulse(long now) {
        int tick = elapsed(now);
        return phase == Phase.CHEWING && tick > 0 && tick <= 120 && tick % 20 == 0;
    }

    /**
     * Repairing ends after 100 ticks and chewing after 120, the same tick as the last pulse.
     */
    public boolean actionComplete(long now) {
        return phase == Phase.REPAIRING && elapsed(now) >= 100 || phase == Phase.CHEWING && elapsed(now) >= 120;
    }

    /**
     * Only the first reason is kept; later calls return false.
     */
    public boolean dismiss(End reason, long now) {
        if (end != null) return false;
        end = reason;
        transition(Phase.DISMISSING, now);
        return true;
    }

    /**
     * Only an unused REPAIR that ended by MANUAL or OWNER_CLEANUP qualifies.
     */
    public boolean refund() {
        return variant == Variant.REPAIR && !used && (end == End.MANUAL || end == End.OWNER_CLEANUP);
    }

    public boolean finished(long now) {
        return phase == Phase.DISMISSING && elapsed(now) >= 60;
    }

    private void transition(Phase next, long now) {
        phase = next;
        started = now;
    }

    public static String clip(Phase phase, double seconds) {
        switch (phase) {
            case MATERIALIZING:
            case DISMISSING:
                return "summon";
            case REPAIRING:
                return seconds < 0.4875 ? "close_mouth" : "idle_closed";
            case PULLING:
                return "tongue_arms";
            case CHEWING:
                return "chew";
            default:
                return "idle_open";
        }
    }

    /**
     * At 1 second into dismissal the summon clip is at 2.0 seconds, and after 3 seconds it stays
     * at 0. Repairing shifts by 0.4875 seconds so idle_closed starts at 0.
     */
    public static double clipTime(Phase phase, double seconds) {
        // Dismissal plays the summon clip backwards.
        if (phase == Phase.DISMISSING) return Math.max(0.0, 3.0 - seconds);
        if (phase == Phase.REPAIRING && seconds >= 0.4875)
            return seconds - 0.4875;
        return seconds;
    }
}
