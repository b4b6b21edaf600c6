/*
 * Keeps the world-wide village mission state (instances, player profiles, village scores and cycle
 * archives, completed receipts, turn-in settlements and reward outboxes) and maps it to and from
 * one NBT compound. Each markDirty bumps a mutation version and per-reason counters. Saving queues
 * a detached image tagged with that version on VillageMissionAsyncPersistence, and
 * acknowledgeCompletedPersistence later applies the writer's success receipt, clearing the dirty
 * flag only if no mutation followed the capture. Completed receipts are packed into
 * prefix-compressed binary segments in batches. Journal records are replayed through apply methods
 * that cross-check settlements and instances, and checkpoint proofs from each durable image
 * confirm what reached disk.
 */
package net.mcreator.iceeramen.systems.villagemissions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.systems.diagnostics.IceeServerDiagnostics;
import net.mcreator.iceeramen.systems.fishing.FishingMissionRewardPolicy;
import net.mcreator.iceeramen.systems.fishing.FishingMissionRewardService;
import net.mcreator.iceeramen.systems.persistence.ServerTargetedPersistence;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionTypes.MissionOfferFamily;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionTypes.MissionRank;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionTypes.Outcome;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionTypes.VillageId;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.INBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.SharedConstants;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraft.world.storage.WorldSavedData;

/**
 * Obtained through get or getForPersistenceReceiptPoll, which both resolve to the overworld's data
 * storage whatever world is passed in.
 */
public final class VillageMissionSavedData extends WorldSavedData {
    public static final String DATA_NAME = "iceeramen_village_missions";
    /**
     * Written into every image. Load rejects a larger value and migrates smaller ones: schema 1 or
     * less rescales scores from thousandths, below 3 strips profile mission decks, and below 8
     * marks the data dirty if receipts had to be archived.
     */
    public static final int SCHEMA_VERSION = 8;
    /**
     * Three days: 3 × 24 × 60 × 60 × 1000 = 259,200,000 ms per scoring cycle.
     */
    public static final long CYCLE_LENGTH_MILLIS = 3L * 24L * 60L * 60L * 1000L;
    /**
     * Leading int of every encoded receipt archive segment; decoding rejects a segment that does
     * not start with it.
     */
    private static final int RECEIPT_ARCHIVE_MAGIC = 1230131761;
    /**
     * Receipts per archive segment, and the live eligible-receipt count that triggers a non-forced
     * compaction; decoding also rejects a segment that claims more entries than this.
     */
    private static final int RECEIPT_ARCHIVE_BATCH_SIZE = 4096;
    /**
     * Cause attached to each dirty mark. The ordinal indexes pendingDirtyReasonCounts and the
     * counts carried by write receipts, so reordering or inserting constants changes how in-flight
     * counts line up with local ones.
     */
    enum DirtyReason {
        UNSPECIFIED("unspecified"),
        INSTANCE_LIFECYCLE("instance_lifecycle"),
        INSTANCE_RUNTIME_TICK("instance_runtime_tick"),
        OFFLINE_RECOVERY_RESUME("offline_recovery_resume"),
        OFFLINE_DISCONNECT_ELIMINATION("offline_disconnect_elimination"),
        OFFLINE_RECOVERY_AND_ELIMINATION("offline_recovery_and_elimination"),
        COMPETITIVE_RECOVERY("competitive_recovery"),
        ESCORT_CONTROLLER("escort_controller"),
        RECEIPT_ARCHIVE_MIGRATION("receipt_archive_migration");

        /**
         * Label passed to diagnostics scopes and to persistence requests for this reason.
         */
        final String context;
        DirtyReason(String context) { this.context = context; }
    }

    /**
     * Every known instance, terminal or not, keyed by id. Insertion order decides which terminal
     * instances purgeTerminal drops first and the order in which instances are serialized.
     */
    private final Map<UUID, VillageMissionInstance> instances = new LinkedHashMap<>();
    /**
     * Cache of the instances that were non-terminal when indexed. Entries go stale when an
     * instance turns terminal in place, so runtimeInstancesForTick prunes it against the map
     * before use.
     */
    private final List<VillageMissionInstance> nonTerminalInstances = new ArrayList<>();
    /**
     * Reused buffer behind the read-only list that runtimeInstancesForTick returns; it is refilled
     * on each call.
     */
    private final List<VillageMissionInstance> tickInstanceSnapshot = new ArrayList<>();
    private final List<VillageMissionInstance> tickInstanceSnapshotView =
            Collections.unmodifiableList(tickInstanceSnapshot);
    /**
     * Player id to the id of their active non-event instance. Together with playerActiveEvent, a
     * player can hold one ordinary and one live-event mission at the same time.
     */
    private final Map<UUID, UUID> playerActiveNormal = new HashMap<>();
    /**
     * Same mapping for live-event instances, chosen by the definition's liveEvent flag.
     */
    private final Map<UUID, UUID> playerActiveEvent = new HashMap<>();
    /**
     * Current-cycle totals per village. The constructor and load put a key for every VillageId, so
     * the unboxing reads elsewhere do not meet null.
     */
    private final Map<VillageId, Long> scorePoints = new LinkedHashMap<>();
    /**
     * Completions per village in this cycle; the second leaderboard sort key.
     */
    private final Map<VillageId, Integer> rawCompletions = new LinkedHashMap<>();
    /**
     * Players per village who reached two missions there in this cycle; archived per cycle and
     * read back by underpopulationBonus.
     */
    private final Map<VillageId, Integer> qualifiedContributors = new LinkedHashMap<>();
    /**
     * Player profiles keyed by UUID string. Children are replaced rather than edited in place
     * (mutableProfile, then putProfile), because a captured save image shares them through a
     * shallow copy.
     */
    private final CompoundNBT profiles = new ImmutableChildSectionNBT();
    /**
     * Named boolean flags. A missing flag reads as false, but loreFlag treats a null or empty name
     * as set.
     */
    private final CompoundNBT lore = new CompoundNBT();
    /**
     * Completed receipts as true flags, plus receipt + ":mutation_in_progress" markers while a
     * reward mutation is open.
     */
    private final CompoundNBT receipts = new ImmutableChildSectionNBT();
    // Completed receipts are migrated into binary archive segments so a long receipt history
    // does not need one NBT tag per receipt. The live map retains only receipts written after
    // the previous compaction.
    private final CompoundNBT receiptArchiveSegments = new ImmutableChildSectionNBT();
    /**
     * In-memory set of every receipt stored in the binary segments, rebuilt on load; hasReceipt
     * checks it before the live map.
     */
    private final Set<String> archivedReceipts = new HashSet<>();
    /**
     * Key for the next segment; load sets it one past the largest existing segment id.
     */
    private int nextReceiptArchiveSegment;
    /**
     * Running estimate of archive-eligible receipts still live. storeCompletedReceipt increments
     * it and each compaction scan corrects it.
     */
    private int compactableReceiptCount;
    /**
     * Turn-in settlements keyed by a 64-character lowercase hex receipt digest. Each moves from
     * PREPARED to COMMITTED and leaves the map when acknowledged, aborted or discarded.
     */
    private final CompoundNBT turnInSettlements = new CompoundNBT();
    /**
     * Ryo rewards resolved but not yet acknowledged, keyed by their deterministic receipt.
     */
    private final CompoundNBT ryoRewardOutbox = new CompoundNBT();
    /**
     * Bait rewards awaiting delivery, keyed by receipt. The onboarding claim is set when an
     * onboarding entry is added here.
     */
    private final CompoundNBT fishingBaitRewardOutbox = new CompoundNBT();
    /**
     * Player UUID string to true once that player's onboarding bait cache has been queued or any
     * bait reward acknowledged through the journal.
     */
    private final CompoundNBT fishingBaitOnboardingClaims = new CompoundNBT();
    /**
     * Receipt to the proof digest of its acknowledged bait reward; a later acknowledgement with a
     * different digest is refused.
     */
    private final CompoundNBT fishingBaitReceiptProofs = new ImmutableChildSectionNBT();
    /**
     * Player id to the receipts of their pending bait rewards. It is rebuilt from the outbox on
     * load so per-player lookups skip a full outbox scan.
     */
    private final Map<UUID, LinkedHashSet<String>> fishingBaitRewardIndex = new HashMap<>();
    /**
     * Bait receipts that were already acknowledged in the image at load, read by
     * wasFishingBaitAcknowledgementLoaded.
     */
    private final Set<String> loadedFishingBaitAcknowledgements = new HashSet<>();
    /**
     * Per-cycle counters keyed VILLAGE:definition; archiveAndAdvance empties it.
     */
    private final CompoundNBT cycleDefinitionVolumes = new CompoundNBT();
    /**
     * Event compounds by id, read and written whole by the event accessors.
     */
    private final CompoundNBT events = new CompoundNBT();
    private final CompoundNBT locationOverrides = new CompoundNBT();
    /**
     * Snapshots of finished cycles, oldest first, capped at 20 by archiveAndAdvance. The last
     * entry is the previous cycle that the bonus methods read.
     */
    private final List<CompoundNBT> archives = new ArrayList<>();
    /**
     * Random until a cycle is started or loaded; each new cycle gets a fresh id.
     */
    private UUID cycleId = UUID.randomUUID();
    /**
     * Starts at 0 and rises by one per advanced cycle; it prefixes per-cycle profile keys such as
     * CycleCompletions and CycleMissionTotals.
     */
    private long cycleIndex;
    /**
     * Start and end of the current window in epoch milliseconds; a zero start means no cycle has
     * begun.
     */
    private long cycleStartMillis;
    private long cycleEndMillis;
    /**
     * When the leaderboard cache was built; 0 forces the next call to rebuild.
     */
    private long leaderboardGeneratedAt;
    /**
     * Highest turn-in journal sequence recorded in memory. durableTurnInJournalCheckpointSequence
     * is the highest one known to have reached disk through an acknowledged write.
     */
    private long turnInJournalCheckpointSequence;
    private long durableTurnInJournalCheckpointSequence;

    /**
     * Highest fishing journal sequence recorded; saved in the image and copied into each fishing
     * checkpoint proof.
     */
    private long fishingJournalCheckpointSequence;
    /**
     * Whether the fishing journal has taken over. An image without the flag counts as initialized
     * if it already has a proofs section.
     */
    private boolean fishingJournalInitialized;

    /**
     * Last leaderboard output, kept between rebuilds and saved with the data.
     */
    private CompoundNBT leaderboardCache = new CompoundNBT();
    /**
     * Reason of the first mark since the data was last clean, reported to diagnostics.
     */
    private DirtyReason pendingDirtyReason = DirtyReason.UNSPECIFIED;
    private final VillageMissionAsyncPersistence asyncPersistence;
    // Per-reason mutation counts since the last acknowledged write. Counts saturate instead of
    // wrapping.
    private final long[] pendingDirtyReasonCounts = new long[DirtyReason.values().length];
    /**
     * Incremented on every markDirty. A save image carries the value at capture, and the data
     * becomes clean only when a successful write of the current value is acknowledged.
     */
    private long persistenceMutationVersion;
    /**
     * Version of the newest acknowledged successful write. It starts at -1 so newly created data
     * never looks durable; load sets it and the mutation version to 0.
     */
    private long acknowledgedPersistenceVersion = -1L;
    /**
     * Fishing proof from the newest acknowledged image, held until consumeDurableCheckpointProof
     * takes it; each newer acknowledgement overwrites it.
     */
    private VillageMissionSavedData.FishingCheckpointProof pendingDurableFishingCheckpointProof;
    /**
     * Turn-in proof from the newest acknowledged image, checked by durableTurnInCheckpointMatches.
     */
    private TurnInCheckpointProof latestDurableTurnInCheckpointProof;
    /**
     * Turn-in receipts waiting to be confirmed durable, in insertion order. They are not saved and
     * are cleared on load.
     */
    private final Map<String, PendingTurnInCheckpoint> pendingTurnInCheckpoints = new LinkedHashMap<>();

    /**
     * Read-only summary of which bait outbox entries, acknowledged receipts, proof digests and
     * instances a saved image contained, so callers can check live state against what is known to
     * be on disk.
     */
    public static final class FishingCheckpointProof {
        private final long persistenceVersion;
        private final long checkpointSequence;
        private final Set<String> pendingOutboxReceipts;
        private final Set<String> acknowledgedReceipts;
        private final Map<String, String> proofDigests;
        private final Set<UUID> instanceIds;

        private FishingCheckpointProof(
                long persistenceVersion,
                long checkpointSequence,
                Set<String> pendingOutboxReceipts,
                Set<String> acknowledgedReceipts,
                Map<String, String> proofDigests,
                Set<UUID> instanceIds) {
            this.persistenceVersion = persistenceVersion;
            // A negative sequence from a malformed image is clamped to 0.
            this.checkpointSequence = Math.max(0L, checkpointSequence);
            this.pendingOutboxReceipts = Collections.unmodifiableSet(pendingOutboxReceipts);
            this.acknowledgedReceipts = Collections.unmodifiableSet(acknowledgedReceipts);
            this.proofDigests = Collections.unmodifiableMap(proofDigests);
            this.instanceIds = Collections.unmodifiableSet(instanceIds);
        }

        /**
         * Builds the proof from a serialized image; a null image gives an empty proof. Sections
         * absent from the image read as empty compounds, so they add nothing.
         */
        public static FishingCheckpointProof fromSavedData(CompoundNBT saved, long persistenceVersion) {
            CompoundNBT source = saved == null ? new CompoundNBT() : saved;
            CompoundNBT outbox = source.func_74775_l("FishingBaitRewardOutbox");
            CompoundNBT receipts = source.func_74775_l("Receipts");
            CompoundNBT proofs = source.func_74775_l("FishingBaitReceiptProofs");
            // Every outbox key counts as pending, whatever its tag type.
            Set<String> pending = new LinkedHashSet<>(outbox.func_150296_c());
            Set<String> acknowledged = new LinkedHashSet<>();
            Map<String, String> digests = new LinkedHashMap<>();
            for (String receipt : proofs.func_150296_c()) {
                // Only string-typed digests count; other entries are skipped.
                if (!proofs.func_150297_b(receipt, 8)) {
                    continue;
                }
                digests.put(receipt, proofs.func_74779_i(receipt));
                // A receipt counts as acknowledged only if it has a digest and its flag in the
                // same image's live Receipts section is true.
                if (receipts.func_74767_n(receipt)) {
                    acknowledged.add(receipt);
                }
            }
            Set<UUID> instances = new LinkedHashSet<>();
            // Instance entries without an id are ignored.
            ListNBT instanceList = source.func_150295_c("Instances", 10);
            for (int index = 0; index < instanceList.size(); index++) {
                CompoundNBT instance = instanceList.func_150305_b(index);
                if (instance.func_186855_b("InstanceId")) {
                    instances.add(instance.func_186857_a("InstanceId"));
                }
            }
            return new FishingCheckpointProof(
                    persistenceVersion,
                    source.func_74763_f("FishingJournalCheckpointSequence"),
                    pending,
                    acknowledged,
                    digests,
                    instances);
        }

        public long persistenceVersion() { return persistenceVersion; }
        public long checkpointSequence() { return checkpointSequence; }
        public boolean hasPendingOutbox(String receipt) { return pendingOutboxReceipts.contains(receipt); }
        public boolean hasAcknowledgedReceipt(String receipt) { return acknowledgedReceipts.contains(receipt); }
        /**
         * Empty when the image had no string digest for the receipt.
         */
        public String proofDigest(String receipt) {
            String digest = proofDigests.get(receipt);
            return digest == null ? "" : digest;
        }
        public boolean hasInstance(UUID instanceId) { return instanceIds.contains(instanceId); }
        /**
         * Entry count used as the diagnostics workload size; 3 pending, 5 digests and 2 instances
         * give 10.
         */
        public long workload() {
            return (long) pendingOutboxReceipts.size() + proofDigests.size() + instanceIds.size();
        }
    }

    /**
     * Snapshot, from one durable image, of each committed settlement whose player state was
     * durable, together with its instance's state name and TurnIn compound.
     */
    static final class TurnInCheckpointProof {
        private final long persistenceVersion;
        private final long checkpointSequence;
        private final Map<String, TurnInCheckpointEntry> entries;

        private TurnInCheckpointProof(
                long persistenceVersion,
                long checkpointSequence,
                Map<String, TurnInCheckpointEntry> entries) {
            this.persistenceVersion = persistenceVersion;
            // A negative sequence is clamped to 0.
            this.checkpointSequence = Math.max(0L, checkpointSequence);
            this.entries = Collections.unmodifiableMap(new LinkedHashMap<>(entries));
        }

        /**
         * Indexes the image's instances by id, then keeps only settlements that are compounds,
         * COMMITTED, flagged PlayerStateDurable, name an instance, and whose instance is present
         * with a TurnIn compound.
         */
        static TurnInCheckpointProof fromSavedData(CompoundNBT saved, long persistenceVersion) {
            CompoundNBT source = saved == null ? new CompoundNBT() : saved;
            CompoundNBT settlements = source.func_74775_l("TurnInSettlements");
            Map<UUID, CompoundNBT> instances = new HashMap<>();
            ListNBT instanceList = source.func_150295_c("Instances", 10);
            for (int index = 0; index < instanceList.size(); index++) {
                CompoundNBT instance = instanceList.func_150305_b(index);
                if (instance.func_186855_b("InstanceId")) {
                    instances.put(instance.func_186857_a("InstanceId"), instance);
                }
            }
            Map<String, TurnInCheckpointEntry> entries = new LinkedHashMap<>();
            for (String receipt : settlements.func_150296_c()) {
                if (!settlements.func_150297_b(receipt, 10)) {
                    continue;
                }
                CompoundNBT settlement = settlements.func_74775_l(receipt);
                if (!"COMMITTED".equals(settlement.func_74779_i("State"))
                        || !settlement.func_74767_n("PlayerStateDurable")
                        || !settlement.func_186855_b("Instance")) {
                    continue;
                }
                // A settlement whose instance is missing from the same image is left out, so later
                // checks for it fail.
                CompoundNBT instance = instances.get(settlement.func_186857_a("Instance"));
                if (instance != null && instance.func_150297_b("TurnIn", 10)) {
                    entries.put(receipt, new TurnInCheckpointEntry(
                            settlement.func_74737_b(),
                            instance.func_74779_i("State"),
                            instance.func_74775_l("TurnIn").func_74737_b()));
                }
            }
            return new TurnInCheckpointProof(
                    persistenceVersion,
                    source.func_74763_f("TurnInJournalCheckpointSequence"),
                    entries);
        }

        /**
         * False when no committed durable settlement was captured.
         */
        boolean hasEntries() { return !entries.isEmpty(); }
        long persistenceVersion() { return persistenceVersion; }
        long checkpointSequence() { return checkpointSequence; }

