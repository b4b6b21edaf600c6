/*
 * Keeps a set of ink cells spread over block columns by a bounded breadth-first flood from a seed
 * point. Each cell is keyed by its packed block position and indexed by 16x16 tile and by two
 * expiry ticks. The refresh methods flood outward, asking a caller's Sampler for neighbour heights
 * and flow permission, and cache both answers per column so that invalidate can drop them when a
 * column changes. put and remove keep the cell map, tiles, both expiry indexes, dirty tiles and
 * the revision counter in step. Callers drain changed tiles with takeDirtyTiles and poll the two
 * expiry methods with the current tick.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.BiPredicate;

import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.vector.Vector3d;

public final class SaiInkFlushSurface {
	public static final int WET_TICKS = 160, MAX_PROBES_PER_REFRESH = 1024, MAX_EDGE_CHECKS_PER_REFRESH = 1024, MAX_CELLS = 164_000, GROWTH_TICKS = 20;
	public static final double MAX_RADIUS = 15;
	/**
	 * Bounds both the probe cache and the edge cache; reaching it clears the whole cache and its
	 * column index instead of evicting single entries.
	 */
	private static final int MAX_CACHED_EDGES = MAX_CELLS * 2;
	/**
	 * A neighbour is accepted only if it rises at most UP_STEP or drops at most DOWN_STEP blocks
	 * from the source surface.
	 */
	private static final double UP_STEP = 1.05, DOWN_STEP = 4.05;

	@FunctionalInterface
	public interface Sampler {
		/**
		 * Returns the surface height of column x,z as reached from sourceY; a non-finite result
		 * blocks flow into that column.
		 */
		double surface(int x, int z, double sourceY);

		/**
		 * The default allows every edge; each answer is cached per edge until its columns are
		 * invalidated.
		 */
		default boolean canFlow(Cell source, Cell target) {
			return true;
		}
	}

	public static final class Cell {
		public final int x, z;
		public final int recedeTicks;
		public final double surfaceY;
		public final long expiresAt;

		public Cell(int x, int z, double surfaceY, long expiresAt) {
			this(x, z, surfaceY, expiresAt, 0);
		}

		public Cell(int x, int z, double surfaceY, long expiresAt, int recedeTicks) {
			// Rejects heights outside 0..256.01, horizontal coordinates beyond 30,000,000, and
			// recede values outside 0..GROWTH_TICKS; the expiresAt bound keeps visualExpiresAt
			// from overflowing.
			if (!Double.isFinite(surfaceY) || surfaceY < 0 || surfaceY > 256.01 || expiresAt < 0 || recedeTicks < 0 || recedeTicks > GROWTH_TICKS || expiresAt > Long.MAX_VALUE - recedeTicks || Math.abs((long) x) > 30_000_000 || Math.abs((long) z) > 30_000_000)
				throw new IllegalArgumentException("Invalid Ink Flush surface.");
			this.x = x;
			this.z = z;
			this.surfaceY = surfaceY;
			this.expiresAt = expiresAt;
			this.recedeTicks = recedeTicks;
		}

		/**
		 * For example, expiresAt 1160 with recedeTicks 5 gives 1165.
		 */
		public long visualExpiresAt() {
			return expiresAt + recedeTicks;
		}

		public long key() {
			// Subtracting 1.0E-5 puts a surface at exactly 65.0 into block 64, so two cells in one
			// column share a key only when their surfaces fall in the same block.
			return new BlockPos(x, floor(surfaceY - 1.0E-5), z).func_218275_a();
		}

		public long tileKey() {
			// The arithmetic shift groups blocks into 16-wide tiles, so x = -1 lands in tile -1,
			// not 0.
			return SaiInkFlushSurface.tileKey(x >> 4, z >> 4);
		}

		public AxisAlignedBB protectionBounds() {
			return new AxisAlignedBB(x, surfaceY - 0.05, z, x + 1, surfaceY + 2, z + 1);
		}

		public Vector3d center() {
			return new Vector3d(x + 0.5, surfaceY, z + 0.5);
		}
	}

	/**
	 * Holds the live cells in insertion order; tiles, expiry and visualExpiry must mirror this map
	 * at all times.
	 */
	private final Map<Long, Cell> cells = new LinkedHashMap<>();
	private final Map<Long, Map<Long, Cell>> tiles = new HashMap<>();
	/**
	 * Caches sampled heights keyed by neighbour column with the source height, in sixteenths,
	 * packed into the Y slot.
	 */
	private final Map<Long, Double> probes = new HashMap<>();
	private final Map<Long, Set<Long>> probesByColumn = new HashMap<>();
	private final Map<Edge, Boolean> edges = new HashMap<>();
	private final Map<Long, Set<Edge>> edgesByColumn = new HashMap<>();
	/**
	 * Both map a deadline tick to the cell keys due at it; empty buckets are removed so firstKey
	 * is always a real deadline.
	 */
	private final TreeMap<Long, Set<Long>> expiry = new TreeMap<>(), visualExpiry = new TreeMap<>();
	private final Set<Long> dirtyTiles = new LinkedHashSet<>();
	/**
	 * Increments when a cell is added, changes height or is removed, but not when a cell is re-put
	 * at the same height.
	 */
	private long revision;

	/**
	 * The pair is stored in key order so A to B and B to A share one cache entry. Exact heights
	 * join the equality because a key records only the block, not the exact surface.
	 */
	private static final class Edge {
		final long first, second, firstHeight, secondHeight, firstColumn, secondColumn;
		Edge(Cell from, Cell to) {
			Cell a = from.key() < to.key() ? from : to;
			Cell b = a == from ? to : from;
			first = a.key();
			second = b.key();
			firstHeight = Double.doubleToLongBits(a.surfaceY);
			secondHeight = Double.doubleToLongBits(b.surfaceY);
			firstColumn = columnKey(a.x, a.z);
			secondColumn = columnKey(b.x, b.z);
		}
		@Override
		public boolean equals(Object other) {
			if (!(other instanceof Edge)) return false;
			Edge edge = (Edge) other;
			return first == edge.first && second == edge.second
				&& firstHeight == edge.firstHeight && secondHeight == edge.secondHeight;
		}
		@Override
		public int hashCode() {
			int result = Long.hashCode(first);
			result = 31 * result + Long.hashCode(second);
			result = 31 * result + Long.hashCode(firstHeight);
			return 31 * result + Long.hashCode(secondHeight);
		}
	}

	public Collection<Cell> getCells() {
		return Collections.unmodifiableCollection(cells.values());
	}

	public Collection<Cell> tile(long key) {
		Map<Long, Cell> tile = tiles.get(key);
		return tile == null ? Collections.emptyList() : Collections.unmodifiableCollection(tile.values());
	}

	public Set<Long> tileKeys() {
		return Collections.unmodifiableSet(tiles.keySet());
	}

	public long revision() {
		return revision;
	}

	public boolean isEmpty() {
		return cells.isEmpty();
	}

	/**
	 * Returns a copy and clears the set, so each dirty tile is handed out once.
	 */
	public Set<Long> takeDirtyTiles() {
		Set<Long> result = new LinkedHashSet<>(dirtyTiles);
		dirtyTiles.clear();
		return result;
	}

	public void refresh(Vector3d center, double radius, long now, Sampler sampler) {
		refresh(center, radius, now, sampler, (x, z) -> true);
	}

	public void refresh(Vector3d center, double radius, long now, Sampler sampler, BiPredicate<Integer, Integer> loaded) {
		// Samples the seed column's surface from the seed's own Y.
		refreshFrom(center, center, radius, now, sampler, loaded, false);
	}

	public void refreshFrom(Vector3d center, Vector3d seedPosition, double radius, long now, Sampler sampler, BiPredicate<Integer, Integer> loaded) {
		// Trusts the seed Y as given instead of sampling it.
		refreshFrom(center, seedPosition, radius, now, sampler, loaded, true);
	}

	private void refreshFrom(Vector3d center, Vector3d seedPosition, double radius, long now, Sampler sampler, BiPredicate<Integer, Integer> loaded, boolean validatedSeed) {
		// Invalid input silently does nothing; the bound on now keeps now + WET_TICKS +
		// GROWTH_TICKS from overflowing.
		if (!finite(center) || !finite(seedPosition) || !Double.isFinite(radius) || radius < 0 || radius > 15.001 || now < 0 || now > Long.MAX_VALUE - WET_TICKS - GROWTH_TICKS || sampler == null || loaded == null) return;
		ArrayDeque<Cell> frontier = new ArrayDeque<>();
		Set<Long> visited = new HashSet<>();
		int x = floor(seedPosition.field_72450_a), z = floor(seedPosition.field_72449_c);
		if (!loaded.test(x, z)) return;
		double seed = validatedSeed ? seedPosition.field_72448_b : sampler.surface(x, z, seedPosition.field_72448_b);
		if (!Double.isFinite(seed) || seed < 0 || seed > 256.01) return;
		frontier.add(deposit(x, z, seed, now, center));
		int usedProbes = 0, usedEdges = 0;
		// Breadth-first flood over neighbouring columns, bounded by radius and per-refresh budgets
		while (!frontier.isEmpty()) {
			Cell cell = frontier.removeFirst();
			// A key can be queued more than once before it is processed, so later copies are
			// dropped here.
			if (!visited.add(cell.key())) continue;
			// Past the cell cap, existing cells are still refreshed but no new ones are added.
			if (cells.size() >= MAX_CELLS && !cells.containsKey(cell.key())) continue;
			put(cell);
			for (int side = 0; side < 4; side++) {
				int nx = cell.x + (side == 0 ? 1 : side == 1 ? -1 : 0), nz = cell.z + (side == 2 ? 1 : side == 3 ? -1 : 0);
				double dx = nx + 0.5 - center.field_72450_a, dz = nz + 0.5 - center.field_72449_c;
				// Distance is measured from the neighbour's column centre to center, not to the
				// seed. With center at x 0.5 and radius 15, column 15 gives dx 15 and is kept,
				// while column 16 gives dx 16 and is skipped.
				if (dx * dx + dz * dz > radius * radius || !loaded.test(nx, nz)) continue;
				// A source surface at 64.3 is stored as round(1028.8) = 1029 in the Y slot, capped
				// at 4095.
				long probe = new BlockPos(nx, Math.min(4095, (int) Math.round(cell.surfaceY * 16)), nz).func_218275_a();
				Double sampled = probes.get(probe);
				if (sampled == null) {
					// Only uncached samples count against the budget; an over-budget neighbour is
					// skipped, but the loop continues so cached neighbours can still flow.
					if (++usedProbes > MAX_PROBES_PER_REFRESH) continue;
					sampled = sampler.surface(nx, nz, cell.surfaceY);
					if (probes.size() >= MAX_CACHED_EDGES) {
						probes.clear();
						probesByColumn.clear();
					}
					probes.put(probe, sampled);
					probesByColumn.computeIfAbsent(columnKey(nx, nz), ignored -> new HashSet<>()).add(probe);
				}
				// From a source at 64.0, a neighbour at 65.05 passes, one at 65.1 fails, and one
				// at 60.0 passes.
				if (!Double.isFinite(sampled) || sampled - cell.surfaceY > UP_STEP || cell.surfaceY - sampled > DOWN_STEP) continue;
				// A fresh cell is built even if the key already exists, so flooding renews the
				// expiry of reached cells.
				Cell neighbor = deposit(nx, nz, sampled, now, center);
				if (visited.contains(neighbor.key())) continue;
				Edge edge = new Edge(cell, neighbor);
				Boolean connected = edges.get(edge);
				if (connected == null) {
					if (++usedEdges > MAX_EDGE_CHECKS_PER_REFRESH) continue;
					connected = sampler.canFlow(cell, neighbor);
					if (edges.size() >= MAX_CACHED_EDGES) {
						edges.clear();
						edgesByColumn.clear();
					}
					edges.put(edge, connected);
					edgesByColumn.computeIfAbsent(edge.firstColumn, ignored -> new HashSet<>()).add(edge);
					edgesByColumn.computeIfAbsent(edge.secondColumn, ignored -> new HashSet<>()).add(edge);
				}
				// Neighbours are marked visited only when dequeued, so several sources may queue
				// the same key.
				if (connected) frontier.add(neighbor);
			}
		}
	}

	private static Cell deposit(int x, int z, double surfaceY, long now, Vector3d center) {
		double distance = Math.hypot(x + 0.5 - center.field_72450_a, z + 0.5 - center.field_72449_c);
		// Cells nearer the centre linger longer: distance 0 gives 20, 7.5 gives ceil(10) = 10, and
		// 15 or more is clamped to 1.
		int recede = Math.max(1, Math.min(GROWTH_TICKS, (int) Math.ceil(GROWTH_TICKS * (1.0 - distance / MAX_RADIUS))));
		return new Cell(x, z, surfaceY, now + WET_TICKS, recede);
	}

	private void put(Cell cell) {
		// The old deadlines are removed before the new ones are indexed, because re-putting a cell
		// normally moves both deadlines.
		Cell previous = cells.put(cell.key(), cell);
		if (previous != null) {
			removeExpiryKey(expiry, previous.expiresAt, previous.key());
			removeExpiryKey(visualExpiry, previous.visualExpiresAt(), previous.key());
		}
		expiry.computeIfAbsent(cell.expiresAt, ignored -> new HashSet<>()).add(cell.key());
		visualExpiry.computeIfAbsent(cell.visualExpiresAt(), ignored -> new HashSet<>()).add(cell.key());
		tiles.computeIfAbsent(cell.tileKey(), ignored -> new LinkedHashMap<>()).put(cell.key(), cell);
		dirtyTiles.add(cell.tileKey());
		if (previous == null || previous.surfaceY != cell.surfaceY) revision++;
	}

	public void expire(long now) {
		// Each deadline is checked against the cell now stored under the key, so only a cell whose
		// own deadline has passed is removed. Removal also drops that cell's visual deadline
		// entry.
		while (!expiry.isEmpty() && expiry.firstKey() <= now)
			for (long key : expiry.pollFirstEntry().getValue()) {
				Cell cell = cells.get(key);
				if (cell != null && cell.expiresAt <= now) remove(cell);
			}
	}

	public void expireVisuals(long now) {
		while (!visualExpiry.isEmpty() && visualExpiry.firstKey() <= now) {
			for (long key : visualExpiry.pollFirstEntry().getValue()) {
				Cell cell = cells.get(key);
				if (cell != null && cell.visualExpiresAt() <= now) remove(cell);
			}
		}
	}

	private static void removeExpiryKey(TreeMap<Long, Set<Long>> index, long deadline, long key) {
		Set<Long> bucket = index.get(deadline);
		if (bucket == null) return;
		bucket.remove(key);
		if (bucket.isEmpty()) index.remove(deadline);
	}

	private void remove(Cell cell) {
		cells.remove(cell.key());
		removeExpiryKey(expiry, cell.expiresAt, cell.key());
		removeExpiryKey(visualExpiry, cell.visualExpiresAt(), cell.key());
		Map<Long, Cell> tile = tiles.get(cell.tileKey());
		if (tile != null) {
			tile.remove(cell.key());
			if (tile.isEmpty()) tiles.remove(cell.tileKey());
		}
		dirtyTiles.add(cell.tileKey());
		revision++;
	}

	/**
	 * Clears probes and edges in the 3x3 block of columns around x,z, because probes for a column
	 * are taken from its neighbours and edges span adjacent columns. Only cells in the exact
	 * column x,z are then removed.
	 */
	public void invalidate(int x, int z) {
		for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
			long column = columnKey(x + dx, z + dz);
			Set<Long> affected = probesByColumn.remove(column);
			if (affected != null) for (long key : affected) probes.remove(key);
			Set<Edge> affectedEdges = edgesByColumn.remove(column);
			if (affectedEdges == null) continue;
			for (Edge edge : affectedEdges) {
				edges.remove(edge);
				removeEdgeIndex(edge.firstColumn, edge);
				removeEdgeIndex(edge.secondColumn, edge);
			}
		}
		Map<Long, Cell> tile = tiles.get(tileKey(x >> 4, z >> 4));
		if (tile == null) return;
		// Iterates a copy, because remove edits this tile map.
		for (Cell cell : new ArrayList<>(tile.values()))
			if (cell.x == x && cell.z == z) remove(cell);
	}

	private void removeEdgeIndex(long column, Edge edge) {
		Set<Edge> indexed = edgesByColumn.get(column);
		if (indexed == null) return;
		indexed.remove(edge);
		if (indexed.isEmpty()) edgesByColumn.remove(column);
	}

	private static boolean finite(Vector3d point) {
		return point != null && Double.isFinite(point.field_72450_a) && Double.isFinite(point.field_72448_b) && Double.isFinite(point.field_72449_c);
	}

	public static Vector3d follow(Vector3d previous, Vector3d owner) {
		// Each call moves 25% toward the owner and then clamps horizontal lag to 6 blocks. For
		// example, from x 0 toward an owner at x 20, the step reaches 5, the lag of 15 exceeds 6,
		// so x becomes 14; Y always takes the owner's Y.
		Vector3d next = previous.func_178787_e(owner.func_178788_d(previous).func_186678_a(0.25));
		Vector3d lag = owner.func_178788_d(next);
		double horizontal = Math.hypot(lag.field_72450_a, lag.field_72449_c);
		if (horizontal > 6) next = new Vector3d(owner.field_72450_a - lag.field_72450_a * 6 / horizontal, next.field_72448_b, owner.field_72449_c - lag.field_72449_c * 6 / horizontal);
		return new Vector3d(next.field_72450_a, owner.field_72448_b, next.field_72449_c);
	}

	public static double radius(long age) {
		// Grows linearly over GROWTH_TICKS: age 10 gives 7.5, negative ages give 0, and ages of 20
		// or more give 15.
		return MAX_RADIUS * Math.min(1, Math.max(0, age / (double) GROWTH_TICKS));
	}

	public static long tileKey(int x, int z) {
		// x fills the high 32 bits and z the low 32 bits; masking z stops a negative z from
		// flipping the high bits. tileX and tileZ reverse this, and block columns reuse the same
		// packing.
		return ((long) x << 32) ^ ((long) z & 0xFFFF_FFFFL);
	}

	private static long columnKey(int x, int z) {
		return tileKey(x, z);
	}

	public static int tileX(long key) {
		return (int) (key >> 32);
	}

	public static int tileZ(long key) {
		return (int) key;
	}

	private static int floor(double number) {
		// Math.floor rounds negatives down, so -0.5 gives -1, where a plain cast would give 0.
		return (int) Math.floor(number);
	}
}
