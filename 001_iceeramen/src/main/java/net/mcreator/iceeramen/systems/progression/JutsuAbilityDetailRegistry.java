/*
 * Builds a fixed table, once when the class initializes, that maps each jutsu requirement id to an
 * AbilityDetail. Each detail holds a summary sentence and an ordered list of label/value rows, and
 * each row carries one of the ROW_ color keys. The static initializer first runs the basic-nature
 * and advanced-release helpers, then registers the remaining abilities inline, including one entry
 * per Sage Mode definition. Row values are strings built by small formatters: they convert ticks
 * to seconds, pass chakra costs through JutsuCombatService scaling, and read costs and cooldowns
 * from JutsuRequirementRegistry. Every write to the table happens during class initialization;
 * after that, callers only read it through get.
 */
package net.mcreator.iceeramen.systems.progression;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.mcreator.iceeramen.systems.jutsu.KaguyaJutsuModeSystem;
import net.mcreator.iceeramen.systems.jutsu.SageModeSystem;
import net.mcreator.iceeramen.systems.jutsu.StaticForceCastHelper;
import net.mcreator.iceeramen.systems.jutsu.TailedBeastStageOneBalance;
import net.mcreator.iceeramen.systems.jutsu.UchihaJutsuCastHelper;

public final class JutsuAbilityDetailRegistry {
	/**
	 * Keyed by requirement id. LinkedHashMap iterates in first-registration order, so it follows
	 * the initializer's sequence. Registering an id a second time replaces the value but leaves
	 * the entry in its original slot.
	 */
	private static final Map<String, AbilityDetail> DETAILS = new LinkedHashMap<>();

	/**
	 * Color keys attached to rows. They are public so that readers of DetailRow.getColorKey can
	 * compare against them. ROW_NEUTRAL is the fallback when a row's key is null or empty, or when
	 * defaultRowColor does not recognise a label.
	 */
	public static final String ROW_NEUTRAL = "neutral";
	public static final String ROW_COST = "cost";
	public static final String ROW_TIME = "time";
	public static final String ROW_RANGE = "range";
	public static final String ROW_DAMAGE = "damage";
	public static final String ROW_DEFENSE = "defense";
	public static final String ROW_CONTROL = "control";
	public static final String ROW_WARNING = "warning";

