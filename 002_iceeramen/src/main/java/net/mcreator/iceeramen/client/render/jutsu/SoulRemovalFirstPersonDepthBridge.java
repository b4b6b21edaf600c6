/*
 * Lets first-person hand rendering draw world-space geometry tested against the world's depth
 * instead of the hand pass depth. Each frame, beginFrame clears the ready flag. capture, fed by
 * RenderWorldLastEvent, then copies the main target's depth into worldDepth and stores the world
 * matrices and camera. render swaps that depth into the screen, draws with the world matrices into
 * its own batch buffer, and restores the hand depth and projection. clear frees both framebuffers
 * and the snapshot.
 */
package net.mcreator.iceeramen.client.render.jutsu;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.shader.Framebuffer;
import net.minecraft.util.math.vector.Matrix3f;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.client.event.RenderWorldLastEvent;

/** Draws world-space effects during the first-person hand pass against a captured copy of the world depth. */
public final class SoulRemovalFirstPersonDepthBridge {
 /**
  * The stack passed in already carries the world view and normal matrices.
  */
 public interface WorldDraw { void render(MatrixStack matrix, IRenderTypeBuffer buffers, Vector3d camera); }

 /**
  * A separate batch buffer, so world-space draws are flushed apart from the hand buffers.
  */
 private static final IRenderTypeBuffer.Impl BUFFER =
  IRenderTypeBuffer.func_228455_a_(new BufferBuilder(256 * 1024));
 /**
  * worldDepth keeps the world depth; handDepth holds the hand pass depth while render swaps it
  * out.
  */
 private static Framebuffer worldDepth, handDepth;
 private static Matrix4f worldView, worldProjection;
 private static Matrix3f worldNormal;
 private static Vector3d camera;
 /**
  * Set only by a completed capture; beginFrame and clear reset it, so render refuses a stale
  * snapshot.
  */
 private static boolean ready;

 private SoulRemovalFirstPersonDepthBridge() {}

 public static void beginFrame() { ready = false; }

 /**
  * True once capture has created the framebuffers.
  */
 public static boolean hasResources() { return worldDepth != null || handDepth != null; }

 public static void capture(RenderWorldLastEvent event) {
  Minecraft minecraft = Minecraft.func_71410_x();
  Framebuffer screen = minecraft.func_147110_a();
  // Snapshot the world depth and matrices only when the main target has a depth buffer.
  if (screen == null || !screen.field_147619_e || event.getProjectionMatrix() == null) return;
  try {
   // Rebuilds both copies when the size or stencil setting changes; clear first frees the old
   // ones.
   if (worldDepth == null
    || worldDepth.field_147621_c != screen.field_147621_c
    || worldDepth.field_147618_d != screen.field_147618_d
    || worldDepth.isStencilEnabled() != screen.isStencilEnabled()) {
    clear();
    worldDepth = new Framebuffer(screen.field_147621_c, screen.field_147618_d,
     true, Minecraft.field_142025_a);
    handDepth = new Framebuffer(screen.field_147621_c, screen.field_147618_d,
     true, Minecraft.field_142025_a);
    if (screen.isStencilEnabled()) { worldDepth.enableStencil(); handDepth.enableStencil(); }
   }
   // Copies the main target's current depth into worldDepth.
   worldDepth.func_237506_a_(screen);
   worldView = event.getMatrixStack().func_227866_c_().func_227870_a_().func_226601_d_();
   worldNormal = new Matrix3f(event.getMatrixStack().func_227866_c_().func_227872_b_());
   worldProjection = event.getProjectionMatrix().func_226601_d_();
   camera = minecraft.field_71460_t.func_215316_n().func_216785_c();
   ready = true;
  } finally {
   // Rebind the main target for the rest of the frame.
   screen.func_147610_a(true);
  }
 }

 public static boolean render(float partialTicks, IRenderTypeBuffer handBuffers, WorldDraw draw) {
  // Needs a capture since the last beginFrame or clear.
  if (!ready || worldDepth == null || handDepth == null) return false;
  Minecraft minecraft = Minecraft.func_71410_x();
  Framebuffer screen = minecraft.func_147110_a();
  // Skip when the main target no longer matches the captured size.
  if (screen == null || screen.field_147621_c != worldDepth.field_147621_c
   || screen.field_147618_d != worldDepth.field_147618_d) return false;
  // Flushes pending hand draws while the hand depth is still bound.
  if (handBuffers instanceof IRenderTypeBuffer.Impl)
   ((IRenderTypeBuffer.Impl) handBuffers).func_228461_a_();
  // Computes the hand projection now so the finally block can restore it.
  Matrix4f handProjection = minecraft.field_71460_t.func_228382_a_(
   minecraft.field_71460_t.func_215316_n(), partialTicks, false);
  // Saves the hand pass depth before the world depth replaces it.
  try { handDepth.func_237506_a_(screen); } finally { screen.func_147610_a(true); }
  try {
   // Loads the captured world depth and projection so world draws test against world geometry.
   screen.func_237506_a_(worldDepth);
   screen.func_147610_a(true);
   minecraft.field_71460_t.func_228379_a_(worldProjection);
   MatrixStack matrix = new MatrixStack();
   matrix.func_227866_c_().func_227870_a_().func_226595_a_(worldView);
   matrix.func_227866_c_().func_227872_b_().func_226118_b_(worldNormal);
   draw.render(matrix, BUFFER, camera);
   BUFFER.func_228461_a_(); // flush the batched world draw
   return true;
  } finally {
   // The nested finally blocks flush the buffer, restore hand depth, rebind the target and reset
   // the projection, each one running even if an earlier step throws.
   try { BUFFER.func_228461_a_(); }
   finally {
    try { screen.func_237506_a_(handDepth); }
    finally { screen.func_147610_a(true); minecraft.field_71460_t.func_228379_a_(handProjection); }
   }
  }
 }

 /**
  * Frees the GPU framebuffers before dropping the references.
  */
 public static void clear() {
  ready = false; worldView = null; worldNormal = null; worldProjection = null; camera = null;
  if (worldDepth != null) worldDepth.func_147608_a();
  if (handDepth != null) handDepth.func_147608_a();
  worldDepth = null; handDepth = null;
 }
}
