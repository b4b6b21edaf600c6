/*
 * Declares the Stormsteel facility settings on a Forge server config builder and offers them two
 * ways: static getters that read the live entry on every call, and immutable Snapshot and
 * PolicyTuning objects captured once through snapshot(). Values registers every entry in nested
 * sections when define() runs, and the static getters reach it through
 * IceeRamenConfig.SERVER.stormsteelFacility, so they depend on that Values instance having been
 * created and stored there. snapshot() copies the live values first into a PolicyTuning, which
 * holds the threat scoring, tiers, NPC levels, multipliers and boss gates, and then into a
 * Snapshot for lifecycle, pacing and reward settings. Both immutable types are built through
 * builders whose defaults equal the config defaults. Their constructors clamp and order every
 * number again, so hand-built instances keep the same bounds as ones read from the file.
 */
package net.mcreator.iceeramen.config;

import java.util.Arrays;

import net.minecraftforge.common.ForgeConfigSpec;

/** Typed access to the Stormsteel Forge config values. */
public final class StormsteelFacilityConfig {
	/**
	 * Number of tier boundaries that normalizeThresholds always produces, one for each of the
	 * tier_2 through tier_7 entries. It must agree with the six thresholds passed by Snapshot.from
	 * and with the six defaults held in both PolicyTuning.Builder and normalizeThresholds.
	 */
	private static final int TIER_THRESHOLD_COUNT = 6;

	/**
	 * No instances are made; every entry point is a static method or a nested type.
	 */
	private StormsteelFacilityConfig() {
	}

	/**
	 * Registers every Stormsteel entry on the given builder by constructing Values. Its
	 * constructor pushes and pops its own sections, so the builder's nesting is the same before
	 * and after the call. The static getters below read whichever Values is held at
	 * IceeRamenConfig.SERVER.stormsteelFacility.
	 */
	static Values define(ForgeConfigSpec.Builder builder) {
		return new Values(builder);
	}

	/**
	 * Single lookup point for the registered entries. Every static getter and snapshot() goes
	 * through it, so each call reads the holder's current field rather than a reference cached in
	 * this class.
	 */
	private static Values values() {
		return IceeRamenConfig.SERVER.stormsteelFacility;
	}

	/**
	 * Each static getter reads the live entry on every call, so two getters used in one evaluation
	 * can see different values if the config reloads between them; code that needs one consistent
	 * set should call snapshot() once and read from that. These getters add none of Snapshot's
	 * clamping and rely only on the ranges declared in Values.
	 */
	public static boolean isEnabled() {
		return values().enabled.get();
	}

	/**
	 * The detection radius and the leash radius in getLeashRadiusBlocks are separate entries with
	 * separate ranges (16 to 512 and 16 to 768), so a config can make the leash either larger or
	 * smaller than this radius.
	 */
	public static int getDefenseRadiusBlocks() {
		return values().defenseRadiusBlocks.get();
	}

	public static int getLeashRadiusBlocks() {
		return values().leashRadiusBlocks.get();
	}

	public static int getReevaluationIntervalTicks() {
		return values().reevaluationIntervalTicks.get();
	}

	/**
	 * This interval may be as low as one tick, while the threat interval above starts at ten; the
	 * two are stored and read independently of each other.
	 */
	public static int getTargetReevaluationIntervalTicks() {
		return values().targetReevaluationIntervalTicks.get();
	}

	public static int getWaveIntervalTicks() {
		return values().waveIntervalTicks.get();
	}

	public static int getSpawnSearchRadiusBlocks() {
		return values().spawnSearchRadiusBlocks.get();
	}

	public static int getSpawnMaximumAttempts() {
		return values().spawnMaximumAttempts.get();
	}

	public static int getDefenderReturnDelayTicks() {
		return values().defenderReturnDelayTicks.get();
	}

	public static int getInactiveDefenderGraceTicks() {
		return values().inactiveDefenderGraceTicks.get();
	}

	public static boolean areDefendersDamageableDuringReturnOrStandDown() {
		return values().defendersDamageableDuringReturnOrStandDown.get();
	}

	public static int getUnloadedRootRetentionTicks() {
		return values().unloadedRootRetentionTicks.get();
	}

	public static int getMaximumContestedCaptureTicks() {
		return values().maximumContestedCaptureTicks.get();
	}

	public static int getRepairDelayAfterDamageTicks() {
		return values().repairDelayAfterDamageTicks.get();
	}

	public static int getRepairDelayAfterAttackTicks() {
		return values().repairDelayAfterAttackTicks.get();
	}

	public static int getRepairIntervalTicks() {
		return values().repairIntervalTicks.get();
	}

	/**
	 * The value is a percent, not a fraction: the default 1.25 means 1.25 percent of maximum
	 * health per cycle, and the file accepts 0.01 to 25.0.
	 */
	public static double getRepairPercentOfMaxHealthPerCycle() {
		return values().repairPercentOfMaxHealthPerCycle.get();
	}

	public static int getUpgradeCheckIntervalTicks() {
		return values().upgradeCheckIntervalTicks.get();
	}

	public static int getNpcResourceIntervalTicks() {
		return values().npcResourceIntervalTicks.get();
	}

	public static int getNpcResourcesPerInterval() {
		return values().npcResourcesPerInterval.get();
	}

	public static int getMaxDefenders() {
		return values().maxDefenders.get();
	}

	/**
	 * A probability from 0.0 to 1.0 with default 0.15. In the file it sits under the
	 * boss_reinforcements section with the key chance, not boss_chance.
	 */
	public static double getBossChance() {
		return values().bossChance.get();
	}

	public static int getBossCooldownTicks() {
		return values().bossCooldownTicks.get();
	}

	public static boolean isDebugLoggingEnabled() {
		return values().debugLogging.get();
	}

	/**
	 * A percent of facility maximum health, default 3.0, accepted from 0.01 to 100.0; it is not a
	 * fraction.
	 */
	public static double getMinimumRewardDamagePercent() {
		return values().minimumRewardDamagePercent.get();
	}

	public static int getMinimumRewardParticipationTicks() {
		return values().minimumRewardParticipationTicks.get();
	}

	/**
	 * The sustained duration is never reported below the minimum duration, just as in the Snapshot
	 * constructor. For example, minimum 300 with sustained 200 returns 300, and the defaults 100
	 * and 200 return 200.
	 */
	public static int getSustainedRewardParticipationTicks() {
		return Math.max(getMinimumRewardParticipationTicks(),
				values().sustainedRewardParticipationTicks.get());
	}

	public static int getMinimumRewardHits() {
		return values().minimumRewardHits.get();
	}

	public static int getTrapOpeningDelayTicks() {
		return values().trapOpeningDelayTicks.get();
	}

	public static double getTrapSelectionWeightMultiplier() {
		return values().trapSelectionWeightMultiplier.get();
	}

	public static int getTrapRepeatIntervalTicks() {
		return values().trapRepeatIntervalTicks.get();
	}

	/**
	 * Returns the configured value unchanged, while Snapshot also caps it at maxDefenders. With
	 * max_defenders 4 and this entry at 10, this getter returns 10 but
	 * Snapshot.getMaximumSimultaneousTrapCommitments returns 4.
	 */
	public static int getMaximumSimultaneousTrapCommitments() {
		return values().maximumSimultaneousTrapCommitments.get();
	}

	/** Immutable view of the currently loaded config values. */
	public static Snapshot snapshot() {
		// Reads every entry once through from(). The returned object keeps those values after
		// later reloads, so callers decide when to capture a fresh one.
		return Snapshot.from(values());
	}

	/** Typed ForgeConfigSpec registration; it owns no loaded values. */
	public static final class Values {
		/**
		 * Handles returned by the builder; get() on any of them yields the value currently loaded
		 * for that key. This first group is read both by the static getters above and by
		 * Snapshot.from.
		 */
		public final ForgeConfigSpec.BooleanValue enabled;
		public final ForgeConfigSpec.IntValue defenseRadiusBlocks;
		public final ForgeConfigSpec.IntValue leashRadiusBlocks;
		public final ForgeConfigSpec.IntValue reevaluationIntervalTicks;
		public final ForgeConfigSpec.IntValue targetReevaluationIntervalTicks;
		public final ForgeConfigSpec.IntValue waveIntervalTicks;
		public final ForgeConfigSpec.IntValue spawnSearchRadiusBlocks;
		public final ForgeConfigSpec.IntValue spawnMaximumAttempts;
		public final ForgeConfigSpec.IntValue defenderReturnDelayTicks;
		public final ForgeConfigSpec.IntValue inactiveDefenderGraceTicks;
		public final ForgeConfigSpec.BooleanValue defendersDamageableDuringReturnOrStandDown;
		public final ForgeConfigSpec.IntValue unloadedRootRetentionTicks;
		public final ForgeConfigSpec.IntValue maximumContestedCaptureTicks;
		public final ForgeConfigSpec.IntValue repairDelayAfterDamageTicks;
		public final ForgeConfigSpec.IntValue repairDelayAfterAttackTicks;
		public final ForgeConfigSpec.IntValue repairIntervalTicks;
		public final ForgeConfigSpec.DoubleValue repairPercentOfMaxHealthPerCycle;
		public final ForgeConfigSpec.IntValue upgradeCheckIntervalTicks;
		public final ForgeConfigSpec.IntValue npcResourceIntervalTicks;
		public final ForgeConfigSpec.IntValue npcResourcesPerInterval;
		public final ForgeConfigSpec.IntValue maxDefenders;
		public final ForgeConfigSpec.DoubleValue bossChance;
		public final ForgeConfigSpec.IntValue bossCooldownTicks;
		public final ForgeConfigSpec.BooleanValue debugLogging;
		public final ForgeConfigSpec.DoubleValue minimumRewardDamagePercent;
		public final ForgeConfigSpec.IntValue minimumRewardParticipationTicks;
		public final ForgeConfigSpec.IntValue sustainedRewardParticipationTicks;
		public final ForgeConfigSpec.IntValue minimumRewardHits;
		public final ForgeConfigSpec.IntValue trapOpeningDelayTicks;
		public final ForgeConfigSpec.DoubleValue trapSelectionWeightMultiplier;
		public final ForgeConfigSpec.IntValue trapRepeatIntervalTicks;
		public final ForgeConfigSpec.IntValue maximumSimultaneousTrapCommitments;

