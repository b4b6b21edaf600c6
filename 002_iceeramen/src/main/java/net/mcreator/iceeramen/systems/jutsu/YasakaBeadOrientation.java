/*
 * Turns a direction vector into yaw and pitch in degrees for the bead's rotation, and eases
 * between two angles for rendering.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;

public final class YasakaBeadOrientation {
   private static final double EPSILON = 1.0E-8D;
   /**
    * Equals 180 divided by pi, the radians-to-degrees factor.
    */
   private static final double DEGREES = 57.29577951308232D;

   private YasakaBeadOrientation() {
   }

   /**
    * Null, non-finite or near-zero vectors return the fallback angles, and a non-finite fallback
    * becomes 0. For a straight-up or straight-down vector the horizontal length is zero, so yaw
    * keeps the fallback while pitch still comes out as about plus or minus 90. Pitch is clamped to
    * [-90, 90].
    */
   public static YasakaBeadOrientation.Angles fromDirection(Vector3d direction, float fallbackYaw, float fallbackPitch) {
      if (direction == null
         || !Double.isFinite(direction.field_72450_a)
         || !Double.isFinite(direction.field_72448_b)
         || !Double.isFinite(direction.field_72449_c)
         || direction.func_189985_c() < EPSILON) {
         return new YasakaBeadOrientation.Angles(finiteOrZero(fallbackYaw), finiteOrZero(fallbackPitch));
      }

      Vector3d normalized = direction.func_72432_b();
      double horizontal = Math.sqrt(normalized.field_72450_a * normalized.field_72450_a + normalized.field_72449_c * normalized.field_72449_c);
      float yaw = horizontal < EPSILON
         ? finiteOrZero(fallbackYaw)
         : (float)(MathHelper.func_181159_b(normalized.field_72450_a, normalized.field_72449_c) * DEGREES);
      float pitch = (float)(MathHelper.func_181159_b(normalized.field_72448_b, horizontal) * DEGREES);
      return new YasakaBeadOrientation.Angles(MathHelper.func_76142_g(yaw), MathHelper.func_76131_a(pitch, -90.0F, 90.0F));
   }

   public static float interpolateDegrees(float previous, float current, float partialTicks) {
      // partialTicks is clamped to [0,1], so the result stays between previous and previous plus
      // the func_76142_g-adjusted difference.
      float bounded = MathHelper.func_76131_a(partialTicks, 0.0F, 1.0F);
      return previous + MathHelper.func_76142_g(current - previous) * bounded;
   }

   private static float finiteOrZero(float value) {
      return Float.isFinite(value) ? value : 0.0F;
   }

   public static final class Angles {
      public final float yaw;
      public final float pitch;

      private Angles(float yaw, float pitch) {
         this.yaw = yaw;
         this.pitch = pitch;
      }
   }
}
