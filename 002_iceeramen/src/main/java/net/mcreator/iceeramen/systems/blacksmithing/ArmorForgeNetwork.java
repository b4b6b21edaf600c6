/*
 * Defines the three packets behind the armor forge screen and the static helpers that send them.
 * The client asks the server to open a forge at a root position and sends forge actions tagged
 * with a session, revision and nonce. The server replies with NBT snapshots. Each client-to-server
 * action is range-checked twice, once in the send helper and again in the decoder, which throws on
 * any out-of-range field or leftover bytes. Server handlers pass decoded values to
 * ArmorForgeService on the main thread, and the snapshot handler gives a copy of the payload to
 * the client bootstrap only on the client.
 */
package net.mcreator.iceeramen.systems.blacksmithing;

import java.util.Locale;
import java.util.UUID;
import java.util.function.Supplier;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.client.blacksmithing.ArmorForgeClientBootstrap;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.PacketBuffer;
import net.minecraft.util.math.BlockPos;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.network.NetworkDirection;
import net.minecraftforge.fml.network.NetworkEvent;
import net.minecraftforge.fml.network.PacketDistributor;

@IceeramenModElements.ModElement.Tag
public final class ArmorForgeNetwork extends IceeramenModElements.ModElement {
   /**
    * Upper bound for request nonces.
    */
   public static final int MAX_REQUEST_NONCE = 1_000_000_000;
   /**
    * Caps both the cleaned target id accepted by cleanTarget and the string length the action
    * decoder will read.
    */
   public static final int MAX_TARGET_LENGTH = 64;
   /**
    * Slot ids travel as one signed byte, and this pair spans from the lowest armor id, -5, to the
    * last main slot, 35; ArmorForgeSlotReference decides which ids in between name a real slot.
    */
   public static final int MIN_SLOT_ID = ArmorForgeSlotReference.LAST_ARMOR_SLOT_ID;
   public static final int MAX_SLOT_ID = ArmorForgeSlotReference.LAST_MAIN_SLOT;

   public ArmorForgeNetwork(IceeramenModElements elements) {
      super(elements, 12243);
      // Each message type is registered with its encoder, decoder, handler and the one direction
      // it may travel.
      elements.addNetworkMessage(119, OpenC2SPacket.class, OpenC2SPacket::encode, OpenC2SPacket::decode, OpenC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
      elements.addNetworkMessage(120, ActionC2SPacket.class, ActionC2SPacket::encode, ActionC2SPacket::decode, ActionC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
      elements.addNetworkMessage(
         121, SnapshotS2CPacket.class, SnapshotS2CPacket::encode, SnapshotS2CPacket::decode, SnapshotS2CPacket::handle, NetworkDirection.PLAY_TO_CLIENT
      );
   }

   public static void sendOpen(BlockPos rootPos) {
      if (rootPos != null) {
         // The position is packed into a single long, so the open packet carries only eight bytes.
         IceeramenMod.PACKET_HANDLER.sendToServer(new OpenC2SPacket(rootPos.func_218275_a()));
      }
   }

   public static void sendAction(
      BlockPos rootPos, UUID sessionId, long revision, int nonce, Action action, String targetId, int inventorySlot, int expectedTier
   ) {
      // Cleaning happens before the checks and never blocks sending: a bad target id silently
      // becomes the empty string.
      String cleanTarget = cleanTarget(targetId);
      // An action that fails any of these checks is dropped without sending; the checks mirror the
      // decoder's, so a packet sent from here passes the server's range checks.
      if (rootPos != null
         && sessionId != null
         && revision >= 0L
         && nonce > 0
         && nonce <= MAX_REQUEST_NONCE
         && action != null
         && inventorySlot >= MIN_SLOT_ID
         && inventorySlot <= MAX_SLOT_ID
         && expectedTier >= 0
         && expectedTier <= 4) {
         IceeramenMod.PACKET_HANDLER
            .sendToServer(new ActionC2SPacket(rootPos.func_218275_a(), sessionId, revision, nonce, action, cleanTarget, inventorySlot, expectedTier));
      }
   }

   public static void sendSnapshot(ServerPlayerEntity player, CompoundNBT payload, boolean openScreen) {
      if (player != null && payload != null) {
         IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player), new SnapshotS2CPacket(payload, openScreen));
      }
   }

