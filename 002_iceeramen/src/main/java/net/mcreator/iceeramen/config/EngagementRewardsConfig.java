/*
 * Declares the "engagement_rewards" Forge config section and hands out typed handles to its
 * settings. define opens the section, registers the timing, threshold and roll-chance settings,
 * then calls defineReward once per reward tier, which opens a named subsection and registers
 * thirteen amounts through amount. After the section is closed, every handle is bundled into a
 * Values object. The handles read the current configured value each time get() is called rather
 * than copying it. inactivityTimeoutSeconds reaches those handles through
 * IceeRamenConfig.getEngagementRewardsConfig(), so it relies on that accessor returning the Values
 * built here.
 */
package net.mcreator.iceeramen.config;

import net.minecraftforge.common.ForgeConfigSpec;

public final class EngagementRewardsConfig {
    /**
     * Namespaced item ids, one for each of the ten item amounts in RewardValues from iron through
     * stormsteel. The ryo, rolls and statResetCharges amounts have no matching id here.
     */
    public static final String IRON_INGOT = "minecraft:iron_ingot";
    public static final String GOLD_INGOT = "minecraft:gold_ingot";
    public static final String COAL = "minecraft:coal";
    public static final String CHAKRA_ORE = "iceeramen:chakra_ore";
    public static final String FIREWOOD = "iceeramen:firewood";
    public static final String IRONWOOD = "iceeramen:ironwood";
    public static final String AEROGEL = "iceeramen:aerogel";
    public static final String BRIMSTONE = "iceeramen:brimstone";
    public static final String PEARLSTONE = "iceeramen:pearlstone";
    public static final String STORMSTEEL = "iceeramen:stormsteel";

    /**
     * Private so the class acts only as a static holder and is never instantiated.
     */
    private EngagementRewardsConfig() {
    }

    /**
     * Reads the live setting on every call, so a reloaded config takes effect without a restart.
     * The defined range keeps the result between 30 and 3600.
     */
    public static int inactivityTimeoutSeconds() {
        return IceeRamenConfig.getEngagementRewardsConfig().afkTimeoutSeconds.get();
    }

