/*
 * Keeps mining-facility raid loot receipts and upgrade and repair material debits consistent
 * across players, and picks which facility a player is interacting with. Raid receipts live in
 * MiningFacilityWorldData; per-player delivery progress and debit markers live in each player's
 * persistent data under fixed compound keys. On login, receipts addressed to the player are
 * checked, quarantined if invalid, and either confirmed or handed to another loot candidate when
 * the player no longer belongs to the capturing village. A static per-player index of pending
 * receipt keys is cleared for any player who receives a reassigned receipt.
 */
package net.mcreator.iceeramen.systems.facilities;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionTypes;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.nbt.StringNBT;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;

/**
 * All members are static, so the two index collections below are shared by every caller in the
 * server process.
 */
public final class MiningFacilityService {
    /**
     * Per-player set of receipt keys still awaiting validation or delivery; an entry exists only
     * while that set is non-empty.
     */
    private static final Map<UUID, Set<String>> PENDING_RAID_RECEIPT_KEYS = new HashMap<>();
    /**
     * Players whose pending-key entry is current; a player can be ready with no entry in the map,
     * which means nothing is pending.
     */
    private static final Set<UUID> RAID_RECEIPT_INDEX_READY = new HashSet<>();

    /**
     * Picks the resolved raid receipts whose recipient is not yet validated or whose
     * loot has not been fully delivered and notified.
     */
    static Set<String> selectPendingRaidReceiptKeys(Map<String, CompoundNBT> receipts, CompoundNBT progressRoot) {
        // A LinkedHashSet keeps keys in the iteration order of the receipts map.
        Set<String> pending = new LinkedHashSet<>();
        // Any null or empty input yields an empty set rather than an error.
        if (receipts == null || receipts.isEmpty() || progressRoot == null) {
            return pending;
        }
        for (Map.Entry<String, CompoundNBT> entry : receipts.entrySet()) {
            CompoundNBT receipt = entry.getValue();
            // Receipts whose domain is not resolved are never pending, whatever their delivery
            // state.
            if (receipt == null || !receipt.func_74767_n("DomainResolved")) {
                continue;
            }
            // An unvalidated recipient counts as pending without looking at delivery progress.
            if (!receipt.func_74767_n("RecipientValidated")) {
                pending.add(entry.getKey());
                continue;
            }
            // A receipt with no progress entry reads as zero delivered and not complete, so it
            // stays pending.
            CompoundNBT progress = progressRoot.func_74775_l(entry.getKey());
            // Negative stored totals and counts are clamped to zero. Example: StolenOutput 10 with
            // OutputDelivered 10, but StolenFuel 3 with FuelDelivered 2, stays pending even when
            // Complete and Notified are set, because 2 is below 3.
            long outputTotal = Math.max(0L, receipt.func_74763_f("StolenOutput"));
            int fuelTotal = Math.max(0, receipt.func_74762_e("StolenFuel"));
            long outputDelivered = Math.max(0L, progress.func_74763_f("OutputDelivered"));
            int fuelDelivered = Math.max(0, progress.func_74762_e("FuelDelivered"));
            if (progress.func_74767_n("Complete") && progress.func_74767_n("Notified")
                    && outputDelivered >= outputTotal && fuelDelivered >= fuelTotal) {
                continue;
            }
            pending.add(entry.getKey());
        }
        return pending;
    }

    private static void rememberPendingRaidReceipts(UUID playerId, Set<String> pending) {
        if (playerId == null) {
            return;
        }
        // Marks the player ready even when nothing is pending, so an empty result is distinguished
        // from "never computed".
        RAID_RECEIPT_INDEX_READY.add(playerId);
        if (pending != null && !pending.isEmpty()) {
            // Stores a copy so later changes to the caller's set do not leak into the index.
            PENDING_RAID_RECEIPT_KEYS.put(playerId, new LinkedHashSet<>(pending));
        } else {
            PENDING_RAID_RECEIPT_KEYS.remove(playerId);
        }
    }

    private static void invalidatePendingRaidReceiptIndex(UUID playerId) {
        if (playerId == null) {
            return;
        }
        // Dropping both the ready mark and the keys forces the index for this player to be
        // rebuilt.
        RAID_RECEIPT_INDEX_READY.remove(playerId);
        PENDING_RAID_RECEIPT_KEYS.remove(playerId);
    }

