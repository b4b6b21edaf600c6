package net.mcreator.iceeramen.systems.jutsuforge;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.jutsu.StaticForceCastHelper;
import net.mcreator.iceeramen.systems.progression.JutsuAbilityDetailRegistry;
import net.mcreator.iceeramen.systems.progression.JutsuRequirement;
import net.mcreator.iceeramen.systems.progression.JutsuRequirementRegistry;
import net.mcreator.iceeramen.systems.progression.JutsuTreeNode;
import net.mcreator.iceeramen.systems.progression.JutsuTreeRegistry;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

/** Stable, code-owned Jutsu Forge eligibility, cost, and village-material data. */
public final class NatureJutsuUpgradeCatalog {
	/**
	 * validatePolicy aborts class initialization unless both the definition list and the id map
	 * hold exactly this many entries.
	 */
	public static final int ELIGIBLE_MOVE_COUNT = 10;
	/**
	 * Capacity of a quote list: four common items, the primary, and three ring slots.
	 */
	public static final int MAX_QUOTE_MATERIALS = 8;
	/**
	 * Upper bound enforced by the MaterialCost constructor and by validatePolicy; the largest
	 * table entry is 48.
	 */
	public static final int MAX_MATERIAL_COST = 4096;

	public static final ResourceLocation IRON_INGOT = id("minecraft:iron_ingot");
	public static final ResourceLocation GOLD_INGOT = id("minecraft:gold_ingot");
	public static final ResourceLocation COAL = id("minecraft:coal");
	public static final ResourceLocation CHAKRA_ORE = id("iceeramen:chakra_ore");
	public static final ResourceLocation FIREWOOD = id("iceeramen:firewood");
	public static final ResourceLocation IRONWOOD = id("iceeramen:ironwood");
	public static final ResourceLocation AEROGEL = id("iceeramen:aerogel");
	public static final ResourceLocation BRIMSTONE = id("iceeramen:brimstone");
	public static final ResourceLocation PEARLSTONE = id("iceeramen:pearlstone");

	/**
	 * Order matters because ringMaterial steps forward from the primary and wraps around, so
	 * reordering changes the secondary materials of every jutsu.
	 */
	private static final List<ResourceLocation> VILLAGE_MATERIAL_RING = immutableList(FIREWOOD, IRONWOOD, AEROGEL,
			BRIMSTONE, PEARLSTONE);

	/** Per-target-tier Iron/Gold/Coal/Chakra/Primary/Ring1/Ring2/Ring3 rows. */
	private static final int[][] TARGET_TIER_COSTS = {
			{0, 0, 0, 0, 0, 0, 0, 0},
			{4, 2, 6, 4, 8, 0, 0, 0},
			{8, 4, 10, 8, 16, 0, 0, 0},
			{12, 6, 16, 14, 24, 4, 0, 0},
			{20, 10, 24, 22, 36, 6, 2, 0},
			{32, 16, 36, 32, 48, 8, 4, 2}
	};

	/**
	 * Unmodifiable and kept in insertion order; both validation passes iterate it.
	 */
	private static final List<NatureJutsuUpgradeDefinition> DEFINITIONS;
	/**
	 * Keyed by requirement id; the LinkedHashMap behind it keeps definition order for iteration.
	 */
	private static final Map<String, NatureJutsuUpgradeDefinition> BY_ID;

