/*
 * Describes one Kekkei jutsu upgrade: its requirement id, its advanced-release key, the two or
 * three nature materials it needs, and per-tier preview and damage numbers. The constructor checks
 * every input and stores unmodifiable copies, so a built definition cannot hold blank ids,
 * duplicate materials or duplicate metric keys. Each metric holds four values, one for each tier
 * from 0 to MAX_TIER, and valueAt picks the one for a given tier.
 */
package net.mcreator.iceeramen.systems.jutsuforge;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.util.ResourceLocation;

public final class KekkeiJutsuUpgradeDefinition {
	/**
	 * Metrics carry MAX_TIER + 1 values because tier 0 has its own entry.
	 */
	public static final int MAX_TIER = 3;

	private final String requirementId;
	private final String releaseKey;
	private final List<ResourceLocation> natureMaterialIds;
	private final List<PreviewMetric> previewMetrics;
	private final List<DamageMetric> damageMetrics;

	/**
	 * Package-private, so definitions are built only inside this package. Ids and keys must be
	 * non-empty with no leading or trailing whitespace, so an id of "x " is rejected.
	 */
	KekkeiJutsuUpgradeDefinition(String requirementId, String releaseKey, List<ResourceLocation> natureMaterialIds,
			List<PreviewMetric> previewMetrics, List<DamageMetric> damageMetrics) {
		if (requirementId == null || requirementId.isEmpty() || !requirementId.equals(requirementId.trim()))
			throw new IllegalArgumentException("A canonical Kekkei jutsu requirement id is required.");
		if (releaseKey == null || releaseKey.isEmpty() || !releaseKey.equals(releaseKey.trim()))
			throw new IllegalArgumentException("A canonical advanced-release key is required.");
		if (natureMaterialIds == null || natureMaterialIds.size() < 2 || natureMaterialIds.size() > 3)
			throw new IllegalArgumentException("A Kekkei jutsu requires two or three component-nature materials.");
		List<ResourceLocation> materials = new ArrayList<>(natureMaterialIds.size());
		Set<ResourceLocation> uniqueMaterials = new HashSet<>();
		// HashSet.add returns false for a repeat, so listing a material twice throws; the copy
		// keeps the caller's order.
		for (ResourceLocation material : natureMaterialIds) {
			if (material == null || !uniqueMaterials.add(material))
				throw new IllegalArgumentException("Kekkei component-nature materials must be non-null and unique.");
			materials.add(material);
		}
		this.requirementId = requirementId;
		this.releaseKey = releaseKey;
		this.natureMaterialIds = Collections.unmodifiableList(materials);
		this.previewMetrics = immutableUniqueMetrics(previewMetrics);
		this.damageMetrics = immutableUniqueDamage(damageMetrics);
	}

	public String getRequirementId() {
		return requirementId;
	}

	public String getReleaseKey() {
		return releaseKey;
	}

	/**
	 * readBuildData checks tiers against MAX_TIER while planAdvance asks getMaxTier; the two agree
	 * because this returns the constant.
	 */
	public int getMaxTier() {
		return MAX_TIER;
	}

	public List<ResourceLocation> getNatureMaterialIds() {
		return natureMaterialIds;
	}

	public List<PreviewMetric> getPreviewMetrics() {
		return previewMetrics;
	}

	public List<DamageMetric> getDamageMetrics() {
		return damageMetrics;
	}

	/**
	 * An empty list is allowed; a null entry is rejected with the same message as a duplicate key.
	 */
	private static List<PreviewMetric> immutableUniqueMetrics(List<PreviewMetric> source) {
		if (source == null)
			throw new IllegalArgumentException("Kekkei Forge preview metrics are required.");
		List<PreviewMetric> result = new ArrayList<>(source.size());
		Set<String> keys = new HashSet<>();
		for (PreviewMetric metric : source) {
			if (metric == null || !keys.add(metric.getKey()))
				throw new IllegalArgumentException("Kekkei Forge preview metric keys must be unique.");
			result.add(metric);
		}
		return Collections.unmodifiableList(result);
	}

	private static List<DamageMetric> immutableUniqueDamage(List<DamageMetric> source) {
		if (source == null)
			throw new IllegalArgumentException("Kekkei Forge damage metrics are required.");
		List<DamageMetric> result = new ArrayList<>(source.size());
		Set<String> keys = new HashSet<>();
		for (DamageMetric metric : source) {
			if (metric == null || !keys.add(metric.getKey()))
				throw new IllegalArgumentException("Kekkei Forge damage metric keys must be unique.");
			result.add(metric);
		}
		return Collections.unmodifiableList(result);
	}

	public static final class PreviewMetric {
		private final String key;
		private final NatureJutsuUpgradeEffects.ValueKind kind;
		private final double[] values;

		public PreviewMetric(String key, NatureJutsuUpgradeEffects.ValueKind kind, double... values) {
			if (key == null || key.isEmpty() || !key.equals(key.trim()) || kind == null || values == null
					|| values.length != MAX_TIER + 1)
				throw new IllegalArgumentException("A canonical four-value Kekkei preview metric is required.");
			// The array is copied before its values are checked, so later changes to the caller's
			// array cannot slip past the checks or alter the metric.
			this.values = Arrays.copyOf(values, values.length);
			for (double value : this.values)
				if (!Double.isFinite(value) || value < 0.0D)
					throw new IllegalArgumentException("Kekkei preview values must be finite and non-negative.");
			this.key = key;
			this.kind = kind;
		}

		public String getKey() {
			return key;
		}

		public NatureJutsuUpgradeEffects.ValueKind getKind() {
			return kind;
		}

		/**
		 * The tier indexes the array directly: for values (1, 2, 4, 8), valueAt(2) returns 4, and
		 * valueAt(4) throws instead of running out of bounds.
		 */
		public double valueAt(int tier) {
			if (tier < 0 || tier > MAX_TIER)
				throw new IllegalArgumentException("Invalid Kekkei tier: " + tier);
			return values[tier];
		}
	}

	public static final class DamageMetric {
		private final String key;
		private final String displayName;
		private final String displaySuffix;
		private final double[] values;

		public DamageMetric(String key, String displayName, String displaySuffix, double... values) {
			if (key == null || key.isEmpty() || !key.equals(key.trim()) || displayName == null
					|| displayName.isEmpty() || values == null || values.length != MAX_TIER + 1)
				throw new IllegalArgumentException("A canonical four-value Kekkei damage metric is required.");
			this.values = Arrays.copyOf(values, values.length);
			for (double value : this.values)
				if (!Double.isFinite(value) || value < 0.0D)
					throw new IllegalArgumentException("Kekkei damage values must be finite and non-negative.");
			this.key = key;
			this.displayName = displayName;
			// A null suffix becomes an empty string, so getDisplaySuffix never returns null.
			this.displaySuffix = displaySuffix == null ? "" : displaySuffix;
		}

		public String getKey() {
			return key;
		}

		public String getDisplayName() {
			return displayName;
		}

		public String getDisplaySuffix() {
			return displaySuffix;
		}

		/**
		 * Same bounds as PreviewMetric.valueAt: tiers 0 through MAX_TIER, anything else throws.
		 */
		public double valueAt(int tier) {
			if (tier < 0 || tier > MAX_TIER)
				throw new IllegalArgumentException("Invalid Kekkei tier: " + tier);
			return values[tier];
		}
	}
}