    /**
     * On login, confirms or reassigns raid receipts addressed to this player depending on
     * whether the player still belongs to the capturing village.
     */
    private static void reconcileRaidRecipientsForLogin(ServerPlayerEntity player, MiningFacilityWorldData data,
            Map<String, CompoundNBT> receipts) {
        // Only runs on the server, because reassignment needs the server player list.
        if (!(player.field_70170_p instanceof ServerWorld)) {
            return;
        }
        ServerWorld world = (ServerWorld) player.field_70170_p;
        VillageMissionTypes.VillageId currentVillage = MiningFacilityVillageAccess.village(player);
        // When membership cannot be resolved, a village mismatch is not trusted enough to
        // disqualify the player.
        boolean membershipResolved = MiningFacilityVillageAccess.canResolveVillage(player);
        boolean changed = false;
        for (Map.Entry<String, CompoundNBT> entry : receipts.entrySet()) {
            CompoundNBT receipt = entry.getValue();
            // Invalid receipts are quarantined for every player, not only for receipts addressed
            // to this one.
            if (!MiningFacilityReceiptValidator.isValid(entry.getKey(), receipt)) {
                data.quarantineReceipt(entry.getKey());
                continue;
            }
            // Only unvalidated receipts whose Recipient is exactly this player are reconsidered.
            if (receipt.func_74767_n("RecipientValidated") || !receipt.func_186855_b("Recipient")
                    || !player.func_110124_au().equals(receipt.func_186857_a("Recipient"))) {
                continue;
            }
            CompoundNBT progress = player.getPersistentData().func_74775_l("IceeRamenFacilityRaidLootProgress")
                    .func_74775_l(entry.getKey());
            // Any sign of earlier delivery (notified, or any output or fuel handed out) keeps the
            // player as recipient even if they have since left the village.
            boolean previouslyClaimed = progress.func_74767_n("Notified")
                    || progress.func_74763_f("OutputDelivered") > 0L || progress.func_74762_e("FuelDelivered") > 0;
            VillageMissionTypes.VillageId captureVillage =
                    VillageMissionTypes.VillageId.parse(receipt.func_74779_i("CapturingVillage"));
            // If nothing was claimed and the village is unknown or differs, the receipt is
            // reassigned only when both the player's membership and the capture village are known;
            // otherwise it is left untouched for a later login.
            if (!previouslyClaimed && (captureVillage == null || currentVillage != captureVillage)) {
                if (membershipResolved && captureVillage != null) {
                    disqualifyRaidRecipient(receipt, player.func_110124_au());
                    UUID replacement = selectPreparedRaidRecipient(world, receipt, captureVillage);
                    if (replacement == null) {
                        // With no eligible replacement, the recipient is removed and the receipt
                        // stays unvalidated.
                        receipt.func_82580_o("Recipient");
                        receipt.func_74757_a("RecipientValidated", false);
                    } else {
                        receipt.func_186854_a("Recipient", replacement);
                        if (!replacement.equals(player.func_110124_au())) {
                            // The new recipient's cached pending index is stale now, so it is
                            // cleared to be rebuilt.
                            invalidatePendingRaidReceiptIndex(replacement);
                        }
                        ServerPlayerEntity onlineReplacement = world.func_73046_m().func_184103_al()
                                .func_177451_a(replacement);
                        // A replacement is validated immediately only if online and in the
                        // capturing village; an offline replacement is validated at its own login.
                        receipt.func_74757_a("RecipientValidated",
                                onlineReplacement != null
                                        && MiningFacilityVillageAccess.village(onlineReplacement) == captureVillage);
                    }
                    data.putReceipt(entry.getKey(), receipt);
                    changed = true;
                }
                continue;
            }
            // Reached when the player claimed earlier or is still in the capturing village.
            receipt.func_74757_a("RecipientValidated", true);
            data.putReceipt(entry.getKey(), receipt);
            changed = true;
        }
        if (changed) {
            // The world data storage call runs once, and only when at least one receipt was
            // rewritten.
            world.func_217481_x().func_212775_b();
        }
    }

