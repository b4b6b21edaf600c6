/*
 * Finds and checks spots near a mission anchor where an objective prop can stand and still be
 * reached by a player. resolveCandidates first checks that the region's chunks are available. It
 * then flood-fills standable cells outward from the observer or from a cell near the anchor. Next
 * it walks rings of candidate cells outward from the anchor, keeping each one whose volume is
 * clear, that does not overlap another prop, and that an eye point in some reached cell can touch
 * within reach. The validation methods re-run the same geometry on an existing or freshly added
 * prop, passing that prop along so it does not count against itself.
 */
package net.mcreator.iceeramen.systems.villagemissions;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.annotation.Nullable;

import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.shapes.VoxelShape;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;

public final class VillageMissionObjectivePropPlacement {
	/**
	 * Chebyshev radius in whole cells used both for the candidate rings and, via
	 * insideSearchBound, for how far a physical anchor may drift from its logical anchor. A radius
	 * of 4 gives a 9 by 9 square of 81 candidates.
	 */
	static final int HORIZONTAL_SEARCH_RADIUS = 4;
	/**
	 * The flood fill stops beyond 7 cells in either axis, so at most 15 by 15 = 225 access cells
	 * are ever gathered.
	 */
	private static final int ACCESS_SEARCH_RADIUS = 7;
	private static final int VALIDATION_CHUNK_RADIUS = 8;
	/**
	 * Fallback seed cells are taken only from the first rings out to radius 2, which is the inner
	 * 25 candidates.
	 */
	private static final int ACCESS_SEED_RADIUS = 2;
	private static final double PLAYER_HALF_WIDTH = 0.3;
	private static final double PLAYER_HEIGHT = 1.8;
	/**
	 * How far below the feet the support box reaches when looking for something to stand on.
	 */
	private static final double SUPPORT_PROBE_DEPTH = 0.09;
	private static final double MAX_INTERACTION_REACH = 5.0;
	/**
	 * Largest vertical gap allowed between a standing height and the logical layer, for both the
	 * observer and the derived cells.
	 */
	private static final double MAX_ACCESS_LAYER_DELTA = 1.0;
	private static final double POSITION_EPSILON = 1.0E-6;
	/**
	 * Eye offsets above the feet, tried in this order for each access cell, so the tallest one
	 * that works wins.
	 */
	private static final double[] USABLE_EYE_HEIGHTS = {1.62, 1.27, 0.4};
	/**
	 * Standing heights tried relative to the logical layer after the preferred one, nearest first;
	 * for example, they cover slab-height floors one half block above or below.
	 */
	private static final double[] ACCESS_HEIGHT_OFFSETS = {0.0, 0.5, 1.0, -0.5, -1.0};
	/**
	 * Order of the neighbour steps, which fixes the flood-fill order and so which viewpoint is
	 * found first.
	 */
	private static final int[][] CARDINAL_STEPS = {{0, -1}, {-1, 0}, {1, 0}, {0, 1}};

	private VillageMissionObjectivePropPlacement() {
	}

	@Nullable
	public static Placement resolve(ServerWorld world, Vector3d logicalAnchor,
			@Nullable ServerPlayerEntity observer, VillageMissionTypes.InteractionVisual visual) {
		// Candidates come back ring by ring from the anchor outward, so index 0 is the nearest
		// spot that passes.
		List<Placement> candidates = resolveCandidates(world, logicalAnchor, observer, visual);
		return candidates.isEmpty() ? null : candidates.get(0);
	}

	public static boolean isPlacementValid(ServerWorld world, Placement placement,
			@Nullable ServerPlayerEntity observer) {
		return isPlacementValid(world, placement, observer, null);
	}

	private static boolean isPlacementValid(ServerWorld world, Placement placement,
			@Nullable ServerPlayerEntity observer, @Nullable VillageMissionObjectivePropEntity ignoredProp) {
		// The logical and physical anchors must share one Y within 1e-6, and the physical one must
		// lie in the 4-cell square around the logical one. Otherwise a placement that resolve
		// could never have produced is rejected early.
		if (world == null || placement == null || !finite(placement.logicalAnchor)
				|| !finite(placement.physicalAnchor) || placement.visual == null
				|| placement.visual == VillageMissionTypes.InteractionVisual.NONE
				|| Math.abs(placement.logicalAnchor.field_72448_b - placement.physicalAnchor.field_72448_b) > POSITION_EPSILON
				|| !insideSearchBound(placement.logicalAnchor, placement.physicalAnchor))
			return false;
		if (!isValidationRegionReady(world, placement.logicalAnchor))
			return false;
		// Access is rebuilt from the logical anchor rather than the physical one, matching how
		// resolveCandidates builds it. The interactionViewpoint stored in the placement is never
		// read here.
		List<AccessCell> access = reachableAccessCells(world, placement.logicalAnchor, observer);
		if (access.isEmpty() || !isPresentationVolumeClear(world, placement.physicalAnchor,
				placement.visual, ignoredProp))
			return false;
		return validViewpoint(world, placement.physicalAnchor, placement.visual, observer, access) != null;
	}

