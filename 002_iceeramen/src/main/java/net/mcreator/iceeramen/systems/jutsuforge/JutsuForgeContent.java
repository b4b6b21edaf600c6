/*
 * Registers the forge's root block, part block, placement item and tile entity type in the mod
 * element lists, and sets up rendering on the client. Both blocks are built lazily by synchronized
 * getters, so the block registry and the tile type builder receive the same root instance. Both
 * blocks take their shapes from JutsuForgeFootprint and report their removal to
 * JutsuForgeStructureService, which also handles placement by the item. Each part block stores its
 * offset to the root in its state. On the client, a renderer is bound to the tile type, and a
 * reload listener clears JutsuForgeModelRenderer's cache.
 */
package net.mcreator.iceeramen.systems.jutsuforge;

import java.util.function.Supplier;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.client.render.jutsuforge.JutsuForgeItemRenderer;
import net.mcreator.iceeramen.client.render.jutsuforge.JutsuForgeModelRenderer;
import net.mcreator.iceeramen.client.render.jutsuforge.JutsuForgeTileRenderer;
import net.minecraft.block.AbstractBlock;
import net.minecraft.block.Block;
import net.minecraft.block.BlockRenderType;
import net.minecraft.block.BlockState;
import net.minecraft.block.material.Material;
import net.minecraft.block.material.PushReaction;
import net.minecraft.client.Minecraft;
import net.minecraft.item.Item;
import net.minecraft.item.ItemGroup;
import net.minecraft.item.ItemUseContext;
import net.minecraft.item.Rarity;
import net.minecraft.resources.IReloadableResourceManager;
import net.minecraft.resources.IResourceManager;
import net.minecraft.resources.IResourceManagerReloadListener;
import net.minecraft.state.DirectionProperty;
import net.minecraft.state.IntegerProperty;
import net.minecraft.state.Property;
import net.minecraft.state.StateContainer;
import net.minecraft.state.properties.BlockStateProperties;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.tileentity.TileEntityType;
import net.minecraft.util.ActionResultType;
import net.minecraft.util.Direction;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.shapes.ISelectionContext;
import net.minecraft.util.math.shapes.VoxelShape;
import net.minecraft.world.IBlockReader;
import net.minecraft.world.World;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.client.registry.ClientRegistry;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.registries.ObjectHolder;

/**
 * Registers the jutsu forge structure: a root block that carries the tile entity, an invisible part block whose
 * states point back to the root, and the item that places the whole structure.
 */
@IceeramenModElements.ModElement.Tag
public final class JutsuForgeContent extends IceeramenModElements.ModElement {
	/**
	 * Returned by the root block's light function for every state, so the root emits no light.
	 */
	public static final int ROOT_LIGHT_LEVEL = 0;

	/**
	 * Cached instances shared by block registration and the tile type builder; each is null until
	 * its getter first runs.
	 */
	private static JutsuForgeRootBlock rootForRegistration;
	private static JutsuForgePartBlock partForRegistration;

	/**
	 * Forge fills these holders after registration and they stay null before then; the block, item
	 * and tile type share one registry name across separate registries.
	 */
	@ObjectHolder("iceeramen:jutsu_forge")
	public static final Block JUTSU_FORGE_BLOCK = null;
	@ObjectHolder("iceeramen:jutsu_forge_part")
	public static final Block JUTSU_FORGE_PART_BLOCK = null;
	@ObjectHolder("iceeramen:jutsu_forge")
	public static final Item JUTSU_FORGE_ITEM = null;
	@ObjectHolder("iceeramen:jutsu_forge")
	public static final TileEntityType<JutsuForgeTileEntity> JUTSU_FORGE_TILE = null;

	public JutsuForgeContent(IceeramenModElements instance) {
		super(instance, 12264);
	}

	@Override
	public void initElements() {
		// The casts select the getter methods, so the registry receives the lazily built instances
		// rather than the raw, possibly null fields.
		elements.blocks.add((Supplier<Block>) JutsuForgeContent::rootForRegistration);
		elements.blocks.add((Supplier<Block>) JutsuForgeContent::partForRegistration);
		elements.items.add(() -> new JutsuForgePlacementItem().setRegistryName("jutsu_forge"));
		// Passing rootForRegistration() makes the tile type valid for the very root instance
		// registered above.
		elements.tileEntities.add(() -> TileEntityType.Builder
				.func_223042_a(JutsuForgeTileEntity::new, rootForRegistration())
				.func_206865_a(null).setRegistryName("jutsu_forge"));
	}

	@Override
	@OnlyIn(Dist.CLIENT)
	public void clientLoad(FMLClientSetupEvent event) {
		// enqueueWork defers renderer binding to the main thread after parallel setup.
		event.enqueueWork(ClientOnly::bindRenderer);
	}

