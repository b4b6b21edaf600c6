package net.mcreator.iceeramen.systems.pasture;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.config.FacilityDefenseConfig;
import net.mcreator.iceeramen.systems.facilities.MiningFacilityVillageAccess;
import net.mcreator.iceeramen.systems.facilities.VillageFacilityDamagePolicy;
import net.mcreator.iceeramen.systems.facilitydefense.FacilityDefenseActorControl;
import net.mcreator.iceeramen.systems.party.ShinobiPartyRelations;
import net.mcreator.iceeramen.systems.structures.StructureLifecycleAudit;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionTypes;
import net.minecraft.block.BlockState;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.item.Items;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;

public final class PastureService {
    /**
     * This is a per-thread flag. An unset value reads as false, and while it is true onRootRemoved
     * ignores root removals.
     */
    private static final ThreadLocal<Boolean> STRUCTURE_MUTATION = new ThreadLocal<>();
    /**
     * Sessions are keyed by player UUID, so each player has at most one session at a time.
     */
    private static final Map<UUID, InteractionSession> SESSIONS = new HashMap<>();
    private static final PastureHostileSessionIndex HOSTILE_SESSION_INDEX = new PastureHostileSessionIndex();
    private static final PasturePendingLootIndex PENDING_LOOT_INDEX = new PasturePendingLootIndex();

    private enum InteractionMode {
        FRIENDLY,
        ADMIN_PENDING,
        HOSTILE
    }

