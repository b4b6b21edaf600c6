package net.mcreator.iceeramen.systems.jutsu;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Kamatari's rig facts: the bones and clips the loaded asset must provide.
 */
public final class KamatariRig {
	public static final String ASSET = "kamatari";
	public static final String GEOMETRY_ID = "geometry.kamatari";
	public static final double SCALE = 0.95D;
	public static final String IDLE = "idle";
	public static final String APPEAR = "appear";
	public static final String RIDE = "ride";
	public static final String SLASH = "slash";
	public static final String VANISH = "vanish";
	public static final List<String> CLIPS = Collections
			.unmodifiableList(Arrays.asList(IDLE, APPEAR, RIDE, SLASH, VANISH));
	public static final List<String> REQUIRED_BONES = Collections
			.unmodifiableList(Arrays.asList("root", "body", "head", "arm_fr", "paw_fr", "sickle"));

	/** Sickle blade tip point. */
	public static final double[] BLADE_POINT = {-2.3D, 13.5D, -12.0D};

	private static final Logger LOGGER = LogManager.getLogger("iceeramen/kamatari");
	private static final Object LOCK = new Object();
	/**
	 * pose is written before attempted is set to true. Because both are volatile, a reader that
	 * sees attempted also sees the final pose.
	 */
	private static volatile boolean attempted;
	@Nullable
	private static volatile AnimalPose pose;

	private KamatariRig() {
	}

	/**
	 * The loaded rig, or null when the asset is missing or incomplete —
	 * Kamatari is then simply not drawn and the reason is logged.
	 */
	@Nullable
	public static AnimalPose pose() {
		// A failed load is not retried, so Kamatari stays undrawn for the rest of the session.
		if (attempted)
			return pose;
		synchronized (LOCK) {
			if (!attempted) {
				try {
					AnimalPose loaded = new AnimalPose(ASSET, ASSET);
					// Any missing clip or bone rejects the whole rig rather than drawing part of
					// it.
					for (String clip : CLIPS)
						if (!loaded.clips().contains(clip))
							throw new IllegalStateException("Kamatari clip missing: " + clip);
					for (String bone : REQUIRED_BONES)
						if (!loaded.bones().contains(bone))
							throw new IllegalStateException("Kamatari bone missing: " + bone);
					pose = loaded;
				} catch (RuntimeException error) {
					pose = null;
					LOGGER.warn("Kamatari asset unavailable; he is not drawn: {}", error.getMessage());
				}
				attempted = true;
			}
		}
		return pose;
	}

	/** The stage clip sample at a lane-shared time, or null when unloaded. */
	@Nullable
	public static AnimalPose.Sample sample(double laneAge, double laneLength) {
		AnimalPose rig = pose();
		if (rig == null)
			return null;
		// The clip and its time both come from the same lane age and length, so they always agree.
		String clip = QuickBeheadingDanceMath.kamatariClip(laneAge, laneLength);
		return rig.sample(clip, QuickBeheadingDanceMath.kamatariClipSeconds(laneAge, laneLength));
	}
}
