package net.mcreator.iceeramen.systems.progression;

import java.util.Arrays;
import java.util.List;
import net.mcreator.iceeramen.systems.weapons.HalloweenWeapon;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.item.Item;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;

/**
 * Handles clan, legendary sword, Halloween outfit and Halloween weapon rolls. Each batch roll is
 * saved as a pending tag in the player's data and then claimed one card at a time. The last claim
 * removes the tag.
 */
public final class ShinobiRollService {
	private static final String[] ROMAN;

	/**
	 * Always LEGENDARY, with no unlock id. A null item path is stored locally as "".
	 */
	public static final class SwordDefinition extends RollDefinition {
		private final String itemPath;
		private SwordDefinition(String id, String name, double chancePercent, String itemPath) {
			super(id, name, ShinobiRollRarity.LEGENDARY, chancePercent, "", itemPath);
			this.itemPath = itemPath == null ? "" : itemPath;
		}
		public String getItemPath() {
			return itemPath;
		}

		@Override
		protected CompoundNBT toOptionTag() {
			final CompoundNBT tag = super.toOptionTag();
			tag.func_74778_a("item_id", itemPath);
			return tag;
		}
	}

	/**
	 * The chest piece is the icon. Id "ghost" yields pieces ghost_hat, ghost_chest and
	 * ghost_pants.
	 */
	public static final class OutfitDefinition extends RollDefinition {
		private OutfitDefinition(String id, String name, ShinobiRollRarity rarity, double chancePercent) {
			super(id, name, rarity, chancePercent, "", id + "_chest");
		}

		public List<String> getPieceItemPaths() {
			return Arrays.asList(getId() + "_hat", getId() + "_chest", getId() + "_pants");
		}

		@Override
		protected CompoundNBT toOptionTag() {
			final CompoundNBT tag = super.toOptionTag();
			tag.func_74778_a("item_id", getIconItemPath());
			return tag;
		}
	}

	public static final class WeaponDefinition extends RollDefinition {
		private final HalloweenWeapon weapon;

		/**
		 * The weapon id doubles as roll id and item path, so a null weapon throws here.
		 */
		private WeaponDefinition(HalloweenWeapon weapon, String name, ShinobiRollRarity rarity, double chancePercent) {
			super(weapon.getId(), name, rarity, chancePercent, "", weapon.getId());
			this.weapon = weapon;
		}

		public HalloweenWeapon getWeapon() {
			return weapon;
		}

		public String getItemPath() {
			return getId();
		}

		@Override
		protected CompoundNBT toOptionTag() {
			final CompoundNBT tag = super.toOptionTag();
			tag.func_74778_a("item_id", getItemPath());
			return tag;
		}
	}

	public static final class ClanBranchDefinition extends RollDefinition {
		private ClanBranchDefinition(String id, String name, double chancePercent, String unlockId,
				String iconItemPath) {
			this(id, name, ShinobiRollRarity.COMMON, chancePercent, unlockId, iconItemPath);
		}

		private ClanBranchDefinition(String id, String name, ShinobiRollRarity rarity, double chancePercent,
				String unlockId, String iconItemPath) {
			super(id, name, rarity, chancePercent, unlockId, iconItemPath);
		}

		/**
		 * Returns the same instance when the rarity already matches. Otherwise it copies every
		 * other field.
		 */
		private ClanBranchDefinition withRarity(ShinobiRollRarity targetRarity) {
			return getRarity() == targetRarity ? this : new ClanBranchDefinition(getId(), getDisplayName(),
					targetRarity, getChancePercent(), getUnlockId(), getIconItemPath());
		}
	}

