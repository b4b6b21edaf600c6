/*
 * Admin operations that grant or strip a player's progression by calling the same progression,
 * build, unlock and tree services used in play, then push one menu snapshot to the client at the
 * end. Granting goes through unlockAll and unlockLegacy. Removal runs through removeMatchingJutsu,
 * which checks each requirement against a predicate in two passes: tree nodes first, then
 * requirements no node covered. It skips any unlock in a protected set, which
 * protectedIdentityUnlocks builds as release, clan, branch and Rinnegan outer path identities
 * minus whatever is being revoked. The methods return counts of unlocks, nodes or slots that
 * actually changed.
 */
package net.mcreator.iceeramen.systems.progression;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.function.Predicate;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.systems.clanmissions.ClanMissionSystem;
import net.mcreator.iceeramen.systems.kage.KageClanAccessService;
import net.mcreator.iceeramen.systems.story.chronicle.UchihaLegacyPaths;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;

/**
 * Admin commands that grant or revoke progression through the same domain
 * services used by normal play.
 */
public final class ProgressionAdminTools {
	/**
	 * Used both as the level set and as the input for earned build points, so the point total
	 * always matches the level granted.
	 */
	private static final int UNLOCK_ALL_LEVEL = 100;

	/**
	 * Static-only helper; never instantiated.
	 */
	private ProgressionAdminTools() {
	}

	/**
	 * Grants the complete progression state: max level, capped stats, every Jutsu
	 * tree node and the Uchiha paths. Returns the number of unlocks added by the
	 * tree unlock.
	 */
	public static int unlockAll(ServerPlayerEntity player) {
		if (player == null)
			throw new IllegalArgumentException("Admin unlock all requires a server player.");
		// Allocations are reset before the earned total is set and stats are capped, so the capped
		// allocation starts from no prior spending.
		ProgressionSystem.setLevel(player, UNLOCK_ALL_LEVEL);
		ShinobiBuildSystem.resetStatAllocations(player);
		ShinobiBuildSystem.setEarnedBuildPoints(player, ShinobiBuildSystem.getEarnedPointsForLevel(UNLOCK_ALL_LEVEL));
		ShinobiBuildSystem.setAllStatsToCap(player);
		JutsuTreeSystem.setAvailableJutsuPoints(player, 108.0D);

		// The count is the number of known unlocks the player holds, taken before and after the
		// tree unlock; for example 40 before and 95 after returns 55. Only the tree unlock is
		// measured, so unlocks added by the Uchiha paths and later reconcile calls are not
		// included, and Math.max keeps the result at zero or above if the count drops.
		int before = countGranted(player);
		JutsuTreeSystem.unlockAllNodes(player);
		JutsuCombatService.clearTemporaryCooldowns(player);
		int granted = Math.max(0, countGranted(player) - before);
		completeUchihaPaths(player);
		TailedBeastCollectionService.reconcileLoreAuthority(player);
		KageClanAccessService.reconcile(player, true);
		// Chakra is refilled on both sides of applyDerivedStats, so the second refill uses the
		// values the freshly applied stats produce.
		JutsuCombatService.refillPlayerRawChakra(player, "admin unlock all");
		ShinobiBuildSystem.applyDerivedStats(player);
		JutsuCombatService.refillPlayerRawChakra(player, "admin unlock all");

		// The snapshot is sent last so the client receives the fully reconciled state.
		IceeMenuNetwork.sendSnapshot(player, false);
		return granted;
	}

	// Force-completes both Uchiha clan paths; a failing path is logged and the
	// other still runs.
	private static void completeUchihaPaths(ServerPlayerEntity player) {
		for (String pathId : Arrays.asList("iceeramen:sasuke_uchiha", "iceeramen:itachi_uchiha")) {
			try {
				ClanMissionSystem.forceCompletePathForCommand(player, pathId);
			} catch (RuntimeException error) {
				IceeramenMod.LOGGER.error("Admin unlock all: clan path {} failed for {}", pathId,
						player.func_195047_I_(), error);
			}
		}
		// Runs after both paths whatever their outcome; it sits outside the try, so a failure here
		// propagates to the caller.
		UchihaLegacyPaths.completeLinesForAdmin(player);
	}

