/*
 * Holds the fixed catalogue of six Kekkei Forge upgrade moves and prices their tiers. The static
 * initializer builds every definition with its preview and damage rows, indexes them by
 * requirement id and checks the pricing policy, so a broken catalogue fails when the class loads.
 * A quote lists five shared materials plus each move's own materials, all at the single count for
 * the target tier. validateRuntime cross-checks the same definitions against the live requirement,
 * tree, ability and item registries, so it only makes sense once those registries are filled.
 * Quotes and definitions are identity-checked against this catalogue before use.
 */
package net.mcreator.iceeramen.systems.jutsuforge;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.jutsu.KekkeiJutsuCombatProfiles;
import net.mcreator.iceeramen.systems.progression.JutsuAbilityDetailRegistry;
import net.mcreator.iceeramen.systems.progression.JutsuRequirement;
import net.mcreator.iceeramen.systems.progression.JutsuRequirementRegistry;
import net.mcreator.iceeramen.systems.progression.JutsuTreeNode;
import net.mcreator.iceeramen.systems.progression.JutsuTreeRegistry;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Catalogue of the Kekkei Forge moves, their per-tier material quotes and
 * their preview and damage metrics.
 *
 * <p>All six supported moves share the same three-tier price curve.</p>
 */
public final class KekkeiJutsuUpgradeCatalog {
	/**
	 * validatePolicy requires both the definition list and the id map to hold exactly this many
	 * entries, so adding a move means raising this too.
	 */
	public static final int ELIGIBLE_MOVE_COUNT = 6;
	/**
	 * Five shared materials plus two or three per move give 7 or 8 entries. This is used as the
	 * quote list's capacity and as validatePolicy's upper bound.
	 */
	public static final int MAX_QUOTE_MATERIALS = 8;
	/** Upper bound for the count of any single material in one tier's quote. */
	public static final int MAX_MATERIAL_COST = 4_096;

	/**
	 * These five materials appear in every quote for every move, ahead of the move's own
	 * materials.
	 */
	public static final ResourceLocation IRON_INGOT = id("minecraft:iron_ingot");
	public static final ResourceLocation GOLD_INGOT = id("minecraft:gold_ingot");
	public static final ResourceLocation COAL = id("minecraft:coal");
	public static final ResourceLocation CHAKRA_ORE = id("iceeramen:chakra_ore");
	public static final ResourceLocation STORMSTEEL = id("iceeramen:stormsteel");

	/**
	 * Move-specific materials; each definition below picks two or three of them.
	 */
	public static final ResourceLocation FIREWOOD = id("iceeramen:firewood");
	public static final ResourceLocation IRONWOOD = id("iceeramen:ironwood");
	public static final ResourceLocation BRIMSTONE = id("iceeramen:brimstone");
	public static final ResourceLocation PEARLSTONE = id("iceeramen:pearlstone");

	/**
	 * Indexed by target tier. Slot 0 is never quoted because quote rejects tiers below 1;
	 * validatePolicy requires slots 1..3 to rise strictly, as 64 < 96 < 144 does.
	 */
	private static final int[] TARGET_TIER_COSTS = {0, 64, 96, 144};

	/**
	 * Insertion order of the static block, exposed read-only through definitions().
	 */
	private static final List<KekkeiJutsuUpgradeDefinition> DEFINITIONS;
	/**
	 * Keyed by requirement id and filled only from DEFINITIONS, so each value here is the same
	 * instance held in the list.
	 */
	private static final Map<String, KekkeiJutsuUpgradeDefinition> BY_ID;

