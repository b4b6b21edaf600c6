/*
 * Defines the messages that pass between client and server for the combat slots, combat mode,
 * jutsu burnout, the scorch countdown and build stat confirmation. Each nested class follows one
 * pattern: a value constructor that checks its arguments, a buffer constructor that reads fields
 * in the order encode writes them, static encode and decode, and a static handle. Client-to-server
 * handlers queue work that gets the sender through requireSender and calls JutsuCombatService or
 * ShinobiBuildSystem. Server-to-client handlers copy fields into locals and queue a
 * ClientOnlyExecutor.run call that names a method of the client packet handler by string.
 */
package net.mcreator.iceeramen.systems.progression;
import java.util.function.Supplier;
import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.util.ClientOnlyExecutor;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.PacketBuffer;
import net.minecraftforge.fml.network.NetworkEvent;

/**
 * The outer class holds no fields or methods of its own; every packet type is a static nested
 * class, so none needs an instance of this class.
 */
@IceeramenModElements.ModElement.Tag
public class IceeMenuNetwork extends IceeramenModElements.ModElement {

    /**
     * Has no fields, so its wire payload is empty; sending it is the whole request.
     */
    public static class ToggleCombatModeC2SPacket {

        public ToggleCombatModeC2SPacket() {
        }

        public ToggleCombatModeC2SPacket(PacketBuffer buffer) {
            // Nothing is read here, so this only rejects a buffer that still holds bytes; decode
            // repeats the same check after construction.
            requireNoTrailingBytes(buffer, "Toggle combat mode packet");
        }

        public static void encode(ToggleCombatModeC2SPacket message, PacketBuffer buffer) {
            // Writes nothing after the null check, which matches the buffer constructor reading
            // nothing.
            if (message == null) {
                throw new IllegalArgumentException("Toggle combat mode packet requires a payload.");
            }
        }

        public static ToggleCombatModeC2SPacket decode(PacketBuffer buffer) {
            ToggleCombatModeC2SPacket packet = new ToggleCombatModeC2SPacket(buffer);
            requireNoTrailingBytes(buffer, "Toggle combat mode packet");
            return packet;
        }

        public static void handle(ToggleCombatModeC2SPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context ctx = contextSupplier.get();
            // The sender is looked up inside the queued task, so both the lookup and the toggle
            // run in the work that enqueueWork schedules, not directly in this call.
            ctx.enqueueWork(() -> {
                ServerPlayerEntity player = requireSender(ctx, "Toggle combat mode");
                JutsuCombatService.toggleCombatMode(player);
            });
            // Marks the packet handled as soon as the work is queued, before the toggle itself has
            // run.
            ctx.setPacketHandled(true);
        }
    }

    public static class CombatModeStateS2CPacket {

        /**
         * The only payload: one boolean, written by encode and read back by the buffer
         * constructor.
         */
        private final boolean enabled;

        public CombatModeStateS2CPacket(boolean enabled) {
            this.enabled = enabled;
        }

        public CombatModeStateS2CPacket(PacketBuffer buffer) {
            this.enabled = buffer.readBoolean();
            // The single boolean is read first, so this check only fails when extra bytes follow
            // it.
            requireNoTrailingBytes(buffer, "Combat mode state packet");
        }

        public static void encode(CombatModeStateS2CPacket message, PacketBuffer buffer) {
            if (message == null) {
                throw new IllegalArgumentException("Combat mode state packet requires a payload.");
            }
            buffer.writeBoolean(message.enabled);
        }

        public static CombatModeStateS2CPacket decode(PacketBuffer buffer) {
            CombatModeStateS2CPacket packet = new CombatModeStateS2CPacket(buffer);
            requireNoTrailingBytes(buffer, "Combat mode state packet");
            return packet;
        }

