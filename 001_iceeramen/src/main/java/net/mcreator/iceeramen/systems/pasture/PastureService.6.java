/*
 * Runs the server side of pasture raids. Each raid tick feeds the raid engine with the hostile
 * presence around the pasture, then sends transition notices and raid cards to nearby players and
 * owners. Raid destruction follows a receipt protocol: a receipt is prepared and saved first, the
 * domain state is changed, and then the receipt is marked resolved and queued, so a restart can
 * finish the work through reconcilePendingRaidReceipt. Several static maps are shared by every
 * pasture: interaction and management sessions keyed by player id, the last operational status
 * seen per pasture, and the players who were shown each pasture's raid card.
 */
package net.mcreator.iceeramen.systems.pasture;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.mcreator.iceeramen.systems.facilities.MiningFacilityVillageAccess;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionTypes;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.server.ServerWorld;

public final class PastureService {
	/**
	 * A hostile session counts toward capture presence only while its last heartbeat is at most 30
	 * ticks old, which is 1.5 seconds at 20 ticks per second.
	 */
	private static final long CAPTURE_PRESENCE_TIMEOUT_TICKS = 30L;
	/**
	 * Keyed by player id. capturePresence scans the values and cancelPastureSessions scans the
	 * keys, matching each session's pastureId.
	 */
	private static final Map<UUID, InteractionSession> SESSIONS = new HashMap<>();
	private static final Map<UUID, ManagementSession> MANAGEMENT_SESSIONS = new HashMap<>();
	private static final PastureHostileSessionIndex HOSTILE_SESSION_INDEX = new PastureHostileSessionIndex();
	/**
	 * Keyed by pasture id. It keeps the last status and low flag seen, so notices go out only on a
	 * change and never on the first observation.
	 */
	private static final Map<UUID, OperationalNoticeState> OPERATIONAL_NOTICES = new HashMap<>();
	/**
	 * Players shown an active raid card for each pasture. They are kept so the later clear still
	 * reaches someone who has moved out of range.
	 */
	private static final Map<UUID, Set<UUID>> RAID_CARD_RECIPIENTS = new HashMap<>();

	/**
	 * Of these modes, capturePresence only tests for HOSTILE.
	 */
	private enum InteractionMode {
		FRIENDLY, ADMIN_PENDING, HOSTILE
	}

	private static final class OperationalNoticeState {
		private final PastureOperationalStatus status;
		private final boolean low;

		private OperationalNoticeState(PastureOperationalStatus status, boolean low) {
			this.status = status;
			this.low = low;
		}
	}

	private static boolean reconcilePendingRaidReceipt(ServerWorld world, PastureTileEntity tile) {
		long generation = tile.state().getRaidState().getLastResolvedRaidGeneration();
		if (generation < 0L) {
			return false;
		}
		PastureWorldData data = PastureWorldData.get(world);
		String key = PastureWorldData.raidReceiptKey(tile.getPastureId(), generation);
		CompoundNBT receipt = data.receipt(key);
		if (receipt == null) {
			return false;
		}
		if (!receipt.func_74767_n("DomainResolved")) {
			// A receipt still marked as prepared is completed before it is queued.
			receipt.func_74757_a("DomainResolved", true);
			receipt.func_74778_a("Status", "resolved");
		}
		// The receipt is queued and the index snapshot persisted before the world's saved data is
		// written, so the saved data includes both.
		queueValidatedRaidReceipt(data, key, receipt);
		persistIndexSnapshot(world, tile);
		world.func_217481_x().func_212775_b();
		// Removal also requires that the tile's last resolved generation still equals the
		// generation this receipt was found under.
		if (receipt.func_74762_e("SourceTier") == PastureTier.TIER_I.getLevel()
				&& tile.state().getHealth() <= 0.0 && tile.state().getRaidState().getLastResolvedRaidGeneration() == generation) {
			// A destroyed Tier I pasture is removed once its receipt has been queued.
			removeResolvedTierOne(world, tile, data);
			return true;
		}
		return false;
	}

