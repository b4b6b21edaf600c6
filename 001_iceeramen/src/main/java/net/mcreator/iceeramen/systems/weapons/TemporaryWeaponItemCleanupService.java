/*
 * Replaces a temporary weapon in a player's inventory with its base item when the player logs in,
 * and for the atomic sword also on respawn. Each restore removes one temporary item at once and
 * queues a delayed give in one static list shared by all players. The server tick handler counts
 * each entry down at the end of every tick and drops it once its item has been handed over or the
 * entry can no longer be delivered. Item ids are looked up in the Forge item registry on every
 * restore, so a missing registration throws instead of silently skipping.
 */
package net.mcreator.iceeramen.systems.weapons;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.items.ItemHandlerHelper;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Swaps temporary weapons back to their base items:
 * Atomic Sword -> Shadow Sword, and Hiramekarei [Chakra Infused] ->
 * Hiramekarei. The replacement is handed out a couple of ticks later.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class TemporaryWeaponItemCleanupService {
	private static final ResourceLocation ATOMIC_SWORD = itemId("atomic_sword");
	private static final ResourceLocation SHADOW_SWORD = itemId("shadow_sword");
	private static final ResourceLocation HIRAMEKAREI_CHAKRA_INFUSED =
			itemId("hiramekarei_chakra_infused");
	private static final ResourceLocation HIRAMEKAREI = itemId("hiramekarei");

	/**
	 * Entries are only ever removed by onServerTick, which drops an entry once its tick call
	 * returns true.
	 */
	private static final List<DelayedGive> DELAYED_GIVES = new ArrayList<>();

	private TemporaryWeaponItemCleanupService() {
	}

	@SubscribeEvent
	public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
		PlayerEntity player = event.getPlayer();
		restoreTemporaryItem(player, ATOMIC_SWORD, SHADOW_SWORD, "atomic_sword_login");
		restoreTemporaryItem(player, HIRAMEKAREI_CHAKRA_INFUSED, HIRAMEKAREI, "hiramekarei_login");
	}

	@SubscribeEvent
	public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
		restoreTemporaryItem(event.getPlayer(), ATOMIC_SWORD, SHADOW_SWORD, "atomic_sword_respawn");
	}

	@SubscribeEvent
	public static void onServerTick(TickEvent.ServerTickEvent event) {
		// Runs once per tick, in the END phase, so a delay of 2 hands the item over at the second
		// tick end after queueing.
		if (event.phase != TickEvent.Phase.END) {
			return;
		}
		// An explicit iterator lets finished entries be removed during the loop without a
		// ConcurrentModificationException.
		Iterator<DelayedGive> iterator = DELAYED_GIVES.iterator();
		while (iterator.hasNext()) {
			DelayedGive give = iterator.next();
			if (give.tick()) {
				iterator.remove();
			}
		}
	}

	private static void restoreTemporaryItem(
			PlayerEntity player,
			ResourceLocation temporaryItemId,
			ResourceLocation replacementItemId,
			String sourceId) {
		// Returns on the logical client so the inventory is changed and the give is queued only on
		// the server.
		if (player == null || player.field_70170_p == null || player.field_70170_p.field_72995_K) {
			return;
		}
		Item temporaryItem = resolveItem(temporaryItemId, sourceId + " temporary item");
		Item replacementItem = resolveItem(replacementItemId, sourceId + " replacement item");
		ItemStack temporaryStack = new ItemStack(temporaryItem);
		if (!player.field_71071_by.func_70431_c(temporaryStack)) {
			return;
		}
		// Removes at most one matching item, matched by item alone, searching the player's
		// crafting grid as well as the inventory; a player holding two temporary swords loses one
		// and gets one replacement per event.
		player.field_71071_by.func_234564_a_(
				candidate -> temporaryItem == candidate.func_77973_b(),
				1,
				player.field_71069_bz.func_234641_j_());
		DELAYED_GIVES.add(new DelayedGive(player, new ItemStack(replacementItem), 2, sourceId));
	}

	private static ResourceLocation itemId(String path) {
		return new ResourceLocation("iceeramen", path);
	}

	/**
	 * Throws rather than returning null, so a missing registration surfaces at the first login or
	 * respawn that needs it.
	 */
	private static Item resolveItem(ResourceLocation itemId, String sourceId) {
		if (itemId == null) {
			throw new IllegalArgumentException(sourceId + " requires an item id.");
		}
		Item item = ForgeRegistries.ITEMS.getValue(itemId);
		if (item == null) {
			throw new IllegalStateException(sourceId + " is missing registered item " + itemId + ".");
		}
		return item;
	}

	private static final class DelayedGive {
		private final PlayerEntity player;
		private final ItemStack stack;
		private final String sourceId;
		private int remainingTicks;

		private DelayedGive(PlayerEntity player, ItemStack stack, int delayTicks, String sourceId) {
			this.player = player;
			this.stack = stack;
			this.remainingTicks = delayTicks;
			this.sourceId = sourceId;
		}

		private boolean tick() {
			--remainingTicks;
			if (remainingTicks > 0) {
				return false;
			}
			// While the player is offline or dead, the entry waits and is retried for the player's
			// current entity with the same id.
			PlayerEntity target = player;
			// Returning false here keeps the entry while remainingTicks keeps falling below zero,
			// so the item is given on the first tick the player is back online and alive.
			if (player != null && player.field_70170_p != null && !player.field_70170_p.field_72995_K
					&& player.field_70170_p.func_73046_m() != null) {
				target = player.field_70170_p.func_73046_m().func_184103_al().func_177451_a(player.func_110124_au());
				if (target == null || !target.func_70089_S()) {
					return false;
				}
			}
			// If the stored player is null or on the client, target stays as stored; an entry that
			// fails these checks is dropped without giving anything.
			if (target != null && target.field_70170_p != null && !target.field_70170_p.field_72995_K
					&& target.func_70089_S()) {
				if (stack == null || stack.func_190926_b()) {
					throw new IllegalStateException(sourceId + " replacement item stack is empty.");
				}
				LegendaryWeaponProgression.migrateStack(stack);
				// giveItemToPlayer drops any part that does not fit into the inventory near the
				// player, so a full inventory does not lose the replacement.
				ItemHandlerHelper.giveItemToPlayer(target, stack);
			}
			return true;
		}
	}
}
