/*
 * Keeps per-stack upgrade progress for the starter katana in a versioned compound inside the
 * item's tag, and decides how crafting and kills move that progress forward. readState turns
 * whatever is stored into a normalized State. Every write goes through writeState. A katana
 * advances in two steps: first materials are committed on a copy made by
 * createMaterialCommitmentResult, then kills are counted in place by recordQualifyingKill. When
 * the kills are complete, the tier rises and the commitment clears. The migrate methods rewrite
 * stored data into the normalized form, and appendTooltip shows the same State to the player.
 */
package net.mcreator.iceeramen.systems.weapons;

import java.util.List;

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

/**
 * Starter-katana progression rules.
 */
public final class StarterKatanaProgression {
	/**
	 * Result of recordQualifyingKill. IGNORED means the stack is not a katana, is at maximum tier
	 * or has no committed materials. TIER_ADVANCED means the kill reached the tier's requirement.
	 * PROGRESSED covers every other counted kill.
	 */
	public enum KillOutcome {
		IGNORED,
		PROGRESSED,
		TIER_ADVANCED
	}

	public static final ResourceLocation STARTER_KATANA_ID = new ResourceLocation("iceeramen", "itachi_katana");
	public static final int SCHEMA_VERSION = 1;

	private static final String PROGRESSION_KEY = "iceeramen:starter_katana_progression";
	private static final String VERSION_KEY = "schema_version";
	private static final String TIER_KEY = "tier";
	private static final String STAGE_KILLS_KEY = "stage_kills";
	private static final String MATERIALS_COMMITTED_KEY = "materials_committed";
	private static final String LEGACY_UNBREAKABLE_KEY = "Unbreakable";
	private static final int TAG_COMPOUND = 10;
	/**
	 * Type ids for the typed contains check: 10 is a compound, and 99 accepts any numeric tag, so
	 * a value stored as byte, short or int reads the same.
	 */
	private static final int TAG_ANY_NUMERIC = 99;

	private StarterKatanaProgression() {
	}

	public static boolean isStarterKatana(@Nullable ItemStack stack) {
		return stack != null && !stack.func_190926_b() && stack.func_77973_b().getRegistryName() != null
				&& STARTER_KATANA_ID.equals(stack.func_77973_b().getRegistryName());
	}

	/**
	 * Never fails and never returns null. A non-katana, a missing or mistyped compound, or a
	 * missing or unknown schema version all give tier one with no kills and no commitment.
	 */
	public static State readState(ItemStack stack) {
		if (!isStarterKatana(stack)) {
			return State.initial();
		}

		CompoundNBT root = stack.func_77978_p();
		if (root == null || !root.func_150297_b(PROGRESSION_KEY, TAG_COMPOUND)) {
			return State.initial();
		}

		CompoundNBT stored = root.func_74775_l(PROGRESSION_KEY);
		if (!stored.func_150297_b(VERSION_KEY, TAG_ANY_NUMERIC) || stored.func_74762_e(VERSION_KEY) != SCHEMA_VERSION) {
			return State.initial();
		}

		int rawTier = stored.func_150297_b(TIER_KEY, TAG_ANY_NUMERIC) ? stored.func_74762_e(TIER_KEY) : 1;
		StarterKatanaTier tier = StarterKatanaTier.fromLevel(rawTier);
		if (!tier.hasNextTier()) {
			return new State(tier, 0, false);
		}

		boolean materialsCommitted = stored.func_74767_n(MATERIALS_COMMITTED_KEY);
		// Negative stored kills become 0. Kills are dropped entirely while materials are
		// uncommitted, because they only count after commitment.
		int stageKills = stored.func_150297_b(STAGE_KILLS_KEY, TAG_ANY_NUMERIC) ? Math.max(0, stored.func_74762_e(STAGE_KILLS_KEY)) : 0;
		if (!materialsCommitted) {
			stageKills = 0;
		} else if (stageKills >= tier.getKillRequirement()) {
			return new State(tier.getNextTier(), 0, false);
		}
		return new State(tier, stageKills, materialsCommitted);
	}

	/**
	 * Returns a copy of the input with materials committed at its current tier and the kill count
	 * reset; the input is not modified. An empty stack means nothing may be produced: the input is
	 * not a katana, is at maximum tier or is already committed.
	 */
	public static ItemStack createMaterialCommitmentResult(ItemStack input) {
		State state = readState(input);
		if (!isStarterKatana(input) || !state.getTier().hasNextTier() || state.areMaterialsCommitted()) {
			return ItemStack.field_190927_a;
		}

		ItemStack output = input.func_77946_l();
		writeState(output, new State(state.getTier(), 0, true));
		return output;
	}