		/**
		 * The fields from here on have no static getter in this class; Snapshot.from copies them
		 * into PolicyTuning, whose constructor normalizes them again.
		 */
		public final ForgeConfigSpec.IntValue attackerLeaveGraceTicks;
		public final ForgeConfigSpec.IntValue maxTrackedAttackers;
		public final ForgeConfigSpec.DoubleValue baseAttackerThreat;
		public final ForgeConfigSpec.DoubleValue levelWeight;
		public final ForgeConfigSpec.DoubleValue rankWeight;
		public final ForgeConfigSpec.DoubleValue effectiveStatsWeight;
		public final ForgeConfigSpec.DoubleValue equipmentWeight;
		public final ForgeConfigSpec.DoubleValue natureWeight;
		public final ForgeConfigSpec.DoubleValue clanBonus;
		public final ForgeConfigSpec.DoubleValue kekkeiGenkaiBonus;
		public final ForgeConfigSpec.DoubleValue sageModeBonus;
		public final ForgeConfigSpec.DoubleValue activeModeBonus;
		public final ForgeConfigSpec.DoubleValue activeJutsuWeight;
		public final ForgeConfigSpec.DoubleValue facilityDamageWeight;
		public final ForgeConfigSpec.DoubleValue defenderDamageWeight;
		public final ForgeConfigSpec.DoubleValue extraAttackerSynergy;
		public final ForgeConfigSpec.DoubleValue maxGroupMultiplier;
		public final ForgeConfigSpec.DoubleValue roleDiversityBonus;
		public final ForgeConfigSpec.DoubleValue facilityTierWeight;
		public final ForgeConfigSpec.DoubleValue missingHealthWeight;
		public final ForgeConfigSpec.DoubleValue attackDurationWeightPerMinute;
		public final ForgeConfigSpec.DoubleValue maximumAttackDurationBonus;
		public final ForgeConfigSpec.DoubleValue maxThreatScore;
		public final ForgeConfigSpec.DoubleValue smoothingRiseAlpha;
		public final ForgeConfigSpec.DoubleValue smoothingFallAlpha;
		public final ForgeConfigSpec.DoubleValue tierHysteresis;
		public final ForgeConfigSpec.DoubleValue tierTwoThreshold;
		public final ForgeConfigSpec.DoubleValue tierThreeThreshold;
		public final ForgeConfigSpec.DoubleValue tierFourThreshold;
		public final ForgeConfigSpec.DoubleValue tierFiveThreshold;
		public final ForgeConfigSpec.DoubleValue tierSixThreshold;
		public final ForgeConfigSpec.DoubleValue tierSevenThreshold;
		public final ForgeConfigSpec.IntValue minimumGuards;
		public final ForgeConfigSpec.DoubleValue threatPerAdditionalGuard;
		public final ForgeConfigSpec.IntValue minimumNpcLevel;
		public final ForgeConfigSpec.IntValue maximumNpcLevel;
		public final ForgeConfigSpec.IntValue npcTierLevelOffset;
		public final ForgeConfigSpec.DoubleValue minimumHealthMultiplier;
		public final ForgeConfigSpec.DoubleValue maximumHealthMultiplier;
		public final ForgeConfigSpec.DoubleValue minimumDamageMultiplier;
		public final ForgeConfigSpec.DoubleValue maximumDamageMultiplier;
		public final ForgeConfigSpec.IntValue bossMinimumTier;
		public final ForgeConfigSpec.DoubleValue bossMinimumThreatScore;
		public final ForgeConfigSpec.IntValue bossMinimumWave;

