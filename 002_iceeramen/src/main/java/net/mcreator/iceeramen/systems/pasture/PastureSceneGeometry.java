/*
 * Defines one fixed farm scene of placed props and turns its layout into world-space boxes, cells
 * and points for a root block and a horizontal facing. A static initializer builds the list of
 * parts, checks it once, and caches the local render envelope, the large-coop box and the
 * collision boxes. Each public query takes that local data and passes it through toWorld, which
 * rotates it around the root cell's centre and then adds the root position. Selection picking
 * first tests each part's world box with a segment and then runs a finer mesh test in that part's
 * own frame.
 */
package net.mcreator.iceeramen.systems.pasture;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.util.Direction;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.vector.Vector3d;

/**
 * Canonical renderer-neutral geometry for {@code pasture_scene}.
 *
 * <p>All coordinates are in block units. Public world-space helpers rotate the local layout around the root cell's
 * centre according to a horizontal facing. Collision volumes are derived only from {@link Prop#isStructural()}
 * bounds. Livestock space is a fixed enclosed floor slab that excludes the perimeter fences and the large coop.</p>
 */
public final class PastureSceneGeometry {

    /**
     * Horizontal padding added on each side of the large coop's box for interactionBounds; the pad
     * is equal on x and z, so the facing rotation does not change it.
     */
    private static final double COOP_TARGET_MARGIN_XZ = 0.35D;
    /**
     * Vertical padding added above and below the large coop's box for interactionBounds.
     */
    private static final double COOP_TARGET_MARGIN_Y = 0.25D;
    /** Enclosed livestock floor in pre-rotation local coordinates. */
    private static final AxisAlignedBB LOCAL_LIVESTOCK_ENCLOSURE = new AxisAlignedBB(
            -4.45D, 0.0D, 1.85D, 4.75D, 2.25D, 8.7D);

    /**
     * Scene prop kinds, each with a lower-case id, a box in its own unrotated frame (some reach
     * past 0..1, e.g. LARGE_COOP spans x -0.5625 to 1.5625), and a flag that decides whether the
     * prop blocks movement.
     */
    public enum Prop {
        FEED_SACK("chicken_feed_sack", 0.0625D, 0.0D, 0.0625D, 0.9375D, 0.8125D, 0.9375D, false),
        FEED_SCATTER("chicken_feed_scatter", 0.0D, 0.0D, 0.0D, 1.0D, 0.0001D, 1.0D, false),
        NEST("chicken_nest", 0.03125D, 0.0D, -0.000065034219D, 1.0708577633D,
                0.5057829917D, 0.9698604345D, false),
        WATER_FEEDER("chicken_water_feeder", 0.0625D, 0.0D, 0.0625D, 0.9375D, 0.8672098159D, 0.9375D, true),
        EGG("egg", 0.28125D, 0.0D, 0.28125D, 0.65625D, 0.3125D, 0.65625D, false),
        EGG_BASKET("egg_basket", 0.125D, 0.0D, 0.125D, 0.875D, 0.625D, 0.875D, false),
        LARGE_COOP("large_chicken_coop", -0.5625D, 0.0D, -0.6500916481D, 1.5625D,
                2.1203134283D, 1.7839550972D, true),
        SMALL_COOP("small_chicken_coop", -0.1929098815D, 0.0D, -0.3863737881D, 1.1929098368D,
                1.2730021477D, 1.1234375238D, true),
        WOODEN_FEEDER_LONG("wooden_feeder_long", -0.625D, 0.0D, 0.0D, 1.625D, 0.625D, 1.0D, true),
        WOODEN_FEEDER_SMALL("wooden_feeder_small", -0.125D, 0.0D, 0.0D, 1.125D, 0.625D, 1.0D, true),
        FENCE_CORNER("wooden_fence_corner", 0.2142518759D, 0.0D, 0.21875D, 1.0D,
                1.4693895578D, 1.0D, true),
        FENCE_GATE("wooden_fence_gate", -1.0D, 0.0D, 0.171875D, 0.9955018759D,
                1.4693895578D, 0.4375D, true),
        FENCE_STRAIGHT("wooden_fence_straight", 0.0D, 0.0D, 0.21875D, 1.0D,
                1.4693895578D, 0.4375D, true);

        /**
         * Lower-case key that fromId matches against; ids are all distinct, so each id resolves to
         * one constant.
         */
        private final String id;
        /**
         * Prop box before any part rotation or placement; Part.localBounds rotates it about the
         * frame origin and then moves it to the part's position.
         */
        private final AxisAlignedBB sourceBounds;
        /**
         * Only props with this flag set add their boxes to the collision list built in the static
         * initializer.
         */
        private final boolean structural;

        Prop(String id, double minX, double minY, double minZ,
                double maxX, double maxY, double maxZ, boolean structural) {
            this.id = id;
            this.sourceBounds = new AxisAlignedBB(minX, minY, minZ, maxX, maxY, maxZ);
            this.structural = structural;
        }

