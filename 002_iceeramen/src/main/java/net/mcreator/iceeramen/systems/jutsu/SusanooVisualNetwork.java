/*
 * Sends Susanoo visual state from the server to clients for one living entity. The four send
 * methods target either the entity plus every tracker or a single viewer. Each checks its
 * arguments first, then builds a SusanooStateS2CPacket through its active or inactive factory.
 * Packets built on the server and packets decoded on the client both pass through one private
 * constructor, which enforces the stage mapping, the durability bounds and zeroed fields for
 * inactive snapshots. On the client, handle queues a call to the visual-state class's accept
 * method with the ten fields in their declared order.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.function.Supplier;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.systems.progression.SusanooColorValue;
import net.mcreator.iceeramen.systems.progression.SusanooType;
import net.mcreator.iceeramen.util.ClientOnlyExecutor;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.network.PacketBuffer;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.fml.network.NetworkDirection;
import net.minecraftforge.fml.network.NetworkEvent;
import net.minecraftforge.fml.network.PacketDistributor;

@IceeramenModElements.ModElement.Tag
public final class SusanooVisualNetwork extends IceeramenModElements.ModElement {
   /**
    * The client class is named only by a string, so this file has no compile-time reference to
    * client code.
    */
   private static final String CLIENT_VISUAL_STATE =
      "net.mcreator.iceeramen.client.render.mode.PlayerSusanooVisualState";

   public SusanooVisualNetwork(IceeramenModElements elements) {
      super(elements, 10040);
      this.elements.addNetworkMessage(
         130,
         SusanooStateS2CPacket.class,
         SusanooStateS2CPacket::encode,
         SusanooStateS2CPacket::decode,
         SusanooStateS2CPacket::handle,
         NetworkDirection.PLAY_TO_CLIENT
      );
   }

   /** Sends an active state to the entity itself and every player tracking it. */
   public static void sendActive(
      LivingEntity entity,
      SusanooModeSystem.ActiveState state
   ) {
      // Throws before anything is sent if the entity is not a tracked server entity.
      requireServerEntity(entity);
      IceeramenMod.PACKET_HANDLER.send(
         PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> entity),
         SusanooStateS2CPacket.active(entity.func_145782_y(), state)
      );
   }

   /** Sends an active state to one viewer only, without broadcasting to other trackers. */
   public static void sendActiveTo(
      ServerPlayerEntity viewer,
      LivingEntity entity,
      SusanooModeSystem.ActiveState state
   ) {
      requireViewer(viewer, entity);
      IceeramenMod.PACKET_HANDLER.send(
         PacketDistributor.PLAYER.with(() -> viewer),
         SusanooStateS2CPacket.active(entity.func_145782_y(), state)
      );
   }

   /** Sends the inactive snapshot to the entity itself and every player tracking it. */
   public static void sendInactive(LivingEntity entity) {
      requireServerEntity(entity);
      IceeramenMod.PACKET_HANDLER.send(
         PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> entity),
         SusanooStateS2CPacket.inactive(entity.func_145782_y())
      );
   }

   /** Sends the inactive snapshot to one viewer only. */
   public static void sendInactiveTo(
      ServerPlayerEntity viewer,
      LivingEntity entity
   ) {
      requireViewer(viewer, entity);
      IceeramenMod.PACKET_HANDLER.send(
         PacketDistributor.PLAYER.with(() -> viewer),
         SusanooStateS2CPacket.inactive(entity.func_145782_y())
      );
   }

   /**
    * The packet constructor rejects ids of 0 or less anyway; checking here fails earlier, with a
    * message about the entity.
    */
   private static void requireServerEntity(LivingEntity entity) {
      if (
         entity == null
            || !(entity.field_70170_p instanceof ServerWorld)
            || entity.func_145782_y() <= 0
      ) {
         throw new IllegalArgumentException(
            "Susanoo visuals require a tracked server living entity."
         );
      }
   }

   private static void requireViewer(ServerPlayerEntity viewer, LivingEntity entity) {
      requireServerEntity(entity);
      // Compares world references, so the viewer must be in the very same world instance as the
      // entity.
      if (
         viewer == null
            || viewer.field_70170_p == null
            || viewer.field_70170_p.field_72995_K
            || viewer.func_145782_y() <= 0
            || viewer.field_70170_p != entity.field_70170_p
      ) {
         throw new IllegalArgumentException(
            "Susanoo visual viewer and owner must share a server world."
         );
      }
   }

   public static final class SusanooStateS2CPacket {
      private final int entityId;
      private final boolean active;
      private final String requirementId;
      private final int stage;
      private final int packedRgb;
      private final String typeId;
      private final long activationGameTick;
      private final long visualSeed;
      private final double currentDurability;
      private final double maxDurability;

      /**
       * Factories and decode both go through this constructor, so one set of rules covers outgoing
       * and received packets.
       */
      private SusanooStateS2CPacket(
         int entityId,
         boolean active,
         String requirementId,
         int stage,
         int packedRgb,
         String typeId,
         long activationGameTick,
         long visualSeed,
         double currentDurability,
         double maxDurability
      ) {
         if (entityId <= 0) {
            throw new IllegalArgumentException(
               "Susanoo visual entity id must be positive: " + entityId
            );
         }
         this.entityId = entityId;
         this.active = active;

         // An inactive snapshot must carry every field in its zero form, with non-null empty
         // strings; the fields are then set from literals rather than from the arguments.
         if (!active) {
            if (
               stage != 0
                  || requirementId == null
                  || !requirementId.isEmpty()
                  || packedRgb != 0
                  || typeId == null
                  || !typeId.isEmpty()
                  || activationGameTick != 0L
                  || visualSeed != 0L
                  || !isCanonicalZero(currentDurability)
                  || !isCanonicalZero(maxDurability)
            ) {
               throw new IllegalArgumentException(
                  "Inactive Susanoo snapshots require canonical zero metadata."
               );
            }
            this.requirementId = "";
            this.stage = 0;
            this.packedRgb = 0;
            this.typeId = "";
            this.activationGameTick = 0L;
            this.visualSeed = 0L;
            this.currentDurability = 0.0D;
            this.maxDurability = 0.0D;
            return;
         }

         // Stages 1 to 5 map to "susanoo_stage_N": stage 3 must carry "susanoo_stage_3", and stage
         // 3 with "susanoo_stage_2" throws.
         String expected = stage == 1
            ? "susanoo_stage_1"
            : stage == 2
               ? "susanoo_stage_2"
               : stage == 3
               ? "susanoo_stage_3"
               : stage == 4
               ? "susanoo_stage_4"
               : stage == 5 ? "susanoo_stage_5" : "";
         if (!expected.equals(requirementId)) {
            throw new IllegalArgumentException(
               "Invalid Susanoo packet stage mapping."
            );
         }
         this.requirementId = requirementId;
         this.stage = stage;
         // Color and type are stored as they come back from SusanooColorValue and
         // SusanooType.requireById, not copied raw from the arguments.
         this.packedRgb =
            SusanooColorValue.ofPackedRgb(packedRgb).getPackedRgb();
         this.typeId = SusanooType
            .requireById(typeId, "Susanoo visual packet")
            .getId();
         if (activationGameTick < 0L) {
            throw new IllegalArgumentException("Susanoo activation tick cannot be negative.");
         }
         this.activationGameTick = activationGameTick;
         this.visualSeed = visualSeed;
         // Both durabilities must be positive and finite, with current no greater than maximum: 80
         // of 100 passes, 120 of 100 throws.
         this.currentDurability = requirePositiveFiniteDurability(
            "current",
            currentDurability
         );
         this.maxDurability = requirePositiveFiniteDurability(
            "maximum",
            maxDurability
         );
         if (this.currentDurability > this.maxDurability) {
            throw new IllegalArgumentException(
               "Susanoo current durability cannot exceed maximum durability: "
                  + this.currentDurability
                  + " > "
                  + this.maxDurability
                  + "."
            );
         }
      }

      public static SusanooStateS2CPacket active(
         int entityId,
         SusanooModeSystem.ActiveState state
      ) {
         if (state == null) {
            throw new IllegalArgumentException(
               "Active Susanoo packet requires state."
            );
         }
         return new SusanooStateS2CPacket(
            entityId,
            true,
            state.getRequirementId(),
            state.getStage(),
            state.getColor().getPackedRgb(),
            state.getType().getId(),
            state.getActivationGameTick(),
            state.getVisualSeed(),
            state.getCurrentDurability(),
            state.getMaxDurability()
         );
      }

      public static SusanooStateS2CPacket inactive(int entityId) {
         return new SusanooStateS2CPacket(
            entityId,
            false,
            "",
            0,
            0,
            "",
            0L,
            0L,
            0.0D,
            0.0D
         );
      }

      static void encode(
         SusanooStateS2CPacket packet,
         PacketBuffer buffer
      ) {
         StrictPacketValidator.requirePayload(packet, "Susanoo state packet");
         // The field order and the string caps of 32 and 16 must match decode, and the order must
         // also match the argument list in handle.
         buffer.func_150787_b(packet.entityId);
         buffer.writeBoolean(packet.active);
         buffer.func_211400_a(packet.requirementId, 32);
         buffer.func_150787_b(packet.stage);
         buffer.writeInt(packet.packedRgb);
         buffer.func_211400_a(packet.typeId, 16);
         buffer.writeLong(packet.activationGameTick);
         buffer.writeLong(packet.visualSeed);
         buffer.writeDouble(packet.currentDurability);
         buffer.writeDouble(packet.maxDurability);
      }

      static SusanooStateS2CPacket decode(PacketBuffer buffer) {
         // Arguments are read left to right in encode's order; decoded data that breaks a rule
         // throws from the constructor before the trailing-bytes check.
         SusanooStateS2CPacket packet = new SusanooStateS2CPacket(
            buffer.func_150792_a(),
            buffer.readBoolean(),
            buffer.func_150789_c(32),
            buffer.func_150792_a(),
            buffer.readInt(),
            buffer.func_150789_c(16),
            buffer.readLong(),
            buffer.readLong(),
            buffer.readDouble(),
            buffer.readDouble()
         );
         StrictPacketValidator.requireNoTrailingBytes(
            buffer,
            "Susanoo state packet"
         );
         return packet;
      }

      private static void handle(
         SusanooStateS2CPacket packet,
         Supplier<NetworkEvent.Context> context
      ) {
         StrictPacketValidator.requirePayload(packet, "Susanoo state packet");
         NetworkEvent.Context networkContext = context.get();
         // The Class array must list the parameter types in the same order as the ten arguments
         // that follow it.
         networkContext.enqueueWork(() -> ClientOnlyExecutor.run(
            CLIENT_VISUAL_STATE,
            "accept",
            new Class[] {
               int.class,
               boolean.class,
               String.class,
               int.class,
               int.class,
               String.class,
               long.class,
               long.class,
               double.class,
               double.class
            },
            packet.entityId,
            packet.active,
            packet.requirementId,
            packet.stage,
            packet.packedRgb,
            packet.typeId,
            packet.activationGameTick,
            packet.visualSeed,
            packet.currentDurability,
            packet.maxDurability
         ));
         networkContext.setPacketHandled(true);
      }

      private static double requirePositiveFiniteDurability(
         String label,
         double value
      ) {
         if (!Double.isFinite(value) || value <= 0.0D) {
            throw new IllegalArgumentException(
               "Susanoo "
                  + label
                  + " durability must be positive and finite: "
                  + value
                  + "."
            );
         }
         return value;
      }

      /**
       * Compares raw bits, so only +0.0 passes; -0.0 and NaN are both rejected.
       */
      private static boolean isCanonicalZero(double value) {
         return Double.doubleToRawLongBits(value) == Double.doubleToRawLongBits(0.0D);
      }
   }
}