    private static PastureRaidEngine.CapturePresence capturePresence(
            ServerWorld world, PastureTileEntity tile, long now) {
        Map<String, UUID> channelers = new LinkedHashMap<>();
        Map<String, InteractionSession> selectedSessions = new LinkedHashMap<>();
        Set<String> hostiles = new LinkedHashSet<>();
        Set<String> presentAttemptHostiles = new LinkedHashSet<>();
        boolean defender = false;
        PastureRaidState raid = tile.state().getRaidState();
        String lockedVillage = raid.getLockedCaptureVillage();
        AxisAlignedBB area = PastureSceneGeometry.renderBounds(tile.func_174877_v(), tile.getFacing()).func_186662_g(6.0D);
        for (LivingEntity entity : world.func_175647_a(LivingEntity.class, area, candidate -> candidate.func_70089_S()
                && !(candidate instanceof PlayerEntity && ((PlayerEntity) candidate).func_175149_v()))) {
            // A defender sets the flag and is never also counted as a hostile.
            if (PastureOwnership.isDefender(entity, world, tile.state())) { defender = true; continue; }
            VillageMissionTypes.VillageId village = MiningFacilityVillageAccess.village(entity, world);
            // Entities with no village, or belonging to the owner's village, never count as
            // hostile.
            if (village == null || village == PastureOwnership.village(tile.state().getOwnerId())) continue;
            UUID responsiblePlayerId = ShinobiPartyRelations.resolveResponsiblePlayerId(entity, world);
            if (!VillageFacilityDamagePolicy.allowsDamage(world, responsiblePlayerId)) continue;
            hostiles.add(village.name());
            // Seeing the locked village is not enough to count as a present attempt. The entity's
            // responsible player must be the capture initiator or a defense participant, or the
            // entity must itself be a player with a fresh hostile session.
            if (lockedVillage != null && lockedVillage.equals(village.name()) && responsiblePlayerId != null
                    && (responsiblePlayerId.equals(raid.getCaptureInitiator())
                    || tile.state().getDefenseRuntimeState().hasParticipant(responsiblePlayerId)
                    || entity instanceof ServerPlayerEntity
                    && isFreshHostileDefenseSession((ServerPlayerEntity) entity, tile.getPastureId(), tile.func_174877_v(), lockedVillage, now))) {
                presentAttemptHostiles.add(lockedVillage);
            }
        }
        // Hostile sessions count only within 30 ticks of their last heartbeat, and only if their
        // player is live, is in this world and is inside the 6-block area.
        for (InteractionSession session : SESSIONS.values()) {
            if (session.mode != InteractionMode.HOSTILE || !session.pastureId.equals(tile.getPastureId())
                    || now - session.lastHeartbeatTick > 30L
                    || session.village == null) continue;
            ServerPlayerEntity player = world.func_73046_m().func_184103_al().func_177451_a(session.playerId);
            if (player == null || player.field_70170_p != world || !player.func_70089_S()
                    || player.func_175149_v()
                    || !VillageFacilityDamagePolicy.allowsDamage(world, player.func_110124_au())
                    || !area.func_72326_a(player.func_174813_aQ())) continue;
            String villageId = session.village.name();
            InteractionSession selected = selectedSessions.get(villageId);
            // Earliest start wins, and ties go to the lowest player UUID, so the chosen channeler
            // per village stays the same whatever order the HashMap yields sessions in.
            if (selected == null
                    || session.startTick < selected.startTick
                    || session.startTick == selected.startTick && session.playerId.compareTo(selected.playerId) < 0) {
                selectedSessions.put(villageId, session);
            }
            hostiles.add(villageId);
        }
        for (Map.Entry<String, InteractionSession> entry : selectedSessions.entrySet()) {
            channelers.put(entry.getKey(), entry.getValue().playerId);
        }
        presentAttemptHostiles.addAll(channelers.keySet());
        // Generic defender guards within engagement range also count as a present defender.
        if (!defender) {
            // The guard radius is the smaller of the defense and leash radii. A guard outside
            // either one does not count as present.
            double guardEngagement = Math.min(FacilityDefenseConfig.defenseRadiusBlocks(), FacilityDefenseConfig.leashRadiusBlocks());
            AxisAlignedBB guardArea = PastureSceneGeometry.renderBounds(tile.func_174877_v(), tile.getFacing())
                    .func_186662_g(guardEngagement);
            for (LivingEntity guard : world.func_175647_a(LivingEntity.class, guardArea, FacilityDefenseActorControl::isGenericDefender)) {
                if (PastureOwnership.isDefender(guard, world, tile.state())) { defender = true; break; }
            }
        }
        // This fallback runs only while capturing and only if the locked village was not admitted
        // in the 6-block scan. It searches the wider engagement area and stops at the first
        // admitted player.
        if (raid.getPhase() == PastureRaidPhase.CAPTURING && lockedVillage != null
                && !presentAttemptHostiles.contains(lockedVillage)) {
            double engagement = Math.min(FacilityDefenseConfig.defenseRadiusBlocks(),
                    FacilityDefenseConfig.leashRadiusBlocks());
            AxisAlignedBB engagementArea = PastureSceneGeometry
                    .renderBounds(tile.func_174877_v(), tile.getFacing()).func_186662_g(engagement);
            for (ServerPlayerEntity player : world.func_175647_a(ServerPlayerEntity.class,
                    engagementArea, candidate -> candidate.func_70089_S() && !candidate.func_175149_v())) {
                VillageMissionTypes.VillageId village = MiningFacilityVillageAccess.village(player, world);
                if (village == null || !lockedVillage.equals(village.name())
                        || !VillageFacilityDamagePolicy.allowsDamage(world, player.func_110124_au())) continue;
                UUID playerId = player.func_110124_au();
                boolean admitted = playerId.equals(raid.getCaptureInitiator())
                        || tile.state().getDefenseRuntimeState().hasParticipant(playerId)
                        || isFreshHostileDefenseSession(player, tile.getPastureId(), tile.func_174877_v(),
                        lockedVillage, now);
                if (admitted) {
                    hostiles.add(lockedVillage);
                    presentAttemptHostiles.add(lockedVillage);
                    break;
                }
            }
        }
        return new PastureRaidEngine.CapturePresence(channelers, hostiles, presentAttemptHostiles, defender);
    }

    private static boolean hasActiveHostileSession(UUID pastureId) {
        return HOSTILE_SESSION_INDEX.has(pastureId);
    }

    /**
     * This adds tile-level checks to the identity check. The tile must still resolve and not be
     * quarantined, the session must carry the tile's current interaction revision, and the session
     * village must not be the owner's village.
     */
    public static boolean isFreshHostileDefenseSession(
            @Nullable ServerPlayerEntity player, UUID pastureId, BlockPos root,
            String attackingVillageId, long now) {
        if (!isFreshHostileDefenseSessionIdentity(
                player, pastureId, root, attackingVillageId, now)) return false;
        // The identity check above has already required a non-null player whose world is a
        // ServerWorld.
        ServerWorld world = (ServerWorld) player.field_70170_p;
        PastureTileEntity tile = resolveTile(world, pastureId, root);
        if (tile == null || tile.isQuarantined()) return false;
        InteractionSession session = SESSIONS.get(player.func_110124_au());
        if (session == null
                || session.interactionRevision != tile.getInteractionRevision()) return false;
        VillageMissionTypes.VillageId ownerVillage = PastureOwnership.village(tile.state().getOwnerId());
        return session.village != ownerVillage;
    }

