/*
 * Runs the server side of a mining facility's raids and sends its owner alerts. tickRaid moves the
 * raid engine forward each tick, and capturePresence tells it which villages are channeling or
 * present and whether a defender stands in the capture area. When a facility is destroyed,
 * resolveDestruction first writes a raid receipt to world data and saves it, then applies the
 * domain change and moves the receipt through Prepared, DomainResolved and DefenderNotified, so a
 * repeated call replays the work instead of doubling it. Half-health and chakra-upkeep alerts are
 * de-duplicated through static in-memory maps that are backed by stored receipts or stored alert
 * state.
 */
package net.mcreator.iceeramen.systems.facilities;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionTypes;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.world.server.ServerWorld;

public final class MiningFacilityService {

    /**
     * Interaction sessions, read here only by capturePresence, which keeps hostile sessions for
     * this facility that have a village and a heartbeat no older than 15 ticks.
     */
    private static final Map<UUID, InteractionSession> SESSIONS = new HashMap<>();

	/**
	 * Last alert state seen for each facility id; on a miss, processOperationalAlerts loads it
	 * from the world through loadOperationalAlertState.
	 */
	private static final Map<UUID, OperationalAlertState> OPERATIONAL_ALERTS = new HashMap<>();
	/**
	 * Keys have the form "facilityId:raidGeneration", so each raid generation can send at most one
	 * half-health alert; the stored half-health receipt keeps that limit after the set is emptied.
	 */
	private static final Set<String> HALF_HEALTH_ALERTS = new HashSet<>();

	/**
	 * Only HOSTILE sessions can become channelers in capturePresence.
	 */
	private enum InteractionMode { FRIENDLY, ADMIN_PENDING, HOSTILE }

    /**
     * The last upkeep status and low flag, plus awaitingResume, which is set when the
     * out-of-chakra alert fires and cleared when the resumed alert fires.
     */
    private static final class OperationalAlertState {
		private MiningFacilityOperationalStatus status;
		private boolean low;
		private boolean awaitingResume;
	}

	/**
	 * Moves the raid engine forward one tick, turns its events into owner notifications, and shows
	 * or hides the owner's raid card.
	 */
	private static void tickRaid(ServerWorld world, MiningFacilityTileEntity tile, MiningFacilityDomainState state,
			long now) {
		// A facility awaiting repair gets no raid progress at all.
		if (state.isAwaitingRepair()) {
            return;
        }
        MiningFacilityRaidPhase phaseBefore = state.getRaidState().getPhase();
		// An idle facility with an unsettled upgrade does not start a raid this tick.
		if (phaseBefore == MiningFacilityRaidPhase.IDLE
				&& hasUnsettledUpgrade(MiningFacilityWorldData.get(world), state)) {
			return;
		}
		// The entity scan runs only while capturing, or while idle with an active hostile session;
		// in every other case the engine gets empty presence.
		MiningFacilityRaidEngine.CapturePresence presence = phaseBefore == MiningFacilityRaidPhase.CAPTURING
				|| phaseBefore == MiningFacilityRaidPhase.IDLE && hasActiveHostileSession(state.getFacilityId())
						? capturePresence(world, tile, state)
						: MiningFacilityRaidEngine.CapturePresence.none();
		MiningFacilityRaidEngine.RaidTickResult result = MiningFacilityRaidEngine.tick(state, now, presence);
        // A phase change bumps the management revision, so views built on the old phase are stale.
        if (phaseBefore != state.getRaidState().getPhase()) {
            tile.advanceManagementRevision();
        }
		if (result.hasEvent(MiningFacilityRaidEngine.RaidEvent.CAPTURE_STARTED)) {
			VillageMissionTypes.VillageId attacking = VillageMissionTypes.VillageId
					.parse(state.getRaidState().getLockedCaptureVillage());
			notifyOwner(world.func_73046_m(), tile, "capture_started", "Mining Facility Under Attack",
					(attacking == null ? "A hostile village" : attacking.displayName()) + " began capturing the "
							+ displayResource(state.getResource()) + " facility.",
					"danger", 140, true);
		}
		if (result.hasEvent(MiningFacilityRaidEngine.RaidEvent.CAPTURE_COMPLETED)) {
			VillageMissionTypes.VillageId attacking = VillageMissionTypes.VillageId
					.parse(state.getRaidState().getCapturingVillage());
			notifyOwner(world.func_73046_m(), tile, "facility_captured", "Mining Facility Captured",
					(attacking == null ? "A hostile village" : attacking.displayName()) + " exposed the "
							+ displayResource(state.getResource()) + " facility for 90 seconds.",
					"danger", 160, true);
		}
		if (result.hasEvent(MiningFacilityRaidEngine.RaidEvent.RAID_REPELLED)) {
			notifyOwner(world.func_73046_m(), tile, "raid_repelled", "Raid Repelled",
					displayResource(state.getResource()) + " facility survived the vulnerability window.",
					"success", 140, false);
		}
		// While the card is visible it is resent on any event, on a phase change, or when now % 20
		// is 0 (tick 1000 sends, tick 1001 does not).
		boolean showRaidCard = shouldShowRaidCard(state, now);
		if (showRaidCard) {
            if (!result.getEvents().isEmpty() || now % 20L == 0L
                    || phaseBefore != state.getRaidState().getPhase()) {
				sendRaidCardToOwner(world.func_73046_m(), tile, true);
            }
        } else if (result.hasEvent(MiningFacilityRaidEngine.RaidEvent.CAPTURE_RESET)
                || result.hasEvent(MiningFacilityRaidEngine.RaidEvent.RECOVERY_COMPLETED)
                || state.getRaidState().getProtectionUntilGameTick() == now) {
			sendRaidCardToOwner(world.func_73046_m(), tile, false);
        }
    }
    
