package net.mcreator.iceeramen.systems.progression;
import java.util.function.Supplier;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.systems.integration.discord.DiscordAction;
import net.mcreator.iceeramen.systems.integration.discord.DiscordActionResult;
import net.mcreator.iceeramen.systems.integration.discord.DiscordIntegrationService;
import net.mcreator.iceeramen.systems.jutsu.TenseiganTruthSeekingOrbSystem;
import net.mcreator.iceeramen.util.ClientOnlyExecutor;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.network.PacketBuffer;
import net.minecraftforge.fml.network.NetworkEvent;
import net.minecraftforge.fml.network.PacketDistributor;

/**
 * Packet types exchanged between the menu client and the server. Each type validates in its
 * constructors, so encode, decode and direct construction share the same rules. Decode also
 * rejects any bytes left after the last field.
 */
@IceeramenModElements.ModElement.Tag
public class IceeMenuNetwork extends IceeramenModElements.ModElement {

  public static class DamageFeedbackS2CPacket {
    private final int targetEntityId;
    private final float damage;
    private final int displayTypeId;

    /**
     * The buffer constructor delegates here, so decoded packets pass the same checks as packets
     * built on the server.
     */
    public DamageFeedbackS2CPacket(int targetEntityId, float damage, int displayTypeId) {
      this.targetEntityId = requirePositivePacketInt("Damage feedback target entity id", targetEntityId);
      this.damage = requirePositivePacketFloat("Damage feedback damage", damage);
      this.displayTypeId = requireDamageDisplayTypeId(displayTypeId);
    }

    public DamageFeedbackS2CPacket(PacketBuffer buffer) {
      // Read order must match encode: target id, damage, then display type.
      this(buffer.func_150792_a(), buffer.readFloat(), buffer.func_150792_a());
    }
    public static void encode(DamageFeedbackS2CPacket message, PacketBuffer buffer) {
      buffer.func_150787_b(message.targetEntityId);
      buffer.writeFloat(message.damage);
      buffer.func_150787_b(message.displayTypeId);
    }
    public static DamageFeedbackS2CPacket decode(PacketBuffer buffer) {
      DamageFeedbackS2CPacket packet = new DamageFeedbackS2CPacket(buffer);
      // Runs after the constructor has consumed every field, so any leftover byte means the sender
      // wrote a different layout, and the packet is rejected.
      requireNoTrailingBytes(buffer, "Damage feedback packet");
      return packet;
    }

    public static void handle(DamageFeedbackS2CPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
      NetworkEvent.Context context = contextSupplier.get();
      int targetId = message.targetEntityId;
      float amount = message.damage;
      int displayType = message.displayTypeId;
      // Fields are copied to locals before queueing so the deferred work sees fixed values. The
      // handler is named by string, and its parameter types and argument order must stay in step
      // with this array.
      context.enqueueWork(() -> ClientOnlyExecutor.run("net.mcreator.iceeramen.client.network.IceeMenuClientPacketHandler", "handleDamageFeedback", new Class[] {int.class, float.class, int.class},
          targetId, amount, displayType));
      // Marked handled right away, before the queued work runs on the main thread.
      context.setPacketHandled(true);
    }
  }

  public static class RockArmorVisualS2CPacket {
    private final int entityId;
    private final boolean active;
    private final double current;
    private final double max;
    private final int formationTick;
    private final int hitTick;

