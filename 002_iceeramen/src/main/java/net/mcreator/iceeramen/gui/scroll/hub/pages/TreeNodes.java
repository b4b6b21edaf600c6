/*
 * Answers the tree page's questions about a jutsu tree node by combining static node data from the
 * registries with per-node values held in IceeMenuClientState, where client values usually
 * override the node's own defaults. state() picks one State in a fixed priority order, and
 * stateLabel() and ring() turn that state into text and a ring color. color() picks a base hue
 * from the tree and cluster keys. inTree() keeps filtered node lists per tree in two plain
 * HashMaps that share the tree key, and detail() with requirementRows() build the ability panel so
 * that rows already in the detail are not repeated.
 */
package net.mcreator.iceeramen.gui.scroll.hub.pages;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.mcreator.iceeramen.gui.scroll.ScrollPalette;
import net.mcreator.iceeramen.systems.jutsuforge.KekkeiJutsuUpgradeCatalog;
import net.mcreator.iceeramen.systems.jutsuforge.NatureJutsuUpgradeTier;
import net.mcreator.iceeramen.systems.progression.IceeMenuClientState;
import net.mcreator.iceeramen.systems.progression.JutsuAbilityDetailRegistry;
import net.mcreator.iceeramen.systems.progression.JutsuRequirement;
import net.mcreator.iceeramen.systems.progression.JutsuRequirementHelper;
import net.mcreator.iceeramen.systems.progression.JutsuRequirementRegistry;
import net.mcreator.iceeramen.systems.progression.JutsuTreeNode;
import net.mcreator.iceeramen.systems.progression.JutsuTreeRegistry;
import net.mcreator.iceeramen.systems.progression.JutsuTreeSystem;
import net.mcreator.iceeramen.systems.progression.TsuchigumoJutsuPresentation;

/** 
 * Shared node-semantics helpers for the tree page: tree membership, state, ring, color, display projection, and requirement rows. Tree membership is cached briefly. */
final class TreeNodes {
	/**
	 * Compared against the client's acquisition_type string; clanChapter() uses an empty default,
	 * while state() falls back to the node's own acquisition type.
	 */
	static final String CLAN_CHAPTER = "clan_chapter";

	enum State {
		LEARNED, READY, DNA, MISSION, ROLL, EARN, LOCKED, ROOT
	}

	static boolean clanChapter(JutsuTreeNode n) {
		return CLAN_CHAPTER.equals(IceeMenuClientState.getJutsuTreeString(n.getId(), "acquisition_type", ""));
	}

	/**
	 * The visible flag defaults to true for visual-only, basic_nature and advanced_release nodes,
	 * so those show unless the client says false; any other node needs an explicit true, and a
	 * node that is not player-executable never shows.
	 */
	static boolean visible(JutsuTreeNode n) {
		return JutsuTreeSystem.isPlayerExecutableNode(n)
				&& IceeMenuClientState.getJutsuTreeFlag(n.getId(), "visible", n.isVisualOnly()
						|| "basic_nature".equals(n.getCategory()) || "advanced_release".equals(n.getCategory()));
	}

	// Per-tree node lists are reused for 250 ms before being collected again;
	// a clock that moved backwards also forces a refresh.
	private static final long IN_TREE_TTL_MS = 250L;
	/**
	 * Both maps are always written together in inTree, so a cached list always has a matching
	 * timestamp.
	 */
	private static final Map<String, List<JutsuTreeNode>> IN_TREE = new HashMap<>();
	private static final Map<String, Long> IN_TREE_AT = new HashMap<>();

	/** All visible executable nodes in one tree, tailed beast nodes excluded. The list is read-only. */
	static List<JutsuTreeNode> inTree(String treeKey) {
		long now = System.currentTimeMillis();
		Long at = IN_TREE_AT.get(treeKey);
		List<JutsuTreeNode> hit = IN_TREE.get(treeKey);
		// With a list stored at 1000 ms, a call at 1200 returns it (200 < 250), a call at 1250
		// rebuilds it, and a call at 900 also rebuilds it because now < at.
		if (hit != null && at != null && now - at < IN_TREE_TTL_MS && now >= at)
			return hit;
		List<JutsuTreeNode> out = collectInTree(treeKey);
		IN_TREE.put(treeKey, out);
		IN_TREE_AT.put(treeKey, now);
		return out;
	}

