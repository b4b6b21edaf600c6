/*
 * Turns a compound NBT payload into a read-only snapshot of an armor forge session: header fields,
 * three capped lists of recipe, upgrade and repair entries each carrying up to four material
 * costs, and an optional action result. The static decode is the only way to build one. It checks
 * identifiers, counts and ranges in order and throws IllegalArgumentException at the first bad
 * value, so a snapshot either decodes whole or not at all. Each nested view has a private decode
 * called from the outer decode or decodeCosts, sharing the outer static cleaners and range checks.
 * Callers then read the getters or look entries up with the three find methods.
 */
package net.mcreator.iceeramen.client.blacksmithing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.mcreator.iceeramen.systems.blacksmithing.ArmorForgeSlotReference;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.util.math.BlockPos;

public final class ArmorForgeSnapshot {
    /**
     * Payloads carrying any other schema number are rejected before any other field is read.
     */
    public static final int SCHEMA = 3;
    /**
     * The list caps are checked against the raw list size before any entry of that list is
     * decoded, so an oversized list fails without decoding entries.
     */
    private static final int MAX_RECIPES = 23;
    private static final int MAX_UPGRADES = 36;
    private static final int MAX_REPAIRS = 40;
    private static final int MAX_COSTS = 4;
    /**
     * Inclusive upper bound shared by material counts, durability values and the equipped armor
     * count; zero is allowed wherever boundedCount is used.
     */
    private static final int MAX_COUNT = 1_000_000;

    private final UUID sessionId;
    private final BlockPos rootPos;
    private final String dimensionId;
    /**
     * Never negative; decode rejects a revision below zero.
     */
    private final long revision;
    private final List<RecipeView> recipes;
    private final List<UpgradeView> upgrades;
    private final List<RepairView> repairs;
    private final int equippedArmorCount;
    private final boolean terminal;
    /**
     * Control characters are stripped and the text is cut to 256 characters; it may be empty.
     */
    private final String terminalMessage;
    /**
     * Null when the payload's has_result flag is false.
     */
    private final ActionResult actionResult;

    /**
     * Each list is copied into a new ArrayList and wrapped as unmodifiable, so later changes to
     * the lists decode built cannot show through, and the getters return lists that reject
     * modification.
     */
    private ArmorForgeSnapshot(UUID sessionId, BlockPos rootPos, String dimensionId, long revision,
                               List<RecipeView> recipes, List<UpgradeView> upgrades, List<RepairView> repairs,
                               int equippedArmorCount,
                               boolean terminal, String terminalMessage,
                               ActionResult actionResult) {
        this.sessionId = sessionId;
        this.rootPos = rootPos;
        this.dimensionId = dimensionId;
        this.revision = revision;
        this.recipes = Collections.unmodifiableList(new ArrayList<>(recipes));
        this.upgrades = Collections.unmodifiableList(new ArrayList<>(upgrades));
        this.repairs = Collections.unmodifiableList(new ArrayList<>(repairs));
        this.equippedArmorCount = equippedArmorCount;
        this.terminal = terminal;
        this.terminalMessage = terminalMessage;
        this.actionResult = actionResult;
    }

