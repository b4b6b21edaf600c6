package net.mcreator.iceeramen.systems.progression;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.util.ResourceLocation;

/**
 * Immutable Stage 3 Susanoo proxy rig profile shared by renderer, movement, hitbox, and validation code.
 */
public final class SusanooStageThreeRigProfile implements SusanooPilotedRigProfile {
	/**
	 * All four geometry files are looked up by this one identifier, so each file must declare it
	 * exactly.
	 */
	public static final String GEOMETRY_IDENTIFIER = "geometry.unknown";
	public static final String PLAYER_BONE = "player";
	public static final String RIGHT_WEAPON_BONE = "right_weapon";
	public static final String LEFT_WEAPON_BONE = "left_weapon";
	public static final String RIGHT_WEAPON_PARENT_BONE = "bipedRightArm";
	public static final String LEFT_WEAPON_PARENT_BONE = "bipedLeftArm";

	public static final double MODEL_UNITS_PER_BLOCK = 16.0D;
	public static final int AKIMICHI_MULTI_SIZE_REFERENCE_STAGE = 3;
	public static final double STAGE_THREE_SIZE_MULTIPLIER = 1.4D;

	public static final double BASE_RUNTIME_SCALE = 3.0D;
	/**
	 * 3.0 × 1.4 ≈ 4.2. Seat height, armature, item, collider and collision sizes all derive from
	 * this, so changing it moves them together.
	 */
	public static final double SHARED_RUNTIME_SCALE = BASE_RUNTIME_SCALE * STAGE_THREE_SIZE_MULTIPLIER;
	public static final double SHARED_AUTHORED_GROUND_Y = 0.0D;
	public static final double SHARED_AUTHORED_PLAYER_FEET_Y = 13.45D;
	public static final double SHARED_GROUND_OFFSET = -SHARED_AUTHORED_GROUND_Y;
	/**
	 * About 4.2 × (13.45 − 0) ÷ 16 ≈ 3.53 blocks, which is the authored feet height converted to
	 * blocks at runtime scale.
	 */
	public static final double SHARED_SEAT_HEIGHT =
			SHARED_RUNTIME_SCALE * (SHARED_AUTHORED_PLAYER_FEET_Y - SHARED_AUTHORED_GROUND_Y) / MODEL_UNITS_PER_BLOCK;
	public static final double SHARED_ARMATURE_SCALE = SHARED_RUNTIME_SCALE;
	public static final double SHARED_ITEM_SCALE = SHARED_RUNTIME_SCALE;
	public static final double SHARED_EPIC_COLLIDER_SCALE = SHARED_RUNTIME_SCALE;

	/**
	 * Vanilla player collision sizes, scaled by the shared runtime scale for the piloted collider.
	 */
	public static final double BASE_PLAYER_COLLISION_WIDTH = 0.6D;
	public static final double BASE_PLAYER_STANDING_HEIGHT = 1.8D;
	public static final double BASE_PLAYER_CROUCHING_HEIGHT = 1.5D;
	/**
	 * For example, 0.6 × 4.2 ≈ 2.52 wide, 1.8 × 4.2 ≈ 7.56 standing and 1.5 × 4.2 ≈ 6.3 crouching.
	 */
	public static final double SHARED_COLLISION_WIDTH = BASE_PLAYER_COLLISION_WIDTH * SHARED_RUNTIME_SCALE;
	public static final double SHARED_STANDING_COLLISION_HEIGHT = BASE_PLAYER_STANDING_HEIGHT * SHARED_RUNTIME_SCALE;
	public static final double SHARED_CROUCHING_COLLISION_HEIGHT = BASE_PLAYER_CROUCHING_HEIGHT * SHARED_RUNTIME_SCALE;

