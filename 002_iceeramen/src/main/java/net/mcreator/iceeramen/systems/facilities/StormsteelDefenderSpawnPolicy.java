/*
 * Builds an ordered list of spawn positions for defenders. Each defender index picks one of twelve
 * fixed offsets from the facility root. Square rings around that point are then scanned at three
 * heights, and columns inside the facility footprint are skipped.
 */
package net.mcreator.iceeramen.systems.facilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.util.Direction;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;

/** Pure ordering of defender spawn candidates around a Stormsteel facility. */
final class StormsteelDefenderSpawnPolicy {
  /**
   * X and Z offsets paired by index. Because preferredPosition wraps the index, index 13 uses
   * entry 1 (-7, 0) and index -1 uses entry 11 (-4, -11).
   */
  private static final int[] PREFERRED_OFFSET_X = new int[] {7, -7, 0, 0, 9, -9, 6, -6, 11, -11, 4, -4};

  private static final int[] PREFERRED_OFFSET_Z = new int[] {0, 0, 7, -7, 6, -6, -9, 9, -3, 3, 11, -11};

  /**
   * Each column is tried at the same height first, then one block above, then one below.
   */
  private static final int[] TERRAIN_Y_OFFSETS = new int[] {0, 1, -1};

  private StormsteelDefenderSpawnPolicy() {}

  static BlockPos preferredPosition(BlockPos root, int positionIndex) {
    if (root == null) throw new IllegalArgumentException("Stormsteel spawn root is required.");
    int offset = Math.floorMod(positionIndex, PREFERRED_OFFSET_X.length);
    return root.func_177982_a(PREFERRED_OFFSET_X[offset], 0, PREFERRED_OFFSET_Z[offset]);
  }

  static List<BlockPos> candidates(BlockPos root, Direction facing, int positionIndex, int searchRadius,
      int maximumAttempts) {
    if (root == null || facing == null || !facing.func_176740_k().func_176722_c()) {
      throw new IllegalArgumentException("Stormsteel spawn planning requires a root and horizontal facing.");
    }
    int radius = Math.max(1, Math.min(16, searchRadius));
    int limit = Math.max(1, Math.min(256, maximumAttempts));
    BlockPos preferred = preferredPosition(root, positionIndex);
    AxisAlignedBB footprint = MiningFacilityFootprint.interactionBounds(
        MiningFacilityResource.STORMSTEEL, root, facing);
    Set<BlockPos> result = new LinkedHashSet<>();
    // Ring 0 is the preferred point itself. A ring r above 0 keeps only the 8r columns on the
    // square's border, each with up to three heights, so ring 1 adds at most 24 candidates. The
    // set keeps scan order and drops duplicates, and every loop stops at the attempt limit.
    for (int ring = 0; ring <= radius && result.size() < limit; ring++) {
      for (int x = -ring; x <= ring && result.size() < limit; x++) {
        for (int z = -ring; z <= ring && result.size() < limit; z++) {
          if (ring > 0 && Math.abs(x) != ring && Math.abs(z) != ring) continue;
          for (int y : TERRAIN_Y_OFFSETS) {
            BlockPos candidate = preferred.func_177982_a(x, y, z);
            if (overlapsFacilityColumn(candidate, footprint)) continue;
            result.add(candidate.func_185334_h());
            if (result.size() >= limit) break;
          }
        }
      }
    }
    return Collections.unmodifiableList(new ArrayList<>(result));
  }

  /**
   * Only the block's horizontal center is tested, against a footprint that includes its lower
   * bound and excludes its upper bound; Y is ignored. A null argument counts as overlapping, so it
   * is rejected.
   */
  static boolean overlapsFacilityColumn(BlockPos position, AxisAlignedBB footprint) {
    if (position == null || footprint == null) return true;
    double centerX = position.func_177958_n() + 0.5D;
    double centerZ = position.func_177952_p() + 0.5D;
    return centerX >= footprint.field_72340_a
        && centerX < footprint.field_72336_d
        && centerZ >= footprint.field_72339_c
        && centerZ < footprint.field_72334_f;
  }

  /**
   * Strict overlap test on X and Z only: boxes that just touch along an edge do not count as
   * overlapping.
   */
  static boolean overlapsFacilityColumn(AxisAlignedBB entityBounds, AxisAlignedBB footprint) {
    if (entityBounds == null || footprint == null) return true;
    return entityBounds.field_72336_d > footprint.field_72340_a
        && entityBounds.field_72340_a < footprint.field_72336_d
        && entityBounds.field_72334_f > footprint.field_72339_c
        && entityBounds.field_72339_c < footprint.field_72334_f;
  }
}
