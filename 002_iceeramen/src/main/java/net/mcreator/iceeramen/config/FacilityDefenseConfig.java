/*
 * Defines the facility_defense section of the server config and exposes its values through static
 * getters. define builds a Values object whose constructor registers every key on the supplied
 * builder, and each getter later reads the Values instance held by IceeRamenConfig.SERVER when it
 * is called. Per-tier settings are six-entry lists indexed from zero: the count getters clamp the
 * tier, and the upgrade-cost getters reject a tier that has no next tier. Deprecated keys stay
 * registered next to their v3 replacements, and a few getters return a fixed boolean without
 * reading their key.
 */
package net.mcreator.iceeramen.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Server-side tuning values for purchasable facility defenders.
 */
public final class FacilityDefenseConfig {
    /**
     * Sets the upper bound of maximum_guard_tier and the clamp used by the count getters, and
     * matches the length of every default tier array below, so each tier list holds six keys.
     */
    private static final int CONFIGURED_GUARD_TIERS = 6;

    /**
     * Each v3 price is exactly half its v2 counterpart, for example 2500 becomes 1250 and the boss
     * price 45000 becomes 22500.
     */
    static final int[] DEFAULT_MINING_GUARD_RYO_PRICES_V3 = {1250, 2500, 5000, 7500, 11250, 15000};
    static final int DEFAULT_MINING_BOSS_RYO_PRICE_V3 = 22500;
    static final int[] LEGACY_MINING_GUARD_RYO_PRICES_V2 = {2500, 5000, 10000, 15000, 22500, 30000};
    static final int LEGACY_MINING_BOSS_RYO_PRICE_V2 = 45000;

    /**
     * These v1 defaults only seed the deprecated keys; no getter reads those keys.
     */
    static final int[] LEGACY_MINING_GUARD_RYO_PRICES_V1 = {10000, 25000, 50000, 100000, 175000, 300000};
    static final int LEGACY_MINING_BOSS_RYO_PRICE_V1 = 250000;

    private FacilityDefenseConfig() {
    }

    /**
     * Registers the section's keys on the caller's builder as a side effect of construction, so it
     * must run while that builder is still open, before the spec is built.
     */
    static Values define(ForgeConfigSpec.Builder builder) {
        return new Values(builder);
    }

    /**
     * Every getter goes through this, so it reflects whatever Values the server config holds at
     * the time of the call.
     */
    private static Values values() {
        return IceeRamenConfig.SERVER.facilityDefense;
    }

    /**
     * Returns false whatever the enabled key says.
     */
    public static boolean enabled() {
        return false;
    }

    public static int maxGuardTier() {
        return values().maximumGuardTier.get();
    }

    /**
     * Tier 0 or below means no hired defense and yields 0 without touching the config; tier n
     * reads list index n-1.
     */
    public static int guardCount(int guardTier) {
        if (guardTier <= 0) {
            return 0;
        }
        // Clamps to the six configured tiers, not to maximum_guard_tier; for example tier 9
        // becomes 6 and reads index 5, which defaults to 8 guards.
        int bounded = Math.min(guardTier, CONFIGURED_GUARD_TIERS);
        return values().guardCounts.get(bounded - 1).get();
    }

    public static int reinforcementCount(int guardTier) {
        if (guardTier <= 0) {
            return 0;
        }
        int bounded = Math.min(guardTier, CONFIGURED_GUARD_TIERS);
        return values().reinforcementCounts.get(bounded - 1).get();
    }

    /**
     * sourceTier is the tier being upgraded from, and index k holds the cost of reaching tier k+1;
     * for example sourceTier 0 reads key mining_guard_pricing_v3_ryo_to_tier_1, which defaults to
     * 1250.
     */
    public static long miningGuardUpgradeRyoCost(int sourceTier) {
        return tierValue(values().miningGuardUpgradeRyoCosts, sourceTier);
    }

    /**
     * The cast back to int cannot lose data, because the value comes from an int-ranged config
     * entry.
     */
    public static int miningGuardUpgradeChakraOreCost(int sourceTier) {
        return (int) tierValue(values().miningGuardUpgradeChakraOreCosts, sourceTier);
    }

    public static int pastureGuardUpgradeWheatCost(int sourceTier) {
        return (int) tierValue(values().pastureGuardUpgradeWheatCosts, sourceTier);
    }

    /**
     * bossId does not affect the result: every boss gets the single v3 base price.
     */
    public static long bossRyoCost(String bossId) {
        return values().bossRyoCost.get();
    }

