/*
 * Builds, once at class load, an immutable table of upgrade bills for two weapon families and
 * answers lookups by item id or item stack. Sword entries derive their tier one to five bills from
 * three per-weapon resources. Halloween entries get a fixed bill with one signature material in
 * tier three, and both families end in an empty fifth tier. Stack lookups through find first rule
 * out offhand companion copies marked by NBT flags, while findCombatIdentity resolves the unsealed
 * Hiramekarei to the sealed weapon's definition.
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

/**
 * Identity and forging requirements for the upgradeable weapon families.
 * Halloween weapons add a signature material to their third tier.
 */
public final class LegendaryWeaponRegistry {

	public static final ResourceLocation IRON_INGOT = new ResourceLocation("minecraft", "iron_ingot");
	public static final ResourceLocation GOLD_INGOT = new ResourceLocation("minecraft", "gold_ingot");
	/**
	 * Mod-namespaced ids built by itemId; the two ids above are vanilla items.
	 */
	public static final ResourceLocation CHAKRA_ORE = itemId("chakra_ore");
	public static final ResourceLocation FIREWOOD = itemId("firewood");
	public static final ResourceLocation IRONWOOD = itemId("ironwood");
	public static final ResourceLocation STORMSTEEL = itemId("stormsteel");
	public static final ResourceLocation AEROGEL = itemId("aerogel");
	public static final ResourceLocation PEARLSTONE = itemId("pearlstone");
	public static final ResourceLocation BRIMSTONE = itemId("brimstone");
	// NBT flags that mark offhand companion copies of a weapon.
	private static final String KIBA_MIRROR_TAG = "IceeKibaOffhandMirror";
	private static final String KABUTOWARI_AXE_TAG = "IceeKabutowariOffhandAxe";
	private static final String HIRAMEKAREI_MIRROR_TAG = "IceeHiramekareiOffhandMirror";
	/**
	 * Item ids that isVirtualCompanion pairs with the NBT flags above.
	 */
	private static final ResourceLocation KIBA_BLADES = itemId("kiba_blades");
	private static final ResourceLocation KABUTOWARI = itemId("kabutowari");
	// The unsealed Hiramekarei shares the sealed weapon's definition.
	private static final ResourceLocation HIRAMEKAREI = itemId("hiramekarei");
	private static final ResourceLocation HIRAMEKAREI_UNSEALED = itemId("hiramekarei_chakra_infused");

	/**
	 * Definitions in insertion order: the seven swords first, then the Halloween weapons in the
	 * order they are added below.
	 */
	private static final List<Definition> DEFINITIONS;
	/**
	 * The same definitions keyed by item id, so get is a single map lookup.
	 */
	private static final Map<ResourceLocation, Definition> BY_ITEM_ID;

