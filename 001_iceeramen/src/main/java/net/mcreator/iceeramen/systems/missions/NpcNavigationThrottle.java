/*
 * Limits how often an NPC's navigator is asked for a new path. Both public entry points pass
 * move() a target key, a destination and a PathRequest lambda that makes the real navigator call.
 * move() compares these with the NPC's last recorded State, then either skips the lambda or runs
 * it and records a fresh State. States live in a static WeakHashMap keyed by the NPC, so an entry
 * can be dropped once nothing else holds that entity.
 */
package net.mcreator.iceeramen.systems.missions;

import java.util.Map;
import java.util.WeakHashMap;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.util.math.vector.Vector3d;

final class NpcNavigationThrottle {
	private static final int REPATH_INTERVAL_TICKS = 4;
	private static final double TARGET_MOVE_THRESHOLD_SQ = 4.0D;
	private static final double STUCK_MOVE_THRESHOLD_SQ = 0.04D;
	private static final Map<ShinobiNpcEntity.CustomEntity, State> STATES = new WeakHashMap<>();

	private NpcNavigationThrottle() {
	}

	static boolean moveToEntity(ShinobiNpcEntity.CustomEntity npc, LivingEntity target, double speed, boolean force) {
		if (npc == null || target == null)
			return false;
		// The key is the hash of target.func_110124_au(), so switching to a different target
		// entity forces a repath on the next call.
		return move(npc, target.func_110124_au().hashCode(), target.func_213303_ch(), speed, force,
				() -> npc.func_70661_as().func_75497_a(target, speed));
	}

	static boolean moveToPosition(ShinobiNpcEntity.CustomEntity npc, Vector3d destination, double speed,
			boolean force) {
		if (npc == null || destination == null)
			return false;
		// All position moves share key 0, so a change from one destination to another is caught
		// only by the distance check, not by a key change.
		return move(npc, 0, destination, speed, force,
				() -> npc.func_70661_as().func_75492_a(destination.field_72450_a, destination.field_72448_b,
						destination.field_72449_c, speed));
	}

	private static boolean move(ShinobiNpcEntity.CustomEntity npc, int targetKey, Vector3d destination, double speed,
			boolean force, PathRequest request) {
		State state = STATES.get(npc);
		int now = npc.field_70173_aa;
		Vector3d position = npc.func_213303_ch();
		boolean pathMissing = npc.func_70661_as().func_75500_f();
		boolean targetChanged = state == null || state.targetKey != targetKey;
		// Repaths when func_72436_e between the stored and the new destination reaches 4.0 or
		// more.
		boolean destinationMoved = state == null || state.destination.func_72436_e(destination) >= TARGET_MOVE_THRESHOLD_SQ;
		// With an interval of 4, a repath at tick 100 blocks interval-driven repaths at ticks 101
		// to 103 and allows one at 104.
		boolean intervalElapsed = state == null || now - state.lastRepathTick >= REPATH_INTERVAL_TICKS;
		boolean stuck = state != null && intervalElapsed && state.npcPosition.func_72436_e(position) < STUCK_MOVE_THRESHOLD_SQ;
		// A skipped request still reports true, so callers cannot tell a throttled call from an
		// accepted one.
		if (!force && !pathMissing && !targetChanged && !destinationMoved && !intervalElapsed && !stuck)
			return true;
		boolean accepted = request.request();
		// The State is replaced even when the request is refused, which restarts the interval from
		// now.
		STATES.put(npc, new State(targetKey, destination, position, now));
		return accepted;
	}

	private interface PathRequest {
		boolean request();
	}

	private static final class State {
		private final int targetKey;
		private final Vector3d destination;
		private final Vector3d npcPosition;
		private final int lastRepathTick;

		private State(int targetKey, Vector3d destination, Vector3d npcPosition, int lastRepathTick) {
			this.targetKey = targetKey;
			this.destination = destination;
			this.npcPosition = npcPosition;
			this.lastRepathTick = lastRepathTick;
		}
	}
}