	public static boolean isExistingPropValid(ServerWorld world, Vector3d logicalAnchor,
			VillageMissionObjectivePropEntity prop, @Nullable ServerPlayerEntity observer,
			VillageMissionTypes.InteractionVisual visual) {
		return validateExistingProp(world, logicalAnchor, prop, observer,
				visual) == ExistingPropValidation.VALID;
	}

	public static ExistingPropValidation validateExistingProp(ServerWorld world,
			Vector3d logicalAnchor, VillageMissionObjectivePropEntity prop,
			@Nullable ServerPlayerEntity observer, VillageMissionTypes.InteractionVisual visual) {
		// Cheap identity and liveness checks go first, so a dead, foreign or wrong-visual prop is
		// INVALID without touching any chunk.
		if (prop == null || prop.field_70170_p != world || prop.field_70128_L || !prop.func_70089_S()
				|| !prop.hasValidMissionIdentity() || prop.getInteractionVisual() != visual
				|| !finite(logicalAnchor))
			return ExistingPropValidation.INVALID;
		Vector3d physicalAnchor = prop.func_213303_ch();
		// The prop's own position fills both the physical anchor and the viewpoint slot.
		// Validation reads only the anchors and the visual.
		Placement placement = new Placement(logicalAnchor, physicalAnchor, physicalAnchor, visual);
		// The geometry check is passed as a supplier so it runs only once the chunks are known to
		// be ready.
		return classifyExistingPlacement(isValidationRegionReady(world, logicalAnchor),
				() -> isPlacementValid(world, placement, observer, prop));
	}

	static ExistingPropValidation classifyExistingPlacement(boolean chunksReady,
			BooleanSupplier geometryValidation) {
		// Unready chunks give NOT_READY, not INVALID, and the supplier is not called at all. A
		// caller can wait rather than discard the prop.
		if (!chunksReady)
			return ExistingPropValidation.NOT_READY;
		return geometryValidation != null && geometryValidation.getAsBoolean()
				? ExistingPropValidation.VALID
				: ExistingPropValidation.INVALID;
	}

	static boolean isValidationRegionReady(ServerWorld world, Vector3d logicalAnchor) {
		if (world == null || !finite(logicalAnchor))
			return false;
		// The region spans the anchor cell plus 8 on each side: from centre-8 to centre+9, which
		// is 17 columns across. Vertically it runs from 1.09 below the anchor to 2.8 above it,
		// enough for the support probe and a player body one block up.
		int centerX = MathHelper.func_76128_c(logicalAnchor.field_72450_a);
		int centerZ = MathHelper.func_76128_c(logicalAnchor.field_72449_c);
		AxisAlignedBB region = new AxisAlignedBB(
				centerX - VALIDATION_CHUNK_RADIUS,
				logicalAnchor.field_72448_b - 1.0 - SUPPORT_PROBE_DEPTH,
				centerZ - VALIDATION_CHUNK_RADIUS,
				centerX + VALIDATION_CHUNK_RADIUS + 1.0,
				logicalAnchor.field_72448_b + 1.0 + PLAYER_HEIGHT,
				centerZ + VALIDATION_CHUNK_RADIUS + 1.0);
		return VillageMissionChunkSafety.areFullChunksAvailable(world, region);
	}

