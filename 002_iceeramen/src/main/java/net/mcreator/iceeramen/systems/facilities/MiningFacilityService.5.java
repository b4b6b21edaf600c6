package net.mcreator.iceeramen.systems.facilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;
import net.mcreator.iceeramen.config.StormsteelFacilityConfig;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionTypes;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.nbt.StringNBT;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.common.util.Constants;

/**
 * Both static collections live only in memory and are keyed by player UUID. They are rebuilt from
 * world data and player persistent data, which remain the source of truth.
 */
public final class MiningFacilityService {
    private static final Map<UUID, Set<String>> PENDING_RAID_RECEIPT_KEYS = new HashMap<>();
    /**
     * Players whose pending index was built by a full replacement; a merge alone never adds a
     * player here.
     */
    private static final Set<UUID> RAID_RECEIPT_INDEX_READY = new HashSet<>();

    /**
     * With replacePendingIndex the index is rebuilt from the selection and the player is marked
     * ready. Otherwise only keys present in receipts are added or removed, and keys outside it
     * keep their current state.
     */
    private static void updatePendingRaidReceipts(UUID playerId, Map<String, CompoundNBT> receipts, CompoundNBT progressRoot, boolean replacePendingIndex) {
        Set<String> selected = selectPendingRaidReceiptKeys(receipts, progressRoot);
        if (replacePendingIndex) {
            rememberPendingRaidReceipts(playerId, selected);
            return;
        }
        Set<String> index = PENDING_RAID_RECEIPT_KEYS.get(playerId);
        if (index == null) index = new LinkedHashSet<>();
        for (String receiptKey : receipts.keySet()) {
            if (selected.contains(receiptKey)) index.add(receiptKey);
            else index.remove(receiptKey);
        }
        // An empty index is removed, so a missing entry and an empty set mean the same thing.
        if (index.isEmpty()) PENDING_RAID_RECEIPT_KEYS.remove(playerId);
        else PENDING_RAID_RECEIPT_KEYS.put(playerId, index);
    }

    /**
     * Only keys with the facility_raid: prefix are returned, in index order. Keys whose stored
     * receipt is gone or now names another recipient are skipped, not removed.
     */
    private static Map<String, CompoundNBT> pendingRaidReceipts(MiningFacilityWorldData data, UUID playerId) {
        Set<String> pending = PENDING_RAID_RECEIPT_KEYS.get(playerId);
        if (pending == null || pending.isEmpty()) return Collections.emptyMap();
        Map<String, CompoundNBT> result = new LinkedHashMap<>();
        for (String receiptKey : pending) {
            if (receiptKey == null || !receiptKey.startsWith("facility_raid:")) continue;
            CompoundNBT receipt = data.receipt(receiptKey);
            // The index may be stale; the stored receipt decides who the recipient is.
            if (receipt == null || !receipt.func_186855_b("Recipient")
                    || !playerId.equals(receipt.func_186857_a("Recipient"))) continue;
            result.put(receiptKey, receipt);
        }
        return result;
    }

    static long raidReceiptBountyOutput(CompoundNBT receipt) {
        return Math.max(0L, receipt.func_74763_f("BountyOutput"));
    }

    /**
     * Each part is clamped at zero before adding. For example StolenOutput -5 and BountyOutput 12
     * give 12.
     */
    static long raidReceiptOutputTotal(CompoundNBT receipt) {
        return Math.max(0L, receipt.func_74763_f("StolenOutput")) + raidReceiptBountyOutput(receipt);
    }

