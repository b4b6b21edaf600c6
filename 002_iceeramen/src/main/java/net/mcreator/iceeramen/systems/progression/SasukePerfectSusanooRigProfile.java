/*
 * Holds the fixed rig data for the Sasuke Perfect Susanoo: asset locations, bone names, scales,
 * seat and camera placement, collision and melee sizes, visible bounds, and the geometry and
 * texture counts the model is expected to have. Apart from getType and doesCockpitFollowHead, each
 * PerfectSusanooAssetProfile getter returns one of the public constants, so reading the getter or
 * the constant gives the same value. Many sizes are built from two base factors,
 * MOCKUP_RUNTIME_SCALE of 7 and PERFECT_SIZE_MULTIPLIER of 2. INSTANCE is the shared copy; the
 * protected constructor allows subclasses that override getters.
 */
package net.mcreator.iceeramen.systems.progression;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.util.ResourceLocation;

/** Declared Perfect Sasuke rig data. */
public class SasukePerfectSusanooRigProfile implements PerfectSusanooAssetProfile {
    /**
     * INSTANCE is created before the later static fields are initialised; the numeric and String
     * constants are compile-time constants and unaffected, but the ResourceLocation fields and
     * REQUIRED_BONES are still null while the constructor runs, so neither this constructor nor a
     * subclass constructor may read them.
     */
    public static final SasukePerfectSusanooRigProfile INSTANCE =
            new SasukePerfectSusanooRigProfile();

    public static final int LOGICAL_STAGE = 5;
    public static final double MOCKUP_RUNTIME_SCALE = 7.0d;
    public static final double PERFECT_SIZE_MULTIPLIER = 2.0d;
    /**
     * 2.0 × 7.0 = 14.0; the armature and item scales reuse this value, so changing either factor
     * resizes all three.
     */
    public static final double RUNTIME_SCALE =
            PERFECT_SIZE_MULTIPLIER * MOCKUP_RUNTIME_SCALE;
    public static final double ARMATURE_SCALE = RUNTIME_SCALE;
    public static final double ITEM_SCALE = RUNTIME_SCALE;
    public static final double PERFECT_MELEE_SCALE_MULTIPLIER = 4.0d / 3.0d;
    /**
     * 14.0 × 4/3 ≈ 18.667, the value getEpicColliderScale returns.
     */
    public static final double EPIC_COLLIDER_SCALE =
            RUNTIME_SCALE * PERFECT_MELEE_SCALE_MULTIPLIER;

    /**
     * Collision, seat drop, melee, camera and hand-socket sizes multiply by MOCKUP_RUNTIME_SCALE
     * (7) rather than RUNTIME_SCALE (14): width 7.0, standing height 25.2, crouching height 21.0.
     */
    public static final double COLLISION_WIDTH = 1.00d * MOCKUP_RUNTIME_SCALE;
    public static final double STANDING_COLLISION_HEIGHT = 3.60d * MOCKUP_RUNTIME_SCALE;
    public static final double CROUCHING_COLLISION_HEIGHT = 3.00d * MOCKUP_RUNTIME_SCALE;

    public static final double AUTHORED_GROUND_Y = 0.0d;
    public static final double AUTHORED_PLAYER_FEET_Y = 29.4185d;
    public static final double GROUND_OFFSET = 0.0d;

    public static final double AUTHORED_PLAYER_FORWARD = 4.075d;
    /**
     * Seat height and flight pivot height are literals, not scaled; the pivot sits 27.3611875 −
     * 25.7411875 = 1.62 above the seat, equal to COCKPIT_CAMERA_EYE_HEIGHT.
     */
    public static final double SEAT_HEIGHT = 25.741187500000002d;
    public static final double SEAT_FORWARD_OFFSET = 3.5656250000000003d;
    public static final double COCKPIT_CAMERA_EYE_HEIGHT = 1.62d;
    public static final double FLIGHT_PIVOT_HEIGHT = 27.361187500000003d;
    /**
     * Shares the seat's forward offset, so editing SEAT_FORWARD_OFFSET moves both.
     */
    public static final double FLIGHT_PIVOT_FORWARD_OFFSET = SEAT_FORWARD_OFFSET;
    public static final double CROUCHING_SEAT_FORWARD_OFFSET = 0.0d;
    /**
     * 0.525 × 7 = 3.675, while the crouching forward offset above is zero.
     */
    public static final double CROUCHING_SEAT_DROP = 0.525000d * MOCKUP_RUNTIME_SCALE;

