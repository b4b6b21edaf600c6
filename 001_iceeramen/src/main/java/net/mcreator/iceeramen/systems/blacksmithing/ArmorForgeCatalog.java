/*
 * Builds the fixed blacksmithing catalog for village armor: one craft recipe per armor definition,
 * a nine-entry upgrade table (three slots by three tiers) and repair costs computed on demand from
 * both. Recipes and upgrade costs are built once when the class initializes, and a duplicate id, a
 * count other than 17 or an unsupported slot makes initialization throw. A repair cost is derived
 * from what it took to reach the item's current tier, either the base craft recipe or the previous
 * tier's upgrade material. That source is scaled by the fraction of durability missing, and coal
 * is added in front.
 */
package net.mcreator.iceeramen.systems.blacksmithing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.items.ShinobiVillageArmorItems;
import net.mcreator.iceeramen.systems.items.VillageArmorDefinition;
import net.mcreator.iceeramen.systems.items.VillageArmorItem;
import net.minecraft.inventory.EquipmentSlotType;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

public final class ArmorForgeCatalog {
    /**
     * Upper bound checked by isBoundedRecipeId, so oversized input is rejected before any regex or
     * map work.
     */
    public static final int MAX_RECIPE_ID_LENGTH = 64;

    public static final ResourceLocation LEATHER = new ResourceLocation("minecraft", "leather");
    public static final ResourceLocation IRON_INGOT = new ResourceLocation("minecraft", "iron_ingot");
    public static final ResourceLocation GOLD_INGOT = new ResourceLocation("minecraft", "gold_ingot");
    public static final ResourceLocation COAL = new ResourceLocation("minecraft", "coal");
    public static final ResourceLocation WOOL_TAG = new ResourceLocation("minecraft", "wool");
    public static final ResourceLocation CHAKRA_ORE = new ResourceLocation("iceeramen", "chakra_ore");

    /**
     * The declaration order matters: RECIPE_LIST copies RECIPES.values() during static
     * initialization, so RECIPES must be assigned first or the copy would see null.
     */
    private static final Map<String, CraftRecipe> RECIPES = createRecipes();
    /**
     * Keeps the LinkedHashMap insertion order, which is the order
     * ShinobiVillageArmorItems.definitions() returned.
     */
    private static final List<CraftRecipe> RECIPE_LIST = Collections.unmodifiableList(
        new ArrayList<CraftRecipe>(RECIPES.values()));
    private static final List<UpgradeCost> UPGRADE_COSTS = createUpgradeCosts();

    private ArmorForgeCatalog() {
    }

    public static List<CraftRecipe> recipes() {
        return RECIPE_LIST;
    }

    @Nullable
    public static CraftRecipe findRecipe(String recipeId) {
        // Malformed ids return null before the map lookup, so callers get the same null for bad
        // input as for an unknown id.
        if (!isBoundedRecipeId(recipeId)) {
            return null;
        }
        return RECIPES.get(recipeId);
    }

    @Nullable
    public static CraftRecipe recipeFor(VillageArmorDefinition definition) {
        // Recipes are keyed by registry path, so this lookup is the same key findRecipe uses for
        // its id.
        return definition == null ? null : RECIPES.get(definition.getRegistryPath());
    }

    public static boolean isBoundedRecipeId(String recipeId) {
        // Accepts 1 to 64 characters, each a lowercase ASCII letter, digit or underscore;
        // "iron_helmet" passes, while "Iron-Helmet" and the empty string fail.
        return recipeId != null && recipeId.length() > 0 && recipeId.length() <= MAX_RECIPE_ID_LENGTH
            && recipeId.matches("[a-z0-9_]+");
    }

    public static List<UpgradeCost> upgradeCosts() {
        return UPGRADE_COSTS;
    }

    @Nullable
    public static UpgradeCost upgradeCost(EquipmentSlotType slot, ArmorForgeTier currentTier) {
        // Rejects a tier with no next tier before the scan, so the top tier never matches and
        // returns null.
        if (slot == null || currentTier == null || !currentTier.hasNextTier()) {
            return null;
        }
        // A linear scan over the nine entries is enough here; each slot and tier pair appears
        // exactly once because createUpgradeCosts adds one cost per tier per slot.
        for (UpgradeCost cost : UPGRADE_COSTS) {
            if (cost.getSlot() == slot && cost.getCurrentTier() == currentTier) {
                return cost;
            }
        }
        return null;
    }

    @Nullable
    public static RepairCost repairCost(ItemStack stack) {
        // Only VillageArmorItem stacks can be repaired; anything else, or an empty or null stack,
        // has no cost.
        if (stack == null || stack.func_190926_b() || !(stack.func_77973_b() instanceof VillageArmorItem)) {
            return null;
        }
        ArmorForgeUpgradeData.State state = ArmorForgeUpgradeData.read(stack);
        // An invalid stored forge state yields no cost, rather than falling back to a tier.
        if (!state.isValid()) {
            return null;
        }
        VillageArmorItem item = (VillageArmorItem) stack.func_77973_b();
        // Passes the stack's two durability values as damage and maxDamage for the package-level
        // overload.
        return repairCost(item.getDefinition(), state.getTier(), stack.func_77952_i(), stack.func_77958_k());
    }

