/*
 * Holds the server-side root of a mining facility: a MiningFacilityDomainState plus facing,
 * receiver, two session counters and an index-snapshot flag, persisted to NBT and mirrored to
 * clients through update tags and packets. Callers read the live state through state(), build a
 * replacement and swap it in with commitDomainState or commitOwnerReassignment, which compare by
 * reference, then record the change with markStateChanged or markDomainStateChangedDeferred.
 * Loading never accepts partial data: a newer schema is kept verbatim and written back unchanged,
 * while malformed fields or an undecodable state leave the root uninitialized and are reported
 * through StructureLifecycleAudit. Only initialized roots on the server tick, and they delegate to
 * MiningFacilityService.tickRoot.
 */
package net.mcreator.iceeramen.systems.facilities;

import java.io.IOException;
import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.structures.StructureLifecycleAudit;
import net.minecraft.block.BlockState;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.NetworkManager;
import net.minecraft.network.play.server.SUpdateTileEntityPacket;
import net.minecraft.tileentity.ITickableTileEntity;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.Direction;
import net.minecraft.util.math.AxisAlignedBB;

public final class MiningFacilityTileEntity extends TileEntity implements ITickableTileEntity {
    /**
     * Root layout version written as FacilityRootSchema; a loaded tag with a larger value is
     * quarantined, and a tag with no schema key reads as 0 and loads normally.
     */
    private static final int NBT_SCHEMA = 1;

    private MiningFacilityDomainState domainState;
    /**
     * Facility id that survives while domainState is null, so saves and audits of a root that
     * failed to load still carry the id read from its tag.
     */
    private UUID recoveryFacilityId;
    private Direction facing = Direction.NORTH;
    private UUID receiverId;
    private long interactionRevision;
    private long managementRevision;
    /**
     * Domain revision last pushed to clients; -1 matches an uninitialized root, so
     * markStateChanged only sends again when the revision moves or a sync is forced. It is reset
     * to -1 on every load.
     */
    private long lastClientSyncRevision = -1L;
    private boolean indexSnapshotPending;
    /**
     * Entire tag of a root saved with a newer schema; while set, the root stays uninitialized,
     * refuses initialize and both commits, and is written back unchanged.
     */
    private CompoundNBT quarantinedFutureData;

    public MiningFacilityTileEntity() {
        super(MiningFacilityContent.FACILITY_TILE);
    }

    /**
     * Rejects quarantined roots so newer data is not overwritten, and throws unless facing lies on
     * a horizontal axis. Both counters restart at 0 and the client sync is forced, so clients get
     * the new root even if its revision equals the last one sent.
     */
    public void initialize(final MiningFacilityDomainState state, final Direction facing) {
        if (this.quarantinedFutureData != null) {
            throw new IllegalStateException("A future-version mining facility root cannot be initialized by an older server.");
        }
        if (state == null || facing == null || !facing.func_176740_k().func_176722_c()) {
            throw new IllegalArgumentException("Facility root initialization requires state and horizontal facing.");
        }
        this.domainState = state;
        this.recoveryFacilityId = state.getFacilityId();
        this.facing = facing;
        this.receiverId = null;
        this.interactionRevision = 0L;
        this.managementRevision = 0L;
        this.indexSnapshotPending = false;
        this.markStateChanged(true);
    }

    public boolean isInitialized() {
        return this.domainState != null;
    }

    public boolean isQuarantined() {
        return this.quarantinedFutureData != null;
    }

    /**
     * Returns a copy for read-only callers; a copy can never serve as the expected argument of the
     * commit methods, which compare against the live instance by reference.
     */
    @Nullable public MiningFacilityDomainState snapshot() {
        return this.domainState == null ? null : this.domainState.copy();
    }

    /**
     * Live instance, throwing when uninitialized; this is the reference the commit methods need as
     * their expected argument.
     */
    MiningFacilityDomainState state() {
        if (this.domainState == null) {
            throw new IllegalStateException("Mining facility root is uninitialized.");
        }
        return this.domainState;
    }

    public MiningFacilityResource getResource() { return this.domainState == null ? null : this.domainState.getResource(); }
    /**
     * Falls back to recoveryFacilityId, so the id is still reported after a failed load.
     */
    @Nullable public UUID getFacilityId() { return this.domainState == null ? this.recoveryFacilityId : this.domainState.getFacilityId(); }
    public String getOwnerId() { return this.domainState == null ? "" : this.domainState.getOwnerVillageId(); }
    public Direction getFacing() { return this.facing; }
    @Nullable public UUID getReceiverId() { return this.receiverId; }
    public long getInteractionRevision() { return this.interactionRevision; }
    public long getManagementRevision() { return this.managementRevision; }

