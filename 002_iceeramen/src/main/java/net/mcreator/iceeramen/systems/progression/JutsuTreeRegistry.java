/*
 * Builds a fixed catalog of jutsu tree nodes once, inside a static initializer, and after that
 * only serves lookups. Most nodes borrow their display name, icon and owner and use unlocks from a
 * JutsuRequirement in JutsuRequirementRegistry. Other nodes are visual roots, with no requirement,
 * that group branches on screen. Nodes are registered in this order: nature roots, basic and
 * advanced nature branches, mode, clan, kage clan, then academy nodes. Two validation passes run
 * afterwards: one makes sure each non-exempt requirement has a node or alias, and one makes sure
 * each prerequisite and visual-parent id resolves. Because the checks come last, a node may name a
 * parent that is registered later, and any failure aborts class initialization.
 */
package net.mcreator.iceeramen.systems.progression;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.mcreator.iceeramen.systems.jutsu.OuterPathRules;
import net.mcreator.iceeramen.systems.kage.KageClanId;
import net.mcreator.iceeramen.systems.kage.KageClanProgression;

/**
 * Static-only registry, filled once in the static block below; a throw anywhere in that block
 * makes class initialization fail, so the first access from another class surfaces the error.
 */
public final class JutsuTreeRegistry {
	/**
	 * Public zoom value for the clan tree view; nothing in this class reads it.
	 */
	public static final float CLAN_DEFAULT_TREE_ZOOM = 0.30F;
	/**
	 * Six labels, read by index together with CLAN_TIER_BAND_ROWS: label i names the band whose y
	 * range is row i.
	 */
	public static final String[] CLAN_TIER_BAND_LABELS = {
			"COMMON CLANS",
			"UNCOMMON CLANS",
			"RARE CLANS",
			"EPIC CLANS",
			"LEGENDARY CLANS",
			"MYTHIC CLANS"
	};

	/**
	 * Each pair is a first and last y, with first not greater than last in all six entries, and
	 * each end matches a clan root y registered below. Example: band 0 runs from 640 (Nara) to
	 * 1180 (Tenten), with Aburame at 820 and Iburi at 1000 between them. The last two bands each
	 * start and end on one root, Tsuchigumo at 3260 and Lee at 3580.
	 */
	public static final int[][] CLAN_TIER_BAND_ROWS = {
			{640, 1180},
			{1500, 1680},
			{1940, 2260},
			{2580, 2940},
			{3260, 3260},
			{3580, 3580}
	};
	/** The x of every clan root registered below. */
	public static final int CLAN_TIER_BAND_ROOT_X = -1120;
	/**
	 * Public zoom value for the mode tree view; nothing in this class reads it.
	 */
	public static final float MODE_DEFAULT_TREE_ZOOM = 0.66F;
	/**
	 * Mission ids passed to clanMissionAcquisition on the clan mission nodes of the Sasuke and
	 * Itachi branches.
	 */
	public static final String SASUKE_CHIDORI_TRAINING_MISSION_ID = "iceeramen:sasuke_chidori_training";
	public static final String SASUKE_CHIDORI_CURRENT_MASTERY_MISSION_ID = "iceeramen:sasuke_chidori_current_mastery";
	public static final String SASUKE_SEVERING_BONDS_MISSION_ID = "iceeramen:sasuke_severing_bonds";
	public static final String SASUKE_SURPASSING_THE_SERPENT_MISSION_ID = "iceeramen:sasuke_surpassing_the_serpent";
	/**
	 * This one id is used by two nodes, sasuke_ms and sasuke_uchiha_flame_control, so a single
	 * mission feeds both of them.
	 */
	public static final String SASUKE_FATED_BROTHERS_MISSION_ID = "iceeramen:sasuke_fated_brothers";
	public static final String ITACHI_SHACKLING_STAKES_MISSION_ID = "iceeramen:itachi_shackling_stakes_mission";
	public static final String ITACHI_MANGEKYO_AWAKENING_MISSION_ID = "iceeramen:itachi_mangekyo_awakening";
	public static final String ITACHI_NIGHT_OF_TRAGEDY_MISSION_ID = "iceeramen:itachi_night_of_tragedy";
	/**
	 * JP cost given to every node made by registerClanMissionRequirementNode; for those nodes
	 * validateRegistry only rejects negative costs.
	 */
	public static final int CLAN_MISSION_MOVE_JP_COST = 2;
	/**
	 * Public constant with no reader in this class.
	 */
	public static final int CLAN_MOVE_MIN_JP_COST = 2;
	/**
	 * Costs for the Hyuga Revolving Heaven and Sixty-Four Palms nodes, kept public so other code
	 * can read the same numbers.
	 */
	public static final int HYUGA_REVOLVING_HEAVEN_JP = 3;
	public static final int HYUGA_SIXTY_FOUR_PALMS_JP = 4;

	/**
	 * Node id to node, in insertion order, so all() and the fallback scan in getNodeForRequirement
	 * both walk nodes in the order they were registered. Only register() writes to it.
	 */
	private static final Map<String, JutsuTreeNode> BY_ID = new LinkedHashMap<>();
	/**
	 * Maps a requirement id to a node id that differs from it, for requirements that have no node
	 * of their own name; only "susanoo" is added in this class.
	 */
	private static final Map<String, String> REQUIREMENT_NODE_ALIASES = new LinkedHashMap<>();
	/**
	 * Category to an {x, y} pair; the getters return 0.0 for any category missing here.
	 */
	private static final Map<String, double[]> CATEGORY_CENTERS = new LinkedHashMap<>();

	static {
		// Explicit 0,0 entries give the same result as leaving the category out, because the
		// getters fall back to 0.0; only "clan" and "mode" are moved off the origin.
		registerCategoryCenter("natures", 0.0, 0.0);
		registerCategoryCenter("basic_nature", 0.0, 0.0);
		registerCategoryCenter("advanced_release", 0.0, 0.0);
		registerCategoryCenter("clan", -960.0, -450.0);
		registerCategoryCenter("mode", -100.0, -260.0);
		registerCategoryCenter("kage_clan", 0.0, 0.0);

		registerNatureRoots();

		registerBasicNatureBranches();
		registerAdvancedReleaseRoots();
		registerAdvancedReleaseBranches();
		registerModeTreeBranches();
		registerClanTreeBranches();
		registerKageClanBranches();
		// Academy nodes are appended last; if one of their ids matches an earlier node, register
		// throws on the duplicate.
		for (JutsuTreeNode node : AcademyJutsuRegistration.treeNodes()) {
			register(node);
		}
		// Runs only after every register call, because it checks BY_ID and the alias map for each
		// requirement.
		validateNoImplicitTreeBranches();
		validateRegistry();
	}

	/**
	 * No instances; all state is static.
	 */
	private JutsuTreeRegistry() {
	}

	/**
	 * Returns a read-only view of BY_ID in registration order; callers cannot add or remove nodes
	 * through it.
	 */
	public static Map<String, JutsuTreeNode> all() {
		return Collections.unmodifiableMap(BY_ID);
	}

	/**
	 * Exact node-id lookup; returns null for an unknown id.
	 */
	public static JutsuTreeNode get(String nodeId) {
		return BY_ID.get(nodeId);
	}

	/**
	 * Resolves a requirement id to its tree node in three steps: the alias map, then a node with
	 * the same id, then a registration-order scan for the first node bound to that requirement.
	 * Example: "susanoo" resolves through its alias to susanoo_stage_1. "rinnegan_almighty_push"
	 * matches the node of that exact id directly, even though a Rinnegan path node with a
	 * different id also uses that requirement. Null or empty input returns null.
	 */
	public static JutsuTreeNode getNodeForRequirement(String requirementId) {
		if (requirementId == null || requirementId.isEmpty()) {
			return null;
		}
		// The alias check comes first, so an alias takes priority even if a node with the
		// requirement's id exists.
		String aliasedNodeId = REQUIREMENT_NODE_ALIASES.get(requirementId);
		if (aliasedNodeId != null) {
			return get(aliasedNodeId);
		}
		JutsuTreeNode direct = get(requirementId);
		// A node whose id equals the query is used only if it is bound to that same requirement or
		// has an empty requirement id; otherwise the code falls through to the scan.
		if (direct != null && (requirementId.equals(direct.getRequirementId()) || direct.getRequirementId().isEmpty())) {
			return direct;
		}
		// When several nodes share a requirement, the first one registered wins.
		for (JutsuTreeNode node : BY_ID.values()) {
			if (requirementId.equals(node.getRequirementId())) {
				return node;
			}
		}
		return null;
	}

	/**
	 * Horizontal centre of a category; 0.0 when the category was never registered.
	 */
	public static double getCategoryCenterX(String category) {
		double[] center = CATEGORY_CENTERS.get(category);
		return center == null ? 0.0 : center[0];
	}

	/**
	 * Vertical centre of a category; 0.0 when the category was never registered.
	 */
	public static double getCategoryCenterY(String category) {
		double[] center = CATEGORY_CENTERS.get(category);
		return center == null ? 0.0 : center[1];
	}

	/**
	 * Five basic nature chains. Each chain's first node has no prerequisites, so getLabelPriority
	 * gives it 3 and registerRequirementNode links it visually to its nature root. Later nodes
	 * each require the previous node. The nature's own release unlock is passed as the owner, with
	 * granting off.
	 */
	private static void registerBasicNatureBranches() {
		registerRequirementNode("fire_phoenix_flower", "basic_nature", "fire", 0, 0, -285, new String[] {}, new String[] {"iceeramen:fire_release"}, false);
		registerRequirementNode("fire_great_fireball", "basic_nature", "fire", 1, 0, -405, new String[] {"fire_phoenix_flower"}, new String[] {"iceeramen:fire_release"}, false);
		registerRequirementNode("fire_destroyer_flame", "basic_nature", "fire", 2, 0, -525, new String[] {"fire_great_fireball"}, new String[] {"iceeramen:fire_release"}, false);

		// Costs here go 0, 2, 3, and earth further down goes 0, 1, 3, so costs are set per node
		// rather than stepped by one.
		registerRequirementNode("water_release_shark_bullet", "basic_nature", "water", 0, -405, -115, new String[] {}, new String[] {"iceeramen:water_release"}, false);
		registerRequirementNode("water_release_water_dragon", "basic_nature", "water", 2, -560, -175, new String[] {"water_release_shark_bullet"}, new String[] {"iceeramen:water_release"}, false);
		registerRequirementNode("water_release_colliding_wave", "basic_nature", "water", 3, -715, -235, new String[] {"water_release_water_dragon"}, new String[] {"iceeramen:water_release"}, false);

		registerRequirementNode("earth_release_earth_spikes", "basic_nature", "earth", 0, -300, 295, new String[] {}, new String[] {"iceeramen:earth_release"}, false);
		registerRequirementNode("earth_release_rock_armor", "basic_nature", "earth", 1, -430, 405, new String[] {"earth_release_earth_spikes"}, new String[] {"iceeramen:earth_release"}, false);
		registerRequirementNode("earth_release_sandwich", "basic_nature", "earth", 3, -560, 515, new String[] {"earth_release_rock_armor"}, new String[] {"iceeramen:earth_release"}, false);

		registerRequirementNode("lightning_release_lightning_ball", "basic_nature", "lightning", 0, 300, 295, new String[] {}, new String[] {"iceeramen:lightning_release"}, false);
		registerRequirementNode("lightning_release_static_force", "basic_nature", "lightning", 1, 430, 405, new String[] {"lightning_release_lightning_ball"}, new String[] {"iceeramen:lightning_release"}, false);

		registerRequirementNode("wind_release_vacuum_wave", "basic_nature", "wind", 0, 405, -115, new String[] {}, new String[] {"iceeramen:wind_release"}, false);
		registerRequirementNode("wind_release_breakthrough", "basic_nature", "wind", 2, 560, -175, new String[] {"wind_release_vacuum_wave"}, new String[] {"iceeramen:wind_release"}, false);
	}

