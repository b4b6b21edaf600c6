package net.mcreator.iceeramen.systems.progression;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.mcreator.iceeramen.systems.jutsu.AkimichiJutsuSystem;
import net.mcreator.iceeramen.systems.jutsu.LeeClanMath;
import net.mcreator.iceeramen.systems.jutsu.TailedBeastStageOneBalance;
import net.mcreator.iceeramen.systems.jutsuforge.NatureJutsuUpgradeEffects;
import net.mcreator.iceeramen.systems.jutsuforge.NatureJutsuUpgradeTier;

/**
 * Builds the display text for jutsu abilities: a summary plus labeled, colored rows for each
 * ability id. It also holds the value types those details are handed out as.
 */
public final class JutsuAbilityDetailRegistry {
	private static void registerEightGatesDetails() {
		final LeeClanMath.Gate opening = LeeClanMath.gate(1);
		final LeeClanMath.Gate healing = LeeClanMath.gate(2);
		final LeeClanMath.Gate life = LeeClanMath.gate(3);
		// The cooldown row lists the cooldowns for gates 1, 2 and 3 in that order, each passed
		// through scalableCooldown under the Eight Gates id. The gate 2 and 3 nodes below add only
		// their own stage and step-up rows.
		register("lee_clan_eight_gates",
				"Open the Eight Inner Gates one by one: each press opens the next gate, up to the highest gate you have unlocked. Faster, harder bare-fist taijutsu, at a cost to your body.",
				row("Acquisition", LeeClanMath.JP_COSTS[3] + " JP after Front Lotus; buying it unlocks the Gate of Opening",
						"control"),
				row("Activation",
						"Mode slot. Press: open the Gate of Opening; press again: step up to the next gate (up to your cap); press at your cap: close the gates",
						"cost"),
				row("Cap", "Gate of Opening; the Gate of Healing and Gate of Life nodes raise it to 2 and 3", "control"),
				row("Stage 1", gateStage(opening), "damage"), row("Stage 2", gateStage(healing), "damage"),
				row("Stage 3", gateStage(life) + "; the only state the Reverse Lotus can be thrown from", "damage"),
				row("Duration", "Each step restarts the timer at that gate's limit; the gates close at the end", "time"),
				row("Cooldown",
						scalableCooldown("lee_clan_eight_gates", opening.cooldownTicks) + " / "
								+ scalableCooldown("lee_clan_eight_gates", healing.cooldownTicks) + " / "
								+ scalableCooldown("lee_clan_eight_gates", life.cooldownTicks)
								+ " after closing at gate 1 / 2 / 3",
						"time"),
				row("Icon", "The slot shows the open gate; the Eight Gates crest while closed", "neutral"),
				row("Strain", "The health drain never takes you below " + trim(25.0)
						+ "%", "warning"),
				row("Stacking", "Stacks with Weights Off; any other mode closes the gates", "control"));
		// Index 0 is an empty placeholder so that summaries[level - 1] maps gate 2 to index 1 and
		// gate 3 to index 2.
		final String[] summaries = { "",
				"Raises the Eight Gates cap to the second gate: one more press while the Gate of Opening is open forcibly re-energises the body.",
				"Raises the Eight Gates cap to the third gate: your skin flushes red and a green aura bursts out; the Reverse Lotus needs it open." };
		// Gate 1 has no node of its own. The base Eight Gates node above unlocks it and lists its
		// stats.
		for (int level = 2; level <= 3; level++) {
			final LeeClanMath.Gate gate = LeeClanMath.gate(level);
			// Gate 2 follows the base Eight Gates node, not a gate 1 node, so it names "Eight
			// Gates" instead of gate 1's display name.
			final String previous = level == 2 ? "Eight Gates" : LeeClanMath.gate(level - 1).displayName;
			// JP_COSTS[2 + level] gives index 4 for gate 2 and 5 for gate 3. This continues right
			// after index 3, which the base Eight Gates node uses.
			register(gate.statusId, summaries[level - 1],
					row("Acquisition", LeeClanMath.JP_COSTS[2 + level] + " JP after " + previous, "control"),
					row("Upgrade", "Raises the Eight Gates cap to gate " + level + "; not assigned to the battle bar",
							"control"),
					row("Stage " + level, gateStage(gate), "damage"),
					row("Step Up", "Press Eight Gates while gate " + (level - 1) + " is open", "time"));
		}
	}

