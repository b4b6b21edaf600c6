package net.mcreator.iceeramen.systems.facilities;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;
import net.mcreator.iceeramen.config.FacilityDefenseConfig;
import net.mcreator.iceeramen.systems.diagnostics.IceeServerDiagnostics;
import net.mcreator.iceeramen.systems.facilitydefense.FacilityDefenseActorControl;
import net.mcreator.iceeramen.systems.party.ShinobiPartyRelations;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionTypes;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;

public final class MiningFacilityService {
    private static final Map<UUID, InteractionSession> SESSIONS = new HashMap<>();

    private enum InteractionMode {
        FRIENDLY,
        ADMIN_PENDING,
        HOSTILE
    }

    /** Server-authoritative capture subjects: at most one validated live channeler per hostile village. */
    private static MiningFacilityRaidEngine.CapturePresence capturePresence(
            ServerWorld world, MiningFacilityTileEntity tile, MiningFacilityDomainState state) {
        AxisAlignedBB captureArea = MiningFacilityFootprint.interactionEnvelope(
                state.getResource(), tile.func_174877_v(), tile.getFacing());
        Map<String, InteractionSession> channelingSessions = new LinkedHashMap<>();
        for (InteractionSession session : SESSIONS.values()) {
            if (session.mode != InteractionMode.HOSTILE
                    || !state.getFacilityId().equals(session.facilityId)
                    || session.village == null
                    || world.func_82737_E() - session.lastHeartbeatTick > 15L) {
                continue;
            }
            ServerPlayerEntity channeler = world.func_73046_m().func_184103_al()
                    .func_177451_a(session.playerId);
            // Village access data is refreshed if older than 20 ticks before the village is read
            // in the checks below.
            MiningFacilityVillageAccess.refreshIfOlderThan(channeler, 20L);
            if (channeler != null
                    && channeler.field_70170_p == world
                    && isEligibleManager(channeler)
                    && captureArea.func_72326_a(channeler.func_174813_aQ())
                    && validateReachAndSight(channeler, tile)
                    && validateInteractionSessionRelation(channeler, tile, session, world.func_82737_E())) {
                InteractionSession previous = channelingSessions.get(session.village.name());
                // One channeler per village: the earliest startTick wins, and ties go to the
                // smaller UUID. The choice therefore does not depend on SESSIONS iteration order.
                if (previous == null || session.startTick < previous.startTick
                        || session.startTick == previous.startTick
                                && session.playerId.compareTo(previous.playerId) < 0) {
                    channelingSessions.put(session.village.name(), session);
                }
            }
        }
        boolean defender = false;
        boolean defenderBlocksCaptureStart = false;
        Map<String, UUID> channelers = new LinkedHashMap<>();
        for (Map.Entry<String, InteractionSession> entry : channelingSessions.entrySet()) {
            channelers.put(entry.getKey(), entry.getValue().playerId);
        }
        Set<String> presentHostiles = new HashSet<>(channelers.keySet());
        Set<String> presentAttemptHostiles = new HashSet<>(channelers.keySet());
        MiningFacilityRaidState raid = state.getRaidState();
        String lockedVillage = raid.getLockedCaptureVillage();
        // Excludes dead entities, damage-receiver entities and spectating players from presence.
        List<LivingEntity> nearby = world.func_175647_a(LivingEntity.class, captureArea,
                entity -> entity.func_70089_S()
                        && !(entity instanceof MiningFacilityDamageReceiverEntity)
                        && (!(entity instanceof PlayerEntity) || !((PlayerEntity) entity).func_175149_v()));
        for (LivingEntity living : nearby) {
            if (living instanceof ServerPlayerEntity) {
                MiningFacilityVillageAccess.refreshIfOlderThan((ServerPlayerEntity) living, 20L);
            }
            // Players without line of sight to the facility are ignored entirely.
            if (living instanceof PlayerEntity && !hasFacilityLineOfSight(
                    world, (PlayerEntity) living, tile, living.func_174824_e(1.0F))) {
                continue;
            }
            // Non-player entities reach this point without a sight check.
            if (MiningFacilityOwnership.isDefender(living, world, state)) {
                defender = true;
                boolean retainedStormsteelStandDown = state.getResource()
                        == MiningFacilityResource.STORMSTEEL
                        && state.getRaidState().getPhase() == MiningFacilityRaidPhase.IDLE
                        && StormsteelFacilityDefenderControl.isRetainedStandDownDefender(
                                living, tile, world.func_82737_E());
                // Only a retained stand-down Stormsteel defender during IDLE still counts as a
                // defender without blocking capture start.
                if (!retainedStormsteelStandDown) {
                    defenderBlocksCaptureStart = true;
                }
                continue;
            }
            VillageMissionTypes.VillageId village = MiningFacilityVillageAccess.village(living, world);
            if (village == null) {
                continue;
            }
            UUID responsiblePlayerId = ShinobiPartyRelations.resolveResponsiblePlayerId(living, world);
            if (!VillageFacilityDamagePolicy.allowsDamage(world, responsiblePlayerId)) {
                continue;
            }
            presentHostiles.add(village.name());
            // An entity with no responsible player counts as a hostile presence, but never keeps
            // the locked attempt present.
            if (lockedVillage == null || !lockedVillage.equals(village.name())
                    || responsiblePlayerId == null) {
                continue;
            }
            // Only the capture initiator, a recorded defense participant or the
            // owner of a fresh hostile session keeps the locked attempt present.
            if (responsiblePlayerId.equals(raid.getCaptureInitiator())
                   || state.getDefenseRuntimeState().hasParticipant(responsiblePlayerId)
                   || living instanceof ServerPlayerEntity
                      && isFreshHostileDefenseSession((ServerPlayerEntity) living, state.getFacilityId(),
                           tile.func_174877_v(), lockedVillage, world.func_82737_E())) {
                presentAttemptHostiles.add(lockedVillage);
            }
        }
        // Generic defenders are scanned only when the capture area held no defender. Unlike
        // stand-down defenders, they always block capture start. Defense 24 and leash 16 widen the
        // damage bounds by 16.
        if (!defender) {
            // Generic defenders count only within the defense engagement radius.
            double guardEngagement = Math.min(FacilityDefenseConfig.defenseRadiusBlocks(),
                    FacilityDefenseConfig.leashRadiusBlocks());
            AxisAlignedBB guardArea = MiningFacilityFootprint.damageBounds(
                    state.getResource(), tile.func_174877_v(), tile.getFacing())
                    .func_186662_g(guardEngagement);
            for (LivingEntity guard : world.func_175647_a(LivingEntity.class, guardArea,
                    FacilityDefenseActorControl::isGenericDefender)) {
                if (MiningFacilityOwnership.isDefender(guard, world, state)) {
                    defender = true;
                    defenderBlocksCaptureStart = true;
                    break;
                }
            }
        }
        // While capturing, an admitted player of the locked village anywhere in the
        // engagement area still counts as present for the attempt.
        if (raid.getPhase() == MiningFacilityRaidPhase.CAPTURING && lockedVillage != null
                && !presentAttemptHostiles.contains(lockedVillage)) {
            double engagement = Math.min(FacilityDefenseConfig.defenseRadiusBlocks(),
                    FacilityDefenseConfig.leashRadiusBlocks());
            AxisAlignedBB engagementArea = MiningFacilityFootprint.damageBounds(
                    state.getResource(), tile.func_174877_v(), tile.getFacing())
                    .func_186662_g(engagement);
            for (ServerPlayerEntity player : world.func_175647_a(ServerPlayerEntity.class,
                    engagementArea, candidate -> candidate.func_70089_S()
                            && !candidate.func_175149_v())) {
                MiningFacilityVillageAccess.refreshIfOlderThan(player, 20L);
                VillageMissionTypes.VillageId village = MiningFacilityVillageAccess.village(player, world);
                if (village == null || !lockedVillage.equals(village.name())
                        || !VillageFacilityDamagePolicy.allowsDamage(world, player.func_110124_au())) {
                    continue;
                }
                // Admitted: the capture initiator, a recorded defense participant
                // or a player with a fresh hostile session.
                UUID playerId = player.func_110124_au();
                boolean admitted = playerId.equals(raid.getCaptureInitiator())
                        || state.getDefenseRuntimeState().hasParticipant(playerId)
                        || isFreshHostileDefenseSession(player, state.getFacilityId(),
                                tile.func_174877_v(), lockedVillage, world.func_82737_E());
                if (admitted) {
                    presentHostiles.add(lockedVillage);
                    presentAttemptHostiles.add(lockedVillage);
                    break;
                }
            }
        }
        // presentAttemptHostiles is always a subset of presentHostiles, because the locked village
        // is added to presentHostiles before or together with the attempt set.
        return new MiningFacilityRaidEngine.CapturePresence(
                channelers, presentHostiles, presentAttemptHostiles, defender, defenderBlocksCaptureStart);
    }
    /** Checks that the player is a live, validated hostile channeler of the facility's active capture. */
    static boolean isValidatedHostileCaptureParticipant(@Nullable ServerPlayerEntity player,
            ServerWorld world, MiningFacilityTileEntity tile) {
        // The player-list lookup must return this exact instance, so a stale entity object for the
        // same UUID fails. Only the World.field_234918_g_ dimension is accepted.
        if (player == null || world == null || tile == null || player.field_70170_p != world
                || tile.func_145831_w() != world || !World.field_234918_g_.equals(world.func_234923_W_())
                || world.func_73046_m() == null
                || world.func_73046_m().func_184103_al().func_177451_a(player.func_110124_au()) != player
                || !isEligibleManager(player) || !tile.isInitialized() || tile.isQuarantined()) {
            return false;
        }
        MiningFacilityDomainState state = tile.state();
        MiningFacilityRaidState raid = state.getRaidState();
        String lockedVillage = raid.getLockedCaptureVillage();
        if (raid.getPhase() != MiningFacilityRaidPhase.CAPTURING || lockedVillage == null
                || !state.isOperational() || raid.isProtectedAt(world.func_82737_E())) {
            return false;
        }
        InteractionSession session = SESSIONS.get(player.func_110124_au());
        long now = world.func_82737_E();
        // Rejects sessions started or heartbeated after now, and heartbeats older than 15 ticks. A
        // heartbeat at tick 100 stays valid through tick 115. A bumped tile interaction revision
        // also invalidates the session.
        if (session == null || session.mode != InteractionMode.HOSTILE
                || !session.playerId.equals(player.func_110124_au())
                || !state.getFacilityId().equals(session.facilityId)
                || !tile.func_174877_v().equals(session.rootPos)
                || session.village == null || !session.village.name().equals(lockedVillage)
                || session.expectedInteractionRevision != tile.getInteractionRevision()
                || now < session.startTick || now < session.lastHeartbeatTick
                || now - session.lastHeartbeatTick > 15L
                || !validateReachAndSight(player, tile)) {
            return false;
        }
        VillageMissionTypes.VillageId currentVillage = MiningFacilityVillageAccess.village(player);
        VillageMissionTypes.VillageId ownerVillage = MiningFacilityOwnership.village(
                state.getOwnerVillageId());
        // The player's current village must still be the session's village. A RAIN village or the
        // owner's village never qualifies.
        return currentVillage != null && currentVillage != VillageMissionTypes.VillageId.RAIN
                && currentVillage == session.village && currentVillage != ownerVillage;
    }

