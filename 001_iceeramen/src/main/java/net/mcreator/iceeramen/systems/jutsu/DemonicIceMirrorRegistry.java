/*
 * Keeps, for each server world, the set of live Demonic Ice Mirror entities, so jutsu code can
 * look mirrors up by owner, by box overlap or by nearest center. register and unregister maintain
 * the sets. Every finder skips entries that fail the same checks: same world, func_70089_S, and
 * mirror health above zero. findPotential also removes those entries as it scans. A world's entry
 * is dropped when its set empties, when the world unloads or when the server stops. Ties in the
 * finders go to the lower func_145782_y id, so iteration order never decides a result.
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
	 * World keys are weak, so a world that is no longer referenced anywhere else can be collected
	 * even if no unload event reached this class.
	 */
	private static final Map<ServerWorld, Set<IceJutsuEntities.DemonicIceMirrorsEntity>> ACTIVE = new WeakHashMap<>();

	private DemonicIceMirrorRegistry() {
	}

	public static void register(IceJutsuEntities.DemonicIceMirrorsEntity mirror) {
		// Client copies (field_72995_K true), non-ServerWorld worlds and mirrors failing
		// func_70089_S are ignored, so a call made before the mirror is in a server world records
		// nothing.
		if (mirror == null || mirror.field_70170_p == null || mirror.field_70170_p.field_72995_K || !(mirror.field_70170_p instanceof ServerWorld) || !mirror.func_70089_S()) {
			return;
		}
		// Registering the same mirror twice leaves one entry, because the set ignores an entity it
		// already holds.
		ACTIVE.computeIfAbsent((ServerWorld) mirror.field_70170_p, ignored -> new LinkedHashSet<>()).add(mirror);
	}

	public static void unregister(IceJutsuEntities.DemonicIceMirrorsEntity mirror) {
		if (mirror == null || !(mirror.field_70170_p instanceof ServerWorld)) {
			return;
		}
		// The lookup uses the world the mirror holds now, so an entry filed under a different
		// world stays until findPotential prunes it.
		Set<IceJutsuEntities.DemonicIceMirrorsEntity> mirrors = ACTIVE.get((ServerWorld) mirror.field_70170_p);
		if (mirrors != null) {
			mirrors.remove(mirror);
			// Dropping empty sets keeps the finders' null checks as the only "no mirrors" case.
			if (mirrors.isEmpty()) {
				ACTIVE.remove((ServerWorld) mirror.field_70170_p);
			}
		}
	}

	/**
	 * Returns a new list of usable mirrors whose getCollisionBoundsForRegistry box intersects
	 * bounds. The early exits return the immutable Collections.emptyList instead.
	 */
	public static List<IceJutsuEntities.DemonicIceMirrorsEntity> findPotential(World world, AxisAlignedBB bounds) {
		if (!(world instanceof ServerWorld) || bounds == null) {
			return Collections.emptyList();
		}
		Set<IceJutsuEntities.DemonicIceMirrorsEntity> mirrors = ACTIVE.get((ServerWorld) world);
		if (mirrors == null || mirrors.isEmpty()) {
			return Collections.emptyList();
		}
		List<IceJutsuEntities.DemonicIceMirrorsEntity> result = new ArrayList<>();
		// An explicit Iterator is needed because entries are removed mid-loop; removing from the
		// set inside a for-each would throw ConcurrentModificationException.
		Iterator<IceJutsuEntities.DemonicIceMirrorsEntity> iterator = mirrors.iterator();
		while (iterator.hasNext()) {
			IceJutsuEntities.DemonicIceMirrorsEntity mirror = iterator.next();
			// Stale entries are pruned while scanning.
			if (mirror == null || !mirror.func_70089_S() || mirror.field_70170_p != world || mirror.getMirrorHealth() <= 0.0f) {
				iterator.remove();
				continue;
			}
			if (mirror.getCollisionBoundsForRegistry().func_72326_a(bounds)) {
				result.add(mirror);
			}
		}
		// Pruning can empty the set, and then the world entry is dropped as unregister would.
		if (mirrors.isEmpty()) {
			ACTIVE.remove((ServerWorld) world);
		}
		return result;
	}

	/**
	 * Picks the usable mirror of this owner with the smallest func_145782_y, without pruning.
	 * Owner mirrors with ids 57 and 42 give 42; none gives null.
	 */
	public static IceJutsuEntities.DemonicIceMirrorsEntity findOwned(World world, UUID ownerId) {
		if (!(world instanceof ServerWorld) || ownerId == null) {
			return null;
		}
		Set<IceJutsuEntities.DemonicIceMirrorsEntity> mirrors = ACTIVE.get((ServerWorld) world);
		if (mirrors == null) {
			return null;
		}
		IceJutsuEntities.DemonicIceMirrorsEntity best = null;
		for (IceJutsuEntities.DemonicIceMirrorsEntity mirror : mirrors) {
			if (!isUsable(mirror, world) || !ownerId.equals(mirror.getJutsuOwnerUuid())) {
				continue;
			}
			if (best == null || mirror.func_145782_y() < best.func_145782_y()) {
				best = mirror;
			}
		}
		return best;
	}

	/**
	 * Filters by owner and by func_174813_aQ box overlap, then keeps the mirror whose
	 * getMirrorCenterVec is closest to reference by func_72436_e. Two mirrors both at 9.0, with
	 * ids 12 and 7, give 7.
	 */
	public static IceJutsuEntities.DemonicIceMirrorsEntity findOwnedNear(World world, UUID ownerId, AxisAlignedBB bounds, Vector3d reference) {
		if (!(world instanceof ServerWorld) || ownerId == null || bounds == null || reference == null) {
			return null;
		}
		Set<IceJutsuEntities.DemonicIceMirrorsEntity> mirrors = ACTIVE.get((ServerWorld) world);
		if (mirrors == null) {
			return null;
		}
		IceJutsuEntities.DemonicIceMirrorsEntity best = null;
		double bestDistance = Double.MAX_VALUE;
		for (IceJutsuEntities.DemonicIceMirrorsEntity mirror : mirrors) {
			if (!isUsable(mirror, world) || !ownerId.equals(mirror.getJutsuOwnerUuid()) || !mirror.func_174813_aQ().func_72326_a(bounds)) {
				continue;
			}
			double distance = reference.func_72436_e(mirror.getMirrorCenterVec());
			// Equal distances prefer the lower entity id.
			if (distance < bestDistance || (distance == bestDistance && (best == null || mirror.func_145782_y() < best.func_145782_y()))) {
				best = mirror;
				bestDistance = distance;
			}
		}
		return best;
	}

	/**
	 * Searches the source's world for another mirror, not the source itself, whose registry bounds
	 * overlap bounds and whose center is nearest the source's center. Mirrors owned by
	 * excludedOwnerId are skipped; a null id excludes nobody.
	 */
	public static IceJutsuEntities.DemonicIceMirrorsEntity findNearestOverlap(IceJutsuEntities.DemonicIceMirrorsEntity source, AxisAlignedBB bounds, UUID excludedOwnerId) {
		if (source == null || bounds == null || !(source.field_70170_p instanceof ServerWorld)) {
			return null;
		}
		Set<IceJutsuEntities.DemonicIceMirrorsEntity> mirrors = ACTIVE.get((ServerWorld) source.field_70170_p);
		if (mirrors == null) {
			return null;
		}
		IceJutsuEntities.DemonicIceMirrorsEntity best = null;
		double bestDistance = Double.MAX_VALUE;
		Vector3d center = source.getMirrorCenterVec();
		for (IceJutsuEntities.DemonicIceMirrorsEntity mirror : mirrors) {
			if (mirror == source || !isUsable(mirror, source.field_70170_p) || (excludedOwnerId != null && excludedOwnerId.equals(mirror.getJutsuOwnerUuid()))) {
				continue;
			}
			if (!mirror.getCollisionBoundsForRegistry().func_72326_a(bounds)) {
				continue;
			}
			double distance = center.func_72436_e(mirror.getMirrorCenterVec());
			// Equal distances prefer the lower entity id.
			if (distance < bestDistance || (distance == bestDistance && (best == null || mirror.func_145782_y() < best.func_145782_y()))) {
				best = mirror;
				bestDistance = distance;
			}
		}
		return best;
	}

	/**
	 * Uses the same tests findPotential prunes on, but only reads the set.
	 */
	private static boolean isUsable(IceJutsuEntities.DemonicIceMirrorsEntity mirror, World world) {
		return mirror != null && mirror.field_70170_p == world && mirror.func_70089_S() && mirror.getMirrorHealth() > 0.0f;
	}

	@SubscribeEvent
	public static void onWorldUnload(WorldEvent.Unload event) {
		if (event.getWorld() instanceof ServerWorld) {
			// Dropping the set on unload stops later lookups from returning mirrors of a world
			// that is gone.
			ACTIVE.remove((ServerWorld) event.getWorld());
		}
	}

	@SubscribeEvent
	public static void onServerStopped(FMLServerStoppedEvent event) {
		// Clears every world, so nothing carries over from one server run to the next.
		ACTIVE.clear();
	}
}