    /**
     * These give the head pivot used with doesCockpitFollowHead: 21.0 high, no forward offset.
     */
    public static final double COCKPIT_HEAD_PIVOT_HEIGHT = 21.0d;
    public static final double COCKPIT_HEAD_PIVOT_FORWARD_OFFSET = 0.000000d;

    /**
     * Reach and camera distance are each 8 × 7 = 56; half width is 1.5 × 7 = 10.5, so twice it is
     * 21.
     */
    public static final double VANILLA_MELEE_REACH = 8.000000d * MOCKUP_RUNTIME_SCALE;
    public static final double VANILLA_MELEE_HALF_WIDTH = 1.500000d * MOCKUP_RUNTIME_SCALE;
    public static final double CAMERA_DISTANCE = 8.000000d * MOCKUP_RUNTIME_SCALE;

    /**
     * Visible bounds are literals; OFFSET_Y is exactly half the height (33.46875 / 2 = 16.734375),
     * X is 0 and Z is shifted by 15.83558228.
     */
    public static final double RUNTIME_VISIBLE_BOUNDS_WIDTH = 103.616065d;
    public static final double RUNTIME_VISIBLE_BOUNDS_HEIGHT = 33.46875d;
    public static final double RUNTIME_VISIBLE_BOUNDS_DEPTH = 43.36504228d;
    public static final double RUNTIME_VISIBLE_BOUNDS_OFFSET_X = 0.000000d;
    public static final double RUNTIME_VISIBLE_BOUNDS_OFFSET_Y = 16.734375d;
    public static final double RUNTIME_VISIBLE_BOUNDS_OFFSET_Z = 15.83558228d;

    /**
     * The pixel texture is 8 times the declared UV size on both axes: 128 × 8 = 1024 and 64 × 8 =
     * 512.
     */
    public static final int DECLARED_TEXTURE_WIDTH = 128;
    public static final int DECLARED_TEXTURE_HEIGHT = 64;
    public static final String GEOMETRY_FORMAT_VERSION = "1.21.0";
    /**
     * 104 bones expected, of which REQUIRED_BONES names 19; per-face 318 plus box-UV 0 equals the
     * 318 cubes.
     */
    public static final int EXPECTED_BONE_COUNT = 104;
    public static final int EXPECTED_CUBE_COUNT = 318;
    /** Every one of the 318 cuboids is a plain cube_per_face cube, not an absent box_uv property. */
    public static final int EXPECTED_PER_FACE_UV_CUBE_COUNT = 318;
    public static final int EXPECTED_BOX_UV_CUBE_COUNT = 0;
    /**
     * 160 = 72 + 16 + 72, the sum of the 90, 180 and 270 degree counts below.
     */
    public static final int EXPECTED_ROTATED_FACE_COUNT = 160;
    public static final int EXPECTED_90_DEGREE_FACE_COUNT = 72;
    public static final int EXPECTED_180_DEGREE_FACE_COUNT = 16;
    public static final int EXPECTED_270_DEGREE_FACE_COUNT = 72;
    // Positive-area reversed UV rectangles are counted here, not interpreted as rotated faces.
    public static final int EXPECTED_MIRRORED_UV_FACE_COUNT = 1182;
    public static final int EXPECTED_NEGATIVE_ONE_THOUSANDTH_INFLATE_COUNT = 12;
    public static final int EXPECTED_NEGATIVE_TWO_THOUSANDTHS_INFLATE_COUNT = 6;
    public static final int TEXTURE_PIXEL_WIDTH = 1024;
    public static final int TEXTURE_PIXEL_HEIGHT = 512;