	static {
		// Field initializers above run first in textual order, so the material ids and the price
		// curve are already set when the definitions and quotes are built here.
		List<KekkeiJutsuUpgradeDefinition> values = new ArrayList<>();
		// Each metric passes four values, in line with the tier 0..3 arguments given to the
		// profile calls elsewhere. An empty damage() gives this move no damage rows.
		values.add(definition("boil_skilled_mist", "boil",
				materials(FIREWOOD, PEARLSTONE),
				metrics(
						metric("opening_bonus", NatureJutsuUpgradeEffects.ValueKind.PERCENT,
								0.0D, 8.0D, 12.0D, 16.0D),
						metric("opening_duration", NatureJutsuUpgradeEffects.ValueKind.SECONDS,
								0.0D, 5.0D, 7.0D, 9.0D)
				), damage()));
		// Ice spear values come from the combat profiles and are converted for display: fractions
		// times 100 give percent, ticks divided by 20 give seconds, and a potion amplifier plus 1
		// gives the shown level (amplifier 0 is level 1).
		values.add(definition("ice_shattering_ice_spear", "ice",
				materials(IRONWOOD, PEARLSTONE),
				metrics(
						metric("field_width", NatureJutsuUpgradeEffects.ValueKind.BLOCKS,
								0.0D,
								KekkeiJutsuCombatProfiles.iceSpearFieldWidth(1),
								KekkeiJutsuCombatProfiles.iceSpearFieldWidth(2),
								KekkeiJutsuCombatProfiles.iceSpearFieldWidth(3)),
						metric("spike_count", NatureJutsuUpgradeEffects.ValueKind.NUMBER,
								KekkeiJutsuCombatProfiles.iceSpearFieldSpikeCount(0),
								KekkeiJutsuCombatProfiles.iceSpearFieldSpikeCount(1),
								KekkeiJutsuCombatProfiles.iceSpearFieldSpikeCount(2),
								KekkeiJutsuCombatProfiles.iceSpearFieldSpikeCount(3)),
						metric("movement_reduction", NatureJutsuUpgradeEffects.ValueKind.PERCENT,
								0.0D,
								KekkeiJutsuCombatProfiles.iceSpearMovementReduction(1) * 100.0D,
								KekkeiJutsuCombatProfiles.iceSpearMovementReduction(2) * 100.0D,
								KekkeiJutsuCombatProfiles.iceSpearMovementReduction(3) * 100.0D),
						metric("control_duration", NatureJutsuUpgradeEffects.ValueKind.SECONDS,
								0.0D,
								KekkeiJutsuCombatProfiles.iceSpearStatusDurationTicks(1) / 20.0D,
								KekkeiJutsuCombatProfiles.iceSpearStatusDurationTicks(2) / 20.0D,
								KekkeiJutsuCombatProfiles.iceSpearStatusDurationTicks(3) / 20.0D),
						metric("mining_fatigue_level", NatureJutsuUpgradeEffects.ValueKind.NUMBER,
								0.0D,
								KekkeiJutsuCombatProfiles.iceSpearMiningFatigueAmplifier(1) + 1,
								KekkeiJutsuCombatProfiles.iceSpearMiningFatigueAmplifier(2) + 1,
								KekkeiJutsuCombatProfiles.iceSpearMiningFatigueAmplifier(3) + 1)
				), damage(damage("instant", "Instant field", "per target",
						0.0D,
						KekkeiJutsuCombatProfiles.iceSpearDamage(1),
						KekkeiJutsuCombatProfiles.iceSpearDamage(2),
						KekkeiJutsuCombatProfiles.iceSpearDamage(3)))));
		// The vulnerability rows are literal numbers and stay zero through tier 1. Range, duration
		// and the damage cap follow the combat profile at each tier.
		values.add(definition("scorch_extremely_steaming_murder", "scorch",
				materials(FIREWOOD, IRONWOOD),
				metrics(
						metric("range", NatureJutsuUpgradeEffects.ValueKind.BLOCKS,
								KekkeiJutsuCombatProfiles.extremelySteamingMurderRange(0),
								KekkeiJutsuCombatProfiles.extremelySteamingMurderRange(1),
								KekkeiJutsuCombatProfiles.extremelySteamingMurderRange(2),
								KekkeiJutsuCombatProfiles.extremelySteamingMurderRange(3)),
						metric("duration", NatureJutsuUpgradeEffects.ValueKind.SECONDS,
								KekkeiJutsuCombatProfiles.extremelySteamingMurderDurationTicks(0) / 20.0D,
								KekkeiJutsuCombatProfiles.extremelySteamingMurderDurationTicks(1) / 20.0D,
								KekkeiJutsuCombatProfiles.extremelySteamingMurderDurationTicks(2) / 20.0D,
								KekkeiJutsuCombatProfiles.extremelySteamingMurderDurationTicks(3) / 20.0D),
						metric("m1_vulnerability", NatureJutsuUpgradeEffects.ValueKind.PERCENT,
								0.0D, 0.0D, 10.0D, 18.0D),
						metric("m1_vulnerability_duration", NatureJutsuUpgradeEffects.ValueKind.SECONDS,
								0.0D, 0.0D, 5.0D, 7.0D)
				), damage(damage("orb_cap", "Damage cap", "per orb",
						KekkeiJutsuCombatProfiles.extremelySteamingMurderDamageCap(0),
						KekkeiJutsuCombatProfiles.extremelySteamingMurderDamageCap(1),
						KekkeiJutsuCombatProfiles.extremelySteamingMurderDamageCap(2),
						KekkeiJutsuCombatProfiles.extremelySteamingMurderDamageCap(3)))));
		// This move has two damage rows, direct and pulse. Their values, along with the pulse
		// radius and the three status rows, are literals fixed here, so they will not follow
		// changes made in the combat profiles.
		values.add(definition("lava_release_scorching_stream_rock", "lava",
				materials(FIREWOOD, BRIMSTONE),
				metrics(
						metric("shot_count", NatureJutsuUpgradeEffects.ValueKind.NUMBER,
								KekkeiJutsuCombatProfiles.scorchingStreamRockMaximumRocks(0),
								KekkeiJutsuCombatProfiles.scorchingStreamRockMaximumRocks(1),
								KekkeiJutsuCombatProfiles.scorchingStreamRockMaximumRocks(2),
								KekkeiJutsuCombatProfiles.scorchingStreamRockMaximumRocks(3)),
						metric("projectile_scale", NatureJutsuUpgradeEffects.ValueKind.MULTIPLIER,
								KekkeiJutsuCombatProfiles.scorchingStreamRockScaleMultiplier(0),
								KekkeiJutsuCombatProfiles.scorchingStreamRockScaleMultiplier(1),
								KekkeiJutsuCombatProfiles.scorchingStreamRockScaleMultiplier(2),
								KekkeiJutsuCombatProfiles.scorchingStreamRockScaleMultiplier(3)),
						metric("travel_speed", NatureJutsuUpgradeEffects.ValueKind.MULTIPLIER,
								KekkeiJutsuCombatProfiles.scorchingStreamRockSpeedMultiplier(0),
								KekkeiJutsuCombatProfiles.scorchingStreamRockSpeedMultiplier(1),
								KekkeiJutsuCombatProfiles.scorchingStreamRockSpeedMultiplier(2),
								KekkeiJutsuCombatProfiles.scorchingStreamRockSpeedMultiplier(3)),
						metric("pulse_radius", NatureJutsuUpgradeEffects.ValueKind.BLOCKS,
								5.0D, 0.0D, 10.0D, 18.0D),
						metric("pulse_count", NatureJutsuUpgradeEffects.ValueKind.NUMBER,
								KekkeiJutsuCombatProfiles.scorchingStreamRockGroundPulseCount(0),
								KekkeiJutsuCombatProfiles.scorchingStreamRockGroundPulseCount(1),
								KekkeiJutsuCombatProfiles.scorchingStreamRockGroundPulseCount(2),
								KekkeiJutsuCombatProfiles.scorchingStreamRockGroundPulseCount(3)),
						metric("direct_stun", NatureJutsuUpgradeEffects.ValueKind.SECONDS,
								0.0D, 0.0D, 0.5D, 0.5D),
						metric("direct_slowness", NatureJutsuUpgradeEffects.ValueKind.SECONDS,
								0.0D, 0.0D, 5.0D, 8.0D),
						metric("direct_fatigue", NatureJutsuUpgradeEffects.ValueKind.SECONDS,
								0.0D, 0.0D, 4.0D, 4.0D)
				), damage(
						damage("direct", "Direct impact", "per rock",
								28.0D, 28.0D, 60.0D, 35.0D),
						damage("pulse", "Ground pulse", "per pulse",
								28.0D, 0.0D, 67.19999694824219D, 12.0D))));
		// Preview-only move: two profile-driven metrics and no damage rows.
		values.add(definition("magnet_black_iron", "magnet",
				materials(IRONWOOD, BRIMSTONE),
				metrics(
						metric("chain_range", NatureJutsuUpgradeEffects.ValueKind.BLOCKS,
								KekkeiJutsuCombatProfiles.blackIronChainRadius(0),
								KekkeiJutsuCombatProfiles.blackIronChainRadius(1),
								KekkeiJutsuCombatProfiles.blackIronChainRadius(2),
								KekkeiJutsuCombatProfiles.blackIronChainRadius(3)),
						metric("additional_targets", NatureJutsuUpgradeEffects.ValueKind.NUMBER,
								KekkeiJutsuCombatProfiles.blackIronAdditionalTargetLimit(0),
								KekkeiJutsuCombatProfiles.blackIronAdditionalTargetLimit(1),
								KekkeiJutsuCombatProfiles.blackIronAdditionalTargetLimit(2),
								KekkeiJutsuCombatProfiles.blackIronAdditionalTargetLimit(3))
				), damage()));
		// The only move with three nature materials, so its quotes reach the eight-entry maximum.
		values.add(definition("dust_primitive_world_cylinder", "dust",
				materials(FIREWOOD, IRONWOOD, BRIMSTONE),
				metrics(
						metric("clash_bonus", NatureJutsuUpgradeEffects.ValueKind.PERCENT,
								0.0D,
								clashBonusPercent(1), clashBonusPercent(2),
								clashBonusPercent(3)),
						metric("beam_count", NatureJutsuUpgradeEffects.ValueKind.NUMBER,
								KekkeiJutsuCombatProfiles.dustCylinderComponentCount(0),
								KekkeiJutsuCombatProfiles.dustCylinderComponentCount(1),
								KekkeiJutsuCombatProfiles.dustCylinderComponentCount(2),
								KekkeiJutsuCombatProfiles.dustCylinderComponentCount(3)),
						metric("beam_radius", NatureJutsuUpgradeEffects.ValueKind.BLOCKS,
								KekkeiJutsuCombatProfiles.dustCylinderComponentRadius(0),
								KekkeiJutsuCombatProfiles.dustCylinderComponentRadius(1),
								KekkeiJutsuCombatProfiles.dustCylinderComponentRadius(2),
								KekkeiJutsuCombatProfiles.dustCylinderComponentRadius(3)),
						metric("beam_offset", NatureJutsuUpgradeEffects.ValueKind.BLOCKS,
								0.0D, 0.0D, 1.5D,
								Math.max(2.0D, 2.0D))
				), damage(damage("interval", "Beam interval", "per target",
						KekkeiJutsuCombatProfiles.dustCylinderDamagePerHit(0),
						KekkeiJutsuCombatProfiles.dustCylinderDamagePerHit(1),
						KekkeiJutsuCombatProfiles.dustCylinderDamagePerHit(2),
						KekkeiJutsuCombatProfiles.dustCylinderDamagePerHit(3)))));

		// A LinkedHashMap keeps the same order as the list while giving lookup by id.
		LinkedHashMap<String, KekkeiJutsuUpgradeDefinition> byId = new LinkedHashMap<>();
		for (KekkeiJutsuUpgradeDefinition definition : values) {
			// put returns the earlier mapping when an id repeats, so a second definition with the
			// same id stops class loading instead of silently replacing the first.
			if (byId.put(definition.getRequirementId(), definition) != null) {
				throw new IllegalStateException("Duplicate Kekkei Forge id: "
						+ definition.getRequirementId());
			}
		}
		// The list and map are assigned before validatePolicy runs, because it calls quote, which
		// looks definitions up through BY_ID.
		DEFINITIONS = Collections.unmodifiableList(values);
		BY_ID = Collections.unmodifiableMap(byId);
		// A failure here is thrown from static initialisation, so the first use of the class fails
		// with ExceptionInInitializerError.
		validatePolicy();
	}

