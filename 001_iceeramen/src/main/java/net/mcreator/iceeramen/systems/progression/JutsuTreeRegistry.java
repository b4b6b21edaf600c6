/*
 * Builds a fixed graph of skill-tree nodes once, when the class loads, and keeps it for the life
 * of the program. The trees are basic natures, advanced releases, modes and clans, and most nodes
 * wrap a requirement taken from JutsuRequirementRegistry. Each node gets a position, a cost,
 * prerequisite and visual-parent node ids, and owner, grant and completion unlock ids. Every
 * registration helper ends in register, which rejects duplicate ids. After registration, two
 * validation passes throw IllegalStateException if a slotted requirement was left off the tree
 * without an exemption, or if any node reference points at a missing node. Callers then only read
 * through all, get, getNodeForRequirement and the category-centre getters.
 */
package net.mcreator.iceeramen.systems.progression;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Static-only holder; the private constructor blocks instances, and the maps below are filled only
 * inside the static initializer.
 */
public final class JutsuTreeRegistry {
	public static final float CLAN_DEFAULT_TREE_ZOOM = 0.30f;
	public static final float MODE_DEFAULT_TREE_ZOOM = 0.66f;

	/**
	 * Each mission id below is handed to clanMissionAcquisition by one of the clan-mission nodes;
	 * SASUKE_FATED_BROTHERS_MISSION_ID is used by two of them, sasuke_ms and
	 * sasuke_uchiha_flame_control.
	 */
	public static final String SASUKE_CHIDORI_TRAINING_MISSION_ID = "iceeramen:sasuke_chidori_training";
	public static final String SASUKE_CHIDORI_CURRENT_MASTERY_MISSION_ID = "iceeramen:sasuke_chidori_current_mastery";
	public static final String SASUKE_SEVERING_BONDS_MISSION_ID = "iceeramen:sasuke_severing_bonds";
	public static final String SASUKE_SURPASSING_THE_SERPENT_MISSION_ID = "iceeramen:sasuke_surpassing_the_serpent";
	public static final String SASUKE_FATED_BROTHERS_MISSION_ID = "iceeramen:sasuke_fated_brothers";
	public static final String ITACHI_SHACKLING_STAKES_MISSION_ID = "iceeramen:itachi_shackling_stakes_mission";
	public static final String ITACHI_MANGEKYO_AWAKENING_MISSION_ID = "iceeramen:itachi_mangekyo_awakening";
	public static final String ITACHI_NIGHT_OF_TRAGEDY_MISSION_ID = "iceeramen:itachi_night_of_tragedy";

	/**
	 * All nodes keyed by node id. Insertion order is kept, so all() and the fallback scan in
	 * getNodeForRequirement visit nodes in registration order, and that order decides which node
	 * wins when several share a requirement id.
	 */
	private static final Map<String, JutsuTreeNode> BY_ID = new LinkedHashMap<>();
	/**
	 * Maps a requirement id to the node id that should represent it. getNodeForRequirement
	 * consults it first, and validateNoImplicitTreeBranches treats an aliased requirement as
	 * placed.
	 */
	private static final Map<String, String> REQUIREMENT_NODE_ALIASES = new LinkedHashMap<>();
	/**
	 * Category name mapped to a two-element {x, y} array read by getCategoryCenterX and
	 * getCategoryCenterY.
	 */
	private static final Map<String, double[]> CATEGORY_CENTERS = new LinkedHashMap<>();

	static {
		// Unregistered categories already fall back to (0, 0) in the getters, so the three nature
		// entries only make that origin explicit; clan and mode get their own offsets.
		registerCategoryCenter("natures", 0, 0);
		registerCategoryCenter("basic_nature", 0, 0);
		registerCategoryCenter("advanced_release", 0, 0);
		registerCategoryCenter("clan", -960, -250);
		registerCategoryCenter("mode", -100, -260);

		// Registration must finish before the alias and validation steps, because
		// registerRequirementNodeAlias checks its target node and both validators read the full
		// map. Visual parents may name nodes registered later, since they are only checked at the
		// end.
		registerNatureRoots();
		registerBasicNatureBranches();
		registerAdvancedReleaseRoots();
		registerAdvancedReleaseBranches();
		registerModeTreeBranches();
		registerClanTreeBranches();
		// validateNoImplicitTreeBranches throws for a slotted requirement with no node, alias or
		// exemption; validateRegistry then throws for any dangling prerequisite or visual-parent
		// id. Either failure aborts class initialisation.
		validateNoImplicitTreeBranches();
		validateRegistry();
	}

	private JutsuTreeRegistry() {
	}

	/**
	 * Returns a read-only view of the live map, not a copy.
	 */
	public static Map<String, JutsuTreeNode> all() {
		return Collections.unmodifiableMap(BY_ID);
	}

	/**
	 * Returns null for any id not registered.
	 */
	public static JutsuTreeNode get(String nodeId) {
		return BY_ID.get(nodeId);
	}

	/**
	 * Resolves a requirement id to its display node in three steps: an explicit alias, then a node
	 * whose id equals the requirement id, then the first node in registration order whose
	 * requirement id matches. Example: "susanoo" hits the alias and returns the susanoo_stage_1
	 * node. Another: "tenseigan_chakra_mode" matches the mode node of that id directly, so
	 * hyuga_tenseigan_chakra_mode_path, which carries the same requirement, is never returned for
	 * it.
	 */
	public static JutsuTreeNode getNodeForRequirement(String requirementId) {
		if (requirementId == null || requirementId.isEmpty())
			return null;
		// Prefer explicit node alias for requirements that are intentionally displayed
		// under a different tree node than their requirement id.
		String aliasedNodeId = REQUIREMENT_NODE_ALIASES.get(requirementId);
		// Alias targets are checked to exist when the alias is registered, so this get finds a
		// node.
		if (aliasedNodeId != null)
			return get(aliasedNodeId);
		// First try direct id match.
		JutsuTreeNode direct = get(requirementId);
		// The direct hit is accepted only if that node carries this requirement or has an empty
		// requirement id. This stops a node that merely shares the string from standing in for a
		// different requirement.
		if (direct != null && (requirementId.equals(direct.getRequirementId()) || direct.getRequirementId().isEmpty())) {
			return direct;
		}
		// Then find a node whose configured requirementId matches.
		for (JutsuTreeNode node : BY_ID.values()) {
			if (requirementId.equals(node.getRequirementId()))
				return node;
		}
		// Reached for ids that no node or alias covers, including every hidden or exempt
		// requirement.
		return null;
	}

	/**
	 * Unknown categories, and a null category, yield 0.
	 */
	public static double getCategoryCenterX(String category) {
		double[] center = CATEGORY_CENTERS.get(category);
		return center == null ? 0 : center[0];
	}

	public static double getCategoryCenterY(String category) {
		double[] center = CATEGORY_CENTERS.get(category);
		return center == null ? 0 : center[1];
	}

