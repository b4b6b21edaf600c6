/*
 * Holds a set of phased, timed events, each with participants, scrolls and a list of one-on-one
 * matches, and stores them as nested NBT compounds in world saved data. Saving writes a schema
 * version, a receipt and every event; Event.write hands each participant, scroll and match to its
 * own writer. Loading rebuilds events through static read methods that throw
 * IllegalArgumentException on any bad value, and the loader drops each event that throws. Inside
 * Event.read the order matters: players come before scrolls and matches, and matches come before
 * the queue and the current match, because each later step checks ids gathered by an earlier one.
 * changed replaces the receipt and calls the inherited method.
 */
package net.mcreator.iceeramen.systems.exams;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraft.world.storage.WorldSavedData;

public final class LoreChuninEventSavedData extends WorldSavedData {

    public static final String DATA_NAME = "iceeramen_lore_chunin_events";
    public static final int SCHEMA_VERSION = 1;
    /**
     * These caps bound both the integers read from NBT and the list sizes; a value beyond a cap
     * makes the read throw, so the event is dropped rather than clamped.
     */
    private static final int MAX_PLAYERS = 4096;
    private static final int MAX_TEAMS = 4096;
    private static final int MAX_ROUND_CAPACITY = 4096;
    private static final int MAX_PROMOTIONS = 4096;
    private static final int MAX_SCROLLS = 8192;
    private static final int MAX_MATCHES = 8192;
    /**
     * Keyed by event id in insertion order; active() relies on this order to pick the first
     * unfinished event, and saving writes events in the same order.
     */
    final Map<UUID, Event> events = new LinkedHashMap<>();
    /**
     * Random for each new instance; changed() replaces it, and loading replaces it with the stored
     * value when one is present.
     */
    UUID receipt = UUID.randomUUID();

    public enum Phase {
        TEAM_SELECTION,
        DEPLOY_COUNTDOWN,
        FOD_PREPARATION,
        FOD_ACTIVE,
        TOWER_GRACE,
        TOURNAMENT,
        COMPLETE,
        CANCELLED
    }

    public enum MatchState {
        QUEUED,
        READY,
        ACTIVE,
        SUSPENDED,
        DONE
    }