    public static ArmorForgeSnapshot decode(CompoundNBT payload) {
        // The header is checked before anything else: a null payload, a schema other than SCHEMA,
        // or a missing session UUID all fail with the same message.
        if (payload == null || payload.func_74762_e("schema") != SCHEMA
                || !payload.func_186855_b("session_id")) {
            throw new IllegalArgumentException("Invalid armor forge snapshot header.");
        }
        UUID sessionId = payload.func_186857_a("session_id");
        // The root position is stored packed into a single long and unpacked here.
        BlockPos root = BlockPos.func_218283_e(payload.func_74763_f("root"));
        // The dimension must be a namespaced id such as "minecraft:overworld", at most 64
        // characters after trimming and lowercasing.
        String dimension = cleanId(payload.func_74779_i("dimension"), 64, true);
        long revision = payload.func_74763_f("revision");
        if (revision < 0L)
            throw new IllegalArgumentException("Invalid armor forge snapshot revision.");
        List<RecipeView> recipes = new ArrayList<>();
        // Entries are read as compounds and decoded in list order, so the snapshot keeps the
        // payload's ordering; one bad entry aborts the whole decode.
        ListNBT recipeTags = payload.func_150295_c("recipes", 10);
        if (recipeTags.size() > MAX_RECIPES)
            throw new IllegalArgumentException("Armor forge recipe catalog is too large.");
        for (int index = 0; index < recipeTags.size(); index++)
            recipes.add(RecipeView.decode(recipeTags.func_150305_b(index)));
        List<UpgradeView> upgrades = new ArrayList<>();
        ListNBT upgradeTags = payload.func_150295_c("upgrades", 10);
        if (upgradeTags.size() > MAX_UPGRADES)
            throw new IllegalArgumentException("Armor forge inventory view is too large.");
        for (int index = 0; index < upgradeTags.size(); index++)
            upgrades.add(UpgradeView.decode(upgradeTags.func_150305_b(index)));
        List<RepairView> repairs = new ArrayList<>();
        ListNBT repairTags = payload.func_150295_c("repairs", 10);
        if (repairTags.size() > MAX_REPAIRS)
            throw new IllegalArgumentException("Armor forge repair view is too large.");
        for (int index = 0; index < repairTags.size(); index++)
            repairs.add(RepairView.decode(repairTags.func_150305_b(index)));
        // Rejected outside 0 to 1,000,000 like any material count.
        int equippedCount = boundedCount(payload.func_74762_e("equipped_count"));
        boolean terminal = payload.func_74767_n("terminal");
        String terminalMessage = cleanText(payload.func_74779_i("terminal_message"), 256);
        // The result fields sit in this same top-level compound under result_* keys rather than a
        // nested tag, and are only parsed when the flag is set.
        ActionResult result = payload.func_74767_n("has_result") ? ActionResult.decode(payload) : null;
        return new ArmorForgeSnapshot(sessionId, root, dimension, revision, recipes, upgrades,
                repairs, equippedCount,
                terminal, terminalMessage, result);
    }

    public UUID getSessionId() {
        return sessionId;
    }

    public BlockPos getRootPos() {
        return rootPos;
    }

    public String getDimensionId() {
        return dimensionId;
    }

    public long getRevision() {
        return revision;
    }

    public List<RecipeView> getRecipes() {
        return recipes;
    }

    public List<UpgradeView> getUpgrades() {
        return upgrades;
    }

    public List<RepairView> getRepairs() {
        return repairs;
    }

    public int getEquippedArmorCount() {
        return equippedArmorCount;
    }

    public boolean isTerminal() {
        return terminal;
    }

    public String getTerminalMessage() {
        return terminalMessage;
    }

    public ActionResult getActionResult() {
        return actionResult;
    }

    /**
     * Linear scan returning the first recipe whose id matches, or null. Stored ids are lowercased
     * by cleanId, so a mixed-case query such as "Helmet_A" never matches, and a null query returns
     * null.
     */
    public RecipeView findRecipe(String id) {
        for (RecipeView recipe : recipes) {
            if (recipe.getRecipeId().equals(id))
                return recipe;
        }
        return null;
    }

    /**
     * Returns the first upgrade entry for the inventory slot (0 to 35 after decoding), or null
     * when that slot has no entry.
     */
    public UpgradeView findUpgrade(int inventorySlot) {
        for (UpgradeView upgrade : upgrades) {
            if (upgrade.getInventorySlot() == inventorySlot)
                return upgrade;
        }
        return null;
    }

    /**
     * Matches on the opaque slot id validated in RepairView.decode and returns the first hit, or
     * null.
     */
    public RepairView findRepair(int slotId) {
        for (RepairView repair : repairs) {
            if (repair.getSlotId() == slotId)
                return repair;
        }
        return null;
    }

    /**
     * Shared by all three view decoders. It rejects more than four cost entries before decoding
     * any of them and returns an unmodifiable list, which is empty when the key is absent or the
     * list is empty.
     */
    private static List<MaterialView> decodeCosts(CompoundNBT payload) {
        ListNBT tags = payload.func_150295_c("costs", 10);
        if (tags.size() > MAX_COSTS)
            throw new IllegalArgumentException("Armor forge cost list is too large.");
        List<MaterialView> costs = new ArrayList<>();
        for (int index = 0; index < tags.size(); index++)
            costs.add(MaterialView.decode(tags.func_150305_b(index)));
        return Collections.unmodifiableList(costs);
    }

