/*
 * Places, locates and removes a multi-block forge made of one root block and several part blocks.
 * The root holds the facing and the tile entity; each part stores its offset back to the root.
 * Item use runs validatePlacement and then placeStructure, which restores every captured original
 * state on any failure. Queries first resolve any root or part position to a verified root.
 * Removal cancels the root's service session and clears only blocks that still point to that root,
 * while a thread-local flag stops those clears from re-entering the teardown.
 */
package net.mcreator.iceeramen.systems.jutsuforge;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.block.Block;
import net.minecraft.block.BlockState;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.item.ItemStack;
import net.minecraft.item.ItemUseContext;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.ActionResultType;
import net.minecraft.util.Direction;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.text.TranslationTextComponent;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;

public final class JutsuForgeStructureService {
    // Set while this service places or removes blocks, so removal callbacks don't tear the structure down recursively.
    private static final ThreadLocal<Boolean> STRUCTURE_MUTATION = new ThreadLocal<Boolean>() {
        @Override
        protected Boolean initialValue() {
            return Boolean.FALSE;
        }
    };

    private JutsuForgeStructureService() {
    }

    /**
     * Gives FAIL for a missing context or player, or when the world or player is not the server
     * type; every block change happens on the server path below.
     */
    public static ActionResultType place(ItemUseContext context) {
        if (context == null || context.func_195999_j() == null)
            return ActionResultType.FAIL;
        World rawWorld = context.func_195991_k();
        if (rawWorld.field_72995_K)
            return ActionResultType.SUCCESS;
        if (!(rawWorld instanceof ServerWorld) || !(context.func_195999_j() instanceof ServerPlayerEntity))
            return ActionResultType.FAIL;

        ServerWorld world = (ServerWorld) rawWorld;
        ServerPlayerEntity player = (ServerPlayerEntity) context.func_195999_j();
        // A context without a clicked face falls back to UP.
        Direction clickedFace = context.func_196000_l() == null ? Direction.UP : context.func_196000_l();
        BlockPos clicked = context.func_195995_a();
        BlockState clickedState = world.func_180495_p(clicked);
        // A clicked block that passes the same material test validatePlacement accepts as
        // clearance becomes the root itself; otherwise the root is the neighbour across the
        // clicked face. For example, clicking the top of a solid block at (0,64,0) roots the forge
        // at (0,65,0).
        BlockPos root = clickedState.func_185904_a().func_76222_j() ? clicked : clicked.func_177972_a(clickedFace);
        // This facing goes into the root's FACING property and into the tile, and it decides the
        // footprint used for validation, placement and later lookups.
        Direction facing = player.func_174811_aO().func_176734_d();

        PlacementValidation validation = validatePlacement(world, root, facing);
        if (!validation.allowed) {
            // The denial's translation key is shown to the player, so each failed check gives its
            // own message.
            player.func_146105_b(new TranslationTextComponent(validation.key), false);
            return ActionResultType.FAIL;
        }

        if (!placeStructure(world, root, facing)) {
            player.func_146105_b(new TranslationTextComponent("message.iceeramen.jutsu_forge.place_failed"), false);
            return ActionResultType.FAIL;
        }

        // The item shrinks only after the whole structure and its tile are in place, so a failed
        // attempt costs nothing.
        if (!player.func_184812_l_())
            context.func_195996_i().func_190918_g(1);
        world.func_184133_a(null, root, SoundEvents.field_187692_g, SoundCategory.BLOCKS, 0.8F, 0.85F);
        return ActionResultType.SUCCESS;
    }

    public static boolean isForgeBlock(Block block) {
        return JutsuForgeContent.isForgeBlock(block);
    }

    public static boolean isForgeBlock(BlockState state) {
        return JutsuForgeContent.isForgeBlock(state);
    }

