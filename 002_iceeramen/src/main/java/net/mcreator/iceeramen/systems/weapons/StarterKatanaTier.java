/*
 * Defines the five katana tiers in level order, each with a kill requirement, attack damage and
 * speed bonuses, and the materials needed to leave it. The constructor rejects any tier that
 * breaks the rules on level range, kill target and materials. The static block then checks that
 * bonuses never decrease from one tier to the next. Declaration order must match level order,
 * because getNextTier and fromLevel index values() by ordinal.
 */
package net.mcreator.iceeramen.systems.weapons;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.minecraft.util.ResourceLocation;

public enum StarterKatanaTier {
    TIER_ONE(1, 20, 0.0D, 0.0D,
            new MaterialRequirement("iceeramen:firewood", 5)),
    TIER_TWO(2, 40, 0.75D, 0.075D,
            new MaterialRequirement("iceeramen:ironwood", 10)),
    TIER_THREE(3, 60, 1.5D, 0.15D,
            new MaterialRequirement("iceeramen:stormsteel", 15),
            new MaterialRequirement("iceeramen:aerogel", 15)),
    TIER_FOUR(4, 100, 2.25D, 0.225D,
            new MaterialRequirement("iceeramen:pearlstone", 25),
            new MaterialRequirement("iceeramen:brimstone", 25)),
    TIER_FIVE(5, 0, 3.0D, 0.3D);

    public static final int MIN_LEVEL = 1;
    public static final int MAX_LEVEL = 5;

    static {
        // This block runs after every constant is constructed, so values() is complete here.
        // Starting below zero lets the first tier pass, since negative bonuses are already
        // rejected. Equal bonuses pass and only a decrease fails, which surfaces when the enum is
        // first initialized.
        double previousDamage = -1.0D;
        double previousSpeed = -1.0D;
        for (StarterKatanaTier tier : values()) {
            if (tier.attackDamageBonus < previousDamage || tier.attackSpeedBonus < previousSpeed) {
                throw new IllegalStateException(
                        "Starter katana combat bonuses must increase monotonically.");
            }
            previousDamage = tier.attackDamageBonus;
            previousSpeed = tier.attackSpeedBonus;
        }
    }

    private final int level;
    private final int killRequirement;
    private final double attackDamageBonus;
    private final double attackSpeedBonus;
    private final List<MaterialRequirement> materialRequirements;

    /**
     * Only the top level may have a zero kill target and no materials; every lower level needs a
     * positive target and at least one requirement.
     */
    StarterKatanaTier(int level, int killRequirement, double attackDamageBonus,
            double attackSpeedBonus, MaterialRequirement... materialRequirements) {
        if (level < MIN_LEVEL || level > MAX_LEVEL) {
            throw new IllegalArgumentException(
                    "Starter katana tier level is outside 1-5: " + level + ".");
        }
        if (level < MAX_LEVEL && killRequirement <= 0) {
            throw new IllegalArgumentException(
                    "Starter katana tier " + level + " requires a positive kill target.");
        }
        if (level == MAX_LEVEL && killRequirement != 0) {
            throw new IllegalArgumentException(
                    "Maximum starter katana tier cannot have a kill target.");
        }
        if (level < MAX_LEVEL && (materialRequirements == null || materialRequirements.length == 0)) {
            throw new IllegalArgumentException(
                    "Starter katana tier " + level + " requires upgrade materials.");
        }
        if (level == MAX_LEVEL
                && materialRequirements != null && materialRequirements.length != 0) {
            throw new IllegalArgumentException(
                    "Maximum starter katana tier cannot have upgrade materials.");
        }
        if (!isFiniteNonnegative(attackDamageBonus)
                || !isFiniteNonnegative(attackSpeedBonus)) {
            throw new IllegalArgumentException(
                    "Starter katana combat bonuses must be finite and nonnegative.");
        }
        this.level = level;
        this.killRequirement = killRequirement;
        this.attackDamageBonus = attackDamageBonus;
        this.attackSpeedBonus = attackSpeedBonus;
        // The array is cloned and wrapped unmodifiably, so callers of getMaterialRequirements
        // cannot change a tier's list; with no varargs given, the list is simply empty.
        this.materialRequirements = materialRequirements == null
                ? Collections.<MaterialRequirement>emptyList()
                : Collections.unmodifiableList(Arrays.asList(materialRequirements.clone()));
    }

    public int getLevel() {
        return level;
    }

    public int getKillRequirement() {
        return killRequirement;
    }

    public double getAttackDamageBonus() {
        return attackDamageBonus;
    }

    public double getAttackSpeedBonus() {
        return attackSpeedBonus;
    }

    public List<MaterialRequirement> getMaterialRequirements() {
        return materialRequirements;
    }

    /**
     * Only TIER_FIVE returns false, and getNextTier returns it unchanged.
     */
    public boolean hasNextTier() {
        return level < MAX_LEVEL;
    }

    public StarterKatanaTier getNextTier() {
        // Relies on ordinal order matching level order; e.g. TIER_TWO at ordinal 1 yields
        // values()[2], which is TIER_THREE.
        return hasNextTier() ? values()[ordinal() + 1] : this;
    }

    public String getRomanNumeral() {
        switch (level) {
            case 1:
                return "I";
            case 2:
                return "II";
            case 3:
                return "III";
            case 4:
                return "IV";
            case 5:
                return "V";
            default:
                return Integer.toString(level);
        }
    }

    public static StarterKatanaTier fromLevel(int level) {
        // Out-of-range levels are clamped, so 0 gives TIER_ONE and 9 gives TIER_FIVE; normalized
        // minus one is the ordinal.
        int normalized = Math.max(MIN_LEVEL, Math.min(MAX_LEVEL, level));
        return values()[normalized - 1];
    }

    /**
     * NaN, infinities and negatives all fail, so 0.0 is the smallest accepted bonus.
     */
    private static boolean isFiniteNonnegative(double value) {
        return !Double.isNaN(value) && !Double.isInfinite(value) && value >= 0.0D;
    }

    /**
     * One item and count needed to advance past a tier; the string id is parsed into a
     * ResourceLocation while the enum is built.
     */
    public static final class MaterialRequirement {
        private final ResourceLocation itemId;
        private final int count;

        private MaterialRequirement(String itemId, int count) {
            // A null or blank id, or a count of zero or less, fails during enum initialization.
            if (itemId == null || itemId.trim().isEmpty()) {
                throw new IllegalArgumentException(
                        "Starter katana material requirement needs an item id.");
            }
            if (count <= 0) {
                throw new IllegalArgumentException(
                        "Starter katana material requirement must be positive: " + count + ".");
            }
            this.itemId = new ResourceLocation(itemId);
            this.count = count;
        }

        public ResourceLocation getItemId() {
            return itemId;
        }

        public int getCount() {
            return count;
        }

        public String getTranslationKey() {
            // Builds "item." followed by the two parts of itemId joined with dots; appendTooltip
            // wraps the result in a TranslationTextComponent.
            return "item." + itemId.func_110624_b() + "." + itemId.func_110623_a();
        }
    }
}
