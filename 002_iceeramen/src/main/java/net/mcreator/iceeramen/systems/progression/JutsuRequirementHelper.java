/*
 * Decides whether an entity meets a jutsu's requirements and builds the player-facing text that
 * lists what is missing or describes the costs. A use check goes through up to four gates: the
 * tailed-beast lore assignment, the chakra cost, then a copy grant that skips level, stats and
 * unlocks, and otherwise level, build stats and unlocks. The boolean path and the label-building
 * path work out the same facts separately, so a change to one gate must be made in both. All
 * members are static and the class keeps no state of its own.
 */
package net.mcreator.iceeramen.systems.progression;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.mcreator.iceeramen.systems.jutsu.SusanooWeaponRegistry;
import net.mcreator.iceeramen.systems.jutsu.TailedBeastModeSystem;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.text.StringTextComponent;

public final class JutsuRequirementHelper {
	private JutsuRequirementHelper() {
	}

	/** True when the entity may use the jutsu; optionally notifies the player of what is missing. */
	public static boolean canUse(Entity entity, String requirementId, boolean notify) {
		// An unknown id throws instead of returning false, so a caller with a bad id fails loudly
		// rather than being silently denied.
		JutsuRequirement requirement = JutsuRequirementRegistry.get(requirementId);
		if (requirement == null) {
			throw new IllegalArgumentException("Unknown jutsu requirement id: " + requirementId);
		}

		// The lore gate runs before anything else and receives the notify flag itself; when it
		// fails, canUse returns at once and sends no missing-requirement message of its own.
		if (!passesTailedBeastLoreAuthority(entity, requirement.getId(), notify)) {
			return false;
		}

		// The cheap boolean check runs first, so labels are only built when the check fails and
		// notify is set.
		if (canUseWithoutFormatting(entity, requirement)) {
			return true;
		}

		if (notify) {
			List<String> missing = getMissingRequirements(entity, requirement);
			sendMissingMessage(entity, requirement, missing);
		}

		return false;
	}

	/** Requirement check that does not build missing-requirement labels. */
	private static boolean canUseWithoutFormatting(Entity entity, JutsuRequirement requirement) {
		if (entity == null) {
			throw new IllegalArgumentException("Jutsu requirement check requires an entity.");
		}
		// Initialization must run before the level and chakra reads below.
		ProgressionSystem.ensureInitialized(entity);

		// Susanoo equipment requirements count as costing zero chakra, so the chakra gate is
		// skipped for them.
		double effectiveChakraCost = SusanooWeaponRegistry.isEquipmentRequirement(entity, requirement.getId())
				? 0.0D
				: JutsuCombatService.getEffectiveMoveChakraCost(entity, requirement.getChakraCost());
		if (effectiveChakraCost > 0.0D
				&& JutsuCombatService.getRawChakra(entity, "jutsu requirement boolean check") < effectiveChakraCost) {
			return false;
		}

		// The copy grant is checked after chakra: a copied jutsu still has to be affordable but
		// bypasses the level, stat and unlock gates.
		if (JutsuCopyAuthority.grants(entity, requirement.getId())) {
			return true;
		}

		// A required level of zero or below means no level gate.
		if (requirement.getRequiredLevel() > 0
				&& ProgressionSystem.getLevel(entity) < requirement.getRequiredLevel()) {
			return false;
		}

		// A stat key outside the six build stats throws from getRequirementStatValue, so a bad
		// definition makes the check fail with an exception rather than return false.
		for (Map.Entry<String, Integer> entry : requirement.getStatRequirements().entrySet()) {
			if (getRequirementStatValue(entity, entry.getKey()) < entry.getValue()) {
				return false;
			}
		}

		// A null unlock entry or an id rejected by validation throws here instead of counting as
		// unmet.
		for (JutsuRequirement.UnlockRequirement unlock : requirement.getUseUnlocks()) {
			if (!hasUnlock(entity, requireUnlockId(unlock))) {
				return false;
			}
		}

		return true;
	}

