/*
 * Holds an immutable set of filter rules for a mission kill: target kind, PvP mode, area, village,
 * a trait on the target, a requirement on the kill, a minimum level and a dynamic flag. Instances
 * come only from Builder, whose fields start at the same "no rule" defaults the constructor falls
 * back to for nulls. toNbt writes each field under a key named after it, and fromNbt reads those
 * keys back through the builder. Enum names that are missing or unknown become their defaults, so
 * loading old or malformed data never throws. hasRules reports whether any rule field differs from
 * those defaults.
 */
package net.mcreator.iceeramen.systems.missions;

import net.minecraft.nbt.CompoundNBT;

public final class ShinobiMissionCriteria {
	public enum TargetKind {
		ANY, NPC, PLAYER
	}

	public enum PvpMode {
		NONE, OPEN_WORLD, ARENA, ANY
	}

	public enum AreaKind {
		ANY, VILLAGE_PVE_RING, VILLAGE_PVP_RADIUS
	}

	public enum TraitKind {
		NONE, NATURE, KG, CLAN
	}

	public enum KillRequirementKind {
		NONE, MOVE, NATURE, KG, CLAN
	}

	private final TargetKind targetKind;
	private final PvpMode pvpMode;
	private final AreaKind areaKind;

	private final String village;

	private final TraitKind targetTraitKind;
	private final String targetTraitValue;
	private final KillRequirementKind killRequirementKind;
	private final String killRequirementValue;
	private final int minLevelOverride;
	private final boolean dynamic;

	/**
	 * Normalizes every builder value. Null enums become their "no rule" constants, null strings
	 * become "" and other strings are trimmed, and a negative level override becomes 0 (for
	 * example -5 becomes 0). Because of this, getters never return null and hasRules can compare
	 * directly against the defaults.
	 */
	private ShinobiMissionCriteria(Builder builder) {
		this.targetKind = builder.targetKind == null ? TargetKind.ANY : builder.targetKind;
		this.pvpMode = builder.pvpMode == null ? PvpMode.NONE : builder.pvpMode;
		this.areaKind = builder.areaKind == null ? AreaKind.ANY : builder.areaKind;
		this.village = clean(builder.village);
		this.targetTraitKind = builder.targetTraitKind == null ? TraitKind.NONE : builder.targetTraitKind;
		this.targetTraitValue = clean(builder.targetTraitValue);
		this.killRequirementKind = builder.killRequirementKind == null ? KillRequirementKind.NONE : builder.killRequirementKind;
		this.killRequirementValue = clean(builder.killRequirementValue);
		this.minLevelOverride = Math.max(0, builder.minLevelOverride);
		this.dynamic = builder.dynamic;
	}

	public TargetKind getTargetKind() {
		return targetKind;
	}

	public PvpMode getPvpMode() {
		return pvpMode;
	}

	public AreaKind getAreaKind() {
		return areaKind;
	}

	public String getVillage() {
		return village;
	}

	public TraitKind getTargetTraitKind() {
		return targetTraitKind;
	}

	public String getTargetTraitValue() {
		return targetTraitValue;
	}

	public KillRequirementKind getKillRequirementKind() {
		return killRequirementKind;
	}

	public String getKillRequirementValue() {
		return killRequirementValue;
	}

	public int getMinLevelOverride() {
		return minLevelOverride;
	}

	public boolean isDynamic() {
		return dynamic;
	}

	/**
	 * A PLAYER target counts as PvP even when pvpMode is NONE, and any pvpMode other than NONE
	 * counts on its own.
	 */
	public boolean isPvp() {
		return targetKind == TargetKind.PLAYER
				|| pvpMode == PvpMode.OPEN_WORLD
				|| pvpMode == PvpMode.ARENA
				|| pvpMode == PvpMode.ANY;
	}

	public boolean isArenaPvp() {
		return pvpMode == PvpMode.ARENA;
	}

	public boolean isOpenWorldPvp() {
		return pvpMode == PvpMode.OPEN_WORLD;
	}

	/**
	 * Trait and requirement values and the dynamic flag are not checked here. For example, a
	 * target trait value with kind NONE still gives false.
	 */
	public boolean hasRules() {
		return targetKind != TargetKind.ANY
				|| pvpMode != PvpMode.NONE
				|| areaKind != AreaKind.ANY
				|| !village.isEmpty()
				|| targetTraitKind != TraitKind.NONE
				|| killRequirementKind != KillRequirementKind.NONE
				|| minLevelOverride > 0;
	}