	static {
		// Each entry gives id, nature key, primary ring material and one or more damage
		// components, some with a named damage curve.
		List<NatureJutsuUpgradeDefinition> definitions = new ArrayList<>();
		definitions.add(definition("fire_phoenix_flower", "fire", FIREWOOD,
				component("projectile", "Damage", "Projectile hit", 1D, "per hit"),
				component("splash", "Splash", "Splash", 0.2F, "per target")));
		definitions.add(definition("fire_great_fireball", "fire", FIREWOOD,
				component("direct", "Damage", "Direct impact", 10D, ""),
				component("aoe", "Damage", "Impact area", 7D, "at full falloff")));
		definitions.add(definition("fire_destroyer_flame", "fire", FIREWOOD,
				component("wave", "Damage", "Flame-wave hit", 18D, "per target",
						NatureJutsuUpgradeEffects.DamageCurve.DESTROYER_FLAME_INITIAL)));
		definitions.add(definition("water_release_shark_bullet", "water", PEARLSTONE,
				component("pulse", "Damage", "Water pulse", 2D, "per pulse")));
		definitions.add(definition("water_release_water_dragon", "water", PEARLSTONE,
				component("projectile", "Damage", "Dragon impact", 4D, "per dragon",
						NatureJutsuUpgradeEffects.DamageCurve.WATER_DRAGON_DIRECT),
				component("splash", "Splash", "Impact splash", 2.8D, "per nearby target",
						NatureJutsuUpgradeEffects.DamageCurve.WATER_DRAGON_SPLASH)));
		definitions.add(definition("earth_release_earth_spikes", "earth", BRIMSTONE,
				component("direct", "Damage", "Projectile impact", 8D, ""),
				component("field_pulse", "DoT", "Spike-field pulse", 1.5D, "per pulse")));
		definitions.add(definition("lightning_release_lightning_ball", "lightning", AEROGEL,
				component("primary_zap", "Damage", "Primary zap", 1.6F, "per hit"),
				component("chain_zap", "Damage", "Chain zap", 0.8F, "per hit")));
		// The full-field value is read from StaticForceCastHelper once, during this static
		// initializer, and is not re-read afterwards.
		definitions.add(definition("lightning_release_static_force", "lightning", AEROGEL,
				component("base_field", "Damage", "Authored base damage", 12D, ""),
				component("full_field", "Damage", "Full field total",
						StaticForceCastHelper.getFullFieldDamage(), "at center")));
		definitions.add(definition("wind_release_vacuum_wave", "wind", IRONWOOD,
				component("blade", "Damage", "Wind-blade hit", 14D, "per pierced target",
						NatureJutsuUpgradeEffects.DamageCurve.VACUUM_WAVE_HIT)));
		definitions.add(definition("wind_release_breakthrough", "wind", IRONWOOD,
				component("pulse", "DoT", "Channel pulse", 1D, "per pulse",
						NatureJutsuUpgradeEffects.DamageCurve.BREAKTHROUGH_PULSE)));

		// Map.put returns the earlier value for a key, so a non-null result means two definitions
		// share an id and class initialization fails.
		LinkedHashMap<String, NatureJutsuUpgradeDefinition> byId = new LinkedHashMap<>();
		for (NatureJutsuUpgradeDefinition definition : definitions) {
			if (byId.put(definition.getRequirementId(), definition) != null) {
				throw new IllegalStateException("Duplicate nature-jutsu upgrade id: " + definition.getRequirementId());
			}
		}
		DEFINITIONS = Collections.unmodifiableList(definitions);
		BY_ID = Collections.unmodifiableMap(byId);
		// Runs last because it reads DEFINITIONS and BY_ID; a throw here leaves the whole class
		// unusable.
		validatePolicy();
	}

	private NatureJutsuUpgradeCatalog() {
	}

	/**
	 * The returned list is unmodifiable, so callers cannot alter the catalog.
	 */
	public static List<NatureJutsuUpgradeDefinition> definitions() {
		return DEFINITIONS;
	}

	public static Map<String, NatureJutsuUpgradeDefinition> byId() {
		return BY_ID;
	}

	@Nullable
	public static NatureJutsuUpgradeDefinition get(String requirementId) {
		// A null id or one with leading or trailing whitespace yields null rather than being
		// trimmed; for example " fire_great_fireball" is not found.
		return requirementId != null && requirementId.equals(requirementId.trim()) ? BY_ID.get(requirementId) : null;
	}

	public static boolean isEligible(String requirementId) {
		return get(requirementId) != null;
	}

	public static List<ResourceLocation> villageMaterialRing() {
		return VILLAGE_MATERIAL_RING;
	}

	/**
	 * Only offsets 1 to 3 are allowed, so the primary itself never comes back. Example: BRIMSTONE
	 * is index 3; offset 1 gives PEARLSTONE, offset 2 wraps (5 % 5 = 0) to FIREWOOD, and offset 3
	 * gives IRONWOOD. A primary outside the ring throws.
	 */
	public static ResourceLocation ringMaterial(ResourceLocation primary, int offset) {
		int index = VILLAGE_MATERIAL_RING.indexOf(primary);
		if (index < 0 || offset < 1 || offset > 3) {
			throw new IllegalArgumentException("Invalid village-material ring lookup: " + primary + " + " + offset);
		}
		return VILLAGE_MATERIAL_RING.get((index + offset) % VILLAGE_MATERIAL_RING.size());
	}