	/**
	 * Each nature gets a short chain. The first node has no prerequisites, so
	 * registerRequirementNode links it visually to that nature's root node, and later nodes chain
	 * by prerequisite. The last node of each chain is the anchor that getNatureAnchorNodeId
	 * returns for advanced releases. Each chain's owner unlock is its nature release id, and
	 * grantOwnerUnlocks is false.
	 */
	private static void registerBasicNatureBranches() {
		// Fire runs cost 0, 1 and 2 and steps 120 units upward each time (y -285, -405, -525).
		registerRequirementNode("fire_phoenix_flower", "basic_nature", "fire", 0, 0, -285, new String[] {}, new String[] { "iceeramen:fire_release" }, false);
		registerRequirementNode("fire_great_fireball", "basic_nature", "fire", 1, 0, -405, new String[] { "fire_phoenix_flower" }, new String[] { "iceeramen:fire_release" }, false);
		registerRequirementNode("fire_destroyer_flame", "basic_nature", "fire", 2, 0, -525, new String[] { "fire_great_fireball" }, new String[] { "iceeramen:fire_release" }, false);

		registerRequirementNode("water_release_shark_bullet", "basic_nature", "water", 0, -405, -115, new String[] {}, new String[] { "iceeramen:water_release" }, false);
		registerRequirementNode("water_release_water_dragon", "basic_nature", "water", 2, -560, -175, new String[] { "water_release_shark_bullet" }, new String[] { "iceeramen:water_release" }, false);

		registerRequirementNode("earth_release_earth_spikes", "basic_nature", "earth", 0, -300, 295, new String[] {}, new String[] { "iceeramen:earth_release" }, false);
		registerRequirementNode("earth_release_rock_armor", "basic_nature", "earth", 1, -430, 405, new String[] { "earth_release_earth_spikes" }, new String[] { "iceeramen:earth_release" }, false);

		registerRequirementNode("lightning_release_lightning_ball", "basic_nature", "lightning", 0, 300, 295, new String[] {}, new String[] { "iceeramen:lightning_release" }, false);
		registerRequirementNode("lightning_release_static_force", "basic_nature", "lightning", 1, 430, 405, new String[] { "lightning_release_lightning_ball" }, new String[] { "iceeramen:lightning_release" }, false);

		registerRequirementNode("wind_release_vacuum_wave", "basic_nature", "wind", 0, 405, -115, new String[] {}, new String[] { "iceeramen:wind_release" }, false);
		registerRequirementNode("wind_release_breakthrough", "basic_nature", "wind", 2, 560, -175, new String[] { "wind_release_vacuum_wave" }, new String[] { "iceeramen:wind_release" }, false);
	}

	/**
	 * Each advanced branch takes the anchor nodes of its parent natures as prerequisites for its
	 * first node and uses explicit coordinates. The first node costs the root cost (2, or 3 for
	 * dust), and each later node costs 3.
	 */
	private static void registerAdvancedReleaseBranches() {
		registerAdvancedBranchPositions("lava", 2, new String[] { "fire_destroyer_flame", "earth_release_rock_armor" }, new String[] { "fire", "earth" }, new int[][] { { -845, 95 }, { -980, 70 } }, new String[] { "lava_release_scorching_stream_rock", "lava_release_quicklime_congealing" });
		registerAdvancedBranchPositions("boil", 2, new String[] { "fire_destroyer_flame", "water_release_water_dragon" }, new String[] { "fire", "water" }, new int[][] { { -540, -420 }, { -650, -510 } }, new String[] { "boil_skilled_mist", "boil_steam_explosion" });
		// Ice registers only its first node this way, with a single position. The two ice nodes
		// that follow are added directly with cost 3 and no parent natures. They therefore get no
		// visual parent from the nature logic, but still receive the ice_release owner unlock
		// through the advanced_release rule in registerRequirementNode.
		registerAdvancedBranchPositions("ice", 2, new String[] { "water_release_water_dragon", "wind_release_breakthrough" }, new String[] { "water", "wind" }, new int[][] { { -100, -760 } },
				new String[] { "ice_shattering_ice_spear" });
		registerRequirementNode("ice_sword", "advanced_release", "ice", 3, 120, -835, new String[] { "ice_shattering_ice_spear" }, new String[] {}, new String[] {}, false);
		registerRequirementNode("ice_demonic_ice_mirrors", "advanced_release", "ice", 3, 340, -760, new String[] { "ice_sword" }, new String[] {}, new String[] {}, false);
		registerAdvancedBranchPositions("scorch", 2, new String[] { "fire_destroyer_flame", "wind_release_breakthrough" }, new String[] { "fire", "wind" }, new int[][] { { 560, -420 }, { 690, -510 } },
				new String[] { "scorch_extremely_steaming_murder", "scorch_great_steaming_blast" });
		registerAdvancedBranchPositions("magnet", 2, new String[] { "wind_release_breakthrough", "earth_release_rock_armor" }, new String[] { "wind", "earth" }, new int[][] { { 845, 95 }, { 980, 70 } },
				new String[] { "magnet_black_iron", "magnet_iron_sand_gathering_assault" });
		// Dust needs all three anchors, so its first node lists three prerequisites, and its
		// positions sit around the origin where the dust root is drawn.
		registerAdvancedBranchPositions("dust", 3, new String[] { "fire_destroyer_flame", "wind_release_breakthrough", "earth_release_rock_armor" }, new String[] { "fire", "wind", "earth" }, new int[][] { { -170, -95 }, { 0, 165 }, { 170, -95 } },
				new String[] { "dust_primitive_world_cylinder", "dust_primitive_world_cube", "dust_primitive_world_drill" });
	}

	/**
	 * Five visual-only roots at cost 0, one per basic nature, whose ids match what
	 * getNatureRootNodeId returns.
	 */
	private static void registerNatureRoots() {
		registerNatureRoot("nature_root_fire", "Fire Release", "fire", 0, -165, "textures/items/firerelease_icon.png");
		registerNatureRoot("nature_root_water", "Water Release", "water", -240, -55, "textures/items/waterrelease_icon.png");
		registerNatureRoot("nature_root_wind", "Wind Release", "wind", 240, -55, "textures/items/windrelease_icon.png");
		registerNatureRoot("nature_root_earth", "Earth Release", "earth", -185, 195, "textures/items/earthrelease_icon.png");
		registerNatureRoot("nature_root_lightning", "Lightning Release", "lightning", 185, 195, "textures/items/lightningrelease_icon.png");
	}

	/**
	 * Nature roots carry no requirement and no unlocks; they exist only as drawn anchors with
	 * label priority 3.
	 */
	private static void registerNatureRoot(String id, String displayName, String cluster, int x, int y, String iconTexturePath) {
		register(JutsuTreeNode.builder(id, displayName).category("nature_root").tree("natures").cluster(cluster).nodeKind("nature_root").labelPriority(3).cost(0).position(x, y)
				.iconTexture(iconTexturePath)
				.description(displayName + " path root.").visualOnly().build());
	}

	private static void registerAdvancedReleaseRoots() {
		// Each advanced root is visually linked to the anchor nodes of its parent natures.
		registerAdvancedReleaseRoot("advanced_root_lava", "Lava Release", "lava", -705, 120, "textures/items/nature_icon_lava.png", new String[] { "fire", "earth" });
		registerAdvancedReleaseRoot("advanced_root_boil", "Boil Release", "boil", -430, -330, "textures/items/nature_icon_boil.png", new String[] { "fire", "water" });
		registerAdvancedReleaseRoot("advanced_root_ice", "Ice Release", "ice", 0, -655, "textures/items/nature_icon_ice.png", new String[] { "water", "wind" });
		registerAdvancedReleaseRoot("advanced_root_scorch", "Scorch Release", "scorch", 430, -330, "textures/items/nature_icon_scorch.png", new String[] { "fire", "wind" });
		registerAdvancedReleaseRoot("advanced_root_magnet", "Magnet Release", "magnet", 705, 120, "textures/items/nature_icon_magnet.png", new String[] { "wind", "earth" });
		registerAdvancedReleaseRoot("advanced_root_dust", "Dust Release", "dust", 0, 0, "textures/items/nature_icon_dust.png", new String[] { "fire", "wind", "earth" });
	}

