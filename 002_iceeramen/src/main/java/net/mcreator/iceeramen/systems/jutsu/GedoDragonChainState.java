/*
 * Simulates nine chained heads that hunt living entities around an origin for a fixed active
 * window, then ease back to a jaw point and mark the model removed. The caller drives tick with a
 * rising age and an Environment that supplies positions, candidates, eligibility and strikes. Each
 * tick rebuilds an owned set from the heads' current targets, so a head never picks an entity
 * another head holds, and a cooldown map stops a struck entity from being chased again at once.
 * snapshot turns head state into a Frame that writes to NBT and reads back with bounds checks,
 * while revision counts phase changes.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;

/** Gedo Mazo dragon-head chain model. */
public final class GedoDragonChainState {
	/**
	 * ACTIVE_TICKS is the age at which retraction starts, and RETRACT_TICKS is its length, so
	 * removal lands at age 620. SCAN_TICKS spaces candidate rescans and is also the retry delay
	 * after a refused strike. CYCLE_TICKS is the wait after a hit.
	 */
	public static final int
	COUNT = 9, ACTIVE_TICKS = 600, RETRACT_TICKS = 20, SCAN_TICKS = 10, CYCLE_TICKS = 20, REPEAT_TICKS = 20,
	COOLDOWN = 1800, MAX_LINKS = 96;
	/**
	 * RANGE is compared as a squared distance (1296); HEAD_RADIUS feeds both the hit test and the
	 * minimum turning radius.
	 */
	public static final double RANGE = 36, SPEED = 1, TURN = 12, HEAD_RADIUS = 1;
	public static final float DAMAGE = 40, LINK_SCALE = 6;

	public enum Phase {SEEKING, IDLE, RETRACTING, RETRACTED}
	public enum CastKind {BLOCKED, NORMAL, GEDO}

	/**
	 * A busy player is blocked, and so is a known but unready gedo; otherwise a known gedo gives
	 * GEDO, and an unknown one gives NORMAL whatever gedoReady says.
	 */
	public static CastKind castKind(boolean playerBusy, boolean gedoKnown, boolean gedoReady) {
		if (playerBusy || gedoKnown && !gedoReady) return CastKind.BLOCKED;
		return gedoKnown ? CastKind.GEDO : CastKind.NORMAL;
	}

	/**
	 * Queried on every tick; strike reports whether the hit was accepted, and endEffects is
	 * reached at most once through the guard below.
	 */
	public interface Environment {
		Vector3d origin();

		Vector3d jaw();

		List<LivingEntity> candidates();

		boolean eligible(LivingEntity entity);

		boolean strike(LivingEntity target);

		void endEffects();

		float yaw();
	}

	/**
	 * retractFrom and retractAt anchor the eased return, readyAt is the earliest age the head may
	 * seek again, and lastTarget makes the next pick prefer a different entity.
	 */
	static final class Head {
		Vector3d position, motion = Vector3d.field_186680_a, retractFrom;
		Phase phase = Phase.RETRACTED;
		LivingEntity target;
		UUID lastTarget;
		boolean openingTurn;
		int retractAt, readyAt;

		Head(Vector3d origin) {
			position = origin;
		}
	}

	final Head[] heads = new Head[COUNT];
	/**
	 * Maps entity UUID to the age until which that entity is not sought; expired entries are
	 * pruned on scan ticks.
	 */
	private final Map<UUID, Integer> cooldowns = new HashMap<>();
	private final List<LivingEntity> candidates = new ArrayList<>();
	/**
	 * lastAge starts at -1 so age 0 is accepted; endingAt stays -1 until retraction begins.
	 */
	private int lastAge = -1, nextScan, endingAt = -1, revision;
	private boolean effectsEnded, removed;

	public GedoDragonChainState(Vector3d origin) {
		for (int i = 0; i < COUNT; i++) heads[i] = new Head(origin);
	}

	public boolean removed() {
		return removed;
	}

	public boolean ending() {
		return endingAt >= 0;
	}

	public int revision() {
		return revision;
	}

	/**
	 * revision grows only on a real change, so callers can compare it to detect new state.
	 */
	private void phase(Head head, Phase phase) {
		if (head.phase == phase) return;
		head.phase = phase;
		revision++;
	}