        /**
         * True only when the live settlement, instance and durable flag still equal what the image
         * captured, so a later change to any of them makes the proof no longer match.
         */
        boolean matches(
                VillageMissionSavedData data,
                VillageMissionInstance instance,
                String receipt,
                long requiredCheckpointSequence) {
            // Rejects a non-positive required sequence, a non-terminal instance, or a proof from
            // an image whose checkpoint sequence is behind the one required.
            if (data == null || instance == null || receipt == null || requiredCheckpointSequence <= 0L
                    || !instance.isTerminal() || checkpointSequence < requiredCheckpointSequence) {
                return false;
            }
            TurnInCheckpointEntry entry = entries.get(receipt);
            CompoundNBT currentSettlement = data.turnInSettlement(receipt);
            // The current settlement must equal the captured one tag for tag, and the instance
            // must still be in the captured state.
            if (entry == null || !currentSettlement.equals(entry.settlement)
                    || !committedSettlementMatchesInstance(
                            currentSettlement, instance, instance.getTurnInOwnerId())
                    || !data.isTurnInPlayerStateDurable(receipt, instance)
                    || !instance.state.name().equals(entry.instanceState)) {
                return false;
            }
            // The captured TurnIn compound must be committed and agree with the instance on
            // receipt, objective id and index, revision, requirement digest, request id and owner.
            CompoundNBT turnIn = entry.turnIn;
            return turnIn.func_74767_n("Committed")
                    && receipt.equals(turnIn.func_74779_i("Receipt"))
                    && instance.getTurnInObjectiveId().equals(
                            turnIn.func_74779_i("ObjectiveId"))
                    && instance.getTurnInObjectiveIndex()
                            == turnIn.func_74762_e("ObjectiveIndex")
                    && instance.getTurnInDefinitionRevision()
                            == turnIn.func_74762_e("DefinitionRevision")
                    && instance.getTurnInRequirementDigest().equals(
                            turnIn.func_74779_i("RequirementDigest"))
                    && instance.getTurnInRequestId() == turnIn.func_74763_f("RequestId")
                    && turnIn.func_186855_b("Owner") && instance.getTurnInOwnerId() != null
                    && instance.getTurnInOwnerId().equals(turnIn.func_186857_a("Owner"));
        }
    }

    /**
     * Holds copies taken when the proof is built, so later edits to live data do not change them.
     */
    private static final class TurnInCheckpointEntry {
        final CompoundNBT settlement;
        final String instanceState;
        final CompoundNBT turnIn;

        TurnInCheckpointEntry(
                CompoundNBT settlement, String instanceState, CompoundNBT turnIn) {
            this.settlement = settlement;
            // A null state is stored as empty so the equality check in matches does not throw.
            this.instanceState = instanceState == null ? "" : instanceState;
            this.turnIn = turnIn;
        }
    }

    /**
     * Mutable tracker for one receipt; the required sequence only rises, and it is replaced
     * nowhere but removed by completePendingTurnInCheckpoint.
     */
    static final class PendingTurnInCheckpoint {
        final String receipt;
        final UUID instanceId;
        final UUID ownerId;
        long requiredCheckpointSequence;
        /**
         * -1 means no write has been requested yet for the current requirement.
         */
        long requestedPersistenceVersion = -1L;

        PendingTurnInCheckpoint(
                String receipt,
                UUID instanceId,
                UUID ownerId,
                long requiredCheckpointSequence) {
            this.receipt = receipt;
            this.instanceId = instanceId;
            this.ownerId = ownerId;
            this.requiredCheckpointSequence = requiredCheckpointSequence;
        }
    }

    /**
     * The public constructors use a fresh async writer; the package constructor lets a writer be
     * supplied.
     */
    public VillageMissionSavedData() { this(new VillageMissionAsyncPersistence()); }

    VillageMissionSavedData(VillageMissionAsyncPersistence asyncPersistence) {
        super(DATA_NAME);
        // A null writer is rejected here rather than failing at the first save.
        if (asyncPersistence == null) {
            throw new IllegalArgumentException("asyncPersistence");
        }
        this.asyncPersistence = asyncPersistence;
        // Seeds every village with zero so later reads of these maps never unbox null.
        for (VillageId village : VillageId.values()) {
            scorePoints.put(village, 0L);
            rawCompletions.put(village, 0);
            qualifiedContributors.put(village, 0);
        }
    }

    /**
     * The name argument is ignored; the data registers under DATA_NAME.
     */
    public VillageMissionSavedData(String name) { this(); }

    /**
     * Routes the base class's no-argument dirty call through markDirty, so it is counted like any
     * other mutation.
     */
    @Override public void func_76185_a() {
        markDirty(DirtyReason.UNSPECIFIED);
    }

    void markDirty(DirtyReason reason) {
        // Applies any finished write before bumping the version, so a write that matched the
        // pre-mutation version can still clear what it covered.
        acknowledgeCompletedPersistence();
        // A null reason is counted as UNSPECIFIED.
        DirtyReason boundedReason = reason == null ? DirtyReason.UNSPECIFIED : reason;
        // Every report counts as a mutation, even when the data is already dirty.
        recordPersistenceMutation(boundedReason);
        // Clean-to-dirty transition: this reason becomes the reported one, and the flag change
        // runs inside a critical diagnostics scope.
        if (!func_76188_b()) {
            pendingDirtyReason = boundedReason;
            try (IceeServerDiagnostics.Scope scope = IceeServerDiagnostics.beginCritical(
                    "village_mission.saved_data.dirty_trigger", 1L, boundedReason.context)) {
                // Calls the base setter directly; going through this class's override would
                // re-enter markDirty and count the mutation twice.
                super.func_76186_a(true);
            }
            return;
        }
        // Already dirty: keep the flag set; the first pending reason stays the reported one.
        super.func_76186_a(true);
    }

    /**
     * Overrides the base dirty setter: true counts as an UNSPECIFIED mutation, false clears the
     * flag and every pending reason count.
     */
    @Override public void func_76186_a(boolean dirty) {
        if (dirty) {
            // External dirty requests carry no specific reason.
            markDirty(DirtyReason.UNSPECIFIED);
        } else {
            super.func_76186_a(false);
            clearPendingDirtyReasons();
        }
    }

    /**
     * Throws instead of wrapping, since a wrapped version would break the ordering that
     * acknowledgement relies on when comparing receipt versions.
     */
    private void recordPersistenceMutation(DirtyReason reason) {
        if (persistenceMutationVersion == Long.MAX_VALUE) {
            throw new IllegalStateException("Village mission persistence mutation version exhausted.");
        }
        persistenceMutationVersion++;
        int ordinal = reason.ordinal();
        // Per-reason counts stop at Long.MAX_VALUE rather than wrap.
        if (pendingDirtyReasonCounts[ordinal] < Long.MAX_VALUE) {
            pendingDirtyReasonCounts[ordinal]++;
        }
    }

    /**
     * Called whenever the data becomes clean or is reloaded.
     */
    private void clearPendingDirtyReasons() {
        for (int index = 0; index < pendingDirtyReasonCounts.length; index++) {
            pendingDirtyReasonCounts[index] = 0L;
        }
        pendingDirtyReason = DirtyReason.UNSPECIFIED;
    }

    /**
     * Label of the first pending reason, or unspecified when clean.
     */
    String dirtyReasonForDiagnostics() { return pendingDirtyReason.context; }

    /**
     * Replaces all state from a saved compound. Missing keys read as zero or empty, so an empty
     * compound yields an unstarted cycle; a newer schema throws before anything is cleared.
     */
    @Override public void func_76184_a(CompoundNBT nbt) {
        // A missing SchemaVersion reads as 0 and goes through every legacy migration below.
        int schema = nbt.func_74762_e("SchemaVersion");
        if (schema > SCHEMA_VERSION) {
            throw new IllegalStateException("Village mission data schema " + schema
                    + " is newer than supported schema " + SCHEMA_VERSION);
        }
        // Derived indexes are rebuilt from scratch; instances, archives and the player maps must
        // not keep entries from an earlier load.
        instances.clear();
        nonTerminalInstances.clear();
        tickInstanceSnapshot.clear();
        playerActiveNormal.clear();
        playerActiveEvent.clear();
        archives.clear();
        // A missing cycle id gets a random one; zero start and end leave the cycle for ensureCycle
        // to start.
        cycleId = nbt.func_186855_b("CycleId") ? nbt.func_186857_a("CycleId") : UUID.randomUUID();
        cycleIndex = nbt.func_74763_f("CycleIndex");
        cycleStartMillis = nbt.func_74763_f("CycleStart");
        cycleEndMillis = nbt.func_74763_f("CycleEnd");
        // Negative sequences are clamped to 0.
        turnInJournalCheckpointSequence =
                Math.max(0L, nbt.func_74763_f("TurnInJournalCheckpointSequence"));
        fishingJournalCheckpointSequence =
                Math.max(0L, nbt.func_74763_f("FishingJournalCheckpointSequence"));
        // Uses the explicit flag when it is stored as a byte; otherwise infers it from whether a
        // proofs compound exists.
        fishingJournalInitialized = nbt.func_150297_b("FishingJournalInitialized", 1)
                ? nbt.func_74767_n("FishingJournalInitialized")
                : nbt.func_150297_b("FishingBaitReceiptProofs", 10);
        leaderboardGeneratedAt = nbt.func_74763_f("LeaderboardGeneratedAt");
        // Copied so the cache is not tied to the loaded compound.
        leaderboardCache = nbt.func_74775_l("Leaderboard").func_74737_b();
        // Schema 1 or older discards the cached leaderboard, forcing a rebuild with the rescaled
        // scores.
        if (schema <= 1) { leaderboardGeneratedAt = 0L; leaderboardCache = new CompoundNBT(); }
        CompoundNBT scores = nbt.func_74775_l("Scores");
        CompoundNBT raw = nbt.func_74775_l("RawCompletions");
        CompoundNBT contributors = nbt.func_74775_l("QualifiedContributors");
        for (VillageId village : VillageId.values()) {
            // Negative saved values are clamped to 0. For schema 1 or older, scores are rounded
            // from thousandths to whole points, so 2500 becomes 3.
            long savedScore = Math.max(0L, scores.func_74763_f(village.name()));
            scorePoints.put(village,
                    schema <= 1 ? wholePointsFromMilli(savedScore) : savedScore);
            rawCompletions.put(village, Math.max(0, raw.func_74762_e(village.name())));
            qualifiedContributors.put(village, Math.max(0, contributors.func_74762_e(village.name())));
        }
        // replace clears each live section and deep-copies the saved one in, keeping the field
        // objects and thus the copy-on-write section subclass.
        replace(profiles, nbt.func_74775_l("Profiles"));
        replace(lore, nbt.func_74775_l("Lore"));
        replace(receipts, nbt.func_74775_l("Receipts"));
        replace(receiptArchiveSegments, nbt.func_74775_l("ReceiptArchiveSegments"));
        replace(turnInSettlements, nbt.func_74775_l("TurnInSettlements"));
        replace(ryoRewardOutbox, nbt.func_74775_l("RyoRewardOutbox"));
        replace(fishingBaitRewardOutbox, nbt.func_74775_l("FishingBaitRewardOutbox"));
        replace(fishingBaitOnboardingClaims, nbt.func_74775_l("FishingBaitOnboardingClaims"));
        replace(fishingBaitReceiptProofs, nbt.func_74775_l("FishingBaitReceiptProofs"));
        replace(cycleDefinitionVolumes, nbt.func_74775_l("CycleDefinitionVolumes"));
        replace(events, nbt.func_74775_l("Events"));
        replace(locationOverrides, nbt.func_74775_l("LocationOverrides"));
        // Must follow the restore of Receipts and ReceiptArchiveSegments, since it indexes the
        // archived receipts that compaction and hasReceipt consult.
        rebuildReceiptArchiveIndex();
        // Forced, so all eligible live receipts are archived regardless of the batch threshold and
        // live duplicates of archived ones are dropped; the count decides the migration mark
        // below.
        int migratedReceiptCount = compactCompletedReceipts(true);
        // Built after the outbox is restored, from each entry's Player id.
        rebuildFishingBaitRewardIndex();
        loadedFishingBaitAcknowledgements.clear();
        // Bait receipts are never archived, so this scan of the live map finds every acknowledged
        // one.
        for (String receipt : receipts.func_150296_c()) {
            if (receipt.endsWith(":fishing_bait:v1") && receipts.func_74767_n(receipt)) {
                loadedFishingBaitAcknowledgements.add(receipt);
            }
        }
        // Drops settlements that are not compounds or fail validTurnInSettlement, so the loaded
        // map holds only well-formed ones.
        sanitizeTurnInSettlements(turnInSettlements);
        // Before schema 3, saved mission decks are removed from each profile; each profile is
        // copied, edited and put back so shared children are not edited.
        if (schema < 3) {
            for (String key : new ArrayList<>(profiles.func_150296_c())) {
                if (profiles.func_150297_b(key, 10)) {
                    CompoundNBT profile = profiles.func_74775_l(key).func_74737_b();
                    profile.func_82580_o("MissionDecks");
                    profiles.func_218657_a(key, profile);
                }
            }
        }
        // Instances are rebuilt in saved order; a repeated id makes the load throw instead of
        // letting one silently replace another.
        ListNBT instanceList = nbt.func_150295_c("Instances", 10);
        for (int i = 0; i < instanceList.size(); i++) {
            VillageMissionInstance instance = VillageMissionInstance.fromNbt(instanceList.func_150305_b(i));
            if (instances.put(instance.instanceId, instance) != null) {
                throw new IllegalStateException("Duplicate village mission instance " + instance.instanceId);
            }
            // Non-terminal instances join the tick cache and claim their participants in the event
            // or normal index; a later instance with the same participant overwrites the earlier
            // mapping.
            if (!instance.isTerminal()) {
                nonTerminalInstances.add(instance);
            }
            if (!instance.isTerminal()) {
                for (UUID playerId : instance.participants.keySet()) {
                    (instance.definition.liveEvent ? playerActiveEvent : playerActiveNormal).put(playerId, instance.instanceId);
                }
            }
        }
        ListNBT archiveList = nbt.func_150295_c("Archives", 10);
        for (int i = 0; i < archiveList.size(); i++) {
            // Copied before migration so the loaded compound is not edited.
            CompoundNBT archive = archiveList.func_150305_b(i).func_74737_b();
            // Legacy archive scores get the same thousandths-to-points rounding as live scores.
            if (schema <= 1) {
                CompoundNBT legacyScores = archive.func_74775_l("Scores");
                for (VillageId village : VillageId.values()) {
                    legacyScores.func_74772_a(village.name(),
                            wholePointsFromMilli(Math.max(0L, legacyScores.func_74763_f(village.name()))));
                }
                archive.func_218657_a("Scores", legacyScores);
            }
            archives.add(archive);
        }
        // The loaded image is treated as durable: mutation and acknowledged versions both start at
        // 0, the durable checkpoint sequence equals the loaded one, and both proofs come from the
        // image itself.
        persistenceMutationVersion = 0L;
        acknowledgedPersistenceVersion = 0L;
        durableTurnInJournalCheckpointSequence = turnInJournalCheckpointSequence;
        pendingDurableFishingCheckpointProof =
                FishingCheckpointProof.fromSavedData(nbt, 0L);
        latestDurableTurnInCheckpointProof =
                TurnInCheckpointProof.fromSavedData(nbt, 0L);
        // Pending turn-in checkpoints are in-memory only and do not survive a reload.
        pendingTurnInCheckpoints.clear();
        clearPendingDirtyReasons();
        super.func_76186_a(false);
        // Only a pre-8 image that needed receipt migration is marked dirty, so it gets rewritten
        // in the compact form.
        if (schema < 8 && migratedReceiptCount > 0) {
            markDirty(DirtyReason.RECEIPT_ARCHIVE_MIGRATION);
        }
    }

    /**
     * Writes the full state into the given compound and returns it. Sections backed by
     * ImmutableChildSectionNBT are copied shallowly and the others deeply, so capture costs only a
     * key-map copy for the largest sections.
     */
    @Override public CompoundNBT func_189551_b(CompoundNBT nbt) {
        try (IceeServerDiagnostics.Scope scope = IceeServerDiagnostics.beginCritical(
                "village_mission.saved_data.serialize_image_total",
                persistenceTopLevelEntryCount(),
                "top_level_entries")) {
        // Removes these two keys if the target compound already holds them, so they are not
        // carried into the new image.
        nbt.func_82580_o("Rotations"); nbt.func_82580_o("Reservations");
        nbt.func_74768_a("SchemaVersion", SCHEMA_VERSION);
        nbt.func_186854_a("CycleId", cycleId);
        nbt.func_74772_a("CycleIndex", cycleIndex);
        nbt.func_74772_a("CycleStart", cycleStartMillis);
        nbt.func_74772_a("CycleEnd", cycleEndMillis);
        nbt.func_74772_a("TurnInJournalCheckpointSequence", turnInJournalCheckpointSequence);
        nbt.func_74772_a("FishingJournalCheckpointSequence", fishingJournalCheckpointSequence);
        nbt.func_74757_a("FishingJournalInitialized", fishingJournalInitialized);
        // Scores, completions and contributors are written for every village, zeros included.
        CompoundNBT scores = new CompoundNBT();
        CompoundNBT raw = new CompoundNBT();
        CompoundNBT contributors = new CompoundNBT();
        for (VillageId village : VillageId.values()) {
            scores.func_74772_a(village.name(), scorePoints.get(village));
            raw.func_74768_a(village.name(), rawCompletions.get(village));
            contributors.func_74768_a(village.name(), qualifiedContributors.get(village));
        }
        nbt.func_218657_a("Scores", scores); nbt.func_218657_a("RawCompletions", raw);
        nbt.func_218657_a("QualifiedContributors", contributors);
        // Shallow: only the key map is copied and child tags are shared with the live section,
        // which is why these sections are edited by replacing children.
        putImmutableChildPersistenceSection(nbt, "Profiles", profiles,
                "village_mission.saved_data.serialize_image.profiles");
        putPersistenceSection(nbt, "Lore", lore,
                "village_mission.saved_data.serialize_image.lore");
        putImmutableChildPersistenceSection(nbt, "Receipts", receipts,
                "village_mission.saved_data.serialize_image.receipts");
        putImmutableChildPersistenceSection(nbt, "ReceiptArchiveSegments", receiptArchiveSegments,
                "village_mission.saved_data.serialize_image.receipt_archive");
        putPersistenceSection(nbt, "TurnInSettlements", turnInSettlements,
                "village_mission.saved_data.serialize_image.turn_in_settlements");
        putPersistenceSection(nbt, "RyoRewardOutbox", ryoRewardOutbox,
                "village_mission.saved_data.serialize_image.ryo_reward_outbox");
        putPersistenceSection(nbt, "FishingBaitRewardOutbox", fishingBaitRewardOutbox,
                "village_mission.saved_data.serialize_image.fishing_reward_outbox");
        putPersistenceSection(nbt, "FishingBaitOnboardingClaims", fishingBaitOnboardingClaims,
                "village_mission.saved_data.serialize_image.fishing_onboarding_claims");
        putImmutableChildPersistenceSection(nbt, "FishingBaitReceiptProofs", fishingBaitReceiptProofs,
                "village_mission.saved_data.serialize_image.fishing_receipt_proofs");
        putPersistenceSection(nbt, "CycleDefinitionVolumes", cycleDefinitionVolumes,
                "village_mission.saved_data.serialize_image.cycle_volumes");
        putPersistenceSection(nbt, "Events", events,
                "village_mission.saved_data.serialize_image.events");
        putPersistenceSection(nbt, "LocationOverrides", locationOverrides,
                "village_mission.saved_data.serialize_image.location_overrides");
        // The cached leaderboard and its timestamp are saved, so the cache survives a restart.
        nbt.func_74772_a("LeaderboardGeneratedAt", leaderboardGeneratedAt);
        putPersistenceSection(nbt, "Leaderboard", leaderboardCache,
                "village_mission.saved_data.serialize_image.leaderboard");
        // Instance and archive serialization get their own diagnostics scopes sized by entry
        // count.
        try (IceeServerDiagnostics.Scope instancesScope = IceeServerDiagnostics.begin(
                "village_mission.saved_data.serialize_image.instances",
                instances.size(), "entries")) {
            ListNBT instanceList = new ListNBT();
            // Each instance serializes itself; order follows the instance map.
            for (VillageMissionInstance instance : instances.values()) {
                instanceList.add(instance.toNbt());
            }
            nbt.func_218657_a("Instances", instanceList);
        }
        try (IceeServerDiagnostics.Scope archivesScope = IceeServerDiagnostics.begin(
                "village_mission.saved_data.serialize_image.archives",
                archives.size(), "entries")) {
            ListNBT archiveList = new ListNBT();
            // Archives are deep-copied because the live list keeps its own compounds.
            for (CompoundNBT archive : archives) {
                archiveList.add(archive.func_74737_b());
            }
            nbt.func_218657_a("Archives", archiveList);
        }
        return nbt;
        }
    }

