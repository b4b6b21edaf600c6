/*
 * Holds a pasture's saved state on the placed block: the canonical domain state, facing, receiver
 * id and two revision counters, plus runtime-only maintenance fields that are never written to
 * NBT. The domain state is replaced only through initialize or the two commit methods, which check
 * the expected instance by reference before swapping it in. markStateChanged marks the entity
 * dirty and pushes a block update when forced or when the domain revision moved. Server ticks hand
 * the root to PastureService.tickRoot, and package-private due-checks here space out receiver
 * validation, duplicate audits and livestock reconciliation from a per-pasture initial delay.
 * Saving and client sync share writePastureData and readPastureData; data with a newer schema
 * number is kept verbatim and makes the root read-only.
 */
package net.mcreator.iceeramen.systems.pasture;

import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.block.BlockState;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.NetworkManager;
import net.minecraft.network.play.server.SUpdateTileEntityPacket;
import net.minecraft.tileentity.ITickableTileEntity;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.Direction;
import net.minecraft.util.math.AxisAlignedBB;

/**
 * Durable pasture root and its compact synchronization state, serialized
 * beside the placed block.
 */
public final class PastureTileEntity extends TileEntity implements ITickableTileEntity {
    /**
     * Written as PastureRootSchema; on read a higher number quarantines the compound and a
     * negative one leaves the domain state unset.
     */
    private static final int NBT_SCHEMA = 1;

    /**
     * Null until initialize or a successful read; commits replace the reference, so the expected
     * argument of a commit must be this exact instance.
     */
    private PastureDomainState domainState;
    /**
     * Keeps the pasture id when the domain state is missing or fails to decode, so getPastureId
     * and the saved PastureId survive a bad DomainState entry.
     */
    private UUID recoveryPastureId;
    private Direction facing = Direction.NORTH;
    private UUID receiverId;
    /**
     * Wraps to 0 after Long.MAX_VALUE, while managementRevision below throws on overflow through
     * Math.addExact.
     */
    private long interactionRevision;
    private long managementRevision;
    /**
     * -1 is also the revision markStateChanged uses when there is no domain state, so an
     * uninitialized root sends no unforced update.
     */
    private long lastClientSyncRevision = -1L;
    /**
     * Paired with lastPersistedReceiverId; isIndexSnapshotCurrent needs both to match, and -1
     * after a reset makes the snapshot stale.
     */
    private long lastPersistedIndexRevision = -1L;
    private UUID lastPersistedReceiverId;
    private boolean runtimeRecoveryPending = true;
    /**
     * The schedule is seeded lazily on the first due-check after a reset, because the game tick is
     * not known when the reset happens.
     */
    private boolean runtimeScheduleInitialized;
    private long nextReceiverValidationTick;
    private long nextReceiverDuplicateAuditTick;
    private long nextLivestockAuditTick;
    /**
     * The reconciled generation is the last one fully reconciled and the attempted generation the
     * last one tried, so a new generation gets one immediate attempt and then retries on the
     * 100-tick backoff.
     */
    private long reconciledLivestockGeneration = -1L;
    private long attemptedLivestockGeneration = -1L;
    /** Verbatim root data from a newer schema, written back unchanged. */
    private CompoundNBT quarantinedFutureData;

    public PastureTileEntity() {
        super(PastureContent.PASTURE_TILE);
    }

    /**
     * Installs the canonical state and horizontal facing, clearing the receiver,
     * the revisions and the runtime maintenance schedule.
     */
    public void initialize(PastureDomainState state, Direction horizontalFacing) {
        // A quarantined root cannot be overwritten with state from this schema.
        if (quarantinedFutureData != null) {
            throw new IllegalStateException("A future pasture root is read-only.");
        }
        // Facing must lie on a horizontal axis; vertical directions are rejected before any field
        // changes.
        if (state == null || horizontalFacing == null
                || !horizontalFacing.func_176740_k().func_176722_c()) {
            throw new IllegalArgumentException("Pasture root requires state and horizontal facing.");
        }
        this.domainState = state;
        this.recoveryPastureId = state.getPastureId();
        this.facing = horizontalFacing;
        this.receiverId = null;
        this.interactionRevision = 0L;
        this.managementRevision = 0L;
        // Clearing maintenance makes the new state look unindexed and unreconciled, and the forced
        // sync sends an update even if the revision equals the last synced one.
        resetRuntimeMaintenance();
        markStateChanged(true);
    }

