package net.mcreator.iceeramen.systems.progression;

import java.security.SecureRandom;
import java.util.UUID;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;

public final class ShinobiRollService {
	/**
	 * Shared by every batch for its seed; SecureRandom can be used from several threads.
	 */
	private static final SecureRandom REVEAL_RANDOM = new SecureRandom();

	// Separate copies of one clan batch: one is stored, the other is sent to the client.
	private static final class PreparedClanBatch {
		private final CompoundNBT durableBatch;
		private final CompoundNBT revealBatch;

		private PreparedClanBatch(CompoundNBT durableBatch, CompoundNBT revealBatch) {
			if (durableBatch == null || revealBatch == null) {
				throw new IllegalArgumentException("Prepared clan batch copies cannot be null.");
			}
			this.durableBatch = durableBatch;
			this.revealBatch = revealBatch;
		}
	}

	public static final class ClanBranchDefinition extends RollDefinition {
		private ClanBranchDefinition(String id, String displayName, double chancePercent, String unlockId,
				String iconItemPath) {
			// Branches defined without a rarity default to COMMON.
			this(id, displayName, ShinobiRollRarity.COMMON, chancePercent, unlockId, iconItemPath);
		}

		private ClanBranchDefinition(String id, String displayName, ShinobiRollRarity rarity, double chancePercent,
				String unlockId, String iconItemPath) {
			super(id, displayName, rarity, chancePercent, unlockId, iconItemPath);
		}

		/**
		 * Returns the same instance when the rarity already matches; otherwise a new definition
		 * keeps every other field.
		 */
		private ClanBranchDefinition withRarity(ShinobiRollRarity rarity) {
			if (getRarity() == rarity) {
				return this;
			}
			return new ClanBranchDefinition(getId(), getDisplayName(), rarity, getChancePercent(), getUnlockId(),
					getIconItemPath());
		}
	}

	private static void sendClanReveal(ServerPlayerEntity player, ClanDefinition clan, ClanBranchDefinition branch,
			ListNBT options, long seed) {
		CompoundNBT reveal = new CompoundNBT();
		reveal.func_74778_a("type", "clan");
		reveal.func_74778_a("result_id", clan.getId());
		reveal.func_74778_a("branch_id", branch.getId());
		reveal.func_74778_a("display", formatClanRollDisplay(clan, branch));
		reveal.func_74778_a("branch_display", branch.getDisplayName());
		reveal.func_74778_a("rarity", clan.getRarity().getDisplayName());
		reveal.func_74778_a("icon", clan.getIconItemPath());
		reveal.func_74778_a("branch_icon", branch.getIconItemPath());
		reveal.func_74780_a("chance_percent", clan.getChancePercent());
		reveal.func_74780_a("branch_chance_percent", branch.getChancePercent());
		reveal.func_74757_a("success", true);
		reveal.func_74772_a("seed", seed);
		reveal.func_74768_a("duration_ticks", getRevealDurationTicks("clan"));
		// A null options list becomes an empty list; a copy is sent so later edits to the caller's
		// list do not change the packet.
		reveal.func_218657_a("options", options == null ? new ListNBT() : options.func_74737_b());
		IceeMenuNetwork.sendRollReveal(player, reveal);
	}

	private static CompoundNBT beginPendingClanBatch(ServerPlayerEntity player, ListNBT results, int count,
			boolean tutorial) {
		validateBatchCreation(player, results, count, "clan");
		CompoundNBT batch = new CompoundNBT();
		batch.func_74778_a("id", UUID.randomUUID().toString());
		batch.func_74768_a("count", count);
		batch.func_74757_a("tutorial", tutorial);
		batch.func_74772_a("batch_seed", REVEAL_RANDOM.nextLong());
		batch.func_74772_a("created_game_time", getGameTime(player));
		// Starts equal to the creation time, so a resend within the first 100 ticks is skipped
		// unless forced.
		batch.func_74772_a("last_reveal_game_time", getGameTime(player));
		batch.func_218657_a("results", results.func_74737_b());
		// Stores a copy, so edits to the returned batch do not change the saved data.
		ShinobiDnaService.getData(player).func_218657_a("pending_clan_batch", batch.func_74737_b());
		sendClanBatchReveal(player, batch);
		return batch;
	}

