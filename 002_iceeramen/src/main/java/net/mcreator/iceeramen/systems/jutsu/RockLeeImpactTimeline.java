/*
 * Computes per-tick curves for a layered ground-impact effect: each method takes an age in ticks
 * and returns a scale, length, height, alpha or step index for cloud lobes, skirt, streaks,
 * shards, chunks or the burst flash. Most curves are stepwise, holding a value for a few ticks
 * before jumping, and return 0 outside their active window so a renderer can query them on any
 * tick. The layer growth, skirt and chunk-motion curves are passed straight through to
 * GroundBurstProfile. Cloud lobes combine layerGrowth with cloudSwell and a per-lobe shrink start.
 */
package net.mcreator.iceeramen.systems.jutsu;

public final class RockLeeImpactTimeline {
    public static final int LAYER_BASE = 0;
    public static final int LAYER_MID = 1;
    public static final int LAYER_UPPER = 2;
    public static final int LAYER_CROWN = 3;

    /**
     * These arrays are indexed by the LAYER_ constants, so each holds four entries with the base
     * layer first.
     */
    public static final int[] LAYER_LOBES = { 8, 7, 6, 4 };

    public static final double[] LAYER_HEIGHT = { 0.62, 1.7, 2.8, 3.8 };

    public static final double[] LAYER_RADIUS = { 0.85, 0.78, 0.7, 0.6 };

    public static final int[] RIM_LOBES = { 4, 4, 3, 2 };

    public static final double[] LAYER_SPREAD = { 1.15, 0.95, 0.75, 0.42 };

    public static final double CLOUD_ARC_DEGREES = 250.0;

    public static final double CLOUD_OUTWARD = 0.85;

    public static final double CLOUD_LEAN = 0.10;

    public static final int CLOUD_HOLD_END = 30;

    public static final int CLOUD_END = 48;

    public static final int SKIRT_END = 14;

    public static final int STREAK_START = 3;

    public static final int STREAK_END = 12;

    private RockLeeImpactTimeline() {
    }

    /**
     * Returns -1 before the impact, advances one step every 2 ticks for ticks 0–9 (steps 0–4),
     * then one step every 4 ticks, e.g. t=9 gives 4, t=10 gives 5, t=17 gives 6.
     */
    public static int cloudShapeStep(int t) {
        if (t < 0)
            return -1;
        return t < 10 ? t / 2 : 5 + (t - 10) / 4;
    }

    public static float layerGrowth(int t, int layer) {
        return GroundBurstProfile.layerGrowth(t, layer);
    }

    /**
     * Stays at 1 until tick 10, then adds 0.02 per 4-tick step, capped at 4 steps: t=10 gives
     * 1.02, and from t=22 on it holds at 1.08.
     */
    public static float cloudSwell(int t) {
        if (t < 10)
            return 1f;
        return 1f + 0.02f * Math.min(4, (t - 10) / 4 + 1);
    }

    /**
     * Adds 0.07 per 4-tick step from tick 10, capped at 9 steps, so the rise reaches its 0.63
     * maximum at t=42.
     */
    public static double cloudRise(int t) {
        if (t < 10)
            return 0.0;
        return 0.07 * Math.min(9, (t - 10) / 4 + 1);
    }

    /**
     * Each lobe starts shrinking at its own tick, spread from CLOUD_HOLD_END by a 0–4 mix of lobe
     * and layer (times 3) and pulled earlier by the layer index. Example: lobe 2, layer 1 gives
     * (14+3) mod 5 = 2, so the shrink starts at 30+6-1 = 35. The latest start is 42 (offset 12,
     * layer 0), and that lobe reaches 0 at tick 48, equal to CLOUD_END.
     */
    public static float lobeScale(int t, int layer, int lobe) {
        float grow = layerGrowth(t, layer);
        // A lobe whose layer has not begun growing stays hidden, whatever its shrink stage.
        if (grow <= 0f)
            return 0f;
        int shrinkStart = CLOUD_HOLD_END + Math.floorMod(lobe * 7 + layer * 3, 5) * 3 - layer;
        if (t < shrinkStart)
            return grow * cloudSwell(t);
        // The shrink runs in 2-tick steps of 0.8, 0.55 and 0.3 times the swell, then drops to 0
        // six ticks after shrinkStart.
        int step = (t - shrinkStart) / 2;
        return step >= 3 ? 0f : (0.8f - 0.25f * step) * cloudSwell(t);
    }