    public boolean isInitialized() {
        return domainState != null;
    }

    /** Unknown newer data is preserved verbatim but cannot be mutated by this build. */
    public boolean isQuarantined() {
        return quarantinedFutureData != null;
    }

    @Nullable public PastureDomainState snapshot() {
        // Returns a copy; the live instance comes only from state(), and that instance is what the
        // commit methods expect as their expected argument.
        return domainState == null ? null : domainState.copy();
    }

    PastureDomainState state() {
        if (domainState == null) {
            throw new IllegalStateException("Pasture root is uninitialized.");
        }
        return domainState;
    }

    @Nullable public UUID getPastureId() {
        // Falls back to recoveryPastureId, so a root whose DomainState failed to decode still
        // reports its saved id.
        return domainState == null ? recoveryPastureId : domainState.getPastureId();
    }

    @Nullable public UUID getFacilityId() {
        return getPastureId();
    }

    public String getOwnerId() {
        return domainState == null ? "" : domainState.getOwnerId();
    }

    public Direction getFacing() {
        return facing;
    }

    @Nullable public UUID getReceiverId() {
        return receiverId;
    }

    public long getInteractionRevision() {
        return interactionRevision;
    }

    public long getManagementRevision() {
        return managementRevision;
    }

    boolean isRuntimeRecoveryPending() {
        return runtimeRecoveryPending;
    }

    void completeRuntimeRecovery() {
        this.runtimeRecoveryPending = false;
    }

    boolean isIndexSnapshotCurrent() {
        // An uninitialized root is never current, and after any read or initialize it stays stale
        // until recordIndexSnapshotPersisted copies the revision and receiver.
        return domainState != null
                && lastPersistedIndexRevision == domainState.getRevision()
                && (receiverId == null
                        ? lastPersistedReceiverId == null
                        : receiverId.equals(lastPersistedReceiverId));
    }

    void recordIndexSnapshotPersisted() {
        // Without domain state nothing is recorded, so the snapshot stays stale.
        if (domainState == null) {
            return;
        }
        lastPersistedIndexRevision = domainState.getRevision();
        lastPersistedReceiverId = receiverId;
    }

    boolean isReceiverValidationDue(long gameTick) {
        initializeRuntimeSchedule(gameTick);
        // Example: seeded at tick 1000 with a delay of 30, this returns false until tick 1030,
        // then true, and the next check is due at 1130.
        if (gameTick < nextReceiverValidationTick) {
            return false;
        }
        nextReceiverValidationTick = gameTick + 100L;
        return true;
    }

    boolean isReceiverDuplicateAuditDue(long gameTick) {
        initializeRuntimeSchedule(gameTick);
        if (gameTick < nextReceiverDuplicateAuditTick) {
            return false;
        }
        // Duplicate audits recur every 1200 ticks once the first one fires.
        nextReceiverDuplicateAuditTick = gameTick + 1200L;
        return true;
    }

    void deferReceiverValidation(long gameTick) {
        // Does not seed the schedule, so if it is still unseeded the next due-check overwrites
        // this value with the initial delay.
        nextReceiverValidationTick = gameTick + 100L;
    }

