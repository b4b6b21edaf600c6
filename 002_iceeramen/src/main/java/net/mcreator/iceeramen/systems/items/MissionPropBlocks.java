/*
 * Defines three unbreakable mission prop blocks with a horizontal facing, named checkpoint board,
 * relay device and explosive tag, and adds them to the mod element's block list. Each block is
 * created once in a static field and handed over by supplier in initElements. The
 * registry-injected public fields then give other code, such as blockForCommand, the registered
 * blocks. Every block takes both its outline and its collision shape from a PropShape chosen by
 * facing. On the client, all three are put on the cutout render layer.
 */
package net.mcreator.iceeramen.systems.items;

import java.util.function.Supplier;

import net.mcreator.iceeramen.IceeramenModElements;
import net.minecraft.block.AbstractBlock;
import net.minecraft.block.Block;
import net.minecraft.block.BlockRenderType;
import net.minecraft.block.BlockState;
import net.minecraft.block.material.Material;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.RenderTypeLookup;
import net.minecraft.state.DirectionProperty;
import net.minecraft.state.StateContainer;
import net.minecraft.state.properties.BlockStateProperties;
import net.minecraft.util.Direction;
import net.minecraft.util.Mirror;
import net.minecraft.util.Rotation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.shapes.ISelectionContext;
import net.minecraft.util.math.shapes.VoxelShape;
import net.minecraft.world.IBlockReader;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.registries.ObjectHolder;

@IceeramenModElements.ModElement.Tag
public final class MissionPropBlocks extends IceeramenModElements.ModElement {
	private static final MissionPropBlock CHECKPOINT_BOARD_BLOCK = checkpoint("mission_checkpoint_board");
	private static final MissionPropBlock RELAY_DEVICE_BLOCK = prop("mission_relay_device", Material.field_151573_f, PropShape.RELAY);
	private static final MissionPropBlock EXPLOSIVE_TAG_BLOCK = prop("mission_explosive_tag", Material.field_151594_q, PropShape.TAG);

	/**
	 * These stay null until Forge injects the registered blocks, so reading them before
	 * registration gives null. blockForCommand and the client render setup both read them.
	 */
	@ObjectHolder("iceeramen:mission_checkpoint_board") public static final Block MISSION_CHECKPOINT_BOARD = null;
	@ObjectHolder("iceeramen:mission_relay_device") public static final Block MISSION_RELAY_DEVICE = null;
	@ObjectHolder("iceeramen:mission_explosive_tag") public static final Block MISSION_EXPLOSIVE_TAG = null;

	public MissionPropBlocks(IceeramenModElements elements) {
		super(elements, 9913);
	}

	@Override
	public void initElements() {
		// The suppliers return the instances already built in static fields, so each call yields
		// the same block.
		elements.blocks.add((Supplier<Block>) () -> CHECKPOINT_BOARD_BLOCK);
		elements.blocks.add((Supplier<Block>) () -> RELAY_DEVICE_BLOCK);
		elements.blocks.add((Supplier<Block>) () -> EXPLOSIVE_TAG_BLOCK);
	}

	@Override
	@OnlyIn(Dist.CLIENT)
	public void clientLoad(FMLClientSetupEvent event) {
		// enqueueWork runs the render-layer binding on the main client thread as part of client
		// setup, after the blocks are registered and injected.
		event.enqueueWork(ClientOnly::bindCutoutRenderLayers);
	}

	/**
	 * Maps short command ids to the injected blocks. Null, unknown ids, and known ids read before
	 * injection all give null.
	 */
	public static Block blockForCommand(String id) {
		if (id == null)
			return null;
		switch (id) {
			case "checkpoint_board":
				return MISSION_CHECKPOINT_BOARD;
			case "relay_device":
				return MISSION_RELAY_DEVICE;
			case "explosive_tag":
				return MISSION_EXPLOSIVE_TAG;
			default:
				return null;
		}
	}

	/**
	 * True only for blocks built by prop, since MissionPropBlock is final and its constructor is
	 * private.
	 */
	public static boolean isMissionProp(Block block) {
		return block instanceof MissionPropBlock;
	}

	private static MissionPropBlock checkpoint(String registryName) {
		return prop(registryName, Material.field_151575_d, PropShape.CHECKPOINT);
	}

	private static MissionPropBlock prop(String registryName, Material material, PropShape propShape) {
		return (MissionPropBlock) new MissionPropBlock(material, propShape).setRegistryName(registryName);
	}

	public static final class MissionPropBlock extends Block {
		public static final DirectionProperty FACING = BlockStateProperties.field_208157_J;
		private final PropShape propShape;