	/**
	 * Records every parent nature, and draws a line from the anchor node of each one. A key
	 * without an anchor gives "" and adds no visual parent, though it is still recorded as a
	 * parent nature.
	 */
	private static void registerAdvancedReleaseRoot(String id, String displayName, String cluster, int x, int y, String iconTexturePath, String[] parentNatureKeys) {
		JutsuTreeNode.Builder builder = JutsuTreeNode.builder(id, displayName).category("advanced_root").tree("natures").cluster(cluster).nodeKind("advanced_root").labelPriority(3).cost(0)
				.position(x, y).iconTexture(iconTexturePath).description(displayName + " path root. Complete its parent nature branches to begin this release.").visualOnly();
		for (String natureKey : parentNatureKeys) {
			builder.parentNature(natureKey);
			String visualParent = getNatureAnchorNodeId(natureKey);
			if (!visualParent.isEmpty())
				builder.visualParent(visualParent);
		}
		register(builder.build());
	}

	/**
	 * The mode tree has three visual roots. tailed_beast_stage_1 is a normal requirement node, the
	 * sage nodes are earned through the hourly_sage_boss acquisition, and the tenseigan mode is
	 * earned through hyuga_rolls.
	 */
	private static void registerModeTreeBranches() {
		registerVisualTreeRoot("mode_root_tailed_beast", "Tailed Beast Forms", "mode", "tailed_beast", 170, -125, "textures/screens/cloak_copy.png",
				"Tailed Beasts are assigned through server lore this season. Stage 1 is shared by every lore-assigned beast.");
		registerExplicitRequirementNode("tailed_beast_stage_1", "mode", "tailed_beast", 2, 35, -235, new String[] {}, new String[] { "mode_root_tailed_beast" });

		registerVisualTreeRoot("mode_root_sage", "Sage Modes", "mode", "sage", -220, -125, "textures/items/perfectsagemode.png",
				"Each Sage Mode is earned independently from a Sage Mode Store roll or a 1% reward roll from its corresponding hourly world boss.");
		registerExternalRequirementNode("sage_imperfect_toad", "sage_imperfect_toad", "mode", "sage", -570, -245, new String[] {}, new String[] { "mode_root_sage" }, "hourly_sage_boss",
				"hourly_sage_imperfect_toad");
		registerExternalRequirementNode("sage_perfect_toad", "sage_perfect_toad", "mode", "sage", -420, -355, new String[] {}, new String[] { "mode_root_sage" }, "hourly_sage_boss",
				"hourly_sage_perfect_toad");
		registerExternalRequirementNode("sage_snake", "sage_snake", "mode", "sage", -240, -440, new String[] {}, new String[] { "mode_root_sage" }, "hourly_sage_boss", "hourly_sage_snake");
		registerExternalRequirementNode("sage_hashirama", "sage_hashirama", "mode", "sage", -60, -405, new String[] {}, new String[] { "mode_root_sage" }, "hourly_sage_boss",
				"hourly_sage_hashirama");
		registerExternalRequirementNode("sage_dragon", "sage_dragon", "mode", "sage", 45, -565, new String[] {}, new String[] { "mode_root_sage" }, "hourly_sage_boss", "hourly_sage_dragon");

		// The visual parent "tenseigan" is a clan-tree node registered later in
		// registerClanTreeBranches; this is valid because references are only checked once all
		// nodes exist.
		registerVisualTreeRoot("mode_root_tenseigan", "Tenseigan Forms", "mode", "tenseigan", 330, -125, "textures/items/tenseigan_symbol.png",
				"Hyuga evolution forms earned from lifetime Hyuga clan-roll awards.", new String[] { "tenseigan" });
		// Its node id equals its requirement id, so getNodeForRequirement("tenseigan_chakra_mode")
		// returns this node rather than the Hyuga path node that shares the requirement.
		registerExternalRequirementNode("tenseigan_chakra_mode", "tenseigan_chakra_mode", "mode", "tenseigan", 330, -265, new String[] {}, new String[] { "mode_root_tenseigan", "hyuga_tenseigan_chakra_mode_path" }, "hyuga_rolls", "tenseigan_chakra_mode");
	}