    /**
     * One event: phase, timers, counts, participants, scrolls, matches, a queue of match ids and a
     * pointer to the current match. After a load, every id in queue and currentMatch names an
     * entry in matches.
     */
    public static final class Event {
        final UUID id;
        Phase phase = Phase.TEAM_SELECTION;
        long remaining = 6000L;
        long attendance = 1200L;
        int revision = 1;
        int teamSlots;
        int roundCapacity;
        int entrants;
        int promotionSlots;
        int nextWarning = 419;
        String notice = "";
        final Map<UUID, Participant> players = new LinkedHashMap<>();
        final Map<UUID, Scroll> scrolls = new LinkedHashMap<>();
        final List<Match> matches = new ArrayList<>();
        final List<UUID> queue = new ArrayList<>();
        UUID currentMatch;
        /**
         * A null id is rejected so that every Event can serve as a key in the outer map.
         */
        Event(UUID id) {
            if (id == null) throw new IllegalArgumentException("event id");
            this.id = id;
        }
        public boolean finished() {
            return phase == Phase.COMPLETE || phase == Phase.CANCELLED;
        }
        /**
         * Scans matches in list order; returns null when currentMatch is null or names no listed
         * match, so callers must handle null.
         */
        Match match() {
            for (Match match : matches) {
                if (match.id.equals(currentMatch)) return match;
            }
            return null;
        }
        /**
         * Lists are written in iteration order, so insertion order of the maps and the order of
         * matches and queue survive a save and reload.
         */
        CompoundNBT write() {
            CompoundNBT n = new CompoundNBT();
            n.func_186854_a("Id", id);
            n.func_74778_a("Phase", phase.name());
            n.func_74772_a("Remaining", remaining);
            n.func_74772_a("Attendance", attendance);
            n.func_74768_a("Revision", revision);
            n.func_74768_a("TeamSlots", teamSlots);
            n.func_74768_a("RoundCapacity", roundCapacity);
            n.func_74768_a("Entrants", entrants);
            n.func_74768_a("PromotionSlots", promotionSlots);
            n.func_74768_a("NextWarning", nextWarning);
            n.func_74778_a("Notice", notice);
            ListNBT pList = new ListNBT();
            for (Participant player : players.values()) pList.add(player.write());
            n.func_218657_a("Players", pList);
            ListNBT sList = new ListNBT();
            for (Scroll scroll : scrolls.values()) sList.add(scroll.write());
            n.func_218657_a("Scrolls", sList);
            ListNBT mList = new ListNBT();
            for (Match match : matches) mList.add(match.write());
            n.func_218657_a("Matches", mList);
            ListNBT qList = new ListNBT();
            for (UUID id : queue) {
                CompoundNBT item = new CompoundNBT();
                item.func_186854_a("Id", id);
                qList.add(item);
            }
            n.func_218657_a("Queue", qList);
            // The key is omitted when there is no current match, and read treats a missing key as
            // null.
            if (currentMatch != null) n.func_186854_a("CurrentMatch", currentMatch);
            return n;
        }
        /**
         * Throws IllegalArgumentException at the first rule broken, including an unknown phase
         * name from Phase.valueOf; nextWarning and notice are taken as stored without checks.
         */
        static Event read(CompoundNBT n) {
            Event e = new Event(uuid(n, "Id"));
            e.phase = Phase.valueOf(n.func_74779_i("Phase"));
            e.remaining = nonnegative(n.func_74763_f("Remaining"));
            e.attendance = nonnegative(n.func_74763_f("Attendance"));
            e.revision = Math.max(1, n.func_74762_e("Revision"));
            e.teamSlots = bounded(n.func_74762_e("TeamSlots"), 0, MAX_TEAMS);
            e.roundCapacity = bounded(n.func_74762_e("RoundCapacity"), 0, MAX_ROUND_CAPACITY);
            e.entrants = bounded(n.func_74762_e("Entrants"), 0, MAX_PLAYERS);
            e.promotionSlots = bounded(n.func_74762_e("PromotionSlots"), 0, MAX_PROMOTIONS);
            e.nextWarning = n.func_74762_e("NextWarning");
            e.notice = n.func_74779_i("Notice");
            // Players must be read first, because the scroll, match and team checks below look
            // players up in this map.
            ListNBT players = n.func_150295_c("Players", 10);
            if (players.size() > MAX_PLAYERS) throw new IllegalArgumentException("players");
            for (int i = 0; i < players.size(); i++) {
                Participant player = Participant.read(players.func_150305_b(i));
                if (e.players.put(player.id, player) != null) throw new IllegalArgumentException("duplicate player");
            }
            ListNBT scrolls = n.func_150295_c("Scrolls", 10);
            if (scrolls.size() > MAX_SCROLLS) throw new IllegalArgumentException("scrolls");
            // Holds strings of holder id and scroll kind, so one player may carry at most one
            // scroll of each kind. Example: a holder with two scrolls whose heaven is true yields
            // the key "id:true" twice, the second add returns false, and the event is rejected.
            Set<String> heavenlyHolderPairs = new HashSet<>();
            for (int i = 0; i < scrolls.size(); i++) {
                Scroll scroll = Scroll.read(scrolls.func_150305_b(i));
                if (scroll.holder != null &&
                        (!e.players.containsKey(scroll.holder)
                                || !heavenlyHolderPairs.add(scroll.holder + ":" + scroll.heaven)))
                    throw new IllegalArgumentException("holder");
                if (e.scrolls.put(scroll.id, scroll) != null) throw new IllegalArgumentException("duplicate scroll");
            }
            ListNBT matches = n.func_150295_c("Matches", 10);
            if (matches.size() > MAX_MATCHES) throw new IllegalArgumentException("matches");
            Set<UUID> matchIds = new HashSet<>();
            for (int i = 0; i < matches.size(); i++) {
                Match match = Match.read(matches.func_150305_b(i));
                // Each side that is set must be a known player, the two sides must differ, and
                // match ids must be unique; a match whose first side is null passes the
                // self-pairing test.
                if ((match.a != null && !e.players.containsKey(match.a))
                        || (match.b != null && !e.players.containsKey(match.b))
                        || (match.a != null && match.a.equals(match.b)) || !matchIds.add(match.id))
                    throw new IllegalArgumentException("match player");
                e.matches.add(match);
            }
            // Each queue entry must name a match read above and may appear once, so the queue can
            // never be longer than the match list.
            ListNBT queue = n.func_150295_c("Queue", 10);
            Set<UUID> queuedIds = new HashSet<>();
            for (int i = 0; i < queue.size(); i++) {
                UUID id = uuid(queue.func_150305_b(i), "Id");
                if (!matchIds.contains(id) || !queuedIds.add(id)) throw new IllegalArgumentException("queued match");
                e.queue.add(id);
            }
            e.currentMatch = optionalUuid(n, "CurrentMatch");
            if (e.currentMatch != null && !matchIds.contains(e.currentMatch))
                throw new IllegalArgumentException("current match");
            // Head count per team, sized by teamSlots; with teamSlots 0, any player whose team is
            // 0 or more fails the range check below.
            int[] teamMembers = new int[e.teamSlots];
            for (Participant player : e.players.values()) {
                // Team -1 always passes the upper bound; a confirmed player must also be admitted
                // and on a team.
                if (player.team >= e.teamSlots || (player.confirmed
                        && (!player.admitted || player.team < 0))) throw new IllegalArgumentException(
                        "team membership");
                // Only players who are admitted, not removed and on a team are counted, and a
                // fourth such player on one team rejects the event. Example: three active members
                // plus one removed member on team 2 count as 3 and are accepted.
                if (!player.removed && player.admitted && player.team >= 0 && ++teamMembers[player.team] > 3)
                    throw new IllegalArgumentException("overfull team");
            }
            return e;
        }
    }

