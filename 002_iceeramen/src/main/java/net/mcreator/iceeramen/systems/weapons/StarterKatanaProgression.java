/*
 * Stores, checks and advances an upgrade progression for the item whose registry name is
 * iceeramen:itachi_katana, kept as a versioned compound under one key of the stack's NBT.
 * readState is the single reader: on any missing, mistyped, out-of-range or wrong-version field it
 * falls back to tier one with no kills and no commitment, and the State constructor clamps
 * whatever remains. A tier below the maximum must first have materials committed through
 * createMaterialCommitmentResult. recordQualifyingKill then counts kills up to the tier's
 * requirement, which advances the tier and clears the commitment. migrateStack rewrites stored
 * data into its normalized form, and appendTooltip renders the same state.
 */
package net.mcreator.iceeramen.systems.weapons;

import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.inventory.EnderChestInventory;
import net.minecraft.inventory.IInventory;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.TextFormatting;
import net.minecraft.util.text.TranslationTextComponent;

public final class StarterKatanaProgression {
    public static final ResourceLocation STARTER_KATANA_ID =
            new ResourceLocation("iceeramen", "itachi_katana");
    /**
     * Any stored entry whose version differs from this value is read as the initial state rather
     * than converted.
     */
    public static final int SCHEMA_VERSION = 1;
    private static final String PROGRESSION_KEY = "iceeramen:starter_katana_progression";

    private static final String VERSION_KEY = "schema_version";
    private static final String TIER_KEY = "tier";
    private static final String STAGE_KILLS_KEY = "stage_kills";
    private static final String MATERIALS_COMMITTED_KEY = "materials_committed";
    private static final String LEGACY_UNBREAKABLE_KEY = "Unbreakable";
    /**
     * Standard NBT type ids: 10 is a compound, and 99 matches every numeric tag type in the
     * presence checks below, so ints, bytes and other numbers all pass.
     */
    private static final int TAG_COMPOUND = 10;
    private static final int TAG_ANY_NUMERIC = 99;

    /**
     * Result of recordQualifyingKill; the death handler marks the inventory dirty for anything
     * except IGNORED.
     */
    public enum KillOutcome {
        IGNORED,
        PROGRESSED,
        TIER_ADVANCED
    }

    /**
     * Immutable snapshot. The constructor keeps stage kills at zero unless materials are
     * committed, keeps them below the tier's requirement, and never lets the top tier hold kills
     * or a commitment.
     */
    public static final class State {
        private final StarterKatanaTier tier;
        private final int stageKills;
        private final boolean materialsCommitted;

        private State(StarterKatanaTier tier, int stageKills, boolean materialsCommitted) {
            if (tier == null) {
                throw new IllegalArgumentException("Starter katana state requires a tier.");
            }
            this.tier = tier;
            // Example: TIER_TWO needs 40 kills, so a committed request with 55 kills keeps 39 and
            // one with -3 keeps 0; an uncommitted request keeps 0 whatever was passed.
            this.stageKills = tier.hasNextTier() && materialsCommitted
                    ? Math.max(0, Math.min(stageKills, tier.getKillRequirement() - 1))
                    : 0;
            this.materialsCommitted = tier.hasNextTier() && materialsCommitted;
        }

        private static State initial() {
            return new State(StarterKatanaTier.TIER_ONE, 0, false);
        }

        public StarterKatanaTier getTier() {
            return tier;
        }

        public int getStageKills() {
            return stageKills;
        }

        public boolean areMaterialsCommitted() {
            return materialsCommitted;
        }
    }

    private StarterKatanaProgression() {
    }

    /**
     * Matches on registry name only, so NBT plays no part here; a null stack, one for which
     * func_190926_b() is true, or an item with no registry name is rejected.
     */
    public static boolean isStarterKatana(@Nullable ItemStack stack) {
        if (stack == null || stack.func_190926_b() || stack.func_77973_b().getRegistryName() == null) {
            return false;
        }
        return STARTER_KATANA_ID.equals(stack.func_77973_b().getRegistryName());
    }

