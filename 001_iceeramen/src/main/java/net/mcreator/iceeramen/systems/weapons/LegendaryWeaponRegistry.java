/*
 * Defines the fixed set of seven legendary weapons, each named by its item id with three resource
 * items A, B and C, and derives from those the materials needed to upgrade at each tier. The
 * static block builds the list and an id index once and fails class loading on a duplicate id.
 * Lookups go through find, which rejects the flagged companion stacks of two weapons, or
 * findCombatIdentity, which accepts them; progression uses the first and the combat damage
 * multiplier the second.
 */
package net.mcreator.iceeramen.systems.weapons;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;

/** Seven legendary weapons and their crafting materials. */
public final class LegendaryWeaponRegistry
{
    public static final ResourceLocation IRON_INGOT =
            new ResourceLocation("minecraft", "iron_ingot");
    public static final ResourceLocation GOLD_INGOT =
            new ResourceLocation("minecraft", "gold_ingot");

    public static final ResourceLocation CHAKRA_ORE = itemId("chakra_ore");
    public static final ResourceLocation FIREWOOD = itemId("firewood");
    public static final ResourceLocation IRONWOOD = itemId("ironwood");
    public static final ResourceLocation STORMSTEEL = itemId("stormsteel");
    public static final ResourceLocation AEROGEL = itemId("aerogel");
    public static final ResourceLocation PEARLSTONE = itemId("pearlstone");
    public static final ResourceLocation BRIMSTONE = itemId("brimstone");

    /**
     * Boolean tag flags that mark a kiba_blades or kabutowari stack as a companion copy rather
     * than a weapon with its own progression.
     */
    private static final String KIBA_MIRROR_TAG = "IceeKibaOffhandMirror";
    private static final String KABUTOWARI_AXE_TAG = "IceeKabutowariOffhandAxe";
    private static final ResourceLocation KIBA_BLADES = itemId("kiba_blades");
    private static final ResourceLocation KABUTOWARI = itemId("kabutowari");

    private static final List<Definition> DEFINITIONS;
    private static final Map<ResourceLocation, Definition> BY_ITEM_ID;

    static
    {
        List<Definition> definitions = new ArrayList<>();
        // getDefinitions returns the weapons in this order, since the list and the linked map both
        // keep insertion order.
        definitions.add(definition("kubikiribocho", IRONWOOD, BRIMSTONE, PEARLSTONE));
        definitions.add(definition("samehada", PEARLSTONE, AEROGEL, STORMSTEEL));
        definitions.add(definition("hiramekarei", AEROGEL, PEARLSTONE, STORMSTEEL));
        definitions.add(definition("kiba_blades", STORMSTEEL, BRIMSTONE, AEROGEL));
        definitions.add(definition("nuibari", IRONWOOD, PEARLSTONE, AEROGEL));
        definitions.add(definition("shibuki", FIREWOOD, BRIMSTONE, STORMSTEEL));
        definitions.add(definition("kabutowari", IRONWOOD, BRIMSTONE, FIREWOOD));

        Map<ResourceLocation, Definition> byItemId = new LinkedHashMap<>();
        for (Definition definition : definitions)
        {
            // put returns the earlier value when an id repeats, so a second definition for the
            // same item stops class loading with an exception.
            if (byItemId.put(definition.getItemId(), definition) != null)
            {
                throw new IllegalStateException("Duplicate legendary sword definition: "
                        + definition.getItemId() + ".");
            }
        }
        DEFINITIONS = Collections.unmodifiableList(definitions);
        BY_ITEM_ID = Collections.unmodifiableMap(byItemId);
    }

    private LegendaryWeaponRegistry()
    {
    }

    public static List<Definition> getDefinitions()
    {
        // Unmodifiable, so callers cannot add or remove weapons at runtime.
        return DEFINITIONS;
    }

    @Nullable
    public static Definition get(ResourceLocation itemId)
    {
        // A null id or an id outside the seven definitions yields null.
        return itemId == null ? null : BY_ITEM_ID.get(itemId);
    }

    /** Progression identity; virtual Kiba/Kabutowari companion stacks are excluded. */
    @Nullable
    public static Definition find(ItemStack stack)
    {
        // Empty stacks, items without a registry name and companion copies all give null, so none
        // of them take part in progression.
        if (stack == null || stack.func_190926_b() || stack.func_77973_b().getRegistryName() == null
                || isVirtualCompanion(stack))
        {
            return null;
        }
        return get(stack.func_77973_b().getRegistryName());
    }

    /** Like find, but also accepts virtual companion stacks. */
    @Nullable
    public static Definition findCombatIdentity(ItemStack stack)
    {
        if (stack == null || stack.func_190926_b() || stack.func_77973_b().getRegistryName() == null)
        {
            return null;
        }
        return get(stack.func_77973_b().getRegistryName());
    }

