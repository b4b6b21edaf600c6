/*
 * Keeps one save-wide record of pastures, stored with the Overworld's data: each pasture's
 * identity (id, owner alias, root block, facing), its latest encoded state, a cleanup queue for
 * pastures being torn down, per-player loot waiting for delivery, and keyed receipts with reverse
 * indexes by pasture and recipient. Loading checks the whole compound, and any schema, shape or
 * identity problem puts the instance into quarantine: the raw data is then written back unchanged
 * on save, and the identity and receipt mutators refuse changes. Every successful change marks the
 * data dirty so the world saver persists it. All public access is synchronized on the instance,
 * and entries handed in or out are copies.
 */
package net.mcreator.iceeramen.systems.pasture;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.Direction;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraft.world.storage.WorldSavedData;

/* Overworld-owned pasture identity store. */
public final class PastureWorldData extends WorldSavedData {
	/**
	 * Name under which the world's data storage files and looks up this store.
	 */
	public static final String DATA_NAME = "iceeramen_pastures";
	/**
	 * Highest schema this code reads; a saved SchemaVersion above this, or below zero, sends the
	 * load into quarantine.
	 */
	public static final int SCHEMA_VERSION = 1;
	/**
	 * Standard NBT tag type ids, passed to the typed contains checks during load.
	 */
	private static final int TAG_BYTE_ARRAY = 7;
	private static final int TAG_STRING = 8;
	private static final int TAG_LIST = 9;
	private static final int TAG_COMPOUND = 10;
	private static final int TAG_LONG = 4;

	/**
	 * Active pastures keyed by pasture id, in insertion order so saves keep a stable order.
	 */
	private final Map<UUID, PastureIndexEntry> pastures = new LinkedHashMap<>();
	/**
	 * Owner alias to pasture id; the register and reassign checks let each owner alias hold at
	 * most one pasture.
	 */
	private final Map<String, UUID> owners = new HashMap<>();
	/**
	 * Pastures removed from the active map and waiting for cleanup; their footprints still block
	 * new registrations and count as reservations.
	 */
	private final Map<UUID, PastureIndexEntry> cleanup = new LinkedHashMap<>();
	/**
	 * Round-robin orders walked by the audit cursors; kept in step with the pasture and cleanup
	 * maps on each add and remove.
	 */
	private final List<UUID> pastureAuditOrder = new ArrayList<>();
	private final List<UUID> cleanupAuditOrder = new ArrayList<>();
	/**
	 * Items owed to each player, already split into stacks no larger than their maximum size.
	 */
	private final Map<UUID, List<ItemStack>> lootOutbox = new LinkedHashMap<>();
	/**
	 * Receipt compounds keyed by a lowercase key; the stored values are private copies.
	 */
	private final Map<String, CompoundNBT> receipts = new LinkedHashMap<>();
	// Reverse indexes over the keys of stored receipts, rebuilt on load.
	private final Map<UUID, Set<String>> receiptKeysByPasture = new HashMap<>();
	/**
	 * Reverse index from recipient id to receipt keys, filled from each receipt's Recipient field.
	 */
	private final Map<UUID, Set<String>> receiptKeysByRecipient = new HashMap<>();
	/**
	 * Non-null once a load was rejected; holds a copy of the rejected compound so it can be
	 * written back unchanged.
	 */
	private CompoundNBT quarantinedFutureData;

	public PastureWorldData() { super(DATA_NAME); }

	/**
	 * The name argument is ignored; the store always uses its fixed data name.
	 */
	public PastureWorldData(String name) { this(); }

	public synchronized boolean isQuarantined() { return quarantinedFutureData != null; }

