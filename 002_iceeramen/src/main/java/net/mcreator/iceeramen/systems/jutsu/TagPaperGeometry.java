/*
 * Holds shared sizes for explosive tag papers and places them on a body. Six vest slot offsets are
 * defined for a 1.8-tall body, scaled to the wearer's height, then turned from body-local right,
 * up and forward offsets into world coordinates using body yaw. vestFrontPosition combines these
 * steps with a burn fraction to find a point on a vest paper.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.minecraft.entity.LivingEntity;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;

/** Shared geometry for explosive tag papers on the tag vest and bee tags. */
public final class TagPaperGeometry {
	/**
	 * Sizes are in blocks, given in sixteenths; the half values are exactly half of WIDTH and
	 * LENGTH.
	 */
	public static final double WIDTH = 5.0D / 16.0D;
	public static final double LENGTH = 10.0D / 16.0D;
	public static final double HALF_WIDTH = 2.5D / 16.0D;
	public static final double HALF_LENGTH = 5.0D / 16.0D;
	public static final double VEST_TAG_SCALE = 0.72D;
	public static final double BEE_TAG_SCALE = 0.38D;
	/**
	 * Each row holds local x (right), height above the feet, z (forward) and rotation in degrees:
	 * four papers on the front and two on the back, which have negative z and a 180 rotation.
	 */
	private static final double[][] VEST_SLOTS = new double[][] {
			{0.115D, 1.27D, 0.168D, 0.0D}, {-0.115D, 1.27D, 0.168D, 0.0D},
			{0.115D, 0.97D, 0.172D, 0.0D}, {-0.115D, 0.97D, 0.172D, 0.0D},
			{0.115D, 1.12D, -0.168D, 180.0D}, {-0.115D, 1.12D, -0.168D, 180.0D}
	};

	private TagPaperGeometry() {}

	public static int vestSlotCount() {
		return VEST_SLOTS.length;
	}

	public static double[] vestSlot(int index, double height) {
		// floorMod wraps any index, so 6 picks slot 0 and -1 picks slot 5.
		double[] slot = VEST_SLOTS[Math.floorMod(index, VEST_SLOTS.length)];
		// Offsets scale with height relative to 1.8, so a 0.9-tall wearer halves x, y and z; the
		// rotation is not scaled.
		double scale = height / 1.8D;
		return new double[] {slot[0] * scale, slot[1] * scale, slot[2] * scale, slot[3]};
	}

	/**
	 * Forward is (-sin, cos) and right is (-cos, -sin) of the yaw in radians; at yaw 0 forward is
	 * +Z and right is -X. localY is added straight to the feet height.
	 */
	public static Vector3d bodyToWorld(Vector3d feet, float bodyYawDegrees, double localX, double localY, double localZ) {
		float yaw = bodyYawDegrees * ((float) Math.PI / 180.0F);
		double forwardX = -MathHelper.func_76126_a(yaw);
		double forwardZ = MathHelper.func_76134_b(yaw);
		double rightX = -MathHelper.func_76134_b(yaw);
		double rightZ = -MathHelper.func_76126_a(yaw);
		return new Vector3d(feet.field_72450_a + rightX * localX + forwardX * localZ,
				feet.field_72448_b + localY,
				feet.field_72449_c + rightZ * localX + forwardZ * localZ);
	}

	public static Vector3d vestFrontPosition(LivingEntity owner, float bodyYawDegrees, int slot, float burn) {
		double[] data = vestSlot(slot, owner.func_213302_cg());
		double length = LENGTH * VEST_TAG_SCALE;
		// The scaled paper is 0.625 × 0.72 = 0.45 long, so burn 0 gives the slot height minus
		// 0.225 and burn 1 gives plus 0.225; burn is clamped to 0..1.
		double localY = data[1] - length * 0.5D + length * MathHelper.func_76131_a(burn, 0.0F, 1.0F);
		return bodyToWorld(owner.func_213303_ch(), bodyYawDegrees, data[0], localY, data[2]);
	}
}
