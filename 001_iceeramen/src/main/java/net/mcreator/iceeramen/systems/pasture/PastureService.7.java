/*
 * Keeps pasture structures in the world consistent with a per-world index and moves pasture output
 * to players. Raid receipts are queued into a recipient's loot outbox. Cow and sheep output is
 * collected into a player's main inventory, limited by the free space there. Creative removal
 * retires a pasture from the index and clears its sessions and notices. A recovery pass, called
 * repeatedly, audits one active or one cleanup index entry per call, alternating between the two.
 * Any block write the service makes itself sets a thread-local flag, and the removal hook ignores
 * removals made while that flag is set.
 */
package net.mcreator.iceeramen.systems.pasture;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;
import net.mcreator.iceeramen.systems.structures.CreativeStructureRemovalService;
import net.minecraft.block.BlockState;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;

public final class PastureService {

    /**
     * Set to TRUE only while this service rewrites blocks itself, and removed in a finally block
     * afterwards. onRootRemoved reads it through isStructureMutation, so the service's own block
     * replacements do not trigger another restore.
     */
    private static final ThreadLocal<Boolean> STRUCTURE_MUTATION = new ThreadLocal<>();
    private static final Map<UUID, InteractionSession> SESSIONS = new HashMap<>();
    private static final Map<UUID, ManagementSession> MANAGEMENT_SESSIONS = new HashMap<>();
    private static final PasturePendingLootIndex PENDING_LOOT_INDEX = new PasturePendingLootIndex();
    private static final Map<UUID, OperationalNoticeState> OPERATIONAL_NOTICES = new HashMap<>();
    /**
     * Round-robin cursors into the active and cleanup index audits, carried between calls to
     * recoverLoadedWorldData. auditCleanupNext picks which queue is tried first on the next call.
     */
    private static int activeRecoveryAuditCursor;
    private static int cleanupRecoveryAuditCursor;
    private static boolean auditCleanupNext;

    /**
     * Stores the receipt under key in every case. Loot is enqueued only when the domain is
     * resolved, the recipient is validated and present, and OutboxQueued is still false. The
     * OutboxQueued flag makes repeat calls for the same receipt add no further loot.
     */
    private static void queueValidatedRaidReceipt(
            PastureWorldData data, String key, CompoundNBT receipt) {
        final CompoundNBT prior = data.receipt(key);
        // The recipient is read before putReceipt overwrites the old receipt, so the pending index
        // can be moved off that recipient later.
        final UUID priorRecipient =
                prior != null && prior.func_186855_b("Recipient")
                ? prior.func_186857_a("Recipient") : null;
        // A receipt that is not fully validated is reset to unqueued, with status "resolved" or
        // "prepared". It is also dropped from the previous recipient's pending list.
        if (!receipt.func_74767_n("DomainResolved")
                || !receipt.func_74767_n("RecipientValidated")
                || !receipt.func_186855_b("Recipient")) {
            receipt.func_74757_a("OutboxQueued", false);
            receipt.func_74778_a("Status",
                    receipt.func_74767_n("DomainResolved")
                    ? "resolved" : "prepared");
            data.putReceipt(key, receipt);
            PENDING_LOOT_INDEX.remove(priorRecipient, key);
            return;
        }
        final boolean newlyQueued =
                !receipt.func_74767_n("OutboxQueued");
        if (newlyQueued) {
            final UUID recipient = receipt.func_186857_a("Recipient");
            // Leather, Wool and Wheat counts are split into stack-sized pieces by enqueueUnits.
            // Wheat is read as an int and the other two as longs.
            enqueueUnits(data, recipient,
                    net.minecraft.item.Items.field_151116_aA,
                    receipt.func_74763_f("Leather"));
            enqueueUnits(data, recipient,
                    net.minecraft.item.Items.field_221603_aE,
                    receipt.func_74763_f("Wool"));
            enqueueUnits(data, recipient,
                    net.minecraft.item.Items.field_151015_O,
                    receipt.func_74762_e("Wheat"));
            receipt.func_74757_a("OutboxQueued", true);
        }
        receipt.func_74778_a("Status", "queued");
        data.putReceipt(key, receipt);
        final UUID recipient = receipt.func_186857_a("Recipient");
        // If the recipient changed from A to B, the key is removed from A's pending entries here
        // and added to B's below.
        if (priorRecipient != null
                && !priorRecipient.equals(recipient)) {
            PENDING_LOOT_INDEX.remove(priorRecipient, key);
        }
        // The key is re-added when the loot was just queued or the recipient is new or changed. An
        // unchanged recipient on an already queued receipt is left as it is.
        if (newlyQueued || priorRecipient == null
                || !priorRecipient.equals(recipient)) {
            PENDING_LOOT_INDEX.add(recipient, key);
        }
    }

