/*
 * Builds fixed, read-only armor forge tables at class load and prices repairs from an item stack's
 * damage. The tables are craft recipes for village armor whose registry path lacks the
 * "uchiha_police_" prefix, per-slot tier upgrade costs, and base repair materials for every
 * definition. The static fields are initialized in declaration order: base repair materials and
 * recipes first, then a list copy of the recipes, then upgrade costs. A repair takes the materials
 * of the item's current tier, scales them by the damaged fraction rounding up, and puts coal
 * first. Wrong entry counts stop class initialization with IllegalStateException.
 */
package net.mcreator.iceeramen.systems.blacksmithing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.items.ShinobiVillageArmorItems;
import net.mcreator.iceeramen.systems.items.StoryOutfitArmorItem;
import net.mcreator.iceeramen.systems.items.VillageArmorDefinition;
import net.mcreator.iceeramen.systems.items.VillageArmorItem;
import net.minecraft.inventory.EquipmentSlotType;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Definitions for the Armor Forge.  The catalog contains only the seventeen non-police village
 * armor recipes.
 */
public final class ArmorForgeCatalog {

	/**
	 * Upper length bound enforced by isBoundedRecipeId before any recipe lookup.
	 */
	public static final int MAX_RECIPE_ID_LENGTH = 64;

	public static final ResourceLocation LEATHER =
			new ResourceLocation("minecraft", "leather");
	public static final ResourceLocation IRON_INGOT =
			new ResourceLocation("minecraft", "iron_ingot");
	public static final ResourceLocation GOLD_INGOT =
			new ResourceLocation("minecraft", "gold_ingot");
	public static final ResourceLocation COAL =
			new ResourceLocation("minecraft", "coal");
	public static final ResourceLocation WOOL_TAG =
			new ResourceLocation("minecraft", "wool");
	/**
	 * Uses the mod's own namespace; it is the material for the last upgrade step.
	 */
	public static final ResourceLocation CHAKRA_ORE =
			new ResourceLocation("iceeramen", "chakra_ore");

	/**
	 * Keyed by every definition's registry path, police entries included, so armor that cannot be
	 * crafted still has base repair materials.
	 */
	private static final Map<String, List<ArmorForgeMaterialRequirement>> BASE_REPAIR_REQUIREMENTS = createBaseRepairRequirements();
	private static final Map<String, CraftRecipe> RECIPES = createRecipes();
	/**
	 * LinkedHashMap keeps definition order, so this list follows
	 * ShinobiVillageArmorItems.definitions().
	 */
	private static final List<CraftRecipe> RECIPE_LIST =
			Collections.unmodifiableList(new ArrayList<>(RECIPES.values()));
	/**
	 * Nine entries: three slots times three upgradeable tiers.
	 */
	private static final List<UpgradeCost> UPGRADE_COSTS = createUpgradeCosts();

	private ArmorForgeCatalog() {
	}

	public static List<CraftRecipe> recipes() {
		return RECIPE_LIST;
	}

	@Nullable
	public static CraftRecipe findRecipe(String recipeId) {
		// Rejecting malformed ids first means null, empty, overlong or non-matching ids return
		// null without a map lookup.
		if (!isBoundedRecipeId(recipeId))
			return null;
		return RECIPES.get(recipeId);
	}

	@Nullable
	public static CraftRecipe recipeFor(VillageArmorDefinition definition) {
		// Police definitions have no recipe, so they also return null here.
		return definition == null ? null : RECIPES.get(definition.getRegistryPath());
	}

	public static boolean isBoundedRecipeId(String recipeId) {
		// For example "leaf_chest_1" passes, while "Leaf" or a 65-character id fails.
		return recipeId != null && recipeId.length() > 0 && recipeId.length() <= MAX_RECIPE_ID_LENGTH
				&& recipeId.matches("[a-z0-9_]+");
	}

	public static List<UpgradeCost> upgradeCosts() {
		return UPGRADE_COSTS;
	}

