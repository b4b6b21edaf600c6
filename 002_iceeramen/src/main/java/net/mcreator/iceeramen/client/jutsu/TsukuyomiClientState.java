/*
 * Keeps the client's copies of Tsukuyomi field and victim state, which are fed by server packets
 * through acceptField and acceptVictim and read by rendering code through immutable snapshots.
 * Field replicas are keyed by field id in insertion order, while at most one victim replica is
 * held, and only for the local player. Both kinds are bound to the current world and player: a
 * change of either, a logout or a respawn wipes everything. Each client tick ages the replicas,
 * drops stale or distant ones and, while a victim session is live, forces the local player to
 * stand still facing the locked yaw.
 */
package net.mcreator.iceeramen.client.jutsu;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.mcreator.iceeramen.client.render.tsukuyomi.TsukuyomiPinnedPoseClientView;
import net.mcreator.iceeramen.client.render.tsukuyomi.TsukuyomiVisualLayout;
import net.mcreator.iceeramen.systems.jutsu.TsukuyomiFacingLock;
import net.mcreator.iceeramen.systems.jutsu.TsukuyomiNetwork;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.player.ClientPlayerEntity;
import net.minecraft.client.world.ClientWorld;
import net.minecraft.entity.Pose;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Client-side replicas of Tsukuyomi packet state.
 *
 * <p>Field packets are public shared visuals; victim packets are applied only
 * to the local player.</p>
 */
@OnlyIn(Dist.CLIENT)
public final class TsukuyomiClientState {
    /**
     * Single instance that holds all state; the public static methods forward to it, and register
     * must be called once so its event handlers receive ticks, logouts and respawns.
     */
    private static final TsukuyomiClientState INSTANCE = new TsukuyomiClientState();
    // Replicas that have not been re-synced within this many ticks are dropped.
    private static final int SYNC_WATCHDOG_TICKS = 1200;

    /**
     * Field replicas keyed by field id; a LinkedHashMap keeps iteration in the order fields were
     * first added, which fixes which field wins in getPinnedFacingYaw when one entity appears in
     * several.
     */
    private final Map<Integer, FieldState> fields = new LinkedHashMap<>();
    private VictimState localVictim;
    /**
     * The world and player the replicas belong to; both are null after clearAllInternal until the
     * next tick or accepted packet binds them again.
     */
    private ClientWorld activeWorld;
    private ClientPlayerEntity activePlayer;
    private boolean registered;

    private TsukuyomiClientState() {
    }

    /**
     * Idempotent: the flag stops the instance from being put on the Forge event bus twice, which
     * would run every handler twice per event.
     */
    public static void register() {
        if (!INSTANCE.registered) {
            MinecraftForge.EVENT_BUS.register(INSTANCE);
            INSTANCE.registered = true;
        }
    }

    public static void acceptField(TsukuyomiNetwork.FieldS2CPacket packet) {
        if (packet != null) INSTANCE.acceptFieldInternal(packet);
    }

    public static void acceptVictim(TsukuyomiNetwork.VictimS2CPacket packet) {
        if (packet != null) INSTANCE.acceptVictimInternal(packet);
    }

    /**
     * Each snapshot clones its arrays, so callers cannot change the stored replicas; an empty map
     * returns a shared empty list instead of allocating.
     */
    public static Collection<FieldSession> getPublicFields() {
        if (INSTANCE.fields.isEmpty()) return Collections.emptyList();
        Collection<FieldSession> snapshots = new ArrayList<>(INSTANCE.fields.size());
        for (FieldState value : INSTANCE.fields.values()) snapshots.add(value.snapshot());
        return Collections.unmodifiableCollection(snapshots);
    }

    /**
     * Returns null when no replica exists for that id, including after it was pruned by the tick
     * handler.
     */
    public static FieldSession getPublicField(int fieldId) {
        FieldState state = INSTANCE.fields.get(fieldId);
        return state == null ? null : state.snapshot();
    }

    /** Returns a snapshot of the local player's victim session, if any. */
    public static VictimSession getLocalVictim() {
        VictimState state = INSTANCE.localVictim;
        return state == null ? null : state.snapshot();
    }

    /**
     * True only when a victim replica exists and its target id matches the id of the player
     * currently in the client, so a replica left over from another player reads as inactive.
     */
    public static boolean isLocalVictimActive() {
        VictimState state = INSTANCE.localVictim;
        Minecraft minecraft = Minecraft.func_71410_x();
        return state != null && minecraft != null && minecraft.field_71439_g != null
                && state.targetId == minecraft.field_71439_g.func_145782_y();
    }