	/**
	 * Presence is scanned only while capturing, or while idle with a live hostile session. In
	 * every other phase the engine gets an empty presence and no entity search is done. A phase
	 * change bumps the management revision.
	 */
	private static PastureRaidEngine.RaidTickResult tickRaid(ServerWorld world, PastureTileEntity tile, long now) {
		PastureRaidPhase before = tile.state().getRaidState().getPhase();
		boolean evaluatePresence = before == PastureRaidPhase.CAPTURING
				|| before == PastureRaidPhase.IDLE && hasActiveHostileSession(tile.getPastureId());
		PastureRaidEngine.RaidTickResult result = PastureRaidEngine.tick(
				tile.state(),
				now,
				evaluatePresence ? capturePresence(world, tile, now) : PastureRaidEngine.CapturePresence.none());
		PastureRaidPhase after = tile.state().getRaidState().getPhase();
		if (before != after) {
			tile.advanceManagementRevision();
		}
		if (result.hasEvent(PastureRaidEngine.RaidEvent.CAPTURE_STARTED)) {
			sendTransitionNotice(world, tile, "capture_started", "Pasture Under Attack", displayAttacker(tile) + " began capturing this pasture.", "danger", 140);
		}
		if (result.hasEvent(PastureRaidEngine.RaidEvent.CAPTURE_COMPLETED)) {
			sendTransitionNotice(world, tile, "capture_completed", "Pasture Captured", displayAttacker(tile) + " exposed this pasture for 90 seconds.", "danger", 160);
		}
		if (result.hasEvent(PastureRaidEngine.RaidEvent.CAPTURE_RESET)) {
			sendTransitionNotice(world, tile, "capture_reset", "Capture Repelled", "The hostile capture channel was broken.", "success", 100);
		}
		if (result.hasEvent(PastureRaidEngine.RaidEvent.RAID_REPELLED)) {
			sendTransitionNotice(world, tile, "raid_repelled", "Pasture Survived", "The vulnerability window expired. Recovery has begun.", "success", 140);
		}
		if (result.hasEvent(PastureRaidEngine.RaidEvent.RECOVERY_COMPLETED)) {
			sendTransitionNotice(world, tile, "recovery_completed", "Pasture Recovered", "The pasture is operational again.", "success", 120);
		}
		// A reset or a finished recovery clears the card. Otherwise the card is refreshed only in
		// a non-idle phase that changed or raised events. For example, CAPTURING to CAPTURING with
		// no events sends nothing that tick.
		if (result.hasEvent(PastureRaidEngine.RaidEvent.CAPTURE_RESET)
				|| result.hasEvent(PastureRaidEngine.RaidEvent.RECOVERY_COMPLETED)) {
			sendRaidCard(world, tile, false);
		} else if (after != PastureRaidPhase.IDLE
				&& (before != after || !result.getEvents().isEmpty())) {
			sendRaidCard(world, tile, true);
		}
		return result;
	}

	/**
	 * Advances the raid engine with no presence and sends no notices or cards. It only bumps the
	 * management revision on a phase change.
	 */
	private static PastureRaidEngine.RaidTickResult tickRaidWithoutPresence(ServerWorld world, PastureTileEntity tile, long now) {
		PastureRaidPhase before = tile.state().getRaidState().getPhase();
		PastureRaidEngine.RaidTickResult result = PastureRaidEngine.tick(tile.state(), now, PastureRaidEngine.CapturePresence.none());
		if (before != tile.state().getRaidState().getPhase()) {
			tile.advanceManagementRevision();
		}
		return result;
	}