	@Nullable
	public static UpgradeCost upgradeCost(EquipmentSlotType slot, ArmorForgeTier currentTier) {
		// A tier without a next tier has no cost; otherwise the nine entries are scanned for the
		// matching slot and tier.
		if (slot == null || currentTier == null || !currentTier.hasNextTier())
			return null;
		for (UpgradeCost cost : UPGRADE_COSTS) {
			if (cost.getSlot() == slot && cost.getCurrentTier() == currentTier)
				return cost;
		}
		return null;
	}

	@Nullable
	public static RepairCost repairCost(ItemStack stack) {
		if (stack == null || stack.func_190926_b())
			return null;
		// Story outfits are handled before village armor and need no upgrade data; they are priced
		// by slot alone, with the stack's damage and max damage passed through.
		if (stack.func_77973_b() instanceof StoryOutfitArmorItem) {
			return storyOutfitRepairCost(((StoryOutfitArmorItem) stack.func_77973_b()).func_185083_B_(),
					stack.func_77952_i(), stack.func_77958_k());
		}
		if (!(stack.func_77973_b() instanceof VillageArmorItem))
			return null;
		// Village armor with unreadable or invalid upgrade state gets no repair cost.
		ArmorForgeUpgradeData.State state = ArmorForgeUpgradeData.read(stack);
		if (!state.isValid())
			return null;
		VillageArmorItem item = (VillageArmorItem) stack.func_77973_b();
		return repairCost(item.getDefinition(), state.getTier(),
				stack.func_77952_i(), stack.func_77958_k());
	}

	@Nullable
	static RepairCost repairCost(VillageArmorDefinition definition, ArmorForgeTier tier,
			int damage, int maxDamage) {
		// Damage must be in 1..maxDamage; an undamaged item returns null because there is nothing
		// to repair.
		if (definition == null || tier == null || maxDamage <= 0 || damage <= 0 || damage > maxDamage)
			return null;
		List<ArmorForgeMaterialRequirement> source = repairSourceRequirements(definition, tier);
		if (source == null || source.isEmpty())
			return null;
		List<ArmorForgeMaterialRequirement> scaled = new ArrayList<>();
		// Coal always comes first, scaled from 4: damage 50 of 200 gives ceil(200/200) = 1.
		scaled.add(ArmorForgeMaterialRequirement.item(COAL, scaledCount(4, damage, maxDamage)));
		for (ArmorForgeMaterialRequirement requirement : source) {
			// One null or non-positive requirement rejects the whole cost instead of being
			// skipped.
			if (requirement == null || requirement.getCount() <= 0)
				return null;
			// Example: base chest leather 8 at damage 50 of 200 gives ceil(400/200) = 2.
			scaled.add(requirement.withCount(scaledCount(requirement.getCount(), damage, maxDamage)));
		}
		return new RepairCost(tier, damage, maxDamage, scaled);
	}

	@Nullable
	static RepairCost storyOutfitRepairCost(EquipmentSlotType slot, int damage, int maxDamage) {
		// Legs are priced as feet; any slot other than head, chest or feet returns null.
		EquipmentSlotType costSlot = slot == EquipmentSlotType.LEGS ? EquipmentSlotType.FEET : slot;
		if (costSlot != EquipmentSlotType.HEAD && costSlot != EquipmentSlotType.CHEST
				&& costSlot != EquipmentSlotType.FEET)
			return null;
		// Story outfits are always treated as chakra-reinforced and priced from the slot's
		// gold-to-chakra upgrade, e.g. 40 chakra ore for chest before scaling.
		return scaledRepairCost(ArmorForgeTier.CHAKRA_REINFORCED,
				upgradeCost(costSlot, ArmorForgeTier.GOLD_REINFORCED), damage, maxDamage);
	}

	@Nullable
	private static RepairCost scaledRepairCost(ArmorForgeTier tier, @Nullable UpgradeCost source,
			int damage, int maxDamage) {
		// Same bounds as the definition-based overload, but the materials come from a single
		// upgrade cost.
		if (source == null || maxDamage <= 0 || damage <= 0 || damage > maxDamage)
			return null;
		List<ArmorForgeMaterialRequirement> scaled = new ArrayList<>();
		scaled.add(ArmorForgeMaterialRequirement.item(COAL, scaledCount(4, damage, maxDamage)));
		for (ArmorForgeMaterialRequirement requirement : source.getRequirements())
			scaled.add(requirement.withCount(scaledCount(requirement.getCount(), damage, maxDamage)));
		return new RepairCost(tier, damage, maxDamage, scaled);
	}