    /**
     * Wraps from Long.MAX_VALUE to 0 instead of overflowing. markStateChanged(false) only sends a
     * client update if the domain revision moved since the last sync, so the new counter may reach
     * clients only with a later update.
     */
    void invalidateInteractionSessions() {
        // Bumping the revision stales interaction sessions opened earlier.
        this.interactionRevision = this.interactionRevision == Long.MAX_VALUE
                ? 0L : this.interactionRevision + 1L;
        this.markStateChanged(false);
    }

    /**
     * Marks a management-surface transition, even when the domain state
     * itself has not changed.
     */
    void advanceManagementRevision() {
        // Unlike the interaction counter this one does not wrap: Math.addExact throws
        // ArithmeticException once it is at Long.MAX_VALUE.
        this.managementRevision = Math.addExact(this.managementRevision, 1L);
        this.markStateChanged(false);
    }

    /**
     * Compare-and-swap: returns false without change when either argument is null, the live state
     * is no longer the same object as expected, or the root is quarantined. Neither commit method
     * marks the tile dirty or syncs clients; that is left to the caller.
     */
    boolean commitDomainState(final MiningFacilityDomainState expected,
            final MiningFacilityDomainState replacement) {
        if (expected == null || replacement == null || this.domainState != expected
                || this.quarantinedFutureData != null) {
            return false;
        }
        // Validation runs before the identity check, so an invalid replacement throws even when
        // its identity matches.
        replacement.validate();
        // Facility id, owner village, placer and resource must all match; a mismatch throws,
        // unlike the plain false returned for a stale expected state.
        if (!expected.getFacilityId().equals(replacement.getFacilityId())
                || !expected.getOwnerVillageId().equals(replacement.getOwnerVillageId())
                || !expected.getPlacerId().equals(replacement.getPlacerId())
                || expected.getResource() != replacement.getResource()) {
            throw new IllegalArgumentException("A facility transaction cannot replace the root identity.");
        }
        this.domainState = replacement;
        // Keeps the fallback id in step so a later save or failed load still has it.
        this.recoveryFacilityId = replacement.getFacilityId();
        return true;
    }

    /**
     * Like commitDomainState, but the owner village may change while the
     * facility identity, resource and tier stay fixed.
     */
    boolean commitOwnerReassignment(final MiningFacilityDomainState expected,
            final MiningFacilityDomainState replacement) {
        if (expected == null || replacement == null || this.domainState != expected
                || this.quarantinedFutureData != null) {
            return false;
        }
        replacement.validate();
        // Owner village is left out of this check, while tier and tier epoch, which
        // commitDomainState does not compare, must match.
        if (!expected.getFacilityId().equals(replacement.getFacilityId())
                || !expected.getPlacerId().equals(replacement.getPlacerId())
                || expected.getResource() != replacement.getResource()
                || expected.getTier() != replacement.getTier()
                || expected.getTierEpoch() != replacement.getTierEpoch()) {
            throw new IllegalArgumentException(
                    "A facility owner reassignment cannot change facility identity or tier.");
        }
        this.domainState = replacement;
        this.recoveryFacilityId = replacement.getFacilityId();
        return true;
    }

    void setReceiverId(@Nullable final UUID receiverId) {
        // Null-safe equality: setting the same receiver, including null over null, returns before
        // marking the tile dirty.
        if (receiverId == null ? this.receiverId == null : receiverId.equals(this.receiverId)) {
            return;
        }
        this.receiverId = receiverId;
        this.markStateChanged(false);
    }

    /**
     * Always marks the tile dirty; on the client or with no world it stops there. On the server it
     * sends a block update only when forced or when the domain revision differs from the last one
     * sent: last sent 7, now 7, not forced, nothing is sent; now 8, it is sent and 8 recorded.
     */
    void markStateChanged(final boolean forceClientSync) {
        this.func_70296_d();
        if (this.field_145850_b == null || this.field_145850_b.field_72995_K) {
            return;
        }
        final long revision = this.domainState == null ? -1L : this.domainState.getRevision();
        if (forceClientSync || revision != this.lastClientSyncRevision) {
            this.lastClientSyncRevision = revision;
            final BlockState state = this.func_195044_w();
            this.field_145850_b.func_184138_a(this.field_174879_c, state, state, 3);
        }
    }

