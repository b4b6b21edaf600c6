package net.mcreator.iceeramen.systems.villagemissions;

import java.util.Arrays;
import java.util.function.Function;
import java.util.function.IntFunction;

import net.minecraft.util.math.BlockPos;

/**
 * Pure helper math for escort movement, formation and stuck recovery.
 *
 * <p>Normal travel and precise traversal use separate speed profiles; precise
 * traversal is capped to a slower band.</p>
 */
final class VillageMissionEscortNavigation {
    /**
     * Approach applies within 4 blocks, the mid value is reached at 10 and the far value from 18
     * on.
     */
    private static final double FAR_CATCH_UP_MULTIPLIER = 2.5D;
    private static final double MID_CATCH_UP_MULTIPLIER = 2.0D;
    private static final double APPROACH_MULTIPLIER = 1.15D;
    private static final double PRECISION_TRAVERSAL_LIMIT = 1.35D;

    private VillageMissionEscortNavigation() {
    }

    /**
     * Scales the distance-based multiplier by the guide's speed relative to
     * 0.1, caps it at 4, and keeps precise escort work inside the slower band.
     */
    static double guideMovementMultiplier(double distance, boolean precision,
                                          double guideSpeed) {
        // Speed is relative to 0.1 and never below 1, so a slow guide never slows the escort. At
        // speed 0.25 the ratio is 2.5: distance 4 gives 1.15 × 2.5 = 2.875, and the far value 2.5
        // × 2.5 = 6.25 is capped to 4. A non-finite speed counts as 1.
        double speedRatio = Double.isFinite(guideSpeed)
                ? Math.max(1.0D, guideSpeed / 0.1D)
                : 1.0D;
        // Precision is passed as false here so the precision cap is applied once, after speed
        // scaling.
        double result = Math.min(4.0D,
                adaptiveMovementMultiplier(distance, false) * speedRatio);
        return precision ? Math.min(PRECISION_TRAVERSAL_LIMIT, result) : result;
    }

    /**
     * Catch-up is due when very far away, when moderately far for a while, or
     * when no progress has been made for a while.
     */
    static boolean catchUpDue(double distanceSquared, long now, long farSince,
                              long progressTick, long nextAttempt) {
        // nextAttempt throttles retries; a NaN distance never triggers catch-up.
        if (!Double.isFinite(distanceSquared) || now < nextAttempt) return false;
        // Compared squared: beyond 32 blocks at once, beyond 16 after 10 ticks far, beyond 6 after
        // 60 ticks without progress. A negative farSince or progressTick disables its branch.
        return distanceSquared > 32.0D * 32.0D
                || (distanceSquared > 16.0D * 16.0D && farSince >= 0L && now - farSince >= 10L)
                || (distanceSquared > 6.0D * 6.0D && progressTick >= 0L && now - progressTick >= 60L);
    }

    static boolean crossesCheckpoint(double fromX, double fromZ, double toX, double toZ,
                                     double centerX, double centerZ, double radius) {
        double dx = toX - fromX;
        double dz = toZ - fromZ;
        double endOffsetX = toX - centerX;
        double endOffsetZ = toZ - centerZ;
        // True only when the segment passes through the circle but ends outside it, so an
        // overshoot still counts. An endpoint inside the radius reports false.
        if (endOffsetX * endOffsetX + endOffsetZ * endOffsetZ <= radius * radius) {
            return false; // the endpoint already lies inside the radius
        }
        double lengthSquared = dx * dx + dz * dz;
        // A near-zero move has no direction and would divide by zero.
        if (lengthSquared < 1.0E-6D) return false;
        // Projects the center onto the segment, clamped to its ends. From (0,0) to (10,0) with
        // center (5,3) and radius 4: fraction 0.5, offset (0,-3), 9 ≤ 16, so it crosses.
        double fraction = Math.max(0.0D, Math.min(1.0D,
                ((centerX - fromX) * dx + (centerZ - fromZ) * dz) / lengthSquared));
        double nearestX = fromX + fraction * dx - centerX;
        double nearestZ = fromZ + fraction * dz - centerZ;
        return nearestX * nearestX + nearestZ * nearestZ <= radius * radius;
    }