    public static State readState(ItemStack stack) {
        if (!isStarterKatana(stack)) {
            return State.initial();
        }

        // Each failed check below returns tier one with nothing committed instead of throwing, so
        // unreadable data resets progress.
        CompoundNBT root = stack.func_77978_p();
        if (root == null || !root.func_150297_b(PROGRESSION_KEY, TAG_COMPOUND)) {
            return State.initial();
        }

        CompoundNBT stored = root.func_74775_l(PROGRESSION_KEY);
        if (!stored.func_150297_b(VERSION_KEY, TAG_ANY_NUMERIC)
                || stored.func_74762_e(VERSION_KEY) != SCHEMA_VERSION) {
            return State.initial();
        }
        if (!stored.func_150297_b(TIER_KEY, TAG_ANY_NUMERIC)
                || !stored.func_150297_b(STAGE_KILLS_KEY, TAG_ANY_NUMERIC)
                || !stored.func_150297_b(MATERIALS_COMMITTED_KEY, TAG_ANY_NUMERIC)) {
            return State.initial();
        }

        int rawTier = stored.func_74762_e(TIER_KEY);
        // Out-of-range levels are rejected here rather than passed to fromLevel, which would clamp
        // them to a real tier.
        if (rawTier < StarterKatanaTier.MIN_LEVEL || rawTier > StarterKatanaTier.MAX_LEVEL) {
            return State.initial();
        }

        StarterKatanaTier tier = StarterKatanaTier.fromLevel(rawTier);
        // The top tier ignores stored kills and commitment entirely.
        if (!tier.hasNextTier()) {
            return new State(tier, 0, false);
        }

        boolean materialsCommitted = stored.func_74767_n(MATERIALS_COMMITTED_KEY);
        // Negative stored kills read as 0, and kills are discarded when nothing is committed.
        int stageKills = Math.max(0, stored.func_74762_e(STAGE_KILLS_KEY));
        if (!materialsCommitted) {
            stageKills = 0;
        } else if (stageKills >= tier.getKillRequirement()) {
            return new State(tier.getNextTier(), 0, false);
        }

        return new State(tier, stageKills, materialsCommitted);
    }

    /**
     * Returns a committed copy of the input stack. The input stack is never
     * mutated.
     */
    public static ItemStack createMaterialCommitmentResult(ItemStack input) {
        // The separate katana check is needed because readState returns an uncommitted tier-one
        // state for any other item, which would otherwise pass and make writeState throw.
        State state = readState(input);
        if (!isStarterKatana(input) || !state.getTier().hasNextTier() || state.areMaterialsCommitted()) {
            // ItemStack.field_190927_a is returned when the stack is not the katana, is already at
            // the top tier, or already holds a commitment.
            return ItemStack.field_190927_a;
        }
        ItemStack output = input.func_77946_l();
        // Kills start from 0 for the newly committed stage.
        writeState(output, new State(state.getTier(), 0, true));
        return output;
    }

    /**
     * Each valid kill advances a committed stage by one; completing the final
     * kill requirement advances the katana to the next tier.
     */
    public static KillOutcome recordQualifyingKill(ItemStack stack) {
        // Unlike createMaterialCommitmentResult, this changes the given stack in place through
        // writeState.
        if (!isStarterKatana(stack)) {
            return KillOutcome.IGNORED;
        }

        // Reading first normalizes the stored data, so a stale over-requirement count has already
        // become the next tier before counting.
        State state = readState(stack);
        StarterKatanaTier tier = state.getTier();
        if (!tier.hasNextTier() || !state.areMaterialsCommitted()) {
            return KillOutcome.IGNORED;
        }

        int nextKills = state.getStageKills() + 1;
        // Example: TIER_ONE committed with 19 kills reaches 20 here, so the katana becomes
        // TIER_TWO with 0 kills and no commitment, and materials must be committed again before
        // further kills count.
        if (nextKills >= tier.getKillRequirement()) {
            writeState(stack, new State(tier.getNextTier(), 0, false));
            return KillOutcome.TIER_ADVANCED;
        }

        writeState(stack, new State(tier, nextKills, true));
        return KillOutcome.PROGRESSED;
    }