    /**
     * Returns 0 when no primary species is set. Otherwise the primary species is collected first,
     * so it gets the first claim on inventory space, and the other of cow and sheep takes what
     * room remains.
     */
    private static long collectAll(
            ServerPlayerEntity player, PastureDomainState state) {
        final PastureSpecies primary = state.getPrimarySpecies();
        if (primary == null) {
            return 0L;
        }
        final PastureSpecies secondary = primary == PastureSpecies.COW
                ? PastureSpecies.SHEEP : PastureSpecies.COW;
        long collected = collectSpecies(player, state, primary);
        collected += collectSpecies(player, state, secondary);
        return collected;
    }

    /**
     * Requests the smaller of the stored amount and the free room for the species item. With 100
     * stored and 88 free, 88 is requested, and only the amount the production engine reports as
     * collected is inserted.
     */
    private static long collectSpecies(ServerPlayerEntity player,
            PastureDomainState state, PastureSpecies species) {
        final net.minecraft.item.Item item =
                species == PastureSpecies.COW
                ? net.minecraft.item.Items.field_151116_aA
                : net.minecraft.item.Items.field_221603_aE;
        final long requested = Math.min(state
                .getProductionState().getStored(species),
                freeCapacity(player, item));
        if (requested <= 0L) {
            return 0L;
        }
        final long amount = PastureProductionEngine
                .collectOutput(state, species, requested);
        // requested never exceeds freeCapacity's int result, and amount comes from a request of
        // that size.
        insertItem(player, item, (int) amount);
        return amount;
    }

    /**
     * Sums the counts of every stack of the item in the main inventory list only.
     */
    private static int countItem(
            ServerPlayerEntity player, net.minecraft.item.Item item) {
        int count = 0;
        for (ItemStack stack : player.field_71071_by.field_70462_a) {
            if (stack.func_77973_b() == item) {
                count += stack.func_190916_E();
            }
        }
        return count;
    }

    /**
     * Checks the total first, so a request larger than the player holds removes nothing and
     * returns false. A negative amount also returns false.
     */
    private static boolean removeItem(ServerPlayerEntity player,
            net.minecraft.item.Item item, int amount) {
        if (amount < 0 || countItem(player, item) < amount) {
            return false;
        }
        int remaining = amount;
        for (ItemStack stack : player.field_71071_by.field_70462_a) {
            if (stack.func_77973_b() != item) {
                continue;
            }
            // Takes from each matching stack in turn until the requested amount is used up. For 70
            // across stacks of 64 and 64, it takes 64 from the first stack and 6 from the second.
            final int removed = Math.min(remaining, stack.func_190916_E());
            stack.func_190918_g(removed);
            remaining -= removed;
            if (remaining == 0) {
                break;
            }
        }
        // The inventory is marked changed after shrinking stacks in place.
        player.field_71071_by.func_70296_d();
        return remaining == 0;
    }

    /**
     * An empty slot counts as a full stack of the item, and a partial stack of the same item adds
     * its remaining room. One empty slot plus a stack of 40 out of 64 gives 64 + 24 = 88. The long
     * total is clamped to Integer.MAX_VALUE before the cast.
     */
    private static int freeCapacity(ServerPlayerEntity player,
            net.minecraft.item.Item item) {
        long capacity = 0L;
        for (ItemStack stack : player.field_71071_by.field_70462_a) {
            if (stack.func_190926_b()) {
                capacity += new ItemStack(item).func_77976_d();
            } else if (stack.func_77973_b() == item) {
                capacity += Math.max(0, stack.func_77976_d()
                        - stack.func_190916_E());
            }
        }
        return (int) Math.min(Integer.MAX_VALUE, capacity);
    }