    /**
     * Only marks a session whose remaining ticks have reached zero and whose id matches; the next
     * client tick then drops the victim replica.
     */
    public static void markTerminalVictimRendered(int sessionId) {
        VictimState state = INSTANCE.localVictim;
        if (state != null && state.sessionId == sessionId && state.remainingTicks == 0)
            state.terminalFrameRendered = true;
    }

    /**
     * Ids of zero or below are never pinned; otherwise the local victim is checked first, then
     * every victim slot of every field.
     */
    public static boolean isPinnedEntity(int entityId) {
        if (entityId <= 0) return false;
        VictimState local = INSTANCE.localVictim;
        if (local != null && local.targetId == entityId) return true;
        for (FieldState field : INSTANCE.fields.values())
            for (int victimId : field.victimIds)
                if (victimId == entityId) return true;
        return false;
    }

    /** Returns the public-field facing for field victims, otherwise the local victim facing. */
    public static Float getPinnedFacingYaw(int entityId) {
        // Field replicas are searched before the local victim, so a field victim's yaw comes from
        // the cross layout for its slot index rather than from the victim packet.
        if (entityId <= 0) return null;
        for (FieldState field : INSTANCE.fields.values())
            for (int index = 0; index < field.victimIds.length; ++index)
                if (field.victimIds[index] == entityId)
                    return TsukuyomiVisualLayout.crossTransform(field.anchor,
                            field.facingYaw, index).getFacingYaw();
        VictimState local = INSTANCE.localVictim;
        return local != null && local.targetId == entityId
                ? local.facingYaw : null;
    }

    public static void clearAll() {
        INSTANCE.clearAllInternal();
    }

    /**
     * Work runs only in the END phase so that it acts after the client has finished its own tick
     * updates.
     */
    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        // Facings from abandoned pins are restored every tick, before any early return, so none
        // stay locked when the replicas are cleared.
        TsukuyomiPinnedPoseClientView.restoreAbandonedFacings();
        Minecraft minecraft = Minecraft.func_71410_x();
        if (minecraft == null || minecraft.field_71441_e == null || minecraft.field_71439_g == null) {
            clearAllInternal();
            return;
        }
        // A new world or player object means the replicas describe another context, so they are
        // wiped and the new pair is adopted before pruning.
        if (activeWorld != minecraft.field_71441_e || activePlayer != minecraft.field_71439_g) {
            clearAllInternal();
            activeWorld = minecraft.field_71441_e;
            activePlayer = minecraft.field_71439_g;
        }
        // If the local player fails either check, all replicas are dropped rather than left
        // waiting for the watchdog.
        if (!minecraft.field_71439_g.func_70089_S() || minecraft.field_71439_g.field_70128_L) {
            clearAllInternal();
            return;
        }
        Iterator<FieldState> fieldsIterator = fields.values().iterator();
        while (fieldsIterator.hasNext()) {
            FieldState field = fieldsIterator.next();
            // The counter is reset only by a new field packet, so a field the server stops
            // updating is dropped once it reaches 1201 ticks without a sync.
            ++field.ticksSinceSync;
            // Drop fields beyond the 72-block visibility radius or without a recent sync.
            double publicRadius = 72.0;
            // Squared distance is compared with 72 squared, 5184, which avoids a square root; a
            // player 80 blocks from the anchor gives 6400 and the field is removed.
            boolean outsidePublicRadius = minecraft.field_71439_g.func_213303_ch().func_72436_e(field.anchor)
                    > publicRadius * publicRadius;
            if (outsidePublicRadius || field.ticksSinceSync > SYNC_WATCHDOG_TICKS)
                fieldsIterator.remove();
        }