        public String getId() {
            return id;
        }

        public AxisAlignedBB getSourceBounds() {
            return sourceBounds;
        }

        public boolean isStructural() {
            return structural;
        }

        /**
         * Trims and lower-cases with the root locale before comparing, so " Egg " resolves to EGG.
         * A value that matches no id, null included, ends in IllegalArgumentException rather than
         * a null return.
         */
        public static Prop fromId(String value) {
            String expected = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
            for (Prop prop : values()) {
                if (prop.id.equals(expected)) {
                    return prop;
                }
            }
            throw new IllegalArgumentException("Unknown pasture prop id: " + value + ".");
        }
    }

    /**
     * One placed prop: its position in scene-local block units plus a rotation in quarter turns,
     * which is kept in 0..3.
     */
    public static final class Part {

        private final Prop prop;
        private final double x;
        private final double y;
        private final double z;
        private final int quarterTurns;

        /**
         * Rejects a null prop and NaN or infinite coordinates, so every cached box built from
         * parts has finite corners.
         */
        private Part(Prop prop, double x, double y, double z, int quarterTurns) {
            if (prop == null || !Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) {
                throw new IllegalArgumentException("Invalid pasture scene part.");
            }
            this.prop = prop;
            this.x = x;
            this.y = y;
            this.z = z;
            // floorMod keeps negative turns in range: -1 becomes 3 and 5 becomes 1.
            this.quarterTurns = Math.floorMod(quarterTurns, 4);
        }

        public Prop getProp() {
            return prop;
        }

        public double getX() {
            return x;
        }

        public double getY() {
            return y;
        }

        public double getZ() {
            return z;
        }

        public int getQuarterTurns() {
            return quarterTurns;
        }

        /**
         * Each quarter turn adds -90 degrees of yaw, so 1 gives -90 and 3 gives -270.
         */
        public float getYawDegrees() {
            return -90.0F * quarterTurns;
        }

        /**
         * Rotates the prop box about its own origin and then moves it to (x, y, z). The scene
         * rotation is not applied here; toWorld adds it later.
         */
        private AxisAlignedBB localBounds() {
            AxisAlignedBB rotated = rotateLocal(prop.sourceBounds, quarterTurns);
            return rotated.func_72317_d(x, y, z);
        }
    }

    /**
     * A placed scene part together with its world-space selection bounds and its index in {@link #parts()}.
     */
    public static final class SelectionVolume {

        private final int partIndex;
        private final Part part;
        private final AxisAlignedBB bounds;

        private SelectionVolume(int partIndex, Part part, AxisAlignedBB bounds) {
            this.partIndex = partIndex;
            this.part = part;
            this.bounds = bounds;
        }

        public int getPartIndex() {
            return partIndex;
        }

        public Part getPart() {
            return part;
        }

        public Prop getProp() {
            return part.getProp();
        }

        public AxisAlignedBB getBounds() {
            return bounds;
        }
    }

    /**
     * Outcome of a picking query: the chosen volume, the world point on the segment where the mesh
     * was hit, and that point's squared distance from the segment start.
     */
    public static final class SelectionHit {

        private final SelectionVolume volume;
        private final Vector3d point;
        private final double distanceSquared;

        private SelectionHit(SelectionVolume volume, Vector3d point, double distanceSquared) {
            this.volume = volume;
            this.point = point;
            this.distanceSquared = distanceSquared;
        }

        public SelectionVolume getVolume() {
            return volume;
        }

        public Vector3d getPoint() {
            return point;
        }

        public double getDistanceSquared() {
            return distanceSquared;
        }
    }

    /**
     * Fixed, unmodifiable scene parts. The index of each part in this list is the partIndex in
     * SelectionVolume and decides ties in picking, so reordering the additions below changes
     * selection results.
     */
    private static final List<Part> PARTS;
    /**
     * Union of every part's local box, computed once; renderBounds, occupied, support and
     * damageBounds all derive from it.
     */
    private static final AxisAlignedBB LOCAL_RENDER_BOUNDS;
    /**
     * Local box of the single large coop; the static initializer makes sure exactly one exists.
     */
    private static final AxisAlignedBB LOCAL_COOP_BOUNDS;
    /**
     * Local boxes of structural parts only, in part order.
     */
    private static final List<AxisAlignedBB> LOCAL_COLLISION_VOLUMES;