	/**
	 * Validates a newly spawned entity and its current physical placement as one
	 * operation.
	 */
	public static boolean isPostAddValid(ServerWorld world, VillageMissionObjectivePropEntity prop,
			Placement placement, @Nullable ServerPlayerEntity observer) {
		// The world lookup keyed by func_110124_au must return this very instance. The prop's
		// position must also be within 1e-6 blocks of the planned anchor, since the squared
		// distance is compared against 1e-12.
		if (world == null || prop == null || placement == null || prop.field_70170_p != world
				|| prop.field_70128_L || !prop.func_70089_S() || !prop.hasValidMissionIdentity()
				|| world.func_217461_a(prop.func_110124_au()) != prop
				|| prop.getInteractionVisual() != placement.visual
				|| prop.func_213303_ch().func_72436_e(placement.physicalAnchor) > 1.0E-12)
			return false;
		// Passing prop as the ignored prop keeps the freshly added entity from failing the overlap
		// test against itself.
		return isPlacementValid(world, placement, observer, prop);
	}

	static List<Placement> resolveCandidates(ServerWorld world, Vector3d logicalAnchor,
			@Nullable ServerPlayerEntity observer, VillageMissionTypes.InteractionVisual visual) {
		if (world == null || !finite(logicalAnchor) || visual == null
				|| visual == VillageMissionTypes.InteractionVisual.NONE)
			return Collections.emptyList();
		if (!isValidationRegionReady(world, logicalAnchor))
			return Collections.emptyList();
		List<AccessCell> access = reachableAccessCells(world, logicalAnchor, observer);
		if (access.isEmpty())
			return Collections.emptyList();
		List<Placement> resolved = new ArrayList<>();
		// Every candidate is tested, not just the first. The list keeps ring order, so callers can
		// fall back to later entries.
		for (Vector3d physicalAnchor : orderedPhysicalAnchors(logicalAnchor)) {
			if (!isPresentationVolumeClear(world, physicalAnchor, visual, null))
				continue;
			// The viewpoint found here is stored with the placement, as the eye point from which
			// the prop was shown to be reachable.
			Vector3d viewpoint = validViewpoint(world, physicalAnchor, visual, observer, access);
			if (viewpoint != null)
				resolved.add(new Placement(logicalAnchor, physicalAnchor, viewpoint, visual));
		}
		return resolved;
	}

	static List<Vector3d> orderedPhysicalAnchors(Vector3d logicalAnchor) {
		if (!finite(logicalAnchor))
			return Collections.emptyList();
		// Candidates sit at the centre of each cell on the anchor's own Y. For example, an anchor
		// at x=10.7 gives cell 10 and a first candidate at x=10.5.
		int centerX = MathHelper.func_76128_c(logicalAnchor.field_72450_a);
		int centerZ = MathHelper.func_76128_c(logicalAnchor.field_72449_c);
		List<Vector3d> candidates = new ArrayList<>();
		// Ring r holds the cells whose larger axis offset equals r. Within a ring, the order is dz
		// then dx, both ascending. Ring 0 has 1 cell, ring 1 has 8 and ring 4 has 32, for 81 in
		// all.
		for (int radius = 0; radius <= HORIZONTAL_SEARCH_RADIUS; radius++)
			for (int dz = -radius; dz <= radius; dz++)
				for (int dx = -radius; dx <= radius; dx++)
					if (Math.max(Math.abs(dx), Math.abs(dz)) == radius)
						candidates.add(new Vector3d(centerX + dx + 0.5, logicalAnchor.field_72448_b,
								centerZ + dz + 0.5));
		return candidates;
	}

