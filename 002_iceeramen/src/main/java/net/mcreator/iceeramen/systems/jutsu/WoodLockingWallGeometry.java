/*
 * Computes the geometry of a wood dome wall: an ellipsoidal shell of a given radius, height and
 * thickness standing on a thin floor disk at a centre point. It yields axis-aligned boxes for each
 * of 48 growing panels, build and dismissal timing, and movement clipping that keeps an occupant
 * inside the hollow or an outsider off the shell, plus third-person camera clipping. Shell points
 * come from domeSurfacePoint, and bisection over elevation turns them into a hull radius at a
 * given height. Those radii feed the inside and outside tests, which the clipping methods drive
 * with segment searches. All members are static and no state is shared between calls.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;

/**
 * Cannot be instantiated; callers use only the static constants and methods, so results depend on
 * arguments alone.
 */
public final class WoodLockingWallGeometry {
	/**
	 * Each sector spans 2π/8, which is 45 degrees, centred on sector * 45 degrees plus the yaw.
	 */
	public static final int SECTOR_COUNT = 8;
	/**
	 * Each band spans π/2 / 5 of elevation, which is 18 degrees, so band 0 starts at the ground
	 * ring and band 4 ends at the crown.
	 */
	public static final int BAND_COUNT = 5;
	// Five elevation rings from the floor plane to the crown. Each ring is
	// divided into eight sectors.
	public static final int DOME_PART_COUNT = BAND_COUNT * SECTOR_COUNT;
	/**
	 * One floor panel per sector, stored after the dome panels at indices 40 to 47.
	 */
	public static final int FLOOR_PART_COUNT = SECTOR_COUNT;
	/**
	 * 48 parts in all, so valid part indices run from 0 to 47 and requirePartIndex rejects
	 * anything else.
	 */
	public static final int PART_COUNT = DOME_PART_COUNT + FLOOR_PART_COUNT;
	// Solid floor collision is approximated by axis-aligned strips across the
	// floor disk. Collision is only produced when the eligibility flag allows it.
	public static final int FLOOR_COLLISION_STRIP_COUNT = 32;
	// Angular subdivisions inside each of the eight sectors; bounds are sampled
	// at every subdivision edge.
	public static final int ANGULAR_SUBDIVISIONS_PER_SECTOR = 3;

	// Elevation subdivisions per band; the middle sample is included once a
	// panel has grown past it.
	public static final int ELEVATION_SUBDIVISIONS_PER_BAND = 2;

	/**
	 * Padding added to every side of a sampled dome panel box; floor panel boxes get none.
	 */
	public static final double STRUCTURAL_BOUNDS_EPSILON = 1.0e-7D;
	/**
	 * The interior floor plane sits this far above the centre's y; floor support, feet limits and
	 * the camera's lower limit are all measured from it.
	 */
	public static final double FLOOR_SURFACE_OFFSET = 0.02D;

	/**
	 * Halving the elevation range 0 to π/2 this many times leaves an interval of about 2.3e-11
	 * radians.
	 */
	private static final int INNER_SURFACE_SEARCH_STEPS = 36;
	/**
	 * Halving a movement or camera segment this many times narrows the boundary to about 2.3e-10
	 * of its length.
	 */
	private static final int SEGMENT_CLIP_SEARCH_STEPS = 32;
	/**
	 * Tolerance for boundary comparisons, so a point lying exactly on a limit counts as inside or
	 * in contact.
	 */
	private static final double INTERIOR_EPSILON = 1.0e-7D;

	private WoodLockingWallGeometry() {
	}

	/**
	 * Same as the yaw overload with yaw 0, so sector 0 is centred on the +X axis.
	 */
	public static AxisAlignedBB[] createPanelBounds(Vector3d center, double radius, double height, double thickness) {
		return createPanelBounds(center, radius, height, thickness, 0.0D);
	}

	public static AxisAlignedBB[] createPanelBounds(Vector3d center, double radius, double height, double thickness,
			double yawRadians) {
		requireGeometry(center, radius, height, thickness);
		requireFiniteAngle(yawRadians);
		AxisAlignedBB[] panels = new AxisAlignedBB[PART_COUNT];
		for (int index = 0; index < PART_COUNT; index++) {
			// Growth 1 stays 1 after easing, so every panel is sized at its full extent; the
			// result is indexed by part index.
			panels[index] = createPartBounds(center, radius, height, thickness, yawRadians, index, 1.0F);
		}
		return panels;
	}

	public static AxisAlignedBB[] createFloorCollisionBounds(Vector3d center, double radius, double thickness,
			double yawRadians) {
		// The radius is passed in the height slot only so the shared check can validate the
		// radius, thickness and centre.
		requireGeometry(center, radius, radius, thickness);
		requireFiniteAngle(yawRadians);

		AxisAlignedBB[] floor = new AxisAlignedBB[FLOOR_COLLISION_STRIP_COUNT];
		// The strips span a slightly smaller square than the disk; with radius 3.4 the collision
		// radius is 3.4 * 32 / 34 = 3.2, so stripWidth = 6.4 / 32 = 0.2.
		double collisionRadius = radius * 32.0D / 34.0D;
		double stripWidth = collisionRadius * 2.0D / FLOOR_COLLISION_STRIP_COUNT;
		double surfaceY = floorSurfaceY(center);
		double bottomY = floorBottomY(center, thickness);
		for (int strip = 0; strip < FLOOR_COLLISION_STRIP_COUNT; strip++) {
			double localMinX = -collisionRadius + stripWidth * strip;
			// The last strip ends exactly at collisionRadius, so rounding in the repeated
			// additions cannot leave a gap or overshoot at the far edge.
			double localMaxX = strip == FLOOR_COLLISION_STRIP_COUNT - 1 ? collisionRadius : localMinX + stripWidth;
			// The edge farther from the centre limits the chord; using it keeps both corners of
			// the strip inside the disk of the full radius.
			double limitingX = Math.max(Math.abs(localMinX), Math.abs(localMaxX));
			// Half chord of the full-radius circle at that edge; for strip 0 with radius 3.4 this
			// is sqrt(3.4² - 3.2²), about 1.149, and the max with 0 guards against a tiny negative
			// value under the root.
			double halfZ = Math.sqrt(Math.max(0.0D, radius * radius - limitingX * limitingX));
			// Strips run along world X and rise from the floor panel's bottom to the floor
			// surface.
			floor[strip] = new AxisAlignedBB(center.field_72450_a + localMinX, bottomY, center.field_72449_c - halfZ,
					center.field_72450_a + localMaxX, surfaceY, center.field_72449_c + halfZ);
		}
		return floor;
	}

	public static AxisAlignedBB[] createEligibleFloorCollisionBounds(Vector3d center, double radius, double thickness,
			double yawRadians, boolean eligible) {
		// A zero-length array gives a caller no floor boxes at all when the floor does not apply.
		return eligible ? createFloorCollisionBounds(center, radius, thickness, yawRadians) : new AxisAlignedBB[0];
	}

	public static boolean taperedBeamIntersectsBounds(Vector3d start, Vector3d end, double startRadius,
			double endRadius, AxisAlignedBB bounds) {
		// Delegates to the shared barrier beam test, with the box first and the radii at the two
		// ends of the tapered beam.
		return DurableJutsuBarrierBeamGeometry.intersectsAabb(bounds, start, end, startRadius, endRadius);
	}

	public static boolean isVirtualFloorEligible(boolean livingSameWorld, boolean alive, boolean committed,
			float health, boolean active, boolean sideAuthorized, boolean withinFootprint) {
		// Every flag must hold; a NaN or infinite health value fails Float.isFinite and so also
		// rejects the floor.
		return livingSameWorld && alive && committed && Float.isFinite(health) && health > 0.0F && active
				&& sideAuthorized && withinFootprint;
	}

	/** Returns the horizontal centre support boundary used by the movement floor. */
	public static double interiorFloorSupportRadius(double radius, double thickness, double horizontalRadius,
			double clearance) {
		// Validation reuses the occupant check with the radius as the height and a nominal entity
		// height of 0.1, so invalid thickness, clearance or body radius throws here.
		requireInteriorBody(radius, radius, thickness, horizontalRadius, 0.1D, clearance);
		// Example: radius 4, thickness 0.5, clearance 0.1 and body radius 0.3 give 4 - 0.25 - 0.1
		// - 0.3 = 3.35; a body too wide for the floor clamps to 0, a single point.
		return Math.max(0.0D, radius - thickness * 0.5D - clearance - horizontalRadius);
	}