        public static void handle(CombatModeStateS2CPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context ctx = contextSupplier.get();
            // Copied into a local so the queued lambda captures the plain value rather than the
            // message object.
            boolean enabled = message.enabled;
            // The client class and method are named by strings and the parameter list is given as
            // boolean.class. The compiler does not check these strings, so renaming
            // handleCombatModeState or changing its parameters must be matched here by hand.
            ctx.enqueueWork(() -> ClientOnlyExecutor.run(
                    "net.mcreator.iceeramen.client.network.IceeMenuClientPacketHandler",
                    "handleCombatModeState",
                    new Class[]{boolean.class},
                    enabled
            ));
            ctx.setPacketHandled(true);
        }
    }

    public static class CombatSlotsStateS2CPacket {

        /**
         * Always exactly eight ids, where entry slot minus one holds slot's id, so slot 1 is index
         * 0 and slot 8 is index 7.
         */
        private final String[] requirementIds;

        public CombatSlotsStateS2CPacket(String[] requirementIds) {
            // A null array is rejected before the length check, so the length read below cannot
            // hit a null array.
            if (requirementIds == null) {
                throw new IllegalArgumentException("Combat slots state packet requires slot ids.");
            }
            if (requirementIds.length != 8) {
                throw new IllegalArgumentException(
                        "Combat slots state packet requires exactly 8 slot ids, got "
                                + requirementIds.length
                                + "."
                );
            }
            // The ids go into a new array of eight, so later changes to the caller's array do not
            // reach this packet.
            this.requirementIds = new String[8];
            // Slots count from 1, so the loop passes the 1-based slot to the check and stores at
            // slot minus one; the final true is passed the same way at every call site in this
            // file.
            for (int slot = 1; slot <= 8; slot++) {
                this.requirementIds[slot - 1] = requireCombatSlotRequirementId(
                        "Combat slots state packet slot " + slot,
                        slot,
                        requirementIds[slot - 1],
                        true
                );
            }
        }

        public CombatSlotsStateS2CPacket(PacketBuffer buffer) {
            // The count comes first on the wire, and encode always writes 8, so any other value
            // means the bytes do not match this packet's layout. For example, a count of 7 throws
            // before any id is read.
            int count = buffer.func_150792_a();
            if (count != 8) {
                throw new IllegalStateException(
                        "Combat slots state packet expected 8 slot ids, got "
                                + count
                                + "."
                );
            }
            this.requirementIds = new String[8];
            for (int slot = 1; slot <= 8; slot++) {
                // Each id is read with a bound of 128, the same bound encode writes with, and then
                // checked for its slot number; the message text adds decode so a failure here can
                // be told apart from one during construction.
                this.requirementIds[slot - 1] = requireCombatSlotRequirementId(
                        "Combat slots state packet slot " + slot + " decode",
                        slot,
                        buffer.func_150789_c(128),
                        true
                );
            }
        }

        public static void encode(CombatSlotsStateS2CPacket message, PacketBuffer buffer) {
            if (message == null) {
                throw new IllegalArgumentException("Combat slots state packet requires a payload.");
            }
            // Writes the fixed count of 8 that the buffer constructor demands back, then the eight
            // ids in slot order.
            buffer.func_150787_b(8);
            for (int slot = 1; slot <= 8; slot++) {
                // Each id is checked again as it is written, so the bytes on the wire pass the
                // same per-slot rule that decoding applies.
                buffer.func_211400_a(
                        requireCombatSlotRequirementId(
                                "Combat slots state packet slot " + slot,
                                slot,
                                message.requirementIds[slot - 1],
                                true
                        ),
                        128
                );
            }
        }

        public static CombatSlotsStateS2CPacket decode(PacketBuffer buffer) {
            CombatSlotsStateS2CPacket packet = new CombatSlotsStateS2CPacket(buffer);
            requireNoTrailingBytes(buffer, "Combat slots state packet");
            return packet;
        }

        public static void handle(CombatSlotsStateS2CPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context ctx = contextSupplier.get();
            // The array is cloned before queuing, so the client handler gets its own array apart
            // from the packet's stored field.
            String[] slots = message.requirementIds.clone();
            // The array is wrapped in its own Object[] so that it arrives as one argument matching
            // String[].class. Otherwise it would be spread across the trailing arguments as eight
            // separate strings.
            ctx.enqueueWork(() -> ClientOnlyExecutor.run(
                    "net.mcreator.iceeramen.client.network.IceeMenuClientPacketHandler",
                    "handleCombatSlotsState",
                    new Class[]{String[].class},
                    new Object[]{slots}
            ));
            ctx.setPacketHandled(true);
        }
    }