	/**
	 * Derives a low-wheat flag: the pasture is READY with between 1 and 12000 funded ticks, which
	 * is 10 minutes at 20 ticks per second. The else-if order gives out-of-wheat priority over low
	 * and resumed. Example: prior READY and not low, funded now 6000, so wheat_low is sent once;
	 * at 5980 the prior is already low, so nothing more is sent.
	 */
	private static void updateOperationalNotice(ServerWorld world, PastureTileEntity tile) {
		PastureDomainState state = tile.state();
		PastureOperationalStatus status = PastureOperationalStatus.resolve(state);
		long funded = PastureProductionEngine.estimatedOperatingTicks(state);
		boolean low = status == PastureOperationalStatus.READY && funded > 0L && funded <= 12000L;
		// put returns the previous entry. A null prior means this pasture is seen for the first
		// time, so the status is only recorded.
		OperationalNoticeState prior = OPERATIONAL_NOTICES.put(state.getPastureId(), new OperationalNoticeState(status, low));
		if (prior == null) {
			return;
		}
		if (status == PastureOperationalStatus.NO_WHEAT && prior.status != status) {
			sendOwnerNotice(world, tile, "wheat_empty", "Pasture Out of Wheat", "Production is paused until wheat is deposited.", "warning", 140);
		} else if (low && !prior.low) {
			sendOwnerNotice(world, tile, "wheat_low", "Pasture Wheat Low", "The pasture has less than ten minutes of funded operating time.", "warning", 120);
		} else if (status == PastureOperationalStatus.READY && prior.status == PastureOperationalStatus.NO_WHEAT) {
			sendOwnerNotice(world, tile, "production_resumed", "Pasture Resumed", "Wheat upkeep is funded and production has resumed.", "success", 100);
		}
	}

	/**
	 * Goes to nearby players and owners. A notice is marked persistent while the raid phase is
	 * anything but IDLE.
	 */
	private static void sendTransitionNotice(ServerWorld world, PastureTileEntity tile, String kind, String title, String message, String severity, int durationTicks) {
		for (ServerPlayerEntity player : relevantPlayers(world, tile)) {
			sendNotice(player, tile, kind, title, message, severity, durationTicks, tile.state().getRaidState().getPhase() != PastureRaidPhase.IDLE);
		}
	}

	/**
	 * Goes to every online player who owns the pasture, whatever their distance or world, and
	 * these notices are never persistent.
	 */
	private static void sendOwnerNotice(ServerWorld world, PastureTileEntity tile, String kind, String title, String message, String severity, int durationTicks) {
		for (ServerPlayerEntity player : world.func_73046_m().func_184103_al().func_181057_v()) {
			if (PastureOwnership.isOwnedBy(player, tile.state())) {
				sendNotice(player, tile, kind, title, message, severity, durationTicks, false);
			}
		}
	}

	private static void sendNotice(ServerPlayerEntity player, PastureTileEntity tile, String kind, String title, String message, String severity, int durationTicks, boolean persistent) {
		CompoundNBT payload = raidPayload(tile, player.field_70170_p.func_82737_E());
		// The id joins pasture, kind and raid generation, so a repeat of the same kind within one
		// raid generation carries the same id.
		payload.func_74778_a("notice_id", tile.getPastureId() + ":" + kind + ":" + tile.state().getRaidState().getRaidGeneration());
		payload.func_74778_a("kind", kind);
		payload.func_74778_a("title", title);
		payload.func_74778_a("message", message);
		payload.func_74778_a("severity", severity);
		// Durations below 20 ticks are raised to 20.
		payload.func_74768_a("duration_ticks", Math.max(20, durationTicks));
		payload.func_74757_a("persistent", persistent);
		PastureNetwork.sendNotice(player, payload);
	}

