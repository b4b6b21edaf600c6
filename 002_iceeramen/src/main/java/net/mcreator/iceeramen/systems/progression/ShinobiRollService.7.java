package net.mcreator.iceeramen.systems.progression;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.mcreator.iceeramen.systems.jutsu.SageModeSystem;
import net.mcreator.iceeramen.systems.weapons.HalloweenWeapon;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;

public final class ShinobiRollService {
	private static final SecureRandom RESULT_RANDOM = new SecureRandom();
	private static final SecureRandom REVEAL_RANDOM = new SecureRandom();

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

		/**
		 * Swords are always LEGENDARY with an empty unlock id. A null item path is stored as "".
		 */
		private SwordDefinition(String id, String displayName, double chancePercent, String itemPath) {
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
		private OutfitDefinition(String outfitId, String displayName, ShinobiRollRarity rarity, double chancePercent) {
			// The icon is the chest piece. For an id "x", the pieces are x_hat, x_chest and
			// x_pants.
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
			// The weapon id serves as both the roll id and the icon path.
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
			// Resolves the mode by requirement id through SageModeSystem.requireDefinition. The
			// roll id then equals that requirement id.
			this(SageModeSystem.requireDefinition(requirementId), rarity, chancePercent, iconItemPath);
		}

		private SageModeRollDefinition(SageModeSystem.Definition modeDefinition, ShinobiRollRarity rarity,
									   double chancePercent, String iconItemPath) {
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
			// Branches default to COMMON rarity.
			this(id, displayName, ShinobiRollRarity.COMMON, chancePercent, unlockId, iconItemPath);
		}

		private ClanBranchDefinition(String id, String displayName, ShinobiRollRarity rarity, double chancePercent,
									 String unlockId, String iconItemPath) {
			super(id, displayName, rarity, chancePercent, unlockId, iconItemPath);
		}

		/**
		 * Returns this instance when the rarity is unchanged, and otherwise builds a copy that
		 * differs only in rarity.
		 */
		private ClanBranchDefinition withRarity(ShinobiRollRarity rarity) {
			if (getRarity() == rarity)
				return this;
			return new ClanBranchDefinition(getId(), getDisplayName(), rarity, getChancePercent(), getUnlockId(),
					getIconItemPath());
		}
	}

	private static void validateSwordBatch(CompoundNBT batch, ListNBT results, int count, String operation) {
		validateStrictBatchEnvelope(batch, results, count, 20, "sword", operation);
		boolean hasUnclaimed = false;
		for (int i = 0; i < results.size(); i++) {
			CompoundNBT entry = results.func_150305_b(i);
			validateStrictResultEnvelope(entry, i, count, "sword", operation);
			requireBatchField(entry, "item_id", 8, "sword result", operation);
			requireSwordDefinition(entry.func_74779_i("result_id"), "sword batch " + operation + " index " + i);
			hasUnclaimed |= entry.func_74771_c("claimed") == 0;
		}
		requirePendingUnclaimed(hasUnclaimed, "sword", operation);
	}

	private static void validateOutfitBatch(CompoundNBT batch, ListNBT results, int count, String operation) {
		validateStrictBatchEnvelope(batch, results, count, 20, "outfit", operation);
		boolean hasUnclaimed = false;
		for (int i = 0; i < results.size(); i++) {
			CompoundNBT entry = results.func_150305_b(i);
			validateStrictResultEnvelope(entry, i, count, "outfit", operation);
			requireBatchField(entry, "item_id", 8, "outfit result", operation);
			OutfitDefinition outfit = requireOutfitDefinition(entry.func_74779_i("result_id"), "outfit batch " + operation + " index " + i);
			// Outfit results must carry the rarity of their definition. A saved rarity name that
			// differs from the canonical one fails.
			if (!outfit.getRarity().getDisplayName().equals(entry.func_74779_i("rarity")))
				throw new IllegalStateException("Outfit batch " + operation + " index " + i + " has a rarity that does not match its outfit.");
			hasUnclaimed |= entry.func_74771_c("claimed") == 0;
		}
		requirePendingUnclaimed(hasUnclaimed, "outfit", operation);
	}