	private static PreparedClanBatch preparePendingClanBatch(ServerPlayerEntity player, ListNBT results, int count,
			boolean tutorial, String source) {
		validateBatchCreation(player, results, count, "clan");
		CompoundNBT batch = new CompoundNBT();
		batch.func_74778_a("id", UUID.randomUUID().toString());
		batch.func_74768_a("count", count);
		batch.func_74757_a("tutorial", tutorial);
		batch.func_74772_a("batch_seed", REVEAL_RANDOM.nextLong());
		batch.func_74772_a("created_game_time", getGameTime(player));
		batch.func_74772_a("last_reveal_game_time", getGameTime(player));
		batch.func_218657_a("results", results.func_74737_b());
		if (source != null && !source.isEmpty()) {
			batch.func_74778_a("source", source);
		}
		// Validation runs before anything is stored, so an invalid batch throws here and the
		// player's data stays unchanged.
		validateBatch(player, batch, "clan", "creation");
		// Two separate copies let persistAndRevealPreparedClanBatch store one and send the other
		// without sharing mutable tags.
		return new PreparedClanBatch(batch.func_74737_b(), batch.func_74737_b());
	}

	private static void persistAndRevealPreparedClanBatch(ServerPlayerEntity player, PreparedClanBatch prepared) {
		if (prepared == null) {
			throw new IllegalArgumentException("Clan batch persistence requires prepared batch data.");
		}
		// The reveal copy is separate, so this tag is stored directly.
		ShinobiDnaService.getData(player).func_218657_a("pending_clan_batch", prepared.durableBatch);
		sendClanBatchReveal(player, prepared.revealBatch);
	}

	private static int resendPendingClanBatchReveal(ServerPlayerEntity player, boolean force) {
		// Resends fail on a missing player before any data is read.
		ServerPlayerEntity owner = requirePlayer(player, "clan batch reveal resend");
		CompoundNBT data = ShinobiDnaService.getData(owner);
		CompoundNBT batch = data.func_74775_l("pending_clan_batch");
		// An absent key reads as an empty compound, so 0 means no pending batch as well as an
		// empty one.
		if (batch.isEmpty()) {
			return 0;
		}
		validateBatch(owner, batch, "clan", "resend");
		return resendValidatedPendingClanBatchReveal(owner, data, batch, force);
	}

	private static int resendValidatedPendingClanBatchReveal(ServerPlayerEntity owner, CompoundNBT data,
													CompoundNBT batch, boolean force) {
		// Runs even when the resend is throttled, so a batch whose labels were rewritten is saved
		// in the else branch and not only on the next resend.
		boolean presentationMigrated = canonicalizeLegacySenjuClanBatchPresentation(batch);
		long now = getGameTime(owner);
		// Resends at most once every 100 ticks, five seconds at the normal 20 ticks per second,
		// unless forced. Example: last reveal at 1000 and now 1099 skips; now 1100 sends.
		if (force || now - batch.func_74763_f("last_reveal_game_time") >= 100L) {
			batch.func_74772_a("last_reveal_game_time", now);
			// Stores a copy with the new time so the next call is throttled from this reveal.
			data.func_218657_a("pending_clan_batch", batch.func_74737_b());
			sendClanBatchReveal(owner, batch);
		} else if (presentationMigrated) {
			data.func_218657_a("pending_clan_batch", batch.func_74737_b());
		}
		return batch.func_74762_e("count");
	}