    /**
     * Chooses the next loot candidate, falling back to the capture initiator, skipping
     * anyone disqualified or known to be outside the capturing village.
     */
    @Nullable
    private static UUID selectPreparedRaidRecipient(ServerWorld world, CompoundNBT receipt,
            VillageMissionTypes.VillageId captureVillage) {
        // The local disqualified set is kept in step with the receipt so a candidate rejected in
        // this loop is not reconsidered by the initiator fallback.
        Set<UUID> disqualified = raidDisqualifiedRecipients(receipt);
        // Candidates are read in stored order, which encodeRaidLootCandidates sorts by damage
        // descending, so the highest contributor is tried first.
        ListNBT candidates = receipt.func_150295_c("LootCandidates", 10);
        for (int index = 0; index < candidates.size(); index++) {
            CompoundNBT candidate = candidates.func_150305_b(index);
            UUID playerId = readUuid(candidate, "Player");
            if (playerId == null || disqualified.contains(playerId)) {
                continue;
            }
            ServerPlayerEntity online = world.func_73046_m().func_184103_al().func_177451_a(playerId);
            // An offline candidate is chosen at once because its village cannot be checked now.
            if (online == null) {
                return playerId;
            }
            VillageMissionTypes.VillageId onlineVillage = MiningFacilityVillageAccess.village(online);
            // An online candidate whose village cannot be resolved is also accepted instead of
            // being disqualified.
            if (onlineVillage == captureVillage || !MiningFacilityVillageAccess.canResolveVillage(online)) {
                return playerId;
            }
            // Disqualification is written to the receipt itself, so it persists once the caller
            // stores the receipt.
            disqualifyRaidRecipient(receipt, playerId);
            disqualified.add(playerId);
        }
        UUID initiator = readUuid(receipt, "CaptureInitiator");
        // With no usable candidate and no eligible initiator, null tells the caller to clear the
        // recipient.
        if (initiator == null || disqualified.contains(initiator)) {
            return null;
        }
        ServerPlayerEntity onlineInitiator = world.func_73046_m().func_184103_al().func_177451_a(initiator);
        if (onlineInitiator == null) {
            return initiator;
        }
        VillageMissionTypes.VillageId initiatorVillage = MiningFacilityVillageAccess.village(onlineInitiator);
        // The initiator is rejected only when its village is known and differs; this also adds the
        // initiator to the receipt's disqualified list.
        if (initiatorVillage != captureVillage && MiningFacilityVillageAccess.canResolveVillage(onlineInitiator)) {
            disqualifyRaidRecipient(receipt, initiator);
            return null;
        }
        return initiator;
    }

    /** Encodes loot contributors ordered by damage descending, then by player id. */
    private static ListNBT encodeRaidLootCandidates(MiningFacilityDomainState state) {
        List<Map.Entry<UUID, Double>> candidates = new ArrayList<>(state.getLootContributions().snapshot().entrySet());
        Collections.sort(candidates, new Comparator<Map.Entry<UUID, Double>>() {
            @Override
            public int compare(Map.Entry<UUID, Double> left, Map.Entry<UUID, Double> right) {
                // Arguments are swapped so higher damage sorts first; equal damage falls back to
                // UUID order so the result is deterministic. Example: A 12.5, B 30, C 12.5 encodes
                // as B, then A and C in UUID order.
                int damage = Double.compare(right.getValue().doubleValue(), left.getValue().doubleValue());
                return damage != 0 ? damage : left.getKey().compareTo(right.getKey());
            }
        });
        ListNBT encoded = new ListNBT();
        for (Map.Entry<UUID, Double> candidate : candidates) {
            CompoundNBT row = new CompoundNBT();
            row.func_186854_a("Player", candidate.getKey());
            row.func_74780_a("Damage", candidate.getValue().doubleValue());
            encoded.add(row);
        }
        return encoded;
    }

    private static void disqualifyRaidRecipient(CompoundNBT receipt, UUID playerId) {
        if (receipt == null || playerId == null) {
            return;
        }
        Set<UUID> existing = raidDisqualifiedRecipients(receipt);
        // A player already listed leaves the receipt unchanged.
        if (!existing.add(playerId)) {
            return;
        }
        ListNBT encoded = new ListNBT();
        // The list is rewritten in sorted UUID order so the same set always encodes to the same
        // tag.
        List<UUID> ordered = new ArrayList<>(existing);
        Collections.sort(ordered);
        for (UUID id : ordered) {
            encoded.add(StringNBT.func_229705_a_(id.toString()));
        }
        receipt.func_218657_a("DisqualifiedRecipients", encoded);
    }