	/**
	 * Loads the store from a compound. Every collection is cleared first so a reload never mixes
	 * old and new data. A missing SchemaVersion reads as 0 and is accepted; a non-numeric one, or
	 * any malformed section, quarantines instead.
	 */
	@Override
	public synchronized void func_76184_a(CompoundNBT nbt) {
		pastures.clear();
		owners.clear();
		cleanup.clear();
		lootOutbox.clear();
		receipts.clear();
		pastureAuditOrder.clear();
		cleanupAuditOrder.clear();
		receiptKeysByPasture.clear();
		receiptKeysByRecipient.clear();
		quarantinedFutureData = null;
		// A SchemaVersion that exists but is not a numeric tag cannot be compared, so it is
		// treated like unknown data.
		if (nbt == null || nbt.func_74764_b("SchemaVersion") && !nbt.func_150297_b("SchemaVersion", 99)) {
			quarantine(nbt);
			return;
		}
		int version = nbt.func_74762_e("SchemaVersion");
		if (version < 0 || version > SCHEMA_VERSION) {
			quarantine(nbt);
			return;
		}
		ListNBT indexed = list(nbt, "Pastures");
		ListNBT queued = list(nbt, "CleanupQueue");
		ListNBT outboxes = list(nbt, "LootOutbox");
		// Every section must be present with the expected shape; an absent Receipts compound
		// counts as malformed, not as empty.
		if (indexed == null || queued == null || outboxes == null
				|| !nbt.func_150297_b("Receipts", TAG_COMPOUND)) {
			quarantine(nbt);
			return;
		}
		// Any RuntimeException from here on, including the IllegalStateExceptions thrown for bad
		// entries, ends in quarantine.
		try {
			for (int i = 0; i < indexed.size(); i++) {
				PastureIndexEntry entry = PastureIndexEntry.fromNbt(indexed.func_150305_b(i));
				// An active entry is rejected if its footprint overlaps an earlier one, its
				// pasture id repeats, or its owner alias is already taken; the put calls run only
				// after the overlap check passes.
				if (overlapsAny(entry, pastures.values()) || pastures.put(entry.pastureId, entry) != null
						|| owners.put(entry.ownerId, entry.pastureId) != null) {
					throw new IllegalStateException("Duplicate pasture identity.");
				}
				pastureAuditOrder.add(entry.pastureId);
			}
			for (int i = 0; i < queued.size(); i++) {
				PastureIndexEntry entry = PastureIndexEntry.fromNbt(queued.func_150305_b(i));
				// Cleanup entries must not overlap active pastures or each other and must not
				// reuse an active pasture id.
				if (overlapsAny(entry, pastures.values()) || overlapsAny(entry, cleanup.values())
						|| cleanup.put(entry.pastureId, entry) != null || pastures.containsKey(entry.pastureId)) {
					throw new IllegalStateException("Duplicate pasture cleanup identity.");
				}
				cleanupAuditOrder.add(entry.pastureId);
			}
			for (int i = 0; i < outboxes.size(); i++) {
				CompoundNBT outbox = outboxes.func_150305_b(i);
				// Each outbox needs a UUID Player, and a player may appear only once.
				if (!outbox.func_186855_b("Player") || lootOutbox.containsKey(outbox.func_186857_a("Player"))) {
					throw new IllegalStateException("Invalid pasture loot recipient.");
				}
				ListNBT stacks = list(outbox, "Items");
				if (stacks == null) {
					throw new IllegalStateException("Invalid pasture loot items.");
				}
				List<ItemStack> copies = new ArrayList<>();
				for (int s = 0; s < stacks.size(); s++) {
					ItemStack stack = ItemStack.func_199557_a(stacks.func_150305_b(s));
					// Empty stacks and stacks above their maximum size are refused, because
					// enqueueLoot never produces them.
					if (stack.func_190926_b() || stack.func_190916_E() > stack.func_77976_d()) {
						throw new IllegalStateException("Invalid pasture loot stack.");
					}
					copies.add(stack);
				}
				// A recipient with an empty item list is dropped rather than stored as an empty
				// queue.
				if (!copies.isEmpty()) {
					lootOutbox.put(outbox.func_186857_a("Player"), copies);
				}
			}
			CompoundNBT savedReceipts = nbt.func_74775_l("Receipts");
			for (String key : savedReceipts.func_150296_c()) {
				// A receipt key must match the key pattern, hold a compound that passes the
				// receipt validator, and appear only once; the stored value is a copy.
				if (!isReceiptKey(key) || !savedReceipts.func_150297_b(key, TAG_COMPOUND)
						|| !PastureReceiptValidator.isValid(key, savedReceipts.func_74775_l(key))
						|| receipts.put(key, savedReceipts.func_74775_l(key).func_74737_b()) != null) {
					throw new IllegalStateException("Invalid pasture receipt.");
				}
				indexReceipt(key, receipts.get(key));
			}
		}
		catch (RuntimeException e) {
			quarantine(nbt);
		}
	}

