/*
 * Builds one catalogue of arena PvP mission definitions when the class is initialized, and filters
 * it for each player by the jutsu requirements they own. buildDefinitions runs five generators in
 * a fixed order: general tiers, per-jutsu missions, release groups, dojutsu and combos. It then
 * rejects duplicate ids. availableFor walks the catalogue in that order and keeps each definition
 * whose required-all, required-any and jutsu-attack checks pass, up to 256 entries.
 * isRequirementOwned is the single ownership test behind those checks: battle-bar assignable, not
 * passive-only, every use unlock held, and for tree-backed jutsu an unlocked, non-visual tree
 * node.
 */
package net.mcreator.iceeramen.systems.missions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.mcreator.iceeramen.systems.progression.DojutsuStateSystem;
import net.mcreator.iceeramen.systems.progression.JutsuCastRegistry;
import net.mcreator.iceeramen.systems.progression.JutsuRequirement;
import net.mcreator.iceeramen.systems.progression.JutsuRequirementRegistry;
import net.mcreator.iceeramen.systems.progression.JutsuTreeNode;
import net.mcreator.iceeramen.systems.progression.JutsuTreeRegistry;
import net.mcreator.iceeramen.systems.progression.JutsuTreeSystem;
import net.mcreator.iceeramen.systems.progression.ShinobiUnlockService;
import net.minecraft.entity.player.ServerPlayerEntity;

public final class ArenaPvpMissionCatalog {
	/**
	 * Hard cap on one player's available list. Once it is reached, later definitions are dropped
	 * even if the player qualifies, so generator order in buildDefinitions decides which missions
	 * survive.
	 */
	private static final int MAX_AVAILABLE_MISSIONS = 256;
	/**
	 * Built once during class initialization from the requirement and final-blow registries as
	 * they stand at that moment. Requirements registered after that are never turned into
	 * missions.
	 */
	private static final List<ArenaPvpMissionDefinition> DEFINITIONS = buildDefinitions();

	private ArenaPvpMissionCatalog() {
	}

	/**
	 * Returns the same unmodifiable list on every call, with no per-player filtering.
	 */
	public static List<ArenaPvpMissionDefinition> all() {
		return DEFINITIONS;
	}

	/**
	 * A null player throws here, while isAvailable just returns false for it. The result keeps
	 * catalogue order.
	 */
	public static List<ArenaPvpMissionDefinition> availableFor(ServerPlayerEntity player) {
		if (player == null)
			throw new IllegalArgumentException("Arena mission availability requires a player.");
		List<ArenaPvpMissionDefinition> available = new ArrayList<>();
		for (ArenaPvpMissionDefinition definition : DEFINITIONS) {
			if (!isAvailable(player, definition))
				continue;
			available.add(definition);
			// The size check runs after the add, so the list holds at most MAX_AVAILABLE_MISSIONS
			// entries.
			if (available.size() >= MAX_AVAILABLE_MISSIONS)
				break;
		}
		return Collections.unmodifiableList(available);
	}

	/**
	 * A blank or null id returns null before availability is computed. An id that exists but is
	 * locked for this player also yields null, the same as an unknown id. Matching is exact
	 * against the untrimmed id, and a null player with a non-blank id throws through availableFor.
	 */
	public static ArenaPvpMissionDefinition findAvailable(ServerPlayerEntity player, String missionId) {
		if (missionId == null || missionId.trim().isEmpty())
			return null;
		for (ArenaPvpMissionDefinition definition : availableFor(player)) {
			if (definition.getId().equals(missionId))
				return definition;
		}
		return null;
	}

