package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.vector.Vector3d;

/**
 * World-side owner of the Kamui space's data: containment, the deterministic
 * geometry function, the arrival pads and the emitter catalogue.
 *
 * Geometry: a 96×96 footprint, floor/ceiling of void blocks at y167/y241, and
 * void walls on the four footprint sides. Inside the shell:
 *
 * - a central plaza — 17×17 at y212 centred on x5901/z-5902;
 * - freestanding stone pillars with hashed footprints and tops, one optional
 *   pillar per grid cell. Columns near the plaza or on the footprint edge are
 *   never pillars.
 *
 * Every fact derives from {@link #SEED} and the coordinates.
 */
public final class KamuiArenaLayout {
	private KamuiArenaLayout() {
	}

	/**
	 * The builder rebuilds at server start when the saved version differs. Changing the geometry
	 * without raising this leaves built worlds as they are unless a repair runs.
	 */
	public static final int LAYOUT_VERSION = 1;

	// -- footprint (world space, block coordinates) --

	public static final int SIZE = 96;
	/**
	 * Moving the footprint changes the builder's chunk list, which is 49 chunks for these values.
	 */
	public static final int MIN_X = 5853;
	public static final int MIN_Z = -5950;
	public static final int MAX_X = MIN_X + SIZE - 1; // 5948
	public static final int MAX_Z = MIN_Z + SIZE - 1; // -5855

	/** Y of the floor void blocks. */
	public static final int SHELL_FLOOR_Y = 167;
	/** Y of the ceiling void blocks; the interior is 73 blocks tall. */
	public static final int SHELL_CEILING_Y = 241;
	/** Lowest pillar block, directly above the floor. */
	public static final int PILLAR_BASE_Y = 168;

	// -- features shared by the grammar and the emitter catalogue --

	static final int CELL = 9; // pillar grid spacing
	/** Lowest hashed pillar top. */
	static final int MIN_TOP = 186;
	/** Highest hashed pillar top. */
	static final int MAX_TOP = 224;
	/**
	 * Drives the pillars and emitter scatter. Changing it alters geometry just like a layout edit.
	 */
	static final long SEED = 0x6B616D7569L;

	// -- central plaza --

	/** Half-width of the plaza; the plaza is 17×17 columns. */
	public static final int PLAZA_HALF = 8;
	/**
	 * Arrival pads sit at y 213, one block above this.
	 */
	public static final int PLAZA_TOP_Y = 212;

	/** Centre of the plaza. */
	public static final int CENTER_X = 5901;
	public static final int CENTER_Z = -5902;

	/** True when the horizontal position lies over the footprint. */
	public static boolean isInsideFootprint(double x, double z) {
		// Half-open bounds let fractional positions in the last block count. For example, x 5948.9
		// is inside.
		return x >= MIN_X && x < MAX_X + 1 && z >= MIN_Z && z < MAX_Z + 1;
	}

	/** The containment check for the whole arena volume. */
	public static boolean isInsideArena(double x, double y, double z) {
		return isInsideFootprint(x, z) && y >= SHELL_FLOOR_Y && y < SHELL_CEILING_Y + 1;
	}

	/** True for every structural void block: floor, ceiling and the four
	 *  perimeter walls on the footprint edges. */
	public static boolean isShell(int x, int y, int z) {
		return isInsideFootprint(x, z)
				&& (y == SHELL_FLOOR_Y || y == SHELL_CEILING_Y || x == MIN_X || x == MAX_X || z == MIN_Z || z == MAX_Z)
				&& y >= SHELL_FLOOR_Y && y <= SHELL_CEILING_Y;
	}

	/** Column belongs to the plaza platform. */
	public static boolean isPlazaColumn(int x, int z) {
		return Math.abs(x - CENTER_X) <= PLAZA_HALF && Math.abs(z - CENTER_Z) <= PLAZA_HALF;
	}

	/**
	 * Deterministic pillar top for an interior column, or -1 where the column
	 * is not a pillar.
	 */
	public static int columnTop(int x, int z) {
		// Footprint-edge columns are wall, never pillars.
		if (!isInsideFootprint(x, z) || x == MIN_X || x == MAX_X || z == MIN_Z || z == MAX_Z)
			return -1;
		if (isPlazaColumn(x, z))
			return PLAZA_TOP_Y;
		// Keep a two-block ring around the plaza free of pillars.
		if (Math.abs(x - CENTER_X) <= 10 && Math.abs(z - CENTER_Z) <= 10)
			return -1;

		// Cell-local coordinates measured from just inside the wall. Each cell's
		// pillar derives from one hash of the cell coordinates alone.
		int localX = x - MIN_X - 1;
		int localZ = z - MIN_Z - 1;
		int cellX = Math.floorDiv(localX, CELL);
		int cellZ = Math.floorDiv(localZ, CELL);
		long h = hash(cellX, cellZ);
		// Low four bits below 3 leave about 3 of 16 cells empty.
		if ((h & 0xF) < 3)
			return -1; // empty cell

		// h is non-negative, so the remainders are too. Each of the four-bit fields picks one
		// property.
		int width = 3 + (int) ((h >>> 4) % 5); // 3..7 interior blocks
		int depth = 3 + (int) ((h >>> 8) % 5);
		// The offset ranges over 0..CELL-width, so the pillar fits its cell. For example, width 7
		// gives offset 0..2.
		int offsetX = (int) ((h >>> 12) % (CELL - width + 1));
		int offsetZ = (int) ((h >>> 16) % (CELL - depth + 1));
		int inX = localX - cellX * CELL;
		int inZ = localZ - cellZ * CELL;
		if (inX < offsetX || inX >= offsetX + width || inZ < offsetZ || inZ >= offsetZ + depth)
			return -1;

		// Tops range from 186 to 224, 39 possible values.
		return MIN_TOP + (int) ((h >>> 20) % (MAX_TOP - MIN_TOP + 1));
	}