    /**
     * Trims and lowercases with the root locale before matching, so " Minecraft:Iron_Ingot "
     * becomes "minecraft:iron_ingot". An empty result, an overlong one or a pattern mismatch
     * throws; a null value becomes empty and therefore throws.
     */
    private static String cleanId(String value, int maxLength, boolean namespaced) {
        String clean = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        // A namespaced id needs exactly one colon with a non-empty part on each side, and only the
        // path may contain "/". Plain ids allow just lowercase letters, digits and underscores, so
        // "iron-ingot" fails.
        String pattern = namespaced ? "[a-z0-9_.-]+:[a-z0-9_./-]+" : "[a-z0-9_]+";
        if (clean.isEmpty() || clean.length() > maxLength || !clean.matches(pattern))
            throw new IllegalArgumentException("Invalid armor forge identifier.");
        return clean;
    }

    /**
     * Never throws: it trims, drops every ISO control character and keeps at most maxLength of the
     * remaining characters. For example, "Hi\nthere" with a limit of 4 gives "Hith"; null gives
     * "".
     */
    private static String cleanText(String value, int maxLength) {
        String source = value == null ? "" : value.trim();
        StringBuilder clean = new StringBuilder();
        // The length test counts kept characters, so dropped control characters do not use up the
        // limit.
        for (int index = 0; index < source.length() && clean.length() < maxLength; index++) {
            char character = source.charAt(index);
            if (!Character.isISOControl(character))
                clean.append(character);
        }
        return clean.toString();
    }

    /**
     * Accepts 0 through 1,000,000 inclusive and throws otherwise, so both negative and oversized
     * counts abort the decode.
     */
    private static int boundedCount(int value) {
        if (value < 0 || value > MAX_COUNT)
            throw new IllegalArgumentException("Invalid armor forge material count.");
        return value;
    }

    /**
     * Unlike plain reads, an absent key throws here instead of being taken as a value. A present
     * key is then range-checked by boundedCount.
     */
    private static int requiredDurability(CompoundNBT payload, String key) {
        if (!payload.func_150297_b(key, 99))
            throw new IllegalArgumentException("Armor forge snapshot is missing " + key + ".");
        return boundedCount(payload.func_74762_e(key));
    }

    /**
     * Rejects NaN, infinities and anything outside 0.0 to 40.0 inclusive.
     */
    private static double boundedArmor(double value) {
        if (!Double.isFinite(value) || value < 0.0D || value > 40.0D)
            throw new IllegalArgumentException("Invalid armor forge armor value.");
        return value;
    }

    private static double requiredArmor(CompoundNBT payload, String key) {
        if (!payload.func_150297_b(key, 99))
            throw new IllegalArgumentException("Armor forge snapshot is missing " + key + ".");
        return boundedArmor(payload.func_74769_h(key));
    }

    /**
     * Same range as armor, kept separate so the error message names toughness.
     */
    private static double boundedToughness(double value) {
        if (!Double.isFinite(value) || value < 0.0D || value > 40.0D)
            throw new IllegalArgumentException("Invalid armor forge toughness value.");
        return value;
    }

    private static double requiredToughness(CompoundNBT payload, String key) {
        if (!payload.func_150297_b(key, 99))
            throw new IllegalArgumentException("Armor forge snapshot is missing " + key + ".");
        return boundedToughness(payload.func_74769_h(key));
    }

    /**
     * One craftable armor piece in the catalog, with its stats, material costs and whether it can
     * be crafted now; disabledReason may be empty.
     */
    public static final class RecipeView {
        private final String recipeId;
        private final String registryPath;
        private final String villageId;
        private final String variantId;
        private final String slotId;
        private final double armor;
        private final double toughness;
        private final List<MaterialView> costs;
        private final boolean craftable;
        private final String disabledReason;

        private RecipeView(String recipeId, String registryPath, String villageId, String variantId,
                           String slotId, double armor, double toughness,
                           List<MaterialView> costs, boolean craftable, String disabledReason) {
            this.recipeId = recipeId;
            this.registryPath = registryPath;
            this.villageId = villageId;
            this.variantId = variantId;
            this.slotId = slotId;
            this.armor = armor;
            this.toughness = toughness;
            this.costs = costs;
            this.craftable = craftable;
            this.disabledReason = disabledReason;
        }

        /**
         * Every identifier must pass cleanId and both stats must be present and in range;
         * craftable is read as-is without being cross-checked against the costs.
         */
        private static RecipeView decode(CompoundNBT payload) {
            return new RecipeView(cleanId(payload.func_74779_i("recipe_id"), 64, false),
                    cleanId(payload.func_74779_i("item_id"), 96, true),
                    cleanId(payload.func_74779_i("village"), 24, false),
                    cleanId(payload.func_74779_i("variant"), 32, false),
                    cleanId(payload.func_74779_i("slot"), 16, false),
                    requiredArmor(payload, "armor"), requiredToughness(payload, "toughness"),
                    decodeCosts(payload), payload.func_74767_n("craftable"),
                    cleanText(payload.func_74779_i("disabled_reason"), 160));
        }

