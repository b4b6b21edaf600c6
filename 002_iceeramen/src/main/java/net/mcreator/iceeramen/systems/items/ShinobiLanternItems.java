/*
 * Registers two lantern blocks, their block items and an invisible light-anchor block, and lights
 * the area around a lantern by filling nearby empty cells with anchors whose state carries a light
 * level from 13 to 15. When a lantern is placed on the server, it picks a precomputed offset
 * layout by kind (standing, hanging regular or plain regular). Each offset resolves to an existing
 * anchor or an empty, fluid-free cell within a few vertical tries, and an anchor is placed or
 * raised there. When a lantern is replaced by another block, cleanup layouts, which also include
 * the hand-listed offsets, are walked. Each anchor found is set to the highest level other
 * lanterns still require there, or removed if none do.
 */
package net.mcreator.iceeramen.systems.items;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.itemgroup.ShinobiWeaponsTabElement;
import net.minecraft.block.AbstractBlock;
import net.minecraft.block.Block;
import net.minecraft.block.BlockRenderType;
import net.minecraft.block.BlockState;
import net.minecraft.block.Blocks;
import net.minecraft.block.SlabBlock;
import net.minecraft.block.material.Material;
import net.minecraft.block.material.PushReaction;
import net.minecraft.entity.LivingEntity;
import net.minecraft.item.BlockItem;
import net.minecraft.item.BlockItemUseContext;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.item.Rarity;
import net.minecraft.state.BooleanProperty;
import net.minecraft.state.DirectionProperty;
import net.minecraft.state.IntegerProperty;
import net.minecraft.state.Property;
import net.minecraft.state.StateContainer;
import net.minecraft.state.properties.BlockStateProperties;
import net.minecraft.state.properties.SlabType;
import net.minecraft.util.Direction;
import net.minecraft.util.Mirror;
import net.minecraft.util.Rotation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.shapes.ISelectionContext;
import net.minecraft.util.math.shapes.VoxelShape;
import net.minecraft.util.math.shapes.VoxelShapes;
import net.minecraft.world.IBlockReader;
import net.minecraft.world.World;
import net.minecraftforge.registries.ObjectHolder;

