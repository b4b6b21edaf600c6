/*
 * Helpers and small value types for a mining facility service that decide whether a clicked block
 * belongs to a given facility and whether a player's interaction session still holds. They also
 * build the reason strings that explain why an upgrade, collection, management, admin assignment
 * or repair action is disabled, and format values for the client wire and display. Sessions,
 * receipt references, action outcomes and placement results are plain holders built through
 * private constructors or static factories. An empty reason string means the action is allowed;
 * any other text is the first failed check, in a fixed order per method.
 */
package net.mcreator.iceeramen.systems.facilities;

import java.util.UUID;

import javax.annotation.Nullable;
import net.mcreator.iceeramen.systems.integration.LuckPermsVillageIntegration;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionTypes;
import net.minecraft.block.Block;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;

public final class MiningFacilityService {

	/**
	 * Returns true only when hitPos lies inside the tile's footprint and is owned by that tile's
	 * facility. The root position must hold the block matching the tile's resource; any other
	 * position must be the shared part block. On a ServerWorld ownership comes from the world data
	 * index; otherwise it falls back to scanning loaded roots nearby.
	 */
	private static boolean isFacilityStructureHit(World world, MiningFacilityTileEntity tile, BlockPos hitPos) {
		if (world == null || tile == null || hitPos == null || tile.getResource() == null || tile.getFacilityId() == null) {
			return false;
		}
		// Checked first so that blocks outside this tile's footprint are never looked up in the
		// index or scanned.
		if (!MiningFacilityFootprint.contains(tile.getResource().getSerializedName(), tile.func_174877_v(), tile.getFacing(), hitPos)) {
			return false;
		}
		final Block hitBlock = world.func_180495_p(hitPos).func_177230_c();
		if (hitPos.equals(tile.func_174877_v())) {
			if (MiningFacilityContent.resourceOf(hitBlock) != tile.getResource()) {
				return false;
			}
			// Off the server there is no index, so a root whose block matches the resource is
			// accepted on that check alone.
			if (!(world instanceof ServerWorld)) {
				return true;
			}
			final MiningFacilityWorldData.FacilityIndexEntry root = MiningFacilityWorldData.get((ServerWorld) world).findExactActiveRoot(hitPos);
			return root != null && tile.getFacilityId().equals(root.facilityId);
		}
		// Parts carry no resource of their own, so any non-root position must be the generic part
		// block before ownership is resolved.
		if (hitBlock != MiningFacilityContent.FACILITY_PART_BLOCK) {
			return false;
		}
		if (world instanceof ServerWorld) {
			final MiningFacilityWorldData.FacilityIndexEntry owner = MiningFacilityWorldData.get((ServerWorld) world).findUniqueActiveAt(hitPos);
			return owner != null && tile.getFacilityId().equals(owner.facilityId);
		}
		// Client-side fallback: every initialized, unquarantined root whose footprint covers
		// hitPos is a candidate owner.
		MiningFacilityTileEntity owner = null;
		for (MiningFacilityTileEntity candidate : loadedFacilityRootsNear(world, hitPos)) {
			if (!candidate.isInitialized() || candidate.isQuarantined() || candidate.getFacilityId() == null
					|| candidate.getResource() == null
					|| !MiningFacilityFootprint.contains(candidate.getResource().getSerializedName(), candidate.func_174877_v(), candidate.getFacing(), hitPos)) {
				continue;
			}
			// Two candidates with different facility ids make the position ambiguous, so the hit
			// is refused rather than guessed; repeated candidates with the same id are allowed.
			if (owner != null && !owner.getFacilityId().equals(candidate.getFacilityId())) {
				return false;
			}
			owner = candidate;
		}
		return owner != null && tile.getFacilityId().equals(owner.getFacilityId());
	}