    boolean isLivestockReconciliationDue(long gameTick) {
        initializeRuntimeSchedule(gameTick);
        // The schedule is seeded first, so an uninitialized root still gets its start ticks.
        if (domainState == null) {
            return false;
        }
        long generation = domainState.getLivestockGeneration();
        // Example: generation moves from 4 to 5 with reconciled and attempted both 4, so
        // reconciliation is due at once; after an incomplete attempt attempted is 5 and it waits
        // for the 100-tick retry.
        if (reconciledLivestockGeneration != generation) {
            return attemptedLivestockGeneration != generation || gameTick >= nextLivestockAuditTick;
        }
        return gameTick >= nextLivestockAuditTick;
    }

    void recordLivestockReconciliation(long gameTick, boolean complete) {
        initializeRuntimeSchedule(gameTick);
        if (domainState != null) {
            attemptedLivestockGeneration = domainState.getLivestockGeneration();
        }
        // Complete runs push the next audit 1200 ticks out; incomplete runs, or runs without
        // state, retry after 100 ticks.
        if (complete && domainState != null) {
            reconciledLivestockGeneration = domainState.getLivestockGeneration();
            nextLivestockAuditTick = gameTick
                    + 1200L;
        } else {
            nextLivestockAuditTick = gameTick + 100L;
        }
    }

    void invalidateInteractionSessions() {
        // Wraps to 0 instead of overflowing, then syncs only if the domain revision changed.
        interactionRevision = interactionRevision == Long.MAX_VALUE ? 0L : interactionRevision + 1L;
        markStateChanged(false);
    }

    void advanceManagementRevision() {
        // At Long.MAX_VALUE addExact throws ArithmeticException, leaving the revision unchanged
        // and nothing marked dirty.
        this.managementRevision = Math.addExact(managementRevision, 1L);
        markStateChanged(false);
    }

    /**
     * Replaces the canonical domain state after a completed service transaction.
     * The expected instance must still be present, and the pasture id, owner and
     * placer must stay the same.
     */
    boolean commitDomainState(PastureDomainState expected, PastureDomainState replacement) {
        // A stale expected instance, missing arguments or quarantine return false instead of
        // throwing; the comparison is by reference, not equals.
        if (expected == null || replacement == null || domainState != expected
                || quarantinedFutureData != null) {
            return false;
        }
        // validate runs before the identity check, and anything it throws leaves the current state
        // in place.
        replacement.validate();
        if (!expected.getPastureId().equals(replacement.getPastureId())
                || !expected.getOwnerId().equals(replacement.getOwnerId())
                || !expected.getPlacerId().equals(replacement.getPlacerId())) {
            throw new IllegalArgumentException("Pasture transaction cannot replace root identity.");
        }
        domainState = replacement;
        recoveryPastureId = replacement.getPastureId();
        return true;
    }

    /**
     * Commits an owner reassignment.  The replacement must encode exactly like the
     * expected state with only its owner identity changed.
     */
    boolean commitOwnerReassignment(PastureDomainState expected, PastureDomainState replacement) {
        if (expected == null || replacement == null || domainState != expected
                || quarantinedFutureData != null) {
            return false;
        }
        replacement.validate();
        try {
            // Builds the state the replacement should equal by applying only the new owner to
            // expected, then compares encoded bytes, so any other difference is rejected.
            PastureDomainState prepared = expected.withOwnerIdentity(replacement.getOwnerId());
            if (!Arrays.equals(PastureStateCodec.encode(prepared),
                    PastureStateCodec.encode(replacement))) {
                throw new IllegalArgumentException(
                        "A pasture owner reassignment cannot change non-owner state.");
            }
        } catch (IOException exception) {
            // An encoding failure is reported as an invalid argument and the current state stays
            // in place.
            throw new IllegalArgumentException(
                    "A pasture owner reassignment could not be validated.", exception);
        }
        domainState = replacement;
        recoveryPastureId = replacement.getPastureId();
        return true;
    }

    /** Stores the receiver UUID and marks the root changed when it differs. */
    void setReceiverId(@Nullable UUID value) {
        // Null-safe comparison: setting the same value, including null over null, neither dirties
        // nor syncs.
        if (value == null ? receiverId != null : !value.equals(receiverId)) {
            receiverId = value;
            markStateChanged(false);
        }
    }