		/**
		 * Every key lands under stormsteel_facility and then one of six subsections, in the order
		 * lifecycle, combat_pacing, boss_reinforcements, rewards, threat and scaling. Each push
		 * must be matched by a pop before the next sibling push, or later sections would nest
		 * inside earlier ones. Renaming a key or moving it to another section changes its path in
		 * the file, so a value saved under the old path no longer applies to it.
		 */
		private Values(ForgeConfigSpec.Builder builder) {
			builder.push("stormsteel_facility");
			builder.push("lifecycle");
			// define and defineInRange record the default and, for numbers, the accepted range.
			// These defaults must stay equal to the field initializers in Snapshot.Builder and
			// PolicyTuning.Builder, or defaults() would differ from an unedited file.
			enabled = builder
					.comment("Enables the autonomous Rain-owned Stormsteel defense controller.")
					.define("enabled", true);
			defenseRadiusBlocks = builder
					.comment("Radius used to identify attackers around the facility objective.")
					.defineInRange("defense_radius_blocks", 96, 16, 512);
			leashRadiusBlocks = builder
					.comment("Hard home leash for defenders. This is independent of the wider attacker-detection radius so guards cannot be parked at the edge of the battlefield.")
					.defineInRange("leash_radius_blocks", 64, 16, 768);
			reevaluationIntervalTicks = builder
					.comment("Ticks between server-authoritative attacker threat evaluations.")
					.defineInRange("reevaluation_interval_ticks", 40, 10, 1200);
			targetReevaluationIntervalTicks = builder
					.comment("Ticks between objective-bound defender target evaluations. Lower values make returning attackers reacquire promptly without changing the pursuit leash.")
					.defineInRange("target_reevaluation_interval_ticks", 10, 1, 200);
			waveIntervalTicks = builder
					.comment("Minimum ticks between ordinary reinforcement waves.")
					.defineInRange("wave_interval_ticks", 600, 20, 72000);
			spawnSearchRadiusBlocks = builder
					.comment("Maximum horizontal radius searched around each deterministic Stormsteel guard offset without loading chunks.")
					.defineInRange("spawn_search_radius_blocks", 6, 1, 16);
			spawnMaximumAttempts = builder
					.comment("Hard limit on loaded, footprint-external positions tested for one Stormsteel defender spawn.")
					.defineInRange("spawn_maximum_attempts", 48, 1, 256);
			defenderReturnDelayTicks = builder
					.comment("Ticks an out-of-leash defender gets to path home before the same NPC is safely recalled near the facility. Kiting never deletes the defender.")
					.defineInRange("defender_return_delay_ticks", 60, 1, 1200);
			inactiveDefenderGraceTicks = builder
					.comment("Ticks an offensively inert defender remains bound after a brief capture interruption. Authorized participants may still damage it, but damage never extends this deadline.")
					.defineInRange("inactive_defender_grace_ticks", 600, 20, 72000);
			defendersDamageableDuringReturnOrStandDown = builder
					.comment("Keeps valid Stormsteel defenders damageable while returning to their post or during a retained stand-down attempt. Targeting and facility damage remain independently range/phase gated.")
					.define("defenders_damageable_during_return_or_stand_down", true);
			unloadedRootRetentionTicks = builder
					.comment("Ticks a persistent defender may wait when its indexed facility root is temporarily unloaded before bounded leak cleanup. This never loads or tickets the root chunk.")
					.defineInRange("unloaded_root_retention_ticks", 12000, 200, 1728000);
			maximumContestedCaptureTicks = builder
					.comment("Maximum ticks a Stormsteel capture may remain contested before it resets to prevent an indefinitely stalled assault.")
					.defineInRange("maximum_contested_capture_ticks", 12000, 200, 1728000);
			repairDelayAfterDamageTicks = builder
					.comment("Ticks without new damage before an interrupted repair may resume.")
					.defineInRange("repair_delay_after_damage_ticks", 200, 20, 72000);
			repairDelayAfterAttackTicks = builder
					.comment("Ticks after an assault resolves before normal recovery begins.")
					.defineInRange("repair_delay_after_attack_ticks", 600, 20, 72000);
			repairIntervalTicks = builder
					.comment("Ticks between autonomous repair cycles.")
					.defineInRange("repair_interval_ticks", 20, 1, 1200);
			repairPercentOfMaxHealthPerCycle = builder
					.comment("Percent of maximum health restored by one normal repair cycle.")
					.defineInRange("repair_percent_of_max_health_per_cycle", 1.25, 0.01, 25.0);
			upgradeCheckIntervalTicks = builder
					.comment("Ticks between autonomous facility upgrade eligibility checks.")
					.defineInRange("upgrade_check_interval_ticks", 12000, 20, 1728000);
			npcResourceIntervalTicks = builder
					.comment("Ticks between Rain NPC economy resource grants.")
					.defineInRange("npc_resource_interval_ticks", 1200, 20, 1728000);
			npcResourcesPerInterval = builder
					.comment("Abstract Rain NPC resources generated each economy interval.")
					.defineInRange("npc_resources_per_interval", 5, 0, 100_000);
			// The population cap also bounds maximum_simultaneous_trap_commitments once a Snapshot
			// is built, but only there; the config range of that key ignores this value.
			maxDefenders = builder
					.comment("Hard population cap for ordinary guards and reinforcements at one facility.")
					.defineInRange("max_defenders", 12, 1, 64);
			// Registered inside the lifecycle section because the pop that closes lifecycle comes
			// after it; the order of fields in Snapshot has no effect on where a key is written.
			debugLogging = builder
					.comment("Enables rate-limited Stormsteel lifecycle and scaling diagnostics.")
					.define("debug_logging", false);
			// Closes lifecycle, so the next push opens combat_pacing as a sibling under
			// stormsteel_facility.
			builder.pop();

			builder.push("combat_pacing");
			// A zero delay is accepted here and kept by Snapshot, which only clamps this value to
			// zero or more.
			trapOpeningDelayTicks = builder
					.comment("Server ticks after each defender bind before that defender may select a trap or extended hard-control jutsu.")
					.defineInRange("trap_opening_delay_ticks", 120, 0, 12000);
			// The file limits this multiplier to 0.01 through 1.0, and Snapshot applies the same
			// bounds again, so a hand-built 1.5 becomes 1.0.
			trapSelectionWeightMultiplier = builder
					.comment("Selection-weight multiplier for metadata-classified trap and extended-control jutsu used by Stormsteel defenders.")
					.defineInRange("trap_selection_weight_multiplier", 0.70D, 0.01D, 1.0D);
			trapRepeatIntervalTicks = builder
					.comment("Minimum server ticks between successful trap or extended-control uses by one Stormsteel defender.")
					.defineInRange("trap_repeat_interval_ticks", 160, 0, 72000);
			// The range allows up to 64 whatever max_defenders is; Snapshot then caps this value
			// at the defender count and floors it at one.
			maximumSimultaneousTrapCommitments = builder
					.comment("Maximum metadata-classified trap/control commitments active at once for one Stormsteel defense squad.")
					.defineInRange("maximum_simultaneous_trap_commitments", 1, 1, 64);
			builder.pop();

			builder.push("boss_reinforcements");
			bossChance = builder
					.comment("Server-side probability applied after all boss eligibility gates pass.")
					.defineInRange("chance", 0.15, 0.0, 1.0);
			bossCooldownTicks = builder
					.comment("Facility-wide cooldown between special boss reinforcement deployments.")
					.defineInRange("cooldown_ticks", 72000, 20, 1728000);
			// The range 1 to 7 is the same as the integer clamp that PolicyTuning applies to
			// bossMinimumTier.
			bossMinimumTier = builder
					.comment("Minimum defense tier required for a boss reinforcement.")
					.defineInRange("minimum_tier", 6, 1, 7);
			// The file accepts values above max_threat_score, but PolicyTuning clamps this value
			// to that ceiling. With the default ceiling of 1200, a configured 5000 becomes 1200.
			bossMinimumThreatScore = builder
					.comment("Minimum smoothed threat required for a boss reinforcement.")
					.defineInRange("minimum_threat_score", 520.0, 0.0, 100_000.0);
			bossMinimumWave = builder
					.comment("Minimum assault wave required for a boss reinforcement.")
					.defineInRange("minimum_wave", 2, 1, 1000);
			builder.pop();

			builder.push("rewards");
			minimumRewardDamagePercent = builder
					.comment("Minimum percent of facility maximum health a participant must damage to qualify for raid rewards.")
					.defineInRange("minimum_damage_percent", 3.0, 0.01, 100.0);
			minimumRewardParticipationTicks = builder
					.comment("Minimum observed participation duration required for a Stormsteel raid reward.")
					.defineInRange("minimum_participation_ticks", 100, 0, 72000);
			// The range allows a value below minimum_participation_ticks. Both the static getter
			// and Snapshot raise it to that minimum, so sustained 50 with minimum 100 yields 100.
			sustainedRewardParticipationTicks = builder
					.comment("Participation duration that may satisfy the anti-late-join gate even without the minimum accepted hit count.")
					.defineInRange("sustained_participation_ticks", 200, 0, 144000);
			minimumRewardHits = builder
					.comment("Accepted facility hits required unless sustained participation is reached.")
					.defineInRange("minimum_accepted_hits", 2, 1, 1000);
			builder.pop();

			// Entries from here to the end of scaling feed only PolicyTuning, through
			// Snapshot.from.
			builder.push("threat");
			attackerLeaveGraceTicks = builder
					.comment("Ticks a recently participating attacker remains in scaling to resist leave/rejoin manipulation.")
					.defineInRange("attacker_leave_grace_ticks", 100, 0, 12000);
			maxTrackedAttackers = builder
					.comment("Hard cap on server-validated attackers retained by one threat tracker.")
					.defineInRange("max_tracked_attackers", 32, 1, 256);
			// The weights and bonuses from base_attacker_threat through
			// recent_defender_damage_weight carry no comment text in the file. They go straight
			// into PolicyTuning, where nonNegative turns any negative, NaN or infinite value into
			// 0.0.
			baseAttackerThreat = builder.defineInRange("base_attacker_threat", 8.0, 0.0, 1000.0);
			levelWeight = builder.defineInRange("level_weight", 0.4, 0.0, 100.0);
			rankWeight = builder.defineInRange("rank_weight", 6.0, 0.0, 100.0);
			effectiveStatsWeight = builder.defineInRange("effective_stats_weight", 0.04, 0.0, 100.0);
			equipmentWeight = builder.defineInRange("equipment_weight", 0.2, 0.0, 100.0);
			natureWeight = builder.defineInRange("nature_weight", 8.0, 0.0, 100.0);
			clanBonus = builder.defineInRange("clan_bonus", 20.0, 0.0, 1000.0);
			kekkeiGenkaiBonus = builder.defineInRange("kekkei_genkai_bonus", 38.0, 0.0, 1000.0);
			sageModeBonus = builder.defineInRange("sage_mode_bonus", 52.0, 0.0, 1000.0);
			activeModeBonus = builder.defineInRange("active_mode_bonus", 18.0, 0.0, 1000.0);
			activeJutsuWeight = builder.defineInRange("active_jutsu_weight", 3.0, 0.0, 100.0);
			facilityDamageWeight = builder.defineInRange("recent_facility_damage_weight", 0.025, 0.0, 100.0);
			defenderDamageWeight = builder.defineInRange("recent_defender_damage_weight", 0.0125, 0.0, 100.0);
			extraAttackerSynergy = builder
					.comment("Group multiplier added for each additional tracked attacker.")
					.defineInRange("extra_attacker_synergy", 0.08, 0.0, 1.0);
			// The range starts at 1.0, and PolicyTuning also raises anything lower to 1.0 and maps
			// non-finite input to 1.0, so this cap is never below one.
			maxGroupMultiplier = builder.defineInRange("max_group_multiplier", 1.6, 1.0, 10.0);
			roleDiversityBonus = builder.defineInRange("role_diversity_bonus", 10.0, 0.0, 1000.0);
			facilityTierWeight = builder
					.comment("Threat added for each autonomous facility tier above one.")
					.defineInRange("facility_tier_weight", 12.0, 0.0, 1000.0);
			missingHealthWeight = builder
					.comment("Threat added at zero facility health, scaled linearly by missing-health ratio.")
					.defineInRange("missing_health_weight", 80.0, 0.0, 10_000.0);
			attackDurationWeightPerMinute = builder
					.comment("Threat added per minute of a sustained active assault.")
					.defineInRange("attack_duration_weight_per_minute", 8.0, 0.0, 1000.0);
			maximumAttackDurationBonus = builder
					.comment("Hard ceiling on threat contributed by attack duration.")
					.defineInRange("maximum_attack_duration_bonus", 120.0, 0.0, 10_000.0);
			// PolicyTuning clamps all six tier thresholds and the boss minimum threat score to
			// this ceiling. With a ceiling of 300 and default thresholds, the ladder becomes 70,
			// 140, 240, 300, 300, 300.
			maxThreatScore = builder
					.comment("Absolute score ceiling used by every scaling calculation.")
					.defineInRange("max_threat_score", 1200.0, 1.0, 100_000.0);
			smoothingRiseAlpha = builder
					.comment("Observed-score share when threat rises; higher values escalate faster.")
					.defineInRange("smoothing_rise_alpha", 0.55, 0.0, 1.0);
			smoothingFallAlpha = builder
					.comment("Observed-score share when threat falls; lower values resist leave manipulation.")
					.defineInRange("smoothing_fall_alpha", 0.18, 0.0, 1.0);
			tierHysteresis = builder
					.comment("Score margin required to cross a tier boundary after an assault has a prior tier.")
					.defineInRange("tier_hysteresis", 18.0, 0.0, 10_000.0);
			builder.pop();

			builder.push("scaling");
			// The six thresholds are separate entries with no ordering enforced in the file.
			// normalizeThresholds later makes them non-decreasing and caps them at
			// max_threat_score, so if tier_3 is set to 50 while tier_2 is 70, tier_3 is read as
			// 70.
			tierTwoThreshold = builder.defineInRange("tier_2_threshold", 70.0, 0.0, 100_000.0);
			tierThreeThreshold = builder.defineInRange("tier_3_threshold", 140.0, 0.0, 100_000.0);
			tierFourThreshold = builder.defineInRange("tier_4_threshold", 240.0, 0.0, 100_000.0);
			tierFiveThreshold = builder.defineInRange("tier_5_threshold", 360.0, 0.0, 100_000.0);
			tierSixThreshold = builder.defineInRange("tier_6_threshold", 520.0, 0.0, 100_000.0);
			tierSevenThreshold = builder.defineInRange("tier_7_threshold", 720.0, 0.0, 100_000.0);
			minimumGuards = builder.defineInRange("minimum_guards", 2, 1, 64);
			// Kept at one or more both here and in PolicyTuning, which also replaces a non-finite
			// value with 1.0.
			threatPerAdditionalGuard = builder.defineInRange("threat_per_additional_guard", 140.0, 1.0, 100_000.0);
			minimumNpcLevel = builder.defineInRange("minimum_npc_level", 8, 1, 10_000);
			// maximum_npc_level may be set below minimum_npc_level; PolicyTuning raises the
			// maximum to the minimum, so minimum 20 and maximum 10 become 20 and 20.
			maximumNpcLevel = builder.defineInRange("maximum_npc_level", 100, 1, 10_000);
			npcTierLevelOffset = builder.defineInRange("npc_tier_level_offset", 2, 0, 1000);
			// Each minimum and maximum pair is passed together to healthMultiplierRange or
			// damageMultiplierRange. PolicyTuning raises a maximum that is below its minimum up to
			// that minimum, and raises a minimum below 0.05 to 0.05.
			minimumHealthMultiplier = builder.defineInRange("minimum_health_multiplier", 0.95, 0.05, 100.0);
			maximumHealthMultiplier = builder.defineInRange("maximum_health_multiplier", 4.0, 0.05, 100.0);
			minimumDamageMultiplier = builder.defineInRange("minimum_damage_multiplier", 0.90, 0.05, 100.0);
			maximumDamageMultiplier = builder.defineInRange("maximum_damage_multiplier", 1.85, 0.05, 100.0);
			// Closes scaling and then stormsteel_facility, returning the builder to the nesting it
			// had when define() was called.
			builder.pop();
			builder.pop();
		}
	}