@IceeramenModElements.ModElement.Tag
public final class ShinobiLanternItems extends IceeramenModElements.ModElement {
	/**
	 * Hand-listed offsets, all at y 0 with levels 14 and 13; they are read only through the merged
	 * cleanup layout, never for placement.
	 */
	private static final LightPlacement[] LEGACY_REGULAR_LIGHTS = {light(2, 0, 0, 14), light(-2, 0, 0, 14),
			light(0, 0, 2, 14), light(0, 0, -2, 14), light(2, 0, 2, 14), light(2, 0, -2, 14), light(-2, 0, 2, 14),
			light(-2, 0, -2, 14), light(5, 0, 0, 13), light(5, 0, 2, 13), light(4, 0, 4, 13), light(2, 0, 5, 13),
			light(0, 0, 5, 13), light(-2, 0, 5, 13), light(-4, 0, 4, 13), light(-5, 0, 2, 13), light(-5, 0, 0, 13),
			light(-5, 0, -2, 13), light(-4, 0, -4, 13), light(-2, 0, -5, 13), light(0, 0, -5, 13), light(2, 0, -5, 13),
			light(4, 0, -4, 13), light(5, 0, -2, 13), light(8, 0, 0, 13), light(8, 0, 3, 13), light(7, 0, 5, 13),
			light(5, 0, 7, 13), light(3, 0, 8, 13), light(0, 0, 8, 13), light(-3, 0, 8, 13), light(-5, 0, 7, 13),
			light(-7, 0, 5, 13), light(-8, 0, 3, 13), light(-8, 0, 0, 13), light(-8, 0, -3, 13), light(-7, 0, -5, 13),
			light(-5, 0, -7, 13), light(-3, 0, -8, 13), light(0, 0, -8, 13), light(3, 0, -8, 13), light(5, 0, -7, 13),
			light(7, 0, -5, 13), light(8, 0, -3, 13)};
	/**
	 * Standing counterpart of the hand-listed offsets, including the lantern's own column at (0,
	 * 0, 0) with level 15.
	 */
	private static final LightPlacement[] LEGACY_STANDING_LIGHTS = {light(0, 0, 0, 15), light(3, 0, 0, 14),
			light(-3, 0, 0, 14), light(0, 0, 3, 14), light(0, 0, -3, 14), light(2, 0, 2, 14), light(2, 0, -2, 14),
			light(-2, 0, 2, 14), light(-2, 0, -2, 14), light(6, 0, 0, 13), light(-6, 0, 0, 13), light(0, 0, 6, 13),
			light(0, 0, -6, 13), light(5, 0, 5, 13), light(5, 0, -5, 13), light(-5, 0, 5, 13), light(-5, 0, -5, 13),
			light(9, 0, 0, 13), light(9, 0, 4, 13), light(6, 0, 6, 13), light(4, 0, 9, 13), light(0, 0, 9, 13),
			light(-4, 0, 9, 13), light(-6, 0, 6, 13), light(-9, 0, 4, 13), light(-9, 0, 0, 13), light(-9, 0, -4, 13),
			light(-6, 0, -6, 13), light(-4, 0, -9, 13), light(0, 0, -9, 13), light(4, 0, -9, 13), light(6, 0, -6, 13),
			light(9, 0, -4, 13), light(12, 0, 0, 13), light(12, 0, 4, 13), light(10, 0, 7, 13), light(7, 0, 10, 13),
			light(4, 0, 12, 13), light(0, 0, 12, 13), light(-4, 0, 12, 13), light(-7, 0, 10, 13), light(-10, 0, 7, 13),
			light(-12, 0, 4, 13), light(-12, 0, 0, 13), light(-12, 0, -4, 13), light(-10, 0, -7, 13),
			light(-7, 0, -10, 13), light(-4, 0, -12, 13), light(0, 0, -12, 13), light(4, 0, -12, 13),
			light(7, 0, -10, 13), light(10, 0, -7, 13), light(12, 0, -4, 13)};
	/**
	 * Step between flat layout grid points; with radius 15 the columns run -15, -10, -5, 0, 5, 10,
	 * 15.
	 */
	private static final int LIGHT_GRID_SPACING = 5;
	/**
	 * Used both as the horizontal step of each hanging layer and as the depth between layers.
	 */
	private static final int HANGING_LIGHT_GRID_SPACING = 8;
	private static final int REGULAR_ANCHOR_RADIUS = 15;
	private static final int STANDING_ANCHOR_RADIUS = 20;
	/**
	 * Not a multiple of 8, so layers at 8, 16 and 24 below are followed by an extra layer at
	 * exactly 30.
	 */
	private static final int REGULAR_HANGING_DEPTH = 30;
	/**
	 * Tried in this order per offset, so the lowest free cell wins.
	 */
	private static final int[] REGULAR_VERTICAL_OFFSETS = {0, 1, 2};
	private static final int[] STANDING_VERTICAL_OFFSETS = {0, 1, 2, 3, 4};
	/**
	 * Hanging lanterns try the layout height first, then one step to each side.
	 */
	private static final int[] HANGING_TARGET_ADJUSTMENTS = {0, -1, 1};
	/**
	 * These arrays are built during class initialization, and textual order matters: mergeLayouts
	 * below reads the legacy arrays, which must already be assigned above it.
	 */
	private static final LightPlacement[] REGULAR_LIGHTS = buildLightLayout(REGULAR_ANCHOR_RADIUS);
	/**
	 * Worked size: the flat part has 28 entries, and each of the 4 hanging layers adds a 3 by 3
	 * grid, 9 entries, giving 64 in all.
	 */
	private static final LightPlacement[] REGULAR_HANGING_LIGHTS = buildHangingLightLayout(REGULAR_ANCHOR_RADIUS,
			REGULAR_HANGING_DEPTH);
	private static final LightPlacement[] STANDING_LIGHTS = buildLightLayout(STANDING_ANCHOR_RADIUS);
	// Cleanup also visits the legacy layouts so anchors placed by those layouts get removed too
	private static final LightPlacement[] REGULAR_CLEANUP_LIGHTS = mergeLayouts(REGULAR_LIGHTS, LEGACY_REGULAR_LIGHTS);
	private static final LightPlacement[] STANDING_CLEANUP_LIGHTS = mergeLayouts(STANDING_LIGHTS,
			LEGACY_STANDING_LIGHTS);
	/**
	 * Single instances shared by the registry suppliers and by the layout code, which compares
	 * world blocks against them by identity.
	 */
	private static final LanternBlock REGULAR_BLOCK =
			(LanternBlock) new LanternBlock(false).setRegistryName("lantern");
	private static final LanternBlock STANDING_BLOCK =
			(LanternBlock) new LanternBlock(true).setRegistryName("standing_lantern");
	private static final LightAnchorBlock LIGHT_ANCHOR_BLOCK =
			(LightAnchorBlock) new LightAnchorBlock().setRegistryName("lantern_light_anchor");