	private static void sendClanBatchReveal(ServerPlayerEntity player, CompoundNBT batch) {
		// The reveal works on a validated copy, so the label rewrite and the type field never
		// touch the stored batch.
		CompoundNBT reveal = copyValidBatchForReveal(player, batch, "clan");
		canonicalizeLegacySenjuClanBatchPresentation(reveal);
		// The type field is set only on the copy sent to the client; stored batches never hold it.
		reveal.func_74778_a("type", "clan_batch");
		IceeMenuNetwork.sendRollReveal(player, reveal);
	}

	/**
	 * Rewrites the stored labels of Senju wood results to the current definition. Entries are
	 * edited in place, and the return value is true only if a field changed, so callers save only
	 * then.
	 */
	static boolean canonicalizeLegacySenjuClanBatchPresentation(CompoundNBT batch) {
		if (batch == null || batch.isEmpty() || !batch.func_150297_b("results", 9)) {
			return false;
		}
		ClanDefinition senju = getClanDefinition("senju");
		ClanBranchDefinition yamato = senju == null ? null : senju.getBranch("wood");
		// Throws rather than leaving old labels, because a missing definition means no correct
		// label can be written.
		if (senju == null || yamato == null) {
			throw new IllegalStateException("Canonical Yamato Senju roll definition is unavailable.");
		}
		boolean changed = false;
		ListNBT results = batch.func_150295_c("results", 10);
		for (int index = 0; index < results.size(); index++) {
			CompoundNBT entry = results.func_150305_b(index);
			if (!"senju".equals(entry.func_74779_i("result_id"))
					|| !"wood".equals(entry.func_74779_i("branch_id"))) {
				continue;
			}
			String display = formatClanRollDisplay(senju, yamato);
			if (!display.equals(entry.func_74779_i("display"))) {
				entry.func_74778_a("display", display);
				changed = true;
			}
			if (!senju.getDisplayName().equals(entry.func_74779_i("clan_display"))) {
				entry.func_74778_a("clan_display", senju.getDisplayName());
				changed = true;
			}
			if (!yamato.getDisplayName().equals(entry.func_74779_i("branch_display"))) {
				entry.func_74778_a("branch_display", yamato.getDisplayName());
				changed = true;
			}
		}
		return changed;
	}

	private static CompoundNBT beginPendingSwordBatch(ServerPlayerEntity player, ListNBT results, int count) {
		validateBatchCreation(player, results, count, "sword");
		CompoundNBT batch = new CompoundNBT();
		batch.func_74778_a("id", UUID.randomUUID().toString());
		batch.func_74768_a("count", count);
		batch.func_74772_a("batch_seed", REVEAL_RANDOM.nextLong());
		batch.func_74772_a("created_game_time", getGameTime(player));
		batch.func_74772_a("last_reveal_game_time", getGameTime(player));
		batch.func_218657_a("results", results.func_74737_b());
		ShinobiDnaService.getData(player).func_218657_a("pending_sword_batch", batch.func_74737_b());
		sendSwordBatchReveal(player, batch);
		return batch;
	}

	private static int resendPendingSwordBatchReveal(ServerPlayerEntity player, boolean force) {
		ServerPlayerEntity owner = requirePlayer(player, "sword batch reveal resend");
		CompoundNBT data = ShinobiDnaService.getData(owner);
		CompoundNBT batch = data.func_74775_l("pending_sword_batch");
		if (batch.isEmpty()) {
			return 0;
		}
		validateBatch(owner, batch, "sword", "resend");
		long now = getGameTime(owner);
		if (force || now - batch.func_74763_f("last_reveal_game_time") >= 100L) {
			batch.func_74772_a("last_reveal_game_time", now);
			// Same throttle as the clan resend: send and record the time only after 100 ticks or
			// when forced.
			data.func_218657_a("pending_sword_batch", batch.func_74737_b());
			sendSwordBatchReveal(owner, batch);
		}
		return batch.func_74762_e("count");
	}

