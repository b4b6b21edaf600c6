package net.mcreator.iceeramen.systems.progression;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;
import net.mcreator.iceeramen.systems.jutsu.TsuchigumoChargeBalance;
import net.mcreator.iceeramen.systems.jutsuforge.KekkeiJutsuUpgradeCatalog;
import net.mcreator.iceeramen.systems.jutsuforge.KekkeiJutsuUpgradeDefinition;
import net.mcreator.iceeramen.systems.jutsuforge.NatureJutsuUpgradeCatalog;
import net.mcreator.iceeramen.systems.jutsuforge.NatureJutsuUpgradeDefinition;
import net.mcreator.iceeramen.systems.jutsuforge.NatureJutsuUpgradeDisplay;
import net.mcreator.iceeramen.systems.jutsuforge.NatureJutsuUpgradeEffects;
import net.mcreator.iceeramen.systems.jutsuforge.NatureJutsuUpgradeTier;
import net.minecraft.util.text.TranslationTextComponent;

public final class JutsuAbilityDetailRegistry {
	/**
	 * Insertion order is kept, so all() lists details in registration order.
	 */
	private static final Map<String, AbilityDetail> DETAILS = new LinkedHashMap<>();

	public static final class AbilityDetail {
		private final String summary;
		private final List<DetailRow> rows;
		private final boolean runtimeActive;

		private AbilityDetail(String summary, List<DetailRow> rows, boolean runtimeActive) {
			this.summary = summary == null ? "" : summary;
			// Rows are copied, so later changes to the caller's list do not reach the detail.
			this.rows = Collections.unmodifiableList(new ArrayList<>(rows));
			this.runtimeActive = runtimeActive;
		}

		public String getSummary() {
			return summary;
		}

		public List<DetailRow> getRows() {
			return rows;
		}

		public boolean isRuntimeActive() {
			return runtimeActive;
		}
	}

	public static final class ProjectedEffect {
		private final String key;
		private final String displayName;
		private final double value;
		private final double nextValue;
		private final NatureJutsuUpgradeEffects.ValueKind kind;

		private ProjectedEffect(String key, String displayName, double value,
				double nextValue,
				NatureJutsuUpgradeEffects.ValueKind kind) {
			this.key = key;
			this.displayName = displayName;
			this.value = value;
			this.nextValue = nextValue;
			this.kind = kind;
		}

		public String getKey() {
			return key;
		}
		public String getDisplayName() {
			return displayName;
		}
		public double getValue() {
			return value;
		}
		public double getNextValue() {
			return nextValue;
		}
		public NatureJutsuUpgradeEffects.ValueKind getKind() {
			return kind;
		}
	}

	public static final class DetailRow {
		private final String label;
		private final String value;
		private final String colorKey;

		private DetailRow(String label, String value, String colorKey) {
			this.label = label == null ? "" : label;
			this.value = value == null ? "" : value;
			// An empty or null colour key becomes "neutral".
			this.colorKey = colorKey == null || colorKey.isEmpty() ? "neutral" : colorKey;
		}

		public String getLabel() {
			return label;
		}

		public String getValue() {
			return value;
		}

		public String getColorKey() {
			return colorKey;
		}
	}

