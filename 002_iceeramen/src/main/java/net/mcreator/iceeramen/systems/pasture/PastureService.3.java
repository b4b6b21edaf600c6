package net.mcreator.iceeramen.systems.pasture;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;
import net.mcreator.iceeramen.systems.facilities.MiningFacilityVillageAccess;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionTypes;
import net.minecraft.block.BlockState;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.item.ItemStack;
import net.minecraft.item.Items;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.nbt.StringNBT;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;

public final class PastureService {
	private static final PasturePendingLootIndex PENDING_LOOT_INDEX = new PasturePendingLootIndex();
	private static final java.util.Set<UUID> RAID_LOOT_PERSISTENCE_PENDING =
			new java.util.HashSet<>();

	private static void deliverQueuedLoot(ServerPlayerEntity player,
			boolean reconcilePreparedRecipients, @Nullable java.util.Set<String> directReceiptKeys,
			boolean replaceLegacyOutbox) {
		if (player == null || !(player.field_70170_p instanceof ServerWorld)) {
			return;
		}
		PastureWorldData data = PastureWorldData.get((ServerWorld) player.field_70170_p);
		if (data.isQuarantined()) {
			return;
		}
		UUID playerId = player.func_110124_au();
		CompoundNBT progressRoot = player.getPersistentData().func_74775_l("IceeRamenPastureRaidLootProgress");
		// The index is rebuilt from world data only for full passes, and only when reconciliation
		// is requested or this player has no index yet. Direct key sets never touch it.
		if (directReceiptKeys == null
				&& (reconcilePreparedRecipients || !PENDING_LOOT_INDEX.isInitialized(playerId))) {
			Map<String, CompoundNBT> persistedReceipts =
					data.receiptsForRecipient(playerId, "raid");
			if (reconcilePreparedRecipients && !persistedReceipts.isEmpty()) {
				// If reconciled recipients could not be persisted, nothing is delivered. Items are
				// never handed out against an unsaved recipient change.
				if (!reconcileRaidRecipientsForLogin(player, data, persistedReceipts)) {
					return;
				}
				// Receipts are read again because reconciliation may have moved some of them to
				// another recipient.
				persistedReceipts =
						data.receiptsForRecipient(playerId, "raid");
			}
			PENDING_LOOT_INDEX.replace(playerId, PasturePendingLootIndex.selectIncomplete(
					playerId, persistedReceipts, progressRoot));
		}
		boolean lootProgressChanged = false;
		Map<String, CompoundNBT> remainingReceipts = new LinkedHashMap<>();
		java.util.Set<String> deliveryKeys = directReceiptKeys == null
				? PENDING_LOOT_INDEX.keys(playerId) : directReceiptKeys;
		for (String key : deliveryKeys) {
			CompoundNBT receipt = data.receipt(key);
			// The receipt may since have been reassigned or removed, so its key is dropped from
			// this player's index.
			if (!PasturePendingLootIndex.belongsTo(playerId, receipt)) {
				PENDING_LOOT_INDEX.remove(playerId, key);
				continue;
			}
			CompoundNBT progress = progressRoot.func_74775_l(key);
			long leatherTotal = PasturePendingLootIndex.totalLeather(receipt);
			long woolTotal = PasturePendingLootIndex.totalWool(receipt);
			int wheatTotal = PasturePendingLootIndex.totalWheat(receipt);
			long leatherDelivered = PasturePendingLootIndex.deliveredLeather(receipt, progress);
			long woolDelivered = PasturePendingLootIndex.deliveredWool(receipt, progress);
			int wheatDelivered = PasturePendingLootIndex.deliveredWheat(receipt, progress);
			boolean previouslyComplete = progress.func_74767_n("Complete");
			long previousLeather = leatherDelivered;
			long previousWool = woolDelivered;
			int previousWheat = wheatDelivered;
			// Only the shortfall is offered, and the count actually inserted is added. For
			// example, with 10 leather total and 4 delivered, 6 are offered; if 3 fit, delivered
			// becomes 7 and the receipt stays incomplete.
			leatherDelivered += insertUnits(player, Items.field_151116_aA, leatherTotal - leatherDelivered);
			woolDelivered += insertUnits(player, Items.field_221603_aE, woolTotal - woolDelivered);
			wheatDelivered += (int) insertUnits(player, Items.field_151015_O, wheatTotal - wheatDelivered);
			progress.func_74772_a("Leather", leatherDelivered);
			progress.func_74772_a("Wool", woolDelivered);
			progress.func_74768_a("Wheat", wheatDelivered);
			boolean complete = leatherDelivered >= leatherTotal
					&& woolDelivered >= woolTotal && wheatDelivered >= wheatTotal;
			progress.func_74757_a("Complete", complete);
			// The change flag is set only when a count or the Complete flag moved, so a full
			// inventory does not force a save.
			if (previousLeather != leatherDelivered || previousWool != woolDelivered
					|| previousWheat != wheatDelivered || previouslyComplete != complete) {
				// Progress is written back into progressRoot because a missing key reads as a
				// detached empty compound.
				progressRoot.func_218657_a(key, progress);
				lootProgressChanged = true;
			}
			if (complete) {
				PENDING_LOOT_INDEX.remove(playerId, key);
			} else {
				remainingReceipts.put(key, receipt);
			}
		}
		if (lootProgressChanged) {
			player.getPersistentData().func_218657_a("IceeRamenPastureRaidLootProgress", progressRoot);
			RAID_LOOT_PERSISTENCE_PENDING.add(playerId);
		}
		// A player stays in RAID_LOOT_PERSISTENCE_PENDING until a write is verified. Later calls
		// retry the save even when this pass changed nothing.
		if ((lootProgressChanged || RAID_LOOT_PERSISTENCE_PENDING.contains(playerId))
				&& player.func_184102_h() != null) {
			// If the save cannot be verified, every key is re-added to the index, including ones
			// removed as complete above. This keeps the receipts in play, and the return also
			// skips the legacy outbox update.
			if (!persistAndVerifyPlayerRoot(player, "IceeRamenPastureRaidLootProgress", progressRoot,
					"raid_loot_progress")) {
				for (String key : deliveryKeys) {
					PENDING_LOOT_INDEX.add(playerId, key);
				}
				return;
			}
			RAID_LOOT_PERSISTENCE_PENDING.remove(playerId);
		}
		List<ItemStack> remaining = new ArrayList<>();
		for (Map.Entry<String, CompoundNBT> entry : remainingReceipts.entrySet()) {
			CompoundNBT receipt = entry.getValue();
			CompoundNBT itemProgress = progressRoot.func_74775_l(entry.getKey());
			appendUnits(remaining, Items.field_151116_aA, Math.max(0L,
					PasturePendingLootIndex.totalLeather(receipt)
							- itemProgress.func_74763_f("Leather")));
			appendUnits(remaining, Items.field_221603_aE, Math.max(0L,
					PasturePendingLootIndex.totalWool(receipt)
							- itemProgress.func_74763_f("Wool")));
			appendUnits(remaining, Items.field_151015_O, Math.max(0L,
					receipt.func_74762_e("Wheat") - itemProgress.func_74762_e("Wheat")));
		}
		// Only callers that ask for it rewrite the legacy outbox. Live single-receipt delivery
		// passes false.
		if (replaceLegacyOutbox) {
			data.replaceQueuedLoot(playerId, remaining);
		}
	}