	private static void registerSaiDetails() {
		register("sai_super_beast_scroll_lion",
				"Unroll an ink scroll and release four black-and-white ink lions that pursue nearby enemies.",
				row("Acquisition", "2 JP in the Sai clan tree", "control"),
				row("Cost", requirementCost("sai_super_beast_scroll_lion"), "cost"),
				row("Cooldown", scalableCooldown("sai_super_beast_scroll_lion", 1_200), "time"),
				row("Summons", "4 ink lions", "control"),
				row("Damage", damage(30.0F)
						+ " base damage per lion; " + damage(120.0F)
						+ " base if all four hit", "damage"),
				row("Cast", "Scroll unrolls in 0.5 sec; lions begin emerging within 0.5 sec", "time"),
				row("Targeting", "Chooses nearest enemies, spreading out before sharing targets; slowly gains on fast targets",
						"control"),
				row("Impact", "Single hit per lion, then an ink splatter", "control"));
		register("sai_ink_flush",
				"Pour protective ink automatically while continuing to move and cast other jutsu.",
				row("Acquisition", "2 JP after Super Beast Scroll: Lion", "control"),
				row("Cost", requirementCost("sai_ink_flush"), "cost"),
				row("Cooldown", scalableCooldown("sai_ink_flush", 1_800) + "; starts on cast", "time"),
				row("Pour", seconds(160) + "; no hold required", "time"),
				row("Coverage", blocks(15.0) + " radius after "
						+ seconds(20), "range"),
				row("Protection", "Ink protects the caster and allies from impact splashes and lingering areas",
						"defense"),
				row("Control", "Clears their area-derived control while preserving direct-hit effects", "control"),
				row("Exceptions", "Tsukuyomi and Amaterasu remain effective", "control"));
	}

	private static void registerAkimichiDetails() {
		register("akimichi_expansive_hunger",
				"Akimichi passive that improves all chakra-pill recovery.",
				row("Acquisition", "2 JP in the Akimichi clan tree", "control"),
				row("Chakra Pills", "+25% chakra restored", "defense"),
				row("Activation", "Always active while unlocked", "time"));
		// Only the cooldown row is computed, as the span between the stage 1 and stage 5 mode
		// cooldowns from AkimichiJutsuSystem. All other figures in these rows are fixed text.
		register("akimichi_multi_size_technique",
				"Chargeable Akimichi transformation with size-scaled power and defense.",
				row("Acquisition", "2 JP after Expansive Hunger", "control"),
				row("Activation", "Hold 1-5 sec, then release; stage 5 activates automatically", "time"),
				row("Charge", "1 stage per second, up to 5", "time"),
				row("Stage Cost", "10% maximum chakra per completed stage", "cost"),
				row("Body Scale", "x1 -> x5", "control"),
				row("Damage Resistance",
						"5% -> 25%; 20% boss cap; stacks multiplicatively",
						"defense"),
				row("Attack Damage", "PvP x1 -> x5; NPC M1s keep normal damage and gain at most +5", "damage"),
				row("Attack Speed", "-10% -> -50%", "warning"),
				row("Movement", "x2 chakra-climb speed; Stage 5 is hard-capped at x0.8 normal speed "
						+ "(x1.6 only during Human Boulder)", "warning"),
				row("Mobility", "Stage-scaled step height, jump boost, and melee reach", "control"),
				row("Stage 5", "25% chance to reflect projectile jutsu", "defense"),
				row("Upkeep", "2 chakra/sec per stage (2 -> 10)", "cost"),
				row("Duration", "Active until toggled off", "time"),
				row("Cooldown", fixedCooldownRange(AkimichiJutsuSystem.getModeCooldownTicks(1),
						AkimichiJutsuSystem.getModeCooldownTicks(5)) + " after ending, based on charge stage", "time"));
		register("akimichi_human_boulder",
				"Sprinting collision technique that turns the user into a fast spinning boulder.",
				row("Acquisition", "4 JP after Multi Size Technique", "control"),
				row("Requirement", "Must be sprinting when activated", "control"),
				row("Cost", rawAmount(100.0) + " chakra", "cost"),
				row("Duration", "Up to " + seconds(160), "time"),
				row("Speed", "x2 movement speed; the sole Stage 5 exception, capped at x1.6 normal speed",
						"control"),
				row("Direct Damage", damage(35.0F), "damage"),
				row("Splash Damage", damage(28.0F)
						+ " within " + blocks(5.0), "damage"),
				row("Multi Size", "Damage is x1 at stage 1 and x2 at stages 2-5; radius and debris scale x1 -> x5",
						"damage"),
				row("Impact", "2-block knockback, 1-sec root, 2-sec screen shake", "control"),
				row("Cooldown", fixedCooldown(460), "time"));
	}

