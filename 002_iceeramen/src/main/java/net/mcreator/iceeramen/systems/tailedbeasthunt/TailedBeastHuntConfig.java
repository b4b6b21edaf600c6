/*
 * Declares the server-side settings of tailed beast hunts as a Forge config spec under the section
 * tailed_beast_hunts, and exposes each value through a static getter. The spec is built once in
 * the static initializer and registered by TailedBeastHuntNetwork. The getters read the current
 * value on each call; the protection, cooldown and idle getters convert hours or seconds to
 * milliseconds.
 */
package net.mcreator.iceeramen.systems.tailedbeasthunt;

import net.minecraftforge.common.ForgeConfigSpec;

public final class TailedBeastHuntConfig {
	/**
	 * Built from the builder in the static block; every getter below reads a value defined in it.
	 */
	public static final ForgeConfigSpec SPEC;
	private static final ForgeConfigSpec.IntValue FIND_SECONDS;
	private static final ForgeConfigSpec.IntValue PREPARATION_SECONDS;
	private static final ForgeConfigSpec.IntValue HUNT_SECONDS;
	private static final ForgeConfigSpec.IntValue ARENA_RADIUS;
	private static final ForgeConfigSpec.IntValue GRANT_PROTECTION_HOURS;
	private static final ForgeConfigSpec.IntValue DECLARING_COOLDOWN_HOURS;
	private static final ForgeConfigSpec.IntValue DEFENDED_COOLDOWN_HOURS;
	private static final ForgeConfigSpec.IntValue AFK_SECONDS;
	private static final ForgeConfigSpec.IntValue AFK_HOME_RADIUS;
	private static final ForgeConfigSpec.IntValue SPAWN_EXCLUSION_RADIUS;
	private static final ForgeConfigSpec.IntValue VILLAGE_EXCLUSION_RADIUS;
	private static final ForgeConfigSpec.IntValue DUNGEON_EXCLUSION_RADIUS;
	private static final ForgeConfigSpec.IntValue ARENA_SEARCH_RADIUS;
	private static final ForgeConfigSpec.IntValue ARENA_SEARCH_ATTEMPTS;

	static {
		// Each defineInRange call gives the key, default, minimum and maximum; keys defined
		// without a comment get no description in the generated file.
		ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();
		builder.push("tailed_beast_hunts");
		FIND_SECONDS = builder.comment("Time for the six selected ANBU to find and hit the named jinchuriki.")
				.defineInRange("find_seconds", 900, 30, 86400);
		PREPARATION_SECONDS = builder.comment("Protected travel time before arena combat starts.")
				.defineInRange("preparation_seconds", 600, 0, 3600);
		HUNT_SECONDS = builder.comment("Maximum combat duration before the defending village wins.")
				.defineInRange("hunt_seconds", 2700, 60, 86400);
		// Arena radius in blocks, default 300, accepted from 32 to 2000.
		ARENA_RADIUS = builder.defineInRange("arena_radius_blocks", 300, 32, 2000);
		GRANT_PROTECTION_HOURS = builder.comment("Initial immunity after a new lore assignment; repeat grants do not reset it.")
				.defineInRange("grant_protection_hours", 72, 0, 24 * 365);
		DECLARING_COOLDOWN_HOURS = builder.comment("Attacking village cooldown, including an incorrect jinchuriki name.")
				.defineInRange("declaring_cooldown_hours", 24, 0, 24 * 365);
		DEFENDED_COOLDOWN_HOURS = builder.comment("Cooldown between hunts against a beast or its receiving village.")
				.defineInRange("defended_cooldown_hours", 48, 0, 24 * 365);
		AFK_SECONDS = builder.comment("Idle time before an online holder is returned near their home village.")
				.defineInRange("afk_seconds", 600, 30, 86400);
		AFK_HOME_RADIUS = builder.defineInRange("afk_home_radius_blocks", 150, 1, 2000);
		// TailedBeastHuntArenaAreas measures these three radii from the world spawn, from each
		// village warp point, and from boss, mission and dungeon exclusion areas.
		SPAWN_EXCLUSION_RADIUS = builder.defineInRange("spawn_exclusion_radius_blocks", 500, 0, 10000);
		VILLAGE_EXCLUSION_RADIUS = builder.defineInRange("village_exclusion_radius_blocks", 600, 0, 10000);
		DUNGEON_EXCLUSION_RADIUS = builder.defineInRange("dungeon_exclusion_radius_blocks", 400, 0, 10000);
		// Default 10000 blocks for the search radius and 128 for the attempt count.
		ARENA_SEARCH_RADIUS = builder.defineInRange("arena_search_radius_blocks", 10000, 500, 100000);
		ARENA_SEARCH_ATTEMPTS = builder.defineInRange("arena_search_attempts", 128, 8, 2048);
		// Closes the section opened by push before the spec is built.
		builder.pop();
		SPEC = builder.build();
	}

	private TailedBeastHuntConfig() {
	}

	public static int findSeconds() {
		return FIND_SECONDS.get();
	}

	public static int preparationSeconds() {
		return PREPARATION_SECONDS.get();
	}

	public static int huntSeconds() {
		return HUNT_SECONDS.get();
	}

	public static int arenaRadius() {
		return ARENA_RADIUS.get();
	}

	/**
	 * The 60L factor widens the hour count to long before multiplying. The one-year maximum of
	 * 8760 hours gives 31,536,000,000 ms, beyond int range; the default 72 hours gives 259,200,000
	 * ms.
	 */
	public static long grantProtectionMillis() {
		return GRANT_PROTECTION_HOURS.get() * 60L * 60L * 1000L;
	}

	public static long declaringCooldownMillis() {
		return DECLARING_COOLDOWN_HOURS.get() * 60L * 60L * 1000L;
	}

	public static long defendedCooldownMillis() {
		return DEFENDED_COOLDOWN_HOURS.get() * 60L * 60L * 1000L;
	}

	/**
	 * Seconds times 1000 in long arithmetic; the default 600 gives 600,000 ms.
	 */
	public static long afkMillis() {
		return AFK_SECONDS.get() * 1000L;
	}

	public static int afkHomeRadius() {
		return AFK_HOME_RADIUS.get();
	}

	public static int spawnExclusionRadius() {
		return SPAWN_EXCLUSION_RADIUS.get();
	}

	public static int villageExclusionRadius() {
		return VILLAGE_EXCLUSION_RADIUS.get();
	}

	public static int dungeonExclusionRadius() {
		return DUNGEON_EXCLUSION_RADIUS.get();
	}

	public static int arenaSearchRadius() {
		return ARENA_SEARCH_RADIUS.get();
	}

	public static int arenaSearchAttempts() {
		return ARENA_SEARCH_ATTEMPTS.get();
	}
}
