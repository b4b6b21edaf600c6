/*
 * Turns the server's Enhanced Clan wave settings into per-wave enemy counts, spawn delays and
 * active-enemy caps that scale with the number of living players. Values registers every setting
 * in one enhanced_clan_waves section of a ForgeConfigSpec builder through define. The static
 * accessors later read the live handles through IceeRamenConfig.SERVER.enhancedClanWaves, so that
 * spec must already be built and hold this Values. The scaled... helpers take plain numbers and
 * read no config, while their wrappers supply the configured values and first clamp the player
 * count to maximumScalingPlayers.
 */
package net.mcreator.iceeramen.config;

import net.minecraftforge.common.ForgeConfigSpec;

/** Server configuration for the Enhanced Clan waves. */
public final class EnhancedClanWaveConfig {
	private EnhancedClanWaveConfig() {
	}

	/**
	 * Package-private entry used while building the server spec; the Values constructor pushes and
	 * pops its own section, so the builder is left at the level it was on.
	 */
	static Values define(ForgeConfigSpec.Builder builder) {
		return new Values(builder);
	}

	private static Values values() {
		return IceeRamenConfig.SERVER.enhancedClanWaves;
	}

	/**
	 * Reads all four slots on every call and normalizes them, then hands them out in reverse: wave
	 * one gets the largest slot and wave four the smallest. With defaults 5, 7, 9, 11 the waves
	 * get 11, 9, 7 and 5 enemies; wave five is a fixed 3 whatever the config says.
	 */
	public static int waveEnemyCount(int waveNumber) {
		int[] regular = resolvedRegularWaveCounts(values().waveOneCount.get(), values().waveTwoCount.get(),
				values().waveThreeCount.get(), values().waveFourCount.get());
		return switch (waveNumber) {
			case 1 -> regular[3];
			case 2 -> regular[2];
			case 3 -> regular[1];
			case 4 -> regular[0];
			case 5 -> 3;
			default -> throw new IllegalArgumentException("Enhanced Clan wave must be between one and five: " + waveNumber + ".");
		};
	}

	/** Returns ascending difficulty budgets, strengthening reversed legacy values instead of rejecting them. */
	public static int[] resolvedRegularWaveCounts(int waveOne, int waveTwo, int waveThree, int waveFour) {
		// Each later slot is raised to at least one above the previous one before clamping, so the
		// result is strictly ascending. For inputs 10, 4, 4, 4 this yields 10, 11, 12, 13. The
		// upper bounds step by one (125 to 128), so the raised value always still fits its range.
		int first = clamp(waveOne, 1, 125);
		int second = clamp(Math.max(waveTwo, first + 1), 2, 126);
		int third = clamp(Math.max(waveThree, second + 1), 3, 127);
		int fourth = clamp(Math.max(waveFour, third + 1), 4, 128);
		return new int[] {first, second, third, fourth};
	}

	/**
	 * Upper bound first, then lower, so if minimum exceeded maximum the minimum would win.
	 */
	private static int clamp(int value, int minimum, int maximum) {
		return Math.max(minimum, Math.min(maximum, value));
	}

	/**
	 * Solo-player delay for a wave, with the same one-to-five range and exception as
	 * waveEnemyCount.
	 */
	public static int baseSpawnDelayTicks(int waveNumber) {
		return switch (waveNumber) {
			case 1 -> values().waveOneSpawnDelayTicks.get();
			case 2 -> values().waveTwoSpawnDelayTicks.get();
			case 3 -> values().waveThreeSpawnDelayTicks.get();
			case 4 -> values().waveFourSpawnDelayTicks.get();
			case 5 -> values().bossWaveSpawnDelayTicks.get();
			default -> throw new IllegalArgumentException("Enhanced Clan wave must be between one and five: " + waveNumber + ".");
		};
	}

