/*
 * Holds a fixed catalogue of seven Rinnegan paths, each with its abilities, and derives their IDs,
 * unlock keys, tree node IDs and icon paths from short keys. Lookup helpers search this catalogue,
 * and ownership checks ask ShinobiUnlockService about an entity's unlocks. reconcile joins these
 * together: it grants the Outer Path unlock to a server player who holds the base Rinnegan and all
 * six rollable path unlocks, unless PowerChainGate blocks it. The only shared state is the two
 * unmodifiable static lists.
 */
package net.mcreator.iceeramen.systems.progression;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.minecraft.entity.Entity;
import net.minecraft.entity.player.ServerPlayerEntity;

public final class RinneganPathProgression {
	public static final String RINNEGAN_UNLOCK_ID = "iceeramen:rinnegan_unlock";
	public static final String TENGAI_SHINSEI_ID = "rinnegan_tengai_shinsei";
	public static final String ICON_DIRECTORY = "textures/gui/rinnegan/";
	public static final String OUTER_PATH_ID = "rinnegan_outer_path";
	public static final String OUTER_UNLOCK_ID = "iceeramen:rinnegan_outer_path";
	public static final String ACQUISITION_PATH_ROLL = "rinnegan_path_roll";
	public static final String ACQUISITION_ALL_PATHS = "rinnegan_all_paths";

	/**
	 * Order matters because ROLLABLE_PATHS takes the first six entries by index, so Outer must
	 * stay last. For example, path("outer", ...) gets the ID "rinnegan_outer_path" and the unlock
	 * "iceeramen:rinnegan_outer_path", which match OUTER_PATH_ID and OUTER_UNLOCK_ID.
	 */
	private static final List<PathDefinition> PATHS = Collections.unmodifiableList(Arrays.asList(
			path("deva", "Deva Path", "deva_path_rinnegan.png",
					ability("almighty_push", "Almighty Push", "rinnegan_almighty_push.png"),
					ability("universal_pull", "Universal Pull", "rinnegan_almighty_pull.png"),
					ability("chibaku_tensei", "Chibaku Tensei", "rinnegan_chibaku_tensei.png")),
			path("asura", "Asura Path", "asura_path_rinnegan.png",
					ability("asura_mode", "Asura Mode", "asura_mode_rinnegan.png"),
					ability("flaming_arrow_warhead", "Flaming Arrow Warhead", "flaming_arrow_warhead_rinnegan.png"),
					ability("bazooka_arm", "Bazooka Arm", "bazooka_arm_rinnegan.png")),
			path("human", "Human Path", "human_path_rinnegan.png",
					ability("soul_removal", "Soul Removal", "soul_removal_rinnegan.png")),
			path("preta", "Preta Path", "preta_path_rinnegan.png",
					ability("chakra_absorption", "Chakra Absorption", "chakra_absorbtion_rinnegan.png")),
			path("naraka", "Naraka Path", "naraka_path_rinnegan.png",
					ability("king_of_hell_repair", "King of Hell: Repair", "king_hell_repair_rinnegan.png"),
					ability("king_of_hell_interrogate", "King of Hell: Interrogate", "king_hell_interrogate_rinnegan.png")),
			path("animal", "Animal Path", "animal_path_rinnegan.png",
					ability("multi_headed_dog_summon", "Multi Headed Dog Summon", "dog_summon_rinnegan.png"),
					ability("giant_panda_summon", "Giant Panda Summon", "panda_summon_rinnegan.png"),
					ability("giant_rhino_summon", "Giant Rhino Summon", "rhino_summon_rinnegan.png"),
					ability("chameleon_summon", "Chameleon Summon", "chameleon_summon_rinnegan.png"),
					ability("drill_beaked_bird_summon", "Drill Beaked Bird Summon", "bird_summon_rinnegan.png")),
			path("outer", "Outer Path", "outer_path_rinnegan.png",
					ability("demon_statue_chains", "Demon Statue Chains", "demon_statue_chains_rinnegan.png"),
					ability("gedo_mazo_summon", "Gedo Maze Summon", "gedo_mazo_summon_rinnegan.png"),
					ability("six_paths_technique", "Six Paths Technique", "six_paths_technique.png"))));

	// The first six paths can be rolled; the Outer Path is granted separately.
	private static final List<PathDefinition> ROLLABLE_PATHS =
			Collections.unmodifiableList(PATHS.subList(0, 6));

	private RinneganPathProgression() {
	}

	public static List<PathDefinition> getPaths() {
		return PATHS;
	}

	public static List<PathDefinition> getRollablePaths() {
		return ROLLABLE_PATHS;
	}