	private KekkeiJutsuUpgradeCatalog() {
	}

	/**
	 * The list is unmodifiable; callers cannot add or reorder moves.
	 */
	public static List<KekkeiJutsuUpgradeDefinition> definitions() {
		return DEFINITIONS;
	}

	@Nullable
	public static KekkeiJutsuUpgradeDefinition get(String requirementId) {
		// Ids with surrounding whitespace are rejected rather than trimmed, so "
		// ice_shattering_ice_spear" returns null even though the trimmed id exists.
		if (requirementId == null || !requirementId.equals(requirementId.trim())) return null;
		return BY_ID.get(requirementId);
	}

	/**
	 * Uses the same null and whitespace rules as get.
	 */
	public static boolean isEligible(String requirementId) {
		return get(requirementId) != null;
	}

	/**
	 * Returns the material quote for a target tier, or {@code null} for an
	 * unknown move or a tier outside 1..max tier. The quote's cost list is
	 * immutable.
	 */
	@Nullable
	public static UpgradeQuote quote(String requirementId, int targetTier) {
		// An unknown or malformed id yields null before any tier check.
		KekkeiJutsuUpgradeDefinition definition = get(requirementId);
		return definition == null ? null : quote(definition, targetTier);
	}

	@Nullable
	public static UpgradeQuote quote(KekkeiJutsuUpgradeDefinition definition, int targetTier) {
		// The identity comparison refuses a definition object that merely shares an id with a
		// catalogue entry; only the instances built above are priced.
		if (definition == null || get(definition.getRequirementId()) != definition
				|| targetTier < 1 || targetTier > definition.getMaxTier()) {
			return null;
		}
		// Every material in one quote uses this same count; for example, target tier 2 charges 96
		// of each.
		int count = TARGET_TIER_COSTS[targetTier];
		List<NatureJutsuUpgradeCatalog.MaterialCost> costs = new ArrayList<>(MAX_QUOTE_MATERIALS);
		// The order is fixed: five shared materials first, then the move's own ones in definition
		// order. For dust at tier 3, this yields 8 entries of 144 each.
		costs.add(new NatureJutsuUpgradeCatalog.MaterialCost(IRON_INGOT, count));
		costs.add(new NatureJutsuUpgradeCatalog.MaterialCost(GOLD_INGOT, count));
		costs.add(new NatureJutsuUpgradeCatalog.MaterialCost(COAL, count));
		costs.add(new NatureJutsuUpgradeCatalog.MaterialCost(CHAKRA_ORE, count));
		costs.add(new NatureJutsuUpgradeCatalog.MaterialCost(STORMSTEEL, count));
		for (ResourceLocation material : definition.getNatureMaterialIds()) {
			costs.add(new NatureJutsuUpgradeCatalog.MaterialCost(material, count));
		}
		// The UpgradeQuote constructor copies the list and wraps it read-only, so the working list
		// here is not exposed.
		return new UpgradeQuote(definition.getRequirementId(), targetTier, costs);
	}

