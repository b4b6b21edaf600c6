package net.mcreator.iceeramen.systems.progression;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import net.mcreator.iceeramen.systems.jutsu.TayuyaClanMath;

/**
 * Builds the ability detail rows shown for each jutsu. Numbers are formatted when the rows are
 * built, and every id-based lookup fails fast if the id is not registered.
 */
public final class JutsuAbilityDetailRegistry {

	public static final class DetailRow {

		private final String label;

		private final String value;

		private final String colorKey;

		/**
		 * Null label or value becomes "", and a null or empty color key becomes "neutral", so
		 * readers of a row never see null.
		 */
		private DetailRow(String label, String value, String colorKey) {
			this.label = label == null ? "" : label;
			this.value = value == null ? "" : value;
			this.colorKey = colorKey == null || colorKey.isEmpty() ? "neutral" : colorKey;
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

	private static DetailRow row(String label, String value, String colorKey) {
		return new DetailRow(label, value, colorKey);
	}

	private static String secondsRange(int minTicks, int maxTicks) {
		return seconds(minTicks) + " - " + seconds(maxTicks);
	}

	/**
	 * Ticks are converted at 20 per second, so 600 ticks is 30 sec and 5 ticks is a quarter
	 * second.
	 */
	private static String seconds(int ticks) {
		return secondsValue(ticks / 20.0D);
	}

	/**
	 * Prints a whole number when within 0.001 of one. For example, 100 ticks is 5.0 and shows "5
	 * sec", while 30 ticks is 1.5 and goes through trim.
	 */
	private static String secondsValue(double seconds) {
		if (Math.abs(seconds - Math.rint(seconds)) < 0.001D)
			return (int) Math.rint(seconds) + " sec";
		return trim(seconds) + " sec";
	}

	private static String requirementCost(String requirementId) {
		JutsuRequirement requirement = requireRequirement(requirementId, "jutsu ability cost row");
		return amount(requirement.getChakraCost()) + " chakra";
	}

	private static String activationCost(String requirementId) {
		return activationCost(requireRequirement(requirementId, "mode or dojutsu activation row"));
	}

	/**
	 * This overload can be reached without the id lookup, so it repeats the null check. A zero
	 * base cost short-circuits to "Free" before any scaling.
	 */
	private static String activationCost(JutsuRequirement requirement) {
		if (requirement == null)
			throw new IllegalArgumentException("Activation cost requires a registered requirement.");
		if (requirement.getChakraCost() == 0.0D)
			return "Free";
		// The literal stats 60 and -20 in this text must match the two stats used in
		// moveChakraCostRange, or the label will describe a different range from the one computed.
		return activationCostAmount(requirement.getId()) + " chakra across Chakra stat " + 60 + " -> " + -20;
	}

	private static String activationCostAmount(String requirementId) {
		JutsuRequirement requirement = requireRequirement(requirementId, "mode or dojutsu activation amount");
		return moveChakraCostRange(requirement.getChakraCost());
	}

	// Cost at Chakra stat 60 (low end) and -20 (high end)
	private static String moveChakraCostRange(double baseCost) {
		double low = JutsuCombatService.getScaledBaseMoveCost(baseCost) * ShinobiBuildSystem.getChakraCostMultiplierForStat(60.0D);
		double high = JutsuCombatService.getScaledBaseMoveCost(baseCost) * ShinobiBuildSystem.getChakraCostMultiplierForStat(-20.0D);
		return exactAmount(low) + " - " + exactAmount(high);
	}

	/**
	 * Behaves the same as scaledRequirementCooldown. Both use the registered cooldown ticks as the
	 * base.
	 */
	private static String requirementCooldown(String requirementId) {
		JutsuRequirement requirement = requireRequirement(requirementId, "jutsu ability cooldown row");
		return scalableCooldown(requirementId, requirement.getCooldownTicks());
	}

	private static String scaledRequirementCooldown(String requirementId) {
		JutsuRequirement requirement = requireRequirement(requirementId, "scaled jutsu ability cooldown row");
		return scalableCooldown(requirementId, requirement.getCooldownTicks());
	}

	private static String scaledCooldownForTicks(String requirementId, int baseTicks) {
		return scalableCooldown(requirementId, baseTicks);
	}

	/**
	 * Looks the requirement up again and passes the given base ticks to statZeroCooldownTicks. The
	 * base need not equal the registered cooldown; the Obito and Kakashi rows pass their own
	 * literals.
	 */
	private static String scalableCooldown(String requirementId, int liveBaseTicks) {
		JutsuRequirement requirement = requireRequirement(requirementId, "stat-zero jutsu cooldown");
		return seconds(statZeroCooldownTicks(requirement, liveBaseTicks));
	}

	private static String scalableCooldownRange(String requirementId, int minimumLiveBaseTicks, int maximumLiveBaseTicks) {
		JutsuRequirement requirement = requireRequirement(requirementId, "stat-zero jutsu cooldown range");
		return secondsRange(statZeroCooldownTicks(requirement, minimumLiveBaseTicks), statZeroCooldownTicks(requirement, maximumLiveBaseTicks));
	}

	/**
	 * Unscaled: the ticks are shown exactly as given, with no requirement lookup.
	 */
	private static String fixedCooldown(int ticks) {
		return seconds(ticks);
	}

	private static String fixedCooldownRange(int minimumTicks, int maximumTicks) {
		return secondsRange(minimumTicks, maximumTicks);
	}

	private static String medicalHealingRange(float baseAmount, float maximumAmount) {
		// The top of the range is the Medical stat-60 multiplier applied to the base amount, but
		// never more than maximumAmount. When the cap wins, both of the last two numbers in the
		// text match.
		float effectiveMaximum = (float) Math.min(maximumAmount, baseAmount * ShinobiBuildSystem.getMedicalHealingMultiplierForStat(60.0D));
		return damage(baseAmount) + " -> " + damage(effectiveMaximum) + " health from caster Medical 0 -> cap; " + damage(maximumAmount)
				+ " authored ceiling";
	}

	private static String registeredRequirements(String requirementId) {
		return registeredRequirements(requireRequirement(requirementId, "ability requirement row"));
	}

	/**
	 * The order is deduplicated unlock names first, then level, then stats in map iteration order.
	 * Only unlock names are deduplicated. Level 0 or below is left out. An empty list yields
	 * "None".
	 */
	private static String registeredRequirements(JutsuRequirement requirement) {
		if (requirement == null)
			throw new IllegalArgumentException("Ability requirement row requires a registered requirement.");
		List<String> parts = new ArrayList<>();
		for (JutsuRequirement.UnlockRequirement unlock : requirement.getUseUnlocks())
			if (!parts.contains(unlock.getDisplayName()))
				parts.add(unlock.getDisplayName());
		if (requirement.getRequiredLevel() > 0)
			parts.add("Level " + requirement.getRequiredLevel());
		for (Map.Entry<String, Integer> entry : requirement.getStatRequirements().entrySet())
			parts.add(displayStatName(entry.getKey()) + " " + entry.getValue());
		return parts.isEmpty() ? "None" : join(parts, ", ");
	}

	private static String displayStatName(String stat) {
		if (stat == null || stat.trim().isEmpty())
			return "Stat";
		// Locale.ROOT keeps the lowercasing independent of the server locale. For example, "
		// CHAKRA " becomes "Chakra". Blank or null input yields "Stat".
		String normalized = stat.trim().toLowerCase(Locale.ROOT);
		return Character.toUpperCase(normalized.charAt(0)) + normalized.substring(1);
	}

	/**
	 * Puts delimiters only between items, so an empty list gives "" and a single item gives that
	 * item unchanged.
	 */
	private static String join(List<String> values, String delimiter) {
		StringBuilder builder = new StringBuilder();
		for (int index = 0; index < values.size(); index++) {
			if (index > 0)
				builder.append(delimiter);
			builder.append(values.get(index));
		}
		return builder.toString();
	}

	private static String scaledCooldownRangeForTicks(String requirementId, int minimumBaseTicks, int maximumBaseTicks) {
		return scalableCooldownRange(requirementId, minimumBaseTicks, maximumBaseTicks);
	}

	/**
	 * Throws IllegalStateException naming the calling row. Because rows are built during
	 * registration, a bad id stops registration instead of showing an empty row.
	 */
	private static JutsuRequirement requireRequirement(String requirementId, String source) {
		JutsuRequirement requirement = JutsuRequirementRegistry.get(requirementId);
		if (requirement == null)
			throw new IllegalStateException(source + " references unregistered jutsu requirement id: " + requirementId);
		return requirement;
	}

	/**
	 * Labels match exactly and are case-sensitive. Unknown labels and null fall back to "neutral".
	 * This method never returns "defense"; rows with that color pass it explicitly.
	 */
	private static String defaultRowColor(String label) {
		if (label == null)
			return "neutral";
		if ("Weakness".equals(label) || "Risk".equals(label) || "Miss".equals(label))
			return "warning";
		if ("Defense".equals(label) || "Damage Resistance".equals(label) || "Health Regen".equals(label) || "Dodge Chance".equals(label) || "Control".equals(label) || "Target Lock".equals(label)
				|| "Requires".equals(label))
			return "control";
		if ("Damage".equals(label) || "Attack Damage".equals(label) || "Aura Damage".equals(label) || "Thorns Damage".equals(label) || "DoT".equals(label) || "Hit Damage".equals(label) || "Aura".equals(label)
				|| "Combo".equals(label) || "Shots".equals(label) || "Burn".equals(label) || "Pulses".equals(label) || "Pierce".equals(label) || "Detonation".equals(label))
			return "damage";
		if ("Cost".equals(label) || "Start Cost".equals(label) || "Activation".equals(label) || "Upkeep".equals(label) || "Drain".equals(label) || "Refund".equals(label))
			return "cost";
		if ("Range".equals(label) || "Area".equals(label) || "Launch Range".equals(label) || "Aura Range".equals(label) || "Hitbox".equals(label) || "Field".equals(label))
			return "range";
		if ("Cooldown".equals(label) || "End Cooldown".equals(label) || "Charge".equals(label) || "Travel".equals(label) || "Hold".equals(label) || "Channel".equals(label) || "Gather".equals(label)
				|| "Active".equals(label) || "Duration".equals(label) || "Arm Window".equals(label) || "Mastery".equals(label) || "Cloud".equals(label) || "Grow".equals(label))
			return "time";
		return "neutral";
	}

	/**
	 * Uses the singular only when within 0.001 of 1. For example, 1.0 gives "block" and 2.6 gives
	 * "blocks".
	 */
	private static String blocks(double value) {
		return trim(value) + (Math.abs(value - 1.0D) < 0.001D ? " block" : " blocks");
	}

	/**
	 * Shows the scaled base move cost, the same scaling moveChakraCostRange uses before the stat
	 * multiplier.
	 */
	private static String amount(double baseMoveCost) {
		return exactAmount(JutsuCombatService.getScaledBaseMoveCost(baseMoveCost));
	}

	/**
	 * No cost scaling, unlike amount.
	 */
	private static String rawAmount(double value) {
		return trim(value);
	}

	private static String exactAmount(double value) {
		return exactScalar(value);
	}

	/**
	 * Only these three id/label pairs return true. Every other id, including null, returns false.
	 */
	private static boolean isTierDynamicBaseRow(String requirementId, String rowLabel) {
		if ("fire_great_fireball".equals(requirementId))
			return "Area".equals(rowLabel);
		if ("wind_release_breakthrough".equals(requirementId))
			return "Range".equals(rowLabel);
		if ("water_release_water_dragon".equals(requirementId))
			return "Shots".equals(rowLabel) || "Area".equals(rowLabel);
		return false;
	}

	/**
	 * Rounds half-up to 6 decimals, strips trailing zeros and prints without exponent. For
	 * example, 12.5000004 gives "12.5" and 100.0 gives "100" rather than "1E+2". NaN or infinity
	 * makes BigDecimal.valueOf throw.
	 */
	private static String exactScalar(double value) {
		return BigDecimal.valueOf(value).setScale(6, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
	}

	/**
	 * The Cost rows resolve the requirement while registering, so these ids must already be in
	 * JutsuRequirementRegistry.
	 */
	private static void registerObitoDetails() {
		register("uchiha_obito_kamui_intangibility", "Phase through attacks and walls with Kamui while your Mangekyo Sharingan is active.",
				row("Acquisition", "4 JP after Obito Mangekyo Sharingan", "control"), row("Requires", "Active Obito Mangekyo Sharingan (or EMS on the Obito branch)", "control"), row("Cost", requirementCost("uchiha_obito_kamui_intangibility"), "cost"),
				row("Cooldown", scalableCooldown("uchiha_obito_kamui_intangibility", 600) + "; starts on cast", "time"),
				row("Duration", seconds(100) + "; " + seconds(UchihaKakashiObitoCombo.scale(100, 1.25)) + " if you own both Kakashi and Obito", "time"),
				row("Immune To", "All damage: every jutsu (direct and area, including Amaterasu and lava fields), explosions without knockback, melee, projectiles, fire, lava, falls, status damage and genjutsu; area jutsu cannot slow or debuff you", "defense"),
				row("Still Hits", "Only the void and /kill", "warning"),
				row("Through Blocks", "Walk through walls and terrain; hold crouch to sink, hold jump to rise. If you are inside blocks when it ends, you return to where you cast it", "control"),
				row("While Phased", "You can only move; attacks and jutsu are unavailable", "warning"));
		// Cooldown base is 2400 ticks (scaled), while the interrupted cooldown is a fixed 600
		// ticks (30 sec) and is not stat-scaled.
		register("uchiha_obito_kamui_teleportation",
				"Open a vortex at your eye and pull yourself into the shared Kamui space. Crouch during the wind-up to take nearby players with you.",
				row("Acquisition", "6 JP after Kamui Intangibility", "control"), row("Requires", "Active Obito Mangekyo Sharingan (or EMS on the Obito branch); Overworld only", "control"),
				row("Cost", requirementCost("uchiha_obito_kamui_teleportation"), "cost"),
				row("Cooldown", scalableCooldown("uchiha_obito_kamui_teleportation", 2400) + "; " + seconds(600) + " if interrupted", "time"),
				row("Wind-up", seconds(100) + "; hittable for the first " + seconds(40) + ", then phased like Kamui Intangibility; "
						+ seconds(75) + " if you own both Kakashi and Obito", "time"),
				row("Group Pull", "Crouch during the wind-up to take players within 15 blocks (allies and enemies; never NPCs)", "control"),
				row("Stay", seconds(400) + " (" + seconds(UchihaKakashiObitoCombo.scale(400, 1.25))
						+ " if you own both Kakashi and Obito), then everyone returns to the exact spot they left", "time"),
				row("Leave Early", "Inside Kamui, crouch and cast again: a 2s vortex pulls you back in (phased for the last 1s), then you return home; no chakra or cooldown; pulled players stay until the timer ends", "control"),
				row("Inside Kamui", "You: +20% M1, jutsu damage and speed. Allies: +5%. Enemies: -15%. Stacks with modes", "damage"),
				row("Absorbs Fields", "Wind up inside an enemy Ink Flush, Deep Forest Emergence, Demonic Ice Mirrors or Wood Locking Wall for 2 sec to swallow the whole field", "defense"),
				row("Interrupted By", "Silence, full stun, death, or losing your Mangekyo", "warning"));
	}

	/**
	 * The vortex damage tick is 5 ticks, a quarter second, and the warp threshold is 60 ticks, 3
	 * sec in total.
	 */
	private static void registerKakashiDetails() {
		register("uchiha_kakashi_copy", "Read the last jutsu the target in your crosshair used and cast it yourself.",
				row("Acquisition", "4 JP after Kakashi Sharingan", "control"), row("Requires", "Any active Sharingan or Mangekyo Sharingan", "control"),
				row("Cost", "None for Copy itself; the copied jutsu spends its own chakra", "cost"), row("Cooldown", scalableCooldown("uchiha_kakashi_copy", 600) + "; only after a successful copy", "time"),
				row("Range", blocks(24.0D) + " aimed", "range"), row("Memory", "The target's jutsu from the last " + seconds(1200), "time"),
				row("Held Jutsu", "Held for their full cast window automatically, then released", "control"),
				row("Cannot Copy", "Modes, dojutsu, summons (including the Outer Path summon of all six Paths of Pain), tailed beast techniques and Susanoo weapons", "warning"));
		register("uchiha_kakashi_kamui",
				"Open a Kamui vortex where you aim, up to 40 blocks away. It locks onto bodies near your crosshair and rides them; hold it on someone for 3 seconds to pull them into the Kamui space.",
				row("Acquisition", "8 JP after Kakashi Mangekyo Sharingan", "control"), row("Requires", "Active Kakashi Mangekyo Sharingan (or EMS on the Kakashi branch)", "control"),
				row("Cost", requirementCost("uchiha_kakashi_kamui"), "cost"),
				row("Cooldown", scalableCooldown("uchiha_kakashi_kamui", 1800) + "; starts on cast", "time"),
				row("Duration", seconds(100) + " (" + seconds(UchihaKakashiObitoCombo.scale(100, 1.25)) + " if you own both Kakashi and Obito); follows your aim; cast again to close it early", "time"),
				row("Range", "Up to " + blocks(40.0D) + "; " + blocks(2.6D) + " radius", "range"),
				row("Damage", damage(20.0F) + " every " + seconds(5) + " inside; " + damage(240.0F) + " by 3 sec (Rasenshuriken)", "damage"),
				row("Warp", "After " + seconds(60) + " inside in total: " + percentBonus(0.3F)
						+ " bonus damage, and players are pulled into the Kamui space", "control"),
				row("Jutsu", "Enemy jutsu entering the vortex, Tailed Beast Bombs included, are drawn into the Kamui space and fired out there (or swallowed when no one is inside)", "defense"),
				row("Absorbs Fields", "Hold the vortex on an enemy Ink Flush, Deep Forest Emergence, Demonic Ice Mirrors or Wood Locking Wall for 2 sec to swallow the whole field", "defense"),
				row("While Focusing", "Your other jutsu are unavailable", "warning"),
				row("Interrupted By", "Silence, death, or losing your Mangekyo", "warning"));
	}

	/**
	 * Clones last 120 ticks (6 sec) and the decoy effect lasts 80 ticks (4 sec), so the decoy ends
	 * before the clones do.
	 */
	private static void registerAcademyDetails() {
		register("academy_clone_technique", "Make three illusory copies of yourself that keep beside you, copy your moves and draw enemies away. They have no body: the first hit disperses one in smoke.",
				row("Acquisition", "1 JP in the Natures tree (Academy Arts); taught free in the Academy's Clone Test", "control"), row("Cost", requirementCost("academy_clone_technique"), "cost"),
				row("Cooldown", scalableCooldown("academy_clone_technique", 400), "time"), row("Clones", "3 illusions for " + seconds(120), "control"),
				row("Decoy", "Enemies within " + blocks(24.0D) + " go for a clone instead of you for " + seconds(80), "control"),
				row("Dispel", "Any hit disperses a clone; your own attacks pass through them", "defense"), row("Damage", "None: the clones are illusions", "warning"));
	}

	/**
	 * JP costs come from TayuyaClanProgression, so the acquisition text follows that table instead
	 * of a copied number.
	 */
	private static void registerTayuyaDetails() {
		final String chains = "tayuya_clan_phantom_sound_chains";
		register(chains, "Raise the Demonic Flute and play a short riff: the enemies nearest you hear it and are bound by the illusion, rooted and silenced in a barren field while the sound chains them.",
				row("Acquisition", TayuyaClanProgression.jpCost(chains) + " JP in the Tayuya clan tree", "control"), row("Cost", requirementCost(chains), "cost"),
				row("Cooldown", scalableCooldown(chains, 480), "time"),
				row("Range", blocks(12.0D) + " around you; up to " + 3 + " enemies, nearest first; walls block it", "range"),
				row("Riff", seconds(24)
						+ " before it takes hold; a hit on you, a stun or silence, or a wind jutsu cast at you stops it", "warning"),
				row("Illusion", seconds(50) + " root and silence, x0.6-1.4 by the Genjutsu contest; Release takes " + 2 + "-" + 4 + " presses", "control"));
		// In the Cost row, 3.0D is concatenated as a double and reads "3.0 chakra a second".
		final String summon = "tayuya_clan_summon_doki";
		register(summon, "Summon the three Doki, giant demons that fight on their own to your melody. Cast again to send them back.",
				row("Acquisition", TayuyaClanProgression.jpCost(summon) + " JP in the Tayuya clan tree, after Phantom Sound Chains", "control"),
				row("Cost", requirementCost(summon) + ", then " + 3.0D + " chakra a second", "cost"),
				row("Cooldown", scalableCooldown(summon, 200) + "; " + seconds(1200) + " if all three are beaten", "time"),
				row("Doki", "Three, 150 HP each (+20% / +30% in a full Cursed Seal Stage 1 / Stage 2 set); the lead hits about as hard as a legendary sword, the other two at half pace", "damage"));
		registerTayuyaMelody(TayuyaClanMath.DokiKind.CLUB, "Rampage: Club Doki takes the lead and brings its club down in a Club Slam.",
				"Club Slam: " + damage(50.0F) + ", then a " + seconds(20) + " stagger");
		registerTayuyaMelody(TayuyaClanMath.DokiKind.CLAW, "Hunt: Claw Doki takes the lead and lunges, raking twice.",
				"Claw Lunge: 2 x " + damage(19.0F));
		registerTayuyaMelody(TayuyaClanMath.DokiKind.NEEDLE, "Guard: Needle Doki takes the lead, grabs the enemy and holds them.",
				"Needle Grab: " + damage(20.0F) + ", then a " + seconds(30) + " hold");
		// The Bite row passes 6 to revoltMaxDamage, the upper end of the 3-6 worm count stated in
		// the Worms row. The two must change together.
		final String revolt = "tayuya_clan_revolt_of_the_demon_world";
		register(revolt, "Play the Ninth Movement through the Cursed Seal: the stitches on your Doki's mouths tear open and starving spirit worms pour out, weave to your target and bite away its chakra and strength.",
				row("Acquisition", TayuyaClanProgression.REVOLT_ACQUISITION_TEXT, "control"),
				row("Needs", "The full Cursed Seal Stage 2 set worn (hat, chest and pants) and your Doki summoned", "warning"), row("Cost", requirementCost(revolt), "cost"),
				row("Cooldown", scalableCooldown(revolt, 1800), "time"),
				row("Worms", "2 per free Doki (3-6) after a "
						+ seconds(30) + " tell; they can't be hit and last up to " + seconds(200), "control"),
				row("Bite", damage(7.0F) + " each, " + 4 + " bites per worm (up to " + damage(TayuyaClanMath.revoltMaxDamage(6))
						+ " on one target); players also lose 4% max chakra", "damage"),
				row("Slow", "Each bite slows the target for 1 sec", "control"));
	}

}
