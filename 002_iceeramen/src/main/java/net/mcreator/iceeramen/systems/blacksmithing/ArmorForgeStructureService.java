/*
 * Places, locates and removes the multi-block armor forge: a root block that holds an
 * ArmorForgeTileEntity, plus part blocks laid out around it by ArmorForgeFootprint. place checks
 * the whole footprint and its support first, then writes the root and every part, and writes the
 * saved previous states back if any step fails. resolveRoot maps a root or part position back to
 * its root after checking the part's stored offsets, and the facing, tile, bounds and interaction
 * queries all go through it. A per-thread flag marks the service's own bulk edits so that
 * onStructureBlockRemoved does not start a second removal while they run.
 */
package net.mcreator.iceeramen.systems.blacksmithing;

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
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;

/** Owns placement, logical resolution, and shared removal for the whole assembly. */
public final class ArmorForgeStructureService {
	/**
	 * Per-thread flag, FALSE by default. It is set to TRUE only inside placeStructure and
	 * removeStructure and cleared with remove() in their finally blocks. While it is set,
	 * onStructureBlockRemoved returns at once.
	 */
	private static final ThreadLocal<Boolean> STRUCTURE_MUTATION = new ThreadLocal<Boolean>() {
		@Override
		protected Boolean initialValue() {
			return Boolean.FALSE;
		}
	};

	private ArmorForgeStructureService() {
	}

	/**
	 * A null context or a null func_195999_j fails. When field_72995_K is set, the method reports
	 * SUCCESS without checking or placing anything. Real work needs a ServerWorld and a
	 * ServerPlayerEntity.
	 */
	public static ActionResultType place(ItemUseContext context) {
		if (context == null || context.func_195999_j() == null) {
			return ActionResultType.FAIL;
		}

		World rawWorld = context.func_195991_k();
		if (rawWorld.field_72995_K) {
			return ActionResultType.SUCCESS;
		}
		if (!(rawWorld instanceof ServerWorld) || !(context.func_195999_j() instanceof ServerPlayerEntity)) {
			return ActionResultType.FAIL;
		}

		ServerWorld world = (ServerWorld) rawWorld;
		ServerPlayerEntity player = (ServerPlayerEntity) context.func_195999_j();
		// A missing face counts as UP, so in that case the root candidate is the block above the
		// clicked one.
		Direction clickedFace = context.func_196000_l() == null ? Direction.UP : context.func_196000_l();
		BlockPos clicked = context.func_195995_a();
		BlockState clickedState = world.func_180495_p(clicked);
		// The clicked position itself becomes the root when its material passes func_76222_j.
		// Otherwise the neighbour across clickedFace is used; for example, clicking the UP face of
		// a failing block at (5,64,5) gives root (5,65,5).
		BlockPos root = clickedState.func_185904_a().func_76222_j() ? clicked : clicked.func_177972_a(clickedFace);
		// The facing comes from the player, not from the clicked face.
		Direction facing = player.func_174811_aO().func_176734_d();

		// Every cell is checked before any block is written, so a denial leaves the world
		// unchanged and only sends the reason text to the player.
		PlacementValidation validation = validatePlacement(world, root, facing);
		if (!validation.allowed) {
			player.func_146105_b(new StringTextComponent(validation.reason), false);
			return ActionResultType.FAIL;
		}

		// placeStructure writes back its own partial changes, so a failure here only needs a
		// message.
		if (!placeStructure(world, root, facing)) {
			player.func_146105_b(new StringTextComponent("The complete armor forge footprint could not be placed."), false);
			return ActionResultType.FAIL;
		}
		// The item is consumed only after a successful placement, and not at all when
		// func_184812_l_ holds.
		if (!player.func_184812_l_()) {
			context.func_195996_i().func_190918_g(1);
		}
		world.func_184133_a(null, root, SoundEvents.field_187692_g, SoundCategory.BLOCKS, 0.8F, 0.85F);
		return ActionResultType.SUCCESS;
	}

	public static boolean isForgeBlock(Block block) {
		return ArmorForgeContent.isForgeBlock(block);
	}

	public static boolean isForgeBlock(BlockState state) {
		return ArmorForgeContent.isForgeBlock(state);
	}

