/*
 * Immutable record of the jutsu requirement credited with a kill, used to test mission objectives.
 * fromDamageSource resolves the requirement id through ShinobiFinalBlowJutsuRegistry and fills the
 * fields from JutsuRequirementRegistry. It returns the empty instance whenever a step yields
 * nothing. Each matches method compares trimmed lower-case keys and, except matchesMove, first
 * requires a specific category string.
 */
package net.mcreator.iceeramen.systems.missions;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;

import net.mcreator.iceeramen.systems.progression.JutsuRequirement;
import net.mcreator.iceeramen.systems.progression.JutsuRequirementRegistry;
import net.minecraft.util.DamageSource;

public final class ShinobiMissionAttribution {

	private final String requirementId;
	private final String displayName;
	private final String category;
	private final String releaseKey;

	private ShinobiMissionAttribution(String requirementId, String displayName, String category, String releaseKey) {
		// Nulls are turned into "" so that getters never return null and the comparisons below
		// cannot throw.
		this.requirementId = requirementId == null ? "" : requirementId;
		this.displayName = displayName == null ? "" : displayName;
		this.category = category == null ? "" : category;
		this.releaseKey = releaseKey == null ? "" : releaseKey;
	}

	public String getRequirementId() {
		return requirementId;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getCategory() {
		return category;
	}

	public String getReleaseKey() {
		return releaseKey;
	}

	public boolean isEmpty() {
		return requirementId.isEmpty();
	}

	public boolean matchesMove(String requiredRequirementId) {
		// The emptiness check matters because equalsKey treats null and "" as equal. Without it,
		// an empty attribution would match a blank required id.
		return !requirementId.isEmpty() && equalsKey(requirementId, requiredRequirementId);
	}

	public boolean matchesNature(String natureKey) {
		// The category is compared exactly and case-sensitively; only the key side goes through
		// normalize.
		return "basic_nature".equals(category) && equalsKey(releaseKey, natureKey);
	}

	public boolean matchesKg(String kgKey) {
		return "advanced_release".equals(category) && equalsKey(releaseKey, kgKey);
	}

	public boolean matchesClan(String clanKey) {
		return "clan".equals(category) && sameClan(releaseKey, clanKey);
	}

	public static ShinobiMissionAttribution fromDamageSource(DamageSource source) {
		if (source == null)
			return empty();

		String requirementId = ShinobiFinalBlowJutsuRegistry.requirementForDamageSource(source);
		if (requirementId == null || requirementId.isEmpty())
			return empty();

		JutsuRequirement requirement = JutsuRequirementRegistry.get(requirementId);
		if (requirement == null)
			return empty();

		// The fields come from the registry record, so its id and display name are what get
		// stored.
		return new ShinobiMissionAttribution(
				requirement.getId(),
				requirement.getDisplayName(),
				requirement.getCategory(),
				requirement.getReleaseKey());
	}

	public static boolean hasReliableAttribution(String requirementId) {
		return ShinobiFinalBlowJutsuRegistry.isFinalBlowEligible(requirementId);
	}

	public static Map<String, String> damageToRequirement() {
		// The registry already builds a fresh unmodifiable copy each call; this wraps it once
		// more.
		return Collections.unmodifiableMap(ShinobiFinalBlowJutsuRegistry.damageToRequirementView());
	}

	public static ShinobiMissionAttribution empty() {
		return new ShinobiMissionAttribution("", "", "", "");
	}

	/**
	 * An exact match wins first; beyond that, only three clans accept prefixes. For example, clan
	 * "Uchiha" with release "uchiha_sasuke" matches by prefix, and clan "aburame" also accepts
	 * release "shino". Any other clan needs exact equality.
	 */
	private static boolean sameClan(String releaseKey, String clanKey) {
		String release = normalize(releaseKey);
		String clan = normalize(clanKey);
		if (release.equals(clan))
			return true;

		if ("uzumaki".equals(clan))
			return release.startsWith("uzumaki");
		if ("uchiha".equals(clan))
			return release.startsWith("uchiha");
		if ("aburame".equals(clan))
			return "shino".equals(release) || release.startsWith("aburame");
		return false;
	}

	private static boolean equalsKey(String left, String right) {
		return normalize(left).equals(normalize(right));
	}

	private static String normalize(String value) {
		return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
	}
}