    /**
     * Returns null unless the position is loaded and is either the root block or a part that
     * passes every check below. For a part, the computed root must be loaded, must hold a root
     * block, and must have this position inside its footprint.
     */
    @Nullable
    public static BlockPos resolveRoot(World world, BlockPos rootOrPart) {
        if (world == null || rootOrPart == null || !world.func_175667_e(rootOrPart))
            return null;
        BlockState selected = world.func_180495_p(rootOrPart);
        if (selected.func_177230_c() == JutsuForgeContent.JUTSU_FORGE_BLOCK)
            return rootOrPart.func_185334_h();
        if (selected.func_177230_c() != JutsuForgeContent.JUTSU_FORGE_PART_BLOCK)
            return null;

        JutsuForgeContent.JutsuForgePartBlock part = (JutsuForgeContent.JutsuForgePartBlock) selected.func_177230_c();
        BlockPos root = part.rootFrom(rootOrPart, selected);
        if (!world.func_175667_e(root))
            return null;
        BlockState rootState = world.func_180495_p(root);
        if (rootState.func_177230_c() != JutsuForgeContent.JUTSU_FORGE_BLOCK)
            return null;

        Direction facing = rootState.func_177229_b(JutsuForgeContent.JutsuForgeRootBlock.FACING);
        // This rejects a part that points at a root whose current facing no longer covers it.
        if (!JutsuForgeFootprint.contains(root, facing, rootOrPart))
            return null;
        int offsetX = rootOrPart.func_177958_n() - root.func_177958_n();
        int offsetY = rootOrPart.func_177956_o() - root.func_177956_o();
        int offsetZ = rootOrPart.func_177952_p() - root.func_177952_p();
        // The part's stored offsets must match its actual position relative to the root (X and Z stored shifted by one).
        boolean exact = selected.func_177229_b(JutsuForgeContent.JutsuForgePartBlock.ROOT_OFFSET_X) - 1 == offsetX
                && selected.func_177229_b(JutsuForgeContent.JutsuForgePartBlock.ROOT_OFFSET_Y) == offsetY
                && selected.func_177229_b(JutsuForgeContent.JutsuForgePartBlock.ROOT_OFFSET_Z) - 1 == offsetZ;
        // Example: a part at (10,64,5) with its root at (9,64,5) has offsetX 1, so its stored
        // ROOT_OFFSET_X must be 2.
        return exact ? root.func_185334_h() : null;
    }

    @Nullable
    public static Direction getFacing(World world, BlockPos rootOrPart) {
        BlockPos root = resolveRoot(world, rootOrPart);
        return root == null ? null : world.func_180495_p(root).func_177229_b(JutsuForgeContent.JutsuForgeRootBlock.FACING);
    }

    @Nullable
    public static JutsuForgeTileEntity resolveTile(World world, BlockPos rootOrPart) {
        BlockPos root = resolveRoot(world, rootOrPart);
        if (root == null)
            return null;
        TileEntity tile = world.func_175625_s(root);
        // Null both when the root does not resolve and when the tile at the root is some other
        // type.
        return tile instanceof JutsuForgeTileEntity ? (JutsuForgeTileEntity) tile : null;
    }

    @Nullable
    public static AxisAlignedBB interactionBounds(World world, BlockPos rootOrPart) {
        BlockPos root = resolveRoot(world, rootOrPart);
        if (root == null)
            return null;
        Direction facing = world.func_180495_p(root).func_177229_b(JutsuForgeContent.JutsuForgeRootBlock.FACING);
        return JutsuForgeFootprint.interactionBounds(root, facing);
    }

    /**
     * Returns false for null input or when either status check on the player fails. Otherwise it
     * is true only when the player's bounding box intersects the forge's interaction bounds.
     */
    public static boolean canInteract(PlayerEntity player, BlockPos rootOrPart) {
        if (player == null || rootOrPart == null || !player.func_70089_S() || player.field_70128_L)
            return false;
        AxisAlignedBB bounds = interactionBounds(player.field_70170_p, rootOrPart);
        return bounds != null && player.func_174813_aQ().func_72326_a(bounds);
    }

    /**
     * Returns false when no verified root is found, or when removeStructure refuses because part
     * of the footprint is not loaded.
     */
    public static boolean removeAt(ServerWorld world, BlockPos rootOrPart, boolean dropItem) {
        if (world == null || rootOrPart == null)
            return false;
        BlockPos root = resolveRoot(world, rootOrPart);
        if (root == null)
            return false;
        Direction facing = world.func_180495_p(root).func_177229_b(JutsuForgeContent.JutsuForgeRootBlock.FACING);
        return removeStructure(world, root, facing, dropItem);
    }