    private static void insertItem(
            ServerPlayerEntity player, net.minecraft.item.Item item, int amount) {
        insertUnits(player, item, amount);
    }

    /**
     * Offers the item in stack-sized batches. The insert call leaves in the stack whatever it
     * could not place, so inserted equals batch minus the count left over. The loop stops once a
     * batch places nothing, and the method returns how many units went in.
     */
    private static long insertUnits(
            ServerPlayerEntity player, net.minecraft.item.Item item, long amount) {
        // Negative amounts are treated as zero, so nothing is offered. The returned figure is
        // still computed from the original amount.
        long remaining = Math.max(0L, amount);
        while (remaining > 0L) {
            final int batch = (int) Math.min(remaining,
                    new ItemStack(item).func_77976_d());
            final ItemStack stack = new ItemStack(item, batch);
            player.field_71071_by.func_70441_a(stack);
            final int inserted = batch - stack.func_190916_E();
            if (inserted <= 0) {
                break;
            }
            remaining -= inserted;
        }
        final long inserted = amount - remaining;
        // The inventory is marked changed only when at least one unit was placed.
        if (inserted > 0L) {
            player.field_71071_by.func_70296_d();
        }
        return inserted;
    }

    /**
     * Splits an amount into stacks no larger than the item's maximum stack size. For 150 with a
     * maximum of 64, this gives 64, 64 and 22. Zero or negative amounts add nothing.
     */
    private static void appendUnits(List<ItemStack> target,
            net.minecraft.item.Item item, long amount) {
        long remaining = Math.max(0L, amount);
        final int max = new ItemStack(item).func_77976_d();
        while (remaining > 0L) {
            final int count = (int) Math.min(remaining, max);
            target.add(new ItemStack(item, count));
            remaining -= count;
        }
    }

    /**
     * Each piece from appendUnits goes into the recipient's loot queue as its own stack.
     */
    private static void enqueueUnits(PastureWorldData data,
            UUID recipient, net.minecraft.item.Item item, long amount) {
        final List<ItemStack> stacks = new ArrayList<>();
        appendUnits(stacks, item, amount);
        for (ItemStack stack : stacks) {
            data.enqueueLoot(recipient, stack);
        }
    }

    /**
     * Client-side worlds and removals made by this service itself are ignored. A restore happens
     * only when the removed position is the indexed root of a pasture and the data is not
     * quarantined.
     */
    public static void onRootRemoved(
            net.minecraft.world.World world, BlockPos pos, BlockState oldState) {
        if (world == null || world.field_72995_K || isStructureMutation()) {
            return;
        }
        if (world instanceof ServerWorld) {
            final ServerWorld serverWorld = (ServerWorld) world;
            final PastureWorldData data = PastureWorldData.get(serverWorld);
            final PastureWorldData.PastureIndexEntry entry = data.findAt(pos);
            if (entry != null && entry.rootPos.equals(pos)
                    && !data.isQuarantined()) {
                restoreRootFromIndex(serverWorld, entry);
            }
        }
    }

    public static void onPartRemoved(net.minecraft.world.World world, BlockPos pos) {
    }

    public static boolean isStructureMutation() {
        return Boolean.TRUE.equals(STRUCTURE_MUTATION.get());
    }

    /**
     * The pasture id is not used; only a non-empty message is sent to the player.
     */
    public static void reject(ServerPlayerEntity player, @Nullable UUID pastureId, String message) {
        if (player != null && message != null && !message.isEmpty()) {
            player.func_146105_b(new net.minecraft.util.text.StringTextComponent(message), false);
        }
    }