    /**
     * Each asset goes through asset(), so all four share the iceeramen namespace and these paths
     * are relative to it.
     */
    public static final ResourceLocation GEOMETRY_RESOURCE =
            asset("geo/susanoo_stage_perfect_sasuke.geo.json");
    public static final ResourceLocation TEXTURE_RESOURCE =
            asset("textures/entities/susanoo_stage_perfect_sasuke.png");
    public static final ResourceLocation OPAQUE_FULLBRIGHT_TEXTURE_RESOURCE =
            asset("textures/entities/susanoo_stage_perfect_sasuke_opaque_fullbright.png");
    public static final ResourceLocation ANIMATION_RESOURCE =
            asset("animations/susanoo_perfect_wings.animation.json");

    public static final String ANIMATION_CLIP = "flight";
    public static final String GEOMETRY_IDENTIFIER = "geometry.unknown";

    /**
     * Both these names and both weapon bone names below also appear in REQUIRED_BONES.
     */
    public static final String PLAYER_BONE = "player";
    public static final String PILOT_ROOM_BONE = "pilot_room";
    /**
     * Returned by the getPilotFeetOffset getters; each is below 0.03.
     */
    public static final double PILOT_FEET_OFFSET_X = 0.025995625d;
    public static final double PILOT_FEET_OFFSET_Y = 0.002595625d;
    public static final double PILOT_FEET_OFFSET_Z = 0.00486d;
    public static final double EMBEDDED_PILOT_VISUAL_DROP = 0.17d;
    public static final double EMBEDDED_PILOT_VISUAL_DEPTH_OFFSET = 0.03125d;

    public static final String RIGHT_WEAPON_BONE = "bipedRightArm";
    public static final String LEFT_WEAPON_BONE = "bipedLeftArm";

    /**
     * Nineteen names in a LinkedHashSet so iteration follows the written order; the unmodifiable
     * wrapper makes add or remove through getRequiredBones throw UnsupportedOperationException.
     */
    private static final Set<String> REQUIRED_BONES = Collections.unmodifiableSet(
            new LinkedHashSet<>(Arrays.asList(
                    "player", "pilot_room", "_Head", "Body", "RightArm", "LeftArm",
                    "RightLeg", "LeftLeg", "biped", "bipedHead", "bipedBody",
                    "bipedRightArm", "bipedLeftArm", "right_shoulder_pad",
                    "left_shoulder_pad", "bipedRightLeg", "bipedLeftLeg",
                    "Right_Wing", "Left_Wing")));

    /**
     * Right and left sockets mirror each other at ∓0.75 × 7 = ∓5.25 on X, sharing Y 1.5 × 7 = 10.5
     * and Z 0.
     */
    public static final double DEFAULT_RIGHT_HAND_SOCKET_X = -0.750000d * MOCKUP_RUNTIME_SCALE;
    public static final double DEFAULT_LEFT_HAND_SOCKET_X = 0.750000d * MOCKUP_RUNTIME_SCALE;
    public static final double DEFAULT_HAND_SOCKET_Y = 1.500000d * MOCKUP_RUNTIME_SCALE;
    public static final double DEFAULT_HAND_SOCKET_Z = 0.000000d * MOCKUP_RUNTIME_SCALE;

    /**
     * Protected: subclasses may extend this profile and override getters, while INSTANCE is the
     * shared copy.
     */
    protected SasukePerfectSusanooRigProfile() {
    }

    @Override
    public SusanooType getType() {
        // Marks the profile as the Sasuke variant.
        return SusanooType.SASUKE;
    }

    @Override
    public ResourceLocation getGeometryResource() {
        return GEOMETRY_RESOURCE;
    }

    @Override
    public ResourceLocation getTextureResource() {
        return TEXTURE_RESOURCE;
    }

    @Override
    public ResourceLocation getAnimationResource() {
        return ANIMATION_RESOURCE;
    }