    public static class CombatSlotMutationResultS2CPacket {

        /**
         * Which slot the change targeted; it passes validateCombatSlot before being stored in
         * either constructor.
         */
        private final int slot;
        private final String requirementId;
        /**
         * Carried to the client as is; no rule here ties it to the slot or the id.
         */
        private final boolean accepted;

        public CombatSlotMutationResultS2CPacket(int slot, String requirementId, boolean accepted) {
            // The slot is checked before the id, because the slot number is passed into the id
            // check.
            validateCombatSlot("Combat slot mutation result packet", slot);
            this.slot = slot;
            this.requirementId = requireCombatSlotRequirementId(
                    "Combat slot mutation result packet requirement",
                    slot,
                    requirementId,
                    true
            );
            this.accepted = accepted;
        }

        public CombatSlotMutationResultS2CPacket(PacketBuffer buffer) {
            // Wire order is slot int, id string, then accepted boolean, matching encode; the slot
            // is checked before the string is read.
            int decodedSlot = buffer.readInt();
            validateCombatSlot("Combat slot mutation result packet decode", decodedSlot);
            this.slot = decodedSlot;
            this.requirementId = requireCombatSlotRequirementId(
                    "Combat slot mutation result packet requirement decode",
                    decodedSlot,
                    buffer.func_150789_c(128),
                    true
            );
            this.accepted = buffer.readBoolean();
        }

        public static void encode(CombatSlotMutationResultS2CPacket message, PacketBuffer buffer) {
            if (message == null) {
                throw new IllegalArgumentException("Combat slot mutation result packet requires a payload.");
            }
            // Encode writes the stored fields without checking them again, since both constructors
            // already checked them.
            buffer.writeInt(message.slot);
            buffer.func_211400_a(message.requirementId, 128);
            buffer.writeBoolean(message.accepted);
        }

        public static CombatSlotMutationResultS2CPacket decode(PacketBuffer buffer) {
            CombatSlotMutationResultS2CPacket packet = new CombatSlotMutationResultS2CPacket(buffer);
            requireNoTrailingBytes(buffer, "Combat slot mutation result packet");
            return packet;
        }

        public static void handle(CombatSlotMutationResultS2CPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context ctx = contextSupplier.get();
            int slot = message.slot;
            String requirementId = message.requirementId;
            boolean accepted = message.accepted;
            // The three fields were copied into locals above, and the order of the Class[] entries
            // has to match the order of the values that follow it.
            ctx.enqueueWork(() -> ClientOnlyExecutor.run(
                    "net.mcreator.iceeramen.client.network.IceeMenuClientPacketHandler",
                    "handleCombatSlotMutationResult",
                    new Class[]{int.class, String.class, boolean.class},
                    slot,
                    requirementId,
                    accepted
            ));
            ctx.setPacketHandled(true);
        }
    }

    public static class UseCombatSlotC2SPacket {

        /**
         * Slot number sent from client to server; both constructors check it with
         * validateCombatSlot.
         */
        private final int slot;

        public UseCombatSlotC2SPacket(int slot) {
            validateCombatSlot("Use combat slot packet", slot);
            this.slot = slot;
        }

        public UseCombatSlotC2SPacket(PacketBuffer buffer) {
            // The decoded slot is checked before it is stored, so a packet that reaches handle
            // always carries a slot that passed that check.
            int decodedSlot = buffer.readInt();
            validateCombatSlot("Use combat slot packet decode", decodedSlot);
            this.slot = decodedSlot;
        }

        public static void encode(UseCombatSlotC2SPacket message, PacketBuffer buffer) {
            buffer.writeInt(message.slot);
        }

        public static UseCombatSlotC2SPacket decode(PacketBuffer buffer) {
            UseCombatSlotC2SPacket packet = new UseCombatSlotC2SPacket(buffer);
            requireNoTrailingBytes(buffer, "Use combat slot packet");
            return packet;
        }

