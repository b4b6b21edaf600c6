/*
 * Defines the messages that carry the Icee menu, squad HUD, drop and damage feedback, visual
 * state, Discord and combat-slot traffic between client and server. Each message is a nested class
 * with a field constructor, a buffer constructor, static encode and decode, and a static handle.
 * Client-to-server messages find the sending player inside the queued task, call into tutorial,
 * roll, Discord or combat services, and may answer with snapshot, link or slot-state messages.
 * Server-to-client messages copy their fields into locals and queue a call to a client handler
 * named by string. Every decode reads fields in the order encode writes them and then runs the
 * trailing-byte check.
 */
package net.mcreator.iceeramen.systems.progression;

import java.util.function.Supplier;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.systems.integration.discord.DiscordAction;
import net.mcreator.iceeramen.systems.integration.discord.DiscordActionResult;
import net.mcreator.iceeramen.systems.integration.discord.DiscordIntegrationService;
import net.mcreator.iceeramen.util.ClientOnlyExecutor;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.PacketBuffer;
import net.minecraftforge.fml.network.NetworkEvent;

@IceeramenModElements.ModElement.Tag
public class IceeMenuNetwork extends IceeramenModElements.ModElement {

    /**
     * Client request for a fresh menu snapshot, with a flag saying whether the client should open
     * the menu screen when it arrives.
     */
    public static class IceeMenuOpenRequestC2SPacket {
        private final boolean openScreen;

        public IceeMenuOpenRequestC2SPacket(boolean openScreen) {
            this.openScreen = openScreen;
        }

        /**
         * The payload is a single boolean, and the trailing-byte check runs here as well as in
         * decode.
         */
        public IceeMenuOpenRequestC2SPacket(PacketBuffer buffer) {
            this.openScreen = buffer.readBoolean();
            requireNoTrailingBytes(buffer, "Icee menu open request packet");
        }

        /**
         * A null message is rejected with IllegalArgumentException before anything is written to
         * the buffer.
         */
        public static void encode(IceeMenuOpenRequestC2SPacket message, PacketBuffer buffer) {
            if (message == null) {
                throw new IllegalArgumentException("Icee menu open request packet requires a payload.");
            }
            buffer.writeBoolean(message.openScreen);
        }

        public static IceeMenuOpenRequestC2SPacket decode(PacketBuffer buffer) {
            IceeMenuOpenRequestC2SPacket packet = new IceeMenuOpenRequestC2SPacket(buffer);
            requireNoTrailingBytes(buffer, "Icee menu open request packet");
            return packet;
        }