	static {
		// These two helpers run before any inline entry, so their ids take the first slots of the
		// map. Several of their rows call requirementCost or requirementCooldown, which throw
		// IllegalStateException for an id missing from JutsuRequirementRegistry. Thrown here, that
		// exception surfaces as ExceptionInInitializerError, and the class cannot be used at all.
		registerBasicNatureDetails();
		registerAdvancedReleaseDetails();

		// Tick counts become seconds at 20 ticks per second: seconds(30) gives "1.5 sec",
		// seconds(70) gives "3.5 sec" and seconds(75) gives "3.75 sec". Costs go through amount,
		// so the chakra figure shown is the scaled value, not the literal 70.
		register("nara_shadow_possession", "Steerable shadow trap.", row("Cost", amount(70) + " chakra", ROW_COST),
				row("Range", blocks(25), ROW_RANGE), row("Travel", seconds(30), ROW_TIME),
				row("Control", "Target " + seconds(70) + " root/silence", ROW_CONTROL),
				row("Miss", "No self-control penalty", ROW_CONTROL), row("Cooldown", seconds(75), ROW_TIME),
				row("Damage", "None", ROW_DAMAGE));
		// The DoT total is derived, not written out. Six pulses times 4.1666665F gives a float
		// just under 25. damage passes it to trim, which rounds anything within 0.001 of a whole
		// number, so the row reads "25 total DoT".
		int stranglePulses = 6;
		float strangleDamage = stranglePulses * 4.1666665F;
		// In the Combo row, trim absorbs the floating-point noise in 35.00000238418579 and prints
		// "+35%".
		register("nara_shadow_strangle", "Charged shadow bind with DoT.", row("Cost", amount(90) + " chakra", ROW_COST),
				row("Range", blocks(25), ROW_RANGE), row("Charge", seconds(20), ROW_TIME),
				row("Travel", seconds(60), ROW_TIME), row("Hold", seconds(60), ROW_CONTROL),
				row("Damage", damage(strangleDamage) + " total DoT", ROW_DAMAGE),
				row("Combo", "+" + trim(35.00000238418579) + "% after possession", ROW_DAMAGE),
				row("Miss", "No self-control penalty", ROW_CONTROL), row("Cooldown", seconds(75), ROW_TIME));

		// Drain uses rawAmount, so the 8 chakra per pulse is shown unscaled, while the per-second
		// cost goes through amount. secondsRange(100, 180) prints "5 sec - 9 sec".
		register("shino_aburame_kikaichu_sphere", "Channeled aim-following insect swarm.",
				row("Cost", amount(40) + " chakra per sec", ROW_COST), row("Range", blocks(24), ROW_RANGE),
				row("Channel", "Up to " + seconds(80), ROW_TIME), row("Damage", damage(8) + " per pulse", ROW_DAMAGE),
				row("Drain", rawAmount(8) + " chakra per pulse", ROW_COST),
				row("Cooldown", secondsRange(100, 180), ROW_TIME));
		register("shino_aburame_chakra_drain_insect", "Launched swarm zone that drains chakra.",
				row("Cost", amount(90) + " chakra", ROW_COST), row("Launch Range", blocks(25), ROW_RANGE),
				row("Area", blocks(8) + " radius", ROW_RANGE), row("Gather", seconds(30), ROW_TIME),
				row("Active", seconds(100), ROW_TIME), row("Damage", damage(5) + " per pulse", ROW_DAMAGE),
				row("Drain", rawAmount(10) + " chakra per pulse", ROW_COST),
				row("Refund", "Drained chakra to caster", ROW_COST), row("Cooldown", seconds(200), ROW_TIME));
		// The upper end of the duration range comes from ModeMasterySystem for argument 5, so this
		// row follows any change there. The lower end is a fixed 600 ticks, "30 sec". The aura
		// range of 2.75 prints with two decimals as "2.75 blocks".
		register("iburi_smoke_form", "Smoke-body mode with wind weakness.", row("Start Cost", amount(80) + " chakra", ROW_COST),
				row("Duration", secondsRange(600, ModeMasterySystem.getSmokeFormDurationTicks(5)), ROW_TIME),
				row("Defense", trim(35.0) + "% reduction to non-wind damage", ROW_DEFENSE),
				row("Weakness", trim(50.0) + "% more wind damage taken", ROW_WARNING),
				row("Aura", damage(2) + " damage per pulse", ROW_DAMAGE), row("Aura Range", blocks(2.75), ROW_RANGE),
				row("Mastery", "Increases mode duration", ROW_TIME),
				row("End Cooldown", secondsRange(140, 260), ROW_TIME));
		// Each tier row is built from one representative tail number (1, 4 or 7) through
		// TailedBeastStageOneBalance.forTailNumber. The "Tails 1-3" row therefore shows tail 1's
		// numbers only. Cost and end cooldown are read from JutsuRequirementRegistry under this
		// same id at initialization.
		register("tailed_beast_stage_1",
				"Shared Stage 1 boiling red chakra cloak with two fox ears and exactly one animated tail for every lore-assigned Tailed Beast. Health and jutsu buffs follow the selected beast's tail tier; every beast grants +150% movement speed.",
				row("Requires", "Server lore assignment", ROW_CONTROL),
				row("Collection", "Select any lore-assigned Tailed Beast", ROW_CONTROL),
				row("Start Cost", requirementCost("tailed_beast_stage_1"), ROW_COST),
				row("Tails 1-3", tailedBeastTierSummary(1), ROW_DEFENSE),
				row("Tails 4-6", tailedBeastTierSummary(4), ROW_DEFENSE),
				row("Tails 7-9", tailedBeastTierSummary(7), ROW_DEFENSE),
				row("Duration", "Active until toggled off", ROW_TIME),
				row("End Cooldown", requirementCooldown("tailed_beast_stage_1"), ROW_TIME));

		register("tenseigan", "Roll-earned Hyuga dojutsu stance.",
				row("Requires", "Hyuga clan, 2 lifetime Hyuga roll awards, and Genjutsu 15", ROW_CONTROL),
				row("Acquisition", "Automatically earned at 2 Hyuga rolls", ROW_CONTROL),
				row("Start Cost", "Free", ROW_COST), row("Upkeep", "None", ROW_COST),
				row("Duration", "Active until toggled off", ROW_TIME), row("Cooldown", seconds(80), ROW_TIME));
		// seconds(4800) prints "240 sec", and seconds(100) in the regeneration row prints "5 sec".
		register("tenseigan_chakra_mode", "Tenseigan chakra transformation with speed, resistance, and regeneration.",
				row("Requires", "Tenseigan and 10 lifetime Hyuga roll awards", ROW_CONTROL),
				row("Acquisition", "Automatically earned at 10 Hyuga rolls", ROW_CONTROL),
				row("Start Cost", amount(500) + " chakra", ROW_COST), row("Speed", "+" + trim(175) + "%", ROW_CONTROL),
				row("Defense", trim(8) + "% incoming damage resistance", ROW_DEFENSE),
				row("Regeneration", "1 health every " + seconds(100), ROW_DEFENSE),
				row("Duration", "Active until toggled off", ROW_TIME),
				row("End Cooldown", seconds(4800), ROW_TIME));
		register("rinnegan", "Standard Rinnegan dojutsu earned through hybrid clan progression.",
				row("Requires", "Initial awakening requires Uchiha and Hashirama Senju clan ownership; once earned, Rinnegan is permanent", ROW_CONTROL),
				row("Acquisition", "Automatically earned when both clans are owned", ROW_CONTROL),
				row("Start Cost", "Free", ROW_COST), row("Upkeep", "None", ROW_COST),
				row("Duration", "Active until toggled off", ROW_TIME), row("Cooldown", seconds(80), ROW_TIME));
		register("rinnegan_universal_pull", "Single-target Rinnegan control that pulls and suspends the aimed enemy.",
				row("Requires", "Awakened Rinnegan", ROW_CONTROL),
				row("Acquisition", "Unlock for 4 JP after awakening Rinnegan", ROW_CONTROL),
				row("Cost", amount(150) + " chakra", ROW_COST), row("Range", blocks(28), ROW_RANGE),
				row("Pull", "Up to " + seconds(20), ROW_CONTROL),
				row("Hold", seconds(60) + " at a safe point in front of the caster", ROW_CONTROL),
				row("Damage", "None", ROW_DAMAGE), row("Cooldown", seconds(240), ROW_TIME));
		register("rinnegan_almighty_push", "Progressive radial Rinnegan blast with an expanding translucent pressure sphere.",
				row("Requires", "Universal Pull", ROW_CONTROL),
				row("Acquisition", "Unlock for 6 JP after Universal Pull", ROW_CONTROL),
				row("Cost", amount(250) + " chakra", ROW_COST), row("Radius", blocks(36), ROW_RANGE),
				row("Expansion", seconds(20), ROW_TIME), row("Damage", damage(60) + " once per target", ROW_DAMAGE),
				row("Control", "Strong outward knockback", ROW_CONTROL),
				row("Terrain", "Does not destroy blocks", ROW_CONTROL),
				row("Cooldown", seconds(400), ROW_TIME));
		register("wood_arm_extension", "Animated oak-log arm that catches one enemy, pulls them in, and stuns them in front of the caster.",
				row("Requires", "Hashirama Senju clan and wood branch", ROW_CONTROL),
				row("Acquisition", "Free progression node in the Hashirama Senju wood branch", ROW_CONTROL),
				row("Cost", amount(125) + " chakra", ROW_COST), row("Range", blocks(12), ROW_RANGE),
				row("Startup", seconds(4), ROW_TIME), row("Travel", seconds(20), ROW_TIME),
				row("Pull", "Up to " + seconds(20), ROW_CONTROL), row("Damage", damage(35) + " once on hit", ROW_DAMAGE),
				row("Stun", seconds(40) + " at " + blocks(1.75), ROW_CONTROL),
				row("Cooldown", seconds(200), ROW_TIME));
		// The three stage ids are looked up separately and joined with " / ", and each formatted
		// cost ends in " chakra". Every stage id must exist in JutsuRequirementRegistry, or
		// initialization fails. The end cooldown comes from the "susanoo" id, which the three
		// stage entries below reuse for their dismissal rows.
		register("susanoo", "Persistent Susanoo jutsu that advances through every unlocked shell before dismissing.",
				row("Requires", "Uchiha, a supported Mangekyo, and Susanoo Ribcage", ROW_CONTROL),
				row("Sequence", "Off -> Ribcage -> Skeleton -> Humanoid -> Off", ROW_CONTROL),
				row("Stage Costs", requirementCost("susanoo_stage_1") + " / " + requirementCost("susanoo_stage_2") + " / " + requirementCost("susanoo_stage_3"), ROW_COST),
				row("Defense", trim(15.0) + "% / "
						+ trim(25.0) + "% / "
						+ trim(35.0) + "% damage reduction", ROW_DEFENSE),
				row("Duration", "Active until the highest unlocked stage is dismissed", ROW_TIME),
				row("End Cooldown", requirementCooldown("susanoo"), ROW_TIME));
		register("susanoo_stage_1",
				"Susanoo ribcage progression milestone earned from Uchiha combat kills.",
				row("Requires", "Uchiha clan, either supported Mangekyo branch, Level 55, Genjutsu 40", ROW_CONTROL),
				row("Acquisition", "Automatically earned at 25 eligible PvE or PvP kills", ROW_CONTROL),
			row("Colors", "Blue, gold, green, orange, pink, purple, red, or yellow", ROW_CONTROL),
			row("Destination Cost", requirementCost("susanoo_stage_1"), ROW_COST),
				row("Cycle", "The canonical Susanoo action activates this stage first", ROW_TIME),
				row("Defense", trim(15.0) + "% damage reduction", ROW_DEFENSE),
				row("Final Dismissal", requirementCooldown("susanoo"), ROW_TIME));
		register("susanoo_stage_2",
			"Susanoo skeletal-shell progression milestone earned from Uchiha combat kills.",
			row("Requires", "Susanoo Stage 1, Uchiha clan, either supported Mangekyo branch, Level 65, Genjutsu 50", ROW_CONTROL),
			row("Acquisition", "Automatically earned at 75 eligible PvE or PvP kills", ROW_CONTROL),
			row("Destination Cost", requirementCost("susanoo_stage_2"), ROW_COST),
				row("Cycle", "Press Susanoo again from Ribcage", ROW_TIME),
				row("Defense", trim(25.0) + "% damage reduction", ROW_DEFENSE),
				row("Final Dismissal", requirementCooldown("susanoo"), ROW_TIME));
		register("susanoo_stage_3",
			"Humanoid Susanoo progression milestone earned from Uchiha combat kills.",
			row("Requires", "Susanoo Stage 2, Uchiha clan, either supported Mangekyo branch, Level 75, Genjutsu 60", ROW_CONTROL),
			row("Acquisition", "Automatically earned at 150 eligible PvE or PvP kills", ROW_CONTROL),
			row("Destination Cost", requirementCost("susanoo_stage_3"), ROW_COST),
				row("Cycle", "Press Susanoo again from Skeleton", ROW_TIME),
				row("Defense", trim(35.0) + "% damage reduction", ROW_DEFENSE),
				row("Final Dismissal", requirementCooldown("susanoo"), ROW_TIME));
		// Registers one entry per Sage Mode definition, keyed by that definition's own requirement
		// id, so the entry count follows SageModeSystem.definitions(). Speed and resistance are
		// stored as fractions and multiplied by 100 here; a speed bonus of 0.3 prints "+30%". A
		// definition whose id matches an earlier registration replaces that entry.
		for (SageModeSystem.Definition definition : SageModeSystem.definitions()) {
			register(definition.getRequirementId(),
					definition.getDisplayName()
							+ " transformation earned from a Sage Mode Store roll or its hourly Sage boss's "
							+ "1%" + " reward roll.",
					row("Requires", "Sage Mode Store roll or " + definition.getDisplayName() + " boss "
							+ "1%" + " reward", ROW_CONTROL),
					row("Acquisition", "Obtain from a Sage Mode Store roll or win the corresponding hourly Sage boss's independent 1% reward roll as an eligible contributor", ROW_CONTROL),
					row("Start Cost", "Free", ROW_COST),
					row("Speed", "+" + trim(definition.getSpeedBonus() * 100.0) + "%", ROW_CONTROL),
					row("Defense", trim(definition.getResistanceFraction() * 100.0)
							+ "% incoming damage resistance", ROW_DEFENSE),
					row("Regeneration", "1 health every "
							+ seconds(definition.getRegenIntervalTicks()), ROW_DEFENSE),
					row("Duration", "Active until toggled off", ROW_TIME), row("End Cooldown",
							seconds(4800), ROW_TIME));
		}
		register("iburi_smoke_fist", "Smoke Form melee follow-up.", row("Requires", "Active Smoke Form", ROW_CONTROL),
				row("Cost", amount(75) + " chakra", ROW_COST), row("Cooldown", seconds(120), ROW_TIME),
				row("Arm Window", seconds(100), ROW_TIME), row("Hit Damage", "+" + damage(12) + " melee", ROW_DAMAGE),
				row("Target Lock", seconds(40) + " root/silence", ROW_CONTROL),
				row("DoT", damage(2) + " per pulse", ROW_DAMAGE), row("Risk", seconds(60) + " counter-stun", ROW_WARNING));

		// trim(19.999999999999996) prints "20", so the damage row reads "+20% Gentle Fist melee".
		// The 7 chakra upkeep is scaled through amount, while the 40 drain uses rawAmount and
		// prints as written.
		register("byakugan", "Enemy chakra sight with Gentle Fist.", row("Effect", "Enemy chakra sight", ROW_CONTROL),
				row("Cost", amount(0) + " chakra", ROW_COST), row("Upkeep", amount(7) + " chakra/sec", ROW_COST),
				row("Range", blocks(64), ROW_RANGE),
				row("Damage", "+" + trim(19.999999999999996) + "% Gentle Fist melee", ROW_DAMAGE),
				row("M1", "+" + trim(30.0) + "% without a main-hand sword", ROW_DAMAGE),
				row("Dodge", trim(5.0) + "% -> " + trim(10.0) + "%", ROW_DEFENSE),
				row("Combo", "5 hits / " + seconds(120), ROW_DAMAGE),
				row("Control", seconds(20) + " stun", ROW_CONTROL),
				row("Drain", rawAmount(40) + " chakra", ROW_COST),
				row("Cooldown", seconds(80), ROW_TIME));
		register("hyuga_byakugan_activate", "Enemy chakra sight with Gentle Fist.", row("Effect", "Enemy chakra sight", ROW_CONTROL),
				row("Cost", amount(0) + " chakra", ROW_COST), row("Upkeep", amount(7) + " chakra/sec", ROW_COST),
				row("Range", blocks(64), ROW_RANGE),
				row("Damage", "+" + trim(19.999999999999996) + "% Gentle Fist melee", ROW_DAMAGE),
				row("M1", "+" + trim(30.0) + "% without a main-hand sword", ROW_DAMAGE),
				row("Dodge", trim(5.0) + "% -> " + trim(10.0) + "%", ROW_DEFENSE),
				row("Combo", "5 hits / " + seconds(120), ROW_DAMAGE),
				row("Control", seconds(20) + " stun", ROW_CONTROL),
				row("Drain", rawAmount(40) + " chakra", ROW_COST),
				row("Cooldown", seconds(80), ROW_TIME));
		register("hyuga_air_palm", "Armed pressure stance with M1 Air Palm shots.",
				row("Cost", amount(85) + " chakra", ROW_COST),
				row("Charges", "4 M1 shots", ROW_CONTROL),
				row("Arm Window", seconds(160), ROW_TIME),
				row("Range", blocks(12), ROW_RANGE),
				row("Damage", damage(20) + " per shot", ROW_DAMAGE),
				row("Control", "Forward knockback", ROW_CONTROL), row("Visual", "Progressive heat-wave blast", ROW_CONTROL),
				row("Cooldown", seconds(50) + " after stance", ROW_TIME));
		// The damage value is the literal string "36", so it skips damage() and all formatting.
		// Cost and cooldown are registry lookups that throw at initialization if this id is not
		// registered.
		register("sasuke_uchiha_chidori", "Held lightning thrust launched with M1.",
				row("Cost", requirementCost("sasuke_uchiha_chidori"), ROW_COST),
				row("Formation", seconds(12), ROW_TIME),
				row("Arm Window", seconds(200) + " total", ROW_TIME),
				row("Range", blocks(16), ROW_RANGE),
				row("Damage", "36",
						ROW_DAMAGE),
				row("Impact", "First valid enemy only", ROW_CONTROL),
				row("Cooldown", requirementCooldown("sasuke_uchiha_chidori"), ROW_TIME));
		register("sasuke_uchiha_chidori_current",
				"Held lightning released as a mobile spherical field with M1.",
				row("Cost", requirementCost("sasuke_uchiha_chidori_current"), ROW_COST),
				row("Formation", seconds(12), ROW_TIME),
				row("Arm Window", seconds(200) + " total", ROW_TIME),
				row("Radius", blocks(14), ROW_RANGE),
				row("Expansion", seconds(12), ROW_TIME),
				row("Sustain", seconds(40), ROW_TIME),
				row("Damage", damage(7)
						+ " every " + seconds(10)
						+ ", " + damage(35)
						+ " max per target", ROW_DAMAGE),
				row("Control", seconds(40)
						+ " root + jutsu silence once", ROW_CONTROL),
				row("Center", "Follows the mobile caster", ROW_CONTROL),
				row("Targets", "Every valid target in the field", ROW_CONTROL),
				row("Cooldown", requirementCooldown("sasuke_uchiha_chidori_current"), ROW_TIME));
		register("sasuke_uchiha_chidori_spear",
				"Held lightning extended as a steerable penetrating beam with M1.",
				row("Cost", requirementCost("sasuke_uchiha_chidori_spear"), ROW_COST),
				row("Formation", seconds(12), ROW_TIME),
				row("Arm Window", seconds(200) + " total", ROW_TIME),
				row("Range", blocks(32), ROW_RANGE),
				row("Channel", seconds(100), ROW_TIME),
				row("Damage", damage(5)
						+ " every " + seconds(10)
						+ ", " + damage(50)
						+ " max per target", ROW_DAMAGE),
				row("Steering", "Up to 4 degrees per tick", ROW_CONTROL),
				row("Targets", "Every valid target along the beam", ROW_CONTROL),
				row("Cooldown", requirementCooldown("sasuke_uchiha_chidori_spear"), ROW_TIME));
		// The cooldown is a range from scaledRequirementCooldown. It shows the registry's base
		// ticks scaled for stat 60 on the left and for stat -20 on the right.
		register("sasuke_uchiha_kirin", "Summoned lightning dragon launched at supported ground with M1.",
				row("Cost", amount(200) + " chakra", ROW_COST),
				row("Summon", seconds(130), ROW_TIME),
				row("Arm Window", seconds(600), ROW_TIME),
				row("Aim Range", blocks(34), ROW_RANGE),
				row("Impact Area", blocks(12)
						+ " radius",
						ROW_RANGE),
				row("Damage", damage(50),
						ROW_DAMAGE),
				row("Cover", "Solid terrain blocks the strike", ROW_CONTROL),
				row("Cooldown",
						scaledRequirementCooldown("sasuke_uchiha_kirin"), ROW_TIME));

		register("base_sharingan", "Permanent Uchiha dojutsu stance.", row("Start Cost", amount(0) + " chakra", ROW_COST),
				row("Upkeep", "None", ROW_COST),
				row("Speed", "+" + trim(12.0) + "% -> +" + trim(24.0) + "%", ROW_CONTROL),
				row("M1 Damage", "+" + trim(8.0) + "% -> +" + trim(18.0) + "%", ROW_DAMAGE),
				row("Dodge", trim(5.0) + "% -> " + trim(10.0) + "%", ROW_DEFENSE),
				row("Mastery", "Improves speed, M1 damage, and dodge", ROW_TIME),
				row("Cooldown", seconds(40), ROW_TIME));
		register("sasuke_ms", "Sasuke Mangekyo dojutsu stance.", row("Start Cost", requirementCost("sasuke_ms"), ROW_COST), row("Upkeep", "None", ROW_COST),
				row("Speed", "+" + trim(12.0) + "% -> +" + trim(24.0) + "%", ROW_CONTROL),
				row("M1 Damage", "+" + trim(8.0) + "% -> +" + trim(18.0) + "%", ROW_DAMAGE),
				row("Dodge", trim(5.0) + "% -> " + trim(10.0) + "%", ROW_DEFENSE),
				row("Mastery", "Uses Base Sharingan mastery", ROW_TIME),
				row("Cooldown", requirementCooldown("sasuke_ms"), ROW_TIME));
		register("itachi_ms", "Itachi Mangekyo dojutsu stance.", row("Start Cost", requirementCost("itachi_ms"), ROW_COST), row("Upkeep", "None", ROW_COST),
				row("Speed", "+" + trim(12.0) + "% -> +" + trim(24.0) + "%", ROW_CONTROL),
				row("M1 Damage", "+" + trim(8.0) + "% -> +" + trim(18.0) + "%", ROW_DAMAGE),
				row("Dodge", trim(5.0) + "% -> " + trim(10.0) + "%", ROW_DEFENSE),
				row("Mastery", "Uses Base Sharingan mastery", ROW_TIME),
				row("Cooldown", requirementCooldown("itachi_ms"), ROW_TIME));
		// The pulse count 10 is concatenated as an int, and seconds(200) prints "10 sec", so the
		// burn row reads "4 x 10 pulses over 10 sec".
		register("itachi_amatersu_fireball", "Held Mangekyo gaze that ignites aimed enemies and surfaces.",
				row("Requires", "Active Itachi Mangekyo", ROW_CONTROL),
				row("Cost", requirementCost("itachi_amatersu_fireball"), ROW_COST),
				row("Channel", "Up to " + seconds(100), ROW_TIME),
				row("Range", blocks(32), ROW_RANGE),
				row("Ignition", damage(10) + " instant", ROW_DAMAGE),
				row("Burn", damage(4) + " x "
						+ 10 + " pulses over "
						+ seconds(200), ROW_DAMAGE),
				row("Targeting", "Continuous line of sight", ROW_CONTROL),
				row("Cooldown", scaledRequirementCooldown("itachi_amatersu_fireball"), ROW_TIME));
		register("sasuke_uchiha_flame_control", "Coats a supported sword in black flame for landed melee hits.",
				row("Requires", "Active Sasuke Mangekyo + supported sword", ROW_CONTROL),
				row("Cost", requirementCost("sasuke_uchiha_flame_control"), ROW_COST),
				row("Charges", "10 landed hits", ROW_CONTROL),
				row("Burn", seconds(100), ROW_TIME),
				row("Damage", damage(3) + " x "
						+ 5 + " pulses", ROW_DAMAGE),
				row("Stacking", "Re-hits refresh duration", ROW_CONTROL),
				row("Cooldown", scaledRequirementCooldown("sasuke_uchiha_flame_control"), ROW_TIME));
		// The invisibility range comes from UchihaJutsuCastHelper for stat -20 on the left and
		// stat 60 on the right. That is the reverse of the stat order in the scaled cooldown
		// ranges, so the two sides need not be ascending.
		register("uchiha_itachi_crow_genjutsu", "Escape genjutsu with a crow flock feint.", row("Cost", amount(100) + " chakra", ROW_COST),
				row("Invisibility", secondsRange(UchihaJutsuCastHelper.getCrowGenjutsuInvisibilityTicksForStat(-20.0), UchihaJutsuCastHelper.getCrowGenjutsuInvisibilityTicksForStat(60.0)), ROW_TIME),
				row("Defense", "Immune to jutsu damage while invisible", ROW_DEFENSE),
				row("Cleanse", "Clears custom root/silence/traps", ROW_CONTROL),
				row("Bypass", "Castable while trapped or silenced", ROW_CONTROL),
				row("Scaling", "Duration and cooldown scale with Genjutsu", ROW_CONTROL),
				row("Visual", "Black bird flock feint", ROW_CONTROL),
				row("Cooldown", seconds(280), ROW_TIME));
		// The range row joins the helper's ranges for stats -20 and 60 with an arrow. The cooldown
		// row scales a 200-tick base for stat 60 first and stat -20 second, in the same order as
		// scaledRequirementCooldown.
		register("uchiha_sasuke_genjutsu", "Line-of-sight Sharingan stun.",
				row("Cost", amount(110) + " chakra", ROW_COST),
				row("Range", blocks(UchihaJutsuCastHelper.getSasukeGenjutsuRangeForStat(-20.0)) + " -> " + blocks(UchihaJutsuCastHelper.getSasukeGenjutsuRangeForStat(60.0)), ROW_RANGE),
				row("Damage", damage(16), ROW_DAMAGE),
				row("Control", seconds(60) + " root/silence before clash", ROW_CONTROL),
				row("Clash", "+/-" + trim(0.5) + "% per Genjutsu point vs foe", ROW_CONTROL),
				row("Scaling", "Genjutsu improves lock, cooldown, and clash power", ROW_CONTROL),
				row("Targeting", "Single line-of-sight target", ROW_RANGE),
				row("Cooldown", secondsRange(ShinobiBuildSystem.scaleCooldownTicksForStat(60.0, 200), ShinobiBuildSystem.scaleCooldownTicksForStat(-20.0, 200)), ROW_TIME));
		// Uses the same cooldown scaling as above, stat 60 then stat -20, from a 180-tick base.
		register("itachi_shackling_stakes", "Eye-contact genjutsu with a victim escape struggle.",
				row("Requires", "Active Sharingan or Mangekyo", ROW_CONTROL),
				row("Cost", amount(200) + " chakra", ROW_COST),
				row("Targeting", "Single aimed, visible enemy at 18-24 blocks", ROW_RANGE),
				row("Duration", "Up to " + seconds(120),
						ROW_TIME),
				row("Escape", "6-14 correct W/A/S/D prompts", ROW_CONTROL),
				row("Damage", damage(6)
						+ " damage every " + seconds(10)
						+ ", " + damage(72) + " maximum",
						ROW_DAMAGE),
				row("Control", "Full stun and jutsu silence while trapped", ROW_CONTROL),
				row("Cooldown", secondsRange(ShinobiBuildSystem.scaleCooldownTicksForStat(60.0, 180), ShinobiBuildSystem.scaleCooldownTicksForStat(-20.0, 180)), ROW_TIME));
		// This id was already registered above. put replaces the earlier detail, but LinkedHashMap
		// keeps the entry's first position, so get returns only the rows built here.
		register("byakugan", "Enemy chakra sight with Gentle Fist.", row("Effect", "Enemy chakra sight",
				ROW_CONTROL), row("Cost", amount(0) + " chakra", ROW_COST),
				row("Upkeep", amount(7) + " chakra/sec", ROW_COST), row("Range", blocks(64), ROW_RANGE),
				row("Damage", "+" + trim(19.999999999999996)
						+ "% Gentle Fist melee", ROW_DAMAGE),
				row("M1", "+" + trim(30.0)
						+ "% without a main-hand sword", ROW_DAMAGE),
				row("Dodge", trim(5.0) + "% -> "
						+ trim(10.0) + "%", ROW_DEFENSE),
				row("Combo", "5 hits / "
						+ seconds(120), ROW_DAMAGE),
				row("Control", seconds(20) + " stun",
						ROW_CONTROL), row("Drain", rawAmount(40) + " chakra", ROW_COST),
				row("Cooldown", seconds(80), ROW_TIME));
		// Replaces the earlier hyuga_byakugan_activate detail in the same way, keeping the entry's
		// first slot in iteration order.
		register("hyuga_byakugan_activate", "Enemy chakra sight with Gentle Fist.", row("Effect",
				"Enemy chakra sight", ROW_CONTROL), row("Cost", amount(0) + " chakra", ROW_COST),
				row("Upkeep", amount(7) + " chakra/sec", ROW_COST), row("Range", blocks(64), ROW_RANGE),
				row("Damage", "+" + trim(19.999999999999996)
						+ "% Gentle Fist melee", ROW_DAMAGE),
				row("M1", "+" + trim(30.0)
						+ "% without a main-hand sword", ROW_DAMAGE),
				row("Dodge", trim(5.0) + "% -> "
						+ trim(10.0) + "%", ROW_DEFENSE),
				row("Combo", "5 hits / "
						+ seconds(120), ROW_DAMAGE),
				row("Control", seconds(20) + " stun",
						ROW_CONTROL), row("Drain", rawAmount(40) + " chakra", ROW_COST),
				row("Cooldown", seconds(80), ROW_TIME));
		// seconds(18) prints "0.9 sec", because trim chooses one decimal when the value times 10
		// is whole. secondsRange(90, 160) prints "4.5 sec - 8 sec".
		register("kaguya_finger_bullets", "Held ground hazard that leaves pass-through bone spike patches.",
				row("Start Cost", amount(90) + " chakra", ROW_COST),
				row("Pulse Cost", amount(2.0)
						+ " chakra per patch", ROW_COST),
				row("Range", blocks(25), ROW_RANGE),
				row("Channel", "Up to " + seconds(80), ROW_TIME),
				row("Field", blocks(3.0) + " radius, pass-through",
						ROW_RANGE),
				row("Persist", seconds(100)
						+ " per patch", ROW_TIME),
				row("Damage", damage(4)
						+ " per contact pulse", ROW_DAMAGE),
				row("Bleed", seconds(60)
						+ " custom health drain", ROW_DAMAGE),
				row("Control", seconds(18)
						+ " heavy slowness", ROW_CONTROL),
				row("Cooldown", secondsRange(90, 160), ROW_TIME));
		// percentReduction turns a damage scale into a signed percent. For 0.65, (1 - 0.65) * 100
		// is 35.00000000000001, trimmed to "-35%". For 0.8 it is 19.999999999999996, trimmed to
		// "-20%". The upper end of the duration comes from KaguyaJutsuModeSystem for argument 5.
		register("kaguya_bone_armor", "Defensive bone armor mode with melee thorns.",
				row("Cost", amount(250) + " chakra", ROW_COST),
				row("Duration", secondsRange(2400, KaguyaJutsuModeSystem.getDurationTicks(5)), ROW_TIME),
				row("Defense", "M1 " + percentReduction(0.65) + " -> " + percentReduction(0.55) + ", Jutsu " + percentReduction(0.8) + " -> " + percentReduction(0.75), ROW_DEFENSE),
				row("Thorns", damage(3) + " -> " + damage(5) + " on direct M1 attackers", ROW_DAMAGE),
				row("Mastery", "More duration, stronger defense, stronger thorns", ROW_TIME),
				row("Cooldown", seconds(3000), ROW_TIME)
		);
		// trim(28.000000000000004) prints "28", so the speed row reads "+18% -> +28%".
		register("kaguya_bone_armor_curse_mark", "Offensive Kaguya mode for faster movement and melee pressure.",
				row("Cost", amount(250) + " chakra", ROW_COST),
				row("Duration", secondsRange(2400, KaguyaJutsuModeSystem.getDurationTicks(5)), ROW_TIME),
				row("Speed", "+" + trim(18.0) + "% -> +" + trim(28.000000000000004) + "%", ROW_CONTROL),
				row("M1 Damage", "+" + trim(25.0) + "% -> +" + trim(40.0) + "%", ROW_DAMAGE),
				row("Defense", "No damage reduction", ROW_WARNING),
				row("Mastery", "More duration, faster speed, stronger M1s", ROW_TIME),
				row("Cooldown", seconds(3600), ROW_TIME)
		);
		register("kaguya_otsutsuki_ash_killing_bone", "Piercing bone projectile that applies Kaguya bleed.", row("Cost", amount(500) + " chakra", ROW_COST),
				row("Damage", damage(5), ROW_DAMAGE),
				row("Bleed", seconds(180) + " custom health drain", ROW_DAMAGE),
				row("Travel", "No gravity projectile", ROW_RANGE), row("Cooldown", seconds(100), ROW_TIME));
		register("kaguya_otsutsuki_yomotsu_hirasaka", "Portal projectile that teleports the caster to its block impact.", row("Cost", amount(100) + " chakra", ROW_COST),
				row("Impact", "Caster teleport", ROW_CONTROL), row("Projectile", damage(5) + " contact damage", ROW_DAMAGE),
				row("Travel", "No gravity projectile", ROW_RANGE), row("Cooldown", seconds(100), ROW_TIME));
		register("kaguya_otsutsuki_rabbit_hair_needle", "Rapid no-gravity bone needle barrage.", row("Cost", amount(30) + " chakra", ROW_COST),
				row("Shots", "25 needles", ROW_DAMAGE), row("Damage", damage(5) + " per needle", ROW_DAMAGE),
				row("Spread", trim(30.0) + " inaccuracy", ROW_RANGE),
				row("Travel", "No gravity projectile", ROW_RANGE),
				row("Cooldown", seconds(50), ROW_TIME));

		// Heal amounts reuse damage() for formatting and are tagged ROW_DEFENSE. The cooldown row
		// puts two tick counts side by side: 600 and 80 ticks read "30 sec success / 4 sec
		// fizzle".
		register("red_hair_uzumaki_heal_bite", "Prime a targeted chakra transfer heal.",
				row("Prime", seconds(100) + " melee window",
						ROW_TIME),
				row("Cost", amount(75) + " chakra on heal",
						ROW_COST),
				row("Surcharge", "+" + amount(10)
						+ " chakra at low target health", ROW_COST),
				row("Heal",
						damage(20)
								+ " - "
								+ damage(40),
						ROW_DEFENSE),
				row("Caster",
						seconds(30)
								+ " exhaustion",
						ROW_WARNING),
				row("Cooldown",
						seconds(600)
								+ " success / "
								+ seconds(80)
								+ " fizzle",
						ROW_TIME));
		register("red_hair_uzumaki_sealing_chains", "Forward sealing chain bind.",
				row("Cost", amount(100) + " chakra", ROW_COST),
				row("Range", blocks(12), ROW_RANGE),
				row("Startup", seconds(4), ROW_TIME),
				row("Travel", seconds(8), ROW_TIME),
				row("Control", seconds(60)
						+ " enemy root/silence", ROW_CONTROL),
				row("Drain",
						rawAmount(5)
								+ " chakra/sec", ROW_COST),
				row("Miss", "No self-control penalty", ROW_CONTROL),
				row("Cooldown",
						seconds(360)
								+ " hit / "
								+ seconds(200)
								+ " miss", ROW_TIME));

		// Each cost part goes through amount separately, so each is scaled on its own before the
		// two are joined with " + ".
		register("naruto_uzumaki_multi_shadow_clone",
				"Hold to create fragile clones; mature clones can cast an owner hotbar jutsu.",
				row("Cost", amount(20) + " + "
						+ amount(5)
						+ " per extra clone", ROW_COST),
				row("Hold", "+1 clone / 8 ticks", ROW_TIME),
				row("Max", "10 active clones",
						ROW_CONTROL),
				row("Mature", seconds(200)
						+ " then recast commands a clone", ROW_TIME),
				row("Durability", "3 hits, vanishes on final hit", ROW_WARNING),
				row("Cooldown", seconds(100)
						+ " spawn / "
						+ seconds(200)
						+ " command", ROW_TIME));
		// seconds(16) prints "0.8 sec", and seconds(440) prints "22 sec".
		register("naruto_uzumaki_rasengan", "Persistent hand-held chakra finisher.",
				row("Cost", amount(150) + " chakra", ROW_COST),
				row("Charge", seconds(60), ROW_TIME),
				row("Armed", "Until hit", ROW_TIME),
				row("Damage",
						damage(8) + " + "
								+ damage(24),
						ROW_DAMAGE),
				row("Control",
						seconds(16)
								+ " hold then launch",
						ROW_CONTROL),
				row("Cooldown",
						seconds(440)
								+ " after hit",
						ROW_TIME));
	}

