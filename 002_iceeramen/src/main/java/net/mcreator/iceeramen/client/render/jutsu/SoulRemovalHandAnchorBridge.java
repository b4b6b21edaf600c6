/*
 * Tracks one world-space hand point per living entity for each frame, and builds local coordinate
 * frames from MatrixStack transforms. publish converts the stack's current pose with
 * InfernoSwordFlameRenderer.attachmentPointToWorld and stores the point under that entity. current
 * reads it back, and beginFrame empties the map, so entities not published since then get null.
 * capture samples a transform's origin and unit axes, and Frame.local maps world points back into
 * those axes.
 */
package net.mcreator.iceeramen.client.render.jutsu;

import com.mojang.blaze3d.matrix.MatrixStack;

import java.util.IdentityHashMap;
import java.util.Map;

import net.mcreator.iceeramen.client.render.inferno.InfernoSwordFlameRenderer;
import net.minecraft.entity.LivingEntity;
import net.minecraft.util.math.vector.Vector3d;

/** World-space hand anchors and attachment frames for soul removal. */
public final class SoulRemovalHandAnchorBridge {
 /** Inverse basis of a captured transform; converts world points into its local coordinates. */
 public static final class Frame {
  public final Vector3d origin;
  /**
   * Rows of the inverse of the sampled axis matrix.
   */
  private final Vector3d x, y, z;

  private Frame(Vector3d origin, Vector3d x, Vector3d y, Vector3d z) {
   this.origin = origin; this.x = x; this.y = y; this.z = z;
  }

  public Vector3d local(Vector3d world) {
   // Dotting the offset with each inverse row multiplies it by the inverse matrix; axes of length
   // 2 give rows of 0.5, so origin+(2,0,0) maps to (1,0,0).
   Vector3d d = world.func_178788_d(origin);
   return new Vector3d(d.func_72430_b(x), d.func_72430_b(y), d.func_72430_b(z));
  }
 }
 /**
  * Keys compare by identity, not equals.
  */
 private static final Map<LivingEntity, Vector3d> WORLD = new IdentityHashMap<>();

 private SoulRemovalHandAnchorBridge() {}

 public static void beginFrame() { WORLD.clear(); }

 public static void publish(LivingEntity owner, MatrixStack stack, float partialTicks) {
  Vector3d point = InfernoSwordFlameRenderer.attachmentPointToWorld(
   stack.func_227866_c_().func_227870_a_(), InfernoSwordFlameRenderer.RenderSpace.WORLD, partialTicks);
  // A null owner or a non-finite point is skipped, and any earlier point for that owner stays.
  if (owner != null && finite(point)) WORLD.put(owner, point);
 }

 public static Vector3d current(LivingEntity owner) { return WORLD.get(owner); }

 /** Samples the origin and unit axes of the stack's transform in world space; null if any is invalid or degenerate. */
 public static Frame capture(MatrixStack stack, InfernoSwordFlameRenderer.RenderSpace space,
  float partialTicks) {
  Vector3d origin = sample(stack, space, partialTicks, 0, 0, 0);
  Vector3d x = sample(stack, space, partialTicks, 1, 0, 0);
  Vector3d y = sample(stack, space, partialTicks, 0, 1, 0);
  Vector3d z = sample(stack, space, partialTicks, 0, 0, 1);
  if (!finite(origin) || !finite(x) || !finite(y) || !finite(z)) return null;
  // Turns the sampled unit points into axis vectors relative to the origin.
  x = x.func_178788_d(origin); y = y.func_178788_d(origin); z = z.func_178788_d(origin);
  // The triple product of the axes; near zero means they are coplanar and cannot be inverted.
  double det = x.func_72430_b(y.func_72431_c(z));
  if (!Double.isFinite(det) || Math.abs(det) < 1.0e-10) return null;
  // Cross products divided by the determinant give the inverse matrix's rows.
  return new Frame(origin, y.func_72431_c(z).func_186678_a(1 / det),
   z.func_72431_c(x).func_186678_a(1 / det), x.func_72431_c(y).func_186678_a(1 / det));
 }

 private static Vector3d sample(MatrixStack stack, InfernoSwordFlameRenderer.RenderSpace space,
  float partial, double x, double y, double z) {
  // The push/pop pair leaves the stack unchanged, even when the conversion throws.
  stack.func_227860_a_();
  try { stack.func_227861_a_(x, y, z); return
   InfernoSwordFlameRenderer.attachmentPointToWorld(stack.func_227866_c_().func_227870_a_(), space, partial); }
  finally { stack.func_227865_b_(); }
 }

 private static boolean finite(Vector3d point) {
  return point != null && Double.isFinite(point.field_72450_a) && Double.isFinite(point.field_72448_b)
   && Double.isFinite(point.field_72449_c);
 }
}