	/**
	 * Tests whether the occupant's horizontal feet position is supported by the
	 * circular floor patch. The boundary is inclusive.
	 */
	public static boolean isWithinInteriorFloorSupport(Vector3d center, Vector3d feetPosition, double horizontalRadius,
			double radius, double thickness, double clearance) {
		// Null or non-finite positions report no support instead of throwing, while bad shape
		// parameters still throw below.
		if (center == null || feetPosition == null || !isFinite(center) || !isFinite(feetPosition)) {
			return false;
		}
		double supportRadius = interiorFloorSupportRadius(radius, thickness, horizontalRadius, clearance);
		double dx = feetPosition.field_72450_a - center.field_72450_a;
		double dz = feetPosition.field_72449_c - center.field_72449_c;
		// Compares squared distances to avoid a square root; the epsilon keeps a foot exactly on
		// the rim supported.
		return dx * dx + dz * dz <= (supportRadius + INTERIOR_EPSILON) * (supportRadius + INTERIOR_EPSILON);
	}

	/**
	 * Returns the bounds of one curved dome panel or floor panel at the given
	 * growth. The bounds are taken from sampled points on the panel's surfaces.
	 */
	public static AxisAlignedBB createPartBounds(Vector3d center, double radius, double height, double thickness,
			double yawRadians, int partIndex, float rawGrowth) {
		requireGeometry(center, radius, height, thickness);
		requireFiniteAngle(yawRadians);
		requirePartIndex(partIndex);
		// Only NaN and infinities are rejected here; values outside 0 to 1 are clamped by the
		// easing.
		if (!Float.isFinite(rawGrowth)) {
			throw new IllegalArgumentException("Wood wall panel growth must be finite.");
		}
		// Eased growth rises quickly and then slows; raw 0.5 becomes 1 - 0.5³ = 0.875.
		float growth = easeOutCubic(rawGrowth);
		int sector = sectorForPart(partIndex);
		// The sector's wedge is centred on its own angle; sector 2 at yaw 0 spans 67.5 to 112.5
		// degrees.
		double angle0 = yawRadians + Math.PI * 2.0D * (sector - 0.5D) / SECTOR_COUNT;
		double angle1 = yawRadians + Math.PI * 2.0D * (sector + 0.5D) / SECTOR_COUNT;
		if (isFloorPart(partIndex)) {
			// Floor panels grow inward from the rim: growth 0 gives a zero-width arc at the rim
			// and growth 1 reaches the centre.
			double innerRadius = radius * (1.0D - growth);
			return sampledFloorBounds(center, radius, innerRadius, thickness, angle0, angle1);
		}
		int band = bandForPart(partIndex);
		// Band 1 spans 18 to 36 degrees of elevation, as radians.
		double elevation0 = Math.PI * 0.5D * band / BAND_COUNT;
		double elevation1 = Math.PI * 0.5D * (band + 1) / BAND_COUNT;

		// Dome panels grow upward from the lower edge of their band.
		double grownElevation = elevation0 + (elevation1 - elevation0) * growth;
		// The box keeps the band's full elevation range for the middle-sample decision, while the
		// growth only moves the top edge.
		return sampledPatchBounds(center, radius, height, thickness, elevation0, elevation1, grownElevation, angle0,
				angle1);
	}

	public static int partIndex(int band, int sector) {
		if (band < 0 || band >= BAND_COUNT || sector < 0 || sector >= SECTOR_COUNT) {
			throw new IllegalArgumentException("Wood wall panel index is out of bounds.");
		}
		// Dome indices are band-major, so partIndex(2, 3) = 2 * 8 + 3 = 19.
		return band * SECTOR_COUNT + sector;
	}

	public static int bandForPart(int partIndex) {
		requirePartIndex(partIndex);
		// Floor parts have no band, so asking for one throws rather than returning a value of 5.
		if (isFloorPart(partIndex)) {
			throw new IllegalArgumentException("Wood wall part index is out of bounds: " + partIndex + ".");
		}
		return partIndex / SECTOR_COUNT;
	}

	/** Returns a floor panel's part index from its horizontal sector. */
	public static int floorPartIndex(int sector) {
		if (sector < 0 || sector >= SECTOR_COUNT) {
			throw new IllegalArgumentException("Wood wall floor sector is out of bounds: " + sector + ".");
		}
		// floorPartIndex(3) = 40 + 3 = 43.
		return DOME_PART_COUNT + sector;
	}

	public static boolean isFloorPart(int partIndex) {
		requirePartIndex(partIndex);
		return partIndex >= DOME_PART_COUNT;
	}

	public static int sectorForPart(int partIndex) {
		requirePartIndex(partIndex);
		// Floor part 43 maps back to sector 3, and dome part 19 to 19 % 8 = 3.
		return isFloorPart(partIndex) ? partIndex - DOME_PART_COUNT : partIndex % SECTOR_COUNT;
	}

	public static int firstBuildTickForBand(int band, int buildTicks) {
		if (band < 0 || band >= BAND_COUNT || buildTicks <= 0) {
			throw new IllegalArgumentException("Wood wall build-band timing is invalid.");
		}
		// Integer division rounds down; with 30 build ticks band 3 starts at 90 / 5 = 18.
		return band * buildTicks / BAND_COUNT;
	}

	/** True once the build phase has reached the band's first build tick. */
	public static boolean isBandBuilt(int band, int phaseTicks, int buildTicks) {
		// An invalid band or a non-positive build time throws from firstBuildTickForBand instead
		// of returning false.
		return phaseTicks >= firstBuildTickForBand(band, buildTicks);
	}

	public static int firstBuildTickForPart(int partIndex, int buildTicks) {
		if (buildTicks <= 0) {
			throw new IllegalArgumentException("Wood wall build time must be positive.");
		}
		requirePartIndex(partIndex);
		// Floor panels share band 0's start, so each floor wedge grows together with the lowest
		// dome panel of its sector.
		int band = isFloorPart(partIndex) ? 0 : bandForPart(partIndex);
		int sector = sectorForPart(partIndex);
		// Root steps by sector 0 to 7 are 0, 1, 2, 1, 0, 1, 2, 1: growth starts at the opposite
		// sectors 0 and 4 and spreads both ways from each.
		int rootStep = pairedRootStep(sector);
		// Each band adds 0.14 and each root step 0.10 of the build time, so the latest part starts
		// at 4 * 0.14 + 2 * 0.10 = 0.76.
		double normalizedStart = band * 0.14D + rootStep * 0.10D;
		// Example with 100 build ticks: band 2, sector 6 gives 0.28 + 0.20 = 0.48, so it starts at
		// tick 48; the cap keeps any start before the last tick.
		return Math.min(buildTicks - 1, (int) Math.floor(normalizedStart * buildTicks));
	}

	public static float panelGrowthProgress(int partIndex, int phaseTicks, float partialTicks, int buildTicks) {
		int start = firstBuildTickForPart(partIndex, buildTicks);
		// Each panel grows over 20 percent of the build time, at least 2 ticks; with 100 build
		// ticks that is 20, so the latest panel, starting at 76, finishes by tick 96.
		int duration = Math.max(2, (int) Math.ceil(buildTicks * 0.20D));
		// Example: start 48, phase 55 and partial 0.5 give (55.5 - 48) / 20 = 0.375; the value
		// stays 0 before the start and 1 after the end.
		return MathHelper.func_76131_a((phaseTicks + partialTicks - start) / duration, 0.0F, 1.0F);
	}

	public static boolean isInside(Vector3d center, Vector3d point, double radius, double height, double inset) {
		if (center == null || point == null || !isFinite(center) || !isFinite(point) || !Double.isFinite(inset)
				|| inset < 0.0D) {
			return false;
		}
		// The inset shrinks both semi-axes of the ellipsoid by the same distance.
		double innerRadius = radius - inset;
		double innerHeight = height - inset;
		// An inset that uses up the whole radius or height leaves no interior, so nothing counts
		// as inside.
		if (innerRadius <= 0.0D || innerHeight <= 0.0D) {
			return false;
		}
		double localY = point.field_72448_b - center.field_72448_b;
		// Only the upper half of the ellipsoid counts, from the centre's height up to the shrunken
		// top.
		if (localY < 0.0D || localY > innerHeight) {
			return false;
		}
		double dx = point.field_72450_a - center.field_72450_a;
		double dz = point.field_72449_c - center.field_72449_c;
		double horizontal = (dx * dx + dz * dz) / (innerRadius * innerRadius);
		double vertical = (localY * localY) / (innerHeight * innerHeight);
		// Normalised ellipsoid test; radius 4, height 3 and inset 1 give 3 and 2, and a point 2
		// out and 1 up scores 4/9 + 1/4, about 0.69, so it is inside.
		return horizontal + vertical <= 1.0D;
	}

	/** Returns the interior floor plane used by clipping and activation. */
	public static double floorSurfaceY(Vector3d center) {
		if (center == null || !isFinite(center)) {
			throw new IllegalArgumentException("Wood wall floor center must be finite.");
		}
		// A null or non-finite centre throws here, which also covers every caller that derives the
		// floor height.
		return center.field_72448_b + FLOOR_SURFACE_OFFSET;
	}