    /**
     * Requires a living player in the overworld who passes the creative-mode check and is not a
     * spectator. The claimed entry must still match the index by id, owner, root and facing, and
     * its root chunk must be loaded. Removal is refused while any receipt for the pasture is
     * unresolved. On success a "pasture_removed" notice lasting 100 ticks is sent to the player.
     */
    public static void creativeRemove(ServerPlayerEntity player,
            PastureWorldData.PastureIndexEntry claimedEntry) {
        if (player == null || claimedEntry == null
                || !(player.field_70170_p instanceof ServerWorld)
                || !player.func_184812_l_() || player.func_175149_v()
                || !player.func_70089_S()) {
            return;
        }
        final ServerWorld world = (ServerWorld) player.field_70170_p;
        if (!World.field_234918_g_.equals(world.func_234923_W_())) {
            return;
        }
        final PastureWorldData data = PastureWorldData.get(world);
        if (data.isQuarantined()) {
            return;
        }
        final PastureWorldData.PastureIndexEntry entry =
                data.get(claimedEntry.pastureId);
        if (!sameIndexIdentity(entry, claimedEntry)
                || !world.func_175667_e(entry.rootPos)) {
            return;
        }
        final TileEntity candidate = world.func_175625_s(entry.rootPos);
        if (!(candidate instanceof PastureTileEntity)) {
            return;
        }
        final PastureTileEntity tile = (PastureTileEntity) candidate;
        if (!indexMatchesTile(entry, tile)
                || hasUnresolvedDurableTransaction(data,
                        entry.pastureId)) {
            reject(player, entry.pastureId,
                    "This pasture has an unresolved transaction "
                            + "and cannot be removed yet.");
            return;
        }
        // Quarantine is checked again after the receipt scan, just before the index is changed.
        if (data.isQuarantined()) {
            return;
        }
        // An empty session message makes removePastureWithoutLoot clear sessions without messaging
        // anyone.
        if (!removePastureWithoutLoot(world, data, entry, "")) {
            return;
        }
        final CompoundNBT notice = new CompoundNBT();
        notice.func_186854_a("pasture_id", entry.pastureId);
        notice.func_186854_a("facility_id", entry.pastureId);
        notice.func_74778_a("notice_id",
                entry.pastureId + ":pasture_removed");
        notice.func_74778_a("kind", "pasture_removed");
        notice.func_74778_a("title", "Pasture Removed");
        notice.func_74778_a("message",
                "Pasture removed for repositioning.");
        notice.func_74778_a("severity", "success");
        notice.func_74768_a("duration_ticks", 100);
        PastureNetwork.sendNotice(player, notice);
    }

    public static void adminRemove(ServerPlayerEntity player,
            PastureWorldData.PastureIndexEntry entry) {
        creativeRemove(player, entry);
    }

    /**
     * Two entries match only when id, owner, root position and facing all agree. A null on either
     * side gives false.
     */
    private static boolean sameIndexIdentity(
            PastureWorldData.PastureIndexEntry left,
            PastureWorldData.PastureIndexEntry right) {
        return left != null && right != null
                && left.pastureId.equals(right.pastureId)
                && left.ownerId.equals(right.ownerId)
                && left.rootPos.equals(right.rootPos)
                && left.facing == right.facing;
    }

    /**
     * Treats null input, any receipt that fails validation, and any receipt type other than
     * "upgrade" or "raid" as unresolved. An upgrade must have status "applied". A raid must be
     * resolved, recipient-validated, outbox-queued and have status "queued".
     */
    private static boolean hasUnresolvedDurableTransaction(
            PastureWorldData data, UUID pastureId) {
        if (data == null || pastureId == null) {
            return true;
        }
        final Map<String, CompoundNBT> receipts =
                data.receiptsForPasture(pastureId, null);
        for (Map.Entry<String, CompoundNBT> row : receipts.entrySet()) {
            final CompoundNBT receipt = row.getValue();
            if (!PastureReceiptValidator.isValid(row.getKey(), receipt)) {
                return true;
            }
            final String type = receipt.func_74779_i("Type");
            if ("upgrade".equals(type)) {
                if (!"applied".equals(
                        receipt.func_74779_i("Status"))) {
                    return true;
                }
                continue;
            }
            if ("raid".equals(type)) {
                if (!receipt.func_74767_n("DomainResolved")
                        || !receipt.func_74767_n(
                        "RecipientValidated")
                        || !receipt.func_74767_n("OutboxQueued")
                        || !"queued".equals(
                        receipt.func_74779_i("Status"))) {
                    return true;
                }
                continue;
            }
            return true;
        }
        return false;
    }

