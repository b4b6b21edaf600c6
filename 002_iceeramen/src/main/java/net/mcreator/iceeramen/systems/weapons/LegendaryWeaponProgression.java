/*
 * Keeps a legendary weapon's progression in a versioned compound inside the item's tag: the tier,
 * the kills in the current tier and whether that tier's materials are committed. Every read goes
 * through readStoredState. It turns missing, out-of-range or wrong-version data into tier one, and
 * it folds a committed stage that already reached its kill requirement into the next tier.
 * Committing materials produces a copy with the flag set. Qualifying kills then count up until the
 * requirement is met, which moves the weapon to the next tier and clears both kills and
 * commitment, so each tier needs its own commitment. Migration rewrites stacks whose stored
 * compound differs from this normalized reading, and the tooltip renders the same state.
 */
package net.mcreator.iceeramen.systems.weapons;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.inventory.EnderChestInventory;
import net.minecraft.inventory.IInventory;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.TextFormatting;
import net.minecraft.util.text.TranslationTextComponent;

/**
 * Stores and mutates the progression state of legendary weapons.
 *
 * <p>The item stores only the tier, the kills inside the current tier and whether the
 * current tier's materials have been committed.</p>
 */
public final class LegendaryWeaponProgression {

    /**
     * Written with every save; any other stored version is read as a fresh tier-one weapon rather
     * than interpreted.
     */
    public static final int SCHEMA_VERSION = 1;

    private static final String PROGRESSION_KEY = "iceeramen:legendary_weapon_progression";
    private static final String VERSION_KEY = "schema_version";
    private static final String TIER_KEY = "tier";
    private static final String STAGE_KILLS_KEY = "stage_kills";
    private static final String MATERIALS_COMMITTED_KEY = "materials_committed";

    /**
     * NBT type ids: 10 matches only a compound, while 99 matches any numeric tag, so the boolean
     * flag (stored as a byte) and the ints all pass the same check.
     */
    private static final int TAG_COMPOUND = 10;
    private static final int TAG_ANY_NUMERIC = 99;

    private LegendaryWeaponProgression() {
    }

    public static boolean isLegendaryWeapon(@Nullable ItemStack stack) {
        return LegendaryWeaponRegistry.find(stack) != null;
    }

    /**
     * Stacks that are neither legendary weapons nor temporary combat forms read as the initial
     * state, whatever their tag holds.
     */
    public static State readState(ItemStack stack) {
        if (!isProgressionCarrier(stack)) {
            return State.initial();
        }
        return readStoredState(stack);
    }

    private static State readStoredState(ItemStack stack) {
        CompoundNBT root = stack.func_77978_p();
        if (root == null || !root.func_150297_b(PROGRESSION_KEY, TAG_COMPOUND)) {
            return State.initial();
        }

        CompoundNBT stored = root.func_74775_l(PROGRESSION_KEY);
        if (!stored.func_150297_b(VERSION_KEY, TAG_ANY_NUMERIC)
                || stored.func_74762_e(VERSION_KEY) != SCHEMA_VERSION) {
            return State.initial();
        }

        // A missing tier key defaults to tier one, but a present value outside 1 to 5 discards the
        // whole state, kills and commitment included.
        int rawTier = stored.func_150297_b(TIER_KEY, TAG_ANY_NUMERIC)
                ? stored.func_74762_e(TIER_KEY) : 1;
        if (rawTier < 1 || rawTier > 5) {
            return State.initial();
        }

        LegendaryWeaponTier tier = LegendaryWeaponTier.fromLevel(rawTier);
        // A tier without a successor ignores stored kills and commitment entirely.
        if (!tier.hasNextTier()) {
            return new State(tier, 0, false);
        }

        boolean committed = stored.func_74767_n(MATERIALS_COMMITTED_KEY);
        int kills = stored.func_150297_b(STAGE_KILLS_KEY, TAG_ANY_NUMERIC)
                ? Math.max(0, stored.func_74762_e(STAGE_KILLS_KEY)) : 0;
        // A committed stage that already holds enough kills but never advanced
        // unlocks the next tier instead of losing its kills.
        if (!committed) {
            // Uncommitted stages never keep kills, since kills only count once materials are
            // committed; negative stored kills were already raised to zero above.
            kills = 0;
        } else if (kills >= tier.getKillRequirement()) {
            // For example, with a requirement of 10 and 12 stored kills on a committed tier two,
            // the result is tier three with zero kills and no commitment.
            return new State(tier.getNextTier(), 0, false);
        }
        return new State(tier, kills, committed);
    }

