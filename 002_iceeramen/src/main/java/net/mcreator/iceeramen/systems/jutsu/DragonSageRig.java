/*
 * Converts the dragon sage's animated model into world-space geometry. pose() samples an animation
 * at a game tick and pins the root bone so that grounded poses stand on the floor. point(),
 * rotate() and the bounds() overloads turn model coordinates into world positions and axis-aligned
 * boxes around an origin turned by a flight frame. Each of these conversions scales by SCALE,
 * lifts by FLOOR and rotates about a pivot six blocks above the origin. Attack boxes are sampled
 * over the previous tick, cached in model space per action and whole tick, and then transformed on
 * each call.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.vector.Vector3d;

public final class DragonSageRig {
	public static final AnimalPose MODEL = new AnimalPose("dragon_sage", "dragon_sage");

	/** Collision is the authored model itself, scaled so its resting pose is 12 blocks tall. */
	public static final AxisAlignedBB AUTHORED_BOUNDS = GedoPose.bounds(MODEL.sample("waiting", 0.0).cubeBounds());
	/**
	 * An authored resting height of 3 model units gives a SCALE of 4, and every model-to-world
	 * conversion multiplies by it.
	 */
	public static final float SCALE =
			(float) (12.0D / AUTHORED_BOUNDS.func_216360_c());
	/**
	 * This is the negated lower edge of the authored bounds in world units, so adding it puts the
	 * authored bottom at height zero; a lower edge of -0.5 with SCALE 4 gives a FLOOR of 2.
	 */
	public static final double FLOOR =
			-AUTHORED_BOUNDS.field_72338_b * SCALE;
	public static final double RIDER_PELVIS_HEIGHT = 0.75D;
	private static final List<String> FEET =
			Arrays.asList("bone5", "bone9", "rightleg4", "leftleg4");

	public static AnimalPose.Sample pose(String action, double tick) {
		double playback = DragonSageRules.playback(action);
		// The tick is clamped at zero, scaled by the playback rate and divided by 20 to give
		// seconds, so flyskill at tick 30 samples 3.0 seconds.
		AnimalPose.Sample sample = MODEL.sample(action, Math.max(0.0D, tick) * playback / 20.0D);
		AnimalPose.Channels root = sample.channels.get("bone2");
		if (root != null && (action.startsWith("fly") || action.equals("flapping") || action.equals("takeoff") || action.startsWith("fall")))
			root.position = new double[]{0, -5, 0};
		// Grounded actions lower the root by 16 times the gap between the lowest foot vertex and
		// the authored bottom, because foot + FLOOR / SCALE equals foot minus the lower edge. A
		// foot 0.3 above the bottom lowers root y by 4.8.
		if (root != null && (action.startsWith("ground") || action.equals("waiting") || action.equals("walking") || action.equals("landing"))) {
			double foot = Double.POSITIVE_INFINITY;
			for (String bone : FEET)
				for (double[] vertex : sample.vertices(bone)) foot = Math.min(foot, vertex[1]);
			root.position[1] -= 16.0D * (foot + FLOOR / SCALE);
			sample = new AnimalPose.Sample(MODEL, sample.channels);
		}
		return sample;
	}

	public static Vector3d point(Vector3d local, Vector3d origin, PerfectSusanooFlightOrientation frame) {
		// Rotation is about a pivot at half the 12-block height: lift by FLOOR, subtract the
		// pivot, rotate, then add it back. An upright frame therefore puts the authored bottom
		// exactly at origin height.
		double pivot = 6.0D;
		return origin.func_72441_c(0, pivot, 0).func_178787_e(rotate(frame, local.func_186678_a(SCALE).func_72441_c(0, FLOOR - pivot, 0)));
	}

	public static Vector3d anchor(AnimalPose.Sample pose, String name, Vector3d origin, PerfectSusanooFlightOrientation frame) {
		double[] p = pose.anchor(name);
		return point(new Vector3d(p[0], p[1], p[2]), origin, frame);
	}

	public static Vector3d rotate(PerfectSusanooFlightOrientation frame, Vector3d vector) {
		return frame.left().func_186678_a(vector.field_72450_a).func_178787_e(frame.up().func_186678_a(vector.field_72448_b)).func_178787_e(frame.forward().func_186678_a(vector.field_72449_c));
	}

	public static AxisAlignedBB bounds(AxisAlignedBB local, Vector3d origin, PerfectSusanooFlightOrientation frame) {
		// The center goes through point(), and each scaled half-extent is laid along its frame
		// axis. The world half-size on each axis sums their absolute components, so half-extents
		// of 1 on left and forward under a 45-degree yaw give about 1.41 on x and z.
		Vector3d center = point(local.func_189972_c(), origin, frame);
		Vector3d x = frame.left().func_186678_a(SCALE * local.func_216364_b() / 2.0D);
		Vector3d y = frame.up().func_186678_a(SCALE * local.func_216360_c() / 2.0D);
		Vector3d z = frame.forward().func_186678_a(SCALE * local.func_216362_d() / 2.0D);
		double dx = Math.abs(x.field_72450_a) + Math.abs(y.field_72450_a) + Math.abs(z.field_72450_a);
		double dy = Math.abs(x.field_72448_b) + Math.abs(y.field_72448_b) + Math.abs(z.field_72448_b);
		double dz = Math.abs(x.field_72449_c) + Math.abs(y.field_72449_c) + Math.abs(z.field_72449_c);
		return new AxisAlignedBB(center.field_72450_a - dx, center.field_72448_b - dy, center.field_72449_c - dz,
				center.field_72450_a + dx, center.field_72448_b + dy, center.field_72449_c + dz);
	}

	public static Map<String, List<double[]>> vertices(AnimalPose.Sample pose) {
		Map<String, List<double[]>> result = new LinkedHashMap<String, List<double[]>>();
		for (String bone : MODEL.bones()) {
			List<double[]> parts = pose.vertices(bone);
			if (!parts.isEmpty()) result.put(bone, parts);
		}
		return result;
	}

	/** Vertices of every bone except the wings. */
	public static Map<String, List<double[]>> collisionVertices(AnimalPose.Sample pose) {
		Map<String, List<double[]>> result = vertices(pose);
		result.keySet().removeIf(bone -> bone.contains("wings"));
		return result;
	}

	public static AxisAlignedBB bounds(List<double[]> points, Vector3d origin, PerfectSusanooFlightOrientation frame) {
		Vector3d x = frame.left();
		Vector3d y = frame.up();
		Vector3d z = frame.forward();
		double minX = Double.POSITIVE_INFINITY;
		double minY = minX;
		double minZ = minX;
		double maxX = -minX;
		double maxY = maxX;
		double maxZ = maxX;
		for (double[] p : points) {
			double px = p[0] * SCALE;
			// This inlines point() for each vertex. An empty list leaves the minimums at positive
			// infinity and the maximums at negative infinity.
			double py = p[1] * SCALE + FLOOR - 6.0D;
			double pz = p[2] * SCALE;
			double wx = origin.field_72450_a + x.field_72450_a * px + y.field_72450_a * py + z.field_72450_a * pz;
			double wy = origin.field_72448_b + 6.0D + x.field_72448_b * px + y.field_72448_b * py + z.field_72448_b * pz;
			double wz = origin.field_72449_c + x.field_72449_c * px + y.field_72449_c * py + z.field_72449_c * pz;
			minX = Math.min(minX, wx); maxX = Math.max(maxX, wx);
			minY = Math.min(minY, wy); maxY = Math.max(maxY, wy);
			minZ = Math.min(minZ, wz); maxZ = Math.max(maxZ, wz);
		}
		return new AxisAlignedBB(minX, minY, minZ, maxX, maxY, maxZ);
	}

	/** One world box per authored cube. */
	public static List<AxisAlignedBB> boxes(AnimalPose.Sample pose, Vector3d origin, PerfectSusanooFlightOrientation frame) {
		List<AxisAlignedBB> boxes = new ArrayList<AxisAlignedBB>();
		for (AxisAlignedBB box : pose.cubeBounds().values()) boxes.add(bounds(box, origin, frame));
		return boxes;
	}

	/**
	 * Holds model-space boxes keyed by action and whole-tick age; only the world transform is
	 * redone on each call.
	 */
	private static final Map<String, List<AxisAlignedBB>> ATTACK_SAMPLES =
			new ConcurrentHashMap<String, List<AxisAlignedBB>>();

	public static List<AxisAlignedBB> attackBoxes(String action, double age, Vector3d origin, PerfectSusanooFlightOrientation frame) {
		List<AxisAlignedBB> result = new ArrayList<AxisAlignedBB>();
		for (AxisAlignedBB local : ATTACK_SAMPLES.computeIfAbsent(action + ":" + (int) age, key -> attackSamples(action, (int) age))) {
			// Each box grows by 0.35 on every side. For groundmelee its bottom is then pulled down
			// to the origin height whenever it sits higher.
			AxisAlignedBB b = bounds(local, origin, frame).func_186662_g(0.35D);
			if (action.equals("groundmelee")) b = new AxisAlignedBB(b.field_72340_a, Math.min(origin.field_72448_b, b.field_72338_b), b.field_72339_c, b.field_72336_d, b.field_72337_e, b.field_72334_f);
			result.add(b);
		}
		return result;
	}

	private static List<AxisAlignedBB> attackSamples(String action, int age) {
		List<AxisAlignedBB> result = new ArrayList<AxisAlignedBB>();
		// Sampling runs from one tick before age, floored at zero, up to age in quarter steps, so
		// age 5 samples 4, 4.25, 4.5, 4.75 and 5. The extra 0.001 keeps the last step from being
		// lost.
		for (double t = Math.max(0, age - 1); t <= age + 0.001D; t += 0.25D) {
			Map<String, AxisAlignedBB> boxes = pose(action, t).cubeBounds();
			for (String bone : Arrays.asList("h_head", "h_mouth", "armrightbottom", "bone9", "armleftbottom", "bone5")) {
				AxisAlignedBB local = boxes.get(bone);
				if (local == null) continue;
				result.add(local);
			}
		}
		return result;
	}

	private DragonSageRig() {}
}
