/*
 * Keeps at most one live dust beam per owner in each server world, so callers can look up an
 * owner's beam or refuse a second one. Stale entries are removed lazily: find drops any entry
 * whose beam is unusable, in another world or owned by someone else, and drops a world's map once
 * it is empty. World unload and server stop also clear the state.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.server.FMLServerStoppedEvent;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class DustBeamRegistry {
	/**
	 * Active beams per server world, keyed by owner UUID. Weak keys drop a world
	 * once it is garbage collected.
	 */
	private static final Map<ServerWorld, Map<UUID, KekkeiJutsuEntities.DustBeamEntity>> ACTIVE =
			new WeakHashMap<>();

	private DustBeamRegistry() {}

	/**
	 * Returns false for an unusable beam, or when another live beam already holds the owner's
	 * slot. Registering the same beam again returns true and leaves one entry.
	 */
	public static boolean register(KekkeiJutsuEntities.DustBeamEntity beam) {
		if (!isUsable(beam)) {
			return false;
		}
		ServerWorld world = (ServerWorld) beam.field_70170_p;
		UUID ownerId = beam.getJutsuOwnerUuid();
		// find also clears a stale entry here, so a dead earlier beam does not block the new one.
		KekkeiJutsuEntities.DustBeamEntity existing = find(world, ownerId);
		if (existing != null && existing != beam) {
			return false;
		}
		ACTIVE.computeIfAbsent(world, ignored -> new HashMap<>())
				.put(ownerId, beam);
		return true;
	}

	public static KekkeiJutsuEntities.DustBeamEntity find(World world, UUID ownerId) {
		if (!(world instanceof ServerWorld) || ownerId == null) {
			return null;
		}
		ServerWorld serverWorld = (ServerWorld) world;
		Map<UUID, KekkeiJutsuEntities.DustBeamEntity> byOwner = ACTIVE.get(serverWorld);
		if (byOwner == null) {
			return null;
		}
		KekkeiJutsuEntities.DustBeamEntity beam = byOwner.get(ownerId);
		if (isUsable(beam) && beam.field_70170_p == world
				&& ownerId.equals(beam.getJutsuOwnerUuid())) {
			return beam;
		}
		byOwner.remove(ownerId);
		if (byOwner.isEmpty()) {
			ACTIVE.remove(serverWorld);
		}
		return null;
	}

	/**
	 * Removes the entry only if it still points at this beam, so removing an older beam cannot
	 * evict a newer beam registered for the same owner.
	 */
	public static void unregister(KekkeiJutsuEntities.DustBeamEntity beam) {
		if (beam == null || !(beam.field_70170_p instanceof ServerWorld)
				|| beam.getJutsuOwnerUuid() == null) {
			return;
		}
		ServerWorld world = (ServerWorld) beam.field_70170_p;
		Map<UUID, KekkeiJutsuEntities.DustBeamEntity> byOwner = ACTIVE.get(world);
		UUID ownerId = beam.getJutsuOwnerUuid();
		if (byOwner != null && byOwner.get(ownerId) == beam) {
			byOwner.remove(ownerId);
			if (byOwner.isEmpty()) {
				ACTIVE.remove(world);
			}
		}
	}

	/**
	 * Requires a ServerWorld, the state flags checked here and an owner id. Used both when
	 * registering and when judging stored entries.
	 */
	private static boolean isUsable(KekkeiJutsuEntities.DustBeamEntity beam) {
		return beam != null && beam.field_70170_p instanceof ServerWorld
				&& !beam.field_70170_p.field_72995_K && beam.func_70089_S()
				&& !beam.field_70128_L && beam.getJutsuOwnerUuid() != null;
	}

	@SubscribeEvent
	public static void onWorldUnload(WorldEvent.Unload event) {
		if (event.getWorld() instanceof ServerWorld) {
			ACTIVE.remove((ServerWorld) event.getWorld());
		}
	}

	@SubscribeEvent
	public static void onServerStopped(FMLServerStoppedEvent event) {
		ACTIVE.clear();
	}
}