    /**
     * Save hook of the base class: rather than writing the file, it queues an asynchronous write
     * of the current version unless one is already scheduled, and returns at once. The data stays
     * dirty until a later acknowledgement.
     */
    @Override public void func_215158_a(File file) {
        // Acknowledging first lets a write that already finished clear the flag, so a clean state
        // returns without queuing.
        acknowledgeCompletedPersistence();
        if (!func_76188_b()) {
            return;
        }
        // Without a target file the data is kept dirty for a later attempt.
        if (file == null) {
            keepDirtyAfterPersistenceFailure();
            return;
        }
        try {
            // Measures capture and queue admission; the file itself is written asynchronously.
            try (IceeServerDiagnostics.Scope saveScope = IceeServerDiagnostics.beginCritical(
                    "village_mission.saved_data.save_schedule",
                    persistenceTopLevelEntryCount(),
                    pendingDirtyReason.context)) {
                // The version this save must reach; if a request for it is already queued,
                // capturing another image would add nothing.
                long requiredVersion = persistenceMutationVersion;
                if (!asyncPersistence.hasScheduledVersion(requiredVersion)) {
                    VillageMissionAsyncPersistence.Request request =
                            capturePersistenceRequest(file);
                    asyncPersistence.enqueue(request);
                }
                if (saveScope.isMeasuring() && file != null) {
                    try {
                        saveScope.fileSizeBytes(file.length());
                    } catch (SecurityException ignored) {
                    }
                }
            }
        } catch (RuntimeException failure) {
            // Capture or enqueue failures leave the data dirty and are logged rather than thrown
            // to the caller.
            keepDirtyAfterPersistenceFailure();
            IceeramenMod.LOGGER.error("Unable to capture or queue village mission SavedData; it remains dirty for retry.",
                    failure);
        }
    }


    /**
     * Blocking save. Returns true at once when the data is clean, nothing is queued and the
     * acknowledged version is current; otherwise queues a write if none covers this version, waits
     * for it, and returns whether it became durable.
     */
    boolean saveCanonicalSynchronously(File file) {
        acknowledgeCompletedPersistence();
        if (file == null) {
            keepDirtyAfterPersistenceFailure();
            return false;
        }
        if (!func_76188_b()
                && !asyncPersistence.hasOutstandingWrite()
                && acknowledgedPersistenceVersion == persistenceMutationVersion) {
            return true;
        }
        long requiredVersion = persistenceMutationVersion;
        if (!asyncPersistence.hasScheduledVersion(requiredVersion)) {
            try {
                asyncPersistence.enqueue(capturePersistenceRequest(file));
            } catch (RuntimeException failure) {
                keepDirtyAfterPersistenceFailure();
                IceeramenMod.LOGGER.error(
                        "Unable to capture the synchronous village mission SavedData checkpoint.",
                        failure);
                return false;
            }
        }
        // Acknowledging after the wait applies the receipt so the dirty flag, durable sequence and
        // proofs reflect the finished write; on failure the data is kept dirty.
        boolean durable = asyncPersistence.awaitVersion(requiredVersion);
        acknowledgeCompletedPersistence();
        if (!durable) {
            keepDirtyAfterPersistenceFailure();
        }
        return durable;
    }

    /**
     * Schedules a canonical checkpoint without waiting for it. Returns the mutation version the
     * write must reach, or -1 if scheduling failed.
     */
    long scheduleCanonicalPersistence(File file) {
        acknowledgeCompletedPersistence();
        if (file == null) {
            keepDirtyAfterPersistenceFailure();
            return -1L;
        }
        // Unlike the base save hook, this queues even when the data is clean, as long as the
        // current version has no scheduled request.
        long requiredVersion = persistenceMutationVersion;
        if (!asyncPersistence.hasScheduledVersion(requiredVersion)) {
            try {
                asyncPersistence.enqueue(capturePersistenceRequest(file));
            } catch (RuntimeException failure) {
                keepDirtyAfterPersistenceFailure();
                IceeramenMod.LOGGER.error(
                        "Unable to schedule the nonblocking village mission canonical checkpoint.",
                        failure);
                return -1L;
            }
        }
        return requiredVersion;
    }

    boolean hasPersistenceInFlightAtLeast(long version) {
        acknowledgeCompletedPersistence();
        // False for a negative version, which scheduleCanonicalPersistence returns on failure.
        return version >= 0L && asyncPersistence.hasInFlightVersion(version);
    }

    /**
     * Hands over the proof from the newest acknowledged write and clears it, so each proof is
     * returned once; null when none arrived since the last call.
     */
    VillageMissionSavedData.FishingCheckpointProof consumeDurableCheckpointProof() {
        acknowledgeCompletedPersistence();
        VillageMissionSavedData.FishingCheckpointProof proof = pendingDurableFishingCheckpointProof;
        pendingDurableFishingCheckpointProof = null;
        return proof;
    }

    boolean hasOutstandingPersistenceWrite() {
        acknowledgeCompletedPersistence();
        return asyncPersistence.hasOutstandingWrite();
    }

    /**
     * Clean, nothing queued or in flight, and the acknowledged version equals the current one;
     * newly created data fails the last check until its first write is acknowledged.
     */
    boolean isDurableCanonicalCurrent() {
        acknowledgeCompletedPersistence();
        return !func_76188_b()
                && !asyncPersistence.hasOutstandingWrite()
                && acknowledgedPersistenceVersion == persistenceMutationVersion;
    }

    /**
     * Writes the overworld's data synchronously to its canonical file, then waits up to 120
     * seconds for turn-in journal compactions. False if the server or overworld is missing or
     * either step fails; the journal wait is skipped when the save fails.
     */
    public static boolean flushForExplicitSave(MinecraftServer server) {
        if (server == null) {
            return false;
        }
        ServerWorld overworld = server.func_71218_a(World.field_234918_g_);
        if (overworld == null) {
            return false;
        }
        // Uses the poll accessor so flushing does not advance the cycle.
        VillageMissionSavedData data = getForPersistenceReceiptPoll(overworld);
        // The same file that getForPersistenceReceiptPoll claims as the writer's target.
        File canonical = ServerTargetedPersistence.worldDataFile(server, DATA_NAME);
        return data.saveCanonicalSynchronously(canonical)
                && VillageMissionTurnInJournal.drainCompactions(server, 120L, TimeUnit.SECONDS);
    }

    /**
     * Shutdown uses the same blocking flush as an explicit save.
     */
    static boolean flushForShutdown(MinecraftServer server) {
        return flushForExplicitSave(server);
    }

    /**
     * Static wait on the async writer for up to 120 seconds.
     */
    static boolean awaitAllPersistenceWrites() {
        return VillageMissionAsyncPersistence.awaitAllWrites(120L, TimeUnit.SECONDS);
    }

    /**
     * Serializes the full state, nests it under "data" beside the game's DataVersion, and tags the
     * request with the current version, reason label and per-reason counts.
     */
    private VillageMissionAsyncPersistence.Request capturePersistenceRequest(File file) {
        long workload = persistenceTopLevelEntryCount();
        String context = pendingDirtyReason.context;
        try (IceeServerDiagnostics.Scope capture = IceeServerDiagnostics.beginCritical(
                "village_mission.saved_data.capture_detached_root",
                workload,
                context)) {
            // Serializes through this class's write method into a fresh compound.
            CompoundNBT saved = func_189551_b(new CompoundNBT());
            CompoundNBT root = new CompoundNBT();
            root.func_218657_a("data", saved);
            root.func_74768_a(
                    "DataVersion", SharedConstants.func_215069_a().getWorldVersion());
            return new VillageMissionAsyncPersistence.Request(
                    file.toPath(),
                    root,
                    persistenceMutationVersion,
                    workload,
                    context,
                    pendingDirtyReasonCounts);
        }
    }

    /**
     * Applies the newest successful write receipt at most once. Returns false when there is none
     * or it is not newer than what was already acknowledged.
     */
    private boolean acknowledgeCompletedPersistence() {
        VillageMissionAsyncPersistence.Receipt receipt =
                asyncPersistence.latestSuccessfulReceipt();
        // A receipt at or below the acknowledged version has been applied already.
        if (receipt == null || receipt.version <= acknowledgedPersistenceVersion) {
            return false;
        }
        // Current only when no mutation happened after the image was captured.
        boolean current = receipt.version == persistenceMutationVersion;
        try (IceeServerDiagnostics.Scope acknowledgement = IceeServerDiagnostics.begin(
                "village_mission.saved_data.async_completion_ack",
                (long) receipt.dirtyReasonCounts.length,
                current ? "current" : "stale")) {
            // Proofs and the durable checkpoint sequence describe what is now on disk even when
            // the receipt is stale; the sequence only moves forward.
            acknowledgedPersistenceVersion = receipt.version;
            pendingDurableFishingCheckpointProof = receipt.fishingProof;
            latestDurableTurnInCheckpointProof = receipt.turnInProof;
            durableTurnInJournalCheckpointSequence = Math.max(
                    durableTurnInJournalCheckpointSequence,
                    receipt.turnInJournalCheckpointSequence);
            // Subtracts the counts the write carried, floored at 0. Example: UNSPECIFIED 3 and
            // INSTANCE_LIFECYCLE 2 were captured at version 5, then two more UNSPECIFIED marks
            // reached version 7 with counts 5 and 2; a receipt for version 5 leaves UNSPECIFIED 2
            // and INSTANCE_LIFECYCLE 0, and the data stays dirty.
            int count = Math.min(pendingDirtyReasonCounts.length, receipt.dirtyReasonCounts.length);
            for (int index = 0; index < count; index++) {
                pendingDirtyReasonCounts[index] = Math.max(
                        0L, pendingDirtyReasonCounts[index] - receipt.dirtyReasonCounts[index]);
            }
            // A stale successful capture is acknowledged only as an older durable state.
            // Stay dirty and keep the remaining reason counts for a newer write.
            if (current) {
                // Both branches use the base setter so the acknowledgement is not itself counted
                // as a mutation.
                super.func_76186_a(false);
                clearPendingDirtyReasons();
            } else {
                super.func_76186_a(true);
                pendingDirtyReason = firstPendingDirtyReason();
            }
            // Released back to the writer once applied.
            asyncPersistence.releaseSuccessfulReceipt(receipt);
            return true;
        }
    }

    /**
     * Lowest-ordinal reason with a remaining count, so after a stale acknowledgement the reported
     * reason follows enum order, not arrival order.
     */
    private DirtyReason firstPendingDirtyReason() {
        for (DirtyReason reason : DirtyReason.values()) {
            if (pendingDirtyReasonCounts[reason.ordinal()] > 0L) {
                return reason;
            }
        }
        return DirtyReason.UNSPECIFIED;
    }

    /**
     * Sets the flag through the base setter so a failed save is not counted as a new mutation.
     */
    private void keepDirtyAfterPersistenceFailure() {
        super.func_76186_a(true);
        if (pendingDirtyReason == null) {
            pendingDirtyReason = DirtyReason.UNSPECIFIED;
        }
    }

    /**
     * Starts the first cycle when none is valid, otherwise archives each cycle whose end has
     * passed. Example: with the end at T and now at T + 2 × cycle + 5 ms, three cycles are
     * archived, the last two with zero scores, and the new end is T + 3 × cycle.
     */
    public void ensureCycle(long now) {
        // A zero start or an end not after the start means no usable cycle; existing scores are
        // left as they are.
        if (cycleStartMillis <= 0L || cycleEndMillis <= cycleStartMillis) {
            cycleStartMillis = now;
            cycleEndMillis = now + CYCLE_LENGTH_MILLIS;
            cycleId = UUID.randomUUID();
            func_76185_a();
            return;
        }
        while (now >= cycleEndMillis) {
            archiveAndAdvance();
        }
    }

    /**
     * Snapshots the cycle's scores, completions and contributors into archives and zeroes them,
     * then moves the window one length on from the old end, so consecutive cycles stay contiguous
     * even when the advance runs late.
     */
    private void archiveAndAdvance() {
        CompoundNBT archive = new CompoundNBT();
        archive.func_186854_a("CycleId", cycleId); archive.func_74772_a("Index", cycleIndex);
        archive.func_74772_a("Start", cycleStartMillis); archive.func_74772_a("End", cycleEndMillis);
        CompoundNBT scores = new CompoundNBT(); CompoundNBT raw = new CompoundNBT();
        CompoundNBT contributors = new CompoundNBT();
        for (VillageId village : VillageId.values()) {
            scores.func_74772_a(village.name(), scorePoints.get(village));
            raw.func_74768_a(village.name(), rawCompletions.get(village));
            contributors.func_74768_a(village.name(), qualifiedContributors.get(village));
            // Totals are reset in the same loop that copies them.
            scorePoints.put(village, 0L); rawCompletions.put(village, 0); qualifiedContributors.put(village, 0);
        }
        archive.func_218657_a("Scores", scores); archive.func_218657_a("RawCompletions", raw);
        archive.func_218657_a("QualifiedContributors", contributors);
        // Keeps the 20 newest archives, dropping from the front.
        archives.add(archive); while (archives.size() > 20) archives.remove(0);
        cycleStartMillis = cycleEndMillis; cycleEndMillis += CYCLE_LENGTH_MILLIS; cycleIndex++;
        // Resetting the timestamp forces the next leaderboard call to rebuild.
        cycleId = UUID.randomUUID(); leaderboardGeneratedAt = 0L; func_76185_a();
        // Per-cycle definition volumes start again at zero; iterates over a copy because removal
        // changes the key set.
        for (String key : new ArrayList<>(cycleDefinitionVolumes.func_150296_c())) cycleDefinitionVolumes.func_82580_o(key);
    }

    /**
     * Adds or replaces an instance and points each participant at it in the event or normal index,
     * overwriting any earlier mapping for that player.
     */
    public void putInstance(VillageMissionInstance instance) {
        // Put before indexing so the tick cache's check against the map sees this object.
        instances.put(instance.instanceId, instance);
        indexRuntimeInstance(instance);
        Map<UUID, UUID> index = instance.definition.liveEvent ? playerActiveEvent : playerActiveNormal;
        for (UUID player : instance.participants.keySet()) index.put(player, instance.instanceId);
        markDirty(DirtyReason.INSTANCE_LIFECYCLE);
    }

    public VillageMissionInstance getInstance(UUID id) { return id == null ? null : instances.get(id); }
    /**
     * An event mission takes precedence over a normal one.
     */
    public VillageMissionInstance getActive(UUID playerId) {
        VillageMissionInstance event = getEventActive(playerId); return event == null ? getNormalActive(playerId) : event;
    }
    /**
     * A mapping whose instance is no longer in the map yields null.
     */
    public VillageMissionInstance getNormalActive(UUID playerId) { UUID id = playerActiveNormal.get(playerId); return id == null ? null : instances.get(id); }
    public VillageMissionInstance getEventActive(UUID playerId) { UUID id = playerActiveEvent.get(playerId); return id == null ? null : instances.get(id); }
    public List<VillageMissionInstance> getActives(UUID playerId) {
        List<VillageMissionInstance> out = new ArrayList<>();
        VillageMissionInstance normal = getNormalActive(playerId); VillageMissionInstance event = getEventActive(playerId);
        // The identity check keeps one instance from appearing twice.
        if (normal != null) out.add(normal); if (event != null && event != normal) out.add(event); return out;
    }
    /**
     * Read-only live view of every stored instance, terminal ones included.
     */
    public Collection<VillageMissionInstance> activeInstances() { return Collections.unmodifiableCollection(instances.values()); }

    /**
     * Returns the non-terminal instances without scanning the full instance history. The
     * returned view is reused and is only valid until the next call.
     */
    List<VillageMissionInstance> runtimeInstancesForTick() {
        // Walks backwards so removing by index does not shift entries still to be visited. An
        // entry is dropped when it turned terminal or the map now holds a different object for its
        // id.
        for (int index = nonTerminalInstances.size() - 1; index >= 0; index--) {
            VillageMissionInstance instance = nonTerminalInstances.get(index);
            if (instance == null || instance.isTerminal() || instances.get(instance.instanceId) != instance) {
                // The instance map is authoritative; drop entries that became terminal or were replaced.
                nonTerminalInstances.remove(index);
            }
        }
        // Copied into the snapshot so that changes to the cache during the caller's iteration,
        // such as putInstance or release, do not disturb it.
        tickInstanceSnapshot.clear();
        for (int index = 0; index < nonTerminalInstances.size(); index++) {
            tickInstanceSnapshot.add(nonTerminalInstances.get(index));
        }
        return tickInstanceSnapshotView;
    }
    /**
     * Scans every instance, unlike runtimeInstancesForTick.
     */
    public int activeCount() {
        int count = 0; for (VillageMissionInstance instance : instances.values()) if (!instance.isTerminal()) count++; return count;
    }
    public int activeCount(VillageId village) {
        int count = 0; for (VillageMissionInstance i : instances.values()) if (!i.isTerminal() && i.definition.village == village) count++; return count;
    }
    /**
     * Sums the actors of non-terminal instances only.
     */
    public int actorCount() {
        int count = 0; for (VillageMissionInstance i : instances.values()) if (!i.isTerminal()) count += i.actors.size(); return count;
    }
    /**
     * Frees each participant's slot in the index matching the instance's kind. Only a terminal
     * instance also leaves the tick cache; the map keeps it until purged.
     */
    public void release(VillageMissionInstance instance) {
        Map<UUID, UUID> index = instance.definition.liveEvent ? playerActiveEvent : playerActiveNormal;
        for (UUID player : instance.participants.keySet()) index.remove(player);
        if (instance.isTerminal()) {
            removeRuntimeInstance(instance.instanceId);
        }
        markDirty(DirtyReason.INSTANCE_LIFECYCLE);
    }