	/**
	 * Grants the use, learn and visibility unlocks of legacy-family requirements
	 * that are not represented by a Jutsu tree node.
	 */
	public static int unlockLegacy(ServerPlayerEntity player) {
		if (player == null)
			throw new IllegalArgumentException("Admin legacy unlock requires a server player.");
		// Requirement ids that any tree node points to; those are left to the tree and skipped
		// here.
		Set<String> modernRequirements = new HashSet<String>();
		for (JutsuTreeNode node : JutsuTreeRegistry.all().values())
			if (!node.getRequirementId().isEmpty())
				modernRequirements.add(node.getRequirementId());
		Set<String> legacyFamilies = new HashSet<String>(Arrays.asList("lee", "asuma_saru", "black_lightning",
				"chinoike", "clay", "clay_release", "crystal", "crystal_release", "mud", "mud_release", "hatake",
				"inuzuka", "konan", "medical", "obito"));
		// Counts only grants that RewardGrantService.grantUnlock reports as true, summed over the
		// use, learn and visibility lists.
		int granted = 0;
		// A requirement qualifies when no node references it, it can go on the battle bar or is
		// passive-only, and isLegacyFamily accepts its release key or id prefix.
		for (JutsuRequirement requirement : JutsuRequirementRegistry.all().values())
			if (!modernRequirements.contains(requirement.getId())
					&& (JutsuRequirementRegistry.isBattleBarAssignable(requirement) || requirement.isPassiveOnly())
					&& isLegacyFamily(requirement, legacyFamilies)) {
				for (JutsuRequirement.UnlockRequirement unlock : requirement.getUseUnlocks())
					if (RewardGrantService.grantUnlock(player, unlock.getId()))
						granted++;
				for (JutsuRequirement.UnlockRequirement unlock : requirement.getLearnUnlocks())
					if (RewardGrantService.grantUnlock(player, unlock.getId()))
						granted++;
				for (JutsuRequirement.UnlockRequirement unlock : requirement.getVisibilityUnlocks())
					if (RewardGrantService.grantUnlock(player, unlock.getId()))
						granted++;
			}
		JutsuCombatService.clearTemporaryCooldowns(player);
		IceeMenuNetwork.sendSnapshot(player, false);
		return granted;
	}

	/**
	 * Removes every Jutsu unlock except release, clan and Rinnegan identities,
	 * tailed beast unlocks and authority-managed unlocks, then clears all combat
	 * slots and tree nodes.
	 */
	public static int clearJutsu(ServerPlayerEntity player) {
		if (player == null)
			throw new IllegalArgumentException("Jutsu clear requires a player.");
		// Built inline rather than by protectedIdentityUnlocks; branch unlock ids are added here
		// without the null or empty check that method applies.
		Set<String> protectedUnlocks = new HashSet<String>();
		protectedUnlocks.add("iceeramen:rinnegan_outer_path");
		for (ShinobiRollService.DnaDefinition release : ShinobiRollService.getDnaDefinitions())
			protectedUnlocks.add(release.getUnlockId());
		for (ShinobiRollService.ClanDefinition clan : ShinobiRollService.getClanDefinitions(true)) {
			protectedUnlocks.add(clan.getUnlockId());
			for (ShinobiRollService.ClanBranchDefinition branch : clan.getBranches())
				protectedUnlocks.add(branch.getUnlockId());
		}
		int removed = 0;
		// Shared across every requirement and all three lists, so each unlock id is examined once
		// and counted at most once even when several requirements list it. An id is marked visited
		// even when it is protected.
		Set<String> visited = new HashSet<String>();
		for (JutsuRequirement requirement : JutsuRequirementRegistry.all().values()) {
			// Tailed beast ids and authority-managed ids are also kept, in revokeJutsuUnlocks.
			removed += revokeJutsuUnlocks(player, requirement.getUseUnlocks(), protectedUnlocks, visited);
			removed += revokeJutsuUnlocks(player, requirement.getLearnUnlocks(), protectedUnlocks, visited);
			removed += revokeJutsuUnlocks(player, requirement.getVisibilityUnlocks(), protectedUnlocks, visited);
		}
		// All 3 hotbars × 8 slots = 24 slots are cleared whether or not they were filled; these
		// and the cleared tree nodes are not added to the returned count.
		for (int hotbar = 1; hotbar <= 3; hotbar++)
			for (int slot = 1; slot <= 8; slot++)
				JutsuCombatService.clearSlotForProgressionReset(player, hotbar, slot);
		JutsuCombatService.cancelActiveModernChannels(player);
		JutsuTreeSystem.clearAllNodesForCommand(player);
		IceeMenuNetwork.sendSnapshot(player, false);
		return removed;
	}

