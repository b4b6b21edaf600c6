/*
 * Tracks one sphere's phase timeline in world ticks and supplies the tuning numbers and geometry
 * used around it. A lifecycle starts FORMING at birth; advance moves it to FORMED after
 * FORM_TICKS, and if no fall begins within WINDOW_TICKS it becomes an airburst IMPACT. beginFall,
 * impact and breakApart are the other transitions, and each is refused from the wrong phase.
 * finished reports when IMPACT or BREAKUP has run its course. Pulse methods rate-limit effects per
 * tick and per target, while static helpers give radius growth, ascent, fall speed, field tests
 * and contact height.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.vector.Vector3d;

public final class ChibakuLifecycle {
	public static final String CHIBAKU = "rinnegan_chibaku_tensei";
	public static final String TENGAI = "rinnegan_tengai_shinsei";
	public static final String DEVA = "iceeramen:rinnegan_deva_path";
	public static final int FORM_TICKS = 400;
	public static final int WINDOW_TICKS = 100;
	public static final int IMPACT_TICKS = 30;
	public static final int DEBRIS_TICKS = 120;
	public static final int SHOCKWAVE_INTERVAL = 5;
	public static final int PULL_DELAY_TICKS = 100;
	public static final double RADIUS = 12.0D;
	public static final double PULL_RADIUS = 48.0D;
	public static final double IMPACT_RADIUS = 64.0D;
	public static final float HEALTH = 800.0F;
	public static final float COMBO_IMPACT_PULSE_DAMAGE = 16.0F;
	public static final float STANDALONE_IMPACT_PULSE_DAMAGE = 3.2199998F;
	public static final float BOSS_COMBO_IMPACT_PULSE_DAMAGE = 1.4F;

	/**
	 * ChibakuEntity syncs these by ordinal, so reordering them changes what clients read.
	 */
	public enum Phase { FORMING, FORMED, FALLING, IMPACT, BREAKUP }

	private final long birth;
	private long started;
	private Phase phase = Phase.FORMING;
	/**
	 * Long.MIN_VALUE ensures the first pulse never matches now.
	 */
	private long lastImpactPulse = Long.MIN_VALUE;
	private long lastShockwave = Long.MIN_VALUE;
	private boolean airburst;
	/**
	 * Holds the last interior pulse tick per entity. It is cleared on every move into IMPACT or
	 * BREAKUP.
	 */
	private final Map<UUID, Long> inside = new HashMap<>();

	public ChibakuLifecycle(long birth) {
		this.birth = birth;
		started = birth;
	}

	public static ChibakuLifecycle standalone(long now) {
		// Backdates birth by 500 ticks so the sphere is already at full radius. For example, now
		// 1000 gives birth 500, life 500 and radius 12, and the sphere starts FALLING at once.
		ChibakuLifecycle state = new ChibakuLifecycle(now - FORM_TICKS - WINDOW_TICKS);
		state.set(Phase.FALLING, now);
		return state;
	}

	public static Vector3d standalonePosition(Vector3d caster) {
		return caster.func_72441_c(0.0D, RADIUS + 78.0D, 0.0D);
	}

	public static boolean usesReadySphere(ChibakuLifecycle existing, long now) {
		return existing != null && existing.canFall(now);
	}

	public static boolean isAbility(String id) { return CHIBAKU.equals(id) || TENGAI.equals(id); }

	/**
	 * Any id other than CHIBAKU, not only TENGAI, gets the 1500 cost; cooldown and jp follow the
	 * same pattern.
	 */
	public static int cost(String id) { return CHIBAKU.equals(id) ? 1000 : 1500; }

	public static int cooldown(String id) { return CHIBAKU.equals(id) ? 3600 : 6000; }

	public static int jp(String id) {
		return CHIBAKU.equals(id) ? 8 : 10;
	}

	public static float impactPulseDamage(boolean standalone, boolean boss) {
		return standalone ? STANDALONE_IMPACT_PULSE_DAMAGE
				: boss ? BOSS_COMBO_IMPACT_PULSE_DAMAGE : COMBO_IMPACT_PULSE_DAMAGE;
	}

	public Phase phase() { return phase; }
	public long started() { return started; }
	public long birth() { return birth; }
	/**
	 * Clamped at 0 so a start time ahead of now reads as age 0.
	 */
	public int age(long now) { return (int) Math.max(0L, now - started); }

	public void advance(long now) {
		if (phase == Phase.FORMING && now - birth >= FORM_TICKS)
			set(Phase.FORMED, birth + FORM_TICKS);
		if (phase == Phase.FORMED && age(now) >= WINDOW_TICKS) {
			// An unused window ends as an airburst at started+100, and impactPulse then skips it.
			airburst = true;
			set(Phase.IMPACT, started + WINDOW_TICKS);
			inside.clear();
		}
	}

	public boolean canFall(long now) { return phase == Phase.FORMED && age(now) < WINDOW_TICKS; }

	public boolean beginFall(long now) {
		if (!canFall(now))
			return false;
		set(Phase.FALLING, now);
		return true;
	}

	public boolean impact(long now) {
		if (phase != Phase.FALLING)
			return false;
		set(Phase.IMPACT, now);
		inside.clear();
		return true;
	}

	public boolean breakApart(long now) {
		// Refused once impact has happened or break-up is already under way; FORMING, FORMED and
		// FALLING may all break.
		if (phase == Phase.BREAKUP || phase == Phase.IMPACT)
			return false;
		set(Phase.BREAKUP, now);
		inside.clear();
		return true;
	}

	public boolean finished(long now) {
		// IMPACT lasts 120 ticks of debris, BREAKUP only 20.
		return phase == Phase.IMPACT && age(now) >= DEBRIS_TICKS
				|| phase == Phase.BREAKUP && age(now) >= 20;
	}

	public boolean damageable() { return phase == Phase.FORMED || phase == Phase.FALLING; }

	public boolean suctionActive(long now) {
		// Suction starts 100 ticks into forming, the same point at which radius starts growing.
		return phase == Phase.FORMING && now - birth >= WINDOW_TICKS
				|| phase == Phase.FORMED || phase == Phase.FALLING;
	}

	public boolean impactPulse(long now) {
		int age = age(now);
		// Fires on even ages 0 to 28, which gives 15 pulses. The now check stops a second call in
		// the same tick from firing twice.
		if (phase != Phase.IMPACT || airburst || age >= IMPACT_TICKS || age % 2 != 0 || now == lastImpactPulse)
			return false;
		lastImpactPulse = now;
		return true;
	}

	public boolean airburst() { return airburst; }

	public boolean shockwavePulse(long now) {
		int age = age(now);
		// With interval 5 and 30 impact ticks, this fires at ages 0, 5, 10, 15, 20 and 25, six
		// pulses, airburst included.
		if (phase != Phase.IMPACT || age >= IMPACT_TICKS || age % SHOCKWAVE_INTERVAL != 0 || now == lastShockwave)
			return false;
		lastShockwave = now;
		return true;
	}

	public boolean interiorPulse(UUID target, boolean present, long now) {
		// The first tick present only records the time; a pulse fires once 20 ticks have passed
		// since the last. For example, an entity that enters at 100 pulses at 120 and 140. Leaving
		// resets the timer.
		if (!present) { inside.remove(target); return false; }
		Long last = inside.putIfAbsent(target, now);
		if (last == null || now - last < 20L) return false;
		inside.put(target, now);
		return true;
	}

	public void release(UUID target) { inside.remove(target); }

	private void set(Phase next, long now) { phase = next; started = now; }

	public static double radius(double lifeTicks) {
		// Growth runs from life 100 to 400. Life 250 gives t 0.5 and radius 6.3; from 400 on it
		// holds 12, equal to RADIUS.
		double t = Math.max(0.0D, Math.min(1.0D, (lifeTicks - WINDOW_TICKS) / 300.0D));
		return 0.6D + 11.4D * t;
	}

	public static double coreRadius(double lifeTicks) {
		double t = Math.max(0.0D, Math.min(1.0D, lifeTicks / 500.0D));
		// Grows linearly over 500 ticks from 0.24 to 0.6; life 250 gives 0.42.
		return 0.24D + 0.36D * t;
	}

	public static double ascentY(double handY, double castY, int worldHeight, double age) {
		// Rises 0.25 blocks per tick from the hand. It is capped at 80 above the caster and low
		// enough that the sphere's top stays below the world height. For example, hand 65, cast
		// 64, height 256 and age 40 give 75.
		return Math.min(Math.min(castY + 80.0D, worldHeight - RADIUS - 1.0D),
				handY + 0.25D * Math.max(0.0D, age));
	}

	public static double fallSpeed(int age) {
		// Age 10 gives 1.05; the 3.0 cap is reached from age 35.
		return Math.min(3.0D, 0.25D + 0.08D * Math.max(0, age));
	}

	public static boolean inField(Vector3d origin, double castY, Vector3d heart, Vector3d target) {
		double x = target.field_72450_a - origin.field_72450_a;
		double z = target.field_72449_c - origin.field_72449_c;
		// Horizontal distance is measured from origin within PULL_RADIUS; height spans from 32
		// below the cast point to 12 above the heart.
		return x * x + z * z <= PULL_RADIUS * PULL_RADIUS
				&& target.field_72448_b >= castY - 32.0D
				&& target.field_72448_b <= heart.field_72448_b + 12.0D;
	}

	public static boolean inside(Vector3d heart, double radius, Vector3d target) {
		return target.func_72436_e(heart) <= radius * radius;
	}

	public static double contactY(Vector3d start, double endY, double radius, AxisAlignedBB block) {
		// dx and dz are the horizontal gaps from the centre to the block box, and are 0 when the
		// centre is over it.
		double dx = Math.max(block.field_72340_a - start.field_72450_a,
				Math.max(0.0D, start.field_72450_a - block.field_72336_d));
		double dz = Math.max(block.field_72339_c - start.field_72449_c,
				Math.max(0.0D, start.field_72449_c - block.field_72334_f));
		double square = radius * radius - dx * dx - dz * dz;
		if (square < 0.0D || block.field_72338_b > start.field_72448_b)
			return Double.NaN;
		// top is the centre height at which the sphere's lower surface rests on the block top:
		// radius 12 over a box with top 64 gives 76. A sweep from y 80 down to 74 reports 76; a
		// sweep that ends above 76 misses and gets NaN.
		double top = block.field_72337_e + Math.sqrt(square);
		return top >= endY && start.field_72448_b >= block.field_72338_b
				? Math.min(start.field_72448_b, top) : Double.NaN;
	}

	public static Vector3d pull(Vector3d motion, Vector3d delta) {
		// Near the target (distance under 0.1), motion is halved so it settles. Otherwise 0.12 is
		// added toward the target and speed is capped at 1.
		if (delta.func_189985_c() < 0.01D) return motion.func_186678_a(0.5D);
		Vector3d result = motion.func_178787_e(delta.func_72432_b().func_186678_a(0.12D));
		return result.func_189985_c() > 1.0D ? result.func_72432_b() : result;
	}
}