	/** Cumulative purchase cost from tier zero to the supported tier three. */
	public static List<NatureJutsuUpgradeCatalog.MaterialCost> cumulativeFullUpgradeCost(
			KekkeiJutsuUpgradeDefinition definition) {
		// Foreign or null definitions get an empty list rather than null.
		if (definition == null || get(definition.getRequirementId()) != definition) {
			return Collections.emptyList();
		}
		List<NatureJutsuUpgradeCatalog.MaterialCost> result = new ArrayList<>();
		// The tier-one quote is used only to get the material ids. Every tier charges the same
		// set, so its ids match every tier's.
		UpgradeQuote tierOne = quote(definition, 1);
		for (NatureJutsuUpgradeCatalog.MaterialCost cost : tierOne.getCosts()) {
			// 304 is the sum of the tier prices 64 + 96 + 144, which is the total paid per
			// material when buying tiers 1 through 3 in turn.
			result.add(new NatureJutsuUpgradeCatalog.MaterialCost(cost.getItemId(), 304));
		}
		return Collections.unmodifiableList(result);
	}

	/** Checks the live requirement, tree, ability and item registries against the catalogue. */
	public static void validateRuntime() {
		// The static checks are re-run before the registry checks.
		validatePolicy();
		for (KekkeiJutsuUpgradeDefinition definition : DEFINITIONS) {
			JutsuRequirement requirement = JutsuRequirementRegistry.get(definition.getRequirementId());
			JutsuTreeNode node = JutsuTreeRegistry.getNodeForRequirement(definition.getRequirementId());
			// Each move must map to a jutsu-slot requirement in the advanced_release category with
			// a matching release key and a non-empty icon path. It must also have a non-visual
			// tree node pointing back to the same id and an ability detail entry; any single
			// mismatch aborts.
			if (requirement == null || !"advanced_release".equals(requirement.getCategory())
					|| !"jutsu".equals(requirement.getSlotType())
					|| !definition.getReleaseKey().equals(requirement.getReleaseKey())
					|| requirement.getIconTexturePath().isEmpty()
					|| node == null || node.isVisualOnly()
					|| !definition.getRequirementId().equals(node.getRequirementId())
					|| JutsuAbilityDetailRegistry.get(definition.getRequirementId()) == null) {
				throw new IllegalStateException("Invalid live Kekkei Forge requirement: "
						+ definition.getRequirementId());
			}
		}
		// Every one of the nine material ids must resolve to an item, or the lookup returns null
		// and this throws.
		for (ResourceLocation material : allMaterialIds()) {
			if (ForgeRegistries.ITEMS.getValue(material) == null) {
				throw new IllegalStateException("Missing Kekkei Forge material item: " + material);
			}
		}
	}