    /**
     * Marks the tile dirty and flags the index snapshot as pending, without
     * sending a client update.
     */
    void markDomainStateChangedDeferred() {
        this.indexSnapshotPending = true;
        this.func_70296_d();
    }

    boolean isIndexSnapshotPending() {
        return this.indexSnapshotPending;
    }

    /**
     * Returns early when nothing is pending, so a redundant call does not mark the tile dirty
     * again.
     */
    void markIndexSnapshotPersisted() {
        if (!this.indexSnapshotPending) {
            return;
        }
        this.indexSnapshotPending = false;
        this.func_70296_d();
    }

    @Override
    public void func_73660_a() {
        // Quarantined or failed roots stay uninitialized and so never tick; client copies never
        // tick either.
        if (this.field_145850_b != null && !this.field_145850_b.field_72995_K && this.isInitialized()) {
            MiningFacilityService.tickRoot(this);
        }
    }

    @Override
    public CompoundNBT func_189515_b(final CompoundNBT nbt) {
        super.func_189515_b(nbt);
        return this.writeFacilityData(nbt);
    }

    CompoundNBT writeFacilityData(final CompoundNBT nbt) {
        // The stored tag replaces the one passed in, including the base fields just written; when
        // loaded through the load override it is the whole tag, so it carries its own.
        if (this.quarantinedFutureData != null) {
            return this.quarantinedFutureData.func_74737_b();
        }
        nbt.func_74768_a("FacilityRootSchema", NBT_SCHEMA);
        // Uses the fallback id, so an uninitialized root re-saves the id it was loaded with and
        // the next load can still match a state against it.
        final UUID facilityId = this.getFacilityId();
        if (facilityId != null) {
            nbt.func_186854_a("FacilityId", facilityId);
        }
        nbt.func_74778_a("Facing", this.facing.func_176742_j());
        if (this.receiverId != null) {
            nbt.func_186854_a("ReceiverId", this.receiverId);
        }
        nbt.func_74772_a("InteractionRevision", this.interactionRevision);
        nbt.func_74772_a("ManagementRevision", this.managementRevision);
        nbt.func_74757_a("IndexSnapshotPending", this.indexSnapshotPending);
        // An uninitialized root omits DomainState; on reload the missing key reads as an empty
        // byte array, decodes to null and is audited as missing.
        if (this.domainState != null) {
            try {
                nbt.func_74773_a("DomainState", MiningFacilityStateCodec.encode(this.domainState));
            } catch (final IOException exception) {
                // Encoding failure is rethrown unchecked, aborting the save rather than writing a
                // tag without its state.
                throw new IllegalStateException("Could not encode mining facility root state.", exception);
            }
        }
        return nbt;
    }

    @Override
    public void func_230337_a_(final BlockState state, final CompoundNBT nbt) {
        super.func_230337_a_(state, nbt);
        this.readFacilityData(nbt);
    }