    static {
        // The large coop sits at the scene origin, which becomes the root cell. The other props
        // are placed in the fenced area to positive z.
        List<Part> parts = new ArrayList<Part>();
        parts.add(part(Prop.LARGE_COOP, 0.0D, 0.0D, 0.0D, 0));
        parts.add(part(Prop.SMALL_COOP, -3.6D, 0.0D, 6.65D, 0));
        parts.add(part(Prop.WOODEN_FEEDER_LONG, 0.1D, 0.0D, 6.35D, 0));
        parts.add(part(Prop.WOODEN_FEEDER_SMALL, 2.65D, 0.0D, 5.55D, 0));
        parts.add(part(Prop.WATER_FEEDER, 3.35D, 0.0D, 3.3D, 0));
        parts.add(part(Prop.FEED_SACK, -3.8D, 0.0D, 2.35D, 0));
        parts.add(part(Prop.FEED_SCATTER, -2.65D, 0.0D, 2.6D, 0));
        parts.add(part(Prop.NEST, -2.1D, 0.0D, 4.45D, 0));
        parts.add(part(Prop.EGG, -1.05D, 0.0D, 4.55D, 0));
        parts.add(part(Prop.EGG_BASKET, 1.2D, 0.0D, 2.75D, 0));
        // Four corners share one prop, turned 0 to 3 quarter turns so each one closes a different
        // corner of the fence ring.
        parts.add(part(Prop.FENCE_CORNER, -5.2D, 0.0D, 0.9D, 0));
        parts.add(part(Prop.FENCE_CORNER, 5.2D, 0.0D, 0.9D, 1));
        parts.add(part(Prop.FENCE_CORNER, 5.2D, 0.0D, 9.7D, 2));
        parts.add(part(Prop.FENCE_CORNER, -5.2D, 0.0D, 9.7D, 3));
        // The front row leaves a gap between x -1 and 2 where the large coop stands. The gate's
        // box starts at -1 in its own frame, so placing it at 3 makes it span x 2 to about 4.
        for (int x = -4; x <= -2; x++) {
            parts.add(part(Prop.FENCE_STRAIGHT, x, 0.0D, 1.0D, 0));
        }
        parts.add(part(Prop.FENCE_GATE, 3.0D, 0.0D, 1.0D, 0));
        parts.add(part(Prop.FENCE_STRAIGHT, 4.0D, 0.0D, 1.0D, 0));
        for (int x = -4; x <= 4; x++) {
            parts.add(part(Prop.FENCE_STRAIGHT, x, 0.0D, 9.0D, 0));
        }
        // Side rails use opposite turns. A straight rail covers x 0..1 in its own frame; turn 1
        // maps (x, z) to (-z, x), giving z 0..1, and turn 3 maps it to (z, -x), giving z -1..0.
        // That is why the right rail is placed at z + 1, so both rails span z..z+1.
        for (int z = 2; z <= 8; z++) {
            parts.add(part(Prop.FENCE_STRAIGHT, -4.7D, 0.0D, z, 1));
            parts.add(part(Prop.FENCE_STRAIGHT, 4.7D, 0.0D, z + 1, 3));
        }
        PARTS = Collections.unmodifiableList(parts);

        AxisAlignedBB renderBounds = null;
        AxisAlignedBB coopBounds = null;
        List<AxisAlignedBB> collision = new ArrayList<AxisAlignedBB>();
        // A single pass grows the render union, records the coop box and collects collision boxes;
        // a second large coop fails class initialization.
        for (Part part : PARTS) {
            AxisAlignedBB bounds = part.localBounds();
            renderBounds = union(renderBounds, bounds);
            if (part.prop == Prop.LARGE_COOP) {
                if (coopBounds != null) {
                    throw new IllegalStateException("The pasture scene must have exactly one large coop.");
                }
                coopBounds = bounds;
            }
            if (part.prop.isStructural()) {
                collision.add(bounds);
            }
        }
        // union starts from null, so a null result would mean no parts were added.
        if (renderBounds == null || coopBounds == null) {
            throw new IllegalStateException("The pasture scene is incomplete.");
        }
        // Counts the distinct props in use. If any Prop constant is never placed, the size differs
        // from values().length and class loading fails.
        Set<Prop> used = EnumSet.noneOf(Prop.class);
        for (Part part : PARTS) {
            used.add(part.prop);
        }
        if (used.size() != Prop.values().length) {
            throw new IllegalStateException("Every canonical pasture prop must be used by the scene.");
        }
        LOCAL_RENDER_BOUNDS = renderBounds;
        LOCAL_COOP_BOUNDS = coopBounds;
        LOCAL_COLLISION_VOLUMES = Collections.unmodifiableList(collision);
    }

    /** Immutable placed parts of the scene in local coordinates. */
    public static List<Part> parts() {
        return PARTS;
    }

    /**
     * Rotated, absolute render envelope enclosing every placed part.
     */
    public static AxisAlignedBB renderBounds(BlockPos root, Direction orientation) {
        return toWorld(LOCAL_RENDER_BOUNDS, root, orientation);
    }