        public String getRecipeId() {
            return recipeId;
        }

        public String getRegistryPath() {
            return registryPath;
        }

        public String getVillageId() {
            return villageId;
        }

        public String getVariantId() {
            return variantId;
        }

        public String getSlotId() {
            return slotId;
        }

        public double getArmor() {
            return armor;
        }

        public double getToughness() {
            return toughness;
        }

        public List<MaterialView> getCosts() {
            return costs;
        }

        public boolean isCraftable() {
            return craftable;
        }

        public String getDisabledReason() {
            return disabledReason;
        }
    }

    /**
     * An armor item in an inventory slot with its current stats and the stats it would have at
     * nextTier, plus the upgrade costs.
     */
    public static final class UpgradeView {
        private final int inventorySlot;
        private final ItemStack stack;
        private final String registryPath;
        private final int tier;
        private final int nextTier;
        private final double armor;
        private final double nextArmor;
        private final double toughness;
        private final double nextToughness;
        private final int currentDurability;
        private final int maximumDurability;
        private final int nextCurrentDurability;
        private final int nextMaximumDurability;
        private final List<MaterialView> costs;
        private final boolean upgradeable;
        private final String disabledReason;

        private UpgradeView(int inventorySlot, ItemStack stack, String registryPath, int tier, int nextTier,
                            double armor, double nextArmor, double toughness, double nextToughness,
                            int currentDurability, int maximumDurability,
                            int nextCurrentDurability, int nextMaximumDurability,
                            List<MaterialView> costs, boolean upgradeable, String disabledReason) {
            this.inventorySlot = inventorySlot;
            this.stack = stack.func_77946_l();
            this.registryPath = registryPath;
            this.tier = tier;
            this.nextTier = nextTier;
            this.armor = armor;
            this.nextArmor = nextArmor;
            this.toughness = toughness;
            this.nextToughness = nextToughness;
            this.currentDurability = currentDurability;
            this.maximumDurability = maximumDurability;
            this.nextCurrentDurability = nextCurrentDurability;
            this.nextMaximumDurability = nextMaximumDurability;
            this.costs = costs;
            this.upgradeable = upgradeable;
            this.disabledReason = disabledReason;
        }

        /**
         * Slot and tier ranges are checked first, then the item, then the eight required numeric
         * stats, then the cross-field rules, so the first failing check decides the message.
         */
        private static UpgradeView decode(CompoundNBT payload) {
            int inventorySlot = payload.func_74762_e("inventory_slot");
            int tier = payload.func_74762_e("tier");
            int nextTier = payload.func_74762_e("next_tier");
            // Slots 0 to 35 and tiers 1 to 4 are accepted. nextTier may equal tier, which is how
            // an entry with no further upgrade is carried.
            if (inventorySlot < 0 || inventorySlot > 35 || tier < 1 || tier > 4
                    || nextTier < tier || nextTier > 4)
                throw new IllegalArgumentException("Invalid armor forge upgrade entry.");
            // A missing or unreadable stack tag yields an empty stack, which is rejected here.
            ItemStack stack = ItemStack.func_199557_a(payload.func_74775_l("stack"));
            if (stack.func_190926_b())
                throw new IllegalArgumentException("Armor forge upgrade entry has no item.");
            double armor = requiredArmor(payload, "armor");
            double nextArmor = requiredArmor(payload, "next_armor");
            double toughness = requiredToughness(payload, "toughness");
            double nextToughness = requiredToughness(payload, "next_toughness");
            int currentDurability = requiredDurability(payload, "current_durability");
            int maximumDurability = requiredDurability(payload, "max_durability");
            int nextCurrentDurability = requiredDurability(payload, "next_current_durability");
            int nextMaximumDurability = requiredDurability(payload, "next_max_durability");
            // The upgraded values may never be worse than the current ones. Maximum durability
            // must be positive, and current must not exceed maximum at either stage. For example,
            // tier 2 to 3 with durability 250/300 to 350/400 passes, while 250/300 to 200/400
            // fails because next current is lower.
            if (nextArmor < armor || nextToughness < toughness || maximumDurability <= 0
                    || currentDurability > maximumDurability
                    || nextMaximumDurability < maximumDurability
                    || nextCurrentDurability < currentDurability
                    || nextCurrentDurability > nextMaximumDurability
                    || (nextTier == tier && (nextCurrentDurability != currentDurability
                    || nextMaximumDurability != maximumDurability)))
                throw new IllegalArgumentException("Armor forge upgrade attributes or durability are invalid.");
            return new UpgradeView(inventorySlot, stack,
                    cleanId(payload.func_74779_i("item_id"), 96, true), tier, nextTier,
                    armor, nextArmor, toughness, nextToughness, currentDurability, maximumDurability,
                    nextCurrentDurability, nextMaximumDurability,
                    decodeCosts(payload), payload.func_74767_n("upgradeable"),
                    cleanText(payload.func_74779_i("disabled_reason"), 160));
        }