	/** Returns the lowest point of the wood floor panel under a centre. */
	public static double floorBottomY(Vector3d center, double thickness) {
		if (!Double.isFinite(thickness) || thickness <= 0.0D) {
			throw new IllegalArgumentException("Wood wall floor thickness must be finite and positive.");
		}
		// The floor panel hangs below its surface by its full thickness.
		return floorSurfaceY(center) - thickness;
	}

	/** Returns a point on the inner or outer surface of the dome shell. */
	public static Vector3d domeSurfacePoint(double radius, double height, double thickness, double elevation,
			double angle, boolean outer) {
		requireSurfaceGeometry(radius, height, thickness, elevation, angle);
		// The unit meridian point is scaled by the radius horizontally and the height vertically;
		// elevation 0 is the ground ring and π/2 the crown.
		double ring = Math.cos(elevation);
		Vector3d centerPoint = new Vector3d(radius * ring * Math.cos(angle), height * Math.sin(elevation), radius * ring
				* Math.sin(angle));
		// Half the thickness is added along the normal for the outer face and subtracted for the
		// inner face, so the mid-surface is centred in the shell.
		double signedHalfThickness = thickness * (outer ? 0.5D : -0.5D);
		// The point is relative to the centre; callers add the centre themselves.
		return centerPoint.func_178787_e(domeSurfaceNormal(radius, height, elevation, angle).func_186678_a(
				signedHalfThickness));
	}

	/** Returns the outward normal of the dome ellipsoid at a surface coordinate. */
	public static Vector3d domeSurfaceNormal(double radius, double height, double elevation, double angle) {
		// A thickness of 1 is passed only to satisfy the shared check, since the normal does not
		// depend on thickness.
		requireSurfaceGeometry(radius, height, 1.0D, elevation, angle);
		double ring = Math.cos(elevation);
		// Proportional to the gradient of x²/r² + y²/h² + z²/r², so it stays perpendicular to the
		// ellipsoid, not to a sphere, when the height differs from the radius.
		Vector3d normal = new Vector3d(ring * Math.cos(angle) / radius, Math.sin(elevation) / height, ring
				* Math.sin(angle) / radius);
		double lengthSquared = normal.func_189985_c();
		// A near-zero length falls back to straight up instead of dividing by almost nothing.
		return lengthSquared <= 1.0e-12D ? new Vector3d(0.0D, 1.0D, 0.0D) : normal.func_186678_a(1.0D / Math.sqrt(
				lengthSquared));
	}

	/** Returns the inner hull radius at one local height, or -1 outside its height range. */
	public static double innerDomeRadiusAtLocalHeight(double radius, double height, double thickness, double localY) {
		requireGeometry(Vector3d.field_186680_a, radius, height, thickness);
		if (!Double.isFinite(localY)) {
			throw new IllegalArgumentException("Wood wall inner-surface height must be finite.");
		}
		// The inner crown is half a thickness below the mid-surface height; with height 3 and
		// thickness 0.5 the valid range is 0 to 2.75.
		double crownY = height - thickness * 0.5D;
		if (localY < 0.0D || localY > crownY) {
			return -1.0D;
		}
		if (localY <= INTERIOR_EPSILON) {
			// At the floor plane the inner face is exactly half a thickness inside the radius, for
			// example 4 - 0.25 = 3.75.
			return radius - thickness * 0.5D;
		}
		if (localY >= crownY - INTERIOR_EPSILON) {
			return 0.0D;
		}
		double low = 0.0D;
		double high = Math.PI * 0.5D;
		// Bisects the elevation on the meridian at angle 0, relying on the inner surface's height
		// rising with elevation, until the sampled height meets localY.
		for (int iteration = 0; iteration < INNER_SURFACE_SEARCH_STEPS; iteration++) {
			double middle = (low + high) * 0.5D;
			Vector3d point = domeSurfacePoint(radius, height, thickness, middle, 0.0D, false);
			if (point.field_72448_b < localY) {
				low = middle;
			} else {
				high = middle;
			}
		}
		Vector3d point = domeSurfacePoint(radius, height, thickness, (low + high) * 0.5D, 0.0D, false);
		// Rotational symmetry makes the distance from the axis at angle 0 the radius at every
		// angle.
		return Math.sqrt(point.field_72450_a * point.field_72450_a + point.field_72449_c * point.field_72449_c);
	}

	/** Returns the outer hull radius at one local height, or -1 outside its height range. */
	public static double outerDomeRadiusAtLocalHeight(double radius, double height, double thickness, double localY) {
		requireGeometry(Vector3d.field_186680_a, radius, height, thickness);
		if (!Double.isFinite(localY)) {
			throw new IllegalArgumentException("Wood wall outer-surface height must be finite.");
		}
		// The outer crown is half a thickness above the mid-surface height, so the outer hull is
		// taller than the inner one by a full thickness.
		double crownY = height + thickness * 0.5D;
		if (localY < 0.0D || localY > crownY) {
			return -1.0D;
		}
		if (localY <= INTERIOR_EPSILON) {
			// At the floor plane the outer face lies half a thickness outside the radius.
			return radius + thickness * 0.5D;
		}
		if (localY >= crownY - INTERIOR_EPSILON) {
			return 0.0D;
		}
		double low = 0.0D;
		double high = Math.PI * 0.5D;
		// The same elevation bisection as the inner search, run on the outer face.
		for (int iteration = 0; iteration < INNER_SURFACE_SEARCH_STEPS; iteration++) {
			double middle = (low + high) * 0.5D;
			Vector3d point = domeSurfacePoint(radius, height, thickness, middle, 0.0D, true);
			if (point.field_72448_b < localY) {
				low = middle;
			} else {
				high = middle;
			}
		}
		Vector3d point = domeSurfacePoint(radius, height, thickness, (low + high) * 0.5D, 0.0D, true);
		return Math.sqrt(point.field_72450_a * point.field_72450_a + point.field_72449_c * point.field_72449_c);
	}

	/** Highest feet height at which an occupant of the given size still fits under the dome. */
	public static double maximumInteriorFeetLocalY(double radius, double height, double thickness,
			double horizontalRadius, double entityHeight, double clearance) {
		requireInteriorBody(radius, height, thickness, horizontalRadius, entityHeight, clearance);
		// Doubling the clearance into the thickness moves the inner face inward by exactly the
		// clearance.
		double effectiveThickness = thickness + clearance * 2.0D;
		double lowElevation = 0.0D;
		double highElevation = Math.PI * 0.5D;
		Vector3d ground = domeSurfacePoint(radius, height, effectiveThickness, lowElevation, 0.0D, false);
		// If the body is wider than the hollow even at floor level, no height fits, so the floor
		// surface is returned as the only feet height.
		if (ground.field_72450_a <= horizontalRadius) {
			return FLOOR_SURFACE_OFFSET;
		}
		// Bisects for the elevation where the inner face is exactly the body's radius from the
		// axis, the point where the top corners of a centred body touch the shell.
		for (int iteration = 0; iteration < INNER_SURFACE_SEARCH_STEPS; iteration++) {
			double middleElevation = (lowElevation + highElevation) * 0.5D;
			Vector3d point = domeSurfacePoint(radius, height, effectiveThickness, middleElevation, 0.0D, false);
			if (point.field_72450_a >= horizontalRadius) {
				lowElevation = middleElevation;
			} else {
				highElevation = middleElevation;
			}
		}
		Vector3d limitingPoint = domeSurfacePoint(radius, height, effectiveThickness, (lowElevation + highElevation)
				* 0.5D, 0.0D, false);
		// Feet go one body height below that contact height, but never below the floor surface.
		return Math.max(FLOOR_SURFACE_OFFSET, limitingPoint.field_72448_b - entityHeight);
	}

	public static double interiorHorizontalAllowance(double radius, double height, double thickness, double feetLocalY,
			double horizontalRadius, double entityHeight, double clearance) {
		requireInteriorBody(radius, height, thickness, horizontalRadius, entityHeight, clearance);
		if (!Double.isFinite(feetLocalY)) {
			throw new IllegalArgumentException("Wood wall occupant height must be finite.");
		}
		double effectiveThickness = thickness + clearance * 2.0D;
		// The hull radius is taken at head height, the top of the body box.
		double innerRadius = innerDomeRadiusAtLocalHeight(radius, height, effectiveThickness, feetLocalY
				+ entityHeight);
		// A head above the inner crown yields -1; otherwise the allowance is the hull radius less
		// the body's radius, floored at -1, and any negative value means there is no room.
		return innerRadius < 0.0D ? -1.0D : Math.max(-1.0D, innerRadius - horizontalRadius);
	}