	private static void validateWeaponBatch(CompoundNBT batch, ListNBT results, int count, String operation) {
		validateStrictBatchEnvelope(batch, results, count, 20, "weapon", operation);
		boolean hasUnclaimed = false;
		for (int i = 0; i < results.size(); i++) {
			CompoundNBT entry = results.func_150305_b(i);
			validateStrictResultEnvelope(entry, i, count, "weapon", operation);
			requireBatchField(entry, "item_id", 8, "weapon result", operation);
			WeaponDefinition weapon = requireWeaponDefinition(entry.func_74779_i("result_id"), "weapon batch " + operation + " index " + i);
			if (!weapon.getRarity().getDisplayName().equals(entry.func_74779_i("rarity")))
				throw new IllegalStateException("Weapon batch " + operation + " index " + i + " has a rarity that does not match its weapon.");
			// A weapon's item path is its id, so a saved item_id must equal result_id.
			if (!weapon.getItemPath().equals(entry.func_74779_i("item_id")))
				throw new IllegalStateException("Weapon batch " + operation + " index " + i + " has an item that does not match its weapon.");
			hasUnclaimed |= entry.func_74771_c("claimed") == 0;
		}
		requirePendingUnclaimed(hasUnclaimed, "weapon", operation);
	}

	/**
	 * NBT type ids checked here and by the result checks: 1 byte, 3 int, 4 long, 6 double, 8
	 * string, 9 list, 10 compound. Count is only capped at the maximum here; it is not checked for
	 * being positive.
	 */
	static void validateStrictBatchEnvelope(CompoundNBT batch, ListNBT results, int count, int maximum,
											String type, String operation) {
		requireBatchField(batch, "count", 3, type, operation);
		requireBatchField(batch, "batch_seed", 4, type, operation);
		requireBatchField(batch, "created_game_time", 4, type, operation);
		requireBatchField(batch, "last_reveal_game_time", 4, type, operation);
		requireCanonicalBatchId(batch.func_74779_i("id"), "saved " + type + " batch " + operation);
		if (count > maximum)
			throw new IllegalStateException(type + " batch " + operation + " exceeds maximum count " + maximum + ".");
		// Both game times must be non-negative. A batch with a negative time is rejected before
		// any result is read.
		if (batch.func_74763_f("created_game_time") < 0L || batch.func_74763_f("last_reveal_game_time") < 0L)
			throw new IllegalStateException(type + " batch " + operation + " contains invalid timing data.");
		// Every element of results must be a compound tag, because each entry is read with
		// func_150305_b.
		if (results.func_230528_d__() != 10)
			throw new IllegalStateException(type + " batch " + operation + " results must be compound tags.");
	}

	static void validateStrictResultEnvelope(CompoundNBT entry, int expectedIndex, int count, String type,
											 String operation) {
		requireBatchField(entry, "index", 3, type + " result", operation);
		requireBatchField(entry, "result_id", 8, type + " result", operation);
		requireBatchField(entry, "display", 8, type + " result", operation);
		requireBatchField(entry, "rarity", 8, type + " result", operation);
		requireBatchField(entry, "icon", 8, type + " result", operation);
		requireBatchField(entry, "chance_percent", 6, type + " result", operation);
		requireBatchField(entry, "seed", 4, type + " result", operation);
		requireBatchField(entry, "claimed", 1, type + " result", operation);
		int index = entry.func_74762_e("index");
		// Results must sit at the list position matching their stored index, so the saved order is
		// the card order and claim indexes can address cards by position.
		if (index < 0 || index >= count || index != expectedIndex)
			throw new IllegalStateException(type + " batch " + operation + " contains invalid result index " + index + ".");
		byte claimed = entry.func_74771_c("claimed");
		// A claimed flag is stored as a byte and must be exactly 0 or 1. Any other byte is
		// rejected rather than read as true.
		if (claimed != 0 && claimed != 1)
			throw new IllegalStateException(type + " batch " + operation + " contains a non-boolean claimed flag.");
	}

	/**
	 * A pending batch is invalid once every card is claimed. At least one result must still have
	 * claimed == 0.
	 */
	static void requirePendingUnclaimed(boolean hasUnclaimed, String type, String operation) {
		if (!hasUnclaimed)
			throw new IllegalStateException(type + " batch " + operation + " cannot remain pending after every card is claimed.");
	}

