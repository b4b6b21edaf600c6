package net.mcreator.iceeramen.systems.progression;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.mcreator.iceeramen.systems.jutsu.StaticForceCastHelper;
import net.mcreator.iceeramen.systems.jutsu.SusanooModeSystem;

/**
 * Builds the player-facing detail text for jutsu abilities: each register call pairs an ability id
 * with a one-line summary and a list of labelled rows.
 */
public final class JutsuAbilityDetailRegistry {

	/**
	 * One labelled line of an ability's details. It is immutable, and its getters never return
	 * null.
	 */
	public static final class DetailRow {
		private final String label, value;
		private final String colorKey;
		private DetailRow(String label, String value, String colorKey) {
			// A null label or value becomes "", and a null or empty colour key falls back to
			// "neutral", so display code can use the fields without checks.
			this.label = label == null ? "" : label; this.value = value == null ? "" : value; this.colorKey = colorKey == null || colorKey.isEmpty() ? "neutral" : colorKey;
		}
		public String getLabel() { return label; }
		public String getValue() { return value; }
		public String getColorKey() { return colorKey; }
	}

	/**
	 * Registers the canonical "susanoo" entry, one entry per stage id (susanoo_stage_1 to
	 * susanoo_stage_5), and the weapon-slot entries. The resistance values here must match the
	 * ones passed to the stage entries below.
	 */
	private static void registerSusanooDetails() {
		register("susanoo", "Persistent Susanoo action that advances through every unlocked shell before final dismissal.",
				row("Requires", "Normal jutsu slot, Uchiha, active supported Mangekyo Sharingan, Susanoo Ribcage, and a permanent server-assigned Susanoo color", "control"),
				row("Activation", "Ribcage " + activationCostAmount("susanoo_stage_1")
						+ " / Skeleton " + activationCostAmount("susanoo_stage_2")
						+ " / Humanoid " + activationCostAmount("susanoo_stage_3")
						+ " / Complete " + activationCostAmount("susanoo_stage_4")
						+ " / Perfect " + activationCostAmount("susanoo_stage_5")
						+ " chakra across Chakra stat "
						+ 60 + " -> "
						+ -20, "cost"),
				row("Upkeep", "Ribcage none / Skeleton " + rawAmount(8.375) + " chakra per sec / Humanoid "
						+ rawAmount(8.375) + " chakra per sec / Complete "
						+ rawAmount(10.0) + " chakra per sec / Perfect "
						+ rawAmount(15.0)
						+ " chakra per sec; Susanoo's rate is unchanged while another mode-slot transformation is "
						+ "active, plus that mode's own upkeep", "cost"),
				row("Damage Resistance", "Ribcage " + percentValue(0.15)
						+ " / Skeleton " + percentValue(0.25)
						+ " / Humanoid " + percentValue(0.35)
						+ " / Complete " + percentValue(0.45)
						+ " / Perfect " + percentValue(0.6)
						+ "; excludes void, starvation, drowning, and creative-bypass damage", "defense"),
				row("Durability", "Absorbed-damage health is calibrated so ordinary accumulated hits exhaust it after 90% of activation health reaches the player; later stages last longer, "
						+ "stage changes preserve the remaining percentage, and the HUD plus shell cracks show current wear", "defense"),
				row("Sequence", "Off -> Ribcage -> Skeleton -> Humanoid -> Complete -> Perfect -> Off; skips unearned stages by dismissing", "control"),
				row("Appearance", "One persistent server-assigned RGB color and humanoid type; reroll credits change either independently", "control"),
				row("Duration", "Active while Mangekyo remains active; Skeleton, Humanoid, Complete, and Perfect also require upkeep; highest unlocked stage can be dismissed", "time"),
				row("Cooldown", scaledRequirementCooldown("susanoo") + " after final dismissal only", "time"),
				row("Compatibility", "Can coexist with ordinary modes, dojutsu, and Rock Armor", "control"));

		// Arguments are id, display name, stage number, level, fallback Genjutsu, kill count,
		// resistance and cycle text. Levels rise by 10 (55 to 95) and fallback Genjutsu by 10 (10
		// to 50).
		registerSusanooStageDetail("susanoo_stage_1", "Ribcage",
				1, 55, 10, 25,
				0.15,
				"The canonical Susanoo action activates this stage first");
		registerSusanooStageDetail("susanoo_stage_2", "Skeleton",
				2, 65, 20, 75,
				0.25, "Press Susanoo again from Ribcage");
		registerSusanooStageDetail("susanoo_stage_3", "Humanoid",
				3, 75, 30, 150,
				0.35, "Press Susanoo again from Skeleton");
		registerSusanooStageDetail("susanoo_stage_4", "Complete",
				4, 85, 40, 250,
				0.45, "Press Susanoo again from Humanoid");
		// Stage 5 passes its acquisition text as a String instead of a kill count, which selects
		// the other overload. The kill rules are written out in full here.
		registerSusanooStageDetail("susanoo_stage_5", "Perfect",
				5, 95, 50,
				"Private single-player: defeat 100 owner-bound hostile shinobi NPCs while using Complete Susanoo (Stage 4). "
						+ "Multiplayer: defeat the same number of Uchiha players; each player victim counts once per 10 minutes.",
				0.6, "Press Susanoo again from Complete; press again to dismiss");

		// The weapon-slot rows are fixed text and are not derived from the weapon code.
		register("susanoo_weapon_stage_3", "Variant-aware Stage 3 Susanoo weapon slot.",
				row("Weapon", "Bow of Susanoo (Sasuke); Totsuka Blade (Itachi); Susanoo Drill (Shisui)", "control"),
				row("Use", "Sasuke: hold to aim, release to fire. Itachi and Shisui: press to equip or dismiss; no activation cost", "control"),
				row("Requires", "Unlocked Stage 3 weapon slot and active Humanoid, Complete, or Perfect Susanoo", "control"),
				row("Cost", rawAmount(100.0) + " base chakra per released bow shot; Totsuka and Drill equip for free", "cost"),
				row("Cooldown", "Bow of Susanoo: 20 seconds before scaling. Totsuka and Drill: no equip cooldown", "time"),
				row("Epic Fight", "Totsuka: one-handed sword. Drill: Nuibari's thrusting spear style", "control"),
				row("Bow Projectile", "4 blocks/tick, 160-block maximum range, 20 impact damage in an 8-block protected area", "damage"),
				row("Amaterasu Field", "Persists 5 seconds and deals 4 damage once per second to valid hostile targets", "damage"));
		// The blast radius doubles, then triples, with the stage: 8 blocks at Stage 3, 16 at Stage
		// 4, 24 at Stage 5.
		register("susanoo_yasaka_beads", "Itachi's separate bow-tier projectile ability.",
				row("Use", "Hold to form and aim Yasaka Beads; release to fire. Replaces any equipped weapon", "control"),
				row("Requires", "Itachi variant, unlocked bow-tier weapon slot, active Stage 3 or higher Susanoo", "control"),
				row("Damage", "Homes onto hostile targets and deals 20 protected AOE damage; radius scales 8/16/24 blocks in Stages 3/4/5", "damage"),
				row("Cost", "100 base chakra per release; 15-second cooldown before scaling", "cost"));
		// The Complete and Perfect M1 values (35 and 50) are repeated in the Stage 5 entry, so
		// change both entries together.
		register("susanoo_weapon_stage_4", "Variant-aware Stage 4 Susanoo weapon slot.",
				row("Weapon", "Sword of Susanoo (Sasuke and Madara); Yata Mirror shield (Itachi)", "control"),
				row("Use", "Equipped automatically on entering Complete or Perfect. Press the assigned combat key to unequip or re-equip; selecting another weapon replaces it. The shell never uses your own weapon", "control"),
				row("Requires", "Unlocked Stage 4 weapon slot and active Complete or Perfect Susanoo", "control"),
				row("Epic Fight", "Sasuke/Madara: two-handed Tachi. Itachi: Epic Fight shield blocking; equips Yata alone", "control"),
				row("Yata Guard", "Hold use to guard for up to 5 seconds; releasing or exhausting guard starts 3 seconds of recovery. Frontal damaging jutsu have a 50% chance to return their damage to the caster", "control"),
				row("Activation", "No chakra cost or cooldown", "cost"),
				row("Complete M1", rawAmount(35.0) + " damage per sword hit before defenses while in Complete Susanoo", "damage"),
				row("Perfect M1", rawAmount(50.0) + " damage per sword hit before defenses while in Perfect Susanoo", "damage"));
		register("susanoo_weapon_stage_5", "Variant-aware Stage 5 Susanoo weapon slot.",
				row("Weapon", "Dual Sword of Susanoo (Sasuke and Madara); Totsuka Blade and Yata Mirror (Itachi)", "control"),
				row("Use", "Equipped automatically on entering Complete or Perfect. Press the assigned combat key to unequip or re-equip; selecting another weapon replaces it. The shell never uses your own weapon", "control"),
				row("Requires", "Unlocked Stage 5 weapon slot; Itachi requires active Perfect Susanoo. Sasuke and Madara may also use Complete", "control"),
				row("Epic Fight", "Sasuke/Madara: dual swords. Itachi: one-handed Totsuka sword and offhand Yata shield", "control"),
				row("Yata Guard", "5-second guard, 3-second recovery; 50% chance to reflect frontal jutsu damage to its caster", "control"),
				row("Activation", "No chakra cost or cooldown", "cost"),
				row("Complete M1", rawAmount(35.0) + " damage per sword hit before defenses while in Complete Susanoo", "damage"),
				row("Perfect M1", rawAmount(50.0) + " damage per sword hit before defenses while in Perfect Susanoo", "damage"),
				row("Flight", "Swords remain visible during Perfect flight, but flight melee stays blocked", "control"));
	}
	/**
	 * Turns a kill count into acquisition text. For example, 75 gives "Automatically earned at 75
	 * eligible PvE or PvP kills".
	 */
	private static void registerSusanooStageDetail(String requirementId, String stageName, int stage,
			int level, int genjutsu, int kills, double resistance, String cycleText) {
		registerSusanooStageDetail(requirementId, stageName, stage, level, genjutsu,
				"Automatically earned at " + kills + " eligible PvE or PvP kills", resistance, cycleText);
	}

