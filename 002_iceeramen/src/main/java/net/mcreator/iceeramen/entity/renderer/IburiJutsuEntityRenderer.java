/*
 * Draws the Iburi smoke-form entity on the client as a cloud of many translucent, textured quads.
 * Each frame the render method derives a presence factor from startup and dissolve progress and
 * builds a horizontal forward/right/up basis. It then draws the body layers, an armed-fist swirl
 * while armed, and a timed fist-hit sequence, each at a level of detail chosen from camera
 * distance. Puff positions, sizes and animation frames come from a sine hash of the entity id and
 * a per-layer index, so a puff's random choices stay the same from frame to frame. One render type
 * per smoke texture frame is built statically when the renderer class loads.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.mcreator.iceeramen.systems.jutsu.IburiJutsuEntities;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderState;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Matrix3f;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.client.registry.RenderingRegistry;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Holder with a private constructor; only its nested types carry behaviour.
 */
public final class IburiJutsuEntityRenderer {
   private IburiJutsuEntityRenderer() {
   }

   /**
    * Registers the smoke-form renderer during client setup. The handler method is not static, so
    * an instance of this class must be registered on the event bus for it to run.
    */
   public static class ModelRegisterHandler {
      @SubscribeEvent
      @OnlyIn(Dist.CLIENT)
      public void registerModels(FMLClientSetupEvent event) {
         // The constructor reference acts as the factory, receiving the renderer manager for each
         // renderer it creates.
         RenderingRegistry.registerEntityRenderingHandler(IburiJutsuEntities.IBURI_SMOKE_FORM, SmokeFormRenderer::new);
      }
   }

   /**
    * Renderer for the smoke form. All geometry is built procedurally from the entity's timing
    * getters and the camera position, and nothing is stored between frames.
    */
   @OnlyIn(Dist.CLIENT)
   public static class SmokeFormRenderer extends EntityRenderer<IburiJutsuEntities.IburiSmokeFormEntity> {
      /**
       * Written on every vertex and passed to the base render call in place of the incoming
       * packedLight, so the smoke's brightness does not depend on the light at the entity.
       */
      private static final int FULL_LIGHT = 15728880;
      /**
       * Sizes both the texture and render-type arrays and is the modulus in smokeFrame, so
       * textures numbered 1 through this count must exist.
       */
      private static final int SMOKE_FRAME_COUNT = 8;
      /**
       * Returned only by the texture getter; the puffs draw with SMOKE_RENDERS instead.
       */
      private static final ResourceLocation FALLBACK_TEXTURE = new ResourceLocation("iceeramen", "textures/items/iburiclanitem.png");
      /**
       * Must stay declared above SMOKE_RENDERS, because createSmokeRenders reads this array during
       * static initialization and would find it null if the order were swapped.
       */
      private static final ResourceLocation[] SMOKE_TEXTURES = createSmokeTextures();
      private static final RenderType[] SMOKE_RENDERS = createSmokeRenders();
      /**
       * RGB tints from 0 to 255, one set per layer: outer body, mid body, hit wrap (CORE), fist
       * swirl/lance/pull (FIST), and a much lighter set for the impact ring.
       */
      private static final int OUTER_R = 94;
      private static final int OUTER_G = 101;
      private static final int OUTER_B = 105;
      private static final int MID_R = 72;
      private static final int MID_G = 78;
      private static final int MID_B = 82;
      private static final int CORE_R = 42;
      private static final int CORE_G = 45;
      private static final int CORE_B = 49;
      private static final int FIST_R = 31;
      private static final int FIST_G = 33;
      private static final int FIST_B = 36;
      private static final int IMPACT_R = 178;
      private static final int IMPACT_G = 186;
      private static final int IMPACT_B = 188;

      public SmokeFormRenderer(EntityRendererManager manager) {
         super(manager);
         this.field_76989_e = 0.0F;
      }

      @Override
      public void func_225623_a_(IburiJutsuEntities.IburiSmokeFormEntity entity, float entityYaw, float partialTicks, MatrixStack matrixStack, IRenderTypeBuffer buffer, int packedLight) {
         // The two progress values set visibility. With startup 1 and dissolve 0.5, presence is 1
         // * (1 - 0.47) = 0.53. Because dissolve is scaled by 0.94, full dissolve still leaves 6%
         // of startup.
         float startup = entity.getStartupProgress(partialTicks);
         float dissolve = entity.getDissolveProgress(partialTicks);
         float presence = MathHelper.func_76131_a(startup * (1.0F - dissolve * 0.94F), 0.0F, 1.0F);
         // Below this threshold no smoke is drawn, but the base render call below still runs.
         if (presence > 0.015F) {
            // Age in ticks plus the partial tick, so every time-based wobble, spin and frame
            // change moves smoothly between ticks.
            float age = (float)entity.field_70173_aa + partialTicks;
            // The basis is built flat: forward has its vertical part removed. For forward (0,0,1),
            // safeRight gives (-1,0,0), and right × forward gives (0,1,0) as up.
            Vector3d forward = horizontalForward(entity.getSmokeForward());
            Vector3d right = safeRight(forward);
            Vector3d up = safeNormalize(right.func_72431_c(forward), new Vector3d(0.0, 1.0, 0.0));
            Vector3d renderOrigin = entity.getRenderLocalOffset(partialTicks);
            // Displacement between the render centres at partial 0 and 1, i.e. movement over one
            // tick. It drives the trailing stretch of the body and the backward shift of the fist
            // swirl.
            Vector3d motion = entity.getRenderCenter(1.0F).func_178788_d(entity.getRenderCenter(0.0F));
            int lod = getLod(entity);
            float hitAge = entity.getFistHitAge(partialTicks);
            renderSmokeBody(entity, age, presence, dissolve, hitAge, renderOrigin, forward, right, up, motion, lod, matrixStack, buffer);
            if (entity.isSmokeFistArmed()) {
               renderSmokeFistSignal(entity, age, presence, renderOrigin, forward, right, up, motion, lod, matrixStack, buffer);
            }

            // The hit sequence lasts 18 ticks after the fist hit. Negative hitAge is excluded
            // here, so renderSmokeFistHit never sees it.
            if (hitAge >= 0.0F && hitAge < 18.0F) {
               renderSmokeFistHit(entity, age, hitAge, partialTicks, presence, renderOrigin, forward, right, up, lod, matrixStack, buffer);
            }
         }

         super.func_225623_a_(entity, entityYaw, partialTicks, matrixStack, buffer, FULL_LIGHT);
      }