    @Nullable
    static RepairCost repairCost(VillageArmorDefinition definition, ArmorForgeTier tier, int damage, int maxDamage) {
        // An undamaged item (damage 0) has no repair cost, and damage above maxDamage is treated
        // as inconsistent rather than clamped.
        if (definition == null || tier == null || maxDamage <= 0 || damage <= 0 || damage > maxDamage) {
            return null;
        }
        List<ArmorForgeMaterialRequirement> source = repairSourceRequirements(definition, tier);
        if (source == null || source.isEmpty()) {
            return null;
        }
        List<ArmorForgeMaterialRequirement> scaled = new ArrayList<ArmorForgeMaterialRequirement>();
        // Coal is always the first entry and scales from a base of 4; at 30 of 100 damage that is
        // ceil(4*30/100) = 2.
        scaled.add(ArmorForgeMaterialRequirement.item(COAL, scaledCount(4, damage, maxDamage)));
        for (ArmorForgeMaterialRequirement requirement : source) {
            // One null or non-positive source entry voids the whole cost instead of being skipped,
            // and this also keeps scaledCount from throwing on a zero count.
            if (requirement == null || requirement.getCount() <= 0) {
                return null;
            }
            // Each material is scaled with the same ratio; an 8-leather chest recipe at 30 of 100
            // damage costs ceil(240/100) = 3 leather.
            scaled.add(requirement.withCount(scaledCount(requirement.getCount(), damage, maxDamage)));
        }
        return new RepairCost(tier, damage, maxDamage, scaled);
    }

    @Nullable
    private static List<ArmorForgeMaterialRequirement> repairSourceRequirements(
        VillageArmorDefinition definition, ArmorForgeTier tier) {

        // Base-tier armor is repaired with its own crafting materials, looked up through the
        // recipe for its definition.
        if (tier == ArmorForgeTier.BASE) {
            CraftRecipe recipe = recipeFor(definition);
            return recipe == null ? null : recipe.getRequirements();
        }
        // Each reinforced tier is repaired with the material of the upgrade that produced it, so
        // gold-reinforced chest armor uses the IRON_REINFORCED upgrade cost of 8 gold ingots.
        ArmorForgeTier materialTier;
        if (tier == ArmorForgeTier.IRON_REINFORCED) {
            materialTier = ArmorForgeTier.BASE;
        } else if (tier == ArmorForgeTier.GOLD_REINFORCED) {
            materialTier = ArmorForgeTier.IRON_REINFORCED;
        } else if (tier == ArmorForgeTier.CHAKRA_REINFORCED) {
            materialTier = ArmorForgeTier.GOLD_REINFORCED;
        } else {
            return null;
        }
        UpgradeCost cost = upgradeCost(definition.getSlot(), materialTier);
        return cost == null ? null : cost.getRequirements();
    }

    private static int scaledCount(int sourceCount, int damage, int maxDamage) {
        // Widened to long so a large count times large damage cannot overflow before the division.
        long numerator = ((long) sourceCount) * ((long) damage);
        // Ceiling division: adding maxDamage - 1 rounds any remainder up, so even 1 damage costs
        // at least one of each material (4*1 = 4, (4+99)/100 = 1).
        long scaled = (numerator + maxDamage - 1L) / maxDamage;
        // With positive inputs the result is always at least 1; this guard turns a non-positive
        // count or an overflow past int into an exception instead of a bad debit.
        if (scaled <= 0L || scaled > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Invalid armor forge repair debit.");
        }
        return (int) scaled;
    }

    private static Map<String, CraftRecipe> createRecipes() {
        LinkedHashMap<String, CraftRecipe> result = new LinkedHashMap<String, CraftRecipe>();
        for (VillageArmorDefinition definition : ShinobiVillageArmorItems.definitions()) {
            CraftRecipe recipe = new CraftRecipe(definition, craftRequirements(definition.getSlot()));
            // The put returns the previous mapping, so a second definition with the same registry
            // path is caught here rather than silently replacing the first.
            if (result.put(recipe.getId(), recipe) != null) {
                throw new IllegalStateException("Duplicate armor forge recipe id: " + recipe.getId() + ".");
            }
        }
        // The hard count check fails class initialization if the definition list grows or shrinks
        // without this catalog being updated.
        if (result.size() != 17) {
            throw new IllegalStateException("Armor forge catalog must contain exactly 17 village armor recipes.");
        }
        return Collections.unmodifiableMap(result);
    }