    /**
     * World-space selection bounds for every placed part, indexed like {@link #parts()}.
     */
    public static List<SelectionVolume> creativeSelectionVolumes(BlockPos root, Direction orientation) {
        // Validates root and facing once before the loop, so an invalid transform fails even for
        // an empty result.
        requireTransform(root, orientation);
        List<SelectionVolume> selections = new ArrayList<SelectionVolume>(PARTS.size());
        // Builds one volume per part in list order, so volume i always corresponds to
        // parts().get(i).
        for (int i = 0; i < PARTS.size(); i++) {
            Part part = PARTS.get(i);
            selections.add(new SelectionVolume(
                    i,
                    part,
                    toWorld(part.localBounds(), root, orientation)));
        }
        return Collections.unmodifiableList(selections);
    }

    /**
     * Nearest canonical creative-selection hit, or {@code null}. Distance is measured from {@code start}; ties choose
     * the lower immutable part index.
     */
    @Nullable
    public static SelectionHit nearestCreativeSelectionHit(BlockPos root, Direction orientation,
            @Nullable Vector3d start, @Nullable Vector3d end) {
        // A missing endpoint means there is nothing to trace, so no hit is returned.
        if (start == null || end == null) {
            return null;
        }
        SelectionHit nearest = null;
        for (SelectionVolume selection : creativeSelectionVolumes(root, orientation)) {
            // The world box test is a coarse filter; only parts whose box touches the segment go
            // on to the mesh test.
            if (finiteRayIntersection(selection.bounds, start, end) == null) {
                continue;
            }
            Part part = selection.part;
            // The mesh test runs in the part's frame. toPartLocal only translates and rotates,
            // without scaling, so a fraction along the local segment is the same fraction along
            // the world segment.
            Vector3d localStart = toPartLocal(start, root, orientation, part);
            Vector3d localEnd = toPartLocal(end, root, orientation, part);
            double localScale = PastureSelectionMesh.forProp(part.prop)
                    .nearestIntersectionScale(localStart, localEnd);
            // A non-finite scale from the mesh test counts as a miss for this part.
            if (!Double.isFinite(localScale)) {
                continue;
            }
            // The mesh scale is applied to the world segment to get the world-space hit point.
            Vector3d point = start.func_178787_e(end.func_178788_d(start).func_186678_a(localScale));
            double distanceSquared = start.func_72436_e(point);
            if (!Double.isFinite(distanceSquared) || distanceSquared < 0.0D) {
                continue;
            }
            // Takes the strictly closer hit; at exactly equal distance, the lower part index wins.
            if (nearest == null
                    || distanceSquared < nearest.distanceSquared
                    || Double.compare(distanceSquared, nearest.distanceSquared) == 0
                    && selection.partIndex < nearest.volume.partIndex) {
                nearest = new SelectionHit(selection, point, distanceSquared);
            }
        }
        return nearest;
    }

    /**
     * Undoes the forward transform in reverse order: subtract the root, undo the facing turn
     * around the root cell centre, subtract the part offset, then undo the part's own turn. Y is
     * only shifted.
     */
    private static Vector3d toPartLocal(Vector3d world, BlockPos root, Direction orientation, Part part) {
        double sceneX = world.field_72450_a - root.func_177958_n();
        double sceneZ = world.field_72449_c - root.func_177952_p();
        double[] rotatedScene = rotateAroundRoot(sceneX, sceneZ, -facingTurns(orientation));
        double[] prop = rotate(
                rotatedScene[0] - part.x,
                rotatedScene[1] - part.z,
                -part.quarterTurns);
        return new Vector3d(
                prop[0],
                world.field_72448_b - root.func_177956_o() - part.y,
                prop[1]);
    }

    /** Absolute cells covered by the scene render envelope. */
    public static List<BlockPos> occupied(BlockPos root, Direction orientation) {
        // Fills every block cell that the rotated render envelope touches, going through y, then
        // z, then x, so the list order is stable for a given root and facing.
        requireTransform(root, orientation);
        AxisAlignedBB bounds = renderBounds(root, orientation);
        // Lower bounds use floor: a minimum of -0.3 gives cell -1.
        int minX = floor(bounds.field_72340_a);
        int minY = floor(bounds.field_72338_b);
        int minZ = floor(bounds.field_72339_c);
        // Upper bounds use ceil minus one, so a face lying exactly on a block boundary does not
        // claim the next cell: 3.0 gives 2, while 3.2 gives 3.
        int maxX = finalOccupiedCoordinate(bounds.field_72336_d);
        int maxY = finalOccupiedCoordinate(bounds.field_72337_e);
        int maxZ = finalOccupiedCoordinate(bounds.field_72334_f);
        // The list capacity is the exact cell count of the box, width times height times depth.
        List<BlockPos> cells = new ArrayList<BlockPos>(
                (maxX - minX + 1) * (maxY - minY + 1) * (maxZ - minZ + 1));
        for (int y = minY; y <= maxY; y++) {
            for (int z = minZ; z <= maxZ; z++) {
                for (int x = minX; x <= maxX; x++) {
                    cells.add(new BlockPos(x, y, z));
                }
            }
        }
        return Collections.unmodifiableList(cells);
    }

