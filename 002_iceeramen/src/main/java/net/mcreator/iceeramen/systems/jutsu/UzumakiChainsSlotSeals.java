/*
 * Stores up to four slot seals under ROOT_KEY in a compound, each with a slot 1–6, a caster UUID
 * and an Until time. seal prunes expired entries, then either refreshes the caster's existing seal
 * or picks a random free slot from assignedMask. remaining reports the ticks left per slot, and
 * validateRemaining checks such a six-slot array. Reads go through entries, which throws
 * IllegalStateException on malformed saved data.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraftforge.common.util.Constants;

/** Persisted independent slot-seal timers for Chains casters. */
public final class UzumakiChainsSlotSeals {
	public static final String ROOT_KEY = "iceeramen_uzumaki_chains_slot_seals";
	public static final int SLOT_COUNT = 6;

	private UzumakiChainsSlotSeals() {
	}

	/**
	 * @return the newly or already sealed slot, or 0 when none is eligible.
	 */
	static int seal(CompoundNBT data, UUID caster, int assignedMask, long now, Random random) {
		// Capping now keeps now + 600 from overflowing; the mask must fit six bits, so 0b101001
		// means slots 1, 4 and 6.
		if (caster == null || random == null || now < 0L || now > Long.MAX_VALUE - 600L
				|| assignedMask < 0 || assignedMask >= 1 << SLOT_COUNT)
			throw new IllegalArgumentException("Invalid Uzumaki Chains slot seal.");
		// Pruning first means expired seals neither block slots nor count toward the four-entry
		// cap.
		prune(data, now);
		ListNBT entries = entries(data);
		int sealedMask = 0;
		for (int i = 0; i < entries.size(); i++) {
			CompoundNBT entry = entries.func_150305_b(i);
			int slot = entry.func_74762_e("Slot");
			// A caster who already holds a seal keeps that slot and has it extended to now + 600,
			// whether or not the slot is in assignedMask.
			if (caster.equals(entry.func_186857_a("Caster"))) {
				entry.func_74772_a("Until", now + 600L);
				data.func_218657_a(ROOT_KEY, entries);
				return slot;
			}
			// Slot n maps to bit n - 1, so slot 3 sets the value 4.
			sealedMask |= 1 << slot - 1;
		}
		int available = assignedMask & ~sealedMask;
		if (entries.size() >= 4 || available == 0)
			return 0;
		// choice indexes the set bits of available. For available 0b010110 (slots 2, 3 and 5) and
		// choice 1, slot 2 consumes the count and slot 3 is taken.
		int choice = random.nextInt(Integer.bitCount(available));
		for (int slot = 1; slot <= SLOT_COUNT; ++slot) {
			if ((available & 1 << slot - 1) == 0 || choice-- > 0)
				continue;
			CompoundNBT entry = new CompoundNBT();
			entry.func_74768_a("Slot", slot);
			entry.func_186854_a("Caster", caster);
			entry.func_74772_a("Until", now + 600L);
			entries.add(entry);
			data.func_218657_a(ROOT_KEY, entries);
			return slot;
		}
		throw new IllegalStateException("No eligible Uzumaki Chains seal slot.");
	}

	/**
	 * Walks backward so that removals keep earlier indexes valid. The key is removed entirely once
	 * no entries are left.
	 */
	static boolean prune(CompoundNBT data, long now) {
		ListNBT entries = entries(data);
		boolean changed = false;
		for (int i = entries.size() - 1; i >= 0; --i)
			if (entries.func_150305_b(i).func_74763_f("Until") <= now) {
				entries.remove(i);
				changed = true;
			}
		if (changed) {
			if (entries.isEmpty())
				data.func_82580_o(ROOT_KEY);
			else
				data.func_218657_a(ROOT_KEY, entries);
		}
		return changed;
	}

	public static int[] remaining(CompoundNBT data, long now) {
		if (now < 0L)
			throw new IllegalArgumentException("Invalid seal clock.");
		int[] ticks = new int[SLOT_COUNT];
		ListNBT entries = entries(data);
		for (int i = 0; i < entries.size(); i++) {
			CompoundNBT entry = entries.func_150305_b(i);
			long until = entry.func_74763_f("Until");
			// Index is slot - 1; for example, Until = now + 250 yields 250, capped at 600.
			if (until > now)
				ticks[entry.func_74762_e("Slot") - 1] = (int) Math.min(
						600L, until - now);
		}
		return ticks;
	}

	/**
	 * Enforces the same limits seal keeps: six slots, 0–600 ticks each and at most four active. It
	 * returns a copy, not the caller's array.
	 */
	public static int[] validateRemaining(int[] ticks) {
		if (ticks == null || ticks.length != SLOT_COUNT)
			throw new IllegalArgumentException("Chains seal snapshot requires six slots.");
		int active = 0;
		for (int value : ticks) {
			if (value < 0 || value > 600)
				throw new IllegalArgumentException("Invalid Chains seal duration.");
			if (value > 0)
				++active;
		}
		if (active > 4)
			throw new IllegalArgumentException("Chains seal snapshot exceeds four slots.");
		return ticks.clone();
	}

	private static ListNBT entries(CompoundNBT data) {
		// A missing key yields a fresh list that is not stored until a caller writes it back.
		if (!data.func_74764_b(ROOT_KEY))
			return new ListNBT();
		if (!data.func_150297_b(ROOT_KEY, Constants.NBT.TAG_LIST))
			throw new IllegalStateException("Invalid Chains slot seal saved data.");
		ListNBT entries = ((ListNBT) data.func_74781_a(ROOT_KEY)).func_74737_b();
		if (entries.size() > 4
				|| (!entries.isEmpty() && entries.func_230528_d__() != Constants.NBT.TAG_COMPOUND))
			throw new IllegalStateException("Too many or invalid Chains slot seals.");
		// Each entry needs an int Slot in 1–6, a Caster and a non-negative long Until. The sets
		// reject a duplicate slot or caster.
		Set<Integer> slots = new HashSet<>();
		Set<UUID> casters = new HashSet<>();
		for (int i = 0; i < entries.size(); ++i) {
			CompoundNBT entry = entries.func_150305_b(i);
			int slot = entry.func_74762_e("Slot");
			if (!entry.func_150297_b("Slot", Constants.NBT.TAG_INT) || slot < 1 || slot > SLOT_COUNT
					|| !entry.func_186855_b("Caster") || !entry.func_150297_b("Until", Constants.NBT.TAG_LONG)
					|| entry.func_74763_f("Until") < 0L || !slots.add(slot)
					|| !casters.add(entry.func_186857_a("Caster")))
				throw new IllegalStateException("Invalid Chains slot seal entry.");
		}
		return entries;
	}
}