	/**
	 * Compares the counters captured before the grant with their current values, so milestones
	 * appear only on the claim that crosses them. Only the first counter that changed is reported,
	 * checked in the order Hyuga, Yamato, Tsuchigumo.
	 */
	private static void sendClanClaimResult(ServerPlayerEntity owner, String batchId, int index,
			ClanDefinition clan, boolean isNew, int hyuga0, int wood0, int tier0, boolean rin0) {
		String effect = "";
		String milestone = "";
		String reward = "";
		final int hyuga = ShinobiDnaService.getHyugaRollCount(owner);
		final int wood = ShinobiDnaService.getYamatoRollCount(owner);
		final int tier = ShinobiDnaService.getTsuchigumoUpgradeTier(owner);
		if (hyuga > hyuga0) {
			final int myug = 2;
			final int myugChakra = 10;
			// With 1 roll this shows "TENSEIGAN 1/2", with 5 "CHAKRA MODE 5/10", and with 12
			// "HYUGA ×12".
			effect = hyuga < myug ? "TENSEIGAN " + hyuga + "/" + myug
					: hyuga < myugChakra ? "CHAKRA MODE " + hyuga + "/" + myugChakra : "HYUGA ×" + hyuga;
			if (hyuga0 < myug && hyuga >= myug) {
				milestone = "Tenseigan unlocked · " + myug + " Hyuga rolls.";
				reward = "TENSEIGAN";
			}
			// If one claim crosses both thresholds, this milestone overwrites the Tenseigan one.
			if (hyuga0 < myugChakra && hyuga >= myugChakra) {
				final boolean storyGate = !ShinobiUnlockService.hasUnlock(owner,
						"iceeramen:tenseigan_chakra_mode_unlock");
				milestone = storyGate
						? "Chakra Mode key · " + myugChakra + " Hyuga rolls: its trial waits in the Story tab."
						: "Tenseigan Chakra Mode unlocked · " + myugChakra + " Hyuga rolls.";
				reward = storyGate ? "STORY TRIAL" : "CHAKRA MODE";
			}
		} else if (wood > wood0) {
			final int woodClone = 2;
			effect = wood < woodClone ? "WOOD CLONE " + wood + "/" + woodClone : "YAMATO ×" + wood;
			if (wood0 < woodClone && wood >= woodClone) {
				milestone = "Wood Clone unlocked · " + woodClone + " Yamato rolls.";
				reward = "WOOD CLONE";
			}
		} else if ("tsuchigumo".equals(clan.getId())) {
			// Clamps the tier into the ROMAN index range 1..length-1, so a tier of 0 still shows
			// ROMAN[1]. A tier past the end shows the last numeral.
			final int safeTier = Math.max(1, Math.min(ROMAN.length - 1, tier));
			effect = tier > tier0 ? "TIER " + ROMAN[safeTier]
					: "TIER " + ROMAN[safeTier] + " · MAX";
			if (tier > tier0 && tier > 1) {
				// The milestone is held behind a story trial while the released tier is below the
				// new tier.
				final boolean storyGate = PowerChainGate.releasedTsuchigumoTier(owner) < tier;
				milestone = storyGate
						? "Tier " + ROMAN[safeTier]
								+ " key: its Katsuragi trial waits in the Story tab."
						: "Tsuchigumo rises to Tier " + ROMAN[safeTier] + ".";
				reward = storyGate ? "STORY TRIAL" : "TIER " + ROMAN[safeTier];
			}
		}
		// Fires only when the base Rinnegan goes from absent to present during this claim. It
		// overrides any milestone and reward set above.
		if (!rin0 && RinneganPathProgression.hasBaseRinnegan(owner)) {
			final boolean viaYamato = UnlockStore.has(owner, "iceeramen:senju_wood_branch");
			milestone = "Rinnegan awakened · Uchiha + " + (viaYamato ? "Yamato" : "Hashirama") + ".";
			reward = "RINNEGAN";
		}
		// A repeat grant that moved no counter still gets a visible label.
		if (effect.isEmpty() && !isNew)
			effect = "RE-GRANTED";
		sendClaimResult(owner, "clan", batchId, index, isNew, effect, milestone, reward);
	}

