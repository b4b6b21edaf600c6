/*
 * Handles village flags and scrolls on the server through Forge events. A flag item places a
 * column of four flag blocks. Flags can be picked back up from those blocks or from tagged armor
 * stands. Protected flags and scrolls are limited to admins, and protected flag blocks are
 * shielded from breaking and explosions. Block, item, entity, attack, break and explosion events
 * all go through shared pickup, placement and removal helpers. After each pickup, a per-player
 * expiry map swallows flag clicks for a short window, and a thread-local marker stops column
 * removal from re-entering itself through break callbacks.
 */
package net.mcreator.iceeramen.systems.items;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.block.Block;
import net.minecraft.block.BlockState;
import net.minecraft.entity.Entity;
import net.minecraft.entity.item.ArmorStandEntity;
import net.minecraft.entity.item.ItemFrameEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.inventory.EquipmentSlotType;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.item.ItemUseContext;
import net.minecraft.util.ActionResultType;
import net.minecraft.util.Direction;
import net.minecraft.util.Hand;
import net.minecraft.util.NonNullList;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.GameRules;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.world.BlockEvent;
import net.minecraftforge.event.world.ExplosionEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Runtime interactions for the village flag protection/pickup model and
 * scroll-item behavior on item frames.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class ShinobiKeepsakeRuntime {
    /**
     * Persistent-data boolean key that marks an armor stand as a flag stand; isFlagStand reads it.
     */
    private static final String FLAG_KIND = "iceeramen_village_flag";
    /**
     * Persistent-data boolean key that marks a flag stand as protected, so only an admin may pick
     * it up.
     */
    private static final String FLAG_PROTECTED = "iceeramen_village_flag_protected";
    /**
     * Player UUID mapped to the last game time at which flag clicks are still swallowed. It is
     * static, so it is shared by all worlds, and stale entries are pruned on every read and write.
     */
    private static final Map<UUID, Long> RECENT_FLAG_PICKUPS = new HashMap<>();
    /**
     * A pickup at game time 1000 stores 1010, and hasRecentFlagPickup then returns true up to and
     * including time 1010.
     */
    private static final long PICKUP_PLACE_GUARD_TICKS = 10L;
    /**
     * Height of a flag column in blocks. The SEGMENT property runs from 0 (the root block) to 3
     * (the top).
     */
    private static final int FLAG_SEGMENTS = 4;
    /**
     * Set to true only while removeFlagStack runs on this thread. Re-entrant removals and
     * onFlagBreak check it and return early, so the column can clear itself without recursing or
     * being cancelled.
     */
    private static final ThreadLocal<Boolean> FLAG_STRUCTURE_MUTATION = new ThreadLocal<Boolean>() {
        @Override
        protected Boolean initialValue() {
            return Boolean.FALSE;
        }
    };

    private ShinobiKeepsakeRuntime() {
    }

    /**
     * Item-use entry point for a flag item. On the server it first swallows clicks inside the
     * pickup guard, then tries to pick up a flag at or aimed near the clicked block. Only if that
     * returns PASS does it place the flag on the neighbouring block. The client side gets SUCCESS
     * without doing anything.
     */
    public static ActionResultType placeVillageFlag(ItemUseContext context) {
        PlayerEntity player = context.func_195999_j();
        ItemStack stack = context.func_195996_i();
        World level = context.func_195991_k();
        if (player != null && !stack.func_190926_b() && ShinobiKeepsakeItems.isVillageFlag(stack.func_77973_b())) {
            if (!level.field_72995_K) {
                // SUCCESS consumes the click, so the same right-click that just picked up a flag
                // cannot place it again straight away.
                if (hasRecentFlagPickup(player, (ServerWorld) level)) return ActionResultType.SUCCESS;
                ActionResultType pickup = pickupAimedFlagBlock(player, (ServerWorld) level, context.func_195995_a());
                // A FAIL from a denied protected pickup is returned as is, so placement is not
                // attempted either.
                if (pickup != ActionResultType.PASS) return pickup;
                // With no clicked face, placement goes to the block above the clicked one.
                Direction face = context.func_196000_l() == null ? Direction.UP : context.func_196000_l();
                return placeVillageFlag((ServerWorld) level, player, stack, context.func_195995_a().func_177972_a(face));
            }
            return ActionResultType.SUCCESS;
        }
        return ActionResultType.PASS;
    }

    /**
     * Runs last and receives cancelled events, but only acts when an earlier handler cancelled a
     * main-hand server click. It then retries pickup, flag placement and stand pickup, in that
     * order.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onCanceledFlagPlacement(PlayerInteractEvent.RightClickBlock event) {
        if (!event.isCanceled() || event.getHand() != Hand.MAIN_HAND || event.getWorld().field_72995_K) return;
        PlayerEntity player = event.getPlayer();
        ItemStack stack = event.getItemStack();
        if (player == null) return;
        ServerWorld level = (ServerWorld) event.getWorld();
        if (hasRecentFlagPickup(player, level)) {
            consumeBlockClick(event, ActionResultType.SUCCESS);
            return;
        }
        ActionResultType blockPickup = pickupAimedFlagBlock(player, level, event.getPos());
        if (blockPickup != ActionResultType.PASS) {
            consumeBlockClick(event, blockPickup);
            return;
        }
        if (!stack.func_190926_b() && ShinobiKeepsakeItems.isVillageFlag(stack.func_77973_b())) {
            Direction face = event.getFace() == null ? Direction.UP : event.getFace();
            ActionResultType result = placeVillageFlag(level, player, stack, event.getPos().func_177972_a(face));
            // Only a successful placement re-consumes the click; a FAIL leaves the event as the
            // earlier canceller set it.
            if (result == ActionResultType.SUCCESS) consumeBlockClick(event, ActionResultType.SUCCESS);
            return;
        }
        // Reached only when the held item is not a flag; a flag stand found around the clicked
        // block is picked up.
        ArmorStandEntity stand = findFlagStandNear((ServerWorld) event.getWorld(), event.getPos());
        if (stand != null) consumeBlockClick(event, pickupFlagStand(player, stand));
    }

    /**
     * Right-clicking a flag stand always consumes the interaction and returns the pickup result.
     * Item frames are consumed only when the scroll logic returns something other than PASS, and
     * it is given the incoming cancellation state.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        if (event.getHand() != Hand.MAIN_HAND || event.getWorld().field_72995_K) return;
        Entity target = event.getTarget();
        PlayerEntity player = event.getPlayer();
        if (target instanceof ArmorStandEntity && isFlagStand(target)) {
            event.setCanceled(true);
            event.setCancellationResult(pickupFlagStand(player, (ArmorStandEntity) target));
            return;
        }
        if (target instanceof ItemFrameEntity) {
            ActionResultType result = handleItemFrameInteract(player, (ItemFrameEntity) target, event.getItemStack(), event.isCanceled());
            if (result != ActionResultType.PASS) {
                event.setCanceled(true);
                event.setCancellationResult(result);
            }
        }
    }

    /**
     * Runs first on block clicks. The guard swallows the click only when a flag is held. Pickup is
     * tried before anything else. A held flag then falls through untouched so placement happens
     * through item use. Otherwise a flag stand is searched for at the clicked block and then on
     * the clicked face's side.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void onBlockInteract(PlayerInteractEvent.RightClickBlock event) {
        if (event.getHand() != Hand.MAIN_HAND || event.getWorld().field_72995_K) return;
        PlayerEntity player = event.getPlayer();
        if (player == null) return;
        ServerWorld level = (ServerWorld) event.getWorld();
        ItemStack stack = event.getItemStack();
        if (!stack.func_190926_b() && ShinobiKeepsakeItems.isVillageFlag(stack.func_77973_b())
                && hasRecentFlagPickup(player, level)) {
            consumeBlockClick(event, ActionResultType.SUCCESS);
            return;
        }
        ActionResultType blockPickup = pickupAimedFlagBlock(player, level, event.getPos());
        if (blockPickup != ActionResultType.PASS) {
            consumeBlockClick(event, blockPickup);
            return;
        }
        // Returning here keeps the click open so placeVillageFlag(ItemUseContext) can place the
        // held flag.
        if (!stack.func_190926_b() && ShinobiKeepsakeItems.isVillageFlag(stack.func_77973_b())) return;
        ArmorStandEntity stand = findFlagStandNear(level, event.getPos());
        if (stand == null) {
            Direction face = event.getFace();
            if (face != null) stand = findFlagStandNear(level, event.getPos().func_177972_a(face));
        }
        if (stand == null) return;
        consumeBlockClick(event, pickupFlagStand(player, stand));
    }

    /**
     * Right-click in the air while holding a flag. There is no clicked block, so the aimed-flag
     * search is anchored on a position taken from the player.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void onItemInteract(PlayerInteractEvent.RightClickItem event) {
        if (event.getHand() != Hand.MAIN_HAND || event.getWorld().field_72995_K) return;
        PlayerEntity player = event.getPlayer();
        ItemStack stack = event.getItemStack();
        if (player == null || stack.func_190926_b() || !ShinobiKeepsakeItems.isVillageFlag(stack.func_77973_b())) return;
        ServerWorld level = (ServerWorld) event.getWorld();
        if (hasRecentFlagPickup(player, level)) {
            consumeItemClick(event, ActionResultType.SUCCESS);
            return;
        }
        ActionResultType blockPickup = pickupAimedFlagBlock(player, level, player.func_233580_cy_());
        // A PASS leaves the event alone, so ordinary item use continues.
        if (blockPickup != ActionResultType.PASS) consumeItemClick(event, blockPickup);
    }

    /**
     * Attacking a flag stand always cancels the attack, even when pickup returns FAIL, so a
     * non-admin cannot knock down a protected stand. Scroll frames cancel only on a non-PASS
     * result.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void onEntityAttack(AttackEntityEvent event) {
        Entity target = event.getTarget();
        PlayerEntity player = event.getPlayer();
        if (target instanceof ArmorStandEntity && isFlagStand(target)) {
            event.setCanceled(true);
            pickupFlagStand(player, (ArmorStandEntity) target);
            return;
        }
        if (target instanceof ItemFrameEntity) {
            ActionResultType result = handleItemFrameRemoval(player, (ItemFrameEntity) target, event.isCanceled());
            if (result != ActionResultType.PASS) event.setCanceled(true);
        }
    }

    /**
     * Runs last and only on breaks not already cancelled. It is skipped during this class's own
     * column removal. Every protected flag break is cancelled; an admin then gets the flag through
     * pickupFlagBlock, and anyone else is simply blocked.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = false)
    public static void onFlagBreak(BlockEvent.BreakEvent event) {
        if (!(event.getWorld() instanceof ServerWorld) || FLAG_STRUCTURE_MUTATION.get()) return;
        BlockState state = event.getState();
        if (!isProtectedFlagState(state)) return;
        event.setCanceled(true);
        PlayerEntity player = event.getPlayer();
        // canModifyFlag(true, x) equals x, so this is a plain admin check.
        if (!canModifyFlag(true, isAdmin(player))) return;
        pickupFlagBlock(player, (ServerWorld) event.getWorld(), event.getPos());
    }

    /**
     * Takes every protected flag block out of the explosion's affected list, so it survives.
     * Unprotected flag blocks stay in the list.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = false)
    public static void onFlagExplosion(ExplosionEvent.Detonate event) {
        if (!(event.getWorld() instanceof ServerWorld)) return;
        ServerWorld level = (ServerWorld) event.getWorld();
        for (Iterator<BlockPos> positions = event.getAffectedBlocks().iterator(); positions.hasNext();) {
            BlockPos pos = positions.next();
            // Removing through the iterator is what lets the list be edited during the loop
            // without a concurrent modification failure.
            if (isProtectedFlagState(level.func_180495_p(pos))) positions.remove();
        }
    }

    /**
     * On a server player's death, and only when the checked game rule is on, stacks that
     * ShinobiKeepsakeItems marks as forced death drops are still dropped.
     */
    @SubscribeEvent
    public static void onPlayerDeath(LivingDeathEvent event) {
        if (!(event.getEntityLiving() instanceof ServerPlayerEntity)) return;
        ServerPlayerEntity player = (ServerPlayerEntity) event.getEntityLiving();
        if (!player.field_70170_p.func_82736_K().func_223586_b(GameRules.field_223600_c)) return;
        // All three inventory lists are scanned with the same drop logic.
        dropForcedKeepInventoryItems(player, player.field_71071_by.field_70462_a);
        dropForcedKeepInventoryItems(player, player.field_71071_by.field_184439_c);
        dropForcedKeepInventoryItems(player, player.field_71071_by.field_70460_b);
    }

    /**
     * Checks run in order: permission, village name, block type, free space. Only then are the
     * segments written bottom-up, each with the same facing and protection and its own SEGMENT
     * index.
     */
    private static ActionResultType placeVillageFlag(ServerWorld level, PlayerEntity player, ItemStack stack, BlockPos pos) {
        Item item = stack.func_77973_b();
        boolean protectedFlag = ShinobiKeepsakeItems.isProtectedVillageFlag(item);
        if (!canModifyFlag(protectedFlag, isAdmin(player))) return ActionResultType.FAIL;
        String village = ShinobiKeepsakeItems.villageFromFlag(item);
        if (village == null || village.isEmpty()) return ActionResultType.FAIL;
        Block block = ShinobiKeepsakeItems.blockForVillage(village);
        if (!(block instanceof ShinobiKeepsakeItems.VillageFlagBlock)) return ActionResultType.FAIL;
        if (!canPlaceFlagAt(level, pos)) return ActionResultType.FAIL;
        // Facing comes from the player, with NORTH used when there is no player.
        Direction facing = player == null ? Direction.NORTH : player.func_174811_aO().func_176734_d();
        BlockState baseState = block.func_176223_P().func_206870_a(ShinobiKeepsakeItems.VillageFlagBlock.FACING, facing)
                .func_206870_a(ShinobiKeepsakeItems.VillageFlagBlock.PROTECTED, protectedFlag);
        for (int segment = 0; segment < FLAG_SEGMENTS; segment++) {
            BlockState segmentState = baseState.func_206870_a(ShinobiKeepsakeItems.VillageFlagBlock.SEGMENT, segment);
            if (!level.func_180501_a(pos.func_177981_b(segment), segmentState, 3)) {
                // A failed write rolls back by removing only blocks of this flag type in the four
                // positions, so any other block there stays.
                removeFlagStack(level, pos, block);
                return ActionResultType.FAIL;
            }
        }
        // One item is used up unless the player check exempts it.
        if (!player.func_184812_l_()) stack.func_190918_g(1);
        return ActionResultType.SUCCESS;
    }

    /**
     * All four positions must be loaded, have a y at or above 0 and below the world height value,
     * and be air or replaceable material. With a height of 256, a root at y=253 fails because its
     * top segment is at 256.
     */
    private static boolean canPlaceFlagAt(ServerWorld level, BlockPos pos) {
        for (int segment = 0; segment < FLAG_SEGMENTS; segment++) {
            BlockPos check = pos.func_177981_b(segment);
            if (!level.func_175667_e(check) || check.func_177956_o() < 0 || check.func_177956_o() >= level.func_217301_I()) return false;
            BlockState current = level.func_180495_p(check);
            if (!current.isAir(level, check) && !current.func_185904_a().func_76222_j()) return false;
        }
        return true;
    }

    /**
     * The clicked block may be any segment, so the root is found from SEGMENT and checked again.
     * Protection is read from the root. PASS means the block is not a flag at all, so callers go
     * on to other handling.
     */
    private static ActionResultType pickupFlagBlock(PlayerEntity player, ServerWorld level, BlockPos pos) {
        BlockState state = level.func_180495_p(pos);
        String village = ShinobiKeepsakeItems.villageFromFlagBlock(state.func_177230_c());
        if (village == null) return ActionResultType.PASS;
        BlockPos basePos = rootFlagPos(state, pos);
        BlockState baseState = level.func_180495_p(basePos);
        // FAIL when the computed root is not a flag block, for example in a broken column, so
        // nothing is removed or handed out.
        if (ShinobiKeepsakeItems.villageFromFlagBlock(baseState.func_177230_c()) == null) return ActionResultType.FAIL;
        boolean protectedFlag = baseState.func_177229_b(ShinobiKeepsakeItems.VillageFlagBlock.PROTECTED);
        if (!canModifyFlag(protectedFlag, isAdmin(player))) return ActionResultType.FAIL;
        // The item returned depends on both the village and protection, so a protected column
        // gives back the protected item.
        Item item = ShinobiKeepsakeItems.itemForVillage(village, protectedFlag);
        if (item == null) return ActionResultType.FAIL;
        removeFlagStack(level, basePos, baseState.func_177230_c());
        giveOrDrop(player, new ItemStack(item));
        markRecentFlagPickup(player, level);
        return ActionResultType.SUCCESS;
    }

    /**
     * For a block at y=70 whose SEGMENT is 2, the root is at y=68.
     */
    private static BlockPos rootFlagPos(BlockState state, BlockPos pos) {
        return pos.func_177979_c(state.func_177229_b(ShinobiKeepsakeItems.VillageFlagBlock.SEGMENT));
    }

    /**
     * Given a flag block that has been removed and its old state, clears the rest of its column
     * starting from the root. It does nothing on the client, on null input, for other block types,
     * or during a removal already in progress.
     */
    public static void removeFlagStructure(World level, BlockPos removedPos, BlockState removedState) {
        if (level == null || level.field_72995_K || removedState == null) return;
        if (FLAG_STRUCTURE_MUTATION.get()) return;
        if (!(removedState.func_177230_c() instanceof ShinobiKeepsakeItems.VillageFlagBlock)) return;
        BlockPos basePos = rootFlagPos(removedState, removedPos);
        removeFlagStack(level, basePos, removedState.func_177230_c());
    }

    /**
     * Removes only blocks equal to the given block in the four positions above basePos. The marker
     * makes nested calls and break callbacks triggered by these removals return at once, and the
     * finally resets it to its initial false even if a removal throws.
     */
    private static void removeFlagStack(World level, BlockPos basePos, Block block) {
        if (FLAG_STRUCTURE_MUTATION.get()) return;
        FLAG_STRUCTURE_MUTATION.set(Boolean.TRUE);
        try {
            for (int segment = 0; segment < FLAG_SEGMENTS; segment++) {
                BlockPos check = basePos.func_177981_b(segment);
                BlockState state = level.func_180495_p(check);
                if (state.func_177230_c() == block) level.func_217377_a(check, false);
            }
        } finally {
            FLAG_STRUCTURE_MUTATION.remove();
        }
    }

    /**
     * An exact hit on the anchor block wins; otherwise a flag along the player's aim near the
     * anchor is tried.
     */
    private static ActionResultType pickupAimedFlagBlock(PlayerEntity player, ServerWorld level, BlockPos anchor) {
        ActionResultType direct = pickupFlagBlock(player, level, anchor);
        if (direct != ActionResultType.PASS) return direct;
        BlockPos aimed = findAimedFlagBlock(player, level, anchor);
        return aimed == null ? ActionResultType.PASS : pickupFlagBlock(player, level, aimed);
    }

    /**
     * Casts a six-unit segment from a start point on the player along its direction vector. It
     * checks all 729 positions in the 9x9x9 cube around the anchor and picks the flag whose
     * widened box the segment crosses with its centre nearest the start, by squared distance.
     */
    private static BlockPos findAimedFlagBlock(PlayerEntity player, ServerWorld level, BlockPos anchor) {
        if (player == null || level == null || anchor == null) return null;
        Vector3d start = player.func_174824_e(1.0F);
        Vector3d end = start.func_178787_e(player.func_70040_Z().func_186678_a(6.0D));
        BlockPos bestPos = null;
        double bestDistance = Double.MAX_VALUE;
        for (BlockPos check : BlockPos.func_218278_a(anchor.func_177982_a(-4, -4, -4), anchor.func_177982_a(4, 4, 4))) {
            BlockState state = level.func_180495_p(check);
            if (ShinobiKeepsakeItems.villageFromFlagBlock(state.func_177230_c()) == null) continue;
            // The box is widened by 0.18 on every side, which makes thin flags easier to hit.
            AxisAlignedBB bounds = flagInteractionBounds(state, check.func_185334_h()).func_186662_g(0.18D);
            if (!lineIntersects(bounds, start, end)) continue;
            double distance = bounds.func_189972_c().func_72436_e(start);
            if (distance < bestDistance) {
                bestDistance = distance;
                // The position is copied before it is kept, because the position iterator may
                // reuse one object.
                bestPos = check.func_185334_h();
            }
        }
        return bestPos;
    }

    /**
     * Builds a box one block tall and three blocks wide, centred on the block, and 6/16 thick in
     * its middle. For EAST or WEST it spreads along Z; for every other facing it spreads along X.
     */
    private static AxisAlignedBB flagInteractionBounds(BlockState state, BlockPos pos) {
        Direction facing = state.func_177229_b(ShinobiKeepsakeItems.VillageFlagBlock.FACING);
        double minX = pos.func_177958_n();
        double minY = pos.func_177956_o();
        double minZ = pos.func_177952_p();
        switch (facing) {
            case EAST:
            case WEST:
                return new AxisAlignedBB(minX + 5.0D / 16.0D, minY, minZ - 1.0D,
                        minX + 11.0D / 16.0D, minY + 1.0D, minZ + 2.0D);
            case SOUTH:
            case NORTH:
            case UP:
            case DOWN:
            default:
                return new AxisAlignedBB(minX - 1.0D, minY, minZ + 5.0D / 16.0D,
                        minX + 2.0D, minY + 1.0D, minZ + 11.0D / 16.0D);
        }
    }

    /**
     * Slab test: the segment is start + t*delta with t in [0,1]. Each axis narrows the shared
     * interval, and any axis that empties it stops the && chain with false.
     */
    private static boolean lineIntersects(AxisAlignedBB box, Vector3d start, Vector3d end) {
        double startX = start.field_72450_a;
        double startY = start.field_72448_b;
        double startZ = start.field_72449_c;
        double deltaX = end.field_72450_a - startX;
        double deltaY = end.field_72448_b - startY;
        double deltaZ = end.field_72449_c - startZ;
        double[] interval = new double[] { 0.0D, 1.0D };
        return clipAxis(startX, deltaX, box.field_72340_a, box.field_72336_d, interval)
                && clipAxis(startY, deltaY, box.field_72338_b, box.field_72337_e, interval)
                && clipAxis(startZ, deltaZ, box.field_72339_c, box.field_72334_f, interval);
    }

    /**
     * A near-zero delta means the segment is parallel to this axis, so it hits only if start
     * already lies inside the slab. Example: start 0, delta 6, slab 1.5 to 2.5 gives t from 0.25
     * to about 0.417, which narrows [0,1] to that range.
     */
    private static boolean clipAxis(double start, double delta, double min, double max, double[] interval) {
        if (Math.abs(delta) < 1.0E-7D) return start >= min && start <= max;
        double inv = 1.0D / delta;
        double t1 = (min - start) * inv;
        double t2 = (max - start) * inv;
        if (t1 > t2) {
            double swap = t1;
            t1 = t2;
            t2 = swap;
        }
        if (t1 > interval[0]) interval[0] = t1;
        if (t2 < interval[1]) interval[1] = t2;
        return interval[0] <= interval[1];
    }

    /**
     * Denying both block use and item use, as well as cancelling, keeps the clicked block and the
     * held item from acting on this click.
     */
    private static void consumeBlockClick(PlayerInteractEvent.RightClickBlock event, ActionResultType result) {
        event.setCanceled(true);
        event.setCancellationResult(result);
        event.setUseBlock(Event.Result.DENY);
        event.setUseItem(Event.Result.DENY);
    }

    private static void consumeItemClick(PlayerInteractEvent.RightClickItem event, ActionResultType result) {
        event.setCanceled(true);
        event.setCancellationResult(result);
    }

    /**
     * In a client-side world this returns SUCCESS without acting. A protected stand needs an
     * admin. One copy of the head item is given, and the head slot is emptied before the stand is
     * removed, then the pickup guard starts.
     */
    private static ActionResultType pickupFlagStand(PlayerEntity player, ArmorStandEntity stand) {
        if (stand.field_70170_p.field_72995_K) return ActionResultType.SUCCESS;
        boolean protectedFlag = isProtectedFlagStand(stand);
        if (protectedFlag && !isAdmin(player)) return ActionResultType.FAIL;
        ItemStack flag = stand.func_184582_a(EquipmentSlotType.HEAD);
        if (!flag.func_190926_b()) giveOrDrop(player, copySingle(flag));
        stand.func_184201_a(EquipmentSlotType.HEAD, ItemStack.field_190927_a);
        stand.remove(true);
        if (player.field_70170_p instanceof ServerWorld) markRecentFlagPickup(player, (ServerWorld) player.field_70170_p);
        return ActionResultType.SUCCESS;
    }

    /**
     * Sets the player's guard expiry to the current game time plus the guard length, replacing any
     * earlier entry.
     */
    private static void markRecentFlagPickup(PlayerEntity player, ServerWorld level) {
        if (player == null || level == null) return;
        long now = level.func_82737_E();
        cleanupPickupGuards(now);
        RECENT_FLAG_PICKUPS.put(player.func_110124_au(), now + PICKUP_PLACE_GUARD_TICKS);
    }

    /**
     * True while the stored expiry is at or after the current game time. Expired entries have
     * already been pruned by then.
     */
    private static boolean hasRecentFlagPickup(PlayerEntity player, ServerWorld level) {
        if (player == null || level == null) return false;
        long now = level.func_82737_E();
        cleanupPickupGuards(now);
        Long expiry = RECENT_FLAG_PICKUPS.get(player.func_110124_au());
        return expiry != null && expiry.longValue() >= now;
    }

    /**
     * Drops every entry whose expiry is before now, which keeps the static map from growing with
     * past pickups.
     */
    private static void cleanupPickupGuards(long now) {
        if (RECENT_FLAG_PICKUPS.isEmpty()) return;
        for (Iterator<Map.Entry<UUID, Long>> iterator = RECENT_FLAG_PICKUPS.entrySet().iterator(); iterator.hasNext();) {
            if (iterator.next().getValue().longValue() < now) iterator.remove();
        }
    }

    /**
     * A protected scroll on display blocks non-admins whatever they hold. Only a held scroll goes
     * further. If the interaction was already cancelled and the frame is empty, a single copy is
     * put in by hand; otherwise PASS lets normal frame handling run.
     */
    private static ActionResultType handleItemFrameInteract(PlayerEntity player, ItemFrameEntity frame, ItemStack held, boolean wasCanceled) {
        ItemStack displayed = frame.func_82335_i();
        if (!displayed.func_190926_b() && ShinobiKeepsakeItems.isProtectedScroll(displayed.func_77973_b()) && !isAdmin(player)) {
            return ActionResultType.FAIL;
        }
        if (held.func_190926_b() || !ShinobiKeepsakeItems.isScroll(held.func_77973_b())) return ActionResultType.PASS;
        if (ShinobiKeepsakeItems.isProtectedScroll(held.func_77973_b()) && !isAdmin(player)) return ActionResultType.FAIL;
        if (wasCanceled && displayed.func_190926_b()) {
            ItemStack frameStack = copySingle(held);
            frame.func_174864_a(frameStack, true);
            if (!player.func_184812_l_()) held.func_190918_g(1);
            return ActionResultType.SUCCESS;
        }
        return ActionResultType.PASS;
    }

    /**
     * Acts only on frames showing a scroll. A protected scroll needs an admin and is always
     * removed here. An unprotected one is handled only when the attack was already cancelled. The
     * full displayed stack is given and the frame is emptied.
     */
    private static ActionResultType handleItemFrameRemoval(PlayerEntity player, ItemFrameEntity frame, boolean wasCanceled) {
        ItemStack displayed = frame.func_82335_i();
        if (displayed.func_190926_b() || !ShinobiKeepsakeItems.isScroll(displayed.func_77973_b())) return ActionResultType.PASS;
        if (ShinobiKeepsakeItems.isProtectedScroll(displayed.func_77973_b()) && !isAdmin(player)) return ActionResultType.FAIL;
        if (!wasCanceled && !ShinobiKeepsakeItems.isProtectedScroll(displayed.func_77973_b())) return ActionResultType.PASS;
        giveOrDrop(player, displayed.func_77946_l());
        frame.func_174864_a(ItemStack.field_190927_a, true);
        return ActionResultType.SUCCESS;
    }

    /**
     * Each matching slot is copied, emptied and dropped through the player. The inventory is
     * marked changed once after the loop.
     */
    private static void dropForcedKeepInventoryItems(ServerPlayerEntity player, NonNullList<ItemStack> inventory) {
        for (int i = 0; i < inventory.size(); i++) {
            ItemStack stack = inventory.get(i);
            if (stack.func_190926_b() || !ShinobiKeepsakeItems.isNormalForcedDeathDrop(stack.func_77973_b())) continue;
            ItemStack drop = stack.func_77946_l();
            inventory.set(i, ItemStack.field_190927_a);
            player.func_146097_a(drop, false, true);
        }
        player.field_71071_by.func_70296_d();
    }

    private static ItemStack copySingle(ItemStack stack) {
        ItemStack copy = stack.func_77946_l();
        copy.func_190920_e(1);
        return copy;
    }

    /**
     * The insert works on a copy, and whatever is left in that copy afterwards is dropped at the
     * player, so an item is not lost when the inventory is full.
     */
    private static void giveOrDrop(PlayerEntity player, ItemStack stack) {
        if (stack.func_190926_b()) return;
        ItemStack remainder = stack.func_77946_l();
        player.field_71071_by.func_70441_a(remainder);
        if (!remainder.func_190926_b()) player.func_71019_a(remainder, false);
        player.field_71071_by.func_70296_d();
    }

    /**
     * Searches the block's box widened by 0.85 horizontally and 1.75 vertically, and returns the
     * first flag stand in the query's order, or null when there is none.
     */
    private static ArmorStandEntity findFlagStandNear(ServerWorld level, BlockPos pos) {
        AxisAlignedBB area = new AxisAlignedBB(pos).func_72314_b(0.85D, 1.75D, 0.85D);
        for (ArmorStandEntity stand : level.func_175647_a(ArmorStandEntity.class, area, ShinobiKeepsakeRuntime::isFlagStand)) {
            return stand;
        }
        return null;
    }

    private static boolean isFlagStand(Entity entity) {
        if (entity == null) return false;
        return entity.getPersistentData().func_74767_n(FLAG_KIND);
    }

    /**
     * Public access to the flag-stand tag check for code outside this class.
     */
    public static boolean isVillageFlagStand(Entity entity) {
        return isFlagStand(entity);
    }

    private static boolean isProtectedFlagStand(Entity entity) {
        return entity != null && entity.getPersistentData().func_74767_n(FLAG_PROTECTED);
    }

    private static boolean isProtectedFlagState(BlockState state) {
        return state != null && state.func_177230_c() instanceof ShinobiKeepsakeItems.VillageFlagBlock
                && state.func_177229_b(ShinobiKeepsakeItems.VillageFlagBlock.PROTECTED);
    }

    /**
     * Unprotected flags can always be changed; protected ones only when admin is true.
     */
    static boolean canModifyFlag(boolean protectedFlag, boolean admin) {
        return !protectedFlag || admin;
    }

    private static boolean isAdmin(PlayerEntity player) {
        return player != null && player.func_211513_k(2);
    }
}