	private static void registerNamikazeDetails() {
		register("namikaze_teleportation_seal",
				"Place temporary Hiraishin targets, then teleport once to an aimed owned seal.",
				row("Acquisition", "Free starter node in the Namikaze tree; the first Namikaze clan chapter unlocks it", "control"),
				row("Cost", "No chakra", "cost"),
				row("Place", "Crouch + activate on solid ground or an aimed player within 6 blocks", "control"),
				row("Teleport", "Activate without crouching: aimed owned seal, otherwise newest valid seal; unlimited distance in the same dimension", "control"),
				row("Markers", "Up to 3 active ground and player seals combined", "control"),
				row("Lifetime", seconds(1200), "time"),
				row("Use", "Each seal is consumed only after one safe successful teleport", "control"),
				row("Lockout", fixedCooldown(100)
						+ " between successful teleports; placement remains available", "time"),
				row("Safety", "An invalid or obstructed destination preserves the seal", "defense"));
		register("namikaze_flying_thunder_god_kunai",
				"Throw a homing three-pronged kunai and teleport to the first valid enemy it hits.",
				row("Acquisition", "Unlock for 4 JP after Teleportation Seal", "control"),
				row("Cost", amount(100.0) + " chakra", "cost"),
				row("Targeting", "Prioritizes your crosshair, then a visible enemy near your aim within "
						+ blocks(64.0), "control"),
				row("Tracking", "Leads the locked target's movement with sharper turns and extra speed against fast enemies", "control"),
				row("Lifetime", seconds(100), "time"),
				row("Damage", damage(30.0F)
						+ " base damage on the first valid hostile hit", "damage"),
				row("Stun", seconds(10) + " full stun", "control"),
				row("Teleport", "Moves the caster to a collision-safe position beside or behind the hit target", "control"),
				row("Cooldown", fixedCooldown(1200)
						+ " begins when the projectile spawns", "time"));
	}

	/**
	 * The float is widened to double before formatting, so 30.0F gives "30".
	 */
	private static String damage(float value) {
		return trim(value);
	}

	/**
	 * A scale of 0.75 gives "-25%".
	 */
	private static String percentReduction(double scale) {
		return "-" + trim((1.0 - scale) * 100.0) + "%";
	}

	/**
	 * A fraction of 0.25 gives "+25%". The "+" is added even when the fraction is negative.
	 */
	private static String percentBonus(double fraction) {
		return "+" + trim(fraction * 100.0) + "%";
	}

	private static String percentValue(double fraction) {
		return trim(fraction * 100.0) + "%";
	}

	/**
	 * 0.05 and 0.25 give "+5% -> +25%".
	 */
	private static String percentRange(double minimumFraction, double maximumFraction) {
		return percentBonus(minimumFraction) + " -> " + percentBonus(maximumFraction);
	}

	/**
	 * A multiplier of 1.15 gives "+15%".
	 */
	private static String percentAboveOne(double multiplier) {
		return percentBonus(multiplier - 1.0);
	}

	/**
	 * Same as percentReduction without the sign: 0.75 gives "25%".
	 */
	private static String percentFromScale(double scale) {
		return trim((1.0 - scale) * 100.0) + "%";
	}

	/**
	 * A fraction of 0.2 gives "20% incoming damage resistance; ..." followed by the fixed
	 * exclusion list.
	 */
	private static String resistanceWithStandardExclusions(double fraction) {
		return trim(fraction * 100.0)
				+ "% incoming damage resistance; excludes void, starvation, drowning, and creative-bypass damage";
	}

