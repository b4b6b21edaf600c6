/*
 * Turns authored golem pose samples into world-space boxes and points. It re-seats every clip so
 * the lowest foot vertex lands on one common floor, and it precomputes the coil centre used by the
 * wrap action. Scale and floor come once from the idle clip's bounds. Attack contact boxes are
 * cached in model space per action and age, then transformed on each call.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.vector.Vector3d;

/** Canonical wood golem geometry, grounding, riding, and combat anchors. */
public final class WoodGolemRig {
	public static final AnimalPose MODEL = new AnimalPose("wood_golem", "wood_golem");
	public static final AxisAlignedBB AUTHORED_BOUNDS = GedoPose.bounds(
			MODEL.sample("idle", 0D).cubeBounds());
	/**
	 * Scales the idle clip's measured extent to 28.4484375 units; for example, an extent of
	 * 14.22421875 gives a scale of 2.0.
	 */
	public static final float SCALE = (float) (28.4484375D / AUTHORED_BOUNDS.func_216360_c());
	public static final double FLOOR = -AUTHORED_BOUNDS.field_72338_b * SCALE;
	public static final double RIDER_PELVIS_HEIGHT = 0.75D;
	public static final Vector3d COIL_CENTER = coilCenter();
	private static final Map<String, List<AxisAlignedBB>> CONTACTS = new HashMap<>();

	private WoodGolemRig() {
	}

	public static AnimalPose.Sample pose(String action, double tick) {
		AnimalPose.Sample pose = MODEL.sample(action,
				Math.max(0D, WoodGolemRules.poseTick(action, tick)) / 20D);
		// Finds the lowest vertex Y across both feet. The shift below equals 16 × (foot − authored
		// minimum Y), so each clip's foot lands at the same height.
		double foot = Double.POSITIVE_INFINITY;
		for (String bone : Arrays.asList("foot_left", "foot_right"))
			for (double[] vertex : pose.vertices(bone))
				foot = Math.min(foot, vertex[1]);
		// Re-seat every authored clip by the same modelled-foot amount.
		pose.channels.get("root").position[1] -= 16D * (foot + FLOOR / SCALE);
		return new AnimalPose.Sample(MODEL, pose.channels);
	}

	public static AxisAlignedBB worldBounds(AxisAlignedBB box, Vector3d origin, float yaw) {
		return AnimalModelGeometry.toWorld(box, origin.func_72441_c(0D, FLOOR, 0D), SCALE, yaw,
				0F, 0F);
	}

	public static Vector3d point(Vector3d point, Vector3d origin, float yaw) {
		// Transforms a zero-size box and takes its centre, reusing the box transform for single
		// points.
		return worldBounds(new AxisAlignedBB(point, point), origin, yaw).func_189972_c();
	}

	public static Vector3d anchor(AnimalPose.Sample pose, String bone, Vector3d origin, float yaw) {
		double[] value = pose.anchor(bone);
		return point(new Vector3d(value[0], value[1], value[2]), origin, yaw);
	}

	private static Vector3d coilCenter() {
		// Takes the centre of the box around the 14 coil anchors at tick 44 of dragon_wrap, in
		// model space.
		AnimalPose.Sample pose = pose("dragon_wrap", 44D);
		AxisAlignedBB bounds = null;
		for (int i = 1; i <= 14; i++) {
			double[] point = pose.anchor(String.format(Locale.ROOT, "dragon_coil_%02d", i));
			AxisAlignedBB box = new AxisAlignedBB(point[0], point[1], point[2],
					point[0], point[1], point[2]);
			bounds = bounds == null ? box : bounds.func_111270_a(box);
		}
		return bounds.func_189972_c();
	}

	public static Vector3d holdCenter(Vector3d origin, float yaw) {
		return point(COIL_CENTER, origin, yaw);
	}

	public static float wrapYaw(float aimYaw) {
		// Offsets the aim by the coil centre's bearing. A centre on the +X axis adds 90 degrees.
		return aimYaw + (float) Math.toDegrees(Math.atan2(COIL_CENTER.field_72450_a,
				COIL_CENTER.field_72449_c));
	}

	public static List<AxisAlignedBB> attacks(String action, int age, Vector3d origin,
			float yaw) {
		String key = action + ":" + age;
		// Caches model-space boxes per "action:age" key, so the pose sweep runs only once for each
		// pair.
		List<AxisAlignedBB> local = CONTACTS.computeIfAbsent(key,
				ignored -> localAttacks(action, age));
		List<AxisAlignedBB> world = new ArrayList<>();
		for (AxisAlignedBB box : local) {
			// Each box is grown by 0.25 and its bottom extended down to the origin's Y, so low
			// targets are reached.
			AxisAlignedBB transformed = worldBounds(box, origin, yaw).func_186662_g(0.25D);
			world.add(new AxisAlignedBB(transformed.field_72340_a,
					Math.min(origin.field_72448_b, transformed.field_72338_b),
					transformed.field_72339_c,
					transformed.field_72336_d, transformed.field_72337_e,
					transformed.field_72334_f));
		}
		return world;
	}

	private static List<AxisAlignedBB> localAttacks(String action, int age) {
		List<AxisAlignedBB> result = new ArrayList<>();
		// dragon_bite tests the head and jaw. Other actions use the left hand through age 14 and
		// the right hand after that.
		for (String bone : action.equals("dragon_bite")
				? new String[] { "dragon_head", "dragon_jaw" }
				: new String[] { age <= 14 ? "hand_left" : "hand_right" }) {
			AxisAlignedBB swept = null;
			// Sweep the bone over the previous tick in 0.125-tick steps.
			for (double tick = Math.max(0, age - 1); tick <= age + 0.001D; tick += 0.125D) {
				AxisAlignedBB box = pose(action, tick).cubeBounds().get(bone);
				if (box != null)
					swept = swept == null ? box : swept.func_111270_a(box);
			}
			// A bone missing from every sample adds no box. Age 0 takes a single sample, and later
			// ages take nine.
			if (swept != null)
				result.add(swept);
		}
		return result;
	}
}