	private static void validateSageModeBatch(CompoundNBT batch, ListNBT results, int count, String operation) {
		requireBatchField(batch, "count", 3, "sage mode", operation);
		requireBatchField(batch, "batch_seed", 4, "sage mode", operation);
		requireBatchField(batch, "created_game_time", 4, "sage mode", operation);
		requireBatchField(batch, "last_reveal_game_time", 4, "sage mode", operation);
		requireCanonicalBatchId(batch.func_74779_i("id"), "saved Sage Mode batch " + operation);
		if (count > 20)
			throw new IllegalStateException("Sage Mode batch " + operation + " exceeds maximum count " + 20 + ".");
		if (batch.func_74763_f("created_game_time") < 0L || batch.func_74763_f("last_reveal_game_time") < 0L)
			throw new IllegalStateException("Sage Mode batch " + operation + " contains invalid timing data.");
		if (results.func_230528_d__() != 10)
			throw new IllegalStateException("Sage Mode batch " + operation + " results must be compound tags.");

		// Sage Mode batches repeat the envelope checks inline and also reject duplicate indexes.
		Set<Integer> indices = new HashSet<>();
		boolean hasUnclaimed = false;
		for (int i = 0; i < results.size(); i++) {
			CompoundNBT entry = results.func_150305_b(i);
			requireBatchField(entry, "index", 3, "sage mode result", operation);
			requireBatchField(entry, "result_id", 8, "sage mode result", operation);
			requireBatchField(entry, "display", 8, "sage mode result", operation);
			requireBatchField(entry, "rarity", 8, "sage mode result", operation);
			requireBatchField(entry, "icon", 8, "sage mode result", operation);
			requireBatchField(entry, "chance_percent", 6, "sage mode result", operation);
			requireBatchField(entry, "seed", 4, "sage mode result", operation);
			requireBatchField(entry, "claimed", 1, "sage mode result", operation);
			int index = entry.func_74762_e("index");
			if (index < 0 || index >= count || index != i || !indices.add(index))
				throw new IllegalStateException("Sage Mode batch " + operation + " contains an invalid or duplicate result index " + index + ".");
			byte claimed = entry.func_74771_c("claimed");
			if (claimed != 0 && claimed != 1)
				throw new IllegalStateException("Sage Mode batch " + operation + " contains a non-boolean claimed flag.");
			hasUnclaimed |= claimed == 0;
			SageModeRollDefinition definition = requireSageModeDefinition(entry.func_74779_i("result_id"),
					"Sage Mode batch " + operation + " index " + index);
			// Every stored display, rarity, icon and chance must agree with the canonical
			// definition for its result_id. Otherwise the whole batch is rejected.
			if (!definition.getDisplayName().equals(entry.func_74779_i("display"))
					|| !definition.getRarity().getDisplayName().equals(entry.func_74779_i("rarity"))
					|| !definition.getIconItemPath().equals(entry.func_74779_i("icon"))
					|| !isSavedSageModeChance(definition, entry.func_74769_h("chance_percent")))
				throw new IllegalStateException("Sage Mode batch " + operation + " index " + index
						+ " does not match its canonical result definition.");
		}
		if (!hasUnclaimed)
			throw new IllegalStateException("Sage Mode batch " + operation + " cannot remain pending after every card is claimed.");
	}

	// Accepts the definition's current chance or the fixed chance listed for a known mode.
	private static boolean isSavedSageModeChance(SageModeRollDefinition definition, double chance) {
		if (samePercent(definition.getChancePercent(), chance))
			return true;
		// The fixed chances listed below add up to 60 + 25 + 10 + 4 + 1 = 100. They stay accepted
		// even when a definition's current chance differs.
		switch (definition.getId()) {
			case "sage_imperfect_toad":
				return samePercent(60.0, chance);
			case "sage_snake":
				return samePercent(25.0, chance);
			case "sage_perfect_toad":
				return samePercent(10.0, chance);
			case "sage_hashirama":
				return samePercent(4.0, chance);
			case "sage_dragon":
				return samePercent(1.0, chance);
			default:
				return false;
		}
	}

	static void validateSageModeBatchPayload(CompoundNBT batch) {
		if (batch == null || batch.isEmpty())
			throw new IllegalStateException("Sage Mode batch validation requires pending batch data.");
		requireBatchField(batch, "id", 8, "sage mode", "validation");
		requireBatchField(batch, "count", 3, "sage mode", "validation");
		requireBatchField(batch, "batch_seed", 4, "sage mode", "validation");
		requireBatchField(batch, "created_game_time", 4, "sage mode", "validation");
		requireBatchField(batch, "last_reveal_game_time", 4, "sage mode", "validation");
		requireBatchField(batch, "results", 9, "sage mode", "validation");
		int count = batch.func_74762_e("count");
		// The count must be positive and equal the results size, so an empty batch can never pass
		// validation.
		if (count <= 0)
			throw new IllegalStateException("Sage Mode batch validation has a non-positive count.");
		// Results are read as a compound list only after the field has been checked to be a list
		// (type 9).
		ListNBT results = batch.func_150295_c("results", 10);
		if (results.isEmpty() || results.size() != count)
			throw new IllegalStateException("Sage Mode batch validation result count does not match stored count.");
		validateSageModeBatch(batch, results, count, "validation");
	}

