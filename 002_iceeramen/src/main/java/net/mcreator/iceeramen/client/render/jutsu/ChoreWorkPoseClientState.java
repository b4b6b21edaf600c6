/*
 * Keeps client-side, per-entity timers for a chore work pose and turns them into a fade weight.
 * That weight drives biped model posing, a replacement first-person arm animation and dust
 * particles. work and end open, extend or close a timer by entity id. fade reads the shared STATES
 * map and also edits it, closing timers that ran past their end and dropping those that have faded
 * out. apply writes the limb angles and pivots for a model. Client tick, render-hand and logout
 * events draw the arms, spawn dust, prune entries and clear everything.
 */
package net.mcreator.iceeramen.client.render.jutsu;

import com.mojang.blaze3d.matrix.MatrixStack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.particle.WindDustMoteParticle;
import net.mcreator.iceeramen.systems.story.chronicle.ChoreWorkPoseMath;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.player.AbstractClientPlayerEntity;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.PlayerRenderer;
import net.minecraft.client.renderer.model.ModelRenderer;
import net.minecraft.client.world.ClientWorld;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.util.Hand;
import net.minecraft.util.HandSide;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3f;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "iceeramen", value = {Dist.CLIENT})
public final class ChoreWorkPoseClientState {
   // Keyed by entity id and not synchronized, unlike POSED.
   private static final Map<Integer, ChoreWorkPoseClientState.State> STATES = new HashMap<>();
   // Holds the model objects that apply last posed, so their pivot z values are reset only once
   // when the weight drops. Weak keys let models that are gone leave the map.
   private static final Map<Object, Boolean> POSED = Collections.synchronizedMap(new WeakHashMap<>());

   private ChoreWorkPoseClientState() {
   }

   public static void work(ClientWorld level, int entityId, float seconds) {
      if (level != null) {
         long now = level.func_82737_E();
         // Seconds become game ticks, rounded up, with at least one tick: 2.5 s gives 50 ticks,
         // and 0 or negative seconds give 1.
         long until = now + Math.max(1L, (long)Math.ceil(seconds * 20.0F));
         ChoreWorkPoseClientState.State state = STATES.get(entityId);
         // A timer that is missing or already ending is replaced with a fresh start, which
         // restarts the fade-in. A timer that is still running only has its deadline pushed out.
         if (state == null || state.endAt >= 0.0F) {
            STATES.put(entityId, new ChoreWorkPoseClientState.State(now, until));
         } else {
            state.until = until;
         }

         // Above 64 entries, stale timers are swept here, not just by the client tick.
         if (STATES.size() > 64) {
            prune(now);
         }
      }
   }

   public static void end(ClientWorld level, int entityId) {
      if (level != null) {
         ChoreWorkPoseClientState.State state = STATES.get(entityId);
         // Records the ending time only once; repeat calls keep the first end.
         if (state != null && state.endAt < 0.0F) {
            state.endAt = (float)(level.func_82737_E() - state.start);
         }
      }
   }

   // Returns 0 when there are no timers, no living entity, no world or no timer for the entity.
   // Otherwise it returns ChoreWorkPoseMath.fade of the elapsed ticks, zeroed in the excluded
   // states below.
   public static float fade(@Nullable Entity entity, float partialTick) {
      if (STATES.isEmpty()) {
         return 0.0F;
      } else if (entity instanceof LivingEntity && entity.field_70170_p != null) {
         ChoreWorkPoseClientState.State state = STATES.get(entity.func_145782_y());
         if (state == null) {
            return 0.0F;
         } else {
            LivingEntity living = (LivingEntity)entity;
            long age = entity.field_70170_p.func_82737_E();
            // A timer whose deadline has passed without end being called closes itself at its
            // deadline.
            if (state.endAt < 0.0F && age > state.until) {
               state.endAt = (float)(state.until - state.start);
            }

            float t = (age - state.start) + MathHelper.func_76131_a(partialTick, 0.0F, 1.0F);
            float amount = ChoreWorkPoseMath.fade(t, 0, state.endAt);
            // Six ticks after the end point the entry is removed, so a render call can shrink
            // STATES.
            if (state.endAt >= 0.0F && t - state.endAt >= 6.0F) {
               STATES.remove(entity.func_145782_y());
               return 0.0F;
            } else {
               // The weight is held at 0 while the entity is dead, riding, or in any of the other
               // flagged states, but the timer keeps running.
               return living.func_70089_S()
                     && !living.func_184218_aH()
                     && !living.func_70608_bn()
                     && !living.func_203007_ba()
                     && !living.func_184613_cA()
                     && !living.func_175149_v()
                  ? amount
                  : 0.0F;
            }
         }
      } else {
         return 0.0F;
      }
   }

