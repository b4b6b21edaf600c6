/*
 * Drives the first-join village choice on a dedicated server. After login, a per-player countdown
 * in PENDING_OPENS is ticked down at the end of each server tick. When it expires, the player's
 * LuckPerms village state is inspected, and a player with loaded data and no village is moved to
 * the overworld spawn and sent an empty packet that opens the selection screen. The client replies
 * with a village name that is trimmed and length-checked on decode, then canonicalised, assigned
 * through LuckPerms and followed by a tutorial or village teleport.
 */
package net.mcreator.iceeramen.systems.integration;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.systems.progression.ShinobiTutorialSystem;
import net.mcreator.iceeramen.util.ClientOnlyExecutor;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.network.PacketBuffer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.network.NetworkEvent;
import net.minecraftforge.fml.network.PacketDistributor;
import net.minecraftforge.fml.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber
@IceeramenModElements.ModElement.Tag
public class VillageSelectionNetwork extends IceeramenModElements.ModElement {
    /**
     * Fully qualified client class name; the open packet resolves it by name through
     * ClientOnlyExecutor on the receiving side.
     */
    private static final String CLIENT_HANDLER = "net.mcreator.iceeramen.client.network.VillageSelectionClientHandler";
    private static final int INITIAL_DELAY_TICKS = 40;
    private static final int RETRY_DELAY_TICKS = 40;
    /**
     * Cap on LuckPerms checks per login: a check at attempts 0 through 6 retries, and the one at
     * attempts 7 gives up because 7 + 1 reaches 8. At most eight checks run, the last about 40 + 7
     * × 40 = 320 ticks after login.
     */
    private static final int MAX_ATTEMPTS = 8;
    /**
     * Per-player countdowns keyed by UUID; a later put for the same player replaces the earlier
     * entry. Entries leave on logout, on a finished check, on giving up, or on a successful
     * choice.
     */
    private static final Map<UUID, PendingOpen> PENDING_OPENS = new HashMap<>();

    public VillageSelectionNetwork(IceeramenModElements elements) {
        super(elements, 10003);
        // Registers the encoder, decoder and handler for each packet with the mod's message
        // registry.
        this.elements.addNetworkMessage(OpenVillageSelectionS2CPacket.class, OpenVillageSelectionS2CPacket::encode,
                OpenVillageSelectionS2CPacket::decode, OpenVillageSelectionS2CPacket::handle);
        this.elements.addNetworkMessage(ChooseVillageC2SPacket.class, ChooseVillageC2SPacket::encode,
                ChooseVillageC2SPacket::decode, ChooseVillageC2SPacket::handle);
    }