	/**
	 * Blocks instantiation; all state and behavior are static.
	 */
	private JutsuAbilityDetailRegistry() {
	}

	/**
	 * Registers the basic fire, water, earth, lightning and wind entries. Most rows use fixed
	 * numbers. The rock armor entry reads its cost and cooldown from JutsuRequirementRegistry, so
	 * that id must be present there when this runs.
	 */
	private static void registerBasicNatureDetails() {
		// damage(0.2F) widens a float whose exact value is slightly above 0.2. trim's 0.001
		// tolerance still treats it as a tenth and prints "0.2". secondsValue(4.0) takes seconds
		// directly, not ticks, and prints "4 sec".
		register("fire_phoenix_flower", "Scattered tracking fire volley.", row("Cost",
				amount(35) + " chakra", ROW_COST),
				row("Cooldown", seconds(70), ROW_TIME),
				row("Shots", "12 fire projectiles", ROW_DAMAGE),
				row("Damage", damage(1) + " per hit",
						ROW_DAMAGE),
				row("Splash",
						blocks(3) + " radius / "
								+ damage(0.2F), ROW_DAMAGE),
				row("Burn", secondsValue(4.0),
						ROW_DAMAGE),
				row("Range", blocks(30), ROW_RANGE));
		register("fire_great_fireball", "Charged fireball with AoE burn.", row("Cost",
				amount(55) + " chakra", ROW_COST),
				row("Cooldown", seconds(100), ROW_TIME),
				row("Charge", seconds(12), ROW_TIME),
				row("Damage",
						damage(10) + " direct / "
								+ damage(7) + " AoE",
						ROW_DAMAGE),
				row("Area", blocks(5) + " radius",
						ROW_RANGE),
				row("Burn", secondsValue(6.0),
						ROW_DAMAGE),
				row("Control", "Impact knockback", ROW_CONTROL));
		register("fire_destroyer_flame", "Wide flame wave.", row("Cost",
				amount(80) + " chakra", ROW_COST),
				row("Cooldown", seconds(50), ROW_TIME),
				row("Range", blocks(15), ROW_RANGE),
				row("Damage", damage(24), ROW_DAMAGE),
				row("Burn", secondsValue(8.0),
						ROW_DAMAGE),
				row("Duration", seconds(22),
						ROW_TIME),
				row("Area", "Expanding flame front", ROW_RANGE));
		register("water_release_shark_bullet", "Forward water barrage.", row("Cost",
				amount(50) + " chakra", ROW_COST),
				row("Cooldown", seconds(80), ROW_TIME),
				row("Range", blocks(20), ROW_RANGE),
				row("Duration", seconds(46),
						ROW_TIME),
				row("Damage", damage(2) + " per pulse",
						ROW_DAMAGE),
				row("Pulses", "8 hits", ROW_DAMAGE),
				row("Effect", "Cone-shaped water pressure", ROW_CONTROL));
		register("water_release_water_dragon", "Three-dragon water volley.",
				row("Cost", amount(85) + " chakra", ROW_COST),
				row("Cooldown", seconds(140), ROW_TIME),
				row("Charge", seconds(12), ROW_TIME),
				row("Shots", "3 dragons", ROW_DAMAGE),
				row("Damage", damage(4) + " per hit",
						ROW_DAMAGE),
				row("Area", blocks(4) + " impact radius", ROW_RANGE),
				row("Control",
						seconds(120)
								+ " drowning effect",
						ROW_CONTROL));
		register("earth_release_earth_spikes", "Projectile into spike field.",
				row("Cost", amount(70) + " chakra", ROW_COST),
				row("Cooldown", seconds(125), ROW_TIME),
				row("Damage", damage(8) + " direct",
						ROW_DAMAGE),
				row("Field", blocks(5.25) + " radius", ROW_RANGE),
				row("Duration", seconds(48),
						ROW_TIME),
				row("DoT", damage(1.5F) + " per pulse",
						ROW_DAMAGE),
				row("Control",
						seconds(28) + " slowness",
						ROW_CONTROL));
		// The cooldown row appends " after break" to the registry cooldown.
		register("earth_release_rock_armor", "Stone shell damage absorb.",
				row("Cost", requirementCost("earth_release_rock_armor"), ROW_COST),
				row("Cooldown", requirementCooldown("earth_release_rock_armor") + " after break", ROW_TIME),
				row("Defense", "20-40 damage absorb", ROW_DEFENSE),
				row("Scales", "Fortitude + Chakra", ROW_DEFENSE),
				row("Weakness",
						"Movement slowdown while active", ROW_WARNING),
				row("Effect", "Cannot recast while active; breaks into cooldown", ROW_CONTROL));
		register("lightning_release_lightning_ball", "Floating lightning orb field.",
				row("Cost", amount(45)
						+ " chakra", ROW_COST),
				row("Cooldown",
						seconds(100), ROW_TIME),
				row("Duration", seconds(100), ROW_TIME),
				row("Orbs", "7 orbiting orbs", ROW_CONTROL),
				row("Range",
						blocks(10) + " zap / "
								+ blocks(5) + " chain",
						ROW_RANGE),
				row("Damage",
						damage(1.35F) + " primary / "
								+ damage(0.85F) + " chain",
						ROW_DAMAGE),
				row("Control", seconds(32) + " slowness per zap",
						ROW_CONTROL));
		// The full-field damage number comes from StaticForceCastHelper, so the row follows that
		// value. blocks(9.6) prints "9.6 blocks".
		register("lightning_release_static_force", "Point-blank lightning field.",
				row("Cost", amount(45) + " chakra", ROW_COST),
				row("Cooldown",
						seconds(100), ROW_TIME),
				row("Area", blocks(9.6) + " radius", ROW_RANGE),
				row("Damage",
						damage(12) + " base / "
								+ damage(StaticForceCastHelper.getFullFieldDamage())
								+ " full field",
						ROW_DAMAGE),
				row("Duration", seconds(40),
						ROW_TIME),
				row("Control",
						seconds(16) + " slowness",
						ROW_CONTROL),
				row("Effect", "Damage falls off with distance", ROW_DAMAGE));
		register("wind_release_vacuum_wave", "Piercing wind blade.",
				row("Cost", amount(45) + " chakra", ROW_COST),
				row("Cooldown", seconds(60), ROW_TIME),
				row("Range", blocks(30), ROW_RANGE),
				row("Damage", damage(14), ROW_DAMAGE),
				row("Pierce",
						"Up to 2 extra targets",
						ROW_DAMAGE),
				row("Hitbox", blocks(1.35) + " radius", ROW_RANGE),
				row("Control", "Light knockback", ROW_CONTROL));
		register("wind_release_breakthrough", "Channeled wind cone.",
				row("Cost", amount(65) + " chakra", ROW_COST),
				row("Cooldown", seconds(90),
						ROW_TIME),
				row("Range", blocks(14), ROW_RANGE),
				row("Channel", "Up to " + seconds(100),
						ROW_TIME),
				row("Damage", damage(5) + " initial",
						ROW_DAMAGE),
				row("DoT", damage(1) + " per pulse",
						ROW_DAMAGE),
				row("Special", "Disrupts projectiles", ROW_CONTROL));
	}