	/**
	 * Each clan has a root at x -1120 or x 160, and its technique nodes step 240 units right per
	 * tier. Rows are separated by y, so several branches can share one root.
	 */
	private static void registerClanTreeBranches() {
		// Susanoo is a shared branch reachable from either supported Mangekyo branch.
		registerClanRoot("clan_root_uchiha", "Uchiha", "uchiha", -1120, -420, "iceeramen:uchiha", "textures/screens/baseshariitem_copy.png");
		registerExplicitRequirementNode("base_sharingan", "clan", "uchiha", 0, -890, -420, new String[] { "clan_root_uchiha" }, new String[] { "clan_root_uchiha" });

		// A second base node draws the Itachi row at y -500 above the Sasuke row at y -340, with
		// both hanging from the same Uchiha root.
		registerExplicitRequirementNode("base_sharingan_itachi", "clan", "uchiha_itachi", 0, -890, -500, new String[] { "clan_root_uchiha" }, new String[] { "clan_root_uchiha" });
		registerExplicitRequirementNode("uchiha_itachi_crow_genjutsu", "clan", "uchiha_itachi", 2, -650, -500, new String[] { "base_sharingan_itachi" }, new String[] { "base_sharingan_itachi" });
		// Itachi mission nodes use the seven-argument overload to set cluster uchiha_itachi and
		// the branch name used in descriptions. Each node takes the previous one as both
		// prerequisite and visual parent.
		registerClanMissionRequirementNode("itachi_shackling_stakes", ITACHI_SHACKLING_STAKES_MISSION_ID, "uchiha_itachi", "Itachi", -410, -500, "uchiha_itachi_crow_genjutsu");
		registerClanMissionRequirementNode("itachi_ms", ITACHI_MANGEKYO_AWAKENING_MISSION_ID, "uchiha_itachi", "Itachi", -170, -500, "itachi_shackling_stakes");
		registerClanMissionRequirementNode("itachi_amatersu_fireball", ITACHI_NIGHT_OF_TRAGEDY_MISSION_ID, "uchiha_itachi", "Itachi", 70, -500, "itachi_ms");

		registerExplicitRequirementNode("uchiha_sasuke_genjutsu", "clan", "uchiha_sasuke", 2, -650, -340, new String[] { "base_sharingan" }, new String[] { "base_sharingan" });
		// The five-argument overload fills in cluster uchiha_sasuke and branch name "Sasuke".
		registerClanMissionRequirementNode("sasuke_uchiha_chidori", SASUKE_CHIDORI_TRAINING_MISSION_ID, -410, -340, "uchiha_sasuke_genjutsu");
		registerClanMissionRequirementNode("sasuke_uchiha_chidori_current", SASUKE_CHIDORI_CURRENT_MASTERY_MISSION_ID, -170, -340, "sasuke_uchiha_chidori");
		registerClanMissionRequirementNode("sasuke_uchiha_chidori_spear", SASUKE_SEVERING_BONDS_MISSION_ID, 70, -340, "sasuke_uchiha_chidori_current");
		registerClanMissionRequirementNode("sasuke_uchiha_kirin", SASUKE_SURPASSING_THE_SERPENT_MISSION_ID, 310, -340, "sasuke_uchiha_chidori_spear");
		registerClanMissionRequirementNode("sasuke_ms", SASUKE_FATED_BROTHERS_MISSION_ID, 550, -340, "sasuke_uchiha_kirin");
		registerClanMissionRequirementNode("sasuke_uchiha_flame_control", SASUKE_FATED_BROTHERS_MISSION_ID, 790, -340, "sasuke_ms");

		// The Susanoo root draws lines from both Mangekyo nodes; stage 1 hangs from this visual
		// root and lists no prerequisite node.
		registerVisualTreeRoot("clan_root_susanoo", "Susanoo", "clan", "uchiha_susanoo", 1030, -420, "textures/screens/stage1susanoo_blue_copy.png",
				"Shared Susanoo progression. Either supported Mangekyo branch qualifies; both are not required.", new String[] { "sasuke_ms", "itachi_ms" });
		registerExternalRequirementNode("susanoo_stage_1", "susanoo_stage_1", "clan", "uchiha_susanoo", 1260, -420, new String[] {}, new String[] { "clan_root_susanoo" }, "uchiha_kills", "susanoo_stage_1");
		// This must come after susanoo_stage_1 is registered, because registerRequirementNodeAlias
		// throws if the target node is missing.
		registerRequirementNodeAlias("susanoo", "susanoo_stage_1");
		registerExternalRequirementNode("susanoo_stage_2", "susanoo_stage_2", "clan", "uchiha_susanoo", 1500, -420, new String[] { "susanoo_stage_1" }, new String[] { "susanoo_stage_1" }, "uchiha_kills", "susanoo_stage_2");
		registerExternalRequirementNode("susanoo_stage_3", "susanoo_stage_3", "clan", "uchiha_susanoo", 1740, -420, new String[] { "susanoo_stage_2" }, new String[] { "susanoo_stage_2" }, "uchiha_kills", "susanoo_stage_3");

		// Uses the overload with a grant unlock, so completing the root grants and completes
		// iceeramen:senju_wood_branch while iceeramen:senju stays its owner unlock.
		registerClanRoot("clan_root_senju", "Hashirama Senju", "senju_wood", -1120, -720, "iceeramen:senju", "textures/items/clansymbolsenju.png", "iceeramen:senju_wood_branch");
		registerExplicitRequirementNode("wood_arm_extension", "clan", "senju_wood", 0, -880, -720, new String[] { "clan_root_senju" }, new String[] { "clan_root_senju" });

		// Rinnegan is one shared node branching from both the Senju and Uchiha roots,
		// followed by its two shared techniques.
		registerVisualTreeRoot("clan_root_rinnegan", "Rinnegan", "clan", "rinnegan", -1360, -570, "textures/items/rinnegan.png",
				"Hybrid progression requiring both Uchiha and Hashirama Senju clan ownership.", new String[] { "clan_root_uchiha", "clan_root_senju" });
		// Sits between the Rinnegan visual root and the two techniques. rinnegan_universal_pull
		// lists this node's id "rinnegan" as its prerequisite.
		registerHybridRinneganAcquisitionNode(-1600, -570);
		registerExplicitRequirementNode("rinnegan_universal_pull", "clan", "rinnegan", 4, -1840, -570, new String[] { "rinnegan" }, new String[] { "rinnegan" });
		registerExplicitRequirementNode("rinnegan_almighty_push", "clan", "rinnegan", 6, -2080, -570, new String[] { "rinnegan_universal_pull" }, new String[] { "rinnegan_universal_pull" });

		registerClanRoot("clan_root_uzumaki", "Uzumaki", "uzumaki", -1120, 0, "iceeramen:uzumaki", "textures/items/clansymboluzumaki.png");
		registerExplicitRequirementNode("red_hair_uzumaki_heal_bite", "clan", "uzumaki_red_hair", 0, -880, -60, new String[] { "clan_root_uzumaki" }, new String[] { "clan_root_uzumaki" });
		registerExplicitRequirementNode("red_hair_uzumaki_sealing_chains", "clan", "uzumaki_red_hair", 2, -640, -60, new String[] { "red_hair_uzumaki_heal_bite" }, new String[] { "red_hair_uzumaki_heal_bite" });
		// The extra grant unlock is added only as a grant, not as a completion unlock, after the
		// requirement's own use unlocks.
		registerExplicitRequirementNode("naruto_uzumaki_multi_shadow_clone", "clan", "uzumaki_rasengan", 0, -880, 80, new String[] { "clan_root_uzumaki" }, new String[] { "clan_root_uzumaki" },
				new String[] { "iceeramen:multi_shadow_clone_unlock" });
		registerExplicitRequirementNode("naruto_uzumaki_rasengan", "clan", "uzumaki_rasengan", 2, -640, 80, new String[] { "naruto_uzumaki_multi_shadow_clone" }, new String[] { "naruto_uzumaki_multi_shadow_clone" });

		registerClanRoot("clan_root_nara", "Nara", "nara", 160, -100, "iceeramen:nara", "textures/items/clansymbolnara.png");
		registerExplicitRequirementNode("nara_shadow_possession", "clan", "nara", 0, 400, -100, new String[] { "clan_root_nara" }, new String[] { "clan_root_nara" });
		registerExplicitRequirementNode("nara_shadow_strangle", "clan", "nara", 2, 640, -100, new String[] { "nara_shadow_possession" }, new String[] { "nara_shadow_possession" });

		registerClanRoot("clan_root_aburame", "Aburame", "aburame", 160, 80, "iceeramen:aburame", "textures/items/clansymbolaburame.png", "iceeramen:shino_aburame");
		registerExplicitRequirementNode("shino_aburame_chakra_drain_insect", "clan", "aburame", 0, 400, 80, new String[] { "clan_root_aburame" }, new String[] { "clan_root_aburame" });
		registerExplicitRequirementNode("shino_aburame_kikaichu_sphere", "clan", "aburame", 2, 640, 80, new String[] { "shino_aburame_chakra_drain_insect" }, new String[] { "shino_aburame_chakra_drain_insect" });

		registerClanRoot("clan_root_iburi", "Iburi", "iburi", 160, 260, "iceeramen:iburi", "textures/items/iburiclanitem.png");
		// Costs here run 2 and then 0, so in the Iburi row the first node is the paid one.
		registerExplicitRequirementNode("iburi_smoke_form", "clan", "iburi", 2, 400, 260, new String[] { "clan_root_iburi" }, new String[] { "clan_root_iburi" });
		registerExplicitRequirementNode("iburi_smoke_fist", "clan", "iburi", 0, 640, 260, new String[] { "iburi_smoke_form" }, new String[] { "iburi_smoke_form" });

		registerClanRoot("clan_root_kaguya", "Kaguya", "kaguya", 160, 440, "iceeramen:kaguya", "textures/items/clansymbolkaguya.png");
		registerExplicitRequirementNode("kaguya_finger_bullets", "clan", "kaguya", 0, 400, 440, new String[] { "clan_root_kaguya" }, new String[] { "clan_root_kaguya" });
		registerExplicitRequirementNode("kaguya_bone_armor", "clan", "kaguya", 2, 640, 440, new String[] { "kaguya_finger_bullets" }, new String[] { "kaguya_finger_bullets" });
		registerExplicitRequirementNode("kaguya_bone_armor_curse_mark", "clan", "kaguya", 4, 880, 440, new String[] { "kaguya_bone_armor" }, new String[] { "kaguya_bone_armor" });

		registerClanRoot("clan_root_hyuga", "Hyuga", "hyuga", 160, 620, "iceeramen:hyuga", "textures/screens/byakugan_copy.png");
		registerExplicitRequirementNode("byakugan", "clan", "hyuga", 0, 400, 620, new String[] { "clan_root_hyuga" }, new String[] { "clan_root_hyuga" });
		registerExplicitRequirementNode("hyuga_air_palm", "clan", "hyuga", 2, 640, 540, new String[] { "byakugan" }, new String[] { "byakugan" });

		// Tenseigan and its chakra mode path are both earned from Hyuga clan rolls.
		registerExternalRequirementNode("tenseigan", "tenseigan", "clan", "hyuga", 640, 700, new String[] { "byakugan" }, new String[] { "byakugan" }, "hyuga_rolls", "tenseigan");

		// The node id differs from its requirement id, so this node is found by
		// getNodeForRequirement only when no alias or same-id node covers tenseigan_chakra_mode.
		registerExternalRequirementNode("hyuga_tenseigan_chakra_mode_path", "tenseigan_chakra_mode", "clan", "hyuga", 880, 700, new String[] { "tenseigan" }, new String[] { "tenseigan" }, "hyuga_rolls",
				"tenseigan_chakra_mode");
	}