    /**
     * Returns a single-item copy with the current tier's materials committed, or an empty
     * stack when the input is not a legendary weapon, is at the final tier or is already committed.
     */
    public static ItemStack createMaterialCommitmentResult(ItemStack input) {
        // The state is read before the legendary check; for a non-carrier it is just the initial
        // state, and the check below still rejects it. Temporary combat forms pass readState but
        // are rejected here because they are not legendary weapons.
        State state = readState(input);
        if (!isLegendaryWeapon(input)
                || !state.getTier().hasNextTier()
                || state.areMaterialsCommitted()) {
            return ItemStack.field_190927_a;
        }

        // Copies the input and forces the count to 1, so a stacked input yields one committed
        // weapon whose stage kills start at zero.
        ItemStack output = input.func_77946_l();
        output.func_190920_e(1);
        writeState(output, new State(state.getTier(), 0, true));
        return output;
    }

    /**
     * Only committed, non-final stages count kills. With a requirement of 5, 3 stored kills become
     * 4 and PROGRESSED is returned; at 4 the next kill reaches 5, the stack moves to the next tier
     * uncommitted with zero kills, and TIER_ADVANCED is returned.
     */
    public static KillOutcome recordQualifyingKill(ItemStack stack) {
        if (!isProgressionCarrier(stack)) {
            return KillOutcome.IGNORED;
        }

        State state = readState(stack);
        LegendaryWeaponTier tier = state.getTier();
        if (!tier.hasNextTier() || !state.areMaterialsCommitted()) {
            return KillOutcome.IGNORED;
        }

        int nextKills = state.getStageKills() + 1;
        if (nextKills >= tier.getKillRequirement()) {
            writeState(stack, new State(tier.getNextTier(), 0, false));
            return KillOutcome.TIER_ADVANCED;
        }

        writeState(stack, new State(tier, nextKills, true));
        return KillOutcome.PROGRESSED;
    }

    /**
     * Non-legendary stacks get a neutral 1.0, so callers can multiply unconditionally.
     */
    public static double getDamageMultiplier(ItemStack stack) {
        return isLegendaryWeapon(stack) ? readState(stack).getTier().getDamageMultiplier() : 1.0D;
    }

    /**
     * Reads the stored tier directly whenever the stack has a registered combat identity,
     * without the progression-carrier check used by {@link #readState(ItemStack)}.
     */
    public static double getCombatDamageMultiplier(ItemStack stack) {
        // Because readStoredState writes nothing, a stack with a combat identity but no stored
        // compound simply gets tier one's multiplier.
        return LegendaryWeaponRegistry.findCombatIdentity(stack) == null
                ? 1.0D : readStoredState(stack).getTier().getDamageMultiplier();
    }

    /**
     * Rewrites the stored state in its normalized form. Nothing is written and false is
     * returned when the stored state already matches.
     */
    public static boolean migrateStack(ItemStack stack) {
        if (!isLegendaryWeapon(stack)) {
            return false;
        }

        // Example: a stored uncommitted tier two with 4 kills normalizes to 0 kills, so the
        // comparison fails and the compound is rewritten; a missing key also forces a rewrite.
        State normalized = readState(stack);
        CompoundNBT root = stack.func_77978_p();
        if (storedStateMatches(root, normalized)) {
            return false;
        }
        writeState(stack, normalized);
        return true;
    }

    public static void migratePlayerOwnedWeapons(ServerPlayerEntity player) {
        if (player == null) {
            // A null player here is a caller error rather than a no-op, unlike the login handler's
            // own guard.
            throw new IllegalArgumentException("Legendary weapon migration requires a server player.");
        }

        // Main inventory, armor, offhand, then Ender Chest.
        for (ItemStack stack : player.field_71071_by.field_70462_a) {
            migrateStack(stack);
        }
        for (ItemStack stack : player.field_71071_by.field_70460_b) {
            migrateStack(stack);
        }
        for (ItemStack stack : player.field_71071_by.field_184439_c) {
            migrateStack(stack);
        }

        // Ender Chest slots are walked through the container interface by size and index.
        EnderChestInventory inventory = player.func_71005_bN();
        for (int slot = 0; slot < ((IInventory) inventory).func_70302_i_(); slot++) {
            migrateStack(((IInventory) inventory).func_70301_a(slot));
        }

        // Marks both inventories as changed after the in-place edits so they are saved; this runs
        // even when no stack was rewritten.
        player.field_71071_by.func_70296_d();
        ((IInventory) inventory).func_70296_d();
    }