    /**
     * Removes terminal instances in insertion order until at most {@code maximum} remain,
     * keeping any instance still referenced by a turn-in settlement or a reward outbox entry.
     */
    public void purgeTerminal(int maximum) {
        // Nothing is done while the total count, terminal or not, is within the limit.
        if (instances.size() <= maximum) {
            return;
        }
        // Instances named by a valid settlement or by either outbox are kept, because reward
        // validation and settlement lookups find them by id.
        Set<UUID> protectedInstances = new HashSet<>();
        for (String receipt : turnInSettlements.func_150296_c()) {
            if (!turnInSettlements.func_150297_b(receipt, 10)) {
                continue;
            }
            CompoundNBT settlement = turnInSettlements.func_74775_l(receipt);
            if (validTurnInSettlement(receipt, settlement)
                    && settlement.func_186855_b("Instance")) {
                protectedInstances.add(settlement.func_186857_a("Instance"));
            }
        }
        protectOutboxInstances(ryoRewardOutbox, protectedInstances);
        protectOutboxInstances(fishingBaitRewardOutbox, protectedInstances);
        boolean removed = false;
        Iterator<Map.Entry<UUID, VillageMissionInstance>> entries =
                instances.entrySet().iterator();
        // Stops once the count reaches maximum, so the oldest removable instances go first; if too
        // few are removable the map stays above maximum.
        while (entries.hasNext() && instances.size() > maximum) {
            Map.Entry<UUID, VillageMissionInstance> entry = entries.next();
            if (entry.getValue().isTerminal() && !protectedInstances.contains(entry.getKey())) {
                // Cleared from the tick cache before the iterator removes the map entry.
                removeRuntimeInstance(entry.getKey());
                entries.remove();
                removed = true;
            }
        }
        // Marks dirty only when something was removed.
        if (removed) {
            func_76185_a();
        }
    }
    /**
     * Zero when the player or village has no record.
     */
    public int standing(UUID player, VillageId village) { return profile(player).func_74775_l("Villages").func_74775_l(village.name()).func_74762_e("Standing"); }
    /**
     * Standing is floored at 0, Completed always rises by one, and the per-cycle counter keyed
     * cycleIndex:VILLAGE counts this player's missions there.
     */
    public void addStanding(UUID player, String playerName, VillageId village, int amount) {
        // Also refreshes the stored last-known player name.
        CompoundNBT profile = mutableProfile(player); profile.func_74778_a("LastName", playerName);
        CompoundNBT villages = profile.func_74775_l("Villages"); CompoundNBT value = villages.func_74775_l(village.name());
        value.func_74768_a("Standing", Math.max(0, value.func_74762_e("Standing") + amount));
        value.func_74768_a("Completed", value.func_74762_e("Completed") + 1);
        villages.func_218657_a(village.name(), value); profile.func_218657_a("Villages", villages);
        CompoundNBT totals = profile.func_74775_l("CycleMissionTotals");
        String totalKey = cycleIndex + ":" + village.name();
        int total = totals.func_74762_e(totalKey) + 1; totals.func_74768_a(totalKey, total);
        profile.func_218657_a("CycleMissionTotals", totals);
        // A player becomes a qualified contributor on their second mission for the village in the
        // cycle, exactly once; a third or later does not count again.
        if (total == 2) qualifiedContributors.put(village, qualifiedContributors.get(village) + 1);
        putProfile(player, profile); func_76185_a();
    }

    public CompoundNBT serviceRecord(UUID player) { return profile(player).func_74737_b(); }
    /**
     * Only standing and completions per village, with zero entries for villages the player never
     * served.
     */
    public CompoundNBT menuServiceRecord(UUID player) {
        CompoundNBT sourceVillages = profile(player).func_74775_l("Villages"), villages = new CompoundNBT();
        for (VillageId village : VillageId.values()) {
            CompoundNBT source = sourceVillages.func_74775_l(village.name()), entry = new CompoundNBT();
            entry.func_74768_a("Standing", source.func_74762_e("Standing"));
            entry.func_74768_a("Completed", source.func_74762_e("Completed"));
            villages.func_218657_a(village.name(), entry);
        }
        CompoundNBT record = new CompoundNBT(); record.func_218657_a("Villages", villages); return record;
    }

    /**
     * Completions of a definition in the current cycle only; keys carry the cycle index, so older
     * counts are ignored without being deleted.
     */
    public int completionCount(UUID player, String definitionId) {
        return profile(player).func_74775_l("CycleCompletions").func_74762_e(cycleIndex + ":" + definitionId);
    }

    /**
     * Updates lifetime and cycle counts, sets the cooldown start to now, and appends to History,
     * keeping the newest 100 entries.
     */
    public void recordCompletion(UUID player, String definitionId, long now) {
        CompoundNBT profile = mutableProfile(player);
        CompoundNBT lifetime = profile.func_74775_l("DefinitionCompletions");
        lifetime.func_74768_a(definitionId, lifetime.func_74762_e(definitionId) + 1);
        profile.func_218657_a("DefinitionCompletions", lifetime);
        CompoundNBT cycle = profile.func_74775_l("CycleCompletions");
        String cycleKey = cycleIndex + ":" + definitionId;
        cycle.func_74768_a(cycleKey, cycle.func_74762_e(cycleKey) + 1); profile.func_218657_a("CycleCompletions", cycle);
        // Cooldowns keep only the latest completion time per definition.
        CompoundNBT cooldowns = profile.func_74775_l("Cooldowns"); cooldowns.func_74772_a(definitionId, now);
        profile.func_218657_a("Cooldowns", cooldowns);
        ListNBT history = profile.func_150295_c("History", 10); CompoundNBT historyEntry = new CompoundNBT();
        historyEntry.func_74778_a("Definition", definitionId); historyEntry.func_74772_a("CompletedAt", now);
        historyEntry.func_74772_a("Cycle", cycleIndex); history.add(historyEntry);
        while (history.size() > 100) history.remove(0); profile.func_218657_a("History", history);
        putProfile(player, profile); func_76185_a();
    }
    public long lastCompletion(UUID player, String definitionId) {
        return profile(player).func_74775_l("Cooldowns").func_74763_f(definitionId);
    }

    /**
     * Zero when absent, including right after a cycle change.
     */
    public int definitionVolume(VillageId village, String definitionId) {
        return cycleDefinitionVolumes.func_74762_e(village.name() + ":" + definitionId);
    }
    public void incrementDefinitionVolume(VillageId village, String definitionId) {
        String key = village.name() + ":" + definitionId;
        cycleDefinitionVolumes.func_74768_a(key, cycleDefinitionVolumes.func_74762_e(key) + 1); func_76185_a();
    }

    /**
     * Checks the archive index first, then the live flag; in-progress markers are separate keys
     * and do not count.
     */
    public boolean hasReceipt(String receipt) {
        return receipt != null
                && (archivedReceipts.contains(receipt) || receipts.func_74767_n(receipt));
    }
    /**
     * Blank or already recorded receipts are ignored.
     */
    public void recordReceipt(String receipt) {
        if (receipt == null || receipt.trim().isEmpty() || hasReceipt(receipt)) {
            return;
        }
        storeCompletedReceipt(receipt);
        func_76185_a();
    }

    /**
     * Opens a two-step reward mutation: false if the receipt is already completed, otherwise
     * writes an in-progress marker. A marker left from an earlier attempt throws, since that
     * attempt may or may not have applied the reward.
     */
    public boolean beginReceiptMutation(String receipt) {
        if (receipt == null || receipt.trim().isEmpty()) {
            throw new IllegalArgumentException("A reward mutation receipt is required.");
        }
        if (hasReceipt(receipt)) {
            return false;
        }
        // The marker is the receipt with a fixed suffix; it stays live because compaction skips
        // that suffix.
        String inProgress = receipt + ":mutation_in_progress";
        if (receipts.func_74767_n(inProgress)) {
            throw new IllegalStateException(
                    "Reward mutation has an uncertain prior attempt: " + receipt);
        }
        receipts.func_74757_a(inProgress, true);
        func_76185_a();
        return true;
    }

    /**
     * Closes the mutation: stores the completed receipt, then removes the marker. Throws if no
     * marker exists, and does nothing when the receipt is already completed.
     */
    public void completeReceiptMutation(String receipt) {
        if (receipt == null || receipt.trim().isEmpty()) {
            throw new IllegalArgumentException("A reward mutation receipt is required.");
        }
        if (hasReceipt(receipt)) {
            return;
        }
        String inProgress = receipt + ":mutation_in_progress";
        if (!receipts.func_74767_n(inProgress)) {
            throw new IllegalStateException(
                    "Reward mutation was not prepared: " + receipt);
        }
        // Stored before the marker is removed, so the receipt is at every moment either completed
        // or marked.
        storeCompletedReceipt(receipt);
        receipts.func_82580_o(inProgress);
        func_76185_a();
    }

    boolean hasUncertainReceiptMutation(String receipt) {
        return receipt != null
                && receipts.func_74767_n(receipt + ":mutation_in_progress");
    }

    /**
     * Returns a copy, so changes by the caller take effect only when written back; an invalid
     * digest or missing entry gives an empty compound.
     */
    public CompoundNBT turnInSettlement(String receipt) {
        return isDigest(receipt) && turnInSettlements.func_150297_b(receipt, 10)
                ? turnInSettlements.func_74775_l(receipt).func_74737_b()
                : new CompoundNBT();
    }


    /**
     * Copy of the key set at call time.
     */
    Set<String> turnInSettlementReceipts() {
        return Collections.unmodifiableSet(
                new HashSet<>(turnInSettlements.func_150296_c()));
    }

    /**
     * Null when there is no settlement or its instance is no longer stored.
     */
    VillageMissionInstance turnInSettlementInstance(String receipt) {
        CompoundNBT settlement = turnInSettlement(receipt);
        return settlement.func_186855_b("Instance")
                ? instances.get(settlement.func_186857_a("Instance"))
                : null;
    }

    long turnInJournalCheckpointSequence() { return turnInJournalCheckpointSequence; }

    /**
     * Applies any finished write first, so the value reflects the newest acknowledged receipt.
     */
    long durableTurnInJournalCheckpointSequence() {
        acknowledgeCompletedPersistence();
        return durableTurnInJournalCheckpointSequence;
    }

    /**
     * Moves the in-memory sequence forward only. False for a non-positive sequence, true when
     * already at or past it; marks dirty only on an actual advance.
     */
    boolean advanceTurnInJournalCheckpointSequence(long sequence) {
        if (sequence <= 0L) {
            return false;
        }
        if (sequence <= turnInJournalCheckpointSequence) {
            return true;
        }
        turnInJournalCheckpointSequence = sequence;
        func_76185_a();
        return true;
    }

    /**
     * Registers or refreshes a pending durability check. Null for an invalid digest, a
     * non-terminal instance, a missing owner, a non-positive sequence, or an existing entry for a
     * different instance or owner.
     */
    PendingTurnInCheckpoint beginPendingTurnInCheckpoint(
            String receipt,
            VillageMissionInstance instance,
            long requiredCheckpointSequence) {
        if (!isDigest(receipt) || instance == null || !instance.isTerminal()
                || instance.getTurnInOwnerId() == null
                || requiredCheckpointSequence <= 0L) {
            return null;
        }
        PendingTurnInCheckpoint existing = pendingTurnInCheckpoints.get(receipt);
        if (existing != null) {
            if (!existing.instanceId.equals(instance.instanceId)
                    || !existing.ownerId.equals(instance.getTurnInOwnerId())) {
                return null;
            }
            // A higher requirement resets the requested version, so a new write has to be
            // requested; a lower one leaves the entry unchanged.
            if (requiredCheckpointSequence > existing.requiredCheckpointSequence) {
                existing.requiredCheckpointSequence = requiredCheckpointSequence;
                existing.requestedPersistenceVersion = -1L;
            }
            return existing;
        }
        PendingTurnInCheckpoint pending = new PendingTurnInCheckpoint(
                receipt,
                instance.instanceId,
                instance.getTurnInOwnerId(),
                requiredCheckpointSequence);
        pendingTurnInCheckpoints.put(receipt, pending);
        return pending;
    }

    PendingTurnInCheckpoint pendingTurnInCheckpoint(String receipt) {
        return receipt == null ? null : pendingTurnInCheckpoints.get(receipt);
    }

    /**
     * True when the acknowledged durable sequence reached the requirement and the newest durable
     * proof still matches the live settlement and instance.
     */
    boolean durableTurnInCheckpointMatches(
            PendingTurnInCheckpoint pending,
            VillageMissionInstance instance) {
        acknowledgeCompletedPersistence();
        return pending != null
                && instance != null
                && pending.instanceId.equals(instance.instanceId)
                && durableTurnInJournalCheckpointSequence >= pending.requiredCheckpointSequence
                && latestDurableTurnInCheckpointProof != null
                && latestDurableTurnInCheckpointProof.matches(
                        this, instance, pending.receipt, pending.requiredCheckpointSequence);
    }

    boolean durableTurnInCheckpointMatches(
            String receipt,
            VillageMissionInstance instance) {
        // Looks the tracker up by receipt; a missing tracker fails the check.
        return durableTurnInCheckpointMatches(
                pendingTurnInCheckpoints.get(receipt), instance);
    }

    void recordPendingTurnInPersistenceVersion(
            PendingTurnInCheckpoint pending,
            long version) {
        // Ignored for a negative version or a tracker that has been removed or replaced.
        if (pending != null && version >= 0L
                && pendingTurnInCheckpoints.get(pending.receipt) == pending) {
            pending.requestedPersistenceVersion = version;
        }
    }

    /**
     * A copy, so callers may complete entries while iterating.
     */
    List<PendingTurnInCheckpoint> pendingTurnInCheckpointSnapshot() {
        if (pendingTurnInCheckpoints.isEmpty()) {
            return Collections.emptyList();
        }
        return Collections.unmodifiableList(
                new ArrayList<>(pendingTurnInCheckpoints.values()));
    }

    /**
     * After removal, recordPendingTurnInPersistenceVersion ignores the old tracker object.
     */
    void completePendingTurnInCheckpoint(String receipt) {
        if (receipt != null) {
            pendingTurnInCheckpoints.remove(receipt);
        }
    }

    public long fishingJournalCheckpointSequence() { return fishingJournalCheckpointSequence; }

    /**
     * Same forward-only rule as the turn-in sequence.
     */
    public boolean advanceFishingJournalCheckpointSequence(long sequence) {
        if (sequence <= 0L) {
            return false;
        }
        if (sequence <= fishingJournalCheckpointSequence) {
            return true;
        }
        fishingJournalCheckpointSequence = sequence;
        func_76185_a();
        return true;
    }

    /**
     * Legacy migration is allowed only until the journal is marked initialized.
     */
    public boolean allowsLegacyFishingJournalMigration() { return !fishingJournalInitialized; }

    /**
     * Idempotent; marks dirty only on the first call.
     */
    public void markFishingJournalInitialized() {
        if (fishingJournalInitialized) {
            return;
        }
        fishingJournalInitialized = true;
        func_76185_a();
    }