    /**
     * Receipts not marked DomainResolved are left out entirely, not kept pending. A missing
     * progress entry reads as an empty compound, so the receipt stays pending. For example, output
     * 40/40 delivered but fuel 2/3 is still pending.
     */
    static Set<String> selectPendingRaidReceiptKeys(Map<String, CompoundNBT> receipts, CompoundNBT progressRoot) {
        Set<String> result = new LinkedHashSet<>();
        // A null progress root yields no pending keys at all, even for unvalidated receipts.
        if (receipts == null || receipts.isEmpty() || progressRoot == null) return result;
        for (Map.Entry<String, CompoundNBT> entry : receipts.entrySet()) {
            CompoundNBT receipt = entry.getValue(); 
            if (receipt == null
                    || !receipt.func_74767_n("DomainResolved")) continue;
            if (!receipt.func_74767_n("RecipientValidated")) {
                // Receipts whose recipient is not yet confirmed stay pending.
                result.add(entry.getKey());
                continue;
            }
            CompoundNBT progress = progressRoot.func_74775_l(entry.getKey());
            long outputTotal = raidReceiptOutputTotal(receipt); 
            int totalFuel = Math.max(0, receipt.func_74762_e("StolenFuel")); 
            long deliveredOutput = Math.max(0L, progress.func_74763_f("OutputDelivered"));
            int deliveredFuel = Math.max(0, progress.func_74762_e("FuelDelivered"));
            boolean notified = progress.func_74767_n("Complete") && progress.func_74767_n("Notified")
                    && deliveredOutput >= outputTotal && deliveredFuel >= totalFuel;
            // Only a completed, notified and fully delivered receipt leaves the pending set.
            if (!notified) result.add(entry.getKey());
        }
        return result;
    }

    private static void rememberPendingRaidReceipts(UUID playerId, Set<String> receiptKeys) {
        if (playerId == null) return;
        RAID_RECEIPT_INDEX_READY.add(playerId);
        // The set is copied, so later changes to the caller's set do not reach the index. The
        // player is marked ready even when nothing is pending.
        if (receiptKeys == null || receiptKeys.isEmpty()) PENDING_RAID_RECEIPT_KEYS.remove(playerId);
        else PENDING_RAID_RECEIPT_KEYS.put(playerId, new LinkedHashSet<>(receiptKeys));
    }

    private static void invalidatePendingRaidReceiptIndex(UUID playerId) {
        if (playerId == null) return;
        RAID_RECEIPT_INDEX_READY.remove(playerId);
        PENDING_RAID_RECEIPT_KEYS.remove(playerId);
    }

