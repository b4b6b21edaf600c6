/*
 * Renders a mist entity as many billboard smoke puffs, with no model. The render method picks a
 * dome layout for small radii or a ring-and-canopy layout for large ones. When the camera is near,
 * it adds wisps pinned to a world grid around the camera. Puff positions come from random01 seeded
 * by the entity id, so they keep the same layout every frame while age turns and breathes them. A
 * per-call Puff collects every puff grouped by the smoke frame SkilledMistSmokePresentation picks,
 * and flush then draws each group through its own buffer.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.iceeramen.systems.jutsu.HiddenMistEntities;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.culling.ClippingHelper;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.client.renderer.texture.AtlasTexture;
import net.minecraft.client.world.ClientWorld;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.gen.Heightmap;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ModelRegistryEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.client.registry.RenderingRegistry;

@OnlyIn(Dist.CLIENT)
public final class HiddenMistRenderer extends EntityRenderer<HiddenMistEntities.HiddenMistEntity> {
   private static final int WALL_PUFFS = 260;
   private static final int CANOPY_PUFFS = 140;
   private static final double CELL = 4.0;
   private static final double LOCAL_RADIUS = 16.0;
   private static final int PUFFS_PER_CELL = 3;
   static final float COMPACT_RADIUS = 12.0F;
   private static final int DOME_PUFFS = 150;
   private static final int CORE_PUFFS = 26;
   private static final int SKIRT_PUFFS = 34;

   private HiddenMistRenderer(EntityRendererManager manager) {
      super(manager);
      // Zero shadow size, so the entity casts no shadow.
      this.field_76989_e = 0.0F;
   }

   public boolean func_225626_a_(HiddenMistEntities.HiddenMistEntity entity, ClippingHelper camera, double camX, double camY, double camZ) {
      // Only the entity's own squared-distance range check decides visibility; the frustum
      // argument is never consulted, so the mist still draws when its bounding box is off screen.
      return entity.func_70112_a(entity.func_70092_e(camX, camY, camZ));
   }

   public void func_225623_a_(HiddenMistEntities.HiddenMistEntity entity, float yaw, float partialTicks, MatrixStack stack, IRenderTypeBuffer buffer, int packedLight) {
      // Nearly invisible mist is skipped before any puff is built.
      float density = entity.getDensity(partialTicks);
      ClientWorld world = Minecraft.func_71410_x().field_71441_e;
      if (!(density <= 0.01F) && world != null) {
         float age = entity.field_70173_aa + partialTicks;
         float radius = entity.getRadius();
         float growth = SkilledMistSmokePresentation.scaleGrowth(age, 24.0F);
         int tint = entity.getTint();
         // The tint is unpacked as 0xRRGGBB, and the entity id is the seed, so each mist entity
         // gets its own fixed layout.
         HiddenMistRenderer.Puff puff = new HiddenMistRenderer.Puff(
            stack,
            buffer,
            entity.func_213303_ch(),
            Minecraft.func_71410_x().field_71460_t.func_215316_n().func_216785_c(),
            tint >> 16 & 0xFF,
            tint >> 8 & 0xFF,
            tint & 0xFF,
            entity.func_145782_y(),
            age,
            world
         );
         double spread = radius * growth;
         // Radius 12 or less gives the compact dome; anything larger gives the arena fog.
         if (radius <= COMPACT_RADIUS) {
            renderCompactDome(puff, spread, radius, growth, density);
         } else {
            renderArenaFog(puff, entity, spread, growth, density);
         }

         Vector3d local = puff.camera.func_178788_d(puff.origin);
         // Wisps are added only when the camera is horizontally within radius + 16 of the center;
         // both branches end with flush, which does the actual drawing.
         if (!(local.field_72450_a * local.field_72450_a + local.field_72449_c * local.field_72449_c > (radius + LOCAL_RADIUS) * (radius + LOCAL_RADIUS))) {
            renderLocalWisps(puff, spread, radius, growth, density);
            puff.flush();
         } else {
            puff.flush();
         }
      }
   }

   private static void renderCompactDome(HiddenMistRenderer.Puff puff, double spread, float radius, float growth, float density) {
      // Dome height is 0.82 of the radius. With radius 10 and growth 1 it is 8.2, so h = 0.5 lifts
      // a puff to 4.1 + 0.4 = 4.5.
      double height = radius * 0.82;

      for (int i = 0; i < DOME_PUFFS; i++) {
         double angle = random01(puff.seed, i, 11.0) * Math.PI * 2.0 + puff.age * 0.0015;
         // The 1.35 power pushes more puffs toward the base.
         double h = Math.pow(random01(puff.seed, i, 13.0), 1.35) * 0.96;
         // sqrt(1 - h²) narrows the ring as puffs rise, which traces a dome; for h = 0.5 the base
         // factor is 0.866, scaled by 0.8..1.04.
         double shell = Math.sqrt(Math.max(0.0, 1.0 - h * h)) * (0.8 + random01(puff.seed, i, 17.0) * 0.24);
         double breathe = 1.0 + Math.sin(puff.age * 0.045 + i * 1.7) * 0.025;
         double ring = spread * shell * breathe;
         double lift = h * height * growth + 0.4;
         float size = (float)(radius * (0.24 + random01(puff.seed, i, 19.0) * 0.16)) * growth;
         float alpha = density * 0.46F * (0.6F + (float)random01(puff.seed, i, 23.0) * 0.4F);
         puff.draw(Math.cos(angle) * ring, lift, Math.sin(angle) * ring, size, alpha, i);
      }

      for (int i = 0; i < CORE_PUFFS; i++) {
         double angle = random01(puff.seed, i, 29.0) * Math.PI * 2.0 - puff.age * 0.001;
         double distance = Math.sqrt(random01(puff.seed, i, 31.0)) * spread * 0.55;
         double lift = 0.6 + random01(puff.seed, i, 37.0) * height * 0.6 * growth;
         float size = (float)(radius * (0.34 + random01(puff.seed, i, 41.0) * 0.14)) * growth;
         float alpha = density * 0.34F * (0.6F + (float)random01(puff.seed, i, 43.0) * 0.4F);
         // Core indices run 150..175 after the dome's 0..149, so each puff passes a distinct index
         // to frame selection.
         puff.draw(Math.cos(angle) * distance, lift, Math.sin(angle) * distance, size, alpha, DOME_PUFFS + i);
      }

      for (int i = 0; i < SKIRT_PUFFS; i++) {
         // Angles are spread evenly over 34 slots, each jittered by up to 0.7 of a slot. The 34
         // and the 176 index offset below must follow SKIRT_PUFFS and DOME_PUFFS + CORE_PUFFS.
         double angle = Math.PI * 2.0 * (i + random01(puff.seed, i, 47.0) * 0.7) / 34.0 + puff.age * 0.002;
         double ring = spread * (0.92 + random01(puff.seed, i, 53.0) * 0.16);
         double lift = 0.25 + random01(puff.seed, i, 59.0) * 0.5;
         float size = (float)(radius * (0.13 + random01(puff.seed, i, 61.0) * 0.08)) * growth;
         float alpha = density * 0.36F * (0.55F + (float)random01(puff.seed, i, 67.0) * 0.45F);
         puff.draw(Math.cos(angle) * ring, lift, Math.sin(angle) * ring, size, alpha, 176 + i);
      }
   }

   private static void renderArenaFog(HiddenMistRenderer.Puff puff, HiddenMistEntities.HiddenMistEntity entity, double spread, float growth, float density) {
      for (int i = 0; i < WALL_PUFFS; i++) {
         double angle = random01(puff.seed, i, 11.0) * Math.PI * 2.0 + puff.age * 0.0008;
         // The wall sits in a thin ring at 0.86 to 1.0 of the spread; the 1.4 power keeps most of
         // it low.
         double ring = spread * (0.86 + random01(puff.seed, i, 13.0) * 0.14);
         double lift = Math.pow(random01(puff.seed, i, 17.0), 1.4) * entity.heightAbove();
         float size = (2.6F + (float)random01(puff.seed, i, 19.0) * 2.4F) * growth;
         float alpha = density * 0.5F * (0.55F + (float)random01(puff.seed, i, 23.0) * 0.45F);
         puff.draw(Math.cos(angle) * ring, lift, Math.sin(angle) * ring, size, alpha, i);
      }

      for (int i = 0; i < CANOPY_PUFFS; i++) {
         // The square root spreads canopy puffs evenly over the disk's area rather than crowding
         // the center.
         double distance = Math.sqrt(random01(puff.seed, i, 29.0)) * spread * 0.9;
         double angle = random01(puff.seed, i, 31.0) * Math.PI * 2.0 - puff.age * 0.0006;
         double lift = 1.5 + random01(puff.seed, i, 37.0) * (entity.heightAbove() - 1.0);
         float size = (3.2F + (float)random01(puff.seed, i, 41.0) * 3.0F) * growth;
         float alpha = density * 0.3F * (0.5F + (float)random01(puff.seed, i, 43.0) * 0.5F);
         puff.draw(Math.cos(angle) * distance, lift, Math.sin(angle) * distance, size, alpha, WALL_PUFFS + i);
      }
   }

   private static void renderLocalWisps(HiddenMistRenderer.Puff puff, double spread, float radius, float growth, float density) {
      // Grid cells of 4 blocks covering the camera ±16; this gives up to 9×9 cells and 243
      // candidate wisps.
      int minX = MathHelper.func_76128_c((puff.camera.field_72450_a - LOCAL_RADIUS) / CELL);
      int maxX = MathHelper.func_76128_c((puff.camera.field_72450_a + LOCAL_RADIUS) / CELL);
      int minZ = MathHelper.func_76128_c((puff.camera.field_72449_c - LOCAL_RADIUS) / CELL);
      int maxZ = MathHelper.func_76128_c((puff.camera.field_72449_c + LOCAL_RADIUS) / CELL);
      // Wisp indices start at 400, above every index the layouts above use (up to 399).
      int index = 400;

      for (int cx = minX; cx <= maxX; cx++) {
         for (int cz = minZ; cz <= maxZ; cz++) {
            for (int k = 0; k < PUFFS_PER_CELL; k++) {
               // The salt depends only on the cell, slot and seed, so each wisp stays fixed in the
               // world while the camera moves.
               int salt = cx * 73856093 ^ cz * 19349663 ^ k * 83492791 ^ puff.seed;
               double wx = (cx + random01(salt, k, 47.0)) * CELL + Math.sin(puff.age * 0.01 + salt) * 0.5;
               double wz = (cz + random01(salt, k, 53.0)) * CELL + Math.cos(puff.age * 0.012 + salt) * 0.5;
               double dx = wx - puff.origin.field_72450_a;
               double dz = wz - puff.origin.field_72449_c;
               // Wisps outside the mist's current horizontal spread are dropped.
               if (!(dx * dx + dz * dz > spread * spread)) {
                  double toCamera = Math.sqrt((wx - puff.camera.field_72450_a) * (wx - puff.camera.field_72450_a)
                     + (wz - puff.camera.field_72449_c) * (wz - puff.camera.field_72449_c));
                  if (!(toCamera > LOCAL_RADIUS)) {
                     // near fades from 0 at 1.2 blocks to 1 at 4.2, e.g. 2.7 blocks gives 0.5. far
                     // fades from 1 at 10 blocks to 0 at 16, e.g. 13 gives 0.5.
                     float near = (float)MathHelper.func_151237_a((toCamera - 1.2) / 3.0, 0.0, 1.0);
                     float far = (float)MathHelper.func_151237_a((LOCAL_RADIUS - toCamera) / 6.0, 0.0, 1.0);
                     double lift = 0.3 + random01(salt, k, 59.0) * 3.6;
                     float size = (1.6F + (float)random01(salt, k, 61.0) * 1.6F) * growth;
                     float alpha = density * 0.52F * near * far;
                     // The wisp coordinates are already world positions, so drawWorld is used
                     // rather than draw.
                     puff.drawWorld(wx, lift, wz, size, alpha, index++);
                  }
               }
            }
         }
      }
   }

   public ResourceLocation func_110775_a(HiddenMistEntities.HiddenMistEntity entity) {
      return AtlasTexture.field_110575_b;
   }

   // Deterministic pseudo-random value in [0, 1) from seed, index and salt.
   private static double random01(int seed, int index, double salt) {
      double value = Math.sin(seed * 12.9898 + index * 78.233 + salt * 37.719) * 43758.5453;
      return value - Math.floor(value);
   }

   public static final class ModelRegisterHandler {
      @SubscribeEvent
      public void registerModels(ModelRegistryEvent event) {
         // The method is not static, so it runs only if an instance of this handler is registered
         // on the event bus.
         RenderingRegistry.registerEntityRenderingHandler(HiddenMistEntities.HIDDEN_MIST, manager -> new HiddenMistRenderer(manager));
      }
   }

   private static final class Puff {
      /**
       * byFrame[f] holds {x, y, z, size, alpha} entries relative to the origin for puffs using
       * smoke frame f. frameIndex[f] keeps the first puff index that used that frame, or -1 if
       * none did.
       */
      private final List<List<double[]>> byFrame = new ArrayList<>();
      private final List<Integer> frameIndex = new ArrayList<>();
      final MatrixStack stack;
      final IRenderTypeBuffer buffer;
      final Vector3d origin;
      final Vector3d camera;
      final int red;
      final int green;
      final int blue;
      final int seed;
      final float age;
      final ClientWorld world;

      /**
       * One instance serves one render call: draws fill the lists, and flush reads them without
       * clearing.
       */
      Puff(MatrixStack stack, IRenderTypeBuffer buffer, Vector3d origin, Vector3d camera, int red, int green, int blue, int seed, float age, ClientWorld world) {
         this.stack = stack;
         this.buffer = buffer;
         this.origin = origin;
         this.camera = camera;
         this.red = red;
         this.green = green;
         this.blue = blue;
         this.seed = seed;
         this.age = age;
         this.world = world;
      }

      void draw(double offsetX, double lift, double offsetZ, float size, float alpha, int index) {
         // Turns an offset from the entity into a world position before the shared path.
         this.drawWorld(this.origin.field_72450_a + offsetX, lift, this.origin.field_72449_c + offsetZ, size, alpha, index);
      }

      void drawWorld(double worldX, double lift, double worldZ, float size, float alpha, int index) {
         // Puffs too faint to see are not stored.
         if (!(alpha <= 0.004F)) {
            int ground = this.world.func_201676_a(Heightmap.Type.MOTION_BLOCKING_NO_LEAVES, MathHelper.func_76128_c(worldX), MathHelper.func_76128_c(worldZ));
            // lift is measured above the terrain height of the puff's column, so the mist follows
            // the ground. A height of 0 or below falls back to the entity's own Y.
            double base = ground <= 0 ? this.origin.field_72448_b : ground;
            Vector3d offset = new Vector3d(worldX - this.origin.field_72450_a, base + lift - this.origin.field_72448_b, worldZ - this.origin.field_72449_c);
            int frame = SkilledMistSmokePresentation.frame(this.seed, this.age, index);

            // Grows both lists up to the chosen frame, so any frame number maps to a slot.
            while (this.byFrame.size() <= frame) {
               this.byFrame.add(new ArrayList<>());
               this.frameIndex.add(-1);
            }

            if (this.frameIndex.get(frame) < 0) {
               // Only the first index per frame is kept, and flush uses it to choose that group's
               // render type.
               this.frameIndex.set(frame, index);
            }

            this.byFrame
               .get(frame)
               .add(new double[]{offset.field_72450_a, offset.field_72448_b, offset.field_72449_c, size, alpha});
         }
      }

      void flush() {
         // One buffer lookup per used frame; empty slots left by list growth are skipped.
         for (int frame = 0; frame < this.byFrame.size(); frame++) {
            List<double[]> puffs = this.byFrame.get(frame);
            if (!puffs.isEmpty()) {
               IVertexBuilder builder = this.buffer
                  .getBuffer(SkilledMistSmokePresentation.renderType(this.seed, this.age, this.frameIndex.get(frame)));

               for (double[] puff : puffs) {
                  SkilledMistSmokePresentation.drawBillboardPuff(
                     this.stack,
                     builder,
                     this.origin,
                     this.camera,
                     new Vector3d(puff[0], puff[1], puff[2]),
                     (float)puff[3],
                     this.red,
                     this.green,
                     this.blue,
                     (float)puff[4]
                  );
               }
            }
         }
      }
   }
}