    /**
     * A session is fresh only within the same tick that `now` names, which must equal the world's
     * game time. The player must also be the exact instance the player list holds for that UUID,
     * and must still resolve to the session's village.
     */
    public static boolean isFreshHostileDefenseSessionIdentity(
            @Nullable ServerPlayerEntity player, UUID pastureId, BlockPos root,
            String attackingVillageId, long now) {
        if (player == null || pastureId == null || root == null || attackingVillageId == null
                || !(player.field_70170_p instanceof ServerWorld) || player.func_175149_v()
                || !player.func_70089_S()) return false;
        ServerWorld world = (ServerWorld) player.field_70170_p;
        if (!World.field_234918_g_.equals(world.func_234923_W_())
                || world.func_73046_m() == null
                || world.func_73046_m().func_184103_al()
                .func_177451_a(player.func_110124_au()) != player
                || now != world.func_82737_E()) return false;
        InteractionSession session = SESSIONS.get(player.func_110124_au());
        if (session == null || session.mode != InteractionMode.HOSTILE
                || !session.playerId.equals(player.func_110124_au())
                || !pastureId.equals(session.pastureId) || !root.equals(session.root)
                || session.village == null
                || !attackingVillageId.equals(session.village.name())
                || now < session.startTick || now < session.lastHeartbeatTick
                || now - session.lastHeartbeatTick > 30L) return false;
        VillageMissionTypes.VillageId currentVillage = MiningFacilityVillageAccess.village(player);
        return currentVillage != null && currentVillage == session.village;
    }

    private static PastureLivestockReconciler.Result reconcileLivestock(ServerWorld world, PastureTileEntity tile) {
        PastureDomainState state = tile.state();
        PastureBalance.TierStats stats = PastureBalance.stats(state.getTier());
        // No animals are kept while the pasture is reconstructing or destroyed at tier one.
        int cows = state.isAutoReconstructing() || state.isResolvedTierOneDestruction() ? 0
                : stats.animalCount(PastureSpecies.COW, state.getPrimarySpecies());
        int sheep = state.isAutoReconstructing() || state.isResolvedTierOneDestruction() ? 0
                : stats.animalCount(PastureSpecies.SHEEP, state.getPrimarySpecies());
        PastureLivestockReconciler.Result result = PastureLivestockReconciler.reconcile(world,
                state.getPastureId(), tile.func_174877_v(), tile.getFacing(), state.getLivestockGeneration(),
                cows, sheep, (species, serverWorld) -> species == PastureSpecies.COW
                ? new ManagedPastureCowEntity(PastureContent.MANAGED_COW, serverWorld)
                : new ManagedPastureSheepEntity(PastureContent.MANAGED_SHEEP, serverWorld));
        // The completion flag is recorded, so a partial reconciliation is visible to later ticks.
        tile.recordLivestockReconciliation(world.func_82737_E(), result.isComplete());
        return result;
    }