	public static AbilityDetail projectTsuchigumoUpgrade(int tier) {
		TsuchigumoJutsuPresentation.requireUpgradeTier(tier);
		AbilityDetail base = get("tsuchigumo_creation_of_heaven_and_earth");
		if (base == null) {
			throw new IllegalStateException("Tsuchigumo Creation is missing its base ability details.");
		}
		// Tier 0 returns the registered base detail object itself, with no forge rows.
		if (tier == 0) {
			return base;
		}
		float damageMultiplier = TsuchigumoChargeBalance.damageMultiplierForTier(tier);
		double maximumRadius = TsuchigumoChargeBalance.maximumRadiusForTier(tier);
		int chargeSpeedPercent = TsuchigumoChargeBalance.chargeSpeedPercentForTier(tier);
		// Per-point damage is the step from charge 20 to 21 at this tier, not an average over the
		// whole charge range.
		float damagePerChargePoint =
				TsuchigumoChargeBalance.damageForCharge(21, tier)
						- TsuchigumoChargeBalance.damageForCharge(20, tier);
		List<DetailRow> rows = new ArrayList<>();
		rows.add(row("Upgrade Tier", "Tier " + TsuchigumoJutsuPresentation.tierLabel(tier) + " of III",
				"control"));
		// Base range 40-200 scaled by the tier multiplier; a multiplier of 1.5 shows 60-300.
		rows.add(row("Damage", damage(40.0F * damageMultiplier) + "-"
						+ damage(200.0F * damageMultiplier) + " (+"
						+ exactScalar(damagePerChargePoint) + " per charge point), no terrain damage",
				"damage"));
		rows.add(row("Area", blocks(10.0) + "-" + blocks(maximumRadius) + " expanding radius",
				"range"));
		// Values of 100 or below read as base speed; 125 reads as "+25% after wind-up".
		rows.add(row("Charge Speed",
				chargeSpeedPercent <= 100
						? "Base speed after wind-up"
						: "+" + (chargeSpeedPercent - 100) + "% after wind-up",
				"time"));
		// Base Damage and Area rows are replaced by the tier-scaled rows above. Every other base
		// row keeps its order after them.
		for (DetailRow baseRow : base.getRows()) {
			if (!"Damage".equals(baseRow.getLabel()) && !"Area".equals(baseRow.getLabel())) {
				rows.add(baseRow);
			}
		}
		return new AbilityDetail(
				base.getSummary()
						+ " Successful Tsuchigumo rerolls advance it through Tier III.",
				rows, base.isRuntimeActive());
	}