        VictimState victim = localVictim;
        if (victim != null) {
            ++victim.ticksSinceSync;
            // The victim is dropped if it no longer targets the current player, has gone unsynced
            // past the watchdog, or has had its terminal frame drawn; otherwise stillness is
            // enforced for this tick.
            if (victim.targetId != minecraft.field_71439_g.func_145782_y()
                    || victim.ticksSinceSync > SYNC_WATCHDOG_TICKS
                    || victim.terminalFrameRendered) {
                localVictim = null;
            } else {
                enforceLocalVictimStillness(minecraft.field_71439_g, victim);
            }
        }
    }

    /**
     * Runs every client tick while the local victim is live, so any input or motion the client
     * produced since the last tick is overwritten here.
     */
    private static void enforceLocalVictimStillness(
            ClientPlayerEntity player, VictimState victim) {
        // The facing lock is applied first so the player's yaw is held at the server-supplied
        // value before the other state is reset.
        TsukuyomiFacingLock.apply(player, victim.facingYaw);

        // Clear client-side input, item use, movement and animation state
        // so the pinned local player stays still.
        player.func_184597_cx();
        player.func_70031_b(false);
        player.func_226284_e_(false);
        player.func_204711_a(false);
        player.func_213301_b(Pose.STANDING);
        // Velocity is set to the zero vector, and the float fields below are zeroed, so no
        // leftover motion or swing carries into the next frame.
        player.func_213317_d(Vector3d.field_186680_a);
        player.field_191988_bg = 0.0F;
        player.field_70702_br = 0.0F;
        player.field_70701_bs = 0.0F;
        player.field_184619_aG = 0.0F;
        player.field_70721_aZ = 0.0F;
        player.field_184618_aE = 0.0F;
        player.field_70733_aJ = 0.0F;
        player.field_70732_aI = 0.0F;
        player.field_71109_bG = 0.0F;
        player.field_71107_bF = 0.0F;
        // The last two fields are copied from field_70141_P rather than zeroed, so they match that
        // value instead of holding 0.
        player.field_70140_Q = player.field_70141_P;
        player.field_82151_R = player.field_70141_P;
    }

    /**
     * Logging out wipes all replicas so nothing from the old connection survives into the next
     * one.
     */
    @SubscribeEvent
    public void onClientLogout(ClientPlayerNetworkEvent.LoggedOutEvent event) {
        clearAllInternal();
    }

    @SubscribeEvent
    public void onClientRespawn(ClientPlayerNetworkEvent.RespawnEvent event) {
        clearAllInternal();
    }

    /**
     * An inactive packet removes a field only if the stored replica has the same caster, so an end
     * packet for a reused id with another caster leaves the current field intact; it also needs no
     * world.
     */
    private void acceptFieldInternal(TsukuyomiNetwork.FieldS2CPacket packet) {
        if (!packet.isActive()) {
            FieldState existing = fields.get(packet.getFieldId());
            if (existing != null && existing.casterId == packet.getCasterId())
                fields.remove(packet.getFieldId());
            return;
        }
        Minecraft minecraft = Minecraft.func_71410_x();
        if (!adoptContext(minecraft)) return;
        FieldState existing = fields.get(packet.getFieldId());
        // A missing replica, or one with the same id but a different caster, is replaced with a
        // fresh one; otherwise the existing replica is updated in place.
        if (existing == null || existing.casterId != packet.getCasterId()) {
            existing = new FieldState(packet);
            fields.put(packet.getFieldId(), existing);
        } else {
            existing.accept(packet);
        }
    }

    /**
     * Packets naming any target other than the current local player are ignored, as are packets
     * that arrive while no world or player is loaded.
     */
    private void acceptVictimInternal(TsukuyomiNetwork.VictimS2CPacket packet) {
        Minecraft minecraft = Minecraft.func_71410_x();
        if (minecraft == null || minecraft.field_71441_e == null || minecraft.field_71439_g == null
                || packet.getTargetId() != minecraft.field_71439_g.func_145782_y()) return;
        if (!packet.isActive()) {
            // An end packet only affects the replica with the same session and field ids; end
            // packets for other sessions are ignored.
            if (localVictim != null && localVictim.sessionId == packet.getSessionId()
                    && localVictim.fieldId == packet.getFieldId()) {
                // A finished session is kept until its terminal frame has been rendered.
                if (localVictim.remainingTicks == 0 && !localVictim.terminalFrameRendered) {
                    // Resetting the sync counter keeps the watchdog from dropping a finished
                    // session before markTerminalVictimRendered has been called for it.
                    localVictim.ticksSinceSync = 0;
                } else {
                    localVictim = null;
                }
            }
            return;
        }
        if (!adoptContext(minecraft)) return;
        // A different session or field id starts a new replica, which also resets the
        // terminal-frame flag and fixes the immutable ids; a matching one is updated in place.
        if (localVictim == null || localVictim.sessionId != packet.getSessionId()
                || localVictim.fieldId != packet.getFieldId()) {
            localVictim = new VictimState(packet);
        } else {
            localVictim.accept(packet);
        }
    }

    /**
     * Returns false when no world or player is loaded. When a context was already bound and
     * differs from the current one, all replicas are cleared first; binding for the first time
     * clears nothing.
     */
    private boolean adoptContext(Minecraft minecraft) {
        if (minecraft == null || minecraft.field_71441_e == null || minecraft.field_71439_g == null)
            return false;
        if (activeWorld != null && (activeWorld != minecraft.field_71441_e
                || activePlayer != minecraft.field_71439_g)) {
            clearAllInternal();
        }
        activeWorld = minecraft.field_71441_e;
        activePlayer = minecraft.field_71439_g;
        return true;
    }

    /**
     * Also resets the bound world and player to null, so the next tick or accepted packet adopts
     * whatever context is current.
     */
    private void clearAllInternal() {
        TsukuyomiPinnedPoseClientView.restoreAbandonedFacings();
        fields.clear();
        localVictim = null;
        activeWorld = null;
        activePlayer = null;
    }

    /**
     * Mutable replica of one field; its id and caster are fixed for its lifetime, and a packet
     * from a different caster creates a new replica instead of updating this one.
     */
    private static final class FieldState {
        private final int fieldId;
        private final int casterId;
        private int remainingTicks;
        private int ageTicks;
        private Vector3d anchor;
        private float facingYaw;
        private long seed;
        private int[] victimIds;
        private int[] crossVisualTicks;
        private int ringVisualTicks;
        private int ticksSinceSync;

        private FieldState(TsukuyomiNetwork.FieldS2CPacket packet) {
            fieldId = packet.getFieldId();
            casterId = packet.getCasterId();
            accept(packet);
        }

        /**
         * Overwrites every synced value and resets the sync counter; the arrays are kept as the
         * packet hands them over, and only snapshots clone them.
         */
        private void accept(TsukuyomiNetwork.FieldS2CPacket packet) {
            remainingTicks = packet.getRemainingTicks();
            ageTicks = packet.getAgeTicks();
            anchor = packet.getAnchor();
            facingYaw = packet.getFacingYaw();
            seed = packet.getSeed();
            victimIds = packet.getVictimIds();
            crossVisualTicks = packet.getCrossVisualTicks();
            ringVisualTicks = packet.getRingVisualTicks();
            ticksSinceSync = 0;
        }

        private FieldSession snapshot() {
            return new FieldSession(fieldId, casterId, remainingTicks, ageTicks,
                    anchor, facingYaw, seed, victimIds, crossVisualTicks,
                    ringVisualTicks, ticksSinceSync);
        }
    }

    /**
     * Mutable replica of the local player's victim session; identity and duration are fixed at
     * creation, while timing and pose values follow each packet.
     */
    private static final class VictimState {
        private final int sessionId;
        private final int fieldId;
        private final int casterId;
        private final int targetId;
        private final int crossIndex;
        private final int durationTicks;
        private int remainingTicks;
        private int ageTicks;
        private Vector3d crossAnchor;
        private float facingYaw;
        private long seed;
        private int ticksSinceSync;
        private boolean terminalFrameRendered;

        private VictimState(TsukuyomiNetwork.VictimS2CPacket packet) {
            sessionId = packet.getSessionId();
            fieldId = packet.getFieldId();
            casterId = packet.getCasterId();
            targetId = packet.getTargetId();
            crossIndex = packet.getCrossIndex();
            durationTicks = packet.getDurationTicks();
            accept(packet);
        }

        /**
         * Age is derived, not sent: with a duration of 100 and 30 ticks remaining, ageTicks
         * becomes 70. Each update also clears terminalFrameRendered, so a later sync re-arms a
         * finished session.
         */
        private void accept(TsukuyomiNetwork.VictimS2CPacket packet) {
            remainingTicks = packet.getRemainingTicks();
            ageTicks = durationTicks - remainingTicks;
            crossAnchor = packet.getCrossAnchor();
            facingYaw = packet.getFacingYaw();
            seed = packet.getSeed();
            ticksSinceSync = 0;
            terminalFrameRendered = false;
        }

        private VictimSession snapshot() {
            return new VictimSession(sessionId, fieldId, casterId, targetId,
                    crossIndex, durationTicks, remainingTicks, ageTicks,
                    crossAnchor, facingYaw, seed, ticksSinceSync);
        }
    }

    /**
     * Immutable view handed to rendering code; its arrays are cloned on construction and again on
     * every getter, so neither side can change the other's copy.
     */
    public static final class FieldSession {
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
        private final int ticksSinceSync;

        private FieldSession(int fieldId, int casterId, int remainingTicks,
                int ageTicks, Vector3d anchor, float facingYaw, long seed,
                int[] victimIds, int[] crossVisualTicks, int ringVisualTicks,
                int ticksSinceSync) {
            this.fieldId = fieldId;
            this.casterId = casterId;
            this.remainingTicks = remainingTicks;
            this.ageTicks = ageTicks;
            this.anchor = anchor;
            this.facingYaw = facingYaw;
            this.seed = seed;
            this.victimIds = victimIds.clone();
            this.crossVisualTicks = crossVisualTicks.clone();
            this.ringVisualTicks = ringVisualTicks;
            this.ticksSinceSync = ticksSinceSync;
        }

        public int getFieldId() { return fieldId; }
        public int getCasterId() { return casterId; }
        public int getRemainingTicks() { return remainingTicks; }
        public int getAgeTicks() { return ageTicks; }
        public Vector3d getAnchor() { return anchor; }
        public float getFacingYaw() { return facingYaw; }
        public long getSeed() { return seed; }
        public int[] getVictimIds() { return victimIds.clone(); }
        public int[] getCrossVisualTicks() { return crossVisualTicks.clone(); }
        public int getRingVisualTicks() { return ringVisualTicks; }
        /**
         * Throws IllegalArgumentException for any index below zero or at or beyond the length of
         * the victim array.
         */
        public int getVictimId(int crossIndex) {
            if (crossIndex < 0 || crossIndex >= victimIds.length)
                throw new IllegalArgumentException(
                        "Tsukuyomi cross index must be 0-2: " + crossIndex);
            return victimIds[crossIndex];
        }
        public int getTicksSinceSync() { return ticksSinceSync; }

        /**
         * Open only while the field still has ticks left and is at least 50 ticks old: age 49
         * gives false, age 50 with 10 remaining gives true.
         */
        public boolean isCaptureWindowOpen() {
            return remainingTicks > 0 && ageTicks >= 50;
        }

        /**
         * Any nonzero value counts, so negative visual ticks also render the cross.
         */
        public boolean shouldRenderCross(int crossIndex) {
            return getCrossVisualTicks(crossIndex) != 0;
        }

        public int getCrossVisualTicks(int crossIndex) {
            if (crossIndex < 0 || crossIndex >= crossVisualTicks.length)
                throw new IllegalArgumentException(
                        "Tsukuyomi cross index must be 0-2: " + crossIndex);
            return crossVisualTicks[crossIndex];
        }

        /**
         * Largest value in the cross visual ticks, never below zero: for [0, 12, 5] the loop
         * yields 12, and an empty or all-negative array yields 0.
         */
        public int getMaximumRetractionTicks() {
            int maximum = 0;
            for (int visualTicks : crossVisualTicks)
                maximum = Math.max(maximum, visualTicks);
            return maximum;
        }
    }

    /**
     * Immutable copy of a victim replica at the moment getLocalVictim was called; it does not
     * change when later packets update the replica.
     */
    public static final class VictimSession {
        private final int sessionId;
        private final int fieldId;
        private final int casterId;
        private final int targetId;
        private final int crossIndex;
        private final int durationTicks;
        private final int remainingTicks;
        private final int ageTicks;
        private final Vector3d crossAnchor;
        private final float facingYaw;
        private final long seed;
        private final int ticksSinceSync;

        private VictimSession(int sessionId, int fieldId, int casterId,
                int targetId, int crossIndex, int durationTicks,
                int remainingTicks, int ageTicks, Vector3d crossAnchor,
                float facingYaw, long seed, int ticksSinceSync) {
            this.sessionId = sessionId;
            this.fieldId = fieldId;
            this.casterId = casterId;
            this.targetId = targetId;
            this.crossIndex = crossIndex;
            this.durationTicks = durationTicks;
            this.remainingTicks = remainingTicks;
            this.ageTicks = ageTicks;
            this.crossAnchor = crossAnchor;
            this.facingYaw = facingYaw;
            this.seed = seed;
            this.ticksSinceSync = ticksSinceSync;
        }

        public int getSessionId() { return sessionId; }
        public int getFieldId() { return fieldId; }
        public int getCasterId() { return casterId; }
        public int getTargetId() { return targetId; }
        public int getCrossIndex() { return crossIndex; }
        public int getDurationTicks() { return durationTicks; }
        public int getRemainingTicks() { return remainingTicks; }
        public int getAgeTicks() { return ageTicks; }
        public Vector3d getCrossAnchor() { return crossAnchor; }
        public float getFacingYaw() { return facingYaw; }
        public long getSeed() { return seed; }
        public int getTicksSinceSync() { return ticksSinceSync; }
    }
}