	/**
	 * Prefers the stat gates registered for the requirement id and joins them as "Name value"
	 * pairs in the map's iteration order. For example, with fallback 20 and no registered gates
	 * the result is "Genjutsu 20".
	 */
	private static String susanooStatGates(String requirementId, int fallbackGenjutsu) {
		JutsuRequirement requirement = JutsuRequirementRegistry.get(requirementId);
		// A missing requirement and one with an empty stat map are treated the same: only the
		// fallback Genjutsu value is shown.
		if (requirement != null && !requirement.getStatRequirements().isEmpty()) {
			List<String> parts = new ArrayList<>();
			for (Map.Entry<String, Integer> gate : requirement.getStatRequirements().entrySet())
				parts.add(displayStatName(gate.getKey()) + " " + gate.getValue());
			return join(parts, ", ");
		}
		return "Genjutsu " + fallbackGenjutsu;
	}
	/**
	 * Stage 1 has no prerequisite stage and no upkeep. Stage 5 requires Complete (Stage 4) and
	 * uses a fixed 15.0 upkeep. Stages 2 to 4 take their upkeep from SusanooModeSystem with the
	 * second argument false. Appearance, Flight and Flight Upkeep are passed as null for stages 1
	 * to 4.
	 */
	private static void registerSusanooStageDetail(String requirementId, String stageName, int stage, int level,
			int genjutsu, String acquisitionText, double resistance, String cycleText) {
		register(requirementId,
				stage == 5
						? "Perfect Susanoo Stage 5 progression milestone."
						: "Susanoo " + stageName + " stage " + stage + " progression milestone.",
				row("Requires", "Uchiha, supported awakened Mangekyo"
						+ (stage == 5 ? ", Complete Susanoo Stage 4" : stage > 1 ? ", Susanoo Stage " + (stage - 1) : "")
						+ ", permanent assigned color, Level " + level + ", and " + susanooStatGates(requirementId, genjutsu), "control"),
				row("Acquisition", acquisitionText, "control"),
				row("Activation", activationCost(requirementId), "cost"),
				row("Upkeep", stage == 1 ? "None"
						: rawAmount(stage == 5
								? 15.0
								: SusanooModeSystem.upkeepPerSecond(stage, false)) + " chakra per sec", "cost"),
				row("Damage Resistance", percentValue(resistance)
						+ "; excludes void, starvation, drowning, and creative-bypass damage", "defense"),
				row("Cycle", cycleText, "control"),
				stage == 5 ? row("Appearance",
						"Sasuke, Madara, Itachi, and Shisui each use their dedicated 14x winged Perfect Susanoo rig", "control")
						: null,
				stage == 5 ? row("Flight",
						"Press V to toggle powered Elytra-style flight; the mouse controls yaw and pitch, W/S raise or "
								+ "lower a persistent x1-x3 throttle, and A/D bank up to 30 degrees before automatically "
								+ "leveling; altitude follows look pitch with no Space/Shift lift, while dives can "
								+ "temporarily exceed the selected throttle; the camera, cockpit, and complete winged "
								+ "body share the same banked flight frame; ground launch starts at x2 with a "
								+ seconds(40) + " cubic bonus, midair starts "
								+ "at x1, and holding W raises throttle to x" + rawAmount(3.0) + " over 10 seconds; every "
								+ "Perfect variant loops its authored wings over the shared flight pose", "control") : null,
				stage == 5 ? row("Flight Upkeep",
						"Adds " + rawAmount(10.0)
						+ " chakra/sec at x1 -> "
						+ rawAmount(30.0)
						+ " chakra/sec at x3 (" + rawAmount(25.0)
						+ " -> " + rawAmount(45.0)
						+ " total with Perfect upkeep)", "cost") : null,
				row("Duration", stage == 5
						? "Active until finally dismissed"
						: "Active until advanced or finally dismissed", "time"),
				row("Cooldown", scaledRequirementCooldown("susanoo") + " after final dismissal only", "time"),
				row("Compatibility", "Can coexist with ordinary modes, dojutsu, and Rock Armor", "control"));
	}
	/**
	 * The summary says "Twenty-second" as plain text, while the Duration row uses seconds(400).
	 * Both must describe the same length of time.
	 */
	private static void registerRockArmorDetail() {
		register("earth_release_rock_armor",
				"Twenty-second stone shell that absorbs eligible damage into a stat-scaled durability pool.",
				row("Requirements", registeredRequirements("earth_release_rock_armor") + "; Earth Spikes progression node", "control"),
				row("Activation", activationCost("earth_release_rock_armor"), "cost"),
				row("Upkeep", "None", "cost"),
				row("Max Absorption", trim(20.0) + " -> "
						+ trim(40.0) + " damage; "
						+ trim(20.0) + " + "
						+ trim(0.5) + " x Fortitude + "
						+ trim(0.2) + " x Chakra, clamped", "defense"),
				row("Damage Resistance", "Absorbs eligible incoming damage until the durability pool is depleted", "defense"),
				row("Damage Exceptions", "No absorption for void, starvation, drowning, custom water-drowning, or creative-bypass damage", "warning"),
				row("Duration", seconds(400) + " maximum", "time"),
				row("Cooldown", fixedCooldown(1000) + " fixed after break, expiry, or exclusive-jutsu cancellation", "time"),
				row("Movement", "No movement-speed penalty", "control"),
				row("Recast", "Cannot reactivate while the shell is active", "control"),
				row("Compatibility", "Can coexist with ordinary modes, dojutsu, and Susanoo; exclusive-jutsu boundaries cancel it", "control"));
	}