   public static boolean isWorking(@Nullable Entity entity) {
      // Working means the fade is past halfway at the start of the tick.
      return fade(entity, 0.0F) > 0.5F;
   }

   // Ticks since the timer started plus partial; 0 without a timer or world.
   static float age(Entity entity, float partialTick) {
      ChoreWorkPoseClientState.State state = STATES.get(entity.func_145782_y());
      return state != null && entity.field_70170_p != null
         ? entity.field_70170_p.func_82737_E() - state.start + partialTick
         : 0.0F;
   }

   // Returns true only when it changed the pose. A false return after a posed frame still resets
   // the head and body pivot z and re-syncs the headwear.
   public static boolean apply(
      @Nullable LivingEntity entity,
      Object model,
      float limbSwingAmount,
      float ageInTicks,
      ModelRenderer head,
      @Nullable ModelRenderer headwear,
      ModelRenderer body,
      ModelRenderer rightArm,
      ModelRenderer leftArm,
      ModelRenderer rightLeg,
      ModelRenderer leftLeg
   ) {
      // The partial tick is recovered as ageInTicks minus the whole tick count, clamped to [0,1].
      float partialTick = entity == null ? 0.0F : MathHelper.func_76131_a(ageInTicks - entity.field_70173_aa, 0.0F, 1.0F);
      float weight = entity != null && !(ageInTicks <= 0.0F)
         ? fade(entity, partialTick) * ChoreWorkPoseMath.stillness(limbSwingAmount)
         : 0.0F;
      if (weight <= 0.001F) {
         // The reset happens only for a model marked by an earlier posed frame, so unposed models
         // keep the pivots other code set.
         if (POSED.remove(model) != null) {
            head.field_78798_e = 0.0F;
            body.field_78798_e = 0.0F;
            if (headwear != null) {
               headwear.func_217177_a(head);
            }
         }

         return false;
      } else {
         POSED.put(model, Boolean.TRUE);
         float[] pose = ChoreWorkPoseMath.sample(age(entity, partialTick));
         float torso = pose[0] * weight;
         float drop = pose[1] * weight;
         float[] pivots = ChoreWorkPoseMath.pivots(torso, drop);
         body.func_78793_a(0.0F, pivots[0], pivots[1]);
         body.field_78795_f = torso;
         // Body yaw is eased toward 0 by weight, but roll is forced to 0 outright.
         body.field_78796_g = lerp(body.field_78796_g, 0.0F, weight);
         body.field_78808_h = 0.0F;
         head.func_78793_a(0.0F, pivots[0], pivots[1]);
         // Head pitch is added to the existing angle, scaled by weight, rather than eased toward a
         // target.
         head.field_78795_f = head.field_78795_f + pose[8] * weight;
         if (headwear != null) {
            // Headwear copies the head after the head is changed, so it follows the new pivot and
            // pitch.
            headwear.func_217177_a(head);
         }

         // Arm and leg pivots are set outright from pivots, with no weighting, while their angles
         // ease toward the pose.
         rightArm.field_78797_d = pivots[2];
         leftArm.field_78797_d = pivots[2];
         rightArm.field_78798_e = pivots[3];
         leftArm.field_78798_e = pivots[3];
         rightArm.field_78795_f = lerp(rightArm.field_78795_f, pose[2], weight);
         leftArm.field_78795_f = lerp(leftArm.field_78795_f, pose[3], weight);
         rightArm.field_78796_g = lerp(rightArm.field_78796_g, pose[4], weight);
         leftArm.field_78796_g = lerp(leftArm.field_78796_g, pose[5], weight);
         rightArm.field_78808_h = lerp(rightArm.field_78808_h, 0.05F, weight);
         leftArm.field_78808_h = lerp(leftArm.field_78808_h, -0.05F, weight);
         rightLeg.field_78797_d = pivots[4];
         leftLeg.field_78797_d = pivots[4];
         rightLeg.field_78798_e = lerp(rightLeg.field_78798_e, 0.0F, weight);
         leftLeg.field_78798_e = lerp(leftLeg.field_78798_e, 0.0F, weight);
         // Legs take mirrored angles: the right leg gets +leg and the left gets -leg.
         float leg = ChoreWorkPoseMath.legAngle(drop);
         rightLeg.field_78795_f = lerp(rightLeg.field_78795_f, leg, weight);
         leftLeg.field_78795_f = lerp(leftLeg.field_78795_f, -leg, weight);
         rightLeg.field_78796_g = 0.0F;
         leftLeg.field_78796_g = 0.0F;
         rightLeg.field_78808_h = lerp(rightLeg.field_78808_h, 0.04F, weight);
         leftLeg.field_78808_h = lerp(leftLeg.field_78808_h, -0.08F, weight);
         return true;
      }
   }