    /**
     * Only HEAD, CHEST and FEET are supported, so any definition in another slot makes class
     * initialization throw.
     */
    private static List<ArmorForgeMaterialRequirement> craftRequirements(EquipmentSlotType slot) {
        List<ArmorForgeMaterialRequirement> result = new ArrayList<ArmorForgeMaterialRequirement>();
        if (slot == EquipmentSlotType.HEAD) {
            result.add(ArmorForgeMaterialRequirement.item(LEATHER, 2));
            result.add(ArmorForgeMaterialRequirement.item(IRON_INGOT, 1));
            // Wool is matched by item tag, so any wool variant counts toward the 2 pieces.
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
        for (EquipmentSlotType slot : new EquipmentSlotType[] {
            EquipmentSlotType.HEAD, EquipmentSlotType.CHEST, EquipmentSlotType.FEET
        }) {
            // Each slot gets three steps, BASE to iron, iron to gold and gold to chakra ore, with
            // per-slot amounts in head, chest, feet order; chest armor needs 8 iron ingots, then 8
            // gold, then 4 chakra ore.
            result.add(upgrade(slot, ArmorForgeTier.BASE, IRON_INGOT, amount(slot, 4, 8, 6)));
            result.add(upgrade(slot, ArmorForgeTier.IRON_REINFORCED, GOLD_INGOT, amount(slot, 4, 8, 6)));
            result.add(upgrade(slot, ArmorForgeTier.GOLD_REINFORCED, CHAKRA_ORE, amount(slot, 2, 4, 3)));
        }
        return Collections.unmodifiableList(result);
    }

    private static UpgradeCost upgrade(EquipmentSlotType slot, ArmorForgeTier currentTier,
        ResourceLocation materialId, int count) {

        return new UpgradeCost(slot, currentTier,
            Collections.singletonList(ArmorForgeMaterialRequirement.item(materialId, count)));
    }

    /**
     * Maps the slot to one of three amounts in head, chest, feet order and throws for any other
     * slot, matching craftRequirements.
     */
    private static int amount(EquipmentSlotType slot, int head, int chest, int feet) {
        if (slot == EquipmentSlotType.HEAD) {
            return head;
        }
        if (slot == EquipmentSlotType.CHEST) {
            return chest;
        }
        if (slot == EquipmentSlotType.FEET) {
            return feet;
        }
        throw new IllegalArgumentException("Unsupported village armor upgrade slot: " + slot + ".");
    }

    /**
     * An immutable recipe view over one armor definition; the id and registry path both come from
     * the definition's registry path.
     */
    public static final class CraftRecipe {
        private final VillageArmorDefinition definition;
        private final ResourceLocation registryId;
        private final List<ArmorForgeMaterialRequirement> requirements;

        private CraftRecipe(VillageArmorDefinition definition,
            List<ArmorForgeMaterialRequirement> requirements) {

            this.definition = definition;
            // The output item id is always in the iceeramen namespace, whatever the definition
            // returns.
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
            // Resolved from the Forge item registry on each call rather than cached, so it
            // reflects what is registered at that moment.
            Item item = ForgeRegistries.ITEMS.getValue(registryId);
            // A missing id or a non-village-armor item yields ItemStack.field_190927_a instead of
            // null.
            return item instanceof VillageArmorItem ? new ItemStack(item) : ItemStack.field_190927_a;
        }
    }

    public static final class UpgradeCost {
        private final EquipmentSlotType slot;
        private final ArmorForgeTier currentTier;
        private final ArmorForgeTier nextTier;
        private final List<ArmorForgeMaterialRequirement> requirements;

        /**
         * Derives nextTier from the current tier, so a cost can only ever describe a single
         * one-step upgrade.
         */
        private UpgradeCost(EquipmentSlotType slot, ArmorForgeTier currentTier,
            List<ArmorForgeMaterialRequirement> requirements) {

            ArmorForgeTier resolvedNext = currentTier.getNextTier();
            if (resolvedNext == null) {
                throw new IllegalArgumentException("Maximum armor tier cannot have an upgrade cost.");
            }
            this.slot = slot;
            this.currentTier = currentTier;
            this.nextTier = resolvedNext;
            // Copies the list so later changes to the caller's list cannot alter this cost.
            this.requirements = Collections.unmodifiableList(
                new ArrayList<ArmorForgeMaterialRequirement>(requirements));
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
            // Positive when the next tier adds armor; both values come from ArmorForgeTier for
            // this slot.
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
     * Describes a repair that always restores full durability; the factory guarantees 0 < damage
     * <= maxDamage.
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
            this.requirements = Collections.unmodifiableList(
                new ArrayList<ArmorForgeMaterialRequirement>(requirements));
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
            // Safe to divide because the factory rejects maxDamage <= 0; 30 of 100 gives 0.3.
            return (double) damage / (double) maxDamage;
        }

        public int getRepairedDamage() {
            // After repair there is no damage left, so this is always 0 and getRepairedDurability
            // is the full maximum.
            return 0;
        }

        public int getRepairedDurability() {
            return maxDamage;
        }

        public List<ArmorForgeMaterialRequirement> getRequirements() {
            return requirements;
        }

        public int getCoalCount() {
            // Returns the first coal ITEM entry, which the factory always places first in the
            // list; 0 only if no such entry exists.
            for (ArmorForgeMaterialRequirement requirement : requirements) {
                if (requirement.getKind() == ArmorForgeMaterialRequirement.Kind.ITEM
                    && COAL.equals(requirement.getMaterialId())) {
                    return requirement.getCount();
                }
            }
            return 0;
        }
    }
}