    public RockArmorVisualS2CPacket(int entityId, boolean active, double current, double max, int formationTick, int hitTick) {
      this.entityId = requirePositivePacketInt("Rock Armor visual entity id", entityId);
      this.active = active;
      this.formationTick = requireNonNegativeTicks("Rock Armor visual formation", formationTick);
      this.hitTick = requireNonNegativeTicks("Rock Armor visual hit", hitTick);
      // An active packet needs positive durability with current at most max. Equal values are
      // accepted, for example 20.0 of 20.0.
      if (active) {
        this.current = requirePositivePacketDouble("Rock Armor visual current durability", current);
        this.max = requirePositivePacketDouble("Rock Armor visual max durability", max);
        if (this.current > this.max) {
          throw new IllegalArgumentException("Rock Armor visual current durability cannot exceed max durability: "
              + this.current + " > " + this.max + ".");
        }
      } else {
        // An inactive packet must be all zeros, so it reads only as a clear signal. For example, a
        // leftover max of 20.0 throws instead of being dropped silently.
        if (
            current != 0.0D
                || max != 0.0D
                || this.formationTick != 0
                || this.hitTick != 0
        ) {
          throw new IllegalArgumentException("Inactive Rock Armor visual packet must carry zero durability and timing fields.");
        }
        this.current = 0.0D;
        this.max = 0.0D;
      }
    }

    public RockArmorVisualS2CPacket(PacketBuffer buffer) {
      // Same field order as encode: id, active, current, max, formation tick, hit tick.
      this(buffer.func_150792_a(), buffer.readBoolean(), buffer.readDouble(), buffer.readDouble(), buffer.func_150792_a(), buffer.func_150792_a());
    }

    public static void encode(RockArmorVisualS2CPacket message, PacketBuffer buffer) {
      buffer.func_150787_b(message.entityId);
      buffer.writeBoolean(message.active);
      buffer.writeDouble(message.current);
      buffer.writeDouble(message.max);
      buffer.func_150787_b(message.formationTick);
      buffer.func_150787_b(message.hitTick);
    }

    public static RockArmorVisualS2CPacket decode(PacketBuffer buffer) {
      RockArmorVisualS2CPacket packet = new RockArmorVisualS2CPacket(buffer);
      requireNoTrailingBytes(buffer, "Rock Armor visual packet");
      return packet;
    }

    public static void handle(RockArmorVisualS2CPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
      NetworkEvent.Context context = contextSupplier.get();
      int entityId = message.entityId;
      boolean active = message.active;
      double current = message.current;
      double max = message.max;
      int formationTick = message.formationTick;
      int hitTick = message.hitTick;
      context.enqueueWork(() -> ClientOnlyExecutor.run(
          "net.mcreator.iceeramen.client.network.IceeMenuClientPacketHandler",
          "handleRockArmorVisual",
          new Class[] {int.class, boolean.class, double.class, double.class, int.class, int.class},
          entityId, active, current, max, formationTick, hitTick));
      context.setPacketHandled(true);
    }
  }

  public static class StatusVisualS2CPacket {
    private final int entityId;
    private final String statusId;
    private final boolean active;
    private final int amplifier;

    public StatusVisualS2CPacket(int entityId, String statusId, boolean active, int amplifier) {
      this.entityId = requirePositivePacketInt("Status visual entity id", entityId);
      this.statusId = requireStatusVisualId(statusId);
      this.active = active;
      this.amplifier = requireNonNegativePacketInt("Status visual amplifier", amplifier);
    }

    public StatusVisualS2CPacket(PacketBuffer buffer) {
      // The 128-character cap must match the cap used in encode.
      this(buffer.func_150792_a(), buffer.func_150789_c(128), buffer.readBoolean(), buffer.func_150792_a());
    }

    public static void encode(StatusVisualS2CPacket message, PacketBuffer buffer) {
      buffer.func_150787_b(requirePositivePacketInt("Status visual entity id", message.entityId));
      buffer.func_211400_a(requireStatusVisualId(message.statusId), 128);
      buffer.writeBoolean(message.active);
      buffer.func_150787_b(requireNonNegativePacketInt("Status visual amplifier", message.amplifier));
    }

    public static StatusVisualS2CPacket decode(PacketBuffer buffer) {
      StatusVisualS2CPacket packet = new StatusVisualS2CPacket(buffer);
      requireNoTrailingBytes(buffer, "Status visual packet");
      return packet;
    }