	private static void validatePolicy() {
		// Guards the sizes: six moves in both list and map, and a price array of tier 0 plus three
		// tiers.
		if (DEFINITIONS.size() != ELIGIBLE_MOVE_COUNT || BY_ID.size() != ELIGIBLE_MOVE_COUNT
				|| TARGET_TIER_COSTS.length != 4) {
			throw new IllegalStateException("The Kekkei Forge catalog must contain exactly six three-tier moves.");
		}
		// Starting from 0 makes the first tier price strictly positive as well as increasing.
		int previous = 0;
		for (int tier = 1; tier <= 3; tier++) {
			int count = TARGET_TIER_COSTS[tier];
			// Each tier must cost more than the previous one and stay at or below
			// MAX_MATERIAL_COST.
			if (count <= previous || count > MAX_MATERIAL_COST) {
				throw new IllegalStateException("Invalid Kekkei Forge price curve.");
			}
			previous = count;
		}
		// Quotes are rebuilt for every tier of every move, so the checks below cover exactly what
		// callers will receive.
		for (KekkeiJutsuUpgradeDefinition definition : DEFINITIONS) {
			for (int tier = 1; tier <= definition.getMaxTier(); tier++) {
				UpgradeQuote quote = quote(definition, tier);
				Set<ResourceLocation> unique = new HashSet<>();
				// 7 is the smallest valid quote: five shared materials plus at least two move
				// materials.
				if (quote == null || quote.getCosts().size() < 7
						|| quote.getCosts().size() > MAX_QUOTE_MATERIALS) {
					throw new IllegalStateException("Invalid Kekkei Forge quote size.");
				}
				for (NatureJutsuUpgradeCatalog.MaterialCost cost : quote.getCosts()) {
					// Rejects any entry whose count differs from the tier price, and any material
					// repeated within one quote, such as a move listing a shared material as its
					// own.
					if (cost.getCount() != TARGET_TIER_COSTS[tier] || !unique.add(cost.getItemId())) {
						throw new IllegalStateException("Invalid Kekkei Forge quote for "
								+ definition.getRequirementId());
					}
				}
			}
		}
	}