	static {
		List<Definition> definitions = new ArrayList<>();
		// Example: Kubikiribocho has A = ironwood, B = brimstone and C = pearlstone, so tier one
		// is 12 iron ingots + 5 ironwood, tier three is 16 iron + 12 ironwood + 12 brimstone, and
		// tier four is 20 chakra ore + 16 brimstone + 16 pearlstone.
		definitions.add(definition("kubikiribocho", IRONWOOD, BRIMSTONE, PEARLSTONE));
		definitions.add(definition("samehada", PEARLSTONE, AEROGEL, STORMSTEEL));
		definitions.add(definition("hiramekarei", AEROGEL, PEARLSTONE, STORMSTEEL));
		definitions.add(definition("kiba_blades", STORMSTEEL, BRIMSTONE, AEROGEL));
		definitions.add(definition("nuibari", IRONWOOD, PEARLSTONE, AEROGEL));
		definitions.add(definition("shibuki", FIREWOOD, BRIMSTONE, STORMSTEEL));
		definitions.add(definition("kabutowari", IRONWOOD, BRIMSTONE, FIREWOOD));
		// Halloween weapons each use one signature material.
		halloween(definitions, HalloweenWeapon.CANDY_CORN_KUNAI, FIREWOOD);
		halloween(definitions, HalloweenWeapon.BAT_WING_SHURIKEN, STORMSTEEL);
		halloween(definitions, HalloweenWeapon.TOMBSTONE_TANTO, IRONWOOD);
		halloween(definitions, HalloweenWeapon.PUMPKIN_FUMA_SHURIKEN, FIREWOOD);
		halloween(definitions, HalloweenWeapon.REAPER_KUSARIGAMA, STORMSTEEL);
		halloween(definitions, HalloweenWeapon.SPIDER_FANG_CHAKRA_BLADE, STORMSTEEL);
		halloween(definitions, HalloweenWeapon.THREE_MOONS_BAT_FAN, IRONWOOD);
		halloween(definitions, HalloweenWeapon.WHITE_FANG_GHOST_SABRE, STORMSTEEL);
		halloween(definitions, HalloweenWeapon.HEADLESS_EXECUTIONER, BRIMSTONE);
		halloween(definitions, HalloweenWeapon.MUMMIFIED_SAMEHADA, BRIMSTONE);
		halloween(definitions, HalloweenWeapon.SOUL_JAR_TOTSUKA, BRIMSTONE);
		halloween(definitions, HalloweenWeapon.SERPENT_KUSANAGI, STORMSTEEL);
		halloween(definitions, HalloweenWeapon.BLOOD_MOON_GUNBAI, IRONWOOD);
		halloween(definitions, HalloweenWeapon.TEN_TAILS_REAPER_SHAKUJO, STORMSTEEL);

		// LinkedHashMap keeps the list's order, so map iteration matches DEFINITIONS.
		Map<ResourceLocation, Definition> byItemId = new LinkedHashMap<>();
		for (Definition definition : definitions) {
			// put returns the entry it replaced, so a repeated item id throws during class
			// initialization instead of one definition silently replacing another.
			if (byItemId.put(definition.getItemId(), definition) != null) {
				throw new IllegalStateException("Duplicate legendary sword definition: "
						+ definition.getItemId() + ".");
			}
		}
		// Both wrap locals that nothing else keeps, so the published collections cannot change
		// after loading.
		DEFINITIONS = Collections.unmodifiableList(definitions);
		BY_ITEM_ID = Collections.unmodifiableMap(byItemId);
	}

	private LegendaryWeaponRegistry() {
	}

	public static List<Definition> getDefinitions() {
		return DEFINITIONS;
	}

	/**
	 * Builds a new filtered list on every call. A null family matches nothing, because both
	 * constructors forbid a null family, so it yields an empty list.
	 */
	public static List<Definition> getDefinitions(Family family) {
		List<Definition> result = new ArrayList<>();
		for (Definition definition : DEFINITIONS) {
			if (definition.getFamily() == family) {
				result.add(definition);
			}
		}
		return Collections.unmodifiableList(result);
	}

	@Nullable
	public static Definition get(ResourceLocation itemId) {
		// A null id returns null without touching the map; unknown ids also give null.
		return itemId == null ? null : BY_ITEM_ID.get(itemId);
	}

	@Nullable
	public static Definition find(ItemStack stack) {
		// Companion copies resolve to no definition here, as do null stacks and items without a
		// registry name.
		if (stack == null || stack.func_190926_b() || stack.func_77973_b().getRegistryName() == null
				|| isVirtualCompanion(stack)) {
			return null;
		}
		return get(stack.func_77973_b().getRegistryName());
	}

	/** Identifies the unsealed Hiramekarei form when it is not a companion copy. */
	public static boolean isTemporaryCombatForm(ItemStack stack) {
		// A flagged companion copy of the unsealed item returns false, matching the Hiramekarei
		// flag checked in isVirtualCompanion.
		return stack != null && !stack.func_190926_b()
				&& stack.func_77973_b().getRegistryName() != null
				&& HIRAMEKAREI_UNSEALED.equals(stack.func_77973_b().getRegistryName())
				&& !isVirtualCompanion(stack);
	}

	/** Returns the stack's definition, mapping the unsealed Hiramekarei to the sealed one. */
	@Nullable
	public static Definition findCombatIdentity(ItemStack stack) {
		if (stack == null || stack.func_190926_b() || stack.func_77973_b().getRegistryName() == null) {
			return null;
		}
		ResourceLocation itemId = stack.func_77973_b().getRegistryName();
		// Unlike find, this does not exclude companion copies, so a flagged Kiba or Kabutowari
		// copy still resolves to its weapon's definition.
		return HIRAMEKAREI_UNSEALED.equals(itemId) ? get(HIRAMEKAREI) : get(itemId);
	}