	private static void sendSwordBatchReveal(ServerPlayerEntity player, CompoundNBT batch) {
		CompoundNBT reveal = copyValidBatchForReveal(player, batch, "sword");
		reveal.func_74778_a("type", "sword_batch");
		reveal.func_218657_a("options", createSwordOptionsSnapshot());
		IceeMenuNetwork.sendRollReveal(player, reveal);
	}

	private static CompoundNBT beginPendingOutfitBatch(ServerPlayerEntity player, ListNBT results, int count) {
		validateBatchCreation(player, results, count, "outfit");
		CompoundNBT batch = new CompoundNBT();
		batch.func_74778_a("id", UUID.randomUUID().toString());
		batch.func_74768_a("count", count);
		batch.func_74772_a("batch_seed", REVEAL_RANDOM.nextLong());
		batch.func_74772_a("created_game_time", getGameTime(player));
		batch.func_74772_a("last_reveal_game_time", getGameTime(player));
		batch.func_218657_a("results", results.func_74737_b());
		// Validates before saving, so an invalid batch is never stored.
		validateBatch(player, batch, "outfit", "creation");
		ShinobiDnaService.getData(player).func_218657_a("pending_outfit_batch", batch.func_74737_b());
		sendOutfitBatchReveal(player, batch);
		return batch;
	}

	private static int resendPendingOutfitBatchReveal(ServerPlayerEntity player, boolean force) {
		ServerPlayerEntity owner = requirePlayer(player, "outfit batch reveal resend");
		CompoundNBT data = ShinobiDnaService.getData(owner);
		CompoundNBT batch = data.func_74775_l("pending_outfit_batch");
		if (batch.isEmpty()) {
			return 0;
		}
		validateBatch(owner, batch, "outfit", "resend");
		long now = getGameTime(owner);
		if (force || now - batch.func_74763_f("last_reveal_game_time") >= 100L) {
			batch.func_74772_a("last_reveal_game_time", now);
			data.func_218657_a("pending_outfit_batch", batch.func_74737_b());
			sendOutfitBatchReveal(owner, batch);
		}
		return batch.func_74762_e("count");
	}

	private static void sendOutfitBatchReveal(ServerPlayerEntity player, CompoundNBT batch) {
		CompoundNBT reveal = copyValidBatchForReveal(player, batch, "outfit");
		reveal.func_74778_a("type", "outfit_batch");
		reveal.func_218657_a("options", createOutfitOptionsSnapshot());
		IceeMenuNetwork.sendRollReveal(player, reveal);
	}

	private static CompoundNBT beginPendingWeaponBatch(ServerPlayerEntity player, ListNBT results, int count) {
		validateBatchCreation(player, results, count, "weapon");
		CompoundNBT batch = new CompoundNBT();
		batch.func_74778_a("id", UUID.randomUUID().toString());
		batch.func_74768_a("count", count);
		batch.func_74772_a("batch_seed", REVEAL_RANDOM.nextLong());
		batch.func_74772_a("created_game_time", getGameTime(player));
		batch.func_74772_a("last_reveal_game_time", getGameTime(player));
		batch.func_218657_a("results", results.func_74737_b());
		validateBatch(player, batch, "weapon", "creation");
		ShinobiDnaService.getData(player).func_218657_a("pending_halloween_weapon_batch", batch.func_74737_b());
		sendWeaponBatchReveal(player, batch);
		return batch;
	}

	private static int resendPendingWeaponBatchReveal(ServerPlayerEntity player, boolean force) {
		ServerPlayerEntity owner = requirePlayer(player, "weapon batch reveal resend");
		CompoundNBT data = ShinobiDnaService.getData(owner);
		CompoundNBT batch = data.func_74775_l("pending_halloween_weapon_batch");
		if (batch.isEmpty()) {
			return 0;
		}
		validateBatch(owner, batch, "weapon", "resend");
		long now = getGameTime(owner);
		if (force || now - batch.func_74763_f("last_reveal_game_time") >= 100L) {
			batch.func_74772_a("last_reveal_game_time", now);
			data.func_218657_a("pending_halloween_weapon_batch", batch.func_74737_b());
			sendWeaponBatchReveal(owner, batch);
		}
		return batch.func_74762_e("count");
	}

