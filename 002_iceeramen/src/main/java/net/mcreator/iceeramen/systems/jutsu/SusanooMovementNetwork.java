/*
 * Keeps the server's view of Susanoo pilot proxies in step with their owning players, using four
 * registered packets. Join, leave and unload events on the server maintain a UUID-keyed proxy
 * table. Two side tables record the identity and game tick of each proxy's last published
 * authority. At the end of each server tick, a proxy is republished when its stage or teleport
 * revision changed or the heartbeat interval passed. publish captures the authoritative movement
 * state and sends it to the owner as an Authority packet, which the client passes to its movement
 * receiver on the main thread. Incoming OwnerMove packets go through applyOwnerMove, which drops
 * stale or out-of-order moves and forces a resync and republish when the proxy refuses a move or
 * when the owner cannot act while the positions differ.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.client.render.mode.SusanooMovementClient;
import net.mcreator.iceeramen.entity.SusanooPilotEntity;
import net.mcreator.iceeramen.systems.exams.LoreChuninEventService;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.network.PacketBuffer;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinWorldEvent;
import net.minecraftforge.event.entity.EntityLeaveWorldEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.network.NetworkDirection;
import net.minecraftforge.fml.network.NetworkEvent;
import net.minecraftforge.fml.network.PacketDistributor;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class SusanooMovementNetwork {
    /**
     * Maximum number of ticks between publishes of an unchanged proxy. tick compares now - last
     * against it, so an unchanged proxy is republished at least every 10 game ticks.
     */
    static final int AUTHORITY_HEARTBEAT_TICKS = 10;
    /**
     * Live server proxies keyed by UUID. joined adds to it, left and unloaded remove from it, and
     * tick iterates over it.
     */
    private static final Map<UUID, SusanooPilotEntity> PROXIES = new HashMap<>();
    /**
     * Identity value (see identity) last sent for each proxy UUID. A mismatch with the current
     * value triggers an immediate republish.
     */
    private static final Map<UUID, Long> LAST_PUBLISHED_IDENTITY = new HashMap<>();
    /**
     * Game tick of each proxy's last publish, used for the heartbeat and always cleared together
     * with the identity entry.
     */
    private static final Map<UUID, Long> LAST_PUBLISHED_TICK = new HashMap<>();
    private SusanooMovementNetwork() {}

    /**
     * Registers the four packets under fixed indexes 174, 175, 186 and 187. The direction given to
     * each decides which side accepts it, so both sides must register the same table.
     */
    public static void register(IceeramenModElements elements) {
        elements.addNetworkMessage(174, Input.class, Input::encode, Input::decode,
                Input::handle, NetworkDirection.PLAY_TO_SERVER);
        elements.addNetworkMessage(175, State.class, State::encode, State::decode,
                State::handle, NetworkDirection.PLAY_TO_CLIENT);
        elements.addNetworkMessage(186, OwnerMove.class, OwnerMove::encode,
                OwnerMove::decode, OwnerMove::handle, NetworkDirection.PLAY_TO_SERVER);
        elements.addNetworkMessage(187, Authority.class, Authority::encode,
                Authority::decode, Authority::handle,
                NetworkDirection.PLAY_TO_CLIENT);
    }

    @SubscribeEvent public static void joined(EntityJoinWorldEvent event) {
        // Only proxies entering a non-remote world are tracked. A proxy added again under the same
        // UUID replaces the older map entry.
        if (!event.getWorld().field_72995_K
                && event.getEntity() instanceof SusanooPilotEntity) {
            SusanooPilotEntity proxy = (SusanooPilotEntity) event.getEntity();
            SusanooPilotPerformantCompatibility.verifyProxy(proxy);
            PROXIES.put(proxy.func_110124_au(), proxy);
        }
    }

    @SubscribeEvent public static void left(EntityLeaveWorldEvent event) {
        if (!event.getWorld().field_72995_K
                && event.getEntity() instanceof SusanooPilotEntity) {
            UUID id = event.getEntity().func_110124_au();
            // The two-argument remove drops the entry only if it still maps to this very entity. A
            // newer proxy that took over the UUID therefore keeps its entry and its publish
            // history.
            if (PROXIES.remove(id, event.getEntity())) {
                LAST_PUBLISHED_IDENTITY.remove(id);
                LAST_PUBLISHED_TICK.remove(id);
            }
        }
    }

    @SubscribeEvent public static void unloaded(WorldEvent.Unload event) {
        // Removing through the values view deletes the matching map entries. The lambda also
        // clears the publish history of each proxy whose world is the one unloading, and keeps
        // proxies in other worlds.
        if (!event.getWorld().func_201670_d())
            PROXIES.values()
                    .removeIf(proxy -> {
                        if (proxy.field_70170_p != event.getWorld()) return false;
                        LAST_PUBLISHED_IDENTITY.remove(proxy.func_110124_au());
                        LAST_PUBLISHED_TICK.remove(proxy.func_110124_au());
                        return true;
                    });
    }

    @SubscribeEvent public static void tick(TickEvent.ServerTickEvent event) {
        // Only the END phase passes, so each server tick checks the proxies once rather than
        // twice.
        if (event.phase != TickEvent.Phase.END) return;
        for (SusanooPilotEntity proxy : PROXIES.values()) {
            // Proxies with no world, or already removed, are skipped but stay in the table until
            // left or unloaded fires.
            if (proxy.field_70170_p == null || proxy.field_70128_L) continue;
            UUID id = proxy.func_110124_au();
            Long identity = LAST_PUBLISHED_IDENTITY.get(id);
            Long last = LAST_PUBLISHED_TICK.get(id);
            long now = proxy.field_70170_p.func_82737_E();
            // Republishes when the proxy was never published, its identity changed, the heartbeat
            // is due or the clock went backwards. For example, with last = 100: now = 109 skips,
            // now = 110 publishes (110 - 100 >= 10), and now = 90 publishes.
            if (identity == null || identity != identity(proxy) || last == null
                    || now - last >= AUTHORITY_HEARTBEAT_TICKS || now < last)
                publish(proxy);
        }
    }

    /**
     * Packs the stage into the high 32 bits and the teleport revision into the low 32. The mask
     * stops a negative revision from sign-extending over the stage. Stage 5 with revision 3 gives
     * 0x0000_0005_0000_0003.
     */
    private static long identity(SusanooPilotEntity proxy) {
        return ((long) proxy.getLogicalStage() << 32)
                | (proxy.getControlledTeleportRevision() & 0xffff_ffffL);
    }

    /**
     * Sends the proxy's current authority to its owner only. It returns without sending if the
     * proxy is null, not in a server world, removed, fading out, or not validly linked to a server
     * player owner.
     */
    public static void publish(SusanooPilotEntity proxy) {
        if (!(proxy != null && proxy.field_70170_p instanceof ServerWorld
                && !proxy.field_70128_L && !proxy.isDismissalFading())) return;
        ServerPlayerEntity owner = proxy.getOwnerPlayer() instanceof ServerPlayerEntity
                ? (ServerPlayerEntity) proxy.getOwnerPlayer() : null;
        if (!SusanooPilotLifecycle.isValidLink(owner, proxy)) return;
        SusanooPilotPerformantCompatibility.verifyProxy(proxy);
        // The pose is refreshed before capture so that the snapshot carries the latest
        // authoritative position.
        proxy.refreshAuthoritativePose();
        SusanooMovementState state = proxy.captureMovementAuthority();
        SusanooMovementDiagnostics.snapshot(state);
        // History is recorded before sending, so the next heartbeat counts from this publish even
        // when it came from resync rather than from tick.
        LAST_PUBLISHED_IDENTITY.put(proxy.func_110124_au(), identity(proxy));
        LAST_PUBLISHED_TICK.put(proxy.func_110124_au(), proxy.field_70170_p.func_82737_E());
        IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(
                () -> owner), new Authority(state));
    }

    /**
     * Client-bound packet wrapping one movement state, written and read with no extra framing.
     */
    public static final class State {
        public final SusanooMovementState state;
        public State(SusanooMovementState state) {
            if (state == null) throw new IllegalArgumentException(
                    "Missing movement state");
            this.state = state;
        }
        public static void encode(State p, PacketBuffer b) { p.state.encode(b); }
        public static State decode(PacketBuffer b) {
            // Out-of-range fields make the state's constructor throw, which fails the decode.
            State packet = new State(SusanooMovementState.decode(b));
            StrictPacketValidator.requireNoTrailingBytes(b,
                    "Susanoo movement state");
            return packet;
        }
        public static void handle(State p, Supplier<NetworkEvent.Context> supplier) {
            supplier.get().setPacketHandled(true);
        }
    }

    /**
     * Server-bound packet naming a proxy by UUID, with the stage and teleport revision the client
     * believes are current, plus one movement frame.
     */
    public static final class Input {
        public final UUID proxyId;
        public final int stage;
        public final int teleportRevision;
        public final SusanooMovementFrame frame;

        public Input(UUID proxyId, int stage, int teleportRevision,
                SusanooMovementFrame frame) {
            // Stage must be 4 or 5 and the revision non-negative, the same limits
            // SusanooMovementState uses. decode goes through this constructor, so out-of-range
            // wire values throw.
            if (proxyId == null || frame == null || stage < 4 || stage > 5
                    || teleportRevision < 0)
                throw new IllegalArgumentException(
                        "Invalid Susanoo movement identity");
            this.proxyId = proxyId;
            this.stage = stage;
            this.teleportRevision = teleportRevision;
            this.frame = frame;
        }

        public static void encode(Input p, PacketBuffer b) {
            StrictPacketValidator.requirePayload(p, "Susanoo movement input");
            b.func_179252_a(p.proxyId);
            // The stage fits in one byte because it can only be 4 or 5; decode reads it back
            // unsigned.
            b.writeByte(p.stage);
            b.func_150787_b(p.teleportRevision);
            p.frame.encode(b);
        }

        public static Input decode(PacketBuffer b) {
            // Java evaluates arguments left to right, which matches the encode order: UUID, stage
            // byte, revision, frame.
            Input packet = new Input(b.func_179253_g(), b.readUnsignedByte(),
                    b.func_150792_a(), SusanooMovementFrame.decode(b));
            StrictPacketValidator.requireNoTrailingBytes(b,
                    "Susanoo movement input");
            return packet;
        }

        public static void handle(Input p,
                Supplier<NetworkEvent.Context> supplier) {
            supplier.get().setPacketHandled(true);
        }
    }

    /**
     * Client-bound authoritative state that publish sends to the owning player.
     */
    public static final class Authority {
        public final SusanooMovementState state;
        public Authority(SusanooMovementState state) {
            if (state == null) throw new IllegalArgumentException(
                    "Missing movement authority");
            this.state = state;
        }
        public static void encode(Authority p, PacketBuffer b) {
            StrictPacketValidator.requirePayload(p,
                    "Susanoo movement authority");
            p.state.encode(b);
        }
        public static Authority decode(PacketBuffer b) {
            StrictPacketValidator.requirePayload(b,
                    "Susanoo movement authority");
            Authority packet = new Authority(SusanooMovementState.decode(b));
            StrictPacketValidator.requireNoTrailingBytes(b,
                    "Susanoo movement authority");
            return packet;
        }
        public static void handle(Authority p,
                Supplier<NetworkEvent.Context> supplier) {
            StrictPacketValidator.requirePayload(p,
                    "Susanoo movement authority");
            NetworkEvent.Context context = supplier.get();
            // The work is queued onto the main thread, and the client receiver is invoked only
            // when running on the client distribution.
            context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> SusanooMovementClient.receive(p.state)));
            context.setPacketHandled(true);
        }
    }

    /**
     * Server-bound owner move: the client's report of the proxy state plus the frame that produced
     * it.
     */
    public static final class OwnerMove {
        public final SusanooMovementFrame frame;
        public final SusanooMovementState report;

        public OwnerMove(SusanooMovementFrame frame,
                SusanooMovementState report) {
            if (frame == null || report == null)
                throw new IllegalArgumentException("Invalid Susanoo owner movement");
            this.frame = frame;
            this.report = report;
        }

        public static void encode(OwnerMove p, PacketBuffer b) {
            StrictPacketValidator.requirePayload(p,
                    "Susanoo owner movement");
            // The report is written before the frame, and decode reads them in that same order.
            p.report.encode(b);
            p.frame.encode(b);
        }

        public static OwnerMove decode(PacketBuffer b) {
            StrictPacketValidator.requirePayload(b,
                    "Susanoo owner movement");
            // Uses read rather than decode, because decode would reject the frame bytes that still
            // follow as trailing data.
            SusanooMovementState report = SusanooMovementState.read(b);
            SusanooMovementFrame frame = SusanooMovementFrame.decode(b);
            StrictPacketValidator.requireNoTrailingBytes(b,
                    "Susanoo owner movement");
            return new OwnerMove(frame, report);
        }

        public static void handle(OwnerMove p,
                Supplier<NetworkEvent.Context> supplier) {
            StrictPacketValidator.requirePayload(p,
                    "Susanoo owner movement");
            NetworkEvent.Context context = supplier.get();
            // applyOwnerMove runs later on the main thread with the sender taken from the context.
            context.enqueueWork(() -> applyOwnerMove(context.getSender(), p));
            context.setPacketHandled(true);
        }
    }

    /**
     * Checks one owner move in order: live sender, valid proxy link, matching identity, sequence
     * order, permission to act, then the proxy's own acceptance. The first failing check ends
     * processing.
     */
    static void applyOwnerMove(ServerPlayerEntity sender, OwnerMove p) {
        if (sender == null || sender.field_70128_L
                || !sender.func_70089_S()) return;
        SusanooPilotEntity proxy =
                SusanooPilotLifecycle.findLinkedProxy(sender);
        if (!SusanooPilotLifecycle.isValidLink(sender, proxy)) return;
        SusanooMovementState report = p.report;
        // A report carrying a different UUID, stage or teleport revision is logged and dropped
        // without a resync. tick republishes on its own once the identity differs from the last
        // one published.
        if (!proxy.func_110124_au().equals(report.proxyId)
                || proxy.getLogicalStage() != report.stage
                || proxy.getControlledTeleportRevision()
                        != report.teleportRevision) {
            SusanooMovementDiagnostics.input(proxy, p.frame.sequence,
                    "stale-identity received=" + report.stage + ":"
                            + report.teleportRevision + " expected="
                            + proxy.getLogicalStage() + ":"
                            + proxy.getControlledTeleportRevision());
            return;
        }
        // Sequence order is checked before the move itself is judged.
        if (!SusanooPilotInputNetwork.acceptMovementRequest(sender,
                p.frame.sequence)) {
            SusanooMovementDiagnostics.input(proxy, p.frame.sequence,
                    "out-of-order");
            return;
        }
        if (!LoreChuninEventService.canAct(sender)) {
            // Squared-distance test: 1.0E-6 corresponds to 0.001 blocks. A report 0.002 blocks off
            // (squared 4.0E-6) triggers a resync, while a matching position just drops the move.
            if (proxy.func_213303_ch().func_72436_e(report.position) > 1.0E-6)
                resync(proxy, "cannot-act");
            return;
        }
        if (!proxy.acceptOwnerMovement(p.frame, report)) {
            // A refused move pulls the client back to the server's state instead of letting the
            // two diverge.
            resync(proxy, "rejected");
            return;
        }
        SusanooMovementDiagnostics.input(proxy, p.frame.sequence, "accepted");
    }

    /**
     * Logs with sequence -1 because no frame applies, forces the owner to resync, then publishes
     * at once instead of waiting for the heartbeat.
     */
    private static void resync(SusanooPilotEntity proxy, String reason) {
        SusanooMovementDiagnostics.input(proxy, -1, reason);
        proxy.forceOwnerResync();
        publish(proxy);
    }
}