	/**
	 * Builds the engine's view of the capture area: one channeling player per hostile village, the
	 * set of hostile villages present, and whether any defender is inside.
	 */
	private static MiningFacilityRaidEngine.CapturePresence capturePresence(ServerWorld world,
			MiningFacilityTileEntity tile, MiningFacilityDomainState state) {
		AxisAlignedBB captureArea = MiningFacilityFootprint.interactionEnvelope(
				state.getResource(), tile.func_174877_v(), tile.getFacing());
        Map<String, InteractionSession> channelingSessions = new LinkedHashMap<>();
        for (InteractionSession session : SESSIONS.values()) {
            // With game time 200, a heartbeat at 184 is 16 ticks old and is skipped, while one at
            // 185 is kept.
            if (session.mode != InteractionMode.HOSTILE
                    || !state.getFacilityId().equals(session.facilityId)
                    || session.village == null
                    || world.func_82737_E() - session.lastHeartbeatTick > 15L) {
                continue;
            }
		ServerPlayerEntity channeler = world.func_73046_m().func_184103_al().func_177451_a(session.playerId);
		MiningFacilityVillageAccess.refreshIfOlderThan(channeler, 20L);
		// A channeler must be online in this world, be an eligible manager, touch the capture
		// area, have reach and sight, and still match its session.
		if (channeler == null || channeler.field_70170_p != world || !isEligibleManager(channeler)
			|| !captureArea.func_72326_a(channeler.func_174813_aQ())
			|| !validateReachAndSight(channeler, tile)
			|| !validateInteractionSessionRelation(channeler, tile, session, world.func_82737_E()))
                continue;
            // One channeler per village: the earliest session wins, ties go to the lower player id.
            InteractionSession previous = channelingSessions.get(session.village.name());
            // Example: two sessions for the same village that both start at tick 50 keep the one
            // whose player UUID compares lower.
            if (previous != null && (session.startTick > previous.startTick
                    || session.startTick == previous.startTick
                    && session.playerId.compareTo(previous.playerId) >= 0))
                continue;
            channelingSessions.put(session.village.name(), session);
        }

		boolean defender = false;
        Map<String, UUID> channelers = new LinkedHashMap<>();
        for (Map.Entry<String, InteractionSession> entry : channelingSessions.entrySet())
            channelers.put(entry.getKey(), entry.getValue().playerId);
        // Channeling villages count as present even if no entity of theirs turns up in the scan
        // below.
        Set<String> presentHostiles = new HashSet<>(channelers.keySet());
		// The scan skips dead entities, the facility's own damage receiver and spectating players.
		List<LivingEntity> nearby = world.func_175647_a(LivingEntity.class, captureArea,
			entity -> entity.func_70089_S() && !(entity instanceof MiningFacilityDamageReceiverEntity)
			&& (!(entity instanceof PlayerEntity) || !((PlayerEntity) entity).func_175149_v()));
		for (LivingEntity living : nearby) {
			if (living instanceof ServerPlayerEntity)
				MiningFacilityVillageAccess.refreshIfOlderThan((ServerPlayerEntity) living, 20L);
			// Only players need line of sight to the facility; other living entities count from
			// position alone.
			if (living instanceof PlayerEntity
                && !hasFacilityLineOfSight(world, (PlayerEntity) living, tile, living.func_174824_e(1.0F)))
                continue;
			// Defenders set the flag and add no village, so the owner's side never shows up as a
			// hostile presence.
			if (MiningFacilityOwnership.isDefender(living, world, state)) {
                defender = true;
                continue;
            }
			VillageMissionTypes.VillageId village = MiningFacilityVillageAccess.village(living, world);
			if (village == null)
				continue;
			presentHostiles.add(village.name());
		}
		return new MiningFacilityRaidEngine.CapturePresence(channelers, presentHostiles, defender);
    }