	/** Returns labels for every unmet use requirement. */
	public static List<String> getMissingRequirements(Entity entity, JutsuRequirement requirement) {
		if (entity == null) {
			throw new IllegalArgumentException("Jutsu requirement check requires an entity.");
		}
		if (requirement == null) {
			throw new IllegalArgumentException("Jutsu requirement check requires a requirement definition.");
		}

		List<String> missing = new ArrayList<>();
		ProgressionSystem.ensureInitialized(entity);

		// Labels are added in a fixed order (lore, chakra, level, stats, unlocks), and that order
		// is the order the player sees.
		addMissingTailedBeastLoreAuthority(entity, requirement, missing);
		addMissingChakraRequirement(entity, requirement, missing, "jutsu requirement use check");

		if (requirement.getRequiredLevel() > 0 && ProgressionSystem.getLevel(entity) < requirement.getRequiredLevel()) {
			// For a level 7 entity and a required level of 10, this adds "Level 7/10".
			missing.add("Level " + currentAndRequired(ProgressionSystem.getLevel(entity), requirement.getRequiredLevel()));
		}

		addMissingStatRequirements(entity, requirement, missing);

		addMissingUnlockRequirements(entity, requirement.getUseUnlocks(), missing);

		return missing;
	}

	/**
	 * Returns missing learning requirements.
	 * Chakra, stat and level requirements are not checked here.
	 */
	public static List<String> getMissingLearnRequirements(Entity entity, JutsuRequirement requirement) {
		if (entity == null) {
			throw new IllegalArgumentException("Jutsu learn requirement check requires an entity.");
		}
		if (requirement == null) {
			throw new IllegalArgumentException("Jutsu learn requirement check requires a requirement definition.");
		}

		List<String> missing = new ArrayList<>();
		// Unlike the use checks, this path does not call ProgressionSystem.ensureInitialized, and
		// it reads the learn unlocks rather than the use unlocks.
		addMissingTailedBeastLoreAuthority(entity, requirement, missing);
		addMissingUnlockRequirements(entity, requirement.getLearnUnlocks(), missing);
		return missing;
	}

	/** True if the player already has the configured unlock. */
	public static boolean hasUnlock(Entity entity, String unlockId) {
		return ShinobiUnlockService.hasUnlock(entity, unlockId);
	}

	/** Returns "Usable", or "Locked: " followed by the missing requirements. */
	public static String getUsabilityLabel(Entity entity, String requirementId) {
		JutsuRequirement requirement = JutsuRequirementRegistry.get(requirementId);
		if (requirement == null) {
			throw new IllegalArgumentException("Unknown jutsu requirement id: " + requirementId);
		}

		// The lore gate is still consulted here, with notify false.
		if (canUse(entity, requirementId, false)) {
			return "Usable";
		}

		List<String> missing = getMissingRequirements(entity, requirement);
		// Missing labels include lore authority; a copied jutsu that passes canUse is reported as usable above.
		return missing.isEmpty() ? "Usable" : "Locked: " + join(missing, ", ");
	}

	/** Stat requirement and chakra cost labels. */
	public static List<String> getUseRequirementLabels(JutsuRequirement requirement) {
		if (requirement == null) {
			throw new IllegalArgumentException("Use requirement labels require a requirement definition.");
		}

		List<String> parts = new ArrayList<>();
		// For a level 10 requirement with one stat at 5 and a chakra cost, the parts are "Stat
		// Req: Level 10, <stat name> stat 5" followed by "Chakra Cost: <amount> current chakra".
		parts.add("Stat Req: " + describeStatRequirements(requirement));
		String cost = describeChakraCostSentence(requirement);
		if (!cost.isEmpty()) {
			parts.add(stripTrailingPeriod(cost));
		}
		return parts;
	}