	/**
	 * Filled in by Forge from the registries by name; the Block and Item holders share a name
	 * because each block item is registered under its block's name.
	 */
	@ObjectHolder("iceeramen:lantern")
	public static final Block LANTERN = null;
	@ObjectHolder("iceeramen:standing_lantern")
	public static final Block STANDING_LANTERN = null;
	@ObjectHolder("iceeramen:lantern")
	public static final Item LANTERN_ITEM = null;
	@ObjectHolder("iceeramen:standing_lantern")
	public static final Item STANDING_LANTERN_ITEM = null;
	@ObjectHolder("iceeramen:lantern_light_anchor")
	public static final Block LANTERN_LIGHT_ANCHOR = null;

	public ShinobiLanternItems(IceeramenModElements elements) {
		super(elements, 9911);
	}

	/**
	 * The light anchor gets no item, so it can only appear through placeLightAnchors.
	 */
	@Override
	public void initElements() {
		elements.blocks.add(() -> REGULAR_BLOCK);
		elements.blocks.add(() -> STANDING_BLOCK);
		elements.blocks.add(() -> LIGHT_ANCHOR_BLOCK);
		elements.items.add(() -> new BlockItem(REGULAR_BLOCK, lanternItemProperties()).setRegistryName("lantern"));
		elements.items.add(() -> new BlockItem(STANDING_BLOCK, lanternItemProperties()).setRegistryName("standing_lantern"));
	}

	/**
	 * Builds a fresh properties object on each call, so the two items don't share one instance.
	 */
	private static Item.Properties lanternItemProperties() {
		return new Item.Properties().func_200916_a(ShinobiWeaponsTabElement.tab).func_200917_a(16).func_208103_a(Rarity.UNCOMMON);
	}

	private static LightPlacement light(int x, int y, int z, int level) {
		return new LightPlacement(new BlockPos(x, y, z), level);
	}

	/**
	 * Keeps grid points inside the circle except the centre, which the lantern itself occupies.
	 * For radius 15: the x 0 column keeps 6 points, x ±5 and ±10 keep z from -10 to 10 (5 each),
	 * and x ±15 keeps only z 0, giving 28 entries, all at level 15.
	 */
	private static LightPlacement[] buildLightLayout(int radius) {
		List<LightPlacement> placements = new ArrayList<>();
		int radiusSquared = radius * radius;

		for (int x = -radius; x <= radius; x += LIGHT_GRID_SPACING) {
			for (int z = -radius; z <= radius; z += LIGHT_GRID_SPACING) {
				if ((x != 0 || z != 0) && x * x + z * z <= radiusSquared) {
					placements.add(light(x, 0, z, 15));
				}
			}
		}

		return placements.toArray(new LightPlacement[0]);
	}

	/**
	 * Starts from the flat layout, then adds full-level layers below at depths 8, 16, 24 and, when
	 * depth isn't a multiple of the step, at depth itself.
	 */
	private static LightPlacement[] buildHangingLightLayout(int radius, int depth) {
		List<LightPlacement> placements = new ArrayList<>();
		for (LightPlacement placement : buildLightLayout(radius)) {
			placements.add(placement);
		}

		int radiusSquared = radius * radius;
		for (int down = HANGING_LIGHT_GRID_SPACING; down <= depth; down += HANGING_LIGHT_GRID_SPACING) {
			addHangingLightLayer(placements, radius, radiusSquared, down);
		}
		if (depth % HANGING_LIGHT_GRID_SPACING != 0) {
			addHangingLightLayer(placements, radius, radiusSquared, depth);
		}
		return placements.toArray(new LightPlacement[0]);
	}