	/** Immutable captured view of the Stormsteel settings. */
	public static final class Snapshot {
		/**
		 * The fields mirror Snapshot.Builder one for one. They are normalized once in the
		 * constructor, so the getters return them without further checks.
		 */
		private final boolean enabled;
		private final int defenseRadiusBlocks;
		private final int leashRadiusBlocks;
		private final int reevaluationIntervalTicks;
		private final int targetReevaluationIntervalTicks;
		private final int waveIntervalTicks;
		private final int spawnSearchRadiusBlocks;
		private final int spawnMaximumAttempts;
		private final int defenderReturnDelayTicks;
		private final int inactiveDefenderGraceTicks;
		private final boolean defendersDamageableDuringReturnOrStandDown;
		private final int unloadedRootRetentionTicks;
		private final int maximumContestedCaptureTicks;
		private final int repairDelayAfterDamageTicks;
		private final int repairDelayAfterAttackTicks;
		private final int repairIntervalTicks;
		private final double repairPercentOfMaxHealthPerCycle;
		private final int upgradeCheckIntervalTicks;
		private final int npcResourceIntervalTicks;
		private final int npcResourcesPerInterval;
		private final int maxDefenders;
		private final double bossChance;
		private final int bossCooldownTicks;
		private final double minimumRewardDamagePercent;
		private final int minimumRewardParticipationTicks;
		private final int sustainedRewardParticipationTicks;
		private final int minimumRewardHits;
		private final int trapOpeningDelayTicks;
		private final double trapSelectionWeightMultiplier;
		private final int trapRepeatIntervalTicks;
		private final int maximumSimultaneousTrapCommitments;
		private final boolean debugLogging;
		private final PolicyTuning policyTuning;

		/**
		 * Normalizes every number Builder supplies, since Builder setters store anything,
		 * including zero, negative or NaN values. Intervals, radii, attempts and caps are kept at
		 * one or more. Delays and counts that may be zero are kept at zero or more. Fractions and
		 * percents are clamped, with NaN or infinity replaced by the lower bound.
		 */
		private Snapshot(Builder builder) {
			this.enabled = builder.enabled;
			// A hand-built radius of 0 or -5 becomes 1, while config values already start at 16
			// and pass through unchanged.
			this.defenseRadiusBlocks = Math.max(1, builder.defenseRadiusBlocks);
			this.leashRadiusBlocks = Math.max(1, builder.leashRadiusBlocks);
			this.reevaluationIntervalTicks = Math.max(1, builder.reevaluationIntervalTicks);
			this.targetReevaluationIntervalTicks = Math.max(1, builder.targetReevaluationIntervalTicks);
			this.waveIntervalTicks = Math.max(1, builder.waveIntervalTicks);
			this.spawnSearchRadiusBlocks = Math.max(1, builder.spawnSearchRadiusBlocks);
			this.spawnMaximumAttempts = Math.max(1, builder.spawnMaximumAttempts);
			this.defenderReturnDelayTicks = Math.max(1, builder.defenderReturnDelayTicks);
			this.inactiveDefenderGraceTicks = Math.max(1, builder.inactiveDefenderGraceTicks);
			this.defendersDamageableDuringReturnOrStandDown =
					builder.defendersDamageableDuringReturnOrStandDown;
			this.unloadedRootRetentionTicks = Math.max(1, builder.unloadedRootRetentionTicks);
			this.maximumContestedCaptureTicks = Math.max(1, builder.maximumContestedCaptureTicks);
			// Both repair delays are floored at zero rather than one, so a hand-built Snapshot may
			// have no repair delay even though the file requires at least 20 ticks.
			this.repairDelayAfterDamageTicks = Math.max(0, builder.repairDelayAfterDamageTicks);
			this.repairDelayAfterAttackTicks = Math.max(0, builder.repairDelayAfterAttackTicks);
			this.repairIntervalTicks = Math.max(1, builder.repairIntervalTicks);
			// The upper bound 100.0 is wider than the file's 25.0, so Builder callers can go past
			// what the file accepts; a NaN input becomes 0.01.
			this.repairPercentOfMaxHealthPerCycle = clamp(builder.repairPercentOfMaxHealthPerCycle, 0.01, 100.0);
			this.upgradeCheckIntervalTicks = Math.max(1, builder.upgradeCheckIntervalTicks);
			this.npcResourceIntervalTicks = Math.max(1, builder.npcResourceIntervalTicks);
			this.npcResourcesPerInterval = Math.max(0, builder.npcResourcesPerInterval);
			this.maxDefenders = Math.max(1, builder.maxDefenders);
			// A NaN or infinite chance becomes 0.0 through clamp's fallback, and 1.7 becomes 1.0.
			this.bossChance = clamp(builder.bossChance, 0.0, 1.0);
			this.bossCooldownTicks = Math.max(1, builder.bossCooldownTicks);
			this.minimumRewardDamagePercent = clamp(builder.minimumRewardDamagePercent, 0.01, 100.0);
			this.minimumRewardParticipationTicks = Math.max(0, builder.minimumRewardParticipationTicks);
			// Must stay after the minimumRewardParticipationTicks assignment because it reads
			// this.minimumRewardParticipationTicks. With minimum 100 and sustained 40, the result
			// is 100.
			this.sustainedRewardParticipationTicks = Math.max(this.minimumRewardParticipationTicks,
					builder.sustainedRewardParticipationTicks);
			this.minimumRewardHits = Math.max(1, builder.minimumRewardHits);
			this.trapOpeningDelayTicks = Math.max(0, builder.trapOpeningDelayTicks);
			this.trapSelectionWeightMultiplier = clamp(builder.trapSelectionWeightMultiplier, 0.01, 1.0);
			this.trapRepeatIntervalTicks = Math.max(0, builder.trapRepeatIntervalTicks);
			// Relies on maxDefenders being assigned above. The value is first capped at the
			// defender count and then floored at one, so maxDefenders 4 with 10 gives 4, and a
			// requested 0 gives 1.
			this.maximumSimultaneousTrapCommitments =
					Math.max(1, Math.min(this.maxDefenders, builder.maximumSimultaneousTrapCommitments));
			this.debugLogging = builder.debugLogging;
			// A null from policyTuning(null) falls back to PolicyTuning.defaults(), so
			// getPolicyTuning never returns null.
			this.policyTuning = builder.policyTuning == null ? PolicyTuning.defaults() : builder.policyTuning;
		}

