/*
 * Keeps per-stack progression for legendary weapons in a versioned compound inside the item's tag:
 * a tier, a kill counter for the current stage, and a flag saying the upgrade materials have been
 * committed. Every read goes through readStoredState, which turns missing, foreign-version or
 * out-of-range data into a tier-one start and folds an already-complete counter into the next
 * tier; State's constructor then clamps the values again. Writes happen only through writeState,
 * called by material commitment, kill recording and migration, and each write replaces the whole
 * compound. A stage moves from uncommitted, to committed with counting kills, to the next tier
 * uncommitted again.
 */
package net.mcreator.iceeramen.systems.weapons;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.inventory.EnderChestInventory;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.TextFormatting;
import net.minecraft.util.text.TranslationTextComponent;

/** Normalises versioned NBT, commits recipe materials, and applies tier changes. */
public final class LegendaryWeaponProgression
{
    /**
     * Stored data whose version differs from this value is not converted; it reads as a fresh
     * tier-one state.
     */
    public static final int SCHEMA_VERSION = 1;

    private static final String PROGRESSION_KEY = "iceeramen:legendary_weapon_progression";
    private static final String VERSION_KEY = "schema_version";
    private static final String TIER_KEY = "tier";
    private static final String STAGE_KILLS_KEY = "stage_kills";
    private static final String MATERIALS_COMMITTED_KEY = "materials_committed";
    /**
     * NBT type ids for the typed containment check; 99 matches any numeric tag type, so both the
     * ints and the byte written for the boolean pass.
     */
    private static final int TAG_COMPOUND = 10;
    private static final int TAG_ANY_NUMERIC = 99;

    /**
     * Result of recordQualifyingKill: IGNORED leaves the stack untouched, PROGRESSED stores a
     * higher counter, TIER_ADVANCED stores the next tier with the counter reset and the commitment
     * cleared.
     */
    public enum KillOutcome
    {
        IGNORED,
        PROGRESSED,
        TIER_ADVANCED
    }

    private LegendaryWeaponProgression()
    {
    }

    public static boolean isLegendaryWeapon(@Nullable ItemStack stack)
    {
        return LegendaryWeaponRegistry.find(stack) != null;
    }

    /**
     * Non-legendary stacks, virtual companion stacks included, read as the initial state whatever
     * their tag holds.
     */
    public static State readState(ItemStack stack)
    {
        if (!isLegendaryWeapon(stack))
        {
            return State.initial();
        }
        return readStoredState(stack);
    }

    /**
     * Skips the registry check, so it also serves companion stacks that readState treats as
     * non-legendary.
     */
    private static State readStoredState(ItemStack stack)
    {
        CompoundNBT root = stack.func_77978_p();
        if (root == null || !root.func_150297_b(PROGRESSION_KEY, TAG_COMPOUND))
        {
            return State.initial();
        }
        CompoundNBT stored = root.func_74775_l(PROGRESSION_KEY);
        if (!stored.func_150297_b(VERSION_KEY, TAG_ANY_NUMERIC)
                || stored.func_74762_e(VERSION_KEY) != SCHEMA_VERSION)
        {
            return State.initial();
        }
        // A missing tier defaults to 1, while a tier outside 1..5 discards the whole record,
        // counter and commitment included.
        int rawTier = stored.func_150297_b(TIER_KEY, TAG_ANY_NUMERIC)
                ? stored.func_74762_e(TIER_KEY)
                : 1;
        if (rawTier < 1 || rawTier > 5)
        {
            return State.initial();
        }

        LegendaryWeaponTier tier = LegendaryWeaponTier.fromLevel(rawTier);
        // At the last tier there is nothing to progress toward, so any stored counter or
        // commitment is dropped.
        if (!tier.hasNextTier())
        {
            return new State(tier, 0, false);
        }
        boolean committed = stored.func_74767_n(MATERIALS_COMMITTED_KEY);
        int kills = stored.func_150297_b(STAGE_KILLS_KEY, TAG_ANY_NUMERIC)
                ? Math.max(0, stored.func_74762_e(STAGE_KILLS_KEY))
                : 0;
        // Kills only count after materials are committed; an uncommitted record that holds kills
        // reads as zero.
        if (!committed)
        {
            kills = 0;
        }
        else if (kills >= tier.getKillRequirement())
        {
            // A completed counter that was never promoted is promoted on read: with a requirement
            // of 10 and 12 stored kills, this returns the next tier with zero kills, uncommitted.
            return new State(tier.getNextTier(), 0, false);
        }
        // The constructor clamps kills below the requirement, so a returned State never shows a
        // finished stage.
        return new State(tier, kills, committed);
    }

