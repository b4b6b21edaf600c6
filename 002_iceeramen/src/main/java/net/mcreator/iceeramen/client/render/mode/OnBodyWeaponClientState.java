/*
 * Keeps a client-side cache of each player's on-body weapon item stacks, keyed by player UUID and
 * tagged with the entity id they arrived for. accept stores or removes snapshots, and get returns
 * one only while that entity id still matches the player. The Forge event handlers drop entries
 * when a player entity leaves the world, a world unloads, or the client logs out. Every path that
 * touches the shared map holds the class lock, and the map evicts its least recently accessed
 * entry once it grows past 512.
 */
package net.mcreator.iceeramen.client.render.mode;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.mcreator.iceeramen.systems.weapons.OnBodyWeaponSnapshot;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.entity.EntityLeaveWorldEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen", value = Dist.CLIENT)
@OnlyIn(Dist.CLIENT)
public final class OnBodyWeaponClientState {
	private static final int MAX_TRACKED_PLAYERS = 512;
	/**
	 * Access order is on, so get() reorders entries and is a structural change; this is why even
	 * reads are synchronized. removeEldestEntry then drops the entry touched longest ago as soon
	 * as a put raises the size to 513.
	 */
	private static final Map<UUID, Entry> SNAPSHOTS = new LinkedHashMap<UUID, Entry>(32, 0.75F, true) {
		private static final long serialVersionUID = 1L;

		@Override
		protected boolean removeEldestEntry(Map.Entry<UUID, Entry> eldest) {
			return size() > MAX_TRACKED_PLAYERS;
		}
	};

	private OnBodyWeaponClientState() {
	}

	/**
	 * Ids of zero or less, a null UUID, or a UUID whose two halves are both zero are ignored.
	 */
	public static synchronized void accept(int entityId, UUID playerId, List<ItemStack> stacks) {
		if (entityId <= 0 || playerId == null || isZero(playerId))
			return;

		List<ItemStack> snapshot = OnBodyWeaponSnapshot.copyOf(stacks);

		// An empty list removes the entry only if it was stored for the same entity id. For
		// example, an empty update for entity 12 leaves an entry stored for entity 40 unchanged.
		if (snapshot.isEmpty())
			removeIfEntityMatches(playerId, entityId);
		else
			SNAPSHOTS.put(playerId, new Entry(entityId, snapshot));
	}

	public static synchronized List<ItemStack> get(PlayerEntity player) {
		if (player == null)
			return Collections.emptyList();

		Entry entry = SNAPSHOTS.get(player.func_110124_au());
		// The stored list is returned as is, not copied. If the player's entity id has changed
		// since the snapshot arrived, the result is empty.
		return entry != null && entry.entityId == player.func_145782_y() ? entry.snapshot : Collections.emptyList();
	}

	static synchronized void clear() {
		SNAPSHOTS.clear();
	}

	@SubscribeEvent
	public static void onEntityLeaveWorld(EntityLeaveWorldEvent event) {
		if (event.getWorld().func_201670_d() && event.getEntity() instanceof PlayerEntity) {
			// removeIfEntityMatches does not lock on its own, so this block takes the same class
			// lock that the synchronized methods use.
			synchronized (OnBodyWeaponClientState.class) {
				removeIfEntityMatches(event.getEntity().func_110124_au(), event.getEntity().func_145782_y());
			}
		}
	}

	@SubscribeEvent
	public static void onWorldUnload(WorldEvent.Unload event) {
		if (event.getWorld().func_201670_d())
			clear();
	}

	@SubscribeEvent
	public static void onLogout(ClientPlayerNetworkEvent.LoggedOutEvent event) {
		// Clears unconditionally, unlike onWorldUnload, which clears only when its world check
		// passes.
		clear();
	}

	private static boolean isZero(UUID value) {
		return value.getMostSignificantBits() == 0L && value.getLeastSignificantBits() == 0L;
	}

	/**
	 * Callers must already hold the class lock.
	 */
	private static void removeIfEntityMatches(UUID playerId, int entityId) {
		Entry entry = SNAPSHOTS.get(playerId);
		if (entry != null && entry.entityId == entityId)
			SNAPSHOTS.remove(playerId);
	}

	/**
	 * Pairs the snapshot with the entity id it was sent for, so a UUID that shows up again under a
	 * new entity id does not inherit the old stacks.
	 */
	private static final class Entry {
		private final int entityId;
		private final List<ItemStack> snapshot;

		private Entry(int entityId, List<ItemStack> snapshot) {
			this.entityId = entityId;
			this.snapshot = snapshot;
		}
	}
}