	private static void sendWeaponBatchReveal(ServerPlayerEntity player, CompoundNBT batch) {
		CompoundNBT reveal = copyValidBatchForReveal(player, batch, "weapon");
		reveal.func_74778_a("type", "halloween_weapon_batch");
		reveal.func_218657_a("options", createHalloweenWeaponOptionsSnapshot());
		IceeMenuNetwork.sendRollReveal(player, reveal);
	}

	private static CompoundNBT beginPendingSageModeBatch(ServerPlayerEntity player, ListNBT results, int count) {
		validateBatchCreation(player, results, count, "sage mode");
		// The Sage Mode limit is checked before anything is built, so an oversized request stores
		// nothing.
		if (count > 20) {
			throw new IllegalArgumentException("Sage Mode batch count exceeds 20: " + count + ".");
		}
		CompoundNBT batch = new CompoundNBT();
		batch.func_74778_a("id", UUID.randomUUID().toString());
		batch.func_74768_a("count", count);
		batch.func_74772_a("batch_seed", REVEAL_RANDOM.nextLong());
		batch.func_74772_a("created_game_time", getGameTime(player));
		batch.func_74772_a("last_reveal_game_time", getGameTime(player));
		batch.func_218657_a("results", results.func_74737_b());
		validateBatch(player, batch, "sage mode", "creation");
		ShinobiDnaService.getData(player).func_218657_a("pending_sage_mode_batch", batch.func_74737_b());
		sendSageModeBatchReveal(player, batch);
		return batch;
	}

	private static int resendPendingSageModeBatchReveal(ServerPlayerEntity player, boolean force) {
		ServerPlayerEntity owner = requirePlayer(player, "Sage Mode batch reveal resend");
		CompoundNBT data = ShinobiDnaService.getData(owner);
		CompoundNBT batch = data.func_74775_l("pending_sage_mode_batch");
		if (batch.isEmpty()) {
			return 0;
		}
		validateBatch(owner, batch, "sage mode", "resend");
		long now = getGameTime(owner);
		long lastReveal = batch.func_74763_f("last_reveal_game_time");
		// A game time earlier than the stored reveal time also resends, so a clock that moved
		// backwards cannot hold the reveal back until it catches up.
		if (force || now < lastReveal || now - lastReveal >= 100L) {
			batch.func_74772_a("last_reveal_game_time", now);
			data.func_218657_a("pending_sage_mode_batch", batch.func_74737_b());
			sendSageModeBatchReveal(owner, batch);
		}
		return batch.func_74762_e("count");
	}

	private static void sendSageModeBatchReveal(ServerPlayerEntity player, CompoundNBT batch) {
		CompoundNBT reveal = copyValidBatchForReveal(player, batch, "sage mode");
		reveal.func_74778_a("type", "sage_mode_batch");
		reveal.func_218657_a("options", createSageModeOptionsSnapshot());
		IceeMenuNetwork.sendRollReveal(player, reveal);
	}

	static void validateBatchCreation(ServerPlayerEntity player, ListNBT results, int count, String type) {
		if (player == null) {
			throw new IllegalArgumentException(type + " batch roll requires a server player.");
		}
		if (results == null) {
			throw new IllegalArgumentException(type + " batch roll requires result data.");
		}
		// Count is checked before the list is read, so zero or negative counts fail with their own
		// message even when results is empty.
		if (count <= 0) {
			throw new IllegalArgumentException(type + " batch roll requires a positive count.");
		}
		if (results.isEmpty()) {
			throw new IllegalArgumentException(type + " batch roll requires at least one result.");
		}
		// Results must match the requested count one for one; example: count 10 with 10 entries
		// passes.
		if (results.size() != count) {
			throw new IllegalArgumentException(type + " batch roll result count does not match requested count.");
		}
	}