	/**
	 * All required-all ids must be owned first, and an empty list passes trivially. Then at least
	 * one required-any id must be owned. Finally, missions whose attack kind is JUTSU need at
	 * least one owned final-blow jutsu that counts for health damage.
	 */
	static boolean isAvailable(ServerPlayerEntity player, ArenaPvpMissionDefinition definition) {
		if (player == null || definition == null)
			return false;
		for (String requirementId : definition.getRequiredAll()) {
			if (!isRequirementOwned(player, requirementId))
				return false;
		}
		// An empty required-any list means no constraint, not an impossible one.
		if (!definition.getRequiredAny().isEmpty()) {
			boolean ownsOne = false;
			for (String requirementId : definition.getRequiredAny()) {
				if (isRequirementOwned(player, requirementId)) {
					ownsOne = true;
					break;
				}
			}
			if (!ownsOne)
				return false;
		}
		// This covers the general jutsu_damage and jutsu_kills tiers and the jutsu-finisher combo.
		// Those have no requirement of their own, so this check stands in for one.
		if (definition.getAttackFilter().getKind() == ArenaPvpMissionDefinition.AttackKind.JUTSU
				&& !ownsAnyArenaHealthDamageJutsu(player))
			return false;
		return true;
	}

	/**
	 * Returns at the first final-blow id that both counts for health damage and is owned. Returns
	 * false when the registry yields no ids.
	 */
	private static boolean ownsAnyArenaHealthDamageJutsu(ServerPlayerEntity player) {
		for (String requirementId : ShinobiFinalBlowJutsuRegistry.finalBlowRequirementIds()) {
			if (supportsArenaHealthDamage(requirementId) && isRequirementOwned(player, requirementId))
				return true;
		}
		return false;
	}

	/**
	 * The two chakra-drain ids are excluded even when their attribution is reliable. Those ids
	 * therefore get CHAKRA_DRAIN missions instead of damage and kill missions, and never satisfy
	 * the jutsu-attack check.
	 */
	static boolean supportsArenaHealthDamage(String requirementId) {
		return ShinobiMissionAttribution.hasReliableAttribution(requirementId)
				&& !supportsArenaChakraDrain(requirementId);
	}

	/**
	 * Only these two exact ids are routed to chakra-drain objectives. Any other id, null included,
	 * returns false.
	 */
	static boolean supportsArenaChakraDrain(String requirementId) {
		return "shino_aburame_kikaichu_sphere".equals(requirementId)
				|| "shino_aburame_chakra_drain_insect".equals(requirementId);
	}

	/**
	 * Needs both a cast registry entry and dojutsu state support. A dojutsu missing either one
	 * gets no missions.
	 */
	static boolean supportsArenaDojutsu(String requirementId) {
		return JutsuCastRegistry.get(requirementId) != null
				&& DojutsuStateSystem.supportsDojutsuRequirement(requirementId);
	}

	/**
	 * An unknown id, a null player, a requirement that cannot go on the battle bar, or a
	 * passive-only one all count as not owned. After that, every listed use unlock must be held.
	 */
	static boolean isRequirementOwned(ServerPlayerEntity player, String requirementId) {
		JutsuRequirement requirement = JutsuRequirementRegistry.get(requirementId);
		if (player == null || requirement == null || !JutsuRequirementRegistry.isBattleBarAssignable(requirement)
				|| requirement.isPassiveOnly())
			return false;
		for (JutsuRequirement.UnlockRequirement unlock : requirement.getUseUnlocks()) {
			if (!ShinobiUnlockService.hasUnlock(player, unlock.getId()))
				return false;
		}
		// Non-jutsu slot types, such as dojutsu, and anything in the archived_clan category count
		// as owned once their unlocks pass. They skip the tree check.
		if (!"jutsu".equals(requirement.getSlotType()) || "archived_clan".equals(requirement.getCategory()))
			return true;
		JutsuTreeNode node = JutsuTreeRegistry.getNodeForRequirement(requirementId);
		// A tree-backed jutsu with no registered node, or only a visual-only node, is never owned,
		// even with every unlock held.
		return node != null && !node.isVisualOnly() && JutsuTreeSystem.isNodeUnlocked(player, node);
	}