	@Nullable
	private static List<ArmorForgeMaterialRequirement> repairSourceRequirements(
			VillageArmorDefinition definition, ArmorForgeTier tier) {
		// Base tier pieces are repaired with their crafting materials.
		if (tier == ArmorForgeTier.BASE)
			return BASE_REPAIR_REQUIREMENTS.get(definition.getRegistryPath());
		// Higher tiers use the upgrade that produced them, which is keyed by the previous tier;
		// gold-reinforced feet map to the IRON_REINFORCED cost of 60 gold ingots.
		ArmorForgeTier materialTier;
		if (tier == ArmorForgeTier.IRON_REINFORCED) {
			materialTier = ArmorForgeTier.BASE;
		} else if (tier == ArmorForgeTier.GOLD_REINFORCED) {
			materialTier = ArmorForgeTier.IRON_REINFORCED;
		} else if (tier == ArmorForgeTier.CHAKRA_REINFORCED) {
			materialTier = ArmorForgeTier.GOLD_REINFORCED;
		} else {
			// Any other tier has no repair source, so no cost.
			return null;
		}
		UpgradeCost cost = upgradeCost(definition.getSlot(), materialTier);
		return cost == null ? null : cost.getRequirements();
	}

	private static int scaledCount(int sourceCount, int damage, int maxDamage) {
		// Multiplying in long keeps large counts times damage from overflowing int.
		long numerator = (long) sourceCount * damage;
		// Ceiling division means any damage of at least 1 costs at least one unit: 4 * 1 of 200
		// gives (4 + 199) / 200 = 1.
		long scaled = (numerator + maxDamage - 1L) / maxDamage;
		// A non-positive result, from a non-positive source count, or one past int range throws
		// rather than yielding a free or wrapped cost.
		if (scaled <= 0L || scaled > Integer.MAX_VALUE) {
			throw new IllegalArgumentException("Invalid armor forge repair debit.");
		}
		return (int) scaled;
	}

	private static Map<String, List<ArmorForgeMaterialRequirement>> createBaseRepairRequirements() {
		LinkedHashMap<String, List<ArmorForgeMaterialRequirement>> result =
				new LinkedHashMap<String, List<ArmorForgeMaterialRequirement>>();
		for (VillageArmorDefinition definition : ShinobiVillageArmorItems.definitions()) {
			if (result.put(definition.getRegistryPath(), craftRequirements(definition.getSlot())) != null) {
				throw new IllegalStateException("Duplicate village armor base repair id: "
						+ definition.getRegistryPath() + ".");
			}
		}
		// The 23 entries include police definitions; any other count fails class initialization.
		if (result.size() != 23) {
			throw new IllegalStateException("Base repair catalog must contain exactly 23 village armor entries.");
		}
		return Collections.unmodifiableMap(result);
	}

	private static Map<String, CraftRecipe> createRecipes() {
		LinkedHashMap<String, CraftRecipe> result = new LinkedHashMap<String, CraftRecipe>();
		for (VillageArmorDefinition definition : ShinobiVillageArmorItems.definitions()) {
			// Police pieces are skipped here but still have base repair entries.
			if (definition.getRegistryPath().startsWith("uchiha_police_"))
				continue;
			CraftRecipe recipe = new CraftRecipe(definition, craftRequirements(definition.getSlot()));
			if (result.put(recipe.getId(), recipe) != null)
				throw new IllegalStateException("Duplicate armor forge recipe id: " + recipe.getId() + ".");
		}
		if (result.size() != 17)
			throw new IllegalStateException("Armor forge catalog must contain exactly 17 craftable village armor recipes.");
		return Collections.unmodifiableMap(result);
	}

