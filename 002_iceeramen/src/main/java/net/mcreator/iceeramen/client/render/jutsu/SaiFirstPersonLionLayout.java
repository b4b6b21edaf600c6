/*
 * Places a first-person ink lion in view space, where the camera looks down -z. emerging moves it
 * from a paper anchor into one of four screen lanes as it grows. released moves it from its lane
 * depth toward a live receipt point. Lanes come from fixed normalized screen offsets projected
 * back to a depth through the focal lengths. Sizes are capped so the half-height stays within 0.13
 * of the screen vertically and 0.14 horizontally.
 */
package net.mcreator.iceeramen.client.render.jutsu;

import net.minecraft.util.math.vector.Quaternion;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.math.vector.Vector3f;
import net.minecraft.util.math.vector.Vector4f;

public final class SaiFirstPersonLionLayout {
	private static final double MAX_HALF_HEIGHT_NDC = 0.13;
	private static final double MAX_HALF_WIDTH_NDC = 0.14;

	private SaiFirstPersonLionLayout() {}

	/**
	 * Result of a layout call. A hidden placement has the zero vector as centre and a half-height
	 * of 0.
	 */
	public static final class Placement {
		public final Vector3d center;
		public final float halfHeight;
		public final boolean visible;

		private Placement(Vector3d center, double halfHeight, boolean visible) {
			this.center = center;
			this.halfHeight = (float)halfHeight;
			this.visible = visible;
		}
	}

	public static boolean canDrawRibbon(Vector3d start, Vector3d control, Vector3d impact) {
		return safeAnchor(start) && safeAnchor(control) && safeAnchor(impact);
	}

	private static boolean safeAnchor(Vector3d anchor) {
		// An anchor must be finite and at least 0.15 in front of the camera.
		return finite(anchor) && anchor.field_72449_c <= -0.15;
	}

	public static Vector3d worldOffsetToView(Vector3d worldOffset, Quaternion cameraRotation) {
		Vector4f viewOffset = new Vector4f((float)worldOffset.field_72450_a,
				(float)worldOffset.field_72448_b, (float)worldOffset.field_72449_c, 1.0F);
		// A copy is inverted so the caller's quaternion stays unchanged; the offset is rotated
		// into the camera frame, then turned 180 degrees about a fixed Vector3f axis.
		Quaternion inverse = new Quaternion(cameraRotation);
		inverse.func_195892_e();
		viewOffset.func_195912_a(inverse);
		viewOffset.func_195912_a(Vector3f.field_229181_d_.func_229187_a_(180.0F));
		return new Vector3d(viewOffset.func_195910_a(), viewOffset.func_195913_b(),
				viewOffset.func_195914_c());
	}

	public static Placement emerging(int slot, float age, Vector3d paper,
			double focalLength, double yFocal, double aspect) {
		focalLength = focal(focalLength);
		yFocal = focal(yFocal);
		// The smooth arguments reach 1 at age 14 for size and at age 11 for travel, so the lion
		// reaches its lane before it is fully grown.
		double size = SaiInkRenderMath.smooth((age - 8.0F) / 6.0F);
		double travel = SaiInkRenderMath.smooth((age - 8.0F) / 3.0F);
		Vector3d staging = lane(slot, 2.1 + size * 0.8 + slot * 0.18, focalLength, yFocal);
		// Starts at the paper when that is far enough in front of the camera, otherwise directly
		// at the lane.
		Vector3d start = finite(paper) && paper.field_72449_c < -0.15 ? paper : staging;
		Vector3d center = start.func_178787_e(staging.func_178788_d(start).func_186678_a(travel));
		// Depth is kept at 0.65 or more, so the lion never comes closer than that.
		double depth = Math.max(0.65, -center.field_72449_c);
		center = new Vector3d(center.field_72450_a, center.field_72448_b, -depth);
		// The vertical limit grows from 0.025 to 0.13 with size, ending at MAX_HALF_HEIGHT_NDC.
		double halfHeight = halfHeight(depth, focalLength, yFocal, aspect, 0.025 + size * 0.105);
		return new Placement(center, halfHeight, true);
	}

	public static Placement released(int slot, float requestAge, Vector3d receipt, double finalHalfHeight,
			double focalLength, double yFocal, double aspect) {
		focalLength = focal(focalLength);
		yFocal = focal(yFocal);
		// A receipt that is non-finite or closer than 0.2 gives a hidden placement.
		if (!finite(receipt) || receipt.field_72449_c >= -0.2) {
			return new Placement(Vector3d.field_186680_a, 0.0, false);
		}
		double join = SaiInkRenderMath.smooth((requestAge - 14.0F) / 8.0F);
		double targetDepth = 2.9 + slot * 0.18;
		// As join goes from 0 at age 14 to 1 at age 22, depth moves from the lane depth to the
		// receipt's depth.
		double depth = targetDepth * (1.0 - join) - receipt.field_72449_c * join;
		// anchor needs both join and a depth beyond 3 before the lion leaves its lane position.
		double anchor = join * SaiInkRenderMath.smooth((float)((depth - 3.0) / 3.0));
		Vector3d projected = lane(slot, depth, focalLength, yFocal);
		// Slides the receipt along its own view ray to the current depth.
		Vector3d live = receipt.func_186678_a(depth / -receipt.field_72449_c);
		Vector3d center = projected.func_178787_e(live.func_178788_d(projected).func_186678_a(anchor));
		double limited = Math.min(finalHalfHeight, halfHeight(depth, focalLength, yFocal, aspect,
				MAX_HALF_HEIGHT_NDC));
		// Half-height moves from the capped value to finalHalfHeight as anchor reaches 1.
		return new Placement(center, limited + (finalHalfHeight - limited) * anchor, true);
	}

	private static Vector3d lane(int slot, double depth, double focalLength, double yFocal) {
		// floorMod maps negative slots into 0..3. Even indices use x 0.42 and odd ones x 0.77;
		// indices 0-1 use y -0.15 and 2-3 use y -0.51. E.g. slot 3 at depth 2 with focal 1 gives
		// (1.54, -1.02, -2).
		int index = Math.floorMod(slot, 4);
		double x = index % 2 == 0 ? 0.42 : 0.77;
		double y = index / 2 == 0 ? -0.15 : -0.51;
		return new Vector3d(x * depth / focalLength, y * depth / yFocal, -depth);
	}

	private static double halfHeight(double depth, double focalLength, double yFocal,
			double aspect, double verticalLimit) {
		if (!Double.isFinite(aspect) || aspect <= 0.0) aspect = 1.5;
		// E.g. depth 3, both focals 1, aspect 1.5 and limit 0.13 give min(0.39, 0.14 * 3 / 1.5 =
		// 0.28) = 0.28.
		return Math.min(verticalLimit * depth / yFocal,
				MAX_HALF_WIDTH_NDC * depth / (focalLength * aspect));
	}

	private static double focal(double value) {
		// Non-finite, zero, negative or tiny focal lengths fall back to 1.
		return Double.isFinite(value) && value > 0.0001 ? value : 1.0;
	}

	private static boolean finite(Vector3d value) {
		return value != null && Double.isFinite(value.field_72450_a)
				&& Double.isFinite(value.field_72448_b) && Double.isFinite(value.field_72449_c);
	}
}