    /** Commit opens a fresh counter for the current tier and never changes the tier. */
    public static ItemStack createMaterialCommitmentResult(ItemStack input)
    {
        State state = readState(input);
        // Yields the empty stack when the input is not a legendary weapon, is at the last tier, or
        // already has materials committed, so one stage cannot be committed twice.
        if (!isLegendaryWeapon(input) || !state.getTier().hasNextTier() || state.areMaterialsCommitted())
        {
            return ItemStack.field_190927_a;
        }
        // Works on a copy limited to one item so the input is not changed; the new state keeps the
        // tier and starts the counter at zero.
        ItemStack output = input.func_77946_l();
        output.func_190920_e(1);
        writeState(output, new State(state.getTier(), 0, true));
        return output;
    }

    /** Records a qualifying death and advances at most one tier. */
    public static KillOutcome recordQualifyingKill(ItemStack stack)
    {
        if (!isLegendaryWeapon(stack))
        {
            return KillOutcome.IGNORED;
        }
        State state = readState(stack);
        LegendaryWeaponTier tier = state.getTier();
        // Kills before commitment and kills at the last tier are not counted, and nothing is
        // written.
        if (!tier.hasNextTier() || !state.areMaterialsCommitted())
        {
            return KillOutcome.IGNORED;
        }
        int nextKills = state.getStageKills() + 1;
        // Reaching the requirement advances at once: with a requirement of 10 and 9 stored kills,
        // this kill makes 10, so the next tier is written with zero kills and no commitment, and
        // new materials must be committed before kills count again.
        if (nextKills >= tier.getKillRequirement())
        {
            writeState(stack, new State(tier.getNextTier(), 0, false));
            return KillOutcome.TIER_ADVANCED;
        }
        writeState(stack, new State(tier, nextKills, true));
        return KillOutcome.PROGRESSED;
    }

    public static double getDamageMultiplier(ItemStack stack)
    {
        // Companion stacks get 1.0 here because isLegendaryWeapon rejects them;
        // getCombatDamageMultiplier covers that case.
        return isLegendaryWeapon(stack) ? readState(stack).getTier().getDamageMultiplier() : 1.0D;
    }

    /** Uses the stored tier for any registered weapon stack, including virtual companions. */
    public static double getCombatDamageMultiplier(ItemStack stack)
    {
        // Reads the stored state directly instead of through readState, so a companion stack uses
        // the tier recorded in its own tag.
        return LegendaryWeaponRegistry.findCombatIdentity(stack) == null
                ? 1.0D
                : readStoredState(stack).getTier().getDamageMultiplier();
    }

    public static boolean migrateStack(ItemStack stack)
    {
        if (!isLegendaryWeapon(stack))
        {
            return false;
        }
        // The normalised state is exactly what readState would report, so migration persists the
        // same resets and promotions that reads already apply.
        State normalized = readState(stack);
        CompoundNBT root = stack.func_77978_p();
        // Writes only when something differs, so the return value tells whether the stack changed;
        // a legendary stack with no progression data does not match and gets the initial state
        // written.
        if (storedStateMatches(root, normalized))
        {
            return false;
        }
        writeState(stack, normalized);
        return true;
    }