	/**
	 * Always validates first and returns a copy, so callers can add reveal fields without changing
	 * the batch they passed.
	 */
	static CompoundNBT copyValidBatchForReveal(ServerPlayerEntity player, CompoundNBT batch, String type) {
		validateBatch(player, batch, type, "reveal");
		return batch.func_74737_b();
	}

	static CompoundNBT pendingBatchForClaim(ServerPlayerEntity player, CompoundNBT data, String batchKey,
			String batchId, String type) {
		if (data == null) {
			throw new IllegalStateException(type + " batch claim requires player DNA data.");
		}
		// No pending batch is not an error: the caller gets null and decides what to do.
		if (!data.func_74764_b(batchKey)) {
			return null;
		}
		if (!data.func_150297_b(batchKey, 10)) {
			throw new IllegalStateException(type + " batch claim requires compound pending batch data.");
		}
		CompoundNBT batch = data.func_74775_l(batchKey);
		// The id field must exist before comparing, so a batch without an id throws instead of
		// being treated as a mismatch.
		requireBatchField(batch, "id", 8, type, "claim");
		// A claim for another batch id, such as one already replaced, returns null without
		// validating the stored batch.
		if (!batchId.equals(batch.func_74779_i("id"))) {
			return null;
		}
		validateBatch(player, batch, type, "claim");
		return batch;
	}

	/**
	 * Checks the player, then defers to the payload rules shared by every batch type.
	 */
	static void validateBatch(ServerPlayerEntity player, CompoundNBT batch, String type, String operation) {
		if (player == null) {
			throw new IllegalArgumentException(type + " batch " + operation + " requires a server player.");
		}
		validateBatchPayload(batch, type, operation);
	}

	static void validateBatchPayload(CompoundNBT batch, String type, String operation) {
		if (batch == null || batch.isEmpty()) {
			throw new IllegalStateException(type + " batch " + operation + " requires pending batch data.");
		}
		requireBatchField(batch, "id", 8, type, operation);
		// Type 99 accepts any numeric tag, so count and the times may be stored as int or long.
		requireBatchField(batch, "count", 99, type, operation);
		if ("clan".equals(type)) {
			// Only clan batches must carry the tutorial flag.
			requireBatchField(batch, "tutorial", 1, type, operation);
		}
		requireBatchField(batch, "batch_seed", 99, type, operation);
		requireBatchField(batch, "created_game_time", 99, type, operation);
		requireBatchField(batch, "last_reveal_game_time", 99, type, operation);
		requireBatchField(batch, "results", 9, type, operation);
		// An empty id fails here, as it could never match a claim.
		if (batch.func_74779_i("id").isEmpty()) {
			throw new IllegalStateException(type + " batch " + operation + " has an empty id.");
		}
		int count = batch.func_74762_e("count");
		if (count <= 0) {
			throw new IllegalStateException(type + " batch " + operation + " has a non-positive count.");
		}
		// Entries that are not compounds fail the size check below, because the list is read as
		// compounds only.
		ListNBT results = batch.func_150295_c("results", 10);
		if (results.isEmpty()) {
			throw new IllegalStateException(type + " batch " + operation + " has no result entries.");
		}
		// Example: count 10 with 9 entries fails, so the stored count always equals the number of
		// results.
		if (results.size() != count) {
			throw new IllegalStateException(type
					+ " batch " + operation + " result count does not match stored count.");
		}
		if ("clan".equals(type)) {
			validateClanBatch(batch, results, count, operation);
		} else if ("sword".equals(type)) {
			validateSwordBatch(batch, results, count, operation);
		} else if ("sage mode".equals(type)) {
			validateSageModeBatchPayload(batch);
		} else if ("outfit".equals(type)) {
			validateOutfitBatch(batch, results, count, operation);
		} else if ("weapon".equals(type)) {
			validateWeaponBatch(batch, results, count, operation);
		} else if ("story seal".equals(type)) {
			StorySealService.validateBatchBody(batch, results, count, operation);
		} else {
			throw new IllegalStateException("Unknown saved roll batch type: " + type + ".");
		}
	}

