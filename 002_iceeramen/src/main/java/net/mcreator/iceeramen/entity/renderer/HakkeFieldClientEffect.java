/*
 * Draws a short-lived glowing square overlay that hugs the ground around a point on the client.
 * spawn scans the terrain once, building a Field whose Patch list holds the top faces of nearby
 * solid blocks, and adds it to the shared FIELDS list. Each client tick drops stale Fields. Each
 * frame, render grows the square with drawProgress, fades it with alpha and emits one quad per
 * Patch through the additive render type built by FieldRenderType. All state lives in the static
 * FIELDS list, oldest first, touched only from client event handlers.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderState;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.client.world.ClientWorld;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.shapes.VoxelShape;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderWorldLastEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "iceeramen", value = Dist.CLIENT)
public final class HakkeFieldClientEffect {
   /**
    * 16 + 52 + 12 = 80. drawProgress, alpha and tick use these values as literals, so they must
    * be changed together.
    */
   public static final int DRAW_TICKS = 16;
   /**
    * Full-alpha span between the draw-in and the fade.
    */
   private static final int HOLD_TICKS = 52;
   private static final int FADE_TICKS = 12;
   private static final int LIFETIME = 80;
   /**
    * Cap on live fields; spawn evicts the oldest to stay within it.
    */
   private static final int MAX_FIELDS = 8;
   private static final int RED = 176;
   private static final int GREEN = 222;
   private static final int BLUE = 255;
   private static final ResourceLocation TEXTURE = new ResourceLocation("iceeramen", "textures/jutsu/hyuga/hakke_field.png");
   private static final RenderType RENDER = HakkeFieldClientEffect.FieldRenderType.glowing("iceeramen_hakke_field", TEXTURE);
   /**
    * Insertion-ordered, so index 0 is always the oldest field; spawn's eviction depends on this.
    */
   private static final List<HakkeFieldClientEffect.Field> FIELDS = new ArrayList<>();

   private HakkeFieldClientEffect() {
   }

   public static void spawn(ClientWorld world, Vector3d center, float radius) {
      if (world != null && center != null) {
         // Rejects NaN or infinite input before it reaches the block scan below, whose loop bounds
         // come from these values.
         if (Double.isFinite(center.field_72450_a) && Double.isFinite(center.field_72448_b) && Double.isFinite(center.field_72449_c) && Float.isFinite(radius)) {
            // The radius is clamped to 1.5..8, which also bounds the terrain scan to at most 17×17
            // columns.
            HakkeFieldClientEffect.Field field = new HakkeFieldClientEffect.Field(world, center, MathHelper.func_76131_a(radius, 1.5F, 8.0F));
            // A field with no ground patches would draw nothing, so it is neither stored nor
            // allowed to evict an older one.
            if (!field.patches.isEmpty()) {
               if (FIELDS.size() >= MAX_FIELDS) {
                  FIELDS.remove(0);
               }

               FIELDS.add(field);
            }
         }
      }
   }

   /**
    * Quadratic ease-out from 0 to 1 over the draw ticks: age 8 gives t = 0.5 and 1 - 0.25 = 0.75,
    * and from age 16 on it stays at 1.
    */
   static float drawProgress(float age) {
      if (age <= 0.0F) {
         return 0.0F;
      } else {
         float t = Math.min(1.0F, age / 16.0F);
         return 1.0F - (1.0F - t) * (1.0F - t);
      }
   }

   /**
    * Returns 1 up to tick 68, then falls linearly to 0 at tick 80, e.g. age 74 gives 0.5; ages
    * outside 0..80 return 0.
    */
   static float alpha(float age) {
      if (!(age < 0.0F) && !(age >= 80.0F)) {
         float fadeStart = 80.0F - 12.0F;
         if (age < fadeStart) {
            return 1.0F;
         } else {
            float fade = (age - fadeStart) / 12.0F;
            return MathHelper.func_76131_a(1.0F - fade, 0.0F, 1.0F);
         }
      } else {
         return 0.0F;
      }
   }

   @SubscribeEvent
   public static void tick(TickEvent.ClientTickEvent event) {
      if (event.phase == TickEvent.Phase.END && !FIELDS.isEmpty()) {
         ClientWorld world = Minecraft.func_71410_x().field_71441_e;
         // A null world after leaving a game still removes every field, because the != test is
         // true before the game time is read. Expired fields and fields whose start lies in the
         // future (game time went back) are dropped too.
         FIELDS.removeIf(field -> field.world != world || world.func_82737_E() - field.start >= 80L || world.func_82737_E() < field.start);
      }
   }

   @SubscribeEvent
   public static void unload(WorldEvent.Unload event) {
      // Only client-side worlds hold fields, so server unloads are ignored.
      if (event.getWorld().func_201670_d()) {
         FIELDS.removeIf(field -> field.world == event.getWorld());
      }
   }

   @SubscribeEvent
   public static void render(RenderWorldLastEvent event) {
      if (!FIELDS.isEmpty()) {
         Minecraft minecraft = Minecraft.func_71410_x();
         ClientWorld world = minecraft.field_71441_e;
         if (world != null && minecraft.func_175606_aa() != null) {
            Vector3d camera = minecraft.field_71460_t.func_215316_n().func_216785_c();
            MatrixStack stack = event.getMatrixStack();
            IRenderTypeBuffer.Impl buffers = minecraft.func_228019_au_().func_228487_b_();
            boolean rendered = false;

            for (HakkeFieldClientEffect.Field field : FIELDS) {
               // Skips fields over 96 blocks away (9216 is 96 squared) and fields from another
               // world.
               if (field.world == world && !(camera.func_72436_e(field.center) > 9216.0)) {
                  // Partial ticks make growth and fade smooth between game ticks.
                  float age = (float) (world.func_82737_E() - field.start) + event.getPartialTicks();
                  float radius = field.radius * drawProgress(age);
                  // Caps vertex alpha at 235 of 255.
                  int alpha = (int)(235.0F * alpha(age));
                  if (!(radius <= 0.001F) && alpha > 0) {
                     stack.func_227860_a_();
                     // The event's matrix stack is camera-relative, so each field is moved to its
                     // center minus the camera position; patches are stored relative to that
                     // center.
                     stack.func_227861_a_(field.center.field_72450_a - camera.field_72450_a, field.center.field_72448_b - camera.field_72448_b, field.center.field_72449_c - camera.field_72449_c);
                     IVertexBuilder builder = buffers.getBuffer(RENDER);

                     for (HakkeFieldClientEffect.Patch patch : field.patches) {
                        patch.render(stack.func_227866_c_(), builder, radius, alpha);
                     }

                     stack.func_227865_b_();
                     rendered = true;
                  }
               }
            }

            if (rendered) {
               // Draws the batched quads now, only when at least one field wrote to the buffer.
               buffers.func_228462_a_(RENDER);
            }
         }
      }
   }

   private static final class Field {
      final ClientWorld world;
      final Vector3d center;
      final float radius;
      final long start;
      final List<HakkeFieldClientEffect.Patch> patches = new ArrayList<>();

      Field(ClientWorld world, Vector3d center, float radius) {
         this.world = world;
         this.center = center;
         this.radius = radius;
         // The age in render and tick is measured from this game time.
         this.start = world.func_82737_E();
         // Columns span floor(center - r) up to ceil(center + r), exclusive. For x = 10.5 and r =
         // 2 this is 8..12, and column 8 (block faces 8..9) clips to -2..-1.5 below.
         int minX = MathHelper.func_76128_c(center.field_72450_a - radius);
         int maxX = MathHelper.func_76143_f(center.field_72450_a + radius);
         int minZ = MathHelper.func_76128_c(center.field_72449_c - radius);
         int maxZ = MathHelper.func_76143_f(center.field_72449_c + radius);
         int floor = MathHelper.func_76128_c(center.field_72448_b);
         BlockPos.Mutable pos = new BlockPos.Mutable();

         // For each column, take the top of the first solid block found scanning down near the center height.
         for (int x = minX; x < maxX; x++) {
            for (int z = minZ; z < maxZ; z++) {
               // Looks at five heights, from one block above the center's block down to three
               // below; ground outside that band gives no patch.
               for (int y = floor + 1; y >= floor - 3; y--) {
                  pos.func_181079_c(x, y, z);
                  // Stops the column at an unloaded block instead of reading its state.
                  if (!world.func_175667_e(pos)) {
                     break;
                  }

                  VoxelShape shape = world.func_180495_p(pos).func_196952_d(world, pos);
                  if (!shape.func_197766_b()) {
                     AxisAlignedBB bounds = shape.func_197752_a();
                     // Clips the block's collision box to the radius square, in center-relative
                     // coordinates.
                     float x1 = (float)Math.max(-radius, x + bounds.field_72340_a - center.field_72450_a);
                     float x2 = (float)Math.min(radius, x + bounds.field_72336_d - center.field_72450_a);
                     float z1 = (float)Math.max(-radius, z + bounds.field_72339_c - center.field_72449_c);
                     float z2 = (float)Math.min(radius, z + bounds.field_72334_f - center.field_72449_c);
                     if (x2 > x1 && z2 > z1) {
                        // The top face is raised by 0.023 so the quad sits just above the block
                        // surface rather than exactly on it.
                        this.patches.add(new HakkeFieldClientEffect.Patch(x1, x2, z1, z2, (float)(y + bounds.field_72337_e - center.field_72448_b + 0.023)));
                     }
                     break;
                  }
               }
            }
         }
      }
   }

   private static final class FieldRenderType extends RenderType {
      /**
       * Color adds onto the scene (source alpha × source plus destination), which gives the glow;
       * the clear task restores the default blend.
       */
      private static final RenderState.TransparencyState GLOW = new RenderState.TransparencyState(
         "iceeramen_hakke_field_glow",
         () -> {
            RenderSystem.enableBlend();
            RenderSystem.blendFuncSeparate(
               GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE, GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA
            );
         },
         () -> {
            RenderSystem.disableBlend();
            RenderSystem.defaultBlendFunc();
         }
      );

      private FieldRenderType(String name, VertexFormat format, int drawMode, int bufferSize, boolean useDelegate, boolean needsSorting, Runnable setupTask, Runnable clearTask) {
         super(name, format, drawMode, bufferSize, useDelegate, needsSorting, setupTask, clearTask);
      }

      /**
       * The vertex format must take position, color, texture, overlay, light and normal in the
       * order Patch.vertex writes them.
       */
      static RenderType glowing(String name, ResourceLocation texture) {
         return func_228633_a_(
            name,
            DefaultVertexFormats.field_227849_i_,
            7,
            65536,
            true,
            true,
            State.func_228694_a_()
               .func_228724_a_(new TextureState(texture, false, false))
               .func_228726_a_(GLOW)
               .func_228716_a_(field_228533_y_)
               .func_228713_a_(field_228517_i_)
               .func_228714_a_(field_228491_A_)
               .func_228719_a_(field_228528_t_)
               .func_228722_a_(field_228530_v_)
               .func_228727_a_(field_228496_F_)
               .func_228728_a_(true)
         );
      }
   }

   private static final class Patch {
      final float x1;
      final float x2;
      final float z1;
      final float z2;
      final float y;

      Patch(float x1, float x2, float z1, float z2, float y) {
         this.x1 = x1;
         this.x2 = x2;
         this.z1 = z1;
         this.z2 = z2;
         this.y = y;
      }

      void render(MatrixStack.Entry entry, IVertexBuilder builder, float radius, int alpha) {
         // Patches are clipped again to the current, still-growing radius, so the visible square
         // widens from the center during the draw-in ticks.
         float x1 = Math.max(this.x1, -radius);
         float x2 = Math.min(this.x2, radius);
         float z1 = Math.max(this.z1, -radius);
         float z2 = Math.min(this.z2, radius);
         // Patches fully outside the current square emit no vertices.
         if (!(x1 >= x2) && !(z1 >= z2)) {
            this.vertex(entry, builder, x1, z1, radius, alpha);
            this.vertex(entry, builder, x1, z2, radius, alpha);
            this.vertex(entry, builder, x2, z2, radius, alpha);
            this.vertex(entry, builder, x2, z1, radius, alpha);
         }
      }

      /**
       * Texture coordinates map -radius..radius to 0..1, with v reversed along z; x = radius gives
       * u = 1. So the texture always spans the whole current square, and the normal points
       * straight up.
       */
      void vertex(MatrixStack.Entry entry, IVertexBuilder builder, float x, float z, float radius, int alpha) {
         builder.func_227888_a_(entry.func_227870_a_(), x, this.y, z)
            .func_225586_a_(RED, GREEN, BLUE, alpha)
            .func_225583_a_(0.5F + x / (2.0F * radius), 0.5F - z / (2.0F * radius))
            .func_227891_b_(OverlayTexture.field_229196_a_)
            .func_227886_a_(15728880)
            .func_227887_a_(entry.func_227872_b_(), 0.0F, 1.0F, 0.0F)
            .func_181675_d();
      }
   }
}