    /**
     * Tears down the whole forge when one of its blocks is removed by anything except this
     * service, since the flag check skips the service's own writes. No item is dropped on this
     * path.
     */
    static void onStructureBlockRemoved(World rawWorld, BlockPos removedPos, BlockState oldState) {
        if (rawWorld == null || rawWorld.field_72995_K || oldState == null || STRUCTURE_MUTATION.get())
            return;
        if (!(rawWorld instanceof ServerWorld))
            return;
        ServerWorld world = (ServerWorld) rawWorld;
        BlockPos root;
        Direction facing;
        if (oldState.func_177230_c() == JutsuForgeContent.JUTSU_FORGE_BLOCK) {
            root = removedPos;
            facing = oldState.func_177229_b(JutsuForgeContent.JutsuForgeRootBlock.FACING);
        } else if (oldState.func_177230_c() == JutsuForgeContent.JUTSU_FORGE_PART_BLOCK) {
            // Unlike resolveRoot, this path checks only that a root block sits at the computed
            // root. It does not check the footprint or the exact offsets.
            root = ((JutsuForgeContent.JutsuForgePartBlock) oldState.func_177230_c()).rootFrom(removedPos, oldState);
            if (!world.func_175667_e(root))
                return;
            BlockState rootState = world.func_180495_p(root);
            if (rootState.func_177230_c() != JutsuForgeContent.JUTSU_FORGE_BLOCK)
                return;
            facing = rootState.func_177229_b(JutsuForgeContent.JutsuForgeRootBlock.FACING);
        } else {
            return;
        }
        removeStructure(world, root, facing, false);
    }

    /**
     * Lets other forge code tell the service's own block writes apart from outside removals.
     */
    static boolean isStructureMutation() {
        return STRUCTURE_MUTATION.get();
    }

    /**
     * Checks every footprint position first, then every support position, and returns the first
     * denial found. For example, a blocked footprint gives clearance_required even when the
     * foundation would also fail.
     */
    private static PlacementValidation validatePlacement(ServerWorld world, BlockPos root, Direction facing) {
        for (JutsuForgeFootprint.PartPlacement placement : JutsuForgeFootprint.placements(root, facing)) {
            BlockPos pos = placement.pos;
            // A position outside the vertical range from 0 to the world's bound is reported with
            // the same key as an unloaded chunk.
            if (pos.func_177956_o() < 0 || pos.func_177956_o() >= world.func_217301_I() || !world.func_175667_e(pos))
                return PlacementValidation.deny("message.iceeramen.jutsu_forge.loaded_chunks_required");
            BlockState existing = world.func_180495_p(pos);
            if (!existing.isAir(world, pos) && !existing.func_185904_a().func_76222_j())
                return PlacementValidation.deny("message.iceeramen.jutsu_forge.clearance_required");
        }
        for (BlockPos support : JutsuForgeFootprint.support(root, facing)) {
            if (!world.func_175667_e(support) || !world.func_180495_p(support).func_224755_d(world, support, Direction.UP))
                return PlacementValidation.deny("message.iceeramen.jutsu_forge.foundation_required");
        }
        return PlacementValidation.allow();
    }

