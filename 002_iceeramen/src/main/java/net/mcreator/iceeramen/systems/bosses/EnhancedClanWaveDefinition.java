/*
 * Fixed catalogue of template ids for enhanced clan wave encounters. selectRegularTemplate picks
 * regular spawns deterministically from wave number, spawn index and the sessionSalt argument.
 * Bodyguard pairs are picked by rotation index modulo the pair count, and per-wave enemy counts
 * come from EnhancedClanWaveConfig after the wave number is checked. Every list handed out is
 * unmodifiable, and the class holds no mutable state.
 */
package net.mcreator.iceeramen.systems.bosses;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.mcreator.iceeramen.config.EnhancedClanWaveConfig;

/**
 * Five-wave manifest of enhanced clan wave template ids: the starter, the regular spawn pools,
 * the boss templates and the rotating bodyguard pairs.
 */
public final class EnhancedClanWaveDefinition {

    /**
     * Waves 1 to 5 are valid for plannedEnemyCount, but regular template selection accepts only 1
     * to 4.
     */
    public static final int FIRST_WAVE = 1;
    public static final int FINAL_WAVE = 5;

    public static final String STARTER_TEMPLATE_ID = "enhanced_clan_wave_keeper";
    public static final String TONERI_BOSS_TEMPLATE_ID = "enhanced_clan_boss_toneri";
    public static final String MADARA_BOSS_TEMPLATE_ID = "enhanced_clan_boss_madara";
    public static final String SENJU_BOSS_TEMPLATE_ID = "enhanced_clan_boss_yamato";
    public static final String TSUCHIGUMO_BOSS_TEMPLATE_ID = "enhanced_clan_boss_tsuchigumo";

    /**
     * Each pool holds five ids, so the variant index computed in selectRegularTemplate ranges from
     * 0 to 4.
     */
    private static final List<String> NATURE_POOL = immutable(
            "enhanced_clan_wave_nature_fire",
            "enhanced_clan_wave_nature_water",
            "enhanced_clan_wave_nature_earth",
            "enhanced_clan_wave_nature_lightning",
            "enhanced_clan_wave_nature_wind");
    private static final List<String> KEKKEI_POOL = immutable(
            "enhanced_clan_wave_kg_ice",
            "enhanced_clan_wave_kg_lava",
            "enhanced_clan_wave_kg_scorch",
            "enhanced_clan_wave_kg_boil",
            "enhanced_clan_wave_kg_magnet");
    private static final List<String> CLAN_POOL = immutable(
            "enhanced_clan_wave_clan_nara",
            "enhanced_clan_wave_clan_aburame",
            "enhanced_clan_wave_clan_kaguya",
            "enhanced_clan_wave_clan_hyuga",
            "enhanced_clan_wave_clan_tsuchigumo");
    private static final List<String> ELITE_POOL = immutable(
            "enhanced_clan_wave_elite_uchiha",
            "enhanced_clan_wave_elite_senju",
            "enhanced_clan_wave_elite_uzumaki",
            "enhanced_clan_wave_elite_dust",
            "enhanced_clan_wave_elite_iburi");
    /**
     * Order matters here: selectBodyguardPair and bodyguardTemplateIds both follow this list's
     * order.
     */
    private static final List<BodyguardPair> BODYGUARD_PAIRS = Collections.unmodifiableList(Arrays.asList(
            new BodyguardPair("enhanced_clan_wave_bodyguard_ice_hyuga",
                    "enhanced_clan_wave_bodyguard_lava_uzumaki"),
            new BodyguardPair("enhanced_clan_wave_bodyguard_scorch_nara",
                    "enhanced_clan_wave_bodyguard_boil_aburame"),
            new BodyguardPair("enhanced_clan_wave_bodyguard_magnet_uchiha",
                    "enhanced_clan_wave_bodyguard_dust_kaguya")));


    private EnhancedClanWaveDefinition() {
    }

    /**
     * Throws for waves outside 1 to 5 before the config is consulted.
     */
    public static int plannedEnemyCount(int waveNumber) {
        requireWave(waveNumber);
        return EnhancedClanWaveConfig.waveEnemyCount(waveNumber);
    }

    public static List<String> naturePool() {
        return NATURE_POOL;
    }

    public static List<String> kekkeiPool() {
        return KEKKEI_POOL;
    }

    public static List<String> clanPool() {
        return CLAN_POOL;
    }

    public static List<String> elitePool() {
        return ELITE_POOL;
    }

    public static List<BodyguardPair> bodyguardPairs() {
        return BODYGUARD_PAIRS;
    }

