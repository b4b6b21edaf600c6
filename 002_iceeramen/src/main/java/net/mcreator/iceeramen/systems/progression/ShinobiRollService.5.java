package net.mcreator.iceeramen.systems.progression;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import net.mcreator.iceeramen.systems.economy.BossDropEconomyService;
import net.mcreator.iceeramen.systems.weapons.LegendaryWeaponProgression;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.item.Items;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;

public final class ShinobiRollService {
	private static final SecureRandom REVEAL_RANDOM = new SecureRandom();

	public static final class NatureDefinition extends RollDefinition {
		private final List<String> extraUnlocks;

		private NatureDefinition(String id, String displayName, double chancePercent, String unlockId,
				List<String> extraUnlocks, String iconItemPath) {
			super(id, displayName, ShinobiRollRarity.COMMON, chancePercent, unlockId, iconItemPath);
			// unmodifiableList is a read-only view, so the list passed in must not be changed
			// afterwards. A null list becomes empty.
			this.extraUnlocks = extraUnlocks == null ? Collections.emptyList()
					: Collections.unmodifiableList(extraUnlocks);
		}

		public List<String> getExtraUnlocks() {
			return extraUnlocks;
		}
	}

	public static final class DnaDefinition extends RollDefinition {
		private final boolean basicNature;

		private DnaDefinition(String id, String displayName, ShinobiRollRarity rarity, double chancePercent,
				boolean basicNature, String unlockId, String iconItemPath) {
			super(id, displayName, rarity, chancePercent, unlockId, iconItemPath);
			this.basicNature = basicNature;
		}

		public boolean isBasicNature() {
			return basicNature;
		}
	}

	public static final class SwordDefinition extends RollDefinition {
		private final String itemPath;

		private SwordDefinition(String id, String displayName, double chancePercent, String itemPath) {
			// Swords carry no unlock id, and their item path doubles as the icon.
			super(id, displayName, ShinobiRollRarity.LEGENDARY, chancePercent, "", itemPath);
			this.itemPath = itemPath == null ? "" : itemPath;
		}

		public String getItemPath() {
			return itemPath;
		}

		@Override
		protected CompoundNBT toOptionTag() {
			CompoundNBT tag = super.toOptionTag();
			tag.func_74778_a("item_id", itemPath);
			return tag;
		}
	}

	public static final class OutfitDefinition extends RollDefinition {
		private OutfitDefinition(String outfitId, String displayName, ShinobiRollRarity rarity,
				double chancePercent) {
			// The chest piece serves as the outfit's icon and as the item_id in option tags.
			super(outfitId, displayName, rarity, chancePercent, "", outfitId + "_chest");
		}

		public List<String> getPieceItemPaths() {
			return Arrays.asList(getId() + "_hat", getId() + "_chest", getId() + "_pants");
		}

		@Override
		protected CompoundNBT toOptionTag() {
			CompoundNBT tag = super.toOptionTag();
			tag.func_74778_a("item_id", getIconItemPath());
			return tag;
		}
	}

	public static final class ClanBranchDefinition extends RollDefinition {
		private ClanBranchDefinition(String id, String displayName, double chancePercent, String unlockId,
				String iconItemPath) {
			this(id, displayName, ShinobiRollRarity.COMMON, chancePercent, unlockId, iconItemPath);
		}

		private ClanBranchDefinition(String id, String displayName, ShinobiRollRarity rarity,
				double chancePercent, String unlockId, String iconItemPath) {
			super(id, displayName, rarity, chancePercent, unlockId, iconItemPath);
		}

		/**
		 * The same instance is returned when the rarity already matches.
		 */
		private ClanBranchDefinition withRarity(ShinobiRollRarity rarity) {
			if (getRarity() == rarity) {
				return this;
			}
			return new ClanBranchDefinition(getId(), getDisplayName(), rarity, getChancePercent(), getUnlockId(),
					getIconItemPath());
		}
	}