	private static void deliverLiveQueuedLoot(ServerPlayerEntity player, PastureWorldData data,
			String receiptKey, CompoundNBT receipt) {
		if (player == null || data == null || receiptKey == null || receipt == null
				|| !PastureReceiptValidator.isValid(receiptKey, receipt)
				|| !PasturePendingLootIndex.belongsTo(player.func_110124_au(), receipt)
				|| !receipt.func_74767_n("DomainResolved")
				|| !receipt.func_74767_n("RecipientValidated")) {
			return;
		}
		PENDING_LOOT_INDEX.add(player.func_110124_au(), receiptKey);
		// A singleton key set bypasses the index rebuild and delivers just this receipt.
		deliverQueuedLoot(player, false, Collections.singleton(receiptKey), false);
	}

	private static boolean reconcileRaidRecipientsForLogin(ServerPlayerEntity player,
			PastureWorldData data, Map<String, CompoundNBT> receipts) {
		if (!(player.field_70170_p instanceof ServerWorld)) {
			return false;
		}
		ServerWorld world = (ServerWorld) player.field_70170_p;
		MiningFacilityVillageAccess.refreshAuthoritative(player);
		VillageMissionTypes.VillageId playerVillage = MiningFacilityVillageAccess.village(player);
		boolean evidenceAvailable = MiningFacilityVillageAccess.canResolveVillage(player);
		boolean mutated = false;
		for (Map.Entry<String, CompoundNBT> entry : receipts.entrySet()) {
			CompoundNBT receipt = entry.getValue();
			// Receipts that are already validated, or not addressed to this player, are left
			// alone.
			if (receipt.func_74767_n("RecipientValidated") || !receipt.func_186855_b("Recipient")
					|| !player.func_110124_au().equals(receipt.func_186857_a("Recipient"))) {
				continue;
			}

			CompoundNBT itemProgress = player.getPersistentData()
					.func_74775_l("IceeRamenPastureRaidLootProgress").func_74775_l(entry.getKey());
			// Once any item has been handed out, the current recipient is kept, whatever village
			// the player is now in.
			boolean deliveryStarted = itemProgress.func_74767_n("Complete") || itemProgress.func_74763_f("Leather") > 0L
					|| itemProgress.func_74763_f("Wool") > 0L
					|| itemProgress.func_74762_e("Wheat") > 0;
			VillageMissionTypes.VillageId captureVillage =
					VillageMissionTypes.VillageId.parse(receipt.func_74779_i("CapturingVillage"));
			if (deliveryStarted || (captureVillage != null && playerVillage == captureVillage)) {
				receipt.func_74757_a("RecipientValidated", true);
				queueValidatedRaidReceipt(data, entry.getKey(), receipt);
				mutated = true;
				continue;
			}

			// If the player's village cannot be proven, or the capturing village is unknown, the
			// receipt stays unvalidated for a later login.
			if (!evidenceAvailable || captureVillage == null) {
				continue;
			}

			// The player is disqualified before a replacement is chosen, so selection cannot
			// return them again.
			disqualifyRaidRecipient(receipt, player.func_110124_au());
			UUID replacement = selectPreparedRaidRecipient(world, receipt, captureVillage);
			if (replacement == null) {
				// With no eligible candidate, the receipt has no recipient and stays unvalidated.
				receipt.func_82580_o("Recipient");
				receipt.func_74757_a("RecipientValidated", false);
			} else {
				receipt.func_186854_a("Recipient", replacement);
				ServerPlayerEntity online = world.func_73046_m().func_184103_al()
						.func_177451_a(replacement);
				// An offline replacement, or one whose village cannot be resolved, is stored but
				// not validated.
				boolean proven = online != null
						&& MiningFacilityVillageAccess.canResolveVillage(online)
						&& MiningFacilityVillageAccess.village(online) == captureVillage;
				receipt.func_74757_a("RecipientValidated", proven);
			}
			queueValidatedRaidReceipt(data, entry.getKey(), receipt);
			mutated = true;
		}
		// World data is saved only if a receipt changed. A failed save returns false so the caller
		// aborts delivery.
		return !mutated || persistAndVerifyPastureData(world, data, "raid_recipient_reconciliation");
	}