	/**
	 * Registers the Boil, Dust, Ice, Lava, Scorch, Magnet, Storm, Clay, Crystal, Six Paths,
	 * Tsuchigumo, Mud and Black Lightning entries. Every entry made through
	 * registerAdvancedRelease reads cost and cooldown from the registry, so each of those ids must
	 * be registered there.
	 */
	private static void registerAdvancedReleaseDetails() {
		register("boil_steam_explosion", "Fast short-range steam burst.",
				row("Cost", requirementCost("boil_steam_explosion"), ROW_COST),
				row("Cooldown", requirementCooldown("boil_steam_explosion"), ROW_TIME),
				row("Duration",
						seconds(13), ROW_TIME),
				row("Area", "Expanding steam plume at 2x speed", ROW_RANGE),
				row("Damage",
						damage(20) + " regular / "
								+ damage(15) + " crouch",
						ROW_DAMAGE),
				row("Special", "Crouch variant dispels water and ice jutsu", ROW_CONTROL));
		// seconds(2) prints "0.1 sec", and secondsRange(64, 224) prints "3.2 sec - 11.2 sec". The
		// reach row uses blocks(16.4), which gives "16.4 blocks".
		register("boil_skilled_mist", "Fast channeled corrosive mist.",
				row("Cost", amount(40)
						+ " chakra per sec", ROW_COST),
				row("Cooldown", secondsRange(64,
						224), ROW_TIME),
				row("Channel", "Up to " + seconds(200),
						ROW_TIME),
				row("Mist", "Drifting volume follows each emitted direction", ROW_TIME),
				row("Reach",
						"Up to " + blocks(16.4),
						ROW_RANGE),
				row("Linger", seconds(58),
						ROW_TIME),
				row("Damage",
						damage(4) + " every "
								+ seconds(2), ROW_DAMAGE));

		register("dust_primitive_world_cylinder", "Automatic particle-style beam.",
				row("Cost", amount(40) + " chakra per sec", ROW_COST),
				row("Cooldown", seconds(400), ROW_TIME),
				row("Charge", seconds(40) + " automatic", ROW_TIME),
				row("Range", blocks(30), ROW_RANGE),
				row("Hitbox", blocks(2.025) + " radius", ROW_RANGE),
				row("Damage", damage(10) + " every "
						+ seconds(2), ROW_DAMAGE));

		// The barrage window seconds(40) prints "2 sec". blocks(0.58) keeps two decimals as "0.58
		// blocks".
		register("dust_primitive_world_cube", "Lightly tracking Dust cube barrage.",
				row("Cost", requirementCost("dust_primitive_world_cube"), ROW_COST),
				row("Cooldown", requirementCooldown("dust_primitive_world_cube"), ROW_TIME),
				row("Barrage", "Up to 6 cubes / "
						+ seconds(40), ROW_TIME),
				row("Range", blocks(12), ROW_RANGE),
				row("Hitbox", blocks(0.58)
						+ " radius with light tracking", ROW_RANGE),
				row("Area", blocks(2.5) + " detonation radius", ROW_RANGE),
				row("Damage", damage(24) + " per detonation", ROW_DAMAGE),
				row("Impact", "Detonates on hit or max range", ROW_CONTROL));

		register("dust_primitive_world_drill", "Automatic drilling particle-style beam.",
				row("Cost", amount(40) + " chakra per sec", ROW_COST),
				row("Cooldown", seconds(400), ROW_TIME),
				row("Charge", seconds(40) + " automatic", ROW_TIME),
				row("Range", blocks(30), ROW_RANGE),
				row("Hitbox", blocks(2.4) + " base radius", ROW_RANGE),
				row("Damage", damage(10) + " every "
						+ seconds(2), ROW_DAMAGE));

		// The pulse cost amount(1.5) is scaled like every other cost. exactAmount prints the
		// scaled double in full, without trim's rounding.
		register("ice_shattering_ice_spear", "Held Ice Release spike field.",
				row("Start Cost", amount(75) + " chakra", ROW_COST),
				row("Pulse Cost", amount(1.5) + " chakra per patch", ROW_COST),
				row("Range", blocks(25), ROW_RANGE),
				row("Channel", "Up to " + seconds(160), ROW_TIME),
				row("Field", blocks(3) + " radius", ROW_RANGE),
				row("Ceiling", "Telegraphs then falls", ROW_CONTROL),
				row("Damage", damage(5) + " ground / "
						+ damage(8)
						+ " falling", ROW_DAMAGE),
				row("Cooldown", secondsRange(80,
						240), ROW_TIME));
		register("ice_sword", "Temporary Ice Release melee state.",
				row("Cost", amount(60) + " chakra", ROW_COST),
				row("Duration", seconds(400), ROW_TIME),
				row("Cooldown", seconds(500), ROW_TIME),
				row("Melee", "+" + damage(10) + " damage", ROW_DAMAGE),
				row("Cleanup", "Cleared on expiry, death, logout, or dimension change", ROW_CONTROL));
		// Math.round(800.0D) returns a long, which is cast to int, so the cooldown is 800 ticks,
		// printed "40 sec". Mirror HP uses rawAmount and stays unscaled.
		register("ice_demonic_ice_mirrors", "Toggle an Ice Release mirror dome.",
				row("Upkeep", amount(40) + " chakra per sec", ROW_COST),
				row("Duration", "Up to " + seconds(200), ROW_TIME),
				row("Health", rawAmount(80) + " mirror HP", ROW_CONTROL),
				row("Bounds", blocks(5.65) + " hollow shell",
						ROW_RANGE),
				row("Defense", "Caster cannot be attacked while active", ROW_CONTROL),
				row("Attacks", "Homing ice spikes at trapped targets", ROW_DAMAGE),
				row("Cooldown", seconds((int) Math.round(800.0D))
						+ " before stat reduction", ROW_TIME));
		// Creates a generic entry: cost and cooldown rows from the registry, plus one effect row
		// whose color comes from defaultRowColor("Control"), which is ROW_CONTROL.
		registerAdvancedRelease("ice_release_ice_dragon", "Large ice projectile.", "Control", "Freezing-style pressure");
		register("lava_release_scorching_stream_rock",
				"Held Lava Release molten-rock barrage.",
				row("Cost", amount(65)
						+ " chakra per rock", ROW_COST),
				row("Channel", "Up to " + seconds(80),
						ROW_TIME),
				row("Shots", "Up to 5 rocks",
						ROW_DAMAGE),
				row("Area",
						blocks(12) + " falloff radius",
						ROW_RANGE),
				row("Damage",
						damage(14) + " -> "
								+ damage(4),
						ROW_DAMAGE),
				row("Ground Hit",
						blocks(5)
								+ " pulse every "
								+ seconds(20)
								+ " for "
								+ seconds(120)
								+ ", Slowness II " + secondsValue(5.0),
						ROW_CONTROL),
				row("Burn", secondsValue(6.0),
						ROW_DAMAGE),
				row("Special", "Penetrates wind, water, and ice jutsu", ROW_CONTROL),
				row("Cooldown", seconds(75), ROW_TIME));
		register("lava_release_quicklime_congealing",
				"Lava Release control splat projectile.",
				row("Cost", amount(90) + " chakra", ROW_COST),
				row("Cooldown", seconds(240), ROW_TIME),
				row("Projectile", "Gravity glob up to "
						+ seconds(600), ROW_TIME),
				row("Field",
						blocks(5) + " for "
								+ seconds(120)
								+ " + "
								+ seconds(200)
								+ " fade", ROW_RANGE),
				row("Contact",
						"Checked every "
								+ seconds(5),
						ROW_TIME),
				row("Control",
						"Root + silence for exactly "
								+ seconds(40)
								+ ", once per cast", ROW_CONTROL),
				row("Damage",
						damage(0),
						ROW_DAMAGE));
		register("scorch_extremely_steaming_murder",
				"Summon all 3 Scorch orbs, then recast to latch them onto a target automatically.",
				row("Cost", amount(55) + " chakra per cast", ROW_COST),
				row("Cooldown", seconds(80), ROW_TIME),
				row("Orbs", "3 orbiting Scorch orbs from one cast", ROW_CONTROL),
				row("Recast", "All 3 latch onto your combat target or the nearest enemy", ROW_CONTROL),
				row("Damage", damage(20) + " cap per orb", ROW_DAMAGE),
				row("Duration", seconds(40), ROW_TIME),
				row("Range", blocks(8), ROW_RANGE));
		// The projectile speed 1.65 is printed as a plain number through rawAmount. The cooldown
		// row notes that the cooldown starts on launch.
		register("scorch_great_steaming_blast",
				"Consume 3 Scorch orbs into an automatically charged projectile.",
				row("Requires", "3 active Scorch orbs", ROW_CONTROL),
				row("Cost", amount(120) + " chakra", ROW_COST),
				row("Charge", seconds(40) + " automatic", ROW_TIME),
				row("Projectile", rawAmount(1.65)
						+ " blocks per tick with light gravity", ROW_RANGE),
				row("Impact", damage(48) + " damage", ROW_DAMAGE),
				row("Area", blocks(32) + " radius", ROW_RANGE),
				row("Cooldown", seconds(640)
						+ " begins on launch", ROW_TIME));
		// This row mixes a damage number and a scaled chakra amount: damage(0.5F) prints "0.5",
		// and amount(5.0) goes through cost scaling.
		register("magnet_black_iron",
				"Homing iron sand that encases and pulls one selected opponent.",
				row("Cost", amount(45) + " chakra", ROW_COST),
				row("Cooldown", seconds(360), ROW_TIME),
				row("Lock", blocks(20) + " crosshair target", ROW_RANGE),
				row("Flight", rawAmount(1.1)
						+ " blocks per tick / "
						+ seconds(40) + " max", ROW_RANGE),
				row("Encasement", seconds(60)
						+ " root, silence, charging block, and pull", ROW_CONTROL),
				row("Damage", damage(0.5F) + " + "
						+ amount(5.0) + " chakra every "
						+ seconds(4), ROW_DAMAGE));
		register("magnet_iron_sand_gathering_assault",
				"Two converging spinning iron-sand pyramids with chained control.",
				row("Cost", amount(75) + " chakra", ROW_COST),
				row("Cooldown", seconds(240), ROW_TIME),
				row("Range", blocks(16), ROW_RANGE),
				row("Launch", "Pyramids fire at ticks 0 and 10", ROW_TIME),
				row("Explosion", damage(20)
						+ " in a " + blocks(3)
						+ " radius", ROW_DAMAGE),
				row("Control", seconds(30)
						+ " root + silence; dual hit adds "
						+ seconds(40)
						+ " root", ROW_CONTROL));

		// With the label "Effect", defaultRowColor matches no list and returns ROW_NEUTRAL. The
		// "Damage" labels below get ROW_DAMAGE, and "Area" gets ROW_RANGE.
		registerAdvancedRelease("storm_release_laser_circus", "Storm laser barrage.", "Effect", "Guided lightning-water lasers");
		registerAdvancedRelease("storm_release_black_hunting", "Dark storm strike.", "Damage", "Focused storm hit");
		registerAdvancedRelease("clay_release_c1_birds", "Explosive clay birds.", "Effect", "Flying clay explosives");
		registerAdvancedRelease("clay_release_c1_spiders", "Explosive clay spiders.", "Effect", "Ground clay explosives");
		registerAdvancedRelease("clay_release_c2_dragon", "Heavy clay dragon.", "Damage", "Large explosive summon");
		register("crystal_release_shuriken_wild_dance", "Wide Crystal Release shard burst.",
				row("Cost", amount(30) + " chakra", ROW_COST),
				row("Cooldown", seconds(100), ROW_TIME),
				row("Range", blocks(27), ROW_RANGE),
				row("Shards", "12 lanes", ROW_DAMAGE),
				row("Damage", damage(3) + " per shard", ROW_DAMAGE),
				row("Control", "Light knockback on hit", ROW_CONTROL));
		register("crystal_release_crimson_fruit", "Crystal projectile that traps targets.",
				row("Cost", amount(10) + " chakra", ROW_COST),
				row("Cooldown", seconds(75), ROW_TIME),
				row("Projectile", "Single crystal seed", ROW_RANGE),
				row("Control", seconds(100) + " root/silence", ROW_CONTROL),
				row("Pulse", "2 follow-up control pulses", ROW_CONTROL),
				row("Damage", "None", ROW_DAMAGE));
		register("s_06_p_naruto_six_path_cycle", "Sequential Six Paths orb volley.",
				row("Cost", amount(250) + " chakra", ROW_COST),
				row("Cooldown", seconds(100), ROW_TIME),
				row("Volley", "8 no-gravity orbs", ROW_DAMAGE),
				row("Damage", damage(10) + " per follow-up orb", ROW_DAMAGE),
				row("Lifetime", seconds(200), ROW_TIME));
		register("s_06_p_obito_truth_seeking_blast", "Truth-Seeking orb impact burst.",
				row("Cost", amount(150) + " chakra", ROW_COST),
				row("Cooldown", seconds(75), ROW_TIME),
				row("Impact", blocks(6) + " radius", ROW_RANGE),
				row("Damage", damage(32) + " initial + pulses", ROW_DAMAGE),
				row("Pulses", "4 delayed pulses", ROW_TIME));
		register("s_06_p_obito_truth_seeking_shield", "Short Truth-Seeking defensive guard.",
				row("Cost", amount(200) + " chakra", ROW_COST),
				row("Cooldown", seconds(75), ROW_TIME),
				row("Duration", seconds(40), ROW_TIME),
				row("Defense", trim(75.0) + "% damage reduction", ROW_DEFENSE),
				row("Tradeoff", "Heavy movement slow", ROW_WARNING));
		register("tsuchigumo_fury", "Expanding Tsuchigumo explosion sequence.",
				row("Cost", amount(300) + " chakra", ROW_COST),
				row("Cooldown", seconds(300), ROW_TIME),
				row("Area", blocks(14) + " ring sequence", ROW_RANGE),
				row("Pulses", "Small, medium, large, then combined rings", ROW_DAMAGE),
				row("Tradeoff", seconds(100) + " movement slow", ROW_WARNING));
		register("tsuchigumo_creation_of_heaven_and_earth", "Eight-point Tsuchigumo explosion ring.",
				row("Cost", amount(50) + " chakra", ROW_COST),
				row("Cooldown", seconds(150), ROW_TIME),
				row("Area", blocks(8) + " ring", ROW_RANGE),
				row("Damage", "Explosion damage, no block destruction", ROW_DAMAGE));

		registerAdvancedRelease("mud_release_bedrock_coffin", "Mud bind and crush.", "Control", "Traps target in earth");
		registerAdvancedRelease("mud_release_mudslide", "Forward mud wave.", "Control", "Pushes and disrupts enemies");

		registerAdvancedRelease("black_lightning_thunder_cloud_inner_wave", "Black lightning field.", "Area", "Dark electric storm zone");
		registerAdvancedRelease("black_lightning_lightning_bolt", "High-cost black lightning bolt.", "Damage", "Focused dark lightning strike");
	}