	/** Revokes a Dna release and every technique tied to that release. */
	public static boolean revokeRelease(ServerPlayerEntity player, String releaseId) {
		// The id is normalized first, so "Fire Release" is looked up as "fire_release". An unknown
		// release or a null player returns false before anything changes.
		ShinobiRollService.DnaDefinition definition = ShinobiRollService.getDnaDefinition(normalize(releaseId));
		if (definition == null || player == null)
			return false;
		Set<String> removed = Collections.singleton(definition.getUnlockId());
		// Every other identity stays protected, including the Rinnegan outer path, so techniques
		// of other releases that share an unlock with this one keep it.
		Set<String> protectedUnlocks = protectedIdentityUnlocks(removed);
		int changed = 0;
		// Passes an empty protected set so the release's own identity unlock is always eligible
		// for removal.
		changed += revokeUnlockIfPresent(player, definition.getUnlockId(), Collections.<String>emptySet());
		changed += removeMatchingJutsu(player,
				requirement -> definition.getId().equals(normalize(requirement.getReleaseKey()))
						|| hasAnyUnlock(requirement, removed),
				protectedUnlocks);
		// Re-initializes the tree after nodes and unlocks are removed, before the snapshot is
		// sent.
		JutsuTreeSystem.ensureInitialized(player);
		IceeMenuNetwork.sendSnapshot(player, false);
		return changed > 0;
	}

	/**
	 * Revokes one clan branch. The clan unlock itself is only removed when the
	 * player holds no other branch of that clan.
	 */
	public static boolean revokeClan(ServerPlayerEntity player, String clanId, String branchId) {
		ShinobiRollService.ClanDefinition selected = null;
		// The loop does not stop at a match, so if two definitions share an id the last one wins.
		for (ShinobiRollService.ClanDefinition clan : ShinobiRollService.getClanDefinitions(true))
			if (clan.getId().equals(normalize(clanId)))
				selected = clan;
		if (selected == null)
			return false;
		ShinobiRollService.ClanBranchDefinition branch = selected.getBranch(normalize(branchId));
		if (branch == null)
			return false;
		Set<String> revoked = new HashSet<String>();
		revoked.add(branch.getUnlockId());
		// Only the player's other branches count. With branches A and B, revoking A while B is
		// held keeps the clan unlock; if B is not held, both A and the clan unlock are revoked.
		boolean anotherBranch = false;
		for (ShinobiRollService.ClanBranchDefinition candidate : selected.getBranches())
			if (!candidate.getId().equals(branch.getId()) && ShinobiUnlockService.hasUnlock(player, candidate.getUnlockId()))
				anotherBranch = true;
		if (!anotherBranch)
			revoked.add(selected.getUnlockId());
		Set<String> protectedUnlocks = protectedIdentityUnlocks(revoked);
		int changed = 0;
		for (String identity : revoked)
			changed += revokeUnlockIfPresent(player, identity, Collections.<String>emptySet());
		changed += removeMatchingJutsu(player,
				requirement -> !isPermanentRinneganRequirement(requirement) && hasAnyUnlock(requirement, revoked),
				protectedUnlocks);
		// Hybrid clan state is reconciled after the identities are gone and before the tree is
		// re-initialized.
		HybridClanProgressionService.reconcile(player);
		JutsuTreeSystem.ensureInitialized(player);
		IceeMenuNetwork.sendSnapshot(player, false);
		return changed > 0;
	}

