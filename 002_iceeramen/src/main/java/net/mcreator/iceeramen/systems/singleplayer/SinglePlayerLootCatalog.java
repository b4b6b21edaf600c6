/*
 * Holds a fixed weighted table of material item ids, and maps uniform random values to a material
 * and a stack size. The total weight is summed once when the class loads. choose walks the entries
 * and subtracts each weight until the roll goes negative, and countForRoll turns a value in [0, 1)
 * into a count of 1 to 3.
 */
package net.mcreator.iceeramen.systems.singleplayer;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import net.minecraft.util.ResourceLocation;

public final class SinglePlayerLootCatalog {
    /**
     * The weights add up to 100, so each one reads as a percentage: iron_ingot is 18% and
     * stormsteel is 2%.
     */
    private static final List<Entry> ENTRIES = Collections.unmodifiableList(Arrays.asList(
            entry("minecraft:leather", 12),
            entry("minecraft:iron_ingot", 18),
            entry("minecraft:gold_ingot", 10),
            entry("minecraft:coal", 16),
            entry("minecraft:white_wool", 12),
            entry("iceeramen:chakra_ore", 8),
            entry("iceeramen:firewood", 5),
            entry("iceeramen:ironwood", 5),
            entry("iceeramen:aerogel", 4),
            entry("iceeramen:brimstone", 4),
            entry("iceeramen:pearlstone", 4),
            entry("iceeramen:stormsteel", 2)));
    /**
     * This must be declared after ENTRIES, because static fields are initialised in source order.
     */
    private static final int TOTAL_WEIGHT = totalWeight(ENTRIES);

    private SinglePlayerLootCatalog() {
    }

    public static List<Entry> entries() {
        return ENTRIES;
    }

    /**
     * Example: a roll of 35 becomes 35-12=23, then 23-18=5, then 5-10=-5, which returns
     * gold_ingot. The final throw can only be reached if the total disagrees with the entries.
     */
    public static Entry choose(Random random) {
        if (random == null) {
            throw new IllegalArgumentException("Single-player material selection requires random entropy.");
        }
        int roll = random.nextInt(TOTAL_WEIGHT);
        for (Entry entry : ENTRIES) {
            roll -= entry.weight;
            if (roll < 0) {
                return entry;
            }
        }
        throw new IllegalStateException("Material weight selection fell through.");
    }

    /**
     * Splits the roll 60/30/10 between counts of 1, 2 and 3: 0.59 gives 1, 0.6 gives 2 and 0.95
     * gives 3. NaN, infinities and values outside [0, 1) throw.
     */
    public static int countForRoll(double roll) {
        if (!Double.isFinite(roll) || roll < 0.0 || roll >= 1.0) {
            throw new IllegalArgumentException("Loot count roll must be in [0, 1).");
        }
        return roll < 0.6 ? 1 : roll < 0.9 ? 2 : 3;
    }

    private static Entry entry(String item, int weight) {
        return new Entry(new ResourceLocation(item), weight);
    }

    private static int totalWeight(List<Entry> entries) {
        int result = 0;
        for (Entry entry : entries) {
            result += entry.weight;
        }
        return result;
    }

    public static final class Entry {
        private final ResourceLocation itemId;
        private final int weight;

        /**
         * Rejects a null id and any weight of zero or less, so the total stays positive and
         * nextInt(TOTAL_WEIGHT) is valid.
         */
        private Entry(ResourceLocation itemId, int weight) {
            if (itemId == null || weight <= 0) {
                throw new IllegalArgumentException("Material loot entries require an item and positive weight.");
            }
            this.itemId = itemId;
            this.weight = weight;
        }

        public ResourceLocation getItemId() {
            return itemId;
        }

        public int getWeight() {
            return weight;
        }
    }
}