	/**
	 * Builds a four-row entry from a summary and one custom effect row. The effect row's color
	 * comes from its label through defaultRowColor instead of being passed in. The closing
	 * "Special" row is identical for every caller. Cost and cooldown require the id to exist in
	 * JutsuRequirementRegistry.
	 */
	private static void registerAdvancedRelease(String requirementId, String summary, String effectLabel, String effectText) {
		register(requirementId, summary, row("Cost", requirementCost(requirementId), ROW_COST),
				row("Cooldown", requirementCooldown(requirementId), ROW_TIME),
				row(effectLabel, effectText, defaultRowColor(effectLabel)),
				row("Special", "Advanced release jutsu", ROW_CONTROL));
	}

	/**
	 * Returns the detail for an id, or null when the id is null or was never registered, so
	 * callers must handle null. The returned detail's row list cannot be modified.
	 */
	public static AbilityDetail get(String requirementId) {
		return requirementId == null ? null : DETAILS.get(requirementId);
	}

	/**
	 * Copies the varargs rows into a fresh list, dropping null entries and treating a null array
	 * as no rows. If the id is already in the map, its detail is replaced and the entry keeps its
	 * original iteration position.
	 */
	private static void register(String requirementId, String summary, DetailRow... rows) {
		List<DetailRow> rowList = new ArrayList<>();
		if (rows != null) {
			for (DetailRow row : rows) {
				if (row != null) {
					rowList.add(row);
				}
			}
		}
		// AbilityDetail copies the list again and wraps it as unmodifiable, so later changes to
		// rowList would not reach the stored entry.
		DETAILS.put(requirementId, new AbilityDetail(summary, rowList));
	}

