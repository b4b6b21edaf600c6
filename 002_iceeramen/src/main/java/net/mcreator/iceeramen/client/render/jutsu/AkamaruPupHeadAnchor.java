/*
 * Produces an orientation frame for the head of a living entity at a given partial tick, for use
 * as an anchor. When the epicfight mod is loaded and its compat class gives a valid 12-value
 * frame, that frame is combined with the interpolated head yaw and pitch through
 * AkamaruPupRide.look. Otherwise the frame is built from interpolated feet position and body yaw,
 * lowered for sneaking and shifted by a four-legged neck carry. For players it is then rotated
 * about the feet for flight or swimming. The reflective lookup is cached in static fields shared
 * by every call.
 */
package net.mcreator.iceeramen.client.render.jutsu;

import java.lang.reflect.Method;

import net.mcreator.iceeramen.client.render.mode.EmsUchihaNpcRenderPolicy;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.jutsu.AkamaruPupRide;
import net.mcreator.iceeramen.systems.jutsu.FourLegsPose;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.util.math.MathHelper;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.ModList;

@OnlyIn(Dist.CLIENT)
public final class AkamaruPupHeadAnchor {
   /**
    * Set to true before the lookup is tried, so the class is searched at most once; if that search
    * fails, epicFightHead stays null and the compat path is skipped for good.
    */
   private static boolean resolved;
   private static Method epicFightHead;
   /**
    * Subtracted from the head pivot height when the entity is a sneaking player.
    */
   static final double PLAYER_SNEAK_DROP = 0.371_093_75D;

   private AkamaruPupHeadAnchor() {
   }

   /**
    * Returns the array produced by AkamaruPupRide.look, bipedHeadFrame or tilt, so its layout is
    * set by those helpers.
    */
   public static double[] frame(LivingEntity kiba, float partialTick) {
      float pitch = MathHelper.func_219799_g(partialTick, kiba.field_70127_C, kiba.field_70125_A);
      // The yaw change is wrapped before scaling, so a turn across ±180 takes the short way. For
      // example, previous 170 and current -170 gives a wrapped 20, which makes 180 at partial 0.5.
      float headYaw =
         kiba.field_70758_at + MathHelper.func_76142_g(kiba.field_70759_as - kiba.field_70758_at) * partialTick;
      double[] riderHead = epicFightHead(kiba, partialTick);
      if (riderHead != null) {
         // The first three values are kept apart as the up vector and the other nine as the ride
         // frame. Body yaw comes from compat values 6 and 8, and the head yaw is passed relative
         // to it, wrapped.
         double[] up = {riderHead[0], riderHead[1], riderHead[2]};
         double[] ride = {
            riderHead[3], riderHead[4], riderHead[5], riderHead[6], riderHead[7], riderHead[8],
            riderHead[9], riderHead[10], riderHead[11]
         };
         float bodyYaw = AkamaruPupRide.yawOf(riderHead[6], riderHead[8]);
         return AkamaruPupRide.look(up, ride, MathHelper.func_76142_g(headYaw - bodyYaw), pitch);
      } else {
         float bodyYaw =
            kiba.field_70760_ar
               + MathHelper.func_76142_g(kiba.field_70761_aq - kiba.field_70760_ar) * partialTick;
         // Custom NPCs use their own model scale. Every other entity uses 15/16, which turns model
         // pixels into blocks below.
         double worldScale =
            kiba instanceof ShinobiNpcEntity.CustomEntity
               ? EmsUchihaNpcRenderPolicy.modelScale((ShinobiNpcEntity.CustomEntity)kiba)
               : 15.0D / 16.0D;
         double sneakDrop = kiba instanceof PlayerEntity && kiba.func_213453_ef() ? PLAYER_SNEAK_DROP : 0.0D;
         double feetX = MathHelper.func_219803_d(partialTick, kiba.field_70142_S, kiba.func_226277_ct_());
         double feetY = MathHelper.func_219803_d(partialTick, kiba.field_70137_T, kiba.func_226278_cu_());
         double feetZ = MathHelper.func_219803_d(partialTick, kiba.field_70136_U, kiba.func_226281_cx_());
         float feral = FourLegsPoseClientState.feralWeight(kiba, partialTick);
         double carryDrop = 0.0D;
         double carryForward = 0.0D;
         if (feral > 0.0F) {
            // This backs the current swing off by the current swing amount times the remaining
            // fraction of the tick, which interpolates the limb phase.
            float limbSwing = kiba.field_184619_aG - kiba.field_70721_aZ * (1.0F - partialTick);
            float limbSwingAmount = MathHelper.func_219799_g(partialTick, kiba.field_184618_aE, kiba.field_70721_aZ);
            float[] carry = FourLegsPose.sample(
               limbSwing,
               limbSwingAmount,
               kiba.field_70173_aa + partialTick,
               !kiba.func_233570_aj_() && !kiba.func_70090_H() && !kiba.func_184218_aH(),
               0.0F,
               true
            );
            // The carry is in model pixels, so it is divided by 16, scaled and weighted by feral.
            // For example, carry[1]=2 at scale 15/16 and feral 0.5 gives 2/16·0.9375·0.5 ≈ 0.059
            // blocks of drop.
            carryDrop = carry[1] / 16.0D * worldScale * feral;
            carryForward = -carry[2] / 16.0D * worldScale * feral;
         }
         double[] fwd = AkamaruPupRide.forward(bodyYaw);
         // Offset the head pivot by the sneak drop and the four-legged neck carry.
         double pivotFeetX = feetX + fwd[0] * carryForward;
         double pivotFeetY = feetY - sneakDrop - carryDrop;
         double pivotFeetZ = feetZ + fwd[2] * carryForward;
         double[] head = AkamaruPupRide.bipedHeadFrame(
            pivotFeetX,
            pivotFeetY,
            pivotFeetZ,
            bodyYaw,
            headYaw,
            pitch,
            worldScale
         );
         // Only players get the lying tilt. Its pivot is the unshifted feet, not the sneak- or
         // carry-offset pivot.
         return kiba instanceof PlayerEntity
            ? lyingDown((PlayerEntity)kiba, head, feetX, feetY, feetZ, bodyYaw, partialTick)
            : head;
      }
   }