	private boolean valid(Environment env, LivingEntity target) {
		return target != null && env.eligible(target)
				&& MultipartCombatTargets.targetDistanceSquared(target, env.origin()) <= RANGE * RANGE;
	}

	/**
	 * An age not above the last one is ignored, so repeated calls within one tick do nothing.
	 */
	public void tick(int age, Environment env) {
		if (removed || age <= lastAge) return;
		lastAge = age;
		// endingAt is pinned to ACTIVE_TICKS rather than age, so the retraction schedule stays the
		// same even if age jumps past 600.
		if (age >= ACTIVE_TICKS && endingAt < 0) {
			endingAt = ACTIVE_TICKS;
			endEffects(env);
			for (Head head : heads) retract(head, ACTIVE_TICKS);
		}
		if (ending()) {
			for (Head head : heads) retractTick(head, age, env.jaw());
			if (age >= ACTIVE_TICKS + RETRACT_TICKS) removed = true;
			return;
		}
		Set<UUID> owned = new HashSet<>();
		// A head drops its target when the target turns invalid, or when the head is idle and both
		// waits are over, which lets it re-pick the nearest candidate below.
		for (Head head : heads) if (head.target != null) {
			if (!valid(env, head.target) || head.phase == Phase.IDLE && age >= head.readyAt
					&& cooldowns.getOrDefault(head.target.func_110124_au(), 0) <= age) release(head);
			else owned.add(head.target.func_110124_au());
		}
		boolean scan = age >= nextScan;
		if (scan) {
			nextScan = age + SCAN_TICKS;
			cooldowns.entrySet().removeIf(e -> e.getValue() <= age);
			candidates.clear();
			candidates.addAll(env.candidates());
			candidates.removeIf(e -> !valid(env, e));
			// Nearest first, with UUID breaking ties so the order is repeatable.
			candidates.sort(Comparator.comparingDouble((LivingEntity e)
					-> MultipartCombatTargets.targetDistanceSquared(e, env.origin())).thenComparing(Entity::func_110124_au));
		}
		// Heads without a target pick again on scan ticks, or right away when idle; retracting
		// heads only rejoin on a scan.
		for (Head head : heads) if (head.target == null && (scan || head.phase == Phase.IDLE)) acquireOrRetract(head, age, env, owned);
		Vector3d jaw = env.jaw();
		for (int h = 0; h < COUNT && !removed; h++) {
			Head head = heads[h];
			if (head.target == null) {
				if (head.phase == Phase.RETRACTING || head.phase == Phase.RETRACTED) retractTick(head, age, jaw);
				continue;
			}
			LivingEntity target = head.target;
			// The head keeps its target but holds still until its own wait and the target's
			// cooldown have both passed.
			if (age < head.readyAt || cooldowns.getOrDefault(target.func_110124_au(), 0) > age) { phase(head, Phase.IDLE); continue; }
			phase(head, Phase.SEEKING);
			Vector3d desired = MultipartCombatTargets.nearestBounds(target, head.position).func_189972_c().func_178788_d(head.position);
			// With TURN at 12° this is 1/sin(12°), about 4.81 blocks; the opening turn ends beyond
			// twice that, about 9.62, so the two thresholds do not flip back and forth.
			double minimumTurn = HEAD_RADIUS / Math.sin(Math.toRadians(TURN));
			// Too close to turn onto the target: keep flying straight until there is room to come around.
			if (head.openingTurn && desired.func_72433_c() > minimumTurn * 2)
				head.openingTurn = false;
			// It starts only when closer than 4.81, already moving (squared speed above 0.01), and
			// heading more than 60° away from the target (dot product below 0.5).
			if (!head.openingTurn && desired.func_72433_c() < minimumTurn && head.motion.func_189985_c() > 0.01
					&& head.motion.func_72432_b().func_72430_b(desired.func_72432_b()) < 0.5)
				head.openingTurn = true;
			Vector3d desiredMotion = head.openingTurn ? head.motion : desired;
			head.motion = AsuraFlightMath.steer(head.motion, desiredMotion, TURN, SPEED);
			Vector3d end = head.position.func_178787_e(head.motion);
			Optional<Vector3d> hit = Optional.ofNullable(MultipartCombatTargets.rayHit(target, head.position, end, HEAD_RADIUS));
			// On a hit the head stops at the hit point, and both the head and the target wait
			// CYCLE_TICKS; the target is dropped from owned so it stays pickable, last in order.
			if (hit.isPresent() && valid(env, target)) {
				head.position = hit.get();
				UUID id = target.func_110124_au();
				cooldowns.put(id, age + CYCLE_TICKS);
				head.readyAt = age + CYCLE_TICKS;
				head.lastTarget = id;
				release(head);
				owned.remove(id);
				boolean accepted = env.strike(target);
				// strike may have ended the model through cancel, so no further head is processed.
				if (removed) break;
				// A refused strike shortens both waits to SCAN_TICKS.
				if (!accepted) { cooldowns.put(id, age + SCAN_TICKS); head.readyAt = age + SCAN_TICKS; }
				acquireOrRetract(head, age, env, owned);
			} else head.position = end;
		}
	}

