/*
 * Describes one jutsu as an immutable value that can only be made through Builder, whose setters
 * validate and normalize each input and throw IllegalArgumentException on bad data. build copies
 * the builder's collections into unmodifiable ones. fromRequirement turns a JutsuRequirement into
 * a definition through the same builder, so every copied field is checked again.
 */
package net.mcreator.iceeramen.systems.progression;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class JutsuDefinition {
	private final String id;
	private final String displayName;
	private final String category;
	private final String slotType;
	private final String releaseKey;
	private final double chakraCost;
	private final int cooldownTicks;
	private final String scalingStat;
	private final String iconTexturePath;
	private final List<String> unlockRequirements;
	private final Set<String> tags;

	private JutsuDefinition(Builder builder) {
		this.id = builder.id;
		this.displayName = builder.displayName;
		this.category = builder.category;
		this.slotType = builder.slotType;
		this.releaseKey = builder.releaseKey;
		this.chakraCost = builder.chakraCost;
		this.cooldownTicks = builder.cooldownTicks;
		this.scalingStat = builder.scalingStat;
		this.iconTexturePath = builder.iconTexturePath;
		// Copies into fresh collections before wrapping, so later calls on the builder can't
		// change a built definition; the set keeps tags in insertion order.
		this.unlockRequirements = Collections.unmodifiableList(new ArrayList<String>(builder.unlockRequirements));
		this.tags = Collections.unmodifiableSet(new LinkedHashSet<String>(builder.tags));
	}

	public String getId() {
		return id;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getCategory() {
		return category;
	}

	public String getSlotType() {
		return slotType;
	}

	public String getReleaseKey() {
		return releaseKey;
	}

	public double getChakraCost() {
		return chakraCost;
	}

	public int getCooldownTicks() {
		return cooldownTicks;
	}

	public String getScalingStat() {
		return scalingStat;
	}

	public String getIconTexturePath() {
		return iconTexturePath;
	}

	public List<String> getUnlockRequirements() {
		return unlockRequirements;
	}

	public Set<String> getTags() {
		return tags;
	}

	/**
	 * A null tag gives false instead of reaching contains.
	 */
	public boolean hasTag(String tag) {
		return tag != null && tags.contains(tag);
	}

	/**
	 * Besides the scalar fields, only use-unlock ids are carried over, and the result starts with
	 * no tags. Any field failing the builder's checks throws here, e.g. a negative chakra cost.
	 */
	public static JutsuDefinition fromRequirement(JutsuRequirement requirement) {
		if (requirement == null)
			throw new IllegalArgumentException("Cannot create a jutsu definition from a missing requirement.");
		Builder builder = builder(requirement.getId(), requirement.getDisplayName())
				.category(requirement.getCategory())
				.slotType(requirement.getSlotType())
				.releaseKey(requirement.getReleaseKey())
				.chakra(requirement.getChakraCost())
				.cooldownTicks(requirement.getCooldownTicks())
				.scalingStat(requirement.getScalingStat())
				.iconTexture(requirement.getIconTexturePath());
		for (JutsuRequirement.UnlockRequirement unlock : requirement.getUseUnlocks())
			builder.unlock(unlock.getId());
		return builder.build();
	}

	public static Builder builder(String id, String displayName) {
		return new Builder(id, displayName);
	}

	/**
	 * Defaults apply to any setter not called: category and slot type "jutsu", scaling stat
	 * "chakra", no release key or icon, zero cost and cooldown. Setters may be called repeatedly;
	 * the last call wins.
	 */
	public static final class Builder {
		private final String id;
		private final String displayName;
		private String category = "jutsu";
		private String slotType = "jutsu";
		private String releaseKey = "";
		private double chakraCost = 0.0D;
		private int cooldownTicks = 0;
		private String scalingStat = "chakra";
		private String iconTexturePath = "";
		private final List<String> unlockRequirements = new ArrayList<String>();
		private final Set<String> tags = new LinkedHashSet<String>();

		/**
		 * The id is validated before trimming and then stored trimmed.
		 */
		private Builder(String id, String displayName) {
			ShinobiProfile.validateId(id, "jutsu definition");
			this.id = id.trim();
			this.displayName = requireLabel(displayName, "jutsu definition display name");
		}

		public Builder category(String category) {
			this.category = requireId(category, "jutsu definition category");
			return this;
		}

		public Builder slotType(String slotType) {
			this.slotType = requireId(slotType, "jutsu definition slot type");
			return this;
		}

		public Builder releaseKey(String releaseKey) {
			this.releaseKey = requireOptionalId(releaseKey, "jutsu definition release key");
			return this;
		}

		public Builder chakra(double chakraCost) {
			this.chakraCost = requireNonNegativeFinite(chakraCost, "jutsu definition chakra cost");
			return this;
		}

		public Builder cooldownTicks(int cooldownTicks) {
			this.cooldownTicks = requireNonNegative(cooldownTicks, "jutsu definition cooldown");
			return this;
		}

		public Builder scalingStat(String scalingStat) {
			this.scalingStat = requireBuildStat(scalingStat, "jutsu definition scaling stat");
			return this;
		}

		public Builder iconTexture(String iconTexturePath) {
			// Icon paths are only trimmed, not validated; null becomes empty.
			this.iconTexturePath = iconTexturePath == null ? "" : iconTexturePath.trim();
			return this;
		}

		/**
		 * Unlock ids are stored as given, without trimming, and duplicates stay, while a repeated
		 * tag collapses into one entry in the LinkedHashSet.
		 */
		public Builder unlock(String unlockId) {
			ShinobiProfile.validateId(unlockId, "unlock");
			unlockRequirements.add(unlockId);
			return this;
		}

		public Builder tag(String tag) {
			ShinobiProfile.validateId(tag, "jutsu tag");
			tags.add(tag);
			return this;
		}

		public JutsuDefinition build() {
			return new JutsuDefinition(this);
		}
	}

	private static String requireId(String id, String label) {
		String trimmed = id == null ? "" : id.trim();
		ShinobiProfile.validateId(trimmed, label);
		return trimmed;
	}

	/**
	 * Null or blank means no release key and skips validation; anything else must pass validateId
	 * after trimming.
	 */
	private static String requireOptionalId(String id, String label) {
		String trimmed = id == null ? "" : id.trim();
		if (!trimmed.isEmpty())
			ShinobiProfile.validateId(trimmed, label);
		return trimmed;
	}

	private static String requireLabel(String label, String source) {
		String trimmed = label == null ? "" : label.trim();
		if (trimmed.isEmpty())
			throw new IllegalArgumentException("Missing " + source + ".");
		return trimmed;
	}

	/**
	 * Rejects NaN and both infinities along with negatives; zero is allowed.
	 */
	private static double requireNonNegativeFinite(double value, String label) {
		if (Double.isNaN(value) || Double.isInfinite(value) || value < 0.0D)
			throw new IllegalArgumentException("Invalid " + label + ": " + value);
		return value;
	}

	private static int requireNonNegative(int value, String label) {
		if (value < 0)
			throw new IllegalArgumentException("Invalid " + label + ": " + value);
		return value;
	}

	/**
	 * Stores the normalized stat, while the error message shows the caller's original text.
	 */
	private static String requireBuildStat(String stat, String label) {
		String normalized = ShinobiBuildSystem.normalizeStat(stat);
		if (!ShinobiBuildSystem.isBuildStat(normalized))
			throw new IllegalArgumentException("Invalid " + label + ": " + stat);
		return normalized;
	}
}