    /**
     * Returns false when the player is not in a server world or when a receipt write fails; true
     * once every receipt has been handled. Receipts that fail validation are quarantined and
     * skipped.
     */
    private static boolean reconcileRaidRecipientsForLogin(ServerPlayerEntity player,
                                                           MiningFacilityWorldData data,
                                                           Map<String, CompoundNBT> receipts) {
        if (!(player.field_70170_p instanceof ServerWorld)) return false;
        ServerWorld world = (ServerWorld) player.field_70170_p;
        VillageMissionTypes.VillageId currentVillage = MiningFacilityVillageAccess.village(player);
        boolean membershipResolved = MiningFacilityVillageAccess.canResolveVillage(player);
        for (Map.Entry<String, CompoundNBT> entry : receipts.entrySet()) {
            CompoundNBT receipt = entry.getValue();
            if (!MiningFacilityReceiptValidator.isValid(entry.getKey(), receipt)) {
                data.quarantineReceipt(entry.getKey());
                continue;
            }
            // Only unvalidated receipts that name this player as recipient are reconciled here.
            if (receipt.func_74767_n("RecipientValidated")
                    || !receipt.func_186855_b("Recipient")
                    || !player.func_110124_au().equals(receipt.func_186857_a("Recipient"))) continue;
            // The receipt is changed in place below, so this copy is what gets put back into the
            // world data if persisting fails.
            CompoundNBT previousImage = receipt.func_74737_b();
            CompoundNBT stored = player.getPersistentData()
                    .func_74775_l("IceeRamenFacilityRaidLootProgress")
                    .func_74775_l(entry.getKey());
            // Only persisted delivery progress exempts the player from the village check.
            boolean progressProtected = stored.func_74767_n("Notified")
                    || stored.func_74763_f("OutputDelivered") > 0L
                    || stored.func_74762_e("FuelDelivered") > 0;
            VillageMissionTypes.VillageId sourceVillage = VillageMissionTypes.VillageId.parse(
                    receipt.func_74779_i("CapturingVillage"));
            // A receipt with delivery progress on record keeps this player regardless of village.
            // Without progress, a missing or different capturing village leads to reassignment,
            // but only when both the player's membership and the source village are known.
            if (!progressProtected && (sourceVillage == null || currentVillage != sourceVillage)) {
                // Membership or source village unknown: leave the receipt unvalidated so a later
                // login can settle it, rather than disqualifying on incomplete information.
                if (!membershipResolved || sourceVillage == null) continue;
                // Disqualify the current player on the receipt, then pick a replacement recipient.
                disqualifyRaidRecipient(receipt, player.func_110124_au());
                UUID replacement = selectPreparedRaidRecipient(world, receipt, sourceVillage);
                if (replacement == null) {
                    receipt.func_82580_o("Recipient");
                    receipt.func_74757_a("RecipientValidated", false);
                } else {
                    receipt.func_186854_a("Recipient", replacement);
                    // The replacement's cached pending index no longer reflects who owns this
                    // receipt, so it is dropped for that player.
                    if (!replacement.equals(player.func_110124_au())) invalidatePendingRaidReceiptIndex(replacement);
                    ServerPlayerEntity replacementPlayer = world.func_73046_m().func_184103_al().func_177451_a(replacement);
                    // Validated only if the replacement is online now and in the capturing
                    // village. An offline replacement stays unvalidated until its own login runs
                    // this check.
                    receipt.func_74757_a("RecipientValidated", replacementPlayer != null
                            && MiningFacilityVillageAccess.village(replacementPlayer) == sourceVillage);
                }
                data.putReceipt(entry.getKey(), receipt);
                if (!persistFacilityReceipt(world, data, entry.getKey(), receipt, "raid_recipient_entitlement")) {
                    data.putReceipt(entry.getKey(), previousImage);
                    // Stops at the first failed write; receipts handled earlier in the loop stay
                    // persisted and validated.
                    return false;
                }
                continue;
            }
            // The player keeps the receipt: confirm the recipient.
            receipt.func_74757_a("RecipientValidated", true);
            data.putReceipt(entry.getKey(), receipt);
            if (!persistFacilityReceipt(world, data, entry.getKey(), receipt, "raid_recipient_entitlement")) {
                data.putReceipt(entry.getKey(), previousImage);
                return false;
            }
        }
        return true;
    }

    /**
     * Candidates are tried in stored list order, then the capture initiator. An offline candidate
     * is accepted without a village check, and so is an online one whose village cannot be
     * resolved. Online candidates in another village are added to the receipt's disqualified list,
     * so the caller must persist the receipt. Returns null when nobody qualifies.
     */
    @Nullable
    private static UUID selectPreparedRaidRecipient(ServerWorld world,
                                                    CompoundNBT receipt,
                                                    VillageMissionTypes.VillageId capturingVillage) {
        // Only the prepared loot candidates and the capture initiator are considered.
        Set<UUID> disqualified = raidDisqualifiedRecipients(receipt);
        ListNBT candidates = receipt.func_150295_c("LootCandidates", Constants.NBT.TAG_COMPOUND);
        for (int index = 0; index < candidates.size(); index++) {
            CompoundNBT candidate = candidates.func_150305_b(index);
            UUID playerId = readUuid(candidate, "Player");
            if (playerId == null || disqualified.contains(playerId)) continue;
            ServerPlayerEntity online = world.func_73046_m().func_184103_al().func_177451_a(playerId);
            if (online == null) return playerId;
            // A candidate whose village cannot be resolved is still accepted.
            VillageMissionTypes.VillageId currentVillage = MiningFacilityVillageAccess.village(online);
            if (currentVillage == capturingVillage || !MiningFacilityVillageAccess.canResolveVillage(online))
                return playerId;
            // The candidate is in another village: exclude it and try the next one.
            disqualifyRaidRecipient(receipt, playerId); disqualified.add(playerId);
        }
        UUID initiator = readUuid(receipt, "CaptureInitiator");
        if (initiator != null && !disqualified.contains(initiator)) {
            ServerPlayerEntity online = world.func_73046_m().func_184103_al().func_177451_a(initiator);
            if (online == null) return initiator;
            VillageMissionTypes.VillageId currentVillage = MiningFacilityVillageAccess.village(online);
            if (currentVillage == capturingVillage || !MiningFacilityVillageAccess.canResolveVillage(online))
                return initiator;
            disqualifyRaidRecipient(receipt, initiator);
        }
        return null;
    }

