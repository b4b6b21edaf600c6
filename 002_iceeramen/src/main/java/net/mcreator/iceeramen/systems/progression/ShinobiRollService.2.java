package net.mcreator.iceeramen.systems.progression;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.mcreator.iceeramen.config.SinglePlayerAdventureConfig;
import net.mcreator.iceeramen.systems.jutsu.SageModeSystem;
import net.mcreator.iceeramen.systems.singleplayer.LocalSinglePlayerPolicy;
import net.mcreator.iceeramen.systems.weapons.HalloweenWeapon;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;

/**
 * Holds only static roll tables and helpers; the static block below checks the tables once, when
 * the class loads.
 */
public final class ShinobiRollService {
	/**
	 * One shared source for every result roll. nextDouble() is in [0, 1), so times 100 it always
	 * falls in the [0, 100) range that selectClanDefinition requires.
	 */
	private static final SecureRandom RESULT_RANDOM = new SecureRandom();

	public static final class NatureDefinition extends RollDefinition {
		private final List<String> extraUnlocks;

		private NatureDefinition(String id, String displayName, double chancePercent, String unlockId,
				List<String> extraUnlocks, String iconItemPath) {
			super(id, displayName, ShinobiRollRarity.COMMON, chancePercent, unlockId, iconItemPath);
			// A null list becomes an empty list. Otherwise this is a read-only view, so later
			// changes to the caller's list still show through it.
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
			super(id, displayName, ShinobiRollRarity.LEGENDARY, chancePercent, "", itemPath);
			// A null item path is stored as "" so the item_id tag is always a string, but the icon
			// path is passed to the parent unchanged.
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
		private OutfitDefinition(String outfitId, String displayName, ShinobiRollRarity rarity, double chancePercent) {
			// The chest piece is the icon. For an outfit id "spooky", the pieces are spooky_hat,
			// spooky_chest and spooky_pants.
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

	public static final class WeaponDefinition extends RollDefinition {
		private final HalloweenWeapon weapon;

		private WeaponDefinition(HalloweenWeapon weapon, String displayName, ShinobiRollRarity rarity,
				double chancePercent) {
			// The weapon id is the id, the icon path and the item path.
			super(weapon.getId(), displayName, rarity, chancePercent, "", weapon.getId());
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
			CompoundNBT tag = super.toOptionTag();
			tag.func_74778_a("item_id", getItemPath());
			return tag;
		}
	}

	public static final class SageModeRollDefinition extends RollDefinition {
		private final SageModeSystem.Definition modeDefinition;

		private SageModeRollDefinition(String requirementId, ShinobiRollRarity rarity, double chancePercent,
				String iconItemPath) {
			this(SageModeSystem.requireDefinition(requirementId), rarity, chancePercent, iconItemPath);
		}

		private SageModeRollDefinition(SageModeSystem.Definition modeDefinition, ShinobiRollRarity rarity,
				double chancePercent, String iconItemPath) {
			// Id, display name and unlock id all come from the sage mode definition, so they
			// cannot drift from it.
			super(modeDefinition.getRequirementId(), modeDefinition.getDisplayName(), rarity, chancePercent,
					modeDefinition.getUnlockId(), iconItemPath);
			this.modeDefinition = modeDefinition;
		}

		public SageModeSystem.Definition getModeDefinition() {
			return modeDefinition;
		}
	}

	public static final class ClanBranchDefinition extends RollDefinition {
		private ClanBranchDefinition(String id, String displayName, double chancePercent, String unlockId,
				String iconItemPath) {
			this(id, displayName, ShinobiRollRarity.COMMON, chancePercent, unlockId, iconItemPath);
		}

		private ClanBranchDefinition(String id, String displayName, ShinobiRollRarity rarity, double chancePercent,
				String unlockId, String iconItemPath) {
			super(id, displayName, rarity, chancePercent, unlockId, iconItemPath);
		}

		private ClanBranchDefinition withRarity(ShinobiRollRarity rarity) {
			// Returns the same instance when nothing changes; otherwise it returns a copy with
			// every other field kept.
			if (getRarity() == rarity)
				return this;
			return new ClanBranchDefinition(getId(), getDisplayName(), rarity, getChancePercent(), getUnlockId(),
					getIconItemPath());
		}
	}

	/**
	 * Static fields initialise in textual order, so CLANS must be assigned above this line or the
	 * copy below reads null.
	 */
	private static final List<ClanDefinition> RINNEGAN_CLANS = createRinneganClanTable();

	/**
	 * Maps a percent in [0, 100) to a clan. With base Rinnegan, each rollable path takes 0.01 at
	 * the top of the range. With 6 paths, pathStart is about 99.94, and 99.955 selects the second
	 * path entry.
	 */
	static ClanDefinition selectClanDefinition(double percent, boolean hasBaseRinnegan) {
		if (!Double.isFinite(percent) || percent < 0.0 || percent >= 100.0) {
			throw new IllegalArgumentException("Clan roll must be within [0, 100).");
		}
		List<ClanDefinition> table = getClanDefinitions(hasBaseRinnegan);
		int pathCount = RinneganPathProgression.getRollablePaths().size();
		// Rinnegan path entries occupy the top slice of the roll range, 0.01 percent each.
		double pathStart = 100.0 - pathCount * 0.01;
		// Path entries sit right after the CLANS.size() regular clans in the Rinnegan table, which
		// gives them these indices.
		if (hasBaseRinnegan && percent >= pathStart) {
			for (int pathIndex = 0; pathIndex < pathCount - 1; pathIndex++) {
				if (percent < pathStart + (pathIndex + 1) * 0.01) {
					return table.get(CLANS.size() + pathIndex);
				}
			}
			// The last path is the fallback, so a percent just under 100 still lands on a path
			// despite floating-point rounding in the slice bounds.
			return table.get(table.size() - 1);
		}
		double cumulative = 0.0;
		// Only the regular clans are summed here. In the Rinnegan table their mythic chances are
		// already reduced, so they end where pathStart begins.
		for (int index = 0; index < CLANS.size(); index++) {
			ClanDefinition clan = table.get(index);
			cumulative += clan.getChancePercent();
			if (percent < cumulative)
				return clan;
		}
		// Reached only if rounding leaves the cumulative sum slightly under the percent; the last
		// regular clan absorbs it.
		return table.get(CLANS.size() - 1);
	}

	private static ClanDefinition rollClanDefinition(ServerPlayerEntity player) {
		return selectClanDefinition(RESULT_RANDOM.nextDouble() * 100.0, RinneganPathProgression.hasBaseRinnegan(player));
	}

	/**
	 * Chances add up to 100: three commons at about 12.917 make 38.75, three uncommons at about
	 * 11.417 make 34.25, then 12 rare, 8 epic, 5 legendary and 2 mythic.
	 */
	private static final List<WeaponDefinition> HALLOWEEN_WEAPONS = Collections.unmodifiableList(Arrays.asList(
			new WeaponDefinition(HalloweenWeapon.CANDY_CORN_KUNAI, "Candy Corn Kunai", ShinobiRollRarity.COMMON,
					12.916666666666666),
			new WeaponDefinition(HalloweenWeapon.BAT_WING_SHURIKEN, "Bat-Wing Shuriken", ShinobiRollRarity.COMMON,
					12.916666666666666),
			new WeaponDefinition(HalloweenWeapon.TOMBSTONE_TANTO, "Tombstone Tantō", ShinobiRollRarity.COMMON,
					12.916666666666666),
			new WeaponDefinition(HalloweenWeapon.PUMPKIN_FUMA_SHURIKEN, "Jack-o'-Lantern Fūma Shuriken",
					ShinobiRollRarity.UNCOMMON, 11.416666666666666),
			new WeaponDefinition(HalloweenWeapon.REAPER_KUSARIGAMA, "Reaper's Kusarigama", ShinobiRollRarity.UNCOMMON,
					11.416666666666666),
			new WeaponDefinition(HalloweenWeapon.SPIDER_FANG_CHAKRA_BLADE, "Spider-Fang Chakra Blade",
					ShinobiRollRarity.UNCOMMON, 11.416666666666666),
			new WeaponDefinition(HalloweenWeapon.THREE_MOONS_BAT_FAN, "Three Moons Bat Fan", ShinobiRollRarity.RARE,
					6.0),
			new WeaponDefinition(HalloweenWeapon.WHITE_FANG_GHOST_SABRE, "White Fang Ghost Sabre",
					ShinobiRollRarity.RARE, 6.0),
			new WeaponDefinition(HalloweenWeapon.HEADLESS_EXECUTIONER, "Headless Executioner", ShinobiRollRarity.EPIC,
					4.0),
			new WeaponDefinition(HalloweenWeapon.MUMMIFIED_SAMEHADA, "Mummified Samehada", ShinobiRollRarity.EPIC,
					4.0),
			new WeaponDefinition(HalloweenWeapon.SOUL_JAR_TOTSUKA, "Soul-Jar Totsuka", ShinobiRollRarity.LEGENDARY,
					2.5),
			new WeaponDefinition(HalloweenWeapon.SERPENT_KUSANAGI, "Serpent Kusanagi", ShinobiRollRarity.LEGENDARY,
					2.5),
			new WeaponDefinition(HalloweenWeapon.BLOOD_MOON_GUNBAI, "Blood-Moon Gunbai", ShinobiRollRarity.MYTHIC,
					1.0),
			new WeaponDefinition(HalloweenWeapon.TEN_TAILS_REAPER_SHAKUJO, "Ten-Tails Reaper Shakujō",
					ShinobiRollRarity.MYTHIC, 1.0)));

	public static final String BATCH_CLAIM_REVEAL_TYPE = "batch_claim";

	private static final String[] ROMAN = { "", "I", "II", "III" };

	static {
		validateTable("starter nature", NATURES);
		validateTable("DNA identify", DNA);
		validateTable("clan", CLANS);
		validateTable("Rinnegan clan", RINNEGAN_CLANS);
		validateTable("legendary sword", SWORDS);
		validateTable("sage mode", SAGE_MODES);
		validateTable("Halloween outfit", OUTFITS);
		validateOutfitTable();
		validateTable("Halloween weapon", HALLOWEEN_WEAPONS);
		validateWeaponTable();
		validateSageModeTable();
		for (ClanDefinition clan : RINNEGAN_CLANS) {
			validateTable(clan.getDisplayName() + " branch", clan.getBranches());
		}
	}

	private ShinobiRollService() {
	}

	public static List<DnaDefinition> getDnaDefinitions() {
		return DNA;
	}

	public static List<NatureDefinition> getNatureDefinitions() {
		return NATURES;
	}

	public static List<ClanDefinition> getClanDefinitions() {
		return CLANS;
	}

	public static List<ClanDefinition> getClanDefinitions(boolean hasBaseRinnegan) {
		return hasBaseRinnegan ? RINNEGAN_CLANS : CLANS;
	}

	private static List<ClanDefinition> createRinneganClanTable() {
		List<ClanDefinition> table = new ArrayList<>();
		// Mythic clans are scaled by what is left of a 1 percent mythic share. With 6 paths, 0.94
		// remains, so a 0.5 mythic clan becomes 0.47.
		double remainingMythic = 1.0 - RinneganPathProgression.getRollablePaths().size() * 0.01;
		for (ClanDefinition clan : CLANS) {
			// Each clan is copied, branches included, so the Rinnegan table never shares a chance
			// value with CLANS.
			table.add(new ClanDefinition(clan.getId(), clan.getDisplayName(), clan.getRarity(),
					clan.getChancePercent() * (clan.getRarity() == ShinobiRollRarity.MYTHIC ? remainingMythic : 1.0),
					clan.getUnlockId(), clan.getIconItemPath(),
					clan.getBranches().toArray(new ClanBranchDefinition[0])));
		}
		// Paths must be appended after all regular clans, in this order, for
		// selectClanDefinition's index arithmetic.
		for (RinneganPathProgression.PathDefinition path : RinneganPathProgression.getRollablePaths()) {
			table.add(new ClanDefinition(path.getId(), path.getDisplayName(), ShinobiRollRarity.MYTHIC,
					0.01, path.getUnlockId(),
					path.getIconTexturePath(), new ClanBranchDefinition[0]));
		}
		return Collections.unmodifiableList(table);
	}

	public static boolean isConcreteUchihaBranchUnlock(String unlockId) {
		// A null or blank id is never a branch unlock.
		if (unlockId == null || unlockId.trim().isEmpty())
			return false;
		ClanDefinition uchiha = getClanDefinition("uchiha");
		if (uchiha == null)
			throw new IllegalStateException("The Uchiha clan definition is missing.");
		for (ClanBranchDefinition branch : uchiha.getBranches()) {
			if (unlockId.equals(branch.getUnlockId()))
				return true;
		}
		return false;
	}

	public static boolean grantReleaseForCommand(ServerPlayerEntity player, String releaseId) {
		ServerPlayerEntity owner = requirePlayer(player, "administrative release grant");
		DnaDefinition definition = getDnaDefinition(normalizeId(releaseId));
		if (definition == null)
			return false;
		grantDnaUnlock(owner, definition);
		IceeMenuNetwork.sendSnapshot(owner, false);
		return true;
	}

	public static boolean grantClanForCommand(ServerPlayerEntity player, String clanId, String branchId) {
		ServerPlayerEntity owner = requirePlayer(player, "administrative clan grant");
		ClanDefinition clan = getClanDefinition(normalizeId(clanId));
		if (clan == null)
			return false;
		// The branch is looked up only within the named clan, so a branch id from another clan
		// fails.
		ClanBranchDefinition branch = clan.getBranch(normalizeId(branchId));
		if (branch == null)
			return false;
		grantClan(owner, clan, branch);
		if ("uchiha".equals(clan.getId()))
			UchihaSusanooProgression.grantAllStagesForCommand(owner);
		IceeMenuNetwork.sendSnapshot(owner, false);
		return true;
	}

	public static boolean grantRandomStarterPairForCommand(ServerPlayerEntity player) {
		ServerPlayerEntity owner = requirePlayer(player, "tutorial-skip starter identity");
		// Refuses if either a clan or a starter nature is already present, so it never overwrites
		// an existing identity.
		if (!detectUnlockedClan(owner).isEmpty() || !detectUnlockedStarterNature(owner).isEmpty())
			return false;
		NatureDefinition nature = roll(NATURES);
		ClanDefinition clan = rollClanDefinition(player);
		ClanBranchDefinition branch = clan.rollBranch();
		grantNature(owner, nature);
		ShinobiDnaService.setStarterNature(owner, nature.getId());
		// The random suffix gives every tutorial-skip roll its own record id.
		recordFinalizedClanRoll(owner, clan.getId(), branch.getId(),
				"tutorial-skip:" + UUID.randomUUID().toString());
		grantClan(owner, clan, branch);
		IceeMenuNetwork.sendSnapshot(owner, false);
		return true;
	}

	public static List<SwordDefinition> getSwordDefinitions() {
		return SWORDS;
	}

	public static List<SageModeRollDefinition> getSageModeDefinitions() {
		return SAGE_MODES;
	}

	public static List<OutfitDefinition> getOutfitDefinitions() {
		return OUTFITS;
	}

	public static ListNBT createOutfitRarityOddsSnapshot() {
		return createRarityOddsSnapshot(OUTFITS);
	}

	public static ListNBT createOutfitOptionsSnapshot() {
		ListNBT list = new ListNBT();
		for (OutfitDefinition outfit : OUTFITS) {
			list.add(outfit.toOptionTag());
		}
		return list;
	}

	public static List<WeaponDefinition> getHalloweenWeaponDefinitions() {
		return HALLOWEEN_WEAPONS;
	}

	public static ListNBT createHalloweenWeaponRarityOddsSnapshot() {
		return createRarityOddsSnapshot(HALLOWEEN_WEAPONS);
	}

	public static ListNBT createHalloweenWeaponOptionsSnapshot() {
		ListNBT list = new ListNBT();
		for (WeaponDefinition weapon : HALLOWEEN_WEAPONS) {
			list.add(weapon.toOptionTag());
		}
		return list;
	}

	public static ListNBT createClanRarityOddsSnapshot() {
		return createRarityOddsSnapshot(CLANS);
	}

	public static ListNBT createClanRarityOddsSnapshot(ServerPlayerEntity player) {
		// Uses the same table as selectClanDefinition for this player, so the shown odds match the
		// real ones.
		return createRarityOddsSnapshot(getClanDefinitions(RinneganPathProgression.hasBaseRinnegan(player)));
	}

	public static ListNBT createDnaRarityOddsSnapshot() {
		return createRarityOddsSnapshot(DNA);
	}

	public static ListNBT createSwordRarityOddsSnapshot() {
		return createRarityOddsSnapshot(SWORDS);
	}

	public static ListNBT createSageModeRarityOddsSnapshot() {
		return createRarityOddsSnapshot(SAGE_MODES);
	}

	public static ListNBT createSageModeOptionsSnapshot() {
		ListNBT list = new ListNBT();
		for (SageModeRollDefinition definition : SAGE_MODES) {
			list.add(definition.toOptionTag());
		}
		return list;
	}

	public static void rollStarterNature(ServerPlayerEntity player) {
		ServerPlayerEntity owner = requirePlayer(player, "starter nature roll");
		// Checks run in order: tutorial gate, then any pending roll, then a starter nature that
		// was already rolled.
		if (!ShinobiTutorialSystem.prepareStarterNatureRoll(owner)) {
			return;
		}
		if (rejectPending(owner)) {
			return;
		}
		if (ShinobiDnaService.hasStarterNatureRolled(owner)) {
			ShinobiUnlockService.message(owner, "Starter nature has already been rolled.");
			IceeMenuNetwork.sendSnapshot(owner, false);
			return;
		}
		NatureDefinition result = roll(NATURES);
		beginPendingRoll(owner, "starter_nature", result, true, result.getChancePercent(), createNatureOptionsSnapshot(),
				"starter_nature", "");
	}

	public static void rollClan(ServerPlayerEntity player) {
		rollClanBatch(player, 1);
	}

	public static int rollClanBatch(ServerPlayerEntity player, int count) {
		ServerPlayerEntity owner = requirePlayer(player, "clan roll");
		// While a tutorial is active, only its CLAN_ROLL stage may roll, and that roll uses no
		// credits.
		if (ShinobiTutorialSystem.isActive(owner)) {
			if (ShinobiTutorialSystem.isStage(owner, "CLAN_ROLL")) {
				rollTutorialClan(owner);
				return 1;
			}
			ShinobiUnlockService.message(owner, "Finish the current tutorial step first.");
			IceeMenuNetwork.sendSnapshot(owner, false);
			return 0;
		}
		if (rejectPending(owner))
			return 0;
		int available = ShinobiDnaService.getClanRollCredits(owner);
		if (available <= 0) {
			ShinobiUnlockService.message(owner, "Clan roll credit required.");
			IceeMenuNetwork.sendSnapshot(owner, false);
			return 0;
		}
		// Always at least 1 and at most 20 and the available credits. count 50 with 7 credits
		// gives 7; count 0 gives 1.
		int amount = Math.max(1, Math.min(20, Math.min(Math.max(1, count), available)));
		// Credits are taken before rolling; if that fails, nothing is rolled.
		if (!ShinobiDnaService.consumeClanRollCredits(owner, amount)) {
			ShinobiUnlockService.message(owner, "Clan roll credit required.");
			IceeMenuNetwork.sendSnapshot(owner, false);
			return 0;
		}
		rollClanCardBatch(owner, amount, false);
		return amount;
	}

	public static int rollSinglePlayerAutoClanBatch(ServerPlayerEntity player, int count) {
		ServerPlayerEntity owner = requirePlayer(player, "single-player automatic clan roll");
		SinglePlayerAdventureConfig.Values config = SinglePlayerAdventureConfig.values();
		// Unlike rollClanBatch, every refusal here returns 0 without a message or snapshot.
		if (!LocalSinglePlayerPolicy.isEnabledFor(owner) || !config.enabled.get()
				|| !config.autoOpenClanRerollsEnabled.get() || !owner.func_70089_S()
				|| ShinobiTutorialSystem.isActive(owner) || rejectPending(owner)) {
			return 0;
		}
		int available = ShinobiDnaService.getClanRollCredits(owner);
		if (available <= 0)
			return 0;
		int amount = Math.max(1, Math.min(20, Math.min(Math.max(1, count), available)));
		// The batch is prepared first but persisted and revealed only after the credits are taken.
		// A failed consume drops it and returns 0.
		PreparedClanBatch prepared = prepareClanCardBatch(owner, amount, false, "singleplayer_auto");
		if (!ShinobiDnaService.consumeClanRollCredits(owner, amount))
			return 0;
		persistAndRevealPreparedClanBatch(owner, prepared);
		IceeMenuNetwork.sendSnapshot(owner, false);
		return amount;
	}

	public static void rollTutorialClan(ServerPlayerEntity player) {
		ServerPlayerEntity owner = requirePlayer(player, "tutorial clan roll");
		if (!ShinobiTutorialSystem.isStage(owner, "CLAN_ROLL")) {
			ShinobiUnlockService.message(owner, "The tutorial will assign your clan when it is time.");
			IceeMenuNetwork.sendSnapshot(owner, false);
			return;
		}
		if (rejectPending(owner)) {
			return;
		}
		if (!detectUnlockedClan(owner).isEmpty()) {
			IceeMenuNetwork.sendSnapshot(owner, false);
			return;
		}
		if (!ShinobiTutorialSystem.canStartTutorialClanRoll(owner)) {
			ShinobiUnlockService.message(owner, "Tutorial clan roll has already started.");
			IceeMenuNetwork.sendSnapshot(owner, false);
			return;
		}
		// Marked before rolling, so a repeated request is refused by canStartTutorialClanRoll.
		ShinobiTutorialSystem.markTutorialClanRollStarted(owner);
		ClanDefinition result = rollClanDefinition(player);
		ClanBranchDefinition branch = result.rollBranch();
		ListNBT results = new ListNBT();
		results.add(createClanBatchResultTag(0, result, branch));
		beginPendingClanBatch(owner, results, 1, true);
		IceeMenuNetwork.sendSnapshot(owner, false);
	}

	public static int rollClanBatchForCommand(ServerPlayerEntity player, int count) {
		ServerPlayerEntity owner = requirePlayer(player, "admin clan batch roll");
		if (rejectPending(owner))
			return 0;
		// A positive count means an earlier batch is still pending; it is re-sent instead of being
		// replaced by a new roll.
		int pending = resendPendingClanBatchReveal(owner, true);
		if (pending > 0)
			return pending;
		// No credits are used here. count is clamped to 1..20, so zero or negative still rolls
		// once.
		int amount = Math.max(1, Math.min(20, count));
		ListNBT results = new ListNBT();
		for (int i = 0; i < amount; i++) {
			ClanDefinition clan = rollClanDefinition(player);
			ClanBranchDefinition branch = clan.rollBranch();
			results.add(createClanBatchResultTag(i, clan, branch));
		}
		beginPendingClanBatch(owner, results, amount, false);
		IceeMenuNetwork.sendSnapshot(owner, false);
		return amount;
	}

	public static int resendPendingClanBatchReveal(ServerPlayerEntity player) {
		return resendPendingClanBatchReveal(player, false);
	}

	static void sendClaimResult(ServerPlayerEntity owner, String kind, String batchId, int index, boolean isNew,
			String effect, String milestone, String mark) {
		// Every field is always written, even when empty, so the receiver can read each key
		// without checking for it.
		CompoundNBT tag = new CompoundNBT();
		tag.func_74778_a("type", BATCH_CLAIM_REVEAL_TYPE);
		tag.func_74778_a("kind", kind);
		tag.func_74778_a("batch_id", batchId);
		tag.func_74768_a("index", index);
		tag.func_74757_a("new", isNew);
		tag.func_74778_a("effect", effect);
		tag.func_74778_a("milestone", milestone);
		tag.func_74778_a("mark", mark);
		IceeMenuNetwork.sendRollReveal(owner, tag);
	}

}