      @Override
      public ResourceLocation func_110775_a(IburiJutsuEntities.IburiSmokeFormEntity entity) {
         return FALLBACK_TEXTURE;
      }

      private static void renderSmokeBody(
              IburiJutsuEntities.IburiSmokeFormEntity entity,
              float age,
              float presence,
              float dissolve,
              float hitAge,
              Vector3d origin,
              Vector3d forward,
              Vector3d right,
              Vector3d up,
              Vector3d motion,
              int lod,
              MatrixStack stack,
              IRenderTypeBuffer buffer
      ) {
         // When locked, lockAge is 40 minus lockTicks. At lockTicks 40 lockPulse is 1; at 35,
         // lockAge 5 gives smoothstep(0.5) = 0.5, so the pulse is 0.5; at lockAge 10 or more the
         // pulse is 0. When not locked, 99 is used as the age and the pulse is 0.
         float lockAge = entity.isSmokeFistLocked() ? 40.0F - (float)entity.getLockTicks() : 99.0F;
         float lockPulse = entity.isSmokeFistLocked() ? 1.0F - smoothstep(MathHelper.func_76131_a(lockAge / 10.0F, 0.0F, 1.0F)) : 0.0F;
         // Fades over the first 8 ticks of a hit; at hitAge 4 the pulse is 1 - smoothstep(0.5) =
         // 0.5.
         float hitPulse = hitAge >= 0.0F && hitAge < 8.0F ? 1.0F - smoothstep(MathHelper.func_76131_a(hitAge / 8.0F, 0.0F, 1.0F)) : 0.0F;
         boolean fistReady = entity.isSmokeFistArmed();
         // While armed, the pulse oscillates around 0.72 with age. Otherwise it follows the
         // stronger of the damped lock pulse (scaled to 0.68) and the hit pulse.
         float fistPulse = fistReady ? 0.72F + 0.28F * MathHelper.func_76126_a(age * 0.55F) : Math.max(lockPulse * 0.68F, hitPulse);
         // Switches the body into its darker, more opaque look while armed, or while either the
         // lock pulse or the hit pulse is noticeable.
         boolean darkPulse = fistReady || lockPulse > 0.02F || hitPulse > 0.02F;
         // Puff counts per detail level (0 near, 2 far). The cross layer is dropped entirely at
         // level 2.
         int outerCount = lod == 0 ? 118 : (lod == 1 ? 76 : 42);
         int coreCount = lod == 0 ? 56 : (lod == 1 ? 34 : 16);
         int crossCount = lod == 0 ? 24 : (lod == 1 ? 12 : 0);
         // A full lock or hit pulse shrinks the horizontal and depth radii by 8%. At presence 1
         // the horizontal radius becomes 2.38 * 0.92 ≈ 2.19, while height is left uncompressed.
         float compression = 1.0F - Math.max(lockPulse, hitPulse) * 0.08F;
         float horizontalRadius = (2.14F + 0.24F * presence) * compression;
         float depthRadius = (1.74F + 0.2F * presence) * compression;
         float heightRadius = 1.26F + 0.14F * presence;
         // Per-tick speed scaled by 5.5 and capped at 1.15. A move of 0.1 per tick gives a stretch
         // of 0.55.
         float stretch = (float)MathHelper.func_151237_a(motion.func_72433_c() * 5.5, 0.0, 1.15);
         // The trail points opposite the horizontal motion. It is normalized only when non-zero;
         // when standing still it stays the zero vector, and stretch is 0 anyway.
         Vector3d trail = new Vector3d(-motion.field_72450_a, 0.0, -motion.field_72449_c);
         if (trail.func_189985_c() > 1.0E-6) {
            trail = trail.func_72432_b();
         }

         // Outer shell: large, faint puffs spread over an ellipse in the right/forward plane plus
         // a random height, each slowly orbiting.
         for (int i = 0; i < outerCount; i++) {
            double seedA = random01(entity.func_145782_y(), i, 31.0);
            double seedB = random01(entity.func_145782_y(), i, 43.0);
            double seedC = random01(entity.func_145782_y(), i, 59.0);
            // seedC sends about half the puffs round clockwise and half anticlockwise, each at its
            // own speed set by seedB.
            double angle = seedA * Math.PI * 2.0 + age * (0.014 + seedB * 0.026) * (seedC < 0.5 ? -1.0 : 1.0);
            // Taking the square root of a uniform value spreads puffs evenly over the disc's area
            // instead of crowding them toward the centre.
            double radial = Math.sqrt(random01(entity.func_145782_y(), i, 67.0));
            double side = Math.cos(angle) * horizontalRadius * radial;
            double front = Math.sin(angle) * depthRadius * radial * (0.82 + seedB * 0.36);
            double lift = (random01(entity.func_145782_y(), i, 79.0) - 0.5) * heightRadius * 2.0;
            double wobble = Math.sin(age * (0.048 + seedA * 0.026) + i * 0.71) * 0.14;
            Vector3d offset = origin.func_178787_e(right.func_186678_a(side))
                    .func_178787_e(forward.func_186678_a(front + wobble))
                    .func_178787_e(up.func_186678_a(lift + Math.cos(age * 0.035 + i) * 0.08));
            // Trailing shift is skipped when nearly still. Each puff moves back by its own
            // fraction of stretch, between 0.16 and 1.02, so the cloud smears rather than slides.
            if (stretch > 0.01F) {
               double trailAmount = stretch * (0.16 + random01(entity.func_145782_y(), i, 83.0) * 0.86);
               offset = offset.func_178787_e(trail.func_186678_a(trailAmount));
            }

            // Dissolving shrinks outer puffs by up to 30% on top of the presence scaling.
            float size = (float)(0.9 + random01(entity.func_145782_y(), i, 97.0) * 1.02) * presence * (1.0F - dissolve * 0.3F);
            float alpha = presence * (0.115F + (float)seedB * 0.07F) * (darkPulse ? 0.82F + fistPulse * 0.18F : 1.0F);
            // A buffer is fetched for each puff because the puff's texture frame picks which of
            // the render types it is drawn with.
            IVertexBuilder builder = buffer.getBuffer(SMOKE_RENDERS[smokeFrame(entity, age, i)]);
            drawBillboardPuff(stack, builder, entity, offset, size, OUTER_R, OUTER_G, OUTER_B, alpha);
         }

         for (int i = 0; i < coreCount; i++) {
            // Each layer adds its own offset to the hash index (211 here, 811 for cross puffs) so
            // its seeds and frames do not repeat the outer layer's values for the same i.
            int index = i + 211;
            double seedA = random01(entity.func_145782_y(), index, 37.0);
            double seedB = random01(entity.func_145782_y(), index, 53.0);
            double angle = seedA * Math.PI * 2.0 + age * (0.025 + seedB * 0.03);
            double radial = Math.sqrt(random01(entity.func_145782_y(), index, 61.0)) * 0.78;
            double side = Math.cos(angle) * horizontalRadius * 0.54 * radial;
            double front = Math.sin(angle) * depthRadius * 0.50 * radial;
            // Subtracting 0.46 instead of 0.5 biases the core slightly upward.
            double lift = (random01(entity.func_145782_y(), index, 73.0) - 0.46) * heightRadius * 1.18;
            Vector3d offset = origin.func_178787_e(right.func_186678_a(side))
                    .func_178787_e(forward.func_186678_a(front))
                    .func_178787_e(up.func_186678_a(lift));
            if (stretch > 0.01F) {
               offset = offset.func_178787_e(trail.func_186678_a(stretch * (0.10 + random01(entity.func_145782_y(), index, 89.0) * 0.48)));
            }

            // During a dark pulse, puffs whose seedA is under 0.46 (roughly 46%) switch to a
            // near-black tint; the rest keep the mid colour.
            int r = darkPulse && seedA < 0.46 ? 34 : MID_R;
            int g = darkPulse && seedA < 0.46 ? 37 : MID_G;
            int b = darkPulse && seedA < 0.46 ? 41 : MID_B;
            float size = (float)(0.68 + random01(entity.func_145782_y(), index, 101.0) * 0.66) * presence;
            float alpha = presence * (0.17F + (float)seedB * 0.12F) * (darkPulse ? 1.08F + fistPulse * 0.22F : 1.0F);
            IVertexBuilder builder = buffer.getBuffer(SMOKE_RENDERS[smokeFrame(entity, age, index)]);
            drawBillboardPuff(stack, builder, entity, offset, size, r, g, b, alpha);
         }

         // Cross puffs are three fixed axis-aligned quads rather than camera-facing ones, so they
         // add volume when seen from changing angles. They are absent at detail level 2.
         for (int i = 0; i < crossCount; i++) {
            int index = i + 811;
            double seedA = random01(entity.func_145782_y(), index, 41.0);
            double seedB = random01(entity.func_145782_y(), index, 47.0);
            double angle = seedA * Math.PI * 2.0 + age * (0.018 + seedB * 0.022);
            double radial = Math.sqrt(random01(entity.func_145782_y(), index, 52.0)) * 0.72;
            double side = Math.cos(angle) * horizontalRadius * 0.72 * radial;
            double front = Math.sin(angle) * depthRadius * 0.66 * radial;
            double lift = (random01(entity.func_145782_y(), index, 56.0) - 0.48) * heightRadius * 1.38;
            Vector3d offset = origin.func_178787_e(right.func_186678_a(side))
                    .func_178787_e(forward.func_186678_a(front))
                    .func_178787_e(up.func_186678_a(lift));
            float size = (float)(0.58 + seedB * 0.54) * presence;
            float alpha = presence * (0.07F + (float)seedA * 0.04F);
            IVertexBuilder builder = buffer.getBuffer(SMOKE_RENDERS[smokeFrame(entity, age, index)]);
            drawCrossPuff(stack, builder, offset, size, MID_R, MID_G, MID_B, alpha);
         }
      }