	/**
	 * Each advanced release branch starts from one or more basic nodes. Its first jutsu requires
	 * all of those parents and costs the given root cost. Each later jutsu requires only the
	 * previous one and costs 3. Positions come from the given table in order.
	 */
	private static void registerAdvancedReleaseBranches() {
		registerAdvancedBranchPositions("lava", 2, new String[] {"fire_destroyer_flame", "earth_release_rock_armor"}, new String[] {"fire", "earth"}, new int[][] {{-845, 95}, {-980, 70}}, new String[] {"lava_release_scorching_stream_rock", "lava_release_quicklime_congealing"});
		registerAdvancedBranchPositions("boil", 2, new String[] {"fire_destroyer_flame", "water_release_water_dragon"}, new String[] {"fire", "water"}, new int[][] {{-540, -420}, {-650, -510}}, new String[] {"boil_skilled_mist", "boil_steam_explosion"});
		// Ice is given one position and one id, so only the spear comes from this helper; the next
		// two ice nodes are registered by hand.
		registerAdvancedBranchPositions("ice", 2, new String[] {"water_release_water_dragon", "wind_release_breakthrough"}, new String[] {"water", "wind"}, new int[][] {{-100, -760}}, new String[] {"ice_shattering_ice_spear"});
		// This uses the 10-argument overload with no nature keys and no owners, but
		// registerRequirementNode still adds iceeramen:ice_release as owner because the category
		// is advanced_release.
		registerRequirementNode("ice_sword", "advanced_release", "ice", 3, 120, -835, new String[] {"ice_shattering_ice_spear"}, new String[] {}, new String[] {}, false);
		registerRequirementNode("ice_demonic_ice_mirrors", "advanced_release", "ice", 3, 340, -760, new String[] {"ice_sword"}, new String[] {}, new String[] {}, false);
		registerAdvancedBranchPositions("scorch", 2, new String[] {"fire_destroyer_flame", "wind_release_breakthrough"}, new String[] {"fire", "wind"}, new int[][] {{560, -420}, {690, -510}}, new String[] {"scorch_extremely_steaming_murder", "scorch_great_steaming_blast"});
		registerAdvancedBranchPositions("magnet", 2, new String[] {"wind_release_breakthrough", "earth_release_rock_armor"}, new String[] {"wind", "earth"}, new int[][] {{845, 95}, {980, 70}}, new String[] {"magnet_black_iron", "magnet_iron_sand_gathering_assault"});
		registerAdvancedBranchPositions("storm", 3, new String[] {"water_release_water_dragon", "lightning_release_static_force"}, new String[] {"water", "lightning"}, new int[][] {{845, 455}, {980, 480}}, new String[] {"storm_laser_circus", "storm_black_panther"});
		// The helper makes c1_spiders at the root cost of 3 and c1_birds at 3. The following lines
		// extend the chain by hand with costs 4, 5 and 5.
		registerAdvancedBranchPositions("explosion", 3, new String[] {"earth_release_rock_armor", "lightning_release_static_force"}, new String[] {"earth", "lightning"}, new int[][] {{-280, 840}, {-140, 925}}, new String[] {"explosion_c1_spiders", "explosion_c1_birds"});
		registerRequirementNode("explosion_c2_dragon", "advanced_release", "explosion", 4, 0, 960, new String[] {"explosion_c1_birds"}, new String[] {}, new String[] {}, false);
		registerRequirementNode("explosion_c3", "advanced_release", "explosion", 5, 140, 925, new String[] {"explosion_c2_dragon"}, new String[] {}, new String[] {}, false);
		registerRequirementNode("explosion_c4_karura", "advanced_release", "explosion", 5, 280, 840, new String[] {"explosion_c3"}, new String[] {}, new String[] {}, false);
		// Dust has three parent anchors and three positions, so its first node requires fire, wind
		// and earth anchors together.
		registerAdvancedBranchPositions("dust", 3, new String[] {"fire_destroyer_flame", "wind_release_breakthrough", "earth_release_rock_armor"}, new String[] {"fire", "wind", "earth"}, new int[][] {{-170, -95}, {0, 165}, {170, -95}}, new String[] {"dust_primitive_world_cylinder", "dust_primitive_world_cube", "dust_primitive_world_drill"});
	}

	/**
	 * Visual-only roots, one per basic nature, at cost 0; the basic chains attach to them through
	 * getNatureRootNodeId.
	 */
	private static void registerNatureRoots() {
		registerNatureRoot("nature_root_fire", "Fire Release", "fire", 0, -165, "textures/items/firerelease_icon.png");
		registerNatureRoot("nature_root_water", "Water Release", "water", -240, -55, "textures/items/waterrelease_icon.png");
		registerNatureRoot("nature_root_wind", "Wind Release", "wind", 240, -55, "textures/items/windrelease_icon.png");
		registerNatureRoot("nature_root_earth", "Earth Release", "earth", -185, 195, "textures/items/earthrelease_icon.png");
		registerNatureRoot("nature_root_lightning", "Lightning Release", "lightning", 185, 195, "textures/items/lightningrelease_icon.png");
	}

	/**
	 * Builds a free, visual-only root in the "natures" tree and uses the nature key as its
	 * cluster; the description is derived from the display name.
	 */
	private static void registerNatureRoot(String id, String displayName, String cluster, int x, int y, String iconTexturePath) {
		register(JutsuTreeNode.builder(id, displayName)
				.category("nature_root")
				.tree("natures")
				.cluster(cluster)
				.nodeKind("nature_root")
				.labelPriority(3)
				.cost(0)
				.position(x, y)
				.iconTexture(iconTexturePath)
				.description(displayName + " path root.")
				.visualOnly()
				.build());
	}

	/**
	 * Roots for the eight advanced releases. Each lists the basic natures it depends on; these
	 * become parentNature entries and visual links to that nature's anchor node.
	 */
	private static void registerAdvancedReleaseRoots() {
		registerAdvancedReleaseRoot("advanced_root_lava", "Lava Release", "lava", -705, 120, "textures/items/nature_icon_lava.png", new String[] {"fire", "earth"});
		registerAdvancedReleaseRoot("advanced_root_boil", "Boil Release", "boil", -430, -330, "textures/items/nature_icon_boil.png", new String[] {"fire", "water"});
		registerAdvancedReleaseRoot("advanced_root_ice", "Ice Release", "ice", 0, -655, "textures/items/nature_icon_ice.png", new String[] {"water", "wind"});
		registerAdvancedReleaseRoot("advanced_root_scorch", "Scorch Release", "scorch", 430, -330, "textures/items/nature_icon_scorch.png", new String[] {"fire", "wind"});
		registerAdvancedReleaseRoot("advanced_root_magnet", "Magnet Release", "magnet", 705, 120, "textures/items/nature_icon_magnet.png", new String[] {"wind", "earth"});
		registerAdvancedReleaseRoot("advanced_root_storm", "Storm Release", "storm", 705, 430, "textures/items/nature_icon_storm.png", new String[] {"water", "lightning"});
		registerAdvancedReleaseRoot("advanced_root_explosion", "Explosion Release", "explosion", 0, 760, "textures/items/nature_icon_explosion.png", new String[] {"earth", "lightning"});
		registerAdvancedReleaseRoot("advanced_root_dust", "Dust Release", "dust", 0, 0, "textures/items/nature_icon_dust.png", new String[] {"fire", "wind", "earth"});
	}

	/**
	 * For each parent nature key, the root records the key as a parentNature and, when
	 * getNatureAnchorNodeId knows the key, draws a visual link to the anchor. Example: lava with
	 * fire and earth links to fire_destroyer_flame and earth_release_rock_armor. An unknown key
	 * still records the parentNature but adds no link.
	 */
	private static void registerAdvancedReleaseRoot(String id, String displayName, String cluster, int x, int y, String iconTexturePath, String[] parentNatureKeys) {
		JutsuTreeNode.Builder builder = JutsuTreeNode.builder(id, displayName)
				.category("advanced_root")
				.tree("natures")
				.cluster(cluster)
				.nodeKind("advanced_root")
				.labelPriority(3)
				.cost(0)
				.position(x, y)
				.iconTexture(iconTexturePath)
				.description(displayName + " path root. Complete its parent nature branches to begin this release.")
				.visualOnly();
		for (String natureKey : parentNatureKeys) {
			builder.parentNature(natureKey);
			String visualParent = getNatureAnchorNodeId(natureKey);
			if (!visualParent.isEmpty()) {
				builder.visualParent(visualParent);
			}
		}
		register(builder.build());
	}

	/**
	 * Mode tree: three visual roots with the nodes beneath them. Here progression order comes from
	 * visual parents and external acquisition sources, and many nodes have no prerequisites at
	 * all.
	 */
	private static void registerModeTreeBranches() {
		registerVisualTreeRoot("mode_root_tailed_beast", "Tailed Beast Forms", "mode", "tailed_beast", 170, -125, "textures/screens/cloak_copy.png",
				"Lore grants unlock Stage 1 Cloak. Train while transformed: Stage 2 at 20 hours, Stage 3 Bone Mode at 50, maximum bone mastery at 80. Full Beast Form unlocks at 100 hours for all nine beasts. Advance unlocked tails and stages with =.");
		// The four tailed beast stages are chained only by visual parents. Each has an empty
		// prerequisite list and cost 0, so defaultDescription gives them "Free node".
		registerExplicitRequirementNode("tailed_beast_stage_1", "mode", "tailed_beast", 0, 35, -235, new String[] {}, new String[] {"mode_root_tailed_beast"});
		registerExplicitRequirementNode("tailed_beast_stage_2", "mode", "tailed_beast", 0, 170, -345, new String[] {}, new String[] {"tailed_beast_stage_1"});
		registerExplicitRequirementNode("tailed_beast_stage_3", "mode", "tailed_beast", 0, 305, -455, new String[] {}, new String[] {"tailed_beast_stage_2"});
		registerExplicitRequirementNode("tailed_beast_mode", "mode", "tailed_beast", 0, 440, -565, new String[] {}, new String[] {"tailed_beast_stage_3"});

		registerVisualTreeRoot("mode_root_sage", "Sage Modes", "mode", "sage", -220, -125, "textures/items/perfectsagemode.png",
				"Each Sage Mode is earned independently from a Sage Mode Store roll or a 1% reward roll from its corresponding hourly world boss.");
		// Sage modes come from an external source, "hourly_sage_boss", with a per-mode id. They
		// have no prerequisites and hang visually from the sage root.
		registerExternalRequirementNode("sage_imperfect_toad", "sage_imperfect_toad", "mode", "sage", -570, -245, new String[] {}, new String[] {"mode_root_sage"}, "hourly_sage_boss", "hourly_sage_imperfect_toad");
		registerExternalRequirementNode("sage_perfect_toad", "sage_perfect_toad", "mode", "sage", -420, -355, new String[] {}, new String[] {"mode_root_sage"}, "hourly_sage_boss", "hourly_sage_perfect_toad");
		// Sage jutsu require and hang from the specific sage mode they belong to; the costs 2, 4
		// and 6 are passed directly.
		registerExplicitRequirementNode("sage_art_frog_call", "mode", "sage", 2, -810, -245, new String[] {"sage_imperfect_toad"}, new String[] {"sage_imperfect_toad"});
		registerExplicitRequirementNode("sage_frog_kumite", "mode", "sage", 2, -660, -410, new String[] {"sage_perfect_toad"}, new String[] {"sage_perfect_toad"});
		registerExplicitRequirementNode("sage_gamabunta_summon", "mode", "sage", 6, -660, -575, new String[] {"sage_perfect_toad"}, new String[] {"sage_perfect_toad"});

		// Names sage_snake before it is registered two lines down; this works because references
		// are checked only in validateRegistry.
		registerExplicitRequirementNode("sage_manda_summon", "mode", "sage", 6, -240, -575, new String[] {"sage_snake"}, new String[] {"sage_snake"});
		registerExplicitRequirementNode("sage_gamakichi_summon", "mode", "sage", 4, -810, -125, new String[] {"sage_imperfect_toad"}, new String[] {"sage_imperfect_toad"});
		registerExternalRequirementNode("sage_snake", "sage_snake", "mode", "sage", -240, -440, new String[] {}, new String[] {"mode_root_sage"}, "hourly_sage_boss", "hourly_sage_snake");

		registerExplicitRequirementNode("sage_wood_golem_summon", "mode", "sage", 6, -60, -535, new String[] {"sage_hashirama"}, new String[] {"sage_hashirama"});
		registerExternalRequirementNode("sage_hashirama", "sage_hashirama", "mode", "sage", -60, -405, new String[] {}, new String[] {"mode_root_sage"}, "hourly_sage_boss", "hourly_sage_hashirama");

		registerExplicitRequirementNode("sage_dragon_summon", "mode", "sage", 6, 145, -700, new String[] {"sage_dragon"}, new String[] {"sage_dragon"});
		registerExternalRequirementNode("sage_dragon", "sage_dragon", "mode", "sage", 145, -565, new String[] {}, new String[] {"mode_root_sage"}, "hourly_sage_boss", "hourly_sage_dragon");

		// This root's visual parent is the clan node "tenseigan", which is registered later in
		// registerClanTreeBranches, so the mode and clan trees are linked across categories.
		registerVisualTreeRoot("mode_root_tenseigan", "Tenseigan Forms", "mode", "tenseigan", 330, -125, "textures/items/tenseigan_symbol.png",
				"Hyuga evolution forms earned from lifetime Hyuga clan-roll awards.", new String[] {"tenseigan"});
		// Two nodes are bound to the tenseigan_chakra_mode requirement: this one and
		// hyuga_tenseigan_chakra_mode_path. This one draws lines from both the mode root and the
		// Hyuga path node, and a requirement lookup returns this one because its id matches
		// directly.
		registerExternalRequirementNode("tenseigan_chakra_mode", "tenseigan_chakra_mode", "mode", "tenseigan", 330, -265, new String[] {}, new String[] {"mode_root_tenseigan", "hyuga_tenseigan_chakra_mode_path"}, "hyuga_rolls", "tenseigan_chakra_mode");
	}

