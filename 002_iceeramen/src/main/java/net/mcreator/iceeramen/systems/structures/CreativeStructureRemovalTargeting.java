/*
 * Finds which removable structure a player is aiming at. It asks MiningFacilityService and
 * PastureService for a candidate each and keeps whichever compares lower. Each candidate is
 * wrapped in a Target that holds its kind, id, root and squared distance. compare orders targets
 * with MiningFacilityInteractionTargeting.compare and uses Kind only to break ties.
 * CreativeStructureRemovalService calls resolve again when a queued request runs, and checks the
 * result with Target.matches.
 */
package net.mcreator.iceeramen.systems.structures;

import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.facilities.MiningFacilityInteractionTargeting;
import net.mcreator.iceeramen.systems.facilities.MiningFacilityService;
import net.mcreator.iceeramen.systems.facilities.MiningFacilityTileEntity;
import net.mcreator.iceeramen.systems.pasture.PastureService;
import net.mcreator.iceeramen.systems.pasture.PastureTileEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

public final class CreativeStructureRemovalTargeting {
   private CreativeStructureRemovalTargeting() {
   }

   @Nullable
   public static CreativeStructureRemovalTargeting.Target resolve(World world, PlayerEntity player) {
      // Returns null unless the player is in this exact world object and passes the player-state
      // checks. A candidate with a null id or a distance that is not finite is skipped, because
      // the Target constructor would throw on it.
      if (world != null && player != null && player.field_70170_p == world && player.func_184812_l_() && !player.func_175149_v() && player.func_70089_S()) {
         CreativeStructureRemovalTargeting.Target best = null;
         MiningFacilityTileEntity facility = MiningFacilityService.resolveCreativeRemovalTarget(world, player);
         if (facility != null && facility.getFacilityId() != null) {
            double distance = MiningFacilityService.creativeRemovalDistanceSquared(world, player, facility);
            if (Double.isFinite(distance)) {
               best = new CreativeStructureRemovalTargeting.Target(CreativeStructureRemovalTargeting.Kind.MINING_FACILITY, facility.getFacilityId(), facility.func_174877_v(), distance);
            }
         }

         PastureTileEntity pasture = PastureService.resolveCreativeRemovalTarget(world, player);
         if (pasture != null && pasture.getPastureId() != null) {
            double distance = PastureService.creativeRemovalDistanceSquared(world, player, pasture);
            CreativeStructureRemovalTargeting.Target candidate = Double.isFinite(distance)
               ? new CreativeStructureRemovalTargeting.Target(
                  CreativeStructureRemovalTargeting.Kind.PASTURE, pasture.getPastureId(), pasture.func_174877_v(), distance
               )
               : null;
            // The pasture replaces the facility only when it compares strictly lower. A full tie
            // from the shared comparator falls to enum order, where MINING_FACILITY comes first,
            // so the facility is kept.
            if (candidate != null && (best == null || compare(candidate, best) < 0)) {
               best = candidate;
            }
         }

         return best;
      } else {
         return null;
      }
   }

   /**
    * A negative result means left is preferred. Non-null targets sort before null. Both sides are
    * passed to the facility comparator with true flags, and any tie is broken by Kind declaration
    * order.
    */
   public static int compare(CreativeStructureRemovalTargeting.Target left, CreativeStructureRemovalTargeting.Target right) {
      if (left == right) {
         return 0;
      } else if (left == null) {
         return 1;
      } else if (right == null) {
         return -1;
      } else {
         int order = MiningFacilityInteractionTargeting.compare(
            true, left.distanceSquared, left.root, left.structureId, true, right.distanceSquared, right.root, right.structureId
         );
         return order != 0 ? order : left.kind.compareTo(right.kind);
      }
   }

   /**
    * compare breaks ties by declaration order, so reordering these constants changes which kind
    * wins a tie.
    */
   public static enum Kind {
      MINING_FACILITY,
      PASTURE;
   }

   public static final class Target {
      private final CreativeStructureRemovalTargeting.Kind kind;
      private final UUID structureId;
      private final BlockPos root;
      private final double distanceSquared;

      public Target(CreativeStructureRemovalTargeting.Kind kind, UUID structureId, BlockPos root, double distanceSquared) {
         // Rejects null parts, a NaN or infinite distance, and a negative distance. -0.0 is
         // accepted, because it is not less than 0.0.
         if (kind != null && structureId != null && root != null && Double.isFinite(distanceSquared) && !(distanceSquared < 0.0)) {
            this.kind = kind;
            this.structureId = structureId;
            this.root = root.func_185334_h();
            this.distanceSquared = distanceSquared;
         } else {
            throw new IllegalArgumentException("Creative structure target is invalid.");
         }
      }

      public CreativeStructureRemovalTargeting.Kind getKind() {
         return this.kind;
      }

      public UUID getStructureId() {
         return this.structureId;
      }

      public BlockPos getRoot() {
         return this.root;
      }

      public double getDistanceSquared() {
         return this.distanceSquared;
      }

      /**
       * Compares kind by identity and id and root with equals. A root that differs by a single
       * block does not match.
       */
      public boolean matches(CreativeStructureRemovalTargeting.Kind kind, UUID id, BlockPos root) {
         return this.kind == kind && this.structureId.equals(id) && this.root.equals(root);
      }
   }
}
