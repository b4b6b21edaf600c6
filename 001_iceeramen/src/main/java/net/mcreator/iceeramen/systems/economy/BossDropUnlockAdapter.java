/*
 * Turns enhanced DNA and clan implant assets into progression unlock ids, then checks or grants
 * those unlocks through ShinobiUnlockService. Three fixed tables are built once when the class
 * loads: DNA result id to unlock, clan id to base unlock, and "clan:branch" to branch unlock.
 * isAlreadyUnlocked, deliverUnlock and unlockId each branch on the asset kind in the same order
 * and resolve ids the same way. Tailed beast bonds and any other kind throw
 * IllegalArgumentException, and a kind with no table entry throws IllegalStateException.
 */
package net.mcreator.iceeramen.systems.economy;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.mcreator.iceeramen.systems.economy.VirtualAssetKey.Kind;
import net.mcreator.iceeramen.systems.progression.ShinobiUnlockService;
import net.minecraft.entity.player.ServerPlayerEntity;

final class BossDropUnlockAdapter {
	/**
	 * Keyed by the asset's result id and read only through requireDnaUnlock.
	 */
	private static final Map<String, String> DNA_UNLOCKS;
	private static final Map<String, String> CLAN_UNLOCKS;
	/**
	 * Keys join clan id and branch id with a colon, exactly as exactClanUnlock builds them, e.g.
	 * "uchiha:sasuke".
	 */
	private static final Map<String, String> BRANCH_UNLOCKS;

	static {
		// LinkedHashMap keeps insertion order, and the unmodifiable wrapper fixes the table once
		// class init ends.
		Map<String, String> dna = new LinkedHashMap<>();
		dna.put("fire", "iceeramen:fire_release");
		dna.put("water", "iceeramen:water_release");
		dna.put("earth", "iceeramen:earth_release");
		dna.put("lightning", "iceeramen:lightning_release");
		dna.put("wind", "iceeramen:wind_release");
		dna.put("boil", "iceeramen:boil_release");
		dna.put("lava", "iceeramen:lava_release");
		dna.put("ice", "iceeramen:ice_release");
		dna.put("scorch", "iceeramen:scorch");
		dna.put("dust", "iceeramen:dust_release");
		DNA_UNLOCKS = Collections.unmodifiableMap(dna);

		Map<String, String> clans = new LinkedHashMap<>();
		clans.put("nara", "iceeramen:nara");
		clans.put("aburame", "iceeramen:aburame");
		clans.put("iburi", "iceeramen:iburi");
		clans.put("kaguya", "iceeramen:kaguya");
		clans.put("hyuga", "iceeramen:hyuga");
		clans.put("uzumaki", "iceeramen:uzumaki");
		clans.put("uchiha", "iceeramen:uchiha");
		clans.put("senju", "iceeramen:senju");
		CLAN_UNLOCKS = Collections.unmodifiableMap(clans);

		Map<String, String> branches = new LinkedHashMap<>();
		branches.put("aburame:shino", "iceeramen:shino_aburame");
		branches.put("uzumaki:red_hair", "iceeramen:red_hair_uzu");
		branches.put("uzumaki:naruto", "iceeramen:naruto_uzumaki");
		branches.put("uchiha:sasuke", "iceeramen:sasuke_uchiha");
		branches.put("uchiha:itachi", "iceeramen:itachi_uchiha");
		branches.put("senju:wood", "iceeramen:senju_wood_branch");
		BRANCH_UNLOCKS = Collections.unmodifiableMap(branches);
	}

	private BossDropUnlockAdapter() {
	}

	/**
	 * For clan implants this checks the exact unlock, so a branched implant counts as unlocked
	 * only when its branch unlock is held, not just its base clan. For example, uchiha/sasuke
	 * checks "iceeramen:sasuke_uchiha".
	 */
	static boolean isAlreadyUnlocked(ServerPlayerEntity player, VirtualAssetKey asset) {
		requirePlayer(player);
		if (asset == null)
			throw new IllegalArgumentException("Enhanced asset application requires an asset.");
		if (asset.getKind() == Kind.ENHANCED_DNA) {
			return ShinobiUnlockService.hasUnlock(player, requireDnaUnlock(asset.getResultId()));
		} else if (asset.getKind() == Kind.CLAN_IMPLANT) {
			return ShinobiUnlockService.hasUnlock(player, exactClanUnlock(asset));
		} else if (asset.getKind() == Kind.TAILED_BEAST_BOND) {
			throw new IllegalArgumentException(
					"Tailed Beast Tokens are retired. Tailed Beasts are assigned through server lore this season.");
		}
		throw new IllegalArgumentException("Asset cannot be applied to progression: " + asset + ".");
	}