	public static boolean isEntityInsideMovementInterior(Vector3d center, Vector3d feetPosition,
			double horizontalRadius, double entityHeight, double radius, double height, double thickness,
			double clearance) {
		if (center == null || feetPosition == null || !isFinite(center) || !isFinite(feetPosition)) {
			return false;
		}
		requireInteriorBody(radius, height, thickness, horizontalRadius, entityHeight, clearance);
		double feetLocalY = feetPosition.field_72448_b - center.field_72448_b;
		// Feet below the floor surface, beyond the tolerance, are outside even when they are
		// horizontally central.
		if (feetLocalY < FLOOR_SURFACE_OFFSET - INTERIOR_EPSILON) {
			return false;
		}
		double allowance = interiorHorizontalAllowance(radius, height, thickness, feetLocalY, horizontalRadius,
				entityHeight, clearance);
		double dx = feetPosition.field_72450_a - center.field_72450_a;
		double dz = feetPosition.field_72449_c - center.field_72449_c;
		// Both a non-negative allowance and a horizontal distance within it are needed; the
		// epsilon keeps a body exactly at the wall inside.
		return allowance >= 0.0D && dx * dx + dz * dz <= (allowance + INTERIOR_EPSILON) * (allowance
				+ INTERIOR_EPSILON);
	}

	public static boolean capturesInsideAuthority(Vector3d center, Vector3d currentCenter, Vector3d previousCenter,
			double radius, double height, double inset) {
		// Both positions must pass the same inset test; a point outside on either tick fails.
		return isInside(center, currentCenter, radius, height, inset) && isInside(center, previousCenter, radius,
				height, inset);
	}

	/**
	 * Projects horizontal centre-based feet coordinates into the interior usable
	 * by that centre-based body's larger physical AABB.
	 */
	public static Vector3d projectEntityFeetInside(Vector3d center, Vector3d feetPosition, double horizontalRadius,
			double entityHeight, double radius, double height, double thickness, double clearance) {
		if (center == null || feetPosition == null || !isFinite(center) || !isFinite(feetPosition)) {
			throw new IllegalArgumentException("Wood wall occupant position must be finite.");
		}
		requireInteriorBody(radius, height, thickness, horizontalRadius, entityHeight, clearance);
		double maximumFeetY = maximumInteriorFeetLocalY(radius, height, thickness, horizontalRadius, entityHeight,
				clearance);
		// The feet height is clamped first, so the allowance is measured where the body fits
		// vertically.
		double feetLocalY = MathHelper.func_151237_a(feetPosition.field_72448_b - center.field_72448_b,
				FLOOR_SURFACE_OFFSET, maximumFeetY);
		// A negative allowance becomes 0, which pulls the body onto the axis.
		double allowance = Math.max(0.0D, interiorHorizontalAllowance(radius, height, thickness, feetLocalY,
				horizontalRadius, entityHeight, clearance));
		double dx = feetPosition.field_72450_a - center.field_72450_a;
		double dz = feetPosition.field_72449_c - center.field_72449_c;
		double horizontal = Math.sqrt(dx * dx + dz * dz);
		// Scaling keeps the direction from the axis; allowance 2 with an offset of 3, 4 (length 5)
		// scales by 0.4 to 1.2, 1.6. A body already on the axis is left there.
		if (horizontal > allowance && horizontal > INTERIOR_EPSILON) {
			double scale = allowance / horizontal;
			dx *= scale;
			dz *= scale;
		}
		return new Vector3d(center.field_72450_a + dx, center.field_72448_b + feetLocalY, center.field_72449_c + dz);
	}

	/**
	 * Snaps only an occupant already straddling the circular floor patch.
	 * Outside that patch the hemisphere remains vertically open.
	 */
	public static Vector3d settleInteriorFloorActivation(Vector3d center, Vector3d feetPosition, double horizontalRadius,
			double radius, double thickness, double clearance) {
		if (center == null || feetPosition == null || !isFinite(center) || !isFinite(feetPosition)) {
			throw new IllegalArgumentException("Wood wall activation settlement inputs must be finite.");
		}
		// Off the support disk the floor does not exist for this body, so the feet are returned
		// unchanged.
		if (!isWithinInteriorFloorSupport(center, feetPosition, horizontalRadius, radius, thickness, clearance)) {
			return feetPosition;
		}
		double surfaceY = floorSurfaceY(center);
		double bottomY = floorBottomY(center, thickness);
		// Snaps only feet that are inside the floor slab, from its bottom up to just below its
		// surface; feet already on or above the surface and feet below the slab are left alone.
		if (feetPosition.field_72448_b < bottomY - INTERIOR_EPSILON
				|| feetPosition.field_72448_b >= surfaceY - INTERIOR_EPSILON) {
			return feetPosition;
		}
		// Only the height changes, to the floor surface; x and z are kept.
		return new Vector3d(feetPosition.field_72450_a, surfaceY, feetPosition.field_72449_c);
	}

	/** Prevents downward movement from crossing the circular floor plane. */
	public static Vector3d clipInteriorFloorMovement(Vector3d center, Vector3d feetPosition, Vector3d movement,
			double horizontalRadius, double radius, double thickness, double clearance) {
		if (center == null || feetPosition == null || movement == null || !isFinite(center) || !isFinite(feetPosition)
				|| !isFinite(movement)) {
			throw new IllegalArgumentException("Wood wall floor movement inputs must be finite.");
		}
		// The returned radius is not needed here; the call validates the body parameters and
		// throws on bad input before any early return.
		interiorFloorSupportRadius(radius, thickness, horizontalRadius, clearance);
		// Level and upward moves never cross the floor from above.
		if (movement.field_72448_b >= 0.0D) {
			return movement;
		}
		double surfaceY = floorSurfaceY(center);
		double startY = feetPosition.field_72448_b;
		double endY = startY + movement.field_72448_b;
		// Only a move that starts on or above the surface and would end below it is considered.
		if (startY < surfaceY - INTERIOR_EPSILON || endY >= surfaceY - INTERIOR_EPSILON) {
			return movement;
		}
		// Fraction of the move at which the feet reach the surface; a start at 10.5 with the
		// surface at 10.02 and a vertical move of -1 gives 0.48.
		double contactTime = MathHelper.func_151237_a((surfaceY - startY) / movement.field_72448_b, 0.0D, 1.0D);
		Vector3d contact = feetPosition.func_178787_e(movement.func_186678_a(contactTime));
		// The crossing point, not the start, decides support, so a body walking off the rim while
		// falling passes through.
		if (!isWithinInteriorFloorSupport(center, contact, horizontalRadius, radius, thickness, clearance)) {
			return movement;
		}
		// The vertical part is cut to land exactly on the surface, -0.48 in the example, while the
		// horizontal part is kept whole.
		return new Vector3d(movement.field_72450_a, surfaceY - startY, movement.field_72449_c);
	}

	/**
	 * Clips a vanilla-style movement vector so the requested position stays
	 * inside the occupant interior, sliding along the wall past the first
	 * contact.
	 */
	public static Vector3d clipInteriorMovement(Vector3d center, Vector3d feetPosition, Vector3d movement,
			double horizontalRadius, double entityHeight, double radius, double height, double thickness,
			double clearance) {
		if (center == null || feetPosition == null || movement == null || !isFinite(center) || !isFinite(feetPosition)
				|| !isFinite(movement)) {
			throw new IllegalArgumentException("Wood wall movement inputs must be finite.");
		}
		requireInteriorBody(radius, height, thickness, horizontalRadius, entityHeight, clearance);

		// The floor is resolved first, so every later test works on the floor-clipped move.
		Vector3d floorResolved = clipInteriorFloorMovement(center, feetPosition, movement, horizontalRadius, radius,
				thickness, clearance);
		// A body that starts outside the interior ignores its requested move and gets the
		// displacement that projects it back inside.
		if (!isEntityInsideMovementInterior(center, feetPosition, horizontalRadius, entityHeight, radius, height,
				thickness, clearance)) {
			return projectEntityFeetInside(center, feetPosition, horizontalRadius, entityHeight, radius, height,
					thickness, clearance).func_178788_d(feetPosition);
		}

		Vector3d requestedEnd = feetPosition.func_178787_e(floorResolved);
		// The common case: an end point inside the interior keeps the floor-resolved move as it
		// is.
		if (isEntityInsideMovementInterior(center, requestedEnd, horizontalRadius, entityHeight, radius, height,
				thickness, clearance)) {
			return floorResolved;
		}

		// Bisection keeps low at a fraction known to be inside and high at one known to be
		// outside.
		double low = 0.0D;
		double high = 1.0D;
		for (int iteration = 0; iteration < SEGMENT_CLIP_SEARCH_STEPS; iteration++) {
			double middle = (low + high) * 0.5D;
			Vector3d sample = feetPosition.func_178787_e(floorResolved.func_186678_a(middle));
			if (isEntityInsideMovementInterior(center, sample, horizontalRadius, entityHeight, radius, height,
					thickness, clearance)) {
				low = middle;
			} else {
				high = middle;
			}
		}

		// Remove only the outward-normal component at the first boundary;
		// preserving the tangent still lets an occupant slide around the wall.
		Vector3d contact = feetPosition.func_178787_e(floorResolved.func_186678_a(low));
		// The part of the move left after the last inside point.
		Vector3d remainder = floorResolved.func_186678_a(1.0D - low);
		// The normal points out through the wall at the contact, with an upward tilt where the
		// hollow narrows with height.
		Vector3d normal = interiorMovementOutwardNormal(center, contact, horizontalRadius, entityHeight, radius,
				height, thickness, clearance);
		double outward = remainder.func_72430_b(normal);
		// Only an outward push is removed; movement along or away from the wall passes unchanged.
		if (outward > 0.0D) {
			remainder = remainder.func_178788_d(normal.func_186678_a(outward));
		}
		// Projecting the slid end point inside absorbs any overshoot left by the sampled normal on
		// the curved wall.
		Vector3d tangentEnd = projectEntityFeetInside(center, contact.func_178787_e(remainder), horizontalRadius,
				entityHeight, radius, height, thickness, clearance);
		// The answer is a displacement from the original feet, not an absolute position.
		return tangentEnd.func_178788_d(feetPosition);
	}