	/**
	 * Returns silently when there is no matching batch, the index is out of range, or the card is
	 * already claimed. The claimed flag is saved before anything is granted, so repeating the same
	 * index stops at the claimed check.
	 */
	public static void claimClanBatchCard(ServerPlayerEntity player, String batchId, int index) {
		final ServerPlayerEntity owner = requirePlayer(player, "clan batch card claim");
		final String safeBatchId = requireBatchId(batchId, "clan batch card claim");
		final CompoundNBT root = ShinobiDnaService.getData(owner);
		final CompoundNBT batch = pendingBatchForClaim(owner, root, "pending_clan_batch",
				safeBatchId, "clan");
		if (batch == null)
			return;
		// Applied before the results are read, so the batch written back below carries its
		// changes.
		canonicalizeLegacySenjuClanBatchPresentation(batch);
		final ListNBT results = batch.func_150295_c("results", 10);
		if (!isClaimIndex(index, results.size()))
			return;
		final CompoundNBT selected = results.func_150305_b(index).func_74737_b();
		if (selected.func_74767_n("claimed"))
			return;
		final ClanDefinition clan = requireClanDefinition(selected.func_74779_i("result_id"),
				"clan batch " + safeBatchId + " index " + index);
		// Branches not listed on the clan are resolved from the pending entry itself.
		ClanBranchDefinition branch = clan.getBranch(selected.func_74779_i("branch_id"));
		if (branch == null)
			branch = requirePendingClanBranch(clan, selected,
					"clan batch " + safeBatchId + " index " + index);
		// Rebuilds the list with this index marked. allClaimed stays true only if every entry is
		// claimed after this claim.
		final ListNBT updated = new ListNBT();
		boolean allClaimed = true;
		for (int i = 0; i < results.size(); i++) {
			final CompoundNBT tag = results.func_150305_b(i).func_74737_b();
			if (i == index)
				tag.func_74757_a("claimed", true);
			if (!tag.func_74767_n("claimed"))
				allClaimed = false;
			updated.add(tag);
		}
		batch.func_218657_a("results", updated);
		// The final claim deletes the pending batch. Otherwise the updated flags are stored back.
		if (allClaimed)
			root.func_82580_o("pending_clan_batch");
		else
			root.func_218657_a("pending_clan_batch", batch);
		// Measured before the grant. The card counts as new if either the clan or the branch
		// unlock is still missing.
		final boolean isNew = !UnlockStore.has(owner, clan.getUnlockId())
				|| !UnlockStore.has(owner, branch.getUnlockId());
		// These snapshots must be taken before recordFinalizedClanRoll and grantClan, or no
		// threshold crossing can be detected.
		final int hyuga0 = ShinobiDnaService.getHyugaRollCount(owner);
		final int wood0 = ShinobiDnaService.getYamatoRollCount(owner);
		final int tier0 = ShinobiDnaService.getTsuchigumoUpgradeTier(owner);
		final boolean rin0 = RinneganPathProgression.hasBaseRinnegan(owner);
		// The roll key joins batch and card, e.g. batch id "abc" with index 3 gives "batch:abc:3".
		recordFinalizedClanRoll(owner, clan.getId(), branch.getId(), "batch:" + safeBatchId + ":" + index);
		grantClan(owner, clan, branch);
		// Paths still waiting on a trial skip the clan chat message.
		if (!PowerChainGate.pathAwaitsTrial(owner, clan.getId()))
			ShinobiUnlockService.message(owner,
					"Clan awakened: " + formatClanRollDisplay(clan, branch) + ".");
		sendClanClaimResult(owner, safeBatchId, index, clan, isNew, hyuga0, wood0, tier0, rin0);
		// Reads the local batch, which still holds its flags after being removed from root.
		if (allClaimed && batch.func_74767_n("tutorial"))
			ShinobiTutorialSystem.markTutorialClanRollCompleted(owner);
		IceeMenuNetwork.sendSnapshot(owner, false);
	}