	static void deliverUnlock(ServerPlayerEntity player, VirtualAssetKey asset) {
		requirePlayer(player);
		if (asset == null)
			throw new IllegalArgumentException("Enhanced unlock delivery requires an asset.");
		if (asset.getKind() == Kind.ENHANCED_DNA) {
			ShinobiUnlockService.grantUnlock(player, requireDnaUnlock(asset.getResultId()));
			return;
		} else if (asset.getKind() == Kind.CLAN_IMPLANT) {
			// The base clan unlock must exist even for a branched implant, because delivery grants
			// both.
			String baseUnlock = CLAN_UNLOCKS.get(asset.getResultId());
			if (baseUnlock == null)
				throw new IllegalStateException("Missing base clan unlock mapping for " + asset + ".");
			ShinobiUnlockService.grantUnlock(player, baseUnlock);
			String exactUnlock = exactClanUnlock(asset);
			// For an unbranched implant, exactClanUnlock returns the base unlock itself, and this
			// check keeps it from being granted twice. For example, nara grants only
			// "iceeramen:nara", while uzumaki/naruto grants "iceeramen:uzumaki" and then
			// "iceeramen:naruto_uzumaki".
			if (!baseUnlock.equals(exactUnlock))
				ShinobiUnlockService.grantUnlock(player, exactUnlock);
			return;
		} else if (asset.getKind() == Kind.TAILED_BEAST_BOND) {
			throw new IllegalArgumentException(
					"Tailed Beast Tokens are retired. Tailed Beasts are assigned through server lore this season.");
		}
		throw new IllegalArgumentException("Asset cannot deliver a progression unlock: " + asset + ".");
	}

	/**
	 * Needs no player and resolves the same id that isAlreadyUnlocked checks.
	 */
	static String unlockId(VirtualAssetKey asset) {
		if (asset == null)
			throw new IllegalArgumentException("Enhanced unlock lookup requires an asset.");
		if (asset.getKind() == Kind.ENHANCED_DNA)
			return requireDnaUnlock(asset.getResultId());
		if (asset.getKind() == Kind.CLAN_IMPLANT)
			return exactClanUnlock(asset);
		if (asset.getKind() == Kind.TAILED_BEAST_BOND)
			throw new IllegalArgumentException(
					"Tailed Beast Tokens are retired. Tailed Beasts are assigned through server lore this season.");
		throw new IllegalArgumentException("Asset has no progression unlock: " + asset + ".");
	}

	private static String exactClanUnlock(VirtualAssetKey asset) {
		// The branch table is tried first. The base clan unlock is used only when no branch entry
		// matches and the asset reports no branch. A branched asset with no branch entry throws
		// instead of falling back to the base unlock.
		String branchKey = asset.getResultId() + ":" + asset.getBranchId();
		String branchUnlock = BRANCH_UNLOCKS.get(branchKey);
		if (branchUnlock != null)
			return branchUnlock;
		String baseUnlock = CLAN_UNLOCKS.get(asset.getResultId());
		if (baseUnlock != null && !asset.hasBranch())
			return baseUnlock;
		throw new IllegalStateException("Missing exact clan unlock mapping for " + asset + ".");
	}

	/**
	 * Any result id missing from the DNA table ends in IllegalStateException, never a null id.
	 */
	private static String requireDnaUnlock(String resultId) {
		String unlock = DNA_UNLOCKS.get(resultId);
		if (unlock == null)
			throw new IllegalStateException("Missing enhanced DNA unlock mapping for " + resultId + ".");
		return unlock;
	}

	/**
	 * Shared precondition for both methods that touch a player.
	 */
	private static void requirePlayer(ServerPlayerEntity player) {
		if (player == null)
			throw new IllegalArgumentException("Enhanced unlock delivery requires a server player.");
	}
}