    /**
     * Writes the root before the parts because the tile that is initialized at the end lives at
     * the root. The original states are captured in footprint order before any write.
     */
    private static boolean placeStructure(ServerWorld world, BlockPos root, Direction facing) {
        List<JutsuForgeFootprint.PartPlacement> placements = JutsuForgeFootprint.placements(root, facing);
        Map<BlockPos, BlockState> originals = new LinkedHashMap<BlockPos, BlockState>();
        for (JutsuForgeFootprint.PartPlacement placement : placements)
            originals.put(placement.pos, world.func_180495_p(placement.pos));
        // The flag must be set before the first write; otherwise replacing or restoring blocks
        // could start onStructureBlockRemoved's teardown partway through placement.
        STRUCTURE_MUTATION.set(Boolean.TRUE);
        try {
            BlockState rootState = JutsuForgeContent.JUTSU_FORGE_BLOCK.func_176223_P()
                    .func_206870_a(JutsuForgeContent.JutsuForgeRootBlock.FACING, facing);
            if (!world.func_180501_a(root, rootState, 3)) {
                restoreOriginals(world, originals);
                return false;
            }
            JutsuForgeContent.JutsuForgePartBlock part = (JutsuForgeContent.JutsuForgePartBlock) JutsuForgeContent.JUTSU_FORGE_PART_BLOCK;
            for (JutsuForgeFootprint.PartPlacement placement : placements) {
                // The root position was already written with the root state, so it is skipped
                // here.
                if (placement.pos.equals(root))
                    continue;
                BlockState partState = part.forPlacement(placement.offsetX, placement.offsetY, placement.offsetZ);
                if (!world.func_180501_a(placement.pos, partState, 3)) {
                    restoreOriginals(world, originals);
                    return false;
                }
            }
            TileEntity tile = world.func_175625_s(root);
            if (!(tile instanceof JutsuForgeTileEntity)) {
                restoreOriginals(world, originals);
                return false;
            }
            ((JutsuForgeTileEntity) tile).initialize(facing);
            return true;
        } catch (RuntimeException ignored) {
            restoreOriginals(world, originals);
            return false;
        } finally {
            // remove() resets the thread-local, so the next get returns the FALSE initial value.
            STRUCTURE_MUTATION.remove();
        }
    }

    /**
     * Writes back every captured state, including positions that were never changed, and ignores
     * each write's result.
     */
    private static void restoreOriginals(ServerWorld world, Map<BlockPos, BlockState> originals) {
        for (Map.Entry<BlockPos, BlockState> entry : originals.entrySet())
            world.func_180501_a(entry.getKey(), entry.getValue(), 3);
    }

    /**
     * Returns false without changing anything if any footprint position is unloaded. Otherwise it
     * cancels the service session before clearing any block.
     */
    private static boolean removeStructure(ServerWorld world, BlockPos root, Direction facing, boolean dropItem) {
        List<JutsuForgeFootprint.PartPlacement> placements = JutsuForgeFootprint.placements(root, facing);
        for (JutsuForgeFootprint.PartPlacement placement : placements) {
            if (!world.func_175667_e(placement.pos))
                return false;
        }
        JutsuForgeService.cancelRoot(world, root);
        STRUCTURE_MUTATION.set(Boolean.TRUE);
        try {
            for (JutsuForgeFootprint.PartPlacement placement : placements) {
                BlockState state = world.func_180495_p(placement.pos);
                // Only the root block at the root position and parts whose computed root equals
                // this root are cleared. Other blocks inside the footprint, including another
                // forge's parts, stay in place.
                boolean ownedRoot = placement.pos.equals(root)
                        && state.func_177230_c() == JutsuForgeContent.JUTSU_FORGE_BLOCK;
                boolean ownedPart = state
                        .func_177230_c() == JutsuForgeContent.JUTSU_FORGE_PART_BLOCK
                                && ((JutsuForgeContent.JutsuForgePartBlock) state.func_177230_c())
                                        .rootFrom(placement.pos, state).equals(root);
                if (ownedRoot || ownedPart)
                    world.func_217377_a(placement.pos, false);
            }
        } finally {
            STRUCTURE_MUTATION.remove();
        }
        // The single forge item drops at the root only when dropItem is set and the item exists.
        if (dropItem && JutsuForgeContent.JUTSU_FORGE_ITEM != null)
            Block.func_180635_a(world, root, new ItemStack(JutsuForgeContent.JUTSU_FORGE_ITEM));
        return true;
    }

    /**
     * Result of validatePlacement: place reads key only on a denial, so allow() carries an empty
     * key.
     */
    private static final class PlacementValidation {
        private final boolean allowed;
        private final String key;

        private PlacementValidation(boolean allowed, String key) {
            this.allowed = allowed;
            this.key = key;
        }

        private static PlacementValidation allow() {
            return new PlacementValidation(true, "");
        }

        private static PlacementValidation deny(String key) {
            return new PlacementValidation(false, key);
        }
    }
}
