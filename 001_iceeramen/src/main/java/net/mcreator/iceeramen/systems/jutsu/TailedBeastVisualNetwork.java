/*
 * Sends tailed beast cloak state for one entity to clients, using IceeMenuNetwork's
 * TailedBeastCloakStateS2CPacket factories. Each send goes either to every tracker plus the entity
 * itself, or to a single viewer. Each send checks the target first, with the same rules as the
 * Susanoo sender.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.fml.network.PacketDistributor;

public final class TailedBeastVisualNetwork {

    /**
     * Holds only static methods and is never instantiated.
     */
    private TailedBeastVisualNetwork() {
    }

    /**
     * The entity is checked before func_145782_y() is read, so a null entity gets the descriptive
     * exception instead of failing when its id is read.
     */
    public static void sendActive(LivingEntity entity, TailedBeastModeSystem.ActiveState state) {
        requireServerEntity(entity);
        IceeMenuNetwork.TailedBeastCloakStateS2CPacket packet =
                IceeMenuNetwork.TailedBeastCloakStateS2CPacket.active(entity.func_145782_y(), state);
        IceeramenMod.PACKET_HANDLER.send(
                PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> entity),
                packet);
    }

    /**
     * The viewer must have the same field_70170_p object as the entity, a positive
     * func_145782_y(), and field_72995_K false.
     */
    public static void sendActiveTo(ServerPlayerEntity viewer, LivingEntity entity,
                                    TailedBeastModeSystem.ActiveState state) {
        requireViewer(viewer, entity);
        IceeramenMod.PACKET_HANDLER.send(
                PacketDistributor.PLAYER.with(() -> viewer),
                IceeMenuNetwork.TailedBeastCloakStateS2CPacket.active(entity.func_145782_y(), state));
    }

    public static void sendInactive(LivingEntity entity) {
        requireServerEntity(entity);
        IceeramenMod.PACKET_HANDLER.send(
                PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> entity),
                IceeMenuNetwork.TailedBeastCloakStateS2CPacket.inactive(entity.func_145782_y()));
    }

    public static void sendInactiveTo(ServerPlayerEntity viewer, LivingEntity entity) {
        requireViewer(viewer, entity);
        IceeramenMod.PACKET_HANDLER.send(
                PacketDistributor.PLAYER.with(() -> viewer),
                IceeMenuNetwork.TailedBeastCloakStateS2CPacket.inactive(entity.func_145782_y()));
    }

    private static void requireServerEntity(LivingEntity entity) {
        // Rejects a null entity, a field_70170_p that is not a ServerWorld, or a non-positive
        // func_145782_y().
        if (entity == null || !(entity.field_70170_p instanceof ServerWorld) || entity.func_145782_y() <= 0) {
            throw new IllegalArgumentException(
                    "Tailed Beast Cloak visuals require a tracked server living entity.");
        }
    }

    private static void requireViewer(ServerPlayerEntity viewer, LivingEntity entity) {
        requireServerEntity(entity);
        if (viewer == null || viewer.field_70170_p == null || viewer.field_70170_p.field_72995_K
                || viewer.func_145782_y() <= 0 || viewer.field_70170_p != entity.field_70170_p) {
            throw new IllegalArgumentException(
                    "Tailed Beast Cloak visual viewer and target must share a server world.");
        }
    }
}