    private static ListNBT encodeRaidLootCandidates(ServerWorld world, MiningFacilityDomainState domain) {
        List<Map.Entry<UUID, Double>> entries =
                new ArrayList<>(domain.getLootContributions().snapshot().entrySet());
        // Highest damage first, with ties broken by UUID so the order does not depend on map
        // iteration. For example A=30, B=50, C=30 gives B, then A and C in UUID order.
        Collections.sort(entries, new Comparator<Map.Entry<UUID, Double>>() {
            @Override
            public int compare(Map.Entry<UUID, Double> left, Map.Entry<UUID, Double> right) {
                int damage = Double.compare(right.getValue(), left.getValue());
                return damage != 0 ? damage : left.getKey().compareTo(right.getKey());
            }
        });
        ListNBT result = new ListNBT();
        for (Map.Entry<UUID, Double> entry : entries) {
            if (!isStormsteelRaidParticipationEligible(world, domain, entry.getKey())) continue;
            CompoundNBT candidate = new CompoundNBT();
            candidate.func_186854_a("Player", entry.getKey());
            candidate.func_74780_a("Damage", entry.getValue());
            result.add(candidate);
        }
        return result;
    }

    private static boolean isStormsteelRaidParticipationEligible(ServerWorld world,
                                                                 MiningFacilityDomainState domain,
                                                                 UUID playerId) {
        // Non-stormsteel domains, or a null domain, apply no participation filter: every
        // contributor is eligible.
        if (domain == null || domain.getResource() != MiningFacilityResource.STORMSTEEL) return true;
        if (world == null || playerId == null) return false;
        StormsteelFacilityWorldData.AutomationState state = StormsteelFacilityWorldData.get(world).get(domain.getFacilityId());
        // Without automation state nobody is eligible.
        if (state == null) return false;
        StormsteelFacilityConfig.Snapshot config = StormsteelFacilityConfig.snapshot();
        // The damage threshold is a percentage of maximum health, floored at 1. For example 400
        // health at 5% needs 20 damage; 10 health at 5% would be 0.5 and becomes 1.
        double minimumDamage = Math.max(1.0D, domain.getMaximumHealth()
                * (config.getMinimumRewardDamagePercent() / 100.0D));
        return state.isRewardEligible(
                playerId, world.func_82737_E(), minimumDamage,
                config.getMinimumRewardParticipationTicks(),
                config.getSustainedRewardParticipationTicks(),
                config.getMinimumRewardHits());
    }

    private static void disqualifyRaidRecipient(CompoundNBT receipt, UUID playerId) {
        if (receipt == null || playerId == null) return;
        Set<UUID> disqualified = raidDisqualifiedRecipients(receipt);
        // Already listed: the stored list is left untouched.
        if (!disqualified.add(playerId)) return;
        ListNBT disqualifiedList = new ListNBT();
        // Sorted so the stored list has a stable order. Rewriting from the parsed set also drops
        // malformed entries that were in the old list.
        List<UUID> sorted = new ArrayList<>(disqualified); Collections.sort(sorted);
        for (UUID disqualifiedPlayer : sorted) {
            disqualifiedList.add(StringNBT.func_229705_a_(disqualifiedPlayer.toString()));
        }
        receipt.func_218657_a("DisqualifiedRecipients", disqualifiedList);
    }