	/** Returns true only when the expanded occupant is clear of the solid shell. */
	public static boolean isEntityOutsideSolidShell(Vector3d center, Vector3d feetPosition, double horizontalRadius,
			double entityHeight, double radius, double height, double thickness, double clearance) {
		if (center == null || feetPosition == null || !isFinite(center) || !isFinite(feetPosition)) {
			return false;
		}
		requireInteriorBody(radius, height, thickness, horizontalRadius, entityHeight, clearance);
		double feetLocalY = feetPosition.field_72448_b - center.field_72448_b;
		// The feet height at which the head top sits a clearance below the floor slab; a floor
		// surface of 0.02, thickness 0.5, clearance 0.1 and body height 1.8 give -2.38.
		double floorUnderside = FLOOR_SURFACE_OFFSET - thickness - clearance - entityHeight;
		// A body wholly under the floor slab cannot touch the shell.
		if (feetLocalY <= floorUnderside + INTERIOR_EPSILON) {
			return true;
		}
		double effectiveThickness = thickness + clearance * 2.0D;
		double outerCrown = height + effectiveThickness * 0.5D;
		// Feet at or above the expanded outer crown are clear over the top.
		if (feetLocalY >= outerCrown - INTERIOR_EPSILON) {
			return true;
		}
		// The blocked radius is the outer hull radius at feet height plus the body's radius, so it
		// measures centre-to-axis distance.
		double blockedRadius = exteriorBlockedRadiusAtFeetLocalY(radius, height, thickness, feetLocalY,
				horizontalRadius, clearance);
		double dx = feetPosition.field_72450_a - center.field_72450_a;
		double dz = feetPosition.field_72449_c - center.field_72449_c;
		double horizontal = Math.sqrt(dx * dx + dz * dz);
		// A negative blocked radius means the feet are above the hull at this height, which counts
		// as clear; otherwise the body must sit at or beyond the blocked radius.
		return blockedRadius < 0.0D || horizontal + INTERIOR_EPSILON >= blockedRadius;
	}

	/** Clips motion relative to the expanded solid outer hull using centre-based feet coordinates. */
	public static Vector3d clipExteriorMovement(Vector3d center, Vector3d feetPosition, Vector3d movement,
			double horizontalRadius, double entityHeight, double radius, double height, double thickness,
			double clearance) {
		if (center == null || feetPosition == null || movement == null || !isFinite(center) || !isFinite(feetPosition)
				|| !isFinite(movement)) {
			throw new IllegalArgumentException("Wood wall exterior movement inputs must be finite.");
		}
		requireInteriorBody(radius, height, thickness, horizontalRadius, entityHeight, clearance);
		// A body already overlapping the shell is pushed out before its move is applied.
		if (!isEntityOutsideSolidShell(center, feetPosition, horizontalRadius, entityHeight, radius, height, thickness,
				clearance)) {
			return projectEntityFeetOutside(center, feetPosition, horizontalRadius, entityHeight, radius, height,
					thickness, clearance).func_178788_d(feetPosition);
		}

		// A squared length at or below about 1e-14, a length under 1e-7, is treated as no
		// movement.
		if (movement.func_189985_c() <= 9.999999999999998e-15D) {
			return movement;
		}
		double collisionTime = firstExteriorCollisionTime(center, feetPosition, movement, horizontalRadius,
				entityHeight, radius, height, thickness, clearance);
		// A negative time means the move never reaches the shell.
		if (collisionTime < 0.0D) {
			return movement;
		}
		Vector3d contact = feetPosition.func_178787_e(movement.func_186678_a(collisionTime));
		// The part of the move after first contact.
		Vector3d remainder = movement.func_186678_a(1.0D - collisionTime);
		Vector3d outwardNormal = exteriorMovementOutwardNormal(center, contact, horizontalRadius, entityHeight,
				radius, height, thickness, clearance);
		double exteriorComponent = remainder.func_72430_b(outwardNormal);
		// The normal points away from the shell, so a negative dot product is the part driving
		// into it; only that part is removed, leaving the slide along the surface.
		if (exteriorComponent < 0.0D) {
			remainder = remainder.func_178788_d(outwardNormal.func_186678_a(exteriorComponent));
		}
		// Projecting outside again corrects any end point that the curved surface has carried back
		// into the shell.
		Vector3d tangentEnd = projectEntityFeetOutside(center, contact.func_178787_e(remainder), horizontalRadius,
				entityHeight, radius, height, thickness, clearance);
		return tangentEnd.func_178788_d(feetPosition);
	}

	/** Projects a finite position to the nearest valid solid-hull exterior candidate. */
	public static Vector3d projectEntityFeetOutside(Vector3d center, Vector3d feetPosition, double horizontalRadius,
			double entityHeight, double radius, double height, double thickness, double clearance) {
		if (center == null || feetPosition == null || !isFinite(center) || !isFinite(feetPosition)) {
			throw new IllegalArgumentException("Wood wall exterior position must be finite.");
		}
		requireInteriorBody(radius, height, thickness, horizontalRadius, entityHeight, clearance);
		if (isEntityOutsideSolidShell(center, feetPosition, horizontalRadius, entityHeight, radius, height, thickness,
				clearance)) {
			return feetPosition;
		}

		double localY = feetPosition.field_72448_b - center.field_72448_b;
		double dx = feetPosition.field_72450_a - center.field_72450_a;
		double dz = feetPosition.field_72449_c - center.field_72449_c;
		double horizontal = Math.sqrt(dx * dx + dz * dz);
		// The radial candidate keeps the feet height and moves outward to the blocked radius at
		// that height.
		double blockedRadius = Math.max(0.0D,
				exteriorBlockedRadiusAtFeetLocalY(radius, height, thickness, localY, horizontalRadius, clearance));
		Vector3d radialCandidate;
		// A body on the axis has no direction to push along, so +X is used.
		if (horizontal <= INTERIOR_EPSILON) {
			radialCandidate = new Vector3d(center.field_72450_a + blockedRadius, feetPosition.field_72448_b,
					center.field_72449_c);
		} else {
			double scale = blockedRadius / horizontal;
			radialCandidate = new Vector3d(center.field_72450_a + dx * scale, feetPosition.field_72448_b,
					center.field_72449_c + dz * scale);
		}

		double effectiveThickness = thickness + clearance * 2.0D;
		double outerCrown = height + effectiveThickness * 0.5D;
		// The upper candidate lifts the feet to the outer hull height above the body's nearest
		// edge, the horizontal distance less the body's radius, which is where the hull is highest
		// beneath the body.
		double upperLocalY = exteriorFeetHeightAboveDome(radius, height, effectiveThickness,
				Math.max(0.0D, horizontal - horizontalRadius));
		// Clamped into 0 to the outer crown.
		upperLocalY = MathHelper.func_151237_a(upperLocalY, 0.0D, outerCrown);
		Vector3d upperCandidate = new Vector3d(feetPosition.field_72450_a, center.field_72448_b + upperLocalY,
				feetPosition.field_72449_c);
		// The lower candidate drops the body until its head clears the floor slab.
		double lowerLocalY = FLOOR_SURFACE_OFFSET - thickness - clearance - entityHeight;
		Vector3d lowerCandidate = new Vector3d(feetPosition.field_72450_a, center.field_72448_b + lowerLocalY,
				feetPosition.field_72449_c);

		// The three candidates are compared by squared distance; on ties the radial push wins,
		// then the upper one.
		Vector3d closest = radialCandidate;
		double closestDistance = radialCandidate.func_72436_e(feetPosition);
		double upperDistance = upperCandidate.func_72436_e(feetPosition);
		if (upperDistance < closestDistance) {
			closest = upperCandidate;
			closestDistance = upperDistance;
		}
		double lowerDistance = lowerCandidate.func_72436_e(feetPosition);
		if (lowerDistance < closestDistance) {
			closest = lowerCandidate;
		}
		return closest;
	}