    /**
     * Per-player record held in Event.players; team is -1 when unassigned, and any of the three
     * positions may be null.
     */
    public static final class Participant {
        final UUID id;
        final String name;
        int team = -1;
        int lastActionRevision;
        boolean confirmed;
        boolean admitted;
        boolean removed;
        boolean qualified;
        boolean eliminated;
        boolean towerEntered, needsRespawn, resetOnReturn, promotionOwed, promoted, paid;
        long grace = 1200L;
        long duelGrace = 1200L;
        long payout;
        String placement = "";
        Vector3d spawn;
        Vector3d pendingReturn;
        Vector3d last;
        /**
         * A null id or a name over 64 characters is rejected; a null name becomes "Player".
         */
        Participant(UUID id, String name) {
            if (id == null || name != null && name.length() > 64) throw new IllegalArgumentException("player identity");
            this.id = id;
            this.name = name == null ? "Player" : name;
        }
        CompoundNBT write() {
            CompoundNBT n = new CompoundNBT();
            n.func_186854_a("Id", id);
            n.func_74778_a("Name", name);
            n.func_74768_a("Team", team);
            n.func_74768_a("LastActionRevision", lastActionRevision);
            n.func_74757_a("Confirmed", confirmed);
            n.func_74757_a("Admitted", admitted);
            n.func_74757_a("Removed", removed);
            n.func_74757_a("Qualified", qualified);
            n.func_74757_a("Eliminated", eliminated);
            n.func_74757_a("TowerEntered", towerEntered);
            n.func_74757_a("NeedsRespawn", needsRespawn);
            n.func_74757_a("ResetOnReturn", resetOnReturn);
            n.func_74757_a("PromotionOwed", promotionOwed);
            n.func_74757_a("Promoted", promoted);
            n.func_74757_a("Paid", paid);
            n.func_74772_a("Grace", grace);
            n.func_74772_a("DuelGrace", duelGrace);
            n.func_74772_a("Payout", payout);
            n.func_74778_a("Placement", placement);
            putVector(n, "Spawn", spawn);
            putVector(n, "PendingReturn", pendingReturn);
            putVector(n, "Last", last);
            return n;
        }
        static Participant read(CompoundNBT n) {
            Participant p = new Participant(uuid(n, "Id"), n.func_74779_i("Name"));
            // Allows -1 to 4095 here; Event.read then checks the team against the event's
            // teamSlots.
            p.team = bounded(n.func_74762_e("Team"), -1, MAX_TEAMS - 1);
            p.lastActionRevision = Math.max(0, n.func_74762_e("LastActionRevision"));
            p.confirmed = n.func_74767_n("Confirmed");
            p.admitted = n.func_74767_n("Admitted");
            p.removed = n.func_74767_n("Removed");
            p.qualified = n.func_74767_n("Qualified");
            p.eliminated = n.func_74767_n("Eliminated");
            p.towerEntered = n.func_74767_n("TowerEntered");
            p.needsRespawn = n.func_74767_n("NeedsRespawn");
            p.resetOnReturn = n.func_74767_n("ResetOnReturn");
            p.promotionOwed = n.func_74767_n("PromotionOwed");
            p.promoted = n.func_74767_n("Promoted");
            p.paid = n.func_74767_n("Paid");
            // Both grace timers are capped at 1200 instead of rejected when larger, unlike the
            // other fields, which throw when out of range; a stored 5000 loads as 1200.
            p.grace = Math.min(1200L, nonnegative(n.func_74763_f("Grace")));
            p.duelGrace = Math.min(1200L,
                    nonnegative(n.func_74763_f("DuelGrace")));
            p.payout = nonnegative(n.func_74763_f("Payout"));
            p.placement = n.func_74779_i("Placement");
            p.spawn = vector(n, "Spawn");
            p.pendingReturn = vector(n, "PendingReturn");
            p.last = vector(n, "Last");
            return p;
        }
    }