	/**
	 * Resolves a destroyed facility through a raid receipt keyed by facility and raid generation,
	 * so a second call for the same generation replays the work instead of repeating it.
	 */
	private static void resolveDestruction(ServerWorld world, MiningFacilityTileEntity tile) {
		MiningFacilityDomainState state = tile.state();
		long raidGeneration = state.getRaidState().getRaidGeneration();
		MiningFacilityWorldData data = MiningFacilityWorldData.get(world);
		String receiptKey = MiningFacilityReceiptValidator.raidKey(state.getFacilityId(),
				raidGeneration);
		CompoundNBT raidReceipt = data.receipt(receiptKey);
		// On first entry the loot is snapshotted before the domain changes: stolen output and
		// fuel, the capture identity, loot candidates and the prepared recipient.
		if (raidReceipt == null) {
			raidReceipt = MiningFacilityReceiptValidator.stamp(new CompoundNBT(),
					MiningFacilityReceiptValidator.ReceiptKind.RAID);
			raidReceipt.func_186854_a("Facility", state.getFacilityId());
			raidReceipt.func_74772_a("RaidGeneration", raidGeneration);
			raidReceipt.func_74772_a("StolenOutput", state.getProductionState().getStoredOutput());
			raidReceipt.func_74768_a("StolenFuel", state.getProductionState().getUncommittedChakraOre());
			raidReceipt.func_74778_a("Resource", state.getResource().getSerializedName());
			raidReceipt.func_74778_a("OwnerVillage", state.getOwnerVillageId());
			String capturingVillage = state.getRaidState().getCapturingVillage();
			VillageMissionTypes.VillageId capturing = VillageMissionTypes.VillageId.parse(capturingVillage);
			UUID captureInitiator = state.getRaidState().getCaptureInitiator();
			// This throws before the receipt is stored, so nothing persists for a raid that has no
			// capture identity.
			if (capturing == null || captureInitiator == null)
				throw new IllegalStateException(
						"Destroyed facility raid is missing its canonical capture identity.");
			raidReceipt.func_74778_a("CapturingVillage", capturingVillage);
			raidReceipt.func_186854_a("CaptureInitiator", captureInitiator);
			raidReceipt.func_218657_a("LootCandidates", encodeRaidLootCandidates(state));
			raidReceipt.func_218657_a("DisqualifiedRecipients", new ListNBT());
            raidReceipt.func_74778_a("Location", facilityLocation(tile));
            raidReceipt.func_74772_a("RootPos", tile.func_174877_v().func_218275_a());
			raidReceipt.func_74768_a("SourceTier", state.getTier().getLevel());
			raidReceipt.func_74757_a("Removed", false);
			// Chooses among loot contributors by isEligibleRaidLootRecipient, with the capture
			// initiator passed as the fallback.
			UUID preparedRecipient = state.getLootContributions().selectRecipient(
					value -> isEligibleRaidLootRecipient(world, state, value),
					state.getRaidState().getCaptureInitiator());
			if (preparedRecipient != null)
				raidReceipt.func_186854_a("Recipient", preparedRecipient);
			ServerPlayerEntity onlineRecipient = preparedRecipient == null ? null
					: world.func_73046_m().func_184103_al().func_177451_a(preparedRecipient);
			// Validation needs the recipient online now and in the capturing village; villages are
			// compared by identity.
			raidReceipt.func_74757_a("RecipientValidated", onlineRecipient != null && capturing != null
					&& MiningFacilityVillageAccess.village(onlineRecipient) == capturing);
			raidReceipt.func_74757_a("Prepared", true);
			raidReceipt.func_74757_a("DomainResolved", false);
			raidReceipt.func_74757_a("DefenderNotified", false);
			// The receipt is stored and saved before the domain mutates, so a later call finds it
			// and checks against this snapshot.
			data.putReceipt(receiptKey, raidReceipt);
			world.func_217481_x().func_212775_b();
		}
		if (raidReceipt.func_74767_n("Removed")) {
			raidReceipt.func_74757_a("Removed", false);
			data.putReceipt(receiptKey, raidReceipt);
			world.func_217481_x().func_212775_b();
		}
		// A resolved receipt whose generation the domain does not yet record as resolved is
		// replayed; the replay must match the receipt or the call throws.
		if (raidReceipt.func_74767_n("DomainResolved")) {
			if (state.getRaidState().getLastResolvedRaidGeneration() != raidGeneration) {
				MiningFacilityRaidEngine.DestructionResult recovered = MiningFacilityRaidEngine
						.resolveDestruction(state, raidGeneration, world.func_82737_E());
				if (!recovered.isApplied()
						|| recovered.getStolenOutput() != raidReceipt.func_74763_f("StolenOutput")
						|| recovered.getStolenUncommittedFuel() != raidReceipt.func_74762_e("StolenFuel")
						|| recovered.isRemoved() != raidReceipt.func_74767_n("Removed"))
					throw new IllegalStateException(
							"Resolved facility raid receipt could not reconcile its root state.");
				tile.advanceManagementRevision();
				tile.markStateChanged(true);
				persistIndexSnapshot(world, tile);
			}
			finishResolvedRaid(world, tile, receiptKey, raidReceipt);
			return;
		}
		MiningFacilityRaidEngine.DestructionResult destruction = MiningFacilityRaidEngine
				.resolveDestruction(state, raidGeneration, world.func_82737_E());
		// If the engine neither applied nor replayed, the receipt stays Prepared and a later call
		// retries.
		if (!destruction.isApplied() && !destruction.isReplay())
			return;
		// Only a fresh application is checked against the snapshot, since a replay carries no new
		// loot figures.
		if (destruction.isApplied()
				&& (destruction.getStolenOutput() != raidReceipt.func_74763_f("StolenOutput")
						|| destruction.getStolenUncommittedFuel() != raidReceipt.func_74762_e("StolenFuel")
						|| destruction.isRemoved() != raidReceipt.func_74767_n("Removed")))
			throw new IllegalStateException("Prepared facility raid receipt no longer matches domain loot.");
        // Only a real application bumps the revision, but a replay still re-marks and persists the
        // tile.
        if (destruction.isApplied()) tile.advanceManagementRevision();
		tile.markStateChanged(true);
		persistIndexSnapshot(world, tile);
		// DomainResolved is set only after the domain state is persisted, so a crash before this
		// point takes the apply path again.
		raidReceipt.func_74757_a("DomainResolved", true);
		raidReceipt.func_74772_a("ResolvedAt", world.func_82737_E());
		data.putReceipt(receiptKey, raidReceipt);
		world.func_217481_x().func_212775_b();
		finishResolvedRaid(world, tile, receiptKey, raidReceipt);
	}