	/**
	 * A scale of 1.3 gives "30%" with no sign.
	 */
	private static String percentIncrease(double scale) {
		return trim((scale - 1.0) * 100.0) + "%";
	}

	// Formats with at most two decimals and drops trailing zeros.
	private static String trim(double value) {
		// Values within 0.001 of a whole number print with no decimals, so 24.9996 gives "25" and
		// 120.0 gives "120". The (int) cast limits this branch to the int range.
		if (Math.abs(value - Math.rint(value)) < 0.001)
			return String.valueOf((int) Math.rint(value));
		// Uses one decimal when value * 10 is within 0.001 of a whole number, so 2.5 gives "2.5";
		// otherwise two decimals, so 1.234 gives "1.23". Locale.ROOT keeps '.' as the separator
		// that the checks below look for.
		String formatted = Math.abs(value * 10.0 - Math.rint(value * 10.0)) < 0.001
				? String.format(Locale.ROOT, "%.1f", value)
				: String.format(Locale.ROOT, "%.2f", value);
		// Rounding to two decimals can leave zeros behind: 1.2049 formats as "1.20" and becomes
		// "1.2". The '.' check keeps an integer string such as "120" from being cut.
		while (formatted.endsWith("0") && formatted.indexOf('.') >= 0)
			formatted = formatted.substring(0, formatted.length() - 1);
		// 2.999 is not within 0.001 of 3, yet "%.2f" gives "3.00". Stripping zeros leaves "3.",
		// and this drops the dot to give "3".
		if (formatted.endsWith("."))
			formatted = formatted.substring(0, formatted.length() - 1);
		return formatted;
	}

	private static String tailedBeastTierSummary(int representativeTail) {
		final TailedBeastStageOneBalance balance =
				TailedBeastStageOneBalance.forTailNumber(representativeTail);
		// Every figure comes from the balance for the one tail number passed in. Bonus fractions
		// print as percents, e.g. 0.1 gives "+10%", while multipliers go through
		// tailedBeastMultiplier.
		return "+" + trim(balance.getHealthBonusFraction() * 100.0) + "% Fortitude-derived max health | x"
				+ tailedBeastMultiplier(balance.getMeleeDamageMultiplier()) + " melee / x"
				+ tailedBeastMultiplier(balance.getJutsuDamageMultiplier()) + " jutsu after stats | +"
				+ trim(balance.getMovementSpeedBonus() * 100.0) + "% speed (x"
				+ tailedBeastMultiplier(balance.getMovementSpeedMultiplier()) + " total)";
	}

	private static String tailedBeastMultiplier(double multiplier) {
		// Unlike trim, this keeps trailing zeros and shows a third decimal only when needed: 1.5
		// gives "1.50", 1.25 gives "1.25", 1.125 gives "1.125".
		final boolean hundredthPrecision = Math.abs(multiplier * 100.0 - Math.rint(multiplier * 100.0)) < 0.001;
		return String.format(Locale.ROOT, hundredthPrecision ? "%.2f" : "%.3f", multiplier);
	}

	public static final class AbilityDetail {
		private final String summary;
		private final List<DetailRow> rows;
		private final boolean runtimeActive;