	/**
	 * Camera distance and declared visible-bounds offsets.
	 */
	public static final double SHARED_CAMERA_DISTANCE = 20.58D;
	public static final double SHARED_VISIBLE_BOUNDS_OFFSET_X = 0.0D;
	public static final double SHARED_VISIBLE_BOUNDS_OFFSET_Y = 4.75D;
	public static final double SHARED_VISIBLE_BOUNDS_OFFSET_Z = 0.0D;

	/**
	 * Declared visible-bounds height and the multiplier applied to the declared bounds at runtime.
	 */
	public static final double SHARED_VISIBLE_BOUNDS_HEIGHT = 10.5D;
	/**
	 * Visible bounds grow by the stage multiplier 1.4 alone, not by the full 4.2 runtime scale.
	 * Height 10.5 becomes 14.7 and the y offset 4.75 becomes 6.65.
	 */
	public static final double SHARED_RUNTIME_VISIBLE_BOUNDS_SCALE = STAGE_THREE_SIZE_MULTIPLIER;

	public static final double BASE_VANILLA_MELEE_REACH = 6.0D;
	public static final double SHARED_SEAT_FORWARD_OFFSET = 0.25D;
	public static final double SHARED_CROUCHING_SEAT_FORWARD_OFFSET = 0.35D;
	/**
	 * This is a literal of about BASE_VANILLA_MELEE_REACH × STAGE_THREE_SIZE_MULTIPLIER (6.0 × 1.4
	 * ≈ 8.4). It does not follow changes to either input.
	 */
	public static final double SHARED_VANILLA_MELEE_REACH = 8.399999999999999D;
	public static final double SHARED_VANILLA_MELEE_HALF_WIDTH = 3.1499999999999995D;

	/**
	 * Default hand positions in model units and the matching hand sockets in blocks.
	 */
	public static final double DEFAULT_RIGHT_HAND_X_MODEL = -6.0D;
	public static final double DEFAULT_LEFT_HAND_X_MODEL = 6.0D;
	public static final double DEFAULT_HAND_Y_MODEL = 12.0D;
	public static final double DEFAULT_HAND_Z_MODEL = 0.0D;
	/**
	 * These sockets are literals equal to model units ÷ 16 × 4.2, so −6 gives −1.575 and 12 gives
	 * 3.15 blocks. They are not recomputed when the model values or the runtime scale change.
	 */
	public static final double DEFAULT_RIGHT_HAND_SOCKET_X = -1.5749999999999997D;
	public static final double DEFAULT_LEFT_HAND_SOCKET_X = 1.5749999999999997D;
	public static final double DEFAULT_HAND_SOCKET_Y = 3.1499999999999995D;
	public static final double DEFAULT_HAND_SOCKET_Z = 0.0D;