	@Nullable
	public static UpgradeQuote quote(String requirementId, NatureJutsuUpgradeTier targetTier) {
		NatureJutsuUpgradeDefinition definition = get(requirementId);
		return definition == null ? null : quote(definition, targetTier);
	}

	@Nullable
	public static UpgradeQuote quote(NatureJutsuUpgradeDefinition definition, NatureJutsuUpgradeTier targetTier) {
		// The identity check accepts only the exact instance stored in the catalog, not an outside
		// copy. TIER_0 has no quote because nothing is bought to reach it.
		if (definition == null || get(definition.getRequirementId()) != definition
				|| targetTier == null || targetTier == NatureJutsuUpgradeTier.TIER_0) {
			return null;
		}
		// The tier level is the row index; validatePolicy ensures that level equals ordinal and
		// that the table has one row per tier.
		int[] row = TARGET_TIER_COSTS[targetTier.getLevel()];
		List<MaterialCost> costs = new ArrayList<>(MAX_QUOTE_MATERIALS);
		add(costs, IRON_INGOT, row[0]);
		add(costs, GOLD_INGOT, row[1]);
		add(costs, COAL, row[2]);
		add(costs, CHAKRA_ORE, row[3]);
		add(costs, definition.getPrimaryMaterialId(), row[4]);
		add(costs, ringMaterial(definition.getPrimaryMaterialId(), 1), row[5]);
		add(costs, ringMaterial(definition.getPrimaryMaterialId(), 2), row[6]);
		add(costs, ringMaterial(definition.getPrimaryMaterialId(), 3), row[7]);
		return new UpgradeQuote(definition.getRequirementId(), targetTier, costs);
	}

	/** Exact-item cumulative spend from Tier I through Tier V. */
	public static List<MaterialCost> cumulativeFullUpgradeCost(NatureJutsuUpgradeDefinition definition) {
		// An unknown or foreign definition returns an empty list, not null.
		if (definition == null || get(definition.getRequirementId()) != definition) {
			return Collections.emptyList();
		}
		// Insertion order puts the common items first, then the primary, then the ring materials,
		// as in each quote.
		LinkedHashMap<ResourceLocation, Integer> totals = new LinkedHashMap<>();
		for (int level = 1; level <= 5; level++) {
			// The result is not null-checked; this relies on forLevel returning a non-zero tier
			// for levels 1 to 5. Example for a fire jutsu: iron 4+8+12+20+32 = 76, FIREWOOD 132,
			// IRONWOOD 4+6+8 = 18, AEROGEL 6, BRIMSTONE 2.
			for (MaterialCost cost : quote(definition, NatureJutsuUpgradeTier.forLevel(level)).getCosts()) {
				Integer previous = totals.get(cost.getItemId());
				totals.put(cost.getItemId(), (previous == null ? 0 : previous) + cost.getCount());
			}
		}
		List<MaterialCost> result = new ArrayList<>(totals.size());
		for (Map.Entry<ResourceLocation, Integer> entry : totals.entrySet()) {
			result.add(new MaterialCost(entry.getKey(), entry.getValue()));
		}
		return Collections.unmodifiableList(result);
	}

