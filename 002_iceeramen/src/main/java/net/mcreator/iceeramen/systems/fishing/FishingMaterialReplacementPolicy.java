/*
 * Replaces certain vanilla equipment in fishing loot with a weighted material drop. shouldReplace
 * first excludes Items.field_151112_aM, TieredFishingRodItem and the vanilla fishing rod id. It
 * then accepts only "minecraft" ids whose item class is or extends armor, sword, bow, crossbow,
 * trident, shield or axe. replaceEntries walks a list, drops nulls and skipped entries, and swaps
 * each matching entry for its own roll. A roll uses a weight index in [0, 100) to pick an active
 * slot, then a count index to pick an amount within that slot's range. A static validation step
 * enforces slot rules at class load.
 */
package net.mcreator.iceeramen.systems.fishing;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.item.ArmorItem;
import net.minecraft.item.AxeItem;
import net.minecraft.item.BowItem;
import net.minecraft.item.CrossbowItem;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.item.Items;
import net.minecraft.item.ShieldItem;
import net.minecraft.item.SwordItem;
import net.minecraft.item.TridentItem;
import net.minecraft.util.ResourceLocation;

public final class FishingMaterialReplacementPolicy {
	/**
	 * Both the draw range and the required sum of active weights; with the current slots, indices
	 * 0-59 select coal, 60-89 iron_ingot and 90-99 gold_ingot.
	 */
	public static final int TOTAL_WEIGHT = 100;
	private static final ResourceLocation VANILLA_FISHING_ROD_ID = new ResourceLocation("minecraft", "fishing_rod");
	/**
	 * Weight 60 with counts 2..5 gives four count variants; the supplier defers item lookup until
	 * a roll is turned into an item.
	 */
	private static final ReplacementSlot COAL = ReplacementSlot.active("coal", 60, 2, 5, () -> Items.field_151044_h);
	private static final ReplacementSlot IRON_INGOT = ReplacementSlot.active("iron_ingot", 30, 1, 3,
			() -> Items.field_151042_j);
	private static final ReplacementSlot GOLD_INGOT = ReplacementSlot.active("gold_ingot", 10, 1, 2,
			() -> Items.field_151043_k);
	/**
	 * Disabled slot: zero weight, zero counts and no provider, which validateConfiguration
	 * requires of disabled slots; it appears in allSlots but never in draws.
	 */
	private static final ReplacementSlot EXPANSION = createExpansionSlot();
	private static final List<ReplacementSlot> ALL_SLOTS = Collections.unmodifiableList(
			Arrays.asList(COAL, IRON_INGOT, GOLD_INGOT, EXPANSION));
	/**
	 * Must be declared after ALL_SLOTS, and ALL_SLOTS after the slot constants, because static
	 * fields initialise in textual order and an earlier reference would see null.
	 */
	private static final List<ReplacementSlot> ACTIVE_SLOTS = buildActiveSlots();

	static {
		// Runs after every static field above is set, so misconfigured slots throw during class
		// initialisation.
		validateConfiguration();
	}

	private FishingMaterialReplacementPolicy() {
	}

	private static ReplacementSlot createExpansionSlot() {
		return ReplacementSlot.disabled("expansion");
	}

	/**
	 * Keeps the ALL_SLOTS order, which fixes the cumulative index ranges used by selectSlot.
	 */
	private static List<ReplacementSlot> buildActiveSlots() {
		List<ReplacementSlot> active = new ArrayList<ReplacementSlot>();
		for (ReplacementSlot slot : ALL_SLOTS) {
			if (slot.enabled()) {
				active.add(slot);
			}
		}
		return Collections.unmodifiableList(active);
	}

	public static boolean shouldReplace(@Nullable ItemStack stack) {
		return stack != null && !stack.func_190926_b() && shouldReplace(stack.func_77973_b());
	}

	public static boolean shouldReplace(@Nullable Item item) {
		// These exclusions run before the namespace and type test, so they win even for items
		// whose class would otherwise match.
		if (item == null || item == Items.field_151112_aM || item instanceof TieredFishingRodItem) {
			return false;
		}
		return shouldReplace(item.getRegistryName(), item.getClass());
	}

	/**
	 * Both arguments must be non-null, and only ids whose func_110624_b() is "minecraft" qualify.
	 * isAssignableFrom also accepts subclasses of each listed type.
	 */
	public static boolean shouldReplace(@Nullable ResourceLocation registryId, @Nullable Class<?> itemType) {
		if (registryId == null || itemType == null || VANILLA_FISHING_ROD_ID.equals(registryId)
				|| !("minecraft".equals(registryId.func_110624_b()))) {
			return false;
		}
		return ArmorItem.class.isAssignableFrom(itemType) || SwordItem.class.isAssignableFrom(itemType)
				|| BowItem.class.isAssignableFrom(itemType) || CrossbowItem.class.isAssignableFrom(itemType)
				|| TridentItem.class.isAssignableFrom(itemType) || ShieldItem.class.isAssignableFrom(itemType)
				|| AxeItem.class.isAssignableFrom(itemType);
	}