	@Nullable
	public static NatureUpgradeProjection projectNatureUpgrade(String requirementId,
			NatureJutsuUpgradeTier tier) {
		NatureJutsuUpgradeDefinition definition =
				NatureJutsuUpgradeCatalog.get(requirementId);
		if (definition == null) {
			return null;
		}
		// The null-tier check comes after the catalog lookup, so an unknown id with a null tier
		// returns null instead of throwing.
		if (tier == null) {
			throw new IllegalArgumentException(
					"Nature-jutsu detail projection requires a bounded tier.");
		}
		AbilityDetail base = get(definition.getRequirementId());
		if (base == null) {
			throw new IllegalStateException(
					"Nature-jutsu detail projection is missing base details for "
							+ definition.getRequirementId() + ".");
		}
		JutsuRequirement requirement = requireRequirement(definition.getRequirementId(),
				"nature-jutsu detail projection");
		// A negative authored cooldown is treated as 0, which also suppresses the cooldown row.
		int authoredCooldownTicks = Math.max(0, requirement.getCooldownTicks());
		// The cooldown is shown at a scaling stat of 0, so the row does not depend on the viewer's
		// build. effectiveCooldownTicks is always this same value.
		int otherwiseScaledCooldownTicks = statZeroCooldownTicks(requirement,
				authoredCooldownTicks);
		int effectiveCooldownTicks = otherwiseScaledCooldownTicks;
		NatureJutsuUpgradeTier nextTier = tier.nextTier();
		// At the last tier nextTier() is null, so the preview reuses the current tier and every
		// "current -> next" value shows the same number twice.
		NatureJutsuUpgradeTier previewTier = nextTier == null ? tier : nextTier;
		List<ProjectedDamageComponent> damageComponents = new ArrayList<>();
		List<ProjectedEffect> effects = new ArrayList<>();
		Set<String> replacedBaseLabels = new HashSet<>();
		List<DetailRow> rows = new ArrayList<>();
		rows.add(row(forgeText("row.forge_tier"), formatForgeTier(tier), "control"));
		List<NatureJutsuUpgradeEffects.EffectValue> currentEffects =
				NatureJutsuUpgradeEffects.effectValues(
						definition.getRequirementId(), tier);
		List<NatureJutsuUpgradeEffects.EffectValue> nextEffects =
				NatureJutsuUpgradeEffects.effectValues(
						definition.getRequirementId(), previewTier);
		// Current and preview effect lists are paired by index, so both must have the same length
		// and, per index, the same key and kind. A reordered list fails rather than pairing the
		// wrong values.
		if (currentEffects.size() != nextEffects.size()) {
			throw new IllegalStateException(
					"Nature-jutsu ability-detail effect rows do not match for "
							+ definition.getRequirementId() + ".");
		}
		for (int effectIndex = 0; effectIndex < currentEffects.size(); effectIndex++) {
			NatureJutsuUpgradeEffects.EffectValue effect = currentEffects.get(effectIndex);
			NatureJutsuUpgradeEffects.EffectValue nextEffect = nextEffects.get(effectIndex);
			if (!effect.getKey().equals(nextEffect.getKey())
					|| effect.getKind() != nextEffect.getKind()) {
				throw new IllegalStateException(
						"Nature-jutsu ability-detail effect order is not stable for "
								+ definition.getRequirementId() + ".");
			}
			// damage_multiplier shares one generic label key. Every other effect key is looked up
			// per jutsu.
			String labelSuffix = "damage_multiplier".equals(effect.getKey())
					? "effect.damage_multiplier"
					: "effect." + definition.getRequirementId() + "." + effect.getKey();
			String displayName = forgeText(labelSuffix);
			String displayValue = forgeText("value.current_next",
					formatForgeEffect(effect), formatForgeEffect(nextEffect));
			effects.add(new ProjectedEffect(effect.getKey(), displayName, effect.getValue(),
					nextEffect.getValue(), effect.getKind()));
			// BLOCKS maps to range, SECONDS to time, MULTIPLIER to damage; PERCENT and any other
			// kind fall back to control.
			rows.add(row(displayName, displayValue,
					effect.getKind() == NatureJutsuUpgradeEffects.ValueKind.BLOCKS ? "range"
							: effect.getKind() == NatureJutsuUpgradeEffects.ValueKind.SECONDS ? "time"
									: effect.getKind() == NatureJutsuUpgradeEffects.ValueKind.MULTIPLIER
											? "damage" : "control"));
		}
		for (NatureJutsuUpgradeDefinition.DamageComponent component
				: definition.getDamageComponents()) {
			// The component's base row label is recorded so the matching base row is dropped later
			// and its presence checked.
			replacedBaseLabels.add(component.getBaseDetailRowLabel());
			double scaledDamage = component.damageAt(tier);
			double nextScaledDamage = component.damageAt(previewTier);
			String displayName = forgeDamageComponentText(definition, component, false);
			// The suffix key is only translated when the component has a suffix. An empty suffix
			// selects the plain value.damage format.
			String displaySuffix = component.getDisplaySuffix().isEmpty()
					? ""
					: forgeDamageComponentText(definition, component, true);
			damageComponents.add(new ProjectedDamageComponent(component.getKey(),
					displayName, component.getBaseDetailRowLabel(),
					component.getAuthoredDamage(), scaledDamage, nextScaledDamage,
					displaySuffix));
			String damageValue =
					net.mcreator.iceeramen.systems.jutsuforge.NatureJutsuUpgradeDisplay
							.formatDecimal(scaledDamage);
			String nextDamageValue =
					net.mcreator.iceeramen.systems.jutsuforge.NatureJutsuUpgradeDisplay
							.formatDecimal(nextScaledDamage);
			String damagePreview = forgeText("value.current_next", damageValue, nextDamageValue);
			rows.add(row(displayName,
					displaySuffix.isEmpty()
							? forgeText("value.damage", damagePreview)
							: forgeText("value.damage_with_suffix",
									damagePreview, displaySuffix),
					"damage"));
		}
		// Only jutsu with an authored cooldown get a cooldown row.
		if (authoredCooldownTicks > 0) {
			// Uses the stat-zero scaled ticks, not the authored value.
			rows.add(row(forgeText("row.cooldown"),
					formatForgeSeconds(effectiveCooldownTicks), "time"));
		}
		int forgeChakra = StatRequirementTable.forgeRequirement(tier.getLevel());
		int nextForgeChakra = StatRequirementTable.forgeRequirement(previewTier.getLevel());
		// The row appears if either the current or the preview tier has a forge chakra
		// requirement.
		if (forgeChakra > 0 || nextForgeChakra > 0) {
			rows.add(row("Forge Chakra", "Chakra " + forgeChakra + " -> " + nextForgeChakra
							+ " for full damage; below it 55-100%",
					"warning"));
		}
		Set<String> foundBaseLabels = new HashSet<>();
		for (DetailRow baseRow : base.getRows()) {
			// The base Cooldown row is always dropped, so a jutsu with no authored cooldown shows
			// no cooldown at all. Tier-dynamic rows are dropped because the projected effect rows
			// above replace them.
			if ("Cooldown".equals(baseRow.getLabel())
					|| isTierDynamicBaseRow(definition.getRequirementId(), baseRow.getLabel())) {
				continue;
			}
			if (replacedBaseLabels.contains(baseRow.getLabel())) {
				foundBaseLabels.add(baseRow.getLabel());
				continue;
			}
			rows.add(baseRow);
		}
		// Every damage component must have matched a base row by its exact label. A label that
		// exists nowhere, or only on a skipped Cooldown or tier-dynamic row, lands here. Duplicate
		// base labels count once because both sides are sets.
		if (!foundBaseLabels.equals(replacedBaseLabels)) {
			throw new IllegalStateException(
					"Nature-jutsu damage metadata does not match base detail rows for "
							+ definition.getRequirementId() + ": expected "
							+ replacedBaseLabels + ", found " + foundBaseLabels + ".");
		}
		AbilityDetail projected = new AbilityDetail(base.getSummary(), rows, base.isRuntimeActive());
		return new NatureUpgradeProjection(definition.getRequirementId(), tier, previewTier,
				authoredCooldownTicks, otherwiseScaledCooldownTicks, effectiveCooldownTicks,
				effects, damageComponents, projected);
	}