	/**
	 * Returns the number of cards now waiting to be revealed, or 0 when refused. Checks run in
	 * this order: tutorial, other pending rolls, an existing sword batch, credits.
	 */
	public static int rollSwordBatch(ServerPlayerEntity player, int count) {
		final ServerPlayerEntity owner = requirePlayer(player, "legendary sword batch roll");
		if (ShinobiTutorialSystem.isActive(owner)) {
			ShinobiUnlockService.message(owner, "Legendary sword rolls unlock after the tutorial.");
			IceeMenuNetwork.sendSnapshot(owner, false);
			return 0;
		}
		if (rejectPending(owner))
			return 0;
		// An unclaimed batch is shown again instead of rolling a new one, and no credits are
		// spent.
		final int pending = resendPendingSwordBatchReveal(owner, true);
		if (pending > 0)
			return pending;
		// Clamps the count to 1..20: 0 or a negative count gives 1, and 50 gives 20.
		final int amount = Math.max(1, Math.min(20, count));
		// Credits for the whole batch are taken before rolling. If that fails, nothing is rolled.
		if (!ShinobiDnaService.consumeLegendaryWeaponRollCredits(owner, amount)) {
			ShinobiUnlockService.message(owner, "Legendary sword roll credit required.");
			IceeMenuNetwork.sendSnapshot(owner, false);
			return 0;
		}
		final ListNBT results = new ListNBT();
		for (int i = 0; i < amount; i++) {
			final SwordDefinition sword = roll(SWORDS);
			results.add(createSwordBatchResultTag(i, sword));
		}
		beginPendingSwordBatch(owner, results, amount);
		IceeMenuNetwork.sendSnapshot(owner, false);
		return amount;
	}

	public static int resendPendingSwordBatchReveal(ServerPlayerEntity player) {
		return resendPendingSwordBatchReveal(player, false);
	}

	public static int rollOutfitBatch(ServerPlayerEntity player, int count) {
		final ServerPlayerEntity owner = requirePlayer(player, "Halloween outfit batch roll");
		if (ShinobiTutorialSystem.isActive(owner)) {
			ShinobiUnlockService.message(owner, "Outfit rolls unlock after the tutorial.");
			IceeMenuNetwork.sendSnapshot(owner, false);
			return 0;
		}
		if (rejectPending(owner))
			return 0;
		final int pending = resendPendingOutfitBatchReveal(owner, true);
		if (pending > 0)
			return pending;
		final int amount = Math.max(1, Math.min(20, count));
		if (!ShinobiDnaService.consumeHalloweenOutfitRollCredits(owner, amount)) {
			ShinobiUnlockService.message(owner, "Halloween outfit roll credit required.");
			IceeMenuNetwork.sendSnapshot(owner, false);
			return 0;
		}
		final ListNBT results = new ListNBT();
		for (int i = 0; i < amount; i++) {
			final OutfitDefinition outfit = roll(OUTFITS);
			results.add(createOutfitBatchResultTag(i, outfit));
		}
		beginPendingOutfitBatch(owner, results, amount);
		IceeMenuNetwork.sendSnapshot(owner, false);
		return amount;
	}

	public static int resendPendingOutfitBatchReveal(ServerPlayerEntity player) {
		return resendPendingOutfitBatchReveal(player, false);
	}