    @Override
    public String getAnimationClip() {
        return ANIMATION_CLIP;
    }

    @Override
    public String getGeometryIdentifier() {
        return GEOMETRY_IDENTIFIER;
    }

    @Override
    public Set<String> getRequiredBones() {
        return REQUIRED_BONES;
    }

    @Override
    public String getPlayerBoneName() {
        return PLAYER_BONE;
    }

    @Override
    public String getPilotRoomBoneName() {
        return PILOT_ROOM_BONE;
    }

    @Override
    public double getPilotFeetOffsetX() {
        return PILOT_FEET_OFFSET_X;
    }

    @Override
    public double getPilotFeetOffsetY() {
        return PILOT_FEET_OFFSET_Y;
    }

    @Override
    public double getPilotFeetOffsetZ() {
        return PILOT_FEET_OFFSET_Z;
    }

    @Override
    public double getEmbeddedPilotVisualDrop() {
        return EMBEDDED_PILOT_VISUAL_DROP;
    }

    @Override
    public double getEmbeddedPilotVisualDepthOffset() {
        return EMBEDDED_PILOT_VISUAL_DEPTH_OFFSET;
    }

    @Override
    public ResourceLocation getOpaqueFullbrightTextureResource() {
        return OPAQUE_FULLBRIGHT_TEXTURE_RESOURCE;
    }

    @Override
    public String getRightWeaponBoneName() {
        return RIGHT_WEAPON_BONE;
    }

    @Override
    public String getLeftWeaponBoneName() {
        return LEFT_WEAPON_BONE;
    }

    @Override
    public double getCollisionWidth() {
        return COLLISION_WIDTH;
    }

    @Override
    public double getCollisionHeight() {
        // Standing height 25.2; the crouching height of 21.0 has its own getter.
        return STANDING_COLLISION_HEIGHT;
    }

    @Override
    public double getCrouchingCollisionHeight() {
        return CROUCHING_COLLISION_HEIGHT;
    }

    @Override
    public double getAuthoredGroundY() {
        return AUTHORED_GROUND_Y;
    }

    @Override
    public double getAuthoredPlayerFeetY() {
        return AUTHORED_PLAYER_FEET_Y;
    }

    @Override
    public double getGroundOffset() {
        return GROUND_OFFSET;
    }

    @Override
    public double getRuntimeScale() {
        // 14.0, the same value getArmatureScale and getItemScale return.
        return RUNTIME_SCALE;
    }

    @Override
    public double getSeatHeight() {
        return SEAT_HEIGHT;
    }

    @Override
    public double getFlightPivotHeight() {
        return FLIGHT_PIVOT_HEIGHT;
    }

    @Override
    public double getCockpitCameraEyeHeight() {
        return COCKPIT_CAMERA_EYE_HEIGHT;
    }

    @Override
    public double getFlightPivotForwardOffset() {
        return FLIGHT_PIVOT_FORWARD_OFFSET;
    }

    @Override
    public boolean doesCockpitFollowHead() {
        // Fixed true for this profile; the head pivot getters below give the pivot point.
        return true;
    }

    @Override
    public double getCockpitHeadPivotHeight() {
        return COCKPIT_HEAD_PIVOT_HEIGHT;
    }

    @Override
    public double getCockpitHeadPivotForwardOffset() {
        return COCKPIT_HEAD_PIVOT_FORWARD_OFFSET;
    }

    @Override
    public double getArmatureScale() {
        return ARMATURE_SCALE;
    }

    @Override
    public double getItemScale() {
        return ITEM_SCALE;
    }

    @Override
    public double getEpicColliderScale() {
        return EPIC_COLLIDER_SCALE;
    }

    @Override
    public double getCameraDistance() {
        return CAMERA_DISTANCE;
    }

    @Override
    public double getRuntimeVisibleBoundsWidth() {
        return RUNTIME_VISIBLE_BOUNDS_WIDTH;
    }