	@Nullable
	private static UUID selectPreparedRaidRecipient(ServerWorld world, CompoundNBT receipt,
			VillageMissionTypes.VillageId captureVillage) {
		java.util.Set<UUID> disqualified = raidDisqualifiedRecipients(receipt);
		// Candidates are read in stored order, highest damage first (see
		// encodeRaidLootCandidates). Tag type 10 reads a list of compounds.
		ListNBT candidates = receipt.func_150295_c("LootCandidates", 10);
		for (int index = 0; index < candidates.size(); index++) {
			CompoundNBT candidate = candidates.func_150305_b(index);
			UUID playerId = candidate.func_186855_b("Player")
					? candidate.func_186857_a("Player") : null;
			if (playerId == null || disqualified.contains(playerId)) {
				continue;
			}
			ServerPlayerEntity online = world.func_73046_m().func_184103_al()
					.func_177451_a(playerId);
			// An offline candidate is accepted without a village check. Validation happens when
			// they log in.
			if (online == null) {
				return playerId;
			}
			MiningFacilityVillageAccess.refreshAuthoritative(online);
			VillageMissionTypes.VillageId village = MiningFacilityVillageAccess.village(online);
			// An online candidate whose village cannot be resolved is accepted too. Only a proven
			// mismatch disqualifies.
			if (village == captureVillage
					|| !MiningFacilityVillageAccess.canResolveVillage(online)) {
				return playerId;
			}
			// The disqualification is written into the receipt so it survives saving, and it is
			// also added to the local set for this loop.
			disqualifyRaidRecipient(receipt, playerId);
			disqualified.add(playerId);
		}

		// The capture initiator is the fallback after all candidates, under the same rules.
		UUID initiator = receipt.func_186855_b("CaptureInitiator")
				? receipt.func_186857_a("CaptureInitiator") : null;
		if (initiator == null || disqualified.contains(initiator)) {
			return null;
		}
		ServerPlayerEntity online = world.func_73046_m().func_184103_al()
				.func_177451_a(initiator);
		if (online == null) {
			return initiator;
		}
		MiningFacilityVillageAccess.refreshAuthoritative(online);
		VillageMissionTypes.VillageId village = MiningFacilityVillageAccess.village(online);
		if (village == captureVillage
				|| !MiningFacilityVillageAccess.canResolveVillage(online)) {
			return initiator;
		}
		disqualifyRaidRecipient(receipt, initiator);
		return null;
	}