	/**
	 * The call order here fixes catalogue order and so which missions fall inside the 256 cap.
	 */
	private static List<ArenaPvpMissionDefinition> buildDefinitions() {
		List<ArenaPvpMissionDefinition> definitions = new ArrayList<>();
		addGeneralMissions(definitions);
		addAbilityMissions(definitions);
		addGroupMissions(definitions);
		addDojutsuMissions(definitions);
		addComboMissions(definitions);
		// A duplicate throws during class initialization, so the class fails to load rather than
		// exposing ambiguous ids to findAvailable.
		Set<String> ids = new LinkedHashSet<>();
		for (ArenaPvpMissionDefinition definition : definitions) {
			if (!ids.add(definition.getId()))
				throw new IllegalStateException("Duplicate Arena PvP mission id: " + definition.getId());
		}
		return Collections.unmodifiableList(definitions);
	}

	/**
	 * Each addTiers call expands into one mission per target value, all under the general
	 * category.
	 */
	private static void addGeneralMissions(List<ArenaPvpMissionDefinition> out) {
		addTiers(out, "damage", "Arena Damage", ArenaPvpMissionDefinition.Objective.DAMAGE,
				ArenaPvpMissionDefinition.AttackFilter.any(), "Deal %s damage to arena opponents.",
				new double[] { 250.0, 750.0, 2_000.0, 5_000.0 });
		addTiers(out, "kills", "Arena Eliminations", ArenaPvpMissionDefinition.Objective.KILLS,
				ArenaPvpMissionDefinition.AttackFilter.any(), "Defeat %s arena opponents.",
				new double[] { 1.0, 5.0, 15.0, 30.0 });
		addTiers(out, "m1_damage", "M1 Specialist", ArenaPvpMissionDefinition.Objective.DAMAGE,
				ArenaPvpMissionDefinition.AttackFilter.m1(), "Deal %s damage with landed M1/basic attacks.",
				new double[] { 100.0, 400.0, 1_000.0, 2_500.0 });
		addTiers(out, "m1_kills", "Basic Attack Finisher", ArenaPvpMissionDefinition.Objective.KILLS,
				ArenaPvpMissionDefinition.AttackFilter.m1(), "Defeat %s arena opponents with an M1/basic attack.",
				new double[] { 1.0, 3.0, 10.0 });
		addTiers(out, "jutsu_damage", "Jutsu Pressure", ArenaPvpMissionDefinition.Objective.DAMAGE,
				ArenaPvpMissionDefinition.AttackFilter.jutsu(), "Deal %s damage with attributable jutsu.",
				new double[] { 250.0, 1_000.0, 3_000.0 });
		addTiers(out, "jutsu_kills", "Jutsu Finisher", ArenaPvpMissionDefinition.Objective.KILLS,
				ArenaPvpMissionDefinition.AttackFilter.jutsu(),
				"Defeat %s arena opponents with attributable jutsu.", new double[] { 1.0, 5.0, 15.0 });
		addTiers(out, "wins", "Arena Victor", ArenaPvpMissionDefinition.Objective.WINS,
				ArenaPvpMissionDefinition.AttackFilter.any(),
				"Win %s arena matches by defeating your opponent.", new double[] { 1.0, 3.0, 10.0, 25.0 });
		addTiers(out, "streak", "Unbroken Streak", ArenaPvpMissionDefinition.Objective.KILL_STREAK,
				ArenaPvpMissionDefinition.AttackFilter.any(),
				"Win %s consecutive arena matches by elimination.", new double[] { 2.0, 3.0, 5.0 });
	}