	/**
	 * One visual root per KageClanId, starting at x = -520 and stepping 260 to the right. Two
	 * requirement nodes sit at x ± 55, y = -145 under each root. Example: the second clan's root
	 * is at -260, with its nodes at -315 and -205.
	 */
	private static void registerKageClanBranches() {
		int x = -520;
		for (KageClanId clan : KageClanId.values()) {
			String rootId = "kage_root_" + clan.getId();
			JutsuTreeNode.Builder root = JutsuTreeNode.builder(rootId, clan.getTitle())
					.category("kage_clan_root").tree("kage_clan").cluster(clan.getId())
					.nodeKind("kage_clan_root").labelPriority(3).cost(0)
					.position(x, 0.0).iconTexture(clan.getIconTexture())
					.description(clan.getTitle() + " temporary progression branch.")
					.ownerUnlock(clan.getAccessUnlockId()).visualOnly();
			register(root.build());
			// requirementsFor must return at least two ids, because both the first and second
			// entries are read with no size check.
			List<String> requirements = KageClanProgression.requirementsFor(clan);
			registerExplicitRequirementNode(requirements.get(0), "kage_clan", clan.getId(), 2, x - 55, -145, new String[] {}, new String[] {rootId});
			registerExplicitRequirementNode(requirements.get(1), "kage_clan", clan.getId(), 2, x + 55, -145, new String[] {}, new String[] {rootId});
			x += 260;
		}
	}

	/**
	 * Clan tree. Uchiha sub-branches fan out from one root, Susanoo and Rinnegan roots bridge
	 * several branches, and the remaining clans each get a root at CLAN_TIER_BAND_ROOT_X with a
	 * short chain to the right.
	 */
	private static void registerClanTreeBranches() {
		// Uses the overload with no branch unlock, so the root's completion unlock is
		// iceeramen:uchiha itself and it grants nothing.
		registerClanRoot("clan_root_uchiha", "Uchiha", "uchiha", CLAN_TIER_BAND_ROOT_X, -420, "iceeramen:uchiha", "textures/screens/baseshariitem_copy.png");
		registerExplicitRequirementNode("base_sharingan", "clan", "uchiha", 2, -890, -420, new String[] {"clan_root_uchiha"}, new String[] {"clan_root_uchiha"});
		// The extra id is added as a grant after addUseUnlocks has run, so buying this node also
		// gives iceeramen:base_sharingan_unlock.
		registerExplicitRequirementNode("base_sharingan_itachi", "clan", "uchiha_itachi", 2, -890, -500, new String[] {"clan_root_uchiha"}, new String[] {"clan_root_uchiha"}, new String[] {"iceeramen:base_sharingan_unlock"});
		registerExplicitRequirementNode("uchiha_itachi_crow_genjutsu", "clan", "uchiha_itachi", 2, -650, -500, new String[] {"base_sharingan_itachi"}, new String[] {"base_sharingan_itachi"});
		registerExplicitRequirementNode("itachi_sharingan_coercion", "clan", "uchiha_itachi", 4, -650, -740, new String[] {"uchiha_itachi_crow_genjutsu"}, new String[] {"uchiha_itachi_crow_genjutsu"});
		registerExplicitRequirementNode("itachi_crow_clone", "clan", "uchiha_itachi", 5, -650, -980, new String[] {"itachi_sharingan_coercion"}, new String[] {"itachi_sharingan_coercion"});
		registerExplicitRequirementNode("itachi_crow_substitution", "clan", "uchiha_itachi", 6, -650, -1220, new String[] {"itachi_crow_clone"}, new String[] {"itachi_crow_clone"});
		// Itachi mission chain: each node requires and is drawn from the one before, costs
		// CLAN_MISSION_MOVE_JP_COST and is tied to its mission id.
		registerClanMissionRequirementNode("itachi_shackling_stakes", ITACHI_SHACKLING_STAKES_MISSION_ID, "uchiha_itachi", "Itachi", -410, -500, "uchiha_itachi_crow_genjutsu");
		registerClanMissionRequirementNode("itachi_ms", ITACHI_MANGEKYO_AWAKENING_MISSION_ID, "uchiha_itachi", "Itachi", -170, -500, "itachi_shackling_stakes");
		registerClanMissionRequirementNode("itachi_amatersu_fireball", ITACHI_NIGHT_OF_TRAGEDY_MISSION_ID, "uchiha_itachi", "Itachi", 70, -500, "itachi_ms");
		registerExplicitRequirementNode("uchiha_sasuke_genjutsu", "clan", "uchiha_sasuke", 2, -650, -340, new String[] {"base_sharingan"}, new String[] {"base_sharingan"});
		// The short overload fills in cluster "uchiha_sasuke" and branch name "Sasuke", so the
		// Sasuke mission nodes need only an id, mission, position and prerequisite.
		registerClanMissionRequirementNode("sasuke_uchiha_chidori", SASUKE_CHIDORI_TRAINING_MISSION_ID, -410, -340, "uchiha_sasuke_genjutsu");
		registerClanMissionRequirementNode("sasuke_uchiha_chidori_current", SASUKE_CHIDORI_CURRENT_MASTERY_MISSION_ID, -170, -340, "sasuke_uchiha_chidori");
		registerClanMissionRequirementNode("sasuke_uchiha_chidori_spear", SASUKE_SEVERING_BONDS_MISSION_ID, 70, -340, "sasuke_uchiha_chidori_current");
		registerClanMissionRequirementNode("sasuke_uchiha_kirin", SASUKE_SURPASSING_THE_SERPENT_MISSION_ID, 310, -340, "sasuke_uchiha_chidori_spear");
		registerClanMissionRequirementNode("sasuke_ms", SASUKE_FATED_BROTHERS_MISSION_ID, 550, -340, "sasuke_uchiha_kirin");
		registerClanMissionRequirementNode("sasuke_uchiha_flame_control", SASUKE_FATED_BROTHERS_MISSION_ID, 790, -340, "sasuke_ms");
		registerObitoBranch();
		registerKakashiBranch();
		// Registered after both the Obito and Kakashi branches, although validation would also
		// accept it earlier.
		registerKakashiObitoComboNode(70, -220);

		// The Susanoo root hangs visually from four Mangekyo nodes across the Sasuke, Itachi,
		// Obito and Kakashi lines; these are visual links only.
		registerVisualTreeRoot("clan_root_susanoo", "Susanoo", "clan", "uchiha_susanoo", 1030, -420, "textures/screens/stage1susanoo_blue_copy.png",
				"Shared Susanoo progression. Any supported Mangekyo branch qualifies; more than one is not required.", new String[] {"sasuke_ms", "itachi_ms", "uchiha_obito_mangekyo", "uchiha_kakashi_mangekyo"});
		registerExternalRequirementNode("susanoo_stage_1", "susanoo_stage_1", "clan", "uchiha_susanoo", 1260, -420, new String[] {}, new String[] {"clan_root_susanoo"}, "uchiha_kills", "susanoo_stage_1");
		// Must follow the registration of susanoo_stage_1, because registerRequirementNodeAlias
		// checks BY_ID immediately instead of deferring to validation.
		registerRequirementNodeAlias("susanoo", "susanoo_stage_1");
		registerExternalRequirementNode("susanoo_stage_2", "susanoo_stage_2", "clan", "uchiha_susanoo", 1500, -420, new String[] {"susanoo_stage_1"}, new String[] {"susanoo_stage_1"}, "uchiha_kills", "susanoo_stage_2");
		registerExternalRequirementNode("susanoo_stage_3", "susanoo_stage_3", "clan", "uchiha_susanoo", 1740, -420, new String[] {"susanoo_stage_2"}, new String[] {"susanoo_stage_2"}, "uchiha_kills", "susanoo_stage_3");
		registerEternalMangekyoNode(1980, -420);
		registerAmaterasuFlameControlNode(2220, -180);
		registerExplicitRequirementNode("itachi_tsukuyomi", "clan", "uchiha_itachi", 8, 1980, -180, new String[] {"eternal_mangekyo_sharingan"}, new String[] {"eternal_mangekyo_sharingan"});
		// Passing the EMS unlock as a required unlock also keeps it out of this node's grants,
		// because registerExternalRequirementNode adds it to the non-granted list.
		registerExternalRequirementNode("susanoo_stage_4", "susanoo_stage_4", "clan", "uchiha_susanoo", 2220, -420, new String[] {"eternal_mangekyo_sharingan"}, new String[] {"eternal_mangekyo_sharingan"}, "uchiha_kills", "susanoo_stage_4", new String[] {"iceeramen:eternal_mangekyo_sharingan_unlock"});
		registerExternalRequirementNode("susanoo_stage_5", "susanoo_stage_5", "clan", "uchiha_susanoo", 2460, -420, new String[] {"susanoo_stage_4"}, new String[] {"susanoo_stage_4"}, "perfect_susanoo_quest", "susanoo_stage_5", new String[] {"iceeramen:eternal_mangekyo_sharingan_unlock"});
		// Weapon and bead nodes branch upward from their Susanoo stage and are bought with JP,
		// unlike the stages themselves.
		registerExplicitRequirementNode("susanoo_weapon_stage_3", "clan", "uchiha_susanoo", 2, 1740, -660, new String[] {"susanoo_stage_3"}, new String[] {"susanoo_stage_3"});
		registerExplicitRequirementNode("susanoo_yasaka_beads", "clan", "uchiha_susanoo", 2, 1740, -870, new String[] {"susanoo_weapon_stage_3"}, new String[] {"susanoo_weapon_stage_3"});
		registerExplicitRequirementNode("susanoo_weapon_stage_4", "clan", "uchiha_susanoo", 4, 2220, -660, new String[] {"susanoo_stage_4"}, new String[] {"susanoo_stage_4"});
		registerExplicitRequirementNode("susanoo_weapon_stage_5", "clan", "uchiha_susanoo", 6, 2460, -660, new String[] {"susanoo_stage_5"}, new String[] {"susanoo_stage_5"});

		// Owned branch root: the player needs both iceeramen:senju and the branch unlock to own
		// it, and completing it counts as the branch unlock. It grants nothing.
		registerOwnedClanBranchRoot("clan_root_senju", "Yamato", "senju_wood", CLAN_TIER_BAND_ROOT_X, -720, "iceeramen:senju", "iceeramen:senju_wood_branch", "textures/items/nature_icon_wood.png");
		registerExplicitRequirementNode("wood_arm_extension", "clan", "senju_wood", 2, -1120, -960, new String[] {"clan_root_senju"}, new String[] {"clan_root_senju"});
		registerExplicitRequirementNode("wood_locking_wall", "clan", "senju_wood", 2, -1120, -1200, new String[] {"wood_arm_extension"}, new String[] {"wood_arm_extension"});
		// External "yamato_rolls" node with no prerequisites, drawn from the Yamato root and
		// placed beside the locking wall.
		registerExternalRequirementNode("yamato_wood_clone_passive", "yamato_wood_clone_passive", "clan", "senju_wood", -1240, -1200, new String[] {}, new String[] {"clan_root_senju"}, "yamato_rolls", "yamato_wood_clone_passive");
		registerOwnedClanBranchRoot("clan_root_senju_hashirama", "Hashirama Senju", "senju_hashirama_wood", -880, -720, "iceeramen:senju", "iceeramen:senju_hashirama_wood_branch", "textures/items/clansymbolsenju.png");
		registerExplicitRequirementNode("deep_forest_emergence", "clan", "senju_hashirama_wood", 2, -880, -960, new String[] {"clan_root_senju_hashirama"}, new String[] {"clan_root_senju_hashirama"});
		registerExplicitRequirementNode("senju_wood_dragon", "clan", "senju_hashirama_wood", 2, -880, -1200, new String[] {"deep_forest_emergence"}, new String[] {"deep_forest_emergence"});
		// Rinnegan root drawn from the Uchiha root and both Senju branch roots; the actual
		// acquisition rule is on the hybrid node registered next.
		registerVisualTreeRoot("clan_root_rinnegan", "Rinnegan", "clan", "rinnegan", -1360, -570, "textures/items/rinnegan.png",
				"Hybrid progression requiring Uchiha and either Yamato or Hashirama Senju.",
				new String[] {"clan_root_uchiha", "clan_root_senju", "clan_root_senju_hashirama"});
		registerHybridRinneganAcquisitionNode(-1600, -570);
		// These two base Rinnegan jutsu use their bare requirement ids as node ids. The Rinnegan
		// path loop therefore gives its copies of them prefixed ids, so register does not throw on
		// a duplicate.
		registerExplicitRequirementNode("rinnegan_universal_pull", "clan", "rinnegan", 4, -1840, -570, new String[] {"rinnegan"}, new String[] {"rinnegan"});
		registerExplicitRequirementNode("rinnegan_almighty_push", "clan", "rinnegan", 6, -2080, -570, new String[] {"rinnegan_universal_pull"}, new String[] {"rinnegan_universal_pull"});
		registerRinneganPathBranches();
		registerClanRoot("clan_root_uzumaki", "Uzumaki", "uzumaki", CLAN_TIER_BAND_ROOT_X, 0, "iceeramen:uzumaki", "textures/items/clansymboluzumaki.png");
		registerExplicitRequirementNode("red_hair_uzumaki_heal_bite", "clan", "uzumaki_red_hair", 2, -880, -60, new String[] {"clan_root_uzumaki"}, new String[] {"clan_root_uzumaki"});
		registerExplicitRequirementNode("red_hair_uzumaki_sealing_chains", "clan", "uzumaki_red_hair", 2, -640, -60, new String[] {"red_hair_uzumaki_heal_bite"}, new String[] {"red_hair_uzumaki_heal_bite"});
		// Buying the multi shadow clone node also grants iceeramen:multi_shadow_clone_unlock.
		registerExplicitRequirementNode("naruto_uzumaki_multi_shadow_clone", "clan", "uzumaki_rasengan", 2, -880, 80, new String[] {"clan_root_uzumaki"}, new String[] {"clan_root_uzumaki"}, new String[] {"iceeramen:multi_shadow_clone_unlock"});
		registerExplicitRequirementNode("naruto_uzumaki_rasengan", "clan", "uzumaki_rasengan", 2, -640, 80, new String[] {"naruto_uzumaki_multi_shadow_clone"}, new String[] {"naruto_uzumaki_multi_shadow_clone"});
		registerExplicitRequirementNode("naruto_uzumaki_rasenshuriken", "clan", "uzumaki_rasengan", 4, -400, 80, new String[] {"naruto_uzumaki_rasengan"}, new String[] {"naruto_uzumaki_rasengan"});
		registerClanRoot("clan_root_nara", "Nara", "nara", CLAN_TIER_BAND_ROOT_X, 640, "iceeramen:nara", "textures/items/clansymbolnara.png");
		registerExplicitRequirementNode("nara_shadow_possession", "clan", "nara", 2, -880, 640, new String[] {"clan_root_nara"}, new String[] {"clan_root_nara"});
		registerExplicitRequirementNode("nara_shadow_strangle", "clan", "nara", 2, -640, 640, new String[] {"nara_shadow_possession"}, new String[] {"nara_shadow_possession"});
		// The extra argument is a branch unlock, so this root grants and completes
		// iceeramen:shino_aburame instead of completing iceeramen:aburame.
		registerClanRoot("clan_root_aburame", "Aburame", "aburame", CLAN_TIER_BAND_ROOT_X, 820, "iceeramen:aburame", "textures/items/clansymbolaburame.png", "iceeramen:shino_aburame");
		registerExplicitRequirementNode("shino_aburame_chakra_drain_insect", "clan", "aburame", 2, -880, 820, new String[] {"clan_root_aburame"}, new String[] {"clan_root_aburame"});
		registerExplicitRequirementNode("shino_aburame_kikaichu_sphere", "clan", "aburame", 2, -640, 820, new String[] {"shino_aburame_chakra_drain_insect"}, new String[] {"shino_aburame_chakra_drain_insect"});
		registerClanRoot("clan_root_iburi", "Iburi", "iburi", CLAN_TIER_BAND_ROOT_X, 1000, "iceeramen:iburi", "textures/items/iburiclanitem.png");
		registerExplicitRequirementNode("iburi_smoke_form", "clan", "iburi", 2, -880, 1000, new String[] {"clan_root_iburi"}, new String[] {"clan_root_iburi"});
		registerExplicitRequirementNode("iburi_smoke_fist", "clan", "iburi", 2, -640, 1000, new String[] {"iburi_smoke_form"}, new String[] {"iburi_smoke_form"});
		registerClanRoot("clan_root_kaguya", "Kaguya", "kaguya", CLAN_TIER_BAND_ROOT_X, 1500, "iceeramen:kaguya", "textures/items/clansymbolkaguya.png");
		registerExplicitRequirementNode("kaguya_finger_bullets", "clan", "kaguya", 2, -880, 1500, new String[] {"clan_root_kaguya"}, new String[] {"clan_root_kaguya"});
		registerExplicitRequirementNode("kaguya_bone_armor", "clan", "kaguya", 2, -640, 1500, new String[] {"kaguya_finger_bullets"}, new String[] {"kaguya_finger_bullets"});
		registerExplicitRequirementNode("kaguya_bone_armor_curse_mark", "clan", "kaguya", 4, -400, 1500, new String[] {"kaguya_bone_armor"}, new String[] {"kaguya_bone_armor"});
		registerClanRoot("clan_root_hyuga", "Hyuga", "hyuga", CLAN_TIER_BAND_ROOT_X, 2020, "iceeramen:hyuga", "textures/screens/byakugan_copy.png");
		registerExplicitRequirementNode("byakugan", "clan", "hyuga", 2, -880, 2020, new String[] {"clan_root_hyuga"}, new String[] {"clan_root_hyuga"});
		registerExplicitRequirementNode("hyuga_air_palm", "clan", "hyuga", 2, -640, 1940, new String[] {"byakugan"}, new String[] {"byakugan"});
		// Costs come from the public constants, so the values shown to players stay in step with
		// other code that reads them.
		registerExplicitRequirementNode("hyuga_revolving_heaven", "clan", "hyuga", HYUGA_REVOLVING_HEAVEN_JP, -400, 1940, new String[] {"hyuga_air_palm"}, new String[] {"hyuga_air_palm"});
		registerExplicitRequirementNode("hyuga_sixty_four_palms", "clan", "hyuga", HYUGA_SIXTY_FOUR_PALMS_JP, -160, 1940, new String[] {"hyuga_revolving_heaven"}, new String[] {"hyuga_revolving_heaven"});
		registerExternalRequirementNode("tenseigan", "tenseigan", "clan", "hyuga", -640, 2100, new String[] {"byakugan"}, new String[] {"byakugan"}, "hyuga_rolls", "tenseigan");
		// Node id and requirement id differ here. The clan copy of tenseigan_chakra_mode is a
		// separate node so that it can sit in the Hyuga chain, with its own prerequisite on
		// tenseigan.
		registerExternalRequirementNode("hyuga_tenseigan_chakra_mode_path", "tenseigan_chakra_mode", "clan", "hyuga", -400, 2100, new String[] {"tenseigan"}, new String[] {"tenseigan"}, "hyuga_rolls", "tenseigan_chakra_mode");
		registerExplicitRequirementNode("tenseigan_rebirth_barrage", "clan", "hyuga", 4, -160, 2100, new String[] {"hyuga_tenseigan_chakra_mode_path"}, new String[] {"hyuga_tenseigan_chakra_mode_path"});
		registerExplicitRequirementNode("tenseigan_silver_wheel_rebirth", "clan", "hyuga", 6, 80, 2100, new String[] {"tenseigan_rebirth_barrage"}, new String[] {"tenseigan_rebirth_barrage"});
		registerExplicitRequirementNode("tenseigan_golden_wheel_rebirth", "clan", "hyuga", 8, 320, 2100, new String[] {"tenseigan_silver_wheel_rebirth"}, new String[] {"tenseigan_silver_wheel_rebirth"});
		// Branch unlock iceeramen:fury_unlock is granted and counted as completion for this root.
		registerClanRoot("clan_root_tsuchigumo", "Tsuchigumo", "tsuchigumo", CLAN_TIER_BAND_ROOT_X, 3260, "iceeramen:tsuchigumo",
				"textures/jutsu/tsuchigumo/clan_emblem.png", "iceeramen:fury_unlock");
		registerExplicitRequirementNode("tsuchigumo_fury", "clan", "tsuchigumo", 2, -880, 3260, new String[] {"clan_root_tsuchigumo"}, new String[] {"clan_root_tsuchigumo"});
		registerExplicitRequirementNode("tsuchigumo_creation_of_heaven_and_earth", "clan", "tsuchigumo", 4, -640, 3260, new String[] {"tsuchigumo_fury"}, new String[] {"tsuchigumo_fury"});
		registerClanRoot("clan_root_akimichi", "Akimichi", "akimichi", CLAN_TIER_BAND_ROOT_X, 2580, "iceeramen:akimichi",
				"textures/jutsu/akimichi/clan_emblem.png");
		registerExplicitRequirementNode("akimichi_expansive_hunger", "clan", "akimichi", 2, -880, 2580, new String[] {"clan_root_akimichi"}, new String[] {"clan_root_akimichi"});
		registerExplicitRequirementNode("akimichi_multi_size_technique", "clan", "akimichi", 2, -640, 2580, new String[] {"akimichi_expansive_hunger"}, new String[] {"akimichi_expansive_hunger"});
		registerExplicitRequirementNode("akimichi_human_boulder", "clan", "akimichi", 4, -400, 2580, new String[] {"akimichi_multi_size_technique"}, new String[] {"akimichi_multi_size_technique"});
		registerClanRoot("clan_root_sai", "Sai", "sai", CLAN_TIER_BAND_ROOT_X, 2760,
				"iceeramen:sai", "textures/jutsu/sai/clan_emblem.png");
		registerExplicitRequirementNode("sai_super_beast_scroll_lion", "clan", "sai", 2, -880, 2760, new String[] {"clan_root_sai"}, new String[] {"clan_root_sai"});
		registerExplicitRequirementNode("sai_ink_flush", "clan", "sai", 2, -640, 2760, new String[] {"sai_super_beast_scroll_lion"}, new String[] {"sai_super_beast_scroll_lion"});
		// Modular clans take their root from registerClanRoot and their nodes from a spec list
		// built by each clan's progression class.
		registerModularClanTree("clan_root_kurenai", "Kurenai", "kurenai", CLAN_TIER_BAND_ROOT_X, 1680,
				"iceeramen:kurenai_clan", "textures/jutsu/kurenai/clan_emblem.png",
				KurenaiClanProgression.treeNodes());
		registerModularClanTree("clan_root_tenten", "Tenten", "tenten_clan", CLAN_TIER_BAND_ROOT_X, 1180,
				"iceeramen:tenten_clan", "textures/jutsu/tenten/clan_emblem.png",
				TentenClanProgression.treeNodes());
		registerModularClanTree("clan_root_inuzuka", "Inuzuka", "inuzuka_clan", CLAN_TIER_BAND_ROOT_X, 2260,
				"iceeramen:inuzuka_clan", "textures/jutsu/inuzuka/clan_emblem.png",
				InuzukaClanProgression.treeNodes());
		registerModularClanTree("clan_root_tayuya", "Tayuya", "tayuya_clan", CLAN_TIER_BAND_ROOT_X, 2940,
				"iceeramen:tayuya_clan", "textures/jutsu/tayuya/clan_emblem.png",
				TayuyaClanProgression.treeNodes());
		registerModularClanTree("clan_root_lee", "Lee", "lee_clan", CLAN_TIER_BAND_ROOT_X, 3580,
				"iceeramen:lee_clan", "textures/jutsu/lee/clan_emblem.png",
				LeeClanProgression.treeNodes());
		// Namikaze also passes a branch unlock, so completing the root grants the teleportation
		// seal unlock.
		registerClanRoot("clan_root_namikaze", "Namikaze", "namikaze", CLAN_TIER_BAND_ROOT_X, 300, "iceeramen:namikaze",
				"textures/jutsu/namikaze/clan_emblem.png", "iceeramen:namikaze_teleportation_seal_unlock");
		registerExplicitRequirementNode("namikaze_teleportation_seal", "clan", "namikaze", 2, -880, 300,
				new String[]{"clan_root_namikaze"}, new String[]{"clan_root_namikaze"});
		registerExplicitRequirementNode("namikaze_flying_thunder_god_kunai", "clan", "namikaze", 4, -640, 300,
				new String[]{"namikaze_teleportation_seal"}, new String[]{"namikaze_teleportation_seal"});
	}