	/**
	 * Returns null unless the position is loaded and is either the root block or a part block. A
	 * root returns its own position through func_185334_h. A part is accepted only if the root it
	 * points to is loaded and is the root block, the position lies in that root's footprint for
	 * its saved version, and the stored offsets match the real offset.
	 */
	@Nullable
	public static BlockPos resolveRoot(World world, BlockPos rootOrPart) {
		if (world == null || rootOrPart == null || !world.func_175667_e(rootOrPart)) {
			return null;
		}
		BlockState selected = world.func_180495_p(rootOrPart);
		if (selected.func_177230_c() == ArmorForgeContent.ARMOR_FORGE_BLOCK) {
			return rootOrPart.func_185334_h();
		}
		if (selected.func_177230_c() != ArmorForgeContent.ARMOR_FORGE_PART_BLOCK) {
			return null;
		}

		ArmorForgeContent.ArmorForgePartBlock part = (ArmorForgeContent.ArmorForgePartBlock) selected.func_177230_c();
		BlockPos root = part.rootFrom(rootOrPart, selected);
		if (!world.func_175667_e(root)) {
			return null;
		}
		BlockState rootState = world.func_180495_p(root);
		if (rootState.func_177230_c() != ArmorForgeContent.ARMOR_FORGE_BLOCK) {
			return null;
		}
		Direction facing = rootState.func_177229_b(ArmorForgeContent.ArmorForgeRootBlock.FACING);
		// Falls back to version 2 when the root holds no ArmorForgeTileEntity.
		int footprintVersion = footprintVersion(world, root);
		if (!ArmorForgeFootprint.containsForVersion(root, facing, rootOrPart, footprintVersion)) {
			return null;
		}
		int offsetX = rootOrPart.func_177958_n() - root.func_177958_n();
		int offsetY = rootOrPart.func_177956_o() - root.func_177956_o();
		int offsetZ = rootOrPart.func_177952_p() - root.func_177952_p();
		// ROOT_OFFSET_X and ROOT_OFFSET_Z are stored shifted up by one, while Y is stored as is.
		// For example, a part at root + (-1, 2, 1) must carry X=0, Y=2, Z=2 (0-1=-1, 2=2, 2-1=1).
		// Any mismatch gives null.
		boolean partAgrees = selected.func_177229_b(ArmorForgeContent.ArmorForgePartBlock.ROOT_OFFSET_X).intValue() - 1 == offsetX
				&& selected.func_177229_b(ArmorForgeContent.ArmorForgePartBlock.ROOT_OFFSET_Y).intValue() == offsetY
				&& selected.func_177229_b(ArmorForgeContent.ArmorForgePartBlock.ROOT_OFFSET_Z).intValue() - 1 == offsetZ;
		return partAgrees ? root.func_185334_h() : null;
	}

	@Nullable
	public static Direction getFacing(World world, BlockPos rootOrPart) {
		BlockPos root = resolveRoot(world, rootOrPart);
		if (root == null) {
			return null;
		}
		BlockState state = world.func_180495_p(root);
		return state.func_177229_b(ArmorForgeContent.ArmorForgeRootBlock.FACING);
	}

	@Nullable
	public static ArmorForgeTileEntity resolveTile(World world, BlockPos rootOrPart) {
		BlockPos root = resolveRoot(world, rootOrPart);
		if (root == null) {
			return null;
		}
		TileEntity tile = world.func_175625_s(root);
		return tile instanceof ArmorForgeTileEntity ? (ArmorForgeTileEntity) tile : null;
	}

	@Nullable
	public static AxisAlignedBB interactionBounds(World world, BlockPos rootOrPart) {
		BlockPos root = resolveRoot(world, rootOrPart);
		if (root == null) {
			return null;
		}
		Direction facing = world.func_180495_p(root).func_177229_b(ArmorForgeContent.ArmorForgeRootBlock.FACING);
		return ArmorForgeFootprint.interactionBounds(root, facing);
	}

	/**
	 * True only when func_72326_a holds between the player's func_174813_aQ box and the assembly's
	 * interaction bounds, looked up in the player's own field_70170_p world. A null player, a null
	 * position or unresolved bounds give false.
	 */
	public static boolean canInteract(PlayerEntity player, BlockPos rootOrPart) {
		if (player == null || rootOrPart == null) {
			return false;
		}
		AxisAlignedBB bounds = interactionBounds(player.field_70170_p, rootOrPart);
		return bounds != null && player.func_174813_aQ().func_72326_a(bounds);
	}

	/** Server-only removal of a whole assembly; rejects positions that do not resolve to a root. */
	static boolean removeAt(ServerWorld world, BlockPos rootOrPart, boolean dropItem) {
		if (world == null || rootOrPart == null) {
			return false;
		}
		// A part whose offsets disagree with its root resolves to null here, so nothing is removed
		// and false is returned.
		BlockPos root = resolveRoot(world, rootOrPart);
		if (root == null) {
			return false;
		}
		Direction facing = world.func_180495_p(root).func_177229_b(ArmorForgeContent.ArmorForgeRootBlock.FACING);
		return removeStructure(world, root, facing, dropItem);
	}