	/** One-line summary of stat requirements and chakra cost. */
	public static String describeUseRequirements(JutsuRequirement requirement) {
		if (requirement == null) {
			return "Stat Req: None";
		}

		List<String> parts = new ArrayList<>();
		parts.add("Stat Req: " + describeStatRequirements(requirement));
		String cost = describeChakraCostSentence(requirement);
		if (!cost.isEmpty()) {
			parts.add(stripTrailingPeriod(cost));
		}
		return join(parts, ", ");
	}

	/** Level and stat requirements as a comma-separated list. */
	public static String describeStatRequirements(JutsuRequirement requirement) {
		if (requirement == null) {
			return "None";
		}

		List<String> parts = new ArrayList<>();
		if (requirement.getRequiredLevel() > 0) {
			parts.add("Level " + requirement.getRequiredLevel());
		}
		for (Map.Entry<String, Integer> entry : requirement.getStatRequirements().entrySet()) {
			parts.add(formatStatRequirement(entry.getKey(), entry.getValue()));
		}
		return parts.isEmpty() ? "None" : join(parts, ", ");
	}

	/** Scaled base chakra cost, or empty when the jutsu costs no chakra. */
	public static String describeChakraCostValue(JutsuRequirement requirement) {
		if (requirement == null || requirement.getChakraCost() <= 0.0D) {
			return "";
		}
		// This uses the scaled base cost, not the per-entity effective cost, so the text does not
		// depend on who reads it.
		return formatChakraAmount(JutsuCombatService.getScaledBaseMoveCost(requirement.getChakraCost())) + " current chakra";
	}

	/** Chakra cost as a sentence, with an extra description for Rock Armor. */
	public static String describeChakraCostSentence(JutsuRequirement requirement) {
		String value = describeChakraCostValue(requirement);
		if (value.isEmpty()) {
			return "";
		}
		String sentence = "Chakra Cost: " + value + ".";
		// Rock Armor is matched by display name, not by id, so renaming the jutsu drops the extra
		// description.
		if ("Rock Armor".equals(requirement.getDisplayName())) {
			return "Forms a stone shell that absorbs damage, cannot be refreshed while active, and enters a 50-second cooldown when it ends. " + sentence;
		}
		return sentence;
	}

	/** Use unlock labels; currently always empty. */
	public static List<String> getUseUnlockLabels(JutsuRequirement requirement) {
		if (requirement == null) {
			throw new IllegalArgumentException("Use unlock labels require a requirement definition.");
		}

		return new ArrayList<>();
	}

	/** Learn requirement labels; currently always empty. */
	public static List<String> getLearnRequirementLabels(JutsuRequirement requirement) {
		if (requirement == null) {
			throw new IllegalArgumentException("Learn requirement labels require a requirement definition.");
		}

		return new ArrayList<>();
	}

	/** Learn source, falling back to the unlock source and then the display name. */
	public static String getLearnSourceLabel(JutsuRequirement requirement) {
		if (requirement == null) {
			throw new IllegalArgumentException("Learn source label requires a requirement definition.");
		}
		// Priority is learn source, then unlock source, then display name; a null display name
		// ends up as "".
		if (requirement.getLearnSource() != null && !requirement.getLearnSource().isEmpty()) {
			return cleanRequirementLabel(requirement.getLearnSource());
		}
		if (requirement.getUnlockSource() != null && !requirement.getUnlockSource().isEmpty()) {
			return cleanRequirementLabel(requirement.getUnlockSource());
		}
		return cleanRequirementLabel(requirement.getDisplayName());
	}

	/** DNA label for the unlock, or its cleaned display name. */
	public static String getCleanUnlockLabel(JutsuRequirement.UnlockRequirement unlock) {
		if (unlock == null) {
			return "";
		}

		// A known DNA id takes precedence over the unlock's own display name.
		String dnaLabel = getDnaUnlockLabel(unlock.getId());
		if (!dnaLabel.isEmpty()) {
			return dnaLabel;
		}

		return cleanRequirementLabel(unlock.getDisplayName());
	}