    public static void migratePlayerOwnedWeapons(ServerPlayerEntity player)
    {
        if (player == null)
        {
            throw new IllegalArgumentException("Legendary weapon migration requires a server player.");
        }
        // Walks each of the player inventory's three stack lists, then every ender chest slot;
        // empty or non-legendary stacks are skipped inside migrateStack.
        for (ItemStack stack : player.field_71071_by.field_70462_a)
        {
            migrateStack(stack);
        }
        for (ItemStack stack : player.field_71071_by.field_70460_b)
        {
            migrateStack(stack);
        }
        for (ItemStack stack : player.field_71071_by.field_184439_c)
        {
            migrateStack(stack);
        }
        EnderChestInventory inventory = player.func_71005_bN();
        for (int slot = 0; slot < inventory.func_70302_i_(); slot++)
        {
            migrateStack(inventory.func_70301_a(slot));
        }
        // Both inventories are notified once after all rewrites rather than per changed stack.
        player.field_71071_by.func_70296_d();
        inventory.func_70296_d();
    }

    public static void appendTooltip(ItemStack stack, List<ITextComponent> tooltip)
    {
        LegendaryWeaponRegistry.Definition definition = LegendaryWeaponRegistry.find(stack);
        // A null tooltip list or a non-legendary stack, companions included, adds nothing.
        if (definition == null || tooltip == null)
        {
            return;
        }
        State state = readState(stack);
        LegendaryWeaponTier tier = state.getTier();

        tooltip.add(new TranslationTextComponent("tooltip.iceeramen.legendary_weapon.classification")
                .func_240699_a_(TextFormatting.LIGHT_PURPLE));
        // Shows the current tier against the highest tier, both as Roman numerals.
        tooltip.add(new TranslationTextComponent(
                "tooltip.iceeramen.legendary_weapon.tier",
                tier.getRomanNumeral(),
                LegendaryWeaponTier.TIER_FIVE.getRomanNumeral()).func_240699_a_(TextFormatting.GOLD));
        tooltip.add(new TranslationTextComponent(
                "tooltip.iceeramen.legendary_weapon.damage_bonus",
                damageBonusPercent(tier)).func_240699_a_(TextFormatting.RED));

        // At the last tier the tooltip ends after the maximum-tier line.
        if (!tier.hasNextTier())
        {
            tooltip.add(new TranslationTextComponent("tooltip.iceeramen.legendary_weapon.maximum_tier")
                    .func_240699_a_(TextFormatting.AQUA));
            return;
        }
        tooltip.add(new TranslationTextComponent(
                "tooltip.iceeramen.legendary_weapon.next_tier",
                tier.getNextTier().getRomanNumeral()).func_240699_a_(TextFormatting.GRAY));
        // Committed stacks show kill progress, current stage kills over the requirement, instead
        // of the material list.
        if (state.areMaterialsCommitted())
        {
            tooltip.add(new TranslationTextComponent(
                    "tooltip.iceeramen.legendary_weapon.materials_complete")
                    .func_240699_a_(TextFormatting.GREEN));
            tooltip.add(new TranslationTextComponent(
                    "tooltip.iceeramen.legendary_weapon.kills",
                    state.getStageKills(),
                    tier.getKillRequirement()).func_240699_a_(TextFormatting.RED));
            return;
        }

        tooltip.add(new TranslationTextComponent(
                "tooltip.iceeramen.legendary_weapon.required_materials")
                .func_240699_a_(TextFormatting.GRAY));
        // Lists the materials for the current tier, which are what must be committed to reach the
        // next one.
        for (LegendaryWeaponRegistry.MaterialRequirement requirement : definition.getRequirements(tier))
        {
            tooltip.add(new TranslationTextComponent(
                    "tooltip.iceeramen.legendary_weapon.material",
                    requirement.getCount(),
                    new TranslationTextComponent(requirement.getTranslationKey()))
                    .func_240699_a_(TextFormatting.AQUA));
        }
        tooltip.add(new TranslationTextComponent(
                "tooltip.iceeramen.legendary_weapon.kills_locked",
                tier.getKillRequirement()).func_240699_a_(TextFormatting.DARK_GRAY));
        tooltip.add(new TranslationTextComponent(
                "tooltip.iceeramen.legendary_weapon.crafting_hint")
                .func_240699_a_(TextFormatting.DARK_GRAY));
    }