        public int getInventorySlot() {
            return inventorySlot;
        }

        public ItemStack getStack() {
            return stack.func_77946_l();
        }

        public String getRegistryPath() {
            return registryPath;
        }

        public int getTier() {
            return tier;
        }

        public int getNextTier() {
            return nextTier;
        }

        public double getArmor() {
            return armor;
        }

        public double getNextArmor() {
            return nextArmor;
        }

        /**
         * Never negative after decoding, since decode requires nextArmor to be at least armor; the
         * same holds for the toughness and maximum-durability deltas below.
         */
        public double getArmorDelta() {
            return nextArmor - armor;
        }

        public double getToughness() {
            return toughness;
        }

        public double getNextToughness() {
            return nextToughness;
        }

        public double getToughnessDelta() {
            return nextToughness - toughness;
        }

        public int getCurrentDurability() {
            return currentDurability;
        }

        public int getMaximumDurability() {
            return maximumDurability;
        }

        public int getNextCurrentDurability() {
            return nextCurrentDurability;
        }

        public int getNextMaximumDurability() {
            return nextMaximumDurability;
        }

        public int getMaximumDurabilityDelta() {
            return nextMaximumDurability - maximumDurability;
        }

        public List<MaterialView> getCosts() {
            return costs;
        }

        public boolean isUpgradeable() {
            return upgradeable;
        }

        /**
         * Decode caps tier at 4, so this is true only for tier 4.
         */
        public boolean isMaximumTier() {
            return tier >= 4;
        }

        public String getDisabledReason() {
            return disabledReason;
        }
    }

    /**
     * A damaged armor piece referenced by an opaque slot id, with a display label, the durability
     * it would be restored to, and the repair costs.
     */
    public static final class RepairView {
        private final int slotId;
        private final String slotLabel;
        private final ItemStack stack;
        private final String registryPath;
        private final int tier;
        private final int currentDurability;
        private final int maxDurability;
        private final int resultDurability;
        private final int damagePercent;
        private final List<MaterialView> costs;
        private final boolean repairable;
        private final String disabledReason;

        private RepairView(int slotId, String slotLabel, ItemStack stack, String registryPath,
                           int tier, int currentDurability, int maxDurability, int resultDurability,
                           int damagePercent, List<MaterialView> costs, boolean repairable,
                           String disabledReason) {
            this.slotId = slotId;
            this.slotLabel = slotLabel;
            this.stack = stack.func_77946_l();
            this.registryPath = registryPath;
            this.tier = tier;
            this.currentDurability = currentDurability;
            this.maxDurability = maxDurability;
            this.resultDurability = resultDurability;
            this.damagePercent = damagePercent;
            this.costs = costs;
            this.repairable = repairable;
            this.disabledReason = disabledReason;
        }