		/**
		 * Builds PolicyTuning first from the threat, scaling and boss entries, then the Snapshot
		 * from the remaining entries plus that tuning. Values the file already bounded pass
		 * through both constructors unchanged except for the rules that span fields: threshold
		 * ordering, sustained duration at least the minimum, trap commitments at most
		 * maxDefenders, and maximums at least their minimums.
		 */
		private static Snapshot from(Values values) {
			// Thresholds are passed in tier order from two to seven; normalizeThresholds depends
			// on that order when it raises each one to at least the previous.
			PolicyTuning tuning = PolicyTuning.builder()
					.attackerLeaveGraceTicks(values.attackerLeaveGraceTicks.get())
					.maxTrackedAttackers(values.maxTrackedAttackers.get())
					.baseAttackerThreat(values.baseAttackerThreat.get()).levelWeight(values.levelWeight.get())
					.rankWeight(values.rankWeight.get()).effectiveStatsWeight(values.effectiveStatsWeight.get())
					.equipmentWeight(values.equipmentWeight.get()).natureWeight(values.natureWeight.get())
					.clanBonus(values.clanBonus.get()).kekkeiGenkaiBonus(values.kekkeiGenkaiBonus.get())
					.sageModeBonus(values.sageModeBonus.get()).activeModeBonus(values.activeModeBonus.get())
					.activeJutsuWeight(values.activeJutsuWeight.get())
					.facilityDamageWeight(values.facilityDamageWeight.get())
					.defenderDamageWeight(values.defenderDamageWeight.get())
					.extraAttackerSynergy(values.extraAttackerSynergy.get())
					.maxGroupMultiplier(values.maxGroupMultiplier.get())
					.roleDiversityBonus(values.roleDiversityBonus.get())
					.facilityTierWeight(values.facilityTierWeight.get())
					.missingHealthWeight(values.missingHealthWeight.get())
					.attackDurationWeightPerMinute(values.attackDurationWeightPerMinute.get())
					.maximumAttackDurationBonus(values.maximumAttackDurationBonus.get())
					.maxThreatScore(values.maxThreatScore.get())
					.smoothingRiseAlpha(values.smoothingRiseAlpha.get())
					.smoothingFallAlpha(values.smoothingFallAlpha.get()).tierHysteresis(values.tierHysteresis.get())
					.tierThresholds(values.tierTwoThreshold.get(), values.tierThreeThreshold.get(),
							values.tierFourThreshold.get(), values.tierFiveThreshold.get(),
							values.tierSixThreshold.get(), values.tierSevenThreshold.get())
					.minimumGuards(values.minimumGuards.get())
					.threatPerAdditionalGuard(values.threatPerAdditionalGuard.get())
					.minimumNpcLevel(values.minimumNpcLevel.get()).maximumNpcLevel(values.maximumNpcLevel.get())
					.npcTierLevelOffset(values.npcTierLevelOffset.get())
					.healthMultiplierRange(values.minimumHealthMultiplier.get(), values.maximumHealthMultiplier.get())
					.damageMultiplierRange(values.minimumDamageMultiplier.get(), values.maximumDamageMultiplier.get())
					.bossEligibility(values.bossMinimumTier.get(), values.bossMinimumThreatScore.get(),
							values.bossMinimumWave.get())
					.build();
			// Each entry is read with its own get(), so the result reflects what was loaded while
			// this call ran.
			return Snapshot.builder()
					.enabled(values.enabled.get())
					.defenseRadiusBlocks(values.defenseRadiusBlocks.get())
					.leashRadiusBlocks(values.leashRadiusBlocks.get())
					.reevaluationIntervalTicks(values.reevaluationIntervalTicks.get())
					.targetReevaluationIntervalTicks(values.targetReevaluationIntervalTicks.get())
					.waveIntervalTicks(values.waveIntervalTicks.get())
					.spawnSearchRadiusBlocks(values.spawnSearchRadiusBlocks.get())
					.spawnMaximumAttempts(values.spawnMaximumAttempts.get())
					.defenderReturnDelayTicks(values.defenderReturnDelayTicks.get())
					.inactiveDefenderGraceTicks(values.inactiveDefenderGraceTicks.get())
					.defendersDamageableDuringReturnOrStandDown(
							values.defendersDamageableDuringReturnOrStandDown.get())
					.unloadedRootRetentionTicks(values.unloadedRootRetentionTicks.get())
					.maximumContestedCaptureTicks(values.maximumContestedCaptureTicks.get())
					.repairDelayAfterDamageTicks(values.repairDelayAfterDamageTicks.get())
					.repairDelayAfterAttackTicks(values.repairDelayAfterAttackTicks.get())
					.repairIntervalTicks(values.repairIntervalTicks.get())
					.repairPercentOfMaxHealthPerCycle(values.repairPercentOfMaxHealthPerCycle.get())
					.upgradeCheckIntervalTicks(values.upgradeCheckIntervalTicks.get())
					.npcResourceIntervalTicks(values.npcResourceIntervalTicks.get())
					.npcResourcesPerInterval(values.npcResourcesPerInterval.get())
					.maxDefenders(values.maxDefenders.get()).bossChance(values.bossChance.get())
					.bossCooldownTicks(values.bossCooldownTicks.get())
					.minimumRewardDamagePercent(values.minimumRewardDamagePercent.get())
					.minimumRewardParticipationTicks(values.minimumRewardParticipationTicks.get())
					.sustainedRewardParticipationTicks(values.sustainedRewardParticipationTicks.get())
					.minimumRewardHits(values.minimumRewardHits.get())
					.trapOpeningDelayTicks(values.trapOpeningDelayTicks.get())
					.trapSelectionWeightMultiplier(values.trapSelectionWeightMultiplier.get())
					.trapRepeatIntervalTicks(values.trapRepeatIntervalTicks.get())
					.maximumSimultaneousTrapCommitments(values.maximumSimultaneousTrapCommitments.get())
					.debugLogging(values.debugLogging.get())
					.policyTuning(tuning).build();
		}

		/**
		 * Needs no loaded config: Builder field initializers already hold the same defaults that
		 * Values declares, including a default PolicyTuning.
		 */
		public static Snapshot defaults() { return builder().build(); }
		public static Builder builder() { return new Builder(); }
		/**
		 * Copies the already normalized fields. Every clamp in the constructor gives the same
		 * result when applied to its own output, so building the copy unchanged yields equal
		 * values.
		 */
		public Builder toBuilder() { return new Builder(this); }

		public boolean isEnabled() { return enabled; }
		public int getDefenseRadiusBlocks() { return defenseRadiusBlocks; }
		public int getLeashRadiusBlocks() { return leashRadiusBlocks; }
		public int getReevaluationIntervalTicks() { return reevaluationIntervalTicks; }
		public int getTargetReevaluationIntervalTicks() { return targetReevaluationIntervalTicks; }
		public int getWaveIntervalTicks() { return waveIntervalTicks; }
		public int getSpawnSearchRadiusBlocks() { return spawnSearchRadiusBlocks; }
		public int getSpawnMaximumAttempts() { return spawnMaximumAttempts; }
		public int getDefenderReturnDelayTicks() { return defenderReturnDelayTicks; }
		public int getInactiveDefenderGraceTicks() { return inactiveDefenderGraceTicks; }
		public boolean areDefendersDamageableDuringReturnOrStandDown() {
			return defendersDamageableDuringReturnOrStandDown;
		}
		public int getUnloadedRootRetentionTicks() { return unloadedRootRetentionTicks; }
		public int getMaximumContestedCaptureTicks() { return maximumContestedCaptureTicks; }
		public int getRepairDelayAfterDamageTicks() { return repairDelayAfterDamageTicks; }
		public int getRepairDelayAfterAttackTicks() { return repairDelayAfterAttackTicks; }
		public int getRepairIntervalTicks() { return repairIntervalTicks; }
		public double getRepairPercentOfMaxHealthPerCycle() { return repairPercentOfMaxHealthPerCycle; }
		public int getUpgradeCheckIntervalTicks() { return upgradeCheckIntervalTicks; }
		public int getNpcResourceIntervalTicks() { return npcResourceIntervalTicks; }
		public int getNpcResourcesPerInterval() { return npcResourcesPerInterval; }
		public int getMaxDefenders() { return maxDefenders; }
		public double getBossChance() { return bossChance; }
		public int getBossCooldownTicks() { return bossCooldownTicks; }
		public double getMinimumRewardDamagePercent() { return minimumRewardDamagePercent; }
		public int getMinimumRewardParticipationTicks() { return minimumRewardParticipationTicks; }
		public int getSustainedRewardParticipationTicks() { return sustainedRewardParticipationTicks; }
		public int getMinimumRewardHits() { return minimumRewardHits; }
		public int getTrapOpeningDelayTicks() { return trapOpeningDelayTicks; }
		public double getTrapSelectionWeightMultiplier() { return trapSelectionWeightMultiplier; }
		public int getTrapRepeatIntervalTicks() { return trapRepeatIntervalTicks; }
		public int getMaximumSimultaneousTrapCommitments() { return maximumSimultaneousTrapCommitments; }
		public boolean isDebugLoggingEnabled() { return debugLogging; }
		/**
		 * The same instance is shared by snapshots built through toBuilder; PolicyTuning has no
		 * setters and hands out only copies of its array.
		 */
		public PolicyTuning getPolicyTuning() { return policyTuning; }

		/**
		 * Setters store values without checks and return this for chaining. All validation happens
		 * in the Snapshot constructor when build() runs, so a Builder may hold out-of-range values
		 * until then.
		 */
		public static final class Builder {
			private Builder() {}
			/**
			 * Starts from a Snapshot's normalized values, so any setter left uncalled keeps that
			 * snapshot's setting rather than the default.
			 */
			private Builder(Snapshot source) {
				this.enabled = source.enabled;
				this.defenseRadiusBlocks = source.defenseRadiusBlocks;
				this.leashRadiusBlocks = source.leashRadiusBlocks;
				this.reevaluationIntervalTicks = source.reevaluationIntervalTicks;
				this.targetReevaluationIntervalTicks = source.targetReevaluationIntervalTicks;
				this.waveIntervalTicks = source.waveIntervalTicks;
				this.spawnSearchRadiusBlocks = source.spawnSearchRadiusBlocks;
				this.spawnMaximumAttempts = source.spawnMaximumAttempts;
				this.defenderReturnDelayTicks = source.defenderReturnDelayTicks;
				this.inactiveDefenderGraceTicks = source.inactiveDefenderGraceTicks;
				this.defendersDamageableDuringReturnOrStandDown =
						source.defendersDamageableDuringReturnOrStandDown;
				this.unloadedRootRetentionTicks = source.unloadedRootRetentionTicks;
				this.maximumContestedCaptureTicks = source.maximumContestedCaptureTicks;
				this.repairDelayAfterDamageTicks = source.repairDelayAfterDamageTicks;
				this.repairDelayAfterAttackTicks = source.repairDelayAfterAttackTicks;
				this.repairIntervalTicks = source.repairIntervalTicks;
				this.repairPercentOfMaxHealthPerCycle = source.repairPercentOfMaxHealthPerCycle;
				this.upgradeCheckIntervalTicks = source.upgradeCheckIntervalTicks;
				this.npcResourceIntervalTicks = source.npcResourceIntervalTicks;
				this.npcResourcesPerInterval = source.npcResourcesPerInterval;
				this.maxDefenders = source.maxDefenders;
				this.bossChance = source.bossChance;
				this.bossCooldownTicks = source.bossCooldownTicks;
				this.minimumRewardDamagePercent = source.minimumRewardDamagePercent;
				this.minimumRewardParticipationTicks = source.minimumRewardParticipationTicks;
				this.sustainedRewardParticipationTicks = source.sustainedRewardParticipationTicks;
				this.minimumRewardHits = source.minimumRewardHits;
				this.trapOpeningDelayTicks = source.trapOpeningDelayTicks;
				this.trapSelectionWeightMultiplier = source.trapSelectionWeightMultiplier;
				this.trapRepeatIntervalTicks = source.trapRepeatIntervalTicks;
				this.maximumSimultaneousTrapCommitments = source.maximumSimultaneousTrapCommitments;
				this.debugLogging = source.debugLogging;
				this.policyTuning = source.policyTuning;
			}