	/**
	 * True only for the root and part blocks; a null block is false, which also keeps unfilled
	 * null holders from matching.
	 */
	public static boolean isForgeBlock(Block block) {
		return block != null && (block == JUTSU_FORGE_BLOCK || block == JUTSU_FORGE_PART_BLOCK);
	}

	public static boolean isForgeBlock(BlockState state) {
		// A null state is false; otherwise the check uses the state's block.
		return state != null && isForgeBlock(state.func_177230_c());
	}

	/**
	 * synchronized, and the same instance is returned on every call, so the two suppliers in
	 * initElements cannot build separate roots.
	 */
	private static synchronized JutsuForgeRootBlock rootForRegistration() {
		if (rootForRegistration == null) {
			rootForRegistration = (JutsuForgeRootBlock) new JutsuForgeRootBlock().setRegistryName("jutsu_forge");
		}
		return rootForRegistration;
	}

	private static synchronized JutsuForgePartBlock partForRegistration() {
		if (partForRegistration == null) {
			partForRegistration = (JutsuForgePartBlock) new JutsuForgePartBlock()
					.setRegistryName("jutsu_forge_part");
		}
		return partForRegistration;
	}

	private static Item.Properties forgeItemProperties() {
		Item.Properties properties = new Item.Properties().func_200916_a(ItemGroup.field_78031_c).func_200917_a(1)
				.func_208103_a(Rarity.UNCOMMON);
		// The nested supplier means the ClientOnly reference is only resolved on a physical
		// client.
		DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientOnly.attachItemRenderer(properties));
		return properties;
	}

	/**
	 * The ISTER getter type exists on clients only. Keeping its class reference inside a client-only static nested type
	 * prevents dedicated servers from loading item-renderer classes.
	 */
	@OnlyIn(Dist.CLIENT)
	private static final class ClientOnly {
		private static void attachItemRenderer(Item.Properties properties) {
			properties.setISTER(() -> () -> JutsuForgeItemRenderer.INSTANCE);
		}

		private static void bindRenderer() {
			// Binding is skipped when the tile type holder was never filled, instead of passing
			// null.
			if (JutsuForgeContent.JUTSU_FORGE_TILE != null) {
				ClientRegistry.bindTileEntityRenderer(JutsuForgeContent.JUTSU_FORGE_TILE, JutsuForgeTileRenderer::new);
			}
			IResourceManager resources = Minecraft.func_71410_x()
					.func_195551_G();
			// The listener is added only when the manager supports reloading; after that, each
			// resource reload invalidates the cached forge models.
			if (resources instanceof IReloadableResourceManager) {
				((IReloadableResourceManager) resources)
						.func_219534_a((IResourceManagerReloadListener) reloaded -> JutsuForgeModelRenderer.invalidateCache());
			}
		}
	}

	public static final class JutsuForgeRootBlock extends Block {
		public static final DirectionProperty FACING = BlockStateProperties.field_208157_J;

		private JutsuForgeRootBlock() {
			super(AbstractBlock.Properties.func_200945_a(Material.field_151573_f).func_200948_a(4f, 12f)
					.func_235838_a_(state -> ROOT_LIGHT_LEVEL).func_226896_b_().func_222380_e());
			// The default state faces north; FACING is the root's only state property.
			func_180632_j(field_176227_L.func_177621_b().func_206870_a(FACING, Direction.NORTH));
		}

		protected void func_206840_a(StateContainer.Builder<Block, BlockState> builder) {
			builder.func_206894_a(FACING);
		}

		@Override
		public boolean hasTileEntity(BlockState state) {
			return true;
		}

		@Override
		public TileEntity createTileEntity(BlockState state, IBlockReader world) {
			return new JutsuForgeTileEntity();
		}

		@Override
		public BlockRenderType func_149645_b(BlockState state) {
			// ENTITYBLOCK_ANIMATED leaves the root's appearance to the tile entity renderer rather
			// than a static block model.
			return BlockRenderType.ENTITYBLOCK_ANIMATED;
		}

		@Override
		public PushReaction func_149656_h(BlockState state) {
			// Pistons cannot move the root; since parts locate the root by a fixed relative
			// offset, moving one block would break that link.
			return PushReaction.BLOCK;
		}

		@Override
		public VoxelShape func_220071_b(BlockState state, IBlockReader world, BlockPos pos, ISelectionContext context) {
			// Both shapes come from the footprint at this position rather than from a single cube,
			// and the part block uses the same calls.
			return JutsuForgeFootprint.collisionShape(world, pos);
		}

		@Override
		public VoxelShape func_220053_a(BlockState state, IBlockReader world, BlockPos pos, ISelectionContext context) {
			return JutsuForgeFootprint.selectionShape(world, pos);
		}

		@Override
		public void func_196243_a(BlockState state, World world, BlockPos pos, BlockState newState, boolean isMoving) {
			// Only a change of block, not a plain block-state update, counts as structure removal.
			if (state.func_177230_c() != newState.func_177230_c()) {
				JutsuForgeStructureService.onStructureBlockRemoved(world, pos, state);
			}
			super.func_196243_a(state, world, pos, newState, isMoving);
		}
	}

	public static final class JutsuForgePartBlock extends Block {
		/**
		 * The defaults 1, 0, 1 decode in rootFrom to a zero offset, so a default part state points
		 * at its own position.
		 */
		public static final IntegerProperty ROOT_OFFSET_X = IntegerProperty.func_177719_a("root_offset_x", 0, 2);
		public static final IntegerProperty ROOT_OFFSET_Y = IntegerProperty.func_177719_a("root_offset_y", 0, 2);
		public static final IntegerProperty ROOT_OFFSET_Z = IntegerProperty.func_177719_a("root_offset_z", 0, 2);

		// Invisible helper block; collision and selection come from the shared forge footprint.
		private JutsuForgePartBlock() {
			super(AbstractBlock.Properties.func_200945_a(Material.field_175972_I).func_200948_a(4f, 12f)
					.func_226896_b_().func_222380_e());
			func_180632_j(field_176227_L.func_177621_b().func_206870_a(ROOT_OFFSET_X, 1)
					.func_206870_a(ROOT_OFFSET_Y, 0).func_206870_a(ROOT_OFFSET_Z, 1));
		}

		protected void func_206840_a(StateContainer.Builder<Block, BlockState> builder) {
			builder.func_206894_a(ROOT_OFFSET_X, ROOT_OFFSET_Y, ROOT_OFFSET_Z);
		}

		@Override
		public BlockRenderType func_149645_b(BlockState state) {
			return BlockRenderType.INVISIBLE;
		}

		@Override
		public PushReaction func_149656_h(BlockState state) {
			return PushReaction.BLOCK;
		}

		@Override
		public VoxelShape func_220071_b(BlockState state, IBlockReader world, BlockPos pos, ISelectionContext context) {
			return JutsuForgeFootprint.collisionShape(world, pos);
		}

		@Override
		public VoxelShape func_220053_a(BlockState state, IBlockReader world, BlockPos pos, ISelectionContext context) {
			return JutsuForgeFootprint.selectionShape(world, pos);
		}

		/**
		 * For example, a part at (10,65,20) with X=2, Y=1, Z=0 resolves to (10+1-2, 65-1, 20+1-0)
		 * = (9,64,21). Y is not shifted, so parts sit only at or above the root.
		 */
		BlockPos rootFrom(BlockPos partPosition, BlockState state) {
			// X and Z offsets are stored shifted by one so they fit the 0..2 property range.
			return partPosition.func_177982_a(
					1 - state.func_177229_b(ROOT_OFFSET_X),
					-state.func_177229_b(ROOT_OFFSET_Y),
					1 - state.func_177229_b(ROOT_OFFSET_Z));
		}

		/**
		 * This is the inverse of rootFrom, with local coordinates measured as part minus root. X
		 * and Z must be -1..1 and Y 0..2, the only values the properties accept; for example,
		 * local (1,1,-1) is stored as 2, 1, 0.
		 */
		BlockState forPlacement(int localX, int localY, int localZ) {
			return func_176223_P()
					.func_206870_a(ROOT_OFFSET_X, localX + 1)
					.func_206870_a(ROOT_OFFSET_Y, localY)
					.func_206870_a(ROOT_OFFSET_Z, localZ + 1);
		}

		@Override
		public void func_196243_a(BlockState state, World world, BlockPos pos, BlockState newState, boolean isMoving) {
			// Applies the same rule as the root block: only a change of block reports removal to
			// the structure service.
			if (state.func_177230_c() != newState.func_177230_c()) {
				JutsuForgeStructureService.onStructureBlockRemoved(world, pos, state);
			}
			super.func_196243_a(state, world, pos, newState, isMoving);
		}
	}

	/**
	 * Places the whole forge structure through the structure service.
	 */
	public static final class JutsuForgePlacementItem extends Item {
		private JutsuForgePlacementItem() {
			// Each construction builds fresh properties, including the client-only renderer
			// attachment.
			super(forgeItemProperties());
		}

		@Override
		public ActionResultType func_195939_a(ItemUseContext context) {
			// Placing the root and every part is left to the structure service, and its result is
			// returned unchanged.
			return JutsuForgeStructureService.place(context);
		}
	}
}
