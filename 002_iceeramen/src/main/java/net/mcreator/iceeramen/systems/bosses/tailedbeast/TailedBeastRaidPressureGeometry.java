/*
 * Models a flat wedge-shaped pressure area that opens from a root point along a yaw, with a
 * forward length and a full horizontal opening angle, and tests entity boxes against it. bounds
 * gives an axis-aligned box around the wedge for a cheap check. intersects runs that check first,
 * then a finer per-corner test in the wedge's own frame.
 */
package net.mcreator.iceeramen.systems.bosses.tailedbeast;

import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.vector.Vector3d;

public final class TailedBeastRaidPressureGeometry {
   public final double length;
   public final double horizontalAngle;
   private final double tangent;

   public TailedBeastRaidPressureGeometry(double length, double horizontalAngle) {
      // The angle must lie strictly between 0 and 180, so the tangent of its half is finite and
      // positive.
      if (!Double.isFinite(length) || length <= 0.0D || !Double.isFinite(horizontalAngle) || horizontalAngle <= 0.0D || horizontalAngle >= 180.0D) {
         throw new IllegalArgumentException("Invalid raid pressure cone");
      } else {
         this.length = length;
         this.horizontalAngle = horizontalAngle;
         // Half-width per block of length; a 90 degree wedge gives 1.
         this.tangent = Math.tan(Math.toRadians(horizontalAngle / 2.0D));
      }
   }

   public AxisAlignedBB bounds(Vector3d root, float yaw, double height) {
      // The wedge is a triangle from root to two far corners, so the box spans those three points.
      // Example: length 10 at 90 degrees puts the far corners 10 blocks to either side.
      double halfWidth = this.length * this.tangent;
      Vector3d leftLocal = new Vector3d(-halfWidth, 0.0D, this.length).func_178785_b((float)Math.toRadians((double)(-yaw)));
      Vector3d rightLocal = new Vector3d(halfWidth, 0.0D, this.length).func_178785_b((float)Math.toRadians((double)(-yaw)));
      Vector3d left = leftLocal.func_178787_e(root);
      Vector3d right = rightLocal.func_178787_e(root);
      // Vertically the box runs from 2 below the root to height above it.
      return new AxisAlignedBB(Math.min(root.field_72450_a, Math.min(left.field_72450_a, right.field_72450_a)), root.field_72448_b - 2.0D, Math.min(root.field_72449_c, Math.min(left.field_72449_c, right.field_72449_c)), Math.max(root.field_72450_a, Math.max(left.field_72450_a, right.field_72450_a)), root.field_72448_b + height, Math.max(root.field_72449_c, Math.max(left.field_72449_c, right.field_72449_c)));
   }

   public boolean intersects(Vector3d root, float yaw, double height, AxisAlignedBB target) {
      // Boxes wholly below or above that vertical band are rejected before any rotation.
      if (target.field_72337_e <= root.field_72448_b - 2.0D) {
         return false;
      } else if (target.field_72338_b >= root.field_72448_b + height) {
         return false;
      } else if (!this.bounds(root, yaw, height).func_72326_a(target)) {
         return false;
      } else {
         double radians = Math.toRadians((double)yaw);
         double sin = Math.sin(radians);
         double cos = Math.cos(radians);
         double[] xs = new double[]{target.field_72340_a - root.field_72450_a, target.field_72336_d - root.field_72450_a};
         double[] zs = new double[]{target.field_72339_c - root.field_72449_c, target.field_72334_f - root.field_72449_c};
         double minimumAlong = Double.POSITIVE_INFINITY;
         double maximumAlong = Double.NEGATIVE_INFINITY;
         double leftDistance = Double.NEGATIVE_INFINITY;
         double rightDistance = Double.NEGATIVE_INFINITY;

         // Project every horizontal corner of the target box into the cone's local frame.
         for (double x : xs) {
            for (double z : zs) {
               // Corner offsets from the root, rotated into the wedge frame by yaw.
               double right = x * cos + z * sin;
               double forward = -x * sin + z * cos;
               minimumAlong = Math.min(minimumAlong, forward);
               maximumAlong = Math.max(maximumAlong, forward);
               // Each edge term keeps its best corner; a negative maximum means all four corners
               // lie beyond that side edge.
               leftDistance = Math.max(leftDistance, forward * this.tangent - right);
               rightDistance = Math.max(rightDistance, forward * this.tangent + right);
            }
         }

         // Rejects only when all corners are behind the root, all past the far end, or all outside
         // one side edge. Example: tangent 1 and a corner at forward 5, right 3 give edge terms 2
         // and 8, both inside.
         return maximumAlong > 0.0D && minimumAlong < this.length && leftDistance >= 0.0D && rightDistance >= 0.0D;
      }
   }
}