	/** Runtime-only audit for exact live requirements, tree terminals, icons, details, and items. */
	public static void validateRuntime() {
		// Re-checks the static policy before the registry-dependent checks.
		validatePolicy();
		for (NatureJutsuUpgradeDefinition definition : DEFINITIONS) {
			JutsuRequirement requirement = JutsuRequirementRegistry.get(definition.getRequirementId());
			// The live requirement must exist, be a basic_nature jutsu slot, carry the same
			// release key as the definition's nature, and have a non-empty icon path.
			if (requirement == null || !"basic_nature".equals(requirement.getCategory())
					|| !"jutsu".equals(requirement.getSlotType())
					|| !definition.getNatureKey().equals(requirement.getReleaseKey())
					|| requirement.getIconTexturePath().isEmpty()) {
				throw new IllegalStateException("Invalid live nature-jutsu upgrade requirement: "
						+ definition.getRequirementId());
			}
			JutsuTreeNode node = JutsuTreeRegistry.getNodeForRequirement(definition.getRequirementId());
			// The tree node must be interactive, point back to the same requirement, sit in the
			// nature's cluster and have an icon, and an ability detail must exist for the id.
			if (node == null || node.isVisualOnly() || !definition.getRequirementId().equals(node.getRequirementId())
					|| !"basic_nature".equals(node.getCategory()) || !definition.getNatureKey().equals(node.getClusterKey())
					|| node.getIconTexturePath().isEmpty()
					|| JutsuAbilityDetailRegistry.get(definition.getRequirementId()) == null) {
				throw new IllegalStateException("Nature-jutsu upgrade is missing a non-visual tree node or ability detail: "
						+ definition.getRequirementId());
			}
		}
		// Checks each of the nine material ids against the Forge item registry; iteration order
		// follows the HashSet.
		for (ResourceLocation material : allMaterialIds()) {
			if (ForgeRegistries.ITEMS.getValue(material) == null) {
				throw new IllegalStateException("Missing Jutsu Forge material item: " + material);
			}
		}
	}

	private static void validatePolicy() {
		// A duplicate id would already have thrown in the static block, so in practice both sizes
		// agree.
		if (DEFINITIONS.size() != ELIGIBLE_MOVE_COUNT || BY_ID.size() != ELIGIBLE_MOVE_COUNT) {
			throw new IllegalStateException("The first-release nature-jutsu catalog must contain exactly ten moves.");
		}
		// Excluded by explicit id, so adding this move to the catalog fails initialization.
		if (BY_ID.containsKey("earth_release_rock_armor")) {
			throw new IllegalStateException("Rock Armor is not damage-upgrade eligible.");
		}
		// Keeps every tier level a valid row index.
		if (TARGET_TIER_COSTS.length != NatureJutsuUpgradeTier.values().length) {
			throw new IllegalStateException("Incomplete Jutsu Forge price table.");
		}
		// Starting at -1 and positive infinity lets any finite first tier pass. After that, damage
		// multipliers may not drop and cooldown multipliers may not rise from tier to tier.
		double previousDamage = -1D;
		double previousCooldown = Double.POSITIVE_INFINITY;
		for (NatureJutsuUpgradeTier tier : NatureJutsuUpgradeTier.values()) {
			if (tier.getLevel() != tier.ordinal() || !Double.isFinite(tier.getDamageMultiplier())
					|| !Double.isFinite(tier.getCooldownMultiplier()) || tier.getDamageMultiplier() < previousDamage
					|| tier.getCooldownMultiplier() > previousCooldown) {
				throw new IllegalStateException("Invalid Jutsu Forge power curve.");
			}
			previousDamage = tier.getDamageMultiplier();
			previousCooldown = tier.getCooldownMultiplier();
		}
		// Exact comparisons: Tier V must be precisely a 3x damage and 1x cooldown multiplier.
		if (NatureJutsuUpgradeTier.TIER_V.getDamageMultiplier() != 3D
				|| NatureJutsuUpgradeTier.TIER_V.getCooldownMultiplier() != 1D) {
			throw new IllegalStateException("Invalid Tier V Jutsu Forge caps.");
		}
		for (NatureJutsuUpgradeDefinition definition : DEFINITIONS) {
			int previousIron = 0;
			int previousGold = 0;
			int previousCoal = 0;
			int previousChakra = 0;
			int previousPrimary = 0;
			// Covers every tier above TIER_0, matching the levels that quote accepts.
			for (int level = 1; level <= NatureJutsuUpgradeTier.values().length - 1; level++) {
				UpgradeQuote quote = quote(definition, NatureJutsuUpgradeTier.forLevel(level));
				Set<ResourceLocation> unique = new HashSet<>();
				for (MaterialCost cost : quote.getCosts()) {
					// Each quoted count must lie in 1 to MAX_MATERIAL_COST, and no item may appear
					// twice in one quote.
					if (cost.getCount() <= 0 || cost.getCount() > MAX_MATERIAL_COST
							|| !unique.add(cost.getItemId())) {
						throw new IllegalStateException("Invalid or duplicate Jutsu Forge price row for "
								+ definition.getRequirementId());
					}
				}
				int[] row = TARGET_TIER_COSTS[level];
				// The common and primary columns must rise strictly from tier to tier (iron 4, 8,
				// 12, 20, 32). The three ring columns are not checked and may be zero.
				if (row[0] <= previousIron || row[1] <= previousGold || row[2] <= previousCoal
						|| row[3] <= previousChakra || row[4] <= previousPrimary) {
					throw new IllegalStateException("Common and primary Jutsu Forge costs must increase by tier.");
				}
				previousIron = row[0];
				previousGold = row[1];
				previousCoal = row[2];
				previousChakra = row[3];
				previousPrimary = row[4];
			}
		}
	}