    /**
     * Does not call the super read. An invalid root never exposes a previously
     * loaded in-memory state.
     */
    void readFacilityData(final CompoundNBT nbt) {
        this.domainState = null;
        this.quarantinedFutureData = null;
        // These fields are read before the schema check, so even a quarantined or rejected root
        // keeps the id, facing, receiver and counters from its tag.
        this.recoveryFacilityId = readUuidSafely(nbt, "FacilityId");
        // A missing, unknown or vertical facing falls back to NORTH here; an unknown name is still
        // flagged further down as an invalid key.
        final Direction savedFacing = Direction.func_176739_a(nbt.func_74779_i("Facing"));
        this.facing = savedFacing == null || !savedFacing.func_176740_k().func_176722_c()
                ? Direction.NORTH : savedFacing;
        this.receiverId = readUuidSafely(nbt, "ReceiverId");
        // Negative stored counters are clamped to 0; wrong-typed ones read as 0 and are flagged
        // below.
        this.interactionRevision = nbt.func_150297_b("InteractionRevision", 99)
                ? Math.max(0L, nbt.func_74763_f("InteractionRevision")) : 0L;
        this.managementRevision = nbt.func_150297_b("ManagementRevision", 99)
                ? Math.max(0L, nbt.func_74763_f("ManagementRevision")) : 0L;
        this.indexSnapshotPending = nbt.func_150297_b("IndexSnapshotPending", 1)
                && nbt.func_74767_n("IndexSnapshotPending");
        // Reset so the next markStateChanged compares against no prior sync.
        this.lastClientSyncRevision = -1L;

        // A missing schema key reads as 0, which passes both checks below and loads as current
        // data; a present key of the wrong type becomes -1 and is rejected as malformed. Example:
        // 2 is quarantined, 0 or 1 loads, -3 or a string value is malformed.
        final boolean schemaKeyPresent = nbt.func_74764_b("FacilityRootSchema");
        final boolean schemaKeyIsNumeric = !schemaKeyPresent || nbt.func_150297_b("FacilityRootSchema", 99);
        final int schema = schemaKeyIsNumeric ? nbt.func_74762_e("FacilityRootSchema") : -1;
        if (schema > NBT_SCHEMA) {
            // Keep the whole root untouched so a newer version can still load
            // it; writes return this copy unchanged.
            this.quarantinedFutureData = nbt.func_74737_b();
            this.auditHidden("future_tile_schema",
                    "schema=" + schema + " supported=" + NBT_SCHEMA, null);
            return;
        }
        if (schema < 0) {
            this.auditHidden("malformed_tile_schema", "schema=" + schema, null);
            return;
        }

        // Each optional key may be absent, but a present one must parse and carry its expected tag
        // type; a present but unreadable UUID shows up here as a null field. A vertical facing
        // name passes this check, having already been replaced by NORTH.
        final boolean invalidKnownKey = nbt.func_74764_b("FacilityId") && this.recoveryFacilityId == null
                || nbt.func_74764_b("ReceiverId") && this.receiverId == null
                || nbt.func_150297_b("Facing", 8) && Direction.func_176739_a(nbt.func_74779_i("Facing")) == null
                || nbt.func_74764_b("InteractionRevision") && !nbt.func_150297_b("InteractionRevision", 99)
                || nbt.func_74764_b("ManagementRevision") && !nbt.func_150297_b("ManagementRevision", 99)
                || nbt.func_74764_b("IndexSnapshotPending") && !nbt.func_150297_b("IndexSnapshotPending", 1)
                || nbt.func_74764_b("DomainState") && !nbt.func_150297_b("DomainState", 7);
        if (invalidKnownKey) {
            // Leave the root uninitialized rather than trusting partially
            // valid fields.
            this.auditHidden("invalid_tile_fields", "schema=" + schema + " keys=" + nbt.func_150296_c(), null);
            return;
        }
        // After the check above, DomainState is either absent, giving an empty array, or a byte
        // array.
        final byte[] encoded = nbt.func_74770_j("DomainState");
        try {
            final MiningFacilityDomainState decoded = encoded.length == 0
                    ? null : MiningFacilityStateCodec.decode(encoded);
            // A decoded state whose id disagrees with the saved FacilityId is rejected, leaving
            // the root uninitialized with the tag's id kept as fallback.
            if (decoded != null && this.recoveryFacilityId != null
                    && !this.recoveryFacilityId.equals(decoded.getFacilityId())) {
                this.auditHidden("tile_identity_mismatch",
                        "decodedId=" + decoded.getFacilityId(), null);
                return;
            }
            this.domainState = decoded;
            if (decoded != null) {
                this.recoveryFacilityId = decoded.getFacilityId();
            } else {
                this.auditHidden("missing_tile_domain_state", "encodedBytes=" + encoded.length, null);
            }
        } catch (final IOException | RuntimeException exception) {
            this.domainState = null;
            this.auditHidden("tile_domain_decode_failed", "encodedBytes=" + encoded.length, exception);
        }
    }

    /**
     * Records the unload with the current identity and whether the root is initialized or
     * quarantined, before the base class runs.
     */
    @Override public void onChunkUnloaded() {
        StructureLifecycleAudit.record(this.field_145850_b, StructureLifecycleAudit.Event.CHUNK_UNLOADED,
                "root_tile_chunk_unloaded", "mining_facility", this.getFacilityId(),
                this.getResource() == null ? "unknown_resource" : this.getResource().getSerializedName(),
                this.getOwnerId(), this.field_174879_c, this.facing, null, null, null,
                "initialized=" + this.isInitialized() + " quarantined=" + this.isQuarantined()
                        + " revision=" + (this.domainState == null ? -1L : this.domainState.getRevision()));
        super.onChunkUnloaded();
    }