        public static void handle(UseCombatSlotC2SPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context ctx = contextSupplier.get();
            ctx.enqueueWork(() -> {
                ServerPlayerEntity player = requireSender(ctx, "Use combat slot");
                // message.slot is read inside the queued task, and the sender is resolved there
                // too, so useSlot runs in the scheduled work.
                JutsuCombatService.useSlot(player, message.slot);
            });
            ctx.setPacketHandled(true);
        }
    }

    public static class CombatSlotKeyStateC2SPacket {

        private final int slot;
        /**
         * True for press and false for release, sent together with the slot so the server can
         * track each slot's key separately.
         */
        private final boolean pressed;

        public CombatSlotKeyStateC2SPacket(int slot, boolean pressed) {
            validateCombatSlot("Combat slot key state packet", slot);
            this.slot = slot;
            this.pressed = pressed;
        }

        public CombatSlotKeyStateC2SPacket(PacketBuffer buffer) {
            int decodedSlot = buffer.readInt();
            validateCombatSlot("Combat slot key state packet decode", decodedSlot);
            this.slot = decodedSlot;
            // The slot is read and checked before the pressed flag, matching encode, which writes
            // slot then pressed.
            this.pressed = buffer.readBoolean();
        }

        public static void encode(CombatSlotKeyStateC2SPacket message, PacketBuffer buffer) {
            buffer.writeInt(message.slot);
            buffer.writeBoolean(message.pressed);
        }

        public static CombatSlotKeyStateC2SPacket decode(PacketBuffer buffer) {
            CombatSlotKeyStateC2SPacket packet = new CombatSlotKeyStateC2SPacket(buffer);
            requireNoTrailingBytes(buffer, "Combat slot key state packet");
            return packet;
        }

        public static void handle(CombatSlotKeyStateC2SPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context ctx = contextSupplier.get();
            ctx.enqueueWork(() -> {
                ServerPlayerEntity player = requireSender(ctx, "Combat slot key state");
                // Both the slot and the pressed flag go to setSlotKeyState unchanged; any meaning
                // of held versus tapped lives in that service, not here.
                JutsuCombatService.setSlotKeyState(player, message.slot, message.pressed);
            });
            ctx.setPacketHandled(true);
        }
    }

    public static class CombatSlotCooldownS2CPacket {

        private final int slot;
        private final int remainingTicks;
        private final int totalTicks;

        public CombatSlotCooldownS2CPacket(int slot, int remainingTicks, int totalTicks) {
            // All three values go to validateCombatCooldown together, before any field is
            // assigned.
            validateCombatCooldown("Combat cooldown packet", slot, remainingTicks, totalTicks);
            this.slot = slot;
            this.remainingTicks = remainingTicks;
            this.totalTicks = totalTicks;
        }

        public CombatSlotCooldownS2CPacket(PacketBuffer buffer) {
            // All three ints are read before the check, in encode's order: slot, remaining ticks,
            // total ticks.
            int decodedSlot = buffer.readInt();
            int decodedRemainingTicks = buffer.readInt();
            int decodedTotalTicks = buffer.readInt();
            validateCombatCooldown("Combat cooldown packet decode", decodedSlot, decodedRemainingTicks, decodedTotalTicks);
            this.slot = decodedSlot;
            this.remainingTicks = decodedRemainingTicks;
            this.totalTicks = decodedTotalTicks;
        }

        public static void encode(CombatSlotCooldownS2CPacket message, PacketBuffer buffer) {
            buffer.writeInt(message.slot);
            buffer.writeInt(message.remainingTicks);
            buffer.writeInt(message.totalTicks);
        }

        public static CombatSlotCooldownS2CPacket decode(PacketBuffer buffer) {
            CombatSlotCooldownS2CPacket packet = new CombatSlotCooldownS2CPacket(buffer);
            requireNoTrailingBytes(buffer, "Combat slot cooldown packet");
            return packet;
        }