    public static boolean isVirtualCompanion(ItemStack stack)
    {
        // A tag must exist before the flags are read; a stack of either weapon without its
        // matching flag is a normal weapon.
        if (stack == null || stack.func_190926_b() || !stack.func_77942_o()
                || stack.func_77973_b().getRegistryName() == null)
        {
            return false;
        }
        ResourceLocation itemId = stack.func_77973_b().getRegistryName();
        // Each flag only applies to its own item: the Kiba flag on a kabutowari stack has no
        // effect.
        return KIBA_BLADES.equals(itemId) && stack.func_77978_p().func_74767_n(KIBA_MIRROR_TAG)
                || KABUTOWARI.equals(itemId) && stack.func_77978_p().func_74767_n(KABUTOWARI_AXE_TAG);
    }

    /**
     * Resource a is needed from tier one, b from tier three, and c only at tier four.
     */
    private static Definition definition(String itemPath, ResourceLocation a,
            ResourceLocation b, ResourceLocation c)
    {
        return new Definition(itemId(itemPath), a, b, c);
    }

    private static ResourceLocation itemId(String path)
    {
        return new ResourceLocation("iceeramen", path);
    }

    public static final class Definition
    {
        private final ResourceLocation itemId;
        private final ResourceLocation resourceA;
        private final ResourceLocation resourceB;
        private final ResourceLocation resourceC;
        private final Map<LegendaryWeaponTier, List<MaterialRequirement>> requirements;

        private Definition(ResourceLocation itemId, ResourceLocation a,
                ResourceLocation b, ResourceLocation c)
        {
            if (itemId == null || a == null || b == null || c == null)
            {
                throw new IllegalArgumentException("Legendary sword definition requires an item and three resources.");
            }
            this.itemId = itemId;
            this.resourceA = a;
            this.resourceB = b;
            this.resourceC = c;

            Map<LegendaryWeaponTier, List<MaterialRequirement>> byTier =
                    new EnumMap<>(LegendaryWeaponTier.class);
            // Each entry lists what a stack at that tier must commit to advance. For kubikiribocho
            // (A ironwood, B brimstone, C pearlstone), tier one needs 12 iron ingots and 5
            // ironwood, tier three 16 iron ingots, 12 ironwood and 12 brimstone, and tier four 20
            // chakra ore, 16 brimstone and 16 pearlstone.
            byTier.put(LegendaryWeaponTier.TIER_ONE, requirements(
                    requirement(IRON_INGOT, 12), requirement(a, 5)));
            byTier.put(LegendaryWeaponTier.TIER_TWO, requirements(
                    requirement(GOLD_INGOT, 10), requirement(CHAKRA_ORE, 8), requirement(a, 8)));
            byTier.put(LegendaryWeaponTier.TIER_THREE, requirements(
                    requirement(IRON_INGOT, 16), requirement(a, 12), requirement(b, 12)));
            byTier.put(LegendaryWeaponTier.TIER_FOUR, requirements(
                    requirement(CHAKRA_ORE, 20), requirement(b, 16), requirement(c, 16)));
            // The last tier has nothing to upgrade to, so its list is empty.
            byTier.put(LegendaryWeaponTier.TIER_FIVE, Collections.emptyList());
            this.requirements = Collections.unmodifiableMap(byTier);
        }

        public ResourceLocation getItemId()
        {
            return this.itemId;
        }

        public ResourceLocation getResourceA()
        {
            return this.resourceA;
        }

        public ResourceLocation getResourceB()
        {
            return this.resourceB;
        }

        public ResourceLocation getResourceC()
        {
            return this.resourceC;
        }

        /**
         * Joins namespace and path, so the samehada id gives item.iceeramen.samehada.
         */
        public String getTranslationKey()
        {
            return "item." + this.itemId.func_110624_b() + "." + this.itemId.func_110623_a();
        }

        public List<MaterialRequirement> getRequirements(LegendaryWeaponTier tier)
        {
            List<MaterialRequirement> result = this.requirements.get(tier);
            // A tier with no entry, null included, yields an empty list rather than null.
            return result == null ? Collections.emptyList() : result;
        }

        private static List<MaterialRequirement> requirements(MaterialRequirement... values)
        {
            List<MaterialRequirement> result = new ArrayList<>();
            if (values != null)
            {
                Collections.addAll(result, values);
            }
            return Collections.unmodifiableList(result);
        }

        private static MaterialRequirement requirement(ResourceLocation itemId, int count)
        {
            return new MaterialRequirement(itemId, count);
        }
    }

    public static final class MaterialRequirement
    {
        private final ResourceLocation itemId;
        private final int count;

        /**
         * Zero or negative counts are rejected, so each listed requirement asks for at least one
         * item.
         */
        private MaterialRequirement(ResourceLocation itemId, int count)
        {
            if (itemId == null || count <= 0)
            {
                throw new IllegalArgumentException("Legendary material requirement must have an item and positive count.");
            }
            this.itemId = itemId;
            this.count = count;
        }

        public ResourceLocation getItemId()
        {
            return this.itemId;
        }

        public int getCount()
        {
            return this.count;
        }

        /**
         * Same pattern as Definition, so the iron ingot requirement gives
         * item.minecraft.iron_ingot.
         */
        public String getTranslationKey()
        {
            return "item." + this.itemId.func_110624_b() + "." + this.itemId.func_110623_a();
        }
    }
}
