/*
 * Limits how often combat NPCs ask the navigator for a new path. Both public entry points pass
 * into move(), which compares the request with the NPC's State record in a static weak-keyed map.
 * The real request is issued only when some trigger fires; otherwise move() only reports whether
 * the navigator still holds a path. After each issued request, accepted or not, the record is
 * replaced, and an entry is dropped once its NPC is no longer strongly referenced.
 */
package net.mcreator.iceeramen.systems.missions;

import java.util.Map;
import java.util.WeakHashMap;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.diagnostics.IceeServerDiagnostics;
import net.minecraft.entity.LivingEntity;
import net.minecraft.util.math.vector.Vector3d;

/**
 * Bounds vanilla path searches for combat NPCs. Repath when the request is urgent, the target
 * changes, the destination moves materially, the periodic interval expires, the NPC has stopped
 * progressing, or a previously accepted path has disappeared.
 */
public final class NpcNavigationThrottle {
    /**
     * Without another trigger, a new path is requested at most once every 4 ticks.
     */
    private static final int REPATH_INTERVAL_TICKS = 4;
    /**
     * A squared value, so the destination must shift at least 2 blocks to count as moved.
     */
    private static final double TARGET_MOVE_THRESHOLD_SQ = 4.0D;
    /**
     * A squared value: less than 0.2 blocks of movement over an elapsed interval counts as stuck.
     */
    private static final double STUCK_MOVE_THRESHOLD_SQ = 0.04D;
    private static final Map<ShinobiNpcEntity.CustomEntity, State> STATES = new WeakHashMap<>();

    private NpcNavigationThrottle() {
    }

    public static boolean moveToEntity(ShinobiNpcEntity.CustomEntity npc, LivingEntity target,
            double speed, boolean urgent) {
        if (npc == null || target == null) {
            return false;
        }
        // Targets are told apart by the hashCode of func_110124_au(), so a target change is seen
        // only when that int differs.
        return move(npc, target.func_110124_au().hashCode(), target.func_213303_ch(), speed, urgent,
                () -> npc.func_70661_as().func_75497_a(target, speed));
    }

    public static boolean moveToPosition(ShinobiNpcEntity.CustomEntity npc, Vector3d destination,
            double speed, boolean urgent) {
        if (npc == null || destination == null) {
            return false;
        }
        // Every position move uses key 0, so switching from one point to another is seen only
        // through the destination-distance check.
        return move(npc, 0, destination, speed, urgent,
                () -> npc.func_70661_as().func_75492_a(destination.field_72450_a, destination.field_72448_b,
                        destination.field_72449_c, speed));
    }

    private static boolean move(ShinobiNpcEntity.CustomEntity npc, int targetKey, Vector3d destination,
            double speed, boolean urgent, PathRequest request) {
        State state = STATES.get(npc);
        int now = npc.field_70173_aa;
        Vector3d position = npc.func_213303_ch();
        boolean pathMissing = npc.func_70661_as().func_75500_f();
        // With no stored state, targetChanged, destinationMoved and intervalElapsed are all true
        // while stuck is false, so the first call always issues a request.
        boolean targetChanged = state == null || state.targetKey != targetKey;
        boolean destinationMoved = state == null || state.destination.func_72436_e(destination) >= TARGET_MOVE_THRESHOLD_SQ;
        boolean intervalElapsed = state == null || now - state.lastRepathTick >= REPATH_INTERVAL_TICKS;
        // For example, with the last repath at tick 100 and the NPC moved 0.1 blocks (0.01
        // squared), at tick 104 the interval has elapsed and the NPC counts as stuck; at tick 103
        // neither holds.
        boolean stuck = state != null && intervalElapsed
                && state.npcPosition.func_72436_e(position) < STUCK_MOVE_THRESHOLD_SQ;
        /*
         * Request a new path once when a previously accepted path is gone, but do not treat a
         * path that was already rejected as newly lost.
         */
        boolean acceptedPathDisappeared = acceptedPathDisappeared(pathMissing, state);

        if (!shouldRequestPath(urgent, targetChanged, destinationMoved, intervalElapsed, stuck,
                acceptedPathDisappeared)) {
            // When no request is made, success means the navigator still holds a path.
            return !pathMissing;
        }

        boolean accepted;
        // try-with-resources closes the diagnostics scope even if the request throws; in that case
        // the stored state is left unchanged.
        try (IceeServerDiagnostics.Scope ignored = IceeServerDiagnostics.begin("npc.path_request", 1L)) {
            accepted = request.request();
        }
        // Stores the current tick and position, so the next interval and stuck checks measure from
        // this request.
        STATES.put(npc, recordAttempt(targetKey, destination, position, now, accepted));
        return accepted;
    }


    static State recordAttempt(int targetKey, Vector3d destination, Vector3d npcPosition,
            int lastRepathTick, boolean accepted) {
        return new State(targetKey, destination, npcPosition, lastRepathTick, accepted);
    }

    /**
     * Any single trigger is enough to request a path.
     */
    static boolean shouldRequestPath(boolean urgent, boolean targetChanged, boolean destinationMoved,
            boolean intervalElapsed, boolean stuck, boolean acceptedPathDisappeared) {
        return urgent || targetChanged || destinationMoved || intervalElapsed || stuck
                || acceptedPathDisappeared;
    }

    /**
     * After a rejected request, lastRequestAccepted is false, so a path that is still missing does
     * not fire this trigger again; only the other triggers can retry.
     */
    static boolean acceptedPathDisappeared(boolean pathMissing, State state) {
        return pathMissing && state != null && state.lastRequestAccepted;
    }

    static final class State {
        private final int targetKey;
        private final Vector3d destination;
        private final Vector3d npcPosition;
        private final int lastRepathTick;
        private final boolean lastRequestAccepted;

        private State(int targetKey, Vector3d destination, Vector3d npcPosition,
                int lastRepathTick, boolean lastRequestAccepted) {
            this.targetKey = targetKey;
            this.destination = destination;
            this.npcPosition = npcPosition;
            this.lastRepathTick = lastRepathTick;
            this.lastRequestAccepted = lastRequestAccepted;
        }
    }

    private interface PathRequest {
        boolean request();
    }
}