	@Nullable
	public static AbilityDetail projectKekkeiUpgrade(String requirementId, int tier) {
		KekkeiJutsuUpgradeDefinition definition =
				KekkeiJutsuUpgradeCatalog.get(requirementId);
		if (definition == null) {
			return null;
		}
		// Valid tiers are 0 through getMaxTier(). formatKekkeiForgeTier only has labels for 0
		// through III.
		if (tier < 0 || tier > definition.getMaxTier()) {
			throw new IllegalArgumentException(
					"KG-jutsu detail projection requires a bounded Tier 0..III.");
		}
		AbilityDetail base = get(definition.getRequirementId());
		if (base == null) {
			throw new IllegalStateException(
					"KG-jutsu detail projection is missing base details for "
							+ definition.getRequirementId() + ".");
		}
		// The preview tier stops at the max tier; there current and next are equal.
		int previewTier = Math.min(definition.getMaxTier(), tier + 1);
		List<DetailRow> rows = new ArrayList<>();
		rows.add(row(forgeText("row.forge_tier"), formatKekkeiForgeTier(tier), "control"));
		for (KekkeiJutsuUpgradeDefinition.PreviewMetric metric
				: definition.getPreviewMetrics()) {
			String displayName = forgeText("effect." + definition.getRequirementId() + "."
					+ metric.getKey());
			String value = forgeText("value.current_next",
					formatForgeMetric(metric.valueAt(tier), metric.getKind()),
					formatForgeMetric(metric.valueAt(previewTier), metric.getKind()));
			rows.add(row(displayName, value,
					metric.getKind() == NatureJutsuUpgradeEffects.ValueKind.BLOCKS ? "range"
							: metric.getKind() == NatureJutsuUpgradeEffects.ValueKind.SECONDS ? "time"
									: metric.getKind() == NatureJutsuUpgradeEffects.ValueKind.MULTIPLIER
											? "damage" : "control"));
		}
		for (KekkeiJutsuUpgradeDefinition.DamageMetric metric : definition.getDamageMetrics()) {
			String displayName = translate("screen.iceeramen.jutsu_forge.damage."
					+ definition.getRequirementId() + "." + metric.getKey());
			String value = forgeText("value.current_next",
					net.mcreator.iceeramen.systems.jutsuforge.NatureJutsuUpgradeDisplay
							.formatDecimal(metric.valueAt(tier)),
					net.mcreator.iceeramen.systems.jutsuforge.NatureJutsuUpgradeDisplay
							.formatDecimal(metric.valueAt(previewTier)));
			rows.add(row(displayName, forgeText("value.damage", value), "damage"));
		}
		// Unlike the nature projection, all base rows are kept unchanged after the forge rows.
		rows.addAll(base.getRows());
		return new AbilityDetail(base.getSummary(), rows, base.isRuntimeActive());
	}