	private static ListNBT encodeRaidLootCandidates(PastureDomainState state) {
		List<Map.Entry<UUID, Double>> ordered =
				new ArrayList<>(state.getLootContributions().snapshot().entrySet());
		// Sorting is by damage descending, with UUID ascending breaking ties, so equal damage
		// always gives the same candidate order.
		Collections.sort(ordered, new Comparator<Map.Entry<UUID, Double>>() {
			@Override
			public int compare(Map.Entry<UUID, Double> first,
					Map.Entry<UUID, Double> second) {
				int damage = Double.compare(second.getValue(), first.getValue());
				return damage != 0 ? damage : first.getKey().compareTo(second.getKey());
			}
		});
		ListNBT encoded = new ListNBT();
		for (Map.Entry<UUID, Double> entry : ordered) {
			CompoundNBT candidate = new CompoundNBT();
			candidate.func_186854_a("Player", entry.getKey());
			candidate.func_74780_a("Damage", entry.getValue());
			encoded.add(candidate);
		}
		return encoded;
	}

	private static void disqualifyRaidRecipient(CompoundNBT receipt, UUID playerId) {
		if (receipt == null || playerId == null) {
			return;
		}
		java.util.Set<UUID> disqualified = raidDisqualifiedRecipients(receipt);
		// An id that is already listed returns early and leaves the tag untouched.
		if (!disqualified.add(playerId)) {
			return;
		}
		// Ids are sorted so the stored list is the same regardless of insertion order.
		List<UUID> ordered = new ArrayList<>(disqualified);
		Collections.sort(ordered);
		ListNBT encoded = new ListNBT();
		for (UUID id : ordered) {
			encoded.add(StringNBT.func_229705_a_(id.toString()));
		}
		receipt.func_218657_a("DisqualifiedRecipients", encoded);
	}

	private static java.util.Set<UUID> raidDisqualifiedRecipients(CompoundNBT receipt) {
		java.util.Set<UUID> result = new java.util.HashSet<>();
		// Tag type 8 reads a list of strings. Entries that do not parse as UUIDs are skipped.
		ListNBT encoded = receipt.func_150295_c("DisqualifiedRecipients", 8);
		for (int index = 0; index < encoded.size(); index++) {
			try {
				result.add(UUID.fromString(encoded.func_150307_f(index)));
			} catch (IllegalArgumentException ignored) {
			}
		}
		return result;
	}

	private static boolean isEligibleRaidLootRecipient(ServerWorld world,
			PastureDomainState state, UUID playerId) {
		if (world == null || state == null || playerId == null) {
			return false;
		}
		ServerPlayerEntity online = world.func_73046_m().func_184103_al()
				.func_177451_a(playerId);
		// An offline player is eligible only if they dealt damage above zero or started the
		// capture.
		if (online == null) {
			return state.getLootContributions().getDamage(playerId) > 0.0D
					|| playerId.equals(state.getRaidState().getCaptureInitiator());
		}
		MiningFacilityVillageAccess.refreshAuthoritative(online);
		// An online player whose village cannot be resolved is treated as eligible.
		if (!MiningFacilityVillageAccess.canResolveVillage(online)) {
			return true;
		}
		VillageMissionTypes.VillageId capturing = VillageMissionTypes.VillageId.parse(
				state.getRaidState().getCapturingVillage());
		// An unparseable capturing village makes every resolvable online player ineligible.
		return capturing != null
				&& MiningFacilityVillageAccess.village(online) == capturing;
	}

