/*
 * Builds the mod's server configuration spec once, in a static initializer, and offers typed
 * getters over it. The nested Server constructor walks one ForgeConfigSpec.Builder: it opens a
 * section with push, defines entries, and closes it with pop, then passes the same builder to six
 * other config classes so their entries join the same spec. SPEC and SERVER come from a single
 * configure call, so every value handle held in SERVER belongs to SPEC. The getters call get on a
 * handle each time, so they return whatever value the loaded config holds at that moment rather
 * than a cached copy.
 */
package net.mcreator.iceeramen.config;

import net.minecraftforge.common.ForgeConfigSpec;

import org.apache.commons.lang3.tuple.Pair;

public final class IceeRamenConfig {
    public static final ForgeConfigSpec SPEC;
    public static final Server SERVER;

    static {
        // configure runs Server::new against a fresh builder and then builds the spec, so the left
        // half is the populated Server and the right half is a spec built from exactly the entries
        // that constructor defined.
        Pair<Server, ForgeConfigSpec> pair = new ForgeConfigSpec.Builder().configure(Server::new);
        SERVER = pair.getLeft();
        SPEC = pair.getRight();
    }

    private IceeRamenConfig() {
    }

    public static int getFastTravelRadiusBlocks() { return SERVER.fastTravelRadiusBlocks.get(); }
    public static int getFastTravelMinRadiusBlocks() { return SERVER.fastTravelMinRadiusBlocks.get(); }

    public static boolean isNoHungerEnabled() { return SERVER.noHungerEnabled.get(); }

    public static boolean shouldDisableVanillaNaturalRegen() { return SERVER.disableVanillaNaturalRegen.get(); }

    public static boolean shouldDisableFallDamage() { return SERVER.disableFallDamage.get(); }

    public static int getCombatTagSeconds() { return SERVER.combatTagSeconds.get(); }

    public static double getOutOfCombatHealthRegenPercentPerSecond() { return SERVER.outOfCombatHealthRegenPercentPerSecond.get(); }

    public static double getInCombatHealthRegenPercentPerSecond() { return SERVER.inCombatHealthRegenPercentPerSecond.get(); }

    public static int getPvpArenaMatchSeconds() { return SERVER.pvpArenaMatchSeconds.get(); }

    /**
     * Unlike the other getters, this returns the whole engagement-rewards handle group rather than
     * one value, so callers must call get on each entry themselves.
     */
    public static EngagementRewardsConfig.Values getEngagementRewardsConfig() { return SERVER.engagementRewards; }

    /**
     * Holds one value handle per entry, and one group object per delegated section; it is created
     * only inside the static initializer, through the private constructor.
     */
    public static final class Server {
        public final ForgeConfigSpec.IntValue fastTravelRadiusBlocks;
        public final ForgeConfigSpec.IntValue fastTravelMinRadiusBlocks;
        public final ForgeConfigSpec.BooleanValue noHungerEnabled;
        public final ForgeConfigSpec.BooleanValue disableVanillaNaturalRegen;
        public final ForgeConfigSpec.BooleanValue disableFallDamage;
        public final ForgeConfigSpec.IntValue combatTagSeconds;
        public final ForgeConfigSpec.DoubleValue outOfCombatHealthRegenPercentPerSecond;
        public final ForgeConfigSpec.DoubleValue inCombatHealthRegenPercentPerSecond;
        public final ForgeConfigSpec.IntValue pvpArenaMatchSeconds;
        public final StormsteelFacilityConfig.Values stormsteelFacility;
        public final FacilityDefenseConfig.Values facilityDefense;
        public final EngagementRewardsConfig.Values engagementRewards;
        public final SinglePlayerAdventureConfig.Values singlePlayerAdventure;
        public final EnhancedClanWaveConfig.Values enhancedClanWaves;
        public final CosmeticShopConfig.Values cosmeticShop;

        /**
         * Sections are opened and closed in pairs, and each pop must follow its push; otherwise
         * later entries would land under the wrong path, such as survival keys nested inside
         * fast_travel.
         */
        private Server(ForgeConfigSpec.Builder builder) {
            builder.push("fast_travel");
            // With the defaults, fast-travel landing points lie between 150 and 450 blocks from
            // the warp.
            fastTravelRadiusBlocks = builder
                    .comment("Maximum horizontal block radius around the selected village warp for fast travel landing points.")
                    .defineInRange("radius_blocks", 450, 1, 10000);
            fastTravelMinRadiusBlocks = builder
                    .comment("Minimum horizontal block radius away from the selected village warp for fast travel landing points.")
                    .defineInRange("min_radius_blocks", 150, 0, 9999);
            builder.pop();

            builder.push("survival");
            noHungerEnabled = builder
                    .comment("When true, IceeRamen keeps players fed and clears saturation/exhaustion so hunger is not a progression or healing factor.")
                    .define("no_hunger_enabled", true);
            disableVanillaNaturalRegen = builder
                    .comment("When true, IceeRamen turns vanilla naturalRegeneration off and uses its own server-side health regeneration.")
                    .define("disable_vanilla_natural_regen", true);
            disableFallDamage = builder
                    .comment("When true, IceeRamen disables fall damage for all living entities.")
                    .define("disable_fall_damage", true);
            combatTagSeconds = builder
                    .comment("Seconds after the last player-vs-player or player-vs-IceeRamen-NPC hit that the player is considered in combat.")
                    .defineInRange("combat_tag_seconds", 15, 0, 3600);
            // At the default 1.25 percent, a player with 20 max health regains 0.25 health per
            // second; the in-combat default of 0.25 percent gives 0.05 per second.
            outOfCombatHealthRegenPercentPerSecond = builder
                    .comment("Percent of max health regenerated per second while not in combat. 1.25 means a fixed 1.25% per second; player Medical does not modify it.")
                    .defineInRange("out_of_combat_health_regen_percent_per_second", 1.25D, 0.0D, 100.0D);
            inCombatHealthRegenPercentPerSecond = builder
                    .comment("Percent of max health regenerated per second while combat-tagged. 0.25 means a fixed 0.25% per second; player Medical does not modify it.")
                    .defineInRange("in_combat_health_regen_percent_per_second", 0.25D, 0.0D, 100.0D);
            builder.pop();

            builder.push("pvp_arena");
            // The range keeps a match between 30 seconds and one hour, with 300 seconds (five
            // minutes) as the default.
            pvpArenaMatchSeconds = builder
                    .comment("Seconds before an IceeRamen PvP arena match ends in a draw if both players are still alive.")
                    .defineInRange("match_seconds", 300, 30, 3600);
            builder.pop();

            // These calls run after the pvp_arena pop, so each helper starts at the top level of
            // the spec and opens its own section.
            stormsteelFacility = StormsteelFacilityConfig.define(builder);
            facilityDefense = FacilityDefenseConfig.define(builder);
            engagementRewards = EngagementRewardsConfig.define(builder);
            singlePlayerAdventure = SinglePlayerAdventureConfig.define(builder);
            enhancedClanWaves = EnhancedClanWaveConfig.define(builder);
            cosmeticShop = CosmeticShopConfig.define(builder);
        }
    }
}