    @Override
    public double getRuntimeVisibleBoundsHeight() {
        return RUNTIME_VISIBLE_BOUNDS_HEIGHT;
    }

    @Override
    public double getRuntimeVisibleBoundsDepth() {
        return RUNTIME_VISIBLE_BOUNDS_DEPTH;
    }

    @Override
    public double getRuntimeVisibleBoundsOffsetX() {
        return RUNTIME_VISIBLE_BOUNDS_OFFSET_X;
    }

    @Override
    public double getRuntimeVisibleBoundsOffsetY() {
        return RUNTIME_VISIBLE_BOUNDS_OFFSET_Y;
    }

    @Override
    public double getRuntimeVisibleBoundsOffsetZ() {
        return RUNTIME_VISIBLE_BOUNDS_OFFSET_Z;
    }

    @Override
    public double getCrouchingSeatForwardOffset() {
        // Zero, while the crouching drop is 3.675.
        return CROUCHING_SEAT_FORWARD_OFFSET;
    }

    @Override
    public double getCrouchingSeatDrop() {
        return CROUCHING_SEAT_DROP;
    }

    @Override
    public double getSeatForwardOffset() {
        return SEAT_FORWARD_OFFSET;
    }

    @Override
    public double getVanillaMeleeReach() {
        return VANILLA_MELEE_REACH;
    }

    @Override
    public double getVanillaMeleeHalfWidth() {
        return VANILLA_MELEE_HALF_WIDTH;
    }

    @Override
    public double getDefaultRightHandSocketX() {
        // −5.25; the left socket is the mirror, +5.25.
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

    @Override
    public String getGeometryFormatVersion() {
        return GEOMETRY_FORMAT_VERSION;
    }

    @Override
    public int getDeclaredTextureWidth() {
        return DECLARED_TEXTURE_WIDTH;
    }

    @Override
    public int getDeclaredTextureHeight() {
        return DECLARED_TEXTURE_HEIGHT;
    }

    @Override
    public int getExpectedBoneCount() {
        return EXPECTED_BONE_COUNT;
    }

    @Override
    public int getExpectedCubeCount() {
        return EXPECTED_CUBE_COUNT;
    }

    @Override
    public int getExpectedPerFaceUvCubeCount() {
        // All 318 cubes; the box-UV count is 0.
        return EXPECTED_PER_FACE_UV_CUBE_COUNT;
    }

    @Override
    public int getExpectedBoxUvCubeCount() {
        return EXPECTED_BOX_UV_CUBE_COUNT;
    }

    @Override
    public int getExpected90DegreeFaceCount() {
        return EXPECTED_90_DEGREE_FACE_COUNT;
    }

    @Override
    public int getExpected180DegreeFaceCount() {
        return EXPECTED_180_DEGREE_FACE_COUNT;
    }

    @Override
    public int getExpected270DegreeFaceCount() {
        return EXPECTED_270_DEGREE_FACE_COUNT;
    }

    @Override
    public int getExpectedMirroredUvFaceCount() {
        return EXPECTED_MIRRORED_UV_FACE_COUNT;
    }

    @Override
    public int getExpectedNegativeOneThousandthInflateCount() {
        return EXPECTED_NEGATIVE_ONE_THOUSANDTH_INFLATE_COUNT;
    }

    @Override
    public int getExpectedNegativeTwoThousandthsInflateCount() {
        return EXPECTED_NEGATIVE_TWO_THOUSANDTHS_INFLATE_COUNT;
    }

    @Override
    public int getTexturePixelWidth() {
        // 1024 × 512 pixels against the declared 128 × 64 UV size.
        return TEXTURE_PIXEL_WIDTH;
    }

    @Override
    public int getTexturePixelHeight() {
        return TEXTURE_PIXEL_HEIGHT;
    }

    /**
     * Builds a location in the iceeramen namespace; called only by the four static asset fields.
     */
    private static ResourceLocation asset(String path) {
        return new ResourceLocation("iceeramen", path);
    }
}