		private MissionPropBlock(Material material, PropShape propShape) {
			// Hardness -1 makes the block unbreakable by mining, and the very high resistance
			// withstands explosions. The three predicates return false for every state and
			// position.
			super(AbstractBlock.Properties
					.func_200945_a(material)
					.func_200948_a(-1.0F, 3600000.0F)
					.func_226896_b_()
					.func_235828_a_((state, reader, pos) -> false)
					.func_235842_b_((state, reader, pos) -> false)
					.func_235847_c_((state, reader, pos) -> false));
			this.propShape = propShape;
			// The default state faces south, matching the fallback branch of PropShape.shape.
			func_180632_j(this.field_176227_L.func_177621_b().func_206870_a(FACING, Direction.SOUTH));
		}

		@Override
		public BlockRenderType func_149645_b(BlockState state) {
			return BlockRenderType.MODEL;
		}

		@Override
		protected void func_206840_a(StateContainer.Builder<Block, BlockState> builder) {
			builder.func_206894_a(FACING);
		}

		@Override
		public BlockState func_185499_a(BlockState state, Rotation rotation) {
			return state.func_206870_a(FACING, rotation.func_185831_a(state.func_177229_b(FACING)));
		}

		@Override
		public BlockState func_185471_a(BlockState state, Mirror mirror) {
			// Mirroring is applied as the rotation the mirror gives for the current facing, so
			// only FACING changes.
			return state.func_185907_a(mirror.func_185800_a(state.func_177229_b(FACING)));
		}

		@Override
		public VoxelShape func_220053_a(BlockState state, IBlockReader world, BlockPos pos, ISelectionContext context) {
			// Outline and collision use the same facing-dependent shape, so entities collide with
			// the whole prop, even where it extends outside its own block.
			return propShape.shape(state.func_177229_b(FACING));
		}

		@Override
		public VoxelShape func_220071_b(BlockState state, IBlockReader world, BlockPos pos, ISelectionContext context) {
			return propShape.shape(state.func_177229_b(FACING));
		}
	}

	private enum PropShape {
		/**
		 * Shapes are in 1/16-block units and are listed south, west, north, east to match the
		 * constructor. The board is 37 units wide (−11 to 26), 1 thick and 40 tall, so it spills
		 * past its block sideways and upward; each facing puts it along a different block edge.
		 */
		CHECKPOINT(
				Block.func_208617_a(-11, 0, 0, 26, 40, 1),
				Block.func_208617_a(15, 0, -11, 16, 40, 26),
				Block.func_208617_a(-10, 0, 15, 27, 40, 16),
				Block.func_208617_a(0, 0, -10, 1, 40, 27)),
		/**
		 * The relay is the same 14×14 column for every facing, 71.5 units (about 4.5 blocks) tall.
		 */
		RELAY(
				Block.func_208617_a(1, 0, 1, 15, 71.5, 15),
				Block.func_208617_a(1, 0, 1, 15, 71.5, 15),
				Block.func_208617_a(1, 0, 1, 15, 71.5, 15),
				Block.func_208617_a(1, 0, 1, 15, 71.5, 15)),
		/**
		 * The tag is a 4×10 plate one unit thick. South and north share one orientation, and west
		 * and east share the crossed one.
		 */
		TAG(
				Block.func_208617_a(6, 0, 3, 10, 1, 13),
				Block.func_208617_a(3, 0, 6, 13, 1, 10),
				Block.func_208617_a(6, 0, 3, 10, 1, 13),
				Block.func_208617_a(3, 0, 6, 13, 1, 10));

		private final VoxelShape south;
		private final VoxelShape west;
		private final VoxelShape north;
		private final VoxelShape east;

		PropShape(VoxelShape south, VoxelShape west, VoxelShape north, VoxelShape east) {
			this.south = south;
			this.west = west;
			this.north = north;
			this.east = east;
		}

		/**
		 * Any facing other than north, east or west, including SOUTH, returns the south shape.
		 */
		private VoxelShape shape(Direction facing) {
			switch (facing) {
				case NORTH:
					return north;
				case EAST:
					return east;
				case WEST:
					return west;
				default:
					return south;
			}
		}
	}

	@OnlyIn(Dist.CLIENT)
	private static final class ClientOnly {
		private static void bindCutoutRenderLayers() {
			RenderType cutout = RenderType.func_228643_e_();
			RenderTypeLookup.setRenderLayer(MissionPropBlocks.MISSION_CHECKPOINT_BOARD, cutout);
			RenderTypeLookup.setRenderLayer(MissionPropBlocks.MISSION_RELAY_DEVICE, cutout);
			RenderTypeLookup.setRenderLayer(MissionPropBlocks.MISSION_EXPLOSIVE_TAG, cutout);
		}
	}
}