	/**
	 * Passing "" makes the eight-argument overload use the base unlock as the completion unlock.
	 */
	private static void registerClanRoot(String id, String displayName, String cluster, int x, int y, String unlockId, String iconTexturePath) {
		registerClanRoot(id, displayName, cluster, x, y, unlockId, iconTexturePath, "");
	}

	/**
	 * The base unlock is always the owner unlock. With a non-empty grant id, that id becomes both
	 * the grant and the completion unlock; otherwise the base unlock is also the completion
	 * unlock. For example, clan_root_uchiha completes iceeramen:uchiha, while clan_root_senju
	 * completes iceeramen:senju_wood_branch.
	 */
	private static void registerClanRoot(String id, String displayName, String cluster, int x, int y, String baseUnlockId, String iconTexturePath, String grantUnlockId) {
		JutsuTreeNode.Builder builder = JutsuTreeNode.builder(id, displayName).category("clan_root").tree("clan").cluster(cluster).nodeKind("clan_root").labelPriority(3).cost(0).position(x, y)
				.iconTexture(iconTexturePath).description(displayName + " clan root.").ownerUnlock(baseUnlockId);
		if (grantUnlockId != null && !grantUnlockId.isEmpty())
			builder.grantUnlock(grantUnlockId).completionUnlock(grantUnlockId);
		else
			builder.completionUnlock(baseUnlockId);
		register(builder.build());
	}

	/**
	 * Delegates with no visual parents.
	 */
	private static void registerVisualTreeRoot(String id, String displayName, String treeKey, String cluster, int x, int y, String iconTexturePath, String description) {
		registerVisualTreeRoot(id, displayName, treeKey, cluster, x, y, iconTexturePath, description, new String[] {});
	}

	/**
	 * Category and node kind both come from the tree key with "_root" appended, so a "mode" root
	 * gets category and kind "mode_root". These roots are visual only, cost 0 and have no
	 * requirement.
	 */
	private static void registerVisualTreeRoot(String id, String displayName, String treeKey, String cluster, int x, int y, String iconTexturePath, String description, String[] visualParentIds) {
		JutsuTreeNode.Builder builder = JutsuTreeNode.builder(id, displayName).category(treeKey + "_root").tree(treeKey).cluster(cluster).nodeKind(treeKey + "_root").labelPriority(3).cost(0)
				.position(x, y).iconTexture(iconTexturePath).description(description).visualOnly();
		for (String visualParentId : visualParentIds)
			builder.visualParent(visualParentId);
		register(builder.build());
	}

	private static void registerExplicitRequirementNode(String requirementId, String category, String cluster, int cost, int x, int y, String[] prerequisiteIds, String[] visualParentIds) {
		registerExplicitRequirementNode(requirementId, category, cluster, cost, x, y, prerequisiteIds, visualParentIds, new String[] {});
	}

	/**
	 * The node id equals the requirement id, and the label priority is fixed at 2. Owner unlocks
	 * come from the requirement through getOwnerUnlockIds, and use unlocks that are not owners
	 * become grant and completion unlocks. A missing requirement throws at class load.
	 */
	private static void registerExplicitRequirementNode(String requirementId, String category, String cluster, int cost, int x, int y, String[] prerequisiteIds, String[] visualParentIds, String[] extraGrantUnlockIds) {
		JutsuRequirement requirement = JutsuRequirementRegistry.get(requirementId);
		if (requirement == null)
			throw new IllegalStateException("Jutsu tree node references unregistered requirement id: " + requirementId);
		JutsuTreeNode.Builder builder = JutsuTreeNode.builder(requirementId, requirement.getDisplayName()).requirement(requirementId).category(category).tree(treeKeyForCategory(category)).cluster(cluster)
				.nodeKind(nodeKindForCategory(category)).labelPriority(2).cost(cost).position(x, y).iconTexture(requirement.getIconTexturePath()).description(defaultDescription(requirement, cost));
		for (String prerequisiteId : prerequisiteIds)
			builder.prerequisite(prerequisiteId);
		for (String visualParentId : visualParentIds)
			builder.visualParent(visualParentId);
		List<String> owners = getOwnerUnlockIds(requirement);
		for (String owner : owners)
			builder.ownerUnlock(owner);
		addUseUnlocks(requirement, builder, owners, false);
		for (String unlockId : extraGrantUnlockIds)
			builder.grantUnlock(unlockId);
		register(builder.build());
	}

	/**
	 * External nodes are always free and carry an acquisition type and id instead of a JP price.
	 * After addUseUnlocks, every use unlock is also added as a completion unlock, including ids
	 * skipped there because they are owner unlocks.
	 */
	private static void registerExternalRequirementNode(String nodeId, String requirementId, String category, String cluster, int x, int y, String[] prerequisiteIds, String[] visualParentIds,
			String acquisitionType, String acquisitionId) {
		JutsuRequirement requirement = JutsuRequirementRegistry.get(requirementId);
		if (requirement == null)
			throw new IllegalStateException("External jutsu tree node references unregistered requirement id: " + requirementId);
		JutsuTreeNode.Builder builder = JutsuTreeNode.builder(nodeId, requirement.getDisplayName()).requirement(requirementId).category(category).tree(treeKeyForCategory(category)).cluster(cluster)
				.nodeKind(nodeKindForCategory(category)).labelPriority(2).cost(0).position(x, y).iconTexture(requirement.getIconTexturePath())
				.description(requirement.getDisplayName() + " is earned through server-owned progression; it cannot be purchased with JP.").externalAcquisition(acquisitionType, acquisitionId);
		for (String prerequisiteId : prerequisiteIds)
			builder.prerequisite(prerequisiteId);
		for (String visualParentId : visualParentIds)
			builder.visualParent(visualParentId);
		List<String> owners = getOwnerUnlockIds(requirement);
		for (String owner : owners)
			builder.ownerUnlock(owner);
		addUseUnlocks(requirement, builder, owners, false);
		for (String unlockId : getUseUnlockIds(requirement))
			builder.completionUnlock(unlockId);
		register(builder.build());
	}

	/**
	 * Unlike the other helpers, owner unlocks here are the two fixed clan ids rather than the
	 * requirement's visibility unlocks. The same pair is passed to addUseUnlocks, so any use
	 * unlock equal to a clan id is not granted.
	 */
	private static void registerHybridRinneganAcquisitionNode(int x, int y) {
		// Rinnegan is acquired by owning both Uchiha and Hashirama Senju, never with JP.
		JutsuRequirement requirement = JutsuRequirementRegistry.get("rinnegan");
		if (requirement == null)
			throw new IllegalStateException("Hybrid Rinnegan node requires its live requirement.");

		JutsuTreeNode.Builder builder = JutsuTreeNode.builder("rinnegan", requirement.getDisplayName()).requirement(requirement.getId()).category("clan").tree("clan").cluster("rinnegan")
				.nodeKind("clan").labelPriority(2).cost(0).position(x, y).iconTexture(requirement.getIconTexturePath())
				.description("Rinnegan is permanently awakened by owning both Uchiha and Hashirama Senju; it cannot be purchased with JP.").visualParent("clan_root_rinnegan").ownerUnlock("iceeramen:uchiha")
				.ownerUnlock("iceeramen:senju").externalAcquisition("hybrid_clans", "rinnegan");
		List<String> acquisitionOwners = new ArrayList<>();
		acquisitionOwners.add("iceeramen:uchiha");
		acquisitionOwners.add("iceeramen:senju");
		addUseUnlocks(requirement, builder, acquisitionOwners, false);
		for (String unlockId : getUseUnlockIds(requirement))
			builder.completionUnlock(unlockId);
		register(builder.build());
	}