    private static void resolveRaidDestruction(ServerWorld world, PastureTileEntity tile) {
        // Pending defense purchases are settled first. If an upgrade is still unsettled,
        // destruction waits for a later call.
        reconcilePendingDefensePurchases(world, tile);
        if (hasUnsettledUpgrade(PastureWorldData.get(world), tile.state())) return;
        PastureDomainState state = tile.state();
        long generation = state.getRaidState().getRaidGeneration();
        String key = PastureWorldData.raidReceiptKey(state.getPastureId(), generation);
        PastureWorldData data = PastureWorldData.get(world);
        CompoundNBT receipt = data.receipt(key);
        if (receipt == null) {
            receipt = PastureReceiptValidator.stamp(new CompoundNBT(), "raid");
            receipt.func_186854_a("Pasture", state.getPastureId());
            receipt.func_74772_a("RaidGeneration", generation);
            receipt.func_74778_a("CapturingVillage", state.getRaidState().getCapturingVillage());
            receipt.func_186854_a("CaptureInitiator", state.getRaidState().getCaptureInitiator());
            receipt.func_218657_a("LootCandidates", encodeRaidLootCandidates(state));
            receipt.func_218657_a("DisqualifiedRecipients", new ListNBT());
            UUID recipient = state.getLootContributions().selectRecipient(
                    id -> isEligibleRaidLootRecipient(world, state, id),
                    state.getRaidState().getCaptureInitiator());
            if (recipient != null) receipt.func_186854_a("Recipient", recipient);
            VillageMissionTypes.VillageId capturing = VillageMissionTypes.VillageId.parse(state.getRaidState().getCapturingVillage());
            ServerPlayerEntity onlineRecipient = recipient == null ? null
                    : world.func_73046_m().func_184103_al().func_177451_a(recipient);
            // The recipient is validated only if, at preparation time, they are online and resolve
            // to the capturing village. An offline recipient leaves this false, and
            // queueValidatedRaidReceipt then never queues loot.
            receipt.func_74757_a("RecipientValidated", onlineRecipient != null && capturing != null
                    && MiningFacilityVillageAccess.canResolveVillage(onlineRecipient)
                    && MiningFacilityVillageAccess.village(onlineRecipient) == capturing);
            // Stores are snapshotted here because resolveDestruction below empties or lowers them,
            // and the loot has to match the amounts held before the raid.
            receipt.func_74772_a("Leather", state.getProductionState().getStoredLeather());
            receipt.func_74772_a("Wool", state.getProductionState().getStoredWool());
            receipt.func_74768_a("Wheat", state.getProductionState().getUncommittedWheat());
            long bounty = PastureBalance.raidBountyPerProduct(state.getTier());
            receipt.func_74772_a("BountyLeather", bounty);
            receipt.func_74772_a("BountyWool", bounty);
            receipt.func_74768_a("SourceTier", state.getTier().getLevel());
            receipt.func_74757_a("DomainResolved", false);
            receipt.func_74757_a("OutboxQueued", false);
            receipt.func_74778_a("Status", "prepared");
            data.putReceipt(key, receipt);
            // A prepared receipt must be durable before any domain change. If persisting fails,
            // nothing is destroyed, and a later call reuses whatever receipt is stored under this
            // generation's key.
            if (!persistAndVerifyPastureData(world, data, "raid_prepared")) return;
        }
        PastureRaidEngine.DestructionResult result = PastureRaidEngine.resolveDestruction(
                state, generation, world.func_82737_E());
        // A replay still runs the steps below so that a receipt left unresolved by an earlier
        // failed persist gets finished. Only the notice is sent just on first application.
        if (!result.isApplied() && !result.isReplay()) return;
        if (result.isApplied()) {
            sendTransitionNotice(world, tile, "pasture_destroyed",
                    result.getSourceTier().hasPreviousTier() ? "Pasture Downgraded" : "Pasture Destroyed",
                    result.isAutomaticReconstructionScheduled()
                            ? result.getSourceTier().hasPreviousTier()
                                    ? "The pasture lost one tier and will repair automatically in twenty minutes."
                                    : "The pasture was destroyed. It will repair automatically in twenty minutes."
                            : result.isRemoved()
                            ? "The pasture was destroyed and its stored goods were stolen."
                            : "Raid damage lowered the pasture by one tier and cleared its stores.",
                    "danger", 180);
        }
        receipt.func_74757_a("DomainResolved", true);
        receipt.func_74778_a("Status", "resolved");
        persistIndexSnapshot(world, tile);
        queueValidatedRaidReceipt(data, key, receipt);
        // A failed persist returns before structure removal, livestock changes and live delivery.
        if (!persistAndVerifyPastureData(world, data, "raid_domain_resolved")) return;
        if (result.isRemoved()) {
            removeResolvedTierOne(world, tile, data);
        } else {
            reconcileLivestock(world, tile);
            tile.markStateChanged(true);
        }
        if (result.isAutomaticReconstructionScheduled()) {
            cancelPastureSessions(world.func_73046_m(), tile.getPastureId(),
                    "The destroyed pasture is awaiting automatic repair.");
            sendRaidCard(world, tile, false);
        }
        if (receipt.func_186855_b("Recipient") && receipt.func_74767_n("RecipientValidated")) {
            ServerPlayerEntity recipient = world.func_73046_m().func_184103_al()
                    .func_177451_a(receipt.func_186857_a("Recipient"));
            if (recipient != null) deliverLiveQueuedLoot(recipient, data, key, receipt);
        }
    }