    public static int damageBonusPercent(LegendaryWeaponTier tier)
    {
        // A null tier is treated as tier one. Rounding matters: a multiplier of 1.15 gives
        // 14.999... after subtracting and scaling, which a plain cast would show as 14 instead of
        // 15.
        LegendaryWeaponTier safeTier = tier == null ? LegendaryWeaponTier.TIER_ONE : tier;
        return (int) Math.round((safeTier.getDamageMultiplier() - 1.0D) * 100.0D);
    }

    private static boolean storedStateMatches(CompoundNBT root, State normalized)
    {
        // Returns false when the progression compound is absent, so the caller writes one.
        if (root == null || normalized == null || !root.func_150297_b(PROGRESSION_KEY, TAG_COMPOUND))
        {
            return false;
        }
        CompoundNBT stored = root.func_74775_l(PROGRESSION_KEY);
        // Every key must be present with a numeric type and equal the normalised value; a missing
        // counter or flag counts as a mismatch even when its default would agree.
        return stored.func_150297_b(VERSION_KEY, TAG_ANY_NUMERIC)
                && stored.func_74762_e(VERSION_KEY) == SCHEMA_VERSION
                && stored.func_150297_b(TIER_KEY, TAG_ANY_NUMERIC)
                && stored.func_74762_e(TIER_KEY) == normalized.getTier().getLevel()
                && stored.func_150297_b(STAGE_KILLS_KEY, TAG_ANY_NUMERIC)
                && stored.func_74762_e(STAGE_KILLS_KEY) == normalized.getStageKills()
                && stored.func_150297_b(MATERIALS_COMMITTED_KEY, TAG_ANY_NUMERIC)
                && stored.func_74767_n(MATERIALS_COMMITTED_KEY) == normalized.areMaterialsCommitted();
    }

    private static void writeState(ItemStack stack, State state)
    {
        // Companion stacks are rejected too, since isLegendaryWeapon excludes them; every caller
        // in this class checks isLegendaryWeapon first.
        if (!isLegendaryWeapon(stack) || state == null)
        {
            throw new IllegalArgumentException("Legendary progression requires a registered sword and state.");
        }
        // A fresh compound means no stale keys survive, and it replaces the previous one under the
        // progression key.
        CompoundNBT stored = new CompoundNBT();
        stored.func_74768_a(VERSION_KEY, SCHEMA_VERSION);
        stored.func_74768_a(TIER_KEY, state.getTier().getLevel());
        stored.func_74768_a(STAGE_KILLS_KEY, state.getStageKills());
        stored.func_74757_a(MATERIALS_COMMITTED_KEY, state.areMaterialsCommitted());
        stack.func_196082_o().func_218657_a(PROGRESSION_KEY, stored);
    }

    /**
     * Immutable snapshot of one stack's progression. The constructor allows a commitment only on a
     * tier with a next tier, forces kills to zero unless committed, and keeps kills between 0 and
     * one below the requirement: with a requirement of 10, a request for 15 kills becomes 9 and -3
     * becomes 0.
     */
    public static final class State
    {
        private final LegendaryWeaponTier tier;
        private final int stageKills;
        private final boolean materialsCommitted;

        private State(LegendaryWeaponTier tier, int stageKills, boolean materialsCommitted)
        {
            if (tier == null)
            {
                throw new IllegalArgumentException("Legendary weapon state requires a tier.");
            }
            this.tier = tier;
            this.stageKills = tier.hasNextTier() && materialsCommitted
                    ? Math.max(0, Math.min(stageKills, tier.getKillRequirement() - 1))
                    : 0;
            this.materialsCommitted = tier.hasNextTier() && materialsCommitted;
        }

        private static State initial()
        {
            return new State(LegendaryWeaponTier.TIER_ONE, 0, false);
        }

        public LegendaryWeaponTier getTier()
        {
            return this.tier;
        }

        public int getStageKills()
        {
            return this.stageKills;
        }

        public boolean areMaterialsCommitted()
        {
            return this.materialsCommitted;
        }
    }
}
