/*
 * Finds the local player's own Akamaru pup on client ticks and, each frame, draws a pulsing marker
 * above up to twelve of the entities whose ids the pup reports in scentIds. The tick handler owns
 * ownPup, the only state shared with the render handler. The render handler checks it again before
 * use, because the pup can be removed between a tick and a frame. Every marker is built from flat
 * four-vertex shapes in the SCENT layer, rotated by the camera's orientation so they face the
 * viewer, and that batch is flushed at the end of the frame.
 */
package net.mcreator.iceeramen.client.render.jutsu;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import java.util.List;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.jutsu.AkamaruPupEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.player.ClientPlayerEntity;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.client.world.ClientWorld;
import net.minecraft.entity.Entity;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Quaternion;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderWorldLastEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Draws a glowing, camera-facing marker above each entity that the local
 * player's own Akamaru pup has scented.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "iceeramen", value = Dist.CLIENT)
public final class InuzukaScentClientRenderer {

  /**
   * Built once when the class loads; every marker vertex from every entity goes into this one
   * batch.
   */
  private static final RenderType SCENT = ScentRenderType.make();

  private static final float MIN_SIZE = 0.42F;
  /**
   * Marker size grows by this much per block of camera distance, so at 30 blocks the size is 0.96.
   */
  private static final double SCREEN_SCALE = 0.032D;
  private static final double HEAD_GAP = 0.35D;

  /** The local player's own pup, cached between ticks. */
  @Nullable
  private static AkamaruPupEntity ownPup;

  private InuzukaScentClientRenderer() {
  }

  @SubscribeEvent
  public static void onClientTick(TickEvent.ClientTickEvent event) {
    // Only the END phase runs, so the pup lookup happens once per tick.
    if (event.phase != TickEvent.Phase.END) {
      return;
    }
    Minecraft client = Minecraft.func_71410_x();
    ClientPlayerEntity player = client.field_71439_g;
    if (player == null || client.field_71441_e == null) {
      // With no player or world, drop the cached pup so the renderer draws nothing.
      ownPup = null;
      return;
    }
    //Reuse the pup while it still exists and still belongs to us.
    if (ownPup != null && !ownPup.field_70128_L && ownPup.field_70170_p == player.field_70170_p
        && ownPup.ownerLiving() == player) {
      return;
    }
    // Once cleared, no markers are drawn until a rescan finds the pup again, which can take up to
    // nine ticks.
    ownPup = null;
    //Rescan for the pup only every 10 ticks.
    if (player.field_70173_aa % 10 != 0) {
      return;
    }
    // Searches live pups within 56 blocks of the player's box; the first one owned by this player
    // wins, so if there are duplicates the list order decides.
    List<AkamaruPupEntity> pups = client.field_71441_e.func_175647_a(AkamaruPupEntity.class,
        player.func_174813_aQ().func_186662_g(56.0D), AkamaruPupEntity::func_70089_S);
    for (AkamaruPupEntity pup : pups) {
      if (pup.ownerLiving() == player) {
        ownPup = pup;
        break;
      }
    }
  }

  @SubscribeEvent
  public static void onRenderWorldLast(RenderWorldLastEvent event) {
    // Copied to a local because the tick handler may replace the field; the world and removal
    // checks below repeat the tick handler's checks.
    AkamaruPupEntity pup = ownPup;
    Minecraft client = Minecraft.func_71410_x();
    ClientWorld world = client.field_71441_e;
    if (pup == null || world == null || pup.field_70170_p != world || pup.field_70128_L) {
      return;
    }
    int[] ids = pup.scentIds();
    if (ids.length == 0) {
      return;
    }
    float partialTicks = event.getPartialTicks();
    Vector3d camera = client.field_71460_t.func_215316_n().func_216785_c();
    MatrixStack stack = event.getMatrixStack();
    IRenderTypeBuffer.Impl buffers = client.func_228019_au_().func_228487_b_();
    IVertexBuilder builder = buffers.getBuffer(SCENT);
    // pulse swings between 0 and 1 along a sine of game time plus partial ticks, one cycle about
    // every 25 ticks; the modulo keeps the sine argument small.
    float pulse =
        0.5F + 0.5F * MathHelper.func_76126_a((float) (((double) world.func_82737_E() + partialTicks) * 0.25D % (Math.PI * 2.0D)));
    Quaternion facing = client.field_71460_t.func_215316_n().func_227995_f_();
    double maxRange = 60.0D;
    int drawn = 0;
    for (int id : ids) {
      // Only markers actually drawn count toward the limit of 12; entities that are skipped do not
      // use up a slot.
      if (drawn >= 12) {
        break;
      }
      Entity entity = world.func_73045_a(id);
      if (entity == null || !entity.func_70089_S() || entity == client.field_71439_g) {
        continue;
      }
      // Position is blended by partialTicks between the previous and current tick values so
      // markers move smoothly between ticks.
      double x = MathHelper.func_219803_d(partialTicks, entity.field_70142_S, entity.func_226277_ct_());
      double z = MathHelper.func_219803_d(partialTicks, entity.field_70136_U, entity.func_226281_cx_());
      double feet = MathHelper.func_219803_d(partialTicks, entity.field_70137_T, entity.func_226278_cu_());
      // Distance is measured to the entity's mid-height, and any marker farther than 60 blocks is
      // skipped.
      double distance = Math.sqrt(camera.func_186679_c(x, feet + entity.func_213302_cg() * 0.5D, z));
      if (distance > maxRange) {
        continue;
      }
      //Grow with distance so the mark keeps its on-screen size, never below
      //the base size.
      float size = (float) Math.max((double) MIN_SIZE + entity.func_213311_cf() * 0.15D, distance * SCREEN_SCALE);
      // The entity's top, the fixed 0.35 gap and the marker size are stacked, so larger markers
      // are lifted higher.
      double y = feet + entity.func_213302_cg() + HEAD_GAP + size;
      // Each marker gets its own push and pop, so its translation and rotation do not carry over
      // to the next entity.
      stack.func_227860_a_();
      stack.func_227861_a_(x - camera.field_72450_a, y - camera.field_72448_b, z - camera.field_72449_c);
      // Rotating by the camera's quaternion turns the flat XY shapes to face the viewer.
      stack.func_227863_a_(facing);
      Matrix4f matrix = stack.func_227866_c_().func_227870_a_();
      // glow runs from 170 to 255 with pulse, and swell adds up to 8% to the size.
      int glow = (int) (170.0F + 85.0F * pulse);
      float swell = size * (1.0F + 0.08F * pulse);
      //Dark rim, warm fill, bright ring — always facing the camera.
      drawDiamond(matrix, builder, swell + size * 0.12F, size * 0.34F, 0, 0, 0, 150);
      drawDiamond(matrix, builder, swell, swell, 255, 150, 40, 70 + (int) (40.0F * pulse));
      drawDiamond(matrix, builder, swell, size * 0.22F, 255, 185, 70, glow);
      drawChevron(matrix, builder, size, glow);
      stack.func_227865_b_();
      drawn++;
    }
    buffers.func_228462_a_(SCENT);
  }