	/**
	 * Example: id damage with target 2000.0 gives suffix 2000, id arena_damage_2000_v1, title
	 * Arena Damage 2000 and description Deal 2000 damage to arena opponents. Only the text uses
	 * the rounded suffix; the mission keeps the exact double target. Two targets that round to the
	 * same integer would produce a duplicate id and trip the check in buildDefinitions.
	 */
	private static void addTiers(List<ArenaPvpMissionDefinition> out, String id, String title,
			ArenaPvpMissionDefinition.Objective objective, ArenaPvpMissionDefinition.AttackFilter filter,
			String description, double[] targets) {
		for (double target : targets) {
			String suffix = integer(target);
			out.add(ArenaPvpMissionDefinition
					.builder("arena_" + id + "_" + suffix + "_v1", title + " " + suffix, objective, target)
					.description(String.format(Locale.ROOT, description, suffix)).category("general")
					.attack(filter).build());
		}
	}

	/**
	 * Skips final-blow ids that are unknown, lack reliable attribution or cannot be assigned to
	 * the battle bar. The rest get exactly two missions each, either a chakra-drain pair or a
	 * damage and kill pair, all gated by requireAll on that one id.
	 */
	private static void addAbilityMissions(List<ArenaPvpMissionDefinition> out) {
		for (String requirementId : ShinobiFinalBlowJutsuRegistry.finalBlowRequirementIds()) {
			JutsuRequirement requirement = JutsuRequirementRegistry.get(requirementId);
			if (requirement == null || !ShinobiMissionAttribution.hasReliableAttribution(requirementId)
					|| !JutsuRequirementRegistry.isBattleBarAssignable(requirement))
				continue;
			String id = safe(requirementId);
			String name = requirement.getDisplayName();
			// Both missions in this pair use CHAKRA_DRAIN, with targets 400 and 1000. Their ids
			// carry the move_damage and move_kills prefixes with a _v2 suffix, which keeps them
			// distinct from the _v1 health pair shape.
			if (supportsArenaChakraDrain(requirementId)) {
				out.add(ArenaPvpMissionDefinition
						.builder("arena_move_damage_" + id + "_v2", name + " Chakra Drain",
								ArenaPvpMissionDefinition.Objective.CHAKRA_DRAIN, 400.0)
						.description("Drain 400 chakra from arena opponents with " + name + ".").category("jutsu")
						.attack(ArenaPvpMissionDefinition.AttackFilter.requirement(requirementId))
						.requireAll(requirementId).build());
				out.add(ArenaPvpMissionDefinition
						.builder("arena_move_kills_" + id + "_v2", name + " Chakra Pressure",
								ArenaPvpMissionDefinition.Objective.CHAKRA_DRAIN, 1_000.0)
						.description("Drain 1000 chakra from arena opponents with " + name + ".").category("jutsu")
						.attack(ArenaPvpMissionDefinition.AttackFilter.requirement(requirementId))
						.requireAll(requirementId).build());
				// Skips the health-damage pair for a chakra-drain jutsu, so it never gets both
				// kinds.
				continue;
			}
			if (!supportsArenaHealthDamage(requirementId))
				continue;
			out.add(ArenaPvpMissionDefinition
					.builder("arena_move_damage_" + id + "_v1", name + " Damage",
							ArenaPvpMissionDefinition.Objective.DAMAGE, 400.0)
					.description("Deal 400 arena damage with " + name + ".").category("jutsu")
					.attack(ArenaPvpMissionDefinition.AttackFilter.requirement(requirementId))
					.requireAll(requirementId).build());
			out.add(ArenaPvpMissionDefinition
					.builder("arena_move_kills_" + id + "_v1", name + " Finisher",
							ArenaPvpMissionDefinition.Objective.KILLS, 2.0)
					.description("Defeat 2 arena opponents with " + name + ".").category("jutsu")
					.attack(ArenaPvpMissionDefinition.AttackFilter.requirement(requirementId))
					.requireAll(requirementId).build());
		}
	}

	/**
	 * KG groups come from the advanced_release category and clan groups from clan. KG missions are
	 * appended first.
	 */
	private static void addGroupMissions(List<ArenaPvpMissionDefinition> out) {
		Map<String, List<String>> kg = collectReliableGroups("advanced_release");
		Map<String, List<String>> clan = collectReliableGroups("clan");
		addGroups(out, kg, "kg", "KG");
		addGroups(out, clan, "clan", "Clan");
	}