        public static void handle(CombatSlotCooldownS2CPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context ctx = contextSupplier.get();
            int slot = message.slot;
            int remaining = message.remainingTicks;
            int total = message.totalTicks;
            // Forwards slot, remaining and total to handleCooldown in that order, matching the
            // three int.class entries.
            ctx.enqueueWork(() -> ClientOnlyExecutor.run(
                    "net.mcreator.iceeramen.client.network.IceeMenuClientPacketHandler",
                    "handleCooldown",
                    new Class[]{int.class, int.class, int.class},
                    slot,
                    remaining,
                    total
            ));
            ctx.setPacketHandled(true);
        }
    }

    public static class JutsuBurnoutStateS2CPacket {

        private final int remainingTicks;
        private final int totalTicks;
        private final int freeCastsRemaining;
        private final int delayTicks;
        private final long blockedPulseTick;

        public JutsuBurnoutStateS2CPacket(int remainingTicks, int totalTicks, int freeCastsRemaining, int delayTicks, long blockedPulseTick) {
            // Rejects any negative field, including the long pulse tick, before the two ticks are
            // compared with each other.
            if (remainingTicks < 0 || totalTicks < 0 || freeCastsRemaining < 0 || delayTicks < 0 || blockedPulseTick < 0L) {
                throw new IllegalArgumentException("Jutsu burnout packet cannot contain negative state.");
            }
            // Remaining may not exceed total; for example remaining 60 with total 40 throws, while
            // remaining 40 with total 40 is accepted.
            if (totalTicks < remainingTicks) {
                throw new IllegalArgumentException("Jutsu burnout total ticks cannot be below remaining ticks.");
            }
            this.remainingTicks = remainingTicks;
            this.totalTicks = totalTicks;
            // Free casts are capped at 2 and not rejected: 5 is stored as 2, 1 stays 1, and 0
            // stays 0.
            this.freeCastsRemaining = Math.min(2, freeCastsRemaining);
            this.delayTicks = delayTicks;
            this.blockedPulseTick = blockedPulseTick;
        }

        public JutsuBurnoutStateS2CPacket(PacketBuffer buffer) {
            // Delegates to the value constructor, so decoded data goes through the same
            // negativity, ordering and clamp rules. Java evaluates arguments left to right, so the
            // reads happen in encode's order: four ints, then one long.
            this(
                    buffer.readInt(),
                    buffer.readInt(),
                    buffer.readInt(),
                    buffer.readInt(),
                    buffer.readLong()
            );
        }

        public static void encode(JutsuBurnoutStateS2CPacket message, PacketBuffer buffer) {
            buffer.writeInt(message.remainingTicks);
            buffer.writeInt(message.totalTicks);
            // Writes the already clamped value, so a decode of these bytes stores the same number.
            buffer.writeInt(message.freeCastsRemaining);
            buffer.writeInt(message.delayTicks);
            buffer.writeLong(message.blockedPulseTick);
        }

        public static JutsuBurnoutStateS2CPacket decode(PacketBuffer buffer) {
            JutsuBurnoutStateS2CPacket packet = new JutsuBurnoutStateS2CPacket(buffer);
            requireNoTrailingBytes(buffer, "Jutsu burnout state packet");
            return packet;
        }

        public static void handle(JutsuBurnoutStateS2CPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context ctx = contextSupplier.get();
            int remaining = message.remainingTicks;
            int total = message.totalTicks;
            int free = message.freeCastsRemaining;
            int delay = message.delayTicks;
            long blockedPulse = message.blockedPulseTick;
            // Five values are forwarded in the same order as the Class[] entries, with the long
            // last.
            ctx.enqueueWork(() -> ClientOnlyExecutor.run(
                    "net.mcreator.iceeramen.client.network.IceeMenuClientPacketHandler",
                    "handleJutsuBurnoutState",
                    new Class[]{int.class, int.class, int.class, int.class, long.class},
                    remaining,
                    total,
                    free,
                    delay,
                    blockedPulse
            ));
            ctx.setPacketHandled(true);
        }
    }

    public static class CombatSlotAnimationS2CPacket {

