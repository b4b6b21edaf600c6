/*
 * Holds the durable root of one pasture in a tile: the decoded domain state, a recovery copy of
 * the pasture id, facing, receiver id and two revision counters, plus runtime-only maintenance
 * bookkeeping that initialize and every read reset. Package-local transactions swap the state
 * through compare-and-set commits that refuse identity changes, and markStateChanged sends a
 * client sync only when the state revision moves or a caller forces it. Server ticks hand off to
 * PastureService.tickRoot, which can use the due-check methods to pace receiver and livestock
 * maintenance. Saved data with a newer schema is quarantined, written back exactly as read, and
 * refused by both commit methods.
 */
package net.mcreator.iceeramen.systems.pasture;

import java.io.IOException;
import java.util.Arrays;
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

/**
 * Persisted root for a pasture.
 *
 * <p>The tile stores identity, facing, the current receiver reference, and a
 * single versioned pasture state. A future tile schema is kept as an exact
 * copy instead of being coerced into the recognized model.</p>
 */
public final class PastureTileEntity extends TileEntity implements ITickableTileEntity {
	/**
	 * Written as PastureRootSchema; a saved value above this quarantines the tile on read.
	 */
	private static final int NBT_SCHEMA = 1;

	/**
	 * Null until initialize or a successful decode; while null the tile does not tick and the
	 * getters fall back to recoveryPastureId or an empty owner.
	 */
	private PastureDomainState domainState;
	/**
	 * Survives a rejected or undecodable DomainState so the root can still report which pasture it
	 * belongs to.
	 */
	private UUID recoveryPastureId;
	private Direction facing = Direction.NORTH;
	private UUID receiverId;
	private long interactionRevision;
	private long managementRevision;
	/**
	 * Starts at -1, the same value markStateChanged uses for a null state, so a stateless root
	 * sends no sync unless forced.
	 */
	private long lastClientSyncRevision = -1L;
	private long lastPersistedIndexRevision = -1L;
	private UUID lastPersistedReceiverId;
	private boolean indexSnapshotPending;
	/**
	 * True after every reset, so each newly initialized or loaded root needs
	 * completeRuntimeRecovery before it counts as recovered.
	 */
	private boolean runtimeRecoveryPending = true;
	private boolean runtimeScheduleInitialized;
	private long nextReceiverValidationTick;
	private long nextReceiverDuplicateAuditTick;
	private long nextLivestockAuditTick;
	private long reconciledLivestockGeneration = -1L;
	private long attemptedLivestockGeneration = -1L;
	private CompoundNBT quarantinedFutureData;

	public PastureTileEntity() {
		super(PastureContent.PASTURE_TILE);
	}

	/**
	 * Rejected on a quarantined root; otherwise clears the receiver, both revisions and the
	 * pending index flag, resets maintenance and forces a client sync.
	 */
	public void initialize(PastureDomainState state, Direction facing) {
		if (quarantinedFutureData != null) {
			throw new IllegalStateException("A future pasture root is read-only.");
		}
		if (state == null || facing == null || !facing.func_176740_k().func_176722_c()) {
			throw new IllegalArgumentException("Pasture root requires state and horizontal facing.");
		}
		this.domainState = state;
		this.recoveryPastureId = state.getPastureId();
		this.facing = facing;
		receiverId = null;
		interactionRevision = 0L;
		managementRevision = 0L;
		indexSnapshotPending = false;
		resetRuntimeMaintenance();
		markStateChanged(true);
	}

	public boolean isInitialized() {
		return domainState != null;
	}

	public boolean isQuarantined() {
		return quarantinedFutureData != null;
	}

	@Nullable
	public PastureDomainState snapshot() {
		// Returns domainState.copy() rather than the live object, or null before initialization.
		return domainState == null ? null : domainState.copy();
	}

	/** Package-local read access for transactions inside this service boundary. */
	PastureDomainState state() {
		if (domainState == null) {
			throw new IllegalStateException("Pasture root is uninitialized.");
		}
		return domainState;
	}