	public static Vector3d mergeResolvedHorizontalVelocity(Vector3d vanillaPostMoveVelocity,
			Vector3d wallResolvedVelocity) {
		if (vanillaPostMoveVelocity == null || wallResolvedVelocity == null || !isFinite(vanillaPostMoveVelocity)
				|| !isFinite(wallResolvedVelocity)) {
			throw new IllegalArgumentException("Wood wall post-move velocity must be finite.");
		}
		// Horizontal velocity comes from the wall-resolved value and vertical velocity from the
		// post-move value, so the wall does not alter gravity or jumping.
		return new Vector3d(wallResolvedVelocity.field_72450_a, vanillaPostMoveVelocity.field_72448_b,
				wallResolvedVelocity.field_72449_c);
	}

	/**
	 * Pulls a desired third-person camera position back along the eye-to-camera
	 * segment to the last point inside the camera interior. The desired position
	 * is returned unchanged unless the eye is inside and the desired position is
	 * not.
	 */
	public static Vector3d clipThirdPersonCameraPosition(Vector3d center, Vector3d eyePosition,
			Vector3d desiredPosition, double radius, double height, double thickness,
			double cameraClearance) {
		if (center == null || eyePosition == null || desiredPosition == null || !isFinite(center)
				|| !isFinite(eyePosition) || !isFinite(desiredPosition) || !Double.isFinite(cameraClearance)
				|| cameraClearance < 0.0D) {
			throw new IllegalArgumentException("Wood wall camera inputs must be finite.");
		}
		requireGeometry(center, radius, height, thickness);
		// Nothing is clipped when the eye is already outside the hollow or the desired position is
		// still inside it.
		if (!isInsideCameraInterior(center, eyePosition, radius, height, thickness, cameraClearance)
				|| isInsideCameraInterior(center, desiredPosition, radius, height, thickness, cameraClearance)) {
			return desiredPosition;
		}
		Vector3d segment = desiredPosition.func_178788_d(eyePosition);
		// A segment shorter than about 1e-7 is too small to search.
		if (segment.func_189985_c() <= 9.999999999999998e-15D) {
			return desiredPosition;
		}
		double low = 0.0D;
		double high = 1.0D;
		// Bisection from the inside eye toward the outside target, keeping low at a known-inside
		// fraction.
		for (int iteration = 0; iteration < SEGMENT_CLIP_SEARCH_STEPS; iteration++) {
			double middle = (low + high) * 0.5D;
			Vector3d sample = eyePosition.func_178787_e(segment.func_186678_a(middle));
			if (isInsideCameraInterior(center, sample, radius, height, thickness, cameraClearance)) {
				low = middle;
			} else {
				high = middle;
			}
		}
		// Returns the last fraction known to be inside, so the camera stays on the inner side of
		// the boundary.
		return eyePosition.func_178787_e(segment.func_186678_a(low));
	}

	public static boolean isInsideCameraInterior(Vector3d center, Vector3d point, double radius, double height,
			double thickness, double cameraClearance) {
		if (center == null || point == null || !isFinite(center) || !isFinite(point)
				|| !Double.isFinite(cameraClearance) || cameraClearance < 0.0D) {
			return false;
		}
		requireGeometry(center, radius, height, thickness);
		double localY = point.field_72448_b - center.field_72448_b;
		// The camera must stay at least the clearance above the floor surface.
		if (localY < FLOOR_SURFACE_OFFSET + cameraClearance) {
			return false;
		}
		// Adding twice the clearance to the thickness moves the inner face inward by the
		// clearance.
		double effectiveThickness = thickness + cameraClearance * 2.0D;
		// A negative value means the point is above the shrunken crown.
		double allowance = innerDomeRadiusAtLocalHeight(radius, height, effectiveThickness, localY);
		if (allowance < 0.0D) {
			return false;
		}
		double dx = point.field_72450_a - center.field_72450_a;
		double dz = point.field_72449_c - center.field_72449_c;
		// A circle test at this height, inclusive with the epsilon.
		return dx * dx + dz * dz <= (allowance + INTERIOR_EPSILON) * (allowance + INTERIOR_EPSILON);
	}

	public static boolean isWithinFloorFootprint(Vector3d center, double x, double z, double radius, double inset) {
		if (center == null || !isFinite(center) || !Double.isFinite(x) || !Double.isFinite(z)
				|| !Double.isFinite(radius) || !Double.isFinite(inset) || radius <= 0.0D || inset < 0.0D
				|| inset >= radius) {
			// An inset equal to or larger than the radius leaves no usable disk, so every point is
			// rejected rather than an error thrown.
			return false;
		}
		double usableRadius = radius - inset;
		double dx = x - center.field_72450_a;
		double dz = z - center.field_72449_c;
		// Inclusive test against the disk shrunk by the inset.
		return dx * dx + dz * dz <= usableRadius * usableRadius;
	}

	public static float constructionProgress(int phaseTicks, float partialTicks, int buildTicks) {
		if (buildTicks <= 0) {
			throw new IllegalArgumentException("Wood wall build time must be positive.");
		}
		// Example: phase 10, partial 0.5 and 42 build ticks give 10.5 / 42 = 0.25; the value is
		// clamped to 0 to 1.
		return MathHelper.func_76131_a((phaseTicks + partialTicks) / buildTicks, 0.0F, 1.0F);
	}

	public static float easeOutCubic(float value) {
		// Out-of-range input is clamped first, so the result always lies in 0 to 1.
		float clamped = MathHelper.func_76131_a(value, 0.0F, 1.0F);
		float inverse = 1.0F - clamped;
		// The cubic of the remaining fraction gives fast early growth: 0.25 maps to 1 - 0.75³,
		// about 0.58.
		return 1.0F - inverse * inverse * inverse;
	}

	/**
	 * Converts a wall's reached construction progress into the matching
	 * dismissal phase, scaling the build progress onto the dismissal duration.
	 */
	public static int dismissalPhaseForBuildProgress(int buildPhase, int buildTicks, int dismissTicks) {
		if (buildTicks <= 0 || dismissTicks <= 0 || buildPhase < 0 || buildPhase > buildTicks) {
			throw new IllegalArgumentException("Wood wall reverse-build timing is invalid.");
		}
		// The product is taken in double, so large tick counts cannot overflow int; build phase 30
		// of 40 with 20 dismissal ticks keeps round(15.0) = 15 ticks.
		int retainedDismissTicks = (int) Math.round((double) buildPhase * dismissTicks / buildTicks);
		// The dismissal starts that far from its end, 20 - 15 = 5 in the example; a fully built
		// wall starts at 0 and an unbuilt one at the end.
		return MathHelper.func_76125_a(dismissTicks - retainedDismissTicks, 0, dismissTicks);
	}

	private static AxisAlignedBB sampledPatchBounds(Vector3d center, double radius, double height, double thickness,
			double elevation0, double fullElevation1, double grownElevation, double angle0, double angle1) {
		double minX = Double.POSITIVE_INFINITY;
		double minY = Double.POSITIVE_INFINITY;
		double minZ = Double.POSITIVE_INFINITY;
		double maxX = Double.NEGATIVE_INFINITY;
		double maxY = Double.NEGATIVE_INFINITY;
		double maxZ = Double.NEGATIVE_INFINITY;
		// The band is split into two equal elevation steps, so its middle sample sits halfway
		// through the band.
		double elevationStep = (fullElevation1 - elevation0) / ELEVATION_SUBDIVISIONS_PER_BAND;
		double middleElevation = elevation0 + elevationStep;
		// The middle sample is added once growth passes it; otherwise only the lower edge and the
		// grown edge are sampled.
		double[] elevations = grownElevation > middleElevation ? new double[] {
				elevation0, middleElevation, grownElevation } : new double[] { elevation0, grownElevation };
		// Three angular steps give four sample angles, the two wedge edges and two points inside.
		double angleStep = (angle1 - angle0) / ANGULAR_SUBDIVISIONS_PER_SECTOR;
		double[] angles = new double[ANGULAR_SUBDIVISIONS_PER_SECTOR + 1];
		for (int subdivision = 0; subdivision < angles.length; subdivision++) {
			angles[subdivision] = angle0 + angleStep * subdivision;
		}
		for (double elevation : elevations) {
			for (double angle : angles) {
				// Face 0 is the outer surface and face 1 the inner one, so the box covers the full
				// thickness; up to 3 × 4 × 2 = 24 points are sampled.
				for (int face = 0; face < 2; face++) {
					Vector3d point = domeSurfacePoint(radius, height, thickness, elevation, angle, face == 0)
							.func_178787_e(center);
					minX = Math.min(minX, point.field_72450_a);
					minY = Math.min(minY, point.field_72448_b);
					minZ = Math.min(minZ, point.field_72449_c);
					maxX = Math.max(maxX, point.field_72450_a);
					maxY = Math.max(maxY, point.field_72448_b);
					maxZ = Math.max(maxZ, point.field_72449_c);
				}
			}
		}
		double epsilon = STRUCTURAL_BOUNDS_EPSILON;
		// The box is padded by the structural epsilon on every side.
		return new AxisAlignedBB(minX - epsilon, minY - epsilon, minZ - epsilon, maxX + epsilon, maxY + epsilon,
				maxZ + epsilon);
	}