    /**
     * Every caller is inside readFacilityData with domainState null, so the subtype is always
     * unknown_resource and the owner empty, while the id comes from the fallback field.
     */
    private void auditHidden(final String reason, final String detail, @Nullable final Throwable failure) {
        final String subtype = this.getResource() == null ? "unknown_resource"
                : this.getResource().getSerializedName();
        if (failure == null) {
            StructureLifecycleAudit.record(this.field_145850_b, StructureLifecycleAudit.Event.HIDDEN, reason,
                    "mining_facility", this.getFacilityId(), subtype, this.getOwnerId(), this.field_174879_c,
                    this.facing, null, null, null, detail);
        } else {
            StructureLifecycleAudit.recordFailure(this.field_145850_b, StructureLifecycleAudit.Event.HIDDEN, reason,
                    "mining_facility", this.getFacilityId(), subtype, this.getOwnerId(), this.field_174879_c,
                    this.facing, null, null, detail, failure);
        }
    }

    /**
     * Absent and unreadable keys both give null; callers tell them apart by checking the key
     * separately.
     */
    @Nullable private static UUID readUuidSafely(final CompoundNBT nbt, final String key) {
        try {
            return nbt.func_186855_b(key) ? nbt.func_186857_a(key) : null;
        } catch (final RuntimeException exception) {
            return null;
        }
    }

    @Override
    public CompoundNBT func_189517_E_() {
        return this.func_189515_b(new CompoundNBT());
    }

    @Override
    public void handleUpdateTag(final BlockState state, final CompoundNBT tag) {
        // Never let an older server revision overwrite the client's current
        // state.
        if (this.isOlderClientUpdate(tag)) {
            return;
        }
        this.func_230337_a_(state, tag);
    }

    /**
     * Only a client that already holds a state can reject; a tag for another facility, without a
     * usable DomainState, or that fails to decode returns false and is loaded normally. Example
     * with local revision 10, raid generation 3: incoming 9 is ignored, incoming 11 with
     * generation 2 is ignored, incoming 10 with generation 3 is applied.
     */
    private boolean isOlderClientUpdate(final CompoundNBT tag) {
        if (this.field_145850_b == null || !this.field_145850_b.field_72995_K || this.domainState == null || tag == null) return false;
        final UUID advertisedId = readUuidSafely(tag, "FacilityId");
        if (!this.domainState.getFacilityId().equals(advertisedId)
                || !tag.func_150297_b("DomainState", 7)) return false;
        try {
            final byte[] encoded = tag.func_74770_j("DomainState");
            final MiningFacilityDomainState incoming = encoded.length == 0
                    ? null : MiningFacilityStateCodec.decode(encoded);
            if (incoming == null || !advertisedId.equals(incoming.getFacilityId())) return false;
            // Older revisions or raid generations are ignored; equal revisions
            // are accepted.
            return incoming.getRevision() < this.domainState.getRevision()
                    || incoming.getRaidState().getRaidGeneration()
                    < this.domainState.getRaidState().getRaidGeneration();
        } catch (final IOException | RuntimeException ignored) {
            return false;
        }
    }

    @Override
    public SUpdateTileEntityPacket func_189518_D_() {
        return new SUpdateTileEntityPacket(this.field_174879_c, 0, this.func_189517_E_());
    }

    @Override
    public void onDataPacket(final NetworkManager networkManager, final SUpdateTileEntityPacket packet) {
        // Routed through handleUpdateTag so packets get the same stale-revision check as update
        // tags.
        this.handleUpdateTag(this.func_195044_w(), packet.func_148857_g());
    }

    @Override
    public AxisAlignedBB getRenderBoundingBox() {
        // Without a resource the default box is used; otherwise the facility's interaction bounds
        // are grown by 2 blocks in every direction.
        final MiningFacilityResource resource = this.getResource();
        return resource == null
                ? super.getRenderBoundingBox()
                : MiningFacilityFootprint.interactionBounds(resource, this.field_174879_c, this.facing).func_186662_g(2.0D);
    }

    /**
     * A distance of 192 blocks, squared because it is compared against squared distances.
     */
    @Override public double func_145833_n() { return 192.0D * 192.0D; }
}