        /**
         * The sender is resolved inside the queued task. With openScreen true, the tutorial is
         * marked before pending rolls are recovered, and the same true flag goes to both the roll
         * recovery and the snapshot. sendSnapshot runs last in both branches, after the calls that
         * can change player state.
         */
        public static void handle(IceeMenuOpenRequestC2SPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayerEntity player = requireSender(context, "Icee menu open request");
                if (message.openScreen) {
                    ShinobiTutorialSystem.markMenuOpened(player);
                    ShinobiRollService.recoverPendingRolls(player, true);
                    sendSnapshot(player, true);
                } else {
                    ShinobiRollService.recoverPendingRolls(player, false);
                    sendSnapshot(player, false);
                }
            });
            // The message is marked handled on the network thread straight after queueing; the
            // queued work runs later.
            context.setPacketHandled(true);
        }
    }

    /**
     * Server snapshot of menu state, plus the hub view the client should open, if any.
     */
    public static class IceeMenuSnapshotS2CPacket {
        private final CompoundNBT snapshot;
        private final HubOpenTarget openTarget;

        /**
         * Maps the boolean onto a target: true becomes HubOpenTarget.DEFAULT and false becomes
         * NONE. An open request with openScreen true therefore ends up as DEFAULT here.
         */
        public IceeMenuSnapshotS2CPacket(CompoundNBT snapshot, boolean openScreen) {
            this(snapshot, openScreen ? HubOpenTarget.DEFAULT : HubOpenTarget.NONE);
        }

        /**
         * A null snapshot is an error, but a null target is stored as NONE. This means openTarget
         * is never null, so encode and handle can call getNetworkId without checking.
         */
        public IceeMenuSnapshotS2CPacket(CompoundNBT snapshot, HubOpenTarget openTarget) {
            if (snapshot == null) {
                throw new IllegalArgumentException("Icee menu snapshot packet requires a payload.");
            }
            this.snapshot = snapshot;
            this.openTarget = openTarget == null ? HubOpenTarget.NONE : openTarget;
        }

        public IceeMenuSnapshotS2CPacket(PacketBuffer buffer) {
            // The tag is read before the target id, matching encode. A missing tag fails with
            // IllegalStateException rather than producing an empty snapshot.
            CompoundNBT decodedSnapshot = buffer.func_150793_b();
            if (decodedSnapshot == null) {
                throw new IllegalStateException("Decoded icee menu snapshot packet is missing its payload.");
            }
            this.snapshot = decodedSnapshot;
            // The id read off the wire is resolved through HubOpenTarget.fromNetworkId, so the
            // result depends on that lookup.
            this.openTarget = HubOpenTarget.fromNetworkId(buffer.func_150792_a());
            requireNoTrailingBytes(buffer, "Icee menu snapshot packet");
        }

        public static void encode(IceeMenuSnapshotS2CPacket message, PacketBuffer buffer) {
            if (message == null) {
                throw new IllegalArgumentException("Icee menu snapshot packet requires a payload.");
            }
            buffer.func_150786_a(message.snapshot);
            buffer.func_150787_b(message.openTarget.getNetworkId());
        }

        public static IceeMenuSnapshotS2CPacket decode(PacketBuffer buffer) {
            IceeMenuSnapshotS2CPacket packet = new IceeMenuSnapshotS2CPacket(buffer);
            requireNoTrailingBytes(buffer, "Icee menu snapshot packet");
            return packet;
        }

        public static void handle(IceeMenuSnapshotS2CPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            // Copy before queueing so the client thread never shares the decoded tag.
            CompoundNBT snapshot = message.snapshot.func_74737_b();
            // The target is flattened to its network id before queueing, so the client method
            // receives a CompoundNBT and an int, as the Class array lists.
            int openTargetId = message.openTarget.getNetworkId();
            context.enqueueWork(() -> ClientOnlyExecutor.run("net.mcreator.iceeramen.client.network.IceeMenuClientPacketHandler",
                    "handleMenuSnapshot", new Class[]{CompoundNBT.class, int.class}, snapshot, openTargetId));
            context.setPacketHandled(true);
        }
    }

    /**
     * Unlike the menu snapshot, a null or missing tag is not an error here. Both constructors fall
     * back to an empty CompoundNBT, so encode and handle always have a tag to work with.
     */
    public static class SquadHudHealthS2CPacket {
        private final CompoundNBT snapshot;

        public SquadHudHealthS2CPacket(CompoundNBT snapshot) {
            this.snapshot = snapshot == null ? new CompoundNBT() : snapshot.func_74737_b();
        }

        /**
         * This constructor does no trailing check of its own; decode runs it once construction has
         * finished.
         */
        public SquadHudHealthS2CPacket(PacketBuffer buffer) {
            CompoundNBT decodedSnapshot = buffer.func_150793_b();
            this.snapshot = decodedSnapshot == null ? new CompoundNBT() : decodedSnapshot;
        }

        public static void encode(SquadHudHealthS2CPacket message, PacketBuffer buffer) {
            buffer.func_150786_a(message.snapshot);
        }

        public static SquadHudHealthS2CPacket decode(PacketBuffer buffer) {
            SquadHudHealthS2CPacket packet = new SquadHudHealthS2CPacket(buffer);
            requireNoTrailingBytes(buffer, "Squad HUD health packet");
            return packet;
        }

        public static void handle(SquadHudHealthS2CPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            // As in the menu snapshot handler, the client task receives the result of func_74737_b
            // on the message tag, not the field itself.
            CompoundNBT snapshot = message.snapshot.func_74737_b();
            context.enqueueWork(() -> ClientOnlyExecutor.run("net.mcreator.iceeramen.client.network.IceeMenuClientPacketHandler",
                    "handleSquadHudHealth", new Class[]{CompoundNBT.class}, snapshot));
            context.setPacketHandled(true);
        }
    }

    /**
     * Both constructors go through the same validation, so received and locally built drops obey
     * the same rules. The text limits 128, 128 and 48 are passed to requirePacketText, to the
     * reads and to the writes, and must change together.
     */
    public static class DropNotificationS2CPacket {
        private final String itemName;
        private final String sourceName;
        private final String categoryLabel;
        private final int accentColor;
        private final int amount;

        public DropNotificationS2CPacket(String itemName, String sourceName, String categoryLabel, int accentColor, int amount) {
            this.itemName = requirePacketText("Drop notification item name", itemName, 128);
            this.sourceName = requirePacketText("Drop notification source name", sourceName, 128);
            this.categoryLabel = requirePacketText("Drop notification category label", categoryLabel, 48);
            // accentColor is not checked. Any int, negative included, is sent unchanged with
            // writeInt as four fixed bytes, while amount uses func_150787_b.
            this.accentColor = accentColor;
            this.amount = requirePositivePacketInt("Drop notification amount", amount);
        }

        public DropNotificationS2CPacket(PacketBuffer buffer) {
            // Java evaluates arguments left to right, so the reads run in encode order: item,
            // source, category, color, amount.
            this(buffer.func_150789_c(128), buffer.func_150789_c(128), buffer.func_150789_c(48), buffer.readInt(),
                    buffer.func_150792_a());
        }

        public static void encode(DropNotificationS2CPacket message, PacketBuffer buffer) {
            buffer.func_211400_a(message.itemName, 128);
            buffer.func_211400_a(message.sourceName, 128);
            buffer.func_211400_a(message.categoryLabel, 48);
            buffer.writeInt(message.accentColor);
            buffer.func_150787_b(message.amount);
        }

        public static DropNotificationS2CPacket decode(PacketBuffer buffer) {
            DropNotificationS2CPacket packet = new DropNotificationS2CPacket(buffer);
            requireNoTrailingBytes(buffer, "Drop notification packet");
            return packet;
        }

        /**
         * Fields are copied into locals so the lambda captures plain values. The Class array lists
         * String, String, String, int, int in the same order as the arguments after it, and both
         * must change together if a field is added.
         */
        public static void handle(DropNotificationS2CPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            String itemName = message.itemName;
            String sourceName = message.sourceName;
            String categoryLabel = message.categoryLabel;
            int accentColor = message.accentColor;
            int amount = message.amount;
            context.enqueueWork(() -> ClientOnlyExecutor.run("net.mcreator.iceeramen.client.network.IceeMenuClientPacketHandler",
                    "handleDropNotification", new Class[]{String.class, String.class, String.class, int.class, int.class}, itemName, sourceName,
                    categoryLabel, accentColor, amount));
            context.setPacketHandled(true);
        }
    }

    public static class DamageFeedbackS2CPacket {
        private final int targetEntityId;
        private final float damage;
        private final int displayTypeId;

        /**
         * The target entity id and the damage must pass the positive checks, and the display type
         * id goes through requireDamageDisplayTypeId. The buffer constructor delegates here, so a
         * decoded packet with a bad value throws during decode.
         */
        public DamageFeedbackS2CPacket(int targetEntityId, float damage, int displayTypeId) {
            this.targetEntityId = requirePositivePacketInt("Damage feedback target entity id", targetEntityId);
            this.damage = requirePositivePacketFloat("Damage feedback damage", damage);
            this.displayTypeId = requireDamageDisplayTypeId(displayTypeId);
        }

        public DamageFeedbackS2CPacket(PacketBuffer buffer) {
            // The arguments are read left to right as varint id, float damage, varint display
            // type, mirroring encode.
            this(buffer.func_150792_a(), buffer.readFloat(), buffer.func_150792_a());
        }

        public static void encode(DamageFeedbackS2CPacket message, PacketBuffer buffer) {
            buffer.func_150787_b(message.targetEntityId);
            buffer.writeFloat(message.damage);
            buffer.func_150787_b(message.displayTypeId);
        }

        public static DamageFeedbackS2CPacket decode(PacketBuffer buffer) {
            DamageFeedbackS2CPacket packet = new DamageFeedbackS2CPacket(buffer);
            requireNoTrailingBytes(buffer, "Damage feedback packet");
            return packet;
        }

        public static void handle(DamageFeedbackS2CPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            int targetEntityId = message.targetEntityId;
            float damage = message.damage;
            int displayTypeId = message.displayTypeId;
            // The parameter types int, float, int must stay in step with the captured locals that
            // follow them.
            context.enqueueWork(() -> ClientOnlyExecutor.run("net.mcreator.iceeramen.client.network.IceeMenuClientPacketHandler",
                    "handleDamageFeedback", new Class[]{int.class, float.class, int.class}, targetEntityId, damage, displayTypeId));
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

        /**
         * The two tick values are checked first, so a negative tick fails whatever the active flag
         * says. An active packet needs positive current and max with current no greater than max:
         * current 12.0 with max 10.0 throws, while 10.0 with 10.0 passes.
         */
        public RockArmorVisualS2CPacket(int entityId, boolean active, double current, double max, int formationTick, int hitTick) {
            this.entityId = requirePositivePacketInt("Rock Armor visual entity id", entityId);
            this.active = active;
            this.formationTick = requireNonNegativeTicks("Rock Armor visual formation", formationTick);
            this.hitTick = requireNonNegativeTicks("Rock Armor visual hit", hitTick);
            if (active) {
                this.current = requirePositivePacketDouble("Rock Armor visual current durability", current);
                this.max = requirePositivePacketDouble("Rock Armor visual max durability", max);
                if (this.current > this.max) {
                    throw new IllegalArgumentException("Rock Armor visual current durability cannot exceed max durability: "
                            + this.current + " > " + this.max + ".");
                }
            } else if (current != 0.0D || max != 0.0D || this.formationTick != 0 || this.hitTick != 0) {
                throw new IllegalArgumentException("Inactive Rock Armor visual packet must carry zero durability and timing fields.");
            } else {
                // The inactive branch assigns both final durability fields explicitly, so every
                // path that does not throw sets them.
                this.current = 0.0D;
                this.max = 0.0D;
            }
        }

        public RockArmorVisualS2CPacket(PacketBuffer buffer) {
            // Argument order matches encode: varint id, boolean, two doubles, then two varint
            // ticks.
            this(buffer.func_150792_a(), buffer.readBoolean(), buffer.readDouble(), buffer.readDouble(), buffer.func_150792_a(),
                    buffer.func_150792_a());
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
            // The six types in the Class array mirror the captured locals in order; a mismatch
            // would break the client call.
            context.enqueueWork(() -> ClientOnlyExecutor.run("net.mcreator.iceeramen.client.network.IceeMenuClientPacketHandler",
                    "handleRockArmorVisual", new Class[]{int.class, boolean.class, double.class, double.class, int.class, int.class}, entityId, active,
                    current, max, formationTick, hitTick));
            context.setPacketHandled(true);
        }
    }

    public static class StatusVisualS2CPacket {
        private final int entityId;
        private final String statusId;
        private final boolean active;
        private final int amplifier;

        /**
         * The entity id must be positive and the amplifier non-negative, so an amplifier of 0 is
         * accepted. The status id goes through requireStatusVisualId.
         */
        public StatusVisualS2CPacket(int entityId, String statusId, boolean active, int amplifier) {
            this.entityId = requirePositivePacketInt("Status visual entity id", entityId);
            this.statusId = requireStatusVisualId(statusId);
            this.active = active;
            this.amplifier = requireNonNegativePacketInt("Status visual amplifier", amplifier);
        }

        public StatusVisualS2CPacket(PacketBuffer buffer) {
            // The status id is read with the same 128 limit that encode writes with.
            this(buffer.func_150792_a(), buffer.func_150789_c(128), buffer.readBoolean(), buffer.func_150792_a());
        }

        /**
         * Encode runs the entity id, status id and amplifier checks again as it writes each value.
         */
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
            context.enqueueWork(() -> ClientOnlyExecutor.run("net.mcreator.iceeramen.client.network.IceeMenuClientPacketHandler",
                    "handleStatusVisual", new Class[]{int.class, String.class, boolean.class, int.class}, entityId, statusId, active, amplifier));
            context.setPacketHandled(true);
        }
    }

    /**
     * Shared null guard. Both the enum constructor and the id path go through it, so a missing
     * action always fails with the same IllegalArgumentException.
     */
    private static DiscordAction requireDiscordAction(DiscordAction action) {
        if (action == null) {
            throw new IllegalArgumentException("Discord action packet requires an action.");
        }
        return action;
    }

    /**
     * Normalizes an id by looking it up with DiscordAction.byId and returning the enum name. An id
     * that byId does not resolve fails both at decode and at encode.
     */
    private static String requireDiscordActionId(String actionId) {
        return requireDiscordAction(DiscordAction.byId(actionId)).name();
    }

    /**
     * The action is stored as the enum name string rather than the enum, and it is limited to 24
     * characters on both read and write.
     */
    public static class DiscordActionC2SPacket {
        private final String action;

        public DiscordActionC2SPacket(DiscordAction action) {
            this.action = requireDiscordAction(action).name();
        }

        public DiscordActionC2SPacket(PacketBuffer buffer) {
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
                ServerPlayerEntity player = requireSender(context, "Discord action");
                // The stored name is looked up again with byId before being passed to the service.
                DiscordActionResult result = DiscordIntegrationService.handleAction(player, DiscordAction.byId(message.action));
                // The link is sent before the snapshot, so the client receives the URL first and
                // then the refreshed state. The snapshot uses false, which maps to
                // HubOpenTarget.NONE.
                if (result.hasLinkUrl()) {
                    sendDiscordLinkUrl(player, result.getLinkUrl());
                }
                sendSnapshot(player, false);
            });
            context.setPacketHandled(true);
        }

    }

    public static class DiscordLinkUrlS2CPacket {
        private final String url;

        /**
         * The URL is checked by requireDiscordLinkUrl in the constructor, in encode and again in
         * handle before queueing. It is limited to 2048 characters on read and write.
         */
        public DiscordLinkUrlS2CPacket(String url) {
            this.url = requireDiscordLinkUrl(url);
        }

        public DiscordLinkUrlS2CPacket(PacketBuffer buffer) {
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
            String url = requireDiscordLinkUrl(message.url);
            context.enqueueWork(() -> ClientOnlyExecutor.run("net.mcreator.iceeramen.client.network.IceeMenuClientPacketHandler",
                    "handleDiscordLinkUrl", new Class[]{String.class}, url));
            context.setPacketHandled(true);
        }
    }

    /**
     * Client request to put a requirement into a combat slot. The slot is validated first because
     * the requirement check takes the slot as an input. Both constructors pass false as the final
     * argument.
     */
    public static class AssignCombatSlotC2SPacket {
        private final int slot;
        private final String requirementId;

        public AssignCombatSlotC2SPacket(int slot, String requirementId) {
            validateCombatSlot("Assign combat slot packet", slot);
            this.slot = slot;
            this.requirementId = requireCombatSlotRequirementId("Assign combat slot packet requirement", slot, requirementId, false);
        }

        public AssignCombatSlotC2SPacket(PacketBuffer buffer) {
            // readInt reads four fixed bytes, matching writeInt in encode. The requirement id
            // follows, limited to 128 characters.
            int decodedSlot = buffer.readInt();
            validateCombatSlot("Assign combat slot packet decode", decodedSlot);
            this.slot = decodedSlot;
            this.requirementId = requireCombatSlotRequirementId("Assign combat slot packet requirement decode", decodedSlot,
                    buffer.func_150789_c(128), false);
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
                // Only a rejection produces a reply here: a false mutation result followed by the
                // current slot state. On acceptance, this handler sends nothing.
                boolean accepted = JutsuCombatService.assignSlot(player, message.slot, message.requirementId);
                if (!accepted) {
                    sendCombatSlotMutationResult(player, message.slot, message.requirementId, false);
                    sendCombatSlotsState(player);
                }
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Client request to empty a combat slot. It uses the same slot validation and fixed-width int
     * encoding as the assign request.
     */
    public static class ClearCombatSlotC2SPacket {
        private final int slot;

        public ClearCombatSlotC2SPacket(int slot) {
            validateCombatSlot("Clear combat slot packet", slot);
            this.slot = slot;
        }

        public ClearCombatSlotC2SPacket(PacketBuffer buffer) {
            int decodedSlot = buffer.readInt();
            validateCombatSlot("Clear combat slot packet decode", decodedSlot);
            this.slot = decodedSlot;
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
                boolean accepted = JutsuCombatService.clearSlot(player, message.slot);
                if (!accepted) {
                    // Clearing has no requirement, so the rejection result is sent with an empty
                    // requirement id.
                    sendCombatSlotMutationResult(player, message.slot, "", false);
                    sendCombatSlotsState(player);
                }
            });
            context.setPacketHandled(true);
        }
    }
}