	private static List<AccessCell> reachableAccessCells(ServerWorld world, Vector3d logicalAnchor,
			@Nullable ServerPlayerEntity observer) {
		int centerX = MathHelper.func_76128_c(logicalAnchor.field_72450_a);
		int centerZ = MathHelper.func_76128_c(logicalAnchor.field_72449_c);
		// An observer standing in a usable cell near the anchor seeds the search. Only without one
		// does the code fall back to cells near the anchor.
		AccessCell seed = observerSeed(world, logicalAnchor, observer, centerX, centerZ);
		if (seed == null) {
			for (Vector3d candidate : orderedPhysicalAnchors(logicalAnchor)) {
				int x = MathHelper.func_76128_c(candidate.field_72450_a);
				int z = MathHelper.func_76128_c(candidate.field_72449_c);
				// The candidates come ring-ordered, so the first one past radius 2 means every
				// later one is too. The loop can stop there.
				if (Math.max(Math.abs(x - centerX), Math.abs(z - centerZ)) > ACCESS_SEED_RADIUS)
					break;
				seed = resolveAccessCell(world, logicalAnchor.field_72448_b, x, z, logicalAnchor.field_72448_b);
				if (seed != null)
					break;
			}
		}
		if (seed == null)
			return Collections.emptyList();
		List<AccessCell> reachable = new ArrayList<>();
		ArrayDeque<AccessCell> pending = new ArrayDeque<>();
		Set<Long> visited = new HashSet<>();
		pending.add(seed);
		// A cell is marked visited only once it resolves. A cell that fails from one neighbour can
		// be tried again from another whose feetY differs.
		visited.add(cellKey(seed.x, seed.z));
		while (!pending.isEmpty()) {
			AccessCell current = pending.removeFirst();
			reachable.add(current);
			for (int[] step : CARDINAL_STEPS) {
				int x = current.x + step[0];
				int z = current.z + step[1];
				if (Math.max(Math.abs(x - centerX), Math.abs(z - centerZ)) > ACCESS_SEARCH_RADIUS)
					continue;
				long key = cellKey(x, z);
				if (visited.contains(key))
					continue;
				// Each neighbour tries the current cell's feet height first, so a path keeps to
				// one floor height before trying the fixed offsets.
				AccessCell next = resolveAccessCell(world, logicalAnchor.field_72448_b, x, z, current.feetY);
				if (next != null) {
					visited.add(key);
					pending.addLast(next);
				}
			}
		}
		return reachable;
	}

	@Nullable
	private static AccessCell observerSeed(ServerWorld world, Vector3d logicalAnchor,
			@Nullable ServerPlayerEntity observer, int centerX, int centerZ) {
		// The observer is ignored when in another world, dead, or more than 1.0 away from the
		// logical layer vertically. The cell is then taken at the observer's exact Y.
		if (observer == null || observer.field_70170_p != world || observer.field_70128_L || !observer.func_70089_S()
				|| Math.abs(observer.func_226278_cu_() - logicalAnchor.field_72448_b) > MAX_ACCESS_LAYER_DELTA)
			return null;
		int x = MathHelper.func_76128_c(observer.func_226277_ct_());
		int z = MathHelper.func_76128_c(observer.func_226281_cx_());
		if (Math.max(Math.abs(x - centerX), Math.abs(z - centerZ)) > ACCESS_SEARCH_RADIUS
				|| !isUsableAccessCell(world, observer.func_226278_cu_(), x, z))
			return null;
		return new AccessCell(x, z, observer.func_226278_cu_());
	}

	@Nullable
	private static AccessCell resolveAccessCell(ServerWorld world, double logicalLayerY, int x, int z,
			double preferredFeetY) {
		// Returns the first height that passes, so the preferred height beats the fixed offsets
		// when both work.
		for (double feetY : orderedAccessHeights(logicalLayerY, preferredFeetY))
			if (isUsableAccessCell(world, feetY, x, z))
				return new AccessCell(x, z, feetY);
		return null;
	}

	static List<Double> orderedAccessHeights(double logicalLayerY, double preferredFeetY) {
		if (!finite(logicalLayerY) || !finite(preferredFeetY))
			return Collections.emptyList();
		List<Double> heights = new ArrayList<>();
		// Worked case: a layer of 64 and a preferred height of 64.5 give 64.5, 64, 65, 63.5 and
		// 63. The 0.5 offset is a duplicate of 64.5 and is dropped. A preferred height of 66 would
		// be out of range and skipped.
		addAccessHeight(heights, logicalLayerY, preferredFeetY);
		for (double offset : ACCESS_HEIGHT_OFFSETS)
			addAccessHeight(heights, logicalLayerY, logicalLayerY + offset);
		return heights;
	}

	private static void addAccessHeight(List<Double> heights, double logicalLayerY, double candidate) {
		// Candidates further than 1.0 plus epsilon from the layer are dropped, and so are ones
		// within epsilon of a height already listed. The list is thus at most 6 long.
		if (!finite(candidate) || Math.abs(candidate - logicalLayerY) > MAX_ACCESS_LAYER_DELTA + POSITION_EPSILON)
			return;
		for (Double existing : heights)
			if (Math.abs(existing - candidate) <= POSITION_EPSILON)
				return;
		heights.add(candidate);
	}