	/**
	 * This grants the stored result once game time reaches complete_game_time, then clears the
	 * roll and may start the next queued identify. It returns false when nothing is pending or the
	 * reveal is still running, and throws on an unknown type or result.
	 */
	public static boolean finalizePendingRollIfReady(ServerPlayerEntity player) {
		ServerPlayerEntity owner = requirePlayer(player, "pending roll finalization");
		if (!ShinobiDnaService.hasPendingRoll(owner)) {
			return false;
		}
		CompoundNBT pending = ShinobiDnaService.getPendingRoll(owner);
		long now = getGameTime(owner);
		if (now < pending.func_74763_f("complete_game_time")) {
			return false;
		}
		String type = pending.func_74779_i("type");
		String resultId = pending.func_74779_i("result_id");
		boolean success = pending.func_74767_n("success");
		if ("starter_nature".equals(type)) {
			NatureDefinition nature = requireNatureDefinition(resultId, "pending starter nature roll");
			grantNature(owner, nature);
			ShinobiDnaService.setStarterNature(owner, nature.getId());
			ShinobiUnlockService.message(owner, "Starter nature awakened: " + nature.getDisplayName() + ".");
		} else if ("clan".equals(type)) {
			ClanDefinition clan = requireClanDefinition(resultId, "pending clan roll");
			// A missing branch only falls through to requirePendingClanBranch, which throws and
			// says whether branch_id is empty or unknown.
			ClanBranchDefinition branch = clan.getBranch(pending.func_74779_i("branch_id"));
			if (branch == null) {
				branch = requirePendingClanBranch(clan, pending, "pending clan roll");
			}
			// A branch with zero chance is refused here, before anything is recorded or granted.
			requireRollableClanBranch(clan, branch, "pending clan roll");
			// The finalized roll is recorded before the grant, using the per-roll award_id
			// prefixed with "single:" as its identity.
			recordFinalizedClanRoll(owner, clan.getId(), branch.getId(), "single:" + pending.func_74779_i("award_id"));
			grantClan(owner, clan, branch);
			// No awakening message is sent while this clan's path is waiting on a trial.
			if (!PowerChainGate.pathAwaitsTrial(owner, clan.getId())) {
				ShinobiUnlockService.message(owner,
						"Clan awakened: " + formatClanRollDisplay(clan, branch) + ".");
			}
		} else if ("dna_identify".equals(type)) {
			DnaDefinition dna = requireDnaDefinition(resultId, "pending DNA identify roll");
			ShinobiDnaService.addDna(owner, dna.getId(), 1);
			ShinobiUnlockService.message(owner, "DNA identified: " + dna.getDisplayName() + ".");
		} else if ("dna_injection".equals(type)) {
			DnaDefinition dna = requireDnaDefinition(resultId, "pending DNA injection roll");
			if (success) {
				grantDnaUnlock(owner, dna);
			}
			// A wisdom attempt is counted on both success and failure; only success grants the
			// unlock.
			ShinobiDnaService.addWisdomAttempt(owner);
			ShinobiUnlockService.message(owner,
					success ? dna.getDisplayName() + " injection stabilized."
							: dna.getDisplayName() + " injection failed.");
		} else if ("dna_recombine".equals(type)) {
			DnaDefinition dna = requireDnaDefinition(resultId, "pending DNA recombine roll");
			// Recombine always yields one unidentified DNA. The rolled DNA is used only to name
			// the source in the message.
			ShinobiDnaService.addUnidentifiedDna(owner, 1);
			ShinobiUnlockService.message(owner, "Unidentified DNA synthesized from " + dna.getDisplayName() + ".");
		} else {
			throw new IllegalStateException("Unknown pending roll type: " + type + ".");
		}
		// The tutorial gets a copy of the pending tag because the pending roll is cleared on the
		// next line.
		ShinobiTutorialSystem.onPendingRollFinalized(owner, type, pending.func_74737_b());
		ShinobiDnaService.clearPendingRoll(owner);
		// This must run after clearPendingRoll, since a queued identify only starts when nothing
		// is pending. When it starts, beginPendingRoll has already sent a snapshot, so the one
		// below is skipped.
		if (startNextQueuedDnaIdentify(owner)) {
			return true;
		}
		IceeMenuNetwork.sendSnapshot(owner, false);
		return true;
	}

	static boolean rejectPending(ServerPlayerEntity player) {
		ServerPlayerEntity owner = requirePlayer(player, "roll pending check");
		// An open Summoning Contract reveal blocks new rolls even when no roll is pending.
		if (BossDropEconomyService.hasSummoningContractReveal(owner)) {
			ShinobiUnlockService.message(owner, "Finish the Summoning Contract reveal first.");
			IceeMenuNetwork.sendSnapshot(owner, false);
			return true;
		}
		if (!hasAnyPendingRoll(owner)) {
			return false;
		}
		// Recovery may clear stale pending rolls, so the check is repeated afterwards. The method
		// returns true only for a roll that survives recovery.
		recoverPendingRolls(owner, true);
		if (hasAnyPendingRoll(owner)) {
			ShinobiUnlockService.message(owner, "Roll process already running.");
			IceeMenuNetwork.sendSnapshot(owner, false);
		}
		return hasAnyPendingRoll(owner);
	}