	/**
	 * Sends the destruction alert at most once, then hides the raid card, persists the tile, and
	 * hands queued loot to the recipient if they are online.
	 */
	private static void finishResolvedRaid(ServerWorld world, MiningFacilityTileEntity tile,
			String receiptKey, CompoundNBT raidReceipt) {
		MiningFacilityWorldData data = MiningFacilityWorldData.get(world);
		// The flag is saved before the notification is sent, so a repeat call cannot send the
		// alert twice.
		if (!raidReceipt.func_74767_n("DefenderNotified")) {
			raidReceipt.func_74757_a("DefenderNotified", true);
			data.putReceipt(receiptKey, raidReceipt);
			world.func_217481_x().func_212775_b();
			notifyOwner(world.func_73046_m(), tile, "facility_destroyed", "Mining Facility Disabled",
					displayResource(tile.state().getResource())
							+ " facility is awaiting repair; its stored resources were stolen.",
					"danger", 180, false);
		}
		sendRaidCardToOwner(world.func_73046_m(), tile, false);
		tile.markStateChanged(true);
		persistIndexSnapshot(world, tile);
		if (raidReceipt.func_186855_b("Recipient")) {
			ServerPlayerEntity online = world.func_73046_m().func_184103_al()
					.func_177451_a(raidReceipt.func_186857_a("Recipient"));
			if (online != null)
				deliverQueuedLoot(online);
		}
	}