	/**
	 * Adds the players relevant now to those already recorded. The set is stored only for an
	 * active card. A clear goes to the whole set and then drops the pasture's entry, so a clear
	 * with no stored set reaches only the current relevant players.
	 */
	private static void sendRaidCard(ServerWorld world, PastureTileEntity tile, boolean active) {
		UUID pastureId = tile.getPastureId();
		Set<UUID> recipientIds = RAID_CARD_RECIPIENTS.get(pastureId);
		if (recipientIds == null) {
			recipientIds = new HashSet<>();
		}
		for (ServerPlayerEntity relevant : relevantPlayers(world, tile)) {
			recipientIds.add(relevant.func_110124_au());
		}
		if (active) {
			RAID_CARD_RECIPIENTS.put(pastureId, recipientIds);
		}
		for (UUID playerId : recipientIds) {
			// Recipients no longer online are skipped, but they stay in the stored set.
			ServerPlayerEntity player = world.func_73046_m().func_184103_al().func_177451_a(playerId);
			if (player == null) {
				continue;
			}
			CompoundNBT payload = raidPayload(tile, world.func_82737_E());
			payload.func_74757_a("active", active);
			payload.func_74757_a("clear", !active);
			// A cleared card always reports IDLE, whatever phase the engine is in.
			payload.func_74778_a("state", active ? tile.state().getRaidState().getPhase().name() : "IDLE");
			PastureNetwork.sendSession(player, payload);
		}
		if (!active) {
			RAID_CARD_RECIPIENTS.remove(pastureId);
		}
	}

	/**
	 * Clears the card using only the pasture id, with no tile needed. The entry is removed before
	 * the null checks, so it is dropped even when nothing can be sent.
	 */
	private static void clearRaidCard(ServerWorld world, UUID pastureId) {
		Set<UUID> recipients = RAID_CARD_RECIPIENTS.remove(pastureId);
		if (world == null || pastureId == null || recipients == null) {
			return;
		}
		for (UUID playerId : recipients) {
			ServerPlayerEntity player = world.func_73046_m().func_184103_al().func_177451_a(playerId);
			if (player == null) {
				continue;
			}
			CompoundNBT payload = new CompoundNBT();
			payload.func_186854_a("pasture_id", pastureId);
			payload.func_186854_a("facility_id", pastureId);
			payload.func_74757_a("active", false);
			payload.func_74757_a("clear", true);
			payload.func_74778_a("state", "IDLE");
			payload.func_74778_a("raid_phase", "IDLE");
			PastureNetwork.sendSession(player, payload);
		}
	}

	private static CompoundNBT raidPayload(PastureTileEntity tile, long now) {
		PastureDomainState state = tile.state();
		PastureRaidState raid = state.getRaidState();
		CompoundNBT payload = new CompoundNBT();
		payload.func_186854_a("pasture_id", state.getPastureId());
		payload.func_186854_a("facility_id", state.getPastureId());
		payload.func_74778_a("raid_phase", raid.getPhase().name());
		payload.func_74778_a("owner_name", PastureOwnership.displayName(state.getOwnerId()));
		payload.func_74778_a("owner_village", state.getOwnerId());
		// The capturing village falls back to the locked capture village; if both are null, an
		// empty string is sent.
		String attacking = raid.getCapturingVillage() == null ? raid.getLockedCaptureVillage() : raid.getCapturingVillage();
		payload.func_74778_a("attacking_village", attacking == null ? "" : attacking);
		payload.func_74778_a("location", pastureLocation(tile));
		payload.func_74772_a("progress_ticks", raid.getCaptureProgressTicks());
		payload.func_74772_a("capture_progress_ticks", raid.getCaptureProgressTicks());
		payload.func_74772_a("required_ticks", 300L);
		payload.func_74772_a("capture_required_ticks", 300L);
		payload.func_74780_a("progress", raid.getCaptureProgressFraction());
		// A negative end tick means no deadline and gives 0. Otherwise the value is clamped at 0,
		// so an end of 1200 at now 1000 gives 200, and at now 1300 gives 0.
		payload.func_74772_a("remaining_ticks", raid.getPhaseEndsAtGameTick() < 0L ? 0L : Math.max(0L, raid.getPhaseEndsAtGameTick() - now));
		payload.func_74780_a("health", state.getHealth());
		payload.func_74780_a("max_health", state.getMaximumHealth());
		payload.func_74772_a("revision", state.getRevision());
		return payload;
	}