	private static boolean isUsableAccessCell(ServerWorld world, double feetY, int x, int z) {
		// The body is a 0.6-wide, 1.8-tall player box starting 0.001 above the feet, so the floor
		// surface itself does not count as an obstruction.
		AxisAlignedBB body = new AxisAlignedBB(
				x + 0.5 - PLAYER_HALF_WIDTH, feetY + 0.001, z + 0.5 - PLAYER_HALF_WIDTH,
				x + 0.5 + PLAYER_HALF_WIDTH, feetY + PLAYER_HEIGHT, z + 0.5 + PLAYER_HALF_WIDTH);
		// The support box is inset 0.03 on each side and spans from 0.09 below the feet to 0.01
		// above them, to find a floor under the body.
		AxisAlignedBB support = new AxisAlignedBB(
				x + 0.5 - PLAYER_HALF_WIDTH + 0.03, feetY - SUPPORT_PROBE_DEPTH,
				z + 0.5 - PLAYER_HALF_WIDTH + 0.03, x + 0.5 + PLAYER_HALF_WIDTH - 0.03,
				feetY + 0.01, z + 0.5 + PLAYER_HALF_WIDTH - 0.03);
		// Loading is checked on the union of both boxes, because both are queried below.
		AxisAlignedBB inspected = body.func_111270_a(support);
		if (!isBoxLoadedAndInsideBorder(world, inspected)
				|| !world.func_226666_b_(null, body).allMatch(VoxelShape::func_197766_b))
			return false;
		boolean supported = world.func_226666_b_(null, support)
				.anyMatch(shape -> !shape.func_197766_b());
		// A cell with no floor still counts if its body box holds fluid.
		return supported || containsFluid(world, body);
	}

	@Nullable
	private static Vector3d validViewpoint(ServerWorld world, Vector3d physicalAnchor,
			VillageMissionTypes.InteractionVisual visual, @Nullable ServerPlayerEntity observer,
			List<AccessCell> access) {
		AxisAlignedBB interactionBounds = VillageMissionObjectivePropEntity.interactionBoundingBox(
				visual, physicalAnchor);
		if (!isBoxLoadedAndInsideBorder(world, interactionBounds))
			return null;
		// Cells are tried in flood-fill order and eye heights in array order. The first eye that
		// can reach the prop is returned.
		for (AccessCell cell : access)
			for (double eyeHeight : USABLE_EYE_HEIGHTS) {
				Vector3d eye = new Vector3d(cell.x + 0.5, cell.feetY + eyeHeight, cell.z + 0.5);
				if (interactionBounds.func_72318_a(eye))
					return eye;
				// The ray aims at the prop's vertical axis at the eye's height, clamped to 0.01
				// inside the interaction box. For example, an eye at 65.62 facing a box from 64 to
				// 65 aims at 64.99.
				double targetY = MathHelper.func_151237_a(eye.field_72448_b, interactionBounds.field_72338_b + 0.01,
						interactionBounds.field_72337_e - 0.01);
				Vector3d target = new Vector3d(physicalAnchor.field_72450_a, targetY, physicalAnchor.field_72449_c);
				double targetDistanceSq = eye.func_72436_e(target);
				// Beyond 5 blocks, where the squared distance exceeds 25, the eye is skipped
				// before any ray is cast.
				if (targetDistanceSq > MAX_INTERACTION_REACH * MAX_INTERACTION_REACH)
					continue;
				// The box between eye and target is grown by 0.001 and must be loaded first, so
				// the ray never reads unavailable blocks.
				AxisAlignedBB rayArea = new AxisAlignedBB(
						Math.min(eye.field_72450_a, target.field_72450_a),
						Math.min(eye.field_72448_b, target.field_72448_b),
						Math.min(eye.field_72449_c, target.field_72449_c),
						Math.max(eye.field_72450_a, target.field_72450_a),
						Math.max(eye.field_72448_b, target.field_72448_b),
						Math.max(eye.field_72449_c, target.field_72449_c))
						.func_186662_g(0.001);
				if (!isBoxLoadedAndInsideBorder(world, rayArea))
					continue;
				BlockRayTraceResult blockHit = world.func_217299_a(new RayTraceContext(eye, target,
						RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, observer));
				// A hit counts as clear when it lies at or past the target, allowing 0.01 of slack
				// in squared distance for a ray that stops at the prop's own surface.
				if (blockHit.func_216346_c() == RayTraceResult.Type.MISS
						|| eye.func_72436_e(blockHit.func_216347_e()) + 0.01 >= targetDistanceSq)
					return eye;
			}
		return null;
	}