	/**
	 * Writes the store. In quarantine the passed compound is ignored and a copy of the rejected
	 * data is returned, so a newer or damaged save is written back as it was read.
	 */
	@Override
	public synchronized CompoundNBT func_189551_b(CompoundNBT nbt) {
		if (quarantinedFutureData != null) {
			return quarantinedFutureData.func_74737_b();
		}
		nbt.func_74768_a("SchemaVersion", SCHEMA_VERSION);
		ListNBT indexed = new ListNBT();
		for (PastureIndexEntry entry : pastures.values()) {
			indexed.add(entry.toNbt());
		}
		nbt.func_218657_a("Pastures", indexed);
		ListNBT queued = new ListNBT();
		for (PastureIndexEntry entry : cleanup.values()) {
			queued.add(entry.toNbt());
		}
		nbt.func_218657_a("CleanupQueue", queued);
		ListNBT outboxes = new ListNBT();
		for (Map.Entry<UUID, List<ItemStack>> entry : lootOutbox.entrySet()) {
			CompoundNBT outbox = new CompoundNBT();
			outbox.func_186854_a("Player", entry.getKey());
			ListNBT stacks = new ListNBT();
			for (ItemStack stack : entry.getValue()) {
				// Empty stacks are skipped when saving, so a reload never meets the empty-stack
				// rejection above.
				if (!stack.func_190926_b()) {
					stacks.add(stack.func_77955_b(new CompoundNBT()));
				}
			}
			outbox.func_218657_a("Items", stacks);
			outboxes.add(outbox);
		}
		nbt.func_218657_a("LootOutbox", outboxes);
		CompoundNBT savedReceipts = new CompoundNBT();
		for (Map.Entry<String, CompoundNBT> receipt : receipts.entrySet()) {
			savedReceipts.func_218657_a(receipt.getKey(), receipt.getValue().func_74737_b());
		}
		nbt.func_218657_a("Receipts", savedReceipts);
		return nbt;
	}

	/**
	 * True only when not quarantined, the alias is valid and no pasture holds it yet.
	 */
	public synchronized boolean canRegister(String ownerId) {
		return !isQuarantined() && PastureOwnership.isValid(ownerId) && !owners.containsKey(ownerId);
	}

	/**
	 * Adds a new pasture. It fails on a taken owner alias or pasture id, or on any footprint
	 * overlap with active or cleanup entries, so a site under cleanup cannot be reused until
	 * completeCleanup runs. A copy is stored, so later changes to the caller's object do not reach
	 * the store.
	 */
	public synchronized boolean register(PastureIndexEntry entry) {
		if (entry == null || !canRegister(entry.ownerId) || pastures.containsKey(entry.pastureId)
				|| overlapsAny(entry, pastures.values()) || overlapsAny(entry, cleanup.values())) {
			return false;
		}
		pastures.put(entry.pastureId, entry.copy());
		pastureAuditOrder.add(entry.pastureId);
		owners.put(entry.ownerId, entry.pastureId);
		this.func_76185_a();
		return true;
	}

	public synchronized PastureIndexEntry get(UUID pastureId) {
		PastureIndexEntry entry = pastures.get(pastureId);
		return entry == null ? null : entry.copy();
	}

	/**
	 * Looks up by owner alias, then by pasture id, returning a copy.
	 */
	public synchronized PastureIndexEntry get(String ownerId) {
		UUID pastureId = owners.get(ownerId);
		return pastureId == null ? null : get(pastureId);
	}

	/**
	 * Removes an active pasture with its audit slot and owner alias, returning a copy; it does not
	 * queue cleanup, which queueCleanup does separately.
	 */
	public synchronized PastureIndexEntry remove(UUID pastureId) {
		if (isQuarantined()) {
			return null;
		}
		PastureIndexEntry removed = pastures.remove(pastureId);
		if (removed != null) {
			pastureAuditOrder.remove(pastureId);
			owners.remove(removed.ownerId);
			this.func_76185_a();
			return removed.copy();
		}
		return null;
	}

	/**
	 * Removes the pasture only when id, owner, root and facing all equal the expected entry, so a
	 * stale copy cannot remove a pasture that was reassigned in the meantime.
	 */
	public synchronized PastureIndexEntry removeIfMatches(PastureIndexEntry expected) {
		if (isQuarantined() || expected == null) {
			return null;
		}
		PastureIndexEntry current = pastures.get(expected.pastureId);
		if (current == null || !sameIdentity(current, expected)) {
			return null;
		}
		pastures.remove(current.pastureId);
		pastureAuditOrder.remove(current.pastureId);
		// The alias is dropped only if it still points to this pasture, leaving an alias owned by
		// another pasture untouched.
		if (current.pastureId.equals(owners.get(current.ownerId))) {
			owners.remove(current.ownerId);
		}
		this.func_76185_a();
		return current.copy();
	}

