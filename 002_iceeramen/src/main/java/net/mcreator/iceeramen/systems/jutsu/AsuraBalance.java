/*
 * Holds the tuning values for the Asura path abilities and two small state trackers. The cost,
 * cooldown and damage lookups branch on the three ability ids. Mode tracks an active mode whose
 * upkeep falls due every 20 ticks. Barrage counts paid channel ticks, at most one per game time,
 * and reports which ticks should launch a shot.
 */
package net.mcreator.iceeramen.systems.jutsu;

public final class AsuraBalance
{
	public static final String MODE="rinnegan_asura_mode", WARHEAD="rinnegan_flaming_arrow_warhead", BAZOOKA="rinnegan_bazooka_arm";
	public static final String PATH_UNLOCK="iceeramen:rinnegan_asura_path";
	public static final int CHANNEL_TICKS=200, SHOT_INTERVAL=5, FLIGHT_TICKS=200;
	public static final double CHAKRA_PER_TICK=1.25D, UPKEEP=10.0D, REACH=2.0D, DAMAGE_RESISTANCE_FRACTION=0.15D;
	public static final float MISSILE_DAMAGE=6.0F, FIST_DAMAGE=200.0F;
	public static final float MODE_DAMAGE_MULTIPLIER=1.25F;
	public static final float BOSS_MISSILE_DAMAGE=3.4F, BOSS_FIST_DAMAGE=50.0F;

	private AsuraBalance() { }
	public static boolean isAbility(String id) { return MODE.equals(id) || WARHEAD.equals(id) || BAZOOKA.equals(id); }
	/**
	 * Any id other than mode or warhead, including ids that are not abilities at all, gets 300
	 * ticks.
	 */
	public static int cooldown(String id) { return MODE.equals(id) ? 4800 : WARHEAD.equals(id) ? 400 : 300; }
	/**
	 * The warhead returns its per-tick channel cost, the mode costs nothing up front, and any
	 * other id costs 100.
	 */
	public static double cost(String id) { return MODE.equals(id) ? 0.0D : WARHEAD.equals(id) ? CHAKRA_PER_TICK : 100.0D; }
	public static float projectileDamage(boolean fist, boolean mode) { return projectileDamage(fist, mode, false); }
	public static float projectileDamage(boolean fist, boolean mode, boolean boss)
	{
		float base = boss ? (fist ? BOSS_FIST_DAMAGE : BOSS_MISSILE_DAMAGE)
				: (fist ? FIST_DAMAGE : MISSILE_DAMAGE);
		// The mode multiplier applies to the chosen base. A fist in mode gives 200 times 1.25,
		// which is 250, and a boss missile in mode gives 3.4 times 1.25, which is 4.25.
		return base * (mode ? MODE_DAMAGE_MULTIPLIER : 1.0f);
	}

	public static final class Mode
	{
		private boolean active; private long nextUpkeep;
		public boolean active() { return active; }
		/**
		 * The first upkeep falls due 20 ticks after the start.
		 */
		public void start(long now) { active = true; nextUpkeep = now + 20L; }
		public boolean upkeepDue(long now)
		{
			// Started at 100, upkeep falls due at 120, and that call moves the next due time to
			// 140. Calls before 120 return false.
			if(!active || now < nextUpkeep)return false;
			nextUpkeep = now + 20L;
			return true;
		}
		/** Copies the state of another mode, shifting its next upkeep time by {@code shift}. */
		void copyFrom(Mode old, long shift) { active = old.active; nextUpkeep = old.nextUpkeep + shift; }
		/**
		 * Returns true only for the call that actually deactivates the mode.
		 */
		public boolean end()
		{
			if(!active)return false;
			active = false;
			return true;
		}
	}

	public static final class Barrage
	{
		private int paidTicks; private long lastTick = Long.MIN_VALUE; private boolean ended;
		/**
		 * The lastTick value starts at Long.MIN_VALUE, so the first tick always passes. A second
		 * call at the same game time is refused.
		 */
		public boolean canTick(long now) { return !ended && paidTicks < CHANNEL_TICKS && now != lastTick; }
		public boolean paidTick(long now)
		{
			// Callers should check canTick first, because a duplicate or late call throws instead
			// of returning false.
			if(!canTick(now))throw new IllegalStateException("Duplicate or ended Asura barrage tick");
			lastTick=now;
			// Launches on paid ticks 0, 5, 10 and so on, which gives 40 shots across the 200-tick
			// channel.
			boolean launch = paidTicks % SHOT_INTERVAL == 0;
			paidTicks++;
			return launch;
		}
		public int paidTicks() { return paidTicks; }
		public boolean complete() { return paidTicks >= CHANNEL_TICKS; }
		public boolean end()
		{
			// Returns true only for the first call, so teardown happens once.
			if(ended)return false;
			ended = true;
			return true;
		}
	}
}