   /**
    * Returns the trimmed, lowercased id if it is at most MAX_TARGET_LENGTH characters of a-z, 0-9
    * and underscore, otherwise the empty string; for example " Steel_Plate " becomes
    * "steel_plate", while "steel plate" becomes "" because of the space.
    */
   private static String cleanTarget(String value) {
      String source = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
      return source.length() <= MAX_TARGET_LENGTH && (source.isEmpty() || source.matches("[a-z0-9_]+")) ? source : "";
   }

   public static enum Action {
      CRAFT("craft"),
      UPGRADE("upgrade"),
      REPAIR("repair"),
      REFRESH("refresh"),
      CLOSE("close");

      private final String id;

      private Action(String id) {
         this.id = id;
      }

      public String getId() {
         return this.id;
      }

      /**
       * Matches ignoring case and surrounding spaces and returns null for an unknown or null
       * value; the wire format uses ordinals instead, so these ids matter only to callers of
       * parse.
       */
      public static Action parse(String value) {
         String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
         for (Action action : values()) {
            if (action.id.equals(normalized)) {
               return action;
            }
         }

         return null;
      }
   }

   /**
    * Immutable carrier for one forge action, holding exactly the fields that are encoded and
    * decoded.
    */
   public static final class ActionC2SPacket {
      private final long rootPos;
      private final UUID sessionId;
      private final long revision;
      private final int nonce;
      private final Action action;
      private final String targetId;
      private final int inventorySlot;
      private final int expectedTier;

      private ActionC2SPacket(long rootPos, UUID sessionId, long revision, int nonce, Action action, String targetId, int inventorySlot, int expectedTier) {
         this.rootPos = rootPos;
         this.sessionId = sessionId;
         this.revision = revision;
         this.nonce = nonce;
         this.action = action;
         this.targetId = targetId;
         this.inventorySlot = inventorySlot;
         this.expectedTier = expectedTier;
      }

      private static void encode(ActionC2SPacket message, PacketBuffer buffer) {
         buffer.writeLong(message.rootPos);
         buffer.func_179252_a(message.sessionId);
         buffer.writeLong(message.revision);
         buffer.func_150787_b(message.nonce);
         // The action goes by ordinal, so reordering or inserting enum constants changes what the
         // other side decodes.
         buffer.writeByte(message.action.ordinal());
         buffer.func_180714_a(message.targetId);
         // Slot and tier each fit in one byte; the slot is read back signed, so an armor id such
         // as -5 (written as 0xFB) round-trips intact, while the tier is read unsigned.
         buffer.writeByte(message.inventorySlot);
         buffer.writeByte(message.expectedTier);
      }

      private static ActionC2SPacket decode(PacketBuffer buffer) {
         long rootPos = buffer.readLong();
         UUID sessionId = buffer.func_179253_g();
         long revision = buffer.readLong();
         int nonce = buffer.func_150792_a();
         int actionOrdinal = buffer.readUnsignedByte();
         // The read is capped at MAX_TARGET_LENGTH, so an oversized string fails here, before
         // validation.
         String targetId = buffer.func_150789_c(ArmorForgeNetwork.MAX_TARGET_LENGTH);
         int inventorySlot = buffer.readByte();
         int expectedTier = buffer.readUnsignedByte();
         // Any bytes left after the last field make decoding fail rather than being ignored.
         StrictPacketValidator.requireNoTrailingBytes(buffer, "Armor forge action packet");
         // The target must already be in cleaned form: "Iron_Helm" cleans to "iron_helm", which
         // differs, so the packet is rejected rather than silently normalised.
         if (revision >= 0L
            && nonce > 0
            && nonce <= ArmorForgeNetwork.MAX_REQUEST_NONCE
            && actionOrdinal >= 0
            && actionOrdinal < Action.values().length
            && inventorySlot >= ArmorForgeNetwork.MIN_SLOT_ID
            && inventorySlot <= ArmorForgeNetwork.MAX_SLOT_ID
            && expectedTier >= 0
            && expectedTier <= 4
            && targetId.equals(ArmorForgeNetwork.cleanTarget(targetId))) {
            return new ActionC2SPacket(rootPos, sessionId, revision, nonce, Action.values()[actionOrdinal], targetId, inventorySlot, expectedTier);
         } else {
            // Throwing here means no packet object is produced, so handle is never reached for
            // this payload.
            throw new IllegalArgumentException("Invalid armor forge action payload.");
         }
      }