	public static String cooldownScalingStatKey(JutsuRequirement requirement) {
		return ShinobiBuildSystem.cooldownScalingStat(requirement);
	}

	/**
	 * Scales the given base ticks as if the cooldown scaling stat were 0.
	 */
	public static int statZeroCooldownTicks(JutsuRequirement requirement, int liveBaseTicks) {
		return ShinobiBuildSystem.scaleCooldownTicksForStat(
				cooldownScalingStatKey(requirement), 0.0D, liveBaseTicks);
	}

	private static String formatForgeTier(NatureJutsuUpgradeTier tier) {
		// Indexed directly by tier level, so levels must lie in 0..5.
		String[] labels = {"0", "I", "II", "III", "IV", "V"};
		return forgeText("value.tier", labels[tier.getLevel()]);
	}

	private static String formatForgeEffect(NatureJutsuUpgradeEffects.EffectValue effect) {
		String value = NatureJutsuUpgradeDisplay.formatDecimal(effect.getValue());
		if (effect.getKind() == NatureJutsuUpgradeEffects.ValueKind.BLOCKS) {
			return forgeText("value.blocks", value);
		}
		if (effect.getKind() == NatureJutsuUpgradeEffects.ValueKind.SECONDS) {
			return forgeText("value.seconds", value);
		}
		if (effect.getKind() == NatureJutsuUpgradeEffects.ValueKind.PERCENT) {
			return forgeText("value.percent", value);
		}
		if (effect.getKind() == NatureJutsuUpgradeEffects.ValueKind.MULTIPLIER) {
			return forgeText("value.multiplier", value);
		}
		return value;
	}

	private static String formatForgeMetric(double metric,
			NatureJutsuUpgradeEffects.ValueKind kind) {
		String value = NatureJutsuUpgradeDisplay.formatDecimal(metric);
		if (kind == NatureJutsuUpgradeEffects.ValueKind.BLOCKS) {
			return forgeText("value.blocks", value);
		}
		if (kind == NatureJutsuUpgradeEffects.ValueKind.SECONDS) {
			return forgeText("value.seconds", value);
		}
		if (kind == NatureJutsuUpgradeEffects.ValueKind.PERCENT) {
			return forgeText("value.percent", value);
		}
		if (kind == NatureJutsuUpgradeEffects.ValueKind.MULTIPLIER) {
			return forgeText("value.multiplier", value);
		}
		return value;
	}

	private static String formatKekkeiForgeTier(int tier) {
		String[] labels = {"0", "I", "II", "III"};
		return forgeText("value.kekkei_tier", labels[tier]);
	}

	private static String formatForgeSeconds(int ticks) {
		// 20 ticks per second; 50 ticks shows 2.5.
		return forgeText("value.seconds", trim(ticks / 20.0));
	}

	private static String forgeDamageComponentText(
			NatureJutsuUpgradeDefinition definition,
			NatureJutsuUpgradeDefinition.DamageComponent component, boolean suffix) {
		String prefix = suffix
				? "screen.iceeramen.jutsu_forge.damage_suffix."
				: "screen.iceeramen.jutsu_forge.damage.";
		return translate(prefix + definition.getRequirementId() + "."
				+ component.getKey());
	}

	private static String forgeText(String suffix, Object... arguments) {
		return translate("progression.iceeramen.jutsu_forge." + suffix, arguments);
	}

	private static String translate(String key, Object... arguments) {
		// Resolves the key to plain text at call time, in whatever language is active then.
		return new TranslationTextComponent(key, arguments).getString();
	}

	/**
	 * A read-only view over the live map, not a snapshot.
	 */
	public static Map<String, AbilityDetail> all() {
		return Collections.unmodifiableMap(DETAILS);
	}

	/**
	 * Rows registered this way are marked runtime-active.
	 */
	private static void register(String requirementId, String summary, DetailRow... rows) {
		register(requirementId, summary, true, rows);
	}