	/**
	 * Enums are stored by name() so that fromNbt can map them back with Enum.valueOf. Renaming a
	 * constant makes previously saved tags fall back to the default for that field.
	 */
	public CompoundNBT toNbt() {
		CompoundNBT tag = new CompoundNBT();
		tag.func_74778_a("targetKind", targetKind.name());
		tag.func_74778_a("pvpMode", pvpMode.name());
		tag.func_74778_a("areaKind", areaKind.name());
		tag.func_74778_a("village", village);
		tag.func_74778_a("targetTraitKind", targetTraitKind.name());
		tag.func_74778_a("targetTraitValue", targetTraitValue);
		tag.func_74778_a("killRequirementKind", killRequirementKind.name());
		tag.func_74778_a("killRequirementValue", killRequirementValue);
		tag.func_74768_a("minLevelOverride", minLevelOverride);
		tag.func_74757_a("dynamic", dynamic);
		return tag;
	}

	/**
	 * A null or empty tag yields the same result as none(). Loaded values pass through the
	 * builder, so the constructor trims and clamps them again.
	 */
	public static ShinobiMissionCriteria fromNbt(CompoundNBT tag) {
		if (tag == null || tag.isEmpty()) {
			return none();
		}
		return builder()
				.targetKind(parse(TargetKind.class, tag.func_74779_i("targetKind"), TargetKind.ANY))
				.pvpMode(parse(PvpMode.class, tag.func_74779_i("pvpMode"), PvpMode.NONE))
				.areaKind(parse(AreaKind.class, tag.func_74779_i("areaKind"), AreaKind.ANY))
				.village(tag.func_74779_i("village"))
				.targetTrait(parse(TraitKind.class, tag.func_74779_i("targetTraitKind"), TraitKind.NONE), tag.func_74779_i("targetTraitValue"))
				.killRequirement(parse(KillRequirementKind.class, tag.func_74779_i("killRequirementKind"), KillRequirementKind.NONE), tag.func_74779_i("killRequirementValue"))
				.minLevelOverride(tag.func_74762_e("minLevelOverride"))
				.dynamic(tag.func_74767_n("dynamic"))
				.build();
	}

	/**
	 * Every field is at its default, so hasRules() returns false for this instance.
	 */
	public static ShinobiMissionCriteria none() {
		return builder().build();
	}

	public static Builder builder() {
		return new Builder();
	}

	/**
	 * Turns null into "" so that string fields can be compared with isEmpty() without a null
	 * check.
	 */
	private static String clean(String value) {
		return value == null ? "" : value.trim();
	}

	/**
	 * Returns the fallback for null, for empty input and for any name that is not an exact,
	 * case-sensitive constant of the type. For example, "arena" does not match ARENA and yields
	 * the fallback.
	 */
	private static <T extends Enum<T>> T parse(Class<T> type, String value, T fallback) {
		if (value == null || value.isEmpty()) {
			return fallback;
		}
		try {
			return Enum.valueOf(type, value);
		} catch (IllegalArgumentException ignored) {
			return fallback;
		}
	}

	/**
	 * Setters store whatever they are given, including null. The ShinobiMissionCriteria
	 * constructor replaces nulls and clamps values, so the builder itself never needs to validate.
	 */
	public static final class Builder {
		private TargetKind targetKind = TargetKind.ANY;
		private PvpMode pvpMode = PvpMode.NONE;
		private AreaKind areaKind = AreaKind.ANY;
		private String village = "";
		private TraitKind targetTraitKind = TraitKind.NONE;
		private String targetTraitValue = "";
		private KillRequirementKind killRequirementKind = KillRequirementKind.NONE;
		private String killRequirementValue = "";
		private int minLevelOverride = 0;
		private boolean dynamic = false;

		private Builder() {
		}

		public Builder targetKind(TargetKind targetKind) {
			this.targetKind = targetKind;
			return this;
		}

		public Builder pvpMode(PvpMode pvpMode) {
			this.pvpMode = pvpMode;
			return this;
		}

		public Builder areaKind(AreaKind areaKind) {
			this.areaKind = areaKind;
			return this;
		}

		public Builder village(String village) {
			this.village = village;
			return this;
		}

		/**
		 * Sets the kind and its value together, because hasRules only looks at the kind. A value
		 * paired with NONE has no effect on hasRules.
		 */
		public Builder targetTrait(TraitKind kind, String value) {
			this.targetTraitKind = kind;
			this.targetTraitValue = value;
			return this;
		}

		public Builder killRequirement(KillRequirementKind kind, String value) {
			this.killRequirementKind = kind;
			this.killRequirementValue = value;
			return this;
		}

		public Builder minLevelOverride(int minLevelOverride) {
			this.minLevelOverride = minLevelOverride;
			return this;
		}

		public Builder dynamic(boolean dynamic) {
			this.dynamic = dynamic;
			return this;
		}

		public ShinobiMissionCriteria build() {
			return new ShinobiMissionCriteria(this);
		}
	}
}