	@Nullable
	public static PastureTileEntity resolveInteractionTarget(World world, PlayerEntity player) {
		if (world == null || player == null || player.field_70170_p != world
				|| !player.func_70089_S() || player.func_175149_v()) {
			return null;
		}
		PastureTileEntity best = null;
		boolean bestDirect = false;
		double bestDistance = Double.POSITIVE_INFINITY;
		Vector3d eye = player.func_174824_e(1.0F);
		// The reach ray is 6 blocks along the look vector, the same as validateReachAndSight.
		Vector3d end = eye.func_178787_e(player.func_70040_Z().func_186678_a(6.0D));
		for (PastureTileEntity candidate : loadedRootsNear(world, player.func_233580_cy_())) {
			if (!candidate.isInitialized() || candidate.isQuarantined() || candidate.getPastureId() == null
					|| candidate.func_145831_w() != world
					|| (world instanceof ServerWorld && candidate.isRuntimeRecoveryPending())
					|| !PastureFootprint.canInteractFrom(candidate.func_174877_v(), candidate.getFacing(),
							player.func_174813_aQ())) {
				continue;
			}
			net.minecraft.util.math.AxisAlignedBB hotspot =
					PastureFootprint.interactionBounds(candidate.func_174877_v(), candidate.getFacing());
			boolean direct = rayIntersects(eye, end, hotspot);
			// Only direct ray hits with line of sight are kept, so bestDirect is always true once
			// best is set.
			if (!direct || !hasLineOfSight(world, player, candidate, eye)) {
				continue;
			}
			double distance = PastureFootprint.distanceSquaredToBounds(hotspot, eye);
			// Ties on distance are broken by position and pasture id, which keeps the choice
			// deterministic.
			if (best == null || PastureInteractionTargeting.compare(direct, distance,
					candidate.func_174877_v(), candidate.getPastureId(), bestDirect, bestDistance,
					best.func_174877_v(), best.getPastureId()) < 0) {
				best = candidate;
				bestDirect = direct;
				bestDistance = distance;
			}
		}
		return best;
	}

	public static boolean isClientInteractionTargetValid(World world, PlayerEntity player,
			UUID pastureId, BlockPos root) {
		if (world == null || player == null || pastureId == null || root == null
				|| player.field_70170_p != world || !world.func_175667_e(root)
				|| !player.func_70089_S() || player.func_175149_v()) {
			return false;
		}
		TileEntity entity = world.func_175625_s(root);
		if (!(entity instanceof PastureTileEntity)) {
			return false;
		}
		PastureTileEntity tile = (PastureTileEntity) entity;
		return tile.isInitialized() && !tile.isQuarantined() && pastureId.equals(tile.getPastureId())
				&& validateReachAndSight(player, tile);
	}

	public static boolean isClientInteractionTargetValid(World world, PlayerEntity player,
			PastureTileEntity tile) {
		return tile != null && tile.getPastureId() != null && isClientInteractionTargetValid(
				world, player, tile.getPastureId(), tile.func_174877_v());
	}

	@Nullable
	public static PastureTileEntity resolveCreativeRemovalTarget(World world, PlayerEntity player) {
		if (world == null || player == null || player.field_70170_p != world
				|| !player.func_70089_S() || player.func_175149_v()
				|| !player.func_184812_l_()) {
			return null;
		}
		PastureWorldData data = world instanceof ServerWorld
				? PastureWorldData.get((ServerWorld) world) : null;
		if (data != null && data.isQuarantined()) {
			return null;
		}
		PastureTileEntity best = null;
		double bestDistance = Double.POSITIVE_INFINITY;
		Vector3d eye = player.func_174824_e(1.0F);
		for (PastureTileEntity candidate : loadedRootsNear(world, player.func_233580_cy_())) {
			// On the server, a tile only counts if the world index entry for its pasture id
			// matches it.
			if (!candidate.isInitialized() || candidate.isQuarantined()
					|| candidate.getPastureId() == null || candidate.func_145831_w() != world
					|| (data != null && !indexMatchesTile(
							data.get(candidate.getPastureId()), candidate))) {
				continue;
			}
			Vector3d target = creativeRemovalTargetPoint(world, player, candidate, eye);
			if (target == null) {
				continue;
			}
			double distance = eye.func_72436_e(target);
			if (best == null || PastureInteractionTargeting.compare(true, distance,
					candidate.func_174877_v(), candidate.getPastureId(), true, bestDistance,
					best.func_174877_v(), best.getPastureId()) < 0) {
				best = candidate;
				bestDistance = distance;
			}
		}
		return best;
	}