    /**
     * Every push here is matched by a pop, so keys land under "engagement_rewards" and tier keys
     * one level deeper, for example "engagement_rewards.daily_login.iron_ingots". Each call
     * registers the full key set on the builder it is given.
     */
    static Values define(ForgeConfigSpec.Builder builder) {
        builder.push("engagement_rewards");
        // Upper bound 1,000,000 with minimum 1, so a version of zero cannot be configured.
        ForgeConfigSpec.IntValue configVersion = builder.comment(
                "Version copied into newly-created engagement reward entitlements."
        ).defineInRange("config_version", 2, 1, 1000000);
        ForgeConfigSpec.IntValue afkTimeoutSeconds = builder.comment(
                "Seconds without meaningful server-confirmed activity before active-time credit pauses."
        ).defineInRange("afk_timeout_seconds", 300, 30, 3600);
        // Default 5 becomes 5000 through getMaxCreditableIntervalMillis.
        ForgeConfigSpec.IntValue maxCreditableIntervalSeconds = builder.comment(
                "Largest elapsed interval one activity sample may credit; longer gaps are capped by the activity authority."
        ).defineInRange("max_creditable_interval_seconds", 5, 1, 60);
        // 0 to 23 covers every whole hour of a day; minutes are not configurable.
        ForgeConfigSpec.IntValue dailyResetHourUtc = builder.comment(
                "UTC hour at which engagement reward days begin. Default 0 is 00:00 UTC."
        ).defineInRange("daily_reset_hour_utc", 0, 0, 23);
        ForgeConfigSpec.IntValue weeklyResetIsoDay = builder.comment(
                "ISO UTC weekday on which engagement reward weeks begin: 1 Monday through 7 Sunday."
        ).defineInRange("weekly_reset_iso_day", 1, 1, 7);
        // Upper bound 1440 is the number of minutes in one day.
        ForgeConfigSpec.IntValue consistencyMinutes = builder.comment(
                "Active non-AFK minutes required for one UTC day to qualify for weekly consistency."
        ).defineInRange("consistency_day_minutes", 15, 1, 1440);
        // Capped at 7 because a week holds at most seven distinct days.
        ForgeConfigSpec.IntValue consistencyDays = builder.comment(
                "Distinct qualifying UTC days required for the weekly consistency reward."
        ).defineInRange("consistency_required_days", 5, 1, 7);
        // These four thresholds carry no file comment. Daily bounds stop at 1440 (one day) and
        // weekly bounds at 10080, which is 7 × 1440. The defaults 150, 180, 360 and 480 match the
        // tier subsection names below, but those names are fixed strings, so changing a threshold
        // does not rename its tier. Nothing here requires a checkpoint to be below its target.
        ForgeConfigSpec.IntValue dailyCheckpointMinutes = builder
                .defineInRange("daily_checkpoint_minutes", 150, 1, 1440);
        ForgeConfigSpec.IntValue dailyTargetMinutes = builder
                .defineInRange("daily_target_minutes", 180, 1, 1440);
        ForgeConfigSpec.IntValue weeklyCheckpointMinutes = builder
                .defineInRange("weekly_checkpoint_minutes", 360, 1, 10080);
        ForgeConfigSpec.IntValue weeklyTargetMinutes = builder
                .defineInRange("weekly_target_minutes", 480, 1, 10080);
        ForgeConfigSpec.IntValue unidentifiedDnaPercent = builder.comment(
                "Percent chance that each standard reward roll resolves to one Unidentified DNA credit; the remainder is one Clan Reroll credit."
        ).defineInRange("unidentified_dna_percent", 80, 0, 100);

        // Defaults arguments are positional: ten item amounts in constant order (iron, gold, coal,
        // chakra ore, firewood, ironwood, aerogel, brimstone, pearlstone, stormsteel), then ryo,
        // standard rolls and stat reset charges. Traced for daily_login: 2 iron, 1 gold, 3 coal, 2
        // chakra ore, 500 ryo, no rolls and no charges.
        RewardValues dailyLogin = defineReward(builder, "daily_login", new Defaults(
                2, 1, 3, 2, 0, 0, 0, 0, 0, 0,
                500, 0, 0
        ));
        RewardValues daily150 = defineReward(builder, "daily_150_minutes", new Defaults(
                1, 1, 2, 1, 0, 0, 0, 0, 0, 0,
                200, 0, 0
        ));
        // Unlike daily_150_minutes, this tier grants one standard roll by default.
        RewardValues daily180 = defineReward(builder, "daily_180_minutes", new Defaults(
                3, 1, 4, 3, 0, 0, 0, 0, 0, 0,
                300, 1, 0
        ));
        // All defaults are zero except the last, so this tier grants only one stat reset charge.
        RewardValues loginStreak7 = defineReward(builder, "login_streak_7", new Defaults(
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 1
        ));
        RewardValues weekly360 = defineReward(builder, "weekly_360_minutes", new Defaults(
                3, 2, 4, 4, 0, 0, 0, 0, 0, 0,
                500, 0, 0
        ));
        // The first tier in define to default the six iceeramen materials above zero, 8 each, and
        // it also grants 2 standard rolls.
        RewardValues weekly480 = defineReward(builder, "weekly_480_minutes", new Defaults(
                9, 4, 12, 10, 8, 8, 8, 8, 8, 8,
                1000, 2, 0
        ));
        RewardValues weeklyConsistency = defineReward(builder, "weekly_consistency", new Defaults(
                4, 2, 6, 4, 4, 4, 4, 4, 4, 4,
                1000, 0, 0
        ));
        // Closes the section opened at the first push. Leaving it out would nest any keys defined
        // afterwards on this builder inside "engagement_rewards".
        builder.pop();
        // Every argument shares one of two types, so the order must match the Values constructor
        // exactly. A swap still compiles but silently wires a setting to the wrong field.
        return new Values(
                configVersion, afkTimeoutSeconds, maxCreditableIntervalSeconds, dailyResetHourUtc,
                weeklyResetIsoDay, consistencyMinutes, consistencyDays,
                dailyCheckpointMinutes, dailyTargetMinutes, weeklyCheckpointMinutes,
                weeklyTargetMinutes, unidentifiedDnaPercent, dailyLogin, daily150, daily180,
                loginStreak7, weekly360, weekly480, weeklyConsistency
        );
    }