	/**
	 * A player qualifies if they are in the tile's own world and either inside the render bounds
	 * grown by 48 blocks or an owner. The world check comes first, so owners in other worlds are
	 * excluded.
	 */
	private static List<ServerPlayerEntity> relevantPlayers(ServerWorld world, PastureTileEntity tile) {
		List<ServerPlayerEntity> result = new ArrayList<>();
		AxisAlignedBB area = PastureSceneGeometry.renderBounds(tile.func_174877_v(), tile.getFacing()).func_186662_g(48.0D);
		for (ServerPlayerEntity player : world.func_73046_m().func_184103_al().func_181057_v()) {
			if (player.field_70170_p != world) {
				continue;
			}
			if (area.func_72326_a(player.func_174813_aQ()) || PastureOwnership.isOwnedBy(player, tile.state())) {
				result.add(player);
			}
		}
		return result;
	}

	/**
	 * Uses the same village fallback as raidPayload. If the value does not parse to a village,
	 * generic text is shown.
	 */
	private static String displayAttacker(PastureTileEntity tile) {
		PastureRaidState raid = tile.state().getRaidState();
		String value = raid.getCapturingVillage() == null ? raid.getLockedCaptureVillage() : raid.getCapturingVillage();
		VillageMissionTypes.VillageId village = VillageMissionTypes.VillageId.parse(value);
		return village == null ? "A hostile village" : village.displayName();
	}

	private static String pastureLocation(PastureTileEntity tile) {
		BlockPos pos = tile.func_174877_v();
		return pos.func_177958_n() + ", " + pos.func_177956_o() + ", " + pos.func_177952_p();
	}

	/**
	 * The raid card is cleared before removal. The pasture itself is removed only if it still has
	 * an index entry.
	 */
	private static void removeResolvedTierOne(ServerWorld world, PastureTileEntity tile, PastureWorldData data) {
		UUID pastureId = tile.getPastureId();
		sendRaidCard(world, tile, false);
		PastureWorldData.PastureIndexEntry entry = data.get(pastureId);
		if (entry != null) {
			removePastureWithoutLoot(world, data, entry, "The pasture was destroyed.");
		}
	}

	/**
	 * Iterates over copies of the key sets because sessions are removed during the loop. Sessions
	 * of offline players are still removed; only the message is skipped.
	 */
	private static void cancelPastureSessions(MinecraftServer server, UUID pastureId, String message) {
		if (pastureId == null) {
			return;
		}
		for (UUID playerId : new ArrayList<>(SESSIONS.keySet())) {
			InteractionSession session = SESSIONS.get(playerId);
			if (session != null && pastureId.equals(session.pastureId)) {
				removeInteractionSession(playerId);
				ServerPlayerEntity player = server == null ? null : server.func_184103_al().func_177451_a(playerId);
				if (player != null) {
					sendInactiveSession(player, pastureId, session.sequence, message);
				}
			}
		}
		for (UUID playerId : new ArrayList<>(MANAGEMENT_SESSIONS.keySet())) {
			ManagementSession session = MANAGEMENT_SESSIONS.get(playerId);
			if (session != null && pastureId.equals(session.pastureId)) {
				MANAGEMENT_SESSIONS.remove(playerId);
				ServerPlayerEntity player = server == null ? null : server.func_184103_al().func_177451_a(playerId);
				if (player != null) {
					sendManagementClosed(player, session, message);
				}
			}
		}
	}