    /**
     * Re-checks a stored session against live state: the player must match the session, and the
     * tile's interaction revision must equal the one captured at session start. FRIENDLY requires
     * ownership and ADMIN_PENDING requires assignment permission, both only while the raid phase
     * does not lock management. Every other mode is treated as hostile and needs a village that
     * differs from the owner's and matches the session's, with no repair wait, no unsettled
     * upgrade, no raid protection at now, and a phase other than VULNERABLE or RECOVERING.
     */
    private static boolean validateInteractionSessionRelation(
            ServerPlayerEntity player, MiningFacilityTileEntity tile, InteractionSession session, long now) {
        if (player == null || tile == null || session == null || !session.playerId.equals(player.func_110124_au())) {
            return false;
        }
        final VillageMissionTypes.VillageId currentVillage = MiningFacilityVillageAccess.village(player);
        // Any revision change on the tile, whatever its cause, ends the session, so a client
        // cannot keep acting on a stale view.
        if (tile.getInteractionRevision() != session.expectedInteractionRevision) return false;
        final MiningFacilityRaidPhase phase = tile.state().getRaidState().getPhase();
        if (session.mode == InteractionMode.FRIENDLY) {
            return MiningFacilityOwnership.isOwnedBy(player, tile.state()) && !phase.locksManagement();
        }
        if (session.mode == InteractionMode.ADMIN_PENDING) {
            return MiningFacilityVillageAccess.canAssignVillage(player) && !phase.locksManagement();
        }
        // Reached only for modes other than FRIENDLY and ADMIN_PENDING, which in this enum means
        // HOSTILE.
        final VillageMissionTypes.VillageId ownerVillage = MiningFacilityOwnership.village(tile.state().getOwnerVillageId());
        return currentVillage != null
                && currentVillage == session.village
                && currentVillage != ownerVillage
                && !tile.state().isAwaitingRepair()
                && phase != MiningFacilityRaidPhase.VULNERABLE
                && phase != MiningFacilityRaidPhase.RECOVERING
                && !hasUnsettledUpgrade(MiningFacilityWorldData.get((ServerWorld) player.field_70170_p), tile.state())
                && !tile.state().getRaidState().isProtectedAt(now);
    }

    private static boolean isEligibleManager(ServerPlayerEntity player) {
        return player != null && player.func_70089_S() && !player.func_175149_v();
    }

    /**
     * Ceiling division of the resource's work threshold by per-tick work, giving the ticks needed
     * per output: threshold 100 and 30 work per tick give (100 + 29) / 30 = 4. Per-tick work must
     * be positive or the division fails.
     */
    private static long effectiveProductionInterval(MiningFacilityResource resource,
                                                    MiningFacilityBalance.TierStats stats) {
        final long threshold = MiningFacilityBalance.productionWorkThreshold(resource);
        return (threshold + stats.getProductionWorkPerTick() - 1L) / stats.getProductionWorkPerTick();
    }

    /**
     * Repair waiting outranks everything, then management rights (with a lock-specific message),
     * then max tier (null cost), then materials, then Ryo; empty text means the upgrade button can
     * be enabled.
     */
    private static String upgradeDisabledReason(MiningFacilityDomainState state, boolean canManage,
                                                @Nullable MiningFacilityBalance.UpgradeCost cost,
                                                boolean materialsAffordable, long ryo) {
        if (state.isAwaitingRepair()) return "Repair this facility before upgrading it.";
        if (!canManage) {
            return state.getRaidState().getPhase().locksManagement()
                    ? "Management is locked during capture or vulnerability."
                    : "Only the facility owner can manage this facility.";
        }
        if (cost == null) return "Maximum tier reached.";
        if (!materialsAffordable) return "Missing required materials.";
        if (ryo < cost.getRyoCost()) return "Insufficient Ryo.";
        return "";
    }

    /**
     * Same precedence as upgrades: repair, then rights, then stored output, then inventory room;
     * zero or negative values count as nothing stored and no space.
     */
    private static String collectionDisabledReason(MiningFacilityDomainState state, boolean canManage,
                                                   long inventoryCapacity) {
        if (state.isAwaitingRepair()) return "The facility is awaiting repair.";
        if (!canManage) {
            return state.getRaidState().getPhase().locksManagement()
                    ? "Collection is locked during a raid."
                    : "An authenticated owner session is required.";
        }
        if (state.getProductionState().getStoredOutput() <= 0L) return "The facility has no stored output.";
        if (inventoryCapacity <= 0L) return "Your inventory has no room for facility output.";
        return "";
    }