	/**
	 * Scans the whole registry on each rebuild and keeps nodes in the registry's iteration order.
	 */
	private static List<JutsuTreeNode> collectInTree(String treeKey) {
		List<JutsuTreeNode> out = new ArrayList<>();
		for (JutsuTreeNode n : JutsuTreeRegistry.all().values())
			if (treeKey.equals(n.getTreeKey()) && visible(n) && !tailedBeast(n))
				out.add(n);
		return Collections.unmodifiableList(out);
	}

	/**
	 * A null node counts as not tailed beast, so callers need no separate null check.
	 */
	static boolean tailedBeast(JutsuTreeNode n) {
		return n != null && n.getClusterKey().contains("tailed_beast");
	}

	static boolean root(JutsuTreeNode n) {
		return n.isVisualOnly() || n.getCategory().endsWith("_root");
	}

	static boolean clanRoot(JutsuTreeNode n) {
		return "clan".equals(n.getTreeKey()) && "clan_root".equals(n.getCategory());
	}

	/**
	 * Visual-only nodes count as unlocked unless the client reports otherwise.
	 */
	static boolean unlocked(JutsuTreeNode n) {
		return IceeMenuClientState.getJutsuTreeFlag(n.getId(), "unlocked", n.isVisualOnly());
	}

	static boolean available(JutsuTreeNode n) {
		return IceeMenuClientState.getJutsuTreeFlag(n.getId(), "available", false);
	}

	static int cost(JutsuTreeNode n) {
		return IceeMenuClientState.getJutsuTreeInt(n.getId(), "cost", n.getCost());
	}

	static String missing(JutsuTreeNode n) {
		return IceeMenuClientState.getJutsuTreeString(n.getId(), "missing", "");
	}

	static String acquisitionLabel(JutsuTreeNode n) {
		return IceeMenuClientState.getJutsuTreeString(n.getId(), "acquisition_label", "");
	}

	static String acquisitionProgress(JutsuTreeNode n) {
		return IceeMenuClientState.getJutsuTreeString(n.getId(), "acquisition_progress", "");
	}

	static JutsuRequirement requirement(JutsuTreeNode n) {
		// An empty requirement id yields null without a registry lookup, and callers such as
		// icon() and stateLabel() treat null as having no requirement.
		return n.getRequirementId().isEmpty() ? null : JutsuRequirementRegistry.get(n.getRequirementId());
	}

	static String name(JutsuTreeNode n) {
		// A weapon name resolved by the server takes precedence over the node's own name.
		String weapon = IceeMenuClientState.getJutsuTreeString(n.getId(), "resolved_weapon_name", "");
		if (!weapon.isEmpty())
			return weapon;
		// Only tiered requirements use the client's upgrade tier; every other node is named with
		// tier 0.
		int tier = TsuchigumoJutsuPresentation.isTieredRequirement(n.getRequirementId())
				? IceeMenuClientState.getTsuchigumoUpgradeTier() : 0;
		return TsuchigumoJutsuPresentation.displayName(n.getRequirementId(), n.getDisplayName(), tier);
	}

	static String icon(JutsuTreeNode n) {
		JutsuRequirement r = requirement(n);
		String path = r != null ? IceeMenuClientState.getJutsuIconTexturePath(r) : n.getIconTexturePath();
		// An empty requirement texture path falls back to the node's own path before giving up
		// with null.
		if (path == null || path.isEmpty())
			path = n.getIconTexturePath();
		if (path == null || path.isEmpty())
			return null;
		// A path without a namespace gets one, so "textures/a.png" becomes
		// "iceeramen:textures/a.png", while "mod:b.png" is returned unchanged.
		return path.indexOf(':') >= 0 ? path : "iceeramen:" + path;
	}

	/**
	 * True as soon as any owner unlock is not held; a node with no owner unlocks is never missing
	 * one.
	 */
	static boolean ownerMissing(JutsuTreeNode n) {
		for (String u : n.getOwnerUnlocks())
			if (!NinjaWay.has(u))
				return true;
		return false;
	}