    /**
     * Returns false without changes when quarantined or when the index no longer holds a matching
     * entry. Otherwise the removed entry is queued for cleanup and the world data is saved. After
     * that, raid cards, sessions, operational notices and structure removal state for the pasture
     * are cleared, every online player is notified, and the loaded blocks are cleaned up.
     */
    private static boolean removePastureWithoutLoot(
            ServerWorld world, PastureWorldData data,
            PastureWorldData.PastureIndexEntry entry, String sessionMessage) {
        if (world == null || data == null || entry == null
                || data.isQuarantined()) {
            return false;
        }
        final PastureWorldData.PastureIndexEntry removed =
                data.removeIfMatches(entry);
        if (removed == null) {
            return false;
        }
        data.queueCleanup(removed);
        world.func_217481_x().func_212775_b();
        clearRaidCard(world, removed.pastureId);
        if (sessionMessage != null && !sessionMessage.isEmpty()) {
            cancelPastureSessions(world.func_73046_m(),
                    removed.pastureId, sessionMessage);
        } else {
            clearPastureSessionsSilently(removed.pastureId);
        }
        OPERATIONAL_NOTICES.remove(removed.pastureId);
        CreativeStructureRemovalService
                .invalidateStructure(removed.pastureId);
        broadcastPastureInvalidation(world, removed.pastureId);
        cleanupLoadedEntry(world, data, removed);
        return true;
    }

    private static void clearPastureSessionsSilently(UUID pastureId) {
        if (pastureId == null) {
            return;
        }
        // Iterates over a snapshot of the keys so the session map may change during the loop.
        for (UUID playerId : new ArrayList<>(SESSIONS.keySet())) {
            final InteractionSession session =
                    SESSIONS.get(playerId);
            if (session != null
                    && pastureId.equals(session.pastureId)) {
                removeInteractionSession(playerId);
            }
        }
        MANAGEMENT_SESSIONS.entrySet().removeIf(
                row -> pastureId.equals(row.getValue().pastureId));
    }

    /**
     * The same payload is sent to every player on the server's player list, with clear set to true
     * and both id fields set to the pasture id.
     */
    private static void broadcastPastureInvalidation(
            ServerWorld world, UUID pastureId) {
        if (world == null || pastureId == null) {
            return;
        }
        final CompoundNBT payload = new CompoundNBT();
        payload.func_186854_a("pasture_id", pastureId);
        payload.func_186854_a("facility_id", pastureId);
        payload.func_74778_a("kind", "pasture_invalidated");
        payload.func_74757_a("clear", true);
        for (ServerPlayerEntity recipient : world.func_73046_m()
                .func_184103_al().func_181057_v()) {
            PastureNetwork.sendNotice(recipient, payload);
        }
    }

    /**
     * Does one audit step per call and only in the overworld. The preferred queue is tried first,
     * and if it yields no entry the other queue is tried in the same call. The preference flips
     * after every call, and world data is saved only when a step reports a durable change.
     */
    static void recoverLoadedWorldData(ServerWorld world) {
        if (world == null
                || !World.field_234918_g_.equals(world.func_234923_W_())) {
            return;
        }
        final PastureWorldData data = PastureWorldData.get(world);
        if (data.isQuarantined()) {
            return;
        }
        boolean durableChange = false;
        if (auditCleanupNext) {
            PastureWorldData.AuditEntry audit = data.cleanupAuditEntry(
                    cleanupRecoveryAuditCursor);
            cleanupRecoveryAuditCursor = audit.getNextCursor();
            final PastureWorldData.PastureIndexEntry entry = audit.getEntry();
            if (entry != null) {
                durableChange = cleanupLoadedEntry(world, data, entry);
            } else {
                audit = data.activeAuditEntry(activeRecoveryAuditCursor);
                activeRecoveryAuditCursor = audit.getNextCursor();
                // recoverLoadedEntry returns false for a null entry, so an empty active queue here
                // changes nothing.
                durableChange = recoverLoadedEntry(world, data, audit.getEntry());
            }
        } else {
            PastureWorldData.AuditEntry audit = data.activeAuditEntry(
                    activeRecoveryAuditCursor);
            activeRecoveryAuditCursor = audit.getNextCursor();
            final PastureWorldData.PastureIndexEntry entry = audit.getEntry();
            if (entry != null) {
                durableChange = recoverLoadedEntry(world, data, entry);
            } else {
                audit = data.cleanupAuditEntry(cleanupRecoveryAuditCursor);
                cleanupRecoveryAuditCursor = audit.getNextCursor();
                PastureWorldData.PastureIndexEntry cleanup = audit.getEntry();
                durableChange = cleanup != null && cleanupLoadedEntry(
                        world, data, cleanup);
            }
        }
        auditCleanupNext = !auditCleanupNext;
        if (durableChange) {
            world.func_217481_x().func_212775_b();
        }
    }