	/**
	 * Tries four passes in order: fresh and not last struck, fresh and last struck, cooling and
	 * not last, cooling and last. Within each pass candidates go nearest first. If nothing
	 * qualifies the head retracts, unless it is already retracting or retracted.
	 */
	private void acquireOrRetract(Head head, int age, Environment env, Set<UUID> owned) {
		for (boolean allowCoolingDown : new boolean[]{false, true})
			for (boolean allowLastStrike : new boolean[]{false, true}) for (LivingEntity entity : candidates) {
				UUID id = entity.func_110124_au();
				if (owned.contains(id) || !allowCoolingDown && cooldowns.getOrDefault(id, 0) > age
						|| !allowLastStrike && id.equals(head.lastTarget) || !valid(env, entity)) continue;
				head.target = entity;
				head.openingTurn = false;
				owned.add(id);
				phase(head, age >= head.readyAt && cooldowns.getOrDefault(id, 0) <= age ? Phase.SEEKING : Phase.IDLE);
				return;
			}
		if (head.phase != Phase.RETRACTING && head.phase != Phase.RETRACTED) retract(head, age);
	}

	private void release(Head head) {
		head.target = null;
		head.openingTurn = false;
		phase(head, Phase.IDLE);
	}

	private void retract(Head head, int age) {
		head.target = null;
		head.retractFrom = head.position;
		head.retractAt = age;
		if (head.phase != Phase.RETRACTED) phase(head, Phase.RETRACTING);
	}

	/**
	 * Cosine easing over RETRACT_TICKS, for example 10 ticks in gives p=0.5 and eased=0.5, halfway
	 * to the jaw; motion is this tick's displacement. Once retracted, the head is pinned to the
	 * jaw.
	 */
	private void retractTick(Head head, int age, Vector3d jaw) {
		if (head.phase == Phase.RETRACTED) {
			head.position = jaw;
			head.motion = Vector3d.field_186680_a;
			return;
		}
		double p = MathHelper.func_151237_a((age - head.retractAt) / (double) RETRACT_TICKS, 0, 1);
		double eased = (1 - Math.cos(Math.PI * p)) * 0.5;
		Vector3d next = head.retractFrom.func_178787_e(jaw.func_178788_d(head.retractFrom).func_186678_a(eased));
		head.motion = next.func_178788_d(head.position);
		head.position = next;
		if (p >= 1) {
			phase(head, Phase.RETRACTED);
			head.motion = Vector3d.field_186680_a;
		}
	}

	private void endEffects(Environment env) {
		if (!effectsEnded) {
			effectsEnded = true;
			env.endEffects();
		}
	}

	/**
	 * Ends at once without the retraction animation, leaving every head marked retracted.
	 */
	public void cancel(Environment env) {
		if (removed) return;
		removed = true;
		endEffects(env);
		cooldowns.clear();
		candidates.clear();
		for (Head head : heads) {
			head.target = null;
			phase(head, Phase.RETRACTED);
		}
	}