      private static void renderSmokeFistSignal(
              IburiJutsuEntities.IburiSmokeFormEntity entity,
              float age,
              float presence,
              Vector3d origin,
              Vector3d forward,
              Vector3d right,
              Vector3d up,
              Vector3d motion,
              int lod,
              MatrixStack stack,
              IRenderTypeBuffer buffer
      ) {
         // Swirl of dark puffs held in front of the body while the fist is armed.
         int count = lod == 0 ? 38 : (lod == 1 ? 24 : 12);
         // At armedTicks 100 armAge is 0 and burst is 1; the burst eases to 0 by armedTicks 90,
         // widening and brightening the swirl only at first.
         float armAge = 100.0F - (float)entity.getArmedTicks();
         float burst = 1.0F - smoothstep(MathHelper.func_76131_a(armAge / 10.0F, 0.0F, 1.0F));
         float pulse = 0.76F + 0.24F * MathHelper.func_76126_a(age * 0.72F);
         // The swirl centre sits 1.18 ahead of the body, up to 1.40 during the burst, and is
         // pushed back against the motion by 0.28 of the per-tick movement.
         Vector3d base = origin.func_178787_e(forward.func_186678_a(1.18 + burst * 0.22))
                 .func_178787_e(new Vector3d(-motion.field_72450_a, 0.0, -motion.field_72449_c).func_186678_a(0.28));

         for (int i = 0; i < count; i++) {
            double seedA = random01(entity.func_145782_y(), i, 151.0);
            double seedB = random01(entity.func_145782_y(), i, 157.0);
            double spin = age * (0.12 + seedB * 0.10) + seedA * Math.PI * 2.0;
            // At the far detail level the ring is drawn 22% tighter to go with its lower puff
            // count.
            double radius = (0.24 + seedB * 0.48 + burst * 0.34) * (lod == 2 ? 0.78 : 1.0);
            Vector3d offset = base.func_178787_e(right.func_186678_a(Math.cos(spin) * radius))
                    .func_178787_e(up.func_186678_a(Math.sin(spin * 0.82) * radius * 0.78))
                    .func_178787_e(forward.func_186678_a((seedA - 0.5) * 0.46));
            float size = (float)(0.38 + seedA * 0.50 + burst * 0.18) * presence;
            float alpha = presence * (0.18F + burst * 0.16F) * pulse;
            IVertexBuilder builder = buffer.getBuffer(SMOKE_RENDERS[smokeFrame(entity, age, i + 421)]);
            drawBillboardPuff(stack, builder, entity, offset, size, FIST_R, FIST_G, FIST_B, alpha);
         }
      }