    public static float skirtScale(int t) {
        return GroundBurstProfile.skirtScale(t);
    }

    /**
     * Returns 0.5 at tick 3, full length for ticks 4–8, 0.6 for ticks 9–10, 0.3 at tick 11, and 0
     * from tick 12.
     */
    public static float streakLength(int t) {
        if (t < STREAK_START || t >= STREAK_END)
            return 0f;
        if (t < STREAK_START + 1)
            return 0.5f;
        if (t < STREAK_END - 3)
            return 1f;
        return t < STREAK_END - 1 ? 0.6f : 0.3f;
    }

    public static final int SHARDS_PER_IMPACT = 7;
    public static final int SHARD_SINK_START = 60;
    public static final int SHARD_END = 69;

    /**
     * Overshoots to 1.12 on tick 1 and holds 1 until tick 60. It then loses 0.34 per 3 ticks (0.66
     * for ticks 60–62, 0.32 for 63–65) and is clamped to 0 for ticks 66–68.
     */
    public static float shardRise(int t) {
        if (t < 0 || t >= SHARD_END)
            return 0f;
        if (t == 0)
            return 0.75f;
        if (t == 1)
            return 1.12f;
        if (t < SHARD_SINK_START)
            return 1f;
        return Math.max(0f, 1f - 0.34f * (((t - SHARD_SINK_START) / 3) + 1));
    }

    public static final int CHUNKS_PER_IMPACT = 8;
    public static final int CHUNK_SINK_START = 70;
    public static final int CHUNK_END = 76;
    public static final double CHUNK_GRAVITY = 0.07;
    public static final double CHUNK_BOUNCE = 0.28;

    public static double[] chunkPosition(double t, double vx, double vy, double vz, double startY) {
        return GroundBurstProfile.chunkPosition(t, vx, vy, vz, startY);
    }

    public static boolean chunkResting(double t, double vy, double startY) {
        return GroundBurstProfile.chunkResting(t, vy, startY);
    }

    /**
     * Shrinks linearly after CHUNK_SINK_START: t=70 gives 1-1/7 ≈ 0.857, t=75 gives ≈ 0.143, and
     * from t=76 it is 0.
     */
    public static float chunkScale(int t) {
        if (t < 0 || t >= CHUNK_END)
            return 0f;
        return t < CHUNK_SINK_START ? 1f : 1f - ((t - CHUNK_SINK_START + 1) / 7f);
    }

    public static final int THUD_VISUALS_END = 76;

    /**
     * A size multiplier that is 1 when inactive, not 0. It decays in 2-tick steps from 1.65 down
     * to 1.08 over ticks 0–7.
     */
    public static float burstFlare(int t) {
        if (t < 0 || t >= 8)
            return 1f;
        if (t < 2)
            return 1.65f;
        if (t < 4)
            return 1.4f;
        if (t < 6)
            return 1.2f;
        return 1.08f;
    }

    public static float burstGlow(int t) {
        if (t < 0 || t >= 6)
            return 0f;
        return t < 2 ? 1f : (t < 4 ? 0.6f : 0.3f);
    }

    /**
     * BURST_END is declared further down, but it is a compile-time constant, so reading it here is
     * valid. The spread is 0.55 on tick 0, 0.85 on tick 1, then full until tick 22.
     */
    public static float burstCrackSpread(int t) {
        if (t < 0 || t >= BURST_END)
            return 0f;
        return t == 0 ? 0.55f : (t == 1 ? 0.85f : 1f);
    }

    /**
     * Fully opaque through tick 13, 0.6 for ticks 14–17 and 0.3 for ticks 18–21.
     */
    public static float burstCrackAlpha(int t) {
        if (t < 0 || t >= BURST_END)
            return 0f;
        return t < 14 ? 1f : (t < 18 ? 0.6f : 0.3f);
    }

    public static final int BURST_END = 22;

    /**
     * Traces a parabola over 10 ticks that peaks at exactly hop when t=5 (u=0.5 gives 4·0.5·0.5 =
     * 1) and is 0 at both ends.
     */
    public static double burstRockHeight(double t, double hop) {
        if (t <= 0 || t >= 10)
            return 0;
        double u = t / 10.0;
        return hop * 4 * u * (1 - u);
    }

    public static final int BURST_ROCKS = 7;
}