    public static void handle(StatusVisualS2CPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
      NetworkEvent.Context context = contextSupplier.get();
      int entityId = message.entityId;
      String statusId = message.statusId;
      boolean active = message.active;
      int amplifier = message.amplifier;
      context.enqueueWork(() -> ClientOnlyExecutor.run(
          "net.mcreator.iceeramen.client.network.IceeMenuClientPacketHandler",
          "handleStatusVisual",
          new Class[] {int.class, String.class, boolean.class, int.class},
          entityId, statusId, active, amplifier));
      context.setPacketHandled(true);
    }
  }

  /**
   * Orb state snapshot for one entity. On the wire it is always followed by exactly eight recharge
   * values.
   */
  public static final class TenseiganOrbStateS2CPacket {
    private final int entityId;
    private final boolean active;
    private final long snapshotGameTick;
    private final long epoch;
    private final long sequence;
    private final int formationId;
    private final int availableMask;
    private final int[] remainingTicks;

    public TenseiganOrbStateS2CPacket(int entityId, TenseiganTruthSeekingOrbSystem.Snapshot snapshot) {
      if (snapshot == null) {
        throw new IllegalArgumentException("Tenseigan orb packet requires a snapshot.");
      }
      this.entityId = requirePositivePacketInt("Tenseigan orb entity id", entityId);
      this.active = snapshot.active;
      // Only a negative tick is rejected. Epoch and sequence are limited only by the
      // active/inactive rules in validateTenseiganOrbState.
      this.snapshotGameTick = requireSnapshotGameTick(snapshot.snapshotGameTick);
      this.epoch = snapshot.epoch;
      this.sequence = snapshot.sequence;
      this.formationId = snapshot.formationId;
      this.availableMask = snapshot.availableMask;
      this.remainingTicks = validateTenseiganOrbState(active, epoch, sequence, formationId, availableMask, snapshot.remainingTicks);
    }

    /**
     * Reads fields in encode order and validates as it goes. Entity id and snapshot tick are
     * checked before the remaining fields are read.
     */
    private TenseiganOrbStateS2CPacket(PacketBuffer buffer) {
      this.entityId = requirePositivePacketInt("Tenseigan orb entity id", buffer.func_150792_a());
      this.active = buffer.readBoolean();
      this.snapshotGameTick = requireSnapshotGameTick(buffer.func_179260_f());
      this.epoch = buffer.readLong();
      this.sequence = buffer.readLong();
      this.formationId = buffer.func_150792_a();
      // Read unsigned to match the single byte written by encode. The 0..0xFF check keeps
      // writeByte from dropping any bits.
      this.availableMask = buffer.readUnsignedByte();
      // The fixed count of eight must agree with the length check in validateTenseiganOrbState and
      // with the eight values encode writes.
      int[] remaining = new int[8];
      for (int index = 0; index < remaining.length; index++) {
        remaining[index] = buffer.func_150792_a();
      }
      this.remainingTicks = validateTenseiganOrbState(active, epoch, sequence, formationId, availableMask, remaining);
    }

    public static void encode(TenseiganOrbStateS2CPacket message, PacketBuffer buffer) {
      buffer.func_150787_b(message.entityId);
      buffer.writeBoolean(message.active);
      buffer.func_179254_b(message.snapshotGameTick);
      buffer.writeLong(message.epoch);
      buffer.writeLong(message.sequence);
      buffer.func_150787_b(message.formationId);
      buffer.writeByte(message.availableMask);
      for (int remaining : message.remainingTicks) {
        buffer.func_150787_b(remaining);
      }
    }

    public static TenseiganOrbStateS2CPacket decode(PacketBuffer buffer) {
      TenseiganOrbStateS2CPacket packet = new TenseiganOrbStateS2CPacket(buffer);
      requireNoTrailingBytes(buffer, "Tenseigan orb state packet");
      return packet;
    }