	/**
	 * Obito line: sharingan, then mangekyo, then two Kamui nodes. The first two add an extra grant
	 * (the base sharingan unlock, then the mangekyo unlock) on top of the requirement's own use
	 * unlocks.
	 */
	private static void registerObitoBranch() {
		registerExplicitRequirementNode("uchiha_obito_sharingan", "clan", "uchiha_obito", 2, -890, -260, new String[] {"clan_root_uchiha"}, new String[] {"clan_root_uchiha"}, new String[] {"iceeramen:base_sharingan_unlock"});
		registerExplicitRequirementNode("uchiha_obito_mangekyo", "clan", "uchiha_obito", 6, -650, -260, new String[] {"uchiha_obito_sharingan"}, new String[] {"uchiha_obito_sharingan"}, new String[] {"iceeramen:mangekyo_sharingan_unlocked"});
		registerExplicitRequirementNode("uchiha_obito_kamui_intangibility", "clan", "uchiha_obito", 4, -410, -260, new String[] {"uchiha_obito_mangekyo"}, new String[] {"uchiha_obito_mangekyo"});
		registerExplicitRequirementNode("uchiha_obito_kamui_teleportation", "clan", "uchiha_obito", 6, -170, -260, new String[] {"uchiha_obito_kamui_intangibility"}, new String[] {"uchiha_obito_kamui_intangibility"});
	}

