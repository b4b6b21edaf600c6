/*
 * Formats Tsuchigumo jutsu names with Roman-numeral upgrade tiers. Only one requirement id is
 * tiered, tiers are validated to the range 0 to 3, and tier 0 adds no suffix.
 */
package net.mcreator.iceeramen.systems.progression;

public final class TsuchigumoJutsuPresentation {
    /**
     * Indexed directly by tier, so index 0 is the unsuffixed base tier. The array length has to
     * stay in step with the bound in isValidUpgradeTier.
     */
    private static final String[] TIER_LABELS = new String[] {"", "I", "II", "III"};

    private TsuchigumoJutsuPresentation() {
    }

    public static boolean isTieredRequirement(String requirementId) {
        return "tsuchigumo_creation_of_heaven_and_earth".equals(requirementId);
    }

    public static boolean isValidUpgradeTier(int tier) {
        return tier >= 0 && tier <= 3;
    }

    public static int requireUpgradeTier(int tier) {
        if (!isValidUpgradeTier(tier)) {
            throw new IllegalArgumentException(
                    "Tsuchigumo presentation tier must be between 0 and III: " + tier);
        }
        return tier;
    }

    public static String tierLabel(int tier) {
        return TIER_LABELS[requireUpgradeTier(tier)];
    }

    /**
     * Appends the tier label to the authored name for the tiered requirement when the tier is above
     * zero; every other case uses the authored name unchanged.
     */
    public static String displayName(String requirementId, String authoredDisplayName, int tier) {
        if (authoredDisplayName == null || authoredDisplayName.trim().isEmpty()) {
            throw new IllegalArgumentException(
                    "Tsuchigumo presentation requires an authored display name.");
        }
        requireUpgradeTier(tier);
        if (!isTieredRequirement(requirementId) || tier <= 0) {
            return authoredDisplayName;
        }
        // For example, tier 2 on the tiered id returns the name plus " II". Invalid tiers and
        // blank names throw before this point, even for untiered ids.
        return authoredDisplayName + " " + tierLabel(tier);
    }
}