	/**
	 * Unlike the revoke commands, the Rinnegan outer path is not protected here, so prestige can
	 * relock it; extraProtected may be null and then adds nothing.
	 */
	static int relockForPrestige(ServerPlayerEntity player, Predicate<JutsuRequirement> predicate,
			Set<String> extraProtected) {
		Set<String> protectedUnlocks = protectedIdentityUnlocks(Collections.<String>emptySet());
		protectedUnlocks.remove("iceeramen:rinnegan_outer_path");
		if (extraProtected != null)
			protectedUnlocks.addAll(extraProtected);
		return removeMatchingJutsu(player, predicate, protectedUnlocks);
	}

	/**
	 * Returns a fresh, modifiable set of release, clan and branch identity unlocks, without the
	 * Rinnegan outer path; callers may change it without affecting other calls.
	 */
	static Set<String> identityUnlocks() {
		Set<String> identities = protectedIdentityUnlocks(Collections.<String>emptySet());
		identities.remove("iceeramen:rinnegan_outer_path");
		return identities;
	}

	/**
	 * Returns 0 without side effects for a null player or predicate. Pass one handles each
	 * non-visual tree node whose requirement matches: it clears the node flag, refunds its cost,
	 * revokes node and requirement unlocks and empties combat slots. Pass two does the same unlock
	 * and slot work for matching requirements that pass one never reached.
	 */
	private static int removeMatchingJutsu(ServerPlayerEntity player, Predicate<JutsuRequirement> predicate,
			Set<String> protectedUnlocks) {
		if (player == null || predicate == null)
			return 0;
		JutsuTreeSystem.ensureInitialized(player);
		JutsuCombatService.cancelActiveModernChannels(player);
		CompoundNBT data = ShinobiBuildSystem.getData(player);
		CompoundNBT unlocked = data.func_74775_l("jutsu_tree_unlocked");
		double spentRefund = 0.0D;
		int changed = 0;
		Set<String> processed = new HashSet<String>();
		for (JutsuTreeNode node : JutsuTreeRegistry.all().values()) {
			// Visual-only nodes are skipped, so their requirements can only be handled in the
			// second pass.
			if (node == null || node.isVisualOnly())
				continue;
			// Requirement lookup tries the node's requirement id first and then the node id, so a
			// node with no explicit requirement id can still match.
			JutsuRequirement requirement = getRequirementForNode(node);
			if (requirement == null || !predicate.test(requirement))
				continue;
			// Only a node that was actually unlocked adds its cost to the refund and counts as a
			// change.
			if (unlocked.func_74767_n(node.getId())) {
				unlocked.func_82580_o(node.getId());
				spentRefund += node.getCost();
				changed++;
			}
			changed += revokeUnlocksIfPresent(player, node.getGrantUnlocks(), protectedUnlocks);
			changed += revokeUnlocksIfPresent(player, node.getCompletionUnlocks(), protectedUnlocks);
			changed += removeRequirementUnlocks(player, requirement, protectedUnlocks);
			changed += clearRequirementAssignments(player, requirement);
			// Marks the requirement so the second pass does not revoke it again; several nodes
			// sharing a requirement are each still processed in this loop.
			processed.add(requirement.getId());
		}
		for (JutsuRequirement requirement : JutsuRequirementRegistry.all().values()) {
			if (requirement != null && !processed.contains(requirement.getId()) && predicate.test(requirement)) {
				changed += removeRequirementUnlocks(player, requirement, protectedUnlocks);
				changed += clearRequirementAssignments(player, requirement);
			}
		}
		// Writes the edited compound back so the removed node flags are stored in the player's
		// data.
		data.func_218657_a("jutsu_tree_unlocked", unlocked);
		// Spent points drop by the refund and never go below zero; spent 12 with a refund of 15
		// becomes 0.
		if (spentRefund > 0.0D)
			data.func_74780_a("jutsu_points_spent",
					Math.max(0.0D, data.func_74769_h("jutsu_points_spent") - spentRefund));
		// Tree state, Tenseigan authority and cooldowns are re-derived only after all revocations,
		// so they see the final unlock set.
		JutsuTreeSystem.ensureInitialized(player);
		DojutsuStateSystem.reconcileTenseiganAuthority(player);
		JutsuCombatService.clearTemporaryCooldowns(player);
		return changed;
	}