	private static void addHangingLightLayer(List<LightPlacement> placements, int radius, int radiusSquared, int down) {
		// Integer division snaps the grid to multiples of 8: 15 / 8 = 1, times 8 gives 8, so the
		// grid is -8, 0, 8.
		int gridLimit = radius / HANGING_LIGHT_GRID_SPACING * HANGING_LIGHT_GRID_SPACING;
		for (int x = -gridLimit; x <= gridLimit; x += HANGING_LIGHT_GRID_SPACING) {
			for (int z = -gridLimit; z <= gridLimit; z += HANGING_LIGHT_GRID_SPACING) {
				// There is no centre exclusion here, so the column straight under the lantern gets
				// an anchor at every depth.
				if (x * x + z * z <= radiusSquared) {
					placements.add(light(x, -down, z, 15));
				}
			}
		}
	}

	/**
	 * Current offsets come first; overlapping entries such as (5, 0, 0) are visited twice during
	 * cleanup, and the second visit simply re-evaluates the same cell.
	 */
	private static LightPlacement[] mergeLayouts(LightPlacement[] current, LightPlacement[] legacy) {
		LightPlacement[] merged = new LightPlacement[current.length + legacy.length];
		System.arraycopy(current, 0, merged, 0, current.length);
		System.arraycopy(legacy, 0, merged, current.length, legacy.length);
		return merged;
	}

	/**
	 * Standing lanterns ignore the hanging flag.
	 */
	private static LightPlacement[] lightsFor(boolean standing, boolean hanging) {
		return standing ? STANDING_LIGHTS : hanging ? REGULAR_HANGING_LIGHTS : REGULAR_LIGHTS;
	}

	/**
	 * The hanging layout has no hand-listed part to merge, so cleanup uses it as is.
	 */
	private static LightPlacement[] cleanupLightsFor(boolean standing, boolean hanging) {
		return standing ? STANDING_CLEANUP_LIGHTS : hanging ? REGULAR_HANGING_LIGHTS : REGULAR_CLEANUP_LIGHTS;
	}

	private static int[] verticalOffsetsFor(boolean standing, boolean hanging) {
		return hanging ? HANGING_TARGET_ADJUSTMENTS : standing ? STANDING_VERTICAL_OFFSETS : REGULAR_VERTICAL_OFFSETS;
	}

	/**
	 * Returns the cell to use for one offset, or null when none qualifies. The first pass prefers
	 * an anchor already present at any vertical try, so overlapping lanterns share one anchor
	 * instead of stacking several.
	 */
	@Nullable
	private static BlockPos resolveLightTarget(World world, BlockPos source, LightPlacement placement, boolean standing, boolean hanging) {
		int[] verticalOffsets = verticalOffsetsFor(standing, hanging);
		BlockPos base = source.func_177971_a(placement.offset);

		for (int verticalOffset : verticalOffsets) {
			BlockPos candidate = base.func_177981_b(verticalOffset);
			// Cells in areas that aren't loaded are skipped rather than read.
			if (world.isAreaLoaded(candidate, 0) && world.func_180495_p(candidate).func_177230_c() == LIGHT_ANCHOR_BLOCK) {
				return candidate;
			}
		}

		// Second pass: the first air cell without fluid in try order.
		for (int verticalOffset : verticalOffsets) {
			BlockPos candidate = base.func_177981_b(verticalOffset);
			if (world.isAreaLoaded(candidate, 0)) {
				BlockState current = world.func_180495_p(candidate);
				if (current.isAir(world, candidate) && world.func_204610_c(candidate).func_206888_e()) {
					return candidate;
				}
			}
		}

		return null;
	}