	/**
	 * This two-argument form picks the color from the label through defaultRowColor.
	 */
	private static DetailRow row(String label, String value) {
		return row(label, value, defaultRowColor(label));
	}

	/**
	 * This form takes an explicit color. DetailRow replaces a null or empty color key with
	 * ROW_NEUTRAL.
	 */
	private static DetailRow row(String label, String value, String colorKey) {
		return new DetailRow(label, value, colorKey);
	}

	/**
	 * Formats both ends and joins them with " - "; for example, 100 and 180 ticks give "5 sec - 9
	 * sec". The ends are not checked for order and print as given.
	 */
	private static String secondsRange(int minTicks, int maxTicks) {
		return seconds(minTicks) + " - " + seconds(maxTicks);
	}

	/**
	 * Divides by 20.0 so odd tick counts keep their fraction: 30 ticks becomes 1.5, not the 1 that
	 * integer division would give.
	 */
	private static String seconds(int ticks) {
		return secondsValue(ticks / 20.0D);
	}

	/**
	 * A value within 0.001 of a whole number prints as an integer, such as "3 sec". Otherwise trim
	 * supplies one or two decimals; 3.75, for example, prints "3.75 sec".
	 */
	private static String secondsValue(double seconds) {
		if (Math.abs(seconds - Math.rint(seconds)) < 0.001D) {
			return ((int) Math.rint(seconds)) + " sec";
		}
		return trim(seconds) + " sec";
	}