      private static void renderSmokeFistHit(
              IburiJutsuEntities.IburiSmokeFormEntity entity,
              float age,
              float hitAge,
              float partialTicks,
              float presence,
              Vector3d origin,
              Vector3d forward,
              Vector3d right,
              Vector3d up,
              int lod,
              MatrixStack stack,
              IRenderTypeBuffer buffer
      ) {
         // The hit point is used as an offset from the entity position, as the billboard code adds
         // it to that position.
         Vector3d hit = entity.getFistHitRenderOffset(partialTicks);
         // Skips the whole sequence when the hit offset is within 0.2 of the entity origin, where
         // the path direction would be unreliable.
         if (hit.func_189985_c() < 0.04) {
            return;
         }

         MathHelper.func_76131_a(hitAge / 14.0F, 0.0F, 1.0F);
         // Everything in the hit sequence runs along the path from a point 0.86 ahead of the body
         // to the hit point. tangent falls back to forward, and pathUp to the body's up, when the
         // path is degenerate.
         Vector3d start = origin.func_178787_e(forward.func_186678_a(0.86));
         Vector3d path = hit.func_178788_d(start);
         Vector3d tangent = safeNormalize(path, forward);
         Vector3d side = safeRight(tangent);
         Vector3d pathUp = safeNormalize(side.func_72431_c(tangent), up);

         // Timeline of the hit: lance from 0 to 4 ticks, impact ring from 0 to 10, wrap burst from
         // 3 ticks fading out by 14, and pull-back strictly between 8 and 16.
         if (hitAge < 4.0F) {
            float lanceProgress = MathHelper.func_76131_a(hitAge / 4.0F, 0.0F, 1.0F);
            float lanceAlpha = presence * (1.0F - smoothstep(lanceProgress)) * 0.78F;
            int trailCount = lod == 0 ? 38 : (lod == 1 ? 24 : 13);
            for (int i = 0; i < trailCount; i++) {
               double seedA = random01(entity.func_145782_y(), i, 503.0);
               double seedB = random01(entity.func_145782_y(), i, 509.0);
               // Spreads puffs evenly from the start (t = 0) to the hit (t = 1). Math.max keeps
               // the divisor at least 1.
               double t = (double)i / (double)Math.max(1, trailCount - 1);
               double wave = Math.sin(age * 0.42 + i * 0.78) * 0.14 * (1.0 - lanceProgress);
               double spin = age * 0.36 + seedA * Math.PI * 2.0;
               // The lance narrows toward the hit, losing 42% of its radius at the far end.
               double radius = (0.08 + seedB * 0.22) * (1.0 - t * 0.42);
               Vector3d offset = start.func_178787_e(path.func_186678_a(t))
                       .func_178787_e(side.func_186678_a(Math.cos(spin) * radius + wave))
                       .func_178787_e(pathUp.func_186678_a(Math.sin(spin) * radius));
               float size = (float)(0.36 + seedA * 0.52) * presence * (1.0F - lanceProgress * 0.28F);
               IVertexBuilder builder = buffer.getBuffer(SMOKE_RENDERS[smokeFrame(entity, age, i + 541)]);
               drawBillboardPuff(stack, builder, entity, offset, size, FIST_R, FIST_G, FIST_B, lanceAlpha * (0.72F + (float)seedB * 0.42F));
            }
         }

         if (hitAge < 10.0F) {
            renderSmokeFistImpactRing(entity, age, hitAge, hit, presence, stack, buffer, lod);
         }

         // Puffs wrap around the hit point in a flattened ring. The radius contracts from 0.82 to
         // 0.40 and the vertical spread from 1.45 to 1.03 as wrapProgress goes from 0 to 1.
         if (hitAge >= 3.0F) {
            float wrapProgress = MathHelper.func_76131_a((hitAge - 3.0F) / 11.0F, 0.0F, 1.0F);
            int burstCount = lod == 0 ? 34 : (lod == 1 ? 22 : 11);
            float burstAlpha = presence * (1.0F - smoothstep(wrapProgress)) * 0.58F;
            double wrapRadius = 0.82 - 0.42 * smoothstep(wrapProgress);
            for (int i = 0; i < burstCount; i++) {
               double seedA = random01(entity.func_145782_y(), i, 601.0);
               double seedB = random01(entity.func_145782_y(), i, 607.0);
               double y = (seedB - 0.5) * (1.45 - wrapProgress * 0.42);
               // Adding y * 1.35 to the angle twists the ring, so higher and lower puffs are
               // turned against each other.
               double angle = seedA * Math.PI * 2.0 + age * (0.28 + seedB * 0.12) + y * 1.35;
               double radius = wrapRadius * (0.62 + random01(entity.func_145782_y(), i, 613.0) * 0.34);
               Vector3d offset = hit.func_178787_e(side.func_186678_a(Math.cos(angle) * radius))
                       .func_178787_e(pathUp.func_186678_a(y))
                       .func_178787_e(tangent.func_186678_a(Math.sin(angle) * radius * 0.38));
               float size = (float)(0.46 + seedA * 0.58) * presence * (1.0F - wrapProgress * 0.22F);
               IVertexBuilder builder = buffer.getBuffer(SMOKE_RENDERS[smokeFrame(entity, age, i + 631)]);
               drawBillboardPuff(stack, builder, entity, offset, size, CORE_R, CORE_G, CORE_B, burstAlpha * (0.74F + (float)seedB * 0.32F));
            }
         }

         // Smoke drawn back from the hit toward the body after the strike.
         if (hitAge > 8.0F && hitAge < 16.0F) {
            float pullProgress = MathHelper.func_76131_a((hitAge - 8.0F) / 8.0F, 0.0F, 1.0F);
            float pullAlpha = presence * (1.0F - smoothstep(pullProgress)) * 0.36F;
            int pullCount = lod == 0 ? 18 : (lod == 1 ? 12 : 6);
            for (int i = 0; i < pullCount; i++) {
               double seedA = random01(entity.func_145782_y(), i, 701.0);
               double seedB = random01(entity.func_145782_y(), i, 709.0);
               // Each puff's position along the return path is pullProgress * 0.7 plus its own 0
               // to 0.34 lead. At pullProgress 0.5 and seedA 0.5, t = 0.52, just past halfway
               // back.
               double t = MathHelper.func_76131_a((float)(pullProgress * 0.7 + seedA * 0.34), 0.0F, 1.0F);
               double spin = age * 0.32 + seedB * Math.PI * 2.0;
               double radius = (0.08 + seedB * 0.22) * (1.0 - t * 0.35);
               // Measured from the hit toward start, so t = 0 sits at the hit and t = 1 at the
               // start.
               Vector3d offset = hit.func_178787_e(start.func_178788_d(hit).func_186678_a(t))
                       .func_178787_e(side.func_186678_a(Math.cos(spin) * radius))
                       .func_178787_e(pathUp.func_186678_a(Math.sin(spin) * radius));
               IVertexBuilder builder = buffer.getBuffer(SMOKE_RENDERS[smokeFrame(entity, age, i + 721)]);
               drawBillboardPuff(stack, builder, entity, offset, (0.28F + (float)seedA * 0.38F) * presence, FIST_R, FIST_G, FIST_B, pullAlpha);
            }
         }
      }