    /**
     * Uses the resolved terrain anchor when one exists, otherwise the authored
     * marker unchanged.
     */
    static BlockPos selectRouteAnchor(BlockPos authored, BlockPos resolved) {
        if (authored == null) {
            throw new IllegalArgumentException("Escort route anchor is required");
        }
        return resolved == null ? authored : resolved;
    }

    /**
     * Moves from the start toward the target by at most the given distance.
     */
    static BlockPos projectedStep(double fromX, double fromY, double fromZ,
                                  double targetX, double targetY, double targetZ,
                                  double maximumDistance) {
        double dx = targetX - fromX;
        double dy = targetY - fromY;
        double dz = targetZ - fromZ;
        double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // A near-zero distance or a non-positive step limit goes straight to the target.
        if (distance <= 0.01D || maximumDistance <= 0.0D) {
            return new BlockPos(targetX, targetY, targetZ);
        }
        // Never steps past the target: distance 10 with limit 3 gives scale 0.3.
        double scale = Math.min(maximumDistance, distance) / distance;
        return new BlockPos(
                fromX + dx * scale,
                fromY + dy * scale,
                fromZ + dz * scale);
    }

    /**
     * Returns the projected foot height first, then the current one, then
     * heights expanding around the projected one, starting toward the current
     * height. The result has no duplicates.
     */
    static int[] candidateFeetY(int currentFeetY, int projectedFeetY,
                                int maximumOffset) {
        int range = Math.max(0, maximumOffset);
        // Room for projected, current and two heights per offset; appendUnique drops duplicates.
        int[] candidates = new int[range * 2 + 2];
        int size = appendUnique(candidates, 0, projectedFeetY);
        size = appendUnique(candidates, size, currentFeetY);
        // Ties search upward first. Current 64, projected 62, offset 2 gives 62, 64, 63, 61, 60;
        // the second 64 is dropped.
        int preferredDirection = Integer.compare(currentFeetY, projectedFeetY);
        if (preferredDirection == 0) preferredDirection = 1;
        for (int offset = 1; offset <= range; offset++) {
            size = appendUnique(candidates, size,
                    projectedFeetY + preferredDirection * offset);
            size = appendUnique(candidates, size,
                    projectedFeetY - preferredDirection * offset);
        }
        return Arrays.copyOf(candidates, size);
    }

    /**
     * Returns the first non-null result of the resolver over the candidate
     * foot heights. The resolver performs the terrain checks; this helper only
     * supplies the bounded, deduplicated candidate order.
     */
    static <T> T firstResolvedFeetY(int currentFeetY, int projectedFeetY,
                                    int maximumOffset,
                                    IntFunction<T> resolver) {
        if (resolver == null) {
            throw new IllegalArgumentException("Escort terrain resolver is required");
        }
        for (int candidateY : candidateFeetY(currentFeetY, projectedFeetY, maximumOffset)) {
            T resolved = resolver.apply(candidateY);
            if (resolved != null) return resolved;
        }
        return null;
    }

    /**
     * Requests a path every fifth tick while a non-chakra mover has a
     * subtarget but no current path.
     */
    static boolean shouldRequestPath(boolean chakraMovement,
                                     boolean hasSubtarget,
                                     boolean navigatorHasNoPath,
                                     long gameTime) {
        // The modulo limits path requests to one every five ticks.
        return !chakraMovement
                && hasSubtarget
                && navigatorHasNoPath
                && gameTime % 5L == 0L;
    }