	/**
	 * This rebuilds the reveal from the stored seed and result, so the client can replay the same
	 * outcome without rolling again. Starter nature reveals are always sent as a success.
	 */
	private static void resendPendingRollReveal(ServerPlayerEntity player) {
		ServerPlayerEntity owner = requirePlayer(player, "pending roll reveal resend");
		if (!ShinobiDnaService.hasPendingRoll(owner)) {
			return;
		}
		CompoundNBT pending = ShinobiDnaService.getPendingRoll(owner);
		String type = pending.func_74779_i("type");
		String resultId = pending.func_74779_i("result_id");
		long seed = pending.func_74763_f("seed");
		boolean success = pending.func_74767_n("success");
		double chancePercent = pending.func_74769_h("chance_percent");
		if ("starter_nature".equals(type)) {
			NatureDefinition nature = requireNatureDefinition(resultId, "pending starter nature reveal");
			sendReveal(owner, type, nature, true, chancePercent, createNatureOptionsSnapshot(), seed);
		} else if ("clan".equals(type)) {
			ClanDefinition clan = requireClanDefinition(resultId, "pending clan reveal");
			ClanBranchDefinition branch = clan.getBranch(pending.func_74779_i("branch_id"));
			if (branch == null) {
				branch = requirePendingClanBranch(clan, pending, "pending clan reveal");
			}
			sendClanReveal(owner, clan, branch, createClanOptionsSnapshot(owner), seed);
		} else if ("dna_identify".equals(type) || "dna_injection".equals(type)) {
			DnaDefinition dna = requireDnaDefinition(resultId, "pending " + type + " reveal");
			sendReveal(owner, type, dna, success, chancePercent, createDnaOptionsSnapshot(), seed);
		} else if ("dna_recombine".equals(type)) {
			DnaDefinition dna = requireDnaDefinition(resultId, "pending DNA recombine reveal");
			sendRecombineReveal(owner, dna, seed);
		} else {
			throw new IllegalStateException("Unknown pending roll reveal type: " + type + ".");
		}
	}

	private static void beginDnaIdentifyRoll(ServerPlayerEntity player, boolean shopFastVisual) {
		DnaDefinition result = roll(DNA);
		// Shop identifies use a 24-tick reveal and a 6-tick buffer under the "cc_shop" source.
		// Other identifies use the type's duration and a 28-tick buffer.
		if (shopFastVisual) {
			beginPendingRoll(player, "dna_identify", result, true, result.getChancePercent(),
					createDnaOptionsSnapshot(), "cc_shop", "unidentified_dna", 24, 6);
		} else {
			beginPendingRoll(player, "dna_identify", result, true, result.getChancePercent(),
					createDnaOptionsSnapshot(), "unidentified_dna", "");
		}
	}

	private static boolean startNextQueuedDnaIdentify(ServerPlayerEntity player) {
		return player != null && startNextQueuedDnaIdentify(player, ShinobiDnaService.getData(player));
	}

	// Only starts the next queued identify when no roll or batch of any kind is pending.
	private static boolean startNextQueuedDnaIdentify(ServerPlayerEntity player, CompoundNBT data) {
		// A queued identify starts only when no single roll and no clan, sword, sage mode, outfit,
		// weapon or story seal batch is pending.
		if (player == null || data == null || ShinobiDnaService.hasPendingRoll(data) || hasPendingClanBatch(data)
				|| hasPendingSwordBatch(data) || hasPendingSageModeBatch(data) || hasPendingOutfitBatch(data)
				|| hasPendingWeaponBatch(data) || StorySealService.hasPendingBatch(data)) {
			return false;
		}
		return startNextQueuedDnaIdentifyFromConfirmedIdle(player, data,
				ShinobiDnaService.getDnaIdentifyQueueRemaining(data));
	}

	private static boolean startNextQueuedDnaIdentifyFromConfirmedIdle(ServerPlayerEntity player, CompoundNBT data,
			int remaining) {
		// An empty queue clears the fast-visual flag, so a later queue does not inherit the shop
		// timing.
		if (remaining <= 0) {
			ShinobiDnaService.setDnaIdentifyQueueFastVisual(data, false);
			return false;
		}
		// The queue is decremented before the roll begins, so remaining 3 leaves 2 while the
		// fourth-from-last identify runs.
		ShinobiDnaService.setDnaIdentifyQueueRemaining(data, remaining - 1);
		beginDnaIdentifyRoll(player, ShinobiDnaService.isDnaIdentifyQueueFastVisual(data));
		return true;
	}