	/**
	 * Shared by recipes and base repairs, so both use the same materials per slot; a definition in
	 * any other slot makes class initialization throw.
	 */
	private static List<ArmorForgeMaterialRequirement> craftRequirements(EquipmentSlotType slot) {
		List<ArmorForgeMaterialRequirement> result = new ArrayList<ArmorForgeMaterialRequirement>();
		if (slot == EquipmentSlotType.HEAD) {
			result.add(ArmorForgeMaterialRequirement.item(LEATHER, 2));
			result.add(ArmorForgeMaterialRequirement.item(IRON_INGOT, 1));
			result.add(ArmorForgeMaterialRequirement.tag(ItemTags.field_199904_a, 2));
		} else if (slot == EquipmentSlotType.CHEST) {
			result.add(ArmorForgeMaterialRequirement.item(LEATHER, 8));
			result.add(ArmorForgeMaterialRequirement.tag(ItemTags.field_199904_a, 4));
		} else if (slot == EquipmentSlotType.FEET) {
			result.add(ArmorForgeMaterialRequirement.item(LEATHER, 6));
			result.add(ArmorForgeMaterialRequirement.tag(ItemTags.field_199904_a, 4));
		} else {
			throw new IllegalArgumentException("Unsupported village armor crafting slot: " + slot + ".");
		}
		return Collections.unmodifiableList(result);
	}

	private static List<UpgradeCost> createUpgradeCosts() {
		List<UpgradeCost> result = new ArrayList<UpgradeCost>();
		// For each slot, BASE costs iron ingots, IRON_REINFORCED gold ingots and GOLD_REINFORCED
		// chakra ore, so every step from BASE has exactly one cost.
		for (EquipmentSlotType slot : new EquipmentSlotType[] {
				EquipmentSlotType.HEAD, EquipmentSlotType.CHEST, EquipmentSlotType.FEET
		}) {
			result.add(upgrade(slot, ArmorForgeTier.BASE, IRON_INGOT,
					amount(slot, 40, 80, 60)));
			result.add(upgrade(slot, ArmorForgeTier.IRON_REINFORCED, GOLD_INGOT,
					amount(slot, 40, 80, 60)));
			result.add(upgrade(slot, ArmorForgeTier.GOLD_REINFORCED, CHAKRA_ORE,
					amount(slot, 20, 40, 30)));
		}
		return Collections.unmodifiableList(result);
	}

	private static UpgradeCost upgrade(EquipmentSlotType slot, ArmorForgeTier currentTier,
			ResourceLocation materialId, int count) {
		return new UpgradeCost(slot, currentTier, Collections.singletonList(
				ArmorForgeMaterialRequirement.item(materialId, count)));
	}

	/**
	 * Unlike the craft tables, legs have no amount and throw here.
	 */
	private static int amount(EquipmentSlotType slot, int head, int chest, int feet) {
		if (slot == EquipmentSlotType.HEAD)
			return head;
		if (slot == EquipmentSlotType.CHEST)
			return chest;
		if (slot == EquipmentSlotType.FEET)
			return feet;
		throw new IllegalArgumentException("Unsupported village armor upgrade slot: " + slot + ".");
	}

	/**
	 * Recipe id and registry path are both the definition's registry path; the registry id puts
	 * that path in the "iceeramen" namespace.
	 */
	public static final class CraftRecipe {
		private final VillageArmorDefinition definition;
		private final ResourceLocation registryId;
		private final List<ArmorForgeMaterialRequirement> requirements;

		private CraftRecipe(VillageArmorDefinition definition,
				List<ArmorForgeMaterialRequirement> requirements) {
			this.definition = definition;
			this.registryId = new ResourceLocation("iceeramen", definition.getRegistryPath());
			this.requirements = requirements;
		}

		public String getId() {
			return definition.getRegistryPath();
		}

		public ResourceLocation getRegistryId() {
			return registryId;
		}

		public String getRegistryPath() {
			return definition.getRegistryPath();
		}

		public String getVillageId() {
			return definition.getVillageId();
		}

		public String getVariantId() {
			return definition.getVariantId();
		}

		public EquipmentSlotType getSlot() {
			return definition.getSlot();
		}

		public VillageArmorDefinition getDefinition() {
			return definition;
		}

		public List<ArmorForgeMaterialRequirement> getRequirements() {
			return requirements;
		}

