/*
 * Holds fixed tuning for explosion release: ids and labels, chakra costs, cooldowns, charge
 * counts, damage values, radii, speeds and tick lengths for each technique. There is no state;
 * other code reads these constants, as ExplosionC4Rules does with the C4 walk, inflate, haze and
 * stack values to choose the clone phase, the stack ticks and the katsu damage. Tick values count
 * game ticks at twenty per second, so a product like 8 * 20 reads as seconds times ticks.
 */
package net.mcreator.iceeramen.systems.jutsu;

/**
 * Explosion release: C1 Clay Spiders, C1 Clay Birds, C2 Clay Dragon (with
 * missile and mine systems), C3 and C4 Karura.
 */
public final class ExplosionRelease {
	/**
	 * The private constructor keeps this a pure constant holder that is never instantiated.
	 */
	private ExplosionRelease() {}

	public static final String EXPLOSION_RELEASE_UNLOCK_ID = "iceeramen:explosion_release";
	/**
	 * Requirement ids like the ones below are what cast gates such as ExplosionCasts.canStart and
	 * isOwnerAuthorized receive and look up in the requirement registry.
	 */
	public static final String RELEASE_KEY = "explosion";
	public static final String ROOT_NODE_ID = "advanced_root_explosion";
	public static final String TIER = "Unique advanced release";

	// ── C1 SPIDERS

	public static final String C1_SPIDERS_REQUIREMENT_ID = "explosion_c1_spiders";
	public static final String C1_SPIDERS_SELECTED_MOVE = "C1: Clay Spiders";
	public static final String C1_SPIDERS_UNLOCK_ID = "iceeramen:explosion_c1_spiders_unlock";
	public static final double C1_SPIDERS_CHAKRA_COST = 70;
	public static final int C1_SPIDERS_COOLDOWN_TICKS = 360;

	public static final int C1_SPIDERS_COUNT = 8;
	public static final float C1_SPIDERS_CORE_DAMAGE = 21f;
	public static final float C1_SPIDERS_RIM_DAMAGE = 9f;
	public static final double C1_SPIDERS_BLAST_RADIUS = 2.5;
	public static final double C1_SPIDERS_CORE_RADIUS = 0.9;
	public static final double C1_SPIDERS_CRAWL_SPEED = 0.30;
	/**
	 * Eight seconds, 160 ticks; at 0.30 blocks per tick that allows up to 48 blocks of crawling.
	 */
	public static final int C1_SPIDERS_LIFETIME_TICKS = 8 * 20;
	/** Range for acquiring an initial target. */
	public static final double C1_SPIDERS_ACQUIRE_RANGE = 24.0;

	// ── C1 BIRDS

	public static final String C1_BIRDS_REQUIREMENT_ID = "explosion_c1_birds";
	public static final String C1_BIRDS_SELECTED_MOVE = "C1: Clay Birds";
	public static final String C1_BIRDS_UNLOCK_ID = "iceeramen:explosion_c1_birds_unlock";
	public static final double C1_BIRDS_CHAKRA_COST = 80;
	public static final int C1_BIRDS_COOLDOWN_TICKS = 400;

	public static final int C1_BIRDS_COUNT = 6;
	public static final float C1_BIRDS_CORE_DAMAGE = 24f;
	public static final float C1_BIRDS_RIM_DAMAGE = 10f;
	public static final double C1_BIRDS_BLAST_RADIUS = 3.0;
	public static final double C1_BIRDS_CORE_RADIUS = 1.0;
	public static final double C1_BIRDS_CRUISE_SPEED = 0.55;
	/** Maximum heading correction in degrees. */
	public static final double C1_BIRDS_MAX_TURN_DEGREES = 8.0;
	public static final double C1_BIRDS_COMMIT_DISTANCE = 2.5;


	/**
	 * Six seconds, 120 ticks, of flight at 0.55 blocks per tick.
	 */
	public static final int C1_BIRDS_LIFETIME_TICKS = 6 * 20;
	/** Range for acquiring an initial target. */
	public static final double C1_BIRDS_ACQUIRE_RANGE = 32.0;

	// ── C2 CLAY DRAGON: a summoned dragon with a missile system and a mine system.

	public static final String C2_DRAGON_REQUIREMENT_ID = "explosion_c2_dragon";
	public static final String C2_DRAGON_SELECTED_MOVE = "C2: Clay Dragon";
	public static final String C2_DRAGON_UNLOCK_ID = "iceeramen:explosion_c2_dragon_unlock";
	public static final double C2_DRAGON_CHAKRA_COST = 300;
	/**
	 * 2 * 60 * 20 = 2400 ticks, a two-minute cooldown, while the dragon itself lasts 800 ticks, or
	 * 40 seconds.
	 */
	public static final int C2_DRAGON_COOLDOWN_TICKS = 2 * 60 * 20;
	public static final int C2_DRAGON_DURATION_TICKS = 40 * 20;
	public static final float C2_DRAGON_MAX_HEALTH = 600f;