	/**
	 * Divides the solo delay by 1 + acceleration × (players − 1), rounds up, and never goes below
	 * the floor. For example, base 400, three players and acceleration 1.0 give a divisor of 3 and
	 * ceil(133.3) = 134, well above a floor of 40.
	 */
	public static int scaledSpawnDelayTicks(int baseDelayTicks, int livingPlayerCount, double accelerationPerExtraPlayer,
											int minimumDelayTicks) {
		// A player count of zero or below is treated as solo, so the divisor never drops below 1.
		int players = Math.max(1, livingPlayerCount);
		int base = Math.max(1, baseDelayTicks);
		// The floor is capped by the base, so a short base delay is never raised: boss delay 20
		// with a configured minimum of 40 uses a floor of 20 and stays 20.
		int minimum = Math.max(1, Math.min(base, minimumDelayTicks));
		// A NaN, infinite or negative acceleration becomes 0, which leaves the delay at the base
		// for any player count.
		double acceleration = Double.isFinite(accelerationPerExtraPlayer) ? Math.max(0.0D, accelerationPerExtraPlayer) : 0.0D;
		double divisor = 1.0D + acceleration * (players - 1);
		// Rounding up, together with the floor of at least 1, keeps the result at one tick or more
		// however large the divisor grows.
		return Math.max(minimum, (int) Math.ceil(base / divisor));
	}

	/**
	 * Players beyond maximumScalingPlayers stop speeding spawns up; with the default of 8, twelve
	 * players are treated as eight.
	 */
	public static int spawnDelayTicks(int waveNumber, int livingPlayers) {
		return scaledSpawnDelayTicks(baseSpawnDelayTicks(waveNumber), Math.min(maximumScalingPlayers(), Math.max(1, livingPlayers)),
				values().spawnAccelerationPerExtraPlayer.get(), values().minimumSpawnDelayTicks.get());
	}

	/**
	 * Solo limit plus the extra per additional player, capped at hardCap. The sum is computed in
	 * long so that large inputs cannot overflow before the cap is applied. With defaults 2, 2 and
	 * 14, four players give 8 and eight players give 16, which is capped to 14.
	 */
	public static int scaledActiveEnemyLimit(int soloLimit, int livingPlayerCount, int additionalPerPlayer, int hardCap) {
		int cap = Math.max(1, hardCap);
		long resolved = Math.max(1, soloLimit) + (long) Math.max(0, livingPlayerCount - 1) * Math.max(0, additionalPerPlayer);
		return (int) Math.min(cap, resolved);
	}

	/**
	 * Uses the same player clamp as spawnDelayTicks, so both scalings stop at the same player
	 * count.
	 */
	public static int activeEnemyLimit(int livingPlayers) {
		return scaledActiveEnemyLimit(values().soloActiveEnemyLimit.get(), Math.min(maximumScalingPlayers(), Math.max(1, livingPlayers)),
				values().additionalActiveEnemiesPerPlayer.get(), values().maximumActiveEnemies.get());
	}

	public static int maximumScalingPlayers() {
		return values().maximumScalingPlayers.get();
	}

	public static int arenaRadiusBlocks() {
		return values().arenaRadiusBlocks.get();
	}

	public static int arenaVerticalRadiusBlocks() {
		return values().arenaVerticalRadiusBlocks.get();
	}

	public static int starterPresenceRadiusBlocks() {
		return values().starterPresenceRadiusBlocks.get();
	}

	public static int leaveGraceTicks() {
		return values().leaveGraceTicks.get();
	}

	public static int waveTransitionTicks() {
		return values().waveTransitionTicks.get();
	}

	public static int spawnRetryTicks() {
		return values().spawnRetryTicks.get();
	}

	public static int maximumSpawnFailures() {
		return values().maximumSpawnFailures.get();
	}

	public static int missingBossGraceTicks() {
		return values().missingBossGraceTicks.get();
	}

	public static int missingActorGraceTicks() {
		return values().missingActorGraceTicks.get();
	}

	public static int missingUnloadedGraceTicks() {
		return values().missingUnloadedGraceTicks.get();
	}

	public static int maximumNoProgressTicks() {
		return values().maximumNoProgressTicks.get();
	}

	public static int spawnSearchRadiusBlocks() {
		return values().spawnSearchRadiusBlocks.get();
	}

	public static double movementSpeedMultiplier() {
		return values().movementSpeedMultiplier.get();
	}

	public static int tickInterval() {
		return values().tickInterval.get();
	}

