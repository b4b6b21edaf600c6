/*
 * Carries Susanoo pilot input from client to server and screens it before it reaches the linked
 * proxy entity. PilotControlC2SPacket packs the axes and flags into bytes on the client, goes back
 * through a validating constructor when decoded, and its handle method queues applyInput onto the
 * server thread. applyInput checks the sender first, then calls acceptRequest. acceptRequest
 * requires each player's sequences to keep rising and caps how many requests count per tick, using
 * three maps keyed by player UUID that are cleared on logout. The legacy flight packet is decoded
 * and validated, but it is only marked handled.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.entity.SusanooPilotEntity;
import net.mcreator.iceeramen.systems.exams.LoreChuninEventService;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.network.PacketBuffer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.network.NetworkDirection;
import net.minecraftforge.fml.network.NetworkEvent;

@IceeramenModElements.ModElement.Tag
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class SusanooPilotInputNetwork
   extends IceeramenModElements.ModElement {
   /**
    * Sequences are valid from 1 to this bound in every packet constructor, and the wrap rule and
    * isSequenceAtOrAfter treat values as cycling within this range.
    */
   public static final int MAX_SEQUENCE = 1_000_000_000;
   /**
    * Each flag is a distinct power of two, so handle can recover it with a single mask test.
    */
   private static final int FLAG_JUMP = 1;
   private static final int FLAG_CROUCH = 2;
   private static final int FLAG_SPRINT = 4;
   private static final int FLAG_FLIGHT_TOGGLE_PRESSED = 8;
   /**
    * Mask of every defined bit; the wire constructor rejects a flags byte that has any other bit
    * set.
    */
   private static final int VALID_FLAGS =
      FLAG_JUMP | FLAG_CROUCH | FLAG_SPRINT | FLAG_FLIGHT_TOGGLE_PRESSED;
   // Caps how many control packets are accepted per player in a single server tick.
   private static final int MAX_ACCEPTED_REQUESTS_PER_TICK = 4;
   /**
    * Last accepted sequence for each player; acceptRequest and acceptMovementRequest read and
    * write this same map.
    */
   private static final Map<UUID, Integer> LAST_SEQUENCES = new HashMap<>();
   /**
    * This map and REQUESTS_THIS_TICK hold the tick of the last accepted request and how many were
    * accepted in it, which together form the per-tick quota.
    */
   private static final Map<UUID, Long> LAST_REQUEST_TICKS = new HashMap<>();
   private static final Map<UUID, Integer> REQUESTS_THIS_TICK = new HashMap<>();

   public SusanooPilotInputNetwork(IceeramenModElements elements) {
      super(elements, 10023);
      // Registers SusanooMovementNetwork's messages first, then this class's two client-to-server
      // packets.
      SusanooMovementNetwork.register(elements);
      this.elements.addNetworkMessage(
         157,
         FlightInputC2SPacket.class,
         FlightInputC2SPacket::encode,
         FlightInputC2SPacket::decode,
         FlightInputC2SPacket::handle,
         NetworkDirection.PLAY_TO_SERVER
      );
      this.elements.addNetworkMessage(
         158,
         PilotControlC2SPacket.class,
         PilotControlC2SPacket::encode,
         PilotControlC2SPacket::decode,
         PilotControlC2SPacket::handle,
         NetworkDirection.PLAY_TO_SERVER
      );
   }

   /**
    * Returns false for a repeated or older sequence, or once four requests have been accepted in
    * the current tick; only on acceptance does it record the sequence, tick and count. Example:
    * previous 999_999_500 is above 999_998_976 and sequence 5 is below 1_024, so the wrap is
    * accepted; previous 40 with sequence 40 is rejected.
    */
   static boolean acceptRequest(ServerPlayerEntity player, int sequence) {
      UUID playerId = player.func_110124_au();
      Integer previous = LAST_SEQUENCES.get(playerId);
      // Accept one forward wrap from the high end of the production range to a small restart value,
      // while still rejecting old packets that are merely delayed or replayed near the wrap point.
      boolean wrappedSequence =
         previous != null
            && previous > MAX_SEQUENCE - 1_024
            && sequence < 1_024;
      // A player with no recorded sequence always passes this check.
      if (previous != null && sequence <= previous && !wrappedSequence) {
         return false;
      }

      // Sequence checks run before the quota, so an old packet never uses a slot. A packet refused
      // by the quota leaves LAST_SEQUENCES unchanged, so the same sequence can still be accepted
      // in a later tick.
      long now = player.field_70170_p.func_82737_E();
      Long previousTick = LAST_REQUEST_TICKS.get(playerId);
      // The count drops back to 0 whenever the recorded tick differs from now. Within one tick,
      // the fifth request sees a count of 4 and is refused.
      int requestCount = previousTick != null && previousTick == now
         ? REQUESTS_THIS_TICK.getOrDefault(playerId, 0)
         : 0;
      if (requestCount >= MAX_ACCEPTED_REQUESTS_PER_TICK) {
         return false;
      }

      LAST_SEQUENCES.put(playerId, sequence);
      LAST_REQUEST_TICKS.put(playerId, now);
      REQUESTS_THIS_TICK.put(playerId, requestCount + 1);
      return true;
   }

   /**
    * Accepts movement packets that carry a newer sequence. It shares the sequence cursor with
    * {@link #acceptRequest} but applies no per-tick limit.
    */
   static boolean acceptMovementRequest(ServerPlayerEntity player, int sequence) {
      UUID playerId = player.func_110124_au();
      Integer previous = LAST_SEQUENCES.get(playerId);
      boolean wrappedSequence =
         previous != null
            && previous > MAX_SEQUENCE - 1_024
            && sequence < 1_024;
      // A sequence accepted here raises the cursor that acceptRequest compares against, so both
      // paths need their values from one rising counter, or they will reject each other's packets.
      if (previous != null && sequence <= previous && !wrappedSequence) {
         return false;
      }
      LAST_SEQUENCES.put(playerId, sequence);
      return true;
   }

   /**
    * True when candidate equals reference or lies at most half the range ahead of it, counting
    * modulo MAX_SEQUENCE; any value outside 1 to MAX_SEQUENCE gives false. Example: candidate 10
    * and reference 999_999_990 give -999_999_980, plus 1_000_000_000 is 20, so true; the reverse
    * gives 999_999_980, which is above 500_000_000, so false.
    */
   public static boolean isSequenceAtOrAfter(int candidate, int reference) {
      if (
         candidate <= 0
            || candidate > MAX_SEQUENCE
            || reference <= 0
            || reference > MAX_SEQUENCE
      ) {
         return false;
      }
      if (candidate == reference) {
         return true;
      }
      long forwardDistance = (long) candidate - reference;
      if (forwardDistance < 0L) {
         forwardDistance += MAX_SEQUENCE;
      }
      return forwardDistance <= MAX_SEQUENCE / 2L;
   }

   /**
    * Runs on the server thread, because handle queues it through enqueueWork.
    */
   private static void applyInput(
      ServerPlayerEntity sender,
      int sequence,
      float strafe,
      float forward,
      boolean jumping,
      boolean crouching,
      boolean sprinting,
      boolean flightTogglePressed
   ) {
      // acceptRequest is last in the chain, so sequence and quota state only change for a sender
      // that has passed every other check, including LoreChuninEventService.canAct.
      if (
         sender == null
            || sender.field_70170_p == null
            || sender.field_70170_p.field_72995_K
            || sender.field_70128_L
            || !sender.func_70089_S()
            || !LoreChuninEventService.canAct(sender)
            || !acceptRequest(sender, sequence)
      ) {
         return;
      }
      SusanooPilotEntity proxy = SusanooPilotLifecycle.findLinkedProxy(sender);
      // Input is dropped unless the sender is still validly linked to its proxy.
      if (!SusanooPilotLifecycle.isValidLink(sender, proxy)) {
         return;
      }
      // The tick passed here is read from the sender's world at the time the queued work runs.
      proxy.acceptPilotInput(
         strafe,
         forward,
         jumping,
         crouching,
         sprinting,
         flightTogglePressed,
         sender.field_70170_p.func_82737_E(),
         sequence
      );
   }

   @SubscribeEvent
   public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
      // Clearing all three maps lets a reconnecting client start again from a low sequence;
      // otherwise it would be refused until it passed its old cursor, unless it fell inside the
      // wrap window.
      UUID playerId = event.getPlayer().func_110124_au();
      LAST_SEQUENCES.remove(playerId);
      LAST_REQUEST_TICKS.remove(playerId);
      REQUESTS_THIS_TICK.remove(playerId);
   }

   /** Legacy vertical-only flight input; it is validated but has no effect on the server. */
   public static final class FlightInputC2SPacket {
      private final int sequence;
      private final byte verticalIntent;

      /**
       * decode uses this constructor too, so a sequence outside 1 to MAX_SEQUENCE or an intent
       * other than -1, 0 or 1 throws whether the packet is built locally or read from the wire.
       */
      public FlightInputC2SPacket(int sequence, int verticalIntent) {
         if (
            sequence <= 0
               || sequence > MAX_SEQUENCE
               || verticalIntent < -1
               || verticalIntent > 1
         ) {
            throw new IllegalArgumentException("Invalid legacy Susanoo flight input.");
         }
         this.sequence = sequence;
         this.verticalIntent = (byte) verticalIntent;
      }

      public static void encode(FlightInputC2SPacket message, PacketBuffer buffer) {
         StrictPacketValidator.requirePayload(message, "Legacy Susanoo flight input");
         // The write order here must match the read order in decode, which then requires the
         // buffer to hold no trailing bytes.
         buffer.func_150787_b(message.sequence);
         buffer.writeByte(message.verticalIntent);
      }

      public static FlightInputC2SPacket decode(PacketBuffer buffer) {
         StrictPacketValidator.requirePayload(buffer, "Legacy Susanoo flight input");
         FlightInputC2SPacket packet =
            new FlightInputC2SPacket(buffer.func_150792_a(), buffer.readByte());
         StrictPacketValidator.requireNoTrailingBytes(buffer, "Legacy Susanoo flight input");
         return packet;
      }

      public static void handle(
         FlightInputC2SPacket message,
         Supplier<NetworkEvent.Context> contextSupplier
      ) {
         StrictPacketValidator.requirePayload(message, "Legacy Susanoo flight input");
         // The legacy packet is only acknowledged; it never reaches the proxy.
         NetworkEvent.Context context = contextSupplier.get();
         context.setPacketHandled(true);
      }
   }

   /** Movement packet: varint sequence, two quantized horizontal axes and a byte of input flags. */
   public static final class PilotControlC2SPacket {
      private final int sequence;
      private final byte strafe;
      private final byte forward;
      private final byte flags;

      /**
       * Rejects non-finite axes or a magnitude above 1.0001, which leaves room for slight float
       * overshoot that quantize then clamps to ±1.
       */
      public PilotControlC2SPacket(
         int sequence,
         float strafe,
         float forward,
         boolean jumping,
         boolean crouching,
         boolean sprinting,
         boolean flightTogglePressed
      ) {
         if (
            sequence <= 0
               || sequence > MAX_SEQUENCE
               || !Float.isFinite(strafe)
               || !Float.isFinite(forward)
               || Math.abs(strafe) > 1.0001f
               || Math.abs(forward) > 1.0001f
         ) {
            throw new IllegalArgumentException("Invalid Susanoo pilot control input.");
         }
         this.sequence = sequence;
         this.strafe = quantize(strafe);
         this.forward = quantize(forward);
         // Example: jumping and sprinting give 1 | 4 = 5.
         this.flags = (byte)(
            (jumping ? FLAG_JUMP : 0)
               | (crouching ? FLAG_CROUCH : 0)
               | (sprinting ? FLAG_SPRINT : 0)
               | (flightTogglePressed ? FLAG_FLIGHT_TOGGLE_PRESSED : 0)
         );
      }

      /** Builds a client movement sample with the flight toggle not pressed. */
      public PilotControlC2SPacket(
         int sequence,
         float strafe,
         float forward,
         boolean jumping,
         boolean crouching,
         boolean sprinting
      ) {
         this(sequence, strafe, forward, jumping, crouching, sprinting, false);
      }

      /**
       * Wire-side constructor used by decode. -128 is refused for the axes because quantize only
       * yields -127 to 127, and any undefined flag bit also fails.
       */
      private PilotControlC2SPacket(
         int sequence,
         byte strafe,
         byte forward,
         byte flags
      ) {
         if (
            sequence <= 0
               || sequence > MAX_SEQUENCE
               || strafe == Byte.MIN_VALUE
               || forward == Byte.MIN_VALUE
               || (flags & ~VALID_FLAGS) != 0
         ) {
            throw new IllegalArgumentException("Invalid Susanoo pilot control input.");
         }
         this.sequence = sequence;
         this.strafe = strafe;
         this.forward = forward;
         this.flags = flags;
      }

      public static void encode(
         PilotControlC2SPacket message,
         PacketBuffer buffer
      ) {
         StrictPacketValidator.requirePayload(message, "Susanoo pilot control input");
         buffer.func_150787_b(message.sequence);
         buffer.writeByte(message.strafe);
         buffer.writeByte(message.forward);
         buffer.writeByte(message.flags);
      }

      public static PilotControlC2SPacket decode(PacketBuffer buffer) {
         StrictPacketValidator.requirePayload(buffer, "Susanoo pilot control input");
         // Java evaluates arguments left to right, so the three readByte calls take strafe,
         // forward and flags in the order encode wrote them.
         PilotControlC2SPacket packet = new PilotControlC2SPacket(
            buffer.func_150792_a(),
            buffer.readByte(),
            buffer.readByte(),
            buffer.readByte()
         );
         StrictPacketValidator.requireNoTrailingBytes(
            buffer,
            "Susanoo pilot control input"
         );
         return packet;
      }

      public static void handle(
         PilotControlC2SPacket message,
         Supplier<NetworkEvent.Context> contextSupplier
      ) {
         StrictPacketValidator.requirePayload(message, "Susanoo pilot control input");
         NetworkEvent.Context context = contextSupplier.get();
         // The sender is captured on the network thread; applyInput handles a null sender by
         // returning early.
         ServerPlayerEntity sender = context.getSender();
         context.enqueueWork(() -> applyInput(
            sender,
            message.sequence,
            dequantize(message.strafe),
            dequantize(message.forward),
            (message.flags & FLAG_JUMP) != 0,
            (message.flags & FLAG_CROUCH) != 0,
            (message.flags & FLAG_SPRINT) != 0,
            (message.flags & FLAG_FLIGHT_TOGGLE_PRESSED) != 0
         ));
         context.setPacketHandled(true);
      }

      /**
       * Clamps to [-1, 1], scales by 127 and rounds: 0.5 becomes 63.5, which rounds to 64; -1
       * becomes -127.
       */
      private static byte quantize(float value) {
         return (byte) Math.round(Math.max(-1.0f, Math.min(1.0f, value)) * 127.0f);
      }

      /**
       * Inverse of quantize: 64 gives about 0.504, so a round trip stays within 1/254 of the
       * clamped input.
       */
      private static float dequantize(byte value) {
         return value / 127.0f;
      }
   }
}