    public static void handle(TenseiganOrbStateS2CPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
      NetworkEvent.Context context = contextSupplier.get();
      int entityId = message.entityId;
      boolean active = message.active;
      long snapshotGameTick = message.snapshotGameTick;
      long epoch = message.epoch;
      long sequence = message.sequence;
      int formationId = message.formationId;
      int availableMask = message.availableMask;
      // Cloned so the queued client work has its own array, separate from the packet's.
      int[] remaining = message.remainingTicks.clone();
      context.enqueueWork(() -> ClientOnlyExecutor.run(
          "net.mcreator.iceeramen.client.network.IceeMenuClientPacketHandler",
          "handleTenseiganOrbState",
          new Class[] {
              int.class,
              boolean.class,
              long.class,
              long.class,
              long.class,
              int.class,
              int.class,
              int[].class
          },
          entityId, active, snapshotGameTick, epoch, sequence, formationId, availableMask, remaining));
      context.setPacketHandled(true);
    }

    /**
     * Returns a copy of the recharge array, so later changes to the snapshot's array do not alter
     * the packet.
     */
    private static int[] validateTenseiganOrbState(
        boolean active, long epoch, long sequence, int formationId, int availableMask, int[] remainingTicks
    ) {
      // The formation id must be a valid Formation ordinal, even for an inactive packet.
      if (formationId < 0 || formationId >= TenseiganTruthSeekingOrbSystem.Formation.values().length) {
        throw new IllegalArgumentException("Unknown Tenseigan orb formation id: " + formationId + ".");
      }
      if (availableMask < 0 || availableMask > 0xFF) {
        throw new IllegalArgumentException("Invalid Tenseigan orb availability mask: " + availableMask + ".");
      }
      if (remainingTicks == null || remainingTicks.length != 8) {
        throw new IllegalArgumentException("Tenseigan orb packet requires exactly 8 recharge values.");
      }
      // A zero epoch is reserved for the cleared, inactive state.
      if (active && epoch == 0L) {
        throw new IllegalArgumentException("Active Tenseigan orb packet requires a non-zero epoch.");
      }
      // Inactive state must have epoch, sequence, mask and every recharge value at zero. The
      // formation id only needs to be in range.
      if (!active && (epoch != 0L || sequence != 0L || availableMask != 0)) {
        throw new IllegalArgumentException("Inactive Tenseigan orb packet must carry cleared state.");
      }
      int[] validated = remainingTicks.clone();
      for (int index = 0; index < validated.length; index++) {
        int remaining = validated[index];
        // -1 up to 40 recharge ticks; 0 means the orb is ready
        if (remaining < -1 || remaining > 40) {
          throw new IllegalArgumentException(
              "Invalid Tenseigan orb recharge value at index " + index + ": " + remaining + ".");
        }
        // Bit i of the mask stands for orb i. While active, the bit is set exactly when that orb's
        // recharge is 0. Example: mask 0b00000101 requires index 0 and index 2 to be 0, and every
        // other index to be -1 or 1..40.
        boolean markedAvailable = (availableMask & (1 << index)) != 0;
        if (active && markedAvailable != (remaining == 0)) {
          throw new IllegalArgumentException("Tenseigan orb availability mismatch at index " + index + ".");
        }
        if (!active && remaining != 0) {
          throw new IllegalArgumentException("Inactive Tenseigan orb packet must carry zero recharge values.");
        }
      }
      return validated;
    }

    private static long requireSnapshotGameTick(long tick) {
      if (tick < 0L) {
        throw new IllegalArgumentException("Tenseigan orb snapshot game tick cannot be negative: " + tick + ".");
      }
      return tick;
    }
  }

  private static DiscordAction requireDiscordAction(DiscordAction action) {
    if (action == null) {
      throw new IllegalArgumentException("Discord action packet requires an action.");
    }
    return action;
  }

  /**
   * Throws when byId yields null. Otherwise the stored text is the action's enum name, so encode
   * and handle see one canonical id.
   */
  private static String requireDiscordActionId(String actionId) {
    return requireDiscordAction(DiscordAction.byId(actionId)).name();
  }

  public static class DiscordActionC2SPacket {
    private final String action;

    public DiscordActionC2SPacket(DiscordAction action) {
      this.action = requireDiscordAction(action).name();
    }

    public DiscordActionC2SPacket(PacketBuffer buffer) {
      // The 24-character cap must match the cap used in encode.
      this.action = requireDiscordActionId(buffer.func_150789_c(24));
    }