    private static Set<UUID> raidDisqualifiedRecipients(CompoundNBT receipt) {
        Set<UUID> result = new HashSet<>();
        // Only string entries are read; strings that do not parse as UUIDs are dropped instead of
        // failing the whole list.
        ListNBT encoded = receipt.func_150295_c("DisqualifiedRecipients", 8);
        for (int index = 0; index < encoded.size(); index++) {
            try {
                result.add(UUID.fromString(encoded.func_150307_f(index)));
            } catch (IllegalArgumentException e) {
                // malformed entries are skipped
            }
        }
        return result;
    }

    @Nullable
    private static UUID readUuid(CompoundNBT nbt, String key) {
        try {
            // Any runtime exception while reading a malformed UUID tag is treated as absent.
            return nbt != null && nbt.func_186855_b(key) ? nbt.func_186857_a(key) : null;
        } catch (RuntimeException exception) {
            return null;
        }
    }

    /** Inserts up to {@code requested} items in stacks of 64 and returns how many were accepted. */
    private static long insertReceiptUnits(ServerPlayerEntity player, Item item, long requested) {
        // Negative requests insert nothing and return 0.
        long remaining = Math.max(0L, requested);
        long inserted = 0L;
        while (remaining > 0L) {
            // Offers at most 64 items per stack. Example: 150 requested offers 64, 64 and then 22;
            // if the second insert leaves 10 behind, 54 are counted, 32 remain, and the next offer
            // is 32.
            int offered = (int) Math.min(64L, remaining);
            ItemStack remainder = MiningFacilityInventory.insert(player, new ItemStack(item, offered));
            int accepted = offered - (remainder.func_190926_b() ? 0 : remainder.func_190916_E());
            // Stops as soon as an offer is refused completely, so the result can be below the
            // request when the inventory fills.
            if (accepted <= 0) {
                break;
            }
            inserted += accepted;
            remaining -= accepted;
        }
        return inserted;
    }

    private static boolean hasUpgradeMaterialDebit(ServerPlayerEntity player, String receiptKey, UUID facilityId,
            long upgradeEpoch, int sourceTier, int targetTier) {
        // Guard values match those of recordUpgradeMaterialDebit, so an identity that could never
        // be recorded reads as no debit.
        if (player == null || receiptKey == null || receiptKey.isEmpty() || facilityId == null || upgradeEpoch < 0L) {
            return false;
        }
        CompoundNBT markers = player.getPersistentData().func_74775_l("IceeRamenFacilityUpgradeMaterialDebits");
        if (!markers.func_150297_b(receiptKey, 10)) {
            return false;
        }
        CompoundNBT marker = markers.func_74775_l(receiptKey);
        // A marker counts only if every field is present with a numeric, string, byte or UUID tag
        // as expected and equals the arguments; a different epoch or tier pair for the same
        // receipt key reads as no debit.
        return marker.func_150297_b("MarkerSchema", 99) && marker.func_74762_e("MarkerSchema") == 1
                && marker.func_150297_b("ReceiptKey", 8) && receiptKey.equals(marker.func_74779_i("ReceiptKey"))
                && marker.func_150297_b("MaterialsDebited", 1) && marker.func_74767_n("MaterialsDebited")
                && marker.func_186855_b("Facility") && facilityId.equals(marker.func_186857_a("Facility"))
                && marker.func_150297_b("UpgradeEpoch", 99) && marker.func_74763_f("UpgradeEpoch") == upgradeEpoch
                && marker.func_150297_b("SourceTier", 99) && marker.func_74762_e("SourceTier") == sourceTier
                && marker.func_150297_b("TargetTier", 99) && marker.func_74762_e("TargetTier") == targetTier;
    }