	/** Returns a clean DNA label for known DNA unlock ids, or empty otherwise. */
	public static String getDnaUnlockLabel(String unlockId) {
		if ("iceeramen:fire_release".equals(unlockId)) {
			return "Fire DNA";
		}
		if ("iceeramen:water_release".equals(unlockId)) {
			return "Water DNA";
		}
		if ("iceeramen:earth_release".equals(unlockId)) {
			return "Earth DNA";
		}
		if ("iceeramen:lightning_release".equals(unlockId)) {
			return "Lightning DNA";
		}
		if ("iceeramen:wind_release".equals(unlockId)) {
			return "Wind DNA";
		}
		if ("iceeramen:lava_release".equals(unlockId)) {
			return "Lava DNA";
		}
		if ("iceeramen:boil_release".equals(unlockId)) {
			return "Boil DNA";
		}
		if ("iceeramen:ice_release".equals(unlockId)) {
			return "Ice DNA";
		}
		if ("iceeramen:scorch".equals(unlockId)) {
			return "Scorch DNA";
		}
		if ("iceeramen:dust_release".equals(unlockId)) {
			return "Dust DNA";
		}
		// Two different ids both map to the Storm label.
		if ("iceeramen:storm_release".equals(unlockId) || "iceeramen:storm".equals(unlockId)) {
			return "Storm DNA";
		}
		if ("iceeramen:explosion_release".equals(unlockId)) {
			return "Explosion DNA";
		}
		if ("iceeramen:black_lightning".equals(unlockId)) {
			return "Black Lightning DNA";
		}
		if ("iceeramen:clay_release".equals(unlockId)) {
			return "Clay DNA";
		}
		if ("iceeramen:crystal_release".equals(unlockId)) {
			return "Crystal DNA";
		}
		if ("iceeramen:mud_release".equals(unlockId)) {
			return "Mud DNA";
		}

		return "";
	}

	/** Trims the label and strips trailing unlock suffixes. */
	public static String cleanRequirementLabel(String label) {
		if (label == null) {
			return "";
		}

		String cleaned = label.trim();
		// The suffixes are stripped in sequence, and each one is stripped at most once: "Sharingan
		// Unlock Title" passes the first two unchanged and becomes "Sharingan" on the third, while
		// "Wood Unlocked" is cut by the second.
		cleaned = stripSuffixIgnoreCase(cleaned, " unlock");
		cleaned = stripSuffixIgnoreCase(cleaned, " unlocked");
		cleaned = stripSuffixIgnoreCase(cleaned, " unlock title");
		return cleaned;
	}

	private static void sendMissingMessage(Entity entity, JutsuRequirement requirement, List<String> missing) {
		send(entity, "Cannot use " + safeRequirementName(requirement) + ": requires " + join(missing, ", ") + ".");
	}

	private static void addMissingUnlockRequirements(Entity entity, List<JutsuRequirement.UnlockRequirement> unlocks, List<String> missing) {
		// A null list throws, while an empty list adds nothing.
		if (unlocks == null) {
			throw new IllegalArgumentException("Jutsu unlock requirement check requires an unlock list.");
		}
		if (unlocks.isEmpty()) {
			return;
		}
		for (JutsuRequirement.UnlockRequirement unlock : unlocks) {
			String unlockId = requireUnlockId(unlock);
			if (!hasUnlock(entity, unlockId)) {
				// The label comes from getCleanUnlockLabel, so DNA unlocks show as "<element>
				// DNA".
				missing.add(getCleanUnlockLabel(unlock));
			}
		}
	}

	private static boolean passesTailedBeastLoreAuthority(Entity entity, String requirementId, boolean notify) {
		// && binds tighter than ||: a requirement that is not a tailed-beast one passes outright;
		// otherwise only a LivingEntity that the lore system accepts passes.
		return !TailedBeastModeSystem.isTailedBeastRequirement(requirementId)
				|| entity instanceof LivingEntity
				&& TailedBeastModeSystem.canUseLoreAssignedRequirement((LivingEntity) entity, requirementId, notify);
	}