	/**
	 * Returns silently for the same cases as the clan claim.
	 */
	public static void claimOutfitBatchCard(ServerPlayerEntity player, String batchId, int index) {
		final ServerPlayerEntity owner = requirePlayer(player, "outfit batch card claim");
		final String safeBatchId = requireBatchId(batchId, "outfit batch card claim");
		final CompoundNBT root = ShinobiDnaService.getData(owner);
		final CompoundNBT batch = pendingBatchForClaim(owner, root, "pending_outfit_batch",
				safeBatchId, "outfit");
		if (batch == null)
			return;
		final ListNBT results = batch.func_150295_c("results", 10);
		if (!isClaimIndex(index, results.size()))
			return;
		final CompoundNBT selected = results.func_150305_b(index).func_74737_b();
		if (selected.func_74767_n("claimed"))
			return;
		final OutfitDefinition outfit = requireOutfitDefinition(selected.func_74779_i("result_id"),
				"outfit batch " + safeBatchId + " index " + index);
		// Item lookup happens before the claimed flag is written, so a missing item fails without
		// changing saved state.
		final List<Item> pieces = requireOutfitRewardItems(outfit);
		final ListNBT updated = new ListNBT();
		boolean allClaimed = true;
		for (int i = 0; i < results.size(); i++) {
			final CompoundNBT tag = results.func_150305_b(i).func_74737_b();
			if (i == index)
				tag.func_74757_a("claimed", true);
			if (!tag.func_74767_n("claimed"))
				allClaimed = false;
			updated.add(tag);
		}
		batch.func_218657_a("results", updated);
		if (allClaimed)
			root.func_82580_o("pending_outfit_batch");
		else
			root.func_218657_a("pending_outfit_batch", batch);
		grantOutfit(owner, pieces);
		ShinobiUnlockService.message(owner,
				"Halloween outfit received: " + outfit.getDisplayName() + " (headgear, top and pants).");
		// Recorded after the grant. A repeated outfit still grants the pieces and is labelled
		// ANOTHER COPY.
		final boolean firstDraw = ShinobiDnaService.recordOutfitDrawn(owner, outfit.getId());
		sendClaimResult(owner, "outfit", safeBatchId, index, firstDraw,
				firstDraw ? "" : "ANOTHER COPY", "", "");
		IceeMenuNetwork.sendSnapshot(owner, false);
	}

	public static int rollWeaponBatch(ServerPlayerEntity player, int count) {
		final ServerPlayerEntity owner = requirePlayer(player, "Halloween weapon batch roll");
		if (ShinobiTutorialSystem.isActive(owner)) {
			ShinobiUnlockService.message(owner, "Weapon rolls unlock after the tutorial.");
			IceeMenuNetwork.sendSnapshot(owner, false);
			return 0;
		}
		if (rejectPending(owner))
			return 0;
		final int pending = resendPendingWeaponBatchReveal(owner, true);
		if (pending > 0)
			return pending;
		final int amount = Math.max(1, Math.min(20, count));
		if (!ShinobiDnaService.consumeHalloweenWeaponRollCredits(owner, amount)) {
			ShinobiUnlockService.message(owner, "Halloween weapon roll credit required.");
			IceeMenuNetwork.sendSnapshot(owner, false);
			return 0;
		}
		final ListNBT results = new ListNBT();
		for (int i = 0; i < amount; i++) {
			final WeaponDefinition weapon = roll(HALLOWEEN_WEAPONS);
			results.add(createWeaponBatchResultTag(i, weapon));
		}
		beginPendingWeaponBatch(owner, results, amount);
		IceeMenuNetwork.sendSnapshot(owner, false);
		return amount;
	}

	public static int resendPendingWeaponBatchReveal(ServerPlayerEntity player) {
		return resendPendingWeaponBatchReveal(player, false);
	}