    public static void appendTooltip(ItemStack stack, List<ITextComponent> tooltip) {
        LegendaryWeaponRegistry.Definition definition = LegendaryWeaponRegistry
                .findCombatIdentity(stack);
        // Virtual companions show no progression lines even when they resolve to a combat
        // identity.
        if (LegendaryWeaponRegistry.isVirtualCompanion(stack)) {
            definition = null;
        }
        if (definition == null || tooltip == null) {
            return;
        }

        // Uses readState, so a stack with a combat identity that is not a progression carrier is
        // shown at tier one with no kills.
        State state = readState(stack);
        LegendaryWeaponTier tier = state.getTier();
        boolean halloween = definition.getFamily() == LegendaryWeaponRegistry.Family.HALLOWEEN;
        tooltip.add(new TranslationTextComponent(halloween
                ? "tooltip.iceeramen.halloween_weapon.classification"
                : "tooltip.iceeramen.legendary_weapon.classification")
                .func_240699_a_(TextFormatting.LIGHT_PURPLE));
        // Shows the current tier over tier five's numeral as the ceiling.
        tooltip.add(new TranslationTextComponent("tooltip.iceeramen.legendary_weapon.tier",
                tier.getRomanNumeral(), LegendaryWeaponTier.TIER_FIVE.getRomanNumeral())
                .func_240699_a_(TextFormatting.GOLD));
        tooltip.add(new TranslationTextComponent(
                "tooltip.iceeramen.legendary_weapon.damage_bonus", damageBonusPercent(tier))
                .func_240699_a_(TextFormatting.RED));
        // Ability keys are built from the item id's path, and the same path selects the numeric
        // arguments substituted into the description.
        if (definition.hasAbility()) {
            tooltip.add(new TranslationTextComponent(
                    "tooltip.iceeramen.legendary_weapon.ability_name."
                            + definition.getItemId().func_110623_a())
                    .func_240699_a_(TextFormatting.AQUA));
            tooltip.add(new TranslationTextComponent(
                    "tooltip.iceeramen.legendary_weapon.ability."
                            + definition.getItemId().func_110623_a(),
                    abilityTooltipArguments(definition.getItemId().func_110623_a()))
                    .func_240699_a_(TextFormatting.GRAY));
        }

        // The final tier ends the tooltip here, without material or kill lines.
        if (!tier.hasNextTier()) {
            tooltip.add(new TranslationTextComponent("tooltip.iceeramen.legendary_weapon.maximum_tier")
                    .func_240699_a_(TextFormatting.AQUA));
            return;
        }

        tooltip.add(new TranslationTextComponent("tooltip.iceeramen.legendary_weapon.next_tier",
                tier.getNextTier().getRomanNumeral()).func_240699_a_(TextFormatting.GRAY));
        // Committed stages show kill progress; uncommitted ones list this tier's materials and the
        // locked kill requirement instead.
        if (state.areMaterialsCommitted()) {
            tooltip.add(new TranslationTextComponent(
                    "tooltip.iceeramen.legendary_weapon.materials_complete")
                    .func_240699_a_(TextFormatting.GREEN));
            tooltip.add(new TranslationTextComponent(
                    "tooltip.iceeramen.legendary_weapon.kills", state.getStageKills(),
                    tier.getKillRequirement()).func_240699_a_(TextFormatting.RED));
            return;
        }

        tooltip.add(new TranslationTextComponent("tooltip.iceeramen.legendary_weapon.required_materials")
                .func_240699_a_(TextFormatting.GRAY));
        for (LegendaryWeaponRegistry.MaterialRequirement requirement
                : definition.getRequirements(tier)) {
            tooltip.add(new TranslationTextComponent(
                    "tooltip.iceeramen.legendary_weapon.material",
                    requirement.getCount(), new TranslationTextComponent(requirement.getTranslationKey()))
                    .func_240699_a_(TextFormatting.AQUA));
        }
        tooltip.add(new TranslationTextComponent(
                "tooltip.iceeramen.legendary_weapon.kills_locked", tier.getKillRequirement())
                .func_240699_a_(TextFormatting.DARK_GRAY));
        tooltip.add(new TranslationTextComponent("tooltip.iceeramen.legendary_weapon.crafting_hint")
                .func_240699_a_(TextFormatting.DARK_GRAY));
    }

    /**
     * Accepts temporary combat forms as well as registered legendary weapons; writeState uses the
     * same test, so any stack read here may also be written.
     */
    private static boolean isProgressionCarrier(ItemStack stack) {
        return isLegendaryWeapon(stack) || LegendaryWeaponRegistry.isTemporaryCombatForm(stack);
    }