    /**
     * Unlike the other reason builders, membership is checked before repair state, so non-members
     * always see the ownership message.
     */
    private static String managementDisabledReason(
            MiningFacilityDomainState state,
            boolean member,
            boolean authenticatedManagement
    ) {
        if (!member) return "Only the facility owner can manage this facility.";
        if (state.isAwaitingRepair()) return "Facility operations are disabled until repair is completed.";
        if (state.getRaidState().getPhase().locksManagement()) {
            return "Management is locked during capture or vulnerability.";
        }
        if (!authenticatedManagement) {
            return "Tap the remapped inventory key at the facility to open a management session.";
        }
        return "";
    }

    /**
     * Permission comes first, then raid locks and protection, repair, session authentication, and
     * finally any paid upgrade or repair still being reconciled; each paid intent blocks
     * reassignment until it settles.
     */
    private static String adminAssignmentDisabledReason(
            MiningFacilityDomainState state,
            boolean administrator,
            boolean authenticatedManagement,
            boolean raidProtected,
            boolean unsettledUpgrade,
            boolean unsettledRepair
    ) {
        if (!administrator) {
            return "Creative mode and the facility village assignment permission are required.";
        }
        if (state.getRaidState().getPhase().locksManagement()) {
            return "Village assignment is locked during capture or vulnerability.";
        }
        if (raidProtected) return "Village assignment is locked during raid protection.";
        if (state.isAwaitingRepair()) return "Repair the facility before changing its village assignment.";
        if (!authenticatedManagement) {
            return "Tap the remapped inventory key at the facility to open an admin session.";
        }
        if (unsettledUpgrade) {
            return "Finish reconciling the paid facility upgrade before changing its village.";
        }
        if (unsettledRepair) {
            return "Finish reconciling the paid facility repair before changing its village.";
        }
        return "";
    }

    /**
     * Reports repair blockers in order: not broken, no authorized view, a conflicting receipt,
     * another player's pending receipt, then partial escrow states, then plain shortfalls.
     */
    private static String repairDisabledReason(
            MiningFacilityDomainState state,
            boolean authorizedRepairView,
            @Nullable RepairReceiptRef pending,
            boolean pendingForPlayer,
            boolean materialsCommitted,
            boolean ryoSecured,
            boolean materialsSatisfied,
            boolean ryoSatisfied
    ) {
        if (!state.isAwaitingRepair()) return "This facility is operational and does not require repair.";
        if (!authorizedRepairView) {
            return "An authenticated owner, assigned-village, or administrator session is required.";
        }
        if (pending != null && pending.conflict) {
            return "Conflicting durable repair intents require administrator review.";
        }
        if (pending != null && !pendingForPlayer) {
            return "Another player's paid repair is still being reconciled.";
        }
        // Covers the two half-finished escrow states, one with Ryo taken but materials not yet
        // committed and one the reverse, so the player sees progress instead of a shortage
        // message.
        if (ryoSecured && !materialsCommitted) {
            return "Ryo is secured while the material escrow is being reconciled.";
        }
        if (materialsCommitted && !ryoSatisfied) {
            return "Repair materials are secured; the Ryo escrow is still pending.";
        }
        if (!materialsSatisfied) return "Missing required repair materials.";
        if (!ryoSatisfied) return "Insufficient Ryo for this repair.";
        return "";
    }

    /**
     * Builds "NAME=Display|NAME=Display" from the known village names; names that do not parse are
     * skipped, and the separator is written only between entries, so no names give an empty
     * string.
     */
    private static String villageOptionsWire() {
        final StringBuilder options = new StringBuilder();
        for (String name : LuckPermsVillageIntegration.villageNames()) {
            final VillageMissionTypes.VillageId village = VillageMissionTypes.VillageId.parse(name);
            if (village == null) continue;
            if (options.length() > 0) options.append('|');
            options.append(village.name()).append('=').append(village.displayName());
        }
        return options.toString();
    }