    private static Set<UUID> raidDisqualifiedRecipients(CompoundNBT receipt) {
        Set<UUID> result = new HashSet<>();
        // Only string entries are read; unparseable UUID strings are skipped one by one.
        ListNBT values = receipt.func_150295_c("DisqualifiedRecipients", Constants.NBT.TAG_STRING);
        for (int index = 0; index < values.size(); index++) {
            try { result.add(UUID.fromString(values.func_150307_f(index))); }
            catch (IllegalArgumentException ignored) {
                // Skip malformed entries and keep the valid ones.
            }
        }
        return result;
    }

    @Nullable
    private static UUID readUuid(CompoundNBT nbt, String key) {
        // A malformed or absent UUID yields null instead of an exception, so callers can simply
        // skip the entry.
        try {
            return nbt != null && nbt.func_186855_b(key) ? nbt.func_186857_a(key) : null;
        } catch (RuntimeException malformed) {
            return null;
        }
    }

    /**
     * Inserts at most 64 units per call and stops as soon as a batch inserts nothing, so a full
     * inventory ends the loop. Returns the units actually inserted, which may be fewer than asked.
     * For example 150 units are requested as 64, 64, 22.
     */
    private static long insertReceiptUnits(ServerPlayerEntity player, Item item, long units) {
        long remaining = Math.max(0L, units);
        long inserted = 0L;
        while (remaining > 0L) {
            int maxPerStack = 64;
            int requested = (int) Math.min(maxPerStack, remaining);
            ItemStack remainder = MiningFacilityInventory.insert(player, new ItemStack(item, requested));
            int insertedInBatch = requested - (remainder.func_190926_b() ? 0 : remainder.func_190916_E());
            if (insertedInBatch <= 0) break;
            inserted += insertedInBatch;
            remaining -= insertedInBatch;
        }
        return inserted;
    }

    // The marker is scoped to one upgrade receipt and upgrade epoch, not only to a tier number. The complete
    // identity must match before the materials are treated as already paid.
    private static boolean hasUpgradeMaterialDebit(
            ServerPlayerEntity player,
            String receiptKey,
            UUID facilityId,
            long operationGeneration,
            int sourceTier,
            int targetTier
    ) {
        // Invalid identity reports "not debited" here, while the matching record method throws on
        // the same input.
        if (player == null || receiptKey == null || receiptKey.isEmpty() || facilityId == null
                || operationGeneration < 0L) return false;
        CompoundNBT roots = player.getPersistentData().func_74775_l(
                "IceeRamenFacilityUpgradeMaterialDebits");
        if (!roots.func_150297_b(receiptKey, Constants.NBT.TAG_COMPOUND)) return false;
        CompoundNBT marker = roots.func_74775_l(receiptKey);
        // The type checks matter because numeric reads of a missing key return 0. Without them, an
        // absent tier or epoch would match tier 0 or epoch 0.
        return marker.func_150297_b(
                "MarkerSchema",
                Constants.NBT.TAG_ANY_NUMERIC)
                && marker.func_74762_e("MarkerSchema")
                == 1
                && marker.func_150297_b("ReceiptKey", Constants.NBT.TAG_STRING)
                && receiptKey.equals(marker.func_74779_i("ReceiptKey"))
                && marker.func_150297_b("MaterialsDebited", Constants.NBT.TAG_BYTE)
                && marker.func_74767_n("MaterialsDebited")
                && marker.func_186855_b("Facility")
                && facilityId.equals(marker.func_186857_a("Facility"))
                && marker.func_150297_b("UpgradeEpoch", Constants.NBT.TAG_ANY_NUMERIC)
                && marker.func_74763_f("UpgradeEpoch") == operationGeneration
                && marker.func_150297_b("SourceTier", Constants.NBT.TAG_ANY_NUMERIC)
                && marker.func_74762_e("SourceTier") == sourceTier
                && marker.func_150297_b("TargetTier", Constants.NBT.TAG_ANY_NUMERIC)
                && marker.func_74762_e("TargetTier") == targetTier;
    }