      private static void renderSmokeFistImpactRing(
              IburiJutsuEntities.IburiSmokeFormEntity entity,
              float age,
              float hitAge,
              Vector3d hit,
              float presence,
              MatrixStack stack,
              IRenderTypeBuffer buffer,
              int lod
      ) {
         // The ring plane is turned to face the camera using the hit's world position.
         Vector3d worldCenter = entity.func_213303_ch().func_178787_e(hit);
         Vector3d camera = Minecraft.func_71410_x().field_71460_t.func_215316_n().func_216785_c();
         Vector3d normal = safeNormalize(camera.func_178788_d(worldCenter), new Vector3d(0.0, 0.0, 1.0));
         // When the view direction is within about 15 degrees of vertical, X is used as the
         // reference axis, because crossing with Y would give a near-zero vector.
         Vector3d upBasis = Math.abs(normal.field_72448_b) > 0.965 ? new Vector3d(1.0, 0.0, 0.0) : new Vector3d(0.0, 1.0, 0.0);
         Vector3d ringRight = safeNormalize(upBasis.func_72431_c(normal), new Vector3d(1.0, 0.0, 0.0));
         Vector3d ringUp = safeNormalize(normal.func_72431_c(ringRight), new Vector3d(0.0, 1.0, 0.0));
         float ringProgress = MathHelper.func_76131_a(hitAge / 10.0F, 0.0F, 1.0F);
         float ringEase = smoothstep(ringProgress);
         float alpha = presence * (1.0F - ringEase) * 0.92F;
         // Ring radius grows from 0.42 to 1.70 while alpha fades to zero over 10 ticks.
         double radius = 0.42 + ringEase * 1.28;
         int panels = lod == 0 ? 18 : (lod == 1 ? 14 : 10);

         for (int i = 0; i < panels; i++) {
            // Panels are evenly spaced round the ring, and the whole ring turns slowly with age.
            double angle = (double)i / (double)panels * Math.PI * 2.0 + age * 0.04;
            Vector3d center = hit.func_178787_e(ringRight.func_186678_a(Math.cos(angle) * radius))
                    .func_178787_e(ringUp.func_186678_a(Math.sin(angle) * radius));
            IVertexBuilder builder = buffer.getBuffer(SMOKE_RENDERS[smokeFrame(entity, age, i + 901)]);
            drawBillboardPuff(stack, builder, entity, center, 0.30F + ringProgress * 0.18F, IMPACT_R, IMPACT_G, IMPACT_B, alpha);
         }

         // A brief central flash whose alpha falls linearly from 0.32 * presence to 0 over the
         // first 4 ticks.
         if (hitAge < 4.0F) {
            IVertexBuilder builder = buffer.getBuffer(SMOKE_RENDERS[smokeFrame(entity, age, 947)]);
            drawBillboardPuff(stack, builder, entity, hit, 0.84F + ringProgress * 0.34F, IMPACT_R, IMPACT_G, IMPACT_B, presence * (1.0F - hitAge / 4.0F) * 0.32F);
         }
      }