        private static RepairView decode(CompoundNBT payload) {
            int slotId = payload.func_74762_e("slot_id");
            int tier = payload.func_74762_e("tier");
            int current = payload.func_74762_e("current_durability");
            int maximum = payload.func_74762_e("max_durability");
            int result = payload.func_74762_e("result_durability");
            int damagePercent = payload.func_74762_e("damage_percent");
            // The opaque id must pass ArmorForgeSlotReference's check. Current must lie in 0 to
            // maximum, with maximum in 1 to 1,000,000. The result must equal maximum exactly, so a
            // repair always restores full durability. Damage percent must lie in 0 to 100; it is
            // not cross-checked against the durabilities.
            if (!ArmorForgeSlotReference.isValidOpaqueId(slotId) || tier < 1 || tier > 4 || maximum <= 0
                    || maximum > MAX_COUNT || current < 0 || current > maximum
                    || result < current || result != maximum
                    || damagePercent < 0 || damagePercent > 100)
                throw new IllegalArgumentException("Invalid armor forge repair entry.");
            ItemStack stack = ItemStack.func_199557_a(payload.func_74775_l("stack"));
            if (stack.func_190926_b())
                throw new IllegalArgumentException("Armor forge repair entry has no item.");
            // The label is cleaned before the emptiness test, so a label made only of whitespace
            // or control characters is rejected.
            String slotLabel = cleanText(payload.func_74779_i("slot_label"), 48);
            if (slotLabel.isEmpty())
                throw new IllegalArgumentException("Armor forge repair entry has no slot label.");
            return new RepairView(slotId, slotLabel, stack,
                    cleanId(payload.func_74779_i("item_id"), 96, true), tier, current, maximum,
                    result, damagePercent, decodeCosts(payload), payload.func_74767_n("repairable"),
                    cleanText(payload.func_74779_i("disabled_reason"), 160));
        }

        public int getSlotId() {
            return slotId;
        }

        public String getSlotLabel() {
            return slotLabel;
        }

        public ItemStack getStack() {
            return stack.func_77946_l();
        }

        public String getRegistryPath() {
            return registryPath;
        }

        public int getTier() {
            return tier;
        }

        public int getCurrentDurability() {
            return currentDurability;
        }

        public int getMaxDurability() {
            return maxDurability;
        }

        public int getResultDurability() {
            return resultDurability;
        }

        public int getDamagePercent() {
            return damagePercent;
        }

        public List<MaterialView> getCosts() {
            return costs;
        }

        public boolean isRepairable() {
            return repairable;
        }

        /**
         * True when nothing is left to repair; decode keeps current at most maximum, so in
         * practice this means current equals maximum.
         */
        public boolean isFullyRepaired() {
            return currentDurability >= maxDurability;
        }

        public String getDisabledReason() {
            return disabledReason;
        }
    }

    /**
     * One cost line: a plain kind id, a namespaced item id, and required versus available counts,
     * each in 0 to 1,000,000.
     */
    public static final class MaterialView {
        private final String kind;
        private final String itemId;
        private final int required;
        private final int available;

        private MaterialView(String kind, String itemId, int required, int available) {
            this.kind = kind;
            this.itemId = itemId;
            this.required = required;
            this.available = available;
        }

        private static MaterialView decode(CompoundNBT payload) {
            return new MaterialView(cleanId(payload.func_74779_i("kind"), 24, false),
                    cleanId(payload.func_74779_i("item_id"), 96, true),
                    boundedCount(payload.func_74762_e("required")),
                    boundedCount(payload.func_74762_e("available")));
        }

        public String getKind() {
            return kind;
        }

        public String getItemId() {
            return itemId;
        }

        public int getRequired() {
            return required;
        }

        public int getAvailable() {
            return available;
        }

        /**
         * Equal counts are enough: required 3 with available 3 is affordable, and a required count
         * of 0 is always affordable.
         */
        public boolean isAffordable() {
            return available >= required;
        }
    }

    /**
     * Outcome of the last forge action, identified by a nonce that callers can compare between
     * snapshots.
     */
    public static final class ActionResult {
        private final int nonce;
        private final String action;
        private final String status;
        private final String message;

        private ActionResult(int nonce, String action, String status, String message) {
            this.nonce = nonce;
            this.action = action;
            this.status = status;
            this.message = message;
        }

        /**
         * The nonce must lie in 1 to 1,000,000,000, so zero and negatives are rejected. Action and
         * status must be plain lowercase ids of up to 16 characters.
         */
        private static ActionResult decode(CompoundNBT payload) {
            int nonce = payload.func_74762_e("result_nonce");
            if (nonce <= 0 || nonce > 1_000_000_000)
                throw new IllegalArgumentException("Invalid armor forge result nonce.");
            return new ActionResult(nonce,
                    cleanId(payload.func_74779_i("result_action"), 16, false),
                    cleanId(payload.func_74779_i("result_status"), 16, false),
                    cleanText(payload.func_74779_i("result_message"), 256));
        }

        public int getNonce() {
            return nonce;
        }

        public String getAction() {
            return action;
        }

        public String getStatus() {
            return status;
        }

        public String getMessage() {
            return message;
        }

        /**
         * Status was lowercased by cleanId, so a payload status of "SUCCESS" also counts; any
         * other status is treated as not successful.
         */
        public boolean isSuccess() {
            return "success".equals(status);
        }
    }
}