    /**
     * Returns true only when the legacy key was removed or the progression entry was rewritten;
     * clearing an empty root on its own is not reported as a change.
     */
    public static boolean migrateStack(ItemStack stack) {
        if (!isStarterKatana(stack)) {
            return false;
        }

        CompoundNBT root = stack.func_77978_p();
        boolean changed = false;

        // The legacy Unbreakable flag is dropped from the katana's root compound whenever it is
        // present.
        if (root != null && root.func_74764_b(LEGACY_UNBREAKABLE_KEY)) {
            root.func_82580_o(LEGACY_UNBREAKABLE_KEY);
            changed = true;
        }

        // Presence is checked for any tag type, so a non-compound entry under the key also reaches
        // the comparison, fails it and is replaced by the normalized state.
        if (root != null && root.func_74764_b(PROGRESSION_KEY)) {
            State normalized = readState(stack);
            if (!storedStateMatches(root, normalized)) {
                writeState(stack, normalized);
                // root is read again after writing so the emptiness check below sees the stack's
                // current compound.
                root = stack.func_77978_p();
                changed = true;
            }
        }

        // If removing the legacy key left nothing behind, the empty compound is removed by passing
        // null.
        if (root != null && root.isEmpty()) {
            stack.func_77982_d(null);
        }
        return changed;
    }

    /**
     * Every field must be present, numeric and equal to the normalized value; a missing field
     * counts as a mismatch, so migrateStack writes a complete record.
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
     * Normalizes every katana in the three stack lists of the player's inventory and in each ender
     * chest slot. Both inventories are marked dirty afterwards even if nothing changed, and a null
     * player throws.
     */
    public static void migratePlayerOwnedKatanas(ServerPlayerEntity player) {
        if (player == null) {
            throw new IllegalArgumentException("Starter katana migration requires a server player.");
        }
        for (ItemStack stack : player.field_71071_by.field_70462_a) {
            migrateStack(stack);
        }
        for (ItemStack stack : player.field_71071_by.field_70460_b) {
            migrateStack(stack);
        }
        for (ItemStack stack : player.field_71071_by.field_184439_c) {
            migrateStack(stack);
        }
        EnderChestInventory inventory = player.func_71005_bN();
        for (int slot = 0; slot < ((IInventory) inventory).func_70302_i_(); slot++) {
            migrateStack(((IInventory) inventory).func_70301_a(slot));
        }
        player.field_71071_by.func_70296_d();
        ((IInventory) inventory).func_70296_d();
    }