	/**
	 * Cells that already hold an anchor are re-read here because resolveLightTarget can return
	 * either an anchor or an empty cell.
	 */
	private static void placeLightAnchors(World world, BlockPos source, boolean standing, boolean hanging) {
		for (LightPlacement placement : lightsFor(standing, hanging)) {
			BlockPos target = resolveLightTarget(world, source, placement, standing, hanging);
			if (target == null) {
				continue;
			}

			BlockState current = world.func_180495_p(target);
			if (current.func_177230_c() == LIGHT_ANCHOR_BLOCK) {
				// Levels only go up: an anchor at 13 reached by a level 15 offset becomes 15,
				// while a level 13 offset leaves a 15 anchor alone, so overlapping lanterns keep
				// the strongest value.
				if (current.func_177229_b(LightAnchorBlock.LEVEL) < placement.level) {
					world.func_180501_a(target, current.func_206870_a(LightAnchorBlock.LEVEL, placement.level), 2);
				}
			} else if (current.isAir(world, target) && world.func_204610_c(target).func_206888_e()) {
				world.func_180501_a(target, LIGHT_ANCHOR_BLOCK.func_176223_P().func_206870_a(LightAnchorBlock.LEVEL, placement.level), 2);
			}
		}
	}

	/**
	 * Checks every vertical try of every cleanup offset, not just the cell placement chose, since
	 * the chosen try depended on the world at placement time.
	 */
	private static void removeLightAnchors(World world, BlockPos source, boolean standing, boolean hanging) {
		for (LightPlacement placement : cleanupLightsFor(standing, hanging)) {
			BlockPos base = source.func_177971_a(placement.offset);
			for (int verticalOffset : verticalOffsetsFor(standing, hanging)) {
				BlockPos target = base.func_177981_b(verticalOffset);
				if (world.isAreaLoaded(target, 0) && world.func_180495_p(target).func_177230_c() == LIGHT_ANCHOR_BLOCK) {
					// Zero means no other lantern's layout reaches this cell, so the anchor is
					// replaced; otherwise its level is rewritten only when it differs.
					int requiredLevel = requiredLightLevel(world, target, source);
					if (requiredLevel == 0) {
						world.func_180501_a(target, Blocks.field_150350_a.func_176223_P(), 2);
					} else {
						BlockState current = world.func_180495_p(target);
						if (current.func_177229_b(LightAnchorBlock.LEVEL) != requiredLevel) {
							world.func_180501_a(target, current.func_206870_a(LightAnchorBlock.LEVEL, requiredLevel), 2);
						}
					}
				}
			}
		}
	}

	// Highest level that any remaining lantern nearby still needs at the target
	private static int requiredLightLevel(World world, BlockPos target, BlockPos removedSource) {
		// Regular lanterns are checked twice, once per value of HANGING, because the two kinds use
		// different layouts and vertical tries.
		int regular = requiredLevelFrom(world, target, removedSource, REGULAR_BLOCK, REGULAR_CLEANUP_LIGHTS, REGULAR_VERTICAL_OFFSETS, false);
		int hanging = requiredLevelFrom(world, target, removedSource, REGULAR_BLOCK, REGULAR_HANGING_LIGHTS, HANGING_TARGET_ADJUSTMENTS,
				true);
		int standing = requiredLevelFrom(world, target, removedSource, STANDING_BLOCK, STANDING_CLEANUP_LIGHTS, STANDING_VERTICAL_OFFSETS,
				null);
		return Math.max(Math.max(regular, hanging), standing);
	}

	/**
	 * Walks each layout backwards: subtracting the offset and undoing each vertical try from the
	 * target gives every position a matching lantern could occupy, and the highest level among
	 * matches is returned.
	 */
	private static int requiredLevelFrom(World world, BlockPos target, BlockPos removedSource, Block sourceBlock,
			LightPlacement[] placements, int[] verticalOffsets, @Nullable Boolean expectedHanging) {
		int requiredLevel = 0;
		for (LightPlacement placement : placements) {
			BlockPos baseSource = target.func_177973_b(placement.offset);
			for (int verticalOffset : verticalOffsets) {
				BlockPos possibleSource = baseSource.func_177979_c(verticalOffset);
				// The lantern being removed is excluded so its own layout doesn't keep its anchors
				// alive.
				if (possibleSource.equals(removedSource) || !world.isAreaLoaded(possibleSource, 0)) {
					continue;
				}

				BlockState sourceState = world.func_180495_p(possibleSource);
				if (sourceState.func_177230_c() != sourceBlock) {
					continue;
				}
				// Null skips the HANGING check, used for standing lanterns, which placement never
				// marks as hanging.
				if (expectedHanging != null && sourceState.func_177229_b(LanternBlock.HANGING) != expectedHanging.booleanValue()) {
					continue;
				}

				requiredLevel = Math.max(requiredLevel, placement.level);
				// 15 is the top of the anchor's LEVEL range, so no later match can raise it.
				if (requiredLevel == 15) {
					return 15;
				}
			}
		}
		return requiredLevel;
	}

