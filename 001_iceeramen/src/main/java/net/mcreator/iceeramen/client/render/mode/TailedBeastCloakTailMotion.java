/*
 * Keeps smoothed horizontal-speed and turn values per entity id, in a static map shared by every
 * call, so that a tail animation reacts smoothly instead of jumping frame to frame. Each render
 * frame calls sample, which looks up or creates a MotionState, advances its two DampedSprings by
 * the time since the last sample, and returns an immutable MotionInput snapshot. A missing state,
 * a jump of more than 4 units or time running backwards resets the state to the raw values. prune,
 * clearEntity and clearAll drop entries, and trimToBound caps the map after each insert.
 */
package net.mcreator.iceeramen.client.render.mode;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.entity.player.AbstractClientPlayerEntity;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class TailedBeastCloakTailMotion {
	/**
	 * Upper bound on tracked entities; trimToBound evicts least recently used entries beyond it.
	 */
	static final int MAX_STATES = 256;
	/**
	 * prune drops an entry only when it lags strictly more than 40 ticks, so a lag of exactly 40
	 * survives.
	 */
	static final long STALE_TICKS = 40L;
	/**
	 * Squared threshold: a move longer than 4 units (sqrt 16) between samples is treated as a
	 * teleport and resets the springs.
	 */
	static final double TELEPORT_DISTANCE_SQ = 16.0;

	// Access-ordered so the least recently sampled entity is trimmed first.
	private static final Map<Integer, MotionState> STATES = new LinkedHashMap<>(32, 0.75F, true);

	private TailedBeastCloakTailMotion() {
	}

	public static MotionInput sample(AbstractClientPlayerEntity player, float partialTicks) {
		Vector3d velocity = player.func_213322_ci();
		double speed = Math.sqrt(velocity.field_72450_a * velocity.field_72450_a + velocity.field_72449_c * velocity.field_72449_c);
		double turn = MathHelper.func_76142_g(player.field_70177_z - player.field_70126_B);
		// Tick count plus partial ticks lets several frames within one tick advance by fractions;
		// 100.25 then 100.75 gives a delta of 0.5.
		double sampleTime = (double) player.field_70173_aa + partialTicks;
		long worldTick = player.field_70170_p == null ? (long) player.field_70173_aa : player.field_70170_p.func_82737_E();
		int entityId = player.func_145782_y();
		MotionState state = STATES.get(entityId);
		double x = player.func_226277_ct_();
		double y = player.func_226278_cu_();
		double z = player.func_226281_cx_();

		// A reset seeds both springs with the current raw speed and the clamped turn, so the first
		// snapshot equals the raw input.
		boolean discontinuous = state == null
				|| isLargeDiscontinuity(state.x, state.y, state.z, x, y, z)
				|| sampleTime < state.lastSampleTime;

		if (discontinuous) {
			state = new MotionState(x, y, z, sampleTime, worldTick, speed, turn);
			STATES.put(entityId, state);
			// put is the only step that grows the map, so the bound is enforced here.
			trimToBound();
			return state.snapshot();
		}

		// The delta is capped at one tick, so a 3.5-tick gap advances the springs by 1. A zero
		// delta, such as the same frame sampled twice, leaves the springs alone but still records
		// the position and tick.
		double deltaTicks = MathHelper.func_151237_a(sampleTime - state.lastSampleTime, 0.0, 1.0);
		if (deltaTicks > 0.0) {
			state.speedSpring.update(speed, deltaTicks, 0.30, 0.58);
			state.turnSpring.update(MathHelper.func_151237_a(turn, -35.0, 35.0), deltaTicks, 0.38, 0.52);
			state.lastSampleTime = sampleTime;
		}
		state.x = x;
		state.y = y;
		state.z = z;
		state.lastSeenWorldTick = worldTick;
		return state.snapshot();
	}

	/**
	 * Takes the caller's current world tick; for example 100 - 59 = 41 > 40 removes the entry.
	 * Removal goes through the iterator so the map can be changed while walking it.
	 */
	static void prune(long worldTick) {
		Iterator<Map.Entry<Integer, MotionState>> iterator = STATES.entrySet().iterator();
		while (iterator.hasNext()) {
			if (worldTick - iterator.next().getValue().lastSeenWorldTick > STALE_TICKS) {
				iterator.remove();
			}
		}
	}

	static void clearEntity(int entityId) {
		STATES.remove(entityId);
	}

	static void clearAll() {
		STATES.clear();
	}

	public static boolean isLargeDiscontinuity(double fromX, double fromY, double fromZ, double toX, double toY, double toZ) {
		double dx = finiteOrZero(fromX) - finiteOrZero(toX);
		double dy = finiteOrZero(fromY) - finiteOrZero(toY);
		double dz = finiteOrZero(fromZ) - finiteOrZero(toZ);
		return dx * dx + dy * dy + dz * dz > TELEPORT_DISTANCE_SQ;
	}

	/**
	 * In the access-ordered map the first key is the least recently read or written entry; each
	 * pass removes one.
	 */
	private static void trimToBound() {
		while (STATES.size() > MAX_STATES) {
			Iterator<Integer> iterator = STATES.keySet().iterator();
			if (!iterator.hasNext()) {
				return;
			}
			iterator.next();
			iterator.remove();
		}
	}

	public static final class MotionInput {
		private final double horizontalSpeed;
		private final double turnDeltaDegrees;

		private MotionInput(double horizontalSpeed, double turnDeltaDegrees) {
			this.horizontalSpeed = horizontalSpeed;
			this.turnDeltaDegrees = turnDeltaDegrees;
		}

		public double getHorizontalSpeed() {
			return horizontalSpeed;
		}

		public double getTurnDeltaDegrees() {
			return turnDeltaDegrees;
		}
	}

	/**
	 * Semi-implicit step: velocity is pulled toward the target by stiffness*dt, decayed by
	 * damping^dt, then added to value. From value 0, target 1, stiffness 0.3, damping 0.58, dt 1:
	 * velocity 0.3 becomes 0.174, and value becomes 0.174.
	 */
	public static final class DampedSpring {
		private double value;
		private double velocity;

		public DampedSpring(double initialValue) {
			this.value = finiteOrZero(initialValue);
		}

		public void update(double target, double deltaTicks, double stiffness, double retainedVelocityPerTick) {
			double dt = MathHelper.func_151237_a(finiteOrZero(deltaTicks), 0.0, 1.0);
			double finiteTarget = finiteOrZero(target);
			double acceleration = MathHelper.func_151237_a(finiteOrZero(stiffness), 0.0, 1.0);
			double damping = MathHelper.func_151237_a(finiteOrZero(retainedVelocityPerTick), 0.0, 1.0);
			velocity += (finiteTarget - value) * acceleration * dt;
			velocity *= Math.pow(damping, dt);
			value += velocity * dt;
			// Snap to the target once the spring has effectively settled.
			if (Math.abs(velocity) < 1.0E-6 && Math.abs(finiteTarget - value) < 1.0E-6) {
				value = finiteTarget;
				velocity = 0.0;
			}
		}

		public double getValue() {
			return value;
		}

		public double getVelocity() {
			return velocity;
		}
	}

	/**
	 * Holds the last position to detect jumps, the last sample time for deltas, and the last world
	 * tick for prune.
	 */
	private static final class MotionState {
		private double x;
		private double y;
		private double z;
		private double lastSampleTime;
		private long lastSeenWorldTick;
		private final DampedSpring speedSpring;
		private final DampedSpring turnSpring;

		private MotionState(double x, double y, double z, double sampleTime, long worldTick, double speed, double turn) {
			this.x = x;
			this.y = y;
			this.z = z;
			this.lastSampleTime = sampleTime;
			this.lastSeenWorldTick = worldTick;
			this.speedSpring = new DampedSpring(speed);
			this.turnSpring = new DampedSpring(MathHelper.func_151237_a(turn, -35.0, 35.0));
		}

		/**
		 * The springs can overshoot, so speed is floored at 0 and turn is clamped to ±35 degrees
		 * on the way out.
		 */
		private MotionInput snapshot() {
			return new MotionInput(Math.max(0.0, speedSpring.getValue()), MathHelper.func_151237_a(turnSpring.getValue(), -35.0, 35.0));
		}
	}

	private static double finiteOrZero(double value) {
		return Double.isNaN(value) || Double.isInfinite(value) ? 0.0 : value;
	}
}