    /**
     * A scroll is either held by a player or lies at a position; heaven is fixed once constructed.
     */
    public static final class Scroll {
        final UUID id;
        final boolean heaven;
        UUID holder;
        Vector3d position;
        boolean needsGroundResolution;
        Scroll(UUID id, boolean heaven, Vector3d position) {
            this.id = id;
            this.heaven = heaven;
            this.position = position;
        }
        CompoundNBT write() {
            CompoundNBT n = new CompoundNBT();
            n.func_186854_a("Id", id);
            n.func_74757_a("Heaven", heaven);
            n.func_74757_a("NeedsGroundResolution", needsGroundResolution);
            if (holder != null) n.func_186854_a("Holder", holder);
            putVector(n, "Position", position);
            return n;
        }
        static Scroll read(CompoundNBT n) {
            Scroll s = new Scroll(uuid(n, "Id"), n.func_74767_n("Heaven"), vector(n, "Position"));
            s.holder = optionalUuid(n, "Holder");
            s.needsGroundResolution = n.func_74767_n("NeedsGroundResolution");
            // Exactly one of holder and position must be set: both null or both present throws.
            if ((s.holder == null) == (s.position == null)) throw new IllegalArgumentException("scroll location");
            return s;
        }
    }

    /**
     * A pairing of two sides a and b, either of which may be null, with capacity, state, winner,
     * readiness flags, attempt count and saved values for each side.
     */
    public static final class Match {
        final UUID id;
        final int capacity;
        final UUID a;
        final UUID b;
        MatchState state = MatchState.QUEUED;
        UUID winner;
        String outcome = "";
        int attempts;
        boolean graceInitialized;
        boolean readyA;
        boolean readyB;
        int windowRevision;
        long remaining;
        float savedHealthA;
        float savedHealthB;
        double savedChakraA;
        double savedChakraB;
        CompoundNBT pauseA = new CompoundNBT(), pauseB = new CompoundNBT();
        Match(UUID id, int capacity, UUID first, UUID second) {
            this.id = id;
            this.capacity = capacity;
            this.a = first;
            this.b = second;
        }
        /**
         * False for a null id; true when the id equals either side, and a null side never equals
         * anything.
         */
        boolean involves(UUID id) {
            return id != null && (id.equals(a) || id.equals(b));
        }
        CompoundNBT write() {
            CompoundNBT n = new CompoundNBT();
            n.func_186854_a("Id", id);
            n.func_74768_a("Capacity", capacity);
            if (a != null) n.func_186854_a("A", a);
            if (b != null) n.func_186854_a("B", b);
            n.func_74778_a("State", state.name());
            if (winner != null) n.func_186854_a("Winner", winner);
            n.func_74778_a("Outcome", outcome);
            n.func_74768_a("Attempts", attempts);
            n.func_74757_a("GraceInitialized", graceInitialized);
            n.func_74757_a("ReadyA", readyA);
            n.func_74757_a("ReadyB", readyB);
            n.func_74772_a("Remaining", remaining);
            n.func_74768_a("WindowRevision", windowRevision);
            n.func_218657_a("PauseA", pauseA.func_74737_b());
            n.func_218657_a("PauseB", pauseB.func_74737_b());
            n.func_74776_a("HealthA", savedHealthA);
            n.func_74776_a("HealthB", savedHealthB);
            n.func_74780_a("ChakraA", savedChakraA);
            n.func_74780_a("ChakraB", savedChakraB);
            return n;
        }
        static Match read(CompoundNBT n) {
            Match m = new Match(uuid(n, "Id"), bounded(n.func_74762_e("Capacity"), 1, MAX_ROUND_CAPACITY),
                    optionalUuid(n, "A"), optionalUuid(n, "B"));
            m.state = MatchState.valueOf(n.func_74779_i("State"));
            m.winner = optionalUuid(n, "Winner");
            // A stored winner must be one of the two sides, otherwise the match and its event are
            // rejected.
            if (m.winner != null && !m.involves(m.winner)) throw new IllegalArgumentException("winner");
            m.outcome = n.func_74779_i("Outcome");
            // Attempts outside 0 to 3 throw rather than being clamped.
            m.attempts = bounded(n.func_74762_e("Attempts"), 0, 3);
            // When the GraceInitialized key is absent it is derived from attempts: 0 attempts give
            // false, 1 to 3 give true.
            m.graceInitialized = n.func_74764_b("GraceInitialized") ? n.func_74767_n(
                    "GraceInitialized") : m.attempts > 0;
            m.readyA = n.func_74767_n("ReadyA");
            m.readyB = n.func_74767_n("ReadyB");
            m.windowRevision = Math.max(0, n.func_74762_e("WindowRevision"));
            m.pauseA = n.func_74775_l("PauseA");
            m.pauseB = n.func_74775_l("PauseB");
            m.remaining = nonnegative(n.func_74763_f("Remaining"));
            m.savedHealthA = n.func_74760_g("HealthA");
            m.savedHealthB = n.func_74760_g("HealthB");
            m.savedChakraA = n.func_74769_h("ChakraA");
            m.savedChakraB = n.func_74769_h("ChakraB");
            return m;
        }
    }

