package net.mcreator.iceeramen.systems.progression;

import net.mcreator.iceeramen.systems.survival.IceeRamenSurvivalSystem;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.text.StringTextComponent;

// Three build slots (Shinobi > Build), bought in order for UNLOCK_COST_CC each.
//
// Every slot stores a full build layout (ShinobiBuildSystem.captureBuildLayout):
// stat values and combat hotbar assignments.
//
// A slot can be filled in exactly two ways:
//   - "Save" snapshots the player's current build into the slot (only once
//     every Stat Point is spent).
//   - "Start fresh" (never-used slots only) sets every stat to 0 so the
//     points can be spent manually (Shinobi > Stats).
//
// Loading a slot or starting fresh is only possible while alive, not
// spectating and out of combat. No slot action works during the tutorial.
public final class ShinobiBuildSlotService {
	public static final int MAX_SLOTS = 3;

	public static final int UNLOCK_COST_CC = 1000;

	public static final String ACTION_UNLOCK = "unlock";
	public static final String ACTION_SAVE = "save";
	public static final String ACTION_LOAD = "load";
	public static final String ACTION_FRESH = "fresh";
	public static final String ACTION_RENAME = "rename";

	public static final int MAX_NAME_LENGTH = 24;

	/**
	 * 10 is the NBT type id of a compound tag.
	 */
	private static final int TAG_COMPOUND = 10;

	private ShinobiBuildSlotService() {
	}

	// ---- Persisted NBT schema ---------------------------------------------
	// build_slots                       {unlocked:int, active:int}
	// build_slots/slot_<n>              Full layout (captureBuildLayout), present
	//                                   once the slot has ever been saved to
	// build_slots/used_<n>              true once the slot has been the target of
	//                                   a save or a fresh start. "Start fresh" is
	//                                   only offered in slots where this is false.
	// build_slots/name_<n>              Optional custom display name (sanitized,
	//                                   <= MAX_NAME_LENGTH). Absent = use label().

	public static final String KEY = "build_slots";
	public static final String UNLOCKED_KEY = "unlocked";
	public static final String ACTIVE_KEY = "active";

	public static String slotKey(int slot) {
		return "slot_" + slot;
	}

	private static String usedKey(int slot) {
		return "used_" + slot;
	}

	private static String nameKey(int slot) {
		return "name_" + slot;
	}

	public static String label(int slot) {
		// Any value other than 1 or 2 yields "III"; handle rejects slots outside 1..MAX_SLOTS
		// first.
		return "Build " + (slot == 1 ? "I" : (slot == 2 ? "II" : "III"));
	}

	/** Custom display name for a slot, or "" when the default label applies. */
	public static String customName(CompoundNBT slots, int slot) {
		return slots.func_74779_i(nameKey(slot));
	}

	/** Custom name when set, otherwise the default label. */
	public static String name(CompoundNBT slots, int slot) {
		String custom = customName(slots, slot);
		return custom.isEmpty() ? label(slot) : custom;
	}

	/** "Name (Build N)" when a custom name is set, otherwise just the label. */
	public static String title(CompoundNBT slots, int slot) {
		String custom = customName(slots, slot);
		return custom.isEmpty() ? label(slot) : custom + " (" + label(slot) + ")";
	}

	/**
	 * Players rename build slots in-game, so names are sanitized: control
	 * characters, DEL and section signs are stripped, repeated spaces
	 * collapsed, the result trimmed and its length capped. Empty input means
	 * "reset to the default label".
	 */
	public static String sanitizeName(String name) {
		if (name == null)
			return "";
		StringBuilder out = new StringBuilder();
		for (char c : name.toCharArray()) {
			// Code 167 is the section sign; it is stripped along with control characters and DEL.
			if (c < 32 || c == 127 || c == 167)
				continue;
			// Drops leading spaces and any space after a space, e.g. "  a   b " becomes "a b "
			// before trimming.
			if (c == ' ' && (out.length() == 0 || out.charAt(out.length() - 1) == ' '))
				continue;
			out.append(c);
		}
		String clean = out.toString().trim();
		if (clean.length() > MAX_NAME_LENGTH)
			clean = clean.substring(0, MAX_NAME_LENGTH).trim();
		return clean;
	}

	// ---- Queries ----------------------------------------------------------

	public static int unlocked(CompoundNBT slots) {
		// Clamped to 0..MAX_SLOTS, so a missing key reads as 0 and an out-of-range stored count
		// can never expose a fourth slot.
		return Math.max(0, Math.min(MAX_SLOTS, slots.func_74762_e(UNLOCKED_KEY)));
	}