    public static void encode(DiscordActionC2SPacket message, PacketBuffer buffer) {
      buffer.func_211400_a(requireDiscordActionId(message.action), 24);
    }

    public static DiscordActionC2SPacket decode(PacketBuffer buffer) {
      DiscordActionC2SPacket packet = new DiscordActionC2SPacket(buffer);
      requireNoTrailingBytes(buffer, "Discord action packet");
      return packet;
    }

    public static void handle(DiscordActionC2SPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
      NetworkEvent.Context context = contextSupplier.get();
      context.enqueueWork(() -> {
        // A null player means the sender was not admitted, and the action is dropped with no
        // reply.
        ServerPlayerEntity player = admitProgressionSender(context, "Discord action");
        if (player == null) {
          return;
        }
        DiscordActionResult result = DiscordIntegrationService.handleAction(player, DiscordAction.byId(message.action));
        // The link URL is sent only when the result carries one. The menu refresh below is
        // requested in either case.
        if (result.hasLinkUrl()) {
          sendDiscordLinkUrl(player, result.getLinkUrl());
        }
        IceeMenuSnapshotScheduler.requestImmediateRefresh(player, "discord action response");
      });
      context.setPacketHandled(true);
    }
  }

  public static class DiscordLinkUrlS2CPacket {
    private final String url;

    public DiscordLinkUrlS2CPacket(String url) {
      this.url = requireDiscordLinkUrl(url);
    }

    public DiscordLinkUrlS2CPacket(PacketBuffer buffer) {
      // The 2048-character cap must match the cap used in encode.
      this(buffer.func_150789_c(2048));
    }

    public static void encode(DiscordLinkUrlS2CPacket message, PacketBuffer buffer) {
      buffer.func_211400_a(requireDiscordLinkUrl(message.url), 2048);
    }

    public static DiscordLinkUrlS2CPacket decode(PacketBuffer buffer) {
      DiscordLinkUrlS2CPacket packet = new DiscordLinkUrlS2CPacket(buffer);
      requireNoTrailingBytes(buffer, "Discord link URL packet");
      return packet;
    }

    public static void handle(DiscordLinkUrlS2CPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
      NetworkEvent.Context context = contextSupplier.get();
      // The URL is checked again before it reaches the client handler.
      String url = requireDiscordLinkUrl(message.url);
      context.enqueueWork(() -> ClientOnlyExecutor.run(
          "net.mcreator.iceeramen.client.network.IceeMenuClientPacketHandler",
          "handleDiscordLinkUrl",
          new Class[] {String.class},
          url));
      context.setPacketHandled(true);
    }
  }

  public static class AssignCombatSlotC2SPacket {
    private final int slot;
    private final String requirementId;

    public AssignCombatSlotC2SPacket(int slot, String requirementId) {
      validateCombatSlot("Assign combat slot packet", slot);
      this.slot = slot;
      this.requirementId = requireCombatSlotRequirementId("Assign combat slot packet requirement", slot, requirementId, false);
    }

    public AssignCombatSlotC2SPacket(PacketBuffer buffer) {
      // The slot uses a fixed four-byte int, not a varint, to match writeInt in encode. It is
      // validated before the requirement string is read.
      int readSlot = buffer.readInt();
      validateCombatSlot("Assign combat slot packet decode", readSlot);
      this.slot = readSlot;
      this.requirementId = requireCombatSlotRequirementId(
          "Assign combat slot packet requirement decode", readSlot, buffer.func_150789_c(128), false);
    }

    public static void encode(AssignCombatSlotC2SPacket message, PacketBuffer buffer) {
      buffer.writeInt(message.slot);
      buffer.func_211400_a(message.requirementId, 128);
    }

    public static AssignCombatSlotC2SPacket decode(PacketBuffer buffer) {
      AssignCombatSlotC2SPacket packet = new AssignCombatSlotC2SPacket(buffer);
      requireNoTrailingBytes(buffer, "Assign combat slot packet");
      return packet;
    }