    /** Required solid support plane: every x/z support cell under the rotated occupied footprint. */
    public static List<BlockPos> support(BlockPos root, Direction orientation) {
        // Uses the same x/z cell range as occupied, but only one layer, directly below the lowest
        // occupied row.
        requireTransform(root, orientation);
        AxisAlignedBB bounds = renderBounds(root, orientation);
        int minX = floor(bounds.field_72340_a);
        int minZ = floor(bounds.field_72339_c);
        int maxX = finalOccupiedCoordinate(bounds.field_72336_d);
        int maxZ = finalOccupiedCoordinate(bounds.field_72334_f);
        // Every local box starts at y 0, so this layer is root.y - 1.
        int y = floor(bounds.field_72338_b) - 1;
        List<BlockPos> cells = new ArrayList<BlockPos>((maxX - minX + 1) * (maxZ - minZ + 1));
        for (int z = minZ; z <= maxZ; z++) {
            for (int x = minX; x <= maxX; x++) {
                cells.add(new BlockPos(x, y, z));
            }
        }
        return Collections.unmodifiableList(cells);
    }

    /**
     * Absolute large-coop prop bounds for gaze and distance validation, expanded by a small margin. Physical
     * collision uses {@link #collisionVolumes} instead.
     */
    public static AxisAlignedBB interactionBounds(BlockPos root, Direction orientation) {
        // Pads the local coop box before rotating it. The x and z pads are equal, so the result is
        // the same as padding after rotation.
        AxisAlignedBB expanded = LOCAL_COOP_BOUNDS.func_72314_b(
                COOP_TARGET_MARGIN_XZ, COOP_TARGET_MARGIN_Y, COOP_TARGET_MARGIN_XZ);
        return toWorld(expanded, root, orientation);
    }

    /** Absolute enclosed livestock floor; fences and the large coop are excluded. */
    public static AxisAlignedBB livestockBounds(BlockPos root, Direction orientation) {
        return toWorld(LOCAL_LIVESTOCK_ENCLOSURE, root, orientation);
    }

    /** Bounded entity query volume around the enclosed livestock floor. */
    public static AxisAlignedBB livestockQueryBounds(BlockPos root, Direction orientation) {
        // Adds 1.5 blocks horizontally and 1 vertically around the enclosure, so entities standing
        // just past its edges are still found.
        return livestockBounds(root, orientation).func_72314_b(1.5D, 1.0D, 1.5D);
    }

    /** Render envelope slightly inflated for damage targeting. */
    public static AxisAlignedBB damageBounds(BlockPos root, Direction orientation) {
        // Pads every face of the render envelope by 0.12 blocks.
        return renderBounds(root, orientation).func_186662_g(0.12D);
    }

    /**
     * Centre of the padded damage box; its distance to each face is what requiredEntityQueryRadius
     * measures.
     */
    public static Vector3d damageReceiverPosition(BlockPos root, Direction orientation) {
        return damageBounds(root, orientation).func_189972_c();
    }

    /**
     * Finds the largest distance from the damage centre to any face of the damage box along any
     * single axis, across all four facings at the origin. The result is at least 2 and rounded up
     * to a whole number.
     */
    static double requiredEntityQueryRadius() {
        double required = 2.0D;
        BlockPos origin = BlockPos.field_177992_a;
        for (Direction orientation : new Direction[] {
                Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST }) {
            AxisAlignedBB bounds = damageBounds(origin, orientation);
            Vector3d center = damageReceiverPosition(origin, orientation);
            required = Math.max(required, Math.max(
                    Math.max(Math.abs(bounds.field_72340_a - center.field_72450_a),
                            Math.abs(bounds.field_72336_d - center.field_72450_a)),
                    Math.max(Math.max(Math.abs(bounds.field_72338_b - center.field_72448_b),
                            Math.abs(bounds.field_72337_e - center.field_72448_b)),
                            Math.max(Math.abs(bounds.field_72339_c - center.field_72449_c),
                                    Math.abs(bounds.field_72334_f - center.field_72449_c)))));
        }
        // Rounding up keeps a radius derived from a half-extent such as 5.3 from falling short of
        // the face: it becomes 6.
        return Math.ceil(required);
    }

    /** Physical bounds of every structural part. */
    public static List<AxisAlignedBB> collisionVolumes(BlockPos root, Direction orientation) {
        // Maps each cached local collision box through the same root and facing, keeping part
        // order.
        requireTransform(root, orientation);
        List<AxisAlignedBB> volumes = new ArrayList<AxisAlignedBB>(LOCAL_COLLISION_VOLUMES.size());
        for (AxisAlignedBB local : LOCAL_COLLISION_VOLUMES) {
            volumes.add(toWorld(local, root, orientation));
        }
        return Collections.unmodifiableList(volumes);
    }