    /**
     * Issues a new request for a moving target only after the minimum
     * interval has elapsed and the target has moved far enough.
     */
    static boolean shouldRefreshMovingTarget(
            boolean chakraMovement, boolean recoveryActive, boolean hasSubtarget,
            boolean navigatorHasNoPath, long gameTime, long lastRequestTick,
            double targetMovementSquared, long minimumIntervalTicks,
            double minimumTargetMovementSquared) {
        if (chakraMovement || recoveryActive || !hasSubtarget || navigatorHasNoPath) {
            return false;
        }
        long interval = Math.max(1L, minimumIntervalTicks);
        // The interval is at least one tick, and a last request later than gameTime blocks the
        // refresh.
        if (lastRequestTick > gameTime || gameTime - lastRequestTick < interval) {
            return false;
        }
        // A NaN movement never triggers a refresh.
        return Double.isFinite(targetMovementSquared)
                && targetMovementSquared >= Math.max(0.0D,
                        minimumTargetMovementSquared);
    }

    static double adaptiveMovementMultiplier(double followDistance,
                                             boolean precisionTraversal) {
        // A negative or non-finite distance counts as 0, giving approach speed.
        double distance = Double.isFinite(followDistance)
                ? Math.max(0.0D, followDistance)
                : 0.0D;
        double multiplier;
        if (distance <= 4.0D) {
            multiplier = APPROACH_MULTIPLIER;
        } else if (distance < 10.0D) {
            // Linear between bands: distance 7 gives 1.15 + 0.85 × 0.5 = 1.575, and distance 14
            // gives 2.0 + 0.5 × 0.5 = 2.25.
            multiplier = interpolate(APPROACH_MULTIPLIER, MID_CATCH_UP_MULTIPLIER,
                    (distance - 4.0D) / 6.0D);
        } else if (distance < 18.0D) {
            multiplier = interpolate(MID_CATCH_UP_MULTIPLIER,
                    FAR_CATCH_UP_MULTIPLIER, (distance - 10.0D) / 8.0D);
        } else {
            multiplier = FAR_CATCH_UP_MULTIPLIER;
        }
        return precisionTraversal
                ? Math.min(PRECISION_TRAVERSAL_LIMIT, multiplier)
                : multiplier;
    }

    static boolean isInsideFollowStopDistance(double distanceSquared,
                                              double stoppingDistance) {
        // A negative stopping distance counts as zero, so only an exact overlap stops the
        // follower.
        double distance = Math.max(0.0D, stoppingDistance);
        return Double.isFinite(distanceSquared)
                && distanceSquared <= distance * distance;
    }

    /**
     * Keeps a stopped follower without a path waiting until the guide has
     * moved beyond the restart distance.
     */
    static boolean shouldWaitForFollowRestart(
            double distanceSquared, double restartDistance,
            boolean navigatorHasNoPath) {
        double distance = Math.max(0.0D, restartDistance);
        // Strictly less, so at exactly the restart distance the follower moves again; a NaN
        // distance never waits.
        return navigatorHasNoPath && Double.isFinite(distanceSquared)
                && distanceSquared < distance * distance;
    }

    /**
     * Returns a centered, then one side, then the other side lane, repeating
     * every three slots.
     */
    static int formationLane(int slot) {
        // Negative slots count as slot 0. Slots 0 to 5 give lanes 0, -1, 1, 0, -1, 1 and rows 0,
        // 0, 0, 1, 1, 1.
        int column = Math.floorMod(Math.max(0, slot), 3);
        return column == 0 ? 0 : (column == 1 ? -1 : 1);
    }

    /** Zero is the first trailing row; each row holds three slots. */
    static int formationRow(int slot) {
        return Math.floorDiv(Math.max(0, slot), 3);
    }

    static double formationTrailingDistance(double firstRowDistance, int row,
                                            double rowSpacing) {
        return Math.max(0.0D, firstRowDistance)
                + Math.max(0, row) * Math.max(0.0D, rowSpacing);
    }