			/**
			 * These initializers are the values used by defaults() and by any setter never called,
			 * and they equal the defaults declared in Values; a change here must be matched there.
			 */
			private boolean enabled = true;
			private int defenseRadiusBlocks = 96;
			private int leashRadiusBlocks = 64;
			private int reevaluationIntervalTicks = 40;
			private int targetReevaluationIntervalTicks = 10;
			private int waveIntervalTicks = 600;
			private int spawnSearchRadiusBlocks = 6;
			private int spawnMaximumAttempts = 48;
			private int defenderReturnDelayTicks = 60;
			private int inactiveDefenderGraceTicks = 600;
			private boolean defendersDamageableDuringReturnOrStandDown = true;
			private int unloadedRootRetentionTicks = 12_000;
			private int maximumContestedCaptureTicks = 12_000;
			private int repairDelayAfterDamageTicks = 200;
			private int repairDelayAfterAttackTicks = 600;
			private int repairIntervalTicks = 20;
			private double repairPercentOfMaxHealthPerCycle = 1.25;
			private int upgradeCheckIntervalTicks = 12_000;
			private int npcResourceIntervalTicks = 1200;
			private int npcResourcesPerInterval = 5;
			private int maxDefenders = 12;
			private double bossChance = 0.15;
			private int bossCooldownTicks = 72_000;
			private double minimumRewardDamagePercent = 3.0;
			private int minimumRewardParticipationTicks = 100;
			private int sustainedRewardParticipationTicks = 200;
			private int minimumRewardHits = 2;
			private int trapOpeningDelayTicks = 120;
			private double trapSelectionWeightMultiplier = 0.70;
			private int trapRepeatIntervalTicks = 160;
			private int maximumSimultaneousTrapCommitments = 1;
			/**
			 * Left at Java's default of false, which matches the debug_logging default.
			 */
			private boolean debugLogging;
			/**
			 * Each new Builder builds its own default PolicyTuning; policyTuning(null) can still
			 * clear it, and the Snapshot constructor restores the defaults in that case.
			 */
			private PolicyTuning policyTuning = PolicyTuning.defaults();

			public Builder enabled(boolean value) { enabled = value; return this; }
			public Builder defenseRadiusBlocks(int value) { defenseRadiusBlocks = value; return this; }
			public Builder leashRadiusBlocks(int value) { leashRadiusBlocks = value; return this; }
			public Builder reevaluationIntervalTicks(int value) { reevaluationIntervalTicks = value; return this; }
			public Builder targetReevaluationIntervalTicks(int value) {
				targetReevaluationIntervalTicks = value;
				return this;
			}
			public Builder waveIntervalTicks(int value) { waveIntervalTicks = value; return this; }
			public Builder spawnSearchRadiusBlocks(int value) { spawnSearchRadiusBlocks = value; return this; }
			public Builder spawnMaximumAttempts(int value) { spawnMaximumAttempts = value; return this; }
			public Builder defenderReturnDelayTicks(int value) { defenderReturnDelayTicks = value; return this; }
			public Builder inactiveDefenderGraceTicks(int value) {
				inactiveDefenderGraceTicks = value;
				return this;
			}
			public Builder defendersDamageableDuringReturnOrStandDown(boolean value) {
				defendersDamageableDuringReturnOrStandDown = value;
				return this;
			}
			public Builder unloadedRootRetentionTicks(int value) { unloadedRootRetentionTicks = value; return this; }
			public Builder maximumContestedCaptureTicks(int value) {
				maximumContestedCaptureTicks = value;
				return this;
			}
			public Builder repairDelayAfterDamageTicks(int value) { repairDelayAfterDamageTicks = value; return this; }
			public Builder repairDelayAfterAttackTicks(int value) { repairDelayAfterAttackTicks = value; return this; }
			public Builder repairIntervalTicks(int value) { repairIntervalTicks = value; return this; }
			public Builder repairPercentOfMaxHealthPerCycle(double value) {
				repairPercentOfMaxHealthPerCycle = value;
				return this;
			}
			public Builder upgradeCheckIntervalTicks(int value) { upgradeCheckIntervalTicks = value; return this; }
			public Builder npcResourceIntervalTicks(int value) { npcResourceIntervalTicks = value; return this; }
			public Builder npcResourcesPerInterval(int value) { npcResourcesPerInterval = value; return this; }
			public Builder maxDefenders(int value) { maxDefenders = value; return this; }
			public Builder bossChance(double value) { bossChance = value; return this; }
			public Builder bossCooldownTicks(int value) { bossCooldownTicks = value; return this; }
			public Builder minimumRewardDamagePercent(double value) { minimumRewardDamagePercent = value; return this; }
			public Builder minimumRewardParticipationTicks(int value) {
				minimumRewardParticipationTicks = value;
				return this;
			}
			public Builder sustainedRewardParticipationTicks(int value) {
				sustainedRewardParticipationTicks = value;
				return this;
			}
			public Builder minimumRewardHits(int value) { minimumRewardHits = value; return this; }
			public Builder trapOpeningDelayTicks(int value) { trapOpeningDelayTicks = value; return this; }
			public Builder trapSelectionWeightMultiplier(double value) {
				trapSelectionWeightMultiplier = value;
				return this;
			}
			public Builder trapRepeatIntervalTicks(int value) { trapRepeatIntervalTicks = value; return this; }
			public Builder maximumSimultaneousTrapCommitments(int value) {
				maximumSimultaneousTrapCommitments = value;
				return this;
			}
			public Builder debugLogging(boolean value) { debugLogging = value; return this; }
			public Builder policyTuning(PolicyTuning value) { policyTuning = value; return this; }
			/**
			 * May be called more than once; each call makes a new Snapshot from the current field
			 * values, and later setter calls do not change snapshots already built.
			 */
			public Snapshot build() { return new Snapshot(this); }
		}
	}

	/** Immutable scoring, level, tier, and multiplier policy. */
	public static final class PolicyTuning {
		/**
		 * Every field is final and tierThresholds is exposed only through a copy, so an instance
		 * cannot change after construction.
		 */
		private final int attackerLeaveGraceTicks;
		private final int maxTrackedAttackers;
		private final double baseAttackerThreat;
		private final double levelWeight;
		private final double rankWeight;
		private final double effectiveStatsWeight;
		private final double equipmentWeight;
		private final double natureWeight;
		private final double clanBonus;
		private final double kekkeiGenkaiBonus;
		private final double sageModeBonus;
		private final double activeModeBonus;
		private final double activeJutsuWeight;
		private final double facilityDamageWeight;
		private final double defenderDamageWeight;
		private final double extraAttackerSynergy;
		private final double maxGroupMultiplier;
		private final double roleDiversityBonus;
		private final double facilityTierWeight;
		private final double missingHealthWeight;
		private final double attackDurationWeightPerMinute;
		private final double maximumAttackDurationBonus;
		private final double maxThreatScore;
		private final double smoothingRiseAlpha;
		private final double smoothingFallAlpha;
		private final double tierHysteresis;
		/**
		 * After normalizeThresholds this array always has six entries, in non-decreasing order,
		 * each between 0.0 and maxThreatScore.
		 */
		private final double[] tierThresholds;
		private final int minimumGuards;
		private final double threatPerAdditionalGuard;
		private final int minimumNpcLevel;
		private final int maximumNpcLevel;
		private final int npcTierLevelOffset;
		private final double minimumHealthMultiplier;
		private final double maximumHealthMultiplier;
		private final double minimumDamageMultiplier;
		private final double maximumDamageMultiplier;
		private final int bossMinimumTier;
		private final double bossMinimumThreatScore;
		private final int bossMinimumWave;

