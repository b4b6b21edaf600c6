/*
 * Delivers reward items to a player's main inventory and keeps whatever does not fit in a list
 * under the reward_stash key of the player's DNA data, for later claiming. give inserts a copy and
 * stashes the leftover as split entries. claim retries each stored entry in order and writes the
 * list back only when some count changed. write removes the key when the list is empty, so an
 * absent key means nothing is waiting.
 */
package net.mcreator.iceeramen.systems.progression;

import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraftforge.items.ItemHandlerHelper;
import net.minecraftforge.items.wrapper.PlayerMainInvWrapper;

public final class RewardStash {
	static final String KEY = "reward_stash";
	/**
	 * Public alias of the package-private KEY.
	 */
	public static final String SNAPSHOT_KEY = KEY;
	/**
	 * NBT type id for compound tags, used to read the stash as a list of compounds.
	 */
	private static final int TAG_COMPOUND = 10;

	private RewardStash() {
	}

	public static void give(ServerPlayerEntity player, ItemStack stack) {
		if (player == null) {
			throw new IllegalArgumentException("Cannot deliver a reward to a null player.");
		}
		if (stack == null || stack.func_190926_b())
			return;
		// Insertion works on a copy, so the caller's stack is not changed by it; when the player
		// check fails, the whole copy goes to the stash.
		ItemStack remaining = player.func_70089_S() ? insert(player, stack.func_77946_l()) : stack.func_77946_l();
		if (remaining.func_190926_b())
			return;
		ListNBT stash = read(player);
		// Entries are split at the stack's maximum size, floored at 1 so each split shrinks
		// remaining; 100 of a 64-size item become entries of 64 and 36.
		int perEntry = Math.max(1, remaining.func_77976_d());
		while (!remaining.func_190926_b()) {
			ItemStack part = remaining.func_77979_a(perEntry);
			stash.add(part.func_77955_b(new CompoundNBT()));
		}
		write(player, stash);
		ShinobiUnlockService.message(player,
				"Inventory full: " + stack.func_200301_q().getString()
						+ " was sent to your Reward Stash. Claim it in Shinobi Hub › Treasury › Vault.");
	}

	public static int pendingCount(ServerPlayerEntity player) {
		// Counts stored entries, not items, so 100 items split 64 and 36 report 2.
		return player == null ? 0 : read(player).size();
	}

	public static void notifyIfWaiting(ServerPlayerEntity player) {
		int waiting = pendingCount(player);
		if (waiting > 0) {
			ShinobiUnlockService.message(player, waiting + (waiting == 1 ? " reward is" : " rewards are")
					+ " waiting in your Reward Stash. Claim in Shinobi Hub › Treasury › Vault.");
		}
	}

	public static ListNBT snapshot(CompoundNBT dnaData) {
		// Returns a new empty list when the key is absent; give edits the result of read and
		// stores it back through write.
		return dnaData.func_74764_b(KEY) ? dnaData.func_150295_c(KEY, TAG_COMPOUND).func_74737_b() : new ListNBT();
	}

	/**
	 * Deliver as many waiting Reward Stash entries as fit, keeping the rest in
	 * their stored order.
	 */
	public static int claim(ServerPlayerEntity player) {
		// A null player, or one failing either state check, claims nothing and gets no message.
		if (player == null || !player.func_70089_S() || player.func_175149_v())
			return 0;
		CompoundNBT data = ShinobiDnaService.getData(player);
		if (!data.func_74764_b(KEY))
			return 0;
		ListNBT stash = data.func_150295_c(KEY, TAG_COMPOUND);
		ListNBT kept = new ListNBT();
		int claimed = 0;
		boolean changed = false;
		for (int i = 0; i < stash.size(); i++) {
			CompoundNBT entry = stash.func_150305_b(i);
			ItemStack stack = ItemStack.func_199557_a(entry);
			// Entries that load as an empty stack are kept as they are, not dropped.
			if (stack.func_190926_b()) {
				kept.add(entry);
				continue;
			}
			int beforeCount = stack.func_190916_E();
			ItemStack remaining = insert(player, stack);
			// changed also catches partial insertion, so an entry that only partly fits has its
			// reduced count written back.
			if (remaining.func_190916_E() != beforeCount)
				changed = true;
			if (remaining.func_190926_b())
				claimed++;
			else
				kept.add(remaining.func_77955_b(new CompoundNBT()));
		}
		// With no change the stored list is left alone, and the inventory sync call is skipped
		// too.
		if (changed) {
			write(player, kept);
			player.field_71069_bz.func_75142_b();
		}
		// Example: with 3 entries of which 2 fit fully, the message reads "Claimed 2. 1 still
		// waiting: free some slots and claim again."
		if (kept.isEmpty()) {
			ShinobiUnlockService.message(player, "Reward Stash claimed.");
		} else {
			ShinobiUnlockService.message(player,
					(claimed > 0 ? "Claimed " + claimed + ". " : "Your inventory is full. ") + kept.size()
							+ " still waiting: free some slots and claim again.");
		}
		return claimed;
	}

	private static ItemStack insert(ServerPlayerEntity player, ItemStack stack) {
		return ItemHandlerHelper.insertItemStacked(new PlayerMainInvWrapper(player.field_71071_by), stack, false);
	}

	private static ListNBT read(ServerPlayerEntity player) {
		return snapshot(ShinobiDnaService.getData(player));
	}

	private static void write(ServerPlayerEntity player, ListNBT stash) {
		CompoundNBT data = ShinobiDnaService.getData(player);
		// An empty list removes the key rather than storing an empty tag.
		if (stash.isEmpty())
			data.func_82580_o(KEY);
		else
			data.func_218657_a(KEY, stash);
	}
}