    /**
     * Sample points just in front of the large coop's front face (centre, left, right, bottom and top) plus the
     * coop's centre, for line-of-sight checks. Callers perform the traces.
     */
    public static List<Vector3d> interactionLineOfSightSamples(BlockPos root, Direction orientation) {
        requireTransform(root, orientation);
        // The coop's front face is its local minimum z. Points sit 0.01 in front of it, so they
        // lie just outside the box.
        double centerX = (LOCAL_COOP_BOUNDS.field_72340_a + LOCAL_COOP_BOUNDS.field_72336_d) * 0.5D;
        double centerY = (LOCAL_COOP_BOUNDS.field_72338_b + LOCAL_COOP_BOUNDS.field_72337_e) * 0.5D;
        double frontZ = LOCAL_COOP_BOUNDS.field_72339_c - 0.01D;
        // Order: face centre, near the left edge (0.20 in), near the right edge (0.20 in), near
        // the bottom (0.35 up), near the top (0.35 down), then the box centre.
        Vector3d[] local = new Vector3d[] {
                new Vector3d(centerX, centerY, frontZ),
                new Vector3d(LOCAL_COOP_BOUNDS.field_72340_a + 0.20D, centerY, frontZ),
                new Vector3d(LOCAL_COOP_BOUNDS.field_72336_d - 0.20D, centerY, frontZ),
                new Vector3d(centerX, LOCAL_COOP_BOUNDS.field_72338_b + 0.35D, frontZ),
                new Vector3d(centerX, LOCAL_COOP_BOUNDS.field_72337_e - 0.35D, frontZ),
                new Vector3d(centerX, centerY, (LOCAL_COOP_BOUNDS.field_72339_c
                        + LOCAL_COOP_BOUNDS.field_72334_f) * 0.5D)
        };
        List<Vector3d> samples = new ArrayList<Vector3d>(local.length);
        for (Vector3d sample : local) {
            samples.add(toWorld(sample, root, orientation));
        }
        return Collections.unmodifiableList(samples);
    }

    /**
     * Cow standing spots in scene-local coordinates, 0.05 above the floor. Each lies inside the
     * enclosure and within the clamp margins, so clampLivestockPosition leaves them unchanged.
     */
    private static final Vector3d[] COW_SLOTS = new Vector3d[] {
            new Vector3d(-3.10D, 0.05D, 2.85D),
            new Vector3d(-0.75D, 0.05D, 3.20D),
            new Vector3d(1.75D, 0.05D, 4.20D),
            new Vector3d(3.30D, 0.05D, 6.65D)
    };

    /**
     * Sheep standing spots, defined the same way as the cow spots and also inside the clamp range.
     */
    private static final Vector3d[] SHEEP_SLOTS = new Vector3d[] {
            new Vector3d(-3.20D, 0.05D, 5.35D),
            new Vector3d(-1.35D, 0.05D, 7.40D),
            new Vector3d(1.10D, 0.05D, 7.30D),
            new Vector3d(3.15D, 0.05D, 2.80D)
    };

    /**
     * World-space authored position for a livestock slot.
     */
    public static Vector3d livestockSlotPosition(
            BlockPos root, Direction orientation, PastureSpecies species, int canonicalSlot) {
        requireTransform(root, orientation);
        if (species == null) {
            throw new IllegalArgumentException("A livestock species is required.");
        }
        // Any species other than COW uses the sheep table. A null species is rejected earlier.
        Vector3d[] slots = species == PastureSpecies.COW ? COW_SLOTS : SHEEP_SLOTS;
        // Slot indices are zero-based and bounded by the chosen table's length, four for either
        // species.
        if (canonicalSlot < 0 || canonicalSlot >= slots.length) {
            throw new IllegalArgumentException(
                    "Pasture livestock slot is outside the authored range: " + canonicalSlot + '.');
        }
        return toWorld(slots[canonicalSlot], root, orientation);
    }

    /** Number of authored slot positions for a species. */
    public static int maximumAuthoredSlots(PastureSpecies species) {
        // Unlike livestockSlotPosition, this throws for any species that is neither COW nor SHEEP,
        // including null.
        if (species == PastureSpecies.COW) {
            return COW_SLOTS.length;
        }
        if (species == PastureSpecies.SHEEP) {
            return SHEEP_SLOTS.length;
        }
        throw new IllegalArgumentException("A livestock species is required.");
    }

    /** Whether the point lies inside the absolute livestock enclosure. */
    public static boolean containsLivestock(BlockPos root, Direction orientation, Vector3d point) {
        // A null point counts as outside rather than throwing.
        return point != null && livestockBounds(root, orientation).func_72318_a(point);
    }