	/**
	 * Every replaced stack gets its own independent roll, so one catch can yield several different
	 * materials.
	 */
	public static ArrayList<ItemStack> replaceFilteredLoot(@Nullable List<ItemStack> generatedLoot, Random random) {
		return replaceEntries(generatedLoot, random, new ReplacementAdapter<ItemStack>() {
			@Override
			public boolean shouldSkip(ItemStack stack) {
				return stack.func_190926_b(); // Empty stacks are dropped from the result.
			}

			@Override
			public boolean shouldReplace(ItemStack stack) {
				return FishingMaterialReplacementPolicy.shouldReplace(stack);
			}

			@Override
			public ItemStack createReplacement(ItemStack original, ReplacementRoll roll) {
				return roll.toItemStack();
			}
		});
	}

	/**
	 * A null list yields an empty list rather than null. The random source and adapter are checked
	 * first, so they throw even when the list is null. Output order follows input order.
	 */
	static <T> ArrayList<T> replaceEntries(@Nullable List<T> entries, Random random,
			ReplacementAdapter<T> adapter) {
		if (random == null) {
			throw new IllegalArgumentException("Fishing material replacement requires a random source.");
		}
		if (adapter == null) {
			throw new IllegalArgumentException("Fishing material replacement requires an adapter.");
		}
		ArrayList<T> result = new ArrayList<T>(entries == null ? 0 : entries.size());
		if (entries == null) {
			return result;
		}
		for (T entry : entries) {
			if (entry == null || adapter.shouldSkip(entry)) {
				continue;
			}
			if (adapter.shouldReplace(entry)) {
				// Entries that are not replaced are added as the same reference, not copied.
				result.add(adapter.createReplacement(entry, roll(random)));
			} else {
				result.add(entry);
			}
		}
		return result;
	}

	/**
	 * Two draws; for example, weight index 75 selects iron_ingot, which has countVariants 3, and a
	 * count index of 2 gives count 1 + 2 = 3.
	 */
	public static ReplacementRoll roll(Random random) {
		if (random == null) {
			throw new IllegalArgumentException("Fishing material roll requires a random source.");
		}
		ReplacementSlot slot = selectSlot(random.nextInt(TOTAL_WEIGHT));
		return roll(slot, random.nextInt(slot.countVariants()));
	}

	/**
	 * Deterministic counterpart of roll(Random): weight index 95 with count index 1 gives
	 * gold_ingot with count 2.
	 */
	public static ReplacementRoll roll(int weightIndex, int countIndex) {
		return roll(selectSlot(weightIndex), countIndex);
	}

	/**
	 * Indices outside [0, TOTAL_WEIGHT) are rejected. The final throw is reachable only if active
	 * weights total less than 100, which validateConfiguration prevents.
	 */
	public static ReplacementSlot selectSlot(int weightIndex) {
		if (weightIndex < 0 || weightIndex >= TOTAL_WEIGHT) {
			throw new IllegalArgumentException("Fishing material weight index must be between 0 and "
					+ (TOTAL_WEIGHT - 1) + ".");
		}
		int boundary = 0;
		for (ReplacementSlot slot : ACTIVE_SLOTS) {
			boundary += slot.weight();
			if (weightIndex < boundary) {
				return slot;
			}
		}
		throw new IllegalStateException("Fishing material weights do not cover the roll domain.");
	}

	/**
	 * A disabled slot has zero count variants, so any index throws here; the provider check guards
	 * rolls built from such slots.
	 */
	private static ReplacementRoll roll(ReplacementSlot slot, int countIndex) {
		if (countIndex < 0 || countIndex >= slot.countVariants()) {
			throw new IllegalArgumentException(
					"Fishing material count index is outside the selected slot's range.");
		}
		if (!slot.hasOutputProvider()) {
			throw new IllegalStateException("An active fishing material slot has no output provider.");
		}
		return new ReplacementRoll(slot, slot.minimumCount() + countIndex);
	}

	public static ReplacementSlot coalSlot() {
		return COAL;
	}

	public static ReplacementSlot ironIngotSlot() {
		return IRON_INGOT;
	}

	public static ReplacementSlot goldIngotSlot() {
		return GOLD_INGOT;
	}

	public static ReplacementSlot expansionSlot() {
		return EXPANSION;
	}

	public static List<ReplacementSlot> allSlots() {
		return ALL_SLOTS;
	}

	public static List<ReplacementSlot> activeSlots() {
		return ACTIVE_SLOTS;
	}