    public LoreChuninEventSavedData() {
        super(DATA_NAME);
    }
    /**
     * Whatever world is passed, the lookup goes through its server to one fixed world key, so all
     * dimensions share a single instance; the constructor reference supplies a fresh one when none
     * is stored yet.
     */
    public static LoreChuninEventSavedData get(ServerWorld world) {
        ServerWorld overworld = world.func_73046_m().func_71218_a(World.field_234918_g_);
        return overworld.func_217481_x().func_215752_a(LoreChuninEventSavedData::new, DATA_NAME);
    }
    /**
     * Returns the first unfinished event in insertion order, or null when there are none or all
     * are finished.
     */
    public Event active() {
        for (Event event : events.values()) {
            if (!event.finished()) return event;
        }
        return null;
    }
    /**
     * Each call sets a new random receipt, which is then saved with the data, before calling the
     * inherited method.
     */
    public void changed() {
        receipt = UUID.randomUUID();
        func_76185_a();
    }
    /**
     * The map is cleared first, so a load that fails or is skipped leaves no events instead of
     * stale ones.
     */
    @Override public void func_76184_a(CompoundNBT root) {
        events.clear();
        // Any schema version other than SCHEMA_VERSION leaves the map empty and keeps the current
        // receipt.
        if (root.func_74762_e("SchemaVersion") != SCHEMA_VERSION) return;
        if (root.func_186855_b("Receipt")) receipt = root.func_186857_a("Receipt");
        ListNBT eventList = root.func_150295_c("Events", 10);
        boolean activeFound = false;
        for (int i = 0; i < eventList.size(); i++) {
            try {
                Event event = Event.read(eventList.func_150305_b(i));
                // When two events share an id, the first one read is kept and later copies are
                // ignored without error.
                if (!events.containsKey(event.id)) {
                    // At most one unfinished event is loaded: once one is accepted, a later
                    // unfinished event throws and is skipped by the catch, while finished events
                    // are accepted regardless.
                    if (!event.finished() && activeFound) throw new IllegalArgumentException("overlapping events");
                    activeFound |= !event.finished();
                    events.put(event.id, event);
                }
            } catch (IllegalArgumentException e) {
                // invalid or overlapping events are skipped
            }
        }
    }
    /**
     * Writes the schema version, the receipt and the events in map order, the layout that
     * func_76184_a reads back in the same order.
     */
    @Override public CompoundNBT func_189551_b(CompoundNBT root) {
        root.func_74768_a("SchemaVersion", SCHEMA_VERSION);
        root.func_186854_a("Receipt", receipt);
        ListNBT eventList = new ListNBT();
        for (Event event : events.values()) eventList.add(event.write());
        root.func_218657_a("Events", eventList);
        return root;
    }