	private static void beginPendingRoll(ServerPlayerEntity player, String type, RollDefinition result, boolean success,
			double chancePercent, ListNBT options, String source, String sourceId) {
		beginPendingRoll(player, type, result, success, chancePercent, options, source, sourceId,
				getRevealDurationTicks(type), 28);
	}

	private static void beginPendingRoll(ServerPlayerEntity player, String type, RollDefinition result, boolean success,
			double chancePercent, ListNBT options, String source, String sourceId, int revealDuration,
			int finalizeBuffer) {
		long now = getGameTime(player);
		CompoundNBT pending = new CompoundNBT();
		pending.func_74778_a("type", type == null ? "" : type);
		pending.func_74778_a("result_id", result.getId());
		pending.func_74757_a("success", success);
		pending.func_74780_a("chance_percent", chancePercent);
		// The seed is kept in the pending tag so a resent reveal animates the same way.
		pending.func_74772_a("seed", REVEAL_RANDOM.nextLong());
		pending.func_74772_a("created_game_time", now);
		// Completion is reveal length plus buffer, each raised to at least 1 tick. With the shop
		// values of 24 and 6 at game time 1000 this gives 1030; the default buffer is 28, so a
		// 40-tick reveal started at 1000 completes at 1068.
		pending.func_74772_a("complete_game_time", now + Math.max(1, revealDuration) + Math.max(1, finalizeBuffer));
		pending.func_74778_a("source", source == null ? "" : source);
		pending.func_74778_a("source_id", sourceId == null ? "" : sourceId);
		pending.func_74768_a("source_amount", 1);
		ShinobiDnaService.setPendingRoll(player, pending);
		sendReveal(player, type, result, success, chancePercent, options, pending.func_74763_f("seed"), revealDuration);
		IceeMenuNetwork.sendSnapshot(player, false);
	}

	private static void beginPendingRecombine(ServerPlayerEntity player, DnaDefinition dna) {
		long now = getGameTime(player);
		int revealDuration = getRevealDurationTicks("dna_recombine");
		CompoundNBT pending = new CompoundNBT();
		pending.func_74778_a("type", "dna_recombine");
		pending.func_74778_a("result_id", dna.getId());
		pending.func_74757_a("success", true);
		pending.func_74780_a("chance_percent", 100.0D);
		pending.func_74772_a("seed", REVEAL_RANDOM.nextLong());
		pending.func_74772_a("created_game_time", now);
		pending.func_74772_a("complete_game_time", now + revealDuration + 28L);
		pending.func_74778_a("source", "dna_collection");
		pending.func_74778_a("source_id", dna.getId());
		// Recombine records a source amount of 10, where the other pending rolls record 1.
		pending.func_74768_a("source_amount", 10);
		ShinobiDnaService.setPendingRoll(player, pending);
		sendRecombineReveal(player, dna, pending.func_74763_f("seed"));
		IceeMenuNetwork.sendSnapshot(player, false);
	}

	private static void beginPendingClanRoll(ServerPlayerEntity player, ClanDefinition clan,
			ClanBranchDefinition branch, String source, String sourceId) {
		long now = getGameTime(player);
		int revealDuration = getRevealDurationTicks("clan");
		CompoundNBT pending = new CompoundNBT();
		pending.func_74778_a("type", "clan");
		pending.func_74778_a("result_id", clan.getId());
		pending.func_74778_a("branch_id", branch.getId());
		pending.func_74778_a("branch_display", branch.getDisplayName());
		pending.func_74778_a("branch_unlock_id", branch.getUnlockId());
		// Each clan roll gets a fresh UUID, which becomes its award identity when finalized.
		pending.func_74778_a("award_id", UUID.randomUUID().toString());
		pending.func_74757_a("success", true);
		pending.func_74780_a("chance_percent", clan.getChancePercent());
		pending.func_74780_a("branch_chance_percent", branch.getChancePercent());
		pending.func_74772_a("seed", REVEAL_RANDOM.nextLong());
		pending.func_74772_a("created_game_time", now);
		pending.func_74772_a("complete_game_time", now + revealDuration + 28L);
		pending.func_74778_a("source", source == null ? "" : source);
		pending.func_74778_a("source_id", sourceId == null ? "" : sourceId);
		pending.func_74768_a("source_amount", 1);
		ShinobiDnaService.setPendingRoll(player, pending);
		sendClanReveal(player, clan, branch, createClanOptionsSnapshot(player), pending.func_74763_f("seed"));
		IceeMenuNetwork.sendSnapshot(player, false);
	}