	/**
	 * Kakashi line, built like Obito's; its mangekyo node also grants
	 * iceeramen:mangekyo_sharingan_unlocked.
	 */
	private static void registerKakashiBranch() {
		registerExplicitRequirementNode("uchiha_kakashi_sharingan", "clan", "uchiha_kakashi", 2, -890, -180, new String[] {"clan_root_uchiha"}, new String[] {"clan_root_uchiha"}, new String[] {"iceeramen:base_sharingan_unlock"});
		registerExplicitRequirementNode("uchiha_kakashi_copy", "clan", "uchiha_kakashi", 4, -650, -180, new String[] {"uchiha_kakashi_sharingan"}, new String[] {"uchiha_kakashi_sharingan"});
		registerExplicitRequirementNode("uchiha_kakashi_mangekyo", "clan", "uchiha_kakashi", 6, -410, -180, new String[] {"uchiha_kakashi_copy"}, new String[] {"uchiha_kakashi_copy"}, new String[] {"iceeramen:mangekyo_sharingan_unlocked"});
		registerExplicitRequirementNode("uchiha_kakashi_kamui", "clan", "uchiha_kakashi", 8, -170, -180, new String[] {"uchiha_kakashi_mangekyo"}, new String[] {"uchiha_kakashi_mangekyo"});
	}

	/**
	 * Combo node that requires both Mangekyo nodes and is drawn from the end of each Kamui line.
	 * Its owner unlocks are the clan plus both branch unlocks. It grants and completes the same
	 * combo unlock, and its external acquisition source is "kakashi_obito_combo". It throws if the
	 * requirement is not registered.
	 */
	private static void registerKakashiObitoComboNode(int x, int y) {
		JutsuRequirement requirement = JutsuRequirementRegistry.get("uchiha_kakashi_obito_mangekyo");
		if (requirement == null) {
			throw new IllegalStateException("Kakashi/Obito Combo node requires its registered dojutsu requirement.");
		}
		register(JutsuTreeNode.builder("uchiha_kakashi_obito_mangekyo", requirement.getDisplayName())
				.requirement(requirement.getId())
				.category("clan")
				.tree("clan")
				.cluster("uchiha_kakashi_obito")
				.nodeKind("clan")
				.labelPriority(2)
				.cost(0)
				.position(x, y)
				.iconTexture(requirement.getIconTexturePath())
				.description("A Mangekyo with both eyes: counts as both the Kakashi and Obito Mangekyo, so every Kamui technique from both lines works. Awakens automatically once you own both Mangekyo.")
				.prerequisite("uchiha_obito_mangekyo")
				.prerequisite("uchiha_kakashi_mangekyo")
				.visualParent("uchiha_obito_kamui_teleportation")
				.visualParent("uchiha_kakashi_kamui")
				.ownerUnlock("iceeramen:uchiha")
				.ownerUnlock("iceeramen:uchiha_obito_branch")
				.ownerUnlock("iceeramen:uchiha_kakashi_branch")
				.grantUnlock("iceeramen:uchiha_kakashi_obito_combo_unlock")
				.completionUnlock("iceeramen:uchiha_kakashi_obito_combo_unlock")
				.externalAcquisition("kakashi_obito_combo", "uchiha_kakashi_obito_mangekyo")
				.build());
	}

	/**
	 * Builds the Tengai Shinsei node and then one row per Rinnegan path. The loop chains each
	 * path's abilities leftward from the path root and records each rollable path's last node, so
	 * the outer path root can be drawn from those ends.
	 */
	private static void registerRinneganPathBranches() {
		register(JutsuTreeNode.builder("rinnegan_tengai_shinsei", "Tengai Shinsei")
				.requirement("rinnegan_tengai_shinsei").category("clan").tree("clan").cluster("rinnegan")
				.nodeKind("clan").labelPriority(2).cost(10).position(-2320.0, -570.0)
				.iconTexture(RinneganPathProgression.icon("tengai_shinsei_rinnegan.png"))
				.ownerUnlock("iceeramen:rinnegan_unlock").prerequisite("rinnegan")
				.visualParent("rinnegan_almighty_push").grantUnlock("iceeramen:rinnegan_tengai_shinsei_unlock")
				.completionUnlock("iceeramen:rinnegan_tengai_shinsei_unlock")
				.description("Drop your ready Chibaku Tensei, or summon a fully formed meteor 90 blocks above you. Requires active Rinnegan.")
				.build());
		// Collects the final node id of each non-outer path in iteration order. The outer path's
		// visual parents are the ends collected from paths that came before it in getPaths().
		List<String> endpoints = new ArrayList<>();
		int row = 0;
		for (RinneganPathProgression.PathDefinition path : RinneganPathProgression.getPaths()) {
			boolean outer = "rinnegan_outer_path".equals(path.getId());
			int x = outer ? -4720 : -2800;
			// Only non-outer paths advance row, because a conditional evaluates only its chosen
			// branch. The first path sits at y = -1170, the second at -930, the third at -690, and
			// the outer path stays at -570.
			int y = outer ? -570 : -1170 + row++ * 240;
			JutsuTreeNode.Builder root = JutsuTreeNode.builder(path.getNodeId(), path.getDisplayName())
					.category("clan_root").tree("clan").cluster(path.getId())
					.nodeKind("clan_root").labelPriority(3).cost(0).position(x, y)
					.iconTexture(path.getIconTexturePath()).ownerUnlock("iceeramen:rinnegan_unlock")
					.completionUnlock(path.getUnlockId())
					.externalAcquisition(outer ? "rinnegan_all_paths" : "rinnegan_path_roll", path.getId())
					.description(outer ? "Permanently earned by owning all six Paths of Pain."
							: "After awakening Rinnegan: 1% normal / 2% enhanced within the Mythical clan tier.");
			// The outer root requires every rollable path's root node, and draws lines from the
			// path ends collected so far.
			if (outer) {
				for (RinneganPathProgression.PathDefinition required : RinneganPathProgression.getRollablePaths()) {
					root.prerequisite(required.getNodeId());
				}
				for (String endpoint : endpoints) {
					root.visualParent(endpoint);
				}
			} else {
				// Each rollable path root requires the hybrid "rinnegan" node and is drawn from
				// Tengai Shinsei.
				root.prerequisite("rinnegan").visualParent("rinnegan_tengai_shinsei");
			}
			register(root.build());
			String previous = path.getNodeId();
			List<RinneganPathProgression.AbilityDefinition> abilities = path.getAbilities();
			// Right-aligns short paths. With n abilities, ability i is at x - max(240, (4 - n) *
			// 240) - i * 240, so for x = -2800 the last node of any path with one to three
			// abilities lands at -3520. Example: n = 2 gives -3280 and -3520. Four abilities start
			// at -3040.
			int firstOffset = outer ? 240 : Math.max(240, (4 - abilities.size()) * 240);
			for (int index = 0; index < abilities.size(); index++) {
				RinneganPathProgression.AbilityDefinition ability = abilities.get(index);
				JutsuRequirement requirement = JutsuRequirementRegistry.get(ability.getId());
				boolean existingBaseTechnique = "rinnegan_almighty_push".equals(ability.getId())
						|| "rinnegan_universal_pull".equals(ability.getId());
				String nodeId = existingBaseTechnique
						? path.getId() + "_" + ability.getId().substring("rinnegan_".length()) : ability.getId();
				// Soul removal and chakra absorption go through registerExplicitRequirementNode at
				// cost 6. Their owners therefore come from the requirement itself, not from the
				// Rinnegan unlocks set on the other path nodes.
				if ("rinnegan_soul_removal".equals(ability.getId())) {
					registerExplicitRequirementNode(ability.getId(), "clan", path.getId(), 6,
							x - firstOffset - index * 240, y, new String[]{previous}, new String[]{previous});
					previous = nodeId;
				} else if ("rinnegan_chakra_absorption".equals(ability.getId())) {
					registerExplicitRequirementNode(ability.getId(), "clan", path.getId(), 6,
							x - firstOffset - index * 240, y, new String[]{previous}, new String[]{previous});
					previous = nodeId;
				} else {
					// Default path node: cost 0, owned through both the Rinnegan unlock and this
					// path's unlock, and chained to the previous node. The branches below set cost
					// and description again for the abilities they recognize.
					JutsuTreeNode.Builder node = JutsuTreeNode.builder(nodeId, ability.getDisplayName())
							.requirement(requirement.getId()).category("clan").tree("clan").cluster(path.getId()).nodeKind("clan")
							.labelPriority(2).cost(0).position(x - firstOffset - index * 240, y)
							.iconTexture(ability.getIconTexturePath()).ownerUnlock("iceeramen:rinnegan_unlock")
							.ownerUnlock(path.getUnlockId()).prerequisite(previous).visualParent(previous)
							.description(path.getDisplayName() + " — Jutsu " + (index + 1) + ". "
									+ (existingBaseTechnique ? "Automatically completed when Deva Path and this base Rinnegan jutsu are unlocked. Shares the same jutsu; no extra JP or duplicate ability." : "Work in progress. Cannot be purchased or equipped yet."));
					// Costs set per ability: Six Paths 12 and Chibaku Tensei 8. Outer path
					// abilities take their cost from OuterPathRules. Each of these branches grants
					// and completes the ability's unlock.
					if ("rinnegan_six_paths_technique".equals(ability.getId())) {
						node.cost(12).grantUnlock(ability.getUnlockId()).completionUnlock(ability.getUnlockId())
								.description("Summon six independent Paths mirroring your permanent stats. Costs 1500 chakra and 4/second per living Path. Ten-minute cooldown on activation. Recast to dismiss. Animal summons and Repair share your slots and cooldowns.");
					} else if ("rinnegan_chibaku_tensei".equals(ability.getId())) {
						node.cost(8).grantUnlock(ability.getUnlockId()).completionUnlock(ability.getUnlockId())
								.description("Gather fake terrain and enemies into a growing sphere. Forms for 20 seconds, then lasts 5 seconds with 800 HP. Requires active Rinnegan.");
					} else if (OuterPathRules.ability(ability.getId())) {
						node.cost(OuterPathRules.jp(ability.getId())).grantUnlock(ability.getUnlockId())
								.completionUnlock(ability.getUnlockId())
								.description(index == 0
										? "Pull up to six enemies within 24 blocks, dealing 1 base damage every 3 ticks during the 35-tick pull, stunning them and stealing 10% of current chakra. Requires active Rinnegan."
										: "Summon stationary Gedo Mazo with 2000 HP, 50% damage reduction and independent attacks. Costs 1000 chakra and 10/second upkeep. Recast to dismiss; remaining health reduces cooldown. Requires active Rinnegan.");
					} else if ("rinnegan_animal_path".equals(path.getId())) {
						// Animal and Asura costs rise by position: index 0 costs 2, index 1 costs
						// 3, index 2 costs 4. Naraka costs 2 for its first ability and 4 for any
						// later one.
						node.cost(index + 2).grantUnlock(ability.getUnlockId()).completionUnlock(ability.getUnlockId())
								.description("Summon your " + ability.getDisplayName() + ". Costs 100 base chakra and 4/second upkeep. Requires active Rinnegan. Recast to dismiss; remaining health reduces its cooldown.");
					} else if ("rinnegan_asura_path".equals(path.getId())) {
						node.cost(index + 2).grantUnlock(ability.getUnlockId()).completionUnlock(ability.getUnlockId())
								.description(index == 0
										? "Mechanical arms and blade improve defense, Strength and melee reach. Requires active Rinnegan."
										: index == 1
										? "Hold to fire guided explosive missiles. Asura Mode increases damage. Requires active Rinnegan."
										: "Fire a tracking explosive fist. Asura Mode increases damage. Requires active Rinnegan.");
					} else if ("rinnegan_naraka_path".equals(path.getId())) {
						node.cost(index == 0 ? 2 : 4).grantUnlock(ability.getUnlockId()).completionUnlock(ability.getUnlockId())
								.description(index == 0
										? "Summon King of Hell to repair yourself or guard an unused second life. Requires active Rinnegan."
										: "King of Hell captures up to two enemies and chews away HP and chakra. Requires active Rinnegan.");
					} else {
						// Abilities not matched above get no grant. They are tagged either as a
						// base technique or as work in progress, both with external acquisition,
						// and keep cost 0.
						node.externalAcquisition(existingBaseTechnique ? "rinnegan_base_technique" : "work_in_progress", ability.getId());
					}
					// Base technique copies complete with the ability's unlock, so owning the base
					// jutsu together with the path counts them as done.
					if (existingBaseTechnique) {
						node.completionUnlock(ability.getUnlockId());
					}
					register(node.build());
					previous = nodeId;
				}
			}
			if (!outer) {
				endpoints.add(previous);
			}
		}
	}

	/**
	 * Root with no separate branch unlock; the empty string makes the longer overload use the
	 * clan's base unlock for completion.
	 */
	private static void registerClanRoot(String id, String displayName, String cluster, int x, int y, String baseUnlock, String iconTexturePath) {
		registerClanRoot(id, displayName, cluster, x, y, baseUnlock, iconTexturePath, "");
	}