	private static void addMissingTailedBeastLoreAuthority(Entity entity, JutsuRequirement requirement, List<String> missing) {
		if (TailedBeastModeSystem.isTailedBeastRequirement(requirement.getId())
				&& !passesTailedBeastLoreAuthority(entity, requirement.getId(), false)) {
			missing.add("Server lore assignment");
		}
	}

	private static String requireUnlockId(JutsuRequirement.UnlockRequirement unlock) {
		if (unlock == null) {
			throw new IllegalStateException("Jutsu requirement contains a null unlock entry.");
		}

		String unlockId = unlock.getId();
		// The id goes through ShinobiProfile.validateId before it is used for any lookup.
		ShinobiProfile.validateId(unlockId, "jutsu unlock requirement");
		return unlockId;
	}

	/** Checks chakra, level and stat requirements but ignores unlock requirements. */
	public static List<String> getMissingNonUnlockRequirements(Entity entity, JutsuRequirement requirement) {
		if (entity == null) {
			throw new IllegalArgumentException("Non-unlock requirement check requires an entity.");
		}
		if (requirement == null) {
			throw new IllegalArgumentException("Non-unlock requirement check requires a requirement definition.");
		}

		List<String> missing = new ArrayList<>();
		ProgressionSystem.ensureInitialized(entity);

		// The lore gate is not included here, unlike getMissingRequirements.
		addMissingChakraRequirement(entity, requirement, missing, "jutsu requirement non-unlock check");

		if (requirement.getRequiredLevel() > 0 && ProgressionSystem.getLevel(entity) < requirement.getRequiredLevel()) {
			missing.add("Level " + currentAndRequired(ProgressionSystem.getLevel(entity), requirement.getRequiredLevel()));
		}

		addMissingStatRequirements(entity, requirement, missing);

		return missing;
	}

	/** True when this player meets all stat requirements for the jutsu. */
	public static boolean meetsStatRequirements(Entity entity, JutsuRequirement requirement) {
		if (entity == null || requirement == null) {
			// A null requirement counts as met (true). A null entity with a real requirement
			// counts as not met (false).
			return requirement == null;
		}
		for (Map.Entry<String, Integer> entry : requirement.getStatRequirements().entrySet()) {
			if (getRequirementStatValue(entity, entry.getKey()) < entry.getValue()) {
				return false;
			}
		}
		return true;
	}

	/** Comma-separated unmet stat labels, or empty when all stat requirements are met. */
	public static String describeUnmetStatRequirements(Entity entity, JutsuRequirement requirement) {
		List<String> missing = new ArrayList<>();
		// Either argument being null gives an empty string.
		if (entity != null && requirement != null) {
			addMissingStatRequirements(entity, requirement, missing);
		}
		return join(missing, ", ");
	}

	private static void addMissingStatRequirements(Entity entity, JutsuRequirement requirement, List<String> missing) {
		for (Map.Entry<String, Integer> entry : requirement.getStatRequirements().entrySet()) {
			// The current value is a double and the required value an int; the label floors the
			// current value, so 4.6 against 5 shows as "4/5".
			double current = getRequirementStatValue(entity, entry.getKey());
			int required = entry.getValue();
			if (current < required) {
				missing.add(getRequirementStatDisplayName(entry.getKey()) + " " + currentAndRequired(current, required));
			}
		}
	}

	private static double getRequirementStatValue(Entity entity, String statKey) {
		// Keys are normalized through ShinobiBuildSystem first, so differently written forms of
		// the same stat are accepted.
		if (isBuildStatKey(statKey)) {
			return ShinobiBuildSystem.getEffectiveStat(entity, statKey);
		}
		throw new IllegalStateException("Unsupported non-build stat requirement: " + statKey);
	}

