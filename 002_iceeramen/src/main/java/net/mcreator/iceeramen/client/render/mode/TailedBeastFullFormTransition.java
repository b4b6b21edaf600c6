/*
 * Tracks the handoff from the last stage-2 or stage-3 body to the full stage-4 body. remember
 * records each such frame, and begin, run once per distinct tick, adopts that record as outgoing
 * only if it matches and is recent. fallback supplies one when nothing matched. For DURATION ticks
 * after begin, outgoing and alpha report the fading snapshot, and after that expire clears it.
 */
package net.mcreator.iceeramen.client.render.mode;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.mcreator.iceeramen.client.render.geo.GeoBonePose;

/** Display-only handoff from the last displayed form body to the full-beast body. */
public final class TailedBeastFullFormTransition {
    /**
     * Ticks, used both as the active window and as the age limit for adopting a remembered
     * snapshot.
     */
    public static final int DURATION = 10;

    private Snapshot displayed;
    private Snapshot outgoing;
    private long transitionTick = Long.MIN_VALUE;
    private double displayedTick = Double.NEGATIVE_INFINITY;
    private double renderedTick = Double.NEGATIVE_INFINITY;

    public void remember(String base, int stage, int tails, Map<String, GeoBonePose> poses, float yaw, double now) {
        if (stage < 2 || stage > 3) {
            return;
        }
        displayed = new Snapshot(base, stage, tails, poses, yaw);
        displayedTick = now;
    }

    public void begin(String base, int stage, int tails, long tick, double now) {
        // Repeated calls for the same tick do not restart the fade.
        if (transitionTick == tick) {
            return;
        }
        transitionTick = tick;
        renderedTick = Double.NEGATIVE_INFINITY;
        // The snapshot must match exactly and be less than 1 tick ahead and at most 10 ticks old.
        // For example, displayed at 95 with now 100 is adopted, but displayed at 89 is not.
        outgoing = displayed != null && displayed.base.equals(base) && displayed.stage == stage && displayed.tails == tails
            && displayedTick - now < 1.0 && now - displayedTick <= DURATION
                ? displayed : null;
        expire(now);
    }

    /** Supplies an outgoing snapshot when none was captured for the active transition. */
    public void fallback(String base, int stage, int tails, Map<String, GeoBonePose> poses, float yaw, double now) {
        if (active(now) && outgoing == null) {
            outgoing = new Snapshot(base, stage, tails, poses, yaw);
        }
    }

    public boolean active(double now) {
        return transitionTick != Long.MIN_VALUE && now - transitionTick < DURATION;
    }

    public Snapshot outgoing(double now) {
        expire(now);
        return active(now) ? outgoing : null;
    }

    public float alpha(double now) {
        return active(now) ? 1f - incomingAlpha(now, transitionTick) : 0f;
    }

    public static float incomingAlpha(double now, long tick) {
        // Smoothstep over DURATION; for example, 5 ticks in gives 0.5, so alpha is also 0.5.
        float value = (float) Math.max(0.0, Math.min(1.0, (now - tick) / DURATION));
        return value * value * (3f - 2f * value);
    }

    public void rendered(double now) {
        if (active(now)) {
            renderedTick = now;
        }
    }

    public double lastRenderedTick() {
        return renderedTick;
    }

    public void expire(double now) {
        if (transitionTick != Long.MIN_VALUE && now - transitionTick >= DURATION) {
            clearOutgoing();
        }
    }

    public void clearOutgoing() {
        outgoing = null;
        transitionTick = Long.MIN_VALUE;
        renderedTick = Double.NEGATIVE_INFINITY;
    }

    public static final class Snapshot {
        public final String base;
        public final int stage;
        public final int tails;
        public final Map<String, GeoBonePose> poses;
        public final float yaw;

        private Snapshot(String base, int stage, int tails, Map<String, GeoBonePose> poses, float yaw) {
            this.base = base;
            this.stage = stage;
            this.tails = tails;
            this.yaw = yaw;
            // The caller's map is copied, so later changes to it do not reach the snapshot.
            this.poses = Collections.unmodifiableMap(new LinkedHashMap<>(poses));
        }
    }
}
