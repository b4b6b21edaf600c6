/*
 * Damages enemy ice mirrors that an area attack actually reaches. It checks each mirror in the
 * search box whose durable barrier damage is on and whose owner is not the caster. Shell surfaces
 * near the box are placed at that mirror's centre, and each triangle is tested against every
 * attack volume. The first exposed contact ends the search and the mirror takes the damage once.
 * Exposure means the contact point is not suppressed by a deep-forest area and a block ray from
 * the volume's origin to it is unobstructed.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.List;

import net.minecraft.entity.LivingEntity;
import net.minecraft.util.DamageSource;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;

final class DemonicIceMirrorAreaDamage {
   private DemonicIceMirrorAreaDamage() {
   }

   static void damage(LivingEntity caster, String requirement, DamageSource source, float amount, AxisAlignedBB search, List<DemonicIceMirrorAreaGeometry.Volume> volumes) {
      // Only a server world runs the ray casts and damage.
      if (!(caster.field_70170_p instanceof ServerWorld)) {
         return;
      }

      ServerWorld world = (ServerWorld)caster.field_70170_p;

      for (IceJutsuEntities.DemonicIceMirrorsEntity mirror : DemonicIceMirrorRegistry.findPotential(world, search)) {
         if (mirror.isDurableBarrierDamageActive() && !caster.func_110124_au().equals(mirror.getJutsuOwnerUuid())) {
            boolean hit = false;

            for (DemonicIceMirrorShellGeometry.Surface surface : DemonicIceMirrorShellGeometry.surfaces()) {
               // Surface bounds are relative to the mirror, so they are shifted to its centre
               // before the box test that skips far surfaces.
               if (surface.bounds.func_191194_a(mirror.getMirrorCenterVec()).func_72326_a(search)) {
                  for (DemonicIceMirrorShellGeometry.Triangle triangle : surface.triangles) {
                     DemonicIceMirrorShellGeometry.Triangle placed = triangle.offset(mirror.getMirrorCenterVec());

                     for (DemonicIceMirrorAreaGeometry.Volume volume : volumes) {
                        if (exposed(world, caster, requirement, volume, placed, 0)) {
                           hit = true;
                           break;
                        }
                     }

                     if (hit) {
                        break;
                     }
                  }

                  if (hit) {
                     break;
                  }
               }
            }

            if (hit) {
               // At most one hit per mirror per call, however many triangles are exposed.
               mirror.func_70097_a(source, amount);
            }
         }
      }
   }

   /**
    * Checks whether the volume reaches the triangle through open space, subdividing it up to two levels deep.
    */
   private static boolean exposed(
      ServerWorld world, LivingEntity caster, String requirement, DemonicIceMirrorAreaGeometry.Volume volume, DemonicIceMirrorShellGeometry.Triangle triangle, int depth
   ) {
      // No contact means the volume misses this triangle, and its sub-triangles are not tried.
      Vector3d contact = volume.contact(triangle);
      if (contact == null) {
         return false;
      }
      // Fluids are ignored and only block collision shapes stop the ray.
      if (!DeepForestAreaControlSystem.isPointSuppressed(world, contact, requirement, null, caster)
         && world.func_217299_a(new RayTraceContext(volume.originFor(contact), contact, RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, caster)).func_216346_c() == RayTraceResult.Type.MISS) {
         return true;
      }
      // Depth 0 tests one point, depth 1 four and depth 2 sixteen, so at most 21 contacts per
      // triangle and volume.
      if (depth >= 2) {
         return false;
      }
      // Edge midpoints split the triangle into three corner pieces and a centre piece covering the
      // same area; the chain stops at the first exposed piece.
      Vector3d ab = triangle.a.func_178787_e(triangle.b).func_186678_a(0.5);
      Vector3d bc = triangle.b.func_178787_e(triangle.c).func_186678_a(0.5);
      Vector3d ca = triangle.c.func_178787_e(triangle.a).func_186678_a(0.5);
      return exposed(world, caster, requirement, volume, new DemonicIceMirrorShellGeometry.Triangle(triangle.a, ab, ca), depth + 1)
         || exposed(world, caster, requirement, volume, new DemonicIceMirrorShellGeometry.Triangle(ab, triangle.b, bc), depth + 1)
         || exposed(world, caster, requirement, volume, new DemonicIceMirrorShellGeometry.Triangle(ca, bc, triangle.c), depth + 1)
         || exposed(world, caster, requirement, volume, new DemonicIceMirrorShellGeometry.Triangle(ab, bc, ca), depth + 1);
   }
}