	/**
	 * The checks run in priority order, so a node reported as both unlocked and available is
	 * LEARNED, and server-only completion wins over the DNA check.
	 */
	static State state(JutsuTreeNode n) {
		if (n.isVisualOnly())
			return State.ROOT;
		if (unlocked(n))
			return State.LEARNED;
		if (available(n))
			return State.READY;
		if (IceeMenuClientState.getJutsuTreeFlag(n.getId(), "server_only_completion", n.isServerOnlyCompletion())) {
			String type = IceeMenuClientState.getJutsuTreeString(n.getId(), "acquisition_type", n.getAcquisitionType());
			if (CLAN_CHAPTER.equals(type))
				return State.EARN;
			if ("clan_mission".equals(type))
				return State.MISSION;
			// Any other acquisition type, including an empty or unknown one, falls to EARN.
			return ("hourly_sage_boss".equals(type) || "hyuga_rolls".equals(type) || "yamato_rolls".equals(type)
					|| "rinnegan_path_roll".equals(type)) ? State.ROLL : State.EARN;
		}
		// Only nature categories can need DNA; other locked nodes are plain LOCKED.
		if (("basic_nature".equals(n.getCategory()) || "advanced_release".equals(n.getCategory())) && ownerMissing(n))
			return State.DNA;
		return State.LOCKED;
	}

	/**
	 * Counts across every tree, using the same visibility and tailed beast filters as inTree; with
	 * jp = 3, a READY node costing 5 is not counted.
	 */
	static int learnableNow(int jp) {
		int count = 0;
		for (JutsuTreeNode n : JutsuTreeRegistry.all().values())
			if (visible(n) && !tailedBeast(n) && state(n) == State.READY && cost(n) <= jp)
				count++;
		return count;
	}

	static String stateLabel(JutsuTreeNode n, State s) {
		String label = switch (s) {
			case LEARNED -> "LEARNED";
			// A cost of 0 or less is shown as FREE.
			case READY -> cost(n) > 0 ? "READY · " + cost(n) + " JP" : "READY · FREE";
			case DNA -> "NEEDS DNA";
			case MISSION -> "CLAN MISSION";
			case ROLL, EARN -> {
				String a = acquisitionLabel(n);
				// ROLL and EARN share the server's acquisition label, upper-cased with Locale.ROOT
				// so the result does not depend on the system language.
				yield a.isEmpty() ? "EARNED" : a.toUpperCase(Locale.ROOT);
			}
			case ROOT -> "PATH ROOT";
			default -> "LOCKED";
		};
		JutsuRequirement r = requirement(n);
		// The placeholder suffix is added whatever the state, so a learned placeholder reads
		// "LEARNED · Not yet castable".
		return r != null && r.isPlaceholder() ? label + " · Not yet castable" : label;
	}

	/**
	 * LOCKED and ROOT reach the default branch and get 0 instead of a ring color.
	 */
	static int ring(JutsuTreeNode n, State s) {
		return switch (s) {
			case LEARNED -> deep(n);
			case READY -> 0xFFE8B23A;
			case DNA -> 0xFF7A3B7E;
			case MISSION -> 0xFF3E7B4A;
			case ROLL -> 0xFFA87B1C;
			case EARN -> 0xFFA84A1C;
			default -> 0;
		};
	}

	/**
	 * Learned nodes get their tree hue darkened by 0.32 rather than a fixed state color.
	 */
	static int deep(JutsuTreeNode n) {
		return ScrollPalette.darken(color(n), 0.32f);
	}

