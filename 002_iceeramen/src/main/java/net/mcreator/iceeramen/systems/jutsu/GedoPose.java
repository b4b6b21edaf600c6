/*
 * Holds the constants and static geometry helpers for the creature's model: summoning durations,
 * health, bone names, and how model bones are grouped into part hitboxes. BOUNDS is built from the
 * idle pose at time 0 without the hand hitbox cubes. ROAR_WAVE_RADIUS reads BOUNDS, so the two
 * must keep this declaration order.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.Map;

import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.vector.Vector3d;

public final class GedoPose {
	public static final AnimalPose MODEL =
		new AnimalPose("rinnegan_summon_gedo", "rinnegan_summon_gedo_mazo");
	public static final double MAX_HEALTH = 2000;
	public static final String LEFT = "left_hand_aoe_hitbox";
	public static final String RIGHT = "right_hand_aoe_hitbox";
	public static final String JAW = "jaw";
	public static final int SEAL_TICKS = 20;
	public static final int EMERGE_TICKS = 190;
	public static final int PART_COUNT = 10;
	public static final AxisAlignedBB BOUNDS =
		bounds(MODEL.sample("idle", 0).cubeBounds());
	/**
	 * 2.5 times the largest BOUNDS side, so extents 6, 10 and 4 give 25.
	 */
	public static final float ROAR_WAVE_RADIUS = 2.5F
		* (float) Math.max(BOUNDS.func_216364_b(),
			Math.max(BOUNDS.func_216360_c(), BOUNDS.func_216362_d()));

	private GedoPose() {}

	/**
	 * Sends a zero-size box at the bone anchor through the world transform and returns its center,
	 * which is the anchor's world position.
	 */
	public static Vector3d worldAnchor(
		AnimalPose.Sample pose, String bone, Vector3d origin, float yaw) {
		double[] anchor = pose.anchor(bone);
		return AnimalModelGeometry.toWorld(
			new AxisAlignedBB(anchor[0], anchor[1], anchor[2],
				anchor[0], anchor[1], anchor[2]),
			origin, 1.0F, yaw, 0, 0).func_189972_c();
	}

	/**
	 * Scales x and z away from the local origin by 1.2, keeps y, and joins the result with the
	 * original, so x 2..4 becomes 2..4.8.
	 */
	public static AxisAlignedBB sweepBox(AxisAlignedBB local) {
		double scale = 1.2d;
		return local.func_111270_a(new AxisAlignedBB(
			local.field_72340_a * scale, local.field_72338_b, local.field_72339_c * scale,
			local.field_72336_d * scale, local.field_72337_e, local.field_72334_f * scale));
	}

	/**
	 * Gives the horizontal unit direction from the previous box center to the current one, or zero
	 * when there is no previous box.
	 */
	public static Vector3d sweepDirection(AxisAlignedBB hand, AxisAlignedBB previous) {
		return previous == null ? Vector3d.field_186680_a :
			hand.func_189972_c().func_178788_d(previous.func_189972_c())
				.func_216372_d(1, 0, 1).func_72432_b();
	}

	/**
	 * Null if the map is empty or every bone is an aoe hitbox.
	 */
	public static AxisAlignedBB bounds(Map<String, AxisAlignedBB> bones) {
		AxisAlignedBB result = null;
		for (Map.Entry<String, AxisAlignedBB> e : bones.entrySet())
			if (!e.getKey().endsWith("aoe_hitbox"))
				result = result == null ? e.getValue() : result.func_111270_a(e.getValue());
		return result;
	}

	/**
	 * The checks run in order, so aoe hitboxes are excluded first and any unmatched name falls
	 * into part 1; for example, finger_left_2 maps to 4 and head maps to 1.
	 */
	public static int part(String name) {
		if (name.contains("aoe_hitbox"))
			return -1;
		if (name.startsWith("branch_left"))
			return 8;
		if (name.startsWith("branch_right"))
			return 9;
		if (name.startsWith("finger_left") || name.equals("wrist_left"))
			return 4;
		if (name.startsWith("finger_right") || name.equals("wrist_right"))
			return 5;
		if (name.equals("upper_arm_left") || name.equals("shoulder_left"))
			return 2;
		if (name.equals("upper_arm_right") || name.equals("shoulder_right"))
			return 3;
		if (name.equals("forearm_left"))
			return 6;
		if (name.equals("forearm_right"))
			return 7;
		if (name.equals("body") || name.equals("chest") || name.equals("emerge_offset"))
			return 0;
		return 1;
	}

	public static AxisAlignedBB[] parts(Map<String, AxisAlignedBB> bones) {
		AxisAlignedBB[] result = new AxisAlignedBB[PART_COUNT];
		for (Map.Entry<String, AxisAlignedBB> e : bones.entrySet()) {
			int i = part(e.getKey());
			if (i < 0)
				continue;
			// Bones with the same index are merged into one enclosing box, and indices with no
			// bones stay null.
			result[i] = result[i] == null ? e.getValue() : result[i].func_111270_a(e.getValue());
		}
		return result;
	}
}