	/**
	 * One layout entry: a relative offset from the lantern and the anchor level wanted there.
	 */
	private static final class LightPlacement {
		private final BlockPos offset;
		private final int level;

		private LightPlacement(BlockPos offset, int level) {
			this.offset = offset;
			this.level = level;
		}
	}

	/**
	 * Block for both lantern kinds; the standing flag selects hardness, shapes and light layout,
	 * and the state records facing, sitting on a bottom slab, and hanging.
	 */
	public static final class LanternBlock extends Block {
		public static final DirectionProperty FACING = BlockStateProperties.field_208157_J;
		public static final BooleanProperty LOWERED = BooleanProperty.func_177716_a("lowered");
		public static final BooleanProperty HANGING = BooleanProperty.func_177716_a("hanging");
		/**
		 * Shape values are in sixteenths of a block; standing shapes reach above the block's own
		 * cell, up to 30.5.
		 */
		private static final VoxelShape REGULAR_SHAPE = Block.func_208617_a(3.5, 0, 3.5, 12.5, 11.0, 12.5);
		/**
		 * Starts at -8 so the lantern sits on the top face of a bottom slab below it.
		 */
		private static final VoxelShape REGULAR_LOWERED_SHAPE = Block.func_208617_a(3.5, -8.0, 3.5, 12.5, 3.0, 12.5);
		private static final VoxelShape REGULAR_HANGING_SHAPE = Block.func_208617_a(3.5, 3.0, 3.5, 12.5, 16.0, 12.5);
		private static final VoxelShape STANDING_SHAPE = Block.func_208617_a(3.0, 0, 3.0, 13.0, 30.5, 13.0);
		private static final VoxelShape STANDING_LOWERED_SHAPE = Block.func_208617_a(3.0, -8.0, 3.0, 13.0, 22.5, 13.0);
		private final boolean standing;

		/**
		 * Standing lanterns get the larger hardness value; both kinds emit light 15 for every
		 * state.
		 */
		private LanternBlock(boolean standing) {
			super(AbstractBlock.Properties.func_200945_a(Material.field_151576_e)
					.func_200948_a(standing ? 2.4F : 1.8F, 6.0F)
					.func_235838_a_(state -> 15)
					.func_226896_b_());
			this.standing = standing;
			func_180632_j(this.field_176227_L.func_177621_b().func_206870_a(FACING, Direction.NORTH).func_206870_a(LOWERED, false)
					.func_206870_a(HANGING, false));
		}

		/**
		 * Only regular lanterns can hang: when the context reports Direction.DOWN or the block
		 * above is Blocks.field_235341_dI_. A hanging lantern is never lowered, even above a
		 * bottom slab.
		 */
		@Nullable
		public BlockState func_196258_a(BlockItemUseContext context) {
			boolean hanging = !this.standing && (context.func_196000_l() == Direction.DOWN
					|| context.func_195991_k().func_180495_p(context.func_195995_a().func_177984_a()).func_177230_c() == Blocks.field_235341_dI_);
			BlockState support = context.func_195991_k().func_180495_p(context.func_195995_a().func_177977_b());
			boolean lowered = !hanging && support.func_177230_c() instanceof SlabBlock
					&& support.func_177229_b(SlabBlock.field_196505_a) == SlabType.BOTTOM;
			return this.func_176223_P().func_206870_a(FACING, context.func_195992_f().func_176734_d()).func_206870_a(LOWERED, lowered)
					.func_206870_a(HANGING, hanging);
		}