		/**
		 * Weights and bonuses go through nonNegative, so negative, NaN and infinite inputs all
		 * become 0.0; for example, levelWeight set to -3 or to positive infinity becomes 0.0.
		 */
		private PolicyTuning(Builder builder) {
			this.attackerLeaveGraceTicks = Math.max(0, builder.attackerLeaveGraceTicks);
			this.maxTrackedAttackers = Math.max(1, builder.maxTrackedAttackers);
			this.baseAttackerThreat = nonNegative(builder.baseAttackerThreat);
			this.levelWeight = nonNegative(builder.levelWeight);
			this.rankWeight = nonNegative(builder.rankWeight);
			this.effectiveStatsWeight = nonNegative(builder.effectiveStatsWeight);
			this.equipmentWeight = nonNegative(builder.equipmentWeight);
			this.natureWeight = nonNegative(builder.natureWeight);
			this.clanBonus = nonNegative(builder.clanBonus);
			this.kekkeiGenkaiBonus = nonNegative(builder.kekkeiGenkaiBonus);
			this.sageModeBonus = nonNegative(builder.sageModeBonus);
			this.activeModeBonus = nonNegative(builder.activeModeBonus);
			this.activeJutsuWeight = nonNegative(builder.activeJutsuWeight);
			this.facilityDamageWeight = nonNegative(builder.facilityDamageWeight);
			this.defenderDamageWeight = nonNegative(builder.defenderDamageWeight);
			this.extraAttackerSynergy = nonNegative(builder.extraAttackerSynergy);
			// NaN or infinity becomes 1.0, and anything below 1.0 is raised to 1.0.
			this.maxGroupMultiplier = Math.max(1.0D, finiteOr(builder.maxGroupMultiplier, 1.0D));
			this.roleDiversityBonus = nonNegative(builder.roleDiversityBonus);
			this.facilityTierWeight = nonNegative(builder.facilityTierWeight);
			this.missingHealthWeight = nonNegative(builder.missingHealthWeight);
			this.attackDurationWeightPerMinute = nonNegative(builder.attackDurationWeightPerMinute);
			this.maximumAttackDurationBonus = nonNegative(builder.maximumAttackDurationBonus);
			// Must stay before the tierThresholds and bossMinimumThreatScore assignments, since
			// both clamp against this.maxThreatScore. A non-finite or sub-one input becomes 1.0.
			this.maxThreatScore = Math.max(1.0D, finiteOr(builder.maxThreatScore, 1.0D));
			// The two smoothing shares are clamped to 0.0 through 1.0 separately; NaN becomes 0.0,
			// and nothing ties the rise share to the fall share.
			this.smoothingRiseAlpha = clamp(builder.smoothingRiseAlpha, 0.0D, 1.0D);
			this.smoothingFallAlpha = clamp(builder.smoothingFallAlpha, 0.0D, 1.0D);
			this.tierHysteresis = nonNegative(builder.tierHysteresis);
			// Passes the normalized ceiling, so every threshold ends up at or below
			// maxThreatScore.
			this.tierThresholds = normalizeThresholds(builder.tierThresholds, this.maxThreatScore);
			this.minimumGuards = Math.max(1, builder.minimumGuards);
			this.threatPerAdditionalGuard = Math.max(1.0D, finiteOr(builder.threatPerAdditionalGuard, 1.0D));
			this.minimumNpcLevel = Math.max(1, builder.minimumNpcLevel);
			// minimumNpcLevel is assigned first because this line reads it; minimum 20 with
			// maximum 10 gives a maximum of 20.
			this.maximumNpcLevel = Math.max(this.minimumNpcLevel, builder.maximumNpcLevel);
			this.npcTierLevelOffset = Math.max(0, builder.npcTierLevelOffset);
			this.minimumHealthMultiplier = Math.max(0.05D, finiteOr(builder.minimumHealthMultiplier, 0.05D));
			// A non-finite maximum falls back to the minimum, and a finite maximum below the
			// minimum is raised to it. For example, minimum 2.0 and maximum 1.5 give 2.0 and 2.0.
			// The damage pair below follows the same rule.
			this.maximumHealthMultiplier =
					Math.max(this.minimumHealthMultiplier, finiteOr(builder.maximumHealthMultiplier,
							this.minimumHealthMultiplier));
			this.minimumDamageMultiplier = Math.max(0.05D, finiteOr(builder.minimumDamageMultiplier, 0.05D));
			this.maximumDamageMultiplier =
					Math.max(this.minimumDamageMultiplier, finiteOr(builder.maximumDamageMultiplier,
							this.minimumDamageMultiplier));
			// Uses the integer clamp, so 0 becomes 1 and 9 becomes 7.
			this.bossMinimumTier = clamp(builder.bossMinimumTier, 1, 7);
			// NaN becomes 0.0, and a value above the ceiling drops to it; with maxThreatScore 300,
			// a requested 520 becomes 300.
			this.bossMinimumThreatScore = clamp(builder.bossMinimumThreatScore, 0.0D, this.maxThreatScore);
			this.bossMinimumWave = Math.max(1, builder.bossMinimumWave);
		}

		/**
		 * Equals what Snapshot.from produces from an unedited file, since the Builder initializers
		 * match the Values defaults.
		 */
		public static PolicyTuning defaults() { return builder().build(); }
		public static Builder builder() { return new Builder(); }
		public Builder toBuilder() { return new Builder(this); }

		public int getAttackerLeaveGraceTicks() { return attackerLeaveGraceTicks; }
		public int getMaxTrackedAttackers() { return maxTrackedAttackers; }
		public double getBaseAttackerThreat() { return baseAttackerThreat; }
		public double getLevelWeight() { return levelWeight; }
		public double getRankWeight() { return rankWeight; }
		public double getEffectiveStatsWeight() { return effectiveStatsWeight; }
		public double getEquipmentWeight() { return equipmentWeight; }
		public double getNatureWeight() { return natureWeight; }
		public double getClanBonus() { return clanBonus; }
		public double getKekkeiGenkaiBonus() { return kekkeiGenkaiBonus; }
		public double getSageModeBonus() { return sageModeBonus; }
		public double getActiveModeBonus() { return activeModeBonus; }
		public double getActiveJutsuWeight() { return activeJutsuWeight; }
		public double getFacilityDamageWeight() { return facilityDamageWeight; }
		public double getDefenderDamageWeight() { return defenderDamageWeight; }
		public double getExtraAttackerSynergy() { return extraAttackerSynergy; }
		public double getMaxGroupMultiplier() { return maxGroupMultiplier; }
		public double getRoleDiversityBonus() { return roleDiversityBonus; }
		public double getFacilityTierWeight() { return facilityTierWeight; }
		public double getMissingHealthWeight() { return missingHealthWeight; }
		public double getAttackDurationWeightPerMinute() { return attackDurationWeightPerMinute; }
		public double getMaximumAttackDurationBonus() { return maximumAttackDurationBonus; }
		public double getMaxThreatScore() { return maxThreatScore; }
		public double getSmoothingRiseAlpha() { return smoothingRiseAlpha; }
		public double getSmoothingFallAlpha() { return smoothingFallAlpha; }
		public double getTierHysteresis() { return tierHysteresis; }
		/**
		 * Returns a copy so callers cannot edit the stored thresholds. Index 0 holds the tier 2
		 * boundary and index 5 the tier 7 boundary, in the order Snapshot.from passes them.
		 */
		public double[] getTierThresholds() { return Arrays.copyOf(tierThresholds, tierThresholds.length); }
		public int getMinimumGuards() { return minimumGuards; }
		public double getThreatPerAdditionalGuard() { return threatPerAdditionalGuard; }
		public int getMinimumNpcLevel() { return minimumNpcLevel; }
		public int getMaximumNpcLevel() { return maximumNpcLevel; }
		public int getNpcTierLevelOffset() { return npcTierLevelOffset; }
		public double getMinimumHealthMultiplier() { return minimumHealthMultiplier; }
		public double getMaximumHealthMultiplier() { return maximumHealthMultiplier; }
		public double getMinimumDamageMultiplier() { return minimumDamageMultiplier; }
		public double getMaximumDamageMultiplier() { return maximumDamageMultiplier; }
		public int getBossMinimumTier() { return bossMinimumTier; }
		public double getBossMinimumThreatScore() { return bossMinimumThreatScore; }
		public int getBossMinimumWave() { return bossMinimumWave; }

		public static final class Builder {
			private Builder() {}
			/**
			 * Takes the thresholds through getTierThresholds, which copies them, so later edits
			 * through this builder leave the source instance unchanged.
			 */
			private Builder(PolicyTuning source) {
				this.attackerLeaveGraceTicks = source.attackerLeaveGraceTicks;
				this.maxTrackedAttackers = source.maxTrackedAttackers;
				this.baseAttackerThreat = source.baseAttackerThreat;
				this.levelWeight = source.levelWeight;
				this.rankWeight = source.rankWeight;
				this.effectiveStatsWeight = source.effectiveStatsWeight;
				this.equipmentWeight = source.equipmentWeight;
				this.natureWeight = source.natureWeight;
				this.clanBonus = source.clanBonus;
				this.kekkeiGenkaiBonus = source.kekkeiGenkaiBonus;
				this.sageModeBonus = source.sageModeBonus;
				this.activeModeBonus = source.activeModeBonus;
				this.activeJutsuWeight = source.activeJutsuWeight;
				this.facilityDamageWeight = source.facilityDamageWeight;
				this.defenderDamageWeight = source.defenderDamageWeight;
				this.extraAttackerSynergy = source.extraAttackerSynergy;
				this.maxGroupMultiplier = source.maxGroupMultiplier;
				this.roleDiversityBonus = source.roleDiversityBonus;
				this.facilityTierWeight = source.facilityTierWeight;
				this.missingHealthWeight = source.missingHealthWeight;
				this.attackDurationWeightPerMinute = source.attackDurationWeightPerMinute;
				this.maximumAttackDurationBonus = source.maximumAttackDurationBonus;
				this.maxThreatScore = source.maxThreatScore;
				this.smoothingRiseAlpha = source.smoothingRiseAlpha;
				this.smoothingFallAlpha = source.smoothingFallAlpha;
				this.tierHysteresis = source.tierHysteresis;
				this.tierThresholds = source.getTierThresholds();
				this.minimumGuards = source.minimumGuards;
				this.threatPerAdditionalGuard = source.threatPerAdditionalGuard;
				this.minimumNpcLevel = source.minimumNpcLevel;
				this.maximumNpcLevel = source.maximumNpcLevel;
				this.npcTierLevelOffset = source.npcTierLevelOffset;
				this.minimumHealthMultiplier = source.minimumHealthMultiplier;
				this.maximumHealthMultiplier = source.maximumHealthMultiplier;
				this.minimumDamageMultiplier = source.minimumDamageMultiplier;
				this.maximumDamageMultiplier = source.maximumDamageMultiplier;
				this.bossMinimumTier = source.bossMinimumTier;
				this.bossMinimumThreatScore = source.bossMinimumThreatScore;
				this.bossMinimumWave = source.bossMinimumWave;
			}

