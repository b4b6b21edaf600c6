/*
 * Builds a pose from eight float channels, indexed by the constants below, for a four-legged
 * stance. On the ground, a two-key idle loop is blended toward a four-key gallop loop by movement
 * amount; in the air the fixed leap pose is used instead. An optional three-segment swipe offset
 * is then added to one arm channel. pivots derives attachment points from a sampled pose's torso,
 * neck Y and neck Z channels.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.minecraft.util.math.MathHelper;

public final class FourLegsPose {
   public static final int TORSO = 0;
   public static final int NECK_Y = 1;
   public static final int NECK_Z = 2;
   public static final int ARM_R = 3;
   public static final int ARM_L = 4;
   public static final int LEG_R = 5;
   public static final int LEG_L = 6;
   public static final int HEAD = 7;
   public static final int CHANNELS = 8;
   static final float[][] IDLE = new float[][]{
      {1.18F, 12.4F, -6.0F, -0.42F, -0.42F, 0.92F, 0.92F, -0.25F},
      {1.14F, 12.8F, -6.0F, -0.38F, -0.38F, 0.88F, 0.88F, -0.3F}
   };
   static final float[][] GALLOP = new float[][]{
      {1.26F, 12.6F, -6.0F, -0.1F, -0.02F, 0.4F, 0.5F, -0.3F},
      {1.1F, 12.0F, -6.0F, 0.3F, 0.4F, 1.25F, 1.15F, -0.2F},
      {1.2F, 11.2F, -6.0F, -0.95F, -0.85F, 1.4F, 1.5F, -0.35F},
      {1.3F, 12.5F, -6.0F, -0.58F, -0.48F, 0.78F, 0.88F, -0.35F}
   };
   static final float[] LEAP = new float[]{1.02F, 11.4F, -6.0F, -1.35F, -1.3F, 1.45F, 1.4F, -0.15F};
   static final float[] SWIPE_ARM = new float[]{0.0F, -2.35F, 0.45F, 0.0F};
   static final float[] SWIPE_TIME = new float[]{0.0F, 0.3F, 0.65F, 1.0F};
   public static final float GALLOP_RATE = 0.16F;
   public static final int IDLE_LOOP_TICKS = 40;
   public static final float LEG_BACK = 2.0F;
   public static final float LEG_SPREAD = 0.2F;

   private FourLegsPose() {
   }

   /**
    * Cosine ease with t clamped to 0..1. It starts and ends with zero slope, and t = 0.5 gives
    * exactly the midpoint.
    */
   static float ease(float start, float end, float t) {
      float s = (1.0F - MathHelper.func_76134_b(3.1415927F * MathHelper.func_76131_a(t, 0.0F, 1.0F))) * 0.5F;
      return start + (end - start) * s;
   }

   /**
    * Only the fractional part of phase is used, so the cycle wraps and the last key blends back
    * into the first. With four keys and phase 1.3, at = 1.2, so key 1 blends to key 2 at t = 0.2
    * (eased about 0.095).
    */
   static float[] loop(float[][] keys, float phase) {
      float p = phase - (float)MathHelper.func_76141_d(phase);
      float at = p * keys.length;
      int i = MathHelper.func_76141_d(at) % keys.length;
      int j = (i + 1) % keys.length;
      float t = at - MathHelper.func_76141_d(at);
      float[] out = new float[CHANNELS];

      for (int c = 0; c < CHANNELS; c++) {
         out[c] = ease(keys[i][c], keys[j][c], t);
      }

      return out;
   }

   /**
    * Idle repeats every 40 age units. The gallop weight is moving × 1.6, clamped, so moving 0.5
    * gives an 80 % gallop and 0.625 or more a full gallop. LEAP is cloned so the swipe offset
    * never changes the shared array.
    */
   public static float[] sample(float limbSwing, float moving, float age, boolean airborne, float swing, boolean rightSwing) {
      float[] idle = loop(IDLE, age / 40.0F);
      float[] pose;
      if (airborne) {
         pose = LEAP.clone();
      } else {
         float[] gallop = loop(GALLOP, limbSwing * GALLOP_RATE);
         float w = MathHelper.func_76131_a(moving * 1.6F, 0.0F, 1.0F);
         pose = new float[CHANNELS];

         for (int c = 0; c < CHANNELS; c++) {
            pose[c] = idle[c] + (gallop[c] - idle[c]) * w;
         }
      }

      if (swing > 0.0F) {
         int k = 0;

         // k stops at 2 at most, selecting one of three segments. Swing 0.5 gives k = 1 and t ≈
         // 0.57, easing between -2.35 and 0.45. Swing above 1 stays in the last segment and is
         // clamped by ease.
         while (k < SWIPE_TIME.length - 2 && swing > SWIPE_TIME[k + 1]) {
            k++;
         }

         float t = (swing - SWIPE_TIME[k]) / (SWIPE_TIME[k + 1] - SWIPE_TIME[k]);
         float delta = ease(SWIPE_ARM[k], SWIPE_ARM[k + 1], t);
         pose[rightSwing ? ARM_R : ARM_L] += delta;
      }

      return pose;
   }

   /**
    * Returns six values: the neck point, a point 2 units along the torso angle from it, and a
    * point 12 units along the torso angle raised by 2 in the second coordinate.
    */
   public static float[] pivots(float[] pose) {
      float torso = pose[TORSO];
      float neckY = pose[NECK_Y];
      float neckZ = pose[NECK_Z];
      float cos = MathHelper.func_76134_b(torso);
      float sin = MathHelper.func_76126_a(torso);
      float headH = 12.0F;
      float armH = 2.0F;
      return new float[]{neckY, neckZ, neckY + armH * cos, neckZ + armH * sin, neckY + headH * cos, neckZ + headH * sin + armH};
   }
}
