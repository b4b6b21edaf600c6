/*
 * Tracks, per recipient UUID, an ordered set of receipt keys whose deliveries are not yet
 * complete, and offers static helpers that derive those keys from a receipt map and a progress
 * compound. selectIncomplete computes a recipient's full set, and replace installs it and marks
 * the recipient initialized. add and remove then adjust the set one key at a time without touching
 * that flag. Keys keep insertion order, and keys returns a copy so callers never hold the live
 * set.
 */
package net.mcreator.iceeramen.systems.pasture;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundNBT;

/**
 * Per-recipient cache of receipt keys whose deliveries are not yet complete.
 *
 * <p>Only receipts that are domain-resolved and recipient-validated are indexed. The
 * receipt ledger supplied by callers remains the source of truth.</p>
 */
final class PasturePendingLootIndex {
	/**
	 * Pending keys per recipient; an entry can exist but be empty after remove, or after replace
	 * with no usable keys.
	 */
	private final Map<UUID, LinkedHashSet<String>> keysByRecipient = new HashMap<>();
	/**
	 * Only replace adds recipients here, and add alone never does, so isInitialized separates a
	 * full rebuild from keys added one at a time.
	 */
	private final Set<UUID> initializedRecipients = new LinkedHashSet<>();

	boolean isInitialized(UUID recipient) {
		return recipient != null && initializedRecipients.contains(recipient);
	}

	Set<String> keys(UUID recipient) {
		LinkedHashSet<String> keys = recipient == null ? null : keysByRecipient.get(recipient);
		if (keys == null || keys.isEmpty()) {
			return Collections.emptySet();
		}
		// Callers get a fresh copy, so they may iterate it while calling add or remove on this
		// index.
		return new LinkedHashSet<>(keys);
	}

	void replace(UUID recipient, Collection<String> keys) {
		if (recipient == null) {
			return;
		}
		// Null and empty keys are dropped and duplicates collapse, with the first occurrence
		// fixing order; a null collection installs an empty set that still counts as initialized.
		LinkedHashSet<String> replacement = new LinkedHashSet<>();
		if (keys != null) {
			for (String key : keys) {
				if (key != null && !key.isEmpty()) {
					replacement.add(key);
				}
			}
		}
		keysByRecipient.put(recipient, replacement);
		initializedRecipients.add(recipient);
	}

	void add(UUID recipient, String key) {
		if (recipient == null || key == null || key.isEmpty()) {
			return;
		}
		LinkedHashSet<String> keys = keysByRecipient.get(recipient);
		if (keys == null) {
			keys = new LinkedHashSet<>();
			keysByRecipient.put(recipient, keys);
		}
		keys.add(key);
	}

	void remove(UUID recipient, String key) {
		if (recipient == null || key == null) {
			return;
		}
		LinkedHashSet<String> keys = keysByRecipient.get(recipient);
		if (keys != null) {
			keys.remove(key);
		}
	}

	void clearRecipient(UUID recipient) {
		if (recipient == null) {
			return;
		}
		keysByRecipient.remove(recipient);
		initializedRecipients.remove(recipient);
	}

	void clear() {
		keysByRecipient.clear();
		initializedRecipients.clear();
	}

	static LinkedHashSet<String> selectIncomplete(UUID recipient, Map<String, CompoundNBT> receipts,
			CompoundNBT progressRoot) {
		LinkedHashSet<String> result = new LinkedHashSet<>();
		if (recipient == null || receipts == null || receipts.isEmpty()) {
			return result;
		}
		// A null progress root is swapped for a new compound so the per-key lookup below never
		// runs on null.
		CompoundNBT progressRows = progressRoot == null ? new CompoundNBT() : progressRoot;
		for (Map.Entry<String, CompoundNBT> entry : receipts.entrySet()) {
			CompoundNBT receipt = entry.getValue();
			if (!belongsTo(recipient, receipt)) {
				continue;
			}
			CompoundNBT progress = progressRows.func_74775_l(entry.getKey());
			// A receipt is skipped only when all three kinds are fully delivered; e.g. Leather 3
			// plus BountyLeather 2 needs 5 delivered leather, and a receipt whose totals are all
			// zero is always skipped.
			if (deliveredLeather(receipt, progress) >= totalLeather(receipt)
					&& deliveredWool(receipt, progress) >= totalWool(receipt)
					&& deliveredWheat(receipt, progress) >= totalWheat(receipt)) {
				continue;
			}
			result.add(entry.getKey());
		}
		return result;
	}

	/**
	 * Ownership needs the DomainResolved and RecipientValidated entries both true, a Recipient
	 * entry present, and that entry equal to recipient; a null recipient or receipt never matches.
	 */
	static boolean belongsTo(UUID recipient, CompoundNBT receipt) {
		return recipient != null && receipt != null
				&& receipt.func_74767_n("DomainResolved")
				&& receipt.func_74767_n("RecipientValidated")
				&& receipt.func_186855_b("Recipient")
				&& recipient.equals(receipt.func_186857_a("Recipient"));
	}

	/**
	 * Each stored count is clamped to zero before base and bounty are added, so a negative bounty
	 * cannot shrink the base amount.
	 */
	static long totalLeather(CompoundNBT receipt) {
		return receipt == null ? 0L
				: Math.max(0L, receipt.func_74763_f("Leather")) + Math.max(0L, receipt.func_74763_f("BountyLeather"));
	}

	static long totalWool(CompoundNBT receipt) {
		return receipt == null ? 0L
				: Math.max(0L, receipt.func_74763_f("Wool")) + Math.max(0L, receipt.func_74763_f("BountyWool"));
	}

	/**
	 * Wheat has no bounty part, unlike leather and wool.
	 */
	static int totalWheat(CompoundNBT receipt) {
		return receipt == null ? 0 : Math.max(0, receipt.func_74762_e("Wheat"));
	}

	/**
	 * Delivered amounts are clamped into 0..total, so 7 recorded against a total of 5 reports 5
	 * and a negative record reports 0.
	 */
	static long deliveredLeather(CompoundNBT receipt, CompoundNBT progress) {
		return Math.min(totalLeather(receipt),
				progress == null ? 0L : Math.max(0L, progress.func_74763_f("Leather")));
	}

	static long deliveredWool(CompoundNBT receipt, CompoundNBT progress) {
		return Math.min(totalWool(receipt),
				progress == null ? 0L : Math.max(0L, progress.func_74763_f("Wool")));
	}

	static int deliveredWheat(CompoundNBT receipt, CompoundNBT progress) {
		return Math.min(totalWheat(receipt),
				progress == null ? 0 : Math.max(0, progress.func_74762_e("Wheat")));
	}
}
