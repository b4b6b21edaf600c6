package net.mcreator.iceeramen.systems.dungeons.run.isolation;

import java.util.Arrays;

/**
 * A reusable set of axis-aligned 3-D boxes with a whole-set rejection test against their union box.
 * Containment is the OR over the boxes, using the half-open ({@code [min, max)}) convention.
 *
 * <p>Storage grows but never shrinks, so {@link #clear()} between updates reuses the same arrays
 * for steady-state updates with no allocation.
 */
public final class ActiveRegions {

    /**
     * Six doubles per box in the order minX, minY, minZ, maxX, maxY, maxZ; the initial 12 slots
     * hold two boxes.
     */
    private double[] boxes = new double[12];
    private int count;

    private double unionMinX;
    private double unionMinY;
    private double unionMinZ;
    private double unionMaxX;
    private double unionMaxY;
    private double unionMaxZ;

    public void clear() {
        count = 0;
    }

    public boolean isEmpty() {
        return count == 0;
    }

    public int size() {
        return count;
    }

    public void add(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        // Skip a box that is already registered, so containment cost doesn't scale with re-registration.
        for (int i = 0; i < count; i++) {
            int o = i * 6;
            if (boxes[o] == minX && boxes[o + 1] == minY && boxes[o + 2] == minZ
                    && boxes[o + 3] == maxX && boxes[o + 4] == maxY && boxes[o + 5] == maxZ) {
                return;
            }
        }
        // Capacity doubles when the next box would not fit, e.g. 12 → 24 slots (two → four boxes),
        // and is never reduced.
        if ((count + 1) * 6 > boxes.length) {
            boxes = Arrays.copyOf(boxes, boxes.length * 2);
        }
        // The first box seeds the union, because clear() leaves the old union values in place.
        if (count == 0) {
            unionMinX = minX;
            unionMinY = minY;
            unionMinZ = minZ;
            unionMaxX = maxX;
            unionMaxY = maxY;
            unionMaxZ = maxZ;
        } else {
            unionMinX = Math.min(unionMinX, minX);
            unionMinY = Math.min(unionMinY, minY);
            unionMinZ = Math.min(unionMinZ, minZ);
            unionMaxX = Math.max(unionMaxX, maxX);
            unionMaxY = Math.max(unionMaxY, maxY);
            unionMaxZ = Math.max(unionMaxZ, maxZ);
        }
        int o = count * 6;
        boxes[o] = minX;
        boxes[o + 1] = minY;
        boxes[o + 2] = minZ;
        boxes[o + 3] = maxX;
        boxes[o + 4] = maxY;
        boxes[o + 5] = maxZ;
        count++;
    }

    /** {@code true} if the point is inside any box (min inclusive, max exclusive). */
    public boolean contains(double x, double y, double z) {
        // Rejects any point outside the union box first; the count check is needed because the
        // union fields may still hold values from before clear().
        if (count == 0 || x < unionMinX || x >= unionMaxX || z < unionMinZ || z >= unionMaxZ
                || y < unionMinY || y >= unionMaxY) {
            return false;
        }
        // With a single box the union is that box, so passing the union test is enough.
        if (count == 1) {
            return true;
        }
        for (int i = 0; i < count; i++) {
            int o = i * 6;
            if (x >= boxes[o] && x < boxes[o + 3]
                    && y >= boxes[o + 1] && y < boxes[o + 4]
                    && z >= boxes[o + 2] && z < boxes[o + 5]) {
                return true;
            }
        }
        return false;
    }
}