	/**
	 * Brings the receipt for an awaiting-repair facility to its final flags: invalid receipts are
	 * quarantined, Removed is forced false and DomainResolved true, and the defender step finishes
	 * if still pending.
	 */
	private static void reconcileAwaitingRepairReceipt(ServerWorld world, MiningFacilityTileEntity tile,
			MiningFacilityWorldData data) {
		MiningFacilityDomainState state = tile.state();
		long generation = state.getAwaitingRepairGeneration();
		// A generation of 0 or below means no raid receipt to reconcile.
		if (generation <= 0L)
			return;
		String receiptKey = MiningFacilityReceiptValidator.raidKey(state.getFacilityId(), generation);
		CompoundNBT receipt = data.receipt(receiptKey);
		if (receipt == null)
			return;
		if (!MiningFacilityReceiptValidator.isValid(receiptKey, receipt)) {
			data.quarantineReceipt(receiptKey);
			return;
		}
		boolean changed = false;
		if (receipt.func_74767_n("Removed")) {
			receipt.func_74757_a("Removed", false);
			changed = true;
		}
		if (!receipt.func_74767_n("DomainResolved")) {
			receipt.func_74757_a("DomainResolved", true);
			receipt.func_74772_a("ResolvedAt", world.func_82737_E());
			changed = true;
		}
		if (changed) {
			data.putReceipt(receiptKey, receipt);
			world.func_217481_x().func_212775_b();
		}
		if (!receipt.func_74767_n("DefenderNotified")) {
			finishResolvedRaid(world, tile, receiptKey, receipt);
		}
	}

	/**
	 * An offline player, or one whose village cannot be resolved, qualifies by having dealt damage
	 * or by being the capture initiator; a resolved online player must currently belong to the
	 * capturing village.
	 */
	private static boolean isEligibleRaidLootRecipient(ServerWorld world, MiningFacilityDomainState state,
			UUID playerId) {
		if (world == null || state == null || playerId == null)
			return false;
		ServerPlayerEntity online = world.func_73046_m().func_184103_al().func_177451_a(playerId);
		if (online == null)
			return state.getLootContributions().getDamage(playerId) > 0.0D
					|| playerId.equals(state.getRaidState().getCaptureInitiator());
		if (!MiningFacilityVillageAccess.canResolveVillage(online))
			return state.getLootContributions().getDamage(playerId) > 0.0D
					|| playerId.equals(state.getRaidState().getCaptureInitiator());
		VillageMissionTypes.VillageId current = MiningFacilityVillageAccess.village(online);
		VillageMissionTypes.VillageId capturing = VillageMissionTypes.VillageId
				.parse(state.getRaidState().getCapturingVillage());
		// A null current village always fails, even when the capturing village also fails to
		// parse.
		return current != null && current == capturing;
	}

