/*
 * Declares the single-player adventure section of the server config and gives static access to its
 * handles. IceeRamenConfig's Server constructor calls define with the shared builder, so every
 * entry here becomes part of that same spec. The entries sit under single_player_adventure, with
 * sub-sections for missions, ambient spawning, loot and bosses. values reads
 * IceeRamenConfig.SERVER, so its first call triggers that class's static initializer if it has not
 * already run, and each handle's get returns the currently loaded value.
 */
package net.mcreator.iceeramen.config;

import net.minecraftforge.common.ForgeConfigSpec;

public final class SinglePlayerAdventureConfig {
    private SinglePlayerAdventureConfig() {
    }

    /**
     * Package-private, so only code in this package can add the section; it is called after
     * IceeRamenConfig pops its own sections, so the paths here start at the top level.
     */
    static Values define(ForgeConfigSpec.Builder builder) {
        return new Values(builder);
    }

    /**
     * Returns the group stored during IceeRamenConfig's static initialization; calling it from
     * inside define would throw a NullPointerException, because SERVER is not yet assigned at that
     * point.
     */
    public static Values values() {
        return IceeRamenConfig.SERVER.singlePlayerAdventure;
    }

    public static final class Values {
        /**
         * Ten boolean switches come first, all defaulting to true, followed by numeric settings
         * grouped by the nested sections below.
         */
        public final ForgeConfigSpec.BooleanValue enabled;
        public final ForgeConfigSpec.BooleanValue starterForgesEnabled;
        public final ForgeConfigSpec.BooleanValue missionsEnabled;
        public final ForgeConfigSpec.BooleanValue ambientSpawnsEnabled;
        public final ForgeConfigSpec.BooleanValue materialDropsEnabled;
        public final ForgeConfigSpec.BooleanValue clanRerollDropsEnabled;
        public final ForgeConfigSpec.BooleanValue autoOpenClanRerollsEnabled;
        public final ForgeConfigSpec.BooleanValue progressionBossesEnabled;
        public final ForgeConfigSpec.BooleanValue legendaryBossesEnabled;
        public final ForgeConfigSpec.BooleanValue susanooNpcKillsEnabled;
        public final ForgeConfigSpec.IntValue genericMissionKills;
        public final ForgeConfigSpec.IntValue jutsuMissionKills;
        public final ForgeConfigSpec.IntValue biomeMissionKills;
        public final ForgeConfigSpec.IntValue biomeMissionSearchRadius;
        public final ForgeConfigSpec.IntValue ambientCheckIntervalTicks;
        public final ForgeConfigSpec.DoubleValue ambientSpawnChance;
        public final ForgeConfigSpec.IntValue ambientMinimumDistance;
        public final ForgeConfigSpec.IntValue ambientMaximumDistance;
        public final ForgeConfigSpec.IntValue ambientLocalCap;
        public final ForgeConfigSpec.DoubleValue materialDropChance;
        public final ForgeConfigSpec.IntValue bossCheckIntervalTicks;
        public final ForgeConfigSpec.IntValue bossCooldownTicks;
        public final ForgeConfigSpec.DoubleValue questBossSpawnChance;
        public final ForgeConfigSpec.DoubleValue managedBossSpawnChance;
        public final ForgeConfigSpec.DoubleValue emsBossSpawnChance;
        public final ForgeConfigSpec.DoubleValue legendaryBossSpawnChance;
        public final ForgeConfigSpec.DoubleValue legendarySwordDropChance;