    /**
     * Marks root data dirty and, on the server, sends a block update when forced
     * or when the domain revision changed since the last one.
     */
    void markStateChanged(boolean forceSync) {
        this.func_70296_d();
        if (field_145850_b != null && !field_145850_b.field_72995_K) {
            // Example: two unforced calls at domain revision 7 send one update, because the first
            // stores 7 in lastClientSyncRevision.
            long revision = domainState == null ? -1L : domainState.getRevision();
            if (forceSync || revision != lastClientSyncRevision) {
                lastClientSyncRevision = revision;
                BlockState state = this.func_195044_w();
                field_145850_b.func_184138_a(field_174879_c, state, state, 3);
            }
        }
    }

    @Override
    public void func_73660_a() {
        // Does nothing until initialized, so a root with an undecodable or quarantined state never
        // ticks.
        if (field_145850_b == null || field_145850_b.field_72995_K || !isInitialized()) {
            return;
        }
        PastureService.tickRoot(this);
    }

    @Override
    public CompoundNBT func_189515_b(CompoundNBT nbt) {
        super.func_189515_b(nbt);
        // writePastureData may return a different compound than nbt, so its result is what gets
        // returned.
        return writePastureData(nbt);
    }

    CompoundNBT writePastureData(CompoundNBT nbt) {
        if (quarantinedFutureData != null) {
            // Returns a copy of the stored compound instead of nbt, so keys the superclass just
            // wrote are replaced by the ones saved with that data.
            return quarantinedFutureData.func_74737_b();
        }
        nbt.func_74768_a("PastureRootSchema", NBT_SCHEMA);
        UUID id = getPastureId();
        if (id != null) {
            // Uses getPastureId, so the id is written even without domain state.
            nbt.func_186854_a("PastureId", id);
        }
        nbt.func_74778_a("Facing", facing.func_176742_j());
        if (receiverId != null) {
            nbt.func_186854_a("ReceiverId", receiverId);
        }
        nbt.func_74772_a("InteractionRevision", interactionRevision);
        nbt.func_74772_a("ManagementRevision", managementRevision);
        if (domainState != null) {
            try {
                nbt.func_74773_a("DomainState", PastureStateCodec.encode(domainState));
            } catch (IOException exception) {
                // Encoding failure aborts the save rather than writing a root without DomainState.
                throw new IllegalStateException("Could not encode pasture root.", exception);
            }
        }
        return nbt;
    }

    @Override
    public void func_230337_a_(BlockState state, CompoundNBT nbt) {
        super.func_230337_a_(state, nbt);
        readPastureData(nbt);
    }

    void readPastureData(CompoundNBT nbt) {
        // Fields are cleared first so nothing from a previous load survives a partial or failed
        // read.
        domainState = null;
        quarantinedFutureData = null;
        recoveryPastureId = readUuid(nbt, "PastureId");
        Direction saved = Direction.func_176739_a(nbt.func_74779_i("Facing"));
        // Unknown or vertical facings fall back to NORTH.
        facing = saved == null || !saved.func_176740_k().func_176722_c() ? Direction.NORTH : saved;
        receiverId = readUuid(nbt, "ReceiverId");
        // Missing or negative revisions read as 0.
        interactionRevision = nbt.func_150297_b("InteractionRevision", 99)
                ? Math.max(0L, nbt.func_74763_f("InteractionRevision"))
                : 0L;
        managementRevision = nbt.func_150297_b("ManagementRevision", 99)
                ? Math.max(0L, nbt.func_74763_f("ManagementRevision"))
                : 0L;
        // Clearing the sync marker makes the next unforced markStateChanged with a real revision
        // send an update.
        lastClientSyncRevision = -1L;
        resetRuntimeMaintenance();

        // A missing schema reads as 0 and is decoded like the current one.
        int schema = nbt.func_150297_b("PastureRootSchema", 99)
                ? nbt.func_74762_e("PastureRootSchema")
                : 0;
        if (schema > NBT_SCHEMA) {
            // The copy includes the root fields already read above, but the domain state stays
            // null, so the root reports uninitialized and quarantined.
            quarantinedFutureData = nbt.func_74737_b();
            return;
        }
        // A negative schema keeps the root fields but skips DomainState.
        if (schema < 0) {
            return;
        }

        // Decoding is attempted when DomainState is absent or has the expected tag type; a present
        // entry of another type leaves the domain state null.
        if (!nbt.func_74764_b("DomainState") || nbt.func_150297_b("DomainState", 7)) {
            try {
                byte[] bytes = nbt.func_74770_j("DomainState");
                PastureDomainState decoded = bytes.length == 0 ? null : PastureStateCodec.decode(bytes);
                // Example: saved PastureId A with decoded state for B is rejected, keeping null
                // state and id A.
                if (decoded != null && recoveryPastureId != null
                        && !recoveryPastureId.equals(decoded.getPastureId())) {
                    return;
                }
                domainState = decoded;
                if (decoded != null) {
                    recoveryPastureId = decoded.getPastureId();
                }
            } catch (IOException | RuntimeException ignored) {
                // Any decode failure leaves the root uninitialized while recoveryPastureId keeps
                // the saved id.
                domainState = null;
            }
        }
    }