	/** Identifies offhand companion copies flagged in the stack's NBT. */
	public static boolean isVirtualCompanion(ItemStack stack) {
		// These guards make sure a tag exists before the reads below; a stack without one returns
		// false.
		if (stack == null || stack.func_190926_b() || !stack.func_77942_o()
				|| stack.func_77973_b().getRegistryName() == null) {
			return false;
		}
		ResourceLocation itemId = stack.func_77973_b().getRegistryName();
		// && binds tighter than ||, so each item id is tested only against its own flag. A Kiba
		// stack that carries the Kabutowari flag is still false.
		return KIBA_BLADES.equals(itemId) && stack.func_77978_p().func_74767_n(KIBA_MIRROR_TAG)
				|| KABUTOWARI.equals(itemId) && stack.func_77978_p().func_74767_n(KABUTOWARI_AXE_TAG)
				|| HIRAMEKAREI_UNSEALED.equals(itemId)
				&& stack.func_77978_p().func_74767_n(HIRAMEKAREI_MIRROR_TAG);
	}

	/**
	 * Tiers one, two and four are the same for every Halloween weapon; only tier three adds the
	 * signature. Example: Candy Corn Kunai (firewood) needs 14 pearlstone, 12 aerogel and 12
	 * firewood at tier three.
	 */
	private static void halloween(List<Definition> definitions, HalloweenWeapon weapon,
			ResourceLocation signature) {
		Map<LegendaryWeaponTier, List<MaterialRequirement>> bill =
				new EnumMap<>(LegendaryWeaponTier.class);
		bill.put(LegendaryWeaponTier.TIER_ONE, Definition.requirements(
				Definition.requirement(PEARLSTONE, 8),
				Definition.requirement(AEROGEL, 6)));
		bill.put(LegendaryWeaponTier.TIER_TWO, Definition.requirements(
				Definition.requirement(GOLD_INGOT, 10),
				Definition.requirement(PEARLSTONE, 10),
				Definition.requirement(AEROGEL, 8)));
		bill.put(LegendaryWeaponTier.TIER_THREE, Definition.requirements(
				Definition.requirement(PEARLSTONE, 14),
				Definition.requirement(AEROGEL, 12),
				Definition.requirement(signature, 12)));
		bill.put(LegendaryWeaponTier.TIER_FOUR, Definition.requirements(
				Definition.requirement(CHAKRA_ORE, 20),
				Definition.requirement(PEARLSTONE, 18),
				Definition.requirement(AEROGEL, 18)));
		// Tier five costs nothing. It is an empty list because MaterialRequirement rejects a count
		// of zero.
		bill.put(LegendaryWeaponTier.TIER_FIVE, Collections.emptyList());
		// Pearlstone and aerogel become resources A and B and the signature becomes C, so
		// getResourceC returns the signature.
		definitions.add(new Definition(itemId(weapon.getId()), Family.HALLOWEEN,
				PEARLSTONE, AEROGEL, signature, bill));
	}

	/**
	 * Sword bills are computed inside the four-argument Definition constructor from these three
	 * resources.
	 */
	private static Definition definition(String itemPath, ResourceLocation resourceA,
			ResourceLocation resourceB, ResourceLocation resourceC) {
		return new Definition(itemId(itemPath), resourceA, resourceB, resourceC);
	}

	private static ResourceLocation itemId(String path) {
		return new ResourceLocation("iceeramen", path);
	}

	public enum Family {
		LEGENDARY_SWORD,
		HALLOWEEN
	}

	/**
	 * Immutable entry holding a weapon's id, family, three resources and per-tier bill.
	 */
	public static final class Definition {
		private final ResourceLocation itemId;
		private final Family family;
		private final ResourceLocation resourceA;
		private final ResourceLocation resourceB;
		private final ResourceLocation resourceC;
		private final Map<LegendaryWeaponTier, List<MaterialRequirement>> requirements;