	/**
	 * Nodes outside the natures, mode and clan trees, and unknown clusters inside them, all get
	 * the same default blue.
	 */
	static int color(JutsuTreeNode n) {
		String c = n.getClusterKey();
		if ("natures".equals(n.getTreeKey()))
			return switch (c) {
				case "fire" -> 0xFFFF7046;
				case "water", "boil" -> 0xFF49B8FF;
				case "wind" -> 0xFF80E8B0;
				case "earth" -> 0xFFD09A50;
				case "lightning" -> 0xFFFFE15A;
				case "ice" -> 0xFF7FE8FF;
				case "scorch" -> 0xFFFF5D42;
				case "lava" -> 0xFFFF6A28;
				case "dust" -> 0xFFE6C97A;
				case "storm" -> 0xFF7FA8FF;
				case "explosion" -> 0xFFFF9F43;
				case "academy" -> 0xFF5ED6C0;
				default -> 0xFF38B6FF;
			};
		if ("mode".equals(n.getTreeKey())) {
			String id = n.getId();
			// The checks run in order, so "imperfect_toad" must be tested before "toad" to get
			// red, and an id containing both "hashirama" and "dragon" gets the Hashirama green.
			if (c.contains("tailed_beast"))
				return 0xFFFFB347;
			if (id.contains("hashirama"))
				return 0xFF32B84A;
			if (id.contains("dragon"))
				return 0xFF70E8B0;
			if (id.contains("snake") || id.contains("manda"))
				return 0xFFB276FF;
			if (id.contains("imperfect_toad") || id.contains("gamakichi"))
				return 0xFFFF4A4A;
			if (id.contains("toad") || id.contains("frog") || id.contains("gamabunta"))
				return 0xFFFFDF4A;
			if (c.contains("sage")) // 未匹配的仙人模式：绿
				return 0xFF70E8B0;
			return 0xFFF2B53A; // 兜底金：普通形态节点（若有）
		}
		if ("clan".equals(n.getTreeKey())) {
			// Any rinnegan_ cluster shares the Uchiha red before the exact-match switch is
			// reached.
			if (c.startsWith("rinnegan_") || "uchiha".equals(c) || "uchiha_sasuke".equals(c))
				return 0xFFFF4A4A;
			return switch (c) {
				case "uchiha_kakashi" -> 0xFF55C8FF;
				case "uchiha_itachi" -> 0xFFB81F3A;
				case "uchiha_obito" -> 0xFFFF7046;
				case "uchiha_susanoo" -> 0xFF9D6BFF;
				case "uzumaki", "uzumaki_red_hair" -> 0xFFFF6C93;
				case "uzumaki_rasengan" -> 0xFF5CCBFF;
				case "namikaze" -> 0xFFFFDF4A;
				case "senju", "senju_wood", "senju_hashirama_wood" -> 0xFF62D06B;
				case "nara" -> 0xFFA783FF;
				case "aburame" -> 0xFFFFC857;
				case "iburi" -> 0xFF7DD6C8;
				case "kaguya" -> 0xFFB8AE96;
				case "hyuga" -> 0xFF8FCFE0;
				case "kurenai" -> 0xFFE0506E;
				case "inuzuka_clan" -> 0xFFC98B4E;
				case "tayuya_clan" -> 0xFFB04CC8;
				case "lee_clan" -> 0xFF4CC24A;
				case "tenten_clan" -> 0xFFD9A441;
				default -> 0xFF38B6FF;
			};
		}
		return 0xFF38B6FF;
	}

	// Visual parents take precedence; prerequisites are the fallback.
	static List<String> parents(JutsuTreeNode n) {
		return n.getVisualParentNodeIds().isEmpty() ? n.getPrerequisiteNodeIds() : n.getVisualParentNodeIds();
	}

	/**
	 * A null requirement, or one with no registered detail, gives null.
	 */
	static JutsuAbilityDetailRegistry.AbilityDetail detail(JutsuTreeNode n, JutsuRequirement r) {
		if (r == null)
			return null;
		JutsuAbilityDetailRegistry.AbilityDetail base = JutsuAbilityDetailRegistry.get(r.getId());
		if (base == null)
			return null;
		// Tiered Tsuchigumo requirements show the detail projected for the current upgrade tier.
		if (TsuchigumoJutsuPresentation.isTieredRequirement(r.getId()))
			return JutsuAbilityDetailRegistry.projectTsuchigumoUpgrade(
					IceeMenuClientState.getTsuchigumoUpgradeTier());
		// Counts as learned only when the node is unlocked and the requirement's learned flag is
		// set; otherwise tier 0 is projected.
		boolean learned = unlocked(n) && IceeMenuClientState.getRequirementFlag(r.getId(), "learned", false);
		// Kekkei eligibility is checked before nature upgrades, so an eligible requirement never
		// reaches the nature projection; a null projection falls back to the base detail.
		if (KekkeiJutsuUpgradeCatalog.isEligible(r.getId())) {
			JutsuAbilityDetailRegistry.AbilityDetail p = JutsuAbilityDetailRegistry.projectKekkeiUpgrade(r.getId(),
					learned ? IceeMenuClientState.getKekkeiJutsuUpgradeTier(r.getId()) : 0);
			return p == null ? base : p;
		}
		NatureJutsuUpgradeTier tier = learned ? IceeMenuClientState.getNatureJutsuUpgradeTier(r.getId())
				: NatureJutsuUpgradeTier.TIER_0;
		JutsuAbilityDetailRegistry.NatureUpgradeProjection p = JutsuAbilityDetailRegistry.projectNatureUpgrade(r.getId(), tier);
		return p == null ? base : p.getDetail();
	}