    public static void handle(AssignCombatSlotC2SPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
      NetworkEvent.Context context = contextSupplier.get();
      context.enqueueWork(() -> {
        ServerPlayerEntity player = requireSender(context, "Assign combat slot");
        boolean assigned = JutsuCombatService.assignSlot(player, message.slot, message.requirementId);
        // Only a failure is answered here, with the result and a full slot resync so the client
        // can undo its change. The success path sends nothing from this handler.
        if (!assigned) {
          sendCombatSlotMutationResult(player, message.slot, message.requirementId, false);
          sendCombatSlotsState(player);
        }
      });
      context.setPacketHandled(true);
    }
  }

  public static class ClearCombatSlotC2SPacket {
    private final int slot;

    public ClearCombatSlotC2SPacket(int slot) {
      validateCombatSlot("Clear combat slot packet", slot);
      this.slot = slot;
    }

    public ClearCombatSlotC2SPacket(PacketBuffer buffer) {
      int readSlot = buffer.readInt();
      validateCombatSlot("Clear combat slot packet decode", readSlot);
      this.slot = readSlot;
    }

    public static void encode(ClearCombatSlotC2SPacket message, PacketBuffer buffer) {
      buffer.writeInt(message.slot);
    }

    public static ClearCombatSlotC2SPacket decode(PacketBuffer buffer) {
      ClearCombatSlotC2SPacket packet = new ClearCombatSlotC2SPacket(buffer);
      requireNoTrailingBytes(buffer, "Clear combat slot packet");
      return packet;
    }

    public static void handle(ClearCombatSlotC2SPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
      NetworkEvent.Context context = contextSupplier.get();
      context.enqueueWork(() -> {
        ServerPlayerEntity player = requireSender(context, "Clear combat slot");
        boolean cleared = JutsuCombatService.clearSlot(player, message.slot);
        if (!cleared) {
          // Clearing has no requirement, so the failure result carries an empty id.
          sendCombatSlotMutationResult(player, message.slot, "", false);
          sendCombatSlotsState(player);
        }
      });
      context.setPacketHandled(true);
    }
  }

  /**
   * Sends to the subject and to every player tracking the subject.
   */
  public static void sendTenseiganAppearance(ServerPlayerEntity subject) {
    IceeramenMod.PACKET_HANDLER.send(
        PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> subject),
        new TenseiganAppearanceS2CPacket(subject));
  }

  /**
   * Sends to one viewer only, for example when the viewer starts tracking the subject.
   */
  public static void sendTenseiganAppearanceTo(ServerPlayerEntity viewer, ServerPlayerEntity subject) {
    IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> viewer), new TenseiganAppearanceS2CPacket(subject));
  }

  /**
   * Carries two flags with no value rules. The sender is resolved only when the queued work runs.
   */
  public static final class TenseiganAppearanceC2SPacket {
    private final boolean cosmeticsSetting;
    private final boolean enabled;

    public TenseiganAppearanceC2SPacket(boolean cosmeticsSetting, boolean enabled) {
      this.cosmeticsSetting = cosmeticsSetting;
      this.enabled = enabled;
    }

    public static void encode(TenseiganAppearanceC2SPacket message, PacketBuffer buffer) {
      buffer.writeBoolean(message.cosmeticsSetting);
      buffer.writeBoolean(message.enabled);
    }

    public static TenseiganAppearanceC2SPacket decode(PacketBuffer buffer) {
      // The two booleans are read in the same order encode writes them: cosmetics setting, then
      // enabled.
      TenseiganAppearanceC2SPacket packet = new TenseiganAppearanceC2SPacket(
          buffer.readBoolean(), buffer.readBoolean());
      requireNoTrailingBytes(buffer, "TCM appearance intent");
      return packet;
    }

    public static void handle(TenseiganAppearanceC2SPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
      NetworkEvent.Context context = contextSupplier.get();
      context.enqueueWork(() -> TenseiganAppearanceSettings.update(
          requireSender(context, "TCM appearance"),
          message.cosmeticsSetting,
          message.enabled));
      context.setPacketHandled(true);
    }
  }
}