    /**
     * Divides by 1200 ticks per minute; 2400 ticks prints "2" because whole values drop the
     * decimal, while 1800 ticks prints "1.5".
     */
    private static String upkeepRateText(long intervalTicks) {
        final double minutes = intervalTicks / 1200.0D;
        return "1 Chakra Ore / "
                + (minutes == Math.rint(minutes) ? Long.toString((long) minutes) : Double.toString(minutes))
                + " operating minutes";
    }

    /**
     * Only the three listed item ids get their own key; every other value, null included, maps to
     * chakra_ore.
     */
    private static String materialWireKey(String itemId) {
        if ("minecraft:coal".equals(itemId)) return "coal";
        if ("minecraft:iron_ingot".equals(itemId)) return "iron_ingot";
        if ("minecraft:gold_ingot".equals(itemId)) return "gold_ingot";
        return "chakra_ore";
    }

    /**
     * A null resource gives the generic label "Mining" instead of failing.
     */
    private static String displayResource(MiningFacilityResource resource) {
        if (resource == null) return "Mining";
        return resource.getDisplayName() + " Mining";
    }

    /**
     * Falls back to generic wording when the resource is unknown.
     */
    private static String producedResourceName(@Nullable MiningFacilityResource resource) {
        return resource == null ? "facility resources" : resource.getOutputDisplayName();
    }

    /**
     * Coordinates come from the tile's own position, separated by two spaces; a null tile gives an
     * empty string.
     */
    private static String facilityLocation(MiningFacilityTileEntity tile) {
        if (tile == null) return "";
        final BlockPos pos = tile.func_174877_v();
        return "X " + pos.func_177958_n() + "  Y " + pos.func_177956_o() + "  Z " + pos.func_177952_p();
    }

    /**
     * Newlines become spaces, the result is trimmed and then capped at 256 characters; null
     * becomes empty, so the outcome message is never null.
     */
    private static String safeText(String text) {
        final String safe = text == null ? "" : text.replace('\n', ' ').trim();
        return safe.length() <= 256 ? safe : safe.substring(0, 256);
    }

    /**
     * Points at a stored upgrade receipt by key; conflict() yields a marker with an empty key and
     * empty compound that callers tell apart by the flag alone.
     */
    private static final class UpgradeReceiptRef {
        private final String key;
        private final CompoundNBT receipt;
        private final boolean conflict;
        private UpgradeReceiptRef(String key, CompoundNBT receipt, boolean conflict) {
            this.key = key;
            this.receipt = receipt;
            this.conflict = conflict;
        }
        private static UpgradeReceiptRef conflict() {
            return new UpgradeReceiptRef("", new CompoundNBT(), true);
        }
    }

    /**
     * Repair counterpart of the upgrade reference; its conflict flag is what repairDisabledReason
     * turns into the administrator-review message.
     */
    private static final class RepairReceiptRef {
        private final String key;
        private final CompoundNBT receipt;
        private final boolean conflict;
        private RepairReceiptRef(String key, CompoundNBT receipt, boolean conflict) {
            this.key = key;
            this.receipt = receipt;
            this.conflict = conflict;
        }
        private static RepairReceiptRef conflict() {
            return new RepairReceiptRef("", new CompoundNBT(), true);
        }
    }

    /**
     * Only FRIENDLY and ADMIN_PENDING are tested by name; HOSTILE is the fall-through case in
     * session validation.
     */
    private enum InteractionMode { FRIENDLY, ADMIN_PENDING, HOSTILE }

    /**
     * Records a removal claim to be checked once the given tick is reached, keeping the root
     * through func_185334_h rather than the caller's instance.
     */
    private static final class PendingCreativeRemoval {
        private final UUID claimedFacilityId;
        private final BlockPos claimedRoot;
        private final long validateAtTick;

