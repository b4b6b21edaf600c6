/*
 * Reads and writes a per-item upgrade tier kept in one namespaced compound inside a Village armor
 * stack's NBT. read checks the stack step by step (item type, presence of the entry, tag type,
 * numeric fields, schema version, known tier) and wraps the outcome in a State that always carries
 * a usable tier, falling back to BASE when a check fails. advance re-reads the stack first and
 * writes only when the caller's expected tier matches the stored one, so a caller holding a stale
 * tier cannot skip a level.
 */
package net.mcreator.iceeramen.systems.blacksmithing;

import net.mcreator.iceeramen.systems.items.VillageArmorItem;
import net.minecraft.inventory.EquipmentSlotType;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompoundNBT;

/**
 * Persistent upgrade state for individual Village armor pieces.
 */
public final class ArmorForgeUpgradeData {
    public static final String DATA_KEY = "iceeramen:village_armor_upgrade";
    public static final String SCHEMA_VERSION_KEY = "schema_version";
    public static final String TIER_KEY = "tier";
    public static final int SCHEMA_VERSION = 1;

    private ArmorForgeUpgradeData() {
    }

    public static State read(ItemStack stack) {
        if (stack == null || stack.func_190926_b() || !(stack.func_77973_b() instanceof VillageArmorItem)) {
            return State.invalid(Status.NOT_VILLAGE_ARMOR);
        }
        CompoundNBT root = stack.func_77978_p();
        if (root == null || !root.func_74764_b(DATA_KEY)) {
            // A Village armor piece with no tag or no entry is a valid BASE state that is not
            // persisted, so new items need no write before they can be read.
            return State.implicitBase();
        }
        // 10 = compound tag
        if (!root.func_150297_b(DATA_KEY, 10)) {
            return State.invalid(Status.MALFORMED);
        }
        CompoundNBT data = root.func_74775_l(DATA_KEY);
        // 99 = any numeric tag
        if (!data.func_150297_b(SCHEMA_VERSION_KEY, 99) || !data.func_150297_b(TIER_KEY, 99)) {
            return State.invalid(Status.MALFORMED);
        }
        int version = data.func_74762_e(SCHEMA_VERSION_KEY);
        if (version != SCHEMA_VERSION) {
            return State.invalid(Status.UNSUPPORTED_VERSION);
        }
        // A null result from fromSerializedLevel is reported as INVALID_TIER rather than being
        // replaced by a default level.
        ArmorForgeTier tier = ArmorForgeTier.fromSerializedLevel(data.func_74762_e(TIER_KEY));
        return tier == null ? State.invalid(Status.INVALID_TIER) : State.valid(tier, true);
    }

    public static ArmorForgeTier getEffectiveTier(ItemStack stack) {
        // Invalid stacks still give BASE here because every invalid State carries BASE; callers
        // that need the reason must use read.
        return read(stack).getTier();
    }

    /**
     * Works as a compare-and-set: it returns false unless the stack reads as valid and sits
     * exactly at expectedTier, so calling it twice with the same expected tier upgrades only once.
     */
    public static boolean advance(ItemStack stack, ArmorForgeTier expectedTier) {
        if (expectedTier == null || !expectedTier.hasNextTier()) {
            return false;
        }
        State current = read(stack);
        if (!current.isValid() || current.getTier() != expectedTier) {
            return false;
        }
        ArmorForgeTier next = expectedTier.getNextTier();
        if (next == null) {
            return false;
        }

        // func_196082_o gets the root tag and creates it if absent, which is needed because an
        // implicit BASE item may have no tag at all.
        CompoundNBT root = stack.func_196082_o();
        // The existing compound is reused so other keys stored in it survive the upgrade, and the
        // schema version is rewritten each time.
        CompoundNBT data = root.func_150297_b(DATA_KEY, 10)
                ? root.func_74775_l(DATA_KEY)
                : new CompoundNBT();
        data.func_74768_a(SCHEMA_VERSION_KEY, SCHEMA_VERSION);
        data.func_74768_a(TIER_KEY, next.getLevel());
        root.func_218657_a(DATA_KEY, data);
        return true;
    }

    public enum Status {
        VALID,
        NOT_VILLAGE_ARMOR,
        MALFORMED,
        UNSUPPORTED_VERSION,
        INVALID_TIER
    }

    public static final class State {
        private final ArmorForgeTier tier;
        private final Status status;
        private final boolean persisted;

        private State(ArmorForgeTier tier, Status status, boolean persisted) {
            this.tier = tier;
            this.status = status;
            this.persisted = persisted;
        }

        private static State implicitBase() {
            return valid(ArmorForgeTier.BASE, false);
        }

        private static State valid(ArmorForgeTier tier, boolean persisted) {
            return new State(tier, Status.VALID, persisted);
        }

        private static State invalid(Status status) {
            // Invalid states still report BASE so that getTier and the stat lookups below never
            // see null.
            return new State(ArmorForgeTier.BASE, status, false);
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

        /**
         * False for any invalid stack, even though its reported tier is BASE.
         */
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
}
