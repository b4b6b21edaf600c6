/*
 * Reads, validates, upgrades and migrates the forge tier stored on village armor items. Tier and
 * schema version live in a compound tag under DATA_KEY, and the stack's top-level Damage entry
 * holds the durability. read classifies a stack into an immutable State, and advance and
 * promoteLegacyForEffectiveDamageWrite call it first and only write when the state is valid.
 * Schemas 1 and 2 and untagged armor keep Damage on an older maximum, so
 * migrateLegacyDurabilityTag and advance rescale the remaining durability proportionally with
 * scaleCurrentDurability and then stamp SCHEMA_VERSION. hasValidStoredDamage is the shared range
 * check for Damage against the maximum the stored schema implies.
 */
package net.mcreator.iceeramen.systems.blacksmithing;

import net.mcreator.iceeramen.systems.items.StoryOutfitArmorItem;
import net.mcreator.iceeramen.systems.items.VillageArmorItem;
import net.minecraft.inventory.EquipmentSlotType;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompoundNBT;

/**
 * Small data-only foundation for the Blacksmithing Armor Forge ladder.
 *
 * The canonical persisted form is the compound {@link #DATA_KEY} with an
 * explicit schema version and a forge tier. Untagged armor is treated as
 * the base tier, with its stored Damage checked against the legacy maximum.
 */
public final class ArmorForgeUpgradeData {
    public static final String DATA_KEY = "iceeramen:village_armor_upgrade";
    public static final String SCHEMA_VERSION_KEY = "schema_version";
    public static final String TIER_KEY = "tier";
    /**
     * read accepts exactly these three versions. Versions 1 and 2 differ only in which legacy
     * maximum the stored Damage is checked against, and version 3 is the one every write here
     * stamps.
     */
    public static final int LEGACY_FIXED_DURABILITY_SCHEMA_VERSION = 1;
    public static final int LEGACY_TIER_DURABILITY_SCHEMA_VERSION = 2;
    public static final int SCHEMA_VERSION = 3;

    private static final String DAMAGE_KEY = "Damage";

    /**
     * read yields exactly one of these; NOT_VILLAGE_ARMOR covers null stacks, empty stacks and any
     * item that is not a VillageArmorItem.
     */
    public enum Status {
        VALID,
        NOT_VILLAGE_ARMOR,
        MALFORMED,
        UNSUPPORTED_VERSION,
        INVALID_TIER,
        INVALID_DURABILITY
    }

    /**
     * Immutable outcome of read. persisted is true only when a DATA_KEY tag was accepted, and at
     * most one of the two legacy flags is set, matching schema version 1 or 2.
     */
    public static final class State {
        private final ArmorForgeTier tier;
        private final Status status;
        private final boolean persisted;
        private final boolean legacyFixedDurability;
        private final boolean legacyTierDurability;

        private State(ArmorForgeTier tier, Status status, boolean persisted,
                boolean legacyFixedDurability, boolean legacyTierDurability) {
            this.tier = tier;
            this.status = status;
            this.persisted = persisted;
            this.legacyFixedDurability = legacyFixedDurability;
            this.legacyTierDurability = legacyTierDurability;
        }

        /**
         * Untagged armor whose Damage fits the base legacy maximum; not persisted, so it still
         * counts as being on the legacy scale.
         */
        private static State implicitBase() {
            return new State(ArmorForgeTier.BASE, Status.VALID, false, false, false);
        }

        private static State valid(ArmorForgeTier tier, boolean persisted) {
            return new State(tier, Status.VALID, persisted, false, false);
        }

        private static State validLegacy(ArmorForgeTier tier) {
            return new State(tier, Status.VALID, true, true, false);
        }

        private static State validLegacyTier(ArmorForgeTier tier) {
            return new State(tier, Status.VALID, true, false, true);
        }

        /**
         * Every invalid state reports BASE, so getTier alone cannot tell a broken tag from real
         * base armor; check isValid first.
         */
        private static State invalid(Status status) {
            return new State(ArmorForgeTier.BASE, status, false, false, false);
        }

        public ArmorForgeTier getTier() {
            return tier;
        }

        public Status getStatus() {
            return status;
        }

        public boolean isValid() {
            return status == Status.VALID;
        }

        public boolean isPersisted() {
            return persisted;
        }