        private PendingCreativeRemoval(UUID claimedFacilityId, BlockPos claimedRoot, long validateAtTick) {
            this.claimedFacilityId = claimedFacilityId;
            this.claimedRoot = claimedRoot.func_185334_h();
            this.validateAtTick = validateAtTick;
        }
    }

    /**
     * Tracks one player's interaction with a facility root; heartbeat and validation ticks both
     * start at startTick, mode and village may change later, and the captured revision stays
     * fixed.
     */
    private static final class InteractionSession {
        private final UUID playerId;
        private final UUID facilityId;
        private final BlockPos rootPos;
        private final int sequence;
        private final long startTick;
        private InteractionMode mode;
        private VillageMissionTypes.VillageId village;
        private long lastHeartbeatTick;
        private long lastValidationTick;
        private long nextKeepaliveAllowedTick;
        private final long expectedInteractionRevision;
        private boolean completed;

        private InteractionSession(
                UUID playerId,
                UUID facilityId,
                BlockPos rootPos,
                int sequence,
                long startTick,
                InteractionMode mode,
                VillageMissionTypes.VillageId village,
                long interactionRevision
        ) {
            this.playerId = playerId;
            this.facilityId = facilityId;
            this.rootPos = rootPos.func_185334_h();
            this.sequence = sequence;
            this.startTick = startTick;
            this.lastHeartbeatTick = startTick;
            this.lastValidationTick = startTick;
            // The first keepalive is allowed five ticks after start, so a session opened at tick
            // 100 can send one from tick 105.
            this.nextKeepaliveAllowedTick = startTick + 5L;
            this.mode = mode;
            this.village = village;
            this.expectedInteractionRevision = interactionRevision;
        }

        /**
         * A request matches only when facility id, root position and sequence all agree, so
         * replies for an older sequence at the same root are refused.
         */
        private boolean matches(UUID id, BlockPos root, int sequence) {
            return facilityId.equals(id) && rootPos.equals(root) && this.sequence == sequence;
        }
    }

    /**
     * Server-side record of a management session for one facility. The identity fields are
     * immutable; the accepted request nonce, last action tick and last validation tick change
     * as requests are handled.
     */
    private static final class ManagementSession {
        private final UUID managementSessionId;
        private final UUID facilityId;
        private final BlockPos rootPos;
        private final String dimensionId;
        private final long createdAtTick;
        private final long expiresAtTick;
        private final long generation;
        private long snapshotRevision;
        private int lastRequestNonce;
        private long lastActionTick;
        private long lastValidationTick;

        private ManagementSession(
                UUID managementSessionId,
                UUID facilityId,
                BlockPos rootPos,
                String dimensionId,
                long createdAtTick,
                long expiresAtTick,
                long snapshotRevision,
                long generation
        ) {
            this.managementSessionId = managementSessionId;
            this.facilityId = facilityId;
            this.rootPos = rootPos.func_185334_h();
            this.dimensionId = dimensionId;
            this.createdAtTick = createdAtTick;
            this.expiresAtTick = expiresAtTick;
            this.generation = generation;
            this.snapshotRevision = snapshotRevision;
            // Set four ticks back so canActAt passes at creation: now - last = 4, meeting the
            // four-tick spacing.
            this.lastActionTick = createdAtTick - 4L;
            this.lastValidationTick = createdAtTick;
        }

        private boolean matches(UUID facilityId, BlockPos rootPos, String dimensionId, UUID managementSessionId) {
            return matchesFacility(facilityId, rootPos)
                    && this.dimensionId.equals(dimensionId)
                    && this.managementSessionId.equals(managementSessionId);
        }

        private boolean matchesFacility(UUID facilityId, BlockPos rootPos) {
            return this.facilityId.equals(facilityId) && this.rootPos.equals(rootPos);
        }

        /**
         * The window includes both ends; a now before creation, such as after a clock reset, also
         * counts as expired.
         */
        private boolean isExpired(long now) {
            return now < createdAtTick || now > expiresAtTick;
        }