    /**
     * Pushes a subsection named after the tier, registers its thirteen values inside it, then
     * pops, so tiers never share keys.
     */
    private static RewardValues defineReward(
            ForgeConfigSpec.Builder builder,
            String name,
            Defaults defaults
    ) {
        builder.push(name);
        // Java evaluates these arguments left to right, which fixes the order the keys are defined
        // in. The positions must also line up with the RewardValues constructor, since every
        // argument is an IntValue.
        RewardValues result = new RewardValues(
                amount(builder, "iron_ingots", defaults.iron),
                amount(builder, "gold_ingots", defaults.gold),
                amount(builder, "coal", defaults.coal),
                amount(builder, "chakra_ore", defaults.chakra),
                amount(builder, "firewood", defaults.firewood),
                amount(builder, "ironwood", defaults.ironwood),
                amount(builder, "aerogel", defaults.aerogel),
                amount(builder, "brimstone", defaults.brimstone),
                amount(builder, "pearlstone", defaults.pearlstone),
                amount(builder, "stormsteel", defaults.stormsteel),
                amount(builder, "ryo", defaults.ryo),
                builder.defineInRange("standard_rolls", defaults.rolls, 0, 32),
                builder.defineInRange("stat_reset_charges", defaults.statResetCharges, 0, 32)
        );
        builder.pop();
        return result;
    }

    /**
     * The minimum of 0 lets a server disable any single item in a tier without touching the
     * others.
     */
    private static ForgeConfigSpec.IntValue amount(
            ForgeConfigSpec.Builder builder,
            String name,
            int defaultValue
    ) {
        return builder.defineInRange(name, defaultValue, 0, 1000000);
    }

    /**
     * Holds live handles rather than snapshots. Each get() returns whatever the loaded config
     * holds at that moment, so values read at different times can differ after a reload.
     */
    public static final class Values {
        public final ForgeConfigSpec.IntValue configVersion;
        public final ForgeConfigSpec.IntValue afkTimeoutSeconds;
        public final ForgeConfigSpec.IntValue maxCreditableIntervalSeconds;
        public final ForgeConfigSpec.IntValue dailyResetHourUtc;
        public final ForgeConfigSpec.IntValue weeklyResetIsoDay;
        public final ForgeConfigSpec.IntValue consistencyMinutes;
        public final ForgeConfigSpec.IntValue consistencyDays;
        public final ForgeConfigSpec.IntValue dailyCheckpointMinutes;
        public final ForgeConfigSpec.IntValue dailyTargetMinutes;
        public final ForgeConfigSpec.IntValue weeklyCheckpointMinutes;
        public final ForgeConfigSpec.IntValue weeklyTargetMinutes;
        public final ForgeConfigSpec.IntValue unidentifiedDnaPercent;
        public final RewardValues dailyLogin;
        public final RewardValues daily150;
        public final RewardValues daily180;
        public final RewardValues loginStreak7;
        public final RewardValues weekly360;
        public final RewardValues weekly480;
        public final RewardValues weeklyConsistency;

        private Values(
                ForgeConfigSpec.IntValue configVersion,
                ForgeConfigSpec.IntValue afkTimeoutSeconds,
                ForgeConfigSpec.IntValue maxCreditableIntervalSeconds,
                ForgeConfigSpec.IntValue dailyResetHourUtc,
                ForgeConfigSpec.IntValue weeklyResetIsoDay,
                ForgeConfigSpec.IntValue consistencyMinutes,
                ForgeConfigSpec.IntValue consistencyDays,
                ForgeConfigSpec.IntValue dailyCheckpointMinutes,
                ForgeConfigSpec.IntValue dailyTargetMinutes,
                ForgeConfigSpec.IntValue weeklyCheckpointMinutes,
                ForgeConfigSpec.IntValue weeklyTargetMinutes,
                ForgeConfigSpec.IntValue unidentifiedDnaPercent,
                RewardValues dailyLogin,
                RewardValues daily150,
                RewardValues daily180,
                RewardValues loginStreak7,
                RewardValues weekly360,
                RewardValues weekly480,
                RewardValues weeklyConsistency
        ) {
            this.configVersion = configVersion;
            this.afkTimeoutSeconds = afkTimeoutSeconds;
            this.maxCreditableIntervalSeconds = maxCreditableIntervalSeconds;
            this.dailyResetHourUtc = dailyResetHourUtc;
            this.weeklyResetIsoDay = weeklyResetIsoDay;
            this.consistencyMinutes = consistencyMinutes;
            this.consistencyDays = consistencyDays;
            this.dailyCheckpointMinutes = dailyCheckpointMinutes;
            this.dailyTargetMinutes = dailyTargetMinutes;
            this.weeklyCheckpointMinutes = weeklyCheckpointMinutes;
            this.weeklyTargetMinutes = weeklyTargetMinutes;
            this.unidentifiedDnaPercent = unidentifiedDnaPercent;
            this.dailyLogin = dailyLogin;
            this.daily150 = daily150;
            this.daily180 = daily180;
            this.loginStreak7 = loginStreak7;
            this.weekly360 = weekly360;
            this.weekly480 = weekly480;
            this.weeklyConsistency = weeklyConsistency;
        }

