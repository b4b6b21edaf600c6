/*
 * Registers a server-to-client packet that carries one entity's Susanoo visual state, and offers
 * helpers that send it either to every client tracking the entity plus the entity itself, or to
 * one chosen viewer. Server callers pass a SusanooModeSystem.ActiveState or ask for an inactive
 * snapshot. The packet constructor checks every field, encode writes them in a fixed order, and
 * decode reads them back through the same constructor. handle then queues a call to the accept
 * method of a client class named by string. Bad input on either side is rejected with
 * IllegalArgumentException.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.function.Supplier;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.systems.progression.SusanooColor;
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
     * Class name handed to ClientOnlyExecutor in handle; that class must offer an accept method
     * whose parameters match the seven packet fields in the order handle lists them.
     */
    private static final String CLIENT_VISUAL_STATE =
            "net.mcreator.iceeramen.client.render.mode.PlayerSusanooVisualState";


    public SusanooVisualNetwork(IceeramenModElements elements) {
        super(elements, 10040);
        // Registers the packet with its encode, decode and handle methods for the PLAY_TO_CLIENT
        // direction only.
        elements.addNetworkMessage(
                130,
                SusanooStateS2CPacket.class,
                SusanooStateS2CPacket::encode,
                SusanooStateS2CPacket::decode,
                SusanooStateS2CPacket::handle,
                NetworkDirection.PLAY_TO_CLIENT);
    }

    /**
     * TRACKING_ENTITY_AND_SELF reaches every client tracking the entity, plus the entity itself
     * when it is a player.
     */
    public static void sendActive(LivingEntity entity,
                                   SusanooModeSystem.ActiveState state) {
        requireServerEntity(entity);
        IceeramenMod.PACKET_HANDLER.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> entity),
                SusanooStateS2CPacket.active(entity.func_145782_y(), state));
    }

    /**
     * Sends only to viewer; requireViewer rejects a viewer whose field_70170_p is not the same
     * object as the entity's.
     */
    public static void sendActiveTo(ServerPlayerEntity viewer, LivingEntity entity,
                                      SusanooModeSystem.ActiveState state) {
        requireViewer(viewer, entity);
        IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> viewer),
                SusanooStateS2CPacket.active(entity.func_145782_y(), state));
    }

    /**
     * Only the id travels with real content; the inactive factory fills everything else with zeros
     * and empty strings.
     */
    public static void sendInactive(LivingEntity entity) {
        requireServerEntity(entity);
        IceeramenMod.PACKET_HANDLER.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> entity),
                SusanooStateS2CPacket.inactive(entity.func_145782_y()));
    }

    public static void sendInactiveTo(ServerPlayerEntity viewer, LivingEntity entity) {
        requireViewer(viewer, entity);
        IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> viewer),
                SusanooStateS2CPacket.inactive(entity.func_145782_y()));
    }

    /**
     * Rejects a null entity, a field_70170_p that is not a ServerWorld, or a func_145782_y() of
     * zero or less; the last rule matches the packet constructor, so a bad id fails here before
     * any packet is built.
     */
    private static void requireServerEntity(LivingEntity entity) {
        if (entity == null || !(entity.field_70170_p instanceof ServerWorld) || entity.func_145782_y() <= 0) {
            throw new IllegalArgumentException(
                    "Susanoo visuals require a tracked server living entity.");
        }
    }

    /**
     * The entity is checked first; the viewer then needs a non-null field_70170_p with
     * field_72995_K false, a positive func_145782_y(), and the very same field_70170_p object as
     * the entity, compared by reference.
     */
    private static void requireViewer(ServerPlayerEntity viewer, LivingEntity entity) {
        requireServerEntity(entity);
        if (viewer == null || viewer.field_70170_p == null || viewer.field_70170_p.field_72995_K
                || viewer.func_145782_y() <= 0 || viewer.field_70170_p != entity.field_70170_p) {
            throw new IllegalArgumentException(
                    "Susanoo visual viewer and owner must share a server world.");
        }
    }

    /**
     * Immutable snapshot; inactive packets always hold zero numbers and empty strings, so two
     * inactive packets for one id carry identical fields.
     */
    public static final class SusanooStateS2CPacket {
        private final int entityId;
        private final boolean active;
        private final String requirementId;
        private final int stage;
        private final String colorId;
        private final long activationGameTick;
        private final long visualSeed;

        /**
         * Both the server factories and decode on the client go through this constructor, so a
         * received packet is held to the same rules as a sent one.
         */
        private SusanooStateS2CPacket(int entityId, boolean active, String requirementId,
                                      int stage, String colorId, long activationGameTick,
                                      long visualSeed) {
            if (entityId <= 0) {
                throw new IllegalArgumentException(
                        "Susanoo visual entity id must be positive: " + entityId);
            }
            this.entityId = entityId;
            this.active = active;
            // For an inactive packet, null or empty strings are accepted but any non-zero number
            // throws; the strings are stored as "" so encode never writes null.
            if (!active) {
                if (stage != 0
                        || (requirementId != null && !requirementId.isEmpty())
                        || (colorId != null && !colorId.isEmpty())
                        || activationGameTick != 0L || visualSeed != 0L) {
                    throw new IllegalArgumentException(
                            "Inactive Susanoo snapshots require canonical zero metadata.");
                }
                this.requirementId = "";
                this.stage = 0;
                this.colorId = "";
                this.activationGameTick = 0L;
                this.visualSeed = 0L;
                return;
            }
            // Maps stage to its required id: stage 2 demands "susanoo_stage_2", so stage 2 with
            // "susanoo_stage_3" throws.
            String expectedRequirement = stage == 1 ? "susanoo_stage_1"
                    : stage == 2 ? "susanoo_stage_2"
                    : stage == 3 ? "susanoo_stage_3" : "";
            if (!expectedRequirement.equals(requirementId)) {
                throw new IllegalArgumentException(
                        "Invalid Susanoo packet stage mapping.");
            }
            this.requirementId = requirementId;
            this.stage = stage;
            // Stores the id returned by SusanooColor.requireById, not the raw argument.
            this.colorId = SusanooColor.requireById(colorId, "Susanoo visual packet").getId();
            // The tick must be zero or greater, while visualSeed may be any long, negative
            // included.
            if (activationGameTick < 0L) {
                throw new IllegalArgumentException(
                        "Susanoo activation tick cannot be negative.");
            }
            this.activationGameTick = activationGameTick;
            this.visualSeed = visualSeed;
        }

        public static SusanooStateS2CPacket active(int entityId,
                                                     SusanooModeSystem.ActiveState state) {
            // A null state throws before any getter is called on it.
            if (state == null) {
                throw new IllegalArgumentException(
                        "Active Susanoo packet requires state.");
            }
            return new SusanooStateS2CPacket(entityId, true, state.getRequirementId(),
                    state.getStage(), state.getColor().getId(),
                    state.getActivationGameTick(), state.getVisualSeed());
        }

        public static SusanooStateS2CPacket inactive(int entityId) {
            return new SusanooStateS2CPacket(entityId, false, "", 0, "", 0L, 0L);
        }

        /**
         * Field order here must match decode exactly; the 32 and 16 given with the two strings
         * recur in decode and must change together.
         */
        private static void encode(SusanooStateS2CPacket packet, PacketBuffer buffer) {
            StrictPacketValidator.requirePayload(packet, "Susanoo state packet");
            buffer.func_150787_b(packet.entityId);
            buffer.writeBoolean(packet.active);
            buffer.func_211400_a(packet.requirementId, 32);
            buffer.func_150787_b(packet.stage);
            buffer.func_211400_a(packet.colorId, 16);
            buffer.writeLong(packet.activationGameTick);
            buffer.writeLong(packet.visualSeed);
        }

        private static SusanooStateS2CPacket decode(PacketBuffer buffer) {
            // Java evaluates arguments left to right, so the buffer is read in the order encode
            // wrote it; the trailing-bytes check then rejects any leftover data.
            SusanooStateS2CPacket packet = new SusanooStateS2CPacket(buffer.func_150792_a(),
                    buffer.readBoolean(),
                    buffer.func_150789_c(32),
                    buffer.func_150792_a(),
                    buffer.func_150789_c(16),
                    buffer.readLong(), buffer.readLong());
            StrictPacketValidator.requireNoTrailingBytes(buffer, "Susanoo state packet");
            return packet;
        }

        private static void handle(SusanooStateS2CPacket packet,
                                   Supplier<NetworkEvent.Context> context) {
            StrictPacketValidator.requirePayload(packet, "Susanoo state packet");
            NetworkEvent.Context networkContext = context.get();
            // enqueueWork defers the client call to the main game thread; the Class array must
            // list the accept parameter types in the same order as the seven values after it.
            networkContext.enqueueWork(() -> ClientOnlyExecutor.run(CLIENT_VISUAL_STATE,
                    "accept",
                    new Class<?>[]{int.class, boolean.class, String.class, int.class,
                            String.class, long.class, long.class},
                    packet.entityId, packet.active, packet.requirementId, packet.stage,
                    packet.colorId, packet.activationGameTick, packet.visualSeed));
            // Marked handled at once, before the queued work has run.
            networkContext.setPacketHandled(true);
        }
    }
}