    /**
     * Same-tick check that the player holds a fresh hostile session for the
     * facility, matching its current interaction revision, from a village other
     * than the owner's.
     */
    public static boolean isFreshHostileDefenseSession(@Nullable ServerPlayerEntity player,
            UUID facilityId, BlockPos root, String attackingVillageId, long now) {
        if (!isFreshHostileDefenseSessionIdentity(player, facilityId, root, attackingVillageId, now)) {
            return false;
        }
        // The identity check already confirmed the player is non-null and in a ServerWorld, so
        // this cast cannot fail.
        ServerWorld world = (ServerWorld) player.field_70170_p;
        MiningFacilityTileEntity tile = resolveTile(world, facilityId, root);
        if (tile == null) {
            return false;
        }
        InteractionSession session = SESSIONS.get(player.func_110124_au());
        // The identity check does not look at the tile, so the interaction revision is compared
        // here once the tile is resolved.
        if (session == null || session.expectedInteractionRevision != tile.getInteractionRevision()) {
            return false;
        }
        VillageMissionTypes.VillageId ownerVillage = MiningFacilityOwnership.village(
                tile.state().getOwnerVillageId());
        return session.village != ownerVillage;
    }

    /** Same-tick check of the player's live hostile session for the facility, without resolving its tile. */
    public static boolean isFreshHostileDefenseSessionIdentity(@Nullable ServerPlayerEntity player,
            UUID facilityId, BlockPos root, String attackingVillageId, long now) {
        if (player == null || facilityId == null || root == null || attackingVillageId == null
                || !(player.field_70170_p instanceof ServerWorld) || player.func_175149_v()
                || !player.func_70089_S()) {
            return false;
        }
        ServerWorld world = (ServerWorld) player.field_70170_p;
        // now must equal the world's current tick, so a result computed on one tick cannot be
        // reused on another.
        if (!World.field_234918_g_.equals(world.func_234923_W_()) || world.func_73046_m() == null
                || world.func_73046_m().func_184103_al().func_177451_a(player.func_110124_au()) != player
                || now != world.func_82737_E()) {
            return false;
        }
        InteractionSession session = SESSIONS.get(player.func_110124_au());
        if (session == null || session.mode != InteractionMode.HOSTILE || session.completed
                || !session.playerId.equals(player.func_110124_au())
                || !facilityId.equals(session.facilityId)
                || !root.equals(session.rootPos)
                || session.village == null || !attackingVillageId.equals(session.village.name())
                || now < session.startTick || now < session.lastHeartbeatTick
                || now - session.lastHeartbeatTick > 15L) {
            return false;
        }
        VillageMissionTypes.VillageId currentVillage = MiningFacilityVillageAccess.village(player);
        return currentVillage != null && currentVillage == session.village;
    }
    /**
     * Destruction is driven by a raid receipt keyed by facility id and raid generation. Each early
     * return leaves enough persisted state for a later call to resume without applying the loot
     * twice.
     */
    private static void resolveDestruction(ServerWorld world, MiningFacilityTileEntity tile) {
        MiningFacilityWorldData data = MiningFacilityWorldData.get(world);
        MiningFacilityDomainState pendingState = tile.state();
        // Player-managed facilities must settle pending defense purchases before destruction. If
        // reconciling fails or anything is still pending, resolution waits.
        if (!MiningFacilityOwnership.isNpcManaged(pendingState)
                && hasAnyPendingDefensePurchase(data, pendingState.getFacilityId())) {
            if (!reconcilePendingDefensePurchases(world, tile)) {
                return;
            }
            pendingState = tile.state();
            if (hasAnyPendingDefensePurchase(data, pendingState.getFacilityId())) {
                return;
            }
        }
        MiningFacilityDomainState state = tile.state();
        long raidGeneration = state.getRaidState().getRaidGeneration();
        String receiptKey = MiningFacilityReceiptValidator.raidKey(
                state.getFacilityId(), raidGeneration);
        CompoundNBT raidReceipt = data.receipt(receiptKey);
        // Tracks whether this call has already written the receipt. Resume paths must persist a
        // receipt loaded from data before acting on it, but must not persist it twice.
        boolean receiptPersistenceKnown = false;
        if (raidReceipt == null) {
            // Build the full raid receipt and persist it before the domain state
            // is changed, so a retry can resume from the stored receipt.
            raidReceipt = MiningFacilityReceiptValidator.stamp(
                    new CompoundNBT(), MiningFacilityReceiptValidator.ReceiptKind.RAID);
            raidReceipt.func_186854_a("Facility", state.getFacilityId());
            raidReceipt.func_74772_a("RaidGeneration", raidGeneration);
            // Freeze the loot taken by the destruction.
            raidReceipt.func_74772_a("StolenOutput", state.getProductionState().getStoredOutput());
            raidReceipt.func_74768_a("StolenFuel", state.getProductionState().getUncommittedChakraOre());
            // NPC-managed facilities carry no raid bounty.
            if (!MiningFacilityOwnership.isNpcManaged(state)) {
                raidReceipt.func_74772_a("BountyOutput",
                        MiningFacilityBalance.raidBountyOutput(state.getTier()));
            }
            raidReceipt.func_74778_a("Resource", state.getResource().getSerializedName());
            raidReceipt.func_74778_a("OwnerVillage", state.getOwnerVillageId());
            String capturingVillage = state.getRaidState().getCapturingVillage();
            VillageMissionTypes.VillageId capturing =
                VillageMissionTypes.VillageId.parse(capturingVillage);
            UUID captureInitiator = state.getRaidState().getCaptureInitiator();
            // Throwing here happens before any receipt is stored, so a raid lacking its capture
            // identity never produces a partial receipt.
            if (capturing == null || captureInitiator == null) {
                throw new IllegalStateException(
                        "Destroyed facility raid is missing its canonical capture identity.");
            }
            raidReceipt.func_74778_a("CapturingVillage", capturingVillage);
            raidReceipt.func_186854_a("CaptureInitiator", captureInitiator);
            // Record the loot candidates and any disqualified recipients before the
            // domain state is reset.
            raidReceipt.func_218657_a("LootCandidates", encodeRaidLootCandidates(world, state));
            // The list starts empty so later steps can append to it. The capture initiator is
            // added only when it fails the Stormsteel participation check.
            raidReceipt.func_218657_a("DisqualifiedRecipients", new ListNBT());
            if (!isStormsteelRaidParticipationEligible(world, state, captureInitiator)) {
                disqualifyRaidRecipient(raidReceipt, captureInitiator);
            }
            raidReceipt.func_74778_a("Location", facilityLocation(tile));
            raidReceipt.func_74772_a("RootPos", tile.func_174877_v().func_218275_a());
            raidReceipt.func_74768_a("SourceTier", state.getTier().getLevel());
            raidReceipt.func_74757_a("Removed", false);
            // The recipient is chosen once and frozen in the receipt. Eligibility changes after
            // this point do not reselect it.
            UUID preparedRecipient = state.getLootContributions().selectRecipient(
                value -> isEligibleRaidLootRecipient(world, state, value)
                        && isStormsteelRaidParticipationEligible(world, state, value),
                state.getRaidState().getCaptureInitiator());
            if (preparedRecipient != null) {
                raidReceipt.func_186854_a("Recipient", preparedRecipient);
            }
            ServerPlayerEntity onlineRecipient = preparedRecipient == null ? null
                    : world.func_73046_m().func_184103_al().func_177451_a(preparedRecipient);
            // True only if the recipient is online and still in the capturing village.
            raidReceipt.func_74757_a("RecipientValidated", onlineRecipient != null
                    && capturing != null
                    && MiningFacilityVillageAccess.village(onlineRecipient) == capturing);
            raidReceipt.func_74757_a("Prepared", true);
            raidReceipt.func_74757_a("DomainResolved", true);
            raidReceipt.func_74772_a("ResolvedAt", world.func_82737_E());
            raidReceipt.func_74757_a("DefenderNotified", false);
            data.putReceipt(receiptKey, raidReceipt);
            try (IceeServerDiagnostics.Scope intent = IceeServerDiagnostics.beginCritical(
                    "facility.mine.lethal_transition_stage", 1L, "receipt_intent")) {
                // On failure the receipt stays in memory but the domain is untouched. The next
                // call sees the receipt with persistence unknown and retries the write before
                // resolving.
                if (!persistFacilityReceipt(world, data, receiptKey, raidReceipt, "raid_resolution_intent")) {
                    return;
                }
            }
            receiptPersistenceKnown = true;
        }
        if (raidReceipt.func_74767_n("Removed")) {
            CompoundNBT priorReceipt = raidReceipt.func_74737_b();
            // Legacy receipts marked as removed are retired before resolution resumes.
            raidReceipt.func_74757_a("Removed", false);
            data.putReceipt(receiptKey, raidReceipt);
            if (!persistFacilityReceipt(world, data, receiptKey, raidReceipt,
                    "raid_legacy_removal_retired")) {
                // Restores the receipt held before retirement, so the Removed flag in memory
                // matches the last persisted copy.
                data.putReceipt(receiptKey, priorReceipt);
                return;
            }
            receiptPersistenceKnown = true;
        }
        // Newly built receipts already carry DomainResolved=true, so every fresh destruction takes
        // this branch. The domain change is applied here, keyed off lastResolvedRaidGeneration
        // rather than a separate flag.
        if (raidReceipt.func_74767_n("DomainResolved")) {
            if (!receiptPersistenceKnown
                    && !persistFacilityReceipt(world, data, receiptKey, raidReceipt,
                    "raid_domain_resolution_resume")) {
                return;
            }
            // Stays false when the domain already recorded this generation, so finishResolvedRaid
            // is told that no index snapshot was written in this call.
            boolean indexCheckpointCurrent = false;
            // Reapply the destruction from the receipt if the domain state has not
            // recorded this raid generation yet.
            if (state.getRaidState().getLastResolvedRaidGeneration() != raidGeneration) {
                long resolvedAt = raidReceipt.func_74763_f("ResolvedAt");
                MiningFacilityRaidEngine.DestructionResult recovered;
                try (IceeServerDiagnostics.Scope apply = IceeServerDiagnostics.beginCritical(
                        "facility.mine.lethal_transition_stage", 1L, "domain_apply")) {
                    recovered = MiningFacilityRaidEngine.resolveDestruction(state,
                            raidGeneration, resolvedAt,
                            FacilityDefenseConfig.fallbackTierOneAutoRepairEnabled(),
                            FacilityDefenseConfig.fallbackAutoRepairDelayTicks());
                }
                // The receipt fixed the loot before the domain changed, so any difference means
                // the two have diverged. Removed is always false at this point, because it is
                // written false at creation and forced false on retirement.
                if (!recovered.isApplied()
                        || recovered.getStolenOutput() != raidReceipt.func_74763_f("StolenOutput")
                        || recovered.getStolenUncommittedFuel() != raidReceipt.func_74762_e("StolenFuel")
                        || recovered.isRemoved() != raidReceipt.func_74767_n("Removed")) {
                    throw new IllegalStateException(
                            "Resolved facility raid receipt could not reconcile its root state.");
                }
                tile.advanceManagementRevision();
                tile.markStateChanged(true);
                try (IceeServerDiagnostics.Scope checkpoint = IceeServerDiagnostics.beginCritical(
                        "facility.mine.lethal_transition_stage", 1L, "index_checkpoint")) {
                    indexCheckpointCurrent = persistIndexSnapshotChecked(world, tile);
                }
            }
            finishResolvedRaid(world, tile, receiptKey, raidReceipt, indexCheckpointCurrent);
            return;
        }
        // Reached only for a stored receipt whose DomainResolved flag is false. Here the domain is
        // resolved first, and the flag is set only after that.
        if (!receiptPersistenceKnown
                && !persistFacilityReceipt(world, data, receiptKey, raidReceipt,
                "raid_prepared_resume")) {
            return;
        }
        // A replayed destruction is accepted without being applied again.
        MiningFacilityRaidEngine.DestructionResult destruction = MiningFacilityRaidEngine.resolveDestruction(
            state, raidGeneration, world.func_82737_E(),
            FacilityDefenseConfig.fallbackTierOneAutoRepairEnabled(),
            FacilityDefenseConfig.fallbackAutoRepairDelayTicks());
        // Neither applied nor a replay leaves the receipt prepared and unresolved, so a later call
        // retries from the same receipt.
        if (!destruction.isApplied() && !destruction.isReplay()) {
            return;
        }
        if (destruction.isApplied()
                && (destruction.getStolenOutput() != raidReceipt.func_74763_f("StolenOutput")
                || destruction.getStolenUncommittedFuel() != raidReceipt.func_74762_e("StolenFuel")
                || destruction.isRemoved() != raidReceipt.func_74767_n("Removed"))) {
            // The prepared receipt must describe exactly the loot the domain gave up.
            throw new IllegalStateException("Prepared facility raid receipt no longer matches domain loot.");
        }
        // A replay does not bump the management revision, but the state is still marked changed so
        // the index snapshot below is rewritten.
        if (destruction.isApplied()) {
            tile.advanceManagementRevision();
        }
        tile.markStateChanged(true);
        // Persist the index snapshot before the receipt is marked as resolved.
        boolean indexCheckpointCurrent;
        try (IceeServerDiagnostics.Scope checkpoint = IceeServerDiagnostics.beginCritical(
                "facility.mine.lethal_transition_stage", 1L, "index_checkpoint")) {
            indexCheckpointCurrent = persistIndexSnapshotChecked(world, tile);
        }
        // If the resolved flag cannot be persisted, the prior receipt is restored so the in-memory
        // data matches what was last stored.
        CompoundNBT priorReceipt = raidReceipt.func_74737_b();
        raidReceipt.func_74757_a("DomainResolved", true);
        raidReceipt.func_74772_a("ResolvedAt", world.func_82737_E());
        data.putReceipt(receiptKey, raidReceipt);
        if (!persistFacilityReceipt(world, data, receiptKey, raidReceipt, "raid_domain_resolved")) {
            data.putReceipt(receiptKey, priorReceipt);
            return;
        }
        finishResolvedRaid(world, tile, receiptKey, raidReceipt, indexCheckpointCurrent);
    }

}