	/**
	 * True if any row's label equals any of the given labels; null rows are skipped and a null
	 * detail has no rows.
	 */
	private static boolean hasRow(JutsuAbilityDetailRegistry.AbilityDetail d, String... labels) {
		if (d == null)
			return false;
		for (JutsuAbilityDetailRegistry.DetailRow row : d.getRows())
			for (String l : labels)
				if (row != null && l.equals(row.getLabel()))
					return true;
		return false;
	}

	static List<String[]> requirementRows(JutsuRequirement r, JutsuAbilityDetailRegistry.AbilityDetail d) {
		List<String[]> out = new ArrayList<>();
		if (r == null)
			return out;
		// Skip the chakra cost row when the detail already has an Activation row.
		boolean ownsActivation = hasRow(d, "Activation", "Configured Activation");
		for (String row : JutsuRequirementHelper.getUseRequirementLabels(r)) {
			if (ownsActivation && row.contains("Chakra Cost:"))
				continue;
			// Splits at the first colon, so "Chakra Cost: 40" becomes {"Chakra Cost", "40"}, and a
			// row with no colon, or one starting with a colon, becomes {"Requires", row}.
			int c = row.indexOf(':');
			out.add(c > 0 ? new String[] { row.substring(0, c).trim(), row.substring(c + 1).trim() }
					: new String[] { "Requires", row });
		}
		// A cooldown row is added only when the requirement has a cooldown and the detail has no
		// cooldown row of its own.
		if (r.getCooldownTicks() > 0 && !hasRow(d, "Cooldown", "End Cooldown", "Configured Cooldown")) {
			// Ticks are turned into whole seconds at 20 per second, rounded up, so 1250 ticks
			// gives 62.5, then 63.
			int s = (int) Math.ceil(
					JutsuAbilityDetailRegistry.statZeroCooldownTicks(r, r.getCooldownTicks()) / 20.0);
			// Seconds are padded to two digits, so 63 s reads "1m 03s".
			out.add(new String[] { "Cooldown", Math.max(0, s) / 60 + "m " + (s % 60 < 10 ? "0" : "") + s % 60 + "s" });
		}
		return out;
	}

	static String displayValue(JutsuAbilityDetailRegistry.DetailRow row) {
		String label = row.getLabel();
		String value = row.getValue();
		// "30% normal damage" under Defense becomes "Normal damage 30%" by cutting the suffix and
		// putting its words in front.
		if ("Defense".equals(label) && value.endsWith(" normal damage"))
			return "Normal damage " + value.substring(0, value.length() - " normal damage".length());
		if ("Weakness".equals(label) && value.endsWith(" wind damage"))
			return "Wind damage " + value.substring(0, value.length() - " wind damage".length());
		return value;
	}

	/**
	 * The base color comes from the key and then goes through ScrollPalette.readableOnPaper before
	 * use.
	 */
	static int rowColor(String key) {
		return ScrollPalette.readableOnPaper(baseRowColor(key));
	}

	private static int baseRowColor(String key) {
		// A null key is treated as empty and gets the default brown.
		return switch (key == null ? "" : key) {
			case "damage" -> 0xFFA82E24;
			case "defense", "control" -> 0xFF8A6516;
			case "warning" -> 0xFF8C2019;
			case "range" -> 0xFF3E7B4A;
			case "cost" -> 0xFF2B5C9E;
			default -> 0xFF4A3B2A;
		};
	}

	/**
	 * Holds only static helpers, so it is never instantiated.
	 */
	private TreeNodes() {
	}
}