    public static int pastureBossWheatCost(String bossId) {
        return values().pastureBossWheatCost.get();
    }

    /**
     * The int config value widens to long; the default of 72000 ticks is one hour at 20 ticks per
     * second.
     */
    public static long bossReplacementCooldownTicks() {
        return values().bossReplacementCooldownTicks.get();
    }

    /**
     * The default of 24000 ticks is twenty minutes at 20 ticks per second.
     */
    public static long bossDeploymentCooldownTicks() {
        return values().bossDeploymentCooldownTicks.get();
    }

    /**
     * Returns false whatever automatic_tier_one_enabled holds.
     */
    @Deprecated
    public static boolean automaticTierOneReconstructionEnabled() {
        return false;
    }

    /**
     * This and the next two getters still read their deprecated reconstruction keys.
     */
    @Deprecated
    public static long reconstructionDelayTicks() {
        return values().reconstructionDelayTicks.get();
    }

    @Deprecated
    public static double reconstructionHealthFraction() {
        return values().reconstructionHealthFraction.get();
    }

    @Deprecated
    public static long reconstructionProtectionTicks() {
        return values().reconstructionProtectionTicks.get();
    }

    /**
     * Returns true whatever fallback_auto_repair_v2_enabled holds.
     */
    public static boolean fallbackTierOneAutoRepairEnabled() {
        return true;
    }

    /**
     * Reads the v3 delay key, not the legacy v2 five-minute key.
     */
    public static long fallbackAutoRepairDelayTicks() {
        return values().fallbackAutoRepairDelayTicks.get();
    }

    public static double fallbackAutoRepairHealthFraction() {
        return values().fallbackAutoRepairHealthFraction.get();
    }

    public static long fallbackAutoRepairProtectionTicks() {
        return values().fallbackAutoRepairProtectionTicks.get();
    }

    public static int defenseRadiusBlocks() {
        return values().defenseRadiusBlocks.get();
    }

    public static int leashRadiusBlocks() {
        return values().leashRadiusBlocks.get();
    }

    public static int spawnSearchRadiusBlocks() {
        return values().spawnSearchRadiusBlocks.get();
    }

    public static int spawnMaximumAttempts() {
        return values().spawnMaximumAttempts.get();
    }

    public static int waveIntervalTicks() {
        return values().waveIntervalTicks.get();
    }

    public static double waveDelayMultiplier() {
        return values().waveDelayMultiplier.get();
    }

    public static double jutsuCooldownMultiplier() {
        return values().jutsuCooldownMultiplier.get();
    }

    public static double defenderHealthMultiplier() {
        return values().defenderHealthMultiplier.get();
    }

    public static double defenderDamageMultiplier() {
        return values().defenderDamageMultiplier.get();
    }

    public static int inactiveDefenderGraceTicks() {
        return values().inactiveDefenderGraceTicks.get();
    }

    public static int defenderReturnDelayTicks() {
        return values().defenderReturnDelayTicks.get();
    }

    public static int maximumActiveDefenders() {
        return values().maximumActiveDefenders.get();
    }

    public static boolean debugLogging() {
        return values().debugLogging.get();
    }

    /**
     * Shared bounds check for the three upgrade-cost lists.
     */
    private static long tierValue(List<ForgeConfigSpec.IntValue> configured, int sourceTier) {
        // The transition from sourceTier exists only if tier sourceTier+1 is within
        // maximum_guard_tier and has a list entry; with a maximum of 4, sources 0 to 3 pass and 4
        // throws.
        if (sourceTier < 0 || sourceTier >= maxGuardTier() || sourceTier >= configured.size()) {
            throw new IllegalArgumentException("Guard upgrade source tier has no configured forward transition.");
        }
        return configured.get(sourceTier).get();
    }

