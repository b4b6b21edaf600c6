/*
 * Manages short-lived client-side shockwave spheres. `spawn` checks its input and queues an entry
 * stamped with the world's current tick. The end-of-tick handler drops entries that are expired,
 * dated in the future or from another world, and the unload handler drops entries for the
 * unloading client world. The render handler draws each live entry as a sphere that grows and
 * fades. All of these share one static list.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.world.ClientWorld;
import net.minecraft.util.math.MathHelper;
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
public final class YasakaShockwaveClientEffect {
   /**
    * Lifetime in world ticks: the tick handler removes an entry once 12 ticks have passed since it
    * started, and the renderer skips it once progress reaches 1.
    */
   private static final int LIFETIME_TICKS = 12;
   private static final List<YasakaShockwaveClientEffect.Shockwave> SHOCKWAVES = new ArrayList<>();

   private YasakaShockwaveClientEffect() {
   }

   public static void spawn(ClientWorld world, Vector3d center, float radius) {
      // Rejects null and non-finite input so that no NaN or infinite value reaches the radius or
      // the matrix translation.
      if (world == null || center == null || !Double.isFinite(center.field_72450_a)
            || !Double.isFinite(center.field_72448_b) || !Double.isFinite(center.field_72449_c)
            || !Float.isFinite(radius)) {
         return;
      }

      // Clamps the radius to the range 1 to 24, so 40 becomes 24 and 0.5 becomes 1.
      float boundedRadius = MathHelper.func_76131_a(radius, 1.0F, 24.0F);
      SHOCKWAVES.add(new YasakaShockwaveClientEffect.Shockwave(world, center, boundedRadius, world.func_82737_E()));
   }

   @SubscribeEvent
   public static void onClientTick(TickEvent.ClientTickEvent event) {
      // Pruning runs once per tick, in the END phase only.
      if (event.phase != TickEvent.Phase.END) {
         return;
      }

      ClientWorld world = Minecraft.func_71410_x().field_71441_e;
      if (world == null) {
         // With no world loaded nothing can be drawn, so every queued entry is discarded.
         SHOCKWAVES.clear();
         return;
      }

      long now = world.func_82737_E();
      Iterator<YasakaShockwaveClientEffect.Shockwave> iterator = SHOCKWAVES.iterator();
      while (iterator.hasNext()) {
         YasakaShockwaveClientEffect.Shockwave shockwave = iterator.next();
         // Removes entries from another world, entries whose start tick is after the current time
         // (for example when world time moves backwards), and entries aged 12 ticks or more.
         if (shockwave.world != world || now < shockwave.startTick
               || now - shockwave.startTick >= LIFETIME_TICKS) {
            iterator.remove();
         }
      }
   }

   @SubscribeEvent
   public static void onWorldUnload(WorldEvent.Unload event) {
      // Only client worlds can own entries, so this skips unload events for server worlds.
      if (event.getWorld().func_201670_d()) {
         SHOCKWAVES.removeIf(shockwave -> shockwave.world == event.getWorld());
      }
   }

   @SubscribeEvent
   public static void onRenderWorldLast(RenderWorldLastEvent event) {
      if (SHOCKWAVES.isEmpty()) {
         return;
      }

      Minecraft minecraft = Minecraft.func_71410_x();
      ClientWorld world = minecraft.field_71441_e;
      // Also clears the list when there is no render view entity.
      if (world == null || minecraft.func_175606_aa() == null) {
         SHOCKWAVES.clear();
         return;
      }

      Vector3d camera = minecraft.field_71460_t.func_215316_n().func_216785_c();
      MatrixStack stack = event.getMatrixStack();
      IRenderTypeBuffer.Impl buffers = minecraft.func_228019_au_().func_228487_b_();
      long now = world.func_82737_E();
      boolean rendered = false;
      for (YasakaShockwaveClientEffect.Shockwave shockwave : SHOCKWAVES) {
         if (shockwave.world != world) {
            continue;
         }
         // Partial ticks smooth the age between ticks: 3 elapsed ticks plus 0.5 gives an age of
         // 3.5 and a progress of about 0.29.
         float age = (float) (now - shockwave.startTick) + event.getPartialTicks();
         float progress = MathHelper.func_76131_a(age / LIFETIME_TICKS, 0.0F, 1.0F);
         if (progress >= 1.0F) {
            continue;
         }

         // ease-out cubic growth from 4% to full radius
         float expansion = 1.0F - (float) Math.pow(1.0F - progress, 3.0D);
         // At progress 0.5, expansion is 0.875, so the radius is 0.88 of the maximum and alpha is
         // 0.25 × 0.62 = 0.155.
         float radius = shockwave.maximumRadius * (0.04F + expansion * 0.96F);
         float fade = 1.0F - progress;
         float alpha = fade * fade * 0.62F;
         // The sphere renderer gets the camera position relative to the sphere's center.
         Vector3d cameraLocal = camera.func_178788_d(shockwave.center);
         // The push and matching pop keep this translation from leaking into the next sphere or
         // into later rendering.
         stack.func_227860_a_();
         stack.func_227861_a_(shockwave.center.field_72450_a - camera.field_72450_a,
               shockwave.center.field_72448_b - camera.field_72448_b,
               shockwave.center.field_72449_c - camera.field_72449_c);
         RinneganJutsuEntityRenderer.renderWhitePressureSphere(stack, buffers, radius, cameraLocal, alpha);
         stack.func_227865_b_();
         rendered = true;
      }
      if (rendered) {
         // Flushes the buffered geometry only if at least one sphere was drawn.
         buffers.func_228461_a_();
      }
   }

   static int activeCountForTests() {
      return SHOCKWAVES.size();
   }

   /**
    * Holds one effect's data in final fields; the stored world lets the handlers filter and
    * discard entries by world.
    */
   private static final class Shockwave {
      private final ClientWorld world;
      private final Vector3d center;
      private final float maximumRadius;
      private final long startTick;

      private Shockwave(ClientWorld world, Vector3d center, float maximumRadius, long startTick) {
         this.world = world;
         this.center = center;
         this.maximumRadius = maximumRadius;
         this.startTick = startTick;
      }
   }
}