	/**
	 * Equals TOTAL_WEIGHT whenever class initialisation has succeeded.
	 */
	public static int totalActiveWeight() {
		int total = 0;
		for (ReplacementSlot slot : ACTIVE_SLOTS) {
			total += slot.weight();
		}
		return total;
	}

	/**
	 * Enabled slots need a provider, a positive weight and a count range with a positive minimum
	 * that is not inverted. Disabled slots must carry no provider, weight or counts.
	 */
	public static void validateConfiguration() {
		int total = 0;
		for (ReplacementSlot slot : ALL_SLOTS) {
			if (slot.enabled()) {
				if (!slot.hasOutputProvider()) {
					throw new IllegalStateException(
							"Enabled fishing material slot has no output provider: " + slot.name());
				}
				if (slot.weight() <= 0) {
					throw new IllegalStateException(
							"Enabled fishing material slot has no weight: " + slot.name());
				}
				if (slot.minimumCount() <= 0 || slot.maximumCount() < slot.minimumCount()) {
					throw new IllegalStateException(
							"Enabled fishing material slot has an invalid count range: " + slot.name());
				}
				total += slot.weight();
			} else if (slot.weight() != 0 || slot.hasOutputProvider() || slot.minimumCount() != 0
					|| slot.maximumCount() != 0) {
				throw new IllegalStateException(
						"Disabled fishing material slots must not carry a provider, weight, or counts: "
								+ slot.name());
			}
		}
		// Weights are summed only over enabled slots, matching what selectSlot iterates.
		if (total != TOTAL_WEIGHT) {
			throw new IllegalStateException("Active fishing material weights must total " + TOTAL_WEIGHT
					+ ", found " + total + ".");
		}
	}

	public static final class ReplacementSlot {
		private final String name;
		private final boolean enabled;
		private final int weight;
		private final int minimumCount;
		private final int maximumCount;
		@Nullable
		private final Supplier<Item> outputProvider;

		private ReplacementSlot(String name, boolean enabled, int weight, int minimumCount, int maximumCount,
				@Nullable Supplier<Item> outputProvider) {
			this.name = name;
			this.enabled = enabled;
			this.weight = weight;
			this.minimumCount = minimumCount;
			this.maximumCount = maximumCount;
			this.outputProvider = outputProvider;
		}

		/**
		 * Only the provider is checked here; weight and count ranges are checked by
		 * validateConfiguration.
		 */
		private static ReplacementSlot active(String name, int weight, int minimumCount, int maximumCount,
				Supplier<Item> outputProvider) {
			if (outputProvider == null) {
				throw new IllegalArgumentException("Active fishing material slots require an output provider.");
			}
			return new ReplacementSlot(name, true, weight, minimumCount, maximumCount, outputProvider);
		}

		private static ReplacementSlot disabled(String name) {
			return new ReplacementSlot(name, false, 0, 0, 0, null);
		}

		public String name() {
			return name;
		}

		public boolean enabled() {
			return enabled;
		}

		public int weight() {
			return weight;
		}

		public int minimumCount() {
			return minimumCount;
		}

		public int maximumCount() {
			return maximumCount;
		}

		/**
		 * Inclusive count range size, for example coal 5 - 2 + 1 = 4; disabled slots report 0.
		 */
		public int countVariants() {
			return enabled ? maximumCount - minimumCount + 1 : 0;
		}

		public boolean hasOutputProvider() {
			return outputProvider != null;
		}

		/**
		 * Null for disabled slots and for slots without a provider; otherwise it calls the
		 * supplier on every invocation.
		 */
		@Nullable
		public Item outputItem() {
			return enabled && outputProvider != null ? outputProvider.get() : null;
		}
	}

	public static final class ReplacementRoll {
		private final ReplacementSlot slot;
		private final int count;

		private ReplacementRoll(ReplacementSlot slot, int count) {
			this.slot = slot;
			this.count = count;
		}

		public ReplacementSlot slot() {
			return slot;
		}

		/**
		 * Turns a null supplier result into an exception so toItemStack never builds a stack from
		 * a null item.
		 */
		public Item item() {
			Item item = slot.outputItem();
			if (item == null) {
				throw new IllegalStateException(
						"Fishing material output provider returned no item for " + slot.name() + ".");
			}
			return item;
		}

		public int count() {
			return count;
		}

		public ItemStack toItemStack() {
			return new ItemStack(item(), count);
		}
	}

	/**
	 * Lets replaceEntries work on any entry type. shouldSkip is checked first and skipped entries
	 * are dropped, and createReplacement receives a fresh roll for each replaced entry.
	 */
	interface ReplacementAdapter<T> {
		boolean shouldSkip(T entry);
		boolean shouldReplace(T entry);
		T createReplacement(T original, ReplacementRoll roll);
	}
}