	/** True for stone pillar blocks. */
	public static boolean isPillar(int x, int y, int z) {
		int top = columnTop(x, z);
		return top >= 0 && y >= PILLAR_BASE_Y && y <= top;
	}

	/** True for interior positions that are neither shell nor pillar. */
	public static boolean isOpenAir(int x, int y, int z) {
		return isInsideFootprint(x, z) && y > SHELL_FLOOR_Y && y < SHELL_CEILING_Y && !isShell(x, y, z) && !isPillar(x, y, z);
	}

	// -- arrival spots ---------------------------------------------------------

	/** Arrival positions on top of the plaza: the centre pad first, then a
	 *  ring of radius 5 around it. */
	private static final List<BlockPos> ARRIVAL_PADS = createArrivalPads();

	// Index 0 is the centre pad; the ring fills in after it.
	private static List<BlockPos> createArrivalPads() {
		List<BlockPos> pads = new java.util.ArrayList<>();
		pads.add(new BlockPos(CENTER_X, 213, CENTER_Z));
		// Sixteen evenly spaced angles; rounding duplicates are skipped.
		int ring = 5;
		for (int i = 0; i < 16; i++) {
			double angle = 2 * Math.PI * i / 16;
			// Radius 5 keeps the ring inside the 8-block plaza half-width.
			int px = CENTER_X + (int) Math.round(Math.cos(angle) * ring);
			int pz = CENTER_Z + (int) Math.round(Math.sin(angle) * ring);
			BlockPos pad = new BlockPos(px, 213, pz);
			if (!pads.contains(pad))
				pads.add(pad);
		}
		return java.util.Collections.unmodifiableList(pads);
	}

	/** Distinct arrival pads. */
	public static List<BlockPos> getArrivalPads() {
		return ARRIVAL_PADS;
	}

	public static Vector3d arrivalPosition(int shadowIndex) {
		// floorMod wraps any index, so -1 selects the last pad.
		BlockPos pad = ARRIVAL_PADS.get(Math.floorMod(shadowIndex, ARRIVAL_PADS.size()));
		return new Vector3d(pad.func_177958_n() + 0.5, pad.func_177956_o(), pad.func_177952_p() + 0.5);
	}

	/** Arrivals face the plaza centre, so yaw is a pure function of the pad. */
	public static float arrivalYaw(int shadowIndex) {
		Vector3d pos = arrivalPosition(shadowIndex);
		double dx = CENTER_X + 0.5 - pos.field_72450_a;
		double dz = CENTER_Z + 0.5 - pos.field_72449_c;
		// The centre pad has no direction to the centre, so it gets yaw 0.
		if (dx * dx + dz * dz < 1.0e-4)
			return 0f;
		// atan2(-dx, dz) follows the Minecraft convention where yaw 0 faces +z.
		return (float) Math.toDegrees(Math.atan2(-dx, dz));
	}

	// ========================================================================
	// Chakra emitters
	// ========================================================================

	/** One chakra emitter: a stream origin and the (unit) direction it fires. */
	public static final class Emitter {
		public final Vector3d origin;
		public final Vector3d direction;

		Emitter(Vector3d origin, Vector3d direction) {
			this.origin = origin;
			this.direction = direction;
		}
	}

	// Sixteen high emitters on a ring around the plaza, plus up to eight low
	// emitters at hashed positions that have clearance in front of them.
	/** Y of the high emitters' origins. */
	public static final int HIGH_EMITTER_Y = SHELL_FLOOR_Y + 62; // 229
	static final int HIGH_EMITTER_RADIUS = 38;
	static final int HIGH_EMITTER_COUNT = 16;
	static final int LOW_EMITTER_COUNT = 8;
	/** Open distance required in front of a low emitter. */
	public static final int EMITTER_CLEARANCE = 6;

	private static final List<Emitter> EMITTERS = createEmitters();
	private static final List<BlockPos> STRIKE_POINTS = createStrikePoints();

	/** Every chakra emitter the space carries (16 high + every low slot found). */
	public static List<Emitter> getEmitters() {
		return EMITTERS;
	}

