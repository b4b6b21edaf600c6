/*
 * Catalogs five summoning contracts, each tying a contract id to a Sage mode roll id, a skill id,
 * an unlock key and an icon path. Lookups go by contract id (require), by unlock key
 * (isContractUnlock) or by percentile (select). select lets ShinobiRollService pick a Sage mode
 * definition and maps its id back to the contract with that mode. Each lookup is a linear scan of
 * ENTRIES.
 */
package net.mcreator.iceeramen.systems.progression;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.mcreator.iceeramen.systems.economy.VirtualAssetKey;

/** Maps summoning contracts to their Sage roll definitions and unlock keys. */
public final class SummoningContractCatalog {
    public static final String PRODUCT = "summoning_contract";
    public static final String REVEAL = "summoning_contract";
    public static final String ICON = "textures/screens/ninjascroll.png";

    private SummoningContractCatalog() {
    }

    public static final class Entry {
        public final String id;
        public final String mode;
        public final String name;
        public final String skill;
        public final String unlock;
        public final String icon;

        /**
         * For id "gamakichi" and icon "gamakichi_summon" this yields unlock
         * "iceeramen:summoning_contract_gamakichi" and icon
         * "textures/jutsu/icons/gamakichi_summon.png".
         */
        Entry(String id, String mode, String name, String skill, String icon) {
            this.id = id;
            this.mode = mode;
            this.name = name;
            this.skill = skill;
            this.unlock = "iceeramen:summoning_contract_" + id;
            this.icon = "textures/jutsu/icons/" + icon + ".png";
        }

        /**
         * Looks the definition up on every call, and throws rather than returning null when no
         * Sage definition has this mode id.
         */
        public ShinobiRollService.SageModeRollDefinition roll() {
            for (ShinobiRollService.SageModeRollDefinition roll : ShinobiRollService.getSageModeDefinitions())
                if (mode.equals(roll.getId()))
                    return roll;
            throw new IllegalStateException("Missing Sage roll: " + mode);
        }
    }

    /**
     * All five modes differ, so select can match at most one entry.
     */
    public static final List<Entry> ENTRIES = Collections.unmodifiableList(Arrays.asList(
            new Entry("gamakichi", "sage_imperfect_toad", "Gamakichi", "sage_gamakichi_summon", "gamakichi_summon"),
            new Entry("manda", "sage_snake", "Manda", "sage_manda_summon", "manda_summon"),
            new Entry("gamabunta", "sage_perfect_toad", "Gamabunta", "sage_gamabunta_summon", "gamabunta_summon"),
            new Entry("wood_golem", "sage_hashirama", "Wood Golem", "sage_wood_golem_summon", "wood_golem_summon"),
            new Entry("dragon", "sage_dragon", "Dragon", "sage_dragon_summon", "dragon_sage_summon")));

    public static Entry require(String id) {
        for (Entry entry : ENTRIES)
            if (entry.id.equals(id))
                return entry;
        throw new IllegalArgumentException("Unknown summon contract: " + id);
    }

    /**
     * Matches the full unlock key, not the contract id, so "manda" gives false while
     * "iceeramen:summoning_contract_manda" gives true.
     */
    public static boolean isContractUnlock(String id) {
        for (Entry entry : ENTRIES)
            if (entry.unlock.equals(id))
                return true;
        return false;
    }

    public static VirtualAssetKey select(double percentile) {
        String mode = ShinobiRollService.selectSageModeDefinition(percentile).getId();
        for (Entry entry : ENTRIES)
            if (entry.mode.equals(mode))
                return VirtualAssetKey.summonContractUnlock(entry.id, false);
        // Reached when ShinobiRollService returns a mode that no entry uses.
        throw new IllegalStateException("Unmapped Sage mode: " + mode);
    }
}