	/**
	 * Linear scan by exact ID; an unknown or null ID returns null, because equals(null) is false.
	 */
	public static PathDefinition findPath(String id) {
		for (PathDefinition path : PATHS) {
			if (path.getId().equals(id)) {
				return path;
			}
		}
		return null;
	}

	/**
	 * True only for the six rollable path IDs; the Outer Path ID and unknown IDs give false.
	 */
	public static boolean isPathClan(String id) {
		PathDefinition path = findPath(id);
		return path != null && !OUTER_PATH_ID.equals(id);
	}

	/**
	 * Compares against namespaced unlock keys, not path IDs, so "rinnegan_deva_path" gives false
	 * while "iceeramen:rinnegan_deva_path" gives true; the Outer Path unlock gives false.
	 */
	public static boolean isRollablePathUnlock(String unlockId) {
		for (PathDefinition path : ROLLABLE_PATHS) {
			if (path.getUnlockId().equals(unlockId)) {
				return true;
			}
		}
		return false;
	}

	public static boolean hasBaseRinnegan(Entity entity) {
		return entity != null && ShinobiUnlockService.hasUnlock(entity, RINNEGAN_UNLOCK_ID);
	}

	/**
	 * Needs the base unlock first, then stops at the first of the six path unlocks that is
	 * missing.
	 */
	public static boolean ownsAllSixPaths(Entity entity) {
		if (!hasBaseRinnegan(entity)) {
			return false;
		}
		for (PathDefinition path : ROLLABLE_PATHS) {
			if (!ShinobiUnlockService.hasUnlock(entity, path.getUnlockId())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Checks null and six-path ownership before consulting the gate, and passes back whatever
	 * grantUnlock returns.
	 */
	public static boolean reconcile(ServerPlayerEntity player) {
		if (player == null || !ownsAllSixPaths(player)) {
			return false;
		}
		if (PowerChainGate.gatesOuterPath(player)) {
			return false;
		}
		return ShinobiUnlockService.grantUnlock(player, OUTER_UNLOCK_ID);
	}

	/**
	 * Plain concatenation: "deva_path_rinnegan.png" becomes
	 * "textures/gui/rinnegan/deva_path_rinnegan.png".
	 */
	public static String icon(String fileName) {
		return ICON_DIRECTORY + fileName;
	}

	/**
	 * The "rinnegan_" prefix and "_path" suffix make "deva" into "rinnegan_deva_path"; abilities
	 * keep their argument order inside an unmodifiable list.
	 */
	private static PathDefinition path(String key, String name, String icon, AbilityDefinition... abilities) {
		return new PathDefinition("rinnegan_" + key + "_path", name, icon,
				Collections.unmodifiableList(Arrays.asList(abilities)));
	}

	private static AbilityDefinition ability(String key, String name, String icon) {
		return new AbilityDefinition("rinnegan_" + key, name, icon);
	}

	/**
	 * Built only through path(), so every instance comes from the static catalogue.
	 */
	public static final class PathDefinition {
		private final String id;
		private final String displayName;
		private final String iconFile;
		private final List<AbilityDefinition> abilities;

		private PathDefinition(String id, String displayName, String iconFile, List<AbilityDefinition> abilities) {
			this.id = id;
			this.displayName = displayName;
			this.iconFile = iconFile;
			this.abilities = abilities;
		}

		public String getId() {
			return id;
		}

		public String getDisplayName() {
			return displayName;
		}

		/**
		 * Path unlocks get no "_unlock" suffix, unlike ability unlocks:
		 * "iceeramen:rinnegan_human_path".
		 */
		public String getUnlockId() {
			return "iceeramen:" + id;
		}

		public String getIconTexturePath() {
			return RinneganPathProgression.icon(iconFile);
		}

		/**
		 * Example: "clan_root_rinnegan_deva_path".
		 */
		public String getNodeId() {
			return "clan_root_" + id;
		}

		public List<AbilityDefinition> getAbilities() {
			return abilities;
		}
	}

	public static final class AbilityDefinition {
		private final String id;
		private final String displayName;
		private final String iconFile;

		private AbilityDefinition(String id, String displayName, String iconFile) {
			this.id = id;
			this.displayName = displayName;
			this.iconFile = iconFile;
		}

		public String getId() {
			return id;
		}

		public String getDisplayName() {
			return displayName;
		}

		/**
		 * Example: "almighty_push" becomes "iceeramen:rinnegan_almighty_push_unlock".
		 */
		public String getUnlockId() {
			return "iceeramen:" + id + "_unlock";
		}

		public String getIconTexturePath() {
			return RinneganPathProgression.icon(iconFile);
		}
	}
}
