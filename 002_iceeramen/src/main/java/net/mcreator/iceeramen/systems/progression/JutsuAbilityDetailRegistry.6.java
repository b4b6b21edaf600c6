package net.mcreator.iceeramen.systems.progression;

public final class JutsuAbilityDetailRegistry {

	/**
	 * One label/value row of an ability's detail text. Fields are never null, so readers need no
	 * null checks.
	 */
	public static final class DetailRow {
		private final String label;
		private final String value;
		private final String colorKey;

		/**
		 * Private, so rows are only built inside this registry.
		 */
		private DetailRow(String label, String value, String colorKey) {
			this.label = label == null ? "" : label;
			this.value = value == null ? "" : value;
			// A null or empty key falls back to "neutral" so every row still has a colour.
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
	 * The Acquisition rows describe a chain: Spiders, then Birds, then C2, C3, C4. Keep that text
	 * in order if a prerequisite changes.
	 */
	private static void registerExplosionReleaseDetails() {
		// Each id is repeated in its cost and cooldown calls, so change all three together. The
		// all-land total is a literal: 8 spiders × 21 = 168. Update it when either number changes.
		register("explosion_c1_spiders",
				"Eight clay spiders drop from your palm and scuttle along the ground toward nearby enemies, each popping on contact.",
				row("Acquisition", "Unlock for 3 JP with Explosion Release after Rock Armor and Static Force", "control"),
				row("Cost", requirementCost("explosion_c1_spiders"), "cost"),
				row("Cooldown", scalableCooldown("explosion_c1_spiders", 360), "time"),
				row("Swarm", "8 spiders fan out and crawl toward enemies within " + blocks(24.0)
						+ " for up to " + seconds(160), "range"),
				row("Damage", damage(21.0F) + " per spider in a " + blocks(2.5)
						+ " blast / " + damage(168.0F) + " if all land", "damage"),
				row("Counterplay", "They crawl on the ground and slowly: jump them, outrun them, or get above them",
						"warning"));

		// The all-land total is 6 birds × 24 = 144. It is not computed from the per-bird damage.
		register("explosion_c1_birds",
				"Six clay birds burst from your hands, fan out, then hunt down enemies and dive into them.",
				row("Acquisition", "Unlock for 3 JP after C1: Clay Spiders", "control"),
				row("Cost", requirementCost("explosion_c1_birds"), "cost"),
				row("Cooldown", scalableCooldown("explosion_c1_birds", 400), "time"),
				row("Flight", "6 birds; loose homing on enemies within " + blocks(32.0), "range"),
				row("Damage", damage(24.0F) + " per bird in a " + blocks(3.0)
						+ " blast / " + damage(144.0F) + " if all land", "damage"),
				row("Counterplay", "Birds turn slowly and commit to a straight dive in the last "
						+ blocks(2.5) + ": a late sidestep makes them miss", "warning"));

		// Math.round turns 600.0F into the int 600, so the health shows as "600" rather than
		// "600.0".
		register("explosion_c2_dragon",
				"Mould a great clay dragon with both palm mouths and ride it seated between its wings. It spits homing mini-dragons and drops clay mines; when you leave it or it is spent it flies at your crosshair and explodes.",
				row("Acquisition", "Unlock for 4 JP after C1: Clay Birds", "control"),
				row("Cost", requirementCost("explosion_c2_dragon"), "cost"),
				row("Cooldown", scalableCooldown("explosion_c2_dragon", 2400), "time"),
				row("Mount", "Rideable flying dragon for " + seconds(800) + "; "
						+ Math.round(600.0F) + " health", "time"),
				row("Missiles", "Left click: 6 homing mini-dragons, " + damage(52.0F)
						+ " in a " + blocks(4.5) + " blast", "damage"),
				row("Mines", "Right click: 4 clay mines, " + damage(34.0F)
						+ " in a " + blocks(3.5) + " blast", "damage"),
				row("Dive", "When you leave it or time runs out, it flies to where you aimed and blows: "
						+ damage(112.0F) + " in a " + blocks(7.0) + " blast", "damage"));

		register("explosion_c3",
				"Deidara's masterpiece: a clay statue swells to a giant and drops on the aimed ground. It flashes white, then levels everything around it.",
				row("Acquisition", "Unlock for 5 JP after C2: Clay Dragon", "control"),
				row("Cost", requirementCost("explosion_c3"), "cost"),
				row("Cooldown", scalableCooldown("explosion_c3", 4800), "time"),
				row("Aim", "Hold to aim, release to drop: a landing ring follows the crosshair ground within "
						+ blocks(40.0) + " (drops by itself after " + seconds(100) + ")", "control"),
				row("Drop", "Lands " + seconds(50) + " after release; nothing is spent on an aim with no ground",
						"range"),
				row("Damage", damage(360.0F) + " at the centre to " + damage(120.0F)
						+ " at the edge of a " + blocks(14.0) + " blast", "damage"),
				row("Counterplay", "Its shadow and a warning ring mark the landing for the whole fall: get out, or behind cover",
						"warning"));

		// Both 8s are the stack cap, and the full-stack total is 52 × 8 = 416. Keep the haze cap,
		// the Katsu per-stack damage and the total in step.
		register("explosion_c4_karura",
				"Spit out a giant clay clone of yourself. It walks at the enemy, swells and bursts into an invisible cloud of microscopic bombs. Anyone who breathes them in is destroyed from within on \"Katsu\".",
				row("Acquisition", "Unlock for 5 JP after C3", "control"),
				row("Cost", requirementCost("explosion_c4_karura"), "cost"),
				row("Cooldown", scalableCooldown("explosion_c4_karura", 6000), "time"),
				row("Clone", "Walks toward the crosshair enemy within " + blocks(32.0)
						+ ", then swells for " + seconds(84), "time"),
				row("Haze", blocks(10.0) + " micro-bomb cloud for " + seconds(120) + "; one stack every "
						+ seconds(15) + " inside, up to " + 8, "range"),
				row("Katsu", damage(52.0F) + " per stack / " + damage(416.0F)
						+ " at full stacks when the haze ends; press again to detonate early", "damage"),
				row("Counterplay", "Leave the haze: stacks only build while you breathe it", "warning"));
	}

}
