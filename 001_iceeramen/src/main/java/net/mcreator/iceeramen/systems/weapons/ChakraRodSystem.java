/*
 * Keeps a Rinnegan-mode Chakra Rod in the player's selected hotbar slot while that dojutsu is
 * active, and puts back whatever the rod displaced once it ends. State lives in the player's
 * persistent NBT: a compound holding the occupied hotbar slot and the saved stack, plus a list of
 * stacks waiting for inventory room. The server tick handler drives it: it equips the rod on the
 * first active tick, keeps it in place as the player switches slots, and restores the hand when
 * the mode ends. The login and clone handlers run the same restore. Melee hits with a rod slow the
 * target and drain chakra from player targets.
 */
package net.mcreator.iceeramen.systems.weapons;

import net.mcreator.iceeramen.systems.progression.DojutsuStateSystem;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.inventory.container.Slot;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.util.Hand;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class ChakraRodSystem {
	/**
	 * Cooldown put on the rod item after a successful throw; while it runs, throwRod does nothing.
	 */
	public static final int THROW_COOLDOWN_TICKS = 10;
	/**
	 * Minimum gap in game ticks between two melee chakra drains by the same attacker.
	 */
	public static final int MELEE_DRAIN_BUFFER_TICKS = 12;
	public static final double MELEE_CHAKRA_DRAIN = 10.0;

	private static final ResourceLocation CHAKRA_ROD_ID = new ResourceLocation("iceeramen", "chakra_rod");
	/**
	 * Persistent-data key of the compound holding SelectedSlot and SavedStack while a rod is
	 * equipped; hasState tests for its presence.
	 */
	private static final String STATE_KEY = "iceeramen_rinnegan_chakra_rod_state";
	/**
	 * List of serialized stacks that could not be put back directly; flushPendingStacks retries
	 * them.
	 */
	private static final String PENDING_KEY = "iceeramen_chakra_rod_pending_stacks";
	private static final String SLOT_KEY = "SelectedSlot";
	private static final String SAVED_STACK_KEY = "SavedStack";
	/**
	 * Boolean tag that separates a mode rod created here from any other chakra rod stack.
	 */
	private static final String MODE_MARKER_KEY = "iceeramen_rinnegan_mode_chakra_rod";
	private static final String MODE_OWNER_KEY = "iceeramen_rinnegan_mode_chakra_rod_owner";
	/**
	 * Game time of the attacker's last melee drain, used for throttling.
	 */
	private static final String LAST_MELEE_DRAIN_TICK_KEY = "iceeramen_chakra_rod_last_melee_drain_tick";
	/**
	 * NBT type id for compound tags, so reads ignore a key stored with another type.
	 */
	private static final int TAG_COMPOUND = 10;

	private ChakraRodSystem() {
	}

	/**
	 * Saves the selected hotbar slot and a copy of its stack, then overwrites that slot with a
	 * fresh mode rod. If a state already exists, it only maintains the rod, so repeated calls
	 * never save the rod itself as the displaced stack.
	 */
	public static void onRinneganActivated(ServerPlayerEntity player) {
		requireServerPlayer(player, "Rinnegan Chakra Rod equip");
		if (hasState(player)) {
			maintainEquippedRod(player);
			return;
		}
		int slot = clampHotbarSlot(player.field_71071_by.field_70461_c);
		ItemStack displaced = player.field_71071_by.field_70462_a.get(slot).func_77946_l();
		CompoundNBT state = new CompoundNBT();
		state.func_74768_a(SLOT_KEY, slot);
		state.func_218657_a(SAVED_STACK_KEY, displaced.func_77955_b(new CompoundNBT()));
		// Stored before the slot is overwritten; restoreDisplacedHand reads it back to return the
		// stack.
		player.getPersistentData().func_218657_a(STATE_KEY, state);
		player.field_71071_by.field_70462_a.set(slot, createModeRod(player));
		syncInventory(player);
	}

	public static void onRinneganDeactivated(ServerPlayerEntity player) {
		// Unlike the equip path, which throws, this ignores null, world-less or client-side
		// players.
		if (player == null || player.field_70170_p == null || player.field_70170_p.field_72995_K) {
			return;
		}
		restoreDisplacedHand(player);
	}

	/**
	 * Does nothing when the held stack is not a chakra rod or the item is on cooldown. The
	 * cooldown and arm swing are applied only if throwFrom returned a projectile.
	 */
	public static void throwRod(ServerPlayerEntity player, ItemStack heldStack) {
		requireServerPlayer(player, "Chakra Rod throw");
		if (!isChakraRod(heldStack) || player.func_184811_cZ().func_185141_a(heldStack.func_77973_b())) {
			return;
		}
		ChakraRodProjectileEntity projectile = ChakraRodProjectileEntity.throwFrom(player);
		if (projectile != null) {
			player.func_184811_cZ().func_185145_a(heldStack.func_77973_b(), THROW_COOLDOWN_TICKS);
			player.func_184609_a(Hand.MAIN_HAND);
		}
	}

	/**
	 * Only stacks whose marker tag is set to true count, so an ordinary chakra rod is never
	 * removed by the cleanup.
	 */
	public static boolean isModeRod(ItemStack stack) {
		return isChakraRod(stack)
				&& stack.func_77942_o()
				&& stack.func_77978_p().func_74767_n(MODE_MARKER_KEY);
	}

	/**
	 * Runs after other handlers at lowest priority. It ignores zero damage, client-side targets
	 * and projectile damage.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onLivingDamage(LivingDamageEvent event) {
		if (event == null
				|| event.getEntityLiving() == null
				|| event.getEntityLiving().field_70170_p == null
				|| event.getEntityLiving().field_70170_p.field_72995_K
				|| event.getAmount() <= 0.0F
				|| event.getSource().func_76352_a()) {
			return;
		}
		Entity trueSource = event.getSource().func_76346_g();
		Entity immediateSource = event.getSource().func_76364_f();
		// Only direct hits count: the true and immediate sources must be the same server player,
		// which excludes arrows, thrown rods and other indirect damage.
		if (!(trueSource instanceof ServerPlayerEntity) || immediateSource != trueSource) {
			return;
		}
		ServerPlayerEntity attacker = (ServerPlayerEntity) trueSource;
		// Any chakra rod in the main hand qualifies, not only the mode rod.
		if (!isChakraRod(attacker.func_184614_ca())) {
			return;
		}
		LivingEntity target = event.getEntityLiving();
		// Slowness applies to every living target; the chakra drain below is only for players.
		ChakraRodProjectileEntity.applyImpactSlowness(target);
		if (!(target instanceof PlayerEntity)) {
			return;
		}
		long now = attacker.field_70170_p.func_82737_E();
		CompoundNBT attackerData = attacker.getPersistentData();
		// Throttle per attacker: after a drain at tick 100, a hit at tick 111 is skipped (11 < 12)
		// and a hit at tick 112 drains again.
		if (attackerData.func_74764_b(LAST_MELEE_DRAIN_TICK_KEY)
				&& now - attackerData.func_74763_f(LAST_MELEE_DRAIN_TICK_KEY) < MELEE_DRAIN_BUFFER_TICKS) {
			return;
		}
		// The timestamp is updated only when a drain actually goes ahead.
		attackerData.func_74772_a(LAST_MELEE_DRAIN_TICK_KEY, now);
		JutsuCombatService.drainPlayerRawChakra((PlayerEntity) target, MELEE_CHAKRA_DRAIN, "chakra_rod_melee");
	}

	@SubscribeEvent
	public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
		// Works only in the end phase and only on the server.
		if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayerEntity)) {
			return;
		}
		ServerPlayerEntity player = (ServerPlayerEntity) event.player;
		// The first active tick with no state equips the rod, and later ticks keep it in the
		// selected slot. Once the dojutsu is off, leftover state or any stray mode rod triggers a
		// restore.
		if (DojutsuStateSystem.isRinneganActive(player)) {
			if (!hasState(player)) {
				onRinneganActivated(player);
			} else {
				maintainEquippedRod(player);
			}
		} else if (hasState(player) || hasModeRod(player)) {
			restoreDisplacedHand(player);
		}
		// Every 20 ticks of the player's age, queued stacks get another try at free inventory
		// space.
		if (player.field_70173_aa % 20 == 0) {
			flushPendingStacks(player);
		}
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
		if (!(event.getPlayer() instanceof ServerPlayerEntity)) {
			return;
		}
		ServerPlayerEntity player = (ServerPlayerEntity) event.getPlayer();
		// The hand is restored before the dojutsu is switched off, so a session that ended with
		// the rod equipped gets its displaced stack back first.
		if (hasState(player) || hasModeRod(player)) {
			restoreDisplacedHand(player);
		}
		// Logging in always leaves Rinnegan mode.
		if (DojutsuStateSystem.isRinneganActive(player)) {
			DojutsuStateSystem.deactivateDojutsu(player, "rinnegan", false);
		}
		flushPendingStacks(player);
	}

	/**
	 * Copies the rod state and pending list from the old player entity to its replacement, then
	 * restores the hand on the clone, so the clone starts with the displaced stack back in its
	 * slot.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onPlayerClone(PlayerEvent.Clone event) {
		if (!(event.getOriginal() instanceof ServerPlayerEntity) || !(event.getPlayer() instanceof ServerPlayerEntity)) {
			return;
		}
		ServerPlayerEntity original = (ServerPlayerEntity) event.getOriginal();
		ServerPlayerEntity clone = (ServerPlayerEntity) event.getPlayer();
		copyCompoundIfPresent(original, clone, STATE_KEY);
		copyListIfPresent(original, clone, PENDING_KEY);
		if (hasState(clone) || hasModeRod(clone)) {
			restoreDisplacedHand(clone);
		}
	}

	/**
	 * Follows the player's selected slot. On a slot change (say stored slot 2, now slot 5), slot 2
	 * gets its saved stack back if it holds the rod or is empty, and otherwise the saved stack is
	 * queued; slot 5's contents become the new saved stack and slot 5 gets the rod. On the same
	 * slot, a non-rod item found there is queued and the rod put back; otherwise only rods in
	 * other places are cleared.
	 */
	private static void maintainEquippedRod(ServerPlayerEntity player) {
		CompoundNBT state = getState(player);
		if (state == null) {
			return;
		}
		int storedSlot = clampHotbarSlot(state.func_74762_e(SLOT_KEY));
		int selectedSlot = clampHotbarSlot(player.field_71071_by.field_70461_c);
		boolean changed = false;
		if (storedSlot != selectedSlot) {
			ItemStack saved = readSavedStack(state);
			ItemStack oldSlotStack = player.field_71071_by.field_70462_a.get(storedSlot);
			// The player may have moved another item into the old slot; that item stays, and the
			// saved stack goes to the queue instead of overwriting it.
			if (isModeRod(oldSlotStack) || oldSlotStack.func_190926_b()) {
				player.field_71071_by.field_70462_a.set(storedSlot, saved);
			} else if (!saved.func_190926_b()) {
				queuePendingStack(player, saved);
			}
			// Clears every mode rod, wherever it was moved, before a single new rod is created.
			changed |= removeModeRodsExcept(player, -1);
			ItemStack nextDisplaced = player.field_71071_by.field_70462_a.get(selectedSlot).func_77946_l();
			state.func_74768_a(SLOT_KEY, selectedSlot);
			state.func_218657_a(SAVED_STACK_KEY, nextDisplaced.func_77955_b(new CompoundNBT()));
			player.getPersistentData().func_218657_a(STATE_KEY, state);
			player.field_71071_by.field_70462_a.set(selectedSlot, createModeRod(player));
			changed = true;
		} else {
			ItemStack held = player.field_71071_by.field_70462_a.get(selectedSlot);
			if (!isModeRod(held)) {
				if (!held.func_190926_b()) {
					queuePendingStack(player, held.func_77946_l());
				}
				// -1 matches no slot, so every rod is removed before the fresh one goes in.
				changed |= removeModeRodsExcept(player, -1);
				player.field_71071_by.field_70462_a.set(selectedSlot, createModeRod(player));
				changed = true;
			} else {
				// Keeps the held rod and removes any copies elsewhere, such as in another slot or
				// on the cursor.
				changed |= removeModeRodsExcept(player, selectedSlot);
			}
		}
		if (changed) {
			syncInventory(player);
		}
	}

	/**
	 * Ends rod mode. It removes every mode rod, pushes whatever now fills the stored slot to the
	 * pending queue, writes the saved stack back there and drops the state. With no state, it only
	 * removes stray rods and flushes the queue.
	 */
	private static void restoreDisplacedHand(ServerPlayerEntity player) {
		CompoundNBT state = getState(player);
		int slot = state == null ? clampHotbarSlot(player.field_71071_by.field_70461_c) : clampHotbarSlot(state.func_74762_e(SLOT_KEY));
		ItemStack saved = state == null ? ItemStack.field_190927_a : readSavedStack(state);
		// Rods go first, so a rod in the stored slot is not queued as the occupant.
		boolean changed = removeModeRodsExcept(player, -1);
		if (state != null) {
			ItemStack occupant = player.field_71071_by.field_70462_a.get(slot);
			if (!occupant.func_190926_b()) {
				queuePendingStack(player, occupant.func_77946_l());
			}
			player.field_71071_by.field_70462_a.set(slot, saved);
			player.getPersistentData().func_82580_o(STATE_KEY);
			changed = true;
		}
		if (flushPendingStacks(player)) {
			changed = true;
		}
		if (changed) {
			syncInventory(player);
		}
	}

	/**
	 * Clears mode rods from the main inventory except keptMainSlot, and from armor, offhand, the
	 * cursor stack and every slot of the open container; -1 keeps none. Returns whether anything
	 * was removed.
	 */
	private static boolean removeModeRodsExcept(ServerPlayerEntity player, int keptMainSlot) {
		boolean changed = false;
		// The kept stack is matched by identity in the container pass, because the open
		// container's slots can hand out the same stack object as the kept inventory slot.
		ItemStack keptStack = keptMainSlot >= 0 ? player.field_71071_by.field_70462_a.get(keptMainSlot) : ItemStack.field_190927_a;
		for (int index = 0; index < player.field_71071_by.field_70462_a.size(); index++) {
			if (index != keptMainSlot && isModeRod(player.field_71071_by.field_70462_a.get(index))) {
				player.field_71071_by.field_70462_a.set(index, ItemStack.field_190927_a);
				changed = true;
			}
		}
		for (int index = 0; index < player.field_71071_by.field_70460_b.size(); index++) {
			if (isModeRod(player.field_71071_by.field_70460_b.get(index))) {
				player.field_71071_by.field_70460_b.set(index, ItemStack.field_190927_a);
				changed = true;
			}
		}
		for (int index = 0; index < player.field_71071_by.field_184439_c.size(); index++) {
			if (isModeRod(player.field_71071_by.field_184439_c.get(index))) {
				player.field_71071_by.field_184439_c.set(index, ItemStack.field_190927_a);
				changed = true;
			}
		}
		if (isModeRod(player.field_71071_by.func_70445_o())) {
			player.field_71071_by.func_70437_b(ItemStack.field_190927_a);
			changed = true;
		}
		if (player.field_71070_bA != null) {
			for (Slot slot : player.field_71070_bA.field_75151_b) {
				ItemStack candidate = slot.func_75211_c();
				if (candidate != keptStack && isModeRod(candidate)) {
					slot.func_75215_d(ItemStack.field_190927_a);
					changed = true;
				}
			}
		}
		return changed;
	}

	/**
	 * Looks in the main inventory, offhand and cursor stack.
	 */
	private static boolean hasModeRod(ServerPlayerEntity player) {
		for (ItemStack stack : player.field_71071_by.field_70462_a) {
			if (isModeRod(stack)) {
				return true;
			}
		}
		for (ItemStack stack : player.field_71071_by.field_184439_c) {
			if (isModeRod(stack)) {
				return true;
			}
		}
		return isModeRod(player.field_71071_by.func_70445_o());
	}

	/**
	 * The new rod is tagged with the mode marker and the owner's UUID.
	 */
	private static ItemStack createModeRod(ServerPlayerEntity owner) {
		ItemStack stack = new ItemStack(resolveChakraRodItem());
		CompoundNBT tag = stack.func_196082_o();
		tag.func_74757_a(MODE_MARKER_KEY, true);
		tag.func_186854_a(MODE_OWNER_KEY, owner.func_110124_au());
		return stack;
	}

	private static boolean isChakraRod(ItemStack stack) {
		return stack != null
				&& !stack.func_190926_b()
				&& stack.func_77973_b() != null
				&& CHAKRA_ROD_ID.equals(stack.func_77973_b().getRegistryName());
	}

	/**
	 * Throws IllegalStateException when the rod id is not in the item registry, so no mode rod can
	 * be created before registration.
	 */
	private static Item resolveChakraRodItem() {
		Item item = ForgeRegistries.ITEMS.getValue(CHAKRA_ROD_ID);
		if (item == null) {
			throw new IllegalStateException("Rinnegan Chakra Rod item is not registered: " + CHAKRA_ROD_ID);
		}
		return item;
	}

	private static boolean hasState(ServerPlayerEntity player) {
		// Requires a compound under the key; a value of another type counts as no state.
		return player != null && player.getPersistentData().func_150297_b(STATE_KEY, TAG_COMPOUND);
	}

	private static CompoundNBT getState(ServerPlayerEntity player) {
		return hasState(player) ? player.getPersistentData().func_74775_l(STATE_KEY) : null;
	}

	/**
	 * A missing or wrongly typed saved stack reads as the empty stack, so a restore then clears
	 * the slot.
	 */
	private static ItemStack readSavedStack(CompoundNBT state) {
		return state != null && state.func_150297_b(SAVED_STACK_KEY, TAG_COMPOUND)
				? ItemStack.func_199557_a(state.func_74775_l(SAVED_STACK_KEY))
				: ItemStack.field_190927_a;
	}

	/**
	 * Empty stacks and mode rods are never queued. Others are added as serialized NBT to the list,
	 * which reads as empty when absent.
	 */
	private static void queuePendingStack(ServerPlayerEntity player, ItemStack stack) {
		if (stack == null || stack.func_190926_b() || isModeRod(stack)) {
			return;
		}
		ListNBT pending = player.getPersistentData().func_150295_c(PENDING_KEY, TAG_COMPOUND);
		pending.add(stack.func_77955_b(new CompoundNBT()));
		player.getPersistentData().func_218657_a(PENDING_KEY, pending);
	}

	/**
	 * Tries to add each queued stack to the inventory. Whatever does not fit stays queued with its
	 * reduced count: a queued 64 with room for 40 leaves 24. The key is removed once nothing is
	 * left. Returns true when any count changed or an entry was dropped.
	 */
	private static boolean flushPendingStacks(ServerPlayerEntity player) {
		ListNBT pending = player.getPersistentData().func_150295_c(PENDING_KEY, TAG_COMPOUND);
		if (pending.isEmpty()) {
			player.getPersistentData().func_82580_o(PENDING_KEY);
			return false;
		}
		ListNBT remaining = new ListNBT();
		boolean changed = false;
		for (int index = 0; index < pending.size(); index++) {
			ItemStack stack = ItemStack.func_199557_a(pending.func_150305_b(index));
			// Empty or rod entries are dropped and count as a change.
			if (stack.func_190926_b() || isModeRod(stack)) {
				changed = true;
				continue;
			}
			int before = stack.func_190916_E();
			player.field_71071_by.func_70441_a(stack);
			changed |= stack.func_190916_E() != before;
			if (!stack.func_190926_b()) {
				remaining.add(stack.func_77955_b(new CompoundNBT()));
			}
		}
		if (remaining.isEmpty()) {
			player.getPersistentData().func_82580_o(PENDING_KEY);
		} else {
			player.getPersistentData().func_218657_a(PENDING_KEY, remaining);
		}
		return changed;
	}

	private static void copyCompoundIfPresent(ServerPlayerEntity original, ServerPlayerEntity clone, String key) {
		if (original.getPersistentData().func_150297_b(key, TAG_COMPOUND)) {
			clone.getPersistentData().func_218657_a(key, original.getPersistentData().func_74775_l(key).func_74737_b());
		}
	}

	private static void copyListIfPresent(ServerPlayerEntity original, ServerPlayerEntity clone, String key) {
		ListNBT originalList = original.getPersistentData().func_150295_c(key, TAG_COMPOUND);
		// An empty or absent list is not copied, so the clone keeps its own entry.
		if (!originalList.isEmpty()) {
			clone.getPersistentData().func_218657_a(key, originalList.func_74737_b());
		}
	}

	/**
	 * Keeps a slot in the hotbar range 0 to 8: 12 becomes 8 and -1 becomes 0.
	 */
	private static int clampHotbarSlot(int slot) {
		return Math.max(0, Math.min(8, slot));
	}

	/**
	 * Marks the inventory dirty and resends the open container, so the client sees the swapped
	 * slots.
	 */
	private static void syncInventory(ServerPlayerEntity player) {
		player.field_71071_by.func_70296_d();
		player.func_71120_a(player.field_71070_bA);
	}

	/**
	 * Throws IllegalArgumentException for null, world-less or client-side players, naming the
	 * action in the message.
	 */
	private static void requireServerPlayer(ServerPlayerEntity player, String action) {
		if (player == null || player.field_70170_p == null || player.field_70170_p.field_72995_K) {
			throw new IllegalArgumentException(action + " requires a server player in a world.");
		}
	}
}