	/**
	 * The owner is always the base unlock. With a branch unlock, the root grants it and counts it
	 * as completion. Without one, the root grants nothing and completion is the base unlock.
	 */
	private static void registerClanRoot(String id, String displayName, String cluster, int x, int y, String baseUnlock, String iconTexturePath, String branchUnlock) {
		JutsuTreeNode.Builder builder = JutsuTreeNode.builder(id, displayName)
				.category("clan_root").tree("clan").cluster(cluster).nodeKind("clan_root")
				.labelPriority(3).cost(0).position(x, y).iconTexture(iconTexturePath)
				.description(displayName + " clan root.").ownerUnlock(baseUnlock);
		if (branchUnlock != null && !branchUnlock.isEmpty()) {
			builder.grantUnlock(branchUnlock).completionUnlock(branchUnlock);
		} else {
			builder.completionUnlock(baseUnlock);
		}
		register(builder.build());
	}

	/**
	 * Registers the root, then each spec in order. Work-in-progress specs go to a cost-0 builder
	 * that grants nothing; the others go through registerExplicitRequirementNode using the spec's
	 * cost, position, prerequisites and visual parents.
	 */
	private static void registerModularClanTree(String rootId, String displayName, String cluster,
			int x, int y, String clanUnlock, String emblem, List<ClanTreeNodeSpec> nodes) {
		registerClanRoot(rootId, displayName, cluster, x, y, clanUnlock, emblem);
		for (ClanTreeNodeSpec node : nodes) {
			if (node.isWorkInProgress()) {
				registerWorkInProgressClanNode(node, cluster);
				continue;
			}
			registerExplicitRequirementNode(node.requirementId, "clan", cluster, node.jpCost,
					node.x, node.y, node.prerequisites, node.visualParents);
		}
	}

	/**
	 * Work-in-progress clan node: its name and icon come from the requirement and its owners from
	 * getOwnerUnlockIds. No use unlocks are added, so it has no grants or completion unlocks. It
	 * is tagged "work_in_progress" and shows the spec's locked description.
	 */
	private static void registerWorkInProgressClanNode(ClanTreeNodeSpec node, String cluster) {
		JutsuRequirement requirement = JutsuRequirementRegistry.get(node.requirementId);
		if (requirement == null) {
			throw new IllegalStateException("Jutsu tree node references unregistered requirement id: "
					+ node.requirementId);
		}
		JutsuTreeNode.Builder builder = JutsuTreeNode.builder(node.requirementId, requirement.getDisplayName())
				.requirement(node.requirementId).category("clan")
				.tree(treeKeyForCategory("clan")).cluster(cluster)
				.nodeKind(nodeKindForCategory("clan")).labelPriority(2).cost(0)
				.position(node.x, node.y).iconTexture(requirement.getIconTexturePath())
				.description(node.lockedDescription)
				.externalAcquisition("work_in_progress", node.requirementId);
		for (String prerequisiteId : node.prerequisites) {
			builder.prerequisite(prerequisiteId);
		}
		for (String visualParentId : node.visualParents) {
			builder.visualParent(visualParentId);
		}
		for (String owner : getOwnerUnlockIds(requirement)) {
			builder.ownerUnlock(owner);
		}
		register(builder.build());
	}

	/**
	 * Root that needs both the clan and the branch unlock to own it, and completes on the branch
	 * unlock without granting it.
	 */
	private static void registerOwnedClanBranchRoot(String id, String displayName, String cluster, int x, int y, String baseUnlock, String branchUnlock, String iconTexturePath) {
		JutsuTreeNode.Builder builder = JutsuTreeNode.builder(id, displayName)
				.category("clan_root").tree("clan").cluster(cluster).nodeKind("clan_root")
				.labelPriority(3).cost(0).position(x, y).iconTexture(iconTexturePath)
				.description(displayName + " branch root.").ownerUnlock(baseUnlock).ownerUnlock(branchUnlock)
				.completionUnlock(branchUnlock);
		register(builder.build());
	}

	/**
	 * Visual root with no visual parents.
	 */
	private static void registerVisualTreeRoot(String id, String displayName, String treeKey, String cluster, int x, int y, String iconTexturePath, String description) {
		registerVisualTreeRoot(id, displayName, treeKey, cluster, x, y, iconTexturePath, description, new String[0]);
	}

	/**
	 * The category and node kind become treeKey + "_root", so "mode" gives "mode_root" and "clan"
	 * gives "clan_root". The node is free and visual-only.
	 */
	private static void registerVisualTreeRoot(String id, String displayName, String treeKey, String cluster, int x, int y, String iconTexturePath, String description, String[] visualParentIds) {
		JutsuTreeNode.Builder builder = JutsuTreeNode.builder(id, displayName)
				.category(treeKey + "_root").tree(treeKey).cluster(cluster).nodeKind(treeKey + "_root")
				.labelPriority(3).cost(0).position(x, y).iconTexture(iconTexturePath)
				.description(description).visualOnly();
		for (String visualParentId : visualParentIds) {
			builder.visualParent(visualParentId);
		}
		register(builder.build());
	}

	/**
	 * Same as the longer overload, with no extra grants.
	 */
	private static void registerExplicitRequirementNode(String requirementId, String category, String cluster, int cost, int x, int y, String[] prerequisiteIds, String[] visualParentIds) {
		registerExplicitRequirementNode(requirementId, category, cluster, cost, x, y, prerequisiteIds, visualParentIds, new String[0]);
	}

	/**
	 * JP-bought node for a registered requirement, with label priority fixed at 2. Owners come
	 * from the requirement. addUseUnlocks runs with granting off, so a use unlock that is also an
	 * owner is not granted. The extra grants are then appended unconditionally. Throws
	 * IllegalStateException when the requirement id is unknown.
	 */
	private static void registerExplicitRequirementNode(String requirementId, String category, String cluster, int cost, int x, int y, String[] prerequisiteIds, String[] visualParentIds, String[] extraGrantUnlockIds) {
		JutsuRequirement requirement = JutsuRequirementRegistry.get(requirementId);
		if (requirement == null) {
			throw new IllegalStateException("Jutsu tree node references unregistered requirement id: " + requirementId);
		}
		JutsuTreeNode.Builder builder = JutsuTreeNode.builder(requirementId, requirement.getDisplayName())
				.requirement(requirementId)
				.category(category)
				.tree(treeKeyForCategory(category))
				.cluster(cluster)
				.nodeKind(nodeKindForCategory(category))
				.labelPriority(2)
				.cost(cost)
				.position(x, y)
				.iconTexture(requirement.getIconTexturePath())
				.description(defaultDescription(requirement, cost));
		for (String prerequisiteId : prerequisiteIds) {
			builder.prerequisite(prerequisiteId);
		}
		for (String visualParentId : visualParentIds) {
			builder.visualParent(visualParentId);
		}
		List<String> owners = getOwnerUnlockIds(requirement);
		for (String owner : owners) {
			builder.ownerUnlock(owner);
		}
		addUseUnlocks(requirement, builder, owners, false);
		for (String unlockId : extraGrantUnlockIds) {
			builder.grantUnlock(unlockId);
		}
		register(builder.build());
	}

	/**
	 * Same as the longer overload, with no required unlocks.
	 */
	private static void registerExternalRequirementNode(String nodeId, String requirementId, String category, String cluster, int x, int y, String[] prerequisiteIds, String[] visualParentIds, String acquisitionType, String acquisitionId) {
		registerExternalRequirementNode(nodeId, requirementId, category, cluster, x, y, prerequisiteIds, visualParentIds, acquisitionType, acquisitionId, new String[0]);
	}

	/**
	 * Node earned outside JP, always at cost 0 and tagged with an acquisition type and id. Each
	 * required unlock is added as required and also to the non-granted set, so addUseUnlocks never
	 * grants it. Every use unlock is then added as a completion unlock, so the node counts as done
	 * once the player holds them.
	 */
	private static void registerExternalRequirementNode(String nodeId, String requirementId, String category, String cluster, int x, int y, String[] prerequisiteIds, String[] visualParentIds, String acquisitionType, String acquisitionId, String[] requiredUnlockIds) {
		JutsuRequirement requirement = JutsuRequirementRegistry.get(requirementId);
		if (requirement == null) {
			throw new IllegalStateException("External jutsu tree node references unregistered requirement id: " + requirementId);
		}
		JutsuTreeNode.Builder builder = JutsuTreeNode.builder(nodeId, requirement.getDisplayName())
				.requirement(requirementId)
				.category(category)
				.tree(treeKeyForCategory(category))
				.cluster(cluster)
				.nodeKind(nodeKindForCategory(category))
				.labelPriority(2)
				.cost(0)
				.position(x, y)
				.iconTexture(requirement.getIconTexturePath())
				.description(requirement.getDisplayName() + " is earned through server-owned progression; it cannot be purchased with JP.")
				.externalAcquisition(acquisitionType, acquisitionId);
		for (String prerequisiteId : prerequisiteIds) {
			builder.prerequisite(prerequisiteId);
		}
		for (String visualParentId : visualParentIds) {
			builder.visualParent(visualParentId);
		}
		List<String> owners = getOwnerUnlockIds(requirement);
		for (String owner : owners) {
			builder.ownerUnlock(owner);
		}
		List<String> nonGrantedUseUnlocks = new ArrayList<>(owners);
		for (String requiredUnlockId : requiredUnlockIds) {
			builder.requiredUnlock(requiredUnlockId);
			if (!nonGrantedUseUnlocks.contains(requiredUnlockId)) {
				nonGrantedUseUnlocks.add(requiredUnlockId);
			}
		}
		addUseUnlocks(requirement, builder, nonGrantedUseUnlocks, false);
		for (String unlockId : getUseUnlockIds(requirement)) {
			builder.completionUnlock(unlockId);
		}
		register(builder.build());
	}

	/**
	 * Fixed EMS node after Susanoo stage 3. The player must own both iceeramen:uchiha and the
	 * Mangekyo unlock. The node grants and completes the EMS unlock that later nodes list as
	 * required.
	 */
	private static void registerEternalMangekyoNode(int x, int y) {
		JutsuRequirement requirement = JutsuRequirementRegistry.get("eternal_mangekyo_sharingan");
		if (requirement == null) {
			throw new IllegalStateException("EMS tree node requires its registered dojutsu requirement.");
		}
		register(JutsuTreeNode.builder("eternal_mangekyo_sharingan", requirement.getDisplayName())
				.requirement(requirement.getId()).category("clan").tree("clan").cluster("uchiha_susanoo")
				.nodeKind("clan").labelPriority(2).cost(0).position(x, y).iconTexture(requirement.getIconTexturePath())
				.description("Unlock after Susanoo Stage 3 by consuming one available Mangekyo Sharingan Eye Drop from the Uchiha boss.")
				.prerequisite("susanoo_stage_3").visualParent("susanoo_stage_3")
				.ownerUnlock("iceeramen:uchiha").ownerUnlock("iceeramen:mangekyo_sharingan_unlocked")
				.grantUnlock("iceeramen:eternal_mangekyo_sharingan_unlock")
				.completionUnlock("iceeramen:eternal_mangekyo_sharingan_unlock")
				.build());
	}

	/**
	 * Costs 2 JP after EMS. The EMS unlock is required and the player must own both
	 * iceeramen:uchiha and iceeramen:sasuke_uchiha. The node grants and completes its own
	 * flame-control unlock.
	 */
	private static void registerAmaterasuFlameControlNode(int x, int y) {
		JutsuRequirement requirement = JutsuRequirementRegistry.get("sasuke_uchiha_amaterasu_flame_control");
		if (requirement == null) {
			throw new IllegalStateException("Amaterasu Flame Control node requires its registered jutsu requirement.");
		}
		register(JutsuTreeNode.builder(requirement.getId(), requirement.getDisplayName())
				.requirement(requirement.getId())
				.category("clan")
				.tree("clan")
				.cluster("uchiha_sasuke")
				.nodeKind("clan")
				.labelPriority(2)
				.cost(2)
				.position(x, y)
				.iconTexture(requirement.getIconTexturePath())
				.description("Sasuke's EMS shapes Amaterasu into a steerable upright tornado.")
				.prerequisite("eternal_mangekyo_sharingan")
				.visualParent("eternal_mangekyo_sharingan")
				.ownerUnlock("iceeramen:uchiha")
				.ownerUnlock("iceeramen:sasuke_uchiha")
				.requiredUnlock("iceeramen:eternal_mangekyo_sharingan_unlock")
				.grantUnlock("iceeramen:sasuke_uchiha_amaterasu_flame_control_unlock")
				.completionUnlock("iceeramen:sasuke_uchiha_amaterasu_flame_control_unlock")
				.build());
	}