	@Nullable
	public UUID getPastureId() {
		// Falls back to the saved id so quarantined or undecodable roots still report their
		// identity.
		return domainState == null ? recoveryPastureId : domainState.getPastureId();
	}

	@Nullable
	public UUID getFacilityId() {
		return getPastureId();
	}

	public String getOwnerId() {
		return domainState == null ? "" : domainState.getOwnerId();
	}

	public Direction getFacing() {
		return facing;
	}

	@Nullable
	public UUID getReceiverId() {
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

	/** Marks the runtime recovery of this root as done. */
	void completeRuntimeRecovery() {
		runtimeRecoveryPending = false;
	}

	boolean isIndexSnapshotCurrent() {
		// False after any reset until recordIndexSnapshotPersisted runs, because the
		// last-persisted revision is -1 and the receiver is null; changing the state revision or
		// receiver makes it false again.
		return domainState != null
				&& lastPersistedIndexRevision == domainState.getRevision()
				&& (receiverId == null
						? lastPersistedReceiverId == null
						: receiverId.equals(lastPersistedReceiverId));
	}

	/**
	 * Records the revision and receiver of the saved index copy and clears the
	 * pending flag once that copy exists.
	 */
	void recordIndexSnapshotPersisted() {
		if (domainState == null) {
			return;
		}
		lastPersistedIndexRevision = domainState.getRevision();
		lastPersistedReceiverId = receiverId;
		// func_70296_d runs only when the flag actually clears, so the next save stores
		// IndexSnapshotPending as false.
		if (indexSnapshotPending) {
			indexSnapshotPending = false;
			func_70296_d();
		}
	}

	/**
	 * Marks a revision whose index copy is left to the next save of this tile
	 * rather than written right away.
	 */
	void markDomainStateChangedDeferred() {
		// The flag is itself saved, so a deferred index copy is still pending after a reload.
		indexSnapshotPending = true;
		func_70296_d();
	}

	boolean isIndexSnapshotPending() {
		return indexSnapshotPending;
	}

	/**
	 * Once due, these methods advance the next boundary even when the caller
	 * does nothing with the result.
	 */
	boolean isReceiverValidationDue(long gameTick) {
		// The first call seeds the staggered schedule from this tick; once due at tick t the next
		// boundary is t + 100, so a caller that ignores a true result waits until then.
		initializeRuntimeSchedule(gameTick);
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
		// Duplicate audits repeat every 1200 ticks after each due result.
		nextReceiverDuplicateAuditTick = gameTick + 1200L;
		return true;
	}

	/** Postpones the next receiver validation without changing durable state. */
	void deferReceiverValidation(long gameTick) {
		// Does not seed the schedule, so if called before the first due-check, that check's
		// initial delay overwrites this value.
		nextReceiverValidationTick = gameTick + 100L;
	}

	boolean isLivestockReconciliationDue(long gameTick) {
		initializeRuntimeSchedule(gameTick);
		if (domainState == null) {
			return false;
		}
		long generation = domainState.getLivestockGeneration();
		// A generation never attempted is due at once; an attempted but unreconciled one waits for
		// the retry tick. Example: generation 5, attempt recorded incomplete at tick 300, so
		// attempted is 5, next is 400, and it is due again at 400.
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
		// A complete pass backs off to 1200 ticks; an incomplete pass, or a null state, retries
		// after 100.
		if (complete && domainState != null) {
			reconciledLivestockGeneration = domainState.getLivestockGeneration();
			nextLivestockAuditTick = gameTick + 1200L;
		} else {
			nextLivestockAuditTick = gameTick + 100L;
		}
	}

	/** Invalidates prior client observations without changing durable state. */
	void invalidateInteractionSessions() {
		// Wraps to 0 at Long.MAX_VALUE instead of overflowing, so this counter never throws.
		interactionRevision = interactionRevision == Long.MAX_VALUE
				? 0L : interactionRevision + 1L;
		markStateChanged(false);
	}

	/** Advances the management snapshot boundary. */
	void advanceManagementRevision() {
		// Unlike interactionRevision, overflow here throws ArithmeticException.
		managementRevision = Math.addExact(managementRevision, 1L);
		markStateChanged(false);
	}

	boolean commitDomainState(PastureDomainState expected, PastureDomainState replacement) {
		// Compares by reference, so a caller holding a stale expected state gets false rather than
		// an exception; quarantined roots also return false.
		if (expected == null || replacement == null
				|| domainState != expected || quarantinedFutureData != null) {
			return false;
		}
		replacement.validate();
		// Pasture, owner and placer ids must match; a change throws after validate has run, and
		// the state is left untouched.
		if (!expected.getPastureId().equals(replacement.getPastureId())
				|| !expected.getOwnerId().equals(replacement.getOwnerId())
				|| !expected.getPlacerId().equals(replacement.getPlacerId())) {
			throw new IllegalArgumentException("Pasture transaction cannot replace root identity.");
		}
		// Neither commit calls markStateChanged or func_70296_d itself.
		domainState = replacement;
		recoveryPastureId = replacement.getPastureId();
		return true;
	}

	/** Owner reassignment may change only the owner identity of the state. */
	boolean commitOwnerReassignment(PastureDomainState expected, PastureDomainState replacement) {
		if (expected == null || replacement == null
				|| domainState != expected || quarantinedFutureData != null) {
			return false;
		}
		replacement.validate();
		try {
			// Rebuilds the expected state with only the new owner and compares encoded bytes, so
			// any other difference in the replacement is rejected.
			PastureDomainState prepared = expected.withOwnerIdentity(replacement.getOwnerId());
			if (!Arrays.equals(PastureStateCodec.encode(prepared),
					PastureStateCodec.encode(replacement))) {
				throw new IllegalArgumentException(
						"A pasture owner reassignment cannot change non-owner state.");
			}
		} catch (IOException exception) {
			throw new IllegalArgumentException(
					"A pasture owner reassignment could not be validated.", exception);
		}
		domainState = replacement;
		recoveryPastureId = replacement.getPastureId();
		return true;
	}

	void setReceiverId(@Nullable UUID value) {
		// Null-safe comparison; setting the same value marks nothing and sends no sync.
		if (value == null ? receiverId != null : !value.equals(receiverId)) {
			receiverId = value;
			markStateChanged(false);
		}
	}

	void markStateChanged(boolean forceSync) {
		func_70296_d();
		// Without a world or on the client, only func_70296_d runs and no block update is sent.
		if (field_145850_b == null || field_145850_b.field_72995_K) {
			return;
		}
		long revision = domainState == null ? -1L : domainState.getRevision();
		// Example: revision 7 already synced as 7 sends nothing unless forceSync; revision 8 sends
		// and records 8.
		if (forceSync || revision != lastClientSyncRevision) {
			lastClientSyncRevision = revision;
			BlockState state = func_195044_w();
			field_145850_b.func_184138_a(field_174879_c, state, state, 3);
		}
	}

	@Override
	public void func_73660_a() {
		// Ticks only on the server and only once a domain state exists.
		if (field_145850_b == null || field_145850_b.field_72995_K || !isInitialized()) {
			return;
		}
		PastureService.tickRoot(this);
	}

	@Override
	public CompoundNBT func_189515_b(CompoundNBT nbt) {
		super.func_189515_b(nbt);
		return writePastureData(nbt);
	}

	CompoundNBT writePastureData(CompoundNBT nbt) {
		if (quarantinedFutureData != null) {
			// Ignores nbt, including anything super.func_189515_b wrote, and returns a copy of the
			// tag exactly as it was read.
			return quarantinedFutureData.func_74737_b();
		}
		nbt.func_74768_a("PastureRootSchema", NBT_SCHEMA);
		UUID id = getPastureId();
		// Written from recoveryPastureId as well, so a root whose state failed to decode keeps its
		// id across saves.
		if (id != null) {
			nbt.func_186854_a("PastureId", id);
		}
		nbt.func_74778_a("Facing", facing.func_176742_j());
		if (receiverId != null) {
			nbt.func_186854_a("ReceiverId", receiverId);
		}
		nbt.func_74772_a("InteractionRevision", interactionRevision);
		nbt.func_74772_a("ManagementRevision", managementRevision);
		nbt.func_74757_a("IndexSnapshotPending", indexSnapshotPending);
		if (domainState != null) {
			try {
				// An encoding failure throws, failing the save instead of writing a root without
				// state.
				nbt.func_74773_a("DomainState", PastureStateCodec.encode(domainState));
			} catch (IOException exception) {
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
		// Cleared first so every early return below leaves no state and no quarantine from a
		// previous read.
		domainState = null;
		quarantinedFutureData = null;
		// Keep the saved identity separate from the decoded state so that a
		// rejected future or malformed DomainState does not erase it.
		recoveryPastureId = readUuid(nbt, "PastureId");
		// Missing, unknown or vertical facing falls back to NORTH.
		Direction saved = Direction.func_176739_a(nbt.func_74779_i("Facing"));
		facing = saved != null && saved.func_176740_k().func_176722_c()
				? saved : Direction.NORTH;
		receiverId = readUuid(nbt, "ReceiverId");
		// Missing revisions read as 0 and negative ones are clamped to 0.
		interactionRevision = nbt.func_150297_b("InteractionRevision", 99)
				? Math.max(0L, nbt.func_74763_f("InteractionRevision")) : 0L;
		managementRevision = nbt.func_150297_b("ManagementRevision", 99)
				? Math.max(0L, nbt.func_74763_f("ManagementRevision")) : 0L;
		indexSnapshotPending = nbt.func_150297_b("IndexSnapshotPending", 1)
				&& nbt.func_74767_n("IndexSnapshotPending");
		// Forces the next markStateChanged with any state revision to sync.
		lastClientSyncRevision = -1L;
		resetRuntimeMaintenance();

		// A missing schema reads as 0 and is accepted.
		int schema = nbt.func_150297_b("PastureRootSchema", 99)
				? nbt.func_74762_e("PastureRootSchema") : 0;
		// Receiver, revisions and facing read above stay set even though the state stays null.
		if (schema > NBT_SCHEMA) {
			// Preserve the exact future representation; transactions on a
			// quarantined root are rejected so it is never replaced.
			quarantinedFutureData = nbt.func_74737_b();
			auditHidden("future_tile_schema", "schema=" + schema
					+ " supported=" + NBT_SCHEMA, null);
			return;
		}
		// A wrongly typed IndexSnapshotPending or DomainState field leaves the state null but
		// keeps the identity and fields read above.
		if (schema < 0
				|| (nbt.func_74764_b("IndexSnapshotPending")
						&& !nbt.func_150297_b("IndexSnapshotPending", 1))
				|| (nbt.func_74764_b("DomainState")
						&& !nbt.func_150297_b("DomainState", 7))) {
			auditHidden("invalid_tile_schema_or_fields", "schema=" + schema
					+ " keys=" + nbt.func_150296_c(), null);
			return;
		}

		try {
			byte[] bytes = nbt.func_74770_j("DomainState");
			// An empty byte array is treated as no state and audited below rather than decoded.
			PastureDomainState decoded = bytes.length == 0
					? null : PastureStateCodec.decode(bytes);
			// A payload naming a different pasture is dropped and the saved PastureId is kept.
			if (decoded != null && recoveryPastureId != null
					&& !recoveryPastureId.equals(decoded.getPastureId())) {
				auditHidden("tile_identity_mismatch",
						"decodedId=" + decoded.getPastureId(), null);
				return;
			}
			domainState = decoded;
			if (decoded != null) {
				recoveryPastureId = decoded.getPastureId();
			} else {
				auditHidden("missing_tile_domain_state",
						"encodedBytes=" + bytes.length, null);
			}
		} catch (IOException | RuntimeException exception) {
			domainState = null;
			auditHidden("tile_domain_decode_failed",
					"schema=" + schema, exception);
		}
	}

	@Override
	public void onChunkUnloaded() {
		// Reports revision -1 when no state is held.
		StructureLifecycleAudit.record(field_145850_b,
				StructureLifecycleAudit.Event.CHUNK_UNLOADED,
				"root_tile_chunk_unloaded", "pasture", getPastureId(),
				"pasture", getOwnerId(), field_174879_c, facing,
				null, null, null,
				"initialized=" + isInitialized()
						+ " quarantined=" + isQuarantined()
						+ " revision=" + (domainState == null
								? -1L : domainState.getRevision()));
		super.onChunkUnloaded();
	}

	private void auditHidden(String reason, String detail,
			@Nullable Throwable failure) {
		// Uses recordFailure only when an exception is attached.
		if (failure == null) {
			StructureLifecycleAudit.record(field_145850_b,
					StructureLifecycleAudit.Event.HIDDEN, reason,
					"pasture", getPastureId(), "pasture", getOwnerId(),
					field_174879_c, facing, null, null, null, detail);
		} else {
			StructureLifecycleAudit.recordFailure(field_145850_b,
					StructureLifecycleAudit.Event.HIDDEN, reason,
					"pasture", getPastureId(), "pasture", getOwnerId(),
					field_174879_c, facing, null, null, detail, failure);
		}
	}

	@Nullable
	private static UUID readUuid(CompoundNBT nbt, String key) {
		try {
			// A malformed UUID entry reads as null instead of throwing.
			return nbt.func_186855_b(key) ? nbt.func_186857_a(key) : null;
		} catch (RuntimeException ignored) {
			return null;
		}
	}

	private void resetRuntimeMaintenance() {
		lastPersistedIndexRevision = -1L;
		lastPersistedReceiverId = null;
		// Every reset requires runtime recovery again and clears the schedule so the next
		// due-check reseeds it.
		runtimeRecoveryPending = true;
		runtimeScheduleInitialized = false;
		nextReceiverValidationTick = 0L;
		nextReceiverDuplicateAuditTick = 0L;
		nextLivestockAuditTick = 0L;
		reconciledLivestockGeneration = -1L;
		attemptedLivestockGeneration = -1L;
	}

	/** Staggers this root's first maintenance checks using its pasture id. */
	private void initializeRuntimeSchedule(long gameTick) {
		// Seeded once per reset, lazily, from the tick of the first due-check, with initialDelay
		// keyed by pasture id so roots do not all come due together.
		if (runtimeScheduleInitialized) {
			return;
		}
		UUID id = getPastureId();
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
		// The update tag is the full save output, so clients of a quarantined root receive the
		// preserved tag.
		return func_189515_b(new CompoundNBT());
	}

	@Override
	public void handleUpdateTag(BlockState state, CompoundNBT tag) {
		// Runs the full read path, which also resets the runtime maintenance fields on the
		// receiving side.
		func_230337_a_(state, tag);
	}

	@Override
	public SUpdateTileEntityPacket func_189518_D_() {
		return new SUpdateTileEntityPacket(field_174879_c, 0, func_189517_E_());
	}

	@Override
	public void onDataPacket(NetworkManager manager, SUpdateTileEntityPacket packet) {
		handleUpdateTag(func_195044_w(), packet.func_148857_g());
	}

	@Override
	public AxisAlignedBB getRenderBoundingBox() {
		// Uses the footprint's scene bounds for the facing, grown by 2 on each side.
		return PastureFootprint.sceneBounds(field_174879_c, facing).func_186662_g(2.0D);
	}

	@Override
	public double func_145833_n() {
		// Squared distance, 192 blocks.
		return 192.0D * 192.0D;
	}
}