    /**
     * A null vector writes no key, which vector() reads back as null, so null positions survive a
     * round trip.
     */
    static void putVector(CompoundNBT n, String key, Vector3d v) {
        if (v == null) return;
        CompoundNBT p = new CompoundNBT();
        p.func_74780_a("X", v.field_72450_a);
        p.func_74780_a("Y", v.field_72448_b);
        p.func_74780_a("Z", v.field_72449_c);
        n.func_218657_a(key, p);
    }
    /**
     * Returns null when the key is missing; a NaN or infinite coordinate throws.
     */
    static Vector3d vector(CompoundNBT n, String key) {
        if (!n.func_150297_b(key, 10)) return null;
        CompoundNBT p = n.func_74775_l(key);
        double x = p.func_74769_h("X");
        double y = p.func_74769_h("Y");
        double z = p.func_74769_h("Z");
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z))
            throw new IllegalArgumentException("position");
        return new Vector3d(x, y, z);
    }
    /**
     * Throws with the key name as the message when the UUID is absent.
     */
    static UUID uuid(CompoundNBT n, String key) {
        if (!n.func_186855_b(key)) throw new IllegalArgumentException(key);
        return n.func_186857_a(key);
    }
    static UUID optionalUuid(CompoundNBT n, String key) {
        return n.func_186855_b(key) ? n.func_186857_a(key) : null;
    }
    /**
     * Rejects out-of-range values instead of clamping them, so one bad field drops the whole event
     * at load.
     */
    static int bounded(int v, int min, int max) {
        if (v < min || v > max) throw new IllegalArgumentException("bounds");
        return v;
    }
    static long nonnegative(long v) {
        if (v < 0L) throw new IllegalArgumentException("negative time");
        return v;
    }
}