	private static JutsuRequirement getRequirementForNode(JutsuTreeNode node) {
		if (node == null)
			return null;
		JutsuRequirement requirement = JutsuRequirementRegistry.get(node.getRequirementId());
		return requirement == null ? JutsuRequirementRegistry.get(node.getId()) : requirement;
	}

	/**
	 * Learn, then use, then visibility unlocks; each one held and not protected adds 1.
	 */
	private static int removeRequirementUnlocks(ServerPlayerEntity player, JutsuRequirement requirement,
			Set<String> protectedUnlocks) {
		int changed = revokeRequirementUnlocksIfPresent(player, requirement.getLearnUnlocks(), protectedUnlocks);
		changed += revokeRequirementUnlocksIfPresent(player, requirement.getUseUnlocks(), protectedUnlocks);
		changed += revokeRequirementUnlocksIfPresent(player, requirement.getVisibilityUnlocks(), protectedUnlocks);
		return changed;
	}

	private static int revokeRequirementUnlocksIfPresent(ServerPlayerEntity player,
			Iterable<JutsuRequirement.UnlockRequirement> unlocks, Set<String> protectedUnlocks) {
		int changed = 0;
		if (unlocks == null)
			return changed;
		for (JutsuRequirement.UnlockRequirement unlock : unlocks)
			if (unlock != null)
				changed += revokeUnlockIfPresent(player, unlock.getId(), protectedUnlocks);
		return changed;
	}

	private static int revokeUnlocksIfPresent(ServerPlayerEntity player, Iterable<String> unlocks,
			Set<String> protectedUnlocks) {
		int changed = 0;
		if (unlocks == null)
			return changed;
		for (String unlock : unlocks)
			changed += revokeUnlockIfPresent(player, unlock, protectedUnlocks);
		return changed;
	}

	/**
	 * Empty, null or protected ids return 0. revokeUnlock is called even when the unlock is
	 * absent, but only an unlock that was held before counts as a change.
	 */
	private static int revokeUnlockIfPresent(ServerPlayerEntity player, String unlock, Set<String> protectedUnlocks) {
		if (player == null || unlock == null || unlock.isEmpty() || protectedUnlocks.contains(unlock))
			return 0;
		boolean had = ShinobiUnlockService.hasUnlock(player, unlock);
		ShinobiUnlockService.revokeUnlock(player, unlock);
		return had ? 1 : 0;
	}

	/**
	 * Each of the 24 slots whose stored id equals the requirement id is cleared and counted; for
	 * example a technique bound in two slots adds 2.
	 */
	private static int clearRequirementAssignments(ServerPlayerEntity player, JutsuRequirement requirement) {
		int changed = 0;
		for (int hotbar = 1; hotbar <= 3; hotbar++)
			for (int slot = 1; slot <= 8; slot++)
				if (requirement.getId().equals(ShinobiBuildSystem.getCombatSlot(player, hotbar, slot))) {
					JutsuCombatService.clearSlotForProgressionReset(player, hotbar, slot);
					changed++;
				}
		return changed;
	}

	private static boolean hasAnyUnlock(JutsuRequirement requirement, Set<String> unlocks) {
		return containsAnyUnlock(requirement.getLearnUnlocks(), unlocks)
				|| containsAnyUnlock(requirement.getUseUnlocks(), unlocks)
				|| containsAnyUnlock(requirement.getVisibilityUnlocks(), unlocks);
	}