    /** Clamps a proposed livestock movement to the enclosed floor. */
    public static Vector3d clampLivestockPosition(BlockPos root, Direction orientation, Vector3d target) {
        if (target == null) {
            throw new IllegalArgumentException("A livestock position is required.");
        }
        // The enclosure is computed fresh for the root and facing. Quarter-turn rotation keeps it
        // axis-aligned, so clamping per axis stays inside it.
        AxisAlignedBB bounds = livestockBounds(root, orientation);
        // Keeps targets 0.45 from the side walls. For a NORTH facing at the origin, x is limited
        // to -4.0..4.30, so a target x of 5 becomes 4.30.
        double margin = 0.45D;
        return new Vector3d(
                clamp(target.field_72450_a, bounds.field_72340_a + margin, bounds.field_72336_d - margin),
                clamp(target.field_72448_b, bounds.field_72338_b + 0.05D, bounds.field_72337_e - 0.25D),
                clamp(target.field_72449_c, bounds.field_72339_c + margin, bounds.field_72334_f - margin));
    }

    private static Part part(Prop prop, double x, double y, double z, int quarterTurns) {
        return new Part(prop, x, y, z, quarterTurns);
    }

    /**
     * A null left side lets callers seed the union with the first box without a special case.
     */
    private static AxisAlignedBB union(@Nullable AxisAlignedBB left, AxisAlignedBB right) {
        if (left == null) {
            return right;
        }
        return new AxisAlignedBB(
                Math.min(left.field_72340_a, right.field_72340_a),
                Math.min(left.field_72338_b, right.field_72338_b),
                Math.min(left.field_72339_c, right.field_72339_c),
                Math.max(left.field_72336_d, right.field_72336_d),
                Math.max(left.field_72337_e, right.field_72337_e),
                Math.max(left.field_72334_f, right.field_72334_f));
    }

    /**
     * Rotates the four x/z corners about the frame origin and takes their min and max, so the
     * result is still axis-aligned. Y is copied unchanged because only yaw turns are used.
     */
    private static AxisAlignedBB rotateLocal(AxisAlignedBB bounds, int quarterTurns) {
        double[][] corners = new double[][] {
                rotate(bounds.field_72340_a, bounds.field_72339_c, quarterTurns),
                rotate(bounds.field_72340_a, bounds.field_72334_f, quarterTurns),
                rotate(bounds.field_72336_d, bounds.field_72339_c, quarterTurns),
                rotate(bounds.field_72336_d, bounds.field_72334_f, quarterTurns)
        };
        double minX = Double.POSITIVE_INFINITY;
        double minZ = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double maxZ = Double.NEGATIVE_INFINITY;
        for (double[] corner : corners) {
            minX = Math.min(minX, corner[0]);
            minZ = Math.min(minZ, corner[1]);
            maxX = Math.max(maxX, corner[0]);
            maxZ = Math.max(maxZ, corner[1]);
        }
        return new AxisAlignedBB(minX, bounds.field_72338_b, minZ,
                maxX, bounds.field_72337_e, maxZ);
    }

    @Nullable
    private static Vector3d finiteRayIntersection(AxisAlignedBB bounds, Vector3d start, Vector3d end) {
        // The library box test gives the entry point when the segment enters from outside. When
        // the start is already inside, there is no entry, so the exit is computed by hand below.
        Vector3d entry = bounds.func_216365_b(start, end).orElse(null);
        if (entry != null || !bounds.func_72318_a(start)) {
            return entry;
        }
        Vector3d ray = end.func_178788_d(start);
        double scale = Double.POSITIVE_INFINITY;
        // For each axis, the exit fraction is the distance to the face the ray moves toward
        // divided by the ray component. For example, start x 0.5 in a 0..1 box with ray x 2 gives
        // (1 - 0.5) / 2 = 0.25. Components within 1.0E-8 of zero count as parallel and never exit
        // on that axis.
        scale = nearerPositiveExit(scale, ray.field_72450_a > 1.0E-8D
                ? (bounds.field_72336_d - start.field_72450_a) / ray.field_72450_a
                : ray.field_72450_a < -1.0E-8D
                        ? (bounds.field_72340_a - start.field_72450_a) / ray.field_72450_a
                        : Double.POSITIVE_INFINITY);
        scale = nearerPositiveExit(scale, ray.field_72448_b > 1.0E-8D
                ? (bounds.field_72337_e - start.field_72448_b) / ray.field_72448_b
                : ray.field_72448_b < -1.0E-8D
                        ? (bounds.field_72338_b - start.field_72448_b) / ray.field_72448_b
                        : Double.POSITIVE_INFINITY);
        scale = nearerPositiveExit(scale, ray.field_72449_c > 1.0E-8D
                ? (bounds.field_72334_f - start.field_72449_c) / ray.field_72449_c
                : ray.field_72449_c < -1.0E-8D
                        ? (bounds.field_72339_c - start.field_72449_c) / ray.field_72449_c
                        : Double.POSITIVE_INFINITY);
        // An exit within the segment, at a fraction of 1 or less, gives the point where the
        // segment leaves the box.
        if (Double.isFinite(scale) && scale <= 1.0D) {
            return start.func_178787_e(ray.func_186678_a(scale));
        }
        // A finite segment that starts inside the closed volume never leaves it.
        return ray.func_189985_c() > 1.0E-8D ? end : null;
    }