	/**
	 * Reads the base chakra cost from the registry entry and still passes it through amount, so it
	 * gets the same JutsuCombatService scaling as literal costs.
	 */
	private static String requirementCost(String requirementId) {
		JutsuRequirement requirement = requireRequirement(requirementId, "jutsu ability cost row");
		return amount(requirement.getChakraCost()) + " chakra";
	}

	/**
	 * The registry cooldown is in ticks and is printed through seconds.
	 */
	private static String requirementCooldown(String requirementId) {
		JutsuRequirement requirement = requireRequirement(requirementId, "jutsu ability cooldown row");
		return seconds(requirement.getCooldownTicks());
	}

	/**
	 * Formats the registry's base cooldown as a range. The left side is ShinobiBuildSystem's
	 * scaling for stat 60, and the right side is the scaling for stat -20. Because both sides come
	 * from the registered base, changing that base changes the displayed range.
	 */
	private static String scaledRequirementCooldown(String requirementId) {
		JutsuRequirement requirement = requireRequirement(requirementId, "scaled jutsu ability cooldown row");
		int baseTicks = requirement.getCooldownTicks();
		return secondsRange(
				ShinobiBuildSystem.scaleCooldownTicksForStat(60.0D, baseTicks),
				ShinobiBuildSystem.scaleCooldownTicksForStat(-20.0D, baseTicks));
	}