	/**
	 * The set keeps insertion order and is unmodifiable, so every profile returns this one shared
	 * instance directly.
	 */
	private static final Set<String> REQUIRED_BONES = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(
			PLAYER_BONE, "_Head", "Body", "RightArm", "LeftArm", "RightLeg", "LeftLeg",
			"biped", "bipedHead", "bipedBody", RIGHT_WEAPON_PARENT_BONE, LEFT_WEAPON_PARENT_BONE,
			"bipedRightLeg", "bipedLeftLeg")));

	private static final Map<SusanooType, SusanooStageThreeRigProfile> PROFILES = createProfiles();

	private final SusanooType type;
	private final ResourceLocation geometryResource;
	private final ResourceLocation textureResource;
	private final ResourceLocation opaqueFullbrightTextureResource;
	private final ResourceLocation perfectOpaqueFullbrightTextureResource;
	private final double declaredVisibleBoundsWidth;
	private final int expectedBoneCount;
	private final int expectedCubeCount;
	private final int expectedPerFaceUvCubeCount;
	private final int expectedBoxUvCubeCount;

	private SusanooStageThreeRigProfile(SusanooType type, double declaredVisibleBoundsWidth, int expectedBoneCount,
			int expectedCubeCount, int expectedPerFaceUvCubeCount, int expectedBoxUvCubeCount) {
		// Checked before type.getId() is called below, so a null type fails with this message
		// rather than a NullPointerException.
		if (type == null) {
			throw new IllegalArgumentException("A Stage 3 proxy rig requires a supported Susanoo type.");
		}
		this.type = type;
		// All four resource paths are built from type.getId(), so each type needs files carrying
		// that id. Nothing here checks that they exist.
		this.geometryResource = asset("geo/susanoo_stage_three_" + type.getId() + ".geo.json");
		this.textureResource = asset("textures/entities/susanoo_stage_three_" + type.getId() + ".png");
		this.opaqueFullbrightTextureResource =
				asset("textures/entities/susanoo_stage_three_" + type.getId() + "_opaque_fullbright.png");
		this.perfectOpaqueFullbrightTextureResource =
				asset("textures/entities/susanoo_stage_three_" + type.getId() + "_perfect_opaque_fullbright.png");
		this.declaredVisibleBoundsWidth = declaredVisibleBoundsWidth;
		this.expectedBoneCount = expectedBoneCount;
		this.expectedCubeCount = expectedCubeCount;
		this.expectedPerFaceUvCubeCount = expectedPerFaceUvCubeCount;
		this.expectedBoxUvCubeCount = expectedBoxUvCubeCount;
	}

	/** @return immutable profile for a piloted type, or null if the type has no piloted rig */
	public static SusanooStageThreeRigProfile forType(SusanooType type) {
		// A null type yields null instead of throwing, and so does any type left out of
		// createProfiles.
		return type == null ? null : PROFILES.get(type);
	}

	/** @return immutable profile for a type that must own a piloted rig */
	public static SusanooStageThreeRigProfile require(SusanooType type) {
		SusanooStageThreeRigProfile profile = forType(type);
		if (profile == null) {
			// The message also copes with a null type, since forType returns null for it.
			throw new IllegalArgumentException(
					"No piloted Stage 3 rig for " + (type == null ? "null" : type.getId()) + ".");
		}
		return profile;
	}

	/** @return whether the supplied type currently has a piloted proxy rig */
	public static boolean isSupported(SusanooType type) {
		return forType(type) != null;
	}

	/** @return immutable collection of the four piloted Stage 3 rigs */
	public static Collection<SusanooStageThreeRigProfile> all() {
		// Returns the unmodifiable values view, iterated in registration order: Sasuke, Madara,
		// Itachi, Shisui.
		return PROFILES.values();
	}

	/** @return the supported Susanoo identity represented by this rig */
	@Override
	public SusanooType getType() {
		return type;
	}

	/** @return packaged Bedrock model resource */
	@Override
	public ResourceLocation getGeometryResource() {
		return geometryResource;
	}

	/** @return packaged source texture */
	@Override
	public ResourceLocation getTextureResource() {
		return textureResource;
	}

	/**
	 * @return packaged opaque fullbright pass texture
	 */
	@Override
	public ResourceLocation getOpaqueFullbrightTextureResource() {
		return opaqueFullbrightTextureResource;
	}

	/**
	 * @param logicalStage progression stage; stage 5 uses the separate perfect texture
	 */
	@Override
	public ResourceLocation getOpaqueFullbrightTextureResource(int logicalStage) {
		// Only exactly 5 selects the perfect texture. Every other value, including ones out of
		// range, gets the regular pass.
		return logicalStage == 5
				? perfectOpaqueFullbrightTextureResource : opaqueFullbrightTextureResource;
	}

	/** @return exact Bedrock identifier inside {@link #getGeometryResource()} */
	@Override
	public String getGeometryIdentifier() {
		return GEOMETRY_IDENTIFIER;
	}

	/** @return every bone required by the proxy rig */
	@Override
	public Set<String> getRequiredBones() {
		return REQUIRED_BONES;
	}

	@Override
	public String getPlayerBoneName() {
		return PLAYER_BONE;
	}

	/**
	 * Both weapon getters return the arm bones, which REQUIRED_BONES covers. The right_weapon and
	 * left_weapon names are neither returned nor required.
	 */
	@Override
	public String getRightWeaponBoneName() {
		return RIGHT_WEAPON_PARENT_BONE;
	}

	@Override
	public String getLeftWeaponBoneName() {
		return LEFT_WEAPON_PARENT_BONE;
	}

	@Override
	public double getCollisionWidth() {
		return SHARED_COLLISION_WIDTH;
	}

	@Override
	public double getCollisionHeight() {
		return SHARED_STANDING_COLLISION_HEIGHT;
	}

	@Override
	public double getCrouchingCollisionHeight() {
		return SHARED_CROUCHING_COLLISION_HEIGHT;
	}

	/** @return authored model-local y coordinate of the ground plane */
	@Override
	public double getAuthoredGroundY() {
		return SHARED_AUTHORED_GROUND_Y;
	}

	/** @return authored player feet plane before proxy scaling */
	@Override
	public double getAuthoredPlayerFeetY() {
		return SHARED_AUTHORED_PLAYER_FEET_Y;
	}

	/** @return vertical anchor offset */
	@Override
	public double getGroundOffset() {
		return SHARED_GROUND_OFFSET;
	}

	/** @return runtime scale shared by the armature, items, and collider */
	@Override
	public double getRuntimeScale() {
		return SHARED_RUNTIME_SCALE;
	}

	@Override
	public double getSeatHeight() {
		return SHARED_SEAT_HEIGHT;
	}

	@Override
	public double getArmatureScale() {
		return SHARED_ARMATURE_SCALE;
	}

	@Override
	public double getItemScale() {
		return SHARED_ITEM_SCALE;
	}

	@Override
	public double getEpicColliderScale() {
		return SHARED_EPIC_COLLIDER_SCALE;
	}

	@Override
	public double getCameraDistance() {
		return SHARED_CAMERA_DISTANCE;
	}

	/** @return declared visible-bounds width before runtime scaling */
	public double getDeclaredVisibleBoundsWidth() {
		return declaredVisibleBoundsWidth;
	}

	/** @return declared visible-bounds height before runtime scaling */
	public double getDeclaredVisibleBoundsHeight() {
		return SHARED_VISIBLE_BOUNDS_HEIGHT;
	}

	/**
	 * The stored x offset is divided by the runtime scale 4.2 before the 1.4 runtime multiplier.
	 * The y offset is returned as stored.
	 */
	public double getDeclaredVisibleBoundsOffsetX() {
		return SHARED_VISIBLE_BOUNDS_OFFSET_X / SHARED_RUNTIME_SCALE;
	}

	/** @return declared visible-bounds y offset before runtime scaling */
	public double getDeclaredVisibleBoundsOffsetY() {
		return SHARED_VISIBLE_BOUNDS_OFFSET_Y;
	}

	public double getDeclaredVisibleBoundsOffsetZ() {
		return SHARED_VISIBLE_BOUNDS_OFFSET_Z / SHARED_RUNTIME_SCALE;
	}

	@Override
	public double getRuntimeVisibleBoundsWidth() {
		// Width varies per type: Sasuke gets 7.0 × 1.4 = 9.8, and the other three get 6.0 × 1.4 =
		// 8.4.
		return declaredVisibleBoundsWidth * SHARED_RUNTIME_VISIBLE_BOUNDS_SCALE;
	}

	@Override
	public double getRuntimeVisibleBoundsHeight() {
		return getDeclaredVisibleBoundsHeight() * SHARED_RUNTIME_VISIBLE_BOUNDS_SCALE;
	}

	@Override
	public double getRuntimeVisibleBoundsOffsetX() {
		return getDeclaredVisibleBoundsOffsetX() * SHARED_RUNTIME_VISIBLE_BOUNDS_SCALE;
	}

	@Override
	public double getRuntimeVisibleBoundsOffsetY() {
		return getDeclaredVisibleBoundsOffsetY() * SHARED_RUNTIME_VISIBLE_BOUNDS_SCALE;
	}

	@Override
	public double getRuntimeVisibleBoundsOffsetZ() {
		return getDeclaredVisibleBoundsOffsetZ() * SHARED_RUNTIME_VISIBLE_BOUNDS_SCALE;
	}

	@Override
	public double getCrouchingSeatForwardOffset() {
		return SHARED_CROUCHING_SEAT_FORWARD_OFFSET;
	}

	@Override
	public double getSeatForwardOffset() {
		return SHARED_SEAT_FORWARD_OFFSET;
	}

	/** @return vanilla melee reach against the piloted collider */
	@Override
	public double getVanillaMeleeReach() {
		return SHARED_VANILLA_MELEE_REACH;
	}

	/** @return half width of the vanilla melee hit area */
	@Override
	public double getVanillaMeleeHalfWidth() {
		return SHARED_VANILLA_MELEE_HALF_WIDTH;
	}

	@Override
	public double getDefaultRightHandSocketX() {
		return DEFAULT_RIGHT_HAND_SOCKET_X;
	}

	@Override
	public double getDefaultLeftHandSocketX() {
		return DEFAULT_LEFT_HAND_SOCKET_X;
	}

	@Override
	public double getDefaultHandSocketY() {
		return DEFAULT_HAND_SOCKET_Y;
	}

	@Override
	public double getDefaultHandSocketZ() {
		return DEFAULT_HAND_SOCKET_Z;
	}

	/** @return expected bone count of the geometry */
	public int getExpectedBoneCount() {
		return expectedBoneCount;
	}

	/** @return expected total cube count of the geometry */
	public int getExpectedCubeCount() {
		return expectedCubeCount;
	}

	/** @return expected number of cubes using per-face UVs */
	public int getExpectedPerFaceUvCubeCount() {
		return expectedPerFaceUvCubeCount;
	}

	public int getExpectedBoxUvCubeCount() {
		return expectedBoxUvCubeCount;
	}

	private static ResourceLocation asset(String path) {
		return new ResourceLocation("iceeramen", path);
	}

	private static Map<SusanooType, SusanooStageThreeRigProfile> createProfiles() {
		Map<SusanooType, SusanooStageThreeRigProfile> profiles = new LinkedHashMap<>();
		// Arguments are width, bones, cubes, per-face cubes and box cubes. In every row, per-face
		// plus box equals the cube total, e.g. Itachi 403 + 7 = 410 and Shisui 70 + 8 = 78.
		register(profiles, SusanooType.SASUKE, 7.0D, 14, 55, 48, 7);
		register(profiles, SusanooType.MADARA, 6.0D, 14, 24, 17, 7);
		register(profiles, SusanooType.ITACHI, 6.0D, 17, 410, 403, 7);
		register(profiles, SusanooType.SHISUI, 6.0D, 14, 78, 70, 8);
		return Collections.unmodifiableMap(profiles);
	}

	private static void register(Map<SusanooType, SusanooStageThreeRigProfile> profiles, SusanooType type,
			double declaredVisibleBoundsWidth, int expectedBoneCount, int expectedCubeCount,
			int expectedPerFaceUvCubeCount, int expectedBoxUvCubeCount) {
		// Map.put returns the earlier entry for a repeated type. This runs during static
		// initialisation, so a duplicate makes the class fail to load with
		// ExceptionInInitializerError.
		SusanooStageThreeRigProfile previous = profiles.put(type, new SusanooStageThreeRigProfile(type,
				declaredVisibleBoundsWidth, expectedBoneCount, expectedCubeCount, expectedPerFaceUvCubeCount,
				expectedBoxUvCubeCount));
		if (previous != null) {
			throw new IllegalStateException("Duplicate Stage 3 rig for " + type.getId() + ".");
		}
	}
}