        public boolean isLegacyFixedDurability() {
            return legacyFixedDurability;
        }

        public boolean isLegacyTierDurability() {
            return legacyTierDurability;
        }

        /**
         * False for any invalid state and for a persisted version 3 tag; true for untagged armor
         * and for versions 1 and 2.
         */
        public boolean usesLegacyDurabilityScale() {
            return isValid() && (!persisted
                    || legacyFixedDurability
                    || legacyTierDurability);
        }

        public boolean canUpgrade() {
            return isValid() && tier.hasNextTier();
        }

        public double getArmorPoints(EquipmentSlotType slot) {
            return tier.getArmorPoints(slot);
        }

        public double getArmorToughness(EquipmentSlotType slot) {
            return tier.getArmorToughness(slot);
        }
    }

    private ArmorForgeUpgradeData() {
    }

    public static State read(ItemStack stack) {
        if (stack == null || stack.func_190926_b() || !(stack.func_77973_b() instanceof VillageArmorItem)) {
            return State.invalid(Status.NOT_VILLAGE_ARMOR);
        }

        CompoundNBT root = stack.func_77978_p();
        VillageArmorItem armor = (VillageArmorItem) stack.func_77973_b();
        // A missing tag or a missing DATA_KEY means implicit base tier. An absent or in-range
        // Damage keeps it valid, and an out-of-range Damage makes it INVALID_DURABILITY.
        if (root == null || !root.func_74764_b(DATA_KEY)) {
            int oldMaximum = ArmorForgeTier.BASE.getLegacyMaximumDurability(
                    armor.getBaseMaximumDurability());
            return hasValidStoredDamage(root, oldMaximum)
                    ? State.implicitBase()
                    : State.invalid(Status.INVALID_DURABILITY);
        }
        // A DATA_KEY entry that is present but not a compound is MALFORMED rather than being
        // treated as untagged.
        if (!root.func_150297_b(DATA_KEY, 10)) {
            return State.invalid(Status.MALFORMED);
        }

        CompoundNBT data = root.func_74775_l(DATA_KEY);
        // Both entries must exist with the expected tag type, so a missing version or tier is
        // reported instead of being read as a default 0.
        if (!data.func_150297_b(SCHEMA_VERSION_KEY, 99)
                || !data.func_150297_b(TIER_KEY, 99)) {
            return State.invalid(Status.MALFORMED);
        }
        int version = data.func_74762_e(SCHEMA_VERSION_KEY);
        if (version != LEGACY_FIXED_DURABILITY_SCHEMA_VERSION
                && version != LEGACY_TIER_DURABILITY_SCHEMA_VERSION
                && version != SCHEMA_VERSION) {
            return State.invalid(Status.UNSUPPORTED_VERSION);
        }

        // A level with no matching tier returns null and is reported as INVALID_TIER.
        ArmorForgeTier tier = ArmorForgeTier.fromSerializedLevel(data.func_74762_e(TIER_KEY));
        if (tier == null) {
            return State.invalid(Status.INVALID_TIER);
        }
        // Version 1 Damage was measured against the base tier's legacy maximum whatever tier is
        // stored.
        if (version == LEGACY_FIXED_DURABILITY_SCHEMA_VERSION) {
            int oldMaximum = ArmorForgeTier.BASE.getLegacyMaximumDurability(
                    armor.getBaseMaximumDurability());
            return hasValidStoredDamage(root, oldMaximum)
                    ? State.validLegacy(tier)
                    : State.invalid(Status.INVALID_DURABILITY);
        }
        // Version 2 Damage was measured against the stored tier's own legacy maximum.
        if (version == LEGACY_TIER_DURABILITY_SCHEMA_VERSION) {
            int oldMaximum = tier.getLegacyMaximumDurability(armor.getBaseMaximumDurability());
            return hasValidStoredDamage(root, oldMaximum)
                    ? State.validLegacyTier(tier)
                    : State.invalid(Status.INVALID_DURABILITY);
        }
        // Version 3 stacks skip the Damage range check entirely.
        return State.valid(tier, true);
    }