	static void validateOutfitBatchPayload(CompoundNBT batch) {
		validateBatchPayload(batch, "outfit", "validation");
	}

	static void validateWeaponBatchPayload(CompoundNBT batch) {
		validateBatchPayload(batch, "weapon", "validation");
	}

	static void validateClanBatchPayload(CompoundNBT batch) {
		validateBatchPayload(batch, "clan", "validation");
	}

	static void validateSwordBatchPayload(CompoundNBT batch) {
		validateBatchPayload(batch, "sword", "validation");
	}

	static void requireBatchField(CompoundNBT batch, String key, int tagType, String type, String operation) {
		if (!batch.func_150297_b(key, tagType)) {
			throw new IllegalStateException(
					type + " batch " + operation + " is missing field '" + key + "'.");
		}
	}

	private static void validateClanBatch(CompoundNBT batch, ListNBT results, int count, String operation) {
		// Clan batches pass 20 to the shared envelope check.
		validateStrictBatchEnvelope(batch, results, count, 20, "clan", operation);
		requireBatchField(batch, "tutorial", 1, "clan", operation);
		byte tutorial = batch.func_74771_c("tutorial");
		// The flag is stored as a byte, so values other than 0 and 1 would pass the type check and
		// are rejected here.
		if (tutorial != 0 && tutorial != 1) {
			throw new IllegalStateException(
					"Clan batch " + operation + " contains a non-boolean tutorial flag.");
		}
		// Source is optional; when present it must be the only known automatic source and cannot
		// be combined with a tutorial batch.
		if (batch.func_74764_b("source")) {
			requireBatchField(batch, "source", 8, "clan", operation);
			if (!"singleplayer_auto".equals(batch.func_74779_i("source"))) {
				throw new IllegalStateException(
						"Clan batch " + operation + " contains an unknown automatic source.");
			}
			if (tutorial != 0) {
				throw new IllegalStateException(
						"Clan batch " + operation + " cannot be both tutorial and single-player automatic.");
			}
		}
		boolean hasUnclaimed = false;
		for (int i = 0; i < results.size(); i++) {
			CompoundNBT entry = results.func_150305_b(i);
			validateStrictResultEnvelope(entry, i, count, "clan", operation);
			requireBatchField(entry, "branch_id", 8, "clan result", operation);
			requireBatchField(entry, "clan_display", 8, "clan result", operation);
			requireBatchField(entry, "branch_display", 8, "clan result", operation);
			requireBatchField(entry, "branch_icon", 8, "clan result", operation);
			requireBatchField(entry, "branch_chance_percent", 6, "clan result", operation);
			ClanDefinition clan = requireClanDefinition(
					entry.func_74779_i("result_id"), "clan batch " + operation + " index " + i);
			// The branch must belong to the clan named by the entry.
			ClanBranchDefinition branch = clan.getBranch(entry.func_74779_i("branch_id"));
			if (branch == null) {
				throw new IllegalStateException(
						"Clan batch " + operation + " index " + i
								+ " references an unknown branch for " + clan.getId() + ".");
			}
			requireRollableClanBranch(clan, branch, "clan batch " + operation + " index " + i);
			// A missing claimed field reads as 0, so an entry without it counts as unclaimed.
			hasUnclaimed |= entry.func_74771_c("claimed") == 0;
		}
		// A batch whose results are all claimed fails validation.
		requirePendingUnclaimed(hasUnclaimed, "clan", operation);
	}

}