	private static void registerClanMissionRequirementNode(String requirementId, String missionId, int x, int y, String prerequisiteId) {
		registerClanMissionRequirementNode(requirementId, missionId, "uchiha_sasuke", "Sasuke", x, y, prerequisiteId);
	}

	/**
	 * The single prerequisite also serves as the only visual parent. Cost is fixed at 0 and the
	 * node is marked for mission acquisition; validateRegistry later also demands that such a node
	 * reports server-only completion. A placeholder requirement adds "Not yet castable." to the
	 * description.
	 */
	private static void registerClanMissionRequirementNode(String requirementId, String missionId, String cluster, String branchName, int x, int y, String prerequisiteId) {
		JutsuRequirement requirement = JutsuRequirementRegistry.get(requirementId);
		if (requirement == null)
			throw new IllegalStateException("Clan mission tree node references unregistered requirement id: " + requirementId);
		JutsuTreeNode.Builder builder = JutsuTreeNode.builder(requirementId, requirement.getDisplayName()).requirement(requirementId).category("clan").tree("clan").cluster(cluster).nodeKind("clan")
				.labelPriority(2).cost(0).position(x, y).iconTexture(requirement.getIconTexturePath())
				.description(requirement.isPlaceholder() ? branchName + " Clan Mission reward. Not yet castable." : branchName + " Clan Mission reward.").prerequisite(prerequisiteId)
				.visualParent(prerequisiteId).clanMissionAcquisition(missionId);
		List<String> owners = getOwnerUnlockIds(requirement);
		for (String owner : owners)
			builder.ownerUnlock(owner);
		addUseUnlocks(requirement, builder, owners, false);
		register(builder.build());
	}

	/**
	 * Walks every registered requirement and throws for the first one that would otherwise have no
	 * tree node. A requirement passes if it has no slot, has a node with its exact id, is aliased,
	 * counts as hidden, or belongs to an exempt category.
	 */
	private static void validateNoImplicitTreeBranches() {
		for (JutsuRequirement requirement : JutsuRequirementRegistry.all().values()) {
			// Requirements without a slot never appear on the tree.
			if ("none".equals(requirement.getSlotType()))
				continue;
			if (BY_ID.containsKey(requirement.getId()))
				continue;
			// Some visible nodes intentionally display a differently named requirement.
			// Keep the requirement authoritative, but allow its tree presentation only
			// through a deliberate alias.
			if (REQUIREMENT_NODE_ALIASES.containsKey(requirement.getId()))
				continue;
			if (isHiddenGeneratedRequirement(requirement))
				continue;
			String category = requirement.getCategory();
			// Requirements in the mode, dojutsu and archived_clan categories may stay off the tree
			// without a node.
			if ("mode".equals(category) || "dojutsu".equals(category) || "archived_clan".equals(category))
				continue;
			throw new IllegalStateException("Jutsu requirement " + requirement.getId() + " must be explicitly registered in JutsuTreeRegistry.");
		}
	}

	/**
	 * Returns true for requirements kept off the tree by design: fixed ids, whole id prefixes and
	 * inactive releases or clans. The null-id guard comes after the first equals check, which is
	 * harmless because equals with a null argument returns false.
	 */
	private static boolean isHiddenGeneratedRequirement(JutsuRequirement requirement) {
		if (requirement == null)
			return false;
		String id = requirement.getId();
		if ("hyuga_byakugan_activate".equals(id))
			return true;
		if (id == null)
			return false;
		if ("ice_release_ice_dragon".equals(id) || "senju_wood_dragon".equals(id))
			return true;
		// Prefix rules exempt whole families. Those with a node here, such as
		// sasuke_uchiha_chidori, are already accepted earlier by the BY_ID check.
		if (id.startsWith("sasuke_uchiha_") || id.startsWith("itachi_") || id.startsWith("obito_") || id.startsWith("hatake_"))
			return true;
		if ("base_sharingan_itachi".equals(id) || "base_sharingan_obito".equals(id) || "base_sharingan_one_eye".equals(id) || "base_sharingan_beta".equals(id))
			return true;
		if ("sasuke_ms".equals(id) || "itachi_ms".equals(id) || "obito_ms".equals(id) || "one_eyed_ms".equals(id))
			return true;
		if ("susanoo_stage_1".equals(id) || "susanoo_stage_2".equals(id) || "susanoo_stage_3".equals(id))
			return true;
		// Falls through to the release-key test for ids matched by none of the fixed rules.
		return isInactiveActiveProgressionRequirement(requirement);
	}

	/**
	 * Treats an advanced_release or clan requirement as hidden when its release key is not in the
	 * active list for its category. For example, an advanced_release requirement whose release key
	 * is "magnet" is not in that list, so this returns true. Requirements in other categories are
	 * never hidden here.
	 */
	private static boolean isInactiveActiveProgressionRequirement(JutsuRequirement requirement) {
		String category = requirement.getCategory();
		String releaseKey = requirement.getReleaseKey();
		if ("advanced_release".equals(category))
			return !matchesAny(releaseKey, "lava", "boil", "ice", "scorch", "dust");
		if ("clan".equals(category))
			return !matchesAny(releaseKey, "uchiha", "uchiha_itachi", "uchiha_sasuke", "uchiha_susanoo", "uzumaki", "uzumaki_red_hair", "uzumaki_rasengan", "nara", "aburame", "shino", "iburi",
					"kaguya", "hyuga", "senju_wood", "rinnegan");
		return false;
	}

	/**
	 * A null value matches nothing; otherwise the comparison is exact and case-sensitive.
	 */
	private static boolean matchesAny(String value, String... options) {
		if (value == null)
			return false;
		for (String option : options)
			if (value.equals(option))
				return true;
		return false;
	}

	/**
	 * Places a branch along a ray from the origin through its start point, 90 units per step.
	 * Example: a start of (-845, 95) gives a length of about 850.3 and a step of about (-89.4,
	 * 10.1), so the second node rounds to (-934, 105). Starts closer than 80 units to the origin
	 * step straight by (0, 92) instead.
	 */
	private static void registerAdvancedBranch(String cluster, int rootCost, int startX, int startY, String[] parentNodeIds, String[] parentNatureKeys, String[] requirementIds) {
		String previous = "";
		// Each node steps 90 units further along the direction of the start position;
		// starts near the origin step straight along +Y instead.
		double length = Math.sqrt(startX * startX + startY * startY);
		double stepX = length < 80.0 ? 0.0 : (startX / length) * 90.0;
		double stepY = length < 80.0 ? 92.0 : (startY / length) * 90.0;
		for (int index = 0; index < requirementIds.length; index++) {
			String requirementId = requirementIds[index];
			List<String> prereqs = new ArrayList<String>();
			if (index == 0) {
				for (String parent : parentNodeIds)
					prereqs.add(parent);
			} else {
				prereqs.add(previous);
			}
			// Only the first node gets the root cost, the parent nature keys and grantOwnerUnlocks
			// true. Every later node costs 3 and depends on the previous one alone.
			registerRequirementNode(requirementId, "advanced_release", cluster, index == 0 ? rootCost : 3, (int) Math.round(startX + stepX * index), (int) Math.round(startY + stepY * index),
					prereqs.toArray(new String[prereqs.size()]), index == 0 ? parentNatureKeys : new String[] {}, new String[] {}, index == 0);
			previous = requirementId;
		}
	}