    private static void recordUpgradeMaterialDebit(ServerPlayerEntity player, String receiptKey, UUID facilityId,
            long upgradeEpoch, int sourceTier, int targetTier) {
        if (player == null || receiptKey == null || receiptKey.isEmpty() || facilityId == null || upgradeEpoch < 0L) {
            // Unlike the lookup, an incomplete identity here is an error rather than a silent
            // no-op.
            throw new IllegalArgumentException("Facility upgrade material marker requires player and receipt identity.");
        }
        CompoundNBT markers = player.getPersistentData().func_74775_l("IceeRamenFacilityUpgradeMaterialDebits");
        CompoundNBT marker = new CompoundNBT();
        marker.func_74768_a("MarkerSchema", 1);
        marker.func_74778_a("ReceiptKey", receiptKey);
        marker.func_74757_a("MaterialsDebited", true);
        marker.func_186854_a("Facility", facilityId);
        marker.func_74772_a("UpgradeEpoch", upgradeEpoch);
        marker.func_74768_a("SourceTier", sourceTier);
        marker.func_74768_a("TargetTier", targetTier);
        // Replaces any earlier marker stored under the same receipt key.
        markers.func_218657_a(receiptKey, marker);
        // The markers compound is put back so it is attached to the player data even when the
        // lookup above had to create it.
        player.getPersistentData().func_218657_a("IceeRamenFacilityUpgradeMaterialDebits", markers);
    }

    private static boolean hasRepairMaterialDebit(ServerPlayerEntity player, String receiptKey, UUID facilityId,
            long repairGeneration, long tierEpoch, int tier) {
        // Same guards as recordRepairMaterialDebit, including a non-negative tier epoch.
        if (player == null || receiptKey == null || receiptKey.isEmpty() || facilityId == null
                || repairGeneration < 0L || tierEpoch < 0L) {
            return false;
        }
        CompoundNBT markers = player.getPersistentData().func_74775_l("IceeRamenFacilityRepairMaterialDebits");
        if (!markers.func_150297_b(receiptKey, 10)) {
            return false;
        }
        CompoundNBT marker = markers.func_74775_l(receiptKey);
        // Matches only when the schema is 1 and the receipt key, facility, repair generation, tier
        // epoch and tier all equal the arguments.
        return marker.func_150297_b("MarkerSchema", 99) && marker.func_74762_e("MarkerSchema") == 1
                && marker.func_150297_b("ReceiptKey", 8) && receiptKey.equals(marker.func_74779_i("ReceiptKey"))
                && marker.func_150297_b("MaterialsDebited", 1) && marker.func_74767_n("MaterialsDebited")
                && marker.func_186855_b("Facility") && facilityId.equals(marker.func_186857_a("Facility"))
                && marker.func_150297_b("RepairGeneration", 99)
                && marker.func_74763_f("RepairGeneration") == repairGeneration
                && marker.func_150297_b("TierEpoch", 99) && marker.func_74763_f("TierEpoch") == tierEpoch
                && marker.func_150297_b("Tier", 99) && marker.func_74762_e("Tier") == tier;
    }

    private static void recordRepairMaterialDebit(ServerPlayerEntity player, String receiptKey, UUID facilityId,
            long repairGeneration, long tierEpoch, int tier) {
        if (player == null || receiptKey == null || receiptKey.isEmpty() || facilityId == null
                || repairGeneration < 0L || tierEpoch < 0L) {
            throw new IllegalArgumentException("Facility repair material marker requires canonical receipt identity.");
        }
        // Markers are keyed by receipt key, one marker per receipt.
        CompoundNBT markers = player.getPersistentData().func_74775_l("IceeRamenFacilityRepairMaterialDebits");
        CompoundNBT marker = new CompoundNBT();
        marker.func_74768_a("MarkerSchema", 1);
        marker.func_74778_a("ReceiptKey", receiptKey);
        marker.func_74757_a("MaterialsDebited", true);
        marker.func_186854_a("Facility", facilityId);
        marker.func_74772_a("RepairGeneration", repairGeneration);
        marker.func_74772_a("TierEpoch", tierEpoch);
        marker.func_74768_a("Tier", tier);
        markers.func_218657_a(receiptKey, marker);
        // Put back for the same reason as in recordUpgradeMaterialDebit.
        player.getPersistentData().func_218657_a("IceeRamenFacilityRepairMaterialDebits", markers);
    }