    /** Nature, kekkei genkai, clan and elite pool templates, in pool order without duplicates. */
    public static List<String> regularActorTemplateIds() {
        Set<String> result = new LinkedHashSet<>();
        result.addAll(NATURE_POOL);
        result.addAll(KEKKEI_POOL);
        result.addAll(CLAN_POOL);
        result.addAll(ELITE_POOL);
        return Collections.unmodifiableList(new ArrayList<>(result));
    }

    /** Both template ids of every bodyguard pair, in rotation order. */
    public static List<String> bodyguardTemplateIds() {
        List<String> result = new ArrayList<>();
        for (BodyguardPair pair : BODYGUARD_PAIRS) {
            result.add(pair.getFirstTemplateId());
            result.add(pair.getSecondTemplateId());
        }
        return Collections.unmodifiableList(result);
    }

    /** The starter, regular and bodyguard template ids. */
    public static List<String> allManagedTemplateIds() {
        // Builds a new list on each call. The boss template ids are not part of it.
        List<String> result = new ArrayList<>();
        result.add(STARTER_TEMPLATE_ID);
        result.addAll(regularActorTemplateIds());
        result.addAll(bodyguardTemplateIds());
        return Collections.unmodifiableList(result);
    }

    /**
     * Wave N cycles its spawns through the first N pools; the variant within the pool
     * follows from the spawn index, session salt and wave number.
     */
    public static String selectRegularTemplate(
            int waveNumber,
            int zeroBasedSpawnIndex,
            int sessionSalt) {
        // Wave 5 is rejected here, even though requireWave accepts it.
        if (waveNumber < FIRST_WAVE || waveNumber >= FINAL_WAVE) {
            throw new IllegalArgumentException(
                    "Regular template selection requires wave one through four.");
        }
        if (zeroBasedSpawnIndex < 0) {
            throw new IllegalArgumentException("Scheduled spawn index cannot be negative.");
        }
        // role cycles from 0 to N−1 and picks the pool. In wave 4, spawns 0, 4 and 8 draw from the
        // nature pool, and spawns 3, 7 and 11 from the elite pool.
        int role = Math.floorMod(zeroBasedSpawnIndex, waveNumber);
        List<String> pool;
        if (waveNumber == 1) {
            pool = NATURE_POOL;
        } else if (waveNumber == 2) {
            pool = role == 0 ? NATURE_POOL : KEKKEI_POOL;
        } else if (waveNumber == 3) {
            pool = role == 0 ? NATURE_POOL : role == 1 ? KEKKEI_POOL : CLAN_POOL;
        } else {
            pool = role == 0 ? NATURE_POOL
                    : role == 1 ? KEKKEI_POOL : role == 2 ? CLAN_POOL : ELITE_POOL;
        }
        // Example: wave 3, spawn index 4 and salt 7 give role 1 (kekkei pool) and variant (12 + 7
        // + 3) mod 5 = 2, the scorch template. floorMod keeps the index inside the pool for
        // negative salts and for sums that wrap past the int range.
        int variant = Math.floorMod(zeroBasedSpawnIndex * 3 + sessionSalt + waveNumber,
                pool.size());
        return pool.get(variant);
    }

    /**
     * Any int is accepted because floorMod wraps negatives: −1 gives the third pair and 4 gives
     * the second.
     */
    public static BodyguardPair selectBodyguardPair(int rotationIndex) {
        return BODYGUARD_PAIRS.get(Math.floorMod(rotationIndex, BODYGUARD_PAIRS.size()));
    }

    /**
     * The bounds are inclusive, unlike the regular-template check, which stops before FINAL_WAVE.
     */
    private static void requireWave(int waveNumber) {
        if (waveNumber < FIRST_WAVE || waveNumber > FINAL_WAVE) {
            throw new IllegalArgumentException("Enhanced Clan wave must be between one and five: "
                    + waveNumber + ".");
        }
    }

    private static List<String> immutable(String... values) {
        return Collections.unmodifiableList(Arrays.asList(values));
    }


    public static final class BodyguardPair {

        private final String firstTemplateId;
        private final String secondTemplateId;

        /**
         * The constructor is private, so the only pairs are the three built in BODYGUARD_PAIRS.
         */
        private BodyguardPair(String firstTemplateId, String secondTemplateId) {
            this.firstTemplateId = firstTemplateId;
            this.secondTemplateId = secondTemplateId;
        }

        public String getFirstTemplateId() {
            return firstTemplateId;
        }

        public String getSecondTemplateId() {
            return secondTemplateId;
        }
    }
}