        private Values(ForgeConfigSpec.Builder builder) {
            // This push stays open across all four nested sections, so every key below it is
            // prefixed with single_player_adventure.
            builder.push("single_player_adventure");
            enabled = builder.comment("Master switch for additive local single-player progression. The authoritative integrated-server/LAN policy is still required.")
                    .define("enabled", true);
            starterForgesEnabled = builder.comment("Give the Armor Forge and Jutsu Forge once per player in each eligible local world.")
                    .define("starter_forges_enabled", true);
            missionsEnabled = builder.comment("Use direct Missions-tab contracts without a coordinator in eligible local worlds.")
                    .define("missions_enabled", true);
            ambientSpawnsEnabled = builder.comment("Enable biome-aware, level-scaled shinobi encounters in eligible local worlds.")
                    .define("ambient_spawns_enabled", true);
            materialDropsEnabled = builder.comment("Enable forge-material loot for single-player encounter NPCs.")
                    .define("material_drops_enabled", true);
            clanRerollDropsEnabled = builder.comment("Enable the independent fixed two-percent clan-reroll roll for single-player encounter NPCs.")
                    .define("clan_reroll_drops_enabled", true);
            autoOpenClanRerollsEnabled = builder.comment("Automatically start the clan-card reveal for reroll credits earned from drops or level milestones in eligible local worlds.")
                    .define("auto_open_clan_rerolls_enabled", true);
            progressionBossesEnabled = builder.comment("Enable eligible quest, clan, KG, and EMS boss encounters in local single-player.")
                    .define("progression_bosses_enabled", true);
            legendaryBossesEnabled = builder.comment("Enable rare local single-player legendary-sword guardian encounters and sword drops.")
                    .define("legendary_bosses_enabled", true);
            susanooNpcKillsEnabled = builder.comment("Allow qualifying encounter shinobi to replace PvP victims for Susanoo progression in eligible local worlds.")
                    .define("susanoo_npc_kills_enabled", true);

            // The lower bound of 1 on each kill count means a mission target loaded from config is
            // never zero or negative.
            builder.push("missions");
            genericMissionKills = builder.defineInRange("generic_kills", 10, 1, 100);
            jutsuMissionKills = builder.defineInRange("jutsu_final_blow_kills", 5, 1, 100);
            biomeMissionKills = builder.defineInRange("biome_kills", 8, 1, 100);
            biomeMissionSearchRadius = builder.comment("Horizontal block radius used to prove a biome objective is reasonably reachable before offering it.")
                    .defineInRange("biome_search_radius_blocks", 2048, 128, 16384);
            builder.pop();

            builder.push("ambient_spawning");
            // At 20 ticks per second, the default 100 ticks is one check every 5 seconds, and the
            // allowed range spans 1 second to 1 minute.
            ambientCheckIntervalTicks = builder.defineInRange("check_interval_ticks", 100, 20, 1200);
            ambientSpawnChance = builder.comment("Independent chance per eligible check while below the local cap. Daylight is intentionally allowed.")
                    .defineInRange("spawn_chance", 0.35D, 0.0D, 1.0D);
            ambientMinimumDistance = builder.defineInRange("minimum_distance_blocks", 28, 8, 128);
            ambientMaximumDistance = builder.defineInRange("maximum_distance_blocks", 52, 16, 256);
            ambientLocalCap = builder.defineInRange("local_npc_cap", 4, 0, 32);
            builder.pop();

            builder.push("loot");
            materialDropChance = builder.comment("Chance for one weighted forge-material stack. A success always chooses exactly one type and a count from one through three.")
                    .defineInRange("material_drop_chance", 0.40D, 0.0D, 1.0D);
            builder.pop();

            builder.push("bosses");
            // This key repeats the one in ambient_spawning, but the bosses section gives it a
            // different full path, so the two are separate settings; the default 1200 ticks is one
            // minute.
            bossCheckIntervalTicks = builder.defineInRange("check_interval_ticks", 1200, 100, 24000);
            // 12000 ticks is 10 minutes at 20 ticks per second, and the upper bound of 1200000
            // ticks is 1000 minutes.
            bossCooldownTicks = builder.comment("Per-player cooldown after any naturally created single-player boss encounter.")
                    .defineInRange("shared_cooldown_ticks", 12000, 1200, 1200000);
            questBossSpawnChance = builder.defineInRange("eligible_quest_boss_chance", 0.08D, 0.0D, 1.0D);
            managedBossSpawnChance = builder.defineInRange("eligible_clan_or_kg_boss_chance", 0.03D, 0.0D, 1.0D);
            emsBossSpawnChance = builder.defineInRange("eligible_ems_boss_chance", 0.05D, 0.0D, 1.0D);
            legendaryBossSpawnChance = builder.defineInRange("legendary_guardian_chance", 0.02D, 0.0D, 1.0D);
            legendarySwordDropChance = builder.defineInRange("legendary_sword_drop_chance", 0.50D, 0.0D, 1.0D);
            builder.pop();
            // Closes single_player_adventure, which was opened at the top of this constructor; the
            // pop just above closes only bosses, so dropping either pop would leave the builder
            // inside a section for the next helper.
            builder.pop();
        }
    }
}