      /**
       * Chooses the detail level from squared camera distance, avoiding a square root: beyond 48
       * blocks (2304) level 2, beyond 24 blocks (576) level 1, otherwise 0. A camera 30 blocks
       * away gives 900 and therefore level 1.
       */
      private static int getLod(IburiJutsuEntities.IburiSmokeFormEntity entity) {
         Vector3d camera = Minecraft.func_71410_x().field_71460_t.func_215316_n().func_216785_c();
         double distanceSq = entity.func_70092_e(camera.field_72450_a, camera.field_72448_b, camera.field_72449_c);
         if (distanceSq > 2304.0) {
            return 2;
         }

         return distanceSq > 576.0 ? 1 : 0;
      }

      private static void drawBillboardPuff(
              MatrixStack stack,
              IVertexBuilder builder,
              IburiJutsuEntities.IburiSmokeFormEntity entity,
              Vector3d center,
              float size,
              int r,
              int g,
              int b,
              float alpha
      ) {
         // Near-invisible or tiny puffs emit no vertices at all, which keeps faded effects cheap.
         if (alpha <= 0.003F || size <= 0.01F) {
            return;
         }

         // The world position is used only to aim the quad at the camera; the vertices themselves
         // are written in the entity-relative offset space.
         Vector3d worldCenter = entity.func_213303_ch().func_178787_e(center);
         Vector3d camera = Minecraft.func_71410_x().field_71460_t.func_215316_n().func_216785_c();
         Vector3d normal = safeNormalize(camera.func_178788_d(worldCenter), new Vector3d(0.0, 0.0, 1.0));
         // Same near-vertical fallback as the impact ring, keeping the cross product from
         // collapsing when looking straight up or down.
         Vector3d upBasis = Math.abs(normal.field_72448_b) > 0.965 ? new Vector3d(1.0, 0.0, 0.0) : new Vector3d(0.0, 1.0, 0.0);
         Vector3d right = safeNormalize(upBasis.func_72431_c(normal), new Vector3d(1.0, 0.0, 0.0)).func_186678_a(size);
         Vector3d up = safeNormalize(normal.func_72431_c(right), new Vector3d(0.0, 1.0, 0.0)).func_186678_a(size);
         // Corners go counter-clockwise from bottom-left in the right/up plane, and drawQuad gives
         // them UVs in that same order.
         drawQuad(
                 stack,
                 builder,
                 center.func_178788_d(right).func_178788_d(up),
                 center.func_178787_e(right).func_178788_d(up),
                 center.func_178787_e(right).func_178787_e(up),
                 center.func_178788_d(right).func_178787_e(up),
                 r,
                 g,
                 b,
                 alpha,
                 (float)normal.field_72450_a,
                 (float)normal.field_72448_b,
                 (float)normal.field_72449_c
         );
      }

