/*
 * Client-side rendering for three magnet-jutsu entities, each drawn as procedurally animated
 * iron-sand geometry rather than a model. Each renderer turns entity state into calls to shared
 * static helpers that emit textured quads into one of three cutout render types. That state
 * includes ticks alive plus the partial tick, a visual seed, target size and construct flags.
 * Spheres are built band by band from latitude/longitude cells whose positions and texture
 * coordinates are moved by time-driven sine waves, and the assault constructs are spinning
 * four-sided pyramids. The black-iron renderer also keeps a per-entity map of smoothed origins,
 * eased on each render call and pruned by world time.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import java.util.HashMap;
import java.util.Map;

import net.mcreator.iceeramen.systems.jutsu.MagnetJutsuEntities;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderState;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Matrix3f;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ModelRegistryEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.client.registry.RenderingRegistry;

@OnlyIn(Dist.CLIENT)
public final class MagnetJutsuEntityRenderer {
   private static final int FULL_LIGHT = 15728880;
   private static final double PYRAMID_SPIN_RADIANS_PER_TICK = 0.42D;
   private static final ResourceLocation IRON_SAND_ATLAS = new ResourceLocation("iceeramen", "textures/effects/magnet_iron_sand_atlas.png");
   private static final ResourceLocation SPARSE_IRON_SAND = new ResourceLocation("iceeramen", "textures/effects/magnet_iron_sand_sparse.png");
   private static final ResourceLocation SOLID_IRON_SAND = new ResourceLocation("iceeramen", "textures/effects/magnet_iron_sand_solid.png");
   /**
    * All three render types come from the same cutout factory and differ only in name and texture;
    * the sparse one is used for outer shells and the solid one for pyramids.
    */
   private static final RenderType IRON_SAND_RENDER = MagnetJutsuEntityRenderer.MagnetRenderTypes.opaqueCutout("iceeramen_magnet_iron_sand", IRON_SAND_ATLAS);
   private static final RenderType SPARSE_IRON_SAND_RENDER = MagnetJutsuEntityRenderer.MagnetRenderTypes.opaqueCutout("iceeramen_magnet_sparse_iron_sand", SPARSE_IRON_SAND);
   private static final RenderType SOLID_IRON_SAND_RENDER = MagnetJutsuEntityRenderer.MagnetRenderTypes.opaqueCutout("iceeramen_magnet_solid_iron_sand", SOLID_IRON_SAND);
   /**
    * Identity region: local coordinates pass straight through as texture coordinates in [0,1].
    */
   private static final AtlasRegion FULL_TEXTURE = new AtlasRegion(0.0F, 0.0F, 1.0F, 1.0F);

   /**
    * Holder for the nested renderers and static helpers; it is not instantiated.
    */
   private MagnetJutsuEntityRenderer() {
   }

   @OnlyIn(Dist.CLIENT)
   public static class BlackIronRender extends EntityRenderer<MagnetJutsuEntities.BlackIronEntity> {
      /**
       * Smoothed draw origins keyed by entity id, owned by this renderer instance; its render
       * method both updates and prunes the map.
       */
      private final Map<Integer, MagnetJutsuEntityRenderer.SmoothedRenderOrigin> renderOrigins = new HashMap<>();

      public BlackIronRender(EntityRendererManager manager) {
         super(manager);
         // Clears the inherited shadow size so no ground shadow is drawn under the effect.
         this.field_76989_e = 0.0F;
      }

      @Override
      public void func_225623_a_(MagnetJutsuEntities.BlackIronEntity entity, float yaw, float partialTicks, MatrixStack stack, IRenderTypeBuffer buffer, int packedLight) {
         // Age in ticks plus the partial tick gives a continuous clock, so the animation does not
         // step once per tick.
         float time = (float)entity.field_70173_aa + partialTicks;
         double cameraDistance = MagnetJutsuEntityRenderer.cameraDistance(entity);
         // With no world the time stays 0, which also makes the cleanup below skip its pass.
         long worldTime = entity.field_70170_p == null ? 0L : entity.field_70170_p.func_82737_E();
         Vector3d currentOrigin = MagnetJutsuEntityRenderer.interpolatedPosition(entity, partialTicks);
         // Keyed by entity id so each black-iron entity eases independently.
         Vector3d smoothOrigin = MagnetJutsuEntityRenderer.smoothRenderOrigin(this.renderOrigins, entity.func_145782_y(), currentOrigin, worldTime);
         MagnetJutsuEntityRenderer.cleanupRenderOrigins(this.renderOrigins, worldTime);
         // The stack is already placed at the entity's interpolated position, so translating by
         // smoothed minus current moves the drawing to the smoothed origin; a smoothed origin 0.2
         // blocks behind on x gives an offset of -0.2 on x.
         Vector3d renderOffset = smoothOrigin.func_178788_d(currentOrigin);
         stack.func_227860_a_();
         stack.func_227861_a_(renderOffset.field_72450_a, renderOffset.field_72448_b, renderOffset.field_72449_c);
         if (entity.isAttached()) {
            LivingEntity target = entity.getTargetLiving();
            // Shell radius follows the target's size: 0.82 of its width or 0.56 of its height,
            // whichever is larger, but never under 0.78. A target 0.6 wide and 1.8 tall gives
            // max(0.492, 1.008) = 1.008, and with no target the radius is 1.0.
            float radius = target == null ? 1.0F : Math.max(0.78F, Math.max(target.func_213311_cf() * 0.82F, target.func_213302_cg() * 0.56F));
            MagnetJutsuEntityRenderer.drawLayeredSphere(stack, buffer, Vector3d.field_186680_a, radius, time, entity.getVisualSeed(), MagnetJutsuEntityRenderer.FULL_TEXTURE, cameraDistance);
         } else {
            // Unattached, the ball uses a fixed radius of 0.76.
            MagnetJutsuEntityRenderer.drawLayeredSphere(stack, buffer, Vector3d.field_186680_a, 0.76F, time, entity.getVisualSeed(), MagnetJutsuEntityRenderer.FULL_TEXTURE, cameraDistance);
         }

         // Popped before the superclass call so the smoothing offset does not shift whatever the
         // base renderer draws.
         stack.func_227865_b_();
         // The base renderer gets full-bright light instead of the incoming packedLight.
         super.func_225623_a_(entity, yaw, partialTicks, stack, buffer, 15728880);
      }

      @Override
      public ResourceLocation func_110775_a(MagnetJutsuEntities.BlackIronEntity entity) {
         return MagnetJutsuEntityRenderer.IRON_SAND_ATLAS;
      }
   }

   @OnlyIn(Dist.CLIENT)
   public static class AssaultRender extends EntityRenderer<MagnetJutsuEntities.IronSandAssaultEntity> {
      public AssaultRender(EntityRendererManager manager) {
         super(manager);
         this.field_76989_e = 0.0F;
      }

      @Override
      public void func_225623_a_(MagnetJutsuEntities.IronSandAssaultEntity entity, float yaw, float partialTicks, MatrixStack stack, IRenderTypeBuffer buffer, int packedLight) {
         // Interpolated entity origin, the reference point for both constructs' offsets.
         Vector3d origin = MagnetJutsuEntityRenderer.interpolatedPosition(entity, partialTicks);
         float time = (float)entity.field_70173_aa + partialTicks;
         double cameraDistance = MagnetJutsuEntityRenderer.cameraDistance(entity);

         // Two constructs per entity, index 0 and 1; each is drawn only while visible, as an
         // impact shell once it has hit and as a pyramid otherwise.
         for (int index = 0; index < 2; ++index) {
            if (entity.isConstructVisible(index)) {
               Vector3d visualPosition = MagnetJutsuEntityRenderer.predictProjectilePosition(entity, index, partialTicks);
               // Geometry is emitted relative to the entity origin, so the construct's position is
               // turned into an offset from it.
               Vector3d center = visualPosition.func_178788_d(origin);
               if (entity.isConstructImpact(index)) {
                  // The impact animation lasts 16 ticks: progress runs from 0 to 1 and stays at 1
                  // afterward, so age 8 with partial tick 0 gives 0.5.
                  float progress = MathHelper.func_76131_a(((float)entity.getImpactAge(index) + partialTicks) / 16.0F, 0.0F, 1.0F);
                  // Different seed offsets per index (97 here, 113 for pyramids) keep the two
                  // constructs from animating in lockstep.
                  MagnetJutsuEntityRenderer.drawLayeredImpact(stack, buffer, center, progress, time, entity.getVisualSeed() + index * 97, cameraDistance);
               } else {
                  // Points the pyramid from its drawn position toward the endpoint; once it sits
                  // on the endpoint the vector is near zero and the jutsu direction is used
                  // instead.
                  Vector3d direction = MagnetJutsuEntityRenderer.normalize(entity.getEndpoint().func_178788_d(visualPosition), entity.getJutsuDirection());
                  MagnetJutsuEntityRenderer.drawSpinningPyramid(stack, buffer.getBuffer(MagnetJutsuEntityRenderer.SOLID_IRON_SAND_RENDER), center, direction, 2.4F, 0.82F, time, entity.getVisualSeed() + index * 113, MagnetJutsuEntityRenderer.FULL_TEXTURE);
               }
            }
         }

         super.func_225623_a_(entity, yaw, partialTicks, stack, buffer, 15728880);
      }

      @Override
      public ResourceLocation func_110775_a(MagnetJutsuEntities.IronSandAssaultEntity entity) {
         return MagnetJutsuEntityRenderer.SOLID_IRON_SAND;
      }
   }

   @OnlyIn(Dist.CLIENT)
   public static class CoatingRender extends EntityRenderer<MagnetJutsuEntities.IronSandCoatingEntity> {
      public CoatingRender(EntityRendererManager manager) {
         super(manager);
         this.field_76989_e = 0.0F;
      }

      @Override
      public void func_225623_a_(MagnetJutsuEntities.IronSandCoatingEntity entity, float yaw, float partialTicks, MatrixStack stack, IRenderTypeBuffer buffer, int packedLight) {
         LivingEntity target = entity.getTargetLiving();
         // Same size rule as an attached black-iron shell: max(0.78, width × 0.82, height × 0.56),
         // or 1.0 without a target.
         float radius = target == null ? 1.0F : Math.max(0.78F, Math.max(target.func_213311_cf() * 0.82F, target.func_213302_cg() * 0.56F));
         float time = (float)entity.field_70173_aa + partialTicks;
         // A sealed coating is drawn 6% larger.
         MagnetJutsuEntityRenderer.drawLayeredSphere(stack, buffer, Vector3d.field_186680_a, radius * (entity.isSealed() ? 1.06F : 1.0F), time, entity.getVisualSeed(), MagnetJutsuEntityRenderer.FULL_TEXTURE, MagnetJutsuEntityRenderer.cameraDistance(entity));
         super.func_225623_a_(entity, yaw, partialTicks, stack, buffer, 15728880);
      }

      @Override
      public ResourceLocation func_110775_a(MagnetJutsuEntities.IronSandCoatingEntity entity) {
         return MagnetJutsuEntityRenderer.IRON_SAND_ATLAS;
      }
   }

   public static class ModelRegisterHandler {
      @SubscribeEvent
      @OnlyIn(Dist.CLIENT)
      public void registerModels(ModelRegistryEvent event) {
         // Each entity type gets a renderer factory, and the manager handed to the factory reaches
         // the renderer's constructor.
         RenderingRegistry.registerEntityRenderingHandler(MagnetJutsuEntities.BLACK_IRON, MagnetJutsuEntityRenderer.BlackIronRender::new);
         RenderingRegistry.registerEntityRenderingHandler(MagnetJutsuEntities.IRON_SAND_ASSAULT, MagnetJutsuEntityRenderer.AssaultRender::new);
         RenderingRegistry.registerEntityRenderingHandler(MagnetJutsuEntities.IRON_SAND_COATING, MagnetJutsuEntityRenderer.CoatingRender::new);
      }
   }

   // Dense inner shell plus a sparser counter-rotating outer shell; detail drops with camera distance.
   private static void drawLayeredSphere(MatrixStack stack, IRenderTypeBuffer buffer, Vector3d center, float radius, float time, int seed, AtlasRegion primaryRegion, double cameraDistance) {
      // Detail steps down at 24 and 48 blocks from the camera; at 30 blocks the dense shell uses
      // 13 panels by 7 bands, 91 quads, against 170 up close.
      int densePanels = cameraDistance < 24.0D ? 17 : (cameraDistance < 48.0D ? 13 : 8);
      int denseBands = cameraDistance < 24.0D ? 10 : (cameraDistance < 48.0D ? 7 : 5);
      drawFlowingSphere(stack, buffer.getBuffer(IRON_SAND_RENDER), center, radius, time * 1.24F, seed, 0, densePanels, denseBands, primaryRegion);
      int sparsePanels = cameraDistance < 24.0D ? 12 : (cameraDistance < 48.0D ? 9 : 6);
      int sparseBands = cameraDistance < 24.0D ? 7 : (cameraDistance < 48.0D ? 5 : 4);
      // The outer shell sits 11% outside the inner one and uses shell index 1, so its flow terms
      // run the opposite way; the seed offset of 701 gives it a different pattern.
      drawFlowingSphere(stack, buffer.getBuffer(SPARSE_IRON_SAND_RENDER), center, radius * 1.11F, time * -0.84F, seed + 701, 1, sparsePanels, sparseBands, FULL_TEXTURE);
   }

   private static void drawLayeredImpact(MatrixStack stack, IRenderTypeBuffer buffer, Vector3d center, float progress, float time, int seed, double cameraDistance) {
      // Expands over the first 68% of progress and collapses over the last 34%, with a small
      // overlap; both phases use smootherstep so the size starts and stops with zero speed.
      float expand = smootherstep(MathHelper.func_76131_a(progress / 0.68F, 0.0F, 1.0F));
      float collapse = 1.0F - smootherstep(MathHelper.func_76131_a((progress - 0.66F) / 0.34F, 0.0F, 1.0F));
      // At progress 0 the radius is 0.3, at 0.34 expand is 0.5, giving 1.725, and at 1.0 collapse
      // is 0, so the radius reaches 0.
      float radius = (0.3F + expand * 2.85F) * collapse;
      // Skips drawing once the shell has shrunk to almost nothing, including the finished state
      // where the radius is exactly 0.
      if (radius > 0.025F) {
         // Lifts the shell by 6% of its radius.
         Vector3d shellCenter = center.func_72441_c(0.0D, (double)radius * 0.06D, 0.0D);
         int densePanels = cameraDistance < 26.0D ? 20 : (cameraDistance < 52.0D ? 16 : 10);
         int denseBands = cameraDistance < 26.0D ? 12 : (cameraDistance < 52.0D ? 9 : 6);
         // A warp scale of 0.42 (0.34 for the outer shell) keeps the large impact shells closer to
         // round than the 1.0 used by the smaller spheres.
         drawFlowingSphere(stack, buffer.getBuffer(IRON_SAND_RENDER), shellCenter, radius, time * 1.18F, seed, 0, densePanels, denseBands, FULL_TEXTURE, 0.42F);
         int sparsePanels = cameraDistance < 26.0D ? 14 : (cameraDistance < 52.0D ? 10 : 8);
         int sparseBands = cameraDistance < 26.0D ? 8 : (cameraDistance < 52.0D ? 6 : 5);
         drawFlowingSphere(stack, buffer.getBuffer(SPARSE_IRON_SAND_RENDER), shellCenter, radius * 1.14F, time * -0.82F, seed + 907, 1, sparsePanels, sparseBands, FULL_TEXTURE, 0.34F);
      }
   }

   /**
    * Overload that applies the full geometry warp.
    */
   private static void drawFlowingSphere(MatrixStack stack, IVertexBuilder builder, Vector3d center, float radius, float time, int seed, int shell, int panels, int bands, AtlasRegion region) {
      drawFlowingSphere(stack, builder, center, radius, time, seed, shell, panels, bands, region, 1.0F);
   }

   /**
    * geometryWarpScale multiplies every wobble term in spherePoint, but not the steady longitude
    * drift.
    */
   private static void drawFlowingSphere(MatrixStack stack, IVertexBuilder builder, Vector3d center, float radius, float time, int seed, int shell, int panels, int bands, AtlasRegion region, float geometryWarpScale) {
      for(int band = 0; band < bands; ++band) {
         // Bands split latitude evenly from -π/2 at the bottom to π/2 at the top; with 10 bands
         // each spans π/10.
         double latitude0 = -1.5707963267948966D + 3.141592653589793D * (double)band / (double)bands;
         double latitude1 = -1.5707963267948966D + 3.141592653589793D * (double)(band + 1) / (double)bands;

         for(int panel = 0; panel < panels; ++panel) {
            // Panels split longitude evenly over 0 to 2π.
            double longitude0 = 6.283185307179586D * (double)panel / (double)panels;
            double longitude1 = 6.283185307179586D * (double)(panel + 1) / (double)panels;
            // Neighboring cells recompute their shared corners from identical angles and get
            // identical points, so no gaps open between cells.
            Vector3d p0 = spherePoint(center, radius, latitude0, longitude0, time, seed, shell, geometryWarpScale);
            Vector3d p1 = spherePoint(center, radius, latitude0, longitude1, time, seed, shell, geometryWarpScale);
            Vector3d p2 = spherePoint(center, radius, latitude1, longitude1, time, seed, shell, geometryWarpScale);
            Vector3d p3 = spherePoint(center, radius, latitude1, longitude0, time, seed, shell, geometryWarpScale);
            // Corners go around the cell: (lat0, lon0), (lat0, lon1), (lat1, lon1), (lat1, lon0).
            drawContinuousSphereQuad(stack, builder, p0, p1, p2, p3, latitude0, longitude0, latitude1, longitude1, time, seed, shell, region);
         }
      }
   }

   private static void drawContinuousSphereQuad(MatrixStack stack, IVertexBuilder builder, Vector3d p0, Vector3d p1, Vector3d p2, Vector3d p3, double latitude0, double longitude0, double latitude1, double longitude1, float time, int seed, int shell, AtlasRegion region) {
      // Texture coordinates come from the undistorted angles, not the warped positions, so the
      // texture slides across the moving geometry. U is left unclamped because it passes 1 as
      // longitude nears 2π and as the drift accumulates.
      float u00 = region.uUnclamped(sphereTextureU(latitude0, longitude0, time, seed, shell));
      float v00 = region.v(sphereTextureV(latitude0, longitude0, time, seed, shell));
      float u10 = region.uUnclamped(sphereTextureU(latitude0, longitude1, time, seed, shell));
      float v10 = region.v(sphereTextureV(latitude0, longitude1, time, seed, shell));
      float u11 = region.uUnclamped(sphereTextureU(latitude1, longitude1, time, seed, shell));
      float v11 = region.v(sphereTextureV(latitude1, longitude1, time, seed, shell));
      float u01 = region.uUnclamped(sphereTextureU(latitude1, longitude0, time, seed, shell));
      float v01 = region.v(sphereTextureV(latitude1, longitude0, time, seed, shell));
      // Pose and normal matrices are read once per quad and shared by its four vertices.
      Matrix4f matrix = stack.func_227866_c_().func_227870_a_();
      Matrix3f normal = stack.func_227866_c_().func_227872_b_();
      vertex(builder, matrix, normal, p0, u00, v00);
      vertex(builder, matrix, normal, p1, u10, v10);
      vertex(builder, matrix, normal, p2, u11, v11);
      vertex(builder, matrix, normal, p3, u01, v01);
   }

   private static float sphereTextureU(double latitude, double longitude, float time, int seed, int shell) {
      // Even shells drift one way and odd shells the other.
      double direction = shell % 2 == 0 ? 1.0D : -1.0D;
      double phase = (double)seed * 0.009D + (double)shell * 0.67D;
      // Base U is longitude / 2π, so one turn spans the texture once; it then drifts 0.018 per
      // tick and wobbles by at most 0.018 + 0.0072.
      return (float)(longitude / 6.283185307179586D + (double)time * 0.018D * direction + Math.sin(latitude * 3.4D + (double)time * 0.21D * direction + phase) * 0.018D + Math.sin(longitude * 2.0D - latitude * 1.5D - (double)time * 0.13D + phase) * 0.0072D);
   }

   private static float sphereTextureV(double latitude, double longitude, float time, int seed, int shell) {
      double direction = shell % 2 == 0 ? 1.0D : -1.0D;
      double phase = (double)seed * 0.013D + (double)shell * 0.51D;
      // Base V maps latitude -π/2..π/2 onto 0..1 and adds a wobble of at most 0.0208 + 0.0096,
      // then clamps so the poles never wrap.
      return MathHelper.func_76131_a((float)((latitude + 1.5707963267948966D) / Math.PI + Math.sin(longitude * 3.0D - (double)time * 0.19D * direction + phase) * 0.0208D + Math.cos(latitude * 4.0D + longitude - (double)time * 0.11D + phase) * 0.0096D), 0.0F, 1.0F);
   }

   private static Vector3d spherePoint(Vector3d center, float radius, double latitude, double longitude, float time, int seed, int shell, float geometryWarpScale) {
      double direction = shell % 2 == 0 ? 1.0D : -1.0D;
      double phase = (double)seed * 0.011D + (double)shell * 0.73D;
      // Longitude drifts 0.052 rad per tick, reversed for odd shells, and both angles get sine
      // wobble scaled by geometryWarpScale; at scale 0 only the drift remains and the sphere is
      // round.
      double flowedLongitude = longitude + (double)time * 0.052D * direction + Math.sin(latitude * 3.7D - (double)time * 0.31D + phase) * 0.22D * (double)geometryWarpScale + Math.sin(longitude * 2.0D + latitude * 2.5D + (double)time * 0.17D * direction + phase) * 0.055D * (double)geometryWarpScale;
      double flowedLatitude = latitude + Math.sin(longitude * 3.0D + (double)time * 0.27D * direction + phase) * 0.085D * (double)geometryWarpScale + Math.cos(latitude * 4.0D - longitude * 1.5D - (double)time * 0.19D + phase) * 0.035D * (double)geometryWarpScale;
      // Radius multiplier from three sine waves; at scale 1 it stays within 1 ± 0.179 (0.105 +
      // 0.052 + 0.022), so a radius of 1 varies from 0.821 to 1.179.
      double warp = 1.0D + Math.sin(flowedLongitude * 4.0D + flowedLatitude * 5.0D + (double)time * 0.34D + phase) * 0.105D * (double)geometryWarpScale + Math.cos(flowedLongitude * 7.0D - flowedLatitude * 3.0D - (double)time * 0.24D + phase) * 0.052D * (double)geometryWarpScale + Math.sin(flowedLongitude * 11.0D + flowedLatitude * 7.0D + (double)time * 0.18D + phase) * 0.022D * (double)geometryWarpScale;
      double cosLatitude = Math.cos(flowedLatitude);
      // Spherical to Cartesian with Y up.
      return center.func_72441_c(Math.cos(flowedLongitude) * cosLatitude * (double)radius * warp, Math.sin(flowedLatitude) * (double)radius * warp, Math.sin(flowedLongitude) * cosLatitude * (double)radius * warp);
   }

   private static void drawSpinningPyramid(MatrixStack stack, IVertexBuilder builder, Vector3d center, Vector3d direction, float length, float radius, float time, int seed, AtlasRegion region) {
      Vector3d forward = normalize(direction, new Vector3d(0.0D, 0.0D, 1.0D));
      // Horizontal vector perpendicular to forward; when forward points straight up or down it is
      // zero and falls back to +X.
      Vector3d baseRight = normalize(new Vector3d(-forward.field_72449_c, 0.0D, forward.field_72450_a), new Vector3d(1.0D, 0.0D, 0.0D));
      // Right × forward completes a frame around the pyramid's axis.
      Vector3d baseUp = normalize(baseRight.func_72431_c(forward), new Vector3d(0.0D, 1.0D, 0.0D));
      // Spins 0.42 rad per tick from a starting phase in [0, 2π] fixed by the seed.
      double spin = (double)time * 0.42D + fastRandom01(seed + 17) * 3.141592653589793D * 2.0D;
      double cosSpin = Math.cos(spin);
      double sinSpin = Math.sin(spin);
      // Rotates the base frame about forward by the spin angle.
      Vector3d right = baseRight.func_186678_a(cosSpin).func_178787_e(baseUp.func_186678_a(sinSpin));
      Vector3d up = baseUp.func_186678_a(cosSpin).func_178788_d(baseRight.func_186678_a(sinSpin));
      // Base half-width pulses by ±3.5%, so 0.82 ranges from about 0.791 to 0.849.
      float pulse = radius * (1.0F + (float)Math.sin((double)(time * 0.2F + (float)seed * 0.01F)) * 0.035F);
      // The apex sits 0.58 of the length ahead of center and the base 0.42 behind; for length 2.4
      // that is 1.392 ahead and 1.008 behind.
      Vector3d apex = center.func_178787_e(forward.func_186678_a(length * 0.58F));
      Vector3d baseCenter = center.func_178788_d(forward.func_186678_a(length * 0.42F));
      Vector3d[] base = square(baseCenter, right, up, pulse);

      for(int side = 0; side < 4; ++side) {
         int next = (side + 1) % 4;
         int packedSeed = seed * 8191 + side * 4211;
         // Each face gets its own texture offsets, drift rates and U flip from hashes of the seed
         // and side index.
         drawFlowingTriangle(stack, builder, apex, base[side], base[next], region, (float)(fastRandom01(packedSeed + 7) + (double)time * 0.064D), (float)(fastRandom01(packedSeed + 11) - (double)time * 0.057D), fastRandom01(packedSeed + 13) > 0.5D);
      }

      int baseSeed = seed * 8191 + 19001;
      // Base corners are passed in reverse, giving the cap the opposite winding to the square's
      // corner order.
      drawFlowingAtlasQuad(stack, builder, base[3], base[2], base[1], base[0], region, fastRandom01(baseSeed + 3) > 0.5D, fastRandom01(baseSeed + 5) > 0.5D, (float)(fastRandom01(baseSeed + 7) - (double)time * 0.052D), (float)(fastRandom01(baseSeed + 11) + (double)time * 0.059D), 0.68F, 0.68F);
   }

   private static Vector3d[] square(Vector3d center, Vector3d right, Vector3d up, float radius) {
      // Corners in order (+right+up), (-right+up), (-right-up), (+right-up), so consecutive
      // entries, and the last with the first, share an edge.
      return new Vector3d[]{center.func_178787_e(right.func_186678_a((double)radius)).func_178787_e(up.func_186678_a((double)radius)), center.func_178788_d(right.func_186678_a((double)radius)).func_178787_e(up.func_186678_a((double)radius)), center.func_178788_d(right.func_186678_a((double)radius)).func_178788_d(up.func_186678_a((double)radius)), center.func_178787_e(right.func_186678_a((double)radius)).func_178788_d(up.func_186678_a((double)radius))};
   }

   // The render type draws quads, so the last vertex is repeated to form a triangle.
   private static void drawFlowingTriangle(MatrixStack stack, IVertexBuilder builder, Vector3d apex, Vector3d base0, Vector3d base1, AtlasRegion region, float uMotion, float vMotion, boolean flipU) {
      // A window of 62% by 74% of the region slides with the wrapped motion and never leaves
      // [0,1]; uMotion 1.25 wraps to 0.25, giving U from 0.095 to 0.715.
      float uSpan = 0.62F;
      float vSpan = 0.74F;
      float uOffset = wrap(uMotion) * (1.0F - uSpan);
      float vOffset = wrap(vMotion) * (1.0F - vSpan);
      float minU = region.u(uOffset);
      float maxU = region.u(uOffset + uSpan);
      // Apex U sits mid-window with a small ±0.02 sway.
      float centerU = region.u(uOffset + uSpan * 0.5F + (float)Math.sin((double)(uMotion + vMotion) * 3.141592653589793D * 2.0D) * 0.02F);
      float minV = region.v(vOffset);
      float maxV = region.v(vOffset + vSpan);
      // flipU mirrors the texture across the face by swapping the base corners' U.
      float leftU = flipU ? maxU : minU;
      float rightU = flipU ? minU : maxU;
      Matrix4f matrix = stack.func_227866_c_().func_227870_a_();
      Matrix3f normal = stack.func_227866_c_().func_227872_b_();
      vertex(builder, matrix, normal, apex, centerU, minV);
      vertex(builder, matrix, normal, base0, leftU, maxV);
      vertex(builder, matrix, normal, base1, rightU, maxV);
      // With the repeated vertex the fourth corner coincides with the third, so the quad collapses
      // to a triangle.
      vertex(builder, matrix, normal, base1, rightU, maxV);
   }

   private static void drawQuad(MatrixStack stack, IVertexBuilder builder, Vector3d p0, Vector3d p1, Vector3d p2, Vector3d p3, float u0, float u1, float v0, float v1) {
      Matrix4f matrix = stack.func_227866_c_().func_227870_a_();
      Matrix3f normal = stack.func_227866_c_().func_227872_b_();
      vertex(builder, matrix, normal, p0, u0, v1);
      vertex(builder, matrix, normal, p1, u1, v1);
      vertex(builder, matrix, normal, p2, u1, v0);
      vertex(builder, matrix, normal, p3, u0, v0);
   }

   private static void drawFlowingAtlasQuad(MatrixStack stack, IVertexBuilder builder, Vector3d p0, Vector3d p1, Vector3d p2, Vector3d p3, AtlasRegion region, boolean flipU, boolean flipV, float uMotion, float vMotion, float uSpan, float vSpan) {
      // Spans are clamped to 0.18..0.88; the 0.68 used by the pyramid base passes unchanged, which
      // leaves offsets in [0, 0.32].
      float safeUSpan = MathHelper.func_76131_a(uSpan, 0.18F, 0.88F);
      float safeVSpan = MathHelper.func_76131_a(vSpan, 0.18F, 0.88F);
      float uOffset = wrap(uMotion) * (1.0F - safeUSpan);
      float vOffset = wrap(vMotion) * (1.0F - safeVSpan);
      float localU0 = flipU ? uOffset + safeUSpan : uOffset;
      float localU1 = flipU ? uOffset : uOffset + safeUSpan;
      float localV0 = flipV ? vOffset + safeVSpan : vOffset;
      float localV1 = flipV ? vOffset : vOffset + safeVSpan;
      // Waves of at most 0.022 move each corner by a different fraction, so the mapping shears
      // rather than shifts; region.u and region.v then clamp the results into the region.
      float waveU = (float)Math.sin((double)(uMotion * 1.7F + vMotion * 0.8F) * 3.141592653589793D * 2.0D) * 0.022F;
      float waveV = (float)Math.cos((double)(vMotion * 1.5F - uMotion * 0.6F) * 3.141592653589793D * 2.0D) * 0.022F;
      Matrix4f matrix = stack.func_227866_c_().func_227870_a_();
      Matrix3f normal = stack.func_227866_c_().func_227872_b_();
      vertex(builder, matrix, normal, p0, region.u(localU0 + waveU), region.v(localV1 - waveV * 0.35F));
      vertex(builder, matrix, normal, p1, region.u(localU1 + waveU * 0.25F), region.v(localV1 + waveV));
      vertex(builder, matrix, normal, p2, region.u(localU1 - waveU), region.v(localV0 + waveV * 0.25F));
      vertex(builder, matrix, normal, p3, region.u(localU0 - waveU * 0.25F), region.v(localV0 - waveV));
   }

   private static void vertex(IVertexBuilder builder, Matrix4f matrix, Matrix3f normal, Vector3d point, float u, float v) {
      // Every vertex is white and opaque, with no overlay, full-bright light and the same upward
      // normal passed through the normal matrix, so all faces get the same normal.
      builder.func_227888_a_(matrix, (float)point.field_72450_a, (float)point.field_72448_b, (float)point.field_72449_c).func_225586_a_(255, 255, 255, 255).func_225583_a_(u, v).func_227891_b_(OverlayTexture.field_229196_a_).func_227886_a_(15728880).func_227887_a_(normal, 0.0F, 1.0F, 0.0F).func_181675_d();
   }

   private static float wrap(float value) {
      // Fractional part in [0,1), negatives included: -0.3 gives 0.7.
      return value - (float)Math.floor((double)value);
   }

   private static float smootherstep(float value) {
      float clamped = MathHelper.func_76131_a(value, 0.0F, 1.0F);
      // 6t^5 − 15t^4 + 10t^3: gives 0 at 0, 0.5 at 0.5 and 1 at 1, with zero first and second
      // derivatives at both ends.
      return clamped * clamped * clamped * (clamped * (clamped * 6.0F - 15.0F) + 10.0F);
   }

   // Integer hash of the seed mapped to [0, 1].
   private static double fastRandom01(int seed) {
      int value = seed;
      value ^= value >>> 16;
      // Multiplications overflow and wrap in int arithmetic as part of the mixing; the same seed
      // always gives the same value, so seeded phases hold steady from frame to frame.
      value *= 2146121005;
      value ^= value >>> 15;
      value *= -2073254261;
      value ^= value >>> 16;
      // Low 24 bits divided by 2^24 − 1, so both 0 and 1 can occur.
      return (double)(value & 16777215) / 1.6777215E7D;
   }

   private static Vector3d normalize(Vector3d value, Vector3d fallback) {
      // A null vector, or one with squared length under 1e-8, is replaced by the normalized
      // fallback.
      return value != null && !(value.func_189985_c() < 1.0E-8D) ? value.func_72432_b() : fallback.func_72432_b();
   }

   private static Vector3d interpolatedPosition(Entity entity, float partialTicks) {
      // Blends the last-tick and current positions by the partial tick; previous x 10, current x
      // 11 and partial tick 0.25 give 10.25.
      return new Vector3d(MathHelper.func_219803_d(partialTicks, entity.field_70142_S, entity.func_226277_ct_()), MathHelper.func_219803_d(partialTicks, entity.field_70137_T, entity.func_226278_cu_()), MathHelper.func_219803_d(partialTicks, entity.field_70136_U, entity.func_226281_cx_()));
   }

   private static Vector3d predictProjectilePosition(MagnetJutsuEntities.IronSandAssaultEntity entity, int index, float partialTicks) {
      Vector3d current = entity.getProjectilePosition(index);
      // Constructs that are not flying are drawn exactly where the entity reports them.
      if (!entity.isConstructFlying(index)) {
         return current;
      } else {
         Vector3d remaining = entity.getEndpoint().func_178788_d(current);
         double distance = remaining.func_72433_c();
         // Already at the endpoint, so nothing is extrapolated and no division by a near-zero
         // distance happens.
         if (distance <= 1.0E-6D) {
            return current;
         } else {
            // Leads the reported position toward the endpoint by up to 1.2 blocks times the
            // partial tick and never past it: at distance 5 and partial tick 0.5 the step is 0.6,
            // while at distance 0.3 it is 0.3 and lands on the endpoint.
            double visualStep = Math.min(distance, 1.2D * (double)MathHelper.func_76131_a(partialTicks, 0.0F, 1.0F));
            return current.func_178787_e(remaining.func_186678_a(visualStep / distance));
         }
      }
   }

   // Eases the drawn origin toward the entity position; snaps on large jumps or after a gap in updates.
   private static Vector3d smoothRenderOrigin(Map<Integer, MagnetJutsuEntityRenderer.SmoothedRenderOrigin> origins, int key, Vector3d target, long worldTime) {
      MagnetJutsuEntityRenderer.SmoothedRenderOrigin smoothed = origins.get(key);
      // An entry counts as fresh if it was seen within 4 ticks; a missing or stale entry restarts
      // at the target.
      if (smoothed != null && worldTime - smoothed.lastSeenWorldTime <= 4L) {
         double distance = smoothed.origin.func_72438_d(target);
         // Jumps over 4.5 blocks snap instead of gliding.
         if (distance > 4.5D) {
            smoothed.origin = target;
         } else {
            // Each call moves 46% of the way, or 64% when more than 1.15 blocks behind; 1 block
            // behind leaves 0.54 after one call and about 0.29 after two.
            double factor = distance > 1.15D ? 0.64D : 0.46D;
            smoothed.origin = smoothed.origin.func_178787_e(target.func_178788_d(smoothed.origin).func_186678_a(factor));
         }

         // Refreshing the timestamp keeps the entry fresh and out of the pruning.
         smoothed.lastSeenWorldTime = worldTime;
         return smoothed.origin;
      } else {
         // Replaces any stale entry under the same id.
         origins.put(key, new MagnetJutsuEntityRenderer.SmoothedRenderOrigin(target, worldTime));
         return target;
      }
   }

   private static void cleanupRenderOrigins(Map<Integer, MagnetJutsuEntityRenderer.SmoothedRenderOrigin> origins, long worldTime) {
      // Skipped when the time is 0, the value used when there is no world.
      if (worldTime > 0L) {
         // Entries not rendered for over 60 ticks are dropped, so ids of entities that are gone do
         // not pile up.
         origins.entrySet().removeIf((entry) -> {
            return worldTime - ((MagnetJutsuEntityRenderer.SmoothedRenderOrigin)entry.getValue()).lastSeenWorldTime > 60L;
         });
      }
   }

   private static double cameraDistance(Entity entity) {
      Entity camera = Minecraft.func_71410_x().func_175606_aa();
      // Distance from the view entity; 0 when there is none, which selects the highest detail.
      return camera == null ? 0.0D : camera.func_70032_d(entity);
   }

   /**
    * The private constructor only satisfies RenderType's and is not called here; the factory and
    * the state constants are used as inherited members through this subclass.
    */
   private static final class MagnetRenderTypes extends RenderType {
      private MagnetRenderTypes(String name, VertexFormat format, int drawMode, int bufferSize, boolean delegate, boolean sorting, Runnable setup, Runnable clear) {
         super(name, format, drawMode, bufferSize, delegate, sorting, setup, clear);
      }

      private static RenderType opaqueCutout(String name, ResourceLocation texture) {
         // Quads (draw mode 7), matching the four vertices each helper emits, with a 65536 buffer
         // size and a texture state that has blur and mipmapping off.
         return func_228633_a_(name, DefaultVertexFormats.field_227849_i_, 7, 65536, true, false, RenderType.State.func_228694_a_().func_228724_a_(new RenderState.TextureState(texture, false, false)).func_228726_a_(field_228510_b_).func_228716_a_(field_228533_y_).func_228713_a_(field_228517_i_).func_228714_a_(field_228491_A_).func_228719_a_(field_228529_u_).func_228722_a_(field_228531_w_).func_228727_a_(field_228495_E_).func_228728_a_(true));
      }
   }

   private static final class SmoothedRenderOrigin {
      /**
       * Last drawn origin, moved toward the entity on each call.
       */
      private Vector3d origin;
      /**
       * World time of the last update; drives both the 4-tick freshness check and the 60-tick
       * pruning.
       */
      private long lastSeenWorldTime;

      private SmoothedRenderOrigin(Vector3d origin, long lastSeenWorldTime) {
         this.origin = origin;
         this.lastSeenWorldTime = lastSeenWorldTime;
      }
   }

   /**
    * Sub-rectangle of a texture: local 0..1 coordinates map onto u0..u1 and v0..v1.
    */
   private static final class AtlasRegion {
      private final float u0;
      private final float v0;
      private final float u1;
      private final float v1;

      private AtlasRegion(float u0, float v0, float u1, float v1) {
         this.u0 = u0;
         this.v0 = v0;
         this.u1 = u1;
         this.v1 = v1;
      }

      private float u(float local) {
         // Clamps local to [0,1] first, so the result never leaves the region.
         return this.u0 + (this.u1 - this.u0) * MathHelper.func_76131_a(local, 0.0F, 1.0F);
      }

      private float uUnclamped(float local) {
         // No clamp, so values past 1 extend beyond u1 at the same rate; the sphere uses this so U
         // keeps growing with longitude and drift.
         return this.u0 + (this.u1 - this.u0) * local;
      }

      private float v(float local) {
         return this.v0 + (this.v1 - this.v0) * MathHelper.func_76131_a(local, 0.0F, 1.0F);
      }
   }
}