    /**
     * Story-outfit armor is always accepted for repair and validated as a
     * chakra-reinforced tier; every other stack goes through {@link #read}.
     */
    public static State readForRepair(ItemStack stack) {
        if (stack == null || stack.func_190926_b() || !(stack.func_77973_b() instanceof StoryOutfitArmorItem)) {
            return read(stack);
        }
        // No tag is read for this item type, so the state is persisted and non-legacy and never
        // reports a legacy durability scale.
        return State.valid(ArmorForgeTier.CHAKRA_REINFORCED, true);
    }

    /**
     * Invalid or non-village stacks also return BASE here.
     */
    public static ArmorForgeTier getEffectiveTier(ItemStack stack) {
        return read(stack).getTier();
    }

    /**
     * Advance one tier only if the stack is still valid at the expected tier.
     * Current durability is scaled proportionally into the new maximum.
     */
    public static boolean advance(ItemStack stack, ArmorForgeTier expectedTier) {
        if (expectedTier == null || !expectedTier.hasNextTier()) {
            return false;
        }
        State current = read(stack);
        // The expected tier acts as a compare-and-set guard, so a stale caller whose stack already
        // moved on gets false instead of a double upgrade.
        if (!current.isValid() || current.getTier() != expectedTier) {
            return false;
        }
        ArmorForgeTier next = expectedTier.getNextTier();
        if (next == null) {
            return false;
        }

        // Uses the stack's live maximum and damage. For example, maximum 100 and damage 30 give 70
        // remaining; a new maximum of 250 scales that to round(70*250/100)=175, so damage becomes
        // 75.
        int oldMaximum = stack.func_77958_k();
        int oldDamage = stack.func_77952_i();
        if (oldMaximum <= 0 || oldDamage < 0 || oldDamage > oldMaximum) {
            return false;
        }
        int oldCurrent = oldMaximum - oldDamage;
        VillageArmorItem armor = (VillageArmorItem) stack.func_77973_b();
        int newMaximum = next.getMaximumDurability(armor.getBaseMaximumDurability());
        int newCurrent = scaleCurrentDurability(oldCurrent, oldMaximum, newMaximum);

        // An existing compound is reused so other keys inside it survive. Damage is written after
        // the version is set to 3, so the next read takes it on the current scale.
        CompoundNBT root = stack.func_196082_o();
        CompoundNBT data = root.func_150297_b(DATA_KEY, 10)
                ? root.func_74775_l(DATA_KEY)
                : new CompoundNBT();
        data.func_74768_a(SCHEMA_VERSION_KEY, SCHEMA_VERSION);
        data.func_74768_a(TIER_KEY, next.getLevel());
        root.func_218657_a(DATA_KEY, data);
        stack.func_196085_b(newMaximum - newCurrent);
        return true;
    }

    /**
     * Keeps the remaining fraction, e.g. 50 of 100 into 300 gives 150. It throws for non-positive
     * maxima or a current value outside 0..oldMaximum and clamps the result to 0..newMaximum.
     */
    public static int scaleCurrentDurability(int currentDurability, int oldMaximum, int newMaximum) {
        if (oldMaximum <= 0 || newMaximum <= 0 || currentDurability < 0
                || currentDurability > oldMaximum) {
            throw new IllegalArgumentException("Cannot scale invalid village armor durability.");
        }
        // The product is formed in double, so large values cannot overflow int before dividing.
        long scaled = Math.round(((double) currentDurability * (double) newMaximum) / oldMaximum);
        return (int) Math.max(0L, Math.min(newMaximum, scaled));
    }

