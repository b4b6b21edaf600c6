/*
 * Reports whether the chunks under a block position, or every chunk column spanned by a box, are
 * present in the server world's chunk source; a null lookup counts as absent. Block coordinates
 * become chunk coordinates through a right shift by four, and the box check stops at the first
 * missing chunk.
 */
package net.mcreator.iceeramen.systems.villagemissions;

import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.world.server.ServerWorld;

public final class VillageMissionChunkSafety {
   private static final double BOX_EPSILON = 0.000001D;

   private VillageMissionChunkSafety() {
   }

   public static boolean isFullChunkAvailable(ServerWorld world, BlockPos position) {
      return world != null
            && position != null
            && world.func_72863_F().func_225313_a(position.func_177958_n() >> 4, position.func_177952_p() >> 4)
            != null;
   }

   public static boolean areFullChunksAvailable(ServerWorld world, AxisAlignedBB box) {
      if (world == null
            || box == null
            || !finite(box.field_72340_a)
            || !finite(box.field_72338_b)
            || !finite(box.field_72339_c)
            || !finite(box.field_72336_d)
            || !finite(box.field_72337_e)
            || !finite(box.field_72334_f)) {
         return false;
      }
      // Only the X and Z extents must be positive; a flat or inverted Y range still passes this
      // check.
      if (box.field_72336_d <= box.field_72340_a || box.field_72334_f <= box.field_72339_c) {
         return false;
      }
      int minChunkX = MathHelper.func_76128_c(box.field_72340_a) >> 4;
      // The epsilon keeps an upper edge that sits exactly on a chunk border out of the next chunk:
      // a box from X 0 to 32 floors 31.999999 to 31, which is chunk 1, so only chunks 0 and 1 are
      // checked.
      int maxChunkX = MathHelper.func_76128_c(box.field_72336_d - BOX_EPSILON) >> 4;
      int minChunkZ = MathHelper.func_76128_c(box.field_72339_c) >> 4;
      int maxChunkZ = MathHelper.func_76128_c(box.field_72334_f - BOX_EPSILON) >> 4;
      for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
         for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            if (world.func_72863_F().func_225313_a(chunkX, chunkZ) == null) {
               return false;
            }
         }
      }
      return true;
   }

   private static boolean finite(double value) {
      return Double.isFinite(value);
   }
}