	/**
	 * Mutates the stack in place. Example with a requirement of 5: 3 stored kills become 4 and the
	 * result is PROGRESSED. With 4 stored kills the new count reaches 5, so the stack moves up a
	 * tier with 0 kills and no commitment.
	 */
	public static KillOutcome recordQualifyingKill(ItemStack stack) {
		if (!isStarterKatana(stack)) {
			return KillOutcome.IGNORED;
		}

		State state = readState(stack);
		StarterKatanaTier tier = state.getTier();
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
	 * Returns true when the legacy Unbreakable key was removed or the progression compound was
	 * rewritten. A stack without a progression compound never gains a default one.
	 */
	public static boolean migrateStack(ItemStack stack) {
		if (!isStarterKatana(stack)) {
			return false;
		}

		CompoundNBT root = stack.func_77978_p();
		boolean changed = false;
		if (root != null && root.func_74764_b(LEGACY_UNBREAKABLE_KEY)) {
			root.func_82580_o(LEGACY_UNBREAKABLE_KEY);
			changed = true;
		}

		if (root != null && root.func_74764_b(PROGRESSION_KEY)) {
			State normalized = readState(stack);
			if (!storedStateMatches(root, normalized)) {
				writeState(stack, normalized);
				changed = true;
				root = stack.func_77978_p();
			}
		}

		// Removing the legacy key can leave an empty tag, which is then cleared from the stack
		// altogether.
		if (root != null && root.isEmpty()) {
			stack.func_77982_d(null);
		}
		return changed;
	}

	/**
	 * A stored compound matches only when all four keys are present as numbers and equal the
	 * normalized values. A compound missing any key is therefore rewritten in full.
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
	 * Runs migrateStack over the three stack lists of the player's inventory and over every ender
	 * chest slot. It then calls func_70296_d on both inventories, whether or not any stack
	 * changed. A null player throws.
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
	 * Does nothing for a non-katana or a null list. Otherwise it adds the current tier out of V,
	 * then one of three things: a maximum-tier line, kill progress when materials are committed,
	 * or the material list with locked hints.
	 */
	public static void appendTooltip(ItemStack stack, List<ITextComponent> tooltip) {
		if (!isStarterKatana(stack) || tooltip == null) {
			return;
		}

		State state = readState(stack);
		StarterKatanaTier tier = state.getTier();
		tooltip.add(new TranslationTextComponent("tooltip.iceeramen.starter_katana.tier", tier.getRomanNumeral(), StarterKatanaTier.TIER_FIVE.getRomanNumeral())
				.func_240699_a_(TextFormatting.GOLD));

		if (!tier.hasNextTier()) {
			tooltip.add(new TranslationTextComponent("tooltip.iceeramen.starter_katana.maximum_tier").func_240699_a_(TextFormatting.AQUA));
			return;
		}

		tooltip.add(new TranslationTextComponent("tooltip.iceeramen.starter_katana.next_tier", tier.getNextTier().getRomanNumeral())
				.func_240699_a_(TextFormatting.GRAY));
		if (state.areMaterialsCommitted()) {
			tooltip.add(new TranslationTextComponent("tooltip.iceeramen.starter_katana.materials_complete").func_240699_a_(TextFormatting.GREEN));
			tooltip.add(new TranslationTextComponent("tooltip.iceeramen.starter_katana.kills", state.getStageKills(), tier.getKillRequirement())
					.func_240699_a_(TextFormatting.RED));
		} else {
			tooltip.add(new TranslationTextComponent("tooltip.iceeramen.starter_katana.required_materials").func_240699_a_(TextFormatting.GRAY));
			for (StarterKatanaTier.MaterialRequirement requirement : tier.getMaterialRequirements()) {
				tooltip.add(new TranslationTextComponent("tooltip.iceeramen.starter_katana.material", requirement.getCount(),
						new TranslationTextComponent(requirement.getTranslationKey())).func_240699_a_(TextFormatting.AQUA));
			}
			tooltip.add(new TranslationTextComponent("tooltip.iceeramen.starter_katana.kills_locked").func_240699_a_(TextFormatting.DARK_GRAY));
			tooltip.add(new TranslationTextComponent("tooltip.iceeramen.starter_katana.crafting_hint").func_240699_a_(TextFormatting.DARK_GRAY));
		}
	}

	/**
	 * Replaces the whole progression compound with all four keys, so stale keys inside it never
	 * survive a write. Non-katana stacks and null states throw.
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
		stack.func_196082_o().func_218657_a(PROGRESSION_KEY, stored);
	}

	public static final class State {
		private final StarterKatanaTier tier;
		private final int stageKills;
		private final boolean materialsCommitted;

		private State(StarterKatanaTier tier, int stageKills, boolean materialsCommitted) {
			if (tier == null) {
				throw new IllegalArgumentException("Starter katana state requires a tier.");
			}
			this.tier = tier;
			// Kills are clamped to 0..requirement-1 and kept only for a committed, upgradeable
			// tier. For example, with a requirement of 10, committed kills of 15 become 9 and
			// uncommitted kills become 0. Callers advance the tier before constructing, so the
			// clamp never hides a finished stage.
			this.stageKills = tier.hasNextTier() && materialsCommitted ? Math.max(0, Math.min(stageKills, tier.getKillRequirement() - 1)) : 0;
			this.materialsCommitted = tier.hasNextTier() && materialsCommitted;
		}

		private static State initial() {
			return new State(StarterKatanaTier.TIER_ONE, 0, false);
		}

		public StarterKatanaTier getTier() {
			return this.tier;
		}

		public int getStageKills() {
			return this.stageKills;
		}

		public boolean areMaterialsCommitted() {
			return this.materialsCommitted;
		}
	}
}