	public static double creativeRemovalDistanceSquared(
			World world, PlayerEntity player, PastureTileEntity tile) {
		if (world == null || player == null || tile == null) {
			return Double.POSITIVE_INFINITY;
		}
		Vector3d eye = player.func_174824_e(1.0F);
		Vector3d target = creativeRemovalTargetPoint(world, player, tile, eye);
		return target == null
				? Double.POSITIVE_INFINITY : eye.func_72436_e(target);
	}

	@Nullable
	private static Vector3d creativeRemovalTargetPoint(World world, PlayerEntity player,
			PastureTileEntity tile, Vector3d eye) {
		Vector3d look = player.func_70040_Z();
		// A look vector with near-zero length cannot be normalized, so there is no target.
		if (look.func_189985_c() < 1.0E-8D) {
			return null;
		}
		Vector3d end = eye.func_178787_e(
				look.func_72432_b().func_186678_a(6.25D));
		PastureSceneGeometry.SelectionHit hit =
				PastureSceneGeometry.nearestCreativeSelectionHit(
						tile.func_174877_v(), tile.getFacing(), eye, end);
		Vector3d target = hit == null ? null : hit.getPoint();
		// Targets within 0.01 blocks of the eye are rejected, because 1.0E-4 is a squared
		// distance.
		if (target == null || target.func_72436_e(eye) < 1.0E-4D
				|| !isClearCreativeRay(world, player, tile, eye, target)
				|| hasCreativeForegroundEntity(world, player, tile, eye, target)) {
			return null;
		}
		return target;
	}

	private static boolean isClearCreativeRay(World world, PlayerEntity player,
			PastureTileEntity tile, Vector3d eye, Vector3d target) {
		BlockRayTraceResult hit = world.func_217299_a(new RayTraceContext(eye, target,
				RayTraceContext.BlockMode.OUTLINE,
				RayTraceContext.FluidMode.NONE, player));
		if (hit.func_216346_c() == RayTraceResult.Type.MISS) {
			return true;
		}
		BlockPos pos = hit.func_216350_a();
		// A block hit is acceptable only if it is one of this pasture's own positions and holds a
		// pasture block or part.
		if (!PastureSceneGeometry.occupied(tile.func_174877_v(), tile.getFacing()).contains(pos)) {
			return false;
		}
		BlockState state = world.func_180495_p(pos);
		return state.func_177230_c() == PastureContent.PASTURE_BLOCK
				|| state.func_177230_c() == PastureContent.PASTURE_PART_BLOCK;
	}

	private static boolean hasCreativeForegroundEntity(World world, PlayerEntity player,
			PastureTileEntity tile, Vector3d eye, Vector3d target) {
		Vector3d ray = target.func_178788_d(eye);
		net.minecraft.util.math.AxisAlignedBB search = player.func_174813_aQ()
				.func_216361_a(ray).func_186662_g(1.0D);
		double pastureDistance = eye.func_72436_e(target);
		for (Entity entity : world.func_175674_a(player, search, candidate ->
				!candidate.func_175149_v() && candidate.func_70067_L()
				&& (!(candidate instanceof PastureDamageReceiverEntity)
						|| !tile.getPastureId().equals(
								((PastureDamageReceiverEntity) candidate).getPastureId())))) {
			net.minecraft.util.math.AxisAlignedBB bounds = entity.func_174813_aQ()
					.func_186662_g(0.1D);
			// An eye inside an entity's box counts as blocked. A hit at exactly the pasture's
			// distance also blocks.
			Vector3d intersection = bounds.func_72318_a(eye) ? eye
					: bounds.func_216365_b(eye, target).orElse(null);
			if (intersection != null
					&& eye.func_72436_e(intersection) <= pastureDistance) {
				return true;
			}
		}
		return false;
	}

	static boolean validateReachAndSight(PlayerEntity player, PastureTileEntity tile) {
		if (player == null || tile == null || player.field_70170_p != tile.func_145831_w()
				|| !tile.isInitialized()) {
			return false;
		}
		// Footprint reach is checked before the more costly ray and sight tests.
		if (!PastureFootprint.canInteractFrom(tile.func_174877_v(), tile.getFacing(), player.func_174813_aQ())) {
			return false;
		}
		Vector3d eye = player.func_174824_e(1.0F);
		Vector3d end = eye.func_178787_e(player.func_70040_Z().func_186678_a(6.0D));
		return rayIntersects(eye, end, PastureFootprint.interactionBounds(tile.func_174877_v(), tile.getFacing()))
				&& hasLineOfSight(player.field_70170_p, player, tile, eye);
	}

}