        /**
         * The three animation modes are sent as plain ints; validateMode accepts only these three,
         * so any other int, such as 3 or -1, throws.
         */
        public static final int PULSE = 0;
        public static final int HELD_START = 1;
        public static final int HELD_STOP = 2;

        private final int slot;
        private final int mode;

        public CombatSlotAnimationS2CPacket(int slot, int mode) {
            validateCombatSlot("Combat slot animation packet", slot);
            validateMode(mode);
            this.slot = slot;
            this.mode = mode;
        }

        public CombatSlotAnimationS2CPacket(PacketBuffer buffer) {
            int decodedSlot = buffer.readInt();
            // Both ints are read before either is checked, in encode's order of slot then mode.
            int decodedMode = buffer.readInt();
            validateCombatSlot("Combat slot animation packet decode", decodedSlot);
            validateMode(decodedMode);
            this.slot = decodedSlot;
            this.mode = decodedMode;
        }

        public static void encode(CombatSlotAnimationS2CPacket message, PacketBuffer buffer) {
            buffer.writeInt(message.slot);
            buffer.writeInt(message.mode);
        }

        public static CombatSlotAnimationS2CPacket decode(PacketBuffer buffer) {
            CombatSlotAnimationS2CPacket packet = new CombatSlotAnimationS2CPacket(buffer);
            requireNoTrailingBytes(buffer, "Combat slot animation packet");
            return packet;
        }

        public static void handle(CombatSlotAnimationS2CPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context ctx = contextSupplier.get();
            int slot = message.slot;
            int mode = message.mode;
            ctx.enqueueWork(() -> ClientOnlyExecutor.run(
                    "net.mcreator.iceeramen.client.network.IceeMenuClientPacketHandler",
                    "handleSlotAnimation",
                    new Class[]{int.class, int.class},
                    slot,
                    mode
            ));
            ctx.setPacketHandled(true);
        }

        private static void validateMode(int mode) {
            // Checks against the three constants one by one, so adding a new mode needs a new
            // constant and a new term here.
            if (mode != PULSE && mode != HELD_START && mode != HELD_STOP) {
                throw new IllegalArgumentException("Combat slot animation packet references invalid mode " + mode + ".");
            }
        }
    }

    public static class ScorchCountdownS2CPacket {

        /**
         * Must be above zero; zero or a negative id throws.
         */
        private final int ownerId;
        private final int remainingTicks;
        private final boolean charging;
        private final boolean clear;

        public ScorchCountdownS2CPacket(int ownerId, int remainingTicks, boolean charging, boolean clear) {
            // Each field passes its own check in order: owner, ticks, then the charging and clear
            // combination, which also uses the raw ticks argument.
            this.ownerId = requireScorchCountdownOwner(ownerId);
            this.remainingTicks = requireScorchCountdownTicks(remainingTicks);
            this.charging = requireScorchCountdownState(charging, clear, remainingTicks);
            this.clear = clear;
        }

        public ScorchCountdownS2CPacket(PacketBuffer buffer) {
            // Delegates to the value constructor, so decoded data passes the same three checks;
            // the reads happen in encode's order of int, int, boolean, boolean.
            this(
                    buffer.readInt(),
                    buffer.readInt(),
                    buffer.readBoolean(),
                    buffer.readBoolean()
            );
        }

        public static void encode(ScorchCountdownS2CPacket message, PacketBuffer buffer) {
            // Encode repeats the checks on the way out, so any of them can throw here as well as
            // in the constructors.
            buffer.writeInt(requireScorchCountdownOwner(message.ownerId));
            buffer.writeInt(requireScorchCountdownTicks(message.remainingTicks));
            buffer.writeBoolean(requireScorchCountdownState(
                    message.charging,
                    message.clear,
                    message.remainingTicks
            ));
            // Clear is written last without a check of its own, since its combination with
            // charging and ticks was already checked in the line before.
            buffer.writeBoolean(message.clear);
        }

        public static ScorchCountdownS2CPacket decode(PacketBuffer buffer) {
            ScorchCountdownS2CPacket packet = new ScorchCountdownS2CPacket(buffer);
            requireNoTrailingBytes(buffer, "Scorch countdown packet");
            return packet;
        }

