/*
 * Builds, checks and sends two client-bound message types for a field with three crosses. One is a
 * public field state sent to players near its anchor. The other is a private state sent to a
 * single victim. The public send methods check their world or entity, then build a FieldS2CPacket
 * or VictimS2CPacket whose constructor enforces the tick, slot and position rules, and pass it to
 * IceeramenMod.PACKET_HANDLER. Decode runs the same constructor on the client, so a malformed
 * payload throws before any client work is queued. A self-test preview is stored per viewer UUID,
 * resent once per server tick, and closed after 160 ticks or when the viewer stops qualifying.
 * Logout, world-unload and server-stop handlers prune or clear those previews.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.util.ClientOnlyExecutor;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.network.PacketBuffer;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.server.FMLServerStoppedEvent;
import net.minecraftforge.fml.network.NetworkDirection;
import net.minecraftforge.fml.network.NetworkEvent;
import net.minecraftforge.fml.network.PacketDistributor;

/**
 * Its constructor registers both message types and its initElements registers the client state
 * class; every other member is static.
 */
@IceeramenModElements.ModElement.Tag
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class TsukuyomiNetwork extends IceeramenModElements.ModElement {

    /**
     * Radius handed to PacketDistributor.NEAR around a field anchor, so public field and close
     * packets reach only players that close to it.
     */
    public static final double PUBLIC_VISUAL_RADIUS = 72D;
    /**
     * Marks an unoccupied cross slot in victimIds; every other slot value must be a positive
     * entity id.
     */
    public static final int EMPTY_VICTIM_ID = -1;

    /**
     * Upper bound for packet identifiers and the starting point of the self-test identifier
     * countdown.
     */
    private static final int MAX_IDENTIFIER = Integer.MAX_VALUE;
    /**
     * Bounds enforced by requireFinitePosition: x and z must lie within ±30,000,000 and y within
     * ±4096.
     */
    private static final double MAX_HORIZONTAL_COORDINATE = 30_000_000D;
    private static final double MAX_VERTICAL_COORDINATE = 4096D;
    /**
     * Fully qualified class name passed as a string to ClientOnlyExecutor together with a method
     * name (register, acceptField or acceptVictim); the class is never referenced directly here.
     */
    private static final String CLIENT_STATE = "net.mcreator.iceeramen.client.jutsu.TsukuyomiClientState";
    /**
     * Next self-test id to hand out; it counts down, is wrapped by allocateTestIdentifier and is
     * reset on server stop.
     */
    private static int nextTestIdentifier = MAX_IDENTIFIER;
    /**
     * Live self-test previews keyed by viewer UUID, so each viewer has at most one; the send,
     * tick, logout, unload and stop handlers all read or change it.
     */
    private static final Map<UUID, SelfTestPreview> SELF_TEST_PREVIEWS = new HashMap<>();

    /**
     * Registers the field packet as message 162 and the victim packet as message 163, both
     * PLAY_TO_CLIENT. Each registration binds an encode/decode pair, and those two methods alone
     * define the wire layout.
     */
    public TsukuyomiNetwork(IceeramenModElements elements) {
        super(elements, 10_019);
        elements.addNetworkMessage(
                162,
                FieldS2CPacket.class,
                FieldS2CPacket::encode,
                FieldS2CPacket::decode,
                FieldS2CPacket::handle,
                NetworkDirection.PLAY_TO_CLIENT
        );
        elements.addNetworkMessage(
                163,
                VictimS2CPacket.class,
                VictimS2CPacket::encode,
                VictimS2CPacket::decode,
                VictimS2CPacket::handle,
                NetworkDirection.PLAY_TO_CLIENT
        );
    }

    @Override
    public void initElements() {
        // Asks ClientOnlyExecutor to run the register method of the client state class, named only
        // by string.
        ClientOnlyExecutor.run(CLIENT_STATE, "register");
    }

    /**
     * Starts or restarts a preview in which the viewer sees a field with itself on cross 0, plus
     * its own private victim state. Returns false when the viewer passes the func_175149_v check
     * or is trapped by TsukuyomiFieldSystem; any earlier preview has already been closed by then.
     * A viewer rejected by requireServerPlayer throws IllegalArgumentException.
     */
    public static boolean sendSelfTestVisual(ServerPlayerEntity viewer) {
        requireServerPlayer(viewer, "Tsukuyomi self-test viewer");
        // Closing the old preview first means a repeat call restarts at age 0 with new ids, rather
        // than leaving two previews alive for one viewer.
        cancelSelfTestVisual(viewer);
        if (viewer.func_175149_v() || TsukuyomiFieldSystem.isTrapped(viewer)) {
            return false;
        }
        // Both ids come from the top of the int range. The first call after a reset yields field
        // id 2147483647 and session id 2147483646.
        int fieldId = allocateTestIdentifier();
        int sessionId = allocateTestIdentifier();
        float yaw = TsukuyomiLayout.normalizeYaw(viewer.field_70177_z);
        // Takes the cross transform for the normalized yaw at the reference point
        // Vector3d.field_186680_a. Its release anchor is subtracted from the viewer's
        // func_213303_ch position to get the field anchor, and the transform is then recomputed
        // there for the cross anchor and cross facing yaw.
        TsukuyomiLayout.CrossTransform relative =
                TsukuyomiLayout.getCrossTransform(Vector3d.field_186680_a, yaw, 0);
        Vector3d fieldAnchor = viewer.func_213303_ch().func_178788_d(relative.getReleaseAnchor());
        TsukuyomiLayout.CrossTransform cross =
                TsukuyomiLayout.getCrossTransform(fieldAnchor, yaw, 0);
        // Field packets carry this seed unchanged; the victim packet gets it XORed with the
        // session id.
        long seed = viewer.func_70681_au().nextLong();
        SelfTestPreview preview = new SelfTestPreview(
                viewer, fieldId, sessionId, fieldAnchor, cross.getCrossAnchor(),
                yaw, cross.getFacingYaw(), seed, viewer.func_71121_q().func_82737_E()
        );
        // Stored before the first sync. If this runs before the current tick's END phase,
        // lastSyncTick stops onServerTick from sending a second time within that tick.
        SELF_TEST_PREVIEWS.put(viewer.func_110124_au(), preview);
        // A packet that fails validation throws here, after the preview is already stored in the
        // map.
        preview.sync();
        return true;
    }

    static void cancelSelfTestVisual(ServerPlayerEntity viewer) {
        if (viewer == null) {
            return;
        }
        // Removing before closing means a throwing close still leaves no stale entry behind.
        SelfTestPreview previous = SELF_TEST_PREVIEWS.remove(viewer.func_110124_au());
        if (previous != null) {
            previous.close();
        }
    }

    /**
     * Runs at the END phase only and returns at once when no preview exists. Previews failing
     * isValid are closed and dropped, those older than 160 ticks are closed and dropped, and the
     * rest are resynced.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || SELF_TEST_PREVIEWS.isEmpty()) {
            return;
        }
        // Removing through the iterator keeps the walk over the map's values valid while entries
        // are dropped.
        Iterator<SelfTestPreview> iterator = SELF_TEST_PREVIEWS.values().iterator();
        while (iterator.hasNext()) {
            SelfTestPreview preview = iterator.next();
            // An invalid preview still gets close(), which itself sends nothing when the viewer is
            // null, flagged by field_70128_L, or in another world.
            if (!preview.isValid()) {
                preview.close();
                iterator.remove();
                continue;
            }
            long age = preview.age();
            // Age is checked before syncing, so age 160 still sends a final sync with victim
            // remaining 0, and the preview closes on the next tick. A preview started at tick 1000
            // syncs through tick 1160 and closes at tick 1161.
            if (age > 160L) {
                preview.close();
                iterator.remove();
            } else {
                preview.sync();
            }
        }
    }

    /**
     * Forgets the preview of a player who logs out, without sending close packets.
     */
    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getPlayer() != null) {
            SELF_TEST_PREVIEWS.remove(event.getPlayer().func_110124_au());
        }
    }

    /**
     * Drops the previews bound to an unloading server world, comparing by identity with the world
     * captured at start; client worlds are ignored and no close packets go out.
     */
    @SubscribeEvent
    public static void onWorldUnload(WorldEvent.Unload event) {
        if (!(event.getWorld() instanceof ServerWorld) || SELF_TEST_PREVIEWS.isEmpty()) {
            return;
        }
        ServerWorld world = (ServerWorld) event.getWorld();
        SELF_TEST_PREVIEWS.values().removeIf(preview -> preview.world == world);
    }

    /**
     * Clears all previews and restarts the id countdown at MAX_IDENTIFIER, so ids after a restart
     * repeat those handed out before it.
     */
    @SubscribeEvent
    public static void onServerStopped(FMLServerStoppedEvent event) {
        SELF_TEST_PREVIEWS.clear();
        nextTestIdentifier = MAX_IDENTIFIER;
    }

    /**
     * Broadcasts an active field with every cross at -1 from stableCrossVisuals. With remaining 0
     * the packet accepts this only when all three slots are occupied, because an expired empty
     * cross may not be -1.
     */
    public static void sendFieldStartOrSync(ServerWorld world, int fieldId, int casterId,
                                            int remainingTicks, Vector3d anchor,
                                            float facingYaw, long seed, int[] victimIds) {
        sendFieldStartOrSync(world, fieldId, casterId, remainingTicks, anchor,
                facingYaw, seed, victimIds, stableCrossVisuals());
    }

    /**
     * Sends a public-field state. The cross-visual ticks are independent per slot.
     */
    public static void sendFieldStartOrSync(ServerWorld world, int fieldId, int casterId,
                                            int remainingTicks, Vector3d anchor,
                                            float facingYaw, long seed, int[] victimIds,
                                            int[] crossVisualTicks) {
        // All ids, ticks, slots and the anchor are checked in the packet constructor before
        // anything is sent. The active factory derives age as 250 minus remaining and picks the
        // ring state with defaultRingVisualTicks.
        requireWorld(world);
        FieldS2CPacket packet = FieldS2CPacket.active(
                fieldId, casterId, remainingTicks, anchor, facingYaw, seed, victimIds, crossVisualTicks
        );
        // sendNearby checks the anchor once more, under its own label, before addressing players.
        sendNearby(world, anchor, packet);
    }

    /**
     * Accepts only a durationTicks of exactly 250 and then drops it, because the shorter overload
     * derives age from remainingTicks alone.
     */
    public static void sendFieldStartOrSync(ServerWorld world, int fieldId, int casterId,
                                            int durationTicks, int remainingTicks, Vector3d anchor,
                                            float facingYaw, long seed, int[] victimIds) {
        requireFieldDuration(durationTicks);
        sendFieldStartOrSync(world, fieldId, casterId, remainingTicks, anchor,
                facingYaw, seed, victimIds);
    }

    public static void sendFieldStartOrSync(ServerWorld world, int fieldId, int casterId,
                                            int durationTicks, int remainingTicks, Vector3d anchor,
                                            float facingYaw, long seed, int[] victimIds,
                                            int[] crossVisualTicks) {
        // Age is duration minus remaining: remaining 90 gives age 160, the exact pairing the
        // constructor demands while the field is armed.
        requireFieldDuration(durationTicks);
        sendFieldStartOrSync(world, fieldId, casterId, durationTicks, remainingTicks,
                durationTicks - remainingTicks, anchor, facingYaw, seed, victimIds, crossVisualTicks);
    }

    public static void sendFieldStartOrSync(ServerWorld world, int fieldId, int casterId,
                                            int durationTicks, int remainingTicks, int ageTicks,
                                            Vector3d anchor, float facingYaw, long seed,
                                            int[] victimIds, int[] crossVisualTicks) {
        // The ring state from defaultRingVisualTicks is -1 while remaining is positive. Otherwise
        // it is the largest cross state, or 20 when only occupied slots keep the field visible, or
        // 0.
        sendFieldStartOrSync(world, fieldId, casterId, durationTicks, remainingTicks, ageTicks,
                anchor, facingYaw, seed, victimIds, crossVisualTicks,
                defaultRingVisualTicks(remainingTicks, victimIds, crossVisualTicks));
    }

    /**
     * Full form with an explicit ring state. The constructor rejects any combination breaking the
     * armed or expired rules, such as remaining 10 with ring 5.
     */
    public static void sendFieldStartOrSync(ServerWorld world, int fieldId, int casterId,
                                            int durationTicks, int remainingTicks, int ageTicks,
                                            Vector3d anchor, float facingYaw, long seed,
                                            int[] victimIds, int[] crossVisualTicks,
                                            int ringVisualTicks) {
        // The world is checked before the packet is built, so a null world throws
        // IllegalArgumentException rather than reaching world.func_234923_W_ in sendNearby.
        requireWorld(world);
        requireFieldDuration(durationTicks);
        FieldS2CPacket packet = FieldS2CPacket.active(
                fieldId, casterId, remainingTicks, ageTicks, anchor, facingYaw, seed,
                victimIds, crossVisualTicks, ringVisualTicks
        );
        sendNearby(world, anchor, packet);
    }

    public static void sendFieldStartOrSync(LivingEntity caster, int fieldId, int remainingTicks,
                                            Vector3d anchor, float facingYaw,
                                            long seed, int[] victimIds) {
        // World and caster id come from a caster that passed requireServerEntity; that check is
        // what makes the ServerWorld cast hold.
        LivingEntity current =
                requireServerEntity(caster, "Tsukuyomi public field caster");
        sendFieldStartOrSync((ServerWorld) current.field_70170_p, fieldId, current.func_145782_y(),
                remainingTicks, anchor, facingYaw, seed, victimIds);
    }

    /**
     * Same state as the broadcast overloads, but sent only to the viewer through
     * PacketDistributor.PLAYER, with no distance check between the viewer and the anchor.
     */
    public static void sendFieldToPlayer(ServerPlayerEntity viewer, int fieldId, int casterId,
                                         int remainingTicks, Vector3d anchor,
                                         float facingYaw, long seed, int[] victimIds) {
        sendFieldToPlayer(viewer, fieldId, casterId, remainingTicks, anchor,
                facingYaw, seed, victimIds, stableCrossVisuals());
    }

    public static void sendFieldToPlayer(ServerPlayerEntity viewer, int fieldId, int casterId,
                                         int remainingTicks, Vector3d anchor,
                                         float facingYaw, long seed, int[] victimIds,
                                         int[] crossVisualTicks) {
        requireServerPlayer(viewer, "Tsukuyomi late-tracking viewer");
        // The packet is built while evaluating the send arguments, so a rejected packet throws
        // before PACKET_HANDLER is called.
        IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> viewer),
                FieldS2CPacket.active(fieldId, casterId, remainingTicks, anchor,
                        facingYaw, seed, victimIds, crossVisualTicks));
    }

    public static void sendFieldToPlayer(ServerPlayerEntity viewer, int fieldId, int casterId,
                                         int durationTicks, int remainingTicks, Vector3d anchor,
                                         float facingYaw, long seed, int[] victimIds) {
        requireFieldDuration(durationTicks);
        sendFieldToPlayer(viewer, fieldId, casterId, remainingTicks, anchor, facingYaw,
                seed, victimIds);
    }

    /**
     * Age is duration minus remaining, the same derivation the broadcast overload uses.
     */
    public static void sendFieldToPlayer(ServerPlayerEntity viewer, int fieldId, int casterId,
                                         int durationTicks, int remainingTicks, Vector3d anchor,
                                         float facingYaw, long seed, int[] victimIds,
                                         int[] crossVisualTicks) {
        requireFieldDuration(durationTicks);
        sendFieldToPlayer(viewer, fieldId, casterId, durationTicks, remainingTicks,
                durationTicks - remainingTicks, anchor, facingYaw, seed, victimIds, crossVisualTicks);
    }

    public static void sendFieldToPlayer(ServerPlayerEntity viewer, int fieldId, int casterId,
                                         int durationTicks, int remainingTicks, int ageTicks,
                                         Vector3d anchor, float facingYaw, long seed,
                                         int[] victimIds, int[] crossVisualTicks) {
        // The ring state is chosen by defaultRingVisualTicks, as in the broadcast form.
        sendFieldToPlayer(viewer, fieldId, casterId, durationTicks, remainingTicks,
                ageTicks, anchor, facingYaw, seed, victimIds, crossVisualTicks,
                defaultRingVisualTicks(remainingTicks, victimIds, crossVisualTicks));
    }

    public static void sendFieldToPlayer(ServerPlayerEntity viewer, int fieldId, int casterId,
                                         int durationTicks, int remainingTicks, int ageTicks,
                                         Vector3d anchor, float facingYaw, long seed,
                                         int[] victimIds, int[] crossVisualTicks,
                                         int ringVisualTicks) {
        // Viewer and duration are checked before the packet is built, so a bad viewer fails with
        // its own label first.
        requireServerPlayer(viewer, "Tsukuyomi late-tracking viewer");
        requireFieldDuration(durationTicks);
        IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> viewer),
                FieldS2CPacket.active(fieldId, casterId, remainingTicks, ageTicks,
                        anchor, facingYaw, seed, victimIds, crossVisualTicks, ringVisualTicks));
    }

    /**
     * Broadcasts a close around the field's last anchor, which must still pass
     * requireFinitePosition. The close packet carries no anchor of its own, so this anchor only
     * selects the recipients.
     */
    public static void sendFieldClose(ServerWorld world, int fieldId, int casterId,
                                      Vector3d lastAnchor) {
        requireWorld(world);
        Vector3d anchor = requireFinitePosition(lastAnchor,
                "Tsukuyomi field close anchor");
        sendNearby(world, anchor, FieldS2CPacket.close(fieldId, casterId));
    }

    /**
     * Caster form: the world and caster id are taken from the checked entity, as in the active
     * overload.
     */
    public static void sendFieldClose(LivingEntity caster, int fieldId, Vector3d lastAnchor) {
        LivingEntity current =
                requireServerEntity(caster, "Tsukuyomi public field caster");
        sendFieldClose((ServerWorld) current.field_70170_p, fieldId, current.func_145782_y(), lastAnchor);
    }

    /**
     * Sends the private state only to the victim, using the victim's own func_145782_y as target
     * id. VictimS2CPacket enforces cross index 0-2, duration exactly 160 and remaining 0-160.
     */
    public static void sendVictimStartOrSync(ServerPlayerEntity victim, int sessionId, int fieldId,
                                             int casterId, int crossIndex, int durationTicks,
                                             int remainingTicks, Vector3d crossAnchor,
                                             float facingYaw, long seed) {
        requireServerPlayer(victim, "Tsukuyomi private victim");
        VictimS2CPacket packet = VictimS2CPacket.active(
                sessionId, fieldId, casterId, victim.func_145782_y(), crossIndex,
                durationTicks, remainingTicks, crossAnchor, facingYaw, seed
        );
        IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> victim), packet);
    }

    /**
     * Forwards unchanged to sendVictimStartOrSync.
     */
    public static void sendRealmStartOrSync(ServerPlayerEntity victim, int sessionId, int fieldId,
                                            int casterId, int crossIndex, int durationTicks,
                                            int remainingTicks, Vector3d crossAnchor,
                                            float facingYaw, long seed) {
        sendVictimStartOrSync(victim, sessionId, fieldId, casterId, crossIndex,
                durationTicks, remainingTicks, crossAnchor, facingYaw, seed);
    }

    /**
     * Short form that fills in 160, the only duration VictimS2CPacket accepts.
     */
    public static void sendVictimStartOrSync(ServerPlayerEntity victim, int sessionId, int fieldId,
                                             int casterId, int crossIndex, int remainingTicks,
                                             Vector3d crossAnchor, float facingYaw, long seed) {
        sendVictimStartOrSync(victim, sessionId, fieldId, casterId, crossIndex,
                160, remainingTicks, crossAnchor,
                facingYaw, seed);
    }

    /**
     * Sends the canonical close for one session; caster, cross index, ticks and position are
     * emptied by VictimS2CPacket.close.
     */
    public static void sendVictimClose(ServerPlayerEntity victim, int sessionId, int fieldId) {
        requireServerPlayer(victim, "Tsukuyomi private victim");
        IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> victim),
                VictimS2CPacket.close(sessionId, fieldId, victim.func_145782_y()));
    }

    /**
     * Forwards unchanged to sendVictimClose.
     */
    public static void sendRealmClose(ServerPlayerEntity victim, int sessionId, int fieldId) {
        sendVictimClose(victim, sessionId, fieldId);
    }

    /**
     * Sends through PacketDistributor.NEAR to players within PUBLIC_VISUAL_RADIUS of the anchor,
     * in the world identified by func_234923_W_. The anchor is checked first, so a NaN or
     * out-of-range point throws instead of addressing anyone.
     */
    private static void sendNearby(ServerWorld world, Vector3d anchor, Object packet) {
        Vector3d position = requireFinitePosition(anchor,
                "Tsukuyomi public observer anchor");
        IceeramenMod.PACKET_HANDLER.send(
                PacketDistributor.NEAR.with(PacketDistributor.TargetPoint.p(
                        position.field_72450_a, position.field_72448_b, position.field_72449_c,
                        PUBLIC_VISUAL_RADIUS, world.func_234923_W_()
                )),
                packet
        );
    }

    /**
     * Rejects a null world and one whose field_72995_K flag is set; returns the world so it can be
     * used inline.
     */
    private static ServerWorld requireWorld(ServerWorld world) {
        if (world == null || world.field_72995_K) {
            throw new IllegalArgumentException(
                    "Tsukuyomi network send requires a server world.");
        }
        return world;
    }

    /**
     * Accepts only a non-null entity whose field_70170_p is a ServerWorld and whose func_145782_y
     * is positive. The label starts the exception message.
     */
    private static LivingEntity requireServerEntity(LivingEntity entity, String label) {
        if (entity == null || !(entity.field_70170_p instanceof ServerWorld) ||
                entity.func_145782_y() <= 0) {
            throw new IllegalArgumentException(
                    label + " requires a tracked server-side living entity.");
        }
        return entity;
    }

    /**
     * Runs the entity checks while keeping the ServerPlayerEntity type for the caller.
     */
    private static ServerPlayerEntity requireServerPlayer(ServerPlayerEntity player, String label) {
        requireServerEntity(player, label);
        return player;
    }

    /**
     * Throws IllegalStateException when the supplier or its context is null, or the direction is
     * not PLAY_TO_CLIENT, so handle methods act only on client-bound traffic.
     */
    private static NetworkEvent.Context requireClientDirection(
            Supplier<NetworkEvent.Context> contextSupplier, String packetName) {
        if (contextSupplier == null) {
            throw new IllegalStateException(
                    packetName + " requires a network context supplier.");
        }
        NetworkEvent.Context context = contextSupplier.get();
        if (context == null || context.getDirection() != NetworkDirection.PLAY_TO_CLIENT) {
            throw new IllegalStateException(
                    packetName + " arrived on the wrong network direction.");
        }
        return context;
    }

    /**
     * Zero and negative ids throw; any positive int passes.
     */
    private static int requirePositiveId(String label, int value) {
        if (value <= 0 || value > MAX_IDENTIFIER) {
            throw new IllegalArgumentException(
                    label + " must be a positive identifier: " + value);
        }
        return value;
    }

    /**
     * Remaining field ticks run from 0 to 250 inclusive; the constructor's expired rules apply at
     * 0.
     */
    private static int requireFieldRemaining(int remainingTicks) {
        if (remainingTicks < 0 ||
                remainingTicks > 250) {
            throw new IllegalArgumentException(
                    "Tsukuyomi field remaining ticks must be 0-250: " + remainingTicks);
        }
        return remainingTicks;
    }

    /**
     * Age shares the 0-250 range. Its pairing with remaining is checked in the constructor.
     */
    private static int requireFieldAge(int ageTicks) {
        if (ageTicks < 0 || ageTicks > 250) {
            throw new IllegalArgumentException(
                    "Tsukuyomi field age ticks must be 0-250: " + ageTicks);
        }
        return ageTicks;
    }

    /**
     * The field duration has one accepted value, 250, matching the constant the active factories
     * use to derive age.
     */
    private static int requireFieldDuration(int durationTicks) {
        if (durationTicks != 250) {
            throw new IllegalArgumentException(
                    "Tsukuyomi field duration must be exactly 250: " + durationTicks);
        }
        return durationTicks;
    }

    /**
     * Remaining victim ticks run from 0 to 160 inclusive, matching the only accepted victim
     * duration.
     */
    private static int requireVictimRemaining(int remainingTicks) {
        if (remainingTicks < 0 ||
                remainingTicks > 160) {
            throw new IllegalArgumentException(
                    "Tsukuyomi victim remaining ticks must be 0-160: "
                            + remainingTicks);
        }
        return remainingTicks;
    }

    /**
     * Slot index 0, 1 or 2. It is used for victim cross indices and for the per-slot getters.
     */
    private static int requireCrossIndex(int crossIndex) {
        if (crossIndex < 0 || crossIndex >= 3) {
            throw new IllegalArgumentException(
                    "Tsukuyomi cross index must be 0-2: " + crossIndex);
        }
        return crossIndex;
    }

    /**
     * Returns a checked copy, so later changes to the caller's array never reach the packet. Each
     * slot must be -1 or positive, and a positive id may appear only once: {5, -1, 5} throws at
     * index 2, while {-1, -1, 7} passes.
     */
    private static int[] requireVictimIds(int[] victimIds) {
        if (victimIds == null || victimIds.length != 3) {
            throw new IllegalArgumentException(
                    "Tsukuyomi field requires exactly three victim slots.");
        }
        int[] copy = victimIds.clone();
        for (int index = 0; index < copy.length; index++) {
            // Zero and any negative other than -1 are rejected here.
            if (copy[index] != EMPTY_VICTIM_ID && copy[index] <= 0) {
                throw new IllegalArgumentException(
                        "Tsukuyomi victim slot must be -1 or a positive entity id: " +
                                copy[index]);
            }
            if (copy[index] > 0) {
                // Checking only earlier slots is enough to catch every repeat among three entries;
                // repeated -1 values are allowed because only positive ids are compared.
                for (int prior = 0; prior < index; prior++) {
                    if (copy[prior] == copy[index]) {
                        throw new IllegalArgumentException(
                                "Tsukuyomi public field cannot assign one victim to two crosses: "
                                        + copy[index]);
                    }
                }
            }
        }
        return copy;
    }

    /**
     * Copies the array and checks that all three cross states lie in -1..20.
     */
    private static int[] requireCrossVisualTicks(int[] crossVisualTicks) {
        if (crossVisualTicks == null ||
                crossVisualTicks.length != 3) {
            throw new IllegalArgumentException(
                    "Tsukuyomi field requires exactly three cross visual states.");
        }
        int[] copy = crossVisualTicks.clone();
        for (int value : copy) {
            requireCrossVisualTick(value, "Tsukuyomi cross visual ticks");
        }
        return copy;
    }

    /**
     * Range shared by cross and ring states: -1, or 0 through 20. -1 is the value the constructor
     * requires for an occupied cross and for the ring of an armed field.
     */
    private static int requireCrossVisualTick(int value, String label) {
        if (value < -1 || value > 20) {
            throw new IllegalArgumentException(
                    label + " must be -1-20: " + value
            );
        }
        return value;
    }

    /**
     * Chooses a ring state that meets the constructor's rules: -1 while remaining is positive.
     * Once remaining is 0 it takes the largest cross state, then 20 if any slot is occupied, else
     * 0. Remaining 0 with crosses {-1, 5, 12} gives 12; crosses {-1, 0, 0} with victims {42, -1,
     * -1} give 20.
     */
    private static int defaultRingVisualTicks(int remainingTicks, int[] victimIds,
                                              int[] crossVisualTicks) {
        if (remainingTicks > 0) {
            return -1;
        }
        // Starting the maximum at 0 means -1 entries never win. Null arrays are tolerated here
        // because the constructor rejects them later.
        int maximum = 0;
        if (crossVisualTicks != null) {
            for (int ticks : crossVisualTicks) {
                maximum = Math.max(maximum, ticks);
            }
        }
        if (maximum > 0) {
            return maximum;
        }
        if (victimIds != null) {
            for (int victimId : victimIds) {
                if (victimId > 0) {
                    return 20;
                }
            }
        }
        // With no occupied slot and no positive cross this 0 leaves nothing visible, and the
        // constructor then rejects the expired packet.
        return 0;
    }

    /**
     * Rejects null, NaN and infinite coordinates, and any point outside the
     * MAX_HORIZONTAL_COORDINATE and MAX_VERTICAL_COORDINATE bounds.
     */
    private static Vector3d requireFinitePosition(Vector3d value, String label) {
        if (value == null || !isFinite(value.field_72450_a) || !isFinite(value.field_72448_b) ||
                !isFinite(value.field_72449_c) ||
                Math.abs(value.field_72450_a) > MAX_HORIZONTAL_COORDINATE ||
                Math.abs(value.field_72449_c) > MAX_HORIZONTAL_COORDINATE ||
                Math.abs(value.field_72448_b) > MAX_VERTICAL_COORDINATE) {
            throw new IllegalArgumentException(label + " must be a finite in-world position.");
        }
        return value;
    }

    /**
     * Yaw must be a real number whose magnitude is at most 1,000,000. It is not normalized here.
     */
    private static float requireFiniteYaw(float value) {
        if (Float.isNaN(value) || Float.isInfinite(value) || Math.abs(value) > 1_000_000F) {
            throw new IllegalArgumentException("Tsukuyomi facing yaw must be finite and bounded: " + value);
        }
        return value;
    }

    private static boolean isFinite(double value) {
        return !Double.isNaN(value) && !Double.isInfinite(value);
    }

    /**
     * Returns the current value and then decrements. Once the counter has reached
     * MIN_TEST_IDENTIFIER or below, it restarts at MAX_IDENTIFIER, so results stay above
     * 1,500,000,000. At 1,500,000,001 it returns that value, and the next call returns
     * 2,147,483,647. Synchronized on the class so the check, wrap and decrement happen together.
     */
    private static synchronized int allocateTestIdentifier() {
        if (nextTestIdentifier <= MIN_TEST_IDENTIFIER) {
            nextTestIdentifier = MAX_IDENTIFIER;
        }
        return nextTestIdentifier--;
    }

    /**
     * A compile-time constant, so it already holds its value when allocateTestIdentifier reads it
     * even though it is declared later.
     */
    private static final int MIN_TEST_IDENTIFIER = 1_500_000_000;

    /**
     * One viewer's preview. Ids, anchors, yaws, seed, world and start tick are fixed when it
     * starts; lastSyncTick limits sending to once per tick.
     */
    private static final class SelfTestPreview {
        private final ServerPlayerEntity viewer;
        private final UUID viewerId;
        private final ServerWorld world;
        private final int fieldId;
        private final int sessionId;
        private final Vector3d fieldAnchor;
        private final Vector3d crossAnchor;
        private final float fieldYaw;
        private final float crossYaw;
        private final long seed;
        private final long startTick;
        /**
         * Starts at Long.MIN_VALUE so the first sync does not match the current tick and always
         * sends.
         */
        private long lastSyncTick = Long.MIN_VALUE;

        private SelfTestPreview(ServerPlayerEntity viewer, int fieldId, int sessionId,
                                Vector3d fieldAnchor, Vector3d crossAnchor, float fieldYaw,
                                float crossYaw, long seed, long startTick) {
            this.viewer = viewer;
            this.viewerId = viewer.func_110124_au();
            // Captured once; isValid and close compare the viewer's current field_70170_p with it
            // by identity.
            this.world = viewer.func_71121_q();
            this.fieldId = fieldId;
            this.sessionId = sessionId;
            this.fieldAnchor = fieldAnchor;
            this.crossAnchor = crossAnchor;
            this.fieldYaw = fieldYaw;
            this.crossYaw = crossYaw;
            this.seed = seed;
            this.startTick = startTick;
        }

        /**
         * The viewer must be present, not flagged by field_70128_L, passing func_70089_S, failing
         * func_175149_v, still in the captured world, still carrying the same UUID, and not
         * trapped. A single failure ends the preview on the next tick.
         */
        private boolean isValid() {
            return viewer != null && !viewer.field_70128_L && viewer.func_70089_S() &&
                    !viewer.func_175149_v() && viewer.field_70170_p == world &&
                    viewerId.equals(viewer.func_110124_au()) &&
                    !TsukuyomiFieldSystem.isTrapped(viewer);
        }

        /**
         * Ticks since start on the world's func_82737_E count, clamped to 0 when that count is
         * below startTick.
         */
        private long age() {
            return Math.max(0L, world.func_82737_E() - startTick);
        }

        /**
         * Sends both packets for the current age. At 40 ticks in, field remaining is 210 (age 40
         * satisfies the 250-minus-remaining rule) and victim remaining is 120; at age 160 they
         * become 90 and 0.
         */
        private void sync() {
            long now = world.func_82737_E();
            if (lastSyncTick == now) {
                return;
            }
            // Capping at 160 keeps victim remaining at or above 0, as requireVictimRemaining
            // demands, and keeps field remaining at 90 or more, so the field stays armed for the
            // whole preview.
            int age = (int) Math.min(160L, age());
            int fieldRemaining = 250 - age;
            int victimRemaining = 160 - age;
            // The viewer is both caster and the victim in slot 0. Slot 0 uses -1 because an
            // occupied cross must stay at -1, and the empty slots use 0. The ring state comes out
            // as -1 because remaining is positive.
            TsukuyomiNetwork.sendFieldToPlayer(viewer, fieldId, viewer.func_145782_y(),
                    fieldRemaining, fieldAnchor, fieldYaw, seed,
                    new int[] {viewer.func_145782_y(), EMPTY_VICTIM_ID, EMPTY_VICTIM_ID},
                    new int[] {-1, 0, 0});
            // Cross index 0 matches the viewer's slot in the field packet. The seed is XORed with
            // the session id here, while the field packet keeps the raw seed.
            TsukuyomiNetwork.sendVictimStartOrSync(viewer, sessionId, fieldId,
                    viewer.func_145782_y(), 0, 160,
                    victimRemaining, crossAnchor, crossYaw, seed ^ sessionId);
            // Recorded only after both sends return, so a throwing send leaves the tick unmarked.
            lastSyncTick = now;
        }

        /**
         * Sends nothing when the viewer is null, flagged by field_70128_L, or in another world.
         * Otherwise it sends a field close with the viewer as caster, matching the caster id sync
         * used, and then the victim close.
         */
        private void close() {
            if (viewer == null || viewer.field_70128_L || viewer.field_70170_p != world) {
                return;
            }
            IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> viewer),
                    FieldS2CPacket.close(fieldId, viewer.func_145782_y()));
            TsukuyomiNetwork.sendVictimClose(viewer, sessionId, fieldId);
        }
    }

    /**
     * Public field state, checked in the constructor both for packets built on the server and for
     * packets decoded on the client. A close must carry canonical empty values, so only its flag
     * and two ids carry information.
     */
    public static final class FieldS2CPacket {
        private final boolean active;
        private final int fieldId;
        private final int casterId;
        private final int remainingTicks;
        private final int ageTicks;
        private final Vector3d anchor;
        private final float facingYaw;
        private final long seed;
        private final int[] victimIds;
        private final int[] crossVisualTicks;
        private final int ringVisualTicks;

        private FieldS2CPacket(boolean active, int fieldId, int casterId, int remainingTicks,
                               int ageTicks, Vector3d anchor, float facingYaw, long seed,
                               int[] victimIds, int[] crossVisualTicks,
                               int ringVisualTicks) {
            this.active = active;
            // Ids are checked before the active branch, so closes need positive field and caster
            // ids too.
            this.fieldId = requirePositiveId("Tsukuyomi field id", fieldId);
            this.casterId = requirePositiveId("Tsukuyomi caster id", casterId);
            if (active) {
                this.remainingTicks =
                        requireFieldRemaining(remainingTicks);
                this.ageTicks = requireFieldAge(ageTicks);
                // While armed, age must equal exactly 250 minus remaining: remaining 210 requires
                // age 40. At remaining 0 any age in 0-250 passes.
                if (this.remainingTicks > 0 &&
                        this.ageTicks !=
                                250 - this.remainingTicks) {
                    throw new IllegalArgumentException(
                            "An active Tsukuyomi capture clock requires matching age and remaining ticks.");
                }
                this.anchor = requireFinitePosition(anchor,
                        "Tsukuyomi field anchor");
                this.facingYaw = requireFiniteYaw(facingYaw);
                this.seed = seed;
                this.victimIds = requireVictimIds(victimIds);
                this.crossVisualTicks =
                        requireCrossVisualTicks(crossVisualTicks);
                this.ringVisualTicks =
                        requireCrossVisualTick(ringVisualTicks,
                                "Tsukuyomi ring visual ticks");
                // An armed field must send ring -1, and an expired one any ring value except -1.
                if (this.remainingTicks > 0 && this.ringVisualTicks != -1) {
                    throw new IllegalArgumentException(
                            "An armed Tsukuyomi field requires a stable smoke ring.");
                }
                if (this.remainingTicks == 0 && this.ringVisualTicks == -1) {
                    throw new IllegalArgumentException(
                            "An expired Tsukuyomi field cannot retain a stable smoke ring.");
                }
                // Per slot, an occupied cross must be -1, and once the field has expired an empty
                // cross may not be -1. visible records whether any slot is occupied, any cross is
                // positive or the ring is positive, and an expired field needs at least one of
                // these.
                boolean visible = false;
                for (int index = 0; index < this.victimIds.length; index++) {
                    int victimId = this.victimIds[index];
                    int visualTicks = this.crossVisualTicks[index];
                    if (victimId > 0 && visualTicks != -1) {
                        throw new IllegalArgumentException(
                                "An occupied Tsukuyomi cross must remain fully raised.");
                    }
                    if (this.remainingTicks == 0 && victimId <= 0 &&
                            visualTicks == -1) {
                        throw new IllegalArgumentException(
                                "An expired Tsukuyomi field cannot retain an available cross.");
                    }
                    visible |= victimId > 0 || visualTicks > 0;
                }
                visible |= this.ringVisualTicks > 0;
                if (this.remainingTicks == 0 && !visible) {
                    throw new IllegalArgumentException(
                            "An expired Tsukuyomi shell must retain an occupied or retracting cross.");
                }
            } else {
                // A close must arrive with every value at its empty form: an anchor whose
                // func_189985_c is 0, empty victim slots, all-zero cross states and ring 0.
                // Decoded closes are held to the same rule.
                if (remainingTicks != 0 || ageTicks != 0 || anchor == null ||
                        anchor.func_189985_c() != 0D || facingYaw != 0F ||
                        seed != 0L || !Arrays.equals(victimIds, emptyVictimSlots()) ||
                        !Arrays.equals(crossVisualTicks, hiddenCrossVisuals()) ||
                        ringVisualTicks != 0) {
                    throw new IllegalArgumentException(
                            "Tsukuyomi field close must use canonical empty state.");
                }
                // Fresh canonical values are stored instead of the caller's arguments.
                this.remainingTicks = 0;
                this.ageTicks = 0;
                this.anchor = Vector3d.field_186680_a;
                this.facingYaw = 0F;
                this.seed = 0L;
                this.victimIds = emptyVictimSlots();
                this.crossVisualTicks = hiddenCrossVisuals();
                this.ringVisualTicks = 0;
            }
        }

        /**
         * Puts every cross at -1, derives age as 250 minus remaining, and picks the ring state
         * with defaultRingVisualTicks.
         */
        public static FieldS2CPacket active(int fieldId, int casterId, int remainingTicks,
                                            Vector3d anchor, float facingYaw, long seed,
                                            int[] victimIds) {
            return new FieldS2CPacket(true, fieldId, casterId, remainingTicks,
                    250 - remainingTicks,
                    anchor, facingYaw, seed, victimIds, stableCrossVisuals(),
                    defaultRingVisualTicks(remainingTicks, victimIds, stableCrossVisuals()));
        }

        public static FieldS2CPacket active(int fieldId, int casterId, int remainingTicks,
                                            Vector3d anchor, float facingYaw, long seed,
                                            int[] victimIds, int[] crossVisualTicks) {
            return new FieldS2CPacket(true, fieldId, casterId, remainingTicks,
                    250 - remainingTicks,
                    anchor, facingYaw, seed, victimIds, crossVisualTicks,
                    defaultRingVisualTicks(remainingTicks, victimIds, crossVisualTicks));
        }

        /**
         * Takes age explicitly; the constructor still requires it to equal 250 minus remaining
         * while armed.
         */
        public static FieldS2CPacket active(int fieldId, int casterId, int remainingTicks,
                                            int ageTicks, Vector3d anchor, float facingYaw,
                                            long seed, int[] victimIds, int[] crossVisualTicks) {
            return new FieldS2CPacket(true, fieldId, casterId, remainingTicks, ageTicks,
                    anchor, facingYaw, seed, victimIds, crossVisualTicks,
                    defaultRingVisualTicks(remainingTicks, victimIds, crossVisualTicks));
        }

        public static FieldS2CPacket active(int fieldId, int casterId, int remainingTicks,
                                            int ageTicks, Vector3d anchor, float facingYaw,
                                            long seed, int[] victimIds, int[] crossVisualTicks,
                                            int ringVisualTicks) {
            return new FieldS2CPacket(true, fieldId, casterId, remainingTicks, ageTicks,
                    anchor, facingYaw, seed, victimIds, crossVisualTicks, ringVisualTicks);
        }

        /**
         * Builds the canonical close that the inactive constructor branch accepts.
         */
        public static FieldS2CPacket close(int fieldId, int casterId) {
            return new FieldS2CPacket(false, fieldId, casterId, 0, 0, Vector3d.field_186680_a, 0F, 0L,
                    emptyVictimSlots(), hiddenCrossVisuals(), 0);
        }

        public boolean isActive() { return active; }
        public int getFieldId() { return fieldId; }
        public int getCasterId() { return casterId; }
        public int getRemainingTicks() { return remainingTicks; }
        public int getAgeTicks() { return ageTicks; }
        public Vector3d getAnchor() { return anchor; }
        public float getFacingYaw() { return facingYaw; }
        public long getSeed() { return seed; }
        /**
         * Array getters return copies, so callers cannot change the packet's slots.
         */
        public int[] getVictimIds() { return victimIds.clone(); }
        public int[] getCrossVisualTicks() { return crossVisualTicks.clone(); }
        /**
         * The index is checked against 0-2 with requireCrossIndex before the lookup.
         */
        public int getVictimId(int index) {
            return victimIds[requireCrossIndex(index)];
        }
        public int getCrossVisualTicks(int index) {
            return crossVisualTicks[requireCrossIndex(index)];
        }
        public int getRingVisualTicks() { return ringVisualTicks; }

        /**
         * Writes in a fixed order that decode must read back identically: flag, four ints, three
         * doubles, yaw, seed, three victim slots, three cross states and the ring state. All ints,
         * including -1 slot values, go through func_150787_b.
         */
        public static void encode(FieldS2CPacket message, PacketBuffer buffer) {
            StrictPacketValidator.requirePayload(message, "Tsukuyomi field packet");
            buffer.writeBoolean(message.active);
            buffer.func_150787_b(message.fieldId);
            buffer.func_150787_b(message.casterId);
            buffer.func_150787_b(message.remainingTicks);
            buffer.func_150787_b(message.ageTicks);
            buffer.writeDouble(message.anchor.field_72450_a);
            buffer.writeDouble(message.anchor.field_72448_b);
            buffer.writeDouble(message.anchor.field_72449_c);
            buffer.writeFloat(message.facingYaw);
            buffer.writeLong(message.seed);
            // Exactly three entries are written, because the constructor fixed both arrays at
            // length 3.
            for (int victimId : message.victimIds) {
                buffer.func_150787_b(victimId);
            }
            for (int visualTicks : message.crossVisualTicks) {
                buffer.func_150787_b(visualTicks);
            }
            buffer.func_150787_b(message.ringVisualTicks);
        }

        /**
         * Reads in encode's order and builds the packet through the checking constructor. Only
         * then does it require the buffer to be fully consumed, and either step throws on bad
         * input.
         */
        public static FieldS2CPacket decode(PacketBuffer buffer) {
            boolean active = buffer.readBoolean();
            int fieldId = buffer.func_150792_a();
            int casterId = buffer.func_150792_a();
            int remainingTicks = buffer.func_150792_a();
            int ageTicks = buffer.func_150792_a();
            Vector3d anchor = new Vector3d(
                    buffer.readDouble(), buffer.readDouble(), buffer.readDouble()
            );
            float yaw = buffer.readFloat();
            long seed = buffer.readLong();
            // The slot count is fixed at three, so no length is read from the stream.
            int[] victimIds = new int[3];
            for (int index = 0; index < victimIds.length; index++) {
                victimIds[index] = buffer.func_150792_a();
            }
            int[] crossVisualTicks = new int[3];
            for (int index = 0; index < crossVisualTicks.length; index++) {
                crossVisualTicks[index] = buffer.func_150792_a();
            }
            int ringVisualTicks = buffer.func_150792_a();
            FieldS2CPacket packet = new FieldS2CPacket(
                    active, fieldId, casterId, remainingTicks, ageTicks,
                    anchor, yaw, seed, victimIds, crossVisualTicks, ringVisualTicks
            );
            StrictPacketValidator.requireNoTrailingBytes(buffer, "Tsukuyomi field packet");
            return packet;
        }

        /**
         * Checks the payload and the direction when the message arrives. It then queues
         * acceptField on the client state class through context.enqueueWork and
         * ClientOnlyExecutor, and marks the packet handled.
         */
        public static void handle(FieldS2CPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
            StrictPacketValidator.requirePayload(message, "Tsukuyomi field packet");
            NetworkEvent.Context context =
                    requireClientDirection(contextSupplier, "Tsukuyomi field packet");
            context.enqueueWork(() -> ClientOnlyExecutor.run(
                    CLIENT_STATE, "acceptField", new Class<?>[] {FieldS2CPacket.class}, message
            ));
            context.setPacketHandled(true);
        }
    }

    /**
     * Private state for one victim. Session, field and target ids must always be positive. Active
     * packets add caster, cross slot, duration 160, remaining 0-160, anchor, yaw and seed; close
     * packets hold those at empty values with cross index -1.
     */
    public static final class VictimS2CPacket {
        private final boolean active;
        private final int sessionId;
        private final int fieldId;
        private final int casterId;
        private final int targetId;
        private final int crossIndex;
        private final int durationTicks;
        private final int remainingTicks;
        private final Vector3d crossAnchor;
        private final float facingYaw;
        private final long seed;

        private VictimS2CPacket(boolean active, int sessionId, int fieldId, int casterId,
                                int targetId, int crossIndex, int durationTicks,
                                int remainingTicks, Vector3d crossAnchor, float facingYaw,
                                long seed) {
            this.active = active;
            // Checked before the active branch, so closes need positive session, field and target
            // ids too.
            this.sessionId = requirePositiveId("Tsukuyomi session id", sessionId);
            this.fieldId = requirePositiveId("Tsukuyomi field id", fieldId);
            this.targetId = requirePositiveId("Tsukuyomi target id", targetId);
            if (active) {
                this.casterId = requirePositiveId("Tsukuyomi caster id", casterId);
                this.crossIndex = requireCrossIndex(crossIndex);
                // 160 is the only accepted victim duration.
                if (durationTicks != 160) {
                    throw new IllegalArgumentException(
                            "Tsukuyomi victim duration must be exactly 160: " + durationTicks
                    );
                }
                this.durationTicks = durationTicks;
                this.remainingTicks = requireVictimRemaining(remainingTicks);
                this.crossAnchor = requireFinitePosition(crossAnchor,
                        "Tsukuyomi victim cross anchor");
                this.facingYaw = requireFiniteYaw(facingYaw);
                this.seed = seed;
            } else {
                // Close values must already be canonical, including an anchor whose func_189985_c
                // is 0.
                if (casterId != 0 || crossIndex != -1 || durationTicks != 0 ||
                        remainingTicks != 0 || crossAnchor == null ||
                        crossAnchor.func_189985_c() != 0D || facingYaw != 0F || seed != 0L) {
                    throw new IllegalArgumentException(
                            "Tsukuyomi victim close must use canonical empty state.");
                }
                this.casterId = 0;
                this.crossIndex = -1;
                this.durationTicks = 0;
                this.remainingTicks = 0;
                this.crossAnchor = Vector3d.field_186680_a;
                this.facingYaw = 0F;
                this.seed = 0L;
            }
        }

        public static VictimS2CPacket active(int sessionId, int fieldId, int casterId, int targetId,
                                             int crossIndex, int durationTicks, int remainingTicks,
                                             Vector3d crossAnchor, float facingYaw, long seed) {
            return new VictimS2CPacket(true, sessionId, fieldId, casterId, targetId, crossIndex,
                    durationTicks, remainingTicks, crossAnchor, facingYaw, seed);
        }

        public static VictimS2CPacket close(int sessionId, int fieldId, int targetId) {
            return new VictimS2CPacket(false, sessionId, fieldId, 0, targetId, -1, 0, 0,
                    Vector3d.field_186680_a, 0F, 0L);
        }

        public boolean isActive() { return active; }
        public int getSessionId() { return sessionId; }
        public int getFieldId() { return fieldId; }
        public int getCasterId() { return casterId; }
        public int getTargetId() { return targetId; }
        public int getCrossIndex() { return crossIndex; }
        public int getDurationTicks() { return durationTicks; }
        public int getRemainingTicks() { return remainingTicks; }
        public Vector3d getCrossAnchor() { return crossAnchor; }
        public float getFacingYaw() { return facingYaw; }
        public long getSeed() { return seed; }

        /**
         * Writes the flag, seven ints, three doubles, yaw and seed in an order decode reproduces
         * argument by argument.
         */
        public static void encode(VictimS2CPacket message, PacketBuffer buffer) {
            StrictPacketValidator.requirePayload(message, "Tsukuyomi victim packet");
            buffer.writeBoolean(message.active);
            buffer.func_150787_b(message.sessionId);
            buffer.func_150787_b(message.fieldId);
            buffer.func_150787_b(message.casterId);
            buffer.func_150787_b(message.targetId);
            buffer.func_150787_b(message.crossIndex);
            buffer.func_150787_b(message.durationTicks);
            buffer.func_150787_b(message.remainingTicks);
            buffer.writeDouble(message.crossAnchor.field_72450_a);
            buffer.writeDouble(message.crossAnchor.field_72448_b);
            buffer.writeDouble(message.crossAnchor.field_72449_c);
            buffer.writeFloat(message.facingYaw);
            buffer.writeLong(message.seed);
        }

        /**
         * Relies on Java evaluating constructor arguments left to right, so the reads follow
         * encode's order; reordering these arguments would misread the stream.
         */
        public static VictimS2CPacket decode(PacketBuffer buffer) {
            VictimS2CPacket packet = new VictimS2CPacket(
                    buffer.readBoolean(), buffer.func_150792_a(), buffer.func_150792_a(), buffer.func_150792_a(),
                    buffer.func_150792_a(), buffer.func_150792_a(), buffer.func_150792_a(), buffer.func_150792_a(),
                    new Vector3d(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
                    buffer.readFloat(), buffer.readLong()
            );
            // Runs after the constructor's checks, so a payload that is both malformed and too
            // long reports the malformed field first.
            StrictPacketValidator.requireNoTrailingBytes(buffer, "Tsukuyomi victim packet");
            return packet;
        }

        /**
         * Same checks as the field handler, then acceptVictim is queued on the client state class.
         */
        public static void handle(VictimS2CPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
            StrictPacketValidator.requirePayload(message, "Tsukuyomi victim packet");
            NetworkEvent.Context context =
                    requireClientDirection(contextSupplier, "Tsukuyomi victim packet");
            context.enqueueWork(() -> ClientOnlyExecutor.run(
                    CLIENT_STATE, "acceptVictim", new Class<?>[] {VictimS2CPacket.class}, message
            ));
            context.setPacketHandled(true);
        }
    }

    /**
     * Each of these helpers returns a new array, so no two packets or callers share one instance.
     */
    private static int[] emptyVictimSlots() {
        return new int[] {
                EMPTY_VICTIM_ID, EMPTY_VICTIM_ID, EMPTY_VICTIM_ID
        };
    }

    /**
     * -1 in every slot: the state required for occupied crosses and accepted for empty ones while
     * the field is armed.
     */
    private static int[] stableCrossVisuals() {
        return new int[] {-1, -1, -1};
    }

    /**
     * 0 in every slot: the only cross states a close packet accepts.
     */
    private static int[] hiddenCrossVisuals() {
        return new int[] {0, 0, 0};
    }

}