	/**
	 * An empty or null target set never matches, so hasAnyUnlock is false for every requirement
	 * when nothing is being revoked.
	 */
	private static boolean containsAnyUnlock(Iterable<JutsuRequirement.UnlockRequirement> requirements,
			Set<String> unlocks) {
		if (requirements == null || unlocks == null || unlocks.isEmpty())
			return false;
		for (JutsuRequirement.UnlockRequirement requirement : requirements)
			if (requirement != null && unlocks.contains(requirement.getId()))
				return true;
		return false;
	}

	/**
	 * A new insertion-ordered set is built on each call, so callers may modify the result. Entries
	 * listed in removed are taken out last and so win over every add, including the outer path.
	 */
	private static Set<String> protectedIdentityUnlocks(Set<String> removed) {
		Set<String> identities = new LinkedHashSet<String>();
		for (ShinobiRollService.DnaDefinition dna : ShinobiRollService.getDnaDefinitions())
			identities.add(dna.getUnlockId());
		for (ShinobiRollService.ClanDefinition clan : ShinobiRollService.getClanDefinitions(true)) {
			identities.add(clan.getUnlockId());
			for (ShinobiRollService.ClanBranchDefinition branch : clan.getBranches())
				if (branch.getUnlockId() != null && !branch.getUnlockId().isEmpty())
					identities.add(branch.getUnlockId());
		}
		// The Rinnegan outer path is protected unless it is among the removed identities.
		identities.add("iceeramen:rinnegan_outer_path");
		identities.removeAll(removed);
		return identities;
	}

	/**
	 * Exact id match only; other Rinnegan techniques are not covered.
	 */
	private static boolean isPermanentRinneganRequirement(JutsuRequirement requirement) {
		if (requirement == null)
			return false;
		String id = requirement.getId();
		return "rinnegan".equals(id) || "rinnegan_universal_pull".equals(id)
				|| "rinnegan_almighty_push".equals(id);
	}

	/**
	 * Skips ids already visited, protected ids, tailed beast ids, authority-managed ids and ids
	 * the player does not hold; everything else is revoked and counted once.
	 */
	private static int revokeJutsuUnlocks(ServerPlayerEntity player, Iterable<JutsuRequirement.UnlockRequirement> unlocks,
			Set<String> protectedUnlocks, Set<String> visited) {
		int removed = 0;
		for (JutsuRequirement.UnlockRequirement unlock : unlocks) {
			String id = unlock.getId();
			if (visited.add(id) && !protectedUnlocks.contains(id)
					&& !TailedBeastCollectionService.isTailedBeastUnlockId(id)
					&& !KageClanAccessService.isAuthorityManagedUnlock(id)
					&& ShinobiUnlockService.hasUnlock(player, id)) {
				ShinobiUnlockService.revokeUnlock(player, id);
				removed++;
			}
		}
		return removed;
	}

	/**
	 * The release key is checked against the family set first; otherwise two id prefixes also
	 * qualify.
	 */
	private static boolean isLegacyFamily(JutsuRequirement requirement, Set<String> legacyFamilies) {
		String release = requirement.getReleaseKey();
		if (legacyFamilies.contains(release))
			return true;
		String id = requirement.getId();
		return id.startsWith("s_06_p_") || id.startsWith("so_6_p_");
	}

	/**
	 * Registers the known unlocks before iterating, so the store's list is filled in before the
	 * player's holdings are counted.
	 */
	private static int countGranted(ServerPlayerEntity player) {
		int count = 0;
		ShinobiUnlockService.registerKnownUnlocks();
		for (String unlock : UnlockStore.getKnownUnlocks())
			if (ShinobiUnlockService.hasUnlock(player, unlock))
				count++;
		return count;
	}

	/**
	 * Null becomes an empty string, which matches no definition; " Mud-Release " becomes
	 * "mud_release". Each space or dash is replaced on its own, so "a  b" gives "a__b".
	 */
	private static String normalize(String value) {
		return value == null ? "" : value.trim().toLowerCase(Locale.ROOT).replace(' ', '_').replace('-', '_');
	}
}
