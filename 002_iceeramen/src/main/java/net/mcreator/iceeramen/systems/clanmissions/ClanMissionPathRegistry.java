/*
 * Builds the two fixed clan mission paths once at class load and serves lookups by path id or by
 * mission id. The static block registers the Sasuke and Itachi paths, whose constructors already
 * validate each mission, then derives a reverse index from every mission id to its path. A
 * duplicate path id, or a mission id shared across paths, throws and fails class initialization.
 * Both maps are wrapped unmodifiable, and a mission lookup goes through the path index and then
 * the path's own map.
 */
package net.mcreator.iceeramen.systems.clanmissions;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class ClanMissionPathRegistry {
	public static final int SNAPSHOT_VERSION = 4;
	public static final String SASUKE_PATH_ID = "iceeramen:sasuke_uchiha";
	public static final String ITACHI_PATH_ID = "iceeramen:itachi_uchiha";
	public static final String SASUKE_CHIDORI_TRAINING_ID = "iceeramen:sasuke_chidori_training";
	public static final String SASUKE_OROCHIMARU_INVITATION_ID = "iceeramen:sasuke_orochimaru_invitation";
	public static final String SASUKE_CHIDORI_CURRENT_MASTERY_ID = "iceeramen:sasuke_chidori_current_mastery";
	public static final String SASUKE_SEVERING_BONDS_ID = "iceeramen:sasuke_severing_bonds";
	public static final String SASUKE_SURPASSING_SERPENT_ID = "iceeramen:sasuke_surpassing_the_serpent";
	public static final String SASUKE_HUNT_FOR_ITACHI_ID = "iceeramen:sasuke_hunt_for_itachi";
	public static final String SASUKE_FATED_BROTHERS_ID = "iceeramen:sasuke_fated_brothers";
	public static final String ITACHI_SHACKLING_STAKES_ID = "iceeramen:itachi_shackling_stakes_mission";
	public static final String ITACHI_MANGEKYO_AWAKENING_ID = "iceeramen:itachi_mangekyo_awakening";
	public static final String ITACHI_NIGHT_OF_TRAGEDY_ID = "iceeramen:itachi_night_of_tragedy";

	private static final Map<String, ClanMissionPathDefinition> PATHS;
	private static final Map<String, ClanMissionPathDefinition> PATHS_BY_MISSION;

	static {
		// Insertion order here fixes the iteration order for all() and for building the reverse
		// index: Sasuke first, then Itachi.
		Map<String, ClanMissionPathDefinition> paths = new LinkedHashMap<>();
		register(paths, sasukePath());
		register(paths, itachiPath());
		PATHS = Collections.unmodifiableMap(paths);
		Map<String, ClanMissionPathDefinition> byMission = new LinkedHashMap<>();
		for (ClanMissionPathDefinition path : PATHS.values()) {
			for (ClanMissionPathDefinition.MissionDefinition mission : path.getMissions()) {
				// The path constructor already rejected duplicates within one path, so this only
				// catches an id reused by a second path.
				if (byMission.put(mission.getId(), path) != null)
					throw new IllegalStateException("Duplicate clan mission id across paths: " + mission.getId() + ".");
			}
		}
		PATHS_BY_MISSION = Collections.unmodifiableMap(byMission);
	}

	private ClanMissionPathRegistry() {
	}

	public static ClanMissionPathDefinition get(String pathId) {
		// Returns null for an unknown or null id; require is the throwing variant.
		return PATHS.get(pathId);
	}

	public static ClanMissionPathDefinition require(String pathId) {
		ClanMissionPathDefinition path = get(pathId);
		if (path == null)
			throw new IllegalArgumentException("Unknown clan mission path id: " + pathId + ".");
		return path;
	}

	public static ClanMissionPathDefinition pathForMission(String missionId) {
		return PATHS_BY_MISSION.get(missionId);
	}

	public static ClanMissionPathDefinition.MissionDefinition mission(String missionId) {
		// Two-step lookup that finds the owning path, then asks it for the mission. It returns
		// null whenever the id belongs to no path.
		ClanMissionPathDefinition path = pathForMission(missionId);
		return path == null ? null : path.getMission(missionId);
	}

	public static Collection<ClanMissionPathDefinition> all() {
		// Returns an unmodifiable view in registration order, so callers can iterate but not add
		// or remove paths.
		return PATHS.values();
	}

	private static void register(Map<String, ClanMissionPathDefinition> paths, ClanMissionPathDefinition path) {
		if (paths.put(path.getId(), path) != null)
			throw new IllegalStateException("Duplicate clan mission path id: " + path.getId() + ".");
	}

	/**
	 * Builds seven missions with orders 1 through 7 matching their list positions, as the path
	 * constructor demands. Each prerequisites text extends the shared base with the preceding
	 * step. The path's eligibility unlock id is the path id itself, which passes the
	 * namespaced-identifier check. Hunt for Itachi passes an empty reward, accepted because
	 * rewards may be empty, and every target is positive, from 1 up to 1000 for Chidori Current
	 * Mastery.
	 */
	private static ClanMissionPathDefinition sasukePath() {
		String prerequisites = "Sasuke Uchiha, Sharingan, and Sharingan Genjutsu";
		return new ClanMissionPathDefinition(SASUKE_PATH_ID, "Sasuke Uchiha", "SASUKE UCHIHA", SASUKE_PATH_ID, "Complete the Sasuke Uchiha path requirements to begin.", "The next chapter of the Sasuke Uchiha path is not yet available.", Arrays.asList(
				mission(SASUKE_CHIDORI_TRAINING_ID, "Kakashi's Chidori Training", "Defeat Kakashi and unlock Chidori.", prerequisites, "Chidori", 1, 1),
				mission(SASUKE_OROCHIMARU_INVITATION_ID, "Orochimaru's Invitation", "Wait for Orochimaru to contact you.", prerequisites + "; complete Kakashi's Chidori Training", "Access to Orochimaru's training", 2, 1),
				mission(SASUKE_CHIDORI_CURRENT_MASTERY_ID, "Chidori Current Mastery", "Defeat Orochimaru's prisoners to master Chidori Current.", prerequisites + "; accept Orochimaru's training at the Sound Base", "Chidori Current", 3, 1000),
				mission(SASUKE_SEVERING_BONDS_ID, "Severing Bonds", "Survive Team 7's assault and defeat Naruto, Sakura, and Sai.", prerequisites + "; complete Chidori Current Mastery", "Chidori Spear", 4, 3),
				mission(SASUKE_SURPASSING_SERPENT_ID, "Surpassing the Serpent", "Return to the deepest chamber of the Sound Base and surpass Orochimaru.", prerequisites + "; complete Severing Bonds and unlock Chidori Spear", "Kirin", 5, 2),
				mission(SASUKE_HUNT_FOR_ITACHI_ID, "Hunt for Itachi", "Follow the Akatsuki trail and confront Itachi.", prerequisites + "; surpass Orochimaru and unlock Kirin", "", 6, 1),
				mission(SASUKE_FATED_BROTHERS_ID, "Fated Brothers", "Face Itachi and bring the brothers' final battle to its end.", prerequisites + "; complete Hunt for Itachi and unlock Kirin", "Sasuke Mangekyo Sharingan and Inferno Sword Flame Control", 7, 1)));
	}

	/**
	 * Builds three missions ordered 1 to 3 with targets 3, 1 and 50. As with the Sasuke path, the
	 * unlock id equals the path id, and each prerequisites text appends the previous mission's
	 * title to the shared base.
	 */
	private static ClanMissionPathDefinition itachiPath() {
		String prerequisites = "Itachi Uchiha, Itachi Base Sharingan, and Crow Genjutsu";
		return new ClanMissionPathDefinition(ITACHI_PATH_ID, "Itachi Uchiha", "ITACHI UCHIHA", ITACHI_PATH_ID, "Complete the Itachi Uchiha path requirements to begin.", "The next chapter of the Itachi Uchiha path is not yet available.", Arrays.asList(
				mission(ITACHI_SHACKLING_STAKES_ID, "Shadows Within the ANBU", "Answer the Hokage's summons and uncover the force moving against the Uchiha.", prerequisites, "Shackling Stakes", 1, 3),
				mission(ITACHI_MANGEKYO_AWAKENING_ID, "Shisui's Last Will", "Meet Shisui after his investigation and witness his final choice.", prerequisites + "; complete Shadows Within the ANBU", "Itachi Mangekyo Sharingan", 2, 1),
				mission(ITACHI_NIGHT_OF_TRAGEDY_ID, "Night of Tragedy", "Receive Danzo's ultimatum and confront the crisis inside the Uchiha district.", prerequisites + "; complete Shisui's Last Will", "Amaterasu", 3, 50)));
	}

	/**
	 * Shorthand overload that only forwards to the MissionDefinition constructor, where validation
	 * happens. It differs from the public mission(String) lookup by argument count.
	 */
	private static ClanMissionPathDefinition.MissionDefinition mission(String id, String title, String description, String prerequisites, String reward, int order, int target) {
		return new ClanMissionPathDefinition.MissionDefinition(id, title, description, prerequisites, reward, order, target);
	}
}