	public static void claimWeaponBatchCard(ServerPlayerEntity player, String batchId, int index) {
		final ServerPlayerEntity owner = requirePlayer(player, "weapon batch card claim");
		final String safeBatchId = requireBatchId(batchId, "weapon batch card claim");
		final CompoundNBT root = ShinobiDnaService.getData(owner);
		final CompoundNBT batch = pendingBatchForClaim(owner, root, "pending_halloween_weapon_batch",
				safeBatchId, "weapon");
		if (batch == null)
			return;
		final ListNBT results = batch.func_150295_c("results", 10);
		if (!isClaimIndex(index, results.size()))
			return;
		final CompoundNBT selected = results.func_150305_b(index).func_74737_b();
		if (selected.func_74767_n("claimed"))
			return;
		final WeaponDefinition weapon = requireWeaponDefinition(selected.func_74779_i("result_id"),
				"weapon batch " + safeBatchId + " index " + index);
		// Resolved before the claimed flag is written, for the same reason as the outfit pieces.
		final Item item = requireItem(weapon.getItemPath(), "Halloween weapon " + weapon.getId());
		final ListNBT updated = new ListNBT();
		boolean allClaimed = true;
		for (int i = 0; i < results.size(); i++) {
			final CompoundNBT tag = results.func_150305_b(i).func_74737_b();
			if (i == index)
				tag.func_74757_a("claimed", true);
			if (!tag.func_74767_n("claimed"))
				allClaimed = false;
			updated.add(tag);
		}
		batch.func_218657_a("results", updated);
		if (allClaimed)
			root.func_82580_o("pending_halloween_weapon_batch");
		else
			root.func_218657_a("pending_halloween_weapon_batch", batch);
		grantHalloweenWeapon(owner, item);
		ShinobiUnlockService.message(owner,
				"Halloween weapon received: " + weapon.getDisplayName() + ".");
		final boolean firstDraw = ShinobiDnaService.recordHalloweenWeaponDrawn(owner, weapon.getId());
		sendClaimResult(owner, "weapon", safeBatchId, index, firstDraw,
				firstDraw ? "" : "ANOTHER COPY", "", "");
		IceeMenuNetwork.sendSnapshot(owner, false);
	}

	/**
	 * A null player has nothing pending. Any one active roll process blocks new rolls.
	 */
	public static boolean hasAnyPendingRoll(ServerPlayerEntity player) {
		if (player == null)
			return false;
		final CompoundNBT data = ShinobiDnaService.getData(player);
		final boolean single = ShinobiDnaService.hasPendingRoll(data);
		final boolean clan = hasPendingClanBatch(data);
		final boolean sword = hasPendingSwordBatch(data);
		final boolean sageMode = hasPendingSageModeBatch(data);
		final boolean vanity = hasPendingOutfitBatch(data) || hasPendingWeaponBatch(data);
		final boolean seal = StorySealService.hasPendingBatch(data);
		final boolean identify = ShinobiDnaService.getDnaIdentifyQueueRemaining(data) > 0;
		// A pending Sage Mode batch must never coexist with any other roll process.
		if (sageMode && (single || clan || sword || vanity || seal || identify))
			throw new IllegalStateException("Saved Sage Mode batch overlaps another roll process.");
		return single || clan || sword || sageMode || vanity || seal || identify;
	}

	public static boolean hasPendingClanBatch(ServerPlayerEntity player) {
		return player != null && hasPendingClanBatch(ShinobiDnaService.getData(player));
	}

	/**
	 * Reads the raw tag only. Unlike hasPendingClanBatch it returns false for a wrong tag type
	 * instead of throwing.
	 */
	public static boolean mayHavePendingSinglePlayerAutoClanBatch(CompoundNBT root) {
		if (root == null || !root.func_150297_b("pending_clan_batch", 10))
			return false;
		final CompoundNBT batch = root.func_74775_l("pending_clan_batch");
		// Quick check on the raw tag only; the batch itself is not validated here.
		return !batch.isEmpty() && batch.func_74764_b("source");
	}

	public static boolean hasPendingSinglePlayerAutoClanBatch(ServerPlayerEntity player) {
		if (player == null)
			return false;
		final CompoundNBT root = ShinobiDnaService.getData(player);
		if (!hasPendingClanBatch(root))
			return false;
		final CompoundNBT batch = root.func_74775_l("pending_clan_batch");
		// Validation runs before the source is trusted, and may throw on a malformed batch.
		validateBatch(player, batch, "clan", "automatic reveal recovery");
		return "singleplayer_auto".equals(batch.func_74779_i("source"));
	}

