package net.mcreator.iceeramen.client.render.geo;

import java.nio.ByteBuffer;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Vertex data and state for bulk emission of a Geo model; disabled by the system property set to "false". */
@OnlyIn(Dist.CLIENT)
public final class GeoBulkMesh {
    /**
     * Only "false", in any letter case, disables this; an unset property leaves it enabled.
     * Volatile makes setEnabled visible to other threads.
     */
    private static volatile boolean enabled = !"false".equalsIgnoreCase(
            System.getProperty("iceeramen.render.geoBulk"));

    GeoModelData model;
    ByteBuffer bytes;
    /** Per-cube emit flags and alpha values. */
    boolean[] emit; float[] cubeAlpha;
    int light, overlay, red, green, blue, alpha; int templates;

    public static boolean enabled() { return enabled; }
    public static void setEnabled(boolean value) { enabled = value; }
    public int templateBuilds() { return templates; }
}