	/**
	 * Replaces the stored state image and receiver. Images must be 1 to 65536 bytes and decode to
	 * the same pasture and owner; when an older image exists, the placer must match too. The
	 * stored entry is changed in place.
	 */
	public synchronized boolean updateSnapshot(UUID pastureId, UUID receiverId, byte[] stateImage) {
		PastureIndexEntry entry = pastures.get(pastureId);
		if (quarantinedFutureData != null || entry == null || stateImage == null || stateImage.length == 0
				|| stateImage.length > 65536) {
			return false;
		}
		// Same receiver and identical bytes report success without decoding or marking the data
		// dirty.
		if ((receiverId == null ? entry.receiverId == null : receiverId.equals(entry.receiverId))
				&& Arrays.equals(entry.stateImage, stateImage)) {
			return true;
		}
		try {
			PastureDomainState replacement = PastureStateCodec.decode(stateImage);
			if (!entry.pastureId.equals(replacement.getPastureId()) || !entry.ownerId.equals(replacement.getOwnerId())) {
				return false;
			}
			// The placer must stay the same between the stored and the new snapshot.
			if (entry.stateImage.length > 0) {
				PastureDomainState current = PastureStateCodec.decode(entry.stateImage);
				if (!entry.pastureId.equals(current.getPastureId()) || !entry.ownerId.equals(current.getOwnerId())
						|| !current.getPlacerId().equals(replacement.getPlacerId())) {
					return false;
				}
			}
		}
		catch (IOException | RuntimeException e) {
			return false;
		}
		entry.receiverId = receiverId;
		entry.stateImage = stateImage.clone();
		this.func_76185_a();
		return true;
	}

	/**
	 * Compares identity fields only; receiver and state image are ignored.
	 */
	private static boolean sameIdentity(PastureIndexEntry first, PastureIndexEntry second) {
		return first != null && second != null && first.pastureId.equals(second.pastureId)
				&& first.ownerId.equals(second.ownerId) && first.rootPos.equals(second.rootPos)
				&& first.facing == second.facing;
	}

	/* Retires the old owner alias and stores the replacement state under the new owner. */
	public synchronized boolean reassignOwner(UUID pastureId, String expectedOwnerId, String newOwnerId,
			byte[] auditedState) {
		// Moves a pasture from one owner alias to another. Both images must decode, keep the
		// pasture id and placer, and carry the old and new owner respectively. Passing the same
		// alias for old and new also passes the checks and just replaces the state.
		if (quarantinedFutureData != null || pastureId == null || !PastureOwnership.isValid(expectedOwnerId)
				|| !PastureOwnership.isValid(newOwnerId) || auditedState == null || auditedState.length == 0
				|| auditedState.length > 65536) {
			return false;
		}
		PastureIndexEntry current = pastures.get(pastureId);
		if (current == null || !current.ownerId.equals(expectedOwnerId)
				|| !pastureId.equals(owners.get(expectedOwnerId)) || current.stateImage.length == 0
				|| current.stateImage.length > 65536) {
			return false;
		}
		// The new alias may be free or already point to this pasture; an alias held by a different
		// pasture blocks the move.
		UUID existing = owners.get(newOwnerId);
		if (existing != null && !pastureId.equals(existing)) {
			return false;
		}
		try {
			PastureDomainState currentState = PastureStateCodec.decode(current.stateImage);
			PastureDomainState update = PastureStateCodec.decode(auditedState);
			if (!pastureId.equals(currentState.getPastureId()) || !expectedOwnerId.equals(currentState.getOwnerId())
					|| !pastureId.equals(update.getPastureId()) || !newOwnerId.equals(update.getOwnerId())
					|| !currentState.getPlacerId().equals(update.getPlacerId())) {
				return false;
			}
		}
		catch (IOException | RuntimeException e) {
			return false;
		}
		// A new entry is built because the owner field is final; root, facing and receiver carry
		// over, and the constructor copies the audited bytes.
		PastureIndexEntry moved = new PastureIndexEntry(current.pastureId, newOwnerId, current.rootPos, current.facing,
				current.receiverId, auditedState);
		// The old alias is removed before the new one is added, so when both aliases are equal the
		// mapping still ends up present.
		owners.remove(current.ownerId);
		pastures.put(pastureId, moved);
		owners.put(newOwnerId, pastureId);
		this.func_76185_a();
		return true;
	}