        /**
         * The 1000L literal makes the multiplication run in long arithmetic. The default 300 gives
         * 300,000 ms and the maximum 3600 gives 3,600,000 ms.
         */
        public long getAfkTimeoutMillis() {
            return afkTimeoutSeconds.get() * 1000L;
        }

        /**
         * At the default of 5 seconds this returns 5000. The range caps it at 60,000.
         */
        public long getMaxCreditableIntervalMillis() {
            return maxCreditableIntervalSeconds.get() * 1000L;
        }
    }

    /**
     * One tier's grant: ten item counts, a ryo amount, standard rolls and stat reset charges, each
     * read live from its handle.
     */
    public static final class RewardValues {
        public final ForgeConfigSpec.IntValue iron;
        public final ForgeConfigSpec.IntValue gold;
        public final ForgeConfigSpec.IntValue coal;
        public final ForgeConfigSpec.IntValue chakra;
        public final ForgeConfigSpec.IntValue firewood;
        public final ForgeConfigSpec.IntValue ironwood;
        public final ForgeConfigSpec.IntValue aerogel;
        public final ForgeConfigSpec.IntValue brimstone;
        public final ForgeConfigSpec.IntValue pearlstone;
        public final ForgeConfigSpec.IntValue stormsteel;
        public final ForgeConfigSpec.IntValue ryo;
        public final ForgeConfigSpec.IntValue rolls;
        public final ForgeConfigSpec.IntValue statResetCharges;

        private RewardValues(
                ForgeConfigSpec.IntValue iron,
                ForgeConfigSpec.IntValue gold,
                ForgeConfigSpec.IntValue coal,
                ForgeConfigSpec.IntValue chakra,
                ForgeConfigSpec.IntValue firewood,
                ForgeConfigSpec.IntValue ironwood,
                ForgeConfigSpec.IntValue aerogel,
                ForgeConfigSpec.IntValue brimstone,
                ForgeConfigSpec.IntValue pearlstone,
                ForgeConfigSpec.IntValue stormsteel,
                ForgeConfigSpec.IntValue ryo,
                ForgeConfigSpec.IntValue rolls,
                ForgeConfigSpec.IntValue statResetCharges
        ) {
            this.iron = iron;
            this.gold = gold;
            this.coal = coal;
            this.chakra = chakra;
            this.firewood = firewood;
            this.ironwood = ironwood;
            this.aerogel = aerogel;
            this.brimstone = brimstone;
            this.pearlstone = pearlstone;
            this.stormsteel = stormsteel;
            this.ryo = ryo;
            this.rolls = rolls;
            this.statResetCharges = statResetCharges;
        }
    }

    /**
     * Plain ints used only while define registers the tier defaults. Only the resulting handles
     * are kept afterwards.
     */
    private static final class Defaults {
        private final int iron;
        private final int gold;
        private final int coal;
        private final int chakra;
        private final int firewood;
        private final int ironwood;
        private final int aerogel;
        private final int brimstone;
        private final int pearlstone;
        private final int stormsteel;
        private final int ryo;
        private final int rolls;
        private final int statResetCharges;

        private Defaults(
                int iron,
                int gold,
                int coal,
                int chakra,
                int firewood,
                int ironwood,
                int aerogel,
                int brimstone,
                int pearlstone,
                int stormsteel,
                int ryo,
                int rolls,
                int statResetCharges
        ) {
            this.iron = iron;
            this.gold = gold;
            this.coal = coal;
            this.chakra = chakra;
            this.firewood = firewood;
            this.ironwood = ironwood;
            this.aerogel = aerogel;
            this.brimstone = brimstone;
            this.pearlstone = pearlstone;
            this.stormsteel = stormsteel;
            this.ryo = ryo;
            this.rolls = rolls;
            this.statResetCharges = statResetCharges;
        }
    }
}