        public static void handle(ScorchCountdownS2CPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context ctx = contextSupplier.get();
            int owner = message.ownerId;
            int remaining = message.remainingTicks;
            // Renamed to active on its way to the client, but it is the same charging flag.
            boolean active = message.charging;
            boolean clearCountdown = message.clear;
            ctx.enqueueWork(() -> ClientOnlyExecutor.run(
                    "net.mcreator.iceeramen.client.network.IceeMenuClientPacketHandler",
                    "handleScorchCountdown",
                    new Class[]{int.class, int.class, boolean.class, boolean.class},
                    owner,
                    remaining,
                    active,
                    clearCountdown
            ));
            ctx.setPacketHandled(true);
        }

        private static int requireScorchCountdownOwner(int ownerId) {
            // Zero counts as invalid here along with negative ids; for example an owner of 0
            // throws.
            if (ownerId <= 0) {
                throw new IllegalArgumentException(
                        "Scorch countdown packet requires a positive owner entity id: " + ownerId
                );
            }
            return ownerId;
        }

        private static int requireScorchCountdownTicks(int remainingTicks) {
            if (remainingTicks < 0) {
                throw new IllegalArgumentException(
                        "Scorch countdown packet remaining ticks cannot be negative: " + remainingTicks
                );
            }
            return remainingTicks;
        }

        // A clear packet must carry an idle, zeroed countdown.
        private static boolean requireScorchCountdownState(boolean charging, boolean clear, int remainingTicks) {
            // For example, clear with charging false and 0 ticks passes, clear with 5 ticks
            // throws, and a non-clear packet passes with any charging value and any non-negative
            // ticks.
            if (clear && (charging || remainingTicks != 0)) {
                throw new IllegalArgumentException(
                        "Scorch countdown clear packet must use charging=false and remainingTicks=0."
                );
            }
            return charging;
        }
    }

    public static class ConfirmBuildStatsC2SPacket {

        /**
         * A compound of build stats sent by the client; it is never null once either constructor
         * returns.
         */
        private final CompoundNBT stats;

        public ConfirmBuildStatsC2SPacket(CompoundNBT stats) {
            if (stats == null) {
                throw new IllegalArgumentException("Build stat confirmation packet requires a payload.");
            }
            this.stats = stats;
        }

        public ConfirmBuildStatsC2SPacket(PacketBuffer buffer) {
            // A decoded null is reported as an IllegalStateException, unlike the value
            // constructor's IllegalArgumentException, so decode failures can be told apart from
            // caller errors.
            CompoundNBT decodedStats = buffer.func_150793_b();
            if (decodedStats == null) {
                throw new IllegalStateException("Decoded build stat confirmation packet is missing its payload.");
            }
            this.stats = decodedStats;
        }

        public static void encode(ConfirmBuildStatsC2SPacket message, PacketBuffer buffer) {
            // Unlike the other checked packets, encode has no null check on the message; both
            // constructors keep the stats field non-null.
            buffer.func_150786_a(message.stats);
        }

        public static ConfirmBuildStatsC2SPacket decode(PacketBuffer buffer) {
            ConfirmBuildStatsC2SPacket packet = new ConfirmBuildStatsC2SPacket(buffer);
            requireNoTrailingBytes(buffer, "Confirm build stats packet");
            return packet;
        }

        public static void handle(ConfirmBuildStatsC2SPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context ctx = contextSupplier.get();
            // The compound passed on is taken from func_74737_b on the message's stats on the
            // calling thread, before the work is queued, so the queued task does not read
            // message.stats.
            CompoundNBT statsCopy = message.stats.func_74737_b();
            ctx.enqueueWork(() -> {
                ServerPlayerEntity player = requireSender(ctx, "Confirm build stats");
                // The commit runs before sendSnapshot in the same queued task, so the snapshot is
                // sent after commitStatDraft has returned for this player.
                ShinobiBuildSystem.commitStatDraft(player, statsCopy);
                sendSnapshot(player, false);
            });
            ctx.setPacketHandled(true);
        }
    }

}
