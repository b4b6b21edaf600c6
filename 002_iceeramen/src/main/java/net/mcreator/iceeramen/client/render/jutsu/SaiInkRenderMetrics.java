/*
 * Keeps static totals of render time and of draw, upload and vertex counts, but only when the
 * iceeramen.saiRenderMetrics system property was true at class load. The value from begin() is
 * handed to end() to add the elapsed nanoseconds.
 */
package net.mcreator.iceeramen.client.render.jutsu;

/** Optional render counters, enabled by the iceeramen.saiRenderMetrics system property. */
public final class SaiInkRenderMetrics {
    public static final boolean ENABLED = Boolean.getBoolean("iceeramen.saiRenderMetrics");

    private static long nanos;
    private static long draws;
    private static long uploads;
    private static long vertices;

    private SaiInkRenderMetrics() {
    }

    public static long begin() {
        return ENABLED ? System.nanoTime() : 0L;
    }

    public static void end(long startNanos) {
        if (ENABLED) nanos += System.nanoTime() - startNanos;
    }

    public static void draw() {
        if (ENABLED) draws++;
    }

    public static void upload() {
        if (ENABLED) uploads++;
    }

    public static void vertices(int count) {
        if (ENABLED) vertices += count;
    }

    /**
     * Order is nanos, draws, uploads, vertices; all totals reset to zero, so each call reports
     * only the span since the last one.
     */
    public static long[] take() {
        long[] result = {nanos, draws, uploads, vertices};
        nanos = draws = uploads = vertices = 0L;
        return result;
    }
}