	/** Missile system. */
	public static final int C2_MISSILE_CHARGES = 6;
	/**
	 * Six charges spaced 30 ticks apart put 150 ticks between the first and last missile, well
	 * inside the dragon's 800-tick duration.
	 */
	public static final int C2_MISSILE_INTERVAL_TICKS = 30;
	public static final float C2_MISSILE_CORE_DAMAGE = 52f;
	public static final float C2_MISSILE_RIM_DAMAGE = 20f;
	public static final double C2_MISSILE_BLAST_RADIUS = 4.5;
	public static final double C2_MISSILE_CORE_RADIUS = 1.4;
	public static final double C2_MISSILE_SPEED = 0.85;
	public static final double C2_MISSILE_MAX_TURN_DEGREES = 14.0;
	public static final int C2_MISSILE_LIFETIME_TICKS = 100; // ~85 blocks of seeking

	/** Mine system. */
	public static final int C2_MINE_CHARGES = 4;
	public static final int C2_MINE_INTERVAL_TICKS = 20;
	/**
	 * Mines arm after 20 ticks and lapse after 400 ticks (20 seconds); four charges at 20-tick
	 * intervals span 60 ticks.
	 */
	public static final int C2_MINE_ARM_TICKS = 20;
	public static final int C2_MINE_LIFETIME_TICKS = 20 * 20;
	public static final double C2_MINE_TRIGGER_RADIUS = 2.0;
	public static final float C2_MINE_CORE_DAMAGE = 34f;
	public static final float C2_MINE_RIM_DAMAGE = 14f;
	public static final double C2_MINE_BLAST_RADIUS = 3.5;
	public static final double C2_MINE_CORE_RADIUS = 1.2;

	public static final float C2_DIVE_CORE_DAMAGE = 112f;
	public static final float C2_DIVE_RIM_DAMAGE = 40f;
	public static final double C2_DIVE_BLAST_RADIUS = 7.0;
	public static final double C2_DIVE_CORE_RADIUS = 2.5;

	// ── C3

	public static final String C3_REQUIREMENT_ID = "explosion_c3";
	public static final String C3_SELECTED_MOVE = "C3";
	public static final String C3_UNLOCK_ID = "iceeramen:explosion_c3_unlock";
	public static final double C3_CHAKRA_COST = 450;
	/**
	 * 4 * 60 * 20 = 4800 ticks, a four-minute cooldown.
	 */
	public static final int C3_COOLDOWN_TICKS = 4 * 60 * 20;

	public static final double C3_AIM_RANGE = 40.0;
	public static final double C3_DROP_HEIGHT = 22.0;
	public static final int C3_FALL_TICKS = 50;
	public static final int C3_FLASH_TICKS = 6;
	public static final float C3_CORE_DAMAGE = 360f;
	public static final float C3_RIM_DAMAGE = 120f;
	public static final double C3_BLAST_RADIUS = 14.0;
	public static final double C3_CORE_RADIUS = 4.0;

	// ── C4 KARURA

	public static final String C4_REQUIREMENT_ID = "explosion_c4_karura";
	public static final String C4_SELECTED_MOVE = "C4: Karura";
	public static final String C4_UNLOCK_ID = "iceeramen:explosion_c4_karura_unlock";
	public static final double C4_CHAKRA_COST = 500;
	/**
	 * 5 * 60 * 20 = 6000 ticks, five minutes, the longest cooldown in this class.
	 */
	public static final int C4_COOLDOWN_TICKS = 5 * 60 * 20;

	public static final double C4_AIM_RANGE = 32.0;
	/** Length of the clone's walk after the rise. */
	public static final int C4_WALK_TICKS = 60;
	/**
	 * Counted from the recorded inflate start age; for example, a start of 50 gives BURST from age
	 * 134.
	 */
	public static final int C4_INFLATE_TICKS = 84;
	public static final double C4_HAZE_RADIUS = 10.0;
	public static final int C4_HAZE_TICKS = 120;
	/**
	 * isStackTick fires at haze ages 15, 30, ..., 120, eight ticks within C4_HAZE_TICKS, which
	 * matches C4_MAX_STACKS.
	 */
	public static final int C4_STACK_INTERVAL_TICKS = 15;
	public static final int C4_MAX_STACKS = 8;
	/**
	 * katsuDamage clamps stacks to 0..8, so a full ledger deals 8 * 52 = 416 and higher counts add
	 * nothing.
	 */
	public static final float C4_DAMAGE_PER_STACK = 52f;

}