		private Definition(ResourceLocation itemId, ResourceLocation resourceA,
				ResourceLocation resourceB, ResourceLocation resourceC) {
			// All three resources are required because each appears in at least one tier bill
			// below.
			if (itemId == null || resourceA == null || resourceB == null || resourceC == null) {
				throw new IllegalArgumentException("Legendary sword definition requires an item and three resources.");
			}
			this.itemId = itemId;
			this.family = Family.LEGENDARY_SWORD;
			this.resourceA = resourceA;
			this.resourceB = resourceB;
			this.resourceC = resourceC;

			Map<LegendaryWeaponTier, List<MaterialRequirement>> byTier =
					new EnumMap<>(LegendaryWeaponTier.class);
			// Each tier combines common stock with the weapon's own resources.
			byTier.put(LegendaryWeaponTier.TIER_ONE, requirements(
					requirement(IRON_INGOT, 12), requirement(resourceA, 5)));
			byTier.put(LegendaryWeaponTier.TIER_TWO, requirements(
					requirement(GOLD_INGOT, 10), requirement(CHAKRA_ORE, 8),
					requirement(resourceA, 8)));
			// Resource A appears in tiers one to three and resource B in tiers three and four;
			// resource C appears only in tier four.
			byTier.put(LegendaryWeaponTier.TIER_THREE, requirements(
					requirement(IRON_INGOT, 16), requirement(resourceA, 12),
					requirement(resourceB, 12)));
			byTier.put(LegendaryWeaponTier.TIER_FOUR, requirements(
					requirement(CHAKRA_ORE, 20), requirement(resourceB, 16),
					requirement(resourceC, 16)));
			byTier.put(LegendaryWeaponTier.TIER_FIVE, Collections.emptyList());
			this.requirements = Collections.unmodifiableMap(byTier);
		}

		private Definition(ResourceLocation itemId, Family family, ResourceLocation resourceA,
				ResourceLocation resourceB, ResourceLocation resourceC,
				Map<LegendaryWeaponTier, List<MaterialRequirement>> bill) {
			// An EnumMap holds at most one entry per constant, so a size equal to the tier count
			// means every tier has a bill.
			if (itemId == null || family == null || bill == null
					|| bill.size() != LegendaryWeaponTier.values().length) {
				throw new IllegalArgumentException("Upgradeable weapon definition requires an item, a family and a bill for every tier.");
			}
			this.itemId = itemId;
			this.family = family;
			this.resourceA = resourceA;
			this.resourceB = resourceB;
			this.resourceC = resourceC;
			// Copying into a new EnumMap means later changes to the caller's map do not reach this
			// definition.
			this.requirements = Collections.unmodifiableMap(new EnumMap<>(bill));
		}

		public ResourceLocation getItemId() {
			return itemId;
		}

		public Family getFamily() {
			return family;
		}

		/**
		 * True only for the sword family; Halloween definitions report false.
		 */
		public boolean hasAbility() {
			return family == Family.LEGENDARY_SWORD;
		}

		public ResourceLocation getResourceA() {
			return resourceA;
		}

		public ResourceLocation getResourceB() {
			return resourceB;
		}

		public ResourceLocation getResourceC() {
			return resourceC;
		}

		/**
		 * Joins "item." with the id's two parts separated by dots, the same scheme
		 * MaterialRequirement uses.
		 */
		public String getTranslationKey() {
			return "item." + itemId.func_110624_b() + "." + itemId.func_110623_a();
		}

		/**
		 * A null tier, or a tier with no entry, gives an empty list, so callers can iterate
		 * without null checks.
		 */
		public List<MaterialRequirement> getRequirements(LegendaryWeaponTier tier) {
			List<MaterialRequirement> result = requirements.get(tier);
			return result == null ? Collections.emptyList() : result;
		}

		private static List<MaterialRequirement> requirements(
				MaterialRequirement... requirements) {
			List<MaterialRequirement> values = new ArrayList<>();
			// A null varargs array yields an empty unmodifiable list rather than failing.
			if (requirements != null) {
				Collections.addAll(values, requirements);
			}
			return Collections.unmodifiableList(values);
		}

		private static MaterialRequirement requirement(ResourceLocation itemId,
				int count) {
			return new MaterialRequirement(itemId, count);
		}
	}

	/**
	 * One item-and-count line of a tier bill.
	 */
	public static final class MaterialRequirement {
		private final ResourceLocation itemId;
		private final int count;

		private MaterialRequirement(ResourceLocation itemId, int count) {
			// Counts must be at least 1, which is why empty tiers use an empty list.
			if (itemId == null || count <= 0) {
				throw new IllegalArgumentException("Legendary material requirement must have an item and positive count.");
			}
			this.itemId = itemId;
			this.count = count;
		}

		public ResourceLocation getItemId() {
			return itemId;
		}

		public int getCount() {
			return count;
		}

		public String getTranslationKey() {
			return "item." + itemId.func_110624_b() + "." + itemId.func_110623_a();
		}
	}
}