	/**
	 * Has no prerequisite, only a visual parent, so the tree places no purchase gate on it. Owners
	 * are iceeramen:uchiha and iceeramen:senju. Completion and required unlock are both
	 * iceeramen:rinnegan_unlock, and the acquisition source is "hybrid_clans".
	 */
	private static void registerHybridRinneganAcquisitionNode(int x, int y) {
		JutsuRequirement requirement = JutsuRequirementRegistry.get("rinnegan");
		if (requirement == null) {
			throw new IllegalStateException("Hybrid Rinnegan node requires its live requirement.");
		}
		JutsuTreeNode.Builder builder = JutsuTreeNode.builder(
						"rinnegan", requirement.getDisplayName())
				.requirement(requirement.getId()).category("clan").tree("clan").cluster("rinnegan")
				.nodeKind("clan").labelPriority(2).cost(0).position(x, y)
				.iconTexture(requirement.getIconTexturePath())
				.description("Rinnegan is permanently awakened by owning Uchiha and either Yamato or Hashirama Senju; it cannot be purchased with JP.")
				.visualParent("clan_root_rinnegan")
				.ownerUnlock("iceeramen:uchiha")
				.ownerUnlock("iceeramen:senju")
				.requiredUnlock("iceeramen:rinnegan_unlock")
				.completionUnlock("iceeramen:rinnegan_unlock")
				.externalAcquisition("hybrid_clans", "rinnegan");
		register(builder.build());
	}

	/**
	 * Short overload for the Sasuke branch: cluster "uchiha_sasuke", branch name "Sasuke".
	 */
	private static void registerClanMissionRequirementNode(String requirementId, String missionId, int x, int y, String prerequisiteId) {
		registerClanMissionRequirementNode(requirementId, missionId, "uchiha_sasuke", "Sasuke", x, y, prerequisiteId);
	}

	/**
	 * Mission-reward node at the fixed mission JP cost, requiring and drawn from a single
	 * prerequisite. Placeholder requirements get "Not yet castable." added to their description.
	 * Owners and use unlocks are handled as in the explicit builder, with granting off.
	 */
	private static void registerClanMissionRequirementNode(String requirementId, String missionId, String cluster, String branchName, int x, int y, String prerequisiteId) {
		JutsuRequirement requirement = JutsuRequirementRegistry.get(requirementId);
		if (requirement == null) {
			throw new IllegalStateException("Clan mission tree node references unregistered requirement id: " + requirementId);
		}
		JutsuTreeNode.Builder builder = JutsuTreeNode.builder(requirementId, requirement.getDisplayName())
				.requirement(requirementId).category("clan").tree("clan").cluster(cluster).nodeKind("clan").labelPriority(2)
				.cost(CLAN_MISSION_MOVE_JP_COST).position(x, y).iconTexture(requirement.getIconTexturePath())
				.description(requirement.isPlaceholder() ? branchName + " Clan Mission reward. Not yet castable." : branchName + " Clan Mission reward.")
				.prerequisite(prerequisiteId).visualParent(prerequisiteId).clanMissionAcquisition(missionId);
		List<String> owners = getOwnerUnlockIds(requirement);
		for (String owner : owners) {
			builder.ownerUnlock(owner);
		}
		addUseUnlocks(requirement, builder, owners, false);
		register(builder.build());
	}

	/**
	 * Makes sure every requirement that can be slotted shows up in the tree. A requirement is
	 * skipped if its slot type is "none", if it has a node or alias, if it is filtered as hidden,
	 * or if its category is mode, dojutsu or archived_clan. Any other requirement makes
	 * initialization fail.
	 */
	private static void validateNoImplicitTreeBranches() {
		for (JutsuRequirement requirement : JutsuRequirementRegistry.all().values()) {
			if ("none".equals(requirement.getSlotType())
					|| BY_ID.containsKey(requirement.getId())
					|| REQUIREMENT_NODE_ALIASES.containsKey(requirement.getId())
					|| isHiddenGeneratedRequirement(requirement)) {
				continue;
			}
			String category = requirement.getCategory();
			if ("mode".equals(category) || "dojutsu".equals(category) || "archived_clan".equals(category)) {
				continue;
			}
			throw new IllegalStateException("Jutsu requirement " + requirement.getId()
					+ " must be explicitly registered in JutsuTreeRegistry.");
		}
	}

	/**
	 * True for a fixed set of Uchiha and Susanoo ids and id prefixes, and for requirements judged
	 * inactive. These requirements may be absent from the tree without failing validation.
	 */
	private static boolean isHiddenGeneratedRequirement(JutsuRequirement requirement) {
		if (requirement == null) {
			return false;
		}
		String id = requirement.getId();
		// Checked before the null test; String.equals with a null argument returns false, so this
		// line is safe for a null id.
		if ("hyuga_byakugan_activate".equals(id)) {
			return true;
		}
		if (id == null) {
			return false;
		}
		if ("ice_release_ice_dragon".equals(id)) {
			return true;
		}
		if (id.startsWith("sasuke_uchiha_")
				|| id.startsWith("itachi_")
				|| id.startsWith("obito_")
				|| id.startsWith("hatake_")
				|| "base_sharingan_itachi".equals(id)
				|| "base_sharingan_obito".equals(id)
				|| "base_sharingan_one_eye".equals(id)
				|| "base_sharingan_beta".equals(id)
				|| "sasuke_ms".equals(id)
				|| "itachi_ms".equals(id)
				|| "obito_ms".equals(id)
				|| "one_eyed_ms".equals(id)
				|| "susanoo_stage_1".equals(id)
				|| "susanoo_stage_2".equals(id)
				|| "susanoo_stage_3".equals(id)
				|| "susanoo_stage_4".equals(id)
				|| "susanoo_stage_5".equals(id)) {
			return true;
		}
		return isInactiveActiveProgressionRequirement(requirement);
	}

	/**
	 * Advanced release requirements outside lava, boil, ice, scorch and dust count as inactive.
	 * Clan requirements count as active if their release key is a Rinnegan path or is in the
	 * listed clans, and inactive otherwise. Every other category counts as active, so these
	 * requirements must be registered.
	 */
	private static boolean isInactiveActiveProgressionRequirement(JutsuRequirement requirement) {
		String category = requirement.getCategory();
		String releaseKey = requirement.getReleaseKey();
		if ("advanced_release".equals(category)) {
			return !matchesAny(releaseKey, "lava", "boil", "ice", "scorch", "dust");
		}
		if ("clan".equals(category)) {
			if (RinneganPathProgression.findPath(releaseKey) != null) {
				return false;
			}
			return !matchesAny(releaseKey,
					"uchiha",
					"uchiha_itachi",
					"uchiha_sasuke",
					"uchiha_obito",
					"uchiha_kakashi",
					"uchiha_kakashi_obito",
					"uchiha_susanoo",
					"uzumaki",
					"uzumaki_red_hair",
					"uzumaki_rasengan",
					"nara",
					"aburame",
					"shino",
					"iburi",
					"kaguya",
					"hyuga",
					"senju_wood",
					"senju_hashirama_wood",
					"rinnegan",
					"akimichi",
					"sai",
					"namikaze",
					"kurenai",
					"inuzuka_clan",
					"lee_clan",
					"tenten_clan",
					"tayuya_clan");
		}
		return false;
	}