	/**
	 * Sag is sin(π·progress)·min(3, 0.18·length), zero at the ends; a 10-block span gives 1.8 at
	 * its middle. The sideways share varies with sin(index·2.4), and the point also drops by
	 * 0.6·sag.
	 */
	public static Vector3d curve(Vector3d start, Vector3d end, int index, double progress) {
		Vector3d delta = end.func_178788_d(start);
		Vector3d side = delta.func_72431_c(new Vector3d(0, 1, 0)).func_72432_b();
		double sag = Math.sin(Math.PI * progress) * Math.min(3.0D, delta.func_72433_c() * 0.18D);
		return start.func_178787_e(delta.func_186678_a(progress)).func_178787_e(side.func_186678_a(sag * Math.sin(index * 2.4))).func_72441_c(0, -sag * 0.6, 0);
	}

	public Frame snapshot() {
		View[] out = new View[COUNT];
		for (int i = 0; i < COUNT; i++)
			out[i] = new View(heads[i].phase, heads[i].position, heads[i].motion, heads[i].target == null ? null : heads[i].target.func_110124_au());
		// lastAge is clamped so a frame taken before the first tick reports age 0.
		return new Frame(Math.max(0, lastAge), endingAt, out);
	}

	public static final class View {
		public final Phase phase;
		public final Vector3d position, motion;
		public final UUID target;

		View(Phase phase, Vector3d position, Vector3d motion, UUID target) {
			this.phase = phase;
			this.position = position;
			this.motion = motion;
			this.target = target;
		}
	}

	public static final class Frame {
		public final int age, endingAt;
		public final View[] heads;

		Frame(int age, int endingAt, View[] heads) {
			this.age = age;
			this.endingAt = endingAt;
			this.heads = heads;
		}

		/**
		 * Positions are stored relative to origin and as floats; phase is stored as its ordinal,
		 * so reordering Phase would change saved meaning.
		 */
		public CompoundNBT write(Vector3d origin) {
			CompoundNBT out = new CompoundNBT();
			out.func_74768_a("age", age);
			out.func_74768_a("ending", endingAt);
			ListNBT list = new ListNBT();
			for (View head : heads) {
				CompoundNBT n = new CompoundNBT();
				n.func_74774_a("phase", (byte) head.phase.ordinal());
				vector(n, "p", head.position.func_178788_d(origin));
				vector(n, "v", head.motion);
				if (head.target != null) n.func_186854_a("target", head.target);
				list.add(n);
			}
			out.func_218657_a("heads", list);
			return out;
		}

		/**
		 * Returns null unless there are exactly COUNT compound entries with a valid phase and
		 * finite vectors, a position within 64 blocks of origin (4096 squared) and a speed of at
		 * most 16 (256 squared).
		 */
		public static Frame read(CompoundNBT n, Vector3d origin) {
			ListNBT list = n.func_150295_c("heads", 10);
			if (list.size() != COUNT) return null;
			View[] v = new View[COUNT];
			for (int i = 0; i < COUNT; i++) {
				CompoundNBT h = list.func_150305_b(i);
				int phase = h.func_74771_c("phase");
				Vector3d p = vector(h, "p"), m = vector(h, "v");
				if (phase < 0 || phase >= Phase.values().length || !finite(p) || !finite(m)
						|| p.func_189985_c() > 4096 || m.func_189985_c() > 256) return null;
				v[i] = new View(Phase.values()[phase], origin.func_178787_e(p), m, h.func_186855_b("target") ? h.func_186857_a("target") : null);
			}
			return new Frame(n.func_74762_e("age"), n.func_74762_e("ending"), v);
		}

		private static boolean finite(Vector3d vector) {
			return Double.isFinite(vector.field_72450_a) && Double.isFinite(vector.field_72448_b)
					&& Double.isFinite(vector.field_72449_c);
		}
		private static void vector(CompoundNBT n, String k, Vector3d v) {
			n.func_74776_a(k + "x", (float) v.field_72450_a);
			n.func_74776_a(k + "y", (float) v.field_72448_b);
			n.func_74776_a(k + "z", (float) v.field_72449_c);
		}

		private static Vector3d vector(CompoundNBT n, String k) {
			return new Vector3d(n.func_74760_g(k + "x"), n.func_74760_g(k + "y"), n.func_74760_g(k + "z"));
		}
	}
}
