/*
 * Decides whether the game counts as a private local single-player session. That means an
 * integrated, non-dedicated server that is not opened publicly, with exactly one connected player
 * who is the server owner. The player form also requires that player to be the one connected.
 */
package net.mcreator.iceeramen.systems.singleplayer;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.server.ServerWorld;

public final class LocalSinglePlayerPolicy {
    private LocalSinglePlayerPolicy() {
    }

    public static boolean isEnabledFor(ServerPlayerEntity player) {
        return player != null && isEnabledFor(player.func_184102_h(), player);
    }

    public static boolean isEnabledFor(ServerWorld world) {
        return world != null && isEnabledFor(world.func_73046_m(), null);
    }

    public static boolean isEnabledFor(MinecraftServer server) {
        return isEnabledFor(server, null);
    }

    private static boolean isEnabledFor(MinecraftServer server, @Nullable ServerPlayerEntity expectedPlayer) {
        if (server == null) {
            return false;
        }

        boolean dedicated = server.func_71262_S();
        boolean singlePlayer = server.func_71264_H();
        boolean publiclyHosted = server.func_71344_c();
        int connectedPlayerCount = server.func_71233_x();
        // The first pass assumes ownership, so the cheap flags can reject before the player list
        // is read.
        if (!evaluate(dedicated, singlePlayer, publiclyHosted, connectedPlayerCount, true)) {
            return false;
        }

        List<ServerPlayerEntity> connectedPlayers = server.func_184103_al().func_181057_v();
        // The list is checked again because it is read separately from the player count.
        if (connectedPlayers.size() != 1) {
            return false;
        }

        ServerPlayerEntity solePlayer = connectedPlayers.get(0);
        boolean solePlayerIsOwner = solePlayer != null && server.func_213199_b(solePlayer.func_146103_bH());
        return evaluate(dedicated, singlePlayer, publiclyHosted, connectedPlayerCount, solePlayerIsOwner)
                && (expectedPlayer == null || solePlayer == expectedPlayer);
    }

    /**
     * Pure form of the rule; e.g. (false, true, false, 1, true) gives true, and a count of 2 gives
     * false.
     */
    static boolean evaluate(boolean dedicated, boolean singlePlayer, boolean publiclyHosted,
            int connectedPlayerCount, boolean solePlayerIsOwner) {
        return !dedicated && singlePlayer && !publiclyHosted && connectedPlayerCount == 1 && solePlayerIsOwner;
    }
}