	static ServerPlayerEntity requirePlayer(ServerPlayerEntity player, String source) {
		if (player == null)
			throw new IllegalArgumentException(source + " requires a server player.");
		return player;
	}

	static String requireBatchId(String batchId, String source) {
		if (batchId == null || batchId.trim().isEmpty())
			throw new IllegalArgumentException(source + " requires a batch id.");
		// Returns the trimmed id, so callers compare ids without surrounding whitespace.
		return batchId.trim();
	}

	/**
	 * A batch id must be exactly the lowercase 36-character form that UUID.toString produces. The
	 * length check and the round-trip comparison are both needed, because UUID.fromString also
	 * accepts short or uppercase spellings such as "1-2-3-4-5" that would fail both.
	 */
	private static String requireCanonicalBatchId(String batchId, String source) {
		String value = requireBatchId(batchId, source);
		if (value.length() != 36)
			throw new IllegalArgumentException(source + " requires a canonical UUID batch id.");
		UUID parsed;
		try {
			parsed = UUID.fromString(value);
		} catch (IllegalArgumentException malformed) {
			throw new IllegalArgumentException(source + " requires a canonical UUID batch id.", malformed);
		}
		// UUID.toString always emits lowercase hex, so any uppercase digit in the saved id fails
		// this comparison.
		if (!parsed.toString().equals(value))
			throw new IllegalArgumentException(source + " requires a lowercase canonical UUID batch id.");
		return value;
	}

	static boolean isClaimIndex(int index, int resultCount) {
		// Valid claim indexes are half-open: 0 up to resultCount - 1.
		return index >= 0 && index < resultCount;
	}

	/**
	 * The field names and types written here must match what validateStrictResultEnvelope
	 * requires, or a freshly built batch fails its own validation.
	 */
	private static CompoundNBT createSwordBatchResultTag(int index, SwordDefinition sword) {
		CompoundNBT tag = new CompoundNBT();
		tag.func_74768_a("index", index);
		tag.func_74778_a("result_id", sword.getId());
		tag.func_74778_a("display", sword.getDisplayName());
		tag.func_74778_a("rarity", sword.getRarity().getDisplayName());
		tag.func_74778_a("icon", sword.getIconItemPath());
		tag.func_74778_a("item_id", sword.getItemPath());
		tag.func_74780_a("chance_percent", sword.getChancePercent());
		// Per-card seeds come from REVEAL_RANDOM, so drawing them never consumes values from
		// RESULT_RANDOM, which picks outcomes.
		tag.func_74772_a("seed", REVEAL_RANDOM.nextLong());
		// Writes claimed as a byte 0, which is the form the validators accept.
		tag.func_74757_a("claimed", false);
		return tag;
	}

	private static CompoundNBT createOutfitBatchResultTag(int index, OutfitDefinition outfit) {
		CompoundNBT tag = new CompoundNBT();
		tag.func_74768_a("index", index);
		tag.func_74778_a("result_id", outfit.getId());
		tag.func_74778_a("display", outfit.getDisplayName());
		tag.func_74778_a("rarity", outfit.getRarity().getDisplayName());
		tag.func_74778_a("icon", outfit.getIconItemPath());
		// The item id for an outfit is its icon path, which is outfitId + "_chest".
		tag.func_74778_a("item_id", outfit.getIconItemPath());
		tag.func_74780_a("chance_percent", outfit.getChancePercent());
		tag.func_74772_a("seed", REVEAL_RANDOM.nextLong());
		tag.func_74757_a("claimed", false);
		return tag;
	}

	private static CompoundNBT createWeaponBatchResultTag(int index, WeaponDefinition weapon) {
		CompoundNBT tag = new CompoundNBT();
		tag.func_74768_a("index", index);
		tag.func_74778_a("result_id", weapon.getId());
		tag.func_74778_a("display", weapon.getDisplayName());
		tag.func_74778_a("rarity", weapon.getRarity().getDisplayName());
		tag.func_74778_a("icon", weapon.getIconItemPath());
		tag.func_74778_a("item_id", weapon.getItemPath());
		tag.func_74780_a("chance_percent", weapon.getChancePercent());
		tag.func_74772_a("seed", REVEAL_RANDOM.nextLong());
		tag.func_74757_a("claimed", false);
		return tag;
	}