    @Nullable private static UUID readUuid(CompoundNBT nbt, String key) {
        try {
            // A malformed UUID entry yields null rather than failing the whole read.
            return nbt.func_186855_b(key) ? nbt.func_186857_a(key) : null;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    private void resetRuntimeMaintenance() {
        // Leaves the index snapshot stale, recovery pending and the schedule unseeded until the
        // next due-check.
        lastPersistedIndexRevision = -1L;
        lastPersistedReceiverId = null;
        runtimeRecoveryPending = true;
        runtimeScheduleInitialized = false;
        nextReceiverValidationTick = 0L;
        nextReceiverDuplicateAuditTick = 0L;
        nextLivestockAuditTick = 0L;
        reconciledLivestockGeneration = -1L;
        attemptedLivestockGeneration = -1L;
    }

    private void initializeRuntimeSchedule(long gameTick) {
        if (runtimeScheduleInitialized) {
            return;
        }
        UUID id = getPastureId();
        // First due ticks come from PasturePerformancePolicy.initialDelay with the pasture id and
        // 20 or 200; receiver validation gets 20, the two audits 200.
        nextReceiverValidationTick = gameTick
                + PasturePerformancePolicy.initialDelay(id, 20L);
        nextReceiverDuplicateAuditTick = gameTick
                + PasturePerformancePolicy.initialDelay(id, 200L);
        nextLivestockAuditTick = gameTick
                + PasturePerformancePolicy.initialDelay(id, 200L);
        runtimeScheduleInitialized = true;
    }

    @Override
    public CompoundNBT func_189517_E_() {
        // The update tag is the full save output, so clients receive the encoded domain state as
        // well.
        return func_189515_b(new CompoundNBT());
    }

    @Override
    public void handleUpdateTag(BlockState state, CompoundNBT tag) {
        // Clients apply it through the normal read path, which also resets their runtime fields.
        func_230337_a_(state, tag);
    }

    @Override
    public SUpdateTileEntityPacket func_189518_D_() {
        return new SUpdateTileEntityPacket(field_174879_c, 0, func_189517_E_());
    }

    @Override
    public void onDataPacket(NetworkManager net, SUpdateTileEntityPacket packet) {
        handleUpdateTag(this.func_195044_w(), packet.func_148857_g());
    }

    // Render bounds cover the whole pasture footprint, grown by two blocks.
    @Override
    public AxisAlignedBB getRenderBoundingBox() {
        return PastureFootprint.sceneBounds(field_174879_c, facing).func_186662_g(2.0D);
    }

    @Override
    public double func_145833_n() {
        // Squared render distance: 192 blocks.
        return 36864.0D;
    }
}