	/**
	 * Holds the registered config handles; the accessors call get() on each request, so they
	 * always return the currently loaded value instead of a copy taken at startup.
	 */
	public static final class Values {
		public final ForgeConfigSpec.IntValue waveOneCount;
		public final ForgeConfigSpec.IntValue waveTwoCount;
		public final ForgeConfigSpec.IntValue waveThreeCount;
		public final ForgeConfigSpec.IntValue waveFourCount;
		public final ForgeConfigSpec.IntValue waveOneSpawnDelayTicks;
		public final ForgeConfigSpec.IntValue waveTwoSpawnDelayTicks;
		public final ForgeConfigSpec.IntValue waveThreeSpawnDelayTicks;
		public final ForgeConfigSpec.IntValue waveFourSpawnDelayTicks;
		public final ForgeConfigSpec.IntValue bossWaveSpawnDelayTicks;
		public final ForgeConfigSpec.IntValue minimumSpawnDelayTicks;
		public final ForgeConfigSpec.DoubleValue spawnAccelerationPerExtraPlayer;
		public final ForgeConfigSpec.IntValue soloActiveEnemyLimit;
		public final ForgeConfigSpec.IntValue additionalActiveEnemiesPerPlayer;
		public final ForgeConfigSpec.IntValue maximumActiveEnemies;
		public final ForgeConfigSpec.IntValue maximumScalingPlayers;
		public final ForgeConfigSpec.IntValue arenaRadiusBlocks;
		public final ForgeConfigSpec.IntValue arenaVerticalRadiusBlocks;
		public final ForgeConfigSpec.IntValue starterPresenceRadiusBlocks;
		public final ForgeConfigSpec.IntValue leaveGraceTicks;
		public final ForgeConfigSpec.IntValue waveTransitionTicks;
		public final ForgeConfigSpec.IntValue spawnRetryTicks;
		public final ForgeConfigSpec.IntValue maximumSpawnFailures;
		public final ForgeConfigSpec.IntValue missingActorGraceTicks;
		public final ForgeConfigSpec.IntValue missingUnloadedGraceTicks;
		public final ForgeConfigSpec.IntValue missingBossGraceTicks;
		public final ForgeConfigSpec.IntValue maximumNoProgressTicks;
		public final ForgeConfigSpec.IntValue spawnSearchRadiusBlocks;
		public final ForgeConfigSpec.DoubleValue movementSpeedMultiplier;
		public final ForgeConfigSpec.IntValue tickInterval;