	/**
	 * Same chaining as registerAdvancedBranch, but coordinates are read from the positions array.
	 */
	private static void registerAdvancedBranchPositions(String cluster, int rootCost, String[] parentNodeIds, String[] parentNatureKeys, int[][] positions, String[] requirementIds) {
		String previous = "";
		for (int index = 0; index < requirementIds.length; index++) {
			String requirementId = requirementIds[index];
			List<String> prereqs = new ArrayList<String>();
			if (index == 0) {
				for (String parent : parentNodeIds)
					prereqs.add(parent);
			} else {
				prereqs.add(previous);
			}
			// When there are more ids than positions, the last position is reused. An empty
			// positions array throws ArrayIndexOutOfBoundsException.
			int[] position = index < positions.length ? positions[index] : positions[positions.length - 1];
			// The first node passes grantOwnerUnlocks true, but registerRequirementNode disables
			// it for the advanced_release category.
			registerRequirementNode(requirementId, "advanced_release", cluster, index == 0 ? rootCost : 3, position[0], position[1], prereqs.toArray(new String[prereqs.size()]),
					index == 0 ? parentNatureKeys : new String[] {}, new String[] {}, index == 0);
			previous = requirementId;
		}
	}

	/**
	 * Delegates with no parent nature keys.
	 */
	private static void registerRequirementNode(String requirementId, String category, String cluster, int cost, int x, int y, String[] prerequisiteIds, String[] ownerUnlocks,
			boolean grantOwnerUnlocks) {
		registerRequirementNode(requirementId, category, cluster, cost, x, y, prerequisiteIds, new String[] {}, ownerUnlocks, grantOwnerUnlocks);
	}

	/**
	 * Builds a priced requirement node. Its label priority depends on whether it has
	 * prerequisites, and its visual parents, owners and unlocks follow the category rules below.
	 */
	private static void registerRequirementNode(String requirementId, String category, String cluster, int cost, int x, int y, String[] prerequisiteIds, String[] parentNatureKeys,
			String[] ownerUnlocks, boolean grantOwnerUnlocks) {
		JutsuRequirement requirement = JutsuRequirementRegistry.get(requirementId);
		if (requirement == null)
			throw new IllegalStateException("Jutsu tree node references unregistered requirement id: " + requirementId);
		JutsuTreeNode.Builder builder = JutsuTreeNode.builder(requirementId, requirement.getDisplayName()).requirement(requirementId).category(category).tree(treeKeyForCategory(category))
				.cluster(cluster).nodeKind(nodeKindForCategory(category)).labelPriority(getLabelPriority(category, prerequisiteIds)).cost(cost).position(x, y)
				.iconTexture(requirement.getIconTexturePath()).description(defaultDescription(requirement, cost));
		for (String prerequisiteId : prerequisiteIds)
			builder.prerequisite(prerequisiteId);
		// True only for an advanced_release node that has parent natures and a known advanced
		// root. In that case the line goes to the release's root instead of to each nature anchor.
		// Example: the first lava node records fire and earth as parent natures but draws only
		// from advanced_root_lava.
		boolean advancedReleaseRooted = "advanced_release".equals(category) && parentNatureKeys.length > 0 && !getAdvancedRootNodeId(cluster).isEmpty();
		for (String natureKey : parentNatureKeys) {
			builder.parentNature(natureKey);
			if (!advancedReleaseRooted) {
				String visualParent = getNatureAnchorNodeId(natureKey);
				if (!visualParent.isEmpty())
					builder.visualParent(visualParent);
			}
		}
		if (advancedReleaseRooted)
			builder.visualParent(getAdvancedRootNodeId(cluster));
		// The first node of a basic nature chain hangs visually from its nature root. A cluster
		// without a root returns "" and adds nothing.
		if ("basic_nature".equals(category) && prerequisiteIds.length == 0) {
			String visualRoot = getNatureRootNodeId(cluster);
			if (!visualRoot.isEmpty())
				builder.visualParent(visualRoot);
		}
		// Drops null, empty and duplicate owner ids while keeping their order; the resulting list
		// is what addUseUnlocks compares against.
		List<String> owners = new ArrayList<String>();
		for (String owner : ownerUnlocks) {
			if (owner != null && !owner.isEmpty() && !owners.contains(owner)) {
				owners.add(owner);
				builder.ownerUnlock(owner);
			}
		}
		// Every advanced_release node also requires its release's unlock, such as
		// iceeramen:lava_release, unless the caller already listed it.
		String advancedReleaseOwner = getAdvancedReleaseUnlockId(cluster);
		if ("advanced_release".equals(category) && !advancedReleaseOwner.isEmpty() && !owners.contains(advancedReleaseOwner)) {
			owners.add(advancedReleaseOwner);
			builder.ownerUnlock(advancedReleaseOwner);
		}
		// Owner unlocks are never granted by advanced_release nodes, whatever the caller asked
		// for.
		addUseUnlocks(requirement, builder, owners, grantOwnerUnlocks && !"advanced_release".equals(category));
		register(builder.build());
	}

	/**
	 * Grants each use unlock, except that owner unlocks are skipped unless grantOwnerUnlocks is
	 * true, and records the granted ids as completion unlocks. Example: use ids [A, B] with owners
	 * [A] and the flag false grant and complete only B. With use ids [A] and owners [A], nothing
	 * is granted or completed. The empty-grants branch adds only non-owner ids.
	 */
	private static void addUseUnlocks(JutsuRequirement requirement, JutsuTreeNode.Builder builder, List<String> ownerUnlocks, boolean grantOwnerUnlocks) {
		List<String> useIds = getUseUnlockIds(requirement);
		Set<String> ownerSet = new HashSet<String>(ownerUnlocks);
		List<String> grants = new ArrayList<String>();
		for (String unlockId : useIds) {
			if (!grantOwnerUnlocks && ownerSet.contains(unlockId))
				continue;
			grants.add(unlockId);
			builder.grantUnlock(unlockId);
		}
		if (grants.isEmpty()) {
			for (String unlockId : useIds) {
				if (!ownerSet.contains(unlockId))
					builder.completionUnlock(unlockId);
			}
		} else {
			for (String unlockId : grants)
				builder.completionUnlock(unlockId);
		}
	}

	/**
	 * Returns use-unlock ids in their original order, without empties or repeats.
	 */
	private static List<String> getUseUnlockIds(JutsuRequirement requirement) {
		List<String> ids = new ArrayList<String>();
		for (JutsuRequirement.UnlockRequirement unlock : requirement.getUseUnlocks()) {
			if (!unlock.getId().isEmpty() && !ids.contains(unlock.getId()))
				ids.add(unlock.getId());
		}
		return ids;
	}

	/**
	 * Owners come from the visibility unlocks. If there are none, the first use unlock's id stands
	 * in, so a requirement that has only use unlocks is owned by its first one. The result is
	 * empty when both lists are empty.
	 */
	private static List<String> getOwnerUnlockIds(JutsuRequirement requirement) {
		List<String> ids = new ArrayList<String>();
		for (JutsuRequirement.UnlockRequirement unlock : requirement.getVisibilityUnlocks()) {
			if (!unlock.getId().isEmpty() && !ids.contains(unlock.getId()))
				ids.add(unlock.getId());
		}
		if (ids.isEmpty() && !requirement.getUseUnlocks().isEmpty()) {
			String id = requirement.getUseUnlocks().get(0).getId();
			if (!id.isEmpty())
				ids.add(id);
		}
		return ids;
	}

	/**
	 * Text starts with the JP price, or "Free node" for cost 0 or below. The scaled chakra cost is
	 * added only when the raw cost is positive. Example: cost 2 with a scaled cost of 12.50 gives
	 * "Costs 2 JP. Costs 12.5 chakra to use."
	 */
	private static String defaultDescription(JutsuRequirement requirement, int cost) {
		StringBuilder builder = new StringBuilder();
		if (cost <= 0)
			builder.append("Free node");
		else
			builder.append("Costs ").append(cost).append(" JP");
		if (requirement.getChakraCost() > 0) {
			String chakraCost = formatChakraAmount(JutsuCombatService.getScaledBaseMoveCost(requirement.getChakraCost()));
			// The requirement displayed as "Rock Armor" gets a fixed behaviour sentence ahead of
			// its chakra cost.
			if ("Rock Armor".equals(requirement.getDisplayName())) {
				builder.append(". ").append(
						"Forms a stone shell that absorbs damage, cannot be refreshed while active, and enters a 50-second cooldown when it ends.").append(" Costs ").append(chakraCost)
						.append(" chakra to use");
			} else {
				builder.append(". Costs ").append(chakraCost).append(" chakra to use");
			}
		}
		builder.append(".");
		// tailed_beast_stage_1 gets two extra lines after the closing period.
		if ("tailed_beast_stage_1".equals(requirement.getId())) {
			builder.append("\nRequires: Lore-assigned Tailed Beast").append("\nTailed Beasts are assigned through server lore this season.");
		}
		return builder.toString();
	}

