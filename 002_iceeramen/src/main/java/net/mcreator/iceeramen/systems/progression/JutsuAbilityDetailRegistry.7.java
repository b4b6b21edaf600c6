package net.mcreator.iceeramen.systems.progression;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Registry of display details for jutsu, keyed by requirement id. It is a final class with only
 * static members used here, so callers work through get().
 */
public final class JutsuAbilityDetailRegistry {
	/**
	 * A LinkedHashMap keeps insertion order, so iterating it yields entries in the order they were
	 * first put in, not sorted by id. Re-putting an existing key keeps its original position.
	 */
	private static final Map<String, AbilityDetail> DETAILS = new LinkedHashMap<>();

	/**
	 * Immutable value for one jutsu: every field is final and the row list cannot be modified. The
	 * constructor is private, so instances are only built inside the registry.
	 */
	public static final class AbilityDetail {
		private final String summary;
		private final List<DetailRow> rows;
		private final boolean runtimeActive;

		/**
		 * A null summary becomes "", so getSummary() never returns null. A null rows list makes
		 * the ArrayList copy throw NullPointerException; an empty list gives an entry with no
		 * rows.
		 */
		private AbilityDetail(String summary, List<DetailRow> rows, boolean runtimeActive) {
			this.summary = summary == null ? "" : summary;
			// The rows are copied before wrapping, so later changes to the caller's list do not
			// show here. The copy is shallow, so the DetailRow objects themselves are shared.
			this.rows = Collections.unmodifiableList(new ArrayList<>(rows));
			this.runtimeActive = runtimeActive;
		}

		public String getSummary() {
			return summary;
		}

		public List<DetailRow> getRows() {
			// The returned list is unmodifiable, and add or remove on it throws
			// UnsupportedOperationException.
			return rows;
		}

		public boolean isRuntimeActive() {
			return runtimeActive;
		}
	}

	/**
	 * One labelled line of a detail entry. The getters never return null: label and value default
	 * to "", and the colour key defaults to "neutral".
	 */
	public static final class DetailRow {
		private final String label;
		private final String value;
		private final String colorKey;