		@Override
		protected void func_206840_a(StateContainer.Builder<Block, BlockState> builder) {
			builder.func_206894_a(FACING, LOWERED, HANGING);
		}

		@Override
		public BlockState func_185499_a(BlockState state, Rotation rotation) {
			return state.func_206870_a(FACING, rotation.func_185831_a(state.func_177229_b(FACING)));
		}

		@Override
		public BlockState func_185471_a(BlockState state, Mirror mirror) {
			return state.func_185907_a(mirror.func_185800_a(state.func_177229_b(FACING)));
		}

		@Override
		public BlockRenderType func_149645_b(BlockState state) {
			return BlockRenderType.MODEL;
		}

		/**
		 * HANGING is checked before LOWERED, so a regular lantern with both set uses the hanging
		 * shape.
		 */
		@Override
		public VoxelShape func_220053_a(BlockState state, IBlockReader world, BlockPos pos, ISelectionContext context) {
			if (!this.standing && state.func_177229_b(HANGING)) {
				return REGULAR_HANGING_SHAPE;
			}
			if (state.func_177229_b(LOWERED)) {
				return this.standing ? STANDING_LOWERED_SHAPE : REGULAR_LOWERED_SHAPE;
			}
			return this.standing ? STANDING_SHAPE : REGULAR_SHAPE;
		}

		/**
		 * Collision matches the selection shape, so the visible box is also solid.
		 */
		@Override
		public VoxelShape func_220071_b(BlockState state, IBlockReader world, BlockPos pos, ISelectionContext context) {
			return this.func_220053_a(state, world, pos, context);
		}

		/**
		 * Refusing pushes keeps the lantern at the position its anchors were computed from.
		 */
		@Override
		public PushReaction func_149656_h(BlockState state) {
			return PushReaction.BLOCK;
		}

		/**
		 * Anchors are placed only when world.field_72995_K is false, after the superclass
		 * handling.
		 */
		@Override
		public void func_180633_a(World world, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
			super.func_180633_a(world, pos, state, placer, stack);
			if (!world.field_72995_K) {
				placeLightAnchors(world, pos, this.standing, state.func_177229_b(HANGING));
			}
		}

		/**
		 * Cleanup runs only when the block itself changes, so state-only updates such as rotation
		 * keep the anchors. It runs before the superclass call.
		 */
		@Override
		public void func_196243_a(BlockState state, World world, BlockPos pos, BlockState newState, boolean isMoving) {
			if (!world.field_72995_K && state.func_177230_c() != newState.func_177230_c()) {
				removeLightAnchors(world, pos, this.standing, state.func_177229_b(HANGING));
			}
			super.func_196243_a(state, world, pos, newState, isMoving);
		}
	}

	/**
	 * Invisible, shapeless block whose LEVEL state sets the light it emits.
	 */
	private static final class LightAnchorBlock extends Block {
		/**
		 * The range 13 to 15 covers every level used in the layouts, so lowering to a required
		 * level always stays valid.
		 */
		private static final IntegerProperty LEVEL = IntegerProperty.func_177719_a("level", 13, 15);

		private LightAnchorBlock() {
			super(AbstractBlock.Properties.func_200945_a(Material.field_151579_a).func_200942_a().func_226896_b_().func_222380_e()
					.func_235838_a_(state -> state.func_177229_b(LEVEL)));
			func_180632_j(this.field_176227_L.func_177621_b().func_206870_a(LEVEL, 15));
		}

		@Override
		protected void func_206840_a(StateContainer.Builder<Block, BlockState> builder) {
			builder.func_206894_a(LEVEL);
		}

		@Override
		public BlockRenderType func_149645_b(BlockState state) {
			return BlockRenderType.INVISIBLE;
		}

		/**
		 * Empty shapes leave anchors unselectable and non-colliding, so players pass through the
		 * lit cells.
		 */
		@Override
		public VoxelShape func_220053_a(BlockState state, IBlockReader world, BlockPos pos, ISelectionContext context) {
			return VoxelShapes.func_197880_a();
		}

		@Override
		public VoxelShape func_220071_b(BlockState state, IBlockReader world, BlockPos pos, ISelectionContext context) {
			return VoxelShapes.func_197880_a();
		}
	}
}