	private static Set<ResourceLocation> allMaterialIds() {
		// Four common ids plus the five ring materials, nine in all.
		Set<ResourceLocation> ids = new HashSet<>();
		ids.add(IRON_INGOT);
		ids.add(GOLD_INGOT);
		ids.add(COAL);
		ids.add(CHAKRA_ORE);
		ids.addAll(VILLAGE_MATERIAL_RING);
		return ids;
	}

	private static NatureJutsuUpgradeDefinition definition(String id, String nature,
			ResourceLocation primary, NatureJutsuUpgradeDefinition.DamageComponent... components) {
		// The varargs array is copied into a new list before the definition is built.
		List<NatureJutsuUpgradeDefinition.DamageComponent> values = new ArrayList<>();
		Collections.addAll(values, components);
		return new NatureJutsuUpgradeDefinition(id, nature, primary, values);
	}

	private static NatureJutsuUpgradeDefinition.DamageComponent component(String key, String rowLabel,
			String name, double damage, String suffix) {
		return new NatureJutsuUpgradeDefinition.DamageComponent(key, rowLabel, name, damage, suffix);
	}

	private static NatureJutsuUpgradeDefinition.DamageComponent component(String key, String rowLabel,
			String name, double damage, String suffix, NatureJutsuUpgradeEffects.DamageCurve curve) {
		return new NatureJutsuUpgradeDefinition.DamageComponent(key, rowLabel, name, damage, suffix, curve);
	}

	private static void add(List<MaterialCost> result, ResourceLocation itemId, int count) {
		// The MaterialCost constructor rejects counts of zero or less, so zero table entries are
		// skipped here instead of throwing.
		if (count > 0) {
			result.add(new MaterialCost(itemId, count));
		}
	}

	private static ResourceLocation id(String value) {
		// Parses a "namespace:path" string into a registry id.
		return new ResourceLocation(value);
	}

	@SafeVarargs
	private static <T> List<T> immutableList(T... values) {
		// Copies the varargs array and wraps the copy, so neither the array nor the result can
		// change the list afterwards.
		List<T> result = new ArrayList<>();
		Collections.addAll(result, values);
		return Collections.unmodifiableList(result);
	}

	/** One exact registry item and count, with no wildcard or NBT matching. */
	public static final class MaterialCost {
		private final ResourceLocation itemId;
		private final int count;

		public MaterialCost(ResourceLocation itemId, int count) {
			// Rejects a null id, a non-positive count, or a count above MAX_MATERIAL_COST.
			if (itemId == null || count <= 0 || count > MAX_MATERIAL_COST) {
				throw new IllegalArgumentException("A positive exact-item Jutsu Forge cost is required.");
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

		public boolean matches(ItemStack stack) {
			// A null stack never matches; otherwise the id is compared with the registry name of
			// the stack's item, and the stack size is not compared.
			return stack != null && !stack.func_190926_b() && itemId.equals(stack.func_77973_b().getRegistryName());
		}
	}

	/** Immutable cost quote for a single target tier. */
	public static final class UpgradeQuote {
		private final String requirementId;
		private final NatureJutsuUpgradeTier targetTier;
		private final List<MaterialCost> costs;

		/**
		 * Only quote builds these.
		 */
		private UpgradeQuote(String requirementId, NatureJutsuUpgradeTier targetTier, List<MaterialCost> costs) {
			this.requirementId = requirementId;
			this.targetTier = targetTier;
			// Copies before wrapping, so later edits to the caller's list do not show up in the
			// quote.
			this.costs = Collections.unmodifiableList(new ArrayList<>(costs));
		}

		public String getRequirementId() {
			return requirementId;
		}

		public NatureJutsuUpgradeTier getTargetTier() {
			return targetTier;
		}

		public List<MaterialCost> getCosts() {
			return costs;
		}
	}
}