	private static Set<ResourceLocation> allMaterialIds() {
		// A set, so a material used by several moves is checked against the item registry only
		// once.
		Set<ResourceLocation> result = new HashSet<>();
		result.add(IRON_INGOT);
		result.add(GOLD_INGOT);
		result.add(COAL);
		result.add(CHAKRA_ORE);
		result.add(STORMSTEEL);
		result.add(FIREWOOD);
		result.add(IRONWOOD);
		result.add(BRIMSTONE);
		result.add(PEARLSTONE);
		return result;
	}

	private static KekkeiJutsuUpgradeDefinition definition(String id, String release,
			List<ResourceLocation> materials,
			List<KekkeiJutsuUpgradeDefinition.PreviewMetric> metrics,
			List<KekkeiJutsuUpgradeDefinition.DamageMetric> damage) {
		return new KekkeiJutsuUpgradeDefinition(id, release, materials, metrics, damage);
	}

	/**
	 * Varargs collects the per-tier values; the count passed is not checked here.
	 */
	private static KekkeiJutsuUpgradeDefinition.PreviewMetric metric(String key,
			NatureJutsuUpgradeEffects.ValueKind kind, double... values) {
		return new KekkeiJutsuUpgradeDefinition.PreviewMetric(key, kind, values);
	}

