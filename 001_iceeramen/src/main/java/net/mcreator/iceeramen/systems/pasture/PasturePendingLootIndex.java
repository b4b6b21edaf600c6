/*
 * Keeps, for each recipient UUID, an insertion-ordered set of pasture keys, plus a separate set of
 * recipients whose keys were loaded in full through replace. The add method can give a recipient
 * keys without marking it initialized, so holding keys and being initialized are tracked apart.
 * The static helpers pick which of a recipient's receipts are still incomplete by comparing
 * delivered leather, wool and wheat against the receipt totals.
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
 * Pure membership index for validated, incomplete receipts.
 *
 * <p>This index only answers which pasture keys have been recorded for a
 * recipient.</p>
 */
final class PasturePendingLootIndex {
	private final Map<UUID, LinkedHashSet<String>> keysByRecipient = new HashMap<>();
	private final Set<UUID> initializedRecipients = new LinkedHashSet<>();

	/**
	 * True only after replace and until clearRecipient or clear; add on its own never sets this.
	 */
	boolean isInitialized(UUID recipient) { return recipient != null && initializedRecipients.contains(recipient); }
	/**
	 * Returns a fresh copy, so callers cannot change the index through it; a null recipient, an
	 * unknown one or an empty set gives an immutable empty set.
	 */
	Set<String> keys(UUID recipient) {
		LinkedHashSet<String> keys = recipient == null ? null : keysByRecipient.get(recipient);
		if (keys == null || keys.isEmpty())
			return Collections.emptySet();
		return new LinkedHashSet<>(keys);
	}

	/**
	 * Null and empty keys are dropped, and duplicates collapse to their first position; a null
	 * collection still stores an empty set and marks the recipient initialized.
	 */
	void replace(UUID recipient, Collection<String> keys) {
		if (recipient == null)
			return;
		LinkedHashSet<String> replacement = new LinkedHashSet<>();
		if (keys != null) {
			for (String key : keys) {
				if (key != null && !key.isEmpty())
					replacement.add(key);
			}
		}
		keysByRecipient.put(recipient, replacement);
		initializedRecipients.add(recipient);
	}

	/**
	 * Creates the recipient's set on first use but leaves the initialized flag untouched.
	 */
	void add(UUID recipient, String key) {
		if (recipient == null || key == null || key.isEmpty())
			return;
		LinkedHashSet<String> keys = keysByRecipient.get(recipient);
		if (keys == null) {
			keys = new LinkedHashSet<>();
			keysByRecipient.put(recipient, keys);
		}
		keys.add(key);
	}

	/**
	 * An emptied set stays in the map; keys() still reports it as empty.
	 */
	void remove(UUID recipient, String key) {
		if (recipient == null || key == null)
			return;
		LinkedHashSet<String> keys = keysByRecipient.get(recipient);
		if (keys != null)
			keys.remove(key);
	}

	void clearRecipient(UUID recipient) {
		if (recipient == null)
			return;
		keysByRecipient.remove(recipient);
		initializedRecipients.remove(recipient);
	}

	void clear() {
		keysByRecipient.clear();
		initializedRecipients.clear();
	}

	/**
	 * Null or empty inputs give an empty result, a missing progress root counts as no progress,
	 * and keys come out in the receipts map's iteration order.
	 */
	static LinkedHashSet<String> selectIncomplete(UUID recipient, Map<String, CompoundNBT> receipts,
			CompoundNBT progressRoot) {
		LinkedHashSet<String> result = new LinkedHashSet<>();
		if (recipient == null || receipts == null || receipts.isEmpty())
			return result;
		CompoundNBT progressRows = progressRoot == null ? new CompoundNBT() : progressRoot;
		for (Map.Entry<String, CompoundNBT> entry : receipts.entrySet()) {
			CompoundNBT receipt = entry.getValue();
			if (!belongsTo(recipient, receipt))
				continue;
			CompoundNBT progress = progressRows.func_74775_l(entry.getKey());
			// A receipt is skipped only when all three deliveries reach their totals; with leather
			// 3/3, wool 0/0 and wheat 1/2 it stays incomplete, and a receipt whose totals are all
			// zero always counts as complete.
			if (deliveredLeather(receipt, progress) >= totalLeather(receipt)
					&& deliveredWool(receipt, progress) >= totalWool(receipt)
					&& deliveredWheat(receipt, progress) >= totalWheat(receipt)) {
				continue;
			}
			result.add(entry.getKey());
		}
		return result;
	}

	static boolean belongsTo(UUID recipient, CompoundNBT receipt) {
		// Both flags must be set and the stored recipient must equal the given one; a receipt
		// without a recipient never matches.
		return recipient != null && receipt != null && receipt.func_74767_n("DomainResolved")
				&& receipt.func_74767_n("RecipientValidated") && receipt.func_186855_b("Recipient")
				&& recipient.equals(receipt.func_186857_a("Recipient"));
	}

	static long totalLeather(CompoundNBT receipt) {
		// Negative stored totals clamp to zero, and so do the wool and wheat totals below.
		return receipt == null ? 0L : Math.max(0L, receipt.func_74763_f("Leather"));
	}

	static long totalWool(CompoundNBT receipt) {
		return receipt == null ? 0L : Math.max(0L, receipt.func_74763_f("Wool"));
	}

	static int totalWheat(CompoundNBT receipt) {
		return receipt == null ? 0 : Math.max(0, receipt.func_74762_e("Wheat"));
	}

	static long deliveredLeather(CompoundNBT receipt, CompoundNBT progress) {
		// Delivered is clamped into the range from zero to the total: total 5 with progress 8
		// gives 5, and progress -2 or null progress gives 0.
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