    /**
     * Projects a lateral lane behind the guide along its heading. A missing or
     * degenerate heading falls back to positive Z.
     */
    static BlockPos formationAnchor(double guideX, double guideY, double guideZ,
                                    double headingX, double headingZ, int lane,
                                    double trailingDistance,
                                    double lateralSpacing) {
        double lengthSquared = headingX * headingX + headingZ * headingZ;
        if (!Double.isFinite(lengthSquared) || lengthSquared < 1.0E-6D) {
            headingX = 0.0D;
            headingZ = 1.0D;
        } else {
            double inverseLength = 1.0D / Math.sqrt(lengthSquared);
            headingX *= inverseLength;
            headingZ *= inverseLength;
        }
        // (leftX, leftZ) is the heading turned 90 degrees in XZ. Lane -1 offsets along it, lane 1
        // against it, and the guide's Y is kept.
        double leftX = -headingZ;
        double leftZ = headingX;
        double behind = Math.max(0.0D, trailingDistance);
        // Lane is clamped to -1..1. Guide (0,64,0), heading (0,1), lane 1, trailing 3, spacing 2:
        // lateral -2, giving (2,64,-3).
        double lateral = Math.max(0.0D, lateralSpacing) * -Math.max(-1, Math.min(1, lane));
        return new BlockPos(
                guideX - headingX * behind + leftX * lateral,
                guideY,
                guideZ - headingZ * behind + leftZ * lateral);
    }

    /**
     * True when the mover was displaced enough and also got closer to the
     * target by at least the minimum approach distance.
     */
    static boolean madeNetApproachProgress(double displacementSquared,
                                           double previousTargetDistanceSquared,
                                           double currentTargetDistanceSquared,
                                           double minimumDisplacementSquared,
                                           double minimumApproachDistance) {
        if (!Double.isFinite(displacementSquared)
                || !Double.isFinite(previousTargetDistanceSquared)
                || !Double.isFinite(currentTargetDistanceSquared)) {
            return false;
        }
        if (displacementSquared < Math.max(0.0D, minimumDisplacementSquared)) {
            return false;
        }
        double approach = Math.max(0.0D, minimumApproachDistance);
        // Compares true distances, so the approach is in blocks: previous 100 (10) and current 81
        // (9) with approach 0.5 gives 9.5 < 10, so progress counts.
        return Math.sqrt(Math.max(0.0D, currentTargetDistanceSquared)) + approach
                < Math.sqrt(Math.max(0.0D, previousTargetDistanceSquared));
    }


    /**
     * Cools down wall climbing once it has expired without recent upward
     * progress.
     */
    static boolean shouldCooldownWallClimb(boolean expired,
                                           boolean recentUpwardProgress) {
        return expired && !recentUpwardProgress;
    }

    private static double interpolate(double start, double end, double progress) {
        double bounded = Math.max(0.0D, Math.min(1.0D, progress));
        return start + (end - start) * bounded;
    }

    private static int appendUnique(int[] values, int size, int candidate) {
        for (int index = 0; index < size; index++) {
            if (values[index] == candidate) return size;
        }
        // A full array drops the candidate instead of throwing.
        if (size >= values.length) return size;
        values[size] = candidate;
        return size + 1;
    }

    private static int appendUnique(
            BlockPos[] values,
            int size,
            BlockPos candidate) {
        for (int index = 0; index < size; index++) {
            if (values[index].equals(candidate)) return size;
        }
        if (size >= values.length) return size;
        values[size] = candidate;
        return size + 1;
    }

    /**
     * True only when motion reached a new navigation node with enough
     * displacement.
     */
    static boolean madePathProgress(int previousPathIndex, int currentPathIndex,
                                    double displacementSquared,
                                    double minimumDisplacementSquared) {
        // A negative previous index means no earlier path; only a strictly higher index counts.
        return previousPathIndex >= 0
                && currentPathIndex > previousPathIndex
                && Double.isFinite(displacementSquared)
                && displacementSquared >= Math.max(0.0D, minimumDisplacementSquared);
    }

    /**
     * Nudges at every later recovery stage, and at the first stage only when
     * no retry has started.
     */
    static boolean shouldNudgeAfterRetry(int recoveryStage, boolean retryStarted) {
        // Only stage 0 with a retry already started skips the nudge.
        return recoveryStage != 0 || !retryStarted;
    }

    /**
     * Clamps a recovered surface height to within the maximum delta of the
     * current feet height.
     */
    static int clampRecoveryFeetY(int currentFeetY, int projectedFeetY,
                                  int maximumDelta) {
        int delta = Math.max(0, maximumDelta);
        // Current 64, projected 70, delta 3 gives 67; a negative delta pins the result to the
        // current height.
        return Math.max(currentFeetY - delta,
                Math.min(currentFeetY + delta, projectedFeetY));
    }