		public ItemStack createOutput() {
			// The item is looked up on each call; an unregistered id or an item that is not
			// VillageArmorItem gives the empty stack.
			Item item = ForgeRegistries.ITEMS.getValue(registryId);
			return item instanceof VillageArmorItem ? new ItemStack(item) : ItemStack.field_190927_a;
		}
	}

	/**
	 * Pairs a slot and starting tier with the single material needed to reach the next tier; the
	 * armor and toughness deltas are taken from the two tiers' per-slot values.
	 */
	public static final class UpgradeCost {
		private final EquipmentSlotType slot;
		private final ArmorForgeTier currentTier;
		private final ArmorForgeTier nextTier;
		private final List<ArmorForgeMaterialRequirement> requirements;

		private UpgradeCost(EquipmentSlotType slot, ArmorForgeTier currentTier,
				List<ArmorForgeMaterialRequirement> requirements) {
			// Rejecting the top tier guarantees nextTier is never null for the delta getters.
			ArmorForgeTier resolvedNext = currentTier.getNextTier();
			if (resolvedNext == null)
				throw new IllegalArgumentException("Maximum armor tier cannot have an upgrade cost.");
			this.slot = slot;
			this.currentTier = currentTier;
			this.nextTier = resolvedNext;
			// Copied so later changes to the caller's list do not reach the cost.
			this.requirements =
					Collections.unmodifiableList(new ArrayList<ArmorForgeMaterialRequirement>(requirements));
		}

		public EquipmentSlotType getSlot() {
			return slot;
		}

		public ArmorForgeTier getCurrentTier() {
			return currentTier;
		}

		public ArmorForgeTier getNextTier() {
			return nextTier;
		}

		public double getCurrentArmorPoints() {
			return currentTier.getArmorPoints(slot);
		}

		public double getNextArmorPoints() {
			return nextTier.getArmorPoints(slot);
		}

		public double getArmorPointDelta() {
			return getNextArmorPoints() - getCurrentArmorPoints();
		}

		public double getCurrentToughness() {
			return currentTier.getArmorToughness(slot);
		}

		public double getNextToughness() {
			return nextTier.getArmorToughness(slot);
		}

		public double getToughnessDelta() {
			return getNextToughness() - getCurrentToughness();
		}

		public List<ArmorForgeMaterialRequirement> getRequirements() {
			return requirements;
		}
	}

	/**
	 * A repair always restores full durability, so the repaired damage is fixed at 0 and the
	 * repaired durability equals the maximum.
	 */
	public static final class RepairCost {
		private final ArmorForgeTier tier;
		private final int damage;
		private final int maxDamage;
		private final List<ArmorForgeMaterialRequirement> requirements;

		private RepairCost(ArmorForgeTier tier, int damage, int maxDamage,
				List<ArmorForgeMaterialRequirement> requirements) {
			this.tier = tier;
			this.damage = damage;
			this.maxDamage = maxDamage;
			this.requirements =
					Collections.unmodifiableList(new ArrayList<ArmorForgeMaterialRequirement>(requirements));
		}

		public ArmorForgeTier getTier() {
			return tier;
		}

		public int getMissingDurability() {
			return damage;
		}

		public int getCurrentDurability() {
			return maxDamage - damage;
		}

		public int getMaximumDurability() {
			return maxDamage;
		}

		public double getMissingRatio() {
			// Example: damage 50 of max 200 gives 0.25.
			return damage / (double) maxDamage;
		}

		public int getRepairedDamage() {
			return 0;
		}

		public int getRepairedDurability() {
			return maxDamage;
		}

		public List<ArmorForgeMaterialRequirement> getRequirements() {
			return requirements;
		}

		/**
		 * Returns the first item requirement whose material is coal, which the repair builders
		 * place first; 0 if none is present.
		 */
		public int getCoalCount() {
			for (ArmorForgeMaterialRequirement requirement : requirements) {
				if (requirement.getKind() == ArmorForgeMaterialRequirement.Kind.ITEM
						&& COAL.equals(requirement.getMaterialId()))
					return requirement.getCount();
			}
			return 0;
		}
	}
}