	/**
	 * Throws instead of returning null, and the message names the row kind and the missing id.
	 * Every caller runs during static initialization, so one bad id stops the whole class from
	 * loading.
	 */
	private static JutsuRequirement requireRequirement(String requirementId, String source) {
		JutsuRequirement requirement = JutsuRequirementRegistry.get(requirementId);
		if (requirement == null) {
			throw new IllegalStateException(source + " references unregistered jutsu requirement id: " + requirementId);
		}
		return requirement;
	}

	/**
	 * Matches labels exactly and case-sensitively against fixed lists; any other label, including
	 * null, yields ROW_NEUTRAL. It applies only to rows built without an explicit key, and here
	 * "Defense" resolves to ROW_CONTROL. No label appears in two lists, so the order of the checks
	 * does not change the result.
	 */
	private static String defaultRowColor(String label) {
		if (label == null) {
			return ROW_NEUTRAL;
		}
		if ("Weakness".equals(label) || "Risk".equals(label) || "Miss".equals(label)) {
			return ROW_WARNING;
		}
		if ("Defense".equals(label) || "Control".equals(label) || "Target Lock".equals(label) || "Requires".equals(label)) {
			return ROW_CONTROL;
		}
		if ("Damage".equals(label) || "DoT".equals(label) || "Hit Damage".equals(label) || "Aura".equals(label)
				|| "Combo".equals(label) || "Shots".equals(label) || "Burn".equals(label) || "Pulses".equals(label)
				|| "Pierce".equals(label) || "Detonation".equals(label)) {
			return ROW_DAMAGE;
		}
		if ("Cost".equals(label) || "Start Cost".equals(label) || "Drain".equals(label) || "Refund".equals(label)) {
			return ROW_COST;
		}
		if ("Range".equals(label) || "Area".equals(label) || "Launch Range".equals(label)
				|| "Aura Range".equals(label) || "Hitbox".equals(label) || "Field".equals(label)) {
			return ROW_RANGE;
		}
		if ("Cooldown".equals(label) || "End Cooldown".equals(label) || "Charge".equals(label)
				|| "Travel".equals(label) || "Hold".equals(label) || "Channel".equals(label)
				|| "Gather".equals(label) || "Active".equals(label) || "Duration".equals(label)
				|| "Arm Window".equals(label) || "Mastery".equals(label) || "Cloud".equals(label)
				|| "Grow".equals(label)) {
			return ROW_TIME;
		}
		return ROW_NEUTRAL;
	}

	/**
	 * Uses the singular only when the value is within 0.001 of 1: blocks(1) gives "1 block", and
	 * blocks(1.75) gives "1.75 blocks".
	 */
	private static String blocks(double value) {
		return trim(value) + (Math.abs(value - 1.0D) < 0.001D ? " block" : " blocks");
	}

	/**
	 * The argument is a base cost. The printed number is whatever
	 * JutsuCombatService.getScaledBaseMoveCost returns for it, formatted exactly rather than
	 * rounded.
	 */
	private static String amount(double baseMoveCost) {
		return exactAmount(JutsuCombatService.getScaledBaseMoveCost(baseMoveCost));
	}

	/**
	 * Unscaled counterpart of amount, used for drains, health, speeds and other figures shown at
	 * their literal value.
	 */
	private static String rawAmount(double value) {
		return trim(value);
	}

	/**
	 * BigDecimal.valueOf uses the double's shortest decimal form. stripTrailingZeros turns 70.0
	 * into 7E+1, so toPlainString is needed to print "70". No rounding is applied, so a value like
	 * 52.5 prints in full.
	 */
	private static String exactAmount(double value) {
		return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
	}

	/**
	 * Takes a float so float constants pass without a cast; int arguments widen to it, and the
	 * value then widens to double for trim.
	 */
	private static String damage(float value) {
		return trim(value);
	}

	/**
	 * Converts a multiplier into a reduction percentage with a leading minus: 0.75 gives "-25%".
	 */
	private static String percentReduction(double scale) {
		return "-" + trim((1.0D - scale) * 100.0D) + "%";
	}

	/**
	 * Counterpart for multipliers above 1, printed without a plus sign: 1.25 gives "25%".
	 */
	private static String percentIncrease(double scale) {
		return trim((scale - 1.0D) * 100.0D) + "%";
	}

	/**
	 * Rounds for display with a 0.001 tolerance. Near-whole values print as integers, near-tenths
	 * with one decimal, and everything else with two; trailing zeros and a bare dot are then
	 * removed. Locale.ROOT keeps the decimal separator a dot whatever the JVM locale.
	 */
	private static String trim(double value) {
		// Catches float noise, so that 19.999999999999996 prints "20".
		if (Math.abs(value - Math.rint(value)) < 0.001D) {
			return String.valueOf((int) Math.rint(value));
		}
		// Chooses precision from the value itself. 9.6 times 10 is whole, so "%.1f" gives "9.6".
		// 2.75 times 10 is 27.5, so "%.2f" gives "2.75". Anything finer than hundredths is rounded
		// by the format.
		String formatted = Math.abs(value * 10.0D - Math.rint(value * 10.0D)) < 0.001D
				? String.format(Locale.ROOT, "%.1f", value)
				: String.format(Locale.ROOT, "%.2f", value);
		// Strips zeros left by "%.2f". For example, 3.1004 fails the one-decimal test and formats
		// as "3.10", which becomes "3.1". The indexOf check keeps the loop from removing zeros
		// from a number with no decimal point.
		while (formatted.endsWith("0") && formatted.indexOf('.') >= 0) {
			formatted = formatted.substring(0, formatted.length() - 1);
		}
		// Handles values that round up to a whole number. 2.998 is not within 0.001 of 3, so it
		// formats as "3.00", loses its zeros to become "3.", and ends as "3".
		if (formatted.endsWith(".")) {
			formatted = formatted.substring(0, formatted.length() - 1);
		}
		return formatted;
	}

	/**
	 * Builds one tier summary from the balance for the given tail number. The health and speed
	 * bonus fractions become trimmed percentages, and the jutsu and total speed multipliers print
	 * at two or three decimals, separated by " | ". For example, a health fraction of 0.25 and a
	 * jutsu multiplier of 1.1 would read "+25% Fortitude-derived max health | x1.10 jutsu after
	 * stats | ...".
	 */
	private static String tailedBeastTierSummary(int representativeTail) {
		TailedBeastStageOneBalance balance =
				TailedBeastStageOneBalance.forTailNumber(representativeTail);
		return "+" + trim(balance.getHealthBonusFraction() * 100.0D)
				+ "% Fortitude-derived max health | "
				+ "x" + tailedBeastMultiplier(
						balance.getJutsuDamageMultiplier()) + " jutsu after stats | +"
				+ trim(balance.getMovementSpeedBonus() * 100.0D)
				+ "% speed (x" + tailedBeastMultiplier(
						balance.getMovementSpeedMultiplier()) + " total)";
	}

	/**
	 * Unlike trim, keeps trailing zeros: 1.1 prints "1.10". A value that is not a whole hundredth,
	 * such as 1.125, prints with three decimals as "1.125".
	 */
	private static String tailedBeastMultiplier(double multiplier) {
		boolean hundredthPrecision =
				Math.abs(multiplier * 100.0D - Math.rint(multiplier * 100.0D))
				< 0.001D;
		return String.format(Locale.ROOT,
				hundredthPrecision ? "%.2f" : "%.3f", multiplier);
	}

	/**
	 * Immutable value for one ability: a summary that is never null and a read-only list of rows.
	 */
	public static final class AbilityDetail {
		private final String summary;
		private final List<DetailRow> rows;

		private AbilityDetail(String summary, List<DetailRow> rows) {
			this.summary = summary == null ? "" : summary;
			// Copies the list before wrapping it, so the caller's list and this detail do not
			// share storage.
			this.rows = Collections.unmodifiableList(new ArrayList<>(rows));
		}

		public String getSummary() {
			return this.summary;
		}

		public List<DetailRow> getRows() {
			return this.rows;
		}
	}

	/**
	 * One display row. Every field is non-null after construction, with empty strings in place of
	 * a null label or value.
	 */
	public static final class DetailRow {
		private final String label;
		private final String value;
		private final String colorKey;

		private DetailRow(String label, String value, String colorKey) {
			this.label = label == null ? "" : label;
			this.value = value == null ? "" : value;
			// An empty key is treated as missing, so every row ends up with a usable color key.
			this.colorKey = colorKey == null || colorKey.isEmpty() ? ROW_NEUTRAL : colorKey;
		}

		public String getLabel() {
			return this.label;
		}

		public String getValue() {
			return this.value;
		}

		public String getColorKey() {
			return this.colorKey;
		}
	}
}