	public static int active(CompoundNBT slots) {
		int active = slots.func_74762_e(ACTIVE_KEY);
		// 0 means no active slot; a stored index above the unlocked count is also reported as 0.
		return active >= 1 && active <= unlocked(slots) ? active : 0;
	}

	public static boolean hasLayout(CompoundNBT slots, int slot) {
		return slots.func_150297_b(slotKey(slot), TAG_COMPOUND);
	}

	public static CompoundNBT layout(CompoundNBT slots, int slot) {
		return slots.func_74775_l(slotKey(slot));
	}

	public static boolean canStartFresh(CompoundNBT slots, int slot) {
		// A slot qualifies only when it is unlocked, holds no layout and was never the target of a
		// save or fresh start.
		return slot >= 1 && slot <= unlocked(slots) && !hasLayout(slots, slot) && !slots.func_74767_n(usedKey(slot));
	}

	/** True when both layouts have the same (rounded) stat values and hotbar assignments. */
	public static boolean sameBuild(CompoundNBT a, CompoundNBT b) {
		CompoundNBT statsA = a.func_74775_l("stats");
		CompoundNBT statsB = b.func_74775_l("stats");
		for (String stat : ShinobiBuildSystem.getStatKeys()) {
			// Stats are compared after rounding, so 4.4 and 4.0 count as the same build.
			if (Math.round(statsA.func_74769_h(stat)) != Math.round(statsB.func_74769_h(stat)))
				return false;
		}
		CompoundNBT hotbarsA = a.func_74775_l("hotbars");
		CompoundNBT hotbarsB = b.func_74775_l("hotbars");
		// Every assignment in 3 hotbars of 8 slots must match, 24 keys in all.
		for (int hotbar = 1; hotbar <= 3; hotbar++) {
			for (int slot = 1; slot <= 8; slot++) {
				String key = ShinobiBuildSystem.combatSlotDataKey(hotbar, slot);
				if (!hotbarsA.func_74779_i(key).equals(hotbarsB.func_74779_i(key)))
					return false;
			}
		}
		return true;
	}

	/** Always returns the live sub-compound. */
	static CompoundNBT slots(Entity entity) {
		CompoundNBT data = ShinobiBuildSystem.getData(entity);
		// Creates the compound on first access so later writes land inside the player's build
		// data.
		if (!data.func_150297_b(KEY, TAG_COMPOUND))
			data.func_218657_a(KEY, new CompoundNBT());
		return data.func_74775_l(KEY);
	}

	// ---- Actions ------------------------------------------------------------

	public static boolean handle(ServerPlayerEntity player, String action, int slot, String name) {
		if (player == null)
			return false;
		if (ShinobiTutorialSystem.isActive(player)) {
			message(player, "Build slots unlock after the tutorial.");
			return false;
		}
		if (slot < 1 || slot > MAX_SLOTS) {
			message(player, "Unknown build slot.");
			return false;
		}
		// Unlock is dispatched before the locked check, since it always targets a locked slot.
		if (ACTION_UNLOCK.equals(action))
			return unlock(player, slot);

		CompoundNBT slots = slots(player);
		// Every other action needs an already unlocked slot.
		if (slot > unlocked(slots)) {
			message(player, label(slot) + " is locked.");
			return false;
		}
		if (ACTION_SAVE.equals(action))
			return save(player, slots, slot);
		if (ACTION_LOAD.equals(action))
			return load(player, slots, slot);
		if (ACTION_FRESH.equals(action))
			return startFresh(player, slots, slot);
		if (ACTION_RENAME.equals(action))
			return rename(player, slots, slot, name);
		message(player, "Unknown build slot action.");
		return false;
	}

	// Slots must be bought in order: you can only pay for the next locked one.
	static boolean unlock(ServerPlayerEntity player, int slot) {
		CompoundNBT slots = slots(player);
		int unlocked = unlocked(slots);
		if (unlocked >= MAX_SLOTS) {
			message(player, "All " + MAX_SLOTS + " build slots are already unlocked.");
			return false;
		}
		// Only the next locked slot can be bought, e.g. with 1 unlocked only slot 2 is accepted.
		if (slot != unlocked + 1) {
			message(player, "Unlock " + label(unlocked + 1) + " first.");
			return false;
		}
		// CC is taken before the count is raised; if payment fails nothing changes.
		if (!ShinobiCurrencyService.consumeCc(player, UNLOCK_COST_CC)) {
			message(player,
					label(slot) + " costs " + UNLOCK_COST_CC + " CC. You don't have enough CC.");
			return false;
		}
		slots.func_74768_a(UNLOCKED_KEY, slot);
		message(player, label(slot) + " unlocked. Save your current build into it, or start a fresh build there.");
		return true;
	}