		private DetailRow(String label, String value, String colorKey) {
			this.label = label == null ? "" : label;
			this.value = value == null ? "" : value;
			// An empty colour key is treated like a missing one. The keys passed in this file are
			// cost, time, range, damage, control, defense and warning.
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
	 * Explosion release entries are registered first, before every advanced release entry below.
	 * In each entry, the id passed to requirementCost, requirementCooldown and the cooldown
	 * helpers is the same id given to register. Keep them matched when copying an entry.
	 */
	private static void registerAdvancedReleaseDetails() {
		registerExplosionReleaseDetails();
		// Cost and cooldown here come from the requirement id, while most entries below write the
		// cost as a literal amount(...).
		register("boil_steam_explosion", "Fast short-range steam burst.", row("Cost", requirementCost("boil_steam_explosion"), "cost"),
				row("Cooldown", requirementCooldown("boil_steam_explosion"), "time"), row("Duration", seconds(13), "time"),
				row("Area", "Expanding steam plume at 2x speed", "range"), row("Damage", damage(20.0F) + " regular / "
						+ damage(15.0F) + " crouch", "damage"),
				row("Special", "Crouch variant dispels water and ice jutsu", "control"));
		register("boil_skilled_mist", "Fast channeled corrosive mist.", row("Cost", amount(104.0) + " chakra per sec", "cost"),
				row("Cooldown", scalableCooldownRange("boil_skilled_mist", 96, 416), "time"), row("Channel", "Up to " + seconds(100), "time"),
				row("Mist", "Drifting volume follows each emitted direction", "time"),
				row("Reach", "Up to " + blocks(13.939999999999998), "range"), row("Linger", seconds(58), "time"),
				row("Damage", damage(0.7225F) + " every " + seconds(2), "damage"),
				row("Knockback", "None", "control"));
		// Chakra is given per second, while the Damage row lists four per-tick values, one for
		// each of the four charge phases, capped at the per-target maximum.
		register("dust_primitive_world_cylinder", "Automatic particle-style beam.",
				row("Cost", amount(22.727272727272727) + " chakra per sec", "cost"),
				row("Cooldown", scalableCooldown("dust_primitive_world_cylinder", 800), "time"),
				row("Charge", seconds(40) + " automatic", "time"), row("Range", blocks(30.0), "range"),
				row("Hitbox", blocks(2.025) + " radius", "range"),
				row("Damage", damage(11.428572F) + " -> " + damage(9.846154F) + " -> "
						+ damage(7.3846154F) + " -> " + damage(6.1538463F)
						+ " every " + seconds(3) + " across four " + seconds(40) + " phases; "
						+ damage(464.0F) + " max per target", "damage"));
		register("dust_primitive_world_cube", "Lightly tracking Dust cube barrage.",
				row("Cost", requirementCost("dust_primitive_world_cube"), "cost"), row("Cooldown", requirementCooldown("dust_primitive_world_cube"), "time"),
				row("Barrage",
						"Up to 6 cubes / " + seconds(40), "time"),
				row("Range", blocks(12.0), "range"),
				row("Hitbox", blocks(0.58) + " radius with light tracking", "range"),
				row("Area", blocks(2.5) + " detonation radius", "range"),
				row("Damage", damage(24.0F) + " per detonation", "damage"),
				row("Impact", "Detonates on hit or max range", "control"));
		// Uses the same cost, cooldown base, charge, range and damage text as the cylinder above.
		// Only the hitbox row differs, so an edit to one usually needs the same edit to the other.
		register("dust_primitive_world_drill", "Automatic drilling particle-style beam.",
				row("Cost", amount(22.727272727272727) + " chakra per sec", "cost"),
				row("Cooldown", scalableCooldown("dust_primitive_world_drill", 800), "time"),
				row("Charge", seconds(40) + " automatic", "time"),
				row("Range", blocks(30.0), "range"),
				row("Hitbox", blocks(2.4) + " base radius", "range"),
				row("Damage", damage(11.428572F) + " -> " + damage(9.846154F) + " -> "
						+ damage(7.3846154F) + " -> " + damage(6.1538463F)
						+ " every " + seconds(3) + " across four " + seconds(40) + " phases; "
						+ damage(464.0F) + " max per target", "damage"));
		register("ice_shattering_ice_spear", "Held Ice Release spike field.", row("Start Cost", amount(75.0) + " chakra", "cost"),
				row("Pulse Cost", amount(1.5) + " chakra per patch", "cost"),
				row("Range", blocks(25.0), "range"), row("Channel", "Up to " + seconds(160), "time"),
				row("Field", blocks(3.0) + " radius", "range"), row("Ceiling", "Telegraphs then falls", "control"),
				row("Damage", damage(5.0F) + " ground / " + damage(8.0F) + " falling", "damage"),
				row("Cooldown", scalableCooldownRange("ice_shattering_ice_spear", 160, 480), "time"));
		register("ice_sword", "Temporary Ice Release melee state.", row("Cost", amount(60.0) + " chakra", "cost"),
				row("Duration", seconds(400), "time"), row("Cooldown", scalableCooldown("ice_sword", 1000), "time"),
				row("Melee", "+" + damage(10.0F) + " damage", "damage"),
				row("Cleanup", "Cleared on expiry, death, logout, or dimension change", "control"));
		register("ice_demonic_ice_mirrors", "Toggle an Ice Release mirror dome.", row("Upkeep", amount(60.0) + " chakra per sec", "cost"),
				row("Duration", "Up to " + seconds(200), "time"),
				row("Health", rawAmount(80.0) + " mirror HP", "control"),
				row("Bounds", blocks(5.65) + " hollow shell", "range"),
				row("Defense", "Caster cannot be attacked while active", "control"),
				row("Weakness", "25% more damage from Fire, Lava, and Boil jutsu", "damage"),
				row("Attacks", "Homing ice spikes at trapped targets", "damage"),
				row("Cooldown", scalableCooldown("ice_demonic_ice_mirrors", 800), "time"));
		registerAdvancedRelease("ice_release_ice_dragon", "Large ice projectile.", "Control", "Freezing-style pressure");
		register("lava_release_scorching_stream_rock", "Held Lava Release molten-rock barrage.", row("Cost", amount(65.0) + " chakra per rock", "cost"),
				row("Channel", "Up to " + seconds(80), "time"), row("Shots", "Up to 3 rocks", "damage"),
				row("Area", blocks(12.0) + " falloff radius", "range"),
				row("Damage", damage(28.0F) + " -> " + damage(8.0F), "damage"),
				row("Ground Hit", blocks(5.0) + " pulse every " + seconds(20) + " for "
						+ seconds(120) + ", Slowness II "
						+ secondsValue(5.0), "control"),
				row("Burn", secondsValue(6.0), "damage"),
				row("Special", "Penetrates wind, water, and ice jutsu", "control"), row("Cooldown", scalableCooldown("lava_release_scorching_stream_rock", 600), "time"));
		register("lava_release_quicklime_congealing", "Lava Release control splat projectile.",
				row("Cost", amount(90.0) + " chakra", "cost"),
				row("Cooldown", scalableCooldown("lava_release_quicklime_congealing", 880), "time"),
				row("Projectile", "Gravity glob up to " + seconds(600), "time"),
				row("Field",
						blocks(5.0) + " for " + seconds(120)
								+ " + " + seconds(200) + " fade", "range"),
				row("Contact", "Checked every " + seconds(5), "time"),
				row("Control", "Root + silence for exactly " + seconds(40)
						+ ", once per cast", "control"),
				row("Damage", damage(0.0F), "damage"));
		// Three orbs with a cap of 40 each give at most 120 from one cast. The Orbs row and the
		// per-orb cap must change together.
		register("scorch_extremely_steaming_murder", "Summon all 3 Scorch orbs, then recast to latch them onto a target automatically.",
				row("Cost", amount(55.0) + " chakra per cast", "cost"),
				row("Cooldown", scalableCooldown("scorch_extremely_steaming_murder", 80), "time"),
				row("Orbs", "3 orbiting Scorch orbs from one cast", "control"),
				row("Recast", "All 3 latch onto your combat target or the nearest enemy", "control"), row("Damage", damage(40.0F) + " cap per orb", "damage"),
				row("Duration", seconds(40), "time"), row("Range", blocks(8.0), "range"));
		// The cooldown text appends " begins on launch" to the scalableCooldown string. The row
		// stays a single string, and its colour key is "time".
		register("scorch_great_steaming_blast", "Consume 3 Scorch orbs into an automatically charged projectile.",
				row("Requires", "3 active Scorch orbs", "control"),
				row("Cost", amount(120.0) + " chakra", "cost"),
				row("Charge", seconds(40) + " automatic", "time"),
				row("Projectile", amount(2.475) + " blocks per tick with light gravity", "range"),
				row("Impact", damage(62.0F) + " damage", "damage"),
				row("Area", blocks(64.0) + " radius", "range"),
				row("Cooldown", scalableCooldown("scorch_great_steaming_blast", 800) + " begins on launch", "time"));
		register("magnet_black_iron",
				"A wave of iron sand that bites shut round one selected opponent like jaws, grinds, then crushes "
						+ "the coffin.", row("Cost", amount(45.0) + " chakra", "cost"),
				row("Cooldown", scalableCooldown("magnet_black_iron", 720), "time"),
				row("Lock", blocks(20.0) + " crosshair target", "range"), row("Flight",
						amount(1.1) + " blocks per tick / " + seconds(40) + " max",
						"range"),
				row("Encasement",
						seconds(60) + " root, silence, charging block, and pull", "control"),
				row("Damage", damage(12.0F) + " on contact, "
						+ damage(2.0F) + " + "
						+ amount(5.0) + " chakra every "
						+ seconds(4) + ", "
						+ damage(33.0F) + " crush", "damage"));
		register("earth_release_sandwich",
				"Two half-domes of rock break out of the ground on either side of the target and slam shut "
						+ "on everyone between them.",
				row("Acquisition", "Unlock for 3 JP with Earth "
						+ "Release after Rock Armor", "control"),
				row("Cost", requirementCost("earth_release_sandwich"), "cost"),
				row("Cooldown", scalableCooldown("earth_release_sandwich", 600), "time"),
				row("Target", "Crosshair enemy, else the nearest visible enemy within "
						+ blocks(18.0) + ", else the aimed ground", "range"),
				row("Walls", "Rise along the line from you, close " + seconds(34)
						+ " after the cast and hold anyone between them in", "time"),
				row("Damage", damage(55.0F)
						+ " to each enemy crushed", "damage"),
				row("Control", seconds(20)
						+ " root and silence on a crush", "control"),
				row("Counterplay", "Run forward or back out of the gap, never sideways; full cover blocks the "
						+ "crush", "warning"));
		register("water_release_colliding_wave",
				"A water vortex spirals up round you, turning projectiles and hits, then bursts into a curling "
						+ "wave that sweeps the field and floods it.",
				row("Acquisition", "Unlock for 3"
						+ " JP with Water Release after Water Dragon", "control"),
				row("Cost", requirementCost("water_release_colliding_wave"), "cost"),
				row("Cooldown", scalableCooldown("water_release_colliding_wave", 480), "time"),
				row("Vortex", seconds(16) + " planted; turns "
						+ "projectiles and cancels hits on you; no other jutsu", "control"),
				row("Wave", "220 degree arc toward the target "
						+ "(else your look) out to " + blocks(13.0), "range"),
				row("Damage", damage(40.0F)
						+ " to each enemy the front reaches, once per cast", "damage"),
				row("Control", "Thrown out along the wave, soaked "
						+ seconds(60) + " slow; the flood slows "
						+ "waders for " + seconds(140), "control"),
				row("Counterplay", "Get above the crest, behind the caster or behind full cover; stun or "
						+ "silence collapses the vortex", "warning"));
		// The Damage row states the total outright: 9 beams × 8 per beam = 72. Changing the beam
		// count in the Volley row or the per-beam damage means editing the 72 by hand.
		register("storm_laser_circus",
				"A halo of light gathers between your hands, then splits into curving lasers that fan out "
						+ "and home in on the target.",
				row("Acquisition", "Unlock for 3 JP with Storm Release "
						+ "after Water Dragon and Static Force", "control"),
				row("Cost", requirementCost("storm_laser_circus"), "cost"),
				row("Cooldown", scalableCooldown("storm_laser_circus", 320), "time"),
				row("Target", "Crosshair enemy, else the nearest visible enemy within "
						+ blocks(32.0) + "; a lost target is replaced like Sai's lions",
						"range"),
				row("Volley", "9 beams after a " + seconds(14) + " gather; "
						+ "they home on the target until they land", "range"),
				row("Damage", damage(8.0F) + " per beam / "
						+ damage(72.0F)
						+ " if all land", "damage"),
				row("Counterplay", "Each beam stops on the first block in its path: break line of sight",
						"warning"));
		register("storm_black_panther",
				"A panther of black lightning crouches at your side, then chases its target along the ground, "
						+ "striking every enemy it runs through.",
				row("Acquisition", "Unlock for 3 JP after Laser Circus",
						"control"),
				row("Cost", requirementCost("storm_black_panther"), "cost"),
				row("Cooldown", scalableCooldown("storm_black_panther", 400), "time"),
				row("Chase", "Crosshair enemy, else the nearest visible enemy within "
						+ blocks(32.0) + "; always faster than its target, bounds "
						+ "up to " + blocks(3.0) + " ledges and pounces on jumpers",
						"range"),
				row("Damage",
						damage(45.0F) + " to each enemy it runs through",
						"damage"),
				row("Paralysis", seconds(20)
						+ " root and silence on hit", "control"),
				row("Counterplay", "Walls taller than its bound and deep drops stop it; it gives out after "
						+ blocks(48.0), "warning"));
		register("magnet_iron_sand_gathering_assault",
				"Iron sand compressed into two spinning drill-spears; a target struck by both is crushed by "
						+ "the Giant Hammer.",
				row("Cost", amount(75.0) + " chakra", "cost"),
				row("Cooldown", scalableCooldown("magnet_iron_sand_gathering_assault", 760), "time"),
				row("Range", blocks(16.0), "range"),
				row("Launch", "Spears fire after " + seconds(8)
						+ " and " + seconds(18), "time"),
				row("Spear", damage(55.0F) + " in a "
						+ blocks(3.0) + " radius", "damage"),
				row("Giant Hammer", "Both spears on one target: "
						+ damage(65.0F) + " in a "
						+ blocks(3.5) + " radius", "damage"),
				row("Control", seconds(30)
						+ " root + silence; dual hit adds " + seconds(40) + " root",
						"control"));
		// "storm_release_laser_circus" and "storm_laser_circus" are separate keys with separate
		// entries. get() matches ids exactly.
		register("storm_release_laser_circus", "Storm laser barrage.", row("Cost", requirementCost("storm_release_laser_circus"), "cost"),
				row("Cooldown", scalableCooldown("storm_release_laser_circus", 60), "time"), row("Effect", "Guided lightning-water lasers", "control"),
				row("Special", "Advanced release jutsu", "control"));
		register("storm_release_black_hunting", "Dark storm strike.", row("Cost", requirementCost("storm_release_black_hunting"), "cost"),
				row("Cooldown", scalableCooldown("storm_release_black_hunting", 100), "time"), row("Damage", "Focused storm hit", "damage"),
				row("Special", "Advanced release jutsu", "control"));
		registerAdvancedRelease("clay_release_c1_birds", "Explosive clay birds.", "Effect", "Flying clay explosives");
		registerAdvancedRelease("clay_release_c1_spiders", "Explosive clay spiders.", "Effect", "Ground clay explosives");
		registerAdvancedRelease("clay_release_c2_dragon", "Heavy clay dragon.", "Damage", "Large explosive summon");
		register("crystal_release_shuriken_wild_dance", "Wide Crystal Release shard burst.", row("Cost", amount(30.0) + " chakra", "cost"),
				row("Cooldown", scalableCooldown("crystal_release_shuriken_wild_dance", 200), "time"), row("Range", blocks(27.0), "range"),
				row("Shards", "12 lanes", "damage"), row("Damage", damage(3.0F) + " per shard", "damage"),
				row("Control", "Light knockback on hit", "control"));
		register("crystal_release_crimson_fruit", "Crystal projectile that traps targets.", row("Cost", amount(10.0) + " chakra", "cost"),
				row("Cooldown", scalableCooldown("crystal_release_crimson_fruit", 150), "time"), row("Projectile", "Single crystal seed", "range"),
				row("Control", seconds(100) + " root/silence", "control"),
				row("Pulse", "2 follow-up control pulses", "control"), row("Damage", "None", "damage"));
		register("s_06_p_naruto_six_path_cycle", "Sequential Six Paths orb volley.",
				row("Cost", amount(250.0) + " chakra", "cost"),
				row("Cooldown", scalableCooldown("s_06_p_naruto_six_path_cycle", 200), "time"), row("Volley", "8 no-gravity orbs", "damage"),
				row("Damage", damage(10.0F) + " per follow-up orb", "damage"), row("Lifetime", seconds(200), "time"));
		register("s_06_p_obito_truth_seeking_blast", "Truth-Seeking orb impact burst.", row("Cost", amount(150.0) + " chakra", "cost"),
				row("Cooldown", scalableCooldown("s_06_p_obito_truth_seeking_blast", 150), "time"), row("Impact", blocks(6.0) + " radius", "range"),
				row("Damage", damage(32.0F) + " initial + pulses", "damage"), row("Pulses", "4 delayed pulses", "time"));
		// The percentage goes through trim() rather than damage(), and the row uses the "defense"
		// colour key, which only this entry uses.
		register("s_06_p_obito_truth_seeking_shield", "Short Truth-Seeking defensive guard.", row("Cost", amount(200.0) + " chakra", "cost"),
				row("Cooldown", scalableCooldown("s_06_p_obito_truth_seeking_shield", 150), "time"), row("Duration", seconds(40), "time"),
				row("Defense", trim(75.0) + "% damage reduction", "defense"),
				row("Tradeoff", "Heavy movement slow", "warning"));
		register("tsuchigumo_fury", "Toggle the persistent Fury formula on your own body.",
				row("Cost", "No chakra", "cost"), row("Cooldown", scalableCooldown("tsuchigumo_fury", 80), "time"),
				row("Target", "Self only", "control"),
				row("Purpose", "Required target seal for Creation of Heaven and Earth", "control"));
		// Unlike the other entries, this cooldown uses fixedCooldown(600) and not a scalable
		// helper, so its text has no id argument.
		register("tsuchigumo_creation_of_heaven_and_earth",
				"Charge a Fury seal, then cast again to release a cascading spherical detonation.",
				row("Cost", amount(200.0) + " chakra", "cost"),
				row("Cooldown", fixedCooldown(600)
						+ " begins on detonation", "time"),
				row("Wind-up", seconds(60), "time"),
				row("Charge Slow", trim(50.0) + "% for " + seconds(100),
						"control"),
				row("Manual", "Available at 20% charge", "control"),
				row("Automatic", "Detonates at 100% charge", "time"),
				row("Detonation Pin", seconds(60)
						+ "; blast begins as the pin ends", "control"),
				row("Blast Center", "Follows the sealed target until the blast, then freezes at its final "
						+ "position", "control"),
				row("Area", blocks(10.0) + "-"
						+ blocks(60.0) + " expanding radius",
						"range"),
				row("Damage", "Tier I-III: 25-125 / 32.5-162.5 / 40-200; no terrain damage", "damage"));
		registerAdvancedRelease("mud_release_bedrock_coffin", "Mud bind and crush.", "Control", "Traps target in earth");
		registerAdvancedRelease("mud_release_mudslide", "Forward mud wave.", "Control", "Pushes and disrupts enemies");
		registerAdvancedRelease("black_lightning_thunder_cloud_inner_wave", "Black lightning field.", "Area", "Dark electric storm zone");
		registerAdvancedRelease("black_lightning_lightning_bolt", "High-cost black lightning bolt.", "Damage", "Focused dark lightning strike");
	}

	/**
	 * Builds a fixed four-row entry: Cost, Cooldown, one effect row and Special, in that order.
	 * The requirement id is used both as the key and for the cost and cooldown lookups. The colour
	 * of the effect row comes from defaultRowColor(effectLabel), so choosing a label such as
	 * "Damage" or "Control" also chooses its colour.
	 */
	private static void registerAdvancedRelease(String requirementId, String summary, String effectLabel, String effectText) {
		register(requirementId, summary, row("Cost", requirementCost(requirementId), "cost"), row("Cooldown", requirementCooldown(requirementId), "time"),
				row(effectLabel, effectText, defaultRowColor(effectLabel)), row("Special", "Advanced release jutsu", "control"));
	}

	/**
	 * Returns the detail entry for an id, or null. Callers must handle null for both a null id and
	 * an id with no entry.
	 */
	public static AbilityDetail get(String requirementId) {
		// The null check returns before the map lookup, so a null id always yields null, whatever
		// the map holds.
		if (requirementId == null)
			return null;
		// Map.get returns null for an unregistered id, and it never throws for a missing key.
		return DETAILS.get(requirementId);
	}

}