    private static void queueValidatedRaidReceipt(
            PastureWorldData data, String key, CompoundNBT receipt) {
        // The stored receipt is read before putReceipt overwrites it, because the earlier
        // recipient is needed to drop a stale pending-loot index entry.
        CompoundNBT prior = data.receipt(key);
        UUID priorRecipient = prior != null && prior.func_186855_b("Recipient")
                ? prior.func_186857_a("Recipient") : null;
        // A receipt that is unresolved, unvalidated or without a recipient is marked unqueued. Its
        // status falls back to resolved or prepared, and no index entry is kept for it.
        if (!receipt.func_74767_n("DomainResolved")
                || !receipt.func_74767_n("RecipientValidated")
                || !receipt.func_186855_b("Recipient")) {
            receipt.func_74757_a("OutboxQueued", false);
            receipt.func_74778_a("Status", receipt.func_74767_n("DomainResolved")
                    ? "resolved" : "prepared");
            data.putReceipt(key, receipt);
            PENDING_LOOT_INDEX.remove(priorRecipient, key);
            return;
        }
        // OutboxQueued keeps replays from enqueueing the same loot twice. Once it is set, later
        // calls only refresh the status and the index.
        boolean newlyQueued = !receipt.func_74767_n("OutboxQueued");
        if (newlyQueued) {
            UUID recipient = receipt.func_186857_a("Recipient");
            enqueueUnits(data, recipient, Items.field_151116_aA,
                    PasturePendingLootIndex.totalLeather(receipt));
            enqueueUnits(data, recipient, Items.field_221603_aE,
                    PasturePendingLootIndex.totalWool(receipt));
            enqueueUnits(data, recipient, Items.field_151015_O, receipt.func_74762_e("Wheat"));
            receipt.func_74757_a("OutboxQueued", true);
        }
        receipt.func_74778_a("Status", "queued");
        data.putReceipt(key, receipt);
        UUID recipient = receipt.func_186857_a("Recipient");
        if (priorRecipient != null && !priorRecipient.equals(recipient)) {
            PENDING_LOOT_INDEX.remove(priorRecipient, key);
        }
        // Adding to the index is skipped only when the same recipient was already indexed and
        // nothing new was queued.
        if (newlyQueued || priorRecipient == null || !priorRecipient.equals(recipient)) {
            PENDING_LOOT_INDEX.add(recipient, key);
        }
    }

    private static long collectAll(ServerPlayerEntity player, PastureDomainState state) {
        PastureSpecies primary = state.getPrimarySpecies();
        if (primary == null) return 0L;
        // The primary species is collected first, and the other species then gets whatever space
        // is left.
        PastureSpecies secondary = primary == PastureSpecies.COW ? PastureSpecies.SHEEP : PastureSpecies.COW;
        long collected = collectSpecies(player, state, primary);
        collected += collectSpecies(player, state, secondary);
        return collected;
    }

    private static long collectSpecies(ServerPlayerEntity player, PastureDomainState state, PastureSpecies species) {
        Item item = species == PastureSpecies.COW ? Items.field_151116_aA : Items.field_221603_aE;
        // Only take as much output as the player's inventory can hold.
        long requested = Math.min(state.getProductionState().getStored(species), freeCapacity(player, item));
        if (requested <= 0L) return 0L;
        long amount = PastureProductionEngine.collectOutput(state, species, requested);
        insertItem(player, item, (int) amount);
        return amount;
    }

    private static int countItem(ServerPlayerEntity player, Item item) {
        int count = 0;
        for (ItemStack stack : player.field_71071_by.field_70462_a) {
            if (stack.func_77973_b() == item) count += stack.func_190916_E();
        }
        return count;
    }

    private static boolean removeItem(ServerPlayerEntity player, Item item, int amount) {
        // If the amount is negative or larger than what the player holds, this returns false
        // without touching the inventory.
        if (amount < 0 || countItem(player, item) < amount) return false;
        int remaining = amount;
        for (ItemStack stack : player.field_71071_by.field_70462_a) {
            if (stack.func_77973_b() != item) continue;
            int removed = Math.min(remaining, stack.func_190916_E());
            stack.func_190918_g(removed);
            remaining -= removed;
            if (remaining == 0) break;
        }
        player.field_71071_by.func_70296_d();
        return remaining == 0;
    }