	private static void grantNature(ServerPlayerEntity player, NatureDefinition nature) {
		ShinobiUnlockService.grantUnlock(player, nature.getUnlockId());
		for (String unlockId : nature.getExtraUnlocks()) {
			ShinobiUnlockService.grantUnlock(player, unlockId);
		}
	}

	private static void grantDnaUnlock(ServerPlayerEntity player, DnaDefinition dna) {
		ShinobiUnlockService.grantUnlock(player, dna.getUnlockId());
	}

	private static void grantClan(ServerPlayerEntity player, ClanDefinition clan, ClanBranchDefinition branch) {
		// When the clan is taken as a path key, neither the clan nor the branch unlock is granted.
		// Only the hybrid reconcile runs, and the Rinnegan reconcile is skipped.
		if (PowerChainGate.pathKeyInstead(player, clan.getId())) {
			HybridClanProgressionService.reconcile(player);
			return;
		}
		ShinobiUnlockService.grantUnlock(player, clan.getUnlockId());
		// Branches with an empty unlock id grant only the clan unlock.
		if (branch != null && !branch.getUnlockId().isEmpty()) {
			ShinobiUnlockService.grantUnlock(player, branch.getUnlockId());
		}
		HybridClanProgressionService.reconcile(player);
		RinneganPathProgression.reconcile(player);
	}

	public static boolean recordFinalizedClanRoll(ServerPlayerEntity player, String clanId, String branchId,
			String awardIdentity) {
		ServerPlayerEntity owner = requirePlayer(player, "finalized clan roll");
		ClanDefinition clan = requireClanDefinition(clanId, "finalized clan roll");
		ClanBranchDefinition branch = clan.getBranch(branchId);
		if (branch == null) {
			throw new IllegalArgumentException("Finalized clan roll references unknown branch " + branchId
					+ " for clan " + clan.getId() + ".");
		}
		// Only Hyuga, Senju with the wood branch, and Tsuchigumo keep a finalized-roll record.
		// Every other clan returns false, even after the branch check.
		if ("hyuga".equals(clan.getId())) {
			return ShinobiDnaService.recordFinalizedHyugaRoll(owner, awardIdentity);
		}
		if ("senju".equals(clan.getId()) && "wood".equals(branch.getId())) {
			return ShinobiDnaService.recordFinalizedYamatoRoll(owner, awardIdentity);
		}
		if ("tsuchigumo".equals(clan.getId())) {
			return ShinobiDnaService.recordFinalizedTsuchigumoRoll(owner, awardIdentity);
		}
		return false;
	}

	/**
	 * This overload has no branch and only records Hyuga rolls. Any other known clan yields false.
	 */
	public static boolean recordFinalizedClanRoll(ServerPlayerEntity player, String clanId, String awardIdentity) {
		ServerPlayerEntity owner = requirePlayer(player, "legacy finalized clan roll");
		ClanDefinition clan = requireClanDefinition(clanId, "legacy finalized clan roll");
		return "hyuga".equals(clan.getId()) && ShinobiDnaService.recordFinalizedHyugaRoll(owner, awardIdentity);
	}

	private static ClanBranchDefinition requirePendingClanBranch(ClanDefinition clan, CompoundNBT data, String source) {
		if (clan == null) {
			throw new IllegalArgumentException(source + " requires a clan definition.");
		}
		if (data == null) {
			throw new IllegalArgumentException(source + " requires pending clan data.");
		}
		String branchId = data.func_74779_i("branch_id");
		if (branchId == null || branchId.isEmpty()) {
			throw new IllegalStateException(source + " is missing branch_id for clan " + clan.getId() + ".");
		}
		ClanBranchDefinition branch = clan.getBranch(branchId);
		if (branch == null) {
			throw new IllegalStateException(source + " references unknown branch_id " + branchId + " for clan "
					+ clan.getId() + ".");
		}
		return branch;
	}

	static void validateRollablePendingClanBranch(String clanId, String branchId, String source) {
		ClanDefinition clan = requireClanDefinition(clanId, source);
		ClanBranchDefinition branch = clan.getBranch(branchId);
		if (branch == null) {
			throw new IllegalStateException(
					source + " references unknown branch " + branchId + " for clan " + clan.getId() + ".");
		}
		requireRollableClanBranch(clan, branch, source);
	}

