/*
 * Ties a server-side chakra rod weapon into combat and keeps players' inventories consistent
 * around a temporary "mode" rod. A throw spends the held rod on a projectile under a short
 * per-item cooldown. Melee hits with a rod slow the target and, at most once per buffer window per
 * attacker, drain a player target's chakra. The tick, login and respawn-clone handlers all call
 * restoreDisplacedHand, which strips marked mode rods, puts a saved stack back into its recorded
 * hotbar slot, and queues any displaced item in persistent NBT. flushPendingStacks then moves
 * queued items into the inventory as room allows.
 */
package net.mcreator.iceeramen.systems.weapons;

import net.mcreator.iceeramen.entity.PainPathEntity;
import net.mcreator.iceeramen.systems.jutsu.ShinobiMeleeCombatPolicy;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.inventory.container.Slot;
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

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class ChakraRodSystem {
 /**
  * Cooldown in ticks; it is set on the item type, so it applies to every stack of the rod at once.
  */
 public static final int THROW_COOLDOWN_TICKS = 10;
 /**
  * Minimum tick gap between two melee chakra drains by the same attacker; the time of the last
  * drain is stored in that attacker's persistent data.
  */
 public static final int MELEE_DRAIN_BUFFER_TICKS = 12;
 public static final double MELEE_CHAKRA_DRAIN = 10D;
 private static final ResourceLocation CHAKRA_ROD_ID =
  new ResourceLocation("iceeramen", "chakra_rod");
 /**
  * Persistent-data compound holding the hotbar slot and the stack to put back into it.
  */
 private static final String STATE_KEY = "iceeramen_rinnegan_chakra_rod_state";
 /**
  * Persistent-data list of item compounds still waiting for room in the inventory.
  */
 private static final String PENDING_KEY = "iceeramen_chakra_rod_pending_stacks";
 private static final String SLOT_KEY = "SelectedSlot";
 private static final String SAVED_STACK_KEY = "SavedStack";
 /**
  * Boolean tag marking a rod stack as a temporary mode rod.
  */
 private static final String MODE_MARKER_KEY = "iceeramen_rinnegan_mode_chakra_rod";
 private static final String LAST_MELEE_DRAIN_TICK_KEY =
  "iceeramen_chakra_rod_last_melee_drain_tick";
 /**
  * NBT type id for compound tags, used for both typed lookups and list element types.
  */
 private static final int TAG_COMPOUND = 10;

 private ChakraRodSystem() {
 }

 /**
  * Throws an IllegalArgumentException on a client-side or world-less player; does nothing for a
  * non-rod stack or while the rod's cooldown is running.
  */
 public static void throwRod(ServerPlayerEntity player, ItemStack heldStack) {
  requireServerPlayer(player, "Chakra Rod throw");
  if (!isChakraRod(heldStack)
   || player.func_184811_cZ().func_185141_a(heldStack.func_77973_b())) {
   return;
  }

  ChakraRodProjectileEntity projectile =
   ChakraRodProjectileEntity.throwFrom(player);
  // Cooldown and arm swing happen only when a projectile was actually created, so a failed throw
  // costs nothing.
  if (projectile != null) {
   player.func_184811_cZ().func_185145_a(
    heldStack.func_77973_b(), THROW_COOLDOWN_TICKS);
   player.func_184609_a(Hand.MAIN_HAND);
  }
 }

 /**
  * A plain rod counts only if its tag exists and the marker is true; a missing tag reads as false.
  */
 public static boolean isModeRod(ItemStack stack) {
  return isChakraRod(stack)
   && stack.func_77942_o()
   && stack.func_77978_p().func_74767_n(MODE_MARKER_KEY);
 }

 /**
  * Runs at lowest priority so it sees the final amount after other handlers have changed or
  * cancelled it.
  */
 @SubscribeEvent(priority = EventPriority.LOWEST)
 public static void onLivingDamage(LivingDamageEvent event) {
  // Client-side worlds, zero or negative damage and projectile damage are skipped, so thrown rods
  // never take this melee path.
  if (event == null
   || event.getEntityLiving() == null
   || event.getEntityLiving().field_70170_p == null
   || event.getEntityLiving().field_70170_p.field_72995_K
   || event.getAmount() <= 0F
   || event.getSource().func_76352_a()) {
   return;
  }

  Entity trueSource = event.getSource().func_76346_g();
  Entity immediateSource = event.getSource().func_76364_f();
  // Read as (neither a server player nor a PainPathEntity) or an indirect hit, so only direct
  // blows from those two attacker kinds continue.
  if (!(trueSource instanceof ServerPlayerEntity)
   && !(trueSource instanceof PainPathEntity)
   || immediateSource != trueSource) {
   return;
  }

  LivingEntity attacker = (LivingEntity) trueSource;
  // The rod must be in the attacker's main hand at the moment the damage lands.
  if (!ShinobiMeleeCombatPolicy.canUseOffensiveEffects(attacker)
   || !isChakraRod(attacker.func_184614_ca())) {
   return;
  }

  LivingEntity target = event.getEntityLiving();
  // Slowness is applied on every qualifying hit, including non-player targets and hits inside the
  // drain buffer.
  ChakraRodProjectileEntity.applyImpactSlowness(target);
  if (!(target instanceof PlayerEntity)) {
   return;
  }

  long now = attacker.field_70170_p.func_82737_E();
  CompoundNBT attackerData = attacker.getPersistentData();
  // Example: a drain at game tick 100 blocks another at tick 111 (gap 11 < 12); tick 112 drains
  // again.
  if (attackerData.func_74764_b(LAST_MELEE_DRAIN_TICK_KEY)
   && now - attackerData.func_74763_f(LAST_MELEE_DRAIN_TICK_KEY)
   < MELEE_DRAIN_BUFFER_TICKS) {
   return;
  }

  // The timestamp is written before draining, so it is set even if the drain itself finds nothing
  // to take.
  attackerData.func_74772_a(LAST_MELEE_DRAIN_TICK_KEY, now);
  JutsuCombatService.drainPlayerRawChakra(
   (PlayerEntity) target, MELEE_CHAKRA_DRAIN, "chakra_rod_melee");
 }

 @SubscribeEvent
 public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
  // Only the END phase on the server is handled, once per player per tick.
  if (event.phase != TickEvent.Phase.END
   || !(event.player instanceof ServerPlayerEntity)) {
   return;
  }

  ServerPlayerEntity player = (ServerPlayerEntity) event.player;
  // The cheaper NBT check comes first; the scan for marked rods catches rods left behind without a
  // saved state.
  if (hasState(player) || hasModeRod(player)) {
   restoreDisplacedHand(player);
  }
  // Queued stacks are retried every 20 ticks (once per second at the normal tick rate).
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
  if (hasState(player) || hasModeRod(player)) {
   restoreDisplacedHand(player);
  }
  // Flushing runs even without a state or mode rod, so stacks queued before logout get delivered.
  flushPendingStacks(player);
 }

 @SubscribeEvent(priority = EventPriority.HIGHEST)
 public static void onPlayerClone(PlayerEvent.Clone event) {
  if (!(event.getOriginal() instanceof ServerPlayerEntity)
   || !(event.getPlayer() instanceof ServerPlayerEntity)) {
   return;
  }

  ServerPlayerEntity original = (ServerPlayerEntity) event.getOriginal();
  ServerPlayerEntity clone = (ServerPlayerEntity) event.getPlayer();
  // The compound and list are deep-copied, so the new player does not share NBT objects with the
  // old one.
  copyCompoundIfPresent(original, clone, STATE_KEY);
  copyListIfPresent(original, clone, PENDING_KEY);
  if (hasState(clone) || hasModeRod(clone)) {
   restoreDisplacedHand(clone);
  }
 }

 // Removes every mode rod and puts the saved stack back into its hotbar slot;
 // whatever occupied that slot is queued for later insertion.
 private static void restoreDisplacedHand(ServerPlayerEntity player) {
  CompoundNBT state = getState(player);
  // Without a saved state the slot only comes from the selected hotbar slot; either way it is
  // clamped to 0–8.
  int slot = state == null
   ? clampHotbarSlot(player.field_71071_by.field_70461_c)
   : clampHotbarSlot(state.func_74762_e(SLOT_KEY));
  ItemStack saved = state == null ? ItemStack.field_190927_a : readSavedStack(state);
  // Mode rods are removed first, so a mode rod sitting in the target slot is gone before the
  // occupant is read and is never queued.
  boolean changed = removeModeRodsExcept(player, -1);
  if (state != null) {
   // The occupant is copied before the slot is overwritten, so the queued item survives the
   // replacement.
   ItemStack occupant = player.field_71071_by.field_70462_a.get(slot);
   if (!occupant.func_190926_b()) {
    queuePendingStack(player, occupant.func_77946_l());
   }
   player.field_71071_by.field_70462_a.set(slot, saved);
   // Dropping the state makes later ticks skip this path unless a mode rod appears again.
   player.getPersistentData().func_82580_o(STATE_KEY);
   changed = true;
  }
  if (flushPendingStacks(player)) {
   changed = true;
  }
  // The client is resynced only when something changed, not on every tick.
  if (changed) {
   syncInventory(player);
  }
 }

 /**
  * Clears marked rods from the main inventory, armor, offhand, cursor and every slot of the open
  * container; keptMainSlot of -1 keeps nothing. The container check compares stack references, so
  * it spares only the very stack object at the kept main slot.
  */
 private static boolean removeModeRodsExcept(
  ServerPlayerEntity player,
  int keptMainSlot
 ) {
  boolean changed = false;
  ItemStack keptStack =
   keptMainSlot >= 0
    ? player.field_71071_by.field_70462_a.get(keptMainSlot)
    : ItemStack.field_190927_a;
  for (int index = 0;
       index < player.field_71071_by.field_70462_a.size();
       index++
  ) {
   if (index != keptMainSlot
    && isModeRod(player.field_71071_by.field_70462_a.get(index))) {
    player.field_71071_by.field_70462_a.set(index, ItemStack.field_190927_a);
    changed = true;
   }
  }
  for (int index = 0;
       index < player.field_71071_by.field_70460_b.size();
       index++
  ) {
   if (isModeRod(player.field_71071_by.field_70460_b.get(index))) {
    player.field_71071_by.field_70460_b.set(index, ItemStack.field_190927_a);
    changed = true;
   }
  }
  for (int index = 0;
       index < player.field_71071_by.field_184439_c.size();
       index++
  ) {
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
  * Looks at main inventory, offhand and cursor only; armor and open-container slots are not
  * scanned here.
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
  * Matches by registry name, so a null, empty or item-less stack is never a rod.
  */
 private static boolean isChakraRod(ItemStack stack) {
  return stack != null
   && !stack.func_190926_b()
   && stack.func_77973_b() != null
   && CHAKRA_ROD_ID.equals(stack.func_77973_b().getRegistryName());
 }

 private static boolean hasState(ServerPlayerEntity player) {
  return player != null
   && player.getPersistentData()
   .func_150297_b(STATE_KEY, TAG_COMPOUND);
 }

 private static CompoundNBT getState(ServerPlayerEntity player) {
  return hasState(player)
   ? player.getPersistentData().func_74775_l(STATE_KEY)
   : null;
 }

 /**
  * A state without a saved stack compound restores an empty slot.
  */
 private static ItemStack readSavedStack(CompoundNBT state) {
  return state != null && state.func_150297_b(SAVED_STACK_KEY, TAG_COMPOUND)
   ? ItemStack.func_199557_a(state.func_74775_l(SAVED_STACK_KEY))
   : ItemStack.field_190927_a;
 }

 /**
  * Empty stacks and mode rods are never queued; the list is read, appended and written back under
  * the same key.
  */
 private static void queuePendingStack(ServerPlayerEntity player, ItemStack stack) {
  if (stack == null || stack.func_190926_b() || isModeRod(stack)) {
   return;
  }
  ListNBT pending =
   player.getPersistentData()
    .func_150295_c(PENDING_KEY, TAG_COMPOUND);
  pending.add(stack.func_77955_b(new CompoundNBT()));
  player.getPersistentData().func_218657_a(PENDING_KEY, pending);
 }

 /**
  * Returns true when any stack was inserted in whole or in part, or an invalid entry was dropped,
  * so the caller knows whether to resync.
  */
 private static boolean flushPendingStacks(ServerPlayerEntity player) {
  ListNBT pending =
   player.getPersistentData()
    .func_150295_c(PENDING_KEY, TAG_COMPOUND);
  if (pending.isEmpty()) {
   player.getPersistentData().func_82580_o(PENDING_KEY);
   return false;
  }

  ListNBT remaining = new ListNBT();
  boolean changed = false;
  for (int index = 0; index < pending.size(); index++) {
   ItemStack stack =
    ItemStack.func_199557_a(pending.func_150305_b(index));
   // Empty or mode-rod entries are discarded and count as a change because the stored list
   // shrinks.
   if (stack.func_190926_b() || isModeRod(stack)) {
    changed = true;
    continue;
   }
   int before = stack.func_190916_E();
   // Insertion shrinks the stack in place; example: 64 items with room for 40 leaves 24, which is
   // kept for the next flush.
   player.field_71071_by.func_70441_a(stack);
   changed |= stack.func_190916_E() != before;
   if (!stack.func_190926_b()) {
    remaining.add(stack.func_77955_b(new CompoundNBT()));
   }
  }
  // The key is removed once everything is delivered, so an empty queue leaves no tag behind.
  if (remaining.isEmpty()) {
   player.getPersistentData().func_82580_o(PENDING_KEY);
  } else {
   player.getPersistentData().func_218657_a(PENDING_KEY, remaining);
  }
  return changed;
 }

 private static void copyCompoundIfPresent(
  ServerPlayerEntity original,
  ServerPlayerEntity clone,
  String key
 ) {
  if (original.getPersistentData().func_150297_b(key, TAG_COMPOUND)) {
   clone.getPersistentData().func_218657_a(
    key,
    original.getPersistentData()
     .func_74775_l(key)
     .func_74737_b());
  }
 }

 private static void copyListIfPresent(
  ServerPlayerEntity original,
  ServerPlayerEntity clone,
  String key
 ) {
  // Reading with the compound type yields an empty list when the key is missing or holds another
  // type, so nothing is copied then.
  ListNBT originalList =
   original.getPersistentData().func_150295_c(key, TAG_COMPOUND);
  if (!originalList.isEmpty()) {
   clone.getPersistentData().func_218657_a(
    key, originalList.func_74737_b());
  }
 }

 /**
  * Example: 12 becomes 8 and -3 becomes 0.
  */
 private static int clampHotbarSlot(int slot) {
  return Math.max(0, Math.min(8, slot));
 }

 /**
  * Marks the inventory dirty and resends the open container so the client shows the server's slot
  * contents.
  */
 private static void syncInventory(ServerPlayerEntity player) {
  player.field_71071_by.func_70296_d();
  player.func_71120_a(player.field_71070_bA);
 }

 private static void requireServerPlayer(
  ServerPlayerEntity player,
  String action
 ) {
  if (player == null
   || player.field_70170_p == null
   || player.field_70170_p.field_72995_K) {
   throw new IllegalArgumentException(action + " requires a server player in a world.");
  }
 }
}