			/**
			 * Defaults that must stay equal to the threat and scaling defaults declared in Values.
			 */
			private int attackerLeaveGraceTicks = 100;
			private int maxTrackedAttackers = 32;
			private double baseAttackerThreat = 8.0;
			private double levelWeight = 0.4;
			private double rankWeight = 6.0;
			private double effectiveStatsWeight = 0.04;
			private double equipmentWeight = 0.2;
			private double natureWeight = 8.0;
			private double clanBonus = 20.0;
			private double kekkeiGenkaiBonus = 38.0;
			private double sageModeBonus = 52.0;
			private double activeModeBonus = 18.0;
			private double activeJutsuWeight = 3.0;
			private double facilityDamageWeight = 0.025;
			private double defenderDamageWeight = 0.0125;
			private double extraAttackerSynergy = 0.08;
			private double maxGroupMultiplier = 1.6;
			private double roleDiversityBonus = 10.0;
			private double facilityTierWeight = 12.0;
			private double missingHealthWeight = 80.0;
			private double attackDurationWeightPerMinute = 8.0;
			private double maximumAttackDurationBonus = 120.0;
			private double maxThreatScore = 1200.0;
			private double smoothingRiseAlpha = 0.55;
			private double smoothingFallAlpha = 0.18;
			private double tierHysteresis = 18.0;
			/**
			 * The same six values as the defaults inside normalizeThresholds; keep both in step
			 * with the tier entries in Values.
			 */
			private double[] tierThresholds = { 70.0, 140.0, 240.0, 360.0, 520.0, 720.0 };
			private int minimumGuards = 2;
			private double threatPerAdditionalGuard = 140.0;
			private int minimumNpcLevel = 8;
			private int maximumNpcLevel = 100;
			private int npcTierLevelOffset = 2;
			private double minimumHealthMultiplier = 0.95;
			private double maximumHealthMultiplier = 4.0;
			private double minimumDamageMultiplier = 0.90;
			private double maximumDamageMultiplier = 1.85;
			private int bossMinimumTier = 6;
			private double bossMinimumThreatScore = 520.0;
			private int bossMinimumWave = 2;

			public Builder attackerLeaveGraceTicks(int value) { attackerLeaveGraceTicks = value; return this; }
			public Builder maxTrackedAttackers(int value) { maxTrackedAttackers = value; return this; }
			public Builder baseAttackerThreat(double value) { baseAttackerThreat = value; return this; }
			public Builder levelWeight(double value) { levelWeight = value; return this; }
			public Builder rankWeight(double value) { rankWeight = value; return this; }
			public Builder effectiveStatsWeight(double value) { effectiveStatsWeight = value; return this; }
			public Builder equipmentWeight(double value) { equipmentWeight = value; return this; }
			public Builder natureWeight(double value) { natureWeight = value; return this; }
			public Builder clanBonus(double value) { clanBonus = value; return this; }
			public Builder kekkeiGenkaiBonus(double value) { kekkeiGenkaiBonus = value; return this; }
			public Builder sageModeBonus(double value) { sageModeBonus = value; return this; }
			public Builder activeModeBonus(double value) { activeModeBonus = value; return this; }
			public Builder activeJutsuWeight(double value) { activeJutsuWeight = value; return this; }
			public Builder facilityDamageWeight(double value) { facilityDamageWeight = value; return this; }
			public Builder defenderDamageWeight(double value) { defenderDamageWeight = value; return this; }
			public Builder extraAttackerSynergy(double value) { extraAttackerSynergy = value; return this; }
			public Builder maxGroupMultiplier(double value) { maxGroupMultiplier = value; return this; }
			public Builder roleDiversityBonus(double value) { roleDiversityBonus = value; return this; }
			public Builder facilityTierWeight(double value) { facilityTierWeight = value; return this; }
			public Builder missingHealthWeight(double value) { missingHealthWeight = value; return this; }
			public Builder attackDurationWeightPerMinute(double value) {
				attackDurationWeightPerMinute = value;
				return this;
			}
			public Builder maximumAttackDurationBonus(double value) { maximumAttackDurationBonus = value; return this; }
			public Builder maxThreatScore(double value) { maxThreatScore = value; return this; }
			public Builder smoothingRiseAlpha(double value) { smoothingRiseAlpha = value; return this; }
			public Builder smoothingFallAlpha(double value) { smoothingFallAlpha = value; return this; }
			public Builder tierHysteresis(double value) { tierHysteresis = value; return this; }
			/**
			 * Copies the caller's array, so later changes to it have no effect. A null is kept
			 * and, like a short array, makes normalizeThresholds use defaults for the absent slots
			 * (all six for null), and entries beyond the sixth are ignored.
			 */
			public Builder tierThresholds(double... values) {
				tierThresholds = values == null ? null : Arrays.copyOf(values, values.length);
				return this;
			}
			public Builder minimumGuards(int value) { minimumGuards = value; return this; }
			public Builder threatPerAdditionalGuard(double value) { threatPerAdditionalGuard = value; return this; }
			public Builder minimumNpcLevel(int value) { minimumNpcLevel = value; return this; }
			public Builder maximumNpcLevel(int value) { maximumNpcLevel = value; return this; }
			public Builder npcTierLevelOffset(int value) { npcTierLevelOffset = value; return this; }
			/**
			 * Sets both bounds at once; the constructor raises a maximum below the minimum to that
			 * minimum instead of rejecting the pair.
			 */
			public Builder healthMultiplierRange(double minimum, double maximum) {
				minimumHealthMultiplier = minimum;
				maximumHealthMultiplier = maximum;
				return this;
			}
			public Builder damageMultiplierRange(double minimum, double maximum) {
				minimumDamageMultiplier = minimum;
				maximumDamageMultiplier = maximum;
				return this;
			}
			/**
			 * Sets the three boss gates together; the constructor clamps each one separately, the
			 * tier to 1 through 7, the threat to 0 through maxThreatScore and the wave to at least
			 * 1.
			 */
			public Builder bossEligibility(int tier, double threat, int wave) {
				bossMinimumTier = tier;
				bossMinimumThreatScore = threat;
				bossMinimumWave = wave;
				return this;
			}
			/**
			 * Each call makes a new instance from the current builder state, applying all the
			 * normalization in the constructor.
			 */
			public PolicyTuning build() { return new PolicyTuning(this); }
		}
	}

	/**
	 * Produces exactly six non-decreasing thresholds within 0.0 and the given maximum. For
	 * example, input {100, 50} with maximum 1200 gives 100, 100, 240, 360, 520, 720, since the
	 * second is raised to the first and the last four come from the defaults.
	 */
	private static double[] normalizeThresholds(double[] provided, double maximum) {
		double[] defaults = { 70.0, 140.0, 240.0, 360.0, 520.0, 720.0 };
		double[] normalized = new double[TIER_THRESHOLD_COUNT];
		for (int i = 0; i < normalized.length; i++) {
			// Uses the default for this slot when provided is null or too short, so an empty array
			// gives the full default ladder.
			double value = provided != null && i < provided.length ? provided[i] : defaults[i];
			// NaN or infinity becomes 0.0 through clamp's fallback, and a value above the ceiling
			// drops to it before the ordering step.
			value = clamp(value, 0.0D, maximum);
			if (i > 0) {
				// Raising each slot to the previous one keeps the ladder non-decreasing; input 70,
				// 50, 240 becomes 70, 70, 240.
				value = Math.max(normalized[i - 1], value);
			}
			normalized[i] = value;
		}
		return normalized;
	}

	/**
	 * Non-finite input becomes 0.0 and negatives become 0.0, so -2.0 and positive infinity both
	 * yield 0.0, while 3.5 stays 3.5.
	 */
	private static double nonNegative(double value) { return Math.max(0.0D, finiteOr(value, 0.0D)); }
	/**
	 * Treats both NaN and either infinity as unusable and returns the fallback in their place.
	 */
	private static double finiteOr(double value, double fallback) {
		return Double.isNaN(value) || Double.isInfinite(value) ? fallback : value;
	}
	/**
	 * A non-finite value takes the lower bound, so NaN clamped to 0.01 through 1.0 gives 0.01. If
	 * minimum exceeds maximum, the outer max makes the result the minimum.
	 */
	private static double clamp(double value, double minimum, double maximum) {
		return Math.max(minimum, Math.min(maximum, finiteOr(value, minimum)));
	}
	/**
	 * Integers have no NaN, so this only bounds the value; with 1 and 7, input 0 gives 1 and input
	 * 9 gives 7.
	 */
	private static int clamp(int value, int minimum, int maximum) {
		return Math.max(minimum, Math.min(maximum, value));
	}
}