   // Cancels the normal first-person hands while the local player's weight is above 0.02. It does
   // nothing while invisible, with no timers, or when the patched first-person path is active.
   @SubscribeEvent(priority = EventPriority.LOW)
   public static void onRenderHand(RenderHandEvent event) {
      Minecraft minecraft = Minecraft.func_71410_x();
      AbstractClientPlayerEntity player = minecraft.field_71439_g;
      if (player != null && !player.func_82150_aj() && !STATES.isEmpty()) {
         if (!JutsuFirstPersonRenderBridge.isPatchedFirstPersonActive()) {
            float partial = event.getPartialTicks();
            float weight = fade(player, partial) * ChoreWorkPoseMath.stillness(player.field_70721_aZ);
            if (weight > 0.02F) {
               event.setCanceled(true);
               // The event fires once per hand, and both are cancelled. Both arms are drawn only
               // on the main-hand event, so they appear once per frame.
               if (event.getHand() == Hand.MAIN_HAND) {
                  EntityRenderer<? super AbstractClientPlayerEntity> renderer = minecraft.func_175598_ae().func_78713_a(player);
                  if ((Object)renderer instanceof PlayerRenderer) {
                     float age = age(player, partial);
                     HandSide mainHand = player.func_184591_cq();

                     for (HandSide side : HandSide.values()) {
                        boolean main = side == mainHand;
                        // This is true only for the main arm with an empty main-hand stack.
                        boolean vanillaShows = main && player.func_184614_ca().func_190926_b();
                        renderArm(
                           event.getMatrixStack(),
                           event.getBuffers(),
                           event.getLight(),
                           player,
                           (PlayerRenderer)(Object)renderer,
                           side,
                           weight,
                           age,
                           vanillaShows
                        );
                     }
                  }
               }
            }
         }
      }
   }