	private static void register(String requirementId, String summary, boolean runtimeActive,
			DetailRow... rows) {
		if (requirementId == null || requirementId.trim().isEmpty()) {
			throw new IllegalArgumentException("Ability detail requirement id is required.");
		}
		if (summary == null || summary.trim().isEmpty()) {
			throw new IllegalArgumentException("Ability detail summary is required for " + requirementId + ".");
		}
		// Ids are unique; a second registration fails instead of overwriting.
		if (DETAILS.containsKey(requirementId)) {
			throw new IllegalStateException("Duplicate ability detail id: " + requirementId + ".");
		}
		List<DetailRow> rowList = new ArrayList<>();
		// Null entries are skipped, but at least one real row must remain.
		if (rows != null) {
			for (DetailRow row : rows) {
				if (row == null) {
					continue;
				}
				// DetailRow turns null label and value into "", so this catches nulls as well as
				// blank text.
				if (row.getLabel().trim().isEmpty() || row.getValue().trim().isEmpty()) {
					throw new IllegalArgumentException("Ability detail rows require non-blank labels and values for " + requirementId + ".");
				}
				rowList.add(row);
			}
		}
		if (rowList.isEmpty()) {
			throw new IllegalArgumentException("Ability detail rows are required for " + requirementId + ".");
		}
		DETAILS.put(requirementId, new AbilityDetail(summary, rowList, runtimeActive));
	}

	/**
	 * Registers inactive "unavailable" details for mode and dojutsu requirements that
	 * have no explicit detail. A requirement with a cast handler but no detail is rejected.
	 */
	private static void registerUnavailableModeAndDojutsuDetails() {
		// Only mode and dojutsu requirements that still lack a detail are filled in. Any with a
		// cast handler must already have an explicit detail.
		for (JutsuRequirement requirement : JutsuRequirementRegistry.all().values()) {
			if (isModeOrDojutsu(requirement) && !DETAILS.containsKey(requirement.getId())) {
				if (JutsuCastRegistry.get(requirement.getId()) != null) {
					throw new IllegalStateException("Live " + requirement.getSlotType()
							+ " requirement is missing an explicit ability detail: " + requirement.getId() + ".");
				}
				register(requirement.getId(), requirement.getDisplayName()
						+ " is retained in progression data but has no active runtime implementation.",
						false, row("Availability", "Unavailable: no server-authoritative cast handler is registered", "warning"),
						row("Requirements", registeredRequirements(requirement), "control"),
						row("Configured Activation", activationCost(requirement), "cost"),
						row("Configured Cooldown", seconds(requirement.getCooldownTicks())
								+ " inert registry value; no runtime handler applies it", "time"),
						row("Requirement ID", requirement.getId(), "neutral"));
			}
		}
	}

	/**
	 * Every mode and dojutsu requirement must have a detail. Its runtimeActive flag must equal
	 * whether a cast handler exists. Inactive placeholders therefore only pass for requirements
	 * without one.
	 */
	private static void validateModeAndDojutsuCoverage() {
		for (JutsuRequirement requirement : JutsuRequirementRegistry.all().values()) {
			if (!isModeOrDojutsu(requirement)) {
				continue;
			}
			AbilityDetail detail = DETAILS.get(requirement.getId());
			if (detail == null) {
				throw new IllegalStateException("Registered " + requirement.getSlotType()
						+ " requirement has no ability detail: " + requirement.getId() + ".");
			}
			boolean hasRuntimeHandler = JutsuCastRegistry.get(requirement.getId()) != null;
			if (hasRuntimeHandler != detail.isRuntimeActive()) {
				throw new IllegalStateException("Ability detail runtime state disagrees with"
						+ " the cast registry for " + requirement.getId() + ".");
			}
		}
	}

	private static boolean isModeOrDojutsu(JutsuRequirement requirement) {
		return requirement != null && ("mode".equals(requirement.getSlotType())
				|| "dojutsu".equals(requirement.getSlotType()));
	}

	private static DetailRow outnumberedSummonRow() {
		return row("Outnumbered", "Per enemy beyond 2 within 64 blocks: +5 points body damage reduction"
				+ " (60% total cap), +5% attack damage (+80% cap)", "defense");
	}

	/**
	 * Colour is derived from the label.
	 */
	private static DetailRow row(String label, String value) {
		return row(label, value, defaultRowColor(label));
	}

}