	private static CompoundNBT createClanBatchResultTag(int index, ClanDefinition clan, ClanBranchDefinition branch) {
		CompoundNBT tag = new CompoundNBT();
		tag.func_74768_a("index", index);
		tag.func_74778_a("result_id", clan.getId());
		tag.func_74778_a("branch_id", branch.getId());
		tag.func_74778_a("display", formatClanRollDisplay(clan, branch));
		tag.func_74778_a("clan_display", clan.getDisplayName());
		tag.func_74778_a("branch_display", branch.getDisplayName());
		tag.func_74778_a("rarity", clan.getRarity().getDisplayName());
		tag.func_74778_a("icon", clan.getIconItemPath());
		tag.func_74778_a("branch_icon", branch.getIconItemPath());
		// The clan's chance and rarity are stored in the shared fields. The branch's chance is
		// kept separately in branch_chance_percent.
		tag.func_74780_a("chance_percent", clan.getChancePercent());
		tag.func_74780_a("branch_chance_percent", branch.getChancePercent());
		tag.func_74772_a("seed", REVEAL_RANDOM.nextLong());
		tag.func_74757_a("claimed", false);
		return tag;
	}

	private static CompoundNBT createSageModeBatchResultTag(int index, SageModeRollDefinition definition) {
		CompoundNBT tag = new CompoundNBT();
		tag.func_74768_a("index", index);
		tag.func_74778_a("result_id", definition.getId());
		tag.func_74778_a("display", definition.getDisplayName());
		tag.func_74778_a("rarity", definition.getRarity().getDisplayName());
		tag.func_74778_a("icon", definition.getIconItemPath());
		tag.func_74780_a("chance_percent", definition.getChancePercent());
		tag.func_74772_a("seed", REVEAL_RANDOM.nextLong());
		tag.func_74757_a("claimed", false);
		return tag;
	}

	private static void sendRecombineReveal(ServerPlayerEntity player, DnaDefinition dna, long seed) {
		CompoundNBT reveal = new CompoundNBT();
		reveal.func_74778_a("type", "dna_recombine");
		reveal.func_74778_a("result_id", dna.getId());
		// The shown name is fixed, and the real DNA name travels only in source_display.
		reveal.func_74778_a("display", "Unidentified DNA");
		reveal.func_74778_a("source_display", dna.getDisplayName());
		reveal.func_74778_a("rarity", dna.getRarity().getDisplayName());
		reveal.func_74778_a("icon", "textures/items/iceeramendnabottlebase.png");
		reveal.func_74778_a("source_icon", dna.getIconItemPath());
		// The recombine reveal is always sent as a 100% success.
		reveal.func_74780_a("chance_percent", 100.0D);
		reveal.func_74757_a("success", true);
		reveal.func_74772_a("seed", seed);
		reveal.func_74768_a("source_amount", 10);
		reveal.func_74768_a("duration_ticks", getRevealDurationTicks("dna_recombine"));
		reveal.func_218657_a("options", createDnaOptionsSnapshot());
		IceeMenuNetwork.sendRollReveal(player, reveal);
	}

	private static int getRevealDurationTicks(String type) {
		// At 20 ticks per second, 120 ticks is 6 seconds for dna_injection and 70 ticks is 3.5
		// seconds for every other type.
		return "dna_injection".equals(type) ? 120 : 70;
	}
	static long getGameTime(ServerPlayerEntity player) {
		// Throws for a null player or a player with no world, instead of returning a default time.
		if (player == null || player.field_70170_p == null)
			throw new IllegalArgumentException("Roll state timing requires a server player in a world.");
		return player.field_70170_p.func_82737_E();
	}

	// Weighted pick; falls back to the last entry when the needle lies past the summed chances.
	private static <T extends RollDefinition> T roll(List<T> table) {
		double needle = RESULT_RANDOM.nextDouble() * 100.0D;
		double cursor = 0.0D;
		for (T entry : table) {
			cursor += entry.getChancePercent();
			if (needle < cursor)
				return entry;
		}
		return table.get(table.size() - 1);
	}

	private static SageModeRollDefinition rollSageModeDefinition() {
		return selectSageModeDefinition(RESULT_RANDOM.nextDouble() * 100.0D);
	}

	/**
	 * Unlike roll, this has no fallback entry. A percentile past the summed SAGE_MODES chances
	 * throws, so those chances must add up to at least 100.
	 */
	public static SageModeRollDefinition selectSageModeDefinition(double percentile) {
		if (Double.isNaN(percentile) || Double.isInfinite(percentile) || percentile < 0.0D || percentile >= 100.0D)
			throw new IllegalArgumentException("Sage Mode roll percentile must be finite and in [0, 100): " + percentile + ".");
		double cursor = 0.0D;
		for (SageModeRollDefinition definition : SAGE_MODES) {
			cursor += definition.getChancePercent();
			if (percentile < cursor)
				return definition;
		}
		throw new IllegalStateException("Canonical Sage Mode roll table did not resolve percentile " + percentile + ".");
	}

}