	private static boolean isPresentationVolumeClear(ServerWorld world, Vector3d physicalAnchor,
			VillageMissionTypes.InteractionVisual visual,
			@Nullable VillageMissionObjectivePropEntity ignoredProp) {
		AxisAlignedBB bounds = VillageMissionObjectivePropEntity.presentationBoundingBox(visual,
				physicalAnchor);
		// The presentation box must be loaded and every shape inside it must pass func_197766_b.
		if (!isBoxLoadedAndInsideBorder(world, bounds)
				|| !world.func_226666_b_(null, bounds).allMatch(VoxelShape::func_197766_b))
			return false;
		AxisAlignedBB interactionBounds = VillageMissionObjectivePropEntity.interactionBoundingBox(
				visual, physicalAnchor);
		// The search grows the interaction box by 4 horizontally and 6 vertically, wide enough to
		// find any nearby prop whose box could overlap.
		AxisAlignedBB search = interactionBounds.func_72314_b(HORIZONTAL_SEARCH_RADIUS,
				6.0, HORIZONTAL_SEARCH_RADIUS);
		if (!isBoxLoadedAndInsideBorder(world, search))
			return false;
		// The ignored prop and any removed or non-alive props are filtered out. Any other
		// overlapping prop blocks the spot.
		for (VillageMissionObjectivePropEntity existing : world.func_225316_b(
				VillageMissionObjectivePropEntity.class, search,
				prop -> prop != ignoredProp && !prop.field_70128_L && prop.func_70089_S()))
			if (interactionVolumesOverlap(visual, physicalAnchor, existing.getInteractionVisual(),
					existing.func_213303_ch()))
				return false;
		return true;
	}

	static boolean interactionVolumesOverlap(VillageMissionTypes.InteractionVisual leftVisual,
			Vector3d leftAnchor, VillageMissionTypes.InteractionVisual rightVisual, Vector3d rightAnchor) {
		// A missing or NONE visual, or a non-finite anchor, never counts as overlap.
		if (leftVisual == null || leftVisual == VillageMissionTypes.InteractionVisual.NONE
				|| rightVisual == null || rightVisual == VillageMissionTypes.InteractionVisual.NONE
				|| !finite(leftAnchor) || !finite(rightAnchor))
			return false;
		return VillageMissionObjectivePropEntity.interactionBoundingBox(leftVisual, leftAnchor)
				.func_72326_a(VillageMissionObjectivePropEntity.interactionBoundingBox(rightVisual, rightAnchor));
	}

	private static boolean isBoxLoadedAndInsideBorder(ServerWorld world, AxisAlignedBB box) {
		if (world == null || box == null || !finite(box.field_72340_a) || !finite(box.field_72338_b)
				|| !finite(box.field_72339_c) || !finite(box.field_72336_d) || !finite(box.field_72337_e)
				|| !finite(box.field_72334_f))
			return false;
		// Chunks are checked with the box grown one block in x and z, so neighbouring collision
		// data is loaded as well.
		if (!VillageMissionChunkSafety.areFullChunksAvailable(world, box.func_72314_b(1.0, 0.0, 1.0)))
			return false;
		int minX = MathHelper.func_76128_c(box.field_72340_a);
		int minY = MathHelper.func_76128_c(box.field_72338_b);
		int minZ = MathHelper.func_76128_c(box.field_72339_c);
		// Subtracting epsilon before rounding keeps a box that ends exactly on a block face from
		// including the next block. For example, a max of 65.0 stops at block 64.
		int maxX = MathHelper.func_76128_c(box.field_72336_d - POSITION_EPSILON);
		int maxY = MathHelper.func_76128_c(box.field_72337_e - POSITION_EPSILON);
		int maxZ = MathHelper.func_76128_c(box.field_72334_f - POSITION_EPSILON);
		BlockPos.Mutable pos = new BlockPos.Mutable();
		for (int y = minY; y <= maxY; y++)
			for (int z = minZ; z <= maxZ; z++)
				for (int x = minX; x <= maxX; x++) {
					pos.func_181079_c(x, y, z);
					// Any block position failing the static World test or the world border test
					// rejects the whole box.
					if (World.func_189509_E(pos)
							|| !world.func_175723_af().func_177746_a(pos))
						return false;
				}
		return true;
	}

