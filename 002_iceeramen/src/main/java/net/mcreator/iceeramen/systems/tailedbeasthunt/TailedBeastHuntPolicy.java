/*
 * Stateless rules for hunt phases, reconnect grace, roster sizes and chains-sealing timing; each
 * method takes plain values and returns a verdict, and the sealer count is shared with the save
 * loader's checks.
 */
package net.mcreator.iceeramen.systems.tailedbeasthunt;

import java.util.Collections;
import java.util.Set;
import java.util.UUID;

public final class TailedBeastHuntPolicy {
    /**
     * Reconnect grace of 60000 ms. Expiry is inclusive, so offlineSince = 0 with now = 60000
     * already counts as expired.
     */
    public static final long RECONNECT_MILLIS = 60000L;
    public static final int CHAINS_SEAL_PARTICIPANTS = 4;
    /**
     * Sealing length in ticks: 1200 ticks is 60 seconds at the standard 20 ticks per second.
     */
    public static final int CHAINS_SEAL_TICKS = 1200;
    private TailedBeastHuntPolicy() {
    }

    public static boolean deathEliminates(String phase) {
        return "ASSEMBLY".equals(phase) || "COMBAT".equals(phase);
    }

    public static boolean reconnectExpired(long offlineSince, long now) {
        return now - offlineSince >= RECONNECT_MILLIS;
    }

    /**
     * A roster of at most 8 must contain the captain, and exactly 6 selected players, captain
     * included, must all come from that roster. Any null argument yields false.
     */
    public static boolean validParticipants(Set<UUID> roster, Set<UUID> selected, UUID captain) {
        return captain != null && roster != null && roster.size() <= 8
            && roster.contains(captain) && selected != null && selected.size() == 6
            && selected.contains(captain) && roster.containsAll(selected);
    }

    public static boolean allAttackersEliminated(Set<UUID> selected, Set<UUID> eliminated) {
        return selected != null && selected.size() == 6 && eliminated != null
            && eliminated.containsAll(selected);
    }

    /**
     * Requires exactly 4 sealers, all drawn from the 6 selected, all having entered, and none
     * eliminated.
     */
    public static boolean validChainsSealers(Set<UUID> selected, Set<UUID> entered, Set<UUID> eliminated, Set<UUID> sealers) {
        return selected != null && selected.size() == 6 && entered != null && eliminated != null
            && sealers != null && sealers.size() == CHAINS_SEAL_PARTICIPANTS && selected.containsAll(sealers)
            && entered.containsAll(sealers) && Collections.disjoint(sealers, eliminated);
    }

    /**
     * A negative start or a clock behind the start returns the full 1200; otherwise the elapsed
     * ticks are subtracted and the result clamped at 0. For example, started 100 with now 400
     * gives 900, and now 1500 gives 0.
     */
    public static int chainsSealingRemaining(long started, long now) {
        if (started < 0L || now < started) {
            return CHAINS_SEAL_TICKS;
        }
        return (int) Math.max(0L, CHAINS_SEAL_TICKS - (now - started));
    }

    public static long remaining(long deadline, long now) {
        return Math.max(0L, deadline - now);
    }
}