	/**
	 * Builds one damage row. The zero-argument damage() calls above resolve to the list builder
	 * below, because this overload needs three strings.
	 */
	private static KekkeiJutsuUpgradeDefinition.DamageMetric damage(String key, String name,
			String suffix, double... values) {
		return new KekkeiJutsuUpgradeDefinition.DamageMetric(key, name, suffix, values);
	}

	/**
	 * Returns a new mutable list on each call; an empty call gives an empty list.
	 */
	private static List<ResourceLocation> materials(ResourceLocation... values) {
		List<ResourceLocation> result = new ArrayList<>();
		Collections.addAll(result, values);
		return result;
	}

	private static List<KekkeiJutsuUpgradeDefinition.PreviewMetric> metrics(
			KekkeiJutsuUpgradeDefinition.PreviewMetric... values) {
		List<KekkeiJutsuUpgradeDefinition.PreviewMetric> result = new ArrayList<>();
		Collections.addAll(result, values);
		return result;
	}

	/**
	 * With no arguments this gives the empty damage list used by moves that show no damage.
	 */
	private static List<KekkeiJutsuUpgradeDefinition.DamageMetric> damage(
			KekkeiJutsuUpgradeDefinition.DamageMetric... values) {
		List<KekkeiJutsuUpgradeDefinition.DamageMetric> result = new ArrayList<>();
		Collections.addAll(result, values);
		return result;
	}

	private static ResourceLocation id(String value) {
		return new ResourceLocation(value);
	}

	/**
	 * Converts a profile score to a percent bonus over a baseline of 20: for example, 24 gives (24
	 * / 20 - 1) * 100 = 20%, and 20 gives 0%.
	 */
	private static double clashBonusPercent(int tier) {
		return (KekkeiJutsuCombatProfiles.dustCorrectInputScoreTenths(tier) / 20.0D - 1.0D)
				* 100.0D;
	}

	/**
	 * The constructor is private, so quotes come only from this catalogue's quote methods.
	 */
	public static final class UpgradeQuote {
		private final String requirementId;
		private final int targetTier;
		private final List<NatureJutsuUpgradeCatalog.MaterialCost> costs;

		private UpgradeQuote(String requirementId, int targetTier,
				List<NatureJutsuUpgradeCatalog.MaterialCost> costs) {
			this.requirementId = requirementId;
			this.targetTier = targetTier;
			// Copies before wrapping, so later changes to the caller's list cannot reach the
			// quote.
			this.costs = Collections.unmodifiableList(new ArrayList<>(costs));
		}

		public String getRequirementId() {
			return requirementId;
		}

		public int getTargetTier() {
			return targetTier;
		}

		public List<NatureJutsuUpgradeCatalog.MaterialCost> getCosts() {
			return costs;
		}
	}
}