    /**
     * Migrate an untagged or older-schema tag in place to the current v3 tag,
     * rescaling the stored Damage into the new durability maximum.
     */
    public static boolean migrateLegacyDurabilityTag(CompoundNBT root, int baseMaximumDurability) {
        if (root == null || baseMaximumDurability <= 0) {
            return false;
        }
        int oldMaximum;
        ArmorForgeTier tier;
        CompoundNBT data;
        // An untagged root with no Damage has nothing to rescale, so nothing is written.
        if (!root.func_74764_b(DATA_KEY)) {
            if (!root.func_74764_b(DAMAGE_KEY)) {
                return false;
            }
            data = new CompoundNBT();
            tier = ArmorForgeTier.BASE;
            oldMaximum = tier.getLegacyMaximumDurability(baseMaximumDurability);
        } else if (!root.func_150297_b(DATA_KEY, 10)) {
            return false;
        } else {
            data = root.func_74775_l(DATA_KEY);
            if (!data.func_150297_b(SCHEMA_VERSION_KEY, 99) || !data.func_150297_b(TIER_KEY, 99)) {
                return false;
            }
            int version = data.func_74762_e(SCHEMA_VERSION_KEY);
            // A tag already at version 3 returns false, so repeated calls are harmless no-ops.
            if (version == SCHEMA_VERSION) {
                return false;
            }
            tier = ArmorForgeTier.fromSerializedLevel(data.func_74762_e(TIER_KEY));
            if (tier == null) {
                return false;
            }
            if (version == LEGACY_FIXED_DURABILITY_SCHEMA_VERSION) {
                oldMaximum = ArmorForgeTier.BASE.getLegacyMaximumDurability(baseMaximumDurability);
            } else if (version == LEGACY_TIER_DURABILITY_SCHEMA_VERSION) {
                oldMaximum = tier.getLegacyMaximumDurability(baseMaximumDurability);
            } else {
                return false;
            }
        }
        // Out-of-range Damage leaves the tag untouched and reports false.
        if (!hasValidStoredDamage(root, oldMaximum)) {
            return false;
        }

        // In the tagged branches a missing Damage reads as 0, i.e. full durability, and stays full
        // after scaling.
        int oldDamage = getStoredDamage(root);
        int newMaximum = tier.getMaximumDurability(baseMaximumDurability);
        int newCurrent = scaleCurrentDurability(oldMaximum - oldDamage, oldMaximum, newMaximum);
        data.func_74768_a(SCHEMA_VERSION_KEY, SCHEMA_VERSION);
        data.func_74768_a(TIER_KEY, tier.getLevel());
        root.func_218657_a(DATA_KEY, data);
        // Damage is rewritten as the new maximum minus the scaled remaining durability, matching
        // what advance stores.
        root.func_74768_a(DAMAGE_KEY, newMaximum - newCurrent);
        return true;
    }

    /** Compatibility wrapper that treats the base durability as ten times oldMaximum. */
    public static boolean migrateLegacyFixedDurabilityTag(CompoundNBT root, int oldMaximum) {
        // The upper bound keeps oldMaximum * 10 from overflowing int, e.g. 214748364 is the
        // largest accepted value.
        if (oldMaximum <= 0 || oldMaximum > Integer.MAX_VALUE / 10) {
            return false;
        }
        return migrateLegacyDurabilityTag(root, oldMaximum * 10);
    }

    /**
     * Rewrites a valid legacy-scale tag to the current schema so that a
     * following damage write is interpreted on the v3 scale.
     */
    public static boolean promoteLegacyForEffectiveDamageWrite(ItemStack stack) {
        // Only the version stamp changes and Damage is left as is, so the caller's next damage
        // write is read on the version 3 scale; untagged armor gains a BASE tag.
        State state = read(stack);
        if (!state.isValid() || !state.usesLegacyDurabilityScale()) {
            return false;
        }
        CompoundNBT root = stack.func_196082_o();
        CompoundNBT data = root.func_150297_b(DATA_KEY, 10)
                ? root.func_74775_l(DATA_KEY)
                : new CompoundNBT();
        data.func_74768_a(SCHEMA_VERSION_KEY, SCHEMA_VERSION);
        data.func_74768_a(TIER_KEY, state.getTier().getLevel());
        root.func_218657_a(DATA_KEY, data);
        return true;
    }

    /**
     * A non-positive maximum fails. A null root or an absent Damage passes, and a Damage with the
     * wrong tag type fails. Otherwise the value must lie in 0..maximum inclusive.
     */
    private static boolean hasValidStoredDamage(CompoundNBT root, int maximum) {
        if (maximum <= 0) {
            return false;
        }
        if (root == null) {
            return true;
        }
        if (!root.func_74764_b(DAMAGE_KEY)) {
            return true;
        }
        if (!root.func_150297_b(DAMAGE_KEY, 3)) {
            return false;
        }
        int damage = root.func_74762_e(DAMAGE_KEY);
        return damage >= 0 && damage <= maximum;
    }

    /**
     * Returns 0 when Damage is absent or has another tag type.
     */
    private static int getStoredDamage(CompoundNBT root) {
        return root.func_150297_b(DAMAGE_KEY, 3) ? root.func_74762_e(DAMAGE_KEY) : 0;
    }
}