	/**
	 * Collects the presence the raid engine needs within the render bounds grown by 6 blocks. The
	 * defender flag is set if any living entity there counts as a defender. Every entity tied to a
	 * village other than the owner's adds that village to the hostiles. Hostile sessions then add
	 * their village and choose one channeling player per village.
	 */
	private static PastureRaidEngine.CapturePresence capturePresence(
			ServerWorld world,
			PastureTileEntity tile,
			long now) {
		Map<String, UUID> channelers = new LinkedHashMap<>();
		Map<String, InteractionSession> selectedSessions = new LinkedHashMap<>();
		Set<String> hostiles = new LinkedHashSet<>();
		boolean defender = false;
		AxisAlignedBB area = PastureSceneGeometry.renderBounds(tile.func_174877_v(), tile.getFacing()).func_186662_g(6.0D);
		for (LivingEntity entity : world.func_217357_a(LivingEntity.class, area)) {
			if (PastureOwnership.isDefender(entity, world, tile.state())) {
				defender = true;
			}
			VillageMissionTypes.VillageId village = MiningFacilityVillageAccess.village(entity, world);
			if (village != null && village != PastureOwnership.village(tile.state().getOwnerId())) {
				hostiles.add(village.name());
			}
		}
		for (InteractionSession session : SESSIONS.values()) {
			// Example with now 1000: a heartbeat at 965 is 35 ticks old and skipped, while one at
			// 970 is exactly 30 and kept.
			if (session.mode != InteractionMode.HOSTILE || !session.pastureId.equals(tile.getPastureId())
				|| now - session.lastHeartbeatTick > CAPTURE_PRESENCE_TIMEOUT_TICKS
				|| session.village == null) {
				continue;
			}
			ServerPlayerEntity player = world.func_73046_m().func_184103_al().func_177451_a(session.playerId);
			// The session's player must be online and physically inside the same small area.
			if (player == null || !area.func_72326_a(player.func_174813_aQ())) {
				continue;
			}
			String villageId = session.village.name();
			InteractionSession selected = selectedSessions.get(villageId);
			// Each village channels through its earliest session; ties go to the lower player id.
			if (selected == null || session.startTick < selected.startTick
					|| session.startTick == selected.startTick
						&& session.playerId.compareTo(selected.playerId) < 0) {
				selectedSessions.put(villageId, session);
			}
			hostiles.add(villageId);
		}
		// The linked maps keep villages in the order their first qualifying session was seen.
		for (Map.Entry<String, InteractionSession> entry : selectedSessions.entrySet()) {
			channelers.put(entry.getKey(), entry.getValue().playerId);
		}
		return new PastureRaidEngine.CapturePresence(channelers, hostiles, defender);
	}

	/**
	 * Used by tickRaid to decide whether an idle pasture needs a presence scan.
	 */
	private static boolean hasActiveHostileSession(UUID pastureId) {
		return HOSTILE_SESSION_INDEX.has(pastureId);
	}

	/**
	 * Asks the reconciler for the cow and sheep counts set by the tier stats and primary species.
	 * The factory creates managed entities for the species to be spawned. The game time and
	 * whether reconciliation completed are recorded on the tile.
	 */
	private static PastureLivestockReconciler.Result reconcileLivestock(
			ServerWorld world,
			PastureTileEntity tile) {
		PastureDomainState state = tile.state();
		PastureBalance.TierStats stats = PastureBalance.stats(state.getTier());
		int cows = stats.animalCount(PastureSpecies.COW, state.getPrimarySpecies());
		int sheep = stats.animalCount(PastureSpecies.SHEEP, state.getPrimarySpecies());
		PastureLivestockReconciler.Result result = PastureLivestockReconciler.reconcile(
				world,
				state.getPastureId(),
				tile.func_174877_v(),
				tile.getFacing(),
				state.getLivestockGeneration(),
				cows,
				sheep,
				(species, serverWorld) -> species == PastureSpecies.COW
						? new ManagedPastureCowEntity(PastureContent.MANAGED_COW, serverWorld)
						: new ManagedPastureSheepEntity(PastureContent.MANAGED_SHEEP, serverWorld));
		tile.recordLivestockReconciliation(world.func_82737_E(), result.isComplete());
		return result;
	}

