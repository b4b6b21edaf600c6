/*
 * Builds an ordered, deduplicated list of block positions on rings around an objective root,
 * skipping any whose block center falls inside the structure bounds widened by func_72314_b.
 * Nothing is stored, so the same inputs always give the same list.
 */
package net.mcreator.iceeramen.systems.facilitydefense;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;

/**
 * Deterministic persistence-free staging points around a facility objective.
 */
public final class FacilityDefenseSpawnPolicy {
	/**
	 * Sixteen horizontal steps: eight around the square and eight between them. Each is scaled to
	 * the ring radius by its own length.
	 */
	private static final int[][] DIRECTIONS = {
			{1, 0}, {1, 1}, {0, 1}, {-1, 1}, {-1, 0}, {-1, -1}, {0, -1}, {1, -1},
			{2, 1}, {1, 2}, {-1, 2}, {-2, 1}, {-2, -1}, {-1, -2}, {1, -2}, {2, -1}
	};

	private FacilityDefenseSpawnPolicy() {
	}

	public static List<BlockPos> candidates(BlockPos root, AxisAlignedBB structureBounds, int positionIndex,
			int searchRadius, int maximumAttempts) {
		if (root == null || structureBounds == null || searchRadius < 1 || maximumAttempts < 1)
			throw new IllegalArgumentException("Facility-defense candidates require bounded objective geometry.");
		// Caps the result at 256 positions, whatever maximumAttempts asks.
		int limit = Math.min(256, maximumAttempts);
		// positionIndex only rotates the starting direction; floorMod maps -1 to 15.
		int start = Math.floorMod(positionIndex, DIRECTIONS.length);
		double rootCenterX = root.func_177958_n() + 0.5D;
		double rootCenterZ = root.func_177952_p() + 0.5D;
		double horizontalRadius = Math.max(Math.abs(structureBounds.field_72340_a - rootCenterX),
				Math.abs(structureBounds.field_72336_d - rootCenterX));
		double northernRadius = Math.max(Math.abs(structureBounds.field_72339_c - rootCenterZ),
				Math.abs(structureBounds.field_72334_f - rootCenterZ));
		// The first ring clears the bounds' greatest reach by two blocks: a reach of 5.3 gives
		// ceil 6 plus 2, ring 8. Rings then step by 2 up to searchRadius, e.g. 8, 10 and 12 for a
		// radius of 12, or only 8 when searchRadius is smaller.
		int firstRadius = Math.max(4, (int) Math.ceil(Math.max(horizontalRadius, northernRadius)) + 2);
		int lastRadius = Math.max(firstRadius, searchRadius);
		Set<BlockPos> unique = new LinkedHashSet<>();
		for (int radius = firstRadius; radius <= lastRadius && unique.size() < limit; radius += 2) {
			for (int i = 0; i < DIRECTIONS.length && unique.size() < limit; i++) {
				int index = Math.floorMod(start + i, DIRECTIONS.length);
				int[] offset = DIRECTIONS[index];
				double length = Math.sqrt((double) offset[0] * offset[0] + (double) offset[1] * offset[1]);
				// Offset (2, 1) has a length of about 2.236, so at radius 8 it moves 7 and 4
				// blocks.
				int x = root.func_177958_n() + (int) Math.round(offset[0] * radius / length);
				int z = root.func_177952_p() + (int) Math.round(offset[1] * radius / length);
				// Each column tries the root level, then one up, one down, two up and two down.
				for (int yOffset : new int[] {0, 1, -1, 2, -2}) {
					if (unique.size() >= limit)
						break;
					BlockPos candidate = new BlockPos(x, root.func_177956_o() + yOffset, z);
					AxisAlignedBB interior = structureBounds.func_72314_b(1.0D, 0.5D, 1.0D);
					if (!interior.func_197744_e(candidate.func_177958_n() + 0.5D,
							candidate.func_177956_o() + 0.5D, candidate.func_177952_p() + 0.5D))
						unique.add(candidate);
				}
			}
		}
		return Collections.unmodifiableList(new ArrayList<>(unique));
	}
}