    private static void recordUpgradeMaterialDebit(ServerPlayerEntity player,
            String receiptKey,
            UUID facilityId,
            long operationGeneration,
            int sourceTier,
            int targetTier) {
        if (player == null || receiptKey == null || receiptKey.isEmpty() || facilityId == null
                || operationGeneration < 0L)
            throw new IllegalArgumentException("Facility upgrade material marker requires player and receipt identity.");
        CompoundNBT roots = player.getPersistentData().func_74775_l(
                "IceeRamenFacilityUpgradeMaterialDebits");
        CompoundNBT marker = new CompoundNBT();
        marker.func_74768_a("MarkerSchema",
                1);
        marker.func_74778_a("ReceiptKey", receiptKey);
        marker.func_74757_a("MaterialsDebited", true);
        marker.func_186854_a("Facility", facilityId);
        marker.func_74772_a("UpgradeEpoch", operationGeneration);
        marker.func_74768_a("SourceTier", sourceTier);
        marker.func_74768_a("TargetTier", targetTier);
        // Replaces any earlier marker under the same receipt key.
        roots.func_218657_a(receiptKey, marker);
        // Written back because the compound read above is not attached to the player data when the
        // key was absent. Without this, the first marker would be lost.
        player.getPersistentData().func_218657_a(
                "IceeRamenFacilityUpgradeMaterialDebits", roots);
    }

    // The repair marker binds the repair generation, the tier epoch and the tier; all of them must match.
    private static boolean hasRepairMaterialDebit(ServerPlayerEntity player, String receiptKey,
            UUID facilityId, long repairGeneration, long tierGeneration, int targetTier) {
        // All of the repair generation, the tier epoch and the tier must match the caller's
        // values; a marker left from another repair or tier is ignored.
        if (player == null || receiptKey == null || receiptKey.isEmpty() || facilityId == null
                || repairGeneration < 0L || tierGeneration < 0L) return false;
        CompoundNBT roots = player.getPersistentData().func_74775_l("IceeRamenFacilityRepairMaterialDebits");
        if (!roots.func_150297_b(receiptKey, Constants.NBT.TAG_COMPOUND)) return false;
        CompoundNBT marker = roots.func_74775_l(receiptKey);
        return marker.func_150297_b("MarkerSchema", Constants.NBT.TAG_ANY_NUMERIC)
                && marker.func_74762_e("MarkerSchema")
                == 1
                && marker.func_150297_b("ReceiptKey", Constants.NBT.TAG_STRING)
                && receiptKey.equals(marker.func_74779_i("ReceiptKey"))
                && marker.func_150297_b("MaterialsDebited", Constants.NBT.TAG_BYTE)
                && marker.func_74767_n("MaterialsDebited")
                && marker.func_186855_b("Facility")
                && facilityId.equals(marker.func_186857_a("Facility"))
                && marker.func_150297_b("RepairGeneration", Constants.NBT.TAG_ANY_NUMERIC)
                && marker.func_74763_f("RepairGeneration") == repairGeneration
                && marker.func_150297_b("TierEpoch", Constants.NBT.TAG_ANY_NUMERIC)
                && marker.func_74763_f("TierEpoch") == tierGeneration
                && marker.func_150297_b("Tier", Constants.NBT.TAG_ANY_NUMERIC)
                && marker.func_74762_e("Tier") == targetTier;
    }

