package net.mcreator.iceeramen.systems.jutsu;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.util.math.MathHelper;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Per-kind Doki skeleton rigs: clip lookup, durations, locator anchors and
 * per-bone channels, loaded lazily from the bundled assets.
 */
public final class DokiRig {
	private static final Logger LOGGER = LogManager.getLogger("iceeramen/doki_rig");
	private static final Map<TayuyaClanMath.DokiKind, AnimalPose> POSES =
			new EnumMap<>(TayuyaClanMath.DokiKind.class);
	/**
	 * A kind stays in FAILED for the life of the class and is never retried.
	 */
	private static final Map<TayuyaClanMath.DokiKind, Boolean> FAILED =
			new EnumMap<>(TayuyaClanMath.DokiKind.class);
	private DokiRig() {
	}

	public static String asset(TayuyaClanMath.DokiKind kind) {
		// CLUB gives "doki/doki_club". The same key is passed for both AnimalPose arguments.
		return "doki/doki_" + kind.name().toLowerCase(Locale.ROOT);
	}

	/** Lazy cache; a failed load is remembered instead of retrying on every call. */
	@Nullable
	public static synchronized AnimalPose pose(TayuyaClanMath.DokiKind kind) {
		AnimalPose pose = POSES.get(kind);
		// Both maps are only touched under this synchronized method's class lock.
		if (pose == null && !FAILED.containsKey(kind)) {
			try {
				pose = new AnimalPose(asset(kind), asset(kind));
				POSES.put(kind, pose);
			} catch (RuntimeException error) {
				FAILED.put(kind, Boolean.TRUE);
				LOGGER.warn("Doki {} rig unavailable: {}", kind, error.getMessage());
			}
			return pose;
		}
		return pose;
	}

	public static boolean hasClip(TayuyaClanMath.DokiKind kind, String clip) {
		AnimalPose pose = pose(kind);
		return pose != null && pose.clips().contains(clip);
	}

	public static double seconds(TayuyaClanMath.DokiKind kind, String clip) {
		AnimalPose pose = pose(kind);
		// A missing rig or clip reports 1.0 s, which is 20 ticks.
		return pose != null && pose.clips().contains(clip) ? pose.duration(clip) : 1.0;
	}

	/** Clip length in whole server ticks, at least 1. */
	public static int ticks(TayuyaClanMath.DokiKind kind, String clip) {
		// A very short clip, such as 0.02 s, would round to 0; the floor makes it 1.
		return Math.max(1, (int) Math.round(seconds(kind, clip) * 20.0));
	}

	/**
	 * Position of a named locator bone in the given clip at the given time,
	 * or null if the rig, clip or locator is missing.
	 */
	@Nullable
	public static double[] anchor(TayuyaClanMath.DokiKind kind, String clip, double seconds, String locator) {
		AnimalPose pose = pose(kind);
		if (pose == null || !pose.clips().contains(clip) || !pose.bones().contains(locator)) {
			return null;
		}
		// Negative times sample the clip at 0.
		return pose.sample(clip, Math.max(0.0, seconds)).anchor(locator);
	}

	/**
	 * Copies of the sampled per-bone channels (position, rotation, scale) for a
	 * clip at the given time, or null if the rig or clip is missing.
	 */
	@Nullable
	public static Map<String, AnimalPose.Channels> channels(TayuyaClanMath.DokiKind kind, String clip, double seconds) {
		AnimalPose pose = pose(kind);
		if (pose == null || !pose.clips().contains(clip)) {
			return null;
		}
		Map<String, AnimalPose.Channels> out = new LinkedHashMap<>();
		for (Map.Entry<String, AnimalPose.Channels> e
				: pose.sample(clip, Math.max(0.0, seconds)).channels.entrySet()) {
			// Each channel set is copied, so callers may edit the result without touching the
			// sampled pose.
			out.put(e.getKey(), e.getValue().copy());
		}
		return out;
	}

	/** Blend two channel maps; bones missing from [from] take [to]'s values. */
	public static Map<String, AnimalPose.Channels> blend(
			Map<String, AnimalPose.Channels> from, Map<String, AnimalPose.Channels> to, double alpha) {
		double t = MathHelper.func_151237_a(alpha, 0.0, 1.0);
		// At full weight the to map itself is returned, not a copy. Bones present only in from are
		// always dropped.
		if (t >= 1.0) {
			return to;
		}
		Map<String, AnimalPose.Channels> blended = new LinkedHashMap<>();
		for (Map.Entry<String, AnimalPose.Channels> e : to.entrySet()) {
			AnimalPose.Channels b = e.getValue();
			AnimalPose.Channels a = from.get(e.getKey());
			AnimalPose.Channels c = b.copy();
			if (a != null) {
				for (int i = 0; i < 3; i++) {
					c.position[i] = a.position[i] + (b.position[i] - a.position[i]) * t;
					// Rotation is in degrees, so blend along the shortest arc
					// instead of the long way around.
					c.rotation[i] = b.rotation[i]
							- MathHelper.func_76138_g(b.rotation[i] - a.rotation[i]) * (1.0 - t);
					c.scale[i] = a.scale[i] + (b.scale[i] - a.scale[i]) * t;
				}
			}
			blended.put(e.getKey(), c);
		}
		return blended;
	}

	/**
	 * Body-local to world conversion: a 2-component offset is
	 * {sideways, forward}, a 3-component one {sideways, up, forward}.
	 */
	public static double[] toWorld(
			double bodyX, double bodyY, double bodyZ, float bodyYaw, double[] localOffset) {
		double yaw = Math.toRadians(bodyYaw);
		// At yaw 0, forward is +Z and sideways is +X. At yaw 90, forward is -X and sideways is +Z.
		double forwardX = -Math.sin(yaw);
		double forwardZ = Math.cos(yaw);
		double sideX = Math.cos(yaw);
		double sideZ = Math.sin(yaw);
		// A 2-component offset has no vertical part, so the result stays at bodyY.
		double up = localOffset.length == 2 ? 0.0 : localOffset[1];
		double forward = localOffset.length == 2 ? localOffset[1] : localOffset[2];
		return new double[]{
				bodyX + sideX * localOffset[0] + forwardX * forward, bodyY + up,
				bodyZ + sideZ * localOffset[0] + forwardZ * forward};
	}
}