	private static AxisAlignedBB sampledFloorBounds(Vector3d center, double outerRadius, double innerRadius,
			double thickness, double angle0, double angle1) {
		double minX = Double.POSITIVE_INFINITY;
		double minZ = Double.POSITIVE_INFINITY;
		double maxX = Double.NEGATIVE_INFINITY;
		double maxZ = Double.NEGATIVE_INFINITY;
		// Sampling only the inner and outer arcs gives 2 × 4 points; at zero growth both radii are
		// equal and the box is a thin arc at the rim.
		double[] radii = new double[] { innerRadius, outerRadius };
		double angleStep = (angle1 - angle0) / ANGULAR_SUBDIVISIONS_PER_SECTOR;
		double[] angles = new double[ANGULAR_SUBDIVISIONS_PER_SECTOR + 1];
		for (int subdivision = 0; subdivision < angles.length; subdivision++) {
			angles[subdivision] = angle0 + angleStep * subdivision;
		}
		for (double sampleRadius : radii) {
			for (double angle : angles) {
				double x = center.field_72450_a + sampleRadius * Math.cos(angle);
				double z = center.field_72449_c + sampleRadius * Math.sin(angle);
				minX = Math.min(minX, x);
				minZ = Math.min(minZ, z);
				maxX = Math.max(maxX, x);
				maxZ = Math.max(maxZ, z);
			}
		}
		double surfaceY = floorSurfaceY(center);
		// Vertically the box runs from the floor panel's bottom to the floor surface, independent
		// of growth.
		return new AxisAlignedBB(minX, floorBottomY(center, thickness), minZ, maxX, surfaceY, maxZ);
	}

	private static int pairedRootStep(int sector) {
		// Steps around the ring from sector 0, wrapping so that sector 7 is 1 away.
		int distanceFromZero = Math.min(sector, SECTOR_COUNT - sector);
		int fromFour = Math.abs(sector - 4);
		// The smaller of the two distances, so sectors 0 and 4 are both roots and sectors 2 and 6
		// are the farthest at 2 steps.
		return Math.min(distanceFromZero, fromFour);
	}

	private static Vector3d interiorMovementOutwardNormal(Vector3d center, Vector3d feetPosition,
			double horizontalRadius, double entityHeight, double radius, double height, double thickness,
			double clearance) {
		double localY = feetPosition.field_72448_b - center.field_72448_b;
		double dx = feetPosition.field_72450_a - center.field_72450_a;
		double dz = feetPosition.field_72449_c - center.field_72449_c;
		double horizontal = Math.sqrt(dx * dx + dz * dz);
		// A central difference over ±0.001 of height estimates how fast the allowance changes with
		// height.
		double derivativeStep = 1.0e-3D;
		double below = interiorHorizontalAllowance(radius, height, thickness, Math.max(FLOOR_SURFACE_OFFSET, localY
				- derivativeStep), horizontalRadius, entityHeight, clearance);
		double above = interiorHorizontalAllowance(radius, height, thickness, localY + derivativeStep,
				horizontalRadius, entityHeight, clearance);
		// If either sample has no room, the slope is taken as -1, which tilts the normal 45
		// degrees upward.
		double derivative = below < 0.0D || above < 0.0D ? -1.0D : (above - below) / (derivativeStep * 2.0D);
		// A narrowing hollow has a negative slope, so the normal gains an upward part; a slope of
		// -0.5 gives roughly 0.894 outward and 0.447 up after normalising. On the axis the normal
		// is straight up.
		Vector3d normal = horizontal <= INTERIOR_EPSILON ? new Vector3d(0.0D, 1.0D, 0.0D) : new Vector3d(dx
				/ horizontal, -derivative, dz / horizontal);
		double length = Math.sqrt(normal.func_189985_c());
		// A near-zero length falls back to straight up instead of dividing by almost nothing.
		return length <= INTERIOR_EPSILON ? new Vector3d(0.0D, 1.0D, 0.0D) : normal.func_186678_a(1.0D / length);
	}

	private static double firstExteriorCollisionTime(Vector3d center, Vector3d feetPosition, Vector3d movement,
			double horizontalRadius, double entityHeight, double radius, double height, double thickness,
			double clearance) {
		double startY = feetPosition.field_72448_b - center.field_72448_b;
		double deltaY = movement.field_72448_b;
		// Below this feet height the body is under the floor slab, and above upperY it clears the
		// crown; the shell can only be hit between the two.
		double lowerY = FLOOR_SURFACE_OFFSET - thickness - clearance - entityHeight;
		double upperY = height + (thickness + clearance * 2.0D) * 0.5D;
		double intervalStart;
		double intervalEnd;
		// A move with almost no vertical part either stays in that range for its whole length or
		// never enters it.
		if (Math.abs(deltaY) <= INTERIOR_EPSILON) {
			if (startY < lowerY || startY > upperY) {
				return -1.0D;
			}
			intervalStart = 0.0D;
			intervalEnd = 1.0D;
		} else {
			// Fractions at which the feet reach each vertical limit, ordered below and clipped to
			// 0 to 1.
			double lowerTime = (lowerY - startY) / deltaY;
			double upperTime = (upperY - startY) / deltaY;
			intervalStart = Math.max(0.0D, Math.min(lowerTime, upperTime));
			intervalEnd = Math.min(1.0D, Math.max(lowerTime, upperTime));
			// An empty overlap means the move never enters the range where the shell can be hit.
			if (intervalStart > intervalEnd) {
				return -1.0D;
			}
		}
		// The blocked radius is piecewise around the floor plane, so each side is searched separately.
		double splitTime = Math.abs(deltaY) <= INTERIOR_EPSILON ? Double.NaN : -startY / deltaY;
		// splitTime is the fraction where the feet cross the floor plane; when it falls strictly
		// inside the interval, the part before it is searched first.
		if (Double.isFinite(splitTime) && splitTime > intervalStart && splitTime < intervalEnd) {
			double first = firstConvexClearanceRoot(center, feetPosition, movement, intervalStart, splitTime,
					horizontalRadius, radius, height, thickness, clearance);
			// Contact before the split is the earliest, so the part after it is searched only when
			// there is none.
			if (first >= 0.0D) {
				return first;
			}
			return firstConvexClearanceRoot(center, feetPosition, movement, splitTime, intervalEnd, horizontalRadius,
					radius, height, thickness, clearance);
		}
		return firstConvexClearanceRoot(center, feetPosition, movement, intervalStart, intervalEnd, horizontalRadius,
				radius, height, thickness, clearance);
	}

	private static double firstConvexClearanceRoot(Vector3d center, Vector3d feetPosition, Vector3d movement,
			double intervalStart, double intervalEnd, double horizontalRadius, double radius, double height,
			double thickness, double clearance) {
		if (intervalStart > intervalEnd) {
			return -1.0D;
		}
		double startClearance = exteriorSegmentClearance(center, feetPosition, movement, intervalStart,
				horizontalRadius, radius, height, thickness, clearance);
		// A start already touching the shell is the first contact.
		if (startClearance <= INTERIOR_EPSILON) {
			return intervalStart;
		}
		// Ternary search for the minimum clearance, then bisect back to the first contact.
		double low = intervalStart;
		// The ternary search relies on clearance having a single minimum over the interval.
		double high = intervalEnd;
		// The loop runs until the thirds can no longer be separated in double precision, so it
		// ends on span size rather than a fixed count.
		for (double span = high - low; low + span / 3.0D > low && high - span / 3.0D < high && low + span / 3.0D < high
				- span / 3.0D; span = high - low) {
			double left = low + span / 3.0D;
			double right = high - span / 3.0D;
			double leftClearance = exteriorSegmentClearance(center, feetPosition, movement, left, horizontalRadius,
					radius, height, thickness, clearance);
			double rightClearance = exteriorSegmentClearance(center, feetPosition, movement, right, horizontalRadius,
					radius, height, thickness, clearance);
			// The side with the larger clearance cannot hold the minimum under that assumption and
			// is dropped.
			if (leftClearance <= rightClearance) {
				high = right;
			} else {
				low = left;
			}
		}
		// The midpoint and both remaining ends are compared, keeping whichever has the least
		// clearance.
		double minimumTime = low + (high - low) * 0.5D;
		double minimumClearance = exteriorSegmentClearance(center, feetPosition, movement, minimumTime,
				horizontalRadius, radius, height, thickness, clearance);
		double lowClearance = exteriorSegmentClearance(center, feetPosition, movement, low, horizontalRadius, radius,
				height, thickness, clearance);
		if (lowClearance < minimumClearance) {
			minimumTime = low;
			minimumClearance = lowClearance;
		}
		double highClearance = exteriorSegmentClearance(center, feetPosition, movement, high, horizontalRadius, radius,
				height, thickness, clearance);
		if (highClearance < minimumClearance) {
			minimumTime = high;
			minimumClearance = highClearance;
		}
		// If even the smallest clearance is positive, the move never reaches the shell.
		if (minimumClearance > INTERIOR_EPSILON) {
			return -1.0D;
		}
		// Bisection between the clear start and the blocked minimum finds the earliest blocked
		// fraction.
		double legal = intervalStart;
		double blocked = minimumTime;
		while (true) {
			double probe = legal + (blocked - legal) * 0.5D;
			// Stops once the midpoint equals an end in double precision, returning the blocked
			// side so the contact is never reported early.
			if (probe <= legal || probe >= blocked) {
				return blocked;
			}
			double probeClearance = exteriorSegmentClearance(center, feetPosition, movement, probe, horizontalRadius,
					radius, height, thickness, clearance);
			if (probeClearance > INTERIOR_EPSILON) {
				legal = probe;
			} else {
				blocked = probe;
			}
		}
	}

