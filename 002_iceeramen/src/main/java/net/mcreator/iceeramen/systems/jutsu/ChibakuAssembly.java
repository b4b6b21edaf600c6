/*
 * Builds a layout of rock chunks and loose fragments for an assembled sphere from a seed and
 * ChibakuTerrain, then answers pose queries for any tick. The constructor partitions the cell body
 * into regions, turns each region into a Chunk with blocks borrowed from terrain groups, schedules
 * launch and arrival ticks, and flags outer chunks as ejected. pose moves a chunk from its terrain
 * source onto the spinning sphere; impactPose and fragmentPose continue from there after impact
 * with ballistic motion. The constructor sets each Chunk's mutable launch, arrival and ejected
 * fields after creating it, and the pose methods read them.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import net.minecraft.util.math.vector.Vector3d;

public final class ChibakuAssembly {
	/**
	 * Scale from integer cell coordinates to position units; chunk centers and block offsets are
	 * both multiplied by it.
	 */
	public static final double BLOCK_SIZE = 1.8461538461538463D;
	public static final int MAX_EJECTED = 64;
	public static final int FRAGMENTS = 64;
	/**
	 * ballistic stops advancing past this age, and fragmentFade has reached zero by then.
	 */
	public static final int EJECTION_TICKS = 120;

	public final List<Chunk> chunks;
	public final List<Fragment> fragments;

	/**
	 * Throws IllegalArgumentException for terrain with no groups; an empty body makes
	 * Collections.max throw NoSuchElementException in the split loop.
	 */
	public ChibakuAssembly(int seed, ChibakuTerrain terrain) {
		if (terrain.groups.isEmpty())
			throw new IllegalArgumentException("Assembly needs terrain");
		List<ChibakuTerrain.Cell> body = ChibakuTerrain.body(seed, 7);
		int regionCount = Math.min(96, body.size());
		// nearest holds each cell's squared distance to the closest seed chosen so far, and owner
		// holds that seed's region index.
		int[] nearest = new int[body.size()];
		int[] owner = new int[body.size()];
		Arrays.fill(nearest, Integer.MAX_VALUE);
		List<List<ChibakuTerrain.Cell>> regions = new ArrayList<>();
		int seedIndex = 0;
		// Farthest-point sampling: each new region starts at the cell farthest from all previous region seeds
		for (int i = 0; i < regionCount; i++) {
			regions.add(new ArrayList<>());
			ChibakuTerrain.Cell center = body.get(seedIndex);
			for (int j = 0; j < body.size(); j++) {
				ChibakuTerrain.Cell cell = body.get(j);
				int d = square(cell.x - center.x) + square(cell.y - center.y) + square(cell.z - center.z);
				// Strict less-than keeps a cell equidistant from two seeds in the earlier region.
				if (d < nearest[j]) {
					nearest[j] = d;
					owner[j] = i;
				}
			}
			// The next seed is the cell with the largest nearest distance, ties going to the
			// lowest index; the first seed is always cell 0.
			seedIndex = 0;
			for (int j = 1; j < body.size(); j++)
				if (nearest[j] > nearest[seedIndex])
					seedIndex = j;
		}
		for (int i = 0; i < body.size(); i++)
			regions.get(owner[i]).add(body.get(i));
		// Split single cells off the largest regions until there are enough chunks
		while (regions.size() < 128) {
			List<ChibakuTerrain.Cell> region = Collections.max(regions, Comparator.comparingInt(List::size));
			if (region.size() < 2)
				break;
			// Stops at 128 regions or once the largest region is a single cell. The split cell has
			// the largest 3x+2y+z, so (2,1,0), scoring 8, is taken before (0,0,5), scoring 5.
			ChibakuTerrain.Cell cell = Collections.max(region,
					Comparator.comparingInt(value -> value.x * 3 + value.y * 2 + value.z));
			region.remove(cell);
			regions.add(new ArrayList<>(Collections.singletonList(cell)));
		}
		// One Random drives all later draws in a fixed order: the Chunk constructors, then arrival
		// and launch jitter, then fragments. Reordering these loops changes every value drawn
		// afterwards.
		Random random = new Random(seed ^ 0x43A112);
		List<Chunk> result = new ArrayList<>();
		for (int i = 0; i < regions.size(); i++) {
			List<ChibakuTerrain.Cell> region = regions.get(i);
			Vector3d center = Vector3d.field_186680_a;
			for (ChibakuTerrain.Cell cell : region)
				center = center.func_72441_c(cell.x, cell.y, cell.z);
			// Mean cell position in world units: cells (0,0,0) and (2,0,0) give (1,0,0) times
			// BLOCK_SIZE.
			center = center.func_186678_a(BLOCK_SIZE / region.size());
			// Terrain groups are reused round-robin by region index, and pieces round-robin by
			// cell index.
			ChibakuTerrain.Group source = terrain.groups.get(i % terrain.groups.size());
			List<Block> blocks = new ArrayList<>();
			for (int j = 0; j < region.size(); j++) {
				ChibakuTerrain.Cell cell = region.get(j);
				blocks.add(new Block(new Vector3d(cell.x, cell.y, cell.z).func_186678_a(BLOCK_SIZE).func_178788_d(center),
						source.pieces.get(j % source.pieces.size()).state));
			}
			result.add(new Chunk(i, center, Vector3d.func_237489_a_(source.source), blocks, random));
		}
		// The key is distance from center plus a sine wobble on x of amplitude 1.8 and the chunk's
		// random bias of up to 1.8, so nearer chunks mostly come first but neighbours interleave.
		result.sort(Comparator.comparingDouble(
				chunk -> chunk.center.func_72433_c() + Math.sin(chunk.center.field_72450_a * 0.35D + (seed % 19)) * 1.8D
						+ chunk.orderBias));
		for (int i = 0; i < result.size(); i++) {
			Chunk chunk = result.get(i);
			// With 128 chunks, index 0 gets 132 plus jitter of -7 to 7, clamped to at least 130;
			// index 64 gets about 262; index 127 gets 390 plus jitter, clamped to at most 390.
			chunk.arrival = Math.min(390, Math.max(130,
					132 + (int) (258.0D * i / Math.max(1, result.size() - 1)) + random.nextInt(15) - 7));
			// Launch is 24 to 58 ticks before arrival, but never before tick 100.
			chunk.launch = Math.max(100, chunk.arrival - 24 - random.nextInt(35));
		}
		List<Chunk> exterior = new ArrayList<>(result);
		// Ranks chunks outermost first, with height weighted in so upper chunks rank higher; up to
		// 64 are flagged, skipping any at or below y -2 or within 5 of the center.
		exterior.sort(Comparator
				.<Chunk>comparingDouble(chunk -> chunk.center.func_72433_c() + chunk.center.field_72448_b * 0.8D)
				.reversed());
		int flipped = 0;
		for (Chunk chunk : exterior) {
			if (flipped >= MAX_EJECTED || chunk.center.field_72448_b <= -2.0D || chunk.center.func_72433_c() <= 5.0D)
				continue;
			chunk.ejected = true;
			flipped++;
		}
		// The list is read-only, but the Chunk objects in it stay mutable.
		chunks = Collections.unmodifiableList(result);
		List<Fragment> chips = new ArrayList<>();
		for (int i = 0; i < FRAGMENTS; i++) {
			// The vertical component is 0.25 to 1.25 before normalizing, so directions lean
			// upward. Origins sit 4 to 10 out along them, speeds are 1.25 to 1.95 plus 0.5 up,
			// sizes 0.22 to 0.87, and each fragment copies the first block state of sorted chunk i
			// modulo the chunk count.
			Vector3d direction = new Vector3d(random.nextDouble() * 2.0D - 1.0D, 0.25D + random.nextDouble(),
					random.nextDouble() * 2.0D - 1.0D).func_72432_b();
			chips.add(new Fragment(direction.func_186678_a(4.0D + random.nextDouble() * 6.0D),
					direction.func_186678_a(1.25D + random.nextDouble() * 0.70D).func_72441_c(0.0D, 0.50D, 0.0D),
					0.22D + random.nextDouble() * 0.65D, result.get(i % result.size()).blocks.get(0).state,
					random.nextFloat() * 360.0F));
		}
		fragments = Collections.unmodifiableList(chips);
	}

	/**
	 * Spin is 0.035 degrees per tick about the vertical axis. Before launch the chunk sits at its
	 * source with scale 0; from arrival on it sits on the sphere. In between it flies toward the
	 * final position at the current tick, so its path follows the spinning sphere.
	 */
	public Pose pose(Chunk chunk, double life, Vector3d center) {
		double spin = life * 0.035D;
		double inlayAge = life - chunk.arrival;
		// Arrival is at most 390, so this window is 10 to 20 ticks. Before arrival inlay is 0 and
		// the target is pushed out by 1+bulge; over the window it eases back to 1.
		double inlayTicks = Math.min(20.0D, 400 - chunk.arrival);
		double inlay = clamp(inlayAge / inlayTicks);
		double expansion = 1.0D + chunk.bulge * (1.0D - smooth(inlay));
		Vector3d finalPosition = rotate(chunk.center.func_186678_a(expansion), spin).func_178787_e(center);
		double impactTicks = Math.min(12.0D, 400 - chunk.arrival);
		// A vertical wobble of at most 0.18 that fades linearly to zero over up to 12 ticks after
		// arrival.
		double shake = inlayAge >= 0.0D && inlayAge < impactTicks
				? Math.sin(inlayAge * 1.10D) * 0.18D * (1.0D - inlayAge / impactTicks)
				: 0.0D;
		finalPosition = finalPosition.func_72441_c(0.0D, shake, 0.0D);
		double finalYaw = chunk.yaw + spin;
		if (life >= chunk.arrival)
			return new Pose(finalPosition, finalYaw, chunk.pitch, chunk.roll, 1.0D);
		if (life < chunk.launch)
			return new Pose(chunk.source, finalYaw, chunk.pitch, chunk.roll, 0.0D);
		// Example: launch 200, arrival 240, life 220 gives flight 0.5, eased 0.5 and arc 1. The
		// chunk is halfway along the chord, curve blocks to the side and 3+20*bulge up, which is 5
		// for a bulge of 0.1.
		double flight = clamp((life - chunk.launch) / (chunk.arrival - chunk.launch));
		double eased = smooth(flight);
		double arc = Math.sin(flight * Math.PI);
		Vector3d chord = finalPosition.func_178788_d(chunk.source);
		// Horizontal direction perpendicular to the chord, used to bow the path sideways.
		Vector3d side = new Vector3d(-chord.field_72449_c, 0.0D, chord.field_72450_a).func_72432_b();
		Vector3d position = chunk.source.func_178787_e(chord.func_186678_a(eased))
				.func_178787_e(side.func_186678_a(arc * chunk.curve))
				.func_72441_c(0.0D, arc * (3.0D + chunk.bulge * 20.0D), 0.0D);
		// Extra yaw from flightSpin decays quadratically to zero at arrival, pitch swings by up to
		// 38 over one sine period, roll gains up to 24 at mid-flight, and scale grows from 0 to 1
		// over the first 3 ticks.
		return new Pose(position, finalYaw + chunk.flightSpin * (1.0D - flight) * (1.0D - flight),
				chunk.pitch + Math.sin(flight * Math.PI * 2.0D) * 38.0D, chunk.roll + arc * 24.0D,
				clamp((life - chunk.launch) / 3.0D));
	}

	public Pose impactPose(Chunk chunk, double life, Vector3d center, double age) {
		return impactPose(chunk, life, center, age, false);
	}

	/**
	 * Chunks that are neither ejected nor in an air burst stay put and shrink from full size at
	 * age 20 to nothing at 30. Otherwise an air burst goes straight out from the center, while
	 * ground ejecta replace the vertical part with |y|*0.35+5 before normalizing: direction
	 * (4,0,0) becomes (4,5,0), about (0.62,0.78,0), and then gains 0.65 extra lift.
	 */
	public Pose impactPose(Chunk chunk, double life, Vector3d center, double age, boolean airBurst) {
		Pose finalPose = pose(chunk, life, center);
		if (!airBurst && !chunk.ejected)
			return new Pose(finalPose.position, finalPose.yaw, finalPose.pitch, finalPose.roll,
					1.0D - clamp((age - 20.0D) / 10.0D));
		Vector3d direction = finalPose.position.func_178788_d(center);
		Vector3d outward = airBurst ? direction.func_72432_b()
				: new Vector3d(direction.field_72450_a, Math.abs(direction.field_72448_b) * 0.35D + 5.0D,
						direction.field_72449_c).func_72432_b();
		Vector3d velocity = outward.func_186678_a(chunk.blastSpeed).func_72441_c(0.0D, airBurst ? 0.0D : 0.65D, 0.0D);
		return new Pose(ballistic(finalPose.position, velocity, age), finalPose.yaw + age * chunk.tumble,
				finalPose.pitch + age * 7.0D, finalPose.roll + age * 3.0D, fragmentFade(age));
	}

	/**
	 * Scale is the fragment's size times fragmentFade, and yaw adds 11 degrees per tick to its
	 * random start.
	 */
	public Pose fragmentPose(Fragment fragment, Vector3d center, double age) {
		return new Pose(ballistic(center.func_178787_e(fragment.origin), fragment.velocity, age),
				fragment.spin + age * 11.0D, age * 7.0D, age * 5.0D, fragment.size * fragmentFade(age));
	}

	/**
	 * Constant velocity per tick plus gravity of 0.0225 per tick squared, with age clamped to
	 * 0..120. A vertical speed of 1.5 at age 40 gives 60 minus 36, so 24 up, and the peak comes
	 * near age 33.
	 */
	public static Vector3d ballistic(Vector3d impact, Vector3d velocity, double age) {
		double time = Math.max(0.0D, Math.min(EJECTION_TICKS, age));
		return impact.func_178787_e(velocity.func_186678_a(time)).func_72441_c(0.0D, -0.0225D * time * time, 0.0D);
	}

	/**
	 * Keeps the falling x and z but takes its height from the impact center.
	 */
	public static Vector3d embeddedCenter(Vector3d fallingCenter, Vector3d impactCenter) {
		return new Vector3d(fallingCenter.field_72450_a, impactCenter.field_72448_b, fallingCenter.field_72449_c);
	}

	/**
	 * Stays 1 up to age 80, then falls linearly to 0 at age 120.
	 */
	private static double fragmentFade(double age) {
		return 1.0D - clamp((age - 80.0D) / 40.0D);
	}

	private static int square(int value) {
		return value * value;
	}

	private static double clamp(double value) {
		return Math.max(0.0D, Math.min(1.0D, value));
	}

	/**
	 * Smoothstep for inputs in 0..1: it maps 0, 0.5 and 1 to themselves and has zero slope at both
	 * ends.
	 */
	private static double smooth(double value) {
		return value * value * (3.0D - 2.0D * value);
	}

	/**
	 * Rotates about the vertical axis by degrees; at 90 degrees, (1,0,0) becomes (0,0,-1).
	 */
	private static Vector3d rotate(Vector3d vector, double degrees) {
		double radians = Math.toRadians(degrees);
		double cosine = Math.cos(radians);
		double sine = Math.sin(radians);
		return new Vector3d(vector.field_72450_a * cosine + vector.field_72449_c * sine, vector.field_72448_b,
				vector.field_72449_c * cosine - vector.field_72450_a * sine);
	}

	/**
	 * Each constructor makes nine random draws: yaw within 15, pitch and roll within 8, bulge 0.06
	 * to 0.19, curve within 4, flightSpin 220 or -270, blastSpeed 1 to 1.8, tumble within 6 per
	 * tick, and orderBias 0 to 1.8.
	 */
	public static final class Chunk {
		public final int id;
		public final Vector3d center;
		public final Vector3d source;
		public final List<Block> blocks;
		public final double yaw;
		public final double pitch;
		public final double roll;
		public final double bulge;
		public final double curve;
		public final double flightSpin;
		public final double blastSpeed;
		public final double tumble;
		public final double orderBias;
		/**
		 * Zero and false until ChibakuAssembly's constructor assigns them after sorting.
		 */
		public int launch;
		public int arrival;
		public boolean ejected;

		Chunk(int id, Vector3d center, Vector3d source, List<Block> blocks, Random random) {
			this.id = id;
			this.center = center;
			this.source = source;
			this.blocks = Collections.unmodifiableList(blocks);
			yaw = random.nextDouble() * 30.0D - 15.0D;
			pitch = random.nextDouble() * 16.0D - 8.0D;
			roll = random.nextDouble() * 16.0D - 8.0D;
			bulge = 0.06D + random.nextDouble() * 0.13D;
			curve = random.nextDouble() * 8.0D - 4.0D;
			flightSpin = random.nextBoolean() ? 220.0D : -270.0D;
			blastSpeed = 1.0D + random.nextDouble() * 0.8D;
			tumble = random.nextDouble() * 12.0D - 6.0D;
			orderBias = random.nextDouble() * 1.8D;
		}
	}

	public static final class Block {
		/**
		 * Position relative to the chunk center, in world units.
		 */
		public final Vector3d offset;
		public final int state;

		Block(Vector3d offset, int state) {
			this.offset = offset;
			this.state = state;
		}
	}

	public static final class Fragment {
		/**
		 * Offset from the sphere center, added to it in fragmentPose.
		 */
		public final Vector3d origin;
		public final Vector3d velocity;
		public final double size;
		public final double spin;
		public final int state;

		Fragment(Vector3d origin, Vector3d velocity, double size, int state, double spin) {
			this.origin = origin;
			this.velocity = velocity;
			this.size = size;
			this.state = state;
			this.spin = spin;
		}
	}

	public static final class Pose {
		public final Vector3d position;
		public final double yaw;
		public final double pitch;
		public final double roll;
		/**
		 * 0 hides the piece and 1 shows it at full size.
		 */
		public final double scale;

		Pose(Vector3d position, double yaw, double pitch, double roll, double scale) {
			this.position = position;
			this.yaw = yaw;
			this.pitch = pitch;
			this.roll = roll;
			this.scale = scale;
		}
	}
}
