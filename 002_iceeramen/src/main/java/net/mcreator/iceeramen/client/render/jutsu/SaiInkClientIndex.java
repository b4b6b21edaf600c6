/*
 * Keeps a static client-side record of the ink flush entities and tile entities in one world. Join
 * and leave events and observe feed it, and it is cleared when that world unloads or an entity or
 * query from a different world arrives. The tiles and owner queries first call refresh, which
 * rebuilds the per-chunk tile lists and the map of pouring owners. A rebuild happens only when
 * something changed or the world's tick counter has moved since the last one. The revision counter
 * rises on every change, so callers can tell when data built from the index is stale.
 */
package net.mcreator.iceeramen.client.render.jutsu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.mcreator.iceeramen.systems.jutsu.SaiInkFlushEntity;
import net.mcreator.iceeramen.systems.jutsu.SaiInkFlushSurface;
import net.mcreator.iceeramen.systems.jutsu.SaiInkFlushTileEntity;
import net.minecraft.entity.Entity;
import net.minecraft.util.math.MathHelper;
import net.minecraft.world.World;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.EntityJoinWorldEvent;
import net.minecraftforge.event.entity.EntityLeaveWorldEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-side index of ink flush entities and tile entities for rendering. Entities are tracked on join and
 * leave; the per-chunk tile lists and pouring owners are rebuilt at most once per world tick unless changed.
 */
@Mod.EventBusSubscriber(modid = "iceeramen", value = Dist.CLIENT)
public final class SaiInkClientIndex {
	/**
	 * The world every tracked entry belongs to; null after clear, and switching to another world
	 * always clears everything first.
	 */
	private static World world;
	/**
	 * Insertion order is kept, so when several pouring flushes share an owner id, the one tracked
	 * first ends up in OWNERS.
	 */
	private static final Set<Entity> TRACKED = new LinkedHashSet<>();
	/**
	 * Chunk key from SaiInkFlushSurface.tileKey mapped to that chunk's tile entities; rebuilt from
	 * TRACKED on each refresh.
	 */
	private static final Map<Long, List<SaiInkFlushTileEntity>> TILES = new HashMap<>();
	/**
	 * Owner entity id mapped to the first pouring flush found for it in TRACKED order.
	 */
	private static final Map<Integer, SaiInkFlushEntity> OWNERS = new HashMap<>();
	/**
	 * Long.MIN_VALUE means no rebuild yet, so the first refresh cannot match the current tick and
	 * skip.
	 */
	private static long checkedTick = Long.MIN_VALUE;
	private static long revision;
	/**
	 * Forces a rebuild even within a tick that was already checked.
	 */
	private static boolean dirty;

	private SaiInkClientIndex() {
	}

	@SubscribeEvent
	public static void join(EntityJoinWorldEvent event) {
		if (event.getWorld().func_201670_d())
			observe(event.getEntity());
	}

	@SubscribeEvent
	public static void leave(EntityLeaveWorldEvent event) {
		// Only a removal of a tracked entity counts as a change; leaves from other worlds or of
		// untracked entities change nothing.
		if (event.getWorld() == world && TRACKED.remove(event.getEntity())) {
			dirty = true;
			revision++;
		}
	}

	@SubscribeEvent
	public static void unload(WorldEvent.Unload event) {
		if (event.getWorld() == world)
			clear();
	}

	public static void clear() {
		TRACKED.clear();
		TILES.clear();
		OWNERS.clear();
		world = null;
		checkedTick = Long.MIN_VALUE;
		revision++;
		dirty = true;
	}

	/**
	 * Adds a flush entity or tile entity to the tracked set, resetting the index when it belongs to another world.
	 */
	public static void observe(Entity entity) {
		if (!(entity instanceof SaiInkFlushTileEntity) && !(entity instanceof SaiInkFlushEntity))
			return;
		// An entity from a different world discards all state before tracking starts over.
		if (world != entity.field_70170_p) {
			clear();
			world = entity.field_70170_p;
		}
		// Adding a duplicate leaves dirty and revision untouched.
		if (TRACKED.add(entity)) {
			dirty = true;
			revision++;
		}
	}

	private static void refresh(World requested) {
		if (world != requested) {
			clear();
			world = requested;
		}
		long tick = requested.func_82737_E();
		// Without a change, lists are rebuilt at most once per world tick.
		if (!dirty && checkedTick == tick)
			return;
		checkedTick = tick;
		dirty = false;
		TILES.clear();
		OWNERS.clear();
		// Entries are only pruned here: those failing func_70089_S or now in another world are
		// dropped.
		TRACKED.removeIf(stale -> !stale.func_70089_S() || stale.field_70170_p != requested);
		for (Entity entity : TRACKED) {
			if (entity instanceof SaiInkFlushTileEntity) {
				// Floor then shift by 4 gives the chunk: x = -0.5 floors to -1, and -1 >> 4 = -1;
				// x = 17.3 gives 17 >> 4 = 1.
				long key = SaiInkFlushSurface.tileKey(MathHelper.func_76128_c(entity.func_226277_ct_()) >> 4,
						MathHelper.func_76128_c(entity.func_226281_cx_()) >> 4);
				TILES.computeIfAbsent(key, ignored -> new ArrayList<>()).add((SaiInkFlushTileEntity) entity);
			} else {
				SaiInkFlushEntity cast = (SaiInkFlushEntity) entity;
				if (cast.isPouring())
					OWNERS.putIfAbsent(cast.getOwnerEntityId(), cast);
			}
		}
		// Sorting by func_145782_y makes each chunk's order independent of join order.
		for (List<SaiInkFlushTileEntity> members : TILES.values())
			members.sort((first, second) -> Integer.compare(first.func_145782_y(), second.func_145782_y()));
	}

	/**
	 * Returns the tile entities in one chunk, ordered by entity id. The list may be empty.
	 */
	public static List<SaiInkFlushTileEntity> tiles(World requested, int x, int z) {
		refresh(requested);
		// Missing chunks give the shared immutable empty list; otherwise the live internal list,
		// replaced by the next rebuild.
		return TILES.getOrDefault(SaiInkFlushSurface.tileKey(x, z), Collections.emptyList());
	}

	public static SaiInkFlushEntity owner(World requested, int id) {
		refresh(requested);
		// Null when no pouring flush has this owner id.
		return OWNERS.get(id);
	}

	public static long revision() {
		return revision;
	}
}