	public static int resendPendingSinglePlayerAutoClanBatchReveal(ServerPlayerEntity player) {
		final ServerPlayerEntity owner = requirePlayer(player,
				"single-player automatic clan reveal resend");
		final CompoundNBT root = ShinobiDnaService.getData(owner);
		if (!hasPendingClanBatch(root))
			return 0;
		final CompoundNBT batch = root.func_74775_l("pending_clan_batch");
		validateBatch(owner, batch, "clan", "automatic reveal recovery");
		if (!"singleplayer_auto".equals(batch.func_74779_i("source")))
			return 0;
		return resendValidatedPendingClanBatchReveal(owner, root, batch, false);
	}

	/**
	 * Drops only the source marker. The batch stays pending and is no longer treated as a
	 * single-player automatic one.
	 */
	public static boolean releasePendingSinglePlayerAutoClanBatch(ServerPlayerEntity player) {
		if (player == null)
			return false;
		final CompoundNBT root = ShinobiDnaService.getData(player);
		if (!hasPendingClanBatch(root))
			return false;
		final CompoundNBT batch = root.func_74775_l("pending_clan_batch");
		validateBatch(player, batch, "clan", "automatic reveal release");
		if (!"singleplayer_auto".equals(batch.func_74779_i("source")))
			return false;
		batch.func_82580_o("source");
		root.func_218657_a("pending_clan_batch", batch);
		return true;
	}

	/**
	 * A missing key or an empty compound means nothing is pending. A key holding any type other
	 * than a compound (NBT type 10) is treated as corrupt save data.
	 */
	private static boolean hasPendingClanBatch(CompoundNBT root) {
		if (root == null)
			return false;
		if (!root.func_74764_b("pending_clan_batch"))
			return false;
		if (!root.func_150297_b("pending_clan_batch", 10))
			throw new IllegalStateException("Saved clan batch must be a compound tag.");
		final CompoundNBT batch = root.func_74775_l("pending_clan_batch");
		return !batch.isEmpty();
	}

	public static boolean hasPendingSwordBatch(ServerPlayerEntity player) {
		return player != null && hasPendingSwordBatch(ShinobiDnaService.getData(player));
	}

	private static boolean hasPendingSwordBatch(CompoundNBT root) {
		if (root == null)
			return false;
		if (!root.func_74764_b("pending_sword_batch"))
			return false;
		if (!root.func_150297_b("pending_sword_batch", 10))
			throw new IllegalStateException("Saved sword batch must be a compound tag.");
		final CompoundNBT batch = root.func_74775_l("pending_sword_batch");
		return !batch.isEmpty();
	}

	public static boolean hasPendingOutfitBatch(ServerPlayerEntity player) {
		return player != null && hasPendingOutfitBatch(ShinobiDnaService.getData(player));
	}

	private static boolean hasPendingOutfitBatch(CompoundNBT root) {
		if (root == null)
			return false;
		if (!root.func_74764_b("pending_outfit_batch"))
			return false;
		if (!root.func_150297_b("pending_outfit_batch", 10))
			throw new IllegalStateException("Saved outfit batch must be a compound tag.");
		final CompoundNBT batch = root.func_74775_l("pending_outfit_batch");
		return !batch.isEmpty();
	}

	public static boolean hasPendingWeaponBatch(ServerPlayerEntity player) {
		return player != null && hasPendingWeaponBatch(ShinobiDnaService.getData(player));
	}

	private static boolean hasPendingWeaponBatch(CompoundNBT root) {
		if (root == null)
			return false;
		if (!root.func_74764_b("pending_halloween_weapon_batch"))
			return false;
		if (!root.func_150297_b("pending_halloween_weapon_batch", 10))
			throw new IllegalStateException("Saved Halloween weapon batch must be a compound tag.");
		final CompoundNBT batch = root.func_74775_l("pending_halloween_weapon_batch");
		return !batch.isEmpty();
	}

}