    /**
     * Replays one turn-in journal record. ABORTED and ACKNOWLEDGED remove the settlement; PREPARED
     * and COMMITTED recreate or advance the settlement and instance. Returns false when the record
     * conflicts with current state.
     */
    boolean applyTurnInJournalRecord(CompoundNBT record) {
        // Every record needs a valid receipt digest and an instance id.
        if (record == null || !isDigest(record.func_74779_i("Receipt"))
                || !record.func_186855_b("InstanceId")) {
            return false;
        }
        String receipt = record.func_74779_i("Receipt");
        String phase = record.func_74779_i("Phase");
        UUID instanceId = record.func_186857_a("InstanceId");
        // May be null if the instance was purged or never stored.
        VillageMissionInstance current = instances.get(instanceId);

        // Abort: an existing settlement must name the same instance and owner.
        if ("ABORTED".equals(phase)) {
            if (!record.func_186855_b("Owner")) {
                return false;
            }
            UUID owner = record.func_186857_a("Owner");
            CompoundNBT settlement = turnInSettlement(receipt);
            if (!settlement.isEmpty() && (!settlement.func_186855_b("Instance")
                    || !instanceId.equals(settlement.func_186857_a("Instance"))
                    || !settlement.func_186855_b("Owner")
                    || !owner.equals(settlement.func_186857_a("Owner")))) {
                return false;
            }
            // Committed work is not undone by an abort.
            if (!settlement.isEmpty() && "COMMITTED".equals(settlement.func_74779_i("State"))) {
                return false;
            }
            if (!settlement.isEmpty()) {
                turnInSettlements.func_82580_o(receipt);
            }
            // The instance's prepared turn-in is abandoned only if it is this receipt, still
            // uncommitted and owned by the same player; otherwise the record is rejected.
            if (current != null && current.hasPreparedTurnIn()) {
                if (!receipt.equals(current.getTurnInReceipt())
                        || current.hasCommittedTurnIn()
                        || !owner.equals(current.getTurnInOwnerId())) {
                    return false;
                }
                current.abandonPreparedTurnIn();
            }
            func_76185_a();
            return true;
        }

        // Acknowledged: accepted only after the completion receipt instanceId:owner:completion is
        // recorded and CommittedSequence lies strictly between 0 and the record's own Sequence;
        // committed 7 with sequence 9 passes, 9 with 9 fails.
        if ("ACKNOWLEDGED".equals(phase)) {
            if (!record.func_186855_b("Owner")
                    || !record.func_150297_b("CommittedSequence", 99)) {
                return false;
            }
            UUID owner = record.func_186857_a("Owner");
            long committedSequence = record.func_74763_f("CommittedSequence");
            if (committedSequence <= 0L
                    || committedSequence >= record.func_74763_f("Sequence")) {
                return false;
            }
            CompoundNBT settlement = turnInSettlement(receipt);
            boolean resolutionCheckpointed =
                    hasReceipt(instanceId + ":" + owner + ":completion");
            if (!resolutionCheckpointed
                    || !acknowledgedInstanceMatches(current, instanceId, owner, receipt)) {
                return false;
            }
            // If a settlement remains, it must be committed, durable and match the live instance;
            // an acknowledgement without a live instance is refused while a settlement still
            // exists.
            if (!settlement.isEmpty() && (!settlement.func_186855_b("Instance")
                    || !instanceId.equals(settlement.func_186857_a("Instance"))
                    || current == null
                    || !settlement.func_74767_n("PlayerStateDurable")
                    || !committedSettlementMatchesInstance(settlement, current, owner))) {
                return false;
            }
            // The durable checkpoint must already cover the committed sequence. The one exception
            // is a durable sequence of 0, where the in-memory sequence is advanced instead, which
            // succeeds for any positive value.
            if (durableTurnInJournalCheckpointSequence < committedSequence
                    && (durableTurnInJournalCheckpointSequence != 0L
                    || !advanceTurnInJournalCheckpointSequence(committedSequence))) {
                return false;
            }
            if (!settlement.isEmpty()) {
                turnInSettlements.func_82580_o(receipt);
            }
            func_76185_a();
            return true;
        }

        // Prepared or committed: both need the settlement and full instance snapshot compounds.
        if (!"PREPARED".equals(phase) && !"COMMITTED".equals(phase)
                || !record.func_150297_b("Settlement", 10)
                || !record.func_150297_b("Instance", 10)) {
            return false;
        }
        CompoundNBT journalSettlement = record.func_74775_l("Settlement");
        if (!validTurnInSettlement(receipt, journalSettlement)) {
            return false;
        }
        // A snapshot that fails to parse rejects the record instead of throwing.
        VillageMissionInstance journalInstance;
        try {
            journalInstance = VillageMissionInstance.fromNbt(record.func_74775_l("Instance"));
        } catch (RuntimeException exception) {
            return false;
        }
        CompoundNBT journalTurnIn = record.func_74775_l("Instance").func_74775_l("TurnIn");
        // Every identifying field of the journal settlement must agree with the journal instance's
        // turn-in, including PreparedAt and, for a commit, CommittedAt.
        if (!instanceId.equals(journalInstance.instanceId)
                || !receipt.equals(journalInstance.getTurnInReceipt())
                || !journalSettlement.func_186857_a("Owner").equals(journalInstance.getTurnInOwnerId())
                || !journalSettlement.func_74779_i("Definition")
                        .equals(journalInstance.definition.id.toString())
                || journalSettlement.func_74762_e("DefinitionRevision")
                        != journalInstance.definition.revision
                || !journalSettlement.func_74779_i("Objective")
                        .equals(journalInstance.getTurnInObjectiveId())
                || journalSettlement.func_74762_e("ObjectiveIndex")
                        != journalInstance.getTurnInObjectiveIndex()
                || !journalSettlement.func_74779_i("RequirementDigest")
                        .equals(journalInstance.getTurnInRequirementDigest())
                || journalSettlement.func_74763_f("RequestId")
                        != journalInstance.getTurnInRequestId()
                || journalSettlement.func_74763_f("PreparedAt")
                        != journalTurnIn.func_74763_f("PreparedAt")
                || ("COMMITTED".equals(phase)
                        && journalSettlement.func_74763_f("CommittedAt")
                                != journalTurnIn.func_74763_f("CommittedAt"))) {
            return false;
        }

        // No live instance: nothing is recreated if the score receipt instanceId:score or the
        // owner's completion receipt shows the mission was already resolved.
        if (current == null) {
            UUID owner = journalInstance.getTurnInOwnerId();
            if (hasReceipt(instanceId + ":score")
                    || owner != null && hasReceipt(instanceId + ":" + owner + ":completion")) {
                // The resolution is already recorded; do not recreate the instance.
                return true;
            }
            // Otherwise the snapshot is reinstated; a non-terminal one is rolled back if any
            // participant already maps to a different instance of the same kind, so no player is
            // mapped to two.
            current = journalInstance;
            instances.put(instanceId, current);
            indexRuntimeInstance(current);
            if (!current.isTerminal()) {
                Map<UUID, UUID> index =
                        current.definition.liveEvent ? playerActiveEvent : playerActiveNormal;
                for (UUID player : current.participants.keySet()) {
                    UUID existing = index.get(player);
                    if (existing != null && !instanceId.equals(existing)) {
                        instances.remove(instanceId);
                        removeRuntimeInstance(instanceId);
                        return false;
                    }
                }
                for (UUID player : current.participants.keySet()) {
                    index.put(player, instanceId);
                }
            }
        }
        // Recomputed from the journal owner for the case where a live instance already existed.
        UUID journalOwner = journalInstance.getTurnInOwnerId();
        boolean resolutionCheckpointed =
                hasReceipt(instanceId + ":score")
                        || journalOwner != null
                        && hasReceipt(instanceId + ":" + journalOwner + ":completion");
        // A terminal instance whose settlement is gone and whose resolution was recorded accepts
        // the record without changes.
        if (current.isTerminal() && turnInSettlement(receipt).isEmpty() && resolutionCheckpointed) {
            return true;
        }
        // A terminal instance without a prepared turn-in rejects the record.
        if (current.isTerminal() && !current.hasPreparedTurnIn()) {
            return false;
        }
        // A live instance must still be on the objective the turn-in targets.
        if (!current.isTerminal()
                && current.objectiveIndex != journalInstance.getTurnInObjectiveIndex()) {
            return false;
        }
        // If the instance does not carry this turn-in yet it is prepared from the snapshot, unless
        // it already holds a different prepared one.
        if (!current.definition.id.equals(journalInstance.definition.id)
                || current.definition.revision != journalInstance.definition.revision
                || !current.matchesTurnIn(receipt,
                        journalInstance.getTurnInObjectiveId(),
                        journalInstance.getTurnInObjectiveIndex(),
                        journalInstance.getTurnInOwnerId(),
                        journalInstance.getTurnInDefinitionRevision(),
                        journalInstance.getTurnInRequirementDigest())) {
            if (current.hasPreparedTurnIn()) {
                return false;
            }
            // Uses the journal's request id and prepared time, so the instance matches the
            // settlement handled next.
            current.prepareTurnIn(receipt,
                    journalInstance.getTurnInObjectiveId(),
                    journalInstance.getTurnInObjectiveIndex(),
                    journalInstance.getTurnInOwnerId(),
                    journalInstance.getTurnInDefinitionRevision(),
                    journalInstance.getTurnInRequirementDigest(),
                    journalInstance.getTurnInRequestId(),
                    journalSettlement.func_74763_f("PreparedAt"));
        }
        // An existing settlement must describe the same turn-in.
        CompoundNBT existing = turnInSettlement(receipt);
        if (!existing.isEmpty()
                && !settlementMatches(existing, instanceId,
                        journalInstance.getTurnInOwnerId(),
                        journalInstance.definition.id.toString(),
                        journalInstance.definition.revision,
                        journalInstance.getTurnInObjectiveId(),
                        journalInstance.getTurnInObjectiveIndex(),
                        journalInstance.getTurnInRequirementDigest())) {
            return false;
        }
        // Already committed: a PREPARED replay changes nothing beyond the dirty mark, and a
        // COMMITTED replay passes only if its debit matches the stored one.
        if (!existing.isEmpty() && "COMMITTED".equals(existing.func_74779_i("State"))) {
            if ("PREPARED".equals(phase)) {
                func_76185_a();
                return true;
            } else if (!commitTurnInSettlement(
                    receipt,
                    journalSettlement.func_74775_l("Debit"),
                    journalSettlement.func_74763_f("CommittedAt"))) {
                return false;
            }
        } else if (!existing.isEmpty()) {
            if ("COMMITTED".equals(phase)) {
                if (!commitTurnInSettlement(
                        receipt,
                        journalSettlement.func_74775_l("Debit"),
                        journalSettlement.func_74763_f("CommittedAt"))) {
                    return false;
                }
            } else if (!existing.equals(journalSettlement)) {
                return false;
            }
        } else {
            turnInSettlements.func_218657_a(receipt, journalSettlement.func_74737_b());
        }
        if ("COMMITTED".equals(phase)) {
            if (!journalSettlement.func_150297_b("Debit", 10)) {
                return false;
            }
            // Commits the instance once; a repeated record keeps the first CommittedAt.
            if (!current.hasCommittedTurnIn()) {
                current.commitTurnIn(journalSettlement.func_74763_f("CommittedAt"));
            }
            // Re-locks the XP reward, which returns an existing lock unchanged; the locked value
            // must equal the journal's, and a durable flag in the journal is re-applied.
            if (journalSettlement.func_74767_n("PlayerRewardPrepared")) {
                double locked = lockTurnInPlayerXpReward(
                        receipt, current,
                        current.getTurnInOwnerId(),
                        journalSettlement.func_74769_h("PlayerXpReward"));
                if (Double.compare(
                        locked,
                        journalSettlement.func_74769_h("PlayerXpReward")) != 0) {
                    return false;
                }
                if (journalSettlement.func_74767_n("PlayerStateDurable")
                        && !markTurnInPlayerStateDurable(receipt, current)) {
                    return false;
                }
            }
            // Terminal instances need no progress merge.
            if (current.isTerminal()) {
                func_76185_a();
                return true;
            }
            VillageMissionInstance.Participant currentParticipant =
                    current.participants.get(journalInstance.getTurnInOwnerId());
            VillageMissionInstance.Participant journalParticipant =
                    journalInstance.participants.get(journalInstance.getTurnInOwnerId());
            if (currentParticipant == null || journalParticipant == null) {
                return false;
            }
            // Progress is merged with max, so replaying an older record cannot lower the owner's
            // action count or the objective progress.
            currentParticipant.meaningfulActions = Math.max(
                    currentParticipant.meaningfulActions,
                    journalParticipant.meaningfulActions);
            current.objectiveProgress = Math.max(
                    current.objectiveProgress, journalInstance.objectiveProgress);
        }
        func_76185_a();
        return true;
    }

    /**
     * Creates a PREPARED settlement after validating every field. If one already exists for the
     * receipt, returns whether it describes the same turn-in and leaves it unchanged.
     */
    public boolean prepareTurnInSettlement(
            String receipt, VillageMissionInstance instance, UUID ownerId,
            String objectiveId, int objectiveIndex, String requirementDigest,
            long requestId, long preparedAtMillis) {
        if (!isDigest(receipt) || instance == null || ownerId == null
                || objectiveId == null || objectiveId.trim().isEmpty()
                || objectiveIndex < 0 || !isDigest(requirementDigest)
                || requestId <= 0L || preparedAtMillis <= 0L) {
            return false;
        }
        CompoundNBT existing = turnInSettlement(receipt);
        if (!existing.isEmpty()) {
            return settlementMatches(existing, instance.instanceId, ownerId,
                    instance.definition.id.toString(), instance.definition.revision,
                    objectiveId, objectiveIndex, requirementDigest);
        }
        // Format 1 is the value validTurnInSettlement requires.
        CompoundNBT settlement = new CompoundNBT();
        settlement.func_74768_a("Format", 1);
        settlement.func_74778_a("State", "PREPARED");
        settlement.func_74778_a("Receipt", receipt);
        settlement.func_186854_a("Instance", instance.instanceId);
        settlement.func_186854_a("Owner", ownerId);
        settlement.func_74778_a("Definition", instance.definition.id.toString());
        settlement.func_74768_a("DefinitionRevision", instance.definition.revision);
        settlement.func_74778_a("Objective", objectiveId);
        settlement.func_74768_a("ObjectiveIndex", objectiveIndex);
        settlement.func_74778_a("RequirementDigest", requirementDigest);
        settlement.func_74772_a("RequestId", requestId);
        settlement.func_74772_a("PreparedAt", preparedAtMillis);
        turnInSettlements.func_218657_a(receipt, settlement);
        func_76185_a();
        return true;
    }

    /**
     * Moves a PREPARED settlement to COMMITTED with the given debit. The debit must parse and name
     * the settlement's instance as transaction and its owner as player, and CommittedAt may not
     * precede PreparedAt.
     */
    public boolean commitTurnInSettlement(String receipt, CompoundNBT committedDebit, long committedAtMillis) {
        CompoundNBT settlement = turnInSettlement(receipt);
        if (settlement.isEmpty() || committedAtMillis <= 0L
                || committedAtMillis < settlement.func_74763_f("PreparedAt")
                || !"PREPARED".equals(settlement.func_74779_i("State"))
                        && !"COMMITTED".equals(settlement.func_74779_i("State"))) {
            return false;
        }
        VillageMissionItemTurnIn.CommittedDebit debit;
        try {
            debit = VillageMissionItemTurnIn.CommittedDebit.fromNbt(committedDebit);
            if (!settlement.func_186857_a("Instance").equals(debit.getTransactionId())
                    || !settlement.func_186857_a("Owner").equals(debit.getPlayerId())) {
                return false;
            }
        } catch (RuntimeException exception) {
            return false;
        }
        // Re-committing a committed settlement is idempotent: true only if transaction, player and
        // item counts equal the stored debit, and nothing is written.
        if ("COMMITTED".equals(settlement.func_74779_i("State"))) {
            try {
                VillageMissionItemTurnIn.CommittedDebit existing =
                        VillageMissionItemTurnIn.CommittedDebit.fromNbt(
                                settlement.func_74775_l("Debit"));
                return existing.getTransactionId().equals(debit.getTransactionId())
                        && existing.getPlayerId().equals(debit.getPlayerId())
                        && existing.getItemCounts().equals(debit.getItemCounts());
            } catch (RuntimeException exception) {
                return false;
            }
        }
        settlement.func_74778_a("State", "COMMITTED");
        settlement.func_74772_a("CommittedAt", committedAtMillis);
        settlement.func_218657_a("Debit", committedDebit.func_74737_b());
        turnInSettlements.func_218657_a(receipt, settlement);
        func_76185_a();
        return true;
    }


    /**
     * Only a PREPARED settlement can be abandoned; a committed one needs acknowledgement.
     */
    public boolean abandonPreparedTurnInSettlement(String receipt) {
        CompoundNBT settlement = turnInSettlement(receipt);
        if (settlement.isEmpty() || !"PREPARED".equals(settlement.func_74779_i("State"))) {
            return false;
        }
        turnInSettlements.func_82580_o(receipt);
        func_76185_a();
        return true;
    }

    /**
     * Removes a settlement in any state.
     */
    public boolean discardTurnInSettlement(String receipt) {
        if (!isDigest(receipt) || !turnInSettlements.func_150297_b(receipt, 10)) {
            return false;
        }
        turnInSettlements.func_82580_o(receipt);
        func_76185_a();
        return true;
    }

    /**
     * Final removal: the instance must be terminal, the settlement committed and matching it, and
     * the player state durable.
     */
    public boolean acknowledgeCommittedTurnInSettlement(
            String receipt,
            VillageMissionInstance instance) {
        CompoundNBT settlement = turnInSettlement(receipt);
        if (instance == null
                || !instance.isTerminal()
                || settlement.isEmpty()
                || !committedSettlementMatchesInstance(
                        settlement, instance, instance.getTurnInOwnerId())
                || !settlement.func_74767_n("PlayerStateDurable")) {
            return false;
        }
        turnInSettlements.func_82580_o(receipt);
        func_76185_a();
        return true;
    }

    public boolean isTurnInCommitted(String receipt) {
        return "COMMITTED".equals(turnInSettlement(receipt).func_74779_i("State"));
    }

    /**
     * Terminal instances of this owner whose committed settlement is still stored and matches;
     * scans every instance.
     */
    public List<VillageMissionInstance> committedTerminalTurnIns(UUID ownerId) {
        if (ownerId == null) {
            return Collections.emptyList();
        }
        List<VillageMissionInstance> matches = new ArrayList<>();
        for (VillageMissionInstance instance : instances.values()) {
            if (instance == null || !instance.isTerminal()
                    || !instance.hasCommittedTurnIn()
                    || !ownerId.equals(instance.getTurnInOwnerId())) {
                continue;
            }
            CompoundNBT settlement = turnInSettlement(instance.getTurnInReceipt());
            if (committedSettlementMatchesInstance(settlement, instance, ownerId)) {
                matches.add(instance);
            }
        }
        return Collections.unmodifiableList(matches);
    }

    public boolean hasCommittedTerminalTurnIn(
            VillageMissionInstance instance, UUID ownerId) {
        return instance != null
                && instance.isTerminal()
                && committedSettlementMatchesInstance(
                        turnInSettlement(instance.getTurnInReceipt()), instance, ownerId);
    }

    /**
     * Locks the XP for a committed turn-in the first time and returns it; later calls return the
     * stored value and ignore proposedXp. Throws on invalid XP, a non-matching settlement, or
     * conflicting stored metadata.
     */
    public double lockTurnInPlayerXpReward(
            String receipt,
            VillageMissionInstance instance,
            UUID ownerId,
            double proposedXp) {
        if (!Double.isFinite(proposedXp) || proposedXp < 0.0D) {
            throw new IllegalArgumentException(
                    "Procurement player XP must be finite and non-negative.");
        }
        CompoundNBT settlement = turnInSettlement(receipt);
        if (!committedSettlementMatchesInstance(settlement, instance, ownerId)) {
            throw new IllegalStateException(
                    "Procurement player reward requires the exact committed settlement.");
        }
        // The reward receipt is instanceId:ownerId.
        String rewardReceipt = playerRewardReceipt(instance.instanceId, ownerId);
        if (settlement.func_74767_n("PlayerRewardPrepared")) {
            if (!rewardReceipt.equals(settlement.func_74779_i("PlayerRewardReceipt"))
                    || !settlement.func_150297_b("PlayerXpReward", 99)) {
                throw new IllegalStateException(
                        "Procurement player reward metadata conflicts with its settlement.");
            }
            double locked = settlement.func_74769_h("PlayerXpReward");
            if (!Double.isFinite(locked) || locked < 0.0D) {
                throw new IllegalStateException(
                        "Procurement player XP metadata is invalid.");
            }
            return locked;
        }
        // A new lock starts with PlayerStateDurable false until markTurnInPlayerStateDurable sets
        // it.
        settlement.func_74757_a("PlayerRewardPrepared", true);
        settlement.func_74778_a("PlayerRewardReceipt", rewardReceipt);
        settlement.func_74780_a("PlayerXpReward", proposedXp);
        settlement.func_74757_a("PlayerStateDurable", false);
        turnInSettlements.func_218657_a(receipt, settlement);
        func_76185_a();
        return proposedXp;
    }

    /**
     * Sets PlayerStateDurable once the reward has been locked; true if already set, false if the
     * settlement or reward receipt does not match.
     */
    public boolean markTurnInPlayerStateDurable(
            String receipt, VillageMissionInstance instance) {
        UUID ownerId = instance == null ? null : instance.getTurnInOwnerId();
        CompoundNBT settlement = turnInSettlement(receipt);
        if (!committedSettlementMatchesInstance(settlement, instance, ownerId)
                || !settlement.func_74767_n("PlayerRewardPrepared")
                || !playerRewardReceipt(instance.instanceId, ownerId)
                        .equals(settlement.func_74779_i("PlayerRewardReceipt"))) {
            return false;
        }
        if (settlement.func_74767_n("PlayerStateDurable")) {
            return true;
        }
        settlement.func_74757_a("PlayerStateDurable", true);
        turnInSettlements.func_218657_a(receipt, settlement);
        func_76185_a();
        return true;
    }