	/** Removes the rest of the assembly when one of its blocks is removed outside a structure mutation. */
	static void onStructureBlockRemoved(World rawWorld, BlockPos removedPos, BlockState oldState) {
		// Also skipped on a non-ServerWorld and when field_72995_K is set. The STRUCTURE_MUTATION
		// check is what keeps removeStructure's own block removals from coming back in here.
		if (rawWorld == null || rawWorld.field_72995_K || oldState == null || STRUCTURE_MUTATION.get()
				|| !(rawWorld instanceof ServerWorld)) {
			return;
		}
		ServerWorld world = (ServerWorld) rawWorld;
		BlockPos root;
		Direction facing;
		// The old state decides the root. A root supplies its own position and FACING. A part
		// computes its root with rootFrom and reads FACING from the live root, and gives up if
		// that root is unloaded or is no longer the root block.
		if (oldState.func_177230_c() == ArmorForgeContent.ARMOR_FORGE_BLOCK) {
			root = removedPos;
			facing = oldState.func_177229_b(ArmorForgeContent.ArmorForgeRootBlock.FACING);
		} else if (oldState.func_177230_c() == ArmorForgeContent.ARMOR_FORGE_PART_BLOCK) {
			ArmorForgeContent.ArmorForgePartBlock part = (ArmorForgeContent.ArmorForgePartBlock) oldState.func_177230_c();
			root = part.rootFrom(removedPos, oldState);
			if (!world.func_175667_e(root)) {
				return;
			}
			BlockState rootState = world.func_180495_p(root);
			if (rootState.func_177230_c() != ArmorForgeContent.ARMOR_FORGE_BLOCK) {
				return;
			}
			facing = rootState.func_177229_b(ArmorForgeContent.ArmorForgeRootBlock.FACING);
		} else {
			return;
		}
		// Never drops the item. Unlike resolveRoot, this path does not compare the part's stored
		// offsets.
		removeStructure(world, root, facing, false);
	}

	/**
	 * Lets other classes in the package tell whether the current thread is inside a placement or
	 * removal run by this service.
	 */
	static boolean isStructureMutation() {
		return STRUCTURE_MUTATION.get();
	}

	/**
	 * Each footprint cell must have a y of at least 0 and below func_217301_I, must be loaded, and
	 * must be air or pass func_76222_j. Then each support cell must be loaded and pass
	 * func_224755_d on its UP face. The first failing cell decides the message.
	 */
	private static PlacementValidation validatePlacement(ServerWorld world, BlockPos root, Direction facing) {
		for (ArmorForgeFootprint.PartPlacement placement : ArmorForgeFootprint.placements(root, facing)) {
			BlockPos pos = placement.pos;
			if (pos.func_177956_o() < 0 || pos.func_177956_o() >= world.func_217301_I() || !world.func_175667_e(pos)) {
				return PlacementValidation.deny("The complete armor forge must be inside loaded chunks.");
			}
			BlockState existing = world.func_180495_p(pos);
			if (!existing.isAir(world, pos) && !existing.func_185904_a().func_76222_j()) {
				// The size text comes from ArmorForgeFootprint.dimensions() in width x height x
				// depth order. The foundation message uses only width x depth.
				return PlacementValidation.deny("The armor forge needs a clear "
						+ ArmorForgeFootprint.dimensions().width() + "x"
						+ ArmorForgeFootprint.dimensions().height() + "x"
						+ ArmorForgeFootprint.dimensions().depth() + " area.");
			}
		}
		for (BlockPos support : ArmorForgeFootprint.support(root, facing)) {
			if (!world.func_175667_e(support)
					|| !world.func_180495_p(support).func_224755_d(world, support, Direction.UP)) {
				return PlacementValidation.deny("The armor forge needs a solid "
						+ ArmorForgeFootprint.dimensions().width() + "x"
						+ ArmorForgeFootprint.dimensions().depth() + " foundation.");
			}
		}
		return PlacementValidation.allow();
	}