   static double[] lyingDown(
      PlayerEntity player, double[] head, double feetX, double feetY, double feetZ, float bodyYaw, float partialTick
   ) {
      double lift = 0.0D;
      double forward = 0.0D;
      double tiltDegrees;
      if (player.func_184613_cA()) {
         // Counts the ticks from func_184599_cB plus the partial tick, then squares them into a
         // ramp: 5 ticks gives 25/100 = 0.25, and 10 or more ticks clamps to 1.
         float elytra = player.func_184599_cB() + partialTick;
         float weight = MathHelper.func_76131_a(elytra * elytra / 100.0F, 0.0F, 1.0F);
         tiltDegrees = player.func_204805_cN()
            ? 0.0D
            : weight * (-90.0F - MathHelper.func_219799_g(partialTick, player.field_70127_C, player.field_70125_A));
      } else {
         float swim = player.func_205015_b(partialTick);
         if (swim <= 0.0F) {
            // When there is no swim amount, the same head array goes back untouched.
            return head;
         }
         float pitch = player.func_70090_H()
            ? -90.0F - MathHelper.func_219799_g(partialTick, player.field_70127_C, player.field_70125_A)
            : -90.0F;
         // The tilt eases from 0 toward the target as swim goes from 0 to 1. The target follows
         // the pitch only in water; out of water it is a flat -90.
         tiltDegrees = MathHelper.func_219799_g(swim, 0.0F, pitch);
         if (player.func_213314_bj()) {
            lift = -1.0D;
            forward = 0.3D;
         }
      }
      return tilt(head, new double[]{feetX, feetY, feetZ}, bodyYaw, tiltDegrees, lift, forward);
   }