	/**
	 * Groups requirement ids by release key in the order JutsuRequirementRegistry.all() yields
	 * them, and LinkedHashMap keeps that order. Requirements with an empty release key or
	 * unreliable attribution never join a group.
	 */
	private static Map<String, List<String>> collectReliableGroups(String category) {
		Map<String, List<String>> groups = new LinkedHashMap<>();
		for (JutsuRequirement requirement : JutsuRequirementRegistry.all().values()) {
			if (category.equals(requirement.getCategory()) && !requirement.getReleaseKey().isEmpty()
					&& ShinobiMissionAttribution.hasReliableAttribution(requirement.getId()))
				groups.computeIfAbsent(requirement.getReleaseKey(), ignored -> new ArrayList<>())
						.add(requirement.getId());
		}
		return groups;
	}

	/**
	 * Splits each group into chakra-drain and health-damage members, and a member can fall into
	 * only one of the two. Any health member leads to a damage and kill pair gated by requireAny
	 * over the health members only. A group with no health member falls back to a chakra-drain
	 * pair, or adds nothing if it has no drain members either.
	 */
	private static void addGroups(List<ArenaPvpMissionDefinition> out, Map<String, List<String>> groups,
			String idPrefix, String label) {
		for (Map.Entry<String, List<String>> entry : groups.entrySet()) {
			String release = entry.getKey();
			String name = pretty(release);
			List<String> healthDamageMembers = new ArrayList<>();
			List<String> chakraDrainMembers = new ArrayList<>();
			for (String requirementId : entry.getValue()) {
				if (supportsArenaChakraDrain(requirementId))
					chakraDrainMembers.add(requirementId);
				else if (supportsArenaHealthDamage(requirementId))
					healthDamageMembers.add(requirementId);
			}
			// When both kinds are present, drain members are ignored for this release, and it gets
			// only the health pair.
			if (healthDamageMembers.isEmpty()) {
				if (!chakraDrainMembers.isEmpty())
					addChakraDrainGroup(out, idPrefix, label, release, name,
							chakraDrainMembers.toArray(new String[0]));
				continue;
			}
			String[] members = healthDamageMembers.toArray(new String[0]);
			// Example: idPrefix kg, label KG and a release key dark mist give id
			// arena_kg_damage_dark_mist_v1 and title Dark Mist KG Damage. The attack filter maps
			// the kg prefix back to the advanced_release category; any other prefix maps to clan.
			out.add(ArenaPvpMissionDefinition
					.builder("arena_" + idPrefix + "_damage_" + safe(release) + "_v1",
							name + " " + label + " Damage", ArenaPvpMissionDefinition.Objective.DAMAGE, 600.0)
					.description("Deal 600 arena damage with an unlocked " + name + " " + label + " move.")
					.category(idPrefix).attack(ArenaPvpMissionDefinition.AttackFilter
							.categoryRelease("kg".equals(idPrefix) ? "advanced_release" : "clan", release))
					.requireAny(members).build());
			out.add(ArenaPvpMissionDefinition
					.builder("arena_" + idPrefix + "_kills_" + safe(release) + "_v1",
							name + " " + label + " Finisher", ArenaPvpMissionDefinition.Objective.KILLS, 3.0)
					.description("Defeat 3 arena opponents with an unlocked " + name + " " + label + " move.")
					.category(idPrefix).attack(ArenaPvpMissionDefinition.AttackFilter
							.categoryRelease("kg".equals(idPrefix) ? "advanced_release" : "clan", release))
					.requireAny(members).build());
		}
	}