	/**
	 * Every cell's current state is saved into an insertion-ordered map before any write. This
	 * lets any failure, including a thrown RuntimeException, write the old states back. The root
	 * goes first, then each part, all with flag 3. It returns false if any write returns false or
	 * if the root ends up without an ArmorForgeTileEntity; initialize runs only after every part
	 * is in place.
	 */
	private static boolean placeStructure(ServerWorld world, BlockPos root, Direction facing) {
		List<ArmorForgeFootprint.PartPlacement> placements = ArmorForgeFootprint.placements(root, facing);
		Map<BlockPos, BlockState> originals = new LinkedHashMap<BlockPos, BlockState>();
		for (ArmorForgeFootprint.PartPlacement placement : placements) {
			originals.put(placement.pos, world.func_180495_p(placement.pos));
		}

		STRUCTURE_MUTATION.set(Boolean.TRUE);
		try {
			BlockState rootState = ArmorForgeContent.ARMOR_FORGE_BLOCK.func_176223_P()
					.func_206870_a(ArmorForgeContent.ArmorForgeRootBlock.FACING, facing);
			if (!world.func_180501_a(root, rootState, 3)) {
				restoreOriginals(world, originals);
				return false;
			}
			ArmorForgeContent.ArmorForgePartBlock part = (ArmorForgeContent.ArmorForgePartBlock) ArmorForgeContent.ARMOR_FORGE_PART_BLOCK;
			for (ArmorForgeFootprint.PartPlacement placement : placements) {
				// The footprint list includes the root cell, which was already written above.
				if (placement.pos.equals(root)) {
					continue;
				}
				// Each part stores its offset from the root, which resolveRoot later compares with
				// the real offset, along with the placement's colliding flag.
				BlockState partState = part.forPlacement(placement.offsetX, placement.offsetY, placement.offsetZ,
						placement.colliding);
				if (!world.func_180501_a(placement.pos, partState, 3)) {
					restoreOriginals(world, originals);
					return false;
				}
			}
			TileEntity tile = world.func_175625_s(root);
			if (!(tile instanceof ArmorForgeTileEntity)) {
				restoreOriginals(world, originals);
				return false;
			}
			((ArmorForgeTileEntity) tile).initialize(facing);
			return true;
		} catch (RuntimeException exception) {
			restoreOriginals(world, originals);
			return false;
		} finally {
			STRUCTURE_MUTATION.remove();
		}
	}

	/**
	 * Writes every saved state back in saved order with flag 3, including cells that never
	 * changed. The return values are ignored.
	 */
	private static void restoreOriginals(ServerWorld world, Map<BlockPos, BlockState> originals) {
		for (Map.Entry<BlockPos, BlockState> entry : originals.entrySet()) {
			world.func_180501_a(entry.getKey(), entry.getValue(), 3);
		}
	}

	/**
	 * Uses the footprint for the tile's saved version, so older assemblies are removed with their
	 * own layout. If any cell is unloaded it returns false before changing anything. func_217377_a
	 * is called only on the root cell if it still holds the root block, and on parts whose
	 * rootFrom points back to this root. Other blocks, or parts of a neighbouring forge, are left
	 * alone. The item drops only when dropItem is set and ARMOR_FORGE_ITEM is non-null.
	 */
	private static boolean removeStructure(ServerWorld world, BlockPos root, Direction facing, boolean dropItem) {
		List<ArmorForgeFootprint.PartPlacement> placements = ArmorForgeFootprint.placementsForVersion(root, facing,
				footprintVersion(world, root));
		for (ArmorForgeFootprint.PartPlacement placement : placements) {
			if (!world.func_175667_e(placement.pos)) {
				return false;
			}
		}

		// cancelRoot runs before the flag is set and while the root and its tile are still in
		// place.
		ArmorForgeService.cancelRoot(world, root);
		STRUCTURE_MUTATION.set(Boolean.TRUE);
		try {
			for (ArmorForgeFootprint.PartPlacement placement : placements) {
				BlockState state = world.func_180495_p(placement.pos);
				boolean ownedRoot = placement.pos.equals(root)
						&& state.func_177230_c() == ArmorForgeContent.ARMOR_FORGE_BLOCK;
				boolean ownedPart = state.func_177230_c() == ArmorForgeContent.ARMOR_FORGE_PART_BLOCK
						&& ((ArmorForgeContent.ArmorForgePartBlock) state.func_177230_c()).rootFrom(placement.pos, state)
								.equals(root);
				if (ownedRoot || ownedPart) {
					world.func_217377_a(placement.pos, false);
				}
			}
		} finally {
			STRUCTURE_MUTATION.remove();
		}

		if (dropItem && ArmorForgeContent.ARMOR_FORGE_ITEM != null) {
			Block.func_180635_a(world, root, new ItemStack(ArmorForgeContent.ARMOR_FORGE_ITEM));
		}
		return true;
	}

	/**
	 * A root position with no ArmorForgeTileEntity counts as version 2.
	 */
	private static int footprintVersion(World world, BlockPos root) {
		TileEntity tile = world.func_175625_s(root);
		return tile instanceof ArmorForgeTileEntity
				? ((ArmorForgeTileEntity) tile).getFootprintVersion()
				: 2;
	}

	/**
	 * Result of validatePlacement: either allowed, or denied with the message that is shown to the
	 * player.
	 */
	private static final class PlacementValidation {
		private final boolean allowed;
		private final String reason;

		private PlacementValidation(boolean allowed, String reason) {
			this.allowed = allowed;
			this.reason = reason;
		}

		private static PlacementValidation allow() {
			return new PlacementValidation(true, "");
		}

		private static PlacementValidation deny(String reason) {
			return new PlacementValidation(false, reason);
		}
	}
}