      /**
       * Three perpendicular quads centred on one point. The second and third are drawn at 78% and
       * 58% of the alpha, so overlapping planes do not read as a solid block.
       */
      private static void drawCrossPuff(MatrixStack stack, IVertexBuilder builder, Vector3d center, float size, int r, int g, int b, float alpha) {
         if (alpha <= 0.003F || size <= 0.01F) {
            return;
         }

         double s = (double)size;
         drawQuad(
                 stack,
                 builder,
                 center.func_72441_c(-s, -s, 0.0),
                 center.func_72441_c(s, -s, 0.0),
                 center.func_72441_c(s, s, 0.0),
                 center.func_72441_c(-s, s, 0.0),
                 r,
                 g,
                 b,
                 alpha,
                 0.0F,
                 0.0F,
                 1.0F
         );
         drawQuad(
                 stack,
                 builder,
                 center.func_72441_c(0.0, -s, -s),
                 center.func_72441_c(0.0, -s, s),
                 center.func_72441_c(0.0, s, s),
                 center.func_72441_c(0.0, s, -s),
                 r,
                 g,
                 b,
                 alpha * 0.78F,
                 1.0F,
                 0.0F,
                 0.0F
         );
         drawQuad(
                 stack,
                 builder,
                 center.func_72441_c(-s, 0.0, -s),
                 center.func_72441_c(s, 0.0, -s),
                 center.func_72441_c(s, 0.0, s),
                 center.func_72441_c(-s, 0.0, s),
                 r,
                 g,
                 b,
                 alpha * 0.58F,
                 0.0F,
                 1.0F,
                 0.0F
         );
      }

      private static void drawQuad(
              MatrixStack stack,
              IVertexBuilder builder,
              Vector3d p1,
              Vector3d p2,
              Vector3d p3,
              Vector3d p4,
              int r,
              int g,
              int b,
              float alpha,
              float normalX,
              float normalY,
              float normalZ
      ) {
         // Uses the pose and normal matrices on top of the stack, so the points are transformed by
         // whatever translation the caller has already pushed.
         Matrix4f matrix = stack.func_227866_c_().func_227870_a_();
         Matrix3f normal = stack.func_227866_c_().func_227872_b_();
         // UVs map p1 to the bottom-left and p3 to the top-right of the texture.
         vertex(builder, matrix, normal, p1, 0.0F, 1.0F, r, g, b, alpha, normalX, normalY, normalZ);
         vertex(builder, matrix, normal, p2, 1.0F, 1.0F, r, g, b, alpha, normalX, normalY, normalZ);
         vertex(builder, matrix, normal, p3, 1.0F, 0.0F, r, g, b, alpha, normalX, normalY, normalZ);
         vertex(builder, matrix, normal, p4, 0.0F, 0.0F, r, g, b, alpha, normalX, normalY, normalZ);
      }

      private static void vertex(
              IVertexBuilder builder,
              Matrix4f matrix,
              Matrix3f normal,
              Vector3d point,
              float u,
              float v,
              int r,
              int g,
              int b,
              float alpha,
              float normalX,
              float normalY,
              float normalZ
      ) {
         // Alpha is turned into a 0 to 255 integer and bounded; 0.5 becomes 127, and any value
         // above 1 is capped at 255.
         builder.func_227888_a_(matrix, (float)point.field_72450_a, (float)point.field_72448_b, (float)point.field_72449_c)
                 .func_225586_a_(r, g, b, MathHelper.func_76125_a((int)(alpha * 255.0F), 0, 255))
                 .func_225583_a_(u, v)
                 .func_227891_b_(OverlayTexture.field_229196_a_)
                 .func_227886_a_(FULL_LIGHT)
                 .func_227887_a_(normal, normalX, normalY, normalZ)
                 .func_181675_d();
      }

      /**
       * Drops the vertical component and normalizes. A purely vertical or zero input falls back to
       * +Z.
       */
      private static Vector3d horizontalForward(Vector3d forward) {
         Vector3d flat = new Vector3d(forward.field_72450_a, 0.0, forward.field_72449_c);
         return flat.func_189985_c() < 1.0E-6 ? new Vector3d(0.0, 0.0, 1.0) : flat.func_72432_b();
      }

      /**
       * Rotates the horizontal part of a direction 90 degrees about Y: (x, z) becomes (-z, x). A
       * vertical input falls back to +X.
       */
      private static Vector3d safeRight(Vector3d direction) {
         Vector3d right = new Vector3d(-direction.field_72449_c, 0.0, direction.field_72450_a);
         if (right.func_189985_c() < 1.0E-6) {
            right = new Vector3d(1.0, 0.0, 0.0);
         }

         return right.func_72432_b();
      }