    /**
     * True only for a committed, matching settlement with a locked reward whose player state was
     * marked durable.
     */
    public boolean isTurnInPlayerStateDurable(
            String receipt, VillageMissionInstance instance) {
        UUID ownerId = instance == null ? null : instance.getTurnInOwnerId();
        CompoundNBT settlement = turnInSettlement(receipt);
        return committedSettlementMatchesInstance(settlement, instance, ownerId)
                && settlement.func_74767_n("PlayerRewardPrepared")
                && settlement.func_74767_n("PlayerStateDurable")
                && playerRewardReceipt(instance.instanceId, ownerId)
                        .equals(settlement.func_74779_i("PlayerRewardReceipt"));
    }

    /**
     * Records a resolved Ryo reward in the outbox, where it stays until it is acknowledged.
     * Returns false if the receipt is already completed or the identical entry is queued.
     */
    public boolean enqueueRyoReward(
            String receipt, UUID missionInstanceId, UUID playerId,
            String definitionId, Outcome outcome, int priorRepeats,
            long amount, long createdAt) {
        // The receipt must equal the one VillageMissionRyoPolicy derives from instance and player,
        // giving one receipt per player per mission.
        if (receipt == null
                || !receipt.equals(
                        VillageMissionRyoPolicy.receipt(missionInstanceId, playerId))) {
            throw new IllegalArgumentException("Invalid deterministic village mission Ryo receipt.");
        }
        if (definitionId == null || definitionId.trim().isEmpty() || outcome == null) {
            throw new IllegalArgumentException("Village mission Ryo outbox metadata is incomplete.");
        }
        // The amount must lie between 1 and 1,000,000.
        if (priorRepeats < 0 || amount <= 0L || amount > 1_000_000L) {
            throw new IllegalArgumentException("Village mission Ryo outbox values are invalid.");
        }
        // A completed receipt makes the call return false, even with different data.
        if (hasReceipt(receipt)) {
            return false;
        }
        // A queued entry with the same receipt must agree on every field; a mismatch throws
        // instead of overwriting.
        if (ryoRewardOutbox.func_150297_b(receipt, 10)) {
            CompoundNBT existing = ryoRewardOutbox.func_74775_l(receipt);
            if (!existing.func_186855_b("Instance")
                    || !missionInstanceId.equals(existing.func_186857_a("Instance"))
                    || !existing.func_186855_b("Player")
                    || !playerId.equals(existing.func_186857_a("Player"))
                    || existing.func_74763_f("Amount") != amount
                    || !definitionId.equals(existing.func_74779_i("Definition"))
                    || !outcome.name().equals(existing.func_74779_i("Outcome"))
                    || existing.func_74762_e("PriorRepeats") != priorRepeats) {
                throw new IllegalStateException(
                        "Conflicting village mission Ryo outbox receipt " + receipt);
            }
            return false;
        }
        CompoundNBT entry = new CompoundNBT();
        entry.func_74778_a("Receipt", receipt);
        entry.func_186854_a("Instance", missionInstanceId);
        entry.func_186854_a("Player", playerId);
        entry.func_74778_a("Definition", definitionId);
        entry.func_74778_a("Outcome", outcome.name());
        entry.func_74768_a("PriorRepeats", priorRepeats);
        entry.func_74772_a("Amount", amount);
        // Negative creation times are stored as 0.
        entry.func_74772_a("CreatedAt", Math.max(0L, createdAt));
        ryoRewardOutbox.func_218657_a(receipt, entry);
        func_76185_a();
        return true;
    }

    /**
     * Copies of compound entries, in outbox key order.
     */
    public List<CompoundNBT> pendingRyoRewards() {
        List<CompoundNBT> pending = new ArrayList<>();
        for (String receipt : ryoRewardOutbox.func_150296_c()) {
            if (ryoRewardOutbox.func_150297_b(receipt, 10)) {
                pending.add(ryoRewardOutbox.func_74775_l(receipt).func_74737_b());
            }
        }
        return Collections.unmodifiableList(pending);
    }


    /**
     * Checks that an outbox row agrees with the resolved instance, definition, repeat count,
     * recipient, amount, outcome and deterministic receipt before it may be paid.
     */
    public boolean isCanonicalPendingRyoReward(CompoundNBT pending) {
        // Type checks come first, so the later reads return stored values rather than defaults.
        if (pending == null
                || !pending.func_150297_b("Receipt", 8)
                || !pending.func_186855_b("Instance")
                || !pending.func_186855_b("Player")
                || !pending.func_150297_b("Definition", 8)
                || !pending.func_150297_b("Outcome", 8)
                || !pending.func_150297_b("PriorRepeats", 3)
                || !pending.func_150297_b("Amount", 99)) {
            return false;
        }
        UUID instanceId = pending.func_186857_a("Instance");
        UUID playerId = pending.func_186857_a("Player");
        String receipt = pending.func_74779_i("Receipt");
        // The receipt must derive from the row's own ids, be at most 192 characters, and the row
        // must equal the stored outbox entry exactly.
        if (!receipt.equals(VillageMissionRyoPolicy.receipt(instanceId, playerId))
                || receipt.length() > 192
                || !ryoRewardOutbox.func_150297_b(receipt, 10)
                || !pending.equals(ryoRewardOutbox.func_74775_l(receipt))) {
            return false;
        }
        // The instance must be terminal and of the stated definition; a purged instance fails this
        // check.
        VillageMissionInstance instance = instances.get(instanceId);
        if (instance == null || !instance.isTerminal()
                || !instance.definition.id.toString()
                        .equals(pending.func_74779_i("Definition"))) {
            return false;
        }
        VillageMissionInstance.Participant participant =
                instance.participants.get(playerId);
        // The participant's prepared reward must agree with the row on repeats, amount, receipt
        // and outcome.
        if (participant == null || !participant.ryoRewardPrepared
                || !participant.ryoQualified
                || participant.ryoPriorRepeats != pending.func_74762_e("PriorRepeats")
                || participant.finalRyoReward != pending.func_74763_f("Amount")
                || !receipt.equals(participant.ryoRewardReceipt)
                || !pending.func_74779_i("Outcome").equals(participant.ryoOutcome)) {
            return false;
        }
        // An unknown outcome name is rejected.
        Outcome outcome;
        try {
            outcome = Outcome.valueOf(pending.func_74779_i("Outcome"));
        } catch (RuntimeException ignored) {
            return false;
        }
        int priorRepeats = pending.func_74762_e("PriorRepeats");
        long amount = pending.func_74763_f("Amount");
        // Rechecks bounds and that the amount is what the policy resolves from the instance's
        // locked reward.
        if (priorRepeats < 0 || amount <= 0L || amount > 1_000_000L
                || !VillageMissionRyoPolicy.isResolvedReward(
                        instance.lockedRyoReward, outcome, priorRepeats, amount)) {
            return false;
        }
        // Procurement rewards are paid only for a successful mission whose committed turn-in
        // belongs to this player.
        if (instance.definition.offerFamily == MissionOfferFamily.PROCUREMENT) {
            return outcome == Outcome.SUCCESS
                    && instance.hasCommittedTurnIn()
                    && playerId.equals(instance.getTurnInOwnerId());
        }
        return true;
    }

    /** Moves a queued Ryo reward from the outbox into the completed receipts. */
    public boolean acknowledgeRyoReward(String receipt) {
        // Idempotent: true when already completed, false if neither completed nor queued.
        if (receipt == null || receipt.trim().isEmpty()) {
            return false;
        }
        if (hasReceipt(receipt)) {
            return true;
        }
        if (!ryoRewardOutbox.func_150297_b(receipt, 10)) {
            return false;
        }
        // Removed from the outbox and stored as completed before the dirty mark.
        ryoRewardOutbox.func_82580_o(receipt);
        storeCompletedReceipt(receipt);
        func_76185_a();
        return true;
    }

    public boolean hasFishingBaitOnboardingClaim(UUID playerId) {
        return playerId != null
                && fishingBaitOnboardingClaims.func_74767_n(playerId.toString());
    }

    public boolean hasPendingFishingBaitReward(String receipt) {
        return receipt != null && fishingBaitRewardOutbox.func_150297_b(receipt, 10);
    }

    /**
     * True when the bait acknowledgement was already present when the data was loaded, as
     * opposed to one recorded since then.
     */
    public boolean wasFishingBaitAcknowledgementLoaded(String receipt) {
        // Also requires the receipt to be completed now.
        return receipt != null
                && loadedFishingBaitAcknowledgements.contains(receipt)
                && hasReceipt(receipt);
    }

    /**
     * Queues a resolved bait reward after checking the counts against the repeat-scaled unit
     * range, so a malformed caller cannot queue a larger cache.
     */
    public boolean enqueueFishingBaitReward(String receipt, UUID missionInstanceId, UUID playerId,
            String definitionId, MissionRank rank, int priorRepeats, boolean onboarding,
            Map<FishingMissionRewardPolicy.BaitKind, Integer> resolvedCounts, long createdAt) {
        // The expected receipt is mission:<instance>:<player>:fishing_bait:v1.
        String expectedReceipt = missionInstanceId == null || playerId == null
                ? ""
                : "mission:" + missionInstanceId + ":" + playerId + ":fishing_bait:v1";
        // At most 192 characters, the same cap the Ryo check uses.
        if (receipt == null || !receipt.equals(expectedReceipt)
                || receipt.length() > 192) {
            throw new IllegalArgumentException(
                    "Invalid deterministic village mission fishing bait receipt.");
        }
        // Definition ids longer than 128 characters are refused.
        if (definitionId == null || definitionId.trim().isEmpty()
                || definitionId.length() > 128 || rank == null) {
            throw new IllegalArgumentException(
                    "Village mission fishing bait metadata is incomplete.");
        }
        if (priorRepeats < 0 || resolvedCounts == null) {
            throw new IllegalArgumentException("Village mission fishing bait values are invalid.");
        }
        // Counts are validated before the duplicate checks, so an out-of-range request throws even
        // when the receipt is already completed.
        CompoundNBT counts = fishingBaitCounts(resolvedCounts);
        validateFishingBaitCountRange(counts, rank, priorRepeats, onboarding, false);
        if (hasReceipt(receipt)) {
            return false;
        }
        // A queued identical entry returns false; a different one throws.
        if (fishingBaitRewardOutbox.func_150297_b(receipt, 10)) {
            CompoundNBT existing = fishingBaitRewardOutbox.func_74775_l(receipt);
            if (!sameFishingBaitReward(existing, missionInstanceId, playerId, definitionId, rank,
                    priorRepeats, onboarding, counts)) {
                throw new IllegalStateException(
                        "Conflicting village mission fishing bait outbox receipt " + receipt);
            }
            return false;
        }
        // Onboarding must come first and only once: an onboarding reward for a player who already
        // claimed it, or a normal one before onboarding, throws.
        boolean claimed = hasFishingBaitOnboardingClaim(playerId);
        if (onboarding && claimed) {
            throw new IllegalStateException(
                    "Fishing bait onboarding was already claimed for " + playerId + '.');
        }
        if (!onboarding && !claimed) {
            throw new IllegalStateException(
                    "A normal fishing bait cache cannot precede onboarding for " + playerId + '.');
        }
        CompoundNBT entry = new CompoundNBT();
        entry.func_74778_a("Receipt", receipt);
        entry.func_186854_a("Instance", missionInstanceId);
        entry.func_186854_a("Player", playerId);
        entry.func_74778_a("Definition", definitionId);
        entry.func_74778_a("Rank", rank.name());
        // The outcome is fixed at SUCCESS, which the journal validator requires.
        entry.func_74778_a("Outcome", Outcome.SUCCESS.name());
        entry.func_74768_a("PriorRepeats", priorRepeats);
        entry.func_74757_a("Onboarding", onboarding);
        entry.func_218657_a("Counts", counts);
        entry.func_74772_a("CreatedAt", Math.max(0L, createdAt));
        fishingBaitRewardOutbox.func_218657_a(receipt, entry);
        indexFishingBaitReward(playerId, receipt);
        // The claim is recorded when the onboarding reward is queued, not when it is acknowledged.
        if (onboarding) {
            fishingBaitOnboardingClaims.func_74757_a(playerId.toString(), true);
        }
        func_76185_a();
        return true;
    }

    public List<CompoundNBT> pendingFishingBaitRewards(UUID playerId) {
        if (playerId == null) {
            return Collections.emptyList();
        }
        List<CompoundNBT> pending = new ArrayList<>();
        // Uses the per-player index; entries whose Player no longer matches are skipped.
        Set<String> receipts = fishingBaitRewardIndex.get(playerId);
        if (receipts == null || receipts.isEmpty()) {
            return Collections.emptyList();
        }
        for (String receipt : receipts) {
            if (!fishingBaitRewardOutbox.func_150297_b(receipt, 10)) {
                continue;
            }
            CompoundNBT entry = fishingBaitRewardOutbox.func_74775_l(receipt);
            if (entry.func_186855_b("Player")
                    && playerId.equals(entry.func_186857_a("Player"))) {
                pending.add(entry.func_74737_b());
            }
        }
        return Collections.unmodifiableList(pending);
    }

    /**
     * A copy, or an empty compound when nothing is queued.
     */
    public CompoundNBT pendingFishingBaitReward(String receipt) {
        return receipt == null || !fishingBaitRewardOutbox.func_150297_b(receipt, 10)
                ? new CompoundNBT()
                : fishingBaitRewardOutbox.func_74775_l(receipt).func_74737_b();
    }

    /**
     * Every player's entries, in outbox key order.
     */
    public List<CompoundNBT> pendingFishingBaitRewards() {
        List<CompoundNBT> pending = new ArrayList<>();
        for (String receipt : fishingBaitRewardOutbox.func_150296_c()) {
            if (fishingBaitRewardOutbox.func_150297_b(receipt, 10)) {
                pending.add(fishingBaitRewardOutbox.func_74775_l(receipt).func_74737_b());
            }
        }
        return Collections.unmodifiableList(pending);
    }

    /**
     * Completes a bait reward without a proof digest; the live flag is written directly, and bait
     * receipts stay live, so this is where hasReceipt finds them.
     */
    public boolean acknowledgeFishingBaitReward(String receipt) {
        if (receipt == null || receipt.trim().isEmpty()) {
            return false;
        }
        if (hasReceipt(receipt)) {
            return true;
        }
        if (!fishingBaitRewardOutbox.func_150297_b(receipt, 10)) {
            return false;
        }
        CompoundNBT pending = fishingBaitRewardOutbox.func_74775_l(receipt);
        fishingBaitRewardOutbox.func_82580_o(receipt);
        removeFishingBaitRewardIndex(pending, receipt);
        receipts.func_74757_a(receipt, true);
        func_76185_a();
        return true;
    }

    /**
     * Replays a queued bait reward: true if already completed or an identical entry is queued,
     * false for a different entry or a broken onboarding order, otherwise queues a copy.
     */
    public boolean applyFishingBaitJournalPrepared(CompoundNBT pending) {
        if (!validFishingBaitJournalEntry(pending)) {
            return false;
        }
        String receipt = pending.func_74779_i("Receipt");
        if (hasReceipt(receipt)) {
            return true;
        }
        if (fishingBaitRewardOutbox.func_150297_b(receipt, 10)) {
            return fishingBaitRewardOutbox.func_74775_l(receipt).equals(pending);
        }
        UUID playerId = pending.func_186857_a("Player");
        boolean onboarding = pending.func_74767_n("Onboarding");
        boolean claimed = hasFishingBaitOnboardingClaim(playerId);
        if ((onboarding && claimed) || (!onboarding && !claimed)) {
            return false;
        }
        fishingBaitRewardOutbox.func_218657_a(receipt, pending.func_74737_b());
        indexFishingBaitReward(playerId, receipt);
        if (onboarding) {
            fishingBaitOnboardingClaims.func_74757_a(playerId.toString(), true);
        }
        func_76185_a();
        return true;
    }

    /**
     * Applies a journal acknowledgement: marks the receipt completed, records its proof digest
     * and removes the matching outbox entry if one is still present. A proof whose digest
     * conflicts with the recorded one is rejected.
     */
    public boolean applyFishingBaitJournalAcknowledgement(CompoundNBT proof) {
        if (!validFishingBaitJournalEntry(proof)) {
            return false;
        }
        String receipt = proof.func_74779_i("Receipt");
        UUID playerId = proof.func_186857_a("Player");
        // The digest is computed by the reward service over the whole proof compound.
        String proofDigest = FishingMissionRewardService.rewardProofDigest(proof);
        // Rejects an empty digest, and a stored proof that is not a string or differs from this
        // digest.
        if (proofDigest.isEmpty() || fishingBaitReceiptProofs.func_74764_b(receipt)
                && (!fishingBaitReceiptProofs.func_150297_b(receipt, 8)
                        || !proofDigest.equals(fishingBaitReceiptProofs.func_74779_i(receipt)))) {
            return false;
        }
        // A still-queued entry must equal the proof exactly before it is removed.
        if (fishingBaitRewardOutbox.func_150297_b(receipt, 10)) {
            CompoundNBT pending = fishingBaitRewardOutbox.func_74775_l(receipt);
            if (!pending.equals(proof)) {
                return false;
            }
            fishingBaitRewardOutbox.func_82580_o(receipt);
            removeFishingBaitRewardIndex(pending, receipt);
        }
        receipts.func_74757_a(receipt, true);
        fishingBaitReceiptProofs.func_74778_a(receipt, proofDigest);
        // Sets the player's onboarding claim whether or not this reward was the onboarding one.
        fishingBaitOnboardingClaims.func_74757_a(playerId.toString(), true);
        func_76185_a();
        return true;
    }

    /**
     * Writes every bait kind, using 0 for kinds missing from the map; throws on a negative count.
     */
    private static CompoundNBT fishingBaitCounts(
            Map<FishingMissionRewardPolicy.BaitKind, Integer> resolvedCounts) {
        CompoundNBT counts = new CompoundNBT();
        for (FishingMissionRewardPolicy.BaitKind kind
                : FishingMissionRewardPolicy.BaitKind.values()) {
            Integer count = resolvedCounts.get(kind);
            int value = count == null ? 0 : count.intValue();
            if (value < 0) {
                throw new IllegalArgumentException(
                        "Village mission fishing bait counts cannot be negative.");
            }
            counts.func_74768_a(kind.itemPath(), value);
        }
        return counts;
    }

    /**
     * Entries without a Player id are left out of the index.
     */
    private void rebuildFishingBaitRewardIndex() {
        fishingBaitRewardIndex.clear();
        for (String receipt : fishingBaitRewardOutbox.func_150296_c()) {
            if (!fishingBaitRewardOutbox.func_150297_b(receipt, 10)) {
                continue;
            }
            CompoundNBT pending = fishingBaitRewardOutbox.func_74775_l(receipt);
            if (pending.func_186855_b("Player")) {
                indexFishingBaitReward(pending.func_186857_a("Player"), receipt);
            }
        }
    }