	/** Ground cells with two blocks of open air, in x then z order. */
	public static List<BlockPos> getStrikePoints() {
		return STRIKE_POINTS;
	}

	private static List<Emitter> createEmitters() {
		List<Emitter> emitters = new java.util.ArrayList<>();
		// High emitters: on a ring around the plaza, aimed at the plaza centre
		// with a little hashed scatter.
		for (int i = 0; i < HIGH_EMITTER_COUNT; i++) {
			double angle = 2 * Math.PI * (i + 0.5) / HIGH_EMITTER_COUNT;
			long h = hash(1000 + i, 77);
			Vector3d origin = new Vector3d(CENTER_X + 0.5 + Math.cos(angle) * HIGH_EMITTER_RADIUS, HIGH_EMITTER_Y + 0.5,
					CENTER_Z + 0.5 + Math.sin(angle) * HIGH_EMITTER_RADIUS);
			// (h & 31) - 15.5 spans -15.5..15.5, times 0.9 gives up to about ±14 blocks of
			// scatter.
			double aimX = (CENTER_X + 0.5) + ((h & 31) - 15.5) * 0.9;
			double aimZ = (CENTER_Z + 0.5) + (((h >>> 5) & 31) - 15.5) * 0.9;
			// Aim heights run from 213.5 down to 206.5.
			double aimY = PLAZA_TOP_Y + 1.5 - ((h >>> 10) & 7);
			emitters.add(new Emitter(origin, new Vector3d(aimX, aimY, aimZ).func_178788_d(origin).func_72432_b()));
		}
		// Low emitters: try hashed slots until enough have clearance, up to a
		// fixed number of attempts.
		int added = 0;
		// Capped at 4096 attempts, so fewer than eight low emitters can result.
		for (int i = 0; added < LOW_EMITTER_COUNT && i < 4096; i++) {
			long h = hash(5000 + i, 91);
			// h % 90 gives 0..89, keeping origins at least three blocks from each wall.
			int ox = MIN_X + 3 + (int) (h % (SIZE - 6));
			int oz = MIN_Z + 3 + (int) ((h >>> 16) % (SIZE - 6));
			int oy = SHELL_FLOOR_Y + 3; // 170
			Vector3d origin = new Vector3d(ox + 0.5, oy + 0.5, oz + 0.5);
			Vector3d direction = new Vector3d(CENTER_X + 0.5 - origin.field_72450_a, 0, CENTER_Z + 0.5 - origin.field_72449_c)
					.func_72432_b();
			// Rejects a direction that failed to normalise, which happens when the origin is on
			// the centre column.
			if (direction.func_189985_c() < 0.5 || !hasClearance(origin, direction, EMITTER_CLEARANCE))
				continue; // aimed into a structure, not into open arena
			emitters.add(new Emitter(origin, direction));
			added++;
		}
		return java.util.Collections.unmodifiableList(emitters);
	}

	static boolean hasClearance(Vector3d origin, Vector3d direction, int blocks) {
		// Samples every half block, 13 points for 6 blocks. Each point needs open air one block
		// above and below.
		for (double step = 0.0; step <= blocks; step += 0.5) {
			Vector3d point = origin.func_178787_e(direction.func_186678_a(step));
			int x = (int) Math.floor(point.field_72450_a);
			int y = (int) Math.floor(point.field_72448_b);
			int z = (int) Math.floor(point.field_72449_c);
			if (!isOpenAir(x, y, z) || !isOpenAir(x, y + 1, z) || !isOpenAir(x, y - 1, z))
				return false;
		}
		return true;
	}

	private static List<BlockPos> createStrikePoints() {
		List<BlockPos> points = new java.util.ArrayList<>();
		for (int x = MIN_X + 1; x < MAX_X; x++) {
			for (int z = MIN_Z + 1; z < MAX_Z; z++) {
				int top = columnTop(x, z);
				// One above a pillar or plaza top, otherwise the first block above the floor.
				int y = top >= 0 ? top + 1 : PILLAR_BASE_Y;
				if (isOpenAir(x, y, z) && isOpenAir(x, y + 1, z))
					points.add(new BlockPos(x, y, z));
			}
		}
		return java.util.Collections.unmodifiableList(points);
	}

	/** Murmur3-style 64-bit finaliser over the seeded coordinates. */
	static long hash(int cellX, int cellZ) {
		// The int is widened to long before multiplying, so negative cells hash without overflow
		// surprises.
		long h = SEED ^ (cellX * 0x9E3779B97F4A7C15L) ^ (cellZ * 0xC2B2AE3D27D4EB4FL);
		h ^= h >>> 33;
		h *= 0xFF51AFD7ED558CCDL;
		h ^= h >>> 33;
		h *= 0xC4CEB9FE1A85EC53L;
		h ^= h >>> 33;
		// Clearing the sign bit keeps every % on the result non-negative.
		return h & 0x7FFFFFFFFFFFFFFFL;
	}
}