    /**
     * Returns the format arguments for an ability description by weapon path, in the order the
     * translation uses them; unknown paths get none. Float fractions are widened first, e.g. 0.09F
     * becomes about 0.0900000036, which still rounds to 9.
     */
    static Object[] abilityTooltipArguments(String weaponPath) {
        switch (weaponPath) {
            case "samehada":
                return new Object[] {percent(0.02D)};
            case "kubikiribocho":
                return new Object[] {percent(0.09F)};
            case "shibuki":
                return new Object[] {percent(0.84F),
                        (int) Math.round(5.0D)};
            default:
                return new Object[0];
        }
    }

    /**
     * Rounds to the nearest whole percent: 0.02 gives 2, 0.84F gives 84.
     */
    static int percent(double fraction) {
        return (int) Math.round(fraction * 100.0D);
    }

    /**
     * A multiplier of 1.25 gives 25; a null tier is treated as tier one.
     */
    public static int damageBonusPercent(LegendaryWeaponTier tier) {
        LegendaryWeaponTier safeTier = tier == null ? LegendaryWeaponTier.TIER_ONE : tier;
        return (int) Math.round((safeTier.getDamageMultiplier() - 1.0D) * 100.0D);
    }

    /**
     * All four keys must be present and equal to the normalized values; a missing key counts as a
     * mismatch even where its default would read the same.
     */
    private static boolean storedStateMatches(CompoundNBT root, State normalized) {
        if (root == null || normalized == null || !root.func_150297_b(PROGRESSION_KEY, TAG_COMPOUND)) {
            return false;
        }
        CompoundNBT stored = root.func_74775_l(PROGRESSION_KEY);
        return stored.func_150297_b(VERSION_KEY, TAG_ANY_NUMERIC)
                && stored.func_74762_e(VERSION_KEY) == SCHEMA_VERSION
                && stored.func_150297_b(TIER_KEY, TAG_ANY_NUMERIC)
                && stored.func_74762_e(TIER_KEY) == normalized.getTier().getLevel()
                && stored.func_150297_b(STAGE_KILLS_KEY, TAG_ANY_NUMERIC)
                && stored.func_74762_e(STAGE_KILLS_KEY) == normalized.getStageKills()
                && stored.func_150297_b(MATERIALS_COMMITTED_KEY, TAG_ANY_NUMERIC)
                && stored.func_74767_n(MATERIALS_COMMITTED_KEY) == normalized.areMaterialsCommitted();
    }

    /**
     * Throws for stacks outside the carrier test. It builds a fresh compound and replaces the one
     * under the progression key, so extra keys inside it are dropped while other root tag entries
     * stay.
     */
    private static void writeState(ItemStack stack, State state) {
        if (!isProgressionCarrier(stack) || state == null) {
            throw new IllegalArgumentException("Legendary progression requires a registered sword and state.");
        }

        CompoundNBT stored = new CompoundNBT();
        stored.func_74768_a(VERSION_KEY, SCHEMA_VERSION);
        stored.func_74768_a(TIER_KEY, state.getTier().getLevel());
        stored.func_74768_a(STAGE_KILLS_KEY, state.getStageKills());
        stored.func_74757_a(MATERIALS_COMMITTED_KEY, state.areMaterialsCommitted());
        stack.func_196082_o().func_218657_a(PROGRESSION_KEY, stored);
    }

    public enum KillOutcome {
        IGNORED,
        PROGRESSED,
        TIER_ADVANCED
    }

    public static final class State {
        private final LegendaryWeaponTier tier;
        private final int stageKills;
        private final boolean materialsCommitted;

        /**
         * Clamps on construction: kills are kept only for a committed, non-final tier and are
         * limited to one below the requirement, e.g. 12 kills with a requirement of 10 becomes 9.
         * Final tiers never hold a commitment.
         */
        private State(LegendaryWeaponTier tier, int stageKills, boolean materialsCommitted) {
            if (tier == null) {
                throw new IllegalArgumentException("Legendary weapon state requires a tier.");
            }
            this.tier = tier;
            this.stageKills = tier.hasNextTier() && materialsCommitted
                    ? Math.max(0, Math.min(stageKills, tier.getKillRequirement() - 1)) : 0;
            this.materialsCommitted = tier.hasNextTier() && materialsCommitted;
        }

        private static State initial() {
            return new State(LegendaryWeaponTier.TIER_ONE, 0, false);
        }

        public LegendaryWeaponTier getTier() { return tier; }
        public int getStageKills() { return stageKills; }
        public boolean areMaterialsCommitted() { return materialsCommitted; }
    }
}