	/**
	 * Drain pair for a release, with targets 600 and 1500. The _v2 suffix keeps these ids apart
	 * from the _v1 health ids of the same shape.
	 */
	private static void addChakraDrainGroup(List<ArenaPvpMissionDefinition> out, String idPrefix,
			String label, String release, String name, String... members) {
		out.add(ArenaPvpMissionDefinition.builder("arena_" + idPrefix + "_damage_" + safe(release) + "_v2",
				name + " " + label + " Chakra Drain", ArenaPvpMissionDefinition.Objective.CHAKRA_DRAIN, 600.0)
				.description("Drain 600 chakra from arena opponents with an unlocked " + name + " " + label
						+ " move.")
				.category(idPrefix)
				.attack(ArenaPvpMissionDefinition.AttackFilter
						.categoryRelease("kg".equals(idPrefix) ? "advanced_release" : "clan", release))
				.requireAny(members).build());
		out.add(ArenaPvpMissionDefinition
				.builder("arena_" + idPrefix + "_kills_" + safe(release) + "_v2", name + " " + label
						+ " Chakra Pressure", ArenaPvpMissionDefinition.Objective.CHAKRA_DRAIN, 1_500.0)
				.description("Drain 1500 chakra from arena opponents with an unlocked " + name + " " + label
						+ " move.")
				.category(idPrefix)
				.attack(ArenaPvpMissionDefinition.AttackFilter
						.categoryRelease("kg".equals(idPrefix) ? "advanced_release" : "clan", release))
				.requireAny(members).build());
	}

	/**
	 * Takes every requirement with slot type dojutsu that is battle-bar assignable and supported
	 * in the arena. Each gets a 500-damage mission and a 3-kill mission, both counting only while
	 * that dojutsu is active. Ownership of a dojutsu skips the jutsu tree check in
	 * isRequirementOwned.
	 */
	private static void addDojutsuMissions(List<ArenaPvpMissionDefinition> out) {
		for (JutsuRequirement requirement : JutsuRequirementRegistry.all().values()) {
			if (!"dojutsu".equals(requirement.getSlotType())
					|| !JutsuRequirementRegistry.isBattleBarAssignable(requirement)
					|| !supportsArenaDojutsu(requirement.getId()))
				continue;
			String id = safe(requirement.getId());
			String name = requirement.getDisplayName();
			out.add(ArenaPvpMissionDefinition
					.builder("arena_dojutsu_damage_" + id + "_v1", name + " Pressure",
							ArenaPvpMissionDefinition.Objective.DAMAGE, 500.0)
					.description("Deal 500 arena damage while " + name + " is active.").category("dojutsu")
					.attack(ArenaPvpMissionDefinition.AttackFilter.dojutsuActive(requirement.getId()))
					.requireAll(requirement.getId()).build());
			out.add(ArenaPvpMissionDefinition
					.builder("arena_dojutsu_kills_" + id + "_v1", name + " Finisher",
							ArenaPvpMissionDefinition.Objective.KILLS, 3.0)
					.description("Defeat 3 arena opponents while " + name + " is active.").category("dojutsu")
					.attack(ArenaPvpMissionDefinition.AttackFilter.dojutsuActive(requirement.getId()))
					.requireAll(requirement.getId()).build());
		}
	}