		private AbilityDetail(String summary, List<DetailRow> rows, boolean runtimeActive) {
			// A null summary is stored as "" so callers never need a null check.
			this.summary = summary == null ? "" : summary;
			// Rows are copied into an unmodifiable list, so later changes to the caller's list do
			// not show here. A null rows list throws a NullPointerException.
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

	public static final class NatureUpgradeProjection {
		private final String requirementId;
		private final NatureJutsuUpgradeTier tier;
		private final NatureJutsuUpgradeTier previewTier;
		private final int authoredCooldownTicks;
		private final int otherwiseScaledCooldownTicks;
		private final int effectiveCooldownTicks;
		private final List<ProjectedEffect> effects;
		private final List<ProjectedDamageComponent> damageComponents;
		private final AbilityDetail detail;

		/**
		 * Keeps three cooldowns side by side: authored, otherwise scaled and effective. Callers
		 * can show each step of the reduction.
		 */
		private NatureUpgradeProjection(String requirementId, NatureJutsuUpgradeTier tier,
				NatureJutsuUpgradeTier previewTier, int authoredCooldownTicks, int otherwiseScaledCooldownTicks,
				int effectiveCooldownTicks, List<ProjectedEffect> effects,
				List<ProjectedDamageComponent> damageComponents, AbilityDetail detail) {
			this.requirementId = requirementId;
			this.tier = tier;
			this.previewTier = previewTier;
			this.authoredCooldownTicks = authoredCooldownTicks;
			this.otherwiseScaledCooldownTicks = otherwiseScaledCooldownTicks;
			this.effectiveCooldownTicks = effectiveCooldownTicks;
			// The effect and damage lists are copied into unmodifiable lists. The tiers and detail
			// are kept as passed.
			this.effects = Collections.unmodifiableList(new ArrayList<>(effects));
			this.damageComponents = Collections.unmodifiableList(new ArrayList<>(damageComponents));
			this.detail = detail;
		}

		public String getRequirementId() {
			return requirementId;
		}

		public NatureJutsuUpgradeTier getTier() {
			return tier;
		}

		public NatureJutsuUpgradeTier getPreviewTier() {
			return previewTier;
		}

		/**
		 * Reads from tier on each call, so a projection built with a null tier throws here.
		 */
		public double getDamageMultiplier() {
			return tier.getDamageMultiplier();
		}

		public int getCooldownReductionPercent() {
			return tier.getCooldownReductionPercent();
		}

		public int getAuthoredCooldownTicks() {
			return authoredCooldownTicks;
		}

		public int getOtherwiseScaledCooldownTicks() {
			return otherwiseScaledCooldownTicks;
		}

		public int getEffectiveCooldownTicks() {
			return effectiveCooldownTicks;
		}

		public List<ProjectedDamageComponent> getDamageComponents() {
			return damageComponents;
		}

		public List<ProjectedEffect> getEffects() {
			return effects;
		}

		public AbilityDetail getDetail() {
			return detail;
		}
	}

	/**
	 * Holds one upgrade effect as its current value next to its next value, with the kind that
	 * says how to read them.
	 */
	public static final class ProjectedEffect {
		private final String key;
		private final String displayName;
		private final double value;
		private final double nextValue;
		private final NatureJutsuUpgradeEffects.ValueKind kind;

		private ProjectedEffect(String key, String displayName, double value, double nextValue,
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

	/**
	 * Holds one damage part at three points: authored, scaled now and scaled at the next step. The
	 * label names the base detail row it stands in for.
	 */
	public static final class ProjectedDamageComponent {
		private final String key;
		private final String displayName;
		private final String replacedBaseDetailRowLabel;
		private final double authoredDamage;
		private final double scaledDamage;
		private final double nextScaledDamage;
		private final String displaySuffix;

		private ProjectedDamageComponent(String key, String displayName, String replacedBaseDetailRowLabel,
				double authoredDamage, double scaledDamage, double nextScaledDamage, String displaySuffix) {
			this.key = key;
			this.displayName = displayName;
			this.replacedBaseDetailRowLabel = replacedBaseDetailRowLabel;
			this.authoredDamage = authoredDamage;
			this.scaledDamage = scaledDamage;
			this.nextScaledDamage = nextScaledDamage;
			this.displaySuffix = displaySuffix;
		}

		public String getKey() {
			return key;
		}

		public String getDisplayName() {
			return displayName;
		}

		public String getReplacedBaseDetailRowLabel() {
			return replacedBaseDetailRowLabel;
		}

		public double getAuthoredDamage() {
			return authoredDamage;
		}

		public double getScaledDamage() {
			return scaledDamage;
		}

		public double getNextScaledDamage() {
			return nextScaledDamage;
		}

		public String getDisplaySuffix() {
			return displaySuffix;
		}
	}

	public static final class DetailRow {
		private final String label;
		private final String value;
		private final String colorKey;

		private DetailRow(String label, String value, String colorKey) {
			// A null label or value is stored as "".
			this.label = label == null ? "" : label;
			this.value = value == null ? "" : value;
			// A null or empty color key falls back to "neutral". Rows in this file use neutral,
			// control, cost, damage, time, range, defense and warning.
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
}