    /**
     * Returns true when index or world state changed durably. Entries whose footprint is not fully
     * loaded are skipped. A missing root block or tile entity is restored from the index image; if
     * that fails, the index is retired, unless a transaction is still unresolved, in which case
     * the entry is left for a later pass.
     */
    private static boolean recoverLoadedEntry(ServerWorld world,
            PastureWorldData data, @Nullable PastureWorldData.PastureIndexEntry entry) {
        if (entry == null || !isFootprintLoaded(world, entry)) {
            return false;
        }
        boolean durableChange = false;
        BlockState rootState = world.func_180495_p(entry.rootPos);
        TileEntity candidate = world.func_175625_s(entry.rootPos);
        if (rootState.func_177230_c() != PastureContent.PASTURE_BLOCK
                || !(candidate instanceof PastureTileEntity)) {
            if (!restoreRootFromIndex(world, entry)) {
                if (hasUnresolvedDurableTransaction(data,
                        entry.pastureId)) {
                    return false;
                }
                retireCorruptIndex(world, data, entry);
                return true;
            }
            rootState = world.func_180495_p(entry.rootPos);
            candidate = world.func_175625_s(entry.rootPos);
            durableChange = true;
        }
        final PastureTileEntity tile = (PastureTileEntity) candidate;
        final PastureDomainState image = decodeIndexState(entry);
        // An uninitialized tile is filled from the decoded index image. A missing image or a
        // quarantined tile retires the index instead.
        if (!tile.isInitialized()) {
            if (image == null || tile.isQuarantined()) {
                retireCorruptIndex(world, data, entry);
                return true;
            }
            tile.initialize(image, entry.facing);
            durableChange = true;
        } else if (tile.isQuarantined()
                || !entry.pastureId.equals(tile.getPastureId())) {
            retireCorruptIndex(world, data, entry);
            return true;
        } else if (!entry.ownerId.equals(tile.getOwnerId())) {
            final PastureDomainState live = tile.state();
            if (image == null || image.getRevision() == live.getRevision()) {
                return false;
            }
            if (image.getRevision() > live.getRevision()) {
                if (!isOwnerOnlyReplacement(live, image)
                        || !tile.commitOwnerReassignment(live, image)) {
                    return false;
                }
                tile.advanceManagementRevision();
                tile.invalidateInteractionSessions();
                tile.markStateChanged(true);
                durableChange = true;
            } else {
                if (!isOwnerOnlyReplacement(image, live)) {
                    return false;
                }
                final byte[] liveImage;
                try {
                    liveImage = PastureStateCodec.encode(live);
                } catch (java.io.IOException | RuntimeException exception) {
                    return false;
                }
                if (!data.reassignOwner(entry.pastureId, entry.ownerId,
                        tile.getOwnerId(), liveImage)) {
                    return false;
                }
                world.func_217481_x().func_212775_b();
                // The index entry is read again after the owner reassignment, because the later
                // checks compare against the updated entry. If the entry is gone, it counts as a
                // change and the method returns.
                entry = data.get(entry.pastureId);
                if (entry == null) {
                    return true;
                }
                tile.advanceManagementRevision();
                tile.invalidateInteractionSessions();
                tile.markStateChanged(true);
                durableChange = true;
            }
            ensureReceiver(world, tile, true);
            reconcileLivestock(world, tile);
        } else if (image != null && image.getRevision() > tile.state().getRevision()) {
            tile.initialize(image, entry.facing);
            durableChange = true;
        } else if (image != null && image.getRevision() == tile.state().getRevision()
                && !sameDomainState(image, tile.state())) {
            retireCorruptIndex(world, data, entry);
            return true;
        } else if (tile.getFacing() != entry.facing) {
            if (image == null) {
                retireCorruptIndex(world, data, entry);
                return true;
            }
            // A facing mismatch keeps the tile's own state and only re-initializes it with the
            // index facing.
            tile.initialize(tile.state().copy(), entry.facing);
            durableChange = true;
        }
        if (!indexMatchesTile(entry, tile)
                || !repairLoadedStructure(world, entry)) {
            retireCorruptIndex(world, data, entry);
            return true;
        }
        // The root block's facing property is rewritten while the mutation flag is set, so
        // onRootRemoved ignores this block update.
        if (rootState.func_235901_b_(PastureContent.PastureRootBlock.FACING)
                && rootState.func_177229_b(PastureContent.PastureRootBlock.FACING)
                != entry.facing) {
            STRUCTURE_MUTATION.set(Boolean.TRUE);
            try {
                world.func_180501_a(entry.rootPos,
                        rootState.func_206870_a(
                                PastureContent.PastureRootBlock.FACING, entry.facing),
                        3);
            } finally {
                STRUCTURE_MUTATION.remove();
            }
            durableChange = true;
        }
        // The index snapshot is refreshed from the tile on every pass that reaches this point,
        // even when nothing changed.
        persistIndexSnapshot(world, tile);
        return durableChange;
    }