	/**
	 * stripTrailingZeros turns 12.50 into 12.5. toPlainString is needed because 30.0 strips to
	 * 3E+1, which it prints as "30".
	 */
	private static String formatChakraAmount(double value) {
		return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
	}

	/**
	 * Basic and advanced releases share the "natures" tree. Any other non-empty category is its
	 * own tree key, and null or empty falls back to "clan".
	 */
	private static String treeKeyForCategory(String category) {
		if ("basic_nature".equals(category) || "advanced_release".equals(category))
			return "natures";
		return category == null || category.isEmpty() ? "clan" : category;
	}

	/**
	 * Null or empty categories fall back to the generic kind "jutsu".
	 */
	private static String nodeKindForCategory(String category) {
		if ("basic_nature".equals(category))
			return "nature_jutsu";
		if ("advanced_release".equals(category))
			return "advanced_jutsu";
		return category == null || category.isEmpty() ? "jutsu" : category;
	}

	/**
	 * Nature-tree nodes rank one level higher than others: 3 without prerequisites and 2 with
	 * them, against 2 and 1 elsewhere.
	 */
	private static int getLabelPriority(String category, String[] prerequisiteIds) {
		if ("basic_nature".equals(category) || "advanced_release".equals(category))
			return prerequisiteIds == null || prerequisiteIds.length == 0 ? 3 : 2;
		return prerequisiteIds == null || prerequisiteIds.length == 0 ? 2 : 1;
	}

	/**
	 * Returns the last node of each basic nature chain, which advanced releases attach to, or ""
	 * for an unknown key.
	 */
	private static String getNatureAnchorNodeId(String natureKey) {
		if ("fire".equals(natureKey))
			return "fire_destroyer_flame";
		if ("water".equals(natureKey))
			return "water_release_water_dragon";
		if ("earth".equals(natureKey))
			return "earth_release_rock_armor";
		if ("lightning".equals(natureKey))
			return "lightning_release_static_force";
		if ("wind".equals(natureKey))
			return "wind_release_breakthrough";
		return "";
	}

	/**
	 * Returns the visual root id for a basic nature, or "" for an unknown key.
	 */
	private static String getNatureRootNodeId(String natureKey) {
		if ("fire".equals(natureKey))
			return "nature_root_fire";
		if ("water".equals(natureKey))
			return "nature_root_water";
		if ("earth".equals(natureKey))
			return "nature_root_earth";
		if ("lightning".equals(natureKey))
			return "nature_root_lightning";
		if ("wind".equals(natureKey))
			return "nature_root_wind";
		return "";
	}

	/**
	 * Returns the visual root id for an advanced release cluster, or "" for an unknown cluster.
	 */
	private static String getAdvancedRootNodeId(String cluster) {
		if ("lava".equals(cluster))
			return "advanced_root_lava";
		if ("boil".equals(cluster))
			return "advanced_root_boil";
		if ("ice".equals(cluster))
			return "advanced_root_ice";
		if ("scorch".equals(cluster))
			return "advanced_root_scorch";
		if ("dust".equals(cluster))
			return "advanced_root_dust";
		if ("magnet".equals(cluster))
			return "advanced_root_magnet";
		return "";
	}

	/**
	 * Unlock id that owns each advanced release cluster; "" for any other cluster makes
	 * registerRequirementNode add no owner.
	 */
	private static String getAdvancedReleaseUnlockId(String cluster) {
		if ("lava".equals(cluster))
			return "iceeramen:lava_release";
		if ("boil".equals(cluster))
			return "iceeramen:boil_release";
		if ("ice".equals(cluster))
			return "iceeramen:ice_release";
		if ("scorch".equals(cluster))
			return "iceeramen:scorch";
		if ("dust".equals(cluster))
			return "iceeramen:dust_release";
		if ("magnet".equals(cluster))
			return "iceeramen:magnet_release";
		return "";
	}

	/**
	 * A repeated category replaces the earlier centre.
	 */
	private static void registerCategoryCenter(String category, double x, double y) {
		CATEGORY_CENTERS.put(category, new double[] { x, y });
	}

	/**
	 * Each node id must be non-empty and unique. A second registration of the same id throws
	 * instead of replacing the first node.
	 */
	private static void register(JutsuTreeNode node) {
		if (node == null)
			throw new IllegalArgumentException("Cannot register a null jutsu tree node.");
		if (node.getId().isEmpty())
			throw new IllegalArgumentException("Cannot register a jutsu tree node with an empty id.");
		if (BY_ID.containsKey(node.getId()))
			throw new IllegalStateException("Duplicate jutsu tree node id: " + node.getId());
		BY_ID.put(node.getId(), node);
	}

	/**
	 * An alias needs a registered requirement, an existing target node and no earlier alias for
	 * the same requirement id; each violation throws.
	 */
	private static void registerRequirementNodeAlias(String requirementId, String nodeId) {
		if (requirementId == null || requirementId.isEmpty())
			throw new IllegalArgumentException("Cannot register an empty jutsu requirement tree alias.");
		if (JutsuRequirementRegistry.get(requirementId) == null)
			throw new IllegalStateException("Jutsu tree alias references unregistered requirement id: " + requirementId);
		if (!BY_ID.containsKey(nodeId))
			throw new IllegalStateException("Jutsu tree alias " + requirementId + " references missing node " + nodeId + ".");
		if (REQUIREMENT_NODE_ALIASES.containsKey(requirementId))
			throw new IllegalStateException("Duplicate jutsu requirement tree alias: " + requirementId);
		REQUIREMENT_NODE_ALIASES.put(requirementId, nodeId);
	}

	/**
	 * Runs after all registration so that references to nodes registered later resolve.
	 * Clan-mission nodes must also carry a registered requirement, cost 0 and server-only
	 * completion.
	 */
	private static void validateRegistry() {
		for (JutsuTreeNode node : BY_ID.values()) {
			for (String prerequisiteId : node.getPrerequisiteNodeIds())
				requireNodeReference(node, prerequisiteId, "prerequisite");
			for (String visualParentId : node.getVisualParentNodeIds())
				requireNodeReference(node, visualParentId, "visual parent");
			if (node.isClanMissionAcquired()) {
				JutsuRequirement requirement = JutsuRequirementRegistry.get(node.getRequirementId());
				if (!node.isServerOnlyCompletion() || node.getCost() != 0 || requirement == null)
					throw new IllegalStateException("Clan mission tree node " + node.getId() + " must reference a registered requirement and be free and server-only.");
			}
		}
	}

	/**
	 * Rejects null or empty references as well as ids absent from the map, naming the node and the
	 * reference type in the message.
	 */
	private static void requireNodeReference(JutsuTreeNode node, String referencedNodeId, String referenceType) {
		if (referencedNodeId == null || referencedNodeId.isEmpty())
			throw new IllegalStateException("Jutsu tree node " + node.getId() + " has an empty " + referenceType + " reference.");
		if (!BY_ID.containsKey(referencedNodeId))
			throw new IllegalStateException("Jutsu tree node " + node.getId() + " references missing " + referenceType + " node " + referencedNodeId + ".");
	}
}