    /**
     * Keeps the smaller fraction, ignoring candidates at or below 1.0E-8. This drops exits that
     * are behind the start or level with it.
     */
    private static double nearerPositiveExit(double current, double candidate) {
        return candidate > 1.0E-8D && candidate < current ? candidate : current;
    }

    /**
     * Every world box comes from here: rotate the four x/z corners about the root cell centre,
     * take their min and max, then add the root. The y range is only shifted.
     */
    private static AxisAlignedBB toWorld(AxisAlignedBB local, BlockPos root, Direction orientation) {
        requireTransform(root, orientation);
        int quarterTurns = facingTurns(orientation);
        double[][] corners = new double[][] {
                rotateAroundRoot(local.field_72340_a, local.field_72339_c, quarterTurns),
                rotateAroundRoot(local.field_72340_a, local.field_72334_f, quarterTurns),
                rotateAroundRoot(local.field_72336_d, local.field_72339_c, quarterTurns),
                rotateAroundRoot(local.field_72336_d, local.field_72334_f, quarterTurns)
        };
        double minX = Double.POSITIVE_INFINITY;
        double minZ = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double maxZ = Double.NEGATIVE_INFINITY;
        for (double[] corner : corners) {
            minX = Math.min(minX, corner[0]);
            minZ = Math.min(minZ, corner[1]);
            maxX = Math.max(maxX, corner[0]);
            maxZ = Math.max(maxZ, corner[1]);
        }
        return new AxisAlignedBB(
                root.func_177958_n() + minX, root.func_177956_o() + local.field_72338_b,
                root.func_177952_p() + minZ,
                root.func_177958_n() + maxX, root.func_177956_o() + local.field_72337_e,
                root.func_177952_p() + maxZ);
    }

    /**
     * Point version of the box transform, using the same centre and turn count. It skips
     * requireTransform, but facingTurns still rejects a null or vertical facing.
     */
    private static Vector3d toWorld(Vector3d local, BlockPos root, Direction orientation) {
        int quarterTurns = facingTurns(orientation);
        double[] rotated = rotateAroundRoot(local.field_72450_a, local.field_72449_c, quarterTurns);
        return new Vector3d(
                root.func_177958_n() + rotated[0],
                root.func_177956_o() + local.field_72448_b,
                root.func_177952_p() + rotated[1]);
    }

    /**
     * Rotates about the point (0.5, 0.5), the centre of the root cell. With one turn, (1.5, 0.5)
     * becomes offset (1, 0), then (0, 1), and ends at (0.5, 1.5). The root cell therefore maps
     * onto itself for every facing.
     */
    private static double[] rotateAroundRoot(double x, double z, int quarterTurns) {
        double[] rotated = rotate(x - 0.5D, z - 0.5D, quarterTurns);
        return new double[] { rotated[0] + 0.5D, rotated[1] + 0.5D };
    }

    /**
     * Counter-clockwise quarter turns in the x/z plane. Turn 1 sends (1, 0) to (0, 1), turn 2
     * negates both, and turn 3 sends (1, 0) to (0, -1).
     */
    private static double[] rotate(double x, double z, int quarterTurns) {
        switch (Math.floorMod(quarterTurns, 4)) {
            case 1:
                return new double[] { -z, x };
            case 2:
                return new double[] { -x, -z };
            case 3:
                return new double[] { z, -x };
            case 0:
            default:
                return new double[] { x, z };
        }
    }

    /**
     * NORTH uses the unrotated layout; EAST, SOUTH and WEST add one, two and three turns.
     */
    private static int facingTurns(Direction orientation) {
        if (orientation == null || !orientation.func_176740_k().func_176722_c()) {
            throw new IllegalArgumentException("Pasture scene facing must be horizontal.");
        }
        switch (orientation) {
            case EAST:
                return 1;
            case SOUTH:
                return 2;
            case WEST:
                return 3;
            default:
                return 0;
        }
    }

    /**
     * Shared guard: a null root, a null facing, or UP or DOWN all throw IllegalArgumentException.
     */
    private static void requireTransform(BlockPos root, Direction orientation) {
        if (root == null || orientation == null || !orientation.func_176740_k().func_176722_c()) {
            throw new IllegalArgumentException("Pasture scene requires a root and horizontal facing.");
        }
    }

    private static int floor(double value) {
        return (int) Math.floor(value);
    }

    /**
     * Gives the last cell index touched by an exclusive upper bound, as described in occupied.
     */
    private static int finalOccupiedCoordinate(double maximum) {
        return (int) Math.ceil(maximum) - 1;
    }

    private static double clamp(double value, double minimum, double maximum) {
        // When the minimum exceeds the maximum, the minimum wins; with the margins used here the
        // range stays well formed.
        return Math.max(minimum, Math.min(maximum, value));
    }

    private PastureSceneGeometry() {
    }
}