        /**
         * Fresh for five ticks: validated at 10, ticks 10 to 14 are fresh and 15 is not; a now
         * before the last validation is never fresh.
         */
        private boolean isValidationFresh(long now) {
            return now >= lastValidationTick
                    && now - lastValidationTick < 5L;
        }

        /**
         * Nonces must rise strictly and stay at or below one billion; starting from 0 the first
         * accepted value is at least 1, and a refused nonce leaves the stored value unchanged.
         */
        private boolean acceptRequestNonce(int requestNonce) {
            if (requestNonce <= lastRequestNonce || requestNonce > 1000000000) {
                return false;
            }
            lastRequestNonce = requestNonce;
            return true;
        }

        /**
         * Requires four ticks since the last recorded action; the caller must call recordAction
         * after acting or the spacing is never enforced.
         */
        private boolean canActAt(long now) {
            return now >= lastActionTick
                    && now - lastActionTick >= 4L;
        }

        private void recordAction(long now) {
            lastActionTick = now;
        }
    }

    /**
     * Result sent back for one action; the message is cleaned through safeText in the constructor,
     * and terminal() copies the outcome with the session-ending flag set.
     */
    private static final class ActionOutcome {
        private final MiningFacilityNetwork.ActionResultStatus status;
        private final long acceptedAmount;
        private final String message;
        private final boolean mutated;
        private final boolean terminalSession;

        private ActionOutcome(
                MiningFacilityNetwork.ActionResultStatus status,
                long acceptedAmount,
                String message,
                boolean mutated,
                boolean terminalSession
        ) {
            this.status = status;
            this.acceptedAmount = acceptedAmount;
            this.message = MiningFacilityService.safeText(message);
            this.mutated = mutated;
            this.terminalSession = terminalSession;
        }

        /**
         * Negative accepted amounts are clamped to zero; noOp and rejected always report zero and
         * no mutation.
         */
        private static ActionOutcome success(String message, long acceptedAmount, boolean mutated) {
            return new ActionOutcome(
                    MiningFacilityNetwork.ActionResultStatus.SUCCESS,
                    Math.max(0L, acceptedAmount),
                    message,
                    mutated,
                    false
            );
        }

        private static ActionOutcome noOp(String message) {
            return new ActionOutcome(
                    MiningFacilityNetwork.ActionResultStatus.NO_OP,
                    0L,
                    message,
                    false,
                    false
            );
        }

        private static ActionOutcome rejected(String message) {
            return new ActionOutcome(
                    MiningFacilityNetwork.ActionResultStatus.REJECTED,
                    0L,
                    message,
                    false,
                    false
            );
        }

        private ActionOutcome terminal() {
            return new ActionOutcome(status, acceptedAmount, message, mutated, true);
        }
    }

    /**
     * Outcome of an output collection; collected always marks a mutation with a non-negative
     * amount, denied reports zero and no change, and neither passes the message through safeText.
     */
    private static final class CollectionResult {
        private final String message;
        private final long amount;
        private final boolean mutated;

        private CollectionResult(String message, long amount, boolean mutated) {
            this.message = message;
            this.amount = amount;
            this.mutated = mutated;
        }

        private static CollectionResult collected(String message, long amount) {
            return new CollectionResult(message, Math.max(0L, amount), true);
        }

        private static CollectionResult denied(String message) {
            return new CollectionResult(message, 0L, false);
        }
    }

    /**
     * allow carries an empty reason so callers can read the reason field without null checks.
     */
    private static final class PlacementValidation {
        private final boolean allowed;
        private final String reason;

        private PlacementValidation(boolean allowed, String reason) {
            this.allowed = allowed;
            this.reason = reason;
        }

        private static PlacementValidation allow() {
            return new PlacementValidation(true, "");
        }

        private static PlacementValidation deny(String reason) {
            return new PlacementValidation(false, reason);
        }
    }

    /**
     * Mutable per-facility alert flags; a fresh instance starts with a null status and both flags
     * false.
     */
    private static final class OperationalAlertState {
        private MiningFacilityOperationalStatus status;
        private boolean low;
        private boolean awaitingResume;
    }
}