	// Custom names are purely cosmetic.
	static boolean rename(ServerPlayerEntity player, CompoundNBT slots, int slot, String name) {
		String clean = sanitizeName(name);
		if (clean.isEmpty()) {
			slots.func_82580_o(nameKey(slot));
			message(player, label(slot) + " is back to its default name.");
		} else {
			slots.func_74778_a(nameKey(slot), clean);
			message(player, label(slot) + " renamed to " + clean + ".");
		}
		return true;
	}

	static boolean save(ServerPlayerEntity player, CompoundNBT slots, int slot) {
		// Floored, so a fractional remainder below one point (0.7 becomes 0) does not block
		// saving.
		int unspent = (int) Math.floor(ShinobiBuildSystem.getBuildPoints(player));
		if (unspent > 0) {
			message(player, "Spend all your Stat Points before saving a build (" + unspent + " left).");
			return false;
		}
		// Overwrites any layout already stored in this slot.
		slots.func_218657_a(slotKey(slot), ShinobiBuildSystem.captureBuildLayout(player));
		slots.func_74757_a(usedKey(slot), true);
		slots.func_74768_a(ACTIVE_KEY, slot);
		message(player, "Current build saved to " + title(slots, slot) + ".");
		return true;
	}

	static boolean load(ServerPlayerEntity player, CompoundNBT slots, int slot) {
		if (!hasLayout(slots, slot)) {
			message(player, title(slots, slot) + " has no saved build.");
			return false;
		}
		// The layout check comes first; a dead or spectating player is then refused without a
		// message.
		if (!canChangeBuild(player))
			return false;
		// The slot becomes active and the load reports success even when the stats did not fit.
		boolean fits = changeBuild(player, layout(slots, slot).func_74737_b(), () -> slots.func_74768_a(ACTIVE_KEY, slot));
		if (!fits) {
			message(player, "Loaded " + title(slots, slot)
					+ ". Its stats no longer fit your Stat Points, so every stat was reset to 0 and all points came back.");
		} else {
			message(player, "Loaded " + title(slots, slot) + ".");
		}
		return true;
	}

	static boolean startFresh(ServerPlayerEntity player, CompoundNBT slots, int slot) {
		if (!canStartFresh(slots, slot)) {
			message(player, title(slots, slot)
					+ " has already been used. A fresh start is only possible in a slot that has never held a build.");
			return false;
		}
		if (!canChangeBuild(player))
			return false;

		// Starts from the current layout so hotbar assignments are kept; only the stats are
		// zeroed.
		CompoundNBT fresh = ShinobiBuildSystem.captureBuildLayout(player);
		CompoundNBT stats = fresh.func_74775_l("stats");
		for (String stat : ShinobiBuildSystem.getStatKeys())
			stats.func_74780_a(stat, 0.0);

		// Marks the slot used, so a second fresh start in it is refused.
		changeBuild(player, fresh, () -> {
			slots.func_74757_a(usedKey(slot), true);
			slots.func_74768_a(ACTIVE_KEY, slot);
		});
		message(player, "Fresh build started in " + title(slots, slot)
				+ ": every stat is 0 and all your Stat Points are ready to spend in Shinobi > Stats. Press Save when you're done.");
		return true;
	}

	private static boolean canChangeBuild(ServerPlayerEntity player) {
		if (!player.func_70089_S() || player.func_175149_v())
			return false;
		if (IceeRamenSurvivalSystem.isInCombat(player)) {
			message(player, "You can't change builds in combat. Wait until you're out of combat.");
			return false;
		}
		return true;
	}

	private static boolean changeBuild(ServerPlayerEntity player, CompoundNBT layout, Runnable bookkeeping) {
		boolean fits = ShinobiBuildSystem.applyBuildLayout(player, layout);
		// Bookkeeping runs after the layout is applied, whether or not it fit, and before the
		// final player call.
		bookkeeping.run();
		player.func_174812_G();
		return fits;
	}

	private static void message(ServerPlayerEntity player, String text) {
		player.func_146105_b(new StringTextComponent(text), false);
	}
}