	/**
	 * If a receipt already exists for this raid generation, it is reused as is, so a repeated call
	 * does not rebuild it or pick a new recipient.
	 */
	private static void resolveRaidDestruction(ServerWorld world, PastureTileEntity tile) {
		PastureDomainState state = tile.state();
		long generation = state.getRaidState().getRaidGeneration();
		String key = PastureWorldData.raidReceiptKey(state.getPastureId(), generation);
		PastureWorldData data = PastureWorldData.get(world);
		CompoundNBT receipt = data.receipt(key);
		// The receipt is prepared and saved before the domain state is changed.
		if (receipt == null) {
			receipt = PastureReceiptValidator.stamp(new CompoundNBT(), "raid");
			receipt.func_186854_a("Pasture", state.getPastureId());
			receipt.func_74772_a("RaidGeneration", generation);
			receipt.func_74778_a("CapturingVillage", state.getRaidState().getCapturingVillage());
			receipt.func_186854_a("CaptureInitiator", state.getRaidState().getCaptureInitiator());
			receipt.func_218657_a("LootCandidates", encodeRaidLootCandidates(state));
			// New receipts start with no disqualified recipients.
			receipt.func_218657_a("DisqualifiedRecipients", new ListNBT());
			// The recipient is chosen from the loot contributions, using the eligibility check and
			// the capture initiator as inputs.
			UUID recipient = state.getLootContributions().selectRecipient(
					id -> isEligibleRaidLootRecipient(world, state, id),
					state.getRaidState().getCaptureInitiator());
			if (recipient != null) {
				receipt.func_186854_a("Recipient", recipient);
			}
			// The recipient counts as validated only if online now and a member of the capturing village.
			VillageMissionTypes.VillageId capturing = VillageMissionTypes.VillageId.parse(
					state.getRaidState().getCapturingVillage());
			ServerPlayerEntity onlineRecipient = recipient == null ? null
					: world.func_73046_m().func_184103_al().func_177451_a(recipient);
			receipt.func_74757_a("RecipientValidated", onlineRecipient != null && capturing != null
					&& MiningFacilityVillageAccess.canResolveVillage(onlineRecipient)
					&& MiningFacilityVillageAccess.village(onlineRecipient) == capturing);
			// Stored goods are copied into the receipt before resolveDestruction clears or reduces
			// them.
			receipt.func_74772_a("Leather", state.getProductionState().getStoredLeather());
			receipt.func_74772_a("Wool", state.getProductionState().getStoredWool());
			receipt.func_74768_a("Wheat", state.getProductionState().getUncommittedWheat());
			receipt.func_74768_a("SourceTier", state.getTier().getLevel());
			receipt.func_74757_a("DomainResolved", false);
			receipt.func_74757_a("OutboxQueued", false);
			receipt.func_74778_a("Status", "prepared");
			data.putReceipt(key, receipt);
			// The prepared receipt is saved before the domain state changes, so a restart between
			// these steps still finds it.
			world.func_217481_x().func_212775_b();
		}
		PastureRaidEngine.DestructionResult result = PastureRaidEngine.resolveDestruction(
				state,
				generation,
				world.func_82737_E());
		// When the result is neither applied nor a replay, the receipt stays prepared and nothing
		// else happens.
		if (!result.isApplied() && !result.isReplay()) {
			return;
		}
		// Notices are sent only when destruction was applied now, not on a replay.
		if (result.isApplied()) {
			sendTransitionNotice(world, tile, "pasture_destroyed", result.isRemoved() ? "Pasture Destroyed" : "Pasture Downgraded",
					result.isRemoved()
							? "The pasture was destroyed and its stored goods were stolen."
							: "Raid damage lowered the pasture by one tier and cleared its stores.",
					"danger", 180);
		}
		receipt.func_74757_a("DomainResolved", true);
		receipt.func_74778_a("Status", "resolved");
		persistIndexSnapshot(world, tile);
		queueValidatedRaidReceipt(data, key, receipt);
		world.func_217481_x().func_212775_b();
		if (result.isRemoved()) {
			removeResolvedTierOne(world, tile, data);
		} else {
			reconcileLivestock(world, tile);
			tile.markStateChanged(true);
		}
		// Loot is delivered right away only when the stored recipient was validated and is online
		// at this moment.
		if (receipt.func_186855_b("Recipient") && receipt.func_74767_n("RecipientValidated")) {
			ServerPlayerEntity recipient = world.func_73046_m().func_184103_al()
					.func_177451_a(receipt.func_186857_a("Recipient"));
			if (recipient != null) {
				deliverQueuedLoot(recipient);
			}
		}
	}

}