    /**
     * Requires a loaded root position and a decodable index image. The root block is written with
     * the index facing while the mutation flag is set. An existing tile entity is initialized from
     * the image only if it is not yet initialized, and it must then match the index. On success,
     * management and session state are reset, the receiver and livestock are reconciled, and the
     * snapshot is saved.
     */
    private static boolean restoreRootFromIndex(ServerWorld world,
            PastureWorldData.PastureIndexEntry entry) {
        if (world == null || entry == null
                || !world.func_175667_e(entry.rootPos)) {
            return false;
        }
        final PastureDomainState image = decodeIndexState(entry);
        if (image == null) {
            return false;
        }
        final BlockState desired = PastureContent.PASTURE_BLOCK
                .func_176223_P()
                .func_206870_a(PastureContent.PastureRootBlock.FACING, entry.facing);
        STRUCTURE_MUTATION.set(Boolean.TRUE);
        try {
            final TileEntity existing =
                    world.func_175625_s(entry.rootPos);
            // A pasture block without a pasture tile entity is removed first. The next check then
            // sees a non-pasture block and places the desired state.
            if (world.func_180495_p(entry.rootPos).func_177230_c()
                    == PastureContent.PASTURE_BLOCK
                    && !(existing instanceof PastureTileEntity)) {
                world.func_217377_a(entry.rootPos, false);
            }
            if (world.func_180495_p(entry.rootPos).func_177230_c()
                    != PastureContent.PASTURE_BLOCK
                    && !world.func_180501_a(entry.rootPos, desired, 3)) {
                return false;
            }
            // The block state is read again after the placement, and the facing is corrected only
            // when it still differs from the index.
            if (world.func_180495_p(entry.rootPos)
                    .func_235901_b_(PastureContent.PastureRootBlock.FACING)
                    && world.func_180495_p(entry.rootPos)
                    .func_177229_b(PastureContent.PastureRootBlock.FACING)
                    != entry.facing) {
                world.func_180501_a(entry.rootPos, desired, 3);
            }
        } finally {
            STRUCTURE_MUTATION.remove();
        }
        // The tile entity is looked up only after the flag is cleared, and a missing or different
        // tile type counts as a failed restore.
        final TileEntity restored = world.func_175625_s(entry.rootPos);
        if (!(restored instanceof PastureTileEntity)) {
            return false;
        }
        final PastureTileEntity tile = (PastureTileEntity) restored;
        if (!tile.isInitialized()) {
            tile.initialize(image, entry.facing);
        }
        if (!indexMatchesTile(entry, tile)) {
            return false;
        }
        tile.advanceManagementRevision();
        tile.invalidateInteractionSessions();
        tile.markStateChanged(true);
        ensureReceiver(world, tile, true);
        reconcileLivestock(world, tile);
        persistIndexSnapshot(world, tile);
        return true;
    }
}
