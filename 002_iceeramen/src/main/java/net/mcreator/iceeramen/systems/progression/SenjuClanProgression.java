/*
 * Constants for Senju clan progression: clan, Yamato and Hashirama branch ids with their derived
 * unlock ids, the wood-clone passive's ids and tuning, and a retired Hashirama id, plus two
 * predicates that sort unlock ids into current or retired branch unlocks.
 */
package net.mcreator.iceeramen.systems.progression;

/** Senju clan, Yamato branch and Hashirama branch identifiers. */
public final class SenjuClanProgression {
    public static final String CLAN_ID = "senju";
    public static final String CLAN_UNLOCK_ID = "iceeramen:senju";
    public static final String YAMATO_BRANCH_ID = "wood";
    /**
     * Resolves to "iceeramen:senju_wood_branch"; the Hashirama id below follows the same pattern,
     * giving "iceeramen:senju_hashirama_wood_branch".
     */
    public static final String YAMATO_BRANCH_UNLOCK_ID = CLAN_UNLOCK_ID + "_" + YAMATO_BRANCH_ID + "_branch";
    public static final String WOOD_CLONE_PASSIVE_REQUIREMENT_ID = "yamato_wood_clone_passive";
    public static final String WOOD_CLONE_PASSIVE_UNLOCK_ID = "iceeramen:" + WOOD_CLONE_PASSIVE_REQUIREMENT_ID + "_unlock";
    public static final String WOOD_CLONE_PASSIVE_NODE_ID = "yamato_wood_clone_passive";
    /**
     * 20 × 60 = 1200 ticks, a minute at 20 ticks per second; protection below is 40 ticks, two
     * seconds.
     */
    public static final int WOOD_CLONE_PASSIVE_COOLDOWN_TICKS = 20 * 60;
    public static final int WOOD_CLONE_PROTECTION_TICKS = 40;
    public static final float WOOD_CLONE_MAX_HEALTH = 50.0F;
    public static final String HASHIRAMA_BRANCH_ID = "hashirama_wood";
    public static final String HASHIRAMA_BRANCH_UNLOCK_ID = CLAN_UNLOCK_ID + "_" + HASHIRAMA_BRANCH_ID + "_branch";
    public static final String HASHIRAMA_TREE_ROOT_ID = "clan_root_senju_hashirama";
    public static final String HASHIRAMA_RELEASE_KEY = "senju_hashirama_wood";
    /** Retired Hashirama branch identifiers. */
    public static final String RETIRED_HASHIRAMA_BRANCH_ID = "hashirama";
    /**
     * Written out literally rather than built from the clan pattern, so only this exact string
     * matches isRetiredBranchUnlock.
     */
    public static final String RETIRED_HASHIRAMA_BRANCH_UNLOCK_ID = "iceeramen:hashirama_senju_branch";

    private SenjuClanProgression() {
    }

    public static boolean isConcreteBranchUnlock(String unlockId) {
        // equals is called on the constants, so null or the retired id gives false instead of
        // throwing.
        return YAMATO_BRANCH_UNLOCK_ID.equals(unlockId) || HASHIRAMA_BRANCH_UNLOCK_ID.equals(unlockId);
    }

    public static boolean isRetiredBranchUnlock(String unlockId) {
        return RETIRED_HASHIRAMA_BRANCH_UNLOCK_ID.equals(unlockId);
    }
}