	private static double exteriorSegmentClearance(Vector3d center, Vector3d feetPosition, Vector3d movement,
			double time, double horizontalRadius, double radius, double height, double thickness, double clearance) {
		Vector3d point = feetPosition.func_178787_e(movement.func_186678_a(time));
		double dx = point.field_72450_a - center.field_72450_a;
		double dz = point.field_72449_c - center.field_72449_c;
		double horizontal = Math.sqrt(dx * dx + dz * dz);
		double blockedRadius = exteriorBlockedRadiusAtFeetLocalY(radius, height, thickness,
				point.field_72448_b - center.field_72448_b, horizontalRadius, clearance);
		// Positive means clear of the shell by that horizontal margin; heights with no blocking
		// give infinite clearance.
		return blockedRadius < 0.0D ? Double.POSITIVE_INFINITY : horizontal - blockedRadius;
	}

	private static double exteriorBlockedRadiusAtFeetLocalY(double radius, double height, double thickness,
			double feetLocalY, double horizontalRadius, double clearance) {
		double effectiveThickness = thickness + clearance * 2.0D;
		// Below the floor plane the blocked radius is the outer hull's widest, ground-level radius
		// plus the body's radius.
		if (feetLocalY < 0.0D) {
			return radius + effectiveThickness * 0.5D + horizontalRadius;
		}
		double outerRadius = outerDomeRadiusAtLocalHeight(radius, height, effectiveThickness, feetLocalY);
		// Above the outer crown the outer search returns -1, and that stays -1 instead of being
		// widened by the body's radius.
		return outerRadius < 0.0D ? -1.0D : outerRadius + horizontalRadius;
	}

	private static double exteriorFeetHeightAboveDome(double radius, double height, double effectiveThickness,
			double surfaceRadius) {
		// Over the axis the feet go to the outer crown height.
		if (surfaceRadius <= INTERIOR_EPSILON) {
			return height + effectiveThickness * 0.5D;
		}
		double groundRadius = radius + effectiveThickness * 0.5D;
		// At or beyond the outer ground radius the hull has no height, so the feet may stand at
		// the floor plane.
		if (surfaceRadius >= groundRadius) {
			return 0.0D;
		}
		double low = 0.0D;
		double high = Math.PI * 0.5D;
		// Bisects the elevation until the outer face is exactly surfaceRadius from the axis, using
		// the fact that this distance shrinks as elevation rises.
		for (int iteration = 0; iteration < INNER_SURFACE_SEARCH_STEPS; iteration++) {
			double middle = (low + high) * 0.5D;
			Vector3d point = domeSurfacePoint(radius, height, effectiveThickness, middle, 0.0D, true);
			if (point.field_72450_a > surfaceRadius) {
				low = middle;
			} else {
				high = middle;
			}
		}
		// That face point's height is where feet can rest above the hull.
		return domeSurfacePoint(radius, height, effectiveThickness, (low + high) * 0.5D, 0.0D, true).field_72448_b;
	}

	private static Vector3d exteriorMovementOutwardNormal(Vector3d center, Vector3d feetPosition,
			double horizontalRadius, double entityHeight, double radius, double height, double thickness,
			double clearance) {
		double localY = feetPosition.field_72448_b - center.field_72448_b;
		double underside = FLOOR_SURFACE_OFFSET - thickness - clearance - entityHeight;
		// Below the floor slab the shell is pushed away straight down.
		if (localY <= underside + INTERIOR_EPSILON) {
			return new Vector3d(0.0D, -1.0D, 0.0D);
		}
		double dx = feetPosition.field_72450_a - center.field_72450_a;
		double dz = feetPosition.field_72449_c - center.field_72449_c;
		double horizontal = Math.sqrt(dx * dx + dz * dz);
		// Over the axis the only open direction is up.
		if (horizontal <= INTERIOR_EPSILON) {
			return new Vector3d(0.0D, 1.0D, 0.0D);
		}
		double derivativeStep = 1.0e-3D;
		// A central difference over ±0.001 of feet height, with the lower sample kept at or above
		// the floor plane.
		double below = exteriorBlockedRadiusAtFeetLocalY(radius, height, thickness, Math.max(0.0D, localY
				- derivativeStep), horizontalRadius, clearance);
		double above = exteriorBlockedRadiusAtFeetLocalY(radius, height, thickness, localY + derivativeStep,
				horizontalRadius, clearance);
		// If either sample lies above the hull, the slope is taken as -1 for a 45 degree upward
		// tilt.
		double derivative = below < 0.0D || above < 0.0D ? -1.0D : (above - below) / (derivativeStep * 2.0D);
		Vector3d normal = new Vector3d(dx / horizontal, -derivative, dz / horizontal);
		double length = Math.sqrt(normal.func_189985_c());
		// A near-zero length falls back to the pure horizontal outward direction.
		return length <= INTERIOR_EPSILON ? new Vector3d(dx / horizontal, 0.0D, dz / horizontal) : normal
				.func_186678_a(1.0D / length);
	}

	private static void requireInteriorBody(double radius, double height, double thickness,
			double horizontalRadius, double entityHeight, double clearance) {
		requireGeometry(Vector3d.field_186680_a, radius, height, thickness);
		// The expanded thickness must be under twice both the radius and the height; otherwise the
		// inner face, moved in by half of it, would have no positive radius at the floor or no
		// positive height at the crown.
		if (!Double.isFinite(horizontalRadius) || !Double.isFinite(entityHeight) || !Double.isFinite(clearance)
				|| horizontalRadius < 0.0D || entityHeight <= 0.0D || clearance < 0.0D
				|| thickness + clearance * 2.0D >= Math.min(radius * 2.0D, height * 2.0D)) {
			throw new IllegalArgumentException("Wood wall occupant geometry must be finite and positive.");
		}
	}

	/**
	 * The shared guard for centre, radius, height and thickness; every failure throws
	 * IllegalArgumentException.
	 */
	private static void requireGeometry(Vector3d center, double radius, double height, double thickness) {
		if (center == null || !isFinite(center) || !Double.isFinite(radius) || !Double.isFinite(height)
				|| !Double.isFinite(thickness) || radius <= 0.0D || height <= 0.0D || thickness <= 0.0D) {
			throw new IllegalArgumentException("Wood wall geometry must be finite and positive.");
		}
	}

	private static void requirePartIndex(int partIndex) {
		// Accepts dome and floor parts, 0 to 47.
		if (partIndex < 0 || partIndex >= PART_COUNT) {
			throw new IllegalArgumentException("Wood wall part index is out of bounds: " + partIndex + ".");
		}
	}

	/**
	 * Any finite yaw is accepted; angles are not wrapped because only sine and cosine read them.
	 */
	private static void requireFiniteAngle(double yawRadians) {
		if (!Double.isFinite(yawRadians)) {
			throw new IllegalArgumentException("Wood wall yaw must be finite.");
		}
	}

	private static void requireSurfaceGeometry(double radius, double height, double thickness, double elevation,
			double angle) {
		// Elevation must lie in 0 to π/2, from the ground ring to the crown, so only the upper
		// half of the ellipsoid is used.
		if (!Double.isFinite(radius) || !Double.isFinite(height) || !Double.isFinite(thickness) || !Double.isFinite(
				elevation) || !Double.isFinite(angle) || radius <= 0.0D || height <= 0.0D || thickness <= 0.0D
				|| elevation < 0.0D || elevation > Math.PI * 0.5D) {
			throw new IllegalArgumentException("Wood wall render surface must be finite and positive.");
		}
	}

	private static boolean isFinite(Vector3d value) {
		// Each component must be finite; the vector itself must be non-null, which every caller
		// checks first.
		return Double.isFinite(value.field_72450_a) && Double.isFinite(value.field_72448_b)
				&& Double.isFinite(value.field_72449_c);
	}
}