    private void indexFishingBaitReward(UUID playerId, String receipt) {
        if (playerId == null || receipt == null || receipt.isEmpty()) {
            return;
        }
        LinkedHashSet<String> receipts = fishingBaitRewardIndex.get(playerId);
        if (receipts == null) {
            receipts = new LinkedHashSet<>();
            fishingBaitRewardIndex.put(playerId, receipts);
        }
        receipts.add(receipt);
    }

    /**
     * Drops the player's key once their last pending receipt is gone.
     */
    private void removeFishingBaitRewardIndex(CompoundNBT pending, String receipt) {
        if (pending == null || !pending.func_186855_b("Player")) {
            return;
        }
        UUID playerId = pending.func_186857_a("Player");
        LinkedHashSet<String> receipts = fishingBaitRewardIndex.get(playerId);
        if (receipts == null) {
            return;
        }
        receipts.remove(receipt);
        if (receipts.isEmpty()) {
            fishingBaitRewardIndex.remove(playerId);
        }
    }

    /**
     * Structural check for a journal bait entry: required fields and types, SUCCESS outcome,
     * deterministic receipt, a known rank, exactly the known bait kinds as int counts, and a total
     * within range.
     */
    private static boolean validFishingBaitJournalEntry(CompoundNBT pending) {
        if (pending == null
                || !pending.func_150297_b("Receipt", 8)
                || !pending.func_186855_b("Instance")
                || !pending.func_186855_b("Player")
                || !pending.func_150297_b("Definition", 8)
                || pending.func_74779_i("Definition").trim().isEmpty()
                || pending.func_74779_i("Definition").length() > 128
                || !pending.func_150297_b("Rank", 8)
                || !Outcome.SUCCESS.name().equals(pending.func_74779_i("Outcome"))
                || !pending.func_150297_b("PriorRepeats", 99)
                || pending.func_74762_e("PriorRepeats") < 0
                || !pending.func_150297_b("Onboarding", 99)
                || !pending.func_150297_b("Counts", 10)
                || !pending.func_150297_b("CreatedAt", 4)
                || pending.func_74763_f("CreatedAt") < 0L) {
            return false;
        }
        UUID instanceId = pending.func_186857_a("Instance");
        UUID playerId = pending.func_186857_a("Player");
        String expected = "mission:" + instanceId + ":" + playerId + ":fishing_bait:v1";
        if (!expected.equals(pending.func_74779_i("Receipt"))) {
            return false;
        }
        MissionRank rank;
        try {
            rank = MissionRank.valueOf(pending.func_74779_i("Rank"));
        } catch (RuntimeException exception) {
            return false;
        }
        CompoundNBT counts = pending.func_74775_l("Counts");
        // Unknown keys are rejected here, and every known kind must be present below.
        for (String key : counts.func_150296_c()) {
            if (FishingMissionRewardPolicy.BaitKind.fromItemPath(key) == null
                    || !counts.func_150297_b(key, 3) || counts.func_74762_e(key) < 0) {
                return false;
            }
        }
        for (FishingMissionRewardPolicy.BaitKind kind
                : FishingMissionRewardPolicy.BaitKind.values()) {
            if (!counts.func_150297_b(kind.itemPath(), 3)) {
                return false;
            }
        }
        // Uses the deliverable minimum because the entry was already resolved; range violations
        // become false instead of throwing.
        try {
            validateFishingBaitCountRange(counts, rank, pending.func_74762_e("PriorRepeats"),
                    pending.func_74767_n("Onboarding"), true);
            return true;
        } catch (RuntimeException exception) {
            return false;
        }
    }

    private static void protectOutboxInstances(
            CompoundNBT outbox, Set<UUID> protectedInstances) {
        for (String receipt : outbox.func_150296_c()) {
            if (!outbox.func_150297_b(receipt, 10)) {
                continue;
            }
            CompoundNBT entry = outbox.func_74775_l(receipt);
            if (entry.func_186855_b("Instance")) {
                protectedInstances.add(entry.func_186857_a("Instance"));
            }
        }
    }

    /**
     * Onboarding must be exactly 12 Basic and nothing else; otherwise the total across kinds must
     * lie within the policy's range for the rank and repeat count. The total is summed as a long
     * so large counts do not overflow.
     */
    private static void validateFishingBaitCountRange(
            CompoundNBT counts,
            MissionRank rank,
            int priorRepeats,
            boolean onboarding,
            boolean alreadyResolved) {
        long total = 0L;
        for (FishingMissionRewardPolicy.BaitKind kind
                : FishingMissionRewardPolicy.BaitKind.values()) {
            total += counts.func_74762_e(kind.itemPath());
        }
        if (onboarding) {
            if (total != 12L
                    || counts.func_74762_e(FishingMissionRewardPolicy.BaitKind.BASIC.itemPath()) != 12) {
                throw new IllegalArgumentException(
                        "Fishing bait onboarding must be exactly twelve Basic Bait.");
            }
            for (FishingMissionRewardPolicy.BaitKind kind
                    : FishingMissionRewardPolicy.BaitKind.values()) {
                if (kind != FishingMissionRewardPolicy.BaitKind.BASIC
                        && counts.func_74762_e(kind.itemPath()) != 0) {
                    throw new IllegalArgumentException(
                            "Fishing bait onboarding cannot contain higher-tier bait.");
                }
            }
            return;
        }
        // Already-resolved entries use the deliverable minimum; new ones use the policy minimum.
        int minimum = alreadyResolved
                ? FishingMissionRewardPolicy.deliverableMinimumUnits(rank, priorRepeats)
                : FishingMissionRewardPolicy.minimumUnits(rank, priorRepeats);
        int maximum = FishingMissionRewardPolicy.maximumUnits(rank, priorRepeats);
        if (total < minimum || total > maximum) {
            throw new IllegalArgumentException(
                    "Resolved fishing bait cache is outside its repeat-scaled unit range.");
        }
    }