    /**
     * Holds the handle for every key in the section; a getter's get() returns the value currently
     * loaded, not a copy taken at construction.
     */
    public static final class Values {
        public final ForgeConfigSpec.BooleanValue enabled;
        public final ForgeConfigSpec.IntValue maximumGuardTier;
        public final List<ForgeConfigSpec.IntValue> guardCounts;
        public final List<ForgeConfigSpec.IntValue> reinforcementCounts;
        public final List<ForgeConfigSpec.IntValue> miningGuardUpgradeRyoCosts;
        @Deprecated
        public final List<ForgeConfigSpec.IntValue> legacyV2MiningGuardUpgradeRyoCosts;
        @Deprecated
        public final List<ForgeConfigSpec.IntValue> legacyMiningGuardUpgradeRyoCosts;
        public final List<ForgeConfigSpec.IntValue> miningGuardUpgradeChakraOreCosts;
        public final List<ForgeConfigSpec.IntValue> pastureGuardUpgradeWheatCosts;
        public final ForgeConfigSpec.IntValue bossRyoCost;
        @Deprecated
        public final ForgeConfigSpec.IntValue legacyV2BossRyoCost;
        @Deprecated
        public final ForgeConfigSpec.IntValue legacyBossRyoCost;
        public final ForgeConfigSpec.IntValue pastureBossWheatCost;
        public final ForgeConfigSpec.IntValue bossReplacementCooldownTicks;
        public final ForgeConfigSpec.IntValue bossDeploymentCooldownTicks;
        @Deprecated
        public final ForgeConfigSpec.BooleanValue automaticTierOneReconstructionEnabled;
        @Deprecated
        public final ForgeConfigSpec.IntValue reconstructionDelayTicks;
        @Deprecated
        public final ForgeConfigSpec.DoubleValue reconstructionHealthFraction;
        @Deprecated
        public final ForgeConfigSpec.IntValue reconstructionProtectionTicks;
        public final ForgeConfigSpec.BooleanValue fallbackTierOneAutoRepairEnabled;
        @Deprecated
        public final ForgeConfigSpec.IntValue legacyV2FallbackAutoRepairDelayTicks;
        public final ForgeConfigSpec.IntValue fallbackAutoRepairDelayTicks;
        public final ForgeConfigSpec.DoubleValue fallbackAutoRepairHealthFraction;
        public final ForgeConfigSpec.IntValue fallbackAutoRepairProtectionTicks;
        public final ForgeConfigSpec.IntValue defenseRadiusBlocks;
        public final ForgeConfigSpec.IntValue leashRadiusBlocks;
        public final ForgeConfigSpec.IntValue spawnSearchRadiusBlocks;
        public final ForgeConfigSpec.IntValue spawnMaximumAttempts;
        public final ForgeConfigSpec.IntValue waveIntervalTicks;
        public final ForgeConfigSpec.DoubleValue waveDelayMultiplier;
        public final ForgeConfigSpec.DoubleValue jutsuCooldownMultiplier;
        public final ForgeConfigSpec.DoubleValue defenderHealthMultiplier;
        public final ForgeConfigSpec.DoubleValue defenderDamageMultiplier;
        public final ForgeConfigSpec.IntValue inactiveDefenderGraceTicks;
        public final ForgeConfigSpec.IntValue defenderReturnDelayTicks;
        public final ForgeConfigSpec.IntValue maximumActiveDefenders;
        public final ForgeConfigSpec.BooleanValue debugLogging;