	private static boolean containsFluid(ServerWorld world, AxisAlignedBB box) {
		int minX = MathHelper.func_76128_c(box.field_72340_a);
		int minY = MathHelper.func_76128_c(box.field_72338_b);
		int minZ = MathHelper.func_76128_c(box.field_72339_c);
		int maxX = MathHelper.func_76128_c(box.field_72336_d - POSITION_EPSILON);
		int maxY = MathHelper.func_76128_c(box.field_72337_e - POSITION_EPSILON);
		int maxZ = MathHelper.func_76128_c(box.field_72334_f - POSITION_EPSILON);
		BlockPos.Mutable pos = new BlockPos.Mutable();
		for (int y = minY; y <= maxY; y++)
			for (int z = minZ; z <= maxZ; z++)
				for (int x = minX; x <= maxX; x++) {
					pos.func_181079_c(x, y, z);
					// Returns true at the first position whose func_204610_c state is not
					// func_206888_e.
					if (!world.func_204610_c(pos).func_206888_e())
						return true;
				}
		return false;
	}

	private static boolean insideSearchBound(Vector3d logicalAnchor, Vector3d physicalAnchor) {
		int logicalX = MathHelper.func_76128_c(logicalAnchor.field_72450_a);
		int logicalZ = MathHelper.func_76128_c(logicalAnchor.field_72449_c);
		int physicalX = MathHelper.func_76128_c(physicalAnchor.field_72450_a);
		int physicalZ = MathHelper.func_76128_c(physicalAnchor.field_72449_c);
		// Compares whole cells with the Chebyshev distance, the same square that
		// orderedPhysicalAnchors produces.
		return Math.max(Math.abs(physicalX - logicalX), Math.abs(physicalZ - logicalZ)) <= HORIZONTAL_SEARCH_RADIUS;
	}

	private static long cellKey(int x, int z) {
		// Puts x in the high 32 bits and z in the masked low 32 bits, so each distinct int pair
		// gives a distinct key. For example, x=1 and z=-1 give 0x00000001FFFFFFFF.
		return ((long) x << 32) ^ (((long) z) & 0xffffffffL);
	}

	private static boolean finite(Vector3d vector) {
		return vector != null && finite(vector.field_72450_a) && finite(vector.field_72448_b)
				&& finite(vector.field_72449_c);
	}

	private static boolean finite(double value) {
		return Double.isFinite(value);
	}

	/**
	 * An immutable result built only inside this class, pairing the requested anchor with where
	 * the prop actually goes.
	 */
	public static final class Placement {
		private final Vector3d logicalAnchor;
		private final Vector3d physicalAnchor;
		private final Vector3d interactionViewpoint;
		private final VillageMissionTypes.InteractionVisual visual;

		private Placement(Vector3d logicalAnchor, Vector3d physicalAnchor,
				Vector3d interactionViewpoint, VillageMissionTypes.InteractionVisual visual) {
			this.logicalAnchor = logicalAnchor;
			this.physicalAnchor = physicalAnchor;
			this.interactionViewpoint = interactionViewpoint;
			this.visual = visual;
		}

		public Vector3d getLogicalAnchor() {
			return logicalAnchor;
		}

		public Vector3d getPhysicalAnchor() {
			return physicalAnchor;
		}

		public Vector3d getInteractionViewpoint() {
			return interactionViewpoint;
		}

		public VillageMissionTypes.InteractionVisual getVisual() {
			return visual;
		}

		/**
		 * True when the prop left the logical anchor's cell in x or z. For example, a logical x of
		 * 10.2 and a physical x of 11.5 are in cells 10 and 11.
		 */
		public boolean movedFromLogicalBlock() {
			return MathHelper.func_76128_c(logicalAnchor.field_72450_a) != MathHelper.func_76128_c(physicalAnchor.field_72450_a)
					|| MathHelper.func_76128_c(logicalAnchor.field_72449_c) != MathHelper.func_76128_c(physicalAnchor.field_72449_c);
		}
	}

	public enum ExistingPropValidation {
		/**
		 * NOT_READY means the chunks were unavailable and nothing was judged. INVALID means a
		 * check actually failed.
		 */
		NOT_READY, VALID, INVALID
	}

	/**
	 * One standable column cell. feetY may be fractional, such as 63.5, and later neighbours try
	 * it as their preferred height.
	 */
	private static final class AccessCell {
		private final int x;
		private final int z;
		private final double feetY;

		private AccessCell(int x, int z, double feetY) {
			this.x = x;
			this.z = z;
			this.feetY = feetY;
		}
	}
}
