/*
 * Lazily loads the water-shark model and its swim and bite clips once, and samples poses for a
 * shark travelling toward a bite. model() caches either the validated Model or null after the
 * first attempt. lane() plays the swim clip, then blends into the bite clip so contact lands when
 * travel ends.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class WaterSharkRig {
	public static final String ASSET = "water_shark";
	public static final String SWIM = "animation.water_shark.swim";
	public static final String BITE = "animation.water_shark.bite";

	public static final double BITE_CONTACT_SECONDS = 0.65D;
	public static final double BITE_SPEED = 2.2D;
	public static final double SWIM_SPEED = 1.6D;
	public static final float BITE_BLEND_TICKS = 2F;

	public static final String BITE_POINT = "bite_point";

	private static final Logger LOGGER = LogManager.getLogger(WaterSharkRig.class);
	private static final Object LOCK = new Object();
	/**
	 * attempted is written after model, so a reader that sees attempted true also sees the final
	 * model.
	 */
	private static volatile Model model;
	private static volatile boolean attempted;

	private WaterSharkRig() {
	}

	@Nullable
	public static Model model() {
		if (attempted)
			return model;
		synchronized (LOCK) {
			if (!attempted) {
				try {
					model = new Model(new AnimalPose(ASSET, null), BedrockClipSampler.load(ASSET));
				} catch (RuntimeException ex) {
					model = null;
					LOGGER.warn("Water Shark asset unavailable; Shark Bullet draws no sharks: {}", ex.getMessage());
				}
				attempted = true;
			}
		}
		return model;
	}

	/**
	 * With 20 travel ticks the bite starts at age 14.09, putting contact at age 20.
	 */
	public static float biteStartAge(float travelTicks) {
		// ticks the bite clip needs to reach contact: BITE_CONTACT_SECONDS * 20 / BITE_SPEED
		return travelTicks - 5.909091F;
	}

	public static final class Model {
		public final AnimalPose pose;
		public final BedrockClipSampler clips;
		public final String geometryId;
		/**
		 * bitePoint is the anchor in the rest pose; length is the z extent over every bone vertex
		 * at rest and must exceed 0.5.
		 */
		public final double[] bitePoint;
		public final double length;

		Model(AnimalPose pose, BedrockClipSampler clips) {
			this.pose = pose;
			this.clips = clips;
			this.geometryId = pose.geometry;
			if (!clips.clips().contains(SWIM) || !clips.clips().contains(BITE))
				throw new IllegalStateException("Water Shark clips are missing");
			if (!pose.bones().contains(BITE_POINT))
				throw new IllegalStateException("Water Shark has no " + BITE_POINT);
			AnimalPose.Sample rest = pose.sample(null, 0.0D);
			this.bitePoint = rest.anchor(BITE_POINT);
			double minZ = Double.POSITIVE_INFINITY;
			double maxZ = Double.NEGATIVE_INFINITY;
			for (String bone : pose.bones()) {
				for (double[] vertex : rest.vertices(bone)) {
					minZ = Math.min(minZ, vertex[2]);
					maxZ = Math.max(maxZ, vertex[2]);
				}
			}
			this.length = maxZ - minZ;
			if (!(length > 0.5D))
				throw new IllegalStateException("Water Shark has no body");
		}

		/**
		 * Swim time is age in seconds x SWIM_SPEED plus a per-lane phase. Before biteStart the
		 * pose is pure swim; after it, the bite clip is sampled from its own start.
		 */
		public AnimalPose.Sample lane(float age, float travelTicks, double phase) {
			double swim = Math.max(0D, age) / 20D * SWIM_SPEED + phase;
			Map<String, AnimalPose.Channels> swimming = clips.channels(SWIM, swim, pose.bones());
			float biteStart = biteStartAge(travelTicks);
			if (age <= biteStart)
				return pose.sample(swimming);
			double bite = (age - biteStart) / 20D * BITE_SPEED;
			Map<String, AnimalPose.Channels> biting = clips.channels(BITE, bite, pose.bones());
			float weight = Math.min(1F, (age - biteStart) / BITE_BLEND_TICKS);
			// Smoothstep over BITE_BLEND_TICKS: 1 tick into the bite gives 0.5, which stays 0.5.
			weight = weight * weight * (3F - 2F * weight);
			return pose.sample(blend(swimming, biting, weight));
		}

		/**
		 * Walks the bones of to. Bones missing from from keep the to values, bones only in from
		 * are dropped, and position, rotation and scale are lerped per axis.
		 */
		static Map<String, AnimalPose.Channels> blend(Map<String, AnimalPose.Channels> from, Map<String, AnimalPose.Channels> to, double w) {
			Map<String, AnimalPose.Channels> result = new LinkedHashMap<>();
			for (Map.Entry<String, AnimalPose.Channels> entry : to.entrySet()) {
				AnimalPose.Channels fromChannels = from.get(entry.getKey());
				AnimalPose.Channels toChannels = entry.getValue();
				AnimalPose.Channels blended = toChannels.copy();
				if (fromChannels != null) {
					for (int i = 0; i < 3; i++) {
						blended.position[i] = fromChannels.position[i] + (toChannels.position[i] - fromChannels.position[i]) * w;
						blended.rotation[i] = fromChannels.rotation[i] + (toChannels.rotation[i] - fromChannels.rotation[i]) * w;
						blended.scale[i] = fromChannels.scale[i] + (toChannels.scale[i] - fromChannels.scale[i]) * w;
					}
				}
				result.put(entry.getKey(), blended);
			}
			return result;
		}
	}
}
