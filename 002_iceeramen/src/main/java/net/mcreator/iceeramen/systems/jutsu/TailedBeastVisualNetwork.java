/*
 * Sends tailed beast cloak state to clients. Every call first checks that the entity is in a
 * server world with a positive id, then sends an active or inactive cloak packet, and then passes
 * the form details to TailedBeastFormNetwork. The plain variants address everyone tracking the
 * entity plus the entity itself. The To variants address one viewer, who must be in the entity's
 * world.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.fml.network.PacketDistributor;

public final class TailedBeastVisualNetwork {
    private TailedBeastVisualNetwork() {
    }

    /**
     * The active packet carries the entity id and the given state, and the form send gets null in
     * place of a viewer.
     */
    public static void sendActive(LivingEntity entity, TailedBeastModeSystem.ActiveState state) {
        TailedBeastVisualNetwork.requireServerEntity(entity);
        IceeMenuNetwork.TailedBeastCloakStateS2CPacket packet = IceeMenuNetwork.TailedBeastCloakStateS2CPacket.active(entity.func_145782_y(), state);
        IceeramenMod.PACKET_HANDLER.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> entity), packet);
        TailedBeastFormNetwork.send(entity, TailedBeastModeSystem.visualDetails(entity), null);
    }

    /**
     * Only this viewer receives the cloak packet, and the viewer is also handed to the form send.
     */
    public static void sendActiveTo(ServerPlayerEntity viewer, LivingEntity entity, TailedBeastModeSystem.ActiveState state) {
        TailedBeastVisualNetwork.requireViewer(viewer, entity);
        IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> viewer), IceeMenuNetwork.TailedBeastCloakStateS2CPacket.active(entity.func_145782_y(), state));
        TailedBeastFormNetwork.send(entity, TailedBeastModeSystem.visualDetails(entity), viewer);
    }

    /**
     * Same recipients as sendActive, but the cloak packet carries only the entity id.
     */
    public static void sendInactive(LivingEntity entity) {
        TailedBeastVisualNetwork.requireServerEntity(entity);
        IceeramenMod.PACKET_HANDLER.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> entity), IceeMenuNetwork.TailedBeastCloakStateS2CPacket.inactive(entity.func_145782_y()));
        TailedBeastFormNetwork.send(entity, TailedBeastModeSystem.visualDetails(entity), null);
    }

    public static void sendInactiveTo(ServerPlayerEntity viewer, LivingEntity entity) {
        TailedBeastVisualNetwork.requireViewer(viewer, entity);
        IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> viewer), IceeMenuNetwork.TailedBeastCloakStateS2CPacket.inactive(entity.func_145782_y()));
        TailedBeastFormNetwork.send(entity, TailedBeastModeSystem.visualDetails(entity), viewer);
    }

    /**
     * Throws IllegalArgumentException for a null entity, one outside a server world, or an id of 0
     * or below, before any packet is built.
     */
    private static void requireServerEntity(LivingEntity entity) {
        if (entity == null || !(entity.field_70170_p instanceof ServerWorld) || entity.func_145782_y() <= 0) {
            throw new IllegalArgumentException("Tailed Beast Cloak visuals require a tracked server living entity.");
        }
    }

    /**
     * Also throws when the viewer is null, has no world, is in a client world, has an id of 0 or
     * below, or is in a different world from the entity.
     */
    private static void requireViewer(ServerPlayerEntity viewer, LivingEntity entity) {
        TailedBeastVisualNetwork.requireServerEntity(entity);
        if (viewer == null || viewer.field_70170_p == null || viewer.field_70170_p.field_72995_K || viewer.func_145782_y() <= 0 || viewer.field_70170_p != entity.field_70170_p) {
            throw new IllegalArgumentException("Tailed Beast Cloak visual viewer and target must share a server world.");
        }
    }
}
