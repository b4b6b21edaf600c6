/*
 * Fixed rig profiles for the non-Sasuke Perfect Susanoo variants, built once into a read-only enum
 * map. Each instance derives its geometry, texture and opaque fullbright texture locations from
 * the type id, and carries its own bone, cube and mirrored-face counts. Rotation, inflate,
 * format-version and visible-bounds figures are shared by every variant. Callers reach profiles
 * through `forType` (nullable), `require` (throws) or `all`.
 */
package net.mcreator.iceeramen.systems.progression;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.util.ResourceLocation;

public final class PerfectSusanooVariantRigProfile extends SasukePerfectSusanooRigProfile {
    /**
     * Same geometry format version for every variant.
     */
    public static final String GEOMETRY_FORMAT_VERSION = "1.12.0";

    /**
     * Face rotation and inflate tallies are identical across all variants; only bone, cube and
     * mirrored-face counts differ.
     */
    public static final int EXPECTED_90_DEGREE_FACE_COUNT = 72;
    public static final int EXPECTED_180_DEGREE_FACE_COUNT = 16;
    public static final int EXPECTED_270_DEGREE_FACE_COUNT = 72;
    public static final int EXPECTED_NEGATIVE_ONE_THOUSANDTH_INFLATE_COUNT = 12;
    public static final int EXPECTED_NEGATIVE_TWO_THOUSANDTHS_INFLATE_COUNT = 6;

    /**
     * Shared visible-bounds depth and Z offset returned for every variant.
     */
    public static final double RUNTIME_VISIBLE_BOUNDS_DEPTH = 44.5D;
    public static final double RUNTIME_VISIBLE_BOUNDS_OFFSET_Z = 15.75D;

    /**
     * Built during class initialization. Only ITACHI, SHISUI and MADARA are present, so any other
     * type, SASUKE included, has no entry.
     */
    private static final Map<SusanooType, PerfectSusanooVariantRigProfile> PROFILES = createProfiles();

    private final SusanooType type;
    private final ResourceLocation geometryResource;
    private final ResourceLocation textureResource;
    private final ResourceLocation opaqueFullbrightTextureResource;
    private final int expectedBoneCount;
    private final int expectedCubeCount;
    private final int expectedMirroredUvFaceCount;

    /**
     * Rejects null and SASUKE. For a type id X, the geometry is
     * `iceeramen:geo/susanoo_stage_perfect_X.geo.json`, and the textures follow the same pattern
     * under `textures/entities`, with an `_opaque_fullbright` variant.
     */
    private PerfectSusanooVariantRigProfile(SusanooType type, int expectedBoneCount,
            int expectedCubeCount,
            int expectedMirroredUvFaceCount) {
        if (type == null || type == SusanooType.SASUKE) {
            throw new IllegalArgumentException("A Perfect variant profile requires a non-Sasuke type.");
        }
        this.type = type;
        this.geometryResource = asset("geo/susanoo_stage_perfect_" + type.getId() + ".geo.json");
        this.textureResource = asset("textures/entities/susanoo_stage_perfect_" + type.getId() + ".png");
        this.opaqueFullbrightTextureResource = asset("textures/entities/susanoo_stage_perfect_" + type.getId()
                + "_opaque_fullbright.png");
        this.expectedBoneCount = expectedBoneCount;
        this.expectedCubeCount = expectedCubeCount;
        this.expectedMirroredUvFaceCount = expectedMirroredUvFaceCount;
    }

    @Nullable
    public static PerfectSusanooVariantRigProfile forType(@Nullable SusanooType type) {
        // Null-safe lookup that returns null both for a null type and for a type without a
        // dedicated variant.
        return type == null ? null : PROFILES.get(type);
    }

    /**
     * Throws for null or unsupported types, and the message names the type id or "null".
     */
    public static PerfectSusanooVariantRigProfile require(SusanooType type) {
        PerfectSusanooVariantRigProfile profile = forType(type);
        if (profile == null) {
            throw new IllegalArgumentException("No dedicated Perfect Susanoo variant for "
                    + (type == null ? "null" : type.getId()) + ".");
        }
        return profile;
    }

    public static Collection<PerfectSusanooVariantRigProfile> all() {
        // Read-only view, iterated in the enum's declaration order.
        return PROFILES.values();
    }

    @Override
    public SusanooType getType() {
        return this.type;
    }

    @Override
    public ResourceLocation getGeometryResource() {
        return this.geometryResource;
    }

    @Override
    public ResourceLocation getTextureResource() {
        return this.textureResource;
    }

    @Override
    public ResourceLocation getOpaqueFullbrightTextureResource() {
        return this.opaqueFullbrightTextureResource;
    }

    @Override
    public String getGeometryFormatVersion() {
        return GEOMETRY_FORMAT_VERSION;
    }

    @Override
    public int getExpectedBoneCount() {
        return this.expectedBoneCount;
    }

    @Override
    public int getExpectedCubeCount() {
        return this.expectedCubeCount;
    }

    /**
     * Every cube uses per-face UVs, so the per-face count equals the cube count and the box-UV
     * count is always zero.
     */
    @Override
    public int getExpectedPerFaceUvCubeCount() {
        return this.expectedCubeCount;
    }

    @Override
    public int getExpectedBoxUvCubeCount() {
        return 0;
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
        return this.expectedMirroredUvFaceCount;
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
    public double getRuntimeVisibleBoundsDepth() {
        return RUNTIME_VISIBLE_BOUNDS_DEPTH;
    }

    @Override
    public double getRuntimeVisibleBoundsOffsetZ() {
        return RUNTIME_VISIBLE_BOUNDS_OFFSET_Z;
    }

    /**
     * The arguments after the type are bone count, cube count and mirrored-UV face count.
     */
    private static Map<SusanooType, PerfectSusanooVariantRigProfile> createProfiles() {
        EnumMap<SusanooType, PerfectSusanooVariantRigProfile> profiles =
                new EnumMap<SusanooType, PerfectSusanooVariantRigProfile>(SusanooType.class);
        profiles.put(SusanooType.ITACHI,
                new PerfectSusanooVariantRigProfile(SusanooType.ITACHI, 106, 357, 1231));
        profiles.put(SusanooType.SHISUI,
                new PerfectSusanooVariantRigProfile(SusanooType.SHISUI, 105, 340, 1259));
        profiles.put(SusanooType.MADARA,
                new PerfectSusanooVariantRigProfile(SusanooType.MADARA, 106, 310, 1154));
        return Collections.unmodifiableMap(profiles);
    }

    /**
     * All assets live in the `iceeramen` namespace.
     */
    private static ResourceLocation asset(String path) {
        return new ResourceLocation("iceeramen", path);
    }
}