	private static String getRequirementStatDisplayName(String statKey) {
		if (isBuildStatKey(statKey)) {
			return ShinobiBuildSystem.getStatDisplayName(statKey);
		}
		throw new IllegalStateException("Unsupported non-build stat requirement: " + statKey);
	}

	private static String formatStatRequirement(String statKey, int required) {
		return getRequirementStatDisplayName(statKey) + " stat " + required;
	}

	private static boolean isBuildStatKey(String statKey) {
		// Only these six normalized keys are supported; every other key makes the lookup and
		// display-name helpers throw.
		String key = ShinobiBuildSystem.normalizeStat(statKey);
		return "strength".equals(key)
				|| "agility".equals(key)
				|| "fortitude".equals(key)
				|| "chakra".equals(key)
				|| "genjutsu".equals(key)
				|| "medical".equals(key);
	}

	private static void addMissingChakraRequirement(Entity entity, JutsuRequirement requirement, List<String> missing, String sourceId) {
		// This mirrors the zero-cost rule of the boolean path. sourceId is passed to getRawChakra
		// to tell the calling checks apart.
		double cost = SusanooWeaponRegistry.isEquipmentRequirement(entity, requirement.getId())
				? 0.0D
				: JutsuCombatService.getEffectiveMoveChakraCost(entity, requirement.getChakraCost());
		if (cost > 0.0D) {
			double currentChakra = JutsuCombatService.getRawChakra(entity, sourceId);
			if (currentChakra < cost) {
				missing.add("Chakra " + currentAndRequired(currentChakra, cost));
			}
		}
	}

	private static String currentAndRequired(double current, double required) {
		// The current value is floored and the required value keeps its decimals: 37.8 against
		// 40.5 gives "37/40.5".
		return (int) Math.floor(current) + "/" + formatChakraAmount(required);
	}

	private static String formatChakraAmount(double value) {
		// Rounds to six decimals, half up, then drops trailing zeros. 12.3456789 becomes
		// "12.345679", and toPlainString keeps 100.0 as "100" rather than "1E+2".
		return BigDecimal.valueOf(value).setScale(6, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
	}

	private static String currentAndRequired(double current, int required) {
		return (int) Math.floor(current) + "/" + required;
	}

	private static String stripTrailingPeriod(String value) {
		if (value == null) {
			return "";
		}
		// Only one final period is removed, so the periods inside the Rock Armor sentence survive.
		return value.endsWith(".") ? value.substring(0, value.length() - 1) : value;
	}

	private static String stripSuffixIgnoreCase(String value, String suffix) {
		if (value == null || suffix == null) {
			return value;
		}

		// Matching ignores case, but the cut is taken from the original string and trimmed, so the
		// label keeps its own casing.
		String lowerValue = value.toLowerCase();
		String lowerSuffix = suffix.toLowerCase();
		if (lowerValue.endsWith(lowerSuffix)) {
			return value.substring(0, value.length() - suffix.length()).trim();
		}
		return value;
	}

	private static String safeRequirementName(JutsuRequirement requirement) {
		// Falls back to "this jutsu" when there is no usable display name.
		if (requirement == null || requirement.getDisplayName() == null || requirement.getDisplayName().isEmpty()) {
			return "this jutsu";
		}
		return requirement.getDisplayName();
	}

	private static void send(Entity entity, String message) {
		// Only server-side players receive messages; other entities and empty messages are
		// silently skipped.
		if (entity instanceof ServerPlayerEntity && message != null && !message.isEmpty()) {
			((ServerPlayerEntity) entity).func_146105_b(new StringTextComponent(message), true);
		}
	}

	private static String join(List<String> parts, String delimiter) {
		StringBuilder builder = new StringBuilder();
		// The delimiter goes only between items, and an empty list yields "".
		for (int index = 0; index < parts.size(); index++) {
			if (index > 0) {
				builder.append(delimiter);
			}
			builder.append(parts.get(index));
		}
		return builder.toString();
	}
}