    private static void recordRepairMaterialDebit(ServerPlayerEntity player, String receiptKey,
            UUID facilityId, long repairGeneration, long tierGeneration, int tier) {
        if (player == null || receiptKey == null || receiptKey.isEmpty() || facilityId == null
                || repairGeneration < 0L || tierGeneration < 0L) {
            throw new IllegalArgumentException("Facility repair material marker requires canonical receipt identity.");
        }
        CompoundNBT roots = player.getPersistentData().func_74775_l("IceeRamenFacilityRepairMaterialDebits");
        CompoundNBT marker = new CompoundNBT();
        marker.func_74768_a("MarkerSchema",
                1);
        marker.func_74778_a("ReceiptKey", receiptKey);
        marker.func_74757_a("MaterialsDebited", true);
        marker.func_186854_a("Facility", facilityId);
        marker.func_74772_a("RepairGeneration", repairGeneration);
        marker.func_74772_a("TierEpoch", tierGeneration);
        marker.func_74768_a("Tier", tier);
        roots.func_218657_a(receiptKey, marker);
        player.getPersistentData().func_218657_a("IceeRamenFacilityRepairMaterialDebits", roots);
    }

    /**
     * The marker counts only for the same receipt, facility, operation epoch and operation name.
     */
    private static boolean hasDefenseMaterialDebit(ServerPlayerEntity player, String receiptKey,
            UUID facilityId, long operationEpoch, String operation) {
        if (player == null || receiptKey == null || receiptKey.isEmpty() || facilityId == null
                || operationEpoch < 0L || operation == null || operation.isEmpty()) return false;
        CompoundNBT markers = player.getPersistentData().func_74775_l(
                "IceeRamenFacilityDefenseMaterialDebits");
        if (!markers.func_150297_b(receiptKey, Constants.NBT.TAG_COMPOUND)) return false;
        CompoundNBT marker = markers.func_74775_l(receiptKey);
        return marker.func_150297_b("MarkerSchema", 99) && marker.func_74762_e("MarkerSchema") == 1
                && receiptKey.equals(marker.func_74779_i("ReceiptKey"))
                && marker.func_74767_n("MaterialsDebited")
                && marker.func_186855_b("Facility") && facilityId.equals(marker.func_186857_a("Facility"))
                && marker.func_74763_f("OperationEpoch") == operationEpoch
                && operation.equals(marker.func_74779_i("Operation"));
    }

    /**
     * Overwrites any previous defense marker stored under this receipt key.
     */
    private static void recordDefenseMaterialDebit(ServerPlayerEntity player, String receiptKey,
            UUID facilityId, long operationEpoch, String operation) {
        if (player == null || receiptKey == null || receiptKey.isEmpty() || facilityId == null
                || operationEpoch < 0L || operation == null || operation.isEmpty()) {
            throw new IllegalArgumentException("Facility defense material marker requires canonical identity.");
        }
        CompoundNBT markers = player.getPersistentData().func_74775_l(
                "IceeRamenFacilityDefenseMaterialDebits");
        CompoundNBT marker = new CompoundNBT();
        marker.func_74768_a("MarkerSchema", 1);
        marker.func_74778_a("ReceiptKey", receiptKey);
        marker.func_74757_a("MaterialsDebited", true);
        marker.func_186854_a("Facility", facilityId);
        marker.func_74772_a("OperationEpoch", operationEpoch);
        marker.func_74778_a("Operation", operation);
        markers.func_218657_a(receiptKey, marker);
        player.getPersistentData().func_218657_a("IceeRamenFacilityDefenseMaterialDebits", markers);
    }

    private static boolean persistFacilityReceipt(
            ServerWorld world,
            MiningFacilityWorldData data,
            String receiptKey,
            @Nullable CompoundNBT expectedReceipt,
            String stage
    ) {
        // A null image is how retirement is expressed, so a null expected receipt is refused here
        // instead of retiring the receipt.
        if (expectedReceipt == null) return false;
        return persistFacilityReceiptImage(world, data, receiptKey, expectedReceipt, stage);
    }

    private static boolean persistFacilityReceiptRetirement(
            ServerWorld world,
            MiningFacilityWorldData data,
            String receiptKey,
            String stage
    ) {
        return persistFacilityReceiptImage(world, data, receiptKey, null, stage);
    }

}