	private static void requireRollableClanBranch(ClanDefinition clan, ClanBranchDefinition branch, String source) {
		if (clan == null || branch == null) {
			throw new IllegalArgumentException(source + " requires a clan and branch definition.");
		}
		// A chance of zero or below marks a branch as non-rollable.
		if (branch.getChancePercent() <= 0.0D) {
			throw new IllegalStateException(source + " references non-rollable branch " + branch.getId()
					+ " for clan " + clan.getId() + ".");
		}
	}

	private static void grantSword(ServerPlayerEntity player, Item item) {
		if (player == null) {
			throw new IllegalArgumentException("Cannot grant a legendary sword to a null player.");
		}
		// The item is checked before a stack is built, so no null or air item reaches RewardStash.
		if (item == null || item == Items.field_190931_a) {
			throw new IllegalArgumentException("Cannot grant an unregistered legendary sword item.");
		}
		ItemStack stack = new ItemStack(item);
		stack.func_190920_e(1);
		// Migration runs before the stack is stashed, so the stash receives the migrated stack.
		LegendaryWeaponProgression.migrateStack(stack);
		RewardStash.give(player, stack);
	}

	private static void grantOutfit(ServerPlayerEntity player, List<Item> pieces) {
		if (player == null) {
			throw new IllegalArgumentException("Cannot grant a Halloween outfit to a null player.");
		}
		for (Item item : pieces) {
			if (item == null || item == Items.field_190931_a) {
				throw new IllegalArgumentException("Cannot grant an unregistered Halloween outfit piece.");
			}
			RewardStash.give(player, new ItemStack(item, 1));
		}
	}

	private static void grantHalloweenWeapon(ServerPlayerEntity player, Item item) {
		if (player == null) {
			throw new IllegalArgumentException("Cannot grant a Halloween weapon to a null player.");
		}
		if (item == null || item == Items.field_190931_a) {
			throw new IllegalArgumentException("Cannot grant an unregistered Halloween weapon.");
		}
		ItemStack stack = new ItemStack(item, 1);
		LegendaryWeaponProgression.migrateStack(stack);
		RewardStash.give(player, stack);
	}

	private static List<Item> requireOutfitRewardItems(OutfitDefinition outfit) {
		if (outfit == null) {
			throw new IllegalArgumentException("Halloween outfit reward requires an outfit definition.");
		}
		List<Item> items = new ArrayList<>();
		// All three pieces are resolved up front, and any unresolved path throws before any piece
		// is given.
		for (String path : outfit.getPieceItemPaths()) {
			items.add(requireItem(path, "Halloween outfit " + outfit.getId()));
		}
		return items;
	}

	private static Item requireSwordRewardItem(SwordDefinition sword) {
		if (sword == null) {
			throw new IllegalArgumentException("Legendary sword reward requires a sword definition.");
		}
		return requireItem(sword.getItemPath(), "legendary sword " + sword.getId());
	}

	private static void sendReveal(ServerPlayerEntity player, String type, RollDefinition result, boolean success,
			double chancePercent, ListNBT options, long seed) {
		sendReveal(player, type, result, success, chancePercent, options, seed, getRevealDurationTicks(type));
	}

	private static void sendReveal(ServerPlayerEntity player, String type, RollDefinition result, boolean success,
			double chancePercent, ListNBT options, long seed, int durationTicks) {
		CompoundNBT reveal = new CompoundNBT();
		reveal.func_74778_a("type", type == null ? "" : type);
		reveal.func_74778_a("result_id", result.getId());
		reveal.func_74778_a("display", result.getDisplayName());
		reveal.func_74778_a("rarity", result.getRarity().getDisplayName());
		reveal.func_74778_a("icon", result.getIconItemPath());
		reveal.func_74780_a("chance_percent", chancePercent);
		reveal.func_74757_a("success", success);
		reveal.func_74772_a("seed", seed);
		// The client never receives a duration below 1 tick.
		reveal.func_74768_a("duration_ticks", Math.max(1, durationTicks));
		// A copy of the options list is sent, or an empty list when there is none. This keeps the
		// caller's snapshot separate from the outgoing reveal.
		reveal.func_218657_a("options", options == null ? new ListNBT() : options.func_74737_b());
		IceeMenuNetwork.sendRollReveal(player, reveal);
	}

}
