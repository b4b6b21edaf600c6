/*
 * A server-side index of live demonic ice mirrors for each world. It also keeps a per-world
 * generation number that rises whenever that world's set changes, so callers can spot changes by
 * comparing numbers. Mirrors join through register and leave through unregister, or are pruned
 * lazily by findPotential. Lookups skip entries that are dead, in another world, or at zero
 * health. Both maps use weak world keys and are cleared on world unload and server stop.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.server.FMLServerStoppedEvent;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class DemonicIceMirrorRegistry {
	/**
	 * LinkedHashSet keeps registration order, so ties and results come out in a fixed order.
	 */
	private static final Map<ServerWorld, Set<IceJutsuEntities.DemonicIceMirrorsEntity>> ACTIVE = new WeakHashMap<>();
	/**
	 * A missing entry reads as generation 0.
	 */
	private static final Map<ServerWorld, Long> GENERATIONS = new WeakHashMap<>();

	private DemonicIceMirrorRegistry() {
		// Static registry; instantiation is not supported.
	}

	/**
	 * Client worlds, non-server worlds and dead entities are ignored. Registering the same mirror
	 * twice adds nothing and does not bump the generation.
	 */
	public static void register(IceJutsuEntities.DemonicIceMirrorsEntity entity) {
		if (entity == null || entity.field_70170_p == null || entity.field_70170_p.field_72995_K
				|| !(entity.field_70170_p instanceof ServerWorld) || !entity.func_70089_S()) {
			return;
		}
		ServerWorld world = (ServerWorld) entity.field_70170_p;
		if (ACTIVE.computeIfAbsent(world, ignored -> new LinkedHashSet<>()).add(entity)) {
			bumpGeneration(world);
		}
	}

	/**
	 * A set that becomes empty is dropped, so ACTIVE never holds empty sets.
	 */
	public static void unregister(IceJutsuEntities.DemonicIceMirrorsEntity entity) {
		if (entity == null || !(entity.field_70170_p instanceof ServerWorld)) {
			return;
		}
		Set<IceJutsuEntities.DemonicIceMirrorsEntity> entities = ACTIVE.get((ServerWorld) entity.field_70170_p);
		if (entities != null) {
			if (entities.remove(entity)) {
				bumpGeneration((ServerWorld) entity.field_70170_p);
			}
			if (entities.isEmpty()) {
				ACTIVE.remove((ServerWorld) entity.field_70170_p);
			}
		}
	}

	/**
	 * Returns usable mirrors whose registry collision bounds overlap the given bounds. Stale
	 * entries are removed through the iterator while scanning, and the generation is bumped once
	 * if any were removed.
	 */
	public static List<IceJutsuEntities.DemonicIceMirrorsEntity> findPotential(World world,
			AxisAlignedBB bounds) {
		if (!(world instanceof ServerWorld) || bounds == null) {
			return Collections.emptyList();
		}
		Set<IceJutsuEntities.DemonicIceMirrorsEntity> entities = ACTIVE.get((ServerWorld) world);
		if (entities == null || entities.isEmpty()) {
			return Collections.emptyList();
		}
		List<IceJutsuEntities.DemonicIceMirrorsEntity> result = new ArrayList<>();
		Iterator<IceJutsuEntities.DemonicIceMirrorsEntity> iterator = entities.iterator();
		boolean removedStaleMirror = false;
		while (iterator.hasNext()) {
			IceJutsuEntities.DemonicIceMirrorsEntity entity = iterator.next();
			if (entity == null || !entity.func_70089_S() || entity.field_70170_p != world
					|| entity.getMirrorHealth() <= 0.0F) {
				iterator.remove();
				removedStaleMirror = true;
				continue;
			}
			if (entity.getCollisionBoundsForRegistry().func_72326_a(bounds)) {
				result.add(entity);
			}
		}
		if (entities.isEmpty()) {
			ACTIVE.remove((ServerWorld) world);
		}
		if (removedStaleMirror) {
			bumpGeneration((ServerWorld) world);
		}
		return result;
	}

	public static long getGeneration(World world) {
		if (!(world instanceof ServerWorld)) {
			return 0L;
		}
		Long generation = GENERATIONS.get((ServerWorld) world);
		return generation == null ? 0L : generation;
	}

	/**
	 * Among the owner's usable mirrors, returns the one with the lowest entity id; for ids 12 and
	 * 7 it returns 7. Unlike findPotential, it never prunes.
	 */
	public static IceJutsuEntities.DemonicIceMirrorsEntity findOwned(World world, UUID ownerId) {
		if (!(world instanceof ServerWorld) || ownerId == null) {
			return null;
		}
		Set<IceJutsuEntities.DemonicIceMirrorsEntity> entities = ACTIVE.get((ServerWorld) world);
		if (entities == null) {
			return null;
		}
		IceJutsuEntities.DemonicIceMirrorsEntity best = null;
		for (IceJutsuEntities.DemonicIceMirrorsEntity entity : entities) {
			if (!isUsable(entity, world) || !ownerId.equals(entity.getJutsuOwnerUuid())) {
				continue;
			}
			if (best == null || entity.func_145782_y() < best.func_145782_y()) {
				best = entity;
			}
		}
		return best;
	}

	/**
	 * Filters on the entity bounding box rather than the registry collision bounds. The nearest
	 * mirror center to reference wins, and equal distances go to the lower entity id.
	 */
	public static IceJutsuEntities.DemonicIceMirrorsEntity findOwnedNear(World world, UUID ownerId,
			AxisAlignedBB bounds, Vector3d reference) {
		if (!(world instanceof ServerWorld) || ownerId == null || bounds == null || reference == null) {
			return null;
		}
		Set<IceJutsuEntities.DemonicIceMirrorsEntity> entities = ACTIVE.get((ServerWorld) world);
		if (entities == null) {
			return null;
		}
		IceJutsuEntities.DemonicIceMirrorsEntity best = null;
		double bestDistance = Double.MAX_VALUE;
		for (IceJutsuEntities.DemonicIceMirrorsEntity entity : entities) {
			if (!isUsable(entity, world) || !ownerId.equals(entity.getJutsuOwnerUuid())
					|| !entity.func_174813_aQ().func_72326_a(bounds)) {
				continue;
			}
			double distance = reference.func_72436_e(entity.getMirrorCenterVec());
			boolean betterDistance = distance < bestDistance;
			boolean equalDistanceOlder = distance == bestDistance
					&& (best == null || entity.func_145782_y() < best.func_145782_y());
			if (betterDistance || equalDistanceOlder) {
				best = entity;
				bestDistance = distance;
			}
		}
		return best;
	}

	/**
	 * Skips self and any mirror owned by excludedOwnerId; a null excludedOwnerId excludes no
	 * owner. Distance is measured from self's center.
	 */
	public static IceJutsuEntities.DemonicIceMirrorsEntity findNearestOverlap(
			IceJutsuEntities.DemonicIceMirrorsEntity self, AxisAlignedBB bounds, UUID excludedOwnerId) {
		if (self == null || bounds == null || !(self.field_70170_p instanceof ServerWorld)) {
			return null;
		}
		Set<IceJutsuEntities.DemonicIceMirrorsEntity> entities = ACTIVE.get((ServerWorld) self.field_70170_p);
		if (entities == null) {
			return null;
		}
		IceJutsuEntities.DemonicIceMirrorsEntity best = null;
		double bestDistance = Double.MAX_VALUE;
		Vector3d selfCenter = self.getMirrorCenterVec();
		for (IceJutsuEntities.DemonicIceMirrorsEntity entity : entities) {
			if (entity == self || !isUsable(entity, self.field_70170_p)
					|| (excludedOwnerId != null && excludedOwnerId.equals(entity.getJutsuOwnerUuid()))
					|| !entity.getCollisionBoundsForRegistry().func_72326_a(bounds)) {
				continue;
			}
			double distance = selfCenter.func_72436_e(entity.getMirrorCenterVec());
			boolean betterDistance = distance < bestDistance;
			boolean equalDistanceOlderEntity = distance == bestDistance
					&& (best == null || entity.func_145782_y() < best.func_145782_y());
			if (betterDistance || equalDistanceOlderEntity) {
				best = entity;
				bestDistance = distance;
			}
		}
		return best;
	}

	private static boolean isUsable(IceJutsuEntities.DemonicIceMirrorsEntity entity, World world) {
		return entity != null && entity.field_70170_p == world && entity.func_70089_S()
				&& entity.getMirrorHealth() > 0.0F;
	}

	/**
	 * Wraps to 1 instead of overflowing to a negative value, so a bumped generation stays
	 * positive.
	 */
	private static void bumpGeneration(ServerWorld world) {
		long current = getGeneration(world);
		GENERATIONS.put(world, current == Long.MAX_VALUE ? 1L : current + 1L);
	}

	@SubscribeEvent
	public static void onWorldUnload(WorldEvent.Unload event) {
		// Only server worlds have entries, so other worlds are ignored.
		if (event.getWorld() instanceof ServerWorld) {
			ACTIVE.remove((ServerWorld) event.getWorld());
			GENERATIONS.remove((ServerWorld) event.getWorld());
		}
	}

	@SubscribeEvent
	public static void onServerStopped(FMLServerStoppedEvent event) {
		// Clears every world, including ones whose unload event did not run.
		ACTIVE.clear();
		GENERATIONS.clear();
	}
}