	/**
	 * Exact, case-sensitive membership test; a null value never matches.
	 */
	private static boolean matchesAny(String value, String... options) {
		if (value == null) {
			return false;
		}
		for (String option : options) {
			if (value.equals(option)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Places a chain along the ray from the origin through the start point, 90 units per step.
	 * Example: start (300, 400) has length 500, so each step is (54, 72) and node 1 lands at (354,
	 * 472). A start within 80 units of the origin steps (0, 92) instead. Costs and prerequisites
	 * follow the same rule as registerAdvancedBranchPositions.
	 */
	private static void registerAdvancedBranch(String cluster, int rootCost, int startX, int startY, String[] parentNodeIds, String[] parentNatureKeys, String[] requirementIds) {
		String previous = "";
		double length = Math.sqrt(startX * startX + startY * startY);
		double stepX = length < 80.0 ? 0.0 : startX / length * 90.0;
		double stepY = length < 80.0 ? 92.0 : startY / length * 90.0;
		for (int index = 0; index < requirementIds.length; index++) {
			String requirementId = requirementIds[index];
			List<String> prereqs = new ArrayList<>();
			if (index == 0) {
				for (String parent : parentNodeIds) {
					prereqs.add(parent);
				}
			} else {
				prereqs.add(previous);
			}
			registerRequirementNode(requirementId, "advanced_release", cluster, index == 0 ? rootCost : 3, (int) Math.round(startX + stepX * index), (int) Math.round(startY + stepY * index), prereqs.toArray(new String[prereqs.size()]), index == 0 ? parentNatureKeys : new String[0], new String[0], index == 0);
			previous = requirementId;
		}
	}

	/**
	 * Only the first node gets the parent anchors, the nature keys and the root cost. Each later
	 * node requires the previous one and costs 3.
	 */
	private static void registerAdvancedBranchPositions(String cluster, int rootCost, String[] parentNodeIds, String[] parentNatureKeys, int[][] positions, String[] requirementIds) {
		String previous = "";
		for (int index = 0; index < requirementIds.length; index++) {
			String requirementId = requirementIds[index];
			List<String> prereqs = new ArrayList<>();
			if (index == 0) {
				for (String parent : parentNodeIds) {
					prereqs.add(parent);
				}
			} else {
				prereqs.add(previous);
			}
			// With fewer positions than ids, the extra nodes reuse the last position and are drawn
			// on top of it.
			int[] position = index < positions.length ? positions[index] : positions[positions.length - 1];
			registerRequirementNode(requirementId, "advanced_release", cluster, index == 0 ? rootCost : 3, position[0], position[1], prereqs.toArray(new String[prereqs.size()]), index == 0 ? parentNatureKeys : new String[0], new String[0], index == 0);
			previous = requirementId;
		}
	}

	/**
	 * Overload with no parent nature keys, used by the basic nature chains.
	 */
	private static void registerRequirementNode(String requirementId, String category, String cluster, int cost, int x, int y, String[] prerequisiteIds, String[] ownerUnlocks, boolean grantOwnerUnlocks) {
		registerRequirementNode(requirementId, category, cluster, cost, x, y, prerequisiteIds, new String[0], ownerUnlocks, grantOwnerUnlocks);
	}

	/**
	 * Builds a node whose label priority depends on its category and on whether it has
	 * prerequisites. It then adds nature links, visual parents, owners and use unlocks as
	 * described below. Throws if the requirement is not registered.
	 */
	private static void registerRequirementNode(String requirementId, String category, String cluster, int cost, int x, int y, String[] prerequisiteIds, String[] parentNatureKeys, String[] ownerUnlocks, boolean grantOwnerUnlocks) {
		JutsuRequirement requirement = JutsuRequirementRegistry.get(requirementId);
		if (requirement == null) {
			throw new IllegalStateException("Jutsu tree node references unregistered requirement id: " + requirementId);
		}
		JutsuTreeNode.Builder builder = JutsuTreeNode.builder(requirementId, requirement.getDisplayName())
				.requirement(requirementId)
				.category(category)
				.tree(treeKeyForCategory(category))
				.cluster(cluster)
				.nodeKind(nodeKindForCategory(category))
				.labelPriority(getLabelPriority(category, prerequisiteIds))
				.cost(cost)
				.position(x, y)
				.iconTexture(requirement.getIconTexturePath())
				.description(defaultDescription(requirement, cost));
		for (String prerequisiteId : prerequisiteIds) {
			builder.prerequisite(prerequisiteId);
		}
		// For the first node of an advanced branch, which has nature keys and a known cluster, the
		// single visual parent is the advanced root rather than the nature anchors. Example: the
		// first lava node records the fire and earth natures but is drawn only from
		// advanced_root_lava. Later advanced nodes have no nature keys and get no visual parent
		// here.
		boolean advancedReleaseRooted = "advanced_release".equals(category)
				&& parentNatureKeys.length > 0
				&& !getAdvancedRootNodeId(cluster).isEmpty();
		for (String natureKey : parentNatureKeys) {
			builder.parentNature(natureKey);
			if (!advancedReleaseRooted) {
				String visualParent = getNatureAnchorNodeId(natureKey);
				if (!visualParent.isEmpty()) {
					builder.visualParent(visualParent);
				}
			}
		}
		if (advancedReleaseRooted) {
			builder.visualParent(getAdvancedRootNodeId(cluster));
		}
		// A first basic jutsu, with no prerequisites, is drawn from its nature root. Example:
		// fire_phoenix_flower hangs from nature_root_fire.
		if ("basic_nature".equals(category) && prerequisiteIds.length == 0) {
			String visualRoot = getNatureRootNodeId(cluster);
			if (!visualRoot.isEmpty()) {
				builder.visualParent(visualRoot);
			}
		}
		// Owner unlocks are de-duplicated in order, and null or empty ids are dropped.
		List<String> owners = new ArrayList<>();
		for (String owner : ownerUnlocks) {
			if (owner != null && !owner.isEmpty() && !owners.contains(owner)) {
				owners.add(owner);
				builder.ownerUnlock(owner);
			}
		}
		// Advanced release nodes also need the release's own unlock, such as
		// iceeramen:lava_release for lava, added once.
		String advancedReleaseOwner = getAdvancedReleaseUnlockId(cluster);
		if ("advanced_release".equals(category)
				&& !advancedReleaseOwner.isEmpty()
				&& !owners.contains(advancedReleaseOwner)) {
			owners.add(advancedReleaseOwner);
			builder.ownerUnlock(advancedReleaseOwner);
		}
		// Owner unlocks are never granted for advanced releases, even when the caller asks for it;
		// for other categories the caller's flag decides.
		addUseUnlocks(requirement, builder, owners, grantOwnerUnlocks && !"advanced_release".equals(category));
		register(builder.build());
	}

	/**
	 * Sorts a requirement's use unlocks. Contract unlocks become required and are never granted.
	 * Owner unlocks are skipped unless granting is on. The rest are granted and also serve as
	 * completion unlocks. Example: uses [A, B] with owner A give grant and completion B. Uses [A]
	 * alone give no grant and no completion. A lone contract C is required and, because nothing
	 * was granted, becomes the completion unlock.
	 */
	private static void addUseUnlocks(JutsuRequirement requirement, JutsuTreeNode.Builder builder, List<String> ownerUnlocks, boolean grantOwnerUnlocks) {
		List<String> useIds = getUseUnlockIds(requirement);
		Set<String> ownerSet = new HashSet<>(ownerUnlocks);
		List<String> grants = new ArrayList<>();
		for (String unlockId : useIds) {
			if (SummoningContractCatalog.isContractUnlock(unlockId)) {
				builder.requiredUnlock(unlockId);
				continue;
			}
			if (!grantOwnerUnlocks && ownerSet.contains(unlockId)) {
				continue;
			}
			grants.add(unlockId);
			builder.grantUnlock(unlockId);
		}
		// With nothing granted, completion falls back to every use unlock that is not an owner,
		// contract unlocks included.
		if (grants.isEmpty()) {
			for (String unlockId : useIds) {
				if (!ownerSet.contains(unlockId)) {
					builder.completionUnlock(unlockId);
				}
			}
		} else {
			for (String unlockId : grants) {
				builder.completionUnlock(unlockId);
			}
		}
	}

	/**
	 * The requirement's use-unlock ids in order, without empty ids and duplicates.
	 */
	private static List<String> getUseUnlockIds(JutsuRequirement requirement) {
		List<String> ids = new ArrayList<>();
		for (JutsuRequirement.UnlockRequirement unlock : requirement.getUseUnlocks()) {
			if (!unlock.getId().isEmpty() && !ids.contains(unlock.getId())) {
				ids.add(unlock.getId());
			}
		}
		return ids;
	}

	/**
	 * The owners are the requirement's visibility unlocks. If it has none, the first use unlock's
	 * id is taken as the only owner, and if that id is empty the list stays empty.
	 */
	private static List<String> getOwnerUnlockIds(JutsuRequirement requirement) {
		List<String> ids = new ArrayList<>();
		for (JutsuRequirement.UnlockRequirement unlock : requirement.getVisibilityUnlocks()) {
			if (!unlock.getId().isEmpty() && !ids.contains(unlock.getId())) {
				ids.add(unlock.getId());
			}
		}
		if (ids.isEmpty() && !requirement.getUseUnlocks().isEmpty()) {
			String id = requirement.getUseUnlocks().get(0).getId();
			if (!id.isEmpty()) {
				ids.add(id);
			}
		}
		return ids;
	}

	/**
	 * Builds text such as "Costs 4 JP. Costs 12.5 chakra to use." The chakra part is added only
	 * when the base chakra cost is positive, and is scaled through JutsuCombatService first. A
	 * zero or negative cost reads "Free node". Two requirements get special wording, and
	 * tailed_beast_stage_1 gets two extra lines.
	 */
	private static String defaultDescription(JutsuRequirement requirement, int cost) {
		StringBuilder builder = new StringBuilder();
		if (cost <= 0) {
			builder.append("Free node");
		} else {
			builder.append("Costs ").append(cost).append(" JP");
		}
		if (requirement.getChakraCost() > 0.0) {
			String chakraCost = formatChakraAmount(JutsuCombatService.getScaledBaseMoveCost(requirement.getChakraCost()));
			if ("susanoo_weapon_stage_3".equals(requirement.getId())) {
				builder.append(". Bow shots cost ").append(chakraCost).append(" chakra; Totsuka Blade and Susanoo Drill equip freely");
			} else if ("Rock Armor".equals(requirement.getDisplayName())) {
				builder.append(". ")
						.append("Forms a stone shell that absorbs damage, cannot be refreshed while active, and enters a 50-second cooldown when it ends.")
						.append(" Costs ").append(chakraCost).append(" chakra to use");
			} else {
				builder.append(". Costs ").append(chakraCost).append(" chakra to use");
			}
		}
		builder.append(".");
		if ("tailed_beast_stage_1".equals(requirement.getId())) {
			builder.append("\nRequires: Lore-assigned Tailed Beast");
			builder.append("\nTailed Beasts are assigned through server lore this season.");
		}
		return builder.toString();
	}

	/**
	 * Rounds to six decimals, half up, and drops trailing zeros without exponent notation: 20.0
	 * becomes "20", 12.50 becomes "12.5", and 1/3 becomes "0.333333".
	 */
	private static String formatChakraAmount(double value) {
		return BigDecimal.valueOf(value)
				.setScale(6, RoundingMode.HALF_UP)
				.stripTrailingZeros()
				.toPlainString();
	}

	/**
	 * Both nature categories share the "natures" tree. A null or empty category falls back to
	 * "clan", and any other category is its own tree key, as with "mode" or "kage_clan".
	 */
	private static String treeKeyForCategory(String category) {
		if ("basic_nature".equals(category) || "advanced_release".equals(category)) {
			return "natures";
		}
		return category == null || category.isEmpty() ? "clan" : category;
	}

	/**
	 * Basic and advanced nature jutsu get their own node kinds. A null or empty category falls
	 * back to "jutsu", and any other category passes through unchanged.
	 */
	private static String nodeKindForCategory(String category) {
		if ("basic_nature".equals(category)) {
			return "nature_jutsu";
		}
		if ("advanced_release".equals(category)) {
			return "advanced_jutsu";
		}
		return category == null || category.isEmpty() ? "jutsu" : category;
	}

	/**
	 * Nodes without prerequisites are labelled one step higher than nodes with them: 3 versus 2 in
	 * the nature categories, 2 versus 1 elsewhere. Only registerRequirementNode uses this.
	 */
	private static int getLabelPriority(String category, String[] prerequisiteIds) {
		if ("basic_nature".equals(category) || "advanced_release".equals(category)) {
			return prerequisiteIds == null || prerequisiteIds.length == 0 ? 3 : 2;
		}
		return prerequisiteIds == null || prerequisiteIds.length == 0 ? 2 : 1;
	}

	/**
	 * The basic node that advanced roots and branches connect to for each nature; an unknown key
	 * returns "", which callers treat as "no link".
	 */
	private static String getNatureAnchorNodeId(String natureKey) {
		if ("fire".equals(natureKey)) {
			return "fire_destroyer_flame";
		}
		if ("water".equals(natureKey)) {
			return "water_release_water_dragon";
		}
		if ("earth".equals(natureKey)) {
			return "earth_release_rock_armor";
		}
		if ("lightning".equals(natureKey)) {
			return "lightning_release_static_force";
		}
		if ("wind".equals(natureKey)) {
			return "wind_release_breakthrough";
		}
		return "";
	}

	/**
	 * Nature root id for a nature key, or "" for any other key.
	 */
	private static String getNatureRootNodeId(String natureKey) {
		if ("fire".equals(natureKey)) {
			return "nature_root_fire";
		}
		if ("water".equals(natureKey)) {
			return "nature_root_water";
		}
		if ("earth".equals(natureKey)) {
			return "nature_root_earth";
		}
		if ("lightning".equals(natureKey)) {
			return "nature_root_lightning";
		}
		if ("wind".equals(natureKey)) {
			return "nature_root_wind";
		}
		return "";
	}

	/**
	 * Advanced root id for a release cluster, or "" for a cluster that has none; the empty result
	 * switches off the advanced-root link in registerRequirementNode.
	 */
	private static String getAdvancedRootNodeId(String cluster) {
		if ("lava".equals(cluster)) {
			return "advanced_root_lava";
		}
		if ("boil".equals(cluster)) {
			return "advanced_root_boil";
		}
		if ("ice".equals(cluster)) {
			return "advanced_root_ice";
		}
		if ("scorch".equals(cluster)) {
			return "advanced_root_scorch";
		}
		if ("dust".equals(cluster)) {
			return "advanced_root_dust";
		}
		if ("magnet".equals(cluster)) {
			return "advanced_root_magnet";
		}
		if ("storm".equals(cluster)) {
			return "advanced_root_storm";
		}
		if ("explosion".equals(cluster)) {
			return "advanced_root_explosion";
		}
		return "";
	}

	/**
	 * Owner unlock added to every node of an advanced release cluster, or "" for any other
	 * cluster, in which case none is added.
	 */
	private static String getAdvancedReleaseUnlockId(String cluster) {
		if ("lava".equals(cluster)) {
			return "iceeramen:lava_release";
		}
		if ("boil".equals(cluster)) {
			return "iceeramen:boil_release";
		}
		if ("ice".equals(cluster)) {
			return "iceeramen:ice_release";
		}
		if ("scorch".equals(cluster)) {
			return "iceeramen:scorch";
		}
		if ("dust".equals(cluster)) {
			return "iceeramen:dust_release";
		}
		if ("magnet".equals(cluster)) {
			return "iceeramen:magnet_release";
		}
		if ("storm".equals(cluster)) {
			return "iceeramen:storm_release";
		}
		if ("explosion".equals(cluster)) {
			return "iceeramen:explosion_release";
		}
		return "";
	}

	/**
	 * Stores an {x, y} pair; registering the same category again replaces the earlier centre.
	 */
	private static void registerCategoryCenter(String category, double x, double y) {
		CATEGORY_CENTERS.put(category, new double[] {x, y});
	}

	/**
	 * Rejects null nodes, empty ids and duplicate ids, so every node id in BY_ID is unique and
	 * non-empty.
	 */
	private static void register(JutsuTreeNode node) {
		if (node == null) {
			throw new IllegalArgumentException("Cannot register a null jutsu tree node.");
		}
		if (node.getId().isEmpty()) {
			throw new IllegalArgumentException("Cannot register a jutsu tree node with an empty id.");
		}
		if (BY_ID.containsKey(node.getId())) {
			throw new IllegalStateException("Duplicate jutsu tree node id: " + node.getId());
		}
		BY_ID.put(node.getId(), node);
	}

	/**
	 * The alias must name a registered requirement and a node that already exists, and each
	 * requirement id may be aliased once. Unlike parent references, this is checked immediately.
	 */
	private static void registerRequirementNodeAlias(String requirementId, String nodeId) {
		if (requirementId == null || requirementId.isEmpty()) {
			throw new IllegalArgumentException("Cannot register an empty jutsu requirement tree alias.");
		}
		if (JutsuRequirementRegistry.get(requirementId) == null) {
			throw new IllegalStateException("Jutsu tree alias references unregistered requirement id: " + requirementId);
		}
		if (!BY_ID.containsKey(nodeId)) {
			throw new IllegalStateException("Jutsu tree alias " + requirementId + " references missing node " + nodeId + ".");
		}
		if (REQUIREMENT_NODE_ALIASES.containsKey(requirementId)) {
			throw new IllegalStateException("Duplicate jutsu requirement tree alias: " + requirementId);
		}
		REQUIREMENT_NODE_ALIASES.put(requirementId, nodeId);
	}

	/**
	 * Every prerequisite and visual parent must name a registered node. Clan mission nodes must
	 * also complete on the server only, have a cost of zero or more, and point to a registered
	 * requirement.
	 */
	private static void validateRegistry() {
		for (JutsuTreeNode node : BY_ID.values()) {
			for (String prerequisiteId : node.getPrerequisiteNodeIds()) {
				requireNodeReference(node, prerequisiteId, "prerequisite");
			}
			for (String visualParentId : node.getVisualParentNodeIds()) {
				requireNodeReference(node, visualParentId, "visual parent");
			}
			if (node.isClanMissionAcquired()) {
				JutsuRequirement requirement = JutsuRequirementRegistry.get(node.getRequirementId());
				if (!node.isServerOnlyCompletion()
						|| node.getCost() < 0
						|| requirement == null) {
					throw new IllegalStateException(
							"Clan mission tree node " + node.getId()
									+ " must reference a registered requirement and be server-only.");
				}
			}
		}
	}

	/**
	 * Empty and unknown references fail with messages that name the node and the kind of
	 * reference, to help find the bad entry.
	 */
	private static void requireNodeReference(JutsuTreeNode node, String referencedNodeId, String referenceType) {
		if (referencedNodeId == null || referencedNodeId.isEmpty()) {
			throw new IllegalStateException(
					"Jutsu tree node " + node.getId() + " has an empty " + referenceType + " reference.");
		}
		if (!BY_ID.containsKey(referencedNodeId)) {
			throw new IllegalStateException(
					"Jutsu tree node " + node.getId() + " references missing " + referenceType
							+ " node " + referencedNodeId + ".");
		}
	}
}