    /**
     * Adds lines in a fixed order: the current tier out of V, the damage and speed bonuses, and a
     * repair hint. Then comes either a maximum-tier line, or the next tier followed by kill
     * progress when committed or the material list when not.
     */
    public static void appendTooltip(ItemStack stack, List<ITextComponent> tooltip) {
        if (!isStarterKatana(stack) || tooltip == null) {
            return;
        }
        State state = readState(stack);
        StarterKatanaTier tier = state.getTier();

        tooltip.add(new TranslationTextComponent(
                "tooltip.iceeramen.starter_katana.tier",
                tier.getRomanNumeral(),
                StarterKatanaTier.TIER_FIVE.getRomanNumeral()).func_240699_a_(TextFormatting.GOLD));
        tooltip.add(new TranslationTextComponent(
                "tooltip.iceeramen.starter_katana.damage_bonus",
                formatAttackDamageBonus(tier)).func_240699_a_(TextFormatting.RED));
        tooltip.add(new TranslationTextComponent(
                "tooltip.iceeramen.starter_katana.speed_bonus",
                formatAttackSpeedBonus(tier)).func_240699_a_(TextFormatting.AQUA));
        // A quarter of func_77958_k() by integer division, but at least 1; e.g. 250 gives 62 and 3
        // gives 1.
        int repairPerInteraction = Math.max(1, stack.func_77958_k() / 4);
        tooltip.add(new TranslationTextComponent(
                "tooltip.iceeramen.starter_katana.repair_hint",
                repairPerInteraction).func_240699_a_(TextFormatting.DARK_GRAY));

        if (!tier.hasNextTier()) {
            tooltip.add(new TranslationTextComponent(
                    "tooltip.iceeramen.starter_katana.maximum_tier").func_240699_a_(TextFormatting.AQUA));
            return;
        }

        tooltip.add(new TranslationTextComponent(
                "tooltip.iceeramen.starter_katana.next_tier",
                tier.getNextTier().getRomanNumeral()).func_240699_a_(TextFormatting.GRAY));
        // Kill progress is shown only while committed, since uncommitted states always read with 0
        // kills.
        if (state.areMaterialsCommitted()) {
            tooltip.add(new TranslationTextComponent(
                    "tooltip.iceeramen.starter_katana.materials_complete")
                    .func_240699_a_(TextFormatting.GREEN));
            tooltip.add(new TranslationTextComponent(
                    "tooltip.iceeramen.starter_katana.kills",
                    state.getStageKills(),
                    tier.getKillRequirement()).func_240699_a_(TextFormatting.RED));
            return;
        }

        tooltip.add(new TranslationTextComponent(
                "tooltip.iceeramen.starter_katana.required_materials")
                .func_240699_a_(TextFormatting.GRAY));
        // Each requirement's count is paired with a nested translation of its item key.
        for (StarterKatanaTier.MaterialRequirement requirement : tier.getMaterialRequirements()) {
            tooltip.add(new TranslationTextComponent(
                    "tooltip.iceeramen.starter_katana.material",
                    requirement.getCount(),
                    new TranslationTextComponent(requirement.getTranslationKey()))
                    .func_240699_a_(TextFormatting.AQUA));
        }
        tooltip.add(new TranslationTextComponent(
                "tooltip.iceeramen.starter_katana.kills_locked")
                .func_240699_a_(TextFormatting.DARK_GRAY));
        tooltip.add(new TranslationTextComponent(
                "tooltip.iceeramen.starter_katana.crafting_hint")
                .func_240699_a_(TextFormatting.DARK_GRAY));
    }

    /**
     * Damage uses two decimals, the tooltip speed three and the panel speed two; e.g. TIER_THREE
     * gives 1.50, 0.150 and 0.15.
     */
    public static String formatAttackDamageBonus(StarterKatanaTier tier) {
        return formatBonus(safeTier(tier).getAttackDamageBonus(), 2);
    }

    public static String formatAttackSpeedBonus(StarterKatanaTier tier) {
        return formatBonus(safeTier(tier).getAttackSpeedBonus(), 3);
    }

    public static String formatPanelAttackSpeedBonus(StarterKatanaTier tier) {
        return formatBonus(safeTier(tier).getAttackSpeedBonus(), 2);
    }

    /**
     * A null tier formats as TIER_ONE, so all its bonuses print as zero.
     */
    private static StarterKatanaTier safeTier(StarterKatanaTier tier) {
        return tier == null ? StarterKatanaTier.TIER_ONE : tier;
    }

    private static String formatBonus(double value, int decimalPlaces) {
        // Locale.ROOT keeps a dot as the decimal separator whatever the default locale is.
        return String.format(Locale.ROOT, "%." + decimalPlaces + "f", value);
    }

    /**
     * Builds a fresh compound each time, so the stored entry is fully replaced and always carries
     * the current SCHEMA_VERSION; it throws for any other item or for a null state.
     */
    private static void writeState(ItemStack stack, State state) {
        if (!isStarterKatana(stack)) {
            throw new IllegalArgumentException("Starter katana state can only be written to the starter katana.");
        }
        if (state == null) {
            throw new IllegalArgumentException("Starter katana state cannot be null.");
        }
        CompoundNBT stored = new CompoundNBT();
        stored.func_74768_a(VERSION_KEY, SCHEMA_VERSION);
        stored.func_74768_a(TIER_KEY, state.getTier().getLevel());
        stored.func_74768_a(STAGE_KILLS_KEY, state.getStageKills());
        stored.func_74757_a(MATERIALS_COMMITTED_KEY, state.areMaterialsCommitted());
        // The entry goes under PROGRESSION_KEY of the compound from func_196082_o(), replacing any
        // earlier value there.
        stack.func_196082_o().func_218657_a(PROGRESSION_KEY, stored);
    }
}
