package net.mcreator.iceeramen.systems.jutsu;

/**
 * Fills the missing indices of the 3-orb Scorch set through a caller-supplied
 * addition operation.
 */
final class ScorchOrbSetAllocator {
    static final int ORB_COUNT = 3;

    private ScorchOrbSetAllocator() {
    }

    /**
     * Adds every unoccupied orb index exactly once.  If an addition fails, no
     * additional entities are attempted and the occupancy state remains limited
     * to successful additions.
     */
    static boolean fillMissing(boolean[] occupiedIndices, OrbAddition addition) {
        if (occupiedIndices == null || occupiedIndices.length != ORB_COUNT)
            throw new IllegalArgumentException("Scorch Orb allocation requires exactly 3 index flags.");
        if (addition == null)
            throw new IllegalArgumentException("Scorch Orb allocation requires an addition callback.");
        for (int orbIndex = 0; orbIndex < ORB_COUNT; orbIndex++) {
            if (occupiedIndices[orbIndex])
                continue;
            if (!addition.add(orbIndex))
                return false;
            occupiedIndices[orbIndex] = true;
        }
        return true;
    }

    interface OrbAddition {
        boolean add(int orbIndex);
    }
}