		/**
		 * Definition order sets the order of keys in the section. Several keys differ from their
		 * field names, such as participant_leave_grace_ticks, failed_spawn_retry_ticks and
		 * state_machine_tick_interval.
		 */
		private Values(ForgeConfigSpec.Builder builder) {
			builder.push("enhanced_clan_waves");
			builder.comment("Legacy regular NPC count slots, normalized in ascending order and applied in reverse: wave_4_enemy_count supplies wave one, wave_3 supplies wave two, wave_2 supplies wave three, and wave_1 supplies wave four. Wave five is always one boss and two bodyguards.");
			// These per-slot ranges match the clamp bounds in resolvedRegularWaveCounts, but the
			// spec does not enforce ascending order across slots; that normalization happens only
			// when the counts are read.
			this.waveOneCount = builder.defineInRange("wave_1_enemy_count", 5, 1, 125);
			this.waveTwoCount = builder.defineInRange("wave_2_enemy_count", 7, 2, 126);
			this.waveThreeCount = builder.defineInRange("wave_3_enemy_count", 9, 3, 127);
			this.waveFourCount = builder.defineInRange("wave_4_enemy_count", 11, 4, 128);
			builder.comment("Solo-player delay, in server ticks, between successful scheduled spawns.");
			this.waveOneSpawnDelayTicks = builder.defineInRange("wave_1_spawn_delay_ticks", 400, 20, 7200);
			this.waveTwoSpawnDelayTicks = builder.defineInRange("wave_2_spawn_delay_ticks", 320, 20, 7200);
			this.waveThreeSpawnDelayTicks = builder.defineInRange("wave_3_spawn_delay_ticks", 260, 20, 7200);
			this.waveFourSpawnDelayTicks = builder.defineInRange("wave_4_spawn_delay_ticks", 220, 20, 7200);
			// The boss wave accepts a one-tick delay, while regular waves require at least 20
			// ticks.
			this.bossWaveSpawnDelayTicks = builder.defineInRange("boss_wave_spawn_delay_ticks", 20, 1, 1200);
			// The configured floor is only an upper limit on the effective floor:
			// scaledSpawnDelayTicks lowers it to the wave's base delay when the base is shorter.
			this.minimumSpawnDelayTicks = builder.comment("Lower bound for dynamically accelerated regular-wave spawns, capped by that wave's authored solo delay so scaling never makes a solo cadence slower.")
					.defineInRange("minimum_spawn_delay_ticks", 40, 5, 1200);
			// At 0.0 the delay stays at the solo value for every player count; at the maximum of
			// 8.0 two players divide it by 9.
			this.spawnAccelerationPerExtraPlayer = builder.comment("Cadence divisor added per extra living eligible player; 1.0 halves the solo delay with two players.")
					.defineInRange("spawn_acceleration_per_extra_player", 1.0D, 0.0D, 8.0D);
			// With these defaults the limit reaches the cap of 14 at seven players (2 + 6 × 2),
			// one below the default maximum_scaling_players of 8.
			this.soloActiveEnemyLimit = builder.defineInRange("solo_active_enemy_limit", 2, 1, 32);
			this.additionalActiveEnemiesPerPlayer = builder.defineInRange("additional_active_enemies_per_player", 2, 0, 32);
			this.maximumActiveEnemies = builder.defineInRange("maximum_active_enemies", 14, 1, 64);
			this.maximumScalingPlayers = builder.defineInRange("maximum_scaling_players", 8, 1, 64);
			this.arenaRadiusBlocks = builder.comment("Horizontal participant and actor radius for regular waves one through four. Wave five shares the persistent Enhanced Clan boss site's fixed geometry.")
					.defineInRange("arena_radius_blocks", 64, 16, 256);
			this.arenaVerticalRadiusBlocks = builder.defineInRange("arena_vertical_radius_blocks", 32, 8, 128);
			this.starterPresenceRadiusBlocks = builder.defineInRange("starter_presence_radius_blocks", 48, 16, 256);
			this.leaveGraceTicks = builder.defineInRange("participant_leave_grace_ticks", 200, 20, 72000);
			this.waveTransitionTicks = builder.defineInRange("wave_transition_ticks", 80, 0, 1200);
			this.spawnRetryTicks = builder.defineInRange("failed_spawn_retry_ticks", 40, 5, 1200);
			this.maximumSpawnFailures = builder.defineInRange("maximum_consecutive_spawn_failures", 8, 1, 128);
			this.missingActorGraceTicks = builder.comment("How long a loaded chunk may be missing a scheduled wave actor before the encounter safely resets.")
					.defineInRange("missing_wave_actor_grace_ticks", 100, 20, 7200);
			this.missingUnloadedGraceTicks = builder.comment("Bounded grace for an actor or final boss whose last known chunk is unloaded; prevents an unloaded or deleted actor from stalling a run forever.")
					.defineInRange("missing_unloaded_actor_grace_ticks", 1200, 100, 72000);
			this.missingBossGraceTicks = builder.defineInRange("missing_final_boss_grace_ticks", 100, 20, 7200);
			this.maximumNoProgressTicks = builder.comment("Maximum live-combat time without a spawn, defeat, wave transition, or meaningful final-boss damage before the run safely resets. Authored spawn deadlines and participant leave grace are handled separately.")
					.defineInRange("maximum_no_progress_ticks", 12000, 1200, 144000);
			this.spawnSearchRadiusBlocks = builder.defineInRange("spawn_search_radius_blocks", 18, 4, 48);
			this.movementSpeedMultiplier = builder.comment("Small multiplier applied once to wave enemies and bodyguards after their authored combat profile speed.")
					.defineInRange("movement_speed_multiplier", 1.08D, 1.0D, 1.5D);
			// Setting for the state-machine tick interval, limited to 1 through 20.
			this.tickInterval = builder.defineInRange("state_machine_tick_interval", 5, 1, 20);
			builder.pop();
		}
	}
}