      private static void handle(ActionC2SPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
         NetworkEvent.Context context = contextSupplier.get();
         ServerPlayerEntity sender = context.getSender();
         // A null sender means the packet did not arrive from a player connection; the packet is
         // then marked handled but does nothing.
         if (sender != null) {
            // Work is queued onto the server's main thread so that world and player state are not
            // touched from the network thread; the long is unpacked back into a BlockPos there.
            context.enqueueWork(
               () -> ArmorForgeService.handleAction(
                  sender,
                  BlockPos.func_218283_e(message.rootPos),
                  message.sessionId,
                  message.revision,
                  message.nonce,
                  message.action,
                  message.targetId,
                  message.inventorySlot,
                  message.expectedTier
               )
            );
         }

         // Marked handled in every case, including when there is no sender.
         context.setPacketHandled(true);
      }
   }

   public static final class OpenC2SPacket {
      private final long rootPos;

      private OpenC2SPacket(long rootPos) {
         this.rootPos = rootPos;
      }

      private static void encode(OpenC2SPacket message, PacketBuffer buffer) {
         buffer.writeLong(message.rootPos);
      }

      private static OpenC2SPacket decode(PacketBuffer buffer) {
         // Decoded before the trailing-byte check, so the check sees the buffer after its single
         // long.
         OpenC2SPacket message = new OpenC2SPacket(buffer.readLong());
         StrictPacketValidator.requireNoTrailingBytes(buffer, "Armor forge open packet");
         return message;
      }

      private static void handle(OpenC2SPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
         NetworkEvent.Context context = contextSupplier.get();
         ServerPlayerEntity sender = context.getSender();
         if (sender != null) {
            context.enqueueWork(() -> ArmorForgeService.open(sender, BlockPos.func_218283_e(message.rootPos)));
         }

         context.setPacketHandled(true);
      }
   }

   public static final class SnapshotS2CPacket {
      private final CompoundNBT payload;
      private final boolean openScreen;

      private SnapshotS2CPacket(CompoundNBT payload, boolean openScreen) {
         // A snapshot must always carry a payload; the stored compound is a copy, so later edits
         // by the caller do not change what gets encoded.
         if (payload == null) {
            throw new IllegalArgumentException("Armor forge snapshot payload is required.");
         } else {
            this.payload = payload.func_74737_b();
            this.openScreen = openScreen;
         }
      }

      private static void encode(SnapshotS2CPacket message, PacketBuffer buffer) {
         buffer.writeBoolean(message.openScreen);
         buffer.func_150786_a(message.payload);
      }

      private static SnapshotS2CPacket decode(PacketBuffer buffer) {
         boolean openScreen = buffer.readBoolean();
         CompoundNBT payload = buffer.func_150793_b();
         StrictPacketValidator.requireNoTrailingBytes(buffer, "Armor forge snapshot packet");
         // A missing compound on the wire becomes an empty one, so the constructor's null check
         // cannot fail during decoding.
         return new SnapshotS2CPacket(payload == null ? new CompoundNBT() : payload, openScreen);
      }

      private static void handle(SnapshotS2CPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
         NetworkEvent.Context context = contextSupplier.get();
         // DistExecutor runs the client bootstrap only on the client side, and each run hands it a
         // fresh copy of the payload.
         context.enqueueWork(
            () -> DistExecutor.unsafeRunWhenOn(
                  Dist.CLIENT,
                  () -> () -> ArmorForgeClientBootstrap.handleSnapshot(message.payload.func_74737_b(), message.openScreen)
               )
         );
         context.setPacketHandled(true);
      }
   }
}
