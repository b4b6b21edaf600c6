/*
 * Defines an immutable mission path: a validated header of identifiers and texts, an ordered list
 * of MissionDefinition entries, and an id index built from the same list. The constructor checks
 * every field, requires missions to arrive already in order 1, 2, 3 and so on, and rejects
 * duplicate mission ids, so getMissions order and getMission lookups agree. MissionDefinition
 * applies the same text and identifier rules to each step.
 */
package net.mcreator.iceeramen.systems.clanmissions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ClanMissionPathDefinition {
	private final String id;
	private final String title;
	private final String trackerTier;
	private final String eligibilityUnlockId;
	private final String lockedText;
	private final String completeText;
	private final List<MissionDefinition> missions;
	private final Map<String, MissionDefinition> missionsById;

	public ClanMissionPathDefinition(String id, String title, String trackerTier, String eligibilityUnlockId, String lockedText, String completeText, List<MissionDefinition> missions) {
		this.id = requireIdentifier("Clan mission path id", id);
		this.title = requireText("Clan mission path title", title);
		this.trackerTier = requireText("Clan mission tracker tier", trackerTier);
		this.eligibilityUnlockId = requireIdentifier("Clan mission eligibility unlock id", eligibilityUnlockId);
		this.lockedText = requireText("Clan mission locked text", lockedText);
		this.completeText = requireText("Clan mission complete text", completeText);
		if (missions == null || missions.isEmpty())
			throw new IllegalArgumentException("Clan mission path " + id + " requires at least one mission.");
		// Copies into fresh collections so later edits to the caller's list can't change this
		// path; both are wrapped unmodifiable below.
		List<MissionDefinition> ordered = new ArrayList<>(missions.size());
		Map<String, MissionDefinition> indexed = new LinkedHashMap<>();
		for (int index = 0; index < missions.size(); index++) {
			MissionDefinition mission = missions.get(index);
			if (mission == null)
				throw new IllegalArgumentException("Clan mission path " + id + " contains a null mission.");
			// A mission's declared order must equal its 1-based position, so the third element
			// must report order 3. Gaps, repeats and out-of-order lists all fail here.
			if (mission.getOrder() != index + 1)
				throw new IllegalArgumentException("Clan mission " + mission.getId() + " must use canonical order " + (index + 1) + ".");
			// This check runs after the order test, so a list with both faults reports the order
			// error first.
			if (indexed.put(mission.getId(), mission) != null)
				throw new IllegalArgumentException("Clan mission path " + id + " contains duplicate mission id " + mission.getId() + ".");
			ordered.add(mission);
		}
		this.missions = Collections.unmodifiableList(ordered);
		this.missionsById = Collections.unmodifiableMap(indexed);
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getTrackerTier() {
		return trackerTier;
	}

	public String getEligibilityUnlockId() {
		return eligibilityUnlockId;
	}

	public String getLockedText() {
		return lockedText;
	}

	public String getCompleteText() {
		return completeText;
	}

	public List<MissionDefinition> getMissions() {
		return missions;
	}

	public MissionDefinition getMission(String missionId) {
		// Returns null for an id not on this path. Ids are matched exactly, with no trimming or
		// case folding.
		return missionsById.get(missionId);
	}

	public boolean containsMission(String missionId) {
		return missionsById.containsKey(missionId);
	}

	/**
	 * Runs the text check first, so null or untrimmed input gets that message. It then requires
	 * namespace:path in lowercase letters, digits and the listed punctuation, at most 96
	 * characters. For example "iceeramen:sasuke_uchiha" passes, while "sasuke_uchiha" (no colon)
	 * or "Iceeramen:x" fails.
	 */
	private static String requireIdentifier(String label, String value) {
		String checked = requireText(label, value);
		if (checked.length() > 96 || !checked.matches("[a-z0-9_.-]+:[a-z0-9_./-]+"))
			throw new IllegalArgumentException(label + " must be a lowercase namespaced identifier no longer than 96 characters.");
		return checked;
	}

	private static String requireText(String label, String value) {
		// A whitespace-only value such as " " is not empty, but it fails the trim comparison, so
		// it is rejected too.
		if (value == null || value.isEmpty() || !value.equals(value.trim()))
			throw new IllegalArgumentException(label + " must be non-empty and trimmed.");
		return value;
	}

	public static final class MissionDefinition {
		private final String id;
		private final String title;
		private final String description;
		private final String prerequisites;
		private final String reward;
		private final int order;
		private final int target;

		public MissionDefinition(String id, String title, String description, String prerequisites, String reward, int order, int target) {
			this.id = requireIdentifier("Clan mission id", id);
			this.title = requireText("Clan mission title", title);
			this.description = requireText("Clan mission description", description);
			this.prerequisites = requireText("Clan mission prerequisites", prerequisites);
			// Reward is the only optional text: null becomes an empty string, and empty is
			// accepted as long as it has no surrounding whitespace.
			this.reward = reward == null ? "" : reward;
			if (!this.reward.equals(this.reward.trim()))
				throw new IllegalArgumentException("Clan mission reward must be trimmed.");
			// Both values must be at least 1. Once the mission is placed in a path, order must
			// also match its position.
			if (order <= 0 || target <= 0)
				throw new IllegalArgumentException("Clan mission order and target must be positive.");
			this.order = order;
			this.target = target;
		}

		public String getId() {
			return id;
		}

		public String getTitle() {
			return title;
		}

		public String getDescription() {
			return description;
		}

		public String getPrerequisites() {
			return prerequisites;
		}

		public String getReward() {
			return reward;
		}

		public int getOrder() {
			return order;
		}

		public int getTarget() {
			return target;
		}
	}
}
