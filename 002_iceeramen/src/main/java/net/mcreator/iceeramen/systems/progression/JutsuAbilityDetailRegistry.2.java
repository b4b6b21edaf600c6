package net.mcreator.iceeramen.systems.progression;

/**
 * Holds the text shown for each ability's detail view. It has only static members and a private
 * constructor, so it is never instantiated.
 */
public final class JutsuAbilityDetailRegistry {
	/** One labelled, color-keyed row of ability detail. */
	public static final class DetailRow {
		private final String label;
		private final String value;
		private final String colorKey;

		/**
		 * The constructor is private, so rows can only be built inside the registry. Null label
		 * and value become "", so callers never see null.
		 */
		private DetailRow(String label, String value, String colorKey) {
			this.label = label == null ? "" : label;
			this.value = value == null ? "" : value;
			// A null or empty color key falls back to "neutral", so every row always carries a
			// usable key.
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

	/**
	 * Never called. This is a static-only holder.
	 */
	private JutsuAbilityDetailRegistry() {
	}

	/**
	 * The wind weakness text hardcodes both "+50%" and "x1.5". These describe the same multiplier,
	 * so change them together.
	 */
	private static void registerSmokeFormDetail() {
		register("iburi_smoke_form",
				"Timed Iburi smoke-body mode with speed, a damaging aura, broad resistance, and a wind weakness.",
				row("Requirements", registeredRequirements("iburi_smoke_form"), "control"),
				row("Activation", activationCost("iburi_smoke_form"), "cost"),
				row("Upkeep", "None", "cost"),
				row("Movement Speed", percentBonus(StatusController.getMovementSpeedBonus(0)), "control"),
				row("Damage Resistance",
						percentFromScale(0.65) + " against non-wind damage",
						"defense"),
				row("Wind Weakness",
						"+" + trim(50.0)
								+ "% wind damage taken (x" + trim(1.5) + ")",
						"warning"),
				row("Aura Damage", damage(2.0F)
						+ " every " + seconds(10)
						+ " within " + blocks(2.75), "damage"),
				row("Duration",
						secondsRange(600,
								ModeMasterySystem.getSmokeFormDurationTicks(5))
								+ " at mastery 0 -> 5",
						"time"),
				row("Cooldown", scaledCooldownRangeForTicks("iburi_smoke_form",
						280,
						520)
						+ " after ending; varies with active time", "time"),
				row("Compatibility", "Exclusive with other mode-slot transformations; can coexist with active dojutsu, Susanoo, and Rock Armor",
						"control"));
	}

	/**
	 * Registers three ids, "tailed_beast_stage_1" to "tailed_beast_stage_3", from one template,
	 * and then "tailed_beast_mode" separately. Rows that differ by stage branch on the loop
	 * variable. All other rows are identical for every stage.
	 */
	private static void registerTailedBeastStageOneDetail() {
		for (int stage = 1; stage <= 3; stage++) {
			// Every stage shows the activation cost of "tailed_beast_stage_1", which matches the
			// rule that activation always begins at Stage 1. In the Bomb Damage row, "+" binds
			// tighter than "?:". So the " base before mode/stat bonuses..." suffix attaches only
			// to the stage 2 and 3 text, never to the stage 1 "Available in..." text.
			register("tailed_beast_stage_" + stage,
					"Stage " + stage + " tailed beast form. Activation starts with a red cloak, two ears and one animated tail; "
							+ "bonuses grow with beast rank, visible tails and stage.",
					row("Requires", "Lore-assigned selected beast; "
							+ (stage == 1 ? "Stage 1 at 0 mastery hours"
							: stage == 2 ? "Stage 2 at 20 mastery hours"
							: "Stage 3 at 50 mastery hours"), "control"),
					row("Collection", "Select any lore-assigned Tailed Beast; 1-tail is weakest, 9-tail strongest",
							"control"),
					row("Appearance", stage == 1
							? "Shared red cloak, two ears, and one animated tail initially"
							: "Full beast body replacement",
							"control"),
					row("Control", "Advance Form (=); Shift reverses. Bomb movement unlocks at the 4-second"
							+ " shot; attacks recover through 5.6 seconds", "control"),
					row("Activation", activationCost("tailed_beast_stage_1"), "cost"),
					row("Upkeep", "None", "cost"),
					row("Melee Damage", "x5"
							+ " baseline, matching max Multi-Size; +0.05"
							+ " per beast rank, +0.10"
							+ " per extra tail, +0.25"
							+ " per later stage (maximum x6.7)", "damage"),
					row("Jutsu Damage", "x1.35"
							+ " baseline, matching Perfect Susanoo; +0.005"
							+ " per beast rank, +0.005"
							+ " per extra tail, +0.035"
							+ " per later stage (maximum x1.50). Applies after ordinary offensive "
							+ "modifiers, including to the bomb", "damage"),
					row("Damage Resistance", "60%"
							+ " baseline, matching Perfect Susanoo; +0.5"
							+ " percentage points per beast rank and extra tail, +2"
							+ " points per later stage", "defense"),
					row("Health Bonus", "+20"
							+ "% Fortitude-derived baseline; +1"
							+ " point per beast rank and extra tail, +3"
							+ " points per later stage", "defense"),
					row("Movement Speed", "+150"
							+ "% baseline (x2.5); +1"
							+ " point per beast rank, +2"
							+ " points per extra tail, +5"
							+ " points per later stage", "control"),
					row("Growth", "Repeated-tail stage changes still improve every bonus. Reverse removes only that step; health percentage is preserved", "control"),
					row("Bomb Chakra", "1000 base; normal cost modifiers apply", "cost"),
					row("Bomb Cooldown", "180 seconds base"
							+ ", shared across beasts and forms, retained after interruption, death and logout", "time"),
					row("Bomb Damage", stage == 1 ? "Available in Stage 2, Stage 3 and Full Beast Form"
							: (stage == 2 ? "300 center / 100 edge"
							: "400 center / 133.33 edge")
							+ " base before mode/stat bonuses; one impact; 12-block radius", "damage"),
					row("Duration", "1 minute at 0h to 30 minutes"
							+ " at 100h for every beast. Snapshotted at activation, shared across form changes",
							"time"),
					row("Mastery", "Alive online transformation time; +1"
							+ "h for enemy-village player deaths, once per victim per rolling 24h. Full Beast Form at 100"
							+ "h for every beast. Ownership loss resets mastery", "control"),
					row("Cooldown", "20s to 10m"
							+ " base after every exit; one-third of the activation session limit, normal modifiers apply, "
							+ "persists through death/relog", "time"),
					row("Compatibility",
							"Exclusive with other mode-slot transformations; can coexist with active dojutsu, Susanoo, and Rock Armor",
							"control"));
		}
		// Full Beast Form also shows the stage 1 activation cost. Its row adds that advancing
		// costs nothing extra. Its bonus ranges are written as literal text rather than derived
		// from the stage rows, so edits to stage values must be mirrored here.
		register("tailed_beast_mode",
				"Full Beast Form replaces the player with the selected beast's complete body. Available for all nine beasts.",
				row("Requires", "Lore-assigned selected beast and 100"
						+ " mastery hours; no JP, level, stat or mission requirement", "control"),
				row("Control", "Advance Form (=) after the final Stage 3 step; Shift reverses. Activation still starts at Stage 1. Normal movement resumes on bomb release", "control"),
				row("Activation", activationCost("tailed_beast_stage_1")
						+ "; advancing adds no charge", "cost"),
				row("Upkeep", "None", "cost"),
				row("Melee Damage", "x6.75 Shukaku to x7.95 Kurama; final Stage 3 value +1.25", "damage"),
				row("Jutsu Damage", "x1.595 Shukaku to x1.675 Kurama; final Stage 3 value +0.175"
						+ ". Applies after offensive stats, including to the bomb; remains separate from melee", "damage"),
				row("Damage Resistance", "74% Shukaku to 82% Kurama; final Stage 3 value +10"
						+ " percentage points. Existing damage bypasses and defenses remain", "defense"),
				row("Health Bonus", "+41% Shukaku to +57"
						+ "% Kurama of Fortitude-derived health; final Stage 3 bonus +15"
						+ " percentage points. Cycling preserves health percentage", "defense"),
				row("Movement Speed", "x2.85 Shukaku to x3.09 Kurama; final Stage 3 speed bonus +25"
						+ " percentage points", "control"),
				row("Bomb Damage", "400 center / 133.33 edge base, quadratic falloff in a 36-block"
						+ " radius; one impact. No damaging aftermath or terrain changes", "damage"),
				row("Bomb Chakra", "1000 base; normal cost modifiers apply", "cost"),
				row("Bomb Cooldown", "180 seconds base"
						+ ", shared across beasts and forms; retained through interruption, death and logout", "time"),
				row("Duration", "30-minute maximum session at 100"
						+ "h; the activation's existing timer continues across stages", "time"),
				row("Cooldown", "10-minute base exit cooldown at 100"
						+ "h before normal modifiers; shared across all forms and beasts", "time"),
				row("Mastery", "100h cap for every beast. Existing mastery is preserved; the final 20"
						+ "h must be earned. Hunt transfers reset the captured beast to 0h", "control"));
	}

	/**
	 * The 0.27 speed bonus here is the x1.27 factor baked into the combined multiplier in
	 * registerTenseiganChakraModeDetail. Changing one without the other makes the two details
	 * disagree.
	 */
	private static void registerTenseiganDetail() {
		register("tenseigan", "Roll-earned Tenseigan dojutsu with exact movement and offensive multipliers.",
				row("Requires", "Hyuga clan, 2"
						+ " lifetime Hyuga roll awards, and Genjutsu 15", "control"),
				row("Acquisition", "Automatically earned at 2 Hyuga rolls", "control"),
				row("Activation", activationCost("tenseigan"), "cost"),
				row("Upkeep", "None", "cost"),
				row("Movement Speed", percentBonus(0.27)
						+ " (MULTIPLY_TOTAL)", "control"),
				row("Attack Damage", percentBonus(0.2)
						+ " player melee and non-genjutsu jutsu damage", "damage"),
				row("Duration", "Active until toggled off", "time"),
				row("Cooldown", scaledRequirementCooldown("tenseigan") + " after deactivation only", "time"),
				row("Compatibility",
						"Replaces other dojutsu; shared dojutsu speed bonuses never stack; can coexist with modes, Susanoo, and Rock Armor",
						"control"));
	}

	private static void registerTenseiganChakraModeDetail() {
		// Tenseigan speed (x1.27) multiplied by the chakra mode's speed (x1.96).
		double combinedSpeedMultiplier = 2.4892;
		// The Movement Speed row and the Rinnegan note both state x1.96, and that must equal 1 +
		// 0.96. The 0.17199999999999993 is a floating-point result passed as is, so percentValue
		// rounds it for display.
		register("tenseigan_chakra_mode",
				"Indefinite Tenseigan chakra transformation with movement speed, resistance, and healing.",
				row("Requires",
						"Tenseigan and 10"
								+ " lifetime Hyuga roll awards", "control"),
				row("Acquisition", "Automatically earned at 10 Hyuga rolls", "control"),
				row("Activation", activationCost("tenseigan_chakra_mode"), "cost"),
				row("Upkeep", rawAmount(10.0) + " raw chakra per second", "cost"),
				row("Movement Speed", percentBonus(0.96)
						+ " (x" + trim(1.96) + " total; MULTIPLY_TOTAL)", "control"),
				row("Damage Resistance", resistanceWithStandardExclusions(
						0.08), "defense"),
				row("Health Regen", rawAmount(1.0)
						+ " health every "
						+ seconds(100), "defense"),
				row("Duration", "Active until toggled off", "time"),
				row("Cooldown", fixedCooldown(4800)
						+ " fixed after ending", "time"),
				row("Compatibility", "Exclusive with other mode-slot transformations; stacks multiplicatively with active dojutsu"
						+ " except Rinnegan movement speed (Tenseigan x" + trim(combinedSpeedMultiplier)
						+ " speed with +" + trim(20.0)
						+ "% attack; with Rinnegan, movement remains x" + trim(1.96)
						+ " because its speed does not stack, while "
						+ percentBonus(0.25) + " attack and "
						+ percentValue(0.17199999999999993)
						+ " combined damage resistance still apply); can coexist with Susanoo and Rock Armor", "control"));
	}

	private static void registerTenseiganRebirthDetails() {
		// This string is shared by all three rebirth abilities. Editing it changes every one of
		// their Orbs rows.
		String orbRecharge = seconds(40)
				+ " parallel recharge per spent orb";
		// Each ability's "Requires" orb count must match its "Consumes" count in the Orbs row: 1
		// for barrage, 7 for silver wheel, 5 for golden wheel.
		register("tenseigan_rebirth_barrage",
				"Held wide-cone barrage of lightly homing Tenseigan energy orbs.",
				row("Requires", "Active Tenseigan Chakra Mode and 1 ready Truth-Seeking Orb", "control"),
				row("Upkeep", amount(50.0) + " chakra per sec", "cost"),
				row("Channel", "Up to " + seconds(100), "time"),
				row("Cadence", "Immediate, then every "
						+ seconds(5), "time"),
				row("Range", blocks(32.0), "range"),
				row("Impact", damage(15.0F)
						+ " in a " + blocks(5.0)
						+ " radius", "damage"),
				row("Orbs", "Consumes 1; " + orbRecharge, "control"),
				row("Cooldown", scalableCooldown("tenseigan_rebirth_barrage",
						600), "time"));
		// The Area row runs from the smallest to the largest radius, 1.44 to 8.3 blocks. The
		// Control row text says the launch strength scales with range.
		register("tenseigan_silver_wheel_rebirth",
				"Held, aimable silver typhoon that flings enemies and redirects eligible jutsu projectiles.",
				row("Requires", "Active Tenseigan Chakra Mode and 7 ready Truth-Seeking Orbs", "control"),
				row("Upkeep", amount(100.0) + " chakra per sec", "cost"),
				row("Channel", "Up to " + seconds(100), "time"),
				row("Range", blocks(24.0) + " terrain-clipped cone", "range"),
				row("Area", blocks(1.44)
						+ " -> " + blocks(8.3) + " radius", "range"),
				row("Damage", damage(2.0F)
						+ " every " + seconds(4), "damage"),
				row("Control", "Range-scaled launch; redirects or blocks eligible offensive jutsu projectiles", "control"),
				row("Orbs", "Consumes 7; " + orbRecharge, "control"),
				row("Cooldown", scalableCooldown("tenseigan_silver_wheel_rebirth",
						200), "time"));
		// The upkeep 27.27272727272727 is passed unrounded, so amount() governs how it is
		// displayed. Charge and Extension are separate rows, and the Beam row gives the beam's own
		// maximum.
		register("tenseigan_golden_wheel_rebirth",
				"Automatic-charge golden beam emitted through five Truth-Seeking Orbs.",
				row("Requires", "Active Tenseigan Chakra Mode and 5 ready Truth-Seeking Orbs", "control"),
				row("Upkeep", amount(27.27272727272727) + " chakra per sec", "cost"),
				row("Charge", seconds(40), "time"),
				row("Extension", seconds(10), "time"),
				row("Range", blocks(30.0) + " terrain-clipped", "range"),
				row("Radius", blocks(2.025), "range"),
				row("Damage", damage(6.0F)
						+ " every " + seconds(3), "damage"),
				row("Beam", "Up to " + seconds(160)
						+ "; clashes with Golden and Dust beams", "control"),
				row("Orbs", "Consumes 5; " + orbRecharge, "control"),
				row("Cooldown", scalableCooldown("tenseigan_golden_wheel_rebirth",
						800), "time"));
	}
}
