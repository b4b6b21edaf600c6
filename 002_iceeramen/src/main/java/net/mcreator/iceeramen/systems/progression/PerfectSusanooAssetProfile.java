package net.mcreator.iceeramen.systems.progression;

/**
 * Expected structure of a Perfect Susanoo geometry asset, on top of the piloted rig profile. It
 * covers the format version, declared and actual texture sizes, bone and cube counts, the split
 * between per-face and box UVs, face rotation tallies, mirrored faces and two inflate tallies.
 */
interface PerfectSusanooAssetProfile extends SusanooPilotedRigProfile {
    String getGeometryFormatVersion();

    int getDeclaredTextureWidth();

    int getDeclaredTextureHeight();

    int getExpectedBoneCount();

    int getExpectedCubeCount();

    int getExpectedPerFaceUvCubeCount();

    int getExpectedBoxUvCubeCount();

    int getExpected90DegreeFaceCount();

    int getExpected180DegreeFaceCount();

    int getExpected270DegreeFaceCount();

    int getExpectedMirroredUvFaceCount();

    int getExpectedNegativeOneThousandthInflateCount();

    int getExpectedNegativeTwoThousandthsInflateCount();

    int getTexturePixelWidth();

    int getTexturePixelHeight();
}