    /**
     * Sends the empty open packet to this one player only; a null player throws before anything is
     * sent.
     */
    public static void sendOpen(ServerPlayerEntity player) {
        ServerPlayerEntity owner = requirePlayer(player, "village selection open");
        IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> owner), new OpenVillageSelectionS2CPacket());
    }

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        // Only server-side players in a dedicated server runtime are queued; the first check waits
        // 40 ticks with zero attempts used.
        if (event.getPlayer() instanceof ServerPlayerEntity
                && FastTravelSystem.isDedicatedServerRuntime((ServerPlayerEntity) event.getPlayer())) {
            queueOpenCheck((ServerPlayerEntity) event.getPlayer(), INITIAL_DELAY_TICKS, 0);
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // Drops any countdown so the tick loop never looks up a player who has left.
        PENDING_OPENS.remove(event.getPlayer().func_110124_au());
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs once per tick, in the END phase, and does nothing while no check is queued.
        if (event.phase != TickEvent.Phase.END || PENDING_OPENS.isEmpty()) {
            return;
        }

        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return;
        }
        // Outside a dedicated server runtime no check may run, so every queued entry is discarded.
        if (!FastTravelSystem.isDedicatedServerRuntime(server)) {
            PENDING_OPENS.clear();
            return;
        }

        Iterator<Map.Entry<UUID, PendingOpen>> iterator = PENDING_OPENS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, PendingOpen> entry = iterator.next();
            PendingOpen pending = entry.getValue();
            // Counts down first; an entry created with 40 ticks reaches 0 and is checked on its
            // 40th end-of-tick.
            pending.ticks--;
            if (pending.ticks > 0) {
                continue;
            }

            ServerPlayerEntity player = server.func_184103_al().func_177451_a(entry.getKey());
            // The UUID no longer resolves to an online player, so the entry is dropped without a
            // message.
            if (player == null) {
                iterator.remove();
                continue;
            }

            LuckPermsVillageIntegration.PlayerVillageSnapshot snapshot = LuckPermsVillageIntegration.inspect(player);
            // With LuckPerms present and the user loaded, the check is final and the entry is
            // removed. Only a player without a village is moved to spawn, and the move comes
            // before the screen opens.
            if (snapshot.luckPermsDetected && snapshot.userLoaded) {
                iterator.remove();
                if (!snapshot.isInVillage()) {
                    moveToServerSpawn(player);
                    sendOpen(player);
                }
                continue;
            }

            // LuckPerms data not ready yet: retry a limited number of times before giving up
            if (pending.attempts + 1 >= MAX_ATTEMPTS) {
                // Giving up clears the entry and tells the player the provider status instead of
                // opening the screen.
                iterator.remove();
                player.func_146105_b(
                        new StringTextComponent("Village selection is waiting on LuckPerms: " + snapshot.providerStatus), false);
                continue;
            }

            // Otherwise another full 40-tick wait is scheduled and one more attempt is counted.
            pending.attempts++;
            pending.ticks = RETRY_DELAY_TICKS;
        }
    }

    private static void queueOpenCheck(ServerPlayerEntity player, int delayTicks, int attempts) {
        ServerPlayerEntity owner = requirePlayerWithWorld(player, "village selection open check");
        // A client-side world throws here rather than scheduling a check that could never run on
        // the server tick.
        if (owner.field_70170_p.func_201670_d()) {
            throw new IllegalStateException("Village selection open check must run on the server.");
        }
        // The delay is clamped to at least 1, so a delay of 0 still waits one tick, and a negative
        // attempt count becomes 0.
        PENDING_OPENS.put(owner.func_110124_au(), new PendingOpen(Math.max(1, delayTicks), Math.max(0, attempts)));
    }

    private static void handleVillageChoice(ServerPlayerEntity player, String requestedVillage) {
        player = requirePlayer(player, "village selection choice");
        // Choices arriving outside a dedicated server runtime are ignored without a reply.
        if (!FastTravelSystem.isDedicatedServerRuntime(player)) {
            return;
        }

        // The name is canonicalised before checking. An empty result or a name that is not
        // selectable sends a refusal and reopens the screen so the player can pick again.
        String village = LuckPermsVillageIntegration.canonicalVillageName(requestedVillage);
        if (village.isEmpty() || !LuckPermsVillageIntegration.isSelectableVillageName(village)) {
            player.func_146105_b(new StringTextComponent("That village is not available."), false);
            sendOpen(player);
            return;
        }

        LuckPermsVillageIntegration.AssignmentResult result = LuckPermsVillageIntegration.assignVillage(player, village);
        player.func_146105_b(new StringTextComponent(result.message), false);
        if (result.success) {
            // Clearing any queued check stops the tick loop from reopening the screen after the
            // player already has a village.
            PENDING_OPENS.remove(player.func_110124_au());
            // A successful assignment routes either to the tutorial area or straight to the exact
            // warp for the assigned village. Each branch reports whether the teleport worked, and
            // a failed teleport leaves the assignment in place.
            if (ShinobiTutorialSystem.shouldRouteVillageSelectionToTutorial(player)) {
                if (ShinobiTutorialSystem.teleportToTutorialArea(player)) {
                    player.func_146105_b(new StringTextComponent(
                            "Village assigned. Complete the tutorial to travel to the " + result.village + " village."), false);
                } else {
                    player.func_146105_b(
                            new StringTextComponent("Village assigned, but the tutorial area could not be found."), false);
                }
            } else if (VillageWarpRegistry.teleportExact(player, result.village)) {
                player.func_146105_b(new StringTextComponent("Warped to the " + result.village + " village."), false);
            } else {
                player.func_146105_b(new StringTextComponent(
                        "Village assigned, but the " + result.village + " warp could not be found."), false);
            }
            return;
        }

        // After a failed assignment the state is read again, and the screen reopens only when
        // LuckPerms data is loaded and the player still has no village.
        LuckPermsVillageIntegration.PlayerVillageSnapshot snapshot = LuckPermsVillageIntegration.inspect(player);
        if (snapshot.luckPermsDetected && snapshot.userLoaded && !snapshot.isInVillage()) {
            sendOpen(player);
        }
    }

    private static void moveToServerSpawn(ServerPlayerEntity player) {
        // Both a missing server and a missing overworld throw rather than leaving the player where
        // they are.
        MinecraftServer server = requirePlayer(player, "village selection spawn move").func_184102_h();
        if (server == null) {
            throw new IllegalStateException("Village selection spawn move requires an attached server.");
        }
        ServerWorld overworld = server.func_71218_a(World.field_234918_g_);
        if (overworld == null) {
            throw new IllegalStateException("Village selection spawn move requires an overworld.");
        }
        BlockPos spawn = overworld.func_241135_u_();
        // Adds 0.5 to x and z to target the centre of the spawn block; y is the block's own
        // height, and yaw and pitch are reset to 0.
        player.func_200619_a(overworld, spawn.func_177958_n() + 0.5, spawn.func_177956_o(), spawn.func_177952_p() + 0.5, 0.0F, 0.0F);
    }

    private static ServerPlayerEntity requirePlayer(ServerPlayerEntity player, String action) {
        if (player == null) {
            throw new IllegalArgumentException(action + " requires a server player.");
        }
        return player;
    }

    private static ServerPlayerEntity requirePlayerWithWorld(ServerPlayerEntity player, String action) {
        ServerPlayerEntity owner = requirePlayer(player, action);
        if (owner.field_70170_p == null) {
            throw new IllegalStateException(action + " requires a player world.");
        }
        return owner;
    }

    /**
     * Rejects null or blank input, then trims and caps at 64 characters; for example "  Leaf "
     * becomes "Leaf", while a 65-character name throws.
     */
    private static String requireVillageChoice(String village) {
        if (village == null || village.trim().isEmpty()) {
            throw new IllegalArgumentException("Village selection choice packet requires a village.");
        }
        String trimmed = village.trim();
        if (trimmed.length() > 64) {
            throw new IllegalArgumentException("Village selection choice exceeds 64 characters.");
        }
        return trimmed;
    }

    /**
     * Mutable countdown state for one player: ticks left before the next check, and how many
     * LuckPerms checks have already been retried.
     */
    private static final class PendingOpen {
        private int ticks;
        private int attempts;

        private PendingOpen(int ticks, int attempts) {
            this.ticks = ticks;
            this.attempts = attempts;
        }
    }

    public static class OpenVillageSelectionS2CPacket {
        public OpenVillageSelectionS2CPacket() {
        }

        /**
         * The open packet carries no data, so decoding only checks that nothing is left in the
         * buffer.
         */
        public OpenVillageSelectionS2CPacket(PacketBuffer buffer) {
            StrictPacketValidator.requireNoTrailingBytes(buffer, "Open village selection packet");
        }

        /**
         * Nothing is written; the call only rejects a null message.
         */
        public static void encode(OpenVillageSelectionS2CPacket message, PacketBuffer buffer) {
            StrictPacketValidator.requirePayload(message, "Open village selection packet");
        }

        public static OpenVillageSelectionS2CPacket decode(PacketBuffer buffer) {
            return new OpenVillageSelectionS2CPacket(buffer);
        }

        public static void handle(OpenVillageSelectionS2CPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
            StrictPacketValidator.requirePayload(message, "Open village selection packet");
            NetworkEvent.Context context = contextSupplier.get();
            // Work is queued onto the main thread, where openSelectionScreen is invoked on the
            // class named in CLIENT_HANDLER.
            context.enqueueWork(() -> ClientOnlyExecutor.run(CLIENT_HANDLER, "openSelectionScreen"));
            context.setPacketHandled(true);
        }
    }

    public static class ChooseVillageC2SPacket {
        private final String village;

        public ChooseVillageC2SPacket(String village) {
            this.village = requireVillageChoice(village);
        }

        /**
         * Reads at most 64 characters and applies the same trim and length rules as the sending
         * side, then fails if extra bytes follow.
         */
        public ChooseVillageC2SPacket(PacketBuffer buffer) {
            this.village = requireVillageChoice(buffer.func_150789_c(64));
            StrictPacketValidator.requireNoTrailingBytes(buffer, "Choose village packet");
        }

        public static void encode(ChooseVillageC2SPacket message, PacketBuffer buffer) {
            StrictPacketValidator.requirePayload(message, "Choose village packet");
            // Writes the already trimmed name with the same 64 limit the decoder reads with.
            buffer.func_211400_a(message.village, 64);
        }

        public static ChooseVillageC2SPacket decode(PacketBuffer buffer) {
            return new ChooseVillageC2SPacket(buffer);
        }

        public static void handle(ChooseVillageC2SPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
            StrictPacketValidator.requirePayload(message, "Choose village packet");
            NetworkEvent.Context context = contextSupplier.get();
            // The choice is processed on the main thread with the sending player; a missing sender
            // makes requirePlayer throw there.
            context.enqueueWork(() -> handleVillageChoice(context.getSender(), message.village));
            context.setPacketHandled(true);
        }
    }
}