	/**
	 * The alert fires at or below half of maximum: with a maximum of 400, health 200 alerts and
	 * health 201 does not.
	 */
	private static void maybeSendHalfHealthAlert(ServerWorld world, MiningFacilityTileEntity tile) {
		MiningFacilityDomainState state = tile.state();
		if (state.getHealth() > state.getMaximumHealth() * 0.5D)
			return;
		String key = state.getFacilityId() + ":" + state.getRaidState().getRaidGeneration();
		String receiptKey = MiningFacilityReceiptValidator.halfHealthKey(state.getFacilityId(),
				state.getRaidState().getRaidGeneration());
		MiningFacilityWorldData data = MiningFacilityWorldData.get(world);
		// An existing receipt means the alert was already sent for this generation, so the key is
		// only cached and nothing is sent.
		if (HALF_HEALTH_ALERTS.contains(key) || data.receipt(receiptKey) != null) {
			HALF_HEALTH_ALERTS.add(key);
			return;
		}
		CompoundNBT receipt = MiningFacilityReceiptValidator.stamp(new CompoundNBT(),
				MiningFacilityReceiptValidator.ReceiptKind.HALF_HEALTH);
		receipt.func_186854_a("Facility", state.getFacilityId());
		receipt.func_74772_a("RaidGeneration", state.getRaidState().getRaidGeneration());
		receipt.func_74772_a("RecordedAt", world.func_82737_E());
		data.putReceipt(receiptKey, receipt);
		HALF_HEALTH_ALERTS.add(key);
		notifyOwner(world.func_73046_m(), tile, "half_health", "Facility Integrity Critical",
				displayResource(state.getResource()) + " facility has fallen below 50% health.", "warning", 120, true);
	}

	/**
	 * Turns changes in upkeep status into at most one owner alert per call and keeps the alert
	 * state stored when it changes.
	 */
	private static void processOperationalAlerts(ServerWorld world, MiningFacilityTileEntity tile,
			MiningFacilityProductionEngine.AdvanceResult result) {
		MiningFacilityDomainState state = tile.state();
		// Resources without chakra upkeep never get upkeep alerts.
		if (!state.getResource().requiresChakraUpkeep())
			return;
		OperationalAlertState prior = OPERATIONAL_ALERTS.get(state.getFacilityId());
		if (prior == null)
			prior = loadOperationalAlertState(world, state.getFacilityId());
		MiningFacilityOperationalStatus priorStatus = prior.status;
		boolean priorLow = prior.low;
		boolean priorAwaitingResume = prior.awaitingResume;
		MiningFacilityOperationalStatus status = result.getStatusAfter();
		long funded = MiningFacilityProductionEngine.estimatedOperatingTicks(state);
		// 20 * 60 * 10 is 12000 ticks, which is 10 minutes at 20 ticks per second; only a RUNNING
		// facility can count as low.
		boolean low = status == MiningFacilityOperationalStatus.RUNNING && funded <= 20L * 60L * 10L;
		String kind = null;
		String title = null;
		String message = null;
		String severity = null;
		int duration = 0;
		// Branches go in priority order: entering NO_CHAKRA wins, then the first tick of low
		// upkeep, then resuming after an out-of-chakra pause.
		if (status == MiningFacilityOperationalStatus.NO_CHAKRA && prior.status != status) {
			prior.awaitingResume = true;
			kind = "no_upkeep";
			title = "Facility Out of Chakra Ore";
			message = displayResource(state.getResource())
					+ " production has paused until Chakra Ore is deposited.";
			severity = "warning";
			duration = 120;
		} else if (low && !prior.low) {
			kind = "low_upkeep";
			title = "Facility Upkeep Low";
			message = displayResource(state.getResource())
					+ " has 10 minutes or less of funded operation remaining.";
			severity = "warning";
			duration = 100;
		} else if (status == MiningFacilityOperationalStatus.RUNNING && prior.awaitingResume) {
			prior.awaitingResume = false;
			kind = "production_resumed";
			title = "Facility Production Resumed";
			message = displayResource(state.getResource()) + " facility is operating again.";
			severity = "success";
			duration = 100;
		}
		// The new status and low flag are recorded even when no alert fires, so each alert
		// triggers only on a transition.
		prior.status = status;
		prior.low = low;
		OPERATIONAL_ALERTS.put(state.getFacilityId(), prior);
		// World data is written only when some field changed from its loaded value.
		if (priorStatus != prior.status || priorLow != prior.low || priorAwaitingResume != prior.awaitingResume)
			persistOperationalAlertState(world, state.getFacilityId(), prior);
		if (kind != null)
			notifyOwner(world.func_73046_m(), tile, kind, title, message, severity, duration, false);
	}
}