	/**
	 * Each call yields two COMBOS missions, one for 1 completion and one for 3. The arguments give
	 * the opener, the effect key it applies, the finisher filter, whether the finisher must kill,
	 * and the window in ticks. The required list always names the opener, and names the finishing
	 * jutsu too when the finisher is a specific requirement. M1 and generic-jutsu finishers add no
	 * requirement of their own.
	 */
	private static void addComboMissions(List<ArenaPvpMissionDefinition> out) {
		addComboTiers(out, "nara_mist", "Shadow into Mist",
				"Land Shadow Possession, then damage that opponent with Skilled Mist.",
				"Shadow Possession -> Skilled Mist damage", "nara_shadow_possession", "nara_shadow",
				ArenaPvpMissionDefinition.AttackFilter.requirement("boil_skilled_mist"), false, 140,
				"nara_shadow_possession", "boil_skilled_mist");
		addComboTiers(out, "nara_steam", "Shadow Steam Burst",
				"Land Shadow Possession, then damage that opponent with Steam Explosion.",
				"Shadow Possession -> Steam Explosion damage", "nara_shadow_possession", "nara_shadow",
				ArenaPvpMissionDefinition.AttackFilter.requirement("boil_steam_explosion"), false, 140,
				"nara_shadow_possession", "boil_steam_explosion");
		addComboTiers(out, "nara_m1", "Shadow Punish",
				"Land Shadow Possession, then land an M1 on that opponent.",
				"Shadow Possession -> M1 damage", "nara_shadow_possession", "nara_shadow",
				ArenaPvpMissionDefinition.AttackFilter.m1(), false, 100, "nara_shadow_possession");
		addComboTiers(out, "nara_strangle", "Shadow Lockdown",
				"Land Shadow Possession, then damage that opponent with Shadow Strangle.",
				"Shadow Possession -> Shadow Strangle damage", "nara_shadow_possession", "nara_shadow",
				ArenaPvpMissionDefinition.AttackFilter.requirement("nara_shadow_strangle"), false, 140,
				"nara_shadow_possession", "nara_shadow_strangle");
		addComboTiers(out, "chains_rasengan", "Chain into Rasengan",
				"Bind an opponent with Uzumaki Sealing Chains, then damage them with Rasengan.",
				"Sealing Chains bind -> Rasengan damage", "red_hair_uzumaki_sealing_chains", "uzumaki_chains",
				ArenaPvpMissionDefinition.AttackFilter.requirement("naruto_uzumaki_rasengan"), false, 120,
				"red_hair_uzumaki_sealing_chains", "naruto_uzumaki_rasengan");
		addComboTiers(out, "chains_m1", "Chain Punish",
				"Bind an opponent with Uzumaki Sealing Chains, then land an M1.",
				"Sealing Chains bind -> M1 damage", "red_hair_uzumaki_sealing_chains", "uzumaki_chains",
				ArenaPvpMissionDefinition.AttackFilter.m1(), false, 100, "red_hair_uzumaki_sealing_chains");
		// Post-effect combos count the finisher only after the trap effect ends, and they use a
		// wider 220-tick window.
		addPostEffectComboTiers(out, "stakes_m1", "Genjutsu Punish",
				"Trap an opponent with Shackling Stakes, then land an M1 after the trap ends.",
				"Shackling Stakes trap -> trap ends -> M1 damage", "itachi_shackling_stakes", "shackling_stakes",
				ArenaPvpMissionDefinition.AttackFilter.m1(), false, 220, "itachi_shackling_stakes");
		addPostEffectComboTiers(out, "stakes_fireball", "Genjutsu Fire Finish",
				"Trap an opponent with Shackling Stakes, then damage them with Great Fireball after the trap ends.",
				"Shackling Stakes trap -> trap ends -> Great Fireball damage", "itachi_shackling_stakes",
				"shackling_stakes",
				ArenaPvpMissionDefinition.AttackFilter.requirement("fire_great_fireball"), false, 220,
				"itachi_shackling_stakes", "fire_great_fireball");
		addComboTiers(out, "iron_m1", "Black Iron Punish",
				"Encase an opponent with Black Iron, then land an M1.", "Black Iron root -> M1 damage",
				"magnet_black_iron", "magnet_black_iron", ArenaPvpMissionDefinition.AttackFilter.m1(), false, 100,
				"magnet_black_iron");
		addComboTiers(out, "iron_assault", "Magnet Lockdown",
				"Encase an opponent with Black Iron, then damage them with Iron Sand Gathering Assault.",
				"Black Iron root -> Iron Sand Gathering Assault damage", "magnet_black_iron", "magnet_black_iron",
				ArenaPvpMissionDefinition.AttackFilter.requirement("magnet_iron_sand_gathering_assault"), false,
				140, "magnet_black_iron", "magnet_iron_sand_gathering_assault");
		// The only combo whose finisher must kill, and it accepts any attributable jutsu as the
		// finisher.
		addComboTiers(out, "assault_finisher", "Iron Sand Execution",
				"Root an opponent with Iron Sand Gathering Assault, then defeat them with a jutsu.",
				"Iron Sand Gathering Assault root -> jutsu kill", "magnet_iron_sand_gathering_assault",
				"magnet_iron_sand_assault", ArenaPvpMissionDefinition.AttackFilter.jutsu(), true, 120,
				"magnet_iron_sand_gathering_assault");
	}

