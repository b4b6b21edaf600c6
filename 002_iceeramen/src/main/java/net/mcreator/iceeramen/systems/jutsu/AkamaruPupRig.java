package net.mcreator.iceeramen.systems.jutsu;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.util.math.MathHelper;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The pup on screen: an {@link AnimalPose} over the pup asset, with the playback policy (scale, speed clamps) and
 * the clip vocabulary.
 *
 * <p>Degrades, never throws: if the asset is absent or incomplete, {@link #model()} logs it once and the pup is
 * simply not drawn.
 */
public final class AkamaruPupRig {
    private AkamaruPupRig() {}

    /** The asset the pup loads from. */
    public static final String ASSET = "akamaru_pup";

    /** The geometry the pup asset is scoped to. */
    public static final String GEOMETRY_ID = "geometry." + ASSET;

    /** The scale the pup is drawn at. */
    public static final double SCALE = 0.5D;

    /** The speed, in blocks per second, at which the run clip plays at its normal rate. */
    public static final double RUN_SPEED = 0.625;

    /** The same for the walk clip. */
    public static final double WALK_SPEED = 0.344;

    /** The fastest the run clip plays. */
    public static final float MAX_RUN_PLAYBACK = 3.2F;

    /** Her muzzle tip in head bone space, model units. */
    public static final double[] MOUTH = {0.0D, 6.9D, -8.8D};

    private static final Logger LOGGER = LogManager.getLogger("iceeramen/akamaru_pup");

    private static final Object LOCK = new Object();

    /**
     * Written only after model, so a thread that sees attempted true through the volatile read
     * also sees the final model.
     */
    private static volatile boolean attempted;

    @Nullable
    private static volatile Model model;

    /** The loaded rig, or {@code null} if the asset could not be used (asset absent, a clip missing, no head or root
        bone). Loaded and reported once. Never throws. */
    @Nullable
    public static Model model() {
        // Fast path, no lock once loading has been tried.
        if (attempted) {
            return model;
        }
        synchronized (LOCK) {
            if (!attempted) {
                try {
                    // Model's constructor throws IllegalStateException for a missing clip or bone,
                    // which the catch below handles.
                    model = new Model(new AnimalPose(ASSET, ASSET));
                } catch (RuntimeException e) {
                    model = null;
                    // A failure is final: attempted is still set, so the warning is logged once
                    // and loading is never retried.
                    LOGGER.warn("Akamaru pup asset unavailable; the pup is not drawn: {}", e.getMessage());
                }
                // Must stay after the model assignment for the unlocked fast path above to be
                // correct.
                attempted = true;
            }
        }
        return model;
    }

    /** A clip's length in seconds on the loaded rig, or a fallback length when the rig is missing or lacks the
        clip. */
    public static double clipSeconds(@Nullable Model model, String clip) {
        if (model != null && model.pose.clips().contains(clip)) {
            return model.pose.duration(clip);
        }
        // Fallback lengths for a missing rig or clip; any other clip name gets 0.4 s.
        switch (clip) {
            case "ride":
                return 2.4D;
            case "hop":
                return 0.8D;
            case "growl":
                return 1.2D;
            case "bark":
                return 0.5D;
            case "idle":
                return 4.0D;
            default:
                return 0.4D;
        }
    }

    /** A clip's length in whole ticks, never under one. */
    public static int clipTicks(@Nullable Model model, String clip) {
        // hop at 0.8 s is 16 ticks; a clip rounding to 0 still gets 1 tick.
        return Math.max(1, (int) Math.round(clipSeconds(model, clip) * 20.0D));
    }

    /**
     * The playback rate that matches the walk or run clip's stride to the given speed in blocks per second, clamped
     * between 0.25 and the clip's ceiling.
     */
    public static float playback(String clip, double vx) {
        // Any clip other than "run" uses the walk stride and the 3.5 ceiling.
        double base = "run".equals(clip) ? RUN_SPEED : WALK_SPEED;
        // Negative speeds count as 0 and then clamp up to 0.25. run at 1.25 blocks/s plays at 2.0;
        // at 3 blocks/s it is 4.8, capped at 3.2.
        double playback = Math.max(0.0D, vx) / base;
        return (float) MathHelper.func_151237_a(playback, 0.25D, "run".equals(clip) ? MAX_RUN_PLAYBACK : 3.5D);
    }

    /** A loaded pup rig: the pose plus clip sampling, blending and the mouth point. */
    public static final class Model {
        public final AnimalPose pose;

        Model(AnimalPose pose) {
            this.pose = pose;
            // Every clip the addon plays, and the head and root bones, must be in the asset.
            for (String clip : AkamaruPupAnim.CLIPS) {
                if (!pose.clips().contains(clip)) {
                    throw new IllegalStateException("Akamaru pup clip missing: " + clip);
                }
            }
            if (!pose.bones().contains("head") || !pose.bones().contains("root")) {
                throw new IllegalStateException("Akamaru pup rig is missing its head or root bone");
            }
        }

        /** Copies of the channels a clip holds at {@code seconds} (negative times read as zero). */
        public Map<String, AnimalPose.Channels> clip(String clip, double seconds) {
            AnimalPose.Sample sample = pose.sample(clip, Math.max(0.0D, seconds));
            // A new map with each channel copied, so callers can change the result without
            // touching the sample's map.
            Map<String, AnimalPose.Channels> own = new LinkedHashMap<>();
            for (Map.Entry<String, AnimalPose.Channels> e : sample.channels.entrySet()) {
                own.put(e.getKey(), e.getValue().copy());
            }
            return own;
        }

        /** Linear blend of two poses' channels: translation and scale lerp, rotation takes the short way round.
            Bones missing from {@code from} keep their {@code to} channels. */
        public Map<String, AnimalPose.Channels> blend(Map<String, AnimalPose.Channels> from,
                Map<String, AnimalPose.Channels> to, double alpha) {
            double k = MathHelper.func_151237_a(alpha, 0.0D, 1.0D);
            Map<String, AnimalPose.Channels> out = new LinkedHashMap<>();
            // Iterates only over to, so bones present only in from are dropped.
            for (Map.Entry<String, AnimalPose.Channels> e : to.entrySet()) {
                AnimalPose.Channels b = e.getValue();
                AnimalPose.Channels a = from.get(e.getKey());
                AnimalPose.Channels c = b.copy();
                if (a != null) {
                    for (int i = 0; i < 3; i++) {
                        c.position[i] = a.position[i] + (b.position[i] - a.position[i]) * k;
                        // Starts from b minus the wrapped difference, so alpha 0 lands on a modulo
                        // 360. With a = 350, b = 10 and k = 0.5: wrap(-340) = 20, giving 10 - 10 =
                        // 0, not 180.
                        c.rotation[i] = b.rotation[i] - MathHelper.func_76138_g(b.rotation[i] - a.rotation[i]) * (1.0D - k);
                        c.scale[i] = a.scale[i] + (b.scale[i] - a.scale[i]) * k;
                    }
                }
                out.put(e.getKey(), c);
            }
            return out;
        }

        /** Samples the rig with the given channels. */
        public AnimalPose.Sample sample(Map<String, AnimalPose.Channels> channels) {
            return pose.sample(channels);
        }

        /** The muzzle tip through the head bone's sampled transform, at the pup's scale. */
        public double[] mouth(AnimalPose.Sample sample) {
            double[] p = sample.point("head", MOUTH[0], MOUTH[1], MOUTH[2]);
            // SCALE is applied only after the head transform, to the whole point.
            return new double[]{p[0] * SCALE, p[1] * SCALE, p[2] * SCALE};
        }

    }
}