    /**
     * Field-by-field comparison of an outbox entry with new reward data; counts are compared per
     * known kind, so extra stored keys are ignored.
     */
    private static boolean sameFishingBaitReward(CompoundNBT entry, UUID missionInstanceId,
            UUID playerId, String definitionId, MissionRank rank, int priorRepeats,
            boolean onboarding, CompoundNBT counts) {
        if (!entry.func_186855_b("Instance")
                || !missionInstanceId.equals(entry.func_186857_a("Instance"))
                || !entry.func_186855_b("Player")
                || !playerId.equals(entry.func_186857_a("Player"))
                || !definitionId.equals(entry.func_74779_i("Definition"))
                || !rank.name().equals(entry.func_74779_i("Rank"))
                || !Outcome.SUCCESS.name().equals(entry.func_74779_i("Outcome"))
                || priorRepeats != entry.func_74762_e("PriorRepeats")
                || onboarding != entry.func_74767_n("Onboarding")) {
            return false;
        }
        CompoundNBT existingCounts = entry.func_74775_l("Counts");
        for (FishingMissionRewardPolicy.BaitKind kind
                : FishingMissionRewardPolicy.BaitKind.values()) {
            if (counts.func_74762_e(kind.itemPath()) != existingCounts.func_74762_e(kind.itemPath())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Adds signed points floored at 0 (10 plus -25 gives 0), counts a completion if asked, and
     * invalidates the leaderboard cache.
     */
    public void addScore(VillageId village, long points, boolean completion) {
        scorePoints.put(village, Math.max(0L, scorePoints.get(village) + points));
        if (completion) rawCompletions.put(village, rawCompletions.get(village) + 1);
        leaderboardGeneratedAt = 0L; func_76185_a();
    }
    public long scorePoints(VillageId village) { return scorePoints.get(village); }
    /**
     * Same value as scorePoints; no thousandths scaling is applied.
     */
    public long scoreMilli(VillageId village) { return scorePoints(village); }
    public int rawCompletions(VillageId village) { return rawCompletions.get(village); }
    public long cycleStartMillis() { return cycleStartMillis; }
    public long cycleEndMillis() { return cycleEndMillis; }
    public long cycleIndex() { return cycleIndex; }
    public UUID cycleId() { return cycleId; }

    /**
     * Bonus from the previous cycle's archive. Activity of 100, 250 or 500 points gives 0.02, 0.03
     * or 0.04; 1st to 3rd place adds 0.03, 0.02 or 0.01; the sum is capped at 0.06. A kage adds
     * 0.02/0.04/0.06 plus 0.02 or 0.01 for 1st or 2nd, capped at 0.08, with the total capped at
     * 0.12. Example: 300 points in 1st gives 0.06, or 0.12 for a kage.
     */
    public double previousCycleXpBonus(VillageId village, boolean kage) {
        if (archives.isEmpty()) return 0.0D;
        CompoundNBT archive = archives.get(archives.size() - 1);
        CompoundNBT scores = archive.func_74775_l("Scores");
        double points = scores.func_74763_f(village.name());
        double villageActivity = points >= 500.0D ? 0.04D : points >= 250.0D ? 0.03D : points >= 100.0D ? 0.02D : 0.0D;
        int place = previousPlacement(village, scores);
        double placement = place == 1 ? 0.03D : place == 2 ? 0.02D : place == 3 ? 0.01D : 0.0D;
        double villageBonus = Math.min(0.06D, villageActivity + placement);
        if (!kage) return villageBonus;
        double kageActivity = points >= 500.0D ? 0.06D : points >= 250.0D ? 0.04D : points >= 100.0D ? 0.02D : 0.0D;
        double kagePlacement = place == 1 ? 0.02D : place == 2 ? 0.01D : 0.0D;
        return Math.min(0.12D, villageBonus + Math.min(0.08D, kageActivity + kagePlacement));
    }

    /**
     * Multiplier between 1.0 and 1.25 for villages with few qualified contributors last cycle:
     * sqrt(median / own). Example: counts 2, 4, 8 and 10 give median 6; a village with 4 gets
     * sqrt(1.5) ≈ 1.22, one with 2 gets sqrt(3), capped at 1.25. Fewer than two qualifying
     * villages, or none of its own, gives 1.0.
     */
    public double underpopulationBonus(VillageId village) {
        if (archives.isEmpty()) return 1.0D;
        CompoundNBT counts = archives.get(archives.size() - 1).func_74775_l("QualifiedContributors");
        List<Integer> qualified = new ArrayList<>();
        // Villages with zero qualified contributors are left out of the median.
        for (VillageId value : VillageId.values()) if (counts.func_74762_e(value.name()) > 0) qualified.add(counts.func_74762_e(value.name()));
        if (qualified.size() < 2 || counts.func_74762_e(village.name()) <= 0) return 1.0D;
        Collections.sort(qualified);
        // Even-sized lists average the two middle values.
        double median = qualified.size() % 2 == 0
                ? (qualified.get(qualified.size() / 2 - 1) + qualified.get(qualified.size() / 2)) / 2.0D
                : qualified.get(qualified.size() / 2);
        return Math.max(1.0D, Math.min(1.25D, Math.sqrt(median / Math.max(1.0D, counts.func_74762_e(village.name())))));
    }

    /**
     * One plus the number of villages with a strictly higher score, so ties share a place; 0 for a
     * village with no points.
     */
    private static int previousPlacement(VillageId village, CompoundNBT scores) {
        long target = scores.func_74763_f(village.name());
        if (target <= 0L) return 0;
        int higher = 0;
        for (VillageId value : VillageId.values()) if (scores.func_74763_f(value.name()) > target) higher++;
        return higher + 1;
    }

    /**
     * Null or empty flags read as set.
     */
    public boolean loreFlag(String flag) { return flag == null || flag.isEmpty() || lore.func_74767_n(flag); }
    public void setLoreFlag(String flag, boolean value) {
        if (flag == null || flag.trim().isEmpty()) return;
        lore.func_74757_a(flag, value); func_76185_a();
    }
    public CompoundNBT loreSnapshot() { return lore.func_74737_b(); }
    public CompoundNBT eventsSnapshot() { return events.func_74737_b(); }
    public CompoundNBT event(String eventId) { return events.func_74775_l(eventId); }
    public void putEvent(String eventId, CompoundNBT event) { events.func_218657_a(eventId, event); func_76185_a(); }
    public void removeEvent(String eventId) { events.func_82580_o(eventId); func_76185_a(); }
    /**
     * Pulls the end to now, but at least one ms after the start, then advances. If now is before
     * start + 1, the cycle is only shortened and not archived yet.
     */
    public void forceCycleEnd(long now) { cycleEndMillis = Math.max(cycleStartMillis + 1L, now); ensureCycle(now); }
    public void setScore(VillageId village, long points) { scorePoints.put(village, Math.max(0L, points)); leaderboardGeneratedAt = 0L; func_76185_a(); }

    /**
     * A copy; empty when the player or village is null.
     */
    public CompoundNBT missionDeck(UUID player, VillageId village) {
        if (player == null || village == null) return new CompoundNBT();
        return profile(player).func_74775_l("MissionDecks").func_74775_l(village.name()).func_74737_b();
    }
    /**
     * Remaining cooldown seconds from the stored MissionRerollAvailableAt, or 0 for a null player.
     */
    public int missionRerollCooldownSeconds(UUID player, long now) {
        return player == null ? 0 : VillageMissionRerollPolicy.cooldownSeconds(
                profile(player).func_74763_f("MissionRerollAvailableAt"), now);
    }
    /**
     * Starts a one-hour cooldown; false for a null player, a negative time or a cooldown still
     * running.
     */
    public boolean consumeMissionReroll(UUID player, long now) {
        if (player == null || now < 0L || missionRerollCooldownSeconds(player, now) > 0) {
            return false;
        }
        CompoundNBT profile = mutableProfile(player);
        // Saturating add of 3,600,000 ms: a now within one hour of Long.MAX_VALUE stores
        // Long.MAX_VALUE.
        long availableAt = now > Long.MAX_VALUE - 3_600_000L
                ? Long.MAX_VALUE : now + 3_600_000L;
        profile.func_74772_a("MissionRerollAvailableAt", availableAt);
        putProfile(player, profile);
        func_76185_a();
        return true;
    }
    /**
     * Stores a copy; null stores an empty deck.
     */
    public void setMissionDeck(UUID player, VillageId village, CompoundNBT deck) {
        if (player == null || village == null) return;
        CompoundNBT profile = mutableProfile(player);
        CompoundNBT decks = profile.func_74775_l("MissionDecks");
        decks.func_218657_a(village.name(), deck == null ? new CompoundNBT() : deck.func_74737_b());
        profile.func_218657_a("MissionDecks", decks); putProfile(player, profile); func_76185_a();
    }

    /**
     * Returns a copy of the cache for five minutes (300,000 ms) after the last build unless
     * forced; a generated time of 0 always rebuilds. Building does not mark the data dirty.
     */
    public CompoundNBT leaderboard(long now, boolean force) {
        if (!force && leaderboardGeneratedAt > 0L && now - leaderboardGeneratedAt < 300000L) {
            return leaderboardCache.func_74737_b();
        }
        List<VillageId> ordered = new ArrayList<>(); Collections.addAll(ordered, VillageId.values());
        // Ordered by score, then raw completions, then village name.
        ordered.sort((left, right) -> {
            int score = Long.compare(scorePoints.get(right), scorePoints.get(left)); if (score != 0) return score;
            int raw = Integer.compare(rawCompletions.get(right), rawCompletions.get(left));
            return raw != 0 ? raw : left.name().compareTo(right.name());
        });
        CompoundNBT root = new CompoundNBT(); ListNBT rows = new ListNBT(); int position = 0; long previous = Long.MIN_VALUE; int displayed = 0;
        for (VillageId village : ordered) {
            // Places come from score alone: scores 50, 50 and 30 give places 1, 1 and 3, even when
            // the tied villages differ in completions.
            displayed++; long score = scorePoints.get(village); if (score != previous) position = displayed;
            CompoundNBT row = new CompoundNBT(); row.func_74778_a("village", village.displayName());
            row.func_74768_a("place", position); row.func_74772_a("score", score);
            row.func_74768_a("completions", rawCompletions.get(village)); rows.add(row); previous = score;
        }
        // The result carries rows, generated_at and cycle_end; the cache keeps its own copy.
        root.func_218657_a("rows", rows); root.func_74772_a("generated_at", now); root.func_74772_a("cycle_end", cycleEndMillis);
        leaderboardCache = root.func_74737_b();
        leaderboardGeneratedAt = now;
        return root;
    }

    /**
     * Rough workload for diagnostics: top-level entries of each section plus archived receipts,
     * instances and archives.
     */
    private long persistenceTopLevelEntryCount() {
        return (long) profiles.func_186856_d()
                + lore.func_186856_d()
                + receipts.func_186856_d()
                + archivedReceipts.size()
                + turnInSettlements.func_186856_d()
                + ryoRewardOutbox.func_186856_d()
                + fishingBaitRewardOutbox.func_186856_d()
                + fishingBaitOnboardingClaims.func_186856_d()
                + fishingBaitReceiptProofs.func_186856_d()
                + cycleDefinitionVolumes.func_186856_d()
                + events.func_186856_d()
                + locationOverrides.func_186856_d()
                + leaderboardCache.func_186856_d()
                + instances.size()
                + archives.size();
    }

    /**
     * Archived receipts are already complete, so nothing is written for them. A newly live
     * eligible receipt bumps the counter and may trigger a batch compaction.
     */
    private void storeCompletedReceipt(String receipt) {
        if (receipt == null || receipt.isEmpty() || archivedReceipts.contains(receipt)) {
            return;
        }
        boolean alreadyLive = receipts.func_74767_n(receipt);
        receipts.func_74757_a(receipt, true);
        // Counted only when the flag was not already live, so storing a receipt again does not
        // inflate the counter.
        if (!alreadyLive && isArchiveEligibleReceipt(receipt)) {
            compactableReceiptCount++;
            compactCompletedReceipts(false);
        }
    }

    /**
     * Moves completed receipts out of the live NBT map into binary archive segments, one batch
     * at a time, or all of them when forced. Mutation in-progress markers and fishing bait
     * receipts stay live. Returns the number of live tags removed.
     */
    private int compactCompletedReceipts(boolean force) {
        // Non-forced runs wait until the counter reaches a full batch of 4096; forced runs drain
        // everything.
        if (!force && compactableReceiptCount < RECEIPT_ARCHIVE_BATCH_SIZE) {
            return 0;
        }
        int moved = 0;
        while (true) {
            List<String> candidates = new ArrayList<>(RECEIPT_ARCHIVE_BATCH_SIZE);
            List<String> duplicates = new ArrayList<>(RECEIPT_ARCHIVE_BATCH_SIZE);
            // Stays true only if the scan reached the last key without stopping at a full batch.
            boolean reachedEnd = true;
            for (String receipt : receipts.func_150296_c()) {
                if (!isArchiveEligibleReceipt(receipt)
                        || !receipts.func_150297_b(receipt, 1)
                        || !receipts.func_74767_n(receipt)) {
                    continue;
                }
                if (archivedReceipts.contains(receipt)) {
                    // Already archived; only the live duplicate tag is removed.
                    duplicates.add(receipt);
                    if (duplicates.size() >= RECEIPT_ARCHIVE_BATCH_SIZE) {
                        reachedEnd = false;
                        break;
                    }
                    continue;
                }
                candidates.add(receipt);
                if (candidates.size() >= RECEIPT_ARCHIVE_BATCH_SIZE) {
                    reachedEnd = false;
                    break;
                }
            }
            // Live duplicates are removed even when no segment gets written.
            for (String receipt : duplicates) {
                receipts.func_82580_o(receipt);
                moved++;
            }
            // Non-forced with less than a full batch: after a complete scan the counter is
            // corrected to the real number left and only duplicates were removed; if the scan
            // stopped on a full batch of duplicates, it rescans after removing them.
            if (!force && candidates.size() < RECEIPT_ARCHIVE_BATCH_SIZE) {
                if (reachedEnd) {
                    compactableReceiptCount = candidates.size();
                    return moved;
                }
                continue;
            }
            // Forced with nothing to archive: done after a complete scan, else rescan now that
            // duplicates are gone.
            if (candidates.isEmpty()) {
                if (reachedEnd) {
                    compactableReceiptCount = 0;
                    return moved;
                }
                continue;
            }
            // Sorting places shared prefixes next to each other for the encoder; segment keys are
            // decimal counters.
            Collections.sort(candidates);
            // Post-increment: the key used is the counter's value before this call.
            String segment = Integer.toString(nextReceiptArchiveSegment++);
            receiptArchiveSegments.func_74773_a(segment, encodeReceiptArchiveSegment(candidates));
            for (String receipt : candidates) {
                archivedReceipts.add(receipt);
                receipts.func_82580_o(receipt);
                moved++;
            }
            // A non-forced run archives at most one batch per call.
            if (!force) {
                compactableReceiptCount = Math.max(
                        0, compactableReceiptCount - candidates.size());
                return moved;
            }
            // Forced: continue with another batch until a scan reaches the end.
            if (reachedEnd) {
                compactableReceiptCount = 0;
                return moved;
            }
        }
    }

    /**
     * In-progress markers and bait receipts stay live: markers are later removed by key, and bait
     * receipts are read from the live map at load and in fishing proofs.
     */
    private static boolean isArchiveEligibleReceipt(String receipt) {
        return receipt != null
                && !receipt.isEmpty()
                && !receipt.endsWith(":mutation_in_progress")
                && !receipt.endsWith(":fishing_bait:v1");
    }

    /**
     * Rebuilds the index from stored segments; any malformed segment makes the load throw rather
     * than drop receipts.
     */
    private void rebuildReceiptArchiveIndex() {
        archivedReceipts.clear();
        nextReceiptArchiveSegment = 0;
        compactableReceiptCount = 0;
        for (String segment : receiptArchiveSegments.func_150296_c()) {
            if (!receiptArchiveSegments.func_150297_b(segment, 7)) {
                throw new IllegalStateException(
                        "Village mission receipt archive has a non-binary segment.");
            }
            final int segmentId;
            try {
                segmentId = Integer.parseInt(segment);
            } catch (NumberFormatException malformed) {
                throw new IllegalStateException(
                        "Village mission receipt archive has an invalid segment id.",
                        malformed);
            }
            // A segment id of Integer.MAX_VALUE would leave no id for the next segment.
            if (segmentId < 0 || segmentId == Integer.MAX_VALUE) {
                throw new IllegalStateException(
                        "Village mission receipt archive segment id is exhausted.");
            }
            nextReceiptArchiveSegment = Math.max(nextReceiptArchiveSegment, segmentId + 1);
            for (String receipt : decodeReceiptArchiveSegment(
                    receiptArchiveSegments.func_74770_j(segment))) {
                // An archived marker or bait receipt is treated as corruption.
                if (!isArchiveEligibleReceipt(receipt)) {
                    throw new IllegalStateException(
                            "Village mission receipt archive contains an ineligible fence.");
                }
                archivedReceipts.add(receipt);
            }
        }
    }

    /**
     * Format: magic, count, then for each receipt the number of leading bytes shared with the
     * previous one, the length of the rest, and those bytes. Example: after "abc1", "abc2" is
     * written as 3, 1 and the byte for "2".
     */
    private static byte[] encodeReceiptArchiveSegment(List<String> receipts) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(bytes);
            output.writeInt(RECEIPT_ARCHIVE_MAGIC);
            output.writeInt(receipts.size());
            byte[] previous = new byte[0];
            for (String receipt : receipts) {
                byte[] current = receipt.getBytes(StandardCharsets.UTF_8);
                int prefix = 0;
                int commonLimit = Math.min(previous.length, current.length);
                while (prefix < commonLimit && previous[prefix] == current[prefix]) {
                    prefix++;
                }
                output.writeInt(prefix);
                output.writeInt(current.length - prefix);
                output.write(current, prefix, current.length - prefix);
                previous = current;
            }
            output.flush();
            return bytes.toByteArray();
        } catch (IOException impossible) {
            throw new IllegalStateException(
                    "Unable to encode village mission receipt archive.", impossible);
        }
    }

    /**
     * Reverses the encoding with checks: magic, count at most 4096, prefix not longer than the
     * previous receipt, suffix not beyond the remaining bytes, UTF-8 that round-trips, and no
     * trailing bytes.
     */
    private static List<String> decodeReceiptArchiveSegment(byte[] encoded) {
        if (encoded == null) {
            throw new IllegalStateException(
                    "Village mission receipt archive segment is missing.");
        }
        try {
            DataInputStream input =
                    new DataInputStream(new ByteArrayInputStream(encoded));
            if (input.readInt() != RECEIPT_ARCHIVE_MAGIC) {
                throw new IllegalStateException(
                        "Village mission receipt archive magic is invalid.");
            }
            int count = input.readInt();
            if (count < 0 || count > RECEIPT_ARCHIVE_BATCH_SIZE) {
                throw new IllegalStateException(
                        "Village mission receipt archive count is invalid.");
            }
            List<String> receipts = new ArrayList<>(count);
            byte[] previous = new byte[0];
            for (int index = 0; index < count; index++) {
                int prefix = input.readInt();
                int suffix = input.readInt();
                if (prefix < 0
                        || prefix > previous.length
                        || suffix < 0
                        || suffix > input.available()) {
                    throw new IllegalStateException(
                            "Village mission receipt archive entry is malformed.");
                }
                byte[] current = new byte[prefix + suffix];
                System.arraycopy(previous, 0, current, 0, prefix);
                input.readFully(current, prefix, suffix);
                String receipt = new String(current, StandardCharsets.UTF_8);
                // Re-encoding must give the same bytes; otherwise the input was not valid UTF-8
                // and decoding substituted characters.
                if (!Arrays.equals(
                        current, receipt.getBytes(StandardCharsets.UTF_8))) {
                    throw new IllegalStateException(
                            "Village mission receipt archive is not valid UTF-8.");
                }
                receipts.add(receipt);
                previous = current;
            }
            if (input.available() != 0) {
                throw new IllegalStateException(
                        "Village mission receipt archive has trailing data.");
            }
            return receipts;
        } catch (IOException malformed) {
            throw new IllegalStateException(
                    "Unable to decode village mission receipt archive.", malformed);
        }
    }

    /**
     * Linear search by id; a terminal instance is removed, a live one replaces or appends its
     * entry.
     */
    private void indexRuntimeInstance(VillageMissionInstance instance) {
        if (instance == null) {
            return;
        }
        int existing = runtimeInstanceIndex(instance.instanceId);
        if (instance.isTerminal()) {
            if (existing >= 0) {
                nonTerminalInstances.remove(existing);
            }
        } else if (existing >= 0) {
            nonTerminalInstances.set(existing, instance);
        } else {
            nonTerminalInstances.add(instance);
        }
    }

    /**
     * Drops the id from the tick cache if present; the instance map is left alone.
     */
    private void removeRuntimeInstance(UUID instanceId) {
        int existing = runtimeInstanceIndex(instanceId);
        if (existing >= 0) {
            nonTerminalInstances.remove(existing);
        }
    }

    /**
     * -1 for a null id or no match.
     */
    private int runtimeInstanceIndex(UUID instanceId) {
        if (instanceId == null) {
            return -1;
        }
        for (int index = 0; index < nonTerminalInstances.size(); index++) {
            VillageMissionInstance candidate = nonTerminalInstances.get(index);
            if (candidate != null && instanceId.equals(candidate.instanceId)) {
                return index;
            }
        }
        return -1;
    }

    /** Deep-copies a section into the target inside a diagnostics scope. */
    private static void putPersistenceSection(
            CompoundNBT target, String key, CompoundNBT source, String operation) {
        try (IceeServerDiagnostics.Scope scope = IceeServerDiagnostics.begin(
                operation, source.func_186856_d(), "entries")) {
            target.func_218657_a(key, source.func_74737_b());
        }
    }

    /**
     * Compound whose detach copies only its key map. Sharing children this way works only while
     * the sections using it replace child tags instead of editing them.
     */
    private static final class ImmutableChildSectionNBT extends CompoundNBT {
        ImmutableChildSectionNBT() {
        }

        private ImmutableChildSectionNBT(Map<String, INBT> tags) {
            super(tags);
        }

        /**
         * New map over the same child tags; the children themselves are not copied.
         */
        CompoundNBT shallowDetach() {
            return new ImmutableChildSectionNBT(
                    new HashMap<>(this.func_240600_h_()));
        }
    }

    private static void putImmutableChildPersistenceSection(
            CompoundNBT target, String key, CompoundNBT source, String operation) {
        try (IceeServerDiagnostics.Scope scope = IceeServerDiagnostics.begin(
                operation, source.func_186856_d(), "entries")) {
            // Refuses a plain compound, whose children could be edited in place while a captured
            // image still holds them.
            if (!(source instanceof ImmutableChildSectionNBT)) {
                throw new IllegalStateException(
                        "Shallow persistence detach is restricted to copy-on-write "
                                + "immutable-child sections.");
            }
            target.func_218657_a(key,
                    ((ImmutableChildSectionNBT) source).shallowDetach());
        }
    }

    /**
     * Returns the live child, or a fresh empty compound for unknown players; code that edits a
     * profile goes through mutableProfile.
     */
    private CompoundNBT profile(UUID player) {
        String key = player.toString();
        return profiles.func_150297_b(key, 10) ? profiles.func_74775_l(key) : new CompoundNBT();
    }
    /**
     * Deep copy to edit and then hand to putProfile.
     */
    private CompoundNBT mutableProfile(UUID player) { return profile(player).func_74737_b(); }
    private void putProfile(UUID player, CompoundNBT profile) { profiles.func_218657_a(player.toString(), profile); }

    /**
     * Clears the target, then deep-copies each child of the source, keeping the target object
     * itself.
     */
    private static void replace(CompoundNBT target, CompoundNBT source) {
        for (String key : new ArrayList<>(target.func_150296_c())) target.func_82580_o(key);
        for (String key : source.func_150296_c()) target.func_218657_a(key, source.func_74781_a(key).func_74737_b());
    }

    /**
     * Iterates a copy of the keys because entries are removed.
     */
    private static void sanitizeTurnInSettlements(CompoundNBT settlements) {
        for (String key : new ArrayList<>(settlements.func_150296_c())) {
            if (!settlements.func_150297_b(key, 10)
                    || !validTurnInSettlement(key, settlements.func_74775_l(key))) {
                settlements.func_82580_o(key);
            }
        }
    }

    /**
     * Checks that the key is a digest equal to Receipt, Format 1, ids present, non-empty
     * definition and objective, revision at least 1, non-negative index, digest requirement,
     * positive request id and prepared time. PREPARED must have no debit or reward flags;
     * COMMITTED needs CommittedAt not before PreparedAt, a parseable debit naming the same
     * instance and owner, and a consistent reward state.
     */
    private static boolean validTurnInSettlement(String key, CompoundNBT settlement) {
        if (!isDigest(key) || settlement == null
                || settlement.func_74762_e("Format") != 1
                || !key.equals(settlement.func_74779_i("Receipt"))
                || !settlement.func_186855_b("Instance") || !settlement.func_186855_b("Owner")
                || settlement.func_74779_i("Definition").isEmpty()
                || settlement.func_74762_e("DefinitionRevision") < 1
                || settlement.func_74779_i("Objective").isEmpty()
                || settlement.func_74762_e("ObjectiveIndex") < 0
                || !isDigest(settlement.func_74779_i("RequirementDigest"))
                || settlement.func_74763_f("RequestId") <= 0L
                || settlement.func_74763_f("PreparedAt") <= 0L) {
            return false;
        }
        String state = settlement.func_74779_i("State");
        if ("PREPARED".equals(state)) {
            return !settlement.func_150297_b("Debit", 10)
                    && !settlement.func_74767_n("PlayerRewardPrepared")
                    && !settlement.func_74767_n("PlayerStateDurable");
        }
        if (!"COMMITTED".equals(state) || settlement.func_74763_f("CommittedAt") <= 0L
                || settlement.func_74763_f("CommittedAt") < settlement.func_74763_f("PreparedAt")
                || !settlement.func_150297_b("Debit", 10)) {
            return false;
        }
        try {
            VillageMissionItemTurnIn.CommittedDebit debit =
                    VillageMissionItemTurnIn.CommittedDebit.fromNbt(
                            settlement.func_74775_l("Debit"));
            return settlement.func_186857_a("Instance").equals(debit.getTransactionId())
                    && settlement.func_186857_a("Owner").equals(debit.getPlayerId())
                    && validPlayerRewardState(settlement);
        } catch (RuntimeException exception) {
            return false;
        }
    }

    /**
     * Without a prepared reward nothing reward-related may be set; with one, the receipt must be
     * instanceId:ownerId and the XP finite and non-negative.
     */
    private static boolean validPlayerRewardState(CompoundNBT settlement) {
        boolean prepared = settlement.func_74767_n("PlayerRewardPrepared");
        boolean durable = settlement.func_74767_n("PlayerStateDurable");
        if (!prepared) {
            return !durable
                    && !settlement.func_150297_b("PlayerRewardReceipt", 8)
                    && !settlement.func_150297_b("PlayerXpReward", 99);
        }
        if (!settlement.func_150297_b("PlayerRewardReceipt", 8)
                || !settlement.func_150297_b("PlayerXpReward", 99)) {
            return false;
        }
        String expected = playerRewardReceipt(
                settlement.func_186857_a("Instance"),
                settlement.func_186857_a("Owner"));
        double xp = settlement.func_74769_h("PlayerXpReward");
        return expected.equals(settlement.func_74779_i("PlayerRewardReceipt"))
                && Double.isFinite(xp) && xp >= 0.0D;
    }

    /**
     * Validates the settlement, then compares identity fields; the request id is not part of this
     * comparison.
     */
    private static boolean settlementMatches(CompoundNBT settlement, UUID instanceId,
            UUID ownerId, String definitionId, int definitionRevision,
            String objectiveId, int objectiveIndex, String requirementDigest) {
        return validTurnInSettlement(settlement.func_74779_i("Receipt"), settlement)
                && settlement.func_186857_a("Instance").equals(instanceId)
                && settlement.func_186857_a("Owner").equals(ownerId)
                && settlement.func_74779_i("Definition").equals(definitionId)
                && settlement.func_74762_e("DefinitionRevision") == definitionRevision
                && settlement.func_74779_i("Objective").equals(objectiveId)
                && settlement.func_74762_e("ObjectiveIndex") == objectiveIndex
                && settlement.func_74779_i("RequirementDigest").equals(requirementDigest);
    }

    /**
     * Adds committed state on both sides and the request id to the settlementMatches comparison.
     */
    private static boolean committedSettlementMatchesInstance(
            CompoundNBT settlement,
            VillageMissionInstance instance,
            UUID ownerId) {
        return settlement != null && instance != null && ownerId != null
                && instance.hasCommittedTurnIn()
                && "COMMITTED".equals(settlement.func_74779_i("State"))
                && settlementMatches(settlement, instance.instanceId, ownerId,
                        instance.definition.id.toString(),
                        instance.definition.revision,
                        instance.getTurnInObjectiveId(),
                        instance.getTurnInObjectiveIndex(),
                        instance.getTurnInRequirementDigest())
                && settlement.func_74763_f("RequestId")
                        == instance.getTurnInRequestId();
    }

    private static boolean acknowledgedInstanceMatches(
            VillageMissionInstance instance,
            UUID instanceId,
            UUID ownerId,
            String receipt) {
        // A missing instance counts as a match, since it may already have been purged.
        return instance == null
                || instance.isTerminal()
                        && instance.hasCommittedTurnIn()
                        && instance.instanceId.equals(instanceId)
                        && ownerId.equals(instance.getTurnInOwnerId())
                        && receipt.equals(instance.getTurnInReceipt());
    }

    /**
     * instanceId:ownerId, or empty when either id is null.
     */
    private static String playerRewardReceipt(UUID instanceId, UUID ownerId) {
        return instanceId == null || ownerId == null
                ? ""
                : instanceId.toString() + ':' + ownerId.toString();
    }

    /**
     * Exactly 64 lowercase hexadecimal characters.
     */
    private static boolean isDigest(String value) { return value != null && value.matches("[0-9a-f]{64}"); }
    /**
     * Rounds half up for non-negative input: 1499 gives 1, 1500 gives 2.
     */
    private static long wholePointsFromMilli(long milli) {
        long whole = milli / 1000L;
        return milli % 1000L >= 500L ? whole + 1L : whole;
    }

    /**
     * Returns the data stored in the overworld without advancing the cycle, claiming the
     * canonical persistence target on first use.
     */
    static VillageMissionSavedData getForPersistenceReceiptPoll(ServerWorld world) {
        // Whatever world is passed, the data comes from the overworld's storage, so all dimensions
        // share one instance.
        if (world == null || world.func_73046_m() == null) {
            throw new IllegalArgumentException("Village mission data requires a server world");
        }
        MinecraftServer server = world.func_73046_m();
        ServerWorld overworld = server.func_71218_a(World.field_234918_g_);
        if (overworld == null) {
            throw new IllegalStateException("Village mission data requires the overworld");
        }
        // Creates new data through the constructor reference when the storage has none.
        VillageMissionSavedData data = overworld.func_217481_x().func_215752_a(
                VillageMissionSavedData::new, DATA_NAME);
        // Claims the canonical file for the writer once per instance.
        if (!data.asyncPersistence.hasClaimedTarget()) {
            data.asyncPersistence.claimTarget(
                    ServerTargetedPersistence.worldDataFile(server, DATA_NAME).toPath());
        }
        return data;
    }
    /**
     * Same instance, after rolling the cycle forward to the current time.
     */
    public static VillageMissionSavedData get(ServerWorld world) {
        VillageMissionSavedData data = getForPersistenceReceiptPoll(world);
        // Wall-clock milliseconds, the same unit as the cycle fields.
        data.ensureCycle(System.currentTimeMillis());
        return data;
    }
}