    public static void copyPlayerReceiptState(PlayerEntity original, PlayerEntity replacement) {
        if (original == null || replacement == null) {
            return;
        }
        // Carries raid loot progress and both debit marker sets from one player entity to its
        // replacement, so deliveries and debits are not repeated.
        CompoundNBT source = original.getPersistentData();
        CompoundNBT target = replacement.getPersistentData();
        // Each compound is copied only when present; the replacement keeps its own value for any
        // compound the original lacks.
        if (source.func_150297_b("IceeRamenFacilityRaidLootProgress", 10)) {
            target.func_218657_a("IceeRamenFacilityRaidLootProgress",
                    source.func_74775_l("IceeRamenFacilityRaidLootProgress").func_74737_b());
        }
        if (source.func_150297_b("IceeRamenFacilityUpgradeMaterialDebits", 10)) {
            target.func_218657_a("IceeRamenFacilityUpgradeMaterialDebits",
                    source.func_74775_l("IceeRamenFacilityUpgradeMaterialDebits").func_74737_b());
        }
        if (source.func_150297_b("IceeRamenFacilityRepairMaterialDebits", 10)) {
            target.func_218657_a("IceeRamenFacilityRepairMaterialDebits",
                    source.func_74775_l("IceeRamenFacilityRepairMaterialDebits").func_74737_b());
        }
    }

    public static void reject(ServerPlayerEntity player, @Nullable UUID facilityId, String message) {
        deny(player, facilityId, message);
    }

    @Nullable
    public static MiningFacilityTileEntity resolveInteractionTarget(World world, PlayerEntity player) {
        // Dead or spectating players, and players in another world, get no target.
        if (world == null || player == null || player.field_70170_p != world || !player.func_70089_S()
                || player.func_175149_v()) {
            return null;
        }
        MiningFacilityTileEntity best = null;
        boolean bestDirectHit = false;
        double bestDistance = Double.POSITIVE_INFINITY;
        Vector3d eye = player.func_174824_e(1.0F);
        // On the client there is no world data, so the index checks below are skipped.
        MiningFacilityWorldData serverData = world instanceof ServerWorld
                ? MiningFacilityWorldData.get((ServerWorld) world)
                : null;
        // A quarantined world data store disables all facility interaction on the server.
        if (serverData != null && serverData.isQuarantined()) {
            return null;
        }
        for (MiningFacilityTileEntity tile : loadedFacilityRootsNear(world, player.func_233580_cy_())) {
            // Skips facilities that are quarantined, not initialized, without an id, or loaded in
            // another world.
            if (tile.isQuarantined()
                    || !tile.isInitialized()
                    || tile.getFacilityId() == null
                    || tile.func_145831_w() != world) {
                continue;
            }
            MiningFacilityResource resource = tile.getResource();
            if (resource == null
                    || serverData != null && !indexMatchesTile(serverData.get(tile.getFacilityId()), tile)
                    || !MiningFacilityFootprint.canInteractFrom(
                    resource, tile.func_174877_v(), tile.getFacing(), player.func_174813_aQ())) {
                continue;
            }
            Vector3d directTarget =
                    directInteractionTarget(world, player, tile, eye);
            boolean directHit = directTarget != null;
            // Facilities hit directly by the look ray always qualify; others need line of sight
            // from the eye.
            if (!directHit
                    && !hasFacilityLineOfSight(world, player, tile, eye)) {
                continue;
            }
            // Squared distance from the eye to the interaction bounds is passed to the ranking
            // below.
            double distance = MiningFacilityFootprint.distanceSquaredToBounds(
                    MiningFacilityFootprint.interactionBounds(
                            resource, tile.func_174877_v(), tile.getFacing()), eye);
            // MiningFacilityInteractionTargeting.compare decides the ranking; a result of zero or
            // more keeps the current best, so on a full tie the tile seen first wins.
            if (best != null && MiningFacilityInteractionTargeting.compare(
                    directHit, distance, tile.func_174877_v(), tile.getFacilityId(),
                    bestDirectHit, bestDistance, best.func_174877_v(), best.getFacilityId()) >= 0) {
                continue;
            }
            best = tile;
            bestDirectHit = directHit;
            bestDistance = distance;
        }
        return best;
    }
}