   /**
    * Reads head as three 3-vectors: a position at indices 0–2 and two directions at 3–5 and 6–8.
    * It rotates them about the body's sideways axis through pivot and rebuilds a frame from the
    * position and the two tips.
    */
   public static double[] tilt(
      double[] head, double[] pivot, float bodyYaw, double tiltDegrees, double lift, double forward
   ) {
      double[] fwd = AkamaruPupRide.forward(bodyYaw);
      double[] axisZ = {-fwd[0], 0.0D, -fwd[2]};
      double[] axisY = {0.0D, 1.0D, 0.0D};
      // axisX is the cross product of up and back, so the three axes form an orthonormal basis for
      // any yaw.
      double[] axisX = {
         axisY[1] * axisZ[2] - axisY[2] * axisZ[1],
         axisY[2] * axisZ[0] - axisY[0] * axisZ[2],
         axisY[0] * axisZ[1] - axisY[1] * axisZ[0]
      };
      double angle = Math.toRadians(tiltDegrees);
      double cos = Math.cos(angle);
      double sin = Math.sin(angle);
      double[] world = new double[9];
      for (int i = 0; i < 3; i++) {
         boolean isHead = i == 0;
         // Only the position is made relative to the pivot. The two directions are free vectors,
         // so they are rotated without translation, and lift and forward shift only the position.
         double x = head[i * 3] - (isHead ? pivot[0] : 0.0D);
         double y = head[i * 3 + 1] - (isHead ? pivot[1] : 0.0D);
         double z = head[i * 3 + 2] - (isHead ? pivot[2] : 0.0D);
         double localX = x * axisX[0] + y * axisX[1] + z * axisX[2];
         double localY = x * axisY[0] + y * axisY[1] + z * axisY[2];
         double localZ = x * axisZ[0] + y * axisZ[1] + z * axisZ[2];
         if (isHead) {
            localY += lift;
            localZ += forward;
         }
         // At -90 degrees, cos is 0 and sin is -1, so a point one unit up (localY 1) ends at
         // localZ -1, which is one unit along the body's forward direction.
         double rotatedY = localY * cos - localZ * sin;
         double rotatedZ = localY * sin + localZ * cos;
         world[i * 3] = (isHead ? pivot[0] : 0.0D) + localX * axisX[0] + rotatedY * axisY[0] + rotatedZ * axisZ[0];
         world[i * 3 + 1] = (isHead ? pivot[1] : 0.0D) + localX * axisX[1] + rotatedY * axisY[1] + rotatedZ * axisZ[1];
         world[i * 3 + 2] = (isHead ? pivot[2] : 0.0D) + localX * axisX[2] + rotatedY * axisY[2] + rotatedZ * axisZ[2];
      }
      return AkamaruPupRide.frame(
         new double[]{world[0], world[1], world[2]},
         new double[]{world[0] + world[3], world[1] + world[4], world[2] + world[5]},
         new double[]{world[0] + world[6], world[1] + world[7], world[2] + world[8]}
      );
   }

   /**
    * Returns null when the mod is absent, when the method cannot be found or invoked, or when the
    * result is not exactly 12 finite doubles, so callers fall back to the vanilla path.
    */
   private static double[] epicFightHead(LivingEntity kiba, float partialTick) {
      if (!ModList.get().isLoaded("epicfight")) {
         return null;
      } else {
         try {
            if (!resolved) {
               resolved = true;
               epicFightHead = Class.forName("net.mcreator.iceeramen.compat.epicfight.AkamaruRidePose")
                  .getMethod("headFrame", LivingEntity.class, float.class);
            }

            if (epicFightHead == null) {
               return null;
            } else {
               double[] frame = (double[])epicFightHead.invoke(null, kiba, partialTick);
               if (frame != null && frame.length == 12) {
                  for (double value : frame) {
                     if (!Double.isFinite(value)) {
                        return null;
                     }
                  }

                  return frame;
               } else {
                  return null;
               }
            }
         } catch (ReflectiveOperationException | LinkageError | RuntimeException unavailable) {
            // Clearing the cached method means any failure during lookup or invocation disables
            // the compat path for the rest of the session.
            epicFightHead = null;
            return null;
         }
      }
   }
}