      /**
       * Normalizes a vector, falling back to the normalized fallback, and finally to +Z when both
       * are null or close to zero length.
       */
      private static Vector3d safeNormalize(Vector3d vector, Vector3d fallback) {
         if (vector != null && !(vector.func_189985_c() < 1.0E-6)) {
            return vector.func_72432_b();
         } else {
            return fallback != null && !(fallback.func_189985_c() < 1.0E-6) ? fallback.func_72432_b() : new Vector3d(0.0, 0.0, 1.0);
         }
      }

      // Deterministic pseudo-random value in [0, 1) derived from the inputs.
      private static double random01(int seed, int index, double salt) {
         // Hashes the three inputs into a sine, scales it up and keeps only the fractional part.
         // Different salts give independent-looking values for the same puff.
         double value = Math.sin((double)seed * 12.9898 + (double)index * 78.233 + salt * 37.719) * 43758.5453;
         return value - Math.floor(value);
      }

      /**
       * Eases a 0 to 1 progress value: 0.25 becomes 0.156 and 0.5 stays 0.5, with zero slope at
       * both ends.
       */
      private static float smoothstep(float progress) {
         return progress * progress * (3.0F - 2.0F * progress);
      }

      private static int smokeFrame(IburiJutsuEntities.IburiSmokeFormEntity entity, float age, int index) {
         // The frame advances about once every 2.8 ticks (0.36 per tick), and index * 1.17
         // staggers neighbouring puffs. With age 10, index 0 and entity id 13 (13 & 7 = 5), the
         // sum is 8.6, giving frame 8, which floorMod maps to 0.
         int frame = MathHelper.func_76141_d(age * 0.36F + (float)index * 1.17F + (float)(entity.func_145782_y() & 7));
         return Math.floorMod(frame, SMOKE_FRAME_COUNT);
      }

      /**
       * Builds paths numbered 1 to SMOKE_FRAME_COUNT, so frame index i loads file i + 1.
       */
      private static ResourceLocation[] createSmokeTextures() {
         ResourceLocation[] textures = new ResourceLocation[SMOKE_FRAME_COUNT];
         for (int i = 0; i < SMOKE_FRAME_COUNT; i++) {
            textures[i] = new ResourceLocation("iceeramen", "textures/particle/boil_vacuum_smoke_" + (i + 1) + ".png");
         }

         return textures;
      }

      /**
       * Builds one sorted translucent render type per texture frame, each with its own name.
       */
      private static RenderType[] createSmokeRenders() {
         RenderType[] renders = new RenderType[SMOKE_FRAME_COUNT];
         for (int i = 0; i < SMOKE_FRAME_COUNT; i++) {
            renders[i] = IburiRenderTypes.translucent("iceeramen_iburi_smoke_" + (i + 1), SMOKE_TEXTURES[i], true);
         }

         return renders;
      }
   }

   /**
    * Extends RenderType so translucent can call the inherited factory and state constants without
    * qualifying them; it is never instantiated by this code.
    */
   private static class IburiRenderTypes extends RenderType {
      /**
       * Colour is blended by source alpha. The alpha channel uses ONE and ONE_MINUS_SRC_ALPHA, so
       * overlapping puffs build up alpha instead of being weighted twice. The clear task switches
       * blending off and restores the default function.
       */
      private static final RenderState.TransparencyState TRANSLUCENT_TRANSPARENCY = new RenderState.TransparencyState(
              "iceeramen_iburi_translucent_transparency",
              () -> {
                 RenderSystem.enableBlend();
                 RenderSystem.blendFuncSeparate(
                         GlStateManager.SourceFactor.SRC_ALPHA,
                         GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                         GlStateManager.SourceFactor.ONE,
                         GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA
                 );
              },
              () -> {
                 RenderSystem.disableBlend();
                 RenderSystem.defaultBlendFunc();
              }
      );

      private IburiRenderTypes(String name, VertexFormat format, int drawMode, int bufferSize, boolean useDelegate, boolean needsSorting, Runnable setupTask, Runnable clearTask) {
         super(name, format, drawMode, bufferSize, useDelegate, needsSorting, setupTask, clearTask);
      }

      /**
       * Every smoke frame shares this state and differs only in name and texture. The sorting flag
       * is passed through as the needsSorting argument.
       */
      private static RenderType translucent(String name, ResourceLocation texture, boolean sorting) {
         return func_228633_a_(
                 name,
                 DefaultVertexFormats.field_227849_i_,
                 7,
                 65536,
                 true,
                 sorting,
                 RenderType.State.func_228694_a_()
                         .func_228724_a_(new RenderState.TextureState(texture, false, false))
                         .func_228726_a_(TRANSLUCENT_TRANSPARENCY)
                         .func_228716_a_(field_228533_y_)
                         .func_228713_a_(field_228517_i_)
                         .func_228714_a_(field_228491_A_)
                         .func_228719_a_(field_228529_u_)
                         .func_228722_a_(field_228531_w_)
                         .func_228727_a_(field_228496_F_)
                         .func_228728_a_(true)
         );
      }
   }
}