  /** A diamond-shaped ring with outer radius r, `w` wide. */
  private static void drawDiamond(Matrix4f matrix, IVertexBuilder builder, float r, float w, int red, int green,
      int blue, int alpha) {
    float[][] outer = {{0, r}, {r, 0}, {0, -r}, {-r, 0}};
    // When w reaches r the inner radius clamps to 0 and the ring becomes a solid diamond, which is
    // how the fill call (w equal to r) draws.
    float ri = Math.max(0.0F, r - w);
    float[][] inner = {{0, ri}, {ri, 0}, {0, -ri}, {-ri, 0}};
    // Each side is one quad made of two outer corners followed by the matching inner corners in
    // reverse order.
    for (int i = 0; i < 4; i++) {
      int j = (i + 1) % 4;
      vertex(matrix, builder, outer[i], red, green, blue, alpha);
      vertex(matrix, builder, outer[j], red, green, blue, alpha);
      vertex(matrix, builder, inner[j], red, green, blue, alpha);
      vertex(matrix, builder, inner[i], red, green, blue, alpha);
    }
  }

  /** A downward-pointing triangle beneath the diamond, sent as a quad with a doubled tip. */
  private static void drawChevron(Matrix4f matrix, IVertexBuilder builder, float size, int alpha) {
    // A top at -1.25 times size sits just below the rim, whose outer radius is at most 1.2 times
    // size at full pulse.
    float top = -size * 1.25F;
    float tip = -size * 1.75F;
    float half = size * 0.38F;
    vertex(matrix, builder, new float[]{-half, top}, 255, 185, 70, alpha);
    vertex(matrix, builder, new float[]{half, top}, 255, 185, 70, alpha);
    vertex(matrix, builder, new float[]{0.0F, tip}, 255, 185, 70, alpha);
    vertex(matrix, builder, new float[]{0.0F, tip}, 255, 185, 70, alpha);
  }

  private static void vertex(Matrix4f matrix, IVertexBuilder builder, float[] at, int red, int green, int blue,
      int alpha) {
    builder.func_227888_a_(matrix, at[0], at[1], 0.0F).func_225586_a_(red, green, blue, alpha).func_181675_d();
  }

  private static final class ScentRenderType extends RenderType {
    private ScentRenderType(String name, VertexFormat format, int mode, int size, boolean buffered, boolean sorted,
        Runnable preSetup, Runnable postSetup) {
      super(name, format, mode, size, buffered, sorted, preSetup, postSetup);
    }

    static RenderType make() {
      return func_228633_a_("iceeramen_inuzuka_scent", DefaultVertexFormats.field_181706_f, 7, 256, false, true,
          RenderType.State.func_228694_a_()
              .func_228726_a_(field_228515_g_)
              .func_228715_a_(field_228492_B_)
              .func_228717_a_(field_228501_K_)
              .func_228713_a_(field_228516_h_)
              .func_228724_a_(field_228523_o_)
              .func_228719_a_(field_228529_u_)
              .func_228714_a_(field_228491_A_)
              .func_228727_a_(field_228496_F_)
              .func_228728_a_(false));
    }
  }
}