    private static int freeCapacity(ServerPlayerEntity player, Item item) {
        long capacity = 0L;
        for (ItemStack stack : player.field_71071_by.field_70462_a) {
            // An empty slot counts as a full stack of the item. A matching stack counts its
            // remaining room. For example, with max 64, two empty slots and a stack of 40 give 64
            // + 64 + 24 = 152.
            if (stack.func_190926_b()) {
                capacity += (long) new ItemStack(item).func_77976_d();
                continue;
            }
            if (stack.func_77973_b() == item) {
                capacity += (long) Math.max(0, stack.func_77976_d() - stack.func_190916_E());
            }
        }
        // The total is capped at Integer.MAX_VALUE, so the int result cannot overflow.
        return (int) Math.min(2147483647L, capacity);
    }

    private static void insertItem(ServerPlayerEntity player, Item item, int amount) {
        // Anything that does not fit is dropped, and the return value is ignored.
        insertUnits(player, item, amount);
    }

    private static long insertUnits(ServerPlayerEntity player, Item item, long amount) {
        long remaining;
        int inserted;
        // Insert in stack-sized batches until the inventory stops accepting items.
        for (remaining = Math.max(0L, amount); remaining > 0L; remaining -= (long) inserted) {
            int batch = (int) Math.min(remaining, new ItemStack(item).func_77976_d());
            ItemStack stack = new ItemStack(item, batch);
            player.field_71071_by.func_70441_a(stack);
            // The inventory add shrinks the passed stack by what it accepted, so the remaining
            // count is the leftover.
            inserted = batch - stack.func_190916_E();
            if (inserted <= 0) break;
        }
        long totalInserted = amount - remaining;
        if (totalInserted > 0L) player.field_71071_by.func_70296_d();
        return totalInserted;
    }

    private static void appendUnits(List<ItemStack> target, Item item, long amount) {
        long remaining = Math.max(0L, amount);
        int max = new ItemStack(item).func_77976_d();
        int count;
        // The amount is split into full stacks plus a remainder. For example, 150 units with max
        // 64 become 64, 64 and 22. Zero or negative amounts add nothing.
        for (; remaining > 0L; remaining -= (long) count) {
            count = (int) Math.min(remaining, max);
            target.add(new ItemStack(item, count));
        }
    }

    private static void enqueueUnits(PastureWorldData data, UUID recipient, Item item, long amount) {
        List<ItemStack> stacks = new ArrayList<>();
        appendUnits(stacks, item, amount);
        for (ItemStack stack : stacks) {
            data.enqueueLoot(recipient, stack);
        }
    }

    public static void onRootRemoved(World world, BlockPos pos, BlockState oldState) {
        onRootRemoved(world, pos, oldState, null);
    }

    public static void onRootRemoved(World world, BlockPos pos, BlockState oldState, @Nullable BlockState newState) {
        if (world == null || world.field_72995_K || isStructureMutation()) return;
        if (!(world instanceof ServerWorld)) return;
        ServerWorld serverWorld = (ServerWorld) world;
        PastureWorldData data = PastureWorldData.get(serverWorld);
        PastureWorldData.PastureIndexEntry entry = data.findAt(pos);
        // Only the exact root position of an indexed pasture is handled. Other blocks of the
        // structure, and everything while world data is quarantined, are ignored.
        if (entry == null || !entry.rootPos.equals(pos) || data.isQuarantined()) return;
        // An unexpected root replacement is audited and the root is restored from the durable index.
        auditPasture(serverWorld, StructureLifecycleAudit.Event.ROOT_REPLACED,
                "unexpected_root_block_replacement", entry, null, Boolean.TRUE, Boolean.FALSE,
                "oldState=" + oldState + " newState=" + newState);
        // An audit entry is written both before and after the restore attempt, so a failed restore
        // is recorded as hidden rather than lost.
        boolean restored = restoreRootFromIndex(serverWorld, entry);
        auditPasture(serverWorld,
                restored ? StructureLifecycleAudit.Event.ROOT_RESTORED
                        : StructureLifecycleAudit.Event.HIDDEN,
                restored ? "durable_index_root_restore" : "durable_index_root_restore_failed", entry, null,
                Boolean.TRUE, Boolean.FALSE, "oldState=" + oldState + " newState=" + newState);
    }

    public static void onPartRemoved(World world, BlockPos pos) {}

    public static boolean isStructureMutation() {
        return Boolean.TRUE.equals(STRUCTURE_MUTATION.get());
    }
}