    static boolean isRecoveryHeightAllowed(int currentFeetY, int resolvedFeetY,
                                           int maximumDelta) {
        return Math.abs(resolvedFeetY - currentFeetY) <= Math.max(0, maximumDelta);
    }

    /**
     * Returns positions offset to both sides of a point ahead on the segment
     * toward the target, in the order of the given lateral distances.
     */
    static BlockPos[] lateralDetourCandidates(
            double fromX, double fromY, double fromZ, double targetX, double targetZ,
            double forwardDistance, double... lateralDistances) {
        double dx = targetX - fromX;
        double dz = targetZ - fromZ;
        double horizontalDistance = Math.sqrt(dx * dx + dz * dz);
        // Without horizontal distance there is no heading to offset from.
        if (horizontalDistance <= 0.01D || lateralDistances == null
                || lateralDistances.length == 0) {
            return new BlockPos[0];
        }

        // Forward distance is clamped so the detour center never passes the target.
        double forward = Math.min(Math.max(0.0D, forwardDistance), horizontalDistance);
        double directionX = dx / horizontalDistance;
        double directionZ = dz / horizontalDistance;
        double centerX = fromX + directionX * forward;
        double centerZ = fromZ + directionZ * forward;
        double leftX = -directionZ;
        double leftZ = directionX;
        BlockPos[] candidates =
                new BlockPos[lateralDistances.length * 2];
        int size = 0;
        for (double lateralDistance : lateralDistances) {
            double lateral = Math.max(0.0D, lateralDistance);
            // A near-zero lateral distance would put both sides on the center, so it is skipped.
            // The (−dz, dx) side comes first for each distance.
            if (lateral <= 0.01D) continue;
            size = appendUnique(candidates, size, new BlockPos(
                    centerX + leftX * lateral, fromY, centerZ + leftZ * lateral));
            size = appendUnique(candidates, size, new BlockPos(
                    centerX - leftX * lateral, fromY, centerZ - leftZ * lateral));
        }
        return Arrays.copyOf(candidates, size);
    }

    /**
     * Tests candidates in order and returns the first non-null resolver
     * result.
     */
    static <T> T firstResolvedDetour(
            BlockPos[] candidates,
            Function<BlockPos, T> resolver) {
        if (resolver == null) {
            throw new IllegalArgumentException("Escort detour resolver is required");
        }
        // A null array or null entries yield no detour, but a resolver is still required.
        if (candidates == null) return null;
        for (BlockPos candidate : candidates) {
            if (candidate == null) continue;
            T resolved = resolver.apply(candidate);
            if (resolved != null) return resolved;
        }
        return null;
    }

    /** Keeps a temporary detour until it expires or is reached. */
    static boolean shouldRetainDetour(boolean active, long gameTime, long expiresAt,
                                      double distanceSquared,
                                      double arrivalDistanceSquared) {
        // The detour is still kept at exactly expiresAt and is dropped once within the arrival
        // distance.
        return active
                && gameTime <= expiresAt
                && distanceSquared > Math.max(0.0D, arrivalDistanceSquared);
    }

    /**
     * A partial path is useful only when it has more than one node and ends
     * clearly closer to the target than the current position.
     */
    static boolean isUsefulPartialPath(double currentDistanceSquared,
                                       double finalDistanceSquared,
                                       int pathLength) {
        // A current distance of zero means the mover is already at the target.
        if (pathLength <= 1 || currentDistanceSquared <= 0.0D
                || finalDistanceSquared < 0.0D) {
            return false;
        }
        // The path must end 0.75 blocks closer: from 5 blocks away, a path ending at 4 qualifies
        // and one ending at 4.5 does not.
        double improvementRequired = 0.75D;
        return Math.sqrt(finalDistanceSquared) + improvementRequired
                < Math.sqrt(currentDistanceSquared);
    }
}