	/**
	 * Each cooldown is looked up by the ability's own id and paired with a base value. The
	 * damage() calls take float arguments, and the amount() and blocks() calls take doubles.
	 */
	private static void registerBasicNatureDetails() {
		register("fire_phoenix_flower", "Scattered tracking fire volley.",
				row("Cost", amount(35.0) + " chakra", "cost"), row("Cooldown", scalableCooldown("fire_phoenix_flower", 140), "time"),
				row("Shots", "12 fire projectiles", "damage"), row("Damage", damage(1.0F) + " per hit", "damage"),
				row("Splash", damage(0.2F) + " per target", "damage"), row("Splash Area", blocks(3.0) + " radius", "range"),
				row("Burn", secondsValue(4.0), "damage"), row("Range", blocks(30.0), "range"));
		register("fire_great_fireball", "Charged fireball with AoE burn.",
				row("Cost", amount(55.0) + " chakra", "cost"), row("Cooldown", scalableCooldown("fire_great_fireball", 200), "time"),
				row("Charge", seconds(12), "time"),
				row("Damage", damage(10.0F) + " direct / " + damage(7.0F) + " AoE", "damage"),
				row("Area", blocks(5.0) + " radius", "range"), row("Burn", secondsValue(6.0), "damage"), row("Control", "Impact knockback", "control"));
		register("fire_destroyer_flame", "Wide flame wave.",
				row("Cost", amount(80.0) + " chakra", "cost"), row("Cooldown", scalableCooldown("fire_destroyer_flame", 100), "time"),
				row("Range", blocks(15.0), "range"), row("Damage", damage(18.0F), "damage"), row("Burn", secondsValue(8.0), "damage"),
				row("Duration", seconds(22), "time"), row("Area", "Expanding flame front", "range"));
		register("water_release_shark_bullet", "Forward water barrage.",
				row("Cost", amount(50.0) + " chakra", "cost"), row("Cooldown", scalableCooldown("water_release_shark_bullet", 160), "time"),
				row("Range", blocks(20.0), "range"), row("Duration", seconds(46), "time"),
				row("Damage", damage(2.0F) + " per pulse", "damage"), row("Pulses", "8 hits", "damage"),
				row("Effect", "Cone-shaped water pressure", "control"));
		register("water_release_water_dragon", "Tiered water-dragon volley.",
				row("Cost", amount(85.0) + " chakra", "cost"), row("Cooldown", scalableCooldown("water_release_water_dragon", 280), "time"),
				row("Charge", seconds(32), "time"),
				row("Shots", "1 dragon at base tier", "damage"), row("Damage", damage(4.0F) + " per direct hit", "damage"),
				row("Splash", damage(2.8F) + " per nearby target", "damage"), row("Area", blocks(4.0) + " base splash radius", "range"),
				row("Control", seconds(120) + " drowning effect", "control"));
		register("earth_release_earth_spikes", "Projectile into spike field.",
				row("Cost", amount(70.0) + " chakra", "cost"), row("Cooldown", scalableCooldown("earth_release_earth_spikes", 250), "time"),
				row("Damage", damage(8.0F) + " direct", "damage"), row("Field", blocks(5.25) + " radius", "range"),
				row("Duration", seconds(48), "time"), row("DoT", damage(1.5F) + " per pulse", "damage"),
				row("Control", seconds(28) + " slowness", "control"));
		registerRockArmorDetail();
		register("lightning_release_lightning_ball",
				"Floating lightning orbs that each discharge once.",
				row("Cost", amount(45.0) + " chakra", "cost"),
				row("Cooldown",
						scalableCooldown("lightning_release_lightning_ball",
								200), "time"),
				row("Duration", seconds(100), "time"),
				row("Orbs", "7 orbs, one zap each every "
						+ seconds(12), "control"),
				row("Range",
						blocks(10.0) + " zap / "
								+ blocks(5.0) + " chain", "range"),
				row("Damage",
						damage(1.6F) + " primary / "
								+ damage(0.8F)
								+ " chain", "damage"),
				row("Control",
						seconds(32)
								+ " slowness per zap", "control"));
		register("lightning_release_static_force", "Point-blank lightning field.",
				row("Cost", amount(45.0) + " chakra", "cost"), row("Cooldown", scalableCooldown("lightning_release_static_force", 200), "time"),
				row("Area", blocks(9.6) + " radius", "range"), row("Damage", damage(12.0F) + " base / " + damage(StaticForceCastHelper.getFullFieldDamage()) + " full field", "damage"),
				row("Duration", seconds(40), "time"), row("Control", seconds(16) + " slowness", "control"), row("Effect", "Damage falls off with distance", "damage"));
		register("wind_release_vacuum_wave", "Piercing wind blade.",
				row("Cost", amount(45.0) + " chakra", "cost"), row("Cooldown", scalableCooldown("wind_release_vacuum_wave", 120), "time"),
				row("Range", blocks(30.0), "range"), row("Damage", damage(14.0F), "damage"), row("Pierce", "Up to 2 extra targets", "damage"),
				row("Hitbox", blocks(1.35) + " radius", "range"), row("Control", "Light knockback", "control"));
		register("wind_release_breakthrough", "Channeled wind cone.",
				row("Cost", amount(65.0) + " chakra", "cost"), row("Cooldown", scalableCooldown("wind_release_breakthrough", 180), "time"),
				row("Range", blocks(8.0), "range"), row("Channel", "Up to " + seconds(100), "time"), row("DoT", damage(1.0F) + " per pulse", "damage"),
				row("Special", "Disrupts projectiles", "control"));
	}

}
