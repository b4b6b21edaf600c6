/*
 * Pure timing, cost and choice rules, all in ticks, for the demon-statue chains and the Gedo Mazo
 * summon. Chain damage pulses during the first `PULL` ticks, and the chain window finishes after
 * `PULL + HOLD`. The summon's attacks are chosen at random without repeats, with roar gated by its
 * own cooldown.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public final class OuterPathRules {
	public static final String CHAINS = "rinnegan_demon_statue_chains";
	public static final String GEDO = "rinnegan_gedo_mazo_summon";

	// Chains
	public static final int PULL = 35;
	public static final int HOLD = 40;
	public static final int MAX_TARGETS = 6;

	// Summon
	public static final int SEAL = 20;
	public static final int EMERGE = 190;
	public static final int ROAR_START = 20;
	public static final int ROAR_TICKS = 84;
	public static final int ROAR_DAMAGE_INTERVAL = 3;
	public static final int ROAR_WAVE_INTERVAL = 2;
	public static final double ROAR_RANGE = 64.0;
	public static final double SWEEP_RANGE_SCALE = 1.2;

	public static float slamWaveRadius(boolean barrage) {
		// The barrage radius is 1.5 times the single slam radius: 9.6 × 1.5 = 14.4.
		return barrage ? 14.400001f : 9.6f;
	}

	public static final int[] BARRAGE = {23, 37, 40, 54, 64, 72, 85, 94, 106, 119};
	public static final String[] ATTACKS = {"smash", "sweep", "slam_barrage", "roar"};

	private OuterPathRules() {
	}

	public static boolean ability(String id) {
		return CHAINS.equals(id) || GEDO.equals(id);
	}

	/**
	 * Any id other than `CHAINS`, including an unrecognised one, gets the summon's values here and
	 * in `cooldown` and `jp`.
	 */
	public static double cost(String id) {
		return CHAINS.equals(id) ? 300.0 : 1000.0;
	}

	public static int cooldown(String id) {
		return CHAINS.equals(id) ? 600 : 3600;
	}

	public static int jp(String id) {
		return CHAINS.equals(id) ? 4 : 6;
	}

	public static int dismissalCooldown(int modified, double health, double maximum, boolean manual) {
		// Only a manual dismissal is scaled. If `AnimalRules.fraction` returned 0.25, a modified
		// cooldown of 3600 would become ceil(3600 × 0.75) = 2700.
		return (int) Math.ceil(modified * (manual ? 1.0 - AnimalRules.fraction(health, maximum) : 1.0));
	}

	public static double drain(double current, double fraction) {
		// A negative current value is treated as 0 before scaling.
		return Math.max(0.0, current) * fraction;
	}

	public static boolean barragePulse(int tick) {
		for (int scheduled : BARRAGE)
			if (tick == scheduled)
				return true;
		return false;
	}

	public static boolean chainDamagePulse(int tick) {
		// Pulses on ticks 3, 6, …, 33, which is 11 pulses inside the 35-tick pull.
		return tick > 0 && tick <= PULL && tick % ROAR_DAMAGE_INTERVAL == 0;
	}

	public static boolean roarDamagePulse(int tick) {
		// Pulses on ticks 20, 23, …, 83. Tick 86 falls past `ROAR_TICKS`, giving 22 pulses.
		return tick >= ROAR_START && tick <= ROAR_TICKS && (tick - ROAR_START) % ROAR_DAMAGE_INTERVAL == 0;
	}

	public static int latestRoarWaveTick(float age) {
		if (age < ROAR_START)
			return -1;
		// Age 27.5 gives elapsed 7, rounded down to 6, so 26 is returned. Any age past 84 is
		// clamped and returns 84.
		int elapsed = Math.min((int) age, ROAR_TICKS) - ROAR_START;
		return ROAR_START + elapsed / ROAR_WAVE_INTERVAL * ROAR_WAVE_INTERVAL;
	}

	/// Picks a random attack other than the previous one; roar is only offered
	/// once its cooldown has passed.
	public static String chooseAttack(Random random, String previous, long now, long nextRoar) {
		List<String> choices = new ArrayList<>();
		for (String attack : ATTACKS) {
			if (attack.equals(previous))
				continue;
			if (attack.equals("roar") && now < nextRoar)
				continue;
			choices.add(attack);
		}
		// At most two of the four attacks are skipped, so the list is never empty.
		return choices.get(random.nextInt(choices.size()));
	}

	/// Tracks chain damage pulses. Only a strictly increasing age inside the pull
	/// window pulses, each at most once, and after `end()` nothing pulses again.
	public static final class ChainWindow {
		/**
		 * Starting at 0 means age 0 never pulses.
		 */
		private int lastAge;
		private boolean ended;

		public boolean pulse(int age) {
			if (ended || age <= lastAge)
				return false;
			lastAge = age;
			return age >= 1 && age <= PULL;
		}

		public void end() {
			ended = true;
		}

		public boolean finished(int age) {
			// Finishes at age 75 (35 + 40), or earlier once `end` is called.
			return ended || age >= PULL + HOLD;
		}
	}
}