	/**
	 * Example: id nara_mist with target 3 gives id arena_combo_nara_mist_3_v1, title Shadow into
	 * Mist 3, and a description ending with Complete the sequence 3 times. The int target widens
	 * to the builder's target value.
	 */
	private static void addComboTiers(List<ArenaPvpMissionDefinition> out, String id, String title,
			String description, String sequence, String opener, String effect,
			ArenaPvpMissionDefinition.AttackFilter finisher, boolean mustKill, int windowTicks,
			String... required) {
		for (int target : new int[] { 1, 3 }) {
			out.add(ArenaPvpMissionDefinition
					.builder("arena_combo_" + id + "_" + target + "_v1", title + " " + target,
							ArenaPvpMissionDefinition.Objective.COMBOS, target)
					.description(description + " Complete the sequence " + target
							+ (target == 1 ? " time." : " times."))
					.category("combo").requireAll(required)
					.combo(ArenaPvpMissionDefinition.Combo.exact(opener, effect, finisher, mustKill,
							windowTicks), sequence)
					.build());
		}
	}

	/**
	 * Same as addComboTiers except for Combo.afterEffectEnds and a _v2 id suffix. Those ids stay
	 * distinct even if an exact combo is ever given the same id.
	 */
	private static void addPostEffectComboTiers(List<ArenaPvpMissionDefinition> out, String id, String title,
			String description, String sequence, String opener, String effect,
			ArenaPvpMissionDefinition.AttackFilter finisher, boolean mustKill, int windowTicks,
			String... required) {
		for (int target : new int[] { 1, 3 }) {
			out.add(ArenaPvpMissionDefinition
					.builder("arena_combo_" + id + "_" + target + "_v2", title + " " + target,
							ArenaPvpMissionDefinition.Objective.COMBOS, target)
					.description(description + " Complete the sequence " + target
							+ (target == 1 ? " time." : " times."))
					.category("combo").requireAll(required)
					.combo(ArenaPvpMissionDefinition.Combo.afterEffectEnds(opener, effect, finisher, mustKill,
							windowTicks), sequence)
					.build());
		}
	}

	/**
	 * Math.round rounds halves up and returns a long that is cast to int. For example, 2000.0
	 * gives 2000 and 2.5 gives 3.
	 */
	private static String integer(double value) {
		return Integer.toString((int) Math.round(value));
	}

	/**
	 * Null becomes the empty string. Otherwise the value is trimmed, lower-cased with the ROOT
	 * locale, and each colon, hyphen and space becomes an underscore, so Foo-Bar:Baz becomes
	 * foo_bar_baz. Other characters pass through unchanged.
	 */
	private static String safe(String value) {
		return value == null ? ""
				: value.trim().toLowerCase(Locale.ROOT).replace(':', '_').replace('-', '_').replace(' ', '_');
	}

	/**
	 * Normalizes with safe, then title-cases each underscore-separated word. Example: dark-mist
	 * becomes Dark Mist. Empty pieces from repeated or edge underscores are skipped.
	 */
	private static String pretty(String value) {
		String[] words = safe(value).split("_");
		StringBuilder builder = new StringBuilder();
		for (String word : words) {
			if (word.isEmpty())
				continue;
			if (builder.length() > 0)
				builder.append(' ');
			builder.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
		}
		// A null, blank or all-separator value yields the fallback label Special.
		return builder.length() == 0 ? "Special" : builder.toString();
	}
}