	/**
	 * True when the block lies in the footprint of any active or cleanup pasture; a null position
	 * is never reserved.
	 */
	public synchronized boolean hasReservationAt(BlockPos pos) {
		if (pos == null) {
			return false;
		}
		for (PastureIndexEntry entry : pastures.values()) {
			if (entry.occupies(pos)) {
				return true;
			}
		}
		for (PastureIndexEntry entry : cleanup.values()) {
			if (entry.occupies(pos)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns a copy of the single active pasture covering the block, or null when none does or
	 * when two footprints claim it.
	 */
	public synchronized PastureIndexEntry findAt(BlockPos pos) {
		PastureIndexEntry match = null;
		for (PastureIndexEntry entry : pastures.values()) {
			if (entry.occupies(pos)) {
				if (match != null) {
					return null;
				}
				match = entry;
			}
		}
		return match == null ? null : match.copy();
	}

	public synchronized Collection<PastureIndexEntry> entries() {
		List<PastureIndexEntry> result = new ArrayList<>();
		for (PastureIndexEntry entry : pastures.values()) {
			result.add(entry.copy());
		}
		return Collections.unmodifiableList(result);
	}

	/**
	 * Returns the active entry at the cursor position and the cursor to pass next, so callers can
	 * check a few pastures per call.
	 */
	public synchronized AuditEntry activeAuditEntry(int cursor) {
		return auditEntry(pastures, pastureAuditOrder, cursor);
	}

	/**
	 * Queues a pasture for cleanup unless it is still active. Queueing the same id again replaces
	 * the stored entry but keeps its original audit slot.
	 */
	public synchronized void queueCleanup(PastureIndexEntry entry) {
		if (entry != null && !pastures.containsKey(entry.pastureId)) {
			if (!cleanup.containsKey(entry.pastureId)) {
				cleanupAuditOrder.add(entry.pastureId);
			}
			cleanup.put(entry.pastureId, entry.copy());
			this.func_76185_a();
		}
	}

	public synchronized Collection<PastureIndexEntry> cleanupEntries() {
		List<PastureIndexEntry> result = new ArrayList<>();
		for (PastureIndexEntry entry : cleanup.values()) {
			result.add(entry.copy());
		}
		return Collections.unmodifiableList(result);
	}

	public synchronized AuditEntry cleanupAuditEntry(int cursor) {
		return auditEntry(cleanup, cleanupAuditOrder, cursor);
	}

	/**
	 * Ends cleanup for a pasture and frees its footprint for new registrations.
	 */
	public synchronized void completeCleanup(UUID pastureId) {
		if (cleanup.remove(pastureId) != null) {
			cleanupAuditOrder.remove(pastureId);
			this.func_76185_a();
		}
	}

	/**
	 * Adds a copy of the stack to the player's outbox, split by maximum stack size: a count of 100
	 * with a maximum of 64 becomes chunks of 64 and 36. Null or empty input changes nothing.
	 */
	public synchronized void enqueueLoot(UUID player, ItemStack stack) {
		if (player == null || stack == null || stack.func_190926_b()) {
			return;
		}
		List<ItemStack> queue = lootOutbox.get(player);
		if (queue == null) {
			queue = new ArrayList<>();
			lootOutbox.put(player, queue);
		}
		ItemStack remaining = stack.func_77946_l();
		while (!remaining.func_190926_b()) {
			int count = Math.min(remaining.func_190916_E(), remaining.func_77976_d());
			ItemStack chunk = remaining.func_77946_l();
			chunk.func_190920_e(count);
			queue.add(chunk);
			remaining.func_190918_g(count);
		}
		this.func_76185_a();
	}

	/**
	 * Returns copies, and an empty list when nothing is queued, so callers cannot change the
	 * stored queue.
	 */
	public synchronized List<ItemStack> queuedLoot(UUID player) {
		List<ItemStack> queue = lootOutbox.get(player);
		List<ItemStack> result = new ArrayList<>();
		if (queue != null) {
			for (ItemStack stack : queue) {
				result.add(stack.func_77946_l());
			}
		}
		return result;
	}

	public synchronized boolean hasQueuedLoot(UUID player) {
		List<ItemStack> queue = lootOutbox.get(player);
		return queue != null && !queue.isEmpty();
	}

	/**
	 * Replaces the outbox with the given stacks, dropping nulls and empties. An empty result
	 * removes the player's entry, and an unchanged list does not mark the data dirty. Stacks are
	 * stored as given, without the size split that enqueueLoot applies.
	 */
	public synchronized void replaceQueuedLoot(UUID player, List<ItemStack> remaining) {
		if (player == null) {
			return;
		}
		List<ItemStack> normalized = new ArrayList<>();
		if (remaining != null) {
			for (ItemStack stack : remaining) {
				if (stack != null && !stack.func_190926_b()) {
					normalized.add(stack.func_77946_l());
				}
			}
		}
		List<ItemStack> current = lootOutbox.get(player);
		if (sameStacks(current, normalized)) {
			return;
		}
		if (normalized.isEmpty()) {
			lootOutbox.remove(player);
		}
		else {
			lootOutbox.put(player, normalized);
		}
		this.func_76185_a();
	}

	public synchronized CompoundNBT receipt(String key) {
		CompoundNBT receipt = receipts.get(key);
		return receipt == null ? null : receipt.func_74737_b();
	}

	/**
	 * Stores a copy of a valid receipt under the key. Invalid input or quarantine throws rather
	 * than returning false. An equal receipt is a no-op; a different one replaces the old one,
	 * whose index entries are removed first so the previous pasture or recipient no longer lists
	 * the key.
	 */
	public synchronized void putReceipt(String key, CompoundNBT receipt) {
		if (!isReceiptKey(key) || receipt == null || isQuarantined() || !PastureReceiptValidator.isValid(key, receipt)) {
			throw new IllegalArgumentException("Invalid pasture receipt.");
		}
		CompoundNBT immutable = receipt.func_74737_b();
		CompoundNBT prior = receipts.get(key);
		if (immutable.equals(prior)) {
			return;
		}
		if (prior != null) {
			unindexReceipt(key, prior);
		}
		receipts.put(key, immutable);
		indexReceipt(key, immutable);
		this.func_76185_a();
	}

	/**
	 * Returns copies of the recipient's receipts in the order their keys were indexed; a null type
	 * returns every type. Each receipt's Recipient field is checked again against the requested
	 * id.
	 */
	public synchronized Map<String, CompoundNBT> receiptsForRecipient(UUID recipient, String type) {
		LinkedHashMap<String, CompoundNBT> result = new LinkedHashMap<>();
		if (recipient == null) {
			return result;
		}
		Set<String> keys = receiptKeysByRecipient.get(recipient);
		if (keys == null) {
			return result;
		}
		for (String key : keys) {
			CompoundNBT receipt = receipts.get(key);
			if (receipt == null || !receipt.func_186855_b("Recipient")
					|| !recipient.equals(receipt.func_186857_a("Recipient"))
					|| type != null && !type.equals(receipt.func_74779_i("Type"))) {
				continue;
			}
			result.put(key, receipt.func_74737_b());
		}
		return result;
	}

	/**
	 * Same lookup through the pasture index, checked against each receipt's Pasture field.
	 */
	public synchronized Map<String, CompoundNBT> receiptsForPasture(UUID pasture, String type) {
		LinkedHashMap<String, CompoundNBT> result = new LinkedHashMap<>();
		if (pasture == null) {
			return result;
		}
		Set<String> keys = receiptKeysByPasture.get(pasture);
		if (keys == null) {
			return result;
		}
		for (String key : keys) {
			CompoundNBT receipt = receipts.get(key);
			if (receipt == null || !receipt.func_186855_b("Pasture")
					|| !pasture.equals(receipt.func_186857_a("Pasture"))
					|| type != null && !type.equals(receipt.func_74779_i("Type"))) {
				continue;
			}
			result.put(key, receipt.func_74737_b());
		}
		return result;
	}

	/**
	 * Builds a key such as upgrade_ followed by the pasture UUID with dashes turned into
	 * underscores, then _ and the tier, for example _3. The lowercase UUID text keeps the key
	 * inside the receipt key pattern.
	 */
	public static String upgradeReceiptKey(UUID pasture, long sourceTier) {
		if (pasture == null || sourceTier < 0L) {
			throw new IllegalArgumentException("Invalid pasture upgrade receipt identity.");
		}
		return "upgrade_" + pasture.toString().replace('-', '_') + "_" + sourceTier;
	}

	public static String raidReceiptKey(UUID pasture, long requestedGeneration) {
		if (pasture == null || requestedGeneration < 0L) {
			throw new IllegalArgumentException("Invalid pasture raid receipt identity.");
		}
		return "raid_" + pasture.toString().replace('-', '_') + "_" + requestedGeneration;
	}

	/**
	 * Always resolves the Overworld's store, whatever dimension is passed, so every dimension
	 * shares one instance; the world storage creates it with the no-argument constructor on first
	 * use.
	 */
	public static PastureWorldData get(ServerWorld world) {
		if (world == null || world.func_73046_m() == null) {
			throw new IllegalArgumentException("Pasture data requires a server world.");
		}
		MinecraftServer server = world.func_73046_m();
		ServerWorld overworld = server.func_71218_a(World.field_234918_g_);
		if (overworld == null) {
			throw new IllegalStateException("Pasture data requires the Overworld.");
		}
		return overworld.func_217481_x().func_215752_a(PastureWorldData::new, DATA_NAME);
	}

	/**
	 * Marking the data dirty makes the next save write the rejected compound back; a null input is
	 * kept as an empty compound.
	 */
	private void quarantine(CompoundNBT nbt) {
		quarantinedFutureData = nbt == null ? new CompoundNBT() : nbt.func_74737_b();
		this.func_76185_a();
	}

	private void indexReceipt(String key, CompoundNBT receipt) {
		if (receipt == null) return;
		if (receipt.func_186855_b("Pasture")) addReceiptKey(receiptKeysByPasture, receipt.func_186857_a("Pasture"), key);
		if (receipt.func_186855_b("Recipient")) addReceiptKey(receiptKeysByRecipient, receipt.func_186857_a("Recipient"), key);
	}

	private void unindexReceipt(String key, CompoundNBT receipt) {
		if (receipt == null) return;
		if (receipt.func_186855_b("Pasture")) removeReceiptKey(receiptKeysByPasture, receipt.func_186857_a("Pasture"), key);
		if (receipt.func_186855_b("Recipient")) removeReceiptKey(receiptKeysByRecipient, receipt.func_186857_a("Recipient"), key);
	}

	private static void addReceiptKey(Map<UUID, Set<String>> index, UUID id, String key) {
		Set<String> keys = index.get(id);
		if (keys == null) {
			keys = new LinkedHashSet<>();
			index.put(id, keys);
		}
		keys.add(key);
	}

	private static void removeReceiptKey(Map<UUID, Set<String>> index, UUID id, String key) {
		Set<String> keys = index.get(id);
		if (keys == null) return;
		keys.remove(key);
		if (keys.isEmpty()) index.remove(id);
	}

	/**
	 * Reduces any cursor, negative included, modulo the order size: with 3 ids, cursor 5 or -1
	 * gives index 2 and next cursor 0. An id missing from the map yields a null entry but still
	 * advances the cursor.
	 */
	private static AuditEntry auditEntry(Map<UUID, PastureIndexEntry> entries, List<UUID> order, int cursor) {
		if (entries.isEmpty() || order.isEmpty()) {
			return new AuditEntry(null, 0);
		}
		int index = Math.floorMod(cursor, order.size());
		UUID pastureId = order.get(index);
		PastureIndexEntry entry = entries.get(pastureId);
		if (entry == null) {
			return new AuditEntry(null, (index + 1) % order.size());
		}
		return new AuditEntry(entry.copy(), (index + 1) % order.size());
	}

	/**
	 * Null and empty lists count as equal; otherwise stacks are compared pairwise by count and
	 * full stack equality, in order.
	 */
	private static boolean sameStacks(List<ItemStack> left, List<ItemStack> right) {
		if (left == null || left.isEmpty()) {
			return right == null || right.isEmpty();
		}
		if (right == null || left.size() != right.size()) {
			return false;
		}
		for (int i = 0; i < left.size(); i++) {
			ItemStack first = left.get(i);
			ItemStack second = right.get(i);
			if (first.func_190916_E() != second.func_190916_E() || !ItemStack.func_77989_b(first, second)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the list only if it is a list tag whose elements are compounds; an empty list is
	 * accepted because it has no element type yet.
	 */
	private static ListNBT list(CompoundNBT nbt, String key) {
		if (!nbt.func_150297_b(key, TAG_LIST)) return null;
		ListNBT list = (ListNBT) nbt.func_74781_a(key);
		return list != null && (list.isEmpty() || list.func_230528_d__() == TAG_COMPOUND) ? list : null;
	}

	/**
	 * Keys are 1 to 128 characters of lowercase letters, digits and underscores.
	 */
	private static boolean isReceiptKey(String key) { return key != null && key.matches("[a-z0-9_]{1,128}"); }

	/**
	 * An equal root always counts as an overlap; otherwise every block of the candidate's
	 * footprint is checked against each existing entry's footprint, so the cost grows with entries
	 * times footprint size.
	 */
	private static boolean overlapsAny(PastureIndexEntry candidate, java.util.Collection<PastureIndexEntry> existing) {
		for (PastureIndexEntry entry : existing) {
			if (candidate.rootPos.equals(entry.rootPos)) {
				return true;
			}
			for (BlockPos pos : PastureSceneGeometry.occupied(candidate.rootPos, candidate.facing)) {
				if (entry.occupies(pos)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Result of one audit step: the entry, or null when the set is empty or the id is stale, plus
	 * the cursor for the next call.
	 */
	public static final class AuditEntry {
		private final PastureIndexEntry entry;
		private final int nextCursor;

		private AuditEntry(PastureIndexEntry entry, int nextCursor) {
			this.entry = entry;
			this.nextCursor = nextCursor;
		}

		public PastureIndexEntry getEntry() { return entry; }
		public int getNextCursor() { return nextCursor; }
	}

	/**
	 * Identity of one pasture. The id, owner, root and facing are final; the receiver and state
	 * image are changed by updateSnapshot.
	 */
	public static final class PastureIndexEntry {
		public final UUID pastureId;
		public final String ownerId;
		public final BlockPos rootPos;
		public final Direction facing;
		public UUID receiverId;
		public byte[] stateImage;

		/**
		 * A new entry starts with no receiver and an empty state image.
		 */
		public PastureIndexEntry(UUID pastureId, String ownerId, BlockPos rootPos, Direction facing) {
			this(pastureId, ownerId, rootPos, facing, null, new byte[0]);
		}

		private PastureIndexEntry(UUID pastureId, String ownerId, BlockPos rootPos, Direction facing, UUID receiverId,
				byte[] stateImage) {
			// Facing must lie on a horizontal axis; any missing field or vertical facing throws.
			if (pastureId == null || !PastureOwnership.isValid(ownerId) || rootPos == null || facing == null
					|| !facing.func_176740_k().func_176722_c()) {
				throw new IllegalArgumentException("Pasture index entry is incomplete.");
			}
			this.pastureId = pastureId;
			this.ownerId = ownerId;
			// Root is stored immutable and the image cloned, so the caller's objects are not
			// shared with the entry.
			this.rootPos = rootPos.func_185334_h();
			this.facing = facing;
			this.receiverId = receiverId;
			this.stateImage = stateImage == null ? new byte[0] : stateImage.clone();
		}

		/**
		 * Membership is tested against the footprint computed from root and facing.
		 */
		private boolean occupies(BlockPos pos) {
			return PastureSceneGeometry.occupied(rootPos, facing).contains(pos);
		}

		private PastureIndexEntry copy() {
			return new PastureIndexEntry(pastureId, ownerId, rootPos, facing, receiverId, stateImage);
		}

		/**
		 * The root is packed into one long; Receiver is written only when set.
		 */
		private CompoundNBT toNbt() {
			CompoundNBT nbt = new CompoundNBT();
			nbt.func_186854_a("PastureId", pastureId);
			nbt.func_74778_a("Owner", ownerId);
			nbt.func_74772_a("Root", rootPos.func_218275_a());
			nbt.func_74778_a("Facing", facing.func_176742_j());
			if (receiverId != null) {
				nbt.func_186854_a("Receiver", receiverId);
			}
			nbt.func_74773_a("State", stateImage);
			return nbt;
		}

		/**
		 * Parses a saved entry. Missing or mistyped fields throw; Receiver, when present, must be
		 * in UUID form. An unknown Facing name leaves facing null, which makes the constructor
		 * throw.
		 */
		private static PastureIndexEntry fromNbt(CompoundNBT nbt) {
			if (!nbt.func_186855_b("PastureId") || !nbt.func_150297_b("Owner", TAG_STRING) || !nbt.func_150297_b("Root", TAG_LONG)
					|| !nbt.func_150297_b("Facing", TAG_STRING) || !nbt.func_150297_b("State", TAG_BYTE_ARRAY)
					|| nbt.func_74764_b("Receiver") && !nbt.func_186855_b("Receiver")) {
				throw new IllegalStateException("Malformed pasture index entry.");
			}
			Direction facing = Direction.func_176739_a(nbt.func_74779_i("Facing"));
			byte[] state = nbt.func_74770_j("State");
			// State images above 65536 bytes are refused, the same limit updateSnapshot uses.
			if (state.length > 65536) {
				throw new IllegalStateException("Oversized pasture state image.");
			}
			PastureIndexEntry entry = new PastureIndexEntry(nbt.func_186857_a("PastureId"), nbt.func_74779_i("Owner"),
					BlockPos.func_218283_e(nbt.func_74763_f("Root")), facing, nbt.func_186855_b("Receiver")
							? nbt.func_186857_a("Receiver") : null,
					state);
			// A non-empty image must decode to the entry's own pasture and owner; the IOException
			// is rethrown as an IllegalStateException so the load's handler quarantines.
			if (state.length > 0) {
				try {
					PastureDomainState decoded = PastureStateCodec.decode(state);
					if (!entry.pastureId.equals(decoded.getPastureId()) || !entry.ownerId.equals(decoded.getOwnerId())) {
						throw new IllegalStateException("Pasture state image identity mismatch.");
					}
				}
				catch (IOException e) {
					throw new IllegalStateException("Corrupt pasture state image.", e);
				}
			}
			return entry;
		}
	}
}