   // Places one arm by chaining translations and rotations. sign mirrors every sideways term for
   // the left arm.
   private static void renderArm(
      MatrixStack stack,
      IRenderTypeBuffer buffers,
      int light,
      AbstractClientPlayerEntity player,
      PlayerRenderer renderer,
      HandSide side,
      float weight,
      float age,
      boolean vanillaShows
   ) {
      boolean right = side == HandSide.RIGHT;
      float sign = right ? 1.0F : -1.0F;
      // One full cycle takes 32 ticks. The right arm's reach is 1 at phase 0 while the left is 0,
      // and they swap at 16 ticks.
      float phase = age / 32.0F * (float) Math.PI * 2.0F;
      float reach = right
         ? 0.5F + 0.5F * MathHelper.func_76134_b(phase)
         : 0.5F - 0.5F * MathHelper.func_76134_b(phase);
      // Arms that do not match the empty-main-hand case are lowered by up to 0.7 as the weight
      // falls, and by nothing at full weight.
      float carry = vanillaShows ? 0.0F : (1.0F - weight) * 0.7F;
      // Pushing here and popping in finally keeps the matrix stack balanced even if arm rendering
      // throws.
      stack.func_227860_a_();

      try {
         stack.func_227861_a_(
            sign * (0.64D - 0.2D * weight), -0.6D - weight * (0.2D + 0.06D * reach) - carry, -0.72D - weight * (0.04D + 0.3D * reach)
         );
         stack.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(sign * 45.0F));
         stack.func_227863_a_(Vector3f.field_229179_b_.func_229187_a_(-14.0F * weight * reach));
         stack.func_227863_a_(Vector3f.field_229183_f_.func_229187_a_(sign * 6.0F * weight * MathHelper.func_76126_a(phase * 2.0F)));
         stack.func_227861_a_(sign * -1.0D, 3.6D, 3.5D);
         stack.func_227863_a_(Vector3f.field_229183_f_.func_229187_a_(sign * 120.0F));
         stack.func_227863_a_(Vector3f.field_229179_b_.func_229187_a_(200.0F));
         stack.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(sign * -135.0F));
         stack.func_227861_a_(sign * 5.6D, 0.0D, 0.0D);
         if (right) {
            renderer.func_229144_a_(stack, buffers, light, player);
         } else {
            renderer.func_229146_b_(stack, buffers, light, player);
         }
      } finally {
         stack.func_227865_b_();
      }
   }

   // Runs only at the end phase, in an unpaused world, while timers exist.
   @SubscribeEvent
   public static void onClientTick(TickEvent.ClientTickEvent event) {
      if (event.phase == TickEvent.Phase.END && !STATES.isEmpty()) {
         Minecraft minecraft = Minecraft.func_71410_x();
         ClientWorld level = minecraft.field_71441_e;
         if (level != null && !minecraft.func_147113_T()) {
            long now = level.func_82737_E();

            // Iterates over a copy of the keys, because fade and the removal below can change
            // STATES during the loop.
            for (Integer id : new ArrayList<>(STATES.keySet())) {
               // Each id is checked one tick in seven, staggered by id; for example, id 1 at tick
               // 4 gives (4+3)%7 = 0.
               if ((now + id * 3L) % 7L == 0L) {
                  Entity entity = level.func_73045_a(id);
                  // An id whose entity is not loaded is dropped once its deadline is more than 40
                  // ticks past.
                  if (entity == null && now > STATES.get(id).until + 40L) {
                     STATES.remove(id);
                  } else if (entity instanceof LivingEntity
                     && entity.func_233570_aj_()
                     && fade((LivingEntity)entity, 0.0F) * ChoreWorkPoseMath.stillness(((LivingEntity)entity).field_70721_aZ) >= 0.7F) {
                     LivingEntity living = (LivingEntity)entity;
                     float yaw = living.field_70761_aq * (float) (Math.PI / 180.0);
                     double forwardX = -MathHelper.func_76126_a(yaw);
                     double forwardZ = MathHelper.func_76134_b(yaw);
                     // Dust lands 0.62–0.82 blocks ahead along body yaw, with up to 0.25 blocks of
                     // sideways offset. The perpendicular is (-forwardZ, forwardX).
                     double side = (level.field_73012_v.nextDouble() - 0.5D) * 0.5D;
                     double ahead = 0.62D + level.field_73012_v.nextDouble() * 0.2D;
                     double x = living.func_226277_ct_() + forwardX * ahead - forwardZ * side;
                     double z = living.func_226281_cx_() + forwardZ * ahead + forwardX * side;
                     level.func_195594_a(
                        WindDustMoteParticle.particle,
                        x,
                        living.func_226278_cu_() + 0.06D,
                        z,
                        (level.field_73012_v.nextDouble() - 0.5D) * 0.01D,
                        0.012D + level.field_73012_v.nextDouble() * 0.01D,
                        (level.field_73012_v.nextDouble() - 0.5D) * 0.01D
                     );
                  }
               }
            }
         }
      }
   }

   // Clears every timer on logout, because entity ids do not carry over.
   @SubscribeEvent
   public static void onLogout(ClientPlayerNetworkEvent.LoggedOutEvent event) {
      STATES.clear();
   }

   // Removes any entry whose deadline is more than 40 ticks behind now, even if it is still
   // fading.
   private static void prune(long now) {
      Iterator<Map.Entry<Integer, ChoreWorkPoseClientState.State>> states = STATES.entrySet().iterator();

      while (states.hasNext()) {
         if (now > states.next().getValue().until + 40L) {
            states.remove();
         }
      }
   }

   // Linear blend: w 0 returns from and w 1 returns to.
   private static float lerp(float from, float to, float w) {
      return from + (to - from) * w;
   }

   // An endAt below 0 means the pose has not started ending; otherwise it counts ticks from start.
   private static final class State {
      /**
       * World game time when the timer was created; every age and fade is measured from it.
       */
      final long start;
      /**
       * Game time after which fade closes the timer on its own, and from which the 40-tick stale
       * window is counted.
       */
      long until;
      float endAt = -1.0F;

      State(long start, long until) {
         this.start = start;
         this.until = until;
      }
   }
}