        /**
         * Key paths depend on the push and pop nesting here: facility_defense contains
         * reconstruction and runtime, and runtime contains balance. Each push needs a matching
         * pop, or later keys land in the wrong section.
         */
        private Values(ForgeConfigSpec.Builder builder) {
            builder.push("facility_defense");
            enabled = builder.comment("LEGACY AND IGNORED. Purchasable facility NPC defenses are retired; Stormsteel automation is separate.")
                    .define("enabled", false);
            // The range 1 to 6 keeps the tierValue bound within the six-entry lists.
            maximumGuardTier = builder.comment("Highest purchasable guard tier. Tier 0 means no hired defense.")
                    .defineInRange("maximum_guard_tier", 6, 1, CONFIGURED_GUARD_TIERS);
            // Guard counts default to 2 through 8 across tiers 1 to 6, and reinforcements to 0
            // through 3.
            guardCounts = tierValues(builder, "guard_count_tier_", new int[]{2, 3, 4, 5, 6, 8}, 0, 64);
            reinforcementCounts = tierValues(builder, "reinforcement_count_tier_", new int[]{0, 1, 1, 2, 2, 3}, 0, 64);
            // A builder comment attaches only to the next key defined, so this text appears on the
            // tier-1 key of the list, not on all six.
            builder.comment("DEPRECATED AND IGNORED. Configure the mining_guard_pricing_v3_ryo_to_tier_* keys instead.");
            legacyMiningGuardUpgradeRyoCosts = tierValues(builder, "mining_upgrade_ryo_to_tier_",
                    LEGACY_MINING_GUARD_RYO_PRICES_V1, 0, 1_000_000_000);
            builder.comment("DEPRECATED AND IGNORED. Configure the mining_guard_pricing_v3_ryo_to_tier_* keys instead.");
            legacyV2MiningGuardUpgradeRyoCosts = tierValues(builder, "mining_guard_pricing_v2_ryo_to_tier_",
                    LEGACY_MINING_GUARD_RYO_PRICES_V2, 0, 1_000_000_000);
            // Registering the deprecated v1 and v2 lists before this one keeps those keys in the
            // spec, while only this v3 list feeds miningGuardUpgradeRyoCost.
            builder.comment("Active server-authoritative mining guard Ryo quotes, halved from the prior price curve.");
            miningGuardUpgradeRyoCosts = tierValues(builder, "mining_guard_pricing_v3_ryo_to_tier_",
                    DEFAULT_MINING_GUARD_RYO_PRICES_V3, 0, 1_000_000_000);
            miningGuardUpgradeChakraOreCosts = tierValues(builder, "mining_upgrade_chakra_ore_to_tier_",
                    new int[]{8, 16, 32, 48, 64, 96}, 0, 4096);
            pastureGuardUpgradeWheatCosts = tierValues(builder, "pasture_upgrade_wheat_to_tier_",
                    new int[]{64, 128, 256, 384, 512, 768}, 0, 32768);
            legacyBossRyoCost = builder.comment("DEPRECATED AND IGNORED. Use mining_boss_contract_v3_ryo_cost.")
                    .defineInRange("mining_boss_contract_ryo_cost", LEGACY_MINING_BOSS_RYO_PRICE_V1, 0, 1_000_000_000);
            legacyV2BossRyoCost = builder.comment("DEPRECATED AND IGNORED. Use mining_boss_contract_v3_ryo_cost.")
                    .defineInRange("mining_boss_contract_v2_ryo_cost", LEGACY_MINING_BOSS_RYO_PRICE_V2, 0, 1_000_000_000);
            bossRyoCost = builder.comment("Active base Ryo quote for a hired mining-facility boss; the boss catalog multiplier is applied server-side.")
                    .defineInRange("mining_boss_contract_v3_ryo_cost", DEFAULT_MINING_BOSS_RYO_PRICE_V3, 0, 1_000_000_000);
            // The keys from here to the reconstruction block have no comment text in the generated
            // file.
            pastureBossWheatCost = builder.defineInRange("pasture_boss_contract_wheat_cost", 1024, 0, 32768);
            bossReplacementCooldownTicks = builder.defineInRange("boss_replacement_cooldown_ticks", 72000, 0, Integer.MAX_VALUE);
            bossDeploymentCooldownTicks = builder.defineInRange("boss_deployment_cooldown_ticks", 24000, 0, Integer.MAX_VALUE);

            // Opens the nested reconstruction subsection, which is closed by the pop after the
            // protection-ticks key.
            builder.push("reconstruction");
            automaticTierOneReconstructionEnabled = builder.comment("DEPRECATED AND IGNORED. Universal twenty-minute fallback repair is controlled by the active fallback timing values below.")
                    .define("automatic_tier_one_enabled", false);
            reconstructionDelayTicks = builder.comment("DEPRECATED AND IGNORED. Retained only for compatibility with existing server config files.")
                    .defineInRange("delay_ticks", 20 * 60, 0, Integer.MAX_VALUE);
            reconstructionHealthFraction = builder.comment("DEPRECATED AND IGNORED. Retained only for compatibility with existing server config files.")
                    .defineInRange("health_fraction", 1.0D, 0.01D, 1.0D);
            reconstructionProtectionTicks = builder.comment("DEPRECATED AND IGNORED. Retained only for compatibility with existing server config files.")
                    .defineInRange("protection_ticks", 20 * 120, 0, Integer.MAX_VALUE);
            // Registered only so the key stays in the file; the getter for this setting ignores
            // it.
            fallbackTierOneAutoRepairEnabled = builder.comment("DEPRECATED AND IGNORED. Every destroyed player facility or pasture automatically repairs after the fallback delay; higher tiers retain their normal one-tier downgrade.")
                    .define("fallback_auto_repair_v2_enabled", true);
            legacyV2FallbackAutoRepairDelayTicks = builder.comment("DEPRECATED AND IGNORED. Retained so existing five-minute server config values remain readable.")
                    .defineInRange("fallback_auto_repair_v2_delay_ticks", 20 * 60 * 5, 1, Integer.MAX_VALUE);
            // 20 * 60 * 20 is 24000 ticks. The minimum of 1, unlike the 0 allowed for protection
            // ticks, rules out a zero delay.
            fallbackAutoRepairDelayTicks = builder.comment("Server ticks before the free fallback repair. The default is exactly twenty minutes at 20 TPS.")
                    .defineInRange("fallback_auto_repair_v3_delay_ticks", 20 * 60 * 20, 1, Integer.MAX_VALUE);
            fallbackAutoRepairHealthFraction = builder.comment("Fraction of maximum health restored by the fallback repair.")
                    .defineInRange("fallback_auto_repair_v2_health_fraction", 1.0D, 0.01D, 1.0D);
            // The default of 20 * 60 * 10 is 12000 ticks, ten minutes at 20 ticks per second.
            fallbackAutoRepairProtectionTicks = builder.comment("Protection granted from the moment a fallback repair completes.")
                    .defineInRange("fallback_auto_repair_v2_protection_ticks", 20 * 60 * 10, 0, Integer.MAX_VALUE);
            builder.pop();

            // Opens runtime inside facility_defense; its balance subsection is closed before the
            // defender timing keys, so those stay directly under runtime.
            builder.push("runtime");
            defenseRadiusBlocks = builder.defineInRange("defense_radius_blocks", 72, 16, 512);
            leashRadiusBlocks = builder.defineInRange("leash_radius_blocks", 96, 16, 768);
            spawnSearchRadiusBlocks = builder.defineInRange("spawn_search_radius_blocks", 24, 4, 128);
            spawnMaximumAttempts = builder.defineInRange("spawn_maximum_attempts", 24, 1, 256);
            // The default is 300 ticks, and the range runs from 20 ticks up to 72000 ticks, one
            // hour.
            waveIntervalTicks = builder.defineInRange("wave_interval_ticks", 300, 20, 20 * 60 * 60);
            builder.push("balance");
            waveDelayMultiplier = builder.comment("Multiplier applied once to subsequent facility guard reinforcement, replacement, and respawn-wave delays. Initial response and failed-spawn technical retries are unchanged.")
                    .defineInRange("wave_delay_multiplier", 5.0D, 1.0D, 100.0D);
            jutsuCooldownMultiplier = builder.comment("Multiplier applied once to the canonical cooldown committed after a bound facility guard or guard boss successfully casts a jutsu.")
                    .defineInRange("jutsu_cooldown_multiplier", 5.0D, 1.0D, 100.0D);
            defenderHealthMultiplier = builder.comment("Maximum-health multiplier applied after facility tier, threat, archetype, boss, and difficulty scaling.")
                    .defineInRange("health_multiplier", 0.75D, 0.01D, 1.0D);
            defenderDamageMultiplier = builder.comment("Outgoing-damage multiplier applied once when damage is authoritatively attributed to a bound facility guard or guard boss.")
                    .defineInRange("damage_multiplier", 0.75D, 0.01D, 1.0D);
            // Closes balance, so the keys that follow belong to runtime again.
            builder.pop();
            // The default of 30 * 20 is 600 ticks, thirty seconds at 20 ticks per second.
            inactiveDefenderGraceTicks = builder.comment("One-shot stand-down grace retained defenders use after an assault ends, and the bound before a different hostile village may replace an abandoned capture attempt.")
                    .defineInRange("inactive_defender_grace_ticks", 30 * 20, 0, 20 * 60 * 60);
            defenderReturnDelayTicks = builder.defineInRange("defender_return_delay_ticks", 5 * 20, 1, 20 * 60 * 10);
            maximumActiveDefenders = builder.defineInRange("maximum_active_defenders", 16, 1, 128);
            debugLogging = builder.define("debug_logging", false);
            // The first pop closes runtime and the second closes facility_defense, leaving the
            // builder at the level define received it.
            builder.pop();
            builder.pop();
        }

        /**
         * The number of keys equals defaults.length, and every entry shares the same minimum and
         * maximum.
         */
        private static List<ForgeConfigSpec.IntValue> tierValues(ForgeConfigSpec.Builder builder, String prefix,
                                                                 int[] defaults, int minimum, int maximum) {
            List<ForgeConfigSpec.IntValue> values = new ArrayList<>();
            for (int index = 0; index < defaults.length; index++) {
                // Key suffixes are 1-based while list indices are 0-based, so index 0 gets
                // prefix1; for example guard_count_tier_1 defaults to 2.
                values.add(builder.defineInRange(prefix + (index + 1), defaults[index], minimum, maximum));
            }
            // An unmodifiable view, so callers can read entries but cannot add or remove any.
            return Collections.unmodifiableList(values);
        }
    }
}
